/*
 * Chooses the picking-session subclass for the configured client: it tests the client flags in
 * Util in a fixed order and returns a new session for the first flag that is true.
 */
package it.eltavan.ppe.algoritmi.sessioniImpl;

import it.eltavan.paaengine.logic.Util;

/**
 * Factory che restituisce l'implementazione della sessione di picking
 * in base al cliente configurato.
 */
public class SessionePickingFactory {
	private static SessionePickingFactory instance=new SessionePickingFactory();
	/**
	 * The instance is created when the class loads; the locked double check only builds one if the
	 * field is null.
	 */
	public static SessionePickingFactory getInstance() {
		
		if(instance==null){
			synchronized(SessionePickingFactory.class){
				if(instance==null){
					instance=new SessionePickingFactory();
				}
			}
		}	
		return instance;
	}
	public SessionePickingAbstract getSessionePickingImpl() {
		// If several flags are true, the earliest check wins, e.g. cliente1 over cliente2; every
		// call returns a new session.
		if(Util.isCliente1()){
			
			return new SessionePicking1();
		}
		if(Util.isCliente2()){
			
			return new SessionePicking2();
		}if(Util.isCliente8()){
		
			return new SessionePicking8();
		}if(Util.isCliente9()){
		
			return new SessionePicking9();
		}if(Util.isCliente10()){
		
			return new SessionePicking10();
		}if(Util.isClienteDemo52()){
		
			return new SessionePicking52();
		}if(Util.isCliente13()){
		
			return new SessionePicking13();
		}

		if(Util.isCliente14()){
		
			return new SessionePicking14();
		}
		if(Util.isCliente16()){
			
			return new SessionePicking16();
		}
		if(Util.isCliente18()){
			
			return new SessionePicking18();
		}
		if(Util.isCliente21()){
			
			return new SessionePicking21();
		}
		
		// Reached only when no client flag matches.
		throw new UnsupportedOperationException("implementation not yet implemented");
	}

}
