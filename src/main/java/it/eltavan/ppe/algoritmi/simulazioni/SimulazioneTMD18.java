/*
 * Computes, for each security in the request's allocable domain, the largest amount (ctvMassimo)
 * it may receive under the time-horizon check, and returns copies of those securities keyed by
 * code. For each security up to its own horizon bucket, eseguiSimulazione compares the investable
 * amount times the cumulative horizon percentage of that bucket with what the selected portfolio
 * already holds at that bucket or later. Improving securities get the free amount when their
 * bucket is no later than the last bucket whose cumulative percentage still equals the total. The
 * esito field is reset on every call and records which path the loop took.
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
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD18;
import eltavan.utility.RiskEngineException;

public class SimulazioneTMD18 extends SupplierSuitability implements SimulazioneI
{
	private static final Logger logger = Logger.getLogger(SimulazioneTMD18.class );
	/**
	 * Ends each call at 0 if any security took the non-improving path, else 1 if any took the
	 * enabled improving path, else 2.
	 */
	private int esito = -1;

	public static final String codice = "SIM_TMD_18";

	@Override
	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException
	{
		Map<String,TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String,TitoloMassimoAllocabile>();
		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();
		
		boolean migliorativaAbilitata = ((ParametriSuitability)GestoreSuitability.getInstance().getParametri(richiesta54.getParametriPicking().getBancaRete())).getParametroControllo("TMDMIGL_18").isMigliorativoAbilitato();
    	
		// Starts each run at 2 because the field persists between calls on the same instance.
		setEsito(2);
		for (TitoloMassimoAllocabileI titoloMassAlloc : richiesta54.getListaTitoliMassimoAllocabileDominio())
		{
			TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile) titoloMassAlloc).cloneMe();

			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
			if(infoTitoloSelezionabile == null)
				continue; // il titolo non è selezionabile

			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
			InfoCritiche ic = infoTitoloSelezionabile.getInfoCritiche();
			// Missing critical info is handled like a blacklisted security, which caps it at zero.
			boolean blkLst = (ic == null || ic.isTitoloInBlackList()); 

			double ctvMaxTitolo = 0;
			
			if(richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto) || blkLst)
			{
				// This value is overwritten below by the rounded value of zero.
				titolo.setCtvMassimo( ctvMaxTitolo );
			}
			else
			{
				double[] orizzontiTemporali = GestorePPEUtils.settaPercentualiOrizzontiTemporali(richiesta54);
				int indiceOrizzonteTemporaleTitoloPerSimulazione = infoTitoloSelezionabile.getIndiceOrizzonteTemporalePerSimulazione();
				logger.debug("indice Orizzonte Temporale Titolo Per Simulazione TMD: "+codiceCompleto+": "+indiceOrizzonteTemporaleTitoloPerSimulazione);
				
				boolean migliorativa = infoTitoloSelezionabile.isMigliorativoControlloSuitabilityTMDPerPtfTest();

				double importoInvestibileLibero = richiesta54.getImportoInvestibileLibero();
				double importoInvestibile = richiesta54.getParametriPicking().getImportoInvestibile();

				if(!migliorativa)
				{
					setEsito(0);

					// Visits buckets 0 to the security's index, bounded by the array length; a
					// negative index runs no iteration and leaves the cap at zero.
					for(int i = 0; i < Math.min(indiceOrizzonteTemporaleTitoloPerSimulazione+1, orizzontiTemporali.length); i++)
					{
						double cumulataPerBucket = calcolaCumulataPerBucket(i, orizzontiTemporali);
						double sommaPercOT = calcolaSommaPercOT(orizzontiTemporali);

						// At i = 0 the cumulative sum adds every element in the same order as the
						// total, so the two are equal and the cap starts from the free amount;
						// each later bucket can only lower it.
						if(cumulataPerBucket < sommaPercOT && i > 0)
						{
							double cumulataPtfSelezionatoPerBucket = calcolaCumulataPtfSelezionatoPerBucket(richiesta54,i);
							logger.debug("cumulataPtfSelezionatoPerBucket: bucket: "+i+" "+"cumulata: "+cumulataPtfSelezionatoPerBucket);
							
							// Example: percentages [0.5, 0.3, 0.2], investable 1000, free 400,
							// index 2, portfolio holding 600 at bucket 1 or later and 450 at
							// bucket 2 or later; bucket 0 gives 400, bucket 1 gives min(400, 800 -
							// 600) = 200, bucket 2 gives min(200, 500 - 450) = 50.
							ctvMaxTitolo = Math.min(ctvMaxTitolo, Math.min(Math.max((cumulataPerBucket*importoInvestibile) - cumulataPtfSelezionatoPerBucket, 0), importoInvestibileLibero));
						}
						else
						{
							ctvMaxTitolo = importoInvestibileLibero;
						}
					}
				}
				else if(migliorativa && migliorativaAbilitata)
				{
					// Does not overwrite a 0 already set by another security.
					int esito = getEsito() == 0 ? 0 : 1;
					setEsito(esito);
					
					int indiceBucketConCumulataUgualeSommaTotaleBucket = calcolaIndiceBucketConCumulataUgualeSommaTotaleBucket(orizzontiTemporali);
					
					// Example: with [0.5, 0.3, 0.2, 0] the limit is 1, so securities in buckets 0
					// and 1 get the free amount and later ones keep zero; with the parameter off,
					// improving securities always keep zero.
					if(indiceOrizzonteTemporaleTitoloPerSimulazione <= indiceBucketConCumulataUgualeSommaTotaleBucket)
					{
						ctvMaxTitolo = importoInvestibileLibero;
					}
				}
			}
			
			double ctvMaxTitoloArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);
			
			double ctvMantengoPerRisposta = 0;
			// The added term is always zero here, so ctvMassimo equals the rounded cap.
			titolo.setCtvMassimo(ctvMantengoPerRisposta + ctvMaxTitoloArrotondato);

			logger.debug(codice + " " + titolo.getCodice() + " ctvMassimo: " + titolo.getCtvMassimo());
			
			titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);

		}
		return titoloMassimoAllocabileMap;
	}


	/**
	 * Sums the holdings of the selected portfolio whose horizon index is at least the given
	 * bucket, counting every holding rather than skipping non-selectable ones.
	 */
	private double calcolaCumulataPtfSelezionatoPerBucket(Richiesta54 richiesta54,int indiceBucket)
	{
		double cumulata = 0.0;
		
		double[] orizzontiTemporali = GestorePPEUtils.settaOrizzontiTemporali(richiesta54);
		
		for(Object saldoObj: richiesta54.getPtfSelezionato().getSaldi())
		{
			SaldoSuitability saldo = (SaldoSuitability)saldoObj;
			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(saldo.getCodiceCompleto());
			
			int indiceOT;
			// Without selectable info, the index comes from the residual time computed by
			// CalcolatoreTMD18 for the request's service, mapped onto the horizon values from
			// settaOrizzontiTemporali rather than the percentages.
			if(infoTitoloSelezionabile == null)// il titolo non è selezionabile
			{
				double tempoResiduo = new CalcolatoreTMD18().calcolaTMD(saldo, richiesta54.getParametriMifid().getServizio());
				indiceOT = GestorePPEUtils.calcolaIndiceOrizzonteTemporale(tempoResiduo, orizzontiTemporali);
			}
			else
			{
				indiceOT = infoTitoloSelezionabile.getIndiceOrizzonteTemporalePerSimulazione();
			}
			logger.debug("Titolo "+saldo.getCodiceCompleto()+" ot: "+indiceOT);
	    	
			double ctv = saldo.getCtv();
	    			
			if(indiceOT >= indiceBucket)
				cumulata += ctv;
		}
		
		return cumulata;
	}

	private double calcolaSommaPercOT(double[] valoriOrizzontiTemporali)
	{
		double sommaPercOT = 0.0;
		
		for(int i = 0; i < valoriOrizzontiTemporali.length; i++)
		{
			sommaPercOT += valoriOrizzontiTemporali[i];
		}
		
		return sommaPercOT;
	}

	/**
	 * Adds the percentages from the start and, at the first position where the sum reaches the
	 * total, returns length minus that position minus one; that is the highest bucket whose
	 * cumulative percentage in calcolaCumulataPerBucket still equals the total. An empty array
	 * returns -1, so no improving security qualifies, and an all-zero array returns length minus
	 * one.
	 */
	private int calcolaIndiceBucketConCumulataUgualeSommaTotaleBucket(double[] valoriOrizzontiTemporali)
	{
		double sommaPercOT = calcolaSommaPercOT(valoriOrizzontiTemporali);
		
		double cumulata = 0.0;

		int nBucket = valoriOrizzontiTemporali.length;

		for (int i = 0; i <= nBucket - 1; i++)
		{
			cumulata += valoriOrizzontiTemporali[i];
			// The sum follows the same order as calcolaSommaPercOT, so equality is exact once only
			// zero percentages remain.
			if (cumulata >= sommaPercOT)
			{
				return (nBucket - i - 1);
			}
		}
		
		return nBucket - 1;
	}
	
	/**
	 * Adds the first length minus indiceBucket percentages, e.g. bucket 1 of [0.5, 0.3, 0.2] gives
	 * 0.8; a bucket at or past the length gives 0.
	 */
	private double calcolaCumulataPerBucket(int indiceBucket, double[] valoriOrizzontiTemporali)
	{
		double cumulata = 0.0;
		
		int nBucket = valoriOrizzontiTemporali.length;
		int posizioneBucket = nBucket - indiceBucket - 1;

		for (int i = 0; i <= posizioneBucket && i <= nBucket - 1; i++)
		{
			cumulata += valoriOrizzontiTemporali[i];
		}
		
		return cumulata;
	}
	
	@Override
	public String getCodice()
	{
		return codice;
	}
	
	@Override
	public int getEsito()
	{
		return esito;
	}

	public void setEsito(int esito)
	{
		this.esito = esito;
	}
}
