/*
 * Builds the part of the current portfolio that a type-51 picking request must keep, then runs the
 * optimiser on the request's picking session. getPtfMantengo starts from
 * Richiesta51.getPtfMantengo(orig, delta). It then fills the per-title percentage maps from
 * constraints, counts the requested operations, records each held position's share of the
 * investable amount, and adds back positions whose delta amount is NaN. detCheckInfCr loads the
 * model portfolio and, when the critical-information flag is on, keeps positions carrying a
 * positive sale value returned by a nested type-55 request. The percentage maps must be filled
 * before detOpImp and the delta loop read them.
 */
package it.eltavan.ppe.algoritmi.impl;

import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.pickingEngine.logic.PickingAssetAllocation52;
import it.eltavan.paaengine.pickingEngine.logic.PickingQuadratico;
import it.eltavan.paaengine.pickingEngine.model.PickingEngineInterface;
import it.eltavan.paaengine.pickingEngine.model.SessionePickingType;
import it.eltavan.paaengine.pickingEngine.model.TimeoutException;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestorePortafogliModelloAssetClassAbstract;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;
import it.eltavan.ppe.supplierImpl.GestoreProdottiPPE52;
import it.eltavan.ppe.supplierImpl.SupplierPPE52;
import it.eltavan.utility.NullLogger;
import it.eltavan.utility.engines.EngineDateUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.dataObject.Testata;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.ItemVincolo;
import eltavan.riskEngine.ppe.model.PortafoglioModelloPPE;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Richiesta55;
import eltavan.riskEngine.ppe.model.TitoloPosizioniCritiche;
import eltavan.riskEngine.ppe.model.Vincolo;
import eltavan.riskEngine.ppe.model.VincoloEsteso;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.utility.RiskEngineException;

public class AlgoritmoPicking52 extends AlgoritmoPicking9 {

	/**
	 * A configured value of "uryasev" (any case) selects PickingAssetAllocation52; any other value
	 * goes to PickingQuadratico as its optimisation type. A TimeoutException is logged and turned
	 * into error code "38" through the error manager. The method returns true whenever it
	 * completes.
	 */
	@Override
	public boolean eseguiPicking(Messaggio messaggio, long start) throws RiskEngineException {
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		SessionePickingType sessionePicking = richiesta51.getSessionePicking();		
		PickingEngineInterface picking;
		String algoritmo = PPEVariablesI.pickingquadratico_algoritmo.getValue();
		if ("uryasev".equalsIgnoreCase(algoritmo)){
			picking = new PickingAssetAllocation52();
		}else{
			picking = new PickingQuadratico();
			((PickingQuadratico)picking).setTipoOttimizzazione( algoritmo);
		}
		try
		{
			picking.ottimizza(sessionePicking);
		}
		catch(TimeoutException e)
		{
			NullLogger.getLogger( "").debug(e);
			GestoreErroriAbstract.getInstance().generaEccezione("38");
		}
		LOGGER.debug("\t  FINE OTTIMIZZAZIONE DI PORTAFOGLIO: " + messaggio.getTestata().getInfo2() + " CON STATUS: " +  sessionePicking.getRisposta().getStatus().toString() + " IN: " + (System.currentTimeMillis() -start));
		richiesta51.setSessionePicking(sessionePicking);
		return true;
	}
	
	/**
	 * Handles only constraints of type NEW, in EURO, with exactly one ISIN item whose value is
	 * non-empty. For these it stores min and max as fractions of the investable amount, keyed by
	 * the item value; for example, min 5000 and max 20000 over 100000 give 0.05 and 0.2. Every
	 * constraint is cast to VincoloEsteso, and an investable amount of zero gives infinite or NaN
	 * fractions.
	 */
	private void determinaPercManVincRic(Richiesta51 richiesta51){
		List<Vincolo> listaVincoli = richiesta51.getVincoli();	
		ListIterator<Vincolo> vincoliIterator = listaVincoli.listIterator();
    	while(vincoliIterator.hasNext())
    	{    		   
    		VincoloEsteso v = (VincoloEsteso)vincoliIterator.next();    		
    		if("NEW".equalsIgnoreCase(v.getTipo())){
    			if("EURO".equalsIgnoreCase(v.getUnita())){
    				if(v.getItems().size()==1){
    					if("ISIN".equalsIgnoreCase(v.getItems().get(0).getAttributo())){
    						String codice = v.getItems().get(0).getValore();
    						if(codice!=null && !"".equalsIgnoreCase(codice)){
    							double minp = v.getMin()/richiesta51.getParametriPicking().getImportoInvestibile();
    							double maxp = v.getMax()/richiesta51.getParametriPicking().getImportoInvestibile();
    							richiesta51.getPercVincTitRicMap().put(codice, minp);
    							richiesta51.getPercMaxVincTitRicMap().put(codice, maxp);
    						}
    					}
    				}
    			}
    		}    	    		
    	}    	
		return;
	}
	
	@Override
	protected PtfIsr getPtfMantengo(Richiesta51 richiesta51) throws RiskEngineException {
		PtfIsr orig = richiesta51.getPtfInEssere();
		PtfIsr delta = richiesta51.getPtfInEssereDelta();
		PtfIsr ptfMantengo = Richiesta51.getPtfMantengo(orig, delta);
		
		// Codes of titles already kept; detCheckInfCr uses this set to spare kept titles from
		// blacklist exclusion and from being added a second time as critical positions.
		Set<String> titMan = new HashSet<String>();
		for (Saldo s: ptfMantengo.getSaldi())
		{
			titMan.add(((SaldoSuitability)s).getCodiceCompleto());
		}
		// Both steps read or fill the request's percentage maps, so they must run before the delta
		// loop below looks up percVinc.
		determinaPercManVincRic(richiesta51);
		detOpImp(richiesta51,orig,delta);
		double ii = richiesta51.getParametriPicking().getImportoInvestibile();
		// Today's date as an int, used only for the 30-day maturity window.
		int td = EngineDateUtils.dateToInt(new Date());
		for(Saldo saldoOrig : orig.getSaldi() )
		{
			// For example, a held value of 10000 with 100000 investable stores 0.1.
			richiesta51.getPercOrigMap().put(((SaldoSuitability)saldoOrig).getCodiceCompleto(), ((SaldoSuitability)saldoOrig).getCtv()/ii);
		}
		for(Saldo saldoDelta : delta.getSaldi())
		{
			String codiceCompleto = ((SaldoSuitability)saldoDelta).getCodiceCompleto();
			Double percVinc = richiesta51.getPercVincTitRicMap().get(codiceCompleto);
			// Only delta positions whose amount is NaN are reconsidered; a product with no
			// parameters is skipped.
			if(Double.isNaN(((SaldoSuitability)saldoDelta).getCtv()))
			{								
				GestoreProdottiPPE52 gpPPE = (GestoreProdottiPPE52) GestoreProdottiPPEAbstract.getInstance();
				ParametriProdotto pp = gpPPE.getParametriProdotto(codiceCompleto);
				if (pp==null)
				{
					continue;
				}
				boolean ins;
				String ds = pp.getValore("DATA_SCADENZA");
				// titolo in scadenza entro 30 giorni
				ins = ds!=null && !"".equalsIgnoreCase(ds)?Integer.valueOf(ds).intValue()<=EngineDateUtils.aggiungiGiorni(td, 30):false;
				// A liquid, non-whitelisted title that does not mature soon is kept only up to its
				// constraint minimum, min(held value, percVinc × investable). For example, 8000
				// held with 0.05 over 100000 keeps 5000. It is added only when that minimum is
				// positive, and nothing is kept without a constraint.
				if (!pp.isIlliquido("ILLIQUIDO", "1") && (!pp.isSelectable("ISWHITELIST", "1")) && (!ins))
				{
					if (percVinc!=null)
					{
						for(Saldo saldoOrig : orig.getSaldi())
						{
							SaldoSuitability saldoOrigN = (SaldoSuitability)((SaldoSuitability)saldoOrig).clone();
							if(((SaldoSuitability)saldoOrig).getCodiceCompleto().equalsIgnoreCase(((SaldoSuitability)saldoDelta).getCodiceCompleto()))
							{
								saldoOrigN.setCtv(Math.min(saldoOrigN.getCtv(), percVinc.doubleValue()*ii));
								if (saldoOrigN.getCtv()>0.0)
								{
									titMan.add(codiceCompleto);
									ptfMantengo.add(saldoOrigN);
								}
							}
						}
					}
				}
				else
				{
					// An illiquid, whitelisted or soon-maturing title that has a constraint has
					// its original balance added and its code recorded.
					for(Saldo saldoOrig : orig.getSaldi()) {
						SaldoSuitability saldoOrigN = (SaldoSuitability)((SaldoSuitability)saldoOrig).clone();
						if(((SaldoSuitability)saldoOrig).getCodiceCompleto().equalsIgnoreCase(((SaldoSuitability)saldoDelta).getCodiceCompleto()) && percVinc != null){
							saldoOrigN.setCtv(Math.min(saldoOrigN.getCtv(), percVinc.doubleValue()*ii));	
							titMan.add(codiceCompleto);
							ptfMantengo.add(saldoOrig);
						}			
					}
				}
			}
		}
		detCheckInfCr(richiesta51,ptfMantengo,titMan);		
		
		return ptfMantengo;
	}


	/**
	 * Runs the six checks in this fixed order; each reports its errors through the inherited check
	 * methods.
	 */
	@Override
	protected void eseguiControlliPreliminari(Richiesta51 richiesta51) throws RiskEngineException {		
		checkEsistenzaModelloServizio(richiesta51);
		checkTitoliInCatalogo(richiesta51);	
		checkConsistenzaOperazioniChiamata(richiesta51);
		checkConsistenzaParametriMifid(richiesta51);
		checkCtvMantengo(richiesta51);
		checkComperturaMantengo(richiesta51);		
	}	
	
	/**
	 * Counts operations into opImp. A NaN delta with a constraint counts when the constraint
	 * fraction differs from the held share. Any non-NaN, non-zero delta also counts. For example,
	 * deltas [NaN, 0, -500] with 0.05 on the first and a held share of 0.08 give 2. The held
	 * balance is read by the same index i, so orig and delta must list titles in the same order.
	 */
	private void detOpImp(Richiesta51 richiesta51, PtfIsr orig, PtfIsr delta)
	{
		int op=0;
		double ii = richiesta51.getParametriPicking().getImportoInvestibile();
		for(int i=0; i<delta.getSaldi().size(); i++)
		{
			SaldoSuitability sD = (SaldoSuitability)delta.getSaldi().get(i);
			String codComp = sD.getCodiceCompleto();
			double ctvD = sD.getCtv();
			Double minVp = richiesta51.getPercVincTitRicMap().get(codComp);
			if(Double.isNaN(ctvD))
			{
				if (minVp!=null)
				{
					SaldoSuitability sO = (SaldoSuitability)orig.getSaldi().get(i);
					double ctvOp = sO.getCtv()/ii;
					if (Double.compare(minVp.doubleValue(), ctvOp)!=0)
					{
						op++;
					}
				}
			}
			else
			{
				if (Double.compare(Math.abs(ctvD),0)!=0)
				{
					op++;
				}
			}
		}
		richiesta51.setOpImp(op);
	}
	/**
	 * Error code "09" is raised for a missing model portfolio, which is then also thrown, and for
	 * a null or empty asset allocation. The model portfolio is stored on the request before inspPC
	 * runs, because dPC copies it into the type-55 request.
	 */
	private void detCheckInfCr(Richiesta51 richiesta51, PtfIsr ptf, Set<String> titMan) throws RiskEngineException
	{
		PortafoglioModelloPPE ptfModello = GestorePortafogliModelloAssetClassAbstract.getInstance().caricaPortafogliModelloAssetClass(richiesta51);
		if(ptfModello==null){
			GestoreErroriAbstract.getInstance().generaEccezione("09");
			throw new RiskEngineException(null);
		}
		if(ptfModello.getAssetAllocationItem()==null){
			GestoreErroriAbstract.getInstance().generaEccezione("09");
		}
		if (ptfModello.getAssetAllocationItem().isEmpty()){
			GestoreErroriAbstract.getInstance().generaEccezione("09");
		}
		richiesta51.setPtfModello(ptfModello);		
		boolean check = checkInfCr();
		HashMap<String,Double> tManPC = inspPC(richiesta51);
		GestoreProdottiPPE52 gpPPE = (GestoreProdottiPPE52)GestoreProdottiPPEAbstract.getInstance();
		// A held title that is not kept and is blacklisted goes to the exclusion list as
		// codiceCatalogo followed by codiceRischio. Otherwise, when the flag is on, a title not
		// kept with a positive sale value is added as a clone capped at min(held value, sale
		// value). For example, 12000 held with 7000 gives 7000, which is also recorded in tManPC.
		for(Saldo s : richiesta51.getPtfInEssere().getSaldi())
		{
			String codiceCompleto = ((SaldoSuitability)s).getCodiceCompleto();
			ParametriProdotto pp = gpPPE.getParametriProdotto(codiceCompleto);
			if(pp == null) continue;
			boolean man = titMan.contains(codiceCompleto);
			Double valPC = tManPC.get(codiceCompleto);
			boolean manPc = valPC!=null && valPC.doubleValue()>0;
			
			if(!man && pp.isSelectable("ISBLACKLIST","1")) {
				richiesta51.getTitoliConVincoloEsclusioneDaPtfInEssere().add((((SaldoSuitability)s).getCodiceCatalogo())+(((SaldoSuitability)s).getCodiceRischio()));
			}else{
				if(check && !man && manPc){
					SaldoSuitability sm = (SaldoSuitability)((SaldoSuitability)s).clone();
					double mf = Math.min(sm.getCtv(), valPC.doubleValue());
					richiesta51.gettManPC().put(codiceCompleto, new Double(mf));
					sm.setCtv(mf);
					ptf.add(sm);				
				}
			}
		}	
	}
	private boolean checkInfCr()
	{
		return PPEVariablesI.ATTIVA_CONTROLLO_INFO_CRITICHE.booleanValue();
	}
	/**
	 * Returns an empty map when the flag is off. Otherwise it processes a type-55 message built by
	 * dPC through SupplierPPE52. For each critical title it stores the first FLAG_VENDITA
	 * attribute whose value is non-empty and not "-1", parsed as a double; a non-numeric value
	 * throws NumberFormatException.
	 */
	private HashMap<String, Double> inspPC(Richiesta51 richiesta51) throws RiskEngineException
	{
		HashMap<String, Double> tManPC = new HashMap<String, Double>();
		if (checkInfCr())
		{
			Messaggio messaggio = dPC(richiesta51);
			SupplierPPE52 supp = new SupplierPPE52();
			supp.processRequest(messaggio);
			Richiesta55 reqPC = (Richiesta55)messaggio.getRichiesta();
			for(TitoloPosizioniCritiche t : reqPC.getPortafoglioPosizioniCritiche())
			{
				for(TitoloPosizioniCritiche.Attributo item : t.getListaAttributi() )
				{
					String att = item.getCodiceAttributo();
					String val = item.getValoreAttributo();
					if (PPEVariablesI.FLAG_VENDITA.getValue().equalsIgnoreCase(att))
					{
						if (val!=null && !"".equalsIgnoreCase(val) && !"-1".equalsIgnoreCase(val))
						{
								tManPC.put(t.getCodiceTitolo(), new Double(Double.valueOf(val).doubleValue()));
								break;
						}
					}
				}
			}
		}
		return tManPC;
	}
	
	/**
	 * The header sets client "PC" and request type 55. The picking and MiFID parameters, the
	 * current, delta and summed portfolios, the model portfolio and the constraints are passed
	 * from the type-51 request.
	 */
	private Messaggio dPC(Richiesta51 richiesta51){
		Messaggio messaggio = new Messaggio();
		Testata testata = new Testata();
		testata.setCliente("PC");
		testata.setTipoRichiesta(55);
		messaggio.setTestata(testata);
		Richiesta55 richiesta55 = new Richiesta55();
		richiesta55.setParametriPicking(richiesta51.getParametriPicking());
		richiesta55.setParametriMifid(richiesta51.getParametriMifid());
		richiesta55.setPtfInEssere(richiesta51.getPtfInEssere());
		richiesta55.setPtfInEssereDelta(richiesta51.getPtfInEssereDelta());
		richiesta55.setPtfInEssereSomma(richiesta51.getPtfInEssereSomma());
		richiesta55.setPtfModello(richiesta51.getPtfModello());
		richiesta55.setVincoli(richiesta51.getVincoli());
		messaggio.setRichiesta(richiesta55);
		return messaggio;
	}
}
