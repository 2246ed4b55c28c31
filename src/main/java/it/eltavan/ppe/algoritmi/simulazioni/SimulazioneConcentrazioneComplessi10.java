/*
 * Computes, for each selectable security in the request's domain list, the largest amount that can
 * be invested without pushing the cumulative share held in complexity classes at or above the
 * security's own class past its threshold. The selected portfolio, extended with the free
 * investable amount, becomes cumulative per-class fractions of the investable amount, which are
 * compared with cumulative thresholds derived from the client's experience. If any class already
 * exceeds its threshold, each threshold is raised to the level held in the kept portfolio. The
 * per-class room then caps every security, and the capped amount is rounded to minimum-lot
 * multiples and returned in a map keyed by security code.
 */
package it.eltavan.ppe.algoritmi.simulazioni;

import it.eltavan.utility.engines.EngineUtils;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabileI;
import eltavan.riskEngine.ppe.supplier.GestorePortafogli;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.ComplessitaTitoloI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo10;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloRischioConcentrazioneComplessi10;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.utility.RiskEngineException;

/**
 * PRODOTTI COMPLESSI --> sommatoria controvalori totali investiti in prodotti appartenenti alla stessa classe o
 * superiore dell'operazione appena richiesta non deve superare la soglia stabilita.
 * 
 */
public class SimulazioneConcentrazioneComplessi10 implements SimulazioneI {
    public static final String codice = "SIM_CONCENTRAZIONE_COMPLESSI_10";

    private static final Logger logger = Logger.getLogger(SimulazioneConcentrazioneComplessi10.class);

    /**
     * Starts at -1, and each run of eseguiSimulazione sets it to 2. The field belongs to the
     * instance, so every call on the same object shares it.
     */
    private int esito = -1;

    /**
     * esegue il calcolo effettivo della simulazione
     * 
     * @param messaggio
     * 
     * @return un mapa indicizzato per id di cui ogni elemento contiene lista di titoli con la quantita', il controvalori
     *         invertibile e il controvalore max
     */
    @Override
    public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio)
            throws RiskEngineException {
        Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();
        Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();
        // The client type is prefixed with "0" before being passed to isClienteProfessionale
        // below.
        String tipoCliente = "0" + richiesta54.getParametriMifid().getTipologiaCliente();
        // ii is the base that every per-class room is multiplied by, while iil is the cap granted
        // to professionals and the starting value when no threshold binds.
        double ii = richiesta54.getParametriPicking().getImportoInvestibile();
        double iil = richiesta54.getImportoInvestibileLibero();

        PtfIsr ptfSelezionatoConFittizio = GestorePortafogli
                .determinaPtfSelezionatoConFittizio(iil, richiesta54.getPtfSelezionato());

        // Both arrays are indexed like the list from getListaComplessita, so position i of each
        // refers to the same complexity class; index 0 is ignored by the checks below.
        double[] distTest = ControlloRischioConcentrazioneComplessi10.getCumulatePtf(
                ptfSelezionatoConFittizio.getSaldi(), ii);
        double[] distSoglia = ControlloRischioConcentrazioneComplessi10.getSoglieCumulate(
                richiesta54.getParametriMifid().getEspCon(), ii);
        boolean ptfTestAdeguato = checkPtfAdeguatoPerConcCompl(distTest, distSoglia);
        if (logger.isDebugEnabled()) {
            logger.debug("Ptf ptfSelezionatoConFittizio: ");
            for (Iterator<Saldo> iterator = ptfSelezionatoConFittizio.getSaldi().iterator(); iterator.hasNext();) {
                SaldoSuitability s = (SaldoSuitability) iterator.next();
                logger.debug(s.getCodiceCompleto() + ": ctv=" + s.getCtv() + ", qta=" + s.getQuantita() + ", vr="
                        + s.getValoreRichiesta() + ", vesp=" + s.getValoreEsp() + ", vpv=" + s.getValorePv());
            }
            logger.debug("distrubuzione ptfSelezionato: " + Arrays.toString(distTest));
            logger.debug("distrubuzione soglie: " + Arrays.toString(distSoglia));
            logger.debug("ptfTestAdeguato: " + ptfTestAdeguato);
        }

        // When the current portfolio already breaks some threshold, that class is measured against
        // the larger of its threshold and the share already held in the kept portfolio, instead of
        // against the bare threshold.
        if (!ptfTestAdeguato) {
            // aggiorno soglie di adeguatezza
            double[] distOld = ControlloRischioConcentrazioneComplessi10.getCumulatePtf(
                    richiesta54.getPtfMantengo().getSaldi());
            logger.debug("distrubuzione distOld: " + Arrays.toString(distOld));
            distSoglia = aggiornaSoglieAdeguatezza(distOld, distSoglia);
            logger.debug("distrubuzione soglie aggiornate: " + Arrays.toString(distSoglia));
        }

        List<ComplessitaTitoloI> listaClassiComplessita = ControlloRischioConcentrazioneComplessi10.getListaComplessita();
        // The outcome is set once before the loop and is not changed by any security's result.
        setEsito(2);
        for (TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio()) {
            // Each domain entry is cloned, so setCtvMassimo leaves the request's list untouched.
            // Entries without selectable info are skipped and do not appear in the returned map.
            TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile) tit).cloneMe();
            InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54
                    .getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
            if (infoTitoloSelezionabile == null) {
                continue;
            }
            String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
            String codiceCatalogo = infoTitoloSelezionabile.getCodiceCatalogo();

            // Zero is the final amount for excluded securities and for those without catalogue
            // parameters.
            double ctvMaxTitolo = 0;
            // se cliente professionale non eseguo la simulazione
            if (RichiestaSuitability.isClienteProfessionale(tipoCliente)) {
                ctvMaxTitolo = iil;
                titolo.setCtvMassimo(ctvMaxTitolo);
                logger.debug("cliente professionale, skip simulazione");
            } else {
                // se titolo escluso da universo di investimento modifico solo il ctv-max e lo inserisco nella mappa
                // risultato
                if (richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto)) {
                    titolo.setCtvMassimo(ctvMaxTitolo);
                } else {
                    ParametriCatalogo10 pc = (ParametriCatalogo10) GestoreSuitability.getInstance()
                            .getParametroCatalogo(codiceCatalogo);
                    if (pc != null) {
                        String classeTitolo = pc.getComplessita();
                        ctvMaxTitolo = iil;
                        logger.debug("controllo su titolo: " + codiceCompleto + " classeCompl: " + classeTitolo);
                        // elimino oggetto iniziale (0 che non mi interessa)
                        for (int i = listaClassiComplessita.size() - 1; i > 0; i--) {
                            // cerco indice di classe titolo --> solo <= vale
                            ComplessitaTitoloI compl = listaClassiComplessita.get(i);
                            // Class codes are compared as integers, so every class whose code is
                            // at or below the security's class limits it, and the smallest room
                            // wins. A non-numeric code makes parseInt throw NumberFormatException.
                            if (Integer.parseInt(compl.getCodice()) <= Integer.parseInt(classeTitolo)) {
                                double ctvCurr = ii;
                                // se != 100% devo restringere diponibilita'
                                if (!EngineUtils.areEqual(distSoglia[i], 1)) {
                                    BigDecimal spazio = BigDecimal.valueOf(distSoglia[i]).subtract(
                                            BigDecimal.valueOf(distTest[i]));
                                    // With ii 100000, threshold 0.30 and current share 0.10, the
                                    // room is 0.20 × 100000 = 20000. A share above the threshold
                                    // gives a negative product, which is clamped to 0. A threshold
                                    // equal to 1 leaves ctvCurr at ii.
                                    ctvCurr = Math.max(BigDecimal.valueOf(ii).multiply(spazio).doubleValue(), 0);
                                }
                                if (ctvCurr < ctvMaxTitolo) {
                                    ctvMaxTitolo = ctvCurr;
                                }
                            }
                        }
                    }
                }
            }

            logger.debug("ctvMaxTitolo " + titolo.getCodice() + " non arrotondato: " + ctvMaxTitolo);
            // e adeguo semplicemente alla multipla del lotto minimo
            double ctvMaxTitoloArrotondato = infoTitoloSelezionabile
                    .determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);
            
            double ctvMantengoPerRisposta = 0d;
            // The lot-rounded value replaces any ctvMassimo set in the branches above, so each map
            // entry holds the lot-adjusted amount.
            titolo.setCtvMassimo(ctvMantengoPerRisposta + ctvMaxTitoloArrotondato);
            logger.debug("ctvMaxTitolo " + titolo.getCodice() + " arrotondato: " + titolo.getCtvMassimo());

            titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);

        }
        return titoloMassimoAllocabileMap;
    }

    /**
     * Returns false as soon as any class from index 1 on holds a cumulative share above its
     * threshold by more than 1e-08, a tolerance that absorbs floating-point error. Index 0 is
     * never checked.
     */
    private boolean checkPtfAdeguatoPerConcCompl(double[] distTest, double[] distSoglia) {
        // per tutti gli elementi controllo che test non superi la soglia
        for (int i = 1; i < distTest.length; i++) {
            if (distTest[i] > distSoglia[i] + 1e-08) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a new array of element-wise maxima sized by distOld, so distSoglia must be at least
     * as long. For example, an old share of 0.45 against a threshold of 0.30 raises that threshold
     * to 0.45. Neither input array is modified.
     */
    private double[] aggiornaSoglieAdeguatezza(double[] distOld, double[] distSoglia) {
        double[] soglieAgg = new double[distOld.length];
        for (int i = 0; i < distOld.length; i++) {
            if (distOld[i] > distSoglia[i]) {
                soglieAgg[i] = distOld[i];
            } else {
                soglieAgg[i] = distSoglia[i];
            }
        }
        return soglieAgg;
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
