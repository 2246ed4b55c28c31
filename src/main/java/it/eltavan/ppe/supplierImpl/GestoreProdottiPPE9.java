/*
 * Product-parameter manager for another supplier variant that builds keys from a balance
 * differently. It combines the balance's catalogue code, used as internal code, with a code looked
 * up through ParametriCatalogo9. extractCodiceCompleto turns a key back into the separator-joined
 * full code string. Per-network lookup and preferred-catalogue loading follow the same rules as
 * the sibling manager, and the constructor loads the products up front.
 */
package it.eltavan.ppe.supplierImpl;

import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.model.impl.ParametriProdottoKey;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo9;

public class GestoreProdottiPPE9 extends GestoreProdottiPPEAbstract implements PPEVariablesI {

	public GestoreProdottiPPE9() {
		loadProdotti();
	}

	@Override
	public ParametriProdottoKey createParametriProdottoKey(SaldoSuitability saldo) {
		String codiceInterno = saldo.getCodiceCatalogo();
		String codiceIsin = saldo.getCodiceRischio();
		// The catalogue code is passed to ParametriCatalogo9 to get the code that goes into the
		// key.
		String codRischioOrig = ParametriCatalogo9.getCodiceIsinInCatalogo(codiceInterno);
		String codiceAdeguatezza = saldo.getCodiceRischio();
		
		// Each ternary yields the value of codRischioOrig. When the references differ it is picked
		// directly, and when they are the same object the two values coincide.
		String codiceIsinPPK = codiceIsin != codRischioOrig ? codRischioOrig : codiceIsin; 
		String codiceAdeguatezzaPPK = codiceAdeguatezza != codRischioOrig ? codRischioOrig : codiceAdeguatezza; 
		// The two derived codes and the catalogue code are passed, with two empty strings, to the
		// inherited five-argument createParametriProdottoKey.
		return createParametriProdottoKey(codiceAdeguatezzaPPK, codiceInterno, codiceIsinPPK, "", "");
	}

	@SuppressWarnings("null")
	@Override
	public String extractCodiceCompleto(ParametriProdottoKey ppk) {
		String codiceCompleto = null;
		// Fields are joined in the order ISIN, adequacy, MAF, internal code, sottoprodotto, which
		// is the order the sibling getParametriProdotto parses. A null field is written as the
		// text "null" by string concatenation.
		codiceCompleto = ppk.getCodiceIsin() + SEPARATORE_TITOLI.getValue() +
						 ppk.getCodiceAdeguatezza() + SEPARATORE_TITOLI.getValue() + 
						 ppk.getCodiceMaf() + SEPARATORE_TITOLI.getValue() +
						 ppk.getCodiceInterno() + SEPARATORE_TITOLI.getValue() +
						 ppk.getCodiceSottoprodotto();
		return codiceCompleto;
	}

	@Override
	public ParametriProdotto getParametriProdottoPerPerBrGbMds(String codice, String bancaRete, String gruppoBancario, String modelloServizio) {
		ParametriProdotto parametriProdotto = null;
		if (   codice != null
		    && bancaRete != null
		    && gruppoBancario != null
		    && modelloServizio != null) {
			// This is a plain concatenation without separators. Any null argument returns null
			// with no lookup.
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
		// Keys that are not a ParametriProdottoKey are skipped. A value of another type fails the
		// cast with ClassCastException.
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
	
}
