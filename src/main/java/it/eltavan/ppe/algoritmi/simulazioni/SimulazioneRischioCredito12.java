/*
 * Computes, for each security in the request's domain, the largest amount that can be bought
 * before the test portfolio's unexpected-loss percentage breaks a credit-risk threshold. For
 * exposed securities it builds a quadratic inequality a·x² + b·x + c ≤ 0 in the fraction x of the
 * investable amount. The terms come from per-issuer absolute UL vectors and an issuer
 * default-correlation matrix (Jama), and the cap is read off the roots and the vertex. Issuer maps
 * are rebuilt per test portfolio and must be filled before the term getters read them. The result
 * maps cloned securities to their capped, lot-rounded ctvMassimo and a tipoMaxInv level.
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
import java.util.Set;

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
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.suitabilityEngine.configurazione.SEVariablesI;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo12;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloRischioCredito12;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.utility.RiskEngineException;

/**
 * Instance state is kept across calls, so one instance accumulates issuer maps for every test
 * portfolio it sees.
 */
public class SimulazioneRischioCredito12 extends SimulazioneRichioCreditoAbstract implements SimulazioneI {
	private static final Logger logger = Logger.getLogger(SimulazioneRischioCredito12.class);

	/**
	 * Issuer id to security codes, filled only the first time a code is seen (see
	 * titoli2EmittentiGlobaleMap).
	 */
	private Map<String, List<String>> emittenti2TitoliGlobaleMap = new HashMap<String, List<String>>();
	private Map<String, String> titoli2EmittentiGlobaleMap = new HashMap<String, String>();
	/**
	 * Test-portfolio key (see getPtfKey) to that portfolio's issuer-to-codes map, replaced on
	 * every getNumeroEmittentiPerPtfTest call.
	 */
	private Map<String, Map<String, List<String>>> ptfTest2EmittentiTitoliMap = new HashMap<String, Map<String, List<String>>>();
	/**
	 * Test-portfolio key to the issuer array whose positions index the UL vectors of
	 * getULpercTitoloTest and getULassoluteParteSelezionata.
	 */
	private Map<String, EmittenteISR[]> emittentiPerPtfMap  = new HashMap<String, EmittenteISR[]>();
	/**
	 * -1 until the first run; each run resets it to 2 and the quadratic branch lowers it to 1 or
	 * 0.
	 */
	private int esito = -1;
	public static final String codice = "SIM_RISCHIO_CRT_12";

	@Override
	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException {
		Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();
		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();
		// Whether the improving case is allowed comes from the bank's "RCMIGL_12" control
		// parameter.
		boolean migliorativaAbilitata = ((ParametriSuitability)GestoreSuitability.getInstance().getParametri(
				richiesta54.getParametriPicking().getBancaRete())).getParametroControllo("RCMIGL_12").isMigliorativoAbilitato();
		// Stays 2 if no security reaches the quadratic branch.
		setEsito(2);
		
		//Soglia RDC per controllo cliente
		double sogliaRischioCreditoClienteEl = getSogliaRischioCredito(richiesta54);
		// An EL threshold at or above SOGLIA_EL_RC maps to the default UL, otherwise it is
		// converted with EL2UL.
		double sogliaRischioCreditoClienteUl = sogliaRischioCreditoClienteEl >= PPEVariablesI.SOGLIA_EL_RC.doubleValue() ? 
				PPEVariablesI.UL_DEFAULT_RC.doubleValue() : DatiOttimizzazione.EL2UL(sogliaRischioCreditoClienteEl);
				
		//Importo da investire nello strumento
		double ii = richiesta54.getParametriPicking().getImportoInvestibile();
		
		//Correzione importo minimo investibile
		double corrEuro = PPEVariablesI.CORREZIONE_II_MAX_INV_EURO.doubleValue();
				
		// Each domain entry is cloned, so the domain objects only receive the updated tipoMaxInv,
		// while ctvMassimo is set on the clone.
		GestoreIsr gi = GestoreIsr.getInstance();
		// Calcola l'importo massimo investibile per tutti i titoli inclusi nel dominio
		for(TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio()) {
			TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile) tit).cloneMe();
			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
			// Securities without selection info get no entry in the result map.
			if(infoTitoloSelezionabile == null) continue;
			
			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
			String codiceTitoloNew = codiceCompleto; // per il FIDT: viene sostituito con FIDT2
			String codiceIsin = infoTitoloSelezionabile.getCodiceIsin();
			SaldoSuitability saldo = infoTitoloSelezionabile.getSaldo();
			double ctvMaxTitolo = 0;
			
			// This is the request's own set, so codes added below stay excluded for the rest of
			// the loop and for later readers of the request.
			Set<String> titEsc = richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet();
			boolean titDaEsc = titEsc.contains(codiceCompleto);
			ParametriCatalogo12 p = (ParametriCatalogo12)GestoreSuitability.getInstance().getParametroCatalogo(saldo.getSecondoCodice());
			boolean noMifid = p.isNotMifid();
			
			// L'importo massimo investibile non puo' essere minore del lotto minimo di acquisto del titolo 
			double iil = Math.max(infoTitoloSelezionabile.getLottoMinimoPerSimulazioni(), Math.max(ii, corrEuro));
			int tmi = 0;
	
			boolean condInf = false;
			if(noMifid)
				logger.debug("Titolo no mifid: " + codiceCompleto);
			
			// Excluded or non-MiFID securities keep ctvMaxTitolo at 0 and end with tmi 0.
			if(!titDaEsc && !noMifid){
				// se il titolo non e' esposto a rischio RC (o in appropriatezza) il suo importo non viene toccato
				if(!isTitoloEspostoRischioCredito(codiceIsin) || richiesta54.isAppropriatezza()) {
					ctvMaxTitolo = iil;
					condInf = true;
				}
				else{
					// creazione struttura dati per passaggio valori derivati 
					Map<String, Double> termA = new HashMap<String, Double>();
					Map<String, Double> termB = new HashMap<String, Double>();
					Map<String, Double> termC = new HashMap<String, Double>();
					Map<String, Double> termDelta = new HashMap<String, Double>();
					
					boolean isFIDT = p!=null && p.isFIDT(); 
	
					//Costruisco il portafoglio di test e determino i parametri di rischio per il controllo cliente:
					// - portafoglio esposto a rischio RC
					PtfIsr ptfTestPerMisure = determinaPtfRC(richiesta54.getPtfTestDaPtfSelezionato12RC(saldo));
	
					ptfTestPerMisure.calcolaTutteMisureIsr(richiesta54.getParametriCalcolo(), GestoreIsr.getInstance().getTipologiaRaggruppamentoDefault());
	
					// - unexpected loss % 
					double ul1y_perc = ptfTestPerMisure.getMisureIsrAggregazione().getUl1y_perc();
					
					// C2C: inizio
					detCod(richiesta54, ptfTestPerMisure);
					determinaEmittentiPerPtfMap(richiesta54, ptfTestPerMisure);
					// C2C: fine
					
					// ctv controllo cliente vecchia decorrenza
					double ctvPtfOldDec = GestorePortafogliSE.getCtvPtf(getPtfRisk(richiesta54.getPtfOld()));
					
					logger.debug("ul1y_perc ptf test: "+ul1y_perc);
					// Improving case: the test portfolio is already above the client threshold.
					boolean migliorativa  = ul1y_perc > sogliaRischioCreditoClienteUl;
					
					boolean titOk = false;
					TitoloISR titoloISR = gi.getTitoloIsr(codiceIsin);
					if(titoloISR != null){
						titoloISR.calcolaMisureIsrTitolo(richiesta54.getParametriCalcolo());
						// titOk holds when the security's own UL% is within the client threshold.
						titOk = titoloISR.getMisureIsrTitolo().getUl1y_perc()<=sogliaRischioCreditoClienteUl;
					}
					
					// In the improving case the bound becomes the old portfolio's own UL% (see
					// getSogliaRischioCreditoULmigl).
					double soglia2check = migliorativa ? getSogliaRischioCreditoULmigl(richiesta54): sogliaRischioCreditoClienteUl;
					logger.debug("soglia RC in UL: "+soglia2check);
					
					double a, b, c, f;
					Double x1, x2;
					x1 = x2 = null;
					
					// For FIDT the FIDT2 code becomes the cache key and the c2c lookup key in the
					// term getters.
					if(isFIDT)
					{
						// per il FIDT si usa il codice del titolo interno FIDT2
						SaldoSuitability ss = new SaldoSuitability();
						ss.setCodice(SEVariablesI.INTERNO_FIDT2.getValue());
						codiceTitoloNew = ss.getCodiceCompleto();
					}			

					// When the improving case is not allowed, or the security fails titOk, no
					// terms are computed and ctvMaxTitolo stays 0, plus the FIDT allowance.
					if(!migliorativa || (migliorativa && migliorativaAbilitata && titOk)){
						// A non-improving entry sets 0, and 0 sticks: an improving entry only
						// gives 1 if no earlier entry in the run gave 0.
						setEsito(migliorativa && getEsito()!=0 ? 1:0);
						
						// Calcolo i termini noti a, b e c
						a = getTermineA(richiesta54, ptfTestPerMisure, codiceTitoloNew, soglia2check, ctvPtfOldDec, isFIDT, termA, iil);
						logger.debug("Termine a per "+codiceTitoloNew+": "+a);
						b = getTermineB(richiesta54, ptfTestPerMisure, codiceTitoloNew, soglia2check, ctvPtfOldDec, isFIDT, termB, iil);
						logger.debug("Termine b per "+codiceTitoloNew+": "+b);
						c = getTermineC(richiesta54, ptfTestPerMisure, codiceTitoloNew, soglia2check, ctvPtfOldDec, isFIDT, termC);
						logger.debug("Termine c per "+codiceTitoloNew+": "+c);
						
						// determino le due possibili soluzioni x1 e x2
						x1 = getPrimaSoluzione(richiesta54, ptfTestPerMisure, codiceTitoloNew, soglia2check, ctvPtfOldDec, isFIDT, termA, termB, termC, termDelta, iil);
						logger.debug("x1 per "+codiceTitoloNew+": "+x1);
						x2 = getSecondaSoluzione(richiesta54, ptfTestPerMisure, codiceTitoloNew, soglia2check, ctvPtfOldDec, isFIDT, termA, termB, termC, termDelta, iil);
						logger.debug("x2 per "+codiceTitoloNew+": "+x2);
						
						// determino il vertice della parabola
						f = determinaVerticeParabola(richiesta54, codiceTitoloNew, ptfTestPerMisure,soglia2check, ctvPtfOldDec, isFIDT, termA, termB, termC, iil);
						logger.debug("vert. parab. per "+codiceTitoloNew+": "+f);
						
						// For a > 0 the first root is the smaller one, and for a < 0 it is the
						// larger, so the roots are reordered before calcolaCtvMax.
						boolean cond = x1<=x2;
						double x1_min = cond ? x1 : x2;
						double x2_max = cond ? x2 : x1;
						
						// calcolo l'importo massimo investibile
						ctvMaxTitolo = calcolaCtvMax(iil, a, b, c, x1_min, x2_max, f);
						// condInf is true in the cases where the inequality holds for every x ≥ 0:
						// a = 0 with b ≤ 0 and c ≤ 0; a < 0 with a double root; a < 0 with NaN
						// roots; or a < 0 with both roots negative.
						condInf = ((a==0 && !(b==0 && c>0 || b<0 && -(c/b)>=1 || b>0 && c>=0) && b<=0 && c<=0) || (a<0 && !Double.isNaN(x1) && !Double.isNaN(x2) && x1.doubleValue() == x2.doubleValue())) ||
								(a<0 && Double.isNaN(x1) && Double.isNaN(x2)) || (a<0 && !Double.isNaN(x1) && !Double.isNaN(x2) && x1 < 0 && x2 < 0);
					}
					// sommo al ctv la franchigia disponibile solo per il FIDT
					ctvMaxTitolo = isFIDT ? ctvMaxTitolo + Math.min(iil,richiesta54.getFranchigiaDisponibile()) : ctvMaxTitolo;
					
					// x is the smaller root, or 0 when the quadratic branch was skipped.
					double x = x1 != null && x2 != null ? Math.min(x1,x2) : 0;
					
					// ctv massimo positivo ma inferiore alla quota x dell'importo investibile: viene azzerato
					if(x > 0 && ctvMaxTitolo < (x*iil) && ctvMaxTitolo > 0) ctvMaxTitolo = 0;
					// con x in (0, 1] il ctv massimo e' pari alla quota x dell'importo investibile
					if(x > 0 && x <= 1 && ctvMaxTitolo > 0) ctvMaxTitolo = x*iil;
				}
			}
			else{
				// Only the excluded or non-MiFID case reaches here, and the value is overwritten
				// by the lot-rounded amount further down.
				titolo.setCtvMassimo(ctvMaxTitolo);
			}
			
			// determina il tipo max inv
			if(ctvMaxTitolo == iil && condInf)
				tmi = 3;
			else if(ctvMaxTitolo == iil)
				tmi = 2;
			else if(ctvMaxTitolo != 0){
				// A partial cap keeps a 5% margin, e.g. 4000 becomes 3800.
				ctvMaxTitolo = 0.95 * ctvMaxTitolo;
				tmi = 1;
			}
			Integer tipoMaxInv = ((TitoloMassimoAllocabile) tit).getTipoMaxInv();
			logger.debug("SIM_RISCHIO_CRT_12 "+titolo.getCodice()+" tipoMaxInv: "+tmi);
			// The level is combined by minimum with any level already on the domain entry, and
			// written back to both the domain entry and the clone.
			int tipo = tipoMaxInv == null ? tmi : Math.min(tmi, tipoMaxInv);
			((TitoloMassimoAllocabile) tit).setTipoMaxInv(tipo);
			titolo.setTipoMaxInv(tipo);
			
			// controllo lotto minimo
			double ctvMaxTitoloArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);
			if(ctvMaxTitoloArrotondato == 0){
				titEsc.add(codiceCompleto);
				// The failure is recorded only for codes that were not already excluded before
				// this simulation.
				if (!titDaEsc)
				{
					String[] fallimento = new String[]{"RCMIGL_12","Controllo rischio credito fallito"};
					titolo.getFallimenti().add(fallimento);
				}
			}
			
			// Always 0 here, so the stored maximum is just the rounded cap.
			double ctvMantengoPerRisposta = 0;
				
			// aggiornamento ctv massimo
			titolo.setCtvMassimo(ctvMantengoPerRisposta + ctvMaxTitoloArrotondato);
			logger.debug("SIM_RISCHIO_CRT_12 "+titolo.getCodice()+" ctvMassimo: "+titolo.getCtvMassimo());
			titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);
		}
		
		return titoloMassimoAllocabileMap;
	}

	/**
	 * Keeps only positions whose ISIN has ISR data, so the old portfolio value ignores positions
	 * the risk engine cannot measure.
	 */
	private PtfIsr getPtfRisk(PtfIsr ptf){
		PtfIsr ptfRisk = new PtfIsr();
		for (Iterator iterator = ptf.getSaldi().iterator(); iterator.hasNext();) {
			SaldoSuitability s = (SaldoSuitability) iterator.next();
			String codiceIsin = GestoreTitoli.getInstance().getIsin(s.getSecondoCodice());
			TitoloISR titoloISR = GestoreIsr.getInstance().getTitoloIsr(codiceIsin);
			if(titoloISR != null ){
				ptfRisk.add(s);
			}
		}	
		return ptfRisk;
	}
	
	/**
	 * Delegates to ControlloRischioCredito12 so the test portfolio matches the one used by the
	 * client-side control.
	 */
	private PtfIsr determinaPtfRC(PtfIsr ptf){
		ControlloRischioCredito12 cr = new ControlloRischioCredito12();
		return cr.determinaPtfRC(ptf); 
	}
	
	/**
	 * Determina l'ordinata del vertice della parabola associata al controllo cliente mediante la formula:
	 * 
	 * yVertice = c - b^2 / 4a
	 * 
	 * Se a e' nullo restituisce NaN.
	 */
	private double determinaVerticeParabola(Richiesta54 richiesta, String codiceTitoloNew, PtfIsr ptfTest, double soglia,
			double ctvPtfOld, boolean isFIDT, Map<String, Double> termA, Map<String, Double> termB, Map<String, Double> termC, double iil) throws RiskEngineException {
		// The terms come from the caches filled earlier in the same security's pass, so they are
		// not recomputed.
		double verticeParabola;
		double a = getTermineA(richiesta, ptfTest, codiceTitoloNew, soglia, ctvPtfOld, isFIDT, termA, iil);
		if(a!=0){
			double b = getTermineB(richiesta, ptfTest, codiceTitoloNew, soglia, ctvPtfOld, isFIDT, termB, iil);
			double c = getTermineC(richiesta, ptfTest, codiceTitoloNew, soglia, ctvPtfOld, isFIDT, termC);
			verticeParabola = c - Math.pow(b, 2) / (4 * a);
		}
		else
		{
			verticeParabola = Double.NaN;
		}

		return verticeParabola;
	}

	/** Calcola il controvalore massimo allocabile per il titolo di test
	 * a partire dai termini a, b, c, dalle soluzioni x1 <= x2 e dal vertice f della parabola.
	 */
	private double calcolaCtvMax(double iil, double a, double b, double c,
			double x1, double x2, double f) {
		// The inequality is a·x² + b·x + c ≤ 0, with x the fraction of iil; the result is iil
		// times the largest feasible x, capped at 1, or 0.
		double ctvMaxTitolo = 0;
		
		// Upward parabola: it is feasible only between the roots. For example, x1 = 0.2, x2 = 0.6
		// and f < 0 give 0.6·0.8·0.4 > 0, so the cap is 0.6·iil.
		if(a > 0)
		{
			if((f >= 0)
					   ||((x2*(1-x1)*(x2-x1)) <= 0))
				ctvMaxTitolo = 0;
			else 
				ctvMaxTitolo = Math.min(x2,1)*iil;
		}
		else if(a==0)
		{
			if(b==0 && c>0 || b<0 && -(c/b)>=1 || b>0 && c>=0)
				ctvMaxTitolo = 0;
			else if(b<=0 && c<=0
					|| b<0 && -c/b<1)
				ctvMaxTitolo = iil;
			else
				ctvMaxTitolo = Math.min(-c/b,1)*iil;
		}
		else
		{
			// Downward parabola: it is feasible outside the roots. For example, x1 = 0.5 and x2 =
			// 1.5 straddle 1, which gives 0.5·iil; roots both below or both above 1 give iil.
			if(x1 != x2)
			{
				if((f < 0)
				|| ((x2-1)*(x1-1)>0))
					ctvMaxTitolo = iil;
				else if(x1<=1 && x2>=1)
					ctvMaxTitolo = Math.max(0,Math.min(x1,1))*iil;
				else {
					ctvMaxTitolo = Math.min(x2,1)*iil;
				}
			}
			else
				ctvMaxTitolo = iil;
		}
		
		return ctvMaxTitolo;
	}
	
	/**
	 * Maps each position's full code to its second code; getEmittente lookups in this class go
	 * through this map.
	 */
	private void detCod(Richiesta54 richiesta54, PtfIsr ptf)
	{
		for (Iterator iterator = ptf.getSaldi().iterator(); iterator.hasNext();) {
			SaldoSuitability s = (SaldoSuitability) iterator.next();
			richiesta54.getC2cMap().put(s.getCodiceCompleto(),s.getSecondoCodice());			
		}
	}
	
	@Override
	protected double getSogliaRischioCredito(Richiesta54 richiesta54) {
		
		ControlloRischioCredito12 cr = new ControlloRischioCredito12();
		
		// The control returns a percentage, e.g. 2.5 becomes 0.025.
		return cr.getSogliaRC(richiesta54) / 100d;
	}

	@Override
	public String getCodice() {
		return codice;
	}
	
	/**
	 * Controlla che il titolo sia esposto a rischio RC
	 * 
	 * @param codiceTitolo codice isin del titolo
	 */
	private boolean isTitoloEspostoRischioCredito(String codiceTitolo){
		// Exposure requires ISR data and an active counterparty-risk flag equal to 1.
		TitoloISR titoloISR = GestoreIsr.getInstance().getTitoloIsr(codiceTitolo);
		return titoloISR != null && titoloISR.getIsAttivoRischioControparte() == 1;
	}
	
	private double getPrimaSoluzione(Richiesta54 richiesta54,
			PtfIsr ptfTest, String codiceTitoloNew, double soglia, double ctvPtfOld, boolean isFIDT, Map<String, Double> termA, Map<String, Double> termB, Map<String, Double> termC, Map<String, Double> termDelta, double iil) {
		// Quadratic formula root (-b - √delta)/(2a); the same cached terms feed
		// getSecondaSoluzione.
		return ((-getTermineB(richiesta54, ptfTest, codiceTitoloNew, soglia, ctvPtfOld, isFIDT, termB, iil) 
				- Math.sqrt(getDelta(richiesta54, ptfTest, codiceTitoloNew, soglia, ctvPtfOld, isFIDT, termA, termB, termC, termDelta, iil))) 
				/ (2 * getTermineA(richiesta54, ptfTest, codiceTitoloNew, soglia, ctvPtfOld, isFIDT, termA, iil)));
	}

	private double getSecondaSoluzione(Richiesta54 richiesta54,
			PtfIsr ptfTest, String codiceTitoloNew, double soglia, double ctvPtfOld, boolean isFIDT, Map<String, Double> termA, Map<String, Double> termB, Map<String, Double> termC, Map<String, Double> termDelta, double iil) {
		return ((-getTermineB(richiesta54, ptfTest, codiceTitoloNew, soglia, ctvPtfOld, isFIDT, termB, iil) 
				+ Math.sqrt(getDelta(richiesta54, ptfTest, codiceTitoloNew, soglia, ctvPtfOld, isFIDT, termA, termB, termC, termDelta, iil))) 
				/ (2 * getTermineA(richiesta54, ptfTest, codiceTitoloNew, soglia, ctvPtfOld, isFIDT, termA, iil)));
	}
	
	/**
	 * delta is clamped at 0, so a negative discriminant yields a double root at -b/2a instead of
	 * NaN; e.g. a = b = c = 1 gives both roots -0.5.
	 */
	private double getDelta(Richiesta54 richiesta54, PtfIsr ptfTest,
			String codiceTitoloNew, double soglia, double ctvPtfOld, boolean isFIDT, Map<String, Double> termA, Map<String, Double> termB, Map<String, Double> termC, Map<String, Double> termDelta, double iil) {
		Double delta = termDelta.get(codiceTitoloNew);
		if(delta!=null)
			return delta;
		
		double value = Math.max(Math.pow((getTermineB(richiesta54, ptfTest, codiceTitoloNew, soglia, ctvPtfOld, isFIDT, termB, iil)), 2) 
				  - 4 * getTermineA(richiesta54, ptfTest, codiceTitoloNew, soglia, ctvPtfOld, isFIDT, termA, iil) 
				* getTermineC(richiesta54, ptfTest, codiceTitoloNew, soglia, ctvPtfOld, isFIDT, termC), 0);
		termDelta.put(codiceTitoloNew, value);
		return value;
	}

	private double getTermineC(Richiesta54 richiesta54, PtfIsr ptfTest, String codiceTitoloNew, double soglia,
			double ctvPtfOld, boolean isFIDT, Map<String, Double> termC) {
		Double c = termC.get(codiceTitoloNew);		
		if(c!=null)
			return c;
		
		// c is the squared correlated UL of the existing part, Uᵀ·C·U, minus soglia² times the
		// squared old value (plus the FIDT allowance for FIDT).
		double[] ulAssolutaParteSelezionata = this.getULassoluteParteSelezionata(richiesta54, ptfTest);
		Matrix ulAssolutaParteSelezionataM = new Matrix(ulAssolutaParteSelezionata, ulAssolutaParteSelezionata.length);
		Matrix defaultCorrelationMatrix = new Matrix(getDefaultCorrelationMatrixPerPtfTest(richiesta54, ptfTest));
		Matrix result = (((ulAssolutaParteSelezionataM.transpose()).times(defaultCorrelationMatrix)).times(ulAssolutaParteSelezionataM));
		double value = result.get(0,0) - Math.pow(soglia,2) * Math.pow((ctvPtfOld + (isFIDT ? richiesta54.getFranchigiaDisponibile() : 0)),2);
		termC.put(codiceTitoloNew, value);
		return value;
	}

	private double getTermineB(Richiesta54 richiesta54, PtfIsr ptfTest, String codiceTitoloNew, double soglia,
			double ctvPtfOld, boolean isFIDT, Map<String, Double> termB, double iil) {
		Double b = termB.get(codiceTitoloNew);
		if(b!=null)
			return b;
		
		// For FIDT the allowance is taken off the amount: iil 10000 with allowance 3000 gives
		// ilTilde 7000.
		double ilTilde = iil - (isFIDT ? richiesta54.getFranchigiaDisponibile() : 0);
		double[] ulAssolutaParteSelezionata = this.getULassoluteParteSelezionata(richiesta54, ptfTest);
		Matrix ulAssolutaParteSelezionataM = new Matrix(ulAssolutaParteSelezionata, ulAssolutaParteSelezionata.length);
		double[] ulPercTitoloTest = this.getULpercTitoloTest( richiesta54, ptfTest, codiceTitoloNew);
		for(int i =0; i< ulPercTitoloTest.length; i++)
			ulPercTitoloTest[i]= ulPercTitoloTest[i]*ilTilde;
		Matrix ulPercTitoloTestM = new Matrix(ulPercTitoloTest, ulPercTitoloTest.length);
		Matrix defaultCorrelationMatrix = new Matrix(getDefaultCorrelationMatrixPerPtfTest(richiesta54, ptfTest));
		// b is twice the cross term between the existing UL vector and the test security's UL
		// vector scaled by ilTilde, less soglia²·ilTilde·old value.
		Matrix result1 = (((ulAssolutaParteSelezionataM.transpose()).times(defaultCorrelationMatrix)).times(ulPercTitoloTestM));
		double result2 = (Math.pow(soglia, 2) * (ilTilde) * (ctvPtfOld + (isFIDT ? richiesta54.getFranchigiaDisponibile() : 0)));
		double value = 2 * (result1.get(0,0) - result2);
		termB.put(codiceTitoloNew, value);
		return value;
	}

	private double getTermineA(Richiesta54 richiesta54, PtfIsr ptfTest, String codiceTitoloNew, double soglia,
			double ctvPtfOld, boolean isFIDT, Map<String, Double> termA, double iil) {
		Double a = termA.get(codiceTitoloNew);
		if(a!=null)
			return a;
		
		// The test vector has one nonzero entry at the security's issuer and C has 1 on the
		// diagonal, so the product is that UL% squared; e.g. UL 0.03, soglia 0.02 and ilTilde 1000
		// give a = 1e6·(0.0009 - 0.0004) = 500.
		double[] ulPercTitoloTest = this.getULpercTitoloTest( richiesta54, ptfTest, codiceTitoloNew);
		Matrix ulPercTitoloTesttM = new Matrix(ulPercTitoloTest, ulPercTitoloTest.length);
		Matrix defaultCorrelationMatrix = new Matrix(getDefaultCorrelationMatrixPerPtfTest(richiesta54, ptfTest));
		Matrix termineA = ((ulPercTitoloTesttM.transpose().times(defaultCorrelationMatrix)).times(ulPercTitoloTesttM));
		double ilTilde = iil - (isFIDT ? richiesta54.getFranchigiaDisponibile() : 0);
		double value = Math.pow(ilTilde, 2) * (termineA.get(0,0) -  Math.pow(soglia, 2));
		termA.put(codiceTitoloNew, value);
		return value;
	} 
	
	/**
	 * Determina la soglia di rischio di credito per il caso migliorativo
	 * come la unexpected loss 1y% del portafoglio cliente
	 */
	private double getSogliaRischioCreditoULmigl(Richiesta54 richiesta54){
		// Computes measures on the request's old portfolio object itself, replacing any
		// aggregation measures it already had.
		PtfIsr ptfOld = richiesta54.getPtfOld();

		ptfOld.calcolaTutteMisureIsr(richiesta54.getParametriCalcolo(), GestoreIsr.getInstance().getTipologiaRaggruppamentoDefault());
		
		double ul1y_perc = ptfOld.getMisureIsrAggregazione().getUl1y_perc();
		logger.debug("ul1y_perc ptf old: "+ul1y_perc);
		return ul1y_perc;
	}
	
	/**
	 * Costruisce la chiave del portafoglio di test: ordina i codici completi dei titoli
	 * del portafoglio e ne restituisce la concatenazione.
	 */
	private String getPtfKey(PtfIsr ptfTest){
		// Sorting makes the key independent of position order, e.g. codes "B", "A" give "AB".
		List<String> listaCodiciTitoli = new ArrayList<String>();
		for (Object saldoObj : ptfTest.getSaldi()) {
			SaldoSuitability saldo = (SaldoSuitability) saldoObj;
			String codiceCompleto = saldo.getCodiceCompleto();
			listaCodiciTitoli.add(codiceCompleto);
		}
		
		// Ordina la lista di stringhe
		Collections.sort(listaCodiciTitoli, new StringComparator());
		
		String key= new String();
		for(String codice : listaCodiciTitoli)
			key +=codice;

		return key;
	}
	
	private double[] getULpercTitoloTest(Richiesta54 richiesta54, PtfIsr ptfTest, String codiceTitoloNew){
		// Each call rebuilds the portfolio's issuer map through getNumeroEmittentiPerPtfTest
		// before comparing sizes.
		String codicePtfTest = getPtfKey(ptfTest);
		int numeroEmittentiPerPtfTest = getNumeroEmittentiPerPtfTest(ptfTest);
		// Returns null unless the issuer array exists and its length still equals the current
		// issuer count.
		if(codiceTitoloNew!=null && codicePtfTest!=null && this.emittentiPerPtfMap.get(codicePtfTest)!=null && numeroEmittentiPerPtfTest > 0 && numeroEmittentiPerPtfTest == this.emittentiPerPtfMap.get(codicePtfTest).length){
			String codTitolo = richiesta54.getC2cMap().get(codiceTitoloNew);
			double[] ulAssolutaTitoloTest = new double[numeroEmittentiPerPtfTest];
			EmittenteISR[] emittenteISR = emittentiPerPtfMap.get(codicePtfTest);
			for(int i=0; i < ulAssolutaTitoloTest.length; i++){			
				// Only the position of the test security's issuer gets a value; every other entry
				// is 0.
				if(emittenteISR[i].getIdEmittente().equalsIgnoreCase(getEmittente(codTitolo).getIdEmittente()))
					ulAssolutaTitoloTest[i] = determinaULpercTitoloTestPerEmittente(richiesta54, codTitolo);
				else
					ulAssolutaTitoloTest[i] = 0;
			}
			return ulAssolutaTitoloTest;
		}
		else
			return null;
	}
	
	private double determinaULpercTitoloTestPerEmittente(Richiesta54 richiesta54, String codiceTitoloNew){
		double ulPerEmittente = 0;
		String codiceIsin = GestoreTitoli.getInstance().getIsin(codiceTitoloNew);
		TitoloISR titoloISR = GestoreIsr.getInstance().getTitoloIsr(codiceIsin);
		// The UL% is 0 when the security has no ISR data or the investable amount is not positive.
		if(titoloISR != null && richiesta54.getParametriPicking().getImportoInvestibile()>0){
			titoloISR.calcolaMisureIsrTitolo(richiesta54.getParametriCalcolo());
			ulPerEmittente = titoloISR.getMisureIsrTitolo().getUl1y_perc();
		}
		return ulPerEmittente;
	}
	
	private double[] getULassoluteParteSelezionata(Richiesta54 richiesta54, PtfIsr ptfTest){
		String codicePtfTest = getPtfKey(ptfTest);
		int numeroEmittentiPerPtfTest = getNumeroEmittentiPerPtfTest(ptfTest);
		if(codicePtfTest!=null && this.emittentiPerPtfMap.get(codicePtfTest)!=null && numeroEmittentiPerPtfTest > 0 && numeroEmittentiPerPtfTest == this.emittentiPerPtfMap.get(codicePtfTest).length){
			double[] ulAssoluteParteSelezionata = new double[numeroEmittentiPerPtfTest];	
			EmittenteISR[] emittenteISR = emittentiPerPtfMap.get(codicePtfTest);
			if(emittenteISR!=null)
			{
				// Each position adds ctv·UL% to the entry of its issuer; the break stops at the
				// first matching issuer.
				for (Object saldoObj : ptfTest.getSaldi()) {
					SaldoSuitability saldo = (SaldoSuitability) saldoObj;
					for(int i=0; i < emittenteISR.length; i++){
						EmittenteISR emittenteISRtitolo = getEmittente(richiesta54.getC2cMap().get(saldo.getCodiceCompleto()));
						if(emittenteISRtitolo !=null && emittenteISR[i].getIdEmittente().equalsIgnoreCase(emittenteISRtitolo.getIdEmittente())) {
							ulAssoluteParteSelezionata[i] += determinaULassoluteParteSelezionataPerTitolo(richiesta54, saldo.getCodice(), saldo.getSecondoCodice(), saldo.getCodiceCompleto());
							break;
						}
					}		
				}
				return ulAssoluteParteSelezionata;
			}
			else
				return null;
		}
		else
			return null;
	}
	
	private double determinaULassoluteParteSelezionataPerTitolo(Richiesta54 richiesta54, String primoCodice, String secondoCodice,
			String codiceCompleto){
		double ulAssoluta = 0;
		String codiceIsin = GestoreTitoli.getInstance().getIsin(secondoCodice);
		TitoloISR titoloISR = GestoreIsr.getInstance().getTitoloIsr(codiceIsin);
		if(titoloISR!=null){
			titoloISR.calcolaMisureIsrTitolo(richiesta54.getParametriCalcolo());
			double ctv = GestoreTitoli.getInstance().getCtvInPtfCodiceCatalogoCompleto(richiesta54.getPtfSelezionato(), primoCodice,secondoCodice, codiceCompleto);
			// The fictitious securities-lending ISIN takes its value from the request's lending
			// ctv rather than from the portfolio.
			if(SEVariablesI.ISIN_FITTIZIO_PREST_TIT_RC.getValue().equalsIgnoreCase(secondoCodice))
				ctv = richiesta54.getCtvPrest();
			return ctv * titoloISR.getMisureIsrTitolo().getUl1y_perc();
		}
		else{
			return ulAssoluta;
		}
	}
	
	/**
	 * Returns null when the code has no ISR data.
	 */
	private EmittenteISR getEmittente(String codiceTitolo){
		TitoloISR titoloISR = null;
		String codiceIsin = GestoreTitoli.getInstance().getIsin(codiceTitolo);
		titoloISR = GestoreIsr.getInstance().getTitoloIsr(codiceIsin);
		if(titoloISR != null)
			return titoloISR.getEmittente();
		else
			return null;	
	}
	
	private void determinaEmittentiPerPtfMap(Richiesta54 richiesta54, PtfIsr ptfTest){
		// Also refreshes ptfTest2EmittentiTitoliMap, which is read just below.
		int numeroEmittentiPerPtfTest = getNumeroEmittentiPerPtfTest(ptfTest);
		if(numeroEmittentiPerPtfTest > 0){
			EmittenteISR[] emittentiPerPtf = new EmittenteISR[numeroEmittentiPerPtfTest];
			String codicePtfTest = getPtfKey(ptfTest);
			if(codicePtfTest!=null && ptfTest2EmittentiTitoliMap.get(codicePtfTest)!=null){
				Map<String, List<String>> emittenti2TitoliPerPtfMap = ptfTest2EmittentiTitoliMap.get(codicePtfTest);
				if(numeroEmittentiPerPtfTest == emittenti2TitoliPerPtfMap.size()){
					int i = 0;
					// The issuer order is the key-set order of the per-portfolio map; the first
					// code listed for each issuer is used to look it up.
					for(String codiceEmittente : emittenti2TitoliPerPtfMap.keySet()){
						if(i < emittentiPerPtf.length){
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
	 * When the stored map is absent or its size differs from the count, the matrix is returned
	 * with every entry left at 0.
	 */
	private double[][] getDefaultCorrelationMatrixPerPtfTest(Richiesta54 richiesta54, PtfIsr ptfTest){
		int numeroEmittentiPerPtfTest = getNumeroEmittentiPerPtfTest(ptfTest);
		if(numeroEmittentiPerPtfTest > 0){
			EmittenteISR[] emittentiPerPtf = new EmittenteISR[numeroEmittentiPerPtfTest];
			double[][] defaultCorrelationMatrix = new double[numeroEmittentiPerPtfTest][numeroEmittentiPerPtfTest];
			String codicePtfTest = getPtfKey(ptfTest);
			if(codicePtfTest!=null && ptfTest2EmittentiTitoliMap.get(codicePtfTest)!=null){
				Map<String, List<String>> emittenti2TitoliPerPtfMap = ptfTest2EmittentiTitoliMap.get(codicePtfTest);
				if(numeroEmittentiPerPtfTest == emittenti2TitoliPerPtfMap.size()){
					int i = 0;
					for(String codiceEmittente : emittenti2TitoliPerPtfMap.keySet()){
						if(i < emittentiPerPtf.length){
							String codiceTitolo = emittenti2TitoliPerPtfMap.get(codiceEmittente).get(0); 
							emittentiPerPtf[i] = getEmittente(richiesta54.getC2cMap().get(codiceTitolo));
						}
						i++;
					}
					for(int j=0; j < defaultCorrelationMatrix.length; j++)
						for(int k=0; k < defaultCorrelationMatrix.length; k++){
							// The diagonal is 1; off-diagonal entries come from CalcolatoreIsr
							// with the "F" option for each issuer pair.
							if(j==k)
								defaultCorrelationMatrix[j][k] = 1;
							else
								defaultCorrelationMatrix[j][k] = CalcolatoreIsr.getDefaultCorrelationEmitt(emittentiPerPtf[j], emittentiPerPtf[k], "F");
						}
				}
			}
			return defaultCorrelationMatrix;
		}
		else
			return null;
	}
	
	/**
	 * Counts distinct issuers among positions with ISR data and an issuer id; e.g. two positions
	 * of E1 and one of E2 give 2.
	 */
	private int getNumeroEmittentiPerPtfTest(PtfIsr ptfTest){
		Map<String, List<String>> emittenti2TitoliPerPtfMap = new HashMap<String, List<String>>();
		for (Object saldoObj : ptfTest.getSaldi()) {
			SaldoSuitability saldo = (SaldoSuitability) saldoObj;
			String codiceCompleto = saldo.getCodiceCompleto();
			String codiceIsin = GestoreTitoli.getInstance().getIsin(saldo.getSecondoCodice());
			String codiceTitolo = codiceCompleto;
			TitoloISR titoloISR = GestoreIsr.getInstance().getTitoloIsr(codiceIsin);
			if(titoloISR!=null && titoloISR.getEmittente()!=null && titoloISR.getEmittente().getIdEmittente()!=null)
			{
				String idEmittente = titoloISR.getEmittente().getIdEmittente();
				List<String> listaTitoliPerEmittenteGlobale = this.emittenti2TitoliGlobaleMap.get(idEmittente);							
				if(listaTitoliPerEmittenteGlobale == null)
					listaTitoliPerEmittenteGlobale = new ArrayList<String>();
				// A code is added to the global maps only the first time it is seen, keeping the
				// first issuer recorded for it.
				if(!this.titoli2EmittentiGlobaleMap.containsKey(codiceTitolo)){
					listaTitoliPerEmittenteGlobale.add(codiceTitolo);
					this.emittenti2TitoliGlobaleMap.put(idEmittente, listaTitoliPerEmittenteGlobale);									
					this.titoli2EmittentiGlobaleMap.put(codiceTitolo, idEmittente);
				}
				List<String> listaTitoliPerEmittentePerPtf = emittenti2TitoliPerPtfMap.get(idEmittente);
				if(listaTitoliPerEmittentePerPtf == null)
					listaTitoliPerEmittentePerPtf = new ArrayList<String>();
				listaTitoliPerEmittentePerPtf.add(codiceTitolo);
				emittenti2TitoliPerPtfMap.put(idEmittente, listaTitoliPerEmittentePerPtf); 
			}
		}
		// The per-portfolio map replaces any earlier one under the same key.
		String ptfKey = getPtfKey(ptfTest);
		if(ptfKey!=null)
			ptfTest2EmittentiTitoliMap.put(ptfKey, emittenti2TitoliPerPtfMap);
		return emittenti2TitoliPerPtfMap.size();
	}
	
	public Map<String, List<String>> getEmittenti2TitoliGlobaleMap() {
		return emittenti2TitoliGlobaleMap;
	}

	/**
	 * The setters replace whole maps, and later runs read and write the map that was set.
	 */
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
	
	/**
	 * See the esito field: 2 for no quadratic branch, 1 for improving only, 0 otherwise.
	 */
	public void setEsito(int esito) {
		this.esito = esito;
	}

	@Override
	public int getEsito() {
		return esito;
	}

}
