/*
 * Computes each holding's contribution to the TEV of a test portfolio measured against a model
 * asset allocation. The constructor reads both weight vectors and computes TEV as sqrt((x - y)' V
 * (x - y)), where V is the real-returns variance-covariance matrix. When TEV is non-zero, it maps
 * every holding onto asset classes (matrix M) and derives a per-holding vector W. calcolaCtev then
 * reads one holding's entry of W and scales it by that holding's share of the portfolio value.
 */
package it.eltavan.ppe.algoritmi;

import Jama.Matrix;

import it.eltavan.paaengine.logic.GestoreAderenza;
import it.eltavan.paaengine.logic.GestoreAssetType;
import it.eltavan.paaengine.model.impl.AssetAllocation;
import it.eltavan.utility.engines.EngineUtils;

import org.apache.log4j.Logger;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPEAbstract;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.utility.RiskEngineException;

public class CalcolatoreCTEV {
	private final static Logger LOGGER = Logger.getLogger(CalcolatoreCTEV.class) ;
	/**
	 * arrayX and arrayY hold the test and model weights per asset class, so their positions must
	 * line up with the rows and columns of V.
	 */
	private double[] arrayX;
	private double[] arrayY;
	private int numSaldi;
	private int numAsset;
	private PtfIsr ptfTest;

	/**
	 * W has one entry per holding, in the order of ptfTest.getSaldi(). It stays null when TEV is
	 * zero, and calcolaCtev then reports a zero contribution.
	 */
	private Matrix matriceW;
	private double tev;
	private double ctvTotalePtf;

	public CalcolatoreCTEV(PtfIsr ptfTest, AssetAllocation aaPtfTest, AssetAllocation aaPtfModello) throws RiskEngineException {
		arrayX = aaPtfTest.getPesiArrayPerCalcoloAderenza();
		arrayY = aaPtfModello.getPesiArrayPerCalcoloAderenza();
		numSaldi = ptfTest.getSaldi().size();
		numAsset = arrayY.length;
		this.ptfTest = ptfTest;

		// Rejects an empty portfolio or an empty model weight array, because M and W would then
		// have no rows or columns.
		if( EngineUtils.areEqual(numSaldi, 0.0) || EngineUtils.areEqual(numAsset, 0.0))
			throw new RiskEngineException(LOGGER, 5, "Numero asset class o numero saldi uguale a zero");

		// Total value used as the denominator in calcolaCtev, which returns 0 when it is zero.
		this.ctvTotalePtf = GestorePortafogliSE.getCtvPtf(ptfTest);

		this.tev = calcolaTEV();

		// Con TEV nulla la matrice W non viene calcolata (evita la divisione per zero)
		if (!EngineUtils.areEqual(this.tev, 0.0)) {
			Matrix matriceM = calcolaM();

			this.matriceW = calcolaW(matriceM);
		}

	}

	private Matrix calcolaW(Matrix matriceM) throws RiskEngineException {

		double[][] varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();

		Matrix varCovMatrixM = new Matrix(varCovMatrix);
		
		Matrix matriceX = new Matrix(arrayX, arrayX.length);
				
		Matrix matriceY = new Matrix(arrayY, arrayY.length);
		
		Matrix diff = matriceX.minus(matriceY);	
		
		// Shapes: M is numSaldi × k, V is k × k and diff is k × 1, so A is numSaldi × 1. If V is
		// not sized to the weight arrays, Jama throws on the product.
		Matrix matriceA = matriceM.times(varCovMatrixM).times(diff).times(1 / tev);
        Matrix matriceB = matriceM.times(varCovMatrixM).times(matriceY).times(1 / tev);
        
		double[] omegaArr = calcolaOmega();
		Matrix omega = new Matrix(omegaArr, omegaArr.length);
        
		// W = A - B + omega, each of them numSaldi × 1.
		return matriceA.minus(matriceB).plus(omega);
		
	}

	private double calcolaTEV() throws RiskEngineException {
		
		Matrix matriceX = new Matrix(arrayX, arrayX.length);
		
		Matrix matriceY = new Matrix(arrayY, arrayY.length);
		
		double[][] varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();
		
		Matrix varCovMatrixM = new Matrix(varCovMatrix);
		
		Matrix diff = matriceX.minus(matriceY);	

		// TEV = sqrt((x - y)' * V * (x - y))
		return Math.sqrt(diff.transpose().times(varCovMatrixM).times(diff).get(0, 0));
	}

	private Matrix calcolaM() {

		int numAssetClassPerMappatura = GestoreAssetType.getInstance().getAssetTypeRealiCodeList().size();
		
		// The row count always ends up as the size of the asset-type mapping list; a mismatch with
		// the model weights is only logged.
		int numAssetClass = numAssetClassPerMappatura != numAsset ? numAsset : numAssetClassPerMappatura;
		
		//Se numeri diversi
		if(numAssetClassPerMappatura != numAssetClass) {
			LOGGER.debug("numero asset class modello in richiesta diverso da numero asset class per calcolo mappatura (" + numAssetClassPerMappatura + ", " + numAssetClass + ")");
			numAssetClass = numAssetClassPerMappatura;
		}

		//Tabella dove ogni riga e un asset class
		//e ogni colonna é un Saldo del PtF
		
		double[][] matriceMt = new double[numAssetClass][numSaldi];
		double column[];
		
		int i = 0;
		// Column i holds holding i's asset-class weights, so after the transpose, row i of M
		// matches position i in getSaldi(), which is the order calcolaCtev walks. Each saldo must
		// be a SaldoSuitability, and its weight array must be no longer than numAssetClass.
		for (Saldo saldo : ptfTest.getSaldi()) {
			column = calcolaMappaturaTitolo((SaldoSuitability) saldo);
			
			for (int j = 0; j < column.length; j++) {
				matriceMt[j][i] = column[j];
			}
			i++;
		}
		return new Matrix(matriceMt).transpose();
	}
	
		private double[] calcolaOmega() throws RiskEngineException {
			// Every entry gets the same value, computed from arrayY and V and divided by tev. This
			// method is only reached when tev is non-zero.
			double[] omega = new double[numSaldi];
			for (int i = 0; i < omega.length; i++)
				omega[i] = GestoreAssetAllocationPPE.getInstance().prodottoArrayMatriceArrayTrasposto(arrayY, GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali()) / tev;

			return omega;
		}

	private double[] calcolaMappaturaTitolo(SaldoSuitability saldoPerMappatura) {

		// Wraps the single holding in its own portfolio so the asset-allocation builder returns
		// that holding's weights by asset class.
		PtfIsr ptf = new PtfIsr();

		ptf.add(saldoPerMappatura);
		
		AssetAllocation aaLineaOpt = GestoreAssetAllocationPPEAbstract.getInstance().creaAssetAllocationPAAPerPtf(ptf);
		
		return aaLineaOpt.getPesiArrayPerCalcoloAderenza();
	}

	public double calcolaCtev(SaldoSuitability ss) throws RiskEngineException {
		if (EngineUtils.areEqual(this.ctvTotalePtf, 0.0) || matriceW == null) {
			return 0;
		}

		// i follows the same iteration order used to build M. The first holding whose code matches
		// case-insensitively is used, and an unknown code gives 0. For example, a holding worth
		// 25,000 in a 100,000 portfolio returns 0.25 × W[i].
		int i = 0;
		for (Saldo saldo : ptfTest.getSaldi()) {
			if (((SaldoSuitability) saldo).getCodiceCompleto().equalsIgnoreCase(ss.getCodiceCompleto())) {
				double ctvSaldoPerc = saldo.getCtv() / ctvTotalePtf;
				return ctvSaldoPerc * matriceW.get(i,0);
			}
			i++;
		}

		return 0;
	}
}
