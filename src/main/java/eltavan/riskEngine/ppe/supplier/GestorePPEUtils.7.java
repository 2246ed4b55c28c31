package eltavan.riskEngine.ppe.supplier;

import it.eltavan.paaengine.messaggio.ProdottiKeyType;
import it.eltavan.paaengine.messaggio.impl.ProdottiKeyTypeImpl;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.model.impl.ParametriProdottoKey;
import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.InfoTitoloPPE;
import eltavan.riskEngine.ppe.model.ItemVincolo;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.model.VincoloEsteso;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;

public class GestorePPEUtils {

    private static final Logger logger=Logger.getLogger(GestorePPEUtils.class);
    
	/**
	 * Per ogni saldo del portafoglio in essere con codice composto (titolo in polizza) costruisce il titolo PPE e lo inserisce nella lista restituita
	 * se il titolo è in mantengo esattamente uguale oppure se ha una variabile commerciale mantengo o illiquido con il relativo vincolo attivo.
	 * 
	 * @param richiesta51
	 * @return la lista dei titoli in polizza da mantenere
	 */
	public static List<TitoloPPE> caricaListaTitoliPolizzeInMantengoEsattamente(Richiesta51 richiesta51) {
		List<TitoloPPE> listaTitoliPPE = new ArrayList<TitoloPPE>();
		Strategia strategia	= richiesta51.getStrategiaEffettiva();	
		// Only the value 1 turns a flag on; any other value counts as off.
		boolean mantieniIlliquidi = strategia.getVincoloMantieniIlliquidi()==1 ? true : false;
		boolean mantieniMantengo = strategia.getVincoloMantengo()==1 ? true : false;
		// Balances come as plain objects and must all be SaldoSuitability.
		for (Object saldoObject : richiesta51.getPtfInEssere().getSaldi()) {
			SaldoSuitability saldo = (SaldoSuitability) saldoObject;
			if(saldo.isSaldoCodiceComposto()){
				String codiceSemplice = saldo.getCodice();
				String codicePolizza = saldo.getSecondoCodice();
				String codiceCompleto = saldo.getCodiceCompleto();
                ProdottiKeyType prodottiKeyTypeCodiceSemplice = new ProdottiKeyTypeImpl();
                prodottiKeyTypeCodiceSemplice.setCodiceIsin(codiceSemplice);
                ParametriProdottoKey ppkCodiceSemplice = new ParametriProdottoKey(prodottiKeyTypeCodiceSemplice);
                ProdottiKeyType prodottiKeyTypeCodicePolizza = new ProdottiKeyTypeImpl();
                prodottiKeyTypeCodicePolizza.setCodiceIsin(codicePolizza);
                ParametriProdottoKey ppkCodicePolizza = new ParametriProdottoKey(prodottiKeyTypeCodicePolizza);
				// Both the plain code and the policy code need product parameters; otherwise the
				// balance is skipped.
				if(GestoreProdottiPPE.getInstance().getParametriProdotto(ppkCodiceSemplice)!=null && GestoreProdottiPPE.getInstance().getParametriProdotto(ppkCodicePolizza)!=null){
				    ParametriProdotto ppCodicePolizza = GestoreProdottiPPE.getInstance().getParametriProdotto(ppkCodicePolizza);
				    double timeDataAcquisto = 0d;
				    // A purchase date in the calendar map, keyed by the policy code, takes
				    // precedence over the one derived from the product parameters.
				    if(richiesta51.getCalendarMap().get(saldo.getSecondoCodice())!=null){
				        timeDataAcquisto = ((Calendar) richiesta51.getCalendarMap().get(saldo.getSecondoCodice())).getTimeInMillis();
				    }else{
	                    timeDataAcquisto = calcolaDataAcquisto(ppCodicePolizza);
				    }
				    double costo = GestoreTitoli.getInstance().determinaCostoComplessivoTitoloInPolizzeConVincoloMantengo(richiesta51, codiceSemplice);
                    double peso = calcolaPesoPercentualeMedioTitoloInPolizzaRispettoTotalePolizzeConVincoloMantengo(richiesta51, codiceSemplice, codicePolizza);
                    // A NaN cost or weight skips this balance. The holding time is computed on the
                    // share cost*peso.
                    if(!Double.isNaN(costo) && !Double.isNaN(peso)){
                        double tempoDetenzione = calcolaTempoDetenzione(richiesta51.getParametriMifid().getServizio(), costo*peso, ppCodicePolizza.getCostoAnnuo());
                        double tempoTrascorso = calcolaTempoTrascorso(timeDataAcquisto);
                        double tempoResiduo = calcolaTempoResiduo(tempoDetenzione, tempoTrascorso);
                        double[] orizzontiTemporali = settaOrizzontiTemporali(richiesta51);
                        int indiceOrizzonteTemporale = calcolaIndiceOrizzonteTemporale(tempoResiduo, orizzontiTemporali);
    					double percMinimaAllocazione = -1;
    					TitoloPPE titoloPPE = null;
                        titoloPPE = new TitoloPPE(codiceCompleto, indiceOrizzonteTemporale, percMinimaAllocazione, null, ppCodicePolizza);
                        titoloPPE.initTitoloPPE(richiesta51, saldo);
                        // A title is rejected only when two matching entries are already in the
                        // list built so far.
                        List<TitoloPPE>duplicatoListaTitoliCorrente = new ArrayList<TitoloPPE>(listaTitoliPPE);
                        if(titoloPPE.getCodice()!=null && titoloPPE.getCodice().trim().length()!=0 && !contieneTitoloDuplicato(titoloPPE, duplicatoListaTitoliCorrente)){
                            double ctv = saldo.getCtv();
                            double importoInvestibile = richiesta51.getImportoInvestibileOriginale();
                            // A zero investible amount skips the balance before the division.
                            // Example: a ctv of 25000 over 100000 gives a weight of 0.25.
                            if(importoInvestibile!=0d){
                                double pesoDeterminato = (ctv/importoInvestibile);
                                titoloPPE.setPeso(pesoDeterminato);
                                String attributoIlliquido = PPEVariablesI.HEADER_ISILLIQUIDO.getValue();
                                String valoreIlliquido = PPEVariablesI.VALORE_ISILLIQUIDO.getValue();
                                String attributoMantengo = PPEVariablesI.HEADER_ISMANTENGO.getValue();
                                String valoreMantengo = PPEVariablesI.VALORE_ISMANTENGO.getValue();
                                // The title is kept if it is in mantengo exactly equal. It is also
                                // kept if it is in the current portfolio with the strategy flag on
                                // and the matching illiquid or mantengo attribute. Otherwise it is
                                // dropped, even though its weight has already been set.
                                if(!GestoreTitoli.getInstance().isTitoloInMantengoEsattamenteUguale(richiesta51, saldo) && 
                                        !( GestoreTitoli.getInstance().isTitoloInPtfInEssere(richiesta51, codiceCompleto) && mantieniIlliquidi && ppCodicePolizza.isSelectable(attributoIlliquido, valoreIlliquido) )
                                        && !( GestoreTitoli.getInstance().isTitoloInPtfInEssere(richiesta51, codiceCompleto) && mantieniMantengo && ppCodicePolizza.isSelectable(attributoMantengo, valoreMantengo) )){
                                    continue;
                                }
                                listaTitoliPPE.add(titoloPPE);
                            }
                        }
                    }
                }
            }
		}
		return listaTitoliPPE;
	}
	
	/**
	 * Restituisce true se nella lista è presente esattamente una copia del titolo in forma marcata.
	 * 
	 * @param titoloPPE
	 * @param listTitolo
	 */
    static boolean contieneTitoloDuplicatoPz(TitoloPPE titoloPPE, List<? extends TitoloType> listTitolo) {
        // Returns true only when exactly one entry matches, and callers pass a list that can hold
        // the title itself. Since && binds tighter than ||, an entry matches either by ISIN or
        // code when the title's code is marked, or by equal code when the entry's own code is
        // marked.
        ListIterator<? extends TitoloType> listTitoloIterator = listTitolo.listIterator();
        int numeroCopie = 0;
        // Counting stops at two, since any further copy cannot change the result.
        while(listTitoloIterator.hasNext() && numeroCopie<2){
            TitoloPPE titoloPPECorrente = (TitoloPPE)listTitoloIterator.next();
            if(titoloPPE.getCodice()!=null && titoloPPECorrente.getId().getCodiceIsin().trim().length()!=0 && titoloPPE.getCodice().trim().length()!=0 
                    && (titoloPPECorrente.getId().getCodiceIsin().equals(titoloPPE.getCodice()) || titoloPPECorrente.getCodice().equals(titoloPPE.getCodice()))
                    && titoloPPE.getCodice().endsWith(PPEVariablesI.VALORE_MARCATURA.getValue())
                    || titoloPPECorrente.getCodice().trim().length()!=0 && titoloPPECorrente.getCodice().equals(titoloPPE.getCodice()) && titoloPPECorrente.getCodice().endsWith(PPEVariablesI.VALORE_MARCATURA.getValue())
                ){
                numeroCopie++;
            }
        }
        if(numeroCopie==1){
            return true;
        }
        return false;
    }

    static boolean contieneTitoloDuplicato(TitoloPPE titoloPPE, List<? extends TitoloType> listTitolo) {
        // Returns true only when at least two entries match, so a single match, such as the title
        // itself, is not a duplicate. An entry matches when its ISIN equals the title's unmarked
        // code, or when its code equals the title's code and is unmarked.
        ListIterator<? extends TitoloType> listTitoloIterator = listTitolo.listIterator();
        int numeroCopie = 0;
        while(listTitoloIterator.hasNext() && numeroCopie<2){
            TitoloPPE titoloPPECorrente = (TitoloPPE)listTitoloIterator.next();
            if(titoloPPE.getCodice()!=null && titoloPPECorrente.getCodice().trim().length()!=0 && titoloPPE.getCodice().trim().length()!=0 
                    && titoloPPECorrente.getId().getCodiceIsin().equals(titoloPPE.getCodice()) && !titoloPPE.getCodice().endsWith(PPEVariablesI.VALORE_MARCATURA.getValue())
                    || titoloPPECorrente.getCodice().trim().length()!=0 && titoloPPECorrente.getCodice().equals(titoloPPE.getCodice()) && !titoloPPECorrente.getCodice().endsWith(PPEVariablesI.VALORE_MARCATURA.getValue())
                ){
                numeroCopie++;
            }
        }
        if(numeroCopie>=2){
            return true;
        }
        return false;
    }

    /**
     * Shallow copy: the new list holds the same objects. Every element must be a TitoloPPE or the
     * cast fails.
     */
    public static List<TitoloPPE> convertiListaTitoli(List<? extends TitoloType> listTitolo) {
        List<TitoloPPE>listTitoloPPE = new ArrayList<TitoloPPE>();
        ListIterator<? extends TitoloType> listIterator = listTitolo.listIterator();
        while (listIterator.hasNext()) {
            TitoloPPE titoloPPE = (TitoloPPE) listIterator.next();
            listTitoloPPE.add(titoloPPE);
        }
        return listTitoloPPE;
    }

    /**
     * For each constraint with reiteraVincolo equal to 1, this adds one more moke title with min
     * and max 0, registers its info as moke, and appends an ISIN item to that constraint. It
     * changes both the request and the strategy's constraints, so calling it again adds further
     * copies. Two such constraints give two entries with the same code.
     */
    public static List<TitoloPPE> aggiungiTitoloMokePerVincoloReiterabile(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) throws Exception{
        Strategia strategia     = richiesta51.getStrategiaEffettiva();
        List<VincoloEsteso> listaVincoli = strategia.getVincoli();
        List<TitoloPPE> listaTitoliPPE = convertiListaTitoli(listaTitoli);
        if(listaVincoli!=null){
            ListIterator<VincoloEsteso> listaVincolIterator = listaVincoli.listIterator();
            while (listaVincolIterator.hasNext()) {
                VincoloEsteso vincolloEsteso = listaVincolIterator.next();
                if(vincolloEsteso.getReiteraVincolo()==1){
                    String isinTitoloMoke = richiesta51.getTitoloMoke();
                    TitoloPPE titoloPPE = new TitoloPPE(isinTitoloMoke, 0, 1d, null,null);
                    titoloPPE.initTitoloPPE(richiesta51);
                    titoloPPE.setMin(0d);
                    titoloPPE.setMax(0d);
                    double vr = getValoreRichiesta(isinTitoloMoke, 0d, 0d);
                    SaldoSuitability saldo = new SaldoSuitability(isinTitoloMoke, 0d, 0d, vr, null, null);
                    InfoTitoloPPE infoTitoloPPE = new InfoTitoloPPE(richiesta51, saldo, titoloPPE, -1);
                    infoTitoloPPE.setTitoloMoke(true);
                    infoTitoloPPE.initInfoTitoloPPE();
                    richiesta51.addInfoTitoloPPE(infoTitoloPPE);
                    listaTitoliPPE.add(titoloPPE);
                    ItemVincolo itemVincolo = new ItemVincolo();
                    itemVincolo.setAttributo("ISIN");
                    itemVincolo.setValore(isinTitoloMoke);
                    vincolloEsteso.getItems().add(itemVincolo);
                    logger.debug("Vincolo commerciale reiterabile attivo");
                }
            }
        }
        return listaTitoliPPE;
    }

    /**
     * Copies each title's min and max into the info with the same code. Null positions, such as
     * those left by marcaPosizioniDaEscludereInListaTitoli, are skipped, and so are codes without
     * info.
     */
    public static void settaMinMaxVincoloTitoloInInfoTitoloPPE(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli){
        Map<String, InfoTitoloPPE> infoTitoliMap = richiesta51.getInfoTitoliMap();
        ListIterator<? extends TitoloType> listaTitoliIterator =  listaTitoli.listIterator();
        while (listaTitoliIterator.hasNext()) {
            TitoloPPE titoloPPE = (TitoloPPE) listaTitoliIterator.next();
            if(titoloPPE!=null){
                String codiceTitolo = titoloPPE.getCodice();
                InfoTitoloPPE infoTitoloPPE = infoTitoliMap.get(codiceTitolo);
                if(infoTitoloPPE!=null){
                    infoTitoloPPE.setMinVincoloSingoloTitolo(titoloPPE.getMin());
                    infoTitoloPPE.setMaxVincoloSingoloTitolo(titoloPPE.getMax());
                }
            }
        }
    }

    /**
     * Metodo che permette di escludere dalla lista in ingresso i titoli che sono stati marcati e che sono già stati selezionati in precedenza.
     * Le posizioni escluse restano nella lista restituita con valore null.
     */
    public static List<TitoloPPE> marcaPosizioniDaEscludereInListaTitoli(List<? extends TitoloType> listTitolo) {
        List<TitoloPPE>listTitoloPPE = convertiListaTitoli(listTitolo);
        // The duplicate check always runs on the untouched list, and nulls are written only into
        // this copy, so one marking never hides a copy from a later check. The result keeps the
        // size and order of the input.
        List<TitoloPPE>duplicatoListTitoloPPE = new ArrayList<TitoloPPE>(listTitoloPPE);
        ListIterator<TitoloPPE> listTitoloPPEIterator = listTitoloPPE.listIterator();
        while(listTitoloPPEIterator.hasNext()){
            TitoloPPE titoloPPE = (TitoloPPE)listTitoloPPEIterator.next();
            if(contieneTitoloDuplicatoPz(titoloPPE, listTitoloPPE)){
                marcaTitoloDuplicatoPz(titoloPPE, duplicatoListTitoloPPE);
            }
        }
        listTitoloPPE = duplicatoListTitoloPPE;
        return listTitoloPPE;
    }
    
	/**
	 * The first matching position is kept. From the second match on, each matching position is set
	 * to null. Positions that are already null are skipped.
	 */
	private static void marcaTitoloDuplicatoPz(TitoloPPE titoloPPE, List<? extends TitoloType> listTitolo) {
		ListIterator<? extends TitoloType> listTitoloIterator = listTitolo.listIterator();
		int numeroCopie = 0;
		boolean titoloDuplicatoTrovato = false;
		while(listTitoloIterator.hasNext()){
			TitoloPPE titoloPPECorrente = (TitoloPPE)listTitoloIterator.next();
			if(titoloPPECorrente!=null && titoloPPECorrente.getId().getCodiceIsin().trim().length()!=0 && titoloPPE.getCodice()!=null && titoloPPE.getCodice().trim().length()!=0 
			        && titoloPPE.getCodice().endsWith(PPEVariablesI.VALORE_MARCATURA.getValue())
					|| 
					titoloPPECorrente!=null && titoloPPECorrente.getCodice().trim().length()!=0 && titoloPPECorrente.getCodice().equals(titoloPPE.getCodice()) && titoloPPECorrente.getCodice().endsWith(PPEVariablesI.VALORE_MARCATURA.getValue())
					){
				numeroCopie++;
				titoloDuplicatoTrovato = true;
			}
			if(numeroCopie>=2 && titoloDuplicatoTrovato){
				listTitoloIterator.set(null);
				titoloDuplicatoTrovato = false;
			}
		}
	}
	
	/**
	 * Removes in place every entry that still has at least two unmarked copies in the list. Each
	 * removal lowers the count, so the last copy survives. Example: A, B, A, A gives B, A. Every
	 * element must be a TitoloPPE, and the list must support removal.
	 */
	public static List<? extends TitoloType> eliminaTitoliDuplicatiTranneTitoliPz(List<? extends TitoloType> listTitolo) {
		ListIterator<? extends TitoloType> listTitoloIterator = listTitolo.listIterator();
		while(listTitoloIterator.hasNext()){
			TitoloPPE titoloPPE = (TitoloPPE)listTitoloIterator.next();
			// The check reads the same list the iterator is walking. This works because entries
			// are removed only through the iterator.
			if(contieneTitoloDuplicato(titoloPPE, listTitolo)){
				listTitoloIterator.remove();
			}
		}
		return listTitolo;
	}
	
	/**
	 * Il metodo rimuove i titoli che hanno dei duplicati tranne i titoli il cui codice termina con la marcatura
	 * @param listTitolo
	 * @return
	 */
	public static List<? extends TitoloType> eliminaTitoliDuplicatiTranneTitoliPz0(List<? extends TitoloType> listTitolo) {
		Set<String> ts = new HashSet<String>();
		ListIterator<? extends TitoloType> listTitoloIterator = listTitolo.listIterator();
		while(listTitoloIterator.hasNext()){
			TitoloPPE titoloPPE = (TitoloPPE)listTitoloIterator.next();
			String codice = titoloPPE.getCodice();
			if(codice.endsWith(PPEVariablesI.VALORE_MARCATURA.getValue()))
				continue;
			if(!ts.add(codice))
				listTitoloIterator.remove();
		}
		return listTitolo;
	}
	
	/**
	 * Metodo che permette di aggiornare la percentuale di allocazione minima con il valore ridotto di importo investibile (scala in base al valore del lotto minimo iniziale o successivo indicato). 
	 * 
	 * @param richiesta51
	 * @param listTitolo
	 * @return
	 */
	public static List<TitoloPPE> aggiornaPercentualeMinimaAllocazione(Richiesta51 richiesta51, List<? extends TitoloType> listTitolo){
		double valoreDecrementoImportoInvestibile = richiesta51.getValoreDecrementoImportoInvestibile();	
		List<TitoloPPE> listTitoloPPE = new ArrayList<TitoloPPE>();
		// A null or empty list, or a decrement that is not positive, returns an empty list rather
		// than the input. The titles are changed in place.
		if(listTitolo!=null && !listTitolo.isEmpty() && valoreDecrementoImportoInvestibile>0){
			ListIterator<? extends TitoloType> listTitoloIterator = listTitolo.listIterator();
			while(listTitoloIterator.hasNext()){
				TitoloPPE titoloPPE = (TitoloPPE)listTitoloIterator.next();
				double percentualeMinimaAllocazioneOld = titoloPPE.getPercMinimaAllocazione();
				double importoInvestibile =  richiesta51.getImportoInvestibileOriginale();
				// Example: 0.05 of 100000 gives a lot of 5000. With a decrement of 20000 the lot
				// becomes 5000/80000 = 0.0625.
				double valoreLottoMinimoInizialeOSuccessivo = percentualeMinimaAllocazioneOld*importoInvestibile;
				double percentualeMinimaAllocazioneNew = valoreLottoMinimoInizialeOSuccessivo/(importoInvestibile-valoreDecrementoImportoInvestibile);
				titoloPPE.setPercMinimaAllocazione(percentualeMinimaAllocazioneNew);
				listTitoloPPE.add(titoloPPE);
			}
		}
		
		return listTitoloPPE;
	}
	
	/**
	 * Metodo che permette di eliminare tutti i titoli che hanno un lotto minimo iniziale/successivo maggiore dell'importo investibile
	 * (la verifica sul lotto minimo si applica solo a titoli non marcati, non in mantengo / non in scadenza); vengono eliminati anche i titoli senza parametri prodotto.
	 * 
	 * @param richiesta51
	 * @param listaTitoli
	 * @return
	 */
	public static List<? extends TitoloType> eliminaTitoliNonSoddifacentiLottoMinimoInizialeSuccessivo(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli){
		if(listaTitoli!=null){
			double importoInvestibile = richiesta51.getImportoInvestibileOriginale();
			ListIterator<? extends TitoloType> listIterator = listaTitoli.listIterator();
			Map<String, InfoTitoloPPE> infoTitoliMap = richiesta51.getInfoTitoliMap();
			while(listIterator.hasNext()){
				TitoloPPE titoloPPE = (TitoloPPE)listIterator.next();
				String codiceTitolo = titoloPPE.getCodice();
				InfoTitoloPPE infoTitoloPPE = infoTitoliMap.get(codiceTitolo);
				// Titles without info are kept.
				if(infoTitoloPPE==null)
					continue;
				ParametriProdotto pp = infoTitoloPPE.getTitoloPPE().getParametriProdottoTitolo();
				// Since && binds tighter than ||, a missing product parameter always removes the
				// title. The lot check applies only to unmarked titles that are not in mantengo,
				// not in scadenza and not in the pre-picking renewal constraint. The lot is
				// compared with the original investible amount, not the reduced one.
				if(	pp==null || !codiceTitolo.endsWith(PPEVariablesI.VALORE_MARCATURA.getValue()) && pp.getLottoMinimoIniziale()>importoInvestibile &&
				    !infoTitoloPPE.isTitoloInMantengo() && !infoTitoloPPE.isTitoloInScadenza() && !infoTitoloPPE.isTitoloInVincoloRinnovoPOfasePrePicking()){
				    listIterator.remove();
				}
			}
		}
		return listaTitoli;
	}

}
