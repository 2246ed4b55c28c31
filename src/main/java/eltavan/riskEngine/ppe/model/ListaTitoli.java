/*
 * Groups ListaItem entries under one list code, either added one at a time or swapped in as a
 * whole list.
 */
package eltavan.riskEngine.ppe.model;

import java.util.ArrayList;
import java.util.List;

public class ListaTitoli {

	private String codiceListaTitoli;
	private List<ListaItem> lista = new ArrayList<ListaItem>();

	public void setCodiceListaTitoli(String codiceListaTitoli) {
		this.codiceListaTitoli = codiceListaTitoli;
	}
	public String getCodiceListaTitoli() {
		return codiceListaTitoli;
	}

	public void addListaItem(ListaItem listaItem) {
		this.lista.add(listaItem);
	}

	/**
	 * Stores the caller's list itself, so later addListaItem calls append to that same list.
	 */
	public void setLista(List<ListaItem> lista) {
		this.lista = lista;
	}
	public List<ListaItem> getLista() {
		return lista;
	}
}
