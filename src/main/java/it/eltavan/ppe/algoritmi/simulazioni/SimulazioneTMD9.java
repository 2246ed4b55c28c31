/*
 * Computes, for each security in the request's allocable domain, the largest amount that can be
 * added without breaking the cumulative time-horizon limits of the selected portfolio, then rounds
 * it to the security's minimum lots. eseguiSimulazione chooses the bucket percentages (the
 * standard set, or the original set for improving securities) and calls getCtvMax. getCtvMax walks
 * the buckets up to the security's own. For each bucket it compares the threshold share of the
 * investible amount with the portfolio value already held in that bucket or later ones. The esito
 * field is written during the run and read back through getEsito.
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
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.SupplierSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD9;
import eltavan.utility.RiskEngineException;

public class SimulazioneTMD9 extends SupplierSuitability implements SimulazioneI {

	private static final Logger logger = Logger.getLogger(SimulazioneTMD9.class);
	
	/**
	 * Stays -1 until eseguiSimulazione runs. Afterwards it is 0 if any eligible non-improving
	 * security was computed, otherwise 1 if an improving one was computed with TMDMIGL_9 enabled,
	 * otherwise 2.
	 */
	private int esito = -1;
	
	/**
	 * Also prefixes every debug line that reports a computed maximum.
	 */
	public static final String codice = "SIM_TMD_9";

	@Override
	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException {
		
		Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();
		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();
		ParametriSuitability parametriSuit = (ParametriSuitability) GestoreSuitability.getInstance().getParametri(richiesta54.getParametriPicking().getBancaRete());
		// Read once per call. An improving security is computed only when this flag is true;
		// otherwise its maximum stays 0.
		boolean migliorativaAbilitata = parametriSuit.getParametroControllo("TMDMIGL_9").isMigliorativoAbilitato();
		
		
		// Default outcome when no security reaches a computation; the branches below can lower it
		// to 0 or 1.
		setEsito(2);
		
		for (TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio()) {
			// Works on a clone so the request's domain list keeps its own values.
			TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile)tit).cloneMe();
			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
			// Securities without selection info are left out of the returned map entirely rather
			// than set to zero.
			if(infoTitoloSelezionabile == null) {
				continue;
			}
			
			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
			
			InfoCritiche ic = infoTitoloSelezionabile.getInfoCritiche();
			// Missing critical info is treated like a blacklisted security, so the security gets a
			// maximum of 0.
			boolean blkLst = ic == null || ic.isTitoloInBlackList();
			
			double ctvMassimo = 0.0d;
			// Excluded or blacklisted securities keep ctvMassimo at 0 and still go through the lot
			// rounding below.
			if(!richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto) && !blkLst){
				
				int indiceOrizzonteTemporaleTitoloPerSimulazione = infoTitoloSelezionabile.getIndiceOrizzonteTemporalePerSimulazione();
				boolean migliorativa = infoTitoloSelezionabile.isMigliorativoControlloSuitabilityTMDPerPtfTest();
				double importoInvestibileLibero = richiesta54.getImportoInvestibileLibero();
				double importoInvestibile = richiesta54.getParametriPicking().getImportoInvestibile();
				
				double[] orizzontiTemporali;
				
				if (!migliorativa){	//non migliorativa
					orizzontiTemporali = GestorePPEUtils.settaPercentualiOrizzontiTemporali(richiesta54);

					setEsito(0);
					
					//range va fino al bucket del titolo (il controllo non riguarda i sotto bucket rispetto alla TMD)
					ctvMassimo = getCtvMax(richiesta54, infoTitoloSelezionabile, ctvMassimo, indiceOrizzonteTemporaleTitoloPerSimulazione, importoInvestibileLibero,
							importoInvestibile, orizzontiTemporali);
					

				} else if (migliorativa && migliorativaAbilitata){				//migliorativa
					// Once a non-improving security has set 0 it is kept, so 0 wins over 1
					// whatever the order of the securities.
					int esito = getEsito() == 0 ? 0
							: 1;
					setEsito(esito);

					orizzontiTemporali = GestorePPEUtils.settaPercentualiOrizzontiTemporaliOrig(richiesta54, true);
					
					//range va fino al bucket del titolo (il controllo non riguarda i sotto bucket rispetto alla TMD)
					ctvMassimo = getCtvMax(richiesta54, infoTitoloSelezionabile, ctvMassimo, indiceOrizzonteTemporaleTitoloPerSimulazione, importoInvestibileLibero,
							importoInvestibile, orizzontiTemporali);
					

				}	
				
				
				
			} else {
				titolo.setCtvMassimo(ctvMassimo);
			}
			
			
			
			// Every maximum, 0 included, goes through the security's minimum-lot rounding before
			// being stored. The map is keyed by security code, so a repeated code keeps only the
			// last clone.
			double ctvMaxTitoloArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMassimo);
			double ctvMantengoPerRisposta = 0.0d;
			titolo.setCtvMassimo(ctvMantengoPerRisposta + ctvMaxTitoloArrotondato);
			
			logger.debug(codice + " " + titolo.getCodice() + " ctvMassimo: " + titolo.getCtvMassimo());
			titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);
		}
		
		return  titoloMassimoAllocabileMap;
	}
	
	/**
	 * Walks buckets 0 up to the security's own index, capped at the array length. For each bucket
	 * i>0 it keeps the smallest residual: cumulative threshold times importoInvestibile, minus the
	 * selected portfolio's value in bucket i or later, clamped between 0 and the free amount.
	 * Example: percentages [0.5,0.3,0.2], index 2, importoInvestibile 1000, free 400. At i=0 the
	 * result is 400. At i=1 the cumulate is 0.8; with 500 held it gives min(300,400)=300. At i=2
	 * the cumulate is 0.5; with 450 held it gives 50. If the index is negative or the array is
	 * empty, the passed-in value is returned unchanged.
	 */
	private double getCtvMax(Richiesta54 richiesta54, InfoTitoloSelezionabile infoTitoloSelezionabile, double ctvMassimo,
			int indiceOrizzonteTemporaleTitoloPerSimulazione, double importoInvestibileLibero, double importoInvestibile, double[] orizzontiTemporali) {
		
		for (int i = 0; 
				i < Math.min(indiceOrizzonteTemporaleTitoloPerSimulazione+1, orizzontiTemporali.length); 
				i++){ //+1 per includere il bucket del titolo
			double cumulataPerBucket = calcolaCumulataPerBucket(i, orizzontiTemporali);
			double sommaPercOT = calcolaSommaPercOT(orizzontiTemporali);
			
			// At i=0 the cumulate adds every percentage in the same order as sommaPercOT, so the
			// limit starts from the free amount. A later bucket whose cumulate still equals the
			// total (trailing zero percentages) resets the limit to the free amount.
			if(cumulataPerBucket < sommaPercOT && i >0) {
				double cumulataPtfSelezionatoPerBucket = calcolaCumulataPtfSelezionatoPerBucket(richiesta54, i);
				
				ctvMassimo = Math.min( ctvMassimo, 
						// residuo del bucket, non negativo e non oltre l'importo investibile libero
						Math.min( Math.max( (cumulataPerBucket * importoInvestibile - cumulataPtfSelezionatoPerBucket) , 0.0d),
								  importoInvestibileLibero
								));
			} else {
				ctvMassimo = importoInvestibileLibero;
			}
			
		}
		
		return ctvMassimo;
	}

	/**
	 * 
	 * @param richiesta54
	 * @param indiceBucket
	 * @return cumulata calcolata sommando i ctv per tutti i saldi con bucket maggiore o uguale di indiceBucket
	 */
	private double calcolaCumulataPtfSelezionatoPerBucket(Richiesta54 richiesta54, int indiceBucket) {
		
		double cumulata = 0;
		
		for (Object saldoObj : richiesta54.getPtfSelezionato().getSaldi()){
			SaldoSuitability saldo = (SaldoSuitability)saldoObj;
			// The bucket index comes from the selection info keyed by the full code. For holdings
			// without info, it is derived from the residual time that CalcolatoreTMD9 computes on
			// a temporary balance carrying only the code and the start date.
			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(saldo.getCodiceCompleto());
			int iots;
			if (infoTitoloSelezionabile==null){
				//creo al volo in maniera tmp un saldo suit che mi semplifichi il calcolo del bucket
				SaldoSuitability saldoTMD = new SaldoSuitability();
				saldoTMD.setCodice(saldo.getCodiceCompleto());
				saldoTMD.setDataInizio(saldo.getDataInizio());
				
				CalcolatoreTMD9 calcolatore = new CalcolatoreTMD9();
				double tempoResiduo = calcolatore.calcolaTMD(saldoTMD, richiesta54.getParametriMifid().getServizio());
				
				double[] orizzontiTemporali = GestorePPEUtils.settaOrizzontiTemporali(richiesta54);
				iots = GestorePPEUtils.calcolaIndiceOrizzonteTemporale(tempoResiduo, orizzontiTemporali);
			} else {
				iots = infoTitoloSelezionabile.getIndiceOrizzonteTemporalePerSimulazione();
			}
			double ctv = saldo.getCtv();
			// Holdings in the requested bucket or any later one are counted, so the cumulate for
			// bucket 1 includes buckets 1, 2 and so on.
			if (iots >= indiceBucket){
				cumulata += ctv;
			}
		}
		
		return cumulata;
	}

	/**
	 * 
	 * @param valoriOrizzontiTemporali
	 * @return la somma delle percentuali degli OT
	 */
	private double calcolaSommaPercOT(double[] valoriOrizzontiTemporali) {
		// An empty array gives 0.
		double sommaPercOT = 0;
		for (int i = 0; i < valoriOrizzontiTemporali.length; i++) {
			sommaPercOT += valoriOrizzontiTemporali[i];
		}
		
		return sommaPercOT;
	}

	/**
	 * 
	 * @param indiceBucket
	 * @param valoriOrizzontiTemporali
	 * @return la cumulata dal primo OT fino alla posizione corrispondente a indiceBucket contata dall'ultimo OT
	 */
	private double calcolaCumulataPerBucket(int indiceBucket, double[] valoriOrizzontiTemporali) {

		double cumulata = 0.0d;
		int nBucket = valoriOrizzontiTemporali.length;
		// Buckets are counted from the end of the array. With 4 percentages and indiceBucket 1,
		// posizioneBucket is 2 and positions 0..2 are summed. An index at or past the length gives
		// 0; for a negative index the second loop condition caps the sum at the whole array.
		int posizioneBucket = nBucket - indiceBucket -1;
		
		
		for (int i = 0; i <= posizioneBucket && i <= nBucket-1; i++){
			cumulata += valoriOrizzontiTemporali[i];
		}
		
		
		return cumulata;	
	}

	@Override
	public String getCodice() {
		return codice;
	}

	@Override
	public int getEsito() {
		return esito;
	}

	public void setEsito(int esito) {
		this.esito = esito;
	}

}
