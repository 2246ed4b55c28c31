/*
 * Builds the risk profile of a security to be replaced under product 52 and ranks its candidate
 * substitutes. The constructor saves the request, the held position and the product parameters,
 * resolves the risk code through GestoreTitoli52, and then calls init. init measures credit risk
 * from the el1y_perc figure and market risk as CVaR, then sets the liquidability bucket.
 * sortListaTitoliSostituti orders the substitute list kept by the parent class.
 */
package eltavan.riskEngine.ppe.model;

import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.ppe.gestori.GestoreProdottiSostitutivi52;
import it.eltavan.ppe.gestori.GestoreTitoli52;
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
 * Rappresenta un titolo sostituendo del prodotto 52.
 */
public class TitoloSostituendo52 extends TitoloSostituendo {

	public TitoloSostituendo52(Richiesta53 richiesta53, TitoloInEssereSostitutivi titoloInEssereSostitutivi, ParametriProdotto ppTitoloSostituendo)
			throws RiskEngineException {
		super();
		this.richiesta53 = richiesta53;
		this.titoloInEssereSostitutivi = titoloInEssereSostitutivi;
		this.parametriProdotto = ppTitoloSostituendo;
		if (null != ppTitoloSostituendo) {
			this.codiceRischioTitoloSostituendo = GestoreTitoli52.getInstance().getIsin(ppTitoloSostituendo);
		}
		// init uses richiesta53, titoloInEssereSostitutivi and the risk code, so it must follow
		// their assignment. Null product parameters leave the risk code as the parent set it.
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

		if (GestoreTitoli.isStrumentoRischio(this.codiceRischioTitoloSostituendo)) {
			// Calcolo e setto il rischio di credito del titolo.
			SaldoIsr saldo = new SaldoIsr();
			saldo.setTitoloIsr(GestoreIsr.getInstance().getTitoloIsr(this.codiceRischioTitoloSostituendo));
			// An exposure of 1.0 makes the measures per unit of position.
			saldo.setValoreEsp(1.0);
			saldo.calcolaMisureIsr(this.richiesta53.getParametriCalcolo());
			if (null != saldo.getMisureIsrSaldo()) {
				// This product reads el1y_perc instead of the ul1y_perc used by other products,
				// scaled to percentage points: 0.012 becomes 1.2.
				this.setRischioCredito(saldo.getMisureIsrSaldo().getEl1y_perc() * 100.0);
			}

			// Calcolo e setto il rischio di mercato (CVaR) del titolo.
			Titolo titolo = GestoreRischio.getInstance().getTitolo(this.codiceRischioTitoloSostituendo);
			titolo.calcolaTutteMisureRischio(this.richiesta53.getParametriCalcolo());
			// CVaR here, where products 14, 18 and 21 use VaR; a null measures object leaves
			// market risk untouched.
			if (null != titolo.getMisure()) {
				this.setRischioMercato(titolo.getMisure().getCVarp());
			}

			// Calcolo e setto il Bucket di controllo liquidabilita'.
			this.setBucketControlloLiquidabilita(((GestoreProdottiSostitutivi52)GestoreProdottiSostitutiviAbstract.getInstance()).calcolaBucketControlloLiquidabilita(
					this.richiesta53, this.parametriProdotto, this.titoloInEssereSostitutivi.getCtv(), this.titoloInEssereSostitutivi
							.getCtvDelta(), 0.0));
		} else {
			// Instruments rejected by isStrumentoRischio get no measures; the error manager is
			// called with "00".
			GestoreErroriAbstract.getInstance().generaEccezione("00");
		}
	}

	@Override
	public void sortListaTitoliSostituti() {
		/*
		 * Ordinamenti stabili successivi: prevale l'aderenza, poi il rischio di mercato, poi la priorita', infine il codice.
		 */
		List<TitoloSostituto> listaTitoliSostituti = this.getListaTitoliSostituti();
		// A null list is left as it is; Collections.sort is stable, which the cascade above
		// depends on.
		if (null != listaTitoliSostituti) {
			Collections.sort(listaTitoliSostituti, new CodiceTitoloSostitutoComparator());
			Collections.sort(listaTitoliSostituti, new PrioritaTitoliSostitutiComparator());
			Collections.sort(listaTitoliSostituti, new ScostamentoRischioMercatoTitoliSostitutiComparator());
			Collections.sort(listaTitoliSostituti, new AderenzaTitoliSostitutiComparator());
		}
	}

}
