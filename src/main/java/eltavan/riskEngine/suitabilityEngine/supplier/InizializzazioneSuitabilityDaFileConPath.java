package eltavan.riskEngine.suitabilityEngine.supplier;

import it.eltavan.paaengine.logic.Util;

import java.util.Map;

import eltavan.riskEngine.GestoreInizializzazione;
import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriCatalogoSuitabilityI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo10;

/**
 * Come InizializzazioneSuitabilityDaFile, con la cartella relativa al percorso di configurazione.
 * Serve i deployment senza un caricatore proprio: nel cliente 10 il catalogo ha voci
 * ParametriCatalogo10.
 */
public class InizializzazioneSuitabilityDaFileConPath extends InizializzazioneSuitabilityDaFile {

	protected String getPath() {
		return GestoreInizializzazione.CONF_PATH + CARTELLA;
	}

	protected ParametriCatalogoSuitabilityI creaVoceCatalogo(Map<String, String> campi) {
		return Util.isCliente10() ? new ParametriCatalogo10(campi) : super.creaVoceCatalogo(campi);
	}
}
