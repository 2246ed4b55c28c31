/*
 * Variant of the replaced security whose constructor gets the risk code (an ISIN) from the product
 * parameters through GestoreTitoli13 and then runs init(). init() keeps the plain holding code and
 * measures credit risk with the one-year UL figure and market risk with CVaRp. It computes the
 * liquidity bucket through GestoreProdottiSostitutivi13 from the holding's ctv and delta, and
 * stores the ParametriCatalogo13 entry. When the risk code is not a risk instrument, error "00" is
 * reported instead. Its own sort ranks adherence first and then currency.
 */
package eltavan.riskEngine.ppe.model;

import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.ppe.gestori.GestoreProdottiSostitutivi13;
import it.eltavan.ppe.gestori.GestoreTitoli13;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestoreProdottiSostitutiviAbstract;

import java.util.Collections;
import java.util.List;

import eltavan.riskEngine.isr.model.SaldoIsr;
import eltavan.riskEngine.isr.supplier.GestoreIsr;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.rischio.Titolo;
import eltavan.riskEngine.rischio.supplier.GestoreRischio;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo13;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.utility.RiskEngineException;

public class TitoloSostituendo13 extends TitoloSostituendo {

	/**
	 * Set only in the risk-instrument branch of init(); it stays null otherwise.
	 */
	ParametriCatalogo13 parametriCatalogo;
	
	/**
	 * @param richiesta53
	 * @param titoloInEssereSostitutivi
	 * @param ppTitoloSostituendo
	 * @throws RiskEngineException
	 */
	public TitoloSostituendo13(Richiesta53 richiesta53, TitoloInEssereSostitutivi titoloInEssereSostitutivi,
			ParametriProdotto ppTitoloSostituendo) throws RiskEngineException {
		this.richiesta53 = richiesta53;
		this.titoloInEssereSostitutivi = titoloInEssereSostitutivi;
		this.parametriProdotto = ppTitoloSostituendo;

		if (ppTitoloSostituendo != null) {
			// With null product parameters the risk code stays null, and init() then checks that
			// null code.
			this.codiceRischioTitoloSostituendo = GestoreTitoli13.getInstance().getIsin(ppTitoloSostituendo);
		}
		this.init();
	}

	/* (non-Javadoc)
	 * @see eltavan.riskEngine.ppe.model.TitoloSostituendo#init()
	 */
	@Override
	public void init() throws RiskEngineException {
		setCodice(titoloInEssereSostitutivi.getCodice());
		// Only risk instruments get measures, a bucket and catalog parameters; the other cost and
		// unified buckets keep -1 in this variant.
		if (GestoreTitoli.isStrumentoRischio(this.codiceRischioTitoloSostituendo))
        {
            //			ISR
            SaldoIsr saldo = new SaldoIsr();
            saldo.setTitoloIsr(GestoreIsr.getInstance().getTitoloIsr(this.codiceRischioTitoloSostituendo));
            saldo.setValoreEsp(1.0);
            saldo.calcolaMisureIsr(richiesta53.getParametriCalcolo());
            if (saldo.getMisureIsrSaldo() != null)
            {
                this.setRischioCredito(saldo.getMisureIsrSaldo().getUl1y_perc() * 100);
            }
            //			Rischio Mercato
            Titolo titolo = GestoreRischio.getInstance().getTitolo(this.codiceRischioTitoloSostituendo);
            titolo.calcolaTutteMisureRischio(richiesta53.getParametriCalcolo());
            if (titolo.getMisure() != null)
            {
                this.setRischioMercato(titolo.getMisure().getCVarp());
            }
            //fine rischio
            this.setBucketControlloLiquidabilita(((GestoreProdottiSostitutivi13)GestoreProdottiSostitutiviAbstract.getInstance()).calcolaBucketControlloLiquidabilita(richiesta53, parametriProdotto, titoloInEssereSostitutivi.getCtv(), titoloInEssereSostitutivi.getCtvDelta(), 0.));
            // The catalog is queried with the holding code set by init(), not with the risk code
            // used for the measures.
            this.setParametriCatalogo((ParametriCatalogo13) GestoreSuitability.getInstance().getParametroCatalogo(super.getCodice()));
        } else {
        	GestoreErroriAbstract.getInstance().generaEccezione("00");
        }
		
	}

	/**
	 * @return the parametriCatalogo
	 */
	public ParametriCatalogo13 getParametriCatalogo() {
		return parametriCatalogo;
	}

	/**
	 * @param parametriCatalogo the parametriCatalogo to set
	 */
	public void setParametriCatalogo(ParametriCatalogo13 parametriCatalogo) {
		this.parametriCatalogo = parametriCatalogo;
	}

	/* (non-Javadoc)
	 * @see eltavan.riskEngine.ppe.model.TitoloSostituendo#sortListaTitoliSostituti()
	 */
	@Override
	public void sortListaTitoliSostituti() {
		// ordinamenti stabili: l'ultimo applicato e' il criterio principale
        List<TitoloSostituto> listaTitoliSostituti = this.getListaTitoliSostituti();
              
        if (listaTitoliSostituti != null)
        {
            // With stable sorts the last comparator decides first. The precedence is adherence,
            // then the second and first currency comparators, then market-risk gap, priority and
            // finally the substitute code.
            Collections.sort(listaTitoliSostituti, new CodiceTitoloSostitutoComparator());
            Collections.sort(listaTitoliSostituti, new PrioritaTitoliSostitutiComparator());
            Collections.sort(listaTitoliSostituti, new ScostamentoRischioMercatoTitoliSostitutiComparator());
            Collections.sort(listaTitoliSostituti, new DivisaTitoliSostitutiComparator1());
            Collections.sort(listaTitoliSostituti, new DivisaTitoliSostitutiComparator2());
            Collections.sort(listaTitoliSostituti, new AderenzaTitoliSostitutiComparator());
        }
           
	
	}

}
