/*
 * Computes replacement proposals for at most one flagged holding and first builds a test portfolio
 * that the request keeps for a VaR-target check. determinaProdottiSostitutivi validates the bank
 * code and varTarget. When holdings are present, it calls
 * determinaPtfTestCondivisoPerCheckVarTarget, then wraps the single flagged holding as a
 * TitoloSostituendo8 before loading, sorting and capping its candidates into the picking
 * portfolio. Candidates are admitted by the adequacy code in the product id, not by an ISIN
 * lookup. The liquidity-bucket hook here always answers -1.
 */
package it.eltavan.ppe.gestori;

import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestoreProdottiSostitutiviAbstract;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;

import java.util.List;
import java.util.ListIterator;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.Richiesta53;
import eltavan.riskEngine.ppe.model.TitoloInEssereSostitutivi;
import eltavan.riskEngine.ppe.model.TitoloPickingSostitutivi;
import eltavan.riskEngine.ppe.model.TitoloSostituendo;
import eltavan.riskEngine.ppe.model.TitoloSostituendo8;
import eltavan.riskEngine.ppe.model.TitoloSostituto;
import eltavan.riskEngine.ppe.model.TitoloSostituto8;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.utility.RiskEngineException;

/**
 * Descrizione: gestore dei prodotti sostitutivi
 */
public class GestoreProdottiSostitutivi8 extends GestoreProdottiSostitutiviAbstract {

	/**
	 * Costruttore
	 */
	public GestoreProdottiSostitutivi8() {
	}

	/**
	 * Reads and writes only the Richiesta53 inside the message. Validation happens before the
	 * outcome is set to KO, and the rest follows the same load, sort and cap flow per replaced
	 * security.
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
		double varTarget;
		int numTitoliDaSostituire = 0;

		richiesta53 = ((Richiesta53) messaggio.getRichiesta());
		
		codiceBanca = richiesta53.getParametriMifid().getCodiceBanca();
		// Named error code BANCARETE_ASSENTE when the bank code is null or empty.
		if(codiceBanca == null || "".equalsIgnoreCase(codiceBanca)) 
			GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.BANCARETE_ASSENTE);
		
		// varTarget must be non-zero and not above 1. For example, 0.05 passes, 0 raises
		// VAR_TARGET_ASSENTE and 1.5 raises VAR_TARGET_NON_AMMISSIBILE.
		varTarget = richiesta53.getVarTarget();
		if (varTarget == 0)
			GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.VAR_TARGET_ASSENTE);
		if (varTarget > 1)
			GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.VAR_TARGET_NON_AMMISSIBILE);

		// KO is set only after the bank and varTarget checks, and stays in place if any later step
		// throws.
		richiesta53.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());

		listaTitoliInEssereSostitutivi = richiesta53.getPortafoglioInEssereSostitutivi();
		if (listaTitoliInEssereSostitutivi != null) {
			// The test portfolio is built before any holding is validated, and only when the
			// holdings list is non-null. With a null list, this call never stores a portfolio on
			// the request.
			determinaPtfTestCondivisoPerCheckVarTarget(richiesta53);
			listaTitoliInEssereSostitutiviIterator = listaTitoliInEssereSostitutivi.listIterator();
			while (listaTitoliInEssereSostitutiviIterator.hasNext()) {
				titoloInEssereSostitutivi = listaTitoliInEssereSostitutiviIterator.next();

				// A negative post-change value raises 00. Such a holding was already left out of
				// the test portfolio above, because a sum at or below 0 is never added there.
				if (titoloInEssereSostitutivi.getCtv() + titoloInEssereSostitutivi.getCtvDelta() < 0)
					GestoreErroriAbstract.getInstance().generaEccezione("00");

				if (titoloInEssereSostitutivi.getSostitutivo() == 1) {
					// The counter is bumped before the product lookup, so a second flagged holding
					// raises 00 even if its product parameters exist. One replaced security per
					// request is the rule.
					numTitoliDaSostituire++;
					if (numTitoliDaSostituire > 1) 
						GestoreErroriAbstract.getInstance().generaEccezione("00");
					ppTitoloSostituendo = GestoreTitoliAbstract.getInstance().getParametriProdottoFromValore(titoloInEssereSostitutivi.getCodice());
					if (ppTitoloSostituendo != null) {
						titoloSostituendo = new TitoloSostituendo8(richiesta53, titoloInEssereSostitutivi, ppTitoloSostituendo);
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
				// Exactly one picking entry per replaced security, created even when the candidate
				// list turns out null.
				titoloPickingSostitutivi = new TitoloPickingSostitutivi();
				titoloPickingSostitutivi.setCodice(titoloSostituendo.getCodice());

				// carica i titoli sostituti
				caricaTitoliSostituti(richiesta53, titoloSostituendo);

				// ordina la lista dei titoli sostituti
				titoloSostituendo.sortListaTitoliSostituti();

				// The sort fixes which candidates fall inside the cap, so only the best-ranked
				// codes reach the picking entry.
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
	 * Builds a PtfIsr from the holdings and stores it on the request. A holding kept in place
	 * contributes ctv + ctvDelta, with a NaN delta read as 0. The holding being replaced
	 * contributes its ctv alone, ignoring its delta. Each positive amount becomes a
	 * SaldoSuitability carrying the VR from getVR(codice, amount, 0).
	 */
	private void determinaPtfTestCondivisoPerCheckVarTarget(Richiesta53 richiesta53) {
		double ctv;
		double ctvDelta;
		double ctvSomma;
		double vr;
		SaldoSuitability saldo;
		String codice;
		PtfIsr ptfTestCondivisoPerCheckVarTarget;
		ListIterator<TitoloInEssereSostitutivi> listaTitoliInEssereSostitutiviIterator;
		List<TitoloInEssereSostitutivi> listaTitoliInEssereSostitutivi;
		TitoloInEssereSostitutivi titoloInEssereSostitutivi;

		ptfTestCondivisoPerCheckVarTarget = new PtfIsr();
		listaTitoliInEssereSostitutivi = richiesta53.getPortafoglioInEssereSostitutivi();
		if (listaTitoliInEssereSostitutivi != null) {
			listaTitoliInEssereSostitutiviIterator = listaTitoliInEssereSostitutivi.listIterator();
			while (listaTitoliInEssereSostitutiviIterator.hasNext()) {
				titoloInEssereSostitutivi = listaTitoliInEssereSostitutiviIterator.next();
				codice = titoloInEssereSostitutivi.getCodice();
				ctv = titoloInEssereSostitutivi.getCtv();
				// For example, ctv 1000 with delta -300 gives 700 for a kept holding, while a
				// replaced holding with ctv 1000 stays at 1000 whatever its delta.
				if (titoloInEssereSostitutivi.getSostitutivo() != 1) {
					ctvDelta = titoloInEssereSostitutivi.getCtvDelta();
					if (Double.isNaN(ctvDelta))
						ctvDelta = 0;
					ctvSomma = ctv + ctvDelta;
				}else{
					ctvSomma = ctv;
				}
				// Zero and negative amounts are skipped, so a fully sold holding (ctv 500, delta
				// -500) adds no saldo and triggers no VR lookup.
				if (ctvSomma > 0) {
					vr = GestoreTitoliAbstract.getInstance().getVR(codice, ctvSomma, 0);
					saldo = new SaldoSuitability(codice, ctvSomma, 0, Double.valueOf(vr), null, null);
					ptfTestCondivisoPerCheckVarTarget.add(saldo);
				}
			}
		}
		// Replaces any portfolio already on the request. An empty PtfIsr is stored when no amount
		// is positive.
		richiesta53.setPtfTestCondivisoPerCheckVarTarget(ptfTestCondivisoPerCheckVarTarget);
	}

	/**
	 * Candidates are screened with the adequacy code from the product id passed to
	 * GestoreTitoli.isStrumentoRischio, together with non-null checks on all three references.
	 * Only then is a TitoloSostituto8 built and initialised; nothing is returned.
	 */
	protected void gestisciTitoloSostituto(Richiesta53 richiesta53, String codiceTitoloSostituto, ParametriProdotto ppTitoloSostituto, TitoloSostituendo titoloSostituendo)
			throws RiskEngineException {

		TitoloSostituto titoloSostituto;

		if (ppTitoloSostituto != null && codiceTitoloSostituto != null && titoloSostituendo != null
				&& GestoreTitoli.isStrumentoRischio(ppTitoloSostituto.getId().getCodiceAdeguatezza())) {

			titoloSostituto = new TitoloSostituto8(richiesta53, titoloSostituendo, codiceTitoloSostituto, ppTitoloSostituto);
			titoloSostituto.init();
		}
	}

	/**
	 * Ignores every argument and always returns -1, so in this variant the base class never
	 * receives a computed horizon bucket.
	 */
	@Override
    protected int getBucketControlloLiquidabilita(Richiesta53 richiesta53, ParametriProdotto pp, double ctv, double ctvDelta, double qta) {
        return -1;
    }
}
