/*
 * Works out, for each candidate security in a request, the largest amount that can be invested in
 * it while the portfolio's credit-risk measure stays within a threshold. eseguiSimulazione walks
 * the candidate securities. It gives a zero cap to excluded or blacklisted ones and to those whose
 * minimum lot exceeds the additional investible amount. Securities without counterparty exposure
 * get the full free amount. For the rest, the cap comes from the positive root of a quadratic in
 * the invested fraction. The quadratic's terms are issuer-level unexpected-loss vectors combined
 * through a default-correlation matrix. The helpers share instance maps keyed by a portfolio key:
 * getNumeroEmittentiPerPtfTest fills the issuer/security maps, and determinaEmittentiPerPtfMap
 * (run from getDelta) builds the issuer array that the vector builders need, so getDelta must run
 * before the terms are used on their own.
 */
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
import eltavan.riskEngine.ppe.model.InfoCritiche;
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

public class SimulazioneRischioCredito13 extends  
SimulazioneRichioCreditoAbstract implements SimulazioneI{
		

	private static final Logger logger = Logger.getLogger( SimulazioneRischioCredito13.class );
	
	// strutture dati per la determinazione degli emittenti
	private Map<String,List<String>> emittenti2TitoliGlobaleMap = new HashMap<String, List<String>>();
	/**
	 * Maps each security code to its issuer id; getNumeroEmittentiPerPtfTest checks it so that a
	 * code enters the global issuer-to-securities map above only once, however many portfolios
	 * contain it.
	 */
	private Map<String,String> titoli2EmittentiGlobaleMap = new HashMap<String,String>();
	/**
	 * Keyed by getPtfKey; each value maps issuer id to the security codes of that portfolio, and
	 * is replaced with a freshly built map on every getNumeroEmittentiPerPtfTest call.
	 */
	private Map<String,Map<String, List<String>>> ptfTest2EmittentiTitoliMap = 
		new HashMap<String,Map<String, List<String>>>();
	/**
	 * Keyed by getPtfKey; the issuer array fixes which index each issuer takes in the UL vectors,
	 * and the helpers return null vectors until an entry exists for the portfolio.
	 */
	private Map<String,EmittenteISR[]> emittentiPerPtfMap = new HashMap<String, EmittenteISR[]>();	
	
	/**
	 * Starts at -1, so getEsito reports -1 until eseguiSimulazione has run.
	 */
	private int esito = -1;  //  1:  migliorativo soddisfacibile;   
	                         //  0:  non migliorativo soddisfacibile
	                         //  2:  insoddisfacibile
	
	public static final String codice = "SIM_RISCHIO_CRT_13"; 
	
	/**
	 * Returns a map keyed by security code whose values carry ctvMassimo; securities without
	 * selectable info are left out, and a repeated code keeps only its last entry.
	 */
	@Override
	public Map<String,? extends TitoloMassimoAllocabileI> eseguiSimulazione( Messaggio messaggio ) throws RiskEngineException {
		
		Map<String,TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();
		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta(); 

		// The RCMIGL_13 control of the network bank's suitability parameters decides whether a
		// security whose test portfolio is above the client UL threshold may still get a nonzero
		// cap.
		boolean migliorativaAbilitata = ((ParametriSuitability)GestoreSuitability.getInstance().getParametri(
				richiesta54.getParametriPicking().getBancaRete())).getParametroControllo("RCMIGL_13").isMigliorativoAbilitato();
		
		// Reset to unsatisfiable at each run; only a security that reaches the quadratic step
		// lowers it to 1 or 0.
		setEsito( 2 );
		for( TitoloMassimoAllocabileI tit: richiesta54.getListaTitoliMassimoAllocabileDominio() ) {
			
			// The object returned by cloneMe is the one that receives ctvMassimo and goes into the
			// result map.
			TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile)tit).cloneMe();
			
			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get( titolo.getCodice() );
			
			// No selectable info means no entry at all in the result, not a zero cap.
			if (infoTitoloSelezionabile==null) {				
				//TODO: traccia warning in questo caso!!
				continue;
			}
				
			String primoCodice = infoTitoloSelezionabile.getPrimoCodice();
			String secondoCodice = infoTitoloSelezionabile.getSecondoCodice();
			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
			String codiceTitolo = codiceCompleto;
			String codiceIsin = infoTitoloSelezionabile.getCodiceIsin();
			
			InfoCritiche ic = infoTitoloSelezionabile.getInfoCritiche();		
			
			// A missing InfoCritiche is handled like a blacklisted security.
			boolean blkLst = (ic==null || (ic!=null && ic.isTitoloInBlackList()));
		
			double ctvMaxTitolo = 0.0d;
			
			// The zero set here is later overwritten at the final setCtvMassimo call, which
			// receives the rounded result of this zero.
			if( richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto) ||
					blkLst){
				
				titolo.setCtvMassimo( ctvMaxTitolo );
			}
			else {
			
				// Controllo lotto minimo
				
				double lottoMinimo = infoTitoloSelezionabile.getLottoMinimoPerSimulazioni();
				
				// A minimum lot above the additional investible amount leaves ctvMaxTitolo at 0.
				if (lottoMinimo<=richiesta54.getImportoInvestibileAggiuntivo()) {
				
					// Se siamo arrivati fino a qui il titolo soddisfa tutti i requisiti
					// per poter essere considerato ai fini delle massimo allocabili
					
					double importoInvestibileLibero = richiesta54.getImportoInvestibileLibero();
					
					// Without an active counterparty-risk flag, credit risk places no limit, so
					// the whole free amount is allowed.
					if(!isTitoloEspostoRischioCredito( codiceIsin )) {
						
						ctvMaxTitolo = importoInvestibileLibero;
					}
					else {
						
						// NaN stays if no ISR measures exist; NaN > sogliaRCptf is false, so such
						// a holding counts as within threshold.
						double st_Ul1y_perc = Double.NaN;
						
						// isTitoloEspostoRischioCredito returned true for this same ISIN, so the
						// ISR record here is not null.
						TitoloISR titoloISR = GestoreIsr.getInstance().getTitoloIsr( codiceIsin );
						titoloISR.calcolaMisureIsrTitolo( richiesta54.getParametriCalcolo() );
						if( titoloISR.getMisureIsrTitolo() != null ) {
							// Scaled to percent to compare with the profile threshold, e.g. 0.012
							// becomes 1.2.
							st_Ul1y_perc = titoloISR.getMisureIsrTitolo().getUl1y_perc()*100;
						}
						// The tolerance profile is chosen by the MiFID risk level of the request.
						ProfiloTolleranzaI profiloTolleranza = GestoreSuitability.getInstance().getParametri().getProfiloTolleranza( 
								richiesta54.getParametriMifid().getRischio() );
						double sogliaRCptf = profiloTolleranza.getSogliaRC();
						boolean isUl1ySaldoInSoglia = !(st_Ul1y_perc > sogliaRCptf);
						
						PtfIsr ptfTest = richiesta54.getPtfTestDaPtfSelezionato(primoCodice, secondoCodice, codiceCompleto);
						
						PtfIsr ptfOrig = richiesta54.determinaPtfOrigFullPerCheckSuitability(
								ptfTest, primoCodice, secondoCodice, codiceCompleto);
						
						PtfIsr ptfDelta = richiesta54.determinaPtfDeltaFullPerCheckSuitability(
								ptfTest, primoCodice, secondoCodice, codiceCompleto);
						PtfIsr ptfSomma = richiesta54.determinaPtfPerCheckSuitability(ptfOrig, ptfDelta);
						
						PtfIsr ptfTestPerMisure;
						
						try {
							
							// The fictitious holding is added to the clone, so ptfSomma is not
							// changed by this test.
							ptfTestPerMisure = (PtfIsr)ptfSomma.clone();

							// The fictitious holding takes the free amount minus one minimum lot,
							// floored at zero: free 10000 and lot 1000 give 9000; a lot of 12000
							// gives 0.
							double ctvTitoloFittizio = Math.max(0.0d,importoInvestibileLibero-lottoMinimo);				
							double vr = GestorePPEUtils.getValoreRichiesta( PPEVariablesI.ISIN_FITTIZIO.getValue(), 
									ctvTitoloFittizio , 0.0d ); 
							SaldoSuitability saldoTitoloFittizio = new SaldoSuitability( 
									PPEVariablesI.ISIN_FITTIZIO.getValue(), ctvTitoloFittizio,0.0d, 
									Double.valueOf( vr ), null,  
									null);

							ptfTestPerMisure.add(saldoTitoloFittizio);
							ptfTestPerMisure.calcolaTutteMisureIsr( 
									richiesta54.getParametriCalcolo(), GestoreIsr.getInstance().getTipologiaRaggruppamentoDefault() );

							
							double ul1y_perc_ptfTestPerMisure = ptfTestPerMisure.getMisureIsrAggregazione().getUl1y_perc();
							
							// The client threshold, held as a percent, becomes a fraction and is
							// mapped through EL2UL onto the same UL scale as the portfolio
							// measure.
							double sogliaRischioCreditoClienteUl = DatiOttimizzazione.EL2UL(getSogliaRischioCredito(richiesta54)/100d);
							
							// migliorativa is true when the test portfolio, fictitious holding
							// included, exceeds the client UL threshold.
							boolean migliorativa = ul1y_perc_ptfTestPerMisure > sogliaRischioCreditoClienteUl;
							

							if (logger.isDebugEnabled()) {
								logger.debug("----------------- Ptf teorico di test rischio credito: -------------------- ");
								// Debug-only dump of each holding of the test portfolio.
								for(SaldoSuitability s: (List<SaldoSuitability>)(List)ptfTestPerMisure.getSaldi()) {

									logger.debug(
											s.getCodiceCompleto()+": "+
											"ctv="+s.getCtv()+", "+
											"qta="+s.getQuantita()+", "+
											"vr="+s.getValoreRichiesta()+", "+
											"vesp="+s.getValoreEsp()+", "+
											"vpv="+s.getValorePv());
								}
							}					
						
							// Only tolerance thresholds below K*100 from getMaxK go through the
							// quadratic; otherwise a non-migliorativa case gets the full amount
							// and a migliorativa one keeps 0.
							if(sogliaRCptf < getMaxK()) {				
								// Equivalent to !migliorativa || migliorativaAbilitata.
								if (!migliorativa || (migliorativa && (migliorativaAbilitata))) {
									// Once any security sets 0, later ones keep 0; the result
									// stays 1 only if every security reaching this point is
									// migliorativa.
									int esito = (migliorativa && getEsito()!=0 ? 1 : 0);
									setEsito( esito );
									
									// Besides computing b²-4ac, getDelta fills emittentiPerPtfMap
									// for this test portfolio, which getSecondaSoluzione's terms
									// read.
									double delta = getDelta( richiesta54, ptfTest, codiceTitolo, migliorativa );
									// A zero discriminant with zero UL for the tested security
									// means it adds no credit risk, so the full free amount is
									// allowed; a negative delta, or zero delta with nonzero UL,
									// leaves 0.
									if (delta==0.0d && (determinaULassolutaTitoloTestPerEmittente(richiesta54, codiceTitolo)==0.0d)) {
										ctvMaxTitolo = importoInvestibileLibero;
									}
									else if( delta > 0.0d ) {
										// The root is the invested fraction, clamped to [0,1];
										// e.g. a=4, b=2, c=-2 give delta 36 and root (-2+6)/8 =
										// 0.5, so half the free amount.
										double secondaSoluzione = getSecondaSoluzione(richiesta54, ptfTest, codiceTitolo, migliorativa);
										double maxAllocabilePerc = Math.max(Math.min(secondaSoluzione, 1.0d), 0.0d);
										
										ctvMaxTitolo = Math.min(importoInvestibileLibero * maxAllocabilePerc, importoInvestibileLibero);
									}
									// in caso di migliorativa devo rispettare il vincolo in pv
									if (migliorativa && !isUl1ySaldoInSoglia) {
										ctvMaxTitolo = 0.0d;
									}
								}
							}
							else if (!migliorativa) {
								ctvMaxTitolo = importoInvestibileLibero;
							}
						} catch (CloneNotSupportedException e) {
							// If cloning fails, the stack trace is printed and ctvMaxTitolo stays
							// at its current value, 0.
							e.printStackTrace();
						}	
					}
				}
			}
			
			// applico la percentuale per avere un margine di sicurezza alla soluzione
			ctvMaxTitolo = PPEVariablesI.MARGINE_MAX_INVESTIBILE_RISCHIO_CREDITO.doubleValue()*ctvMaxTitolo;
			
			// The margin-reduced amount is adjusted to a value compatible with the security's
			// minimum lots.
			double ctvMaxTitoloArrotondato = 
				infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo); 
			
			double ctvMantengoPerRisposta = 0.0d;	
			
			// ctvMantengoPerRisposta is always 0, so the cap is the rounded value alone.
			titolo.setCtvMassimo((ctvMantengoPerRisposta+ctvMaxTitoloArrotondato));
			
			logger.debug( "SIM_RISCHIO_CRT_13 "+titolo.getCodice()+" ctvMassimo: "+titolo.getCtvMassimo()  );			
			
			titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);
			
		}
		
		return titoloMassimoAllocabileMap;
	}
			
	@Override
	public String getCodice() {
		return codice;
	}
		
	/**
	 * Callers pass an ISIN; true only when an ISR record exists and its counterparty-risk flag
	 * equals 1.
	 */
	private boolean isTitoloEspostoRischioCredito( String codiceTitolo ){
		
		TitoloISR titoloISR = GestoreIsr.getInstance().getTitoloIsr( codiceTitolo );
		return (titoloISR != null && titoloISR.getIsAttivoRischioControparte() == 1);		
	}
		
	/**
	 * Positive root (-b + sqrt(delta)) / 2a of a·x² + b·x + c = 0, where x is the fraction of the
	 * free amount given to the tested security; getDelta is evaluated again here, rebuilding the
	 * issuer maps.
	 */
	private double getSecondaSoluzione( Richiesta54 richiesta54, 
			PtfIsr ptfTest, String codiceTitoloTest, boolean migliorativa) {

		return (-getTermineB(richiesta54, ptfTest, codiceTitoloTest)+
				Math.sqrt(getDelta(richiesta54, ptfTest, codiceTitoloTest, migliorativa)))/
				(2d*getTermineA(richiesta54, ptfTest, codiceTitoloTest));
	}
	
	/**
	 * Calls determinaEmittentiPerPtfMap first so the issuer array exists for this portfolio key
	 * before the term helpers read it.
	 */
	private double getDelta( Richiesta54 richiesta54, 
			PtfIsr ptfTest, String codiceTitoloTest, boolean migliorativa) {
		
		determinaEmittentiPerPtfMap( ptfTest );
		return Math.pow(getTermineB(richiesta54, ptfTest, codiceTitoloTest),2) - 
		4d*getTermineA(richiesta54, ptfTest, codiceTitoloTest)*getTermineC(richiesta54, ptfTest, codiceTitoloTest, migliorativa);
		
	}		
			
	/**
	 * Quadratic form u'Ru of the selected part's issuer UL vector, minus (threshold UL ×
	 * investible amount)². E.g. u=[300], R=[1], threshold 0.02, amount 10000 give 90000 - 40000 =
	 * 50000.
	 */
	private double getTermineC( Richiesta54 richiesta54, 
			PtfIsr ptfTest, String codiceTitoloTest,boolean migliorativa ) {

		double[] ulAssolutaParteSelezionata = getULassoluteParteSelezionata( richiesta54, ptfTest );			
		Matrix ulAssolutaParteSelezionataM = new Matrix( 
				ulAssolutaParteSelezionata, ulAssolutaParteSelezionata.length );
		
		Matrix defaultCorrelationMatrix  = new Matrix(
				this.getDefaultCorrelationMatrixPerPtfTest( ptfTest ));
		
		Matrix result = ulAssolutaParteSelezionataM.transpose().times(defaultCorrelationMatrix).times(ulAssolutaParteSelezionataM);
		
		return result.get(0,0) - Math.pow(getSogliaRischioCreditoUL(richiesta54, migliorativa),2) * 
			Math.pow(richiesta54.getParametriPicking().getImportoInvestibile(),2);
		
	}
	
		
	/**
	 * Cross term 2·u'R·t between the selected-part vector u and the tested-security vector t; with
	 * a and c this expands (u+x·t)'R(u+x·t) = limit².
	 */
	private double getTermineB( Richiesta54 richiesta54, 
			PtfIsr ptfTest, String codiceTitoloTest ){
				
		double[] ulAssolutaParteSelezionata = 
			getULassoluteParteSelezionata( richiesta54, ptfTest );			
		Matrix ulAssolutaParteSelezionataM = new Matrix( 
				ulAssolutaParteSelezionata, ulAssolutaParteSelezionata.length );
		
		double[] ulAssolutaTitoloTest = getULassolutaTitoloTest( 
				richiesta54, ptfTest, codiceTitoloTest );
		
		Matrix ulAssolutaTitoloTestM = new Matrix( 
				ulAssolutaTitoloTest, ulAssolutaTitoloTest.length );
		
		Matrix defaultCorrelationMatrix  = new Matrix(
			this.getDefaultCorrelationMatrixPerPtfTest( ptfTest ));
		Matrix result = ulAssolutaParteSelezionataM.transpose().times(defaultCorrelationMatrix).times(ulAssolutaTitoloTestM);

		return 2d*result.get(0,0);
		
	}
	

	/**
	 * t'R·t for the tested-security vector, whose only nonzero entry sits at its issuer's index.
	 */
	private double getTermineA( Richiesta54 richiesta54, 
			PtfIsr ptfTest, String codiceTitoloTest ){
		
		double[] ulAssolutaTitoloTest = getULassolutaTitoloTest( 
				richiesta54,	ptfTest, codiceTitoloTest );
		
		Matrix ulAssolutaTitoloTestM = new Matrix( ulAssolutaTitoloTest, ulAssolutaTitoloTest.length );
		
		Matrix defaultCorrelationMatrix  = new Matrix(
				this.getDefaultCorrelationMatrixPerPtfTest( ptfTest ));
		
		Matrix termineA = ulAssolutaTitoloTestM.transpose().times(defaultCorrelationMatrix).times(ulAssolutaTitoloTestM);

		return termineA.get(0,0);				
	}

	
	/**
	 * K = (lgd² + σ²)/lgd from the ISR feed, as a percent; lgd 0.45 and σ 0.2 give
	 * (0.2025+0.04)/0.45 ≈ 0.5389, so 53.89.
	 */
	private double getMaxK(){
		
		double lgd = GestoreIsr.getInstance().getParametroFeed().getLgd();
		double sigmaLgd = GestoreIsr.getInstance().getParametroFeed().getSigmaLgd();
		double K = (lgd*lgd+sigmaLgd*sigmaLgd)/lgd; 					
		return K*100d;		
		
	}

	/**
	 * In the migliorativa case, the client threshold is replaced by the old portfolio's own UL%,
	 * after its ISR measures are recomputed.
	 */
	private double getSogliaRischioCreditoUL( Richiesta54 richiesta54, boolean migliorativa ) {
		
		double uL1y_perc = DatiOttimizzazione.EL2UL(getSogliaRischioCredito(richiesta54)/100d);
		if (migliorativa) {
			PtfIsr ptfOld = richiesta54.getPtfOld();
			ptfOld.calcolaTutteMisureIsr( richiesta54.getParametriCalcolo(), 
					GestoreIsr.getInstance().getTipologiaRaggruppamentoDefault() );
			uL1y_perc = ptfOld.getMisureIsrAggregazione().getUl1y_perc();
		}
		
		return uL1y_perc;
	}
	
	/**
	 * Full codes are sorted before concatenation, so the same holdings in any order give the same
	 * key; an empty portfolio gives an empty string, never null.
	 */
	private String getPtfKey( PtfIsr ptfTest ){
		
		List<String> listaCodiciTitoli = new ArrayList<String>();
		for( SaldoSuitability saldo: (List<SaldoSuitability>)(List)ptfTest.getSaldi() ){
			String codiceCompleto = saldo.getCodiceCompleto();
			listaCodiciTitoli.add( codiceCompleto );			
		}
		Collections.sort( listaCodiciTitoli, new StringComparator() );
		
		
		String key = new String();
		for( String codice: listaCodiciTitoli ){
			key+= codice;
		}
		
		return key;
	}
	
	/**
	 * One entry per issuer, in emittentiPerPtfMap order. Only the tested security's issuer gets a
	 * value; the array is null if no issuer array is stored for the key or the issuer count has
	 * changed.
	 */
	private double[] getULassolutaTitoloTest(Richiesta54 richiesta54, PtfIsr ptfTest, String codiceTitoloTest) {
	
		double [] ulAssolutaTitoloTest = null;
		String codicePtfTest = getPtfKey( ptfTest );
		int numeroEmittentiPerPtfTest = getNumeroEmittentiPerPtfTest(ptfTest);
					
		if(codiceTitoloTest!=null && codicePtfTest!=null && emittentiPerPtfMap.get(codicePtfTest)!=null && 
				numeroEmittentiPerPtfTest>0 && numeroEmittentiPerPtfTest==emittentiPerPtfMap.get(codicePtfTest).length) {

			ulAssolutaTitoloTest = new double[numeroEmittentiPerPtfTest];  
			
			EmittenteISR[] emittenteISR = emittentiPerPtfMap.get( codicePtfTest );
			for(int i=0; i<ulAssolutaTitoloTest.length; i++) {
				
				if(emittenteISR[i].getIdEmittente().equalsIgnoreCase(getEmittente(codiceTitoloTest).getIdEmittente())) {
					
					ulAssolutaTitoloTest[i] = determinaULassolutaTitoloTestPerEmittente(richiesta54, codiceTitoloTest);
				} else {
					ulAssolutaTitoloTest[i] = 0.0d;					
				}
			}
		}
		
		return ulAssolutaTitoloTest;
	}	
					
	/**
	 * Free amount × the security's UL%, capped at the free amount; e.g. 10000 × 0.03 = 300.
	 * Returns 0 without an ISR record or with a non-positive investible amount.
	 */
	private double determinaULassolutaTitoloTestPerEmittente(Richiesta54 richiesta54, String codiceTitoloTest) {
		
		double ulPerEmittente = 0.0d;
		
		String codiceIsin = GestoreTitoli.getInstance().getIsin( codiceTitoloTest );
		TitoloISR titoloISR =  GestoreIsr.getInstance().getTitoloIsr( codiceIsin );	
		
		if( (titoloISR != null) && (richiesta54.getParametriPicking().getImportoInvestibile() > 0.0d) ) {

			double importoInvestibileLibero = richiesta54.getImportoInvestibileLibero();
			
			titoloISR.calcolaMisureIsrTitolo( richiesta54.getParametriCalcolo() );						
						
			ulPerEmittente = Math.min(importoInvestibileLibero,richiesta54.getImportoInvestibileLibero() * titoloISR.getMisureIsrTitolo().getUl1y_perc());
		}
		return ulPerEmittente;	
	}
	
	/**
	 * Sums each holding's absolute UL into its issuer's slot; the break stops at the first
	 * matching slot, and holdings without an issuer add nothing.
	 */
	private double[] getULassoluteParteSelezionata(Richiesta54 richiesta54, PtfIsr ptfTest) {

		double[] ulAssoluteParteSelezionata = null;
		String codicePtfTest = getPtfKey( ptfTest );
		int numeroEmittentiPerPtfTest = getNumeroEmittentiPerPtfTest(ptfTest);
		if(codicePtfTest!=null && emittentiPerPtfMap.get(codicePtfTest)!=null && numeroEmittentiPerPtfTest>0 && 
				numeroEmittentiPerPtfTest==emittentiPerPtfMap.get(codicePtfTest).length) {

			ulAssoluteParteSelezionata = new double[numeroEmittentiPerPtfTest];  			
			EmittenteISR[] emittenteISR = emittentiPerPtfMap.get( codicePtfTest );
			
			if(emittenteISR!=null) {

				for( SaldoSuitability saldo: (List<SaldoSuitability>)(List)ptfTest.getSaldi() ) {
					for(int i=0; i<emittenteISR.length; i++) {

						EmittenteISR emittenteISRtitolo = getEmittente(saldo.getCodiceCompleto()); 
						if(emittenteISRtitolo!=null && emittenteISR[i].getIdEmittente().equalsIgnoreCase(emittenteISRtitolo.getIdEmittente())) {							
							ulAssoluteParteSelezionata[i] += determinaULassoluteParteSelezionataPerTitolo(
									richiesta54, saldo.getCodice(), saldo.getSecondoCodice(), saldo.getCodiceCompleto());
							
							break;
						}
					}
				}	
			}
		}		
		
		return ulAssoluteParteSelezionata;
	}		
	
	
	
	/**
	 * Countervalue of the code in the selected portfolio times its UL%; 0 without an ISR record.
	 */
	private double determinaULassoluteParteSelezionataPerTitolo(Richiesta54 richiesta54,
			String primoCodice, String secondoCodice, String codiceCompleto) {
		
		double ulAssoluta = 0.0d;
		String codiceIsin = GestoreTitoli.getInstance().getIsin( codiceCompleto );
	
		TitoloISR titoloISR =  GestoreIsr.getInstance().getTitoloIsr( codiceIsin );
		
		if (titoloISR!=null) {
			
			titoloISR.calcolaMisureIsrTitolo( richiesta54.getParametriCalcolo() );
			
			return 
				GestoreTitoli.getInstance().getCtvInPtfCodiceCatalogoCompleto( 
						richiesta54.getPtfSelezionato(), primoCodice, secondoCodice, codiceCompleto )
						*titoloISR.getMisureIsrTitolo().getUl1y_perc();
		
		}

		return ulAssoluta;		
		
	}
					
	/**
	 * Null when the code has no ISR record.
	 */
	private EmittenteISR getEmittente( String codiceTitolo ){
		
		TitoloISR titoloISR = null;
		String codiceIsin = GestoreTitoli.getInstance().getIsin( codiceTitolo );
		
			titoloISR =  GestoreIsr.getInstance().getTitoloIsr( codiceIsin );			
			
			if( titoloISR != null ) {				
				return titoloISR.getEmittente();				
			}
			
		return null;
	}					

	/**
	 * Each issuer is represented by the first security in its list; array order follows the keySet
	 * walk of the stored per-portfolio map, the same walk the correlation matrix uses.
	 */
	private void determinaEmittentiPerPtfMap( PtfIsr ptfTest ) {
		
		int numeroEmittentiPerPtfTest = getNumeroEmittentiPerPtfTest(ptfTest);
		if( numeroEmittentiPerPtfTest > 0 ) {
		
			EmittenteISR[] emittentiPerPtf = new EmittenteISR[numeroEmittentiPerPtfTest];
			String codicePtfTest = getPtfKey( ptfTest );
			
			if( codicePtfTest!=null && ptfTest2EmittentiTitoliMap.get( codicePtfTest )!=null ) {
					
				Map<String, List<String>> emittenti2TitoliPerPtfMap = ptfTest2EmittentiTitoliMap.get( codicePtfTest );
				if( numeroEmittentiPerPtfTest == emittenti2TitoliPerPtfMap.size() ) {
					int i = 0;
					for(String codiceEmittente: emittenti2TitoliPerPtfMap.keySet()) {
						
						if( i<emittentiPerPtf.length ) {
							
							// Lists here are non-empty, since getNumeroEmittentiPerPtfTest only
							// creates a list when adding a code.
							String codiceTitolo = emittenti2TitoliPerPtfMap.get( codiceEmittente ).get(0);
							emittentiPerPtf[i] = getEmittente(codiceTitolo);							
						}
						i++;
					}
					emittentiPerPtfMap.put( codicePtfTest, emittentiPerPtf );
				}
			}
			
		}
	}

	/**
	 * Diagonal 1, off-diagonal from CalcolatoreIsr. Returns null with no issuers, and an all-zero
	 * matrix if the stored map does not match the issuer count.
	 */
	private double[][] getDefaultCorrelationMatrixPerPtfTest( PtfIsr ptfTest ) {
				
		int numeroEmittentiPerPtfTest = getNumeroEmittentiPerPtfTest(ptfTest);
		if( numeroEmittentiPerPtfTest > 0 ) {
			
			EmittenteISR[] emittentiPerPtf = new EmittenteISR[numeroEmittentiPerPtfTest];
			double[][] defaultCorrelationMatrix = new double[numeroEmittentiPerPtfTest][numeroEmittentiPerPtfTest];
			String codicePtfTest = getPtfKey( ptfTest );
			
			if( codicePtfTest!=null && ptfTest2EmittentiTitoliMap.get( codicePtfTest )!=null ) {
					
				Map<String, List<String>> emittenti2TitoliPerPtfMap = ptfTest2EmittentiTitoliMap.get( codicePtfTest );
				if( numeroEmittentiPerPtfTest == emittenti2TitoliPerPtfMap.size() ) {
					int i = 0;
					for(String codiceEmittente: emittenti2TitoliPerPtfMap.keySet()) {
						
						if( i<emittentiPerPtf.length ) {
							
							String codiceTitolo = emittenti2TitoliPerPtfMap.get( codiceEmittente ).get(0);
							emittentiPerPtf[i] = getEmittente(codiceTitolo);
						}
						i++;
					}
					for(int j=0; j<defaultCorrelationMatrix.length; j++) {
						
						for(int k=0; k<defaultCorrelationMatrix.length; k++) {
							if(j==k) {
								defaultCorrelationMatrix[j][k] = 1.0d;	
							} else {
								defaultCorrelationMatrix[j][k] = CalcolatoreIsr.getDefaultCorrelationEmitt(
										emittentiPerPtf[j], emittentiPerPtf[k], "F");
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
	 * Counts distinct issuer ids among holdings with an ISR record and issuer id. As side effects,
	 * it updates the global maps and stores a fresh per-portfolio map under the portfolio key.
	 */
	private int getNumeroEmittentiPerPtfTest( PtfIsr ptfTest ){
		
		Map<String,List<String>> emittenti2TitoliPerPtfMap = new HashMap<String, List<String>>();
		
		for( SaldoSuitability saldo: (List<SaldoSuitability>)(List)ptfTest.getSaldi() ){
			
			String codiceCompleto = saldo.getCodiceCompleto();
			String codiceIsin = GestoreTitoli.getInstance().getIsin( codiceCompleto );
			String codiceTitolo = codiceCompleto;
			
			TitoloISR titoloISR = GestoreIsr.getInstance().getTitoloIsr( codiceIsin );
			
			if( titoloISR != null && titoloISR.getEmittente() != null && titoloISR.getEmittente().getIdEmittente() != null ) {
				String idEmittente = titoloISR.getEmittente().getIdEmittente();
				
				// verifico se devo aggiungere il titolo alla mappa globale
				List<String> listaTitoliPerEmittenteGlobale = emittenti2TitoliGlobaleMap.get( idEmittente );
				if( listaTitoliPerEmittenteGlobale == null ) {
					listaTitoliPerEmittenteGlobale = new ArrayList<String>();
				}
				
				// A code already recorded globally is not added again, while the per-portfolio
				// list below accepts repeated codes.
				if (!titoli2EmittentiGlobaleMap.containsKey(codiceTitolo)) {
					listaTitoliPerEmittenteGlobale.add( codiceTitolo );
						
					emittenti2TitoliGlobaleMap.put( idEmittente, listaTitoliPerEmittenteGlobale );	
					titoli2EmittentiGlobaleMap.put( codiceTitolo, idEmittente );
				}
				// verifico se devo aggiungere il titolo alla mappa del portafoglio di test
				List<String> listaTitoliPerEmittentePerPtf = emittenti2TitoliPerPtfMap.get( idEmittente );
				if( listaTitoliPerEmittentePerPtf == null ) {
					listaTitoliPerEmittentePerPtf = new ArrayList<String>();
				}
				listaTitoliPerEmittentePerPtf.add( codiceTitolo );						
				emittenti2TitoliPerPtfMap.put( idEmittente, listaTitoliPerEmittentePerPtf );						
			}
		}
		
		// getPtfKey always builds a String, so this check never skips the store.
		String ptfKey = getPtfKey( ptfTest );
		if( ptfKey != null ) {
			ptfTest2EmittentiTitoliMap.put( ptfKey, emittenti2TitoliPerPtfMap );
		}
		
		return emittenti2TitoliPerPtfMap.size();
		
	}
	
	/**
	 * Getters and setters expose the shared caches; a setter replaces the instance used by all
	 * later helper calls.
	 */
	public Map<String, List<String>> getEmittenti2TitoliGlobaleMap() {
		return emittenti2TitoliGlobaleMap;
	}

	public void setEmittenti2TitoliGlobaleMap(Map<String, List<String>> emittenti2TitoliGlobaleMap) {
		this.emittenti2TitoliGlobaleMap = emittenti2TitoliGlobaleMap;
	}
	
	public void setTitoli2EmittentiGlobaleMap( Map<String, String> titoli2EmittentiGlobaleMap ) {
		this.titoli2EmittentiGlobaleMap = titoli2EmittentiGlobaleMap;
	}
	
	public Map<String, String> getTitoli2EmittentiGlobaleMap() {
		return titoli2EmittentiGlobaleMap;
	}

	public void setPtfTest2EmittentiTitoliMap(Map<String, Map<String, List<String>>> ptfTest2EmittentiTitoliMap) {
		this.ptfTest2EmittentiTitoliMap = ptfTest2EmittentiTitoliMap;
	}

	public Map<String, Map<String, List<String>>> getPtfTest2EmittentiTitoliMap() {
		return ptfTest2EmittentiTitoliMap;
	}

	public void setEmittentiPerPtfMap( Map<String, EmittenteISR[]> emittentiPerPtfMap ) {
		this.emittentiPerPtfMap = emittentiPerPtfMap;
	}

	public Map<String, EmittenteISR[]> getEmittentiPerPtfMap() {
		return emittentiPerPtfMap;
	}

	/**
	 * eseguiSimulazione sets this during a run; callers read the outcome through getEsito.
	 */
	public void setEsito(int esito) {
		this.esito = esito;
	}

	@Override
	public int getEsito() {
		return esito;
	}		
}
