/*
 * Abstract base for the managers of securities, reached through a lazily created singleton whose
 * concrete class comes from GestoreTitoliFactory. It declares abstract operations over a
 * Richiesta51 and lists of titles, and adds shared helpers. Code helpers wrap a raw code in a
 * SaldoSuitability and read the derived field. Catalog helpers go through
 * GestoreProdottiPPEAbstract, risk helpers through GestoreRischio, and bloccaTitolo edits the
 * position maxima held in the request. Constraint keys are turned into attribute-to-values maps by
 * lmcf, which isSelectable then reads as an AND over attributes and an OR over each attribute's
 * values.
 */
package it.eltavan.ppe.gestori.model;

import it.eltavan.paaengine.logic.GestoreMappatura;
import it.eltavan.paaengine.model.impl.AssetAllocation;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.ppe.gestori.factory.GestoreTitoliFactory;
import it.eltavan.utility.CodeUtility;
import it.eltavan.utility.engines.EngineUtils;
import it.eltavan.utility.engines.StackGestori;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.ParametriSessionePicking;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.model.Vincolo;
import eltavan.riskEngine.rischio.Titolo;
import eltavan.riskEngine.rischio.supplier.GestoreRischio;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.utility.RiskEngineException;

public abstract class GestoreTitoliAbstract {

    /**
     * Volatile so that double-checked locking in getInstance publishes a fully built object to
     * other threads; cleanUp sets it back to null.
     */
    private static volatile GestoreTitoliAbstract instance;

    private static final Logger logger = Logger.getLogger(GestoreTitoliAbstract.class);

    /**
     * Fallback lot size returned by llminS and llminI when the catalog has no product or the lot
     * is zero.
     */
    protected static final double MINIMO_1_EURO = 1d;

    public abstract void ldp(Richiesta51 dati, ParametriSessionePicking parametriSessionePicking, List<TitoloPPE> pppDest);

    public abstract void ldpvs(Richiesta51 dati, ParametriSessionePicking parametriSessionePicking, List<TitoloPPE> pppDest) throws RiskEngineException;

    public abstract void ldpvr(Richiesta51 dati, List<? extends TitoloType> pcDest) throws RiskEngineException;

    public abstract void ldppe(Richiesta51 dati, List<TitoloPPE> pppDest) throws RiskEngineException;

    public abstract void etlmigecl(List<? extends TitoloType> pcDest);

    public abstract void etcnc(List<? extends TitoloType> pcDest);

    public abstract void etdtpz(List<? extends TitoloType> pcDest);

    public abstract void etvnsaMinMax(List<? extends TitoloType> pcDest);

    public abstract void etnslmis(List<? extends TitoloType> pcDest);

    public abstract void egnc(List<? extends TitoloType> pcDest);

    public abstract void etpmm(List<? extends TitoloType> pcDest);

    public abstract void etpmc(List<? extends TitoloType> pcDest);

    public abstract void etpmco(List<? extends TitoloType> pcDest);

    public abstract void etncbr(Richiesta51 dati, List<? extends TitoloType> pcDest);

    public abstract void umintrlm();

    public abstract boolean isTinCat(SaldoSuitability saldoSuitability);

    public abstract boolean isTinCat(String isin);

    public abstract List<? extends TitoloType> etap(Richiesta51 dati, List<? extends TitoloType> pcDest) throws RiskEngineException;

    public abstract void lte(Richiesta51 dati);

    public abstract void llt(Richiesta51 dati, List<? extends TitoloType> pcDest) throws RiskEngineException;

    /**
     * @return getInstance
     */
    public static GestoreTitoliAbstract getInstance() {
        // Only calls that see no instance enter here, so after cleanUp the next call builds a
        // fresh manager through the factory and registers it again.
        if (instance == null) {
            synchronized (GestoreTitoliAbstract.class) {
                if (instance == null) {
                    instance = GestoreTitoliFactory.getInstance().getGestoreTitoliImpl();
                }
            }
        	// Registration with StackGestori runs outside the lock, after the field has been set.
        	StackGestori.getInstance().inserisciGestore(instance);
        }
        return instance;
    }

  

    /**
     * @param codice
     *            String
     * @return codiceAggregante
     */
    public String getCodAggr(String codice) {
        // The result depends only on how SaldoSuitability derives the aggregating code from the
        // given code; no manager state is read.
        SaldoSuitability saldo = new SaldoSuitability();
        saldo.setCodice(codice);
        return saldo.getCodiceAggregante();
    }

    public String getCodiceMappatura(String codice) {
        SaldoSuitability saldo = new SaldoSuitability();
        saldo.setCodice(codice);
        return saldo.getCodiceMappatura();
    }

    /**
     * @param codice
     *            String
     * @return codiceCatalogo
     */
    public String getCodiceCatalogo(String codice) {
        SaldoSuitability saldo = new SaldoSuitability();
        saldo.setCodice(codice);
        return saldo.getCodiceCatalogo();
    }

    /**
     * @param codiceCatalogo
     *            String
     * @return isin
     */
    public String getIsin(String codiceCatalogo) {
        // Unlike llminS, llminI and lmlMin, a missing catalog entry is not defaulted here but
        // raises a RuntimeException.
        ParametriProdotto parametri = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(codiceCatalogo);
        if (parametri == null) {
            throw new RuntimeException("Titolo non in catalogo");
        }
        return getIsin(parametri);
    }

    /**
     * @param parametriPdrodotto
     *            parametri
     * @return isin
     */
    public String getIsin(ParametriProdotto parametriPdrodotto) {
        return parametriPdrodotto.getId().getCodiceIsin();
    }

    /** Servizio per controllo Altri Strumenti */
    protected final boolean checkAlt(ParametriProdotto parametriProdotto) {
        // Rejects a product when it has no asset allocation mapping, or when the share of its
        // weights left over to reach 1 is at or above MAX_PERC_ALT.
        AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(parametriProdotto.getChiavePerMappatura(), false);
        if (aa == null) {
            return false;
        }
        // Example: weights 0.5 and 0.3 sum to 0.8, leaving 0.2; with a threshold of 0.15 the
        // product is excluded, with 0.25 it passes.
        double[] pt = aa.getPesiArrayPerCalcoloAderenza();
        double sum = 0.0;
        for (int i = 0; i < pt.length; i++) {
            sum += pt[i];
        }

        // Clamped at zero so weights summing above 1, say 1.02, give 0 rather than a negative
        // share.
        double percMap = Math.max(1 - sum, 0);

        if (percMap >= PPEVariablesI.MAX_PERC_ALT.doubleValue()) {
            logger.debug("Escluso titolo " + parametriProdotto.getChiavePerMappatura() + " per mappatura su altro troppo elevata: " + percMap + " >= "
                    + PPEVariablesI.MAX_PERC_ALT.doubleValue());
            return false;
        }

        return true;
    }

    /**
     * @param codiceCompleto
     *            String
     * @param ctv
     *            ctv
     * @param qta
     *            qta
     * @return vr
     */
    public double getVR(String codiceCompleto, double ctv, double qta) {
        // The code is first turned into an ISIN through the catalog, so a code missing from the
        // catalog throws before the risk lookup.
        Titolo titolo = GestoreRischio.getInstance().getTitolo(this.getIsin(codiceCompleto));
        return GestoreTitoliAbstract.getValoreRichiesta(titolo, ctv, qta);
    }

    /**
     * @param titolo
     *            Titolo
     * @param ctv
     *            ctv
     * @param qta
     *            qta
     * @return vr
     */
    public static double getValoreRichiesta(Titolo titolo, double ctv, double qta) {
        double vr = 0;
        // Falls back to the countervalue when risk data is missing, the title is flagged as non
        // covered known, or its value type is not "N"; a NaN countervalue then yields 0.
        if (titolo == null || titolo.getDatiTitolo() == null || titolo.getDatiTitolo().isNonCopertoConosciuto() || !"N".equals(titolo.getDatiTitolo().getTipoVal())) {
            if (!Double.isNaN(ctv)) {
                vr = ctv;
            }
            return vr;
        }
        // For type "N" titles the quantity is the result; only a zero or NaN quantity is derived
        // from the countervalue.
        vr = qta;
        if (EngineUtils.areEqual(qta, 0) || Double.isNaN(qta)) {
            // 1. titoli con quantita' nulla
            // 2. titoli con quantita' null
            vr = ctv / titolo.getValorePv();
            if (Double.isNaN(vr) || Double.isInfinite(vr)) {
                // 3. divisione per zero
                vr = 0.0;
            }
        }
        return vr;
    }

    /**
     * @param valore
     *            valore
     * @return codiceProdotto
     */
    protected String getCodiceProdottoFromValore(String valore) {
        // The base versions from here through determinaCodiceCatalogoDaCodiceCompleto return a
        // fixed null, false or 0 whatever the argument.
        CodeUtility.fakeParamsUsage(valore);
        return null;
    }

    /**
     * @param titolo
     *            TitoloPPE
     * @return SalsoAggiunto
     */
    protected boolean isTitoloDaAggiungere(TitoloPPE titolo) {
        CodeUtility.fakeParamsUsage(titolo);
        return false;
    }

    /**
     * @param inv
     *            SaldoSuitability
     * @return CodiceProdotto
     */
    protected String getCodiceProdottoFromSaldo(SaldoSuitability inv) {
        CodeUtility.fakeParamsUsage(inv);
        return null;
    }

    /**
     * @param parametri
     *            Parametri
     * @return codiceProdotto
     */
    public String getCodiceProdottoFromParametri(ParametriProdotto parametri) {
        CodeUtility.fakeParamsUsage(parametri);
        return null;
    }

    /**
     * @return indiceTemporale
     */
    protected int calcolaIndiceOrizzonteTemporale() {
        return 0;
    }

    /**
     * @param valore
     *            valore
     * @return parametriProdotto
     */
    public ParametriProdotto getParametriProdottoFromValore(String valore) {
        CodeUtility.fakeParamsUsage(valore);
        return null;
    }

    /**
     * @param codiceCompleto
     *            String
     * @return PercMinimaAllocazioneOrig
     */
    protected double calcolaPercMinimaAllocazioneOrig(String codiceCompleto) {
        CodeUtility.fakeParamsUsage(codiceCompleto);
        return 0;
    }

    /**
     * @param dati
     *            Richiesta51
     * @param isin
     *            String
     * @return percMinimaAllocazioneDelta
     */
    protected double calcolaPercMinimaAllocazioneDelta(Richiesta51 dati, String isin) {
        CodeUtility.fakeParamsUsage(dati, isin);
        return 0;
    }

    /**
     * @param codiceCompleto
     *            String
     * @return Codice Catalogo relativo al Codice Completo
     */
    public String determinaCodiceCatalogoDaCodiceCompleto(String codiceCompleto) {
        CodeUtility.fakeParamsUsage(codiceCompleto);
        return null;
    }

    /**
     * @param codiceCompleto
     *            String
     * @return isStrumentoRischio
     */
    public boolean isStrumentoRischio(String codiceCompleto) {
        // Looks up the risk title by the code as given, without converting to an ISIN as getVR
        // does; true only when a title is found and it is not flagged as non covered known.
        Titolo titolo = GestoreRischio.getInstance().getTitolo(codiceCompleto);
        return !(titolo == null || titolo.getDatiTitolo().isNonCopertoConosciuto());
    }

    /**
     * @param dati
     *            Richiesta51
     * @param saldo
     *            SaldoSuitability
     * @param indice
     *            indice
     * @param codiceCompleto
     *            codiceCompleto
     * @param perMinimamAllocazioneOrigine
     *            perMinimamAllocazioneOrigine
     * @param parametriProdotto
     *            parametriProdotto
     * @return getTitoloPPE
     */
    public TitoloPPE createTitoloPPE(Richiesta51 dati, SaldoSuitability saldo, int indice, String codiceCompleto, double perMinimamAllocazioneOrigine,
            ParametriProdotto parametriProdotto) {
        // The base always throws, so any caller of createTitoloPPE depends on a subclass
        // overriding it.
        throw new UnsupportedOperationException("missing custumer implementation");
    }

    public void cleanUp() {
        // Instance method that clears the shared static field, affecting every caller of
        // getInstance.
        instance = null;
    }

    /**
     * @param array
     *            Double
     * @return areAllElementsZeroEqual
     */
    protected boolean areAllElementsZeroEqual(double[] array) {
        // An empty array counts as all zero; each element is compared with the tolerance of
        // EngineUtils.areEqual and the loop stops at the first non-zero one.
        boolean allZero = true;
        if (array.length > 0) {
            for (int i = 0; i < array.length; i++) {
                if (!EngineUtils.areEqual(array[i], 0.0)) {
                    allZero = false;
                    break;
                }
            }
        }
        return allZero;
    }

    /**
     * @param codice
     *            String
     * @return parteFissa
     */
    public String getParteFissa(String codice) {
        SaldoSuitability saldo = new SaldoSuitability();
        saldo.setCodice(codice);
        String codiceCompleto = saldo.getCodiceCompleto();
        // The backslash makes split treat a one-character separator literally instead of as a
        // regex symbol; a code without the separator is returned whole.
        String[] codici = codiceCompleto.split("\\" + saldo.getSeparatore());
        return codici[0];
    }

    /**
     * @param dati
     *            Richiesta51
     * @param titolo
     *            titolo
     */
    public void bloccaTitolo(Richiesta51 dati, TitoloType titolo) {
        // Caps the title's maximum weight at the share of the original investable amount it
        // already holds; the title must have entries in both maps.
        Double ctvOld = dati.getCtvTitoliInPtfInEssere().get(titolo.getCodice());
        double maxOld = dati.getMvPtfO().get(titolo.getCodice())[1];
        // Example: 2000 held over 10000 investable gives 0.2, so a maximum of 0.3 becomes 0.2,
        // while a maximum of 0.15 stays.
        double maxNew = Math.min(ctvOld / dati.getImportoInvestibileOriginale(), maxOld);
        // Writes into the array stored in the request's map, so later readers of the same request
        // see the reduced maximum.
        dati.getMvPtfO().get(titolo.getCodice())[1] = maxNew;
    }

    /**
     * Valorizza Lotto Minimo Successivo LLMinS
     * 
     * @param codiceCatalogo
     *            ex: &ISINO00000001047IT0004013003
     * @return default
     */
    public double llminS(String codiceCatalogo) {
        ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(codiceCatalogo);
        if (pp == null) {
            return MINIMO_1_EURO;
        }
        double lottoMinimoSuccessivo = pp.getLottoMinimoSuccessivo();
        // A zero lot is treated as unset, so the one-euro fallback applies just as for a missing
        // product.
        if (EngineUtils.areEqual(lottoMinimoSuccessivo, 0.0)) {
            return MINIMO_1_EURO;
        }
        return lottoMinimoSuccessivo;
    }

    /**
     * Valorizza Lotto Minimo Iniziale ($LLMinI)
     * 
     * @param codiceCatalogo
     *            ex: &ISINO00000001047IT0004013003
     * @return default
     */
    public double llminI(String codiceCatalogo) {
        ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(codiceCatalogo);
        if (pp == null) {
            return MINIMO_1_EURO;
        }
        // Reads getLottoMinimoIniziale2 and applies the same zero and missing-product fallbacks as
        // llminS.
        double lottoMinimoIniziale = pp.getLottoMinimoIniziale2();
        if (EngineUtils.areEqual(lottoMinimoIniziale, 0.0)) {
            return MINIMO_1_EURO;
        }
        return lottoMinimoIniziale;
    }

    /**
     * Modalit lotto minimo ($LMlMi): ex: &ISINO00000001047IT0004013003
     * 
     * @param codiceCatalogo
     *            ex: &ISINO00000001047IT0004013003
     * @return default
     */
    public String lmlMin(String codiceCatalogo) {
        ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(codiceCatalogo);
        if (pp == null) {
            // A missing product or a null mode both yield the configured multiple mode value.
            return PPEVariablesI.VALORE_MODALITA_LOTTO_MINIMO_MULTIPLO.getValue();
        }
        String modvers = pp.getModVers();
        if (modvers == null) {
            return PPEVariablesI.VALORE_MODALITA_LOTTO_MINIMO_MULTIPLO.getValue();
        }
        return modvers;
    }

    /**
     * @param key
     *            key
     * @param vincoli
     *            conditions
     * @return Mappa congiunzioni
     */
    public Map<String, Set<String>> lmcf(String key, Set<Vincolo> vincoli) {
        // Both key and constraint values are split as regexes. With ';' as conjunction and ',' as
        // disjunction, key "X;Y" and a constraint value "1,2;3" give X to {1,2} and Y to {3};
        // "1;2;3" has three parts and is skipped.
        Map<String, Set<String>> conditions = new HashMap<String, Set<String>>();
        String[] attributi = key.split(PPEVariablesI.CONGIUNZIONE.getValue());
        for (int i = 0; i < attributi.length; i++) {
            String singoloAttributo = attributi[i];
            // An attribute repeated in the key shares one set, so the values gathered for each of
            // its positions are merged.
            if (!conditions.containsKey(singoloAttributo)) {
                conditions.put(singoloAttributo, new HashSet<String>());
            }
            for (Vincolo vincolo : vincoli) {
                // Only the first item of each constraint is read, so every constraint needs at
                // least one item.
                String[] valoriUniti = vincolo.getItems().get(0).getValore().split(PPEVariablesI.CONGIUNZIONE.getValue());
                if (valoriUniti.length != attributi.length) {
                    continue;
                }
                String[] valori = valoriUniti[i].split(PPEVariablesI.DISGIUNZIONE.getValue());
                for (String valore : valori) {
                    conditions.get(singoloAttributo).add(valore);
                }
            }
        }
        return conditions;
    }

    protected boolean isSelectable(ParametriProdotto parametriProdotto, Map<String, Set<String>> conditions) {
        // The STATUS "1" check comes first and excludes a product whatever the conditions hold.
        if (!parametriProdotto.isSelectable("STATUS", "1")) {
            return false;
        }

        boolean congiunzione = true;

        // With no conditions the result is true once the status check passes; an attribute whose
        // value set is empty makes the result false.
        for (String attributo : conditions.keySet()) {
            boolean disgiunzione = false;
            for (String valore : conditions.get(attributo)) {
                // Any one matching value is enough for the attribute, so the inner loop stops at
                // the first match.
                disgiunzione = parametriProdotto.isSelectable(attributo, valore);
                if (disgiunzione) {
                    break;
                }
            }
            if (!disgiunzione) {
                congiunzione = false;
                break;
            }
        }

        return congiunzione;
    }

    /**
     * @param dati
     *            Richiesta51
     * @param codiceCatalogo
     *            codiceCatalogo
     * @return isPresente
     */
    protected boolean isPresente(Richiesta51 dati, String codiceCatalogo) {
        // Membership in the request's list of loaded titles; isPresenteFull checks the separate
        // full list instead.
        return dati.getTitoliCaricati().contains(codiceCatalogo);
    }

    /**
     * @param dati
     *            Richiesta51
     * @param codiceCatalogo
     *            codiceCatalogo
     * @return isPresenteFull
     */
    protected boolean isPresenteFull(Richiesta51 dati, String codiceCatalogo) {
        return dati.getTitoliCaricatiFull().contains(codiceCatalogo);
    }

    /**
     * @param attributo
     *            String
     * @param valore
     *            valore
     * @return isVincoloSuISIN
     */
    protected final boolean isVincoloSuISIN(String attributo, String valore) {
        // True when the attribute is null, blank or "ISIN" and the value holds at least one
        // non-blank character; a null or blank value always gives false.
        return (attributo == null || "ISIN".equals(attributo) || attributo.trim().length() == 0) && valore != null
                && valore.trim().length() != 0;
    }

}
