/*
 * Decides, for each kind of risk limit, whether the client's test portfolio stays within
 * threshold, and then narrows the list of candidate securities. The four limits are RC (ISR UL1y
 * percentage), RM (VaR), concentration in complex products, and liquidity bucket. Each
 * riduciDominioPer* method calls its isInSoglia* counterpart first, which stores the outcome on
 * Richiesta51, plus the first failing complexity class or bucket that the filter then reads.
 * Securities already held (keys of getMvPtfO) are normally kept, but updateVincoli may cap their
 * maximum weight at their current weight. Other securities pass only if the portfolio or the
 * security itself is within threshold.
 */
package it.eltavan.ppe.gestori;

import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.ppe.gestori.model.GestoreMigliorativeAbstract;

import java.util.ArrayList;
import java.util.Iterator;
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
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo18;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.ControlloSuitabilityFactory;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.ControlloSuitabilityI;
import eltavan.riskEngine.var.dataObject.Misure;
import eltavan.riskEngine.var.dataObject.Saldo;

public class GestoreMigliorative18 extends GestoreMigliorativeAbstract{
	public static final Logger logger = Logger.getLogger(GestoreMigliorative18.class);
	/**
	 * The test portfolio's aggregate UL1y percentage must be at or below the bank's sogliaRC/100
	 * tightened by TOLL_MIGL_RC: sogliaRC 20 with tolerance 0.1 gives s = 0.2*0.9 = 0.18, so rc
	 * 0.18 passes and 0.19 fails. Only the true paths set the inSogliaRC flag.
	 */
	@Override
	public boolean isInSogliaRC(Richiesta51 richiesta51) {
		// caricare eventualemte un fittizio
		double ii = richiesta51.getParametriPicking().getImportoInvestibile();
		// With nothing to invest the check fails at once, without touching the flag.
		if(ii<=0)
			return false;
		// Only element 0 of the array from determinaPtfTestConFittizio is used as the portfolio to
		// measure.
		PtfIsr ptfTest = determinaPtfTestConFittizio(richiesta51)[0];
		double ctvTest = GestorePortafogliSE.getCtvPtf(ptfTest);
		// A portfolio with zero or negative value has no risk to measure, so it counts as within
		// threshold.
		if(ctvTest<=0){
			logger.debug("RC in soglia");
			richiesta51.setInSogliaRC(true);
			return true;
		}
		// Risk measures must exist before processaPtf, which fills the ISR aggregation read just
		// below.
		ptfTest.calcolaMisureRischio(richiesta51.getParametriCalcolo());
		
		((SupplierPPE)richiesta51.getSupplier()).processaPtf(ptfTest, richiesta51.getParametriCalcolo(), richiesta51.getTipologiaRaggruppamento());
		double rc = ptfTest.getMisureIsrAggregazione().getUl1y_perc();
		// il profilo di tolleranza quello della banca stessa
		double s = GestoreSuitability.getInstance().getParametri(richiesta51.getParametriPicking().getBancaRete()).getProfiloTolleranza(richiesta51.getParametriMifid().getRischio()).getSogliaRC() / 100 * (1-PPEVariablesI.TOLL_MIGL_RC.doubleValue());
		
		logger.debug("soglia RC: "+s);
		logger.debug("RC ptr mantengo: "+rc);
		
		if(rc<=s){
			richiesta51.setInSogliaRC(true);
			logger.debug("RC in soglia");
			return true;
		}
		logger.debug("RC in migl");
		return false;
	}

	/**
	 * The portfolio verdict decides whether new securities may enter freely. Each security is also
	 * judged alone against sogliaRC/100 with no tolerance, a looser bound than the one used for
	 * the portfolio.
	 */
	@Override
	public List<? extends TitoloType> riduciDominioPerRC(Richiesta51 richiesta51,
			List<? extends TitoloType> listaTitoli) {
		boolean ptfInSoglia = isInSogliaRC(richiesta51);
		List<TitoloPPE> nuovaListaTitoli = new ArrayList<TitoloPPE>();
		double s = GestoreSuitability.getInstance().getParametri(richiesta51.getParametriPicking().getBancaRete()).getProfiloTolleranza(richiesta51.getParametriMifid().getRischio()).getSogliaRC() / 100;
		for(Iterator iterator = listaTitoli.iterator();iterator.hasNext();){
			TitoloPPE titoloPPE = (TitoloPPE)iterator.next();
			String codiceTitolo = titoloPPE.getCodice();
			boolean inS = false; // prima ipotizzo che il titolo rompa la soglia
			boolean coperto = false;
			// A single-security balance is built so the security's own ISR percentage can be
			// compared with the threshold.
			SaldoIsr saldo = new SaldoIsr();
			saldo.setTitoloIsr(GestoreIsr.getInstance().getTitoloIsr(titoloPPE.getCodiceIsin()));
			saldo.setValoreEsp(1d); // metto un importo a 1 , tanto deve solo dirmi se non soddisfa
			saldo.calcolaMisureIsr(richiesta51.getParametriCalcolo());
			// Without ISR measures the security stays uncovered and out of threshold.
			if(saldo.getMisureIsrSaldo()!=null){
				coperto = true;
				double rc = saldo.getMisureIsrSaldo().getUl1y_perc();
				inS = rc<=s;
			}
			// The array holds the security's weight constraints, with index 1 the maximum weight;
			// a non-null entry means the security is in the original portfolio.
			double[] valori = richiesta51.getMvPtfO().get(codiceTitolo);
			if(valori!=null){
				// Precedence makes this (!ptfInSoglia && !inS) || !coperto, so an uncovered
				// security reaches updateVincoli even when the portfolio is within threshold, and
				// there it is capped because inS is false.
				if(!ptfInSoglia && !inS || !coperto){
					// non entro se il ptf era in s e il titolo in migl (aggiornerei il vincolo di pick a valle di quello che ho p picc in ptf originale)
					// se ptf originale in soglia e il titolo in s ho capito che il titolo in s puo starci al 100% (e non solo nel limite del p..ccato originale)
					updateVincoli(richiesta51, codiceTitolo, inS, valori);
				}
				// Held securities stay in the domain; only their maximum weight may have been
				// lowered.
				nuovaListaTitoli.add(titoloPPE);
				continue;
			}
			// Securities not held enter when the whole portfolio is within threshold or the
			// security alone is.
			if(ptfInSoglia || inS)
				nuovaListaTitoli.add(titoloPPE);
			else
				logger.debug("Escluso titolo "+codiceTitolo+" per rc");
		}
		return nuovaListaTitoli;
	}

	/**
	 * Same scheme as isInSogliaRC but on VaRp, against sogliaVar*(1-TOLL_MIGL_RM) taken from the
	 * MiFID bank code: sogliaVar 10 and tolerance 0.05 give s = 9.5. Only the true paths set
	 * inSogliaRM.
	 */
	@Override
	public boolean isInSogliaRM(Richiesta51 richiesta51) {
		double ii = richiesta51.getParametriPicking().getImportoInvestibile();
		if(ii<=0)
			return false;
		PtfIsr ptfTest = determinaPtfTestConFittizio(richiesta51)[0];
		double ctvTest = GestorePortafogliSE.getCtvPtf(ptfTest);
		if(ctvTest<=0){
			logger.debug("RM in soglia");
			richiesta51.setInSogliaRM(true);
			return true;
		}
		ptfTest.calcolaMisureRischio(richiesta51.getParametriCalcolo());
		
		// NO, in migliorativa si usa il var del ptf e non il mcvar
		double totMCVar = ptfTest.calcolaTuttiMarginal(richiesta51.getParametriCalcolo(), richiesta51.getPtfInEssere());
		ptfTest.calcolaTuttiMarginalPerc(totMCVar, ptfTest);
		double varP = ptfTest.getMisure().getVarp();
		
		double s = GestoreSuitability.getInstance().getParametri(richiesta51.getParametriMifid().getCodiceBanca()).getProfiloTolleranza(richiesta51.getParametriMifid().getRischio()).getSogliaVar() * (1-PPEVariablesI.TOLL_MIGL_RM.doubleValue());
		
		logger.debug("soglia RM: "+s);
		logger.debug("var ptr mantengo: "+varP);
		
		if(varP<=s){
			richiesta51.setInSogliaRM(true);
			logger.debug("RM in soglia");
			return true;
		}
		logger.debug("RM migl");
		return false;
	}
	@Override
	public List<? extends TitoloType> riduciDominioPerRM(Richiesta51 richiesta51,
			List<? extends TitoloType> listaTitoli) {
		boolean ptfInSoglia = isInSogliaRM(richiesta51);
		List<TitoloPPE> nuovaListaTitoli = new ArrayList<TitoloPPE>();
		// Per-security threshold without the tolerance applied to the portfolio.
		double s = GestoreSuitability.getInstance().getParametri(richiesta51.getParametriMifid().getCodiceBanca()).getProfiloTolleranza(richiesta51.getParametriMifid().getRischio()).getSogliaVar();
		for(Iterator iterator = listaTitoli.iterator();iterator.hasNext();){
			TitoloPPE titoloPPE = (TitoloPPE)iterator.next();
			String codiceTitolo = titoloPPE.getCodice();
			boolean inS = false;
			boolean coperto = false;
			// A null security from GestoreRischio, or null measures, leaves it uncovered and out
			// of threshold.
			Titolo tipoTitolo = GestoreRischio.getInstance().getTitolo(titoloPPE.getCodiceIsin());
			if(tipoTitolo!=null) {
				tipoTitolo.calcolaTutteMisureRischio(richiesta51.getParametriCalcolo());
				Misure misure = tipoTitolo.getMisure();
				if(misure!=null) {
					coperto = true;
					double rm = misure.getVarp();
					// The comparison is strict here, unlike the <= used for RC, so a VaRp equal to
					// the threshold counts as breaching.
					inS = rm<s;
				}
			}
			
			double[] valori = richiesta51.getMvPtfO().get(codiceTitolo);
			if(valori!=null){
				// Same precedence and capping rule as in the RC filter.
				if(!ptfInSoglia && !inS || !coperto){
					// non entro se il ptf era in s e il titolo in migl (aggiornerei il vincolo di pick a valle di quello che ho p picc in ptf originale)
					// se ptf originale in soglia e il titolo in s ho capito che il titolo in s puo starci al 100% (e non solo nel limite del p..ccato originale)
					updateVincoli(richiesta51, codiceTitolo, inS, valori);
				}
				nuovaListaTitoli.add(titoloPPE);
				continue;
			}
			if(ptfInSoglia || inS)
				nuovaListaTitoli.add(titoloPPE);
			else
				logger.debug("Escluso titolo "+codiceTitolo+" per rm");
		}
		return nuovaListaTitoli;
	}
	/**
	 * If the concentration check passes, the input list itself is returned unchanged. Otherwise a
	 * security is in threshold only when its catalogue complexity class is below the first failing
	 * class: with class 3 failing, class 2 enters and class 3 does not.
	 */
	@Override
	public List<? extends TitoloType> riduciDominioPerConcentrazioneComplessa(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
		if(isInSogliaConcComplessi(richiesta51))
			return listaTitoli;
		List<TitoloPPE> nuovaListaTitoli = new ArrayList<TitoloPPE>();
		// Set by isInSogliaConcComplessi on its failing path, which is the only path that reaches
		// this line.
		int primaComplFallita = richiesta51.getPrimaComplessitaFallitaConcCompl();
		for(Iterator iterator = listaTitoli.iterator();iterator.hasNext();){
			TitoloPPE titoloPPE = (TitoloPPE)iterator.next();
			String codiceTitolo = titoloPPE.getCodice();
			// The balance is used only to derive the catalogue code from the security code.
			SaldoSuitability ss = new SaldoSuitability();
			ss.setCodice(codiceTitolo);
			boolean inS = false;
			ParametriCatalogo18 pc = (ParametriCatalogo18) GestoreSuitability.getInstance().getParametroCatalogo(ss.getCodiceCatalogo());
			// A security without catalogue parameters is dropped even if held, because this skip
			// comes before the held-security check.
			if(pc==null)
				continue;
			// Complexity is stored as text; a non-numeric value throws NumberFormatException.
			int compl = Integer.parseInt(pc.getComplessita());
			if(compl<primaComplFallita)
				inS = true;
			
			double[] valori = richiesta51.getMvPtfO().get(codiceTitolo);
			if(valori!=null){
				// Unlike the RC and RM filters, every held security goes through updateVincoli and
				// is capped whenever its class is not below the failing one.
				updateVincoli(richiesta51, codiceTitolo, inS, valori);
				nuovaListaTitoli.add(titoloPPE);
				continue;
			}
			
			if(inS)
				nuovaListaTitoli.add(titoloPPE);
			else
				logger.debug("Escluso titolo "+codiceTitolo+" per concentrazione complessi");
		}
		return nuovaListaTitoli;
	}
	/**
	 * If the liquidity check passes, the list is returned unchanged. Otherwise a security enters
	 * only when its horizon index plus one is below the first failing bucket.
	 */
	@Override
	public List<? extends TitoloType> riduciDominioPerLiq(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
		if(isInSogliaLiq(richiesta51))
			return listaTitoli;
		List<TitoloPPE> nuovaListaTitoli = new ArrayList<TitoloPPE>();
		String primoBucketFallitoLiq = richiesta51.getPrimoBucketFallitoLiq();
		// The default of 2 also acts as a floor, and an unparsable value leaves it at 2. For
		// example "4" admits indices 0, 1 and 2, while "1" is raised to 2 and admits only index 0.
		int primoBucketFallitoLiqInt = 2;
		if(primoBucketFallitoLiq!=null)
			try{
				primoBucketFallitoLiqInt = Math.max(2, Integer.parseInt(primoBucketFallitoLiq));
			} catch (NumberFormatException e){
				e.printStackTrace();
			}
		for(Iterator iterator = listaTitoli.iterator();iterator.hasNext();){
			TitoloPPE titoloPPE = (TitoloPPE)iterator.next();
			String codiceTitolo = titoloPPE.getCodice();
			boolean inS = false;
			int iot = titoloPPE.getIndiceOrizzonteTemporale();
			if(iot+1<primoBucketFallitoLiqInt)
				inS = true;
			
			double[] valori = richiesta51.getMvPtfO().get(codiceTitolo);
			if(valori!=null){
				updateVincoli(richiesta51, codiceTitolo, inS, valori);
				nuovaListaTitoli.add(titoloPPE);
				continue;
			}
			
			if(inS)
				nuovaListaTitoli.add(titoloPPE);
			else
				logger.debug("Escluso titolo "+codiceTitolo+" per tmd");
		}
		return nuovaListaTitoli;
	}
	/**
	 * Caps the maximum weight of a security that is out of threshold at its current weight, ctv
	 * divided by importoInvestibile: ctv 20000 on 100000 gives 0.2, so a max of 0.5 drops to 0.2
	 * and a max of 0.1 stays. Securities missing from getCtvTitoliInPtfInEssere are left alone.
	 */
	protected void updateVincoli(Richiesta51 richiesta51, String codiceTitolo, boolean inS, double[] valori) {
		if(!inS){
			Double ctv = richiesta51.getCtvTitoliInPtfInEssere().get(codiceTitolo);
			if(ctv!=null){
				double p = ctv/richiesta51.getParametriPicking().getImportoInvestibile();
				valori[1]= Math.min(p,valori[1]); // aggiorno il vincolo max con il peso originale
				// The array is changed in place, then stored again under the same key.
				richiesta51.getMvPtfO().put(codiceTitolo, valori);
				logger.debug("aggiornato vincolo su titolo "+codiceTitolo+" settato massimo="+valori[1]);
			}
		}
	}
						
	/**
	 * Professional clients pass outright. Otherwise RCONCCOMPL_18 runs first on the test portfolio
	 * with the fictitious position, then on the current portfolio with no movements. Only when
	 * both fail is the first failing complexity class recorded for the filter. The flag is set on
	 * every path.
	 */
	public boolean isInSogliaConcComplessi(Richiesta51 richiesta51){
		// The client type is prefixed with "0" before classification.
		String tipoCliente = "0"+richiesta51.getParametriMifid().getTipologiaCliente();
		if(RichiestaSuitability.isClienteProfessionale(tipoCliente)){
			richiesta51.setInSogliaConcComplessi(true);
			return true;
		}
		ControlloSuitabilityI controllo = ControlloSuitabilityFactory.getInstance().getControllo("RCONCCOMPL_18");
		
		RichiestaSuitability richiestaConPtfMantengoConFittizio = creaRichiestaSuitabilityDaPtf(richiesta51,determinaPtfTestConFittizio(richiesta51));
		RisultatoControlloCompleto risultatoMantengo = controllo.eseguiCheck(richiestaConPtfMantengoConFittizio);
		// An overall result code of 0 means the check passed.
		boolean ptfTestAdeguato = risultatoMantengo.getRisultatoComplessivo().getEsito()==0;
		
		if(logger.isDebugEnabled()){
			logger.debug("Check migliorativa ptfMantengoConFittizio: ");
			for(Saldo s:richiestaConPtfMantengoConFittizio.getPtf().getSaldi()){
				SaldoSuitability ss = (SaldoSuitability)s;
				logger.debug(ss.getCodiceCompleto()+": ctv="+ss.getCtv()+", qta="+ss.getQuantita()+", vr="+ss.getValoreRichiesta()+", vesp="+ss.getValoreEsp()+", vpv="+ss.getValorePv());
			}
			logger.debug("Adeguato per concentrazione complessi: "+ptfTestAdeguato);
		}
		
		if(ptfTestAdeguato){
			richiesta51.setInSogliaConcComplessi(true);
			return true;
		}
		
		// Slots 0 and 2 hold the current portfolio and slot 1 a null delta from
		// determinaDeltaNullo, so the check sees the portfolio with no trades.
		PtfIsr[] richiestaOrig = new PtfIsr[3]; // provo ancora con il portafoglio originale senza movimentazioni
		richiestaOrig[0]=richiesta51.getPtfInEssere();
		richiestaOrig[1]=determinaDeltaNullo(richiesta51);
		richiestaOrig[2]=richiesta51.getPtfInEssere();
		RichiestaSuitability richiestaConPtfOld = creaRichiestaSuitabilityDaPtf(richiesta51,richiestaOrig);
		RisultatoControlloCompleto risultatoOrig = controllo.eseguiCheck(richiestaConPtfOld);
		boolean ptfOldAdeguato = risultatoOrig.getRisultatoComplessivo().getEsito()==0;
		
		if(logger.isDebugEnabled()){
			logger.debug("Check migliorativa ptfOld senza movimentazioni: ");
			for(Saldo s:richiestaConPtfOld.getPtf().getSaldi()){
				SaldoSuitability ss = (SaldoSuitability)s;
				logger.debug(ss.getCodiceCompleto()+": ctv="+ss.getCtv()+", qta="+ss.getQuantita()+", vr="+ss.getValoreRichiesta()+", vesp="+ss.getValoreEsp()+", vpv="+ss.getValorePv());
			}
			logger.debug("Adeguato per concentrazione complessi: "+ptfOldAdeguato);
		}
		
		if(ptfOldAdeguato){
			richiesta51.setInSogliaConcComplessi(true);
			return true;
		}
		// The failing class comes from the current-portfolio check, read as a String and parsed; a
		// missing or non-numeric value throws.
		richiesta51.setPrimaComplessitaFallitaConcCompl(Integer.parseInt((String) risultatoOrig.getRisultatoComplessivo().getExtraInfoTitolo().get("PRIMA_CLASSE_FALLITA")));
		logger.debug("prima classe complessita fallita: "+richiesta51.getPrimaComplessitaFallitaConcCompl());
		richiesta51.setInSogliaConcComplessi(false);
		return false;
	}
	
	/**
	 * Runs the TMDMIGL_18 check on the test portfolio with the fictitious position. Unlike RC and
	 * RM, it records both the first failing bucket and the flag on every call.
	 */
	@Override
	public boolean isInSogliaLiq(Richiesta51 richiesta51){
		ControlloSuitabilityI controllo = ControlloSuitabilityFactory.getInstance().getControllo("TMDMIGL_18");
		ParametriControlloI tmdMigliorativa18 = null;
		// Bank-specific parameters are found by a case-insensitive code match; the first match
		// wins.
		for(ParametriControlloI parametro:GestoreSuitability.getInstance().getParametriControlliOrdinati(richiesta51.getParametriMifid().getCodiceBanca()))
			if("TMDMIGL_18".equalsIgnoreCase(parametro.getCodice())){
				tmdMigliorativa18 = parametro;
				break;
			}
		// i parametri vengono impostati solo se trovati per la banca
		if(tmdMigliorativa18!=null)
			controllo.setParametriControllo(tmdMigliorativa18);
		RichiestaSuitability richiestaPtfTest = creaRichiestaSuitabilityDaPtf(richiesta51, determinaPtfTestConFittizio(richiesta51));
		RisultatoControlloCompleto risultato = controllo.eseguiCheck(richiestaPtfTest);
		// The bucket is stored as the string from the result's extra info and may be null, which
		// the liquidity filter treats as 2.
		richiesta51.setPrimoBucketFallitoLiq((String)risultato.getRisultatoComplessivo().getExtraInfoTitolo().get("primoBucketFallito"));
		richiesta51.setInSogliaLiq(risultato.getRisultatoComplessivo().getEsito()==0);
		return richiesta51.isInSogliaLiq();
	}
	
	/**
	 * Builds a Richiesta31 over the test portfolio without the fictitious position, topped up with
	 * the risk-free security up to the investable amount. A delta portfolio with zero-valued
	 * balances for the same codes goes with it.
	 */
	protected RichiestaSuitability determinaRichiestaTestRischioLiquidita(Richiesta51 richiesta51) {
		PtfIsr ptfTest = determinaPtfTest(richiesta51);
		
		PtfIsr ptfTestLiq = new PtfIsr();
		// The same balance objects from the test portfolio are added, not copies.
		for(Iterator i=ptfTest.getSaldi().iterator();i.hasNext();){
			SaldoSuitability saldo = (SaldoSuitability)i.next();
			ptfTestLiq.add(saldo);
		}
		// si riempie con il fittizio
		double sum = 0;
		
		PtfIsr ptfDelta = new PtfIsr();
		for(Iterator i=ptfTest.getSaldi().iterator();i.hasNext();){
			SaldoSuitability saldo = (SaldoSuitability)i.next();
			SaldoSuitability saldoDelta = new SaldoSuitability();
			saldoDelta.setCodice(saldo.getCodiceCompleto());
			saldoDelta.setCtv(0d);
			saldoDelta.setValoreRichiesta(0d);
			saldoDelta.setQuantita(0d);
			// Each zero delta balance is resolved with trovaTitolo like a real one, so measures
			// can be computed on it.
			saldoDelta.trovaTitolo();
			ptfDelta.add(saldoDelta);
			sum += saldo.getCtv();
		}
		
		// With 100000 to invest and 80000 already held, a 20000 risk-free balance is added; if
		// holdings exceed the amount, nothing is added.
		double ctv = Math.max(richiesta51.getParametriPicking().getImportoInvestibile() - sum,0);
		if(ctv>0){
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
		
		// Risk, ISR and statistics are computed on both portfolios before they are attached to the
		// request.
		ptfTestLiq.calcolaTutteMisureRischio(richiesta51.getParametriCalcolo());
		ptfTestLiq.calcolaTutteMisureIsr(richiesta51.getParametriCalcolo(),GestoreIsr.getInstance().getTipologiaRaggruppamentoDefault());
		ptfTestLiq.calcolaStatistiche();
		ptfDelta.calcolaTutteMisureRischio(richiesta51.getParametriCalcolo());
		ptfDelta.calcolaTutteMisureIsr(richiesta51.getParametriCalcolo(),GestoreIsr.getInstance().getTipologiaRaggruppamentoDefault());
		ptfDelta.calcolaStatistiche();
		RichiestaSuitability richiesta = new Richiesta31(); 
		richiesta.setPtf(ptfTestLiq);
		// The topped-up portfolio serves as both the current and the original portfolio of the
		// request.
		richiesta.setPtfOriginale(ptfTestLiq);
		richiesta.setPtfDelta(ptfDelta);
		richiesta.setParametriMifid(richiesta51.getParametriMifid());
		return richiesta;
	}
	@Override
	public List<? extends TitoloType> riduciDominioPerRischioLiquidita(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
		return null;
	}
	

}
