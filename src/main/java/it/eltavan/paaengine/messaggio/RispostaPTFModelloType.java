package it.eltavan.paaengine.messaggio;

/**
 * Answer to a model-portfolio request.
 */
public interface RispostaPTFModelloType {

	SoluzioniType getSoluzioni();

	void setSoluzioni(SoluzioniType soluzioni);
}
