/*
 * Decides whether a request's test portfolio stays within three thresholds (RC from the aggregated
 * UL1y percentage, market VaR, and the TMDMIGL_14 liquidity control), and narrows the list of
 * candidate titles when it does not. Each riduciDominioPer* method first calls its isInSoglia*
 * counterpart, which builds the test portfolio with the inherited determinaPtfTest and records a
 * passing outcome on the Richiesta51. If the threshold fails, each title is checked on its own.
 * Titles already present in the getMvPtfO map are always kept, but updateVincoli may cap their
 * maximum weight. Other titles are kept only if they pass. The liquidity reduction reads the
 * failing bucket that isInSogliaLiq has just stored on the request, so that call must come first.
 */
package it.eltavan.ppe.gestori;

import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.ppe.gestori.model.GestoreMigliorativeAbstract;
import it.eltavan.utility.NullLogger;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.isr.model.SaldoIsr;
import eltavan.riskEngine.isr.supplier.GestoreIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.supplier.SupplierPPE;
import eltavan.riskEngine.rischio.Titolo;
import eltavan.riskEngine.rischio.supplier.GestoreRischio;
import eltavan.riskEngine.suitabilityEngine.model.Richiesta31;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControlloCompleto;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriControlloI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo14;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.ControlloSuitabilityFactory;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.ControlloSuitabilityI;
import eltavan.riskEngine.var.dataObject.Misure;

public class GestoreMigliorative14 extends GestoreMigliorativeAbstract {

	private Logger logger = Logger.getLogger(GestoreMigliorative14.class);

	/**
	 * Returns false without touching the request flag when the investible amount is zero or
	 * negative. A failing check also leaves the flag as it was, because only the passing paths set
	 * it to true.
	 */
	@Override
	public boolean isInSogliaRC(Richiesta51 richiesta51) {
		double importoInvestibile = richiesta51.getParametriPicking().getImportoInvestibile();
		if (importoInvestibile <= 0) {
			return false;
		}
		PtfIsr ptfTest = determinaPtfTest(richiesta51);
		double ctvTest = GestorePortafogliSE.getCtvPtf(ptfTest);
		if (ctvTest <= 0d) {
			// ptf vuoto, nulla da disinvestire
			richiesta51.setInSogliaRC(true);
			return true;
		}
		// Risk measures must be computed before processaPtf, and processaPtf must run before
		// getMisureIsrAggregazione is read on the next lines.
		ptfTest.calcolaMisureRischio(richiesta51.getParametriCalcolo());
				
		((SupplierPPE) richiesta51.getSupplier()).processaPtf(ptfTest, richiesta51.getParametriCalcolo(), richiesta51.getTipologiaRaggruppamento());
		double rc = ptfTest.getMisureIsrAggregazione().getUl1y_perc();
		// The configured RC threshold is a percentage, so it is divided by 100 to compare with the
		// UL1y fraction. Unlike the VaR check, it is looked up by bancaRete rather than by the
		// MIFID bank code.
		double s =	GestoreSuitability.getInstance().getParametri(richiesta51.getParametriPicking().getBancaRete()).
				getProfiloTolleranza(richiesta51.getParametriMifid().getRischio()).getSogliaRC() / 100d;
		// Scales the portfolio figure by its share of the investible amount. For example, rc 0.08
		// with 50,000 held against 100,000 gives 0.04, which passes a threshold of 5 (0.05). This
		// ratio is not capped at 1.
		if (rc * (ctvTest / importoInvestibile) <= s) {
			richiesta51.setInSogliaRC(true);
			return true;
		}
		return false;
	}

	@Override
	public List<? extends TitoloType> riduciDominioPerRC(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
		// When the portfolio passes, the caller gets back the same list instance, unfiltered.
		if (isInSogliaRC(richiesta51)) {
			return listaTitoli;
		}
		List<TitoloPPE> nuovaListaTitoli = new ArrayList<TitoloPPE>();
		double s = GestoreSuitability.getInstance().getParametri(richiesta51.getParametriPicking().getBancaRete()).
		getProfiloTolleranza(richiesta51.getParametriMifid().getRischio()).getSogliaRC() / 100d;
		for(TitoloType titoloType : listaTitoli) {
			// Every element must be a TitoloPPE, or the cast throws ClassCastException.
			TitoloPPE titoloPPE = (TitoloPPE) titoloType;
			String codiceTitolo = titoloPPE.getCodice();
			boolean inS = false;
			// A saldo with exposure 1 isolates the title's own UL1y percentage, independent of any
			// position size. If no ISR measures are produced, inS stays false and the title fails.
			SaldoIsr saldo = new SaldoIsr();
			saldo.setTitoloIsr(GestoreIsr.getInstance().getTitoloIsr(titoloPPE.getCodiceIsin()));
			saldo.setValoreEsp(1d);
			saldo.calcolaMisureIsr(richiesta51.getParametriCalcolo());
			if (saldo.getMisureIsrSaldo() != null) {
				double rc = saldo.getMisureIsrSaldo().getUl1y_perc();
				// RC accepts equality with the threshold, while both VaR checks use a strict
				// less-than.
				inS = rc <= s;
			}
			// A non-null entry means the title already has weight bounds for the portfolio. Such a
			// title is never dropped, only constrained.
			double[] valori = richiesta51.getMvPtfO().get(codiceTitolo);
			if (valori != null) {
				updateVincoli(richiesta51, codiceTitolo, inS, valori);
				nuovaListaTitoli.add(titoloPPE);
			} else {
				if (inS) {
					nuovaListaTitoli.add(titoloPPE);
				} else {
					logger.debug("Escluso titolo " + codiceTitolo + " 6");
				}
			}
		}	
		return nuovaListaTitoli;
	}

	/**
	 * Same structure as isInSogliaRC, but based on VaR. Marginal contributions are computed
	 * against getPtfInEssere, and the total is passed into calcolaTuttiMarginalPerc, so that order
	 * must hold.
	 */
	@Override
	public boolean isInSogliaRM(Richiesta51 richiesta51) {
		double importoInvestibile = richiesta51.getParametriPicking().getImportoInvestibile();
		if (importoInvestibile <= 0) {
			return false;
		}
		PtfIsr ptfTest = determinaPtfTest(richiesta51);
		double ctvTest = GestorePortafogliSE.getCtvPtf(ptfTest);
		logger.debug("ctv ptf test migl mercato: " + ctvTest);
		if (ctvTest <= 0d) {
			// ptf vuoto, nulla da disinvestire
			richiesta51.setInSogliaRM(true);
			return true;
		}
		ptfTest.calcolaMisureRischio(richiesta51.getParametriCalcolo());
		double totMCVar = ptfTest.calcolaTuttiMarginal(richiesta51.getParametriCalcolo(), richiesta51.getPtfInEssere());
		ptfTest.calcolaTuttiMarginalPerc(totMCVar, ptfTest);
		double varP = ptfTest.getMisure().getVarp();
		logger.debug("varp ptf test migl mercato: " + varP);
		// sogliaVar is used as stored, with no division by 100, and is keyed by the MIFID bank
		// code.
		double s = GestoreSuitability.getInstance().getParametri(richiesta51.getParametriMifid().getCodiceBanca()).
		getProfiloTolleranza(richiesta51.getParametriMifid().getRischio()).getSogliaVar();
		// The ratio is capped at 1. For example, varp 0.10 with 150,000 held against 100,000 uses
		// min(1.5, 1) = 1, so 0.10 is compared directly with the threshold.
		if (varP * Math.min(ctvTest / importoInvestibile, 1d) <= s) {
			richiesta51.setInSogliaRM(true);
			return true;
		}
		return false;
	}
	
	@Override
	public List<? extends TitoloType> riduciDominioPerRM(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
		if (isInSogliaRM(richiesta51)) {
			// Even on a pass, the list is still filtered by etRMgp instead of being returned
			// whole.
			return etRMgp(richiesta51, listaTitoli);
		}
		List<TitoloPPE> nuovaListaTitoli = new ArrayList<TitoloPPE>();
		double s = GestoreSuitability.getInstance().getParametri(richiesta51.getParametriMifid().getCodiceBanca()).
		getProfiloTolleranza(richiesta51.getParametriMifid().getRischio()).getSogliaVar();
		for(TitoloType titoloType : listaTitoli) {
			TitoloPPE titoloPPE = (TitoloPPE) titoloType;
			String codiceTitolo = titoloPPE.getCodice();
			boolean inS = false;
			// A title that GestoreRischio does not know, or that has no measures, stays failing.
			// calcolaTutteMisureRischio has to run before getMisure returns values.
			Titolo titolo = GestoreRischio.getInstance().getTitolo(titoloPPE.getCodiceIsin());
			if (titolo != null) {
				titolo.calcolaTutteMisureRischio(richiesta51.getParametriCalcolo());
				Misure misure = titolo.getMisure();
				if (misure != null) {
					double rm = misure.getVarp();
					inS = rm < s;
				}
			}
			double[] valori = richiesta51.getMvPtfO().get(codiceTitolo);
			if (valori != null) {
				updateVincoli(richiesta51, codiceTitolo, inS, valori);
				nuovaListaTitoli.add(titoloPPE);
			} else {
				if (inS) {
					nuovaListaTitoli.add(titoloPPE);
				} else {
					logger.debug("Escluso titolo " + codiceTitolo + " 5");
				}
			}
		}	
		return nuovaListaTitoli;
	}

	

	/**
	 * Lets through every title whose catalog type is not "GP" (case-insensitive), and tests only
	 * GP titles against the VaR threshold. Held titles then follow the same keep-and-cap rule as
	 * the other reductions.
	 */
	private List<? extends TitoloType> etRMgp(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
		List<TitoloPPE> nuovaListaTitoli = new ArrayList<TitoloPPE>();
		double s = GestoreSuitability.getInstance().getParametri(richiesta51.getParametriMifid().getCodiceBanca()).
		getProfiloTolleranza(richiesta51.getParametriMifid().getRischio()).getSogliaVar();
		for(TitoloType titoloType : listaTitoli) {
			TitoloPPE titoloPPE = (TitoloPPE) titoloType;
			String codiceTitolo = titoloPPE.getCodice();
			// This saldo only serves to derive the catalog code from the title code for the
			// parameter lookup.
			SaldoSuitability saldo = new SaldoSuitability();
			saldo.setCodice(codiceTitolo);
			
			boolean inS = false; 
			ParametriCatalogo14 pp = (ParametriCatalogo14) GestoreSuitability.getInstance().getParametroCatalogo(saldo.getCodiceCatalogo());
			if (! "GP".equalsIgnoreCase(pp.getTipo())) {
				inS = true;
			}
			if (! inS) {
				Titolo titolo = GestoreRischio.getInstance().getTitolo(titoloPPE.getCodiceIsin());
				if (titolo != null) {
					titolo.calcolaTutteMisureRischio(richiesta51.getParametriCalcolo());
					Misure misure = titolo.getMisure();
					if (misure != null) {
						double rm = misure.getVarp();
						inS = rm < s;
					}
				}
			}
			double[] valori = richiesta51.getMvPtfO().get(codiceTitolo);
			if (valori != null) {
				updateVincoli(richiesta51, codiceTitolo, inS, valori);
				nuovaListaTitoli.add(titoloPPE);
			} else {
				if (inS) {
					nuovaListaTitoli.add(titoloPPE);
				} else {
					logger.debug("Escluso titolo " + codiceTitolo + " 5");
				}
			}
		}	
		return nuovaListaTitoli;
	}

	@Override
	public List<? extends TitoloType> riduciDominioPerLiq(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
		if (isInSogliaLiq(richiesta51)) {
			return listaTitoli;
		}
		List<TitoloPPE> nuovaListaTitoli = new ArrayList<TitoloPPE>();
		// isInSogliaLiq, called just above, has stored this value from the control's extra info,
		// so it may be null.
		String primoBucketFallitoLiq = richiesta51.getPrimoBucketFallitoLiq();
		// The bucket defaults to 2 and never goes below 2. A value that does not parse is logged
		// and leaves 2 in place.
		int  primoBucketFallitoLiqInt = 2;
		if (primoBucketFallitoLiq != null) {
			try {
				primoBucketFallitoLiqInt = Math.max(2, Integer.parseInt(primoBucketFallitoLiq));
			} catch (NumberFormatException e) {
				NullLogger.getLogger("").debug(e);
			}
		} 
		for(TitoloType titoloType : listaTitoli) {
			TitoloPPE titoloPPE = (TitoloPPE) titoloType;
			String codiceTitolo = titoloPPE.getCodice();
			boolean inS = false;
			int indiceOrizzonte = titoloPPE.getIndiceOrizzonteTemporale();
			
			// A title passes when its horizon bucket comes before the first failing one. With
			// bucket 4, indices 0 to 2 pass and 3 fails. With the default of 2, only index 0
			// passes.
			if (indiceOrizzonte +1 < primoBucketFallitoLiqInt) {
				inS = true;
			}
			
			double[] valori = richiesta51.getMvPtfO().get(codiceTitolo);
			if (valori != null) {
				updateVincoli(richiesta51, codiceTitolo, inS, valori);
				nuovaListaTitoli.add(titoloPPE);
			} else {
				if (inS) {
					nuovaListaTitoli.add(titoloPPE);
				} else {
					logger.debug("Escluso titolo " + codiceTitolo + " 7");
				}
			}
		}	
		return nuovaListaTitoli;
	}

	/**
	 * Acts only on failing titles. It caps the upper weight bound valori[1] at the share already
	 * held in the existing portfolio. For example, 20,000 held against 100,000 investible gives
	 * 0.2, so a bound of 0.35 becomes 0.2. Failing titles not held keep their bounds unchanged.
	 */
	protected void updateVincoli(Richiesta51 richiesta51, String codiceTitolo, boolean inS, double[] valori) {
		if (! inS) {
			// limita il peso massimo al controvalore gia' detenuto nel ptf in essere
			Double ctv = richiesta51.getCtvTitoliInPtfInEssere().get(codiceTitolo);
			if (ctv != null) {
				double p = ctv / richiesta51.getParametriPicking().getImportoInvestibile();
				valori[1] = Math.min(p, valori[1]);
				// valori is already changed in place, so this put stores the same array again
				// under the same code.
				richiesta51.getMvPtfO().put(codiceTitolo, valori);
			}
		}
	}

	@Override
	public boolean isInSogliaLiq(Richiesta51 richiesta51) {
		// The control is configured with the first bank parameter whose code matches. If none
		// matches, it runs with whatever parameters it already holds.
		ControlloSuitabilityI controllo = ControlloSuitabilityFactory.getInstance().getControllo("TMDMIGL_14");
		for (ParametriControlloI parametro : GestoreSuitability.getInstance().getParametriControlliOrdinati(richiesta51.getParametriMifid().getCodiceBanca())) {
			if ("TMDMIGL_14".equalsIgnoreCase(parametro.getCodice())) {
				controllo.setParametriControllo(parametro);
				break;
			}
		}
		RisultatoControlloCompleto risultato = controllo.eseguiCheck(determinaRichiestaTestLiq(richiesta51));
		richiesta51.setPrimoBucketFallitoLiq((String) risultato.getRisultatoComplessivo().getExtraInfoTitolo().get("primoBucketFallito"));
		// Only an overall outcome of 0 counts as a pass. Unlike the other checks, this one writes
		// both true and false to the request.
		richiesta51.setInSogliaLiq(risultato.getRisultatoComplessivo().getEsito() == 0);
		return richiesta51.isInSogliaLiq();
	}
	
	/**
	 * Builds a suitability request whose current and original portfolio is the test portfolio. The
	 * delta lists the same codes with zero amounts, so the control sees no pending change.
	 */
	protected RichiestaSuitability determinaRichiestaTestLiq(Richiesta51 richiesta51) {
		PtfIsr ptfTest = determinaPtfTest(richiesta51);
		PtfIsr ptfTestLiq = new PtfIsr();
		// ptfTestLiq holds the same saldo objects as ptfTest, not copies of them.
		for (SaldoSuitability saldo : ptfTest.<SaldoSuitability>getSaldi()) {
			ptfTestLiq.add(saldo);
		}
		PtfIsr ptfDelta = new PtfIsr();
		for (SaldoSuitability saldo : ptfTest.<SaldoSuitability>getSaldi()) {
			SaldoSuitability saldoDelta = new SaldoSuitability();
			saldoDelta.setCodice(saldo.getCodiceCompleto());
			saldoDelta.setCtv(0d);
			saldoDelta.setValoreRichiesta(0d);
			saldoDelta.setQuantita(0d);
			saldoDelta.trovaTitolo();
			ptfDelta.add(saldoDelta);
		}
		
		// Tops the portfolio up to the investible amount with the fictitious title. For example,
		// 100,000 investible and 70,000 held adds a 30,000 position. Nothing is added when
		// holdings already reach the amount.
		double ctvTitoloTest = Math.max(richiesta51.getParametriPicking().getImportoInvestibile() - GestorePortafogliSE.getCtvPtf(ptfTest), 0d);
		if (ctvTitoloTest > 0d) {
			String codiceTitoloTest = PPEVariablesI.ISIN_FITTIZIO.getValue();
			SaldoSuitability saldo = new SaldoSuitability();
			saldo.setCodice(codiceTitoloTest);
			saldo.setCtv(ctvTitoloTest);
			saldo.setValoreRichiesta(ctvTitoloTest);
			saldo.setQuantita(0d);
			saldo.trovaTitolo();
			ptfTestLiq.add(saldo);

			SaldoSuitability saldoDelta = new SaldoSuitability();
			saldoDelta.setCodice(codiceTitoloTest);
			saldoDelta.setCtv(0d);
			saldoDelta.setValoreRichiesta(0d);
			saldoDelta.setQuantita(0d);
			saldoDelta.trovaTitolo();
			ptfDelta.add(saldoDelta);
		}
		RichiestaSuitability richiesta = new Richiesta31();
		richiesta.setPtf(ptfTestLiq);
		richiesta.setPtfOriginale(ptfTestLiq);
		richiesta.setPtfDelta(ptfDelta);
		richiesta.setParametriMifid(richiesta51.getParametriMifid());
		return richiesta;
	}
	
	/**
	 * Same construction as determinaRichiestaTestLiq, with three differences: the shortfall is
	 * filled with the risk-free ISIN, holdings are summed from each saldo's ctv, and risk
	 * measures, ISR measures and statistics are computed on both portfolios before the request is
	 * built.
	 */
	protected RichiestaSuitability determinaRichiestaTestRischioLiquidita(Richiesta51 richiesta51) {
		PtfIsr ptfTest = determinaPtfTest(richiesta51);
		PtfIsr ptfTestLiq = new PtfIsr();
		for (SaldoSuitability saldo : ptfTest.<SaldoSuitability>getSaldi()) {
			ptfTestLiq.add(saldo);
		}
		double sum = 0d;
		PtfIsr ptfDelta = new PtfIsr();
		for (SaldoSuitability saldo : ptfTest.<SaldoSuitability>getSaldi()) {
			SaldoSuitability saldoDelta = new SaldoSuitability();
			saldoDelta.setCodice(saldo.getCodiceCompleto());
			saldoDelta.setCtv(0d);
			saldoDelta.setValoreRichiesta(0d);
			saldoDelta.setQuantita(0d);
			saldoDelta.trovaTitolo();
			ptfDelta.add(saldoDelta);
			sum += saldo.getCtv();
		}
		
		double ctv = Math.max(richiesta51.getParametriPicking().getImportoInvestibile() - sum, 0d);
		if (ctv > 0d) {
			String codiceTitoloTest = PPEVariablesI.ISIN_RISK_FREE.getValue();
			SaldoSuitability saldo = new SaldoSuitability();
			saldo.setCodice(codiceTitoloTest);
			saldo.setCtv(ctv);
			saldo.setValoreRichiesta(ctv);
			saldo.setQuantita(0d);
			saldo.trovaTitolo();
			ptfTestLiq.add(saldo);

			SaldoSuitability saldoDelta = new SaldoSuitability();
			saldoDelta.setCodice(codiceTitoloTest);
			saldoDelta.setCtv(0d);
			saldoDelta.setValoreRichiesta(0d);
			saldoDelta.setQuantita(0d);
			saldoDelta.trovaTitolo();
			ptfDelta.add(saldoDelta);
		}
		ptfTestLiq.calcolaTutteMisureRischio(richiesta51.getParametriCalcolo());
		ptfTestLiq.calcolaTutteMisureIsr(richiesta51.getParametriCalcolo(), GestoreIsr.getInstance().getTipologiaRaggruppamentoDefault());
		ptfTestLiq.calcolaStatistiche();

		ptfDelta.calcolaTutteMisureRischio(richiesta51.getParametriCalcolo());
		ptfDelta.calcolaTutteMisureIsr(richiesta51.getParametriCalcolo(), GestoreIsr.getInstance().getTipologiaRaggruppamentoDefault());
		ptfDelta.calcolaStatistiche();

		RichiestaSuitability richiesta = new Richiesta31();
		richiesta.setPtf(ptfTestLiq);
		richiesta.setPtfOriginale(ptfTestLiq);
		richiesta.setPtfDelta(ptfDelta);
		richiesta.setParametriMifid(richiesta51.getParametriMifid());
		return richiesta;
	}

	/**
	 * Returns null for every input, without filtering.
	 */
	@Override
	public List<? extends TitoloType> riduciDominioPerRischioLiquidita(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
		return null;
	}

	/**
	 * Also returns null for every input.
	 */
	@Override
	public List<? extends TitoloType> riduciDominioPerConcentrazioneComplessa(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
		return null;
	}
}
