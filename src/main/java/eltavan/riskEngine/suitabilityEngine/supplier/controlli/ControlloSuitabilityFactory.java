/*
 * Maps a control code to a new ControlloSuitabilityI and attaches the governance parameters
 * configured for that code. getControllo normalises the code by trimming it and upper-casing it,
 * then asks crea for the matching class. When nothing matches, it logs a warning and returns null.
 * Otherwise it sets parameters only if the configuration has some for that code. Each call builds
 * a fresh control, so callers never share control instances; only the factory itself is a lazily
 * created singleton.
 */
package eltavan.riskEngine.suitabilityEngine.supplier.controlli;

import org.apache.log4j.Logger;

import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriControlloI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.*;
import it.eltavan.paaengine.logic.Util;

/**
 * Crea i controlli di suitability per codice. I codici con la stessa regola condividono una
 * classe, parametrizzata dal codice; ogni controllo nasce con i parametri di default del suo
 * codice. Un codice sconosciuto da' null.
 */
public class ControlloSuitabilityFactory {

	private static final Logger LOGGER = Logger.getLogger(ControlloSuitabilityFactory.class);

	/**
	 * volatile is required by the double-checked locking in getInstance: without it, another
	 * thread could see a non-null reference to a factory whose construction has not finished.
	 */
	private static volatile ControlloSuitabilityFactory instance;

	private ControlloSuitabilityFactory() {
	}

	public static ControlloSuitabilityFactory getInstance() {
		if (instance == null) {
			synchronized (ControlloSuitabilityFactory.class) {
				if (instance == null) {
					instance = new ControlloSuitabilityFactory();
				}
			}
		}
		return instance;
	}

	/** Il controllo del codice con i parametri di default, null per un codice sconosciuto. */
	public ControlloSuitabilityI getControllo(String codice) {
		// A null code skips crea and goes straight to the warning. Normalising the code makes "
		// rmmigl_12 " and "RMMIGL_12" yield the same control.
		ControlloSuitabilityI c = codice == null ? null : crea(codice.trim().toUpperCase());
		if (c == null) {
			LOGGER.warn("controllo di suitability sconosciuto: " + codice);
			return null;
		}
		// The lookup uses the same normalised code, and the cast requires the global parameters to
		// be a ParametriSuitability. With no parameters configured, a control built on
		// ControlloSuitabilityAbstract keeps migliorativo disabled.
		ParametriControlloI p = ((ParametriSuitability) GestoreSuitability.getInstance().getParametri()).getParametroControllo(codice.trim().toUpperCase());
		if (p != null) {
			c.setParametriControllo(p);
		}
		return c;
	}

	/** Il controllo dei costi del cliente in uso (COSTIMIGL con il suffisso del cliente, se ne ha uno). */
	public ControlloSuitabilityI getControlloCosti() {
		// Client 3 is tested first, so if both tests held the code would be COSTIMIGL_3. When
		// neither holds, the code is plain COSTIMIGL, which crea maps by prefix to
		// ControlloUnificatoLiquidabilitaCosti.
		String suffisso = Util.isCliente3() ? "_3" : Util.isCliente10() ? "_10" : "";
		return getControllo("COSTIMIGL" + suffisso);
	}

	/**
	 * Order matters: exact codes with their own class are tested before the prefix rules that
	 * would otherwise catch them. RMMIGL_12 must come before startsWith("RMMIGL"), and RCMIGL_9
	 * before startsWith("RCMIGL"). Every RCONCCOMPL rule must come before startsWith("RCONC"),
	 * because RCONCCOMPL codes also start with RCONC.
	 */
	private ControlloSuitabilityI crea(String c) {
		if (c.equals("RMMIGL_12")) return new ControlloRischioMercato12();
		if (c.equals("RMMIGL_21")) return new ControlloRischioMercato21();
		if (c.equals("RMMIGL_1")) return new ControlloMandatoGpMultiLinea1();
		if (c.equals("RMMIGL_GP_MULTI_9")) return new ControlloRischioMercatoGPMulti9();
		// Any other RMMIGL or RMGPMIGL code, for example RMMIGL_5, gets the generic market-risk
		// control, parameterised by its code.
		if (c.startsWith("RMMIGL") || c.startsWith("RMGPMIGL")) return new ControlloRischioMercato(c);
		if (c.equals("RCS_10")) return new ControlloRischioCreditoSingolo10();
		if (c.equals("RCSMIGL_13")) return new ControlloRischioCreditoSingolo13();
		if (c.equals("RCMIGL_3")) return new ControlloRischioCredito3();
		if (c.equals("RCMIGL_9")) return new ControlloRischioCredito9();
		if (c.equals("RCMIGL_12")) return new ControlloRischioCredito12();
		if (c.equals("RCMIGL_21")) return new ControlloRischioCredito21();
		if (c.startsWith("RCMIGL")) return new ControlloRischioCredito(c);
		if (c.startsWith("LIQMIGL")) return new ControlloRischioLiquidita(c);
		if (c.equals("TMDMIGL_13")) return new ControlloRischioLiquidabilita13();
		// TMDMIGL_13 is matched above, so only the other TMDMIGL codes and every COSTIMIGL code
		// reach the unified liquidability-and-costs control.
		if (c.startsWith("TMDMIGL") || c.startsWith("COSTIMIGL")) return new ControlloUnificatoLiquidabilitaCosti(c);
		if (c.equals("OR_TEMP_2")) return new ControlloOrizzonteTemporale(c);
		// COMPL matches either exactly or with an underscore suffix, so a code such as COMPLX
		// matches no rule and yields null.
		if (c.equals("COMPL") || c.startsWith("COMPL_")) return new ControlloRischioConcentrazioneComplessi(c);
		if (c.equals("ISVAP")) return new ControlloComplessitaConoscenza9();
		if (c.equals("FREQ")) return new ControlloFrequenza1();
		if (c.equals("CONC_1SC")) return new ControlloConcentrazione1();
		if (c.equals("CONC_1C")) return new ControlloConcentrazione1_C();
		if (c.equals("RCONC_3")) return new ControlloRischioConcentrazione3();
		if (c.equals("RCONC_9")) return new ControlloRischioConcentrazione9();
		if (c.equals("RCONC_PO_9")) return new ControlloRischioConcentrazionePO9();
		if (c.equals("RCONC_13")) return new ControlloRischioConcentrazione13();
		if (c.equals("RCONC_14")) return new ControlloRischioConcentrazione14();
		if (c.equals("RCONCMIGL_16")) return new ControlloRischioConcentrazione16();
		if (c.equals("RCONC_18")) return new ControlloRischioConcentrazione18();
		if (c.equals("RCONCCOMPL_1")) return new ControlloRischioConcentrazioneComplessi1();
		if (c.equals("RCONCCOMPL_2")) return new ControlloRischioConcentrazioneComplessi2();
		if (c.equals("RCONCCOMPL_6")) return new ControlloRischioConcentrazioneComplessi6();
		if (c.equals("RCONCCOMPL_10")) return new ControlloRischioConcentrazioneComplessi10();
		if (c.equals("RCONCCOMPL_13")) return new ControlloRischioConcentrazioneComplessi13();
		if (c.equals("RCONCCOMPL_16")) return new ControlloRischioConcentrazioneComplessi16();
		if (c.equals("RCONCCOMPL_18")) return new ControlloRischioConcentrazioneComplessi18();
		if (c.equals("RCONCCOMPL_21")) return new ControlloRischioConcentrazioneComplessi21();
		if (c.startsWith("RCONCCOMPL")) return new ControlloRischioConcentrazioneComplessi(c);
		// This is the last prefix rule: any RCONC code not matched above, for example RCONC_5,
		// gets the generic concentration control, and any other code yields null.
		if (c.startsWith("RCONC")) return new ControlloRischioConcentrazione(c);
		return null;
	}
}
