/*
 * Adds request-validation error codes to those inherited from GestoreErrori18 and registers a
 * message text for each in messaggiMap.
 */
package it.eltavan.ppe.gestori;

public class GestoreErrori21 extends GestoreErrori18 {
	public final static String PTF_NEW_CTV_INVALIDO = "R43_1";
	public final static String PTF_TARGET_VUOTO = "R43_2";

	public final static String FASCIA_AD_NON_TROVATA = "R43_3";
	public final static String FASCIA_AD_ALG_NON_GESTITO = "R43_4";
	public final static String BISOGNI_0_PERIMETRO = "R43_5";

	public final static String MANCANO_BISOGNI_51 = "R51_1";
	/**
	 * MANCANO_BISOGNI_51 and MANCANO_BISOGNI get the same text, except that only the first carries
	 * the (1.21) reference.
	 */
	public final static String MANCANO_BISOGNI = "MANCBIS";
	public final static String VINCOLO_INCOERENTE_S = "05_1";
	public final static String VINCOLO_INCOERENTE_T = "05_2";

	public final static String ERRORE_FORMALE_VINCOLI = "R51_1_12_1";
	public final static String ERRORE_FORMALE_VINCOLI_REIT = "R51_1_12_2";
	public final static String VINCOLO_INCOERENTE_VINCOLIR = "R51_1_12_3";
	
	public final static String RICHIESTA_56_NO_PAC = "R56_NOPAC";
	public final static String RICHIESTA_54_PAC = "R54_PAC";
	

	/**
	 * The constructor of GestoreErrori18 runs first, so any key it registered with one of these
	 * values is replaced by the text here. Every constant of this class gets an entry keyed by the
	 * constant itself, so changing a value moves its message with it. RICHIESTA_56_NO_PAC takes
	 * {0}, the security named in the text.
	 */
	public GestoreErrori21() {
		messaggiMap.put(PTF_NEW_CTV_INVALIDO, "portafoglio NEW con controvalore totale inferiore o uguale a zero.");
		messaggiMap.put(PTF_TARGET_VUOTO, "ptf target non valorizzato.");
		messaggiMap.put(BISOGNI_0_PERIMETRO, "richiesto controllo bisogni con soli saldi fuori perimetro.");
		messaggiMap.put(FASCIA_AD_NON_TROVATA,
				"Controllo preliminare fallito: fascia di aderenza non trovata");
		messaggiMap.put(FASCIA_AD_ALG_NON_GESTITO,
				"Controllo preliminare fallito: algoritmo per fascia di aderenza non gestito");
		messaggiMap.put(VINCOLO_INCOERENTE_S, "vincoli non coerenti: strategia su lista vuota (2.2)");
		messaggiMap.put(VINCOLO_INCOERENTE_T,
				"vincoli non coerenti: minimo/massimo su singolo titolo incoerente (2.2.2)");
		messaggiMap.put(MANCANO_BISOGNI_51, "Vincoli su bisogni non corretti (1.21)");
		messaggiMap.put(MANCANO_BISOGNI, "Vincoli su bisogni non corretti");
		
		messaggiMap.put(ERRORE_FORMALE_VINCOLI, "presenti errori formali nei vincoli da richiesta - (1.12.1)");
		messaggiMap.put(ERRORE_FORMALE_VINCOLI_REIT, "presente piu' di un vincolo reiterabile in richiesta/strategia - (1.12.2)");
		messaggiMap.put(VINCOLO_INCOERENTE_VINCOLIR, "vincoli non coerenti: strategia su lista da richiesta vuota (2.2.3)");
		messaggiMap.put(RICHIESTA_56_NO_PAC, "Informazioni saldo pac mancanti per titolo {0}");
		messaggiMap.put(RICHIESTA_54_PAC, "Richiesto massimo investibile su pac");
	}
	
}
