/*
 * Sets each domain title's maximum from the client's experience index against the minimum
 * experience each title requires. Before the loop, esito is set once from the kept portfolio: 0
 * when every holding is within the client's experience, 2 when one is not and improvement is
 * disabled for the COMPL control, and 1 otherwise. In the loop, a title within the client's
 * experience may take the lot-rounded free amount plus the value already kept. A title beyond it
 * gets 0, and titles without selection info are left out of the map.
 */
package it.eltavan.ppe.algoritmi.simulazioni;

import it.eltavan.paaengine.logic.Util;
import it.eltavan.utility.engines.EngineUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabileI;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.utility.RiskEngineException;

public class SimulazioneEspCon implements SimulazioneI {
    private static final Logger logger = Logger.getLogger(SimulazioneEspCon.class);

    private int esito = -1;

    public static final String codice = "SIM_ESP_CON";

    @Override
    public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio)
            throws RiskEngineException {

        // inizializzo la mappa dei titoli allocabili finali
        Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<>();
        Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();
        String esperienzaCliente = richiesta54.getParametriMifid().getEspCon();
        String bancaRete = richiesta54.getParametriPicking().getBancaRete();
        // The client's experience code is turned into a numeric index through the experience
        // profiles configured for the bank network.
        double indiceEsperienzaCliente = GestoreSuitability.getInstance().getParametri(bancaRete)
                .getProfiloEsperienza(esperienzaCliente).getIndice();

        // Default outcome, kept only when the portfolio is out of threshold and the COMPL control
        // allows improvement.
        setEsito(1);
        if (isPtfInSogliaConEspCliente(richiesta54.getPtfMantengo(), indiceEsperienzaCliente))
            setEsito(0);
        else {
            // portafoglio fuori soglia e migliorativo non abilitato
            if (!isPtfInSogliaConEspCliente(richiesta54.getPtfMantengo(), indiceEsperienzaCliente)
                    && !((ParametriSuitability) GestoreSuitability.getInstance().getParametri(bancaRete))
                            .getParametroControllo("COMPL").isMigliorativoAbilitato())
                setEsito(2);
        }

        // scorro la mappa dei titoli allocabili e determino un titolo alla
        // volta
        for (TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio()) {
            TitoloMassimoAllocabile titolo = (TitoloMassimoAllocabile) tit;
            // duplico
            titolo = titolo.cloneMe();
            // prendo l'oggetto InfoTitoloSelezionabile per il titolo
            InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54
                    .getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
            if (infoTitoloSelezionabile == null)
                continue;
            String primoCodice = infoTitoloSelezionabile.getPrimoCodice();
            String secondoCodice = infoTitoloSelezionabile.getSecondoCodice();
            String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
            String codiceCatalogo = infoTitoloSelezionabile.getCodiceCatalogo();

            // The comparison is inclusive: a client with index 3 may buy a title whose minimum
            // experience is 3.
            if (GestoreSuitability.getInstance().getEsperienzaMinimaTitolo(codiceCatalogo)
                    <= indiceEsperienzaCliente) {
                // prima di determinare il ctv max del titolo devo arrotondarlo
                double ctvMassimoArrotondato = infoTitoloSelezionabile
                        .determinaCtvMaxTitoloRispettanteLottiMinimi(richiesta54.getImportoInvestibileLibero());
                // prima di assegnare il ctvMassimo devo sommare a questo
                // eventuale controvalore gia' in portafoglio
                double ctvInPtfMantengo = GestoreTitoli.getInstance().getCtvInPtfCodiceCatalogoCompleto(
                        richiesta54.getPtfMantengo(), primoCodice, secondoCodice, codiceCompleto);
                // The kept value is added on top, so the maximum covers both what is held and the
                // new allocation.
                titolo.setCtvMassimo(ctvInPtfMantengo + ctvMassimoArrotondato);
            } else {
                // non ho l'esperienza minima
                // non devo fare niente e lasciare il ctvMassimo a 0
                titolo.setCtvMassimo(0);
            }

            logger.debug(codice + " " + titolo.getCodice() + " ctvMassimo: " + titolo.getCtvMassimo());
            // aggiungo il titolo alla mappa
            titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);
        }

        // ritorno la mappa di TitoloMassimoAllocabile
        return titoloMassimoAllocabileMap;
    }

    @Override
    public String getCodice() {
        return codice;
    }

    /**
     * Returns false for a null portfolio or for the -1 index, compared with EngineUtils.areEqual
     * rather than ==. An empty portfolio returns true.
     */
    private boolean isPtfInSogliaConEspCliente(PtfIsr ptf, double indiceEsperienzaCliente) {
        if (ptf == null || EngineUtils.areEqual(indiceEsperienzaCliente, -1.0))
            return false;
        for (Object saldoObj : ptf.getSaldi()) {
            SaldoSuitability saldo = (SaldoSuitability) saldoObj;
            // Clients 0 and 6 look up experience by catalog code, and all other clients by second
            // code.
            String codiceCatalogo = !Util.isCliente0() && !Util.isCliente6() ? saldo.getSecondoCodice()
                    : saldo.getCodiceCatalogo();
            double indiceEsperienzaMinimaTitolo = GestoreSuitability.getInstance()
                    .getEsperienzaMinimaTitolo(codiceCatalogo);
            // The first holding that needs more experience than the client has decides the result,
            // without scanning the rest.
            if (indiceEsperienzaMinimaTitolo > indiceEsperienzaCliente)
                return false;
        }
        return true;
    }

    public void setEsito(int esito) {
        this.esito = esito;
    }

    @Override
    public int getEsito() {
        return esito;
    }
}
