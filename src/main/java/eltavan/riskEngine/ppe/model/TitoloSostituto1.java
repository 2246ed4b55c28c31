/*
 * Decides whether one candidate security can stand in for a given security to be replaced within a
 * request, and registers it as a substitute if it can. The constructor builds the candidate's
 * composite code, its risk code and default state from its product parameters. init() then runs a
 * chain of checks: catalogue presence, identity, complexity, complex-instrument exclusion, service
 * model, substitutable typology, bank network, liquidity bucket, minimum lots, market risk, credit
 * risk and adherence. It returns at the first failure. Showcase flags raise the priority, and the
 * highest priority skips the risk and adherence checks. A passing candidate is appended to the
 * replaced security's substitute list, and each passing call of init() appends it again.
 */
package eltavan.riskEngine.ppe.model;

import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.ppe.gestori.GestoreTitoli1;
import it.eltavan.utility.NullLogger;
import it.eltavan.utility.StringUtil;

import org.apache.log4j.Logger;

import eltavan.riskEngine.isr.model.SaldoIsr;
import eltavan.riskEngine.isr.supplier.GestoreIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.rischio.Titolo;
import eltavan.riskEngine.rischio.supplier.GestoreRischio;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo1;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.check.impl.CheckComplessita1;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloRischioConcentrazioneComplessi1;
import eltavan.utility.RiskEngineException;

public class TitoloSostituto1 extends TitoloSostituto {
    
    private static final Logger LOGGER = Logger.getLogger(TitoloSostituto1.class);
    
    /**
     * Ranking levels. Low is the default, medium marks a commercial-showcase candidate, and high
     * marks a candidate whose level-2 showcase branch matches the replaced security's.
     */
    private static final int PRIORITA_BASSA = 0;
    private static final int PRIORITA_MEDIA = 1;
    private static final int PRIORITA_ALTA  = 2;

    private static final String RAMO_VETRINA_2 =      "RAMO_VETRINA_2";
    private static final String FLAG_VETRINA =        "FLAG_VETRINA";
    private static final String PRIORITA_SOSTITUENDI="PRIORITA_SOSTITUENDI";
    private static final String MODELLO_SERVIZIO_TUTTI = "0";
    /**
     * Product-parameter key holding the candidate's service model; the value "0" admits the
     * candidate under any service.
     */
    private static final String MODELLO_SERVIZIO_KEY = "SEGMENTO";
    
    private String codiceBloomberg;
    
    private boolean flagVetrina;
    
    private String vetrinaLivello2;
    
    private boolean tipologiaProdottoSostituibileCompatibile;
    
    /**
     * Ordering value read from PRIORITA_SOSTITUENDI; it stays at the constructor's 9999 when that
     * parameter is blank or not numeric.
     */
    private int prioritaSostituendi;
    
    
    public TitoloSostituto1(final Richiesta53 richiesta53,
            final TitoloSostituendo titoloSostituendo,
            final String codiceTitoloSostituto, final ParametriProdotto ppTitoloSostituto)
            throws RiskEngineException{
        this.richiesta53 = richiesta53;
        this.titoloSostituendo = titoloSostituendo;
        codiceTitoloSostituendo = titoloSostituendo.getCodice();
        codiceRischioTitoloSostituendo = titoloSostituendo.getCodiceRischioTitoloSostituendo();
        
        // The composite code is the given code, the SaldoSuitability separator and
        // CODICE_INTERNO_PPE. If that key is absent, Java string concatenation appends the text
        // "null". init() compares this composite against the replaced security's code.
        this.codiceTitoloSostituto = codiceTitoloSostituto + new SaldoSuitability().getSeparatore()
                + ppTitoloSostituto.getParametriProdottoMap().get(
                        "CODICE_INTERNO_PPE");
        
        parametriProdotto = ppTitoloSostituto;
        
        // The ISIN is the key used for the catalogue, risk and ISR lookups in init().
        codiceRischioTitoloSostituto = GestoreTitoli1.getInstance().getIsin(ppTitoloSostituto);
   
        codiceBloomberg = null;
        
        tipologiaProdottoSostituibileCompatibile = false;
        
        prioritaSostituendi = 9999;
    
        priorita = PRIORITA_BASSA;
    }

    @Override
    public void init() throws RiskEngineException {
   
        // A candidate missing from the suitability catalogue is dropped before any flag is set, so
        // every compatibility field keeps its constructor or base-class default.
        final ParametriCatalogo1 pc = (ParametriCatalogo1) GestoreSuitability.getInstance().getParametroCatalogo(
                codiceRischioTitoloSostituto);
        if (pc == null) {
            LOGGER.debug("Attenzione: titolo " + codiceRischioTitoloSostituto
                    + " non presente nel catalogo suitability");
            return;
        } 
       
        // The comparison ignores case, so a candidate whose code matches the replaced one in any
        // letter case is marked as not different and is never registered.
        if (codiceTitoloSostituendo.equalsIgnoreCase(codiceTitoloSostituto)) {
            titoloSostitutoDiversoDaSostituendo = false;
            return;
        }
        
        // The flag is stored before it is tested, so it stays readable on the object after a
        // rejection.
        setComplessitaCommercialeCompatibile(new CheckComplessita1().isComplessitaOK(
                richiesta53, pc));
        if (!isComplessitaCommercialeCompatibile()) {
            LOGGER.debug(codiceRischioTitoloSostituto + " non compatibile per complessita'");
            return;
        }
    
        final boolean isTitoloComplesso = ControlloRischioConcentrazioneComplessi1
                .isTitoloComplesso(pc);
        if (isTitoloComplesso) {
            LOGGER.debug(codiceRischioTitoloSostituto
                    + " non compatibile in quanto titoloComplesso" );
            return;
        }
        
        String servizio = parametriProdotto.getParametriProdottoMap().get(
                MODELLO_SERVIZIO_KEY);
        
        // The candidate passes if its service is "0" or equals the request's MiFID service. A
        // missing SEGMENTO value fails both tests and rejects the candidate.
        if (!MODELLO_SERVIZIO_TUTTI.equals(servizio)
                && !richiesta53.getParametriMifid().getServizio().equals(servizio)) {
            LOGGER.debug(codiceRischioTitoloSostituto + " non compatibile per modello di servizio");
            return;
        }
        
        // The cast requires the replaced security to be a TitoloSostituendo1, otherwise
        // ClassCastException is thrown. The candidate's catalogue typology must appear in that
        // security's compatible typologies.
        setTipologiaProdottoSostituibileCompatibile(((TitoloSostituendo1) titoloSostituendo)
                .getTipologieCompatibili().contains(
                        pc.getTipologiaProdottoSostituibile()));
        if (!isTipologiaProdottoSostituibileCompatibile()) {
            LOGGER.debug(codiceRischioTitoloSostituto
                    + " non compatibile per tipologiaSostiutibile: "
                    + pc.getTipologiaProdottoSostituibile());
            return;
        }
        
        // Network compatibility is computed here by the static GestoreTitoli1 check against the
        // request's bank code, not by determinaCompatibilitaRete.
        titoloCompatibilePerRete = GestoreTitoli1.isCompatibileBancaRete(parametriProdotto,
                richiesta53.getParametriMifid().getCodiceBanca());
        if (!titoloCompatibilePerRete) {
            LOGGER.debug(codiceRischioTitoloSostituto + " non compatibile per bancarete");
            return;
        }
        
        // The bucket check runs only when the catalogue provides a bucket, and the value must
        // parse as an integer or NumberFormatException leaves init(). A candidate in bucket 3
        // against a replaced bucket of 2 is rejected; an equal or lower bucket passes.
        if (StringUtil.isStringNotEmpty(pc.getBucket())) {
            setBucketControlloLiquidabilita(Integer.parseInt(pc.getBucket()));
            if (getBucketControlloLiquidabilita() > titoloSostituendo
                    .getBucketControlloLiquidabilita()) {
                LOGGER.debug(codiceRischioTitoloSostituto
                        + " non compatibile per buket liquidabilita': "
                        + getBucketControlloLiquidabilita());
                return;
            }
        }
        
        // determinaCompatibilitaLottiMinimi sets the flag that the next line reads.
        determinaCompatibilitaLottiMinimi();
        if (!isLottiMinimiCompatibiliConTitoloSostituendo()) {
            LOGGER.debug(codiceRischioTitoloSostituto + " non compatibile per lotto minimo");
            return;
        }
        
        final String isVetrinaCommerciale = parametriProdotto
                .getParametriProdottoMap().get(FLAG_VETRINA);
        
        // Only the exact string "1" counts as a commercial showcase, which sets the flag and
        // medium priority.
        if("1".equals(isVetrinaCommerciale)){
            setFlagVetrina(true);
            setPriorita(PRIORITA_MEDIA);  
        }
        LOGGER.debug("Flag vetrina commerciale sostituto " + codiceRischioTitoloSostituto
                + ": " + ("1".equals(isVetrinaCommerciale)));
       
        final String vetrinaCommercialeLivello2Sostituendo = getTitoloSostituendo().getParametriProdotto().getParametriProdottoMap().get(RAMO_VETRINA_2);
        LOGGER.debug("Vetrina commerciale livello 2 sostituendo "+ codiceRischioTitoloSostituendo+": "+ vetrinaCommercialeLivello2Sostituendo);
        
        // Level-2 matching happens only when the replaced security has a branch. The candidate's
        // branch is stored even when it differs. An equal branch raises the priority to high,
        // overriding medium, and that later bypasses the risk checks.
        if(StringUtil.isStringNotEmpty(vetrinaCommercialeLivello2Sostituendo)){
            final String vetrinaCommercialeLivello2Sostituto = parametriProdotto.getParametriProdottoMap().get(RAMO_VETRINA_2);
            LOGGER.debug("Vetrina commerciale livello 2 sostituto "+ codiceRischioTitoloSostituto+": "+ vetrinaCommercialeLivello2Sostituto);
            setVetrinaLivello2(vetrinaCommercialeLivello2Sostituto);
            if(vetrinaCommercialeLivello2Sostituendo.equals(vetrinaCommercialeLivello2Sostituto)){
                setPriorita(PRIORITA_ALTA);
            }
        }
        
        // same level-2 showcase as the replaced security: risk and adherence checks are skipped
        final boolean skipControlliRMRCAD = (getPriorita() == PRIORITA_ALTA);
        if (skipControlliRMRCAD) {
            LOGGER.debug(codiceRischioTitoloSostituto + ": skip controlli RM RC AD");
            setRischioMercatoCompatibileConTitoloSotituendo(true);
            setScostamentoDaRischioMercatoTitoloSostituendo(0);
            setRischioCreditoCompatibileConTitoloSotituendo(true);
            setScostamentoDaRischioCreditoTitoloSostituendo(0);
            setAderenzaConTitoloSostituendo(1);
        } else {
            // Market risk is the VaR measure of the candidate's risk profile under the request's
            // calculation parameters. The deviation is the absolute difference from the replaced
            // security's market risk.
            final Titolo titolo = GestoreRischio.getInstance().getTitolo(
                    codiceRischioTitoloSostituto);
            titolo.calcolaTutteMisureRischio(richiesta53.getParametriCalcolo());
            
            if(titolo.getMisure()!=null){
                setRischioMercato(titolo.getMisure().getVarp());
                setScostamentoDaRischioMercatoTitoloSostituendo(Math.abs(getRischioMercato()
                        - titoloSostituendo.getRischioMercato()));
            }

            // Credit risk comes from an ISR balance with an exposure of 1, so the one-year
            // expected loss is per unit. It is scaled by 100 to a percentage; for example 0.012
            // becomes 1.2.
            final SaldoIsr saldo = new SaldoIsr();
            saldo.setTitoloIsr(GestoreIsr.getInstance().getTitoloIsr(
                    codiceRischioTitoloSostituto));
            saldo.setValoreEsp(1);
            saldo.calcolaMisureIsr(richiesta53.getParametriCalcolo());

            if(saldo.getMisureIsrSaldo()!=null){
                setRischioCredito(saldo.getMisureIsrSaldo().getEl1y_perc() * 100);
                setScostamentoDaRischioCreditoTitoloSostituendo(Math.abs(getRischioCredito()
                        - titoloSostituendo.getRischioCredito()));   
            }
            
            // Market risk must fall within a band around the replaced value. For example, with a
            // replaced risk of 10 and coefficients of 0.8 and 1.2, only values from 8 to 12
            // inclusive pass.
            if (getRischioMercato() >= (titoloSostituendo.getRischioMercato() * PPEVariablesI.COEFF_RM_PROD_SOST_LOW.doubleValue())
                    && getRischioMercato() <= (titoloSostituendo.getRischioMercato() * PPEVariablesI.COEFF_RM_PROD_SOST_UP.doubleValue())) {
                setRischioMercatoCompatibileConTitoloSotituendo(true);
            } else {
                LOGGER.debug(codiceRischioTitoloSostituto
                        + " non compatibile per rischio mercato: " + getRischioMercato());
                return;
            }

            // The same inclusive band rule applies to credit risk, using the credit coefficients.
            if (getRischioCredito() >= (titoloSostituendo.getRischioCredito() * PPEVariablesI.COEFF_RC_PROD_SOST_LOW.doubleValue())
                    && getRischioCredito() <= (titoloSostituendo.getRischioCredito() * PPEVariablesI.COEFF_RC_PROD_SOST_UP.doubleValue())) {
                setRischioCreditoCompatibileConTitoloSotituendo(true);
            } else {
                LOGGER.debug(codiceRischioTitoloSostituto
                        + " non compatibile per rischio credito: " + getRischioCredito());
                return;
            }
            
            // calcolaAderenza stores the adherence score on this object. A score below the
            // configured minimum rejects the candidate.
            calcolaAderenza(richiesta53, titoloSostituendo, this);
            if (getAderenzaConTitoloSostituendo() < PPEVariablesI.ADERENZA_MINIMA_TITOLI_SOSTITUTIVI.doubleValue()) {
                LOGGER.debug(codiceRischioTitoloSostituto
                        + " non compatibile per aderenza: " + getAderenzaConTitoloSostituendo());
                return;
            }
            
        }
        
        // The ordering value is optional. A non-numeric value is swallowed and leaves 9999 in
        // place.
        String prioritaSostituendii =  getParametriProdotto().getParametriProdottoMap().get(PRIORITA_SOSTITUENDI);
        if(StringUtil.isStringNotEmpty(prioritaSostituendii)){
            try{
                setPrioritaSostituendi(Integer.valueOf(prioritaSostituendii));
            }catch (NumberFormatException e) {
                NullLogger.getLogger("").debug(e);
            }
        }
        
        // The Bloomberg code is recorded only for candidates that reached this point.
        setCodiceBloomberg(getParametriProdotto().getParametriProdottoMap().get(
                "CODICEBLOOMBERG"));
        
        // Registration in the replaced security's list is the only signal that the candidate
        // passed; every earlier return leaves it out.
        titoloSostituendo.getListaTitoliSostituti().add(this);
        
    }
    
    /**
     * The override always reports network compatibility as true. init() computes the real value
     * itself and does not call this method.
     */
    @Override
    protected void determinaCompatibilitaRete() {
        titoloCompatibilePerRete = true;
    }

    public String getCodiceBloomberg() {
        return codiceBloomberg;
    }

    public void setCodiceBloomberg(final String codiceBloomberg) {
        this.codiceBloomberg = codiceBloomberg;
    }

    public boolean isFlagVetrina() {
        return flagVetrina;
    }

    public void setFlagVetrina(final boolean flagVetrina) {
        this.flagVetrina = flagVetrina;
    }

    public String getVetrinaLivello2() {
        return vetrinaLivello2;
    }

    public void setVetrinaLivello2(final String vetrinaLivello2) {
        this.vetrinaLivello2 = vetrinaLivello2;
    }

    public boolean isTipologiaProdottoSostituibileCompatibile() {
        return tipologiaProdottoSostituibileCompatibile;
    }

    public void setTipologiaProdottoSostituibileCompatibile(
            final boolean tipologiaProdottoSostituibileCompatibile) {
        this.tipologiaProdottoSostituibileCompatibile = tipologiaProdottoSostituibileCompatibile;
    }

    public int getPrioritaSostituendi() {
        return prioritaSostituendi;
    }

    public void setPrioritaSostituendi(final int prioritaSostituendi) {
        this.prioritaSostituendi = prioritaSostituendi;
    }

}
