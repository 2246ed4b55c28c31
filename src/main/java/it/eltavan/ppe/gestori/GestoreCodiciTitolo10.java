/*
 * Behaves exactly like GestoreCodiciTitolo9 and declares no members of its own.
 */
package it.eltavan.ppe.gestori;

public class GestoreCodiciTitolo10 extends GestoreCodiciTitolo9 {

	

}
