/*
 * Computes, for each title in the request's allocation domain, the highest amount allowed under
 * the horizon check, and returns lot-rounded clones keyed by title code. eseguiSimulazione runs
 * the loop and, for non-improving titles, asks getCtvMax for a cap built from the bucket share
 * helpers and the selected portfolio's holdings. Each run also leaves an outcome in esito, which
 * is read afterwards through getEsito.
 */
package it.eltavan.ppe.algoritmi.simulazioni;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabileI;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.SupplierSuitability;
import eltavan.utility.RiskEngineException;

public class SimulazioneTMD10 extends SupplierSuitability implements SimulazioneI {
	private static final Logger logger = Logger.getLogger(SimulazioneTMD10.class);
	/**
	 * Outcome of the last run. It is reset to 2 at the start, set to 0 when any title takes the
	 * bucket cap, and otherwise set to 1 when an enabled improving title is met. Once set, a 0 is
	 * kept for the rest of the run.
	 */
	private int esito = -1;
	public static final String codice = "SIM_TMD_10";
	@Override
	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException {
		Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();
		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();
		GestoreSuitability gestoreSuitability = GestoreSuitability.getInstance();
		// Read once per run from the COSTIMIGL_10 control of the request's bank network. When it
		// is off, improving titles keep a cap of 0.
		boolean migliorativaAbilitata = ((ParametriSuitability) gestoreSuitability.getParametri(richiesta54.getParametriPicking().getBancaRete())).getParametroControllo("COSTIMIGL_10").isMigliorativoAbilitato();
		setEsito(2);
		for (TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio()) {
			// A clone is changed and returned, so the domain entries stay as they are. Titles
			// without selection info are left out of the result.
			TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile)tit ).cloneMe();
			InfoTitoloSelezionabile infoTitoloSelezionabile=richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
			if (infoTitoloSelezionabile==null) {
				continue;
			}
			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
			double ctvMaxTitolo = 0;
			// For an excluded title, this value is replaced below by the lot rounding of 0.
			if (richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto)) {
				titolo.setCtvMassimo(ctvMaxTitolo);
			} else {
					int indiceOrizzonteTemporaleTitoloPerSimulazione = infoTitoloSelezionabile.getIndiceOrizzonteTemporalePerSimulazione();
					int posBucket = indiceOrizzonteTemporaleTitoloPerSimulazione + 1;
					if (logger.isDebugEnabled()) {
						logger.debug("bucket titolo " + titolo.getCodice() + " " + posBucket);
					}
					boolean migliorativa = infoTitoloSelezionabile.isMigliorativoControlloSuitabilityTMDPerPtfTest();
					double importoInvestibileLibero = richiesta54.getImportoInvestibileLibero();
					double importoInvestibile = richiesta54.getParametriPicking().getImportoInvestibile();
					if (logger.isDebugEnabled()) logger.debug("Migliorativa: " + migliorativa);
					if (!migliorativa) {
						double[] orizzontiTemporali = GestorePPEUtils.settaPercentualiOrizzontiTemporali(richiesta54);
						if (logger.isDebugEnabled()) {
							for (int i = 0; i < orizzontiTemporali.length; i++) {
								logger.debug("perc bucket " + (i + 1) + ": " + orizzontiTemporali[i]);
							}
						}
						setEsito(0);
						ctvMaxTitolo = getCtvMax(richiesta54, infoTitoloSelezionabile, ctvMaxTitolo, indiceOrizzonteTemporaleTitoloPerSimulazione, importoInvestibileLibero, importoInvestibile,
								orizzontiTemporali);
					} else {
						// An enabled improving title gets the whole free amount only at horizon
						// index 0. At any other index its cap stays 0.
						if (migliorativa && migliorativaAbilitata) {
							int esito=getEsito()==0?0:1;
							setEsito(esito);
							if (indiceOrizzonteTemporaleTitoloPerSimulazione == 0) {
								ctvMaxTitolo = importoInvestibileLibero;
							}
						}
					}
			}
			// The cap is rounded to the title's minimum lots before it is stored. If a code
			// repeats, the map keeps the last clone.
			double ctvMaxTitoloArrotondato=infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);
			double ctvMantengoPerRisposta = 0;
			titolo.setCtvMassimo(ctvMantengoPerRisposta + ctvMaxTitoloArrotondato);
			if (logger.isDebugEnabled())
				logger.debug("SIM_TMD_10 " + titolo.getCodice() + " ctvMassimo: " + titolo.getCtvMassimo());
			titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);
		}

		return titoloMassimoAllocabileMap;
	}
	
	/**
	 * Walks buckets from 0 up to the title's index, within the array. Bucket 0, or any bucket
	 * whose cumulative share equals the total, sets the cap to the free amount. Each other bucket
	 * lowers the cap to cumulative share times invested amount minus the selected holdings there,
	 * floored at 0 and capped at the free amount. Example: shares [0.5,0.3,0.2], index 2, invested
	 * 1000, free 400, holdings 500 and 200 give 400, then 800-500=300, then 500-200=300, so 300.
	 * With no buckets, the 0 passed in is returned.
	 */
	private double getCtvMax(Richiesta54 richiesta54, InfoTitoloSelezionabile infoTitoloSelezionabile, double ctvMaxTitolo, int indiceOrizzonteTemporaleTitoloPerSimulazione,
			double importoInvestibileLibero, double importoInvestibile, double[] orizzontiTemporali) {
		for (int i = 0; i < Math.min(indiceOrizzonteTemporaleTitoloPerSimulazione + 1, orizzontiTemporali.length); i++) {
			double cumulataPerBucket = calcolaCumulataPerBucket(i, orizzontiTemporali);
			double sommaPercOT = calcolaSommaPercOT(orizzontiTemporali);
			if (cumulataPerBucket < sommaPercOT && i > 0) {
				double cumulataPtfSelezionatoPerBucket = calcolaCumulataPtfSelezionatoPerBucket(richiesta54, i);
				ctvMaxTitolo = Math.min(ctvMaxTitolo, Math.min(Math.max(cumulataPerBucket * importoInvestibile - cumulataPtfSelezionatoPerBucket ,0),importoInvestibileLibero));
			} else {
				ctvMaxTitolo = importoInvestibileLibero;
			}
		}
		return ctvMaxTitolo;
	}

	/**
	 * Adds the value of each selected balance whose title info, found by full code, has a horizon
	 * index at or above the bucket. Balances without info are skipped.
	 */
	private double calcolaCumulataPtfSelezionatoPerBucket(Richiesta54 richiesta54, int indiceBucket) {
		double cumulata = 0;
		for (Object saldoObj : richiesta54.getPtfSelezionato().getSaldi()) {
			SaldoSuitability saldo = (SaldoSuitability) saldoObj;
			InfoTitoloSelezionabile infoTitoloSelezionabile=
					richiesta54.getInfoTitoliSelezionabiliMap().get(
							saldo.getCodiceCompleto());
			if (infoTitoloSelezionabile==null) {
				continue;
			}
			double ctv=saldo.getCtv();
			if (infoTitoloSelezionabile.getIndiceOrizzonteTemporalePerSimulazione() >= indiceBucket) {
				cumulata += ctv;
			}
		}
		return cumulata;
	}

	private double calcolaSommaPercOT(double[] valoriOrizzontiTemporali) {
		double sommaPercOT = 0;
		for (int i = 0; i < valoriOrizzontiTemporali.length; i++) {
			sommaPercOT += valoriOrizzontiTemporali[i];
		}
		return sommaPercOT;
	}

	/**
	 * Sums the first n - indiceBucket shares. With 4 shares, index 1 adds entries 0 to 2, and an
	 * index of n or more gives 0. The second loop bound stops a negative index from reading past
	 * the end.
	 */
	private double calcolaCumulataPerBucket(int indiceBucket, double[] valoriOrizzontiTemporali) {
		double cumulata = 0;
		int nBucket = valoriOrizzontiTemporali.length;
		int posizioneBucket = nBucket - indiceBucket - 1;
		for (int i = 0; i <= posizioneBucket && i <= nBucket - 1; i++) {
			cumulata += valoriOrizzontiTemporali[i];
		}
		return cumulata;
	}
	/**
	 * @return the codice
	 */
	@Override
	public String getCodice() {
		return codice;
	}

	/**
	 * @return the esito
	 */
	@Override
	public int getEsito() {
		return esito;
	}

	/**
	 * @param esito
	 *            the esito to set
	 */
	public void setEsito(int esito) {
		this.esito = esito;
	}
	
}
