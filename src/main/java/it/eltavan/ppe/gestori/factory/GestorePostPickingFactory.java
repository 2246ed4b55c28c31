/*
 * Supplies one shared GestorePostPickingAbstract implementation, selected from the Util client
 * predicates. getInstance() returns the eagerly created factory, and getGestorePostPickingImpl()
 * chooses the implementation under the class lock. The choice is kept in a static field, so it is
 * created once and then reused by all callers. An unrecognised client produces
 * UnsupportedOperationException.
 */
package it.eltavan.ppe.gestori.factory;

import it.eltavan.paaengine.logic.Util;
import it.eltavan.ppe.gestori.GestorePostPicking1;
import it.eltavan.ppe.gestori.GestorePostPicking10;
import it.eltavan.ppe.gestori.GestorePostPicking13;
import it.eltavan.ppe.gestori.GestorePostPicking14;
import it.eltavan.ppe.gestori.GestorePostPicking16;
import it.eltavan.ppe.gestori.GestorePostPicking18;
import it.eltavan.ppe.gestori.GestorePostPicking2;
import it.eltavan.ppe.gestori.GestorePostPicking21;
import it.eltavan.ppe.gestori.GestorePostPicking52;
import it.eltavan.ppe.gestori.GestorePostPicking8;
import it.eltavan.ppe.gestori.GestorePostPicking9;
import it.eltavan.ppe.gestori.model.GestorePostPickingAbstract;
import it.eltavan.utility.engines.StackGestori;

public class GestorePostPickingFactory {
	
	/**
	 * Set when the class loads. The null branch in getInstance(), which registers with
	 * StackGestori, is reached only if this field is cleared.
	 */
	private static GestorePostPickingFactory instance = new GestorePostPickingFactory();
	private static GestorePostPickingAbstract impl = null;
	
	public static GestorePostPickingFactory getInstance() {
		if (instance == null) {
			synchronized (GestorePostPickingFactory.class) {
				if (instance == null) {
					instance = new GestorePostPickingFactory();
				}
			}
			
			StackGestori.getInstance().inserisciGestore(instance);
		}
		
		return instance;
	}
	
	public GestorePostPickingAbstract getGestorePostPickingImpl() {
		
		synchronized (GestorePostPickingFactory.class) {
			
			// Short-circuit on the cached object. The predicates are read only until a selection
			// succeeds.
			if (impl != null) {
				return impl;
			}
			
			// TODO: Inserire nuovi clienti
			
			//@formatter:off
			if (Util.isCliente1()) {
				// Unlike most sibling factories, isCliente1() is tested first here. The first true
				// predicate wins, so it outranks isCliente8() and the rest.
				impl = new GestorePostPicking1();
			} else if (Util.isCliente8()) {
				impl = new GestorePostPicking8();
			} else if (Util.isCliente9()) {
				impl = new GestorePostPicking9();			
			} else if (Util.isCliente10()) {
				impl = new GestorePostPicking10();
			} else if (Util.isClienteDemo52()) {
				impl = new GestorePostPicking52();
			} else if (Util.isCliente2()) {
				impl = new GestorePostPicking2();			
			} else if (Util.isCliente13()) {
				impl = new GestorePostPicking13();
			} else if (Util.isCliente14()) {
				impl = new GestorePostPicking14();
			} else if (Util.isCliente16()) {
				impl = new GestorePostPicking16();
			} else if (Util.isCliente18()) {
				impl = new GestorePostPicking18();
			} else if (Util.isCliente21()) {
				impl = new GestorePostPicking21();
			} else {
				// No implementation is cached on this path, so each call repeats the selection and
				// throws again.
				throw new UnsupportedOperationException("implementation not yet implemented");
			}
			//@formatter:on
			
			return impl;
		}
	}
}
