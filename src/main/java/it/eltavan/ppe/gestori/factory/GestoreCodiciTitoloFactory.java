/*
 * Supplies one process-wide GestoreCodiciTitoloAbstract implementation, chosen from whichever Util
 * client predicate holds. Callers go through getInstance() and then getGestoreCodiciTitoloImpl().
 * The chosen object lives in a static field, so every factory instance shares it, and it is kept
 * after the first successful selection. Both the singleton check and the selection lock on the
 * class object.
 */
package it.eltavan.ppe.gestori.factory;

import it.eltavan.paaengine.logic.Util;
import it.eltavan.ppe.gestori.GestoreCodiciTitolo1;
import it.eltavan.ppe.gestori.GestoreCodiciTitolo10;
import it.eltavan.ppe.gestori.GestoreCodiciTitolo13;
import it.eltavan.ppe.gestori.GestoreCodiciTitolo14;
import it.eltavan.ppe.gestori.GestoreCodiciTitolo16;
import it.eltavan.ppe.gestori.GestoreCodiciTitolo18;
import it.eltavan.ppe.gestori.GestoreCodiciTitolo2;
import it.eltavan.ppe.gestori.GestoreCodiciTitolo21;
import it.eltavan.ppe.gestori.GestoreCodiciTitolo52;
import it.eltavan.ppe.gestori.GestoreCodiciTitolo8;
import it.eltavan.ppe.gestori.GestoreCodiciTitolo9;
import it.eltavan.ppe.gestori.model.GestoreCodiciTitoloAbstract;
import it.eltavan.utility.engines.StackGestori;

public class GestoreCodiciTitoloFactory {
	
	/**
	 * Created when the class loads, so getInstance() normally returns it at once. Its null branch,
	 * which also registers the factory with StackGestori, runs only if this field has been
	 * cleared.
	 */
	private static GestoreCodiciTitoloFactory instance = new GestoreCodiciTitoloFactory();
	/**
	 * Static cache for the selected implementation. It stays null until a selection succeeds.
	 */
	private static GestoreCodiciTitoloAbstract impl = null;
	
	public static GestoreCodiciTitoloFactory getInstance() {
		if (instance == null) {
			synchronized (GestoreCodiciTitoloFactory.class) {
				if (instance == null) {
					instance = new GestoreCodiciTitoloFactory();
				}
			}

			StackGestori.getInstance().inserisciGestore(instance);
		}
		return instance;
	}

	public GestoreCodiciTitoloAbstract getGestoreCodiciTitoloImpl() {
		synchronized (GestoreCodiciTitoloFactory.class) {
			// Once set, the cached object is returned without asking Util again, so a client
			// change after the first call is not picked up.
			if (impl != null) {
				return impl;
			}
			
			// TODO: Inserire nuovi clienti
			
			//@formatter:off
			if (Util.isCliente8()) {
				// The chain is tested top to bottom and the first true predicate wins. For
				// example, if both isCliente8() and isCliente9() held, GestoreCodiciTitolo8 would
				// be chosen.
				impl = new GestoreCodiciTitolo8();
			} else if (Util.isCliente9()) {
				impl = new GestoreCodiciTitolo9();
			} else if (Util.isCliente10()) {
				impl = new GestoreCodiciTitolo10();
			} else if (Util.isClienteDemo52()) {
				impl = new GestoreCodiciTitolo52();
			} else if (Util.isCliente1()) {
				impl = new GestoreCodiciTitolo1();
			} else if (Util.isCliente2()) {
				impl = new GestoreCodiciTitolo2();			
			} else if (Util.isCliente13()) {
				impl = new GestoreCodiciTitolo13();
			} else if (Util.isCliente14()) {
				impl = new GestoreCodiciTitolo14();
			} else if (Util.isCliente16()) {
				impl = new GestoreCodiciTitolo16();
			} else if (Util.isCliente18()) {
				impl = new GestoreCodiciTitolo18();
			} else if (Util.isCliente21()) {
				impl = new GestoreCodiciTitolo21();
			} else {
				// No predicate matched and impl stays null, so the next call runs the whole chain
				// again instead of remembering the failure.
				throw new UnsupportedOperationException("implementation not yet implemented");
			}
			//@formatter:on
			
			return impl;
		}
	}

}
