package eltavan.riskEngine.ppe.supplier;
import it.eltavan.paaengine.logic.Util;
import it.eltavan.paaengine.messaggio.ProdottiKeyType;
import it.eltavan.paaengine.messaggio.impl.ProdottiKeyTypeImpl;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.model.impl.ParametriProdottoKey;
import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.paaengine.pickingEngine.model.VincoloType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.log4j.Logger;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.CtvCumulatoPerDataScadenza;
import eltavan.riskEngine.ppe.model.InfoTitoloPPE;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.TitoloConTipologiaCoerenteConProceduraRinnovoPO;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.model.VincoloEsteso;
import eltavan.riskEngine.ppe.model.VincoloPPE;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD;
import eltavan.utility.RiskEngineException;

public class GestorePPEUtils {
	private static final Logger logger = Logger.getLogger(GestorePPEUtils.class);

	/**
	 * Calcola il tempo residuo unificato (TMD) del saldo per il vincolo di controllo unificato.
	 * @param richiesta51 richiesta corrente
	 * @param saldo saldo di cui calcolare il TMD
	 * @param isOld true per determinare la data con la logica della posizione old
	 * @return il TMD calcolato
	 */
	
	public static double determinaTMDTperVincoloControlloUnificato(Richiesta51 richiesta51, SaldoSuitability saldo, boolean isOld) {
	    // determiniamo innanzitutto il ctvDelta per andare a determinare la data della nuova posizione
	    double ctvDeltaPerCalcoloTMD = determinaCtvDeltaPerCalcoloTMDunificato(richiesta51, saldo);

	    long dataTMD;
	    // The old position date depends on the ctv delta. The other branch derives the date from
	    // the saldo alone.
	    if(isOld) {
	        dataTMD = CalcolatoreTMD.determinaDataPosizioneOld(saldo, ctvDeltaPerCalcoloTMD);
	    } else {
	        dataTMD = CalcolatoreTMD.determinaDataPtfControlloUnificatoCostiLiquidabilita(saldo, false);
	    }

	    //determino il modello di servizio
	    String modelloServizio = richiesta51.getParametriMifid().getServizio();


	    //determino il peso percentuale del titolo (1 se il codice non e' composto)
	    double peso = 1D;
	    String primoCodice = saldo.getCodice();
	    String secondoCodice = saldo.getSecondoCodice();

	    // The weight stays 1 unless the saldo has a composite code.
	    if (saldo.isSaldoCodiceComposto()) {
            peso = calcolaPesoPercentualeMedioTitoloInPolizzaRispettoTotalePolizzeConVincoloMantengo(richiesta51, primoCodice, secondoCodice);
        }

        double TMDT = new CalcolatoreTMD().calcolaTempoResiduoUnificato(saldo, dataTMD, modelloServizio, peso);

	    return TMDT;
	}
	
	
	public static void determinaVincNumMax(Richiesta51 richiesta51) {
		     VincoloEsteso vincSel = null;
		     // Only the first NumMax constraint (case-insensitive) is added. Each call appends it
		     // again, and with none present the list is unchanged.
		     for (Iterator iterator = richiesta51.getStrategiaEffettiva().getVincoli().iterator(); iterator.hasNext();) {
		    	 VincoloEsteso vincolo = (VincoloEsteso) iterator.next();
		         if ("NumMax".equalsIgnoreCase(vincolo.getTipologiaVincolo())) {
		        	 vincSel = vincolo;
		        	 break; 
		            }
		         }
		     if(vincSel != null){
		    	 richiesta51.getVincNumMax().add(vincSel);
		     }
	}
	
	
	
	public static double detMinAderenza(String ms) {
		double minAderenza = PPEVariablesI.MIN_ADERENZA.doubleValue();
		
		
		// When the feature flag is off, the configured minimum always applies.
		if (!PPEVariablesI.MODELLI_SERVIZIO_NO_ADERENZA_ATTIVA.booleanValue()) {
			return minAderenza;
			
		} else {
			
			// With the flag on, a null or empty service model gets 0. An empty configured list
			// falls back to the minimum, and a case-insensitive match gets 0.
			if (ms == null || "".equalsIgnoreCase(ms)) {
				return 0d;
			}
			
			List msl = PPEVariablesI.MODELLI_SERVIZIO_NO_ADERENZA.getVectorValues();
			if (msl == null || msl.size() == 0) {
				return minAderenza;
			}
			
			for (Iterator iterator = msl.listIterator(); iterator.hasNext();) {
				String msc = (String) iterator.next();
				if (ms.equalsIgnoreCase(msc)) {
					return 0d;
				}
			}
			
			return minAderenza;
		}
		
	}
	

	public static void determinaCriteriEsclusioneLoadNoLoad(Richiesta51 richiesta51) {
	
		String modelloServizio = richiesta51.getParametriMifid().getServizio();
		List<String> modelliServizioLoadNoLoad = PPEVariablesI.MODELLI_SERVIZIO_LOAD_NOLOAD.getVectorValues();
		// With no service model or no configured list, the method returns before touching any
		// criteria or groups.
		if ((modelloServizio == null) || (modelliServizioLoadNoLoad == null) || ("".equalsIgnoreCase(modelloServizio))) {
			return;
		}
		
		boolean loadNoLoadAttivo = false;
		for (Iterator iter = modelliServizioLoadNoLoad.iterator(); iter.hasNext();) {
			String modelloServizioLoadNoLoad = (String) iter.next();
			if (modelloServizioLoadNoLoad != null && !"".equalsIgnoreCase(modelloServizioLoadNoLoad)
					&& modelloServizioLoadNoLoad.equalsIgnoreCase(modelloServizio)) {
				loadNoLoadAttivo = true;
				break;
			}
		}
	
		if (!loadNoLoadAttivo) {
			return;
		}

		String opzioneLoad = richiesta51.getParametriPicking().getOpzioneLoad();
		double hpPrevalente = richiesta51.getParametriMifid().getHpPrevalente();
		
		// An explicit "Load", or no option with hpPrevalente other than 1 or 2, writes isLoad "0".
		// An explicit "NoLoad", or no option with hpPrevalente 1 or 2, writes isLoad "1". Any
		// other option value writes nothing, but the group collection below still runs.
		if ( (opzioneLoad!=null && opzioneLoad.equalsIgnoreCase("Load")) ||
		     ( (opzioneLoad == null || "".equalsIgnoreCase(opzioneLoad)) && hpPrevalente!=1D && hpPrevalente!=2D) ) {
			richiesta51.getCriteriEsclusioneLoadNoLoadMap().put("isLoad", "0");
			richiesta51.getCriteriEsclusioneLoadNoLoadMap().put("isFilterLoadNoLoad", "1");
		}
		else if ( (opzioneLoad!=null && opzioneLoad.equalsIgnoreCase("NoLoad")) ||
				( (opzioneLoad == null || "".equalsIgnoreCase(opzioneLoad)) && (hpPrevalente==1D || hpPrevalente==2D)) ) {
			richiesta51.getCriteriEsclusioneLoadNoLoadMap().put("isLoad", "1");
			richiesta51.getCriteriEsclusioneLoadNoLoadMap().put("isFilterLoadNoLoad", "1");
		}

		
		PtfIsr ptfInEssere = richiesta51.getPtfInEssere();
		
		if (ptfInEssere == null) {
			return;
		}
		

		for (Iterator itetad = ptfInEssere.getSaldi().iterator(); itetad.hasNext();) {
			SaldoSuitability saldo = (SaldoSuitability) itetad.next();
			
			ProdottiKeyType prodottiKeyType = new ProdottiKeyTypeImpl();
			prodottiKeyType.setCodiceIsin(saldo.getCodiceCatalogo());
			ParametriProdottoKey ppk = new ParametriProdottoKey(prodottiKeyType);
			ParametriProdotto pp = GestoreProdottiPPE.getInstance().getParametriProdotto(ppk);
			// Products without parameters are skipped. Only fund, ETF, ETC and HF product types
			// contribute their load/no-load group.
			if (pp == null) {
				continue;
			}
			if ("FON".equalsIgnoreCase(pp.getTipoProdotto()) || "FONC".equalsIgnoreCase(pp.getTipoProdotto()) || "HF".equalsIgnoreCase(pp.getTipoProdotto()) ||"ETF".equalsIgnoreCase(pp.getTipoProdotto()) || "ETC".equalsIgnoreCase(pp.getTipoProdotto())) {
				 String loadNoLoadGroup =  pp.getLoadNoLoadGroup();
				 richiesta51.getSetEsclusioneLoadNoLoadGroup().add(loadNoLoadGroup);
			}
		}
	
	}
	
	
	
	public static List<VincoloPPE> eliminaVincoliConCoefficientiTuttiZeroTuttiUno(List<? extends VincoloType> listaVincoli) {
		List<VincoloPPE> listVincoloPPE = convertiListaVincoli(listaVincoli);
		if(listVincoloPPE!=null){
		  for (ListIterator<VincoloPPE> listIterator = listVincoloPPE.listIterator(); listIterator.hasNext();) {
			  VincoloPPE vincoloPPE = (VincoloPPE) listIterator.next();
			  // A constraint is dropped when its coefficients are all zero or all one, whatever
			  // its comparison type.
			  if (areAllElementsZeroEqual(vincoloPPE.getValori()) || areAllElementsOneEqual(vincoloPPE.getValori())) {
				  listIterator.remove();
			   }
		  }
		}
		return listVincoloPPE;
	 }
	
	public static List<VincoloPPE> eliminaVincoliConCoefficientiTuttiZeroTuttiUno6(List<? extends VincoloType> listaVincoli) {
		List<VincoloPPE> listVincoloPPE = convertiListaVincoli(listaVincoli);
		if(listVincoloPPE!=null){
		  for (ListIterator<VincoloPPE> listIterator = listVincoloPPE.listIterator(); listIterator.hasNext();) {
			  VincoloPPE vincoloPPE = (VincoloPPE) listIterator.next();
			  // tipo confronto 2: vincolo di minimo
			  if (areAllElementsZeroEqual(vincoloPPE.getValori()) || vincoloPPE.getTipoConfronto()==2 && areAllElementsOneEqual(vincoloPPE.getValori())) {
				  listIterator.remove();
			   }
		  }
		}
		return listVincoloPPE;
	 }
	
//PARTE CHE DIPENDE DAI PESI IN MANTENGO 	
	
	private static int calcolaPosizioneInExactlyOneElementOneEqualArray(double[] array) {
		// Returns the index of the first 1. It returns 0 both when element 0 is 1 and when no 1
		// exists, so it is only called after isExactlyOneElementOneEqual holds.
		int posizione = 0;
		for (int i = 0; i < array.length; i++) {
			if (array[i] == 1d) {
				posizione = i;
				break;
			}
		}
		return posizione;
	}
	

	public static void aggiornaPesiTitoliMantengo(Richiesta51 richiesta51,List<? extends TitoloType> listaTitoli) {
	
		
		PtfIsr ptfInEssere= richiesta51.getPtfInEssere();
		for (ListIterator<? extends TitoloType> listTitoloIterator = listaTitoli.listIterator(); listTitoloIterator.hasNext();) {
		   // Every element must be a TitoloPPE, or the cast fails.
		   TitoloPPE titoloPPE = (TitoloPPE) listTitoloIterator.next();	
		   double ctvOriginale = 0;
		   
		   // The first saldo whose full code matches is used. A title with no matching saldo keeps
		   // a ctv of 0 and gets a weight of 0.
		   for (Object saldoObj1 : ptfInEssere.getSaldi()) {
			  SaldoSuitability  saldoPtfInEssere = (SaldoSuitability) saldoObj1;
			  
			  if (saldoPtfInEssere.getCodiceCompleto().equals(titoloPPE.getCodice())) {
				  ctvOriginale = saldoPtfInEssere.getCtv();
				  break;
			  }
		   }
		   
		   
		  // Example: a ctv of 20000 against an original investable amount of 100000 gives 0.2. A
		  // min of 0.3 then yields pesoMantengo 0.2. A min of -1 is clamped to 0 and yields 0.
		  double pesoOrig =  ctvOriginale/ richiesta51.getImportoInvestibileOriginale();
		  double pesoMantengo=Math.min(Math.max(titoloPPE.getMin(), 0d),pesoOrig);
		  
		  titoloPPE.setPesoMantengo(pesoMantengo);
		}
	}
	
	
//FINE PARTE CHE DIPENDE DAI PESI IN MANTENGO 	
	
	
	private static void aggiornaMinMaxTitolo(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli, int posizione, double limite, int tipoConfronto, int provenienzaVincolo) throws RiskEngineException {
		ListIterator<? extends TitoloType> listTitoloIterator = listaTitoli.listIterator();
		// The loop walks only up to posizione. If the list has fewer elements, no title is updated
		// and nothing signals it.
		for (int i = 0; listTitoloIterator.hasNext() && i <= posizione; i++) {
			TitoloPPE titoloPPE = (TitoloPPE) listTitoloIterator.next();
			if (i == posizione) {
				titoloPPE.setProvenienzaVincolo(provenienzaVincolo);
				// tipo confronto 0: uguaglianza, 1: massimo, 2: minimo
				if (tipoConfronto == 0) {

					// Bounds of -1 mean "not set". An equality constraint conflicts when the title
					// is already pinned (min equal to max, even if equal to the new limit) or when
					// the limit falls below the current min. The request is marked KO before the
					// exception is thrown, so the caller sees the KO state as well as the
					// exception.
					if (titoloPPE.getMin() != -1 && titoloPPE.getMax() != -1
							&& (titoloPPE.getMin() == titoloPPE.getMax() || limite < titoloPPE.getMin())) { 

						richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO
								.getValue());
						settaRisultatoKO(richiesta51);
						logger.debug("Vincoli non coerenti step 1 rilevato in fase di pre-picking sul titolo: " + titoloPPE.getCodice() + ", min=max=" + titoloPPE.getMin() + ", nuovo limite=" + limite);
						if (Util.isCliente6()) {
							throw new RiskEngineException(GestorePPEUtils.logger, 3, "la strategia non e' applicabile  al cliente per vincoli adeguatezza / limiti nel confronto con il potafoglio modello / preferenze inserite - (3.2)");
						}
						else if (Util.isCliente0()) {
						  throw new RiskEngineException(GestorePPEUtils.logger, 3, "Non e' stato possibile produrre una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo. Vendi posizioni in mantengo o aggiungi liquidita' (3.2)");	
						}
						else {
							throw new RiskEngineException(GestorePPEUtils.logger, 3, "Impossibile produrre una soluzione (3.2)");
						}

					} 
					titoloPPE.setMin(limite);
					titoloPPE.setMax(limite);
					
				} else if (tipoConfronto == 1) {
					double minAttuale = titoloPPE.getMin();
					// A max constraint on a title with no min sets min to 0, so both bounds become
					// defined.
					if (minAttuale == -1) {
						titoloPPE.setMin(0d);
						titoloPPE.setMax(limite);
					} else {
						titoloPPE.setMax(limite);
					}
				} 
				 else if (tipoConfronto == 2) {
					double maxAttuale = titoloPPE.getMax();
					// A min constraint on a title with no max opens the max to 1.
					if (maxAttuale == -1) {
						titoloPPE.setMin(limite);
						titoloPPE.setMax(1d);
					} 
					else {
						titoloPPE.setMin(limite);
					}
				}
			}
		}
	}
	
	
	public static List<VincoloPPE> aggiornaLimiteVincoliCommerciali(Richiesta51 richiesta51,List<? extends VincoloType> listaVincoli, List<? extends TitoloType> listaTitoli) throws RiskEngineException {
		// RIDUZIONE DEL LIMITE DEI VINCOLI COMMERCIALI DI MASSIMO ALLA PARTE
		// DEL PORTAFOGLIO NON IN MANTENGO
		List<VincoloPPE> listVincoloPPE = convertiListaVincoli(listaVincoli);
		
		for (ListIterator<VincoloPPE> listIteratorVincoloPPE = listVincoloPPE.listIterator(); listIteratorVincoloPPE.hasNext();) {
			VincoloPPE vincoloPPE = (VincoloPPE) listIteratorVincoloPPE.next();
			// tipo vincolo 1: commerciale; tipo confronto 1: massimo
			if (!richiesta51.isVincReitRim() && vincoloPPE.getTipoVincolo() == 1
					&& vincoloPPE.getTipoConfronto() == 1) {
				double ctvMantengoComplessivo = richiesta51.getCtvMantengo();
				double importoInvestibile = richiesta51.getImportoInvestibileOriginale();

				if (importoInvestibile != 0d) {
					// Example: ctvMantengo 30000 and importo 100000 give 0.3, so the free share is
					// 0.7 and a limit of 0.8 is lowered to 0.7. The ratio is capped at 1, so the
					// free share never goes below 0. Limits are left unchanged when importo is 0
					// or isVincReitRim is true.
					double ctvTotalePtfMantengoPercentualizzato = Math.min(ctvMantengoComplessivo / importoInvestibile,1d);
					double parteLiberaPerc = Math.max(1d - ctvTotalePtfMantengoPercentualizzato, 0d);
					if (vincoloPPE.getLimite() > parteLiberaPerc) {
						vincoloPPE.setLimite(parteLiberaPerc);
					}
				} 

			}

		}
		return listVincoloPPE;
	}
	
	
	public static List<VincoloPPE> eliminaVincoliNonCommercialiSuSingoloTitoloAggiornaMinMaxTitolo(Richiesta51 richiesta51, List<? extends VincoloType> listaVincoli, List<? extends TitoloType> listaTitoli) throws RiskEngineException {
		// ESCLUSIONE DEI VINCOLI NON COMMERCIALI HARD SU SINGOLI TITOLI APPLICATI
		// AI TITOLI STESSI (I VINCOLI NON SUI TITOLI MA SULLE FORCELLE RIMANGONO)
		List<VincoloPPE> listVincoloPPE = convertiListaVincoli(listaVincoli);
		for (ListIterator<VincoloPPE> listIteratorVincoloPPE = listVincoloPPE.listIterator(); listIteratorVincoloPPE.hasNext();) {
			VincoloPPE vincoloPPE = (VincoloPPE) listIteratorVincoloPPE.next();
			double[] valori = vincoloPPE.getValori();
			// tipo vincolo 1: commerciale
			if (vincoloPPE.getTipoVincolo() == 1) {
				// The flag is only ever set to true here and is never reset. Any commercial
				// constraint in the list turns it on.
				richiesta51.setStrategiaConVincoloReiterabile(true);
			}
			// Only non-commercial constraints that are not of type 6 or 7 and have exactly one
			// coefficient equal to 1 are moved into that title's min/max. They are then removed
			// from the returned list. The removal happens after the update, so a thrown conflict
			// leaves the constraint in place.
			if (vincoloPPE.getTipoVincolo() != 1 
					&& 6 != vincoloPPE.getTipoVincolo()
					&& 7 != vincoloPPE.getTipoVincolo()
					&& valori != null 
					&&(isExactlyOneElementOneEqual(valori))) {
				int posizione = calcolaPosizioneInExactlyOneElementOneEqualArray(valori);
				double limite = vincoloPPE.getLimite();
				int tipoConfronto = vincoloPPE.getTipoConfronto();
				int provenienzaVincolo = vincoloPPE.getProvenienzaVincolo();
				aggiornaMinMaxTitolo(richiesta51, listaTitoli, posizione, limite, tipoConfronto, provenienzaVincolo);
				listIteratorVincoloPPE.remove();
			}
		}
		return listVincoloPPE;
	}
	
	
	

	/**
	 * Adegua il min dei titoli non in mantengo alla percentuale minima di allocazione.
	 * 
	 * Se il min e' positivo ma sotto la percentuale minima e il max la raggiunge, il min
	 * viene portato alla percentuale minima.
	 * Se il max e' sotto la percentuale minima (e diverso da 0) con min diverso da 0,
	 * restituisce false.
	 * Se il max e' sotto la percentuale minima (e diverso da 0) con min a 0, min e max
	 * vengono portati a 0.
	 * 
	 * @return false se i limiti di un titolo non sono compatibili con la percentuale minima
	 */			
	public static boolean aggiornaMinTitoloPerRispettoLottiMinimi(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) throws RiskEngineException {										
		// A null list counts as compatible and returns true.
		if(listaTitoli!=null){
			ListIterator<? extends TitoloType> listaTitoliIterator = listaTitoli.listIterator();
			Map<String, InfoTitoloPPE> infoTitoliMap = richiesta51.getInfoTitoliMap();							
			while (listaTitoliIterator.hasNext()) {
				TitoloPPE titoloPPE = (TitoloPPE) listaTitoliIterator.next();
				String codiceTitolo = titoloPPE.getCodice();
				InfoTitoloPPE infoTitoloPPE = infoTitoliMap.get(codiceTitolo);
				double pma = titoloPPE.getPercMinimaAllocazione();
				// For cliente6 the smallest of the three minimum allocation percentages applies.
				if(Util.isCliente6()){
					pma=Math.min(Math.min(titoloPPE.getPercMinimaAllocazione2(), titoloPPE.getPercMinimaAllocazione3()), pma);
				}
				// Every title with both bounds set needs an entry in infoTitoliMap.
				if (titoloPPE.getMin() != -1 && titoloPPE.getMax() != -1) {
					//min positivo sotto la percentuale minima: lo si porta alla percentuale minima
					if(!infoTitoloPPE.isTitoloInMantengo() && titoloPPE.getMin()> 0 && titoloPPE.getMin() < pma && titoloPPE.getMax()>=pma){						
						// Example: pma 0.05, min 0.02, max 0.1 gives min 0.05. The continue skips
						// the remaining checks for this title.
						titoloPPE.setMin(pma);
						continue;
					}																				
					//max sotto la percentuale minima e min diverso da 0: limiti incompatibili
					if(!infoTitoloPPE.isTitoloInMantengo() && titoloPPE.getMax()<pma && titoloPPE.getMax()!=0 && titoloPPE.getMin()!=0){																			
						// Example: pma 0.05, max 0.03, min 0.01. The method returns at the first
						// such title, and titles already adjusted keep their new bounds.
						return false;
					}
					//max sotto la percentuale minima e min a 0: il titolo viene azzerato
					if(!infoTitoloPPE.isTitoloInMantengo() && titoloPPE.getMax()<pma && titoloPPE.getMax()!=0 && titoloPPE.getMin()==0){													
						// Example: pma 0.05, max 0.03, min 0 pins the title to 0.
						titoloPPE.setMin(0);
						titoloPPE.setMax(0);							
					}
				} 
			}
		}
        return true;	
	}

	
	public static List<TitoloConTipologiaCoerenteConProceduraRinnovoPO> convertiValoriPerTitoliConTipologiaCoerenteConProceduraRinnovoPOmap(Collection<TitoloConTipologiaCoerenteConProceduraRinnovoPO> collectionTitoloConTipologiaCoerenteConProceduraRinnovoPO) {
		 // Same element references in iteration order. A null or empty input gives an empty list,
		 // never null.
		 List<TitoloConTipologiaCoerenteConProceduraRinnovoPO> listaTitoloConTipologiaCoerenteConProceduraRinnovoPO = new ArrayList<TitoloConTipologiaCoerenteConProceduraRinnovoPO>();
		 
		 if( collectionTitoloConTipologiaCoerenteConProceduraRinnovoPO != null && collectionTitoloConTipologiaCoerenteConProceduraRinnovoPO.size() > 0) { 
			 Iterator<TitoloConTipologiaCoerenteConProceduraRinnovoPO> collectionTitoloConTipologiaCoerenteConProceduraRinnovoPOIterator = collectionTitoloConTipologiaCoerenteConProceduraRinnovoPO.iterator();	
			 while(collectionTitoloConTipologiaCoerenteConProceduraRinnovoPOIterator.hasNext()) {
				 TitoloConTipologiaCoerenteConProceduraRinnovoPO titoloConTipologiaCoerenteConProceduraRinnovoPO = collectionTitoloConTipologiaCoerenteConProceduraRinnovoPOIterator.next();
				 listaTitoloConTipologiaCoerenteConProceduraRinnovoPO.add(titoloConTipologiaCoerenteConProceduraRinnovoPO);
			 }
		 }
		return listaTitoloConTipologiaCoerenteConProceduraRinnovoPO;
	}
		
	public static List<CtvCumulatoPerDataScadenza> convertiValoriDateScadenza2CtvInEssereDecurtatiCumulatiMap(Collection<CtvCumulatoPerDataScadenza> collectionCtvCumulatoPerDataScadenza) {
		 // Same element references in iteration order. A null or empty input gives an empty list,
		 // never null.
		 List<CtvCumulatoPerDataScadenza> listaCtvCumulatoPerDataScadenza = new ArrayList<CtvCumulatoPerDataScadenza>();
		 
		 if (collectionCtvCumulatoPerDataScadenza != null && collectionCtvCumulatoPerDataScadenza.size() > 0) { 
			 Iterator<CtvCumulatoPerDataScadenza> collectionTitoliInScadenzaIterator = collectionCtvCumulatoPerDataScadenza.iterator();	
			 while(collectionTitoliInScadenzaIterator.hasNext()) {
				 CtvCumulatoPerDataScadenza ctvCumulatoPerDataScadenza = collectionTitoliInScadenzaIterator.next();
				 listaCtvCumulatoPerDataScadenza.add(ctvCumulatoPerDataScadenza);
			 }
		 }
		return listaCtvCumulatoPerDataScadenza;
	}
	
}
