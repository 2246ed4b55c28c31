/*
 * Builds a picking-engine security whose identifiers come from a SaldoSuitability held by
 * GestoreTitoli16, not from the product parameters. It then refreshes unexpected loss and
 * liquidity risk from ISR measures computed for a synthetic saldo. The constructor resolves
 * codiceIsin, and createSaldoMock uses it to look up the ISR security. initTitoloPPE(Richiesta51,
 * SaldoIsr) runs the base initialisation before copying the measures.
 */
package eltavan.riskEngine.ppe.model;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.ppe.gestori.GestoreTitoli16;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;

import eltavan.riskEngine.isr.model.SaldoIsr;
import eltavan.riskEngine.isr.supplier.GestoreIsr;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;

public class TitoloPPE16 extends TitoloPPE implements TitoloType{
	
	public TitoloPPE16(String codice, int indiceOrizzonteTemporale,
			double percMinimaAllocazione, int provenienzaVincolo,
			double expectedLoss, double unexpectedLoss, double cVar,
			double rischioLiquidita, ParametriProdotto parametriProdottoTitolo) {
		
		this.codice = codice;
		// The cast requires the manager singleton to be a GestoreTitoli16; any other
		// implementation throws ClassCastException. The saldo returned for codice must be
		// non-null, or the next line fails.
		GestoreTitoli16 gt = (GestoreTitoli16)GestoreTitoliAbstract.getInstance();
		SaldoSuitability s = gt.getSaldo(codice);
		// The saldo's risk code becomes codiceIsin, which is the key createSaldoMock later passes
		// to GestoreIsr. Unlike the other variants, parametriProdottoTitolo plays no part in
		// resolving identifiers.
		codiceIsin  										= s.getCodiceRischio();
		codiceMappatura										= s.getCodiceMappatura();
		this.indiceOrizzonteTemporale						= indiceOrizzonteTemporale;
		this.minAlloca										= PAAEngineVariablesI.percInvestimentoMinimo.doubleValue();
		this.maxAlloca										= PAAEngineVariablesI.percInvestimentoMassimo.doubleValue();
		this.percMinimaAllocazione							= percMinimaAllocazione;
		this.provenienzaVincolo								= provenienzaVincolo;
		this.expectedLoss									= expectedLoss;
		this.unexpectedLoss									= unexpectedLoss;
		this.cVar											= cVar;
		this.rischioLiquidita								= rischioLiquidita;
		this.parametriProdottoTitolo 						= parametriProdottoTitolo;
		if (parametriProdottoTitolo != null)
			this.prioritaCommerciale = parametriProdottoTitolo.getPrioritaCommerciale();
		
		getId();

	}

	
	@Override
	public void initTitoloPPE(Richiesta51 richiesta51, SaldoIsr saldo) {
		
		super.initTitoloPPE();
		
		if(saldo.getMisureIsrSaldo() != null){
			double unexpectedLoss	= saldo.getMisureIsrSaldo().getUl1y_perc();
			this.unexpectedLoss		= unexpectedLoss;
			double rischioLiquidita	= saldo.getMisureIsrSaldo().getRischioLiquidita();
			this.rischioLiquidita	= rischioLiquidita;
		}
		
		
	}
	
	@Override
	public void initTitoloPPE(Richiesta51 richiesta51) {
		
		SaldoIsr saldo = createSaldoMock(richiesta51);

		//ottengo le misure ISR relative ad un SaldoIsr (dichiarato qui sotto)

		initTitoloPPE(richiesta51, saldo);

	}

	private SaldoIsr createSaldoMock(Richiesta51 richiesta51) {
		
		SaldoIsr saldoIsr = new SaldoIsr();
		saldoIsr.setValoreEsp(1.0);

		saldoIsr.setTitoloIsr(GestoreIsr.getInstance().getTitoloIsr(codiceIsin));
	
		saldoIsr.calcolaMisureIsr(richiesta51.getParametriCalcolo());
		
		return saldoIsr;
	}
}
