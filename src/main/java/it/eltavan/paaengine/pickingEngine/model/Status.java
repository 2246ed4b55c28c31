package it.eltavan.paaengine.pickingEngine.model;

/**
 * Esito dell'ottimizzazione; il testo e' quello confrontato dai chiamanti con i valori configurati.
 */
public enum Status {
	OTTIMO("OTTIMO"),
	VINCOLI_NON_COERENTI("VINCOLI NON COERENTI 1 STEP"),
	VINCOLI_NON_COERENTI_2STEP("VINCOLI NON COERENTI 2 STEP"),
	VINCOLI_NON_COERENTI_3STEP("VINCOLI NON COERENTI 3 STEP"),
	NO_TITOLI("NO TITOLI"),
	NO_CONVERGENZA("NO CONVERGENZA"),
	NO_MINADERENZA("NO MINADERENZA"),
	TROPPI_MANTENGO("TROPPI MANTENGO"),
	ERRORE("ERRORE");

	private final String descrizione;

	Status(String descrizione) {
		this.descrizione = descrizione;
	}

	@Override
	public String toString() {
		return descrizione;
	}
}
