package eltavan.riskEngine.ppe.supplier;
import it.eltavan.paaengine.logic.Util;
import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.paaengine.pickingEngine.model.VincoloType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.log4j.Logger;
import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.FasciaAderenza;
import eltavan.riskEngine.ppe.model.InfoTitoloPPE;
import eltavan.riskEngine.ppe.model.ItemVincolo;
import eltavan.riskEngine.ppe.model.ParametriSessionePicking;
import eltavan.riskEngine.ppe.model.Richiesta43;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.model.Vincolo;
import eltavan.riskEngine.ppe.model.VincoloEsteso;
import eltavan.riskEngine.ppe.model.VincoloPPE;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.utility.RiskEngineException;

public class GestorePPEUtils {
    private static final Logger logger = Logger.getLogger(GestorePPEUtils.class);

	/**
	 * The four portfolios go in the order old, delta, new, kept. FlagBisogni stays 1R unless
	 * servizio matches private or corporate, ignoring case; a null servizio keeps 1R.
	 */
	public static Messaggio valorizzaRichiesta43(Richiesta51 richiesta51,PtfIsr ptfOld,PtfIsr ptfDelta,PtfIsr ptfNew){
		Messaggio messaggio = new Messaggio();

		Richiesta43 richiesta43 = new Richiesta43();
		richiesta43.setParametriMifid(richiesta51.getParametriMifid());
		
		// default
		richiesta43.setFlagBisogni("1R"); //nel caso di retail valorizzasempre 1R
		
		String servizio = richiesta51.getParametriMifid().getServizio();
		if (servizio != null && (servizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_PRIVATE.getValue()) || servizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_CORPORATE.getValue()))) //cliente private
			richiesta43.setFlagBisogni("1P");
		
		
		
		// The kept portion is derived from the old and new portfolios, not from the delta.
		PtfIsr ptfMantengo = valorizzaPtfMantengo(ptfOld,ptfNew);
		richiesta43.setPortafoglio1(ptfOld);
		richiesta43.setPortafoglio2(ptfDelta);
		richiesta43.setPortafoglio3(ptfNew);
		richiesta43.setPortafoglio4(ptfMantengo);
		
		
		
		richiesta43.setPtfTarget(richiesta51.getPtfTargetAC());
		richiesta43.setPtfTargetBisogni(richiesta51.getPtfTargetBisogniDeterminato());
		
		messaggio.setRichiesta(richiesta43);
		
		return messaggio;
	}

	/**
	 * Keeps, for each old saldo matched by codice completo (ignoring case) in the new portfolio, a
	 * clone of the new saldo with the smaller of the two ctv values. Example: old 1000 and new 600
	 * keep 600. Saldi present in only one portfolio are dropped, and only the first match in
	 * ptfNew counts.
	 */
	private static PtfIsr valorizzaPtfMantengo(PtfIsr ptfOld,PtfIsr ptfNew){
		PtfIsr ptfMantengo = new PtfIsr();
		for (Object s1:ptfOld.getSaldi()) {
			SaldoSuitability saldoOld = (SaldoSuitability)s1;
			for (Object s2:ptfNew.getSaldi()) {
				SaldoSuitability saldoNew = (SaldoSuitability)s2;
				if (saldoOld.getCodiceCompleto().equalsIgnoreCase(saldoNew.getCodiceCompleto())) {
					SaldoSuitability saldoMantengo = (SaldoSuitability)saldoNew.clone();
					double ctvMantengo = Math.min(saldoOld.getCtv(), saldoNew.getCtv());
					saldoMantengo.setCtv(ctvMantengo);
					saldoMantengo.trovaTitolo();
					ptfMantengo.add(saldoMantengo);
					break;
				}
			}
		}
		
		return ptfMantengo;
	}
	
	
	
	
	/**
	 * Metodo che effettua tutte le verifiche relative alla parte DELTA del portafoglio in essere.
	 */
	public static Double determinaParteDelta(Richiesta51 richiesta51) throws RiskEngineException {
		PtfIsr orig = richiesta51.getPtfInEssere();
		PtfIsr delta = richiesta51.getPtfInEssereDelta();
		PtfIsr ptfMantengo =  Richiesta51.getPtfMantengo(orig, delta);
		// ptfMantengo is stored on the request before the check, so it stays set even when the
		// method throws.
		richiesta51.setPtfMantengo(ptfMantengo);
			
		// The kept value adds three sources: the kept portfolio, illiquid holdings kept in the
		// current portfolio, and vincoli in the request.
		double ctvMantengoComplessivo = GestorePortafogliSE.getCtvPtf(ptfMantengo) +		
									    GestorePPEUtils.calcolaCtvComponenteMantengoDaIlliquidiMantengoInPtfInEssere(richiesta51,null) +
									    GestorePPEUtils.calcolaCtvComponenteMantengoDaVincoliInRichiesta(richiesta51);

		
	    // The delta is clamped at zero. Example: investable 100000 and kept 30000 + 5000 + 0 give
	    // a delta of 65000; kept 120000 gives 0 and the exception below.
	    Double parteDelta = new Double(Math.max(richiesta51.getParametriPicking().getImportoInvestibile().doubleValue() - ctvMantengoComplessivo,0));
	    
	    // 1.1) controllo se ctv mantengo complessivo sia maggiore o uguale a importo investibile
	    if (parteDelta.doubleValue() == 0) {
	    	throw new RiskEngineException(logger,1,"controvalore totale delle posizioni in mantengo maggiore o uguale ad importo investibile - (1.1)");
	    }
	    return parteDelta;
	}
	
	/**
	 * Returns the first band in collection order that bounds both adherence and patrimonio, so
	 * iteration order decides between several matches. The default band and bands without a
	 * non-empty algorithm are skipped. A null or empty collection gives null.
	 */
	public static FasciaAderenza detFasciaAd(double ad,double patrimonio,Collection<FasciaAderenza> fasceAderenza) {
		if((fasceAderenza == null) || (fasceAderenza.size() == 0))
			return null;
		
		Iterator iterator = fasceAderenza.iterator();
		while(iterator.hasNext()){
			FasciaAderenza fasciaAderenza = (FasciaAderenza)iterator.next();
			if (PPEVariablesI.COD_FASCIA_AD_DEFAULT.getValue().equalsIgnoreCase(fasciaAderenza.getCodiceFasciaAderenza()))
				continue;
			
			
			// Passes only when the algorithm is non-null and not the empty string.
			if((fasciaAderenza.getAlgoritmoAderenza() != null) && ((fasciaAderenza.getAlgoritmoAderenza() == null) || !"".equals(fasciaAderenza.getAlgoritmoAderenza())))
				if((ad <= fasciaAderenza.getMaxAderenzaPtfOld()) && (patrimonio <= fasciaAderenza.getMaxPatrimonio())){
					logger.debug("fascia: " + fasciaAderenza);
					return fasciaAderenza;
				}
		}
		
		return null;
	}
	
	public static FasciaAderenza detFasciaAd(String codice,double patrimonio,Collection<FasciaAderenza> fasceAderenza) {
		if((codice == null) || (fasceAderenza == null) || (fasceAderenza.size() == 0))
			return null;
		
		// A patrimonio of -1 switches to lookup by code and ignores patrimonio. Any other value
		// ignores codice, though codice must still be non-null, and returns the first band whose
		// max patrimonio is at least patrimonio. Here the default band is not skipped.
		if (patrimonio == -1){
			Iterator iterator = fasceAderenza.iterator();
			while(iterator.hasNext()){
				FasciaAderenza fasciaAderenza = (FasciaAderenza)iterator.next();
				if(codice.equalsIgnoreCase(fasciaAderenza.getCodiceFasciaAderenza())){
					return fasciaAderenza;
				}
			}
		}
		else{
			Iterator iterator = fasceAderenza.iterator();
			while(iterator.hasNext()){
				FasciaAderenza fasciaAderenza = (FasciaAderenza)iterator.next();
				if(patrimonio <= fasciaAderenza.getMaxPatrimonio()){
					logger.debug("fascia: " + fasciaAderenza);
					return fasciaAderenza;
				}
			}
		}
		
		return null;
	}

	/**
	 * A portfolio counts as empty when it is null, has no saldi, or every saldo is the current
	 * account or has ctv of zero or less.
	 */
	public static boolean isPtfVuotoOcc(PtfIsr ptf) {
		if ((ptf == null) || (ptf.getSaldi().size() == 0))
			return true;	
		if (ptf.getSaldi().size() == 1) {
			SaldoSuitability s = (SaldoSuitability) ptf.getSaldi().get(0);
			if (isCC(s) || s.getCtv() <= 0)
				return true;
			else
				return false;
		}
		Iterator iterator = ptf.getSaldi().iterator();
		while (iterator.hasNext()) {
			SaldoSuitability s = (SaldoSuitability)iterator.next();
			if (!isCC(s) && s.getCtv() > 0)
				return false;
		}		
		return true;		
	}
	
	/**
	 * The delta counts as empty only when every ctv is zero or NaN. A negative ctv makes it
	 * non-empty, and the current account gets no exemption here, unlike isPtfVuotoOcc.
	 */
	public static boolean isPtfDeltaVuotoOcc(PtfIsr ptfDelta) {
		if ((ptfDelta == null) || (ptfDelta.getSaldi().size() == 0))
			return true;

		Iterator iterator = ptfDelta.getSaldi().iterator();
		while (iterator.hasNext()) {
			SaldoSuitability s = (SaldoSuitability)iterator.next();
			double ctv = s.getCtv();
			if (!Double.isNaN(ctv) && ctv != 0)
				return false;
		}		
		
		if (ptfDelta.getSaldi().size() == 1) {
			SaldoSuitability s = (SaldoSuitability) ptfDelta.getSaldi().get(0);
			if (isCC(s))
				return true;
			else
				return true;
		}

		return true;		
	}
	
	private static boolean isCC(SaldoSuitability s) {
		// The constant is the receiver, so a null codice catalogo gives false instead of a
		// NullPointerException.
		return PPEVariablesI.COD_CC.getValue().equalsIgnoreCase(s.getCodiceCatalogo());
	}
	
	/**
	 * METODO CHE RESTITUISCE UNA LISTA DI VINCOLI STANDARD DI CUI UNO SOLO AGGREGA 
	 * I VALORI DI TUTTI QUEI VINCOLI PER FONDI A PUZZLE REALI.
	 */
	public static List<VincoloPPE> aggiornaVincoliSuFondiPz(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli, List<? extends VincoloType> listaVincoli) {
		
		// Only the first vincolo whose analogous group on puzzle funds has more than one member
		// gets the summed limit; after that, afterFirstTime stays true and later groups skip the
		// sum. Example: analogous limits 10, 15 and 5 give that vincolo a limit of 30. Null or
		// empty lists give an empty result.
		List<VincoloPPE> listaVincoliPPE = new ArrayList<VincoloPPE>();
		
		boolean afterFirstTime = false;
		
		
		if (listaVincoli == null || listaVincoli.isEmpty() ||
		    listaTitoli == null || listaTitoli.isEmpty()) {
			return listaVincoliPPE;
		}
		else {

			double limiteTotaleCorrente = 0;

			listaVincoliPPE = convertiListaVincoli(listaVincoli);
			ListIterator<? extends VincoloType> listaVincoliIterator = listaVincoli.listIterator();
			while (listaVincoliIterator.hasNext()) {
				// Every element of listaVincoli is cast to VincoloPPE, so any other VincoloType
				// here throws ClassCastException.
				VincoloPPE vincoloPPE = (VincoloPPE)listaVincoliIterator.next();

				List<VincoloPPE> listaVincoliAnaloghiSuFondiPz = getVincoliAnaloghiSuFondiPz(vincoloPPE,listaTitoli,listaVincoliPPE);

				if (listaVincoliAnaloghiSuFondiPz.size() > 1 && listaVincoliAnaloghiSuFondiPz != null && listaVincoliAnaloghiSuFondiPz.size() >= 1) {
					ListIterator<VincoloPPE> listaVincoliAnaloghiSuFondiPzIterator = listaVincoliAnaloghiSuFondiPz.listIterator();
					double limiteTotale = 0;

                    if (!afterFirstTime) {
                        // sommare
                        limiteTotaleCorrente = 0;
                        while (listaVincoliAnaloghiSuFondiPzIterator.hasNext()) {
                            VincoloPPE vincoloPPECorrente = listaVincoliAnaloghiSuFondiPzIterator.next();
                            limiteTotaleCorrente = limiteTotaleCorrente + vincoloPPECorrente.getLimite();

                            afterFirstTime = true;
                        }
                        vincoloPPE.setLimite(limiteTotaleCorrente);

                        limiteTotale = limiteTotaleCorrente;
                    } else {
                        // impostare il limiteTotale
                        vincoloPPE.setLimite(limiteTotale);
                    }
				}
			}

			return listaVincoliPPE;
		}
	}
	
	/**
	 * Carica i vincoli rappresentati da titoli in portafoglio in essere
	 * @param listaVincoliPPE
	 * @throws RiskEngineException 
	 */
	private static void  caricaVincoliDaPtfInEssere(Richiesta51 richiesta51,
			                              List<VincoloPPE> listaVincoliPPE,List<? extends TitoloType> listaTitoli) throws RiskEngineException{
	
		// estendo vincoli anche a titoli in ptf in essere.
		if (listaTitoli != null && listaTitoli.size() > 0) {			
			ListIterator<? extends TitoloType> listaTitoliIterator = listaTitoli.listIterator();
			while (listaTitoliIterator.hasNext()) {
				// Titoli absent from infoTitoliMap, or not in the current portfolio, get no
				// vincolo from the portfolio.
				TitoloPPE titoloPPE = (TitoloPPE)listaTitoliIterator.next();
				String codiceTitolo = titoloPPE.getCodice();
				InfoTitoloPPE infoTitoloPPE = (InfoTitoloPPE)richiesta51.getInfoTitoliMap().get(codiceTitolo);
				if (infoTitoloPPE != null && infoTitoloPPE.isTitoloInPtfInEssere()) { // solo se nel ptf
					Vincolo vincolo = new Vincolo();
					vincolo.initVincoloDaPTFInEssere(richiesta51,codiceTitolo);
					vincolo.setTag("ptf");
					// 2.3) lo comunico ai container di riferimento
					GestoreVincoli.getInstance().checkAddVincolo(richiesta51, vincolo, false,false,listaVincoliPPE,listaTitoli,0,-1,Integer.MAX_VALUE);
				}
			}		
		}

	}
	
	/**
	 * Carica i vincoli dalla strategia
	 * @throws RiskEngineException 
	 */
	private static void caricaVincoliDaStrategia(Richiesta51 richiesta51,List<VincoloPPE> listaVincoliPPE,List<? extends TitoloType> listaTitoli) throws RiskEngineException {	
		
		Strategia strategia = richiesta51.getStrategiaEffettiva();
		List<VincoloEsteso> listaVincoliStrategia = strategia.getVincoli();
		ListIterator<VincoloEsteso> listaVincoliStrategiaIterator = listaVincoliStrategia.listIterator();
		while (listaVincoliStrategiaIterator.hasNext()) {
			// A vincolo listed as both num max and alternative records its ISINs and numeric limit
			// first, then produces only the two alternative vincoli, with tipo 6 and 7.
			VincoloEsteso vincoloEsteso = listaVincoliStrategiaIterator.next();
			
			if (Util.isCliente3() && richiesta51.getVincIgn().contains(vincoloEsteso))
				continue;

			String tag = "strategia";
			int numeroMassimo = Integer.MAX_VALUE;
			
			if (Util.isCliente6()) {
				if (richiesta51.getVincNumMax().contains(vincoloEsteso)) {
					determinaTitInVincNumMax(richiesta51,vincoloEsteso.getItems());
					checkVincRicPerVincNumMax(richiesta51); 
					numeroMassimo = vincoloEsteso.getNumeroMassimo();
					tag = "num max";
				}
				if (richiesta51.getVincAlt().contains(vincoloEsteso)) {
					manageVincolo(richiesta51,vincoloEsteso,vincoloEsteso.getItems(),listaVincoliPPE,listaTitoli,vincoloEsteso.getNumeroMassimo(),"alternativi lista 1",6);
					manageVincolo(richiesta51,vincoloEsteso,vincoloEsteso.getItems2(),listaVincoliPPE,listaTitoli,vincoloEsteso.getNumeroMassimo2(),"alternativi lista 2",7);
					continue;
				}
			}
			
            List<ItemVincolo> listaItemVincolo = vincoloEsteso.getItems();
            // reiteraVincolo equal to 1 maps to tipo 1; any other value maps to 0.
            manageVincolo(richiesta51,vincoloEsteso,listaItemVincolo,listaVincoliPPE,listaTitoli,numeroMassimo,tag,vincoloEsteso.getReiteraVincolo() == 1 ? 1 : 0);
		}
		
	}

	/**
	 * Only items whose attributo is ISIN, ignoring case, add their valore. A null list does
	 * nothing.
	 */
	private static void determinaTitInVincNumMax(Richiesta51 richiesta51, List<ItemVincolo> liv) {
		if (liv == null)
			return;
        Iterator iterator = liv.iterator();
        while(iterator.hasNext()){
        	ItemVincolo itemVincolo = (ItemVincolo)iterator.next();
        	String attributo = itemVincolo.getAttributo();
        	String valore = itemVincolo.getValore();
            if("ISIN".equalsIgnoreCase(attributo))
            	richiesta51.getTitInVincNumMax().add(valore);
        }		
	}

	private static void manageVincolo(Richiesta51 richiesta51,
			                         VincoloEsteso vincoloEsteso,
			                         List<ItemVincolo> listaItemVincolo,
			                         List<VincoloPPE> listaVincoliPPE,
			                         List<? extends TitoloType> listaTitoli,
			                         int vincoloNumMax,
			                         String tag,
			                         int tipoVincolo) throws RiskEngineException {
		// Items and tag are set on the value from cloneMe, not on vincoloEsteso, so the two
		// alternative calls can carry different item lists. reiteraVincolo is set on the copy
		// explicitly.
		VincoloEsteso copiaVincoloEsteso = vincoloEsteso.cloneMe();
		/** l'assegnamento riportato sotto garantisce iterabilità*/
		int reiteraVincolo = vincoloEsteso.getReiteraVincolo();
		copiaVincoloEsteso.setReiteraVincolo(reiteraVincolo);

		Vincolo vincolo = copiaVincoloEsteso;
		vincolo.setItems(listaItemVincolo);
		// 2.4) inizializza il vincolo del portale con i campi standard di RTEngine.VincoloPPE
		vincolo.initVincoloEsplicito(richiesta51);
		vincolo.setTag(tag);
		// 2.5) lo comunico ai container di riferimento
		GestoreVincoli.getInstance().checkAddVincolo(richiesta51, vincolo, false,true,listaVincoliPPE,listaTitoli,tipoVincolo,1,vincoloNumMax);
	}
	
	/**
	 * Per ogni titolo in vincolo di "esclusione acquistabili" viene inserito un vincolo nullo appartenente alla lista dei vincoli NEW.
	 * Il vincolo nullo contiene il titolo oggetto del vincolo.
	 */
	public static List<VincoloPPE> caricaVincoliPerTitoliInVincoloEsclusioneACinRichiesta( Richiesta51 richiesta51,
			                                                                                List<? extends TitoloType> listaTitoli,
												                                            List<? extends VincoloType> listaVincoli,
												                                            ParametriSessionePicking parametri) throws RiskEngineException{
		

		// Each eligible titolo gets its own zero-weight vincolo (min 0, max 0, PERC) of type NEW.
		// Titoli without info or already in mantengo are skipped.
		List<VincoloPPE> listVincoliPPE = convertiListaVincoli(listaVincoli);

		if (listaTitoli != null && listaTitoli.size() > 0) {
			Map<String,InfoTitoloPPE> infoTitoliMap = richiesta51.getInfoTitoliMap();
			ListIterator<? extends TitoloType> listaTitoliIterator = listaTitoli.listIterator();
			
			boolean newAderenzaMinimaAdottata = false;
			
			while (listaTitoliIterator.hasNext()){
				TitoloPPE titoloPPE = (TitoloPPE)listaTitoliIterator.next();

				String codiceTitolo = titoloPPE.getCodice();
				InfoTitoloPPE infoTitoloPPE = (InfoTitoloPPE)infoTitoliMap.get(codiceTitolo); //ricava l'infoTitoloPPE
				
				VincoloEsteso vincolo = new VincoloEsteso();
				
				List<ItemVincolo> listaItemVincolo = new ArrayList<ItemVincolo>();

				ItemVincolo itemVincolo = new ItemVincolo();
				itemVincolo.setAttributo("ISIN");
				itemVincolo.setValore(codiceTitolo);
				listaItemVincolo.add(itemVincolo);
				
				vincolo.setMin(0);
				vincolo.setMax(0);
								
				vincolo.setItems(listaItemVincolo);
				vincolo.setUnita("PERC");

				if (infoTitoloPPE != null) {
					if (!infoTitoloPPE.isTitoloInMantengo() && infoTitoloPPE.isTitoloMappatoAssetTypeAltroPerVincoloEsclusioneACinRichiesta()) {
						vincolo.setTipo("NEW"); //vincoli nuovi cioè non in mantengo (vengono pertanto sottratti all'harmonized ptf).
						GestoreVincoli.getInstance().checkAddVincolo(richiesta51,vincolo,false,false,listVincoliPPE,listaTitoli,0,0,Integer.MAX_VALUE);
						// The minimum adherence is applied at most once, and never under cliente6.
						// The flag is set in both cases, so the check runs only for the first
						// eligible titolo.
						if (!newAderenzaMinimaAdottata) { 
							if (!Util.isCliente6())
								parametri.setAderenza((PPEVariablesI.ADERENZA_MINIMA_ESCLUSIONE_AC_IN_RICHIESTA.doubleValue()));
							newAderenzaMinimaAdottata = true; //su parametri da input è stata impostata almeno una volta l'aderenza minima di default per l'esclusione della classe di attivi in richiesta.
						}
					}	
				}					
			}
	
		}		
		return listVincoliPPE;
	}
	
	
	/**
	 * Aggiunge un unico vincolo NEW sui titoli non in mantengo mappati su asset type Altro.
	 */
	public static List<VincoloPPE> caricaVincoloPerTitoliNonInMantengoMappatiAssetTypeAltro(Richiesta51 richiesta51,List<? extends TitoloType> listaTitoli,List<? extends VincoloType> listaVincoli) throws RiskEngineException{

		List<VincoloPPE> listVincoliPPE = convertiListaVincoli(listaVincoli); 

		if (listaTitoli != null && listaTitoli.size() > 0) {
			Map<String,InfoTitoloPPE> infoTitoliMap = richiesta51.getInfoTitoliMap();
			
			ListIterator<? extends TitoloType> listaTitoliIterator = listaTitoli.listIterator();
			// All eligible ISINs go into one shared vincolo, which is added only when at least one
			// titolo qualifies.
			List<ItemVincolo> listaItemVincolo = new ArrayList<ItemVincolo>();
			
			VincoloEsteso vincolo = new VincoloEsteso(); 
			
			while (listaTitoliIterator.hasNext()){
				TitoloPPE titoloPPE = (TitoloPPE)listaTitoliIterator.next();

				String codiceTitolo = titoloPPE.getCodice();
				InfoTitoloPPE infoTitoloPPE = (InfoTitoloPPE)infoTitoliMap.get(codiceTitolo); //ricava l'infoTitoloPPE
				
				if (infoTitoloPPE != null) {
					if (!infoTitoloPPE.isTitoloInMantengo() && infoTitoloPPE.isTitoloMappatoAssetTypeAltro()) {
						
						ItemVincolo itemVincolo = new ItemVincolo();
						itemVincolo.setAttributo("ISIN");
						itemVincolo.setValore(codiceTitolo);
						listaItemVincolo.add(itemVincolo);
						
						if (Util.isCliente6())
							logger.debug("Il titolo " + codiceTitolo + " rientra nel vincolo di contenimento Asset Class Altro con minimo: " + PPEVariablesI.MIN_VINCOLO_TITOLI_MAPPATI_ASSET_TYPE_ALTRO.doubleValue() + " e massimo: " + PPEVariablesI.MAX_VINCOLO_TITOLI_MAPPATI_ASSET_TYPE_ALTRO.doubleValue());
					}
				}					
			}
			
			
			if (listaItemVincolo.size() > 0) {
				double minVincolo = PPEVariablesI.MIN_VINCOLO_TITOLI_MAPPATI_ASSET_TYPE_ALTRO.doubleValue();
				if (minVincolo == 0)
					minVincolo = -1; // stesso principio del cuponato per l'ottimizzatore

				vincolo.setMin(minVincolo); // stesso principio del cuponato per l'ottimizzatore  
				vincolo.setMax(PPEVariablesI.MAX_VINCOLO_TITOLI_MAPPATI_ASSET_TYPE_ALTRO.doubleValue());
				vincolo.setItems(listaItemVincolo);
				vincolo.setUnita("PERC");
				
				vincolo.setTipo("NEW"); //vincoli nuovi cioè non in mantengo (vengono pertanto sottratti all'harmonized ptf).
				GestoreVincoli.getInstance().checkAddVincolo(richiesta51,vincolo,false,false,listVincoliPPE,listaTitoli,0,-1,Integer.MAX_VALUE);
			}
	
		}

		return listVincoliPPE;
	}
	
}
