/*
 * Request model with code "56", built from an existing Richiesta54 and then used for the
 * suitability check. It overrides the four methods that build the original and delta portfolios
 * for that check. Each override calls the parent, finds the holding under test by its full code,
 * and replaces its properties with the list produced by correggiPropertyPac. The delta variant
 * without ctvM also resets that holding's value and quantity to the minimum subscription value
 * first.
 */
package eltavan.riskEngine.ppe.model;

import it.eltavan.utility.engines.EngineUtils;

import java.util.ArrayList;
import java.util.List;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestorePortafogli;
import eltavan.riskEngine.suitabilityEngine.model.InfoAggiuntivaSE;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;

public class Richiesta56 extends Richiesta54
{
	public static final String COD = "56";

	/**
	 * Each getter result is passed straight to the matching setter with no copying here. Any state
	 * of Richiesta54 that is not listed keeps the default of the new object.
	 */
	public Richiesta56(Richiesta54 richiesta54)
	{
		setVincoli(richiesta54.getVincoli());
		setPtfOriginale(richiesta54.getPtfOriginale());
		setPtfDelta(richiesta54.getPtfDelta());
		setPtf(richiesta54.getPtf());
		setAppropriatezza(richiesta54.isAppropriatezza());
		setAttRipr(richiesta54.isAttRipr());
		setApplicaTrasformazionePtf(richiesta54.isApplicaTrasformazionePtf());
		setParametriPicking(richiesta54.getParametriPicking());
		setParametriMifid(richiesta54.getParametriMifid());
		setParametriMifidOrdinante(richiesta54.getParametriMifidOrdinante());
		setParametriMifidOld(richiesta54.getParametriMifidOld());
		setParametriMifidOrdinanteOld(richiesta54.getParametriMifidOrdinanteOld());
		setRegimeEsecuzione(richiesta54.getRegimeEsecuzione());
		setCheckAppropriatezza(richiesta54.isCheckAppropriatezza());
		setForceOK(richiesta54.isForceOK());
		setInfoAggiuntive(richiesta54.getInfoAggiuntive());
		setIdChiamante(richiesta54.getIdChiamante());
		setIdChiamata(richiesta54.getIdChiamata());
		setCatalogoPreferenziale(richiesta54.getCatalogoPreferenziale());
		setMigliorativaAderenza(richiesta54.getMigliorativaAderenza());
		setListaTitoliSelezionabili(richiesta54.getListaTitoliSelezionabili());
		setPortafoglioSelezionato(richiesta54.getPortafoglioSelezionato());
		setPortafoglioSelezionatoDelta(richiesta54.getPortafoglioSelezionatoDelta());
		setPtfTarget(richiesta54.getPtfTarget());
		setPtfTargetBisogni(richiesta54.getPtfTargetBisogni());
		setTipoAderenza(richiesta54.getTipoAderenza());
		setMigliorativaAderenzaPresenteInRichiesta(richiesta54.isMigliorativaAderenzaPresenteInRichiesta());
	}

	@Override
	public String getCod()
	{
		return COD;
	}

	@Override
	public PtfIsr determinaPtfOrigFullPerCheckSuitability(PtfIsr ptfTest, String primoCodiceTitoloTest,
			String secondoCodiceTitoloTest, String codiceCompletoTitoloTest)
	{
		// Without an explicit amount, the holding's own minRataPac is used as the amount per
		// instalment, and the final-test correction is off.
		PtfIsr pOrig = super.determinaPtfOrigFullPerCheckSuitability(ptfTest, primoCodiceTitoloTest,
				secondoCodiceTitoloTest, codiceCompletoTitoloTest);
		SaldoSuitability saldoMaxInv = GestorePortafogli.saldoDaPtfPerCodiceCompleto(
				codiceCompletoTitoloTest, pOrig.getSaldi());

		double ctvRata = saldoMaxInv.getPropertyAsDouble("minRataPac");
		
		saldoMaxInv.setProperties(correggiPropertyPac(saldoMaxInv, ctvRata, false));

		return pOrig;
	}

	@Override
	public PtfIsr determinaPtfDeltaFullPerCheckSuitability(PtfIsr ptfTest, String primoCodiceTitoloTest,
			String secondoCodiceTitoloTest, String codiceCompletoTitoloTest)
	{
		PtfIsr pDelta = super.determinaPtfDeltaFullPerCheckSuitability(ptfTest, primoCodiceTitoloTest,
				secondoCodiceTitoloTest, codiceCompletoTitoloTest);
		// Looks the holding up by full code in the delta portfolio returned by the parent, not in
		// ptfTest.
		SaldoSuitability saldoMaxInv = GestorePortafogli.saldoDaPtfPerCodiceCompleto(
				codiceCompletoTitoloTest, pDelta.getSaldi());

		/** durante il check suitability porto il CTV dei titoli nel ptfDelta al CTV minimo ammissibile per la 
		 * sottoscrizione
		 */
		double multiploPvp = saldoMaxInv.getPropertyAsDouble("multiploPvp");
		// A multiploPvp of -1 selects PRIMO_VERSAMENTO_PIANO as the value. Otherwise the value is
		// the minimum instalment times the multiplier: minRataPac 100 with multiploPvp 3 gives
		// 300.
		double minRataPac = saldoMaxInv.getPropertyAsDouble("minRataPac");

		double ctv = (EngineUtils.areEqual(multiploPvp, -1)) ? saldoMaxInv.getPropertyAsDouble("PRIMO_VERSAMENTO_PIANO")
				.doubleValue()
				: minRataPac * (multiploPvp);
		saldoMaxInv.setCtv(ctv);
		// Quantity is zeroed before updQty so it is recomputed from the new value against the
		// selected portfolio.
		saldoMaxInv.setQuantita(0.0);
		GestorePPEUtils.updQty(getPortafoglioSelezionato(), saldoMaxInv, ctv);

		double ctvRata = saldoMaxInv.getPropertyAsDouble("minRataPac");
		saldoMaxInv.setProperties(correggiPropertyPac(saldoMaxInv, ctvRata, false));

		return pDelta;
	}

	@Override
	public PtfIsr determinaPtfOrigFullPerCheckSuitability(PtfIsr ptfTest, String primoCodiceTitoloTest, String secondoCodiceTitoloTest, String codiceCompletoTitoloTest, double ctvM) {

		PtfIsr pOrig = super.determinaPtfOrigFullPerCheckSuitability(ptfTest, primoCodiceTitoloTest, secondoCodiceTitoloTest, codiceCompletoTitoloTest, ctvM);
		SaldoSuitability saldoMaxInv = GestorePortafogli.saldoDaPtfPerCodiceCompleto(
				codiceCompletoTitoloTest, pOrig.getSaldi());

		// Properties are computed from the holding in ptfTest, with the final-test correction on,
		// but are stored on the matching holding of the original portfolio.
		saldoMaxInv.setProperties(correggiPropertyPac(
				GestorePortafogli.saldoDaPtfPerCodiceCompleto(
						codiceCompletoTitoloTest, ptfTest.getSaldi()), ctvM, true));
		return pOrig;
	}

	@Override
	public PtfIsr determinaPtfDeltaFullPerCheckSuitability(PtfIsr ptfTest, String primoCodiceTitoloTest,
			String secondoCodiceTitoloTest, String codiceCompletoTitoloTest, double ctvM) 
	{
		PtfIsr pDelta = super.determinaPtfDeltaFullPerCheckSuitability(ptfTest, primoCodiceTitoloTest, secondoCodiceTitoloTest, codiceCompletoTitoloTest, ctvM);
		SaldoSuitability saldoMaxInv = GestorePortafogli.saldoDaPtfPerCodiceCompleto(codiceCompletoTitoloTest, pDelta.getSaldi());
		// Unlike the original-portfolio variant, the properties here are computed from the delta
		// holding itself, with the final-test correction on.
		saldoMaxInv.setProperties(correggiPropertyPac(saldoMaxInv, ctvM, true));
		return pDelta;
	}

	/**
	 * Builds the six PAC properties from the holding's existing ones and the amount per instalment
	 * ctvMaxInv. It returns them as a new list and does not change the holding. -1 works as the
	 * marker for VITA_RESIDUA_PIANO, multiploPvp and CTV_ESEGUITO, and a zero ctvMaxInv empties
	 * both the plan value and MAX_CTV_PAC.
	 */
	public static List<InfoAggiuntivaSE> correggiPropertyPac(SaldoSuitability saldo, double ctvMaxInv, boolean correzioneTestFinale)
	{
		List<InfoAggiuntivaSE> infoAggiuntive = new ArrayList<InfoAggiuntivaSE>();

		Double montante = saldo.getPropertyAsDouble("MAX_CTV_PAC");
		/**
		 * correggo le property volute sul test che sono calcolate su periodicita' e vita residua del piano
		 * iniziale
		 */
		Integer vitaResidua = saldo.getPropertyAsInteger("VITA_RESIDUA_PIANO");
		Double multiploPvp = saldo.getPropertyAsDouble("multiploPvp");
		Double pvp = saldo.getPropertyAsDouble("PRIMO_VERSAMENTO_PIANO");
				
		double ctvPac;
		// With no residual life, the plan value is the amount times frequenzaRate: 50 with
		// frequency 12 gives 600.
		if (vitaResidua == -1)
		{
			// ctv del piano calcolato sulla frequenza delle rate
			ctvPac = ctvMaxInv * saldo.getPropertyAsDouble("frequenzaRate");
		} else
		{
			Integer durataPiano = saldo.getPropertyAsInteger("durataPiano");
			if (EngineUtils.areEqual(multiploPvp, -1))
			{
				// Only on the final test, and only when the initial residual life is stored as the
				// literal text "null", is the residual life rebuilt from the plan length. For
				// example, durataPiano 60, pvp 1000 and amount 100 give 60 - 10 = 50; the result
				// is floored at 0, and an amount of 0 keeps the full 60 and avoids the division.
				if(correzioneTestFinale && "null".equals(saldo.getProperty("vitaResiduaPianoIniziale")))
				{
					vitaResidua = EngineUtils.areEqual(ctvMaxInv, 0) ? durataPiano
							/* se non vendo il titolo tengo la durata intera del piano*/: Math.max(
									durataPiano - (new Double(pvp/ctvMaxInv).intValue()), 0);
				}
					// Amount times residual life plus the first payment, never below the first
					// payment alone: 100 × 50 + 1000 gives 6000.
					ctvPac = Math.max(pvp ,ctvMaxInv * vitaResidua+pvp);
			} else
			{
				// With a multiplier set, the plan value ignores the residual life and uses the
				// full plan length.
				ctvPac =  ctvMaxInv * durataPiano;
			}
			
		}
		// Runs after every branch, so a zero amount always reports a plan value and MAX_CTV_PAC of
		// 0 whatever was computed above.
		if(EngineUtils.areEqual(ctvMaxInv, 0))
		{
			ctvPac = 0.0;
			montante = 0.0;
		}
		//se il moltiplicatore e' valorizzato ricalcolo pvp
		if(!EngineUtils.areEqual(multiploPvp, -1))
		{
			// The first payment is capped by sogliaMassimaPrimaRata: amount 100 with multiplier 3
			// gives 300, reduced to 250 if the threshold is 250.
			pvp = Math.min(ctvMaxInv*multiploPvp,
					saldo.getPropertyAsDouble("sogliaMassimaPrimaRata"));
		}

		//se l'ctv eseguito è già rappresentato allora si sta valorizzando un ordine di incremento pre-esistente
		Double ctvEs = saldo.getPropertyAsDouble("CTV_ESEGUITO");

		// An existing executed value is replaced by the possibly recalculated first payment; -1
		// passes through unchanged.
		if(!EngineUtils.areEqual(ctvEs, -1))
		{
			ctvEs = pvp;
		}
		
		// Numbers are written with String.valueOf, so doubles appear in forms such as "250.0". PAC
		// is always set to "1".
		infoAggiuntive.add(new InfoAggiuntivaSE("PRIMO_VERSAMENTO_PIANO", String.valueOf(pvp)));
		infoAggiuntive.add(new InfoAggiuntivaSE("CTV_PAC", String.valueOf(ctvPac)));
		infoAggiuntive.add(new InfoAggiuntivaSE("VITA_RESIDUA_PIANO", String.valueOf(vitaResidua)));
		infoAggiuntive.add(new InfoAggiuntivaSE("CTV_ESEGUITO", String.valueOf(ctvEs)));
		infoAggiuntive.add(new InfoAggiuntivaSE("MAX_CTV_PAC", montante.toString()));
		infoAggiuntive.add(new InfoAggiuntivaSE("PAC", "1"));

		return infoAggiuntive;
	}
}
