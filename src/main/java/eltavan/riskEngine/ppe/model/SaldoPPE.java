/*
 * Declares no members of its own, so it behaves exactly like SaldoSuitability.
 */
package eltavan.riskEngine.ppe.model;

import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;

public class SaldoPPE extends SaldoSuitability
{
}
