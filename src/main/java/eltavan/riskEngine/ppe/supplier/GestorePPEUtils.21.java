package eltavan.riskEngine.ppe.supplier;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;
import it.eltavan.paaengine.logic.Util;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.pickingEngine.model.TitoloType;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.InfoCritiche;
import eltavan.riskEngine.ppe.model.InfoTitoloPPE;
import eltavan.riskEngine.ppe.model.ItemVincolo;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.model.Vincolo;
import eltavan.riskEngine.ppe.model.VincoloEsteso;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.utility.RiskEngineException;

public class GestorePPEUtils {
	private static final Logger logger = Logger.getLogger(GestorePPEUtils.class);

	/**
	 * 
	 * Calcola il numero massimo di posizioni per lotto di ricchezza aggiuntiva
	 * investibile
	 * 
	 * - fase di costruzione del portafoglio: viene tarato sulla base della componente libera
	 * in delta;
	 * - fase di ottimizzazione: viene tarato su base costante sull'importo originariamente
	 * investibile.
	 * 
	 * @param richiesta51
	 * @param strategia
	 * @param importoInvestibilePerStrategia
	 * @param ctvMantengoComplessivo
	 * @return
	 */
	private static int calcolaMaxNumeroPosizioniPerLottoRicchezzaAggiuntivaInvestibile(
			Richiesta51 richiesta51, Strategia strategia,
			double importoInvestibilePerStrategia, double ctvMantengoComplessivo) {
		int nMax=0;
		int numeroMassimoPosizioni=0;
		double componenteLibera = calcolaComponenteLiberaPortafoglioDaInvestire(
				richiesta51, importoInvestibilePerStrategia,
				ctvMantengoComplessivo);

		double lottoRicchezzaAggiuntivaInvestibile = 0.0;
		if (strategia != null) {
			lottoRicchezzaAggiuntivaInvestibile = strategia
					.getLottoRicchezzaAggiuntivaInvestibile();
			numeroMassimoPosizioni = strategia
					.getMaxPosizioniPerLottoRicchezzaAggiuntivaInvestibile();
		}

		// A null strategy or a lot of zero or less gives 0 and avoids the division.
		if (lottoRicchezzaAggiuntivaInvestibile > 0) {
			// Rounds up, so a partial lot still earns positions. For example, 120000 / 50000 =
			// 2.4, and 2.4 * 4 = 9.6 becomes 10.
			nMax = (int) Math.ceil((componenteLibera / lottoRicchezzaAggiuntivaInvestibile)
					* (numeroMassimoPosizioni));
		}
		return nMax;
	}
	
	/**
	 * 
	 * Calcola il numero minimo di posizioni per lotto di ricchezza aggiuntiva
	 * investibile
	 * 
	 * - fase di costruzione del portafoglio: viene tarato sulla base della componente libera
	 * in delta;
	 * - fase di ottimizzazione: viene tarato su base costante sull'importo originariamente
	 * investibile.
	 * 
	 * @param richiesta51
	 * @param strategia
	 * @param importoInvestibilePerStrategia
	 * @param ctvMantengoComplessivo
	 * @return
	 */
	private static int calcolaMinNumeroPosizioniPerLottoRicchezzaAggiuntivaInvestibile(
			Richiesta51 richiesta51, Strategia strategia,
			double importoInvestibilePerStrategia, double ctvMantengoComplessivo) {
		int nMin=0;
		int numeroMinimoPosizioni =0;
		
		double componenteLibera = calcolaComponenteLiberaPortafoglioDaInvestire(
				richiesta51, importoInvestibilePerStrategia,
				ctvMantengoComplessivo);
		
		double lottoRicchezzaAggiuntivaInvestibile = 0.0;
		if (strategia != null) {
			lottoRicchezzaAggiuntivaInvestibile = strategia
					.getLottoRicchezzaAggiuntivaInvestibile();
			numeroMinimoPosizioni = strategia
					.getMinPosizioniPerLottoRicchezzaAggiuntivaInvestibile();
		}
		
		if (lottoRicchezzaAggiuntivaInvestibile > 0) {
			// Rounds down, unlike the maximum. For example, 120000 / 50000 = 2.4, and 2.4 * 2 =
			// 4.8 becomes 4.
			nMin = (int) Math.floor((componenteLibera / lottoRicchezzaAggiuntivaInvestibile)
							* (numeroMinimoPosizioni));
		}
		return nMin;
	}
	
	public static int calcolaNumeroMassimoPosizioniAmmissibili3(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
		return calcolaNumeroMassimoPosizioniAmmissibiliDelta(richiesta51, listaTitoli);
	}	
	
	/**
	 * Il numero di posizioni massimo ammissibile è definito come il minimo tra: 
	 * - il numero di prodotti della strategia;
	 * - la somma tra il numero di consulenze che ragionevolmente si possono immaginare e il numero di posizioni iniziali 
	 * 		Non sapendo a priori quante saranno le consulenze si prova a piu riprese con un valore crescente di apertura consulenza
	 * 		Per quanto riguarda il numero di consulenze ragionevolmente immaginabili viene euristicamente fissato al numero di aperture consulenza iniziale, sottratto delle consulenze eseguite, 
	 * 		delle posizioni in vendita e delle posizioni in acquisto. 
	 * 
	 */
	public static int calcolaNumeroMassimoPosizioniAmmissibili4(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
		
		int numMax = calcolaNumeroMassimoPosizioniAmmissibiliDelta(richiesta51, listaTitoli); // numero massimo di posizioni holding
		int numVen = detNumVen(richiesta51); // numero di posizioni in ptf in essere che risultano in vendita o giudicate "mal allocate"
		int numAcq = detNumAcq(richiesta51); // numero di posizioni in ptf in essere che risultano in acquisto
		logger.debug("NumMax originale: " + numMax);
		logger.debug("Numero Vendite stimato: " + numVen);
		logger.debug("Numero Acquisti stimato: " + numAcq);
		
		int numConExec=richiesta51.getParametriMifid().getNumConsulenzeEseguite(); // numero di aperture consulenza eseguite
		logger.debug("Numero consulenze eseguite: " + numConExec);
		
		// For example, numMax 20, mantengo 5, opLungo 6, 2 executed, 1 sale and 1 purchase give a
		// residue of 2, so the result is min(20, 7) = 7. The max(..., 0) stops the residue from
		// pushing the result below the mantengo count.
		int numMassimo= Math.min(
							numMax, // numero massimo di posizioni ammissibili in virtu' dei vincoli di ptf 
							calcolaPosizioniPtfMantengo(richiesta51, listaTitoli)+// posizioni che con ragionevole certezza rimarranno in mantengo
								Math.max(richiesta51.getParametriMifid().getOpLungo() - numConExec - numVen - numAcq, 0) // numero consulenze residuo
							);
		logger.debug("Numero massimo prodotti: " + numMassimo);
		return numMassimo;
	}
	
	/*
	 *  conta il numero di titoli che comportano un operazione di vendita considerando i titoli da tenere a mantengo
	 *  Tale checks non terrà conto del valore attuale effettivo del titolo preferendo computare adoperare durante la fase di costruzione del ptf delta:
	 *  le regole usate dall'algoritmo per valutare se una posizione e' sovra/sotto allocata e vendibile o meno. 
	 *  In definitiva questi titoli sono considerati come potenzialmente soggetti ad una vendita pertanto concorrono a determinare la quantita di titoli in acquisto 
	 *  le cui release sono presumibilmente ancora da calcolare in un successiva consulenza.
	 *  N.B. una posizione che si deve vendere totalmente al netto dei lotti indivisibili viene giudicata allo stesso modo di una vendibile in quanto 
	 *  diversamente confluirebbe tra gli acquisti di B&H generando una forzatura indebita sul numero di posizioni da acquistare. 
	 */
	private static int detNumVen(Richiesta51 richiesta51) {
		SaldoSuitability s;
		double ctv;
		InfoTitoloPPE infoTitoloPPE;	
		double ii=richiesta51.getParametriPicking().getImportoInvestibile();
		int numVen = 0;
		
		Iterator iterator = richiesta51.getPtfInEssere().getSaldi().iterator();
		while (iterator.hasNext()) {
			s = (SaldoSuitability) iterator.next();
			ctv=s.getCtv();
			infoTitoloPPE = richiesta51.getInfoTitoliMap().get(s.getCodiceCatalogo());
			// A balance is not counted as a sale only when its info exists, it is not sold
			// totally, and it is an exact mantengo, has a NaN minimum, or its minimum (perc * ii)
			// is not below the ctv. A missing info or a total sale is always counted. For example,
			// min 0.1 with ii 100000 gives 10000; that is below ctv 15000, so the balance is
			// counted.
			if(infoTitoloPPE != null && !infoTitoloPPE.isTitoloInPtfInEssereDaVendereTotalmente() &&
					(infoTitoloPPE.isTitoloInMantengoEsattamenteUguale() || 
					Double.isNaN(infoTitoloPPE.getMinVincoloMantengoPerc()) || 
					!(infoTitoloPPE.getMinVincoloMantengoPerc() * ii < ctv))) {
				continue;
			}
			numVen++;
		}
		return numVen;	
	}
	
	/*
	 *  conta il numero di titoli che comportano un operazione di acquisto a cui va comunque aggiunta di norma almeno una posizione per il calcolo delle release e/o rimodulazioni
	 */
	private static int detNumAcq(Richiesta51 richiesta51) {
		SaldoSuitability s;
		double ctv;
		InfoTitoloPPE infoTitoloPPE;
		double ii=richiesta51.getParametriPicking().getImportoInvestibile();
		int numAcq = 0;
		Iterator iterator = richiesta51.getPtfInEssere().getSaldi().iterator();
		while (iterator.hasNext()) {
			s = (SaldoSuitability) iterator.next();
			ctv=s.getCtv();
			infoTitoloPPE = richiesta51.getInfoTitoliMap().get(s.getCodiceCatalogo());
			if (infoTitoloPPE != null
					&& infoTitoloPPE.isTitoloInMantengo()
					&& !infoTitoloPPE.isTitoloInMantengoEsattamenteUguale() 
					&& !Double.isNaN(infoTitoloPPE.getMaxVincoloMantengoPerc()) 
					&& 
					BigDecimal.valueOf(infoTitoloPPE.getMinVincoloMantengoPerc()).multiply(BigDecimal.valueOf(ii)).doubleValue() > (ctv+PPEVariablesI.TOLL_NUM_ACQ.doubleValue())) {
				numAcq++;
			}
		}
		return numAcq;
	}


/*
 *  verifica se esiste un vincolo di ricerca che sia univocamente definito da un prodotto senza attributi specifici che siano 
 *  sia nella lista dei prodotti in vincolo sia nella lista di quelli non soggetti ai vincoli di nummax.
 *  L'ordine di priorita' e':
 *  1: Vincoli;
 *  2: Lista dei titoli non sotto vincoli di nummax;
 */
private static void checkVincRicPerVincNumMax(Richiesta51 richiesta51)
		throws RiskEngineException {
	// 1: se e' definito, estrarre da titInVincNumMax il titolo associato al
	// vincolo e verificare se esiste nella lista di quelle liberi da vincoli
	List<Vincolo> listaVincoli = richiesta51.getVincoli();
	int numTitInVincRicNoManNumMax = 0;
	InfoTitoloPPE infoTitoloPPE;
	for (Iterator iterator = listaVincoli.iterator(); iterator.hasNext();) {
		Vincolo vincolo = (Vincolo) iterator.next();
		// Only constraints made of a single ISIN item with min > 0 count.
		if (vincolo.getItems().size() == 1 && 
				((ItemVincolo)vincolo.getItems().get(0)).getAttributo().equalsIgnoreCase("ISIN") &&
				vincolo.getMin() > 0) {
			String codiceTitolo = ((ItemVincolo)vincolo.getItems().get(0)).getValore();
			infoTitoloPPE = richiesta51.getInfoTitoliMap().get(codiceTitolo);
			if(infoTitoloPPE != null && !infoTitoloPPE.isTitoloInMantengo() 
					&& richiesta51.getTitInVincNumMax().contains(codiceTitolo)) {
				numTitInVincRicNoManNumMax++;
			}
		}
	}
	Set<VincoloEsteso> vincNumMaxSet = richiesta51.getVincNumMax();
	for (Iterator iterator = vincNumMaxSet.iterator(); iterator.hasNext();) {
		VincoloEsteso vincNumMax = (VincoloEsteso) iterator.next();
		int numMax = vincNumMax.getNumeroMassimo();
		// Lowers each numeroMassimo in place by the ISIN-constrained titles outside mantengo. A
		// second call would subtract again. A negative result throws an exception instead of being
		// stored.
		int numTitLiberi = numMax - numTitInVincRicNoManNumMax;
		if (numTitLiberi < 0) {
			throw new RiskEngineException(logger, 2,
					"vincoli non coerenti per numerosita' massima prodotti - (2.4)");
		} else {
			vincNumMax.setNumeroMassimo(numTitLiberi);
		}
	}

}

	/**
	 * Il numero di posizioni massimo ammissibile è definito come somma tra: -
	 * posizioni sicuramenti in mantengo; - il minimo tra: -> la numerosità di
	 * posizioni che si possono allocare come incremento rispetto alla strategia
	 * che, a seconda del delta associato alla consulenza, va dalla strategia
	 * originaria in su. la numerosità di posizioni è ottenuta come prodotto
	 * tra.: a. il rapporto tra il lotto di ricchezza aggiuntivo della
	 * nuova/nuove strategie e la.la lotto di ricchezza nella strategia
	 * originaria ovvero a. la massima numerosità della strategia origindaria;
	 */
	private static int calcolaNumeroMassimoPosizioniAmmissibiliDelta(Richiesta51 richiesta51,List<? extends TitoloType> listaTitoli) {
		
		Strategia strategia = richiesta51.getStrategiaEffettiva();
		int maxPos = strategia.getMaxPosizioniAllocate();
		int nMax = strategia.getMaxPosizioniPerLottoRicchezzaAggiuntivaInvestibile();
		double lrai = strategia.getLottoRicchezzaAggiuntivaInvestibile();
		int numLotti = 0;

		if (lrai > 0) {
			double ctvM = 0.0;
			for (Iterator iterator = richiesta51
					.getComponenteMantengoTitoliMap().values().iterator(); iterator
					.hasNext();) {
				Double m = (Double) iterator.next();
				ctvM = ctvM + m;
			}
			// Clamped at 0 when the mantengo exceeds the original amount. For example, delta
			// 120000 with lrai 50000 gives ceil(2.4) = 3 lots.
			double delta = Math.max(richiesta51.getImportoInvestibileOriginale()- ctvM, 0);
			numLotti = (int) Math.ceil(delta / lrai);
		}

		// maxPos caps only the incremental part; mantengo positions are added on top uncapped.
		return (calcolaPosizioniPtfMantengo(richiesta51, listaTitoli))
				+ (Math.min(numLotti * nMax, maxPos));
	}	
	
	public static int calcolaNumeroMassimoPosizioniAmmissibili(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
		// Cliente4 uses the consultation-based limit and skips everything below.
		if (Util.isCliente4()) {
			return calcolaNumeroMassimoPosizioniAmmissibili4(richiesta51, listaTitoli);
		}

		int numeroMassimoPosizioniAmmisibili = 0;

		Strategia strategia = richiesta51.getStrategiaEffettiva();

		double ctvMantengoComplessivo = richiesta51.getCtvMantengo();
		double importoInvestibileOriginale = richiesta51
				.getImportoInvestibileOriginale();
		int nMantengo = calcolaPosizioniPtfMantengo(richiesta51, listaTitoli);
		int nMaxPtf = 0;

		nMaxPtf = strategia.getMaxPosizioniAllocate();

		int nMin = calcolaMinNumeroPosizioniPerLottoRicchezzaAggiuntivaInvestibile(
				richiesta51, strategia, importoInvestibileOriginale,
				ctvMantengoComplessivo);
		int nMax = calcolaMaxNumeroPosizioniPerLottoRicchezzaAggiuntivaInvestibile(
				richiesta51, strategia, importoInvestibileOriginale,
				ctvMantengoComplessivo);

		// The nMin floor wins over the strategy cap. For example, with nMantengo 3, nMax 10,
		// nMaxPtf 8 and nMin 6, the result is max(min(13, 8), 9) = 9.
		numeroMassimoPosizioniAmmisibili = Math.max(
				Math.min(nMantengo + (nMax), nMaxPtf), nMantengo + (nMin));
		int numMin = Util.isCliente0() ? PAAEngineVariablesI.euristicaTargetIniziale.intValue() : PPEVariablesI.MIN_NUM_PZ_INDELTA.intValue();
		// The result is never lower than the heuristic minimum plus the mantengo positions.
		int numMaxStd = Math
				.max(numMin + nMantengo,
						numeroMassimoPosizioniAmmisibili);

		return numMaxStd;
	}
	
	public static int calcolaNumeroMinimoProdotti3(Richiesta51 richiesta51, List<? extends TitoloType>  listaTitoli) {
		return calcolaNumeroMinimoProdotti(richiesta51, listaTitoli);
	}

	public static int calcolaNumeroMinimoProdotti4(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
		return calcolaNumeroMinimoProdotti(richiesta51, listaTitoli);
	}
	
	private static int calcolaNumeroMinimoProdotti(Richiesta51 richiesta51, List<? extends TitoloType>  listaTitoli) {
		Strategia strategia = richiesta51.getStrategiaEffettiva();
		
		int maxPos = strategia.getMaxPosizioniAllocate();
		int nMin = strategia.getMinPosizioniPerLottoRicchezzaAggiuntivaInvestibile();
		double lrai = strategia.getLottoRicchezzaAggiuntivaInvestibile();
		int numLotti = 0;

		if (lrai > 0) {
			double ctvM = 0.0;
			for (Iterator iterator = richiesta51.getComponenteMantengoTitoliMap().values().iterator(); iterator.hasNext();) {
				Double m = (Double) iterator.next();
				ctvM = ctvM + m;
			}
			double delta = Math.max(richiesta51.getImportoInvestibileOriginale()- ctvM, 0);
			numLotti = (int) Math.ceil(delta / lrai);
		}
		// Same lot count as the maximum, with the per-lot minimum in place of the maximum.
		return (calcolaPosizioniPtfMantengo(richiesta51, listaTitoli))+ (Math.min(numLotti * nMin, maxPos));
	}
	
	public static int calcolaNumeroMinimoProdotti6(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
		TitoloPPE titoloPPE;
		String codiceTitolo;
		InfoTitoloPPE infoTitoloPPE;
		Strategia strategia = richiesta51.getStrategiaEffettiva();
		
		int nMinPtf = 0;
		nMinPtf = strategia.getMinPosizioniAllocate();
		
		int nTitoliInMantengo = 0;
		for (ListIterator<? extends TitoloType> listaTitoliIterator = listaTitoli.listIterator(); 
				listaTitoliIterator.hasNext();) {
			titoloPPE = (TitoloPPE)listaTitoliIterator.next();
			codiceTitolo = titoloPPE.getCodice();
			Map<String, InfoTitoloPPE> infoTitoliMap = richiesta51.getInfoTitoliMap();
			infoTitoloPPE = infoTitoliMap.get(codiceTitolo);
			// Counts only titles with an entry and a balance in the existing portfolio.
			if (infoTitoloPPE != null && 
					(infoTitoloPPE == null || infoTitoloPPE.getSaldoTitoloInPtfInEssere() != null)) {
				if( infoTitoloPPE.isTitoloInMantengo() && !infoTitoloPPE.isTitoloInVincoloMantengoDiEsclusione() && 
						infoTitoloPPE.getSaldoTitoloInPtfInEssere().getCtv() > 0) {
					nTitoliInMantengo++;
				}
			}
		}
		// The strategy minimum plus held mantengo positions with a positive ctv.
		return nMinPtf + nTitoliInMantengo;
	}

	public static int calcolaNumeroMassimoPosizioniAmmissibiliPtfDelta(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
		
		// Cliente3 uses the lot-based delta limit instead of the mantengo count.
		if(Util.isCliente3()) {
			 return calcolaNumeroMassimoPosizioniAmmissibili3(richiesta51, listaTitoli);
		}
		
		Strategia strategia = richiesta51.getStrategiaEffettiva();
		TitoloPPE titoloPPE;
		String codiceTitolo;
		InfoTitoloPPE infoTitoloPPE;


		int nMaxPtf = 0;

		nMaxPtf = strategia.getMaxPosizioniAllocate();

		int nTitoliInMantengo = 0;

		for (ListIterator<? extends TitoloType> listaTitoliIterator = listaTitoli.listIterator(); listaTitoliIterator.hasNext();) {
			titoloPPE = (TitoloPPE)listaTitoliIterator.next();
			codiceTitolo = titoloPPE.getCodice();
			Map<String, InfoTitoloPPE> infoTitoliMap = richiesta51.getInfoTitoliMap();
			infoTitoloPPE = infoTitoliMap.get(codiceTitolo);

			if (infoTitoloPPE != null && 
					(infoTitoloPPE == null || infoTitoloPPE.getSaldoTitoloInPtfInEssere() != null)) {
				// Cliente6 counts only mantengo positions with a positive ctv; other clients count
				// them whatever the ctv.
				if (Util.isCliente6() && infoTitoloPPE.isTitoloInMantengo() && !infoTitoloPPE.isTitoloInVincoloMantengoDiEsclusione() && 
						infoTitoloPPE.getSaldoTitoloInPtfInEssere().getCtv() > 0) {
					nTitoliInMantengo++;
				} else if (!Util.isCliente6() && infoTitoloPPE.isTitoloInMantengo() && !infoTitoloPPE.isTitoloInVincoloMantengoDiEsclusione()) {
					nTitoliInMantengo++;
				}
			}
		}

		return nMaxPtf + nTitoliInMantengo;
	}

	public static List<? extends TitoloType> eliminaGestioniNonCompatibili(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
		TitoloPPE titoloPPE;
		String codiceTitolo;
		InfoTitoloPPE infoTitoloPPE;
		ParametriProdotto pp;
		double trMin;
		double maxSoglia = 0.0;
		// recupero il valore di R del cliente come indicato in input
		double rischioCliente = Double.valueOf(richiesta51.getParametriMifid().getRischio());

		Map<String, InfoTitoloPPE> infoTitoliMap = richiesta51.getInfoTitoliMap();
		// elimina le gestioni con un TRMIN > R
		for (Iterator<? extends TitoloType> iteratoriTitoli = listaTitoli.iterator(); iteratoriTitoli.hasNext();) {
			TitoloType titolo = iteratoriTitoli.next();
			titoloPPE = (TitoloPPE)titolo;
			codiceTitolo = titoloPPE.getCodice();
			infoTitoloPPE = infoTitoliMap.get(codiceTitolo);
			pp = titoloPPE.getParametriProdottoTitolo();
			if (!infoTitoloPPE.isTitoloInMantengo() && !infoTitoloPPE.isTitoloInScadenza() && !infoTitoloPPE.isTitoloInVincoloRinnovoPOfasePrePicking()) {
				if (pp.isGestioneTradizionale() || (Util.isCliente0() && pp.isGestioneGPF())) {
					trMin = pp.getTolleranzaRischioMin();
					if (trMin > rischioCliente) {
						iteratoriTitoli.remove();
					} else if (trMin > maxSoglia) {
						maxSoglia = trMin;
					}
				}
			}
		}

		// elimina i titoli troppo tranquilli rispetto al max trMin
		for (Iterator<? extends TitoloType> iteratoriTitoli = listaTitoli.iterator(); iteratoriTitoli.hasNext();) {
			TitoloType titolo = iteratoriTitoli.next();
			titoloPPE = (TitoloPPE)titolo;
			codiceTitolo = titoloPPE.getCodice();
			infoTitoloPPE = infoTitoliMap.get(codiceTitolo);
			pp = titoloPPE.getParametriProdottoTitolo();
			if (!infoTitoloPPE.isTitoloInMantengo() && !infoTitoloPPE.isTitoloInScadenza() && !infoTitoloPPE.isTitoloInVincoloRinnovoPOfasePrePicking()) {
				if (pp.isGestioneTradizionale() || (Util.isCliente0() && pp.isGestioneGPF())) {
					trMin = pp.getTolleranzaRischioMin();
					if (trMin < maxSoglia) {
						iteratoriTitoli.remove();
					}
				}
			}
		}

		return listaTitoli;
	}	

	public static void eliminaTitoliComplessitaNonCompatibile(Richiesta51 richiesta, List<? extends TitoloType> listaTitoli) {		
		TitoloPPE titoloPPE;
		String codiceTitolo;
		InfoTitoloPPE infoTitoloPPE;

		InfoCritiche infoCritiche;

		Iterator<? extends TitoloType> it = listaTitoli.iterator();
		// Only the value 1 enables illiquid titles.
		boolean propIlliq = richiesta.getParametriPicking().getProponiIlliquidi() == 1 
				? true : false;
		for (; it.hasNext();) {
			titoloPPE = (TitoloPPE)it.next();

			codiceTitolo = titoloPPE.getCodice();
			Map<String, InfoTitoloPPE> infoTitoliMap = richiesta.getInfoTitoliMap();
			infoTitoloPPE = infoTitoliMap.get(codiceTitolo);
			infoCritiche = infoTitoloPPE.getInfoCritiche();
			// se la complessita' del titolo non e' compatibile con quella del
			// cliente, oppure il titolo e' illiquido e non si propongono
			// illiquidi --> elimina i titoli che NON siano in mantengo
			if (!infoTitoloPPE.isTitoloConComplessitaCommercialeCompatibile() &&
					!codiceTitolo.contains(PPEVariablesI.VALORE_SEPARATORE_CODICE_TITOLO_COMPOSTO.getValue()) &&
					!codiceTitolo.endsWith(PPEVariablesI.VALORE_MARCATURA.getValue()) &&
					!infoTitoloPPE.isTitoloInMantengo() &&
					!infoTitoloPPE.isTitoloInVincoloRinnovoPOfasePrePicking() ||
					(!propIlliq && !infoTitoloPPE.isTitoloInMantengo() &&
							infoCritiche != null && infoCritiche.isTitoloInMantieniPerClasseDiLiquidita())) {
				it.remove();
			}
		}		
	}
	
	public static double ripulisciCtvDeltaNonSignificativi(PtfIsr ptfPicking, PtfIsr ptfPickingDelta) {
		SaldoSuitability saldoPicking, saldoPickingDelta;
		double ctvDeltaDannosi=0.0;
		
		// Pairs balances by index, so both portfolios must list the same securities in the same
		// order. The delta list must be at least as long as the picking list.
		for(int i=0; i<ptfPicking.getSaldi().size();i++){
			saldoPicking = (SaldoSuitability) ptfPicking.getSaldi().get(i);
			saldoPickingDelta = (SaldoSuitability) ptfPickingDelta.getSaldi().get(i);
			
			// For Cliente0, deltas below TOLL_CTV_DELTA are left untouched; for other clients
			// every small delta qualifies.
			boolean ctvSign = !Util.isCliente0() || (Util.isCliente0() && Math.abs(saldoPickingDelta.getCtv())>=PPEVariablesI.TOLL_CTV_DELTA.doubleValue());
			
			if(saldoPicking.getCtv()>0 && 
					Math.abs(saldoPickingDelta.getCtv()) < PPEVariablesI.VALORE_MINIMO_CTV_DELTA_PER_CONTROLLI_SUITABILITY.doubleValue() 
					&& ctvSign) {
				// azzera il delta non significativo riportandolo sul saldo di picking
				ctvDeltaDannosi += saldoPickingDelta.getCtv();
				// Moves the delta into the picking balance. For example, picking 1000 with delta
				// 30 becomes 970 with delta 0, and 30 is added to the returned total.
				saldoPicking.setCtv(saldoPicking.getCtv()-saldoPickingDelta.getCtv());
				saldoPickingDelta.setCtv(0.0);
			}
		}
		
		// A signed sum of the deltas that were zeroed.
		return ctvDeltaDannosi;		
	}
	
	public static int calcolaNumeroMinimoPosizioniAmmissibiliPtfDelta(Richiesta51 richiesta51) {
		SaldoSuitability s;
		InfoTitoloPPE infoTitoloPPE;
		int nMan = 0; // num titoli in mantengo
		
		// Conteggio i titoli in mantengo e non eligibili per la vendita
		Map<String, InfoTitoloPPE> infoTitoliMap = richiesta51.getInfoTitoliMap();
		// Looked up by full code. The same rules as above apply, and titles to be sold totally are
		// excluded; the heuristic target is added to the count.
		for (Iterator iterator = richiesta51.getPtfInEssere().getSaldi().iterator(); iterator.hasNext();) {
			s = (SaldoSuitability) iterator.next();
			infoTitoloPPE = infoTitoliMap.get(s.getCodiceCompleto());
			if (infoTitoloPPE != null && 
					(infoTitoloPPE == null || infoTitoloPPE.getSaldoTitoloInPtfInEssere() != null)) {
				if( infoTitoloPPE.isTitoloInMantengo() && !infoTitoloPPE.isTitoloInVincoloMantengoDiEsclusione() && 
						!infoTitoloPPE.isTitoloInPtfInEssereDaVendereTotalmente() && infoTitoloPPE.getSaldoTitoloInPtfInEssere().getCtv() > 0) {
					nMan++;
				}
			}
		}
		// il numero minimo di posizioni è rappresentato come i titoli in mantengo piu' l'euristica inizialmente prevista
		return nMan + PAAEngineVariablesI.euristicaTargetIniziale.intValue();
	}

}
