package eltavan.riskEngine.ppe.model;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;
import it.eltavan.paaengine.logic.GestoreMappatura;
import it.eltavan.paaengine.logic.Util;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.utility.NullLogger;

import org.apache.log4j.Logger;

import eltavan.riskEngine.isr.model.SaldoIsr;
import eltavan.riskEngine.isr.supplier.GestoreIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.supplier.ClientePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.rischio.Titolo;
import eltavan.riskEngine.rischio.supplier.GestoreRischio;

/**
 * A security as seen by the allocation engine, holding identity codes, allocation bounds, weights
 * and risk measures. It extends ParametriProdotto but also holds separate ParametriProdotto for
 * itself and for its aggregating entity.
 */
public class TitoloPPE extends ParametriProdotto implements TitoloType {
    private static final Logger LOGGER = Logger.getLogger(TitoloPPE.class);

    /**
     * Codice del titolo.
     */
    protected String codice;

    /**
     * Codice ISIN.
     */
    protected String codiceIsin;

    /**
     * Filled by the constructors either from GestoreTitoli by codice or from GestoreMappatura on
     * the product id, so two securities can carry keys built in different ways.
     */
    protected String codiceMappatura;

    private String titoloMoke;

    /**
     * Indice dell'intervallo dell'orizzonte temporale.
     */
    protected int indiceOrizzonteTemporale;

    /**
     * Priorita' commerciale del titolo.
     */
    protected double prioritaCommerciale;

    /**
     * Vincolo sul massimo peso di portafoglio allocabile.
     */
    private double max = -1.0;

    /**
     * Vincolo sul minimo peso di portafoglio allocabile.
     */
    private double min = -1.0;

    /**
     * Vincolo sul massimo peso di portafoglio allocabile su componente gestita.
     */
    protected double maxAlloca;

    /**
     * Vincolo sul minimo peso di portafoglio allocabile su componente gestita.
     */
    protected double minAlloca;

    /**
     * Percentuale minima di allocazione da rispettare.
     */
    protected double percMinimaAllocazione;

    /**
     * Like percMinimaAllocazione3, this starts at 0, is set only through its setter and is copied
     * by cloneMe.
     */
    protected double percMinimaAllocazione2;

    protected double percMinimaAllocazione3;

    /**
     * Lotto minimo ereditato dall'ente aggregante.
     */
    protected double lottoMinimoPadre = Double.NaN;

    /**
     * Peso allocato al titolo.
     */
    private double peso;

    /**
     * Peso che viene allocato al titolo quando si mantiene sullo stesso peso in portafoglio.
     */
    private double pesoMantengo;

    /**
     * Misura del CVar.
     */
    protected double cVar;

    /**
     * Misura del rischio di liquidità.
     */
    protected double rischioLiquidita;

    /**
     * Rischio di controparte cond. del titolo
     */
    protected double expectedLoss;

    /**
     * Unexpected loss del titolo.
     */
    protected double unexpectedLoss;

    /**
     * Rischio di tutti i titoli da mantenere (illiquidi) quando il rischio è molto difficile da gestire.
     */
    private double ctvPerTitoliInMantengoScartatiPerRischioNonGestito = Double.NaN;

    /**
     * Tutte le volte che il titolo è stato gestito con un CTV diverso, perché rispettava i lotti minimi del padre
     */
    private double nuovoCtvTitoloPerRispettoLottiMinimi;

    /**
     * Parametri di prodotto associati al titolo.
     */
    protected ParametriProdotto parametriProdottoTitolo;

    /**
     * Parametri di prodotto associati all'ente aggregante da cui vale il titolo.
     */
    protected ParametriProdotto parametriProdottoEnteAggregante;

    /**
     * Indica se considerare il titolo nel calcolo dell'aderenza. Di default a true.
     */
    private boolean inCalcoloAderenza = true;

    /**
     * Indica da dove perviene il vincolo sul titolo;
     */
    protected int provenienzaVincolo = -1;

    /**
     * tipologia Per Picking
     */
    protected int tipologiaPerPicking;

    /**
     * Aderenza calcolata sul titolo.
     */
    private double aderenza = -1.0;

    /**
     * TEV della configurazione se fosse stato full risk.
     */
    private double tevFull = Double.MAX_VALUE;

    /**
     * Dimensione massima di titoli alternativi ammissibili.
     */
    private int codiceListaAlternativiNumeroMassimo = 0;

    /**
     * Dettaglia numero di vincoli sul titolo in incognita.
     */
    private int numVincTitIn;

    /**
     * Prezzo del titolo (PV) presente nella richiesta utente
     */
    private double pvRichiesta = -1.0;

    /** codice raggruppamento del titolo */
    private String codiceRaggruppamento;

    /** se flaggato, è soggetto a vincolo dettagliato per rapporto gestito */
    private boolean isSoggettoRaggruppamento = false;

    /** sensibilità del titolo verso il rischio sistematico */
    private double corrGamma = 1;

    /** flag per sapere se titolo è stato cercato / caricato dal supplier */
    private boolean titoloLoad = false;

    /**
     * Costruttore.
     */
    public TitoloPPE() {
        // Leaves every field at its declared default; cloneMe relies on this and then copies
        // fields one by one.
        super();
    }

    /**
     * Costruttore.
     *
     * @param codice
     *            Codice del titolo.
     * @param peso
     *            Peso del titolo.
     */
    public TitoloPPE(String codice, double peso) {
        // Only this constructor sets peso; the others leave it at 0 until setPeso is called.
        this.codice = codice;
        this.codiceIsin = GestoreTitoli.getInstance().getIsin(codice);
        this.codiceMappatura = GestoreTitoli.getInstance().getCodiceMappatura(codice);
        this.peso = peso;
    }

    public TitoloPPE(String codice, int indiceOrizzonteTemporale, double percMinimaAllocazione,
            ParametriProdotto parametriProdottoTitolo) {
        this.codice = codice;
        // The ISIN here comes from the adequacy code of the product id. The three-argument
        // constructor reads getCodiceIsin instead, and the others ask GestoreTitoli.
        this.codiceIsin = parametriProdottoTitolo.getId().getCodiceAdeguatezza();
        this.codiceMappatura = GestoreMappatura.getInstance().creaChiavePerMappatura(parametriProdottoTitolo.getId());

        this.indiceOrizzonteTemporale = indiceOrizzonteTemporale;

        // Allocation bounds start from the global engine settings and can be replaced later
        // through setMinAlloca and setMaxAlloca.
        this.minAlloca = PAAEngineVariablesI.percInvestimentoMinimo;
        this.maxAlloca = PAAEngineVariablesI.percInvestimentoMassimo;

        this.percMinimaAllocazione = percMinimaAllocazione;

        this.parametriProdottoTitolo = parametriProdottoTitolo;
        if (parametriProdottoTitolo != null) {
            prioritaCommerciale = parametriProdottoTitolo.getPrioritaCommerciale();
        }

        // A non-numeric or null tipologia makes Integer.parseInt throw NumberFormatException. The
        // exception is logged at debug level and tipologiaPerPicking stays 0.
        try {
            tipologiaPerPicking = Integer.parseInt(parametriProdottoTitolo.getTipologiaPerPicking());
        } catch (final NumberFormatException e) {
            NullLogger.getLogger("").debug(null, e);
        }

        getId();
    }

    /**
     * @param codice
     *            codice
     * @param percMinimaAllocazione
     *            percentuale di allocazione minima
     * @param parametriProdottoTitolo
     *            parametri di prodotto del titolo
     */
    public TitoloPPE(String codice, double percMinimaAllocazione, ParametriProdotto parametriProdottoTitolo) {
        this.codice = codice;
        this.codiceIsin = parametriProdottoTitolo.getId().getCodiceIsin();
        this.codiceMappatura = GestoreMappatura.getInstance().creaChiavePerMappatura(parametriProdottoTitolo.getId());

        this.minAlloca = PAAEngineVariablesI.percInvestimentoMinimo;
        this.maxAlloca = PAAEngineVariablesI.percInvestimentoMassimo;

        this.percMinimaAllocazione = percMinimaAllocazione;

        this.parametriProdottoTitolo = parametriProdottoTitolo;
        if (parametriProdottoTitolo != null) {
            prioritaCommerciale = parametriProdottoTitolo.getPrioritaCommerciale();
        }

        getId();
    }

    /**
     * Costruttore.
     *
     * @param codice
     *            Codice del titolo.
     * @param indiceOrizzonteTemporale
     *            Indice dell'intervallo dell'orizzonte temporale.
     * @param percMinimaAllocazione
     *            Percentuale minima di allocazione da rispettare.
     * @param parametriProdottoTitolo
     *            Parametri di prodotto associati al titolo.
     * @param parametriProdottoEnteAggregante
     *            Parametri di prodotto associati all'ente aggregante da cui vale il titolo.
     */
    public TitoloPPE(String codice, int indiceOrizzonteTemporale, double percMinimaAllocazione,
            ParametriProdotto parametriProdottoTitolo, ParametriProdotto parametriProdottoEnteAggregante) {
        this.codice = codice;
        this.codiceIsin = GestoreTitoli.getInstance().getIsin(codice);
        this.codiceMappatura = GestoreTitoli.getInstance().getCodiceMappatura(codice);

        this.indiceOrizzonteTemporale = indiceOrizzonteTemporale;

        this.minAlloca = PAAEngineVariablesI.percInvestimentoMinimo;
        this.maxAlloca = PAAEngineVariablesI.percInvestimentoMassimo;

        this.percMinimaAllocazione = percMinimaAllocazione;

        this.parametriProdottoTitolo = parametriProdottoTitolo;
        this.parametriProdottoEnteAggregante = parametriProdottoEnteAggregante;
        if (parametriProdottoTitolo != null) {
            prioritaCommerciale = parametriProdottoTitolo.getPrioritaCommerciale();
        }
        // This is assigned after the security's own priority, so when both parameter sets are
        // present the aggregating entity's priority wins.
        if (parametriProdottoEnteAggregante != null) {
            prioritaCommerciale = parametriProdottoEnteAggregante.getPrioritaCommerciale();
        }
    }

    /**
     * Costruttore.
     *
     * @param codice
     *            Codice del titolo.
     * @param indiceOrizzonteTemporale
     *            Indice dell'intervallo dell'orizzonte temporale.
     * @param percMinimaAllocazione
     *            Percentuale minima di allocazione da rispettare.
     * @param cVar
     *            CVar del titolo.
     * @param parametriProdottoTitolo
     *            Parametri di prodotto associati al titolo.
     * @param parametriProdottoEnteAggregante
     *            Parametri di prodotto associati all'ente aggregante da cui vale il titolo.
     * @param expectedLoss
     *            Expected loss del titolo.
     */
    public TitoloPPE(String codice, int indiceOrizzonteTemporale, double percMinimaAllocazione, double cVar,
            ParametriProdotto parametriProdottoTitolo, ParametriProdotto parametriProdottoEnteAggregante,
            double expectedLoss) {
        this.codice = codice;
        this.codiceIsin = GestoreTitoli.getInstance().getIsin(codice);
        this.codiceMappatura = GestoreTitoli.getInstance().getCodiceMappatura(codice);

        this.indiceOrizzonteTemporale = indiceOrizzonteTemporale;

        this.minAlloca = PAAEngineVariablesI.percInvestimentoMinimo;
        this.maxAlloca = PAAEngineVariablesI.percInvestimentoMassimo;

        this.percMinimaAllocazione = percMinimaAllocazione;

        this.cVar = cVar;
        this.parametriProdottoTitolo = parametriProdottoTitolo;
        this.parametriProdottoEnteAggregante = parametriProdottoEnteAggregante;
        this.expectedLoss = expectedLoss;

        if (parametriProdottoTitolo != null) {
            prioritaCommerciale = parametriProdottoTitolo.getPrioritaCommerciale();
        }
        // Same precedence as above: the aggregating entity's priority overrides the security's.
        if (parametriProdottoEnteAggregante != null) {
            prioritaCommerciale = parametriProdottoEnteAggregante.getPrioritaCommerciale();
        }
    }

    /**
     * Crea una nuova istanza del titolo clonandone le proprietà principali.
     *
     * @return clone del titolo
     */
    public TitoloPPE cloneMe() {
        // Copies identity, bounds, weight and most risk fields. pesoMantengo, unexpectedLoss,
        // lottoMinimoPadre, aderenza, tevFull, tipologiaPerPicking, pvRichiesta, the alternatives
        // and incognita counters, the raggruppamento data, corrGamma and titoloLoad are not copied
        // and start from their defaults. The ParametriProdotto references are shared with the
        // original, not duplicated.
        final TitoloPPE clone = new TitoloPPE();
        clone.codice = this.codice;
        clone.codiceIsin = this.codiceIsin;
        clone.codiceMappatura = this.codiceMappatura;
        clone.titoloMoke = this.titoloMoke;
        clone.indiceOrizzonteTemporale = this.indiceOrizzonteTemporale;
        clone.prioritaCommerciale = this.prioritaCommerciale;
        clone.max = this.max;
        clone.min = this.min;
        clone.maxAlloca = this.maxAlloca;
        clone.minAlloca = this.minAlloca;
        clone.percMinimaAllocazione = this.percMinimaAllocazione;
        clone.percMinimaAllocazione2 = this.percMinimaAllocazione2;
        clone.percMinimaAllocazione3 = this.percMinimaAllocazione3;
        clone.peso = this.peso;
        clone.cVar = this.cVar;
        clone.rischioLiquidita = this.rischioLiquidita;
        clone.expectedLoss = this.expectedLoss;
        clone.ctvPerTitoliInMantengoScartatiPerRischioNonGestito = this.ctvPerTitoliInMantengoScartatiPerRischioNonGestito;
        clone.nuovoCtvTitoloPerRispettoLottiMinimi = this.nuovoCtvTitoloPerRispettoLottiMinimi;
        clone.parametriProdottoTitolo = this.parametriProdottoTitolo;
        clone.parametriProdottoEnteAggregante = this.parametriProdottoEnteAggregante;
        clone.inCalcoloAderenza = this.inCalcoloAderenza;
        clone.provenienzaVincolo = this.provenienzaVincolo;
        return clone;
    }

    /**
     * Inizializza alcuni dati per il titolo.
     */
    public void initTitoloPPE() {
    }

    /**
     * Inizializza alcuni dati per il titolo.
     *
     * @param richiesta51
     *            richiesta effettuata
     * @param saldo
     *            saldo isr
     */
    @Deprecated
    public void initTitoloPPE(Richiesta51 richiesta51, SaldoIsr saldo) {
        // Risk measures are computed on the saldo only when absent, using the request's
        // calculation parameters. expectedLoss changes only if that yields measures.
        if (saldo.getMisureIsrSaldo() == null) {
            saldo.calcolaMisureIsr(richiesta51.getParametriCalcolo());
        }
        if (saldo.getMisureIsrSaldo() != null) {
            expectedLoss = ClientePPEUtils.getExpectedLoss(saldo);
        }
        // The risk lookup uses codiceIsin, not codice. When no Titolo is found, cVar keeps its
        // current value.
        final Titolo titolo = GestoreRischio.getInstance().getTitolo(codiceIsin);
        if (titolo != null) {
            titolo.calcolaMisureRischio(GestoreRischio.getInstance().getParametriCalcoloDefault());
            // CVarp is divided by 100, so a value of 12.5 becomes 0.125.
            cVar = titolo.getMisure().getCVarp() / 100.0;
        }
    }

    /**
     * Inizializza alcuni dati per il titolo.
     *
     * @param richiesta51
     *            richiesta effettuata
     */
    @Deprecated
    public void initTitoloPPE(Richiesta51 richiesta51) {
        // Builds a throwaway saldo for this ISIN with an exposure value of 1.0, so the measures do
        // not depend on any real position held.
        final SaldoIsr saldoIsr = new SaldoIsr();
        saldoIsr.setValoreEsp(1.0);
        saldoIsr.setTitoloIsr(GestoreIsr.getInstance().getTitoloIsr(codiceIsin));
        saldoIsr.calcolaMisureIsr(richiesta51.getParametriCalcolo());
        if (saldoIsr.getMisureIsrSaldo() != null) {
            expectedLoss = ClientePPEUtils.getExpectedLoss(saldoIsr);
        }
        final Titolo titolo = GestoreRischio.getInstance().getTitolo(codiceIsin);
        if (titolo != null) {
            titolo.calcolaMisureRischio(GestoreRischio.getInstance().getParametriCalcoloDefault());
            cVar = titolo.getMisure().getCVarp() / 100.0;
        }
    }

    /**
     * Restituisce lo stato del titolo, in base al determinato da #InfoTitoloPPE
     *
     * @param infoTitolo
     *            informazioni sul titolo
     * @return il codice dello stato del titolo: 0 libero, 10 in incognita, 999 chiuso o senza codice
     */
    public int getStato(InfoTitoloPPE infoTitolo) {
        // Free state (0) is decided before the codice check, so a security in mantengo or in
        // scadenza returns 0 even with a null or blank codice. The second branch needs all three
        // conditions: an initial minimum lot compatible with the free component, inside the
        // strategy domain, and allocabile.
        if ((infoTitolo.isTitoloInMantengo() || infoTitolo.isTitoloInScadenza())
                || ((infoTitolo.isTitoloConLottoMinimoInizialeCompatibileConComponenteLiberaPortafoglio())
                        && (infoTitolo.isTitoloInDominioStrategia()) && (infoTitolo.isAllocabile()))) {
            return 0;
        } else {
            // Blank means empty after trim, so a codice made only of spaces counts as missing and
            // gives 999.
            if ((getCodice() == null) || (getCodice().trim().length() == 0)) {
                return 999;
            } else {
                // State 10 is reachable only with a non-blank codice. Anything that is neither
                // free nor one of these two cases gets 999, the same code as a missing codice.
                if (infoTitolo.isTitoloInMantengoEsattamenteUguale()
                        || infoTitolo.isTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo()) {
                    return 10;
                } else {
                    return 999;
                }
            }
        }
    }

    /**
     * Restituisce lo stato del titolo, in base al determinato da #InfoTitoloPPE. Non esclude i titoli in mantengo da gestire in rapporti
     *
     * @param infoTitolo
     *            informazioni sul titolo
     * @return il codice dello stato del titolo: 0 libero, 10 in incognita, 999 chiuso o senza codice
     */
    public int getStato0(InfoTitoloPPE infoTitolo) {
        // Same as getStato except for the allocabile branch. That branch is also off when
        // Util.isCliente0() is true or PPEVariablesI.ESCL_RAPP_NO_MAN is set, and then only
        // mantengo or scadenza give 0.
        if ((infoTitolo.isTitoloInMantengo() || infoTitolo.isTitoloInScadenza()) || (!Util.isCliente0()
                && !PPEVariablesI.ESCL_RAPP_NO_MAN.booleanValue() && (infoTitolo.isTitoloConLottoMinimoInizialeCompatibileConComponenteLiberaPortafoglio())
                        && (infoTitolo.isTitoloInDominioStrategia()) && (infoTitolo.isAllocabile())))
            return 0;
        else
            if ((getCodice() == null) || (getCodice().trim().length() == 0))
                return 999;
            else
                if (infoTitolo.isTitoloInMantengoEsattamenteUguale()
                        || infoTitolo.isTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo())
                    return 10;
                else
                    return 999;
    }

    /**
     * The hash depends on codice alone, matching equals; a null codice contributes 0.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (codice == null ? 0 : codice.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Any two TitoloPPE, subclasses included, compare by codice alone, and two null codici
        // are equal. Objects of other types fall back to ParametriProdotto
        // equality.
        if (obj instanceof TitoloPPE) {
            return codice == null ? ((TitoloPPE) obj).codice == null : codice.equals(((TitoloPPE) obj).codice);
        }
        return super.equals(obj);
    }

    // ### GETTER ###

    @Override
    public String getCodice() {
        return codice;
    }

    public int getIndiceOrizzonteTemporale() {
        return indiceOrizzonteTemporale;
    }

    @Override
    public double getPrioritaCommerciale() {
        return prioritaCommerciale;
    }

    @Override
    public double getMax() {
        // Returns -1.0 until setMax is called; getMin behaves the same way.
        return max;
    }

    /**
     * Setter max.
     *
     * @param value
     *            valore max
     */
    public void setMax(double value) {
        // The upper bound is clamped to 1.0, so setMax(1.3) stores 1.0. There is no lower clamp,
        // so a negative value such as the initial -1.0 is kept as given.
        max = Math.min(value, 1.0);
    }

    /**
     * Getter maxAlloca.
     *
     * @return maxAlloca
     */
    public double getMaxAlloca() {
        return maxAlloca;
    }

    @Override
    public double getMin() {
        return min;
    }

    /**
     * Setter min.
     *
     * @param value
     *            valore min
     */
    public void setMin(double value) {
        // Unlike setMax, no clamp is applied here.
        min = value;
    }

    /**
     * Getter minAlloca.
     *
     * @return minAlloca
     */
    public double getMinAlloca() {
        return minAlloca;
    }

    @Override
    public double getPercMinimaAllocazione() {
        return percMinimaAllocazione;
    }

    /**
     * Setter percMinimaAlloc.
     *
     * @param percMinimaAllocazione
     *            percMinimaAlloc
     */
    public void setPercMinimaAllocazione(double percMinimaAllocazione) {
        this.percMinimaAllocazione = percMinimaAllocazione;
    }

    /**
     * Getter percMinimaAlloc2.
     *
     * @return percMinimaAlloc2
     */
    public double getPercMinimaAllocazione2() {
        return percMinimaAllocazione2;
    }

    /**
     * Setter percMinimaAlloc2.
     *
     * @param percMinimaAllocazione
     *            percMinimaAlloc2
     */
    public void setPercMinimaAllocazione2(double percMinimaAllocazione) {
        percMinimaAllocazione2 = percMinimaAllocazione;
    }

    /**
     * Getter percMinimaAlloc3.
     *
     * @return percMinimaAlloc3
     */
    public double getPercMinimaAllocazione3() {
        return percMinimaAllocazione3;
    }

    /**
     * Setter percMinimaAlloc3.
     *
     * @param percMinimaAllocazione
     *            percMinimaAlloc3
     */
    public void setPercMinimaAllocazione3(double percMinimaAllocazione) {
        percMinimaAllocazione3 = percMinimaAllocazione;
    }

    @Override
    public double getPeso() {
        return peso;
    }

    /**
     * @return peso posseduto in portafoglio dal titolo in mantengo
     */
    public double getPesoMantengo() {
        return pesoMantengo;
    }

    /**
     * @param pesoMantengo
     *            peso posseduto in portafoglio dal titolo in mantengo
     */
    public void setPesoMantengo(double pesoMantengo) {
        this.pesoMantengo = pesoMantengo;
    }

    /**
     * @param v
     *            setter maxAlloca
     */
    public void setMaxAlloca(double v) {
        maxAlloca = v;
    }

    /**
     * @param v
     *            setter minAlloca
     */
    public void setMinAlloca(double v) {
        minAlloca = v;
    }

    @Override
    public void setPeso(double value) {
        peso = value;
    }

    @Override
    public double getCvar() {
        return cVar;
    }

    /**
     * Imposta un valore diverso di rischio quando il titolo era da mantenere ed era classificato come rischio molto difficile da gesstire.
     *
     * @param ctv
     *            valore di ctv
     */
    public void setCtvPerTitoliInMantengoOIlliquidiScartatiPerRischioNonGestito(double ctv) {
        // Until this is called the getter returns NaN, and any numeric comparison with it is
        // false.
        ctvPerTitoliInMantengoScartatiPerRischioNonGestito = ctv;
    }

    /**
     * @return ctv quando il titolo era da mantenere ed era classificato come rischio molto difficile da gesstire.
     */
    public double getCtvPerTitoliInMantengoOIlliquidiScartatiPerRischioNonGestito() {
        return ctvPerTitoliInMantengoScartatiPerRischioNonGestito;
    }

    /**
     * @param nuovoCTVperLotti
     *            imposta un nuovo ctv per rispettare i lotti minimi del padre
     */
    public void setNuovoCtvTitoloPerRispettoLottiMinimi(double nuovoCTVperLotti) {
        nuovoCtvTitoloPerRispettoLottiMinimi = nuovoCTVperLotti;
    }

    /**
     * @return nuovoCTVperLotti
     */
    public double getNuovoCtvTitoloPerRispettoLottiMinimi() {
        return nuovoCtvTitoloPerRispettoLottiMinimi;
    }

    @Override
    public String toString() {
        // Only codice and peso are printed.
        return "codice=" + codice + ", peso=" + peso;
    }

    /**
     * @param parametriProdotto
     *            parametri di prodotto associati al titolo
     */
    public void setParametriProdotto(ParametriProdotto parametriProdotto) {
        parametriProdottoTitolo = parametriProdotto;
    }

    /**
     * @return i parametri di prodotto del titolo
     */
    public ParametriProdotto getParametriProdottoTitolo() {
        return parametriProdottoTitolo;
    }

    public it.eltavan.paaengine.model.impl.ParametriProdottoKey getId() {
        return parametriProdottoTitolo != null ? parametriProdottoTitolo.getId() : super.getId();
    }

    /**
     * @param parametriProdottoEnteAggregante
     *            parametri di prodotto dell'ente aggregante
     */
    public void setParametriProdottoEnteAggregante(ParametriProdotto parametriProdottoEnteAggregante) {
        this.parametriProdottoEnteAggregante = parametriProdottoEnteAggregante;
    }

    /**
     * @return i parametri di prodotto dell'ente aggregante
     */
    public ParametriProdotto getParametriProdottoEnteAggregante() {
        return parametriProdottoEnteAggregante;
    }

    /**
     * @return l'EL del titolo
     */
    public double getExpectedLoss() {
        return expectedLoss;
    }

    /**
     * @return il codice titolo mokettizzato
     */
    public String getTitoloMoke() {
        return titoloMoke;
    }

    /**
     * @param codTitMoke
     *            setta il codice titolo mokettizzato
     */
    public void setTitoloMoke(String codTitMoke) {
        titoloMoke = codTitMoke;
    }

    /**
     * @param var
     *            the CVar value to set
     */
    public void setCVar(double var) {
        cVar = var;
    }

    /**
     * @param expectedLoss
     *            the expected loss to set
     */
    public void setExpectedLoss(double expectedLoss) {
        this.expectedLoss = expectedLoss;
    }

    /**
     * Setta se considerare il titolo nel calcolo dell'aderenza. Di default a true.
     *
     * @param inCalcoloAderenza
     *            true o false
     */
    public void setInCalcoloAderenza(boolean inCalcoloAderenza) {
        this.inCalcoloAderenza = inCalcoloAderenza;
    }

    /**
     * Restituisce se il titolo contribuisce al calcolo dell'aderenza.
     *
     * @return true o false
     */
    public boolean isInCalcoloAderenza() {
        return inCalcoloAderenza;
    }

    /**
     * @param codiceIsin
     *            codice ISIN
     */
    public void setCodiceIsin(String codiceIsin) {
        this.codiceIsin = codiceIsin;
    }

    /**
     * @return codice ISIN
     */
    public String getCodiceIsin() {
        return codiceIsin;
    }

    /**
     * @param codiceMappatura
     *            codice mappatura
     */
    public void setCodiceMappatura(String codiceMappatura) {
        this.codiceMappatura = codiceMappatura;
    }

    /**
     * @return codice mappatura
     */
    public String getCodiceMappatura() {
        return codiceMappatura;
    }

    /**
     * @param provenienzaVincolo
     *            provenienzaVincolo
     */
    public void setProvenienzaVincolo(int provenienzaVincolo) {
        this.provenienzaVincolo = provenienzaVincolo;
    }

    /**
     * @return provenienzaVincolo
     */
    public int getProvenienzaVincolo() {
        return provenienzaVincolo;
    }

    /**
     * Restituisce l'aderenza calcolata sul titolo.
     *
     * @return aderenza
     */
    public double getAderenza() {
        // Stays at -1.0 until setAderenza is called.
        return aderenza;
    }

    /**
     * Settin dell'aderenza.
     *
     * @param aderenza
     *            aderenza
     */
    public void setAderenza(double aderenza) {
        this.aderenza = aderenza;
    }

    /**
     * @return TEV full
     */
    public double getTevFull() {
        // Starts at Double.MAX_VALUE until a TEV is set.
        return tevFull;
    }

    /**
     * @param tevFull
     *            TEV full
     */
    public void setTevFull(double tevFull) {
        this.tevFull = tevFull;
    }

    /**
     * @return unexpectedLoss
     */
    public double getUnexpectedLoss() {
        return unexpectedLoss;
    }

    public void setUnexpectedLoss(double unexpectedLoss) {
        this.unexpectedLoss = unexpectedLoss;
    }

    /**
     * Getter della dimensione massima di titoli alternativi ammissibili.
     *
     * @return dimensione massima di titoli alternativi ammissibili.
     */
    public int getCodiceListaAlternativiNumeroMassimo() {
        return codiceListaAlternativiNumeroMassimo;
    }

    /**
     * Setter della dimensione massima di titoli alternativi ammissibili.
     *
     * @param codiceListaAlternativiNumeroMassimo
     *            dimensione massima di titoli alternativi ammissibili
     */
    public void setCodiceListaAlternativiNumeroMassimo(int codiceListaAlternativiNumeroMassimo) {
        this.codiceListaAlternativiNumeroMassimo = codiceListaAlternativiNumeroMassimo;
    }

    /**
     * Getter del numero di vincoli in incognita.
     *
     * @return the numVincTitIn
     */
    public int getNumVincTitIn() {
        return numVincTitIn;
    }

    /**
     * Setter del numero di vincoli in incognita.
     *
     * @param numVincTitIn
     *            the numVincTitIn to set
     */
    public void setNumVincTitIn(int numVincTitIn) {
        this.numVincTitIn = numVincTitIn;
    }

    @Override
    public double getRischioLiquidita() {
        return rischioLiquidita;
    }

    /**
     * Imposta il rischio di liquidita' del titolo.
     *
     * @param rischioLiquidita
     *            rischio di liquidità
     */
    public void setRischioLiquidita(double rischioLiquidita) {
        this.rischioLiquidita = rischioLiquidita;
    }

    /**
     * Getter del pv richiesto dall'utente.
     *
     * @return pvRichiesta
     */
    public double getPvRichiesta() {
        // Stays at -1.0 until the request price is set.
        return pvRichiesta;
    }

    /**
     * Setter del pv richiesto dall'utente.
     *
     * @param pvRichiesta
     *            pvRichiesta da impostare
     */
    public void setPvRichiesta(double pvRichiesta) {
        this.pvRichiesta = pvRichiesta;
    }

    /**
     * Getter del lotto minimo ereditato dall'ente aggregante.
     *
     * @return lotto
     */
    public double getLottoMinimoPadre() {
        // NaN until set, so comparisons against the inherited minimum lot are false until a value
        // is given.
        return lottoMinimoPadre;
    }

    /**
     * Setter del lotto minimo ereditato dall'ente aggregante.
     *
     * @param lottoMinimoPadre
     *            lottoMinimoPadre da impostare
     */
    public void setLottoMinimoPadre(double lottoMinimoPadre) {
        this.lottoMinimoPadre = lottoMinimoPadre;
    }

    /**
     * Getter del codice raggruppamento del titolo.
     *
     * @return the codiceRaggruppamento
     */
    public String getCodiceRaggruppamento() {
        return codiceRaggruppamento;
    }

    /**
     * Setter del codice raggruppamento del titolo.
     *
     * @param codiceRaggruppamento
     */
    public void setCodiceRaggruppamento(String codiceRaggruppamento) {
        this.codiceRaggruppamento = codiceRaggruppamento;
    }

    /**
     * Getter del flag subento al vincolo raggruppamento.
     *
     * @return the isSoggettoRaggruppamento
     */
    public boolean isSoggettoRaggruppamento() {
        return isSoggettoRaggruppamento;
    }

    /**
     * Setter del flag subento al vincolo raggruppamento.
     *
     * @param isSoggettoRaggruppamento
     */
    public void setSoggettoRaggruppamento(boolean isSoggettoRaggruppamento) {
        this.isSoggettoRaggruppamento = isSoggettoRaggruppamento;
    }

    /**
     * Getter del valore di correlazione del titolo con il beta.
     *
     * @return the corrGamma
     */
    public double getCorrGamma() {
        // Starts at 1 unless a different correlation is set.
        return corrGamma;
    }

    /**
     * Setter dvalore di correlazione del titolo con il beta.
     *
     * @param corrGamma
     */
    public void setCorrGamma(double corrGamma) {
        this.corrGamma = corrGamma;
    }

    /**
     * @return flag se titolo è caricato da supplier
     */
    public boolean isTitoloLoad() {
        return titoloLoad;
    }

    /**
     * @param titoloLoad
     *            flag titolo caricato
     */
    @Override
    public void setTitoloLoad(boolean titoloLoad) {
        this.titoloLoad = titoloLoad;
    }

    /**
     * Delegates to cloneMe, so cloning a subclass instance such as TitoloPPE1 yields a plain
     * TitoloPPE.
     */
    @Override
    public TitoloPPE clone() {
        return cloneMe();
    }
}
