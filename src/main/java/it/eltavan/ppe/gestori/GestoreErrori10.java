/*
 * Identical to GestoreErrori9, with no messages or members of its own.
 */
package it.eltavan.ppe.gestori;

public class GestoreErrori10 extends GestoreErrori9 {

}
