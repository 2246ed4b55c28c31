/*
 * Builds the risk profile of a security to be replaced under product 14 and ranks its candidate
 * substitutes. The constructor stores the request, the held position and the product parameters,
 * and takes the risk code from those parameters through GestoreTitoli14. It then runs init, which
 * uses that code to set credit risk, market risk (VaR) and the liquidability bucket.
 * sortListaTitoliSostituti later orders the substitute list held by the parent class.
 */
package eltavan.riskEngine.ppe.model;

import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.ppe.gestori.GestoreProdottiSostitutivi14;
import it.eltavan.ppe.gestori.GestoreTitoli14;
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
 * Rappresenta un titolo sostituendo del prodotto 14.
 */
public class TitoloSostituendo14 extends TitoloSostituendo {

	public TitoloSostituendo14(Richiesta53 richiesta53, TitoloInEssereSostitutivi titoloInEssereSostitutivi, ParametriProdotto ppTitoloSostituendo)
			throws RiskEngineException {
		super();
		this.richiesta53 = richiesta53;
		this.titoloInEssereSostitutivi = titoloInEssereSostitutivi;
		this.parametriProdotto = ppTitoloSostituendo;
		if (null != ppTitoloSostituendo) {
			this.codiceRischioTitoloSostituendo = GestoreTitoli14.getInstance().getIsin(ppTitoloSostituendo);
		}
		// init reads richiesta53, titoloInEssereSostitutivi and the risk code, so it must run only
		// after all three are assigned. With null product parameters, the risk code keeps whatever
		// value the parent left.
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
			// Calcolo il rischio di credito del titolo.
			SaldoIsr saldo = new SaldoIsr();
			saldo.setTitoloIsr(GestoreIsr.getInstance().getTitoloIsr(codiceRischioTitoloSostituendo));
			// An exposure of 1.0 gives per-unit measures, and ul1y_perc is then scaled by 100:
			// 0.035 becomes 3.5.
			saldo.setValoreEsp(1.0);
			saldo.calcolaMisureIsr(richiesta53.getParametriCalcolo());
			if (null != saldo.getMisureIsrSaldo()) {
				this.setRischioCredito(saldo.getMisureIsrSaldo().getUl1y_perc() * 100.0);
			}

			// Calcolo e setto il rischio di mercato (VaR) del titolo.
			Titolo titolo = GestoreRischio.getInstance().getTitolo(codiceRischioTitoloSostituendo);
			titolo.calcolaTutteMisureRischio(richiesta53.getParametriCalcolo());
			// If no measures come back, market risk is not set and keeps its previous value.
			if (null != titolo.getMisure()) {
				this.setRischioMercato(titolo.getMisure().getVarp());
			}
			 
			// Calcolo e setto il Bucket di controllo liquidabilita'.
			this.setBucketControlloLiquidabilita(((GestoreProdottiSostitutivi14)GestoreProdottiSostitutiviAbstract.getInstance()).calcolaBucketControlloLiquidabilita(
					richiesta53, this.parametriProdotto, this.titoloInEssereSostitutivi.getCtv(), this.titoloInEssereSostitutivi
							.getCtvDelta(), 0.0));

		} else {
			// A code that is not a risk instrument gets no measures at all; the shared error
			// manager is called with code "00".
			GestoreErroriAbstract.getInstance().generaEccezione("00");
		}
	}

	/**
	 * Collections.sort is stable, so each later pass decides and earlier passes only break its
	 * ties. Adherence ranks first, then market-risk deviation, then priority, and the code settles
	 * any remaining ties. A null list is left untouched.
	 */
	@Override
	public void sortListaTitoliSostituti() {
		List<TitoloSostituto> listaTitoliSostituti = this.getListaTitoliSostituti();
		if (null != listaTitoliSostituti) {
			Collections.sort(listaTitoliSostituti, new CodiceTitoloSostitutoComparator());
			Collections.sort(listaTitoliSostituti, new PrioritaTitoliSostitutiComparator());
			Collections.sort(listaTitoliSostituti, new ScostamentoRischioMercatoTitoliSostitutiComparator());
			Collections.sort(listaTitoliSostituti, new AderenzaTitoliSostitutiComparator());
		}
	}

}
