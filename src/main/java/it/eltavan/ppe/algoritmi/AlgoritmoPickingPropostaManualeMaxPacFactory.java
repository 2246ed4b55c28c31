/*
 * Singleton factory that returns the max-PAC manual proposal algorithm only for client 21 and null
 * for every other client, so callers must handle a null result.
 */
package it.eltavan.ppe.algoritmi;

import it.eltavan.paaengine.logic.Util;

import eltavan.riskEngine.ppe.model.Strategia;

public class AlgoritmoPickingPropostaManualeMaxPacFactory {

	private static AlgoritmoPickingPropostaManualeMaxPacFactory instance = new AlgoritmoPickingPropostaManualeMaxPacFactory();

	private AlgoritmoPickingPropostaManualeMaxPacFactory() {

	}

	public static AlgoritmoPickingPropostaManualeMaxPacFactory getInstance() {
		return instance;
	}

	/**
	 * The strategy argument is not read; only the client check decides.
	 */
	public AlgoritmoPPEI getAlgoritmoPropostaManuale(Strategia strategia) {

		if (Util.isCliente21())
			return new AlgoritmoPropostaManualeMaxPac21();

		return null;
	}
}
