/*
 * Computes, for each candidate title in a request, the largest amount it can take from the free
 * investable amount without the portfolio's credit-risk unexpected loss passing a threshold, and
 * records an outcome code along the way. eseguiSimulazione screens each title. For titles exposed
 * to credit risk it solves a quadratic in the fraction of the free amount, whose A, B and C terms
 * are quadratic forms of per-issuer absolute UL vectors and an issuer default-correlation matrix.
 * These helpers share instance maps keyed by a portfolio key, and the maps persist across calls on
 * the same instance. determinaEmittentiPerPtfMap must fill its map before the vector builders run,
 * and getDelta ensures this.
 */
package it.eltavan.ppe.algoritmi.simulazioni;

import Jama.Matrix;

import it.eltavan.paaengine.pickingEngine.supplier.DatiOttimizzazione;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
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
import eltavan.riskEngine.suitabilityEngine.model.governance.ProfiloTolleranzaI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.utility.RiskEngineException;

/**
 * La simulazione comporta la soluzione di un problema di secondo grado.<br>
 * <br> Il vincolo di rispetto del rischio di credito&egrave; dal punto di vista
 * matematico un vincolo quadratico:<br> <br> {@code matriceAUL_k*UL_k <=
 * uL1y_perc_k^2}<br> <br> che consente di compartecipare pi&ugrave; titoli
 * sullo stesso emittente.
 * 
 * <br>Per stabilire se la simulazione &egrave; migliorativa si aggiunge al
 * portafoglio di test un titolo fittizio per l'importo libero e si confronta
 * il rischio di credito complessivo con la soglia del cliente.
 * 
 */
public class SimulazioneRischioCredito52 extends SimulazioneRichioCreditoAbstract implements SimulazioneI {

	private static final Logger	logger								= Logger
																			.getLogger(SimulazioneRischioCredito52.class);

	/**
	 * Maps each issuer id to every title code grouped under it by getNumeroEmittentiPerPtfTest,
	 * across all portfolios seen by this instance; a title is added only the first time it
	 * appears.
	 */
	private Map<String, List<String>>				emittenti2TitoliGlobaleMap		= new HashMap<>();
	/**
	 * Reverse of the previous map, from title code to issuer id; its keys decide whether a title
	 * is new to the global grouping.
	 */
	private Map<String, String>						titoli2EmittentiGlobaleMap		= new HashMap<>();
	/**
	 * Maps a portfolio key from getPtfKey to that portfolio's issuer-to-titles grouping; each
	 * getNumeroEmittentiPerPtfTest call rewrites it, and the issuer array and correlation matrix
	 * builders read it.
	 */
	private Map<String, Map<String, List<String>>>	ptfTest2EmittentiTitoliMap		= new HashMap<>();
	/**
	 * Maps a portfolio key to the issuer array whose positions index the UL vectors;
	 * determinaEmittentiPerPtfMap fills it, and both vector builders return null when the entry is
	 * missing.
	 */
	private Map<String, EmittenteISR[]>				emittentiPerPtfMap				= new HashMap<>();
	/**
	 * Outcome code: -1 before any run, reset to 2 at the start of eseguiSimulazione, then set to 1
	 * or 0 by each title that reaches the quadratic step.
	 */
	private int esito = -1;

	public static final String	codice								= "SIM_RISCHIO_CRT_52";

	/**
	 * Returns a map from title code to a cloned TitoloMassimoAllocabile carrying its maximum
	 * amount. Titles with no selectable info get no entry. The RCMIGL_52 control flag decides
	 * whether titles whose test portfolio breaks the client threshold are still sized, and those
	 * are then sized against the old portfolio's UL.
	 */
	@Override
	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio)
			throws RiskEngineException {
		Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<>();

		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();
		boolean migliorativaAbilitata = ((ParametriSuitability) GestoreSuitability
				.getInstance().getParametri(
						richiesta54.getParametriPicking().getBancaRete()))
				.getParametroControllo(
						"RCMIGL_52").isMigliorativoAbilitato();

		// This value survives only if no title reaches the quadratic step.
		setEsito(2);

		for (TitoloMassimoAllocabileI tit : richiesta54
				.getListaTitoliMassimoAllocabileDominio()) {
			// The clone, not the request's own entry, receives the computed maximum.
			TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile) tit).cloneMe();
			
			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54
					.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
			
			// Without selectable info there are no codes or lot sizes, so the title is skipped and
			// gets no entry in the result.
			if (infoTitoloSelezionabile == null) {
				continue;
			}
			
			String primoCodice = infoTitoloSelezionabile.getPrimoCodice();
			String secondoCodice = infoTitoloSelezionabile.getSecondoCodice();
			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
			String codiceTitolo = codiceCompleto;
			String codiceIsin = infoTitoloSelezionabile.getCodiceIsin();
			
			double ctvMaxTitolo = 0D;

			// Excluded titles start from 0 and still pass through the margin and lot rounding
			// below.
			if(richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto)) {
				// titolo escluso dal massimo allocabile del dominio
				titolo.setCtvMassimo(ctvMaxTitolo);
			}else {
					// A title whose minimum lot exceeds the additional investable amount keeps
					// ctvMaxTitolo at 0.
					if(infoTitoloSelezionabile.getLottoMinimoPerSimulazioni() <= richiesta54.getImportoInvestibileAggiuntivo()) {
											double importoInvestibileLibero = richiesta54.getImportoInvestibileLibero();
											// A title not exposed to credit risk can take the
											// whole free amount.
											if(!isTitoloEspostoRischioCredito(codiceIsin)) {
												ctvMaxTitolo = importoInvestibileLibero;
											}else {
												
												// la regola si applica solo se l'el del titolo rientra nella soglia del profilo
												double st_El1y 					= Double.NaN;	
												// The exposure check above just found an ISR record
												// for this same ISIN, and this branch relies on it.
												TitoloISR titoloISR = (GestoreIsr.getInstance().getTitoloIsr(codiceIsin)); 
												titoloISR.calcolaMisureIsrTitolo(richiesta54.getParametriCalcolo());
												if(titoloISR.getMisureIsrTitolo()!=null)
													st_El1y = titoloISR.getMisureIsrTitolo().getEl1y_perc()*100;
												ProfiloTolleranzaI profiloTolleranza = GestoreSuitability.getInstance().getParametri().getProfiloTolleranza(richiesta54.getParametriMifid().getRischio());
												double sogliaRCptf = profiloTolleranza.getSogliaRC();
												// If the title has no ISR measures, st_El1y stays
												// NaN and this comparison is false, so the title is
												// treated as within the threshold.
												boolean isEl1ySaldoFuoriSoglia =  	st_El1y > sogliaRCptf; 
												if(!isEl1ySaldoFuoriSoglia) {
												
													// This test portfolio's composition gives the
													// portfolio key used by every quadratic helper
													// below.
													PtfIsr ptfTest = richiesta54.getPtfTestDaPtfSelezionato(primoCodice, secondoCodice, codiceCompleto);
												
													try {
														// si aggiunge un titolo fittizio per l'importo libero e si calcola il rischio di credito complessivo
														PtfIsr ptfTestPerMisure = (PtfIsr) ptfTest.clone();
														// The fictitious title takes the free amount less
														// one minimum lot, never below zero: 10,000 free
														// with a 1,000 lot gives 9,000, while 500 free with
														// a 1,000 lot gives 0.
														double ctvTitoloFittizio = Math.max(0D, importoInvestibileLibero-infoTitoloSelezionabile.getLottoMinimoPerSimulazioni());
														double vr = GestorePPEUtils.getValoreRichiesta(PPEVariablesI.ISIN_FITTIZIO.getValue(), ctvTitoloFittizio, 0D);
														SaldoSuitability saldoTitoloFittizio = new SaldoSuitability(PPEVariablesI.ISIN_FITTIZIO.getValue(), ctvTitoloFittizio, 0D,(Double)vr, null, null);
														ptfTestPerMisure.add(saldoTitoloFittizio);
														// Measures are computed on the clone, so ptfTest,
														// which the quadratic helpers key on, keeps only its
														// own balances.
														ptfTestPerMisure.calcolaTutteMisureIsr(richiesta54.getParametriCalcolo(), 	GestoreIsr.getInstance().getTipologiaRaggruppamentoDefault());
													
														double ul1y_perc_ptfTestPerMisure = ptfTestPerMisure.getMisureIsrAggregazione().getUl1y_perc();
														double sogliaRischioCreditoClienteEl = getSogliaRischioCredito(richiesta54)/100D;
														double sogliaRischioCreditoClienteUl = DatiOttimizzazione.EL2UL(sogliaRischioCreditoClienteEl);
														// Both sides are UL fractions: the client threshold
														// is divided by 100 and converted with EL2UL first.
														// Migliorativa here means the test portfolio's UL is
														// above that threshold.
														boolean migliorativa =  ul1y_perc_ptfTestPerMisure > sogliaRischioCreditoClienteUl;
													
															// Non-migliorativa titles are always sized;
															// migliorativa ones are sized only when the
															// RCMIGL_52 flag is on, otherwise ctvMaxTitolo stays
															// 0.
															if((!migliorativa) || (migliorativa && migliorativaAbilitata)) {
																//forzo l'esito della richiesta alla prima richiesta in condizione di migliorativo (esito = 1), se non migliorativo forzo esito =0;
																int esito = (migliorativa && getEsito()!=0)?1:0;
																setEsito(esito);
																// delta is B squared minus 4AC for A·x² + B·x + C =
																// 0. Here x is the fraction of the test title's
																// free-amount UL vector that brings the portfolio's
																// correlated absolute UL to the threshold times the
																// total investable amount.
																double delta = getDelta(richiesta54, ptfTest, codiceTitolo,migliorativa);
																// When the test title adds no UL, A and B are both
																// 0, so delta is 0 and the title may take the whole
																// free amount. If delta is 0 but the title's UL is
																// nonzero, neither branch sets a value and the
																// amount stays 0.
																if(delta ==0 && determinaULassolutaTitoloTestPerEmittente(richiesta54, codiceTitolo)==0 ) {
																	ctvMaxTitolo = importoInvestibileLibero; 
																}else {
																	if(delta>0) {
																		// The larger root is a fraction of the free amount,
																		// so it is clamped into [0,1]: a root of 1.4 gives 1
																		// and a root of -0.2 gives 0.
																		double secondaSoluzione = getSecondaSoluzione(richiesta54, ptfTest,codiceTitolo,migliorativa);
																		double maxAllocabilePerc = Math.max(Math.min(secondaSoluzione,1d),0D); // massimo allocabile in % perch&egrave; &egrave; moltiplicato per l'importo libero
																		ctvMaxTitolo = Math.min(importoInvestibileLibero*maxAllocabilePerc, importoInvestibileLibero);
																	}
																} 
															}

													} catch (CloneNotSupportedException e) {
														// Cloning is the first step in the try, so if it
														// fails nothing else runs and the title keeps 0.
														e.printStackTrace();
													}
												}
											}
											
					}
			}

			// da moltiplicare per il margine di rischio, ma singolarmente
			ctvMaxTitolo = PPEVariablesI.MARGINE_MAX_INVESTIBILE_RISCHIO_CREDITO.doubleValue()*ctvMaxTitolo;

			// Rounds the amount to what whole minimum lots allow, using the title's selectable
			// info.
			double ctvMaxTitoloArrotondato = infoTitoloSelezionabile
			.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);

			double ctvMantengoPerRisposta = 0;

			titolo.setCtvMassimo(ctvMantengoPerRisposta
					+ ctvMaxTitoloArrotondato);

			logger.debug("SIM_RISCHIO_CRT_52 " + titolo.getCodice()
					+ " ctvMassimo: " + titolo.getCtvMassimo());

			// A later domain entry with the same code would overwrite this one.
			titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);
		}

		return titoloMassimoAllocabileMap;
	}

	@Override
	public String getCodice() {
		return codice;
	}

	/**
	 * True only when an ISR record exists for the ISIN and its counterparty-risk flag is 1; a
	 * missing record counts as not exposed.
	 */
	private boolean isTitoloEspostoRischioCredito(String codiceTitolo) {
		TitoloISR titoloISR = GestoreIsr.getInstance().getTitoloIsr(codiceTitolo);
		return titoloISR != null && titoloISR.getIsAttivoRischioControparte() == 1;
	}


	/**
	 * Larger root, (-B + sqrt(delta)) / (2A). Every term rebuilds its own vectors and matrix, and
	 * delta is recomputed here. The method is only called after delta was found positive.
	 */
	private double getSecondaSoluzione(Richiesta54 richiesta54,
			PtfIsr ptfTest,
			String codiceTitoloTest,
			boolean migliorativa) {
		return (-getTermineB(richiesta54, ptfTest,codiceTitoloTest) + Math.sqrt(getDelta(richiesta54, ptfTest,codiceTitoloTest,migliorativa))) / (2d*getTermineA(richiesta54, ptfTest,codiceTitoloTest));
	}
	
	
	/**
	 * Calls determinaEmittentiPerPtfMap first so emittentiPerPtfMap holds the issuer array for
	 * this portfolio key; without it both UL vector builders return null.
	 */
	private double getDelta(Richiesta54 richiesta54,
			PtfIsr ptfTest,
			String codiceTitoloTest,
			boolean migliorativa) {
		determinaEmittentiPerPtfMap(ptfTest);
		return Math.pow(getTermineB(richiesta54,ptfTest,codiceTitoloTest), 2) - 4*getTermineA(richiesta54, ptfTest,codiceTitoloTest)*getTermineC(richiesta54, ptfTest, codiceTitoloTest,migliorativa);
	}
	
	
	private double getTermineC(Richiesta54 richiesta54, PtfIsr ptfTest, String codiceTitoloTest, boolean migliorativa) {
		double[] ulAssolutaParteSelezionata = getULassoluteParteSelezionata(richiesta54,ptfTest);
		// Jama's array-and-row-count constructor packs the array as an n×1 column, so transpose
		// times R times column yields a 1×1 matrix.
		Matrix ulAssolutaParteSelezionataM = new Matrix(ulAssolutaParteSelezionata, ulAssolutaParteSelezionata.length);
		Matrix defaultCorrelationMatrix = new Matrix(getDefaultCorrelationMatrixPerPtfTest(ptfTest));
		Matrix result = ulAssolutaParteSelezionataM.transpose().times(defaultCorrelationMatrix).times(ulAssolutaParteSelezionataM); 
		return result.get(0, 0)- Math.pow(getSogliaRischioCreditoUL(richiesta54,migliorativa),2) * Math.pow(richiesta54.getParametriPicking().getImportoInvestibile(),2);
	}

	/**
	 * B = 2·sᵀRu, the cross term between the selected part s and the test title vector u, from
	 * expanding (s + x·u)ᵀR(s + x·u).
	 */
	private double getTermineB(Richiesta54 richiesta54, PtfIsr ptfTest, String codiceTitoloTest) {
		double[] ulAssolutaParteSelezionata = getULassoluteParteSelezionata(richiesta54,ptfTest);
		Matrix ulAssolutaParteSelezionataM = new Matrix(ulAssolutaParteSelezionata, ulAssolutaParteSelezionata.length);
		double[] ulAssolutaTitoloTest = getULassolutaTitoloTest(richiesta54,ptfTest,codiceTitoloTest);
		Matrix ulAssolutaTitoloTestM = new Matrix(ulAssolutaTitoloTest, ulAssolutaTitoloTest.length);
		Matrix defaultCorrelationMatrix = new Matrix(getDefaultCorrelationMatrixPerPtfTest(ptfTest));
		Matrix result = ulAssolutaParteSelezionataM.transpose().times(defaultCorrelationMatrix).times(ulAssolutaTitoloTestM); 
		return 2*result.get(0, 0);
	}

	/**
	 * A = uᵀRu, the correlated UL of the test title alone at the full free amount.
	 */
	private double getTermineA(Richiesta54 richiesta54, PtfIsr ptfTest, String codiceTitoloTest) {
		double[] ulAssolutaTitoloTest = getULassolutaTitoloTest(richiesta54,ptfTest,codiceTitoloTest);
		Matrix ulAssolutaTitoloTestM = new Matrix(ulAssolutaTitoloTest, ulAssolutaTitoloTest.length);
		Matrix defaultCorrelationMatrix = new Matrix(getDefaultCorrelationMatrixPerPtfTest(ptfTest));
		Matrix termineA  = ulAssolutaTitoloTestM.transpose().times(defaultCorrelationMatrix).times(ulAssolutaTitoloTestM);
		return termineA.get(0, 0);
	}

	/**
	 * The client threshold is converted from percent EL to a UL fraction. In migliorativa mode it
	 * is replaced by the old portfolio's aggregate ul1y_perc, so the title is sized to keep the UL
	 * the client already had.
	 */
	private double getSogliaRischioCreditoUL(Richiesta54 richiesta54, boolean migliorativa) {
		double uL1y_perc = DatiOttimizzazione.EL2UL(getSogliaRischioCredito(richiesta54)/100D);
		if(migliorativa) {
			PtfIsr ptfOld = richiesta54.getPtfOld();
			ptfOld.calcolaTutteMisureIsr(richiesta54.getParametriCalcolo(), GestoreIsr.getInstance().getTipologiaRaggruppamentoDefault());
			uL1y_perc = ptfOld.getMisureIsrAggregazione().getUl1y_perc();
		}
		return uL1y_perc;
	}

	/**
	 * Builds an order-independent key by sorting every balance's codiceCompleto with
	 * StringComparator and concatenating them, so portfolios with the same codes share the same
	 * map entries.
	 */
	private String getPtfKey(PtfIsr ptfTest) {
		List<String> listaCodiciTitoli = new ArrayList<String>();

		for (Object saldoObj : ptfTest.getSaldi()) {
			SaldoSuitability saldo = (SaldoSuitability) saldoObj;

			String codiceCompleto = saldo.getCodiceCompleto();
			listaCodiciTitoli.add(codiceCompleto);
		}
		Collections.sort(listaCodiciTitoli, new StringComparator()); 

		String key = new String();  
		for (String codice : listaCodiciTitoli) {
			key += codice;
		}

		return key;
	}

	/**
	 * Vettore con tutti 0 ad eccezione di dove inserisco il ul_1y dell'unico titolo del test 
	 * Si sostanzia in un da 1 a N con UL monetario  dell'emittente 
	 * @param richiesta54
	 * @param ptfTest
	 * @param codiceTitoloTest
	 * @return
	 */
	private double[] getULassolutaTitoloTest(Richiesta54 richiesta54,PtfIsr ptfTest,String codiceTitoloTest) {

		// Counting issuers also rewrites this portfolio's grouping in ptfTest2EmittentiTitoliMap.
		String codicePtfTest = getPtfKey(ptfTest);
		int numeroEmittentiPerPtfTest = getNumeroEmittentiPerPtfTest(ptfTest);

		// Returns null when the issuer array is missing or its length disagrees with the current
		// issuer count.
		if (codiceTitoloTest == null || codicePtfTest == null
				|| emittentiPerPtfMap.get(codicePtfTest) == null 
				|| numeroEmittentiPerPtfTest <=0
				|| numeroEmittentiPerPtfTest != emittentiPerPtfMap
						.get(codicePtfTest).length) {
			return null;
		}

		double[] ulAssolutaTitoloTest = new double[numeroEmittentiPerPtfTest];

		EmittenteISR[] emittenteISR = emittentiPerPtfMap.get(codicePtfTest);

		// Position i lines up with row i of the correlation matrix because both walk the issuer
		// keys of the same grouping. Only the test title's issuer gets a nonzero entry: with
		// issuers [E1, E2, E3] and the title on E2, the vector is [0, ul, 0].
		for (int i = 0; i < ulAssolutaTitoloTest.length; i++) {
			if (emittenteISR[i].getIdEmittente().equalsIgnoreCase(
					getEmittente(codiceTitoloTest).getIdEmittente())) {
				ulAssolutaTitoloTest[i] = determinaULassolutaTitoloTestPerEmittente(richiesta54,codiceTitoloTest);
			} else {
				ulAssolutaTitoloTest[i] = 0;
			}
		}

		return ulAssolutaTitoloTest;
	}

	/**
	 * Si sostanzia nell'ul_1y del titolo test moltiplicato per l'importo investibile libero,
	 * limitato all'importo libero stesso
	 * @param richiesta54
	 * @param codiceTitoloTest
	 * @return
	 */
	private double determinaULassolutaTitoloTestPerEmittente(Richiesta54 richiesta54,String codiceTitoloTest) {
		// Returns 0 when there is no ISR record or the total investable amount is not positive.
		double ulPerEmittente = 0d;
		String codiceIsin = GestoreTitoli.getInstance().getIsin(codiceTitoloTest);
		TitoloISR titoloISR = GestoreIsr.getInstance().getTitoloIsr(codiceIsin);

		if(titoloISR!=null && richiesta54.getParametriPicking().getImportoInvestibile()>0) {
			double importoInvestibileLibero = richiesta54.getImportoInvestibileLibero();
			titoloISR.calcolaMisureIsrTitolo(richiesta54.getParametriCalcolo());
			// Free amount times ul1y_perc, capped at the free amount: 10,000 free at 0.05 gives
			// 500.
			ulPerEmittente = Math.min(importoInvestibileLibero, richiesta54.getImportoInvestibileLibero()*titoloISR.getMisureIsrTitolo().getUl1y_perc());
		}
			
		
		return ulPerEmittente;
	}

	/**
	 * Vettore di parte_selezionata 
	 * Si sostanzia nei ul_1y monetari dei 1-n emittenti di parte_selezionata  
	 * @param richiesta54
	 * @param ptfTest
	 * @return
	 */
	private double[] getULassoluteParteSelezionata(Richiesta54 richiesta54,PtfIsr ptfTest) {

		String codicePtfTest = getPtfKey(ptfTest);
		int numeroEmittentiPerPtfTest = getNumeroEmittentiPerPtfTest(ptfTest);

		// All four checks must hold; otherwise the method returns null.
		if((codicePtfTest != null &&  
				emittentiPerPtfMap.get(codicePtfTest) != null &&
				numeroEmittentiPerPtfTest >0 &&
				numeroEmittentiPerPtfTest == emittentiPerPtfMap.get(codicePtfTest).length)) {

			double[] ulAssoluteParteSelezionata = new double[numeroEmittentiPerPtfTest];

			EmittenteISR[] emittenteISR = emittentiPerPtfMap.get(codicePtfTest);

			if(emittenteISR != null) {
				// Each balance adds ctv × ul1y_perc to its issuer's slot, so titles of one issuer
				// sum together. For example, 5,000 at 0.02 and 3,000 at 0.04 on E1 give 220.
				// Balances with no resolvable issuer add nothing.
				for (Object saldoObj : ptfTest.getSaldi()) {
					SaldoSuitability saldo = (SaldoSuitability) saldoObj;
					for (int i = 0; i < emittenteISR.length; i++) {
						EmittenteISR emittenteISRtitolo = getEmittente(saldo.getCodiceCompleto());
						if (emittenteISRtitolo != null
								&& emittenteISR[i].getIdEmittente()
								.equalsIgnoreCase(
										emittenteISRtitolo.getIdEmittente())) {
							ulAssoluteParteSelezionata[i] += determinaULassoluteParteSelezionataPerTitolo(richiesta54, saldo.getCodice(), saldo.getSecondoCodice(), saldo.getCodiceCompleto());
							// A balance belongs to one issuer, so the search stops at the first
							// match.
							break;
						}
					}
				}

				return ulAssoluteParteSelezionata;
			}
		}

		return null;
	}

	
	
	
	/**
	 * UL monetario del titolo nel portafoglio selezionato
	 * 
	 * @param richiesta54
	 * @param primoCodice
	 * @param secondoCodice
	 * @param codiceCompleto
	 * @return
	 */
	private double determinaULassoluteParteSelezionataPerTitolo(
			Richiesta54 richiesta54, String primoCodice, String secondoCodice,
			String codiceCompleto) {
		double ulAssoluta = 0d;
		// Uses the title's value in the selected portfolio times its ul1y_perc, and returns 0 when
		// there is no ISR record.
		String codiceIsin = GestoreTitoli.getInstance().getIsin(codiceCompleto);
		TitoloISR titoloISR = (GestoreIsr.getInstance().getTitoloIsr(codiceIsin));
		if(titoloISR != null) {
			titoloISR.calcolaMisureIsrTitolo(richiesta54.getParametriCalcolo());

			return GestoreTitoli.getInstance().getCtvInPtfCodiceCatalogoCompleto(richiesta54.getPtfSelezionato(), primoCodice, secondoCodice, codiceCompleto)*titoloISR.getMisureIsrTitolo().getUl1y_perc();
		}

		return ulAssoluta;
	}

	/**
	 * Resolves the code to an ISIN, then to its ISR record, and returns null when there is no
	 * record.
	 */
	private EmittenteISR getEmittente(String codiceTitolo) {

		TitoloISR titoloISR = null;
		String codiceIsin = GestoreTitoli.getInstance().getIsin(codiceTitolo);
		titoloISR = GestoreIsr.getInstance().getTitoloIsr(codiceIsin);
		if (titoloISR != null ) {

			return titoloISR.getEmittente();
		}

		return null;
	}

	/**
	 * Builds the issuer array from the grouping stored by getNumeroEmittentiPerPtfTest, resolving
	 * each issuer through its first title. It stores the array only when the stored grouping's
	 * size equals the fresh issuer count.
	 */
	private void determinaEmittentiPerPtfMap(PtfIsr ptfTest) {
		int numeroEmittentiPerPtfTest = getNumeroEmittentiPerPtfTest(ptfTest);
		if(numeroEmittentiPerPtfTest > 0) {
			EmittenteISR[] emittentiPerPtf = new EmittenteISR[numeroEmittentiPerPtfTest];

			String codicePtfTest =getPtfKey(ptfTest);
			if(codicePtfTest != null && ptfTest2EmittentiTitoliMap.get(codicePtfTest) != null) {
				Map<String, List<String>> emittenti2TitoliPerPtfMap =
						ptfTest2EmittentiTitoliMap.get(codicePtfTest);
				if(numeroEmittentiPerPtfTest == emittenti2TitoliPerPtfMap.size()) {
					Iterator<String> emittentiIterator = emittenti2TitoliPerPtfMap.keySet().iterator();
					int i = 0;
					while(emittentiIterator.hasNext()) {
						String codiceEmittente = emittentiIterator.next();
						if(i<emittentiPerPtf.length) {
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
	 * 
	 * Rho=1 sulla diagonale, quando si compara un emittente con se stesso (stesso indice K);
	 * fuori dalla diagonale la correlazione di default tra i due emittenti
	 * 
	 * @param ptfTest
	 * @return
	 */
	private double[][] getDefaultCorrelationMatrixPerPtfTest(PtfIsr ptfTest) {

		// Returns null when there is no issuer. If the stored grouping is missing or its size
		// disagrees, it returns the n×n array still all zeros.
		int numeroEmittentiPerPtfTest = getNumeroEmittentiPerPtfTest(ptfTest);

		if (numeroEmittentiPerPtfTest > 0) {

			EmittenteISR[] emittentiPerPtf = new EmittenteISR[numeroEmittentiPerPtfTest];
			double[][] defaultCorrelationMatrix = new double[numeroEmittentiPerPtfTest][numeroEmittentiPerPtfTest];

			String codicePtfTest = getPtfKey(ptfTest);
			if (codicePtfTest != null
					&& ptfTest2EmittentiTitoliMap.get(codicePtfTest) != null) {
				Map<String, List<String>> emittenti2TitoliPerPtfMap = ptfTest2EmittentiTitoliMap
						.get(codicePtfTest);
				if (numeroEmittentiPerPtfTest == emittenti2TitoliPerPtfMap
						.size()) {
					Iterator<String> emittentiIterator = emittenti2TitoliPerPtfMap
							.keySet().iterator();
					int i = 0;
					while (emittentiIterator.hasNext()) {
						String codiceEmittente = emittentiIterator
								.next();
						if (i < emittentiPerPtf.length) {
							String codiceTitolo = emittenti2TitoliPerPtfMap
									.get(codiceEmittente).get(0);
							emittentiPerPtf[i] = getEmittente(codiceTitolo);
						}
						i++;
					}

					// The diagonal is 1 because an issuer is fully correlated with itself;
					// off-diagonal cells come from CalcolatoreIsr.getDefaultCorrelationEmitt with
					// the "F" argument.
					for (int j = 0; j < defaultCorrelationMatrix.length; j++) {
						for (int k = 0; k < defaultCorrelationMatrix.length; k++) {
							if(j==k) {
								defaultCorrelationMatrix[j][k] = 1;
							}else {
								defaultCorrelationMatrix[j][k] = CalcolatoreIsr
										.getDefaultCorrelationEmitt(emittentiPerPtf[j],
												emittentiPerPtf[k],
												"F");
							}
						}
					}
				}
			}

			return defaultCorrelationMatrix;
		}

		return null;
	}

	/**
	 * Groups balances by issuer id and returns the count of distinct issuers: t1 and t2 on E1 plus
	 * t3 on E2 give {E1:[t1,t2], E2:[t3]} and 2. Balances lacking an ISR record, issuer or issuer
	 * id are skipped. The grouping replaces any earlier one under the portfolio key.
	 */
	private int getNumeroEmittentiPerPtfTest(PtfIsr ptfTest) {

		Map<String, List<String>> emittenti2TitoliPerPtfMap = new HashMap<String, List<String>>();

		for (Object saldoObj : ptfTest.getSaldi()) {
			SaldoSuitability saldo = (SaldoSuitability) saldoObj;

			String codiceCompleto = saldo.getCodiceCompleto();
			String codiceIsin = GestoreTitoli.getInstance().getIsin(codiceCompleto);
			String codiceTitolo = codiceCompleto;

			TitoloISR titoloISR = GestoreIsr.getInstance().getTitoloIsr(codiceIsin);
			if (titoloISR != null && titoloISR.getEmittente() != null &&
					titoloISR.getEmittente().getIdEmittente() != null) {
				String idEmittente = titoloISR.getEmittente().getIdEmittente();

				List<String> listaTitoliPerEmittenteGlobale = emittenti2TitoliGlobaleMap.get(idEmittente);

				if (listaTitoliPerEmittenteGlobale == null) {
					listaTitoliPerEmittenteGlobale = new ArrayList<String>();
				}
				// The global maps take a title only once, so global lists hold no duplicates
				// across portfolios, while the per-portfolio list is rebuilt on every call.
				if (!titoli2EmittentiGlobaleMap.containsKey(codiceTitolo)) {
					listaTitoliPerEmittenteGlobale.add(codiceTitolo);
					emittenti2TitoliGlobaleMap.put(idEmittente, listaTitoliPerEmittenteGlobale);
					titoli2EmittentiGlobaleMap.put(codiceTitolo, idEmittente);
				}

				List<String> listaTitoliPerEmittentePerPtf = emittenti2TitoliPerPtfMap.get(idEmittente);

				if (listaTitoliPerEmittentePerPtf == null) {
					listaTitoliPerEmittentePerPtf = new ArrayList<String>();
				}
				listaTitoliPerEmittentePerPtf.add(codiceTitolo);
				emittenti2TitoliPerPtfMap.put(idEmittente, listaTitoliPerEmittentePerPtf);
			}
		}

		String ptfKey = getPtfKey(ptfTest);
		if(ptfKey != null) {
			ptfTest2EmittentiTitoliMap.put(ptfKey, emittenti2TitoliPerPtfMap);
		}

		return emittenti2TitoliPerPtfMap.size();
	}

	/**
	 * These accessors return and replace the live shared maps, so anything set here is what the
	 * next simulation reads and extends.
	 */
	public Map<String, List<String>> getEmittenti2TitoliGlobaleMap() {
		return emittenti2TitoliGlobaleMap;
	}

	public void setEmittenti2TitoliGlobaleMap(
			Map<String, List<String>> emittenti2TitoliGlobaleMap) {
		this.emittenti2TitoliGlobaleMap = emittenti2TitoliGlobaleMap;
	}

	public void setTitoli2EmittentiGlobaleMap(
			Map<String, String> titoli2EmittentiGlobaleMap) {
		this.titoli2EmittentiGlobaleMap = titoli2EmittentiGlobaleMap;
	}

	public Map<String, String> getTitoli2EmittentiGlobaleMap() {
		return titoli2EmittentiGlobaleMap;
	}

	public void setPtfTest2EmittentiTitoliMap(
			Map<String, Map<String, List<String>>> ptfTest2EmittentiTitoliMap) {
		this.ptfTest2EmittentiTitoliMap = ptfTest2EmittentiTitoliMap;
	}

	public Map<String, Map<String, List<String>>> getPtfTest2EmittentiTitoliMap() {
		return ptfTest2EmittentiTitoliMap;
	}

	public void setEmittentiPerPtfMap(
			Map<String, EmittenteISR[]> emittentiPerPtfMap) {
		this.emittentiPerPtfMap = emittentiPerPtfMap;
	}

	public Map<String, EmittenteISR[]> getEmittentiPerPtfMap() {
		return emittentiPerPtfMap;
	}

	public void setEsito(int esito) {
		this.esito = esito;
	}

	/**
	 * eseguiSimulazione reads this inside its loop to choose each title's code, so after a run it
	 * holds the code left by the last sized title.
	 */
	@Override
	public int getEsito() {
		return esito;
	}

}
