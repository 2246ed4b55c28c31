package eltavan.riskEngine.ppe.supplier;
import it.eltavan.paaengine.logic.Util;
import it.eltavan.paaengine.messaggio.ProdottiKeyType;
import it.eltavan.paaengine.messaggio.impl.ProdottiKeyTypeImpl;
import it.eltavan.paaengine.model.impl.ParametriProdottoKey;
import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.paaengine.pickingEngine.model.VincoloType;
import it.eltavan.utility.engines.EngineUtils;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.log4j.Logger;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.FiltroVincoloLiquidoLiquidabileFactory;
import eltavan.riskEngine.ppe.model.InfoTitoloPPE;
import eltavan.riskEngine.ppe.model.ParametriSessionePicking;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.model.VincoloLiquidoLiquidabileI;
import eltavan.riskEngine.ppe.model.VincoloPPE;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.utility.RiskEngineException;

public class GestorePPEUtils {

	private static final Logger logger = Logger.getLogger(GestorePPEUtils.class);

	public static List<VincoloPPE> caricaVincoliPercMinMax(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli, List<? extends VincoloType> listaVincoli) throws RiskEngineException{
	    Strategia strategia = richiesta51.getStrategiaEffettiva();
	    List<VincoloPPE> listaVincoliPPE = convertiListaVincoli(listaVincoli);

	    double ii = richiesta51.getParametriPicking().getImportoInvestibile();
	    double percMinTitoloDelta = strategia.getPercMinTitoloDelta();
	    double percMaxTitoloDelta = strategia.getPercMaxTitoloDelta();
	    double percMinTitoloNew = strategia.getPercMinTitoloNew();
	    double percMaxTitoloNew = strategia.getPercMaxTitoloNew();
	    // A zero maximum for either part, or a minimum above its maximum, counts as incoherent.
	    // The result is marked KO before the exception, so callers see the KO outcome.
	    if((percMaxTitoloDelta == 0 || percMaxTitoloNew == 0)
	                    || (percMinTitoloDelta > percMaxTitoloDelta)
	                    || (percMinTitoloNew > percMaxTitoloNew)){
	        logger.debug("Vincoli non coerenti");
            richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
            settaRisultatoKO(richiesta51);
            throw new RiskEngineException(logger, 2, "Impossibile produrre una soluzione (2.5)");
	    }
        double ctvM = 0d;
	    Iterator iterator = richiesta51.getComponenteMantengoTitoliMap().values().iterator();
	    while(iterator.hasNext()){
	    	Double m = (Double) iterator.next();
	    	ctvM = ctvM + m;
	    }
	    // The kept share is capped at 1, so deltaP is never negative. With ii = 100000 and 30000
	    // kept, ctvMp is 0.3 and deltaP is 0.7, and a delta minimum of 0.1 gives a limit of 0.07.
	    double ctvMp = Math.min(ctvM / ii, 1d);
	    double deltaP = 1-ctvMp;
	    logger.debug("percMinTitoloDelta: " + percMinTitoloDelta);
	    logger.debug("percMaxTitoloDelta: " + percMaxTitoloDelta);
	    logger.debug("percMinTitoloNew: " + percMinTitoloNew);
	    logger.debug("percMaxTitoloNew: " + percMaxTitoloNew);
	    logger.debug("Mantengo Perc: " + ctvMp);
	    logger.debug("Delta Perc: " + deltaP);

	    Map<String, InfoTitoloPPE> infoTitoliMap = richiesta51.getInfoTitoliMap();
	    
	    int numTit = listaTitoli.size();
	    for(int i = 0; i < numTit; i++){
	        TitoloPPE t = (TitoloPPE) listaTitoli.get(i);
	        String codice = t.getCodice();
	        InfoTitoloPPE infoTitoloPPE = infoTitoliMap.get(codice);
	        Double cm = (Double) richiesta51.getComponenteMantengoTitoliMap().get(codice);
	        // Only Cliente1 adds the title's own kept share to the delta limits. With 5000 kept
	        // out of 100000, a delta limit of 0.07 becomes 0.12.
	        double cmp = (Util.isCliente1() && cm != null) ? (cm / ii) : 0d;
	           // Titles in mantengo are skipped except for Cliente1.
	           if(infoTitoloPPE != null && (Util.isCliente1() || !infoTitoloPPE.isTitoloInMantengo())){
    	           // When the delta minimum equals the maximum, one constraint carries both.
    	           // Otherwise the minimum only raises the pma and the maximum adds a constraint
    	           // only when it is below 1.
    	           if((percMinTitoloDelta > 0) && (percMinTitoloDelta == percMaxTitoloDelta)){
    	               double limite = Math.min(Math.max((percMinTitoloDelta * deltaP), 0d), 1d);
    	               double pma = t.getPercMinimaAllocazione();
	                   // The pma is only raised, never lowered, before lot rounding.
	                   t.setPercMinimaAllocazione(updPma(codice, infoTitoloPPE, Math.max(limite, pma), ii)); 
	                   aggiornaLottiUCG(t, infoTitoloPPE, limite, ii);
	                   VincoloPPE v = creaVincolo(i, 1, numTit, limite + cmp);
	                   v.setTag("percMinMax");
	                   listaVincoliPPE.add(v);
	               }
	               else{
	                   if(percMinTitoloDelta > 0){
	                       double limite = Math.min(Math.max((percMinTitoloDelta * deltaP), 0d), 1d);
                           double pma = t.getPercMinimaAllocazione(); 
	                       t.setPercMinimaAllocazione(updPma(codice, infoTitoloPPE, Math.max(limite, pma), ii));
	                       aggiornaLottiUCG(t, infoTitoloPPE, limite, ii);
	                   }
	                   if(percMaxTitoloDelta < 1){
                           double limite = Math.min(Math.max((percMaxTitoloDelta * deltaP), 0d), 1d);
                           VincoloPPE v = creaVincolo(i, 1, numTit, limite + cmp);
                           v.setTag("percMinMax");
                           listaVincoliPPE.add(v);
	                   }
	               }
    	           // The new-part limits are not scaled by deltaP and get no kept share. A title
    	           // can therefore receive one delta and one new constraint.
    	           if((percMinTitoloNew > 0) && (percMinTitoloNew == percMaxTitoloNew)){
                       double limite = Math.min(Math.max(percMinTitoloNew, 0d), 1d);
                       double pma = t.getPercMinimaAllocazione();
                       t.setPercMinimaAllocazione(updPma(codice, infoTitoloPPE, Math.max(limite, pma), ii)); 
                       VincoloPPE v = creaVincolo(i, 1, numTit, limite);
                       v.setTag("percMinMax");
                       listaVincoliPPE.add(v);
                   }
                   else {
                       if (percMinTitoloNew > 0) {
                           double limite = Math.min(Math.max(percMinTitoloNew, 0d), 1d);
                           double pma = t.getPercMinimaAllocazione();
                           t.setPercMinimaAllocazione(updPma(codice, infoTitoloPPE, Math.max(limite, pma), ii));
                           aggiornaLottiUCG(t, infoTitoloPPE, limite, ii);
                       }
                       if (percMaxTitoloNew < 1) {
                           double limite = Math.min(Math.max(percMaxTitoloNew, 0d), 1d);
                           VincoloPPE v = creaVincolo(i, 1, numTit, limite);
                           v.setTag("percMinMax");
                           listaVincoliPPE.add(v);
                       }
                   }
            }
        }
        return listaVincoliPPE;
	}
	
    private static void aggiornaLottiUCG(TitoloPPE t, InfoTitoloPPE infoTitoloPPE, double limite, double ii) {
	    // Only Cliente6 keeps the second and third minimum allocations; both get the same raised
	    // limit.
	    if (!Util.isCliente6()) return;
	    
	    String codice = t.getCodice();
	    double pma2 = t.getPercMinimaAllocazione2();
	    t.setPercMinimaAllocazione2(updPma(codice, infoTitoloPPE, Math.max(limite, pma2), ii));
	    
        double pma3 = t.getPercMinimaAllocazione3();
        t.setPercMinimaAllocazione3(updPma(codice, infoTitoloPPE, Math.max(limite, pma3), ii));
    }

    private static double updPma(String codice, InfoTitoloPPE infoTitoloPPE, double valP, double ii) {
	    // non modificare per titoli in mantengo
        boolean man = infoTitoloPPE != null && infoTitoloPPE.isTitoloInMantengo();
        double newPma = valP;
        String mod = "C2";
        
        // Titles in mantengo keep the value they were given; the other titles are adjusted to lot
        // sizes, and any other mode (C2) is returned unchanged.
        if(man)
            return newPma;
        
        // determina pma da assegnare
        double lm = GestoreTitoli.getInstance().getLottoMinimo(codice);
        double ls = GestoreTitoli.getInstance().getVersamentiAggiuntivi(codice);
        if(infoTitoloPPE.isVersamentiAggiuntiviMulipli()) {
            mod = "D";
            double val = valP * ii;
            // Treating a value within 1e-5 of the minimum lot as equal keeps rounding noise from
            // pushing ceil up by one extra lot.
            double differenzaEuro = EngineUtils.areEqual(val, lm, 1E-5) ? 0 :  val - lm;
            // The amount is rounded up to the minimum lot plus whole additional lots. With ii =
            // 100000, lm = 5000 and ls = 1000, 0.072 gives 7200, a difference of 2200, 3 lots and
            // a pma of 0.08.
            double div = Math.ceil(differenzaEuro / ls);
            newPma = Math.max(valP, (div * ls  + lm)/ii);
        }
        else if (infoTitoloPPE.isVersamentoAggiuntivoUnico()) {
            double lmP = lm/ii;
            double lmPlusLsP = (lm+ls)/ii;
            mod = "C1";
            // With ii = 100000, lm = 5000 and ls = 1000, 0.03 becomes 0.05, 0.055 becomes 0.06 and
            // 0.07 is kept.
            newPma = EngineUtils.isLessOrEqual(valP, lmP, 1e-11) ? lmP : 
                                                    (valP < lmPlusLsP)? lmPlusLsP : valP;
        } 
        logger.debug("Titolo: " + infoTitoloPPE.getCodiceTitolo() + " Modalita: " + mod + " Old pma: " + valP + " New pma: " +newPma);
        return newPma;
    }

    public static VincoloPPE creaVincolo(int pos, int tc, int size, double limite){
	    VincoloPPE vincoloPPE = new VincoloPPE();
	    vincoloPPE.initValori(size);
	    double[] valori = vincoloPPE.getValori();
	    // An out-of-range position leaves the coefficient vector all zero.
	    if(pos >= 0 && pos < size)
	        valori[pos] = 1;
	    vincoloPPE.setLimite(limite);
	    vincoloPPE.setTipoConfronto(tc);
	    return vincoloPPE;
	}

    public static List<VincoloPPE> caricaVincoliControlloUnificatoLiquidabilitaCosti(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli,
            List<? extends VincoloType> listaVincoli, boolean migliorativa) {
        List<VincoloPPE> listaVincoliPPE = convertiListaVincoli(listaVincoli);
        if (!migliorativa) {
            listaVincoliPPE.addAll(caricaVincoliPropostaAdeguataControlloUnificatoLiquidabilitaCosti(richiesta51, listaTitoli));
        } else {
            // fase 1
            listaVincoliPPE.addAll(caricaVincoliPropostaMigliorativaControlloUnificatoLiquidabilitaCostiFase1(richiesta51, listaTitoli));
            // fase 2
            listaVincoliPPE.addAll(caricaVincoliPropostaMigliorativaControlloUnificatoLiquidabilitaCostiFase2(richiesta51, listaTitoli, listaVincoliPPE));
        }
        return listaVincoliPPE;
    }
    
    public static List<VincoloPPE> caricaVincoliPropostaMigliorativaControlloUnificatoLiquidabilitaCostiFase2(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli, List<VincoloPPE> listaVincoliPPE) {
            double[] percentualiOrizzontiTemporaliMifidDelta = settaPercentualiOrizzontiTemporaliMifidDelta(richiesta51, listaTitoli, listaVincoliPPE);
            return caricaVincoliControlloUnificatoLiquidabilitaCosti(richiesta51, listaTitoli, percentualiOrizzontiTemporaliMifidDelta, true);            
    }
    
    public static List<VincoloPPE> caricaVincoliPropostaMigliorativaControlloUnificatoLiquidabilitaCostiFase1(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
        double[] percentualiOrizzontiTemporaliOrig = settaPercentualiOrizzontiTemporaliOrig(richiesta51);
        return caricaVincoliControlloUnificatoLiquidabilitaCosti(richiesta51, listaTitoli, percentualiOrizzontiTemporaliOrig, false);
    }
    
    /**
     * A negative index gives false; otherwise true if any slot from index onward holds titles.
     */
    private static boolean isNotEmptyForward(ArrayList<TitoloType>[] listaTitoliPerBucket, int index) {
        if (index >= 0) {
            for (int i = index; i < listaTitoliPerBucket.length; i++) {
                if (!listaTitoliPerBucket[i].isEmpty())
                    return true;
            }
        }
        return false;
    }

    public static List<VincoloPPE> caricaVincoliControlloUnificatoLiquidabilitaCosti(
            Richiesta51 richiesta51, 
            List<? extends TitoloType> listaTitoli, 
            double[] percentualiOrizzontiTemporali,
            boolean migliorativaFase2){
        
        List<VincoloPPE> listaVincoli = new ArrayList<VincoloPPE>();
        
        double sommaPercOT = 0.0d;
        for(int i = 0; i < percentualiOrizzontiTemporali.length; i++) {
            sommaPercOT = sommaPercOT + percentualiOrizzontiTemporali[i];
        }
        double limite = 0.0d;
        int nBucket = percentualiOrizzontiTemporali.length;
        ArrayList<TitoloType>[] listaTitoliPerBucket = new ArrayList[nBucket];
        
        for (int i = 0; i < nBucket; i++){
            listaTitoliPerBucket[i] = new ArrayList<TitoloType>();
        }
        
        /**
         * Carico in vettori distinti i titoli appartenenti ad ogni bucket della distribuzione
         * di orizzonte temporale di liquidabilita'        
         */
        ListIterator<? extends TitoloType> listIterator = listaTitoli.listIterator();
        while(listIterator.hasNext()){
            TitoloPPE titoloPPE = (TitoloPPE) listIterator.next();
            String codiceTitolo = titoloPPE.getCodice();
            // Titles with a blank code take part in no bucket.
            if (codiceTitolo != null && codiceTitolo.trim().length() != 0) {
                ProdottiKeyType prodottiKeyType = new ProdottiKeyTypeImpl();
                // Cliente0 and Cliente6 look up product parameters by catalog code, others by the
                // title code.
                String codiceCatalogo = (Util.isCliente0() || Util.isCliente6()) ?  
                        GestoreTitoli.getInstance().getCodiceCatalogo(codiceTitolo) : codiceTitolo;
                prodottiKeyType.setCodiceIsin(codiceCatalogo);
                ParametriProdottoKey ppk = new ParametriProdottoKey(prodottiKeyType);
                InfoTitoloPPE infoTitoloPPE = richiesta51.getInfoTitoliMap().get(codiceTitolo);

                // A title needs product parameters and info. In phase 2 only titles outside the
                // existing portfolio, or held with a larger per-title constraint limit, are kept.
                if(GestoreProdottiPPE.getInstance().getParametriProdotto(ppk) != null 
                        && infoTitoloPPE != null 
                        && (!migliorativaFase2
                                || (migliorativaFase2 && (infoTitoloPPE.isTitoloInPtfInEssereConLimiteVincoliMaggioreSuSingoloTitolo() || !infoTitoloPPE.isTitoloInPtfInEssere())))) {
                    int indiceBucket = titoloPPE.getIndiceOrizzonteTemporale();
                    // Slots are filled in reverse order of getIndiceOrizzonteTemporale, so with
                    // nBucket = 4 a title with index 0 lands in slot 3; the percentages array is
                    // read by slot. An index outside 0..nBucket-1 throws
                    // ArrayIndexOutOfBoundsException.
                    listaTitoliPerBucket[nBucket-indiceBucket-1].add(titoloPPE);
                }
            }
        }
        /**
         * individuo il bucket di frontiera
         */
        double limiteCumulato = 0.0d;
        int indiceDaGirare = -1;
        // Each check sees the share of the slots before i. The scan stops once that share reaches
        // the total, but goes on while a later slot still holds titles or while no slot with
        // titles has been seen. indiceDaGirare ends as the last slot with titles that the scan
        // visited. With shares [0.6, 0.4, 0, 0] and titles only in slots 1 and 3, the result is 3.
        for(int i = 0; i < nBucket && (limiteCumulato < sommaPercOT || 
                (   (limiteCumulato == sommaPercOT) && isNotEmptyForward(listaTitoliPerBucket, Math.min(i+1, nBucket-1))) || 
                (   (limiteCumulato >= sommaPercOT) && indiceDaGirare == -1
                    )
                ); i++) {
            
            limiteCumulato = limiteCumulato + percentualiOrizzontiTemporali[i];
            if (!listaTitoliPerBucket[i].isEmpty())
                indiceDaGirare = i;

        }
        
        // No slot with titles was found, so no tmd constraint is produced.
        if (EngineUtils.areEqual (indiceDaGirare, -1d))
            return listaVincoli;

        // With the presolver the absolute factor is 0. Cliente6 uses the absolute factor of the
        // original investable amount, others the plain factor, and Cliente0 always uses 0.
        double roundFactorAbs =  PPEVariablesI.usaPresolutore ? 0d : 
            GestoreSuitability.getInstance().getRoundFactorAbs(richiesta51.getImportoInvestibileOriginale());        
        double roundFactor =  !Util.isCliente6() ? GestoreSuitability.getInstance().getRoundFactor() : roundFactorAbs;
        roundFactor = !Util.isCliente0() ? roundFactor : 0d;
        /**
         * Carico i bucket che precedono indiceDaGirare con vincoli cumulativi
         */
        ArrayList<TitoloType> listaTitoliIncrementale = new ArrayList<TitoloType>();
        // Each slot with titles before the frontier gets one type 1 constraint over the titles of
        // all slots so far. The limit adds shares of empty slots too: with shares [0.2, 0.3] and
        // both slots filled, the limits are 0.2 and 0.5, each plus roundFactor.
        for(int i = 0; i < indiceDaGirare; i++){
            limite = limite + percentualiOrizzontiTemporali[i];

            if (!listaTitoliPerBucket[i].isEmpty()) {
                listaTitoliIncrementale.addAll(listaTitoliPerBucket[i]);

                VincoloPPE vincoloPPE = new VincoloPPE();
                vincoloPPE.initValori(listaTitoli.size());
                double[] valori = vincoloPPE.getValori();
                
                for(TitoloType titoloPPE: listaTitoliIncrementale){
                    int posizione = GestoreTitoli.getInstance().calcolaPosizioneTitoloInListaTitoli((TitoloPPE) titoloPPE, listaTitoli);
                    // Titles not found in listaTitoli are left out of the vector.
                    if(posizione != -1)
                        valori[posizione] = 1;
                }
                vincoloPPE.setLimite(limite + roundFactor);
                vincoloPPE.setTipoConfronto(1);
                vincoloPPE.setTag("tmd");
                listaVincoli.add(vincoloPPE);
            }
        }
        
        /**
         * Carico i bucket da indiceDaGirare in poi
         */
        listaTitoliIncrementale = new ArrayList<TitoloType>();
        for(int i = indiceDaGirare; i < nBucket; i++){
            if (!listaTitoliPerBucket[i].isEmpty()) {
                listaTitoliIncrementale.addAll(listaTitoliPerBucket[i]);
            }
        }

        VincoloPPE vincoloPPE = new VincoloPPE();
        vincoloPPE.initValori(listaTitoli.size());
        double[] valori = vincoloPPE.getValori();
        
        for(TitoloType titoloPPE: listaTitoliIncrementale){
            int posizione = GestoreTitoli.getInstance().calcolaPosizioneTitoloInListaTitoli((TitoloPPE) titoloPPE, listaTitoli);
            if(posizione != -1)
                valori[posizione] = 1;
        }
        vincoloPPE.setTag("tmd");
        // One constraint covers the frontier slot and every later slot, using only the frontier
        // slot's share less roundFactor, floored at 0. It is added only when there is more than
        // one bucket and that limit stays above zero.
        vincoloPPE.setLimite(percentualiOrizzontiTemporali[indiceDaGirare]);
        if(nBucket > 1 && vincoloPPE.getLimite() > 0){
            vincoloPPE.setTipoConfronto(2);
            double limiteOld = vincoloPPE.getLimite();
            double limiteNew = Math.max(limiteOld - roundFactor, 0);
            vincoloPPE.setLimite(limiteNew);
            if (limiteNew > 0d) {
                vincoloPPE.setLimite(limiteNew);
                listaVincoli.add(vincoloPPE);
            }
        }
        return listaVincoli;
    }
    
    public static List<VincoloPPE> caricaVincoliLiquiditaLiquidabilita(List<? extends TitoloType> listaTitoli, 
            List<? extends VincoloType> listaVincoli, 
            Richiesta51 richiesta51,
            ParametriSessionePicking parametriPPE,
            boolean isMigliorativaLiquidabilita,
            boolean isMigliorativaCosti
            ) throws Exception {
        List<VincoloPPE> listaVincoliLiquiditaLiquidabilitaPPE = new ArrayList<VincoloPPE>();
        List<VincoloPPE> listaVincoliPPE = convertiListaVincoli(listaVincoli);
        
        /**
         * Opero valutando il vincolo di liquidita'/liquidabilita' in base alla classe del filtro inserita
         */
        FiltroVincoloLiquidoLiquidabileFactory filterFactory = new FiltroVincoloLiquidoLiquidabileFactory();
        String filterClass = PPEVariablesI.filterPickingClassPPE.getValue();
        VincoloLiquidoLiquidabileI filtro = filterFactory.creaFiltroVincoloLiquidoLiquidabile(filterClass, richiesta51);
        
        // Liquidity constraints are skipped for the costs-improving proposal and for Cliente6.
        // Cliente3 instead adds the improving variant.
        if (!isMigliorativaCosti && 
                !Util.isCliente6()) {
            listaVincoliLiquiditaLiquidabilitaPPE.addAll(filtro.getVincoliLiquidita(listaTitoli, richiesta51));
        }
        
        if(Util.isCliente3() && isMigliorativaCosti)
            listaVincoliLiquiditaLiquidabilitaPPE.addAll(filtro.getVincoliLiquiditaMigliorativa(listaTitoli, richiesta51));
        
        // Liquidability constraints apply to Cliente0 or to any client that is not Cliente4.
        if ((Util.isCliente0() || ! Util.isCliente4())) {
            if(!isMigliorativaLiquidabilita) {
                listaVincoliLiquiditaLiquidabilitaPPE.addAll(filtro.getVincoliLiquidabilita(listaTitoli, richiesta51, parametriPPE));
            } else {
                listaVincoliLiquiditaLiquidabilitaPPE.addAll(filtro.getVincoliLiquidabilitaMigliorativa(listaTitoli, richiesta51, parametriPPE));
            }
        }

        // When the converted list is null and no new constraint was produced, null is returned.
        if(listaVincoliPPE != null){
            listaVincoliPPE.addAll(listaVincoliLiquiditaLiquidabilitaPPE);
        } else if(!listaVincoliLiquiditaLiquidabilitaPPE.isEmpty()){
            listaVincoliPPE = listaVincoliLiquiditaLiquidabilitaPPE;
        }
        return listaVincoliPPE;
    }
    
    private static double calcolaComponenteLiberaPortafoglioDaInvestire(Richiesta51 richiesta51,
            double importoInvestibileOriginale,
            double ctvMantengoComplessivo) {
        double componenteLibera = 0d;
        
        // The free part is never negative: it is 0 when the kept value reaches the original
        // amount.
        if (importoInvestibileOriginale - ctvMantengoComplessivo > 0d) {
            componenteLibera = importoInvestibileOriginale - ctvMantengoComplessivo;
        }
        
        return componenteLibera;
    }
    
    public static int calcolaPosizioniPtfMantengo(Richiesta51 richiesta51,
            List<? extends TitoloType> listaTitoli) {
            int nTitoliInMantengo = 0;
            
            if(listaTitoli != null){
                ListIterator<? extends TitoloType> listaTitoliIterator = listaTitoli.listIterator();
                Map<String, InfoTitoloPPE> infoTitoliMap = richiesta51.getInfoTitoliMap();
                while(listaTitoliIterator.hasNext()){
                    TitoloPPE titoloPPE = (TitoloPPE) listaTitoliIterator.next();
                    String codiceTitolo = titoloPPE.getCodice();
                    InfoTitoloPPE infoTitoloPPE = infoTitoliMap.get(codiceTitolo);
                    SaldoSuitability s = infoTitoloPPE == null ? null : infoTitoloPPE.getSaldoTitoloInPtfInEssere(); 
                    boolean titNew = s == null || s.getCtv() <= 0d;
                    // Cliente3 and Cliente4 count only titles with a positive value in the
                    // existing portfolio.
                    boolean contaTit =  (!Util.isCliente3() && !Util.isCliente4()) ||
                                                (   (Util.isCliente3() || Util.isCliente4()) && !titNew);
                    
                    // Titles under an exclusion constraint or to be sold in full are not counted;
                    // a null list gives 0.
                    if(infoTitoloPPE != null 
                            && infoTitoloPPE.isTitoloInMantengo() 
                            && !infoTitoloPPE.isTitoloInVincoloMantengoDiEsclusione() 
                            && !infoTitoloPPE.isTitoloInPtfInEssereDaVendereTotalmente()
                            && contaTit)
                        nTitoliInMantengo++;
                }
            }
            
            return nTitoliInMantengo;
    }

    
}
