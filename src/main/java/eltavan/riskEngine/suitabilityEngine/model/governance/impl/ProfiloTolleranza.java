package eltavan.riskEngine.suitabilityEngine.model.governance.impl;

import java.util.LinkedHashMap;
import java.util.Map;

import eltavan.riskEngine.suitabilityEngine.model.governance.BucketI;
import eltavan.riskEngine.suitabilityEngine.model.governance.ProfiloTolleranzaI;

/**
 * Soglie di un profilo di tolleranza al rischio (percentuali), con le soglie di VaR e di liquidita'
 * per bucket di orizzonte temporale.
 */
public class ProfiloTolleranza implements ProfiloTolleranzaI {

	private int indice;
	private double sogliaVar;
	private double sogliaVarCopertura;
	private double sogliaRC;
	private double sogliaRCSingoloTitolo;
	private double sogliaRCCopertura;
	private double sogliaLiq;
	private double sogliaLiqCopertura;
	private Map<String, Double> soglieVarPerHP = new LinkedHashMap<String, Double>();
	private Map<String, Double> soglieLiqPerHP = new LinkedHashMap<String, Double>();

	public ProfiloTolleranza(int indice) {
		this.indice = indice;
	}

	public double getSogliaVarPerHP(BucketI bucket) {
		Double s = bucket == null ? null : soglieVarPerHP.get(bucket.getCodice());
		return s != null ? s.doubleValue() : sogliaVar;
	}

	public int getIndice() { return indice; }
	public double getSogliaVar() { return sogliaVar; }
	public void setSogliaVar(double v) { sogliaVar = v; }
	/** Quota minima (0-1) dell'importo investibile non in mantengo fuori dal rischio (con sogliaRCCopertura, vale la maggiore). */
	public double getSogliaVarCopertura() { return sogliaVarCopertura; }
	public void setSogliaVarCopertura(double v) { sogliaVarCopertura = v; }
	public double getSogliaRC() { return sogliaRC; }
	public void setSogliaRC(double v) { sogliaRC = v; }
	public double getSogliaRCSingoloTitolo() { return sogliaRCSingoloTitolo; }
	public void setSogliaRCSingoloTitolo(double v) { sogliaRCSingoloTitolo = v; }
	public double getSogliaRCCopertura() { return sogliaRCCopertura; }
	public void setSogliaRCCopertura(double v) { sogliaRCCopertura = v; }
	public double getSogliaLiq() { return sogliaLiq; }
	public void setSogliaLiq(double v) { sogliaLiq = v; }
	/** Soglia di liquidita' della sessione di picking, in percentuale. */
	public double getSogliaLiqCopertura() { return sogliaLiqCopertura; }
	public void setSogliaLiqCopertura(double v) { sogliaLiqCopertura = v; }
	/** Soglie di VaR per codice di bucket. */
	public Map<String, Double> getSoglieVarPerHP() { return soglieVarPerHP; }
	/** Soglie di liquidita' per codice di bucket. */
	public Map<String, Double> getSoglieLiqPerHP() { return soglieLiqPerHP; }
}
