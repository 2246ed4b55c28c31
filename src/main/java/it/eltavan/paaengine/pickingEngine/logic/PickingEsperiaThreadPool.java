/*
 * Picks the engine each session runs on the shared pool: when the parameters name "uryasev" in any
 * case, PickingUryasev; otherwise PickingQuadratico set to that algorithm.
 */
package it.eltavan.paaengine.pickingEngine.logic;

import it.eltavan.paaengine.pickingEngine.model.PickingEngineInterface;
import it.eltavan.paaengine.pickingEngine.model.SessionePickingType;

/**
 * Pool delle sessioni Esperia: il motore e' scelto dall'algoritmo dei parametri della sessione
 * ("uryasev" = PickingUryasev, altrimenti PickingQuadratico con quell'algoritmo).
 */
public class PickingEsperiaThreadPool extends PickingEngineThreadPool {

	/**
	 * Separate from the base class's instance, so this pool is its own singleton and needs its own
	 * init call.
	 */
	private static PickingEsperiaThreadPool instance;

	protected PickingEsperiaThreadPool() {
	}

	public static synchronized PickingEngineThreadPool getInstance() {
		if (instance == null)
			instance = new PickingEsperiaThreadPool();
		return instance;
	}

	@Override
	protected PickingEngineInterface creaMotore(SessionePickingType sp) {
		// Missing parameters give a null algorithm, which PickingQuadratico reports as optimizer
		// "QP".
		String algoritmo = sp.getParam() != null ? sp.getParam().getAlgoritmoPicking() : null;
		if ("uryasev".equalsIgnoreCase(algoritmo))
			return new PickingUryasev();
		PickingQuadratico motore = new PickingQuadratico();
		motore.setTipoOttimizzazione(algoritmo);
		return motore;
	}
}
