/*
 * Supplies one process-wide GestoreErroriAbstract implementation picked from the Util client
 * predicates, behind a lazily created factory singleton. getInstance() builds the factory on first
 * use and registers it with StackGestori. getGestoreErroriImpl() then selects and caches the
 * implementation under the class lock. cleanUp() drops both cached objects, so the next
 * getInstance() creates and registers a fresh factory and the next getGestoreErroriImpl() repeats
 * the selection.
 */
package it.eltavan.ppe.gestori.factory;

import it.eltavan.paaengine.logic.Util;
import it.eltavan.ppe.gestori.GestoreErrori1;
import it.eltavan.ppe.gestori.GestoreErrori10;
import it.eltavan.ppe.gestori.GestoreErrori13;
import it.eltavan.ppe.gestori.GestoreErrori14;
import it.eltavan.ppe.gestori.GestoreErrori16;
import it.eltavan.ppe.gestori.GestoreErrori18;
import it.eltavan.ppe.gestori.GestoreErrori2;
import it.eltavan.ppe.gestori.GestoreErrori21;
import it.eltavan.ppe.gestori.GestoreErrori24;
import it.eltavan.ppe.gestori.GestoreErrori3;
import it.eltavan.ppe.gestori.GestoreErrori52;
import it.eltavan.ppe.gestori.GestoreErrori8;
import it.eltavan.ppe.gestori.GestoreErrori9;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.utility.engines.StackGestori;

public class GestoreErroriFactory {

	/**
	 * Volatile, so a thread that reads it outside the lock in getInstance() sees a fully built
	 * factory once the field is non-null.
	 */
	private static volatile GestoreErroriFactory instance;
	/**
	 * Shared by every factory instance. cleanUp() resets it to null.
	 */
	private static GestoreErroriAbstract impl;

	public static GestoreErroriFactory getInstance() {
		if (GestoreErroriFactory.instance == null) {
			synchronized (GestoreErroriFactory.class) {
				if (GestoreErroriFactory.instance == null) {
					GestoreErroriFactory.instance = new GestoreErroriFactory();
				}
			}
			// Registration runs after the lock is released, and only on calls that found the field
			// null, which happens on first use and after cleanUp().
			StackGestori.getInstance().inserisciGestore(GestoreErroriFactory.instance);
		}
		return GestoreErroriFactory.instance;
	}

	/**
	 * Clears shared state. Objects already handed out keep working, but later calls get a newly
	 * created factory and a freshly selected implementation.
	 */
	public static void cleanUp() {
		GestoreErroriFactory.impl = null;
		GestoreErroriFactory.instance = null;
	}

	public GestoreErroriAbstract getGestoreErroriImpl() {
		synchronized (GestoreErroriFactory.class) {
			if (GestoreErroriFactory.impl != null) {
				return GestoreErroriFactory.impl;
			}
			
			// TODO: Inserire nuovi clienti
			
			//@formatter:off
			if (Util.isCliente9()) {
				// Here isCliente9() is tested before isCliente8(), and the first true predicate
				// wins. This chain also covers isCliente3() and isCliente24().
				impl = new GestoreErrori9();
			} else if (Util.isCliente8()) {
				impl = new GestoreErrori8();
			} else if (Util.isCliente10()) {
				impl = new GestoreErrori10();
			} else if (Util.isClienteDemo52()) {
				impl = new GestoreErrori52();
			} else if (Util.isCliente1()) {
				impl = new GestoreErrori1();
			} else if (Util.isCliente2()) {
				impl = new GestoreErrori2();			
			} else if (Util.isCliente3()) {
				impl = new GestoreErrori3();
			} else if (Util.isCliente13()) {
				impl = new GestoreErrori13();
			} else if (Util.isCliente14()) {
				impl = new GestoreErrori14();
			} else if (Util.isCliente16()) {
				impl = new GestoreErrori16();
			} else if (Util.isCliente18()) {
				impl = new GestoreErrori18();
			} else if (Util.isCliente21()) {
				impl = new GestoreErrori21();
			} else if (Util.isCliente24()) {
				impl = new GestoreErrori24();
			} else {
				// Throwing leaves impl null, so a later call retries the selection.
				throw new UnsupportedOperationException("implementation not yet implemented");
			}
			//@formatter:on

			return GestoreErroriFactory.impl;
		}
	}

}
