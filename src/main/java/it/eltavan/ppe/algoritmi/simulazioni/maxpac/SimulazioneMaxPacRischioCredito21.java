/*
 * Computes, for each candidate security in a request's domain, the largest PAC amount that keeps
 * the test portfolio's credit-risk unexpected loss within a threshold, and stores it as that
 * security's maximum allocatable value. For credit-exposed securities it builds per-issuer UL
 * vectors and a default-correlation matrix over the test portfolio's issuers. It folds them into
 * the coefficients of a quadratic in the fraction x of MAX_CTV_PAC, solves it, and maps the roots
 * to a fraction of MAX_CTV_PAC. Issuer groupings are kept in instance maps keyed by a portfolio
 * key, while the coefficient caches live for one security only. The request's C2cMap must be
 * filled by detCod before the issuer array and UL vectors are built, because both resolve holdings
 * through it.
 */
package it.eltavan.ppe.algoritmi.simulazioni.maxpac;

import Jama.Matrix;

import it.eltavan.paaengine.pickingEngine.supplier.DatiOttimizzazione;
import it.eltavan.ppe.algoritmi.simulazioni.SimulazioneI;
import it.eltavan.ppe.algoritmi.simulazioni.SimulazioneRichioCreditoAbstract;
import it.eltavan.utility.engines.EngineUtils;

import java.util.ArrayList;
import java.util.Arrays;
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
import eltavan.riskEngine.ppe.model.InfoCritiche;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.StringComparator;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabileI;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.suitabilityEngine.configurazione.SEVariablesI;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloRischioCredito21;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.utility.RiskEngineException;

/**
 * The instance maps below persist across calls to eseguiSimulazione: nothing in this class clears
 * them, and only the setters replace them. One instance therefore accumulates issuer groupings for
 * every test portfolio it has processed.
 */
public class SimulazioneMaxPacRischioCredito21 extends SimulazioneRichioCreditoAbstract
		implements SimulazioneI {
	
	private static final Logger LOGGER = Logger
			.getLogger(SimulazioneMaxPacRischioCredito21.class);			
			
	/**
	 * Maps an issuer id to the codici completi seen for it across all portfolios. A code is
	 * appended only the first time it enters titoli2EmittentiGlobaleMap, so each code appears
	 * once.
	 */
	private Map<String,List<String>> emittenti2TitoliGlobaleMap = new HashMap<String,List<String>>();	
	private Map<String,String> titoli2EmittentiGlobaleMap = new HashMap<String,String>();
	
	/**
	 * Maps a portfolio key from getPtfKey to that portfolio's issuer-id-to-codes map. Every call
	 * to getNumeroEmittentiPerPtfTest for the same key overwrites it. Its key-set walk fixes the
	 * issuer order used by both the UL vectors and the correlation matrix.
	 */
	private Map<String,Map<String,List<String>>> ptfTest2EmittentiTitoliMap = new HashMap<String,Map<String,List<String>>>();
	
	/**
	 * Maps a portfolio key to the issuer array that gives each UL vector slot its issuer.
	 * determinaEmittentiPerPtfMap fills it. The vector methods return null when the key is absent
	 * or the array length differs from the current issuer count.
	 */
	private Map<String,EmittenteISR[]> emittentiPerPtfMap = new HashMap<String, EmittenteISR[]>();	
	
	/**
	 * Holds -1 until a simulation runs, then 2, 1 or 0. Because it is set inside the per-security
	 * loop, the value read afterwards is the one left by the last security that reached a setting
	 * branch. Non-exposed securities and those failing the lot check leave it unchanged.
	 */
	private int esito = -1;
	
	public static final String CODICE = "SIM_RISCHIO_CRT_21";


	/**
	 * Returns one cloned entry per domain security that has selection info, keyed by its code;
	 * securities without info are left out of the map. ctvMassimo is 0 when the security is
	 * excluded, black-listed, or its minimum lot exceeds the additional investable amount. It is
	 * the full MAX_CTV_PAC when the security is not exposed or appropriatezza is set, and
	 * otherwise alpha times MAX_CTV_PAC. Every value then goes through correggiRata.
	 */
	@Override
	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio)
			throws RiskEngineException {
		
		Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();
		
		// The cast is unchecked, so the message must carry a Richiesta54.
		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();
		
		setEsito(2); // NON MIGLIORI
		
		double sogliaRischioCreditoClienteEl = getSogliaRischioCredito(richiesta54);
		// The threshold is expressed as UL: at or above SOGLIA_EL_RC the fixed UL_DEFAULT_RC is
		// used, and below it the EL fraction is converted by EL2UL. The EL here has already been
		// divided by 100 in getSogliaRischioCredito.
		double sogliaRischioCreditoClienteUl = sogliaRischioCreditoClienteEl >= PPEVariablesI.SOGLIA_EL_RC.doubleValue() ? PPEVariablesI.UL_DEFAULT_RC.doubleValue() : DatiOttimizzazione.EL2UL(sogliaRischioCreditoClienteEl); 
		
		for (TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio()) {

			// The clone, not the domain entry, receives ctvMassimo and goes into the result map.
			TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile)tit).cloneMe();
			
			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
			
			if (infoTitoloSelezionabile == null)
				continue;
			
			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();			
			String codiceTitolo = codiceCompleto;
			String codiceIsin = infoTitoloSelezionabile.getCodiceIsin();
			
			SaldoSuitability sTest = infoTitoloSelezionabile.getSaldo();
			
			InfoCritiche ic = infoTitoloSelezionabile.getInfoCritiche();
			// A missing InfoCritiche counts as black-listed, so such a security ends with a value
			// of 0.
			boolean blkLst = ic == null || ic.isTitoloInBlackList();
			
			// This stays 0 on every path that assigns nothing: the excluded, black-listed and
			// lot-too-large cases.
			double ctvMaxTitolo = 0.0d;
			
			double maxCtvPac = sTest.getPropertyAsDouble("MAX_CTV_PAC");
			
			// An excluded or black-listed security resets esito to 2 and keeps a value of 0.
			if (richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto) || blkLst) {				
	    		setEsito(2);
			} else  {
				
				//area esclusa per le simulazioni in cui il lotto minimo > CTV disponibile (= importo investibile aggiuntivo)
				
				double lottoMinimo = infoTitoloSelezionabile.getLottoMinimoPerSimulazioni();
				
				// When the minimum lot is larger than the additional investable amount, no branch
				// runs and the value stays 0. Equal amounts pass the check.
				if (lottoMinimo <= richiesta54.getImportoInvestibileAggiuntivo()) {
	    		
					double iil = richiesta54.getImportoInvestibileLibero();
					
					// Setting appropriatezza skips the risk check entirely, so the else-if below
					// is reached only for exposed securities with appropriatezza off.
					if (!isTitoloEspostoRischioCredito(codiceIsin) || richiesta54.isAppropriatezza()) {
						//titolo non esposto al rischio di credito
						ctvMaxTitolo = maxCtvPac;
					} else if (!richiesta54.isAppropriatezza()) {
					
						// These are per-security caches for a, b, c and the discriminant, keyed by
						// codiceTitolo. The vertex and root methods call getTermineA/B/C again and
						// reuse the first computed value instead of rebuilding the matrices.
						Map<String,Double> termA = new HashMap<String, Double>();
						Map<String,Double> termB = new HashMap<String, Double>();
						Map<String,Double> termC = new HashMap<String, Double>();
						
						Map<String,Double> termDelta = new HashMap<String, Double>();
						
						// In the improving case the threshold comes from the old portfolio's
						// current UL1y_perc instead of the client threshold.
						boolean migl = infoTitoloSelezionabile.isMigliorativaControlloLottiMinimiRC();
						
						double soglia;
						if (migl) {
							setEsito(1); //MIGLIORI
							soglia = getSogliaRischioCreditoULmigl(richiesta54);
						} else {
							setEsito(0); //NORMALE
							soglia = sogliaRischioCreditoClienteUl;
						}					
						
						LOGGER.debug("soglia RC in UL: "+soglia+" migliorativo: "+migl);
						
						/*
						 * (1) ptf test ridotto al perimetro del rischio di credito
						 */
						PtfIsr ptfTestPerMisure = determinaPtfRC(richiesta54.getPtfTestDaPtfSelezionato12RC(infoTitoloSelezionabile.getSaldo()));
						
						//calcolo le misure per il ptf test
						ptfTestPerMisure.calcolaTutteMisureIsr(richiesta54.getParametriCalcolo(), GestoreIsr.getInstance().getTipologiaRaggruppamentoDefault());
						
						//popola la mappa codice completo -> secondo codice
						detCod(richiesta54, ptfTestPerMisure);			
						
						//2) areaSelezionata_k
						determinaEmittentiPerPtfMap(richiesta54, ptfTestPerMisure);
						
						// The old portfolio is valued only over holdings that have an ISR record.
						// This value enters b and c together with the free investable amount iil.
						double ctvPtfOldDec = GestorePortafogliSE.getCtvPtf(getPtfRisk(richiesta54.getPtfOld()));
						
						// A value of -1 in multiploPvp or vitaResidua marks it as not set, and the
						// term formulas switch on that marker.
						double multiploPvp = sTest.getPropertyAsDouble("multiploPvp");
						double pvp = sTest.getPropertyAsDouble("PRIMO_VERSAMENTO_PIANO");
						double vitaResidua = sTest.getPropertyAsDouble("VITA_RESIDUA_PIANO");
						
						double ctv = sTest.getPropertyAsDouble("MAX_CTV_PAC");
						
						// denominatorePac defaults to frequenzaRate. With a residual life it
						// becomes omdPac*12, or max(multiploPvp, omdPac*12) when multiploPvp is
						// set. Example: omdPac 10 and multiploPvp 60 give 120, so the MAX_CTV_PAC
						// scale factor is (120-60)/120 = 0.5, used as is in b and squared in a.
						double denominatorePac = sTest.getPropertyAsDouble("frequenzaRate");
						if(!EngineUtils.areEqual(vitaResidua, -1.0d)) {
							denominatorePac = (EngineUtils.areEqual(multiploPvp, -1.0d))?(infoTitoloSelezionabile.getOmdPac() * 12):Math.max(multiploPvp, (infoTitoloSelezionabile.getOmdPac() * 12));
						}			
						
						/*
						 * rappresentano i coefficienti di un'equazione di secondo grado
						 * la cui incognita è rappresentata dalla quota di ctv M
						 * che possiamo investire di un titolo nello stato j
						 * 'c' è da calcolarsi una volta per ogni ptf nello stato j
						 * cioè una volta per ogni areaSelezionata_k dove ha una stessa composizione di emittenti
						 * gli altri termini ('a' e 'b') sono da calcolarsi una volta per ogni titolo
						 * il ptf target in questione
						 */
						double a = getTermineA(richiesta54,
								ptfTestPerMisure,
								codiceTitolo,
								soglia,
								termA,
								infoTitoloSelezionabile,
								denominatorePac,
								multiploPvp,
								ctv);
							
						LOGGER.debug("Termine a per "+codiceTitolo+": "+a);
						
						double b = getTermineB(richiesta54,
								ptfTestPerMisure,
								codiceTitolo,
								soglia,
								ctvPtfOldDec,
								termB,
								infoTitoloSelezionabile,
								denominatorePac,
								iil,
								multiploPvp,
								pvp,
								ctv);
							
						LOGGER.debug("Termine b per "+codiceTitolo+": "+b);
						
						double c = getTermineC(richiesta54,
								ptfTestPerMisure,
								codiceTitolo,
								soglia,
								ctvPtfOldDec,
								termC,
								iil,
								multiploPvp,
								pvp);
						
						LOGGER.debug("Termine c per "+codiceTitolo+": "+c);
						
						// x1 and x2 are the roots of a·x²+b·x+c = 0. With a<0 the
						// minus-square-root root is the larger one, hence the reordering below.
						// With a=0 both come out infinite or NaN, but the linear branch of
						// calcolaCtvMax does not use them.
						Double x1 = getPrimaSoluzione(richiesta54, ptfTestPerMisure, codiceTitolo, soglia, ctvPtfOldDec, termA, termB, termC, termDelta, infoTitoloSelezionabile, denominatorePac, iil, multiploPvp, pvp, ctv);
						
						LOGGER.debug("x1 per "+codiceTitolo+": "+x1);
						
						Double x2 = getSecondaSoluzione(richiesta54, ptfTestPerMisure, codiceTitolo, soglia, ctvPtfOldDec, termA, termB, termC, termDelta, infoTitoloSelezionabile, denominatorePac, iil, multiploPvp, pvp, ctv);
						
						LOGGER.debug("x2 per "+codiceTitolo+": "+x2);
						
						// f is the quadratic's value at its vertex, or NaN when a is 0.
						// calcolaCtvMax uses it to tell whether the curve ever drops below zero.
						double f = determinaVerticeParabola(richiesta54, 
								codiceTitolo,
								ptfTestPerMisure, 
								soglia,
								ctvPtfOldDec,
								termA,
								termB,
								termC,
								infoTitoloSelezionabile,
								denominatorePac,
								iil,
								multiploPvp,
								pvp,
								ctv);
						
						LOGGER.debug("vert. parab. per "+codiceTitolo+": "+f);
						
						// The roots are sorted so that x1Min <= x2Max whatever the sign of a. If
						// either root is NaN the comparison is false and x2 becomes x1Min.
						boolean cond = x1 <= x2;
						
						double x1Min = cond ? x1 : x2;
						double x2Max = cond ? x2 : x1;
						
						// alpha is a fraction of MAX_CTV_PAC. For example, alpha 0.5 with a
						// MAX_CTV_PAC of 10000 gives 5000 before the rate correction.
						ctvMaxTitolo = calcolaCtvMax(a, b, c, x1Min, x2Max, f) * maxCtvPac;
					}				
				}
			}				
			
			// The rate correction is applied to every entry, including the 0 and full-amount
			// cases.
			double ctvCorretto = infoTitoloSelezionabile.correggiRata(ctvMaxTitolo);
			
			titolo.setCtvMassimo(ctvCorretto);
			
			LOGGER.debug(CODICE+" "+titolo.getCodice()+" ctvMassimo: "+ctvMaxTitolo+", ctvCorretto: "+ctvCorretto);
			
			titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);
		}
		
		return titoloMassimoAllocabileMap;
	}
	
	/**
	 * Builds a portfolio holding only the balances whose second code maps to an ISIN with an ISR
	 * record. The old portfolio's value is therefore measured over the same perimeter as the risk
	 * terms.
	 */
	private PtfIsr getPtfRisk(PtfIsr ptf) {
		
		PtfIsr ptfRisk = new PtfIsr();
		
		for(Iterator<Saldo> iterator = ptf.getSaldi().iterator(); iterator.hasNext();) {
			SaldoSuitability s = (SaldoSuitability)iterator.next();
			String codiceIsin = GestoreTitoli.getInstance().getIsin(s.getSecondoCodice());
			TitoloISR titoloISR = GestoreIsr.getInstance().getTitoloIsr(codiceIsin);
			if(titoloISR != null) {
				ptfRisk.add(s);
			}			
		}
		
		return ptfRisk;
	}
	
	/**
	 * Reduction to the credit-risk perimeter is delegated to a fresh ControlloRischioCredito21,
	 * the same class that supplies the threshold.
	 */
	private PtfIsr determinaPtfRC(PtfIsr ptf) {
		
		ControlloRischioCredito21 cr = new ControlloRischioCredito21();
		return cr.determinaPtfRC(ptf);
	}
	
	/**
	 * Returns c - b²/(4a), the value of a·x²+b·x+c at x = -b/(2a). This is the minimum when a>0
	 * and the maximum when a<0. Example: a=1, b=0, c=-0.25 gives -0.25.
	 */
	private double determinaVerticeParabola(Richiesta54 richiesta54, 
			String codiceTitoloNew,
			PtfIsr ptfTest, 
			double soglia,
			double ctvPtfOld,
			Map<String,Double> termA,
			Map<String,Double> termB,
			Map<String,Double> termC,
			InfoTitoloSelezionabile infoTitoloSelezionabile,
			double denominatorePac,
			double iil,
			double multiploPvp,
			double pvp,
			double ctv) throws RiskEngineException {		

		double a = getTermineA(richiesta54,
				ptfTest,
				codiceTitoloNew,
				soglia,
				termA,
				infoTitoloSelezionabile,
				denominatorePac,
				multiploPvp,
				ctv);		
		
		double verticeParabola = Double.NaN;
		
		// When a is exactly 0 there is no vertex and NaN is returned. calcolaCtvMax then takes its
		// linear branch, which ignores f.
		if (a != 0) {			
			
			double b = getTermineB(richiesta54,
					ptfTest,
					codiceTitoloNew,
					soglia,
					ctvPtfOld,
					termB,
					infoTitoloSelezionabile,
					denominatorePac,
					iil,
					multiploPvp,
					pvp,
					ctv);			
			
			double c = getTermineC(richiesta54,
					ptfTest,
					codiceTitoloNew,
					soglia,
					ctvPtfOld,
					termC,
					iil,
					multiploPvp,
					pvp);
			
			verticeParabola = c - Math.pow(b, 2) / (4 * a);
		}
		
		return verticeParabola;
	}
	
	/**
	 * The terms make a·x²+b·x+c equal the UL quadratic form of the portfolio with x·MAX_CTV_PAC of
	 * the security added, minus soglia² times the squared invested amount. A fraction x is
	 * admissible where this expression is <= 0. The method picks alpha from the roots x1 <= x2 and
	 * the vertex value f.
	 */
	private double calcolaCtvMax(double a, double b, double c, double x1, double x2, double f) {
		
		double alpha = 0.0d;
		
		// An upward parabola is <= 0 only between its roots. The product x2·(1-x1)·(x2-x1) is <= 0
		// when x2 <= 0 or x1 >= 1, which yields 0. Example: a=1, b=0, c=-0.25 gives roots -0.5 and
		// 0.5 and f=-0.25. The product is 0.5·1.5·1 = 0.75, so alpha = min(0.5, 1) = 0.5.
		if (a > 0.0d) {
			/*
			 * f rappresenta il vertice della parabola
			 */
			if (f >= 0.0d || x2 * (1 - x1) * (x2 - x1) <= 0.0d) {
				/*
				 * vertice non negativo o radici in posizione non utile
				 * rispetto all'intervallo [0,1] => valore di riferimento pari a zero
				 */
				alpha = 0.0d;
			} else {
				alpha = Math.min(x2, 1);
			}
		} else if (a == 0.0d) { //a = 0;			
			
			// This is the linear case b·x+c <= 0. It yields 0 when b=0 with c>0, when a falling
			// line has its root -c/b at or beyond 1, or when a rising line starts at c >= 0.
			if (((b == 0.0d) && (c > 0.0d)) || ((b < 0.0d) && ((-c / b) >= 1)) || ((b > 0.0d) && (c >= 0.0d))) {
				/*
				 * la funzione 'lineare' non ha valori ammissibili in [0,1] e quindi scelgo 0
				 */
				alpha = 0.0d;
			} else if (((b <= 0.0d) && (c <= 0.0d)) || ((b < 0.0d) && ((-c / b) < 1))) {
				/*
				 * la funzione è ammissibile su tutto l'intervallo e quindi scelgo 1
				 */
				alpha = 1.0d;
			} else {
				// A rising line that starts negative is admissible up to its root. Example: b=4
				// and c=-1 give -c/b = 0.25.
				alpha = Math.min((-c / b), 1);
			}
		} else if (x1 != x2) { // a < 0
			
			// When a < 0 the parabola opens downward. The full amount is used when f <= 0 or when
			// both roots lie on the same side of 1. Otherwise the smaller root, clipped to [0,1],
			// is used.
			if (f <= 0.0d || (x2 - 1) * (x1 - 1) > 0.0d) {
				alpha = 1.0d;
			} else if (x1 <= 1.0d && x2 >= 1.0d) {
				alpha = Math.max(0.0d, Math.min(x1, 1.0d));
			} else {
				alpha = Math.min(x2, 1);
			}
		} else { // ctv libero
			// This is reached for a<0 with a repeated root, including the case where getDelta
			// clamped the discriminant to 0.
			alpha = 1.0d;
		}			
		
		return alpha;
	}
	
	/*
	 * popola la mappa codice completo -> secondo codice
	 */
	private void detCod(Richiesta54 richiesta54, PtfIsr ptf) {
		
		// Fills the request-wide map from codice completo to secondo codice, overwriting any
		// earlier entry for the same code. determinaEmittentiPerPtfMap,
		// getDefaultCorrelationMatrixPerPtfTest and getULassoluteParteSelezionata resolve issuers
		// through this map, so it must run first for the test portfolio.
		for(Iterator iterator = ptf.getSaldi().iterator(); iterator.hasNext();) {
			SaldoSuitability s = (SaldoSuitability)iterator.next();					
			richiesta54.getC2cMap().put(s.getCodiceCompleto(), s.getSecondoCodice());
		}
	}

	@Override
	protected double getSogliaRischioCredito(Richiesta54 richiesta54) {
		// A fresh ControlloRischioCredito21 is created on each call, and its percentage threshold
		// is turned into a fraction, so 2.5 becomes 0.025.
		ControlloRischioCredito21 cr = new ControlloRischioCredito21();
		
		return cr.getSogliaRC(richiesta54) / 100.0d;
	}

	@Override
	public String getCodice() {
		return CODICE;
	}
  
	/**
	 * A security is exposed only when its ISR record exists and its counterparty-risk flag is
	 * exactly 1. The argument is used directly as the ISR lookup key, without a getIsin
	 * translation.
	 */
	private boolean isTitoloEspostoRischioCredito(String codiceTitolo) {

		TitoloISR titoloISR = GestoreIsr.getInstance().getTitoloIsr(codiceTitolo);
		return titoloISR != null && titoloISR.getIsAttivoRischioControparte() == 1;
	}

	/**
	 * Computes the root with minus the square root. Each term comes from the per-security caches,
	 * so repeated calls from eseguiSimulazione do not rebuild matrices.
	 */
	private double getPrimaSoluzione(Richiesta54 richiesta54, 
			PtfIsr ptfTest, 
			String codiceTitoloTest, 
			double soglia,
			double ctvPtfOld,
			Map<String,Double> termA,
			Map<String,Double> termB,
			Map<String,Double> termC,
			Map<String,Double> termDelta,		
			InfoTitoloSelezionabile infoTitoloSelezionabile,
			double denominatorePac,
			double iil,
			double multiploPvp,
			double pvp,
			double ctv) {
		
		//Soluzione = (-Termineb - RADQ(Delta))/(2*TermineA) 
		return  (-getTermineB(richiesta54, ptfTest, codiceTitoloTest, soglia, ctvPtfOld, termB, infoTitoloSelezionabile, denominatorePac, iil, multiploPvp, pvp, ctv) - Math.sqrt(getDelta(richiesta54, ptfTest, codiceTitoloTest, soglia, ctvPtfOld, termA, termB, termC, termDelta, infoTitoloSelezionabile, denominatorePac, iil, multiploPvp, pvp, ctv)))/(2*getTermineA(richiesta54, ptfTest, codiceTitoloTest, soglia, termA, infoTitoloSelezionabile, denominatorePac, multiploPvp, ctv));
	}
	
	private double getSecondaSoluzione(Richiesta54 richiesta54, 
			PtfIsr ptfTest, 
			String codiceTitoloTest, 
			double soglia,
			double ctvPtfOld,
			Map<String,Double> termA,
			Map<String,Double> termB,
			Map<String,Double> termC,
			Map<String,Double> termDelta,		
			InfoTitoloSelezionabile infoTitoloSelezionabile,
			double denominatorePac,
			double iil,
			double multiploPvp,
			double pvp,
			double ctv) {
		
		//Soluzione = (-Termineb + RADQ(Delta))/(2*TermineA) 
		return  (-getTermineB(richiesta54, ptfTest, codiceTitoloTest, soglia, ctvPtfOld, termB, infoTitoloSelezionabile, denominatorePac, iil, multiploPvp, pvp, ctv) + Math.sqrt(getDelta(richiesta54, ptfTest, codiceTitoloTest, soglia, ctvPtfOld, termA, termB, termC, termDelta, infoTitoloSelezionabile, denominatorePac, iil, multiploPvp, pvp, ctv)))/(2*getTermineA(richiesta54, ptfTest, codiceTitoloTest, soglia, termA, infoTitoloSelezionabile, denominatorePac, multiploPvp, ctv));
	}
	
	/**
	 * Computes the discriminant b²-4ac, clamped to 0 so that a negative value collapses both roots
	 * to -b/(2a). Example: a=1, b=0, c=-0.25 gives 1. The result is cached under the security
	 * code.
	 */
	private double getDelta(Richiesta54 richiesta54, 
			PtfIsr ptfTest, 
			String codiceTitoloTest, 
			double soglia,
			double ctvPtfOld,
			Map<String,Double> termA,
			Map<String,Double> termB,
			Map<String,Double> termC,
			Map<String,Double> termDelta,
			InfoTitoloSelezionabile infoTitoloSelezionabile,
			double denominatorePac,
			double iil,
			double multiploPvp,
			double pvp,
			double ctv) {
		
		Double delta = termDelta.get(codiceTitoloTest);
		if (delta != null){
			return delta.doubleValue();
		}
		
		//Delta = math.max((Termineb^2)-(4*TermineA*TermineC), 0) 
		double value = Math.max(Math.pow(getTermineB(richiesta54, ptfTest, codiceTitoloTest, soglia, ctvPtfOld, termB, infoTitoloSelezionabile, denominatorePac,iil, multiploPvp, pvp, ctv),2) - (4 * getTermineA(richiesta54, ptfTest, codiceTitoloTest, soglia, termA, infoTitoloSelezionabile, denominatorePac, multiploPvp, ctv) * getTermineC(richiesta54, ptfTest, codiceTitoloTest, soglia, ctvPtfOld, termC, iil, multiploPvp, pvp)), 0);
		termDelta.put(codiceTitoloTest, value);
		
		return value;
	}
	
	/**
	 * The constant term is u_p'·C·u_p minus soglia² times the squared base amount ctvPtfOld+iil,
	 * adjusted as below. It depends only on the test portfolio but is cached per security code.
	 */
	private double getTermineC(Richiesta54 richiesta54, 
			PtfIsr ptfTest, 
			String codiceTitoloTest, 
			double soglia,
			double ctvPtfOld,
			Map<String,Double> termC,
			double iil,
			double multiploPvp,
			double pvp) {
		
		Double c = termC.get(codiceTitoloTest);
		if (c != null){
			return c.doubleValue();
		}
			
		//ULassolutaParteSelezionata * Default_Correlation_matrix * ULassolutaParteSelezionata
		//MANINPUT_m * Matrice_m * MANINPUT_n
		double[] ulAssolutaParteSelezionata = getULassoluteParteSelezionata(richiesta54, ptfTest);
		// This builds a Jama n×1 column vector over the n issuers, so transpose·C·vector is a 1×1
		// matrix read at (0,0).
		Matrix ulAssolutaParteSelezionataM = new Matrix(ulAssolutaParteSelezionata, ulAssolutaParteSelezionata.length);

		Matrix defaultCorrelationMatrix = new Matrix(getDefaultCorrelationMatrixPerPtfTest(richiesta54, ptfTest));			

		Matrix result = ulAssolutaParteSelezionataM.transpose().times(defaultCorrelationMatrix).times(ulAssolutaParteSelezionataM);			

		// pvp is subtracted from the base amount only when multiploPvp is unset (-1), matching the
		// first branch of getTermineB.
		double pvpCorretto = EngineUtils.areEqual(multiploPvp, -1.0d) ? pvp : 0.0d;			
		
		double value = result.get(0, 0) - (Math.pow(soglia,2)*Math.pow((ctvPtfOld+iil-pvpCorretto),2)); 
		
		termC.put(codiceTitoloTest, value);
		
		return value;
	}
	
	/**
	 * The linear term is twice the cross product u_p'·C·u_t minus soglia²·MAX_CTV_PAC times the
	 * base amount. When multiploPvp is unset the base is ctvPtfOld+iil-pvp. Otherwise pvp is not
	 * subtracted and MAX_CTV_PAC is scaled by (denominatorePac-multiploPvp)/denominatorePac.
	 */
	private double getTermineB(Richiesta54 richiesta54, 
			PtfIsr ptfTest, 
			String codiceTitoloTest, 
			double soglia, 
			double ctvPtfOld,
			Map<String,Double> termB,
			InfoTitoloSelezionabile infoTitoloSelezionabile,
			double denominatorePac,
			double iil,
			double multiploPvp,
			double pvp,
			double ctv) {
		
		Double b = termB.get(codiceTitoloTest);
		if (b != null){
			return b.doubleValue();
		}
		
		//ULassolutaParteSelezionata * Default_Correlation_matrix * ULassolutaTitoloTest
		//MANINPUT_m * Matrice_m * MANINPUT_n
		double[] ulAssolutaParteSelezionata = getULassoluteParteSelezionata(richiesta54, ptfTest);
		Matrix ulAssolutaParteSelezionataM = new Matrix(ulAssolutaParteSelezionata, ulAssolutaParteSelezionata.length);
		
		double[] ulAssolutaTitoloTest = getULassolutaTitoloTest(richiesta54, ptfTest, codiceTitoloTest, ctv);
		Matrix ulAssolutaTitoloTestM = new Matrix(ulAssolutaTitoloTest, ulAssolutaTitoloTest.length);
		
		Matrix defaultCorrelationMatrix = new Matrix(getDefaultCorrelationMatrixPerPtfTest(richiesta54, ptfTest));
		
		Matrix result1 = ulAssolutaParteSelezionataM.transpose().times(defaultCorrelationMatrix).times(ulAssolutaTitoloTestM);
		
		double value;
		if (EngineUtils.areEqual(multiploPvp, -1.0d)) {
			value = 2 * (result1.get(0, 0) - (Math.pow(soglia,2)*infoTitoloSelezionabile.getSaldo().getPropertyAsDouble("MAX_CTV_PAC")*(ctvPtfOld+iil-pvp)));
		} else {
			value = 2 * (result1.get(0, 0) - (Math.pow(soglia, 2) * infoTitoloSelezionabile.getSaldo().getPropertyAsDouble("MAX_CTV_PAC") * ((denominatorePac - multiploPvp)/ denominatorePac) * (ctvPtfOld+iil)));
		}
		
		termB.put(codiceTitoloTest, value);
		
		return value;
	}
	
	//TERMINE a
	private double getTermineA (Richiesta54 richiesta54, 
			PtfIsr ptfTest, 
			String codiceTitoloTest, 
			double soglia,
			Map<String,Double> termA,
			InfoTitoloSelezionabile infoTitoloSelezionabile,
			double denominatorePac,
			double multiploPvp,
			double ctv) {
		
		// The quadratic term is u_t'·C·u_t minus soglia²·MAX_CTV_PAC², times the squared PAC scale
		// factor when multiploPvp is set. Example: factor 0.5, soglia 0.1 and MAX_CTV_PAC 1000
		// subtract 0.01·1000000·0.25 = 2500.
		Double a = termA.get(codiceTitoloTest);
		if (a != null){
			return a.doubleValue();
		}
		
		//ULassolutaTitoloTest * Default_Correlation_matrix * ULassolutaTitoloTest
		//MANINPUT_m * Matrice_m * MANINPUT_n
		
		double[] ulAssolutaPercTitoloTest = getULassolutaTitoloTest(richiesta54, ptfTest, codiceTitoloTest, ctv);
		Matrix ulAssolutaTitoloTesttM = new Matrix(ulAssolutaPercTitoloTest, ulAssolutaPercTitoloTest.length);
		
		Matrix defaultCorrelationMatrix = new Matrix(getDefaultCorrelationMatrixPerPtfTest(richiesta54, ptfTest));	
		
		Matrix termineA = ulAssolutaTitoloTesttM.transpose().times(defaultCorrelationMatrix).times(ulAssolutaTitoloTesttM);
		
			double value;
			if (EngineUtils.areEqual(multiploPvp, -1.0d)) {
				value = termineA.get(0, 0) - (Math.pow(soglia, 2) * Math.pow(infoTitoloSelezionabile.getSaldo().getPropertyAsDouble("MAX_CTV_PAC"), 2));
			} else {					
				value = termineA.get(0, 0) - (Math.pow(soglia, 2) * Math.pow(infoTitoloSelezionabile.getSaldo().getPropertyAsDouble("MAX_CTV_PAC"), 2) * Math.pow((denominatorePac - multiploPvp)/ denominatorePac, 2));
			}
		
		termA.put(codiceTitoloTest, value);
		
		return value;
	}
	
	/**
	 * The improving-case threshold recomputes all ISR measures on the old portfolio and returns
	 * its aggregated UL1y_perc as reported.
	 */
	private double getSogliaRischioCreditoULmigl(Richiesta54 richiesta54) {
		
		PtfIsr ptfOld = richiesta54.getPtfOld();
		
		ptfOld.calcolaTutteMisureIsr(richiesta54.getParametriCalcolo(), GestoreIsr.getInstance().getTipologiaRaggruppamentoDefault());
		
		double ul1y_perc = ptfOld.getMisureIsrAggregazione().getUl1y_perc();
		
		LOGGER.debug("ul1y_perc ptf old: "+ul1y_perc);
		
		return ul1y_perc;
	}
	
	/**
	 * The key is made by sorting the codici completi with StringComparator and concatenating them,
	 * so two portfolios with the same holdings in any order share a key. An empty portfolio gives
	 * an empty key, never null.
	 */
	private String getPtfKey(PtfIsr ptfTest) {
		
		//serve sempre in formato stringa il codice ptf
		//non serve usare l'emittenteISR..
		
		List<String> listaCodiciTitoli = new ArrayList<String>();
		
		for (Object saldoObj : ptfTest.getSaldi()) {
			
			SaldoSuitability saldo = (SaldoSuitability)saldoObj;
			String codiceCompleto = saldo.getCodiceCompleto();
			listaCodiciTitoli.add(codiceCompleto);
		}
		
		Collections.sort(listaCodiciTitoli, new StringComparator());
		
		String key = new String();
		
		for(String codice:listaCodiciTitoli) {
			key += codice;
		}
		
		return key;
	
	}
	
	/**
	 * Builds the per-issuer vector u_t for the candidate: ctv times its UL1y_perc at its issuer's
	 * slot and zeros elsewhere. Example: issuers [E1,E2,E3], a candidate from E2, ctv 1000 and
	 * UL1y_perc 0.05 give [0,50,0]. Returns null when the issuer array for this key is missing or
	 * its length does not match.
	 */
	private double[] getULassolutaTitoloTest(Richiesta54 richiesta54, PtfIsr ptfTest, String codiceTitoloTest,
			double ctv) {
		
		String codicePtfTest = getPtfKey(ptfTest);
		// As a side effect, counting the issuers also refreshes ptfTest2EmittentiTitoliMap for
		// this key.
		int numeroEmittentiPerPtfTest = getNumeroEmittentiPerPtfTest(ptfTest);
		
		if (codiceTitoloTest == null || codicePtfTest == null || emittentiPerPtfMap.get(codicePtfTest) == null || numeroEmittentiPerPtfTest <= 0 || numeroEmittentiPerPtfTest != emittentiPerPtfMap.get(codicePtfTest).length) { 
			return null;
		}
		
		//lo potro' determinare solo dopo che ho costruito il ptf
		double[] ulAssolutaTitoloTest = new double[numeroEmittentiPerPtfTest];
		EmittenteISR[] emittenteISR = emittentiPerPtfMap.get(codicePtfTest);

		for (int i = 0; i < ulAssolutaTitoloTest.length; i++) {
			if (emittenteISR[i].getIdEmittente().equalsIgnoreCase(getEmittente(codiceTitoloTest).getIdEmittente())) {
				ulAssolutaTitoloTest[i] = determinaULassolutaTitoloTestPerEmittente(richiesta54, codiceTitoloTest, ctv);
			} else {
				ulAssolutaTitoloTest[i] = 0.0d;
			}
		}
		
		LOGGER.debug("Mappatura euro pac: "+Arrays.toString(ulAssolutaTitoloTest));
		
		return ulAssolutaTitoloTest;
	}
	
	/**
	 * Returns 0 when the security has no ISR record. Otherwise its ISR measures are recomputed
	 * with the request's parameters before UL1y_perc is read.
	 */
	private double determinaULassolutaTitoloTestPerEmittente(Richiesta54 richiesta54, String codiceTitoloTest, double ctv) {
		double ulPerEmittente = 0.0d;
		
		String codiceIsin = GestoreTitoli.getInstance().getIsin(codiceTitoloTest);
		TitoloISR titoloISR = GestoreIsr.getInstance().getTitoloIsr(codiceIsin);

		if (titoloISR != null) {			
			
			titoloISR.calcolaMisureIsrTitolo(richiesta54.getParametriCalcolo());
			
			ulPerEmittente = ctv * titoloISR.getMisureIsrTitolo().getUl1y_perc();
		}
		
		return ulPerEmittente;
	}
	
	@SuppressWarnings("unused")
	private double determinaULpercTitoloTestPerEmittente(Richiesta54 richiesta54, String codiceTitoloTest) {
		double ulPerEmittente = 0.0d;
		
		String codiceIsin = GestoreTitoli.getInstance().getIsin(codiceTitoloTest);
		TitoloISR titoloISR = GestoreIsr.getInstance().getTitoloIsr(codiceIsin);

		if (titoloISR != null && richiesta54.getParametriPicking().getImportoInvestibile() > 0.0d) {			
	
			titoloISR.calcolaMisureIsrTitolo(richiesta54.getParametriCalcolo());

			ulPerEmittente = titoloISR.getMisureIsrTitolo().getUl1y_perc();				
		}
		
		return ulPerEmittente;
	}
	
	/**
	 * Builds the per-issuer vector u_p: for each holding of the test portfolio, ctv·UL1y_perc is
	 * added at its issuer's slot, so holdings of the same issuer sum together. Holdings whose
	 * issuer cannot be resolved or does not appear in the array add nothing.
	 */
	private double[] getULassoluteParteSelezionata(Richiesta54 richiesta54, PtfIsr ptfTest) {
		
		String codicePtfTest = getPtfKey(ptfTest);
		int numeroEmittentiPerPtfTest = getNumeroEmittentiPerPtfTest(ptfTest);
		
		if (codicePtfTest == null || emittentiPerPtfMap.get(codicePtfTest) == null || numeroEmittentiPerPtfTest <= 0 || numeroEmittentiPerPtfTest != emittentiPerPtfMap.get(codicePtfTest).length) {
			return null;
		}
				
		double[] ulAssoluteParteSelezionata = new double[numeroEmittentiPerPtfTest];	
		EmittenteISR[] emittenteISR = emittentiPerPtfMap.get(codicePtfTest);			
		
		if (emittenteISR != null) {
			
			for (Object saldoObj : ptfTest.getSaldi()) {				
				
				SaldoSuitability saldo = (SaldoSuitability)saldoObj;
				
				for (int i = 0; i < emittenteISR.length; i++) {
					
					EmittenteISR emittenteISRtitolo = getEmittente(richiesta54.getC2cMap().get(saldo.getCodiceCompleto()));
					
					if (emittenteISRtitolo != null && emittenteISR[i].getIdEmittente().equalsIgnoreCase(emittenteISRtitolo.getIdEmittente())) {			
	
						ulAssoluteParteSelezionata[i] += determinaULassoluteParteSelezionataPerTitolo(richiesta54, 
								saldo.getCodice(), 
								saldo.getSecondoCodice(), 
								saldo.getCodiceCompleto());

						// Each issuer has exactly one slot, so the search stops at the first
						// match.
						break;
					}
				}			
			}
		
			LOGGER.debug("Mappatura euro Ptf Selezionato: "+Arrays.toString(ulAssoluteParteSelezionata));
			
			return ulAssoluteParteSelezionata;
		}
		
		return null;
	}
	
	private double determinaULassoluteParteSelezionataPerTitolo(Richiesta54 richiesta54, String primoCodice, String secondoCodice, String codiceCompleto) {
		double ulAssoluta = 0.0d;
		
		String codiceIsin = GestoreTitoli.getInstance().getIsin(secondoCodice);
		TitoloISR titoloISR = GestoreIsr.getInstance().getTitoloIsr(codiceIsin);

		if (titoloISR != null) {				
			
			titoloISR.calcolaMisureIsrTitolo(richiesta54.getParametriCalcolo());
			
			// This is the holding's value in the selected portfolio. The fictitious
			// securities-lending ISIN instead takes the request's lending value.
			double ctv = GestoreTitoli.getInstance().getCtvInPtfCodiceCatalogoCompleto(richiesta54.getPtfSelezionato(), primoCodice, secondoCodice, codiceCompleto);
			
			if (SEVariablesI.ISIN_FITTIZIO_PREST_TIT_RC.getValue().equalsIgnoreCase(secondoCodice)) {

				ctv = richiesta54.getCtvPrest();
			}
			
			return ctv * titoloISR.getMisureIsrTitolo().getUl1y_perc();
		}
		
		return ulAssoluta;
	}
	
	/**
	 * Resolves code, then ISIN, then ISR record, then issuer; returns null when no ISR record
	 * exists.
	 */
	private EmittenteISR getEmittente(String codiceTitolo) {
		TitoloISR titoloISR = null;			
		
		String codiceIsin = GestoreTitoli.getInstance().getIsin(codiceTitolo);
		
		titoloISR = GestoreIsr.getInstance().getTitoloIsr(codiceIsin);		                    
		
		if (titoloISR != null) {
			return titoloISR.getEmittente();
		}
		
		return null;
	}
	
	/**
	 * Builds the issuer array for this portfolio key, one entry per distinct issuer id. Each entry
	 * is resolved through the C2cMap from the first code listed for that issuer. Nothing is stored
	 * when the portfolio has no issuers, and the vector methods then return null.
	 */
	private void determinaEmittentiPerPtfMap(Richiesta54 richiesta54, PtfIsr ptfTest) {
		
		int numeroEmittentiPerPtfTest = getNumeroEmittentiPerPtfTest(ptfTest);
		
		if (numeroEmittentiPerPtfTest > 0) {
			
			EmittenteISR[] emittentiPerPtf = new EmittenteISR[numeroEmittentiPerPtfTest];
			
			String codicePtfTest = getPtfKey(ptfTest);
			
			if (codicePtfTest != null && ptfTest2EmittentiTitoliMap.get(codicePtfTest) != null) {	
				
				Map<String,List<String>> emittenti2TitoliPerPtfMap = ptfTest2EmittentiTitoliMap.get(codicePtfTest);
				
				if (numeroEmittentiPerPtfTest == emittenti2TitoliPerPtfMap.size()) {
					
					int i = 0;
					
					// The key-set order of this HashMap assigns slot i.
					// getDefaultCorrelationMatrixPerPtfTest walks a map of the same content the
					// same way, and the vectors and matrix line up only if both walks yield the
					// same order.
					for(String codiceEmittente : emittenti2TitoliPerPtfMap.keySet()) {
						
						if (i < emittentiPerPtf.length) {							

							String codiceTitolo = emittenti2TitoliPerPtfMap.get(codiceEmittente).get(0);
							
							emittentiPerPtf[i] = getEmittente(richiesta54.getC2cMap().get(codiceTitolo));
						}
						
						i++;					
					}
					
					emittentiPerPtfMap.put(codicePtfTest, emittentiPerPtf);
				}
			}
		} 	
	}
	
	/**
	 * Builds an n×n matrix over the portfolio's issuers, with 1 on the diagonal and pairwise
	 * default correlations from CalcolatoreIsr in mode "F" off the diagonal. Returns null when the
	 * portfolio has no issuers.
	 */
	private double[][] getDefaultCorrelationMatrixPerPtfTest(Richiesta54 richiesta54, PtfIsr ptfTest) {
		
		int numeroEmittentiPerPtfTest = getNumeroEmittentiPerPtfTest(ptfTest);
		
		double[][] defaultCorrelationMatrix= null;
		
		if (numeroEmittentiPerPtfTest > 0) {
			
			EmittenteISR[] emittentiPerPtf = new EmittenteISR[numeroEmittentiPerPtfTest];
			
			defaultCorrelationMatrix = new double[numeroEmittentiPerPtfTest][numeroEmittentiPerPtfTest];
			
			String codicePtfTest = getPtfKey(ptfTest);
			
			if (codicePtfTest != null && ptfTest2EmittentiTitoliMap.get(codicePtfTest) != null) {	
				
				Map<String,List<String>> emittenti2TitoliPerPtfMap = ptfTest2EmittentiTitoliMap.get(codicePtfTest);
				
				if (numeroEmittentiPerPtfTest == emittenti2TitoliPerPtfMap.size()) {
					
					int i = 0;
					
					for(String codiceEmittente : emittenti2TitoliPerPtfMap.keySet()) {
						
						if (i < emittentiPerPtf.length) {							

							String codiceTitolo = emittenti2TitoliPerPtfMap.get(codiceEmittente).get(0);
							
							emittentiPerPtf[i] = getEmittente(richiesta54.getC2cMap().get(codiceTitolo));
						}
						
						i++;					
					}				
				
					for(int j = 0; j < defaultCorrelationMatrix.length; j++) {
						
						for(int k=0; k < defaultCorrelationMatrix.length; k++) {
							
							if (j == k) {
								
								defaultCorrelationMatrix[j][k] = 1.0d;						
								
							} else {							
								
								defaultCorrelationMatrix[j][k] = CalcolatoreIsr.getDefaultCorrelationEmitt(emittentiPerPtf[j], emittentiPerPtf[k], "F");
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
	 * Counts the distinct issuer ids among the holdings, skipping holdings with no ISR record,
	 * issuer or issuer id. Example: holdings from E1, E1 and E2 give 2. Each call rebuilds the
	 * per-portfolio map, stores it under the portfolio key, and adds first-seen codes to both
	 * global maps.
	 */
	private int getNumeroEmittentiPerPtfTest(PtfIsr ptfTest) {

		//lista di emittenti per ogni ptf, map
		Map<String,List<String>> emittenti2TitoliPerPtfMap = new HashMap<String,List<String>>();
		
		for (Object saldoObj : ptfTest.getSaldi()) {
			
			SaldoSuitability saldo = (SaldoSuitability)saldoObj;
			
			String codiceCompleto = saldo.getCodiceCompleto();						
			String codiceIsin = GestoreTitoli.getInstance().getIsin(saldo.getSecondoCodice());
			
			String codiceTitolo = codiceCompleto;
		
			TitoloISR titoloISR = GestoreIsr.getInstance().getTitoloIsr(codiceIsin);	
			
			if (titoloISR == null || titoloISR.getEmittente() == null || titoloISR.getEmittente().getIdEmittente() == null) { continue; }			
			
			String idEmittente = titoloISR.getEmittente().getIdEmittente();
			
			List<String> listaTitoliPerEmittenteGlobale = emittenti2TitoliGlobaleMap.get(idEmittente);
			
			if (listaTitoliPerEmittenteGlobale == null) {
				listaTitoliPerEmittenteGlobale = new ArrayList<String>();
			}
			
			// A code is recorded globally only once, under the issuer it had when first seen.
			// Later portfolios containing it do not append it again.
			if (!titoli2EmittentiGlobaleMap.containsKey(codiceTitolo)) {										
				
				listaTitoliPerEmittenteGlobale.add(codiceTitolo);
				
				emittenti2TitoliGlobaleMap.put(idEmittente, listaTitoliPerEmittenteGlobale);
				
				titoli2EmittentiGlobaleMap.put(codiceTitolo, idEmittente);
			}
			
			List<String> listaTitoliPerEmittentePerPtf = emittenti2TitoliPerPtfMap.get(idEmittente);
			 
			if (listaTitoliPerEmittentePerPtf == null) {
				listaTitoliPerEmittentePerPtf = new ArrayList<String>();
			}
			
			// Per-portfolio lists keep every holding in saldi order, duplicates included. Their
			// first element is the one used to resolve the issuer.
			listaTitoliPerEmittentePerPtf.add(codiceTitolo);
			
			emittenti2TitoliPerPtfMap.put(idEmittente, listaTitoliPerEmittentePerPtf);
		}
		
		String ptfKey = getPtfKey(ptfTest);
		if (ptfKey != null) {
			ptfTest2EmittentiTitoliMap.put(ptfKey, emittenti2TitoliPerPtfMap);
		}

		return emittenti2TitoliPerPtfMap.size();
	}

	public Map<String, List<String>> getEmittenti2TitoliGlobaleMap() {
		return emittenti2TitoliGlobaleMap;
	}

	public void setEmittenti2TitoliGlobaleMap(Map<String, List<String>> emittenti2TitoliGlobaleMap) {
		this.emittenti2TitoliGlobaleMap = emittenti2TitoliGlobaleMap;
	}

	public void setTitoli2EmittentiGlobaleMap(Map<String, String> titoli2EmittentiGlobaleMap) {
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

	public void setEsito(int esito) {
		this.esito = esito;
	}

	@Override
	public int getEsito() {
		return esito;
	}	

}
