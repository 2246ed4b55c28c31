/*
 * Computes, for each title in the request's allocatable-domain list that has selectable info, the
 * largest countervalue it may take under a concentration limit on complex titles.
 * eseguiSimulazione builds two cumulative distributions scaled on ii: one for the selected
 * portfolio including the fictitious position, one for the risk-profile thresholds. When the
 * portfolio breaks a threshold, the thresholds are first raised to the kept portfolio's levels.
 * Each cloned title then starts from iil, is capped by the residual room at index 1 when complex,
 * is rounded to minimum lots, and is returned keyed by title code.
 */
package it.eltavan.ppe.algoritmi.simulazioni;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabileI;
import eltavan.riskEngine.ppe.supplier.GestorePortafogli;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo2;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloRischioConcentrazioneComplessi2;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.utility.RiskEngineException;

public class SimulazioneConcentrazioneComplessi2 implements SimulazioneI{

	public static final String codice = "SIM_CONCENTRAZIONE_COMPLESSI_2";
	
	
	private static final Logger logger = Logger.getLogger(SimulazioneConcentrazioneComplessi2.class);
	
	/**
	 * Stays -1 until eseguiSimulazione reaches the title loop, which sets it to 2; getEsito
	 * reports it.
	 */
	private int esito = -1;
	
	@Override
	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException {
		Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();

		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();

		final double ii = richiesta54.getParametriPicking().getImportoInvestibile();
		final double iil = richiesta54.getImportoInvestibileLibero();

		PtfIsr ptfSelezionatoConFittizio = GestorePortafogli.determinaPtfSelezionatoConFittizio(iil, richiesta54.getPtfSelezionato());
		
		// distTest and distSoglia are read in parallel by index, and index 1 is the only slot used
		// below for complex titles.
		double[] distTest = ControlloRischioConcentrazioneComplessi2.getCumulatePtf(ptfSelezionatoConFittizio.getSaldi(), ii);

		double[] distSoglia = ControlloRischioConcentrazioneComplessi2.getSoglieCumulate(richiesta54.getParametriMifid().getRischio(), ii);

		boolean ptfTestAdeguato = checkPtfAdeguatoPerConcCompl(distTest, distSoglia);
		if(logger.isDebugEnabled())
		{
			logger.debug("Ptf ptfSelezionatoConFittizio: ");
			for(Saldo saldomax : ptfSelezionatoConFittizio.getSaldi())
			{
				SaldoSuitability s = (SaldoSuitability) saldomax;
				logger.debug(s.getCodiceCompleto() + ": ctv="+s.getCtv()+", qta="+s.getQuantita()+", vr="+s.getValoreRichiesta()+", vesp="+s.getValoreEsp()+", vpv="+s.getValorePv());
			}
			logger.debug("distrubuzione ptfSelezionato: " + Arrays.toString(distTest));
			logger.debug("distrubuzione soglie: " + Arrays.toString(distSoglia));
			logger.debug("ptfTestAdeguato: " + ptfTestAdeguato);
		}
		// With a breached threshold, each level becomes the higher of the profile threshold and
		// the kept portfolio's cumulative level, so the room computed below is measured from that
		// higher value.
		if(!ptfTestAdeguato)
		{
			double[] distOld = ControlloRischioConcentrazioneComplessi2.getCumulatePtf(richiesta54.getPtfMantengo().getSaldi());
			logger.debug("distrubuzione distOld: " + Arrays.toString(distOld));
			distSoglia = aggiornaSoglieAdeguatezza(distOld, distSoglia);
			logger.debug("distrubuzione soglie aggiornate: " + Arrays.toString(distSoglia));
		}
		
		setEsito(2);

		for(TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio())
		{
			TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile)tit).cloneMe();

			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());

			// Titles with no selectable info are skipped and are absent from the returned map.
			if(infoTitoloSelezionabile == null)
			{
				continue;
			}

			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
			String codiceCatalogo = infoTitoloSelezionabile.getCodiceCatalogo();

			double ctvMaxTitolo = 0.0;

			// Excluded titles keep ctvMaxTitolo at 0.0; the value set here is replaced after the
			// branches by the lot rounding of 0.0.
			if(richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto))
			{
				titolo.setCtvMassimo(ctvMaxTitolo);
			}
			else
			{
				ParametriCatalogo2 pc = (ParametriCatalogo2)GestoreSuitability.getInstance().getParametroCatalogo(codiceCatalogo);

				// Without catalog parameters ctvMaxTitolo stays 0.0, so the title gets whatever
				// the lot rounding makes of zero.
				if (pc != null)
				{
					int indiceRischioComplessi=1;
					final String classeTitolo = pc.getComplessita();

					ctvMaxTitolo = iil;
					boolean isTitoloComplesso = ControlloRischioConcentrazioneComplessi2.isTitoliComplesso(classeTitolo);
					
					logger.debug("controllo su titolo: " + codiceCompleto+ " classeCompl: "+classeTitolo+" considerato complesso: "+isTitoloComplesso);
					if(isTitoloComplesso)
					{
						// Example: ii=100000, distSoglia[1]=0.30, distTest[1]=0.25 give 5000, then
						// the min with iil; a portfolio above the threshold gives a negative
						// product that Math.max clamps to 0.0. Non-complex titles keep iil.
						ctvMaxTitolo = Math.min(ctvMaxTitolo, Math.max(ii*(distSoglia[indiceRischioComplessi]-distTest[indiceRischioComplessi]),0.0));
					}
				}
			}
			
			logger.debug("ctvMaxTitolo " + titolo.getCodice() + " non arrotondato: " + ctvMaxTitolo);
			// Rounding to minimum lots happens after the cap, so the stored maximum is the rounded
			// value.
			double ctvMaxTitoloArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);
			double ctvMantengoPerRisposta= 0.0;
			
			titolo.setCtvMassimo(ctvMantengoPerRisposta+ctvMaxTitoloArrotondato);
			logger.debug("ctvMaxTitolo " + titolo.getCodice() + " arrotondato: " + titolo.getCtvMassimo());
			titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);
		}

		return titoloMassimoAllocabileMap;
	}
	
	/**
	 * Index 0 is never compared; a level passes while it exceeds its threshold by at most 1e-06,
	 * e.g. 0.3000005 against 0.3 passes. Arrays of length 0 or 1 always pass, and distSoglia must
	 * be at least as long as distTest.
	 */
	private boolean checkPtfAdeguatoPerConcCompl(double[] distTest, double[] distSoglia)
	{
		for(int i =1;i<distTest.length;i++)
		{
			if(distTest[i]>distSoglia[i] +1e-06)
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Element-wise maximum sized on distOld, so distSoglia needs at least distOld.length entries
	 * or an ArrayIndexOutOfBoundsException is thrown.
	 */
	private double[] aggiornaSoglieAdeguatezza(double[] distOld, double[] distSoglia)
	{
		double[] soglieAgg = new double[distOld.length];
		for(int i =0;i<distOld.length;i++)
		{
			if(distOld[i]>distSoglia[i])
				soglieAgg[i] = distOld[i];
			else
				soglieAgg[i] = distSoglia[i];
		}
		return soglieAgg;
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
