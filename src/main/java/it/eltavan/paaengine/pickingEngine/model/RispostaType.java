package it.eltavan.paaengine.pickingEngine.model;

/**
 * Risposta del motore di picking.
 */
public interface RispostaType {

	Status getStatus();
}
