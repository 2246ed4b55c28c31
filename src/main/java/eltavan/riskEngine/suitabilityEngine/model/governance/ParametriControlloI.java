package eltavan.riskEngine.suitabilityEngine.model.governance;

/** Configurazione di un controllo di suitability per una banca. */
public interface ParametriControlloI {

	String getCodice();

	/** Vero se per il controllo e' abilitata la logica migliorativa. */
	boolean isMigliorativoAbilitato();
}
