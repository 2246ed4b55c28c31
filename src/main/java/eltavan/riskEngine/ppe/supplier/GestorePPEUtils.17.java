package eltavan.riskEngine.ppe.supplier;
import it.eltavan.paaengine.logic.Util;
import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.InfoTitoloPPE;
import eltavan.riskEngine.ppe.model.ItemVincolo;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.model.Vincolo;
import eltavan.riskEngine.ppe.model.VincoloEsteso;
import eltavan.riskEngine.ppe.model.VincoloPPE;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.utility.RiskEngineException;

/**
 * Static helpers that build the PPE constraint list and, when the strategy's fixed DELTA
 * constraints add up to 100%, shrink them to make room for securities that are kept.
 */
public class GestorePPEUtils  {

	
	/**
	* Rimuove dal vincolo DELTA esteso gli item riguardanti il singolo titolo e ne riduce
	* il limite minimo e massimo della percentuale del delta del titolo presente
	* in ptf in essere da mantenere (convertendo in percentuale i vincoli espressi in valore).
	* @param richiesta51 Richiesta
	* @param vincoloEsteso Vincolo DELTA esteso
	* @param codiceTitolo Codice titolo
	* @param percInPtfDeltaTitoloInPtfInEssere Percentuale in delta ptf di titolo in ptf in essere
	*/
	private static void gestisciVincoloFiltroDeltaPerIsinDaStrategia(Richiesta51 richiesta51, VincoloEsteso vincoloEsteso, String codiceTitolo, double percInPtfDeltaTitoloInPtfInEssere) {
		// PER ISIN
		List<ItemVincolo> listaItemVincolo = vincoloEsteso.getItems();
		ListIterator<ItemVincolo> listaItemVincoloIterator = listaItemVincolo.listIterator();
		while (listaItemVincoloIterator.hasNext()) {
			ItemVincolo itemVincolo = listaItemVincoloIterator.next();
			String valore = itemVincolo.getValore();
			// Matching ignores case. Removing through the iterator avoids a
			// ConcurrentModificationException on the item list.
			if (valore.equalsIgnoreCase(codiceTitolo)) {
				listaItemVincoloIterator.remove();
			}
		}
		
		double newMin = -1;
		double newMax = -1;
		// Both branches subtract the security's share times the original limit, not the current
		// one. For example, PERC with min 0.30, minOriginale 0.30 and share 0.10 gives 0.30 - 0.03
		// = 0.27. Results are floored at 0.
		if ("PERC".equalsIgnoreCase(vincoloEsteso.getUnita())) {
			double oldMin = vincoloEsteso.getMin();
			double oldMax = vincoloEsteso.getMax();
			newMin = Math.max(0.0, oldMin - percInPtfDeltaTitoloInPtfInEssere * vincoloEsteso.getMinOriginale());
			newMax = Math.max(0.0, oldMax - percInPtfDeltaTitoloInPtfInEssere * vincoloEsteso.getMaxOriginale());
		} else {
			// Vincolo diverso da PERCENTUALE
			double ctvMantengoComplessivo = richiesta51.getCtvMantengo();
			double importoInvestibile = richiesta51.getImportoInvestibileOriginale();
			// Amount limits are turned into fractions of the delta portfolio. For example, an
			// investable amount of 100000 and a kept amount of 20000 give a delta of 80000. A min
			// of 40000 becomes 0.5, and with share 0.10 the new min is 0.5 - 0.05 = 0.45.
			double ctvPtfDelta = importoInvestibile - ctvMantengoComplessivo;
			double oldMinPerc = vincoloEsteso.getMin() / ctvPtfDelta;
			double oldMaxPerc = vincoloEsteso.getMax() / ctvPtfDelta;
			newMin = Math.max(0.0, oldMinPerc - percInPtfDeltaTitoloInPtfInEssere * (vincoloEsteso.getMinOriginale() / ctvPtfDelta));
			newMax = Math.max(0.0, oldMaxPerc - percInPtfDeltaTitoloInPtfInEssere * (vincoloEsteso.getMaxOriginale() / ctvPtfDelta));
			// The unit changes to PERC, so any later pass over this constraint takes the PERC
			// branch.
			vincoloEsteso.setUnita("PERC");
		}
		vincoloEsteso.setMin(newMin);
		vincoloEsteso.setMax(newMax);
	}

	
	/**
	* Riduce il limite minimo e massimo del vincolo DELTA esteso (non per ISIN)
	* della percentuale del delta del titolo presente in ptf in essere da mantenere
	* (convertendo in percentuale i vincoli espressi in valore).
	* @param richiesta51 Richiesta
	* @param vincoloEsteso Vincolo DELTA esteso
	* @param percInPtfDeltaTitoloInPtfInEssere Percentuale in delta ptf di titolo in ptf in essere
	*/
	private static void gestisciVincoloFiltroDeltaNonPerIsinDaStrategia(Richiesta51 richiesta51, VincoloEsteso vincoloEsteso, double percInPtfDeltaTitoloInPtfInEssere) {
		// NON PER ISIN
		List<ItemVincolo> listaItemVincolo = vincoloEsteso.getItems();
		ListIterator<ItemVincolo> listaItemVincoloIterator = listaItemVincolo.listIterator();
		// The limits are reduced once per item. A constraint with two items is reduced twice by
		// the same share.
		while (listaItemVincoloIterator.hasNext()) {
			// Rimodulo i limiti una volta per ogni item del vincolo
			listaItemVincoloIterator.next();
			double newMin = -1;
			double newMax = -1;
			if ("PERC".equalsIgnoreCase(vincoloEsteso.getUnita())) {
				double oldMin = vincoloEsteso.getMin();
				double oldMax = vincoloEsteso.getMax();
				newMin = Math.max(0.0, oldMin - percInPtfDeltaTitoloInPtfInEssere * vincoloEsteso.getMinOriginale());
				newMax = Math.max(0.0, oldMax - percInPtfDeltaTitoloInPtfInEssere * vincoloEsteso.getMaxOriginale());
			} else {
				// Vincolo diverso da PERCENTUALE
				double ctvMantengoComplessivo = richiesta51.getCtvMantengo();
				double importoInvestibile = richiesta51.getImportoInvestibileOriginale();
				double ctvPtfDelta = importoInvestibile - ctvMantengoComplessivo;
				double oldMinPerc = vincoloEsteso.getMin() / ctvPtfDelta;
				double oldMaxPerc = vincoloEsteso.getMax() / ctvPtfDelta;
				newMin = Math.max(0.0, oldMinPerc - percInPtfDeltaTitoloInPtfInEssere * (vincoloEsteso.getMinOriginale() / ctvPtfDelta));
				newMax = Math.max(0.0, oldMaxPerc - percInPtfDeltaTitoloInPtfInEssere * (vincoloEsteso.getMaxOriginale() / ctvPtfDelta));
				vincoloEsteso.setUnita("PERC");
			}
			vincoloEsteso.setMin(newMin);
			vincoloEsteso.setMax(newMax);
		}
	}
	
	
	/**
	* Rimodula i vincoli di tipo DELTA con la somma delle percentuali di equity (vale 1) per ogni singolo titolo
	* (qui utilizzato per i vincoli con valore fisso).
	* @param richiesta51 Richiesta
	* @param codiceTitolo Codice titolo
	* @param percInPtfDeltaTitoloInPtfInEssere Percentuale in delta ptf di titolo in ptf in essere
	*/
	private static void rimodulaVincoliDeltaDaStrategiaConSommaUnoPerSingoloTitolo(Richiesta51 richiesta51, String codiceTitolo, double percInPtfDeltaTitoloInPtfInEssere) {
		Strategia strategia = richiesta51.getStrategiaEffettiva();
		List<VincoloEsteso> listaVincoliStrategia = strategia.getVincoli();
		ListIterator<VincoloEsteso> listaVincoliStrategiaIterator = listaVincoliStrategia.listIterator();
		while (listaVincoliStrategiaIterator.hasNext()) {
			VincoloEsteso vincoloEsteso = listaVincoliStrategiaIterator.next();
			double minVincolo = vincoloEsteso.getMin();
			double maxVincolo = vincoloEsteso.getMax();
			String tipoVincolo = vincoloEsteso.getTipo();
			String unitaVincolo = vincoloEsteso.getUnita();
			List<ItemVincolo> listaItemVincolo = vincoloEsteso.getItems();
			boolean vincoloPerIsin = true;
			// The constraint counts as per-ISIN unless it has exactly one item whose attribute is
			// not ISIN. Empty and multi-item lists count as per-ISIN.
			if (listaItemVincolo.size() == 1 && !"ISIN".equalsIgnoreCase(listaItemVincolo.get(0).getAttributo())) {
				vincoloPerIsin = false;
			}
			// Only fixed constraints (min equal to max) of type DELTA are touched. The limits and
			// unit are read before any handler changes them. PERC and EURO lead to the same
			// handler.
			if ((minVincolo == maxVincolo) && "DELTA".equalsIgnoreCase(tipoVincolo) && "PERC".equalsIgnoreCase(unitaVincolo) && (vincoloPerIsin)) {
				// PER ISIN
				gestisciVincoloFiltroDeltaPerIsinDaStrategia(richiesta51, vincoloEsteso, codiceTitolo, percInPtfDeltaTitoloInPtfInEssere);
			} else if ((minVincolo == maxVincolo) && "DELTA".equalsIgnoreCase(tipoVincolo) && "EURO".equalsIgnoreCase(unitaVincolo) && (vincoloPerIsin)) {
				// PER ISIN
				gestisciVincoloFiltroDeltaPerIsinDaStrategia(richiesta51, vincoloEsteso, codiceTitolo, percInPtfDeltaTitoloInPtfInEssere);
			} else if ((minVincolo == maxVincolo) && "DELTA".equalsIgnoreCase(tipoVincolo) && "PERC".equalsIgnoreCase(unitaVincolo) && (!vincoloPerIsin)) {
				// NON PER ISIN
				// Rimodulo i vincoli esteso con filtro sul tipo titoli ma non per ISIN
				gestisciVincoloFiltroDeltaNonPerIsinDaStrategia(richiesta51, vincoloEsteso, percInPtfDeltaTitoloInPtfInEssere);
			} else if ((minVincolo == maxVincolo) && "DELTA".equalsIgnoreCase(tipoVincolo) && "EURO".equalsIgnoreCase(unitaVincolo) && (!vincoloPerIsin)) {
				// NON PER ISIN
				// Rimodulo i vincoli esteso con filtro sul tipo titoli ma non per ISIN
				gestisciVincoloFiltroDeltaNonPerIsinDaStrategia(richiesta51, vincoloEsteso, percInPtfDeltaTitoloInPtfInEssere);
			}
		}		
	}

	
	/**
	* Rimodula i vincoli di tipo DELTA con la somma delle percentuali di equity (vale 1).
	* @param richiesta51 Richiesta
	*/
	private static void rimodulaVincoliDeltaDaStrategiaConSommaUno(Richiesta51 richiesta51) {
		Map<String, InfoTitoloPPE> infoTitoliMap = richiesta51.getInfoTitoliMap();
		double importoInvestibile = richiesta51.getImportoInvestibileOriginale();
		for (Object saldoObject : richiesta51.getPtfInEssere().getSaldi()) {
			SaldoSuitability saldo = (SaldoSuitability) saldoObject;
			String primoCodice = saldo.getCodice();
			String secondoCodice = saldo.getSecondoCodice();
			String codiceCatalogo = saldo.getCodiceCatalogo();
			String codiceCompleto = saldo.getCodiceCompleto();
			// This code is the key into infoTitoliMap. It is the catalogue code, except for
			// isCliente0 or isCliente6, which use the full code.
			String codiceTitolo = ((!Util.isCliente0() && !Util.isCliente6()) ? codiceCatalogo : codiceCompleto);
			
			// Only balances with a double code that is not composite are considered.
			if (saldo.isSaldoPresenteDoppioCodice() && !saldo.isSaldoCodiceComposto()) {	
				InfoTitoloPPE infoTitoloPPE = infoTitoliMap.get(codiceTitolo);
				double minimoPercVincoloInRichiestaPerSingoloTitolo = getMinimoPercVincoloInRichiestaPerSingoloTitolo(richiesta51, codiceTitolo);
				// The security must have info, be kept, not be sold in full, not be excluded by a
				// keep constraint, and have a positive minimum in the request.
				if (infoTitoloPPE != null && infoTitoloPPE.isTitoloInMantengo() && !infoTitoloPPE.isTitoloInPtfInEssereDaVendereTotalmente() && !infoTitoloPPE.isTitoloInVincoloMantengoDiEsclusione() && (minimoPercVincoloInRichiestaPerSingoloTitolo > 0.0)) {
					double percInPtfDeltaTitoloInPtfInEssere = 0.0;
					double ctvMantengoSingoloTitoloPerc = 0.0;
					// The kept amount is expressed as a fraction of the original investable
					// amount. Its source depends on the first matching condition.
					if (infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaDiversoDaNaN()) {
						ctvMantengoSingoloTitoloPerc = saldo.getCtv() / importoInvestibile;
					} else if (infoTitoloPPE.isTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo()) {
						double ctvSingoloTitoloInPtfInEssere = GestoreTitoli.getInstance().getCtvInPtfInEssere(richiesta51, primoCodice, secondoCodice, codiceTitolo);
						ctvMantengoSingoloTitoloPerc = ctvSingoloTitoloInPtfInEssere / importoInvestibile;
					} else if (!PPEVariablesI.CALCOLO_MANTENGO_VINCOLO_RICHIESTA) {
						double ctvSingoloTitoloInPtfInEssere = GestoreTitoli.getInstance().getCtvInPtfInEssere(richiesta51, primoCodice, secondoCodice, codiceTitolo);
						ctvMantengoSingoloTitoloPerc = ctvSingoloTitoloInPtfInEssere / importoInvestibile;
					} else {
						// CTV di mantengo calcolato dai vincoli in richiesta
						double ctvComponenteMantengoDaVincoliInRichiestaSingoloTitolo = calcolaCtvComponenteMantengoDaVincoliInRichiestaPerSingoloTitolo(richiesta51, codiceTitolo);
						ctvMantengoSingoloTitoloPerc = ctvComponenteMantengoDaVincoliInRichiestaSingoloTitolo / importoInvestibile;
					}

					// Reduction happens only when the requested minimum covers the kept share. The
					// remainder is the share the delta must supply. For example, minimum 0.15 and
					// kept 0.05 give 0.10.
					if (minimoPercVincoloInRichiestaPerSingoloTitolo >= ctvMantengoSingoloTitoloPerc) {
						// Percentuale del delta del portafogli rappresentata dal singolo titolo in ptf in essere
						// Questo casista verifica solo la condizione del minimo
						percInPtfDeltaTitoloInPtfInEssere = minimoPercVincoloInRichiestaPerSingoloTitolo - ctvMantengoSingoloTitoloPerc;
						rimodulaVincoliDeltaDaStrategiaConSommaUnoPerSingoloTitolo(richiesta51, codiceCatalogo, percInPtfDeltaTitoloInPtfInEssere);
					}
				}
			}
		}
	}

	
	/**
	 * Inizializza e carica i vincoli per il PPE:
	 *    - vincoli in richiesta;
	 *    - vincoli da ptf in essere;
	 *    - vincoli in strategia.
	 *
	 * @param richiesta51 Richiesta
	 * @param listaTitoli Lista di titoli
	 * @return Lista dei vincoli del PPE
	 * @throws RiskEngineException 
	 */
	public static List<VincoloPPE> caricaVincoli(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) throws RiskEngineException {
		// Lista dei vincoli del PPE
		List<VincoloPPE> listaVincoliPPE = new ArrayList<VincoloPPE>();
		Strategia strategia = richiesta51.getStrategiaEffettiva();
		// Vincoli in richiesta
		List<Vincolo> listaVincoli = richiesta51.getVincoli();
		ListIterator<Vincolo> vincoliIterator = listaVincoli.listIterator();
		while (vincoliIterator.hasNext()) {
			Vincolo vincolo = vincoliIterator.next();
			// Per i vincoli su singolo ISIN, NON aggiungo il vincolo se il titolo
			// non ha informazioni associate o è già in vincolo di mantengo.
			if (vincolo.getItems().size() == 1 && ((ItemVincolo) vincolo.getItems().get(0)).getAttributo().equalsIgnoreCase("ISIN")) {
				String codiceTitolo = ((ItemVincolo) vincolo.getItems().get(0)).getValore();
				InfoTitoloPPE infoTitoloPPE = richiesta51.getInfoTitoliMap().get(codiceTitolo);
				if (infoTitoloPPE == null || infoTitoloPPE.isTitoloInVincoloMantengo()) {
					continue;
				}
			}
			// Verifico se deve essere aggiunto alla lista dei vincoli o scartato
			vincolo.initVincoloEsplicito(richiesta51);
			GestoreVincoli.getInstance().checkAddVincolo(richiesta51, vincolo, true, false, listaVincoliPPE, listaTitoli, 0, 0, Integer.MAX_VALUE);
		}
		// Vincoli da ptf in essere
		caricaVincoliDaPtfInEssere(richiesta51, listaVincoliPPE, listaTitoli);
		// Vincoli da strategia
		List<VincoloEsteso> listaVincoliStrategia = strategia.getVincoli();
		// The strategy's constraint objects are reduced in place. This must happen before
		// caricaVincoliDaStrategia so that the reduced limits are the ones loaded.
		if (PPEVariablesI.GESTIONE_VINCOLI_FILTRO_DA_STRATEGIA && (isVincoliDeltaDaStrategiaConSommaUno(richiesta51, listaVincoliStrategia))) {
			rimodulaVincoliDeltaDaStrategiaConSommaUno(richiesta51);
		}
		caricaVincoliDaStrategia(richiesta51, listaVincoliPPE, listaTitoli);
		return listaVincoliPPE;
	}


	/**
	* Indica se ci sono vincoli DELTA di strategia a valore fisso (percentuali o in valore)
	* la cui somma in percentuale dà un valore pari a 100%.
	* @param richiesta51 Richiesta
	* @param listaVincoliStrategia Lista di vincoli in strategia
	* @return true se i vincoli DELTA della strategia sommano a 1, false altrimenti
	*/
	private static boolean isVincoliDeltaDaStrategiaConSommaUno(Richiesta51 richiesta51, List<VincoloEsteso> listaVincoliStrategia) {
		double importoInvestibile = richiesta51.getImportoInvestibileOriginale();
		
		ListIterator<VincoloEsteso> listaVincoliStrategiaIterator = listaVincoliStrategia.listIterator();
		double sommaMinVincoliDeltaPerc = 0.0;
		while (listaVincoliStrategiaIterator.hasNext()) {
			VincoloEsteso vincoloEsteso = listaVincoliStrategiaIterator.next();
			double minVincolo = vincoloEsteso.getMin();
			double maxVincolo = vincoloEsteso.getMax();
			String tipoVincolo = vincoloEsteso.getTipo();
			String unitaVincolo = vincoloEsteso.getUnita();
			// Only fixed DELTA constraints contribute their min to the sum. Other types or units
			// are ignored.
			if ((minVincolo == maxVincolo) && "DELTA".equalsIgnoreCase(tipoVincolo) && "PERC".equalsIgnoreCase(unitaVincolo)) {
				sommaMinVincoliDeltaPerc = sommaMinVincoliDeltaPerc + minVincolo;
			} else if ((minVincolo == maxVincolo) && "DELTA".equalsIgnoreCase(tipoVincolo) && "EURO".equalsIgnoreCase(unitaVincolo)) {
				// Occorre ottenere il dato relativo al vincolo all'interno del MONTE
				// per poter calcolare il valore percentuale
				double percMantengoSingoloVincolo = 0.0;
				// For isCliente6 the value comes from calcolaPercMantengoSingoloVincolo6.
				if (!Util.isCliente6()) {
					percMantengoSingoloVincolo = GestoreVincoli.getInstance().calcolaPercMantengoSingoloVincolo(richiesta51, vincoloEsteso);
				} else {
					percMantengoSingoloVincolo = GestoreVincoli.getInstance().calcolaPercMantengoSingoloVincolo6(richiesta51, vincoloEsteso);
				}
				// An amount constraint is scaled to a fraction. For example, min 30000, an
				// investable amount of 100000 and a value of 20000 add 30000 / 80000 = 0.375.
				sommaMinVincoliDeltaPerc = sommaMinVincoliDeltaPerc + minVincolo / (importoInvestibile - percMantengoSingoloVincolo);
			}
		}
		// The sum is compared to 1 exactly, with no tolerance. For example, 0.6 + 0.4 matches.
		if (sommaMinVincoliDeltaPerc == 1) {
			return true;
		}
		return false;
	}
	
}
