package it.eltavan.ppe.algoritmi.simulazioni;

import Jama.Matrix;

import it.eltavan.paaengine.pickingEngine.supplier.DatiOttimizzazione;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.EmittenteISR;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.isr.model.TitoloISR;
import eltavan.riskEngine.isr.supplier.CalcolatoreIsr;
import eltavan.riskEngine.isr.supplier.GestoreIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.StringComparator;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabileI;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.utility.RiskEngineException;

/**
 * Simulazione Rischio di Controparte 10
 */
public class SimulazioneRischioCredito10 extends SimulazioneRichioCreditoAbstract implements SimulazioneI {
	/**
	 * log4j logger
	 */
	private static final Logger logger = Logger.getLogger(SimulazioneRischioCredito10.class);
	/**
	 * contiene l'associazione di ogni emittente con i titoli di quell'emittente incontrati nei ptf di test
	 */
	private Map<String, List<String>> emittenti2TitoliGlobaleMap = new HashMap<>();
	/**
	 * contiene l'associazione di ogni titolo incontrato nei ptf di test con il relativo emittente
	 */
	private Map<String, String> titoli2EmittentiGlobaleMap = new HashMap<>();
	/**
	 * contiene l'associazione di ogni ptfTest con l'associazione di ogni emittente alla lista di titoli del ptfTest di
	 * quell'emittente
	 */
	private Map<String, Map<String, List<String>>> ptfTest2EmittentiTitoliMap = new HashMap<>();
	/**
	 * contiene l'associazione di ogni ptftest con gli emittenti del ptf test ordinati
	 */
	private Map<String, EmittenteISR[]> emittentiPerPtfMap = new HashMap<>();
	/**
	 * esito: 2 --> nessun ptf test valutato, 1 --> tutti i ptf test valutati sono risultati migliorativi (ul1y_perc ptf
	 * test > soglia cliente), 0 --> almeno un ptf test valutato non migliorativo
	 */
	private int esito = -1;
	/**
	 * codice simulazione
	 */
	public final static String codice = "SIM_RISCHIO_CRT_10";

	/* (non-Javadoc)
	 * @see it.eltavan.ppe.algoritmi.simulazioni.SimulazioneI#eseguiSimulazione(eltavan.riskEngine.dataObject.Messaggio)
	 */
	@Override
	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException {
		Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<>();
		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();
		ParametriSuitability ParametriSuitability = (ParametriSuitability) GestoreSuitability.getInstance().getParametri(
		        richiesta54.getParametriPicking().getBancaRete());
		// variabile locale utilizzata per capire se abilitare verifica di migliorativo o no
		boolean migliorativaAbilitata = ParametriSuitability.getParametroControllo("RCMIGL_10").isMigliorativoAbilitato();

		// Starts at 2 ("no ptf test evaluated") and stays there if no title reaches the quadratic
		// branch.
		setEsito(2);
		for (TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio()) {
			TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile) tit).cloneMe();
			// informazioni relative al ptf appartenenza del titolo considerato
			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap()
			        .get(titolo.getCodice());
			// Titles with no selectable-title info are skipped and do not appear in the result
			// map.
			if (infoTitoloSelezionabile == null) continue;

			String primoCodice = infoTitoloSelezionabile.getPrimoCodice();
			String secondoCodice = infoTitoloSelezionabile.getSecondoCodice();
			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
			String codiceTitolo = codiceCompleto;
			// codice Isin titolo selezionato
			String codiceIsin = infoTitoloSelezionabile.getCodiceIsin();

			// inizializza
			double ctvMaxTitolo = 0;

			// lista titoli da escludere nel calcolo del max investibile
			if (richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto)) {
				titolo.setCtvMassimo(ctvMaxTitolo);// e' un valore nullo
			} else {
				// se il lotto minimo è maggiore dell'importo investibile aggiuntivo,
				// allora il titolo non è allocabile e quindi ottengo un max investibile di "0"
				double lottoMinimo = infoTitoloSelezionabile.getLottoMinimoPerSimulazioni();
				// A minimum lot above the additional investable amount leaves the maximum at 0.
				if (lottoMinimo <= richiesta54.getImportoInvestibileAggiuntivo()) {

					// Se il titolo non è esposto al rischio di credito, viene investito interamente l'importo investibile libero.
					double importoInvestibileLibero = richiesta54.getImportoInvestibileLibero();
					// Titles not flagged (value 1) as exposed to counterparty risk may take the
					// whole free amount.
					if (!isTitoloEspostoRischioCredito(codiceIsin)) {
						ctvMaxTitolo = importoInvestibileLibero;
					} else {
						PtfIsr ptfTest = richiesta54.getPtfTestDaPtfSelezionato(primoCodice, secondoCodice, codiceCompleto);
						try {
							// utilizzo il clone del ptfTest per il calcolo delle misure con il titolo fittizio
							PtfIsr ptfTestPerMisure = (PtfIsr) ptfTest.clone();

							// al ptf clonato aggiungo un titolo fittizio (cash) con ctv pari all'importo investibile libero
							// meno il lotto minimo del titolo correntemente considerato
							double ctvTitoloFittizio = Math.max(0, importoInvestibileLibero - lottoMinimo);

							double vr = GestorePPEUtils.getValoreRichiesta(PPEVariablesI.ISIN_FITTIZIO.getValue(),
							        ctvTitoloFittizio, 0);

							// valorizza saldoTitoloFittizio
							SaldoSuitability saldoTitoloFittizio = new SaldoSuitability(PPEVariablesI.ISIN_FITTIZIO.getValue(),
							        ctvTitoloFittizio, 0, vr, null, null);
							ptfTestPerMisure.add(saldoTitoloFittizio);
							ptfTestPerMisure.calcolaTutteMisureIsr(richiesta54.getParametriCalcolo(), GestoreIsr.getInstance()
							        .getTipologiaRaggruppamentoDefault());

							// ul1y_perc del ptf test, confrontata con la soglia di rischio credito del cliente
							double ul1y_perc = ptfTestPerMisure.getMisureIsrAggregazione().getUl1y_perc();
							logger.debug("ul1y_perc ptf test: " + ul1y_perc);
							double sogliaRischioCreditoClienteEl = getSogliaRischioCredito(richiesta54);
							// The client threshold is an EL fraction and is converted to UL so it
							// can be compared with ul1y_perc.
							double sogliaRischioCreditoClienteUl = DatiOttimizzazione.EL2UL(sogliaRischioCreditoClienteEl);
							// migliorativa se l'ul1y_perc del ptf test supera la soglia del cliente
							boolean migliorativa = ul1y_perc > sogliaRischioCreditoClienteUl;

							// se è un migliorativo ma è disabilitata la verifica del migliorativo, allora il massimo allocabile
							// non viene valorizzato in questa simulazione
							if (!migliorativa || (migliorativa && migliorativaAbilitata)) {
								int esito = 0;
								// esito is sticky at 0: once any evaluated ptf test is not
								// improving, later improving ones cannot raise it back to 1.
								if (!migliorativa || getEsito() == 0) {
									esito = 0;
								} else {
									esito = 1;
								}
								setEsito(esito);

								// Besides computing delta, this call fills emittentiPerPtfMap for
								// this ptfTest. getSecondaSoluzione below depends on that, because
								// it evaluates getTermineB and getTermineA before its own getDelta
								// call, and those return null vectors for an unknown ptf key.
								double delta = getDelta(richiesta54, ptfTest, codiceTitolo, migliorativa);
								// With delta 0 and no UL for the test title, adding it changes
								// nothing, so the whole free amount is allowed. A negative delta,
								// or delta 0 with non-zero UL, leaves ctvMaxTitolo at 0.
								if (delta == 0
								        && determinaULassolutaTitoloTestPerEmittente(richiesta54, codiceTitolo) == 0) {
									ctvMaxTitolo = importoInvestibileLibero;
								} else if (delta > 0) {
									// Caso principale: quota massima allocabile come soluzione dell'equazione di secondo grado
									double secondaSoluzione = getSecondaSoluzione(richiesta54, ptfTest, codiceTitolo, migliorativa);
									// Clamps the share to [0, 1]. Example: a root of 1.3 becomes 1
									// and a root of -0.2 becomes 0, so the amount never goes past
									// the free amount or below zero.
									double maxAllocabilePerc = Math.max(Math.min(secondaSoluzione, 1), 0);

									ctvMaxTitolo = Math.min(importoInvestibileLibero * maxAllocabilePerc, importoInvestibileLibero);
								}
							}
						} catch (CloneNotSupportedException e) {
							e.printStackTrace();
						}
					}
				}
			}

			// applica il margine per il rischio di credito al massimo investibile
			ctvMaxTitolo = PPEVariablesI.MARGINE_MAX_INVESTIBILE_RISCHIO_CREDITO.doubleValue() * ctvMaxTitolo;

			// Rounds the amount to respect the title's minimum lots.
			double ctvMaxTitoloArrotondato = infoTitoloSelezionabile
			        .determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);

			// in questa simulazione non si considera il controvalore del titolo gia' presente in ptf
			double ctvMantengoPerRisposta = 0;
			titolo.setCtvMassimo(ctvMantengoPerRisposta + ctvMaxTitoloArrotondato);
			logger.debug(getCodice() + " " + titolo.getCodice() + " ctvMassimo: " + titolo.getCtvMassimo());
			// Keyed by title code, so a repeated code in the domain keeps only the last result.
			titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);
		}
		return titoloMassimoAllocabileMap;
	}

	/* (non-Javadoc)
	 * @see it.eltavan.ppe.algoritmi.simulazioni.SimulazioneRichioCreditoAbstract#getSogliaRischioCredito(eltavan.riskEngine.ppe.model.Richiesta54)
	 */
	@Override
	protected double getSogliaRischioCredito(Richiesta54 richiesta54) {
		// The configured threshold is a percentage; dividing by 100.0 turns it into a fraction,
		// e.g. 2 becomes 0.02.
		return GestoreSuitability.getInstance().getParametri(richiesta54.getParametriPicking().getBancaRete())
		        .getProfiloTolleranza(richiesta54.getParametriMifid().getRischio()).getSogliaRC() / 100.0;
	}

	/* (non-Javadoc)
	 * @see it.eltavan.ppe.algoritmi.simulazioni.SimulazioneI#getCodice()
	 */
	@Override
	public String getCodice() {
		return codice;
	}

	/**
	 * determina se il titolo è esposto al rischio di controparte
	 * @param codiceTitolo codice titolo da verificare
	 * @return true --> titolo esposto, false --> no
	 */
	private boolean isTitoloEspostoRischioCredito(String codiceTitolo) {
		TitoloISR titoloISR = GestoreIsr.getInstance().getTitoloIsr(codiceTitolo);
		return titoloISR != null && titoloISR.getIsAttivoRischioControparte() == 1;
	}

	/**
	 * determina la massima allocazione percentuale possibile del titolo test in funzione del vincolo di rischio di
	 * controparte e della correlazione fra i singoli emittenti, come seconda soluzione dell'equazione di secondo grado
	 * A x^2 + B x + C = 0
	 * @param richiesta54 la richiesta
	 * @param ptfTest il ptf di test
	 * @param codiceTitoloTest il codiceTitolo dell'emittente correntemente testato
	 * @param migliorativa ptf di partenza migliorativo o no rispetto a soglia di rischio credito
	 * @return 2° soluzione della formula, (-B + sqrt(delta)) / 2A
	 */
	private double getSecondaSoluzione(Richiesta54 richiesta54, PtfIsr ptfTest, String codiceTitoloTest, boolean migliorativa) {
		// Largest root of A x^2 + B x + C = 0, where x is the share of the free amount moved from
		// cash to the test title. The risk of that mix, (u + c + x(t - c))' R (u + c + x(t - c)),
		// gives the A, B and C below; with A > 0 the root is the top of the range where the risk
		// stays within the threshold. Example: A = 4, B = 0, C = -1 gives delta 16 and x = (0 + 4)
		// / 8 = 0.5.
		return (-getTermineB(richiesta54, ptfTest, codiceTitoloTest) + Math.sqrt(getDelta(richiesta54, ptfTest, codiceTitoloTest,
		        migliorativa)))
		        / (2 * getTermineA(richiesta54, ptfTest, codiceTitoloTest));
	}

	/**
	 * determina il delta della formula
	 * @param richiesta54 la richiesta
	 * @param ptfTest il ptf di test
	 * @param codiceTitoloTest il codiceTitolo dell'emittente correntemente testato
	 * @param migliorativa ptf di partenza migliorativo o no rispetto a soglia di rischio credito
	 * @return il delta della formula, B^2 - 4AC
	 */
	private double getDelta(Richiesta54 richiesta54, PtfIsr ptfTest, String codiceTitoloTest, boolean migliorativa) {
		// occorre chiamare per ogni ptf di test X la determina emittenti per ptf map per la matrice di correlazione
		determinaEmittentiPerPtfMap(ptfTest);
		// The map fill above must come before the terms. The UL vectors are built only when
		// emittentiPerPtfMap holds an array for the ptf key whose length equals the current
		// emitter count.
		return Math.pow(getTermineB(richiesta54, ptfTest, codiceTitoloTest), 2) - 4
		        * getTermineA(richiesta54, ptfTest, codiceTitoloTest) * getTermineC(richiesta54, ptfTest, codiceTitoloTest, migliorativa);
	}

	/**
	 * determina il termine C della formula
	 * @param richiesta54 la richiesta
	 * @param ptfTest il ptf di test
	 * @param codiceTitoloTest il codiceTitolo dell'emittente correntemente testato
	 * @param migliorativa ptf di partenza migliorativo o no rispetto a soglia di rischio credito
	 * @return il termine C del delta della formula
	 */
	private double getTermineC(Richiesta54 richiesta54, PtfIsr ptfTest, String codiceTitoloTest, boolean migliorativa) {

		double[] ulAssolutaParteSelezionata = getULassoluteParteSelezionata(richiesta54, ptfTest);
		Matrix ulAssolutaParteSelezionataM = new Matrix(ulAssolutaParteSelezionata, ulAssolutaParteSelezionata.length);
		Matrix defaultCorrelationMatrix = new Matrix(getDefaultCorrelationMatrixPerPtfTest(ptfTest));

		// vettore con il rischio del titolo fittizio (cash) nell'ultima posizione
		Matrix ccM = determinaRCfittizio(richiesta54, ulAssolutaParteSelezionata.length);

		// First part of C is (u + c)' R (u + c), the squared absolute UL of the portfolio with all
		// free money in cash.
		Matrix result = ulAssolutaParteSelezionataM.plus(ccM).transpose().times(defaultCorrelationMatrix).times(
		        ulAssolutaParteSelezionataM.plus(ccM));
		// quadrato della soglia di rischio credito in ul1y_perc, moltiplicato per il quadrato dell'importo
		// investibile (se il portafoglio di partenza e' migliorativo utilizzo il rischio del portafoglio old)
		return result.get(0, 0) - Math.pow(getSogliaRischioCreditoUL(richiesta54, migliorativa), 2)
		        * Math.pow(richiesta54.getParametriPicking().getImportoInvestibile(), 2);
	}

	/**
	 * determina il termine B della formula
	 * @param richiesta54 la richiesta
	 * @param ptfTest il ptf di test
	 * @param codiceTitoloTest il codiceTitolo dell'emittente correntemente testato
	 * @return il termine b del delta della formula
	 */
	private double getTermineB(Richiesta54 richiesta54, PtfIsr ptfTest, String codiceTitoloTest) {

		double[] ulAssolutaParteSelezionata = getULassoluteParteSelezionata(richiesta54, ptfTest);
		Matrix ulAssolutaParteSelezionataM = new Matrix(ulAssolutaParteSelezionata, ulAssolutaParteSelezionata.length);

		double[] ulAssolutaTitoloTest = getULassolutaTitoloTest(richiesta54, ptfTest, codiceTitoloTest);
		Matrix ulAssolutaTitoloTestM = new Matrix(ulAssolutaTitoloTest, ulAssolutaTitoloTest.length);

		Matrix defaultCorrelationMatrix = new Matrix(getDefaultCorrelationMatrixPerPtfTest(ptfTest));

		// vettore con il rischio del titolo fittizio (cash) nell'ultima posizione
		Matrix ccM = determinaRCfittizio(richiesta54, ulAssolutaParteSelezionata.length);

		// B = 2 (u + c)' R (t - c): the cross term between the current mix and the shift from cash
		// to the test title.
		Matrix result = ulAssolutaParteSelezionataM.plus(ccM).transpose().times(defaultCorrelationMatrix).times(
		        ulAssolutaTitoloTestM.minus(ccM));

		return 2 * result.get(0, 0);
	}

	/**
	 * determina il vettore di rischio controparte del cash attraverso rc titolo fittizio
	 * @param richiesta54 richiesta
	 * @param length lunghezza del vettore di rischio controparte da restituire di cui si valorizza solo l'ultima posizione.
	 * @return matrice di rischio controparte valorizzata con vettore di rischio controparte pari a zero, eccetto per l'ultima
	 *         posizione (rischio controparte isr del titolo fittizio)
	 */
	private Matrix determinaRCfittizio(Richiesta54 richiesta54, int length) {

		double[] cc = new double[length];
		// determino l'ul1y_perc del titolo fittizio e la applico all'importo investibile libero

		String codiceIsin = GestoreTitoli.getInstance().getIsin(PPEVariablesI.ISIN_FITTIZIO.getValue());
		TitoloISR titoloISR = GestoreIsr.getInstance().getTitoloIsr(codiceIsin);
		if (titoloISR != null) {
			titoloISR.calcolaMisureIsrTitolo(richiesta54.getParametriCalcolo());

			// Cash risk goes only into the last slot, whatever emitter occupies it. If the
			// fictitious title has no ISR data, the vector stays all zeros.
			cc[cc.length - 1] = richiesta54.getImportoInvestibileLibero() * titoloISR.getMisureIsrTitolo().getUl1y_perc();
		}
		Matrix ccM = new Matrix(cc, cc.length);
		return ccM;
	}

	/**
	 * determina il termine A della formula
	 * @param richiesta54 la richiesta
	 * @param ptfTest il ptf di test
	 * @param codiceTitoloTest il codiceTitolo dell'emittente correntemente testato
	 * @return il termine A del delta della formula
	 */
	private double getTermineA(Richiesta54 richiesta54, PtfIsr ptfTest, String codiceTitoloTest) {
		double[] ulAssolutaTitoloTest = getULassolutaTitoloTest(richiesta54, ptfTest, codiceTitoloTest);
		Matrix ulAssolutaTitoloTestM = new Matrix(ulAssolutaTitoloTest, ulAssolutaTitoloTest.length);
		Matrix defaultCorrelationMatrix = new Matrix(getDefaultCorrelationMatrixPerPtfTest(ptfTest));
		// vettore con il rischio del titolo fittizio (cash) nell'ultima posizione
		Matrix ccM = determinaRCfittizio(richiesta54, ulAssolutaTitoloTest.length);
		// A = (t - c)' R (t - c), a quadratic form that is zero only when the test vector equals
		// the cash vector.
		Matrix termineA = ulAssolutaTitoloTestM.minus(ccM).transpose().times(defaultCorrelationMatrix).times(
		        ulAssolutaTitoloTestM.minus(ccM));
		return termineA.get(0, 0);
	}

	/**
	 * determina soglia di rischio di credito: quella del cliente, oppure se migliorativa quella del ptf old
	 * @param richiesta54 richiesta
	 * @param migliorativa se true si utilizza l'ul1y_perc del ptf old
	 * @return soglia di rischio controparte ul1y_perc
	 */
	private double getSogliaRischioCreditoUL(Richiesta54 richiesta54, boolean migliorativa) {
		// For an improving ptf test the threshold is replaced by the old ptf's ul1y_perc,
		// recomputed on each call.
		double ul1y_perc = DatiOttimizzazione.EL2UL(getSogliaRischioCredito(richiesta54));
		if (migliorativa) {
			// metodo utilizzato per il calcolo della ul1y_perc
			PtfIsr ptfOld = richiesta54.getPtfOld();
			ptfOld.calcolaTutteMisureIsr(richiesta54.getParametriCalcolo(), GestoreIsr.getInstance()
			        .getTipologiaRaggruppamentoDefault());
			// ul1y_perc del ptf old usata come soglia
			ul1y_perc = ptfOld.getMisureIsrAggregazione().getUl1y_perc();

			logger.debug("ul1y_perc ptf old: " + ul1y_perc);
		}
		return ul1y_perc;
	}

	/**
	 * determina la chiave da associare al ptfTest concatenando i codici ordinati dei titoli del ptf (utile, per esempio,
	 * all'interno della mappa ptfTest2EmittentiTitoliMap)
	 * @param ptfTest il ptf di test
	 * @return la chiave del ptf di test
	 */
	private String getPtfKey(PtfIsr ptfTest) {
		// elenco ordinato della lista dei codici titoli del ptfTest
		List<String> listaCodiciTitoli = new ArrayList<>();
		for (Object saldoObj : ptfTest.getSaldi()) {
			SaldoSuitability saldo = (SaldoSuitability) saldoObj;
			String codiceCompleto = saldo.getCodiceCompleto();
			listaCodiciTitoli.add(codiceCompleto);
		}
		// e li ordina
		Collections.sort(listaCodiciTitoli, new StringComparator());

		// The key does not depend on the order of balances, because the codes are sorted first; a
		// repeated code appears twice in it.
		String key = new String();
		for (String codice : listaCodiciTitoli) {
			key += codice;
		}
		return key;
	}

	/**
	 * determina il vettore delle ul assolute del titolo test per emittente: valorizzato nella posizione dell'emittente del
	 * titolo test, zero per tutti gli altri
	 * @param richiesta54 la richiesta
	 * @param ptfTest il ptf di test
	 * @param codiceTitoloTest il codiceTitolo dell'emittente correntemente testato
	 * @return il vettore delle ul assolute del titolo test per emittente, null se non determinabile
	 */
	private double[] getULassolutaTitoloTest(Richiesta54 richiesta54, PtfIsr ptfTest, String codiceTitoloTest) {
		String codicePtfTest = getPtfKey(ptfTest);
		int numeroEmittentiPerPtfTest = getNumeroEmittentiPerPtfTest(ptfTest);
		if (codiceTitoloTest != null && codicePtfTest != null && emittentiPerPtfMap.get(codicePtfTest) != null
		        && numeroEmittentiPerPtfTest > 0 && numeroEmittentiPerPtfTest == emittentiPerPtfMap.get(codicePtfTest).length) {
			double[] ulAssolutaTitoloTest = new double[numeroEmittentiPerPtfTest];
			EmittenteISR[] emittenteISR = emittentiPerPtfMap.get(codicePtfTest);
			for (int i = 0; i < ulAssolutaTitoloTest.length; i++) {
				if (emittenteISR[i].getIdEmittente().equalsIgnoreCase(getEmittente(codiceTitoloTest).getIdEmittente())) {

					ulAssolutaTitoloTest[i] = determinaULassolutaTitoloTestPerEmittente(richiesta54, codiceTitoloTest);
				} else {
					ulAssolutaTitoloTest[i] = 0;
				}
			}
			return ulAssolutaTitoloTest;
		}
		// null when the ptf key has no emitter array or its length differs from the current
		// emitter count.
		return null;
	}

	/*
	 * determina il valore di ulAssolutaTitoloTest (importo assoluto) per l'emittente indicato dal titolo correntemente
	 * testato
	 */
	private double determinaULassolutaTitoloTestPerEmittente(Richiesta54 richiesta54, String codiceTitoloTest) {

		double ulPerEmittente = 0f;
		String codiceIsin = GestoreTitoli.getInstance().getIsin(codiceTitoloTest);
		TitoloISR titoloISR = GestoreIsr.getInstance().getTitoloIsr(codiceIsin);
		// Returns 0 when the title has no ISR data or the investable amount is not positive.
		if (titoloISR != null && richiesta54.getParametriPicking().getImportoInvestibile() > 0) {
			// occorre prendere la parte libera del portafoglio
			double importoInvestibileLibero = richiesta54.getImportoInvestibileLibero();
			titoloISR.calcolaMisureIsrTitolo(richiesta54.getParametriCalcolo());
			// Absolute UL is the free amount times ul1y_perc, capped at the free amount. Example:
			// 10000 * 0.03 = 300.
			ulPerEmittente = Math.min(importoInvestibileLibero, richiesta54.getImportoInvestibileLibero()
			        * titoloISR.getMisureIsrTitolo().getUl1y_perc());
		}
		return ulPerEmittente;
	}

	/**
	 * determina il vettore delle ul assolute per emittente della parte selezionata del ptf
	 * @param richiesta54 la richiesta
	 * @param ptfTest il ptf di test
	 * @return il vettore delle ul assolute della parte selezionata del ptf, null se non determinabile
	 */
	private double[] getULassoluteParteSelezionata(Richiesta54 richiesta54, PtfIsr ptfTest) {
		String codicePtfTest = getPtfKey(ptfTest);
		int numeroEmittentiPerPtfTest = getNumeroEmittentiPerPtfTest(ptfTest);
		if (codicePtfTest != null && emittentiPerPtfMap.get(codicePtfTest) != null && numeroEmittentiPerPtfTest > 0
		        && numeroEmittentiPerPtfTest == emittentiPerPtfMap.get(codicePtfTest).length) {
			double[] ulAssoluteParteSelezionata = new double[numeroEmittentiPerPtfTest];
			EmittenteISR[] emittenteISR = emittentiPerPtfMap.get(codicePtfTest);
			if (emittenteISR != null) {
				for (Object saldoObj : ptfTest.getSaldi()) {
					SaldoSuitability saldo = (SaldoSuitability) saldoObj;
					for (int i = 0; i < emittenteISR.length; i++) {
						// determina l'emittente associato al titolo
						EmittenteISR emittenteISRtitolo = getEmittente(saldo.getCodiceCompleto());
						// se l'emittente e' lo stesso, allora aggiungo il contributo del titolo in quella posizione
						if (emittenteISRtitolo != null) {
							// Titles of the same emitter add into one slot; break stops at the
							// first matching slot.
							if (emittenteISR[i].getIdEmittente().equalsIgnoreCase(emittenteISRtitolo.getIdEmittente())) {
								ulAssoluteParteSelezionata[i] += determinaULassoluteParteSelezionataPerTitolo(richiesta54,
								        saldo.getCodice(), saldo.getSecondoCodice(), saldo.getCodiceCompleto());
								break;
							}
						}
					}

				}
				return ulAssoluteParteSelezionata;
			}
		}
		return null;
	}

	/*
	 * determina il valore di ulAssoluta (importo assoluto) per il titolo indicato.
	 */
	private double determinaULassoluteParteSelezionataPerTitolo(Richiesta54 richiesta54, String primoCodice, String secondoCodice,
	        String codiceCompleto) {

		double ulAssoluta = 0f;

		String codiceIsin = GestoreTitoli.getInstance().getIsin(codiceCompleto);
		TitoloISR titoloISR = GestoreIsr.getInstance().getTitoloIsr(codiceIsin);
		if (titoloISR != null) {
			// ctv del titolo nel ptf selezionato moltiplicato per la sua ul1y_perc
			titoloISR.calcolaMisureIsrTitolo(richiesta54.getParametriCalcolo());

			// Uses the title's value in the selected portfolio, not in ptfTest.
			return GestoreTitoli.getInstance().getCtvInPtfCodiceCatalogoCompleto(richiesta54.getPtfSelezionato(), primoCodice,
			        secondoCodice, codiceCompleto)
			        * titoloISR.getMisureIsrTitolo().getUl1y_perc();
		}
		return ulAssoluta;
	}

	/**
	 * determina l'emittente associato al titolo considerato
	 * @param codiceTitolo il codice del titolo considerato
	 * @return l'emittenteISR associato al titolo considerato
	 */
	private EmittenteISR getEmittente(String codiceTitolo) {
		// restituisco l'emittente passando il codice catalogo completo del titolo
		TitoloISR titoloISR = null;
		String codiceIsin = GestoreTitoli.getInstance().getIsin(codiceTitolo);
		titoloISR = GestoreIsr.getInstance().getTitoloIsr(codiceIsin);
		if (titoloISR != null)
			return titoloISR.getEmittente();
		return null;
	}

	/*
	 * determina la mappa ptfTest - array di Emittenti Isr del ptf di test
	 */
	private void determinaEmittentiPerPtfMap(PtfIsr ptfTest) {
		int numeroEmittentiPerPtfTest = getNumeroEmittentiPerPtfTest(ptfTest);
		if (numeroEmittentiPerPtfTest > 0) {
			EmittenteISR[] emittentiPerPtf = new EmittenteISR[numeroEmittentiPerPtfTest];
			String codicePtfTest = getPtfKey(ptfTest);
			if (codicePtfTest != null && ptfTest2EmittentiTitoliMap.get(codicePtfTest) != null) {
				Map<String, List<String>> emittenti2TitoliPerPtfMap = ptfTest2EmittentiTitoliMap.get(codicePtfTest);
				if (numeroEmittentiPerPtfTest == emittenti2TitoliPerPtfMap.size()) {
					int i = 0;
					// Array slot i follows the keySet order of the per-ptf map. The UL vectors and
					// the correlation matrix index emitters by this same order, so every vector
					// position i has to refer to the same emitter.
					for (String codiceEmittente : emittenti2TitoliPerPtfMap.keySet()) {
						if (i < emittentiPerPtf.length) {
							// The first title of the emitter is used only to look up the
							// EmittenteISR.
							String codiceTitolo = emittenti2TitoliPerPtfMap.get(codiceEmittente).get(0);
							emittentiPerPtf[i] = getEmittente(codiceTitolo);
						}
						i++;
					}
					emittentiPerPtfMap.put(codicePtfTest, emittentiPerPtf);
				}
			}
		}
	}

	/**
	 * determina la matrice di correlazioni di default per un determinato ptfTest
	 * @param ptfTest ptf di test
	 * @return la matrice di correlazioni di default per il ptf di test
	 */
	private double[][] getDefaultCorrelationMatrixPerPtfTest(PtfIsr ptfTest) {
		int numeroEmittentiPerPtfTest = getNumeroEmittentiPerPtfTest(ptfTest);
		if (numeroEmittentiPerPtfTest > 0) {
			EmittenteISR[] emittentiPerPtf = new EmittenteISR[numeroEmittentiPerPtfTest];
			double[][] defaultCorrelationMatrix = new double[numeroEmittentiPerPtfTest][numeroEmittentiPerPtfTest];
			String codicePtfTest = getPtfKey(ptfTest);
			if (codicePtfTest != null && ptfTest2EmittentiTitoliMap.get(codicePtfTest) != null) {
				Map<String, List<String>> emittenti2TitoliPerPtfMap = ptfTest2EmittentiTitoliMap.get(codicePtfTest);
				if (numeroEmittentiPerPtfTest == emittenti2TitoliPerPtfMap.size()) {
					int i = 0;
					// Same keySet walk as in determinaEmittentiPerPtfMap, so row/column j here
					// matches slot j of the vectors.
					for (String codiceEmittente : emittenti2TitoliPerPtfMap.keySet()) {
						if (i < emittentiPerPtf.length) {
							// prendo il primo titolo associato all'emittente, mi serve solo per identificare l'emittente
							String codiceTitolo = emittenti2TitoliPerPtfMap.get(codiceEmittente).get(0);
							emittentiPerPtf[i] = getEmittente(codiceTitolo);
						}
						i++;

					}
					for (int j = 0; j < defaultCorrelationMatrix.length; j++) {
						for (int k = 0; k < defaultCorrelationMatrix.length; k++) {
							if (j == k) {
								// Diagonal is 1; off-diagonal values come from CalcolatoreIsr with
								// correlation type "F".
								defaultCorrelationMatrix[j][k] = 1;
							} else {
								// tipo correlazione "F"
								defaultCorrelationMatrix[j][k] = CalcolatoreIsr.getDefaultCorrelationEmitt(emittentiPerPtf[j],
								        emittentiPerPtf[k], "F");
							}
						}
					}
				}
			}
			return defaultCorrelationMatrix;
		}
		// null when the ptf test has no title with an ISR emitter.
		return null;
	}

	/**
	 * determina il numero di emittenti presenti nel ptfTest relazionati ai titoli presenti nel ptfTest, aggiornando le tre
	 * mappe emittenti/titoli utilizzate in questa simulazione
	 * @param ptfTest ptf di test
	 * @return il numero di emittenti presenti nel ptfTest
	 */
	private int getNumeroEmittentiPerPtfTest(PtfIsr ptfTest) {
		// questa mappa contiene l'associazione di ogni emittente alla lista di titoli del ptfTest di quell'emittente, la
		// sua dimensione indica quanti emittenti sono presenti nel ptfTest
		Map<String, List<String>> emittenti2TitoliPerPtfMap = new HashMap<>();
		// Besides counting, this rebuilds the per-ptf map for the key on every call and adds any
		// new titles to the two global maps. Titles with no ISR data or no emitter id are left out
		// of the count.
		for (Object saldoObj : ptfTest.getSaldi()) {
			SaldoSuitability saldo = (SaldoSuitability) saldoObj;
			String codiceCompleto = saldo.getCodiceCompleto();

			// si considerano solo i titoli isr con emittente valorizzato
			String codiceIsin = GestoreTitoli.getInstance().getIsin(codiceCompleto);
			String codiceTitolo = codiceCompleto;
			TitoloISR titoloISR = GestoreIsr.getInstance().getTitoloIsr(codiceIsin);
			if (titoloISR != null && titoloISR.getEmittente() != null && titoloISR.getEmittente().getIdEmittente() != null) {
				String idEmittente = titoloISR.getEmittente().getIdEmittente();

				// determina se l'emittente e' gia stato trovato
				List<String> listaTitoliPerEmittenteGlobale = emittenti2TitoliGlobaleMap.get(idEmittente);
				if (listaTitoliPerEmittenteGlobale == null) {
					listaTitoliPerEmittenteGlobale = new ArrayList<>();
				}
				// A title is recorded globally only the first time it is seen, so its first
				// emitter association is kept.
				if (!titoli2EmittentiGlobaleMap.containsKey(codiceTitolo)) {
					listaTitoliPerEmittenteGlobale.add(codiceTitolo);
					emittenti2TitoliGlobaleMap.put(idEmittente, listaTitoliPerEmittenteGlobale);
					titoli2EmittentiGlobaleMap.put(codiceTitolo, idEmittente);
				}

				List<String> listaTitoliPerEmittentePerPtf = emittenti2TitoliPerPtfMap.get(idEmittente);
				if (listaTitoliPerEmittentePerPtf == null) {
					listaTitoliPerEmittentePerPtf = new ArrayList<>();
				}
				listaTitoliPerEmittentePerPtf.add(codiceTitolo);
				emittenti2TitoliPerPtfMap.put(idEmittente, listaTitoliPerEmittentePerPtf);
			}
		}
		String ptfKey = getPtfKey(ptfTest);
		if (ptfKey != null) {
			ptfTest2EmittentiTitoliMap.put(ptfKey, emittenti2TitoliPerPtfMap);
		}
		// num emittenti del ptfTest
		return emittenti2TitoliPerPtfMap.size();

	}

	/**
	 * @return the emittenti2TitoliGlobaleMap
	 */
	public Map<String, List<String>> getEmittenti2TitoliGlobaleMap() {
		return emittenti2TitoliGlobaleMap;
	}

	/**
	 * @param emittenti2TitoliGlobaleMap the emittenti2TitoliGlobaleMap to set
	 */
	public void setEmittenti2TitoliGlobaleMap(Map<String, List<String>> emittenti2TitoliGlobaleMap) {
		this.emittenti2TitoliGlobaleMap = emittenti2TitoliGlobaleMap;
	}

	/**
	 * @param titoli2EmittentiGlobaleMap the titoli2EmittentiGlobaleMap to set
	 */
	public void setTitoli2EmittentiGlobaleMap(Map<String, String> titoli2EmittentiGlobaleMap) {
		this.titoli2EmittentiGlobaleMap = titoli2EmittentiGlobaleMap;
	}

	/**
	 * @return the titoli2EmittentiGlobaleMap
	 */
	public Map<String, String> getTitoli2EmittentiGlobaleMap() {
		return titoli2EmittentiGlobaleMap;
	}

	/**
	 * @param ptfTest2EmittentiTitoliMap the ptfTest2EmittentiTitoliMap to set
	 */
	public void setPtfTest2EmittentiTitoliMap(Map<String, Map<String, List<String>>> ptfTest2EmittentiTitoliMap) {
		this.ptfTest2EmittentiTitoliMap = ptfTest2EmittentiTitoliMap;
	}

	/**
	 * @return the ptfTest2EmittentiTitoliMap
	 */
	public Map<String, Map<String, List<String>>> getPtfTest2EmittentiTitoliMap() {
		return ptfTest2EmittentiTitoliMap;
	}

	/**
	 * @param emittentiPerPtfMap the emittentiPerPtfMap to set
	 */
	public void setEmittentiPerPtfMap(Map<String, EmittenteISR[]> emittentiPerPtfMap) {
		this.emittentiPerPtfMap = emittentiPerPtfMap;
	}

	/**
	 * @return the emittentiPerPtfMap
	 */
	public Map<String, EmittenteISR[]> getEmittentiPerPtfMap() {
		return emittentiPerPtfMap;
	}

	/**
	 * @param esito the esito to set
	 */
	public void setEsito(int esito) {
		this.esito = esito;
	}

	/**
	 * @return the esito
	 */
	@Override
	public int getEsito() {
		return esito;
	}

}
