package it.eltavan.ppe;

import it.eltavan.ambiente.GestoreAmbiente;
import it.eltavan.ambiente.InitializzationException;

import org.apache.log4j.Logger;

import eltavan.riskEngine.ppe.configurazione.AmbientePPE;

public class PPEStart {
	private static final Logger LOGGER = Logger.getLogger(PPEStart.class);

	private PPEStart() {
	}

	/**
	 * Registers the PPE application environment. An initialization failure is logged at error
	 * level, and main still returns normally.
	 */
	public static void main(String[] args) {

		try {
			GestoreAmbiente.addAmbienteApplicativo(new AmbientePPE());
		} catch (InitializzationException e) {
			LOGGER.error("PPE environment initialization failed", e);
		}
	}
}
