package eltavan.riskEngine.suitabilityEngine.model.governance;

/** Una classe di complessita' dei titoli. */
public interface ComplessitaTitoloI {

	String getCodice();
}
