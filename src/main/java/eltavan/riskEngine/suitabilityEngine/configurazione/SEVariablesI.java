package eltavan.riskEngine.suitabilityEngine.configurazione;

import it.eltavan.ambiente.PromVariablesI;
import it.eltavan.ambiente.variables.PromVariable;

/**
 * Impostazioni del motore di suitability; ogni costante si imposta in PPEEngine.ini con il suo nome.
 */
public interface SEVariablesI extends PromVariablesI {
	/** Codice di catalogo del conto corrente. */
	public static final PromVariable CODICE_CC = new PromVariable("CC");
	/** Se vero, i titoli non censiti in catalogo sono ammessi invece di fermare la proposta. */
	public static final PromVariable GESTISCI_TITOLI_NON_CENSITI = new PromVariable(false);
	/** Codici interni dei due prodotti del fondo interbancario di tutela dei depositi. */
	public static final PromVariable INTERNO_FIDT1 = new PromVariable("");
	public static final PromVariable INTERNO_FIDT2 = new PromVariable("");
	/** ISIN fittizio del prestito titoli nel controllo di rischio credito. */
	public static final PromVariable ISIN_FITTIZIO_PREST_TIT_RC = new PromVariable("");
	/** Tipologie emittente (separate da virgola) su cui si verifica la concentrazione. */
	public static final PromVariable TIPOLOGIE_EMITTENTE_DA_VERIFICARE = new PromVariable("");
}
