/*
 * A file-based suitability loader that reads from the configuration-relative folder and builds
 * ParametriCatalogo14 catalogue entries.
 */
package eltavan.riskEngine.suitabilityEngine.supplier;

import java.util.Map;

import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriCatalogoSuitabilityI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo14;

/** Caricatore del cliente 14: il catalogo ha voci ParametriCatalogo14. */
public class InizializzazioneSuitabilityDaFileConPath14 extends InizializzazioneSuitabilityDaFileConPath {

	/**
	 * Called once per merged catalogue row, replacing the parent's client-10 choice for every row.
	 */
	protected ParametriCatalogoSuitabilityI creaVoceCatalogo(Map<String, String> campi) {
		return new ParametriCatalogo14(campi);
	}
}
