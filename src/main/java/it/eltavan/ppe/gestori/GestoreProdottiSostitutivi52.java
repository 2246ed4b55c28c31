/*
 * Builds replacement proposals for flagged holdings, using the 52-suffixed model classes,
 * GestoreTitoli52 and CalcolatoreTMD52. Holdings flagged with 1 become TitoloSostituendo52 objects
 * in the request's titoliSostituendi. Each gets candidates loaded by the inherited
 * caricaTitoliSostituti, then sorted, and at most NUMERO_MASSIMO_TITOLI_SOSTITUTIVI_RESTITUIBILI
 * codes go into one TitoloPickingSostitutivi per holding. The shared Richiesta53 is both input and
 * output, and its global outcome stays KO unless the whole run ends normally. The liquidity-bucket
 * hook, unlike the version-3 one, passes the request's MiFID service to the TMD calculation.
 */
package it.eltavan.ppe.gestori;

import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestoreProdottiSostitutiviAbstract;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;

import java.util.List;
import java.util.ListIterator;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.Richiesta53;
import eltavan.riskEngine.ppe.model.TitoloInEssereSostitutivi;
import eltavan.riskEngine.ppe.model.TitoloPickingSostitutivi;
import eltavan.riskEngine.ppe.model.TitoloSostituendo;
import eltavan.riskEngine.ppe.model.TitoloSostituendo52;
import eltavan.riskEngine.ppe.model.TitoloSostituto;
import eltavan.riskEngine.ppe.model.TitoloSostituto52;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD52;
import eltavan.utility.RiskEngineException;

public class GestoreProdottiSostitutivi52 extends GestoreProdottiSostitutiviAbstract {

    public GestoreProdottiSostitutivi52() {
    }

    /**
     * Both phases write into lists owned by the request. The second phase iterates
     * titoliSostituendi, which the first phase appends to, so it also walks any entries present
     * before this call.
     */
    @SuppressWarnings("unchecked")
    public void determinaProdottiSostitutivi(Messaggio messaggio) throws RiskEngineException {
        TitoloInEssereSostitutivi titoloInEssereSostitutivi;
        ParametriProdotto ppTitoloSostituendo;
        TitoloSostituendo titoloSostituendo;
        TitoloSostituto titoloSostituto;
        TitoloPickingSostitutivi titoloPickingSostitutivi;
        List<TitoloInEssereSostitutivi> listaTitoliInEssereSostitutivi;
        ListIterator<TitoloInEssereSostitutivi> listaTitoliInEssereSostitutiviIterator;
        List<TitoloPickingSostitutivi> portafoglioPickingSostitutivi;
        List<TitoloSostituto> listaTitoliSostituti;
        ListIterator<TitoloSostituto> listaTitoliSostitutiviIterator;
        List<TitoloSostituendo> listaTitoliSostituendi;
        ListIterator<TitoloSostituendo> listaTitoliSostituendiIterator;
        Richiesta53 richiesta53;
        int numeroTitoliSostituti;
        String codiceBanca;

        richiesta53 = (Richiesta53) messaggio.getRichiesta();
        codiceBanca = richiesta53.getParametriMifid().getCodiceBanca();
        // Reported as X09 when the bank code is null or "".
        if (codiceBanca == null || "".equalsIgnoreCase(codiceBanca))
            GestoreErroriAbstract.getInstance().generaEccezione("X09");

        // Pessimistic default: the early KO survives any exception raised below, and only the
        // final line sets OK.
        richiesta53.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());

        listaTitoliInEssereSostitutivi = richiesta53.getPortafoglioInEssereSostitutivi();
        if (listaTitoliInEssereSostitutivi != null) {
            listaTitoliInEssereSostitutiviIterator = listaTitoliInEssereSostitutivi.listIterator();
            while (listaTitoliInEssereSostitutiviIterator.hasNext()) {
                titoloInEssereSostitutivi = listaTitoliInEssereSostitutiviIterator.next();

                // ctv plus ctvDelta must be at least zero for every holding, flagged or not. For
                // example, ctv 200 with delta -200 passes (0), while delta -201 raises 00.
                if (titoloInEssereSostitutivi.getCtv() + titoloInEssereSostitutivi.getCtvDelta() < 0)
                    GestoreErroriAbstract.getInstance().generaEccezione("00");

                if (titoloInEssereSostitutivi.getSostitutivo() == 1) {
                    ppTitoloSostituendo = GestoreTitoliAbstract.getInstance().getParametriProdottoFromValore(titoloInEssereSostitutivi.getCodice());

                    // Missing product parameters for a flagged code abort with 00. A holding that
                    // cannot be priced as a product is never silently dropped.
                    if (ppTitoloSostituendo != null) {
                        titoloSostituendo = new TitoloSostituendo52(richiesta53, titoloInEssereSostitutivi, ppTitoloSostituendo);
                        richiesta53.getTitoliSostituendi().add(titoloSostituendo);
                    } else
                        GestoreErroriAbstract.getInstance().generaEccezione("00");

                }
            }
        }

        portafoglioPickingSostitutivi = richiesta53.getPortafoglioPickingSostitutivi();
        // With nothing to replace, the picking portfolio is left untouched and the request still
        // ends OK.
        if (!richiesta53.getTitoliSostituendi().isEmpty()) {
            listaTitoliSostituendi = richiesta53.getTitoliSostituendi();
            listaTitoliSostituendiIterator = listaTitoliSostituendi.listIterator();
            // scorro la lista dei titoli da sostituire
            while (listaTitoliSostituendiIterator.hasNext()) {
                titoloSostituendo = listaTitoliSostituendiIterator.next();
                // A picking entry is created per replaced security before its candidates are
                // loaded. A holding with no candidates still appears, carrying its own code and no
                // substitute codes added here.
                titoloPickingSostitutivi = new TitoloPickingSostitutivi();
                titoloPickingSostitutivi.setCodice(titoloSostituendo.getCodice());

                // carica i titoli sostituti
                caricaTitoliSostituti(richiesta53, titoloSostituendo);

                // ordina la lista dei titoli sostituti
                titoloSostituendo.sortListaTitoliSostituti();

                // Both the sort and the cap come after caricaTitoliSostituti. A cap of 2 over
                // candidates A, B, C (sorted) copies only A and B.
                listaTitoliSostituti = titoloSostituendo.getListaTitoliSostituti();
                if (listaTitoliSostituti != null) {
                    listaTitoliSostitutiviIterator = listaTitoliSostituti.listIterator();
                    // per ogni titolo sostituendo ricerco sino al numero massimo restituibile di sostituti
                    for (numeroTitoliSostituti = 0; listaTitoliSostitutiviIterator.hasNext() && numeroTitoliSostituti < PPEVariablesI.NUMERO_MASSIMO_TITOLI_SOSTITUTIVI_RESTITUIBILI.intValue(); numeroTitoliSostituti++) {
                        titoloSostituto = listaTitoliSostitutiviIterator.next();
                        titoloPickingSostitutivi.getTitoliSostitutivi().add(titoloSostituto.getCodiceTitoloSostituto());
                    }
                }

                portafoglioPickingSostitutivi.add(titoloPickingSostitutivi);
            }
        }
        richiesta53.setEsitoGlobale(PPEVariablesI.VALORE_OK.getValue());
    }

    /**
     * A candidate becomes a TitoloSostituto52 only when its code, product parameters and the
     * security being replaced are all non-null and the ISIN from GestoreTitoli52 is a risk
     * instrument. In every other case nothing happens. The object is not kept here; its
     * constructor and init receive the request and the replaced security.
     */
    protected void gestisciTitoloSostituto(Richiesta53 richiesta53, String codiceTitoloSostituto, ParametriProdotto ppTitoloSostituto, TitoloSostituendo titoloSostituendo)
            throws RiskEngineException {

        TitoloSostituto titoloSostituto;

        if (ppTitoloSostituto != null && codiceTitoloSostituto != null && titoloSostituendo != null
                && GestoreTitoli.isStrumentoRischio(GestoreTitoli52.getInstance().getIsin(ppTitoloSostituto))) {
            titoloSostituto = new TitoloSostituto52(richiesta53, titoloSostituendo, codiceTitoloSostituto, ppTitoloSostituto);
            titoloSostituto.init();
        }
    }

    /**
     * Maps a product to a time-horizon bucket index, or returns -1 when pp is null.
     */
    @Override
    protected int getBucketControlloLiquidabilita(Richiesta53 richiesta53, ParametriProdotto pp, double ctv, double ctvDelta, double qta) {

        int iot = -1;

        // The saldo uses pp, ctv and qta. CalcolatoreTMD52 also receives the MiFID service from
        // the request, so the same product can land in different buckets under different services.
        if (pp != null) {
            // Peso il prodotto che sostituisce
            SaldoSuitability saldoTMD = creaSaldoSuitabilityPerCalcoloTMDunificato(pp, ctv, qta);

            // Calcolo il tempo residuo
            double tempoResiduo = new CalcolatoreTMD52().calcolaTMD(saldoTMD, richiesta53.getParametriMifid().getServizio());

            // Calcolo l'orizzonte temporale
            double[] orizzontiTemporali = settaOrizzontiTemporali(richiesta53);
            // The residual time and the horizons taken from the request feed
            // GestorePPEUtils.calcolaIndiceOrizzonteTemporale, which yields the returned index.
            iot = GestorePPEUtils.calcolaIndiceOrizzonteTemporale(tempoResiduo, orizzontiTemporali);
        }

        return iot;
    }
}
