/*
 * Drives a picking request (Richiesta51) from the engine run to a final verdict.
 * preparaSessionePicking builds a SessionePicking, runs it on the shared PickingEngineThreadPool
 * and stores it on the request. eseguiPostPicking then validates the engine answer, may rerun it
 * for the adherence-improving variant, and chains suitability tests (processaRichiesta31) and
 * adherence tests (processaRichiesta43). Most helpers exchange data through the request itself:
 * its portfolios, esito, control results and cash non allocato are read, swapped for candidate
 * portfolios, then restored or committed. Branches depend on the Util.isClienteN flags, and
 * failures end as RiskEngineException with the request marked KO.
 */
package it.eltavan.ppe.algoritmi;

import it.eltavan.mifidcheckpog.adapter.CheckPogRequestHolder;
import it.eltavan.mifidcheckpog.adapter.CheckPogReturnHolder;
import it.eltavan.mifidcheckpog.adapter.MifidCheckPogFactory;
import it.eltavan.paaengine.logic.Util;
import it.eltavan.paaengine.pickingEngine.logic.PickingAssetAllocation0;
import it.eltavan.paaengine.pickingEngine.logic.PickingEngineThreadPool;
import it.eltavan.paaengine.pickingEngine.model.PickingEngineInterface;
import it.eltavan.paaengine.pickingEngine.model.RispostaType;
import it.eltavan.paaengine.pickingEngine.model.TimeoutException;
import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.utility.NullLogger;
import it.eltavan.utility.engines.EngineUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.dataObject.Testata;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.CheckPostPicking;
import eltavan.riskEngine.ppe.model.InfoTitoloPPE;
import eltavan.riskEngine.ppe.model.InfoVincolo;
import eltavan.riskEngine.ppe.model.IsinTitoloPPEcomparator;
import eltavan.riskEngine.ppe.model.ParametriSessionePicking;
import eltavan.riskEngine.ppe.model.Richiesta43;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Richiesta51Tracciato;
import eltavan.riskEngine.ppe.model.SessionePicking;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE;
import eltavan.riskEngine.ppe.supplier.GestoreMigliorative;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestorePickingEngine;
import eltavan.riskEngine.ppe.supplier.GestorePostPicking;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.ppe.supplier.GestoreVincoli;
import eltavan.riskEngine.ppe.supplier.SupplierPPE;
import eltavan.riskEngine.suitabilityEngine.model.InfoAggiuntivaSE;
import eltavan.riskEngine.suitabilityEngine.model.ParametriMifid;
import eltavan.riskEngine.suitabilityEngine.model.Richiesta31;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControllo;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControlloCompleto;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.utility.RiskEngineException;

/**
 *
 * Manager per la gestione delle richieste di Picking
 *
 */

public class AlgoritmoPicking extends SupplierPPE {
    private static final Logger LOGGER = Logger.getLogger(AlgoritmoPicking.class);

    /**
     * Parte iniziale della elaborazione Picking
     */
    public boolean preparaSessionePicking(Messaggio messaggio, long start) throws Exception {
        // Returns false, without touching the thread pool, when the session cannot be initialised.
        // Otherwise the session is optimised through the pool and stored on the request, where
        // eseguiCheckSessionePicking and eseguiPickingMigliorativaAderenza read it back. The start
        // argument is used only to log elapsed milliseconds.
        SessionePicking sp = new SessionePicking();

        Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
        // A renewal request (isRichiestaRinnovoPO) is initialised through initSessioneRinnovoPO
        // and any other request through initSessione. If either initialiser returns false, the
        // method returns false at once.
        if (!richiesta51.isRichiestaRinnovoPO()) {
            if (!sp.initSessione(messaggio)) {
                return false;
            }
        } else {
            if (!sp.initSessioneRinnovoPO(messaggio)) {
                return false;
            }
        }

        LOGGER.debug("\t  FINE INIZIALIZZAZIONE SESSIONE PICKING: " + messaggio.getTestata().getInfo2()
                + " IN: " + (System.currentTimeMillis() - start));

        // The pool is a singleton. Synchronizing on it makes the isInitialized check and
        // initGestorePicking a single step, so concurrent requests cannot both initialise it. The
        // asset types of the first request that finds the pool uninitialised are the ones it is
        // set up with.
        PickingEngineThreadPool tp = PickingEngineThreadPool.getInstance();
        synchronized (tp) {
            if (!tp.isInitialized()) {
                GestorePickingEngine gestorePickingEngine = new GestorePickingEngine();

                String[] assetTypeArray = richiesta51.getAssetTypeArray();

                gestorePickingEngine.initGestorePicking(tp, assetTypeArray);

            }
        }

        // The debug line right after execute dereferences sp.getRisposta().getStatus(), so the
        // session is expected to carry the engine answer once execute returns.
        tp.execute(sp);
        LOGGER.debug("\t  FINE OTTIMIZZAZIONE DI PORTAFOGLIO: " + messaggio.getTestata().getInfo2()
                + " CON STATUS: " + sp.getRisposta().getStatus().toString()
                + " IN: " + (System.currentTimeMillis() - start));

        // The session is stored as the request's PPE parameters. Every later step that calls
        // getParametriPPE depends on this call having run first.
        richiesta51.setParametriPPE(sp);

        return true;
    }

    /**
     * Gestione della migliorativa aderenza. Calcola i pesi del picking.
     */
    public boolean eseguiPickingMigliorativaAderenza(Messaggio messaggio, long start) throws Exception {

        // Reuses the session stored by preparaSessionePicking, so it must run after it. The
        // session is re-optimised in place, replacing the previous engine answer. When the method
        // returns normally it returns true; failures surface only as exceptions.
        Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
        SessionePicking sp = richiesta51.getParametriPPE();
        // Before re-optimising, the model portfolio is set and the adherence floor is computed
        // from the improved model asset allocation. The tolerated adherence in the session
        // parameters is then lowered to ADERENZA_MINIMA_PER_MIGLIORATIVA_ADERENZA.
        sp.setPTFModello(richiesta51.getPtfModello());

        sp.setFloorAderenza(GestoreAssetAllocationPPE.getInstance().calcolaLimiteAderenzaPreOttimizzazioneMigliorativaAderenza(richiesta51.getAssetAllocationPAApftModelloMiglorativo()));
        // AGGIORNO L'ADERENZA TOLLERATA DEI PARAMETRI DEL PICKING
        ParametriSessionePicking param = (ParametriSessionePicking) sp.getParam();
        param.setAderenza(PPEVariablesI.ADERENZA_MINIMA_PER_MIGLIORATIVA_ADERENZA.doubleValue());

        LOGGER.debug("\t  INIZIO OTTIMIZZAZIONE DI PORTAFOGLIO MIGLIORATIVA ADERENZA: " + messaggio.getTestata().getInfo2()
                + " IN: " + (System.currentTimeMillis() - start));
        // For Cliente0 the session is optimised directly on the calling thread with
        // PickingAssetAllocation0, starting from weights reset to zero. Other configurations go
        // through the shared pool, as in preparaSessionePicking.
        if (Util.isCliente0()) {
            List<? extends TitoloType> listaTitoli = sp.getListaTitoli();
            // Utilizzo i pesi originali tutti a zero
            for (Iterator iterator = listaTitoli.iterator(); iterator.hasNext();) {
                TitoloType titolo = (TitoloType) iterator.next();
                titolo.setPeso(0.0);
            }

            PickingEngineInterface pickingEngine = new PickingAssetAllocation0();

            pickingEngine.ottimizza(sp);
        } else {
            // Uses the same lazy, synchronized pool initialisation as preparaSessionePicking,
            // keyed on the asset types of this request.
            PickingEngineThreadPool tp = PickingEngineThreadPool.getInstance();
            synchronized (tp) {
                if (!tp.isInitialized()) {
                    GestorePickingEngine gestorePickingEngine = new GestorePickingEngine();

                    String[] assetTypeArray = richiesta51.getAssetTypeArray();

                    gestorePickingEngine.initGestorePicking(tp, assetTypeArray);

                }
            }

            tp.execute(sp);
        }
        LOGGER.debug("\t  FINE OTTIMIZZAZIONE DI PORTAFOGLIO MIGLIORATIVA ADERENZA: " + messaggio.getTestata().getInfo2()
                + " CON STATUS: " + sp.getRisposta().getStatus().toString()
                + " IN: " + (System.currentTimeMillis() - start));
        return true;
    }

    /**
     * Gestisce l'esecuzione del Picking (PPE).
     */
    protected void eseguiPicking(Messaggio messaggio, long start) throws RiskEngineException {
        // Wraps preparaSessionePicking and turns its failures into RiskEngineException with code
        // 3. A TimeoutException gets the timeout message and a RiskEngineException passes through
        // unchanged. Any other exception first marks the request KO, then picks its message from
        // the Cliente6 and Cliente0 flags. A false return from preparaSessionePicking ends the
        // method without an exception.
        Richiesta51 richiesta = (Richiesta51) messaggio.getRichiesta();
        try {
            if (preparaSessionePicking(messaggio, start)) {
                return;
            }

        } catch (TimeoutException timeout) {
            NullLogger.getLogger("").debug(timeout);
            throw new RiskEngineException(LOGGER, 3, "Timeout elaborazione scaduto (3.9)");
        } catch (RiskEngineException e) {
            throw e;
        } catch (Exception e) {
            // The request's results and global outcome are set to KO before the exception is
            // thrown, so the request itself also records the failure.
            GestorePPEUtils.settaRisultatoKO(richiesta);
            richiesta.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
            LOGGER.error("Errore nel motore di picking", e);
            if (Util.isCliente6()) {
                throw new RiskEngineException(LOGGER, 3, "la strategia non e' applicabile  al cliente per vincoli adeguatezza / limiti nel confronto con il potafoglio modello / preferenze inserite - (3.1)");
            } else {
                if (Util.isCliente0()) {
                    throw new RiskEngineException(LOGGER, 3, "Non e' stato possibile produrre una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo. Vendi posizioni in mantengo o aggiungi liquidita' (3.1)");
                } else {
                    throw new RiskEngineException(LOGGER, 3, "Impossibile produrre una soluzione (3.1)");
                }
            }
        }
    }

    /**
     * Gestisci la prima migliorativa aderenza, se necessaria e possibile.
     * In caso fallisca, fa i controlli per tornare KO.
     *
     */
    protected void eseguiPostPicking(Messaggio messaggio, long start) throws RiskEngineException {
        // The order of steps matters. The engine answer is checked first, a second optimisation
        // may replace it, and mapping and diagnostics are computed on the final weights before any
        // suitability test. The Cliente6 path ends after refreshing risk measures on the picking
        // portfolio. Other configurations continue with frequency, constraint, cash non allocato,
        // minimum-lot, delta, renewal and final adherence checks, any of which may throw or mark
        // the message KO.
        Richiesta51 richiesta = (Richiesta51) messaggio.getRichiesta();

        // False means checkStatusPostPicking rejected the engine status and no post-picking
        // portfolios were built. Only in that case is the adherence-improving rerun considered.
        boolean esitoPostPick = eseguiCheckSessionePicking(messaggio);

        // Verifico se sto calcolando il ptf di picking di una migliorativa aderenza
        if (!esitoPostPick) {
            // After this manager runs, the session is re-optimised with the improved model only
            // when the request reports the minimum adherence threshold as exceeded. The request's
            // migliorativa flags are set before the rerun starts.
            GestoreMigliorative.getInstance().managePostPickingMigliorativaAderenza(messaggio);
            if (richiesta.isSogliaMinimaAderenzaMigliorativaSuperata()) {
                richiesta.setMigliorativaAderenza(true);
                richiesta.setMigliorativaAderenzaInRisposta(1);
                try {
                    // TimeoutException is rethrown explicitly, before the generic branch, so it is
                    // not converted to a code 3 error here. The generic branch repeats
                    // eseguiPicking's KO marking and client-dependent messages.
                    if (!eseguiPickingMigliorativaAderenza(messaggio, start)) {
                        return;
                    }
                } catch (RiskEngineException e) {
                    throw e;
                } catch (TimeoutException e) {
                    throw e;
                } catch (Exception e) {
                    GestorePPEUtils.settaRisultatoKO(richiesta);
                    richiesta.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
                    LOGGER.error("Errore nel motore di picking", e);
                    if (Util.isCliente6()) {
                        throw new RiskEngineException(LOGGER, 3, "la strategia non e' applicabile  al cliente per vincoli adeguatezza / limiti nel confronto con il potafoglio modello / preferenze inserite - (3.1)");
                    } else {
                        if (Util.isCliente0()) {
                            throw new RiskEngineException(LOGGER, 3, "Non e' stato possibile produrre una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo. Vendi posizioni in mantengo o aggiungi liquidita' (3.1)");
                        } else {
                            throw new RiskEngineException(LOGGER, 3, "Impossibile produrre una soluzione (3.1)");
                        }
                    }
                }

                // The rerun's answer is validated and post-processed in the same way as the first.
                // The flow continues whatever this call returns, and the manager flag is then
                // cleared.
                eseguiCheckSessionePicking(messaggio);
                richiesta.setMigliorativaAderenzaGestore(false);
            }
        }

        // Calcolo l'aderenza per i nuovi pesi ottimizzati
        GestoreAssetAllocationPPE.getInstance().calcolaMappatura(richiesta);
        // Calcolo i diagnostici dei portafogli calcolati (Statistiche e Mr)
        GestorePPEUtils.calcolaDiagnostici(richiesta);
        // The investable amount in the picking parameters is reset to the original request amount.
        // This happens after mapping and diagnostics have run on the optimised weights.
        richiesta.getParametriPicking().setImportoInvestibile(richiesta.getImportoInvestibileOriginale());

        // When no picking portfolio was produced, everything up to the Cliente6 tail below is
        // skipped.
        if (richiesta.getPtfPicking() != null) {
            // For renewal requests, both renewal flags are set and the request's portfolios are
            // adjusted for the suitability check before any test runs on them.
            if (richiesta.isRichiestaRinnovoPO()) {
                // Imposto i flag di Rinnovo Prodotti di Investimento
                richiesta.setRinnovoPoFuturi(1);
                richiesta.setRinnovoPoPrenotati(1);
                GestoreTitoli.getInstance().aggiornaPortafogliRichiestaRinnovoPOperCheckSuitability(richiesta);
            }

            // Cliente6 branch. Cash non allocato is redistributed first. Mapping, diagnostics and
            // constraint info are then recomputed on the result. After that come suitability (31),
            // the optional 432 adherence test and the cash reconciliation. Finally the
            // MifidCheckPog service decides the global outcome.
            if (Util.isCliente6()) {
                List<? extends TitoloType> listaTitoli = richiesta.getParametriPPE().getListaTitoli();
                // The engine titles are converted to TitoloPPE and the exactly-kept policy titles
                // are appended, so the redistribution sees every position, including policies held
                // unchanged.
                List<TitoloPPE> listaTitoliPPE = GestorePPEUtils.convertiListaTitoli(listaTitoli);
                // aggiungi i titoli polizze in mantengo
                listaTitoliPPE.addAll(richiesta.getListaTitoliPolizzeInMantengoEsattamente());

                // This step may install a redistributed picking portfolio on the request and set
                // isPtfPickingModificatoPerGestionePolmoneRelativo, which controls the checks
                // below.
                eseguiControlloPostPickingPerCashNonAllocatoSuitabilityAderenza(messaggio, listaTitoliPPE);

                // Calcolo l'aderenza dei portafogli di picking e modello
                GestoreAssetAllocationPPE.getInstance().calcolaMappatura(richiesta);

                // Calcolo i diagnostici dei portafogli calcolati (Statistiche e
                // Mr)
                GestorePPEUtils.calcolaDiagnostici(richiesta);
                // gestisci vincoli
                gestisciInfoVincoli(richiesta);
                // Debug dump of the original, delta and final portfolios, including cash non
                // allocato, taken just before the suitability check.
                stampaPtfPtfRichiestaSuitability(richiesta, true);
                // adg ends true when the suitability esito is 0. With esito 1 it is true only when
                // every control is either CONTIT_6 or has an overall esito of 0. It stays false
                // when the redistribution already modified the portfolio.
                boolean adg = false;
                // When the flag is set, both the 31 check and the 432 check below are skipped. The
                // two steps in this class that set the flag do so only after the candidate passed
                // both suitability and adherence.
                if (richiesta.isPtfPickingModificatoPerGestionePolmoneRelativo() == false) {
                    processaRichiesta31(messaggio);

                    // The suitability esito and results are saved as the post-picking baseline;
                    // recuperRichiestaSuitability51312 later copies them out.
                    richiesta.setEsitoControlliSuitabilityPostPicking(richiesta.getEsito());
                    richiesta.setRisultatiControlliPostPicking(richiesta.getRisultatiControlli());

                    if (richiesta.getEsito() == 0) {
                        adg = true;
                    } else if (richiesta.getEsito() == 1) {
                        adg = true;
                        Iterator<RisultatoControlloCompleto> iterator = richiesta.getRisultatiControlliMap().values().iterator();
                        while (iterator.hasNext()) {
                            RisultatoControlloCompleto risultato = iterator.next();
                            if (risultato.getCodice().equalsIgnoreCase("CONTIT_6")) {
                                continue;
                            }
                            if (risultato.getRisultatoComplessivo().getEsito() == 0) {
                                continue;
                            }
                            adg = false;
                            break;
                        }
                    }
                    // Esito 2 is terminal: the request is marked KO and code 4 (4.3) is thrown,
                    // with a message chosen by the Cliente0 flag.
                    if (richiesta.getEsito() == 2) {
                        LOGGER.debug("Impossibile produrre una soluzione per Suitability (4.3)");
                        richiesta.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
                        GestorePPEUtils.settaRisultatoKO(richiesta);
                        if (Util.isCliente0()) {
                            throw new RiskEngineException(LOGGER, 4, "Non e' stato possibile produrre una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo. Vendi posizioni in mantengo o aggiungi liquidita' (4.3)");
                        } else {
                            throw new RiskEngineException(LOGGER, 4, "la strategia non e' applicabile  al cliente per vincoli adeguatezza / limiti nel confronto con il potafoglio modello / preferenze inserite - (4.3)");
                        }
                    }
                }
                // The 432 adherence/needs test runs only when ATTIVA_TEST432_POST_PICKING is on,
                // the portfolio was not modified by the redistribution, and suitability was not
                // judged adequate. Only an esito of 2 from it is fatal.
                if (PPEVariablesI.ATTIVA_TEST432_POST_PICKING.booleanValue() && richiesta.isPtfPickingModificatoPerGestionePolmoneRelativo() == false && !adg) {
                    // chiamo il servizio per verificare se le cose sono
                    // adeguate in termini di aderenza e bisogni
                    Messaggio messaggioTest43 = GestorePPEUtils.valorizzaRichiesta43(richiesta);

                    // The 432 message is built from the request's current portfolios by
                    // valorizzaRichiesta43, so the request's own state is not swapped for this
                    // test.
                    processaRichiesta43(messaggioTest43);

                    Richiesta43 richiesta43 = (Richiesta43) messaggioTest43.getRichiesta();

                    LOGGER.debug("Test 432 per aderenza/bisogni: controllo aderenza = " + richiesta43.getEsitoControlloAderenza());
                    if (richiesta43.getEsito() == 2) {
                        LOGGER.debug("Impossibile produrre una soluzione per coerenza MAF (4.5)");
                        richiesta.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
                        GestorePPEUtils.settaRisultatoKO(richiesta);
                        {
                            throw new RiskEngineException(LOGGER, 4, "la strategia non e' applicabile  al cliente per vincoli adeguatezza / limiti nel confronto con il potafoglio modello / preferenze inserite - (4.5)");
                        }
                    }
                }

                // Cash non allocato is first realigned to the gap between the investable amount
                // and the portfolio value. Then CORREZIONE_II is subtracted, and the modified
                // check verifies that portfolio value plus the corrected cash still matches the
                // investable amount within TOLL_SOMMA_CTV_EURO.
                eseguiCheckFinaleCashNonAllocato(richiesta);

                double cashNonAllocato = richiesta.getCashNonAllocato();
                richiesta.setCashNonAllocato(cashNonAllocato - PPEVariablesI.CORREZIONE_II.doubleValue());
                eseguiCheckFinaleCashNonAllocatoModificato(richiesta);

                // nel caso in cui la richiesta e un picking massivo salvo il result del Suitability
                recuperRichiestaSuitability51312(messaggio);
                // Runs before the external check, so the picking saldi passed to
                // MifidCheckPogFactory already carry their CTV_DELTA properties.
                aggiungiPropertyPickingMassivo(messaggio);

                LOGGER.info("chiamata al servizio MifidCheckPog");
                // The request holder takes the client NDG twice, the call id, the old patrimony
                // ticket, and the facade class name and URL from configuration. Credentials are
                // passed separately, along with the in-force and picking portfolios.
                CheckPogRequestHolder inputParam = new CheckPogRequestHolder(richiesta.getParametriMifid().getNdg(),
                        richiesta.getParametriMifid().getNdg(), richiesta.getIdChiamata(), richiesta.getTicketPatrimonioOld(),
                        PPEVariablesI.mifidCheckPogWSFacadeClassname.getValue(),
                        PPEVariablesI.mifidCheckPogWSFacadeUrl.getValue());

                CheckPogReturnHolder checkReturn = MifidCheckPogFactory.eseguiAlgoritmo(inputParam,
                        PPEVariablesI.mifidCheckPogWSFacadeUsername.getValue(),
                        PPEVariablesI.mifidCheckPogWSFacadePassword.getValue(),
                        richiesta.getPtfInEssere(), richiesta.getPtfPicking());

                // A null return is a service failure and raises code 2000. OK and KO both store
                // the new ticket. KO also sets the global outcome to KO and removes the picking
                // portfolio. EXCEPTION raises a code 4 error.
                if (checkReturn == null) {
                    throw new RiskEngineException(LOGGER, 2000, "problemi in chiamata al servizio MifidCheckPog");
                } else {
                    if (checkReturn.getEsito() == CheckPogReturnHolder.MifidCheckPogReturn.OK) {
                        richiesta.setEsitoGlobale(PPEVariablesI.VALORE_OK.getValue());
                        richiesta.setTicketPatrimonioNew(checkReturn.getTicketNew());
                    } else if (checkReturn.getEsito() == CheckPogReturnHolder.MifidCheckPogReturn.KO) {
                        richiesta.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
                        richiesta.setTicketPatrimonioNew(checkReturn.getTicketNew());
                        richiesta.setPtfPicking(null);
                    } else if (checkReturn.getEsito() == CheckPogReturnHolder.MifidCheckPogReturn.EXCEPTION) {
                        throw new RiskEngineException(LOGGER, 4, "la strategia non \ufffd applicabile  al cliente per vincoli adeguatezza / limiti nel confronto con il potafoglio modello / preferenze inserite - (4.3.1)");
                    }
                }


            }
            else {
                // Outside Cliente6, the picking portfolio is cloned before the suitability check
                // (31) and the clone is put back afterwards. The checks that follow therefore see
                // the portfolio as it was, while the 31 esito and results stay on the request.
                PtfIsr ptfCopia = null;
                try {
                    ptfCopia = (PtfIsr) richiesta.getPtfPicking().clone();
                } catch (CloneNotSupportedException eClone) {

                    LOGGER.error(eClone);
                }

                stampaPtfPtfRichiestaSuitability(richiesta, true);
                processaRichiesta31(messaggio);

                // ripristino il ptf di picking
                richiesta.setPtfPicking(ptfCopia);
            }
        }
        // Cliente6 requests end here. Risk measures and statistics are recomputed on the picking
        // portfolio, each saldo re-resolves its title through trovaTitolo, and none of the checks
        // below run.
        if (Util.isCliente6()) {
            // necessito dei diagnostici salvati nel ptf di picking

            PtfIsr ptfPicking = richiesta.getPtfPicking();
            if (ptfPicking != null) {
                ptfPicking.calcolaTutteMisureRischio(richiesta.getParametriCalcolo());
                ptfPicking.calcolaStatistiche();
                for (Iterator iterator = richiesta.getPtfPicking().getSaldi().iterator(); iterator.hasNext();) {
                    SaldoSuitability s = (SaldoSuitability) iterator.next();
                    s.trovaTitolo();
                }
                richiesta.setPtfPicking(ptfPicking);
            }

            return;
        }

        // Remaining sequence for other configurations: frequency limit (Cliente0 only), user
        // constraints, cash non allocato redistribution, then the minimum-lot, delta and renewal
        // suitability checks, and final adherence (Cliente0 only).
        CheckPostPicking checkPostPicking = CheckPostPicking.getInstance();

        // Controllo del numero massimo di operazioni consentite
        checkControlloFrequenza(richiesta);

        // Controllo dei vincoli richiesti all'utente
        checkPostPicking.checkSuitabilityPostPicking(richiesta);

        // Esegui i controlli per il cash non allocato
        List<? extends TitoloType> listaTitoli = richiesta.getParametriPPE().getListaTitoli();
        // This list is sorted in place and reweighted by the redistribution below. The same, now
        // sorted, list is then reused for the Cliente0 iterative step.
        List<TitoloPPE> listaTitoliPPE = GestorePPEUtils.convertiListaTitoli(listaTitoli);
        // aggiungi i titoli polizze in mantengo
        listaTitoliPPE.addAll(richiesta.getListaTitoliPolizzeInMantengoEsattamente());
        eseguiControlloPostPickingPerCashNonAllocato(messaggio, listaTitoliPPE);

        // For Cliente0 a second, iterative redistribution runs unless the exclusion constraint on
        // the cash-non-allocato title applies. Diagnostics are recomputed only when a non-empty
        // picking portfolio remains.
        if (Util.isCliente0()) {
            boolean isVincoloEsclusionePerTitoloCashNonAllocato = GestorePPEUtils.isVincoloEsclusionePerTitoloCashNonAllocato(richiesta, listaTitoliPPE);
            if (!isVincoloEsclusionePerTitoloCashNonAllocato) {
                eseguiControlloPostPickingPerCashNonAllocatoSuitabilityAderenza(messaggio, listaTitoliPPE);
                if (richiesta.getPtfPicking() != null && !richiesta.getPtfPicking().getSaldi().isEmpty()) {
                    GestorePPEUtils.calcolaDiagnostici(richiesta);
                }
            }
        }

        // Esegui i controlli sui portafogli di picking per la Suitability
        checkSuitabilityPostPickingPerLottiMinimi(messaggio);

        // Esegui i controlli sul porafoglio di picking delta per la Suitability
        checkSuitabilitySuPtfPickingDelta(messaggio);

        // Esegui i controlli per Rinnovo Prodotti di Investimento
        checkSuitabilityPerRinnovoPO(messaggio);

        // verifica se le cose sono adeguate in termini di aderenza e bisogni
        checkAderenzaPostPickingFinale(messaggio);

        // For tracking requests, the control results list is rebuilt from the results map in the
        // order produced by ordinaRisultati.
        if (richiesta instanceof Richiesta51Tracciato) {
            richiesta.setRisultatiControlli(ordinaRisultati(richiesta.getRisultatiControlliMap()));
        }

        // When renewal processing removed the constraints on expiring titles, the constraints of
        // the original request are put back.
        if (richiesta.isRichiestaRinnovoPO() && richiesta.isRimossiVincoliInRichiestaSuTitoliInScadenza()) {
            // ripristino i vincoli della richiesta originale
            richiesta.setVincoli(richiesta.getListaVincoliInRichiestaOriginale());
        }

        // Cliente4 requires the allocated share of the investable amount to lie between
        // percMinProposta and percMaxProposta.
        if (Util.isCliente4()) {
            checkPercMinMaxProposta(messaggio);
        }

        // Cliente0 and Cliente3 finish by realigning cash non allocato with the investable amount
        // minus the picking portfolio value.
        if (Util.isCliente0() || Util.isCliente3()) {
            eseguiCheckFinaleCashNonAllocato(richiesta);
        }
    }

    /**
     * PPE le richieste picking possono arrivare segnalate con questo campo, allora per non alterare la struttura del tracciato (tag che sarebbero opzionali) si preferisce salvare il result in questo campo
     * @param messaggio
     */
    private void recuperRichiestaSuitability51312(Messaggio messaggio) {
        // Only Cliente6 requests whose header client is PickingAdeguatezza are affected. A
        // standalone Richiesta31 is built from the saved post-picking esito, caller id and
        // results, and attached with setReqTestSE.
        if (Util.isCliente6() && "PickingAdeguatezza".equals(messaggio.getTestata().getCliente())) {
            Richiesta51 richiesta = (Richiesta51) messaggio.getRichiesta();
            Richiesta31 out = new Richiesta31();
            out.setEsito(richiesta.getEsitoControlliSuitabilityPostPicking());
            out.setIdChiamante(richiesta.getIdChiamante());
            out.setRisultatiControlli(richiesta.getRisultatiControlliPostPicking());

            richiesta.setReqTestSE(out);
        }
    }

    /**
     * agginge l'informazione sul delta nella proprieta associata al titolo
     * @param messaggio
     */
    private void aggiungiPropertyPickingMassivo(Messaggio messaggio) {
        // Picking and delta saldi are paired by index, so the two lists are expected to be
        // aligned, with the delta at least as long. Each picking saldo gets a CTV_DELTA property
        // at position 0 holding the delta ctv as text; for example, a delta of 1500 becomes
        // "1500.0". The property list comes from the in-force saldo with the same complete code,
        // or is a new list when there is none.
        if (Util.isCliente6() && "PickingAdeguatezza".equals(messaggio.getTestata().getCliente())) {
            Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
            PtfIsr ptfOut = richiesta51.getPtfPicking();
            PtfIsr ptfDelta = richiesta51.getPtfDelta();
            PtfIsr ptfProperty = richiesta51.getPtfInEssere();

            for (int i = 0; i < ptfOut.getSaldi().size(); i++) {
                SaldoSuitability sOut = (SaldoSuitability) ptfOut.getSaldi().get(i);
                SaldoSuitability sDelta = (SaldoSuitability) ptfDelta.getSaldi().get(i);
                SaldoSuitability sProp = GestorePortafogliSE.saldoDaPtfPerCodiceCompleto(sOut.getCodiceCompleto(), ptfProperty.getSaldi());
                List<InfoAggiuntivaSE> proprieta = sProp != null ? sProp.getProperties() : new ArrayList<>(1);
                if (proprieta == null) {
                    proprieta = new ArrayList<>(1);
                }
                proprieta.add(0, new InfoAggiuntivaSE("CTV_DELTA", String.valueOf(sDelta.getCtv() + 0d)));
                sOut.setProperties(proprieta);
            }
        }
    }

    /**
     * Cliente0 only. Runs the 432 adherence test on the original portfolio, the delta and a clone
     * of the picking portfolio. On failure the message is marked KO with the original control
     * results and code 4 (4.5) is thrown.
     */
    private void checkAderenzaPostPickingFinale(Messaggio messaggio) throws RiskEngineException {
        if (!Util.isCliente0()) {
            return;
        }
        Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
        PtfIsr ptfPicking = null;
        try {
            ptfPicking = (PtfIsr) richiesta51.getPtfPicking().clone();
        } catch (CloneNotSupportedException eClone) {
            LOGGER.error(eClone);
        }

        PtfIsr ptfOriginale = richiesta51.getPtfOriginale();
        PtfIsr ptfDelta = richiesta51.getPtfDelta();
        if (!isAdeguatoControlloAderenzaPostPickingPerCashNonAllocato(messaggio, ptfOriginale, ptfDelta, ptfPicking)) {
            GestorePPEUtils.settaMessaggioKOconRisultatiControllioriginali(messaggio, "la strategia non e' applicabile  al cliente per vincoli adeguatezza / limiti nel confronto con il potafoglio modello / preferenze inserite - (4.5)", 4);
            throw new RiskEngineException(LOGGER, 4, "la strategia non e' applicabile  al cliente per vincoli adeguatezza / limiti nel confronto con il potafoglio modello / preferenze inserite - (4.5)");
        }
    }

    private void checkPercMinMaxProposta(Messaggio messaggio) throws RiskEngineException {
        Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();

        // A null cash non allocato skips the check.
        Double cashNA = richiesta51.getCashNonAllocato();

        if (cashNA == null) {
            return;
        }

        double importoInvestibile = richiesta51.getParametriPicking().getImportoInvestibile();
        // The allocated share is 1 minus cash over the investable amount, with the cash share
        // capped at 1. Example: cash 20,000 on 100,000 gives cashNAp 0.2 and a share of 0.8. That
        // share fails if percMinProposta is 0.9, and passes if it lies within both bounds.
        double cashNAp = Math.min(cashNA / importoInvestibile, 1);
        double percMinProposta = PPEVariablesI.percMinProposta.doubleValue();
        double percMaxProposta = PPEVariablesI.percMaxProposta.doubleValue();

        LOGGER.debug("Cash non allocato percentuale: " + cashNAp);
        LOGGER.debug("Cash Non allocato Percentuale Minimo: " + percMinProposta);
        LOGGER.debug("Cash Non allocato Percentuale Massimo: " + percMaxProposta);

        // Falling below the minimum and exceeding the maximum both mark the request KO and throw
        // code 4 (4.6), each with its own message.
        if (1 - cashNAp < percMinProposta) {
            LOGGER.debug("Non e' stato possibile raggiungere il ctv minimo per la proposta");
            richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
            GestorePPEUtils.settaRisultatoKO(richiesta51);
            throw new RiskEngineException(LOGGER, 4, "Non e' stato possibile raggiungere il ctv minimo per la proposta (4.6)");
        }
        if (1 - cashNAp > percMaxProposta) {
            LOGGER.debug("Non e' stato possibile raggiungere il ctv massimo per la proposta");
            richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
            GestorePPEUtils.settaRisultatoKO(richiesta51);
            throw new RiskEngineException(LOGGER, 4, "Non e' stato possibile raggiungere il ctv massimo per la proposta (4.6)");
        }

    }

    /**
     * Runs the suitability check (31) with cash non allocato temporarily added to the
     * current-account saldo (code PARTE_FISSA_CC) of the current, picking and delta portfolios,
     * then puts the saved ctvs back. The temporary increase is applied only when cash is positive
     * and all three saldi are found. When several saldi match, the last one found is used.
     */
    private void checkSEconCNAinCC(Messaggio messaggio) throws RiskEngineException {
        Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();

        Double cashNA = richiesta51.getCashNonAllocato();

        // aggiungo temporaneamente al CC il cna per il controllo del SE
        SaldoSuitability sPtf = null;
        SaldoSuitability sPtfPicking = null;
        SaldoSuitability sPtfDelta = null;
        // -1 marks a ctv that was not captured. The restore below runs only when all three saldi
        // were found and none of the saved values still equals -1.
        double oldCtvPtf = -1;
        double oldCtvPtfPicking = -1;
        double oldCtvPtfDelta = -1;

        if (cashNA != null && cashNA > 0) {
            PtfIsr ptf = richiesta51.getPtf();
            PtfIsr ptfPicking = richiesta51.getPtfPicking();
            PtfIsr ptfPickingDelta = richiesta51.getPtfDelta();

            for (Iterator iterator = ptf.getSaldi().iterator(); iterator.hasNext();) {
                SaldoSuitability s = (SaldoSuitability) iterator.next();
                if (s.getCodice().equalsIgnoreCase(PPEVariablesI.PARTE_FISSA_CC.getValue())) {
                    sPtf = s;
                }
            }
            for (Iterator iterator = ptfPicking.getSaldi().iterator(); iterator.hasNext();) {
                SaldoSuitability s = (SaldoSuitability) iterator.next();
                if (s.getCodice().equalsIgnoreCase(PPEVariablesI.PARTE_FISSA_CC.getValue())) {
                    sPtfPicking = s;
                }
            }
            for (Iterator iterator = ptfPickingDelta.getSaldi().iterator(); iterator.hasNext();) {
                SaldoSuitability s = (SaldoSuitability) iterator.next();
                if (s.getCodice().equalsIgnoreCase(PPEVariablesI.PARTE_FISSA_CC.getValue())) {
                    sPtfDelta = s;
                }
            }

            if ((sPtf != null) && (sPtfPicking != null) && (sPtfDelta != null)) {
                oldCtvPtf = sPtf.getCtv();
                oldCtvPtfPicking = sPtfPicking.getCtv();
                oldCtvPtfDelta = sPtfDelta.getCtv();
                sPtf.setCtv(oldCtvPtf + cashNA);
                sPtfPicking.setCtv(oldCtvPtfPicking + cashNA);
                sPtfDelta.setCtv(oldCtvPtfDelta + cashNA);
            }
        }

        processaRichiesta31(messaggio);

        if ((sPtf != null) && (sPtfPicking != null) && (sPtfDelta != null)
                && (!EngineUtils.areEqual(oldCtvPtf, -1.0))
                && (!EngineUtils.areEqual(oldCtvPtfPicking, -1.0))
                && (!EngineUtils.areEqual(oldCtvPtfDelta, -1.0))) {
            sPtf.setCtv(oldCtvPtf);
            sPtfPicking.setCtv(oldCtvPtfPicking);
            sPtfDelta.setCtv(oldCtvPtfDelta);
        }
    }

    private void checkControlloFrequenza(Richiesta51 richiesta51) throws RiskEngineException {
        // Cliente0 only. If the FREQ control's overall esito is 2, the request is marked KO and
        // code 4 (4.7) is thrown. A missing map, entry or overall result lets the request pass.
        if (Util.isCliente0()) {
            String codiceControllo = "FREQ";
            Map<String, RisultatoControlloCompleto> risultatiControlliMap = richiesta51.getRisultatiControlliMap();
            if (risultatiControlliMap != null && risultatiControlliMap.get(codiceControllo) != null) {
                RisultatoControlloCompleto risultatoControlloCompleto = risultatiControlliMap.get(codiceControllo);
                RisultatoControllo risultatoControllo = risultatoControlloCompleto.getRisultatoComplessivo();
                if (risultatoControllo != null && risultatoControllo.getEsito() == 2) {
                    richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
                    GestorePPEUtils.settaRisultatoKO(richiesta51);
                    throw new RiskEngineException(LOGGER, 4, "Le operazioni proposte eccedono quelle ammissibili per il controllo di frequenza, aumenta il numero di titoli che vuoi mantenere (4.7)");
                }
            }
        }
    }

    /**
     * Inizializza le info sui vincoli e segnala quelli non soddisfatti.
     */
    private void gestisciInfoVincoli(Richiesta51 richiesta51) throws RiskEngineException {
        // inizializzaInfoVincoli fills the two sets of unmet constraints, post-optimisation and
        // post-elaboration. Each set is logged with its weight sums. With
        // SEGNALA_KO_PER_INFO_VINCOLI enabled, a non-empty post-optimisation set throws 4.6.1;
        // otherwise a non-empty post-elaboration set throws 4.6.2.
        GestoreVincoli.getInstance().inizializzaInfoVincoli(richiesta51);

        // Stampo i Vincoli Non Soddisfatti Post Ottimizzazione se ce ne dovrebbero essere
        Set<InfoVincolo> infoVincoliNonSoddisfattiPostOttimizzazioneSet = richiesta51.getInfoVincoliNonSoddisfattiPostOttimizzazioneSet();
        if (!infoVincoliNonSoddisfattiPostOttimizzazioneSet.isEmpty()) {
            LOGGER.debug("Vincoli Non Soddisfatti Post Ottimizzazione: ");
            for (Iterator iterator = infoVincoliNonSoddisfattiPostOttimizzazioneSet.iterator(); iterator.hasNext();) {
                InfoVincolo infoVincolo = (InfoVincolo) iterator.next();
                LOGGER.debug(infoVincolo.getVincoloString() + " - Somma pesi titolo in vincolo: " + infoVincolo.getSommaPesiTitoliInVincolo());
            }
        }

        // Stampo i Vincoli Non Soddisfatti Post Elaborazione se ce ne dovrebbero essere
        Set<InfoVincolo> infoVincoliNonSoddisfattiPostElaborazioneSet = richiesta51.getInfoVincoliNonSoddisfattiPostElaborazioneSet();
        if (!infoVincoliNonSoddisfattiPostElaborazioneSet.isEmpty()) {
            LOGGER.debug("Vincoli Non Soddisfatti Post Elaborazione: ");
            for (Iterator iterator = infoVincoliNonSoddisfattiPostElaborazioneSet.iterator(); iterator.hasNext();) {
                InfoVincolo infoVincolo = (InfoVincolo) iterator.next();
                LOGGER.debug(infoVincolo.getVincoloString() + " - Somma pesi titolo in vincolo: " + infoVincolo.getSommaPesiTitoliInVincoloPostElaborazione());
            }
        }

        // The KO is raised only after both sets have been logged, so the debug output is complete
        // even when the method throws.
        if (PPEVariablesI.SEGNALA_KO_PER_INFO_VINCOLI.booleanValue()) {
            if (!infoVincoliNonSoddisfattiPostOttimizzazioneSet.isEmpty()) {
                throw new RiskEngineException(LOGGER, 4, "Vincolo non rispettato post ottimizzazione - (4.6.1)");
            }
            if (!infoVincoliNonSoddisfattiPostElaborazioneSet.isEmpty()) {
                throw new RiskEngineException(LOGGER, 4, "Vincolo non rispettato post ottimizzazione - (4.6.2)");
            }
        }
    }

    /**
     * Sets cash non allocato to the investable amount minus the picking portfolio value. This
     * happens only when the cash is non-zero, portfolio plus cash does not already match within
     * EngineUtils.areEqual, and the portfolio is below the investable amount. Example: investable
     * 100,000, portfolio 97,000 and cash 2,000 give 99,000, so cash becomes 3,000. With a
     * portfolio of 101,000 nothing changes.
     */
    private void eseguiCheckFinaleCashNonAllocato(Richiesta51 richiesta51) {
        PtfIsr ptfPicking = richiesta51.getPtfPicking();
        if (ptfPicking != null) {
            double ctvPtfPicking = GestorePortafogliSE.getCtvPtf(ptfPicking);
            double importoInvestibile = richiesta51.getImportoInvestibileOriginale();
            double cashNonAllocato = richiesta51.getCashNonAllocato();
            if (EngineUtils.areEqual(cashNonAllocato, 0)) {
                return;
            }
            if (!EngineUtils.areEqual((ctvPtfPicking + cashNonAllocato), importoInvestibile)) {
                if (ctvPtfPicking < importoInvestibile) {
                    richiesta51.setCashNonAllocato(importoInvestibile - ctvPtfPicking);
                }
            }
        }
    }

    private void eseguiCheckFinaleCashNonAllocatoModificato(Richiesta51 richiesta51) throws RiskEngineException {
        // Enforced only when SEGNALA_KO_PER_INFO_VINCOLI is on. Portfolio value plus cash non
        // allocato must be within TOLL_SOMMA_CTV_EURO of the original investable amount. Example
        // with a tolerance of 5: investable 100,000, portfolio 99,990 and cash 4 are 6 apart, so
        // 4.6.2 is thrown.
        if (PPEVariablesI.SEGNALA_KO_PER_INFO_VINCOLI.booleanValue()) {
            PtfIsr ptfPicking = richiesta51.getPtfPicking();
            if (ptfPicking != null) {
                double ctvPtfPicking = GestorePortafogliSE.getCtvPtf(ptfPicking);
                double importoInvestibile = richiesta51.getImportoInvestibileOriginale();
                double cashNonAllocato = richiesta51.getCashNonAllocato();
                if (Math.abs((ctvPtfPicking + cashNonAllocato) - importoInvestibile) > PPEVariablesI.TOLL_SOMMA_CTV_EURO.doubleValue()) {
                    throw new RiskEngineException(LOGGER, 4, "Vincolo non rispettato post ottimizzazione - (4.6.2)");
                }
            }
        }
    }

    /**
     * Controlla la risposta del motore di picking ed esegue il post picking.
     */
    protected boolean eseguiCheckSessionePicking(Messaggio messaggio) throws RiskEngineException {

        // checkRispostaPostPicking validates the engine answer first. If checkStatusPostPicking
        // accepts the status, GestorePostPicking builds the post-picking portfolios from the
        // engine titles plus the exactly-kept policy titles, and true is returned. Otherwise false
        // is returned. A clone failure becomes code 2.
        Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
        SessionePicking sp = richiesta51.getParametriPPE();
        CheckPostPicking checkPostPicking = CheckPostPicking.getInstance();

        RispostaType risposta = sp.getRisposta();

        // Controllo se e corretta la risposta del motore di ottimizzazione
        checkPostPicking.checkRispostaPostPicking(richiesta51, risposta);

        if (checkPostPicking.checkStatusPostPicking(richiesta51, risposta)) {
            GestorePostPicking gestorePostPicking = new GestorePostPicking(messaggio);

            try {
                List<TitoloPPE> listaTitoliPolizzeInMantengoEsattamente = richiesta51.getListaTitoliPolizzeInMantengoEsattamente();
                List<? extends TitoloType> listaTitoli = richiesta51.getParametriPPE().getListaTitoli();
                List<TitoloPPE> listaTitoliPPE = GestorePPEUtils.convertiListaTitoli(listaTitoli);
                // aggiungi i titoli polizze in mantengo
                listaTitoliPPE.addAll(listaTitoliPolizzeInMantengoEsattamente);
                gestorePostPicking.execute(listaTitoliPPE);

                return true;
            } catch (CloneNotSupportedException e) {
                LOGGER.error(e);
                throw new RiskEngineException(LOGGER, 2, "Errore nel motore di picking");
            }
        }
        return false;
    }

    /**
     * Controlla se i tre ptf restiuiti rispettano l'aderenza minima.
     */
    protected boolean isAdeguatoControlloAderenzaPostPickingPerCashNonAllocato(Messaggio messaggio, PtfIsr ptfOld, PtfIsr ptfDelta, PtfIsr ptfNew) throws RiskEngineException {
        // The 432 message is built directly from the three given portfolios, so the request's own
        // portfolios are not swapped. The argument order is original, delta, new, and callers pass
        // the picking portfolio last. Cliente6 accepts esito 0 or 1; other configurations accept
        // only 0.
        Richiesta51 richiesta = (Richiesta51) messaggio.getRichiesta();

        Messaggio messaggioTest43 = GestorePPEUtils.valorizzaRichiesta43(richiesta, ptfOld, ptfDelta, ptfNew);

        processaRichiesta43(messaggioTest43);

        Richiesta43 richiesta43 = (Richiesta43) messaggioTest43.getRichiesta();

        if (Util.isCliente6()) {
            boolean esitoOK = ((richiesta43.getEsito() == 0) || (richiesta43.getEsito() == 1));
            if (esitoOK) {
                LOGGER.debug("Esito OK della 432");
            } else {
                LOGGER.debug("Esito KO della 432");
            }
            return esitoOK;
        } else {
            if (richiesta43.getEsito() == 0) {
                LOGGER.debug("Esito OK della 432");
            } else {
                LOGGER.debug("Esito KO della 432");
            }
            return (richiesta43.getEsito() == 0);
        }
    }

    /**
     * Controlla se i tre ptf restituiti rispettano l'adeguatezza.
     */
    protected boolean isAdeguatoControlloPostPickingPerCashNonAllocato(Messaggio messaggio, PtfIsr ptfPicking, PtfIsr ptfPickingDelta, PtfIsr ptfPickingOrig) throws CloneNotSupportedException {
        // Runs suitability (31) on candidate portfolios by installing them on the request, using
        // the picking portfolio as both the current and the picking one, with an empty results
        // list. The original, picking and delta portfolios are cloned beforehand and the current
        // one is kept by reference; finally puts all four back in every case.
        Richiesta51 richiesta = (Richiesta51) messaggio.getRichiesta();

        // Salvo i ptf presenti in richiesta51
        PtfIsr copiaPtfOriginale = (PtfIsr) richiesta.getPtfOriginale().clone();
        PtfIsr copiaPtf = richiesta.getPtf();
        PtfIsr copiaPtfPicking = null;
        if (richiesta.getPtfPicking() != null) {
            copiaPtfPicking = (PtfIsr) richiesta.getPtfPicking().clone();
        }
        PtfIsr copiaPtfDelta = (PtfIsr) richiesta.getPtfDelta().clone();

        richiesta.setPtfOriginale(ptfPickingOrig);
        richiesta.setPtf(ptfPicking);
        richiesta.setPtfPicking(ptfPicking);
        richiesta.setPtfDelta(ptfPickingDelta);

        List<RisultatoControlloCompleto> listaRisultatiControlliTmp = new ArrayList<RisultatoControlloCompleto>();

        List<RisultatoControlloCompleto> listaRisultatiControlliOriginali = richiesta.getRisultatiControlli();
        richiesta.setRisultatiControlli(listaRisultatiControlliTmp);

        // On esito 0 or 1 the new esito and results stay on the request, and callers then save
        // them as the post-picking baseline. On any other esito, or on an exception, the previous
        // esito and results are restored and false is returned.
        int esitoPrecedente = richiesta.getEsito();
        try {
            processaRichiesta31(messaggio);

            if ((richiesta.getEsito() == 0) || (richiesta.getEsito() == 1)) {
                LOGGER.debug("Esito OK del Suitability");
                return true;
            } else {
                // Ripristino valori di richiesta51 precedenti
                richiesta.setEsito(esitoPrecedente);
                richiesta.setRisultatiControlli(listaRisultatiControlliOriginali);
            }
        } catch (Exception e) {
            LOGGER.error(e);
            richiesta.setEsito(esitoPrecedente);
            richiesta.setRisultatiControlli(listaRisultatiControlliOriginali);
        } finally {
            richiesta.setPtfOriginale(copiaPtfOriginale);
            richiesta.setPtf(copiaPtf);
            richiesta.setPtfPicking(copiaPtfPicking);
            richiesta.setPtfDelta(copiaPtfDelta);
        }

        // Ritorno KO
        LOGGER.debug("Esito KO del Suitability");
        return false;
    }

    /**
     * Controllo del portafoglio di picking delta quando l'esito della Suitability e' KO.
     */
    protected void checkSuitabilitySuPtfPickingDelta(Messaggio messaggio) throws RiskEngineException {
        Richiesta51 richiesta = (Richiesta51) messaggio.getRichiesta();

        // Acts only when suitability failed, that is, when the esito is neither 0 nor 1. Neither
        // outcome below throws; both only mark the message KO.
        if ((richiesta.getEsito() != 0) && (richiesta.getEsito() != 1)) {
            boolean ptfPickingDeltaVuoto = true;

            // Recupero i saldi del portafoglio di picking delta
            PtfIsr ptfPickingDelta = richiesta.getPtfDelta();
            // The delta counts as empty when every saldo lies within ±10 of zero. For example,
            // ctvs of 4 and -9.5 count as empty, while 10.01 does not; exactly 10.0 still counts
            // as empty.
            for (Object saldoObject : ptfPickingDelta.getSaldi()) {
                SaldoSuitability saldoDelta = (SaldoSuitability) saldoObject;
                if ((saldoDelta.getCtv() > 10.0)
                        || (saldoDelta.getCtv() < -10.0)) {
                    ptfPickingDeltaVuoto = false;
                    break;
                }
            }

            if (ptfPickingDeltaVuoto) {
                // Il portafoglio di picking delta risulta vuoto
                LOGGER.debug("Portafoglio di Picking Delta assente");
                if (Util.isCliente0()) {
                    GestorePPEUtils.settaMessaggioKO(messaggio, "Non e' stato possibile produrre una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo. Vendi posizioni in mantengo o aggiungi liquidita' (4.2)", 4);
                } else {
                    GestorePPEUtils.settaMessaggioKO(messaggio, "Impossibile produrre una soluzione (4.2)", 4);
                }
                return;
            }

            // With a non-empty delta, the message is marked KO (4.3), keeping the original control
            // results, but only if no error is set on it yet. An existing error is left as it is.
            if (messaggio.getErrore() == null) {
                // Questo puo' accadere se la risposta del motore di
                // ottimizzazione nel continuo e' ok, ma poi l'arrotondamento
                // per lotti minimi non e' ammissibile e non c'e' liquidita' sul
                // polmone per allocare il portafoglio
                LOGGER.debug("Tag Errore non presente (risposta ottimizzazione nel continuo OK, ma arrotondamento per lotti minimi fallito e polmone non in grado di allocare --> KO)");
                if (Util.isCliente0()) {
                    GestorePPEUtils.settaMessaggioKOconRisultatiControllioriginali(messaggio, "Non e' stato possibile produrre una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo. Vendi posizioni in mantengo o aggiungi liquidita' (4.3)", 4);
                } else {
                    GestorePPEUtils.settaMessaggioKOconRisultatiControllioriginali(messaggio, "Impossibile produrre una soluzione (4.3)", 4);
                }
                return;
            }

        }
    }

    /**
     * Effettua il controllo per le operazioni di rinnovo dei prodotti di investimento.
     */
    protected void checkSuitabilityPerRinnovoPO(Messaggio messaggio) throws RiskEngineException {
        Richiesta51 richiesta = (Richiesta51) messaggio.getRichiesta();
        // Cliente0 delegates to dSE. Other configurations rerun the check on the request itself,
        // and only for non-renewal requests that passed suitability.
        if (Util.isCliente0()) {
            dSE(messaggio);
            return;
        }
        if ((richiesta.isRichiestaRinnovoPO() == false)) {
            if ((richiesta.getEsito() == 0) || (richiesta.getEsito() == 1)) {

                // Copio il ptf di picking perche viene modificato durante il test
                PtfIsr ptfPicking = null;
                try {
                    ptfPicking = (PtfIsr) richiesta.getPtfPicking().clone();
                } catch (CloneNotSupportedException eClone) {
                    LOGGER.error(eClone);
                }
                // A copy of the baseline results is taken before the rerun; if the rerun does not
                // fail, this copy is restored.
                List<RisultatoControlloCompleto> listaRisultatiControlliPostPicking = new ArrayList<RisultatoControlloCompleto>(
                        richiesta.getRisultatiControlliPostPicking());

                // Imposto i flag di Rinnovo Prodotti di Investimento
                richiesta.setRinnovoPoFuturi(1);
                richiesta.setRinnovoPoPrenotati(1);
                // The rerun uses the request's own portfolios with both renewal flags on. Esito 2
                // marks the message KO and throws 4.4. Any other result restores the post-picking
                // esito, the saved results and the cloned picking portfolio.
                processaRichiesta31(messaggio);

                if (richiesta.getEsito() == 2) {
                    LOGGER.debug("Non e' possibile produrre una proposta adeguata a causa della elisione dei ctv");
                    if (Util.isCliente0()) {
                        GestorePPEUtils.settaMessaggioKOconRisultatiControllioriginali(messaggio, "Non e' stato possibile produrre una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo. Vendi posizioni in mantengo o aggiungi liquidita' (4.4)", 4);
                        throw new RiskEngineException(LOGGER, 4, "Non e' stato possibile produrre una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo. Vendi posizioni in mantengo o aggiungi liquidita' (4.4)");
                    } else {
                        GestorePPEUtils.settaMessaggioKOconRisultatiControllioriginali(messaggio, "Impossibile produrre una soluzione (4.4)", 4);
                        throw new RiskEngineException(LOGGER, 4, "Impossibile produrre una soluzione (4.4)");
                    }
                } else {
                    // Ripristino i controlli validi
                    richiesta.setEsito(richiesta.getEsitoControlliSuitabilityPostPicking());
                    richiesta.setRisultatiControlli(listaRisultatiControlliPostPicking);
                    // Ripristino il ptf di picking
                    richiesta.setPtfPicking(ptfPicking);
                }

            }
        }
    }

    private void dSE(Messaggio messaggio) throws RiskEngineException {

        // The renewal test runs on a separate Richiesta31 message with header client SE and
        // request type 31. It is built from the request's MiFID parameters, original and delta
        // portfolios, and a clone of the picking portfolio, so the request's own esito and results
        // stay untouched. Only esito 2 marks the message KO and throws 4.4.
        Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();

        if ((richiesta51.isRichiestaRinnovoPO() == false)) {
            if ((richiesta51.getEsito() == 0) || (richiesta51.getEsito() == 1)) {

                // Copio il ptf di picking
                PtfIsr ptfPicking = null;
                try {
                    ptfPicking = (PtfIsr) richiesta51.getPtfPicking().clone();
                } catch (CloneNotSupportedException eClone) {
                    LOGGER.error(eClone);
                }
                PtfIsr ptfOriginale = richiesta51.getPtfOriginale();
                PtfIsr ptfDelta = richiesta51.getPtfDelta();
                // Chiamo il SE
                Messaggio messaggioSE = new Messaggio();
                Testata testata = new Testata();
                testata.setCliente("SE");
                testata.setTipoRichiesta(31);
                messaggioSE.setTestata(testata);

                ParametriMifid paramMifid = richiesta51.getParametriMifid();

                Richiesta31 richiesta31 = new Richiesta31();
                richiesta31.setParametriMifid(paramMifid);
                // Imposto i flag di Rinnovo Prodotti di Investimento
                richiesta31.setRinnovoPoFuturi(1);
                richiesta31.setRinnovoPoPrenotati(1);

                richiesta31.setPtfOriginale(ptfOriginale);
                richiesta31.setPtfDelta(ptfDelta);
                richiesta31.setPtf(ptfPicking);

                messaggioSE.setRichiesta(richiesta31);
                processaRichiesta31(messaggioSE);
                if (richiesta31.getEsito() == 2) {
                    LOGGER.debug("Non e' possibile produrre una proposta adeguata a causa della elisione dei ctv");
                    {
                        GestorePPEUtils.settaMessaggioKOconRisultatiControllioriginali(messaggio, "Non e' stato possibile produrre una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo. Vendi posizioni in mantengo o aggiungi liquidita' (4.4)", 4);
                        throw new RiskEngineException(LOGGER, 4, "Non e' stato possibile produrre una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo. Vendi posizioni in mantengo o aggiungi liquidita' (4.4)");
                    }
                }

            }
        }

    }

    /**
     * Verifica se il KO della Suitability e' dovuto all'arrotondamento per lotti minimi.
     */
    protected void checkSuitabilityPostPickingPerLottiMinimi(Messaggio messaggio) throws RiskEngineException {
        // For non-renewal requests that failed suitability, the 31 check is rerun on the
        // portfolios saved before minimum-lot rounding. Finally then restores the current
        // portfolios together with the post-picking esito and results, whether or not the rerun
        // succeeded.
        Richiesta51 richiesta = (Richiesta51) messaggio.getRichiesta();

        if (!richiesta.isRichiestaRinnovoPO()) {
            if ((richiesta.getEsito() != 0) && (richiesta.getEsito() != 1)) {
                // Salvo i ptf correnti e imposto in richiesta quelli pre lotti minimi
                PtfIsr copiaPtfOriginale = richiesta.getPtfOriginale();
                PtfIsr copiaPtf = richiesta.getPtf();
                PtfIsr copiaPtfPicking = richiesta.getPtfPicking();
                PtfIsr copiaPtfDelta = richiesta.getPtfDelta();

                richiesta.setPtfOriginale(richiesta.getPtfOriginalePerControlliSuitabilityPreLottiMinimi());
                richiesta.setPtf(richiesta.getPtfPerControlliSuitabilityPreLottiMinimi());
                richiesta.setPtfPicking(richiesta.getPtfPickingPerControlliSuitabilityPreLottiMinimi());
                richiesta.setPtfDelta(richiesta.getPtfDeltaPerControlliSuitabilityPreLottiMinimi());

                List<RisultatoControlloCompleto> listaRisultatiControlliPostPicking = new ArrayList<RisultatoControlloCompleto>(
                        richiesta.getRisultatiControlliPostPicking());

                List<RisultatoControlloCompleto> listaRisultatiControlliPostPickingTmp = new ArrayList<RisultatoControlloCompleto>();
                richiesta.setRisultatiControlli(listaRisultatiControlliPostPickingTmp);

                LOGGER.debug("Richiesta suitability DEFINITIVA");
                stampaPtfPtfRichiestaSuitability(richiesta, false);

                // If the rerun throws, esitoPreLottiMinimi keeps the earlier failing esito, so no
                // lot-rounding KO is raised.
                int esitoPreLottiMinimi = richiesta.getEsito();
                try {
                    processaRichiesta31(messaggio);
                    esitoPreLottiMinimi = richiesta.getEsito();

                    if (LOGGER.isDebugEnabled()) {
                        for (Iterator iterator = richiesta.getRisultatiControlli().iterator(); iterator.hasNext();) {
                            RisultatoControlloCompleto risContComp = (RisultatoControlloCompleto) iterator.next();
                            LOGGER.debug(risContComp.getCodice() + ": " + risContComp.getRisultatoComplessivo().getEsito());
                        }
                    }
                } catch (Exception e) {
                    LOGGER.error(e);
                } finally {
                    // Ripristino valori di richiesta51 e i ptf
                    richiesta.setEsito(richiesta.getEsitoControlliSuitabilityPostPicking());
                    richiesta.setRisultatiControlli(listaRisultatiControlliPostPicking);

                    richiesta.setPtfOriginale(copiaPtfOriginale);
                    richiesta.setPtf(copiaPtf);
                    richiesta.setPtfPicking(copiaPtfPicking);
                    richiesta.setPtfDelta(copiaPtfDelta);
                }

                // If the pre-rounding portfolios pass, the failure is attributed to minimum-lot
                // rounding: the message is marked KO and code 4 (4.1) is thrown.
                if ((esitoPreLottiMinimi == 0) || (esitoPreLottiMinimi == 1)) {
                    LOGGER.debug("Non e' possibile produrre una proposta adeguata a causa dei lotti minimi successivi");
                    if (Util.isCliente0()) {
                        GestorePPEUtils.settaMessaggioKO(messaggio, "Non e' stato possibile produrre una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo. Vendi posizioni in mantengo o aggiungi liquidita' (4.1)", 4);
                        throw new RiskEngineException(LOGGER, 4, "Non e' stato possibile produrre una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo. Vendi posizioni in mantengo o aggiungi liquidita' (4.1)");
                    } else {
                        GestorePPEUtils.settaMessaggioKO(messaggio, "Impossibile produrre una soluzione (4.1)", 4);
                        throw new RiskEngineException(LOGGER, 4, "Impossibile produrre una soluzione (4.1)");
                    }
                }
            }
        }
    }

    protected List<TitoloPPE> clonaListaTitoli(List<TitoloPPE> listaTitoliPPE) {
        // Builds a new list holding a cloneMe copy of each title, in the same order, so a pass can
        // be compared afterwards with the list it started from.
        List<TitoloPPE> newListaTitoli = new ArrayList<TitoloPPE>();
        ListIterator<TitoloPPE> listaTitoliPPEiterator = listaTitoliPPE.listIterator();
        while (listaTitoliPPEiterator.hasNext()) {
            TitoloPPE titoloPPE = listaTitoliPPEiterator.next();
            TitoloPPE newTitoloPPE = titoloPPE.cloneMe();
            newListaTitoli.add(newTitoloPPE);
        }
        return newListaTitoli;
    }

    protected List<TitoloPPE> creaListaTitoliConPesoModificato6(Richiesta51 richiesta51, List<TitoloPPE> listaTitoliPPE, String codiceTitoloDaModificare, double pesoTitolo) {
        // Returns a new list in which the named title, matched ignoring case, gets pesoTitolo.
        // During the first step of the suitability/adherence test, every other title loses its
        // minimum-lot remainder share, floored at 0; after that step they keep their weight.
        // Titles absent from the info map have a remainder of 0. Example: weight 0.12 with
        // remainder 0.015 becomes 0.105, and with remainder 0.2 it becomes 0.
        List<TitoloPPE> listaTitoliConPesoModificato = new ArrayList<TitoloPPE>();
        ListIterator<TitoloPPE> listaTitoliPPEiterator = listaTitoliPPE.listIterator();
        TitoloPPE newTitoloPPE;
        Map<String, InfoTitoloPPE> infoTitoliMap = richiesta51.getInfoTitoliMap();
        while (listaTitoliPPEiterator.hasNext()) {
            TitoloPPE titoloPPE = listaTitoliPPEiterator.next();
            String codiceTitolo = titoloPPE.getCodice();

            if (codiceTitolo.equalsIgnoreCase(codiceTitoloDaModificare)) {
                newTitoloPPE = new TitoloPPE(codiceTitolo, pesoTitolo);
            } else {
                if (richiesta51.isPrimoPassoTestSuitabilityAderenza()) {
                    InfoTitoloPPE infoTitoloPPE = infoTitoliMap.get(codiceTitolo);

                    double restoPerLottiMinimiPerc = 0;
                    if (infoTitoloPPE != null) {
                        restoPerLottiMinimiPerc = infoTitoloPPE.getRestoPerLottiMinimiPerc();
                    }
                    newTitoloPPE = new TitoloPPE(codiceTitolo, Math.max(0.0, titoloPPE.getPeso() - restoPerLottiMinimiPerc));
                } else {
                    newTitoloPPE = new TitoloPPE(codiceTitolo, titoloPPE.getPeso());
                }
            }

            listaTitoliConPesoModificato.add(newTitoloPPE);
        }
        return listaTitoliConPesoModificato;
    }

    protected List<TitoloPPE> creaListaTitoliConPesoModificato(Richiesta51 richiesta51, List<TitoloPPE> listaTitoliPPE, String codiceTitoloDaModificare, double pesoTitolo, boolean fstStp) {
        // Unlike the variant above, titles other than the named one are dropped when they are
        // missing from the info map, and expiring titles take their in-force ctv over the
        // investable amount (5,000 on 100,000 gives 0.05). Other titles lose their minimum-lot
        // remainder unless the configuration is Cliente0 and fstStp is false.
        List<TitoloPPE> listaTitoliConPesoModificato = new ArrayList<TitoloPPE>();
        ListIterator<TitoloPPE> listaTitoliPPEiterator = listaTitoliPPE.listIterator();
        TitoloPPE newTitoloPPE;
        Map<String, InfoTitoloPPE> infoTitoliMap = richiesta51.getInfoTitoliMap();

        final double importoInvestibile = richiesta51.getImportoInvestibileOriginale();
        while (listaTitoliPPEiterator.hasNext()) {
            TitoloPPE titoloPPE = listaTitoliPPEiterator.next();
            String codiceTitolo = titoloPPE.getCodice();

            if (codiceTitolo.equalsIgnoreCase(codiceTitoloDaModificare)) {
                newTitoloPPE = new TitoloPPE(codiceTitolo, pesoTitolo);
            } else {
                InfoTitoloPPE infoTitoloPPE = infoTitoliMap.get(codiceTitolo);
                if (infoTitoloPPE == null) {
                    continue;
                }

                if (infoTitoloPPE.isTitoloInScadenza()) {
                    newTitoloPPE = new TitoloPPE(codiceTitolo, Math.max(0, infoTitoloPPE.getSaldoTitoloInPtfInEssere().getCtvOrig() / importoInvestibile));
                } else {
                    double restoPerLottiMinimiPerc = 0;
                    if (Util.isCliente0() == false || fstStp) {
                        restoPerLottiMinimiPerc = infoTitoloPPE.getRestoPerLottiMinimiPerc();
                    }
                    newTitoloPPE = new TitoloPPE(codiceTitolo, Math.max(0.0, titoloPPE.getPeso() - restoPerLottiMinimiPerc));
                }
            }

            listaTitoliConPesoModificato.add(newTitoloPPE);
        }
        return listaTitoliConPesoModificato;
    }

    protected void eseguiControlloPostPickingPerCashNonAllocatoSuitabilityAderenza(Messaggio messaggio, List<TitoloPPE> listaTitoliPPE) throws RiskEngineException {
        // Runs only when suitability passed. The list is sorted in place with
        // IsinTitoloPPEcomparator. eseguiTestSuitabilityAderenza is then repeated at most once per
        // title, stopping when a pass changes nothing or cash non allocato drops to 1 or less.
        Richiesta51 richiesta = (Richiesta51) messaggio.getRichiesta();
        if ((richiesta.getEsito() == 0) || (richiesta.getEsito() == 1)) {
            try {
                Collections.sort(listaTitoliPPE, new IsinTitoloPPEcomparator());

                int numTitoli = listaTitoliPPE.size();

                List<TitoloPPE> listaTitoliPPEcorrente = clonaListaTitoli(listaTitoliPPE);

                List<TitoloPPE> newListaTitoliPPE = null;

                double cashNAI = richiesta.getCashNonAllocato();
                LOGGER.debug("cash non allocato iniziale: " + cashNAI);

                // Each pass works on clones, so its result can be compared with its input. Equal
                // lists mean that no title could absorb more cash in that pass.
                for (int i = 0; i < numTitoli; i++) {
                    newListaTitoliPPE = eseguiTestSuitabilityAderenza(messaggio, listaTitoliPPEcorrente);
                    if (areEqual(newListaTitoliPPE, listaTitoliPPEcorrente) || (richiesta.getCashNonAllocato() <= 1)) {
                        break;
                    }
                    listaTitoliPPEcorrente = clonaListaTitoli(newListaTitoliPPE);
                }

                // The leftover is tried on the dedicated cash-non-allocato title only while cash
                // above 1 remains and the starting cash reached the strategy's minimum. The last
                // list produced is used, or the original list when it was empty and no pass ran.
                final double minCashNA = richiesta.getStrategiaEffettiva().getMinimoCashNonAllocato();

                if ((richiesta.getCashNonAllocato() > 1) && (newListaTitoliPPE != null) && (cashNAI >= minCashNA)) {
                    eseguiTestSuitabilityAderenzaPerTitoloCashNonAllocato(messaggio, newListaTitoliPPE);
                    return;
                }

                if ((richiesta.getCashNonAllocato() > 1) && (cashNAI >= minCashNA)) {
                    eseguiTestSuitabilityAderenzaPerTitoloCashNonAllocato(messaggio, listaTitoliPPE);
                }
            } catch (CloneNotSupportedException e) {
                LOGGER.error(e);
            }
        }
    }

    private boolean areEqual(List<TitoloPPE> listaTitoliPPE1, List<TitoloPPE> listaTitoliPPE2) {
        // Lists match when they have the same size and, position by position, the same code
        // ignoring case and weights equal according to EngineUtils.areEqual. A null list never
        // matches, not even another null.
        if ((listaTitoliPPE1 == null) || (listaTitoliPPE2 == null)) {
            return false;
        }
        int numTitoli1 = listaTitoliPPE1.size();
        int numTitoli2 = listaTitoliPPE2.size();
        if (numTitoli1 != numTitoli2) {
            return false;
        }

        for (int i = 0; i < numTitoli1; i++) {
            TitoloPPE titoloPPE1 = listaTitoliPPE1.get(i);
            TitoloPPE titoloPPE2 = listaTitoliPPE2.get(i);
            if (!titoloPPE1.getCodice().equalsIgnoreCase(titoloPPE2.getCodice()) || !EngineUtils.areEqual(titoloPPE1.getPeso(), titoloPPE2.getPeso())) {
                return false;
            }
        }
        return true;
    }

    private void eseguiTestSuitabilityAderenzaPerTitoloCashNonAllocato(Messaggio messaggio, List<TitoloPPE> listaTitoliPPE) throws CloneNotSupportedException, RiskEngineException {
        // GestorePPEUtils is asked for a saldo of the dedicated cash-non-allocato title, sized
        // from the current cash; when none is returned, nothing changes. Otherwise fresh picking,
        // delta and original portfolios are built from cloned saldi with their titles re-resolved.
        // That saldo is added or updated, insignificant delta saldi are dropped, and the result is
        // tested.
        Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
        double cashNonAllocatoPrecedente = richiesta51.getCashNonAllocato();

        SaldoSuitability saldoTitoloCashNonAllocato = GestorePPEUtils.determinaSaldoPerTitoloCashNonAllocato(richiesta51, listaTitoliPPE, cashNonAllocatoPrecedente);

        if (saldoTitoloCashNonAllocato == null) {
            return;
        }

        PtfIsr ptfPicking = new PtfIsr();
        PtfIsr ptfPickingDelta = new PtfIsr();
        PtfIsr ptfPickingOrig = new PtfIsr();

        SaldoSuitability newSaldoPtfPicking;
        SaldoSuitability newSaldoPtfPickingDelta;
        SaldoSuitability newSaldoPtfPickingOrig;
        for (Object saldoObjectPicking : richiesta51.getPtfPicking().getSaldi()) {
            SaldoSuitability saldoPtfPicking = (SaldoSuitability) saldoObjectPicking;
            newSaldoPtfPicking = (SaldoSuitability) saldoPtfPicking.clone();
            newSaldoPtfPicking.trovaTitolo();
            ptfPicking.add(newSaldoPtfPicking);
        }
        for (Object saldoObjectDelta : richiesta51.getPtfDelta().getSaldi()) {
            SaldoSuitability saldoPtfPickingDelta = (SaldoSuitability) saldoObjectDelta;

            newSaldoPtfPickingDelta = (SaldoSuitability) saldoPtfPickingDelta.clone();
            newSaldoPtfPickingDelta.trovaTitolo();
            ptfPickingDelta.add(newSaldoPtfPickingDelta);
        }
        for (Object saldoObjectOrig : richiesta51.getPtfOriginale().getSaldi()) {
            SaldoSuitability saldoPtfPickingOrig = (SaldoSuitability) saldoObjectOrig;

            newSaldoPtfPickingOrig = (SaldoSuitability) saldoPtfPickingOrig.clone();
            newSaldoPtfPickingOrig.trovaTitolo();
            ptfPickingOrig.add(newSaldoPtfPickingOrig);
        }

        // Whether the title already had a saldo in the picking copy is passed on, so
        // addSaldoTitoloCashNonAllocato knows whether to update the delta and original copies or
        // add to them.
        boolean isSaldoAggiornato = GestorePPEUtils.aggiornaSaldoPtfPickingTitoloCashNonAllocato(ptfPicking, saldoTitoloCashNonAllocato);

        GestorePostPicking gestorePostPicking = new GestorePostPicking(messaggio);
        gestorePostPicking.addSaldoTitoloCashNonAllocato(richiesta51, ptfPicking, ptfPickingDelta, ptfPickingOrig, saldoTitoloCashNonAllocato, isSaldoAggiornato);

        // Ripulisco i portafogli relativi con saldi a 0 (e correggo i ctv del ptf totale e del ptf delta di conseguenza)
        double cashNonAllocatoDaSommare = GestorePPEUtils.ripulisciCtvDeltaNonSignificativi(ptfPicking, ptfPickingDelta);

        LOGGER.debug("Provo a verificare il ctv del titolo polmone " + saldoTitoloCashNonAllocato.getCodiceCompleto() + " con: " + saldoTitoloCashNonAllocato.getCtv());

        // Suitability is evaluated first, and adherence only if suitability passes. A suitability
        // pass leaves its esito and results on the request even when adherence then fails.
        if (isAdeguatoControlloPostPickingPerCashNonAllocato(messaggio, ptfPicking, ptfPickingDelta, ptfPickingOrig)
                && isAdeguatoControlloAderenzaPostPickingPerCashNonAllocato(messaggio, ptfPickingOrig, ptfPickingDelta, ptfPicking)) {
            // Nuova combinazione soddisfacente
            double cashNonAllocato = GestorePPEUtils.calcolaCashNonAllocato(richiesta51, listaTitoliPPE, saldoTitoloCashNonAllocato);

            // sommo l'eventuale somma di ctv per i titoli con lotti delta
            // troppo piccoli al cash non allocato
            cashNonAllocato += cashNonAllocatoDaSommare;

            // A negative recomputed cash rejects the candidate without touching the request's
            // portfolios.
            if (cashNonAllocato < 0) {
                return;
            }

            // Setto che la proposta calcolata e' 'ottima'
            richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_OTTIMO.getValue());
            // The esito and results just left by the suitability test become the new post-picking
            // baseline, and the copies are committed with outcome OTTIMO.
            richiesta51.setEsitoControlliSuitabilityPostPicking(richiesta51.getEsito());
            richiesta51.setRisultatiControlliPostPicking(richiesta51.getRisultatiControlli());
            LOGGER.debug("Il nuovo ctv del titolo polmone " + saldoTitoloCashNonAllocato.getCodiceCompleto() + " e': " + saldoTitoloCashNonAllocato.getCtv());
            LOGGER.debug("Nuovo Cash non allocato: " + cashNonAllocato);
            richiesta51.setCashNonAllocato(cashNonAllocato);
            richiesta51.setPtfOriginale(ptfPickingOrig);
            richiesta51.setPtf(ptfPicking);
            richiesta51.setPtfPicking(ptfPicking);
            richiesta51.setPtfDelta(ptfPickingDelta);
            richiesta51.setPtfPickingModificatoPerGestionePolmoneRelativo(true);
        }
    }

    private List<TitoloPPE> eseguiTestSuitabilityAderenza(Messaggio messaggio, List<TitoloPPE> listaTitoliPPE) throws CloneNotSupportedException, RiskEngineException {
        // One pass over the titles. The first title whose reweighted portfolio passes both
        // suitability and adherence is committed, and the modified list is returned. If none
        // passes, the input list is returned unchanged, which the caller reads as convergence.
        Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
        double importoInvestibile = richiesta51.getImportoInvestibileOriginale();

        // The budget for the whole pass is the cash at its start. It is not updated within the
        // pass, because the method returns on the first success.
        double restoTotalePreLottiMinimi = richiesta51.getCashNonAllocato();

        GestorePostPicking gestorePostPicking = new GestorePostPicking(messaggio);

        double newPeso;
        double newResto;
        Map<String, InfoTitoloPPE> infoTitoliMap = richiesta51.getInfoTitoliMap();
        ListIterator<TitoloPPE> listaTitoliPPEiterator = listaTitoliPPE.listIterator();
        while (listaTitoliPPEiterator.hasNext()) {
            TitoloPPE titoloPPE = listaTitoliPPEiterator.next();
            String codiceTitolo = titoloPPE.getCodice();

            // Titles with a null, composite or marked code are never reweighted, and neither are
            // titles missing from the info map.
            if ((codiceTitolo == null)
                    || codiceTitolo.contains(PPEVariablesI.VALORE_SEPARATORE_CODICE_TITOLO_COMPOSTO.getValue())
                    || codiceTitolo.endsWith(PPEVariablesI.VALORE_MARCATURA.getValue())) {
                continue;
            }

            double pesoTitolo = titoloPPE.getPeso();
            InfoTitoloPPE infoTitoloPPE = infoTitoliMap.get(codiceTitolo);
            if (infoTitoloPPE == null) {
                continue;
            }

            SaldoSuitability saldoPtfInEssere = infoTitoloPPE.getSaldoTitoloInPtfInEssere();

            double ctvOrig = 0;
            if (saldoPtfInEssere != null) {
                ctvOrig = saldoPtfInEssere.getCtv();
            }
            // This is the weight the title holds in the in-force portfolio; only titles the
            // optimiser raised above it are candidates. Example: an in-force ctv of 10,000 on
            // 100,000 is 0.10, so a picking weight of 0.10 is skipped and 0.12 is eligible.
            double ctvOrigPerc = ctvOrig / importoInvestibile;

            if (!(pesoTitolo > ctvOrigPerc)
                    || codiceTitolo.endsWith(PPEVariablesI.VALORE_MARCATURA.getValue())
                    || codiceTitolo.contains(PPEVariablesI.VALORE_SEPARATORE_CODICE_TITOLO_COMPOSTO.getValue())
                    || (infoTitoloPPE == null)
                    ) {

                continue;
            }

            double maxVincoloSingoloTitolo = infoTitoliMap.get(codiceTitolo).getMaxVincoloSingoloTitolo();
            double versamentiAggiuntiviTitolo = infoTitoliMap.get(codiceTitolo).getTitoloPPE().getParametriProdottoTitolo().getVersamentiAggiuntivi();
            double versamentiAggiuntiviTitoloPerc = infoTitoliMap.get(codiceTitolo).getTitoloPPE().getParametriProdottoTitolo().getVersamentiAggiuntivi() / importoInvestibile;

            double restoTitolo;
            double restoDivisione;
            double numeroVersamentiAggiuntivi;
            double restoTotalePreLottiMinimiPerc = restoTotalePreLottiMinimi / importoInvestibile;

            // In renewal requests, titles that are expiring, booked or bound by a renewal
            // constraint are left alone.
            if (richiesta51.isRichiestaRinnovoPO()) {
                // salto i titoli in scadenza
                if (infoTitoloPPE.isTitoloInScadenza() || infoTitoliMap.get(codiceTitolo).isTitoloPrenotato() || infoTitoliMap.get(codiceTitolo).isTitoloInVincoloRinnovoPO()) {
                    continue;
                }
            }
            // Only titles whose single-title maximum equals 1 or -1 are reweighted, and only when
            // the cash covers at least one additional payment.
            if (EngineUtils.areEqual(maxVincoloSingoloTitolo, 1.0) || EngineUtils.areEqual(maxVincoloSingoloTitolo, -1.0)) {

                // Cash is spent in whole multiples of the title's additional payment. Example:
                // cash 2,500, payment 1,000, investable 100,000 give a remainder of 500 and two
                // payments. newRestoPerc is 0.025−0.02=0.005 and newResto is 500. The title's
                // weight becomes weight minus its minimum-lot remainder plus 0.02, capped at 1.
                if (restoTotalePreLottiMinimiPerc >= versamentiAggiuntiviTitoloPerc) {
                    restoTitolo = infoTitoliMap.get(codiceTitolo).getRestoPerLottiMinimiPerc();
                    restoDivisione = restoTotalePreLottiMinimi % versamentiAggiuntiviTitolo;
                    numeroVersamentiAggiuntivi = (restoTotalePreLottiMinimi - restoDivisione) / versamentiAggiuntiviTitolo;
                    double newRestoPerc = Math.max(0, restoTotalePreLottiMinimiPerc - numeroVersamentiAggiuntivi * versamentiAggiuntiviTitoloPerc);
                    newResto = newRestoPerc * importoInvestibile;

                    newPeso = Math.min(1, pesoTitolo - restoTitolo + (restoTotalePreLottiMinimiPerc - newRestoPerc));
                    List<TitoloPPE> listaTitoliConPesoModificato = creaListaTitoliConPesoModificato6(richiesta51, listaTitoliPPE, codiceTitolo, newPeso);

                    // Candidates are built from clones of the request's portfolios and read back
                    // from the request's temp slots (getPtfPickingTemp and its siblings) by the
                    // tests and the commit below.
                    gestorePostPicking.manageTitoliRischioGestitoPostPickingCashNonAllocato(richiesta51, listaTitoliConPesoModificato, codiceTitolo, (PtfIsr) richiesta51.getPtfPicking().clone(), (PtfIsr) richiesta51.getPtfDelta().clone(), (PtfIsr) richiesta51.getPtfOriginale().clone());

                    // Ripulisco i portafogli temporanei con saldi delta non significativi
                    double cashNonAllocatoDaSommare = GestorePPEUtils.ripulisciCtvDeltaNonSignificativi(richiesta51.getPtfPickingTemp(), richiesta51.getPtfPickingDeltaTemp());

                    LOGGER.debug("Provo a portare il ctv del titolo " + codiceTitolo + " a: " + newPeso * richiesta51.getImportoInvestibileOriginale());
                    if (isAdeguatoControlloPostPickingPerCashNonAllocato(messaggio, richiesta51.getPtfPickingTemp(), richiesta51.getPtfPickingDeltaTemp(), richiesta51.getPtfPickingOrigTemp())
                            && isAdeguatoControlloAderenzaPostPickingPerCashNonAllocato(messaggio, richiesta51.getPtfPickingOrigTemp(), richiesta51.getPtfPickingDeltaTemp(), richiesta51.getPtfPickingTemp())) {

                        double cashNonAllocato = newResto;
                        cashNonAllocato += cashNonAllocatoDaSommare;
                        // A negative cash, after adding the amount freed by the cleanup, rejects
                        // this title and moves on to the next one.
                        if (cashNonAllocato < 0) {
                            continue;
                        }
                        // Clearing the first-step flag makes later calls to
                        // creaListaTitoliConPesoModificato6 keep other titles' weights instead of
                        // subtracting their remainder.
                        richiesta51.setPrimoPassoTestSuitabilityAderenza(false);
                        richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_OTTIMO.getValue());
                        richiesta51.setEsitoControlliSuitabilityPostPicking(richiesta51.getEsito());
                        richiesta51.setRisultatiControlliPostPicking(richiesta51.getRisultatiControlli());

                        richiesta51.setCashNonAllocato(cashNonAllocato);
                        LOGGER.debug("Il nuovo ctv del titolo " + codiceTitolo + " e': " + newPeso * richiesta51.getImportoInvestibileOriginale());
                        LOGGER.debug("Nuovo Cash non allocato: " + cashNonAllocato);
                        richiesta51.setPtfOriginale(richiesta51.getPtfPickingOrigTemp());
                        richiesta51.setPtf(richiesta51.getPtfPickingTemp());
                        richiesta51.setPtfPicking(richiesta51.getPtfPickingTemp());
                        richiesta51.setPtfDelta(richiesta51.getPtfPickingDeltaTemp());
                        richiesta51.setPtfPickingModificatoPerGestionePolmoneRelativo(true);
                        return listaTitoliConPesoModificato;
                    }

                }
            }
        }
        return listaTitoliPPE;
    }

    protected void eseguiControlloPostPickingPerCashNonAllocato(Messaggio messaggio, List<TitoloPPE> listaTitoliPPE) throws RiskEngineException {
        // Apart from Cliente0, Cliente1, Cliente3 and Cliente4, this runs only when suitability
        // failed. The total minimum-lot remainder is computed, the titles are sorted in place, and
        // that cash is offered to each eligible title in whole additional payments. For every
        // candidate, portfolios are rebuilt and tested.
        Richiesta51 richiesta = (Richiesta51) messaggio.getRichiesta();

        if (!(Util.isCliente0() || Util.isCliente1() || Util.isCliente3() || Util.isCliente4())) {
            if ((richiesta.getEsito() == 0) || (richiesta.getEsito() == 1)) {
                return;
            }
        }

        List<TitoloPPE> listaTitoliConPesoModificato = null;

        try {
            Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
            double importoInvestibile = richiesta51.getImportoInvestibileOriginale();

            // Non-Cliente0 configurations stop at the first accepted title. Cliente0 chains
            // candidates: each accepted list becomes the base, and its leftover becomes the budget
            // for the next title.
            double restoTotalePreLottiMinimi = GestorePPEUtils.calcolaRestoTotale(richiesta51, listaTitoliPPE, null);

            GestorePostPicking gestorePostPicking = new GestorePostPicking(messaggio);

            double newPeso;
            double newResto;
            Map<String, InfoTitoloPPE> infoTitoliMap = richiesta51.getInfoTitoliMap();

            Collections.sort(listaTitoliPPE, new IsinTitoloPPEcomparator());
            ListIterator<TitoloPPE> listaTitoliPPEiterator = listaTitoliPPE.listIterator();
            // cash2Check is the running budget used by Cliente0. Other configurations always use
            // restoTotalePreLottiMinimi, so each of their attempts starts from the same total.
            double cash2Check = restoTotalePreLottiMinimi;
            boolean fstStp = true;
            LOGGER.debug("Cash non allocato iniziale: " + (!Util.isCliente0() ? restoTotalePreLottiMinimi : cash2Check));
            while (listaTitoliPPEiterator.hasNext()) {
                TitoloPPE titoloPPE = listaTitoliPPEiterator.next();
                String codiceTitolo = titoloPPE.getCodice();

                // Cliente0 also accepts composite codes but skips titles that are funds inside a
                // policy. Marked codes, null codes and titles missing from the info map are
                // skipped everywhere.
                if ((codiceTitolo == null)
                        || (!Util.isCliente0() && codiceTitolo.contains(PPEVariablesI.VALORE_SEPARATORE_CODICE_TITOLO_COMPOSTO.getValue()))
                        || codiceTitolo.endsWith(PPEVariablesI.VALORE_MARCATURA.getValue())) {
                    continue;
                }

                double pesoTitolo = titoloPPE.getPeso();
                InfoTitoloPPE infoTitoloPPE = infoTitoliMap.get(codiceTitolo);

                if (infoTitoloPPE == null
                        || (Util.isCliente0() && infoTitoloPPE.isTitoloFondoInPolizza())) {

                    continue;
                }

                SaldoSuitability saldoPtfInEssere = infoTitoloPPE.getSaldoTitoloInPtfInEssere();

                double ctvOrig = 0;
                if (saldoPtfInEssere != null) {
                    ctvOrig = saldoPtfInEssere.getCtv();
                }
                double ctvOrigPerc = ctvOrig / importoInvestibile;

                // Only titles whose picking weight exceeds their in-force weight can absorb cash.
                if (!(pesoTitolo > ctvOrigPerc)
                        || codiceTitolo.endsWith(PPEVariablesI.VALORE_MARCATURA.getValue())
                        || (!Util.isCliente0() && codiceTitolo.contains(PPEVariablesI.VALORE_SEPARATORE_CODICE_TITOLO_COMPOSTO.getValue()))
                        ) {

                    continue;
                }

                double maxVincoloSingoloTitolo = infoTitoliMap.get(codiceTitolo).getMaxVincoloSingoloTitolo();
                double versamentiAggiuntiviTitolo = infoTitoliMap.get(codiceTitolo).getTitoloPPE().getParametriProdottoTitolo().getVersamentiAggiuntivi();
                double versamentiAggiuntiviTitoloPerc = infoTitoliMap.get(codiceTitolo).getTitoloPPE().getParametriProdottoTitolo().getVersamentiAggiuntivi() / importoInvestibile;

                double restoTitolo;
                double restoDivisione;
                double numeroVersamentiAggiuntivi;
                double restoTotalePreLottiMinimiPerc = (!Util.isCliente0() ? restoTotalePreLottiMinimi : cash2Check) / importoInvestibile;

                // This only logs; the same comparison further down decides whether the title is
                // actually tried.
                if (restoTotalePreLottiMinimiPerc < versamentiAggiuntiviTitoloPerc) {
                    LOGGER.debug("Tentativo su titolo " + titoloPPE.getCodice() + " fallito, troppo poco cna " + cash2Check + ", min richiesto: " + infoTitoliMap.get(codiceTitolo).getTitoloPPE().getParametriProdottoTitolo().getVersamentiAggiuntivi());
                }

                if (richiesta.isRichiestaRinnovoPO()) {
                    // salto i titoli in scadenza
                    if (infoTitoloPPE.isTitoloInScadenza() || infoTitoliMap.get(codiceTitolo).isTitoloPrenotato() || infoTitoliMap.get(codiceTitolo).isTitoloInVincoloRinnovoPO()) {
                        continue;
                    }
                }
                // Titles whose single-title maximum is other than 1 or -1 are not reweighted.
                if (!EngineUtils.areEqual(maxVincoloSingoloTitolo, 1) && !EngineUtils.areEqual(maxVincoloSingoloTitolo, -1)) {
                    continue;
                }

                if (restoTotalePreLottiMinimiPerc >= versamentiAggiuntiviTitoloPerc) {

                    PtfIsr ptfPicking = new PtfIsr();
                    PtfIsr ptfPickingDelta = new PtfIsr();
                    PtfIsr ptfPickingOrig = new PtfIsr();

                    restoTitolo = infoTitoloPPE.getRestoPerLottiMinimiPerc();
                    // Same whole-payment arithmetic as in eseguiTestSuitabilityAderenza, but with
                    // the budget chosen per configuration. The candidate portfolios are built from
                    // scratch into the three new PtfIsr objects.
                    restoDivisione = (!Util.isCliente0() ? restoTotalePreLottiMinimi : cash2Check) % versamentiAggiuntiviTitolo;
                    numeroVersamentiAggiuntivi = ((!Util.isCliente0() ? restoTotalePreLottiMinimi : cash2Check)
                            - restoDivisione) / versamentiAggiuntiviTitolo;
                    double newRestoPerc = Math.max(0, restoTotalePreLottiMinimiPerc - numeroVersamentiAggiuntivi * versamentiAggiuntiviTitoloPerc);
                    newResto = newRestoPerc * importoInvestibile;

                    newPeso = Math.min(1, pesoTitolo - restoTitolo + (restoTotalePreLottiMinimiPerc - newRestoPerc));
                    // Cliente0 builds on the last accepted list, so increases accepted earlier are
                    // kept. Minimum-lot remainders are subtracted only on the first attempt, or
                    // while nothing has been accepted yet.
                    List<TitoloPPE> listaBase = Util.isCliente0() && (listaTitoliConPesoModificato != null)
                            ? listaTitoliConPesoModificato : listaTitoliPPE;
                    List<TitoloPPE> listaTitoliConPesoModificatoCurr = creaListaTitoliConPesoModificato(richiesta51, listaBase, codiceTitolo, newPeso, (fstStp || (listaTitoliConPesoModificato == null)));
                    fstStp = false;
                    gestorePostPicking.manageTitoliRischioGestitoPostPicking(richiesta51, listaTitoliConPesoModificatoCurr, ptfPicking, ptfPickingDelta, ptfPickingOrig);

                    // Ripulisco i portafogli relativi con saldi a 0 (e correggo i ctv del ptf totale e del ptf delta di conseguenza)
                    double cashNonAllocatoDaSommare = GestorePPEUtils.ripulisciCtvDeltaNonSignificativi(ptfPicking, ptfPickingDelta);

                    // For Cliente0, the committed portfolio is a copy of the picking saldi taken
                    // before the tests. Elsewhere the tested portfolio itself is committed.
                    PtfIsr ptfPickingC;
                    if (Util.isCliente0()) {
                        // copia dei saldi del ptf di picking
                        ptfPickingC = new PtfIsr();
                        SaldoSuitability saldoCopia;
                        for (Iterator iterator = ptfPicking.getSaldi().iterator(); iterator.hasNext();) {
                            SaldoSuitability s = (SaldoSuitability) iterator.next();
                            saldoCopia = (SaldoSuitability) s.clone();
                            ptfPickingC.add(saldoCopia);
                        }
                    } else {
                        ptfPickingC = ptfPicking;
                    }

                    // Only Cliente0 tests adherence (432), and it does so before suitability;
                    // other configurations treat adherence as passed.
                    boolean checkAderenza = (Util.isCliente0())
                            ? isAdeguatoControlloAderenzaPostPickingPerCashNonAllocato(messaggio, ptfPickingOrig, ptfPickingDelta, ptfPicking) : true;
                    stampaPtfPtfRichiestaSuitability(ptfPickingOrig, ptfPickingDelta, ptfPicking, Util.isCliente0() ? cash2Check : restoTotalePreLottiMinimi, true);
                    if (checkAderenza && isAdeguatoControlloPostPickingPerCashNonAllocato(messaggio, ptfPicking, ptfPickingDelta, ptfPickingOrig)) {
                        double cashNonAllocato = newResto;
                        // sommo l'eventuale somma di ctv per i titoli con lotti delta
                        // troppo piccoli al cash non allocato
                        cashNonAllocato += cashNonAllocatoDaSommare;

                        // Cliente0, non-renewal requests: when the leftover is below
                        // TOLL_CASH_NON_ALLOCATO_PR, a candidate whose value plus cash exceeds the
                        // investable amount by more than that tolerance is rejected. Example with
                        // a tolerance of 10: investable 100,000, leftover 5 and portfolio 100,008
                        // give 100,013 > 100,010, so the next title is tried.
                        if (Util.isCliente0()) {
                            if (!richiesta51.isRichiestaRinnovoPO()) {
                                if (cashNonAllocato < PPEVariablesI.TOLL_CASH_NON_ALLOCATO_PR.doubleValue()) {
                                    if ((GestorePortafogliSE.getCtvPtf(ptfPickingC) + (cashNonAllocato))
                                            > importoInvestibile + PPEVariablesI.TOLL_CASH_NON_ALLOCATO_PR.doubleValue()) {
                                        continue; // proseguo con la prossima posizione
                                    }
                                }
                            }
                        }

                        LOGGER.debug("Titolo candidato: " + codiceTitolo);
                        // On acceptance, the leftover becomes the next budget and the list becomes
                        // the next base. The candidate portfolios, the esito baseline and the
                        // OTTIMO outcome are committed, and diagnostics are recomputed.
                        cash2Check = cashNonAllocato;
                        listaTitoliConPesoModificato = listaTitoliConPesoModificatoCurr;
                        richiesta.setEsitoGlobale(PPEVariablesI.VALORE_OTTIMO.getValue());
                        richiesta.setEsitoControlliSuitabilityPostPicking(richiesta.getEsito());
                        richiesta.setRisultatiControlliPostPicking(richiesta.getRisultatiControlli());
                        LOGGER.debug("Cash non allocato rimasto: " + cashNonAllocato);
                        richiesta51.setCashNonAllocato(cashNonAllocato);
                        richiesta51.setPtfOriginale(ptfPickingOrig);
                        richiesta51.setPtf(ptfPickingC);
                        richiesta51.setPtfPicking(ptfPickingC);
                        richiesta51.setPtfDelta(ptfPickingDelta);
                        GestorePPEUtils.calcolaDiagnostici(richiesta51);
                        // Only non-Cliente0 configurations return after the first accepted title.
                        if (Util.isCliente0() == false)
                        {
                            return;
                        }
                    }

                }
            }
        } catch (CloneNotSupportedException e) {
            // A clone failure is only logged, and whatever was committed before it stays on the
            // request.
            LOGGER.error(e);
        }
    }

    private static void stampaPtfPtfRichiestaSuitability(Richiesta51 richiesta, boolean stampaCna) {
        // Prints getPtfIsr as the final portfolio, alongside the request's cash non allocato.
        stampaPtfPtfRichiestaSuitability(richiesta.getPtfOriginale(),
                richiesta.getPtfDelta(),
                richiesta.getPtfIsr(),
                richiesta.getCashNonAllocato(), stampaCna);
    }

    private static void stampaPtfPtfRichiestaSuitability(PtfIsr orig, PtfIsr delta, PtfIsr finale, double cna, boolean stampaCna) {
        // All output is at debug level, so when debug logging is off the method returns before any
        // portfolio is printed.
        if (!LOGGER.isDebugEnabled()) {
            return;
        }
        LOGGER.debug("Richiesta suitability:");
        if (stampaCna) {
            LOGGER.debug("Cash non allocato: " + cna);
        }
        LOGGER.debug("Ptf Orig: ");
        GestorePortafogliSE.stampa(orig);

        LOGGER.debug("Ptf Delta: ");
        GestorePortafogliSE.stampa(delta);

        LOGGER.debug("Ptf Finale: ");
        GestorePortafogliSE.stampa(finale);
    }

}
