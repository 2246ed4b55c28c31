/*
 * Supplies one shared GestorePortafogliBisognoAbstract implementation, chosen on first request
 * from the Util client predicates and cached in a static field. Unlike the sibling factories it
 * has a default: when neither isCliente8() nor isCliente21() holds, it builds
 * GestorePortafogliBisogno from eltavan.riskEngine.ppe.supplier. An unknown client therefore does
 * not make getGestorePortafogliBisognoImpl() throw UnsupportedOperationException.
 */
package it.eltavan.ppe.gestori.factory;

import it.eltavan.paaengine.logic.Util;
import it.eltavan.ppe.gestori.GestorePortafogliBisogno21;
import it.eltavan.ppe.gestori.GestorePortafogliBisogno8;
import it.eltavan.ppe.gestori.model.GestorePortafogliBisognoAbstract;
import it.eltavan.utility.engines.StackGestori;

import eltavan.riskEngine.ppe.supplier.GestorePortafogliBisogno;

public class GestorePortafogliBisognoFactory {

	/**
	 * Built at class load. The null branch in getInstance(), including the StackGestori
	 * registration, runs only if this field has been cleared.
	 */
	private static GestorePortafogliBisognoFactory instance = new GestorePortafogliBisognoFactory();
	private static GestorePortafogliBisognoAbstract impl = null;
	
	public static GestorePortafogliBisognoFactory getInstance() {
		if (instance == null) {
			synchronized (GestorePortafogliBisognoFactory.class) {
				if (instance == null) {
					instance = new GestorePortafogliBisognoFactory();
				}
			}
			
			StackGestori.getInstance().inserisciGestore(instance);
		}
		return instance;
	}

	public GestorePortafogliBisognoAbstract getGestorePortafogliBisognoImpl() {
		synchronized (GestorePortafogliBisognoFactory.class) {
			if (impl != null) {
				return impl;
			}
			
			// TODO: Inserire nuovi clienti
			
			if (Util.isCliente8()) {
				impl = new GestorePortafogliBisogno8();
			} else if (Util.isCliente21()) {
				impl = new GestorePortafogliBisogno21();
			} else {
				// This default is cached like any other choice, so the predicates are not
				// consulted again afterwards.
				impl = new GestorePortafogliBisogno();
			}
			
			return impl;
		}
	}
	
}
