/*
 * Builds the risk profile of a security to be replaced under product 18 and ranks its candidate
 * substitutes. The constructor saves the request, the held position and the product parameters,
 * and resolves the risk code through GestoreTitoli18. It then calls init, which fills credit risk,
 * market risk (VaR) and the liquidability bucket from that code. sortListaTitoliSostituti orders
 * the substitute list inherited from the parent.
 */
package eltavan.riskEngine.ppe.model;

import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.ppe.gestori.GestoreProdottiSostitutivi18;
import it.eltavan.ppe.gestori.GestoreTitoli18;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestoreProdottiSostitutiviAbstract;

import java.util.Collections;
import java.util.List;

import eltavan.riskEngine.isr.model.SaldoIsr;
import eltavan.riskEngine.isr.supplier.GestoreIsr;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.rischio.Titolo;
import eltavan.riskEngine.rischio.supplier.GestoreRischio;
import eltavan.utility.RiskEngineException;

/**
 * Rappresenta un titolo sostituendo del prodotto 18.
 */
public class TitoloSostituendo18 extends TitoloSostituendo {

	public TitoloSostituendo18(Richiesta53 richiesta53, TitoloInEssereSostitutivi titoloInEssereSostitutivi, ParametriProdotto ppTitoloSostituendo)
			throws RiskEngineException {
		super();
		this.richiesta53 = richiesta53;
		this.titoloInEssereSostitutivi = titoloInEssereSostitutivi;
		this.parametriProdotto = ppTitoloSostituendo;
		if (null != ppTitoloSostituendo) {
			this.codiceRischioTitoloSostituendo = GestoreTitoli18.getInstance().getIsin(ppTitoloSostituendo);
		}
		// init depends on every field assigned above, so this call has to stay last. If the
		// product parameters are null, no risk code is derived here.
		this.init();
	}

	/**
	 * Inizializza tutte le misure di rischio del titolo sostituendo.
	 * 
	 * @throws RiskEngineException
	 */
	@Override
	public void init() throws RiskEngineException {
		this.setCodice(titoloInEssereSostitutivi.getCodice());

		if (GestoreTitoli.isStrumentoRischio(codiceRischioTitoloSostituendo)) {
			// Calcolo e setto il rischio di credito del titolo.
			SaldoIsr saldo = new SaldoIsr();
			saldo.setTitoloIsr(GestoreIsr.getInstance().getTitoloIsr(codiceRischioTitoloSostituendo));
			// Exposure 1.0 yields measures per unit of position, so ul1y_perc times 100 gives
			// percentage points, e.g. 0.02 becomes 2.0.
			saldo.setValoreEsp(1.0);
			saldo.calcolaMisureIsr(richiesta53.getParametriCalcolo());
			if (null != saldo.getMisureIsrSaldo()) {
				this.setRischioCredito(saldo.getMisureIsrSaldo().getUl1y_perc() * 100.0);
			}

			// Calcolo e setto il rischio di mercato (VaR) del titolo.
			Titolo titolo = GestoreRischio.getInstance().getTitolo(codiceRischioTitoloSostituendo);
			titolo.calcolaTutteMisureRischio(richiesta53.getParametriCalcolo());
			// A missing measures object leaves market risk unchanged rather than failing.
			if (null != titolo.getMisure()) {
				this.setRischioMercato(titolo.getMisure().getVarp());
			}
			
			// Calcolo e setto il Bucket di controllo liquidabilita'.
			this.setBucketControlloLiquidabilita(((GestoreProdottiSostitutivi18)GestoreProdottiSostitutiviAbstract.getInstance()).calcolaBucketControlloLiquidabilita(
					richiesta53, this.parametriProdotto, this.titoloInEssereSostitutivi.getCtv(), this.titoloInEssereSostitutivi
							.getCtvDelta(), 0.0));
			
		} else {
			// Only codes accepted by isStrumentoRischio get measures; otherwise the error manager
			// receives code "00".
			GestoreErroriAbstract.getInstance().generaEccezione("00");
		}
	}

	/**
	 * Stable successive sorts make the last comparator the primary key. The result is adherence
	 * first, then market-risk deviation, then credit-risk deviation, with the code as the final
	 * tie-break. Nothing happens on a null list.
	 */
	@Override
	public void sortListaTitoliSostituti() {
		List<TitoloSostituto> listaTitoliSostituti = this.getListaTitoliSostituti();
		if (null != listaTitoliSostituti) {
			Collections.sort(listaTitoliSostituti, new CodiceTitoloSostitutoComparator());
			Collections.sort(listaTitoliSostituti, new ScostamentoRischioCreditoTitoliSostitutiComparator());
			Collections.sort(listaTitoliSostituti, new ScostamentoRischioMercatoTitoliSostitutiComparator());
			Collections.sort(listaTitoliSostituti, new AderenzaTitoliSostitutiComparator());
		}
	}

}
