/*
 * Holds an extended constraint on top of Vincolo: besides the inherited bounds, unit, items and
 * tag, it carries two list codes, a superVincolo number, two count caps, five alternativa values,
 * a tipologia, an ignorabile flag and an original min/max pair. Copies come from either the copy
 * constructor or cloneMe, which differ in where the original bounds come from and in which fields
 * they carry over. The remaining members are plain accessors, plus a toString that prints the
 * bounds and items.
 */
package eltavan.riskEngine.ppe.model;

import java.util.ListIterator;

/**
 * Classe per i vincoli esteso che il PPE8 può gestire. Un vincolo esteso è un vincolo che in aggiunta ai vecchi attributi vincolo (tipo, codice lista,
 * list lista2, min, max) lui aggiunge: 1. numeroMassimo/numeroMassimo2 indicano il numero di nomi che devono rispettare contemporaneemente/ o almeno
 * uno dei due questi il vincolo. 2. Alternativa1...Alternativa5 indicano nelle varie alternative con che limiti i titoli o i gruppi di titoli deve
 * rispettare il vincolo per non rimanere al disotto dei limiti crescenti (o al disopra di quelli decrescenti) che hanno determinato un vincolo.
 */

public class VincoloEsteso extends Vincolo {

	private String codiceListaTitoli, codiceListaTitoli2;

	private int superVincolo;

	/**
	 * Starts at Integer.MAX_VALUE rather than 0, so an instance built with the no-arg constructor
	 * keeps the largest int until setNumeroMassimo is called; numeroMassimo2 below follows the
	 * same rule.
	 */
	private int numeroMassimo = Integer.MAX_VALUE;

	private int numeroMassimo2 = Integer.MAX_VALUE;

	private double alternativa1, alternativa2, alternativa3, alternativa4, alternativa5;

	private String tipologiaVincolo;

	private String tipo;

	private String codice;

	/**
	 * The instance initializer below sets both to -1, so a fresh instance reports -1 from
	 * getMinOriginale and getMaxOriginale until a setter, the copy constructor or cloneMe assigns
	 * them.
	 */
	private double minOriginale, maxOriginale;
	{
		this.minOriginale = -1;
		this.maxOriginale = -1;
	}
	private int ignorabile;

	/**
	 * Copies v field by field, but records v's current min and max as this copy's original bounds
	 * and ignores v's own minOriginale and maxOriginale: a v with min 2 and minOriginale 5 yields
	 * a copy whose min and minOriginale are both 2. codice is not copied and stays null, while
	 * reiteraVincolo is copied through the superclass setter.
	 */
	public VincoloEsteso(final VincoloEsteso v) {
		this.tipo = v.tipo;
		this.codiceListaTitoli = v.codiceListaTitoli;
		this.codiceListaTitoli2 = v.codiceListaTitoli2;
		setMin(v.getMin());
		setMax(v.getMax());
		setUnita(v.getUnita());
		setItems(v.getItems());
		super.setReiteraVincolo(v.getReiteraVincolo());
		setMinOriginale(v.getMin());
		setMaxOriginale(v.getMax());
		setSuperVincolo(v.getSuperVincolo());
		setNumeroMassimo(v.getNumeroMassimo());
		setNumeroMassimo2(v.getNumeroMassimo2());
		setAlternativa1(v.getAlternativa1());
		setAlternativa2(v.getAlternativa2());
		setAlternativa3(v.getAlternativa3());
		setAlternativa4(v.getAlternativa4());
		setAlternativa5(v.getAlternativa5());
		setTipologiaVincolo(v.getTipologiaVincolo());
		setIgnorabile(v.getIgnorabile());
		setTag(v.getTag());
	}

	public VincoloEsteso() {
	}

	public void setCodiceListaTitoli(final String codiceListaTitoli) {
		this.codiceListaTitoli = codiceListaTitoli;
	}

	public String getCodiceListaTitoli() {
		return this.codiceListaTitoli;
	}

	public void setTipo(final String tipo) {
		this.tipo = tipo;
	}

	public String getTipo() {
		return this.tipo;
	}

	public String getCodice() {
		return this.codice;
	}

	public void setCodice(final String codice) {
		this.codice = codice;
	}

	public void setMinOriginale(final double minOriginale) {
		this.minOriginale = minOriginale;
	}

	public double getMinOriginale() {
		return this.minOriginale;
	}

	public void setMaxOriginale(final double maxOriginale) {
		this.maxOriginale = maxOriginale;
	}

	public double getMaxOriginale() {
		return this.maxOriginale;
	}

	/**
	 * Unlike the copy constructor, this carries minOriginale and maxOriginale over unchanged, so a
	 * source with min 2 and minOriginale 5 gives a clone that keeps 2 and 5. It copies neither
	 * codice nor reiteraVincolo, which keep the values a new VincoloEsteso starts with.
	 */
	@Override
	public VincoloEsteso cloneMe() {
		VincoloEsteso clone = new VincoloEsteso();
		clone.tipo = this.tipo;
		clone.codiceListaTitoli = this.codiceListaTitoli;
		clone.codiceListaTitoli2 = this.codiceListaTitoli2;
		clone.setMin(this.getMin());
		clone.setMax(this.getMax());
		clone.setUnita(this.getUnita());
		clone.setItems(this.getItems());
		clone.minOriginale = this.getMinOriginale();
		clone.maxOriginale = this.getMaxOriginale();
		clone.setSuperVincolo(this.superVincolo);
		clone.setNumeroMassimo(this.numeroMassimo);
		clone.setNumeroMassimo2(this.numeroMassimo2);
		clone.setAlternativa1(this.alternativa1);
		clone.setAlternativa2(this.alternativa2);
		clone.setAlternativa3(this.alternativa3);
		clone.setAlternativa4(this.alternativa4);
		clone.setAlternativa5(this.alternativa5);
		clone.setTipologiaVincolo(this.tipologiaVincolo);
		clone.setIgnorabile(this.ignorabile);
		clone.setTag(this.getTag());
		return clone;
	}

	public String getCodiceListaTitoli2() {
		return this.codiceListaTitoli2;
	}

	public void setCodiceListaTitoli2(final String codiceListaTitoli2) {
		this.codiceListaTitoli2 = codiceListaTitoli2;
	}

	public int getSuperVincolo() {
		return this.superVincolo;
	}

	public void setSuperVincolo(final int superVincolo) {
		this.superVincolo = superVincolo;
	}

	public int getNumeroMassimo() {
		return this.numeroMassimo;
	}

	public void setNumeroMassimo(final int numeroMassimo) {
		this.numeroMassimo = numeroMassimo;
	}

	public int getNumeroMassimo2() {
		return this.numeroMassimo2;
	}

	public void setNumeroMassimo2(final int numeroMassimo2) {
		this.numeroMassimo2 = numeroMassimo2;
	}

	public double getAlternativa1() {
		return this.alternativa1;
	}

	public void setAlternativa1(final double alternativa1) {
		this.alternativa1 = alternativa1;
	}

	public double getAlternativa2() {
		return this.alternativa2;
	}

	public void setAlternativa2(final double alternativa2) {
		this.alternativa2 = alternativa2;
	}

	public double getAlternativa3() {
		return this.alternativa3;
	}

	public void setAlternativa3(final double alternativa3) {
		this.alternativa3 = alternativa3;
	}

	public double getAlternativa4() {
		return this.alternativa4;
	}

	public void setAlternativa4(final double alternativa4) {
		this.alternativa4 = alternativa4;
	}

	public double getAlternativa5() {
		return this.alternativa5;
	}

	public void setAlternativa5(final double alternativa5) {
		this.alternativa5 = alternativa5;
	}

	public String getTipologiaVincolo() {
		return this.tipologiaVincolo;
	}

	public void setTipologiaVincolo(final String tipologiaVincolo) {
		this.tipologiaVincolo = tipologiaVincolo;
	}

	public int getIgnorabile() {
		return this.ignorabile;
	}

	public void setIgnorabile(final int ignorabile) {
		this.ignorabile = ignorabile;
	}

	/**
	 * Appends attribute=value followed by a comma and a space for each item and keeps the trailing
	 * separator, so items A=1 and B=2 give "min: ..., max: ..., titoli: A=1, B=2, ". getItems()
	 * must not be null, or the listIterator call throws NullPointerException.
	 */
	@Override
	public String toString() {
		String ret = "";
		ItemVincolo itemVincolo;
		ListIterator<ItemVincolo> itemsIterator = getItems().listIterator();
		while (itemsIterator.hasNext()) {
			itemVincolo = itemsIterator.next();
			String valore = itemVincolo.getValore();
			ret = ret.concat(itemVincolo.getAttributo() + "=" + valore + ", ");
		}
		return "min: " + this.min + ", max: " + this.max + ", titoli: " + ret;
	}
}
