/*
 * Computes, for each security in the request's domain list, a maximum allocable amount checked
 * against the RCONC_9 concentration control, keyed by security code. Before the loop it totals,
 * per threshold key, the ctv of the selected portfolio. For each security that is neither excluded
 * nor blacklisted, it simulates a single holding worth the free amount and asks the control which
 * threshold keys that holding falls under. If there are none, the cap is the free amount;
 * otherwise the cap is the smallest headroom between threshold and current share. Results are
 * rounded to minimum lots and kept positions add nothing.
 */
package it.eltavan.ppe.algoritmi.simulazioni;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.ppe.model.InfoCritiche;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabileI;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.SogliaConcentrazioneKey;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.ControlloSuitabilityFactory;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloRischioConcentrazione9;
import eltavan.utility.RiskEngineException;

public class SimulazioneRischioConcentrazione9 implements SimulazioneI{
	
	// LOGGER
	private static final Logger logger = Logger.getLogger(SimulazioneRischioConcentrazione9.class);
	
	/**
	 * Starts at -1 and changes only through setEsito.
	 */
	private int esito = -1;
	
	// ID dell'algoritmo di simulazione
	public static final String codice = "SIM_RISCHIO_CONCENTRAZIONE_9";

	@Override
	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException {
		Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();
		Richiesta54 richiesta54 = (Richiesta54)messaggio.getRichiesta();
		// Computed once and shared by every security; keys missing from it count as a ctv of 0.
		Map<SogliaConcentrazioneKey, Double> ctvPerConc = determinaCtvPerConcentrazione(richiesta54);
		if (logger.isDebugEnabled()) {
			logger.debug("CONCENTRAZIONE PTF SELEZIONATO");
			for (Iterator iterator = ctvPerConc.keySet().iterator(); iterator.hasNext();) {
				SogliaConcentrazioneKey key = (SogliaConcentrazioneKey) iterator.next();
				double ctv = ctvPerConc.get(key)==null ? 0D : ctvPerConc.get(key).doubleValue();
				logger.debug(key.toString() + ": " + ctv);
			}	
		}
		double importoInvestibile = richiesta54.getParametriPicking().getImportoInvestibile();
		double importoInvestibileLibero = richiesta54.getImportoInvestibileLibero();
		for(TitoloMassimoAllocabileI tit:richiesta54.getListaTitoliMassimoAllocabileDominio()){

			TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile)tit).cloneMe();
			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
			if(infoTitoloSelezionabile==null){
				continue;
			}
			InfoCritiche ic = infoTitoloSelezionabile.getInfoCritiche();
			// A null InfoCritiche is handled like a blacklisted security, so the cap stays 0.
			boolean blkLst = (ic==null || ic.isTitoloInBlackList());
			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto(); 
			double ctvMaxTitolo = 0.0D;
			if(richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto) || blkLst){
				titolo.setCtvMassimo(ctvMaxTitolo);
			} else {

				List<SaldoSuitability> listaSaldi = new ArrayList<SaldoSuitability>();

				SaldoSuitability s1 = new SaldoSuitability();
				s1.setCodice(codiceCompleto);
				s1.setCtv(importoInvestibileLibero);
				listaSaldi.add(s1);

				ControlloRischioConcentrazione9 controllo = (ControlloRischioConcentrazione9) ControlloSuitabilityFactory.getInstance().getControllo("RCONC_9");
				// itero su tutte le soglie di concentrazione
				Map<SogliaConcentrazioneKey, List<SaldoSuitability>> map = controllo.estraiMappaConcentrazione(listaSaldi, 50000d, importoInvestibile);
				// se non c'è concentrazione allore massimo allocabile è uguale all'importo investibile
				if (map.size()==0)
				{
					ctvMaxTitolo = importoInvestibileLibero;
				}
				else
				{
					boolean sogliaValutata = false;
					for (Iterator<SogliaConcentrazioneKey> iterator = map.keySet().iterator(); iterator.hasNext();) {
						SogliaConcentrazioneKey key = iterator.next();
						Double ctvC = ctvPerConc.get(key)==null ? 0D : ctvPerConc.get(key).doubleValue();
						// Turns the current ctv into a share of the investible amount. Example:
						// 15000 out of 100000 gives 0.15.
						double ctvCp = ctvC / importoInvestibile; // percentuale su importo investibile per confronto
						Double soglia = controllo.getSogliaConcentazione(key);
						List<SaldoSuitability> list = map.get(key);
						// se la mappa restituisce solo un saldo e questo è il titolo in esame, allora posso determinare l'allocazione
						if (soglia!=null && list!=null && list.size() ==1)
						{
							SaldoSuitability s2 = list.get(0);
							if (s2.getCodiceCompleto().equalsIgnoreCase(s1.getCodiceCompleto()))
							{
								double ctvSoglia = 0.0D;
								if (ctvCp < soglia)
								{
									// BigDecimal performs the subtraction and multiplication.
									// Example: soglia 0.2, share 0.15 and importoInvestibile
									// 100000 give 5000, then capped at the free amount.
									ctvSoglia = Math.min(Math.max(
											BigDecimal.valueOf(soglia).subtract(BigDecimal.valueOf(ctvCp)).multiply(BigDecimal.valueOf(importoInvestibile)).doubleValue(),
											0.0D),importoInvestibileLibero);
								}
								// The first qualifying key sets the cap and later ones can only
								// lower it.
								ctvMaxTitolo = sogliaValutata ? Math.min(ctvMaxTitolo, ctvSoglia) : ctvSoglia;
								sogliaValutata = true;
							}
						}
					}
				}
			}
			double ctvMaxTitoloArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);
			// I titoli da mantenere non concorrono al massimo allocabile
			double ctvMantengoPerRisposta = 0.0D;
			titolo.setCtvMassimo(
					ctvMantengoPerRisposta + ctvMaxTitoloArrotondato);
			logger.debug(codice + " " + titolo.getCodice()+" ctvMassimo: " + titolo.getCtvMassimo());
			titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);
		}
		return titoloMassimoAllocabileMap;
	}

	/**
	 * Determina il ctv del portafoglio selezionato per ciascuna soglia di concentrazione.
	 * @param richiesta54
	 * @return mappa soglia di concentrazione - ctv
	 */
	private Map<SogliaConcentrazioneKey, Double> determinaCtvPerConcentrazione(Richiesta54 richiesta54) {
		// Returns an empty map when the control finds no concentration.
		Map<SogliaConcentrazioneKey, Double> ctvPerConc = new HashMap<SogliaConcentrazioneKey, Double>();
		List<SaldoSuitability> listaSaldi = new ArrayList<SaldoSuitability>();

		// Raw saldi of ptfSelezionato are passed without cloning or filtering.
		for (Object saldoObject : richiesta54.getPtfSelezionato().getSaldi()) {
			SaldoSuitability saldo = (SaldoSuitability) saldoObject;
			listaSaldi.add(saldo);
		}

		ControlloRischioConcentrazione9 controllo = (ControlloRischioConcentrazione9) ControlloSuitabilityFactory.getInstance().getControllo("RCONC_9");
		// itero su tutte le soglie di concentrazione
		Map<SogliaConcentrazioneKey, List<SaldoSuitability>> map = controllo.estraiMappaConcentrazione(listaSaldi, 50000d, richiesta54.getParametriPicking().getImportoInvestibile());
		// se non c'è concentrazione allore associo ctv a zero
		if (map.size()!=0)
		{
			for (Iterator<SogliaConcentrazioneKey> iterator = map.keySet().iterator(); iterator.hasNext();) {
				SogliaConcentrazioneKey key = iterator.next();
				List<SaldoSuitability> list = map.get(key);
				double ctvS = 0D;
				for (Iterator iteratorSaldi = list.iterator(); iteratorSaldi.hasNext();) {
					SaldoSuitability saldo = (SaldoSuitability) iteratorSaldi.next();
					ctvS += saldo.getCtv();
				}
				// Each key maps to the sum of the ctv of the saldi the control grouped under it.
				ctvPerConc.put(key, new Double(ctvS));
			}
		}

		return ctvPerConc;
	}

	@Override
	public String getCodice() {
		return codice;
	}
	
	@Override
	public int getEsito() {
		return this.esito;
	}
	
	public void setEsito(int esito) {
		this.esito = esito;
	}
}
