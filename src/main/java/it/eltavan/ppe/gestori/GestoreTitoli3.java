/*
 * Provides a title-manager variant whose real work is converting between product parameters and
 * code strings. getCodiceProdottoFromParametri builds a complete code from a product key.
 * getParametriProdottoFromValore goes the other way: it parses a complete code into a key through
 * the GestoreProdottiPPEAbstract singleton and looks up the matching ParametriProdotto. The
 * catalogue code is the key's internal code alone. The remaining overrides do nothing or return
 * fixed values (false, 0 or null), so the shared flow leaves requests and lists unchanged.
 */
package it.eltavan.ppe.gestori;

import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.model.impl.ParametriProdottoKey;
import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;

import java.util.List;

import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.configurazione.Parameters;
import eltavan.riskEngine.ppe.model.ParametriSessionePicking;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.utility.RiskEngineException;

public class GestoreTitoli3 extends GestoreTitoliAbstract implements Parameters, PPEVariablesI {

	/**
	 * The catalogue code in this variant is the internal code only; the ISIN is not part of it.
	 */
	protected String getCodiceCatalogoFromParametriProdotto(ParametriProdottoKey ppk) {
		return ppk.getCodiceInterno();
	}
	
	@Override
	public String getCodiceProdottoFromParametri(ParametriProdotto pp){
		// Uses only the key held by pp, so two parameter objects with equal keys give the same
		// complete code.
		return getCodiceCompletoFromParametriProdotto(pp.getId());
	}
	
	/**
	 * Joins the internal code and the ISIN, then appends six more separators, giving seven
	 * separators in all with empty fields after the ISIN. For internal code A and ISIN B the
	 * result is A, separator, B, then six separators. A null internal code or ISIN would appear as
	 * the text null, because of Java string concatenation.
	 */
	protected String getCodiceCompletoFromParametriProdotto(ParametriProdottoKey ppk) {
		return ppk.getCodiceInterno() + SEPARATORE_TITOLI.getValue() + ppk.getCodiceIsin() + SEPARATORE_TITOLI.getValue() +
			""+SEPARATORE_TITOLI.getValue()+""+SEPARATORE_TITOLI.getValue()
			+""+SEPARATORE_TITOLI.getValue()+""+SEPARATORE_TITOLI.getValue()
			+""+SEPARATORE_TITOLI.getValue();
	}
	
	@Override
	public ParametriProdotto getParametriProdottoFromValore(String codiceCompleto){
		GestoreProdottiPPEAbstract gpPPE = GestoreProdottiPPEAbstract.getInstance();
		// The key is rebuilt from the complete code by the same singleton that then performs the
		// lookup. What an unknown or malformed code produces is decided by
		// GestoreProdottiPPEAbstract.
		ParametriProdottoKey ppk = gpPPE.createParametriProdottoKeyByCodiceCompleto(codiceCompleto);
		return gpPPE.getParametriProdotto(ppk);
	}
	
	/**
	 * Has no effect on the request, the session parameters or the list.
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
	 * Answers false for any balance, and the overload below answers false for any complete code.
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
	 * Returns null rather than a list, so callers that use the result need a null check.
	 */
	@Override
	public List<? extends TitoloType> etap(Richiesta51 richiesta51,List<? extends TitoloType> listaTitoli) throws RiskEngineException {
		return null;
	}

	@Override
	public void lte(Richiesta51 richiesta51) {
	}

	/**
	 * These per-code lookups return 0, null and 0 for every code.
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
	 * Leaves the request and the list unchanged and never throws.
	 */
	@Override
	public void llt(Richiesta51 richiesta51,List<? extends TitoloType> listaTitoli) throws RiskEngineException {
		
	}

}
