/*
 * Supplies one shared GestoreParametriSessionePickingAbstract implementation picked according to
 * the Util client predicates. getInstance() returns the factory, which is built when the class
 * loads. getGestoreParametriSessionePickingImpl() does the selection under the class lock and
 * stores the result in a static field. All later calls then return that same object. The
 * predicates are therefore read only until the first successful selection. Callers that hold the
 * returned object share it with every other caller in the process.
 */
package it.eltavan.ppe.gestori.factory;

import it.eltavan.paaengine.logic.Util;
import it.eltavan.ppe.gestori.GestoreParametriSessionePicking1;
import it.eltavan.ppe.gestori.GestoreParametriSessionePicking10;
import it.eltavan.ppe.gestori.GestoreParametriSessionePicking13;
import it.eltavan.ppe.gestori.GestoreParametriSessionePicking14;
import it.eltavan.ppe.gestori.GestoreParametriSessionePicking16;
import it.eltavan.ppe.gestori.GestoreParametriSessionePicking18;
import it.eltavan.ppe.gestori.GestoreParametriSessionePicking2;
import it.eltavan.ppe.gestori.GestoreParametriSessionePicking21;
import it.eltavan.ppe.gestori.GestoreParametriSessionePicking52;
import it.eltavan.ppe.gestori.GestoreParametriSessionePicking8;
import it.eltavan.ppe.gestori.GestoreParametriSessionePicking9;
import it.eltavan.ppe.gestori.model.GestoreParametriSessionePickingAbstract;
import it.eltavan.utility.engines.StackGestori;

public class GestoreParametriSessionePickingFactory {
	
	/**
	 * Eager initialisation means the null test in getInstance() normally fails. The StackGestori
	 * registration there runs only if this field becomes null.
	 */
	private static GestoreParametriSessionePickingFactory instance = new GestoreParametriSessionePickingFactory();
	/**
	 * Static cache shared by all instances of the factory. It starts null and is set by the first
	 * matching branch below.
	 */
	private static GestoreParametriSessionePickingAbstract impl = null;
	
	public static GestoreParametriSessionePickingFactory getInstance() {
		if (instance == null) {
			synchronized (GestoreParametriSessionePickingFactory.class) {
				if (instance == null) {
					instance = new GestoreParametriSessionePickingFactory();
				}
			}

			StackGestori.getInstance().inserisciGestore(instance);
		}
		return instance;
	}

	public GestoreParametriSessionePickingAbstract getGestoreParametriSessionePickingImpl() {
		synchronized (GestoreParametriSessionePickingFactory.class) {
			// Return the cached object. Any change in which client Util reports after this point
			// has no effect on the result.
			if (impl != null) {
				return impl;
			}
			
			// TODO: Inserire nuovi clienti
			
			//@formatter:off
			if (Util.isCliente8()) {
				// The first predicate that holds decides the implementation. Tests further down
				// are not evaluated once one matches.
				impl = new GestoreParametriSessionePicking8();
			} else if (Util.isCliente9()) {
				impl = new GestoreParametriSessionePicking9();
			} else if (Util.isCliente10()) {
				impl = new GestoreParametriSessionePicking10();
			} else if (Util.isClienteDemo52()) {
				impl = new GestoreParametriSessionePicking52();
			} else if (Util.isCliente1()) {
				impl = new GestoreParametriSessionePicking1();
			} else if (Util.isCliente2()) {
				impl = new GestoreParametriSessionePicking2();
			} else if (Util.isCliente13()) {
				impl = new GestoreParametriSessionePicking13();
			} else if (Util.isCliente14()) {
				impl = new GestoreParametriSessionePicking14();
			} else if (Util.isCliente16()) {
				impl = new GestoreParametriSessionePicking16();
			} else if (Util.isCliente18()) {
				impl = new GestoreParametriSessionePicking18();
			} else if (Util.isCliente21()) {
				// The chain recognises eleven clients: 8, 9, 10, Demo52, 1, 2, 13, 14, 16, 18 and
				// 21. Any other client falls through to the exception.
				impl = new GestoreParametriSessionePicking21();
			} else {
				// Nothing is cached on failure, so every call repeats the chain and throws again
				// while no predicate matches.
				throw new UnsupportedOperationException("implementation not yet implemented");
			}
			//@formatter:on
			
			return impl;
		}
	}

}
