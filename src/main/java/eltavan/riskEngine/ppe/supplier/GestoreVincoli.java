/*
 * Builds and checks the constraint data used when computing a portfolio proposal for a Richiesta51
 * request, keeping every result on that request rather than in the class. inizializzaInfoVincoli
 * turns each title and each non-type-2 constraint of the picking session into an InfoVincolo and
 * files it into the request's full set and its post-optimization and post-elaboration unsatisfied
 * sets. checkAddVincolo expands one Vincolo into one or two VincoloPPE bounds appended to a list
 * owned by the caller. The calcola methods add up countervalues of held titles matched by a
 * constraint's items, and the percentage variants divide that sum by the original investable
 * amount. The boolean predicates classify single-item, ISIN-keyed constraints against the current
 * portfolio.
 */
package eltavan.riskEngine.ppe.supplier;

import it.eltavan.paaengine.logic.Util;
import it.eltavan.paaengine.messaggio.ProdottiKeyType;
import it.eltavan.paaengine.messaggio.impl.ProdottiKeyTypeImpl;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.model.impl.ParametriProdottoKey;
import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.paaengine.pickingEngine.model.VincoloType;
import it.eltavan.utility.engines.StackGestori;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.configurazione.Parameters;
import eltavan.riskEngine.ppe.model.InfoTitoloPPE;
import eltavan.riskEngine.ppe.model.InfoVincolo;
import eltavan.riskEngine.ppe.model.ItemVincolo;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.SessionePicking;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.model.Vincolo;
import eltavan.riskEngine.ppe.model.VincoloEsteso;
import eltavan.riskEngine.ppe.model.VincoloPPE;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.utility.RiskEngineException;

/**
 * Classe di utilita per il trattamento 
 * dei vincoli nella richiesta di calcolo proposta di PPE.<br> 
 */
public class GestoreVincoli implements Parameters {
	/**
	 * Created eagerly when the class loads, so getInstance hands back this object for as long as
	 * the field stays non-null.
	 */
	private static GestoreVincoli instance = new GestoreVincoli();
	private GestoreVincoli(){}
	/**
	 * Returns the shared instance; only when the field is null does it build one under the class
	 * lock and then register it with StackGestori.
	 */
	public static GestoreVincoli getInstance() {
		if (instance == null) {
			synchronized (GestoreVincoli.class) {
				if (instance == null) {
					instance = new GestoreVincoli();
				}
			}
			// Registration runs after the synchronized block, once the null check has passed.
			StackGestori.getInstance().inserisciGestore(instance); 
		}
		return instance;
	}
	
	/**
	 * Calcola infoVincoli ed infoTitoli e le sue evidenze cumulative su titoli e vincoli.
	 */
		public void inizializzaInfoVincoli(Richiesta51 richiesta51) {
		// Without a picking session the method returns at once and the request's three InfoVincolo
		// sets are left as they were.
		SessionePicking sp = richiesta51.getParametriPPE();
		List<? extends TitoloType> listaTitoli;
		Iterator iterator;
		
		if(sp != null) {
			listaTitoli = sp.getListaTitoli();
			// A null or empty title list returns before the constraint loop, so the session's
			// constraints are then skipped as well.
			if ((listaTitoli == null) || ((listaTitoli != null) && (listaTitoli.size() == 0))) {
				return;
			}
			
			iterator = listaTitoli.iterator();
			while (iterator.hasNext()) {
				// The cast expects every element of the title list to be a TitoloPPE; any other
				// element type throws ClassCastException.
				TitoloPPE titoloPPE = (TitoloPPE)iterator.next();
				
				InfoVincolo infoVincolo = new InfoVincolo(richiesta51,titoloPPE);
				// Each InfoVincolo always goes into the full set; the two checks below are
				// independent, so one entry can also land in both unsatisfied sets.
				richiesta51.getInfoVincoliSet().add(infoVincolo);
				if (!infoVincolo.isVincoloSoddisfattoPostOttimizzazione()) {
					richiesta51.getInfoVincoliNonSoddisfattiPostOttimizzazioneSet().add(infoVincolo); 
				}
				if (!infoVincolo.isVincoloSoddisfattoPostElaborazione()) {
					richiesta51.getInfoVincoliNonSoddisfattiPostElaborazioneSet().add(infoVincolo); 
				}
			}
			
			// Constraints are processed only after every title has produced its own InfoVincolo,
			// and each constraint receives the whole title list for its evaluation.
			List<? extends VincoloType> listaVincoli = sp.getVincoli();
			if ((listaVincoli == null) || ((listaVincoli != null) && (listaVincoli.size() == 0))) {
				return;
			}
			
			iterator = listaVincoli.iterator();
			while (iterator.hasNext()) {
				VincoloPPE vincoloPPE = (VincoloPPE)iterator.next();
				
				// i vincoli di tipo 2 non generano infoVincolo
				if (vincoloPPE.getTipoVincolo() == 2) {
					continue;
				} else {
					InfoVincolo infoVincolo = new InfoVincolo(richiesta51,vincoloPPE,listaTitoli);			
					richiesta51.getInfoVincoliSet().add(infoVincolo);
					if (!infoVincolo.isVincoloSoddisfattoPostOttimizzazione()) {
						richiesta51.getInfoVincoliNonSoddisfattiPostOttimizzazioneSet().add(infoVincolo); 
					}
					if (!infoVincolo.isVincoloSoddisfattoPostElaborazione()) {
						richiesta51.getInfoVincoliNonSoddisfattiPostElaborazioneSet().add(infoVincolo); 
					}
				}	
			}
		}
	}
	
	
	/**
	 * calcola CtvManRel sottostante al vincolo.<br>
	 */
	public double calcolaCtvManRelVinc(Richiesta51 richiesta51, Vincolo vincolo) {
		// Sums the relaxed hold countervalues (request map from code to Double) reached by the
		// constraint's items; an item's contribution is added once per match, so a code matched by
		// two items counts twice.
		double ctvManRelVinc = 0.0d;
		
		List<ItemVincolo> listaItemVincolo = vincolo.getItems();
		Iterator iterator = listaItemVincolo.iterator();
		while (iterator.hasNext()) {
			double ctv = 0.0d;
						
			ItemVincolo itemVincolo = (ItemVincolo) iterator.next();
			String attributo = itemVincolo.getAttributo();
			String valore   = itemVincolo.getValore();
			// An item with a non-blank attribute other than ISIN, or one with a null or blank
			// value, selects by product attribute over every code in the relaxed map; otherwise
			// the value is taken as the code itself and read straight from the map.
			if (((attributo != null) 
					&& (!"ISIN".equals(attributo)) 
					&& (attributo.trim().length() != 0))
				||
					(	
					 (valore == null)
					|| 
					 (valore.trim().length() == 0)	
					) 	
			){	
						
				Iterator iterator2 = richiesta51.getComponenteMantengoRelaxedTitoli().keySet().iterator();
				while (iterator2.hasNext()) {
					String key = (String) iterator2.next();
					
					ProdottiKeyType prodottiKeyType = new ProdottiKeyTypeImpl();
					prodottiKeyType.setCodiceIsin(key);
					ParametriProdottoKey ppk = new ParametriProdottoKey(prodottiKeyType);
					
					// Codes without product parameters contribute nothing. Example: relaxed map
					// {A=100, B=50}, one attribute item that both A and B satisfy in isSelectable,
					// gives 150.
					if (GestoreProdottiPPE.getInstance().getParametriProdotto(ppk) != null) {
						ParametriProdotto pp = GestoreProdottiPPE.getInstance().getParametriProdotto(ppk);
					
						if (pp.isSelectable(attributo, valore)) {
							Double ctvManRel = richiesta51.getComponenteMantengoRelaxedTitoli().get(key);
							// A null map entry counts as 0 instead of failing on unboxing.
							ctv = ctvManRel != null ? ctvManRel.doubleValue() : 0.0d;

							ctvManRelVinc += ctv;
						}
					}
				}	
			} else {
				
				// Direct branch: an ISIN item with value A on the map {A=100, B=50} contributes
				// 100, and a value not in the map contributes 0.
				Double ctvManRel = richiesta51.getComponenteMantengoRelaxedTitoli().get(valore);
				ctv = ctvManRel != null ? ctvManRel.doubleValue() : 0.0d;
			
				ctvManRelVinc += ctv;
			}
		}
		
		return ctvManRelVinc;
	}
	
	
	
	/**
  	 * Calcola peso percentuale da rispettare con componente mantengo dovuto a singolo vincolo,
  	 * ovvero totale importi con mantengo nel portafoglio in essere per ogni singolo vincolo
  	 * per i titoli di mantengo in quanto TIPO = HOLD oppure in quanto in un vincolo soddisfatto post ottimizzazione
	 */
	public double calcolaPercMantengoSingoloVincolo(Richiesta51 richiesta51, Vincolo vincolo) {
		// Clients 4 and 0 go to the dedicated variant; every other client runs the code below.
		if (Util.isCliente4() || Util.isCliente0()) return calcolaPercMantengoSingoloVincolo0(richiesta51, vincolo);
		
		double percMantengoSingoloVincolo = 0.0;
		double ctvMantengoSingoloVincolo = 0.0;	
		Map<String,InfoTitoloPPE> infoTitoliMap = richiesta51.getInfoTitoliMap();
		
		// Each item adds the hold countervalue of the current-portfolio balances it matches, and
		// the total is later divided by the original investable amount.
		List<ItemVincolo> listaItemVincolo = vincolo.getItems();
		ListIterator<ItemVincolo> listaItemVincoloIterator = listaItemVincolo.listIterator();
		while (listaItemVincoloIterator.hasNext()) {
			ItemVincolo itemVincolo = listaItemVincoloIterator.next();
			String attributo = itemVincolo.getAttributo();
			String valore   = itemVincolo.getValore();
			if (((attributo != null) 
					&& (!"ISIN".equals(attributo)) 
					&& (attributo.trim().length() != 0))
				||
					(	
					 (valore == null)
					|| 
					 (valore.trim().length() == 0)	
					)	) {
	
				// Attribute branch: every balance of the summed current portfolio is tested
				// against the item via its product parameters, which are looked up by catalog
				// code.
				Iterator saldoObjectIterator = richiesta51.getPtfInEssereSomma().getSaldi().iterator();
				while (saldoObjectIterator.hasNext()) {
					SaldoSuitability saldo = (SaldoSuitability) saldoObjectIterator.next();
					String primoCodice = saldo.getCodice();
					String codiceCompleto = saldo.getCodiceCompleto();
					String codiceCatalogo = saldo.getCodiceCatalogo();
					String secondoCodice = saldo.getSecondoCodice();					

					// Title info is keyed by catalog code, or by full code for client 6; client 0
					// never reaches this line because of the early delegation.
					String codiceTitolo = (!Util.isCliente0() && !Util.isCliente6()) ? codiceCatalogo : codiceCompleto;
					InfoTitoloPPE infoTitoloPPE = infoTitoliMap.get(codiceTitolo);
					
					ProdottiKeyType prodottiKeyType = new ProdottiKeyTypeImpl();
					prodottiKeyType.setCodiceIsin(saldo.getCodiceCatalogo());
					ParametriProdottoKey ppk = new ParametriProdottoKey(prodottiKeyType);
					
					if (GestoreProdottiPPE.getInstance().getParametriProdotto(ppk) != null) {
						ParametriProdotto pp = GestoreProdottiPPE.getInstance().getParametriProdotto(ppk);
								
						if (pp.isSelectable(attributo, valore)) {
							// Balances that are selected but whose title is unknown or not in hold
							// are skipped with continue, which moves on to the next balance.
							if ( (infoTitoloPPE == null) || (!infoTitoloPPE.isTitoloInMantengo()) ) {
								continue;
							} else {
									// Priority for the amount: the balance's own countervalue when
									// its delta is not NaN; then the current-portfolio
									// countervalue for illiquid titles held by strategy; then the
									// same value when CALCOLO_MANTENGO_VINCOLO_RICHIESTA is off;
									// otherwise the hold component derived from the request's
									// constraints.
									if (infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaDiversoDaNaN()) {
									ctvMantengoSingoloVincolo += saldo.getCtv();									
								}
								else if (infoTitoloPPE.isTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo()) {
								   ctvMantengoSingoloVincolo += GestoreTitoli.getInstance().getCtvInPtfInEssere(richiesta51, primoCodice, secondoCodice, Util.isCliente0() ? codiceCompleto : codiceCatalogo);
								} 												
								else if (!PPEVariablesI.CALCOLO_MANTENGO_VINCOLO_RICHIESTA.booleanValue()) {
									ctvMantengoSingoloVincolo += GestoreTitoli.getInstance().getCtvInPtfInEssere(richiesta51, primoCodice, secondoCodice, Util.isCliente0() ? codiceCompleto : codiceCatalogo);									
								}
								else { 
									ctvMantengoSingoloVincolo += GestorePPEUtils.calcolaCtvComponenteMantengoDaVincoliInRichiestaPerSingoloTitolo(richiesta51,Util.isCliente0() ? codiceCompleto : codiceCatalogo);								
								}
							}	
						}
					}
				}
			} else {
				// ISIN branch: the item value is used directly as the title key; if that title is
				// not in hold, the continue skips the whole item, not just one balance.
				InfoTitoloPPE infoTitoloPPE = infoTitoliMap.get(valore);
				if  ( (infoTitoloPPE == null) || (!infoTitoloPPE.isTitoloInMantengo()) ) {
					continue;
				} else {
					Iterator saldoObjectIterator = richiesta51.getPtfInEssereSomma().getSaldi().iterator();
					while (saldoObjectIterator.hasNext()) {
						SaldoSuitability saldo = (SaldoSuitability) saldoObjectIterator.next();
						String codiceCatalogo = saldo.getCodiceCatalogo();
						String codiceCompleto = saldo.getCodiceCompleto();
						String primoCodice = saldo.getCodice();
						String secondoCodice = saldo.getSecondoCodice();					
						// Here codiceTitolo, not the raw catalog code, is passed to
						// getCtvInPtfInEssere.
						String codiceTitolo = (!Util.isCliente0() && !Util.isCliente6()) ? codiceCatalogo : codiceCompleto;
						
						// Only balances whose catalog code equals the item value, ignoring case,
						// contribute; the same priority of amount sources as in the attribute
						// branch applies.
						if ((codiceCatalogo.equalsIgnoreCase(valore) )
								 &&
							( (infoTitoloPPE != null) && (infoTitoloPPE.isTitoloInMantengo()) )
								) { 
							if (infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaDiversoDaNaN()) {
								ctvMantengoSingoloVincolo += saldo.getCtv();									
							}
							else if (infoTitoloPPE.isTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo()) {
							   ctvMantengoSingoloVincolo += GestoreTitoli.getInstance().getCtvInPtfInEssere(richiesta51, primoCodice, secondoCodice, codiceTitolo);
							}												
							else if (!PPEVariablesI.CALCOLO_MANTENGO_VINCOLO_RICHIESTA.booleanValue()) {
									ctvMantengoSingoloVincolo += GestoreTitoli.getInstance().getCtvInPtfInEssere(richiesta51, primoCodice, secondoCodice, codiceTitolo);									
							}
							else { 
								ctvMantengoSingoloVincolo += GestorePPEUtils.calcolaCtvComponenteMantengoDaVincoliInRichiestaPerSingoloTitolo(richiesta51,Util.isCliente0() ? codiceCompleto : codiceCatalogo);								
							}
						}
					}
				}
			}
		}	

		// A zero investable amount leaves the result at 0 instead of dividing. Example: 20,000 of
		// matched hold value over 100,000 investable gives 0.2.
		if (richiesta51.getImportoInvestibileOriginale() != 0.0d) {
		   percMantengoSingoloVincolo = ctvMantengoSingoloVincolo / richiesta51.getImportoInvestibileOriginale();
		}
		
		return percMantengoSingoloVincolo;
	}
	
	
	
	/**
  	 * Calcola peso percentuale da rispettare con componente mantengo dovuto a singolo vincolo,
  	 * ovvero totale importi con mantengo nel portafoglio in essere per ogni singolo vincolo
  	 * per i titoli di mantengo in quanto TIPO = HOLD oppure in quanto in un vincolo soddisfatto post ottimizzazione
	 * per il cliente 0
	 */
	public double calcolaPercMantengoSingoloVincolo0(Richiesta51 richiesta51, Vincolo vincolo) {
		// Same total-then-divide logic as the general method, used for clients 0 and 4, with title
		// info keyed by full code in the attribute branch.
		double percMantengoSingoloVincolo = 0.0;
		double ctvMantengoSingoloVincolo = 0.0;	
		
		Map<String,InfoTitoloPPE> infoTitoliMap = richiesta51.getInfoTitoliMap();
		
		List<ItemVincolo> listaItemVincolo = vincolo.getItems();
		ListIterator<ItemVincolo> listaItemVincoloIterator = listaItemVincolo.listIterator();
		while (listaItemVincoloIterator.hasNext()) {
			ItemVincolo itemVincolo = listaItemVincoloIterator.next();
			String attributo = itemVincolo.getAttributo();
			String valore   = itemVincolo.getValore();
			if (((attributo != null) 
					&& (!"ISIN".equals(attributo)) 
					&& (attributo.trim().length() != 0))
				||
					(	
					 (valore == null)
					|| 
					 (valore.trim().length() == 0)	
					)	) {
	
				Iterator saldoObjectIterator = richiesta51.getPtfInEssereSomma().getSaldi().iterator();
				while (saldoObjectIterator.hasNext()) {
					SaldoSuitability saldo = (SaldoSuitability) saldoObjectIterator.next();
					String primoCodice = saldo.getCodice();
					String codiceCompleto = saldo.getCodiceCompleto();
					String codiceCatalogo = saldo.getCodiceCatalogo();
					String secondoCodice = saldo.getSecondoCodice();					

					// The attribute branch looks up title info by full code while the product
					// parameters below are looked up by catalog code.
					InfoTitoloPPE infoTitoloPPE = infoTitoliMap.get(codiceCompleto);
					
					ProdottiKeyType prodottiKeyType = new ProdottiKeyTypeImpl();
					prodottiKeyType.setCodiceIsin(codiceCatalogo);
					ParametriProdottoKey ppk = new ParametriProdottoKey(prodottiKeyType);
					
					if (GestoreProdottiPPE.getInstance().getParametriProdotto(ppk) != null) {
						ParametriProdotto pp = GestoreProdottiPPE.getInstance().getParametriProdotto(ppk);
								
						if (pp.isSelectable(attributo, valore)) {
							if ( (infoTitoloPPE == null) || (!infoTitoloPPE.isTitoloInMantengo()) ) {
								continue;
							} else {
									if (infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaDiversoDaNaN()) {
									ctvMantengoSingoloVincolo += saldo.getCtv();									
								}
								else if (infoTitoloPPE.isTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo()) {
								   ctvMantengoSingoloVincolo += GestoreTitoli.getInstance().getCtvInPtfInEssere(richiesta51, primoCodice, secondoCodice, codiceCompleto);
								} 												
								else if (!PPEVariablesI.CALCOLO_MANTENGO_VINCOLO_RICHIESTA.booleanValue()) {
									ctvMantengoSingoloVincolo += GestoreTitoli.getInstance().getCtvInPtfInEssere(richiesta51, primoCodice, secondoCodice, codiceCompleto);									
								}
								else { 
									// When this runs for client 4, the ternary passes the catalog
									// code to the hold-component calculation.
									ctvMantengoSingoloVincolo += GestorePPEUtils.calcolaCtvComponenteMantengoDaVincoliInRichiestaPerSingoloTitolo(richiesta51,Util.isCliente0() ? codiceCompleto : codiceCatalogo);								
								}
							}	
						}
					}
				}
			} else {
				// Unlike the general method, the ISIN branch has no early skip: it scans every
				// balance and tests the hold flag per balance.
				Iterator saldoObjectIterator = richiesta51.getPtfInEssereSomma().getSaldi().iterator();
				while (saldoObjectIterator.hasNext()) {
					SaldoSuitability saldo = (SaldoSuitability) saldoObjectIterator.next();
					String primoCodice = saldo.getCodice();
					String codiceCompleto = saldo.getCodiceCompleto();
					String codiceCatalogo = saldo.getCodiceCatalogo();
					String secondoCodice = saldo.getSecondoCodice();					

					String codiceTitolo = codiceCompleto;
					// Client 4 keys title info by catalog code and other callers by full code,
					// while the match against the item value below is always on catalog code.
					InfoTitoloPPE infoTitoloPPE = infoTitoliMap.get(Util.isCliente4() ? codiceCatalogo : codiceTitolo);

					if ( (codiceCatalogo.equalsIgnoreCase(valore)) 
							&&
						( (infoTitoloPPE != null) && (infoTitoloPPE.isTitoloInMantengo()) )
						) { 
						if (infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaDiversoDaNaN()) {
							ctvMantengoSingoloVincolo += saldo.getCtv();									
						}
						else if (infoTitoloPPE.isTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo()) {
						   ctvMantengoSingoloVincolo += GestoreTitoli.getInstance().getCtvInPtfInEssere(richiesta51, primoCodice, secondoCodice, codiceCompleto);
						}												
						else if (!PPEVariablesI.CALCOLO_MANTENGO_VINCOLO_RICHIESTA.booleanValue()) {
								ctvMantengoSingoloVincolo += GestoreTitoli.getInstance().getCtvInPtfInEssere(richiesta51, primoCodice, secondoCodice, codiceCompleto);									
						}
						else { 
							ctvMantengoSingoloVincolo += GestorePPEUtils.calcolaCtvComponenteMantengoDaVincoliInRichiestaPerSingoloTitolo(richiesta51,Util.isCliente0() ? codiceCompleto : codiceCatalogo);								
						}
					}
				}
			}
		}	

		if (richiesta51.getImportoInvestibileOriginale() != 0.0d) {
		   percMantengoSingoloVincolo = ctvMantengoSingoloVincolo / richiesta51.getImportoInvestibileOriginale();
		}
		
		return percMantengoSingoloVincolo;
	}
	
	
	
	
	
	/**
  	 * Calcola peso percentuale da rispettare con componente mantengo dovuto a singolo vincolo,
  	 * ovvero totale importi con mantengo nel portafoglio in essere per ogni singolo vincolo
  	 * per i titoli di mantengo in quanto TIPO = HOLD oppure in quanto in un vincolo soddisfatto post ottimizzazione
	 * per il cliente 6
	 */
	public double calcolaPercMantengoSingoloVincolo6(Richiesta51 richiesta51, Vincolo vincolo) {
		// Variant in which codiceTitolo is the full code for client 6, and is used both for the
		// title-info key and for the countervalue lookups.
		double percMantengoSingoloVincolo = 0.0;
		double ctvMantengoSingoloVincolo = 0.0;	
		Map<String,InfoTitoloPPE> infoTitoliMap = richiesta51.getInfoTitoliMap();
		
		List<ItemVincolo> listaItemVincolo = vincolo.getItems();
		ListIterator<ItemVincolo> listaItemVincoloIterator = listaItemVincolo.listIterator();
		while (listaItemVincoloIterator.hasNext()) {
			ItemVincolo itemVincolo = listaItemVincoloIterator.next();
			String attributo = itemVincolo.getAttributo();
			String valore   = itemVincolo.getValore();
			if (((attributo != null) 
					&& (!"ISIN".equals(attributo)) 
					&& (attributo.trim().length() != 0))
				||
					(	
					 (valore == null)
					|| 
					 (valore.trim().length() == 0)	
					)	) {
	
				Iterator saldoObjectIterator = richiesta51.getPtfInEssereSomma().getSaldi().iterator();
				while (saldoObjectIterator.hasNext()) {
					SaldoSuitability saldo = (SaldoSuitability) saldoObjectIterator.next();
					String primoCodice = saldo.getCodice();
					String codiceCompleto = saldo.getCodiceCompleto();
					String codiceCatalogo = saldo.getCodiceCatalogo();
					String secondoCodice = saldo.getSecondoCodice();					

					String codiceTitolo = (!Util.isCliente0() && !Util.isCliente6()) ? codiceCatalogo : codiceCompleto;
					InfoTitoloPPE infoTitoloPPE = infoTitoliMap.get(codiceTitolo);
					
					ProdottiKeyType prodottiKeyType = new ProdottiKeyTypeImpl();
					prodottiKeyType.setCodiceIsin(saldo.getCodiceCatalogo());
					ParametriProdottoKey ppk = new ParametriProdottoKey(prodottiKeyType);
					
					if (GestoreProdottiPPE.getInstance().getParametriProdotto(ppk) != null) {
						ParametriProdotto pp = GestoreProdottiPPE.getInstance().getParametriProdotto(ppk);
								
						if (pp.isSelectable(attributo, valore)) {
							if ( (infoTitoloPPE == null) || (!infoTitoloPPE.isTitoloInMantengo()) ) {
								continue;
							} else {
									if (infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaDiversoDaNaN()) {
									ctvMantengoSingoloVincolo += saldo.getCtv();									
								}
								else if (infoTitoloPPE.isTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo()) {
								   ctvMantengoSingoloVincolo += GestoreTitoli.getInstance().getCtvInPtfInEssere(richiesta51, primoCodice, secondoCodice, codiceTitolo);
								} 												
								else if (!PPEVariablesI.CALCOLO_MANTENGO_VINCOLO_RICHIESTA.booleanValue()) {
									ctvMantengoSingoloVincolo += GestoreTitoli.getInstance().getCtvInPtfInEssere(richiesta51, primoCodice, secondoCodice, codiceTitolo);									
								}
								else { 
									// In this variant the hold-component calculation also receives
									// codiceTitolo instead of choosing between full and catalog
									// code.
									ctvMantengoSingoloVincolo += GestorePPEUtils.calcolaCtvComponenteMantengoDaVincoliInRichiestaPerSingoloTitolo(richiesta51,codiceTitolo);								
								}
							}	
						}
					}
				}
			} else {
				Iterator saldoObjectIterator = richiesta51.getPtfInEssereSomma().getSaldi().iterator();
				while (saldoObjectIterator.hasNext()) {
					SaldoSuitability saldo = (SaldoSuitability) saldoObjectIterator.next();
					String codiceCatalogo = saldo.getCodiceCatalogo();
					String codiceCompleto = saldo.getCodiceCompleto();
					String primoCodice = saldo.getCodice();
					String secondoCodice = saldo.getSecondoCodice();					
					
					String codiceTitolo = codiceCompleto;

					// ISIN branch: the balance matches when its full code with the relationship
					// part removed equals the item value, ignoring case; a null result never
					// matches.
					String codiceCompletoMenoCodiceRapporto = GestoreTitoli.getInstance().getCodiceCompletoMenoCodiceRapporto(codiceCompleto);
					
					if (  (codiceCompletoMenoCodiceRapporto != null) 
							&&
						  (codiceCompletoMenoCodiceRapporto.equalsIgnoreCase(valore))
						) {
						// Title info for a matched balance is read by full code and must be in
						// hold before any amount is added.
						InfoTitoloPPE infoTitoloPPE = infoTitoliMap.get(codiceCompleto);
						
						if ( (infoTitoloPPE != null) && (infoTitoloPPE.isTitoloInMantengo()) ) { 
						
							if (infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaDiversoDaNaN()) {
								ctvMantengoSingoloVincolo += saldo.getCtv();									
							}
							else if (infoTitoloPPE.isTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo()) {
							   ctvMantengoSingoloVincolo += GestoreTitoli.getInstance().getCtvInPtfInEssere(richiesta51, primoCodice, secondoCodice, codiceTitolo);
							}												
							else if (!PPEVariablesI.CALCOLO_MANTENGO_VINCOLO_RICHIESTA.booleanValue()) {
									ctvMantengoSingoloVincolo += GestoreTitoli.getInstance().getCtvInPtfInEssere(richiesta51, primoCodice, secondoCodice, codiceTitolo);									
							}
							else { 
								ctvMantengoSingoloVincolo += GestorePPEUtils.calcolaCtvComponenteMantengoDaVincoliInRichiestaPerSingoloTitolo(richiesta51,Util.isCliente0() ? codiceCompleto : codiceCatalogo);								
							}
						}
					}
				}
			}
		}	

		// A zero investable amount again yields 0 rather than a division.
		if (richiesta51.getImportoInvestibileOriginale() != 0.0d) {
		   percMantengoSingoloVincolo = ctvMantengoSingoloVincolo / richiesta51.getImportoInvestibileOriginale();
		}
		
		return percMantengoSingoloVincolo;
	}	
	
	
	
	
	
	/**
	 * Esegue check dovuto ad una gestione per Picking Engine del tipo di vincolo NUM.
	 * @param vincolo
	 * @param vincoloEsplicitoDaRichiesta
	 * @param vincoloDaStrategia
	 * @param listaVincoliPPE
	 * @param listaTitoli
	 * @param tipoVincolo
	 * @param provenienzaVincolo
	 * @param vincoloNumMax
	 * @throws RiskEngineException 
	 */
	public void checkAddVincolo(
			Richiesta51 richiesta51,
			Vincolo vincolo,
			boolean vincoloEsplicitoDaRichiesta,
			boolean vincoloDaStrategia,
			List<VincoloPPE> listaVincoliPPE,
			List<? extends TitoloType> listaTitoli,
			int tipoVincolo, 
			int provenienzaVincolo, 
			int vincoloNumMax) throws RiskEngineException {
		
		// The constraint's min and max become the limits of the generated bounds, depending on the
		// relation.
		double min = vincolo.getMin();
		double max = vincolo.getMax();
		
		VincoloPPE vincoloPPE;
		VincoloPPE vincoloPPEMinore;
		VincoloPPE vincoloPPEMaggiore;
		
		// All three candidates are built and tagged up front, but only those the relation needs
		// are appended to the caller's list.
		vincoloPPE = new VincoloPPE();
		vincoloPPEMinore = new VincoloPPE();
		vincoloPPEMaggiore = new VincoloPPE();
		
		vincoloPPE.setTag(vincolo.getTag());
		vincoloPPEMinore.setTag(vincolo.getTag());
		vincoloPPEMaggiore.setTag(vincolo.getTag());
		
		// Integer.MAX_VALUE means no count limit, so the maximum count is set only for other
		// values.
		if (vincoloNumMax != Integer.MAX_VALUE) {			
		   vincoloPPE.setNumeroMassimo(vincoloNumMax);
		   vincoloPPEMinore.setNumeroMassimo(vincoloNumMax);
		   vincoloPPEMaggiore.setNumeroMassimo(vincoloNumMax);		   
		}		
		
		// relazione: 0 uguaglianza, 1 minore, 2 intervallo; tipi 6 e 7 conservano il limite originale
		switch (vincolo.getRelazione()) {
		 case 0: 
			 // Relation 0 yields one equality bound whose target is max.
			 vincoloPPE.setProvenienzaVincolo(provenienzaVincolo);

			 vincoloPPE.setTipoVincolo(tipoVincolo); 											
			 vincoloPPE.initVincoloUguaglianzaPPE(vincolo,vincoloEsplicitoDaRichiesta,vincoloDaStrategia,max,listaTitoli); 

			 if ((tipoVincolo == 6) || (tipoVincolo == 7)) {
			    vincoloPPE.setLimiteOriginale(max);
			 }		 
			 listaVincoliPPE.add(vincoloPPE);
			 break;
		 // Relation 1 always appends an upper bound built from max, then a lower bound from min
		 // unless min is -1.0, which marks it as absent. Example: min -1, max 0.3 appends one
		 // entry; min 0.1, max 0.3 appends two.
		 case 1: 
			 vincoloPPEMinore.setTipoVincolo(tipoVincolo); 
			 vincoloPPEMaggiore.setTipoVincolo(tipoVincolo);

			 vincoloPPEMinore.setProvenienzaVincolo(provenienzaVincolo);
			 vincoloPPEMaggiore.setProvenienzaVincolo(provenienzaVincolo);
			 
			 vincoloPPEMinore.initVincoloMinorePPE(vincolo,vincoloEsplicitoDaRichiesta,vincoloDaStrategia,max,listaTitoli);
			 if ((tipoVincolo == 6) || (tipoVincolo == 7)) {
			    vincoloPPEMinore.setLimiteOriginale(max);
			 }		 
			 listaVincoliPPE.add(vincoloPPEMinore);	

			 if (min != -1.0d) { 
				  vincoloPPEMaggiore.initVincoloMaggiorePPE(vincolo,vincoloEsplicitoDaRichiesta,vincoloDaStrategia,min,listaTitoli);							  
			      if ((tipoVincolo == 6) || (tipoVincolo == 7)) {
			         vincoloPPEMaggiore.setLimiteOriginale(min);
				  }		 
				  listaVincoliPPE.add(vincoloPPEMaggiore);	
			 }
			 break;
		 // Relation 2 appends two entries, first the one built by initVincoloMinorePPE from min
		 // and then the one built by initVincoloMaggiorePPE from max; for types 6 and 7 each also
		 // stores the limit it was built from.
		 case 2:
			 vincoloPPEMinore.setTipoVincolo(tipoVincolo); 
			 vincoloPPEMaggiore.setTipoVincolo(tipoVincolo);
				 
			 vincoloPPEMinore.setProvenienzaVincolo(provenienzaVincolo);
			 vincoloPPEMaggiore.setProvenienzaVincolo(provenienzaVincolo);
			 
			 vincoloPPEMinore.initVincoloMinorePPE(vincolo,vincoloEsplicitoDaRichiesta,vincoloDaStrategia,min,listaTitoli);
			 if ((tipoVincolo == 6) || (tipoVincolo == 7)) {
			    vincoloPPEMinore.setLimiteOriginale(min);
			 }		 
			 listaVincoliPPE.add(vincoloPPEMinore);	
			 vincoloPPEMaggiore.initVincoloMaggiorePPE(vincolo,vincoloEsplicitoDaRichiesta,vincoloDaStrategia,max,listaTitoli);					
			 if ((tipoVincolo == 6) || (tipoVincolo == 7)) {
			    vincoloPPEMaggiore.setLimiteOriginale(max);
			 }		 
			 listaVincoliPPE.add(vincoloPPEMaggiore);
			 break;
		 // Any other relation value appends nothing and raises no error.
		 default : break;
		}
	}
	
	
	/**
	 * True only for a constraint with exactly one item that names a title by ISIN (null, "ISIN" or
	 * blank attribute) with a non-blank value, when that title is in the current portfolio, is not
	 * already in hold, and the bounds state keep-at-least-current-holding in euro or in percent.
	 */
	public boolean isVincoloMantengoEuroMaggioreUgualePerSingoloIsinInRichiesta(Richiesta51 richiesta51,Vincolo vincolo) {
		boolean vincoloMantengoEuroMaggioreUgualePerSingoloIsinInRichiesta = false;

		double importoInvestibile = richiesta51.getImportoInvestibileOriginale();

		if (vincolo != null) {
		List<ItemVincolo> iv = vincolo.getItems();
		// Any item count other than one returns false before the item is examined.
		if (iv.size() != 1) {
			return false;
		}
		if (iv != null) {
			ListIterator<ItemVincolo> ivIterator = iv.listIterator();

			while (ivIterator.hasNext()) {			
				ItemVincolo itemVincolo = ivIterator.next();
				String attributo = itemVincolo.getAttributo();
				String valore   = itemVincolo.getValore();

				// Euro case (blank, null or EURO unit): min must not exceed the title's current
				// countervalue and max must equal the investable amount exactly. Example:
				// investable 100,000, holding 30,000, min 25,000, max 100,000 returns true.
				if ( 
						((attributo == null) 
								|| 
								("ISIN".equals(attributo)) 
								|| 
								(attributo.trim().length() == 0))		
								&&
								((vincolo.getUnita() == null)
										||
										(vincolo.getUnita().trim().length() == 0)
										||
										(vincolo.getUnita().equalsIgnoreCase("EURO"))
										)
										&&
										(valore != null)
										&&
										(valore.trim().length() != 0)
										&& 	
										( vincolo.getMin() <= GestoreTitoli.getInstance().getCtvInPtfInEssere(richiesta51, valore, valore, valore) )
										&&
										( vincolo.getMax() == importoInvestibile ) 
										&&
										( GestoreTitoli.getInstance().isTitoloInPtfInEssere(richiesta51,valore) )
										&& 
										( !GestoreTitoli.getInstance().isTitoloInPtfMantengo(richiesta51,valore,valore,valore) ) 
										) {
					return true;
				} else {
					// Percent case (PERC unit): the holding is divided by the investable amount
					// and max must be exactly 1.0. Example: 30,000 / 100,000 = 0.3, so min 0.25
					// and max 1.0 returns true.
					if ( 
							((attributo == null) 
									|| 
									("ISIN".equals(attributo)) 
									|| 
									(attributo.trim().length() == 0))		
									&&
									((vincolo.getUnita() != null)
											&&
											(vincolo.getUnita().trim().length() != 0)
											&&
											(vincolo.getUnita().equalsIgnoreCase("PERC"))
											)
											&&
											(valore != null)
											&&
											(valore.trim().length() != 0)
											&& 	
											( vincolo.getMin() <= (GestoreTitoli.getInstance().getCtvInPtfInEssere(richiesta51, valore, valore, valore) / importoInvestibile) )
											&&
											( vincolo.getMax() == 1.0d ) 
											&&
											( GestoreTitoli.getInstance().isTitoloInPtfInEssere(richiesta51,valore) )
											&& 
											( !GestoreTitoli.getInstance().isTitoloInPtfMantengo(richiesta51,valore,valore,valore) ) 
											) {
						return true;
					}
				}
			}
		}
		}

		// Reached only when neither case matches, so the result here is false.
		return vincoloMantengoEuroMaggioreUgualePerSingoloIsinInRichiesta;
	}
	
	
	
	
	/**
	 * The cast requires a VincoloEsteso; true for a single ISIN-keyed item with a non-blank value
	 * on a constraint of type NEW, ignoring case, whose title is in the current portfolio.
	 */
	public boolean isVincoloMantengoPerSingoloIsinInRichiesta(Richiesta51 richiesta51,Vincolo vincolo) {
		  boolean vincoloMantengoPerSingoloIsinInRichiesta = false;		
		
		VincoloEsteso vincoloEsteso = (VincoloEsteso) vincolo;

		if (vincoloEsteso != null) {
			List<ItemVincolo> iv = vincoloEsteso.getItems();
			// More or fewer than one item returns false.
			if (iv.size() != 1) {
				return false;
			}
			if (iv != null) {
				Iterator iterator = iv.iterator();

				while (iterator.hasNext()) {			
					ItemVincolo itemVincolo = (ItemVincolo) iterator.next();
					String attributo = itemVincolo.getAttributo();
					String valore   = itemVincolo.getValore();
				
					
					if ( 
							((attributo == null) 
									|| 
							 ("ISIN".equals(attributo)) 
									|| 
							 (attributo.trim().length() == 0))		
					   &&
							("NEW".equalsIgnoreCase(vincoloEsteso.getTipo()))
					   &&
							(valore != null)
					   &&
							(valore.trim().length() != 0)				
					   && 	
					 ( GestoreTitoli.getInstance().isTitoloInPtfInEssere(richiesta51,valore) )
					) {
					   return true;
					} 
				}
		   }
		}
			
		return vincoloMantengoPerSingoloIsinInRichiesta;
	}
	
	
	/**
	 * Same test as the method above without the portfolio check, so for the same inputs it is true
	 * exactly when that method or isVincoloNonMantengoPerSingoloIsinInRichiesta is true.
	 */
	public boolean isVincoloMantengoRelaxedPerSingoloIsinInRichiesta(Richiesta51 richiesta51,Vincolo vincolo) {
		  boolean vincoloMantengoRelaxedPerSingoloIsinInRichiesta = false;		
		
		VincoloEsteso vincoloEsteso = (VincoloEsteso) vincolo;

		if (vincoloEsteso != null) {
			List<ItemVincolo> iv = vincoloEsteso.getItems();
			if (iv.size() != 1) {
				return false;
			}
			if (iv != null) {
				Iterator iterator = iv.iterator();

				while (iterator.hasNext()) {			
					ItemVincolo itemVincolo = (ItemVincolo) iterator.next();
					String attributo = itemVincolo.getAttributo();
					String valore   = itemVincolo.getValore();
				
					
					if ( 
							((attributo == null) 
									|| 
							 ("ISIN".equals(attributo)) 
									|| 
							 (attributo.trim().length() == 0))		
					   &&
							("NEW".equalsIgnoreCase(vincoloEsteso.getTipo()))
					   &&
							(valore != null)
					   &&
							(valore.trim().length() != 0)				
					) {
					   return true;
					} 
				}
		   }
		}
			
		return vincoloMantengoRelaxedPerSingoloIsinInRichiesta;
	}
	
	
	/**
	 * Same test as isVincoloMantengoPerSingoloIsinInRichiesta with the portfolio check negated:
	 * true for a single ISIN item on a NEW constraint whose title is not currently held.
	 */
	public boolean isVincoloNonMantengoPerSingoloIsinInRichiesta(Richiesta51 richiesta51, Vincolo vincolo) {
		  boolean vincoloMantengoPerSingoloIsinInRichiesta = false;		
		
		VincoloEsteso vincoloEsteso = (VincoloEsteso) vincolo;

		if (vincoloEsteso != null) {
			List<ItemVincolo> iv = vincoloEsteso.getItems();
			if (iv.size() != 1) {
				return false;
			}
			if (iv != null) {
				Iterator iterator = iv.iterator();

				while (iterator.hasNext()) {			
					ItemVincolo itemVincolo = (ItemVincolo) iterator.next();
					String attributo = itemVincolo.getAttributo();
					String valore   = itemVincolo.getValore();
				
					
					if ( 
							((attributo == null) 
									|| 
							 ("ISIN".equals(attributo)) 
									|| 
							 (attributo.trim().length() == 0))		
					   &&
							("NEW".equalsIgnoreCase(vincoloEsteso.getTipo()))
					   &&
							(valore != null)
					   &&
							(valore.trim().length() != 0)				
					   && 	
					 ( !GestoreTitoli.getInstance().isTitoloInPtfInEssere(richiesta51,valore) )
					) {
					   return true;
					} 
				}
		   }
		}
			
		return vincoloMantengoPerSingoloIsinInRichiesta;
	}
	
	
	
	
	/**
	 * Compares the constraint's minimum, turned into a fraction of the investable amount, with the
	 * balance's share of that amount, and is true only when the minimum is strictly greater.
	 */
	public boolean isMinVincoloMantengoMaggioreCtvPtfInEssere(Richiesta51 richiesta51,SaldoSuitability saldoPtfInEssere,Vincolo vincoloMantengo) {
		  boolean minVincoloMantengoMaggioreCtvPtfInEssere = false;		
		
		// percentualizzaVincoloNew runs on the object returned by cloneMe, not on the constraint
		// passed in.
		Vincolo copiaVincoloMantengo = vincoloMantengo.cloneMe();
		VincoloEsteso vincoloMantengoEsteso = (VincoloEsteso) copiaVincoloMantengo;
		vincoloMantengoEsteso.percentualizzaVincoloNew(richiesta51.getImportoInvestibileOriginale());		
		
		double minVincoloPerc = vincoloMantengoEsteso.getMin();
		
		// Example: balance 40,000 over 200,000 investable gives 0.2, so a percentualized minimum
		// of 0.25 returns true; a zero investable amount makes this quotient infinite or NaN.
		double ctvInEsserePerc = saldoPtfInEssere.getCtv() / richiesta51.getImportoInvestibileOriginale();
		
		if (minVincoloPerc > ctvInEsserePerc) {
			return true;
		}

		return minVincoloMantengoMaggioreCtvPtfInEssere;
	}
	
	
	/**
	 * Reads min and max as they stand, without converting to percent, and is true when max is at
	 * least min and min is above zero. Example: min 0.1, max 0.1 returns true; min 0 returns
	 * false.
	 */
	public boolean isMaxMaggioreUgualeMinMaggioreZeroInVincoloMantengo(Richiesta51 richiesta51,SaldoSuitability saldoPtfInEssere, Vincolo vincoloMantengo) {
		  boolean maxMaggioreUgualeMinMaggioreZeroInVincoloMantengo = false;		
		  
		  VincoloEsteso vincoloMantengoEsteso = (VincoloEsteso) vincoloMantengo;
		  
		  double minVincolo = vincoloMantengoEsteso.getMin();
		  double maxVincolo = vincoloMantengoEsteso.getMax();
		  
			if ( (maxVincolo >= minVincolo) && (minVincolo > 0.0d) ) {
			   return true;		
			}		  
		  
		return maxMaggioreUgualeMinMaggioreZeroInVincoloMantengo;
	}		
}
