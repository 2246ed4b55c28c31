/*
 * Computes the per-security maximum allocable amount for the TMD check of a Richiesta54 request
 * and returns clones keyed by security code, with ctvMassimo set after minimum-lot adjustment.
 * Securities without selectable info are skipped, and excluded or blacklisted ones get 0. The
 * standard path caps the free amount bucket by bucket against the horizon percentages and the
 * selected portfolio. The improving path, when TMDMIGL_14 enables it, grants the whole free amount
 * or nothing depending on the security's bucket. The esito field records which path ran.
 */
package it.eltavan.ppe.algoritmi.simulazioni;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.ppe.model.InfoCritiche;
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

public class SimulazioneTMD14 extends SupplierSuitability implements SimulazioneI {

	private static final Logger logger = Logger.getLogger(SimulazioneTMD14.class);

	/**
	 * -1 before any run, and 2 after a run where no security reached either path. It is 0 once any
	 * security took the standard path, and 1 if only improving ones did.
	 */
	private int esito = -1;

	public static final String codice = "SIM_TMD_14";

	@Override
	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException {

		Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();

		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();

		ParametriSuitability parametriSuitability = (ParametriSuitability) GestoreSuitability.getInstance().getParametri(
				richiesta54.getParametriPicking().getBancaRete());
		boolean migliorativaAbilitata = parametriSuitability.getParametroControllo("TMDMIGL_14")
				.isMigliorativoAbilitato();

		setEsito(2);

		for (TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio()) {

			TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile) tit).cloneMe();

			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap()
					.get(titolo.getCodice());

			if (infoTitoloSelezionabile == null)
				continue;

			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();

			InfoCritiche ic = infoTitoloSelezionabile.getInfoCritiche();
			// A missing InfoCritiche counts as blacklisted.
			boolean blkLst = ic == null || ic.isTitoloInBlackList();

			// Stays 0 for excluded or blacklisted securities, for improving ones when TMDMIGL_14
			// is disabled, and for improving ones whose bucket is past the threshold.
			double ctvMaxTitolo = 0;

			if (!richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto) && !blkLst) {

				// Computed for every eligible security, whichever path follows.
				double[] valoriOrizzontiTemporali = GestorePPEUtils.settaPercentualiOrizzontiTemporali(richiesta54);

				int indiceOrizzonteTemporaleTitoloPerSimulazione = infoTitoloSelezionabile
						.getIndiceOrizzonteTemporalePerSimulazione();

				logger.debug("indice Orizzonte Temporale Titolo Per Simulazione TMD: " + codiceCompleto + ": "
						+ indiceOrizzonteTemporaleTitoloPerSimulazione);

				/* Controlli per calcolo importo Investibile */

				boolean migliorativa = infoTitoloSelezionabile.isMigliorativoControlloSuitabilityTMDPerPtfTest();

				double importoInvestibileLibero = richiesta54.getImportoInvestibileLibero();
				double importoInvestibile = richiesta54.getParametriPicking().getImportoInvestibile();

				if (!migliorativa) {
					setEsito(0);

					// Bucket 0 sets the free amount. Each later bucket up to the security's own
					// whose cumulative share is below the total lowers it to the room left, within
					// 0 and the free amount. The room is cumulative share times importoInvestibile
					// minus selected holdings in that bucket or later. E.g. shares 0.2, 0.3, 0.5,
					// importoInvestibile 1000, free 400, 300 held: result 200.
					for (int i = 0; i < Math.min(indiceOrizzonteTemporaleTitoloPerSimulazione + 1,
							valoriOrizzontiTemporali.length); i++) {

						double cumulataPerBucket = calcolaCumulataPerBucket(i, valoriOrizzontiTemporali);
						double sommaPercOT = calcolaSommaPercOT(valoriOrizzontiTemporali);

						if (cumulataPerBucket < sommaPercOT && i > 0) {

							double cumulataPtfSelezionatoPerBucket = calcolaCumulataPtfSelezionatoPerBucket(
									richiesta54, i);

							logger.debug("cumulataPtfSelezionatoPerBucket: bucket: " + i + " " + "cumulata: "
									+ cumulataPtfSelezionatoPerBucket);

							ctvMaxTitolo = Math.min(ctvMaxTitolo,
									Math.min(Math.max(cumulataPerBucket * importoInvestibile
											- cumulataPtfSelezionatoPerBucket,0), importoInvestibileLibero));

						} else {
							ctvMaxTitolo = importoInvestibileLibero;
						}
					}
				} else if (migliorativa && migliorativaAbilitata) {
					// Stays 0 if a standard-path security came earlier in this run, otherwise 1.
					int esito = getEsito() == 0 ? 0 : 1;
					setEsito(esito);
					/* Calcola il bucket in cui la cumulata raggiunge la somma totale dei buckets */
					/* importo libero invariato se bucket titolo <= quel bucket */

					int indiceBucketConCumulataUgualeSommaTotaleBucket = calcolaIndiceBucketConCumulataUgualeSommaTotaleBucket(valoriOrizzontiTemporali);

					// For non-negative horizon values this holds exactly when
					// calcolaCumulataPerBucket for the security's bucket still reaches the total.
					if (indiceOrizzonteTemporaleTitoloPerSimulazione <= indiceBucketConCumulataUgualeSommaTotaleBucket) {
						ctvMaxTitolo = importoInvestibileLibero;
					}
				}
			} else {
				/* Titolo non selezionabile per lista esclusioni o black list */
				titolo.setCtvMassimo(ctvMaxTitolo);
			}

			/* Arrotondamento ai lotti minimi */
			double ctvMaxTitoloArrotondato = infoTitoloSelezionabile
					.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);

			double ctvMantengoPerRisposta = 0;
			// The added term is 0, so ctvMassimo is exactly the lot-adjusted value, replacing the
			// 0 set in the excluded branch.
			titolo.setCtvMassimo(ctvMantengoPerRisposta + ctvMaxTitoloArrotondato);
			logger.debug("SIM_TMD_14 " + titolo.getCodice() + " ctvMassimo: " + titolo.getCtvMassimo());
			// A code repeated in the domain list overwrites the earlier entry.
			titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);

		}

		return titoloMassimoAllocabileMap;
	}

	/**
	 * Sums the ctv of selected holdings whose security's horizon index is indiceBucket or later,
	 * ignoring holdings with no info under their codiceCompleto.
	 */
	private double calcolaCumulataPtfSelezionatoPerBucket( Richiesta54 richiesta54, int indiceBucket) {
		/* valori presi dallo stato attuale del ptf selezionato */
		double cumulata = 0.0;

		for (Object saldoObj : richiesta54.getPtfSelezionato().getSaldi()) {
			SaldoSuitability saldo = (SaldoSuitability) saldoObj;

			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(
					saldo.getCodiceCompleto());
			if (infoTitoloSelezionabile == null)
				continue;

			double ctv = saldo.getCtv();
			if (infoTitoloSelezionabile.getIndiceOrizzonteTemporalePerSimulazione() >= indiceBucket)
				cumulata += ctv;
		}

		return cumulata;
	}

	private double calcolaSommaPercOT(double[] valoriOrizzontiTemporali) {
		double sommaPercOT = 0.0;
		for (int i = 0; i < valoriOrizzontiTemporali.length; i++) {
			sommaPercOT += valoriOrizzontiTemporali[i];
		}
		return sommaPercOT;
	}

	/**
	 * Returns bucket n-p-1 for the first position p where the running sum reaches the total. E.g.
	 * [0.4, 0.6, 0, 0] reaches 1.0 at position 1, giving bucket 2, so buckets 0 to 2 qualify. The
	 * running sum repeats the total's additions in order, so it reaches the total by the last
	 * position. The fallback is hit for an empty array, returning -1, or for NaN sums.
	 */
	private int calcolaIndiceBucketConCumulataUgualeSommaTotaleBucket(double[] valoriOrizzontiTemporali) {
		double sommaPercOT = calcolaSommaPercOT(valoriOrizzontiTemporali);
		double cumulata = 0.0;
		int nBucket = valoriOrizzontiTemporali.length;

		for (int i = 0; i <= nBucket - 1; i++) {
			cumulata += valoriOrizzontiTemporali[i];

			if (cumulata >= sommaPercOT) {
				return nBucket - i - 1;
			}
		}

		return nBucket - 1;
	}

	/**
	 * Bucket b sums array positions 0 to n-b-1, so [0.2, 0.3, 0.5] gives 1.0, 0.5 and 0.2 for
	 * buckets 0, 1 and 2. The second bound keeps a negative b to the whole array.
	 */
	private double calcolaCumulataPerBucket(int indiceBucket, double[] valoriOrizzontiTemporali) {
		double cumulata = 0.0;

		int nBucket = valoriOrizzontiTemporali.length;

		int posizioneBucket = nBucket - indiceBucket - 1;

		for (int i = 0; i <= posizioneBucket && i <= nBucket - 1; i++) {
			cumulata += valoriOrizzontiTemporali[i];
		}

		return cumulata;
	}

	@Override
	public String getCodice() {
		return codice;
	}

	@Override
	public int getEsito() {
		return esito;
	}

	public void setEsito(int esito) {
		this.esito = esito;
	}
}
