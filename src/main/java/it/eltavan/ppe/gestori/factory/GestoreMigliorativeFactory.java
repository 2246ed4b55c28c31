/*
 * Supplies one shared GestoreMigliorativeAbstract implementation, chosen from the Util client
 * predicates on first request. getInstance() hands out the eagerly built factory, and
 * getGestoreMigliorativeImpl() selects the implementation under the class lock. It caches the
 * result in a static field that every caller then shares. Nothing here clears that cache, so the
 * first successful choice holds for the life of the class.
 */
package it.eltavan.ppe.gestori.factory;

import it.eltavan.paaengine.logic.Util;
import it.eltavan.ppe.gestori.GestoreMigliorative1;
import it.eltavan.ppe.gestori.GestoreMigliorative10;
import it.eltavan.ppe.gestori.GestoreMigliorative13;
import it.eltavan.ppe.gestori.GestoreMigliorative14;
import it.eltavan.ppe.gestori.GestoreMigliorative16;
import it.eltavan.ppe.gestori.GestoreMigliorative18;
import it.eltavan.ppe.gestori.GestoreMigliorative2;
import it.eltavan.ppe.gestori.GestoreMigliorative21;
import it.eltavan.ppe.gestori.GestoreMigliorative52;
import it.eltavan.ppe.gestori.GestoreMigliorative8;
import it.eltavan.ppe.gestori.GestoreMigliorative9;
import it.eltavan.ppe.gestori.model.GestoreMigliorativeAbstract;
import it.eltavan.utility.engines.StackGestori;

public class GestoreMigliorativeFactory {

	/**
	 * Built at class load. The null check in getInstance(), and with it the StackGestori
	 * registration, only matters if this field is later set to null.
	 */
	private static GestoreMigliorativeFactory instance = new GestoreMigliorativeFactory();
	private static GestoreMigliorativeAbstract impl = null;
	
	public static GestoreMigliorativeFactory getInstance() {
		if (instance == null) {
			synchronized (GestoreMigliorativeFactory.class) {
				if (instance == null) {
					instance = new GestoreMigliorativeFactory();
				}
			}

			StackGestori.getInstance().inserisciGestore(instance);
		}
		return instance;
	}

	public GestoreMigliorativeAbstract getGestoreMigliorativeImpl() {
		synchronized (GestoreMigliorativeFactory.class) {
			// Return the cached choice. The Util predicates are consulted only while impl is still
			// null.
			if (impl != null) {
				return impl;
			}
			
			// TODO: Inserire nuovi clienti
			
			//@formatter:off
			if (Util.isCliente8()) {
				// Order matters: the first predicate that returns true decides, so isCliente8()
				// outranks every later test.
				impl = new GestoreMigliorative8();
			} else if (Util.isCliente9()) {
				impl = new GestoreMigliorative9();
			} else if (Util.isCliente10()) {
				impl = new GestoreMigliorative10();
			} else if (Util.isClienteDemo52()) {
				impl = new GestoreMigliorative52();
			} else if (Util.isCliente1()) {
				impl = new GestoreMigliorative1();
			} else if (Util.isCliente2()) {
				impl = new GestoreMigliorative2();
			} else if (Util.isCliente13()) {
				impl = new GestoreMigliorative13();
			} else if (Util.isCliente14()) {
				impl = new GestoreMigliorative14();
			} else if (Util.isCliente16()) {
				impl = new GestoreMigliorative16();
			} else if (Util.isCliente18()) {
				impl = new GestoreMigliorative18();
			} else if (Util.isCliente21()) {
				impl = new GestoreMigliorative21();
			} else {
				// Unknown client: nothing is cached, and each call throws until a predicate
				// matches.
				throw new UnsupportedOperationException("implementation not yet implemented");
			}
			//@formatter:on

			return impl;
		}
	}

}
