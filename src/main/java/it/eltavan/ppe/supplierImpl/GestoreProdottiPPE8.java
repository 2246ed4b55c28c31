/*
 * Resolves product parameters for one supplier variant. It builds lookup keys from a balance's
 * catalogue code or from a full code string, looks up per-network entries in the inherited
 * catalogoPerBrGbMds map, and copies a request's preferred catalogue into catalogoPreferenzialeTL.
 * The constructor runs loadProdotti, so the inherited catalogues are filled when the instance is
 * built.
 */
package it.eltavan.ppe.supplierImpl;

import it.eltavan.paaengine.messaggio.ProdottiKeyType;
import it.eltavan.paaengine.messaggio.impl.ProdottiKeyTypeImpl;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.model.impl.ParametriProdottoKey;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;

public class GestoreProdottiPPE8 extends GestoreProdottiPPEAbstract {
	
	public GestoreProdottiPPE8() {
		loadProdotti();
	}

	@Override
	public ParametriProdotto getParametriProdottoPerPerBrGbMds(String codice, String bancaRete, String gruppoBancario, String modelloServizio) {
		ParametriProdotto parametriProdotto = null;
		if (   codice != null
		    && bancaRete != null
		    && gruppoBancario != null
		    && modelloServizio != null) {
			// The key is a plain concatenation with no separator: codice "P1", bancaRete "03",
			// gruppo "G" and modello "M" give "P103GM". Any null argument skips the lookup and
			// returns null.
			String chiave = codice
							.concat(bancaRete)
							.concat(gruppoBancario)
							.concat(modelloServizio);
			parametriProdotto = catalogoPerBrGbMds.get(chiave);
		}
		return parametriProdotto;
	}

	@Override
	public void loadCatalogoPreferenziale(Map catalogoPreferenziale) {
		Map<ParametriProdottoKey, ParametriProdotto> catalogoPPE = new HashMap<ParametriProdottoKey, ParametriProdotto>();
		// Only entries whose key is a ParametriProdottoKey are copied and other keys are skipped.
		// A value that is not a ParametriProdotto makes the cast throw ClassCastException. The
		// caller's map is only read.
		for (Iterator iter = catalogoPreferenziale.keySet().iterator(); iter.hasNext();) {
			Object obj = iter.next();
			if (obj instanceof ParametriProdottoKey) {
				ParametriProdottoKey key = (ParametriProdottoKey) obj;
				catalogoPPE.put(key, (ParametriProdotto) catalogoPreferenziale.get(key));
			}
		}
		LOGGER.debug("catalogoPreferenziale: caricati " +  catalogoPPE.size() + " prodotti");
		catalogoPreferenzialeTL.set(catalogoPPE);
	}

	@Override
	public ParametriProdottoKey createParametriProdottoKey(SaldoSuitability saldo) {
		ProdottiKeyType prodottiKeyType = new ProdottiKeyTypeImpl();
		// Only the ISIN field is set, from the balance's catalogue code. The other key fields keep
		// whatever ProdottiKeyTypeImpl starts with.
		prodottiKeyType.setCodiceIsin(saldo.getCodiceCatalogo());
		return new ParametriProdottoKey(prodottiKeyType);
	}

	@Override
	public ParametriProdotto getParametriProdotto(String codiceCompleto) {
		ParametriProdotto pp = null;
		
		if (codiceCompleto != null && !(codiceCompleto.trim().length() == 0)) {
			
			// split treats the separator as a regular expression and drops trailing empty fields.
			// So a code with only ISIN and adequacy filled gives an array of length 2, and MAF,
			// interno and sottoprodotto fall back to "".
			String[] attributi = codiceCompleto.split(PPEVariablesI.SEPARATORE_TITOLI.getValue());
			ProdottiKeyType prodottiKeyType = new ProdottiKeyTypeImpl();
			
			// i campi mancanti nel codice completo restano vuoti
			
			int length = attributi.length;
			
			String codiceIsin    	 			  = length > 0 ? attributi[0] : "";
			String codiceAdeguatezza   			  = length > 1 ? attributi[1] : "";
			String codiceMaf           			  = length > 2 ? attributi[2] : "";
			String codiceInterno                  = length > 3 ? attributi[3] : "";
			String codiceCodiceSottoprodotto      = length > 4 ? attributi[4] : "";
			
			prodottiKeyType.setCodiceIsin(codiceIsin); 
			prodottiKeyType.setCodiceAdeguatezza(codiceAdeguatezza);
			prodottiKeyType.setCodiceMaf(codiceMaf);
			prodottiKeyType.setCodiceInterno(codiceInterno);
			prodottiKeyType.setCodiceSottoprodotto(codiceCodiceSottoprodotto);
		
			ParametriProdottoKey ppk = new ParametriProdottoKey(prodottiKeyType);
			// The lookup goes through the shared instance from getInstance, not necessarily this
			// object. A null or blank code, or a key with no entry, leaves pp null.
			if (GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(ppk) != null) { 
				pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(ppk);
			}
		}
		
		return pp;
	}
}
