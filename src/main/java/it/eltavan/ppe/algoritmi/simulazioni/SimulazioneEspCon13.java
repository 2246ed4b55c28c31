/*
 * Computes per-title maximum allocable amounts, admitting a title only if it is not excluded, not
 * blacklisted and passes CheckComplessita13. Each domain title with selectable info is cloned,
 * decided, and put into the result map under its title code. Admitted titles get the free
 * investable amount reduced to whole minimum lots, and the others get zero. esito ends as 0 or 2
 * according to the last title decided, or stays -1 if none had selectable info.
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
import eltavan.riskEngine.suitabilityEngine.supplier.check.impl.CheckComplessita13;
import eltavan.utility.RiskEngineException;

public class SimulazioneEspCon13 implements SimulazioneI {
	public static final String codice = "SIM_ESP_CON_13";
	private static final Logger logger = Logger.getLogger(SimulazioneEspCon13.class);
	/**
	 * Overwritten by every decided title, so after a run it describes only the last one.
	 */
	private int esito = -1;

	@Override
	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException {
		Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();
		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();
		for (TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio()) {
			TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile) tit).cloneMe();
			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());

			// Skipped titles are absent from the result and do not affect esito.
			if (infoTitoloSelezionabile == null)
				continue;
			// Codice completo del titolo
			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();

			// codice catalogo del titolo
			String codiceCatalogo = infoTitoloSelezionabile.getCodiceCatalogo();
			
			// Gestione blacklist
			InfoCritiche ic = infoTitoloSelezionabile.getInfoCritiche();
			// Missing critical info counts as blacklisted, so a title without InfoCritiche is
			// zeroed without any complexity check.
			boolean blkLst = ic == null || ic.isTitoloInBlackList();
			// Exclusion is matched on the full code, not on the title code used as the map key.
			if (richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto) || blkLst) {
				setEsito(2);
				titolo.setCtvMassimo(0d);
			} else {
				// Catalogue parameters are fetched only for titles that passed exclusion and
				// blacklist.
				ParametriCatalogoSuitabilityI p = GestoreSuitability.getInstance().getParametroCatalogo(codiceCatalogo);

				// verifico compatibilità
				boolean complessitaCompatibile = new CheckComplessita13().isComplessitaOK(richiesta54, p);

				if (complessitaCompatibile) {
					// Va tutto bene in termini di esperienza e conoscenza
					setEsito(0);
					// The info object sizes the amount so that it respects the title's minimum
					// lots.
					double ctvMassimoArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(richiesta54.getImportoInvestibileLibero());
					double ctvMantengoPerRisposta = 0;
					// Adding zero leaves the rounded value unchanged.
					titolo.setCtvMassimo(ctvMantengoPerRisposta + ctvMassimoArrotondato);
				} else {
					/*
					 * Unico motivo per cui un titolo non è compatibile è per
					 * complessità
					 */
					setEsito(2);
					titolo.setCtvMassimo(0d);
				}
			}
			logger.debug(SimulazioneEspCon13.codice + " " + titolo.getCodice() + " ctvMassimo: " + titolo.getCtvMassimo());
			// A later domain entry with the same code replaces the earlier one.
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
