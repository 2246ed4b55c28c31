/*
 * Adds nothing: instances behave exactly like ParametriSessionePicking18, whose fields and methods
 * it inherits.
 */
package eltavan.riskEngine.ppe.model;

public class ParametriSessionePicking1 extends ParametriSessionePicking18 {

}
