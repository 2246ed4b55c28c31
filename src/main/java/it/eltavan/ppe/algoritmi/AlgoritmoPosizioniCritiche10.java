/*
 * Runs the critical-positions check for a Richiesta55. It builds test portfolios, zeroes their
 * delta, runs a suitability evaluation on them, and turns inadequate credit-risk controls (code
 * RCS_10) into titles to flag. Data moves from the suitability results into the request's
 * credit-risk list, then, without duplicate codes, into the final list. Each held position that
 * has product parameters then becomes a TitoloPosizioniCritiche whose flags depend on membership
 * in that final list. All state lives on the request object, so the call order in execute matters.
 */
package it.eltavan.ppe.algoritmi;

import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;
import it.eltavan.ppe.supplierImpl.GestoreProdottiPPE10;
import it.eltavan.utility.CodeUtility;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.ConRCdecrescenteTitoliPosizioniCriticheComparator;
import eltavan.riskEngine.ppe.model.InfoCritiche;
import eltavan.riskEngine.ppe.model.InfoCritiche10;
import eltavan.riskEngine.ppe.model.InfoTitoloPosizioniCritiche;
import eltavan.riskEngine.ppe.model.Richiesta55;
import eltavan.riskEngine.ppe.model.TitoloPosizioniCritiche;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControllo;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControlloCompleto;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.utility.RiskEngineException;

public class AlgoritmoPosizioniCritiche10 extends AlgoritmoPosizioniCriticheAbstract {

	private static final Logger LOGGER = Logger
			.getLogger(AlgoritmoPosizioniCritiche10.class);

	@Override
	public void execute(Messaggio messaggio) throws RiskEngineException {

		// The message must carry a Richiesta55, otherwise this cast throws ClassCastException.
		Richiesta55 richiesta = (Richiesta55) messaggio.getRichiesta();

		richiesta
				.determinaPtfTestSommaPosizioniCritichePerCreazioneInfoTitoliPosizioniCritiche();

		richiesta.determinaPtfTestPosizioniCritiche();

		// Reads the delta and sum test portfolios, so it must run after the two determina calls
		// above have built them.
		interrogaSuitabilitySenzaMovimentazioni(richiesta);

		richiesta.stampaPtfTestPosizioniCritiche();

		// Fills the credit-risk list that gestisciSceltaTitoli reads. That call in turn fills the
		// final list that gestisciPosizioniCritiche uses for its flags, so these three steps
		// cannot be reordered.
		gestisciAdeguatezzaControlloSuitabilityPerPtfTestPosizioniCritiche(richiesta);

		gestisciSceltaTitoli(richiesta);

		gestisciPosizioniCritiche(richiesta);

	}

	@Override
	protected void gestisciSceltaTitoli(Richiesta55 richiesta) {

		gestisciSceltaTitoliPerRischioCredito(richiesta);
	}

	private void gestisciSceltaTitoliPerRischioCredito(Richiesta55 richiesta) {

		// ottieni la lista
		List<InfoTitoloPosizioniCritiche> lrc = richiesta
				.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioCredito();

		// With no credit-risk titles the final list is left exactly as it was.
		if (lrc.isEmpty()) {
			return;
		}

		// itera per aggiungere alla lista finale i titoli segnalati per
		// rischio credito non ancora presenti
		Iterator<InfoTitoloPosizioniCritiche> iterator = richiesta
				.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioCredito()
				.iterator();

		while (iterator.hasNext()) {

			InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = iterator
					.next();

			// per ogni posizione critica individuata
			LOGGER.debug("Posizione critica RC: "
					+ infoTitoloPosizioniCritiche.getCodiceCompleto());

			List<InfoTitoloPosizioniCritiche> listaInfoTitoloPosizioniCriticheDaSegnalareFinale = richiesta
					.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale();

			// Matching is by codiceCompleto, ignoring case. A code already in the final list is
			// skipped, so duplicates in the credit-risk list are added once, in the list's sorted
			// order.
			if (!isTitoloInLista(infoTitoloPosizioniCritiche.getCodiceCompleto(),
					listaInfoTitoloPosizioniCriticheDaSegnalareFinale)) {
				listaInfoTitoloPosizioniCriticheDaSegnalareFinale
						.add(infoTitoloPosizioniCritiche);
			}

		}

	}

	private void gestisciAdeguatezzaControlloSuitabilityPerPtfTestPosizioniCritiche(
			Richiesta55 richiesta) throws RiskEngineException {

		PtfIsr ptfOrig = richiesta.getPtfOrigTestPosizioniCritiche();

		PtfIsr ptfDelta = richiesta.getPtfDeltaTestPosizioniCritiche();

		PtfIsr ptfSomma = richiesta.getPtfSommaTestPosizioniCritiche();

		// Overwrites the request's main portfolios with the test ones so the inherited suitability
		// call evaluates the test scenario. Anything that later reads these fields sees the test
		// portfolios.
		richiesta.setPtfOriginale(ptfOrig);
		richiesta.setPtfDelta(ptfDelta);
		richiesta.setPtf(ptfSomma);

		// CREA MESSAGGIO
		Messaggio messaggio = new Messaggio();
		// The new message wraps the same request object, so the suitability results land directly
		// on richiesta.
		messaggio.setRichiesta(richiesta);

		// RICHIEDI SUITABILITY
		processaRichiesta31(messaggio);

		// gestisci controlli
		gestisciControlliSuitability(richiesta);

	}

	private void gestisciControlliSuitability(Richiesta55 richiesta)
			throws RiskEngineException {

		int numeroContSuitInadeguati = 0;

		// Per-control handling runs only when the overall outcome is 2. Any other outcome leaves
		// the inadequate-control count unchanged.
		if (richiesta.getEsito() == 2) {

			// PER I CONTROLLI NON VALIDATI (INADEGUATI), GESTISCI IL SINGOLO
			// CONTROLLO
			for (Iterator iterator = richiesta.getRisultatiControlli()
					.iterator(); iterator.hasNext();) {

				RisultatoControlloCompleto risContComp = (RisultatoControlloCompleto) iterator
						.next();

				// Outcomes 1 and 2 both count as inadequate. For example, controls with outcomes
				// 0, 1 and 2 add 2 to the count.
				if (risContComp.getRisultatoComplessivo().getEsito() == 2
						|| risContComp.getRisultatoComplessivo().getEsito() == 1) {
					numeroContSuitInadeguati++;
					// se il controllo è RCS_10
					if (risContComp.getCodice().equalsIgnoreCase("RCS_10")) {

						Map<String, RisultatoControllo> controlliPerTitoloNonAdeguatiMap = risContComp
								.getControlliPerTitoloNonAdeguati();

						gestisciControlloRischioCredito(
								richiesta,
								controlliPerTitoloNonAdeguatiMap);
					}
				}
			}

			// Adds to any count already on the request instead of replacing it.
			richiesta
					.setNumeroControlliInadeguati(richiesta
							.getNumeroControlliInadeguati()
							+ numeroContSuitInadeguati);
		}

	}

	private void gestisciControlloRischioCredito(Richiesta55 richiesta,
			Map<String, RisultatoControllo> controlliPerTitoloNonAdeguatiMap) throws RiskEngineException {

		// With no per-title detail, every saldo of the sum test portfolio is considered a
		// candidate instead.
		if (controlliPerTitoloNonAdeguatiMap == null || controlliPerTitoloNonAdeguatiMap.isEmpty()) {
			
			PtfIsr ptfSomma = richiesta
					.getPtfSommaTestPosizioniCritiche();

			Iterator iterator = ptfSomma.getSaldi().iterator();
			
			while (iterator.hasNext()) {
				
				SaldoSuitability saldoPtfSomma = (SaldoSuitability) iterator.next();

				InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = richiesta
						.getInfoTitoliPosizioniCriticheMap().get(
								saldoPtfSomma.getCodiceCompleto());

				// Saldi with no InfoTitoloPosizioniCritiche entry are not flagged.
				if (infoTitoloPosizioniCritiche == null) {
					continue;
				}

				// Titles within the credit-risk threshold are not flagged.
				if (infoTitoloPosizioniCritiche.isInSogliaRischioCredito()) {
					continue;
				}

				richiesta
						.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioCredito()
						.add(infoTitoloPosizioniCritiche);
				
			}
			
		} else {
			
			// Only the titles named in the inadequate-per-title map are considered here. The same
			// lookup and threshold rules apply as in the fallback branch.
			for (String codiceTitolo : controlliPerTitoloNonAdeguatiMap
					.keySet()) {

				InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = richiesta
						.getInfoTitoliPosizioniCriticheMap().get(codiceTitolo);

				if (infoTitoloPosizioniCritiche == null) {
					continue;
				}

				if (infoTitoloPosizioniCritiche.isInSogliaRischioCredito()) {
					continue;
				}

				richiesta
						.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioCredito()
						.add(infoTitoloPosizioniCritiche);

			}

		}

		// ordina lista
		Collections
				.sort(richiesta
						.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioCredito(),
						new ConRCdecrescenteTitoliPosizioniCriticheComparator());

	}

	private void gestisciPosizioniCritiche(Richiesta55 richiesta)
			throws RiskEngineException {

		PtfIsr ptfInEssere = richiesta.getPtfInEssere();

		Iterator iterator = ptfInEssere.getSaldi().iterator();

		while (iterator.hasNext()) {

			SaldoSuitability saldoPtfInEssere = (SaldoSuitability) iterator
					.next();

			// The singleton must be a GestoreProdottiPPE10, otherwise the cast throws.
			GestoreProdottiPPE10 gp = (GestoreProdottiPPE10) GestoreProdottiPPEAbstract
					.getInstance();
			ParametriProdotto pp = gp.getParametriProdotto(saldoPtfInEssere
					.getCodiceCompleto());

			// Positions without product parameters produce no entry in the critical-positions
			// portfolio.
			if (pp != null) {

				InfoCritiche infoCritiche = new InfoCritiche10(richiesta, pp,
						saldoPtfInEssere);

				aggiornaListaPosizioniCritiche(richiesta,
						saldoPtfInEssere.getCodiceCompleto(), infoCritiche);

			}

		}

	}

	@Override
	protected void aggiornaListaPosizioniCritiche(Richiesta55 richiesta,
			String codiceCompleto, InfoCritiche infoCritiche) {

		// infoCritiche only passes through this call; the attributes below do not depend on it.
		CodeUtility.fakeParamsUsage(infoCritiche);

		TitoloPosizioniCritiche titoloPosizioniCritiche = new TitoloPosizioniCritiche();

		titoloPosizioniCritiche.setCodiceTitolo(codiceCompleto);

		String codiceAttributo = PPEVariablesI.FLAG_BLACK_LIST.getValue();
		// The black-list flag is active exactly when the title is in the final list, matched by
		// code ignoring case.
		String valoreAttributo = isTitoloInLista(codiceCompleto,
				richiesta.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale()) ? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue()
				: PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue();
		titoloPosizioniCritiche.getListaAttributi().add(
				titoloPosizioniCritiche.new Attributo(codiceAttributo,
						valoreAttributo));

		codiceAttributo = PPEVariablesI.FLAG_TIPO_DEFAULT.getValue();
		// The default-type flag always gets the sell value, whatever the title.
		valoreAttributo = PPEVariablesI.VALORE_VENDI_FLAG_TIPO_DEFAULT.getValue();
		titoloPosizioniCritiche.getListaAttributi().add(
				titoloPosizioniCritiche.new Attributo(codiceAttributo,
						valoreAttributo));

		codiceAttributo = PPEVariablesI.FLAG_CRITICO.getValue();
		// The critical flag uses the same membership test as the black-list flag, so the two
		// always carry the same value.
		valoreAttributo = isTitoloInLista(codiceCompleto,
				richiesta.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale()) ? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue()
				: PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue();
		titoloPosizioniCritiche.getListaAttributi().add(
				titoloPosizioniCritiche.new Attributo(codiceAttributo,
						valoreAttributo));

		// One entry is appended on each call, so a code that appears twice in the held portfolio
		// yields two entries.
		richiesta.getPortafoglioPosizioniCritiche().add(
				titoloPosizioniCritiche);

	}

}
