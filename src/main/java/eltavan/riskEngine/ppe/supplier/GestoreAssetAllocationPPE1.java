/*
 * Declares no members, so all behaviour comes from GestoreAssetAllocationPPE18.
 */
package eltavan.riskEngine.ppe.supplier;

public class GestoreAssetAllocationPPE1 extends GestoreAssetAllocationPPE18 {
	
}
