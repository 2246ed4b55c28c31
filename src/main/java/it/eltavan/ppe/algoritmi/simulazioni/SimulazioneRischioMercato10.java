package it.eltavan.ppe.algoritmi.simulazioni;

import it.eltavan.utility.engines.EngineUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.isr.model.SaldoIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabileI;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.var.IParametriCalcolo;
import eltavan.riskEngine.var.supplier.SupplierVar;
import eltavan.utility.RiskEngineException;

/**
 * La simulazione SIM_RISCHIO_MKT_10 prevede 3 possibili esiti:
 *
 * L’esito della simulazione è 0 quindi “ridotto possibile”, e l’importo
 * massimo risulta (Importo Investibile * (SOGLIA * TOLLERANZA – CVAR_FITTIZIO)
 * – CTV Portafoglio * (CVAR Portafoglio – CVAR_FITTIZIO)) / (CVAR_TITOLO –
 * CVAR_FITTIZIO). L’esito della simulazione è 1 quindi “Petroliera”, e
 * l’importo massimo risulta (Importo Investibile * (CVAR PTFold –
 * CVAR_FITTIZIO) – CTV Portafoglio * (CVAR Portafoglio – CVAR_FITTIZIO)) /
 * (CVAR_TITOLO – CVAR_FITTIZIO). L’esito della simulazione è 2 quindi “NO”,
 * l’importo massimo è nullo. In ogni caso l'importo è limitato all'Importo
 * Investibile Libero.
 */
public class SimulazioneRischioMercato10 extends SimulazioneRischioMercatoAbstract implements SimulazioneI {

    private final static Logger logger = Logger.getLogger(SimulazioneRischioMercato10.class);
    private int esito = -1;
    public static final String codice = "SIM_RISCHIO_MKT_10";

    /**
     * Calcola, per ogni titolo del massimo allocabile Dominio, l'importo
     * massimo che rispetta la soglia di rischio mercato del cliente (con
     * tolleranza). Se la verifica è negativa e il controllo migliorativo è
     * abilitato, la soglia diventa il cVarp del ptf old. I titoli da escludere
     * ricevono importo massimo nullo.
     *
     * @param messaggio messaggio contenente la richiesta
     * @return i titoli con l'importo massimo aggiornato, per codice
     * @throws RiskEngineException
     */
    @Override
    public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException {
        
        // salvo in un map gli esiti dell'algoritmo
        Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();

        Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();

        // ptf su cui fare il picking
        PtfIsr ptfSelezionato = richiesta54.getPtfSelezionato();

        double ctvPtfSelezionato = GestorePortafogliSE.getCtvPtf(ptfSelezionato);
        // importo investibile
        double importoInvestibile = richiesta54.getParametriPicking().getImportoInvestibile();
        // valore disponibile non toccando il mantengo
        double importoInvestibileLibero = richiesta54.getImportoInvestibileLibero();

        // calcolo cVar ptf selezionato
        double cVarpPtfSelezionato = calcolaCVarpPtf(ptfSelezionato, richiesta54.getParametriCalcolo());
        logger.debug("cVarpPtfSelezionato: " + cVarpPtfSelezionato);

        // calcolo soglia di rischio mercato
        double sogliaRischioMktCliente = getSogliaRischioMercato(richiesta54);

        // calcolo cVarp del titolo fittizio
        double cVarpTitoloFittizio
                = calcolaCVarpTitolo(GestoreTitoli.getInstance().getIsin(PPEVariablesI.ISIN_FITTIZIO.getValue()), richiesta54.getParametriCalcolo());
        double sogliaTolleranza = PPEVariablesI.SOGLIA_TOLLERANZA_SIM_RISCHIO_MERCATO_10.doubleValue();

        double cVarpTitolo, ctvMaxTitolo, lottoMinimo, ctvTitoloFittizio;

        // esito stays 2 only if no title passes the check or enters the improving branch.
        // Otherwise it holds the outcome of the last title that set it.
        setEsito(2);

        for (TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio()) {
            TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile) tit).cloneMe();
            
            InfoTitoloSelezionabile infoTitoloSelezionabile
                    = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
            // Titles that cannot be selected are left out of the result map, not given 0.
            if (infoTitoloSelezionabile == null) // titolo non presente tra i selezionabili
            {
                continue;
            }

            String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
            String codiceIsin = infoTitoloSelezionabile.getCodiceIsin();
            
            ctvMaxTitolo = 0.0;
            
            // titolo da escludere dal massimo allocabile: gli viene assegnato ctvMaxTitolo=0
            if (richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto)){
               titolo.setCtvMassimo(ctvMaxTitolo); 
            } else {  
            
                cVarpTitolo = calcolaCVarpTitolo(codiceIsin, richiesta54.getParametriCalcolo());
                lottoMinimo = infoTitoloSelezionabile.getLottoMinimoPerSimulazioni();
                // The filler is the free amount left after one minimum lot, never below 0.
                ctvTitoloFittizio = Math.max(0.0, importoInvestibileLibero - lottoMinimo);
                // The check weights the portfolio, one minimum lot and the fictitious filler by
                // their share of importoInvestibile. It compares the result with the threshold
                // scaled by the tolerance.
                if (ctvPtfSelezionato / importoInvestibile * cVarpPtfSelezionato 
                    + lottoMinimo / importoInvestibile * cVarpTitolo 
                    + ctvTitoloFittizio / importoInvestibile * cVarpTitoloFittizio
                        <= sogliaRischioMktCliente * sogliaTolleranza ) {
                    setEsito(0);
                    ctvMaxTitolo = importoInvestibileLibero;
                    if (!EngineUtils.areEqual(cVarpTitolo, 0.0) && cVarpTitolo - cVarpTitoloFittizio > 0.0) {
                        // Same solution as the base rule, with threshold soglia * tolleranza.
                        // Example: I=100, ctvPtf=60, cP=5, cF=1, soglia=4, tolleranza=1.1, cT=9
                        // gives (100*(4.4 - 1) - 240) / 8 = 12.5. The result is bounded to the
                        // range from 0 to importoInvestibileLibero.
                        ctvMaxTitolo = Math.min(
                                Math.max(0.0, (importoInvestibile * (sogliaRischioMktCliente * sogliaTolleranza - cVarpTitoloFittizio) 
                                    - ctvPtfSelezionato * (cVarpPtfSelezionato - cVarpTitoloFittizio)) / (cVarpTitolo - cVarpTitoloFittizio)),
                                importoInvestibileLibero);
                    }
                } else {
                    // Uses the control code RMMIGL_10. When it is off, ctvMaxTitolo stays 0.
                    if (((ParametriSuitability) GestoreSuitability.getInstance().getParametri(richiesta54.getParametriPicking().getBancaRete())).getParametroControllo("RMMIGL_10").isMigliorativoAbilitato()) {
                        // esito migliorativo: la soglia diventa il cVarp del ptf old
                        setEsito(1);
                        // Same guard as the base rule: the divisor below must be positive, and a
                        // zero cVarp counts as not available.
                        if (EngineUtils.areEqual(cVarpTitolo, 0.0) || cVarpTitolo - cVarpTitoloFittizio <= 0.0) {
                            ctvMaxTitolo = importoInvestibileLibero;
                        } else { 
                            PtfIsr ptfOld = richiesta54.getPtfOld();
                            // calcola le misure di rischio del ptf old
                            double cVarpPtfOld = calcolaCVarpPtf(ptfOld, richiesta54.getParametriCalcolo());
                            logger.debug("cVarpPtfOld: " + cVarpPtfOld);
                            ctvMaxTitolo 
                                = Math.min( Math.max(0.0, (importoInvestibile * (cVarpPtfOld - cVarpTitoloFittizio) 
                                    - ctvPtfSelezionato * (cVarpPtfSelezionato - cVarpTitoloFittizio)) / (cVarpTitolo - cVarpTitoloFittizio)),
                                    importoInvestibileLibero);
                        }
                    }
                }
            }
            
            double ctvMaxTitoloArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);

            // il mantengo non viene sommato al ctv massimo
            double ctvMantengoPerRisposta = 0.0;     
                   
            // Unlike SIM_RISCHIO_MKT, the mantengo amount is not added. The maximum is only the
            // new allowed amount.
            titolo.setCtvMassimo(ctvMantengoPerRisposta + ctvMaxTitoloArrotondato);
            
            logger.debug(this.getCodice() + " " + titolo.getCodice() + " ctvMassimo: " + titolo.getCtvMassimo());
            titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);
        }
        return titoloMassimoAllocabileMap;
    }

    /**
     * Calcola Tolleranza Cliente
     *
     * @param richiesta richiesta del cliente
     * @return la soglia var del profilo di tolleranza del cliente
     */
    @Override
    protected double getSogliaRischioMercato(RichiestaSuitability richiesta) {
        // Uses the bank code and risk level from the MiFID parameters. It takes the VaR threshold
        // of the tolerance profile, not the one inherited.
        return GestoreSuitability.getInstance().getParametri(richiesta.getParametriMifid().getCodiceBanca()).getProfiloTolleranza(richiesta.getParametriMifid().getRischio()).getSogliaVar();
    }

    /**
     * Calcola cVarp del ptf indicato
     *
     * @param ptf portafoglio
     * @param param parametri di calcolo
     * @return il cVarp del ptf
     */
    private double calcolaCVarpPtf(PtfIsr ptf, IParametriCalcolo param) {
        // processaPtfVar fills the measures that are read on the next line.
        SupplierVar supplierVar = new SupplierVar();
        supplierVar.processaPtfVar(ptf, param);
        return ptf.getMisure().getCVarp();
    }

    /**
     * Calcola cVarp del titolo indicato
     *
     * @param codiceTitolo codice del titolo
     * @param param parametri di calcolo
     * @return il cVarp del titolo, 0 se non disponibile
     */
    private double calcolaCVarpTitolo(String codiceTitolo, IParametriCalcolo param) {
        SaldoIsr saldo = new SaldoIsr();
        saldo.setCodice(codiceTitolo);
        saldo.trovaTitolo();
        saldo.calcolaMisureRischio(param);
        // A missing title or missing measures give 0, which the guards above treat as no cVarp.
        if (saldo.getTitolo() != null && saldo.getTitolo().getMisure() != null) {
            return saldo.getTitolo().getMisure().getCVarp();
        } else {
            return 0.0;
        }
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
