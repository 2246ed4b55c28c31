/*
 * Computes, for each candidate security of a Richiesta54 request, the largest amount still
 * allocable under the TMD horizon check, and returns clones keyed by security code with ctvMassimo
 * set. eseguiSimulazione drops securities with no selectable info and gives 0 to excluded or
 * blacklisted ones. Each remaining security takes one of two paths. The standard path (getCtvMax)
 * caps the free amount bucket by bucket against the horizon percentages and the selected
 * portfolio. The improving path compares cumulative bucket shares of the old portfolio, the
 * selected portfolio and the client's MIFID profile in calcolaPercLibero. Each stored value then
 * passes through the minimum-lot adjustment, and esito records which paths ran.
 */
package it.eltavan.ppe.algoritmi.simulazioni;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.model.InfoCritiche;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabileI;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.BucketI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.SupplierSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloRischioLiquidabilita13;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD13;
import eltavan.utility.RiskEngineException;

public class SimulazioneTMD13 extends SupplierSuitability implements SimulazioneI {

	private static final Logger logger = Logger.getLogger(SimulazioneTMD13.class);

	/**
	 * Outcome of the last run: -1 before any run, and 2 after a run where no security reached
	 * either path. It is 0 once any security takes the standard path, and 1 when only
	 * improving-path securities were processed.
	 */
	private int esito = -1;

	public static final String codice = "SIM_TMD_13";

	@Override
	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException {

		Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();

		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();

		// Parameters come from the picking request's bancaRete, while getPercentualiCumulateMifid
		// looks them up by the MIFID parameters' codiceBanca.
		ParametriSuitability parametriSuitability = (ParametriSuitability) GestoreSuitability.getInstance().getParametri(
				richiesta54.getParametriPicking().getBancaRete());
		boolean migliorativaAbilitata = parametriSuitability.getParametroControllo("TMDMIGL_13")
				.isMigliorativoAbilitato();

		setEsito(2);

		for (TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio()) {

			// The clone, not the request's entry, receives ctvMassimo; entries without
			// InfoTitoloSelezionabile are skipped and missing from the returned map.
			TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile) tit).cloneMe();

			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap()
					.get(titolo.getCodice());

			if (infoTitoloSelezionabile == null)
				continue;

			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();

			InfoCritiche ic = infoTitoloSelezionabile.getInfoCritiche();
			// A missing InfoCritiche counts as blacklisted.
			boolean blkLst = ic == null || ic.isTitoloInBlackList();

			// Stays 0 for excluded or blacklisted securities, and for improving securities when
			// TMDMIGL_13 is disabled.
			double ctvMaxTitolo = 0;

			if (!richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto) && !blkLst) {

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

					double[] valoriOrizzontiTemporali = GestorePPEUtils.settaPercentualiOrizzontiTemporali(richiesta54);
					ctvMaxTitolo = getCtvMax(richiesta54, infoTitoloSelezionabile, ctvMaxTitolo,
							indiceOrizzonteTemporaleTitoloPerSimulazione, importoInvestibileLibero, importoInvestibile,
							valoriOrizzontiTemporali);

				} else if (migliorativa && migliorativaAbilitata) {
					// Keeps 0 if an earlier security in this run took the standard path, otherwise
					// marks the run as improving.
					int esito = getEsito() == 0 ? 0 : 1;
					setEsito(esito);

					double[] cumulateMifid = getPercentualiCumulateMifid(richiesta54);
					double[] cumulateOrig = getPercentualiCumulateOrig(richiesta54);
					double[] cumulateSelezionato = getPercentualiCumulateSelezionato(richiesta54, importoInvestibile);

					double percLibero = calcolaPercLibero(cumulateSelezionato, cumulateOrig, cumulateMifid,
							indiceOrizzonteTemporaleTitoloPerSimulazione);
					// percLibero is a share in [0,1] of the investable amount: e.g. 0.15 of 10000
					// gives 1500, then capped by a free amount of, say, 1200.
					ctvMaxTitolo = Math.min(percLibero * importoInvestibile, importoInvestibileLibero);
					
					logger.debug("calcolo maxinv migliorativa tmd");
					logger.debug("cumulate mifid " + Arrays.toString(cumulateMifid));
					logger.debug("cumulate orig  " + Arrays.toString(cumulateOrig));
					logger.debug("cumulate selez " + Arrays.toString(cumulateSelezionato));
					logger.debug("perc libera: "+percLibero + " ctvMassimo non arrotondato: " + ctvMaxTitolo);
				}
			} else {
				/* Titolo non selezionabile per lista esclusioni o black list */
				titolo.setCtvMassimo(ctvMaxTitolo);
			}

			/* Arrotondamento ai lotti minimi */
			double ctvMaxTitoloArrotondato = infoTitoloSelezionabile
					.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);

			// The added term is 0, so ctvMassimo is exactly the lot-adjusted value, replacing the
			// 0 set in the excluded branch.
			double ctvMantengoPerRisposta = 0;
			titolo.setCtvMassimo(ctvMantengoPerRisposta + ctvMaxTitoloArrotondato);
			logger.debug("SIM_TMD_13 " + titolo.getCodice() + " ctvMassimo: " + titolo.getCtvMassimo());
			// A code repeated in the domain list overwrites the earlier entry.
			titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);

		}

		return titoloMassimoAllocabileMap;
	}

	

	
	/**
	 * Builds, for the old portfolio, the share of total ctv whose residual TMD falls in each
	 * bucket or a later one, cumulating from the last bucket backward, with bucket 0 forced to 1.
	 * Holdings with an out-of-range index are dropped, and a zero total leaves every other bucket
	 * at 0. Example: per-bucket shares 0.1, 0.3, 0.6 give 1, 0.9, 0.6.
	 */
	private double[] getPercentualiCumulateOrig(Richiesta54 richiesta54) {

		double[] percentualiOrizzontiTemporali = GestorePPEUtils.settaOrizzontiTemporali(richiesta54);
		int nBucket = percentualiOrizzontiTemporali.length;

		PtfIsr ptf = richiesta54.getPtfOld();
		double ctvTotale = GestorePortafogliSE.getCtvPtf(ptf);
		double[] percCumulate = new double[nBucket];
		
		for (Object sObj : ptf.getSaldi()) {
			SaldoSuitability saldo = (SaldoSuitability) sObj;
			
			// The TMD of each holding depends on the MIFID service.
			double tempoResiduo = new CalcolatoreTMD13().calcolaTMD(saldo, richiesta54.getParametriMifid().getServizio());
			int indiceOT = GestorePPEUtils.calcolaIndiceOrizzonteTemporale(tempoResiduo, percentualiOrizzontiTemporali);
			
			if (indiceOT >= 0 && indiceOT < nBucket)
				if (ctvTotale > 0)
					percCumulate[indiceOT] += saldo.getCtv() / ctvTotale;
		}
		
		for (int i = nBucket - 1; i >= 0; i--) {
			// percCumulate[i+1] already holds its cumulated, rounded value, so each step adds the
			// whole tail.
			double percPrec = ( i == nBucket - 1 ) ? 0 : percCumulate[i+1];
				percCumulate[i] = (i == 0)? 1 : 
				Math.min(ControlloRischioLiquidabilita13.roundDouble4TMD(percCumulate[i] + percPrec), 1);
		}
		
		return percCumulate;
	}
	
	/**
	 * Same bucketing for the selected portfolio, but shares are taken over ii rather than the
	 * portfolio's own ctv. Bucket 0 is not forced to 1, and a non-positive ii leaves all zeros.
	 */
	private double[] getPercentualiCumulateSelezionato(Richiesta54 richiesta54, double ii) {

		double[] percentualiOrizzontiTemporali = GestorePPEUtils.settaOrizzontiTemporali(richiesta54);
		int nBucket = percentualiOrizzontiTemporali.length;
		
		PtfIsr ptf = richiesta54.getPtfSelezionato();
		double[] percCumulate = new double[nBucket];
		for (Object sObj : ptf.getSaldi()) {
			SaldoSuitability saldo = (SaldoSuitability) sObj;
			double tempoResiduo = new CalcolatoreTMD13().calcolaTMD(saldo, richiesta54.getParametriMifid().getServizio());
			int indiceOT = GestorePPEUtils.calcolaIndiceOrizzonteTemporale(tempoResiduo, percentualiOrizzontiTemporali);
			if (indiceOT >= 0 && indiceOT < nBucket)
				if (ii > 0)
					percCumulate[indiceOT] += saldo.getCtv() / ii;
		}
		
		for (int i = nBucket - 1; i >= 0; i--) {
			double percPrec = (i == nBucket - 1) ? 0 : percCumulate[i+1];
			// Here the cap at 1 is applied before rounding, the reverse order of
			// getPercentualiCumulateOrig.
			double cumulata = Math.min(percCumulate[i] + percPrec, 1);
			percCumulate[i] = ControlloRischioLiquidabilita13.roundDouble4TMD(cumulata);
		}
		
		return percCumulate;
	}
	
	/**
	 * Cumulates the client's HP percentage per bucket code from the last bucket backward, with
	 * bucket 0 fixed at 1.0. For example, 0.2, 0.5, 0.3 give 1.0, 0.8, 0.3. The length comes from
	 * the suitability horizons, not from settaOrizzontiTemporali.
	 */
	private double[] getPercentualiCumulateMifid(Richiesta54 richiesta54) {
		
		List<BucketI> orizzontiSE = GestoreSuitability.getInstance().getParametri(richiesta54.getParametriMifid().getCodiceBanca()).getOrizzontiTemporali();
		int nBucket = orizzontiSE.size();
		
		double[] cumMifid = new double[nBucket];
		
		double cumulataMifid = 0.0;

		for (int i = nBucket - 1; i >= 0; i--) {
			boolean isBucket0 = (i == 0);
			BucketI bucketI = orizzontiSE.get(i);
			double percHpBucket = richiesta54.getPercHPBucketCliente(bucketI.getCodice());
			cumulataMifid = (!isBucket0)? cumulataMifid + percHpBucket : 1.0;
			cumMifid[i] = ControlloRischioLiquidabilita13.roundDouble4TMD(cumulataMifid);
		}
		
		return cumMifid;
	}
	
	
	
	/**
	 * Returns the smallest free share over buckets 1 to bucketTitolo, starting at 1.0 and never
	 * below 0, and skips bucket 0. A bucket before the security's own where the old portfolio
	 * exceeds the MIFID cumulative gives 0 at once. At the security's own bucket, the larger of
	 * the two is used as threshold. All three arrays need bucketTitolo+1 entries, and a
	 * bucketTitolo of 0 or less returns 1.0.
	 */
	private double calcolaPercLibero(double[] cumSel, double[] cumOrig, double[] cumMifid, int bucketTitolo) {
		
		double min = 1.0;
		
		for (int i = 1; i <= bucketTitolo; i++) {
			
			if (cumOrig[i] > cumMifid[i] && i < bucketTitolo) {
				logger.debug("titolo appartenente a bucket fallito");
				min = 0.0;
				break;
			} else {
				double soglia = Math.max(cumOrig[i], cumMifid[i]);
				// Example: orig 0.6, mifid 0.5 and selected 0.45 leave 0.15. Non-positive values
				// bring min to 0.
				double libero = ControlloRischioLiquidabilita13.roundDouble4TMD(soglia - cumSel[i]);				
				if (libero < min)
						min = Math.max(libero, 0);
			}
		}
		
		return min;
	}
	
	
	/**
	 * Bucket 0 sets the result to the free amount. Each later bucket up to the security's own
	 * whose cumulative share is below the total lowers it to the room left, within 0 and the free
	 * amount. Example: shares 0.2, 0.3, 0.5, importoInvestibile 1000, free 400, 300 held from
	 * bucket 1: bucket 0 gives 400, bucket 1 gives min(400, 500-300) = 200. A negative index
	 * returns ctvMaxTitolo unchanged.
	 */
	private double getCtvMax(Richiesta54 richiesta54, InfoTitoloSelezionabile infoTitoloSelezionabile,
			double ctvMaxTitolo, int indiceOrizzonteTemporaleTitoloPerSimulazione, double importoInvestibileLibero,
			double importoInvestibile, double[] valoriOrizzontiTemporali) {
		for (int i = 0; i < Math.min(indiceOrizzonteTemporaleTitoloPerSimulazione + 1, valoriOrizzontiTemporali.length); i++) {

			double cumulataPerBucket = calcolaCumulataPerBucket(i, valoriOrizzontiTemporali);
			double sommaPercOT = calcolaSommaPercOT(valoriOrizzontiTemporali);

			if (cumulataPerBucket < sommaPercOT && i > 0) {

				double cumulataPtfSelezionatoPerBucket = calcolaCumulataPtfSelezionatoPerBucket(richiesta54, i);

				logger.debug("cumulataPtfSelezionatoPerBucket: bucket: " + i + " " + "cumulata: "
						+ cumulataPtfSelezionatoPerBucket);

				ctvMaxTitolo = Math.min(ctvMaxTitolo,
						Math.min(Math.max(
								cumulataPerBucket * importoInvestibile
										- cumulataPtfSelezionatoPerBucket,
								0), importoInvestibileLibero));

			} else {
				// A bucket whose cumulative share reaches the total sets the result back to the
				// free amount, replacing earlier caps.
				ctvMaxTitolo = importoInvestibileLibero;
			}
		}
		return ctvMaxTitolo;
	}

		/**
		 * Sums the ctv of selected holdings whose security's horizon index is indiceBucket or
		 * later, ignoring holdings with no info under their codiceCompleto.
		 */
		private double calcolaCumulataPtfSelezionatoPerBucket( Richiesta54 richiesta54, int indiceBucket) {
		// valori presi dallo stato attuale del ptf selezionato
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
	 * Bucket indices run opposite to array positions: bucket b sums positions 0 to n-b-1. So [0.2,
	 * 0.3, 0.5] gives 1.0 for bucket 0, 0.5 for bucket 1 and 0.2 for bucket 2. The second loop
	 * bound keeps a negative b to the whole array.
	 */
	private double calcolaCumulataPerBucket( int indiceBucket, double[] valoriOrizzontiTemporali) {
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
