package eltavan.riskEngine.ppe.supplier;

import it.eltavan.paaengine.logic.GestoreFeed;

import eltavan.riskEngine.InizializzatoreModuloI;
import eltavan.riskEngine.rischio.supplier.GestoreRischio;
import eltavan.riskEngine.suitabilityEngine.supplier.InizializzazioneSuitabilityDaFileConPath;

/**
 * Classe che provvede all'inizializzazione e ad inserire il gestore di rischio nel feed.
 */
public class InizializzazionePPEConPath implements InizializzatoreModuloI {
	
	/**
	 * Metodo che si occupa dell'inizializzazione 
	 */
	public void init(){
		//compongo il gestore del rischio
		GestoreRischio rischio = GestoreRischio.getInstance();
		//setto il rischio nel feed
		GestoreFeed.getInstance().setRischio(rischio);
		// Same as InizializzazionePPE, but the suitability parameters are loaded by the path-based
		// initializer.
		new InizializzazioneSuitabilityDaFileConPath().init();
	}
	
}
