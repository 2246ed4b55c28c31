/*
 * Only overrides getCodiceCatalogo, which returns the complete code unchanged as the catalogue
 * code.
 */
package it.eltavan.ppe.gestori;

import it.eltavan.ppe.gestori.model.GestoreCodiciTitoloAbstract;

public class GestoreCodiciTitolo8 extends GestoreCodiciTitoloAbstract {

	@Override
	public String getCodiceCatalogo(String codiceCompleto) {
		return codiceCompleto;
	}
}
