/*
 * Chooses, per configured client, which AlgoritmoPPEI implementation handles manual proposals and
 * which handles picking for a strategy. One instance is built eagerly in a static field and
 * returned by getInstance; it holds no state. Picking resolves the strategy's algorithm name to a
 * class name, instantiates it through CodeUtility, and falls back to client 0's own algorithm or
 * to the default picking when no instance comes back.
 */
package it.eltavan.ppe.algoritmi;

import it.eltavan.paaengine.logic.Util;
import it.eltavan.ppe.algoritmi.impl.AlgoritmoPicking0;
import it.eltavan.utility.CodeUtility;

import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.Strategia;

public class AlgoritmoPickingPropostaManualeFactory {

	private static AlgoritmoPickingPropostaManualeFactory instance = new AlgoritmoPickingPropostaManualeFactory();

	private AlgoritmoPickingPropostaManualeFactory() {

	}

	public static AlgoritmoPickingPropostaManualeFactory getInstance() {
		return instance;
	}

	/**
	 * The strategy argument is not read here: the Util client checks are tried in order and the
	 * first true one decides, so if two were true at once the earlier check would win; when none
	 * is true the default manual proposal is returned.
	 */
	public AlgoritmoPPEI getAlgoritmoPropostaManuale(Strategia strategia) {

		if (Util.isCliente2())
			return new AlgoritmoPropostaManuale2();
		if (Util.isCliente9())
			return new AlgoritmoPropostaManuale9();
		if (Util.isCliente10())
			return new AlgoritmoPropostaManuale10();
		if (Util.isCliente12())
			return new AlgoritmoPropostaManuale12();
		if (Util.isCliente13())
			return new AlgoritmoPropostaManuale13();
		if (Util.isCliente14())
			return new AlgoritmoPropostaManuale14();
		if (Util.isCliente16())
			return new AlgoritmoPropostaManuale16();
		if (Util.isCliente18())
			return new AlgoritmoPropostaManuale18();
		if (Util.isCliente21())
			return new AlgoritmoPropostaManuale21();

		if (Util.isClienteDemo52())
			return new AlgoritmoPropostaManuale52();

		return new AlgoritmoPropostaManualeDefault();
	}

	public AlgoritmoPPEI getAlgoritmoPicking(Strategia strategia) {

		// A strategy with no algorithm name gets the default picking, except in client 0, whose
		// own algorithm is chosen below.
		if (strategia.getAlgoritmoPPE() == null && !Util.isCliente0()) {
			return new AlgoritmoPickingDefault();
		}

		// The strategy's algorithm name, after mapping, is used as the class to instantiate; a
		// null result sends control to the client-based fallbacks below.
		AlgoritmoPPEI algoritmoPicking = (AlgoritmoPPEI) CodeUtility.createNewInstance(mappaNomeAlgoritmoStategiaRinnovoPO(strategia.getAlgoritmoPPE()));

		if (algoritmoPicking != null) {
			return algoritmoPicking;
		}

		if (Util.isCliente0())
			return new AlgoritmoPicking0();

		return new AlgoritmoPickingDefault();
	}

	private String mappaNomeAlgoritmoStategiaRinnovoPO(String nomeAlgoritmo) {

		// Any name other than the configured renewal name passes through unchanged, null included.
		String nomeClasseMappato = nomeAlgoritmo;
		if (nomeAlgoritmo != null) {
			// The comparison ignores case, so a strategy whose name differs from the configured
			// renewal value only in letter case still maps to AlgoritmoPickingRinnovoPO.
			if (nomeAlgoritmo.equalsIgnoreCase(PPEVariablesI.NOME_ALGORITMO_STRATEGIA_RINNOVO_PO.getValue())) {
				nomeClasseMappato = "it.eltavan.ppe.algoritmi.AlgoritmoPickingRinnovoPO";
			}
		}
		return nomeClasseMappato;
	}
}
