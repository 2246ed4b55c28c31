/*
 * Assigns each domain title of the request a maximum allocable amount and returns the titles keyed
 * by code. Titles without selectable info are skipped. A title whose full code is in the request's
 * exclusion set gets 0.0. Any other title gets the lot-rounded free investable amount when
 * CheckComplessitaDefault accepts its catalog parameters, and 0.0 otherwise. No blacklist or
 * critical-info test is made here. The esito field ends holding the last title's outcome, or -1 if
 * the list was empty or every title was skipped.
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
import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriCatalogoSuitabilityI;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.check.impl.CheckComplessitaDefault;
import eltavan.utility.RiskEngineException;

public class SimulazioneEspCon2 implements SimulazioneI {

	private static final Logger logger = Logger.getLogger(SimulazioneEspCon2.class);
	/**
	 * Overwritten for each title: 0 when a cap is computed, 2 when it is forced to zero.
	 */
	private int esito = -1;
	
	public static final String codice = "SIM_ESP_CON_2";

	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException {
		Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();
		// The cast requires the message's request to be a Richiesta54, or a ClassCastException is
		// thrown.
		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();
		for (TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio()) {
			TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile) tit).cloneMe();
			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
			// A missing entry means the title is absent from the returned map, not present with a
			// zero cap.
			if (infoTitoloSelezionabile == null) continue;
			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
			String codiceCatalogo = infoTitoloSelezionabile.getCodiceCatalogo();
			if (richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto)) {
				setEsito(2);
				titolo.setCtvMassimo(0.0);
			} else {
				ParametriCatalogoSuitabilityI p = GestoreSuitability.getInstance().getParametroCatalogo(codiceCatalogo);
				// Catalog parameters are looked up only for titles not already excluded, so
				// excluded titles skip this work.
				boolean complessitaCompatibile = new CheckComplessitaDefault().isComplessitaOK(richiesta54,p);				
				if (complessitaCompatibile) {
					setEsito(0);
					// The cap is the free investable amount after the title info rounds it to its
					// minimum lots; the 0.0 added below leaves it unchanged.
					double ctvMassimoArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(richiesta54.getImportoInvestibileLibero());
					double ctvMantengoPerRisposta = 0.0;
					titolo.setCtvMassimo(ctvMantengoPerRisposta + ctvMassimoArrotondato);
				} else {
					setEsito(2);
					titolo.setCtvMassimo(0.0);
				}
			}
			logger.debug(getCodice() + " " + titolo.getCodice() + " ctvMassimo: " + titolo.getCtvMassimo());
			// Entries are keyed by title code; duplicate codes in the domain list keep only the
			// last one.
			titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);
		}
		return titoloMassimoAllocabileMap;
	}

	public String getCodice() {
		return SimulazioneEspCon2.codice;
	}

	public void setEsito(int esito) {
		this.esito = esito;
	}

	public int getEsito() {
		return esito;
	}
}
