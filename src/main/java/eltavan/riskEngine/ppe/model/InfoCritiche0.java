/*
 * Fixes blacklist off and whitelist on, and reads illiquidity from pp.isIlliquido with the
 * IsIlliquido key. It uses the variant expiry and keep rules. Because the title is whitelisted and
 * never blacklisted, initMantieniDefault2ver always sets keep and clears sell.
 */
package eltavan.riskEngine.ppe.model;

import it.eltavan.paaengine.model.impl.ParametriProdotto;

import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;

public class InfoCritiche0 extends InfoCritiche {

	public InfoCritiche0() {
	}

	public InfoCritiche0(RichiestaPPE richiesta, ParametriProdotto pp, SaldoSuitability saldoSuitability) {
		super(richiesta, pp, saldoSuitability);
	}

	@Override
	protected void initInfoCritiche() {
		initTitoloInBlackList();
		initTitoloInWhiteList();
		initTitoloIlliquido();
		initDataScadenza();
		initMantieniDefault();
	}

	@Override
	protected void initTitoloInBlackList() {
		titoloInBlackList = false;
	}

	@Override
	protected void initTitoloInWhiteList() {
		titoloInWhiteList = true;
	}

	@Override
	protected void initTitoloIlliquido() {
		titoloIlliquido = pp.isIlliquido("IsIlliquido", "1");
	}

	@Override
	protected void initDataScadenza() {
		super.initDataScadenza2ver();
	}

	@Override
	protected void initMantieniDefault() {
		super.initMantieniDefault2ver();
	}
}
