/*
 * Describes a held security that is to be replaced, together with the candidate substitutes found
 * for it. The constructor only stores the request and the holding, and init() must be called next.
 * init() looks up the product parameters by ISIN, computes credit risk and market risk for the
 * security (or for the request's mock security when it is not a risk instrument), and flags a
 * total or partial sale from the countervalue delta. It then asks GestoreProdottiSostitutivi for
 * three buckets. Subclasses reuse the protected fields and override init() and
 * sortListaTitoliSostituti(), which orders the substitutes with successive stable sorts.
 */
package eltavan.riskEngine.ppe.model;

import it.eltavan.paaengine.messaggio.ProdottiKeyType;
import it.eltavan.paaengine.messaggio.impl.ProdottiKeyTypeImpl;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.model.impl.ParametriProdottoKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

import eltavan.riskEngine.isr.model.SaldoIsr;
import eltavan.riskEngine.isr.supplier.GestoreIsr;
import eltavan.riskEngine.ppe.supplier.GestoreProdottiPPE;
import eltavan.riskEngine.ppe.supplier.GestoreProdottiSostitutivi;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.rischio.Titolo;
import eltavan.riskEngine.rischio.supplier.GestoreRischio;
import eltavan.utility.RiskEngineException;

public class TitoloSostituendo
{
    /**
     * Passed to RiskEngineException when the security is missing from the catalog.
     */
    private static final Logger LOGGER = Logger.getLogger(TitoloSostituendo.class);

    private String codice;

    /**
     * Protected so subclasses can store the code they use for risk lookups; this class itself only
     * reads and writes it through the accessors.
     */
    protected String codiceRischioTitoloSostituendo;

    /**
     * The three flags start false and are only switched on by init(), so an instance that was
     * never initialised reports neither macro-grouping constraint nor any sale.
     */
    private boolean vincoloMacroraggruppamentoAttivo = false;
    private boolean titoloDaVendereTotalmente = false;
    private boolean titoloDaVendereParzialmente = false;
    /**
     * Filled by init() with the one-year ISR figure times 100, so 0.012 becomes 1.2; it stays 0.0
     * when no ISR measures are produced.
     */
    private double rischioCredito;

    private double rischioMercato;

    /**
     * -1 marks a bucket not yet computed; init() overwrites all three with the values returned by
     * GestoreProdottiSostitutivi.
     */
    private int bucketControlloCosti = -1;

    private int bucketControlloLiquidabilita = -1;

    private int bucketControlloUnificatoLiquidabilitaCosti = -1;
    /**
     * Null until init() finds the product in the catalog or a subclass constructor assigns it.
     */
    protected ParametriProdotto parametriProdotto;

    /**
     * Starts empty, but setListaTitoliSostituti can replace it with null, which is why the sort
     * methods test for null.
     */
    private List<TitoloSostituto> listaTitoliSostituti = new ArrayList<TitoloSostituto>();

    /**
     * Both references are set by the constructors and read by init(), so they must be non-null
     * before init() runs.
     */
    protected Richiesta53 richiesta53;
    protected TitoloInEssereSostitutivi titoloInEssereSostitutivi;

    /**
     * Not touched by init(); it only changes through setCtv.
     */
    private double ctv;

    //for inheritance purpose
    protected TitoloSostituendo()
    {

    }

    /**
     * Costruttore della classe.
     * @param richiesta53
     *            richiesta sostitutivi
     * @param titoloInEssereSostitutivi
     *            titolo in essere sostitutivi
     */
    public TitoloSostituendo(Richiesta53 richiesta53, TitoloInEssereSostitutivi titoloInEssereSostitutivi)
    {
        // No lookups happen here; callers must invoke init() before reading risk figures, flags or
        // buckets.
        this.richiesta53 = richiesta53;
        this.titoloInEssereSostitutivi = titoloInEssereSostitutivi;

    }

    /**
     * @throws RiskEngineException errore generico recuperare il parametro di catalogo PPE
     */
    public void init() throws RiskEngineException
    {

        // The code has to be set first because the ISIN key built next is read from it.
        setCodice(titoloInEssereSostitutivi.getCodice());
        ProdottiKeyType prodottiKeyType = new ProdottiKeyTypeImpl();
        prodottiKeyType.setCodiceIsin(codice);
        ParametriProdottoKey ppk = new ParametriProdottoKey(prodottiKeyType);
        // A null result means the security is not in the catalog, which leads to the
        // RiskEngineException at the end of the method.
        if (GestoreProdottiPPE.getInstance().getParametriProdotto(ppk) != null)
        {
            setParametriProdotto(GestoreProdottiPPE.getInstance().getParametriProdotto(ppk));
            // Securities known to the risk databases get their own measures; all others borrow the
            // mock security's measures.
            if (GestoreTitoli.isStrumentoRischio(getCodice()))
            {
                //				ISR
                SaldoIsr saldo = new SaldoIsr();
                saldo.setTitoloIsr(GestoreIsr.getInstance().getTitoloIsr(codice));
                // An exposure of 1.0 is used, so the ISR measures are read for a unit position.
                saldo.setValoreEsp(1.0);
                saldo.calcolaMisureIsr(richiesta53.getParametriCalcolo());
                // When no ISR measures are produced, rischioCredito keeps its previous value, 0.0
                // on a fresh instance.
                if (saldo.getMisureIsrSaldo() != null)
                {
                    this.setRischioCredito(saldo.getMisureIsrSaldo().getEl1y_perc() * 100);
                }

                //				Rischio Mercato
                Titolo titolo = GestoreRischio.getInstance().getTitolo(codice);
                // All risk measures are computed with the request's calculation parameters before
                // the market risk figure is read.
                titolo.calcolaTutteMisureRischio(richiesta53.getParametriCalcolo());
                if (titolo.getMisure() != null)
                {
                    // Market risk is taken as the CVaRp measure.
                    this.setRischioMercato(titolo.getMisure().getCVarp());
                }
                //fine rischio
            }
            else
            {
                //Titolo non presente nei database dei rischi: uso le misure del titolo moke.
                this.settaMisureTitoloMoke();

            }

            // Only the value 1 turns the constraint on; any other value leaves it off.
            if (titoloInEssereSostitutivi.getVincoloMacroraggruppamento() == 1)
            {
                this.setVincoloMacroraggruppamentoAttivo(true);
            }

            // The test uses exact double equality. With ctv 1000, a delta of -1000 marks a total
            // sale, -400 marks a partial sale, and 0 or a positive delta sets neither flag.
            if (titoloInEssereSostitutivi.getCtvDelta() < 0 && titoloInEssereSostitutivi.getCtv() == Math.abs(titoloInEssereSostitutivi.getCtvDelta()))
            {
                this.setTitoloDaVendereTotalmente(true);
            }
            else if (titoloInEssereSostitutivi.getCtvDelta() < 0)
            {
                this.setTitoloDaVendereParzialmente(true);
            }

            // The cost and liquidity buckets depend only on the request and the code.
            setBucketControlloCosti(GestoreProdottiSostitutivi.getInstance().calcolaBucketControlloCosti(richiesta53, this.codice));
            setBucketControlloLiquidabilita(GestoreProdottiSostitutivi.getInstance().calcolaBucketControlloLiquidabilita(richiesta53, this.codice));
            // The unified bucket also receives the holding's ctv and delta, with 0.0 as the last
            // argument.
            setBucketControlloUnificatoLiquidabilitaCosti(GestoreProdottiSostitutivi.getInstance().calcolaBucketControlloUnificatoLiquidabilitaCosti(richiesta53, this.codice, titoloInEssereSostitutivi.getCtv(), titoloInEssereSostitutivi.getCtvDelta(), 0.));

        }
        else
        {
            // Reached only when the catalog has no parameters for the ISIN; the error carries code
            // 3 and the security code.
            throw new RiskEngineException(LOGGER, 3, "Titolo non in catalogo: " + this.getCodice());
        }
    }

    /**
     * Mirrors the risk part of init() but for the mock code held by the request. Credit risk is
     * computed with the request's parameters, while market risk uses GestoreRischio's default
     * parameters and calcolaMisureRischio instead of calcolaTutteMisureRischio.
     */
    private void settaMisureTitoloMoke()
    {
        /* Rischio credito moke */
        SaldoIsr saldoIsr = new SaldoIsr();
        saldoIsr.setValoreEsp(1.0);

        saldoIsr.setTitoloIsr(
                GestoreIsr.getInstance().getTitoloIsr(richiesta53.getTitoloMoke()));

        //calcolo misure ISR
        saldoIsr.calcolaMisureIsr(richiesta53.getParametriCalcolo());

        if (saldoIsr.getMisureIsrSaldo() != null)
        {
            this.setRischioCredito(saldoIsr.getMisureIsrSaldo().getEl1y_perc() * 100);
        }

        /* Rischio mercato moke */
        Titolo titolo = GestoreRischio.getInstance().getTitolo(richiesta53.getTitoloMoke());
        // When the mock security is unknown to GestoreRischio, rischioMercato keeps its previous
        // value.
        if (titolo != null)
        {
            //calcolo misure di rischio
            titolo.calcolaMisureRischio(GestoreRischio.getInstance().getParametriCalcoloDefault());

            //setto il cVar
            this.setRischioMercato(titolo.getMisure().getCVarp());

        }
    }

    /**
     * Ordina i titoli sostituti; l'ultimo ordinamento applicato e' il criterio principale.
     */
    public void sortListaTitoliSostituti()
    {
        // Guards against a list replaced by null through the setter.
        if (listaTitoliSostituti != null)
        {

            // Collections.sort is stable, so each later sort only reorders by its own key and
            // keeps earlier order among ties. The resulting precedence is adherence first, then
            // market-risk gap, credit-risk gap and finally the unified bucket.
            Collections.sort(
                    listaTitoliSostituti,
                    new BucketControlloUnificatoLiquidabilitaCostiTitoliSostitutiComparator());

            Collections.sort(
                    listaTitoliSostituti,
                    new ScostamentoRischioCreditoTitoliSostitutiComparator());

            Collections.sort(
                    listaTitoliSostituti,
                    new ScostamentoRischioMercatoTitoliSostitutiComparator());

            Collections.sort(
                    listaTitoliSostituti,
                    new AderenzaTitoliSostitutiComparator());
        }
    }

    /**
     * @param codice
     *            the codice to set
     */
    public void setCodice(String codice)
    {
        this.codice = codice;
    }

    /**
     * @return the codice
     */
    public String getCodice()
    {
        return codice;
    }

    /**
     * Setta il vincolo macroraggruppamento.
     * @param vincoloMacroraggruppamentoAttivo vincolo macroraggruppamento
     */
    public void setVincoloMacroraggruppamentoAttivo(boolean vincoloMacroraggruppamentoAttivo)
    {
        this.vincoloMacroraggruppamentoAttivo = vincoloMacroraggruppamentoAttivo;
    }

    /**
     * @return the vincoloMacroraggruppamentoAttivo
     */
    public boolean isVincoloMacroraggruppamentoAttivo()
    {
        return vincoloMacroraggruppamentoAttivo;
    }

    /**
     * @param titoloDaVendereTotalmente
     *            the titoloDaVendereTotalmente to set
     */
    public void setTitoloDaVendereTotalmente(boolean titoloDaVendereTotalmente)
    {
        this.titoloDaVendereTotalmente = titoloDaVendereTotalmente;
    }

    /**
     * @return the titoloDaVendereTotalmente
     */
    public boolean isTitoloDaVendereTotalmente()
    {
        return titoloDaVendereTotalmente;
    }

    /**
     * @param titoloDaVendereParzialmente
     *            the titoloDaVendereParzialmente to set
     */
    public void setTitoloDaVendereParzialmente(boolean titoloDaVendereParzialmente)
    {
        this.titoloDaVendereParzialmente = titoloDaVendereParzialmente;
    }

    /**
     * @return the titoloDaVendereParzialmente
     */
    public boolean isTitoloDaVendereParzialmente()
    {
        return titoloDaVendereParzialmente;
    }

    /**
     * @param rischioCredito
     *            the rischioCredito to set
     */
    public void setRischioCredito(double rischioCredito)
    {
        this.rischioCredito = rischioCredito;
    }

    /**
     * @return the rischioCredito
     */
    public double getRischioCredito()
    {
        return rischioCredito;
    }

    /**
     * @param rischioMercato
     *            the rischioMercato to set
     */
    public void setRischioMercato(double rischioMercato)
    {
        this.rischioMercato = rischioMercato;
    }

    /**
     * @return the rischioMercato
     */
    public double getRischioMercato()
    {
        return rischioMercato;
    }

    /**
     * @param bucketControlloCosti
     *            the bucketControlloCosti to set
     */
    public void setBucketControlloCosti(int bucketControlloCosti)
    {
        this.bucketControlloCosti = bucketControlloCosti;
    }

    /**
     * @return the bucketControlloCosti
     */
    public int getBucketControlloCosti()
    {
        return bucketControlloCosti;
    }

    /**
     * @param bucketControlloLiquidabilita
     *            the bucketControlloLiquidabilita to set
     */
    public void setBucketControlloLiquidabilita(int bucketControlloLiquidabilita)
    {
        this.bucketControlloLiquidabilita = bucketControlloLiquidabilita;
    }

    /**
     * @return the bucketControlloLiquidabilita
     */
    public int getBucketControlloLiquidabilita()
    {
        return bucketControlloLiquidabilita;
    }

    /**
     * @param parametriProdotto
     *            the parametriProdotto to set
     */
    public void setParametriProdotto(ParametriProdotto parametriProdotto)
    {
        this.parametriProdotto = parametriProdotto;
    }

    /**
     * @return the parametriProdotto
     */
    public ParametriProdotto getParametriProdotto()
    {
        return parametriProdotto;
    }

    /**
     * @param listaTitoliSostituti
     *            the listaTitoliSostituti to set
     */
    public void setListaTitoliSostituti(List<TitoloSostituto> listaTitoliSostituti)
    {
        this.listaTitoliSostituti = listaTitoliSostituti;
    }

    /**
     * @return the listaTitoliSostituti
     */
    public List<TitoloSostituto> getListaTitoliSostituti()
    {
        return listaTitoliSostituti;
    }

    /**
     * Setter.
     * @param bucketControlloUnificatoLiquidabilitaCosti bucketControlloUnificatoLiquidabilitaCosti
     */
    public void setBucketControlloUnificatoLiquidabilitaCosti(int bucketControlloUnificatoLiquidabilitaCosti)
    {
        this.bucketControlloUnificatoLiquidabilitaCosti = bucketControlloUnificatoLiquidabilitaCosti;
    }

    /**
     * Getter.
     * @return bucketControlloUnificatoLiquidabilitaCosti bucketControlloUnificatoLiquidabilitaCosti
     */
    public int getBucketControlloUnificatoLiquidabilitaCosti()
    {
        return bucketControlloUnificatoLiquidabilitaCosti;
    }

    /**
     * Getter.
     * @return titoloInEssereSostitutivi titoli sostitutivi
     */
    public TitoloInEssereSostitutivi getTitoloInEssereSostitutivi()
    {
        return this.titoloInEssereSostitutivi;
    }

    /**
     * @return codiceRischioTitoloSostituendo codiceRischioTitoloSostituendo
     */
    public String getCodiceRischioTitoloSostituendo()
    {
        return codiceRischioTitoloSostituendo;
    }

 
    /**
     * setter.
     * @param codiceRischioTitoloSostituendo codiceRischioTitoloSostituendo
     */
    public void setCodiceRischioTitoloSostituendo(String codiceRischioTitoloSostituendo)
    {
        this.codiceRischioTitoloSostituendo = codiceRischioTitoloSostituendo;
    }

    public void setCtv(double ctv)
    {
        this.ctv = ctv;
    }

    public double getCtv()
    {
        return ctv;
    }
}
