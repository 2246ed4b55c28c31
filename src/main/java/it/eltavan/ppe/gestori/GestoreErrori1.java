/*
 * Adds four error messages, keyed by R51 codes, to the messaggiMap inherited through
 * GestoreErrori18.
 */
package it.eltavan.ppe.gestori;

public class GestoreErrori1 extends GestoreErrori18 {

	/**
	 * Each constant is the messaggiMap key for one message added in the constructor.
	 */
	public static final String ERRORE_TROPPI_RAPPORTI_SBLOCCATI = "R51_TRS";
	public static final String ERRORE_DENOMINATORE_ZERO = "R51_DZ";
	public static final String ERRORE_MANCANO_NUM_PROPERTY_FREQ = "R51_PF";
	public static final String ERRORE_MANCANO_NUM_OP_ERRATO = "R51_PFER";
		
	// Costruttore: riempie la Map<String, String> messaggiMap dei messaggi di errore
	public GestoreErrori1 (){
		
		// The superclass constructor runs first, so these put calls replace any inherited message
		// stored under the same key.
		this.messaggiMap.put(GestoreErrori1.ERRORE_TROPPI_RAPPORTI_SBLOCCATI, "presenti troppi rapporti sbloccati in richiesta - (1.17)");
		this.messaggiMap.put(GestoreErrori1.ERRORE_DENOMINATORE_ZERO, "denominatore concentrazione non valido - (1.18)");
		this.messaggiMap.put(GestoreErrori1.ERRORE_MANCANO_NUM_PROPERTY_FREQ, "informazioni numero operazioni mancanti - (1.19)");
		this.messaggiMap.put(GestoreErrori1.ERRORE_MANCANO_NUM_OP_ERRATO, "numero operazioni residuali insufficenti - (1.20)");
	}

}
