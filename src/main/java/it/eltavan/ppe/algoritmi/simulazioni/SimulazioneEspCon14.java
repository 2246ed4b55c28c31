/*
 * Computes per-title maximum allocable amounts, admitting a title only if it is outside the
 * request's exclusion set, not blacklisted and accepted by CheckComplessita14. Domain titles
 * without selectable info are skipped, and every other one is cloned and stored in the result map
 * under its title code. An admitted title gets the free investable amount rounded to its minimum
 * lots, and a rejected one gets zero. esito reflects the last decided title: 0 admitted, 2
 * rejected, -1 if nothing was decided.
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
import eltavan.riskEngine.suitabilityEngine.supplier.check.impl.CheckComplessita14;
import eltavan.utility.RiskEngineException;

public class SimulazioneEspCon14 implements SimulazioneI {
	public static final String codice = "SIM_ESP_CON_14";
	private static final Logger logger = Logger.getLogger(SimulazioneEspCon14.class);
	/**
	 * Each decided title overwrites this value in turn.
	 */
	private int esito = -1;

	@Override
	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException {
		Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();
		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();
		for (TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio()) {
			// The amount is set on the cloneMe result, so tit itself keeps its values.
			TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile) tit).cloneMe();
			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
			if (infoTitoloSelezionabile == null)
				continue;
			// Codice completo del titolo
			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
			// codice catalogo del titolo
			String codiceCatalogo = infoTitoloSelezionabile.getCodiceCatalogo();
			
			// Gestione blacklist
			InfoCritiche ic = infoTitoloSelezionabile.getInfoCritiche();
			// A null InfoCritiche is handled like a blacklisted title and therefore ends at zero.
			boolean blkLst = ic == null || ic.isTitoloInBlackList();
			// Excluded or blacklisted titles never reach the catalogue lookup or the complexity
			// check.
			if (richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto) || blkLst) {
				setEsito(2);
				titolo.setCtvMassimo(0d);
			} else {
				ParametriCatalogoSuitabilityI p = GestoreSuitability.getInstance().getParametroCatalogo(codiceCatalogo);
				// verifico compatibilità
				boolean complessitaCompatibile = new CheckComplessita14().isComplessitaOK(richiesta54, p); 
				if (complessitaCompatibile) {
					// Va tutto bene in termini di esperienza e conoscenza
					setEsito(0);
					// The free investable amount is the budget, reduced by the info object to a
					// value compatible with the title's minimum lots.
					double ctvMassimoArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(richiesta54.getImportoInvestibileLibero());
					double ctvMantengoPerRisposta = 0;
					// ctvMantengoPerRisposta is zero, so the stored amount equals the rounded
					// value.
					titolo.setCtvMassimo(ctvMantengoPerRisposta + ctvMassimoArrotondato);
				} else {
					setEsito(2);
					titolo.setCtvMassimo(0d);
				}
			}
			logger.debug(SimulazioneEspCon14.codice + " " + titolo.getCodice() + " ctvMassimo: " + titolo.getCtvMassimo());
			// If two domain entries share a code, the later one wins in the map.
			titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);
		}
		return titoloMassimoAllocabileMap;
	}

	@Override
	public String getCodice() {
		return codice;
	}

	public void setEsito(int esito) {
		this.esito = esito;
	}

	@Override
	public int getEsito() {
		return esito;
	}

}
