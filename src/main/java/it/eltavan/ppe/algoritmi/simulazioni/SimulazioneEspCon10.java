/*
 * Computes, for each title in the request's maximum-allocable domain, the largest amount that may
 * be allocated when only the complexity check applies. eseguiSimulazione clones each title and
 * looks up its selectable info by code. A title in the request's exclusion set, or one failing
 * CheckComplessitaDefault, gets zero. Any other title gets the free investable amount reduced to
 * whole minimum lots. The clones are returned keyed by title code, and esito keeps the value set
 * for the last title that was decided.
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

public class SimulazioneEspCon10 implements SimulazioneI {
	private static final Logger logger = Logger.getLogger(SimulazioneEspCon10.class);
	/**
	 * Stays -1 until at least one title is decided; after that it is 0 for a compatible title or 2
	 * for an excluded or incompatible one, overwritten by each title in turn.
	 */
	private int esito = -1;
	public static final String codice = "SIM_ESP_CON_10";

	@Override
	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException {
		Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();
		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();
		for (TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio()) {
			// Amounts are set on the object returned by cloneMe, not on the domain entry tit
			// itself.
			TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile) tit).cloneMe();
			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());

			// Titles without selectable info are skipped entirely: they get no entry in the result
			// map and leave esito untouched.
			if (infoTitoloSelezionabile == null)
				continue;
			// Codice completo del titolo
			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();

			// codice catalogo del titolo
			String codiceCatalogo = infoTitoloSelezionabile.getCodiceCatalogo();

			// Exclusion is matched on the full code, while the info lookup and the result key use
			// the title's own code.
			if (richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto)) {
				setEsito(2);
				titolo.setCtvMassimo(0d);
			} else {
				ParametriCatalogoSuitabilityI p = GestoreSuitability.getInstance().getParametroCatalogo(codiceCatalogo);

				// verifico compatibilità
				boolean complessitaCompatibile = new CheckComplessitaDefault().isComplessitaOK(richiesta54, p);

				if (complessitaCompatibile) {
					// Va tutto bene in termini di esperienza e conoscenza
					setEsito(0);
					// The free investable amount is the budget; the info object turns it into a
					// value that respects the title's minimum lots.
					double ctvMassimoArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(richiesta54.getImportoInvestibileLibero());
					double ctvMantengoPerRisposta = 0;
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
			logger.debug(SimulazioneEspCon10.codice + " " + titolo.getCodice() + " ctvMassimo: " + titolo.getCtvMassimo());
			// A later domain entry with the same code replaces the earlier one in the map.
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
