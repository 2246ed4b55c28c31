/*
 * Chooses and caches the single picking-algorithm implementation for the deployed client from the
 * Util client flags, shared by AlgoritmoPickingAbstract.getInstance and any other caller.
 */
package it.eltavan.ppe.algoritmi.impl;

import it.eltavan.paaengine.logic.Util;

public class AlgoritmoPickingFactory {
	
	private static AlgoritmoPickingFactory instance = new AlgoritmoPickingFactory();
	
	private static AlgoritmoPickingAbstract impl = null;
	
	/**
	 * Ritorna l'istanza dell'oggetto AlgoritmoPickingFactory.
	 * @return Istanza di AlgoritmoPickingFactory.
	 */
	public static AlgoritmoPickingFactory getInstance() {
		if(instance == null)
			synchronized (AlgoritmoPickingFactory.class) {
				if(instance == null)
					instance = new AlgoritmoPickingFactory();
			}
		return instance;
	}
	
	/**
	 * Ritorna l'implementazione dell'algoritmo di picking.
	 * @return Implementazione AlgoritmoPickingAbstract
	 */
	public AlgoritmoPickingAbstract getAlgoritmoPickingImpl() {
		// Under the class lock, the first call tests the client flags in the order shown and
		// builds the implementation for the first one that is true; later calls return the cached
		// object. When no flag is true, UnsupportedOperationException is thrown and nothing is
		// cached, so the next call tests the flags again.
		synchronized (AlgoritmoPickingFactory.class) {
			if(impl != null)
				return impl;
			if(Util.isCliente1())		
				impl = new AlgoritmoPicking1();
			else if (Util.isCliente2())
				impl = new AlgoritmoPicking2();
			else if (Util.isCliente8())
				impl = new AlgoritmoPicking8();
			else if (Util.isCliente9())
				impl = new AlgoritmoPicking9();
			else if (Util.isCliente10())
				impl = new AlgoritmoPicking10();
			else if (Util.isClienteDemo52())
				impl = new AlgoritmoPicking52();
			else if (Util.isCliente13())
				impl = new AlgoritmoPicking13();
			else if(Util.isCliente14())
				impl = new AlgoritmoPicking14();
			else if(Util.isCliente16())
				impl = new AlgoritmoPicking16();
			else if(Util.isCliente18())
				impl = new AlgoritmoPicking18();
			else if(Util.isCliente21())
				impl = new AlgoritmoPicking21();
			else
				throw new UnsupportedOperationException("implementation not yet implemented");
			return impl;
		}
	}
}
