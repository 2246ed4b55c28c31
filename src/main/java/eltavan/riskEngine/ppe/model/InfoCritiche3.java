/*
 * Decides keep or sell using only the product's sellable flag and its expiry; blacklist, whitelist
 * and liquidity are not evaluated. initFlagVendibile must run before initMantieniDefault, which
 * reads its result.
 */
package eltavan.riskEngine.ppe.model;

import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.utility.engines.EngineDateUtils;

import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;

public class InfoCritiche3 extends InfoCritiche {

	private boolean titoloFlagNonVendibile = false;

	public InfoCritiche3() {
	}

	public InfoCritiche3(RichiestaPPE richiesta, ParametriProdotto pp, SaldoSuitability saldo) {
		super(richiesta, pp, saldo);
	}

	@Override
	protected void initInfoCritiche() {
		initFlagVendibile();
		initDataScadenza();
		initMantieniDefault();

	}

	private void initFlagVendibile() {
		// Only the exact string N counts as not sellable; a missing key gives false.
		titoloFlagNonVendibile = "N".equals(getPp().getParametriProdottoMap().get("F_VENDIBILE_FE"));
	}

	@Override
	protected void initDataScadenza() {
		initDataScadenza2ver();
	}

	@Override
	protected void initDataScadenza2ver() {
		super.initDataScadenza2ver();
		// Includes the boundary day, so an expiry equal to the request date plus the period is
		// also flagged.
		if (dataScadenza <= EngineDateUtils.aggiungiGiorni(dataRichiesta, PPEVariablesI.PERIODO_SCADENZA_TITOLO.intValue())) titoloInScadenzaEntroPeriodoScadenza = true;
	}

	@Override
	protected void initMantieniDefault() {
		if (titoloFlagNonVendibile || titoloInScadenzaEntroPeriodoScadenza) {
			titoloMantieniDefault = true;
			titoloVendiDefault = false;
		}
	}

	public boolean isTitoloFlagNonVendibile() {
		return titoloFlagNonVendibile;
	}
}
