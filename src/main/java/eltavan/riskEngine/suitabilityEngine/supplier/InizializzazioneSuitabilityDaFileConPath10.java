package eltavan.riskEngine.suitabilityEngine.supplier;

import java.util.Map;

import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriCatalogoSuitabilityI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo10;

/** Caricatore del cliente 10: il catalogo ha voci ParametriCatalogo10. */
public class InizializzazioneSuitabilityDaFileConPath10 extends InizializzazioneSuitabilityDaFileConPath {

	protected ParametriCatalogoSuitabilityI creaVoceCatalogo(Map<String, String> campi) {
		return new ParametriCatalogo10(campi);
	}
}
