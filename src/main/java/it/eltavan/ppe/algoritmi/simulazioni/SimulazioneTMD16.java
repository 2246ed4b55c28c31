/*
 * Computes, for each security in the request's allocable domain, the largest amount (ctvMassimo)
 * it may receive under the time-horizon check, and returns copies of those securities keyed by
 * code. For each security up to its own horizon bucket, eseguiSimulazione compares the investable
 * amount times the cumulative horizon percentage of that bucket (calcolaCumulataPerBucket) with
 * what the selected portfolio already holds at that bucket or later
 * (calcolaCumulataPtfSelezionatoPerBucket). The esito field is reset on every call and records
 * which path the loop took, so getEsito is meaningful only after eseguiSimulazione.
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
import eltavan.riskEngine.suitabilityEngine.supplier.check.impl.CheckGestione16;
import eltavan.utility.RiskEngineException;

public class SimulazioneTMD16 extends SupplierSuitability implements SimulazioneI
{
	private static final Logger logger = Logger.getLogger(SimulazioneTMD16.class );
	/**
	 * Ends each call at 0 if any security took the non-improving path, else 1 if any took the
	 * enabled improving path, else 2.
	 */
	private int esito = -1;

	public static final String codice = "SIM_TMD_16";

	@Override
	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException
	{
		Map<String,TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String,TitoloMassimoAllocabile>();
		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();
		
		boolean migliorativaAbilitata = ((ParametriSuitability)GestoreSuitability.getInstance().getParametri(richiesta54.getParametriPicking().getBancaRete())).getParametroControllo("TMDMIGL_16").isMigliorativoAbilitato();
    	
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

			// Under professional management the whole free investable amount is allowed and esito
			// is left untouched.
			if (new CheckGestione16("SKIPALL").isGestioneProfessionale(richiesta54))
			{
				ctvMaxTitolo = richiesta54.getImportoInvestibileLibero();
			}
			else if(richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto) || blkLst)
			{
				// This value is overwritten below by the rounded value of zero.
				titolo.setCtvMassimo( ctvMaxTitolo );
			}
			else
			{
				double[] orizzontiTemporali = GestorePPEUtils.settaPercentualiOrizzontiTemporali(richiesta54);
				int indiceOrizzonteTemporaleTitoloPerSimulazione = infoTitoloSelezionabile.getIndiceOrizzonteTemporalePerSimulazione();
				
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
					
					// Only bucket-0 securities get the free amount; other improving securities,
					// and all improving ones when the parameter is off, keep zero.
					if(indiceOrizzonteTemporaleTitoloPerSimulazione == 0)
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
	 * bucket; holdings with no selectable info are left out.
	 */
	private double calcolaCumulataPtfSelezionatoPerBucket(Richiesta54 richiesta54,int indiceBucket)
	{
		double cumulata = 0.0;
		
		for(Object saldoObj: richiesta54.getPtfSelezionato().getSaldi())
		{
			SaldoSuitability saldo = (SaldoSuitability)saldoObj;
			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(saldo.getCodiceCompleto());
			if(infoTitoloSelezionabile == null)
				continue; // il titolo non è selezionabile
	    	
			double ctv = saldo.getCtv();
	    			
			if(infoTitoloSelezionabile.getIndiceOrizzonteTemporalePerSimulazione() >= indiceBucket)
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
