package it.eltavan.paaengine.messaggio;

/**
 * Body of a PAA message: the request and its answer.
 */
public interface BodyMessaggioType {

	RichiestaType getRichiesta();

	void setRichiesta(RichiestaType richiesta);

	RispostaType getRisposta();

	void setRisposta(RispostaType risposta);
}
