package eltavan.riskEngine.suitabilityEngine.model.governance.impl;

import java.util.Comparator;

import eltavan.riskEngine.suitabilityEngine.model.governance.ProfiloTolleranzaI;

/** Ordina i profili di tolleranza per indice crescente: l'ultimo e' il piu' rischioso. */
public class ProfiloTolleranzaComparator implements Comparator<ProfiloTolleranzaI> {

	public int compare(ProfiloTolleranzaI p1, ProfiloTolleranzaI p2) {
		return Integer.compare(p1.getIndice(), p2.getIndice());
	}
}
