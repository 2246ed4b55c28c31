/*
 * Computes, for each title in the request's domain list, a maximum purchasable value that respects
 * the complex-product concentration limits. Each title is cloned and looked up in the selection
 * info, and titles with no info are skipped. Otherwise it gets 0 when it is excluded for client 6,
 * or alpha times the free investable amount, where alpha is 1 for a non-complex title and comes
 * from getAlpha for a complex one. When the cleaned buy delta from getDeltaAcquisto holds complex
 * titles, theoretical portfolios from detPtfTeorico must first pass the concentration check, or
 * alpha stays 0. The value is then rounded to minimum lots, raised by the kept value except for
 * client 6, and stored by title code.
 */
package it.eltavan.ppe.algoritmi.simulazioni;

import it.eltavan.paaengine.logic.Util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabileI;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControlloCompleto;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.SogliaConcentrazioneComplessiKeyI;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloRischioConcentrazioneComplessi6;
import eltavan.utility.RiskEngineException;

/**
 * Calcola il ctvMassimo considerando il rischio di concentrazione del ptf sui
 * titoli complessi.
 * <p>
 * ctvMassimoTitolo = alpha*importoInvestibileLibero + ctvMantengo (ctvMantengo
 * non sommato per cliente 6)
 * <p>
 * alpha = min{alphaTitolo,alphaPtf}
 * <p>
 * alphaTitolo = (SogliaTit*importoInvestibile - ctvTit)/importoInvestibileLibero, limitato in [0,100]
 * <p>
 * alphaPtf = (SogliaPtf*importoInvestibile - ctvTotComplessi)/importoInvestibileLibero, limitato in [0,100]
 */
public class SimulazioneConcentrazioneComplessi6 implements SimulazioneI {
    /**
     * Identifier returned by getCodice.
     */
    public static final String codice = "SIM_CONCENTRAZIONE_COMPLESSI_6";
    private static final Logger logger = Logger.getLogger(SimulazioneConcentrazioneComplessi6.class);
    /**
     * Starts at -1, and eseguiSimulazione never changes it; only setEsito does.
     */
    private int esito = -1;

    @Override
    public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio)
            throws RiskEngineException {
        // inizializzo la mappa dei titoli allocabili finali
        Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<>();
        // The cast requires the message to carry a Richiesta54, otherwise a ClassCastException is
        // thrown before any title is processed.
        Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();

        PtfIsr ptfSelezionato = richiesta54.getPtfSelezionato();
        // Sales in the delta (negative or NaN ctv) are zeroed here, so the complexity test on the
        // next line sees only what is actually being bought.
        PtfIsr ptfDeltaAcquisto = getDeltaAcquisto(richiesta54.getPortafoglioSelezionatoDelta());
        double importoInvestibileLibero = richiesta54.getImportoInvestibileLibero();
        // Computed once because it does not depend on the title; it decides which branch every
        // title in the loop takes.
        boolean deltaAcquistoContieneComplessi = ControlloRischioConcentrazioneComplessi6
                .ptfDeltaAcquistoContieneTitoliComplessi(ptfDeltaAcquisto.getSaldi());

        // scorro la mappa dei titoli allocabili e determino un titolo alla
        // volta
        for (TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio()) {
            TitoloMassimoAllocabile titolo = (TitoloMassimoAllocabile) tit;
            // duplico
            titolo = titolo.cloneMe();
            // prendo l'oggetto InfoTitoloSelezionabile per il titolo
            InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54
                    .getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
            // A title with no selection info gets no entry at all in the returned map, rather than
            // an entry with a zero maximum.
            if (infoTitoloSelezionabile == null)
                continue;
            String primoCodice = infoTitoloSelezionabile.getPrimoCodice();
            String secondoCodice = infoTitoloSelezionabile.getSecondoCodice();
            String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
            String codiceCatalogo = infoTitoloSelezionabile.getCodiceCatalogo();

            // Stays 0 for excluded titles, but the lot rounding and the kept-value sum below still
            // run on it.
            double ctvMaxTitolo = 0;
            // titolo escluso dal massimo allocabile: ctv massimo a zero
            if (Util.isCliente6() && richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet()
                    .contains(codiceCompleto)) {
                titolo.setCtvMassimo(ctvMaxTitolo);
            } else {

                double alpha = 0;
                // This flag decides whether the title counts toward the complex limits at all; a
                // title without it gets alpha 1.
                boolean isTitoloComplesso = ControlloRischioConcentrazioneComplessi6
                        .isTitoloComplessoInPtf(codiceCatalogo);
                // This second flag only decides, inside getAlpha, whether the per-title threshold
                // applies on top of the portfolio one.
                boolean isTitoloComplessoSecondoIndicatore = ControlloRischioConcentrazioneComplessi6
                        .isTitoloComplesso(codiceCatalogo);
                logger.debug("controllo su titolo: " + codiceCompleto + " complessoInPtf: " + isTitoloComplesso
                        + ", complessoSecondoIndicatore: " + isTitoloComplessoSecondoIndicatore);
                logger.debug("delta acquisto in richiesta contiene titoli complessi: "
                        + deltaAcquistoContieneComplessi);

                if (deltaAcquistoContieneComplessi) {
                    // devo effettuare un controllo rischio di concentrazione
                    PtfIsr ptfTestFinale = detPtfTeorico(ptfSelezionato, codiceCompleto, 0, importoInvestibileLibero);
                    // The same placeholder treatment is applied to the buy delta, so both
                    // portfolios passed to the check carry the free amount unassigned.
                    PtfIsr ptfTestDeltaAcq = detPtfTeorico(ptfDeltaAcquisto, codiceCompleto, 0, importoInvestibileLibero);

                    // Guarded so the saldi are only iterated when debug output will actually be
                    // written.
                    if (logger.isDebugEnabled()) {
                        logger.debug("----------------- Ptf di test delta acquisto rischio concentrazione complessi: -------------------- ");
                        Iterator iterator = ptfTestDeltaAcq.getSaldi().iterator();
                        while (iterator.hasNext()) {
                            SaldoSuitability s = (SaldoSuitability) iterator.next();
                            logger.debug(s.getCodiceCompleto() + ": ctv=" + s.getCtv() + ", qta=" + s.getQuantita()
                                    + ", vr=" + s.getValoreRichiesta() + ", vesp=" + s.getValoreEsp() + ", vpv="
                                    + s.getValorePv());
                        }
                        logger.debug("----------------- Ptf di test finale rischio concentrazione complessi: -------------------- ");
                        Iterator iteratorFinale = ptfTestFinale.getSaldi().iterator();
                        while (iteratorFinale.hasNext()) {
                            SaldoSuitability s = (SaldoSuitability) iteratorFinale.next();
                            logger.debug(s.getCodiceCompleto() + ": ctv=" + s.getCtv() + ", qta=" + s.getQuantita()
                                    + ", vr=" + s.getValoreRichiesta() + ", vesp=" + s.getValoreEsp() + ", vpv="
                                    + s.getValorePv());
                        }
                    }

                    ControlloRischioConcentrazioneComplessi6 controllo = new ControlloRischioConcentrazioneComplessi6();
                    RisultatoControlloCompleto risultato = controllo.controlloConcentrazioneComplessi(
                            ptfTestFinale.getSaldi(), ptfTestDeltaAcq.getSaldi(), richiesta54);
                    // Only esito 0 counts as passing; any other outcome leaves alpha at 0, so the
                    // title's new allocation is 0 before lot rounding.
                    if (risultato.getRisultatoComplessivo().getEsito() == 0) {
                        logger.debug("risultato controllo OK");
                        // A title that is not complex in the portfolio sense may take the whole
                        // free amount.
                        if (!isTitoloComplesso) {
                            alpha = 1;
                        } else {
                            // calcolo alpha
                            alpha = getAlpha(richiesta54, ptfSelezionato, codiceCompleto,
                                    isTitoloComplessoSecondoIndicatore);
                        }

                    }

                } else {
                    // Same choice as in the checked branch, made without running the concentration
                    // check because the delta holds no complex titles.
                    if (!isTitoloComplesso) {
                        alpha = 1;
                    } else {
                        // calcolo alpha
                        alpha = getAlpha(richiesta54, ptfSelezionato, codiceCompleto,
                                isTitoloComplessoSecondoIndicatore);
                    }
                }
                // Example: alpha 0.16 with 50,000 free gives 8,000. getAlpha clamps alpha to at
                // most 100, not 1, so the result can exceed the free amount.
                ctvMaxTitolo = alpha * importoInvestibileLibero;
            }
            logger.debug("ctvMaxTitolo " + titolo.getCodice() + " non arrotondato: " + ctvMaxTitolo);
            // prima di settare il ctvMassimo del titolo devo arrotondarlo e
            // controllare rispetto ai lotti minimi
            double ctvMaxTitoloArrotondato = infoTitoloSelezionabile
                    .determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);
            // sommo l'eventuale controvalore gia' in portafoglio (non per
            // cliente 6)
            double ctvInPtfMantengo = GestoreTitoli.getInstance().getCtvInPtfCodiceCatalogoCompleto(
                    richiesta54.getPtfMantengo(), primoCodice, secondoCodice, codiceCompleto);
            // For client 6 the value already held in the kept portfolio is not added, so the
            // maximum covers only the new allocation.
            double ctvMantengoPerRisposta = Util.isCliente6() ? 0 :ctvInPtfMantengo;
            titolo.setCtvMassimo(ctvMantengoPerRisposta + ctvMaxTitoloArrotondato);
            logger.debug("ctvMaxTitolo " + titolo.getCodice() + " arrotondato: " + titolo.getCtvMassimo());

            // aggiungo il titolo alla mappa
            titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);
        }

        // ritorno la mappa di TitoloMassimoAllocabile
        return titoloMassimoAllocabileMap;
    }

    /**
     * Builds alpha as the smaller of a per-title and a portfolio-wide headroom ratio, each being
     * the threshold share of the investable amount minus what is already held, divided by the free
     * amount.
     */
    private double getAlpha(Richiesta54 richiesta, PtfIsr ptfSelezionato, String codiceTitolo,
            boolean complessoSecondoIndicatore) {
        // PRENDO I PARAMETRI
        String rischio = richiesta.getParametriMifid().getRischio();
        double importoInvestibile = richiesta.getParametriPicking().getImportoInvestibile();
        double importoInvestibileLibero = richiesta.getImportoInvestibileLibero();
        // The final portfolio value (current selected portfolio plus the free amount) picks the
        // threshold band together with the risk profile.
        double ctvTotaleFinale = GestorePortafogliSE.getCtvPtf(ptfSelezionato) + importoInvestibileLibero;
        // prendo le soglie da governance da applicare al portafoglio
        SogliaConcentrazioneComplessiKeyI keyPtf = ControlloRischioConcentrazioneComplessi6
                .getSogliaConcentrazioneComplessiKeyI(rischio, ctvTotaleFinale, "ALL");
        double sogliaPtf = GestoreSuitability.getInstance().getSogliaConcentrazioneComplessi(keyPtf);
        // prendo le soglie da governance da applicare al titolo
        SogliaConcentrazioneComplessiKeyI keyTit = ControlloRischioConcentrazioneComplessi6
                .getSogliaConcentrazioneComplessiKeyI(rischio, ctvTotaleFinale, "SINGLE");
        double sogliaTitolo = GestoreSuitability.getInstance().getSogliaConcentrazioneComplessi(keyTit);
        // Returns 0 when the title is not yet in the selected portfolio.
        double ctvTitoloOld = getCtvTitoloInPtf(ptfSelezionato, codiceTitolo);
        double ctvTotaleComplessi = ControlloRischioConcentrazioneComplessi6
                .calcolaCtvTotaleTitoliComplessi(ptfSelezionato.getSaldi());

        logger.debug("ctvTitoloOld: " + ctvTitoloOld);
        logger.debug("ctvTotaleComplessi: " + ctvTotaleComplessi);

        // CALCOLO ALPHA
        // la soglia titolo si attiva solo se e' un prodotto complesso secondo
        // indicatore
        double alphaTitolo = complessoSecondoIndicatore ? (sogliaTitolo * importoInvestibile - ctvTitoloOld)
                / importoInvestibileLibero : 1;
        // limito in [0,100]
        alphaTitolo = Math.max(Math.min(alphaTitolo, 100), 0);

        // Example: threshold 0.3, investable 100,000, complex already held 20,000, free 50,000
        // gives (30,000 - 20,000) / 50,000 = 0.2. A zero free amount yields plus or minus
        // infinity, which the clamp turns into 100 or 0.
        double alphaPtf = (sogliaPtf * importoInvestibile - ctvTotaleComplessi) / importoInvestibileLibero;
        // limito in [0,100]
        alphaPtf = Math.max(Math.min(alphaPtf, 100), 0);

        // The tighter of the two limits wins: with alphaTitolo 0.16 and alphaPtf 0.2, alpha is
        // 0.16.
        double alpha = Math.min(alphaTitolo, alphaPtf);

        logger.debug("alphaTitolo: " + alphaTitolo);
        logger.debug("alphaPtf: " + alphaPtf);
        logger.debug("alpha: " + alpha);

        return alpha;
    }

    /**
     * Returns a copy of the delta portfolio with every saldo kept. Those with NaN or negative ctv
     * get ctv and quantity 0 and trovaTitolo is called again on them.
     */
    private PtfIsr getDeltaAcquisto(PtfIsr portafoglioSelezionatoDelta) {
        PtfIsr deltaAcquisto = new PtfIsr();
        for (Object saldoObject : portafoglioSelezionatoDelta.getSaldi()) {
            SaldoSuitability saldo = (SaldoSuitability) ((SaldoSuitability) saldoObject).clone();
            if (Double.isNaN(saldo.getCtv()) || saldo.getCtv() < 0) {
                saldo.setCtv(0);
                saldo.setQuantita(0);
                saldo.trovaTitolo();
            }
            deltaAcquisto.add(saldo);
        }
        return deltaAcquisto;
    }

    /**
     * Returns the ctv of the first saldo whose full code matches exactly (case-sensitive), or 0
     * when none does.
     */
    private double getCtvTitoloInPtf(PtfIsr ptf, String codiceCompleto) {
        for (Object saldoObject : ptf.getSaldi()) {
            SaldoSuitability saldo = (SaldoSuitability) saldoObject;
            if (saldo.getCodiceCompleto().equals(codiceCompleto))
                return saldo.getCtv();
        }
        return 0;
    }

    /**
     * Ottengo il portafoglio teorico nel momento in cui si ha il portafoglio
     * reale e si vuole simulare una modifica del controvalore di un titolo
     *
     * @param ptfSelezionato
     *            portafoglio di partenza
     * @param codiceTitolo
     *            codice completo del titolo da simulare
     * @param ctvTitolo
     *            controvalore da aggiungere al titolo
     * @param ctvFittizio
     *            controvalore da aggiungere al titolo fittizio
     * @return il portafoglio teorico, null se mancano portafoglio, codice
     *         titolo o codice fittizio
     */
    private PtfIsr detPtfTeorico(PtfIsr ptfSelezionato, String codiceTitolo, double ctvTitolo, double ctvFittizio) {
        // The placeholder code whose saldo absorbs ctvFittizio.
        String codiceFittizio = PPEVariablesI.ISIN_FITTIZIO.getValue();

        // The null result is returned before any saldo is copied.
        if (ptfSelezionato == null || codiceTitolo == null || codiceFittizio == null)
            return null;

        PtfIsr ptfTeorico = new PtfIsr();
        boolean titTrovato = false;
        boolean titFitTrovato = false;

        for (Object saldoObject : ptfSelezionato.getSaldi()) {
            SaldoSuitability s = (SaldoSuitability) saldoObject;
            SaldoSuitability newS = (SaldoSuitability) s.clone();
            // Matching ignores case, and a saldo matching the title code is never also treated as
            // the placeholder because of the else-if.
            if (s.getCodiceCompleto().equalsIgnoreCase(codiceTitolo)) {
                titTrovato = true;
                double newCtv = s.getCtv() + ctvTitolo;
                newS.setCtv(newCtv);
            } else if (s.getCodiceCatalogo().equalsIgnoreCase(codiceFittizio)) {
                titFitTrovato = true;
                double newCtv = s.getCtv() + ctvFittizio;
                newS.setCtv(newCtv);
            }
            // trovaTitolo is called on every copy, changed or not, before it joins the theoretical
            // portfolio.
            newS.trovaTitolo();
            ptfTeorico.add(newS);

        }

        // An absent title is added even when ctvTitolo is 0, so the result always contains a saldo
        // for codiceTitolo.
        if (!titTrovato) {
            double vr = GestorePPEUtils.getValoreRichiesta(codiceTitolo, ctvTitolo, 0D);
            SaldoSuitability s = new SaldoSuitability(codiceTitolo, ctvTitolo, 0D, vr, null, null);
            s.trovaTitolo();
            ptfTeorico.add(s);
        }
        // The placeholder is added only for a positive amount, so a zero free amount adds no
        // placeholder saldo.
        if (!titFitTrovato && ctvFittizio > 0) {
            double vr = GestorePPEUtils.getValoreRichiesta(codiceFittizio, ctvFittizio, 0D);
            SaldoSuitability s = new SaldoSuitability(codiceFittizio, ctvFittizio, 0D, vr, null, null);
            s.trovaTitolo();
            ptfTeorico.add(s);
        }

        return ptfTeorico;
    }

    @Override
    public String getCodice() {
        return codice;
    }

    @Override
    public int getEsito() {
        return esito;
    }

    public void setEsito(int esito) {
        this.esito = esito;
    }

}
