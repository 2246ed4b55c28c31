/*
 * Inherits every behaviour of GestoreCodiciTitolo9 without adding or overriding members.
 */
package it.eltavan.ppe.gestori;

public class GestoreCodiciTitolo52 extends GestoreCodiciTitolo9 {

}
