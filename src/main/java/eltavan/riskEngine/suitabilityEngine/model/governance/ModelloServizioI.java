package eltavan.riskEngine.suitabilityEngine.model.governance;

/** Un modello di servizio configurato nei parametri di suitability. */
public interface ModelloServizioI {
}
