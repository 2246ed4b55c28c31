/*
 * initInfoCritiche does nothing, so construction only stores richiesta, pp and saldo, and every
 * flag keeps its default: sell, not keep.
 */
package eltavan.riskEngine.ppe.model;

import it.eltavan.paaengine.model.impl.ParametriProdotto;

import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;

public class InfoCritiche10 extends InfoCritiche {

	public InfoCritiche10() {

	}

	public InfoCritiche10(RichiestaPPE richiesta, ParametriProdotto pp, SaldoSuitability saldo) {
		super(richiesta, pp, saldo);
	}

	@Override
	protected void initInfoCritiche() {

	}
}
