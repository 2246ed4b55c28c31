/*
 * Computes, for each selectable title in a Richiesta54 domain list, the largest countervalue
 * allowed for a PAC plan, and returns the results keyed by title code. eseguiSimulazione sends
 * excluded or blacklisted titles to zero. For the rest it either uses MAX_CTV_PAC as is or scales
 * it by a factor alpha, found bucket by bucket over the time horizons. Each bucket's factor uses
 * calcolaCumulataPerBucket for the share of the horizon percentages and
 * calcolaCumulataPtfSelezionatoPerBucket for what the selected portfolio already holds. The esito
 * field is written during the run and read through getEsito.
 */
package it.eltavan.ppe.algoritmi.simulazioni.maxpac;

import it.eltavan.ppe.algoritmi.simulazioni.SimulazioneI;
import it.eltavan.utility.engines.EngineUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.ppe.model.InfoCritiche;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabileI;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.SupplierSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD21;
import eltavan.utility.RiskEngineException;

public class SimulazioneMaxPacTMD21 extends SupplierSuitability implements SimulazioneI {

    private static final Logger LOGGER = Logger.getLogger(SimulazioneMaxPacTMD21.class);

    /**
     * Each run resets this to 2, and later titles overwrite it, so it ends with the value from the
     * last title that set it rather than a summary over all titles.
     */
    private int esito = -1;
    public static final String CODICE = "SIM_TMD_21";
    
    @Override
    public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException {

        Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<>();
        Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();
        setEsito(2);

        for (TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio()) {

            // ctvMassimo is set on the object returned by cloneMe, and that object is what goes
            // into the result map.
            TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile) tit).cloneMe();

            InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());

            // A title with no InfoTitoloSelezionabile is left out of the result map entirely,
            // rather than given a zero countervalue.
            if (infoTitoloSelezionabile == null) {
                continue;
            }
            String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
            InfoCritiche ic = infoTitoloSelezionabile.getInfoCritiche();
            SaldoSuitability sTest = infoTitoloSelezionabile.getSaldo();

            double ctvMaxTitolo = 0d;
            double maxCtvPac = sTest.getPropertyAsDouble("MAX_CTV_PAC");

            // A missing InfoCritiche counts as blacklisted and sends the title to the zero branch.
            boolean blkLst = (ic == null || ic.isTitoloInBlackList());

            if (!richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto) && !blkLst) {

                // Appropriateness requests skip the horizon scaling and allow the full
                // MAX_CTV_PAC.
                if (richiesta54.isAppropriatezza()) {
                    ctvMaxTitolo = maxCtvPac;
                } else {

                    double[] orizzontiTemporali = GestorePPEUtils.settaPercentualiOrizzontiTemporali(richiesta54);
                    int indiceOrizzonteTemporaleTitoloPerSimulazione = infoTitoloSelezionabile.getIndiceOrizzonteTemporalePerSimulazione();
                    
                    LOGGER.debug("indice Orizzonte Temporale Titolo Per Simulazione TMD: " + codiceCompleto + ": " + indiceOrizzonteTemporaleTitoloPerSimulazione);                

                    double multiploPvp = sTest.getPropertyAsDouble("multiploPvp");
                    double pvp = sTest.getPropertyAsDouble("PRIMO_VERSAMENTO_PIANO");
                    double maxRata = sTest.getPropertyAsDouble("maxRataPac");
                    double importoInvestibile = richiesta54.getParametriPicking().getImportoInvestibile();

                    setEsito(0);
                    double alpha = 1d;
                    // Buckets run from 0 up to the title's own horizon index, capped at the array
                    // length; a negative index runs no buckets and leaves alpha at 1.
                    for (int i = 0; i < Math.min(indiceOrizzonteTemporaleTitoloPerSimulazione + 1, orizzontiTemporali.length); i++) {

                        double cumulataPerBucket = calcolaCumulataPerBucket(i, orizzontiTemporali);
                        double hpMifid = cumulataPerBucket * importoInvestibile;
                        double hpMifidPic = cumulataPerBucket * maxCtvPac;
                        // A multiploPvp of -1 makes the first plan payment the instalment base;
                        // otherwise the base is multiploPvp times the maximum instalment.
                        double hpRata = EngineUtils.areEqual(multiploPvp, -1d) ? pvp * cumulataPerBucket : multiploPvp * maxRata * cumulataPerBucket;
                        double denominatorePac = maxCtvPac - hpMifidPic + hpRata;
                        double mantengo = calcolaCumulataPtfSelezionatoPerBucket(richiesta54, i);
                        // Bucket 0 and a near-zero denominator give 1; otherwise the uncovered
                        // need, floored at 0, is divided by the denominator and clamped to [0,1].
                        // Example: cumulata 0.5, importoInvestibile 10000, maxCtvPac 4000,
                        // multiploPvp -1, pvp 500 and mantengo 3000 give hpMifid 5000, hpMifidPic
                        // 2000, hpRata 250, a denominator of 2250 and an alphai of 2000/2250 ≈
                        // 0.889.
                        double alphai = (i == 0 || EngineUtils.areEqual(denominatorePac, 0d, 1.0e-8)) ? 1d : Math.max(0d, Math.min(Math.max(hpMifid - mantengo, 0d) / denominatorePac, 1d));

                        alpha = Math.min(alphai, alpha);

                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("------- bucket: " + i + " ----------");
                            LOGGER.debug("multiploPvp: " + multiploPvp);
                            LOGGER.debug("hpMifid: " + hpMifid);
                            LOGGER.debug("hpMifidPic: " + hpMifidPic);
                            LOGGER.debug("hpRata: " + hpRata);
                            LOGGER.debug("denominatorePac: " + denominatorePac);
                            LOGGER.debug("mantengo: " + mantengo);
                            LOGGER.debug("alpha: " + alphai);
                        }
                    }

                    // Alpha is the smallest bucket ratio and lies in [0,1], so a non-negative
                    // MAX_CTV_PAC is never exceeded.
                    ctvMaxTitolo = alpha * maxCtvPac;
                }
            } else {
                setEsito(2);
                ctvMaxTitolo = 0d;
            }

            // correggo rispetto pvp e rate ....
            double ctvCorretto = infoTitoloSelezionabile.correggiRata(ctvMaxTitolo);
            // The correction runs in every branch, including the zero of excluded titles, and the
            // corrected value is what gets stored.
            titolo.setCtvMassimo(ctvCorretto);
            LOGGER.debug(SimulazioneMaxPacTMD21.CODICE + " " + titolo.getCodice() + " ctvMassimo: " + ctvMaxTitolo + ", ctvCorretto: " + ctvCorretto);
            titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);
        }
        return titoloMassimoAllocabileMap;
    }

    /**
     * Sums the countervalue of selected-portfolio positions whose horizon index is at or beyond
     * indiceBucket. Positions with info use its index, and the others get one from their
     * PAC-adjusted TMD. The horizon boundaries are rebuilt on every call.
     */
    private double calcolaCumulataPtfSelezionatoPerBucket(Richiesta54 richiesta54, int indiceBucket) {

        double cumulata = 0d;
        double[] orizzontiTemporali = GestorePPEUtils.settaOrizzontiTemporali(richiesta54);

        for (Object saldoObj : richiesta54.getPtfSelezionato().getSaldi()) {

            SaldoSuitability saldo = (SaldoSuitability) saldoObj;
            InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(saldo.getCodiceCompleto());
            int indiceOT = 0;
            if (infoTitoloSelezionabile == null) {
                double tempoResiduo = new CalcolatoreTMD21().calcolaTMD(saldo, richiesta54.getParametriMifid().getServizio());
                tempoResiduo = CalcolatoreTMD21.aggiornaTmdPac(saldo, tempoResiduo);
                indiceOT = GestorePPEUtils.calcolaIndiceOrizzonteTemporale(tempoResiduo, orizzontiTemporali);
            } else {
                indiceOT = infoTitoloSelezionabile.getIndiceOrizzonteTemporalePerSimulazione();
            }

            double ctv = saldo.getCtv();

            if (indiceOT >= indiceBucket) {
                cumulata += ctv;
            }
        }

        return cumulata;
    }

    private double calcolaSommaPercOT(double[] valoriOrizzontiTemporali) {

        double sommaPercOT = 0d;
        for (int i = 0; i < valoriOrizzontiTemporali.length; i++) {
            sommaPercOT += valoriOrizzontiTemporali[i];
        }
        return sommaPercOT;
    }
    
    /**
     * Sums the first nBucket - indiceBucket percentages. With [0.2, 0.3, 0.5], bucket 0 gives 1.0,
     * bucket 1 gives 0.5 and bucket 2 gives 0.2.
     */
    private double calcolaCumulataPerBucket(int indiceBucket, double[] valoriOrizzontiTemporali) {

        double cumulata = 0d;
        int nBucket = valoriOrizzontiTemporali.length;
        int posizioneBucket = nBucket - indiceBucket - 1;

        for (int i = 0; i <= posizioneBucket && i <= nBucket - 1; i++) {
            cumulata += valoriOrizzontiTemporali[i];
        }
        return cumulata;
    }

    @Override
    public String getCodice() {
        return CODICE;
    }

    @Override
    public int getEsito() {
        return esito;
    }

    public void setEsito(int esito) {
        this.esito = esito;
    }
}
