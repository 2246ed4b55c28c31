/*
 * Limits, for each security in the request's allocable domain, the PAC amount to the room left on
 * the security's need area. The need constraints are extracted once per call. Each eligible
 * security starts from its MAX_CTV_PAC property. Unless the adherence type is AD or M, that value
 * is reduced to what the need area still allows after the value already allocated there. Each
 * result passes through the security's correggiRata before being stored by code.
 */
package it.eltavan.ppe.algoritmi.simulazioni.maxpac;

import it.eltavan.ppe.algoritmi.simulazioni.SimulazioneI;
import it.eltavan.ppe.gestori.GestorePortafogliBisogno21;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.ppe.model.InfoCritiche;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabileI;
import eltavan.riskEngine.ppe.model.Vincolo;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.utility.RiskEngineException;

public class SimulazioneMaxPacAllocazioneBisogni21 implements SimulazioneI {

	public static final String CODICE = "SIM_BISOGNI_21";
	
	private static final Logger LOGGER = Logger.getLogger(SimulazioneMaxPacAllocazioneBisogni21.class);
	
	/**
	 * Stays -1 until a security with selection info is processed, and is not reset per call. After
	 * a run it holds 0 or 2 from the last such security, or its previous value if every security
	 * was skipped.
	 */
	private int esito = -1;
	
	@Override
	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException {
		
		Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();
		
		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();
		
		List<Vincolo> vincoliBisogni = GestorePortafogliBisogno21.estraiVincoliBisogni(richiesta54.getVincoli());
		
		for (TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio()) {
			TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile)tit).cloneMe();
			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
			if(infoTitoloSelezionabile == null) continue;
			
			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
			InfoCritiche ic = infoTitoloSelezionabile.getInfoCritiche();
			
			double ctvMaxTitolo = 0.0d;
			
			boolean blkLst = ic == null || ic.isTitoloInBlackList();
			// Missing critical info is treated like a blacklisted security, which gets 0 and esito
			// 2.
			if(!richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto) && !blkLst){
				setEsito(0);
				
				SaldoSuitability sTest = infoTitoloSelezionabile.getSaldo();
				
				//recupero max ctv allocabile da PC e PAC del candidato
				double maxCtvPac = sTest.getPropertyAsDouble("MAX_CTV_PAC");
				
				ctvMaxTitolo = maxCtvPac;
	
				// The comparison ignores case. A null adherence type also enters this branch,
				// since equalsIgnoreCase(null) returns false.
				if(!"AD".equalsIgnoreCase(richiesta54.getTipoAderenza()) && !"M".equalsIgnoreCase(richiesta54.getTipoAderenza())) {
					int codiceBisognoTtiolo = GestorePortafogliBisogno21.getCodiceBisogno(
						GestorePortafogliBisogno21.recuperaParametriPPDaAggregante(infoTitoloSelezionabile.getSaldo()));
	
					//il mantengo è il ctv già allocato su quel bisogno
					double ctvAllocatoSuBisogno = richiesta54.getCtvAllocatoSuAreeBisogni()[codiceBisognoTtiolo-1];
					double ctvMaxSuBisogno = GestorePortafogliBisogno21.maxAllocabileSuBisogno(vincoliBisogni,
																		richiesta54.getParametriPicking().getImportoInvestibile(), 
																		codiceBisognoTtiolo,
																		richiesta54.getPortafoglioSelezionato());
					
					// Example: need limit 10000, already allocated 7000, PAC max 5000 gives 3000.
					// With 12000 allocated the negative room is clamped to 0.
					ctvMaxTitolo = Math.max(Math.min(ctvMaxSuBisogno-ctvAllocatoSuBisogno, maxCtvPac),0.0d);
					
					LOGGER.debug("Bisogno " + codiceBisognoTtiolo + " mantengo: " + ctvAllocatoSuBisogno);
				} else {
					LOGGER.debug("TipoAderenza: " + richiesta54.getTipoAderenza() + ", simulazione bisogni=importo libero");
				}
			
			} else {
				setEsito(2);
				ctvMaxTitolo = 0.0d;
			}
			
			// Applied to every result, 0 included, so the stored value is the corrected
			// installment rather than the raw maximum.
			double ctvCorretto = infoTitoloSelezionabile.correggiRata(ctvMaxTitolo);
			titolo.setCtvMassimo(ctvCorretto);
			LOGGER.debug(CODICE + " " + titolo.getCodice() + " ctvMassimo: " + ctvMaxTitolo + ", ctvCorretto: " + ctvCorretto);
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
		return esito;
	}
	
	
}
