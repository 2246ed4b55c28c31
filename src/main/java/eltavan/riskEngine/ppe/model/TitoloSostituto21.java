/*
 * Decides whether one candidate product can replace the product being sold, as TitoloSostituto18
 * does, but init() stops at the first failed check and logs the reason. The order is: catalogue
 * presence, complexity plus knowledge, market risk, credit risk, liquidity bucket, identity,
 * minimum lots, network, allocability, then need area. A candidate that passes every check gets
 * its adherence computed and a priority taken from its LIVELLO_VIEW parameter, and is appended to
 * the replaced product's substitute list. The constructor resolves the risk code through
 * GestoreTitoli21, and init() must follow it.
 */
package eltavan.riskEngine.ppe.model;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.ppe.gestori.GestorePortafogliBisogno21;
import it.eltavan.ppe.gestori.GestoreProdottiSostitutivi21;
import it.eltavan.ppe.gestori.GestoreTitoli21;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;
import it.eltavan.ppe.gestori.model.GestoreProdottiSostitutiviAbstract;

import org.apache.log4j.Logger;

import eltavan.riskEngine.isr.model.SaldoIsr;
import eltavan.riskEngine.isr.supplier.GestoreIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.rischio.Titolo;
import eltavan.riskEngine.rischio.supplier.GestoreRischio;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriCatalogoSuitabilityI;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.check.impl.CheckComplessita21;
import eltavan.riskEngine.suitabilityEngine.supplier.check.impl.CheckConoscenza21;
import eltavan.utility.RiskEngineException;

public class TitoloSostituto21 extends TitoloSostituto {
	
	private static final Logger LOGGER = Logger.getLogger(TitoloSostituto21.class);
	/**
	 * Set only when every earlier check in init() has passed; after an early return it stays
	 * false.
	 */
	private boolean compatibileAreaBisogni = false;
	/**
	 * A candidate whose LIVELLO_VIEW matches the replaced product's gets 0; a level that does not
	 * parse gets 100.
	 */
	private static final double PRIORITA_MASSIMA = 0;
	private static final double PRIORITA_MINIMA = 100;


	public TitoloSostituto21(Richiesta53 richiesta53, TitoloSostituendo titoloSostituendo, String codiceTitoloSostituto, ParametriProdotto ppTitoloSostituto) throws RiskEngineException {
		super(richiesta53, titoloSostituendo, codiceTitoloSostituto, ppTitoloSostituto);

		if (ppTitoloSostituto != null) {
			this.codiceRischioTitoloSostituto = GestoreTitoli21.getInstance().getIsin(ppTitoloSostituto);
		}
	}
			
	public void init() throws RiskEngineException {
		
		int i = codiceTitoloSostituto.indexOf(new SaldoSuitability().getSeparatore());
		String cc = codiceTitoloSostituto.substring(0, i);
		ParametriCatalogoSuitabilityI ps = GestoreSuitability.getInstance().getParametroCatalogo(cc);
		// A code absent from the suitability catalogue ends evaluation without setting any
		// compatibility flag.
		if(ps == null){
			LOGGER.debug("Attenzione: titolo " + codiceTitoloSostituto + " non presente nel catalogo suitability con codice: " + cc);
			return;
		}
			
		// Both the complexity check and the knowledge check must pass.
		this.setComplessitaCommercialeCompatibile(new CheckComplessita21().isComplessitaOK(richiesta53, ps) && new CheckConoscenza21().isConoscenzaOK(richiesta53, ps));	
		if(this.isComplessitaCommercialeCompatibile() == false){
			LOGGER.debug(codiceTitoloSostituto +" non compatibile per complessita'");
			return;
		}
					
		Titolo titolo = GestoreRischio.getInstance().getTitolo(codiceRischioTitoloSostituto);
		titolo.calcolaTutteMisureRischio(richiesta53.getParametriCalcolo());
		// If no measures are available, rischioMercato keeps its previous value and is still
		// compared against the limit below.
		if(titolo.getMisure() != null){
			this.rischioMercato = titolo.getMisure().getVarp();
			this.setScostamentoDaRischioMercatoTitoloSostituendo(Math.abs(getRischioMercato() - titoloSostituendo.getRischioMercato()));
		}
		
		if (this.getRischioMercato() <= titoloSostituendo.getRischioMercato() * PPEVariablesI.COEFF_RM_PROD_SOST.doubleValue()) {						
			this.rischioMercatoCompatibileConTitoloSotituendo=true;
		} else {
			LOGGER.debug(codiceTitoloSostituto +" non compatibile per rischio mercato");
			LOGGER.debug("Rischio mercato sostituendo " + codiceTitoloSostituendo + ": " + titoloSostituendo.getRischioMercato());
			LOGGER.debug("Rischio mercato sostituto " + codiceTitoloSostituto + ": " + rischioMercato);
			return;
		}
		
		SaldoIsr saldo = new SaldoIsr();
		saldo.setTitoloIsr(GestoreIsr.getInstance().getTitoloIsr(codiceRischioTitoloSostituto));		
		// Unit exposure, as only the percentage measure is read; the factor 100 turns 0.025 into
		// 2.5.
		saldo.setValoreEsp(1);
		saldo.calcolaMisureIsr(richiesta53.getParametriCalcolo());
		if (saldo.getMisureIsrSaldo() != null ) {
			this.rischioCredito = saldo.getMisureIsrSaldo().getUl1y_perc() * 100.0;
			this.setScostamentoDaRischioCreditoTitoloSostituendo(Math.abs(getRischioCredito() - titoloSostituendo.getRischioCredito()));
		}
						
		// Limit is the replaced product's credit risk times the coefficient: with 2.0 and 1.2, any
		// value up to 2.4 passes.
		if (this.getRischioCredito() <= titoloSostituendo.getRischioCredito() * PPEVariablesI.COEFF_RC_PROD_SOST.doubleValue()) {
			this.setRischioCreditoCompatibileConTitoloSotituendo(true);
		} else {
			LOGGER.debug(codiceTitoloSostituto +" non compatibile per rischio credito");
			LOGGER.debug("Rischio credito sostituendo " + codiceTitoloSostituendo + ": " + titoloSostituendo.getRischioCredito());
			LOGGER.debug("Rischio credito sostituto " + codiceTitoloSostituto + ": " + rischioCredito);
			return;
		}

		// The cast requires the configured singleton to be GestoreProdottiSostitutivi21; the
		// bucket is computed from the replaced holding's countervalue and delta.
		this.setBucketControlloLiquidabilita( ((GestoreProdottiSostitutivi21)GestoreProdottiSostitutiviAbstract.getInstance()).calcolaBucketControlloLiquidabilita(richiesta53, parametriProdotto, titoloSostituendo.getTitoloInEssereSostitutivi().getCtv(), titoloSostituendo.getTitoloInEssereSostitutivi().getCtvDelta(), 0.0) );				
		if (this.getBucketControlloLiquidabilita() <= titoloSostituendo.getBucketControlloLiquidabilita()) {
			this.setBucketControlloLiquidabilitaCompatibileConTitoloSotituendo(true);
		} else {
			LOGGER.debug(codiceTitoloSostituto +" non compatibile per liquidabilita'");
			LOGGER.debug("Bucket sostituendo " + codiceTitoloSostituendo + ": " + titoloSostituendo.getBucketControlloLiquidabilita());
			LOGGER.debug("Bucket sostituto " + codiceTitoloSostituto + ": " + getBucketControlloLiquidabilita());
			return;
		}
		
		// The same risk code, ignoring case, means the candidate is the replaced product itself,
		// so it is dropped.
		if (codiceRischioTitoloSostituendo!=null && codiceRischioTitoloSostituto!=null && codiceRischioTitoloSostituendo.equalsIgnoreCase(codiceRischioTitoloSostituto)) {
			titoloSostitutoDiversoDaSostituendo=false;
			return;
		}
		
		determinaCompatibilitaLottiMinimi();		
		if(this.isLottiMinimiCompatibiliConTitoloSostituendo() == false){
			LOGGER.debug(codiceTitoloSostituto +" non compatibile per lotti minimi");
			return;
		}
		
		//in rete?
		determinaCompatibilitaRete();
		if(this.isTitoloCompatibilePerRete() == false){
			LOGGER.debug(codiceTitoloSostituto +" non compatibile per banca rete");
			return;
		}

		//titolo allocabile?
		boolean alloc = parametriProdotto == null ? false : (PAAEngineVariablesI.VALORE_ALLOCABILE.getValue().equalsIgnoreCase(parametriProdotto.getStatus()) || PPEVariablesI.SOST_ALLOC_MAN.booleanValue() && PAAEngineVariablesI.VALORE_ALLOCABILE_MANUALE.getValue().equalsIgnoreCase(parametriProdotto.getStatus()));
		if(alloc == false){
			LOGGER.debug(codiceTitoloSostituto +" non allocabile: " + (parametriProdotto != null ? parametriProdotto.getStatus() : null));
			return;
		}

		//compatibilita' per area bisogni
		int bisognoTitoloSostituto = GestorePortafogliBisogno21.getCodiceBisogno(getParametriProdotto());
		int bisognoTitoloSostituendo = GestorePortafogliBisogno21.getCodiceBisogno(titoloSostituendo.getParametriProdotto());
		compatibileAreaBisogni = bisognoTitoloSostituto == bisognoTitoloSostituendo;
		if(isCompatibileAreaBisogni() == false){
			LOGGER.debug(codiceTitoloSostituto +" non compatibile per area bisogno");
			return;
		}
		
		this.calcolaAderenza(richiesta53, titoloSostituendo, this);
		// Adherence is computed before the priority is assigned; the priority comes from the
		// candidate's LIVELLO_VIEW entry.
		String livello = this.getParametriProdotto().getParametriProdottoMap().get("LIVELLO_VIEW");
		// An equal level gives maximum priority 0. Otherwise the level is parsed, so "3" gives
		// 3.0, and text that is not a number falls back to 100.
		if(titoloSostituendo.getParametriProdotto() != null && livello.equals(titoloSostituendo.getParametriProdotto().getParametriProdottoMap().get("LIVELLO_VIEW")) == true){
			super.setPriorita(PRIORITA_MASSIMA);
		} else {
			try {
				super.setPriorita(Double.parseDouble(livello));
			} catch (NumberFormatException e){
				super.setPriorita(PRIORITA_MINIMA);
			}
		}
		
		// Reached only after every check has passed.
		titoloSostituendo.getListaTitoliSostituti().add(this);
	}
	
	/**
	 * Same rule as in TitoloSostituto18: the candidate is available on the network when parameters
	 * exist for its catalogue code, the bank code, "1" and the service. The flag is only ever set
	 * to true.
	 */
	protected void determinaCompatibilitaRete() {
		String codiceBanca = richiesta53.getParametriMifid().getCodiceBanca();
		String ms = richiesta53.getParametriMifid().getServizio();
		
		GestoreProdottiPPEAbstract gp = GestoreProdottiPPEAbstract.getInstance();
		ParametriProdotto ppBrMds = gp.getParametriProdottoPerPerBrGbMds(codiceTitoloSostituto.substring(0, codiceTitoloSostituto.indexOf(new SaldoSuitability().getSeparatore())), codiceBanca, "1", ms);
			
		if (ppBrMds != null){
			titoloCompatibilePerRete = true;
		}
	}

	public boolean isCompatibileAreaBisogni() {
		return compatibileAreaBisogni;
	}
}
