/*
 * A file-based suitability loader that reads from the configuration-relative folder and builds
 * ParametriCatalogo6 catalogue entries.
 */
package eltavan.riskEngine.suitabilityEngine.supplier;

import java.util.Map;

import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriCatalogoSuitabilityI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo6;

/** Caricatore del cliente 6: il catalogo ha voci ParametriCatalogo6. */
public class InizializzazioneSuitabilityDaFileConPath6 extends InizializzazioneSuitabilityDaFileConPath {

	/**
	 * Called once per merged catalogue row, replacing the parent's client-10 choice for every row.
	 */
	protected ParametriCatalogoSuitabilityI creaVoceCatalogo(Map<String, String> campi) {
		return new ParametriCatalogo6(campi);
	}
}
