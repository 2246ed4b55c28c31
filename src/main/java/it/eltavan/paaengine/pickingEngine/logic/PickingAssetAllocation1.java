package it.eltavan.paaengine.pickingEngine.logic;

import it.eltavan.paaengine.pickingEngine.model.SessionePickingType;

import org.ojalgo.optimisation.Expression;

/**
 * Picking asset allocation del cliente 1: il motore Uryasev con in piu' il numero massimo di
 * titoli LOAD allocabili (getMaxTitoliLoad, -1 = nessun limite).
 */
public class PickingAssetAllocation1 extends PickingUryasev {

	@Override
	protected boolean richiedeInteri(SessionePickingType sp) {
		return sp.getMaxTitoliLoad() >= 0;
	}

	@Override
	protected void aggiungiVincoliCliente(Modello md) {
		if (!md.intero || md.sp.getMaxTitoliLoad() < 0)
			return;
		Expression load = md.modello.addExpression("titoliLoad").upper(md.sp.getMaxTitoliLoad());
		for (int i = 0; i < md.z.length; i++)
			if (md.z[i] != null && md.sp.getListaTitoli().get(i).isTitoloLoad())
				load.set(md.z[i], 1);
	}
}
