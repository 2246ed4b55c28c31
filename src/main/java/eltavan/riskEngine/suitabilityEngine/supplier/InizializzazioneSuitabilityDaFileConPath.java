package eltavan.riskEngine.suitabilityEngine.supplier;

import eltavan.riskEngine.GestoreInizializzazione;

/** Come InizializzazioneSuitabilityDaFile, con la cartella relativa al percorso di configurazione. */
public class InizializzazioneSuitabilityDaFileConPath extends InizializzazioneSuitabilityDaFile {

	protected String getPath() {
		return GestoreInizializzazione.CONF_PATH + CARTELLA;
	}
}
