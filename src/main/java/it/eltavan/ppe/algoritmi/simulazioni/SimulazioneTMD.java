/*
 * Computes, for each title in the request's allocatable domain, the largest amount that can be
 * added without breaking the TMD limits per time-horizon bucket, and returns the results keyed by
 * title code. getCtvMax walks the buckets up to the title's own one. For each bucket it compares
 * the allowed cumulative share from calcolaCumulataPerBucket with the portfolio amount already in
 * that bucket or later, from calcolaCumulataPtfSelezionatoPerBucket. Titles flagged as improving
 * are sized twice, on the original shares and on the delta portfolio, and take the smaller result,
 * but only when the TMDMIGL control enables improvement. Each maximum is rounded to lots and added
 * to what the kept portfolio already holds.
 */
package it.eltavan.ppe.algoritmi.simulazioni;

import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.model.impl.ParametriProdottoKey;
import it.eltavan.utility.engines.EngineDateUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabileI;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestoreProdottiPPE;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.SupplierSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloUnificatoLiquidabilitaCosti;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.utility.RiskEngineException;

public class SimulazioneTMD extends SupplierSuitability implements SimulazioneI {

	private static final Logger						logger							= Logger.getLogger(SimulazioneTMD.class);

	/**
	 * Final value: 2 if no title reaches either sizing branch, 1 if only improving titles were
	 * sized, and 0 once any non-improving title was sized, because the improving branch keeps an
	 * existing 0.
	 */
	private int										esito							= -1;
	public static final String						codice							= "SIM_TMD";

	@Override
	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException {
		double ctvMaxTitolo;
		Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<>();
		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();
		// Read once per call from the bank network's parameters; when false, improving titles skip
		// both branches and keep a maximum of 0.
		boolean migliorativaAbilitata = ((ParametriSuitability) GestoreSuitability.getInstance().getParametri(richiesta54.getParametriPicking().getBancaRete()))
				.getParametroControllo("TMDMIGL").isMigliorativoAbilitato();
		setEsito(2);
		for (TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio()) {
			TitoloMassimoAllocabile titolo = (TitoloMassimoAllocabile) tit;
			titolo = titolo.cloneMe();
			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
			// Titles with no selectable info are left out of the returned map.
			if (infoTitoloSelezionabile == null) continue;
			String codiceTitolo = infoTitoloSelezionabile.getPrimoCodice();
			String secondoCodice = infoTitoloSelezionabile.getSecondoCodice();
			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
			ctvMaxTitolo = 0.0;
			double[] orizzontiTemporali = GestorePPEUtils.settaPercentualiOrizzontiTemporali(richiesta54);
			int indiceOrizzonteTemporaleTitoloPerSimulazione = infoTitoloSelezionabile.getIndiceOrizzonteTemporalePerSimulazione();
			boolean migliorativa = infoTitoloSelezionabile.isMigliorativoControlloSuitabilityTMDPerPtfTest();
			double importoInvestibileLibero = richiesta54.getImportoInvestibileLibero();
			double importoInvestibile = richiesta54.getParametriPicking().getImportoInvestibile();
			if (!migliorativa) {
				setEsito(0);
				ctvMaxTitolo = getCtvMax(richiesta54, infoTitoloSelezionabile, ctvMaxTitolo, indiceOrizzonteTemporaleTitoloPerSimulazione, importoInvestibileLibero,
						importoInvestibile, orizzontiTemporali, richiesta54.getPtfSelezionato(), false, migliorativa);
			} else if (migliorativa && migliorativaAbilitata) {
				logger.debug(getCodice() + " " + titolo.getCodice() + " migliorativo");
				int esito = getEsito() == 0 ? 0 : 1;
				setEsito(esito);
				double[] orizzontiTemporaliOrig = GestorePPEUtils.settaPercentualiOrizzontiTemporaliOrig(richiesta54, false);
				logger.debug("tmd orig ricalcolato [5,..,1] (non cumulato): " + Arrays.toString(orizzontiTemporaliOrig));
				logger.debug("calcolo new su soglie old");
				// The first pass sizes on the selected portfolio against the original horizon
				// shares. The second pass sizes on the delta portfolio against the current shares,
				// with a total built from positive deltas only. The tighter of the two wins.
				double ctvMaxTitoloNew = getCtvMax(richiesta54, infoTitoloSelezionabile, 0.0, indiceOrizzonteTemporaleTitoloPerSimulazione, importoInvestibileLibero,
						importoInvestibile, orizzontiTemporaliOrig, richiesta54.getPtfSelezionato(), false, migliorativa);
				logger.debug("calcolo delta+ su soglie mifid");
				double ctvMaxTitoloDelta = getCtvMax(richiesta54, infoTitoloSelezionabile, 0.0, indiceOrizzonteTemporaleTitoloPerSimulazione, importoInvestibileLibero,
						importoInvestibile, orizzontiTemporali, richiesta54.getPortafoglioSelezionatoDeltaSenzaNaN(), true, migliorativa);
				ctvMaxTitolo = Math.min(ctvMaxTitoloNew, ctvMaxTitoloDelta);
			}
			double ctvMaxTitoloArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);
			// The stored maximum includes what the kept portfolio already holds of this title,
			// matched by first, second and full code.
			double ctvInPtfMantengo = GestoreTitoli.getInstance().getCtvInPtfCodiceCatalogoCompleto(richiesta54.getPtfMantengo(), codiceTitolo, secondoCodice, codiceCompleto);
			titolo.setCtvMassimo(ctvInPtfMantengo + ctvMaxTitoloArrotondato);
			logger.debug(getCodice() + " " + titolo.getCodice() + " ctvMassimo: " + titolo.getCtvMassimo());
			titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);
		}
		return titoloMassimoAllocabileMap;
	}

	private double getCtvMax(Richiesta54 richiesta54, InfoTitoloSelezionabile infoTitoloSelezionabile, double ctvMaxTitolo, int indiceOrizzonteTemporaleTitoloPerSimulazione,
			double importoInvestibileLibero, double importoInvestibile, double[] orizzontiTemporali, PtfIsr ptfDaConfrontare, boolean isDelta, boolean migl) {
		// The reference total is the free amount plus the positive deltas when sizing on the delta
		// portfolio, otherwise the full investable amount.
		double ctvTotalePtf = isDelta ? importoInvestibileLibero + calcolaCtvTotaleDeltaAcquisto(ptfDaConfrontare.getSaldi()) : importoInvestibile;
		// Buckets run from 0 up to the title's own index, bounded by the array length. Bucket 0,
		// and any bucket whose cumulative share is not below the total, resets the maximum to the
		// free amount, so the ctvMaxTitolo passed in is returned only when the loop does not run.
		for (int i = 0; i < Math.min(indiceOrizzonteTemporaleTitoloPerSimulazione + 1, orizzontiTemporali.length); i++) {
			double cumulataPerBucket = calcolaCumulataPerBucket(i, orizzontiTemporali);
			double sommaPercOT = calcolaSommaPercOT(orizzontiTemporali);
			if (cumulataPerBucket < sommaPercOT && i > 0) {
				double cumulataPtfSelezionatoPerBucket = calcolaCumulataPtfSelezionatoPerBucket(richiesta54, ptfDaConfrontare, isDelta, migl, i, infoTitoloSelezionabile);
				// Worked case: with ctvTotalePtf 100000, an allowed share of 0.6 and 50000 already
				// in this bucket or later, the room is 60000 - 50000 = 10000. That room is floored
				// at 0 and capped by the free amount and by earlier buckets.
				ctvMaxTitolo = Math.min(ctvMaxTitolo, Math.min(Math.max(cumulataPerBucket * ctvTotalePtf - cumulataPtfSelezionatoPerBucket, 0.0), importoInvestibileLibero));
				logger.debug("bucket: " + (i + 1) + " cumulata: " + cumulataPtfSelezionatoPerBucket + " soglia: " + cumulataPerBucket + " ctvMax: " + ctvMaxTitolo);
			} else
				ctvMaxTitolo = importoInvestibileLibero;
				
		}
		logger.debug("massimo calcolato: " + ctvMaxTitolo);
		return ctvMaxTitolo;
	}

	private double calcolaCumulataPtfSelezionatoPerBucket(Richiesta54 richiesta54, PtfIsr ptf, boolean isDelta, boolean migl, int indiceBucket, InfoTitoloSelezionabile infoTitoloSelezionabile) {
		double cumulata = 0.0;
		// Both portfolios are aggregated the same way, and the delta list is read by the same
		// index as the test list. The two must therefore line up balance by balance whenever migl
		// applies on a non-delta pass.
		List<SaldoSuitability> saldiTest = ControlloUnificatoLiquidabilitaCosti.creaPtfAggregatoTmd(ptf.getSaldi());
		List<SaldoSuitability> saldiDelta = ControlloUnificatoLiquidabilitaCosti.creaPtfAggregatoTmd(richiesta54.getPortafoglioSelezionatoDeltaSenzaNaN().getSaldi());
		String keySaldoSim = ControlloUnificatoLiquidabilitaCosti.generaChiaveAggrRap(infoTitoloSelezionabile.getSaldo());
		for (int i = 0; i < saldiTest.size(); i++) {
			SaldoSuitability saldo = saldiTest.get(i);
			String keyi = ControlloUnificatoLiquidabilitaCosti.generaChiaveAggrRap(saldo);
			int iots = 0;
			// On a delta pass, negative amounts count as 0.
			double ctv = isDelta ? Math.max(saldo.getCtv(), 0) : saldo.getCtv();
			// Other balances get their bucket from the residual time computed by CalcolatoreTMD;
			// the balance matching the simulated title uses the title's own bucket.
			if (!keySaldoSim.equalsIgnoreCase(keyi)) {
				// On an improving non-delta pass the delta amount is removed from the balance and
				// also passed to determinaDataPosizioneOld.
				double ctvDeltaPerDataTMD = !isDelta && migl ? saldiDelta.get(i).getCtv() : 0.0;
				ctv -= ctvDeltaPerDataTMD;
				Integer dataInizio = isDelta ? new Integer(0) : saldo.getDataInizio();
				ParametriProdottoKey ppk = new ParametriProdottoKey();
				ppk.setCodiceIsin(saldo.getSecondoCodice());
				ParametriProdotto pp = GestoreProdottiPPE.getInstance().getParametriProdotto(ppk);
				// Without product parameters iots stays 0, so the balance is not counted for the
				// buckets above 0 that getCtvMax asks for.
				if (pp != null) {
					SaldoSuitability saldoTMD = GestorePPEUtils.creaSaldoSuitabilityPerCalcoloTMDunificato(richiesta54, saldo.getCodiceCompleto(), pp, ctv, 0.0, dataInizio, null);
					long dataTMD = CalcolatoreTMD.determinaDataPosizioneOld(saldoTMD, ctvDeltaPerDataTMD);
					double tempoResiduo = new CalcolatoreTMD().calcolaTempoResiduoUnificato(saldoTMD, dataTMD, richiesta54.getParametriMifid().getServizio(), 1.0);
					double[] orizzontiTemporali = GestorePPEUtils.settaOrizzontiTemporali(richiesta54);
					iots = GestorePPEUtils.calcolaIndiceOrizzonteTemporale(tempoResiduo, orizzontiTemporali);
					logger.debug(saldo.getCodiceCompleto() + " ctv=" + ctv + " delta=" + ctvDeltaPerDataTMD + " dataMedia=" + EngineDateUtils.dateToInt(new Date(dataTMD)) + " bucket="
							+ (iots + 1));
				}
			} else
				iots = infoTitoloSelezionabile.getIndiceOrizzonteTemporalePerSimulazione();
			// Counts the balance when its bucket is at or beyond the one being checked, which
			// makes the sum cumulative.
			if (iots >= indiceBucket) cumulata += ctv;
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
	 * Sums the first n - indiceBucket entries: with shares [0.1, 0.2, 0.3, 0.4] and indiceBucket 1
	 * the result is 0.1 + 0.2 + 0.3 = 0.6. An indiceBucket of 0 sums every entry, which equals
	 * calcolaSommaPercOT.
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

	private double calcolaCtvTotaleDeltaAcquisto(List<Saldo> saldi) {
		// A null list gives 0, and negative amounts count as 0, so only purchases add to the
		// total.
		if (saldi == null) return 0.0;
		double ctvTotale = 0;
		for (Saldo s : saldi) {
			SaldoSuitability ss = (SaldoSuitability) s;
			ctvTotale += Math.max(ss.getCtv(), 0.);
		}
		return ctvTotale;
	}

	/**
	 * @return codice
	 */
	@Override
	public String getCodice() {
		return codice;
	}

	/**
	 * @return esito
	 */
	@Override
	public int getEsito() {
		return esito;
	}

	/**
	 * @param esito
	 */
	public void setEsito(int esito) {
		this.esito = esito;
	}

}
