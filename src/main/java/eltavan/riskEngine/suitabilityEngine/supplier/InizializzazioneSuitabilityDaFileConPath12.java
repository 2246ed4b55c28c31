/*
 * A file-based suitability loader that reads from the configuration-relative folder and builds
 * ParametriCatalogo12 catalogue entries.
 */
package eltavan.riskEngine.suitabilityEngine.supplier;

import java.util.Map;

import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriCatalogoSuitabilityI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo12;

/** Caricatore del cliente 12: il catalogo ha voci ParametriCatalogo12. */
public class InizializzazioneSuitabilityDaFileConPath12 extends InizializzazioneSuitabilityDaFileConPath {

	/**
	 * Called once per merged catalogue row, replacing the parent's client-10 choice for every row.
	 */
	protected ParametriCatalogoSuitabilityI creaVoceCatalogo(Map<String, String> campi) {
		return new ParametriCatalogo12(campi);
	}
}
