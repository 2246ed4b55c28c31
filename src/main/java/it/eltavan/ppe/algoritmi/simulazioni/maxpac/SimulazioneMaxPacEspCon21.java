/*
 * For each title in the request's domain list, computes a maximum PAC amount, depending on whether
 * the title may be offered at all under the complexity, knowledge and management checks. A title
 * with no InfoTitoloSelezionabile entry is left out of the result. An excluded, blacklisted or
 * not-Mifid title gets 0. A title that passes both checks, or a request under professional
 * management, gets the saldo's MAX_CTV_PAC. The amount goes through correggiRata before it is
 * stored under the title code. esito is overwritten for each title, so after a run it reflects the
 * last title handled, or stays -1 if none was.
 */
package it.eltavan.ppe.algoritmi.simulazioni.maxpac;

import it.eltavan.ppe.algoritmi.simulazioni.SimulazioneI;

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

public class SimulazioneMaxPacEspCon21 implements SimulazioneI{

	public final static String CODICE = "SIM_ESP_CON_21";
	private static final Logger LOGGER = Logger.getLogger(SimulazioneMaxPacEspCon21.class);

	private int esito = -1;
	
	
	@Override
	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException {
		
		// Keyed by titolo code, so a later domain entry with the same code replaces an earlier
		// one.
		Map<String,TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String,TitoloMassimoAllocabile>();
		Richiesta54 richiesta54 = (Richiesta54)messaggio.getRichiesta();
		for(TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio()){
			// Results are set on the object returned by cloneMe rather than directly on the
			// request's list element.
			TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile)tit).cloneMe();
			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
			// Titles without selectable info are skipped entirely, not stored with 0.
			if(infoTitoloSelezionabile == null){
				continue;
			}
			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
			SaldoSuitability saldo = infoTitoloSelezionabile.getSaldo();
			InfoCritiche ic = infoTitoloSelezionabile.getInfoCritiche();
			double ctvMaxTitolo;
			// Missing InfoCritiche is treated the same as a blacklisted title.
			boolean blkLst  = ic == null || ic.isTitoloInBlackList();
			// The catalog parameters are fetched before the exclusion test because both the
			// not-Mifid flag and the two compatibility checks below read them.
			ParametriCatalogo21 p = (ParametriCatalogo21) GestoreSuitability.recuperaCodiceCatalogo21(saldo,true);
			boolean noMifid =  p.isNotMifid();
			if (richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto) || blkLst || noMifid){
				this.setEsito(2);
				ctvMaxTitolo = 0.0;
			} else {			
				boolean complessitaCompatibile = new CheckComplessita21().isComplessitaOK(richiesta54, p);
				boolean conoscenzaCompatibile = new CheckConoscenza21().isConoscenzaOK(richiesta54, p);
				// Professional management is accepted even when complexity or knowledge fails; the
				// checks are evaluated first regardless.
				if ((complessitaCompatibile && conoscenzaCompatibile) || new CheckGestione21().isGestioneProfessionale(richiesta54)){
					this.setEsito(0);
					ctvMaxTitolo = infoTitoloSelezionabile.getSaldo().getPropertyAsDouble("MAX_CTV_PAC");			
				} else {
						this.setEsito(2);
						ctvMaxTitolo = 0.0;
				}
			}
			// The correction runs even on a 0 amount, so the stored value is whatever correggiRata
			// returns for 0.
			double ctvCorretto = infoTitoloSelezionabile.correggiRata(ctvMaxTitolo); 
			titolo.setCtvMassimo(ctvCorretto);
			LOGGER.debug("SIM_ESP_CON_21 "+titolo.getCodice()+" ctvMassimo: "+ctvMaxTitolo + ", ctvCorretto: "+ctvCorretto);
			titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);
		}
		return titoloMassimoAllocabileMap;
	}

	@Override
	public String getCodice() {
		return CODICE;
	}

	public void setEsito(int esito) {
		this.esito = esito;
		
	}

	@Override
	public int getEsito() {
		return this.esito;
	}

}
