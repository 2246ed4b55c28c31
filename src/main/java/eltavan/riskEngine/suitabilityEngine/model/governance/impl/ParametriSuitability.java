package eltavan.riskEngine.suitabilityEngine.model.governance.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import eltavan.riskEngine.suitabilityEngine.model.governance.BucketI;
import eltavan.riskEngine.suitabilityEngine.model.governance.ComplessitaTitoloI;
import eltavan.riskEngine.suitabilityEngine.model.governance.ModelloServizioI;
import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriControlloI;
import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriSuitabilityI;
import eltavan.riskEngine.suitabilityEngine.model.governance.ProfiloEsperienzaI;
import eltavan.riskEngine.suitabilityEngine.model.governance.ProfiloTolleranzaI;

/**
 * I parametri di suitability di una banca: profili di tolleranza ed esperienza, orizzonti
 * temporali, modelli di servizio, classi di complessita' e controlli abilitati.
 */
public class ParametriSuitability implements ParametriSuitabilityI {

	private final String codiceBanca;
	private double limiteConcentrazione;
	private final Map<String, ProfiloTolleranzaI> profiliTolleranza = new LinkedHashMap<String, ProfiloTolleranzaI>();
	private final Map<String, ProfiloEsperienzaI> profiliEsperienza = new LinkedHashMap<String, ProfiloEsperienzaI>();
	private final List<BucketI> orizzontiTemporali = new ArrayList<BucketI>();
	private final Map<String, ModelloServizio> modelliServizio = new LinkedHashMap<String, ModelloServizio>();
	private final List<ComplessitaTitoloI> complessita = new ArrayList<ComplessitaTitoloI>();
	private final Map<String, ParametriControlloI> parametriControlli = new LinkedHashMap<String, ParametriControlloI>();

	public ParametriSuitability(String codiceBanca) {
		this.codiceBanca = codiceBanca;
	}

	public String getCodiceBanca() {
		return codiceBanca;
	}

	public ProfiloTolleranzaI getProfiloTolleranza(String rischio) {
		return profiliTolleranza.get(rischio);
	}

	/** Una nuova lista dei profili, che il chiamante puo' ordinare. */
	public List<ProfiloTolleranzaI> getProfiliTolleranza() {
		return new ArrayList<ProfiloTolleranzaI>(profiliTolleranza.values());
	}

	public void addProfiloTolleranza(String rischio, ProfiloTolleranzaI profilo) {
		profiliTolleranza.put(rischio, profilo);
	}

	public ProfiloEsperienzaI getProfiloEsperienza(String espCon) {
		return profiliEsperienza.get(espCon);
	}

	public void addProfiloEsperienza(String espCon, ProfiloEsperienzaI profilo) {
		profiliEsperienza.put(espCon, profilo);
	}

	/** Gli orizzonti nell'ordine di caricamento (dal piu' breve). */
	public List<BucketI> getOrizzontiTemporali() {
		return orizzontiTemporali;
	}

	/** Il modello di servizio, null se non configurato. */
	public ModelloServizioI getModelloServizio(String modelloServizio) {
		return modelliServizio.get(modelloServizio);
	}

	public void addModelloServizio(ModelloServizio modello) {
		modelliServizio.put(modello.getCodice(), modello);
	}

	/** Il costo massimo annuo del modello di servizio, 0 se non configurato. */
	public double getCostoMassimoAnnuo(String modelloServizio) {
		ModelloServizio m = modelliServizio.get(modelloServizio);
		return m == null ? 0d : m.getCostoMassimoAnnuo();
	}

	public Collection<ComplessitaTitoloI> getComplessita() {
		return complessita;
	}

	/** I parametri del controllo con il codice dato, null se il controllo non e' configurato. */
	public ParametriControlloI getParametroControllo(String codiceControllo) {
		return parametriControlli.get(codiceControllo);
	}

	public void addParametroControllo(ParametriControlloI parametri) {
		parametriControlli.put(parametri.getCodice(), parametri);
	}

	/** I controlli nell'ordine di esecuzione. */
	public List<ParametriControlloI> getParametriControlli() {
		return new ArrayList<ParametriControlloI>(parametriControlli.values());
	}

	public double getLimiteConcentrazione() {
		return limiteConcentrazione;
	}

	public void setLimiteConcentrazione(double limiteConcentrazione) {
		this.limiteConcentrazione = limiteConcentrazione;
	}
}
