package eltavan.riskEngine.ppe.supplier;

import it.eltavan.paaengine.logic.GestoreFeed;

import eltavan.riskEngine.InizializzatoreModuloI;
import eltavan.riskEngine.rischio.supplier.GestoreRischio;
import eltavan.riskEngine.suitabilityEngine.supplier.InizializzazioneSuitabilityDaFile;

/**
 * Classe che provvede all'inizializzazione e ad inserire il gestore di rischio nel feed
 */
public class InizializzazionePPE implements InizializzatoreModuloI {
	
	/**
	 * Metodo che si occupa dell'inizializzazione 
	 */
	public void init(){
		// Registers the risk manager on the feed, then loads suitability parameters from file.
		GestoreRischio rischio = GestoreRischio.getInstance();
		GestoreFeed.getInstance().setRischio(rischio);
		new InizializzazioneSuitabilityDaFile().init();
	}
	
}
