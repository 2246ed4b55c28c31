package it.eltavan.ppe.gestori.model;

import it.eltavan.ppe.gestori.factory.GestorePortafogliBisognoFactory;
import it.eltavan.utility.engines.StackGestori;

import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.model.AssetAllocation;
import eltavan.riskEngine.ppe.model.AssetAllocationItem;
import eltavan.riskEngine.ppe.model.ExtraInfoRichiesta2I;
import eltavan.riskEngine.ppe.model.PortafoglioTarget;
import eltavan.riskEngine.ppe.model.Richiesta43;
import eltavan.utility.RiskEngineException;

/**
 * Astrazione della classe Abstract del gestore specializzato per la mappatura e controlli su bisogni
 *
 */
public abstract class GestorePortafogliBisognoAbstract {
	
	/** Istanza singleton */
	protected static volatile GestorePortafogliBisognoAbstract instance = GestorePortafogliBisognoFactory.getInstance().getGestorePortafogliBisognoImpl();
	
	/** Default Constructor **/
	protected GestorePortafogliBisognoAbstract(){
		
	}
	
	/**
	 * Procedura per l'ottenimento di un'istanza singleton del gestore
	 * @return Istanza se correttamente innizializzata altrimenti <code>null</code>
	 */
	public static GestorePortafogliBisognoAbstract getInstance() {
		// Only this lazy path registers with StackGestori; the instance created when the class
		// loads is not registered.
		if (instance == null) {
			synchronized (GestorePortafogliBisognoAbstract.class) {
				if (instance == null) {
					instance = GestorePortafogliBisognoFactory.getInstance().getGestorePortafogliBisognoImpl();
				}
			}
			// Runs outside the lock, on every call that found the instance null, including the
			// first call after cleanUp.
			StackGestori.getInstance().inserisciGestore(instance);
		}
		
		return instance;
	}
	
	/** 
	 * Procedura di pulizia dello stato dei metodi del gestore 
	 */
	public static void cleanUp() {
		// The next getInstance builds a new instance from the factory and registers it again.
		instance = null;
	}
	
	/**
	 * Determina l'elenco di bisogni da non considerare
	 * @return Insieme di stringhe
	 */
	public abstract Set<String> determinaBisogniDaNonConsiderare();
	
	/**
	 * Determina il portafoglio target dato un bisogno.<br>
	 * 
	 * @param extraInfo Request con SpecificodPPE in cui ci sono le informazioni relative al bisogno da mappare
	 * @return Un oggetto PortafoglioTarget con le informazioni per rappresentare i bisogni
	 * 		   in termini di asset class relative al bisogno o null
	 */
	public abstract PortafoglioTarget determinaPtfTargetBisogni(ExtraInfoRichiesta2I extraInfo) throws RiskEngineException;
	
	/**
	 * Calcola la mappatura dei bisogni
	 * @param pr Portafoglio sul quale definire il mapping
	 * @param percentualeMassimaRipartizione Definisce il massimo attraverso il quale sara' possibile dividere liquidita' 
	 * 															se non risulta possibile allocarla interamente in un'unica asset class
	 * @return AssetAllocation Risultante dalla mappatura
	 */
	public abstract AssetAllocation calcolaMappaturaBisogni(PtfIsr pr,
															double percentualeMassimaRipartizione);

	/**
	 * Effettua una serie di controlli di soglia su altrettanti portafogli
	 * @param richiesta43 Parametri per effettuare il controllo di soglia
	 * @param disponibileMantengo Disponibile calcolato dalla mappatura sul PrtafiglioCliente
	 * @param disponibileMantengoBisogni Disponibile MANTENGO relativo ai bisogni
	 * @param bisogniPB2 Lista della mappatura PB2 relativa al cliente
	 * @param sogliaBisogni Soglia da applicare al controllo
	 * @param forzaMantengo Indica se il controllo deve considerare l'eventuale disponibile
	 *  MANTENGO anche se quest'ultimo contiene solo cash.
	 * @return 0: Se il controllo è soddisfatto.<br/>
	 * 		   1: Se il portafoglio NON soddisfa il controllo di soglia.<br/>
	 * 		   2: Se vi sono bisogni da non considerare.<br/>
	 * @throws RiskEngineException
	 */
	public abstract int checkSogliePerBisogni(Richiesta43 richiesta43, List<AssetAllocationItem> disponibileMantengo,
	List<AssetAllocationItem> disponibileMantengoBisogni, List<AssetAllocationItem> bisogniPB2, double sogliaBisogni,
	Boolean forzaMantengo) throws RiskEngineException;

	/**
	 * Adds pesoAggiunto to the weight of each list item whose code matches the code of aai,
	 * ignoring case. The items are changed in place, and aai itself is not modified. Returns true
	 * if at least one item was updated.
	 */
	protected boolean aggiornaAssetAllocationItemsPAA(AssetAllocationItem aai, double pesoAggiunto, List<AssetAllocationItem> assetAllocationItems) {
		
		boolean valoreAggiornato = false;
		// A null aai, a null list or an empty list leaves everything unchanged and returns false.
		if(aai != null && assetAllocationItems!=null && !assetAllocationItems.isEmpty()){
			// Cerco il codice nell'AAI e incremento il suo peso
			ListIterator<AssetAllocationItem> listIterator = assetAllocationItems.listIterator();
				while(listIterator.hasNext()){
					AssetAllocationItem currAai = listIterator.next();
					// Every match is updated, not only the first, so items with the same code each
					// receive the full pesoAggiunto. A null code on a list item throws
					// NullPointerException here.
					if(currAai.getCodice().equalsIgnoreCase(aai.getCodice())){
						
						double peso = currAai.getPeso();
						peso += pesoAggiunto;
						
						currAai.setPeso(peso);
						valoreAggiornato = true;
				    }
			} // end while 
		} /// end if

		return valoreAggiornato;
	} // end aggiornaAssetAllocationItemsPAA
};
