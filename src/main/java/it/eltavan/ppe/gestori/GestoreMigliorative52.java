/*
 * Checks a picking request against three thresholds (risk concentration, market risk as VaR, and
 * liquidity), and when a check fails it narrows the candidate securities to those passing the
 * per-security form of the same test. Each riduciDominioPer method first calls its matching
 * isInSoglia method and returns the input list unchanged when the request already passes.
 * Otherwise each security found in the request's getMvPtfO map is kept and passed to updateVincoli
 * with its pass flag, while other securities are kept only if they pass. The liquidity check runs
 * control TMDMIGL_52 on a request built by determinaRichiestaTestLiq and stores the first failed
 * bucket, which riduciDominioPerLiq later reads.
 */
package it.eltavan.ppe.gestori;

import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.utility.NullLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.isr.model.SaldoIsr;
import eltavan.riskEngine.isr.supplier.GestoreIsr;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.supplier.SupplierPPE;
import eltavan.riskEngine.rischio.Titolo;
import eltavan.riskEngine.rischio.supplier.GestoreRischio;
import eltavan.riskEngine.suitabilityEngine.model.Richiesta31;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControlloCompleto;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.ControlloSuitabilityFactory;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.ControlloSuitabilityI;
import eltavan.riskEngine.var.dataObject.Misure;

public class GestoreMigliorative52 extends GestoreMigliorative9 {
	
	@Override
	public boolean isInSogliaLiq(Richiesta51 richiesta) {
		// Eseguo controllo "TMDMIGL_52"
		ControlloSuitabilityI controllo = ControlloSuitabilityFactory.getInstance().getControllo("TMDMIGL_52");
		// The control's overall result carries both the outcome and, in its extra info, the first
		// failed bucket; storing the bucket on the request is what lets riduciDominioPerLiq filter
		// by horizon afterwards.
		RisultatoControlloCompleto risultato = controllo.eseguiCheck(determinaRichiestaTestLiq(richiesta));
		richiesta.setPrimoBucketFallitoLiq((String) risultato.getRisultatoComplessivo().getExtraInfoTitolo().get("primoBucketFallito"));
		
		// An outcome of 0 means pass; any other value marks the request as out of threshold.
		richiesta.setInSogliaLiq(risultato.getRisultatoComplessivo().getEsito()==0);
		return richiesta.isInSogliaLiq();
	}
	
	@Override
	public boolean isInSogliaRC(Richiesta51 richiesta) {
		double ii = richiesta.getParametriPicking().getImportoInvestibile();
		// With no positive investable amount the check fails outright, which also keeps the
		// ctvTest/ii ratio below from dividing by zero.
		if(ii<=0){
			return false;
		}
		
		PtfIsr ptfTest = determinaPtfTest(richiesta);
		double ctvTest = GestorePortafogliSE.getCtvPtf(ptfTest);
		// An empty or zero-valued test portfolio counts as within threshold.
		if(ctvTest<=0){
			richiesta.setInSogliaRC(true);
			return true;
		}
		
		// Se il portafoglio test non è vuoto eseguo CalcolaTutteMisureRischio
		ptfTest.calcolaMisureRischio(richiesta.getParametriCalcolo());
		
		((SupplierPPE)richiesta.getSupplier()).processaPtf(ptfTest, richiesta.getParametriCalcolo(), richiesta.getTipologiaRaggruppamento());
		
		double rc = ptfTest.getMisureIsrAggregazione().getEl1y_perc_se();
		double s = GestoreSuitability.getInstance().getParametri(richiesta.getParametriPicking().getBancaRete()).getProfiloTolleranza(richiesta.getParametriMifid().getRischio()).getSogliaRC()/100d;
		// The portfolio's one-year expected loss percentage is scaled by the test value's share of
		// the investable amount; SogliaRC is a percentage, hence the /100 above. For example, rc
		// 0.06, ctvTest 50,000 and ii 100,000 give 0.03, which passes a SogliaRC of 4 (0.04).
		if(rc*(ctvTest/ii) <= s){
			richiesta.setInSogliaRC(true);
			return true;
		}else{
			return false;
		}
	}
	
	@Override
	public List<? extends TitoloType> riduciDominioPerRC(Richiesta51 richiesta, List<? extends TitoloType> listaTitoli) {
	
		if(isInSogliaRC(richiesta)){
			return listaTitoli;
		}
		
		List<TitoloPPE> nuovaListaTitoli = new ArrayList<TitoloPPE>();
		double s = GestoreSuitability.getInstance().getParametri(richiesta.getParametriPicking().getBancaRete()).getProfiloTolleranza(richiesta.getParametriMifid().getRischio()).getSogliaRC()/100d;
		for (Iterator i = listaTitoli.iterator(); i.hasNext();) {
			TitoloPPE titoloPPE = (TitoloPPE)i.next();
			String codiceTitolo = titoloPPE.getCodice();
			boolean inS = false;
			// Costruisco SaldoIsr
			SaldoIsr saldo = new SaldoIsr();
			// Each security is measured alone on a unit exposure, so its expected loss percentage
			// compares directly with the threshold; a security without measures stays out of
			// threshold.
			saldo.setTitoloIsr(GestoreIsr.getInstance().getTitoloIsr(titoloPPE.getCodiceIsin()));
			saldo.setValoreEsp(1);
			saldo.calcolaMisureIsr(richiesta.getParametriCalcolo());
			if(saldo.getMisureIsrSaldo()!=null){
				double rc = saldo.getMisureIsrSaldo().getEl1y_perc();
				inS = rc<=s;
			}
			double valori[] = richiesta.getMvPtfO().get(codiceTitolo);
			// Securities already present in getMvPtfO are kept whatever their flag, with
			// constraints adjusted through updateVincoli, so an existing holding is never dropped
			// from the domain.
			if(valori!=null){
				updateVincoli(richiesta, codiceTitolo, inS, valori);
				nuovaListaTitoli.add(titoloPPE);
			}else{
				if(inS){
					nuovaListaTitoli.add(titoloPPE);
				}
			}
		}
		
		return nuovaListaTitoli;
	}
	
	@Override
	public boolean isInSogliaRM(Richiesta51 richiesta) {
		double ii = richiesta.getParametriPicking().getImportoInvestibile();
		if(ii<=0){
			return false;
		}
		
		PtfIsr ptfTest = determinaPtfTest(richiesta);
		double ctvTest = GestorePortafogliSE.getCtvPtf(ptfTest);
		if(ctvTest<=0){
			richiesta.setInSogliaRM(true);
			return true;
		}
		// Se il portafoglio test non è vuoto eseguo CalcolaTutteMisureRischio
		ptfTest.calcolaMisureRischio(richiesta.getParametriCalcolo());
		
		// Marginal VaR contributions are computed against the request's existing portfolio, and
		// their total is then turned into percentages on the test portfolio.
		double totMCVar = ptfTest.calcolaTuttiMarginal(richiesta.getParametriCalcolo(), richiesta.getPtfInEssere());
		ptfTest.calcolaTuttiMarginalPerc(totMCVar, ptfTest);
		
		double totVarP = ptfTest.getMisure().getVarp();
		double s = GestoreSuitability.getInstance().getParametri(richiesta.getParametriPicking().getBancaRete()).getProfiloTolleranza(richiesta.getParametriMifid().getRischio()).getSogliaVarPerHP(GestoreSuitability.getInstance().getBucketPerHPPrevalente(richiesta.getParametriMifid().getHpPrevalente()));
		// The VaR is scaled by the test share capped at 1, so a test portfolio larger than the
		// investable amount is weighed at its full VaR. The threshold s is multiplied by 100 to
		// match the VaR's scale; for example, s 0.05 gives a limit of 5.
		if(totVarP*Math.min((ctvTest/ii),1d)<=s*100){
			richiesta.setInSogliaRM(true);
			return true;
		}else{
			return false;
		}
	}
	
	@Override
	public List<? extends TitoloType> riduciDominioPerRM(Richiesta51 richiesta, List<? extends TitoloType> listaTitoli) {
		
		if(isInSogliaRM(richiesta)){
			return listaTitoli;
		}
		
		List<TitoloPPE> nuovaListaTitoli = new ArrayList<TitoloPPE>();
		double s = GestoreSuitability.getInstance().getParametri(richiesta.getParametriPicking().getBancaRete()).getProfiloTolleranza(richiesta.getParametriMifid().getRischio()).getSogliaVarPerHP(GestoreSuitability.getInstance().getBucketPerHPPrevalente(richiesta.getParametriMifid().getHpPrevalente()));
		for (Iterator i = listaTitoli.iterator(); i.hasNext();) {
			TitoloPPE titoloPPE = (TitoloPPE)i.next();
			String codiceTitolo = titoloPPE.getCodice();
			
			boolean inS = false;
			// A security unknown to GestoreRischio or without measures stays out of threshold;
			// this per-security test uses a strict < while the portfolio test uses <=.
			Titolo titolo = GestoreRischio.getInstance().getTitolo(titoloPPE.getCodiceIsin());
			if(titolo!=null){
				titolo.calcolaTutteMisureRischio(richiesta.getParametriCalcolo());
				Misure misure = titolo.getMisure(); 
				if(misure!=null){
					double rm = misure.getVarp();
					inS= rm < s*100;
				}
			}
			double valori[] = richiesta.getMvPtfO().get(codiceTitolo);
			if(valori!=null){
				updateVincoli(richiesta, codiceTitolo, inS, valori);
				nuovaListaTitoli.add(titoloPPE);
			}else{
				if(inS){
					nuovaListaTitoli.add(titoloPPE);
				}
			}
		}
		
		return nuovaListaTitoli;
	}
	
	@Override
	public List<? extends TitoloType> riduciDominioPerLiq(Richiesta51 richiesta, List<? extends TitoloType> listaTitoli) {
	
		if(isInSogliaLiq(richiesta)){
			return listaTitoli;
		}
		List<TitoloPPE> nuovaListaTitoli = new ArrayList<TitoloPPE>();
		
		String primoBucketFallitoLiq = richiesta.getPrimoBucketFallitoLiq();
		// The bucket defaults to 2 and any parsed value is floored at 2, so horizon index 0 always
		// passes; an unparseable value is logged at debug and the default kept.
		int primoBucketFallitoLiqInt = 2;
		if(primoBucketFallitoLiq!=null){
			try{
				primoBucketFallitoLiqInt = Math.max(2, Integer.parseInt(primoBucketFallitoLiq));
			}catch (NumberFormatException e) {
				NullLogger.getLogger("").debug(e);
			}
		}
		
		for (Iterator i = listaTitoli.iterator(); i.hasNext();) {
			TitoloPPE titoloPPE = (TitoloPPE)i.next();
			String codiceTitolo = titoloPPE.getCodice();
			
			int iot = titoloPPE.getIndiceOrizzonteTemporale();

			// Titolo in soglia se il suo orizzonte precede il primo bucket fallito
			boolean inS = false;
			// For example, with a first failed bucket of 3, horizon indices 0 and 1 pass and index
			// 2 and above fail.
			if((iot+1)<primoBucketFallitoLiqInt){
				inS = true;
			}
			double valori[] = richiesta.getMvPtfO().get(codiceTitolo);
			if(valori!=null){
				updateVincoli(richiesta, codiceTitolo, inS, valori);
				nuovaListaTitoli.add(titoloPPE);
			}else{
				if(inS){
					nuovaListaTitoli.add(titoloPPE);
				}
			}
		}
		
		return nuovaListaTitoli;
	}
	
	
	// ############################################## LIQUIDITA' DEL PORTAFOGLIO ##################################################
	
	@Override
	protected RichiestaSuitability determinaRichiestaTestLiq(Richiesta51 richiesta){
		
		// Estraggo portafoglio test
		PtfIsr ptfTest = determinaPtfTest(richiesta);
		
		// Per verifica di liquidità uso una copia del portafoglio test
		PtfIsr ptfTestLiq = new PtfIsr();
		for (Iterator iterator = ptfTest.getSaldi().iterator(); iterator.hasNext();) {
			// The cast requires every position of the test portfolio to be a SaldoSuitability,
			// otherwise a ClassCastException is raised.
			SaldoSuitability saldo = (SaldoSuitability)iterator.next();
			ptfTestLiq.add(saldo);
		}
		
		// Calcolo portafoglio delta come portafoglio vuoto
		PtfIsr ptfDelta = new PtfIsr();
		for (Iterator iterator = ptfTest.getSaldi().iterator(); iterator.hasNext();) {
			SaldoSuitability saldo = (SaldoSuitability)iterator.next();
			SaldoSuitability saldoDelta = new SaldoSuitability();
			// The delta keeps one zero-value, zero-quantity position per test position under the
			// same full code, so the control sees no change from the original portfolio.
			saldoDelta.setCodice(saldo.getCodiceCompleto());
			saldoDelta.setCtv(0d);
			saldoDelta.setValoreRichiesta(0d);
			saldoDelta.setQuantita(0d);
			saldoDelta.trovaTitolo();
			ptfDelta.add(saldoDelta);
		}
		
		// Costruzione richiesta
		RichiestaSuitability richiesta3 = new Richiesta31();
		richiesta3.setPtf(ptfTestLiq);
		// The same portfolio serves as both current and original, consistent with the all-zero
		// delta.
		richiesta3.setPtfOriginale(ptfTestLiq);
		richiesta3.setPtfDelta(ptfDelta);
		richiesta3.setParametriMifid(richiesta.getParametriMifid());
		
		return richiesta3;
	}
	
}
