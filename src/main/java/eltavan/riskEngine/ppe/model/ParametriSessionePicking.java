/*
 * Holds session-wide picking parameters: titles lists, service models, bank networks and adherence
 * bands, plus an adherence threshold, time-horizon weights and costs, and credit, liquidity and
 * market risk thresholds. initParametriPPE fills the numeric values from a Richiesta51, first the
 * adherence threshold through the overridable determinaSogliaAderenza, then the horizons, then the
 * risk thresholds. getAllStrategie walks models and clusters to collect strategies.
 */
package eltavan.riskEngine.ppe.model;

import it.eltavan.paaengine.logic.Util;
import it.eltavan.paaengine.pickingEngine.model.ParametriType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.supplier.ClientePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.suitabilityEngine.model.HPBucket;
import eltavan.utility.RiskEngineException;

public class ParametriSessionePicking implements ParametriType{
	private static final Logger LOGGER = Logger.getLogger(ParametriSessionePicking.class);

	private Collection<ListaTitoli> listeTitoli = new ArrayList<ListaTitoli>();
	private Collection<ModelloServizio> modelliServizio = new ArrayList<ModelloServizio>();
	private Collection<BancaRete> bancheReti = new ArrayList<BancaRete>();
	private Collection<FasciaAderenza> fasceAderenza = new ArrayList<FasciaAderenza>();
	private String algoritmoPicking;
	
	/**
	 * Starts at the configured minimum adherence and keeps it until initParametriPPE calls
	 * determinaSogliaAderenza.
	 */
	protected double aderenza = PPEVariablesI.MIN_ADERENZA.doubleValue();

	protected double[] orizzontiTemporali;

	protected double[] costiOrizzontiTemporali;

	protected double rischioCredito;

	protected double rischioCreditoDelta;

	protected double rischioLiquidita;

	protected double rischioMercato;

	
	public void setOrizzontiTemporali(double[] orizzontiTemporali) {
		this.orizzontiTemporali = orizzontiTemporali;
	}

	
	public void setRischioLiquidita(double rischioLiquidita) {
		this.rischioLiquidita = rischioLiquidita;
	}

	public double getAderenza() {
		return aderenza;
	}

	public void setAderenza(double aderenza) {
		this.aderenza = aderenza;
	}

	public String getAlgoritmoPicking() {
		return algoritmoPicking;
	}

	public void setAlgoritmoPicking(String algoritmoPicking) {
		this.algoritmoPicking = algoritmoPicking;
	}

	public double[] getOrizzontiTemporali() {
		return orizzontiTemporali;
	}


	public double getRischioCreditoDelta() {
		return rischioCreditoDelta;
	}

	public double getRischioCredito() {
		return rischioCredito;
	}

	public double getRischioLiquidita() {
		return rischioLiquidita;
	}

	public double getRischioMercato() {
		return rischioMercato;
	}

	public void setRischioMercato(double value) {
		rischioMercato = value;
	}

	
	public void setRischioCreditoDelta(double value) {
		rischioCreditoDelta = value;
	}

	
	public void setRischioCredito(double value) {
		rischioCredito= value;
	}


	public double[] getCostiOrizzontiTemporali() {
		return costiOrizzontiTemporali;
	}
	



	public void initParametriPPE(Richiesta51 richiesta51) throws RiskEngineException{

		// Runs first; subclasses can override this step to derive the threshold differently.
		determinaSogliaAderenza(richiesta51);

		Iterator<HPBucket> iter = richiesta51.getParametriMifid().getHpBucketList().iterator();
		while (iter.hasNext()) {
			HPBucket hpBucket = iter.next();

			String codiceBucket = hpBucket.getCodice();
			double percentuale = hpBucket.getPerc();

			try {
				// Bucket codes are 1-based positions, so code "3" writes index 2; a non-numeric
				// code is logged and skipped, and nothing is written unless the array already
				// exists.
				int posizione = Integer.parseInt(codiceBucket);
				int indice = posizione - 1;

				if (orizzontiTemporali != null) {
					orizzontiTemporali[indice] = percentuale;
				}
			} catch (NumberFormatException e) {
				LOGGER.error(e);
			}
		}

		this.orizzontiTemporali = GestorePPEUtils.settaOrizzontiTemporali(richiesta51);
		if(orizzontiTemporali.length>0)
			costiOrizzontiTemporali = new double[orizzontiTemporali.length];

		costiOrizzontiTemporali = new double[]{0d, 0d, 0d, 0d, 0d};

		// Client thresholds arrive as percentages and are kept as fractions, e.g. 25 becomes 0.25.
		rischioLiquidita = ClientePPEUtils.getSogliaLiqPerCliente(richiesta51) / 100d;

		rischioCredito = ClientePPEUtils.getSogliaRCPerCliente(richiesta51) / 100d;

		// Every <, > or == comparison with NaN is false, so checks against this value fail until
		// setRischioCreditoDelta gives one.
		rischioCreditoDelta = Double.NaN;

		// When Util.isCliente6() is true the market threshold is the plain fraction; otherwise it
		// is also scaled by VALORE_NORMALIZZATORE_CVAR, e.g. 5 gives 0.05 times the normaliser.
		rischioMercato = (Util.isCliente6() ? ClientePPEUtils.getSogliaRMPerCliente(richiesta51) / 100d : 
			ClientePPEUtils.getSogliaRMPerCliente(richiesta51) / 100d * PPEVariablesI.VALORE_NORMALIZZATORE_CVAR.doubleValue());


	}

	/**
	 * With MIGLIORATIVA_ADERENZA_CON_PTF_OLD_ATTIVA off, the threshold depends only on the MiFID
	 * service; with it on, it is derived from the whole request.
	 */
	protected void determinaSogliaAderenza(Richiesta51 richiesta51) throws RiskEngineException {
		aderenza = !PPEVariablesI.MIGLIORATIVA_ADERENZA_CON_PTF_OLD_ATTIVA.booleanValue() ?
				GestorePPEUtils.getSogliaAderenza(richiesta51.getParametriMifid().getServizio()) :
					GestorePPEUtils.getSogliaAderenzaMigliorativaAderenzaPtfOldAttiva(richiesta51);
	}


	public Collection<ListaTitoli> getListeTitoli() {
		return listeTitoli;
	}
	/**
	 * These setters store the passed collection itself, so later changes to it are visible here.
	 */
	public void setListeTitoli(Collection<ListaTitoli> listeTitoli) {
		this.listeTitoli = listeTitoli;
	}

	public Collection<ModelloServizio> getModelliServizio() {
		return modelliServizio;
	}
	public void setModelliServizio(Collection<ModelloServizio> modelliServizio) {
		this.modelliServizio = modelliServizio;
	}

	public Collection<BancaRete> getBancheReti() {
		return bancheReti;
	}
	public void setBancheReti (Collection<BancaRete> bancheReti) {
		this.bancheReti = bancheReti;
	}

	/**
	 * Flattens the strategies of every cluster of every model in iteration order; a strategy held
	 * by two clusters appears twice, and no models give an empty list.
	 */
	public List<Strategia> getAllStrategie() {
		List<Strategia> strategie = new ArrayList<Strategia>();
		for (ModelloServizio m : this.getModelliServizio()) {
			for (Cluster c : m.getClusters()) {
				for(Strategia s : c.getStrategie()) {
					strategie.add(s);
				}
			}
		}
		return strategie;
	}
	
	public Collection<FasciaAderenza> getFasceAderenza(){
		return fasceAderenza;
	}
	
	public void setFasceAderenza(Collection<FasciaAderenza> fasceAderenza){
		this.fasceAderenza = fasceAderenza;
	}
}
