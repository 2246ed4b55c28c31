package eltavan.riskEngine.ppe.model;

import java.util.ArrayList;

/**
 * Description: definisce gli elementi di una polizza
 * 
 */
public class Polizza {

	/**
	 * A policy holds a code and its list of funds. The list starts empty, so
	 * addToListaFondiInPolizza works before any setter is called.
	 */
	private String codicePolizza;							// identificativo della polizza
	private ArrayList<FondoInPolizza> listaFondiInPolizza;

	public Polizza() {
		listaFondiInPolizza = new ArrayList<FondoInPolizza>();
	}
 
	/**
	 * Description: definisce il codice della polizza
	 * 
	 * @param codicePolizza
	 *            (Tipo: String)
	 */
	public void setCodicePolizza(String codicePolizza) {
		this.codicePolizza = codicePolizza;
	}

	/**
	 * Description: restituisce il codice polizza
	 * 
	 * @return String
	 */
	public String getCodicePolizza() {
		return codicePolizza;
	}

	/**
	 * Description: setta la lista dei fondi della polizza
	 * 
	 * @param listaFondiInPolizza
	 *            (Tipo: ArrayList<FondoInPolizza>)
	 */
	public void setListaFondiInPolizza(ArrayList<FondoInPolizza> listaFondiInPolizza) {
		// The caller's list itself is stored, so later adds change it. Passing null makes
		// addToListaFondiInPolizza throw NullPointerException.
		this.listaFondiInPolizza = listaFondiInPolizza;
	}
	
	/**
	 * Description: aggiunge il fondo in input alla lista dei fondi della polizza
	 * 
	 * @param fondoInPolizza
	 *            (Tipo: FondoInPolizza)
	 */
	public void addToListaFondiInPolizza(FondoInPolizza fondoInPolizza) {
		this.listaFondiInPolizza.add(fondoInPolizza);
	}

	/**
	 * Description: restituisce la lista dei fondi della polizza
	 * 
	 * @return ArrayList<FondoInPolizza>
	 */
	public ArrayList<FondoInPolizza> getListaFondiInPolizza() {
		// This returns the live list, not a copy.
		return listaFondiInPolizza;
	}
}
