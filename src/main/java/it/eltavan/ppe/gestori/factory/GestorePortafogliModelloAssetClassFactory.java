/*
 * Supplies one shared GestorePortafogliModelloAssetClassAbstract implementation, chosen from the
 * Util client predicates. The factory singleton is created when the class loads and returned by
 * getInstance(). getGestoreGestorePortafogliModelloAssetClassImpl() selects the implementation
 * under the class lock and caches it in a static field. Every later call, from any thread or
 * factory reference, receives that same object. If no predicate matches, the method throws
 * UnsupportedOperationException and leaves the cache empty.
 */
package it.eltavan.ppe.gestori.factory;

import it.eltavan.paaengine.logic.Util;
import it.eltavan.ppe.gestori.GestorePortafogliModelloAssetClass1;
import it.eltavan.ppe.gestori.GestorePortafogliModelloAssetClass10;
import it.eltavan.ppe.gestori.GestorePortafogliModelloAssetClass13;
import it.eltavan.ppe.gestori.GestorePortafogliModelloAssetClass14;
import it.eltavan.ppe.gestori.GestorePortafogliModelloAssetClass16;
import it.eltavan.ppe.gestori.GestorePortafogliModelloAssetClass18;
import it.eltavan.ppe.gestori.GestorePortafogliModelloAssetClass2;
import it.eltavan.ppe.gestori.GestorePortafogliModelloAssetClass21;
import it.eltavan.ppe.gestori.GestorePortafogliModelloAssetClass52;
import it.eltavan.ppe.gestori.GestorePortafogliModelloAssetClass8;
import it.eltavan.ppe.gestori.GestorePortafogliModelloAssetClass9;
import it.eltavan.ppe.gestori.model.GestorePortafogliModelloAssetClassAbstract;
import it.eltavan.utility.engines.StackGestori;

public class GestorePortafogliModelloAssetClassFactory {
	
	/**
	 * Eagerly assigned, so the double-checked creation in getInstance() and its StackGestori
	 * registration run only after this field has been set to null.
	 */
	private static GestorePortafogliModelloAssetClassFactory instance = new GestorePortafogliModelloAssetClassFactory();
	/**
	 * Shared, lazily filled cache. Null means the selection has not yet succeeded.
	 */
	private static GestorePortafogliModelloAssetClassAbstract impl = null;
	
	public static GestorePortafogliModelloAssetClassFactory getInstance() {
		if (instance == null) {
			synchronized (GestorePortafogliModelloAssetClassFactory.class) {
				if (instance == null) {
					instance = new GestorePortafogliModelloAssetClassFactory();
				}
			}
			
			StackGestori.getInstance().inserisciGestore(instance);
		}
		return instance;
	}

	public GestorePortafogliModelloAssetClassAbstract getGestoreGestorePortafogliModelloAssetClassImpl() {
		synchronized (GestorePortafogliModelloAssetClassFactory.class) {
			// Once filled, the cached object is returned without re-evaluating the predicates. A
			// later change in the reported client does not switch implementations.
			if (impl != null) {
				return impl;
			}
			
			// TODO: Inserire nuovi clienti
			
			//@formatter:off
			if (Util.isCliente8()) {
				// Branches are tried top to bottom and the first true predicate wins. For example,
				// if isCliente8() returned true, GestorePortafogliModelloAssetClass8 would be
				// built even if isCliente21() were also true.
				impl = new GestorePortafogliModelloAssetClass8();
			} else if (Util.isCliente9()) {
				impl = new GestorePortafogliModelloAssetClass9();			
			} else if (Util.isCliente10()) {
				impl = new GestorePortafogliModelloAssetClass10();
			} else if (Util.isClienteDemo52()) {
				impl = new GestorePortafogliModelloAssetClass52();
			} else if (Util.isCliente1()) {
				impl = new GestorePortafogliModelloAssetClass1();
			} else if (Util.isCliente2()) {
				impl = new GestorePortafogliModelloAssetClass2();			
			} else if (Util.isCliente13()) {
				impl = new GestorePortafogliModelloAssetClass13();
			} else if (Util.isCliente14()) {
				impl = new GestorePortafogliModelloAssetClass14();
			} else if (Util.isCliente16()) {
				impl = new GestorePortafogliModelloAssetClass16();
			} else if (Util.isCliente18()) {
				impl = new GestorePortafogliModelloAssetClass18();
			} else if (Util.isCliente21()) {
				impl = new GestorePortafogliModelloAssetClass21();
			} else {
				// impl remains null after the throw, so the next call evaluates the chain from the
				// start again.
				throw new UnsupportedOperationException("implementation not yet implemented");
			}
			//@formatter:on

			return impl;
		}
	}

}
