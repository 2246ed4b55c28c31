/*
 * A file-based suitability loader that reads from the configuration-relative folder and builds
 * ParametriCatalogo2 catalogue entries.
 */
package eltavan.riskEngine.suitabilityEngine.supplier;

import java.util.Map;

import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriCatalogoSuitabilityI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo2;

/** Caricatore del cliente 2: il catalogo ha voci ParametriCatalogo2. */
public class InizializzazioneSuitabilityDaFileConPath2 extends InizializzazioneSuitabilityDaFileConPath {

	/**
	 * Called once per merged catalogue row, replacing the parent's client-10 choice for every row.
	 */
	protected ParametriCatalogoSuitabilityI creaVoceCatalogo(Map<String, String> campi) {
		return new ParametriCatalogo2(campi);
	}
}
