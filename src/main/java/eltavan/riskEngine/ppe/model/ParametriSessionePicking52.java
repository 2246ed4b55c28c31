/*
 * Adds nothing to ParametriSessionePicking9; all its behaviour is inherited.
 */
package eltavan.riskEngine.ppe.model;

public class ParametriSessionePicking52 extends ParametriSessionePicking9
{
}
