/*
 * A file-based suitability loader that reads from the configuration-relative folder and differs
 * from its parent only in the catalogue entry type.
 */
package eltavan.riskEngine.suitabilityEngine.supplier;

import java.util.Map;

import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriCatalogoSuitabilityI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo;

/** Caricatore del cliente 0: il catalogo ha voci ParametriCatalogo. */
public class InizializzazioneSuitabilityDaFileConPath0 extends InizializzazioneSuitabilityDaFileConPath {

	/**
	 * Skips the parent's client-10 check: every merged catalogue row becomes a ParametriCatalogo.
	 */
	protected ParametriCatalogoSuitabilityI creaVoceCatalogo(Map<String, String> campi) {
		return new ParametriCatalogo(campi);
	}
}
