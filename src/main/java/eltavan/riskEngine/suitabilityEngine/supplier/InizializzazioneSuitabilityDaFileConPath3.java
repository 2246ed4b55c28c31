/*
 * A file-based suitability loader that reads from the configuration-relative folder and builds
 * ParametriCatalogo3 catalogue entries.
 */
package eltavan.riskEngine.suitabilityEngine.supplier;

import java.util.Map;

import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriCatalogoSuitabilityI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo3;

/** Caricatore del cliente 3: il catalogo ha voci ParametriCatalogo3. */
public class InizializzazioneSuitabilityDaFileConPath3 extends InizializzazioneSuitabilityDaFileConPath {

	/**
	 * Called once per merged catalogue row, replacing the parent's client-10 choice for every row.
	 */
	protected ParametriCatalogoSuitabilityI creaVoceCatalogo(Map<String, String> campi) {
		return new ParametriCatalogo3(campi);
	}
}
