/*
 * Builds the risk profile of a security to be replaced under product 21 and ranks its substitutes.
 * Unlike the other products, the risk code comes from a SaldoSuitability built on the held
 * position's code, and the product parameters only gate whether it is derived. init then sets
 * credit risk, market risk (VaR) and the liquidability bucket, or raises an error that carries the
 * offending code. sortListaTitoliSostituti applies the longest comparator chain of the group.
 */
package eltavan.riskEngine.ppe.model;

import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.ppe.gestori.GestoreProdottiSostitutivi21;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestoreProdottiSostitutiviAbstract;

import java.util.Collections;
import java.util.List;

import eltavan.riskEngine.isr.model.SaldoIsr;
import eltavan.riskEngine.isr.supplier.GestoreIsr;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.rischio.Titolo;
import eltavan.riskEngine.rischio.supplier.GestoreRischio;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.utility.RiskEngineException;

public class TitoloSostituendo21 extends TitoloSostituendo {

	public TitoloSostituendo21(Richiesta53 richiesta53, TitoloInEssereSostitutivi titoloInEssereSostitutivi, ParametriProdotto ppTitoloSostituendo)
			throws RiskEngineException {
		super();
		this.richiesta53 = richiesta53;
		this.titoloInEssereSostitutivi = titoloInEssereSostitutivi;
		this.parametriProdotto = ppTitoloSostituendo;
		// The parameters only decide whether the code is looked up; the value itself comes from
		// titoloInEssereSostitutivi, through the SaldoSuitability mapping.
		if (null != ppTitoloSostituendo) {
			SaldoSuitability ss = new SaldoSuitability();
			ss.setCodice(titoloInEssereSostitutivi.getCodice());
			this.codiceRischioTitoloSostituendo = ss.getCodiceRischio();
		}
		// Runs last because init needs the request, the position and the risk code set above.
		this.init();
	}
	
	
	@Override
	public void init() throws RiskEngineException {
		this.setCodice(titoloInEssereSostitutivi.getCodice());
		
		if (GestoreTitoli.isStrumentoRischio(codiceRischioTitoloSostituendo)){
			// Calcolo e setto il rischio di credito del titolo.
			SaldoIsr saldo = new SaldoIsr();
			saldo.setTitoloIsr(GestoreIsr.getInstance().getTitoloIsr(codiceRischioTitoloSostituendo));
			// With exposure 1.0 the credit measures are per unit; ul1y_perc 0.04 is stored as 4.0
			// after the scaling below.
			saldo.setValoreEsp(1.0);
			saldo.calcolaMisureIsr(richiesta53.getParametriCalcolo());
			if (null != saldo.getMisureIsrSaldo()) {
				this.setRischioCredito(saldo.getMisureIsrSaldo().getUl1y_perc() * 100.0);
			}

			// Calcolo e setto il rischio di mercato (VaR) del titolo.
			Titolo titolo = GestoreRischio.getInstance().getTitolo(codiceRischioTitoloSostituendo);
			titolo.calcolaTutteMisureRischio(richiesta53.getParametriCalcolo());
			// If measures are null, market risk keeps its earlier value.
			if (null != titolo.getMisure()) {
				this.setRischioMercato(titolo.getMisure().getVarp());
			}
			
			// Calcolo e setto il Bucket di controllo liquidabilita'.
			this.setBucketControlloLiquidabilita(((GestoreProdottiSostitutivi21)GestoreProdottiSostitutiviAbstract.getInstance())
			.calcolaBucketControlloLiquidabilita(richiesta53, this.parametriProdotto, this.titoloInEssereSostitutivi.getCtv(),
					this.titoloInEssereSostitutivi.getCtvDelta(), 0.0));					
			
		} else {
			// This error passes the unrecognised risk code to the error manager together with
			// "R533_NC", unlike the bare "00" used elsewhere.
			GestoreErroriAbstract.getInstance().generaEccezione("R533_NC", codiceRischioTitoloSostituendo);
		}
	}
	
	
	/**
	 * Stable sorts applied in sequence mean the final comparator wins. Adherence decides first,
	 * then market-risk deviation, credit-risk deviation, the unified liquidability/cost bucket and
	 * priority, with the code as the final tie-break. A null list is skipped.
	 */
	@Override
	public void sortListaTitoliSostituti() {
		List<TitoloSostituto> listaTitoliSostituti = this.getListaTitoliSostituti();
		if (null != listaTitoliSostituti) {
			Collections.sort(listaTitoliSostituti, new CodiceTitoloSostitutoComparator());
			Collections.sort(listaTitoliSostituti, new PrioritaTitoliSostitutiComparator());
			Collections.sort(listaTitoliSostituti, new BucketControlloUnificatoLiquidabilitaCostiTitoliSostitutiComparator());
			Collections.sort(listaTitoliSostituti, new ScostamentoRischioCreditoTitoliSostitutiComparator());
			Collections.sort(listaTitoliSostituti, new ScostamentoRischioMercatoTitoliSostitutiComparator());
			Collections.sort(listaTitoliSostituti, new AderenzaTitoliSostitutiComparator());
		}
	}
	
	
}
