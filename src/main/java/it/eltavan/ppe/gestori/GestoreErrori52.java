package it.eltavan.ppe.gestori;

/**
 * Gestore Errori per Richiesta52. Utilizzati gli stessi del
 * gestore di errori 9.
 */

public class GestoreErrori52 extends GestoreErrori9 {

}
