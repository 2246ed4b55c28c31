package eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl;

import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;

/**
 * Controllo di orizzonte temporale del cliente 2 (OR_TEMP_2): la regola per bucket di TMD del
 * controllo unificato di liquidabilita'.
 */
public class ControlloOrizzonteTemporale extends ControlloUnificatoLiquidabilitaCosti {

	public static final String CONTROLLO_POLIZZE = "CONTROLLO_OPERATIVITA_POLIZZE_ENABLED";

	public ControlloOrizzonteTemporale(String codice) {
		super(codice);
	}

	/** Controllo dell'operativita' sulle polizze abilitato dalla richiesta (info aggiuntiva = S). */
	public static boolean controlloPolizzeAbilitato(RichiestaSuitability richiesta) {
		return richiesta.getInfoAggiuntive() != null && "S".equalsIgnoreCase(richiesta.getInfoAggiuntive().get(CONTROLLO_POLIZZE));
	}
}
