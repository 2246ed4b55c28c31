/*
 * Computes, for each candidate title, the maximum countervalue it may receive under a time-horizon
 * liquidity check, and returns clones of the domain titles keyed by code. Excluded or blacklisted
 * titles get 0. Under appropriateness, every other title gets the free investable amount.
 * Worsening titles are capped bucket by bucket against the selected portfolio. Improving titles,
 * when the TMDMIGL_21 control allows it, get either the free amount or 0 depending on
 * calcolaIndiceBucketConCumulataUgualeSommaTotaleBucket. The outcome in esito is reset to 2 on
 * each run, so read it only after eseguiSimulazione.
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
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD12;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD21;
import eltavan.utility.RiskEngineException;

public class SimulazioneTMD21 extends SupplierSuitability implements SimulazioneI
{
	
	private final static Logger logger = Logger.getLogger(SimulazioneTMD21.class);
	/**
	 * Same meaning as in the other simulation: 2 with no horizon check, 1 with only improving
	 * titles, 0 once a worsening title is met.
	 */
	private int esito = -1;
	
	public static final String codice = "SIM_TMD_21";
	
	@Override
	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException
	{
		Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();
		
		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();
		
		String bancaRete = richiesta54.getParametriPicking().getBancaRete();
		
		boolean migliorativaAbilitata = ((ParametriSuitability) GestoreSuitability.getInstance().getParametri(bancaRete)).getParametroControllo("TMDMIGL_21").isMigliorativoAbilitato();
		
		setEsito(2);
		
		// Read once and shared by every title in the loop.
		double importoInvestibileLibero = richiesta54.getImportoInvestibileLibero();
		for (TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio())
		{
			TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile) tit).cloneMe();
			
			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
			
			// Titles without selectable info are skipped and are absent from the returned map.
			if (infoTitoloSelezionabile == null)
				continue;
			
			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
			
			InfoCritiche ic = infoTitoloSelezionabile.getInfoCritiche();
			// A title without InfoCritiche is treated as blacklisted and so capped at 0.
			boolean blkLst = (ic == null ? true : ic.isTitoloInBlackList());

			double ctvMaxTitolo = 0.0d;
			// se il titolo è da escludere o è in black list assegno 0
			if (richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto) || blkLst)
			{
				titolo.setCtvMassimo(ctvMaxTitolo);
			}
			else
			{
				// Appropriateness skips the horizon check and never touches esito, so a run where
				// every eligible title goes this way ends with esito 2.
				if (richiesta54.isAppropriatezza())
				{
					ctvMaxTitolo = importoInvestibileLibero;
				}
				else
				{
					double[] orizzontiTemporali = GestorePPEUtils.settaPercentualiOrizzontiTemporali(richiesta54);
					int indiceOrizzonteTemporaleTitoloPerSimulazione = infoTitoloSelezionabile.getIndiceOrizzonteTemporalePerSimulazione();
					logger.debug("indice Orizzonte Temporale Titolo Per Simulazione TMD: " + codiceCompleto + ": " + indiceOrizzonteTemporaleTitoloPerSimulazione);
					
					boolean migliorativa = infoTitoloSelezionabile.isMigliorativoControlloSuitabilityTMDPerPtfTest();
					double importoInvestibile = richiesta54.getParametriPicking().getImportoInvestibile();
					
					if (!migliorativa)
					{
						// per i titoli peggiorativi setto l'esito a 0
						setEsito(0);
						
						// Iteration i=0 always sets the free amount. Later buckets with a
						// cumulative share below the total take min(max(share*investable -
						// portfolio in bucket, 0), free). Empty shares or a negative index skip
						// the loop and leave 0.
						for (int i = 0; i < Math.min(indiceOrizzonteTemporaleTitoloPerSimulazione + 1, orizzontiTemporali.length); i++)
						{
							double cumulataPerBucket = calcolaCumulataPerBucket(i, orizzontiTemporali);
							double sommaPercOT = calcolaSommaPercOT(orizzontiTemporali);
							
							// controllo che la cumulata del bucket sia minore della cumulata totale
							// (non c'è liquidabilita' disponibile in un certo ot)
							if ((cumulataPerBucket < sommaPercOT) && i > 0)
							{
								double cumulataPtfSelezionatoPerBucket = calcolaCumulataPtfSelezionatoPerBucket(richiesta54, i);
								
								logger.debug("cumulataPtfSelezionatoPerBucket: bucket: " + i + " " + "cumulata: " + cumulataPtfSelezionatoPerBucket);
								
								ctvMaxTitolo = Math.min(ctvMaxTitolo, Math.min(Math.max((cumulataPerBucket * importoInvestibile) - cumulataPtfSelezionatoPerBucket, 0.0d), importoInvestibileLibero));
							}
							else
							{
								ctvMaxTitolo = importoInvestibileLibero;
							}
							
						}
						
					}
					else if (migliorativa && migliorativaAbilitata)
					{
						// Keeps 0 sticky once any worsening title has been seen.
						int esito = (getEsito() == 0 ? 0 : 1);
						
						setEsito(esito);
						
						int indiceBucketConCumulataUgualeSommaTotaleBucket = calcolaIndiceBucketConCumulataUgualeSommaTotaleBucket(orizzontiTemporali);
						
						// Example: shares [0.5,0.3,0.2,0] give index 1, so a title with simulation
						// index 0 or 1 gets the free amount and any later index keeps 0.
						if (indiceOrizzonteTemporaleTitoloPerSimulazione <= indiceBucketConCumulataUgualeSommaTotaleBucket)
						{
							ctvMaxTitolo = importoInvestibileLibero;
						}
					}
					
				}
			}
			
			// Every path, including the zero cases, passes its cap through
			// determinaCtvMaxTitoloRispettanteLottiMinimi.
			double ctvMaxTitoloArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);
			
			double ctvMantengoPerRisposta = 0;
			
			titolo.setCtvMassimo(ctvMantengoPerRisposta + ctvMaxTitoloArrotondato);
			
			logger.debug(codice + " " + titolo.getCodice() + " ctvMassimo: " + titolo.getCtvMassimo());
			
			// A repeated code in the domain list keeps only its last clone.
			titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);
		}
		
		return titoloMassimoAllocabileMap;
	}
		
	/**
	 * Positions are looked up by full code in the selectable-info map. Known ones use their
	 * simulation index. Others get a TMD from CalcolatoreTMD21, adjusted by
	 * CalcolatoreTMD12.aggiornaTmdPac and mapped to an index against settaOrizzontiTemporali. The
	 * method sums the countervalue of positions whose index is at or above the bucket.
	 */
	private double calcolaCumulataPtfSelezionatoPerBucket(Richiesta54 richiesta54, int indiceBucket)
	{
		double cumulata = 0.0d;
		
		double ctv;
		
		SaldoSuitability saldo;
		
		double tempoResiduo;
		
		int indiceOT = 0;
		
		// Absolute horizons, built once for all positions, unlike the percentage shares used by
		// the callers.
		double[] orizzontiTemporali = GestorePPEUtils.settaOrizzontiTemporali(richiesta54);
		
		InfoTitoloSelezionabile infoTitoloSelezionabile;
		
		for (Object o : richiesta54.getPtfSelezionato().getSaldi())
		{
			saldo = (SaldoSuitability) o;
			
			infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(saldo.getCodiceCompleto());
			
			if (infoTitoloSelezionabile == null)
			{
				tempoResiduo = new CalcolatoreTMD21().calcolaTMD(saldo, richiesta54.getParametriMifid().getServizio());
				tempoResiduo = CalcolatoreTMD12.aggiornaTmdPac(saldo, tempoResiduo);
				
				indiceOT = GestorePPEUtils.calcolaIndiceOrizzonteTemporale(tempoResiduo, orizzontiTemporali);
			}
			else
			{
				indiceOT = infoTitoloSelezionabile.getIndiceOrizzonteTemporalePerSimulazione();
			}
			
			logger.debug("Titolo " + saldo.getCodiceCompleto() + " ot: " + indiceOT);
			
			ctv = saldo.getCtv();
			
			if (indiceOT >= indiceBucket)
			{
				cumulata += ctv;
			}
		}
		return cumulata;
	}
	
	private double calcolaSommaPercOT(double[] valoriOrizzontiTemporali)
	{
		double sommaPercOT = 0;
		for (int i = 0; i < valoriOrizzontiTemporali.length; i++)
		{
			sommaPercOT += valoriOrizzontiTemporali[i];
		}
		
		return sommaPercOT;
	}
	
	/**
	 * Returns the highest bucket index whose cumulative share, as built by
	 * calcolaCumulataPerBucket, still equals the total; it finds the first prefix that reaches the
	 * total. Example: [0.5,0.3,0.2,0] has total 1.0, reached at i=2, so it returns 4-2-1 = 1.
	 * All-zero shares return nBucket-1 at i=0.
	 */
	private int calcolaIndiceBucketConCumulataUgualeSommaTotaleBucket(double[] valoriOrizzontiTemporali)
	{
		double sommaPercOT = calcolaSommaPercOT(valoriOrizzontiTemporali);
		
		double cumulata = 0.0d;
		int nBucket = valoriOrizzontiTemporali.length;
		for (int i = 0; i <= nBucket - 1; i++)
		{
			cumulata += valoriOrizzontiTemporali[i];
			if (cumulata >= sommaPercOT)
				return nBucket - i - 1;
		}
		
		// Reached on an empty array, returning -1, which no non-negative title index can satisfy.
		return nBucket - 1;

	}
	
	/**
	 * Sums the first nBucket - indiceBucket shares, e.g. [0.5,0.3,0.2] gives 0.8 for bucket 1; the
	 * second bound stops at the array end for a negative index.
	 */
	private double calcolaCumulataPerBucket(int indiceBucket, double[] valoriOrizzontiTemporali)
	{
		double cumulata = 0.0d;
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
