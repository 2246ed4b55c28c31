/*
 * Prepares the picking engine. It builds a matrix according to the configured asset-allocation
 * metric, gathers engine settings and shared singletons into a configuration map, and passes both,
 * with the asset types, to either a single GestorePicking or a PickingEngineThreadPool. Both
 * initialisers build the same map, so a new setting must be added to each.
 */
package eltavan.riskEngine.ppe.supplier;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;
import it.eltavan.paaengine.logic.GestoreAderenza;
import it.eltavan.paaengine.logic.GestoreMappatura;
import it.eltavan.paaengine.pickingEngine.logic.GestorePicking;
import it.eltavan.paaengine.pickingEngine.logic.PickingEngineThreadPool;
import it.eltavan.paaengine.pickingEngine.model.PickingException;

import java.util.HashMap;

import eltavan.riskEngine.isr.supplier.GestoreIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.rischio.supplier.GestoreRischio;

public class GestorePickingEngine {
	/**
	 * Set only after an init call returns normally; a PickingException leaves it unchanged.
	 */
	private static boolean isGestorePickingInitialized = false;
	
	public static double[][] getMatriceVarianzaCovarianza() {
		// Metric 0 gives a variance-covariance matrix of the real returns and metric 1 an identity
		// matrix. Any other value gives null, which is passed to init as it is.
		int metrica = PPEVariablesI.METRICA_ASSETALLOCATION.intValue();
		GestoreAderenza ga = GestoreAderenza.getInstance();
		double[][] matriceRendimenti = ga.getMatriceDeiRendimentiReali();
		// metrica 0: varianza-covarianza dei rendimenti reali
		if (metrica == 0) {
			double[] vettoreMedie = ga.getVettoreMedie(matriceRendimenti);
			// The mean vector and the returns go through subArrayToMatrix before the
			// variance-covariance is computed.
			return ga.getVarianzaCovarianzaMatrix(ga.subArrayToMatrix(vettoreMedie, matriceRendimenti));
		// metrica 1: matrice identita'
		} else if (metrica == 1) {
			// The size is the number of rows of the returns matrix, so 4 rows give a 4×4 matrix
			// with ones on the diagonal and zeros elsewhere.
			int dim = matriceRendimenti.length;
			double[][] id = new double[dim][dim];
			
			for (int i = 0; i < dim; i++) {
				id[i][i] = 1;
			}
			return id;
		}
		return null;
	}
	
	public void initGestorePicking(GestorePicking gp, String[] assetTypeArray) throws PickingException {
		// Called before the matrix is built so that the risk singleton exists first; the same
		// instance is also put into the map below.
		GestoreRischio.getInstance();
		double[][] varCov = getMatriceVarianzaCovarianza();
		HashMap conf = new HashMap();
		conf.put("PYTHONPATH", PPEVariablesI.pythonPathUryasev.getValue());
		conf.put("logPath", PPEVariablesI.logPathUryasev.getValue());
		conf.put("percentile", PPEVariablesI.percentileUryasev.doubleValue());
		conf.put("numScenari", PPEVariablesI.numScenariUryasev.intValue());
		conf.put("gestoreMappatura", GestoreMappatura.getInstance());
		conf.put("gestoreRischio", GestoreRischio.getInstance());
		conf.put("gestoreRischioISR", GestoreIsr.getInstance());
		
		// The two values are joined with no separator, so the import path must end with one.
		conf.put("storagePath", PAAEngineVariablesI.importPath.getValue()+PAAEngineVariablesI.assetTypeMapFile.getValue());
		conf.put("correzioneAderenza2Fase", PPEVariablesI.CORREZIONE_ADERENZA_2_FASE.getValue());
		conf.put("unitaMisuraCredito", PPEVariablesI.UNITA_MISURA_CREDITO.getValue());
		conf.put("applicaLottoCommerciale", PPEVariablesI.APPLICA_LOTTO_COMMERCIALE.intValue());
		conf.put("tipoPrimoVincoloBisezione", PPEVariablesI.TIPO_PRIMO_VINCOLO_BISEZIONE.intValue());
		conf.put("moltiplicatoreTevFase2", PPEVariablesI.moltiplicatoreTevFase2.doubleValue());

		gp.init(varCov, assetTypeArray, conf);
		isGestorePickingInitialized = true;
		
	}
	
	public void initGestorePicking(PickingEngineThreadPool tp, String[] assetTypeArray) throws PickingException {
		GestoreRischio.getInstance();
		double[][] varCov = getMatriceVarianzaCovarianza();
		HashMap conf = new HashMap();
		conf.put("PYTHONPATH", PPEVariablesI.pythonPathUryasev.getValue());
		conf.put("logPath", PPEVariablesI.logPathUryasev.getValue());
		conf.put("percentile", PPEVariablesI.percentileUryasev.doubleValue());
		conf.put("numScenari", PPEVariablesI.numScenariUryasev.intValue());
		conf.put("gestoreMappatura", GestoreMappatura.getInstance());
		conf.put("gestoreRischio", GestoreRischio.getInstance());
		conf.put("gestoreRischioISR", GestoreIsr.getInstance());
		
		conf.put("storagePath", PAAEngineVariablesI.importPath.getValue()+PAAEngineVariablesI.assetTypeMapFile.getValue());
		conf.put("correzioneAderenza2Fase", PPEVariablesI.CORREZIONE_ADERENZA_2_FASE.getValue());
		conf.put("unitaMisuraCredito", PPEVariablesI.UNITA_MISURA_CREDITO.getValue());
		conf.put("applicaLottoCommerciale", PPEVariablesI.APPLICA_LOTTO_COMMERCIALE.intValue());
		conf.put("tipoPrimoVincoloBisezione", PPEVariablesI.TIPO_PRIMO_VINCOLO_BISEZIONE.intValue());
		conf.put("moltiplicatoreTevFase2", PPEVariablesI.moltiplicatoreTevFase2.doubleValue());

		// The pool size comes from NUM_THREAD_PYTHON; the other arguments match the single-engine
		// overload.
		tp.init(PPEVariablesI.NUM_THREAD_PYTHON.intValue(), varCov, assetTypeArray, conf);
		isGestorePickingInitialized = true;
	}
	
}
