/*
 * Decides whether a request's kept-plus-new test portfolio stays within credit-risk, market-risk,
 * complex-product-concentration, liquidity-horizon and needs thresholds, and narrows the list of
 * candidate securities to match. Each riduciDominio method first runs its isInSoglia check, which
 * records the outcome on the Richiesta51; the concentration and liquidity checks also store the
 * first failing class or bucket, which the matching riduciDominio method then reads. Candidates
 * found in the getMvPtfO map are kept, but when they fail the check their upper bound is capped
 * through updateVincoli. Candidates not in that map are kept only if the portfolio or the security
 * passes, and are otherwise dropped. The last two public methods handle needs areas and remove
 * funds that share an ISIN with a candidate policy.
 */
package it.eltavan.ppe.gestori;

import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.ppe.gestori.model.GestoreMigliorativeAbstract;
import it.eltavan.utility.NullLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.isr.model.SaldoIsr;
import eltavan.riskEngine.isr.supplier.GestoreIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.model.Vincolo;
import eltavan.riskEngine.ppe.supplier.SupplierPPE;
import eltavan.riskEngine.rischio.Titolo;
import eltavan.riskEngine.rischio.supplier.GestoreRischio;
import eltavan.riskEngine.suitabilityEngine.model.Richiesta31;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControlloCompleto;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriControlloI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo21;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.check.impl.CheckGestione12;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.ControlloSuitabilityFactory;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.ControlloSuitabilityI;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloRischioCredito21;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloRischioMercato21;
import eltavan.riskEngine.var.dataObject.Misure;
import eltavan.riskEngine.var.dataObject.Saldo;

public class GestoreMigliorative21  extends GestoreMigliorativeAbstract 
{

	private static final Logger logger = Logger.getLogger(GestoreMigliorative21.class);
	/**
	 * Returns false when the original investable amount is not positive. Otherwise it turns the
	 * first test portfolio from determinaPtfTestConFittizio into its credit-risk form and compares
	 * its el1y_perc with the tolerance-reduced threshold. Only the true outcomes set the
	 * in-threshold flag on the request; the false path leaves that flag as it was.
	 */
	@Override
	public boolean isInSogliaRC(Richiesta51 richiesta51) 
	{
		double ii = richiesta51.getImportoInvestibileOriginale();
		ControlloRischioCredito21 cr=new ControlloRischioCredito21();
		if(ii<=0)
			return false;
		PtfIsr ptfTest = cr.determinaPtfRC(determinaPtfTestConFittizio(richiesta51)[0]);
		double ctvTest=GestorePortafogliSE.getCtvPtf(ptfTest);
		// se il ptf di test e' nullo, c'e disinvestimento totale, quindi e' migliorativo
		if(ctvTest<=0)
		{
			logger.debug("RC in soglia");
			richiesta51.setInSogliaRC(true);
			return true;
		}
		
		// Risk measures must be computed before processaPtf and before getMisureIsrAggregazione is
		// read on the next lines.
		ptfTest.calcolaMisureRischio(richiesta51.getParametriCalcolo());
		((SupplierPPE)richiesta51.getSupplier()).processaPtf(ptfTest, richiesta51.getParametriCalcolo(), richiesta51.getTipologiaRaggruppamento());
		double rc = ptfTest.getMisureIsrAggregazione().getEl1y_perc();

		// The threshold is read as a percentage and reduced by the improvement tolerance: with a
		// threshold of 2 and TOLL_MIGL_RC of 0.1, s = 2/100*0.9 = 0.018.
		double s=cr.getSogliaRC(richiesta51)/100*(1-PPEVariablesI.TOLL_MIGL_RC.doubleValue());
		
		logger.debug("soglia RC penalizzata (el): "+s);
		logger.debug("RC ptr mantengo: "+rc);

		// viene fatto il controllo penalizzato a questo punto
		if(rc<=s)
		{
			richiesta51.setInSogliaRC(true);
			logger.debug("RC in soglia");
			return true;
		}
		
		logger.debug("RC in migl");
		
		return false;
	}

	/**
	 * Runs isInSogliaRC first. Each security is then compared on its own with the threshold
	 * divided by 100, with no tolerance reduction and using <=. A security counts as covered only
	 * when ISR measures can be computed for it.
	 */
	@Override
	public List<? extends TitoloType> riduciDominioPerRC(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) 
	{
		boolean ptfInSoglia = isInSogliaRC(richiesta51);
		List<TitoloPPE> nuovaListaTitoli = new ArrayList<TitoloPPE>();
		double s = new ControlloRischioCredito21().getSogliaRC(richiesta51)/100;
		Iterator iterator = listaTitoli.iterator();
		while (iterator.hasNext()) 
		{
			TitoloPPE titoloPPE = (TitoloPPE) iterator.next();
			String codiceTitolo = titoloPPE.getCodice();
			boolean inS = false;
			boolean coperto = false;
			SaldoIsr saldo = new SaldoIsr();
			saldo.setTitoloIsr(GestoreIsr.getInstance().getTitoloIsr(titoloPPE.getCodiceIsin()));
			// A unit exposure lets el1y_perc describe the security by itself rather than a
			// position size.
			saldo.setValoreEsp(1d);
			saldo.calcolaMisureIsr(richiesta51.getParametriCalcolo());
			if(saldo.getMisureIsrSaldo()!=null)
			{
				coperto = true;
				double rc = saldo.getMisureIsrSaldo().getEl1y_perc();
				inS = rc <= s;
			}
			
			double[] valori = richiesta51.getMvPtfO().get(codiceTitolo);
			if(valori!=null)
			{
				// Held securities are always kept; the cap through updateVincoli applies when the
				// security is uncovered, or when neither it nor the portfolio is in threshold.
				if((ptfInSoglia||inS) && coperto)
					nuovaListaTitoli.add(titoloPPE);
				else
				{
					updateVincoli(richiesta51, codiceTitolo, inS, valori);
					nuovaListaTitoli.add(titoloPPE);
				}
			}
			else
			{
				// Coverage is not required here, so an uncovered new security still passes
				// whenever the whole portfolio is in threshold.
				if(ptfInSoglia||inS)
					nuovaListaTitoli.add(titoloPPE);
				else
				{
					if(logger.isDebugEnabled())
					{
						logger.debug("Escluso titolo "+codiceTitolo+" per rc");
					}
				}
			}
		}
		return nuovaListaTitoli;
	}	
	
	/**
	 * Works like isInSogliaRC but on the raw test portfolio. It compares varp with the market-risk
	 * threshold reduced by TOLL_MIGL_RM, with no division by 100. For example, a threshold of 10
	 * and a tolerance of 0.05 give s = 9.5.
	 */
	@Override
	public boolean isInSogliaRM(Richiesta51 richiesta51) 
	{
		double ii = richiesta51.getImportoInvestibileOriginale();
		if(ii<=0)
			return false;
		PtfIsr ptfTest = determinaPtfTestConFittizio(richiesta51)[0];
		// se la somma delle CTV sul test e' nullo, c'e disinvestimento totale, quindi e' migliorativo
		double ctvTest=GestorePortafogliSE.getCtvPtf(ptfTest);
		if(ctvTest<=0)
		{
			logger.debug("RM in soglia");
			richiesta51.setInSogliaRM(true);
			return true;
		}
		ptfTest.calcolaMisureRischio(richiesta51.getParametriCalcolo());
		// Marginal contributions are computed against the current portfolio, and their percentages
		// are derived from that total, before varp is read.
		double totMCVar = ptfTest.calcolaTuttiMarginal(richiesta51.getParametriCalcolo(),richiesta51.getPtfInEssere());
		ptfTest.calcolaTuttiMarginalPerc(totMCVar,ptfTest);

		double varP = ptfTest.getMisure().getVarp();
		double s = new ControlloRischioMercato21().getSogliaRischioMercato(richiesta51)*(1-PPEVariablesI.TOLL_MIGL_RM.doubleValue());
        
		logger.debug("soglia RM penalizzata: "+s);
		logger.debug("var ptr mantengo: "+varP);

		if(varP<=s)
		{
			richiesta51.setInSogliaRM(true);
			logger.debug("RM in soglia");
			return true;
		}
		logger.debug("RM migl");
		
		return false;
	}

	/**
	 * Runs isInSogliaRM first. Each security's own varp is then checked against the sogliaVar of
	 * the tolerance profile for the bank and risk code, with no tolerance reduction. This check
	 * uses a strict < where the credit-risk version uses <=.
	 */
	@Override
	public List<? extends TitoloType> riduciDominioPerRM(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
		boolean ptfInSoglia = isInSogliaRM(richiesta51);
		List<TitoloPPE> nuovaListaTitoli = new ArrayList<TitoloPPE>();
		// cerco l'ultima classe VaR per cliente
		double s = GestoreSuitability.getInstance().getParametri(richiesta51.getParametriMifid().getCodiceBanca()).getProfiloTolleranza(richiesta51.getParametriMifid().getRischio()).getSogliaVar();
		
		Iterator iterator = listaTitoli.iterator();
		while (iterator.hasNext()) 
		{
			TitoloPPE titoloPPE = (TitoloPPE) iterator.next();
			String codiceTitolo = titoloPPE.getCodice();
			boolean inS = false;
			boolean coperto = false;
			// A security unknown to GestoreRischio, or one without measures, stays uncovered and
			// not in threshold.
			Titolo titolo = GestoreRischio.getInstance().getTitolo(titoloPPE.getCodiceIsin());
			if(titolo!=null)
			{
				titolo.calcolaTutteMisureRischio(richiesta51.getParametriCalcolo());
				Misure misure = titolo.getMisure();
				if(misure!=null)
				{
					coperto = true;
					double rm = misure.getVarp();
					inS = rm<s;
				}
			}
			
			double[] valori = richiesta51.getMvPtfO().get(codiceTitolo);
			if(valori!=null)
			{
				if((ptfInSoglia||inS) && coperto)
					nuovaListaTitoli.add(titoloPPE);
				else
				{	
					updateVincoli(richiesta51, codiceTitolo, inS, valori);
					nuovaListaTitoli.add(titoloPPE);
				}
			}
			else
			{
				if(ptfInSoglia||inS)
					nuovaListaTitoli.add(titoloPPE);
				else
				{
					if(logger.isDebugEnabled())
					{
						logger.debug("Escluso titolo "+codiceTitolo+" per rm");
					}
				}
			}
		}
		return nuovaListaTitoli;
	}	
	

	/**
	 * When the portfolio passes, the input list itself is returned unchanged. Otherwise a security
	 * passes only if its complexity class is below the first failing class that
	 * isInSogliaConcComplessi stored. For example, with a first failed class of 3, classes 1 and 2
	 * pass.
	 */
	@Override
    public List<? extends TitoloType> riduciDominioPerConcentrazioneComplessa(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) 
	{
		if(isInSogliaConcComplessi(richiesta51))
			return listaTitoli;
		
		List<TitoloPPE> nuovaListaTitoli = new ArrayList<TitoloPPE>();
		
		int primaComplFallita = richiesta51.getPrimaComplessitaFallitaConcCompl();

		Iterator iterator = listaTitoli.iterator();
		while (iterator.hasNext()) 
		{
			TitoloPPE titoloPPE = (TitoloPPE) iterator.next();
			String codiceTitolo = titoloPPE.getCodice();
			SaldoSuitability ss = new SaldoSuitability();
			ss.setCodice(codiceTitolo);
			boolean inS = false;
			ParametriCatalogo21 pc = (ParametriCatalogo21) GestoreSuitability.recuperaCodiceCatalogo21(ss, true);
			// A security with no catalog parameters is skipped entirely, even if it is already
			// held, so it is missing from the result.
			if(pc==null)
				continue;
			// A non-numeric complexity value makes Integer.parseInt throw NumberFormatException.
			int compl = Integer.parseInt(pc.getComplessita());
			if(compl<primaComplFallita)
				inS = true;
			
			double[] valori = richiesta51.getMvPtfO().get(codiceTitolo);
			if(valori!=null)
			{
				updateVincoli(richiesta51, codiceTitolo, inS, valori);
				nuovaListaTitoli.add(titoloPPE);
			}
			else
			{
				if(inS)
					nuovaListaTitoli.add(titoloPPE);
				else
				{
					if(logger.isDebugEnabled())
					{
						logger.debug("Escluso titolo "+codiceTitolo+" per concentrazione complessi");
					}
				}
					
				
			}
		}
		
		return nuovaListaTitoli;
	}		
	
	/**
	 * When the liquidity check passes, the input list is returned as it is. Otherwise a security
	 * passes when its horizon index plus one is below the first failing bucket. For example, with
	 * bucket 3, indices 0 and 1 pass and index 2 does not.
	 */
	@Override
	public List<? extends TitoloType> riduciDominioPerLiq(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) 
	{
		if(isInSogliaLiq(richiesta51))
			return listaTitoli;

		List<TitoloPPE> nuovaListaTitoli = new ArrayList<TitoloPPE>();

		//  per utilizzo in migl
		String primoBucketFallitoLiq = richiesta51.getPrimoBucketFallitoLiq(); 
		// Defaults to bucket 2 when no bucket was stored or it fails to parse, and parsed values
		// are raised to at least 2, so index 0 can still pass.
		int primoBucketFallitoLiqInt = 2;
		if(primoBucketFallitoLiq!=null)
			try 
			{
				primoBucketFallitoLiqInt = Math.max(2,Integer.parseInt(primoBucketFallitoLiq));
			} 
			catch (NumberFormatException e) 
			{
				NullLogger.getLogger("").debug(e);
			}		

		Iterator iterator = listaTitoli.iterator();
		while (iterator.hasNext()) 
		{
			TitoloPPE titoloPPE = (TitoloPPE) iterator.next();
			String codiceTitolo = titoloPPE.getCodice();
			boolean inS = false;
			int iot = titoloPPE.getIndiceOrizzonteTemporale();

			if(iot+1 < primoBucketFallitoLiqInt)
				inS = true;
			
			double[] valori = richiesta51.getMvPtfO().get(codiceTitolo);
			if(valori!=null)
			{
				updateVincoli(richiesta51, codiceTitolo, inS, valori);
				nuovaListaTitoli.add(titoloPPE);
			}
			else
			{
				if(inS)
					nuovaListaTitoli.add(titoloPPE);
				else
				{
					if(logger.isDebugEnabled())
					{
						logger.debug("Escluso titolo "+codiceTitolo+" per tmd");
					}
				}
					
				
			}
		}
		
		return nuovaListaTitoli;
	}


	/**
	 * Caps the upper bound valori[1] at the share the security already holds in the current
	 * portfolio, and only when it failed the check and has a counter-value there. For example, a
	 * ctv of 20000 against an investable 100000 gives 0.2, so a bound of 0.5 becomes 0.2. The
	 * array is changed in place and then put back into the map.
	 */
	protected void updateVincoli (Richiesta51 richiesta51, String codiceTitolo, boolean inS, double[] valori)
	{
		if(!inS)
		{
			Double ctv = richiesta51.getCtvTitoliInPtfInEssere().get(codiceTitolo);
			if(ctv!=null)
			{
				double p = ctv/richiesta51.getImportoInvestibileOriginale();
				valori[1]=Math.min(p, valori[1]);
				richiesta51.getMvPtfO().put(codiceTitolo, valori);
				logger.debug("aggiornato vincolo su titolo "+codiceTitolo+" settato massimo="+valori[1]);
			}
		}
	}

	/**
	 * Professional management passes at once. Otherwise RCONCCOMPL_21 runs first on the test
	 * portfolio with the fictitious security. If that fails, it runs on the current portfolio with
	 * no movements, and either run passing with esito 0 is enough. Only when both fail does it
	 * store the first failing complexity class for riduciDominioPerConcentrazioneComplessa.
	 */
	public boolean isInSogliaConcComplessi(Richiesta51 richiesta51) 
	{
		// le gestioni professionali non sono soggette al controllo
		if(new CheckGestione12().isGestioneProfessionale(richiesta51))
		{
			richiesta51.setInSogliaConcComplessi(true);
			return true;
		}
			
		ControlloSuitabilityI controllo = ControlloSuitabilityFactory.getInstance().getControllo("RCONCCOMPL_21");
		
		RichiestaSuitability richiestaConPtfMantengoConFittizio = creaRichiestaSuitabilityDaPtf(richiesta51, determinaPtfTestConFittizio(richiesta51));
		RisultatoControlloCompleto risultatoMantengo = controllo.eseguiCheck(richiestaConPtfMantengoConFittizio);
		boolean ptfTestAdeguato = risultatoMantengo.getRisultatoComplessivo().getEsito() == 0;
		if(logger.isDebugEnabled())
		{
			logger.debug("Check migliorativa ptfMantengoConFittizio: ");
			for(Saldo s: richiestaConPtfMantengoConFittizio.getPtf().getSaldi())
				logger.debug(((SaldoSuitability)s).getCodiceCompleto()+": ctv="+((SaldoSuitability)s).getCtv()+", qta="+((SaldoSuitability)s).getQuantita()+", vr="+((SaldoSuitability)s).getValoreRichiesta()+", vesp="+((SaldoSuitability)s).getValoreEsp()+", vpv="+((SaldoSuitability)s).getValorePv());
			logger.debug("Adeguato per concentrazione complessi: " + ptfTestAdeguato);
		}
		
		if (ptfTestAdeguato) 
		{
			richiesta51.setInSogliaConcComplessi(true);
			return true;
		}
		
		// Built in the array form that creaRichiestaSuitabilityDaPtf takes: the current portfolio
		// goes in positions 0 and 2, and the null delta from determinaDeltaNullo goes in position
		// 1.
		PtfIsr[] ptfOriginali = new PtfIsr[3];
		ptfOriginali[0] = richiesta51.getPtfInEssere();
		ptfOriginali[1] = determinaDeltaNullo(richiesta51);
		ptfOriginali[2] = richiesta51.getPtfInEssere();
		RichiestaSuitability richiestaConPtfOld = creaRichiestaSuitabilityDaPtf(richiesta51, ptfOriginali);
		RisultatoControlloCompleto risultatoOrig = controllo.eseguiCheck(richiestaConPtfOld);
		boolean ptfOldAdeguato = risultatoOrig.getRisultatoComplessivo().getEsito() == 0;
		
		if (logger.isDebugEnabled()) 
		{
			logger.debug("Check migliorativa ptfOld senza movimentazioni: ");
			for(Saldo s: richiestaConPtfOld.getPtf().getSaldi())
				logger.debug(((SaldoSuitability)s).getCodiceCompleto()+": ctv="+((SaldoSuitability)s).getCtv()+", qta="+((SaldoSuitability)s).getQuantita()+", vr="+((SaldoSuitability)s).getValoreRichiesta()+", vesp="+((SaldoSuitability)s).getValoreEsp()+", vpv="+((SaldoSuitability)s).getValorePv());
			logger.debug("Adeguato per concentrazione complessi: " + ptfOldAdeguato);
		}

		if (ptfOldAdeguato)
		{
			richiesta51.setInSogliaConcComplessi(true);
			return true;
		}
		// Expects a String under PRIMA_CLASSE_FALLITA in the generic data map. If the key is
		// missing or the value is not numeric, parseInt throws NumberFormatException.
		richiesta51.setPrimaComplessitaFallitaConcCompl(Integer.parseInt((String)((Map)risultatoOrig.getGenericData()).get("PRIMA_CLASSE_FALLITA")));
		logger.debug("prima classe complessita fallita: "+richiesta51.getPrimaComplessitaFallitaConcCompl());
		richiesta51.setInSogliaConcComplessi(false);
		return false;
	}
	
	/**
	 * Loads TMDMIGL_21 and gives it the bank's matching parameter set, compared
	 * case-insensitively. If none matches, the control runs with whatever parameters it already
	 * holds. It also stores primoBucketFallito, which may be null, for riduciDominioPerLiq, along
	 * with the flag.
	 */
	@Override
	public boolean isInSogliaLiq(Richiesta51 richiesta51) 
	{
		
		ControlloSuitabilityI controllo = ControlloSuitabilityFactory.getInstance().getControllo("TMDMIGL_21");
		List<ParametriControlloI> listaParametriControlli = GestoreSuitability.getInstance().getParametriControlliOrdinati(richiesta51.getParametriMifid().getCodiceBanca());
		for(ParametriControlloI parametro : listaParametriControlli)
			if ("TMDMIGL_21".equalsIgnoreCase(parametro.getCodice())) 
			{
				controllo.setParametriControllo(parametro);
				break;
			}
		RisultatoControlloCompleto risultato = controllo.eseguiCheck(creaRichiestaSuitabilityDaPtf(richiesta51, determinaPtfTestConFittizio(richiesta51)));
		richiesta51.setPrimoBucketFallitoLiq((String)risultato.getRisultatoComplessivo().getExtraInfoTitolo().get("primoBucketFallito"));
		richiesta51.setInSogliaLiq (risultato.getRisultatoComplessivo().getEsito()== 0);
		return richiesta51.isInSogliaLiq();
	}
	
	/**
	 * Builds a liquidity test request from the test portfolio. Its balances are added to a new
	 * PtfIsr, each one matched by a zero-valued delta balance. Any investable amount left
	 * uncovered goes into the risk-free ISIN; for example, 100000 investable with 80000 in
	 * balances adds 20000.
	 */
	protected RichiestaSuitability determinaRichiestaTestRischioLiquidita(Richiesta51  richiesta51)
	{
		PtfIsr ptfTest = determinaPtfTest(richiesta51);
		
		PtfIsr ptfTestLiq = new PtfIsr();
		Iterator iterator = ptfTest.getSaldi().iterator();
		while (iterator.hasNext())
			ptfTestLiq.add((SaldoSuitability) iterator.next());
		
		double sum=0.0;
	    PtfIsr ptfDelta = new PtfIsr();
	    iterator = ptfTest.getSaldi().iterator();
	    while (iterator.hasNext())
	    {
	    	SaldoSuitability saldo = (SaldoSuitability) iterator.next();
	    	SaldoSuitability saldoDelta = new SaldoSuitability();
	    	saldoDelta.setCodice(saldo.getCodiceCompleto());
	    	saldoDelta.setCtv(0);
	    	saldoDelta.setValoreRichiesta(0);
	    	saldoDelta.setQuantita(0);
	    	saldoDelta.trovaTitolo();
	    	ptfDelta.add(saldoDelta);
	    	sum+=saldo.getCtv();
	    }
	    // Clamped at zero, so a test portfolio worth more than the investable amount adds no
	    // risk-free balance.
	    double ctv = Math.max (richiesta51.getImportoInvestibileOriginale()-sum, 0);
        if(ctv>0)
        {
        	String codiceTitoloTest = PPEVariablesI.ISIN_RISK_FREE.getValue();
        	SaldoSuitability saldo = new SaldoSuitability();
           	saldo.setCodice(codiceTitoloTest);
           	saldo.setCtv(ctv);
           	saldo.setValoreRichiesta(ctv);
           	saldo.setQuantita(0);
           	saldo.trovaTitolo();
        	ptfTestLiq.add(saldo);
        	
        	SaldoSuitability saldoDelta = new SaldoSuitability();
        	saldoDelta.setCodice(codiceTitoloTest);
        	saldoDelta.setCtv(0);
        	saldoDelta.setValoreRichiesta(0);
        	saldoDelta.setQuantita(0);
        	saldoDelta.trovaTitolo();
        	ptfDelta.add(saldoDelta);
        }
	    
        
		// Risk, ISR with the default grouping, and statistics are computed on both portfolios
		// before the request is built.
		ptfTestLiq.calcolaTutteMisureRischio(richiesta51.getParametriCalcolo());
		
		ptfTestLiq.calcolaTutteMisureIsr(richiesta51.getParametriCalcolo(),GestoreIsr.getInstance().getTipologiaRaggruppamentoDefault());
		ptfTestLiq.calcolaStatistiche();

		
		ptfDelta.calcolaTutteMisureRischio(richiesta51.getParametriCalcolo());
		ptfDelta.calcolaTutteMisureIsr(richiesta51.getParametriCalcolo(),GestoreIsr.getInstance().getTipologiaRaggruppamentoDefault());
		ptfDelta.calcolaStatistiche();
		
		RichiestaSuitability richiesta = new Richiesta31();
		richiesta.setPtf(ptfTestLiq);
		// The same test portfolio serves as both the current and the original portfolio of the
		// request.
		richiesta.setPtfOriginale(ptfTestLiq);
		richiesta.setPtfDelta(ptfDelta);
		richiesta.setParametriMifid(richiesta51.getParametriMifid());
		
		return richiesta;
	}

	@Override
	public List<? extends TitoloType> riduciDominioPerRischioLiquidita(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) 
	{
		return null;
	}

	/**
	 * per ogni bisogno verifica il CTV di tutti i vecchi investimenti e il CTV minimo da raggiungere
	 * se nella migl i vecchi sono infreriori al minimo, e i nuovi non lo fanno raggiungre, il bisogno non e' in soglia
	 */
	public boolean[] isInSogliaBisogni(Richiesta51 richiesta51)
	{
		// Slot i holds need code i+1. All four start in threshold, and adherence types AD and M
		// return them untouched.
		boolean[] inSoglia = new boolean[4];
		for(int i=0;i<4;i++)
			inSoglia[i]=true;
		
		if("AD".equals(richiesta51.getTipoAderenza())||"M".equals(richiesta51.getTipoAderenza()))
			return inSoglia;
		
		List<Vincolo> vincoliBisogni = GestorePortafogliBisogno21.estraiVincoliBisogni(richiesta51.getVincoli());
		double ii = richiesta51.getImportoInvestibileOriginale();
		for(Vincolo v: vincoliBisogni)
		{
			Integer codiceVincoloBisogno = GestorePortafogliBisogno21.estraiCodiceBisogno(v);
			if(codiceVincoloBisogno==null)
				continue;
			
			// Counter-value that the summed current portfolio already holds in this need's area.
			double ctvMantengoInPerimetroBisogno = GestorePortafogliBisogno21.calcolaCtvPortafoglioBisogni(richiesta51.getPtfInEssereSomma(), codiceVincoloBisogno,true);
			double min = v.getMin();
			double max = v.getMax();
			// PERC bounds are fractions of the investable amount: with 50000 investable, min 0.3
			// and max 0.6 become 15000 and 30000.
			if("PERC".equals(v.getUnita()))
			{
				min*=ii;
				max*=ii;
			}
			// Out of threshold when the kept amount already exceeds max, or when even adding the
			// whole investable amount cannot reach min. For example, 40000 kept against a max of
			// 30000 fails. A later constraint with the same code overwrites the slot, and a code
			// outside 1 to 4 throws ArrayIndexOutOfBoundsException.
			if(ctvMantengoInPerimetroBisogno >max || ctvMantengoInPerimetroBisogno+ii<min)
			{
				logger.debug("Bisogno "+codiceVincoloBisogno+ " fuori soglia, ctvMantengoInPerimetroBisogno: "+ctvMantengoInPerimetroBisogno+" max: "+max+", min: "+min);
				inSoglia[codiceVincoloBisogno-1]=false;
			}
			else
			{
				logger.debug("Bisogno "+codiceVincoloBisogno+ " in soglia, ctvMantengoInPerimetroBisogno: "+ctvMantengoInPerimetroBisogno+" max: "+max+", min: "+min);
				inSoglia[codiceVincoloBisogno-1]=true;
			}
		}
		
		return inSoglia;
	}
	
	/**
	 * elimina i titoli in aree bisogni con ctv gia' sufficienti a soddisfare vincoli sul bisogno
 	 */
	public List<? extends TitoloType> riduciDominioPerVincoliBisogni(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) 
	{
		// A security with no product parameters gets need code -1 and counts as out of threshold.
		// If it is held, its bound is still capped; otherwise it is dropped.
		boolean[] inSogliaBisogni = isInSogliaBisogni(richiesta51);
		
		List<TitoloPPE> nuovaListaTitoli = new ArrayList<TitoloPPE>();

		Iterator iterator = listaTitoli.iterator();
		while (iterator.hasNext()) 
		{
			TitoloPPE titoloPPE = (TitoloPPE) iterator.next();
			String codiceTitolo = titoloPPE.getCodice();
			SaldoSuitability ss = new SaldoSuitability();
			ss.setCodice(codiceTitolo);
			ParametriProdotto pp = GestorePortafogliBisogno21.recuperaParametriPPDaAggregante(ss);
			boolean bisognoTitoloInSoglia=false;
			int codiceBisognoTitolo=-1;
			if(pp!=null)
			{
				codiceBisognoTitolo = GestorePortafogliBisogno21.getCodiceBisogno(pp);
				bisognoTitoloInSoglia=inSogliaBisogni[codiceBisognoTitolo-1];
			}
			
			double[] valori = richiesta51.getMvPtfO().get(codiceTitolo);
			if(valori!=null)
			{
				updateVincoli(richiesta51, codiceTitolo, bisognoTitoloInSoglia, valori);
				nuovaListaTitoli.add(titoloPPE);
			}
			else
			{
				if(bisognoTitoloInSoglia)
					nuovaListaTitoli.add(titoloPPE);
				else
				{
					if(logger.isDebugEnabled())
					{
						logger.debug("Escluso titolo "+codiceTitolo+" per area bisogno ("+codiceBisognoTitolo+")");
					}
				}
					
				
			}
		}
		
		return nuovaListaTitoli;
	}

	/**
	 * dalla lista in migl elimina i fondi contenuti sullo stesso isin di una possibile polizza, se la polizza non e nel ptf in essere
 	 */
	public List<? extends TitoloType> eliminaFondiSuIsinPolizze(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) 
	{
		// Each candidate policy-family security that is not in the current portfolio looks up a
		// fund-family candidate with the same ISIN, and that fund is marked for removal when it is
		// not held. Removal happens after the scan because listaTitoli is still being iterated.
		List<TitoloPPE> nuovaListaTitoli = new ArrayList<TitoloPPE>();
		List<TitoloPPE> fondiDaRimuovere = new ArrayList<TitoloPPE>();
		Iterator iterator = listaTitoli.iterator();
		while (iterator.hasNext()) 
		{
			TitoloPPE titoloPPE = (TitoloPPE) iterator.next();
			nuovaListaTitoli.add(titoloPPE);
			String codiceTitolo = titoloPPE.getCodice();
			SaldoSuitability ss = new SaldoSuitability();
			ss.setCodice(codiceTitolo);
			String isin = titoloPPE.getCodiceIsin();
			ParametriCatalogo21 pc = (ParametriCatalogo21) GestoreSuitability.recuperaCodiceCatalogo21(ss, true);
			if(pc!=null && !isPresenteInPtf(richiesta51,codiceTitolo) && pc.isFamigliaPZ())
			{
				TitoloPPE fondoDaRimuovere = isPolizzaPresenteInFondo(richiesta51, listaTitoli, isin);
				if(fondoDaRimuovere!=null)
				{
					fondiDaRimuovere.add(fondoDaRimuovere);
					logger.debug("La polizza "+codiceTitolo+" rimuove il fondo "+fondoDaRimuovere.getCodice());
				}
			}
		}

		iterator = fondiDaRimuovere.iterator();
		while (iterator.hasNext()) 
		{
			TitoloPPE titoloPPE = (TitoloPPE) iterator.next();
			// remove(Object) drops only the first equal element for each marked fund.
			nuovaListaTitoli.remove(titoloPPE);			
		}
		
		return nuovaListaTitoli;
	}

	/**
	 * Linear search for an exact code match among the securities of the current portfolio.
	 */
	private boolean isPresenteInPtf(Richiesta51 richiesta51, String codiceCompleto) 
	{
		for(String codicePtfCompleto : richiesta51.getTitoliInPtfInEssere())
			if(codiceCompleto.equals(codicePtfCompleto))
				return true;
		return false;
	}

	/**
	 * Stops at the first fund-family security with the given ISIN. If that fund is held, it
	 * returns null without looking further, so a later unheld fund with the same ISIN is not
	 * returned.
	 */
	private TitoloPPE isPolizzaPresenteInFondo(Richiesta51 richiesta51,	List<? extends TitoloType> listaTitoli, String isin) 
	{
		Iterator iterator;
		iterator = listaTitoli.iterator();
		while (iterator.hasNext()) 
		{
			TitoloPPE titoloPPE = (TitoloPPE) iterator.next();
			String codiceTitolo = titoloPPE.getCodice();
			SaldoSuitability ss = new SaldoSuitability();
			ss.setCodice(codiceTitolo);
			ParametriCatalogo21 pc = (ParametriCatalogo21) GestoreSuitability.recuperaCodiceCatalogo21(ss, true);
			if(pc!=null && pc.isFamigliaFondi() && titoloPPE.getCodiceIsin().equals(isin))
			{
				if (isPresenteInPtf(richiesta51, codiceTitolo))
				{
					return null;
				}
				else
				{
					return titoloPPE;
				}
			}
		}
		return null;
	}
}
