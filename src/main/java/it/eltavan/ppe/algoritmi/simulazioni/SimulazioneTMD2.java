/*
 * Computes, for each candidate title of a Richiesta54, the maximum countervalue it may receive
 * under a time-horizon liquidity check, and returns clones of the domain titles keyed by code.
 * eseguiSimulazione splits titles into worsening and improving ones and picks the horizon shares
 * for each: the MIFID shares, or for improving titles the per-bucket maximum of the original and
 * MIFID shares. getCtvMax then walks the buckets up to the title's horizon index. For each bucket
 * whose cumulative share is below the total, it caps the amount at that share of the investable
 * amount minus the selected portfolio's countervalue in that bucket or later. The outcome in esito
 * is instance state reset to 2 at the start of every run, so getEsito is meaningful only after
 * eseguiSimulazione.
 */
package it.eltavan.ppe.algoritmi.simulazioni;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabileI;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.SupplierSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD2;
import eltavan.utility.RiskEngineException;

public class SimulazioneTMD2 extends SupplierSuitability implements SimulazioneI
{
	
	private final static Logger logger = Logger.getLogger(SimulazioneTMD2.class);
	
	/**
	 * Outcome of the last run: -1 before any run, 2 when no title went through a horizon check, 1
	 * when only improving titles did, 0 once any worsening title was met.
	 */
	private int esito = -1;
	
	public static final String codice = "SIM_TMD_2";
	
	@Override
	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException
	{
		Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();
		
		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();
		
		String bancaRete = richiesta54.getParametriPicking().getBancaRete();
		
		// When false, improving titles match neither branch below and keep a cap of 0.
		boolean migliorativaAbilitata = ((ParametriSuitability) GestoreSuitability.getInstance().getParametri(bancaRete)).getParametroControllo("OR_TEMP_2").isMigliorativoAbilitato();
		
		setEsito(2);
		
		for (TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio())
		{
			// The cap is written on the object returned by cloneMe, not on the element of the
			// request's list.
			TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile) tit).cloneMe();
			
			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
			
			// Titles without selectable info are skipped entirely and are absent from the returned
			// map.
			if (infoTitoloSelezionabile == null)
				continue;
			
			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
			
			double ctvMaxTitolo = 0.0d;
			
			// se il titolo è da escludere assegno 0 a quel titolo
			if (richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto))
			{
				titolo.setCtvMassimo(ctvMaxTitolo);
			}
			else
			{
				int indiceOrizzonteTemporaleTitoloPerSimulazione = infoTitoloSelezionabile.getIndiceOrizzonteTemporalePerSimulazione();
				boolean migliorativa = infoTitoloSelezionabile.isMigliorativoControlloSuitabilityTMDPerPtfTest();
				double importoInvestibileLibero = richiesta54.getImportoInvestibileLibero();
				double importoInvestibile = richiesta54.getParametriPicking().getImportoInvestibile();
				double[] orizzontiTemporaliMifid = GestorePPEUtils.settaPercentualiOrizzontiTemporali(richiesta54);
				
				if (!migliorativa)
				{
					// per i titoli peggiorativi setto l'esito a 0
					setEsito(0);
					
					ctvMaxTitolo = getCtvMax(richiesta54, infoTitoloSelezionabile, ctvMaxTitolo, indiceOrizzonteTemporaleTitoloPerSimulazione, importoInvestibileLibero, importoInvestibile, orizzontiTemporaliMifid);
				}
				else if (migliorativa && migliorativaAbilitata)
				{
					// Keeps 0 sticky: a worsening title seen earlier in the loop outweighs any
					// improving one.
					int esito = (getEsito() == 0 ? 0 : 1);
					
					setEsito(esito);
					
					// calcolo le nuove soglie prendendo il massimo di ogni orizzonte
					double[] orizzontiTemporaliOrig = GestorePPEUtils.settaPercentualiOrizzontiTemporaliOrig(richiesta54, true);
					int len = orizzontiTemporaliOrig.length;
					
					double[] ot = new double[len];
					for (int i = 0; i < len; i++)
					{
						// Each bucket takes the larger share, e.g. original [0.4,0.6] and MIFID
						// [0.5,0.5] give [0.5,0.6]; the MIFID array must be at least as long as
						// the original one.
						ot[i] = Math.max(orizzontiTemporaliOrig[i], orizzontiTemporaliMifid[i]);
					}
					
					logger.debug("migliorativa simulazione tmd per " + codiceCompleto);
					logger.debug("ot orig: " + Arrays.toString(orizzontiTemporaliOrig));
					logger.debug("ot mifid: " + Arrays.toString(orizzontiTemporaliMifid));
					logger.debug("soglie : " + Arrays.toString(ot));
					
					ctvMaxTitolo = getCtvMax(richiesta54, infoTitoloSelezionabile, ctvMaxTitolo, indiceOrizzonteTemporaleTitoloPerSimulazione, importoInvestibileLibero, importoInvestibile, ot);
				}
			}
			
			// Every path ends here, including excluded titles and disabled improving titles, which
			// pass a cap of 0.
			double ctvMaxTitoloArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);
			
			double ctvMantengoPerRisposta = 0;
			
			titolo.setCtvMassimo(ctvMantengoPerRisposta + ctvMaxTitoloArrotondato);
			
			logger.debug(codice + " " + titolo.getCodice() + " ctvMassimo: " + titolo.getCtvMassimo());
			
			// Keyed by code, so a code repeated in the domain list keeps only its last clone.
			titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);
		}
		
		return titoloMassimoAllocabileMap;
	}
	
	/**
	 * The incoming ctvMaxTitolo survives only when the loop does not run, i.e. a negative index or
	 * empty shares. Example: shares [0.5,0.3,0.2], index 1, investable 100000, free 50000, and
	 * 60000 of the portfolio in bucket 1 or later. At i=0 the cumulative share 1.0 equals the
	 * total, so the cap becomes 50000. At i=1 the share is 0.8, giving min(50000,
	 * min(max(80000-60000,0), 50000)) = 20000.
	 */
	private double getCtvMax(Richiesta54 richiesta54, InfoTitoloSelezionabile infoTitoloSelezionabile, double ctvMaxTitolo, int indiceOrizzonteTemporaleTitoloPerSimulazione, double importoInvestibileLibero, double importoInvestibile, double[] orizzontiTemporali)
	{
		for (int i = 0; i < Math.min(indiceOrizzonteTemporaleTitoloPerSimulazione + 1, orizzontiTemporali.length); i++)
		{
			double cumulataPerBucket = calcolaCumulataPerBucket(i, orizzontiTemporali);
			double sommaPercOT = calcolaSommaPercOT(orizzontiTemporali);

			// controllo che la cumulata del bucket sia minore della cumulata totale
			// (non c'è liquidabilita' disponibile in un certo ot)
			if ((cumulataPerBucket < sommaPercOT) && i > 0)
			{
				double cumulataPtfSelezionatoPerBucket = calcolaCumulataPtfSelezionatoPerBucket(richiesta54, i, infoTitoloSelezionabile);
				
				logger.debug("cumulataPerBucket " + i + " " + cumulataPerBucket);
				logger.debug("cumulataPtfSelezionatoPerBucket " + i + " " + cumulataPtfSelezionatoPerBucket);
				
				ctvMaxTitolo = Math.min(ctvMaxTitolo, Math.min(Math.max((cumulataPerBucket * importoInvestibile) - cumulataPtfSelezionatoPerBucket, 0.0d), importoInvestibileLibero));
			}
			else
			{
				// Bucket 0, and any bucket whose cumulative share equals the total, resets the cap
				// to the free amount instead of taking a minimum.
				ctvMaxTitolo = importoInvestibileLibero;
			}
			
		}
	
		return ctvMaxTitolo;
	}
	
	/**
	 * Sums the countervalue of portfolio positions whose horizon index is at least indiceBucket.
	 * Other titles get a TMD from CalcolatoreTMD2 on a new SaldoSuitability holding their code,
	 * start date, illiquid data and countervalue. That TMD is mapped to an index against
	 * settaOrizzontiTemporali. The simulated title instead uses its own simulation index.
	 */
	private double calcolaCumulataPtfSelezionatoPerBucket(Richiesta54 richiesta54, int indiceBucket, InfoTitoloSelezionabile infoTitoloSelezionabile)
	{
		double cumulata = 0.0d;
		double ctv;
		SaldoSuitability saldo;
		SaldoSuitability saldoTMD;
		String codice;
		double tempoResiduo;
		int iots;
		for (Object o : richiesta54.getPtfSelezionato().getSaldi())
		{
			saldo = (SaldoSuitability) o;
			codice = saldo.getCodiceCompleto();
			
			// The comparison with the simulated title's code ignores case.
			if (!infoTitoloSelezionabile.getCodiceCompleto().equalsIgnoreCase(codice))
			{
				saldoTMD = new SaldoSuitability();
				saldoTMD.setCodice(codice);
				saldoTMD.setDataInizio(saldo.getDataInizio());
				saldoTMD.setVitaIlliquida(saldo.getVitaIlliquida());
				saldoTMD.setIlliquido(saldo.getIlliquido());
				saldoTMD.setCtv(saldo.getCtv());
				tempoResiduo = new CalcolatoreTMD2().calcolaTMD(saldoTMD, richiesta54.getParametriMifid().getServizio());

				double[] orizzontiTemporali = GestorePPEUtils.settaOrizzontiTemporali(richiesta54);
				iots = GestorePPEUtils.calcolaIndiceOrizzonteTemporale(tempoResiduo, orizzontiTemporali);
				
				logger.debug("Tempo residuo per titolo " + codice + " : " + tempoResiduo + " iot: " + iots);
			}
			else
			{
				iots = infoTitoloSelezionabile.getIndiceOrizzonteTemporalePerSimulazione();
				
				logger.debug("Tempo residuo per titolo movimentato: " + codice + " iot: " + iots);
			}
			
			ctv = saldo.getCtv();
			
			// A position counts for every bucket up to its own index, e.g. index 2 adds to buckets
			// 0, 1 and 2.
			if (iots >= indiceBucket)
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
	 * Sums the first nBucket - indiceBucket shares, so higher buckets drop shares from the end:
	 * [0.5,0.3,0.2] gives 1.0 for bucket 0, 0.8 for bucket 1 and 0.5 for bucket 2. The second
	 * bound stops at the array end when indiceBucket is negative.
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
