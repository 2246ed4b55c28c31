/*
 * Computes, for every title in the request's domain list, a maximum allocable amount and returns
 * the titles keyed by code. Titles with no selectable info are dropped. Titles that are excluded
 * by the request, blacklisted or missing critical info get 0.0. The rest get the lot-rounded free
 * investable amount only when CheckComplessita18 accepts the catalog parameters fetched from
 * GestoreSuitability. The esito field is overwritten for each title, so afterwards it holds the
 * last title's outcome, or -1 if no title reached an outcome.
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
import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriCatalogoSuitabilityI;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.check.impl.CheckComplessita18;
import eltavan.utility.RiskEngineException;

public class SimulazioneEspCon18 implements SimulazioneI {
	public static final String codice = "SIM_ESP_CON_18";
	private static final Logger logger = Logger.getLogger(SimulazioneEspCon18.class);

	/**
	 * Stays -1 until a title reaches an outcome: 0 on the path that computes a cap, 2 on the paths
	 * that force zero.
	 */
	private int esito = -1;

	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException {
		Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();
		// The cast assumes the message carries a Richiesta54; any other request type throws
		// ClassCastException here.
		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();
		for (TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio()) {
			TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile) tit).cloneMe();
			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
			// Titles without selectable info are left out of the result map, not stored with 0.0.
			if (infoTitoloSelezionabile == null) continue;
			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
			String codiceCatalogo = infoTitoloSelezionabile.getCodiceCatalogo();
			InfoCritiche ic = infoTitoloSelezionabile.getInfoCritiche();
			boolean blkLst = ((ic == null)? true : ic.isTitoloInBlackList());//se non ho informazioniCritiche lo considero in black list
			// Either condition alone zeroes the cap, and neither the catalog lookup nor the
			// complexity check runs.
			if (richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto) || blkLst) {
				setEsito(2);
				titolo.setCtvMassimo(0.0);
			} else {
				ParametriCatalogoSuitabilityI p = GestoreSuitability.getInstance().getParametroCatalogo(codiceCatalogo);
				boolean complessitaCompatibile = new CheckComplessita18().isComplessitaOK(richiesta54,p);				
				if (complessitaCompatibile) {
					setEsito(0);
					// The free investable amount is rounded by the title info to respect its
					// minimum lots; e.g. 4000 in, 4000 stored.
					double ctvMassimoArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(richiesta54.getImportoInvestibileLibero());
					double ctvMantengoPerRisposta = 0.0;
					titolo.setCtvMassimo(ctvMantengoPerRisposta + ctvMassimoArrotondato);
				} else {
					setEsito(2);
					titolo.setCtvMassimo(0.0);
				}
			}
			logger.debug(getCodice() + " " + titolo.getCodice() + " ctvMassimo: " + titolo.getCtvMassimo());
			// The map is keyed by title code, so a later domain entry with the same code replaces
			// the earlier one.
			titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);
		}
		return titoloMassimoAllocabileMap;
	}

	public String getCodice() {
		return SimulazioneEspCon18.codice;
	}

	public void setEsito(int esito) {
		this.esito = esito;
	}

	public int getEsito() {
		return esito;
	}
}
