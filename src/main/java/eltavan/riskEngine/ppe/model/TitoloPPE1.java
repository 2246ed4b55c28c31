package eltavan.riskEngine.ppe.model;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;

import eltavan.riskEngine.isr.model.SaldoIsr;
import eltavan.riskEngine.isr.supplier.GestoreIsr;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;

/**
 * A variant whose constructor receives the risk measures directly. It derives the raggruppamento
 * data from the product parameters and the suitability saldo.
 */
public class TitoloPPE1 extends TitoloPPE implements TitoloType {
    /**
     * Costruttore.
     *
     * @param codice
     *            Codice del titolo.
     * @param indiceOrizzonteTemporale
     *            Indice dell'intervallo dell'orizzonte temporale.
     * @param percMinimaAllocazione
     *            Percentuale minima di allocazione da rispettare.
     * @param provenienzaVincolo
     *            Provenienza vicolo
     * @param expectedLoss
     *            Expected loss del titolo.
     * @param unexpectedLoss
     *            Unexpected loss del titolo.
     * @param cVar
     *            CVar del titolo
     * @param rischioLiquidita
     *            rischio di liquidita
     * @param parametriProdottoTitolo
     *            Parametri di prodotto associati titolo
     */
    public TitoloPPE1(String codice, int indiceOrizzonteTemporale, double percMinimaAllocazione,
            int provenienzaVincolo, double expectedLoss, double unexpectedLoss,
            double cVar, double rischioLiquidita, ParametriProdotto parametriProdottoTitolo) {
        this.codice = codice;
        final GestoreTitoliAbstract gestoreTitoli = GestoreTitoliAbstract.getInstance();
        // The ISIN comes from the product parameters, while the mapping code is looked up by
        // codice.
        this.codiceIsin = gestoreTitoli.getIsin(parametriProdottoTitolo);
        this.codiceMappatura = gestoreTitoli.getCodiceMappatura(codice);

        this.indiceOrizzonteTemporale = indiceOrizzonteTemporale;

        this.minAlloca = PAAEngineVariablesI.percInvestimentoMinimo;
        this.maxAlloca = PAAEngineVariablesI.percInvestimentoMassimo;

        this.percMinimaAllocazione = percMinimaAllocazione;

        this.provenienzaVincolo = provenienzaVincolo;

        super.expectedLoss = expectedLoss;
        super.unexpectedLoss = unexpectedLoss;
        super.cVar = cVar;
        super.rischioLiquidita = rischioLiquidita;

        this.parametriProdottoTitolo = parametriProdottoTitolo;

        if (parametriProdottoTitolo != null) {
            prioritaCommerciale = parametriProdottoTitolo.getPrioritaCommerciale();
            // True only when the TipoTitolo entry equals "GP"; a missing entry gives false.
            super.setSoggettoRaggruppamento("GP"
                    .equals(parametriProdottoTitolo.getParametriProdottoMap().get("TipoTitolo")));
        }

        // Carica l'id del titolo
        this.getId();

        // Must follow the assignment of codice, which it reads.
        valorizzaCodiceRapporto();
    }

    /**
     * Valorizza il codice di raggruppamento del titolo con il codice aggregante ricavato dal saldo di suitability.
     */
    private void valorizzaCodiceRapporto() {
        final SaldoSuitability s = new SaldoSuitability();
        s.setCodice(codice);
        super.setCodiceRaggruppamento(s.getCodiceAggregante());
    }

    @Override
    public void initTitoloPPE(Richiesta51 richiesta51, SaldoIsr saldo) {
        // Only unexpectedLoss and rischioLiquidita are refreshed here, while expectedLoss and cVar
        // keep their current values. When the saldo has no measures, nothing changes.
        super.initTitoloPPE();
        if (saldo.getMisureIsrSaldo() != null) {
            final double unexpectedLoss = saldo.getMisureIsrSaldo().getUl1y_perc();
            super.unexpectedLoss = unexpectedLoss;
            final double rischioLiquidita = saldo.getMisureIsrSaldo().getRischioLiquidita();
            super.rischioLiquidita = rischioLiquidita;
        }
    }

    /**
     * Inizializza alcuni dati per il titolo.
     *
     * @param richiesta51
     *            richiesta effettuata
     */
    @Override
    public void initTitoloPPE(Richiesta51 richiesta51) {
        // Builds the saldo as the base class does and passes it to the override above.
        initTitoloPPE(richiesta51, createSaldoMock(richiesta51));
    }

    private SaldoIsr createSaldoMock(Richiesta51 richiesta51) {
        final SaldoIsr saldoIsr = new SaldoIsr();
        saldoIsr.setValoreEsp(1.0);
        saldoIsr.setTitoloIsr(GestoreIsr.getInstance().getTitoloIsr(codiceIsin));
        saldoIsr.calcolaMisureIsr(richiesta51.getParametriCalcolo());
        return saldoIsr;
    }

    /**
     * @param codice
     *            codice titolo
     * @return cogdice mappatura
     */
    public String getCodiceMappatura(String codice) {
        // Reads the mapping code through a new SaldoSuitability and leaves the codiceMappatura
        // field unchanged.
        SaldoSuitability saldoPerIsin = new SaldoSuitability();
        saldoPerIsin.setCodice(codice);
        return saldoPerIsin.getCodiceMappatura();
    }
}
