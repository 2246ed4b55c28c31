/*
 * Enriches plan (PAC) balances before a maximum-plan-amount proposal, runs a fixed list of plan
 * simulations, and afterwards attaches plan details to each result. The pre-hook walks the
 * original, delta and summed portfolios of the Richiesta54 in step and writes the same derived
 * properties (maximum installment, first payment, residual life, plan value) to all three. The
 * simulation step keeps, for each title, the lowest ctvMassimo seen across simulations. The
 * post-hook reads the request's result map and its selectable-title info, and renames corrected
 * plan properties into output properties.
 */
package it.eltavan.ppe.algoritmi;

import it.eltavan.ppe.algoritmi.simulazioni.maxpac.SimulazioneMaxPacFactory;
import it.eltavan.ppe.gestori.GestoreErrori21;
import it.eltavan.utility.engines.EngineUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.Richiesta56;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.suitabilityEngine.model.InfoAggiuntivaSE;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.algoritmi.impl.LogicaTrasformazionePtf21;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.utility.RiskEngineException;

public class AlgoritmoPropostaManualeMaxPac21 extends AlgoritmoPropostaManuale21
{
	/**
	 * Used for debug and error messages, and passed into every RiskEngineException raised here.
	 */
	private final static Logger	LOGGER	= Logger.getLogger(AlgoritmoPropostaManualeMaxPac21.class);

	/**
	 * Runs the inherited pre-logic first, then validates the delta balances and derives the plan
	 * properties that the simulations and the post-hook rely on.
	 */
	@Override
	protected void logicheAggiuntivePre(Richiesta54 richiesta54) throws RiskEngineException
	{
		super.logicheAggiuntivePre(richiesta54);

		// Each delta balance is cast to SaldoSuitability. A balance with a NaN amount that is not
		// a plan has neither a value nor plan data, so it raises R56_NOPAC.
		for (Saldo s : richiesta54.getPortafoglioSelezionatoDelta().getSaldi())
		{
			final SaldoSuitability ss = (SaldoSuitability)s;
			if (Double.isNaN(ss.getCtv()) && !ss.isPac())
			{
				LOGGER.debug("Saldo senza info PAC: " + ss.getCodiceCatalogo());
				GestoreErrori21.getInstance().generaEccezione("R56_NOPAC", ss.getCodiceCatalogo());
			}
		}

		// The three portfolios are indexed together, so position i must denote the same title in
		// each. The loop bound comes from the original portfolio.
		final PtfIsr oldIn = richiesta54.getPtfOriginale();
		final PtfIsr deltaIn = richiesta54.getPtfDelta();
		final PtfIsr newIn = richiesta54.getPtfIsr();
		for (int i = 0; i < oldIn.getSaldi().size(); i++)
		{
			SaldoSuitability sOrig = (SaldoSuitability)oldIn.getSaldi().get(i);
			SaldoSuitability sDelta = (SaldoSuitability)deltaIn.getSaldi().get(i);
			SaldoSuitability sSomma = (SaldoSuitability)newIn.getSaldi().get(i);

			// Only plan balances whose delta amount is NaN, meaning still to be computed, get
			// enriched.
			if (sSomma.isPac() && Double.isNaN(sDelta.getCtv()))
			{
				// multiploPvp is mandatory. A value of -1 marks a plan without a first-payment
				// multiple and switches several branches below.
				final Integer multiploPvp = sSomma.getPropertyAsInteger("multiploPvp");
				if (multiploPvp == null)
					throw new RiskEngineException(LOGGER, 1, "Saldo pac " + sSomma.getCodiceCatalogo() + " senza multiploPvp");

				// proprietà integrative del risultato della lavorazione
				if (sSomma.getPropertyAsDouble("lottoSuccessivoPac") == null)
					addProperty(sOrig, sDelta, sSomma, "lottoSuccessivoPac", "1");
				if (sSomma.getPropertyAsDouble("minRataPac") == null)
					addProperty(sOrig, sDelta, sSomma, "minRataPac", "1");
				Double maxVersamentoAnnuo = sSomma.getPropertyAsDouble("maxVersamentoAnnuo");
				if (maxVersamentoAnnuo == null)
				{
					// MAX_VALUE leaves the annual cap effectively non-binding when the yearly
					// limit is divided by the frequency further down.
					maxVersamentoAnnuo = Double.MAX_VALUE;
					addProperty(sOrig, sDelta, sSomma, "maxVersamentoAnnuo", String.valueOf(maxVersamentoAnnuo));
				}
				Integer frequenzaRate = sSomma.getPropertyAsInteger("frequenzaRate");
				if (frequenzaRate == null)
				{
					frequenzaRate = 12; // valore di default
					addProperty(sOrig, sDelta, sSomma, "frequenzaRate", String.valueOf(frequenzaRate));
				}

				Double sogliaMassimaPrimaRata = sSomma.getPropertyAsDouble("sogliaMassimaPrimaRata");
				// The int multiple is compared to -1.0 through EngineUtils.areEqual. When it is
				// -1, a threshold must not be present. Otherwise the threshold is always replaced
				// by the free investable amount.
				if (EngineUtils.areEqual(multiploPvp.intValue(), -1.0))
				{
					// con multiplo Pvp pari a -1 la soglia non deve essere valorizzata
					if (sogliaMassimaPrimaRata != null)
						throw new RiskEngineException(LOGGER, 1, "Saldo pac " + sSomma.getCodiceCatalogo()
								+ " con multiploPvp = -1 e sogliaMassimaPrimaRata valorizzata");
				}
				else
				{
					// se è un nuovo piano la soglia è pari all'importo che posso investire, sovrascrivo eventuale proprieta
					sogliaMassimaPrimaRata = richiesta54.getImportoInvestibileLibero();
					addProperty(sOrig, sDelta, sSomma, "sogliaMassimaPrimaRata", String.valueOf(sogliaMassimaPrimaRata));
				}

				// max rata in base a integrità del pacchetto/importo investibile libero
				Double maxRataPac = sSomma.getPropertyAsDouble("maxRataPac");
				if (maxRataPac == null)
				{
					if (EngineUtils.areEqual(multiploPvp.intValue(), -1.0))
						throw new RiskEngineException(LOGGER, 1, "Saldo pac " + sSomma.getCodiceCatalogo()
								+ " con multiploPvp = -1 e senza maxRataPac");
					// Without a given maximum, the installment is the free amount spread over the
					// multiple. For example, 1200 / 12 gives 100.
					maxRataPac = richiesta54.getImportoInvestibileLibero() / multiploPvp;
				}

				// max rata settimanale/trimestrale/annuale in base a integrità del pacchetto/importo investibile libero/maxVersamentoAnnuo
				maxRataPac = Math.min(maxRataPac, (maxVersamentoAnnuo / frequenzaRate));

				// max rata in base alla soglia, se c'è il pvp, altrimenti non utilizzo la soglia per calcolare la rata pac
				if (!EngineUtils.areEqual(multiploPvp.intValue(), -1.0))
					maxRataPac = Math.min(maxRataPac, (sogliaMassimaPrimaRata.doubleValue() / multiploPvp.intValue()));
				else
				{
					// con multiplo Pvp pari a -1 è necessario avere la property
					// PRIMO_VERSAMENTO_PIANO che contiene una stima del primo versamento
					if (sSomma.getPropertyAsDouble("PRIMO_VERSAMENTO_PIANO") == null)
						throw new RiskEngineException(LOGGER, 1, "Saldo pac " + sSomma.getCodiceCatalogo() + " senza primoVersamentoPiano");
				}
				// Stored only after all caps have been applied, so later steps use the final
				// value.
				addProperty(sOrig, sDelta, sSomma, "maxRataPac", String.valueOf(maxRataPac));

				// Vita residua prima della lavorazione
				Integer propertyVitaResiduaIniziale = sSomma.getPropertyAsInteger("VITA_RESIDUA_PIANO");
				// A missing residual life is recorded as the text "null" rather than omitted.
				addProperty(sOrig, sDelta, sSomma, "vitaResiduaPianoIniziale", (propertyVitaResiduaIniziale == null) ? "null" : String.valueOf(propertyVitaResiduaIniziale));

				// A missing executed value means a new plan. It is set to 1, so the -1 check below
				// is false for new plans.
				Double ctvEseguito = sSomma.getPropertyAsDouble("CTV_ESEGUITO");
				if (ctvEseguito == null)
				{
					// se la property non c'è è un piano nuovo
					ctvEseguito = Double.valueOf(1);
					addProperty(sOrig, sDelta, sSomma, "CTV_ESEGUITO", "1");
				}

				// The Double is unboxed for this comparison. An executed value of -1 sets residual
				// life to -1 and values the plan at one year of installments. For example, 50 * 12
				// = 600.
				if (ctvEseguito != null && ctvEseguito == -1.0)
				{
					// controvalore eseguito pari a -1
					addProperty(sOrig, sDelta, sSomma, "VITA_RESIDUA_PIANO", "-1");
					if (!EngineUtils.areEqual(multiploPvp.intValue(), -1.0))
					{
						// First payment is the installment times the multiple, capped by the
						// threshold. For example, min(50 * 12, 1200) = 600.
						Double propertyPvp = Math.min((maxRataPac * multiploPvp.intValue()), sogliaMassimaPrimaRata);
						addProperty(sOrig, sDelta, sSomma, "PRIMO_VERSAMENTO_PIANO", String.valueOf(propertyPvp));
					}
					// controvalore PAC pari a maxRata * frequenzaRate
					Double propertyCtvPac = maxRataPac * frequenzaRate;
					addProperty(sOrig, sDelta, sSomma, "CTV_PAC", String.valueOf(propertyCtvPac));
				}
				else
				{
					// With multiple -1, the plan duration becomes the residual life, estimated
					// from durataPiano when missing. The value is the existing first payment plus
					// installment * duration.
					if (EngineUtils.areEqual(multiploPvp.intValue(), -1.0))
					{
						// saldo pac con multiplo Pvp pari a -1: la durata piano è la vita residua prima della lavorazione
						Integer vitaResiduaPiano = propertyVitaResiduaIniziale;
						if (vitaResiduaPiano == null)
						{
							// se non c'è vitaResiduaPiano lo stimo con la durataPiano
							Integer durataPiano = sSomma.getPropertyAsInteger("durataPiano");
							if (durataPiano == null)
								throw new RiskEngineException(LOGGER, 1, "Saldo pac " + sSomma.getCodiceCatalogo()
										+ " senza durataPiano ne vitaResiduaPiano");
							vitaResiduaPiano = durataPiano.intValue();
							addProperty(sOrig, sDelta, sSomma, "VITA_RESIDUA_PIANO", String.valueOf((vitaResiduaPiano).intValue()));
						}
						Integer durataPiano = vitaResiduaPiano;
						addProperty(sOrig, sDelta, sSomma, "durataPiano", String.valueOf(durataPiano)); // ridefinisco la durataPiano con la durataPiano prima della lavorazione (stimata o prevista)
						final Double pvp =  sSomma.getPropertyAsDouble("PRIMO_VERSAMENTO_PIANO");
						final Double ctv = maxRataPac * durataPiano.intValue();
						// Math.max keeps at least the first payment when installment * duration is
						// negative, for instance with a residual life of -1.
						Double propertyCtvPac = Math.max(pvp, pvp + ctv);
						addProperty(sOrig, sDelta, sSomma, "CTV_PAC", String.valueOf(propertyCtvPac));
					}
					else
					{
						// calcolo la PRIMO_VERSAMENTO_PIANO dalla maxRataPac
						Double propertyPvp = Math.min((maxRataPac * multiploPvp.intValue()), sogliaMassimaPrimaRata);
						addProperty(sOrig, sDelta, sSomma, "PRIMO_VERSAMENTO_PIANO", String.valueOf(propertyPvp));
						// VITA_RESIDUA_PIANO è pari alla durataPiano - multiplo
						Integer vitaResiduaPiano = propertyVitaResiduaIniziale;
						if (vitaResiduaPiano == null)
						{
							// se non c'è vitaResiduaPiano lo stimo con la durataPiano
							Integer durataPiano = sSomma.getPropertyAsInteger("durataPiano");
							if (durataPiano == null)
								throw new RiskEngineException(LOGGER, 1, "Saldo pac " + sSomma.getCodiceCatalogo()
										+ " senza durataPiano ne vitaResiduaPiano");
							// Residual life is estimated as the duration minus the installments
							// covered by the first payment. For example, 120 - 12 = 108.
							vitaResiduaPiano = durataPiano - multiploPvp.intValue();
							addProperty(sOrig, sDelta, sSomma, "VITA_RESIDUA_PIANO", String.valueOf((vitaResiduaPiano.intValue())));
						}
						// la durata piano da usare per calcolare il controvalore è vita residua + multiploPvp
						Integer durataPiano = vitaResiduaPiano.intValue() + multiploPvp;
						addProperty(sOrig, sDelta, sSomma, "durataPiano", String.valueOf(durataPiano)); // ridefinisco la durataPiano con quella lavorata (vita residua + multiplo pvp)
						// controvalore PAC pari a maxRata * durata piano
						Double propertyCtvPac = maxRataPac * durataPiano;
						addProperty(sOrig, sDelta, sSomma, "CTV_PAC", String.valueOf(propertyCtvPac));
					}
				}

				// Max controvalore gonfiato versamento programmati
				double maxCtvPac = 0;
				if (sSomma.applicaLogicaOMD_PacPO())
					maxCtvPac = LogicaTrasformazionePtf21.calcolaCtvDeltaGonfiatoPacPO(sDelta);
				else if (sSomma.applicaLogicaOMD_Pac())
					maxCtvPac = LogicaTrasformazionePtf21.calcolaCtvDeltaGonfiatoPac(sDelta);
				addProperty(sOrig, sDelta, sSomma, "MAX_CTV_PAC", String.valueOf(maxCtvPac));
			}
		}

		// Clears the selected portfolio once the enrichment loop is done, so later steps of this
		// request see null there.
		richiesta54.setPtfSelezionato(null);
	}

	/**
	 * Runs the inherited post-logic, then, for each result title, corrects the plan properties
	 * against the computed ctvMassimo and exposes them under output names.
	 */
	@Override
	protected void logicheAggiuntivePost(Richiesta54 richiesta54) throws RiskEngineException
	{
		super.logicheAggiuntivePost(richiesta54);

		final Map<String, TitoloMassimoAllocabile> outTitoli = richiesta54.getResultMap();
		for (final String codiceCompleto : outTitoli.keySet())
		{
			final InfoTitoloSelezionabile infoTitolo = infoTitoloDaCodice(richiesta54, codiceCompleto);
			final TitoloMassimoAllocabile outTitolo = outTitoli.get(codiceCompleto);
			// Titles without selectable info or without an output entry are logged and skipped,
			// not treated as errors.
			if (infoTitolo == null || outTitolo == null)
			{
				LOGGER.error("Titolo " + codiceCompleto + " non trovato in risposta56");
				continue;
			}
			// Only five keys are copied, each renamed, and key matching ignores case. The omd
			// entry below is added for every title that reaches it, even when no key matched.
			final List<InfoAggiuntivaSE> propertyOut = Richiesta56.correggiPropertyPac(infoTitolo.getSaldo(), outTitolo.getCtvMassimo(), true);
			for (final InfoAggiuntivaSE i : propertyOut)
				if (i.getKey().equalsIgnoreCase("CTV_PAC"))
					outTitolo.getProperties().add(new InfoAggiuntivaSE("controvalorePac", i.getValue()));
				else if (i.getKey().equalsIgnoreCase("VITA_RESIDUA_PIANO"))
					outTitolo.getProperties().add(new InfoAggiuntivaSE("vitaResiduaPiano", i.getValue()));
				else if (i.getKey().equalsIgnoreCase("PRIMO_VERSAMENTO_PIANO"))
					outTitolo.getProperties().add(new InfoAggiuntivaSE("primoVersamentoPiano", i.getValue()));
				else if (i.getKey().equalsIgnoreCase("CTV_ESEGUITO"))
					outTitolo.getProperties().add(new InfoAggiuntivaSE("controvaloreEseguito", i.getValue()));
				else if (i.getKey().equalsIgnoreCase("MAX_CTV_PAC"))
					outTitolo.getProperties().add(new InfoAggiuntivaSE("montante", i.getValue()));
			
			outTitolo.getProperties().add(new InfoAggiuntivaSE("omd", String.valueOf(infoTitolo.getOmdPac())));
		}
	}

	/**
	 * List order is the run order used by calcolaCtvMaxTitoliPreLottiMin. The adherence simulation
	 * is appended last, and only when its flag is on.
	 */
	@Override
	protected List<String> getListaSimulazioni()
	{
		final List<String> simulazioni = new ArrayList();
		simulazioni.add("SIM_MAXPAC_ESP_CON_21");
		simulazioni.add("SIM_MAXPAC_RISCHIO_MKT_21");
		simulazioni.add("SIM_MAXPAC_RISCHIO_CRT_21");
		simulazioni.add("SIM_MAXPAC_TMD_21");
		simulazioni.add("SIM_MAXPAC_CONCENTRAZIONE_COMPLESSI_21");
		simulazioni.add("SIM_MAXPAC_ALLOCAZIONE_BISOGNI_21");
		if (PPEVariablesI.SIMULAZIONE_ADERENZA_ATTIVA.booleanValue())
			simulazioni.add("SIM_MAXPAC_ADERENZA_21");
		return simulazioni;
	}

	/**
	 * Runs each simulation in turn and clamps every title to the minimum ctvMassimo seen so far.
	 * For example, results of 1000, then 1500, then 800 yield 1000, 1000, 800. Returns null if
	 * every simulation returned null.
	 */
	@Override
	protected Map<String, TitoloMassimoAllocabile> calcolaCtvMaxTitoliPreLottiMin(Messaggio messaggio) throws RiskEngineException
	{
		Map<String, TitoloMassimoAllocabile> resultMap = null;
		Map<String, TitoloMassimoAllocabile> oldResultMap = null;
		Richiesta54 richiesta54 = (Richiesta54)messaggio.getRichiesta();
		List<String> listaSimulazioni = getListaSimulazioni();

		for (final String codiceSim : listaSimulazioni)
		{
			final Map<String, TitoloMassimoAllocabile> esitoSimulazione = (Map<String, TitoloMassimoAllocabile>)SimulazioneMaxPacFactory.getInstance().getSimulazione(codiceSim).eseguiSimulazione(messaggio);
			// A null outcome is ignored, and the previous result stays current.
			if (esitoSimulazione == null)
				continue;
			// Titles absent from a later simulation drop out of the final result, because the
			// whole map is replaced.
			resultMap = esitoSimulazione;
			stampaRisultatoSimulazione("RISULTATO SIMULAZIONE " + codiceSim, resultMap);
			aggiungiDebugSimulazioni((Richiesta54)messaggio.getRichiesta(), codiceSim, resultMap);

			if (oldResultMap != null)
				for (final String codiceTitolo : resultMap.keySet())
				{
					final TitoloMassimoAllocabile titoloMassimoAllocabileOld = oldResultMap.get(codiceTitolo);
					final TitoloMassimoAllocabile titoloMassimoAllocabileNew = resultMap.get(codiceTitolo);
					if (titoloMassimoAllocabileNew == null)
						continue;

					// The later entry object is mutated in place, so the next copy carries the
					// lowered value forward.
					if (titoloMassimoAllocabileOld.getCtvMassimo() < titoloMassimoAllocabileNew.getCtvMassimo())
						// conservo il minimo
						titoloMassimoAllocabileNew.setCtvMassimo(titoloMassimoAllocabileOld.getCtvMassimo());
				}

			// A new map holds the same entry objects, so the lowered values persist without
			// aliasing the simulation's own map.
			oldResultMap = new HashMap(resultMap);
		}

		// stampo le debuginfo su tutti i saldi dell'originale con quelle della minima simulazione.
		aggiungiDebugSimulazioni(richiesta54, "MINIMO_TEST_FINALE", resultMap);

		// Stampa
		stampaRisultatoSimulazione("RISULTATO MASSIMO INVESTIBILE MAXPAC PRE TEST FINALE SUITABILITY", resultMap);

		return resultMap;
	}

	/**
	 * Writes the same key and value to all three balances, keeping the original, delta and summed
	 * portfolios in step. Entries are appended, not replaced.
	 */
	private void addProperty(SaldoSuitability s1, SaldoSuitability s2, SaldoSuitability s3, String key, String value)
	{
		s1.getProperties().add(new InfoAggiuntivaSE(key, value));
		s2.getProperties().add(new InfoAggiuntivaSE(key, value));
		s3.getProperties().add(new InfoAggiuntivaSE(key, value));
	}

	/**
	 * Exact-key scan over the selectable-titles map. Returns null when the code is absent, which
	 * the post-hook logs and skips.
	 */
	private InfoTitoloSelezionabile infoTitoloDaCodice(final Richiesta54 richiesta54, 
			final String codiceCompleto)
	{
		for (final String codiceTitoloInfoSel : richiesta54.getInfoTitoliSelezionabiliMap().keySet())
			if (codiceTitoloInfoSel.equals(codiceCompleto))
				return richiesta54.getInfoTitoliSelezionabiliMap().get(codiceTitoloInfoSel);
		return null;
	}
}
