/*
 * Exposes only a code and its maximum allocatable value.
 */
package eltavan.riskEngine.ppe.model;

public interface TitoloMassimoAllocabileI {
	String getCodice();

	double getCtvMassimo();
}
