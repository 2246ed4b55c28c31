/*
 * Carries the descriptive data of one strategy entry, from code, description and priority to
 * company, maximum age, product and policy branch; it has only getters and setters, with no
 * validation or derived values.
 */
package eltavan.riskEngine.ppe.model;

public class StrategiaRichiesta60 {

	private String codice;
	private String descrizione;
	/**
	 * Defaults to 0 until set; this class applies no ordering by it.
	 */
	private int priorita;
	private String segmento;
	private String codiceCompagnia;
	/**
	 * Also defaults to 0 when never set, which a caller cannot tell apart from an explicit 0.
	 */
	private int etaMassima;
	/**
	 * Held as a String, not a boolean.
	 */
	private String strategiaDedicataProdotto;
	private String codiceProdotto;
	private String ramoPolizza;

	public String getCodice() {
		return codice;
	}
	
	public void setCodice(String codice) {
		this.codice = codice;
	}

	public String getDescrizione() {
		return descrizione;
	}
	
	public void setDescrizione(String descrizione) {
		this.descrizione = descrizione;
	}

	public int getPriorita() {
		return priorita;
	}

	public void setPriorita(int priorita) {
		this.priorita = priorita;
	}

	public void setCodiceCompagnia(String codiceCompagnia) {
		this.codiceCompagnia = codiceCompagnia;
	}
	
	public String getCodiceCompagnia() {
		return codiceCompagnia;
	}

	public void setEtaMassima(int etaMassima) {
		this.etaMassima = etaMassima;
	}
	
	public int getEtaMassima() {
		return etaMassima;
	}

	public void setStrategiaDedicataProdotto(String strategiaDedicataProdotto) {
		this.strategiaDedicataProdotto = strategiaDedicataProdotto;
	}
	
	public String getStrategiaDedicataProdotto() {
		return strategiaDedicataProdotto;
	}

	public void setCodiceProdotto(String codiceProdotto) {
		this.codiceProdotto = codiceProdotto;
	}
	
	public String getCodiceProdotto() {
		return codiceProdotto;
	}

	public void setRamoPolizza(String ramoPolizza) {
		this.ramoPolizza = ramoPolizza;
	}
	
	public String getRamoPolizza() {
		return ramoPolizza;
	}
	
	public void setSegmento(String segmento) {
		this.segmento = segmento;
	}
	
	public String getSegmento() {
		return segmento;
	}
	
}
