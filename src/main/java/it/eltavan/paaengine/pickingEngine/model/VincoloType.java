package it.eltavan.paaengine.pickingEngine.model;

/**
 * Vincolo lineare sui pesi: somma(valori[i] * peso[i]) confrontata con limite secondo
 * tipoConfronto (0 uguale, 1 minore o uguale, 2 maggiore o uguale).
 */
public interface VincoloType {

	double getLimite();

	void setLimite(double limite);

	int getTipoConfronto();

	/** @return un coefficiente per posizione della lista titoli */
	double[] getValori();

	void setValori(double[] valori);

	/** @return -1 non impostata, 0 richiesta, 1 strategia */
	int getProvenienzaVincolo();

	/** @return numero massimo di titoli del vincolo allocabili (Integer.MAX_VALUE = nessuno) */
	int getNumeroMassimo();

	/** @return false per i vincoli inattivi (tipo 8) */
	boolean isAttivo();

	VincoloType clone();
}
