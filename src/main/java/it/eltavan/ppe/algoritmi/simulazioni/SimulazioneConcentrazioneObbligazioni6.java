package it.eltavan.ppe.algoritmi.simulazioni;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabileI;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo6;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.utility.RiskEngineException;

/**
 * Calcola il ctvMassimo considerando la soglia di diversificazione del titolo.
 * <p>
 * ctvMaxTitolo = max{sogliaDiv * importoInvestibile - ctvMantengoTitolo, 0}
 */
public class SimulazioneConcentrazioneObbligazioni6 implements SimulazioneI {
    public static final String codice = "SIM_CONCENTRAZIONE_OBBLIGAZIONI_6";

    private static final Logger logger = Logger.getLogger(SimulazioneConcentrazioneObbligazioni6.class);

    private int esito = -1;

    @Override
    public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio)
            throws RiskEngineException {

        // inizializzo la mappa dei titoli allocabili finali
        Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<>();
        Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();
        double importoInvestibile = richiesta54.getParametriPicking().getImportoInvestibile();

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

            double ctvMaxTitolo = 0;
            // A catalogue entry of another type would fail this cast with ClassCastException.
            ParametriCatalogo6 pc = (ParametriCatalogo6) GestoreSuitability.getInstance()
                    .getParametroCatalogo(codiceCatalogo);

            // senza parametri di catalogo o con titolo escluso dal massimo
            // allocabile salto il controllo
            if (pc == null
                    || richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto)) {
                titolo.setCtvMassimo(ctvMaxTitolo);
            } else {
                double sogliaTitolo = pc.getSogliaDiversificazione();

                // devo effettuare un controllo rischio di concentrazione
                double ctvInPtfMantengo = GestoreTitoli.getInstance().getCtvInPtfCodiceCatalogoCompleto(
                        richiesta54.getPtfMantengo(), primoCodice, secondoCodice, codiceCompleto);

                // The threshold caps the whole holding, so the held amount is subtracted here
                // rather than added later. Example: soglia 0.05 and 200000 investible give 10000.
                // Holding 4000 leaves 6000, and holding 12000 gives 0.
                ctvMaxTitolo = Math.max(0, sogliaTitolo * importoInvestibile - ctvInPtfMantengo);

                logger.debug("controllo su titolo: " + codiceCompleto + " sogliaDiversificazione: " + sogliaTitolo
                        + ", ctvMantengoTitolo: " + ctvInPtfMantengo + ", ctvMaxTitolo: " + ctvMaxTitolo);
            }

            // prima di settare il ctvMassimo del titolo devo arrotondarlo e
            // controllare rispetto ai lotti minimi
            double ctvMaxTitoloArrotondato = infoTitoloSelezionabile
                    .determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);
            // The held amount is not added back, because the formula above already accounts for
            // it.
            titolo.setCtvMassimo(ctvMaxTitoloArrotondato);
            logger.debug("ctvMaxTitolo " + titolo.getCodice() + " arrotondato: " + titolo.getCtvMassimo());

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

    @Override
    public int getEsito() {
        return esito;
    }

    public void setEsito(int esito) {
        this.esito = esito;
    }

}
