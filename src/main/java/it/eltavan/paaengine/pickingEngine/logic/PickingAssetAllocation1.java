package it.eltavan.paaengine.pickingEngine.logic;

import it.eltavan.paaengine.pickingEngine.model.SessionePickingType;

import java.util.List;

/**
 * Picking asset allocation del cliente 1: il motore Uryasev con in piu' il numero massimo di
 * titoli LOAD allocabili (getMaxTitoliLoad, -1 = nessun limite).
 */
public class PickingAssetAllocation1 extends PickingUryasev {

	@Override
	protected void aggiungiLimitiConteggio(SessionePickingType sp, double[] lo, List<LimiteConteggio> limiti) {
		super.aggiungiLimitiConteggio(sp, lo, limiti);
		if (sp.getMaxTitoliLoad() < 0)
			return;
		boolean[] load = new boolean[lo.length];
		for (int i = 0; i < lo.length; i++)
			load[i] = sp.getListaTitoli().get(i) != null && sp.getListaTitoli().get(i).isTitoloLoad();
		limiti.add(new LimiteConteggio(load, sp.getMaxTitoliLoad()));
	}
}
