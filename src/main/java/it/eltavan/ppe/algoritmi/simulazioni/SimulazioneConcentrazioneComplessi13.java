/*
 * Works out, for each title in the request's domain list, the largest amount that can be allocated
 * without breaking the cumulative concentration thresholds by complexity class. Cumulative shares
 * of the kept portfolio and the thresholds are both computed with the investable amount. They are
 * built once before the loop and shared by every title. An eligible title starts from the free
 * investable amount and is lowered by the room left in each class its complexity reaches.
 * Excluded, blacklisted or uncatalogued titles get zero. Each result passes through the title's
 * lot-minimum method and is stored under the title's code in a new map.
 */
package it.eltavan.ppe.algoritmi.simulazioni;

import it.eltavan.utility.engines.EngineUtils;

import java.math.BigDecimal;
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
import eltavan.riskEngine.suitabilityEngine.model.governance.ComplessitaTitoloI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo13;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloRischioConcentrazioneComplessi13;
import eltavan.utility.RiskEngineException;

public class SimulazioneConcentrazioneComplessi13 implements SimulazioneI {

	public final static String codice = "SIM_CONCENTRAZIONE_COMPLESSI_13";

	private final static Logger logger = Logger.getLogger(SimulazioneConcentrazioneComplessi13.class);
	/**
	 * Starts at -1 and is set to 2 by eseguiSimulazione before any title is processed, so it reads
	 * 2 even if the loop later throws.
	 */
	private int esito = -1;

	@Override
	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException {
		Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();
		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();
		PtfIsr ptfOld = richiesta54.getPtfMantengo();
		double ii = richiesta54.getParametriPicking().getImportoInvestibile();
		double iil = richiesta54.getImportoInvestibileLibero();
		double[] distOld = ControlloRischioConcentrazioneComplessi13.getCumulatePtf(ptfOld.getSaldi(), ii);
		double[] distSoglia = ControlloRischioConcentrazioneComplessi13.getSoglieCumulate(richiesta54.getParametriMifid().getEspCon(), ii);
		List<ComplessitaTitoloI> listaClassiComplessita = ControlloRischioConcentrazioneComplessi13.getListaComplessita();

		setEsito(2);

		for (TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio()) {
			// Working on a clone leaves the request's domain list untouched; titles with no
			// selectable info are left out of the returned map entirely.
			TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile) tit).cloneMe();
			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
			if (infoTitoloSelezionabile == null)
				continue;
			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
			String codiceCatalogo = infoTitoloSelezionabile.getCodiceCatalogo();
			InfoCritiche ic = infoTitoloSelezionabile.getInfoCritiche();
			// Missing critical info counts as blacklisted, so such a title keeps a maximum of 0.
			boolean blkLst = ic == null || ic.isTitoloInBlackList();

			double ctvMaxTitolo = 0.0;

			if ((!richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto)) && (!blkLst)) {

				ParametriCatalogo13 pc = (ParametriCatalogo13) GestoreSuitability.getInstance().getParametroCatalogo(codiceCatalogo);

				if (pc != null) {
					String classeTitolo = pc.getComplessita();
					ctvMaxTitolo = iil;
					logger.debug("controllo su titolo: " + codiceCompleto + " classeCompl: " + classeTitolo + ", greyList: " + pc.isGreyList() + ", fascia patrimoniale: " + ii);
					logger.debug("distrubuzione ptfold su ii: " + Arrays.toString(distOld));
					logger.debug("distrubuzione soglie: " + Arrays.toString(distSoglia));
					// Walks classes from the highest index down, including index 0, and keeps the
					// smallest room found. List index i is also the index into distSoglia and
					// distOld, so both arrays need as many entries as there are classes. A
					// non-numeric class code makes parseInt throw.
					for (int i = listaClassiComplessita.size() - 1; i >= 0; i--) {
						ComplessitaTitoloI compl = listaClassiComplessita.get(i);
						int classeTitoloI = Integer.parseInt(classeTitolo);
						if (Integer.parseInt(compl.getCodice()) <= classeTitoloI) {
							double ctvCurr = ii;
							// A threshold equal to 1.0 leaves ctvCurr at ii. Otherwise, with ii
							// 100000, threshold 0.30 and old share 0.10, BigDecimal.valueOf gives
							// an exact room of 0.20 and ctvCurr 20000. A negative room is clamped
							// to 0.
							if (!EngineUtils.areEqual(distSoglia[i], 1.0)) {
								BigDecimal spazio = BigDecimal.valueOf(distSoglia[i]).subtract(BigDecimal.valueOf(distOld[i]));
								ctvCurr = Math.max(BigDecimal.valueOf(ii).multiply(spazio).doubleValue(), 0.0);
							}
							if (ctvCurr < ctvMaxTitolo)
								ctvMaxTitolo = ctvCurr;
						}
					}
				}
			} else {
				titolo.setCtvMassimo(ctvMaxTitolo);
			}
			logger.debug("ctvMaxTitolo " + titolo.getCodice() + " non arrotondato: " + ctvMaxTitolo);
			// Every path, the zero cases included, ends here, and this result replaces any maximum
			// set on the clone earlier.
			double ctvMaxTitoloArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);
			double ctvMantengoPerRisposta = 0.0;
			titolo.setCtvMassimo(ctvMantengoPerRisposta + ctvMaxTitoloArrotondato);
			logger.debug("ctvMaxTitolo " + titolo.getCodice() + " arrotondato: " + titolo.getCtvMassimo());
			titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);
		}

		return titoloMassimoAllocabileMap;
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
