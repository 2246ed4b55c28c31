/*
 * Turns a substitution request into a short list of substitute codes for each holding flagged for
 * replacement. determinaProdottiSostitutivi validates the Richiesta53 and wraps each flagged
 * holding as a TitoloSostituendo3 in the request's titoliSostituendi. For each one it calls the
 * inherited caricaTitoliSostituti, sorts the candidates and copies a capped number of codes into
 * the picking portfolio. The two protected methods are hooks over the abstract base, built on
 * GestoreTitoli3 and CalcolatoreTMD3.
 */
package it.eltavan.ppe.gestori;

import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestoreProdottiSostitutiviAbstract;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;

import java.util.List;
import java.util.ListIterator;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.Richiesta53;
import eltavan.riskEngine.ppe.model.TitoloInEssereSostitutivi;
import eltavan.riskEngine.ppe.model.TitoloPickingSostitutivi;
import eltavan.riskEngine.ppe.model.TitoloSostituendo;
import eltavan.riskEngine.ppe.model.TitoloSostituendo3;
import eltavan.riskEngine.ppe.model.TitoloSostituto;
import eltavan.riskEngine.ppe.model.TitoloSostituto3;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD3;
import eltavan.utility.RiskEngineException;

public class GestoreProdottiSostitutivi3 extends GestoreProdottiSostitutiviAbstract {

	public GestoreProdottiSostitutivi3() {
	}

	/**
	 * The message must carry a Richiesta53, or the cast fails. Results go back into that request
	 * rather than being returned.
	 */
	@SuppressWarnings("unchecked")
	public void determinaProdottiSostitutivi(Messaggio messaggio) throws RiskEngineException {
		TitoloInEssereSostitutivi titoloInEssereSostitutivi;
		ParametriProdotto ppTitoloSostituendo;
		TitoloSostituendo titoloSostituendo;
		TitoloSostituto titoloSostituto;
		TitoloPickingSostitutivi titoloPickingSostitutivi;
		List<TitoloInEssereSostitutivi> listaTitoliInEssereSostitutivi;
		ListIterator<TitoloInEssereSostitutivi> listaTitoliInEssereSostitutiviIterator;
		List<TitoloPickingSostitutivi> portafoglioPickingSostitutivi;
		List<TitoloSostituto> listaTitoliSostituti;
		ListIterator<TitoloSostituto> listaTitoliSostitutiviIterator;
		List<TitoloSostituendo> listaTitoliSostituendi;
		ListIterator<TitoloSostituendo> listaTitoliSostituendiIterator;
		Richiesta53 richiesta53;
		int numeroTitoliSostituti;
		String codiceBanca;

		richiesta53 = ((Richiesta53) messaggio.getRichiesta());
		codiceBanca = richiesta53.getParametriMifid().getCodiceBanca();
		// A null or empty bank code is reported as X09 before any holding is read.
		if(codiceBanca == null || "".equalsIgnoreCase(codiceBanca)) 
			GestoreErroriAbstract.getInstance().generaEccezione("X09");

		// The outcome is set to KO first, so any exception raised further on leaves KO in place.
		// Only reaching the last line switches it to OK.
		richiesta53.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());

		listaTitoliInEssereSostitutivi = richiesta53.getPortafoglioInEssereSostitutivi();
		// A null holdings list is not an error: no replaced securities are built here.
		if (listaTitoliInEssereSostitutivi != null) {
			listaTitoliInEssereSostitutiviIterator = listaTitoliInEssereSostitutivi.listIterator();
			while (listaTitoliInEssereSostitutiviIterator.hasNext()) {
				titoloInEssereSostitutivi = listaTitoliInEssereSostitutiviIterator.next();

				// The value after the change must not be negative. For example, ctv 100 with
				// ctvDelta -150 gives -50 and raises 00, while a sum of exactly 0 passes.
				if (titoloInEssereSostitutivi.getCtv() + titoloInEssereSostitutivi.getCtvDelta() < 0)
					GestoreErroriAbstract.getInstance().generaEccezione("00");

				// Only a flag of exactly 1 selects a holding. A flagged code with no product
				// parameters raises 00 instead of being skipped.
				if (titoloInEssereSostitutivi.getSostitutivo() == 1) {
					ppTitoloSostituendo = GestoreTitoliAbstract.getInstance().getParametriProdottoFromValore(titoloInEssereSostitutivi.getCodice());
					if (ppTitoloSostituendo != null) {
						titoloSostituendo = new TitoloSostituendo3(richiesta53, titoloInEssereSostitutivi, ppTitoloSostituendo);
						richiesta53.getTitoliSostituendi().add(titoloSostituendo);
					} else
						GestoreErroriAbstract.getInstance().generaEccezione("00");
				}
			}
		}

		portafoglioPickingSostitutivi = richiesta53.getPortafoglioPickingSostitutivi();
		if (!richiesta53.getTitoliSostituendi().isEmpty()) {
			listaTitoliSostituendi = richiesta53.getTitoliSostituendi();
			listaTitoliSostituendiIterator = listaTitoliSostituendi.listIterator();
			// scorro la lista dei titoli da sostituire
			while (listaTitoliSostituendiIterator.hasNext()) {
				titoloSostituendo = listaTitoliSostituendiIterator.next();
				// One picking entry per replaced security, keyed by its code. It is added even
				// when no substitute code is copied into it.
				titoloPickingSostitutivi = new TitoloPickingSostitutivi();
				titoloPickingSostitutivi.setCodice(titoloSostituendo.getCodice());

				// carica i titoli sostituti
				caricaTitoliSostituti(richiesta53, titoloSostituendo);

				// ordina la lista dei titoli sostituti per la versione 3
				titoloSostituendo.sortListaTitoliSostituti();

				// The sort decides which candidates survive the cap. With a cap of 3 and 5 sorted
				// candidates, only the first 3 codes are copied.
				listaTitoliSostituti = titoloSostituendo.getListaTitoliSostituti();
				if (listaTitoliSostituti != null) {
					listaTitoliSostitutiviIterator = listaTitoliSostituti.listIterator();
					// per ogni titolo sostituendo ricerco sino al numero massimo restituibile di sostituti
					for (numeroTitoliSostituti = 0; listaTitoliSostitutiviIterator.hasNext() && numeroTitoliSostituti < PPEVariablesI.NUMERO_MASSIMO_TITOLI_SOSTITUTIVI_RESTITUIBILI.intValue(); numeroTitoliSostituti++) {
						titoloSostituto = listaTitoliSostitutiviIterator.next();
						titoloPickingSostitutivi.getTitoliSostitutivi().add(titoloSostituto.getCodiceTitoloSostituto());
					}
				}

				portafoglioPickingSostitutivi.add(titoloPickingSostitutivi);
			}
		}
		richiesta53.setEsitoGlobale(PPEVariablesI.VALORE_OK.getValue());
	}

	/**
	 * Builds and initialises a TitoloSostituto3 only when all three references are non-null and
	 * the ISIN that GestoreTitoli3 reads from the product parameters passes
	 * GestoreTitoli.isStrumentoRischio. Otherwise the call does nothing. Nothing is returned, so
	 * the effect lies in the constructor and init, which receive the request and the security
	 * being replaced.
	 */
	protected void gestisciTitoloSostituto(Richiesta53 richiesta53, String codiceTitoloSostituto, ParametriProdotto ppTitoloSostituto, TitoloSostituendo titoloSostituendo)
			throws RiskEngineException {

		TitoloSostituto titoloSostituto;

		if (ppTitoloSostituto != null && codiceTitoloSostituto != null && titoloSostituendo != null
				&& GestoreTitoli.isStrumentoRischio(GestoreTitoli3.getInstance().getIsin(ppTitoloSostituto))) {

			titoloSostituto = new TitoloSostituto3(richiesta53, titoloSostituendo, codiceTitoloSostituto, ppTitoloSostituto);
			titoloSostituto.init();
		}
	}

	/**
	 * Returns -1 when pp is null. Otherwise it returns the bucket index of the product's residual
	 * time: CalcolatoreTMD3 gets a saldo built from pp, ctv and qta with a null second argument,
	 * and the index is located among the request's horizons.
	 */
	@Override
    protected int getBucketControlloLiquidabilita(Richiesta53 richiesta53, ParametriProdotto pp, double ctv, double ctvDelta, double qta) {

		int iot = -1;

		if (pp != null) {
			// Peso il prodotto che sostituisce
			SaldoSuitability saldoTMD = creaSaldoSuitabilityPerCalcoloTMDunificato(pp, ctv, qta);

			// Calcolo il tempo residuo
			double tempoResiduo = new CalcolatoreTMD3().calcolaTMD(saldoTMD,null);

			// Calcolo l'orizzonte temporale
			double[] orizzontiTemporali = settaOrizzontiTemporali(richiesta53);

			iot = GestorePPEUtils.calcolaIndiceOrizzonteTemporale(tempoResiduo, orizzontiTemporali);
		}

		return iot;
	}

}
