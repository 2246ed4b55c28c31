/*
 * Computes, for each candidate security in the request's domain, the largest amount that may be
 * allocated to it under a counterparty credit risk limit, and returns the results keyed by
 * security code. eseguiSimulazione sorts each security into a branch: professional management and
 * non-exposed securities get the whole free amount, while excluded, blacklisted or too-small cases
 * get zero. Exposed securities first get a test portfolio with a fictitious position whose
 * unexpected loss (UL) decides whether the "migliorativa" threshold applies. They then get a
 * quadratic in the allocated fraction, built from issuer-level UL vectors and an issuer
 * default-correlation matrix. The helpers share instance maps keyed by the concatenated sorted
 * codes of a portfolio. getNumeroEmittentiPerPtfTest fills ptfTest2EmittentiTitoliMap,
 * determinaEmittentiPerPtfMap turns it into the issuer array read by the UL vectors, so getDelta
 * must run before the other quadratic terms for a portfolio.
 */
package it.eltavan.ppe.algoritmi.simulazioni;

import Jama.Matrix;

import it.eltavan.ppe.gestori.GestoreTitoli16;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;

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
import eltavan.riskEngine.ppe.model.InfoCritiche;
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
import eltavan.riskEngine.suitabilityEngine.supplier.check.impl.CheckGestione16;
import eltavan.utility.RiskEngineException;

/**
 *  Simulazioni di rischio di Controparte
 *  
 * Il rischio del portafoglio viene calcolato inserendo un titolo fittizio nel portafoglio di test.
 * 
 * Per gestione professionale da in output l'importo libero.
 * 
 * Se il titolo e' escluso dal dominio o in black list il massimo allocabile e' zero.
 * 
 * Senza opzione migliorativa deve rispettare la soglia UL di massimo rischio.
 * Se supera la soglia UL di massimo rischio il titolo puo' essere proposto solo se l'opzione migliorativa e' abilitata.
 *
 */
public class  SimulazioneRischioCredito16 extends SimulazioneRichioCreditoAbstract implements SimulazioneI{
	private static final Logger logger = Logger.getLogger(SimulazioneRischioCredito16.class);


	/**
	 * Issuer id to the security codes seen for it across every portfolio handled by this instance;
	 * each code is added once, guarded by titoli2EmittentiGlobaleMap.
	 */
	private Map<String, List<String>> emittenti2TitoliGlobaleMap = new HashMap<String, List<String>>();
	/**
	 * Security code to issuer id, filled alongside emittenti2TitoliGlobaleMap and used to skip
	 * codes already recorded.
	 */
	private Map<String, String> titoli2EmittentiGlobaleMap = new HashMap<String, String>();
	/**
	 * Portfolio key to that portfolio's issuer-to-codes map; replaced on every
	 * getNumeroEmittentiPerPtfTest call for the same key.
	 */
	private Map<String, Map<String,List<String>>> ptfTest2EmittentiTitoliMap = new HashMap<String, Map<String,List<String>>>();
	/**
	 * Portfolio key to the issuer array whose order defines the slots of the UL vectors; written
	 * only by determinaEmittentiPerPtfMap.
	 */
	private Map<String, EmittenteISR[]> emittentiPerPtfMap = new HashMap<>();
	
	/**
	 * Outcome of the last simulation: 2 means no exposed security reached the quadratic step, 1
	 * means only the improving threshold was used, 0 means the client threshold was used at least
	 * once.
	 */
	private int esito = -1;
	
	
	/** {@inheritDoc} */
	@Override
	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException {
		// Keyed by security code, so a code repeated in the domain list keeps only its last
		// result.
		Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<>();
		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();

		
		// Whether the bank network's RCMIGL_16 control lets a security exceed the client UL
		// threshold, as long as it does not worsen the current portfolio.
		boolean migliorativaAbilitata = ((ParametriSuitability) GestoreSuitability.getInstance().getParametri(richiesta54.getParametriPicking().getBancaRete()))
				.getParametroControllo("RCMIGL_16").isMigliorativoAbilitato();
		
		
		setEsito(2);
		GestoreTitoli16 gt = (GestoreTitoli16)GestoreTitoliAbstract.getInstance();
		
		for (TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio()) {
			// The allocation is written on the object returned by cloneMe, not on the request's
			// list entry.
			TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile)tit).cloneMe();
			
			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
			// Securities without selection info are left out of the result map entirely.
			if (infoTitoloSelezionabile == null) //Per sicurezza
				continue;
			
			String primoCodice = infoTitoloSelezionabile.getPrimoCodice();
			String secondoCodice = infoTitoloSelezionabile.getSecondoCodice();
			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
			String codiceTitolo = codiceCompleto;
			String codiceIsin = infoTitoloSelezionabile.getCodiceIsin();	

			InfoCritiche ic = infoTitoloSelezionabile.getInfoCritiche();
			// Missing critical info is treated the same as being blacklisted.
			boolean blkLst = (ic == null) || ic.isTitoloInBlackList();
			
			double ctvMaxTitolo = 0;			
			// Checked before exclusion and blacklist, so under professional management even an
			// excluded or blacklisted security receives the free amount.
			if (new CheckGestione16("SKIPALL").isGestioneProfessionale(richiesta54)){
				//Caso profili esenti da gestione
				ctvMaxTitolo = richiesta54.getImportoInvestibileLibero();//migliorativa a priori
			}else if((richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto)) || blkLst) {//titolo escluso dal dominio o in black list
				titolo.setCtvMassimo(ctvMaxTitolo);
			} else {
				double lottoMinimo = infoTitoloSelezionabile.getLottoMinimoPerSimulazioni();
				// When the minimum lot exceeds the additional investable amount, ctvMaxTitolo
				// stays 0.
				if (lottoMinimo <= richiesta54.getImportoInvestibileAggiuntivo()){ //Se non e` abbastanza capiente nemmeno per il lotto minimo, lo salto

					double importoInvestibileLibero = richiesta54.getImportoInvestibileLibero();
					if(!isTitoloEspostoRischioCredito(codiceIsin)){
						//migliorativa a priori
						ctvMaxTitolo = importoInvestibileLibero;
	
					} else {// gestione rischio controparte. esposto
						// The test portfolio is later passed to the quadratic terms; the original
						// and delta portfolios are merged into ptfSomma for the UL measurement.
						PtfIsr ptfTest = richiesta54.getPtfTestDaPtfSelezionato(primoCodice, secondoCodice, codiceCompleto);
						PtfIsr ptfOrig = richiesta54.determinaPtfOrigFullPerCheckSuitability(ptfTest, primoCodice, secondoCodice, codiceCompleto);
						PtfIsr ptfDelta = richiesta54.determinaPtfDeltaFullPerCheckSuitability(ptfTest, primoCodice, secondoCodice, codiceCompleto);
						PtfIsr ptfSomma = richiesta54.determinaPtfPerCheckSuitability(ptfOrig, ptfDelta);
						
						try {
							// The fictitious position is added to the clone, so ptfSomma itself is
							// not changed.
							PtfIsr ptfTestPerMisure = (PtfIsr)ptfSomma.clone();
							// The fictitious position takes the free amount minus one minimum lot,
							// floored at zero: free 10000 with lot 1000 gives 9000, free 500 with
							// lot 1000 gives 0.
							double ctvTitoloFittizio = Math.max(0, importoInvestibileLibero - lottoMinimo);
							double vr = GestorePPEUtils.getValoreRichiesta(PPEVariablesI.ISIN_FITTIZIO.getValue(), ctvTitoloFittizio, 0);
							SaldoSuitability saldoTitoloFittizio = gt.getSaldo(PPEVariablesI.ISIN_FITTIZIO.getValue()); 
							saldoTitoloFittizio.setCtv(ctvTitoloFittizio);
							saldoTitoloFittizio.setValoreRichiesta(vr);
							ptfTestPerMisure.add(saldoTitoloFittizio);
							ptfTestPerMisure.calcolaTutteMisureIsr(richiesta54.getParametriCalcolo(), GestoreIsr.getInstance().getTipologiaRaggruppamentoDefault());
							double ul1y_perc_ptfTestPerMisure = ptfTestPerMisure.getMisureIsrAggregazione().getUl1y_perc();
							
							double sogliaRischioCreditoClienteUl = (this.getSogliaRischioCredito(richiesta54))/100.0;

							// True when the portfolio with the fictitious position would exceed
							// the client threshold; this selects the current-portfolio UL as the
							// limit in getSogliaRischioCreditoUL.
							boolean migliorativa = ul1y_perc_ptfTestPerMisure > sogliaRischioCreditoClienteUl;
							
							if (logger.isDebugEnabled())
								logger.debug("migliorativa: "+ul1y_perc_ptfTestPerMisure+" > "+sogliaRischioCreditoClienteUl+" => "+migliorativa);

							// Same as "not migliorativa or migliorativaAbilitata": over the
							// threshold with the option disabled, the security keeps 0.
							if ((!migliorativa) || (migliorativa && migliorativaAbilitata)) {
								// Trace from 2: a migliorativa security sets 1, a later
								// non-migliorativa one sets 0, and any later migliorativa one
								// keeps 0 because getEsito() is already 0.
								int esito = ((migliorativa) &&(getEsito()!=0)) ? 1 : 0;
								setEsito(esito);
								// Called before getSecondaSoluzione so that emittentiPerPtfMap is
								// filled for this portfolio key; getSecondaSoluzione evaluates
								// getTermineB before its own getDelta.
								double delta = getDelta(richiesta54, ptfTest, codiceTitolo, migliorativa);
								// A negative delta, or a zero delta while the security has UL,
								// leaves ctvMaxTitolo at 0.
								if ((delta == 0) && (determinaULassolutaTitoloTestPerEmittente(richiesta54, codiceTitolo) == 0)){
									//caso delta = 0.
									ctvMaxTitolo = importoInvestibileLibero;
								}else if (delta>0){
									
									double secondaSoluzione = getSecondaSoluzione(richiesta54, ptfTest, codiceTitolo, migliorativa);
									
									//[0, 1]
									double maxAllocabilePerc = Math.max(Math.min(secondaSoluzione,1),0);
									// The root is a fraction of the free amount: free 10000 and a
									// root of 0.35 give 3500, and a root of 1.4 is clamped to 1,
									// giving 10000.
									ctvMaxTitolo =  Math.min(importoInvestibileLibero*maxAllocabilePerc,importoInvestibileLibero);
								}
							}
						} catch (CloneNotSupportedException e) {
							// On a clone failure the security keeps ctvMaxTitolo = 0.
							e.printStackTrace();
						}
					}
				}
			}
			
			//Applica al massimo il margine di investimento per il rischio di credito
			ctvMaxTitolo = PPEVariablesI.MARGINE_MAX_INVESTIBILE_RISCHIO_CREDITO.doubleValue() * ctvMaxTitolo;
			
			// The margin-scaled amount is brought to an amount compatible with the security's
			// minimum lots before being stored.
			double ctvMaxTitoloArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi (ctvMaxTitolo); //Arrotonda all'importo investibile che rispetti i lotti minimi
			double ctvMantengoPerRisposta = 0.0;
			titolo.setCtvMassimo(ctvMantengoPerRisposta+ctvMaxTitoloArrotondato);
			logger.debug(codice+" "+titolo.getCodice()+" ctvMassimo: "+titolo.getCtvMassimo());
			
			titoloMassimoAllocabileMap.put(titolo.getCodice(),titolo);
		}
		return  titoloMassimoAllocabileMap;
	}

	@Override
	public String getCodice() {
		return codice;
	}
	
	/**
	 * Identifies this simulation through getCodice and prefixes its debug lines.
	 */
	public static final String codice = "SIM_RISCHIO_CRT_16";	

	private boolean isTitoloEspostoRischioCredito(
			String codiceTitolo) {
		TitoloISR titoloISR = GestoreIsr.getInstance().getTitoloIsr(codiceTitolo);
		// Exposed only when ISR data exists and its counterparty flag is exactly 1; unknown
		// securities count as not exposed.
		return titoloISR != null && titoloISR.getIsAttivoRischioControparte()==1;
	}	
	
	
	/**
	 * Larger root of a·x²+b·x+c=0, where x is the fraction of the free amount; with a=4, b=2, c=-2
	 * it gives delta 36 and x=(-2+6)/8=0.5. A zero a gives a division by zero.
	 */
	private double getSecondaSoluzione(Richiesta54 richiesta54, PtfIsr ptfTest, String codiceTitoloTest, boolean migliorativa){
		return (-getTermineB(richiesta54, ptfTest, codiceTitoloTest) + Math
				.sqrt(getDelta(richiesta54, ptfTest, codiceTitoloTest, migliorativa))) / (2 * getTermineA(richiesta54, ptfTest, codiceTitoloTest));
		}
	/**
	 * The quadratic expands (s+x·t)ᵀR(s+x·t) = limit², with s the UL of the selected holdings per
	 * issuer, t the test security's UL and R the default correlation; determinaEmittentiPerPtfMap
	 * runs first so s and t have issuer slots.
	 */
	private double getDelta(Richiesta54 richiesta54, PtfIsr ptfTest, String codiceTitoloTest, boolean migliorativa){
		determinaEmittentiPerPtfMap(ptfTest);
		return Math.pow(getTermineB(richiesta54, ptfTest, codiceTitoloTest),2)
				-4*getTermineA(richiesta54, ptfTest, codiceTitoloTest)*getTermineC(richiesta54, ptfTest, codiceTitoloTest, migliorativa);
	}
	private double getTermineC(Richiesta54 richiesta54, PtfIsr ptfTest, String codiceTitoloTest, boolean migliorativa){
		
		
		double[] ulAssolutaParteSelezionata = getULassoluteParteSelezionata(richiesta54, ptfTest);
		Matrix ulAssolutaParteSelezionataM = new Matrix(ulAssolutaParteSelezionata,
				ulAssolutaParteSelezionata.length);
		Matrix defaultCorrelationMatrix = new Matrix(getDefaultCorrelationMatrixPerPtfTest(ptfTest));
		Matrix result = ulAssolutaParteSelezionataM.transpose().times(defaultCorrelationMatrix).times(ulAssolutaParteSelezionataM);
		
		// sᵀRs minus the squared limit times the squared investable amount: sᵀRs=1000000, limit
		// 0.02 and amount 40000 give c=1000000-640000=360000.
		double c = result.get(0, 0) - Math.pow(getSogliaRischioCreditoUL(richiesta54, migliorativa),2) * Math.pow(richiesta54.getParametriPicking().getImportoInvestibile(),2);
		logger.debug(codice+" "+codiceTitoloTest+" termine c: "+c);
		return c;
	}
	private double getTermineB(Richiesta54 richiesta54, PtfIsr ptfTest, String codiceTitoloTest){

		double[] ulAssolutaParteSelezionata = getULassoluteParteSelezionata(richiesta54, ptfTest);
		Matrix ulAssolutaParteSelezionataM = new Matrix(ulAssolutaParteSelezionata,
				ulAssolutaParteSelezionata.length);
		
		double[] ulAssolutaTitoloTest = getULassolutaTitoloTest(richiesta54, ptfTest, codiceTitoloTest);
		Matrix ulAssolutaTitoloTestM = new Matrix(ulAssolutaTitoloTest,
				ulAssolutaTitoloTest.length);

		Matrix defaultCorrelationMatrix = new Matrix(getDefaultCorrelationMatrixPerPtfTest(ptfTest));
		Matrix result = ulAssolutaParteSelezionataM.transpose().times(defaultCorrelationMatrix).times(ulAssolutaTitoloTestM);
		
		// The cross term appears twice in the expansion, hence the factor 2.
		double b = 2 * result.get(0, 0);
		logger.debug(codice+" "+codiceTitoloTest+" termine b: "+b);
		return b;
	}
	private double getTermineA(Richiesta54 richiesta54, PtfIsr ptfTest, String codiceTitoloTest){
		double[] ulAssolutaTitoloTest = getULassolutaTitoloTest(richiesta54, ptfTest, codiceTitoloTest);
		Matrix ulAssolutaTitoloTestM = new Matrix(ulAssolutaTitoloTest,
				ulAssolutaTitoloTest.length);

		Matrix defaultCorrelationMatrix = new Matrix(getDefaultCorrelationMatrixPerPtfTest(ptfTest));
		Matrix termineA = ulAssolutaTitoloTestM.transpose().times(defaultCorrelationMatrix).times(ulAssolutaTitoloTestM);
		
		double a = termineA.get(0, 0);
		logger.debug(codice+" "+codiceTitoloTest+" termine a: "+a);
		return a;
	}
	
	/**
	 * Recomputed on each call, so with migliorativa every getTermineC call recalculates the ISR
	 * measures of the current portfolio.
	 */
	private double getSogliaRischioCreditoUL(Richiesta54 richiesta54, boolean migliorativa) {
		//Soglia di rischio di controparte del cliente
		double uL1y_perc = (this.getSogliaRischioCredito(richiesta54))/100.0;

		//Con migliorativa la soglia e' l'UL del portafoglio attuale
		if(migliorativa){
			PtfIsr ptfOld = richiesta54.getPtfOld();
			ptfOld.calcolaTutteMisureIsr(richiesta54.getParametriCalcolo(), GestoreIsr.getInstance().getTipologiaRaggruppamentoDefault());
			uL1y_perc = ptfOld.getMisureIsrAggregazione().getUl1y_perc();
		}		
		
		return uL1y_perc;
	}

	/**
	 * Codes are sorted before concatenation so the same holdings in any order give the same key; a
	 * code held twice appears twice.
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
		for(String codice : listaCodiciTitoli)
			key+=codice;
		return key;
	}	
	
	
	
	
	/**
	 * Returns a vector over the portfolio's issuer slots holding the test security's UL at its
	 * issuer's slot and zero elsewhere, or null when the issuer array is missing or its length no
	 * longer matches the issuer count.
	 */
	private double[] getULassolutaTitoloTest(
			Richiesta54 richiesta54, PtfIsr ptfTest,
			String codiceTitoloTest) {
		String codicePtfTest = getPtfKey(ptfTest);
		// Besides counting, this call rewrites the stored issuer map for the portfolio key.
		int numeroEmittentiPerPtfTest = getNumeroEmittentiPerPtfTest(ptfTest);
		
		if (!(codiceTitoloTest==null||codicePtfTest==null||emittentiPerPtfMap.get(codicePtfTest)==null||numeroEmittentiPerPtfTest<=0||numeroEmittentiPerPtfTest!=emittentiPerPtfMap.get(codicePtfTest).length)){
			double ulAssolutaTitoloTest[] = new double[numeroEmittentiPerPtfTest];
			
			EmittenteISR[] emittenteISR=emittentiPerPtfMap.get(codicePtfTest);
			for (int i = 0; i<ulAssolutaTitoloTest.length;++i){
				if (emittenteISR[i].getIdEmittente().equalsIgnoreCase(getEmittente(codiceTitoloTest).getIdEmittente()))
					ulAssolutaTitoloTest[i] = determinaULassolutaTitoloTestPerEmittente(richiesta54, codiceTitoloTest);
				else
					ulAssolutaTitoloTest[i] = 0;
			}
			return ulAssolutaTitoloTest;
		}

		return null;

	}
	/**
	 * UL of investing the whole free amount in the security, capped at that amount: free 10000
	 * with ul1y_perc 0.03 gives 300. Returns 0 without ISR data or with a non-positive investable
	 * amount.
	 */
	private double determinaULassolutaTitoloTestPerEmittente(
			Richiesta54 richiesta54, String codiceTitoloTest) {
		double ulPerEmittente = 0;
		String codiceIsin = GestoreTitoli.getInstance().getIsin(codiceTitoloTest);
		
		TitoloISR titoloISR = GestoreIsr.getInstance().getTitoloIsr(codiceIsin);
		if (titoloISR!=null && richiesta54.getParametriPicking().getImportoInvestibile() > 0){
			double importoInvestibileLibero = richiesta54.getImportoInvestibileLibero();
			titoloISR.calcolaMisureIsrTitolo(richiesta54.getParametriCalcolo());
			ulPerEmittente =  Math.min(importoInvestibileLibero, richiesta54.getImportoInvestibileLibero() * titoloISR.getMisureIsrTitolo().getUl1y_perc());
		}
		return ulPerEmittente;
	}
	

	
	
	/**
	 * Sums the UL of each holding into the slot of its issuer, giving the s vector of the
	 * quadratic; null under the same consistency checks as getULassolutaTitoloTest.
	 */
	private double[] getULassoluteParteSelezionata(
			Richiesta54 richiesta54, PtfIsr ptfTest) {
		String codicePtfTest = getPtfKey(ptfTest);
		int numeroEmittentiPerPtfTest = getNumeroEmittentiPerPtfTest(ptfTest);
		
		if (!(codicePtfTest==null||emittentiPerPtfMap.get(codicePtfTest)==null||numeroEmittentiPerPtfTest<=0||numeroEmittentiPerPtfTest!=emittentiPerPtfMap.get(codicePtfTest).length))
		{
				double ulAssoluteParteSelezionata[] = new double[numeroEmittentiPerPtfTest];
				
				EmittenteISR[] emittenteISR=emittentiPerPtfMap.get(codicePtfTest);
				if (emittenteISR == null) return null;
				for (Object saldoObj : ptfTest.getSaldi()) {
					SaldoSuitability saldo = (SaldoSuitability) saldoObj;	
					for (int i = 0;i<emittenteISR.length;++i){
						EmittenteISR emittenteISRtitolo = getEmittente(saldo.getCodiceCompleto());
						// Holdings without a known issuer add nothing to any slot.
						if (emittenteISRtitolo == null) continue;
						if (emittenteISR[i].getIdEmittente().equalsIgnoreCase(emittenteISRtitolo.getIdEmittente())){
							ulAssoluteParteSelezionata[i]+=determinaULassoluteParteSelezionataPerTitolo(richiesta54, saldo.getCodice(),saldo.getSecondoCodice(),saldo.getCodiceCompleto());
							break; // il titolo puo' avere solo un emittente
						}
					}
				}				
				return ulAssoluteParteSelezionata;
		}
		return null;
	}
	/**
	 * Countervalue of the security in the selected portfolio times its one-year UL percentage:
	 * 20000 at 0.02 gives 400; 0 without ISR data.
	 */
	private double determinaULassoluteParteSelezionataPerTitolo(Richiesta54 richiesta54, String primoCodice, String secondoCodice, String codiceCompleto) {
		double ulAssoluta = 0;
		String codiceIsin = GestoreTitoli.getInstance().getIsin(codiceCompleto);

		TitoloISR titoloISR = GestoreIsr.getInstance().getTitoloIsr(codiceIsin);
		if (titoloISR!=null){
			titoloISR.calcolaMisureIsrTitolo(richiesta54.getParametriCalcolo());
			return GestoreTitoli.getInstance().getCtvInPtfCodiceCatalogoCompleto(richiesta54.getPtfSelezionato(), primoCodice,
					secondoCodice, codiceCompleto) * titoloISR.getMisureIsrTitolo().getUl1y_perc();
		}
		return ulAssoluta;
	}
	
	/**
	 * Null when the code has no ISR data.
	 */
	private EmittenteISR getEmittente(String codiceTitolo) {
		TitoloISR titoloISR = null;
		String codiceIsin = GestoreTitoli.getInstance().getIsin(codiceTitolo);
		{
			titoloISR = GestoreIsr.getInstance().getTitoloIsr(codiceIsin);
		}
		if (titoloISR!=null) return titoloISR.getEmittente();
		return null;
	}
	
	/**
	 * serve per non creare in un ptf emittenti con lo stesso codId
	 * @param ptfTest
	 */
	private void determinaEmittentiPerPtfMap(PtfIsr ptfTest){

		// Fills ptfTest2EmittentiTitoliMap for this key as a side effect; any early return below
		// leaves emittentiPerPtfMap as it was.
		int numeroEmittentiPerPtfTest = getNumeroEmittentiPerPtfTest(ptfTest);
		if(!(numeroEmittentiPerPtfTest>0)) return;
		
		EmittenteISR[] emittentiPerPtf = new EmittenteISR[numeroEmittentiPerPtfTest];
		String codicePtfTest = getPtfKey(ptfTest);
		
		if(codicePtfTest == null) return;
		if(ptfTest2EmittentiTitoliMap.get(codicePtfTest) == null) return;
		Map<String,List<String>>  emittenti2TitoliPerPtfMap = ptfTest2EmittentiTitoliMap.get(codicePtfTest);
		if (!(numeroEmittentiPerPtfTest == emittenti2TitoliPerPtfMap.size())) return;
		
		int i = 0;
		for (String codiceEmittente:emittenti2TitoliPerPtfMap.keySet()){
			if (i<emittentiPerPtf.length){
				// The issuer object is looked up through the first security listed for that
				// issuer, so each issuer id gets one slot.
				String codiceTitolo = emittenti2TitoliPerPtfMap.get(codiceEmittente).get(0);
				emittentiPerPtf [i]= getEmittente(codiceTitolo);		
			}
			++i;
		}
		
		emittentiPerPtfMap.put(codicePtfTest, emittentiPerPtf);
	}
		/**
		 * Builds the R matrix with 1 on the diagonal and pairwise issuer default correlations
		 * elsewhere, walking the stored issuer map the same way as determinaEmittentiPerPtfMap. A
		 * count mismatch leaves an all-zero matrix; no issuers gives null.
		 */
		private double[][] getDefaultCorrelationMatrixPerPtfTest(
				PtfIsr ptfTest) {
			int numeroEmittentiPerPtfTest = getNumeroEmittentiPerPtfTest(ptfTest);
			if (numeroEmittentiPerPtfTest>0){
				EmittenteISR[] emittentiPerPtf = new EmittenteISR[numeroEmittentiPerPtfTest];
				double[][] defaultCorrelationMatrix = new double[numeroEmittentiPerPtfTest][numeroEmittentiPerPtfTest];
				String codicePtfTest = getPtfKey(ptfTest);
				if ((codicePtfTest != null) && (ptfTest2EmittentiTitoliMap.get(codicePtfTest)!=null)){				
					Map<String,List<String>>  emittenti2TitoliPerPtfMap = ptfTest2EmittentiTitoliMap.get(codicePtfTest);
					if (numeroEmittentiPerPtfTest==emittenti2TitoliPerPtfMap.size()){
								int i = 0;
								for (String codiceEmittente:emittenti2TitoliPerPtfMap.keySet()){
									if (i<emittentiPerPtf.length){
										String codiceTitolo = emittenti2TitoliPerPtfMap.get(codiceEmittente).get(0);
										emittentiPerPtf [i]= getEmittente(codiceTitolo);
									}
									++i;
								}
								for (int j = 0; j < defaultCorrelationMatrix.length;++j)
									for (int k =0; k<defaultCorrelationMatrix.length; ++k){
											if (j==k) defaultCorrelationMatrix[j][k] = 1;
											else defaultCorrelationMatrix[j][k] = CalcolatoreIsr.getDefaultCorrelationEmitt(emittentiPerPtf[j], emittentiPerPtf[k],"F");
									}
					}
				}
				return defaultCorrelationMatrix;
			}
			return null;
		}	
		
		
		/**
		 * Counts the distinct issuer ids among holdings with ISR data and an issuer id. It also
		 * records each new code in the global maps and stores this portfolio's issuer-to-codes map
		 * under its key. A code held twice is listed twice for its issuer.
		 */
		private int getNumeroEmittentiPerPtfTest(
				PtfIsr ptfTest) {
			Map<String,List<String>>  emittenti2TitoliPerPtfMap = new HashMap<>();
			for (Object saldoObj : ptfTest.getSaldi()) {
				SaldoSuitability saldo = (SaldoSuitability) saldoObj;			
				String codiceCompleto = saldo.getCodiceCompleto();
				String codiceIsin = GestoreTitoli.getInstance().getIsin(codiceCompleto);
				String codiceTitolo = codiceCompleto;
				TitoloISR titoloISR = GestoreIsr.getInstance().getTitoloIsr(codiceIsin);
				if (titoloISR!=null && titoloISR.getEmittente() !=null && titoloISR.getEmittente().getIdEmittente()!=null){
					String idEmittente = titoloISR.getEmittente().getIdEmittente();
					
					//Globali
					List<String> listaTitoliPerEmittenteGlobale = emittenti2TitoliGlobaleMap.get(idEmittente);
					if (listaTitoliPerEmittenteGlobale == null)
						listaTitoliPerEmittenteGlobale = new ArrayList<>();
					if (!titoli2EmittentiGlobaleMap.containsKey(codiceTitolo)){
						listaTitoliPerEmittenteGlobale.add(codiceTitolo);
						emittenti2TitoliGlobaleMap.put(idEmittente,listaTitoliPerEmittenteGlobale);
						titoli2EmittentiGlobaleMap.put(codiceTitolo,idEmittente);
					}
					
					//Per ptfTest
					List<String> listaTitoliPerEmittentePerPtf = emittenti2TitoliPerPtfMap.get(idEmittente);
					if (listaTitoliPerEmittentePerPtf == null)
						listaTitoliPerEmittentePerPtf = new ArrayList<>();
					listaTitoliPerEmittentePerPtf.add(codiceTitolo);
					
					emittenti2TitoliPerPtfMap.put(idEmittente, listaTitoliPerEmittentePerPtf);
					
				}
			}
			String ptfKey = getPtfKey(ptfTest);
			if (ptfKey!=null)
				ptfTest2EmittentiTitoliMap.put(ptfKey, emittenti2TitoliPerPtfMap);
			return emittenti2TitoliPerPtfMap.size();
		}		
		
	
	//GETTERS AND SETTERS
		

		public Map<String, List<String>> getEmittenti2TitoliGlobaleMap() {
			return emittenti2TitoliGlobaleMap;
		}

		/**
		 * Replacing these maps changes the state the next simulation reads and extends.
		 */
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
		public void setEmittentiPerPtfMap(Map<String, EmittenteISR[]> emittentiPerPtfMap) {
			this.emittentiPerPtfMap = emittentiPerPtfMap;
		}
		public Map<String, EmittenteISR[]> getEmittentiPerPtfMap() {
			return emittentiPerPtfMap;
		}		
		
		/**
		 * Also written during eseguiSimulazione, so a value set here is overwritten by the next
		 * run.
		 */
		public void setEsito(int esito) {
			this.esito = esito;
		}		
		@Override
		public int getEsito() {
			return esito;
		}
}
