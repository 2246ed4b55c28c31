/*
 * Builds the risk profile of a security to be replaced under product 8 and ranks its candidate
 * substitutes. The constructor takes the risk code straight from the product parameters' id, not
 * from a title manager, and then runs init. init only sets market risk (CVaR); credit risk and the
 * liquidability bucket are never computed for this product. sortListaTitoliSostituti orders the
 * substitute list held by the parent.
 */
package eltavan.riskEngine.ppe.model;

import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;

import java.util.Collections;
import java.util.List;

import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.rischio.Titolo;
import eltavan.riskEngine.rischio.supplier.GestoreRischio;
import eltavan.utility.RiskEngineException;

/**
 * Rappresenta un titolo sostituendo del prodotto 8.
 */
public class TitoloSostituendo8 extends TitoloSostituendo {

	public TitoloSostituendo8(Richiesta53 richiesta53, TitoloInEssereSostitutivi titoloInEssereSostitutivi, ParametriProdotto ppTitoloSostituendo)
			throws RiskEngineException {
		super();
		this.richiesta53 = richiesta53;
		this.titoloInEssereSostitutivi = titoloInEssereSostitutivi;
		this.parametriProdotto = ppTitoloSostituendo;
		if (null != ppTitoloSostituendo) {
			// The code is getCodiceAdeguatezza of the parameters' id, with no lookup step.
			this.codiceRischioTitoloSostituendo = ppTitoloSostituendo.getId().getCodiceAdeguatezza();
		}
		// Must come after the assignments, since init reads all of them.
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
			// Calcolo e setto il rischio di mercato (CVaR) del titolo.
			Titolo titolo = GestoreRischio.getInstance().getTitolo(this.codiceRischioTitoloSostituendo);
			titolo.calcolaTutteMisureRischio(this.richiesta53.getParametriCalcolo());
			// A null measures object leaves market risk at its previous value.
			if (null != titolo.getMisure()) {
				this.setRischioMercato(titolo.getMisure().getCVarp());
			}
			 
			// Per questo prodotto non calcolo e non setto il Bucket di controllo liquidabilita'.
			
		} else {
			// Any code not recognised as a risk instrument goes to the error manager with "00".
			GestoreErroriAbstract.getInstance().generaEccezione("00");
		}
	}

	/**
	 * The sorts are stable, so the last one is the primary key: adherence, then market-risk
	 * deviation, then priority, then code. A null list is ignored.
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
