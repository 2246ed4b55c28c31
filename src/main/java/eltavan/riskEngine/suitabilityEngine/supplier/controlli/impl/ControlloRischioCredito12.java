package eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriCatalogoSuitabilityI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo12;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.var.dataObject.Saldo;

/**
 * Rischio credito del cliente 12 (RCMIGL_12): le posizioni garantite dal fondo di tutela
 * depositi (FITD) contano senza rischio emittente fino a 100.000 euro complessivi
 * (posizione fittizia INTERNO_FIDT1); l'eccedenza resta sull'emittente.
 */
public class ControlloRischioCredito12 extends ControlloRischioCredito {

	public static final String CODICE_FIDT_COPERTO = "INTERNO_FIDT1";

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
		double residuo = MASSIMALE_FIDT;
		double coperto = 0d;
		for (Saldo s : ptf.getSaldi()) {
			SaldoSuitability saldo = (SaldoSuitability) s.clone();
			if (residuo > 0d && saldo.getCtv() > 0d
					&& isFIDT(GestoreSuitability.getInstance().getParametroCatalogo(saldo.getCodiceCatalogo()))) {
				double quota = Math.min(residuo, saldo.getCtv());
				residuo -= quota;
				coperto += quota;
				saldo.setCtv(saldo.getCtv() - quota);
			}
			if (saldo.getCtv() > 0d) {
				ptfRC.add(saldo);
			}
		}
		if (coperto > 0d) {
			ptfRC.add(new SaldoSuitability(CODICE_FIDT_COPERTO, coperto, coperto, coperto, null, null));
		}
		return ptfRC;
	}
}
