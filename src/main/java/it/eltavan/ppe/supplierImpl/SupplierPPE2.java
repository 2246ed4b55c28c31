/*
 * Routes each incoming message by request code: 42, 51 and 54 are handled here and every other
 * code goes to the inherited suitability handling. Request 42 compares the client portfolio with a
 * second portfolio, or with one built from a model portfolio when no usable second portfolio is
 * sent. It maps both portfolios to asset allocations, computes adherence, copies the allocations
 * into the request's model types, and then computes risk measures and statistics on both
 * portfolios. Requests 51 and 54 load the preferred catalogue, look up the bank network setting
 * and pass the whole message to a picking algorithm taken from a factory. Results are written back
 * into the request object carried by the message, and the managers are shared singletons obtained
 * through getInstance.
 */
package it.eltavan.ppe.supplierImpl;

import it.eltavan.paaengine.model.impl.AssetAllocation;
import it.eltavan.paaengine.model.impl.AssetAllocationItem;
import it.eltavan.paaengine.pickingEngine.model.PickingException;
import it.eltavan.ppe.algoritmi.AlgoritmoPPEI;
import it.eltavan.ppe.algoritmi.AlgoritmoPickingPropostaManualeFactory;
import it.eltavan.ppe.algoritmi.impl.AlgoritmoPickingAbstract;
import it.eltavan.ppe.algoritmi.impl.AlgoritmoPickingFactory;
import it.eltavan.ppe.gestori.GestoreCodiciTitolo2;
import it.eltavan.ppe.gestori.GestoreErrori2;
import it.eltavan.ppe.gestori.GestorePortafogliModelloAssetClass2;
import it.eltavan.ppe.gestori.model.GestoreCodiciTitoloAbstract;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestorePortafogliModelloAssetClassAbstract;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;
import it.eltavan.utility.NullLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.dataObject.RequestObject;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.isr.supplier.GestoreIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.CheckRichiesta;
import eltavan.riskEngine.ppe.model.PortafoglioTarget;
import eltavan.riskEngine.ppe.model.Richiesta42;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE2;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPEAbstract;
import eltavan.riskEngine.ppe.supplier.GestorePPE;
import eltavan.riskEngine.suitabilityEngine.model.InfoAggiuntivaSE;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.SupplierSuitability;
import eltavan.utility.RiskEngineException;

public class SupplierPPE2 extends SupplierSuitability {

    private static final Logger LOGGER            = Logger.getLogger(SupplierPPE2.class);

    /**
     * Compares codes with equals on the request's code, so the code must be non-null; for example
     * "51" goes to processaRichiesta51, while "43" goes to the superclass.
     */
    @Override
    public void processRequest(Messaggio messaggio) throws RiskEngineException {
        try {
            RequestObject ro = messaggio.getRichiesta();
            if (ro.getCod().equals("42")) {
                processaRichiesta42(messaggio);
            }
            else if (ro.getCod().equals("51")) {
                processaRichiesta51(messaggio);
            }
            else if (ro.getCod().equals("54")) {
                processaRichiesta54(messaggio);
            }
            else {
                super.processRequest(messaggio);
            }
        }
        catch (PickingException pe) {
            // A PickingException is only written at debug level, so processRequest then returns
            // normally and the caller sees no error for that request.
            NullLogger.getLogger("").debug(null, pe);
        }
        catch (RiskEngineException ree) {
            // A RiskEngineException is rethrown unchanged, so the caller receives the same
            // exception that was raised.
            throw ree;
        }
    }

    /**
     * The three managers are cast to their "2" subclasses, so a ClassCastException is thrown if
     * getInstance returns any other implementation.
     */
    private void processaRichiesta42(Messaggio messaggio) throws RiskEngineException {
        GestoreErrori2 gestoreErrori2 = (GestoreErrori2) GestoreErroriAbstract.getInstance();
        GestoreAssetAllocationPPE2 gestoreAssetAllocationPPE2 = (GestoreAssetAllocationPPE2) GestoreAssetAllocationPPEAbstract.getInstance();
        GestorePortafogliModelloAssetClass2 gestorePortafogliModelloAssetClass2 = (GestorePortafogliModelloAssetClass2) GestorePortafogliModelloAssetClassAbstract.getInstance();

        Richiesta42 richiesta42 = (Richiesta42) messaggio.getRichiesta();

        // controllo parametri richiesta
        if (richiesta42.getParametriMifid() == null) {
            // The return ends the method, so nothing below runs for a request without MiFID
            // parameters.
            gestoreErrori2.generaEccezione("X03");
            return;
        }

        // carico catalogo preferenziale
        if (richiesta42.getCatalogoPreferenziale() != null && !richiesta42.getCatalogoPreferenziale().isEmpty()) {
            // The same catalogue goes to both the product manager and the suitability manager;
            // when the catalogue is null or empty, neither load call is made.
            GestoreProdottiPPEAbstract.getInstance().loadCatalogoPreferenziale(richiesta42.getCatalogoPreferenziale());
            GestoreSuitability.getInstance().loadCatalogoPreferenziale(richiesta42.getCatalogoPreferenziale());
        }

        // Calcolo del ctv associato al portafoglio del cliente
        double ctv1 = 0;
        double ctv2 = 0;
        PtfIsr portafoglio1 = richiesta42.getPortafoglio1();
        // ctv1 is the sum of getCtv over every balance, so balances of 100 and 250 give 350; this
        // total is then passed to the mapping together with the portfolio.
        for (Object saldoObject : richiesta42.getPortafoglio1().getSaldi()) {
            SaldoSuitability saldo = (SaldoSuitability) saldoObject;
            ctv1 += saldo.getCtv();
        }

        // PER LA INIZIALIZZAZIONE DELLE AA
        List<AssetAllocationItem> aai1 = gestoreAssetAllocationPPE2.calcolaMappaturaPAA(portafoglio1, ctv1);
        // assetAllocation1 holds the items mapped from portafoglio1 and is read both by the
        // adherence step and by the conversion further down.
        AssetAllocation assetAllocation1 = new AssetAllocation();
        assetAllocation1.getAssetAllocationItem().addAll(aai1);

        AssetAllocation assetAllocation2 = new AssetAllocation();
        PtfIsr portafoglio2;

        // The second portfolio is used only when it is non-null and has a non-null, non-empty
        // balance list; otherwise the model-portfolio branch builds one.
        if (richiesta42.getPortafoglio2() != null && richiesta42.getPortafoglio2().getSaldi() != null && !richiesta42.getPortafoglio2().getSaldi().isEmpty()) {
            // se il secondo portafoglio è significativo, carico lo stesso,
            // altrimenti carico quello modello
            portafoglio2 = richiesta42.getPortafoglio2();
            // ctv2 is accumulated in the same way as ctv1, so it is the plain sum of the second
            // portfolio's balance values.
            for (Object saldoObject : richiesta42.getPortafoglio2().getSaldi()) {
                SaldoSuitability saldo = (SaldoSuitability) saldoObject;
                ctv2 += saldo.getCtv();
            }
            List<AssetAllocationItem> aai2 = gestoreAssetAllocationPPE2.calcolaMappaturaPAA(richiesta42.getPortafoglio2(), ctv2);
            assetAllocation2.getAssetAllocationItem().addAll(aai2);

            // PER LA CREAZIONE DI UN PORTAFOGLIO TARGET
            eltavan.riskEngine.ppe.model.AssetAllocation aa = new eltavan.riskEngine.ppe.model.AssetAllocation();
            // Each mapped item is copied into the riskEngine model type with its code,
            // descriptions and weight kept as they are.
            for (Iterator iterator = aai2.iterator(); iterator.hasNext();) {
                AssetAllocationItem assetAllocationItem = (AssetAllocationItem) iterator.next();
                eltavan.riskEngine.ppe.model.AssetAllocationItem aai = new eltavan.riskEngine.ppe.model.AssetAllocationItem(assetAllocationItem.getCodice(), assetAllocationItem.getDescrizione(),
                        assetAllocationItem.getDescrizioneBreve(), assetAllocationItem.getPeso());
                aa.getAssetAllocationItems().add(aai);
            }
            PortafoglioTarget ptfTarget = new PortafoglioTarget();
            ptfTarget.setAssetAllocationItems(aa.getAssetAllocationItems());
            // END PTF TARGET
        }
        else {
            // The model code comes from the MiFID parameter whose key is "codicePtf"; if several
            // entries carry that key, the last one wins because the loop does not stop early.
            String codicePtfModello = null;
            List<InfoAggiuntivaSE> info = richiesta42.getParametriMifid().getParam();
            if (info != null) {
                for (InfoAggiuntivaSE infoAggiuntivaSE : info) {
                    if ("codicePtf".equals(infoAggiuntivaSE.getKey()))
                        codicePtfModello = infoAggiuntivaSE.getValue();
                }
            }
            String rischio = richiesta42.getParametriMifid().getRischio();
            String servizio = richiesta42.getParametriMifid().getServizio();
            // The checks run in this order: model code (X13), then risk (X04), then service (X05).
            // Only the first missing value is reported.
            if (isStringBlank(codicePtfModello)) {
                gestoreErrori2.generaEccezione("X13");
                return;
            }
            if (isStringBlank(rischio)) {
                gestoreErrori2.generaEccezione("X04");
                return;
            }
            if (isStringBlank(servizio)) {
                gestoreErrori2.generaEccezione("X05");
                return;
            }

            // The target portfolio is looked up by model code, service and risk; a null result
            // raises X06 with those three values.
            PortafoglioTarget ptfTarget = gestorePortafogliModelloAssetClass2.caricaPortafoglioTarget(codicePtfModello, rischio, servizio);
            if (ptfTarget == null) {
                gestoreErrori2.generaEccezione("X06", codicePtfModello, servizio, rischio);
                return;
            }
            // Builds a portfolio with one balance per target item: the code comes from
            // createCodiceCompletoAC, the ctv is the item's weight, and trovaTitolo is called
            // before the balance is added.
            portafoglio2 = new PtfIsr();
            List<eltavan.riskEngine.ppe.model.AssetAllocationItem> assetAllocationItems = ptfTarget.getAssetAllocationItems();
            for (Iterator<eltavan.riskEngine.ppe.model.AssetAllocationItem> iterator = assetAllocationItems.iterator(); iterator.hasNext();) {
                eltavan.riskEngine.ppe.model.AssetAllocationItem aai = iterator.next();
                SaldoSuitability saldo = new SaldoSuitability();
                saldo.setCodice(((GestoreCodiciTitolo2) GestoreCodiciTitoloAbstract.getInstance()).createCodiceCompletoAC(aai.getCodice()));
                saldo.setCtv(aai.getPeso());
                saldo.trovaTitolo();
                portafoglio2.add(saldo);
            }
            // The total passed here is fixed at 1, while the other branch passes the summed ctv;
            // the weights are not summed first.
            List<AssetAllocationItem> aai2 = gestoreAssetAllocationPPE2.calcolaMappaturaPAA(portafoglio2, 1);

            assetAllocation2.getAssetAllocationItem().addAll(aai2);

            // Storing the built portfolio on the request matters because the risk calculations at
            // the end read getPortafoglio2, and they would otherwise still see the original empty
            // or missing portfolio.
            richiesta42.setPortafoglio2(portafoglio2);
        }

        try {
            double aderenzaConSens = 0;
            // The integer chosen from the two portfolios is passed straight to getAderenza42 as
            // its last argument.
            int ptfModelloPerLimiteAderenza = gestoreAssetAllocationPPE2.determinaPtfModelloPerLimiteAderenza(portafoglio1, portafoglio2);
            double aderenzaSenzaSens = gestoreAssetAllocationPPE2.getAderenza42(richiesta42, assetAllocation1, assetAllocation2, ptfModelloPerLimiteAderenza);

            // The Tev is read from getTevMatriceVarCov only after getAderenza42 has run, so these
            // two lines must stay after that call.
            richiesta42.setTev(richiesta42.getTevMatriceVarCov());
            richiesta42.setAderenza(aderenzaSenzaSens);
        }
        catch (RiskEngineException e) {
            // A failure in the adherence step is only logged at debug level; Tev and adherence are
            // then not set by this method, but the allocation copies and risk calculations below
            // still run.
            NullLogger.getLogger("").debug(null, e);
        }

        // Converts the first allocation into the riskEngine model type that the request stores,
        // and copies its code across.
        eltavan.riskEngine.ppe.model.AssetAllocation assetAllocationSuitability1 = new eltavan.riskEngine.ppe.model.AssetAllocation();
        assetAllocationSuitability1.setCodice(assetAllocation1.getCodice());
        List<Object> objectItemList1 = assetAllocation1.getAssetAllocationItemList();
        ListIterator<Object> listIterator1 = objectItemList1.listIterator();

        List<eltavan.riskEngine.ppe.model.AssetAllocationItem> assetAllocationItemList;

        assetAllocationItemList = new ArrayList<eltavan.riskEngine.ppe.model.AssetAllocationItem>();

        while (listIterator1.hasNext()) {
            Object objectItem = listIterator1.next();
            Class<? extends Object> clazz = objectItem.getClass();
            objectItem = clazz.cast(objectItem);
            AssetAllocationItem assetAllocationItemPAA = new AssetAllocationItem();
            // The check passes when the element's runtime class is AssetAllocationItem or one of
            // its supertypes; elements of any other class, including subclasses of
            // AssetAllocationItem, are skipped.
            if (clazz.isInstance(assetAllocationItemPAA)) {
                assetAllocationItemPAA = (AssetAllocationItem) objectItem;
                String codice = assetAllocationItemPAA.getCodice();
                String descrizione = assetAllocationItemPAA.getDescrizione();
                String descrizioneBreve = assetAllocationItemPAA.getDescrizioneBreve();
                Double peso = assetAllocationItemPAA.getPeso();
                eltavan.riskEngine.ppe.model.AssetAllocationItem assetAllocationItemRE = new eltavan.riskEngine.ppe.model.AssetAllocationItem(codice, descrizione, descrizioneBreve, peso);
                assetAllocationItemList.add(assetAllocationItemRE);
            }
        }

        // The list built from the first allocation is attached here, before the variable is reused
        // for the second allocation.
        assetAllocationSuitability1.setAssetAllocationItems(assetAllocationItemList);

        richiesta42.setAssetAllocation1(assetAllocationSuitability1);

        // Repeats the same conversion for the second allocation, which comes either from the sent
        // portfolio or from the model portfolio.
        eltavan.riskEngine.ppe.model.AssetAllocation assetAllocationSuitability2 = new eltavan.riskEngine.ppe.model.AssetAllocation();
        assetAllocationSuitability2.setCodice(assetAllocation2.getCodice());
        List<Object> objectItemList2 = assetAllocation2.getAssetAllocationItemList();
        ListIterator<Object> listIterator2 = objectItemList2.listIterator();

        // A new list is created so that the second allocation does not add its items into the list
        // already attached to the first one.
        assetAllocationItemList = new ArrayList<eltavan.riskEngine.ppe.model.AssetAllocationItem>();

        while (listIterator2.hasNext()) {
            Object objectItem = listIterator2.next();
            Class<? extends Object> clazz = objectItem.getClass();
            objectItem = clazz.cast(objectItem);
            AssetAllocationItem assetAllocationItemPAA = new AssetAllocationItem();
            if (clazz.isInstance(assetAllocationItemPAA)) {
                assetAllocationItemPAA = (AssetAllocationItem) objectItem;
                String codice = assetAllocationItemPAA.getCodice();
                String descrizione = assetAllocationItemPAA.getDescrizione();
                String descrizioneBreve = assetAllocationItemPAA.getDescrizioneBreve();
                Double peso = assetAllocationItemPAA.getPeso();
                eltavan.riskEngine.ppe.model.AssetAllocationItem assetAllocationItemRE = new eltavan.riskEngine.ppe.model.AssetAllocationItem(codice, descrizione, descrizioneBreve, peso);
                assetAllocationItemList.add(assetAllocationItemRE);
            }
        }

        assetAllocationSuitability2.setAssetAllocationItems(assetAllocationItemList);

        richiesta42.setAssetAllocation2(assetAllocationSuitability2);

        // Risk measures are computed first; the marginal total returned next is then passed to
        // calcolaTuttiMarginalPerc, so those two calls must keep their order.
        richiesta42.getPortafoglio1().calcolaMisureRischio(richiesta42.getParametriCalcolo());
        double totMCVar = richiesta42.getPortafoglio1().calcolaTuttiMarginal(richiesta42.getParametriCalcolo(), richiesta42.getPortafoglio1());
        richiesta42.getPortafoglio1().calcolaTuttiMarginalPerc(totMCVar, richiesta42.getPortafoglio1());
        richiesta42.getPortafoglio1().calcolaStatistiche();

        // The same sequence runs on the second portfolio, which in the model branch is the built
        // portfolio stored above.
        richiesta42.getPortafoglio2().calcolaMisureRischio(richiesta42.getParametriCalcolo());
        double totMCVar2 = richiesta42.getPortafoglio2().calcolaTuttiMarginal(richiesta42.getParametriCalcolo(), richiesta42.getPortafoglio2());
        richiesta42.getPortafoglio2().calcolaTuttiMarginalPerc(totMCVar2, richiesta42.getPortafoglio2());
        richiesta42.getPortafoglio2().calcolaStatistiche();
        // The grouping type is replaced by the value GestoreIsr returns for it before both
        // processaPtf calls use it.
        richiesta42.setTipologiaRaggruppamento(GestoreIsr.getInstance().getTipologiaRaggruppamento(richiesta42.getTipologiaRaggruppamento()));
        // Both portfolios are processed with the same calculation parameters and the same grouping
        // type.
        processaPtf(richiesta42.getPortafoglio1(), richiesta42.getParametriCalcolo(), richiesta42.getTipologiaRaggruppamento());
        processaPtf(richiesta42.getPortafoglio2(), richiesta42.getParametriCalcolo(), richiesta42.getTipologiaRaggruppamento());
    }

    /**
     * Ritorna TRUE se la stringa è null o se contiene solo spazi
     */
    public static boolean isStringBlank(String string){
        // For example, null and "  " give true, while " a " gives false because trim leaves "a".
        return string == null || string.trim().length() == 0;
    }
    
    /**
     * Processa la Richiesta 51: carica il catalogo preferenziale, verifica che la banca
     * sia valorizzata e richiama l'algoritmo di picking.
     * 
     * @param messaggio
     * @throws RiskEngineException
     */
    protected void processaRichiesta51(Messaggio messaggio) throws RiskEngineException {
        // The catalogue is loaded before any check, so it is loaded even when the bank network
        // check below fails.
        Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
        // carico catalogo preferenziale
        if (richiesta51.getCatalogoPreferenziale() != null && !richiesta51.getCatalogoPreferenziale().isEmpty()) {
            GestoreProdottiPPEAbstract.getInstance().loadCatalogoPreferenziale(richiesta51.getCatalogoPreferenziale());
            GestoreSuitability.getInstance().loadCatalogoPreferenziale(richiesta51.getCatalogoPreferenziale());
        }

        // esito globale inizialmente KO
        richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());

        // registro il valore dell'importo investibile in ingresso
        richiesta51.setImportoInvestibileOriginale(richiesta51.getParametriPicking().getImportoInvestibile());

        // controllo che la banca sia valorizzata correttamente
        String bancaRete = richiesta51.getParametriPicking().getBancaRete();
        // Only null or an exact empty string fails this check; a whitespace-only value passes it,
        // unlike isStringBlank.
        if (bancaRete == null || "".equalsIgnoreCase(bancaRete)) {
            // Unlike the checks in request 42, no return follows this call.
            GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.BANCARETE_ASSENTE);
        }

        // costruisco l'algoritmo di picking appropriato
        AlgoritmoPickingAbstract algoritmoPicking = AlgoritmoPickingFactory.getInstance().getAlgoritmoPickingImpl();
        // The factory is called with no argument taken from the request, and the chosen algorithm
        // receives the whole message.
        algoritmoPicking.execute(messaggio);

    }

    /**
     * Processa la Richiesta di PROPOSTA DI ORDINI COMPLETA MANUALE ASSISTITA.
     * 
     * @param messaggio
     * @throws RiskEngineException
     */
    protected void processaRichiesta54(Messaggio messaggio) throws RiskEngineException {
        Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();
        // carico catalogo preferenziale
        if (richiesta54.getCatalogoPreferenziale() != null && !richiesta54.getCatalogoPreferenziale().isEmpty()) {
            GestoreProdottiPPEAbstract.getInstance().loadCatalogoPreferenziale(richiesta54.getCatalogoPreferenziale());
            GestoreSuitability.getInstance().loadCatalogoPreferenziale(richiesta54.getCatalogoPreferenziale());
        }

        // determino la strategia effettiva

        String bancaRete = richiesta54.getParametriPicking().getBancaRete();
        // The bank parameters are looked up here and again on the next line, where the result is
        // dereferenced without a further check.
        if (GestorePPE.getInstance().getParametriPPE(bancaRete) == null) {
            GestoreErroriAbstract.getInstance().generaEccezione("X11", bancaRete);
        }
        // The effective strategy is derived from the bank's parameters together with the request
        // itself.
        Strategia strategiaEffettiva = GestorePPE.getInstance().getParametriPPE(bancaRete).getStrategiaEffettiva(richiesta54);

        // controlli preliminari generali
        new CheckRichiesta().eseguiControlliPreliminariManualeAssistita(richiesta54, strategiaEffettiva);
        // carica gli items di vincolo dalla strategia effettiva
        GestorePPE.getInstance().caricaItemsVincoliDaStrategia(strategiaEffettiva, richiesta54.getParametriPicking().getBancaRete());

        // The strategy is stored on the request only after the preliminary checks and the loading
        // of constraint items have run.
        richiesta54.setStrategiaEffettiva(strategiaEffettiva);
        // costruisco l'algoritmo di picking per proposta manuale assistita:
        AlgoritmoPPEI algoritmoPicking = AlgoritmoPickingPropostaManualeFactory.getInstance().getAlgoritmoPropostaManuale(strategiaEffettiva);
        // The factory chooses the manual-proposal algorithm from the effective strategy, and that
        // algorithm then processes the whole message.
        algoritmoPicking.execute(messaggio);
    }
}
