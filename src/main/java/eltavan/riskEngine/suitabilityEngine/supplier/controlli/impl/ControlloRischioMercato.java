package eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.BucketI;
import eltavan.riskEngine.suitabilityEngine.model.governance.ProfiloTolleranzaI;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.ControlloSuitabilityAbstract;

/**
 * Controllo di rischio mercato (RMMIGL e varianti): VaR del portafoglio non oltre la soglia VaR
 * del profilo per il bucket dell'orizzonte prevalente.
 */
public class ControlloRischioMercato extends ControlloSuitabilityAbstract {

	public ControlloRischioMercato(String codice) {
		super(codice);
	}

	protected double misura(RichiestaSuitability richiesta, PtfIsr ptf) {
		calcolaMisure(richiesta, ptf);
		return ptf.getMisure().getVarp();
	}

	protected double soglia(RichiestaSuitability richiesta) {
		return getSogliaRischioMercato(richiesta);
	}

	/** Soglia VaR del profilo per il bucket dell'hp prevalente (senza bucket: soglia VaR generica). */
	public double getSogliaRischioMercato(RichiestaSuitability richiesta) {
		ProfiloTolleranzaI profilo = getProfilo(richiesta);
		Double hp = richiesta.getParametriMifid().getHpPrevalente();
		BucketI bucket = hp == null ? null : GestoreSuitability.getInstance().getBucketPerHPPrevalente(hp);
		return bucket == null ? profilo.getSogliaVar() : profilo.getSogliaVarPerHP(bucket);
	}
}
