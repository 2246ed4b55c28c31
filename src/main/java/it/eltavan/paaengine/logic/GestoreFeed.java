package it.eltavan.paaengine.logic;

import eltavan.riskEngine.rischio.supplier.GestoreRischio;

/**
 * Holds the risk manager that feeds the PAA engine with the risk data of the titles.
 */
public class GestoreFeed {

	private static volatile GestoreFeed instance;

	private GestoreRischio rischio;

	private GestoreFeed() {
	}

	public static GestoreFeed getInstance() {
		if (instance == null) {
			synchronized (GestoreFeed.class) {
				if (instance == null) {
					instance = new GestoreFeed();
				}
			}
		}
		return instance;
	}

	/** @return the registered risk manager, or the global one when none is registered */
	public GestoreRischio getRischio() {
		return rischio != null ? rischio : GestoreRischio.getInstance();
	}

	public void setRischio(GestoreRischio rischio) {
		this.rischio = rischio;
	}
}
