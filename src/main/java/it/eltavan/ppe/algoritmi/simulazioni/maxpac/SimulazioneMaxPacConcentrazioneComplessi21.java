/*
 * Scales the PAC maximum of each security in the request's allocable domain by a factor alpha.
 * Alpha keeps the cumulative share held in complexity classes within the concentration thresholds
 * for the client's risk. The selected portfolio plus a placeholder for the free amount gives the
 * test distribution. If that distribution already exceeds a threshold, each threshold is raised to
 * the level held in the kept portfolio. For each eligible non-professional, non-appropriateness
 * security, alpha is the smallest ratio over the classes up to the security's own. The result then
 * passes through correggiRata.
 */
package it.eltavan.ppe.algoritmi.simulazioni.maxpac;

import it.eltavan.ppe.algoritmi.simulazioni.SimulazioneI;
import it.eltavan.utility.engines.EngineUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.model.InfoCritiche;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabileI;
import eltavan.riskEngine.ppe.supplier.GestorePortafogli;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.ComplessitaTitoloI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo21;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.check.impl.CheckGestione21;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloRischioConcentrazioneComplessi21;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.utility.RiskEngineException;

public class SimulazioneMaxPacConcentrazioneComplessi21 implements SimulazioneI {

	public static final String CODICE = "SIM_CONCENTRAZIONE_COMPLESSI_21";
	
	private static final Logger LOGGER = Logger.getLogger(SimulazioneMaxPacConcentrazioneComplessi21.class);
	
	private int esito = -1;
	
	@Override
	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException {
		Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();
		
		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();
		
		double ii = richiesta54.getParametriPicking().getImportoInvestibile();
		
		//in questa richiesta ho il ptf di partenza + inv libero
		double iil = richiesta54.getImportoInvestibileLibero();
		
		//ptf selezionato con il fittizio per l'investibile libero
		PtfIsr ptfSelezionatoConFittizio = GestorePortafogli.determinaPtfSelezionatoConFittizio(iil, richiesta54.getPtfSelezionato());

	
		// Both arrays are read by position in the complexity class list, so their length and order
		// must match that list.
		double[] distTest = ControlloRischioConcentrazioneComplessi21.getCumulatePtf(ptfSelezionatoConFittizio.getSaldi(),ii);
		double[] distSoglia = ControlloRischioConcentrazioneComplessi21.getSoglieCumulate(richiesta54.getParametriMifid().getRischio(),ii);
		boolean ptfTestAdeguato = checkPtfAdeguatoPerConcCompl(distTest, distSoglia);
		
		if(LOGGER.isDebugEnabled()) {
			LOGGER.debug("Ptf ptfSelezionatoConFittizio: ");
			for (Iterator<Saldo> iterator = ptfSelezionatoConFittizio.getSaldi().iterator(); iterator.hasNext();) {
				SaldoSuitability s = (SaldoSuitability)iterator.next();
				LOGGER.debug(s.getCodiceCompleto() + ": ctv=" + s.getCtv() + ", qta=" + s.getQuantita() + 
							", vr=" + s.getValoreRichiesta()+ ", vesp=" + s.getValoreEsp() + ", vpv=" + s.getValorePv());
			}
			LOGGER.debug("distrubuzione ptfSelezionato: " + Arrays.toString(distTest));
			LOGGER.debug("distrubuzione soglie: " + Arrays.toString(distSoglia));
			LOGGER.debug("ptfTestAdeguato: " + ptfTestAdeguato);
		}
		
		// When the portfolio already breaks a threshold, each threshold is raised to the kept
		// portfolio's share, so existing concentration does not drive the limit to zero.
		if(!ptfTestAdeguato) {
			double[] distOld = ControlloRischioConcentrazioneComplessi21.getCumulatePtf(richiesta54.getPtfMantengo().getSaldi());

			LOGGER.debug("distrubuzione distOld: " + Arrays.toString(distOld));

			distSoglia = aggiornaSoglieAdeguatezza(distOld, distSoglia);
			LOGGER.debug("distrubuzione soglie aggiornate: " + Arrays.toString(distSoglia));

		}
		
		List<ComplessitaTitoloI> listaClassiComplessita  = ControlloRischioConcentrazioneComplessi21.getListaComplessita();
		
		// This and the excluded branch are the only setEsito calls in the method, so esito is 2
		// after every run.
		setEsito(2);
		
		for (TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio()) {
			TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile)tit).cloneMe();
			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
			if(infoTitoloSelezionabile == null) continue;
			
			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
			SaldoSuitability saldo = infoTitoloSelezionabile.getSaldo();
			InfoCritiche ic = infoTitoloSelezionabile.getInfoCritiche();
			SaldoSuitability sTest = infoTitoloSelezionabile.getSaldo();
			boolean blkLst = ic == null || ic.isTitoloInBlackList();
			double ctvMaxTitolo = 0.0d;
			
			double maxCtvPac = sTest.getPropertyAsDouble("MAX_CTV_PAC");

			// Checked before exclusion and blacklist, so for professional management every
			// security with selection info gets its full PAC maximum.
			if (new CheckGestione21().isGestioneProfessionale(richiesta54)){
				ctvMaxTitolo = maxCtvPac;
				LOGGER.debug("cliente professionale, skip simulazione");
			} else if(!richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto) && !blkLst){
				if(richiesta54.isAppropriatezza()){
					ctvMaxTitolo = maxCtvPac;
				} else {
					ParametriCatalogo21 pc = (ParametriCatalogo21)GestoreSuitability.recuperaCodiceCatalogo21(saldo, true);
					double alpha = 0.0;
					// With no catalog parameters, alpha stays 0 and the security gets 0.
					if (pc!=null){
						String classeTitolo = pc.getComplessita();
						
						LOGGER.debug("controllo su titolo: " + codiceCompleto + " classeCompl: " + classeTitolo);
						
						double multiploPvp = sTest.getPropertyAsDouble("multiploPvp");
						double maxRata = sTest.getPropertyAsDouble("maxRataPac");
						double pvp = sTest.getPropertyAsDouble("PRIMO_VERSAMENTO_PIANO");
						double importoInvestibile = richiesta54.getParametriPicking().getImportoInvestibile();
							
						alpha = 1.0d;
						// Runs from the last class down to index 1; the class at index 0 never
						// limits alpha.
						for (int i = listaClassiComplessita.size()-1; i > 0; i--){
							ComplessitaTitoloI compl = listaClassiComplessita.get(i);
							
							// si controllano le classi con codice minore o uguale a quella del titolo
							if (Integer.parseInt(compl.getCodice())<=(Integer.parseInt(classeTitolo))){
								double cumulataPerBucket = distSoglia[i];
								
								double hpMifid = cumulataPerBucket * importoInvestibile ;
								double hpMifidPic = cumulataPerBucket * maxCtvPac;
								// A multiploPvp of -1 selects the first plan payment instead of
								// multiple times the maximum installment.
								double hpRata = EngineUtils.areEqual(multiploPvp, -1.0d) ?
										pvp * cumulataPerBucket : multiploPvp * maxRata * cumulataPerBucket;
								
								double denominatorePac = maxCtvPac - hpMifidPic +hpRata;
								
								// quanto ho mantenuto di pf test di quella classe complessita
								double mantengo = distTest[i] * importoInvestibile;
								// Class code 1 or a near-zero denominator gives 1. Example:
								// importoInvestibile 10000, maxCtvPac 6000, threshold 0.3, held
								// 0.2, pvp 1000 with multiploPvp -1. That gives hpMifid 3000,
								// hpMifidPic 1800, hpRata 300, denominator 4500 and mantengo 2000,
								// so alphai = 1000/4500 ≈ 0.222, about 1333 allocable.
								double alphai =  (Integer.parseInt(compl.getCodice()) != 1 && !EngineUtils.areEqual(denominatorePac, 0.0d, 1e-08)) ?
										Math.max(0d, Math.min( (Math.max(hpMifid-mantengo, 0d) / denominatorePac), 1.0d)) : 1.0d;
								
								alpha = Math.min(alphai, alpha);
								
								if(LOGGER.isDebugEnabled()) {
									LOGGER.debug("------- complessita: " + compl.getCodice() + " ----------");
									LOGGER.debug("multiploPvp: " + multiploPvp);
									LOGGER.debug("hpMifid: " + hpMifid);
									LOGGER.debug("hpMifidPic: " + hpMifidPic);
									LOGGER.debug("hpRata: " + hpRata);
									LOGGER.debug("denominatorePac: " + denominatorePac);
									LOGGER.debug("mantengo: " + mantengo);
									LOGGER.debug("alpha: " + alphai);
								}
							}
						}
					}
					
					ctvMaxTitolo = alpha * maxCtvPac;
				}
			
			} else {
				setEsito(2);
				ctvMaxTitolo = 0.0d;
			}
			
			double ctvCorretto = infoTitoloSelezionabile.correggiRata(ctvMaxTitolo);
			titolo.setCtvMassimo(ctvCorretto);
			LOGGER.debug(CODICE + " " + titolo.getCodice() + " ctvMassimo: " + ctvMaxTitolo + ", ctvCorretto: " + ctvCorretto);
			titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);
		}
		
		return titoloMassimoAllocabileMap;
	}
	
	/**
	 * Index 0 is skipped. A tolerance of 1e-08 stops rounding noise from marking the portfolio
	 * inadequate.
	 */
	private boolean checkPtfAdeguatoPerConcCompl(double[] distTest,	double[] distSoglia) {
		for (int i = 1; i < distTest.length; i++){
			if (distTest[i] > distSoglia[i] +1e-08){
				return false;
			}
		}
		return true;
	}

	/**
	 * Takes the element-wise maximum over the length of distOld; distSoglia must be at least that
	 * long.
	 */
	private double[] aggiornaSoglieAdeguatezza(double[] distOld, double[] distSoglia) {
		double[] soglieAgg = new double[distOld.length];
		for (int i=0;i<distOld.length;i++){
			if (distOld[i]>distSoglia[i]){
				soglieAgg[i] = distOld[i];
			} else{
				soglieAgg[i] = distSoglia[i];
			}
		}
		return soglieAgg;
	}
	
	@Override
	public String getCodice() {
		return CODICE;
	}

	@Override
	public int getEsito() {
		return esito;
	}

	public void setEsito(int esito) {
		this.esito = esito;
	}

}
