package it.eltavan.paaengine.logic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import it.eltavan.paaengine.model.impl.AssetAllocation;

import org.junit.Test;

/**
 * TEV and adherence against hand-worked values.
 */
public class GestoreAderenzaTest {

	private static final int MNEU = 0, OBGVEUML = 2, AZEU = 8;

	/** Diagonal covariance plus cov(MNEU, OBGVEUML) = 0.0001. */
	private static double[][] varCov() {
		double[][] s = new double[12][12];
		for (int i = 0; i < 12; i++) {
			s[i][i] = 0.001;
		}
		s[MNEU][MNEU] = 0.0001;
		s[OBGVEUML][OBGVEUML] = 0.0004;
		s[AZEU][AZEU] = 0.0025;
		s[MNEU][OBGVEUML] = s[OBGVEUML][MNEU] = 0.0001;
		return s;
	}

	private static AssetAllocation aa(Object... codiciPesi) {
		AssetAllocation aa = new AssetAllocation();
		for (int i = 0; i < codiciPesi.length; i += 2) {
			aa.add((String) codiciPesi[i], (Double) codiciPesi[i + 1]);
		}
		return aa;
	}

	@Test
	public void tevEAderenza() {
		GestoreAderenza ga = GestoreAderenza.getInstance();
		AssetAllocation a = aa("MNEU", 0.5, "AZEU", 0.5);
		AssetAllocation b = aa("MNEU", 0.2, "OBGVEUML", 0.3, "AZEU", 0.5);
		// d = (+0.3 MNEU, -0.3 OBGVEUML): d'Sd = .09*.0001 + .09*.0004 - 2*.09*.0001 = 0.000027
		assertEquals(Math.sqrt(0.000027), ga.getTev(a, b, varCov()), 1e-12);
		assertEquals(1 - 0.27, ga.getAderenzaCorr(a, b, varCov(), null, 0.0001), 1e-12);
		// no limit: the model variance b'Sb = .04*.0001 + .09*.0004 + .25*.0025 + 2*.06*.0001 = 0.000677
		assertEquals(1 - 0.000027 / 0.000677, ga.getAderenzaCorr(a, b, varCov(), null, null), 1e-12);
		// d'Sd beyond the limit: floored at 0
		assertEquals(0, ga.getAderenzaCorr(a, b, varCov(), null, 0.00001), 0);
		// arc-tangent form at d'Sd = L: 1 - (2/pi) atan(1) = 0.5
		assertEquals(0.5, ga.getAderenzaDerivabileConLimite(a, b, varCov(), 0.000027), 1e-12);
	}

	@Test
	public void covarianzaDeiRendimentiDemediati() {
		GestoreAderenza ga = GestoreAderenza.getInstance();
		double[][] r = { { 1, 2, 3 }, { 2, 4, 9 } };
		// demeaned rows (-1, 0, 1) and (-3, -1, 4), divisor T - 1 = 2
		double[][] s = ga.getVarianzaCovarianzaMatrix(ga.subArrayToMatrix(ga.getVettoreMedie(r), r));
		assertArrayEquals(new double[] { 1, 3.5 }, s[0], 1e-12);
		assertArrayEquals(new double[] { 3.5, 13 }, s[1], 1e-12);
		// shipped returns: one row per real asset type
		assertEquals(12, ga.getMatriceDeiRendimentiReali().length);
		assertEquals(12, ga.getMatriceVarCovDeiRendimentiReali()[0].length);
	}
}
