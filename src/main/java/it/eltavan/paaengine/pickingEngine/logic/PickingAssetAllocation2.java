package it.eltavan.paaengine.pickingEngine.logic;

import it.eltavan.paaengine.pickingEngine.model.SessionePickingType;

import org.ojalgo.optimisation.Expression;

/**
 * Picking asset allocation del cliente 2: il motore Uryasev con in piu' il numero massimo di nuove
 * posizioni (titoli senza peso in mantengo) oltre a quelle gia' detenute (getNumeroMaxDelta), quando il
 * numero massimo di prodotti e' impostato.
 */
public class PickingAssetAllocation2 extends PickingUryasev {

	@Override
	protected boolean richiedeInteri(SessionePickingType sp) {
		return sp.getMaxNumeroProdotti() > 0;
	}

	@Override
	protected void aggiungiVincoliCliente(Modello md) {
		if (!md.intero || md.sp.getMaxNumeroProdotti() <= 0)
			return;
		Expression nuovi = md.modello.addExpression("nuovePosizioni").upper(Math.max(md.sp.getNumeroMaxDelta(), 0));
		for (int i = 0; i < md.z.length; i++)
			if (md.z[i] != null && md.lo[i] == 0 && md.sp.getListaTitoli().get(i).getPesoMantengo() <= 0)
				nuovi.set(md.z[i], 1);
	}
}
