/*
 * Computes, for each candidate security in a Richiesta54 request, the largest euro amount
 * (ctvMassimo) of the free investable amount it may take while a quadratic deviation measure stays
 * within a limit. The measure is the deviation between portfolio and model-portfolio exposures,
 * weighted by the variance-covariance matrix from GestoreAderenza. eseguiSimulazione walks the
 * domain securities and zeroes those that are excluded or blacklisted. For the rest it writes the
 * measure as a·x² + b·x + c in the fraction x of the free amount placed in the security, so x is
 * acceptable where that value is ≤ 0. The term, vertex and root helpers build a, b, c and the
 * roots from the request, and calcolaCtvMax turns them into an amount. Two variants of the terms
 * are evaluated and the smaller amount wins.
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
import eltavan.riskEngine.ppe.model.InfoCritiche;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile;
import eltavan.riskEngine.ppe.model.PortafoglioModelloPPE;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabileI;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPEAbstract;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.utility.RiskEngineException;

/**
 * Keeps no per-request data besides esito, so each run depends only on the Messaggio passed in and
 * on the shared singletons and flags it reads.
 */
public class SimulazioneAderenza16 implements SimulazioneI {

	public final static String codice = "SIM_ADERENZA_16";

	private final static Logger logger = Logger.getLogger(SimulazioneAderenza16.class);
	
	/**
	 * Set to 2 at the start of every eseguiSimulazione run.
	 */
	private int esito = -1;
	
	/**
	 * Returns a map keyed by security code; each value is the object from cloneMe with ctvMassimo
	 * set and, when a usable lower root exists, ctvMinPerAderenza. All setters act on that
	 * returned object.
	 */
	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException {

		Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();	
		
		// The request carried by the message must be a Richiesta54; any other type fails here with
		// a ClassCastException.
		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();	
		
		setEsito(2);
		
		for (TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio()){			
	
			TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile) tit).cloneMe();
			
			//nuova aderenza verifica parabola
			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
			
			// Securities with no InfoTitoloSelezionabile are left out of the result map entirely,
			// rather than being stored with a zero amount.
			if (infoTitoloSelezionabile == null)
				continue;
			
			infoTitoloSelezionabile.getPrimoCodice();
			infoTitoloSelezionabile.getSecondoCodice();
			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
			String codiceTitolo = codiceCompleto;
			
			double ctvMaxTitolo = 0.0;
			double ctvMaxTitoloNoOld = 0.0;
			double ctvMaxTitoloArrotondato = 0.0;
			boolean blkLst = false;
			
			InfoCritiche ic = infoTitoloSelezionabile.getInfoCritiche();
			// A missing InfoCritiche is treated the same as a blacklisted security, so its amount
			// becomes 0.
			blkLst = ic == null || ic.isTitoloInBlackList();
			
			if (richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto) || blkLst) {		
				
				ctvMaxTitolo = 0.0;
				titolo.setCtvMassimo(ctvMaxTitolo);
				
			} else{

				double importoInvestibileLibero = richiesta54.getImportoInvestibileLibero();
			
				// A threshold ≤ 0 means no adherence constraint, so the whole free amount is
				// allowed, rounded to minimum lots. Otherwise the quadratic branch runs only when
				// the security has an asset-allocation mapping, because the term getters build
				// Jama matrices from that array. Without a mapping ctvMaxTitoloArrotondato stays 0
				// and so does ctvMassimo.
				if (GestorePPEUtils.getSogliaAderenza(richiesta54.getParametriMifid().getServizio()) <= 0.0){
					ctvMaxTitolo = importoInvestibileLibero;
					ctvMaxTitoloArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);
				} else if (determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitolo) != null) {					
					
					// termini calcolati sul solo ptf modello
					double bNoOld = getTermineBnoOld(richiesta54, codiceTitolo);
					// NoOld terms always use the model weights from
					// deteminaMappaturaPtfModelloPerc and the base limit from determinaTEVlimite,
					// whatever the configuration flags say.
					double cNoOld = getTermineCnoOld(richiesta54);
	
					double x1NoOld = getPrimaSoluzione6NoOld(richiesta54, codiceTitolo);
					double aNoOld = getTermineAnoOld(richiesta54, codiceTitolo);
					double x2NoOld = getSecondaSoluzione6NoOld(richiesta54, codiceTitolo);
					double fNoOld = determinaVerticeParabolaNoOld(richiesta54, codiceTitolo);
					
					ctvMaxTitoloNoOld = calcolaCtvMax(importoInvestibileLibero, aNoOld, bNoOld, cNoOld, x1NoOld, x2NoOld, fNoOld);
					
					// termini che tengono conto dell'eventuale ptf old
					double b = getTermineB(richiesta54, codiceTitolo);
					// These terms switch to the original model weights and the old-portfolio limit
					// only when both MIGLIORATIVA_ADERENZA flags are on. With the flags off they
					// equal the NoOld terms, and the min below changes nothing.
					double c = getTermineC(richiesta54);
					
					double x1 = getPrimaSoluzione6(richiesta54, codiceTitolo);
					double a = getTermineA(richiesta54, codiceTitolo);
					double x2 = getSecondaSoluzione6(richiesta54, codiceTitolo);
					double f = determinaVerticeParabola(richiesta54, codiceTitolo);
					
					ctvMaxTitolo = calcolaCtvMax(importoInvestibileLibero, a, b, c, x1, x2, f);
					
					// confronto
					ctvMaxTitolo = Math.min(ctvMaxTitolo, ctvMaxTitoloNoOld);		
					// Taking the smaller of the two amounts means the security must satisfy both
					// limits. The result is then rounded to respect the security's minimum lots.
					ctvMaxTitoloArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);
										
					// Rounding can drop the amount below the lower root, where the quadratic is
					// still positive. Example: x1 = 0.2 and free amount 10000 give a minimum of
					// 2000, so a rounded 1800 is reset to 0. A NaN x1 (no roots, or a = 0) fails
					// x1 > 0, so the check is skipped.
					if (x1 > 0.0 && ctvMaxTitoloArrotondato < x1 * importoInvestibileLibero && ctvMaxTitoloArrotondato > 0.0)
						ctvMaxTitoloArrotondato = 0.0;
					
					double ctvInPtfMantengo = 0.0;					
					// The minimum amount is recorded only when the lower root lies in (0, 1] and
					// some amount survived rounding. For example, x1 = 0.2 on 10000 gives 2000.
					if ((x1 > 0.0 && x1 <= 1.0) && ctvMaxTitoloArrotondato > 0.0)
						titolo.setCtvMinPerAderenza((x1 * importoInvestibileLibero) + ctvInPtfMantengo);
				}
			
				double ctvMantengoPerRisposta = 0.0;				
				// Reached by every non-excluded security, including the branch with no mapping,
				// where the rounded amount is still 0.
				titolo.setCtvMassimo(ctvMantengoPerRisposta + ctvMaxTitoloArrotondato);				
			}
			
			logger.debug("SIM_ADERENZA_16 "+ titolo.getCodice() + " ctvMassimo: " + titolo.getCtvMassimo());
			
			// Duplicate codes in the domain list overwrite earlier entries, so the last one wins.
			titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);
		}
				
		return titoloMassimoAllocabileMap;
	}

	/**
	 * Maps the quadratic's nonpositive region, restricted to x in [0, 1], to an amount as that x
	 * times the free amount. With a > 0 the feasible x lie between the roots. Example: x1 = 0.2
	 * and x2 = 0.7 with free amount 10000 give 7000.
	 */
	private double calcolaCtvMax(double importoInvestibileLibero, double a, double b, double c, double x1, double x2, double f) {
		
		double ctvMaxTitolo = 0.0;
		
		if (a > 0.0){
			
			// When f ≥ 0 the roots are NaN, so f is tested first. When f < 0, x2 − x1 > 0, so the
			// product is ≤ 0 exactly when x2 ≤ 0 or x1 ≥ 1, meaning no feasible x lies inside (0,
			// 1). Example: x1 = 1.2 and x2 = 1.5 give 1.5·(−0.2)·0.3 < 0, so the amount is 0.
			if (f >= 0.0 || x2*(1-x1)*(x2-x1) <= 0.0)
				ctvMaxTitolo = 0.0;
			else
				ctvMaxTitolo = Math.min(x2, 1) * importoInvestibileLibero;
			
		}else if (a == 0.0){
		
			// With a = 0 the condition is b·x + c ≤ 0. When b > 0 and c < 0 the feasible x are
			// those ≤ −c/b. Example: b = 2 and c = −1 give 0.5 of the free amount.
			if (b == 0.0 && c > 0)
				ctvMaxTitolo = 0.0;
			else if (b < 0.0 && -(c / b) >= 1)
				ctvMaxTitolo = 0.0;
			else if (b > 0.0 && c >= 0.0)
				ctvMaxTitolo = 0.0;
			else if ((b <= 0.0 && c <= 0.0) || (b < 0.0 && -c/b < 1))
				ctvMaxTitolo = importoInvestibileLibero;
			else
				ctvMaxTitolo = Math.min(-c/b, 1) * importoInvestibileLibero;
			
		}else {	
			
			// With a < 0 the feasible x lie outside (x1, x2). When the parabola never rises above
			// zero, both roots are NaN, and NaN != NaN holds, so this block still runs and f ≤ 0
			// returns the full free amount.
			if (x1 != x2){
				// If both roots fall on the same side of 1, then x = 1 is feasible. Example: x1 =
				// 0.3 and x2 = 1.4 give (0.4)·(−0.7) < 0, so the next branch yields 0.3 of the
				// free amount.
				if (f <= 0.0 || (x2 - 1)*(x1 - 1) > 0.0 )
					ctvMaxTitolo = importoInvestibileLibero;
				else if (x1 <= 1 && x2 >= 1)
					ctvMaxTitolo = Math.max(0.0, Math.min(x1, 1)) * importoInvestibileLibero;
				else
					ctvMaxTitolo = Math.min(x2, 1) * importoInvestibileLibero;
			}
		}
		
		return ctvMaxTitolo;
	}

	/**
	 * Smaller root of a·x² + b·x + c, or NaN when a = 0 or the parabola does not cross zero. Since
	 * delta = b² − 4ac = −4a·f, flipping f for a < 0 and requiring f < 0 guarantees delta > 0.
	 */
	private double getPrimaSoluzione6(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {

		double a = getTermineA(richiesta54, codiceTitoloNew);
		
		double x1 = Double.NaN; //a 0 non si può dire perche dipende dagli altri termini
		
		if (a != 0){	
		
			double f = 0;
			
			f = determinaVerticeParabola(richiesta54, codiceTitoloNew);
			
			if (a < 0)
				f = -f;
			
			if ( f < 0){
				
				double b = getTermineB(richiesta54,codiceTitoloNew);
				double c = getTermineC(richiesta54);
				
				double delta = getDelta(richiesta54, codiceTitoloNew);
				
				double alpha1 = (-b - Math.sqrt(delta))/(2*a);
				double alpha2 = (-b + Math.sqrt(delta))/(2*a);
				
				x1 = Math.min(alpha1, alpha2);
				
			}
		}
		
		return x1;
	}
	
	/**
	 * Same as getPrimaSoluzione6, but built from the NoOld terms.
	 */
	private double getPrimaSoluzione6NoOld(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {

		double a = getTermineAnoOld(richiesta54, codiceTitoloNew);
		
		double x1 = Double.NaN; //a 0 non si può dire perche dipende dagli altri termini
		
		if (a != 0){	
		
			double f = 0;
			
			f = determinaVerticeParabolaNoOld(richiesta54, codiceTitoloNew);
			
			if (a < 0)
				f = -f;
			
			if ( f < 0){
				
				double b = getTermineBnoOld(richiesta54,codiceTitoloNew);
				double c = getTermineCnoOld(richiesta54);
				
				double delta = getDeltaNoOld(richiesta54, codiceTitoloNew);
				
				double alpha1 = (-b - Math.sqrt(delta))/(2*a);
				double alpha2 = (-b + Math.sqrt(delta))/(2*a);
				
				x1 = Math.min(alpha1, alpha2);
				
			}
		}
		
		return x1;
	}
	
	/**
	 * Value of the quadratic at its vertex x = −b/(2a), which is the minimum when a > 0 and the
	 * maximum when a < 0. Returns NaN when a = 0.
	 */
	private double determinaVerticeParabola(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		
		double a = getTermineA(richiesta54, codiceTitoloNew);
		
		double verticeParabola = Double.NaN;
				
		if (a != 0){
		
			double b = getTermineB(richiesta54,codiceTitoloNew);
			double c = getTermineC(richiesta54);
			
			verticeParabola = c - (Math.pow(b,2))/(4*a);
		}
		
		return verticeParabola;
	}	
	
	private double determinaVerticeParabolaNoOld(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		
		double a = getTermineAnoOld(richiesta54, codiceTitoloNew);
		
		double verticeParabola = Double.NaN;
				
		if (a != 0){
		
			double b = getTermineBnoOld(richiesta54,codiceTitoloNew);
			double c = getTermineCnoOld(richiesta54);
			
			verticeParabola = c - (Math.pow(b,2))/(4*a);
		}
		
		return verticeParabola;
	}
	
	/**
	 * Larger root, under the same NaN conditions as getPrimaSoluzione6.
	 */
	private double getSecondaSoluzione6(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		
		double a = getTermineA(richiesta54, codiceTitoloNew);
		
		double x2 = Double.NaN; //a 0 non si può dire perche dipende dagli altri termini
		
		if (a != 0){
			
			double f = 0;
			
			f = determinaVerticeParabola(richiesta54, codiceTitoloNew);
			
			if (a < 0)
				f = -f;
			
			if ( f < 0){
				
				double b = getTermineB(richiesta54,codiceTitoloNew);
				double delta = getDelta(richiesta54, codiceTitoloNew);
				
				double alpha1 = (-b - Math.sqrt(delta)) / (2 * a);
				double alpha2 = (-b + Math.sqrt(delta)) / (2 * a);
				
				x2 = Math.max(alpha1, alpha2);			
			
			}
		}
		
		return x2;
	}
	
	private double getSecondaSoluzione6NoOld(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		
		double a = getTermineAnoOld(richiesta54, codiceTitoloNew);
		
		double x2 = Double.NaN; //a 0 non si può dire perche dipende dagli altri termini
		
		if (a != 0){
			
			double f = 0;
			
			f = determinaVerticeParabolaNoOld(richiesta54, codiceTitoloNew);
			
			if (a < 0)
				f = -f;
			
			if ( f < 0){
				
				double b = getTermineBnoOld(richiesta54,codiceTitoloNew);
				double c = getTermineCnoOld(richiesta54);
				
				double delta = getDeltaNoOld(richiesta54, codiceTitoloNew);
				
				double alpha1 = (-b - Math.sqrt(delta)) / (2 * a);
				double alpha2 = (-b + Math.sqrt(delta)) / (2 * a);
				
				x2 = Math.max(alpha1, alpha2);			
			
			}
		}
		
		return x2;
	}
	
	/**
	 * The discriminant; it is recomputed from fresh terms rather than from the caller's values.
	 */
	private double getDelta(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		
		double ret = 0.0;
		
		ret = Math.pow(getTermineB(richiesta54,codiceTitoloNew),2) - 4*getTermineA(richiesta54, codiceTitoloNew)*getTermineC(richiesta54);
		
		return ret; 
	}
	
	private double getDeltaNoOld(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		
		double ret = 0.0;
		
		ret = Math.pow(getTermineBnoOld(richiesta54,codiceTitoloNew),2) - 4*getTermineAnoOld(richiesta54, codiceTitoloNew)*getTermineCnoOld(richiesta54);
		
		return ret; 
	}
	
	/**
	 * Constant term c: the weighted squared deviation of the selected portfolio from the model,
	 * with both scaled to the selected portfolio's value, minus the limit converted to euro².
	 */
	private double getTermineC(Richiesta54 richiesta54) throws RiskEngineException {
		
		double[] yPerc = null;
		double tevLimite = 0.0;
		
		if (PPEVariablesI.MIGLIORATIVA_ADERENZA_CON_PTF_OLD_ATTIVA.booleanValue() && PPEVariablesI.MIGLIORATIVA_ADERENZA_ATTIVA.booleanValue()) {
			yPerc = deteminaMappaturaPtfModelloOriginalePerc(richiesta54);
			tevLimite = determinaTEVlimiteMigliorativaAderenzaPtfOldAttiva(richiesta54);
		} else {
			yPerc = deteminaMappaturaPtfModelloPerc(richiesta54);
			tevLimite = determinaTEVlimite(richiesta54);
		}
		
		double[] xEuro = deteminaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);

		double importoInvestibile = richiesta54.getParametriPicking().getImportoInvestibile();
		
		double fattoreMoltiplicativo = GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato());
		
		double[][] varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();
		
		// Jama column vectors; their length must match the matrix size, or minus/times throw
		// IllegalArgumentException.
		Matrix xEuroM = new Matrix(xEuro, xEuro.length);
		Matrix yPercM = new Matrix(yPerc, yPerc.length);
		Matrix varCovMatrixM = new Matrix(varCovMatrix);
		
		Matrix m = xEuroM.minus(yPercM.times(fattoreMoltiplicativo));
		
		// The limit is relative, so it is scaled by the squared investable amount. Example: 0.002
		// with 100000 gives 2·10⁷.
		return (m.transpose().times(varCovMatrixM).times(m).get(0, 0)) - tevLimite * Math.pow(importoInvestibile, 2);
	}

	/**
	 * Constant term using only the model weights and the base limit, without the old portfolio.
	 */
	private double getTermineCnoOld(Richiesta54 richiesta54) throws RiskEngineException {
		
		double[] yPerc = null;
		double tevLimite = 0.0;
		
		yPerc = deteminaMappaturaPtfModelloPerc(richiesta54);
		tevLimite = determinaTEVlimite(richiesta54);
		
		double[] xEuro = deteminaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);

		double importoInvestibile = richiesta54.getParametriPicking().getImportoInvestibile();
		
		double fattoreMoltiplicativo = GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato());
		
		double[][] varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();
		
		Matrix xEuroM = new Matrix(xEuro, xEuro.length);
		Matrix yPercM = new Matrix(yPerc, yPerc.length);
		Matrix varCovMatrixM = new Matrix(varCovMatrix);
		
		Matrix m = xEuroM.minus(yPercM.times(fattoreMoltiplicativo));
		
		return (m.transpose().times(varCovMatrixM).times(m).get(0, 0)) - tevLimite * Math.pow(importoInvestibile, 2);
	}
	
	/**
	 * Linear term b = 2·m1ᵀΣm2, the cross product of the current deviation m1 and the deviation m2
	 * added by investing the whole free amount in the security.
	 */
	private double getTermineB(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		
		double[] yPerc = null;
		
		if (PPEVariablesI.MIGLIORATIVA_ADERENZA_CON_PTF_OLD_ATTIVA.booleanValue() && PPEVariablesI.MIGLIORATIVA_ADERENZA_ATTIVA.booleanValue()) {
			yPerc = deteminaMappaturaPtfModelloOriginalePerc(richiesta54);
		} else {
			yPerc = deteminaMappaturaPtfModelloPerc(richiesta54);
		}
		
		double[] xEuro = deteminaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);
		
		double fattoreMoltiplicativo = GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato());
		
		double[][] varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();
		
		double [] mEuro = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);
		
		Matrix xEuroM = new Matrix(xEuro, xEuro.length);
		Matrix yPercM = new Matrix(yPerc, yPerc.length);
		Matrix varCovMatrixM = new Matrix(varCovMatrix);
		Matrix mEuroM = new Matrix(mEuro, mEuro.length);
		
		Matrix m1 = xEuroM.minus(yPercM.times(fattoreMoltiplicativo));
		// m2 is the security's exposure on the free amount minus the model weights scaled to that
		// same amount.
		Matrix m2 = mEuroM.minus(yPercM.times(richiesta54.getImportoInvestibileLibero()));
		
		return 2 * (m1.transpose().times(varCovMatrixM).times(m2).get(0, 0));
	}
	
	private double getTermineBnoOld(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		
		double[] yPerc = null;
		
		yPerc = deteminaMappaturaPtfModelloPerc(richiesta54);
		
		double[] xEuro = deteminaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);
		
		double fattoreMoltiplicativo = GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato());
		
		double[][] varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();
		
		double [] mEuro = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);
		
		Matrix xEuroM = new Matrix(xEuro, xEuro.length);
		Matrix yPercM = new Matrix(yPerc, yPerc.length);
		Matrix varCovMatrixM = new Matrix(varCovMatrix);
		Matrix mEuroM = new Matrix(mEuro, mEuro.length);
		
		Matrix m1 = xEuroM.minus(yPercM.times(fattoreMoltiplicativo));
		Matrix m2 = mEuroM.minus(yPercM.times(richiesta54.getImportoInvestibileLibero()));
		
		return 2 * (m1.transpose().times(varCovMatrixM).times(m2).get(0, 0));
	}
	
	/**
	 * Quadratic coefficient a = m2ᵀΣm2, the weighted squared deviation that investing all of the
	 * free amount in the security would add.
	 */
	private double getTermineA(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		
		double[] yPerc = null;
		
		if (PPEVariablesI.MIGLIORATIVA_ADERENZA_CON_PTF_OLD_ATTIVA.booleanValue() && PPEVariablesI.MIGLIORATIVA_ADERENZA_ATTIVA.booleanValue()) {
			yPerc = deteminaMappaturaPtfModelloOriginalePerc(richiesta54);
		} else {
			yPerc = deteminaMappaturaPtfModelloPerc(richiesta54);
		}
		
		double [] mEuro = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);
		
		double[][] varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();
		
		Matrix mEuroM = new Matrix(mEuro, mEuro.length);
		Matrix varCovMatrixM = new Matrix(varCovMatrix);
		Matrix yPercM = new Matrix(yPerc, yPerc.length);
		
		Matrix m2 = mEuroM.minus(yPercM.times(richiesta54.getImportoInvestibileLibero()));
		
		return ((m2.transpose().times(varCovMatrixM).times(m2).get(0, 0)));
	}

	private double getTermineAnoOld(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		
		double[] yPerc = null;
		
		yPerc = deteminaMappaturaPtfModelloPerc(richiesta54);
		
		double [] mEuro = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);
		
		double[][] varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();
		
		Matrix mEuroM = new Matrix(mEuro, mEuro.length);
		Matrix varCovMatrixM = new Matrix(varCovMatrix);
		Matrix yPercM = new Matrix(yPerc, yPerc.length);
		
		Matrix m2 = mEuroM.minus(yPercM.times(richiesta54.getImportoInvestibileLibero()));
		
		return ((m2.transpose().times(varCovMatrixM).times(m2).get(0, 0)));
	}

	/**
	 * Security weights scaled to the free investable amount. Returns null when GestoreMappatura
	 * has no asset allocation for the mapping code, which eseguiSimulazione uses as its guard.
	 */
	private double[] determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(
			Richiesta54 richiesta54, String codiceTitolo) { 		
		
		String codiceIsin = GestoreTitoli.getInstance().getCodiceMappatura(codiceTitolo);		
		
		AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(codiceIsin, false);
		
		if (aa != null){
			
			double[] pesiTitoloNew = aa.getPesiArrayPerCalcoloAderenza();
			
			double importoInvestibileLibero = richiesta54.getImportoInvestibileLibero();
			
			double[] mappaturaAssoluta = new double[pesiTitoloNew.length];
			
			for (int i = 0; i < pesiTitoloNew.length; i++ ){
				mappaturaAssoluta[i] = pesiTitoloNew[i] * importoInvestibileLibero;
			}
			
			return mappaturaAssoluta;
		}
	
		return null;
	}

	/**
	 * Weights of the selected portfolio scaled by its value, which gives the euro exposure per
	 * component.
	 */
	private double[] deteminaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(Richiesta54 richiesta54) {
		
		AssetAllocation assetAllocationPtfSelezionato = GestoreAssetAllocationPPEAbstract.getInstance().creaAssetAllocationPAAPerPtf(richiesta54.getPtfSelezionato());
		double[] pesiPtfSelezionato = assetAllocationPtfSelezionato.getPesiArrayPerCalcoloAderenza();
		
		double ctvPtfSelezionato = GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato());
		
		double[] mappaturaAssoluta = new double[pesiPtfSelezionato.length];
		
		for (int i = 0; i < pesiPtfSelezionato.length; i++ ){
			mappaturaAssoluta[i] = pesiPtfSelezionato[i] * ctvPtfSelezionato;
		}
		
		return mappaturaAssoluta;
	}
	
	private double[] determinaMappaturaPtfOldPerc(Richiesta54 richiesta54) {
		
		AssetAllocation assetAllocationPtfOld = GestoreAssetAllocationPPEAbstract.getInstance().creaAssetAllocationPAAPerPtf(richiesta54.getPtfOld());
		
		return assetAllocationPtfOld.getPesiArrayPerCalcoloAderenza();	
	}
	
	/**
	 * Always uses getPtfModello, even when a migliorativo model is present.
	 */
	private double[] deteminaMappaturaPtfModelloOriginalePerc(Richiesta54 richiesta54) throws RiskEngineException {
		
		PortafoglioModelloPPE ptfModello = richiesta54.getPtfModello();
		AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtfModello(ptfModello);
		
		return assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();
	}
	
	/**
	 * Uses the migliorativo model only when getMigliorativaAderenza() is 1.
	 */
	private double[] deteminaMappaturaPtfModelloPerc(Richiesta54 richiesta54) throws RiskEngineException {

		PortafoglioModelloPPE ptfModello = richiesta54.getMigliorativaAderenza() == 1 ? richiesta54.getPtfModelloMigliorativo() : richiesta54.getPtfModello();		
		AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtfModello(ptfModello);
				
		return assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();	
	}
	
	private double determinaTEVlimiteMigliorativaAderenzaPtfOldAttiva(Richiesta54 richiesta54) throws RiskEngineException {

		return determinaLimiteAderenzaMigliorativaAderenzaPtfOldAttiva(richiesta54);
	}
	
	/**
	 * Base limit = (1 − threshold) · limit · coefficient. Example: threshold 0.8 with
	 * limit·coefficient 0.01 gives 0.002.
	 */
	private double determinaTEVlimite(Richiesta54 richiesta54) throws RiskEngineException {
		
		double minAderenzaPerc = GestorePPEUtils.getSogliaAderenza(richiesta54.getParametriMifid().getServizio());

		return (1- minAderenzaPerc) * determinaLimiteAderenza(richiesta54) * PAAEngineVariablesI.coeffMoltiplicatoreFloorAderenza.doubleValue();
	}
	
	/**
	 * A non-zero FLOOR_ADERENZA overrides the computed value. Otherwise the limit comes from the
	 * model weights and the variance-covariance matrix, through GestoreAssetAllocationPPE's
	 * array-matrix-array product.
	 */
	private double determinaLimiteAderenza(Richiesta54 richiesta54) throws RiskEngineException {
		
		if (Double.compare(PAAEngineVariablesI.FLOOR_ADERENZA.doubleValue(), 0) != 0)
			return PAAEngineVariablesI.FLOOR_ADERENZA.doubleValue();
		
		PortafoglioModelloPPE ptfModello = richiesta54.getPtfModello();
		AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtfModello(ptfModello);
		double[] pesiPtfModello = assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();
		
		double[][] varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();
			
		return GestoreAssetAllocationPPE.getInstance().prodottoArrayMatriceArrayTrasposto(pesiPtfModello, varCovMatrix);
	}
	
	/**
	 * Can only loosen the base limit, never tighten it. Example: limit·coefficient 0.01 and old
	 * deviation 0.004 give adherence 0.6; with a margin of 0.05 the result is max(0.002,
	 * 0.35·0.01) = 0.0035.
	 */
	private double determinaLimiteAderenzaMigliorativaAderenzaPtfOldAttiva(Richiesta54 richiesta54) throws RiskEngineException {
		
		PtfIsr ptfOld = richiesta54.getPtfOld();
		
		// With no old portfolio, or one with no balances, the result falls back to the base limit.
		if (ptfOld == null || (ptfOld != null && ptfOld.getSaldi().size() == 0))
			return determinaTEVlimite(richiesta54);
		
		PortafoglioModelloPPE ptfModello = richiesta54.getPtfModello();
		AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtfModello(ptfModello);
		double[] pesiPtfModello = assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();
		
		double[][] varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();
		
		double[] mappaturaPtfOldPerc = determinaMappaturaPtfOldPerc(richiesta54);
		
		Matrix varCovMatrixM = new Matrix(varCovMatrix);
		Matrix mappaturaPtfOldPercM = new Matrix(mappaturaPtfOldPerc, mappaturaPtfOldPerc.length);
		Matrix pesiPtfModelloM = new Matrix(pesiPtfModello, pesiPtfModello.length);
		
		Matrix diff = mappaturaPtfOldPercM.minus(pesiPtfModelloM);
		
		double limiteAderenza = determinaLimiteAderenza(richiesta54); 
		// Old adherence is floored at 0, so a very distant old portfolio yields at most (1 −
		// margin) · limit · coefficient.
		double aderenzaOld = Math.max(0.0, 1 - diff.transpose().times(varCovMatrixM).times(diff).get(0, 0) / (limiteAderenza * PAAEngineVariablesI.coeffMoltiplicatoreFloorAderenza.doubleValue()));
		
		return Math.max(determinaTEVlimite(richiesta54), (1 - aderenzaOld - PPEVariablesI.MARGINE_TOLLERANZA_ADERENZA.doubleValue()) * limiteAderenza * PAAEngineVariablesI.coeffMoltiplicatoreFloorAderenza.doubleValue());
	}
	
	public String getCodice() {
		return codice;
	}
	
	public int getEsito() {		
		return 0;
	}

	public void setEsito(int esito) {
		this.esito = esito;
	}
}
