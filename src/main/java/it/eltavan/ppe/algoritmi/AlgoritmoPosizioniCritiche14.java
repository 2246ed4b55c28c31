/*
 * Runs the PPE14 critical-positions pass on a Richiesta55. It completes the model portfolio and
 * the asset allocations, builds the test portfolios, then runs the adherence check and the
 * suitability controls, filling one candidate list per failed check. Those lists are merged into a
 * final list of titles to flag. A sale proposal is then searched by re-running the adherence check
 * and five suitability controls on cloned portfolios, and each held title gets its flag
 * attributes. All intermediate state (candidate lists, inadequate-control counter, sale map,
 * portfolios) lives on the Richiesta55, so the steps in execute must keep their order. Saldi are
 * matched across the original, delta and final portfolios by list index, which relies on the three
 * lists being aligned.
 */
package it.eltavan.ppe.algoritmi;

import it.eltavan.paaengine.model.impl.AssetAllocation;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;
import it.eltavan.ppe.supplierImpl.GestoreProdottiPPE14;
import it.eltavan.utility.engines.EngineUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.dataObject.Testata;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.CTEVdecrescenteTitoliPosizioniCriticheComparator;
import eltavan.riskEngine.ppe.model.ConRCdecrescenteTitoliPosizioniCriticheComparator;
import eltavan.riskEngine.ppe.model.InfoCritiche;
import eltavan.riskEngine.ppe.model.InfoCritiche14;
import eltavan.riskEngine.ppe.model.InfoTitoloPosizioniCritiche;
import eltavan.riskEngine.ppe.model.MvarpDecrescenteTitoliPosizioniCriticheComparator;
import eltavan.riskEngine.ppe.model.Richiesta55;
import eltavan.riskEngine.ppe.model.TitoloPosizioniCritiche;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPEAbstract;
import eltavan.riskEngine.suitabilityEngine.model.ParametriMifid;
import eltavan.riskEngine.suitabilityEngine.model.Richiesta31;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControllo;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControlloCompleto;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriControlloI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo14;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.ControlloSuitabilityFactory;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.ControlloSuitabilityI;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.utility.RiskEngineException;

/**
 * <AlgoritmoPosizioniCritiche14> in namespace <it.eltavan.ppe.algoritmi>. <br>
 * 
 * Algoritmo per il calcolo delle posizioni critiche per PPE14 e la determinazione degli attributi (alert e indicatori) per
 * ciascuno dei titoli in portafoglio.
 */
public class AlgoritmoPosizioniCritiche14 extends AlgoritmoPosizioniCriticheAbstract{
	// Logger di classe
	private static final Logger LOGGER = Logger.getLogger(AlgoritmoPosizioniCritiche14.class);

	/**
	 * Determina il ptf di modello se non popolato ed esegue l'algoritmo per l'individuazione delle posizioni critiche
	 * sulla Richiesta55 contenuta nel messaggio.
	 */
	@Override
	public void execute(Messaggio messaggio) throws RiskEngineException{

		// The cast requires the message to carry a Richiesta55; every later step reads and writes
		// its state on this single object.
		Richiesta55 richiesta55 = (Richiesta55) messaggio.getRichiesta();

		//Se il ptf di modello non è popolato, lo si determina 
		if (richiesta55.getPtfModello().getAssetAllocationItem().isEmpty())
			richiesta55.setPtfModello(GestoreAssetAllocationPPE.getInstance().determinaPtfTargetAC(richiesta55));

		//Aggiorna l'asset allocation del ptf in portafoglio partendo dall'anagrafica dei prodotti
		AssetAllocation assetAllocationPtfT = GestoreAssetAllocationPPEAbstract.getInstance().creaAssetAllocationPAAPerPtf(determinaPtfTestAd(richiesta55));
		// The current allocation comes from determinaPtfTestAd and the model allocation from the
		// model portfolio, which may have just been filled in above; both must exist before
		// gestisciControlloAderenza compares them.
		AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPEAbstract.getInstance().creaAssetAllocationPAAPerPtfModello(richiesta55.getPtfModello());

		// These two fields are the inputs of the adherence check, and assetAllocationPtfModello is
		// also the target that every inspAD test measures against.
		richiesta55.setAssetAllocationPtfOld(assetAllocationPtfT);
		richiesta55.setAssetAllocationPtfModello(assetAllocationPtfModello);
		
		//Determina e crea il ptf test sulla base del quale fare il check di aderenza
		richiesta55.determinaPtfTestSommaPosizioniCritichePerCreazioneInfoTitoliPosizioniCritiche();

		// The test allocation is built from the portfolio produced by the previous call, so that
		// call must come first.
		AssetAllocation assetAllocationPtfTest = GestoreAssetAllocationPPEAbstract.getInstance().creaAssetAllocationPAAPerPtf(richiesta55.getPtfTestSommaPosizioniCritichePerCreazioneInfoTitoliPosizioniCritiche());
		richiesta55.setAssetAllocationPtfTest(assetAllocationPtfTest);

		//Determina il nuovo ptf di test
		richiesta55.determinaPtfTestPosizioniCritiche();
		// Only prints the test portfolios; nothing after depends on it.
		richiesta55.stampaPtfTestPosizioniCritiche();

		// Adherence runs first: it may add one to the inadequate-controls counter and fill the
		// adherence list, and both are read by the title selection.
		gestisciControlloAderenza(richiesta55);

		// Fills the per-control candidate lists and raises the counter further; it must precede
		// gestisciSceltaTitoli, because market selection sizes itself on the counter and
		// concentration reads the result stored here.
		gestisciAdeguatezzaControlloSuitabilityPerPtfTestPosizioniCritiche(richiesta55);

		// Merges the candidate lists into the final list of titles to flag.
		gestisciSceltaTitoli(richiesta55);

		// The sale search reads the candidate lists and writes propVenMap, which
		// aggiornaListaPosizioniCritiche turns into the sale attribute, so it must run before
		// gestisciPosizioniCritiche.
		mngVnd(richiesta55);

		// Runs last because each title's flags read the final list, the category lists and
		// propVenMap.
		gestisciPosizioniCritiche(richiesta55);
	}

	/**
	 * The adherence path has priority: mngAD returns false only when there are no adherence
	 * candidates, so mngCtrl runs only in that case.
	 */
	private void mngVnd(Richiesta55 richiesta55) throws RiskEngineException
	{
		if (mngAD(richiesta55))
			return;
		mngCtrl(richiesta55);
	}
	
	/**
	 * Works on clones of the three test portfolios, so the Richiesta55's own portfolios are not
	 * edited. Every adherence title is first sold entirely and the freed amount is summed as
	 * liquidity. If that state passes both suitability and adherence, examT tries to keep part of
	 * one title, starting from the all-sold state. Past the empty-list exit it returns true on
	 * every path.
	 */
	private boolean mngAD(Richiesta55 richiesta55) throws RiskEngineException
	{
		List<InfoTitoloPosizioniCritiche> l = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerAderenza();
		// An empty adherence list returns false, which lets mngVnd fall back to the other control
		// lists.
		if (l.isEmpty()) return false;

		PtfIsr ptfOc = clnSldPtf(richiesta55.getPtfOrigTestPosizioniCritiche());
		PtfIsr ptfDc = clnSldPtf(richiesta55.getPtfDeltaTestPosizioniCritiche());
		PtfIsr ptfFc = clnSldPtf(richiesta55.getPtfSommaTestPosizioniCritiche());

		double liq = 0;
		Iterator iterator = l.iterator();
		while (iterator.hasNext())
		{
			InfoTitoloPosizioniCritiche itpc = (InfoTitoloPosizioniCritiche) iterator.next();
			String codT = itpc.getCodiceCompleto();
			// The saldo is found in the original clone by case-insensitive code, and the same
			// index is then used in the delta and final clones, so the three saldi lists must be
			// in the same order.
			for (int i = 0; i < ptfOc.getSaldi().size(); i++)
			{
				SaldoSuitability so = (SaldoSuitability) ptfOc.getSaldi().get(i);
				if (so.getCodiceCompleto().equalsIgnoreCase(codT))
				{
					SaldoSuitability sd = (SaldoSuitability) ptfDc.getSaldi().get(i);
					SaldoSuitability sf = (SaldoSuitability) ptfFc.getSaldi().get(i);
					double ctvF = sf.getCtv();
					// The original takes the final controvalore, the delta becomes its negative
					// and the final becomes zero: a full sale. Only ctv changes here, not
					// quantity.
					so.setCtv(ctvF);
					sd.setCtv(-ctvF);
					sf.setCtv(0);
					liq += ctvF;
					// Each sold title is recorded with 0 retained; a later success in examT
					// overwrites the entry for that one title.
					richiesta55.getPropVenMap().put(codT, Double.valueOf(0));
					break;
				}
			}
		}
		
		// If the portfolio with every adherence title sold still fails either check, no partial
		// retention is tried and the proposals are dropped below.
		if (inspS(richiesta55, ptfOc, ptfDc, ptfFc, liq) && inspAD(richiesta55, ptfFc))
		{
			iterator = l.iterator();
			while (iterator.hasNext())
			{
				InfoTitoloPosizioniCritiche itpc = (InfoTitoloPosizioniCritiche) iterator.next();
				// examT receives the already-modified clones, so the other adherence titles stay
				// sold while one is searched. The first title that succeeds ends the search,
				// keeping its retained ctv and the zeros of the others.
				if (examT(richiesta55, itpc, ptfOc, ptfDc, ptfFc)) return true;
			}
		}
		// Reached when the all-sold test failed or no title succeeded in examT. All proposals,
		// including the zeros, are removed, yet true is still returned, so mngCtrl does not run.
		richiesta55.getPropVenMap().clear();
		
		return true;
	}

	/**
	 * Builds one ordered list of candidates from the credit, market, liquidity, concentration and
	 * market GP lists. examT is tried on each until the first success, so at most one title gets a
	 * proposal on this path.
	 */
	private void mngCtrl(Richiesta55 richiesta55) throws RiskEngineException {

		// Credit-risk titles are copied first, so they are tried before any other category.
		List<InfoTitoloPosizioniCritiche> l = new ArrayList<InfoTitoloPosizioniCritiche>();
		Iterator<InfoTitoloPosizioniCritiche> iterator = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioCredito().iterator();
		while (iterator.hasNext()) {
			InfoTitoloPosizioniCritiche i = iterator.next();
			l.add(i);
		}

		List<InfoTitoloPosizioniCritiche> lt = new ArrayList<InfoTitoloPosizioniCritiche>();
		Iterator<InfoTitoloPosizioniCritiche> iterator1 = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioMercato().iterator();
		while (iterator1.hasNext()) {
			InfoTitoloPosizioniCritiche i = iterator1.next();
			lt.add(i);
		}
		lt.addAll(richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerLiquidabilita());
		lt.addAll(richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioConcentrazione());
		lt.addAll(richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioMercatoGP());

		ListIterator<InfoTitoloPosizioniCritiche> iterator2 = lt.listIterator();
		while (iterator2.hasNext()) {
			InfoTitoloPosizioniCritiche ic = iterator2.next();
			// l grows as titles are added, so a title present in several categories is tried only
			// once, at its first position.
			if (!isTitoloInLista(ic.getCodiceCompleto(), l)) l.add(ic);
		}

		Iterator<InfoTitoloPosizioniCritiche> iterator3 = l.iterator();
		while (iterator3.hasNext()) {
			InfoTitoloPosizioniCritiche itpc = iterator3.next();
			// The request's own portfolios are passed; examT clones them before editing.
			if (examT(richiesta55, itpc, richiesta55.getPtfOrigTestPosizioniCritiche(), richiesta55.getPtfDeltaTestPosizioniCritiche(), richiesta55.getPtfSommaTestPosizioniCritiche()))
				break;
		}
	}

	/**
	 * Proposes how much of one title can be kept. It clones the portfolios and sells the title
	 * fully. If that passes suitability and adherence, it bisects the kept controvalore between a
	 * configured minimum and the original value. It stores the largest passing value in propVenMap
	 * and returns true. It returns false if the title is absent or a full sale still fails.
	 */
	private boolean examT(Richiesta55 richiesta55, InfoTitoloPosizioniCritiche itpc, PtfIsr ptfO, PtfIsr ptfD, PtfIsr ptfF) throws RiskEngineException
	{
		PtfIsr ptfOc = clnSldPtf(ptfO);
		PtfIsr ptfDc = clnSldPtf(ptfD);
		PtfIsr ptfFc = clnSldPtf(ptfF);
		
		// Double.MIN_VALUE is the smallest positive double, not a negative number; here it marks
		// "not found" and is tested after the search.
		double ctvF = Double.MIN_VALUE;
		double qtaF = Double.MIN_VALUE;
		double ctvO = Double.MIN_VALUE;
		String codT = itpc.getCodiceCompleto();
		
		double liq = 0;
		for (int i = 0; i < ptfOc.getSaldi().size(); i++)
		{
			SaldoSuitability so = (SaldoSuitability) ptfOc.getSaldi().get(i);
			if (so.getCodiceCompleto().equalsIgnoreCase(codT))
			{
				SaldoSuitability sd = (SaldoSuitability) ptfDc.getSaldi().get(i);
				SaldoSuitability sf = (SaldoSuitability) ptfFc.getSaldi().get(i);
				ctvF = sf.getCtv();
				qtaF = sf.getQuantita();
				ctvO = so.getCtv();
				// The liquidity freed by a full sale is the title's original controvalore.
				liq += so.getCtv();

				// After this the original clone holds the final ctv and quantity, so the unit
				// price computed inside the bisection comes from these values.
				so.setCtv(ctvF);
				so.setQuantita(qtaF);
				sd.setCtv(-ctvF);
				sd.setQuantita(-qtaF);
				sf.setCtv(0);
				sf.setQuantita(0);
				break;
			}
		}

		// ctvO still holds the sentinel only when no saldo matched the code.
		if(EngineUtils.areEqual(ctvO, Double.MIN_VALUE))
		{
			// il titolo non è presente nell'iniziale
			return false;
		}
		
		// Bisection only makes sense if selling the title entirely already makes the portfolio
		// adequate and adherent; otherwise no proposal is stored.
		if (inspS(richiesta55, ptfOc, ptfDc, ptfFc, liq) && inspAD(richiesta55, ptfFc))
		{
			double ctvTitOK = 0;
			double ctvMin = PPEVariablesI.CTV_MIN_BISEZ_POS_CRIT.doubleValue();
			// When the original controvalore does not exceed the minimum, no search runs and the
			// proposal stays 0, a full sale, which already passed the check above.
			if (ctvO > ctvMin)
			{
				// Ricerca per bisezione del controvalore massimo mantenibile
				int maxIter = PPEVariablesI.NUM_STEPS_BISEZ_POS_CRIT.intValue();
				double ctvMax = ctvO;
				double ctvTit = 0;
				for (int i = 0; i < maxIter; i++)
				{
					// Example with ctvMin 100 and ctvO 1000: the first try is 550. If it passes,
					// the range becomes 550..1000 and the next try is 775; if 775 fails, the range
					// becomes 550..775 and the next try is 662.5.
					ctvTit = (ctvMin + ctvMax) / 2;
					// The liquidity is the part of the original that is sold; it is clamped at
					// zero in case a midpoint exceeds ctvO.
					liq = Math.max(ctvO - ctvTit, 0);
					for (int j = 0; j < ptfOc.getSaldi().size(); j++)
					{
						SaldoSuitability so = (SaldoSuitability) ptfOc.getSaldi().get(j);
						if (so.getCodiceCompleto().equalsIgnoreCase(codT))
						{
							SaldoSuitability sd = (SaldoSuitability) ptfDc.getSaldi().get(j);
							SaldoSuitability sf = (SaldoSuitability) ptfFc.getSaldi().get(j);
							
							double ctvD = sd.getCtv();
							double qtaD = sd.getQuantita();

							// The delta is measured from ctvF, the final value before any edit, so
							// each step sets absolute values rather than adding to the previous
							// step.
							sd.setCtv(ctvTit - ctvF);
							sf.setCtv(ctvTit);
							
							double qtaO = Double.isNaN(so.getQuantita()) ? 0 : so.getQuantita();
							// Unit price from the original clone, e.g. ctv 1000 over quantity 50
							// gives 20. A zero or NaN quantity gives a price of 0, and then the
							// final quantity is set to 0 instead of dividing.
							double coeff = (EngineUtils.areEqual(qtaO, 0)) ? 0 : (so.getCtv() / so.getQuantita());
							
							// With a price of 20 and ctvTit 550, the final quantity becomes 27.5
							// and the delta quantity becomes 27.5 minus the old final quantity.
							sf.setQuantita((EngineUtils.areEqual(coeff, 0)) ? coeff : (ctvTit / coeff));
							sd.setQuantita(sf.getQuantita() - qtaF);

							break;
						}
					}
					// A pass moves the lower bound up and records the value; a failure moves the
					// upper bound down. After maxIter steps ctvTitOK is the last value that
					// passed.
					if (inspS(richiesta55, ptfOc, ptfDc, ptfFc, liq) && inspAD(richiesta55, ptfFc))
					{
						LOGGER.debug("Tentativo riuscito con ctv : " + ctvTit + " per titolo: " + codT);
						ctvTitOK = ctvTit;
						ctvMin = ctvTit;
					} 
					else
					{
						LOGGER.debug("Tentativo non riuscito con ctv : " + ctvTit + " per titolo: " + codT);
						ctvMax = ctvTit;
					}
				}
			}

			// The stored value is the controvalore left in the final portfolio; 0 means no
			// bisection step passed or no search ran.
			richiesta55.getPropVenMap().put(codT, Double.valueOf(ctvTitOK));

			return true;
		}
		return false;
	}

	/**
	 * Wraps the three portfolios, as given and without copying, in a type-31 suitability request
	 * with client "SE" and the MiFID parameters of the original request.
	 */
	private Messaggio dSE(Richiesta55 richiesta55, PtfIsr ptfO, PtfIsr ptfD, PtfIsr ptfF)
	{
		Messaggio messaggio = new Messaggio();

		Testata testata = new Testata();
		testata.setCliente("SE");
		testata.setTipoRichiesta(31);

		messaggio.setTestata(testata);

		ParametriMifid paramMifid = richiesta55.getParametriMifid();

		Richiesta31 richiesta31 = new Richiesta31();
		richiesta31.setParametriMifid(paramMifid);
		richiesta31.setPtfOriginale(ptfO);
		richiesta31.setPtfDelta(ptfD);
		richiesta31.setPtf(ptfF);

		messaggio.setRichiesta(richiesta31);

		return messaggio;
	}

	/**
	 * Tests a candidate state against the suitability controls on clones of the three portfolios.
	 * It applies the liquidity, recomputes every saldo and runs up to five controls in a fixed
	 * order. It returns false on the first failure, and true when none fails or none is available.
	 */
	private boolean inspS(Richiesta55 richiesta55, PtfIsr ptfO, PtfIsr ptfD, PtfIsr ptfF, double ctvL) throws RiskEngineException
	{
		PtfIsr ptfOc = clnSldPtf(ptfO);
		PtfIsr ptfDc = clnSldPtf(ptfD);
		PtfIsr ptfFc = clnSldPtf(ptfF);
		
		// The liquidity adjustment and the recalculations below act on the clones, so the caller's
		// portfolios keep the state it is still editing.
		adLiqFit(ptfOc, ptfDc, ptfFc, ctvL);

		LOGGER.debug("*******TEST ADEGUATEZZA********");
		LOGGER.debug("Ptf Orig: ");
		Iterator iterator = ptfOc.getSaldi().iterator();
		while (iterator.hasNext())
		{
			SaldoSuitability s = (SaldoSuitability) iterator.next();
			// Each saldo is re-resolved and recomputed so the controls see values consistent with
			// the edited ctv and quantity.
			s.trovaTitolo();
			s.calcolaValori();
			LOGGER.debug(s.getCodiceCompleto() + ": " + s.getCtv());
		}
		LOGGER.debug("Ptf Delta: ");
		Iterator iterator1 = ptfDc.getSaldi().iterator();
		while (iterator1.hasNext()) {
			SaldoSuitability s = (SaldoSuitability) iterator1.next();
			s.trovaTitolo();
			s.calcolaValori();
			LOGGER.debug(s.getCodiceCompleto() + ": " + s.getCtv());
		}
		LOGGER.debug("Ptf Finale: ");
		Iterator iterator2 = ptfFc.getSaldi().iterator();
		while (iterator2.hasNext()) {
			SaldoSuitability s = (SaldoSuitability) iterator2.next();
			s.trovaTitolo();
			s.calcolaValori();
			LOGGER.debug(s.getCodiceCompleto() + ": " + s.getCtv());
		}

		Messaggio messaggio = dSE(richiesta55, ptfOc, ptfDc, ptfFc);

		Richiesta31 richiesta31 = (Richiesta31) messaggio.getRichiesta();

		// The first control that fails stops the test, so this order decides which controls run at
		// all.
		String[] ctrls = { "RMMIGL_14", "TMDMIGL_14", "RCMIGL_14", "RCONC_14", "RMGPMIGL_14" };

		for (int i = 0; i < ctrls.length; i++)
		{
			String ctrl = ctrls[i];

			// A control the factory does not provide is skipped and does not count as a failure.
			ControlloSuitabilityI controllo = ControlloSuitabilityFactory.getInstance().getControllo(ctrl);

			if (controllo != null)
			{				
				// The first parameter set for the bank whose code matches the control is applied;
				// RMGPMIGL_14 has no branch in this test, so this loop sets no parameters for it.
				for (ParametriControlloI parametro : GestoreSuitability.getInstance().getParametriControlliOrdinati(richiesta55.getParametriMifid().getCodiceBanca())) {
					if (("RMMIGL_14".equalsIgnoreCase(parametro.getCodice()) && "RMMIGL_14".equalsIgnoreCase(ctrl)
							|| ("TMDMIGL_14".equalsIgnoreCase(parametro.getCodice()) && "TMDMIGL_14".equalsIgnoreCase(ctrl))
							|| ("RCMIGL_14".equalsIgnoreCase(parametro.getCodice()) && "RCMIGL_14".equalsIgnoreCase(ctrl))
							|| ("RCONC_14".equalsIgnoreCase(parametro.getCodice()) && "RCONC_14".equalsIgnoreCase(ctrl)))) {
						controllo.setParametriControllo(parametro);
						break;
					}
				}
				RisultatoControlloCompleto risultatoControllo = controllo.eseguiCheck(richiesta31);
				
				// Outcomes 1 and 2 both count as failure; any other outcome lets the next control
				// run.
				if ((risultatoControllo.getRisultatoComplessivo().getEsito() == 1) || (risultatoControllo.getRisultatoComplessivo().getEsito() == 2))
					return false;
			}
		}
		return true;
	}

	/**
	 * Returns a new PtfIsr holding clone() of each saldo in the same order. The preserved order is
	 * what the index matching elsewhere relies on. Only the saldi are carried over.
	 */
	private PtfIsr clnSldPtf(PtfIsr ptf)
	{
		PtfIsr newPtf = new PtfIsr();

		ListIterator<Saldo> iterator = ptf.getSaldi().listIterator();
		while (iterator.hasNext()) {
			SaldoSuitability s = (SaldoSuitability) iterator.next();

			SaldoSuitability news = ((SaldoSuitability) s.clone());

			newPtf.add(news);
		}

		return newPtf;
	}

	/**
	 * Builds the allocation of a clone of the final portfolio against the model allocation and the
	 * investable amount. It passes when adherence is at least minAderenza, the same threshold used
	 * in gestisciControlloAderenza.
	 */
	private boolean inspAD(Richiesta55 richiesta55, PtfIsr ptf) throws RiskEngineException {
		PtfIsr ptfc = clnSldPtf(ptf);
		GestoreAssetAllocationPPE gaa = GestoreAssetAllocationPPE.getInstance();

		AssetAllocation aaMod = richiesta55.getAssetAllocationPtfModello();
		return gaa.getAderenza55(gaa.creaAssetAllocationPAAPerPtf(ptfc, aaMod, richiesta55.getParametriPicking().getImportoInvestibile().doubleValue()), aaMod, 2) >= richiesta55.getMinAderenza();
	}


	/**
	 * Seleziona i titoli da segnalare nella lista finale, nell'ordine: rischio credito, rischio mercato,
	 * rischio concentrazione, aderenza, liquidabilità, rischio mercato GP.
	 */
	@Override
	protected void gestisciSceltaTitoli(Richiesta55 richiesta55) {
		// Order matters: each later step skips titles already in the final list, and concentration
		// excludes the issuers of titles chosen by the credit and market steps.
		gestisciSceltaTitoliPerRischioCredito(richiesta55);
		gestisciSceltaTitoliPerRischioMercato(richiesta55);
		gestisciSceltaTitoliPerRischioConcentrazione(richiesta55);
		gestisciSceltaTitoliPerAderenza(richiesta55);
		gestisciSceltaTitoliPerLiquidabilita(richiesta55);
		gestisciSceltaTitoliPerRischioMercatoGP(richiesta55);
	}

	/**
	 * Copies the leading market-risk candidates into the final list; their number depends on how
	 * many controls failed.
	 */
	private void gestisciSceltaTitoliPerRischioMercato(Richiesta55 richiesta55) {
		List<InfoTitoloPosizioniCritiche> listaPosizioniCritichePerRischioMercato = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioMercato();

		//Se non ci sono posizioni critiche per tale controllo, si esce
		if (listaPosizioniCritichePerRischioMercato.isEmpty()) 
			return;

		int q = richiesta55.getNumeroControlliInadeguati();
		int n = richiesta55.getNumeroTitoliDaAnalizzare();
		// h is one less than the smaller of failed controls and titles to analyse, with a floor of
		// 1. For example, q 3 and n 5 give h 2, while q 1 gives min(0, n-1) = 0 and therefore h 1.
		int h = Math.max(1, Math.min(q-1, n-1));

		int numTitoli = 0; 
		Iterator<InfoTitoloPosizioniCritiche> iterator = listaPosizioniCritichePerRischioMercato.iterator();
		while (iterator.hasNext()) {
			InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = iterator.next();
			LOGGER.debug("Posizione critica RM: " + infoTitoloPosizioniCritiche.getCodiceCompleto());
			// The limit is checked before adding, so at most h titles are added.
			if (numTitoli == h) {
				break;
			}
			// Unlike the other categories there is no isTitoloInLista check, so a title already
			// added by the credit step can be added again.
			richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale().add(infoTitoloPosizioniCritiche);
			numTitoli++;
		}
	}

	/**
	 * Adds only the first adherence candidate not yet in the final list; candidates come ordered
	 * by decreasing CTev from gestisciControlloAderenza.
	 */
	private void gestisciSceltaTitoliPerAderenza(Richiesta55 richiesta55) {
		List<InfoTitoloPosizioniCritiche> lad = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerAderenza();
		//Se non ci sono posizioni critiche per tale controllo, si esce
		if (lad.isEmpty()) 
			return;
		Iterator<InfoTitoloPosizioniCritiche> iterator = lad.iterator();
		while (iterator.hasNext()) {
			InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = iterator.next();
			List<InfoTitoloPosizioniCritiche> listaInfoTitoloPosizioniCriticheDaSegnalareFinale = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale();
			if (!isTitoloInLista(infoTitoloPosizioniCritiche.getCodiceCompleto(), listaInfoTitoloPosizioniCriticheDaSegnalareFinale)) {
				LOGGER.debug("Posizione critica per aderenza: " + infoTitoloPosizioniCritiche.getCodiceCompleto());
				listaInfoTitoloPosizioniCriticheDaSegnalareFinale.add(infoTitoloPosizioniCritiche);
				break;
			}
		}
	}	

	/**
	 * Esegue la gestione della lista titoli per la liquidabilità.
	 */
	private void gestisciSceltaTitoliPerLiquidabilita(Richiesta55 richiesta55) {
		List<InfoTitoloPosizioniCritiche> lliq = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerLiquidabilita();
		//Se non ci sono posizioni critiche per tale controllo, si esce
		if (lliq.isEmpty()) 
			return;
		// Adds only the first candidate not yet in the final list, in the order the liquidity
		// candidates were stored by gestisciControlloLiquidabilita.
		Iterator<InfoTitoloPosizioniCritiche> iterator = lliq.iterator();
		while (iterator.hasNext()) {
			InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = iterator.next();
			List<InfoTitoloPosizioniCritiche> listaInfoTitoloPosizioniCriticheDaSegnalareFinale = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale();
			if (!isTitoloInLista(infoTitoloPosizioniCritiche.getCodiceCompleto(), listaInfoTitoloPosizioniCriticheDaSegnalareFinale)) {
				LOGGER.debug("Posizione critica per HP: " + infoTitoloPosizioniCritiche.getCodiceCompleto());
				listaInfoTitoloPosizioniCriticheDaSegnalareFinale.add(infoTitoloPosizioniCritiche);
				break;
			}
		}
	}	
	
	/**
	 * Gestisce la scelta dei titoli per rischio di mercato GP, inserendoli nella lista generale dei titoli da segnalare.
	 */
	private void gestisciSceltaTitoliPerRischioMercatoGP(Richiesta55 richiesta55) {
		List<InfoTitoloPosizioniCritiche> lrm = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioMercatoGP();
		//Se non ci sono posizioni critiche per tale controllo, si esce
		if (lrm.isEmpty()) 
			return;
		// Adds only the first candidate not yet in the final list; candidates are in the key order
		// of the control's result map, with no sorting.
		Iterator<InfoTitoloPosizioniCritiche> iterator = lrm.iterator();
		while (iterator.hasNext()) {
			InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = iterator.next();
			List<InfoTitoloPosizioniCritiche> listaInfoTitoloPosizioniCriticheDaSegnalareFinale = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale();
			if (!isTitoloInLista(infoTitoloPosizioniCritiche.getCodiceCompleto(), listaInfoTitoloPosizioniCriticheDaSegnalareFinale)) {
				LOGGER.debug("Posizione critica per RM GP: " + infoTitoloPosizioniCritiche.getCodiceCompleto());
				listaInfoTitoloPosizioniCriticheDaSegnalareFinale.add(infoTitoloPosizioniCritiche);
				break;
			}
		}
	}	
	
	/**
	 * Gestisce la scelta dei titoli per rischio di credito
	 */
	private void gestisciSceltaTitoliPerRischioCredito(Richiesta55 richiesta55) {
		List<InfoTitoloPosizioniCritiche> lrc = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioCredito();
		//Se non ci sono posizioni critiche per tale controllo, si esce
		if (lrc.isEmpty()) 
			return;
		// Runs first in gestisciSceltaTitoli, so it adds the first credit candidate in decreasing
		// ConRC order unless that title is already in the final list.
		Iterator<InfoTitoloPosizioniCritiche> iterator = lrc.iterator();
		while (iterator.hasNext()) {
			InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = iterator.next();
			List<InfoTitoloPosizioniCritiche> listaInfoTitoloPosizioniCriticheDaSegnalareFinale = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale();
			if (!isTitoloInLista(infoTitoloPosizioniCritiche.getCodiceCompleto(), listaInfoTitoloPosizioniCriticheDaSegnalareFinale)) {
				LOGGER.debug("Posizione critica RC: " + infoTitoloPosizioniCritiche.getCodiceCompleto());
				listaInfoTitoloPosizioniCriticheDaSegnalareFinale.add(infoTitoloPosizioniCritiche);
				break;
			}
		}
	}	
	
	/**
	 * Gestione della scelta dei titoli per rischio di concentrazione
	 */
	private void gestisciSceltaTitoliPerRischioConcentrazione(Richiesta55 richiesta55) {
		// The concentration list is filled here rather than in gestisciControlliSuitability, so
		// the issuers of titles already chosen are known and can be excluded.
		gestisciControlloConcentrazione(richiesta55);
		List<InfoTitoloPosizioniCritiche> listaPosizioniCritichePerRischioConcentrazione = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioConcentrazione();

		//Se non ci sono posizioni critiche per tale controllo, si esce
		if (listaPosizioniCritichePerRischioConcentrazione.isEmpty()) 
			return;

		// Unlike the other categories, every remaining concentration candidate not already present
		// is added, not just the first.
		Iterator<InfoTitoloPosizioniCritiche> iterator = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioConcentrazione().iterator();
		while (iterator.hasNext()) {
			InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = iterator.next();
			LOGGER.debug("Posizione critica per concentrazione: " + infoTitoloPosizioniCritiche.getCodiceCompleto());
			
			List<InfoTitoloPosizioniCritiche> listaInfoTitoloPosizioniCriticheDaSegnalareFinale = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale();
			
			if (!isTitoloInLista(infoTitoloPosizioniCritiche.getCodiceCompleto(), listaInfoTitoloPosizioniCriticheDaSegnalareFinale)) 
				listaInfoTitoloPosizioniCriticheDaSegnalareFinale.add(infoTitoloPosizioniCritiche);
		}
	}

	/**
	 * Compares the current allocation with the model. Below the threshold it counts one failed
	 * control and collects the held titles that contribute to tracking error and are large enough,
	 * keeping only those close to the largest contribution.
	 */
	private void gestisciControlloAderenza(Richiesta55 richiesta55) throws RiskEngineException {
		//Determina la soglia di aderenza da applicare in base al catalogo strumenti
		richiesta55.determinaSogliaAderenza(null);

		//Si esegue il check di aderenza se il rapporto è inferiore alla soglia si popola la lista dei titoli per aderenza
		double aderenza = GestoreAssetAllocationPPE.getInstance().getAderenza55(richiesta55.getAssetAllocationPtfOld(), richiesta55.getAssetAllocationPtfModello(), 2);
		if (aderenza < richiesta55.getMinAderenza()) {
			List<InfoTitoloPosizioniCritiche>lad =  richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerAderenza(); 

			// This increment feeds the h limit in the market-risk selection.
			richiesta55.setNumeroControlliInadeguati(richiesta55.getNumeroControlliInadeguati() + 1);
			Iterator iterator = richiesta55.getPtfInEssere().getSaldi().iterator();
			while (iterator.hasNext()) {
				SaldoSuitability saldo = (SaldoSuitability) iterator.next();

				InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = richiesta55.getInfoTitoliPosizioniCriticheMap().get(saldo.getCodiceCompleto());
				if (infoTitoloPosizioniCritiche==null)
					continue;
				// A title qualifies with positive CTev and a weight at least SOGLIA_MIN_CRIT_AD;
				// for example, ctv 5000 against an investable amount of 100000 gives a weight of
				// 0.05.
				if ((infoTitoloPosizioniCritiche.getCTev()>0) && ((saldo.getCtv()/richiesta55.getParametriPicking().getImportoInvestibile().doubleValue())>= PPEVariablesI.SOGLIA_MIN_CRIT_AD.doubleValue())) {
					lad.add(infoTitoloPosizioniCritiche);
				}
			}

			// Sorting by decreasing CTev puts the largest contribution first, which the cut below
			// uses as its reference.
			Collections.sort(lad, new CTEVdecrescenteTitoliPosizioniCriticheComparator());
			if (lad.size()> 1) {
				// Cut = top CTev times PERC_CTEV. With a top of 10 and a factor of 0.5 the cut is
				// 5, and every entry at or below 5 is removed; with a factor below 1 the top entry
				// stays.
				double min = BigDecimal.valueOf(lad.get(0).getCTev()).multiply(BigDecimal.valueOf(PPEVariablesI.PERC_CTEV.doubleValue())).doubleValue();

				ListIterator iterator1 = lad.listIterator();
				while (iterator1.hasNext()) {
					InfoTitoloPosizioniCritiche itpc = (InfoTitoloPosizioniCritiche) iterator1.next();
					if (itpc.getCTev()<=min) {
						iterator1.remove();
					}
				}
			}
		}
	}

	/**
	 * Gestisce l'adeguatezza del ptf test per posizioni critiche rispetto ai controlli di suitability. In questo modo si riesce a costruire una lista
	 * di posizioni critiche per cui se si considerano i controlli di suitability il ptf test è adeguato.<br> 
	 * Nel ptf test sono già stati considerati i controlli di aderenza.  
	 */
	private void gestisciAdeguatezzaControlloSuitabilityPerPtfTestPosizioniCritiche(Richiesta55 richiesta55) throws RiskEngineException {
		PtfIsr ptfOrig = richiesta55.getPtfOrigTestPosizioniCritiche();
		PtfIsr ptfDelta = richiesta55.getPtfDeltaTestPosizioniCritiche();
		PtfIsr ptfSomma = richiesta55.getPtfSommaTestPosizioniCritiche();

		//Fare il set dei ptf ed invocare il suitability supplier sulla richiesta55 che estende la richiesta 31.
		richiesta55.setPtfOriginale(ptfOrig);
		richiesta55.setPtfDelta(ptfDelta);
		richiesta55.setPtf(ptfSomma);

		Messaggio messaggio = new Messaggio(); 
		messaggio.setRichiesta(richiesta55);
		// processaRichiesta31 runs the suitability controls on richiesta55 itself, which is then
		// read for its outcome and control results.
		processaRichiesta31(messaggio);

		//Gestione della lista titoli per i controlli di suitability se esito suitability == 2
		gestisciControlliSuitability(richiesta55);
	}

	/**
	 * Gestione della lista titoli per i controlli di suitability in caso di controllo di suitability inadeguato.
	 * Si aggiungono alla lista:
	 * <ol>
	 * <li>titoli per rischio credito;</li>
	 * <li>titoli per liquidità secondo il parametro HP;</li>
	 * <li>titoli per rischio di concentrazione;</li>
	 * <li>titoli per rischio di mercato secondo il paramero RM;</li>
	 * <li>titoli per rischio di mercato GP.</li>
	 * </ol>
	 * Si notifica che la scelta titoli per controllo di adeguatezza rischio di mercato tiene conto del numero dei controlli inadeguati.
	 */
	private void gestisciControlliSuitability(Richiesta55 richiesta55) throws RiskEngineException {
		// Per-title lists are built only when the overall outcome is 2. Each control result with
		// outcome 2 is routed by its code and counted once.
		if (richiesta55.getEsito()==2) {
			int nConSEsignInad = 0;
			RisultatoControlloCompleto risContCompConcentrazione = null;
			Iterator iterator = richiesta55.getRisultatiControlli().iterator();
			while (iterator.hasNext()) {
				RisultatoControlloCompleto risContComp = (RisultatoControlloCompleto) iterator.next();
				if (risContComp.getRisultatoComplessivo().getEsito () == 2) {
					if (risContComp.getCodice().equalsIgnoreCase("RMMIGL_14")) {
						//Gestisco controllo rischio di mercato
						nConSEsignInad++;
						gestisciControlloRischioMercato(richiesta55, risContComp.getControlliPerTitoloNonAdeguati());
					} else if (risContComp.getCodice().equalsIgnoreCase("RMGPMIGL_14")) {
						nConSEsignInad++;
						gestisciControlloRischioMercatoGP(richiesta55, risContComp.getControlliPerTitoloNonAdeguati());
					} else if (risContComp.getCodice().equalsIgnoreCase("TMDMIGL_14")) {
						nConSEsignInad++;
						gestisciControlloLiquidabilita(richiesta55, risContComp);
					} else if (risContComp.getCodice().equalsIgnoreCase("RCMIGL_14")) {
						nConSEsignInad++;
						gestisciControlloRischioCredito(richiesta55, risContComp.getControlliPerTitoloNonAdeguati());
					} else if (risContComp.getCodice().equalsIgnoreCase("RCONC_14")) {
						nConSEsignInad++;
						// The concentration result is only kept here; its titles are chosen later
						// in gestisciControlloConcentrazione, once other categories are in the
						// final list.
						risContCompConcentrazione = risContComp;
					}
				}
			}

			// It is stored only when that control failed, so a null stored result later means no
			// concentration candidates; with several such results the last one is kept.
			if(risContCompConcentrazione != null) {
				richiesta55.setRisContCompConcentrazione(risContCompConcentrazione);
			}
			// The count adds to the adherence failure already counted, giving the q used by the
			// market-risk selection.
			richiesta55.setNumeroControlliInadeguati(richiesta55.getNumeroControlliInadeguati() + nConSEsignInad);
		}
	}

	/**
	 * Popola la lista dei titoli per rischio di concentrazione escludendo quelli di emittenti già presenti nella lista finale.
	 * 
	 * @param richiesta55
	 */
	private void gestisciControlloConcentrazione(Richiesta55 richiesta55) {
		RisultatoControlloCompleto risContComp = richiesta55.getRisContCompConcentrazione();
		
		if(risContComp==null)
		{
			// Controllo di concentrazione non fallito: nessuna posizione critica da aggiungere
			return ;
		}
		
		// The failed control's generic data is read as the list of saldi involved; if it is null
		// or empty, nothing is added.
		List<SaldoSuitability> l = (List<SaldoSuitability>) risContComp.getGenericData();
		if ((l == null) || (l.isEmpty())) return;
		// Sorts in place by decreasing controvalore, which also reorders the list held by the
		// stored result.
		Collections.sort(l, new Comparator<SaldoSuitability>() {
			public int compare(SaldoSuitability s1, SaldoSuitability s2) {
				return -Double.compare(s1.getCtv(), s2.getCtv());
			}
		});
		// Collects the issuers of titles already in the final list, via their catalog parameters.
		Set<String> emit = new HashSet<String>();
		Iterator<InfoTitoloPosizioniCritiche> iterator = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale().iterator();
		while (iterator.hasNext()) {
			InfoTitoloPosizioniCritiche i = iterator.next();
			i.getCodiceCatalogo();
			ParametriCatalogo14 pc = (ParametriCatalogo14) GestoreSuitability.getInstance().getParametroCatalogo(i.getCodiceCatalogo());
			if (pc != null)
				emit.add(pc.getCodEmittente());
		}
		Iterator<SaldoSuitability> iterator1 = l.iterator();
		while (iterator1.hasNext()) {
			SaldoSuitability s = iterator1.next();
			ParametriCatalogo14 pc = (ParametriCatalogo14) GestoreSuitability.getInstance().getParametroCatalogo(s.getCodiceCatalogo());
			// A saldo whose issuer is already represented is skipped; a saldo without catalog
			// parameters is never skipped for this reason.
			if ((pc != null) && (emit.contains(pc.getCodEmittente())))
				continue;
			// Only titles with an entry in the critical-position info map become candidates.
			InfoTitoloPosizioniCritiche i = richiesta55.getInfoTitoliPosizioniCriticheMap().get(s.getCodiceCompleto());
			if (i == null)
				continue;
			richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioConcentrazione().add(i);
		}
	}

	private void gestisciControlloRischioMercato(Richiesta55 richiesta55, Map<String, RisultatoControllo> controlliPerTitoloNonAdeguatiMap) throws RiskEngineException {
		// Sulla base della lista di titoli non adeguati per controllo moltiplicata per il PERC_RM si scelgono quelli con il mvarp più elevato.	
		List<InfoTitoloPosizioniCritiche> lrm = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioMercato(); 
		// Without per-title detail, every saldo of the summed test portfolio with positive mVarP
		// becomes a candidate; otherwise only the titles the control reported.
		if ((controlliPerTitoloNonAdeguatiMap == null) || (controlliPerTitoloNonAdeguatiMap.keySet().isEmpty())) {
			PtfIsr ptfSomma = richiesta55.getPtfSommaTestPosizioniCritiche();

			for (Object saldoObject : ptfSomma.getSaldi()) {
				SaldoSuitability saldoPtfSomma = (SaldoSuitability) saldoObject;
				InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = richiesta55.getInfoTitoliPosizioniCriticheMap().get(saldoPtfSomma.getCodiceCompleto());
				if ((infoTitoloPosizioniCritiche != null) && (infoTitoloPosizioniCritiche.getMVarP() > 0)) {
					lrm.add(infoTitoloPosizioniCritiche);
				}
			}
		} else {
			for (String codiceTitolo : controlliPerTitoloNonAdeguatiMap.keySet()) {
				InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = richiesta55.getInfoTitoliPosizioniCriticheMap().get(codiceTitolo);

				if ((infoTitoloPosizioniCritiche != null) && (infoTitoloPosizioniCritiche.getMVarP() > 0)) {
					lrm.add(infoTitoloPosizioniCritiche);
				}
			}
		}		

		// Decreasing mVarP puts the largest value first as the reference for the cut.
		Collections.sort(lrm, new MvarpDecrescenteTitoliPosizioniCriticheComparator());

		if (lrm.size()> 1) {
			// Cut = top mVarP times PERC_RM; with a top of 8 and a factor of 0.25, entries at or
			// below 2 are removed.
			double min = BigDecimal.valueOf(lrm.get(0).getMVarP()).multiply(BigDecimal.valueOf(PPEVariablesI.PERC_RM.doubleValue())).doubleValue();

			ListIterator iterator = lrm.listIterator();
			while (iterator.hasNext()) {
				InfoTitoloPosizioniCritiche itpc = (InfoTitoloPosizioniCritiche) iterator.next();
				if (itpc.getMVarP()<=min) {
					iterator.remove();
				}
			}
		}
	}	

	private void gestisciControlloRischioCredito(Richiesta55 richiesta55, Map<String, RisultatoControllo> controlliPerTitoloNonAdeguatiMap) throws RiskEngineException {
		// Sulla base della lista di titoli non adeguati per controllo moltiplicata per il PER RC si scelgono quelli con la ConRC più elevata.	
		List<InfoTitoloPosizioniCritiche> lrc = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioCredito(); 

		// Same selection as for market risk, but using ConRC: the whole summed portfolio when the
		// control gives no per-title detail, otherwise the titles the control reported.
		if ((controlliPerTitoloNonAdeguatiMap == null) || (controlliPerTitoloNonAdeguatiMap.keySet().isEmpty())) {
			PtfIsr ptfSomma = richiesta55.getPtfSommaTestPosizioniCritiche();
			for (Object saldoObject : ptfSomma.getSaldi()) {
				SaldoSuitability saldoPtfSomma = (SaldoSuitability) saldoObject;
				InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = richiesta55.getInfoTitoliPosizioniCriticheMap().get(saldoPtfSomma.getCodiceCompleto());
				if ((infoTitoloPosizioniCritiche != null) && (infoTitoloPosizioniCritiche.getConRC() > 0)) {
					lrc.add(infoTitoloPosizioniCritiche);
				}
			}
		} else {
			for (String codiceTitolo : controlliPerTitoloNonAdeguatiMap.keySet()) {
				InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = richiesta55.getInfoTitoliPosizioniCriticheMap().get(codiceTitolo);

				if ((infoTitoloPosizioniCritiche != null) && (infoTitoloPosizioniCritiche.getConRC() > 0)) {
					lrc.add(infoTitoloPosizioniCritiche);
				}
			}
		}

		Collections.sort(lrc, new ConRCdecrescenteTitoliPosizioniCriticheComparator());

		if (lrc.size()> 1) {
			// Cut = top ConRC times PERC_RC; with a top of 4 and a factor of 0.5, entries at or
			// below 2 are dropped.
			double min = BigDecimal.valueOf(lrc.get(0).getConRC()).multiply(BigDecimal.valueOf(PPEVariablesI.PERC_RC.doubleValue())).doubleValue();

			ListIterator iterator = lrc.listIterator();
			while (iterator.hasNext()) {
				InfoTitoloPosizioniCritiche itpc = (InfoTitoloPosizioniCritiche) iterator.next();
				if (itpc.getConRC()<=min) {
					iterator.remove();
				}
			}
		}

	}	

	/**
	 * Takes the saldi from the failed liquidity control's generic data and turns each one known to
	 * the info map into a candidate, with no cut.
	 */
	private void gestisciControlloLiquidabilita(Richiesta55 richiesta55, RisultatoControlloCompleto risContComp) {
		// Sulla base del bucket e di tutti i suoi successivi si individuano i titoli ordinati per controvalore crescente.	
		List<SaldoSuitability> saldiBucketFallitoConSuccessivi = (List<SaldoSuitability>) risContComp.getGenericData();

		// This ordering decides which candidate gestisciSceltaTitoliPerLiquidabilita picks first.
		ordinaListaSaldiPerCtvCrescente(saldiBucketFallitoConSuccessivi);

		// This loop only logs.
		Iterator<SaldoSuitability> iterator = saldiBucketFallitoConSuccessivi.iterator();
		while (iterator.hasNext()) {
			SaldoSuitability saldo = iterator.next();
			LOGGER.debug("Titolo in Bucket fallito o successivi: " + saldo.getCodiceCompleto());
		}

		Iterator<SaldoSuitability> iterator1 = saldiBucketFallitoConSuccessivi.iterator();
		while (iterator1.hasNext()) {
			SaldoSuitability saldo = iterator1.next();

			InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = richiesta55.getInfoTitoliPosizioniCriticheMap().get(saldo.getCodiceCompleto());
			if (infoTitoloPosizioniCritiche==null)
				continue;
			richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerLiquidabilita().add(infoTitoloPosizioniCritiche);
		}
	}

	private void gestisciControlloRischioMercatoGP(Richiesta55 richiesta55, Map<String, RisultatoControllo> controlliPerTitoloNonAdeguatiMap) {
		// Sulla base della lista di titoli non adeguati per controllo si individuano i titoli "da segnalare" e basta.	
		List<InfoTitoloPosizioniCritiche> lrm = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioMercatoGP(); 

		// With no per-title detail nothing is added: unlike market and credit risk, there is no
		// fallback to the whole portfolio.
		if ((controlliPerTitoloNonAdeguatiMap == null) || (controlliPerTitoloNonAdeguatiMap.keySet().isEmpty())) {
			return;
		}
		for (String codiceTitolo : controlliPerTitoloNonAdeguatiMap.keySet()) {
			InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = richiesta55.getInfoTitoliPosizioniCriticheMap().get(codiceTitolo);
			if ((infoTitoloPosizioniCritiche == null)) {
				continue;
			}
			// Every reported title with an info entry is added, with no sorting or cut.
			lrm.add(infoTitoloPosizioniCritiche);
		}
	}	

	/**
	 * @param richiesta55
	 * @throws RiskEngineException 
	 */
	private void gestisciPosizioniCritiche(Richiesta55 richiesta55) throws RiskEngineException {
		PtfIsr ptfInEssere = richiesta55.getPtfInEssere();

		for (Object saldoObject : ptfInEssere.getSaldi()) {
			SaldoSuitability saldoPtfInEssere = (SaldoSuitability) saldoObject;
			// The product manager singleton must be a GestoreProdottiPPE14, otherwise the cast
			// throws.
			GestoreProdottiPPE14 gp = (GestoreProdottiPPE14)GestoreProdottiPPEAbstract.getInstance();
			ParametriProdotto pp = gp.getParametriProdotto(saldoPtfInEssere.getCodiceCompleto());
			//Solo se sono presenti i parametri prodotto viene fatto il check 
			if(pp!=null){
				// Titles without product parameters get no entry at all in the critical-positions
				// portfolio.
				InfoCritiche infoCritiche = new InfoCritiche14(richiesta55, pp, saldoPtfInEssere);
				aggiornaListaPosizioniCritiche(richiesta55, saldoPtfInEssere.getCodiceCompleto(), infoCritiche);
			}
		}
	}

	/**
	 * Determina gli attributi per il titolo del portafoglio e lo aggiunge al portafoglio delle posizioni critiche.
	 */
	@Override
	protected void aggiornaListaPosizioniCritiche(Richiesta55 richiesta55, String codiceCompleto, InfoCritiche infoCritiche) {
		// Builds one entry per title with attributes in a fixed order: five product flags, the
		// overall critical flag, six per-category flags and the sale proposal.
		TitoloPosizioniCritiche titoloPosizioniCritiche = new TitoloPosizioniCritiche();
		titoloPosizioniCritiche.setCodiceTitolo(codiceCompleto);
		String codiceAttributo = PPEVariablesI.FLAG_BLACK_LIST.getValue();
		String valoreAttributo = infoCritiche.isTitoloInBlackList() ? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() : PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue();
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo));
		codiceAttributo = PPEVariablesI.FLAG_WHITE_LIST.getValue();
		valoreAttributo = infoCritiche.isTitoloInWhiteList() ? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() : PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue();
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo));
		codiceAttributo = PPEVariablesI.FLAG_SCADENZA.getValue();
		valoreAttributo = infoCritiche.isTitoloInScadenzaEntroPeriodoScadenza() ? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() : PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue();
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo));
		codiceAttributo = PPEVariablesI.FLAG_ILLIQUIDO.getValue();
		valoreAttributo = infoCritiche.isTitoloIlliquido() ? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() : PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue();
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo));		
		codiceAttributo = PPEVariablesI.FLAG_TIPO_DEFAULT.getValue();
		valoreAttributo = infoCritiche.isTitoloMantieniDefault() ? PPEVariablesI.VALORE_MANTIENI_FLAG_TIPO_DEFAULT.getValue() : PPEVariablesI.VALORE_VENDI_FLAG_TIPO_DEFAULT.getValue();
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo));		
		codiceAttributo = PPEVariablesI.FLAG_CRITICO.getValue();
		// The overall critical flag depends only on membership in the final list.
		valoreAttributo = isTitoloInLista(codiceCompleto, richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale()) ? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() : PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue();
		String valoreAttributoFlagCritico = valoreAttributo;
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo));
		codiceAttributo = PPEVariablesI.FLAG_CRITICO_MERCATO.getValue();
		// Category lists can hold titles that were never chosen into the final list, so each
		// per-category flag is set only when the overall critical flag is also set.
		valoreAttributo = (isTitoloInLista(codiceCompleto, richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioMercato()) && PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue().equalsIgnoreCase(valoreAttributoFlagCritico)) ? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() : PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue();
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo));
		codiceAttributo = PPEVariablesI.FLAG_CRITICO_MERCATO_GP.getValue();
		valoreAttributo = (isTitoloInLista(codiceCompleto, richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioMercatoGP()) && PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue().equalsIgnoreCase(valoreAttributoFlagCritico)) ? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() : PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue();
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo));
		codiceAttributo = PPEVariablesI.FLAG_CRITICO_CREDITO.getValue();
		valoreAttributo = (isTitoloInLista(codiceCompleto, richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioCredito()) && PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue().equalsIgnoreCase(valoreAttributoFlagCritico))? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() : PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue();
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo));
		codiceAttributo = PPEVariablesI.FLAG_CRITICO_HP.getValue();
		valoreAttributo = (isTitoloInLista(codiceCompleto, richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerLiquidabilita()) && PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue().equalsIgnoreCase(valoreAttributoFlagCritico)) ? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() : PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue();
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo));
		codiceAttributo = PPEVariablesI.FLAG_CRITICO_CONCENTRAZIONE.getValue();
		valoreAttributo = (isTitoloInLista(codiceCompleto, richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioConcentrazione()) && PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue().equalsIgnoreCase(valoreAttributoFlagCritico)) ? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() : PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue();
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo));
		codiceAttributo = PPEVariablesI.FLAG_CRITICO_ADERENZA.getValue();
		valoreAttributo = (isTitoloInLista(codiceCompleto, richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerAderenza()) && PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue().equalsIgnoreCase(valoreAttributoFlagCritico)) ? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() : PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue();
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo));
		codiceAttributo = PPEVariablesI.FLAG_VENDITA.getValue();
		// String.valueOf on the Double gives text such as "0.0" or "550.0"; "-1" marks a title
		// with no sale proposal.
		valoreAttributo = richiesta55.getPropVenMap().containsKey(codiceCompleto) ? String.valueOf(richiesta55.getPropVenMap().get(codiceCompleto)) : "-1";
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo));

		richiesta55.getPortafoglioPosizioniCritiche().add(titoloPosizioniCritiche);
	}

}
