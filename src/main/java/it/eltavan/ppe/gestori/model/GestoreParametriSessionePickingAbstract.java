package it.eltavan.ppe.gestori.model;

import it.eltavan.ppe.gestori.factory.GestoreParametriSessionePickingFactory;
import it.eltavan.utility.engines.StackGestori;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.utility.RiskEngineException;

/**
 * Astrazione della classe Abstract del gestore specializzato per i parametri di Picking
 *
 */
public abstract class GestoreParametriSessionePickingAbstract {
	
	/** Istanza singleton */
	private static volatile GestoreParametriSessionePickingAbstract instance = GestoreParametriSessionePickingFactory.getInstance().getGestoreParametriSessionePickingImpl();
	
	/**
	 * Procedura per l'ottenimento di un'istanza singleton del gestore
	 * @return Istanza se correttamente innizializzata altrimenti <code>null</code>
	 */
	public static GestoreParametriSessionePickingAbstract getInstance() {
		// Only this lazy path registers with StackGestori; the instance created when the class
		// loads is not registered.
		if (instance == null) {
			synchronized (GestoreParametriSessionePickingAbstract.class) {
				if (instance == null) {
					instance = GestoreParametriSessionePickingFactory.getInstance().getGestoreParametriSessionePickingImpl();
				}
			}
			// Runs outside the lock, on every call that found the instance null, including the
			// first call after cleanUp.
			StackGestori.getInstance().inserisciGestore(instance);
		}
		return instance;
	}
	
	/**
	 * Procedura di pulizia dello stato del gestore
	 */
	public static void cleanUp() {
		// The next getInstance builds a new instance from the factory and registers it again.
		instance = null;
	}

	/**
	 * Inizializza il gestore, caricando eventuali cache specifiche
	 */
	public abstract void caricaParametri();

	/**
	 * Calcola il numero massimo di prodotti che il modello di ottimizzazione
	 * dovra' selezionare
	 * @param messaggio Messaggio per il calcolo
	 *
	 * @return Restituisce la numerosita'
	 * @throws RiskEngineException
	 */
	public abstract int calcolaNumeroMaxProdotti(Messaggio messaggio) throws RiskEngineException;

	/**
	 * Determina la percentuale minima di allocazione
	 * 
	 */
	public abstract double calcolaPercMinAllocazione() ;
	
	/** 
	 * Costruisce l'id di chiamata per indicare il punto in cui e' avvenuto l'errore e con quali input
	 * @param input Dati utilizzati in input
	 * @return Identificativo della chiamata
	 */
	public abstract String determinaIdChiamata(Messaggio input);
	
	/** 
	 * Determina l'aderenza ideale cliente
	 * @return Valore di aderenza ideale
	 */
	public abstract double determinaAderenza();
		
	/**
	 * Determina il valore di aderenza ideale cliente a partire dalla richiesta
	 * @param richiesta Richiesta contenente le informazioni necessarie
	 * @return Valore di aderenza calcolato
	 * @throws RiskEngineException 
	 */
	public abstract double determinaAderenza(Richiesta51 richiesta) throws RiskEngineException;
	
	/** 
	 * Determina il Rischio di Credito
	 * @return Valore di rischio
	 */
	public abstract double determinaRischioCredito();
		
	/**
	 * Determina il rischio di credito a partire dalla richiesta
	 * @param messaggio Messaggio contenente la richiesta51 con le informazioni necessarie
	 * @return Valore di rischio calcolato
	 */
	public abstract double determinaRischioCredito(Messaggio messaggio);
	
	/**
	 * Determina il rischio di mercato a partire dalla richiesta
	 * @param messaggio Messaggio contenente la richiesta51 con le informazioni necessarie
	 * @return Valore di rischio calcolato
	 * @throws RiskEngineException 
	 */
	public abstract double determinaRischioMercato(Messaggio messaggio) throws RiskEngineException;
		
	/**
	 * Determina il rischio di liquidita' a partire dalla richiesta
	 * @param messaggio Messaggio contenente la richiesta51 con le informazioni necessarie
	 * @return Valore di rischio calcolato
	 */
	public abstract double determinaRischioLiquidita(Messaggio messaggio);

	/**
	 * Determina gli orizzonti temporali a partire dalla richiesta
	 * @param messaggio Messaggio contenente la richiesta51 con le informazioni necessarie
	 * @return Orizzonti temporali
	 */
	public abstract double[] determinaOrizzontiTemporali(Messaggio messaggio);

	/**
	 * Calcola il numero minimo di posizioni di PORTAFOGLIO
	 * @param input La richiesta da cui e' necessario estrarre le informazioni
	 * @return Il numero di posizioni nel portafoglio
	 */
	public int calcolaNumeroMinProdotti(Messaggio input) {
		// The request inside the message must be a Richiesta51, or this cast throws
		// ClassCastException.
		Richiesta51 richiesta51 = (Richiesta51) input.getRichiesta();
		Strategia strategia = richiesta51.getStrategiaEffettiva();
		int numProdottiInMantengo = richiesta51.getNumProdottiInMantengo();
		
		// Ricchezza libera al netto del MANTENGO (mi fermo al centesimo di euro)
		double ricchezzaLibera = ((richiesta51.getImportoInvestibileOriginale()) - (richiesta51.getCtvMantengo())); 
		// Math.round works on the value in cents, with halves rounding up. For example, 1234.567
		// becomes 123457 here and 1234.57 after the division below.
		ricchezzaLibera = ((Math.round(ricchezzaLibera*100)));
		ricchezzaLibera = ricchezzaLibera/100;
		// Lettura parametri strategia
		double lottoAggiuntivaInvestibile 		  		= strategia.getLottoRicchezzaAggiuntivaInvestibile();
		int minimoLottoAggiuntivaInvestibile  	  		= strategia.getMinPosizioniPerLottoRicchezzaAggiuntivaInvestibile();
		// This maximum caps only the positions derived from free wealth. The MANTENGO count is
		// added afterwards, so the total can exceed it.
		int massimoLottoAggiuntivaInvestibile 	  		= strategia.getMaxPosizioniAllocate();
		
		// Posizioni da aggiungere (considera l'aggiunta di UN lotto anche per piccoli valori nel resto)
		int posizioniAnticipateDinamica  = (int) Math.min((Math.ceil(ricchezzaLibera/lottoAggiuntivaInvestibile) * minimoLottoAggiuntivaInvestibile), massimoLottoAggiuntivaInvestibile); 
		// With 20000.00 of free wealth, a lot of 15000, 2 positions per lot and a maximum of 10:
		// ceil(20000/15000) is 2, and 2 times 2 gives 4, which is under the cap. The result is 4
		// plus the MANTENGO positions. A partial lot still counts as a whole one. Zero free wealth
		// adds nothing. Negative free wealth can give a negative count, which lowers the total.
		int posizioniAnticipateTotali    = (posizioniAnticipateDinamica + numProdottiInMantengo);
		
		return posizioniAnticipateTotali;
	}
}
