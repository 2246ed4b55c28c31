/*
 * Resolves product parameters for the PPE engine, delegating key creation to the inherited
 * createParametriProdottoKeyCorretta. Single products are looked up in catalogoPerBrGbMds by a
 * composite string. A preferential catalogue is filtered into catalogoPreferenzialeTL. Each new
 * instance calls loadProdotti during construction.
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

public class GestoreProdottiPPE14 extends GestoreProdottiPPEAbstract implements PPEVariablesI
{
	public GestoreProdottiPPE14() {
		super();
		// Runs after the parent constructor has finished, once per instance.
		loadProdotti();
	}
	@Override
	public ParametriProdottoKey createParametriProdottoKey(SaldoSuitability saldo) {
		return createParametriProdottoKeyCorretta(saldo);
	}
	@Override
	public ParametriProdotto getParametriProdottoPerPerBrGbMds(String codice,String bancaRete, String gruppoBancario, String modelloServizio) {
		ParametriProdotto pp = null;
		// A null in any of the four arguments returns null without a lookup. Parts are joined
		// without a delimiter, e.g. "P1","B","G","M" becomes "P1BGM".
		if(codice!=null && bancaRete!=null && gruppoBancario!=null && modelloServizio!=null){
			String chiave = codice.concat(bancaRete).concat(gruppoBancario).concat(modelloServizio);
			pp = catalogoPerBrGbMds.get(chiave);
		}
		return pp;
	}
	@Override
	public void loadCatalogoPreferenziale(Map catalogoPreferenziale) {
		Map<ParametriProdottoKey, ParametriProdotto> catalogoPPE = new HashMap<ParametriProdottoKey, ParametriProdotto>();
		ParametriProdottoKey key;
		Iterator iter = catalogoPreferenziale.keySet().iterator();
		while(iter.hasNext()){
			Object obj = iter.next();
			// Only ParametriProdottoKey keys are copied. A value of another type throws
			// ClassCastException, and a null map throws at keySet.
			if(obj instanceof ParametriProdottoKey){
				key = (ParametriProdottoKey)obj;
				catalogoPPE.put(key, (ParametriProdotto)catalogoPreferenziale.get(key));
			}
		}
		LOGGER.debug("catalogoPreferenziale: caricati " + catalogoPPE.size() + " prodotti");
		catalogoPreferenzialeTL.set(catalogoPPE);
	}
}
