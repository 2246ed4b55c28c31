package it.eltavan.paaengine.pickingEngine.logic;

import it.eltavan.paaengine.pickingEngine.model.ParametriType;

import org.ojalgo.optimisation.Expression;

/**
 * Picking asset allocation del cliente 6: il motore Uryasev con in piu' il limite di rischio
 * mercato dei parametri (nessuna riga nella sessione): il CVaR della perdita assoluta del
 * portafoglio sugli scenari non supera getRischioMercato().
 */
public class PickingAssetAllocation6 extends PickingUryasev {

	@Override
	protected void aggiungiVincoliCliente(Modello md) {
		ParametriType param = md.sp.getParam();
		if (param == null || !(param.getRischioMercato() > 0))
			return;
		Expression cvar = md.modello.addExpression("cvarAssoluto").upper(param.getRischioMercato());
		aggiungiCvar(md, scenari(md.m.length), cvar, false, "abs");
	}
}
