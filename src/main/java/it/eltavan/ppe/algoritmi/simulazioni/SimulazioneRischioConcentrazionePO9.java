/*
 * Computes, for each selectable security in the request's domain list, how much can be invested in
 * it before its concentration group reaches the RCONC_PO_9 threshold. A private pass first sums
 * the selected portfolio's balances per concentration key. The main loop then tests each security
 * alone and turns the headroom under its key's threshold into an amount. Both passes use the same
 * control, global limit and total investable amount, and results are rounded to minimum lots and
 * keyed by security code.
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
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.ControlloSuitabilityFactory;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloRischioConcentrazionePO9;
import eltavan.utility.RiskEngineException;

/**
 * Simulazione per il controllo RCONC_PO_9
 */
public class SimulazioneRischioConcentrazionePO9 implements SimulazioneI {

	private static final Logger logger = Logger.getLogger(SimulazioneRischioConcentrazionePO9.class);

	private int esito = -1;

	public static final String codice = "SIM_RISCHIO_CONCENTRAZIONE_PO_9";

	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException {

		Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap= new HashMap<String, TitoloMassimoAllocabile>();

		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();		
		Map<SogliaConcentrazioneKey, Double> ctvPerConc = determinaCtvPerConcentrazione(richiesta54);

		if (logger.isDebugEnabled()){
			logger.debug("CONCENTRAZIONE PTF SELEZIONATO");
			Iterator<SogliaConcentrazioneKey> it = ctvPerConc.keySet().iterator();
			while(it.hasNext()) {
				SogliaConcentrazioneKey key = it.next();
				// A key whose value is null is logged as 0.0, the same default used when sizing
				// below.
				double ctv = ctvPerConc.get(key)==null ? 0.0 : (ctvPerConc.get(key)).doubleValue();
				logger.debug(key.toString() + ": " + ctv);
			}
		}

		double importoInvestibile = richiesta54.getParametriPicking().getImportoInvestibile();
		double importoInvestibileLibero = richiesta54.getImportoInvestibileLibero();

		for (TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio()) { 	
			// Results are set on the object returned by cloneMe, not on the request's list entry.
			TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile)tit).cloneMe();
			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
			// Securities with no selectable info are skipped entirely and do not appear in the
			// returned map.
			if(infoTitoloSelezionabile==null)continue;
			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();

			double ctvMaxTitolo = 0d;

			boolean titoloDaEscludere = richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto);
			InfoCritiche ic = infoTitoloSelezionabile.getInfoCritiche();
			// Missing critical info counts as blacklisted, so it leaves the maximum at 0 before
			// lot rounding, as exclusion does.
			boolean blkLst = (ic==null)||(ic.isTitoloInBlackList());

			if(!(titoloDaEscludere||blkLst)) {

				// The security is tested as one balance worth the whole free amount to find which
				// concentration key it falls under.
				List<SaldoSuitability> listaSaldi = new ArrayList<SaldoSuitability>();
				SaldoSuitability s1 = new SaldoSuitability();
				s1.setCodice(codiceCompleto);
				s1.setCtv(importoInvestibileLibero);
				listaSaldi.add(s1);

				ControlloRischioConcentrazionePO9 controllo = 
					(ControlloRischioConcentrazionePO9)ControlloSuitabilityFactory.getInstance().getControllo("RCONC_PO_9");
				Map<SogliaConcentrazioneKey, List<SaldoSuitability>> map = 
					controllo.estraiMappaConcentrazione(listaSaldi, GestoreSuitability.getInstance().getParametri().getLimiteConcentrazione(), importoInvestibile);

				// An empty map means the control gave this security no concentration key, so the
				// whole free amount is allowed.
				if (map.size()==0){
					ctvMaxTitolo = importoInvestibileLibero;
				} else {
					SogliaConcentrazioneKey key = map.keySet().iterator().next();
					Double ctvC = ctvPerConc.get(key)==null ? 0.0 : (ctvPerConc.get(key)).doubleValue();
					// Current share of the total investable amount already in this key; a total of
					// zero makes the share NaN or infinite, so the test below fails and leaves 0.
					double ctvCp = ctvC / importoInvestibile;
					Double soglia = controllo.getSogliaConcentrazione(key);
					boolean isListaOK = (map.get(key) != null && map.get(key).size() == 1); 
					// Headroom is granted only with a configured threshold, a current share
					// strictly below it and a key list holding exactly this one balance; otherwise
					// the maximum stays 0.
					if(soglia!=null && ctvCp <  soglia.doubleValue() && isListaOK) {
						// BigDecimal.valueOf uses each double's decimal string form. Example:
						// threshold 0.25 and 15000 held of 100000 give share 0.15 and headroom
						// 0.10 times 100000 = 10000, which is then capped at a free amount of 8000
						// to give 8000.
						BigDecimal diff = BigDecimal.valueOf(soglia.doubleValue()).subtract(BigDecimal.valueOf(ctvCp));
						BigDecimal valoreCtv = diff.multiply(BigDecimal.valueOf(importoInvestibile));	
						ctvMaxTitolo = Math.min(Math.max(valoreCtv.doubleValue(),0d),importoInvestibileLibero);
					} 				
				}
			}

			double ctvMaxTitoloArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);
			double ctvMantengoPerRisposta = 0d;

			titolo.setCtvMassimo(ctvMantengoPerRisposta + ctvMaxTitoloArrotondato);
			logger.debug(codice +" " + titolo.getCodice() + " ctvMassimo: " + titolo.getCtvMassimo()); 
			titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);
		} 	

		return titoloMassimoAllocabileMap;
	}

	/**
	 * Sums the ctv of the selected portfolio's balances under each key the control assigns; for
	 * example, balances of 3000 and 2000 under one key give 5000. Each saldo must be a
	 * SaldoSuitability or the cast fails. An empty control result returns an empty map, which the
	 * caller reads as 0 for every key.
	 */
	private Map<SogliaConcentrazioneKey, Double> determinaCtvPerConcentrazione(Richiesta54 richiesta54) {

		Map<SogliaConcentrazioneKey, Double> ctvPerConc = new HashMap<SogliaConcentrazioneKey, Double>();

		List<SaldoSuitability> listaSaldi = new ArrayList<SaldoSuitability>();
		for(Object saldoObject : richiesta54.getPtfSelezionato().getSaldi())
			listaSaldi.add((SaldoSuitability)saldoObject);

		ControlloRischioConcentrazionePO9 controllo = 
			(ControlloRischioConcentrazionePO9)ControlloSuitabilityFactory.getInstance().getControllo("RCONC_PO_9");
		Map<SogliaConcentrazioneKey, List<SaldoSuitability>> map = 
			controllo.estraiMappaConcentrazione(listaSaldi, GestoreSuitability.getInstance().getParametri().getLimiteConcentrazione(), richiesta54.getParametriPicking().getImportoInvestibile());

		if (map.size()==0){
			return ctvPerConc;
		}

		Iterator<SogliaConcentrazioneKey> iterator = map.keySet().iterator();
		while(iterator.hasNext()){
			SogliaConcentrazioneKey key = iterator.next();
			List<SaldoSuitability> list = map.get(key);

			double ctvS = 0d;
			Iterator iterator2 = list.iterator();
			while(iterator2.hasNext()){
				SaldoSuitability saldo = (SaldoSuitability)iterator2.next();
				ctvS = ctvS + saldo.getCtv();
			}
			ctvPerConc.put(key, new Double(ctvS));
		}

		return ctvPerConc;
	}

	public String getCodice() {
		return codice;
	}

	public int getEsito() {
		return this.esito;
	}

	public void setEsito(int esito) {
		this.esito = esito;
	}
}
