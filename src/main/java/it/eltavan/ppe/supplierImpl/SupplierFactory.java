/*
 * Chooses the suitability supplier for the configured client. Each call tests the Util client
 * predicates in a fixed order and returns a new instance for the first match, falling back to the
 * generic SupplierPPE.
 */
package it.eltavan.ppe.supplierImpl;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;
import it.eltavan.paaengine.logic.Util;

import eltavan.riskEngine.ppe.supplier.SupplierPPE;
import eltavan.riskEngine.ppe.supplier.SupplierPPEEsperia;
import eltavan.riskEngine.suitabilityEngine.supplier.SupplierSuitability;

public class SupplierFactory {

	private SupplierFactory() {
	}
	
	public static SupplierSuitability getSupplierImpl() {
		SupplierSuitability impl;
		// The first true check wins, so order matters whenever more than one predicate can hold.
		// For example, the Cliente8 test runs before the Cliente3 one.
		if (Util.isCliente1()) {
			impl = new SupplierPPE1();
		} else if (Util.isCliente2()) {
			impl = new SupplierPPE2();
		} else if (Util.isCliente8()) {
			impl = new SupplierPPE8();
		} else if (Util.isCliente3()) {
			impl = new SupplierPPE3();	
		} else if (Util.isCliente9()) {
			impl = new SupplierPPE9();	
		} else if (Util.isCliente10()) {
			 impl = new SupplierPPE10();
		} else if (Util.isClienteDemo52()) {
			impl = new SupplierPPE52();
		} else if (Util.isCliente12()) {
			impl = new SupplierPPE12();	
		} else if (Util.isCliente13()) {
			impl = new SupplierPPE13();
		} else if (Util.isCliente14()) {
			impl = new SupplierPPE14();
		} else if (Util.isCliente16()) {
			impl = new SupplierPPE16();
		} else if (Util.isCliente18()) {
			impl = new SupplierPPE18();
		} else if (Util.isCliente21()) {
			impl = new SupplierPPE21();
		} else if (Util.isCliente26()) {
			impl = new SupplierPPE26();			
		} else if ("Esperia".equals(PAAEngineVariablesI.NUMERO_CLIENTE.getValue().trim())) {
			impl = new SupplierPPEEsperia();
		} else {
			impl = new SupplierPPE();
		}
		
		return impl;
	}
}
