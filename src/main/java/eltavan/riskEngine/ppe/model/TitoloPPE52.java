/*
 * Builds a security variant of TitoloPPE9 that takes no liquidity-risk argument and refreshes only
 * the unexpected loss from ISR measures. The constructor fills every field itself.
 * initTitoloPPE(Richiesta51) evaluates a synthetic SaldoIsr for the resolved ISIN and delegates to
 * the two-argument overload.
 */
package eltavan.riskEngine.ppe.model;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;

import eltavan.riskEngine.isr.model.SaldoIsr;
import eltavan.riskEngine.isr.supplier.GestoreIsr;

public class TitoloPPE52 extends TitoloPPE9 implements TitoloType{

	public TitoloPPE52(
			String codice                      ,
			int indiceOrizzonteTemporale       ,
			double percMinimaAllocazione       ,
			int provenienzaVincolo             ,
			double expectedLoss                ,
			double unexpectedLoss              ,
			double cVar                        ,
			ParametriProdotto parametriProdottoTitolo                
	) {
		// super() resolves to TitoloPPE9's protected empty constructor, which does no setup, so
		// all field assignment is repeated here.
		super();
		this.codice = codice;
		GestoreTitoliAbstract gestoreTitoli 				= GestoreTitoliAbstract.getInstance();
		codiceIsin  										= gestoreTitoli.getIsin(parametriProdottoTitolo);
		codiceMappatura										= gestoreTitoli.getCodiceMappatura(codice);
		this.indiceOrizzonteTemporale						= indiceOrizzonteTemporale;
		this.minAlloca										= PAAEngineVariablesI.percInvestimentoMinimo.doubleValue();
		this.maxAlloca										= PAAEngineVariablesI.percInvestimentoMassimo.doubleValue();
		this.percMinimaAllocazione							= percMinimaAllocazione;
		this.provenienzaVincolo								= provenienzaVincolo            ; 
		this.expectedLoss									= expectedLoss                  ; 
		this.unexpectedLoss									= unexpectedLoss                ;
		this.cVar											= cVar                          ;
		this.parametriProdottoTitolo 						= parametriProdottoTitolo       ;
		if (parametriProdottoTitolo != null)
			this.prioritaCommerciale = parametriProdottoTitolo.getPrioritaCommerciale();
		
		getId();
	}

	@Override
	public void initTitoloPPE(Richiesta51 richiesta51, SaldoIsr saldo) {
		super.initTitoloPPE();
		// Only unexpectedLoss is refreshed. rischioLiquidita is never assigned by this class and
		// keeps whatever TitoloPPE holds.
		if(saldo.getMisureIsrSaldo() != null){
			double unexpectedLoss=saldo.getMisureIsrSaldo().getUl1y_perc();
			this.unexpectedLoss=unexpectedLoss;
		}
		
	}

	@Override
	public void initTitoloPPE(Richiesta51 richiesta51) {
		SaldoIsr saldo = createSaldoMock(richiesta51);
		initTitoloPPE(richiesta51, saldo);
	}
	
	private SaldoIsr createSaldoMock(Richiesta51 richiesta51) {
		
		SaldoIsr saldoIsr = new SaldoIsr();
		saldoIsr.setValoreEsp(1.0);

		// codiceIsin must already be set by the constructor, since it is the key used to fetch the
		// ISR security.
		saldoIsr.setTitoloIsr(GestoreIsr.getInstance().getTitoloIsr(codiceIsin));
	
		saldoIsr.calcolaMisureIsr(richiesta51.getParametriCalcolo());
		
		return saldoIsr;
	}

}
