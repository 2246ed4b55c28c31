/*
 * Computes, for each title in the request's allocatable-domain list that has selectable info, its
 * maximum countervalue under per-class concentration limits on complexity. Cumulative
 * distributions of the selected portfolio (with the fictitious position) and of the profile
 * thresholds are built on ii; a breach lifts the thresholds to the kept portfolio's levels. Each
 * title is then routed by priority: professional management or appropriateness give iil, while
 * exclusion or black-listing give 0.0. Otherwise the title takes the smallest room across all
 * classes not above its own. The result is rounded to minimum lots and mapped by title code.
 */
package it.eltavan.ppe.algoritmi.simulazioni;

import it.eltavan.utility.engines.EngineUtils;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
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

public class SimulazioneConcentrazioneComplessi21 implements SimulazioneI{

	public static final String codice = "SIM_CONCENTRAZIONE_COMPLESSI_21";
	
	
	private static final Logger logger = Logger.getLogger(SimulazioneConcentrazioneComplessi21.class);
	
	/**
	 * Stays -1 until eseguiSimulazione reaches the title loop, which sets it to 2.
	 */
	private int esito = -1;
	
	@Override
	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException {
		Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();

		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();

		final double ii = richiesta54.getParametriPicking().getImportoInvestibile();
		final double iil = richiesta54.getImportoInvestibileLibero();

		PtfIsr ptfSelezionatoConFittizio = GestorePortafogli.determinaPtfSelezionatoConFittizio(iil, richiesta54.getPtfSelezionato());
		
		double[] distTest = ControlloRischioConcentrazioneComplessi21.getCumulatePtf(ptfSelezionatoConFittizio.getSaldi(), ii);

		double[] distSoglia = ControlloRischioConcentrazioneComplessi21.getSoglieCumulate(richiesta54.getParametriMifid().getRischio(), ii);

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
		if(!ptfTestAdeguato)
		{
			double[] distOld = ControlloRischioConcentrazioneComplessi21.getCumulatePtf(richiesta54.getPtfMantengo().getSaldi());
			logger.debug("distrubuzione distOld: " + Arrays.toString(distOld));
			distSoglia = aggiornaSoglieAdeguatezza(distOld, distSoglia);
			logger.debug("distrubuzione soglie aggiornate: " + Arrays.toString(distSoglia));
		}
		// The loop below reads index i of this list together with distSoglia[i] and distTest[i],
		// so the three must share the same class order.
		List<ComplessitaTitoloI> listaClassiComplessita = ControlloRischioConcentrazioneComplessi21.getListaComplessita();
		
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
			SaldoSuitability saldo = infoTitoloSelezionabile.getSaldo();
			InfoCritiche ic = infoTitoloSelezionabile.getInfoCritiche();
			// A title with no critical info counts as black-listed, just as one flagged in it
			// does, and both end with 0.0.
			boolean blkLst = ic == null  || ic.isTitoloInBlackList();
			double ctvMaxTitolo = 0.0;

			// Professional management bypasses every limit with iil; a new CheckGestione21 is
			// built for every title, and the value set here is replaced after the branches by the
			// lot rounding.
			if(new CheckGestione21().isGestioneProfessionale(richiesta54))
			{
				ctvMaxTitolo = iil;
				titolo.setCtvMassimo(ctvMaxTitolo);
				logger.debug("cliente professionale, skip simulazione");
			}
			else if(richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto) || blkLst)
			{
				titolo.setCtvMassimo(ctvMaxTitolo);
			}
			else if(richiesta54.isAppropriatezza())
			{
				ctvMaxTitolo = iil;
			}
			else
			{
				// A null pc leaves ctvMaxTitolo at 0.0.
				ParametriCatalogo21 pc = (ParametriCatalogo21)GestoreSuitability.recuperaCodiceCatalogo21(saldo, true);
				
				
				if (pc != null)
				{
					final String classeTitolo = pc.getComplessita();

					ctvMaxTitolo = iil;
					if(logger.isDebugEnabled())
						logger.debug("controllo su titolo: " + codiceCompleto+ " classeCompl: "+classeTitolo);
					// il massimo allocabile e' il minimo spazio residuo tra le classi di complessita' non superiori a quella del titolo
					for(int i = listaClassiComplessita.size()-1;i>0;i--)
					{
						ComplessitaTitoloI compl = listaClassiComplessita.get(i);
						// Both codes are parsed as integers, so a non-numeric code throws
						// NumberFormatException.
						if(Integer.parseInt(compl.getCodice())<=Integer.parseInt(classeTitolo))
						{
							double ctvCurr = ii;
							// A threshold equal to 1.0, tested through EngineUtils.areEqual, caps
							// that class only at ii. Otherwise the room is ii*(threshold-level),
							// computed on BigDecimal.valueOf of each double, so the subtraction
							// adds no binary rounding; a negative room is clamped to 0.0.
							if(!EngineUtils.areEqual(distSoglia[i], 1.0))
							{
								BigDecimal spazio = BigDecimal.valueOf(distSoglia[i]).subtract(BigDecimal.valueOf(distTest[i]));
								ctvCurr = Math.max(BigDecimal.valueOf(ii).multiply(spazio).doubleValue(),0.0);
							}
							if(ctvCurr<ctvMaxTitolo)
								ctvMaxTitolo = ctvCurr;
						}
					}

				}
			}
			if(logger.isDebugEnabled())
				logger.debug("ctvMaxTitolo " + titolo.getCodice() + " non arrotondato: " + ctvMaxTitolo);
			// Rounding to minimum lots happens after all caps, so every branch's value, including
			// 0.0, passes through it.
			double ctvMaxTitoloArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);
			double ctvMantengoPerRisposta= 0.0;
			
			titolo.setCtvMassimo(ctvMantengoPerRisposta+ctvMaxTitoloArrotondato);
			if(logger.isDebugEnabled())
				logger.debug("ctvMaxTitolo " + titolo.getCodice() + " arrotondato: " + titolo.getCtvMassimo());
			
			titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);
		}

		return titoloMassimoAllocabileMap;
	}
	
	private boolean checkPtfAdeguatoPerConcCompl(double[] distTest, double[] distSoglia)
	{
		for(int i =1;i<distTest.length;i++)
		{
			// A level passes while it exceeds its threshold by at most 1e-08; index 0 is skipped,
			// and arrays of length 0 or 1 always pass.
			if(distTest[i]>distSoglia[i] +1e-08)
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
