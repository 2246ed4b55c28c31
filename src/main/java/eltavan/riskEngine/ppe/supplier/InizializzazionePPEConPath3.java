/*
 * Sets up path 3: init() hands the GestoreRischio singleton to the GestoreFeed singleton, then
 * runs InizializzazioneSuitabilityDaFileConPath3, so the feed already holds it when the
 * suitability step starts.
 */
package eltavan.riskEngine.ppe.supplier;

import it.eltavan.paaengine.logic.GestoreFeed;

import eltavan.riskEngine.InizializzatoreModuloI;
import eltavan.riskEngine.rischio.supplier.GestoreRischio;
import eltavan.riskEngine.suitabilityEngine.supplier.InizializzazioneSuitabilityDaFileConPath3;

public class InizializzazionePPEConPath3 implements InizializzatoreModuloI  {

	public void init(){
		GestoreRischio rischio = GestoreRischio.getInstance();
		GestoreFeed.getInstance().setRischio(rischio);
		
		// inizializzo il modulo suitability
		(new InizializzazioneSuitabilityDaFileConPath3()).init();
		
	}	
	
}
