/*
 * Builds the client's PAA asset-class items by scaling each mapped item with the balance's
 * counter-value over importoInvestibile, as the PPE21 mapping does. It differs in that balances
 * whose security has no mapping are skipped, and each item keeps its own short description instead
 * of accumulated codes. Merging is left to the three-argument aggiornaAssetAllocationItemsPAA
 * inherited from the parent, and no constituents are attached here.
 */
package eltavan.riskEngine.ppe.supplier;

import it.eltavan.paaengine.logic.GestoreMappatura;
import it.eltavan.paaengine.model.impl.AssetAllocation;
import it.eltavan.paaengine.model.impl.AssetAllocationItem;
import it.eltavan.paaengine.model.impl.AssetType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;

public class GestoreAssetAllocationPPE52 extends GestoreAssetAllocationPPE9 {

	private static final Logger logger=Logger.getLogger(GestoreAssetAllocationPPE52.class);

	@Override
	@SuppressWarnings("rawtypes")
	public List<AssetAllocationItem> calcolaMappaturaPAA(PtfIsr ptf, double importoInvestibile) {
		List<AssetAllocationItem> assetAllocationItems= new ArrayList<AssetAllocationItem>();
		GestoreTitoli gestoreTitoli=GestoreTitoli.getInstance();

		// Per ogni saldo del portafoglio
		for(Object saldoObject: ptf.getSaldi()) {
			SaldoSuitability saldo=(SaldoSuitability)saldoObject;
			String codiceCompleto=saldo.getCodiceCompleto();
			// Recupera la mappatura dell'asset type per il codice
			AssetAllocation aa=GestoreMappatura.getInstance().getAATitolo(gestoreTitoli.getCodiceMappatura(codiceCompleto), false);
			if(aa==null)
				continue;
			// Per ogni item copia l'oggetto aggiungendo informazioni sul valore specifico per il cliente
			for(Iterator iter=aa.getAssetAllocationItem().iterator();iter.hasNext();) {
				AssetAllocationItem aaiPAA=(AssetAllocationItem)iter.next();

				AssetAllocationItem aai=new AssetAllocationItem();
				String codice=aaiPAA.getCodice();
				String descrizione=aaiPAA.getDescrizione();
				String descrizioneBreve=aaiPAA.getDescrizioneBreve();

				AssetType assetType=new AssetType();

				aai.setAssetType(assetType);
				aai.setCodice(codice);
				aai.setDescrizione(descrizione);
				aai.setDescrizioneBreve(descrizioneBreve);

				double peso = aaiPAA.getPeso()*(saldo.getCtv()/importoInvestibile);
				aai.setPeso(peso);			

				// A true result means the parent merged the weight into an existing item, so this
				// copy is discarded.
				if (aggiornaAssetAllocationItemsPAA(aaiPAA, peso, assetAllocationItems))
				continue;
				else
					assetAllocationItems.add(aai);
			}
		}
		return assetAllocationItems;
	}
	
}
