package eltavan.riskEngine.ppe.supplier;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;
import it.eltavan.paaengine.logic.Util;
import it.eltavan.paaengine.messaggio.ProdottiKeyType;
import it.eltavan.paaengine.messaggio.impl.ProdottiKeyTypeImpl;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.model.impl.ParametriProdottoKey;
import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import java.util.List;
import java.util.ListIterator;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.InfoCritiche;
import eltavan.riskEngine.ppe.model.InfoTitoloPPE;
import eltavan.riskEngine.ppe.model.ItemVincolo;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.model.Vincolo;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo12;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo4;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD6;
import eltavan.utility.RiskEngineException;

/**
 * Helpers that build PPE securities and suitability positions from catalogue parameters and the
 * service model.
 */
public class GestorePPEUtils {

    /**
     * Returns the LS euro cap for the service model, matched ignoring case. Several models share
     * the retail cap. Null, empty or unknown models give -1.
     */
    private static double determinaPerIL_LS(String modelloServizio)
    {
        if(modelloServizio != null && !modelloServizio.equalsIgnoreCase(""))
        {
            if(modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_AFFLUENT.getValue()))
            {
                return PPEVariablesI.CAP_EURO_RETAIL_LS.doubleValue();
            }
            else if(modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_FAMIGLIE_E_PRIVATI.getValue()))
            {
                return PPEVariablesI.CAP_EURO_RETAIL_LS.doubleValue();
            }
            else if(modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_PICCOLE_IMPRESE.getValue()))
            {
                return PPEVariablesI.CAP_EURO_RETAIL_LS.doubleValue();
            }
            else if(modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_SME.getValue()))
            {
                return PPEVariablesI.CAP_EURO_RETAIL_LS.doubleValue();
            }
            else if(modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_PRIVATE.getValue()))
            {
                return PPEVariablesI.CAP_EURO_PRIVATE_LS.doubleValue();
            }
            else if(modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_CORPORATE.getValue()))
            {
                return PPEVariablesI.CAP_EURO_CORPORATE_LS.doubleValue();
            }
            else if(modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_ENTI.getValue()))
            {
                return PPEVariablesI.CAP_EURO_RETAIL_LS.doubleValue();
            }
        }
        return -1;
    }

    /**
     * The LM minimum is the larger of a fixed euro floor and a percentage of the free amount. With
     * a floor of 5000 and 0.05 of 200000, it is max(5000, 10000) = 10000. Null, empty or unknown
     * models give -1.
     */
    private static double determinaSogliaAllocazioneMinimaLM(String modelloServizio, double importoLibero)
    {
        if(modelloServizio != null && !modelloServizio.equalsIgnoreCase(""))
        {
            if(modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_AFFLUENT.getValue()))
            {
                return Math.max(PPEVariablesI.SOGLIA_MIN_RETAIL_EURO_LM.doubleValue(), PPEVariablesI.PERC_IL_RETAIL_LM.doubleValue() * importoLibero);
            }
            else if(modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_FAMIGLIE_E_PRIVATI.getValue()))
            {
                return Math.max(PPEVariablesI.SOGLIA_MIN_RETAIL_EURO_LM.doubleValue(), PPEVariablesI.PERC_IL_RETAIL_LM.doubleValue() * importoLibero);
            }
            else if(modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_PICCOLE_IMPRESE.getValue()))
            {
                return Math.max(PPEVariablesI.SOGLIA_MIN_RETAIL_EURO_LM.doubleValue(), PPEVariablesI.PERC_IL_RETAIL_LM.doubleValue() * importoLibero);
            }
            else if(modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_SME.getValue()))
            {
                return Math.max(PPEVariablesI.SOGLIA_MIN_RETAIL_EURO_LM.doubleValue(), PPEVariablesI.PERC_IL_RETAIL_LM.doubleValue() * importoLibero);
            }
            else if(modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_PRIVATE.getValue()))
            {
                return Math.max(PPEVariablesI.PERC_IL_PRIVATE_LM.doubleValue() * importoLibero, PPEVariablesI.SOGLIA_MIN_PRIVATE_EURO_LM.doubleValue());
            }
            else if(modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_CORPORATE.getValue()))
            {
                return Math.max(PPEVariablesI.PERC_IL_CORPORATE_LM.doubleValue() * importoLibero, PPEVariablesI.SOGLIA_MIN_CORPORATE_EURO_LM.doubleValue());
            }
            else if(modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_ENTI.getValue()))
            {
                return Math.max(PPEVariablesI.SOGLIA_MIN_RETAIL_EURO_LM.doubleValue(), PPEVariablesI.PERC_IL_RETAIL_LM.doubleValue() * importoLibero);
            }
        }
        return -1;
    }

    /**
     * Same rule as the LM threshold, using the LS floors and percentages. Unknown models give -1.
     */
    private static double determinaSogliaAllocazioneMinimaLS(String modelloServizio, double importoLibero)
    {
        if(modelloServizio != null && !modelloServizio.equalsIgnoreCase(""))
        {
            if(modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_AFFLUENT.getValue()))
            {
                return Math.max(PPEVariablesI.SOGLIA_MIN_RETAIL_EURO_LS.doubleValue(), PPEVariablesI.PERC_IL_RETAIL_LS.doubleValue() * importoLibero);
            }
            else if(modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_FAMIGLIE_E_PRIVATI.getValue()))
            {
                return Math.max(PPEVariablesI.SOGLIA_MIN_RETAIL_EURO_LS.doubleValue(), PPEVariablesI.PERC_IL_RETAIL_LS.doubleValue() * importoLibero);
            }
            else if(modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_PICCOLE_IMPRESE.getValue()))
            {
                return Math.max(PPEVariablesI.SOGLIA_MIN_RETAIL_EURO_LS.doubleValue(), PPEVariablesI.PERC_IL_RETAIL_LS.doubleValue() * importoLibero);
            }
            else if(modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_SME.getValue()))
            {
                return Math.max(PPEVariablesI.SOGLIA_MIN_RETAIL_EURO_LS.doubleValue(), PPEVariablesI.PERC_IL_RETAIL_LS.doubleValue() * importoLibero);
            }
            else if(modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_PRIVATE.getValue()))
            {
                return Math.max(PPEVariablesI.PERC_IL_PRIVATE_LS.doubleValue() * importoLibero, PPEVariablesI.SOGLIA_MIN_PRIVATE_EURO_LS.doubleValue());
            }
            else if(modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_CORPORATE.getValue()))
            {
                return Math.max(PPEVariablesI.PERC_IL_CORPORATE_LS.doubleValue() * importoLibero, PPEVariablesI.SOGLIA_MIN_CORPORATE_EURO_LS.doubleValue());
            }
            else if(modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_ENTI.getValue()))
            {
                return Math.max(PPEVariablesI.SOGLIA_MIN_RETAIL_EURO_LS.doubleValue(), PPEVariablesI.PERC_IL_RETAIL_LS.doubleValue() * importoLibero);
            }
        }
        return -1;
    }

    /**
     * Converts the given securities, then adds one TitoloPPE for each single-ISIN constraint not
     * already known. Each added one is also recorded in the request's info map and loaded set.
     * Throws RiskEngineException from the called helpers.
     */
    public static List<TitoloPPE> caricaListaTitoliDaVincoliInRichiesta(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) throws RiskEngineException {

        List<TitoloPPE> listaTitoliPPE = convertiListaTitoli(listaTitoli);
        // Thresholds are measured against the original investable amount from the request. Every
        // percentage below divides by it, so a zero amount gives infinite or NaN percentages
        // rather than an exception.
        double importoInvestibilePerVerificaSoglie=richiesta51.getImportoInvestibileOriginale();
        // Illiquid proposals count as enabled only when the flag is exactly 1.
        boolean propIlliq = (richiesta51.getParametriPicking().getProponiIlliquidi() == 1);

        List<Vincolo> listaVincoli = richiesta51.getVincoli();

        ListIterator<Vincolo> i = listaVincoli.listIterator();
        while (i.hasNext()) {
            Vincolo vincolo = i.next();
            List<ItemVincolo> listaItemVincolo = vincolo.getItems();
            // Only constraints with exactly one item whose attribute is ISIN (any case) can add a
            // security. All other constraints are ignored here.
            if (listaItemVincolo.size()==1) {
                ItemVincolo itemVincolo = listaItemVincolo.get(0);
                String attributo = itemVincolo.getAttributo();
                String valore = itemVincolo.getValore();
                if("ISIN".equalsIgnoreCase(attributo)) {
                    String codiceTitolo = valore;
                    // A security already in the request's info map is skipped, so the same ISIN is
                    // never loaded twice.
                    if (richiesta51.getInfoTitoliMap().get(codiceTitolo)!=null) {
                        continue;
                    }
                    String codiceCatalogo = GestoreTitoli.getInstance().getCodiceCatalogo(codiceTitolo);
                    ProdottiKeyType prodottiKeyType = new ProdottiKeyTypeImpl();
                    prodottiKeyType.setCodiceIsin(codiceCatalogo);
                    ParametriProdottoKey ppk = new ParametriProdottoKey(prodottiKeyType);
                    // Securities without product parameters in the catalogue are skipped silently.
                    if(GestoreProdottiPPE.getInstance().getParametriProdotto(ppk)!=null){
                        ParametriProdotto pp = GestoreProdottiPPE.getInstance().getParametriProdotto(ppk);
                        Double vitaIlliquida = null;

                        // The position is built with zero value, zero quantity and no start date,
                        // because it is used only to compute the residual time.
                        SaldoSuitability saldoTMD = creaSaldoSuitabilityPerCalcoloTMDunificato(richiesta51,codiceTitolo,pp,0,0,null,vitaIlliquida);
                        double ctvDelta = GestoreTitoli.getInstance().getCtvInPtfCodiceCatalogoCompleto(richiesta51.getPtfInEssereDelta(),codiceTitolo,codiceTitolo,codiceTitolo);
                        // Cliente0 uses the unified residual-time calculation, which needs the
                        // delta portfolio value for the position date. All other clients use
                        // CalcolatoreTMD6, which ignores ctvDelta.
                        double tempoResiduo = Util.isCliente0() ?
                          new CalcolatoreTMD().calcolaTempoResiduoUnificato(saldoTMD,
                                                                            CalcolatoreTMD.determinaDataPosizioneOld(saldoTMD, ctvDelta),
                                                                            richiesta51.getParametriMifid().getServizio(),
                                                                            1) :
                          new CalcolatoreTMD6().calcolaTMD(saldoTMD, richiesta51.getParametriMifid().getServizio());
                        double[] orizzontiTemporali = settaOrizzontiTemporali(richiesta51);
                        // The residual time is mapped onto the horizon buckets set up for this
                        // request.
                        int indiceOrizzonteTemporale = calcolaIndiceOrizzonteTemporale(tempoResiduo, orizzontiTemporali);
                        double percMinimaAllocazione;
                        double percMinimaAllocazione2 = -1;
                        double percMinimaAllocazione3 = -1;

                        if (!GestoreTitoli.getInstance().isTitoloInPtfMantengo(richiesta51, codiceTitolo, codiceTitolo, codiceTitolo)) {
                            double lm = pp.getLottoMinimoIniziale();
                            double lms = pp.getVersamentiAggiuntivi();
                            // Example: an initial minimum lot of 1000 against an investable amount
                            // of 50000 gives 0.02.
                            percMinimaAllocazione = lm / importoInvestibilePerVerificaSoglie;

                            // Only for Cliente6 with a non-zero lot are the threshold-based
                            // percentages used. A zero lot keeps the plain ratio, and the second
                            // and third percentages stay at -1.
                            if(Util.isCliente6() && lm != 0){
                                percMinimaAllocazione = calcolaPercAllocazioneMinimaConSogliaLM(richiesta51, lm);
                                percMinimaAllocazione2 = calcolaPercAllocazioneMinimaConSogliaLS(richiesta51, lm, lms);
                                percMinimaAllocazione3 = lm / importoInvestibilePerVerificaSoglie;
                            }
                        }
                        else{
                            percMinimaAllocazione =  pp.getVersamentiAggiuntivi() / importoInvestibilePerVerificaSoglie;
                        }
                        String codice = codiceTitolo;
                        TitoloPPE titoloPPE = null;
                        titoloPPE = new TitoloPPE(codice, indiceOrizzonteTemporale, percMinimaAllocazione, pp, null);
                        titoloPPE.initTitoloPPE(richiesta51);

                        if(Util.isCliente6()){
                            titoloPPE.setPercMinimaAllocazione2(percMinimaAllocazione2);
                            titoloPPE.setPercMinimaAllocazione3(percMinimaAllocazione3);
                        }

                        InfoTitoloPPE infoTitoloPPE = new InfoTitoloPPE(richiesta51, titoloPPE, tempoResiduo);
                        infoTitoloPPE.initInfoTitoloPPE();
                        InfoCritiche infoCritiche = infoTitoloPPE.getInfoCritiche();
                        // With illiquid proposals off, a security kept for its liquidity class is
                        // dropped here. It is dropped before it reaches the request's info map,
                        // the loaded set or the returned list.
                        if (!(propIlliq) && infoCritiche!=null && infoCritiche.isTitoloInMantieniPerClasseDiLiquidita()) {
                            continue;
                        }


                        // This second pass recomputes the minimum allocation now that the holding
                        // state is known, and it is what line 245 writes. The value given to the
                        // constructor above is only a first estimate. In this branch the second
                        // and third percentages keep whatever the first pass set.
                        if(richiesta51.isMappaInfoTitoloPPEdaAggiornare() && infoTitoloPPE.isTitoloInScadenza() && infoTitoloPPE.isTitoloInMantengo())
                        {
                            percMinimaAllocazione =  pp.getVersamentiAggiuntivi() / importoInvestibilePerVerificaSoglie;
                        }
                        else
                        {
                            double lm = pp.getLottoMinimoIniziale();
                            double lms = pp.getVersamentiAggiuntivi();
                            percMinimaAllocazione = lm / importoInvestibilePerVerificaSoglie;

                            if(Util.isCliente6() && lm != 0){
                                percMinimaAllocazione = calcolaPercAllocazioneMinimaConSogliaLM(richiesta51, lm);
                                percMinimaAllocazione2 = calcolaPercAllocazioneMinimaConSogliaLS(richiesta51, lm, lms);
                                percMinimaAllocazione3 = lm / importoInvestibilePerVerificaSoglie;
                            }
                        }

                        if(Util.isCliente3())
                        {
                            percMinimaAllocazione2 = percMinimaAllocazione;

                            if (infoTitoloPPE.isTitoloInMantengo())
                            {
                                // The result is clamped to [0, 1]. Example: 60000 / 50000 = 1.2
                                // becomes 1.0, and a negative amount becomes 0.0.
                                percMinimaAllocazione3 = Math.min(Math.max( pp.getVersamentiAggiuntiviCommerciali() / importoInvestibilePerVerificaSoglie , 0.0 ), 1.0);
                            }
                            else
                            {
                                percMinimaAllocazione3 = Math.min(Math.max( pp.getLottoMinimoInizialeCommerciale() / importoInvestibilePerVerificaSoglie , 0.0 ), 1.0);
                            }
                        }

                        titoloPPE.setPercMinimaAllocazione(percMinimaAllocazione);

                        // Only Cliente3 and Cliente6 write the second and third percentages. For
                        // other clients they keep what TitoloPPE sets itself.
                        if( ( Util.isCliente3() || Util.isCliente6() ) ){
                            titoloPPE.setPercMinimaAllocazione2(percMinimaAllocazione2);
                            titoloPPE.setPercMinimaAllocazione3(percMinimaAllocazione3);
                        }
                        if (richiesta51.isMigliorativaAderenza()) {
                            titoloPPE.setInCalcoloAderenza(infoTitoloPPE.isTitoloInCalcoloAderenza());
                        }

                        // Securities already in the existing portfolio, or excluded by the
                        // load/no-load criterion, are not added. The set is keyed by catalogue
                        // code, not by the constraint's ISIN.
                        if (!infoTitoloPPE.isTitoloInPtfInEssere() && !infoTitoloPPE.isTitoloDaEscluderePerCriterioLoadNoLoad()) {
                            richiesta51.getTitoliCaricatiDaPtfInEssereSet().add(codiceCatalogo);
                            richiesta51.addInfoTitoloPPE(infoTitoloPPE);
                            listaTitoliPPE.add(titoloPPE);
                        }
                    }
                }
            }
        }

        return listaTitoliPPE;
    }

    /**
     * Builds the position used for residual-time calculation from catalogue parameters. It carries
     * catalogue cost, illiquid flags and vitaIlliquida, and for BPI requests the BPI cost and
     * flag.
     */
    public static SaldoSuitability creaSaldoSuitabilityPerCalcoloTMDunificato(RichiestaSuitability richiesta, String codiceTitolo, ParametriProdotto pp, double ctv, double qta, Integer dataInizio, Double vitaIlliquida) {

        double vr = getValoreRichiesta(pp.getId().getCodiceIsin(), ctv, qta);

        // Cliente0 keys the position by the requested code. Other clients key it by the catalogue
        // ISIN.
        SaldoSuitability saldo = new SaldoSuitability(
                Util.isCliente0() ?
                      codiceTitolo :
                      pp.getId().getCodiceIsin(),
                ctv, qta, Double.valueOf(vr), null, dataInizio);
        saldo.setCostoInCatalogo(pp.getCosto());
        if(pp.isSelectable(PPEVariablesI.HEADER_ISILLIQUIDO.getValue(), PPEVariablesI.VALORE_ISILLIQUIDO.getValue())){
            saldo.setIlliquidoInCatalogo(new Integer(1));
        }
        else{
            saldo.setIlliquidoInCatalogo(new Integer(0));
        }
        if(Util.isCliente4()){
            int illiquido = 2;
            if(pp.getParametriProdottoMap().get(PAAEngineVariablesI.ATTRIBUTO_ILLIQUIDO.getValue()) != null){
                try{
                    // The catalogue illiquidity attribute must parse to 0, 1 or 2. Anything else,
                    // or a non-numeric text, falls back to 2.
                    illiquido = Integer.parseInt((String)pp.getParametriProdottoMap().get(PAAEngineVariablesI.ATTRIBUTO_ILLIQUIDO.getValue()));
                    if (illiquido < 0 || illiquido > 2) {
                        illiquido = 2;
                    }
                }catch (NumberFormatException nfe){
                    illiquido = 2;
                }
            }
            saldo.setIlliquido(illiquido);
            // For Cliente4 the catalogue entry is expected to be a ParametriCatalogo4. Any other
            // type fails the cast.
            ParametriCatalogo4 pc = (ParametriCatalogo4) GestoreSuitability.getInstance().getParametroCatalogo(pp.getId().getCodiceIsin());
            // The code is built as "<isin>.<isin>.<codice>", for example "A.A.C"; trovaTitolo then
            // runs with it.
            String codice = pc.getCodiceIsin()+"."+pc.getCodiceIsin()+"."+pc.getCodice();
            saldo.setCodice(codice);
            saldo.trovaTitolo();
        }
        // The BPI values must come after the standard ones, since they overwrite both the
        // catalogue cost and the illiquid flag.
        if ( richiesta.isRichiestaBPI() ) {

            saldo.setCostoInCatalogo(pp.getCostoBPI());

            if( pp.isSelectable(PPEVariablesI.HEADER_ISILLIQUIDO_BPI.getValue() , PPEVariablesI.VALORE_ISILLIQUIDO_BPI.getValue())){

                saldo.setIlliquidoInCatalogo(new Integer(1));
            }
            else{
                saldo.setIlliquidoInCatalogo(new Integer(0));
            }
        }


        saldo.setVitaIlliquida(vitaIlliquida);
        return saldo;
    }
    public static SaldoSuitability creaSaldoSuitabilityPerCalcoloTMDunificato12(RichiestaSuitability richiesta, SaldoSuitability saldo, ParametriCatalogo12 pc, double ctv, double qta, Integer dataInizio, Double vitaIlliquida) {

        // works on a copy so the caller's saldo stays unchanged
        SaldoSuitability s = (SaldoSuitability)saldo.clone();
        s.setDataInizio(dataInizio);
        s.setQuantita(qta);
        s.setCtv(ctv);

        s.setVitaIlliquida(vitaIlliquida);
        return s;
    }
    private static SaldoSuitability creaSaldoSuitabilityPerCalcoloTMDunificatoPolizze(Richiesta51 richiesta51, ParametriProdotto ppFondo, ParametriProdotto ppPolizza, double ctv, double qta, Integer dataInizio, Double vitaIlliquida) {

        double vr = getValoreRichiesta(ppPolizza.getId().getCodiceIsin(), ctv, qta);

        // A policy position is keyed as "<fund isin>.<policy isin>" and always has a null start
        // date. Cost and illiquidity come from the policy, not the fund.
        SaldoSuitability saldo = new SaldoSuitability(
                ppFondo.getId().getCodiceIsin()+"."+ppPolizza.getId().getCodiceIsin(),
                ctv, qta, Double.valueOf(vr), null, null);
        saldo.setCostoInCatalogo(ppPolizza.getCosto());
        if(ppPolizza.isSelectable(PPEVariablesI.HEADER_ISILLIQUIDO.getValue(), PPEVariablesI.VALORE_ISILLIQUIDO.getValue())){
            saldo.setIlliquidoInCatalogo(new Integer(1));
        }
        else{
            saldo.setIlliquidoInCatalogo(new Integer(0));
        }
        if(Util.isCliente4()){
            int illiquido = 2;
            if(ppPolizza.getParametriProdottoMap().get(PAAEngineVariablesI.ATTRIBUTO_ILLIQUIDO.getValue()) != null){
                try{
                    illiquido = Integer.parseInt((String)ppPolizza.getParametriProdottoMap().get(PAAEngineVariablesI.ATTRIBUTO_ILLIQUIDO.getValue()));
                    if (illiquido < 0 || illiquido > 2) {
                        illiquido = 2;
                    }
                }catch (NumberFormatException nfe){
                    illiquido = 2;
                }
            }
            saldo.setIlliquido(illiquido);
        }

        if ( richiesta51.isRichiestaBPI() ) {

            saldo.setCostoInCatalogo(ppPolizza.getCostoBPI());

            if( ppPolizza.isSelectable(PPEVariablesI.HEADER_ISILLIQUIDO_BPI.getValue() , PPEVariablesI.VALORE_ISILLIQUIDO_BPI.getValue())){

                saldo.setIlliquidoInCatalogo(new Integer(1));
            }
            else{
                saldo.setIlliquidoInCatalogo(new Integer(0));
            }
        }


        saldo.setVitaIlliquida(vitaIlliquida);
        return saldo;
    }
}
