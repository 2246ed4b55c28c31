package eltavan.riskEngine.suitabilityEngine.model.governance;

/** Parametri di catalogo di un titolo per la suitability. */
public interface ParametriCatalogoSuitabilityI {

	String getComplessita();
}
