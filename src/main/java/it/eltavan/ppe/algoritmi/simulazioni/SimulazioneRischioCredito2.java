/*
 * Computes, for each selectable security in the request's domain list, a maximum investable amount
 * under the credit-risk check. The amount is either the free investable amount times a fixed
 * margin, or 0. A security qualifies only when it is not excluded, its minimum lot fits within the
 * additional investable amount, and its catalog el1y does not exceed the threshold for the
 * request's bank network and MiFID risk profile. Each result is rounded to minimum lots and keyed
 * by security code.
 */
package it.eltavan.ppe.algoritmi.simulazioni;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.EmittenteISR;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabileI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo2;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.utility.RiskEngineException;

/**
 * Simulazione per il controllo di rischio credito
 */
public class SimulazioneRischioCredito2 extends SimulazioneRichioCreditoAbstract implements SimulazioneI {

	private static final Logger logger = Logger.getLogger(SimulazioneRischioCredito2.class);

	/**
	 * These maps start empty. Setters replace the instance and getters return it directly, so
	 * callers share the same map object.
	 */
	private Map<String, List<String>> emittenti2TitoliGlobaleMap = new HashMap<String, List<String>>();
	private Map<String, String> titoli2EmittentiGlobaleMap = new HashMap<String, String>();
	private Map<String, Map<String, List<String>>> ptfTest2EmittentiTitoliMap = new HashMap<String, Map<String, List<String>>>();
	private Map<String, EmittenteISR[]> emittentiPerPtfMap = new HashMap<String, EmittenteISR[]>();

	private int esito = -1;

	public static final String codice = "SIM_RISCHIO_CRT_2";

	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException {

		Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap= new HashMap<String, TitoloMassimoAllocabile>();

		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();		
		// esito becomes 2 at the start of every run, replacing the initial -1 whatever the loop
		// then does.
		setEsito(2);

		GestoreSuitability gs = GestoreSuitability.getInstance();
		double soglia = getSogliaRischioCredito(richiesta54);
		double importoInvestibileLibero = richiesta54.getImportoInvestibileLibero();

		for (TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio()) {
			TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile)tit).cloneMe();
			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
			// Securities without selectable info are skipped and left out of the result map.
			if(infoTitoloSelezionabile==null)continue;
			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
			String codiceCatalogo = infoTitoloSelezionabile.getCodiceCatalogo();

			double ctvMaxTitolo = 0d;

			if (richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto)){
				titolo.setCtvMassimo(ctvMaxTitolo);
			} else {
				double lottoMinimo = infoTitoloSelezionabile.getLottoMinimoPerSimulazioni();
				// When the minimum lot exceeds the additional investable amount, the maximum stays
				// 0 and the catalog is never consulted.
				if(lottoMinimo <= richiesta54.getImportoInvestibileAggiuntivo()) {
					// The catalog parameter for this catalog code must be a ParametriCatalogo2 for
					// the cast to succeed.
					ParametriCatalogo2 parametroCatalogo = (ParametriCatalogo2) gs.getParametroCatalogo(codiceCatalogo);
					double el1y = parametroCatalogo.getEl1y_se();
					// Equality passes: an el1y equal to the threshold still allows the full free
					// amount.
					if(el1y <= soglia){
						ctvMaxTitolo = importoInvestibileLibero;
					}
				}
			}

			// The margin is applied to every security, so 0 stays 0. For a qualifying security
			// with a free amount of 10000, the margin times 10000 is what gets rounded to lots.
			ctvMaxTitolo = PPEVariablesI.MARGINE_MAX_INVESTIBILE_RISCHIO_CREDITO.doubleValue() * ctvMaxTitolo;

			double ctvMaxTitoloArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);
			double ctvMantengoPerRisposta = 0d;

			titolo.setCtvMassimo(ctvMantengoPerRisposta + ctvMaxTitoloArrotondato);
			logger.debug(codice +" " + titolo.getCodice() + " ctvMassimo: " + titolo.getCtvMassimo()); 
			titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);
		} 	

		return titoloMassimoAllocabileMap;
	}

	/**
	 * Protected so a subclass can supply a different threshold. The value is the SogliaRC of the
	 * tolerance profile for the request's MiFID risk, taken from the parameters of its bank
	 * network.
	 */
	protected double getSogliaRischioCredito(Richiesta54 richiesta54) {
		return GestoreSuitability.getInstance().getParametri(richiesta54.getParametriPicking().getBancaRete()).getProfiloTolleranza(richiesta54.getParametriMifid().getRischio()).getSogliaRC();
	}

	public String getCodice() {
		return codice;
	}

	public Map<String, List<String>> getEmittenti2TitoliGlobaleMap() {
		return emittenti2TitoliGlobaleMap;
	}

	public void setEmittenti2TitoliGlobaleMap(Map<String, List<String>> emittenti2TitoliGlobaleMap) {
		this.emittenti2TitoliGlobaleMap = emittenti2TitoliGlobaleMap;
	}

	public void setTitoli2EmittentiGlobaleMap(Map<String, String> titoli2EmittentiGlobaleMap) {
		this.titoli2EmittentiGlobaleMap = titoli2EmittentiGlobaleMap;
	}
	public Map<String, String> getTitoli2EmittentiGlobaleMap() {
		return titoli2EmittentiGlobaleMap;
	}

	public void setPtfTest2EmittentiTitoliMap(Map<String, Map<String, List<String>>> ptfTest2EmittentiTitoliMap) {
		this.ptfTest2EmittentiTitoliMap = ptfTest2EmittentiTitoliMap;
	}

	public Map<String, Map<String, List<String>>> getPtfTest2EmittentiTitoliMap() {
		return ptfTest2EmittentiTitoliMap;
	}

	public void setEmittentiPerPtfMap(Map<String, EmittenteISR[]> emittentiPerPtfMap) {
		this.emittentiPerPtfMap = emittentiPerPtfMap;
	}

	public Map<String, EmittenteISR[]> getEmittentiPerPtfMap() {
		return emittentiPerPtfMap;
	}

	public void setEsito(int esito) {
		this.esito = esito;
	}

	public int getEsito() {
		return this.esito;
	}

}
