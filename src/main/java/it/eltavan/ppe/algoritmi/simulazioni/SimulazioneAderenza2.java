/*
 * Computes, for each selectable security in a request's domain, the largest part of the free
 * investable amount that can go into it while the portfolio's deviation d from a model portfolio
 * keeps dᵀVd, with V the shared variance-covariance matrix, within a limit. For each security,
 * eseguiSimulazione builds a quadratic f(t) = a t² + b t + c in the fraction t of
 * importoInvestibileLibero, taking its terms from the selected portfolio's absolute mapping, the
 * security's mapping and the model weights. calcolaCtvMax turns the sign of a, the vertex and the
 * roots into an amount. This runs twice: once with the model and limit chosen by the global
 * migliorativa flags, once with the plain model and limit, and the smaller result is kept. The
 * amount is rounded to minimum lots and stored on the entry returned by cloneMe in the result map.
 * The term getters keep nothing between calls, so a change to one term must be mirrored in its
 * NoOld twin and in the delta and vertex formulas.
 */
package it.eltavan.ppe.algoritmi.simulazioni;

import Jama.Matrix;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;
import it.eltavan.paaengine.logic.GestoreAderenza;
import it.eltavan.paaengine.logic.GestoreMappatura;
import it.eltavan.paaengine.model.impl.AssetAllocation;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile;
import eltavan.riskEngine.ppe.model.PortafoglioModelloPPE;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabileI;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE2;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE9;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPEAbstract;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.utility.RiskEngineException;

/**
 * Implements SimulazioneI under the code SIM_ADERENZA_2; besides esito, the result depends only on
 * the request, the global PPE and PAA configuration values and the singleton managers.
 */
public class SimulazioneAderenza2 implements SimulazioneI {
	
	private static final Logger logger = Logger.getLogger(SimulazioneAderenza2.class);
	/**
	 * Starts at -1 and is set to 2 at the start of every eseguiSimulazione call.
	 */
	private int esito=-1;
	/**
	 * Identifier returned by getCodice.
	 */
	public static final String codice="SIM_ADERENZA_2";
	
	
	@Override
	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException {
		// Keyed by titolo.getCodice(), so a later domain entry with the same code replaces an
		// earlier one.
		Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();

		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta(); 
		
		setEsito(2);
		
		for (TitoloMassimoAllocabileI tit: richiesta54.getListaTitoliMassimoAllocabileDominio()) {
			
			// The setters below act on the object returned by cloneMe, which is also what goes
			// into the result map.
			TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile) tit).cloneMe();
			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
			// Securities with no entry in getInfoTitoliSelezionabiliMap are left out of the result
			// entirely rather than given a zero maximum.
			if (infoTitoloSelezionabile == null) {
				continue;
			}
			String codiceTitolo = null;
			infoTitoloSelezionabile.getPrimoCodice();
			infoTitoloSelezionabile.getSecondoCodice();
			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
			
			codiceTitolo = codiceCompleto;
			
			// cerco la distribuzione ottimale di investimento che rispetti i vincoli
			// di allocabilità del sottodominio
			double ctvMaxTitolo = 0.0;
			
			// The exclusion set is checked against the full code, not the domain code; excluded
			// securities still appear in the result, with a maximum of 0.
			if (richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto)) {
				titolo.setCtvMassimo(ctvMaxTitolo);
				
			} else {
				
				double importoInvestibileLibero = richiesta54.getImportoInvestibileLibero();
				
				double ctvMaxTitoloArrotondato = 0.0;
				// A threshold of zero or less means no adherence constraint: the whole free amount
				// is allowed, subject only to minimum-lot rounding.
				if (GestorePPEUtils.getSogliaAderenza(richiesta54.getParametriMifid().getServizio()) <= 0.0) {
					ctvMaxTitolo = importoInvestibileLibero;
					ctvMaxTitoloArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);
				} else if (deteminaMappaturaTitoloNewPerc(codiceTitolo) != null) {	
					// First pass always uses the plain model and plain limit, whatever the global
					// flags; the terms fetched here feed the debug log and calcolaCtvMax.
					double ctvMaxTitoloNoOld = 0.00;
					double bNoOld = getTermineBnoOld(richiesta54, codiceTitolo);
					logger.debug("termine b NoOld: " + codiceTitolo + ": " + bNoOld);
					double cNoOld = getTermineCnoOld(richiesta54);
					logger.debug("termine c NoOld: " + codiceTitolo + ": " + cNoOld);
					double x1NoOld = getPrimaSoluzione6NoOld(richiesta54, codiceTitolo);
					logger.debug("x1NoOld: " + codiceTitolo + ": " + x1NoOld);
					double aNoOld = getTermineAnoOld(richiesta54, codiceTitolo);				
					logger.debug("termine a NoOld: " + codiceTitolo + ": " + aNoOld);
					double x2NoOld = getSecondaSoluzione6NoOld(richiesta54, codiceTitolo);
					logger.debug("x2NoOld: " + codiceTitolo + ": " + x2NoOld);
					double fNoOld = determinaVerticeParabolaNoOld(richiesta54, codiceTitolo);
					logger.debug("fNoOld: " + codiceTitolo + ": " + fNoOld);
					ctvMaxTitoloNoOld = calcolaCtvMax(importoInvestibileLibero,
								 aNoOld,
								 bNoOld,
								 cNoOld,
								 x1NoOld,
								 x2NoOld,
								 fNoOld);
					logger.debug("ctvMaxTitoloNoOld: " + codiceTitolo + ": " + ctvMaxTitoloNoOld);
					
					// Second pass uses the model and limit selected by the two global flags; when
					// they are not both true these terms equal the NoOld ones and the min below
					// changes nothing.
					double b                   = getTermineB(richiesta54, codiceTitolo);
					logger.debug("termine b: " + codiceTitolo + ": " + b);
					double c                   = getTermineC(richiesta54);
					logger.debug("termine c: " + codiceTitolo + ": " + c);
					
					double x1                  = getPrimaSoluzione6(richiesta54, codiceTitolo);
					logger.debug("x1: " + codiceTitolo + ": " + x1);
					double a                   = getTermineA(richiesta54, codiceTitolo);	
					logger.debug("termine a: " + codiceTitolo + ": " + a);	
					double x2                  = getSecondaSoluzione6(richiesta54, codiceTitolo);
					logger.debug("x2: " + codiceTitolo + ": " + x2);
					double f                   = determinaVerticeParabola(richiesta54, codiceTitolo);
					logger.debug("f: " + codiceTitolo + ": " + f);
					
					ctvMaxTitolo = calcolaCtvMax(importoInvestibileLibero,
																a,
																b,
																c,
																x1,
																x2,
																f);
					logger.debug("ctvMaxTitolo: " + codiceTitolo + ": " + ctvMaxTitolo);
					// Keeping the smaller amount makes the security satisfy both limits; 6000
					// under the flagged limit and 4000 under the plain one gives 4000.
					ctvMaxTitolo = Math.min(ctvMaxTitolo, ctvMaxTitoloNoOld);
					
					ctvMaxTitoloArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);
					
					// implementazione dell'approccio minimale 
					if ( ((x1 > 0.00)) && ((ctvMaxTitoloArrotondato < (x1 * importoInvestibileLibero))) && (ctvMaxTitoloArrotondato > 0.00)) {
						ctvMaxTitoloArrotondato = 0.00;
					}
							
					double ctvInPtfMantengo = 0.00;
					// Records the smallest amount that keeps the deviation within the limit, only
					// when x1 lies in (0, 1] and a positive maximum survived; x1 = 0.3 with 10000
					// free gives 3000.
					if ((x1>0.00) && (x1 <=1.00) && (ctvMaxTitoloArrotondato > 0.00)) {						
						titolo.setCtvMinPerAderenza(ctvInPtfMantengo + x1 * importoInvestibileLibero);
					}
				}

				// The stored maximum is the rounded amount; it stays 0 on the path where the
				// mapping lookup failed.
				double ctvMantengoPerRisposta = 0.00;
				titolo.setCtvMassimo(ctvMantengoPerRisposta + ctvMaxTitoloArrotondato);			
				
			}
			logger.debug("SIM_ADERENZA_2 " + titolo.getCodice() + " ctvMassimo: " + titolo.getCtvMassimo());
			titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);

		}
		return titoloMassimoAllocabileMap;
	}

	
	// determina il controvalore massimo in base al segno di a e alle soluzioni della parabola
    private double calcolaCtvMax(double importoInvestibileLibero,
    					 double a,
    					 double b,
    					 double c,
    					 double x1,
    					 double x2,
    					 double f) {
		// t is the fraction of the free amount. The result stays 0 when no branch assigns it, for
		// example a == 0 with b == 0 and c > 0, or a < 0 with x1 equal to x2.
		double ctvMaxTitolo = 0.00;
		// Upward parabola: f(t) <= 0 only between the roots. f >= 0 means it never dips below
		// zero; the roots are then NaN, but the first test short-circuits. Since x2 > x1, the
		// product is <= 0 exactly when x2 <= 0 or x1 >= 1, so the feasible interval misses (0, 1).
		// Otherwise the upper root, capped at 1, is used: x1 = 0.2, x2 = 0.7 and 10000 free give
		// 7000.
		if (a > 0.00) {
			if ((f>= 0.00) || (x2 * (1-x1) * (x2-x1) <= 0.00)) {
				ctvMaxTitolo = 0.00;
			} else {
				ctvMaxTitolo = Math.min(x2, 1.00) * importoInvestibileLibero;
			}	
			
		} else if (a == 0.0) {
			// Linear case b t + c. For b < 0, f <= 0 from the root -c/b upward, so a root at 1 or
			// more gives 0 and a root below 1 gives the full amount. b > 0 with c >= 0 is positive
			// for every t > 0 and gives 0. b == 0 with c <= 0 gives the full amount. b > 0 with c
			// < 0 is feasible up to the root: b = 2, c = -1 gives 0.5 of the free amount.
			if ((b != 0.00) || !(c > 0.00)) {
				if ((b < 0.00) && (-c / b >= 1.00)) {
					ctvMaxTitolo = 0.00;
				} else if ((b > 0.00) && (c >= 0.00)) { 
					ctvMaxTitolo = 0.00;
				} else if ((b <= 0.00 && c <= 0.00) || ((b < 0.00) && (-c / b < 1.00))) {
					ctvMaxTitolo = importoInvestibileLibero;
				} else {
					ctvMaxTitolo = Math.min(-c / b, 1.00) * importoInvestibileLibero;
				}
			}
		} else if (x1 != x2) {
			if ((f<= 0.00) || ((x2-1.00) * (x1-1.00) > 0.00)) {
				ctvMaxTitolo = importoInvestibileLibero;
			} else if ((x1 <= 1.00) && (x2>=1.00)) {
				ctvMaxTitolo = Math.max(0.0, Math.min(x1, 1.00)) * importoInvestibileLibero;
			} else {
				ctvMaxTitolo = Math.min(x2, 1.00) * importoInvestibileLibero;
			}
		}
		
    	return ctvMaxTitolo;
	}


	/**
	 * Lower root of a t² + b t + c, or NaN when a is 0 or there are not two distinct real roots.
	 * Because f = c - b²/(4a) equals -delta/(4a), the test f < 0 after flipping for a < 0 holds
	 * exactly when delta > 0, which keeps Math.sqrt real. Taking the min of both formulas gives
	 * the lower root whatever the sign of a.
	 */
	private double getPrimaSoluzione6(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		double a = getTermineA(richiesta54, codiceTitoloNew);
		double x1 = Double.NaN;
		if (a != 0.00)  {
			double f = 0.00;
			f = determinaVerticeParabola(richiesta54, codiceTitoloNew);
			if (a < 0.00) {
				// ribalto la parabola
				f = -f;
			}
			if (f < 0.00) {
				double b = getTermineB(richiesta54, codiceTitoloNew);
				double delta = getDelta(richiesta54, codiceTitoloNew);
				double alpha1 = (-b - Math.sqrt(delta)) / (2.00 * a);
				double alpha2 = (-b + Math.sqrt(delta)) / (2.00 * a);
				x1 = Math.min(alpha1, alpha2);
			}
		}
		return x1;
	}
	
	
	/**
	 * Same as getPrimaSoluzione6, built on the NoOld terms.
	 */
	private double getPrimaSoluzione6NoOld(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		double a = getTermineAnoOld(richiesta54, codiceTitoloNew);
		double x1 = Double.NaN;
		if (a != 0.00)  {
			double f = 0.00;
			f = determinaVerticeParabolaNoOld(richiesta54, codiceTitoloNew);
			if (a < 0.00) {
				// ribalto la parabola
				f = -f;
			}
			if (f < 0.00) {
				double b = getTermineBnoOld(richiesta54, codiceTitoloNew);
				double delta = getDeltaNoOld(richiesta54, codiceTitoloNew);
				double alpha1 = (-b - Math.sqrt(delta)) / (2.00 * a);
				double alpha2 = (-b + Math.sqrt(delta)) / (2.00 * a);
				x1 = Math.min(alpha1, alpha2);
			}
		}
		return x1;
	}
	
		
	/**
	 * Value of the quadratic at t = -b/(2a): its minimum for a > 0, its maximum for a < 0. It is
	 * NaN when a is 0, and callers rely on every comparison with NaN being false.
	 */
	private double determinaVerticeParabola(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		double a = getTermineA(richiesta54, codiceTitoloNew);
		double verticeParabola = Double.NaN;
		if (a != 0.00)  {
			double b = getTermineB(richiesta54, codiceTitoloNew);
			double c = getTermineC(richiesta54);
			verticeParabola = c - Math.pow(b, 2.00) / (4.00 * a);
		}
		return verticeParabola;
	}
	
	/**
	 * Vertex value of the NoOld quadratic, with the same NaN rule as determinaVerticeParabola.
	 */
	private double determinaVerticeParabolaNoOld(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		double a = getTermineAnoOld(richiesta54, codiceTitoloNew);
		double verticeParabola = Double.NaN;
		if (a != 0.00)  {
			double b = getTermineBnoOld(richiesta54, codiceTitoloNew);
			double c = getTermineCnoOld(richiesta54);
			verticeParabola = c - Math.pow(b, 2.00) / (4.00 * a);
		}
		return verticeParabola;
	}
	
	
	/**
	 * Upper root, under the same conditions and NaN rules as getPrimaSoluzione6.
	 */
	private double getSecondaSoluzione6(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		double a = getTermineA(richiesta54, codiceTitoloNew);
		double x2 = Double.NaN;
		if (a != 0.00)  {
			double f = 0.00;
			f = determinaVerticeParabola(richiesta54, codiceTitoloNew);
			if (a < 0.00) {
				// ribalto la parabola
				f = -f;
			}
			if (f < 0.00) {
				double b = getTermineB(richiesta54, codiceTitoloNew);
				double delta = getDelta(richiesta54, codiceTitoloNew);
				double alpha1 = (-b - Math.sqrt(delta)) / (2.00 * a);
				double alpha2 = (-b + Math.sqrt(delta)) / (2.00 * a);
				x2 = Math.max(alpha1, alpha2);
			}
		}
		return x2;
	}
	
	private double getSecondaSoluzione6NoOld(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		double a = getTermineAnoOld(richiesta54, codiceTitoloNew);
		double x2 = Double.NaN;
		if (a != 0.00)  {
			double f = 0.00;
			f = determinaVerticeParabolaNoOld(richiesta54, codiceTitoloNew);
			if (a < 0.00) {
				// ribalto la parabola
				f = -f;
			}
			if (f < 0.00) {
				double b = getTermineBnoOld(richiesta54, codiceTitoloNew);
				double delta = getDeltaNoOld(richiesta54, codiceTitoloNew);
				double alpha1 = (-b - Math.sqrt(delta)) / (2.00 * a);
				double alpha2 = (-b + Math.sqrt(delta)) / (2.00 * a);
				x2 = Math.max(alpha1, alpha2);
			}
		}
		return x2;
	}	
	/**
	 * Discriminant b² - 4ac; it rebuilds all three terms, including their vectors and matrices, on
	 * every call.
	 */
	private double getDelta(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException{
		return Math.pow(getTermineB(richiesta54, codiceTitoloNew), 2.00) - (4.00 * getTermineA(richiesta54, codiceTitoloNew)* getTermineC(richiesta54));
	}
	
	private double getDeltaNoOld(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException{
		return Math.pow(getTermineBnoOld(richiesta54, codiceTitoloNew), 2.00) - (4.00 * getTermineAnoOld(richiesta54, codiceTitoloNew)* getTermineCnoOld(richiesta54));
	}	
		
	/**
	 * Constant term: d0ᵀ V d0 minus the limit, where d0 is the selected portfolio's absolute
	 * mapping minus the model weights scaled to that portfolio's value, so c is f at t = 0. The
	 * limit is scaled by importoInvestibile squared, not by the free amount: 0.008 with 50000
	 * gives 20000000.
	 */
	private double getTermineC(Richiesta54 richiesta54) throws RiskEngineException{

		double[] yPerc = null;
		double tevLimite = 0.00;
		// Both global flags must be true to switch to the original model and the old-portfolio
		// limit; getTermineA and getTermineB test the same pair, so all three terms describe one
		// parabola.
		if ((PPEVariablesI.MIGLIORATIVA_ADERENZA_CON_PTF_OLD_ATTIVA.booleanValue()) && (PPEVariablesI.MIGLIORATIVA_ADERENZA_ATTIVA.booleanValue()) ) {
			yPerc = deteminaMappaturaPtfModelloOriginalePerc(richiesta54);
			tevLimite = determinaTEVlimiteMigliorativaAderenzaPtfOldAttiva(richiesta54);
		} else {
			yPerc = deteminaMappaturaPtfModelloPerc(richiesta54);
			tevLimite = determinaTEVlimite(richiesta54);
		}
		double[] xEuro = deteminaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);
		double importoInvestibile =  richiesta54.getParametriPicking().getImportoInvestibile();
		double fattoreMoltiplicativo = GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato());
		double[][] varCovMatrix =  GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();
		// Jama's column-packed constructor, with the row count equal to the array length, yields a
		// column vector; its length must match the matrix size or the products throw.
		Matrix xEuroM = new Matrix(xEuro, xEuro.length);
		Matrix yPercM = new Matrix(yPerc, yPerc.length);
		Matrix varCovMatrixM = new Matrix(varCovMatrix);
		Matrix m = xEuroM.minus((yPercM.times(fattoreMoltiplicativo)));
		double sogliaLimite = tevLimite * Math.pow(importoInvestibile, 2.00);
		logger.debug("Soglia limite: "+sogliaLimite);
 		return 	 ((m.transpose()).times(varCovMatrixM)).times(m).get(0,0) - sogliaLimite; 
	}
	
	/**
	 * Same as getTermineC, but always with the plain model and the plain limit.
	 */
	private double getTermineCnoOld(Richiesta54 richiesta54) throws RiskEngineException{

		double[] yPerc = null;
		double tevLimite = 0.00;
		yPerc = deteminaMappaturaPtfModelloPerc(richiesta54);
		tevLimite = determinaTEVlimite(richiesta54);
		
		double[] xEuro = deteminaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);
		double importoInvestibile =  richiesta54.getParametriPicking().getImportoInvestibile();
		double fattoreMoltiplicativo = GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato());
		double[][] varCovMatrix =  GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();
		Matrix xEuroM = new Matrix(xEuro, xEuro.length);
		Matrix yPercM = new Matrix(yPerc, yPerc.length);
		Matrix varCovMatrixM = new Matrix(varCovMatrix);
		Matrix m = xEuroM.minus((yPercM.times(fattoreMoltiplicativo)));
		return 	 ((m.transpose()).times(varCovMatrixM)).times(m).get(0,0) - tevLimite * Math.pow(importoInvestibile, 2.00);
	}	
	
	
	/**
	 * Linear term 2 d0ᵀ V d1, where d0 is as in getTermineC and d1 is the new security's mapping
	 * on the free amount minus the model weights scaled to the free amount; this is the cross term
	 * of (d0 + t d1)ᵀ V (d0 + t d1).
	 */
	private double getTermineB(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException{
		double[] yPerc = null;
		if ((PPEVariablesI.MIGLIORATIVA_ADERENZA_CON_PTF_OLD_ATTIVA.booleanValue()) && (PPEVariablesI.MIGLIORATIVA_ADERENZA_ATTIVA.booleanValue()) ) {
			yPerc = deteminaMappaturaPtfModelloOriginalePerc(richiesta54);
		} else {
			yPerc = deteminaMappaturaPtfModelloPerc(richiesta54);
		}
		double[] xEuro = deteminaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);
		if (logger.isDebugEnabled()) {
			String xEuroString = "";
			for (int i=0; i< xEuro.length; i++) {
				xEuroString = xEuroString + xEuro[i] + "; ";
			}			
			logger.debug("mEuro: " + codiceTitoloNew + ": " + xEuroString);
		}

		double fattoreMoltiplicativo = GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato());
		double[][] varCovMatrix =  GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();
		double[] mEuro = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);
		Matrix xEuroM = new Matrix(xEuro, xEuro.length);
		Matrix yPercM = new Matrix(yPerc, yPerc.length);
		Matrix varCovMatrixM = new Matrix(varCovMatrix);
		Matrix mEuroM = new Matrix(mEuro, mEuro.length);
		Matrix m1 = xEuroM.minus((yPercM.times(fattoreMoltiplicativo)));
		Matrix m2 = mEuroM.minus((yPercM.times(richiesta54.getImportoInvestibileLibero())));
		return 	 2.00 * ((m1.transpose()).times(varCovMatrixM)).times(m2).get(0,0);
	}
	
	/**
	 * Same as getTermineB, but with the plain model regardless of the flags.
	 */
	private double getTermineBnoOld(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException{
		double[] yPerc = null;
		yPerc = deteminaMappaturaPtfModelloPerc(richiesta54);
		double[] xEuro = deteminaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);
		double fattoreMoltiplicativo = GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato());
		double[][] varCovMatrix =  GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();
		double[] mEuro = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);
		Matrix xEuroM = new Matrix(xEuro, xEuro.length);
		Matrix yPercM = new Matrix(yPerc, yPerc.length);
		Matrix varCovMatrixM = new Matrix(varCovMatrix);
		Matrix mEuroM = new Matrix(mEuro, mEuro.length);
		Matrix m1 = xEuroM.minus((yPercM.times(fattoreMoltiplicativo)));
		Matrix m2 = mEuroM.minus((yPercM.times(richiesta54.getImportoInvestibileLibero())));
		return 	 2.00 * ((m1.transpose()).times(varCovMatrixM)).times(m2).get(0,0);
	}
	

	
	/**
	 * Quadratic term d1ᵀ V d1; it cannot be negative for a positive semidefinite matrix, yet
	 * calcolaCtvMax still has a branch for a < 0.
	 */
	private double getTermineA(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException{
		double[] yPerc = null;
		if ((PPEVariablesI.MIGLIORATIVA_ADERENZA_CON_PTF_OLD_ATTIVA.booleanValue()) && (PPEVariablesI.MIGLIORATIVA_ADERENZA_ATTIVA.booleanValue()) ) {
			yPerc = deteminaMappaturaPtfModelloOriginalePerc(richiesta54);
		} else {
			yPerc = deteminaMappaturaPtfModelloPerc(richiesta54);
		}
		double[] mEuro = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);
		if (logger.isDebugEnabled()) {
			String mEuroString = "";
			for (int i=0; i< mEuro.length; i++) {
				mEuroString = mEuroString + mEuro[i] + "; ";
			}			
			logger.debug("mEuro: " + codiceTitoloNew + ": " + mEuroString);
			String yPercString = "";
			for (int i=0; i< yPerc.length; i++) {
				yPercString = yPercString + yPerc[i] + "; ";
			}			
			logger.debug("yPerc: " + codiceTitoloNew + ": " + yPercString);
			
		}
		double[][] varCovMatrix =  GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();
		Matrix mEuroM = new Matrix(mEuro, mEuro.length);
		Matrix varCovMatrixM = new Matrix(varCovMatrix);
		Matrix yPercM = new Matrix(yPerc, yPerc.length);
		Matrix m2 = mEuroM.minus((yPercM.times(richiesta54.getImportoInvestibileLibero())));
		return 	 (((m2.transpose()).times(varCovMatrixM)).times(m2)).get(0,0);
	}
	
	/**
	 * Same as getTermineA, but with the plain model regardless of the flags.
	 */
	private double getTermineAnoOld(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException{
		double[] yPerc = null;
		yPerc = deteminaMappaturaPtfModelloPerc(richiesta54);
		double[] mEuro = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);
		double[][] varCovMatrix =  GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();
		Matrix mEuroM = new Matrix(mEuro, mEuro.length);
		Matrix varCovMatrixM = new Matrix(varCovMatrix);
		Matrix yPercM = new Matrix(yPerc, yPerc.length);
		Matrix m2 = mEuroM.minus((yPercM.times(richiesta54.getImportoInvestibileLibero())));
		return 	 (((m2.transpose()).times(varCovMatrixM)).times(m2)).get(0,0);
	}
	
	/**
	 * Scales the security's weights to the free amount; weights 0.6 and 0.4 with 10000 free give
	 * 6000 and 4000. In eseguiSimulazione it is reached only after the two-argument mapping lookup
	 * returned non-null.
	 */
	private double[] determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(Richiesta54 richiesta54, String codiceTitolo) {
		String codiceIsin = GestoreTitoli.getInstance().getCodiceMappatura(codiceTitolo);
		AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(codiceIsin);
		double[] pesiTitoloNew = aa.getPesiArrayPerCalcoloAderenza();
		double importoInvestibileLibero = richiesta54.getImportoInvestibileLibero();
		double[] mappaturaAssoluta = new double[pesiTitoloNew.length];
		for (int i=0; i<pesiTitoloNew.length; i++) {
			mappaturaAssoluta[i] = pesiTitoloNew[i] * importoInvestibileLibero; 
		}
		return mappaturaAssoluta;
	}
	
	/**
	 * Returns null when no mapping is found; eseguiSimulazione uses this as the gate for the
	 * quadratic analysis.
	 */
	private double[] deteminaMappaturaTitoloNewPerc(String codiceTitolo) {
		
		String codiceIsin = GestoreTitoli.getInstance().getCodiceMappatura(codiceTitolo);
		AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(codiceIsin, false);
		if (aa != null) {
			return aa.getPesiArrayPerCalcoloAderenza();
		} else {
			return null;
		}
	}
	
	/**
	 * Requires the shared GestoreAssetAllocationPPEAbstract instance to be a
	 * GestoreAssetAllocationPPE2, otherwise the cast throws ClassCastException.
	 */
	private double[] deteminaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(Richiesta54 richiesta54) {

	    AssetAllocation assetAllocationPtfSelezionato = ((GestoreAssetAllocationPPE2) GestoreAssetAllocationPPEAbstract.getInstance()).creaAssetAllocationPAAPerPtf(richiesta54.getPtfSelezionato());
		double[] pesiPtfSelezionato = assetAllocationPtfSelezionato.getPesiArrayPerCalcoloAderenza();
		double ctvPtfSelezionato = GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato());
		double[] mappaturaAssoluta = new double[pesiPtfSelezionato.length];
		for (int i=0; i<pesiPtfSelezionato.length; i++) {
			mappaturaAssoluta[i] = pesiPtfSelezionato[i] * ctvPtfSelezionato; 
		}
		return mappaturaAssoluta;
	}
	
	private double[] determinaMappaturaPtfOldPerc(Richiesta54 richiesta54) {
		
		// Requires the shared instance to be a GestoreAssetAllocationPPE9, otherwise the cast
		// throws ClassCastException; it is reached only when an old portfolio with saldi exists.
		AssetAllocation assetAllocationPtfOld = ((GestoreAssetAllocationPPE9) GestoreAssetAllocationPPEAbstract.getInstance()).creaAssetAllocationPAAPerPtf(richiesta54.getPtfOld());
		return assetAllocationPtfOld.getPesiArrayPerCalcoloAderenza();
	}
	
	/**
	 * Always uses the request's original model, unlike deteminaMappaturaPtfModelloPerc, which may
	 * pick the migliorativo one.
	 */
	private double[] deteminaMappaturaPtfModelloOriginalePerc(Richiesta54 richiesta54) throws RiskEngineException {
		PortafoglioModelloPPE ptfModello = richiesta54.getPtfModello();
		AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtfModello(ptfModello); 
		return assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();
	}
	
	private double[] deteminaMappaturaPtfModelloPerc(Richiesta54 richiesta54) throws RiskEngineException {
		
    	// con migliorativa aderenza si usa il modello migliorativo, altrimenti quello originale
    	PortafoglioModelloPPE ptfModello = null;
    	if (richiesta54.getMigliorativaAderenza() == 1) {
    		ptfModello = richiesta54.getPtfModelloMigliorativo();
    	} else {
    		ptfModello = richiesta54.getPtfModello();
    	}
		AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtfModello(ptfModello); 
		return assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();
	}

	private double determinaTEVlimiteMigliorativaAderenzaPtfOldAttiva(Richiesta54 richiesta54) throws RiskEngineException {
		return determinaLimiteAderenzaMigliorativaAderenzaPtfOldAttiva(richiesta54);
	}
	
	
	/**
	 * Scales the adherence limit by the share not required to match: threshold 0.8 and limit 0.04
	 * give 0.008.
	 */
	private double determinaTEVlimite(Richiesta54 richiesta54) throws RiskEngineException {

		double minAderenzaPerc = GestorePPEUtils.getSogliaAderenza(richiesta54.getParametriMifid().getServizio());
		return (1.0-minAderenzaPerc) * determinaLimiteAderenza(richiesta54);
	}
	
	/**
	 * With FLOOR_ADERENZA at zero, the limit comes from the original model weights and the
	 * variance-covariance matrix through prodottoArrayMatriceArrayTrasposto.
	 */
	private double determinaLimiteAderenza(Richiesta54 richiesta54) throws RiskEngineException{
		
		// se FLOOR_ADERENZA è valorizzata (diversa da zero) viene usata come limite per l'aderenza
		if (Double.compare(PAAEngineVariablesI.FLOOR_ADERENZA, 0.00) != 0) { 
			return PAAEngineVariablesI.FLOOR_ADERENZA;
		} else {
		    PortafoglioModelloPPE ptfModello = richiesta54.getPtfModello();
			AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtfModello(ptfModello); 
			double[] pesiPtfModello = assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();
			double[][] varCovMatrix =  GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();
			return GestoreAssetAllocationPPE.getInstance().prodottoArrayMatriceArrayTrasposto(pesiPtfModello, varCovMatrix);
		}
	}
		
	/**
	 * Falls back to the plain limit when there is no old portfolio or it has no saldi. Otherwise
	 * the old adherence is 1 minus dᵀVd over the limit, floored at 0, with d the old weights minus
	 * the model weights; the limit left after that adherence and MARGINE_TOLLERANZA_ADERENZA is
	 * never below the plain one. Example: limit 0.04, dᵀVd 0.01, adherence 0.75, margin 0.05 give
	 * 0.2 × 0.04 = 0.008; with threshold 0.9 the plain limit is 0.004, so 0.008 is returned.
	 */
	private double determinaLimiteAderenzaMigliorativaAderenzaPtfOldAttiva(Richiesta54  richiesta54) throws RiskEngineException{

		PtfIsr ptfOld = richiesta54.getPtfOld();
		if ((ptfOld==null)  || ((ptfOld != null) && (ptfOld!=null) && (ptfOld.getSaldi().size() == 0))) {
			return determinaTEVlimite(richiesta54);
		} else {		

			PortafoglioModelloPPE ptfModello = richiesta54.getPtfModello();
			AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtfModello(ptfModello); 
			double[] pesiPtfModello = assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();
			double[][] varCovMatrix =  GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();
			
			double[] mappaturaPtfOldPerc = determinaMappaturaPtfOldPerc(richiesta54);
			
			Matrix varCovMatrixM = new Matrix(varCovMatrix);
			Matrix mappaturaPtfOldPercM = new Matrix(mappaturaPtfOldPerc, mappaturaPtfOldPerc.length);
			Matrix pesiPtfModelloM = new Matrix(pesiPtfModello, pesiPtfModello.length);
			
			Matrix diff = mappaturaPtfOldPercM.minus(pesiPtfModelloM);
			
			double limiteAderenza = determinaLimiteAderenza(richiesta54);
			double aderenzaOld = Math.max(0.00, 
								   1.00 - (((diff.transpose()).times(varCovMatrixM)).times(diff)).get(0,0) / limiteAderenza);
			return Math.max(determinaTEVlimite(richiesta54), 
							(1.00 - aderenzaOld - PPEVariablesI.MARGINE_TOLLERANZA_ADERENZA.doubleValue()) * limiteAderenza);
		}
	}

	@Override
	public String getCodice() {
		return codice;
	}

	@Override
	public int getEsito() {
		return 0;
	}

	public void setEsito(int esito) {
		this.esito = esito;
	}
}
