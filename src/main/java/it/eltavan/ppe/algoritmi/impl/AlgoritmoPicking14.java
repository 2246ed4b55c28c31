/*
 * Prepares and runs one portfolio picking request in two steps: eseguiPrePicking fills the
 * Richiesta51 (preferential catalogue, kept portfolio and its values, copied strategy, preliminary
 * checks, new picking session), and eseguiPicking then runs an optimizer on that session.
 * getPtfMantengo widens the base kept portfolio with held positions whose delta value is NaN and
 * that meet product or constraint rules. It then adds capped critical positions obtained by
 * processing a secondary type 55 request through SupplierPPE14. Most results are shared through
 * maps and fields of the Richiesta51, so eseguiPrePicking must run before eseguiPicking, which
 * reads the session it stores.
 */
package it.eltavan.ppe.algoritmi.impl;

import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.pickingEngine.logic.PickingAssetAllocation14;
import it.eltavan.paaengine.pickingEngine.logic.PickingQuadratico;
import it.eltavan.paaengine.pickingEngine.model.PickingEngineInterface;
import it.eltavan.paaengine.pickingEngine.model.SessionePickingType;
import it.eltavan.paaengine.pickingEngine.model.TimeoutException;
import it.eltavan.ppe.algoritmi.sessioniImpl.SessionePickingAbstract;
import it.eltavan.ppe.algoritmi.sessioniImpl.SessionePickingFactory;
import it.eltavan.ppe.gestori.GestoreErrori14;
import it.eltavan.ppe.gestori.GestoreVincoli14;
import it.eltavan.ppe.gestori.factory.GestoreVincoliFactory;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestorePortafogliModelloAssetClassAbstract;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;
import it.eltavan.ppe.supplierImpl.GestoreProdottiPPE14;
import it.eltavan.ppe.supplierImpl.SupplierPPE14;
import it.eltavan.utility.NullLogger;
import it.eltavan.utility.engines.EngineDateUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.dataObject.Testata;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.ItemVincolo;
import eltavan.riskEngine.ppe.model.PortafoglioModelloPPE;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Richiesta55;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.model.TitoloPosizioniCritiche;
import eltavan.riskEngine.ppe.model.Vincolo;
import eltavan.riskEngine.ppe.model.VincoloEsteso;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.utility.RiskEngineException;

/**
 * Extends AlgoritmoPicking9, replacing the optimizer choice, the kept-portfolio construction and
 * the preliminary checks.
 */
public class AlgoritmoPicking14 extends AlgoritmoPicking9 {

    @Override
    public boolean eseguiPicking(Messaggio messaggio, long inizio) throws RiskEngineException {
        // Error code handed to the error manager when the optimizer raises TimeoutException.
        String timeoutMessage = "38";

        Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
        SessionePickingType sessionePicking = richiesta51.getSessionePicking();

        PickingEngineInterface optimizer;
        String algoritmo = PPEVariablesI.pickingquadratico_algoritmo.getValue();
        // Only the value "uryasev", in any letter case, selects PickingAssetAllocation14; any
        // other value, null included, selects PickingQuadratico and is passed to it unchanged as
        // the optimisation type.
        if ("uryasev".equalsIgnoreCase(algoritmo)) {
            optimizer = new PickingAssetAllocation14();
        } else {
            optimizer = new PickingQuadratico();
            ((PickingQuadratico) optimizer).setTipoOttimizzazione(algoritmo);
        }

        try {
            // The optimizer works on the session built in eseguiPrePicking, whose response status
            // is then logged below.
            optimizer.ottimizza(sessionePicking);

        } catch (TimeoutException e) {
            // The timeout is logged and reported through the error manager with the code above,
            // not rethrown here.
            NullLogger.getLogger("").debug(e);
            GestoreErroriAbstract.getInstance().generaEccezione(timeoutMessage);
        }

        // The elapsed time is measured from the start value that eseguiPrePicking returned.
        LOGGER.debug("\t  FINE OTTIMIZZAZIONE DI PORTAFOGLIO: " + messaggio.getTestata().getInfo2() + " CON STATUS: "
                + sessionePicking.getRisposta().getStatus().toString() + " IN: " + (System.currentTimeMillis() - inizio));

        richiesta51.setSessionePicking(sessionePicking);

        // Returns true whenever execution reaches this point; failures surface only as exceptions.
        return true;
    }

    // percentuali minime e massime dei vincoli in euro su un singolo ISIN, rispetto all'importo investibile
    private void determinaPercManVincRic(Richiesta51 richiesta51) {
        // Only constraints of type NEW, unit EURO, with exactly one item whose attribute is ISIN
        // are used. Every list entry must be a VincoloEsteso or the cast fails.
        List<Vincolo> listaVincoli = richiesta51.getVincoli();
        ListIterator<Vincolo> vincoliIterator = listaVincoli.listIterator();
        while (vincoliIterator.hasNext()) {
            VincoloEsteso v = (VincoloEsteso) vincoliIterator.next();

            if ("NEW".equalsIgnoreCase(v.getTipo())
                    && "EURO".equalsIgnoreCase(v.getUnita())
                    && v.getItems().size() == 1 && "ISIN".equalsIgnoreCase(v.getItems().get(0).getAttributo())) {
                String codice = v.getItems().get(0).getValore();
                if (codice != null && !"".equalsIgnoreCase(codice)) {
                    // Bounds become fractions of the investible amount, e.g. min 5000 and max
                    // 20000 with an amount of 100000 give 0.05 and 0.2. A later constraint on the
                    // same code overwrites an earlier one, and a zero amount gives infinite or NaN
                    // fractions.
                    double minp = v.getMin() / richiesta51.getParametriPicking().getImportoInvestibile();
                    double maxp = v.getMax() / richiesta51.getParametriPicking().getImportoInvestibile();
                    richiesta51.getPercVincTitRicMap().put(codice, minp);
                    richiesta51.getPercMaxVincTitRicMap().put(codice, maxp);
                }
            }
        }
    }

    @Override
    public long eseguiPrePicking(Messaggio messaggio) throws RiskEngineException {
        // The start time is returned so the caller can pass it to eseguiPicking for the
        // elapsed-time log.
        long inizio = System.currentTimeMillis();
        Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();

        // The catalogue is loaded into both the product manager and the suitability manager, and
        // only when it is present and non-empty.
        if ((richiesta51.getCatalogoPreferenziale() != null) && (!(richiesta51.getCatalogoPreferenziale().isEmpty()))) {
            GestoreProdottiPPEAbstract.getInstance().loadCatalogoPreferenziale(richiesta51.getCatalogoPreferenziale());
            GestoreSuitability.getInstance().loadCatalogoPreferenziale(richiesta51.getCatalogoPreferenziale());
        }

        // Beyond returning the kept portfolio, this call fills the constraint and holding
        // percentage maps, the operation count, the model portfolio, the critical-position map and
        // the exclusion list.
        PtfIsr ptfMantengo = getPtfMantengo(richiesta51);
        richiesta51.setPtfMantengo(ptfMantengo);

        // Computed after getPtfMantengo, so the value includes the positions it added.
        double ctvMantengo = GestorePortafogliSE.getCtvPtf(ptfMantengo);
        richiesta51.setCtvMantengo(ctvMantengo);
        richiesta51.setCtvOld(GestorePortafogliSE.getCtvPtf(richiesta51.getPtfInEssere()));
        richiesta51.setImportoInvestibileOriginale(richiesta51.getParametriPicking().getImportoInvestibile());

        // The relaxed kept value is computed only when this flag is on, and the constraint manager
        // must be a GestoreVincoli14.
        if (PPEVariablesI.CALCOLO_MANTENGO_RELAXED.booleanValue()) {
            richiesta51.setCtvMantengoRelaxed(((GestoreVincoli14) GestoreVincoliFactory.getInstance().getGestoreVincoliImpl()).calcolaCtvManRel(richiesta51));
        }

        Strategia strategiaEffettiva = richiesta51.getStrategiaEffettiva();
        if (strategiaEffettiva != null) {
            // The request receives its own copy of the strategy instead of the original object.
            Strategia strategiaPerRichiesta = strategiaEffettiva.cloneMe();
            richiesta51.setStrategiaEffettiva(strategiaPerRichiesta);
        }
        //controlli preliminari
        eseguiControlliPreliminari(richiesta51);

        // The session is created after the checks and is initialised from the whole message.
        SessionePickingAbstract sp = SessionePickingFactory.getInstance().getSessionePickingImpl();
        sp.initS(messaggio);
        richiesta51.setSessionePicking(sp);

        return inizio;
    }

    @Override
    protected PtfIsr getPtfMantengo(Richiesta51 richiesta51) throws RiskEngineException {
        PtfIsr orig = richiesta51.getPtfInEssere();
        PtfIsr delta = richiesta51.getPtfInEssereDelta();
        // The base kept portfolio comes from the held portfolio and its delta. titMan collects the
        // codes already kept, so later steps can tell kept from not-kept holdings.
        PtfIsr ptfMantengo = Richiesta51.getPtfMantengo(orig, delta);
        Set<String> titMan = new HashSet<String>();

        for (Object o : ptfMantengo.getSaldi()) {
            SaldoSuitability s = (SaldoSuitability) o;
            titMan.add(s.getCodiceCompleto());
        }

        // Must precede the loop below and detOpImp, because both read percVincTitRicMap, which
        // this call fills.
        determinaPercManVincRic(richiesta51);
        detOpImp(richiesta51, orig, delta);
        double ii = richiesta51.getParametriPicking().getImportoInvestibile();

        // Today's date as an integer, used for the 30-day maturity window.
        int td = EngineDateUtils.dateToInt(new Date());
        for (Object oSaldoOrig : orig.getSaldi()) {
            SaldoSuitability saldoOrig = (SaldoSuitability) oSaldoOrig;
            // Each held position's value as a fraction of the investible amount, e.g. 25000 of
            // 100000 gives 0.25.
            richiesta51.getPercOrigMap().put(saldoOrig.getCodiceCompleto(), saldoOrig.getCtv() / ii);
        }

        for (Object oSaldoDelta : delta.getSaldi()) {
            SaldoSuitability saldoDelta = (SaldoSuitability) oSaldoDelta;

            String codiceCompleto = saldoDelta.getCodiceCompleto();
            Double percVinc = richiesta51.getPercVincTitRicMap().get(codiceCompleto);
            // Only delta entries whose value is NaN are considered for keeping; entries with no
            // product parameters are skipped.
            if (Double.isNaN(saldoDelta.getCtv())) {
                GestoreProdottiPPE14 gpPPE = (GestoreProdottiPPE14) GestoreProdottiPPEAbstract.getInstance();
                ParametriProdotto pp = gpPPE.getParametriProdotto(codiceCompleto);
                if (pp != null) {
                    String ds = pp.getValore("DATA_SCADENZA");
                    boolean ins;
                    if (ds != null && !"".equalsIgnoreCase(ds)) {
                        // Near maturity when DATA_SCADENZA is on or before today plus 30 days. The
                        // value must be a parseable integer in the same form dateToInt produces,
                        // or Integer.valueOf throws.
                        ins = Integer.valueOf(ds).intValue() <= EngineDateUtils.aggiungiGiorni(td, 30);
                    } else {
                        ins = false;
                    }
                    // Illiquid, whitelisted or near-maturity products are kept only when a
                    // single-ISIN constraint percentage exists; the matching original position is
                    // added to titMan and the kept portfolio.
                    if (pp.isIlliquido("ILLIQUIDO", "1") || pp.isSelectable("ISWHITELIST", "1") || ins) {
                        for (Object oSaldoOrig : orig.getSaldi()) {
                            SaldoSuitability saldoOrig = (SaldoSuitability) oSaldoOrig;
                            SaldoSuitability saldoOrigN = (SaldoSuitability) saldoOrig.clone();
                            if (saldoOrig.getCodiceCompleto().equalsIgnoreCase(saldoDelta.getCodiceCompleto())) {
                                if (percVinc != null) {
                                    saldoOrigN.setCtv(Math.min(saldoOrigN.getCtv(), percVinc.doubleValue() * ii));
                                    titMan.add(codiceCompleto);
                                    ptfMantengo.add(saldoOrig);
                                }
                            }
                        }
                    } else if (percVinc != null) {
                        for (Object oSaldoOrig : orig.getSaldi()) {
                            SaldoSuitability saldoOrig = (SaldoSuitability) ((SaldoSuitability) oSaldoOrig).clone();
                            if (saldoOrig.getCodiceCompleto().equalsIgnoreCase(saldoDelta.getCodiceCompleto())) {
                                saldoOrig.setCtv(Math.min(saldoOrig.getCtv(), percVinc.doubleValue() * ii));
                                if (saldoOrig.getCtv() > 0.0) {
                                    titMan.add(codiceCompleto);
                                    ptfMantengo.add(saldoOrig);
                                }
                            }
                        }
                    }
                }

            }
        }

        // Adds critical positions to the same kept portfolio and titMan is used to skip already
        // kept codes.
        detCheckInfCr(richiesta51, ptfMantengo, titMan);
        return ptfMantengo;
    }

    /**
     * Counts the operations the request implies and stores the count as opImp. The delta and held
     * lists are read by the same index i, so they must list the same securities in the same order
     * and the held list must be at least as long.
     */
    private void detOpImp(Richiesta51 richiesta51, PtfIsr orig, PtfIsr delta) {
        int op = 0;
        double ii = richiesta51.getParametriPicking().getImportoInvestibile();
        for (int i = 0; i < delta.getSaldi().size(); i++) {
            SaldoSuitability sD = (SaldoSuitability) delta.getSaldi().get(i);
            String codComp = sD.getCodiceCompleto();
            double ctvD = sD.getCtv();
            Double minVp = richiesta51.getPercVincTitRicMap().get(codComp);

            if (Double.isNaN(ctvD)) {
                // A NaN delta with a constraint percentage counts as an operation only when that
                // percentage is not exactly equal to the held fraction, e.g. 0.05 against
                // 5000/100000 = 0.05 is not counted.
                if (minVp != null) {
                    SaldoSuitability sO = (SaldoSuitability) orig.getSaldi().get(i);
                    double ctvOp = sO.getCtv() / ii;
                    if (Double.compare(minVp.doubleValue(), ctvOp) != 0) {
                        op++;
                    }
                }
            } else if (Double.compare(Math.abs(ctvD), 0.0D) != 0) {
                op++;
            }
        }
        richiesta51.setOpImp(op);
    }

    private boolean checkInfCr() {
        return PPEVariablesI.ATTIVA_CONTROLLO_INFO_CRITICHE.booleanValue();
    }

    private void detCheckInfCr(Richiesta51 richiesta51, PtfIsr ptf, Set<String> titMan) throws RiskEngineException {
        // The model portfolio must exist; when it is null error code 09 is raised and a
        // RiskEngineException is thrown.
        PortafoglioModelloPPE ptfModello = GestorePortafogliModelloAssetClassAbstract.getInstance().caricaPortafogliModelloAssetClass(richiesta51);
        if (ptfModello == null) {
            GestoreErroriAbstract.getInstance().generaEccezione("09");
            throw new RiskEngineException(null);
        }
        if (ptfModello.getAssetAllocationItem() == null) {
            GestoreErroriAbstract.getInstance().generaEccezione("09");
        }
        if (ptfModello.getAssetAllocationItem().isEmpty()) {
            GestoreErroriAbstract.getInstance().generaEccezione("09");
        }
        // Stored before inspPC, because dPC copies it into the secondary request.
        richiesta51.setPtfModello(ptfModello);

        boolean check = checkInfCr();
        // Returns an empty map when the critical-information flag is off, so no holding is added
        // below.
        HashMap<String, Double> tManPC = inspPC(richiesta51);

        GestoreProdottiPPE14 gpPPE = (GestoreProdottiPPE14) GestoreProdottiPPEAbstract.getInstance();

        // Walks the held portfolio, not the kept one. A not-kept blacklisted product is excluded
        // using catalogue code plus risk code; otherwise, with the flag on, a not-kept product
        // with a positive critical value is kept at min(ctv, value), e.g. min(12000, 8000) = 8000,
        // and recorded in tManPC.
        for (Object oS : richiesta51.getPtfInEssere().getSaldi()) {
            SaldoSuitability s = (SaldoSuitability) oS;
            String codiceCompleto = s.getCodiceCompleto();
            ParametriProdotto pp = gpPPE.getParametriProdotto(codiceCompleto);

            if (pp != null) {
                boolean man = titMan.contains(codiceCompleto);
                // The map is keyed by the security code returned in the type 55 response, so it
                // must match codiceCompleto to be found.
                Double m = tManPC.get(codiceCompleto);
                boolean manPc = (m != null) && (m.doubleValue() > 0.0D);
                if ((!man) && (pp.isSelectable("ISBLACKLIST", "1"))) {
                    richiesta51.getTitoliConVincoloEsclusioneDaPtfInEssere().add(s.getCodiceCatalogo() + s.getCodiceRischio());
                } else if (check && !man && manPc) {
                    SaldoSuitability sm = (SaldoSuitability) s.clone();
                    double mf = Math.min(sm.getCtv(), m.doubleValue());
                    richiesta51.gettManPC().put(codiceCompleto, new Double(mf));
                    sm.setCtv(mf);
                    ptf.add(sm);
                }
            }
        }
    }

    private HashMap<String, Double> inspPC(Richiesta51 richiesta51) throws RiskEngineException {
        HashMap<String, Double> tManPC = new HashMap<String, Double>();

        if (checkInfCr()) {
            Messaggio messaggio = dPC(richiesta51);

            // The secondary request is processed synchronously and the critical positions are read
            // back from the same message.
            SupplierPPE14 supp = new SupplierPPE14();
            supp.processRequest(messaggio);

            Richiesta55 reqPC = (Richiesta55) messaggio.getRichiesta();
            for (Iterator i = reqPC.getPortafoglioPosizioniCritiche().iterator(); i.hasNext();) {
                TitoloPosizioniCritiche t = (TitoloPosizioniCritiche) i.next();
                for (Iterator<TitoloPosizioniCritiche.Attributo> j = t.getListaAttributi().iterator(); j.hasNext();) {
                    TitoloPosizioniCritiche.Attributo item = j.next();
                    String att = item.getCodiceAttributo();
                    String val = item.getValoreAttributo();
                    // Only the first attribute whose code matches FLAG_VENDITA, in any case, with
                    // a value that is not null, empty or "-1" is used. The value must parse as a
                    // double, and a repeated security overwrites the earlier entry.
                    if (PPEVariablesI.FLAG_VENDITA.getValue().equalsIgnoreCase(att)
                            && (val != null) && (!"".equalsIgnoreCase(val)) && (!"-1".equalsIgnoreCase(val))) {
                        tManPC.put(t.getCodiceTitolo(), new Double(Double.valueOf(val).doubleValue()));
                        break;
                    }
                }
            }
        }
        return tManPC;
    }

    private Messaggio dPC(Richiesta51 richiesta51) {
        // Builds a type 55 request with client "PC", carrying over the picking and MiFID
        // parameters, the held, delta and sum portfolios, the model portfolio and the constraints
        // from the current request.
        Messaggio messaggio = new Messaggio();
        Testata testata = new Testata();
        testata.setCliente("PC");
        testata.setTipoRichiesta(Integer.valueOf(55));
        messaggio.setTestata(testata);
        Richiesta55 richiesta55 = new Richiesta55();
        richiesta55.setParametriPicking(richiesta51.getParametriPicking());
        richiesta55.setParametriMifid(richiesta51.getParametriMifid());
        richiesta55.setPtfInEssere(richiesta51.getPtfInEssere());
        richiesta55.setPtfInEssereDelta(richiesta51.getPtfInEssereDelta());
        richiesta55.setPtfInEssereSomma(richiesta51.getPtfInEssereSomma());
        richiesta55.setPtfModello(richiesta51.getPtfModello());
        richiesta55.setVincoli(richiesta51.getVincoli());
        messaggio.setRichiesta(richiesta55);
        return messaggio;
    }

    @Override
    protected void eseguiControlliPreliminari(Richiesta51 richiesta51) throws RiskEngineException {
        // Runs after the kept portfolio and its value are stored, so the kept-value and coverage
        // checks see them.
        checkEsistenzaModelloServizio(richiesta51);
        checkTitoliInCatalogo(richiesta51);
        checkConsistenzaOperazioniChiamata(richiesta51);
        checkConsistenzaParametriMifid(richiesta51);
        checkCtvMantengo(richiesta51);
        checkComperturaMantengo(richiesta51);
    }

    @Override
    protected void checkTitoliInCatalogo(Richiesta51 richiesta51) throws RiskEngineException {
        for (Object saldoObject : richiesta51.getPtfInEssere().getSaldi()) {
            SaldoSuitability saldo = (SaldoSuitability) saldoObject;
            // Products are looked up by catalogue code, while error 16 reports the full code of
            // each missing position.
            String codiceCompleto = saldo.getCodiceCatalogo();
            if (GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(codiceCompleto) == null) {
                LOGGER.debug("Titolo non in catalogo in ptf in essere: " + codiceCompleto);
                GestoreErrori14 ge14 = (GestoreErrori14) GestoreErroriAbstract.getInstance();
                ge14.generaEccezione("16", saldo.getCodiceCompleto());
            }
        }
    }
}
