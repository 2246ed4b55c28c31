/*
 * Variant of the replaced security that takes its product parameters in the constructor, derives a
 * separate risk code through SaldoSuitability and runs init() itself. init() builds a composite
 * code from the holding code, a separator and CODICE_INTERNO_PPE. It measures credit risk with the
 * one-year UL figure and market risk with VaRp, and reports errors through GestoreErroriAbstract
 * when the security is not a risk instrument or has no catalog parameters. The liquidity bucket
 * and the substitutable product type come from ParametriCatalogo1. A map of compatible types read
 * from configuration is later used by getTipologieCompatibili(). Sorting also drops substitutes
 * that repeat a Bloomberg code.
 */
package eltavan.riskEngine.ppe.model;

import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import eltavan.riskEngine.isr.model.SaldoIsr;
import eltavan.riskEngine.isr.supplier.GestoreIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.rischio.Titolo;
import eltavan.riskEngine.rischio.supplier.GestoreRischio;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo1;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.utility.RiskEngineException;

public class TitoloSostituendo1 extends TitoloSostituendo
{

    /**
     * Key looked up in mappaTipologie to find which substitute types are compatible.
     */
    private String tipologiaProdottoSostituibile;

    /**
     * Built by init() from configuration entries of the form KEY#A;B.
     */
    private Map<String, List<String>> mappaTipologie;

    /**
     * Costruttore della classe.
     * @param richiesta53
     *            richesta 53
     * @param titoloInEssereSostitutivi
     *            titolo in essere sostitutivi
     * @param ppTitoloSostituendo
     *            parametri prodotto
     * @throws RiskEngineException
     *             errore generico recuperare il parametro di catalogo PPE
     */
    public TitoloSostituendo1(Richiesta53 richiesta53, TitoloInEssereSostitutivi titoloInEssereSostitutivi, ParametriProdotto ppTitoloSostituendo) throws RiskEngineException
    {
        this.richiesta53 = richiesta53;
        this.titoloInEssereSostitutivi = titoloInEssereSostitutivi;
        // Must be set before init(), which reads CODICE_INTERNO_PPE from these parameters.
        this.parametriProdotto = ppTitoloSostituendo;
        if (ppTitoloSostituendo != null)
        {
          SaldoSuitability ss = new SaldoSuitability();
          ss.setCodice(titoloInEssereSostitutivi.getCodice());
          // The risk code is obtained from a SaldoSuitability given the holding code; with null
          // parameters it stays null.
          this.codiceRischioTitoloSostituendo = ss.getCodiceRischio();
        }
        // Because the constructor already calls init(), callers do not need a separate init()
        // call.
        this.init();
    }

    /** Inizializza i parametri PPE e ISR.
     * @throws RiskEngineException eccezione
     */
    @Override
    public void init() throws RiskEngineException
    {
        //setto il codice del titolo sostituendo comprensivo del codice interno
        setCodice(titoloInEssereSostitutivi.getCodice() + new SaldoSuitability().getSeparatore() + this.parametriProdotto.getParametriProdottoMap().get("CODICE_INTERNO_PPE"));
        // Risk lookups use the risk code rather than the composite code set just above.
        if (GestoreTitoli.isStrumentoRischio(this.codiceRischioTitoloSostituendo))
        {
            //			ISR
            SaldoIsr saldo = new SaldoIsr();
            saldo.setTitoloIsr(GestoreIsr.getInstance().getTitoloIsr(this.codiceRischioTitoloSostituendo));
            saldo.setValoreEsp(1.0);
            saldo.calcolaMisureIsr(richiesta53.getParametriCalcolo());
            if (saldo.getMisureIsrSaldo() != null)
            {
                // Credit risk here uses the one-year UL percentage times 100, not the EL figure
                // used by the base class.
                this.setRischioCredito(saldo.getMisureIsrSaldo().getUl1y_perc() * 100);
            }
            //			Rischio Mercato
            Titolo titolo = GestoreRischio.getInstance().getTitolo(this.codiceRischioTitoloSostituendo);
            titolo.calcolaTutteMisureRischio(richiesta53.getParametriCalcolo());
            if (titolo.getMisure() != null)
            {
                // Market risk here is VaRp, whereas the base class uses CVaRp.
                this.setRischioMercato(titolo.getMisure().getVarp());
            }
            //fine rischio
        }
        else
        {
        	// Reports error R533_NC with the risk code when the security is unknown to the risk
        	// databases.
        	GestoreErroriAbstract.getInstance().generaEccezione("R533_NC", this.codiceRischioTitoloSostituendo);
        }

        // The catalog entry is cast to ParametriCatalogo1, so the supplier has to return that type
        // for this code.
        ParametriCatalogo1 ps =
                (ParametriCatalogo1) GestoreSuitability.getInstance().getParametroCatalogo(this.codiceRischioTitoloSostituendo);
        
        if (ps == null) {
        	GestoreErroriAbstract.getInstance().generaEccezione("03.9", this.codiceRischioTitoloSostituendo);
        }
        
        // The bucket is stored as text; Integer.parseInt throws NumberFormatException if it is not
        // a plain integer.
        this.setBucketControlloLiquidabilita(Integer.parseInt(ps.getBucket()));
        this.setTipologiaProdottoSostituibile(ps.getTipologiaProdottoSostituibile());

        // Each entry splits once on '#' and then on ';', so "X#A;B" maps X to [A, B]. Entries
        // without exactly one '#' are skipped, and a repeated key keeps the last list.
        List<String> listaTipologie = PPEVariablesI.MAPPA_TIPOLOGIE_PRODOTTI_SOSTITUTI.getListValues();
        mappaTipologie = new HashMap<String, List<String>>();
        for (String l : listaTipologie)
        {
            String[] key = l.split("#");
            if (key.length == 2)
            {
                String[] values = key[1].split(";");

                mappaTipologie.put(key[0], Arrays.asList(values));
            }
        }
    }

    /**
     * Ordina i titoli sostituti ed elimina i duplicati per codice Bloomberg.
     */
    @Override
    public void sortListaTitoliSostituti()
    {
        // Stable sorts, last one primary: PrioritaTitoliSostituti decides, then
        // PrioritaTitoliSostitutivi, market-risk gap, credit-risk gap and finally the substitute
        // code.
        List<TitoloSostituto> listaTitoliSostituti = this.getListaTitoliSostituti();
        List<String> codiciBloombergInsertiti = new ArrayList<String>();
        if (listaTitoliSostituti != null)
        {
            Collections.sort(listaTitoliSostituti, new CodiceTitoloSostitutoComparator());

            Collections.sort(listaTitoliSostituti, new ScostamentoRischioCreditoTitoliSostitutiComparator());

            Collections.sort(listaTitoliSostituti, new ScostamentoRischioMercatoTitoliSostitutiComparator());

            Collections.sort(listaTitoliSostituti, new PrioritaTitoliSostitutiviComparator());

            Collections.sort(listaTitoliSostituti, new PrioritaTitoliSostitutiComparator());

            // After sorting, only the first substitute for each Bloomberg code is kept. For
            // [A(BB1), B(BB1), C(no code)], B is removed while A and C stay; entries with a null
            // or empty code are never removed. Every element must be a TitoloSostituto1, or the
            // cast throws ClassCastException.
            ListIterator<TitoloSostituto> listaTitoliSostitutiIterator = listaTitoliSostituti.listIterator();

            while (listaTitoliSostitutiIterator.hasNext())
            {
                TitoloSostituto1 titoloSostituto = (TitoloSostituto1) listaTitoliSostitutiIterator.next();
                String codBloom = titoloSostituto.getCodiceBloomberg();
                if (codBloom != null && !"".equals(codBloom))
                {
                    if (codiciBloombergInsertiti.contains(codBloom))
                    {
                        listaTitoliSostitutiIterator.remove();
                    }
                    else
                    {
                        codiciBloombergInsertiti.add(codBloom);
                    }
                }

            }
        }

    }

    /**
     * 
     * @return tipologia prodotto
     */
    public String getTipologiaProdottoSostituibile()
    {
        return tipologiaProdottoSostituibile;
    }

    /**
     * 
     * @param tipologiaProdottoSostituibile prodotto sostituibile
     */
    public void setTipologiaProdottoSostituibile(String tipologiaProdottoSostituibile)
    {
        this.tipologiaProdottoSostituibile = tipologiaProdottoSostituibile;
    }

    /**
     * 
     * @return mappa tipologie
     */
    public Map<String, List<String>> getMappaTipologie()
    {
        return mappaTipologie;
    }

    /**
     * 
     * @param mappaTipologie mappa tipologie
     */
    public void setMappaTipologie(Map<String, List<String>> mappaTipologie)
    {
        this.mappaTipologie = mappaTipologie;
    }

    /**
     * 
     * @return tipologie compatibili
     */
    public List<String> getTipologieCompatibili()
    {
        // Relies on the map built by init(). A missing type yields a fresh empty list; otherwise
        // the stored fixed-size list from Arrays.asList is returned, so adding to it throws.
        List<String> tipologieCompatibili = this.mappaTipologie.get(this.tipologiaProdottoSostituibile);

        if (tipologieCompatibili == null)
        {
            return new ArrayList<String>();
        }
        return tipologieCompatibili;

    }
}
