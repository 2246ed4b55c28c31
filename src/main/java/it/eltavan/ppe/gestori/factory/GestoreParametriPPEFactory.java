/*
 * Supplies one shared GestoreParametriPPEAbstract implementation chosen from the Util client
 * predicates. Callers obtain the factory with getInstance() and then call
 * getGestoreParametriPPEImpl(). That method selects the implementation once under the class lock
 * and keeps it in a static field for all later callers. A client that no predicate recognises gets
 * an UnsupportedOperationException on every call.
 */
package it.eltavan.ppe.gestori.factory;

import it.eltavan.paaengine.logic.Util;
import it.eltavan.ppe.gestori.GestoreParametriPPE1;
import it.eltavan.ppe.gestori.GestoreParametriPPE10;
import it.eltavan.ppe.gestori.GestoreParametriPPE13;
import it.eltavan.ppe.gestori.GestoreParametriPPE14;
import it.eltavan.ppe.gestori.GestoreParametriPPE16;
import it.eltavan.ppe.gestori.GestoreParametriPPE18;
import it.eltavan.ppe.gestori.GestoreParametriPPE2;
import it.eltavan.ppe.gestori.GestoreParametriPPE21;
import it.eltavan.ppe.gestori.GestoreParametriPPE52;
import it.eltavan.ppe.gestori.GestoreParametriPPE8;
import it.eltavan.ppe.gestori.GestoreParametriPPE9;
import it.eltavan.ppe.gestori.model.GestoreParametriPPEAbstract;
import it.eltavan.utility.engines.StackGestori;

public class GestoreParametriPPEFactory {
	
	/**
	 * Initialised eagerly, so the double-checked branch in getInstance() is reached only after
	 * this field has been cleared.
	 */
	private static GestoreParametriPPEFactory instance = new GestoreParametriPPEFactory();
	/**
	 * Holds the selected implementation for every caller. Null means no selection has succeeded
	 * yet.
	 */
	private static GestoreParametriPPEAbstract impl = null;
	
	public static GestoreParametriPPEFactory getInstance() {
		if (instance == null) {
			synchronized (GestoreParametriPPEFactory.class) {
				if (instance == null) {
					instance = new GestoreParametriPPEFactory();
				}
			}
			
			StackGestori.getInstance().inserisciGestore(instance);
		}
		return instance;
	}

	public GestoreParametriPPEAbstract getGestoreParametriPPEImpl() {
		synchronized (GestoreParametriPPEFactory.class) {
			// The fast path still takes the class lock, so concurrent callers wait for an
			// in-progress selection rather than building a second object.
			if (impl != null) {
				return impl;
			}
			
			// TODO: Inserire nuovi clienti
			
			//@formatter:off
			if (Util.isCliente8()) {
				// Predicates are evaluated in order and only the first true one is used. If
				// isCliente8() and isClienteDemo52() were both true, GestoreParametriPPE8 would
				// win.
				impl = new GestoreParametriPPE8();
			} else if (Util.isCliente9()) {
				impl = new GestoreParametriPPE9();
			} else if (Util.isCliente10()) {
				impl = new GestoreParametriPPE10();
			} else if (Util.isClienteDemo52()) {
				impl = new GestoreParametriPPE52();
			} else if (Util.isCliente1()) {
				impl = new GestoreParametriPPE1();
			} else if (Util.isCliente2()) {
				impl = new GestoreParametriPPE2();
			} else if (Util.isCliente13()) {
				impl = new GestoreParametriPPE13();
			} else if (Util.isCliente14()) {
				impl = new GestoreParametriPPE14();
			} else if (Util.isCliente16()) {
				impl = new GestoreParametriPPE16();
			} else if (Util.isCliente18()) {
				impl = new GestoreParametriPPE18();
			} else if (Util.isCliente21()) {
				impl = new GestoreParametriPPE21();
			} else {
				// Selection failed and impl is left null, so the chain is retried on the next
				// call.
				throw new UnsupportedOperationException("implementation not yet implemented");
			}
			//@formatter:on
			
			return impl;
		}
	}
	
}
