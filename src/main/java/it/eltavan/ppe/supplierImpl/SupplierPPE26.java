/*
 * Adds nothing of its own, so every request uses the inherited suitability handling.
 */
package it.eltavan.ppe.supplierImpl;

import eltavan.riskEngine.suitabilityEngine.supplier.SupplierSuitability;

public class SupplierPPE26 extends SupplierSuitability {

}
