package eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl;

import java.util.HashMap;
import java.util.Map;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriCatalogoSuitabilityI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo1;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.ControlloSuitabilityAbstract;
import eltavan.utility.RiskEngineException;
import eltavan.riskEngine.var.dataObject.Saldo;

/**
 * Concentrazione per emittente del cliente 1 (CONC_1SC): per ogni emittente del catalogo la
 * somma dei controvalori (al netto della proprieta' CTVRIM) dei titoli validi, divisa per il
 * denominatore, non deve superare la soglia del profilo per la fascia d'importo (soglia
 * EMITTENTE delle soglie di concentrazione complessi).
 */
public class ControlloConcentrazione1 extends ControlloSuitabilityAbstract {

	public static final String CTV_RIMANENTE = "CTVRIM";

	public ControlloConcentrazione1() {
		this("CONC_1SC");
	}

	protected ControlloConcentrazione1(String codice) {
		super(codice);
	}

	/** Titolo valido per il controllo secondo il tipo di complessita' per concentrazione. */
	public boolean isValido(String tipoComplessoConc) {
		return tipoComplessoConc != null;
	}

	public static double getSoglia(double ii, String rischio) {
		return ControlloRischioConcentrazioneComplessi.soglia(rischio, ii, "EMITTENTE");
	}

	/** Denominatore delle quote: controvalore del portafoglio finale. */
	public static double calcolaDenominatore(RichiestaSuitability richiesta) throws RiskEngineException {
		return GestorePortafogliSE.getCtvPtf(richiesta.getPtf());
	}

	protected double soglia(RichiestaSuitability richiesta) {
		return getSoglia(GestorePortafogliSE.getCtvPtf(richiesta.getPtf()), richiesta.getParametriMifid().getRischio());
	}

	/** Quota massima tra gli emittenti. */
	protected double misura(RichiestaSuitability richiesta, PtfIsr ptf) {
		Map<String, Double> perEmittente = new HashMap<String, Double>();
		double den = GestorePortafogliSE.getCtvPtf(ptf);
		double max = 0d;
		for (Saldo s : ptf.getSaldi()) {
			SaldoSuitability saldo = (SaldoSuitability) s;
			ParametriCatalogoSuitabilityI pc = GestoreSuitability.getInstance().getParametroCatalogo(saldo.getCodiceCatalogo());
			if (!(pc instanceof ParametriCatalogo1) || !isValido(((ParametriCatalogo1) pc).getComplessoConc())) {
				continue;
			}
			Double rim = saldo.getPropertyAsDouble(CTV_RIMANENTE);
			String emittente = ((ParametriCatalogo1) pc).getEmittente();
			Double ctv = perEmittente.get(emittente);
			double nuovo = (ctv == null ? 0d : ctv.doubleValue()) + saldo.getCtv() - (rim == null ? 0d : rim.doubleValue());
			perEmittente.put(emittente, nuovo);
			max = Math.max(max, nuovo / den);
		}
		return max;
	}
}
