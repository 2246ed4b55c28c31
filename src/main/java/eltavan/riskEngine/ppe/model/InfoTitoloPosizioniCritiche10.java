/*
 * Builds the credit-risk data for one security in a critical position, all inside the constructor.
 * It derives the security's codes, then its one-year expected-loss percentage from an ISR balance.
 * It compares that percentage with the single-security threshold plus tolerance from the
 * suitability control registered under "RCS_10", and then computes the credit-risk contribution.
 * determinaCodici must run first, because every later step reads the codes it sets.
 */
package eltavan.riskEngine.ppe.model;

import org.apache.log4j.Logger;

import eltavan.riskEngine.isr.model.SaldoIsr;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.ControlloSuitabilityFactory;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.ControlloSuitabilityI;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloRischioCreditoSingolo10;
import eltavan.riskEngine.var.IParametriCalcolo;
import eltavan.utility.RiskEngineException;

public class InfoTitoloPosizioniCritiche10 extends InfoTitoloPosizioniCritiche {
    private final static Logger LOGGER = Logger.getLogger(InfoTitoloPosizioniCritiche10.class);
    
    public InfoTitoloPosizioniCritiche10(InfoCritiche infoCritiche) throws RiskEngineException {
        determinaCodici(infoCritiche);
        // The percentage must exist before the threshold comparison below. For example, 0.02 from
        // the ISR measures becomes 2.0.
        this.el1yPerc = calcolaEl1yPerc(this.codiceRischio, infoCritiche.getRichiesta().getParametriCalcolo());
        LOGGER.debug("el1y_perc: " + this.el1yPerc + " " + this.codiceCompleto);
        // The request is cast to Richiesta55 for both threshold lookups. With a threshold of 2.0
        // and a tolerance of 0.5 the limit is 2.5, so an el1yPerc of 2.0 is within threshold and
        // 2.6 is not.
        double sogliaRcTitoloConTolleranza = getSogliaRCSingoloTitolo((Richiesta55)infoCritiche.getRichiesta()) + getSogliaRCTolleranzaSingoloTitolo((Richiesta55)infoCritiche.getRichiesta());
        LOGGER.debug("sogliaRcTitoloConTolleranza: " + sogliaRcTitoloConTolleranza);
        this.inSogliaRischioCredito = (this.el1yPerc <= sogliaRcTitoloConTolleranza);
        this.conRC = calcolaContributoRC((Richiesta55)infoCritiche.getRichiesta(), this.codiceCompleto, infoCritiche.getRichiesta().getParametriCalcolo());
        LOGGER.debug("conRC: " + this.conRC + " " + this.codiceCompleto);
    }

    private double calcolaEl1yPerc(String codiceRischio, IParametriCalcolo param) {
        SaldoIsr saldo = creaSaldoIsr(codiceRischio, param);
        saldo.calcolaMisureIsr(param);
        if (saldo.getMisureIsrSaldo() != null) {
            return saldo.getMisureIsrSaldo().getEl1y_perc() * 100.;
        }
        // When the balance has no ISR measures, Double.MAX_VALUE makes the security exceed any
        // finite threshold, so inSogliaRischioCredito ends up false.
        return Double.MAX_VALUE;
    }
    
    private double getSogliaRCSingoloTitolo(RichiestaSuitability richiesta) {
        ControlloSuitabilityI controllo =  ControlloSuitabilityFactory.getInstance().getControllo("RCS_10");
        if (controllo != null) {
            // The cast requires that the control registered under this key is a
            // ControlloRischioCreditoSingolo10; any other type throws ClassCastException.
            return ((ControlloRischioCreditoSingolo10)controllo).getSogliaRCSingoloTitolo(richiesta);
        }
        // With no control registered, both the threshold and the tolerance are 0, so only a
        // non-positive el1yPerc counts as within threshold.
        return 0;
        
    }

    private double getSogliaRCTolleranzaSingoloTitolo(RichiestaSuitability richiesta) {
        ControlloSuitabilityI controllo =  ControlloSuitabilityFactory.getInstance().getControllo("RCS_10");
        if (controllo != null) {
            return ((ControlloRischioCreditoSingolo10)controllo).getSogliaRCTolleranzaSingoloTitolo(richiesta);
        }
        return 0;
        
    }
}
