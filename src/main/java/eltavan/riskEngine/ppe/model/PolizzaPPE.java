/*
 * Mutable holder for a policy identified by an aggregating-entity id, with two lists: the PPE
 * securities and the suitability balances of the funds it contains. The constructor creates both
 * lists empty so the add methods work at once. Setters replace a list with the caller's own object
 * and getters return the live list, so changes made through either are seen by the holder.
 */
package eltavan.riskEngine.ppe.model;

import java.util.ArrayList;
import java.util.List;

import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;

public class PolizzaPPE {
	
	private String idEnteAggregante;
	private List<TitoloPPE> listaTitoliPPEfondiInPolizza;
	private  List<SaldoSuitability> listaSaldiFondiInPolizza;
	
	public PolizzaPPE() {
		listaTitoliPPEfondiInPolizza = new ArrayList<TitoloPPE>();
		listaSaldiFondiInPolizza = new ArrayList<SaldoSuitability>();
	}


	public void setIdEnteAggregante(String idEnteAggregante) {
		this.idEnteAggregante = idEnteAggregante;
	}
	
	public String getIdEnteAggregante() {
		return idEnteAggregante;
	}
	
	public void setListaTitoliPPEfondiInPolizza(ArrayList<TitoloPPE> listaTitoliPPEfondiInPolizza2) {
		this.listaTitoliPPEfondiInPolizza = listaTitoliPPEfondiInPolizza2;
	}
	
	public void addListaTitoliPPEfondiInPolizza(TitoloPPE titoloPPE) {
		this.listaTitoliPPEfondiInPolizza.add(titoloPPE);
	}
	
	public List<TitoloPPE> getListaTitoliPPEfondiInPolizza() {
		return listaTitoliPPEfondiInPolizza;
	}


	public void setListaSaldiFondiInPolizza(ArrayList<SaldoSuitability> listaSaldiFondiInPolizza2) {
		this.listaSaldiFondiInPolizza = listaSaldiFondiInPolizza2;
	}
	
	public void addListaSaldiFondiInPolizza(SaldoSuitability saldo) {
		this.listaSaldiFondiInPolizza.add(saldo);
	}
	
	public List<SaldoSuitability> getListaSaldiFondiInPolizza() {
		return listaSaldiFondiInPolizza;
	}
	
}
