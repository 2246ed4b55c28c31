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
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.var.IParametriCalcolo;
import eltavan.riskEngine.var.supplier.SupplierVar;
import eltavan.utility.RiskEngineException;

/**
 * La simulazione SIM_RISCHIO_MKT prevede 3 possibili esiti:
 *
 * L’esito della simulazione è 0 quindi “ridotto possibile”, e l’importo
 * massimo risulta (Importo Investibile * (SOGLIA – CVAR_FITTIZIO) – CTV
 * Portafoglio * (CVAR Portafoglio – CVAR_FITTIZIO)) / (CVAR_TITOLO –
 * CVAR_FITTIZIO). L’esito della simulazione è 1 quindi “Petroliera”, e
 * l’importo massimo risulta (Importo Investibile * (CVAR PTFold –
 * CVAR_FITTIZIO) – CTV Portafoglio * (CVAR Portafoglio – CVAR_FITTIZIO)) /
 * (CVAR_TITOLO – CVAR_FITTIZIO). L’esito della simulazione è 2 quindi “NO”,
 * l’importo massimo è pari al valore Mantengo. In ogni caso l'importo è
 * limitato all'Importo Investibile Libero.
 */
public class SimulazioneRischioMercato extends SimulazioneRischioMercatoAbstract implements
        SimulazioneI {

    private final static Logger logger = Logger.getLogger(SimulazioneRischioMercato.class);
    private int esito = -1;
    public static final String codice = "SIM_RISCHIO_MKT";

    /**
     * Calcola, per ogni titolo del massimo allocabile Dominio, l'importo
     * massimo che rispetta la soglia di rischio mercato del cliente. Se la
     * verifica è negativa e il controllo migliorativo è abilitato, la soglia
     * diventa il cVarp del ptf old.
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

        SupplierVar supplierVar = new SupplierVar();
        // Fills the measures read on the next line, so it must come first.
        supplierVar.processaPtfVar(ptfSelezionato, richiesta54.getParametriCalcolo());

        // cVarp del ptf selezionato
        double cVarpPtfSelezionato = ptfSelezionato.getMisure().getCVarp();

        // calcolo soglia di rischio mercato
        double sogliaRischioMktCliente = getSogliaRischioMercato(richiesta54);

        // calcolo cVarp del titolo fittizio
        double cVarpTitoloFittizio = calcolaCVarpTitolo(PPEVariablesI.ISIN_FITTIZIO.getValue(), richiesta54.getParametriCalcolo());
        double cVarpTitolo, ctvMaxTitolo, lottoMinimo, ctvTitoloFittizio;

        // esito is shared by all titles. It stays 2 only if no title passes the check or enters
        // the improving branch. Otherwise it holds the outcome of the last title that set it.
        setEsito(2);

        for (TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio()) {
            // Works on a copy so the Dominio list entries are not changed.
            TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile) tit).cloneMe();
            InfoTitoloSelezionabile infoTitoloSelezionabile
                    = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
            // Titles that cannot be selected are left out of the result map, not given 0.
            if (infoTitoloSelezionabile == null) // titolo non presente tra i selezionabili
            {
                continue;
            }
            String codiceTitolo = infoTitoloSelezionabile.getPrimoCodice();
            String secondoCodice = infoTitoloSelezionabile.getSecondoCodice();
            String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
            String codiceIsin = GestoreTitoli.getInstance().getIsin(codiceCompleto);
            cVarpTitolo = calcolaCVarpTitolo(codiceIsin, richiesta54.getParametriCalcolo());
            lottoMinimo = infoTitoloSelezionabile.getLottoMinimoPerSimulazioni();
            // The filler is the free amount left after one minimum lot, never below 0.
            ctvTitoloFittizio = Math.max(0.0, importoInvestibileLibero - lottoMinimo);

            ctvMaxTitolo = 0.0;
            // Tests a mix made of the current portfolio, one minimum lot of the title and the
            // fictitious title filling the rest. Each cVarp is weighted by its share of
            // importoInvestibile.
            if (ctvPtfSelezionato / importoInvestibile * cVarpPtfSelezionato + lottoMinimo / importoInvestibile * cVarpTitolo + ctvTitoloFittizio / importoInvestibile * cVarpTitoloFittizio
                    <= sogliaRischioMktCliente) {
                setEsito(0);
                ctvMaxTitolo = importoInvestibileLibero;
                // The division below needs a positive divisor. A zero cVarp, which
                // calcolaCVarpTitolo returns when no measure is found, or a title no riskier than
                // the filler leaves the whole free amount.
                if (!EngineUtils.areEqual(cVarpTitolo, 0.0) && cVarpTitolo - cVarpTitoloFittizio > 0.0) {
                    // Solves for the title amount x that brings the mix exactly to the threshold,
                    // with the filler taking the rest of importoInvestibile: x = (I*(soglia - cF)
                    // - ctvPtf*(cP - cF)) / (cT - cF). Example: I=100, ctvPtf=60, cP=5, cF=1,
                    // soglia=4, cT=9 gives (300 - 240) / 8 = 7.5. The result is then bounded to
                    // the range from 0 to importoInvestibileLibero.
                    ctvMaxTitolo = Math.min(
                            Math.max(0.0, (importoInvestibile * (sogliaRischioMktCliente - cVarpTitoloFittizio) - ctvPtfSelezionato * (cVarpPtfSelezionato - cVarpTitoloFittizio)) / (cVarpTitolo - cVarpTitoloFittizio)),
                            importoInvestibileLibero);
                }
            } else {
                // With the improving control off, ctvMaxTitolo stays 0 and the title keeps only
                // its mantengo amount.
                if (((ParametriSuitability) GestoreSuitability.getInstance().getParametri(richiesta54.getParametriPicking().getBancaRete())).getParametroControllo("RMMIGL").isMigliorativoAbilitato()) {
                    // esito migliorativo: la soglia diventa il cVarp del ptf old
                    setEsito(1);
                    if (EngineUtils.areEqual(cVarpTitolo, 0.0) || cVarpTitolo - cVarpTitoloFittizio <= 0.0) {
                        ctvMaxTitolo = importoInvestibileLibero;
                    } else if (cVarpTitolo <= sogliaRischioMktCliente) {
                        PtfIsr ptfOld = richiesta54.getPtfOld();
                        // calcola le misure di rischio del ptf old
                        supplierVar.processaPtfVar(ptfOld, richiesta54.getParametriCalcolo());
                        double cVarpPtfOld = ptfOld.getMisure().getCVarp();
                        ctvMaxTitolo = Math.min(Math.max(0.0, (importoInvestibile * (cVarpPtfOld - cVarpTitoloFittizio) - ctvPtfSelezionato * (cVarpPtfSelezionato - cVarpTitoloFittizio)) / (cVarpTitolo - cVarpTitoloFittizio)), importoInvestibileLibero);
                    }
                }
            }
            double ctvMaxTitoloArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);

            // Calcola importo che questo titolo ha ora nel ptf mantengo
            double ctvInPtfMantengo = GestoreTitoli.getInstance().getCtvInPtfCodiceCatalogoCompleto(richiesta54.getPtfMantengo(), codiceTitolo, secondoCodice, codiceCompleto);

            // The mantengo amount already held is added on top of the new allowed amount.
            titolo.setCtvMassimo(ctvInPtfMantengo + ctvMaxTitoloArrotondato);

            logger.debug(this.getCodice() + " " + titolo.getCodice() + " ctvMassimo: " + titolo.getCtvMassimo());
            titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);
        }
        return titoloMassimoAllocabileMap;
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
