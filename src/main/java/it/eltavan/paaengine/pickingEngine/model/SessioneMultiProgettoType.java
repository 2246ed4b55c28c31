package it.eltavan.paaengine.pickingEngine.model;

import java.util.List;

/**
 * Sessione multi-progetto: titoli del portafoglio da ripartire tra i progetti.
 */
public interface SessioneMultiProgettoType {

	List<? extends TitoloType> getListaTitoli();

	List<? extends ProgettoType> getListaProgetti();

	Status getStatus();

	void setStatus(Status status);
}
