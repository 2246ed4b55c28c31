/*
 * Builds the linear constraints (VincoloPPE) that the picking optimiser works with, and checks
 * them once a solution exists. Each constraint has a type code, a comparison code (0 '=', 1 '<', 2
 * '>' per the inline comments), a limit and a coefficient vector indexed by security position. The
 * positions come from the p2t or mappaTitoli2Posizioni maps. Limits come from credit, market-CVaR
 * and liquidity risk, asset-class containment, explicit request and strategy constraints,
 * concentration thresholds and liquidity horizons, and most builders append to the caller's list.
 * Richiesta51 is the shared state: it carries the portfolios, threshold flags, the mvPtfO min/max
 * map and the InfoVincolo sets that mnginfov fills and then checks.
 */
package it.eltavan.ppe.gestori;

import it.eltavan.paaengine.logic.GestoreMappatura;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.paaengine.pickingEngine.model.VincoloType;
import it.eltavan.ppe.algoritmi.sessioniImpl.SessionePickingAbstract;
import it.eltavan.ppe.gestori.model.GestoreCodiciTitoloAbstract;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestoreMigliorativeAbstract;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;
import it.eltavan.ppe.gestori.model.GestoreVincoliAbstract;
import it.eltavan.utility.CodeUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.isr.supplier.GestoreIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.configurazione.Parameters;
import eltavan.riskEngine.ppe.model.AssetAllocation;
import eltavan.riskEngine.ppe.model.AssetAllocationItem;
import eltavan.riskEngine.ppe.model.InfoAssetClass;
import eltavan.riskEngine.ppe.model.InfoMappaturaPTF;
import eltavan.riskEngine.ppe.model.InfoVincolo;
import eltavan.riskEngine.ppe.model.ItemVincolo;
import eltavan.riskEngine.ppe.model.ParametriSessionePicking;
import eltavan.riskEngine.ppe.model.PortafoglioModelloPPE;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.model.TitoloPPE13;
import eltavan.riskEngine.ppe.model.Vincolo;
import eltavan.riskEngine.ppe.model.VincoloEsteso;
import eltavan.riskEngine.ppe.model.VincoloPPE;
import eltavan.riskEngine.ppe.supplier.ClientePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestorePPE;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.ppe.supplier.SupplierPPE;
import eltavan.riskEngine.rischio.Titolo;
import eltavan.riskEngine.rischio.supplier.GestoreRischio;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.ComplessitaTitoloI;
import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriSuitabilityI;
import eltavan.riskEngine.suitabilityEngine.model.governance.ProfiloTolleranzaI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo13;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.SogliaConcentrazioneKey;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.ControlloSuitabilityFactory;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloRischioConcentrazione13;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloRischioConcentrazioneComplessi13;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.riskEngine.var.supplier.SupplierVar;
import eltavan.utility.RiskEngineException;

/**
 * Gets the shared constraint plumbing from GestoreVincoliAbstract, including
 * areAllElementsZeroEqual, which is used before explicit constraints are accepted.
 */
public class GestoreVincoli13 extends GestoreVincoliAbstract implements Parameters {

    private static final Logger LOGGER = Logger.getLogger(GestoreVincoli13.class);

    /**
     * Credit-risk constraint: the limit starts from the session parameter and is recomputed from
     * the current portfolio only when the request is outside its credit threshold.
     */
    @Override
    public void lvc(Richiesta51 richiesta51, List<VincoloPPE> listaVincoli, ParametriSessionePicking parametri, Map<Integer, TitoloType> p2t) {
        double s = parametri.getRischioCredito();
        // The risk measures must be computed and the portfolio processed before the aggregated
        // measures are read, because the UL1y percentage comes from that aggregation.
        if (!richiesta51.isInSogliaRC()) {
            PtfIsr ptf = richiesta51.getPtfInEssere();
            ptf.calcolaMisureRischio(richiesta51.getParametriCalcolo());
            ((SupplierPPE) richiesta51.getSupplier()).processaPtf(ptf, richiesta51.getParametriCalcolo(), richiesta51
                    .getTipologiaRaggruppamento());

            s = ptf.getMisureIsrAggregazione().getUl1y_perc();
            // Writes the recomputed limit back into the session parameters, so later steps that
            // read getRischioCredito see the portfolio-based value rather than the original one.
            parametri.setRischioCredito(s);
        }
        VincoloPPE vincoloPPE = new VincoloPPE();
        // vincolo di rischio credito
        vincoloPPE.setTipoVincolo(3);
        // <
        vincoloPPE.setTipoConfronto(1);
        vincoloPPE.setLimite(s);

        // Each coefficient is the position's unexpected loss, so the solver's weighted sum is the
        // portfolio unexpected loss compared against s.
        double[] valori = calcolaValoriVincoloCredito(p2t);
        vincoloPPE.setValori(valori);
    }

    /**
     * Assembles a TitoloPPE13 from two sources: expected loss, unexpected loss and liquidity risk
     * come from the balance's ISR measures, and CVaR comes from the risk engine's Titolo under
     * default parameters. Any measure that cannot be obtained stays 0.0.
     */
    public TitoloPPE createTitoloPPE(Richiesta51 richiesta51, SaldoSuitability saldo, int indiceOrizzonteTemporale, String codiceCompleto, double percMinAllocazione, ParametriProdotto pp) {
        double cVar = 0.0;
        double expectedLoss = 0.0;
        double unexpectedLoss = 0.0;
        double rischioLiquidita = 0.0;

        if (saldo != null) {
            // Measures are computed lazily and only when a request is available. With a null
            // request and no cached measures, the three ISR-based risks stay at 0.0.
            if (richiesta51 != null && saldo.getMisureIsrSaldo() == null) {
                saldo.calcolaMisureIsr(richiesta51.getParametriCalcolo());
            }
            if (saldo.getMisureIsrSaldo() != null) {
                expectedLoss = ClientePPEUtils.getExpectedLoss(saldo);
                unexpectedLoss = saldo.getMisureIsrSaldo().getUl1y_perc();
                rischioLiquidita = saldo.getMisureIsrSaldo().getRischioLiquidita();
            }
        }

        // The complete code is mapped to an ISIN before lookup. An unknown security leaves cVar at
        // 0.0.
        Titolo titolo = GestoreRischio.getInstance().getTitolo(GestoreTitoli.getInstance().getIsin(codiceCompleto));
        if (titolo != null) {
            titolo.calcolaMisureRischio(GestoreRischio.getInstance().getParametriCalcoloDefault());
            // getCVarp is divided by 100 to turn a percentage into a fraction, for example 12.5
            // becomes 0.125, on the same scale as the weights.
            cVar = titolo.getMisure().getCVarp() / 100.0;
        }

        TitoloPPE titoloPPE = new TitoloPPE13(codiceCompleto, indiceOrizzonteTemporale, percMinAllocazione, 0, expectedLoss, unexpectedLoss, cVar, rischioLiquidita, pp);
        // The object must be initialised here, before it reaches the solver; callers receive it
        // ready to use.
        titoloPPE.initTitoloPPE();
        return titoloPPE;
    }

    /**
     * Asset-class containment constraints run only when the LOAD_VAC switch is on and the
     * effective strategy names at least one containment asset class. The steps chain like this:
     * per-class info, then a limit per contained class, then per-security class weights, then
     * positions, and finally one '<' constraint per eligible class.
     */
    @Override
    public void lvac(Richiesta51 richiesta51, List<VincoloPPE> listaVincoli, ParametriSessionePicking parametri, Map<Integer, TitoloType> p2t) {
        Strategia strategia = richiesta51.getStrategiaEffettiva();

        Set<String> setContAC = strategia.getSetContenimentoAC();
        if (PPEVariablesI.LOAD_VAC.booleanValue() && setContAC != null && !setContAC.isEmpty()) {
            // Costruisco mappa di InfoAssetClass
            Map<String, InfoAssetClass> iacMap = detPtfMiglVincAC(richiesta51);

            // calcolo i limiti sul peso ptf per ciascuno dei contenimenti (tc =
            // '<')
            Map<String, Double> lvac = detLimVincAC(setContAC, iacMap);

            // creo map < isin, map<ac, peso> >
            Map<String, Map<String, Double>> mact = detMapACt(p2t);

            // determino posizione dei titoli
            Map<String, Integer> posTit = detPosTit(p2t);

            // costruisco e carico la lista dei vincoli
            listaVincoli.addAll(detVincAC(mact, posTit, lvac));
        }
    }

    /**
     * Maps the three portfolios (current, kept and model) through InfoMappaturaPTF, initialising
     * each before use, and keys the resulting InfoAssetClass objects by class code. A null list
     * yields an empty map, so detLimVincAC skips every class and lvac adds nothing.
     */
    private Map<String, InfoAssetClass> detPtfMiglVincAC(Richiesta51 richiesta51) {
        // Richiedo in richiesta51 il ptfInEssere, ptfModello e il ptfMantengo
        PtfIsr ptfMantengoMigliorativaAderenza = richiesta51.getPtfMantengo();
        PortafoglioModelloPPE portafoglioModelloPreMigliorativaAderenza = richiesta51.getPtfModello();
        PtfIsr ptfInEssere = richiesta51.getPtfInEssere();
        // Genero il InfoMappaturaPTF e richiamo il suo init
        InfoMappaturaPTF infoMappaturaPtfInEssere = new InfoMappaturaPTF(richiesta51, ptfInEssere);
        infoMappaturaPtfInEssere.initInfoMappaturaPTF();
        // Genero il InfoMappaturaPTF e richiamo il suo init
        InfoMappaturaPTF infoMappaturaPtfMantengoMigliorativaAderenza = new InfoMappaturaPTF(richiesta51, ptfMantengoMigliorativaAderenza);
        infoMappaturaPtfMantengoMigliorativaAderenza.initInfoMappaturaPTF();
        // Genero il InfoMappaturaPTF e richiamo il suo init
        InfoMappaturaPTF infoMappaturaPortafoglioModelloPreMigliorativaAderenza = new InfoMappaturaPTF(richiesta51, portafoglioModelloPreMigliorativaAderenza);
        infoMappaturaPortafoglioModelloPreMigliorativaAderenza.initInfoMappaturaPTF();
        // Determino per ogni AC il relativo InfoAssetClass, con la definizione
        // per ogni AC di tutti i pesi e campi
        List<InfoAssetClass> liac = determinaInfoAssetClass(richiesta51, infoMappaturaPortafoglioModelloPreMigliorativaAderenza, infoMappaturaPtfInEssere, infoMappaturaPtfMantengoMigliorativaAderenza);
        // Dalla lista degli InfoAssetClass genero la mappa
        Map<String, InfoAssetClass> iacMap = new HashMap<String, InfoAssetClass>();
        if (liac != null) {
            // If two entries share a class code, the later one overwrites the earlier in the map.
            Iterator iterator = liac.iterator();
            while (iterator.hasNext()) {
                InfoAssetClass infoAssetClass = (InfoAssetClass) iterator.next();
                iacMap.put(infoAssetClass.getCodiceAC(), infoAssetClass);
            }
        }
        return iacMap;
    }

    /**
     * Two passes are needed. The first builds each class's info and sums three totals over all
     * classes; the second hands those totals back to every class before it computes its
     * improvement-adherence weight. The result is an empty list when any mapping or the model
     * allocation is missing, and null when both free-space totals are exactly zero.
     */
    private List<InfoAssetClass> determinaInfoAssetClass( //
            Richiesta51 richiesta51, //
            InfoMappaturaPTF infoMappaturaPtfModello, //
            InfoMappaturaPTF infoMappaturaPtfInEssere, //
            InfoMappaturaPTF infoMappaturaPtfMantengo //
    ) {
        // Dichiaro List<InfoAssetClass>
        List<InfoAssetClass> listaInfoAssetClass = new ArrayList<InfoAssetClass>();
        // Se gli info sono != null
        // Richiedo al InfoMappaturaPTF modello la AssetAllocation, richiedo la
        // lista di AAI
        if (infoMappaturaPtfModello != null && //
                infoMappaturaPtfInEssere != null && //
                infoMappaturaPtfMantengo != null) {
            // Only asset classes present in the model portfolio's allocation are examined; classes
            // held only in the other portfolios get no InfoAssetClass.
            AssetAllocation aa = infoMappaturaPtfModello.getMappatura();
            // Se la AssetAllocation e la List AAI sono != null
            if (aa != null && aa.getAssetAllocationItems() != null) {
                // Itero per ogni AAI per determinare l'ac e generare il relativo InfoAssetClass
                List<AssetAllocationItem> listAssetAllocationItem = aa.getAssetAllocationItems();
                ListIterator<AssetAllocationItem> listAssetAllocationItemIterator = listAssetAllocationItem.listIterator();
                // creo una variabile per memorizzare l'eccesso totale di mantengo rispetto al ptf modello
                double eccessoTotaleAC = 0.0;
                double spazioLiberoACinMantengoNonInEccesso = 0.0;
                double spazioLiberoACnonInMantengoInPtfModello = 0.0;
                while (listAssetAllocationItemIterator.hasNext()) {
                    // Genero l'InfoAssetClass e richiamo l'init
                    AssetAllocationItem aai = listAssetAllocationItemIterator.next();
                    String codiceAC = aai.getCodice();
                    InfoAssetClass infoAssetClass = new InfoAssetClass( //
                            richiesta51, //
                            codiceAC, //
                            infoMappaturaPtfModello, //
                            infoMappaturaPtfInEssere, //
                            infoMappaturaPtfMantengo //
                    );
                    infoAssetClass.initInfoAssetClass();
                    // determino l'eccesso totale di mantengo rispetto al modello
                    eccessoTotaleAC += Math.max(0.0, infoAssetClass.getPercMantengoAC() - infoAssetClass.getPercPtfModelloAC());
                    // Free space is split by whether the class is in the kept portfolio. A class
                    // absent from the model portfolio adds to neither total.
                    if (!infoAssetClass.isAssetClassInMantengo() && infoAssetClass.isAssetClassInPtfModello()) {
                        spazioLiberoACnonInMantengoInPtfModello += infoAssetClass.getSpazioLiberoAC();
                    } else if (infoAssetClass.isAssetClassInMantengo() && infoAssetClass.isAssetClassInPtfModello()) {
                        spazioLiberoACinMantengoNonInEccesso += infoAssetClass.getSpazioLiberoAC();
                    }
                    // Aggiungo al InfoAssetClass alla lista
                    listaInfoAssetClass.add(infoAssetClass);
                }
                // Verifico che gli spazi liberi non siano entrambi 0, altrimenti ritorno null
                if (spazioLiberoACinMantengoNonInEccesso == 0.0 && spazioLiberoACnonInMantengoInPtfModello == 0.0) {
                    LOGGER.debug("Spazio libero AC in mantengo non In eccesso = 0");
                    LOGGER.debug("Spazio libero AC non in mantengo in ptf modello = 0");
                    return null;
                }
                // Itero di nuovo per ogni InfoAssetClass
                ListIterator<InfoAssetClass> listaInfoAssetClassIterator = listaInfoAssetClass.listIterator();
                // This second pass cannot be merged into the first, because the totals are final
                // only once every class has been visited.
                while (listaInfoAssetClassIterator.hasNext()) {
                    InfoAssetClass infoAssetClass = listaInfoAssetClassIterator.next();
                    // setto eccessoTotaleAC, che e' la sommatoria degli eccessi di mantengo rispetto al modello
                    infoAssetClass.setEccessoTotaleAC(eccessoTotaleAC);
                    infoAssetClass.setSpazioLiberoACinMantengoNonInEccesso(spazioLiberoACinMantengoNonInEccesso);
                    infoAssetClass.setSpazioLiberoACnonInMantengoInPtfModello(spazioLiberoACnonInMantengoInPtfModello);
                    // determino i pesi MA
                    infoAssetClass.determinaPesoMigliorativaAderenza();
                }
            }
        }
        return listaInfoAssetClass;
    }

    // segue restuisce una map < ISIN, map< AC, PESO> >
    private Map<String, Map<String, Double>> detMapACt(Map<Integer, TitoloType> p2t) {
        Map<String, Map<String, Double>> mact = new HashMap<String, Map<String, Double>>();
        Iterator iterator = p2t.values().iterator();
        while (iterator.hasNext()) {
            TitoloType t = (TitoloType) iterator.next();
            String codice = t.getCodice();
            String codMap = GestoreTitoli.getInstance().getCodiceMappatura(codice);
            it.eltavan.paaengine.model.impl.AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(codMap, false);
            if (aa == null) {
                continue;
            }
            Iterator iter = aa.getAssetAllocationItem().iterator();
            while (iter.hasNext()) {
                it.eltavan.paaengine.model.impl.AssetAllocationItem aaiPAA = (it.eltavan.paaengine.model.impl.AssetAllocationItem) iter.next();
                Map<String, Double> mac = mact.get(codice);
                if (mac != null) {
                    mac.put(aaiPAA.getCodice(), aaiPAA.getPeso());
                } else {
                    mac = new HashMap<String, Double>();
                    mac.put(aaiPAA.getCodice(), aaiPAA.getPeso());
                    mact.put(codice, mac);
                }
            }
        }
        return mact;
    }

    /**
     * True when at least one security carries a strictly positive weight in the class. Zero or
     * absent weights do not count.
     */
    private boolean isACinTit(String ac, Map<String, Map<String, Double>> mact) {
        Iterator iterator = mact.keySet().iterator();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            Double p = mact.get(key).get(ac);
            if (p != null && p > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Type 4 '<' constraint with limit l. The coefficient vector is filled by settaVincoloAC from
     * the class weights and positions.
     */
    private VincoloPPE detVincAC(String ac, Map<String, Map<String, Double>> mact, Map<String, Integer> posTit, double l) {
        VincoloPPE v = new VincoloPPE();
        v.setTipoVincolo(4);
        v.setTipoConfronto(1);
        v.setLimite(l);
        v.settaVincoloAC(ac, mact, posTit);
        return v;
    }

    private List<VincoloPPE> detVincAC(Map<String, Map<String, Double>> mact, Map<String, Integer> posTit, Map<String, Double> lvac) {
        List<VincoloPPE> listVincAC = new ArrayList<VincoloPPE>();
        Iterator iterator = lvac.keySet().iterator();
        while (iterator.hasNext()) {
            String ac = (String) iterator.next();
            Double l = lvac.get(ac);
            // A class gets a constraint only when it has a limit below 1.0 and at least one
            // security actually exposed to it.
            if (l != null && l < 1.0 && isACinTit(ac, mact)) {
                listVincAC.add(detVincAC(ac, mact, posTit, l));
            }
        }
        return listVincAC;
    }

    /**
     * Inverts p2t into code to position. Null keys or values are skipped; if two positions share a
     * code, the one iterated last wins, in HashMap order.
     */
    private Map<String, Integer> detPosTit(Map<Integer, TitoloType> p2t) {
        Map<String, Integer> posTit = new HashMap<String, Integer>();
        Iterator iterator = p2t.keySet().iterator();
        while (iterator.hasNext()) {
            Integer key = (Integer) iterator.next();
            if (key != null) {
                TitoloType value = p2t.get(key);
                if (value != null) {
                    posTit.put(value.getCodice(), key);
                }
            }
        }
        return posTit;
    }

    /**
     * Contained classes without an InfoAssetClass get no limit. Otherwise the limit is the
     * improvement-adherence weight scaled by TOLL_VINC_AC, floored at TOLL_VINC_AC_ASS. With a
     * factor of 1.2 and a floor of 0.05, a weight of 0.20 gives max(0.05, 0.24) = 0.24.
     */
    private Map<String, Double> detLimVincAC(Set<String> setContAC, Map<String, InfoAssetClass> iacMap) {
        Map<String, Double> lvac = new HashMap<String, Double>();
        Iterator iterator = setContAC.iterator();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            InfoAssetClass iac = iacMap.get(key);
            if (iac == null) {
                continue;
            }
            lvac.put(key, Math.max(PPEVariablesI.TOLL_VINC_AC_ASS.doubleValue(), iac.getPesoMigliorativaAderenza() * PPEVariablesI.TOLL_VINC_AC.doubleValue()));
        }
        return lvac;
    }

    /**
     * Market-risk constraint (type 2, '<') over per-position CVaR. When the request is outside its
     * market-risk threshold, the limit is adjusted for positions whose minimum weight is fixed.
     * p2t values are cast to TitoloPPE, so the map must hold TitoloPPE instances.
     */
    @Override
    public void lvcvar(Richiesta51 richiesta51, List<VincoloPPE> listaVincoli, ParametriSessionePicking parametri, Map<Integer, TitoloType> p2t) {
        double s = parametri.getRischioMercato();
        if (!richiesta51.isInSogliaRM()) {
            double cVarFisso = 0.0;
            double pesiFissi = 0.0;
            double cVarMin = Double.MAX_VALUE;
            p2t.values();
            Iterator iterator = p2t.values().iterator();
            while (iterator.hasNext()) {
                TitoloPPE titoloPPE = (TitoloPPE) iterator.next();
                double min = titoloPPE.getMin();
                double max = titoloPPE.getMax();
                // A min or max of -1.0 excludes the position from the adjustment entirely.
                if (min == -1.0 || max == -1.0) {
                    continue;
                }
                cVarMin = Math.min(cVarMin, titoloPPE.getCvar());
                // Only positions with a positive minimum lock in CVaR, contributing CVaR times
                // their minimum weight.
                if (min > 0.0) {
                    cVarFisso += titoloPPE.getCvar() * min;
                    pesiFissi += min;
                }
            }
            // Fixed weights carry their own CVaR and the remaining weight keeps the original
            // limit. For example, s = 0.10 with one position at min 0.3 and CVaR 0.2 gives 0.06 +
            // 0.7 × 0.10 = 0.13.
            s = cVarFisso + (1.0 - pesiFissi) * s;
            parametri.setRischioMercato(s);
        }
        VincoloPPE vincoloPPE = new VincoloPPE();
        // vincoli sul rischio di mercato
        vincoloPPE.setTipoVincolo(2);
        // <
        vincoloPPE.setTipoConfronto(1);
        // The limit is scaled by COEFFICIENTE_CONVERSIONE_VAR, while the coefficients below stay
        // as raw CVaR values.
        vincoloPPE.setLimite(PPEVariablesI.COEFFICIENTE_CONVERSIONE_VAR * s);

        double[] valori = calcolaValoriVincoloCvar(p2t);
        vincoloPPE.setValori(valori);
        listaVincoli.add(vincoloPPE);
    }

    /**
     * Reopens the upper bound of a security in mvPtfO to 1.0 when its value in the delta portfolio
     * is not negative. The mvPtfO arrays hold [min, max], as lvptfo reads them.
     */
    @Override
    public void updMapVptfo(Richiesta51 richiesta51, String codiceCompleto) {
        PtfIsr ptfDelta = richiesta51.getPtfInEssereDelta();
        List<Saldo> saldi = ptfDelta.getSaldi();

        SaldoSuitability saldoDelta = new SaldoSuitability();
        saldoDelta.setCodice(codiceCompleto);
        // The probe balance carries only the code, so the match depends on how SaldoSuitability
        // equality is defined.
        int indexOf = saldi.indexOf(saldoDelta);
        double ctvDelta=0.0;
        // A security absent from the delta portfolio keeps ctvDelta at 0.0, which passes the >= 0
        // test below.
        if(indexOf>-1){
        	ctvDelta = ((SaldoSuitability)saldi.get(indexOf)).getCtv();
        }
             
        if ((richiesta51.getMvPtfO()).containsKey(codiceCompleto) && ctvDelta>=0){
            // The array stored in the map is changed in place; no new entry is created.
            richiesta51.getMvPtfO().get(codiceCompleto)[1] = 1.0;
        }
       
    }

    /**
     * Turns each mvPtfO entry into a single-ISIN NEW constraint in percent, with [0] as min and
     * [1] as max. Equal bounds therefore end up as one '=' constraint.
     */
    @Override
    public void lvptfo(Richiesta51 richiesta51, List<VincoloPPE> listaVincoliPPE, Map<String, Integer> mappaTitoli2Posizioni) throws RiskEngineException {
        if (!richiesta51.getMvPtfO().isEmpty()) {
            for (String codiceTitoloCompleto : richiesta51.getMvPtfO().keySet()) {
                VincoloEsteso vincolo = new VincoloEsteso();
                ItemVincolo itemVincolo = new ItemVincolo();
                itemVincolo.setAttributo("ISIN");
                itemVincolo.setValore(codiceTitoloCompleto);
                List<ItemVincolo> items = new ArrayList<ItemVincolo>();
                items.add(itemVincolo);
                vincolo.setItems(items);
                vincolo.setMin((richiesta51.getMvPtfO().get(codiceTitoloCompleto))[0]);
                vincolo.setMax((richiesta51.getMvPtfO().get(codiceTitoloCompleto))[1]);
                vincolo.setTipo("NEW");
                vincolo.setUnita("PERC");
                
                // Uses the original investable amount. For NEW constraints the kept value passed
                // as 0.0 is ignored anyway.
                caricaVincoloEsplicito(richiesta51, 0.0, listaVincoliPPE, vincolo, mappaTitoli2Posizioni, richiesta51.getImportoInvestibileOriginale(), false);
            }
        }

    }

    /**
     * Stores the same value as min and max, which caricaVincoloEsplicito later turns into one
     * equality constraint.
     */
    @Override
    public void updMapVptfo(Richiesta51 richiesta51, String codiceCompleto, double minMax) {
        double[] valori = { minMax, minMax };
        richiesta51.getMvPtfO().put(codiceCompleto, valori);
    }

    /**
     * Request-level constraints take the A coefficient path, which matches ISIN items by complete
     * code.
     */
    @Override
    public void lver(Richiesta51 richiesta51, List<VincoloPPE> listaVincoliPPE, Map<String, Integer> mappaTitoli2Posizioni) throws RiskEngineException {
        List<Vincolo> listaVincoli = richiesta51.getVincoli();
        caricaVincoliEspliciti(richiesta51, listaVincoliPPE, mappaTitoli2Posizioni, listaVincoli, false);
    }

    /**
     * Strategy constraints take the B path, which matches ISIN items by catalog code.
     */
    @Override
    public void lves(Richiesta51 richiesta51, List<VincoloPPE> listaVincoliPPE, Map<String, Integer> mappaTitoli2Posizioni) throws RiskEngineException {
        Strategia strategiaEffettiva = richiesta51.getStrategiaEffettiva();
        List<VincoloEsteso> vincoli = strategiaEffettiva.getVincoli();
        caricaVincoliEspliciti(richiesta51, listaVincoliPPE, mappaTitoli2Posizioni, vincoli, true);
    }

    /**
     * Each element is cast to VincoloEsteso and dispatched on its type. NEW is loaded against the
     * current investable amount. DELTA is rebased onto the amount not already covered by kept
     * positions. Any other type, including null, is ignored.
     */
    public void caricaVincoliEspliciti(Richiesta51 richiesta51, List<VincoloPPE> listaVincoliPPE, Map<String, Integer> mappaTitoli2Posizioni, List<? extends Vincolo> vincoli,
            boolean vincoloStrategia) throws RiskEngineException {

        for (Vincolo vincolo : vincoli) {
            String tipo = ((VincoloEsteso) vincolo).getTipo();
            if (tipo != null && tipo.equalsIgnoreCase("NEW")) {
                double importoInvestibile = richiesta51.getParametriPicking().getImportoInvestibile();
                caricaVincoloEsplicito(richiesta51, 0.0, listaVincoliPPE, (VincoloEsteso) vincolo, mappaTitoli2Posizioni, importoInvestibile, vincoloStrategia);
            } else if (tipo != null && tipo.equalsIgnoreCase("DELTA")) {

                // The amount left for new purchases, floored at zero. For example, 100,000 to
                // invest with 40,000 kept leaves 60,000.
                double importoInvestibile = Math.max(0.0, richiesta51.getParametriPicking().getImportoInvestibile() - richiesta51.getCtvMantengo());

                // A DELTA constraint with min and max both 0 excludes securities. For strategy
                // constraints this makes the B path flag every position sharing a catalog code.
                boolean vincoloEsclusione = vincolo.getMin() == 0.0 && vincolo.getMax() == 0.0;
                String unita = vincolo.getUnita();
                PtfIsr ptfMantengo = richiesta51.getPtfMantengo();
                // Coefficients are 0 or 1, which is why the loop below tests membership with ==
                // 1.0.
                double[] valori = !vincoloStrategia ? calcolaValoriDaVincoloA(vincolo.getItems(), mappaTitoli2Posizioni) //
                        : calcolaValoriDaVincoloB(vincolo.getItems(), mappaTitoli2Posizioni, vincoloEsclusione);
                double ctvMantengoSuVincolo = 0;
                for (Saldo saldo : ptfMantengo.getSaldi()) {
                    // se il titolo di mantengo é in vincolo incremento il ctvMantengoSuVincolo
                    Integer p = mappaTitoli2Posizioni.get(((SaldoSuitability) saldo).getCodiceCompleto());
                    // Kept holdings that are not among the positions, or that fall outside the
                    // constraint, add nothing.
                    if (p != null && valori[p] == 1.0) {
                        ctvMantengoSuVincolo = ctvMantengoSuVincolo + ((SaldoSuitability) saldo).getCtv();
                    }

                }
                if (unita != null && unita.equalsIgnoreCase("PERC")) {

                    double min = vincolo.getMin();
                    double max = vincolo.getMax();

                    // Converts a share of new money plus the kept value into a share of the whole
                    // amount. With 60,000 new, 100,000 total, 10,000 kept inside, min 0.1 and max
                    // 0.5, the limits become (6,000 + 10,000)/100,000 = 0.16 and (30,000 +
                    // 10,000)/100,000 = 0.40.
                    double nuovoLimiteMin = (importoInvestibile * min + ctvMantengoSuVincolo) / richiesta51.getParametriPicking().getImportoInvestibile();
                    // Only the upper limit is capped at 1; the lower limit is not.
                    double nuovoLimiteMax = Math.min((importoInvestibile * max + ctvMantengoSuVincolo) / richiesta51.getParametriPicking().getImportoInvestibile(), 1);

                    // The rescaled limits are written back into the passed constraint object
                    // itself, so it no longer holds the caller's original percentages.
                    vincolo.setMin(nuovoLimiteMin);
                    vincolo.setMax(nuovoLimiteMax);
                }
                caricaVincoloEsplicito(richiesta51, ctvMantengoSuVincolo, listaVincoliPPE, (VincoloEsteso) vincolo, mappaTitoli2Posizioni, importoInvestibile, vincoloStrategia,
                        vincoloEsclusione);
            }
        }

    }

    /**
     * Convenience form with vincoloEsclusione false, used by the NEW, mvPtfO and concentration
     * loaders.
     */
    public void caricaVincoloEsplicito(Richiesta51 richiesta51, double ctvMantengoSuVincolo, List<VincoloPPE> listaVincoliPPE, VincoloEsteso vincolo,
            Map<String, Integer> mappaTitoli2Posizioni, double importoInvestibile, boolean vincoloStrategia) throws RiskEngineException {
        caricaVincoloEsplicito(richiesta51, ctvMantengoSuVincolo, listaVincoliPPE, vincolo, mappaTitoli2Posizioni, importoInvestibile, vincoloStrategia, false);

    }

    /**
     * Produces one '=' constraint when min equals max, and otherwise a '>' min and a '<' max
     * constraint. The two share the same coefficient array, so changing one vector changes both.
     */
    public void caricaVincoloEsplicito(Richiesta51 richiesta51, double ctvMantengoSuVincolo, List<VincoloPPE> listaVincoliPPE, VincoloEsteso vincolo,
            Map<String, Integer> mappaTitoli2Posizioni, double importoInvestibile, boolean vincoloStrategia, boolean vincoloEsclusione) throws RiskEngineException {
        double[] valori = !vincoloStrategia ? calcolaValoriDaVincoloA(vincolo.getItems(), mappaTitoli2Posizioni) //
                : calcolaValoriDaVincoloB(vincolo.getItems(), mappaTitoli2Posizioni, vincoloEsclusione);

        // controllo sul solver
        if (vincolo.getMin() > 0.0 && areAllElementsZeroEqual(valori)) {
            GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.VINCOLO_INCOERENTE);
        }

        String unita = vincolo.getUnita();
        String tipo = vincolo.getTipo();

        boolean delta = tipo != null && tipo.equalsIgnoreCase("DELTA");

        // For DELTA, euro limits are measured against the original amount and include the kept
        // value; for NEW, against the given amount with no kept value.
        double ii = delta ? richiesta51.getImportoInvestibileOriginale() : importoInvestibile;
        double ctvManVinc = delta ? ctvMantengoSuVincolo : 0.0;
        int tipoVincolo;
        // Only a reiteration flag of exactly 1 gives type 1; every other value gives type 0.
        if (vincolo.getReiteraVincolo() == 1) {
            tipoVincolo = 1;
        } else {
            tipoVincolo = 0;
        }
        if (vincolo.getMin() != vincolo.getMax()) {
            VincoloPPE vincoloMin = new VincoloPPE();
            double limite = vincolo.getMin();
            if (unita != null && unita.equalsIgnoreCase("EURO")) {
                // Euro limits become fractions capped at 1. A 20,000 max with 5,000 kept over
                // 100,000 gives 0.25. An ii of 0 yields NaN or infinity here rather than an
                // exception. Percent limits pass through unchanged.
                limite = Math.min(limite + ctvManVinc, ii) / ii;
            }
            vincoloMin.setLimite(limite);
            // >
            vincoloMin.setTipoConfronto(2);
            vincoloMin.setTipoVincolo(tipoVincolo);
            vincoloMin.setValori(valori);

            listaVincoliPPE.add(vincoloMin);

            VincoloPPE vincoloMax = new VincoloPPE();
            limite = vincolo.getMax();
            if (unita != null && unita.equalsIgnoreCase("EURO")) {
                limite = Math.min(limite + ctvManVinc, ii) / ii;
            }
            vincoloMax.setLimite(limite);
            // <
            vincoloMax.setTipoConfronto(1);
            vincoloMax.setTipoVincolo(tipoVincolo);
            vincoloMax.setValori(valori);

            listaVincoliPPE.add(vincoloMax);
        } else {
            VincoloPPE vincoloEq = new VincoloPPE();
            double limite = vincolo.getMin();
            if (unita != null && unita.equalsIgnoreCase("EURO")) {
                limite = Math.min(limite + ctvManVinc, ii) / ii;
            }
            vincoloEq.setLimite(limite);
            // =
            vincoloEq.setTipoConfronto(0);
            vincoloEq.setTipoVincolo(tipoVincolo);
            vincoloEq.setValori(valori);

            listaVincoliPPE.add(vincoloEq);
        }
    }

    /**
     * Returns a 0/1 vector sized to the map, so positions must lie in 0..size-1. Items combine as
     * a union: each one can only set flags to 1. Items with a blank or null value are skipped.
     */
    public double[] calcolaValoriDaVincoloA(List<ItemVincolo> items, Map<String, Integer> mappaTitoli) {
        double[] valori = new double[mappaTitoli.size()];
        for (ItemVincolo itemVincolo : items) {
            String attributo = itemVincolo.getAttributo();
            String valore = itemVincolo.getValore();
            // CASO 0: attributo = isin e il valore != null. Aggiungo alla
            // mappa (mappaTitoli) il titolo richiesto.
            if ((attributo == null || "ISIN".equalsIgnoreCase(attributo) || attributo.trim().length() == 0) //
                    && valore != null && valore.trim().length() != 0) {
                calcolaValoriDaVincolo1a(mappaTitoli, valori, valore);

            } else if (valore != null && valore.trim().length() != 0) {
                // A plain attribute/value item goes to the single-filter path. If the attribute or
                // value contains the conjunction or disjunction marker, the whole item list is
                // evaluated as a composite condition.
                if ((attributo != null && !attributo.contains(PPEVariablesI.CONGIUNZIONE.getValue())) //
                        && !valore.contains(PPEVariablesI.CONGIUNZIONE.getValue()) //
                        && !valore.contains(PPEVariablesI.DISGIUNZIONE.getValue())) {
                    calcolaValoriDaVincolo2(mappaTitoli, valori, attributo, valore);
                } else {
                    if (attributo != null) {
                        calcolaValoriDaVincolo3(items, mappaTitoli, valori, attributo);

                    }
                }
            }
        }
        return valori;
    }

    /**
     * Every complete code resolved from the value that is among the positions is flagged. Codes
     * outside the map are ignored.
     */
    private void calcolaValoriDaVincolo1a(Map<String, Integer> mappaTitoli, double[] valori, String valore) {
        Set<String> codici = GestoreCodiciTitoloAbstract.getInstance().getCodiciCompletiFromValore(valore);
        Iterator<String> iterator = codici.iterator();
        while (iterator.hasNext()) {
            String codiceCompleto = iterator.next();
            Integer index = mappaTitoli.get(codiceCompleto);
            if (index != null) {
                valori[index.intValue()] = 1.0;
            }
        }
    }


    /**
     * Same as the three-argument form with vincoloEsclusione false.
     */
    public double[] calcolaValoriDaVincoloB(List<ItemVincolo> items, Map<String, Integer> mappaTitoli) {
        return calcolaValoriDaVincoloB(items, mappaTitoli, false);
    }

    /**
     * Differs from the A path only for ISIN items, which are matched through catalog codes,
     * optionally across every position sharing the code.
     */
    public double[] calcolaValoriDaVincoloB(List<ItemVincolo> items, Map<String, Integer> mappaTitoli, boolean vincoloEsclusione) {
        double[] valori = new double[mappaTitoli.size()];
        for (ItemVincolo itemVincolo : items) {
            String attributo = itemVincolo.getAttributo();
            String valore = itemVincolo.getValore();
            // CASO 0: attributo = isin e il valore != null. Aggiungo alla
            // mappa (mappaTitoli) il titolo richiesto.
            if ((attributo == null || "ISIN".equalsIgnoreCase(attributo) || attributo.trim().length() == 0) //
                    && valore != null && valore.trim().length() != 0) {
                calcolaValoriDaVincolo1b(mappaTitoli, valori, valore, vincoloEsclusione);

            } else if (valore != null && valore.trim().length() != 0) {
                if ((attributo != null && !attributo.contains(PPEVariablesI.CONGIUNZIONE.getValue())) //
                        && !valore.contains(PPEVariablesI.CONGIUNZIONE.getValue()) //
                        && !valore.contains(PPEVariablesI.DISGIUNZIONE.getValue())) {
                    calcolaValoriDaVincolo2(mappaTitoli, valori, attributo, valore);
                } else {
                    if (attributo != null) {
                        calcolaValoriDaVincolo3(items, mappaTitoli, valori, attributo);

                    }
                }
            }
        }
        return valori;
    }

    /**
     * Compares each resolved code, ignoring case, with the catalog code of every position. Without
     * exclusion the scan stops at the first match, so only one position per code is flagged, and
     * which one depends on HashMap order. With exclusion every matching position is flagged. The
     * cast requires the installed GestoreTitoliAbstract to be a GestoreTitoli13.
     */
    private void calcolaValoriDaVincolo1b(Map<String, Integer> mappaTitoli, double[] valori, String valore, boolean vincoloEclusione) {
        Set<String> codici = GestoreCodiciTitoloAbstract.getInstance().getCodiciCompletiFromValore(valore);
        Iterator<String> iterator = codici.iterator();
        while (iterator.hasNext()) {
            String codice = iterator.next();
            Iterator iterator2 = mappaTitoli.keySet().iterator();
            while (iterator2.hasNext()) {
                String codiceCurr = (String) iterator2.next();
                String codiceCatalogoCurr = ((GestoreTitoli13) GestoreTitoliAbstract.getInstance()).getCodiceCatalogo(codiceCurr);
                if (codice.equalsIgnoreCase(codiceCatalogoCurr)) {
                    Integer index = mappaTitoli.get(codiceCurr);
                    if (index != null) {
                        valori[index.intValue()] = 1.0;
                    }
                    if (!vincoloEclusione) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * A position is flagged when its product parameters exist and report the attribute/value pair
     * as selectable. Positions without ParametriProdotto stay 0.
     */
    private void calcolaValoriDaVincolo2(Map<String, Integer> mappaTitoli, double[] valori, String attributo, String valore) {
        Iterator<String> iterator = mappaTitoli.keySet().iterator();
        while (iterator.hasNext()) {
            String codiceCompleto = iterator.next();
            String codiceCatalogo = GestoreCodiciTitoloAbstract.getInstance().getCodiceCatalogo(codiceCompleto);
            ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(codiceCatalogo);
            if (pp != null && (attributo != null && attributo.trim().length() != 0 && valore != null && valore.trim().length() != 0) && pp.isSelectable(attributo, valore)) {
                Integer index = mappaTitoli.get(codiceCompleto);
                if (index != null) {
                    valori[index.intValue()] = 1.0;
                }
            }
        }
    }

    /**
     * Wraps the whole item list in a temporary Vincolo and lets lmcf split it into attribute to
     * set of accepted values. A position is flagged when every attribute has at least one
     * selectable value, an AND of ORs. A null ParametriProdotto is never flagged, while an empty
     * condition map flags every position that has parameters.
     */
    private void calcolaValoriDaVincolo3(List<ItemVincolo> items, Map<String, Integer> mappaTitoli, double[] valori, String attributo) {
        Vincolo vincolo = new Vincolo();
        vincolo.setItems(items);
        Set<Vincolo> vincoli = new HashSet<Vincolo>();
        vincoli.add(vincolo);
        Map<String, Set<String>> mappaCondizioni = GestoreTitoliAbstract.getInstance().lmcf(attributo, vincoli);

        Iterator<String> iterator = mappaTitoli.keySet().iterator();
        while (iterator.hasNext()) {
            String codiceCompleto = iterator.next();
            String codiceCatalogo = GestoreCodiciTitoloAbstract.getInstance().getCodiceCatalogo(codiceCompleto);
            ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(codiceCatalogo);
            boolean congiunzione = pp != null;
            Iterator<String> itAttr = mappaCondizioni.keySet().iterator();
            while (itAttr.hasNext() && congiunzione == true) {
                String singoloAttributo = itAttr.next();
                congiunzione = true;
                boolean disgiunzione = false;
                Iterator<String> itValori = mappaCondizioni.get(singoloAttributo).iterator();
                // Stops at the first selectable value for this attribute; the outer loop stops at
                // the first attribute with none.
                while (itValori.hasNext() && disgiunzione == false) {
                    String singoloValore = itValori.next();
                    disgiunzione = pp.isSelectable(singoloAttributo, singoloValore);
                }
                if (!disgiunzione) {
                    congiunzione = false;
                }
            }
            if (congiunzione == true) {
                Integer index = null;
                index = mappaTitoli.get(codiceCompleto);
                if (index != null) {
                    valori[index.intValue()] = 1.0;
                }
            }
        }
    }

    /**
     * No-op in this implementation; it adds no constraints.
     */
    @Override
    public void lvpmbis() {
    }

    /**
     * Standard concentration constraints are built entirely by caricaVincoliPerConcentrazioneStd.
     */
    @Override
    public void lvconc(Richiesta51 richiesta51, List<VincoloPPE> listaVincoli, Map<Integer, TitoloType> p2t, Map<String, Integer> mappaTitoli2Posizioni)
            throws RiskEngineException {
        caricaVincoliPerConcentrazioneStd(richiesta51, listaVincoli, p2t, mappaTitoli2Posizioni);
    }

    /**
     * Adds cumulative caps on grey-listed complex products. The threshold flag must be set first,
     * because it decides whether the caps come from the client's MiFID expertise or from the
     * current portfolio's cumulative shares. The thresholds array and the complexity class list
     * must be aligned by index.
     */
    @Override
    public void lvconcCompl(Richiesta51 richiesta51, List<VincoloPPE> listaVincoli, Map<Integer, TitoloType> p2t, Map<String, Integer> mappaTitoli2Posizioni)
            throws RiskEngineException {

        CodeUtility.fakeParamsUsage(p2t);
        ((GestoreMigliorative13) GestoreMigliorativeAbstract.getInstance()).setInSogliaConcComplessi(richiesta51);

        double[] soglie = null;
        if (richiesta51.isInSogliaConcComplessi()) {
            LOGGER.debug("carico vincoli concertrazione complessa su soglie adeguatezza");
            soglie = ControlloRischioConcentrazioneComplessi13.getSoglieCumulate(richiesta51.getParametriMifid().getEspCon(), richiesta51.getImportoInvestibileOriginale());
        } else {
            LOGGER.debug("carico vincoli concertrazione complessa su soglie migliorative");
            soglie = ControlloRischioConcentrazioneComplessi13.getCumulatePtf(richiesta51.getPtfInEssere().getSaldi(), richiesta51.getImportoInvestibileOriginale());
        }

        List<SaldoSuitability> listaSaldi = new ArrayList<SaldoSuitability>();
        // Probe balances carry only the code and are used to reach each position's catalog
        // parameters.
        for (String codiceCompleto : mappaTitoli2Posizioni.keySet()) {
            SaldoSuitability saldo = new SaldoSuitability();
            saldo.setCodice(codiceCompleto);
            listaSaldi.add(saldo);
        }

        List<ComplessitaTitoloI> listaClassiComplessita = ControlloRischioConcentrazioneComplessi13.getListaComplessita();
        for (int i = 0; i < soglie.length; i++) {
            // A threshold of exactly 1.0 is treated as no cap for that class.
            if (soglie[i] != 1.0) {
                ComplessitaTitoloI compl = listaClassiComplessita.get(i);
                // The class code is parsed as an integer, and the cap covers that class and every
                // higher one. With code "3", complexities 3, 4 and so on count towards the same
                // cap.
                int complMin = Integer.parseInt(compl.getCodice());
                List<ItemVincolo> items = new ArrayList<ItemVincolo>();
                for (SaldoSuitability s : listaSaldi) {
                    ParametriCatalogo13 pc = (ParametriCatalogo13) GestoreSuitability.getInstance().getParametroCatalogo(s.getCodiceCatalogo());
                    if (pc != null && pc.isGreyList() && Integer.parseInt(pc.getComplessita()) >= complMin) {
                        ItemVincolo itemVincolo = new ItemVincolo();
                        itemVincolo.setAttributo("ISIN");
                        itemVincolo.setValore(s.getCodiceCompleto());
                        items.add(itemVincolo);
                    }
                }
                // Classes with no eligible position produce no constraint.
                if (!items.isEmpty()) {
                    VincoloEsteso vincolo = new VincoloEsteso();
                    vincolo.setItems(items);
                    vincolo.setMin(0.0);
                    vincolo.setMax(soglie[i]);
                    vincolo.setTipo("NEW");
                    vincolo.setUnita("PERC");

                    // With min 0 and a positive cap this yields a '>' 0 and a '<' cap pair. A cap
                    // of 0 yields a single '=' 0 constraint.
                    caricaVincoloEsplicito(richiesta51, 0.0, listaVincoli, vincolo, mappaTitoli2Posizioni, richiesta51.getParametriPicking().getImportoInvestibile(), false);
                    LOGGER.debug("vincolo concCompl su cumulata classeCompl >= " + complMin + ": " + vincolo);
                }
            }
        }
    }

    /**
     * The threshold flag must be set first, since it selects adequacy or improvement thresholds
     * per group. The RCONC_13 control groups the positions by concentration key, using the
     * client's tolerance-profile index, the global concentration limit and the investable amount,
     * and each group with a binding threshold becomes one percent cap.
     */
    private void caricaVincoliPerConcentrazioneStd(Richiesta51 richiesta51, List<VincoloPPE> listaVincoli, Map<Integer, TitoloType> p2t, Map<String, Integer> mappaTitoli2Posizioni)
            throws RiskEngineException {

        ((GestoreMigliorative13) GestoreMigliorativeAbstract.getInstance()).setInSogliaConc(richiesta51);

        ControlloSuitabilityFactory cs = ControlloSuitabilityFactory.getInstance();
        ControlloRischioConcentrazione13 controllo = (ControlloRischioConcentrazione13) cs.getControllo("RCONC_13");

        List<SaldoSuitability> listaSaldi = new ArrayList<SaldoSuitability>();

        for (String codiceCompleto : mappaTitoli2Posizioni.keySet()) {
            SaldoSuitability saldo = new SaldoSuitability();
            saldo.setCodice(codiceCompleto);
            listaSaldi.add(saldo);
        }
        GestoreSuitability gs = GestoreSuitability.getInstance();
        String rischio = richiesta51.getParametriMifid().getRischio();
        // Tolerance parameters are taken per bank code, while the concentration limit just below
        // comes from the no-argument getParametri.
        ParametriSuitabilityI parametriSuitability = gs.getParametri(richiesta51.getParametriMifid().getCodiceBanca());
        ProfiloTolleranzaI profiloTolleranza = parametriSuitability.getProfiloTolleranza(rischio);

        String codiceProfilo = String.valueOf(profiloTolleranza.getIndice());
        Map<SogliaConcentrazioneKey, List<SaldoSuitability>> map = controllo.estraiMappaConcentrazione(codiceProfilo, listaSaldi,
                GestoreSuitability.getInstance().getParametri().getLimiteConcentrazione(), richiesta51.getParametriPicking().getImportoInvestibile());

        for (Iterator<SogliaConcentrazioneKey> iterator = map.keySet().iterator(); iterator.hasNext();) {
            SogliaConcentrazioneKey key = iterator.next();
            Double soglia = richiesta51.isInSogliaConc() ? controllo.getSogliaConcentazione(key) : controllo.getSogliaConcentazioneMigl(key);
            List<SaldoSuitability> list = map.get(key);
            // Groups are skipped when their threshold is missing or at least 1.0, or when they
            // contain no balances.
            if (soglia != null && !(soglia >= 1.0) && list != null && !list.isEmpty()) {

                List<ItemVincolo> items = new ArrayList<ItemVincolo>();
                for (SaldoSuitability saldoSuitability : list) {
                    ItemVincolo itemVincolo = new ItemVincolo();
                    itemVincolo.setAttributo("ISIN");
                    itemVincolo.setValore(saldoSuitability.getCodiceCompleto());
                    items.add(itemVincolo);
                }
                VincoloEsteso vincolo = new VincoloEsteso();
                vincolo.setItems(items);
                vincolo.setMin(0.0);
                vincolo.setMax(soglia);
                vincolo.setTipo("NEW");
                vincolo.setUnita("PERC");

                caricaVincoloEsplicito(richiesta51, 0.0, listaVincoli, vincolo, mappaTitoli2Posizioni, richiesta51.getParametriPicking().getImportoInvestibile(), false);
            }
        }
    }

    @Override
    public void lvsupo() {
    }

    @Override
    public void lvnomanatal() {
    }

    @Override
    public void lvtvincesclacr() {
    }

    @Override
    public void lvcuniliqcos() {
    }

    @Override
    public void lvLiquiditaLiquidabilita() {
    }

    @Override
    public void lvsintLiqCosti() {
    }

    /**
     * Liquidity-horizon constraints from tail-summed horizon shares. Inside the threshold the
     * MiFID shares are used directly. Outside it, each horizon takes the larger of the selection
     * cumulate and the MiFID cumulate. Both arrays come from GestoreTitoli13, so that
     * implementation must be installed.
     */
    @Override
    public void lvliq(Richiesta51 richiesta51, List<VincoloPPE> listaVincoli, Map<Integer, TitoloType> p2t, Map<String, Integer> mappaTitoli2Posizioni) {
        Map<Integer, Double> cumulateMifid = calcolaCumulate(((GestoreTitoli13) GestoreTitoliAbstract.getInstance()).determinaPercOT(richiesta51));
        if (richiesta51.isInSogliaLiq()) {
            caricaVincoliLiq(richiesta51, listaVincoli, p2t, mappaTitoli2Posizioni, cumulateMifid);
        } else {
            Map<Integer, Double> cumulateSel = calcolaCumulate(((GestoreTitoli13) GestoreTitoliAbstract.getInstance()).determinaOTfuoriSoglia(richiesta51));
            Map<Integer, Double> cumulataLimite = new HashMap<Integer, Double>();
            for (Integer key : cumulateSel.keySet()) {
                Double sel = cumulateSel.get(key);
                Double mifid = cumulateMifid.get(key);
                // Only horizons present in the selection cumulates get a limit here.
                cumulataLimite.put(key, Math.max(sel, mifid));
            }
            caricaVincoliLiq(richiesta51, listaVincoli, p2t, mappaTitoli2Posizioni, cumulataLimite);
        }
    }

    /**
     * Each limit is the sum of shares from horizon i to the last, so [0.2, 0.3, 0.5] becomes {0:
     * 1.0, 1: 0.8, 2: 0.5}.
     */
    private Map<Integer, Double> calcolaCumulate(double[] percOT) {
        Map<Integer, Double> limiti = new HashMap<Integer, Double>();

        for (int i = 0; i < percOT.length; i++) {
            double limite = 0.0;
            for (int j = percOT.length - 1; j >= i; j--) {
                limite += percOT[j];
            }
            limiti.put(i, limite);
        }
        return limiti;
    }

    /**
     * Keeps the horizon keys whose securities include at least one position and sorts them in
     * ascending order. The first key is prepared as '>' with limit minus the rounding factor;
     * later keys become '<' with limit plus it, floored at 0. Only the constraints after the first
     * key are appended to the list.
     */
    private void caricaVincoliLiq(Richiesta51 richiesta51, List<VincoloPPE> listaVincoli, Map<Integer, TitoloType> p2t, Map<String, Integer> mappaTitoli2Posizioni,
            Map<Integer, Double> limiti) {
        Map<Integer, Set<String>> titoliLiqMap = richiesta51.getTitoliLiqMap();
        Map<Integer, Set<String>> titoliLiqMapSel = new HashMap<Integer, Set<String>>();

        List<Integer> list = new ArrayList<Integer>();
        for (Iterator iterator = titoliLiqMap.keySet().iterator(); iterator.hasNext();) {
            Integer key = (Integer) iterator.next();
            Set<String> titoliSet = titoliLiqMap.get(key);
            for (Iterator iterator2 = titoliSet.iterator(); iterator2.hasNext();) {
                String codiceTitolo = (String) iterator2.next();
                if (mappaTitoli2Posizioni.get(codiceTitolo) != null) {
                    // The whole set is stored, including securities that are not positions;
                    // calcolaValoriDaVincoloLiq skips those.
                    titoliLiqMapSel.put(key, titoliSet);
                    list.add(key);
                    break;
                }

            }
        }
        Collections.sort(list, new Comparator<Integer>() {
            @Override
            public int compare(Integer i1, Integer i2) {
                return Double.compare(i1.intValue(), i2.intValue());
            }
        });

        // With the presolver the rounding factor is 0; otherwise it comes from suitability for the
        // original investable amount.
        double rf = PPEVariablesI.usaPresolutore ? 0.0 : GestoreSuitability.getInstance().getRoundFactorAbs(richiesta51.getImportoInvestibileOriginale());
        boolean first = true;
        for (Iterator iterator1 = list.iterator(); iterator1.hasNext();) {
            Integer key = (Integer) iterator1.next();

            VincoloPPE vincoloPPE = new VincoloPPE();
            int tc = first ? 2 : 1;
            double rfItem = first ? -rf : rf;

            Double l = limiti.get(key);
            Set<String> titoliSet = titoliLiqMapSel.get(key);

            // A key without a limit is skipped and leaves first unchanged, so the next key takes
            // the first role.
            if (l != null && titoliSet != null) {
                vincoloPPE.setTipoConfronto(tc);
                vincoloPPE.setLimite(Math.max(0, l.doubleValue() + rfItem));
                vincoloPPE.setValori(calcolaValoriDaVincoloLiq(titoliSet, mappaTitoli2Posizioni));

                if (!first || vincoloPPE.getLimite() != 0) {
                    if (!first) {
                        listaVincoli.add(vincoloPPE);
                    }
                }
                first = false;
            }
        }
    }

    /**
     * 0/1 vector over positions, flagging the listed securities that are positions.
     */
    private double[] calcolaValoriDaVincoloLiq(Set<String> titoliSet, Map<String, Integer> mappaTitoli2Posizioni) {
        double[] valori = new double[mappaTitoli2Posizioni.size()];

        for (Iterator iterator = titoliSet.iterator(); iterator.hasNext();) {
            String codiceTitolo = (String) iterator.next();

            Integer index = mappaTitoli2Posizioni.get(codiceTitolo);
            if (index == null) {
                continue;
            }
            valori[index.intValue()] = 1.0;
        }

        return valori;
    }

    /**
     * Coefficients are position CVaR. The keys must be exactly 0..size-1, or the indexing goes out
     * of range.
     */
    protected double[] calcolaValoriVincoloCvar(Map<Integer, TitoloType> p2t) {
        double[] valori = new double[p2t.size()];
        for (Integer index : p2t.keySet()) {
            valori[index.intValue()] = p2t.get(index).getCvar();
        }
        return valori;
    }

    /**
     * Coefficients are unexpected loss and need TitoloPPE values. The same contiguous-key rule
     * applies.
     */
    protected double[] calcolaValoriVincoloCredito(Map<Integer, TitoloType> p2t) {
        double[] valori = new double[p2t.size()];
        for (Integer index : p2t.keySet()) {
            valori[index.intValue()] = ((TitoloPPE) p2t.get(index)).getUnexpectedLoss();
        }
        return valori;
    }

    /**
     * Coefficients are position liquidity risk, under the same key rule.
     */
    protected double[] calcolaValoriVincoloRiskLiq(Map<Integer, TitoloType> p2t) {
        double[] valori = new double[p2t.size()];
        for (Integer index : p2t.keySet()) {
            valori[index.intValue()] = p2t.get(index).getRischioLiquidita();
        }
        return valori;
    }

    /**
     * Delegates loading the strategy's constraint items to GestorePPE for the given network.
     */
    @Override
    public void livs(Strategia strategiaEffettiva, String bancaRete) {
        GestorePPE.getInstance().caricaItemsVincoliDaStrategia(strategiaEffettiva, bancaRete);
    }

    /**
     * Only NEW constraints with both bounds at 0 count here. The cast requires a VincoloEsteso.
     */
    @Override
    public boolean isVEscl(Vincolo vincolo) {
        if (vincolo.getMin() == 0.0 && vincolo.getMax() == 0.0 && "NEW".equalsIgnoreCase(((VincoloEsteso) vincolo).getTipo())) {
            return true;
        }
        return false;
    }

    /**
     * Fills the InfoVincolo sets first and then logs each unsatisfied one. When
     * SEGNALA_KO_PER_INFO_VINCOLI is on, the post-optimisation error is requested before the
     * post-elaboration one.
     */
    @Override
    public void mnginfov(Richiesta51 richiesta51) throws RiskEngineException {
        inizializzaInfoVincoli(richiesta51);

        Set<InfoVincolo> infoVincoliNonSoddisfattiPostOttimizzazioneSet = richiesta51.getInfoVincoliNonSoddisfattiPostOttimizzazioneSet();
        if (infoVincoliNonSoddisfattiPostOttimizzazioneSet.size() > 0) {
            LOGGER.debug("Vincoli Non Soddisfatti Post Ottimizzazione: ");
            for (Iterator iterator = infoVincoliNonSoddisfattiPostOttimizzazioneSet.iterator(); iterator.hasNext();) {
                InfoVincolo infoVincolo = (InfoVincolo) iterator.next();
                LOGGER.debug(infoVincolo.getVincoloString() + " - Somma pesi titolo in vincolo: " + infoVincolo.getSommaPesiTitoliInVincolo());
            }
        }
        Set<InfoVincolo> infoVincoliNonSoddisfattiPostElaborazioneSet = richiesta51.getInfoVincoliNonSoddisfattiPostElaborazioneSet();
        if (infoVincoliNonSoddisfattiPostElaborazioneSet.size() > 0) {
            LOGGER.debug("Vincoli Non Soddisfatti Post Elaborazione: ");
            for (Iterator iterator = infoVincoliNonSoddisfattiPostElaborazioneSet.iterator(); iterator.hasNext();) {
                InfoVincolo infoVincolo = (InfoVincolo) iterator.next();
                LOGGER.debug(infoVincolo.getVincoloString() + " - Somma pesi titolo in vincolo: " + infoVincolo.getSommaPesiTitoliInVincoloPostElaborazione());
            }
        }

        if (PPEVariablesI.SEGNALA_KO_PER_INFO_VINCOLI.booleanValue()) {
            if (infoVincoliNonSoddisfattiPostOttimizzazioneSet.size() > 0) {
                GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.VINCOLO_NON_RISPETTATO_POST_OTTIMIZZAZIONE);
            }
            if (infoVincoliNonSoddisfattiPostElaborazioneSet.size() > 0) {
                GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.VINCOLO_NON_RISPETTATO_POST_ELABORAZIONE);
            }
        }
    }

    /**
     * True only for a NEW constraint with exactly one item whose attribute is "ISIN" (exact case)
     * or blank, and whose value names a security held in the current portfolio.
     */
    public  boolean isVincoloMantengoPerSingoloIsinInRichiesta(Richiesta51 richiesta51, Vincolo vincolo) {
        boolean vincoloMantengoPerSingoloIsinInRichiesta = false;
        VincoloEsteso vincoloEsteso = (VincoloEsteso) vincolo;
        if (vincoloEsteso != null) {
            List<ItemVincolo> iv = vincoloEsteso.getItems();
            if (iv.size() != 1) {
                return false;
            }
            if (iv != null) {
                for (ItemVincolo itemVincolo : iv) {
                    String attributo = itemVincolo.getAttributo();
                    String valore = itemVincolo.getValore();
                    // CASO 0: attributo = isin e il valore != null, titolo presente nel ptf in essere.
                    if ((attributo == null || "ISIN".equals(attributo) || attributo.trim().length() == 0) //
                            && "NEW".equalsIgnoreCase(vincoloEsteso.getTipo()) 
                            && valore != null
                            && valore.trim().length() != 0  && GestoreTitoli.getInstance().isTitoloInPtfInEssere(richiesta51, valore)) {
                        return true;
                    }
                }
            }
        }
        return vincoloMantengoPerSingoloIsinInRichiesta;
    }

    /**
     * Returns early without a session, positions or securities. It creates one InfoVincolo per
     * security and one per constraint, skipping type 2 (the market-CVaR constraint), and records
     * the unsatisfied ones in the request's sets.
     */
    private void inizializzaInfoVincoli(Richiesta51 richiesta51) {
        SessionePickingAbstract sp = (SessionePickingAbstract) richiesta51.getSessionePicking();
        if (sp != null) {
            Map<String, Integer> t2p = sp.getT2P();
            if (t2p == null || (t2p != null && t2p.size() == 0)) {
                return;
            }

            Map<Integer, TitoloType> p2t = sp.getP2T();
            if (p2t == null || (p2t != null && p2t.size() == 0)) {
                return;
            }
            List<? extends TitoloType> listaTitoli = sp.getListaTitoli();
            if (listaTitoli == null || (listaTitoli != null && listaTitoli.size() == 0)) {
                return;
            }

            for (Iterator iterator = listaTitoli.iterator(); iterator.hasNext();) {
                TitoloPPE titoloPPE = (TitoloPPE) iterator.next();

                InfoVincolo infoVincolo = new InfoVincolo(richiesta51, titoloPPE, t2p, p2t);
                richiesta51.getInfoVincoliSet().add(infoVincolo);
                if (!infoVincolo.isVincoloSoddisfattoPostOttimizzazione()) {
                    richiesta51.getInfoVincoliNonSoddisfattiPostOttimizzazioneSet().add(infoVincolo);
                }
                if (!infoVincolo.isVincoloSoddisfattoPostElaborazione()) {
                    richiesta51.getInfoVincoliNonSoddisfattiPostElaborazioneSet().add(infoVincolo);
                }
            }
            // Securities are processed before this check, so an empty constraint list still leaves
            // their InfoVincolo entries recorded.
            List<? extends VincoloType> listaVincoli = sp.getVincoli();
            if (listaVincoli == null || (listaVincoli != null && listaVincoli.size() == 0)) {
                return;
            }
            for (Iterator iterator1 = listaVincoli.iterator(); iterator1.hasNext();) {
                VincoloPPE vincoloPPE = (VincoloPPE) iterator1.next();

                if (vincoloPPE.getTipoVincolo() != 2) {
                    InfoVincolo infoVincolo = new InfoVincolo(richiesta51, vincoloPPE, t2p, p2t);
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
     * No-op overload without the session parameters.
     */
    @Override
    public void lvcvar(Richiesta51 richiesta51, List<VincoloPPE> listaVincoliPPE, Map<Integer, TitoloType> p2t2) {
    }

    /**
     * Stores an explicit [min, max] pair, replacing any previous entry for the code.
     */
    @Override
    public void updMapVptfo(Richiesta51 richiesta51, String codiceCompleto, double min, double max) {
        double[] valori = { min, max };
        
        richiesta51.getMvPtfO().put(codiceCompleto, valori);
        
    }

    /**
     * Liquidity-risk constraint (type 5, '<'). Inside the threshold the limit is the profile's
     * liquidity threshold, or 0 without a profile; otherwise it is the current portfolio's
     * aggregated liquidity risk, or 0 if not available.
     */
    @Override
    public void lvRiskliq(Richiesta51 richiesta51, List<VincoloPPE> listaVincoli, Map<Integer, TitoloType> p2t, Map<String, Integer> t2p) {

        PtfIsr ptfO = richiesta51.getPtfInEssere();
        // VaR processing must run before the ISR measures are computed on the same portfolio, and
        // both must run before the aggregation is read.
        new SupplierVar().processaPtfVar(ptfO, richiesta51.getParametriCalcolo());
        ptfO.calcolaTutteMisureIsr(richiesta51.getParametriCalcolo(), GestoreIsr.getInstance().getTipologiaRaggruppamentoDefault());
        double so = ptfO.getMisureIsrAggregazione() != null ? ptfO.getMisureIsrAggregazione().getRischioLiquidita() : 0d;

        //determinare soglia liquidità x profilo di rischio
        ProfiloTolleranzaI profiloTolleranza = GestoreSuitability.getInstance().getParametri().getProfiloTolleranza(richiesta51.getParametriMifid().getRischio());
        double s = profiloTolleranza!=null?profiloTolleranza.getSogliaLiq():0d;
        double soglia = richiesta51.isInSogliaRiskLiq()?s:so;
        
        VincoloPPE vincoloPPE = new VincoloPPE();
        // vincoli sulla liquidità
        vincoloPPE.setTipoVincolo(5);
        // <
        vincoloPPE.setTipoConfronto(1);
        vincoloPPE.setLimite(soglia);

        double[] valori = calcolaValoriVincoloRiskLiq(p2t);
        vincoloPPE.setValori(valori);
        listaVincoli.add(vincoloPPE);
        
    }


}
