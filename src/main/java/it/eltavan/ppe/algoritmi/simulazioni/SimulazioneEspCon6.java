/*
 * Computes per-title maximum allocable amounts for the request's domain titles and returns them
 * keyed by code. The request's exclusion set is applied only when Util.isCliente6() is true. For
 * other clients, excluded titles still go through the CheckComplessita6 test. A title that passes
 * gets the lot-rounded free investable amount, plus the value already held in the kept portfolio
 * unless the client is cliente6. A failing title gets 0.0. The esito field ends with the last
 * title's outcome, or -1.
 */
package it.eltavan.ppe.algoritmi.simulazioni;

import it.eltavan.paaengine.logic.Util;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabileI;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriCatalogoSuitabilityI;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.check.impl.CheckComplessita6;
import eltavan.utility.RiskEngineException;

public class SimulazioneEspCon6 implements SimulazioneI {

	private static final Logger logger = Logger.getLogger(SimulazioneEspCon6.class);
	/**
	 * Set to 1, then 0 or 2, for each title, so after the loop it reflects only the last one.
	 */
	private int esito = -1;

	public static final String codice = "SIM_ESP_CON_6";

	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException {
		Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();
		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();
		for (TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio()) {
			TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile) tit).cloneMe();
			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
			// Titles without selectable info are left out of the result map.
			if (infoTitoloSelezionabile == null) continue;
			String primoCodice = infoTitoloSelezionabile.getPrimoCodice();
			String secondoCodice = infoTitoloSelezionabile.getSecondoCodice();
			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
			String codiceCatalogo = infoTitoloSelezionabile.getCodiceCatalogo();
			// Both conditions must hold; outside cliente6 the exclusion set is ignored entirely.
			if (Util.isCliente6() && richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto)) {
				setEsito(2);
				titolo.setCtvMassimo(0.0);
			} else {
				// Both branches below overwrite this with 0 or 2, so 1 survives only if the
				// catalog lookup or the check throws.
				setEsito(1);
				ParametriCatalogoSuitabilityI p = GestoreSuitability.getInstance().getParametroCatalogo(codiceCatalogo);
				boolean conosciuto = new CheckComplessita6().isComplessitaOK(richiesta54,p);				
				if (conosciuto) {
					setEsito(0);
					double ctvMassimoArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(richiesta54.getImportoInvestibileLibero());
					// The kept portfolio is searched by first, second and full code; the value is
					// fetched even when cliente6 discards it.
					double ctvInPtfMantengo = GestoreTitoli.getInstance().getCtvInPtfCodiceCatalogoCompleto(richiesta54.getPtfMantengo(), primoCodice, secondoCodice, codiceCompleto);
					double ctvMantengoPerRisposta = Util.isCliente6()? 0.0 : ctvInPtfMantengo;//per il cliente 6 il ctv del ptfMantengo non viene mandato in risposta
					// Example: a rounded amount of 4000 and 1500 held give 5500 for most clients,
					// but 4000 for cliente6.
					titolo.setCtvMassimo(ctvMantengoPerRisposta + ctvMassimoArrotondato);
				} else {
					setEsito(2);
					titolo.setCtvMassimo(0.0);
				}
			}
			logger.debug(getCodice() + " " + titolo.getCodice() + " ctvMassimo: " + titolo.getCtvMassimo());
			// Keyed by title code; a repeated code replaces the earlier title.
			titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);
		}
		return titoloMassimoAllocabileMap;
	}

	public String getCodice() {
		return SimulazioneEspCon6.codice;
	}

	public void setEsito(int esito) {
		this.esito = esito;
	}

	public int getEsito() {
		return esito;
	}
}
