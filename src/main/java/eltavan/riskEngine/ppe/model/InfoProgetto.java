package eltavan.riskEngine.ppe.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Classe che contiene la struttura del blocco con le informazione economiche
 * che contestualizzano il progetto, e propedeutiche all'esecuzione delle
 * strategie.
 */

public class InfoProgetto {

	/**
	 * Profilo di rischio del cliente.
	 */
	private String rischio;
	/**
	 * Prevalente del cliente.
	 */
	private Integer hpPrevalente;
	/**
	 * Importo investibile definito.
	 */
	private Double capitale;
	/**
	 * Finalità di investimento.
	 */
	private String finalita;
	/**
	 * Priorità di residuo. Viene settata dopo l'eventuale ottimizzazione del
	 * cliente, e riguarda il residuo investibile della composizione
	 * suggerita/ottimizzata.
	 */
	private Double priorita;
	/**
	 * Lista di oggetti contenente i saldi dei portafogli continenti gli
	 * strumenti assegnati, da analizzare/ottimizzare.
	 */
	private List<StrumentoAssegnato> strumentiAssegnati;

	/**
	 * Costruttore della classe.
	 */
	public InfoProgetto() {

		// priorita starts at 0 and strumentiAssegnati as an empty list, so their getters return
		// non-null until a setter stores null. rischio, hpPrevalente, capitale and finalita stay
		// null until set.
		this.priorita = new Double(0);
		this.strumentiAssegnati = new ArrayList<StrumentoAssegnato>();
	}

	// getters e setters
	public String getRischio() {
		return rischio;
	}

	public void setRischio(String rischio) {
		this.rischio = rischio;
	}

	public Integer getHpPrevalente() {
		return hpPrevalente;
	}

	public void setHpPrevalente(Integer hpPrevalente) {
		this.hpPrevalente = hpPrevalente;
	}

	public Double getCapitale() {
		return capitale;
	}

	public void setCapitale(Double capitale) {
		this.capitale = capitale;
	}

	public String getFinalita() {
		return finalita;
	}

	public void setFinalita(String finalita) {
		this.finalita = finalita;
	}

	/**
	 * Stores the caller's list reference, so later changes the caller makes to that list show up
	 * here.
	 */
	public void setStrumentiAssegnati(List<StrumentoAssegnato> strumentiAssegnati) {
		this.strumentiAssegnati = strumentiAssegnati;
	}

	public List<StrumentoAssegnato> getStrumentiAssegnati() {
		return strumentiAssegnati;
	}

	public void setPriorita(Double priorita) {
		this.priorita = priorita;
	}

	public Double getPriorita() {
		return priorita;
	}

}
