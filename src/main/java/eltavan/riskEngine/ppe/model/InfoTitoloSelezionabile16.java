/*
 * Describes one candidate security for portfolio picking and tests it against the request that
 * owns it. The constructor reads the security's codes and product parameters, then optionally runs
 * init. init fills the flags for blacklist, lots, time horizon, bank/network, service model,
 * operation mode, constraints and held positions. The two adequacy checks temporarily replace the
 * request's three portfolios and its control results with a simulated test portfolio. They rerun
 * processaRichiesta313, read the outcome, and always put the saved portfolios and results back.
 * The placeholder balance fills the test portfolios with the part of the free investable amount
 * not used by the tested security.
 */
package eltavan.riskEngine.ppe.model;

import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.ppe.gestori.GestoreTitoli16;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;
import it.eltavan.ppe.supplierImpl.GestoreProdottiPPE16;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.suitabilityEngine.model.InfoAggiuntivaSE;
import eltavan.riskEngine.suitabilityEngine.model.ParametriMifid;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControllo;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControlloCompleto;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD16;
import eltavan.utility.RiskEngineException;

public class InfoTitoloSelezionabile16 extends InfoTitoloSelezionabile {
    
    private final static Logger LOGGER = Logger.getLogger(InfoTitoloSelezionabile16.class);
    
    /**
     * Stays false unless init finds product parameters for the catalog code. It becomes true when
     * the request has no MODALITA_OPERAZIONE entry, or when the product is selectable for the
     * requested mode.
     */
    private boolean titoloCompatibileConModalitaRichiesta;
    
    public InfoTitoloSelezionabile16(Richiesta54 richiesta54, String codice, boolean doInit) throws RiskEngineException {
        super();
        this.richiesta54 = richiesta54;
        // Assumes the registered titles manager is a GestoreTitoli16; the balance it returns
        // supplies all the codes. codiceIsin is taken from the balance's risk code and is later
        // used for the risk-instrument lookup.
        GestoreTitoli16 gt = (GestoreTitoli16) GestoreTitoliAbstract.getInstance();
        SaldoSuitability s = gt.getSaldo(codice);
        this.codiceCompleto = s.getCodiceCompleto();
        this.codiceCatalogo = s.getCodiceCatalogo();
        this.codiceIsin = s.getCodiceRischio();
        this.codAggr = s.getCodiceAggregante();
        setTitoloCompatibileConModalitaRichiesta(false);
        // The product parameters must be loaded before init, because determinaInfoCritiche reads
        // the field pp.
        determinaPP();
        // With doInit false only the codes and pp are set, and none of the flags computed in init
        // exist yet.
        if (doInit) {
            init();
        }
    }
    
    private void determinaPP() {
        GestoreProdottiPPE16 gp = (GestoreProdottiPPE16) GestoreProdottiPPEAbstract.getInstance();
        // Keyed by the full code. Only determinaInfoCritiche below reads this field.
        this.pp = gp.getParametriProdotto(this.codiceCompleto);
    }
    
    @Override
    protected void init() throws RiskEngineException {
        // set titolo in ptf old
        this.setTitoloInPtfOld(this.isTitoloInPtf(this.richiesta54.getPtfOld()));
        // info critiche: titolo in blacklist
        determinaInfoCritiche();
        // lotti minimi di buy, sell, switch in
        determinaInfoLottiMinimi();
        // data la richiesta, setta il lotto minimo da utilizzare per il check
        // di suitability con simulazioni
        determinaLottoMinimoPerSimulazioni();
        // indice orizzonte temporale da usare per calcolo tmd base
        determinaIndiceOrizzonteTemporalePerSimulazione();
        // determina esito check suitability per ptf test
        this.determinaAdeguatezzaControlloSuitabilityPerPtfTest();
        // setta flag titolo gestito lato rischio
        GestoreTitoli gt = GestoreTitoli.getInstance();
        // The risk-side flag is looked up with the code taken from the balance's risk code, not
        // with the full code.
        setTitoloGestitoLatoRischio(gt.isStrumentoRischio(this.codiceIsin));
        // setta flag per compatibilità con la banca o rete del cliente della
        // richiesta del titolo
        ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(this.codiceCatalogo);
        // This local pp is looked up by catalog code and shadows the field. When it is null, the
        // bank/network flag is left unset and the mode flag keeps the false set in the
        // constructor.
        if (pp != null) {
            boolean compatibile = GestoreTitoli16.isCompatibileBancaRete(pp,
                    this.richiesta54.getParametriPicking().getBancaRete())
                    && GestoreTitoli16.isCompatibileModelloDiServizio(pp,
                            this.richiesta54.getParametriMifid().getServizio());
            setTitoloConBancaReteCompatibileConBancaReteInRichiesta(compatibile);
            //Verifico modalità richiesta titolo in input
            String modalitaRichiestaTitolo = this.richiesta54.getInfoAggiuntive().get("MODALITA_OPERAZIONE");
            // A request with no operation-mode entry accepts any security. Otherwise the product
            // must be selectable for that mode with value "1".
            if (modalitaRichiestaTitolo == null)
                 this.setTitoloCompatibileConModalitaRichiesta(true);
            else {
                boolean modalitaRichiesta = pp.isSelectable(modalitaRichiestaTitolo, "1");
                setTitoloCompatibileConModalitaRichiesta(modalitaRichiesta);
            }
        }
        // setta flag per vincoli di esclusione / Appropriatezza
        setTitoloMappatoPerVincoloEsclusioneACinRichiesta(GestoreTitoli.getInstance()
                .isTitoloMappatoPerVincoloEsclusioneACinRichiesta(this.richiesta54.getVincoli(),
                        this.getParametriProdottoTitolo()));
        // setta flag titolo in ptf mantengo
        this.setTitoloInPtfMantengo(this.isTitoloInPtf(this.richiesta54.getPtfMantengo()));
        // setta flag titolo in mantengo in maniera esatta
        this.setTitoloMantengoEsatto(this.determinaTitoloInMantengoEsatto());
        // setta flag titolo mappato per asset type OTH in portafoglio attuale o
        // in proposta di ptf
        this.determinaTitoloMappatoAssetTypeAltro();
    }
    
    @Override
    public void determinaInfoCritiche() {
        this.infoCritiche = new InfoCritiche();
        // setta flag blacklist
        this.infoCritiche.setTitoloInBlackList(pp == null || pp.isSelectable("ISBLACKLIST", "1"));
    }

    @Override
    protected void determinaIndiceOrizzonteTemporalePerSimulazione() {
        // The start date and illiquid flag are copied from the first balance in the selected
        // portfolio whose full code matches, ignoring case. If none matches, the balance keeps its
        // own values. The TMD computed from this balance and the MiFID service is then placed
        // among the request's time horizons to get the simulation index.
        SaldoSuitability saldoTMD = ((GestoreTitoli16) GestoreTitoliAbstract.getInstance()).getSaldo(this.codiceCompleto);
        Iterator iterator = this.richiesta54.getPtfSelezionato().getSaldi().iterator();
        while (iterator.hasNext()) {
            SaldoSuitability s = (SaldoSuitability)iterator.next();
            if (s.getCodiceCompleto().equalsIgnoreCase(this.codiceCompleto)) {
                saldoTMD.setDataInizio(s.getDataInizio());
                saldoTMD.setIlliquido(s.getIlliquido());
                break;
            }
        }
        double tempoResiduo = new CalcolatoreTMD16().calcolaTMD(saldoTMD, this.richiesta54.getParametriMifid().getServizio());
        double[] orizzontiTemporali = GestorePPEUtils.settaOrizzontiTemporali(this.richiesta54);
        this.setIndiceOrizzonteTemporalePerSimulazione(
                GestorePPEUtils.calcolaIndiceOrizzonteTemporale(tempoResiduo, orizzontiTemporali));
    }

    @Override
    public boolean checkAdeguatezzaSuCtvMaxCalcolatoControlloSuitabilityPerPtfTest(String primoCodiceTitoloTest, String secondoCodiceTitoloTest, 
            String codiceCompletoTitoloTest, double ctvMax) throws CloneNotSupportedException, RiskEngineException {
        //Senza controvalore massimo positivo il test si considera superato
        if (ctvMax <= 0)
            return true;
       
        //Si copia l'originale per riutilizzare quelli di input
        PtfIsr copiaPtfOriginale = (PtfIsr)this.richiesta54.getPtfOriginale().clone();
        // The original and delta portfolios are cloned, but the current portfolio is only kept by
        // reference. All three are reinstated through aggiornaInfoRichiesta after the simulation.
        PtfIsr copiaPtf = this.richiesta54.getPtf();
        PtfIsr copiaPtfDelta = (PtfIsr)this.richiesta54.getPtfDelta().clone();
        
        PtfIsr ptfTest = this.richiesta54.getPtfTestDaPtfSelezionato(primoCodiceTitoloTest, secondoCodiceTitoloTest, codiceCompletoTitoloTest);
        PtfIsr ptfOrig = this.richiesta54.determinaPtfOrigFullPerCheckSuitability(ptfTest, primoCodiceTitoloTest, secondoCodiceTitoloTest, codiceCompletoTitoloTest, ctvMax);
        PtfIsr ptfDelta = this.richiesta54.determinaPtfDeltaFullPerCheckSuitability(ptfTest, primoCodiceTitoloTest, secondoCodiceTitoloTest, codiceCompletoTitoloTest, ctvMax);
        // The sum portfolio is built from the test original and delta so that all three describe
        // the same simulated position. ctvMax sizes the tested security in place of the minimum
        // lot.
        PtfIsr ptfSomma = this.richiesta54.determinaPtfPerCheckSuitability(ptfOrig, ptfDelta);
        
        aggiungiSaldoFittizio(ptfOrig, ptfDelta, ptfSomma, ctvMax);
        stampaPtfTestSuitability("FINALE", codiceCompletoTitoloTest, ptfOrig, ptfDelta, ptfSomma);
        this.richiesta54.setPtfOriginale(ptfOrig);
        this.richiesta54.setPtfDelta(ptfDelta);
        this.richiesta54.setPtf(ptfSomma);
        
        List<RisultatoControlloCompleto> listaRisultatiControlliTmp = new ArrayList();
        //Nascondo (poi lo rimetterò) la vera listaRisultatiControlli poichè non vogliamo vengano influenzati i risultati
        List<RisultatoControlloCompleto> listaRisultatiControlliOriginali = this.richiesta54.getRisultatiControlli();
        // The simulation writes its control results into this empty list, leaving the saved list
        // untouched until it is restored.
        this.richiesta54.setRisultatiControlli(listaRisultatiControlliTmp);
        
        Messaggio messaggio = new Messaggio();
        messaggio.setRichiesta(this.richiesta54);
        processaRichiesta313(messaggio);
        stampaRisultatoTestSuitability("FINALE", this.richiesta54.getRisultatiControlliMap());
        this.richiesta54.valorizzaControlliSuitabilityFinaleFallitiDebug(codiceCompletoTitoloTest);
        
        // Appropriateness requests are judged on their appropriateness outcome; all others use the
        // general outcome.
        int esito = ((this.richiesta54.isAppropriatezza()) ?
                this.richiesta54.getEsitoAppropriatezza() :  this.richiesta54.getEsito());

        // Outcomes 1 and 0 both count as adequate, and any other value fails. Both branches
        // restore the saved portfolios and results before returning.
        if (esito == 1 || esito == 0) {
            aggiornaInfoRichiesta(this.richiesta54, copiaPtfOriginale, copiaPtf, copiaPtfDelta, listaRisultatiControlliOriginali);
            return true;
        } else {
            aggiornaInfoRichiesta(this.richiesta54, copiaPtfOriginale, copiaPtf, copiaPtfDelta, listaRisultatiControlliOriginali);
            return false;
        }
    }

    @Override
    protected void checkAdeguatezzaControlloSuitabilityPerPtfTest(String primoCodiceTitoloTest, String secondoCodiceTitoloTest, String codiceCompletoTitoloTest) throws CloneNotSupportedException, RiskEngineException {
        boolean lottiMinimiCoperti = true;

        PtfIsr copiaPtfOriginale = (PtfIsr)this.richiesta54.getPtfOriginale().clone();
        PtfIsr copiaPtf = this.richiesta54.getPtf();
        PtfIsr copiaPtfDelta = (PtfIsr)this.richiesta54.getPtfDelta().clone();

        //In fase di ridistribuzione, puo' accadere che l'importo investibile sia inferiore al lotto minimo. Pertanto
        //dapprima si cerca con lotti minimi, poi senza.
        PtfIsr ptfTest = this.richiesta54.getPtfTestDaPtfSelezionato(primoCodiceTitoloTest, secondoCodiceTitoloTest, codiceCompletoTitoloTest, true, false);

        // The fallback builds the test without lots and forces the adequacy flag to false. The
        // later outcome checks reuse lottiMinimiCoperti, so they cannot set it back to true.
        if (ptfTest == null) {
            ptfTest = this.richiesta54.getPtfTestDaPtfSelezionato(primoCodiceTitoloTest, secondoCodiceTitoloTest, codiceCompletoTitoloTest);
            LOGGER.debug("ATTENZIONE: importo investibile inferiore al lotto minimo per il titolo: " + codiceCompletoTitoloTest);
            lottiMinimiCoperti = false;
            setAdeguatoControlloSuitabilityPerPtfTest(false);
        }

        PtfIsr ptfOrig = this.richiesta54.determinaPtfOrigFullPerCheckSuitability(ptfTest, primoCodiceTitoloTest, secondoCodiceTitoloTest, codiceCompletoTitoloTest);
        PtfIsr ptfDelta = this.richiesta54.determinaPtfDeltaFullPerCheckSuitability(ptfTest, primoCodiceTitoloTest, secondoCodiceTitoloTest, codiceCompletoTitoloTest);
        PtfIsr ptfSomma = this.richiesta54.determinaPtfPerCheckSuitability(ptfOrig, ptfDelta);

        aggiungiSaldoFittizio(ptfOrig, ptfDelta, ptfSomma);
        stampaPtfTestSuitability("LOTTI MINIMI", codiceCompletoTitoloTest, ptfOrig, ptfDelta, ptfSomma);
        this.richiesta54.setPtfOriginale(ptfOrig);
        this.richiesta54.setPtfDelta(ptfDelta);
        this.richiesta54.setPtf(ptfSomma);

        List<RisultatoControlloCompleto> listaRisultatiControlliTmp = new ArrayList();
        //Nascondo (poi lo rimetterò) la vera listaRisultatiControlli poichè non vogliamo vengano influenzati i risultati
        List<RisultatoControlloCompleto> listaRisultatiControlliOriginali = this.richiesta54.getRisultatiControlli();
        this.richiesta54.setRisultatiControlli(listaRisultatiControlliTmp);

        Messaggio messaggio = new Messaggio();

        //Inietto le info di versamenti o prelievi
        ParametriMifid parametriMifid = this.richiesta54.getParametriMifid();
        double ctvOld = GestorePortafogliSE.getCtvPtf(this.richiesta54.getPtfOld());
        double ii = this.richiesta54.getParametriPicking().getImportoInvestibile();
        // The two entries mirror each other. With an investable amount of 10000 and an old
        // portfolio value of 8000, versamenti is "2000.0" and prelievi is "-2000.0".
        InfoAggiuntivaSE info1 = new InfoAggiuntivaSE("versamenti", String.valueOf(ii - ctvOld));
        InfoAggiuntivaSE info2 = new InfoAggiuntivaSE("prelievi", String.valueOf(ctvOld - ii));
        parametriMifid.getParam().add(info1);
        parametriMifid.getParam().add(info2);

        messaggio.setRichiesta(this.richiesta54);
        processaRichiesta313(messaggio);
        // The injected entries are removed after the run, so they do not stay in the request's
        // MiFID parameters.
        parametriMifid.getParam().remove(info1);
        parametriMifid.getParam().remove(info2);

        String codiceControllo = "TMDMIGL_16";
        Map<String, RisultatoControlloCompleto> risultatiControlliMap = this.richiesta54.getRisultatiControlliMap();
        // The TMD-improvement flag is set only when the TMDMIGL_16 control exists and its overall
        // outcome is exactly 1. Otherwise it keeps its previous value.
        if (risultatiControlliMap != null && risultatiControlliMap.get(codiceControllo) != null){
            RisultatoControlloCompleto risultatoControlloCompleto = risultatiControlliMap.get(codiceControllo);
            RisultatoControllo risultatoControllo = risultatoControlloCompleto.getRisultatoComplessivo();
            if (risultatoControllo != null && risultatoControllo.getEsito() == 1)
                setMigliorativoControlloSuitabilityTMDPerPtfTest(true);
        }
        
        stampaRisultatoTestSuitability("LOTTI MINIMI", risultatiControlliMap);

        int esito = ((this.richiesta54.isAppropriatezza()) ?
                this.richiesta54.getEsitoAppropriatezza() :  this.richiesta54.getEsito());

        // Outcome 1 marks the test as improving and then also falls into the next block, which
        // sets adequacy. Outcome 0 only sets adequacy.
        if (esito == 1) {
            aggiornaInfoRichiesta(this.richiesta54, copiaPtfOriginale, copiaPtf, copiaPtfDelta, listaRisultatiControlliOriginali);
            setMigliorativoControlloSuitabilityPerPtfTest(true);
        }

        if (esito == 1 || esito == 0) {
            aggiornaInfoRichiesta(this.richiesta54, copiaPtfOriginale, copiaPtf, copiaPtfDelta, listaRisultatiControlliOriginali);
            setAdeguatoControlloSuitabilityPerPtfTest(lottiMinimiCoperti);
        }

        // Whatever the outcome, the request leaves this method with its saved portfolios and
        // control results reinstated.
        aggiornaInfoRichiesta(this.richiesta54, copiaPtfOriginale, copiaPtf, copiaPtfDelta, listaRisultatiControlliOriginali);
    }

    @Override
    protected void aggiungiSaldoFittizio(PtfIsr ptfOrig, PtfIsr ptfDelta, PtfIsr ptfSomma) {
        // A null maximum makes the placeholder use the minimum lot for simulations as the amount
        // taken by the tested security.
        aggiungiSaldoFittizio(ptfOrig, ptfDelta, ptfSomma, null);
    }
    
    @Override
    protected void aggiungiSaldoFittizio(PtfIsr ptfOrig, PtfIsr ptfDelta, PtfIsr ptfSomma, Double ctvmax) {
        //Si calcola il controvalore disponibile per i prossimi calcoli
        double ctvDeltaTitoloFittizio = Math.max(0.0, this.richiesta54.getImportoInvestibileLibero() - 
                ((ctvmax == null) ? this.getLottoMinimoPerSimulazioni() : ctvmax));
        // Nothing is added when no amount is left or when any of the three portfolios is missing.
        if (ctvDeltaTitoloFittizio > 0 && ptfOrig != null && ptfDelta != null && ptfSomma != null) {
            //Ora preparo i saldi fittizi
            GestoreTitoli16 gt = (GestoreTitoli16) GestoreTitoliAbstract.getInstance();
            
            //Saldo fittizio Delta
            String codice = PPEVariablesI.ISIN_FITTIZIO.getValue();
            double vrDelta = GestorePPEUtils.getValoreRichiesta(codice, ctvDeltaTitoloFittizio, 0.0);
            SaldoSuitability saldoDeltaTitoloFittizio = gt.getSaldo(codice);
            saldoDeltaTitoloFittizio.setCtv(ctvDeltaTitoloFittizio);
            saldoDeltaTitoloFittizio.setValoreRichiesta(vrDelta);

            //Saldo fittizio Orig
            double vrOrig = GestorePPEUtils.getValoreRichiesta(codice, 0.0, 0.0);
            SaldoSuitability saldoOrigTitoloFittizio = gt.getSaldo(codice);
            saldoOrigTitoloFittizio.setValoreRichiesta(vrOrig);
            
            //Saldo fittizio Somma
            SaldoSuitability saldoSommaTitoloFittizio = gt.getSaldo(codice);
            // The sum portfolio's placeholder equals the delta one, so sum = original + delta also
            // holds for this position.
            saldoSommaTitoloFittizio.setCtv(ctvDeltaTitoloFittizio);
            saldoSommaTitoloFittizio.setValoreRichiesta(vrDelta);

            ptfOrig.add(saldoOrigTitoloFittizio);
            ptfDelta.add(saldoDeltaTitoloFittizio);
            ptfSomma.add(saldoSommaTitoloFittizio);
        }
    }    

    @Override
    protected boolean isTitoloInPtfDeltaVincolato() {
        // Matches on full code ignoring case and stops at the first hit. An empty constrained
        // delta portfolio gives false.
        for (Object saldoObject : this.richiesta54.getPtfDeltaVincolato().getSaldi()) {
            SaldoSuitability saldoPtfDeltaVincolato = (SaldoSuitability)saldoObject;
            if (saldoPtfDeltaVincolato.getCodiceCompleto().equalsIgnoreCase(this.codiceCompleto))
                return true;
        }
        return false;
    }

    @Override
    protected boolean isTitoloInPtf(PtfIsr ptf) {
        // Case-insensitive full-code match over the given portfolio's balances. The old portfolio
        // and the kept portfolio both use it in init.
        for (Object saldoObject : ptf.getSaldi()) {
            SaldoSuitability saldo = (SaldoSuitability) saldoObject;
            if (saldo.getCodiceCompleto().equalsIgnoreCase(this.codiceCompleto))
                return true;
        }
        return false;
    }

    public boolean isTitoloCompatibileConModalitaRichiesta() {
        return titoloCompatibileConModalitaRichiesta;
    }

    public void setTitoloCompatibileConModalitaRichiesta(boolean titoloCompatibileConModalitaRichiesta) {
        this.titoloCompatibileConModalitaRichiesta = titoloCompatibileConModalitaRichiesta;
    }
}
