package it.eltavan.paaengine.pickingEngine.model;

/**
 * Progetto di una sessione multi-progetto: quota del capitale, priorita', portafoglio modello e
 * titoli assegnabili; riceve i pesi dei titoli ripartiti sul progetto.
 */
public interface ProgettoType {

	/** @return quota del capitale totale destinata al progetto */
	double getPeso();

	/** @return priorita' del progetto (1 = massima) */
	int getPriorita();

	PortafoglioModelloType getPtfModello();

	/** @return per posizione titolo, peso minimo (sul capitale totale) assegnato al progetto */
	double[] getPesiMinimiTitoli();

	/** @return per posizione titolo, 1.0 se il titolo e' ammesso nel progetto */
	double[] getTitoliDaConsiderare();

	/** @param pesi per posizione titolo, peso (sul capitale totale) assegnato al progetto */
	void setPesiTitoli(double[] pesi);
}
