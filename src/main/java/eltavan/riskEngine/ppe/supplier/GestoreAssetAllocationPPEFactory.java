/*
 * Lazily creates a single factory and, through it, a single GestoreAssetAllocationPPEAbstract
 * implementation chosen by the client flags that Util reports.
 */
package eltavan.riskEngine.ppe.supplier;

import it.eltavan.paaengine.logic.Util;
import it.eltavan.utility.engines.StackGestori;

public class GestoreAssetAllocationPPEFactory {
	private static volatile GestoreAssetAllocationPPEFactory instance = null;
	
	/**
	 * Cached implementation, read and written only under the class lock in
	 * getGestoreAssetAllocationPPEImpl.
	 */
	private static GestoreAssetAllocationPPEAbstract impl = null;
	private GestoreAssetAllocationPPEFactory(){}
	
	public static GestoreAssetAllocationPPEFactory getInstance(){
		if(instance == null){
			synchronized ( GestoreAssetAllocationPPEFactory.class){
				if(instance == null){
					instance = new GestoreAssetAllocationPPEFactory();
					// The factory is registered with StackGestori once, inside the lock, when it
					// is first built.
					StackGestori.getInstance().inserisciGestore(instance);
				}
			}
		}
		return instance;
	}

	public GestoreAssetAllocationPPEAbstract getGestoreAssetAllocationPPEImpl() {
		synchronized ( GestoreAssetAllocationPPEFactory.class){

			if(impl == null){
				// Flags are tested in this order and the first true one decides. If none is true,
				// an UnsupportedOperationException is thrown and impl stays null, so the next call
				// tries again.
				if(Util.isCliente1()){
					impl = new GestoreAssetAllocationPPE1();
				}else if(Util.isCliente2()){
					impl = new GestoreAssetAllocationPPE2();				
				}else if(Util.isCliente3()){
					impl = new GestoreAssetAllocationPPE3();				
				}else if(Util.isCliente9()){
					impl = new GestoreAssetAllocationPPE9();				
				}else if(Util.isCliente10()){
					impl = new GestoreAssetAllocationPPE10();		
				}else if(Util.isCliente13()){
					impl = new GestoreAssetAllocationPPE13();				
				}else if(Util.isCliente14()){
					impl = new GestoreAssetAllocationPPE14();		
				}else if(Util.isCliente16()){
					impl = new GestoreAssetAllocationPPE16();		
				}else if(Util.isCliente18()){
					impl = new GestoreAssetAllocationPPE18();		
				}else if(Util.isCliente21()){
					impl = new GestoreAssetAllocationPPE21();				
				}else if(Util.isClienteDemo52()){
					impl = new GestoreAssetAllocationPPE52();
				}else{
					throw new UnsupportedOperationException("implementation not yet implemented");	
				}
			}
			return impl;
		
		}
	}

}
