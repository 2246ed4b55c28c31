package eltavan.riskEngine.suitabilityEngine.model.governance;

/** Profilo di esperienza e conoscenza del cliente. */
public interface ProfiloEsperienzaI {

	/** Indice del profilo: piu' alto, piu' esperto. */
	int getIndice();

	/** Numero massimo di operazioni ammesse nel periodo di frequenza. */
	double getSogliaMaxFrequenza();
}
