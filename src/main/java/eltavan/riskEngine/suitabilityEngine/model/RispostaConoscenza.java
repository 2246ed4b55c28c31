/*
 * Holds one answer to a knowledge questionnaire question, keyed by a code fixed at construction;
 * only the answer text can change afterwards.
 */
package eltavan.riskEngine.suitabilityEngine.model;

/**
 * Risposta a una domanda del questionario di conoscenza.
 */
public class RispostaConoscenza {

	private String codice;
	private String risposta;

	public RispostaConoscenza(String codice, String risposta) {
		this.codice = codice;
		this.risposta = risposta;
	}

	public String getCodice() {
		return codice;
	}

	public String getRisposta() {
		return risposta;
	}

	public void setRisposta(String risposta) {
		this.risposta = risposta;
	}
}
