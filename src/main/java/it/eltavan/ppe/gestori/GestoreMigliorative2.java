/*
 * Narrows the list of candidate securities for a picking request, one risk dimension at a time: RC
 * by expected loss, RM by normalized CVaR, and concentration of complex products by complexity
 * class. Each riduciDominioPer* method first calls its matching isInSoglia* check, and returns the
 * input list untouched when the request already passes. Otherwise every security held in the
 * original portfolio (a key of getMvPtfO) is kept, and its upper bound is capped through
 * updateVincoli when it falls outside the threshold. A security not held is kept only if it is
 * within the threshold. All state is shared through the Richiesta51: the threshold flags, the
 * bound arrays in mvPtfO, the first failing complexity class and the cached test portfolio.
 */
package it.eltavan.ppe.gestori;

import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.ppe.gestori.model.GestoreMigliorativeAbstract;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.supplier.SupplierPPE;
import eltavan.riskEngine.rischio.Titolo;
import eltavan.riskEngine.rischio.supplier.GestoreRischio;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControlloCompleto;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo2;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.ControlloSuitabilityFactory;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.ControlloSuitabilityI;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloRischioConcentrazioneComplessi2;
import eltavan.riskEngine.var.dataObject.Misure;
import eltavan.riskEngine.var.dataObject.Saldo;

public class GestoreMigliorative2 extends GestoreMigliorativeAbstract {
	private final static Logger logger = Logger.getLogger(GestoreMigliorative2.class);

	@Override
	public List<? extends TitoloType> riduciDominioPerRC(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
		
		// When the request is already within the RC threshold, the same list instance is returned
		// and nothing is filtered or capped.
		if (isInSogliaRC(richiesta51))
			return listaTitoli;

		List<TitoloPPE> nuovaListaTitoli = new ArrayList<TitoloPPE>();
		// Here the RC threshold stays on its percent scale (no division by 100), which is why
		// expected loss is multiplied by 100 below; e.g. expected loss 0.015 gives 1.5, kept when
		// s is at least 1.5.
		double s = GestoreSuitability.getInstance().getParametri(richiesta51.getParametriPicking().getBancaRete()).getProfiloTolleranza(richiesta51.getParametriMifid().getRischio()).getSogliaRC();
		for (Iterator<? extends TitoloType> iterator = listaTitoli.iterator(); iterator.hasNext();) {
			// The cast assumes every element is a TitoloPPE; any other TitoloType throws
			// ClassCastException.
			TitoloPPE titoloPPE = (TitoloPPE) iterator.next();
			String codiceTitolo = titoloPPE.getCodice();
			boolean inS = titoloPPE.getExpectedLoss() * 100 <= s;
			// A non-null array means the security is held in the original portfolio; updateVincoli
			// may change this same array in place.
			double[] valori = richiesta51.getMvPtfO().get(codiceTitolo);
			if (valori != null) {
				/*
				 * titolo presente nel ptf originale: lo considero (e se non in S il suo massimo è il corrente
				 */
				updateVincoli(richiesta51, codiceTitolo, inS, valori);
				nuovaListaTitoli.add(titoloPPE);	
			}
			else if (inS) 
				/* 
				 * titolo non presente nel ptf originale: se è in soglia viene considerato 
				 */
				nuovaListaTitoli.add(titoloPPE);
			else {
				/*
				 * titolo non presente in ptf originale, non è in S: scartato
				 */
				logger.debug("Escluso titolo " + titoloPPE.getCodice() + " per RC");
			}
		}
		return nuovaListaTitoli;
	}
		
	@Override
	public boolean isInSogliaRC(Richiesta51 richiesta51) {
		// A zero or negative kept value counts as within threshold, and the flag is set before any
		// risk computation.
		double ctvM = richiesta51.getCtvMantengo();
		if (ctvM<=0) {
			richiesta51.setInSogliaRC(true);
			return true;
		}
		
		PtfIsr ptfO = richiesta51.getPtfInEssere();
		double ctvO = GestorePortafogliSE.getCtvPtf(ptfO);
		double ii = richiesta51.getParametriPicking().getImportoInvestibile();
		
		SupplierPPE supp = (SupplierPPE) richiesta51.getSupplier();
		ptfO.calcolaMisureRischio(richiesta51.getParametriCalcolo());
	    supp.processaPtf(ptfO, richiesta51.getParametriCalcolo(),richiesta51.getTipologiaRaggruppamento());
	    double rcO = ptfO.getMisureIsrAggregazione().getEl1y_perc_se();
	    
	    double s = GestoreSuitability.getInstance().getParametri(richiesta51.getParametriPicking().getBancaRete()).getProfiloTolleranza(richiesta51.getParametriMifid().getRischio()).getSogliaRC()/100.;

	    // The original portfolio's RC is rescaled to the investible amount; e.g. rcO 0.02, ctvO
	    // 50000 and ii 100000 give 0.01.
	    double rcOp = rcO * (ctvO/ii);
	    
	    // On failure the flag is not set to false, so it keeps whatever value it already had.
	    if (rcOp*PPEVariablesI.FATTORE_ELASTICO_PREPICK.doubleValue() <= s) {
	    	richiesta51.setInSogliaRC(true);
			return true;
	    }
		return false;
	}

	
	@Override
	public List<? extends TitoloType> riduciDominioPerLiq(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
		// No liquidity reduction is applied: the list comes back unchanged.
		return listaTitoli;
	}

	
	@Override
	public boolean isInSogliaLiq(Richiesta51 richiesta51) {
		// The control is looked up by its identifier and run on the test portfolio with the
		// fictitious position; only esito 0 counts as a pass, and the result is both stored on the
		// request and returned.
		ControlloSuitabilityI controllo = ControlloSuitabilityFactory.getInstance().getControllo("OR_TEMP_2");
		RisultatoControlloCompleto risultato = controllo.eseguiCheck(creaRichiestaSuitabilityDaPtf(richiesta51, determinaPtfTestConFittizio(richiesta51)));
		richiesta51.setInSogliaLiq(risultato.getRisultatoComplessivo().getEsito()==0);
		return richiesta51.isInSogliaLiq();
	}

	/**
	 * valori[1] acts as the upper bound for a held security. When the security is outside the
	 * threshold, the bound drops to its current value over the investible amount; e.g. ctv 20000
	 * over 100000 gives 0.2, so a bound of 0.35 becomes 0.2 while a bound of 0.1 stays. Without a
	 * ctv entry, the bound is left unchanged.
	 */
	protected void updateVincoli(Richiesta51 richiesta51, String codiceTitolo, boolean inS, double[] valori) {
		if (!inS) {
			/*
			 * se il titolo non è in soglia il massimo ammesso è il NEW CTV %
			 */
			Double ctv = richiesta51.getCtvTitoliInPtfInEssere().get(codiceTitolo);
			if (ctv != null) {
				double p = ctv/richiesta51.getParametriPicking().getImportoInvestibile();
				valori[1] = Math.min(p, valori[1]);
				richiesta51.getMvPtfO().put(codiceTitolo, valori);
			}
		}		
	}

	@Override
	public List<? extends TitoloType> riduciDominioPerRM(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
		
		if (isInSogliaRM(richiesta51))
			return listaTitoli;
		List<TitoloPPE> nuovaListaTitoli = new ArrayList<TitoloPPE>();
		// The RM threshold depends on the bucket derived from the prevalent holding period.
		double s = GestoreSuitability.getInstance().getParametri(richiesta51.getParametriPicking().getBancaRete()).getProfiloTolleranza(richiesta51.getParametriMifid().getRischio()).getSogliaVarPerHP(GestoreSuitability.getInstance().getBucketPerHPPrevalente(richiesta51.getParametriMifid().getHpPrevalente()));
		for (Iterator<? extends TitoloType> iterator = listaTitoli.iterator(); iterator.hasNext();) {
			TitoloPPE titoloPPE = (TitoloPPE) iterator.next();
			String codiceTitolo = titoloPPE.getCodice();
			// The default is false: a security unknown to GestoreRischio, or one without measures,
			// counts as outside the threshold and is dropped unless held.
			boolean inS = false;
			Titolo titolo = GestoreRischio.getInstance().getTitolo(titoloPPE.getCodiceIsin());
			if (titolo != null) {
				titolo.calcolaTutteMisureRischio(richiesta51.getParametriCalcolo());
				Misure misure = titolo.getMisure();
				if (misure != null) {
					double rm = misure.getCVarp() / PPEVariablesI.VALORE_NORMALIZZATORE_CVAR.doubleValue();
					inS = rm < s;
				}
			}

			double[] valori = richiesta51.getMvPtfO().get(codiceTitolo);
			if (valori != null) {
				updateVincoli(richiesta51, codiceTitolo, inS, valori);
				nuovaListaTitoli.add(titoloPPE);	
			}
			else if (inS) 
				nuovaListaTitoli.add(titoloPPE);
			else {
				logger.debug("Escluso titolo " + titoloPPE.getCodice() + " per RM");
			}
		}
		return nuovaListaTitoli;
	}

	
	@Override
	public List<? extends TitoloType> riduciDominioPerConcentrazioneComplessa(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
		if (isInSogliaConcComplessi(richiesta51))
			return listaTitoli;
		List<TitoloPPE> nuovaListaTitoli = new ArrayList<TitoloPPE>();
		int primaComplFallita = richiesta51.getPrimaComplessitaFallitaConcCompl();
		for (Iterator<? extends TitoloType> iterator = listaTitoli.iterator(); iterator.hasNext();) {
			TitoloPPE titoloPPE = (TitoloPPE) iterator.next();
			String codiceTitolo = titoloPPE.getCodice();
			SaldoSuitability ss = new SaldoSuitability();
			ss.setCodice(codiceTitolo);
			boolean inS = false;
			// The SaldoSuitability exists only to turn the code into a catalog code. Without
			// catalog parameters the security is skipped outright, even when held, so it gets no
			// bound update either.
			ParametriCatalogo2 pc = (ParametriCatalogo2)GestoreSuitability.getInstance().getParametroCatalogo(ss.getCodiceCatalogo());
			if (pc == null)
				continue;
			int compl = ControlloRischioConcentrazioneComplessi2.getMacroClasseTitolo(pc.getComplessita());
			// Only classes strictly below the first failing one pass; e.g. with first failing
			// class 3, class 2 is kept and a new class 3 security is excluded.
			if (compl < primaComplFallita)
				inS = true;
			double[] valori = richiesta51.getMvPtfO().get(codiceTitolo);
			if (valori != null) {
				updateVincoli(richiesta51, codiceTitolo, inS, valori);
				nuovaListaTitoli.add(titoloPPE);	
			}
			else if (inS) {
				nuovaListaTitoli.add(titoloPPE);
			}
			else {
				logger.debug("Escluso titolo " + codiceTitolo + " per concentrazione complessi (classe=" + pc.getComplessita() + ")");
			}
		}
		return nuovaListaTitoli;
	}

	
	@Override
	public boolean isInSogliaRM(Richiesta51 richiesta51) {
		PtfIsr ptfM = richiesta51.getPtfMantengo();
		double ctvM = richiesta51.getCtvMantengo();
		if (ctvM<=0) {
			richiesta51.setInSogliaRM(true);
			return true;
		}
		PtfIsr ptfO = richiesta51.getPtfInEssere();
		double ii = richiesta51.getParametriPicking().getImportoInvestibile();
		/*
		 * costruisco un ptf fittizio composto solo dai titoli originali presenti
		 * nel portafoglio mantengo: così le correlazioni verranno calcolate su
		 * di essi
		 */
		PtfIsr ptfOM = new PtfIsr();
		// This is a nested scan. Each original position whose full code matches a kept one
		// (ignoring case) is added once as a clone; the break stops duplicate additions.
		for (Iterator<Saldo> iterator = ptfO.getSaldi().iterator(); iterator.hasNext();) {
			SaldoSuitability saldoO = (SaldoSuitability) iterator.next();
			for (Iterator<Saldo> iterator2 = ptfM.getSaldi().iterator(); iterator2.hasNext();) {
				SaldoSuitability saldoM = (SaldoSuitability) iterator2.next();
				if (saldoO.getCodiceCompleto().equalsIgnoreCase(saldoM.getCodiceCompleto())) {
					ptfOM.add((SaldoSuitability) saldoO.clone());
					break;
				}
			}
		}
		// The order matters: risk measures first, then marginals relative to ptfO, then their
		// percentages, and only then is the total CVaR read.
		ptfOM.calcolaMisureRischio(richiesta51.getParametriCalcolo());
		double totMCVar = ptfOM.calcolaTuttiMarginal(richiesta51.getParametriCalcolo(), ptfO);
		ptfOM.calcolaTuttiMarginalPerc(totMCVar, ptfOM);
		double totCVarP = ptfOM.getMisure().getCVarp() / PPEVariablesI.VALORE_NORMALIZZATORE_CVAR.doubleValue();
		
	    double s = GestoreSuitability.getInstance().getParametri(richiesta51.getParametriPicking().getBancaRete()).getProfiloTolleranza(richiesta51.getParametriMifid().getRischio()).getSogliaVarPerHP(GestoreSuitability.getInstance().getBucketPerHPPrevalente(richiesta51.getParametriMifid().getHpPrevalente()));
		 // The CVaR of the kept positions is scaled by the kept share of the investible amount;
		 // e.g. 0.08 × 40000/100000 = 0.032, which is compared with s.
		 if (totCVarP * (ctvM/ii) <= s) {
			 richiesta51.setInSogliaRM(true);
			 return true;
	    }
	    else {
	    	// On failure, the unscaled CVaR is stored for later use; the RM flag is not set to
	    	// false.
	    	richiesta51.setSogliaCVarMigl(totCVarP);
	    	return false;
	    }
	}

	public boolean isInSogliaConcComplessi(Richiesta51 richiesta51) {
		ControlloSuitabilityI controllo = ControlloSuitabilityFactory.getInstance().getControllo("RCONCCOMPL_2");
		// First check: the kept portfolio plus the fictitious position. If it passes, the original
		// portfolio is not examined.
		RichiestaSuitability richiestaConPtfMantengoConFittizio = creaRichiestaSuitabilityDaPtf(richiesta51, determinaPtfTestConFittizio(richiesta51));
		RisultatoControlloCompleto risultatoMantengo = controllo.eseguiCheck(richiestaConPtfMantengoConFittizio);
		boolean ptfTestAdeguato = risultatoMantengo.getRisultatoComplessivo().getEsito()==0;
		if (logger.isDebugEnabled()) {
			logger.debug("Check migliorativa ptfMantengoConFittizio: ");
			for (Iterator<Saldo> iterator = richiestaConPtfMantengoConFittizio.getPtf().getSaldi().iterator(); iterator.hasNext();) {
				SaldoSuitability s = (SaldoSuitability) iterator.next();
				logger.debug(s.getCodiceCompleto() + ": ctv=" + s.getCtv() + ", qta=" + s.getQuantita() + ", vr=" + s.getValoreRichiesta() + ", vesp=" + s.getValoreEsp() + ", vpv=" + s.getValorePv());
			}
			logger.debug("Adeguato per concentrazione complessi: " + ptfTestAdeguato);
		}
		if (ptfTestAdeguato) {
			richiesta51.setInSogliaConcComplessi(true);
			return true;
		}
		
		// Second check: the current portfolio in slots 0 and 2, with the delta from
		// determinaDeltaNullo in slot 1, which is the portfolio without movements as the debug
		// message states.
		PtfIsr[] richiestaOrig = new PtfIsr[3];
		richiestaOrig[0] = richiesta51.getPtfInEssere();
		richiestaOrig[1] = determinaDeltaNullo(richiesta51);

		richiestaOrig[2] = richiesta51.getPtfInEssere();

		RichiestaSuitability richiestaConPtfOld = creaRichiestaSuitabilityDaPtf(richiesta51, richiestaOrig);
		RisultatoControlloCompleto risultatoOrig = controllo.eseguiCheck(richiestaConPtfOld);
		boolean ptfOldAdeguato = risultatoOrig.getRisultatoComplessivo().getEsito()==0;
		if (logger.isDebugEnabled()) {
			logger.debug("Check migliorativa ptfOld senza movimentazioni: ");
			for (Iterator<Saldo> iterator = richiestaConPtfOld.getPtf().getSaldi().iterator(); iterator.hasNext();) {
				SaldoSuitability s = (SaldoSuitability) iterator.next();
				logger.debug(s.getCodiceCompleto() + ": ctv=" + s.getCtv() + ", qta=" + s.getQuantita() + ", vr=" + s.getValoreRichiesta() + ", vesp=" + s.getValoreEsp() + ", vpv=" + s.getValorePv());
			}
			logger.debug("Adeguato per concentrazione complessi: "  + ptfOldAdeguato);
		}
		if (ptfOldAdeguato) {
			richiesta51.setInSogliaConcComplessi(true);
			return true;
		}		
		// The failing class arrives as a String under PRIMA_CLASSE_FALLITA. If it is missing or
		// not numeric, parseInt throws NumberFormatException.
		richiesta51.setPrimaComplessitaFallitaConcCompl(Integer.parseInt((String) risultatoOrig.getRisultatoComplessivo().getExtraInfoTitolo().get("PRIMA_CLASSE_FALLITA")));
		logger.debug("prima classe complessita fallita: " + richiesta51.getPrimaComplessitaFallitaConcCompl());
		richiesta51.setInSogliaConcComplessi(false);
		return false;
	}

	@Override
	public PtfIsr determinaPtfTest(Richiesta51 richiesta51) {
		// The test portfolio is cached on the request: later calls return the first instance even
		// if mvPtfO has changed since.
		PtfIsr ptfTest = richiesta51.getPtfTest();
		if (ptfTest != null)
			return ptfTest;
		ptfTest = new PtfIsr();
		for (Iterator<String> iterator = richiesta51.getMvPtfO().keySet().iterator(); iterator.hasNext();) {
			String key = iterator.next();
			double[] valori = richiesta51.getMvPtfO().get(key);
			// valori[0] is a fraction of the investible amount; e.g. 0.25 × 100000 gives ctv
			// 25000.
			double ctv = valori[0] * richiesta51.getParametriPicking().getImportoInvestibile();
			SaldoSuitability s = richiesta51.getSaldiInPtfInEssere().get(key);
			Integer illiquido = s!=null && s.getIlliquido() != null ? s.getIlliquido() : null;
			// With no original position, illiquido stays null and the start date defaults to 0.
			Integer dataInizio = s!=null && s.getDataInizio() != null ? s.getDataInizio() : 0;
			
			SaldoSuitability saldo = new SaldoSuitability(key,  ctv, 0, illiquido, dataInizio, null);
			if (s != null)
				saldo.setVitaIlliquida(s.getVitaIlliquida());
			ptfTest.add(saldo);
		}
		richiesta51.setPtfTest(ptfTest);
		return ptfTest;
	}

	@Override
	public List<? extends TitoloType> riduciDominioPerRischioLiquidita(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
		// Returns null rather than the input list, so callers must handle a null domain.
		return null;
	}
}
