/*
 * Computes, for each title in a Richiesta54's domain list, the largest amount of the free
 * investable sum (importoInvestibileLibero) that may go into it, and sometimes a minimum amount.
 * Adding a fraction t of that sum to the selected portfolio is modelled as a quadratic a·t² + b·t
 * + c. The coefficients come from a covariance matrix, the model portfolio's weights, the selected
 * portfolio's euro exposures and a limit (tevLimite), and the quadratic stays at or below zero
 * where the limit holds. Its roots and vertex feed calcolaCtvMax, which turns them into an amount.
 * This is done for two coefficient sets, and the smaller result is kept. The arc-tangent limit is
 * cached in the tevLimiteArcTan field, so it is worked out once per instance.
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

public class SimulazioneAderenza13 implements SimulazioneI {
	public static final String codice = "SIM_ADERENZA_13";
	private static final Logger logger = Logger.getLogger(SimulazioneAderenza13.class);
	/**
	 * Set to 2 at the start of every eseguiSimulazione run.
	 */
	private int esito = -1;
	/**
	 * Null until determinaTEVlimiteArcoTangente first runs. After that the stored value is
	 * returned for every later call on this instance, including calls for other requests.
	 */
	private Double tevLimiteArcTan = null;
	
	@Override
	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException {
		Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<>();
		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();

		setEsito(2);
		for(TitoloMassimoAllocabileI tit: richiesta54.getListaTitoliMassimoAllocabileDominio()) {
			// The setters below act on the object returned by cloneMe, and that object is what
			// goes into the result map.
			TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile)tit).cloneMe();
			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
			
			if (infoTitoloSelezionabile==null) {
				continue;
			}
			
			infoTitoloSelezionabile.getPrimoCodice();
			infoTitoloSelezionabile.getSecondoCodice();
			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
			String codiceTitolo = codiceCompleto;
			
			InfoCritiche ic = infoTitoloSelezionabile.getInfoCritiche();
			// A title with no InfoCritiche is handled exactly like a blacklisted one.
			boolean blkLst = (ic==null) ? true : ic.isTitoloInBlackList();
			double ctvMaxTitolo = 0.0;
			// Titles in the exclusion set or the blacklist get a maximum of 0 and skip all the
			// quadratic work.
			if (richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto) || blkLst)
			{
				titolo.setCtvMassimo(ctvMaxTitolo);
			} else {
				double importoInvestibileLibero = richiesta54.getImportoInvestibileLibero();
				double ctvMaxTitoloArrotondato = 0.0;
			
				{
						// With an adherence threshold of zero or below there is no limit to
						// respect, so the whole free amount is allowed, only rounded to the
						// title's minimum lots.
						if (GestorePPEUtils.getSogliaAderenza(richiesta54.getParametriMifid().getServizio()) <= 0) {
							ctvMaxTitolo = importoInvestibileLibero;
							ctvMaxTitoloArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);
					} else if (determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitolo) != null) {
						// The "NoOld" coefficients always use the model weights from
						// deteminaMappaturaPtfModelloPerc and the limit from determinaTEVlimite,
						// whatever the PPEVariablesI flags say.
						double ctvMaxTitoloNoOld = 0.0;
						double bNoOld = getTermineBnoOld(richiesta54, codiceTitolo);
						double cNoOld = getTermineCnoOld(richiesta54);
						
						double x1NoOld = getPrimaSoluzione6NoOld(richiesta54, codiceTitolo);
 {
							double aNoOld = getTermineAnoOld(richiesta54, codiceTitolo);
							double x2NoOld = getSecondaSoluzione6NoOld(richiesta54, codiceTitolo);
							double fNoOld = determinaVerticeParabolaNoOld(richiesta54, codiceTitolo);
							ctvMaxTitoloNoOld = calcolaCtvMax(importoInvestibileLibero, aNoOld, bNoOld, cNoOld, x1NoOld, x2NoOld, fNoOld);
						}
						
						
						// These coefficients use the original model and the old-portfolio-aware
						// limit only when both migliorativa flags are on. Otherwise they match the
						// NoOld set, and the minimum below changes nothing.
						double b = getTermineB(richiesta54, codiceTitolo);
						double c = getTermineC(richiesta54);
						
						double x1 = getPrimaSoluzione6(richiesta54, codiceTitolo);
						
						double a = getTermineA(richiesta54, codiceTitolo);
						double x2 = getSecondaSoluzione6(richiesta54, codiceTitolo);
						
						double f = determinaVerticeParabola(richiesta54, codiceTitolo);
						ctvMaxTitolo = calcolaCtvMax(importoInvestibileLibero, a, b, c, x1, x2, f);
						
						// Keeping the smaller of the two maxima means the amount must satisfy both
						// coefficient sets.
						ctvMaxTitolo = Math.min(ctvMaxTitolo, ctvMaxTitoloNoOld);
						ctvMaxTitoloArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);
						
						// An amount under x1·L lies before the first root, outside the range where
						// the limit holds, so a positive rounded amount there is dropped to 0. For
						// example, with x1 = 0.25, L = 10000 and a lot-rounded 2000, the result
						// becomes 0. NaN x1 fails x1 > 0, so this step is skipped.
						if (x1 > 0.0 && ctvMaxTitoloArrotondato < (x1*importoInvestibileLibero)) {
							ctvMaxTitoloArrotondato = ((ctvMaxTitoloArrotondato>0.0)? 0.0 : ctvMaxTitoloArrotondato);
						}
						
						double ctvInPtfMantengo = 0; 
						
						// With 0 < x1 ≤ 1, any positive allowed amount must reach at least x1·L,
						// and that value is stored as the minimum. Both conditions use x1 from the
						// main coefficient set only.
						if ( x1 > 0.0 &&
								x1 <= 1.0 &&
								ctvMaxTitoloArrotondato > 0.0
								) {
							titolo.setCtvMinPerAderenza(ctvInPtfMantengo + x1*importoInvestibileLibero);
						}
					}
				}
				
				double ctvMantengoPerRisposta = 0.0;
				titolo.setCtvMassimo(ctvMantengoPerRisposta + ctvMaxTitoloArrotondato);
			}
			logger.debug("SIM_ADERENZA_13 " + titolo.getCodice() + " ctvMassimo: " + titolo.getCtvMassimo());

			
			
			// Keyed by the clone's code, so a later title with the same code replaces an earlier
			// one.
			titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);
		}
		return titoloMassimoAllocabileMap;
	}
	
	/**
	 * Maps the quadratic a·t² + b·t + c to a euro amount by choosing the largest fraction t,
	 * capped at 1, that the code accepts, then multiplying by importoInvestibileLibero (L). The
	 * values x1, x2 and f are NaN whenever a is 0 or the discriminant is not positive, so each
	 * branch only reads them where they are defined.
	 */
	private double calcolaCtvMax(double importoInvestibileLibero, double a, double b, double c, double x1, double x2, double f) {
		double ctvMaxTitolo = 0.0;

		// Upward parabola: the limit holds only between the roots. For a=4, b=-4, c=0.75 the roots
		// are 0.25 and 0.75, f=-0.25, and the product 0.75·0.75·0.5 is positive, so the result is
		// 0.75·L. When the vertex f is at or above 0, or the product test fails, the result is 0.
		if (a > 0 ) {
			if (f >= 0.0 || x2*(1-x1)*(x2-x1) <= 0.0) {
				ctvMaxTitolo = 0.0;
			} else {
				ctvMaxTitolo = Math.min(x2, 1) * importoInvestibileLibero;
			}
		} else {
			// Linear case b·t + c. For b=2, c=-1 the root is 0.5, giving 0.5·L. For b=-1, c=-2 the
			// line is already negative at t=0 and only falls, giving L. For b=0, c=1 it is never
			// at or below 0, giving 0.
			if (a == 0) {
				if(b == 0 && c > 0 || b < 0 && -(c/b) >= 1 || b > 0 && c >= 0) 
				{
					ctvMaxTitolo = 0.0;
				} else {
					if (b <= 0 && c <= 0 || b < 0 && -(c/b) < 1) {
						ctvMaxTitolo = importoInvestibileLibero;
					} else {
						ctvMaxTitolo = Math.min(-c/b, 1) * importoInvestibileLibero;
					}
				}
			} else {
				// Downward parabola. Equal finite roots leave the result at 0. A vertex at or
				// below 0, or both roots on the same side of 1, gives the full L. Otherwise the
				// roots straddle 1, and x1 clamped to the range 0 to 1 is used. NaN roots never
				// compare equal, so they fall through to the vertex test.
				if (x1==x2) {
				} else
				if (f <= 0.0 || (x2-1)*(x1-1) > 0.0) 
				{
					ctvMaxTitolo = importoInvestibileLibero;
				} else {
					if (x1<=1&&x2>=1) {
						ctvMaxTitolo = Math.max(0, Math.min(x1, 1)) * importoInvestibileLibero;
						
					} else {
						ctvMaxTitolo = Math.min(x2, 1) * importoInvestibileLibero;
						
					}
				}
			}
		}

		return ctvMaxTitolo;
	}

	/**
	 * Because the vertex equals -delta/(4a), flipping its sign when a < 0 makes the f < 0 test
	 * equivalent to delta > 0. So x1 is the smaller of two distinct real roots, or NaN when a is 0
	 * or delta ≤ 0.
	 */
	private double getPrimaSoluzione6(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		double a = getTermineA(richiesta54, codiceTitoloNew);		
		double x1 = Double.NaN;
		if (a != 0) {
			double f = 0;
			f = determinaVerticeParabola(richiesta54, codiceTitoloNew);
			if (a < 0) {
				f = -f;
			}

			if (f < 0) {
				double b = getTermineB(richiesta54, codiceTitoloNew);
				double delta = getDelta(richiesta54, codiceTitoloNew);
				double alpha1 = (-b - Math.sqrt(delta)) / (2 * a);
				double alpha2 = (-b + Math.sqrt(delta)) / (2 * a);
				x1 = Math.min(alpha1, alpha2);
			}
		}
		return x1;
	}
	/**
	 * Same root logic as getPrimaSoluzione6, applied to the NoOld coefficients.
	 */
	private double getPrimaSoluzione6NoOld(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		double a = getTermineAnoOld(richiesta54, codiceTitoloNew);		
		double x1 = Double.NaN;
		
		if (a != 0) {
			double f = 0;
			f = determinaVerticeParabolaNoOld(richiesta54, codiceTitoloNew);
			if (a < 0) {
				f = -f;
			}

			if (f < 0) {
				double b = getTermineBnoOld(richiesta54, codiceTitoloNew);
				double delta = getDeltaNoOld(richiesta54, codiceTitoloNew);
				double alpha1 = (-b - Math.sqrt(delta)) / (2 * a);
				double alpha2 = (-b + Math.sqrt(delta)) / (2 * a);
				x1 = Math.min(alpha1, alpha2);
			}
		}
		return x1;
	}
	/**
	 * Returns c − b²/(4a), the parabola's value at its turning point. This is its minimum when a >
	 * 0 and its maximum when a < 0, and it is NaN when a is 0.
	 */
	private double determinaVerticeParabola(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		double a = getTermineA(richiesta54, codiceTitoloNew);
		double verticeParabola = Double.NaN;
		if (a != 0) {
			double b = getTermineB(richiesta54, codiceTitoloNew);
			double c = getTermineC(richiesta54);
			verticeParabola = c - Math.pow(b,2)/(4*a);
		}
		return verticeParabola;
	}
	private double determinaVerticeParabolaNoOld(Richiesta54 richiesta54, String codiceTitoloNew)
			throws RiskEngineException {
		double a = getTermineAnoOld(richiesta54, codiceTitoloNew);
		double verticeParabola = Double.NaN;
		if (a != 0) {
			double b = getTermineBnoOld(richiesta54, codiceTitoloNew);
			double c = getTermineCnoOld(richiesta54);
			verticeParabola = c - Math.pow(b,2)/(4*a);
		}
		return verticeParabola;
	}
	/**
	 * The larger root, with the same NaN cases as getPrimaSoluzione6.
	 */
	private double getSecondaSoluzione6(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		double a = getTermineA(richiesta54, codiceTitoloNew);		
		double x2 = Double.NaN;
		if (a != 0) {
			double f = 0;
			f = determinaVerticeParabola(richiesta54, codiceTitoloNew);
			if (a < 0) {
				f = -f;
			}

			if (f < 0) {
				double b = getTermineB(richiesta54, codiceTitoloNew);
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
		double x2 = Double.NaN;
		if (a != 0) {
			double f = 0;
			f = determinaVerticeParabolaNoOld(richiesta54, codiceTitoloNew);
			if (a < 0) {
				f = -f;
			}

			if (f < 0) {
				double b = getTermineBnoOld(richiesta54, codiceTitoloNew);
				double delta = getDeltaNoOld(richiesta54, codiceTitoloNew);
				double alpha1 = (-b - Math.sqrt(delta)) / (2 * a);
				double alpha2 = (-b + Math.sqrt(delta)) / (2 * a);
				x2 = Math.max(alpha1, alpha2);
			}
		}	
		return x2;
	}
	/**
	 * Rebuilds all three coefficients, each of which rebuilds its asset allocations, so this call
	 * repeats that work.
	 */
	private double getDelta(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		return Math.pow(getTermineB(richiesta54, codiceTitoloNew),2) 
					-4*getTermineA(richiesta54, codiceTitoloNew)*getTermineC(richiesta54); 
	}
	private double getDeltaNoOld(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		return Math.pow(getTermineBnoOld(richiesta54, codiceTitoloNew),2) 
					-4*getTermineAnoOld(richiesta54, codiceTitoloNew)*getTermineCnoOld(richiesta54); 
	}
	/**
	 * With m1 the selected portfolio's euro deviation from the model and m2 the new title's
	 * deviation scaled to L, the three coefficients expand (m1 + t·m2)'V(m1 + t·m2) into c + b·t +
	 * a·t². Here c is that value at t = 0.
	 */
	private double getTermineC(Richiesta54 richiesta54) throws RiskEngineException {
		double[] yPerc = null;
		double tevLimite = 0;
		if (
				PPEVariablesI.MIGLIORATIVA_ADERENZA_CON_PTF_OLD_ATTIVA.booleanValue() &&
				PPEVariablesI.MIGLIORATIVA_ADERENZA_ATTIVA.booleanValue()) {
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
		
		// A Jama Matrix built from a packed array with row count equal to its length is a column
		// vector. V must be square of that same size, or the products throw.
		Matrix xEuroM = new Matrix(xEuro, xEuro.length);
		Matrix yPercM = new Matrix(yPerc, yPerc.length);
		Matrix varCovMatrixM = new Matrix(varCovMatrix);
		
		// The model weights are scaled by the selected portfolio's value, so both terms are in
		// euro.
		Matrix m = xEuroM.minus(yPercM.times(fattoreMoltiplicativo));
		
		// c = m'Vm - tevLimite * importoInvestibile^2. This is the current squared deviation
		// from the model minus the limit, itself a squared deviation, both in euro.
		return (m.transpose().times(varCovMatrixM).times(m).get(0, 0) - tevLimite * Math.pow(importoInvestibile,2));
	}
	/**
	 * Same as getTermineC, but always with the model weights from deteminaMappaturaPtfModelloPerc
	 * and the limit from determinaTEVlimite.
	 */
	private double getTermineCnoOld(Richiesta54 richiesta54) throws RiskEngineException {
		double[] yPerc = null;
		double tevLimite = 0;
		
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
		
		return (m.transpose().times(varCovMatrixM).times(m).get(0, 0) - tevLimite * Math.pow(importoInvestibile,2));
	}
	/**
	 * The cross term 2·m1'V·m2. The model weights chosen here must match those in getTermineA and
	 * getTermineC, or the three coefficients describe different quadratics.
	 */
	private double getTermineB(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		double[] yPerc = null;
		if (
				PPEVariablesI.MIGLIORATIVA_ADERENZA_CON_PTF_OLD_ATTIVA.booleanValue() &&
				PPEVariablesI.MIGLIORATIVA_ADERENZA_ATTIVA.booleanValue()) {
			yPerc = deteminaMappaturaPtfModelloOriginalePerc(richiesta54);
		} else {
			yPerc = deteminaMappaturaPtfModelloPerc(richiesta54);
		}
		
		double[] xEuro = deteminaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);
		
		double fattoreMoltiplicativo = GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato());
		double[][] varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();
		
		double[] mEuro = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);
		
		Matrix xEuroM = new Matrix(xEuro,  xEuro.length);
		Matrix yPercM = new Matrix(yPerc, yPerc.length);
		Matrix varCovMatrixM = new Matrix(varCovMatrix);
		Matrix mEuroM = new Matrix(mEuro, mEuro.length);

		Matrix m1 = xEuroM.minus(yPercM.times(fattoreMoltiplicativo));
		// m2 is the new title's allocation of L minus the model's allocation of the same L. It is
		// the change in deviation per unit of t.
		Matrix m2 = mEuroM.minus(yPercM.times(richiesta54.getImportoInvestibileLibero()));
		return (2*(m1.transpose().times(varCovMatrixM).times(m2).get(0,0)));
	}
	private double getTermineBnoOld(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		double[] yPerc = null;
		yPerc = deteminaMappaturaPtfModelloPerc(richiesta54);
		
		double[] xEuro = deteminaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);
		
		double fattoreMoltiplicativo = GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato());
		double[][] varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();
		
		double[] mEuro = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);
		
		Matrix xEuroM = new Matrix(xEuro,  xEuro.length);
		Matrix yPercM = new Matrix(yPerc, yPerc.length);
		Matrix varCovMatrixM = new Matrix(varCovMatrix);
		Matrix mEuroM = new Matrix(mEuro, mEuro.length);

		Matrix m1 = xEuroM.minus(yPercM.times(fattoreMoltiplicativo));
		Matrix m2 = mEuroM.minus(yPercM.times(richiesta54.getImportoInvestibileLibero()));
		
		return 2 * m1.transpose().times(varCovMatrixM).times(m2).get(0, 0);
	}
	/**
	 * m2'V·m2, the t² coefficient. It is a quadratic form in V, so its sign follows V. It does not
	 * depend on the selected portfolio.
	 */
	private double getTermineA(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		double[] yPerc = null;
		if (
				PPEVariablesI.MIGLIORATIVA_ADERENZA_CON_PTF_OLD_ATTIVA.booleanValue() &&
				PPEVariablesI.MIGLIORATIVA_ADERENZA_ATTIVA.booleanValue()) {
			yPerc = deteminaMappaturaPtfModelloOriginalePerc(richiesta54);
		} else {
			yPerc = deteminaMappaturaPtfModelloPerc(richiesta54);
		}
		
		
		double[] mEuro = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);
		
		double[][] varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();
		
		Matrix mEuroM = new Matrix(mEuro, mEuro.length);
		Matrix varCovMatrixM = new Matrix(varCovMatrix);
		Matrix yPercM = new Matrix(yPerc, yPerc.length);

		Matrix m2 = mEuroM.minus(yPercM.times(richiesta54.getImportoInvestibileLibero()));

		return m2.transpose().times(varCovMatrixM).times(m2).get(0, 0);
	}
	private double getTermineAnoOld(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		double[] yPerc = null;
		yPerc = deteminaMappaturaPtfModelloPerc(richiesta54);
		
		
		double[] mEuro = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);
		
		double[][] varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();
		
		Matrix mEuroM = new Matrix(mEuro, mEuro.length);
		Matrix varCovMatrixM = new Matrix(varCovMatrix);
		Matrix yPercM = new Matrix(yPerc, yPerc.length);

		Matrix m2 = mEuroM.minus(yPercM.times(richiesta54.getImportoInvestibileLibero()));

		return m2.transpose().times(varCovMatrixM).times(m2).get(0, 0);
	}
	/**
	 * Returns the title's weights multiplied by importoInvestibileLibero, or null when
	 * GestoreMappatura has no asset allocation for the mapped code.
	 */
	private double[] determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(Richiesta54 richiesta54, String codiceTitolo) {
		String codiceIsin = GestoreTitoli.getInstance().getCodiceMappatura(codiceTitolo);
		AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(codiceIsin, true);
		if (aa!=null) {
			double[] pesiTitoloNew = aa.getPesiArrayPerCalcoloAderenza();
			double importoInvestibileLibero = richiesta54.getImportoInvestibileLibero();
			double[] mappaturaAssoluta = new double[pesiTitoloNew.length];
			for(int i=0; i<pesiTitoloNew.length; i++) {
				mappaturaAssoluta[i] = pesiTitoloNew[i]*importoInvestibileLibero;
			}		
			return mappaturaAssoluta;
		} else {
			return null;
		}
	}
	
	/**
	 * Euro exposure per weight slot: each weight of the selected portfolio times the portfolio's
	 * total value.
	 */
	private double[] deteminaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(Richiesta54 richiesta54) {
		AssetAllocation assetAllocationPtfSelezionato = GestoreAssetAllocationPPEAbstract.getInstance()
				.creaAssetAllocationPAAPerPtf(richiesta54.getPtfSelezionato());
		double[] pesiPtfSelezionato = assetAllocationPtfSelezionato.getPesiArrayPerCalcoloAderenza();

		double ctvPtfSelezionato = GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato());
		
		double[] mappaturaAssoluta = new double[pesiPtfSelezionato.length];
		for(int i=0; i<pesiPtfSelezionato.length; i++) {
			mappaturaAssoluta[i] = pesiPtfSelezionato[i]*ctvPtfSelezionato;
		}
				
		return mappaturaAssoluta;
	}
	
	private double[] determinaMappaturaPtfOldPerc(Richiesta54 richiesta54) {
		AssetAllocation assetAllocationPtfOld = GestoreAssetAllocationPPEAbstract.getInstance().
				creaAssetAllocationPAAPerPtf(richiesta54.getPtfOld());
		
		return assetAllocationPtfOld.getPesiArrayPerCalcoloAderenza();
	}
	/**
	 * Always the request's base model, even when a migliorativo model exists.
	 */
	private double[] deteminaMappaturaPtfModelloOriginalePerc(Richiesta54 richiesta54) throws RiskEngineException {
		PortafoglioModelloPPE ptfModello = richiesta54.getPtfModello();
		AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPE.getInstance().
				creaAssetAllocationPAAPerPtfModello(ptfModello);
		
		return assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();
	}

	private double[] deteminaMappaturaPtfModelloPerc(Richiesta54 richiesta54) throws RiskEngineException {
		
		// A migliorativaAderenza value of exactly 1 selects the migliorativo model. Any other
		// value selects the base model.
		PortafoglioModelloPPE ptfModello = (richiesta54.getMigliorativaAderenza()==1) ?  
				richiesta54.getPtfModelloMigliorativo() : 
				richiesta54.getPtfModello();
		AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPE.getInstance().
				creaAssetAllocationPAAPerPtfModello(ptfModello);
		
		return assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();
	}
	
	private double determinaTEVlimiteMigliorativaAderenzaPtfOldAttiva(Richiesta54 richiesta54) throws RiskEngineException {
		return determinaLimiteAderenzaMigliorativaAderenzaPtfOldAttiva(richiesta54);
	}
	/**
	 * Derives a limit from an adherence target soglia as sqrt(w'Vw · coeff · tan(π/2·(1 −
	 * soglia))). With soglia 0.5 the tangent is 1 and the result is sqrt(w'Vw·coeff). As soglia
	 * nears 1 the tangent, and so the limit, goes to 0.
	 */
	private double determinaTEVlimiteArcoTangente(Richiesta54 richiesta54) throws RiskEngineException {
		Double tevCalc = getTevLimiteArcTan();
		if (tevCalc!=null) {
			return tevCalc;
		} 
		
		AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPE.getInstance()
				.creaAssetAllocationPAAPerPtfModello(richiesta54.getPtfModello());
		AssetAllocation assetAllocationPtfOld = GestoreAssetAllocationPPEAbstract.getInstance().
				creaAssetAllocationPAAPerPtf(richiesta54.getPtfOld());
		
		double aderenzaOld = GestoreAssetAllocationPPE.getInstance()
				.getAderenza(assetAllocationPtfOld, assetAllocationPtfModello, null, 2);
		
		double[] aaPtfMod = assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();
		// The target is the old portfolio's adherence raised by the configured increment, but
		// never above MIN_ADERENZA.
		double soglia = Math.min(PPEVariablesI.MIN_ADERENZA.doubleValue(), 
						aderenzaOld+PPEVariablesI.INCREMENTO_ADERENZA_MIGLIORATIVA.doubleValue());
        double tevLim = Math.sqrt(GestoreAssetAllocationPPE.getInstance().prodottoArrayMatriceArrayTrasposto(aaPtfMod, 
        		GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali())*
        		PAAEngineVariablesI.coeffMoltiplicatoreFloorAderenza*Math.tan(Math.PI/2*(1-soglia)));
        
        logger.debug("Aderenza old: "+aderenzaOld);
        logger.debug("Soglia: "+soglia);
        logger.debug("Tev Limite Arcotangente: "+tevLim);
        
        // Stored so the next call returns it straight away.
        setTevLimiteArcTan(new Double(tevLim));
        return tevLim;
	}
	/**
	 * Without the arc-tangent mode, the limit is (1 − threshold)·limit·coeff. For example, a
	 * threshold of 0.8, a limit of 0.02 and a coeff of 1 give 0.004.
	 */
	private double determinaTEVlimite(Richiesta54 richiesta54) throws RiskEngineException {	
		if (PAAEngineVariablesI.calcolaAderenzaArcoTangente) {
			return determinaTEVlimiteArcoTangente(richiesta54);
		}
		
		double minAderenzaPerc =
				GestorePPEUtils.getSogliaAderenza(richiesta54.getParametriMifid().getServizio());
		
		return (1-minAderenzaPerc)*determinaLimiteAderenza(richiesta54)*PAAEngineVariablesI.coeffMoltiplicatoreFloorAderenza;
	}

	private double determinaLimiteAderenza(Richiesta54 richiesta54) throws RiskEngineException {
		// In arc-tangent mode the limit is 1, so ratios built on it reduce to the coefficient
		// alone.
		if (PAAEngineVariablesI.calcolaAderenzaArcoTangente) return 1;
		
		// A non-zero configured floor wins. Only a floor of exactly zero leads to w'Vw of the base
		// model weights.
		if (Double.compare(PAAEngineVariablesI.FLOOR_ADERENZA, 0)!=0) {
			return PAAEngineVariablesI.FLOOR_ADERENZA;
		}
		

		PortafoglioModelloPPE ptfModello = richiesta54.getPtfModello();
		AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPE.getInstance()
				.creaAssetAllocationPAAPerPtfModello(ptfModello);
		double[] pesiPtfModello = assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();
		double[][] varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();
		
		return GestoreAssetAllocationPPE.getInstance().prodottoArrayMatriceArrayTrasposto(pesiPtfModello, varCovMatrix);
	}

	/**
	 * Loosens the standard limit to what the old portfolio already achieves, never going below the
	 * standard one.
	 */
	private double determinaLimiteAderenzaMigliorativaAderenzaPtfOldAttiva(Richiesta54 richiesta54) throws RiskEngineException {
		PtfIsr ptfOld = richiesta54.getPtfOld();
		// An absent or empty old portfolio falls back to the standard limit.
		if (ptfOld==null || (ptfOld!=null && ptfOld.getSaldi().size()==0)) {
			return determinaTEVlimite(richiesta54);
		}
		
		PortafoglioModelloPPE ptfModello = richiesta54.getPtfModello();
		
		AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPE.getInstance()
				.creaAssetAllocationPAAPerPtfModello(ptfModello);

		double[] pesiPtfModello = assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();
		
		double[][] varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();
		
		double[] mappaturaPtfOldPerc = determinaMappaturaPtfOldPerc(richiesta54);
		
		Matrix varCovMatrixM = new Matrix(varCovMatrix);
		Matrix mappaturaPtfOldPercM = new Matrix(mappaturaPtfOldPerc, mappaturaPtfOldPerc.length);
		Matrix pesiPtfModelloM = new Matrix(pesiPtfModello, pesiPtfModello.length);
		Matrix diff = mappaturaPtfOldPercM.minus(pesiPtfModelloM);
		
		double limiteAderenza = determinaLimiteAderenza(richiesta54);
		// With limit·coeff = 0.02 and diff'V·diff = 0.005, aderenzaOld = 1 − 0.25 = 0.75. Any
		// deviation that exceeds the limit clamps it to 0.
		double aderenzaOld = 
				Math.max(0, 1-diff.transpose().times(varCovMatrixM).times(diff).get(0,0)/(limiteAderenza*PAAEngineVariablesI.coeffMoltiplicatoreFloorAderenza));
		
		// Continuing the example, a margin of 0.05 gives (1 − 0.75 − 0.05)·0.02 = 0.004, and the
		// larger of this and determinaTEVlimite is returned.
		return Math.max(determinaTEVlimite(richiesta54),(1-aderenzaOld-PPEVariablesI.MARGINE_TOLLERANZA_ADERENZA.doubleValue())*
				limiteAderenza*PAAEngineVariablesI.coeffMoltiplicatoreFloorAderenza);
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

	public Double getTevLimiteArcTan() {
		return tevLimiteArcTan;
	}

	public void setTevLimiteArcTan(Double tevLimiteArcTan) {
		this.tevLimiteArcTan = tevLimiteArcTan;
	}

}
