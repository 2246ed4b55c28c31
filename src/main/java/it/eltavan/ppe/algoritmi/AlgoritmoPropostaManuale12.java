/*
 * Runs the manual proposal for a Richiesta54 in a fixed order: it merges several MiFID profiles
 * into one, snapshots the CC positions, optionally rebuilds the selected portfolio, drops
 * positions that are missing from the catalogue or excluded for GP, runs the preliminary
 * suitability check, and then computes and filters the maximum allocable amount per title. The
 * selected portfolio and its delta are always read in parallel by index, so their saldi lists must
 * line up position by position. Positions to remove are collected first and then removed from the
 * selected, delta and base portfolios together. The global outcome stays KO until every step has
 * passed.
 */
package it.eltavan.ppe.algoritmi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.suitabilityEngine.configurazione.SEVariablesI;
import eltavan.riskEngine.suitabilityEngine.model.HPBucket;
import eltavan.riskEngine.suitabilityEngine.model.InfoAggiuntivaSE;
import eltavan.riskEngine.suitabilityEngine.model.ParametriMifid;
import eltavan.riskEngine.suitabilityEngine.model.RispostaConoscenza;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControlloCompleto;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriCatalogoSuitabilityI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo12;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.algoritmi.impl.LogicaTrasformazioneCC12;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloPreliminareSuitability543;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.utility.RiskEngineException;

public class AlgoritmoPropostaManuale12 extends AlgoritmoPropostaManualeAbstract
{
    private static final Logger LOGGER = Logger.getLogger(AlgoritmoPropostaManuale12.class);
    // priorità dei codici situazione finanziaria (valore minore prevale)
    public static final HashMap<String, Integer> lPrCodSitFin = new HashMap<String, Integer>();
    // priorità delle tipologie cliente intestatario (valore minore prevale)
    private static final HashMap<String, Integer> lPrTpClInt;

    static {
        // Resulting order, most prevailing first: 02, 03, 04, 05, 01. Example: profiles with "01"
        // and "4" yield "4", because priority 3 beats 5.
        lPrCodSitFin.put("02", 1);
        lPrCodSitFin.put("2", 1);
        lPrCodSitFin.put("03", 2);
        lPrCodSitFin.put("3", 2);
        lPrCodSitFin.put("04", 3);
        lPrCodSitFin.put("4", 3);
        lPrCodSitFin.put("05", 4);
        lPrCodSitFin.put("5", 4);
        lPrCodSitFin.put("01", 5);
        lPrCodSitFin.put("1", 5);
        // Resulting order for client types: 01, 05, 02, 03, 04. Example: a set holding "02" and
        // "05" resolves to "05" whichever comes first.
        lPrTpClInt = new HashMap<String, Integer>();
        lPrTpClInt.put("01", 1);
        lPrTpClInt.put("1", 1);
        lPrTpClInt.put("05", 2);
        lPrTpClInt.put("5", 2);
        lPrTpClInt.put("02", 3);
        lPrTpClInt.put("2", 3);
        lPrTpClInt.put("03", 4);
        lPrTpClInt.put("3", 4);
        lPrTpClInt.put("04", 5);
        lPrTpClInt.put("4", 5);
    }
    
    @Override 
    public void execute(Messaggio messaggio) throws RiskEngineException {
        // The message must carry a Richiesta54; any other request type fails the cast.
        Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();
        // The CC snapshot is taken before any transformation or removal, so it reflects the
        // portfolio as received.
        detPtfSelO(richiesta54);
        // Must run before the lines below: unless the holder list is null, it installs through
        // setParametriMifid the merged profile that getParametriMifid returns next.
        detProfSint(richiesta54);
        // setto l'importo investibile
        ParametriMifid parametriMifid = richiesta54.getParametriMifid();
        // Both op values start at zero, and the patrimony size is taken from the amount available
        // to invest in the picking parameters.
        parametriMifid.setOpBreve(0);
        parametriMifid.setOpLungo(0);
        parametriMifid.setDimensionePatrimonio
        ( richiesta54.getParametriPicking().getImportoInvestibile() );
        
        // When a transformation is requested, LogicaTrasformazioneCC12 runs first and the selected
        // portfolio and delta are then replaced by the request's ptfOriginale and ptfDelta, so
        // every later step works on that pair.
        if (richiesta54.isApplicaTrasformazionePtf())
        {
            richiesta54.detImportoInvestibileLiberoRic();
            // costruzione PTF all'interno dell'algoritmo
            new LogicaTrasformazioneCC12().eseguiAlgoritmo(richiesta54);
            // aggiorniamo il portafoglioSelezionato
            richiesta54.setPortafoglioSelezionato(richiesta54.getPtfOriginale());
            richiesta54.setPortafoglioSelezionatoDelta(richiesta54.getPtfDelta());
        }
        GestoreSuitability gs = GestoreSuitability.getInstance();
        PtfIsr ptfO = richiesta54.getPortafoglioSelezionato();
        PtfIsr ptfD = richiesta54.getPortafoglioSelezionatoDelta();
        boolean gestTitNonCens = SEVariablesI.GESTISCI_TITOLI_NON_CENSITI.booleanValue();
        // Codes to drop are gathered here and removed only after the loop, because removing inside
        // an index-based loop would shift the indexes and pair a selected saldo with the wrong
        // delta saldo.
        Set<String> toRem = new HashSet<String>();
        LOGGER.debug("Portafoglio Selezionato input: ");

        // Sums ctv plus delta ctv of the positions excluded during a GP verification; it stays 0
        // otherwise.
        double patrimonioEffettivo = 0.0d;
        // ptfD is read at the same index, so it needs at least as many saldi as ptfO, in the same
        // order.
        for (int i = 0; i < ptfO.getSaldi().size(); i++) {
            SaldoSuitability so = (SaldoSuitability) ptfO.getSaldi().get(i);
            String codiceCompleto = so.getCodiceCompleto();
            double ctv = so.getCtv();
            SaldoSuitability sd = (SaldoSuitability) ptfD.getSaldi().get(i);
            double ctvDelta = sd.getCtv();
            LOGGER.debug(codiceCompleto + ": ctv: " + ctv + " ctvDelta: " + ctvDelta);
            // A position is examined when its ctv is positive, or, with gestTitNonCens on, when
            // ctv is zero or negative and the delta is NaN. Example: ctv 0 with delta NaN is
            // examined only if the flag is on; ctv 0 with delta 50 is never examined and stays in
            // the portfolio.
            if( (gestTitNonCens && ctv <= 0 && Double.isNaN(ctvDelta)) || ctv > 0){
                String codiceCatalogo = GestoreSuitability.recuperaCodiceCatalogo12(so, true);
                ParametriCatalogoSuitabilityI p = gs.getParametroCatalogo(codiceCatalogo);
                // A missing catalogue entry removes the position whatever the GP settings.
                if (p == null) {
                    // titolo non presente in catalogo: viene scartato
                    LOGGER.error(richiesta54.getIdChiamata() + " - "
                    + "titolo scartato ptf old o oggetto di verifica 001: " + codiceCompleto);
                    toRem.add(codiceCompleto);
                } 
                else
                {
                    // A NaN delta never leads to exclusion, so the sum below never takes in a NaN.
                    if( escludiTitoli12(richiesta54, so, sd))
                    {
                        // in caso di verifica GP si accumula il patrimonio dei titoli esclusi
                        String infoGP = richiesta54.getInfoAggiuntive().get(
                        "ISVERIFICA_GP");
                        // Boolean.valueOf is true only for the text "true", in any case. Example:
                        // ctv 1000 and delta 200 add 1200.
                        if(infoGP != null && Boolean.valueOf(infoGP))
                            patrimonioEffettivo += so.getCtv() + sd.getCtv();
                        LOGGER.debug("Esclusione titoli per verifica GP " + codiceCompleto );
                        toRem.add(codiceCompleto);
                    }
                }
            }       
        }
        // Only a positive total is passed on, as DIMENSIONE_PATRIMONIO_OLD in the parameters of
        // the current profile.
        if( patrimonioEffettivo > 0)
        {
            LOGGER.debug("Valore patrimonio old:" + patrimonioEffettivo );
            InfoAggiuntivaSE info = new InfoAggiuntivaSE("DIMENSIONE_PATRIMONIO_OLD", String
            .valueOf(patrimonioEffettivo));
            richiesta54.getParametriMifid().getParam().add(info);
        }
        remPtf(richiesta54, toRem);
        // Set to KO before the checks so that a thrown exception leaves the request marked KO; it
        // becomes OK only at the end of this method.
        richiesta54.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
        // ParControllo [0,1] 0:Controllo Preliminare Contabile+Appropriatezza
        String controllo = richiesta54.getParametriPicking().getControllo();
        // Controllo "0" selects regime "1" and turns on appropriatezza and its check; "1" selects
        // regime "0"; any other value leaves the regime as it was.
        if ("0".equalsIgnoreCase(controllo)) {
            richiesta54.setRegimeEsecuzione("1");
            richiesta54.setAppropriatezza(true);
            richiesta54.setCheckAppropriatezza(true);
        } else if("1".equalsIgnoreCase(controllo)) {
            richiesta54.setRegimeEsecuzione("0");
        }
        ControlloPreliminareSuitability543 contrPrel = new ControlloPreliminareSuitability543();
        RisultatoControlloCompleto risultato = contrPrel.eseguiCheck(richiesta54);
        // A non-zero overall esito stops the algorithm: esito 2 is set and the check's error code
        // and description are thrown, so nothing below runs.
        if (risultato.getRisultatoComplessivo().getEsito() != 0) {
            richiesta54.setEsito(2);
            String mifidErrorMessage = risultato.getRisultatoComplessivo().getDescrizione();
            int codiceErrore = risultato.getErroreOutput();
            throw new RiskEngineException(LOGGER,codiceErrore,mifidErrorMessage);
        }
        // Reached only after the preliminary check has passed.
        richiesta54.settaListaTitoliMassimoAllocabile();

        // The inherited calculation returns entries keyed by code; checkFinaleSuitability then
        // edits those entries in place before the map is stored on the request.
        final Map<String, TitoloMassimoAllocabile> resultMap = calcolaCtvMaxTitoliPreLottiMin(messaggio);
        checkFinaleSuitability(richiesta54, resultMap);
        richiesta54.setResultMap(resultMap);
        richiesta54.setEsitoGlobale(PPEVariablesI.VALORE_OK.getValue());
    }
    
    /**
     * Maps codiceCompleto to {ctv, delta ctv} for each selected saldo whose catalogue code equals
     * CODICE_CC, pairing saldi by index; a repeated code keeps the last pair.
     */
    private void detPtfSelO(Richiesta54 richiesta54) {
        Map<String, double[]> ptfSelO = new HashMap<String, double[]>();
        PtfIsr ptfO = richiesta54.getPortafoglioSelezionato();
        PtfIsr ptfD = richiesta54.getPortafoglioSelezionatoDelta();
        for (int i = 0; i < ptfO.getSaldi().size(); i++) {
            SaldoSuitability so = (SaldoSuitability) ptfO.getSaldi().get(i);
            if( SEVariablesI.CODICE_CC.getValue().equals(so.getCodiceCatalogo())) {
                SaldoSuitability sd = (SaldoSuitability) ptfD.getSaldi().get(i);
                double[] val = { so.getCtv(), sd.getCtv() };
                ptfSelO.put(so.getCodiceCompleto(), val);
            }
        }
        richiesta54.setPtfSelO(ptfSelO);
    }

    /**
     * Esclusione dei titoli in caso di verifica GP o di famiglia GP
     **/
    private boolean escludiTitoli12
    (final Richiesta54 richiesta54, final SaldoSuitability so, final SaldoSuitability sd) {

        // A NaN delta means no exclusion, even under GP verification.
        if (Double.isNaN(sd.getCtv())) return false;

        // in caso di verifica GP escludo il titolo
        String infoGP = richiesta54.getInfoAggiuntive().get("ISVERIFICA_GP");
        // Under GP verification every position that gets this far is excluded, without looking at
        // the catalogue.
        if(infoGP != null && Boolean.valueOf(infoGP)) return true;

        // The caller has already found a catalogue entry for this same code, so pc is non-null
        // there; the entry must be a ParametriCatalogo12 or the cast fails.
        String codiceCatalogo = GestoreSuitability.recuperaCodiceCatalogo12(so, true);
        ParametriCatalogo12 pc =
        (ParametriCatalogo12) GestoreSuitability.getInstance().getParametroCatalogo(codiceCatalogo);
        if (pc.isFamigliaGP()) return true;

        return false;
    }

    /**
     * Drops every saldo whose code matches ignoring case, so duplicates go too; when nothing
     * matches, the list is unchanged.
     */
    private void remPtf(PtfIsr ptf, String codice) {
        // rimozione tramite iterator per evitare ConcurrentModificationException
        ListIterator<Saldo> iterator = ptf.getSaldi().listIterator();
        while (iterator.hasNext()) {
            SaldoSuitability s = (SaldoSuitability) iterator.next();
            if (s.getCodiceCompleto().equalsIgnoreCase(codice)) iterator.remove();
        }
    }

    /**
     * Holder first, then orderer; the orderer pass returns at once unless isAttRipr is true.
     */
    private void detProfSint(Richiesta54 richiesta54) {
        detProfSint(richiesta54, true);
        detProfSint(richiesta54, false);
    }

    /**
     * Controllo Finale di Suitability: verifica dell'adeguatezza sul ctv massimo calcolato per
     * ciascun titolo selezionato
     *
     * @param richiesta54
     *            Dati su cui eseguire la simulazione
     * @param titoliMassimoAllocabileMap
     *            titoli con il ctv massimo allocabile; azzerati se non adeguati
     * @throws RiskEngineException
     */
    @Override
    protected void checkFinaleSuitability(Richiesta54 richiesta54,
    final Map<String, TitoloMassimoAllocabile> titoliMassimoAllocabileMap) throws RiskEngineException {

        // Titles without an InfoTitoloSelezionabile keep their computed values.
        for (TitoloMassimoAllocabile titoloMassimoAllocabile : titoliMassimoAllocabileMap.values()) {
            InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(
            titoloMassimoAllocabile.getCodice());
            if (infoTitoloSelezionabile == null) continue;

            String primoCodice = infoTitoloSelezionabile.getPrimoCodice();
            String secondoCodice = infoTitoloSelezionabile.getSecondoCodice();
            String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
            double ctvMassimoArrotondato = titoloMassimoAllocabile.getCtvMassimo();

            try {
                // A failing check zeroes ctvMassimo and tipoMaxInv and clears the failures, but
                // leaves the code in the map.
                if (!infoTitoloSelezionabile.checkAdeguatezzaSuCtvMaxCalcolatoControlloSuitabilityPerPtfTest12(
                primoCodice, secondoCodice, codiceCompleto, ctvMassimoArrotondato)) {
                    titoloMassimoAllocabile.setCtvMassimo(0.0d);
                    titoloMassimoAllocabile.setFallimenti(null);
                    titoloMassimoAllocabile.setTipoMaxInv(0);
                }
            } catch (CloneNotSupportedException e) {
                LOGGER.error(e);
            }

        }
    }
    
    @Override
    protected List<String> getListaSimulazioni()
    {
        // Builds a new list on each call, holding the five family-12 simulation keys.
        List<String> simulazioni = new ArrayList<String>();
        simulazioni.add("SIM_ESP_CON_12");
        simulazioni.add("SIM_RISCHIO_MKT_12");
        simulazioni.add("SIM_RISCHIO_CRT_12");
        simulazioni.add("SIM_TMD_12");
        simulazioni.add("SIM_CONCENTRAZIONE_COMPLESSI_12");
        return simulazioni;
    }    
    
    /**
     * Merges a list of profiles into its first element field by field: lowest risk, experience,
     * horizons and questionnaire date, highest knowledge answers, and the prevailing financial
     * situation code. For each minimum, a null running value is replaced by whatever comes next,
     * while a null later value never replaces one already set. Numeric fields go through
     * Integer.parseInt, so non-numeric text other than "NO" for risk throws NumberFormatException.
     */
    private void detProfSint(Richiesta54 richiesta54, boolean intestatario) {

        boolean attRipr = richiesta54.isAttRipr();
        // The holder profiles are always merged; the orderer profiles are merged only when
        // isAttRipr is true.
        if(!intestatario && !attRipr) return;
        List <ParametriMifid> lMifid;
        if( intestatario) {
            lMifid = richiesta54.getListaMifidInt();
            // Alternate holder profiles join the list only when isAttRipr is true.
            if(lMifid != null && attRipr) lMifid.addAll(richiesta54.getListaMifidIntAlt());
        }
        else {
            lMifid = new ArrayList<ParametriMifid>();
            lMifid.add(richiesta54.getParametriMifidOrdinante());
            lMifid.addAll(richiesta54.getListaMifidOrdAlt());
        }
        // A null holder list leaves the request untouched; a non-null list must hold at least one
        // profile for get(0).
        if (lMifid == null) return;
        // This first profile receives the merged values and takes part in the comparison as the
        // first iteration.
        ParametriMifid paramMifidSint = lMifid.get(0);
        // se in lista c'è solo un mifid non è necessario sintetizzare
        if (lMifid.size() == 1) {
            // The holder type is the first one the set iterator yields, so with several types the
            // choice depends on the set's iteration order.
            Set<String> tpClInt = richiesta54.getTpClInt();
            String tc = null;
            Iterator<String> iterator = tpClInt.iterator();
            if(iterator.hasNext()) tc = iterator.next();
            if(tc != null && intestatario)
                richiesta54.getInfoAggiuntive()
                .put( "TIPO_INTESTATARIO", tc);
            if(intestatario)
                richiesta54.setParametriMifid(paramMifidSint);
            else richiesta54.setParametriMifidOrdinante(paramMifidSint);
            return;
        }

        String minRischio = null;
        String bstCodSitFin = null;
        // si modificherà il primo elemento
        List<RispostaConoscenza> maxRisp = null;
        String minEspCon = null;
        String minOt = null;
        List<HPBucket> hpBucketList = null;
        Double hpPrevalente = null;
        String minOtPac = null;
        String minObPac = null;
        Integer minData = null;
        String tipoClienteInt = null;
        if(intestatario) {
            // per la tipologia cliente si imposta la piu' prudenziale
            Set<String> tpClInt = richiesta54.getTpClInt();
            Iterator<String> iterator = tpClInt.iterator();
            while (iterator.hasNext()) {
                String tpCl = iterator.next();
                Integer prTpCl = lPrTpClInt.get(tpCl);
                Integer prTipoClienteInt = lPrTpClInt.get(tipoClienteInt);
                // The first type seen is always taken; a later one replaces it only when both have
                // a priority and its priority is lower.
                if(tipoClienteInt == null ||
                (prTpCl != null && prTipoClienteInt != null &&
                prTpCl.intValue() < prTipoClienteInt.intValue()))
                    tipoClienteInt = tpCl;
            }
        }
        String ot;
        ListIterator<ParametriMifid> iterator = lMifid.listIterator();
        while (iterator.hasNext()) {
            ParametriMifid paramMifid = iterator.next();
            //minimizza TOBBMIF
            String rischio = paramMifid.getRischio();
            // A "NO" from any profile sets -1, and after that only a value below -1 can replace
            // it.
            if ("NO".equalsIgnoreCase(rischio)) {
                // se uno lo mette a NO si mette a -1
                minRischio = "-1";
            }
            else if (minRischio == null ||
                    (rischio != null && minRischio != null &&
                    Integer.parseInt(rischio) <Integer.parseInt(minRischio )) )
                minRischio = rischio;
            // minimizza IMIFILE secondo la priorità
            String codSitFin = paramMifid.getCodiceSituazioneFinanziaria();
            // A code missing from lPrCodSitFin has no priority: it is taken only when nothing is
            // set yet, and after that it cannot be replaced.
            Integer prbst = lPrCodSitFin.get(bstCodSitFin);
            Integer prcr  = lPrCodSitFin.get(codSitFin);
            if (bstCodSitFin == null ||
                    (prbst != null && prcr != null && prcr.intValue() < prbst.intValue()))
                bstCodSitFin = codSitFin;

            // maxRisp sulle risposte
            List<RispostaConoscenza> lRispCon = paramMifid.getRisposteConoscenza();
            // The first profile's answers become the running maximum. For each of its codes, the
            // first answer in the current profile with the same code (ignoring case) raises the
            // value if it is larger. Example: "2" against "4" becomes "4". Codes that appear only
            // in later profiles are not added, and a null on either side keeps the current value.
            if(maxRisp == null)
                maxRisp = lRispCon;
            else {
                ListIterator<RispostaConoscenza> iterator2 = maxRisp.listIterator();
                while (iterator2.hasNext()) {
                    RispostaConoscenza risp = iterator2.next();
                    String codRispMax = risp.getCodice();
                    String valRispMax = risp.getRisposta();
                    ListIterator<RispostaConoscenza> iterator3 = lRispCon.listIterator();
                    while (iterator3.hasNext()) {
                        RispostaConoscenza rispCurr = iterator3.next();
                        String codRispCurrMax = rispCurr.getCodice();
                        String valRispCurrMax = rispCurr.getRisposta();
                        if(codRispCurrMax.equalsIgnoreCase(codRispMax) ){
                            String newVal = (valRispMax != null && valRispCurrMax != null &&
                                    Integer.parseInt(valRispMax) < Integer.parseInt(valRispCurrMax)) ?
                                    valRispCurrMax : valRispMax;
                            risp.setRisposta( newVal);
                            break;
                        }
                    }
                }
            }

            // minEspCon sulle esperienze
            String espCon = paramMifid.getEspCon();
            if (minEspCon == null  || ( espCon != null && minEspCon != null &&
                    Integer.parseInt(espCon) < Integer.parseInt(minEspCon)) )
                minEspCon = espCon;

            // minOt sull'orizzonte temporale
            ot = paramMifid.getParamByKey("OTCAR");
            // orizzonte temporale non ammesso: si mette a -1
            if (GestoreSuitability.getInstance().getOrizzonteTemporale(ot) == null) {
                minOt = "-1";
                hpBucketList = paramMifid.getHpBucketList();
                hpPrevalente = paramMifid.getHpPrevalente();
            } else if (minOt == null || (ot != null && minOt != null &&
                    Integer.parseInt(ot) < Integer.parseInt(minOt)))
                {minOt = ot;
                hpBucketList = paramMifid.getHpBucketList();
                hpPrevalente = paramMifid.getHpPrevalente();
                }
            // minOtPac
            String otPac = paramMifid.getParamByKey("OTPAC");
            // OTPAC and TOBBPAC are written back below only if some profile has them.
            if (minOtPac == null || (otPac != null && minOtPac != null &&
                    Integer.parseInt(otPac) < Integer.parseInt(minOtPac)))
                minOtPac = otPac;
            // minObPac
            String obPac = paramMifid.getParamByKey("TOBBPAC");
            if (minObPac == null || (obPac != null && minObPac != null &&
                    Integer.parseInt(obPac) < Integer.parseInt(minObPac)))
                minObPac = obPac;

            // data minima
            Integer dataQuest = paramMifid.getDataQuestionario();
            // The earliest questionnaire date wins, compared as integers.
            if (minData == null || (dataQuest != null && minData != null &&
                    dataQuest.intValue() < minData.intValue()))
                minData = dataQuest;
        }
        LOGGER.debug("TOBBMIF: " + minRischio);
        // Risk, situation code, espCon and OTCAR are written even when null, replacing the first
        // profile's own values.
        paramMifidSint.setRischio( minRischio);
        LOGGER.debug("IMIFILE: " + bstCodSitFin);
        paramMifidSint.setCodiceSituazioneFinanziaria(bstCodSitFin);
        LOGGER.debug("TESPMIF: " + minEspCon);
        paramMifidSint.setEspCon(minEspCon);
        LOGGER.debug("OTCAR: " + minOt);
        paramMifidSint.setParamByKey("OTCAR", minOt);
        paramMifidSint.setHpBucketList(hpBucketList);
        paramMifidSint.setHpPrevalente(hpPrevalente);

        LOGGER.debug("OTPAC: " + minOtPac);
        if(minOtPac != null)
            paramMifidSint.setParamByKey("OTPAC", minOtPac);

        LOGGER.debug("TOBBPAC: " + minObPac);
        if(minObPac != null)
            paramMifidSint.setParamByKey("TOBBPAC", minObPac);

        // Only the holder pass stores a client type; the orderer pass just logs the existing
        // TIPO_ORDINANTE.
        if(intestatario) {
            LOGGER.debug("TIPO CLIENTE INTESTATARIO: " + tipoClienteInt );
            richiesta54.getInfoAggiuntive()
            .put( "TIPO_INTESTATARIO", tipoClienteInt);
        }
        else {
            String tipoOrd = richiesta54.getInfoAggiuntive().get(
                    "TIPO_ORDINANTE");
            LOGGER.debug("TIPO CLIENTE ORDINANTE: " + tipoOrd );
        }

        // data questionario minima
        LOGGER.debug("DATA QUESTIONARIO: " + minData);
        paramMifidSint.setDataQuestionario(minData);
        // max risposte conoscenza
        LOGGER.debug("RISPOSTE CONOSCENZA: " );
        // maxRisp is walked only to produce debug output.
        if( LOGGER.isDebugEnabled())
        {
            ListIterator<RispostaConoscenza> iterator1 = maxRisp.listIterator();
            while (iterator1.hasNext()) {
                RispostaConoscenza risp = iterator1.next();
                LOGGER.debug(risp.getCodice() + ": " + risp.getRisposta());
            }
        }
        // maxrisp
        paramMifidSint.setRisposteConoscenza( maxRisp);
        if(intestatario)
            richiesta54.setParametriMifid(paramMifidSint);
        else richiesta54.setParametriMifidOrdinante(paramMifidSint);
    }
    
    /**
     * Removes from the selected portfolio each saldo whose code is in toRem (exact match), and for
     * each one strips the same code, ignoring case, from the delta and base portfolios, which
     * keeps the three in step.
     */
    private void remPtf(final Richiesta54 richiesta54, final Set<String> toRem) {
        if (!toRem.isEmpty()) {
            PtfIsr ptfO = richiesta54.getPortafoglioSelezionato();
            PtfIsr ptfD = richiesta54.getPortafoglioSelezionatoDelta();
            PtfIsr ptf = richiesta54.getPtf();
            ListIterator<Saldo> iterator = ptfO.getSaldi().listIterator();
            while (iterator.hasNext()) {
                SaldoSuitability s = (SaldoSuitability) iterator.next();
                String codiceCompleto = s.getCodiceCompleto();
                if (toRem.contains(codiceCompleto)) {
                    LOGGER.debug("Titolo: " + codiceCompleto + " non in catalogo e rimosso");
                    iterator.remove();
                    remPtf(ptfD, codiceCompleto);
                    remPtf(ptf, codiceCompleto);
                }
            }
        }
    }
    
    /**
     * Returns 0 for every title, whatever its ctv.
     */
    @Override
    protected double calcolaTMDTitoloInUscita (Richiesta54 richiesta54, TitoloMassimoAllocabile titolo)
    {
        //non implementato
        return 0d;    
    }
    
}
