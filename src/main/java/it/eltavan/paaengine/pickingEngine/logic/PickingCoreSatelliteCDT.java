package it.eltavan.paaengine.pickingEngine.logic;

import it.eltavan.paaengine.pickingEngine.model.TitoloType;

/**
 * Picking core-satellite del cliente 8: ogni titolo del dominio non gia' detenuto e' allocato
 * almeno per la sua percentuale minima; nessun limite al numero di titoli; i pesi restanti
 * seguono il tracking error rispetto al portafoglio modello.
 */
public class PickingCoreSatelliteCDT extends PickingQuadratico {

	@Override
	protected boolean conteggi() {
		return false;
	}

	@Override
	protected void aggiungiVincoliCliente(Modello md) {
		for (int i = 0; i < md.w.length; i++) {
			TitoloType t = md.sp.getListaTitoli().get(i);
			if (t == null || md.hi[i] <= 0 || md.lo[i] > 0 || t.getPesoMantengo() > 0)
				continue;
			double minimo = Math.max(Math.max(t.getPercMinimaAllocazione(), md.sp.getPercMinimaAllocazione()), PESO_MINIMO_POSIZIONE);
			md.modello.addExpression("satellite" + i).lower(Math.min(minimo, md.hi[i])).set(md.w[i], 1);
		}
	}
}
