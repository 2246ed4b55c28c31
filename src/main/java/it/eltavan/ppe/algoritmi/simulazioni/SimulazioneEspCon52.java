/*
 * Computes a maximum allocable amount for each domain title of the request and returns the titles
 * in a map keyed by code. A title is skipped when it has no selectable info. It gets 0.0 when its
 * full code is in the request's exclusion set. Otherwise it gets the lot-rounded free investable
 * amount if CheckComplessitaDefault accepts the catalog parameters from GestoreSuitability, and
 * 0.0 if not. The esito field keeps only the outcome of the last title handled, or -1 when none
 * was handled.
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

public class SimulazioneEspCon52 implements SimulazioneI {
	public static final String codice = "SIM_ESP_CON_52";
	private static final Logger logger = Logger.getLogger(SimulazioneEspCon52.class);

	/**
	 * -1 until the first title gets an outcome. Afterwards it is 0 or 2, matching the last title.
	 */
	private int esito = -1;

	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException {
		Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();
		// The cast assumes a Richiesta54 request; another type makes this line throw
		// ClassCastException.
		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();
		for (TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio()) {
			TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile) tit).cloneMe();
			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
			// Skipped titles are omitted from the result rather than returned with a zero cap.
			if (infoTitoloSelezionabile == null) continue;
			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
			String codiceCatalogo = infoTitoloSelezionabile.getCodiceCatalogo();
			if (richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto)) {
				setEsito(2);
				titolo.setCtvMassimo(0.0);
			} else {
				// The catalog code from the title info selects the suitability parameters given to
				// the complexity check.
				ParametriCatalogoSuitabilityI p = GestoreSuitability.getInstance().getParametroCatalogo(codiceCatalogo);
				boolean complessitaCompatibile = new CheckComplessitaDefault().isComplessitaOK(richiesta54,p);				
				if (complessitaCompatibile) {
					setEsito(0);
					// The rounding is done by the title info against its minimum lots; adding 0.0
					// below keeps the stored cap equal to this amount.
					double ctvMassimoArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(richiesta54.getImportoInvestibileLibero());
					double ctvMantengoPerRisposta = 0.0;
					titolo.setCtvMassimo(ctvMantengoPerRisposta + ctvMassimoArrotondato);
				} else {
					setEsito(2);
					titolo.setCtvMassimo(0.0);
				}
			}
			logger.debug(getCodice() + " " + titolo.getCodice() + " ctvMassimo: " + titolo.getCtvMassimo());
			// A HashMap keyed by title code, so a duplicate code overwrites the earlier entry.
			titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);
		}
		return titoloMassimoAllocabileMap;
	}

	public String getCodice() {
		return SimulazioneEspCon52.codice;
	}

	public void setEsito(int esito) {
		this.esito = esito;
	}

	public int getEsito() {
		return esito;
	}
}
