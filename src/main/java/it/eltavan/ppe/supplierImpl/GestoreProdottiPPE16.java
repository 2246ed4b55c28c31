/*
 * Resolves product parameters and converts between a full security code and a
 * ParametriProdottoKey. A code string is turned into a SaldoSuitability through the shared
 * GestoreTitoli16 instance, and then into a key via createParametriProdottoKeyCorretta.
 * extractCodiceCompleto goes the other way by joining five key fields. Product lookup uses
 * catalogoPerBrGbMds, and preferential catalogues go to catalogoPreferenzialeTL. loadProdotti runs
 * in the constructor.
 */
package it.eltavan.ppe.supplierImpl;

import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.model.impl.ParametriProdottoKey;
import it.eltavan.ppe.gestori.GestoreTitoli16;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;

/**
 * Utilizzo il gestore titoli per creare il ParametriProdotoKey partendo da un codice completo.
 */
public class GestoreProdottiPPE16 extends GestoreProdottiPPEAbstract implements PPEVariablesI {

	public GestoreProdottiPPE16() {
		super();
		loadProdotti();
	}

	@Override
	public ParametriProdottoKey createParametriProdottoKeyByCodiceCompleto(
			String codiceCompleto) {
		// The shared instance must be a GestoreTitoli16, otherwise the cast throws
		// ClassCastException.
		GestoreTitoli16 gt = (GestoreTitoli16) GestoreTitoliAbstract.getInstance();
		SaldoSuitability ss = gt.getSaldo(codiceCompleto);
		return createParametriProdottoKey(ss);
	}

	@Override
	public ParametriProdottoKey createParametriProdottoKey(SaldoSuitability saldo) {
		return createParametriProdottoKeyCorretta(saldo);
	}
	
	@Override
	public String extractCodiceCompleto(ParametriProdottoKey ppk) {
		// Order is ISIN, adequacy, MAF, internal code, sub-product, with separators between them.
		// With ISIN "I", adequacy "A", MAF "", internal "C" and sub-product "", the result is
		// "I<sep>A<sep><sep>C<sep>". A null field is appended as the text "null".
		return ppk.getCodiceIsin()+SEPARATORE_TITOLI.getValue()+ppk.getCodiceAdeguatezza()+SEPARATORE_TITOLI.getValue()+
				ppk.getCodiceMaf()+SEPARATORE_TITOLI.getValue()+ppk.getCodiceInterno()+SEPARATORE_TITOLI.getValue()+ppk.getCodiceSottoprodotto();
	}

	@Override
	public ParametriProdotto getParametriProdottoPerPerBrGbMds(String codice,
			String bancaRete, String gruppoBancario, String modelloServizio) {
		ParametriProdotto pp = null;
		// Returns null when any argument is null. Otherwise it looks up the undelimited
		// concatenation, e.g. "P1BGM" for "P1","B","G","M".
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
			// Keys of other types are ignored. Non-ParametriProdotto values raise
			// ClassCastException.
			if(obj instanceof ParametriProdottoKey){
				key = (ParametriProdottoKey)obj;
				catalogoPPE.put(key, (ParametriProdotto)catalogoPreferenziale.get(key));
			}
		}
		LOGGER.debug("catalogoPreferenziale: caricati " + catalogoPPE.size() + " prodotti");

		catalogoPreferenzialeTL.set(catalogoPPE);
	}


}
