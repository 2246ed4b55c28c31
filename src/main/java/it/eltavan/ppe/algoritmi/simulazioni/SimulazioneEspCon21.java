/*
 * Computes per-title maximum allocable amounts under the 21 checks and returns them keyed by title
 * code. A title is zeroed when the request excludes it, when it is blacklisted or lacks critical
 * info, or when its catalog parameters are flagged not-MiFID. Otherwise it gets the lot-rounded
 * free investable amount if both the complexity and knowledge checks pass, or if the request
 * qualifies for professional management. Catalog parameters come from the title's suitability
 * balance, not from a catalog code. The esito field ends with the last title's outcome, or -1.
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
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo21;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.check.impl.CheckComplessita21;
import eltavan.riskEngine.suitabilityEngine.supplier.check.impl.CheckConoscenza21;
import eltavan.riskEngine.suitabilityEngine.supplier.check.impl.CheckGestione21;
import eltavan.utility.RiskEngineException;

public class SimulazioneEspCon21 implements SimulazioneI {
	public static final String codice = "SIM_ESP_CON_21";
	private static final Logger logger = Logger.getLogger(SimulazioneEspCon21.class);

	/**
	 * Overwritten for every processed title, with 0 when a cap is computed and 2 when it is
	 * zeroed.
	 */
	private int esito = -1;
	
	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException {
		Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();
		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();
		for (TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio()) {
			TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile) tit).cloneMe();
			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
			// Titles without selectable info produce no entry in the result map.
			if (infoTitoloSelezionabile == null) continue;
			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
			SaldoSuitability saldo = infoTitoloSelezionabile.getSaldo();
			InfoCritiche ic = infoTitoloSelezionabile.getInfoCritiche();
			boolean blkLst = ((ic == null)? true : ic.isTitoloInBlackList());//se non ho informazioniCritiche lo considero in black list
			// This runs before the exclusion test because the not-MiFID flag is part of it, so the
			// lookup happens even for excluded titles. The result is cast to ParametriCatalogo21.
			ParametriCatalogo21 p = (ParametriCatalogo21) GestoreSuitability.recuperaCodiceCatalogo21(saldo, true);
			boolean noMifid = p.isNotMifid();
			if (richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto) || blkLst || noMifid) {
				setEsito(2);
				titolo.setCtvMassimo(0.0);
			} else {
				boolean complessitaCompatibile = new CheckComplessita21().isComplessitaOK(richiesta54, p);
				// Both checks run on their own lines, so each is evaluated even when the other has
				// already failed.
				boolean conoscenzaCompatibile = new CheckConoscenza21().isConoscenzaOK(richiesta54,p);
				// CheckGestione21 is called only when the complexity and knowledge pair fails. A
				// professional-management request then makes the title eligible on its own.
				if ((complessitaCompatibile && conoscenzaCompatibile) || new CheckGestione21().isGestioneProfessionale(richiesta54)) {
					setEsito(0);
					double ctvMassimoArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(richiesta54.getImportoInvestibileLibero());
					// Stored as is, with nothing added; e.g. a rounded amount of 2500 becomes a
					// cap of 2500.
					titolo.setCtvMassimo(ctvMassimoArrotondato);
				} else {
					setEsito(2);
					titolo.setCtvMassimo(0.0);
				}
			}
			logger.debug(getCodice() + " " + titolo.getCodice() + " ctvMassimo: " + titolo.getCtvMassimo());
			// Keyed by title code, so a repeated code keeps the last title written.
			titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);
		}
		return titoloMassimoAllocabileMap;
	}

	public String getCodice() {
		return SimulazioneEspCon21.codice;
	}

	public void setEsito(int esito) {
		this.esito = esito;
	}

	public int getEsito() {
		return esito;
	}
}
