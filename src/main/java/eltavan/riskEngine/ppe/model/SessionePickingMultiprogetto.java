package eltavan.riskEngine.ppe.model;

import it.eltavan.paaengine.pickingEngine.model.ProgettoType;
import it.eltavan.paaengine.pickingEngine.model.SessioneMultiProgettoType;
import it.eltavan.paaengine.pickingEngine.model.Status;
import it.eltavan.paaengine.pickingEngine.model.TitoloType;

import java.util.List;

import eltavan.riskEngine.ppe.supplier.GestoreMultiprogetto;

/**
 * Classe che modella la sessione di multi-progetto
 */
public class SessionePickingMultiprogetto implements SessioneMultiProgettoType {

	/** Lista di titoli da prendere per il picking */
	private List<? extends TitoloType> listaTitoli;

	/** Lista dei progetti da prendere per costruire il portafoglio multi-progetto */
	private List<? extends ProgettoType> listaProgetti;

	/** Status della simulazione */
	private Status status;

	public List<? extends ProgettoType> getListaProgetti() {
		return listaProgetti;
	}

	public List<? extends TitoloType> getListaTitoli() {
		return listaTitoli;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status s) {
		status = s;
	}

	/**
	 * Inizializza la sessione di multi progetto settando la lista di progetti e la lista di titoli presenti
	 * @param richiesta52 richiesta52 di multiprogetto
	 * @throws Exception
	 */
	public void initSessioneMultiprogetto(Richiesta52 richiesta52) throws Exception {
		// Both lists come from GestoreMultiprogetto. The status is not set here and stays as it
		// was until setStatus.
		this.listaTitoli = GestoreMultiprogetto.getInstance().caricaListaTitoli(richiesta52);
		this.listaProgetti = GestoreMultiprogetto.getInstance().caricaProgetti(richiesta52);
	}
}
