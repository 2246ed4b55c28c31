package eltavan.riskEngine.ppe.supplier;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;
import it.eltavan.paaengine.logic.GestoreProdotti;
import it.eltavan.paaengine.logic.Util;
import it.eltavan.paaengine.messaggio.ProdottiKeyType;
import it.eltavan.paaengine.messaggio.impl.ProdottiKeyTypeImpl;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.model.impl.ParametriProdottoKey;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import eltavan.riskEngine.isr.model.SaldoIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.InfoTitoloPPE;
import eltavan.riskEngine.ppe.model.ItemVincolo;
import eltavan.riskEngine.ppe.model.ListaItem;
import eltavan.riskEngine.ppe.model.ListaTitoli;
import eltavan.riskEngine.ppe.model.ParametriSessionePicking;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.model.Vincolo;
import eltavan.riskEngine.ppe.model.VincoloEsteso;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD4;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD6;
import eltavan.utility.RiskEngineException;

/**
 * Gestione del procedimento di costruzione del SET dei TITOLI idonei all' allocazione
 */

public class GestorePPEUtils {


/**
 * Adds to listaTitoliPPE the titles from the strategy's preferred domain that pass the eligibility
 * filters, and registers each one's info on the request. It does nothing when the strategy has no
 * preferred domain.
 */
static void caricaListaTitoliDaDominioPreferenziale(Richiesta51 richiesta51, ParametriSessionePicking parametriPPE,
                                                                          List<TitoloPPE> listaTitoliPPE) throws RiskEngineException {

        Strategia strategia = richiesta51.getStrategiaEffettiva();


        ListaTitoli listaTitoliDominioPreferenziale = new ListaTitoli();
        // The original investable amount is the denominator for every minimum-allocation threshold
        // below.
        double importoInvestibilePerVerificaSoglie = richiesta51.getImportoInvestibileOriginale();


        // se presente, prende il DOMINIO PREFERENZIALE dalla strategia
        listaTitoliDominioPreferenziale = strategia.getDominioPreferenziale();

        if (listaTitoliDominioPreferenziale != null)
        {
            List<ListaItem> listaTitoliDominioPreferenzialeItem = listaTitoliDominioPreferenziale.getLista();
            ListIterator<ListaItem> listIteratorlistaTitoliDominioPreferenzialeItem = listaTitoliDominioPreferenzialeItem.listIterator();
            Map<String, InfoTitoloPPE> infoTitoliMap = richiesta51.getInfoTitoliMap();
            Set<String> titoliCaricatiDaPtfInEssereSet = richiesta51.getTitoliCaricatiDaPtfInEssereSet();

            while (listIteratorlistaTitoliDominioPreferenzialeItem.hasNext()) {

                ListaItem listaItem = (ListaItem) listIteratorlistaTitoliDominioPreferenzialeItem.next();
                String attributo = listaItem.getAttributo();
                String valore = listaItem.getValore();

                // This branch covers items with a non-empty attribute other than ISIN, plus any
                // item with an empty value; those with an empty value are dropped by the check
                // below. The else branch takes items whose attribute is null, blank or ISIN and
                // whose value is non-empty, and treats the value as an explicit title code.
                if ((attributo != null && !"ISIN".equals(attributo) && attributo.trim().length() != 0)
                        || (valore == null || valore.trim().length() == 0))
                {
                    if (valore != null && valore.trim().length() != 0) {  // solo se il valore non è vuoto

                        Map<ParametriProdottoKey, ParametriProdotto> prodottiMap = new HashMap<>();
                        prodottiMap = GestoreProdotti.getInstance().getProdottiMap();
                        Iterator<ParametriProdottoKey> iter1 = prodottiMap.keySet().iterator();

                        while (iter1.hasNext()) {


                            ParametriProdottoKey ppk = (ParametriProdottoKey) iter1.next();
                            // pp is dereferenced without a null check, so every key of the product
                            // map must resolve in GestoreProdottiPPE.
                            ParametriProdotto pp = GestoreProdottiPPE.getInstance().getParametriProdotto(ppk);

                            String codiceTitolo = pp.getId().getCodiceIsin();

                            // se il codice titolo NON è contenuto nell'insieme dei codici titoli caricati dal portafoglio in essere


                            if (attributo != null && attributo.trim().length() != 0 && valore != null && valore.trim().length() != 0 &&
                                    pp.isSelectable(attributo, valore) && titoliCaricatiDaPtfInEssereSet != null && !titoliCaricatiDaPtfInEssereSet.contains(codiceTitolo)
                                        && infoTitoliMap != null && (!infoTitoliMap.containsKey(codiceTitolo)
                                                // oppure se la mappa infotitoli è da aggiornare
                                        || (infoTitoliMap.containsKey(codiceTitolo) && richiesta51.isMappaInfoTitoloPPEdaAggiornare()
                                        && !infoTitoliMap.get(codiceTitolo).isInfoAggiornatePerRinnovoPO())))
                                {


                                Double vitaIlliquida = null;

                                SaldoSuitability s = new SaldoSuitability();
                                s.setCodice(codiceTitolo);

                                String codiceCompleto = s.getCodiceCompleto();


                                // Only a code and product are known, so the saldo for the TMD is
                                // built with zero amounts and no illiquid life.
                                SaldoSuitability saldoTMD = creaSaldoSuitabilityPerCalcoloTMDunificato(richiesta51, codiceCompleto, pp, 0, 0, null, vitaIlliquida);


                                double tempoResiduo;
                                // Any client other than cliente0 and cliente4 falls through to
                                // CalcolatoreTMD6.
                                if (Util.isCliente0()) {

                                    // Only cliente0 derives the position date from the delta value
                                    // before computing the remaining time.
                                    double ctvDeltaPerDataTMD = determinaCtvDeltaPerCalcoloTMDunificato(richiesta51, saldoTMD);
                                    long dataTMD = CalcolatoreTMD.determinaDataPosizioneOld(saldoTMD, ctvDeltaPerDataTMD);


                                    tempoResiduo = new CalcolatoreTMD().calcolaTempoResiduoUnificato(saldoTMD, dataTMD,
                                            richiesta51.getParametriMifid().getServizio(), 1);
                                } else if (Util.isCliente4()) {
                                    tempoResiduo = new CalcolatoreTMD4().calcolaTMD(saldoTMD, richiesta51.getParametriMifid().getServizio());
                                } else {
                                    tempoResiduo = new CalcolatoreTMD6().calcolaTMD(saldoTMD, richiesta51.getParametriMifid().getServizio());

                                }


                                // The filters below admit a title with a negative index only
                                // through the vincolo or mantengo paths.
                                int indiceOrizzonteTemporale = calcolaIndiceOrizzonteTemporale(tempoResiduo, parametriPPE.getOrizzontiTemporali());


                                double lm = pp.getLottoMinimoIniziale();
                                double lms = pp.getVersamentiAggiuntivi();
                                // E.g. a minimum lot of 5000 on 100000 investable gives 0.05.
                                double percMinimaAllocazione = lm / importoInvestibilePerVerificaSoglie;




                                // A value of -1 means not computed; these are stored on the title
                                // only for cliente6.
                                double percMinimaAllocazione2 = -1;
                                double percMinimaAllocazione3 = -1;
                                if (Util.isCliente4()) {
                                    double d = PAAEngineVariablesI.percInvestimentoMinimo.doubleValue();
                                    // The ratio is raised to the configured minimum, e.g. 0.01
                                    // against a minimum of 0.02 becomes 0.02.
                                    percMinimaAllocazione = Math.max(percMinimaAllocazione, d);
                                }

                                if (Util.isCliente6()) {
                                    // When lm is zero cliente6 keeps the plain ratio, which is 0,
                                    // and the two extra percentages stay at -1.
                                    if (lm != 0) {
                                        percMinimaAllocazione = calcolaPercAllocazioneMinimaConSogliaLM(richiesta51, lm);
                                        percMinimaAllocazione2 = calcolaPercAllocazioneMinimaConSogliaLS(richiesta51, lm, lms);
                                        percMinimaAllocazione3 = (lm) / importoInvestibilePerVerificaSoglie;
                                    }
                                }


                                TitoloPPE titoloPPE = null;




                                SaldoIsr saldoIsr = new  SaldoIsr();
                                saldoIsr.setValoreEsp(1);

                                // The key is the full code for cliente0 and the ISIN for everyone
                                // else.
                                titoloPPE = new TitoloPPE((Util.isCliente0()) ? codiceCompleto : codiceTitolo,
                                        indiceOrizzonteTemporale, percMinimaAllocazione, pp, null);

                                // InfoTitoloPPE is built from the title after initTitoloPPE has
                                // run, so keep this order.
                                titoloPPE.initTitoloPPE(richiesta51);


                                InfoTitoloPPE infoTitoloPPE = new InfoTitoloPPE(richiesta51, titoloPPE, tempoResiduo);

                                    infoTitoloPPE.initInfoTitoloPPE();

                                if (Util.isCliente6()) {
                                    titoloPPE.setPercMinimaAllocazione2(percMinimaAllocazione2);
                                    titoloPPE.setPercMinimaAllocazione3(percMinimaAllocazione3);
                                }


                                // In short, the five grouping attributes admit only titles in
                                // mantengo whose banca rete is compatible. Any other attribute
                                // needs commercial complexity, a horizon index of zero or more, a
                                // compatible banca rete and a compatible minimum lot. A title in
                                // vincolo enters under any attribute unless the client is
                                // cliente1.
                                if (// se il raggruppamento è di TIPO TITOLO lasciamo solo i titoli che sono in mantengo
                                        ((infoTitoloPPE.isTitoloConBancaReteCompatibileConBancaReteInRichiesta() &&
                                                (attributo.equalsIgnoreCase(PPEVariablesI.HEADER_RAGGRUPPAMENTO_TITOLO.getValue())
                                                        || attributo.equalsIgnoreCase(PPEVariablesI.HEADER_RAGGRUPPAMENTO_TITOLO_PER_COMPLESSITA.getValue())
                                                        || attributo.equalsIgnoreCase(PPEVariablesI.HEADER_MACRORAGGRUPPAMENTO.getValue())
                                                        || attributo.equalsIgnoreCase(PPEVariablesI.HEADER_DETTAGLIO_RAGGRUPPAMENTO.getValue())
                                                        || attributo.equalsIgnoreCase(PPEVariablesI.HEADER_RAGGRUPPAMENTO_PEER_GROUP.getValue())
                                                ) && infoTitoloPPE.isTitoloInMantengo())
                                        // altrimenti lasciamo i titoli che soddisfano i requisiti su complessità, orizzonte, banca rete e lotto minimo
                                        // in addizione permetto l'ingresso di un titolo in vincolo in richiesta
                                        || (infoTitoloPPE.isTitoloConComplessitaCommercialeCompatibile() && indiceOrizzonteTemporale >= 0
                                        && infoTitoloPPE.isTitoloConBancaReteCompatibileConBancaReteInRichiesta()
                                        && infoTitoloPPE.isTitoloConLottoMinimoInizialeCompatibileConComponenteLiberaPortafoglio()
                                        && (!(attributo.equalsIgnoreCase(PPEVariablesI.HEADER_RAGGRUPPAMENTO_TITOLO.getValue())
                                        || attributo.equalsIgnoreCase(PPEVariablesI.HEADER_RAGGRUPPAMENTO_TITOLO_PER_COMPLESSITA.getValue())
                                        || attributo.equalsIgnoreCase(PPEVariablesI.HEADER_MACRORAGGRUPPAMENTO.getValue())
                                        || attributo.equalsIgnoreCase(PPEVariablesI.HEADER_DETTAGLIO_RAGGRUPPAMENTO.getValue())
                                        || attributo.equalsIgnoreCase(PPEVariablesI.HEADER_RAGGRUPPAMENTO_PEER_GROUP.getValue())))
                                        // per cliente1 i titoli in vincolo non li faccio entrare mentre per gli altri clienti li tratto al pari con quelli in mantengo
                                        || (infoTitoloPPE.isTitoloInVincoloInRichiesta() && (!Util.isCliente1()))))
                                        // il titolo deve essere allocabile e non da escludersi sulla base del criterio load/noload
                                        && infoTitoloPPE.isAllocabile() && !infoTitoloPPE.isTitoloDaEscluderePerCriterioLoadNoLoad()) {

                                    // The title and its info are added together and only when
                                    // accepted, so the list and the info map stay aligned.
                                    listaTitoliPPE.add(titoloPPE);

                                    richiesta51.addInfoTitoloPPE(infoTitoloPPE);
                                    }
                                }
                        }
                        //  end while generazione titoli da Dominio preferenziale
                    }
                } else // titolo esplicitato
                {
                    SaldoSuitability s = new SaldoSuitability();
                    s.setCodice(valore);

                    String codiceCompleto = s.getCodiceCompleto();

                    ProdottiKeyType prodottiKeyType = new ProdottiKeyTypeImpl();

                    // For cliente6 the code is turned into the catalog code for the product lookup
                    // and the portfolio set check, while infoTitoliMap is still keyed by the raw
                    // value.
                    String codiceCatalogo = Util.isCliente6() ? GestoreTitoli.getInstance().getCodiceCatalogo(valore) : valore;

                    prodottiKeyType.setCodiceIsin(codiceCatalogo);

                    ParametriProdottoKey ppk = new ParametriProdottoKey(prodottiKeyType);


                    // The product lookup is part of the condition, so codes without parameters are
                    // skipped silently.
                    if (titoliCaricatiDaPtfInEssereSet != null && !titoliCaricatiDaPtfInEssereSet.contains(codiceCatalogo)
                            && infoTitoliMap != null && (!infoTitoliMap.containsKey(valore)
                            // oppure se la mappa infotitoli è da aggiornare
                            || (infoTitoliMap.containsKey(valore) && richiesta51.isMappaInfoTitoloPPEdaAggiornare()
                            && !infoTitoliMap.get(valore).isInfoAggiornatePerRinnovoPO())) &&
                            GestoreProdottiPPE.getInstance().getParametriProdotto(ppk) != null) {
                        ParametriProdotto pp = GestoreProdottiPPE.getInstance().getParametriProdotto(ppk);

                        Double vitaIlliquida = null;

                        SaldoSuitability saldoTMD = creaSaldoSuitabilityPerCalcoloTMDunificato(richiesta51, codiceCompleto, pp, 0, 0, null, vitaIlliquida);

                        double tempoResiduo;
                        if (Util.isCliente0()) {

                            double ctvDeltaPerDataTMD = determinaCtvDeltaPerCalcoloTMDunificato(richiesta51, saldoTMD);
                            long dataTMD = CalcolatoreTMD.determinaDataPosizioneOld(saldoTMD, ctvDeltaPerDataTMD);


                            tempoResiduo = new CalcolatoreTMD().calcolaTempoResiduoUnificato(saldoTMD, dataTMD,
                                    richiesta51.getParametriMifid().getServizio(), 1);
                        } else if (Util.isCliente4()) {
                            tempoResiduo = new CalcolatoreTMD4().calcolaTMD(saldoTMD, richiesta51.getParametriMifid().getServizio());
                        } else {
                            tempoResiduo = new CalcolatoreTMD6().calcolaTMD(saldoTMD, richiesta51.getParametriMifid().getServizio());

                        }


                        int indiceOrizzonteTemporale = calcolaIndiceOrizzonteTemporale(tempoResiduo, parametriPPE.getOrizzontiTemporali());

                        double lm = pp.getLottoMinimoIniziale();
                        double lms = pp.getVersamentiAggiuntivi();
                        double percMinimaAllocazione = lm / importoInvestibilePerVerificaSoglie;




                        double percMinimaAllocazione2 = -1;
                        double percMinimaAllocazione3 = -1;
                        if (Util.isCliente4()) {
                            double d = PAAEngineVariablesI.percInvestimentoMinimo.doubleValue();
                            percMinimaAllocazione = Math.max(percMinimaAllocazione, d);
                        }

                        if (Util.isCliente6()) {
                            if (lm != 0) {
                                percMinimaAllocazione = calcolaPercAllocazioneMinimaConSogliaLM(richiesta51, lm);
                                percMinimaAllocazione2 = calcolaPercAllocazioneMinimaConSogliaLS(richiesta51, lm, lms);
                                percMinimaAllocazione3 = (lm) / importoInvestibilePerVerificaSoglie;

                            }
                        }





                        // The key is the raw value for cliente6, the full code for cliente0 and
                        // the product ISIN otherwise.
                        String  codiceTitolo = (Util.isCliente6())? valore : ((Util.isCliente0()) ? codiceCompleto  :  pp.getId().getCodiceIsin());



                        TitoloPPE titoloPPE = null;




                        titoloPPE = new TitoloPPE(codiceTitolo,
                                indiceOrizzonteTemporale, percMinimaAllocazione, pp, null);

                        titoloPPE.initTitoloPPE(richiesta51);


                        InfoTitoloPPE infoTitoloPPE = new InfoTitoloPPE(richiesta51, titoloPPE, tempoResiduo);

                            infoTitoloPPE.initInfoTitoloPPE();


                        if (Util.isCliente6()) {
                            titoloPPE.setPercMinimaAllocazione2(percMinimaAllocazione2);
                            titoloPPE.setPercMinimaAllocazione3(percMinimaAllocazione3);
                        }

                        // The pre-picking renewal flag is carried over from the existing entry for
                        // the same value; infoTitoliMap is non-null here because the outer
                        // condition checked it.
                        if (infoTitoliMap.containsKey(valore)&& richiesta51.isMappaInfoTitoloPPEdaAggiornare() &&
                                            infoTitoliMap.get(valore).isTitoloInVincoloRinnovoPOfasePrePicking())
                        {
                            infoTitoloPPE.setTitoloInVincoloRinnovoPOfasePrePicking(true);
                        }


                        // The explicit path also requires the title to be managed on the risk
                        // side, and it never looks at the grouping attribute, so a title in
                        // mantengo gets no special entry here.
                        if (// il titolo deve essere gestito lato rischio
                                infoTitoloPPE.isTitoloGestitoLatoRischio() &&
                                        // il titolo deve essere allocabile e non da escludersi sulla base del criterio load/noload
                                        (infoTitoloPPE.isAllocabile() && !infoTitoloPPE.isTitoloDaEscluderePerCriterioLoadNoLoad()) &&
                                        ((infoTitoloPPE.isTitoloInVincoloInRichiesta() && (!Util.isCliente1()))
                                                || ((infoTitoloPPE.isTitoloConComplessitaCommercialeCompatibile() && indiceOrizzonteTemporale >= 0)
                                            && (infoTitoloPPE.isTitoloConLottoMinimoInizialeCompatibileConComponenteLiberaPortafoglio())
                                                && infoTitoloPPE.isTitoloConBancaReteCompatibileConBancaReteInRichiesta()))

                                    ) {

                            listaTitoliPPE.add(titoloPPE);

                            richiesta51.addInfoTitoloPPE(infoTitoloPPE);
                            }
                        }
                }

            } // end while

        }

    }


    /**
     * Returns 0 when the saldo is null or composite, when the title is booked for renewal or
     * maturing, or when the delta portfolio date is not after the old one.
     */
    public static double determinaCtvDeltaPerCalcoloTMDunificato( Richiesta51 richiesta51, SaldoSuitability saldoTMD)
    {

        double ctvDeltaPerCalcoloTMD = 0;


        if (saldoTMD  !=  null) {


            // prendo tutte e 4 le chiavi del saldo
            String primoCodice = saldoTMD.getCodice();
            String secondoCodice = saldoTMD.getSecondoCodice();
            String codiceCatalogo = saldoTMD.getCodiceCatalogo();
            String codiceCompleto = saldoTMD.getCodiceCompleto();

            // per cliente0 e cliente6 si usa il codice completo, altrimenti il codice catalogo
            String codiceTitolo = (Util.isCliente0() || Util.isCliente6()) ? codiceCompleto : codiceCatalogo;


            // The old and delta portfolio dates are compared below; the delta only counts when its
            // date is strictly later.
            double dataPtfOld = CalcolatoreTMD.determinaDataPtfControlloUnificatoCostiLiquidabilita(saldoTMD, true/*isPtfOld*/);

            double dataPtfDelta = CalcolatoreTMD.determinaDataPtfControlloUnificatoCostiLiquidabilita(saldoTMD, false/*isPtfOld*/);


            // 1 - controllo se è un titolo PRENOTATO PER RINNOVO
            // 2 - controllo se è un titolo in scadenza
            // 3 - se la data del ptf delta non è successiva a quella del ptf old, ctvDeltaPerCalcoloTMD resta a zero
            // 4 - ctvDeltaPerCalcoloTMD pari argomento maggiore

            if (!(saldoTMD.isSaldoCodiceComposto()) &&
                    !GestoreTitoli.getInstance().isTitoloPrenotatoRinnovoPO(richiesta51,primoCodice,secondoCodice,codiceTitolo) &&
                    !GestoreTitoli.getInstance().isTitoloInScadenza(richiesta51,primoCodice,secondoCodice,codiceTitolo) && !(dataPtfDelta - dataPtfOld <= 0)) {

                // CTV VINCOLO -----------------------------------------------------------------------------------

                double ctvDeltaDaVincoloMantengoFaseTre = calcolaCtvDeltaDaVincoloMantengoInRichiesta(richiesta51, codiceTitolo);


                // CTV PTFINESSERE ----------------------------------------------------------------------------------
                double ctvDeltaDaPtfInEssere = GestoreTitoli.getInstance().getCtvInPtfCodiceCatalogoCompleto(richiesta51.getPtfInEssereDelta(), primoCodice, secondoCodice, codiceTitolo);



                // CTV delta come il max tra l'ammontare del vincolo mantengo e l'ammontare da ptf in essere
                if  (ctvDeltaDaPtfInEssere >= 0D) {

                   // E.g. vincolo 3000 and portfolio 5000 give 5000.
                   ctvDeltaPerCalcoloTMD = Math.max (ctvDeltaDaVincoloMantengoFaseTre, ctvDeltaDaPtfInEssere);


                }


            }


        }



        return ctvDeltaPerCalcoloTMD;

    }


    /**
     * Returns the delta value required by a mantengo vincolo on a single code matching
     * codiceTitolo, case-insensitively on the full code; returns 0 when there is no such vincolo.
     */
    public static double calcolaCtvDeltaDaVincoloMantengoInRichiesta(Richiesta51 richiesta51, String codiceTitolo)
    {
        List   <Vincolo>   listaVincoliInRichiesta = richiesta51.getVincoli();

        double ctvDeltaVincolo = 0D;

        if  (listaVincoliInRichiesta != null && !listaVincoliInRichiesta.isEmpty()) {

            ListIterator<Vincolo> listaVincoliInRichiestaIterator = listaVincoliInRichiesta.listIterator();

            while (listaVincoliInRichiestaIterator.hasNext()) {
                Vincolo vincolo = listaVincoliInRichiestaIterator.next();
                if (GestoreVincoli.getInstance().isVincoloMantengoPerSingoloIsinInRichiesta(richiesta51, vincolo)) {
                    // The first item holds the code in vincolo, so a mantengo vincolo must have at
                    // least one item.
                    ItemVincolo itemVincolo = (ItemVincolo) vincolo.getItems().get(0);  // 1° item contiene il codice in vincolo
                    String codiceInVincolo = itemVincolo.getValore();

                    SaldoSuitability s = new SaldoSuitability();
                    s.setCodice(codiceInVincolo);
                    if (codiceTitolo.equalsIgnoreCase(s.getCodiceCompleto()))
                    {
                        double importoInvestibile = richiesta51.getImportoInvestibileOriginale();

                        // With unit EURO the minimum is already an amount; otherwise it is a
                        // fraction of the original investable amount, e.g. 0.1 × 200000 = 20000.
                        if (vincolo.getUnita().equalsIgnoreCase("EURO")) {
                            ctvDeltaVincolo = vincolo.getMin();
                        } else {
                            ctvDeltaVincolo = (vincolo.getMin()) * importoInvestibile;
                        }

                        // The cast requires every mantengo vincolo to be a VincoloEsteso,
                        // otherwise a ClassCastException is thrown.
                        if (!(((VincoloEsteso)vincolo).getTipo().equalsIgnoreCase("DELTA"))) {
                            // vincolo in valore assoluto: si sottrae quanto già presente nel ptf in essere

                            double ctvTitoloInPtfInEssere = GestoreTitoli.getInstance().getCtvInPtfInEssere(richiesta51,codiceInVincolo,codiceInVincolo, codiceTitolo);
                            // For an absolute vincolo only the part not yet held counts: 20000
                            // required with 15000 held gives 5000, and with 25000 held it gives 0.
                            ctvDeltaVincolo = Math.max(0.0, ctvDeltaVincolo -ctvTitoloInPtfInEssere);


                        }

                        // The first matching mantengo vincolo decides the result; later ones for
                        // the same code are ignored.
                        return ctvDeltaVincolo;
                    }

                }
            }

        }
        return ctvDeltaVincolo;


    }









}
