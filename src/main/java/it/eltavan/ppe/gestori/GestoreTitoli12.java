/*
 * Supplies a title-manager variant in which only getVR computes anything. It turns a code into an
 * ISIN through the GestoreTitoli singleton, fetches that title from the GestoreRischio singleton,
 * and hands the title with the amount and quantity to the inherited getValoreRichiesta. Every
 * other override either does nothing or returns a fixed value (false, 0 or null). The shared
 * picking flow therefore passes through this manager without any change to requests, lists or
 * titles.
 */
package it.eltavan.ppe.gestori;

import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;

import java.util.List;

import org.apache.log4j.Logger;

import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.configurazione.Parameters;
import eltavan.riskEngine.ppe.model.ParametriSessionePicking;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.rischio.supplier.GestoreRischio;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.utility.RiskEngineException;

public class GestoreTitoli12 extends GestoreTitoliAbstract implements Parameters,PPEVariablesI{
	private static final Logger logger = Logger.getLogger(GestoreTitoli12.class);
	
	/**
	 * Both singletons must be initialised before the call. The ISIN found for codice is the key
	 * passed to GestoreRischio, and ctv and qta are forwarded as they are.
	 */
	@Override
	public double getVR(String codice, double ctv, double qta) {
		return getValoreRichiesta(GestoreRischio.getInstance().getTitolo(GestoreTitoli.getInstance().getIsin(codice)),ctv,qta) ;
	}

	/**
	 * Leaves the request, the session parameters and listaTitoliPPE unchanged.
	 */
	@Override
	public void ldp(Richiesta51 richiesta51,ParametriSessionePicking parametriPPE,
			List<TitoloPPE> listaTitoliPPE) {
	}

	@Override
	public void ldpvs(Richiesta51 richiesta51,ParametriSessionePicking parametriPPE,
			List<TitoloPPE> listaTitoliPPE) throws RiskEngineException {
		
	}

	@Override
	public void ldpvr(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli)
			throws RiskEngineException {
		
	}

	@Override
	public void ldppe(Richiesta51 richiesta51,List<TitoloPPE> listaTitoliPPE)
			throws RiskEngineException {
	}

	@Override
	public void etlmigecl(List<? extends TitoloType> listaTitoli) {
		// DO NOTHING
	}

	@Override
	public void etcnc(List<? extends TitoloType> listaTitoli) {
		// DO NOTHING
		
	}

	@Override
	public void etdtpz(List<? extends TitoloType> listaTitoli) {
		//DO NOTHING
		
	}

	@Override
	public void etvnsaMinMax(List<? extends TitoloType> listaTitoli) {
		//DO NOTHING
		
	}

	@Override
	public void etnslmis(List<? extends TitoloType> listaTitoli) {
		//DO NOTHING
		
	}

	@Override
	public void egnc(List<? extends TitoloType> listaTitoli) {
		//DO NOTHING
		
	}

	@Override
	public void etpmm(List<? extends TitoloType> listaTitoli) {
		//DO NOTHING
		
	}

	@Override
	public void etpmc(List<? extends TitoloType> listaTitoli) {
		// DO NOTHING
		
	}

	@Override
	public void etpmco(List<? extends TitoloType> listaTitoli) {
		// DO NOTHING
		
	}

	@Override
	public void etncbr(Richiesta51 richiesta51,List<? extends TitoloType> listaTitoli) {
		// DO NOTHING
		
	}

	@Override
	public void umintrlm() {
		// DO NOTHING
		
	}

	/**
	 * Answers false for every balance, and the String overload below answers false for every code.
	 */
	@Override
	public boolean isTinCat(SaldoSuitability saldo) {
		return false;
	}

	@Override
	public boolean isTinCat(String codiceCompleto) {
		return false;
	}

	/**
	 * Returns null instead of a list, so a caller that iterates the result must check for null
	 * first.
	 */
	@Override
	public List<? extends TitoloType> etap(Richiesta51 richiesta51,List<? extends TitoloType> listaTitoli) throws RiskEngineException {
		return null;
	}

	@Override
	public void lte(Richiesta51 richiesta51) {
	}

	/**
	 * The three per-code lookups give 0, null and 0 whatever code is passed.
	 */
	@Override
	public double llminI(String codice) {
		return 0;
	}

	@Override
	public String lmlMin(String codice) {
		return null;
	}

	@Override
	public double llminS(String codice) {
		return 0;
	}

	/**
	 * Does nothing, like the loaders above: it neither reads its arguments nor throws.
	 */
	@Override
	public void llt(Richiesta51 richiesta51,List<? extends TitoloType> listaTitoli) throws RiskEngineException {
		
	}

}
