/*
 * A file-based suitability loader that reads from the configuration-relative folder and builds
 * ParametriCatalogo1 catalogue entries.
 */
package eltavan.riskEngine.suitabilityEngine.supplier;

import java.util.Map;

import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriCatalogoSuitabilityI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo1;

/** Caricatore del cliente 1: il catalogo ha voci ParametriCatalogo1. */
public class InizializzazioneSuitabilityDaFileConPath1 extends InizializzazioneSuitabilityDaFileConPath {

	/**
	 * Called once per merged catalogue row, whatever the parent's client-10 check would have
	 * chosen.
	 */
	protected ParametriCatalogoSuitabilityI creaVoceCatalogo(Map<String, String> campi) {
		return new ParametriCatalogo1(campi);
	}
}
