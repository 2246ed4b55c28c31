/*
 * Computes each domain security's maximum allocable countervalue under the concentration
 * thresholds of control RCONC_14. The selected portfolio's holdings are first grouped and totalled
 * per concentration key. Each security is then probed as a single holding worth the free
 * investable amount, and the room left under every threshold the probe touches becomes its
 * maximum. That maximum is rounded to minimum lots and stored per security code. A null
 * concentration map from the control is handled the same as an empty one in both methods.
 */
package it.eltavan.ppe.algoritmi.simulazioni;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.ppe.model.InfoCritiche;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabileI;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.SogliaConcentrazioneKey;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.ControlloSuitabilityFactory;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloRischioConcentrazione14;
import eltavan.utility.RiskEngineException;

public class SimulazioneRischioConcentrazione14 implements SimulazioneI {

	// log4j
	private static final Logger logger = Logger.getLogger(SimulazioneRischioConcentrazione14.class);
	/**
	 * Stays at -1 unless a caller uses setEsito; the simulation itself never changes it.
	 */
	private int esito = -1;

	public static final String codice = "SIM_RISCHIO_CONCENTRAZIONE_14";

	/**
	 * Securities lacking selectable info are skipped entirely. Across several groups, the last
	 * qualifying group in iteration order sets the value, and a probe with no qualifying group
	 * keeps zero.
	 */
	@Override
	/**
	 * Calcolo max
	 * <br>Se nessuna concentrazione è coinvolta => max = importo investibile libero
	 * <br>Altrimenti, se CTV_p/ii < soglia => max = [soglia - (CTV_p/ii)] * ii
	 * <br>Se il risultato è negativo il max = 0; il max non supera l'importo investibile libero
	 */
public	Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException {

		Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();

		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();

		// Totals are computed once and shared by all securities; absent keys mean 0.
		Map<SogliaConcentrazioneKey, Double> ctvPerConc = determinaCtvPerConcentrazione(richiesta54);

		if (logger.isDebugEnabled()) {
			logger.debug("CONCENTRAZIONE PTF SELEZIONATO");

			for (Iterator iterator = ctvPerConc.keySet().iterator(); iterator.hasNext();) {
				SogliaConcentrazioneKey key = (SogliaConcentrazioneKey) iterator.next();
				double ctv = ctvPerConc.get(key) == null ? 0d : ctvPerConc.get(key).doubleValue();

				logger.debug(key.toString() + ": " + ctv);
			}
		}

		// Shares are measured against ii, while every maximum is capped at iil.
		double ii = richiesta54.getParametriPicking().getImportoInvestibile();
		double iil = richiesta54.getImportoInvestibileLibero();

		for (TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio()) {
			TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile) tit).cloneMe();
			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap()
					.get(titolo.getCodice());

			if (infoTitoloSelezionabile == null) {
				continue;
			}

			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();

			InfoCritiche ic = infoTitoloSelezionabile.getInfoCritiche();

			// No InfoCritiche is treated like a blacklisted security.
			boolean blkLst = (ic == null ? true : ic.isTitoloInBlackList());

			// The control is fetched for every security, before the exclusion test, so it is
			// obtained even for securities that end at zero.
			ControlloRischioConcentrazione14 controllo = (ControlloRischioConcentrazione14) ControlloSuitabilityFactory
					.getInstance().getControllo("RCONC_14");

			double ctvMaxTitolo = 0d;

			// Excluded, blacklisted, or no free amount gives zero; the value is overwritten after
			// lot rounding below.
			if (richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto) || (iil <= 0)
					|| blkLst) {
				titolo.setCtvMassimo(ctvMaxTitolo);
			} else {
				List<SaldoSuitability> listaSaldi = new ArrayList<SaldoSuitability>();

				// A probe worth the full free amount reveals every group the security could fall
				// into.
				SaldoSuitability s1 = new SaldoSuitability();
				s1.setCodice(codiceCompleto);
				s1.setCtv(iil);

				listaSaldi.add(s1);

				Map<SogliaConcentrazioneKey, List<SaldoSuitability>> map = controllo.estraiMappaConcentrazione(
						richiesta54.getParametriMifid().getRischio(), listaSaldi,
						GestoreSuitability.getInstance().getParametri().getLimiteConcentrazione(), ii);

				// Null or empty means no threshold is involved, so the full free amount is
				// allowed.
				if (map == null || map.size() == 0) {
					ctvMaxTitolo = iil;
				} else {
					for (Iterator<SogliaConcentrazioneKey> iterator = map.keySet().iterator(); iterator.hasNext();) {
						SogliaConcentrazioneKey key = iterator.next();

						Double ctvC = ctvPerConc.get(key);
						ctvC = ctvC == null ? 0d : ctvC.doubleValue();

						// E.g. a group total of 30000 over ii 150000 gives a share of 0.2.
						double ctvCp = ctvC.doubleValue() / ii;

						Double soglia = controllo.getSogliaConcentazione(key);
						List<SaldoSuitability> list = map.get(key);

						// Sizing needs a known threshold and a group holding only the probe,
						// matched by full code ignoring case.
						if (soglia != null && list != null && list.size() == 1) {
							SaldoSuitability s2 = list.get(0);

							if (s2.getCodiceCompleto().equalsIgnoreCase(s1.getCodiceCompleto()) && ctvCp < soglia) {
								// With threshold 0.25, share 0.2, ii 150000 and iil 5000: 0.05 ×
								// 150000 = 7500, capped to 5000. The result is never negative and
								// never exceeds iil.
								BigDecimal un = BigDecimal.valueOf(soglia.doubleValue()).subtract(BigDecimal.valueOf(ctvCp));
								ctvMaxTitolo = un.multiply(BigDecimal.valueOf(ii)).doubleValue();
								ctvMaxTitolo = Math.max(ctvMaxTitolo, 0d);

								ctvMaxTitolo = Math.min(ctvMaxTitolo, iil);
							}
						}
					}
				}
			}

			/* ======================================================== *\
			 * Determino il ctvMaxPerRisposta come importo massimo tra
			 *  	- ctvMaxAlgoritmo
			 *  	- ctvMaxMantenimentoLottoMinimo se rinuncio ad aggiungere
			 *    	  lotti minimi al titolo			 * 			 
			\* ======================================================== */
			double ctvMaxTitoloArrotondato = infoTitoloSelezionabile
					.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);

			/* ======================================================== *\
			 * Mantengo per ora a 0
			\* ======================================================== */
			double ctvMantengoPerRisposta = 0d;

			// The kept part is always 0, so the stored maximum is just the lot-rounded value.
			titolo.setCtvMassimo(ctvMantengoPerRisposta + ctvMaxTitoloArrotondato);

			logger.debug("SIM_RISCHIO_CONCENTRAZIONE_14 " + titolo.getCodice() + " ctvMassimo: "
					+ titolo.getCtvMassimo());

			// A duplicate code in the domain list overwrites the earlier entry.
			titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);
		}

		return titoloMassimoAllocabileMap;
	}

	/**
	 * Builds the per-key totals of the selected portfolio's holdings as the control groups them.
	 */
	private Map<SogliaConcentrazioneKey, Double> determinaCtvPerConcentrazione(Richiesta54 richiesta54) {
		Map<SogliaConcentrazioneKey, Double> ctvPerConc = new HashMap<SogliaConcentrazioneKey, Double>();

		List<SaldoSuitability> listaSaldi = new ArrayList<SaldoSuitability>();

		// Elements are cast to SaldoSuitability; another type throws ClassCastException.
		for (Iterator iterator = richiesta54.getPtfSelezionato().getSaldi().iterator(); iterator.hasNext();) {
			SaldoSuitability saldo = (SaldoSuitability) iterator.next();
			listaSaldi.add(saldo);
		}

		ControlloRischioConcentrazione14 controllo = (ControlloRischioConcentrazione14) ControlloSuitabilityFactory
				.getInstance().getControllo("RCONC_14");

		Map<SogliaConcentrazioneKey, List<SaldoSuitability>> map = controllo.estraiMappaConcentrazione(
				richiesta54.getParametriMifid().getRischio(), listaSaldi,
				GestoreSuitability.getInstance().getParametri().getLimiteConcentrazione(),
				richiesta54.getParametriPicking().getImportoInvestibile());

		// Returning the empty map lets later lookups fall back to 0 for every key.
		if (map == null || map.size() == 0) {
			return ctvPerConc;
		}

		for (Iterator<SogliaConcentrazioneKey> iterator = map.keySet().iterator(); iterator.hasNext();) {
			SogliaConcentrazioneKey key = iterator.next();
			List<SaldoSuitability> list = map.get(key);

			double ctvS = 0d;
			// E.g. holdings of 18000 and 12000 in one group total 30000.
			for (Iterator iterator2 = list.iterator(); iterator2.hasNext();) {
				SaldoSuitability saldo = (SaldoSuitability) iterator2.next();

				ctvS = ctvS + saldo.getCtv();
			}

			ctvPerConc.put(key, new Double(ctvS));
		}

		return ctvPerConc;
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
