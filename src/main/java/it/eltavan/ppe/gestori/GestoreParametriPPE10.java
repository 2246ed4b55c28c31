/*
 * Reuses GestoreParametriPPE9 unchanged and adds no members of its own.
 */
package it.eltavan.ppe.gestori;

public class GestoreParametriPPE10 extends GestoreParametriPPE9 {
}
