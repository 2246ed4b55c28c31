/*
 * Runs a manual portfolio proposal and ends with a global outcome that is KO unless every step
 * succeeds. execute first merges the current and previous MiFID profiles into one synthetic
 * profile through the static detProfSint. For request code "54" it transforms the portfolios and
 * shifts the investable amount by the change in PAC countervalue. A failed preliminary suitability
 * check throws. Otherwise it loads the model portfolio, computes the maximum allocable
 * countervalue per security and lets the overridden hooks validate need constraints, set each
 * security's TMD and zero out inadequate ones.
 */
package it.eltavan.ppe.algoritmi;

import it.eltavan.ppe.algoritmi.impl.AlgoritmoPicking21;
import it.eltavan.ppe.gestori.GestoreErrori21;
import it.eltavan.ppe.gestori.GestorePortafogliBisogno21;
import it.eltavan.ppe.gestori.model.GestorePortafogliModelloAssetClassAbstract;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile;
import eltavan.riskEngine.ppe.model.PortafoglioModelloPPE;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.ppe.supplier.GestoreMigliorative;
import eltavan.riskEngine.suitabilityEngine.model.HPBucket;
import eltavan.riskEngine.suitabilityEngine.model.ParametriMifid;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.RispostaConoscenza;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControlloCompleto;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.algoritmi.impl.LogicaTrasformazionePtf21;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloPreliminareSuitability543;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD21;
import eltavan.utility.RiskEngineException;

/**
 * Algoritmo per l'esecuzione di una proposta manuale.
 */
public class AlgoritmoPropostaManuale21 extends AlgoritmoPropostaManualeAbstract {

	/**
	 * Any exception thrown after the first line leaves the global outcome at KO, because the only
	 * switch to OK is the final statement.
	 */
	@Override
	public void execute(Messaggio messaggio) throws RiskEngineException {
		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();
		
		// Si pone il risultato pari a KO per sicurezza (verrà impostato su OK quando tutto sarà risolto correttamente, come ultima istruzione)
		richiesta54.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
		
		// The MiFID parameters are read only after the merge, so every later step sees the
		// synthetic profile rather than the raw current one.
		detProfSint(richiesta54);
		ParametriMifid parametriMifid = richiesta54.getParametriMifid();
		parametriMifid.setOpBreve(0);
		parametriMifid.setOpLungo(0);
		// Only request code "54" goes through the PAC transformation; other codes keep the
		// investable amount as received.
		if (richiesta54.getCod().equals("54")) {
			// verifichiamo (solo in caso di pac) che non sforiamo l'ii (essendo stato
			// trasferito il delta sui titoli
			// pac)
			double ctvDeltaPrePac = AlgoritmoPicking21.calcolaSommaCtvTitoliPac(richiesta54.getPtfDelta());
			// A NaN sum of PAC countervalues before the transformation generates the R54_PAC
			// error, since the later adjustment would otherwise turn the investable amount into
			// NaN.
			if (Double.isNaN(ctvDeltaPrePac)) {
				GestoreErrori21.getInstance().generaEccezione("R54_PAC");
			}

			// The transformation works on the original and delta portfolios, so the selected
			// portfolios are pointed at them again afterwards.
			new LogicaTrasformazionePtf21().eseguiAlgoritmo(richiesta54);

			// dopo la trasformazione si riassegnano i portafogli di riferimento
			richiesta54.setPortafoglioSelezionato(richiesta54.getPtfOriginale());
			richiesta54.setPortafoglioSelezionatoDelta(richiesta54.getPtfDelta());

			// verifichiamo (solo in caso di pac) che non sforiamo l'ii (essendo stato
			// trasferito il delta sui titoli
			// pac)
			double ctvDeltaPostPac = AlgoritmoPicking21.calcolaSommaCtvTitoliPac(richiesta54.getPtfDelta());
			LOGGER.debug(
					"ii: " + richiesta54.getParametriPicking().getImportoInvestibile() + " ii pac: " + (richiesta54.getParametriPicking().getImportoInvestibile().doubleValue()
							+ ctvDeltaPostPac - ctvDeltaPrePac));
			// The investable amount moves by the change in PAC countervalue: with an amount of
			// 10000, a pre-transformation PAC sum of 2000 and a post sum of 2500, the new amount
			// is 10500.
			richiesta54.getParametriPicking().setImportoInvestibile(
					richiesta54.getParametriPicking().getImportoInvestibile() + ctvDeltaPostPac - ctvDeltaPrePac);

		}
		// Set after the PAC adjustment so the preliminary check measures the portfolio size on the
		// adjusted amount.
		parametriMifid.setDimensionePatrimonio(richiesta54.getParametriPicking().getImportoInvestibile());

		// Controllo suitability preliminare
		ControlloPreliminareSuitability543 contrPrel = new ControlloPreliminareSuitability543();
		RisultatoControlloCompleto risultato = contrPrel.eseguiCheck(richiesta54);
		// Any non-zero overall outcome sets esito to 2 and throws with the check's error code and
		// description, so no later step runs.
		if (risultato.getRisultatoComplessivo().getEsito() != 0) {
			richiesta54.setEsito(2);

			String mifidErrorMessage = risultato.getRisultatoComplessivo().getDescrizione();
			int codiceErrore = risultato.getErroreOutput();
			throw new RiskEngineException(LOGGER, codiceErrore, mifidErrorMessage);
		}

		logicheAggiuntivePre(richiesta54);

		richiesta54.settaListaTitoliMassimoAllocabile();

		// recupera il portafoglio modello Asset Class
		PortafoglioModelloPPE ptfModello = GestorePortafogliModelloAssetClassAbstract.getInstance().caricaPortafogliModelloAssetClass(richiesta54);
		richiesta54.setPtfModello(ptfModello);

		// Migliorativa
		GestoreMigliorative.getInstance().manageMigliorativaAderenzaPropostaManuale(messaggio);

		// Check Suitability
		Map<String, TitoloMassimoAllocabile> resultMap = calcolaCtvMaxTitoliPreLottiMin(messaggio); // Calcolo istruttorio
		// Modifies the entries of resultMap in place (TMD and possibly a zeroed maximum), and the
		// strategy and minimum checks below then work on these updated values.
		checkFinaleSuitability(richiesta54, resultMap); // Calcolo istruttorio + check contro le profilature per tutti i titoli in portafoglio

		// Check strategia attiva
		if (PPEVariablesI.CHECK_VINCOLI_STRATEGIA_ATTIVA.booleanValue()) {
			checkVincoliDaStrategia(richiesta54, resultMap);
		}

		checkMinPostSimulazioneAderenza(resultMap);
		richiesta54.setResultMap(resultMap);

		logicheAggiuntivePost(richiesta54);

		// Se si è arrivati a questo punto, si può impostare il risultato globale su OK
		richiesta54.setEsitoGlobale(PPEVariablesI.VALORE_OK.getValue());
	}

	@Override
	protected void logicheAggiuntivePre(Richiesta54 richiesta54) throws RiskEngineException {
		// For adherence types ADBS or BS, compared case-insensitively, a request missing any need
		// constraint generates the MANCBIS error before any countervalue is computed.
		if (("ADBS".equalsIgnoreCase(richiesta54.getTipoAderenza()) || "BS".equalsIgnoreCase(richiesta54.getTipoAderenza())) && GestorePortafogliBisogno21
				.mancanoVincoliBisogni(richiesta54.getVincoli())) {
			LOGGER.debug("Non sono stati passati tutti i vincoli bisogni in richiesta");
			GestoreErrori21.getInstance().generaEccezione("MANCBIS");
		}

		// Stores one countervalue per need area, worked out from the ISR portfolio and the need
		// constraints; the debug log numbers the areas from 1.
		richiesta54.setCtvAllocatoSuAreeBisogni(GestorePortafogliBisogno21
				.calcolaCtvAllocatoSuAreeBisogni(richiesta54.getPtfIsr(), GestorePortafogliBisogno21.estraiVincoliBisogni(richiesta54.getVincoli())));

		if (LOGGER.isDebugEnabled()) {
			for (int i = 0; i < richiesta54.getCtvAllocatoSuAreeBisogni().length; i++) {
				LOGGER.debug("Ctv allocato su BISOGNO" + (i + 1) + " " + richiesta54.getCtvAllocatoSuAreeBisogni()[i]);
			}
		}
	}

	/**
	 * Checks each entry of the map against its selectable-security info, sets its TMD and sets its
	 * maximum countervalue to 0.0 when the adequacy check on that maximum fails.
	 */
	@Override
	protected void checkFinaleSuitability(Richiesta54 richiesta54, Map<String, TitoloMassimoAllocabile> titoliMassimoAllocabileMap) throws RiskEngineException {
		// Per ogni titolo selezionabile calcola il TMD e azzera il ctv massimo se il titolo non risulta adeguato
		for (TitoloMassimoAllocabile titoloMassimoAllocabile : titoliMassimoAllocabileMap.values()) {
			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titoloMassimoAllocabile.getCodice());
			// Securities with no selectable info are skipped, keeping their maximum countervalue
			// and receiving no TMD.
			if (infoTitoloSelezionabile == null) {
				continue;
			}

			String primoCodice = infoTitoloSelezionabile.getPrimoCodice();
			String secondoCodice = infoTitoloSelezionabile.getSecondoCodice();
			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
			// The maximum is read before any change, so both the TMD and the adequacy check use
			// the same pre-check value.
			double ctvMassimoArrotondato = titoloMassimoAllocabile.getCtvMassimo();

			titoloMassimoAllocabile.setTmd(calcolaTMDTitoloInUscita(richiesta54, titoloMassimoAllocabile));
			try {
				if (!infoTitoloSelezionabile.checkAdeguatezzaSuCtvMaxCalcolatoControlloSuitabilityPerPtfTest(primoCodice, secondoCodice, codiceCompleto, ctvMassimoArrotondato)) {
					titoloMassimoAllocabile.setCtvMassimo(0.0);
				}
			} catch (CloneNotSupportedException e) {
				LOGGER.error(e, e);
			}
		}
	}

	/**
	 * Wraps the security code and its current maximum countervalue in a temporary balance with
	 * zero for the other amounts, then computes the TMD for the requested service with
	 * CalcolatoreTMD21.
	 */
	@Override
	protected double calcolaTMDTitoloInUscita(Richiesta54 richiesta54, TitoloMassimoAllocabile titolo) {
		String codiceCompleto = titolo.getCodice();
		SaldoSuitability saldoIsrTmp = new SaldoSuitability(codiceCompleto, titolo.getCtvMassimo(), 0.0, 0, null, null);
		return new CalcolatoreTMD21().calcolaTMD(saldoIsrTmp, richiesta54.getParametriMifid().getServizio());
	}

	/**
	 * Returns six simulation codes in fixed order, or seven when the adherence simulation flag is
	 * on, with SIM_ADERENZA_21 last.
	 */
	@Override
	protected List<String> getListaSimulazioni() {
		List<String> simulazioni = new ArrayList<>();
		simulazioni.add("SIM_ESP_CON_21");
		simulazioni.add("SIM_RISCHIO_MKT_21");
		simulazioni.add("SIM_RISCHIO_CRT_21");
		simulazioni.add("SIM_TMD_21");
		simulazioni.add("SIM_CONCENTRAZIONE_COMPLESSI_21");
		simulazioni.add("SIM_ALLOCAZIONE_BISOGNI_21");
		if(PPEVariablesI.SIMULAZIONE_ADERENZA_ATTIVA.booleanValue()) {
			simulazioni.add("SIM_ADERENZA_21");
		}
		return simulazioni;
	}
	
	/**
	 * Determina e valorizza il Profilo Sintetico di Rischio
	 */
	private void detProfSint(Richiesta54 richiesta) {
		// profilature intestatario / ordinante
		detProfSint(richiesta, true, richiesta.isAttRipr(), LOGGER); // Intestatario
		// Both calls use the same reprofiling flag, so when it is false neither the holder nor the
		// ordering party profile changes.
		detProfSint(richiesta, false, richiesta.isAttRipr(), LOGGER); // Ordinante
	}

	/**
	 * Calcola profilazione sintetica (Prof. Sint.: TOBBMIF, IMIFILE, TESPMIF, OTCAR, TOBBPAC,
	 * OTPAC)
	 */
	public static void detProfSint(RichiestaSuitability richiesta, boolean intestatario, boolean attRipr, Logger logger) {
		if (!attRipr) {
			return;
		}

		// Index 0 holds the current parameters and index 1 the previous ones; the order matters
		// because index 0 becomes the synthetic target.
		List<ParametriMifid> lMifid = new ArrayList<>();
		if (intestatario) {
			lMifid.add(richiesta.getParametriMifid());
			lMifid.add(richiesta.getParametriMifidOld());
			logger.debug("riprofilatura intestatario:");
		} else {
			lMifid.add(richiesta.getParametriMifidOrdinante());
			lMifid.add(richiesta.getParametriMifidOrdinanteOld());
			logger.debug("riprofilatura ordinante:");
		}

		// The target is the current parameters object itself, so the setters below overwrite its
		// fields in place.
		ParametriMifid paramMifidSint = lMifid.get(0);
		String minRischio = null;
		String bstCodSitFin = null;
		List<RispostaConoscenza> maxRisp = null;
		String minEspCon = null;
		String minOt = null;
		List<HPBucket> hpBucketList = null;
		Double hpPrevalente = null;
		String minOtPac = null;
		String minObPac = null;
		Integer minData = null;

		ListIterator<ParametriMifid> iterator = lMifid.listIterator();
		while (iterator.hasNext()) {
			ParametriMifid paramMifid = iterator.next();

			// Rischio -> selezioniamo il valore del compilato reso con profilo pi? basso
			// (il NO vale -1)
			String rischio = paramMifid.getRischio();
			// "NO" forces -1 whatever came before, and a numeric value then has to be below -1 to
			// replace it; for example, current "3" and previous "2" give "2". A null value on the
			// first pass is replaced by whatever the second pass holds.
			if ("NO".equalsIgnoreCase(rischio)) {
				minRischio = "-1";
			} else if (minRischio == null || (rischio != null && minRischio != null && Integer.parseInt(rischio) < Integer.parseInt(minRischio))) {
				minRischio = rischio;
			}

			// IMIFILE (selezioniamo il codice con priorita' piu' bassa)
			String codSitFin = paramMifid.getCodiceSituazioneFinanziaria();
			// The code with the lower priority in the shared priority table wins; if either code
			// has no priority, the one already chosen stays.
			Integer prbst = AlgoritmoPropostaManuale12.lPrCodSitFin.get(bstCodSitFin);
			Integer prcr = AlgoritmoPropostaManuale12.lPrCodSitFin.get(codSitFin);
			if (bstCodSitFin == null || (prbst != null && prcr != null && prcr.intValue() < prbst.intValue())) {
				bstCodSitFin = codSitFin;
			}

			// Conoscenza -> prendiamo la risposta con profilo migliore
			List<RispostaConoscenza> lRispCon = paramMifid.getRisposteConoscenza();
			// The current list is taken as the base and mutated in place. For each code also
			// present in the previous list (matched case-insensitively), the numerically higher
			// answer is kept, so "2" against "4" gives "4"; codes found only in the previous list
			// are ignored.
			if (maxRisp == null) {
				maxRisp = lRispCon;
			} else {
				ListIterator<RispostaConoscenza> iterator2 = maxRisp.listIterator();
				while (iterator2.hasNext()) {
					RispostaConoscenza risp = iterator2.next();
					String codRispMax = risp.getCodice();
					String valRispMax = risp.getRisposta();
					ListIterator<RispostaConoscenza> iterator3 = lRispCon.listIterator();
					while (iterator3.hasNext()) {
						RispostaConoscenza rispCurr = iterator3.next();
						String codRispCurrMax = rispCurr.getCodice();
						String valRispCurrMax = rispCurr.getRisposta();
						if (codRispCurrMax.equalsIgnoreCase(codRispMax)) {
							String newVal = valRispMax;
							if (valRispMax != null && valRispCurrMax != null && Integer.parseInt(valRispMax) < Integer.parseInt(valRispCurrMax)) {
								newVal = valRispCurrMax;
							}
							risp.setRisposta(newVal);
							break;
						}
					}
				}
			}

			// Esp. Conoscenza (valorizzato con quello meno evoluto)
			String espCon = paramMifid.getEspCon();
			// Keeps the numerically lowest experience and knowledge level, with the same null
			// handling as the risk value.
			if (minEspCon == null || (espCon != null && minEspCon != null && Integer.parseInt(espCon) < Integer.parseInt(minEspCon))) {
				minEspCon = espCon;
			}

			// OTCAR
			// selezioniamo il valore del compilato reso con profilo pi? basso
			String ot = paramMifid.getParamByKey("OTCAR");

			// se OTCAR non corrisponde a un orizzonte temporale noto si imposta -1
			if (GestoreSuitability.getInstance().getOrizzonteTemporale(ot) == null) {
				minOt = "-1";
				hpBucketList = paramMifid.getHpBucketList();
				hpPrevalente = paramMifid.getHpPrevalente();
			} else if (minOt == null || (ot != null && minOt != null && Integer.parseInt(ot) < Integer.parseInt(minOt))) {
				minOt = ot;
				hpBucketList = paramMifid.getHpBucketList();
				hpPrevalente = paramMifid.getHpPrevalente();
			}

			// OTPAC (valorizzato con quello meno evoluto)
			String otPac = paramMifid.getParamByKey("OTPAC");
			// Same lowest-value rule as above; a null on the first pass is replaced by the second
			// pass's value.
			if (minOtPac == null || (otPac != null && minOtPac != null && Integer.parseInt(otPac) < Integer.parseInt(minOtPac))) {
				minOtPac = otPac;
			}

			// TOBBPAC (valorizzato con quello meno evoluto)
			String obPac = paramMifid.getParamByKey("TOBBPAC");
			if (minObPac == null || (obPac != null && minObPac != null && Integer.parseInt(obPac) < Integer.parseInt(minObPac))) {
				minObPac = obPac;
			}

			// DATA QUESTIONARIO (sempre la minima)
			Integer dataQuest = paramMifid.getDataQuestionario();
			// Keeps the earliest questionnaire date, compared as an integer.
			if (minData == null || (dataQuest != null && minData != null && dataQuest.intValue() < minData.intValue())) {
				minData = dataQuest;
			}
		}

		logger.debug("TOBBMIF: " + minRischio);
		paramMifidSint.setRischio(minRischio);
		logger.debug("IMIFILE: " + bstCodSitFin);
		paramMifidSint.setCodiceSituazioneFinanziaria(bstCodSitFin);

		logger.debug("TESPMIF: " + minEspCon);
		paramMifidSint.setEspCon(minEspCon);
		logger.debug("OTCAR: " + minOt);
		paramMifidSint.setParamByKey("OTCAR", minOt);
		paramMifidSint.setHpBucketList(hpBucketList);
		paramMifidSint.setHpPrevalente(hpPrevalente);
		logger.debug("OTPAC: " + minOtPac);
		// OTPAC and TOBBPAC are written only when non-null, so existing keys are never cleared;
		// the other fields are written even when null.
		if (minOtPac != null) {
			paramMifidSint.setParamByKey("OTPAC", minOtPac);
		}
		logger.debug("TOBBPAC: " + minObPac);
		if (minObPac != null) {
			paramMifidSint.setParamByKey("TOBBPAC", minObPac);
		}

		// DATA QUESTIONARIO
		logger.debug("DATA QUESTIONARIO: " + minData);
		paramMifidSint.setDataQuestionario(minData);

		logger.debug("RISPOSTE CONOSCENZA: ");
		if (logger.isDebugEnabled()) {
			ListIterator<RispostaConoscenza> iterator1 = maxRisp.listIterator();
			while (iterator1.hasNext()) {
				RispostaConoscenza risp = iterator1.next();
				logger.debug(risp.getCodice() + ": " + risp.getRisposta());
			}
		}
		paramMifidSint.setRisposteConoscenza(maxRisp);
		// Stores the merged object back as the holder or ordering party parameters, matching the
		// set that was read.
		if (intestatario) {
			richiesta.setParametriMifid(paramMifidSint);
		} else {
			richiesta.setParametriMifidOrdinante(paramMifidSint);
		}
	}
}
