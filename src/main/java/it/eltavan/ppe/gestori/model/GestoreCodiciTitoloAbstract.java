/*
 * Holds one process-wide security-code manager, chosen by GestoreCodiciTitoloFactory. It offers a
 * shared helper that turns a disjunction of security codes into the set of codes known to
 * GestoreProdottiPPEAbstract.
 */
package it.eltavan.ppe.gestori.model;

import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.ppe.gestori.factory.GestoreCodiciTitoloFactory;
import it.eltavan.utility.engines.StackGestori;

import java.util.HashSet;
import java.util.Set;

import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;

public abstract class GestoreCodiciTitoloAbstract {

	private static volatile GestoreCodiciTitoloAbstract instance;
	
	static {
		instance = GestoreCodiciTitoloFactory.getInstance().getGestoreCodiciTitoloImpl();
	}
	
	/**
	 * After cleanUp, the next call rebuilds the instance and registers it with StackGestori; the
	 * instance made by the static block is not registered here.
	 */
	public static GestoreCodiciTitoloAbstract getInstance() {
		if (instance == null) {
			synchronized (GestoreCodiciTitoloAbstract.class) {
				if (instance == null) {
					instance = GestoreCodiciTitoloFactory.getInstance().getGestoreCodiciTitoloImpl();
				}
			}
			StackGestori.getInstance().inserisciGestore(instance);
		}
		return instance;
	}
	
	public abstract String getCodiceCatalogo(String codiceTitolo);

	public Set<String> getCodiciCompletiFromValore(String valore) {
		Set<String> codici = new HashSet<String>(); 

		if (valore == null) {
			return codici;
		}
		// String.split treats the separator as a regular expression. With codes "A" and "B" where
		// only A has product parameters, the result is {A}, and a repeated code appears once.
		String[] codiciTitolo = valore.split(PPEVariablesI.DISGIUNZIONE.getValue());
		for (int i=0; i<codiciTitolo.length; i++) {
			String codice = codiciTitolo[i];
			ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(codice);
			if (pp != null) {
				codici.add(codice);
			}
		}
	
		return codici;
	}
	
	public static void cleanUp() {
		instance = null;
	}
}
