/*
 * Runs suitability threshold checks on a test portfolio derived from a Richiesta51 and narrows the
 * list of candidate titles when a check fails. determinaPtfTest builds that portfolio once and
 * caches it on the request, so the RC and RM checks reuse it. Each isInSoglia method records its
 * outcome on the request. The matching riduciDominio method calls the check first and returns the
 * input list unchanged when it passes. When the concentration or liquidity check fails, titles are
 * filtered, and titles already held have their upper bound in getMvPtfO capped by updateVincoli.
 * The liquidity reduction reads the first failed bucket that isInSogliaLiq stores on the request,
 * so the check must run before the filtering.
 */
package it.eltavan.ppe.gestori;

import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.ppe.gestori.model.GestoreMigliorativeAbstract;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.isr.supplier.GestoreIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.supplier.SupplierPPE;
import eltavan.riskEngine.suitabilityEngine.model.InfoAggiuntivaSE;
import eltavan.riskEngine.suitabilityEngine.model.Richiesta31;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControlloCompleto;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriControlloI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo16;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.check.impl.CheckGestione16;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.ControlloSuitabilityFactory;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.ControlloSuitabilityI;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloRischioConcentrazioneComplessi16;
import eltavan.riskEngine.var.dataObject.Saldo;

public class GestoreMigliorative16 extends GestoreMigliorativeAbstract{
	/**
	 * Instance-level logger; every method here logs through it at debug level only.
	 */
	private Logger LOGGER = Logger.getLogger(GestoreMigliorative16.class);
	
	
	@Override
	public boolean isInSogliaRC(Richiesta51 richiesta51){		
		double ii = richiesta51.getParametriPicking().getImportoInvestibile();
		// With nothing to invest no ratio can be formed, so the check fails before any flag is
		// set.
		if (ii <= 0)  
			return false;

		// Professional management marked SKIPALL bypasses the risk computation entirely.
		if (new CheckGestione16("SKIPALL").isGestioneProfessionale(richiesta51)){
			richiesta51.setInSogliaRC(true);
			return true;
		}
		
		PtfIsr ptfTest = determinaPtfTest(richiesta51);
		double ctvTest = GestorePortafogliSE.getCtvPtf(ptfTest);
		// An empty or zero-valued test portfolio adds no risk and counts as within threshold.
		if (ctvTest <=0){
			richiesta51.setInSogliaRC(true);
			return true;
		}
		
		ptfTest.calcolaMisureRischio(richiesta51.getParametriCalcolo());
		((SupplierPPE) richiesta51.getSupplier()).processaPtf(ptfTest, richiesta51.getParametriCalcolo(), richiesta51.getTipologiaRaggruppamento());
		double rc = ptfTest.getMisureIsrAggregazione().getUl1y_perc()*100;	
		
		
		double s = GestoreSuitability.getInstance().
				getParametri(richiesta51.getParametriPicking().getBancaRete()).
				getProfiloTolleranza(richiesta51.getParametriMifid().getRischio()).
				getSogliaRC();
		
		// The ratio is not capped here, unlike the RM check. Example: rc = 8, ctvTest = 50000, ii
		// = 100000 gives 8 × 0.5 = 4, compared with s.
		if (rc*(ctvTest/ii) <= s) {
			richiesta51.setInSogliaRC(true);
			return true;	
		}else{
			return false;
		}
		
		
	}
	
	@Override
	public List<? extends TitoloType> riduciDominioPerRC(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
		// The result only matters for its side effects of setting the flag and caching the test
		// portfolio; the list is always returned as given.
		if(isInSogliaRC(richiesta51)){
			LOGGER.debug("In soglia RC");
		}
		
		return listaTitoli;
		
		
		
	}
	
	@Override
	public boolean isInSogliaRM(Richiesta51 richiesta51){
		double ii = richiesta51.getParametriPicking().getImportoInvestibile();
		if (ii <= 0)  
			return false;
		
		if (new CheckGestione16("SKIPALL").isGestioneProfessionale(richiesta51)){
			richiesta51.setInSogliaRM(true);
			return true;
		}

		PtfIsr ptfTest = determinaPtfTest(richiesta51);
		double ctvTest = GestorePortafogliSE.getCtvPtf(ptfTest);
		if (ctvTest <=0){
			richiesta51.setInSogliaRM(true);
			return true;
		}

		ptfTest.calcolaMisureRischio(richiesta51.getParametriCalcolo());
		// Marginal contributions are computed against the existing portfolio before percentages,
		// and CVarp is read after both.
		double totMCVar = ptfTest.calcolaTuttiMarginal(richiesta51.getParametriCalcolo(), richiesta51.getPtfInEssere());
		ptfTest.calcolaTuttiMarginalPerc(totMCVar, ptfTest);
		double cVarP = ptfTest.getMisure().getCVarp();
		
		double s = GestoreSuitability.getInstance().
				getParametri(richiesta51.getParametriMifid().getCodiceBanca()).
				getProfiloTolleranza(richiesta51.getParametriMifid().getRischio()).
				getSogliaVar();
		
		// The weight is capped at 1, so a test portfolio worth more than the investable amount is
		// judged at full CVarp. Example: ctvTest = 150000, ii = 100000 gives factor 1; ctvTest =
		// 40000 gives 0.4.
		if (cVarP*Math.min(ctvTest/ii,1) <= s) {
			richiesta51.setInSogliaRM(true);
			return true;	
		}else
			return false;
		
	}
	

	
	@Override
	public PtfIsr determinaPtfTest(Richiesta51 richiesta51){
		PtfIsr ptfTest = richiesta51.getPtfTest();
		if (ptfTest != null)
			return ptfTest;
		
		GestoreTitoli16 gt = (GestoreTitoli16) GestoreTitoliAbstract.getInstance();
		GestoreSuitability gs = GestoreSuitability.getInstance();
		ptfTest = new PtfIsr();
		for (String key: richiesta51.getMvPtfO().keySet()){
			double[] valori = richiesta51.getMvPtfO().get(key);
			Double ctvO = richiesta51.getCtvTitoliInPtfInEssere().get(key);
			
			SaldoSuitability s = richiesta51.getSaldiInPtfInEssere().get(key);
			Integer illiquido = (s!=null && s.getIlliquido()!=null)? s.getIlliquido() : 0;
			Integer dataInizio = (s!=null && s.getDataInizio()!=null)? s.getDataInizio() : 0;
			Integer flagPAC = (s==null)? null : s.getFlagPAC();
			List<InfoAggiuntivaSE> properties = (s==null) ? null : s.getProperties();
			
			double ctvOd = ctvO == null ? 0.0 : ctvO.doubleValue();
			// Each holding is valued at the smaller of its current value and valori[0] times the
			// investable amount. Example: valori[0] = 0.3, ii = 100000, held value 50000 gives
			// 30000; with no current value the result is 0.
			double ctv = Math.min(ctvOd, valori[0]*richiesta51.getParametriPicking().getImportoInvestibile());
			
			
			// Keys with no existing balance get a fresh balance from the title manager with zero
			// quantity and default flags, and no original value.
			if (s==null){
				SaldoSuitability saldo = gt.getSaldo(key);
				saldo.setCtv(ctv);
				saldo.setQuantita(0d);
				saldo.setIlliquido(illiquido);
				saldo.setDataInizio(dataInizio);
				saldo.setFlagPAC(flagPAC);
				saldo.setProperties(properties);
				saldo.setCtvOrig(null);
				
				String codAggr = saldo.getCodiceAggregante();
				ParametriCatalogo16 pc = (ParametriCatalogo16) gs.getParametroCatalogo(codAggr);
				// The aggregating code replaces the title code only when catalog parameters exist
				// for it and are not of the multi type.
				if (codAggr != null && !"".equals(codAggr) && pc != null && !pc.isTipoGpMulti()){
					saldo.setCodice(codAggr);
				}

				
				// trovaTitolo runs after the code may have changed, so the balance resolves to the
				// final code.
				saldo.trovaTitolo();
				
				ptfTest.add(saldo);
			}else{
				// Existing balances are copied through the title manager and only their value is
				// overwritten; the request's own balance keeps its value.
				SaldoSuitability saldo = gt.getSaldo(s);
				saldo.setCtv(ctv);
				ptfTest.add(saldo);
			}
		}
		
		richiesta51.setPtfTest(ptfTest);
		return ptfTest;
	}
	
	
	@Override
	public List<? extends TitoloType> riduciDominioPerRM(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
		if(isInSogliaRM(richiesta51)){
			LOGGER.debug("In soglia RM");
		}
		return listaTitoli;
		
		
		
	}
	
	
	
	
	/**
	 * Caps the upper bound of a held title that is outside threshold at its current weight.
	 * Example: held value 20000, ii = 100000 gives p = 0.2, so a bound of 0.5 becomes 0.2. Titles
	 * not currently held are left as they are.
	 */
	protected void updateVincoli(Richiesta51 richiesta51, String codiceTitolo, boolean inS, double[] valori){
		if (!inS){
			Double ctv = richiesta51.getCtvTitoliInPtfInEssere().get(codiceTitolo);
			if (ctv != null){
				double p = ctv/richiesta51.getParametriPicking().getImportoInvestibile();
				valori[1] = Math.min(p, valori[1]);
				richiesta51.getMvPtfO().put(codiceTitolo, valori);
			}
		}
	}
	
	
	/**
	 * Skipped for SKIPALL or SKIPESPCONCONC management; otherwise it passes if either the test
	 * portfolio with its fictitious part or the unchanged current portfolio passes the
	 * RCONCCOMPL_16 control.
	 */
	public boolean isInSogliaConcComplessi(Richiesta51 richiesta51){
		if (new CheckGestione16("SKIPALL").isGestioneProfessionale(richiesta51) ||
				new CheckGestione16("SKIPESPCONCONC").isGestioneProfessionale(richiesta51)
				){
			richiesta51.setInSogliaConcComplessi(true);
			return true;
		}
			
		ControlloSuitabilityI controllo = ControlloSuitabilityFactory.getInstance().getControllo("RCONCCOMPL_16");

		
		
		PtfIsr[] ptfMantengo = determinaPtfTestConFittizio(richiesta51);
		RichiestaSuitability richiestaConPtfMantengoConFittizio = creaRichiestaSuitabilityDaPtf(richiesta51, ptfMantengo);
		RisultatoControlloCompleto risultatoMantengo = controllo.eseguiCheck(richiestaConPtfMantengoConFittizio);
		// An esito of 0 is treated as success here and in every other check in this class.
		boolean ptfTestAdeguato = risultatoMantengo.getRisultatoComplessivo().getEsito() == 0; 
		if (LOGGER.isDebugEnabled()){
			LOGGER.debug("Check migliorativa ptfMantengoConFittizio: ");
			for(Saldo sal: richiestaConPtfMantengoConFittizio.getPtf().getSaldi()){
				SaldoSuitability s = (SaldoSuitability) sal;
				
				LOGGER.debug(s.getCodiceCompleto() + ": ctv=" + s.getCtv() + ", qta=" + s.getQuantita() + ", vr=" + s.getValoreRichiesta() + ", vesp=" + s.getValoreEsp() + ", vpv=" + s.getValorePv());
			}

			LOGGER.debug("Adeguato per concentrazione complessi: " + ptfTestAdeguato);
		}

		if (ptfTestAdeguato){
			LOGGER.debug("RCONCCOMPL_16: " + 0);
			
			
			richiesta51.setInSogliaConcComplessi(true);
			return true;
		}
		
		// The fallback case passes the current portfolio in the first and third slots and a zero
		// delta in the second, modelling no movements at all.
		PtfIsr[] richiestaOrig = new PtfIsr[3];
		richiestaOrig[0] = richiesta51.getPtfInEssere();
		richiestaOrig[1] = determinaDeltaNullo(richiesta51);
		richiestaOrig[2] = richiesta51.getPtfInEssere();
		
		RichiestaSuitability richiestaConPtfOld = creaRichiestaSuitabilityDaPtf(richiesta51, richiestaOrig);
		RisultatoControlloCompleto risultatoOrig = controllo.eseguiCheck(richiestaConPtfOld);
		boolean ptfOldAdeguato = risultatoOrig.getRisultatoComplessivo().getEsito() == 0;
		if (LOGGER.isDebugEnabled()){
			LOGGER.debug("Check migliorativa ptfOld senza movimentazioni: ");	
			for(Saldo sal: richiestaConPtfOld.getPtf().getSaldi()){
				SaldoSuitability s = (SaldoSuitability) sal;
				
				LOGGER.debug(s.getCodiceCompleto() + ": ctv=" + s.getCtv() + ", qta=" + s.getQuantita() + ", vr=" + s.getValoreRichiesta() + ", vesp=" + s.getValoreEsp() + ", vpv=" + s.getValorePv());
			}

			LOGGER.debug("Adeguato per concentrazione complessi: " + ptfOldAdeguato);
		}

		if (ptfOldAdeguato){
			LOGGER.debug("RCONCCOMPL_16: " + 0);

			richiesta51.setInSogliaConcComplessi(true);
			return true;
		}
		
		LOGGER.debug("RCONCCOMPL_16: " + 1);

		// Unlike the RC and RM checks, a failure explicitly sets the flag to false.
		richiesta51.setInSogliaConcComplessi(false);
		return false;
	}
	
	@Override
	public List<? extends TitoloType> riduciDominioPerConcentrazioneComplessa(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {

		if(isInSogliaConcComplessi(richiesta51)){
			return listaTitoli;
		}
		
		List<TitoloPPE> nuovaListaTitoli = new ArrayList<TitoloPPE>();

		
		for(TitoloType tt: listaTitoli){
			TitoloPPE titoloPPE = (TitoloPPE) tt;
			String codiceTitolo = titoloPPE.getCodice();
			
			String codiceCatalogo = ((GestoreTitoli16) GestoreTitoliAbstract.getInstance()).getCodiceCatalogo(codiceTitolo);
			ParametriCatalogo16 pc = (ParametriCatalogo16) 
					GestoreSuitability.getInstance().getParametroCatalogo(codiceCatalogo);
			// Titles whose catalog code has no parameters are dropped without a log line.
			if (pc == null){
				continue;
			}
			boolean inS = !ControlloRischioConcentrazioneComplessi16.isTitoloComplesso(pc);
			double[] valori = richiesta51.getMvPtfO().get(codiceTitolo);
			// Titles already in getMvPtfO are always kept, with complex ones capped at their
			// current weight; new complex titles are excluded.
			if (valori != null){
				updateVincoli(richiesta51, codiceTitolo, inS, valori);
				nuovaListaTitoli.add(titoloPPE);
			}else{
				if (inS){
					nuovaListaTitoli.add(titoloPPE);
				}else{
					LOGGER.debug("Escluso titolo " + codiceTitolo + " per concentrazione complessi");			
				}
			}
		}

		
		
		return nuovaListaTitoli;
		
	}	
	
	@Override
	public boolean isInSogliaLiq(Richiesta51 richiesta51){
		if (new CheckGestione16("SKIPALL").isGestioneProfessionale(richiesta51)){
			richiesta51.setInSogliaLiq(true);
			return true;
		}
		
		
		ControlloSuitabilityI controllo = ControlloSuitabilityFactory.getInstance().getControllo("TMDMIGL_16");
		
		// The first parameter set with a matching code, in the bank's order, is applied; if none
		// matches, the control keeps whatever parameters it already had.
		for (ParametriControlloI parametro : GestoreSuitability.getInstance().getParametriControlliOrdinati(richiesta51.getParametriMifid().getCodiceBanca())){
			if ("TMDMIGL_16".equalsIgnoreCase(parametro.getCodice())){
				controllo.setParametriControllo(parametro);
				break;
			}
		}
		
		RichiestaSuitability richiestaSuitability = creaRichiestaSuitabilityDaPtf(richiesta51, determinaPtfTestConFittizio(richiesta51));
		
		RisultatoControlloCompleto risultato = controllo.eseguiCheck(richiestaSuitability);
		// The first failed bucket is stored as a string for riduciDominioPerLiq to parse.
		richiesta51.setPrimoBucketFallitoLiq((String) risultato.getRisultatoComplessivo().getExtraInfoTitolo().get("primoBucketFallito"));
		richiesta51.setInSogliaLiq(risultato.getRisultatoComplessivo().getEsito() == 0);
				
		return richiesta51.isInSogliaLiq();
	}
	
	
	@Override
	public List<? extends TitoloType> riduciDominioPerLiq(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {

		if (isInSogliaLiq(richiesta51)){
			return listaTitoli;
		}
		
		List<TitoloPPE> nuovaListaTitoli = new ArrayList<TitoloPPE>();
		
		String primoBucketFallitoLiq = richiesta51.getPrimoBucketFallitoLiq();
		
		// 2 is the fallback when no bucket was reported or it does not parse, so titles with
		// horizon index 0 still qualify.
		int primoBucketFallitoLiqInt = 2;
		if (primoBucketFallitoLiq != null){
			try {
				// il primo bucket e' il piu' liquido: lo ammetto sempre
				primoBucketFallitoLiqInt = Math.max(2, Integer.parseInt(primoBucketFallitoLiq.trim()));
			} catch (NumberFormatException e) {
				LOGGER.debug(e);
			}
		}

		for(TitoloType tt: listaTitoli){
			TitoloPPE titoloPPE = (TitoloPPE) tt;
			
			String codiceTitolo = titoloPPE.getCodice();
			boolean inS = false;
			int iot = titoloPPE.getIndiceOrizzonteTemporale();
			// Only titles whose horizon index plus one is below the first failed bucket count
			// as in threshold.
			if (iot+1 < primoBucketFallitoLiqInt){
				inS = true;
			}
			
			double[] valori = richiesta51.getMvPtfO().get(codiceTitolo);
			// Held titles stay in the list, and those out of threshold are capped as in the
			// concentration reduction; titles that are neither held nor in threshold are dropped
			// silently.
			if (valori != null){
				updateVincoli(richiesta51, codiceTitolo, inS, valori);
				nuovaListaTitoli.add(titoloPPE);
			}else{
				if (inS){
					nuovaListaTitoli.add(titoloPPE);
				}
			}
		}
		return nuovaListaTitoli;
	}	
	
	
	/**
	 * Builds a suitability request whose portfolio holds the test balances plus risk-free filler
	 * up to the investable amount, and whose delta holds a zero-valued copy of each of those
	 * titles.
	 */
	protected RichiestaSuitability determinaRichiestaTestRischioLiquidita(Richiesta51 richiesta51){
		GestoreTitoli16 gt = (GestoreTitoli16) GestoreTitoliAbstract.getInstance();

		PtfIsr ptfTest = determinaPtfTest(richiesta51);

		PtfIsr ptfTestLiq = new PtfIsr();
		for (Iterator<Saldo> i = ptfTest.getSaldi().iterator(); i.hasNext();){
			SaldoSuitability saldo = (SaldoSuitability) i.next();
			// The liquidity portfolio shares the test portfolio's balance objects rather than
			// copies.
			ptfTestLiq.add(saldo);
		}

		double sum = 0;
		PtfIsr ptfDelta = new PtfIsr();
		for (Iterator<Saldo> i = ptfTest.getSaldi().iterator(); i.hasNext();){
			SaldoSuitability saldo = (SaldoSuitability) i.next();
			SaldoSuitability saldoDelta = gt.getSaldo(saldo);
			saldoDelta.setCtv(0d);
			saldoDelta.setValoreRichiesta(0d);
			saldoDelta.setQuantita(0d);
			saldoDelta.trovaTitolo();
			ptfDelta.add(saldoDelta);
			sum = sum +saldo.getCtv();
		}

		// la parte non coperta dal portafoglio di test viene completata con il titolo risk free
		double ctv = Math.max(richiesta51.getParametriPicking().getImportoInvestibile().doubleValue() - sum,0);
		if (ctv > 0){
			String codiceTitoloTest = PPEVariablesI.ISIN_RISK_FREE.getValue();
			SaldoSuitability saldo = new SaldoSuitability();
			saldo = gt.getSaldo(codiceTitoloTest);
			saldo.setCtv(ctv);
			saldo.setValoreRichiesta(ctv);
			saldo.setQuantita(0.0);
			saldo.trovaTitolo();
			ptfTestLiq.add(saldo);

			// The delta gets a zero entry for the risk-free title as well, so both portfolios list
			// the same titles.
			SaldoSuitability saldoDelta = new SaldoSuitability();
			saldoDelta = gt.getSaldo(codiceTitoloTest);
			saldoDelta.setCtv(0d);
			saldoDelta.setValoreRichiesta(0d);
			saldoDelta.setQuantita(0d);
			saldoDelta.trovaTitolo();
			ptfDelta.add(saldoDelta);
		}
		
		// Risk, ISR and statistics are computed for both portfolios, using the default grouping,
		// before they are placed in the request.
		ptfTestLiq.calcolaTutteMisureRischio(richiesta51.getParametriCalcolo());
		ptfTestLiq.calcolaTutteMisureIsr(richiesta51.getParametriCalcolo(), GestoreIsr.getInstance().getTipologiaRaggruppamentoDefault());
		ptfTestLiq.calcolaStatistiche();
		ptfDelta.calcolaTutteMisureRischio(richiesta51.getParametriCalcolo());
		ptfDelta.calcolaTutteMisureIsr(richiesta51.getParametriCalcolo(), GestoreIsr.getInstance().getTipologiaRaggruppamentoDefault());
		ptfDelta.calcolaStatistiche();
		
		RichiestaSuitability richiesta = new Richiesta31();
		richiesta.setPtf(ptfTestLiq);
		// The original and current portfolios are the same object, so the request describes the
		// test state only.
		richiesta.setPtfOriginale(ptfTestLiq);
		richiesta.setPtfDelta(ptfDelta);
		richiesta.setParametriMifid(richiesta51.getParametriMifid());
		
		return richiesta;
	}
	

	@Override
	public List<? extends TitoloType> riduciDominioPerRischioLiquidita(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
		// Returns null for every input, not a list.
		return null;
	}

}
