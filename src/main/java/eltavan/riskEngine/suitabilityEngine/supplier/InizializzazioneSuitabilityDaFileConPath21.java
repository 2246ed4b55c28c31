/*
 * A file-based suitability loader that reads from the configuration-relative folder and builds
 * ParametriCatalogo21 catalogue entries.
 */
package eltavan.riskEngine.suitabilityEngine.supplier;

import java.util.Map;

import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriCatalogoSuitabilityI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo21;

/** Caricatore del cliente 21: il catalogo ha voci ParametriCatalogo21. */
public class InizializzazioneSuitabilityDaFileConPath21 extends InizializzazioneSuitabilityDaFileConPath {

	/**
	 * Called once per merged catalogue row, replacing the parent's client-10 choice for every row.
	 */
	protected ParametriCatalogoSuitabilityI creaVoceCatalogo(Map<String, String> campi) {
		return new ParametriCatalogo21(campi);
	}
}
