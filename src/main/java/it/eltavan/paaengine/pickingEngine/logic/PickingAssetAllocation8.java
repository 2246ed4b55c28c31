package it.eltavan.paaengine.pickingEngine.logic;

import it.eltavan.paaengine.pickingEngine.model.SessionePickingType;

import java.util.List;

/**
 * Picking asset allocation del cliente 8: il motore Uryasev con in piu' il numero massimo di nuove
 * posizioni (titoli senza peso in mantengo) oltre a quelle gia' detenute (getNumeroMaxDelta),
 * quando il numero massimo di prodotti e' impostato.
 */
public class PickingAssetAllocation8 extends PickingUryasev {

	@Override
	protected void aggiungiLimitiConteggio(SessionePickingType sp, double[] lo, List<LimiteConteggio> limiti) {
		super.aggiungiLimitiConteggio(sp, lo, limiti);
		if (sp.getMaxNumeroProdotti() <= 0)
			return;
		boolean[] nuovi = new boolean[lo.length];
		for (int i = 0; i < lo.length; i++)
			nuovi[i] = sp.getListaTitoli().get(i) != null && lo[i] == 0 && sp.getListaTitoli().get(i).getPesoMantengo() <= 0;
		limiti.add(new LimiteConteggio(nuovi, Math.max(sp.getNumeroMaxDelta(), 0)));
	}
}
