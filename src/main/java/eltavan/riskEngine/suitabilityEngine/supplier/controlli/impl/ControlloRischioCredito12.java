package eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.suitabilityEngine.configurazione.SEVariablesI;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriCatalogoSuitabilityI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo12;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.var.dataObject.Saldo;

/**
 * Rischio credito del cliente 12 (RCMIGL_12): le posizioni coperte dal fondo di tutela depositi
 * (FITD) sono sostituite da due posizioni fittizie, INTERNO_FIDT1 per la parte garantita (fino a
 * 100.000 euro complessivi, senza rischio emittente) e INTERNO_FIDT2 per l'eccedenza.
 */
public class ControlloRischioCredito12 extends ControlloRischioCredito {

	public static final double MASSIMALE_FIDT = 100000d;

	public ControlloRischioCredito12() {
		super("RCMIGL_12");
	}

	protected ControlloRischioCredito12(String codice) {
		super(codice);
	}

	/** Coperto da FITD secondo il catalogo del cliente. */
	protected boolean isFIDT(ParametriCatalogoSuitabilityI pc) {
		return pc instanceof ParametriCatalogo12 && ((ParametriCatalogo12) pc).isFIDT();
	}

	public PtfIsr determinaPtfRC(PtfIsr ptf) {
		PtfIsr ptfRC = new PtfIsr();
		double ctvFIDT = 0d;
		boolean presenti = false;
		for (Saldo s : ptf.getSaldi()) {
			SaldoSuitability saldo = (SaldoSuitability) s;
			if (isFIDT(GestoreSuitability.getInstance().getParametroCatalogo(saldo.getCodiceCatalogo()))) {
				presenti = true;
				ctvFIDT += saldo.getCtv();
			} else {
				ptfRC.add((Saldo) saldo.clone());
			}
		}
		if (presenti) {
			ptfRC.add(fittizio(SEVariablesI.INTERNO_FIDT1.getValue(), Math.min(ctvFIDT, MASSIMALE_FIDT)));
			ptfRC.add(fittizio(SEVariablesI.INTERNO_FIDT2.getValue(), Math.max(0d, ctvFIDT - MASSIMALE_FIDT)));
		}
		return ptfRC;
	}

	private static SaldoSuitability fittizio(String codice, double ctv) {
		return new SaldoSuitability(codice, ctv, ctv, ctv, null, null);
	}
}
