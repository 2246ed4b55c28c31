package eltavan.riskEngine.ppe.model;

import it.eltavan.paaengine.logic.GestoreProdotti;
import it.eltavan.paaengine.messaggio.ProdottiKeyType;
import it.eltavan.paaengine.messaggio.impl.ProdottiKeyTypeImpl;
import it.eltavan.paaengine.model.impl.AssetType;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.model.impl.ParametriProdottoKey;
import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.paaengine.pickingEngine.model.VincoloType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.supplier.GestoreCatalogoEsperia;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.ppe.supplier.GestoreVincoli;
import eltavan.riskEngine.ppe.supplier.SoglieAdeguatezza;
import eltavan.riskEngine.rischio.supplier.GestoreRischio;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.utility.RiskEngineException;

/**
 * Classe che modella la sessione di picking
 */
public class SessionePickingEsperia extends SessionePicking {
	private static final Logger LOGGER = Logger.getLogger(SessionePickingEsperia.class);

	/**
	 * Titles taken out of the domain by eliminaTitoliNonCoperti, with weight fixed at their min,
	 * or at 0.
	 */
	private List<TitoloPPE> listaNonCoperti = new ArrayList<TitoloPPE>();

	/**
	 * The order matters. Titles must exist before constraints because coefficient arrays are
	 * indexed by title position. Uncovered titles are removed after constraints are built, so
	 * their weights can be taken off the limits, and the <= 0 cleanup runs on the already
	 * compacted arrays. Failures surface as RiskEngineException, never as false.
	 */
	public boolean initSessione(Messaggio messaggio) throws RiskEngineException {
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		setListaTitoli(new ArrayList<TitoloType>());
		setVincoli(new ArrayList<VincoloType>());

		// caricare parametri
		caricaParametri(richiesta51);
		
		caricaListaTitoli(richiesta51);

		// carica vincoli da Richiesta e vincoli di adeguatezza
		caricaListaVincoli(richiesta51);

		// mette i max dei titoli che non sono coperti lato Rischio uguali al loro min
		eliminaTitoliNonCoperti(richiesta51);

		// eliminare titoli con vincoli <= 0
		eliminaTitoliInVincoliLEZero();

		// varie
		checkFinali();
		return true;
	}

	
	/**
	 * Questa prende nella richiesta_51 il portafoglio modello di riferimento (ptfTarget_R51) e i parametri del picking.
	 * @param richiesta51 richiesta_51 da cui estrarre i parametri
	 * @throws RiskEngineException
	 */
	public void caricaParametri(Richiesta51 richiesta51) throws RiskEngineException {
		ParametriSessionePicking psp = new ParametriSessionePicking();
		if (richiesta51.getAderenza() != null)
			psp.setAderenza(richiesta51.getAderenza());
		
		// 1. salva l'importo investibile originale
		richiesta51.setImportoInvestibileOriginale(richiesta51.getParametriPicking().getImportoInvestibile());
		
		// 2. caricare PTF Modello
		PortafoglioModelloPPE ptfModello = new PortafoglioModelloPPE();		
		
		PortafoglioTarget portafoglioTarget = richiesta51.getPtfTarget();

		GestoreProdotti gestProd = GestoreProdotti.getInstance();
		GestoreRischio gestRischio = GestoreRischio.getInstance();
		
		List<AssetAllocationItem> listAA = portafoglioTarget.getAssetAllocationItems();
		// This list is filled in place. Every index must resolve to a catalog product with a
		// non-empty risk code known to GestoreRischio, otherwise the whole load fails.
		List<PortafoglioItem> listaPi = (List<PortafoglioItem>) ptfModello.getAssetAllocationItem();
		for (AssetAllocationItem aa : listAA) {
			String codiceIndice = aa.getCodice();
			ProdottiKeyType prodottiKeyType = new ProdottiKeyTypeImpl();
			prodottiKeyType.setCodiceInterno(codiceIndice);
			ParametriProdottoKey ppk = new ParametriProdottoKey(prodottiKeyType);
			
			// controllo se l'indice c'e' in dbmult 
			ParametriProdotto pp = gestProd.getParametriProdotto(ppk);
			if (pp == null)
				throw new RiskEngineException(LOGGER, 0, "Indice " + codiceIndice + " non trovato nel catalogo");
			
			// reperimento del codice rischio
			String codiceRischio = pp.getCodiceRischio1();
			if (codiceRischio == null || codiceRischio.length() == 0)
				throw new RiskEngineException(LOGGER, 0, "Codice rischio per indice " + codiceIndice + " non trovato");
			
			// controllo se le metriche sono a disposizione lato Rischio
			if (gestRischio.getTitolo(codiceRischio) == null)
				throw new RiskEngineException(LOGGER, 0, "Codice rischio " + codiceRischio + " per indice " + codiceIndice + " non coperto lato rischio");
			
			// creo l'elemento del PTF modello e lo aggiungo a listaPi
			AssetType at = new AssetType();
			// The model item carries the risk code; the index code stays in the source
			// AssetAllocationItem.
			at.setCodice(codiceRischio);
			PortafoglioItem pi = new PortafoglioItem(aa);		
			pi.setAssetType(at);
			pi.setPeso(aa.getPeso());
			listaPi.add(pi);
		}

		setPTFModello(ptfModello);
		
		// 3. caricare parametri del picking
		String algoritmoPicking = richiesta51.getParametriPicking().getAlgoritmoPicking();
		// Both the algorithm and the adherence limit are mandatory. The limit overwrites any
		// aderenza set from the request above.
		if (algoritmoPicking != null) {
			psp.setAlgoritmoPicking(algoritmoPicking);
			Double limiteAderenza = richiesta51.getParametriPicking().getLimiteAderenza();
			if (limiteAderenza != null) {
				psp.setAderenza(limiteAderenza);
			} else {
				throw new RiskEngineException(LOGGER, 0, "Limite non specificato");
			}
		} else {
			throw new RiskEngineException(LOGGER, 0, "Algoritmo picking non specificato");
		}
		setParam(psp);
		
		return;
	}
	
	public void caricaListaTitoli(Richiesta51 richiesta51) throws RiskEngineException {
		// 1. caricare i titoli di ptfInEssere
		caricaListaTitoliDaPtfInEssere(richiesta51);
		
		// 2. caricare i titoli del portafoglio strategia
		caricaListaTitoliDaListaStategia(richiesta51);
		
		// 3. caricare i titoli presi dai vincoli di richiesta
		caricaListaTitoliDaVincoliRichiesta(richiesta51);
		
		// 4. tolgo tutti i titoli con minimo <= 0 che non sono gestiti lato Rischio
		eliminaTitoliNonCopertiNonInMantengo(richiesta51);
		// Al termine di questi 4 step ho la lista completa di titoli da considerare in ottimizzazione
	}

	/**
	 * Carica i titoli del PTF in essere, con min e max pari al loro peso sull'importo investibile.
	 * @param richiesta51
	 * @throws RiskEngineException
	 */
	public void caricaListaTitoliDaPtfInEssere(Richiesta51 richiesta51) throws RiskEngineException {
		List<TitoloPPE> l = (List<TitoloPPE>) getListaTitoli();
		
		for (Iterator iterator = richiesta51.getPtfInEssere().getSaldi().iterator(); iterator.hasNext();) {
			SaldoSuitability s = (SaldoSuitability) iterator.next();
			String codice = s.getCodice();
			
			// creaTitolo registers every code in the info map, so a hit here means the same code
			// appears twice among the saldi.
			InfoTitoloPPE info = richiesta51.getInfoTitoliMap().get(codice);
			if (info != null)
				throw new RiskEngineException(LOGGER, 0, "Titolo ripetuto in ptf in essere " + codice);
			
			TitoloPPE t = creaTitolo(codice, s, richiesta51);
			l.add(t);
		} // fine for
	}
	
	/**
	 * Cerca i titoli nel portafoglio strategia specificata nei parametri del picking. Tutti i titoli in lista sono gestititi lato Rischio.
	 * Inserisce in map il titolo
	 * @param richiesta51
	 * @throws RiskEngineException
	 */
	public void caricaListaTitoliDaListaStategia(Richiesta51 richiesta51) throws RiskEngineException {
		List<TitoloPPE> l = (List<TitoloPPE>) getListaTitoli();

		// Caricare la lista titoli componenti la strategia specificata
		String codiceStrategia = richiesta51.getParametriPicking().getCodiceStrategia();

		List<ParametriProdotto> listaDaStrategia = GestoreCatalogoEsperia.getInstance().getListaTitoliStrategia(codiceStrategia);

		if (listaDaStrategia != null) {
			for (ParametriProdotto pp : listaDaStrategia) {
				String codice = pp.getId().getCodiceInterno();
				
				// cerco se ho gia' caricato quel titolo
				InfoTitoloPPE info = richiesta51.getInfoTitoliMap().get(codice);
				// Codes already loaded from the existing portfolio are skipped, so each title
				// appears once. Strategy titles start at min and max 0 and are marked covered
				// without any check.
				if (info == null) {

					TitoloPPE t = new TitoloPPE(codice, 0, 0.0, pp, null);
					t.setCodiceIsin(pp.getCodiceRischio1());
					t.getId();
					t.initTitoloPPE(richiesta51);
					// creo l'InfoTitoloPPE dentro la richiesta_51 utilizzata dall'estrattore
					InfoTitoloPPE infoTitolo = new InfoTitoloPPE(richiesta51, t, 0.0);
					infoTitolo.setTitoloGestitoLatoRischio(true);
					richiesta51.addInfoTitoloPPE(infoTitolo);
					l.add(t);

				}
			}
		}
	}
	
	/**
	 * Aggiunge i titoli alla lista totale e ne setta il min e max a seconda di cosa dice il vincolo
	 * @param richiesta51
	 * @throws RiskEngineException
	 */
	public void caricaListaTitoliDaVincoliRichiesta(Richiesta51 richiesta51) throws RiskEngineException {
		List<TitoloPPE> l = (List<TitoloPPE>) getListaTitoli();
		for (Vincolo v : richiesta51.getVincoli()) {
			v.initVincoloEsplicito(richiesta51);
			TitoloPPE t = null;
			for (ItemVincolo iv : v.getItems()) {
				String codice = iv.getValore();

				InfoTitoloPPE info = richiesta51.getInfoTitoliMap().get(codice);

				if (info == null) {
					t = creaTitolo(codice, richiesta51);

					l.add(t);
				} else {
					t = info.getTitoloPPE();
				}
			}

			// Se mi trovo in un vincolo mono-titolo (cioe' preso direttamente dalla richiesta) e quindi ho anche preso gia' il titolo
			// relativo lo posso considerare per settare il minimo o il massimo a seconda del caso
			if (v.getItems().size() == 1 && ! (t.getMin() >= 0.0 && t.getMin() == t.getMax())) {
				if (! Double.isNaN(v.getMin())) {// Caso in cui il vincolo dice che ho un min
					// A positive existing min keeps the larger value: 0.05 against 0.10 gives
					// 0.10. A min of 0 is replaced by the constraint's min.
					double min = t.getMin() > 0.0 ? Math.max(t.getMin(), v.getMin()) : v.getMin();
					t.setMin(min);
				}
				if (! Double.isNaN(v.getMax())) { // Caso in cui il vincolo dice che ho un max
					// A positive existing max keeps the smaller value. A max of 0 counts as unset
					// and is replaced by the constraint's max.
					double max = t.getMax() > 0.0 ? Math.min(t.getMax(), v.getMax()) : v.getMax();
					t.setMax(max);
				}
			}
		}
	}
	
	/**
	 * Toglie dalla lista titoli quelli con minimo <= 0 che non sono gestiti lato Rischio
	 * @param richiesta51
	 * @throws RiskEngineException
	 */
	public void eliminaTitoliNonCopertiNonInMantengo(Richiesta51 richiesta51) throws RiskEngineException {
		List<TitoloPPE> l = (List<TitoloPPE>) getListaTitoli();

		Iterator<TitoloPPE> iterator = l.iterator();
		while (iterator.hasNext()) {
			TitoloPPE titoloPPE = iterator.next();
			String codice = titoloPPE.getCodice();
			InfoTitoloPPE info = richiesta51.getInfoTitoliMap().get(codice);
			// Uncovered titles with a positive min stay; eliminaTitoliNonCoperti later freezes
			// them at that min. Removing the code from the info map keeps the map aligned with the
			// list.
			if (titoloPPE.getMin() <= 0.0 && !info.isTitoloGestitoLatoRischio()) {
				iterator.remove();
				richiesta51.getInfoTitoliMap().remove(codice);
			}
		}
	}

	public void caricaListaVincoli(Richiesta51 richiesta51) throws RiskEngineException {
		// prendere i vincoli di richiesta
		caricaListaVincoliRichiesta(richiesta51);
		// creare i vincoli di adeguatezza
		creaVincoliAdeguatezza(richiesta51);
	}
	
	public void caricaListaVincoliRichiesta(Richiesta51 richiesta51) throws RiskEngineException {
		// estraggo la lista titoli e dei vincoli
		List<? extends TitoloType> listaTitoli = getListaTitoli(); // Il suo vero tipo e' List<TitoloPPE>
		List<VincoloPPE> listaVincoliPPE = (List<VincoloPPE>) getVincoli();
		// creare i vincoli da richiesta
		for (Vincolo vincolo : richiesta51.getVincoli()) {
			// Only multi-title constraints are added here; single-title ones were already applied
			// to the title bounds.
			if (vincolo.getItems().size() > 1)
				GestoreVincoli.getInstance().checkAddVincolo(richiesta51, vincolo, true, false, listaVincoliPPE, listaTitoli, 0, 0, Integer.MAX_VALUE);
		}
	}
	
	/**
	 * Crea i vincoli di adeguatezza e li mette nella lista vincoli
	 * @param richiesta51 richiesta 51
	 * @throws RiskEngineException
	 */
	public void creaVincoliAdeguatezza(Richiesta51 richiesta51) throws RiskEngineException {
		creaVincoliAdeguatezza("R", richiesta51.getParametriMifid().getRischio());
		// The int cast truncates: 2.7 becomes "2", the profile key used for the threshold lookup.
		creaVincoliAdeguatezza("L", "" + (int) richiesta51.getParametriMifid().getSituazioneFinanziaria().doubleValue());
		creaVincoliAdeguatezza("OT", "" + (int) richiesta51.getParametriMifid().getHpPrevalente());
	}
	
	public void creaVincoliAdeguatezza(String tipoControllo, String profiloCliente) throws RiskEngineException {
		List<TitoloPPE> listaTitoli = (List<TitoloPPE>) getListaTitoli();
		List<VincoloPPE> listaVincoli = (List<VincoloPPE>) getVincoli();
		
		// mappa titolo -> indice titolo in listaTitoli
		HashMap<TitoloPPE, Integer> mappaIndiciTitoli = new HashMap<TitoloPPE, Integer>();
		int n = listaTitoli.size();
		for(int i=0; i<n; i++)
			mappaIndiciTitoli.put(listaTitoli.get(i), i);
		
		SoglieAdeguatezza soglie = GestoreCatalogoEsperia.getInstance().getSoglieAdeguatezza(tipoControllo, profiloCliente);
		if (soglie == null) {
			throw new RiskEngineException(LOGGER, 0, "Nessuna soglia di adeguatezza  trovata per '" + tipoControllo + "' '" + profiloCliente + "'");
		}

		// raggruppare i titoli per livello di adeguatezza
		HashMap<Integer, List<TitoloPPE>> bucket = new HashMap<Integer, List<TitoloPPE>>();
		
		for (TitoloPPE t : listaTitoli) {
			Integer livello = soglie.getLivello(t.getParametriProdottoTitolo());
			// A missing or zero level falls back to the maximum level of the thresholds.
			if (livello == null || livello.intValue() == 0) {
				LOGGER.debug("Livello non specificato per titolo " + t.getCodice() + " '" + tipoControllo + "' '" + profiloCliente + "' uso il livello massimo");
				livello = soglie.getMaxLivello();
			}
			
			List<TitoloPPE> l = bucket.get(livello);
			if (l == null) {
				l = new ArrayList<TitoloPPE>();
				bucket.put(livello, l);
			}
			l.add(t);
		}

		// trova indice livello piu' basso con limite > 0
		int minLivelloGtZero = Integer.MAX_VALUE;
		for (Map.Entry<Integer, List<TitoloPPE>> e : bucket.entrySet()) {
			Integer livello = e.getKey();
			Double limite = soglie.getSoglia(livello);
			if (limite != null && limite > 0) {
				minLivelloGtZero = Math.min(minLivelloGtZero, livello);
			}
		}

		// creare vincoli
		for (Map.Entry<Integer, List<TitoloPPE>> e : bucket.entrySet()) {
			Integer livello = e.getKey();
			Double limite = soglie.getSoglia(livello);
			if (limite == null) {
				throw new RiskEngineException(LOGGER, 0, "Nessun limite di adeguatezza trovata per il livello '" + tipoControllo + "' '" + profiloCliente + "' '" + livello + "'");
			}
			
			// A level gets a "sum of its titles' weights <= limite" constraint only if it is not
			// the lowest positive level and its limit is below 1.0.
			if (livello != minLivelloGtZero && ! (limite >= 1.0)) {
				VincoloPPE v = new VincoloPPE();
				v.initValori(n);	// indici
				v.setLimite(limite);
				v.setTipoVincolo(0);
				v.setTipoConfronto(1);	//<= limite
				
				List<TitoloPPE> l = e.getValue();
				for (TitoloPPE t : l) {
					v.getValori()[mappaIndiciTitoli.get(t).intValue()] = 1.0;
				}
				listaVincoli.add(v);
			}
		}
	}
	
	/**
	 * Metto i max dei titoli che non sono coperti lato Rischio uguali ai loro min, li tolgo dalla lista titoli e dai vincoli
	 * e riscalo limiti dei vincoli e min/max dei titoli rimasti sull'importo investibile decrementato.
	 * @param richiesta51 richiesta 51 da cui reperire info
	 */
	public void eliminaTitoliNonCoperti(Richiesta51 richiesta51) {
		List<TitoloPPE> l = (List<TitoloPPE>) getListaTitoli();
		List<? extends VincoloType> lv = getVincoli();
		List<TitoloPPE> nonCoperti = getListaNonCoperti();
		
		// 1. cerco eccezioni (titoli non coperti):
		double importoInvestibileOrig = richiesta51.getParametriPicking().getImportoInvestibile();
		double importoInvestibile = importoInvestibileOrig;

		ArrayList<Integer> indiciNonCoperti = new ArrayList<Integer>(); // indici titoli di nonCoperti

		// i is the position in l before any removal, so indiciNonCoperti addresses the still
		// full-length coefficient arrays of the constraints.
		int i = 0;
		for (TitoloPPE t : l) {
			InfoTitoloPPE info = richiesta51.getInfoTitoliMap().get(t.getCodice());
			
			if (! info.isTitoloGestitoLatoRischio()) {
				nonCoperti.add(t);
				if (t.getMin() > 0.0) {
					// metto max = min
					t.setMax(t.getMin());
					// metto peso = min
					t.setPeso(t.getMin());
				} else {
					// metto sia min che max a 0.0
					t.setMin(0.0);
					t.setMax(0.0);
					t.setPeso(0.0);
				}
				indiciNonCoperti.add(i);
				// Uses the min just fixed above. Example: 100000 with an uncovered min of 0.2
				// leaves 80000; titles forced to 0 subtract nothing.
				importoInvestibile -= importoInvestibileOrig * t.getMin();
			}
			i++;
		}

		if (! nonCoperti.isEmpty()) { // ci sono!

			// 1.1. coefficiente per nuovi min/max dei titoli
			double coeff = importoInvestibileOrig / importoInvestibile;

			// 1.2. operazioni su vincoli
			ArrayList<Integer> mappaIndiciBuoni = new ArrayList<Integer>();
			for (int j = 0; j < l.size(); j++) {
				mappaIndiciBuoni.add(j);
			}
			// sottraggo indiciNonCoperti da tutti per avere gli indici validi (cioe' buoni)
			mappaIndiciBuoni.removeAll(indiciNonCoperti);

			// per ogni vincolo
			for (Iterator<? extends VincoloType> iterator = lv.iterator(); iterator.hasNext();) {
				VincoloType v = iterator.next();

				double[] valori = v.getValori();
				// calcolo della somma delle % non coperte per il vincolo
				double percNonCoperti = calcolaPercentualeNonCoperti(valori, indiciNonCoperti, nonCoperti);
				// sottraggo la % non coperta dal limite e riscalo sul nuovo importo investibile
				v.setLimite(Math.max(0.0, v.getLimite() - percNonCoperti) * coeff);

				// The coefficients are compacted to the covered positions in ascending order, so
				// index j matches the title list after the removeAll below.
				double[] valoriTmp = recuperaValori(mappaIndiciBuoni, valori);
				v.setValori(valoriTmp);
			}

			// elimino vincoli
			setVincoli(GestorePPEUtils.eliminaVincoliConCoefficientiTuttiZeroTuttiUno6(lv));
			
			// 1.3. rimuovo dalla lista totale i titoli nonCoperti
			l.removeAll(nonCoperti);
			
			// 1.4. operazioni sui pesi
			for (TitoloPPE t : l) {
				// gestisco solo quelli con valore min valido
				if (t.getMin() > 0.0) {
					t.setMin(t.getMin() * coeff);
				}

				// The max is rescaled only while the min is below 1.0 and is capped at 1.0.
				if (t.getMax() > 0.0 && t.getMin() < 1.0) {
					t.setMax(Math.min(t.getMax() * coeff, 1.0));	// Max non puo' essere > 1
				}
			}
			// Set only when at least one uncovered title exists.
			richiesta51.setImportoInvestibileDecrementato(importoInvestibile);
		}
	}

	/**
	 * Toglie quei titoli che sono dentro vincoli di tipo (valori *Pesi) <= 0 con valori compresi in 0 e 1 e li toglie dalla lista titoli e vincoli
	 * @throws RiskEngineException
	 */
	public void eliminaTitoliInVincoliLEZero() throws RiskEngineException {
		List<TitoloPPE> l = (List<TitoloPPE>) getListaTitoli();
		List<? extends VincoloType> lv = getVincoli();

		List<TitoloPPE> titoliDaEliminare = new ArrayList<TitoloPPE>();
		
		int n = l.size();
		double[] valori;
		for (VincoloType v : lv) {
			// Lavoro sui vincoli <= 0
			if (v.getLimite() <= 0.0 && (v.getTipoConfronto() == 1 || v.getTipoConfronto() == 0)) {
				valori = v.getValori();
				for (int i = 0; i < n; i++) {
					if (valori[i] == 1.0) {
						// guardo il titolo
						TitoloPPE t = l.get(i);
						if (t.getMin() > 0.0)
							throw new RiskEngineException(LOGGER, 0, "Titolo " + t.getCodice() + " in mantengo ma in vincolo di <= 0");
						titoliDaEliminare.add(t);
					}
				}
			}
		}
		
		// se ho trovato qualcosa allora devo eliminare
		if (! titoliDaEliminare.isEmpty()) {
			// stampo i titoli eliminati
			logTitoliEliminati(titoliDaEliminare);

			// lista di indici da mantenere nei vincoli
			List<Integer> indiciBuoni = new ArrayList<Integer>();
			for (int i = 0; i < n; i++)
				indiciBuoni.add(i);

			for (TitoloPPE titoloPPE : titoliDaEliminare) {
				// The cast to Integer makes this remove(Object), which removes the index value
				// itself; remove(int) would drop whatever sits at that position instead. A title
				// found in several constraints is harmless, because the second removal finds
				// nothing.
				indiciBuoni.remove((Integer) l.indexOf(titoloPPE));
			}	
			
			// TOLGO I TITOLI DAI VINCOLI
			for (VincoloType v : lv) {
				valori = v.getValori();
				
				// Tolgo pesi
				double[] valoriTmp = recuperaValori(indiciBuoni, valori);
				v.setValori(valoriTmp);
			}
			
			// Elimino i vincoli con coefficienti tutti a zero o tutti a uno
			setVincoli(GestorePPEUtils.eliminaVincoliConCoefficientiTuttiZeroTuttiUno6(lv));
			
			// TOLGO I TITOLI DALLA LISTA TITOLI
			l.removeAll(titoliDaEliminare);
		}
	}
	
	/**
	 * Recupera i valori specificati da indiciBuoni da 'valori' e li crea in 'valoriTmp' che ritorna
	 * @param indiciBuoni indici da recuperare
	 * @param valori array da cui recuperare
	 * @return array dei valori recuperati
	 */
	private double[] recuperaValori(List<Integer> indiciBuoni, double[] valori) {
		int nBuoni = indiciBuoni.size();
		// -- creo  valori provvisori
		double[] valoriTmp = new double[nBuoni];
		// -- creo i nuovi valori
		for (int j = 0; j < nBuoni; j++) {
			// The output follows the order of indiciBuoni, which is ascending, so the relative
			// title order is kept.
			valoriTmp[j] = valori[indiciBuoni.get(j)];
		}
		return valoriTmp;
	}
	
	/**
	 * Calcola il peso percentuale dei titoli non coperti
	 * @param valori coefficienti del vincolo
	 * @param indiciNonCoperti indici nella lista titoli dei titoli non coperti
	 * @param nonCoperti titoli non coperti, nello stesso ordine di indiciNonCoperti
	 * @return somma dei min dei titoli non coperti presenti nel vincolo
	 */
	protected double calcolaPercentualeNonCoperti(double[] valori, List<Integer> indiciNonCoperti, List<TitoloPPE> nonCoperti) {
		double percNonCoperti = 0.0;
		for (int k = 0; k < indiciNonCoperti.size(); k++) {
			// Only a coefficient of exactly 1.0 counts. nonCoperti and indiciNonCoperti are
			// parallel lists.
			if (valori[indiciNonCoperti.get(k)] == 1.0)
				percNonCoperti += nonCoperti.get(k).getMin();
		}
		return percNonCoperti;
	}
	
	/**
	 * Loggo quali titoli ho eliminato perche' in vincoli <=0
	 * @param titoliDaEliminare lista titoli eliminati
	 */
	private void logTitoliEliminati(List<TitoloPPE> titoliDaEliminare) {
		if (! LOGGER.isDebugEnabled())	// controllo solo per non usare il +
			return;
		String s = "";
		for (TitoloPPE t : titoliDaEliminare) {
			s += t.getCodice() + "\t";
		}
		LOGGER.debug("Titoli eliminati perche' in vincoli <= 0: " + s);
	}

	public void checkFinali() throws RiskEngineException {
		int n = getListaTitoli().size();
		// This runs after every elimination, so only titles still in the optimisation domain count
		// toward the limit.
		if (n > PPEVariablesI.pythonMaxNumTitoli.intValue())
			throw new RiskEngineException(LOGGER, 0, "Dominio di ottimizzazione troppo grande. Ridurlo.");
	}
	// ------------------------------------------------------------------------
	//	getter setter
	// ------------------------------------------------------------------------

	public List<TitoloPPE> getListaNonCoperti() {
		return listaNonCoperti;
	}

	public void setListaNonCoperti(List<TitoloPPE> listaNonCoperti) {
		this.listaNonCoperti = listaNonCoperti;
	}

	// ------------------------------------------------------------------------
	//	metodi di supporto
	// ------------------------------------------------------------------------
	
	/**
	 * Ritorna il titolo corrispondente al codice
	 * @param codice codice titolo da voler generare
	 * @param richiesta51 richiesta51 di riferimento
	 * @return titolo creato
	 * @throws RiskEngineException
	 */
	protected TitoloPPE creaTitolo(String codice, Richiesta51 richiesta51) throws RiskEngineException {
		ProdottiKeyType prodottiKeyType = new ProdottiKeyTypeImpl();
		prodottiKeyType.setCodiceInterno(codice);
		ParametriProdottoKey ppk = new ParametriProdottoKey(prodottiKeyType);
		GestoreProdotti gestProd = GestoreProdotti.getInstance();
		ParametriProdotto pp = gestProd.getParametriProdotto(ppk);
		if (pp != null) {
			//CARICO IL CODICE RISCHIO
				String codiceRischio = pp.getCodiceRischio1();
			
				TitoloPPE t = new TitoloPPE(codice, 0, 0.0, pp, null);
				t.setCodiceIsin(codiceRischio);
				t.getId();
				t.initTitoloPPE(richiesta51);
				
			// creo l'InfoTitoloPPE dentro la richiesta_51
				InfoTitoloPPE infoTitolo = new InfoTitoloPPE(richiesta51, t, 0.0);
				// The title counts as covered only with a non-empty risk code that GestoreTitoli
				// recognises.
				infoTitolo.setTitoloGestitoLatoRischio(codiceRischio.length() > 0 && GestoreTitoli.isStrumentoRischio(codiceRischio));
				richiesta51.addInfoTitoloPPE(infoTitolo);
				
				return t;
		} else {
			throw new RiskEngineException(LOGGER, 0, "Titolo " + codice + " non presente nel catalogo");
		}
	}
	
	/**
	 * Ritorna il titolo corrispondente al codice
	 * @param codice codice titolo da voler creare
	 * @param s saldo suitability da cui estrarre la quantita' del titolo
	 * @param richiesta51 richiesta51 da cui estrarre i parametri del titolo
	 * @return il titolo generato
	 * @throws RiskEngineException
	 */
	protected TitoloPPE creaTitolo(String codice, SaldoSuitability s, Richiesta51 richiesta51) throws RiskEngineException {
		TitoloPPE t = creaTitolo(codice, richiesta51);

		// trovo il saldo del titolo nel ptf delta
		SaldoSuitability delta = GestoreTitoli.getInstance().getSaldoInPtf(richiesta51.getPtfInEssereDelta(), codice, null, codice);

		// This is still the original amount, because the reduction happens later. Example: ctv
		// 30000 plus delta 5000 over 100000 sets min and max to 0.35. If either ctv is NaN the sum
		// is NaN and the bounds stay at the values creaTitolo gave them.
		double importoInvestibile = richiesta51.getParametriPicking().getImportoInvestibile();
		double ctv = s.getCtv();
		double ctvdelta = delta.getCtv();
		
		double ctvsomma = ctv+ctvdelta;
		// se trovo un NAN in CTV di almeno uno dei due vuol dire che non esiste
		if (!Double.isNaN(ctvsomma)) {
			t.setMax(ctvsomma / importoInvestibile);
			t.setMin(ctvsomma / importoInvestibile);
		}

		return t;
	}

}
