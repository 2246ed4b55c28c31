/*
 * Computes, for each security in the request's domain list, the largest amount that can be
 * allocated to it under the concentration-risk rule, and returns these amounts in a map keyed by
 * security code. For each security it loads the selectable info and the catalog parameters. When
 * the concentration check applies, it builds an original and a delta portfolio from the request
 * and asks GestorePortafogliSE and GestoreSuitability for the holdings and ctv grouped by issuer
 * and threshold key. It then turns the gap between threshold and current ctv into a cap. Each
 * result is rounded to minimum lots and, unless Util.isCliente6() holds, the ctv already kept in
 * portfolio is added.
 */
package it.eltavan.ppe.algoritmi.simulazioni;

import it.eltavan.paaengine.logic.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabileI;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.suitabilityEngine.configurazione.SEVariablesI;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo6;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.SogliaConcentrazioneKey;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.utility.RiskEngineException;

public class SimulazioneRischioConcentrazione6 implements SimulazioneI{
	
	// LOGGER
	private static final Logger logger = Logger.getLogger(SimulazioneRischioConcentrazione6.class);
	
	/**
	 * Starts at -1 and is changed only through setEsito; eseguiSimulazione never sets it.
	 */
	private int esito = -1;
	
	// ID dell'algoritmo di simulazione
	public static final String codice = "SIM_RISCHIO_CONCENTRAZIONE_6";
	
	private static final String COMPLESSITA_0 = "0";
	
	private static final String COMPLESSITA_1 = "1";

	@Override
	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException {
		// Securities skipped with continue get no entry here, so callers see them as absent rather
		// than as zero.
		Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();
		Richiesta54 richiesta54 = (Richiesta54)messaggio.getRichiesta();
		String profiloRischio = richiesta54.getParametriMifid().getRischio();
		double importoInvestibile = richiesta54.getParametriPicking().getImportoInvestibile();
		double importoInvestibileLibero = richiesta54.getImportoInvestibileLibero();
		// Evaluated once per request; when true, every security that has catalog parameters gets
		// the free investible amount and no concentration check.
		boolean skClPf = GestoreSuitability.getInstance().checkClProf(richiesta54);
		for(TitoloMassimoAllocabileI tit:richiesta54.getListaTitoliMassimoAllocabileDominio()){
			// The clone returned by cloneMe is the object that receives ctvMassimo and goes into
			// the result map.
			TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile)tit).cloneMe();
			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
			if(infoTitoloSelezionabile==null){
				continue;
			}
			String primoCodice = infoTitoloSelezionabile.getPrimoCodice();
			String secondoCodice = infoTitoloSelezionabile.getSecondoCodice();
			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto(); 
			String codiceCatalogo = infoTitoloSelezionabile.getCodiceCatalogo();
			double ctvMaxTitolo = 0.0D;
			// Excluded securities fall through with ctvMaxTitolo at 0. The value set here is
			// overwritten further down by the rounded 0 plus a kept ctv, and that kept ctv is also
			// 0 under the isCliente6 flag.
			if(Util.isCliente6() && richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto)) {
				titolo.setCtvMassimo(ctvMaxTitolo);
			} else {
				ParametriCatalogo6 pc = (ParametriCatalogo6)GestoreSuitability.getInstance().getParametroCatalogo(codiceCatalogo);
				// A catalog code with no ParametriCatalogo6 drops the security from the result
				// entirely.
				if(pc==null){
					continue;
				}
				if(skClPf || pc.getRischioCredito() != 1) {
					// Propago l'importo investibile
					ctvMaxTitolo = importoInvestibileLibero;
				} else {
					PtfIsr ptfOrig =  this.determinaPtfOrigPerMaxInvestibileConcentrazione(richiesta54,codiceCompleto);
					PtfIsr ptfDelta = this.determinaPtfDeltaPerMaxInvestibileConcentrazione(richiesta54,codiceCompleto);
					// Both helpers always add at least the candidate's own saldo, real or
					// placeholder, so each portfolio holds at least one entry.
					if(ptfOrig==null || ptfDelta ==null || (ptfOrig!=null && ptfOrig.getSaldi().size()==0) || (ptfDelta!=null && ptfDelta.getSaldi().size()==0)) {
						continue;
					}
					
					if((ptfOrig!=null) && (ptfDelta!=null))
					{	
						// Both helpers filter their source lists with the same test, so a size
						// mismatch means the delta portfolio does not hold the same set of
						// securities; such a security is skipped.
						if (ptfOrig.getSaldi().size()!=ptfDelta.getSaldi().size())
							continue;
					}
					
					List<SaldoSuitability> saldiDominio =  GestorePortafogliSE.determinaSaldiPerConcentrazione(ptfOrig, ptfDelta);
					// Both maps are keyed first by issuer code and then by threshold key, and they
					// are built from the same saldi and amounts. This lets the ctv lookups below
					// use the keys of the list map.
					Map<String,Map<SogliaConcentrazioneKey,List<SaldoSuitability>>> concentrazioniPtfPerEmittenteMap = GestoreSuitability.getInstance().getConcentrazioniPtfPerEmittenteMap(saldiDominio,profiloRischio,importoInvestibile);
					Map<String,Map<SogliaConcentrazioneKey,Double>> concentrazioniCtvPerEmittenteMap = GestoreSuitability.getInstance().getConcentrazioniCtvPerEmittenteMap(saldiDominio,profiloRischio,importoInvestibile);
					String codiceEmittente = pc.getCodiceemittente();
					String tipologiaemittente = pc.getTipologiaemittente();
					boolean tipDaCons = false;
					// tipDaCons becomes true when the issuer type matches one of the configured
					// types, ignoring case; a null list leaves it false.
					List<String> tipologieEmittente = SEVariablesI.TIPOLOGIE_EMITTENTE_DA_VERIFICARE.getVectorValues(); 
					if(tipologieEmittente!=null) {
						for(String t: tipologieEmittente) {
							if(t.equalsIgnoreCase(tipologiaemittente)) {
								tipDaCons = true;
								break;
							}
						}
					}
					// An issuer with no concentration entry gets a cap of 0 and is only logged.
					Map<SogliaConcentrazioneKey,List<SaldoSuitability>> concentrazioniPtfMap = concentrazioniPtfPerEmittenteMap.get(codiceEmittente);
					if(concentrazioniPtfMap==null) {
						ctvMaxTitolo = 0.0D;
						logger.debug("Titolo soggetto RC con Emittente non mappato: "+codiceCompleto);
					} else {
						String complessitaTitolo = pc.getComplessita();
						if(tipDaCons && (complessitaTitolo==null || (complessitaTitolo!=null && !complessitaTitolo.equalsIgnoreCase(COMPLESSITA_0) && !complessitaTitolo.equalsIgnoreCase(COMPLESSITA_1)))) {
							// 1)	Se la tipologia dell'emittente del titolo selezionato è fra quelle da considerare e la complessità non è 0 o 1 allora allocazione per il titolo = 0
							ctvMaxTitolo = 0.0D;
						} else if(tipDaCons && (complessitaTitolo!=null && complessitaTitolo.equalsIgnoreCase(COMPLESSITA_0))) {
							// 2)	Se la tipologia dell'emittente del titolo selezionato è fra quelle da considerare e la complessità è pari a 0 allora considerare il minimo investibile %CTV stabilito ad ogni livello
							double soglia = 0.0D;
							// Takes the threshold fraction of the complexity-0 keys times the
							// investible amount; with several such keys the last one visited wins.
							// Example: fraction 0.2 and importoInvestibile 100000 give a soglia of
							// 20000. If the issuer and entity codes are not compatible with the
							// saldi, the whole investible amount becomes the threshold.
							for(SogliaConcentrazioneKey key: concentrazioniPtfMap.keySet()) {
								if(key.getLivelloComplessita().equalsIgnoreCase(COMPLESSITA_0)) {
									soglia = GestoreSuitability.getInstance().getSogliaConcentrazione(key)*importoInvestibile;
									if(!GestoreSuitability.getInstance().isCodiceEntitaCompatibile(pc.getCodiceemittente(),pc.getCodiceEntita(),saldiDominio)) {
										soglia = importoInvestibile;
									}
								}
							}
							// No complexity-0 key, or a zero fraction, leaves soglia at 0 and so a
							// cap of 0.
							if(soglia<=0.0D) {
								ctvMaxTitolo = 0.0D;
							} else {
								int livelloRating = pc.getLivellorating();
								double ctvTotaleConcentrazioniPerEmittentePerComplessitaTotale = 0.0D;
								for(SogliaConcentrazioneKey key: concentrazioniPtfMap.keySet()) {
									int rmin = key.getCodiceRatingMin();
									int rmax = key.getCodiceRatingMax();
									String livCompl = key.getLivelloComplessita();
									String codTipologiaEmittente = key.getCodTipologiaEmittente();
									// Adds the ctv of every key whose rating range contains the
									// security's rating and whose complexity and issuer type equal
									// the security's; negative ctv values count as 0.
									if(rmin<=livelloRating && rmax>=livelloRating && complessitaTitolo.equalsIgnoreCase(livCompl) && tipologiaemittente.equalsIgnoreCase(codTipologiaEmittente)) {
										ctvTotaleConcentrazioniPerEmittentePerComplessitaTotale+=Math.max(0.0D,concentrazioniCtvPerEmittenteMap.get(codiceEmittente).get(key).doubleValue());
									}
								}
								// Headroom is clamped between 0 and the free amount. Example:
								// soglia 20000, existing 15000 and free 10000 give 5000. With
								// existing 25000 the difference is -5000, so the cap is 0.
								ctvMaxTitolo = Math.max(Math.min(importoInvestibileLibero,soglia - ctvTotaleConcentrazioniPerEmittentePerComplessitaTotale),0.0D);
							}
						} else {
							/*
							Max Concentrazione consentita
							a.	si determina la concentrazione per %CTV raggiunta a seguito della prevista introduzione del titolo candidato presso il portafoglio di proposta. In particolare, il CTV considerato includerà l'eventuale ctv preesistente. Si ricorda che la concentrazione sarà determinata sulla base:
							i.	della tipologia emittente del titolo selezionato;
							ii.	del rating del titolo selezionato;
							iii.	del livello di rischiosità del titolo selezionato;
							iv.	del valore del ctv di proposta da introdurre.
							b.	si verifica la soddisfazione del vincolo di massima esposizione sul portafoglio di proposta P rispetto al limite disponibile in relazione a:
							i.	profilo suitability (conservativo/equilibrato/dinamico);
							ii.	copertura del rischio emittente;
							iii.	rating dell'emittente del titolo da introdurre in portafoglio.
							Nel caso in cui il vincolo di cui al punto 5) sia rispettato si propone il titolo candidato, altrimenti no.
							*/
							// Verifica della tipologia dell'emittente del titolo da selezionare con la tipologia emittente della legenda (Tabella Rischio concentrazione)
							// Determino le concentrazioni raggiunte a seguito della prevista introduzione del titolo candidato
							// Determino le soglie max di concentrazioni in corrispondenza dell'entità coinvolta (se presente)
							boolean soglieMultiple = concentrazioniPtfMap.keySet().size()>1;
							// This branch covers complexity "1", or an issuer type that is not in
							// the configured list. With one key the cap is that key's headroom.
							// With several keys the cap is the smallest headroom across keys.
							boolean secondaSoglia = false;
							double ctvMaxTitoloPrimaSoglia = 0.0D;
							for(SogliaConcentrazioneKey key : concentrazioniPtfMap.keySet()) {
								double soglia = GestoreSuitability.getInstance().getSogliaConcentrazione(key)*importoInvestibile;
								if(!GestoreSuitability.getInstance().isCodiceEntitaCompatibile(pc.getCodiceemittente(),pc.getCodiceEntita(),saldiDominio)) {
									soglia = importoInvestibile;
								}
								// A zero threshold on any key forces a cap of 0 and stops the
								// loop, even if earlier keys had given a positive cap.
								if(soglia<=0.0D) {
									ctvMaxTitolo = 0.0D;
									break;
								}
								double ctvTotaleConcentrazioniPerEmittente = Math.max(0.0D,concentrazioniCtvPerEmittenteMap.get(codiceEmittente).get(key).doubleValue());
								// Current ctv above the threshold also forces 0 and stops the
								// loop; ctv exactly equal to the threshold passes and yields a
								// headroom of 0.
								if(!(ctvTotaleConcentrazioniPerEmittente<=soglia)) {
									ctvMaxTitolo = 0.0D;
									break;
								}
								if(!soglieMultiple) {
									ctvMaxTitolo = Math.max(Math.min(importoInvestibileLibero,soglia - ctvTotaleConcentrazioniPerEmittente),0.0D);
									break;
								} else if(!secondaSoglia) {
									ctvMaxTitolo = Math.max(Math.min(importoInvestibileLibero,soglia - ctvTotaleConcentrazioniPerEmittente),0.0D);
									ctvMaxTitoloPrimaSoglia = ctvMaxTitolo;
									secondaSoglia = true;
								} else {
									// Keeps the running minimum. Example: with free 50000, key A
									// (threshold 30000, ctv 10000) gives 20000 and key B
									// (threshold 25000, ctv 20000) gives 5000, so the cap ends at
									// 5000.
									ctvMaxTitolo = Math.min(Math.max(Math.min(importoInvestibileLibero,soglia - ctvTotaleConcentrazioniPerEmittente),0.0D),ctvMaxTitoloPrimaSoglia);
									ctvMaxTitoloPrimaSoglia = ctvMaxTitolo;
								}
							}
						}
					}
				}
			}
			// The cap is reduced to a quantity that respects the security's minimum lots before
			// the kept ctv is added.
			double ctvMaxTitoloArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);
			// Gestione ctv da mantenere
			double ctvInPtfMantengo = GestoreTitoli.getInstance().getCtvInPtfCodiceCatalogoCompleto(richiesta54.getPtfMantengo() ,primoCodice, secondoCodice, codiceCompleto);
			// Under the isCliente6 flag the kept position does not add to the maximum.
			double ctvMantengoPerRisposta = Util.isCliente6() ? 0.0D : ctvInPtfMantengo;
			titolo.setCtvMassimo(ctvMantengoPerRisposta + ctvMaxTitoloArrotondato);
			logger.debug(codice + " " + titolo.getCodice() + " ctvMassimo: " + titolo.getCtvMassimo());
			titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);
		}
		return titoloMassimoAllocabileMap;
	}
	
	/**
	 * Clones the selected-portfolio saldi of other securities that isTitoloInPtf finds in
	 * ptfSelezionato, plus the candidate's own saldo. If the candidate is absent, a zero-ctv
	 * placeholder with its code is added, so the candidate always appears exactly in the result. A
	 * null or empty codiceCompleto matches neither branch.
	 */
	private PtfIsr determinaPtfOrigPerMaxInvestibileConcentrazione(Richiesta54 richiesta54,String codiceCompleto){
		PtfIsr ptfOrig = new PtfIsr();

		boolean titoloInPtf = false;
		for (Object saldoObject1 : richiesta54.getPortafoglioSelezionato().getSaldi()) {
			SaldoSuitability saldoPortafoglioSelezionato = (SaldoSuitability) saldoObject1;		
			if (codiceCompleto != null && !codiceCompleto.equalsIgnoreCase("") 
					&& (!codiceCompleto.equalsIgnoreCase(saldoPortafoglioSelezionato.getCodiceCompleto()))
					&& GestoreTitoli.getInstance().isTitoloInPtf(richiesta54.getPtfSelezionato(),saldoPortafoglioSelezionato.getCodiceCompleto())) 
			{
				SaldoSuitability saldoOrig = (SaldoSuitability)saldoPortafoglioSelezionato.clone();
				ptfOrig.add(saldoOrig);
			}
			else if (codiceCompleto != null && !codiceCompleto.equalsIgnoreCase("") 
					&&	(codiceCompleto.equalsIgnoreCase(saldoPortafoglioSelezionato.getCodiceCompleto()))) {
				titoloInPtf = true; 
				SaldoSuitability saldoOrig = (SaldoSuitability)saldoPortafoglioSelezionato.clone();
				ptfOrig.add(saldoOrig);
			}
			
		}
		if (!titoloInPtf){  
			SaldoSuitability saldoOrig = new SaldoSuitability();
			saldoOrig.setCodice(codiceCompleto);
			saldoOrig.setCtv(0.0D);
			ptfOrig.add(saldoOrig);
		}
		return ptfOrig;
	}
	
	/**
	 * Same selection over the delta portfolio, with membership still tested against
	 * ptfSelezionato. Here the candidate's own saldo is cloned with ctv set to 0, so the candidate
	 * always contributes nothing to the delta side.
	 */
	private PtfIsr determinaPtfDeltaPerMaxInvestibileConcentrazione(Richiesta54 richiesta54,String codiceCompleto){
		PtfIsr ptfDelta = new PtfIsr();
		boolean titoloInPtf = false;

		for (Object saldoObject1 : richiesta54.getPortafoglioSelezionatoDelta().getSaldi()) {
			SaldoSuitability saldoPortafoglioSelezionatoDelta = (SaldoSuitability) saldoObject1;
			if (codiceCompleto != null && !codiceCompleto.equalsIgnoreCase("") 
					&& (!codiceCompleto.equalsIgnoreCase(saldoPortafoglioSelezionatoDelta.getCodiceCompleto()))
					&& GestoreTitoli.getInstance().isTitoloInPtf(richiesta54.getPtfSelezionato(),saldoPortafoglioSelezionatoDelta.getCodiceCompleto())) 
			{
				SaldoSuitability saldoDelta = (SaldoSuitability)saldoPortafoglioSelezionatoDelta.clone();
				ptfDelta.add(saldoDelta);
			}
			else if (codiceCompleto != null && !codiceCompleto.equalsIgnoreCase("") &&
					(codiceCompleto.equalsIgnoreCase(saldoPortafoglioSelezionatoDelta.getCodiceCompleto()))) {
				SaldoSuitability saldoDelta = (SaldoSuitability)saldoPortafoglioSelezionatoDelta.clone();
				saldoDelta.setCtv(0D);
				ptfDelta.add(saldoDelta);
				titoloInPtf = true;
			}
		}
		if (!titoloInPtf){ 
			SaldoSuitability saldoDelta = new SaldoSuitability();
			saldoDelta.setCodice(codiceCompleto);
			saldoDelta.setCtv(0.0D);
			ptfDelta.add(saldoDelta);
		}
		return ptfDelta;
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
