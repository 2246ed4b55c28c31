package it.eltavan.paaengine.logic;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;
import it.eltavan.paaengine.model.impl.AssetAllocation;
import it.eltavan.paaengine.model.impl.ParametriProdotto;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

import Jama.Matrix;

/**
 * Adherence between allocations. The real returns come from importPath + rendimentiFile (header
 * DATA;&lt;asset type codes&gt;, one row per observation) and form a matrix with one row per real
 * asset type (GestoreAssetType order; a type absent from the file gets zero returns) and one
 * column per observation. With d = wa - wb (weights from getPesiArrayPerCalcoloAderenza) and the
 * covariance S: TEV = sqrt(d'Sd); adherence = max(0, 1 - d'Sd / (L c)), or the arc-tangent form
 * 1 - (2/pi) atan(d'Sd / (L c)) when calcolaAderenzaArcoTangente is set, with L the limit (the
 * model variance wb'Swb when none is passed) and c = coeffMoltiplicatoreFloorAderenza.
 */
public class GestoreAderenza {

	private static final Logger LOGGER = Logger.getLogger(GestoreAderenza.class);

	private static volatile GestoreAderenza instance;

	private final double[][] matriceDeiRendimentiReali;
	private final double[][] matriceVarCovDeiRendimentiReali;

	private GestoreAderenza() {
		List codici = GestoreAssetType.getInstance().getAssetTypeRealiCodeList();
		String[][] righe = Util.leggiFile(PAAEngineVariablesI.rendimentiFile.getValue());
		int osservazioni = righe != null && righe.length > 0 ? righe.length - 1 : 0;
		matriceDeiRendimentiReali = new double[codici.size()][osservazioni];
		for (int i = 0; i < codici.size(); i++) {
			int colonna = righe != null && righe.length > 0 ? Arrays.asList(righe[0]).indexOf(codici.get(i)) : -1;
			if (colonna < 0) {
				LOGGER.warn("Rendimenti assenti per l'asset type " + codici.get(i));
				continue;
			}
			for (int t = 0; t < osservazioni; t++) {
				matriceDeiRendimentiReali[i][t] = Double.parseDouble(righe[t + 1][colonna].trim());
			}
		}
		matriceVarCovDeiRendimentiReali = covarianza(matriceDeiRendimentiReali);
	}

	public static GestoreAderenza getInstance() {
		if (instance == null) {
			synchronized (GestoreAderenza.class) {
				if (instance == null) {
					instance = new GestoreAderenza();
				}
			}
		}
		return instance;
	}

	private double[][] covarianza(double[][] rendimenti) {
		return getVarianzaCovarianzaMatrix(subArrayToMatrix(getVettoreMedie(rendimenti), rendimenti));
	}

	/** @return the real returns: one row per real asset type, one column per observation */
	public double[][] getMatriceDeiRendimentiReali() {
		return matriceDeiRendimentiReali;
	}

	/** @return the mean of each row */
	public double[] getVettoreMedie(double[][] matrice) {
		double[] medie = new double[matrice.length];
		for (int i = 0; i < matrice.length; i++) {
			for (double v : matrice[i]) {
				medie[i] += v;
			}
			medie[i] = matrice[i].length > 0 ? medie[i] / matrice[i].length : 0d;
		}
		return medie;
	}

	/** @return the matrix with each row's mean subtracted */
	public double[][] subArrayToMatrix(double[] medie, double[][] matrice) {
		double[][] scarti = new double[matrice.length][];
		for (int i = 0; i < matrice.length; i++) {
			scarti[i] = new double[matrice[i].length];
			for (int t = 0; t < matrice[i].length; t++) {
				scarti[i][t] = matrice[i][t] - medie[i];
			}
		}
		return scarti;
	}

	/**
	 * @param scarti demeaned rows (n x T)
	 * @return the n x n sample covariance D D' / (T - 1) (zero when T &lt; 2)
	 */
	public double[][] getVarianzaCovarianzaMatrix(double[][] scarti) {
		int n = scarti.length;
		int osservazioni = n > 0 ? scarti[0].length : 0;
		if (osservazioni < 2) {
			return new double[n][n];
		}
		Matrix d = new Matrix(scarti);
		return d.times(d.transpose()).times(1d / (osservazioni - 1)).getArray();
	}

	/** @return the covariance of the real returns, computed once */
	public double[][] getMatriceVarCovDeiRendimentiReali() {
		return matriceVarCovDeiRendimentiReali;
	}

	private static Matrix vettore(AssetAllocation aa) {
		return new Matrix(aa.getPesiArrayPerCalcoloAderenza(), aa.getPesiArrayPerCalcoloAderenza().length);
	}

	private static double formaQuadratica(Matrix x, Matrix y, double[][] varCov) {
		Matrix s = varCov != null ? new Matrix(varCov) : Matrix.identity(x.getRowDimension(), x.getRowDimension());
		return x.transpose().times(s).times(y).get(0, 0);
	}

	/** @return sqrt(d'Sd), d = wa - wb; a null matrix stands for the identity */
	public double getTev(AssetAllocation a, AssetAllocation b, double[][] varCov) {
		Matrix d = vettore(a).minus(vettore(b));
		return Math.sqrt(Math.max(0d, formaQuadratica(d, d, varCov)));
	}

	private static double aderenza(double tevQuadro, double limite, boolean arcoTangente) {
		if (tevQuadro <= 0d) {
			return 1d;
		}
		double denominatore = limite * PAAEngineVariablesI.coeffMoltiplicatoreFloorAderenza.doubleValue();
		if (!(denominatore > 0d)) {
			return 0d;
		}
		if (arcoTangente) {
			return 1d - 2d / Math.PI * Math.atan(tevQuadro / denominatore);
		}
		return Math.max(0d, 1d - tevQuadro / denominatore);
	}

	/**
	 * Adherence of a to the model b: linear, or arc-tangent when calcolaAderenzaArcoTangente is
	 * set.
	 *
	 * @param varCov covariance (null = identity)
	 * @param varCovLimite covariance for the model variance used when limite is null (null =
	 *            varCov)
	 * @param limite limit L, null for the model variance wb'Swb
	 */
	public double getAderenzaCorr(AssetAllocation a, AssetAllocation b, double[][] varCov, double[][] varCovLimite, Double limite) {
		Matrix d = vettore(a).minus(vettore(b));
		Matrix wb = vettore(b);
		double l = limite != null ? limite.doubleValue() : formaQuadratica(wb, wb, varCovLimite != null ? varCovLimite : varCov);
		return aderenza(formaQuadratica(d, d, varCov), l, PAAEngineVariablesI.calcolaAderenzaArcoTangente);
	}

	/**
	 * Differentiable adherence: always the arc-tangent form, same arguments as getAderenzaCorr.
	 */
	public double getAderenzaDerivabileConLimite(AssetAllocation a, AssetAllocation b, double[][] varCov, Double limite) {
		Matrix d = vettore(a).minus(vettore(b));
		Matrix wb = vettore(b);
		double l = limite != null ? limite.doubleValue() : formaQuadratica(wb, wb, varCov);
		return aderenza(formaQuadratica(d, d, varCov), l, true);
	}

	/**
	 * Alignment index: correlation of the two allocations under the real covariance,
	 * wa'Swb / sqrt(wa'Swa wb'Swb); NaN when either has no real exposure.
	 */
	public double getIndiceAllineamento(AssetAllocation picking, AssetAllocation modello) {
		Matrix wa = vettore(picking);
		Matrix wb = vettore(modello);
		double[][] s = matriceVarCovDeiRendimentiReali;
		return formaQuadratica(wa, wb, s) / Math.sqrt(formaQuadratica(wa, wa, s) * formaQuadratica(wb, wb, s));
	}

	/**
	 * Ex-ante TEV of one product against the model, with the covariance of the last numScenari
	 * observations (all when null or larger). NaN when the product is not mapped or fewer than
	 * two observations are used.
	 */
	public double getTevFull(ParametriProdotto pp, AssetAllocation modello, Integer numScenari) {
		AssetAllocation aa = pp != null ? GestoreMappatura.getInstance().getAATitolo(pp.getChiavePerMappatura(), false) : null;
		int osservazioni = matriceDeiRendimentiReali.length > 0 ? matriceDeiRendimentiReali[0].length : 0;
		int n = numScenari != null ? Math.min(numScenari.intValue(), osservazioni) : osservazioni;
		if (aa == null || n < 2) {
			return Double.NaN;
		}
		double[][] scenari = new double[matriceDeiRendimentiReali.length][];
		for (int i = 0; i < scenari.length; i++) {
			scenari[i] = Arrays.copyOfRange(matriceDeiRendimentiReali[i], osservazioni - n, osservazioni);
		}
		return getTev(aa, modello, covarianza(scenari));
	}
}
