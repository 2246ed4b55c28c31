/*
 * Holds a message body's request and answer. Both start null and are set independently, so readers
 * must check for null before going into either part.
 */
package it.eltavan.paaengine.messaggio.impl;

import it.eltavan.paaengine.messaggio.BodyMessaggioType;
import it.eltavan.paaengine.messaggio.RichiestaType;
import it.eltavan.paaengine.messaggio.RispostaType;

/**
 * Bean of BodyMessaggioType.
 */
public class BodyMessaggioTypeImpl implements BodyMessaggioType {

	private RichiestaType richiesta;
	private RispostaType risposta;

	public RichiestaType getRichiesta() {
		return richiesta;
	}

	public void setRichiesta(RichiestaType richiesta) {
		this.richiesta = richiesta;
	}

	public RispostaType getRisposta() {
		return risposta;
	}

	public void setRisposta(RispostaType risposta) {
		this.risposta = risposta;
	}
}
