package eltavan.riskEngine.ppe.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Titolo del picking con l'elenco dei codici dei suoi sostitutivi (lista vuota alla creazione).
 */
public class TitoloPickingSostitutivi
{
	private String codice;
	private List<String> titoliSostitutivi = new ArrayList<String>();

	public String getCodice() {
		return codice;
	}
	public void setCodice(String codice) {
		this.codice = codice;
	}
	public List<String> getTitoliSostitutivi() {
		return titoliSostitutivi;
	}
}
