package eltavan.riskEngine.ppe.model;

import it.eltavan.paaengine.pickingEngine.model.PortafoglioModelloType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;

/**
 * Description: classe che descrive il portafoglio modello del ppe. Implementa l'interfaccia PortafoglioModelloType
 * 
 * @see PortafoglioModelloType
 */
public class PortafoglioModelloPPE implements PortafoglioModelloType {

	private static final Logger logger = Logger.getLogger(PortafoglioModelloPPE.class);

	/**
	 * The list starts empty, not null.
	 */
	private List<? extends PortafoglioItem> listaPortafoglioItem;

	private String codice;

	/**
	 * Description: costruttore della classe
	 */
	public PortafoglioModelloPPE() {
		super();
		listaPortafoglioItem = new ArrayList<PortafoglioItem>();
	}

	@Override
	public List<? extends PortafoglioItem> getAssetAllocationItem() {
		return listaPortafoglioItem;
	}

	public void setAssetAllocationItem(List<? extends PortafoglioItem> listaPortafoglioItem) {

		this.listaPortafoglioItem = listaPortafoglioItem;
	}

	@Override
	public String getCodice() {
		return codice;
	}

	public void setCodice(String codice) {
		this.codice = codice;
	}

	/**
	 * Description: inizializza il portafoglio modello dato il portafoglio target
	 * 
	 * @param portafoglioTarget
	 *            (Tipo: PortafoglioTarget)
	 */
	public void initPortafoglioModelloPPE(PortafoglioTarget portafoglioTarget) {

		// A null target leaves codice and the items unchanged.
		if (portafoglioTarget != null) {

			codice = portafoglioTarget.getCodice();

			List<AssetAllocationItem> listAA = portafoglioTarget.getAssetAllocationItems();

			listaPortafoglioItem = new ArrayList<PortafoglioItem>();

			// Items are built in a local list and published only after the loop. Each one is
			// initialised from its source, including the asset-type lookup.
			List<PortafoglioItem> list = new ArrayList<PortafoglioItem>();
			PortafoglioItem pi;
			for (AssetAllocationItem aa : listAA) {
				pi = new PortafoglioItem(aa);
				pi.initPortafoglioItem();
				list.add(pi);
			}
			listaPortafoglioItem = list;
		}

	}

	/**
	 * Description: inizializza il portafoglio modello dato un ptfISR
	 * 
	 * @param ptf
	 *            (Tipo: PtfIsr)
	 */
	public void initPortafoglioModelloPPE(PtfIsr ptf) {

		// ptf must not be null. codice is left as it was.
		List<PortafoglioItem> list = new ArrayList<PortafoglioItem>();
		for (Iterator iterator = ptf.getSaldi().iterator(); iterator.hasNext();) {
			// Every saldo must be a SaldoSuitability, otherwise the cast throws
			// ClassCastException.
			SaldoSuitability s = (SaldoSuitability) iterator.next();
			PortafoglioItem pi;
			AssetAllocationItem aa = new AssetAllocationItem();
			aa.setCodice(s.getCodiceMappatura());
			aa.setPeso(s.getCtv());
			aa.setDescrizione("");
			aa.setDescrizioneBreve("");
			
			pi = new PortafoglioItem(aa);
			pi.initPortafoglioItem(); // serve solo per settare l'assetType...
			pi.setCodice(s.getCodiceMappatura()); // ...adesso risetto il codice 
			// The weight is the saldo's countervalue as is, not normalised. The descriptions stay
			// empty.
			pi.setPeso(s.getCtv());
			list.add(pi);
		}
		listaPortafoglioItem = list;
	}

}
