/*
 * Specializes InfoCritiche so that the illiquid flag is read from the product parameters and the
 * keep and sell defaults are then derived from that flag.
 */
package eltavan.riskEngine.ppe.model;

import it.eltavan.paaengine.model.impl.ParametriProdotto;

import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;

/**
 * Sottoclasse di {@link InfoCritiche} specializzata per il {@link Richiesta52}. 
 *
 * @see     InfoCritiche
 */
public class InfoCritiche52 extends InfoCritiche {
	
	public InfoCritiche52() {
		super();
	}

	public InfoCritiche52(RichiestaPPE richiesta, ParametriProdotto pp, SaldoSuitability saldo) {
		super(richiesta, pp, saldo);
	}

	
	protected void initInfoCritiche() {
		
		initTitoloIlliquido();
		// Runs after initTitoloIlliquido because it copies that flag, so the order of the two
		// calls matters.
		initMantieniDefault();
	}
	
	protected void initTitoloIlliquido() {
		
		titoloIlliquido = pp.isIlliquido("ILLIQUIDO", "1");
	}
	
	protected void initMantieniDefault() {

		titoloMantieniDefault = titoloIlliquido;
		// The two defaults are always opposite: illiquid titles default to kept, all others to
		// sold.
		titoloVendiDefault = !titoloMantieniDefault;
		
	}

}
