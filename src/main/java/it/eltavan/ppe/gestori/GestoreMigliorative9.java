package it.eltavan.ppe.gestori;

import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.ppe.gestori.model.GestoreMigliorativeAbstract;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;
import it.eltavan.utility.NullLogger;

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
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo9;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.ControlloSuitabilityFactory;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.ControlloSuitabilityI;
import eltavan.riskEngine.var.dataObject.Misure;

/**
 * 
 * Class per la gestione della logica di riduzione del dominio elaborativo dei titoli in base
 * ad alcuni gestori.
 *
 */
public class GestoreMigliorative9 extends GestoreMigliorativeAbstract{

	/** Log del modulo **/
	private static final Logger logger  = Logger.getLogger(GestoreMigliorative9.class);
	
	/**		
	 * Metodo che implementa la logica di riduzione del dominio per il rischio di mercato 
	 * 
	 * @param richiesta51,la richiesta di picking
	 * @param listaTitoli,la lista con il dominio di titoli su cui si vogliono calcolare le slot
	 * 
	 * @return la lista di titoli che passano il filtro
	 */
	@Override
	public List<? extends TitoloType> riduciDominioPerRM(Richiesta51 richiesta51,List<? extends TitoloType> listaTitoli) {	
		// When the whole portfolio is already within the market-risk threshold, the same list
		// instance is returned with no filtering and no weight caps.
		if(isInSogliaRM(richiesta51))
			return listaTitoli;
		
		// A title is kept if it is already held, whatever its risk, or if it is not held but
		// passes the risk test.
		List<TitoloPPE> nuovaListaTitoli=new ArrayList<TitoloPPE>();
		//soglia
		double s=GestoreSuitability.getInstance().getParametri(richiesta51.getParametriMifid().getCodiceBanca())
									.getProfiloTolleranza(richiesta51.getParametriMifid().getRischio()).getSogliaVar();
		
		// Every element is cast to TitoloPPE, so any other TitoloType in the list throws
		// ClassCastException.
		for (Iterator iterator = listaTitoli.iterator(); iterator.hasNext();) {
			TitoloPPE titoloPPE = (TitoloPPE) iterator.next();
			String codiceTitolo=titoloPPE.getCodice();
			//test di rischio
			boolean inS=false;
			// A title unknown to the risk manager, or without measures, counts as out of
			// threshold.
			Titolo titolo=GestoreRischio.getInstance().getTitolo(titoloPPE.getCodiceIsin());			
			if(titolo!=null){
				titolo.calcolaTutteMisureRischio(richiesta51.getParametriCalcolo());
				Misure misure=titolo.getMisure();
				if(misure!=null){
					double rm=misure.getCVarp();
					// Strict comparison: a CVaR equal to the threshold fails here, while
					// isInSogliaRM accepts equality.
					inS=rm<s;						
				}
			}
			
			//test esposizione
			double[] valori = richiesta51.getMvPtfO().get(codiceTitolo); 
			// valori è nullo se il titolo non ha posizione in portafoglio
			if(valori!=null){
				// Liquidity titles never get their maximum weight capped. The cast requires the
				// GestoreTitoliAbstract instance to be a GestoreTitoli9.
				if(!((GestoreTitoli9)(GestoreTitoliAbstract.getInstance())).isLiquidita(codiceTitolo)){
					updateVincoli(richiesta51, codiceTitolo, inS, valori);
				}
				
				// Held titles stay in the domain even when out of threshold, so the existing
				// position can still be managed within the cap.
				nuovaListaTitoli.add(titoloPPE);
			}else{
				// A title that is not held enters the domain only if it passes the test.
				if(inS)
					nuovaListaTitoli.add(titoloPPE);					
			}

		}
				
		return nuovaListaTitoli;
	}

	
	/**
	 * For an out-of-threshold title, caps the maximum weight valori[1] at the weight of the
	 * position already held. With ctv 20000 and importo investibile 100000, p is 0.2: a maximum of
	 * 0.5 becomes 0.2, while 0.1 stays 0.1. valori must have at least two elements. Titles with no
	 * held ctv are left unchanged.
	 */
	protected void updateVincoli(Richiesta51 richiesta51, String codiceTitolo,boolean inS, double[] valori) {
		//se il titolo non è in soglia devo controllare quanta posizione in essere ho
		if(!inS){
			Double ctv=richiesta51.getCtvTitoliInPtfInEssere().get(codiceTitolo); 
			if(ctv!=null){
				//limito il massimo al peso della posizione in essere
				double p=ctv/richiesta51.getParametriPicking().getImportoInvestibile();
				valori[1]=Math.min(p, valori[1]);
				// The array is already changed in place; putting it back keeps the map entry
				// pointing to it.
				richiesta51.getMvPtfO().put(codiceTitolo, valori);
			}
		}
	}


	/**
	 * Metodo che implementa la logica per determinare se il portafoglio è in soglia per il rischio di mercato
	 * 
	 * @param richiesta51,la richiesta di picking
	 */
	@Override
	public boolean isInSogliaRM(Richiesta51 richiesta51) {
		//calcolo del RM
		double ii=richiesta51.getParametriPicking().getImportoInvestibile();
		// Returns false without setting the request flag, so the domain is then filtered.
		if(ii<=0){
			//se non ho importo investibile non faccio controlli
			return false;
		}
		
		PtfIsr ptfTest=determinaPtfTest(richiesta51);
		
		//se il portafoglio test non ha controvalore è in soglia
		double ctvTest=GestorePortafogliSE.getCtvPtf(ptfTest);
		// A test portfolio with no value is treated as in threshold, and the flag is set.
		if(ctvTest<=0){
			richiesta51.setInSogliaRM(true);
			return true;
		}
		
		// The risk measures must exist before the marginals are computed, and the percentage
		// marginals need the total from the previous line.
		ptfTest.calcolaMisureRischio(richiesta51.getParametriCalcolo());
		double totMCVar=ptfTest.calcolaTuttiMarginal(richiesta51.getParametriCalcolo(),richiesta51.getPtfInEssere());
		ptfTest.calcolaTuttiMarginalPerc(totMCVar,ptfTest);
		double totCVarP=ptfTest.getMisure().getCVarp();
		
		double s=GestoreSuitability.getInstance().getParametri(richiesta51.getParametriMifid().getCodiceBanca())
									.getProfiloTolleranza(richiesta51.getParametriMifid().getRischio()).getSogliaVar();
		
		// CVaR is scaled by the share of the investable amount taken by the test portfolio. With
		// CVaR 0.10, ctvTest 60000 and ii 100000 this gives 0.06, which is then compared with the
		// threshold inclusively.
		if(totCVarP*(ctvTest/ii)<=s){
			richiesta51.setInSogliaRM(true);
			return true;			
		}
		// The flag is left unchanged, so a value already set to true on the request stays true.
		return false;
	}
	

	/**
	
	 * Metodo che implementa la logica di riduzione del dominio per i gestori di portafoglio
	 * 
	 * @param richiesta51,la richiesta di picking
	 * @param listaTitoli,la lista con il dominio di titoli su cui si vogliono calcolare le slot
	 * 
	 * @return la lista di titoli che passano il filtro
 
	 */	

	public List<? extends TitoloType> riduciDominioPerGP(Richiesta51 richiesta51,List<? extends TitoloType> listaTitoli) {	
		// Unlike the RM reduction, there is no early exit when the portfolio is in threshold. Only
		// GP titles are filtered, and liquidity titles are not excluded from the cap.
		logger.debug("*******************INIZIO RIDUZIONE DOMINIO GP*******************");
		List<TitoloPPE> nuovaListaTitoli=new ArrayList<TitoloPPE>();
		//soglia
		double s=GestoreSuitability.getInstance().getParametri(richiesta51.getParametriMifid().getCodiceBanca())
									.getProfiloTolleranza(richiesta51.getParametriMifid().getRischio()).getSogliaVar();
		
		logger.debug("SOGLIA RM: "+s);
		for (Iterator iterator = listaTitoli.iterator(); iterator.hasNext();) {
			TitoloPPE titoloPPE = (TitoloPPE) iterator.next();
			
			//test di rischio
			String codiceTitolo=titoloPPE.getCodice();
			// This saldo is built only to derive the catalog code from the title code.
			SaldoSuitability ss=new SaldoSuitability();
			ss.setCodice(codiceTitolo);
			ParametriCatalogo9 pc=(ParametriCatalogo9) GestoreSuitability.getInstance().getParametroCatalogo(ss.getCodiceCatalogo());
			// Titles with no catalog parameters are treated as GP and tested.
			if(pc==null||pc.isTipoGp()){
				logger.debug("TITOLO GP: "+codiceTitolo);
				boolean inS=false;
				Titolo titolo=GestoreRischio.getInstance().getTitolo(titoloPPE.getCodiceIsin());
				
				if(titolo!=null){
					titolo.calcolaTutteMisureRischio(richiesta51.getParametriCalcolo());
					Misure misure=titolo.getMisure();
					if(misure!=null){
						double rm=misure.getCVarp();
						logger.debug("RM "+codiceTitolo+": "+rm);
						inS=rm<s;						
					}
				}
				
				//test esposizione
				double[] valori = richiesta51.getMvPtfO().get(codiceTitolo); 
				// valori è nullo se il titolo non ha posizione in portafoglio
				if(valori!=null){
					updateVincoli(richiesta51, codiceTitolo, inS, valori);
					nuovaListaTitoli.add(titoloPPE);
				}else{
					if(inS)
						nuovaListaTitoli.add(titoloPPE);					
				}
			}else{
				// Titles whose catalog is not GP pass through untouched.
				nuovaListaTitoli.add(titoloPPE);
			}
		}		
		logger.debug("*******************FINE RIDUZIONE DOMINIO GP*******************");
		
		return nuovaListaTitoli;
	}
	
	/**
	 * Metodo che implementa la logica di riduzione del dominio per il rischio di controparte
	 * 
	 * @param richiesta51,la richiesta di picking
	 * @param listaTitoli,la lista con il dominio di titoli su cui si vogliono calcolare le slot
	 * 
	 * @return la lista di titoli che passano il filtro
	 */
	@Override
	public List<? extends TitoloType> riduciDominioPerRC(Richiesta51 richiesta51,List<? extends TitoloType> listaTitoli) {	
		if(isInSogliaRC(richiesta51)){
			//invocato solo per aggiornare lo stato di soglia RC della richiesta
		}
		
		List<TitoloPPE> nuovaListaTitoli=new ArrayList<TitoloPPE>();
		//soglia
		double s=GestoreSuitability.getInstance().getParametri(richiesta51.getParametriPicking().getBancaRete())
									.getProfiloTolleranza(richiesta51.getParametriMifid().getRischio()).getSogliaRCSingoloTitolo()/100d;
		
		// The RC threshold is configured as a percentage and divided by 100, so 2 becomes 0.02. It
		// is read by bancaRete, while RM uses codiceBanca. Filtering runs even when the portfolio
		// is in threshold.
		for (Iterator iterator = listaTitoli.iterator(); iterator.hasNext();) {
			TitoloPPE titoloPPE = (TitoloPPE) iterator.next();
			String codiceTitolo=titoloPPE.getCodice();
			

			//test di rischio
			boolean inS=false;
			
			//calcolo la rischiosità del titolo su esposizione unitaria
			SaldoIsr saldo=new SaldoIsr();
			saldo.setTitoloIsr(GestoreIsr.getInstance().getTitoloIsr(titoloPPE.getCodiceIsin()));
			// A unit exposure makes the measure independent of the position size.
			saldo.setValoreEsp(1d);
			saldo.calcolaMisureIsr(richiesta51.getParametriCalcolo());
			if(saldo.getMisureIsrSaldo()!=null){
				double rc=saldo.getMisureIsrSaldo().getEl1y_perc();
				// Inclusive comparison, unlike the strict one used by the RM test.
				inS=rc<=s;
			}
						
			//test esposizione
			double[] valori = richiesta51.getMvPtfO().get(codiceTitolo); 
			// valori è nullo se il titolo non ha posizione in portafoglio
			if(valori!=null){
				if(!((GestoreTitoli9)(GestoreTitoliAbstract.getInstance())).isLiquidita(codiceTitolo)){
					updateVincoli(richiesta51, codiceTitolo, inS, valori);
				}
				nuovaListaTitoli.add(titoloPPE);
			}else{
				if(inS)
					nuovaListaTitoli.add(titoloPPE);					
			}

		}
				
		return nuovaListaTitoli;
	}

	

	
	
	/**
	 * Metodo che implementa la logica di riduzione del dominio per la liquidità
	 * 
	 * @param richiesta51,la richiesta di picking
	 * @param listaTitoli,la lista con il dominio di titoli su cui si vogliono calcolare le slot
	 * 
	 * @return la lista di titoli che passano il filtro
	 */
	@Override
	public List<? extends TitoloType> riduciDominioPerLiq(Richiesta51 richiesta51,List<? extends TitoloType> listaTitoli) {
		// se sono in soglia non devo fare niente
		if(isInSogliaLiq(richiesta51))
			return listaTitoli;

		List<TitoloPPE> nuovaListaTitoli=new ArrayList<TitoloPPE>();

		// By default only index 0 passes the test below, since 0+1<2.
		int primoBucketFallitoLiqInt=2;
		
		// This value is written by isInSogliaLiq, called just above, and may be null.
		String primoBucketFallitoLiq=richiesta51.getPrimoBucketFallitoLiq();
		if(primoBucketFallitoLiq!=null){
			try{
				//il primo bucket è il più liquido di tutti
				//quindi ammetto almeno il primo bucket
				primoBucketFallitoLiqInt=Math.max(2, Integer.parseInt(primoBucketFallitoLiq));
			}catch (NumberFormatException e) {
				// An unparseable value keeps the default of 2.
				NullLogger.getLogger("").debug(e);
			}
		}
		
		for (Iterator iterator = listaTitoli.iterator(); iterator.hasNext();) {
			TitoloPPE titoloPPE = (TitoloPPE) iterator.next();
			String codiceTitolo=titoloPPE.getCodice();

			//test di liquidità
			boolean inS=false;
			int iot=titoloPPE.getIndiceOrizzonteTemporale();
			// With first failed bucket 4, indices 0, 1 and 2 pass and index 3 or higher fails.
			if(iot+1<primoBucketFallitoLiqInt){
				inS=true;
			}
			
			//test esposizione
			double[] valori = richiesta51.getMvPtfO().get(codiceTitolo); 
			// valori è nullo se il titolo non ha posizione in portafoglio
			if(valori!=null){
				if(!((GestoreTitoli9)(GestoreTitoliAbstract.getInstance())).isLiquidita(codiceTitolo)){
					updateVincoli(richiesta51, codiceTitolo, inS, valori);
				}
				nuovaListaTitoli.add(titoloPPE);
			}else{
				if(inS)
					nuovaListaTitoli.add(titoloPPE);					
			}

		}
				
		return nuovaListaTitoli;
	}

	@Override
	public List<? extends TitoloType> riduciDominioPerRischioLiquidita(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
		return null;
	}

	@Override
	public List<? extends TitoloType> riduciDominioPerConcentrazioneComplessa(Richiesta51 richiesta51,
			List<? extends TitoloType> listaTitoli) {
		return null;
	}
	

	/**
	 * Metodo che implementa la logica per determinare se il portafoglio è in soglia per il rischio di controparte
	 * 
	 * @param richiesta51,la richiesta di picking
	 */
	@Override

	public boolean isInSogliaRC(Richiesta51 richiesta51) {
		//calcolo del RC
		double ii=richiesta51.getParametriPicking().getImportoInvestibile();
		// As for RM, there are no checks and the flag is not set.
		if(ii<=0){
			//se non ho importo investibile non faccio controlli
			return false;
		}
		
		PtfIsr ptfTest=determinaPtfTest(richiesta51);
		
		//se il portafoglio test non ha controvalore è in soglia
		double ctvTest=GestorePortafogliSE.getCtvPtf(ptfTest);
		if(ctvTest<=0){
			richiesta51.setInSogliaRC(true);
			return true;
		}
		

		ptfTest.calcolaMisureRischio(richiesta51.getParametriCalcolo());
		//per adeguarmi al portafoglio ISR devo caricare su di lui i dati andando a riprendere il supplier che ho nella 
		//richiesta51
		((SupplierPPE)richiesta51.getSupplier()).processaPtf(ptfTest,richiesta51.getParametriCalcolo(),richiesta51.getTipologiaRaggruppamento());

		// These aggregate ISR measures are available only after processaPtf has run on the test
		// portfolio.
		double rc=ptfTest.getMisureIsrAggregazione().getUl1y_perc();
		
		double s=GestoreSuitability.getInstance().getParametri(richiesta51.getParametriPicking().getBancaRete())
									.getProfiloTolleranza(richiesta51.getParametriMifid().getRischio()).getSogliaRC()/100d;
		
		// With rc 0.03, ctvTest 50000 and ii 100000, 0.015 is compared with the threshold.
		if(rc*(ctvTest/ii)<=s){
			richiesta51.setInSogliaRC(true);
			return true;			
		}
		return false;	
	}

	/**
	 * Metodo che implementa la logica per determinare se il portafoglio è in soglia per la liquidità
	 * eseguendo il controllo di liquidità su un portafoglio test
	 * 
	 * @param richiesta51,la richiesta di picking
	 */
	@Override
	public boolean isInSogliaLiq(Richiesta51 richiesta51) {
		//qui devo fare solo il controllo di liquidità
		ControlloSuitabilityI controllo=ControlloSuitabilityFactory.getInstance().getControllo("TMDMIGL_9");

		
		//preparo la richiesta di test con il portafoglio test e la liquidità
		RichiestaSuitability richiestaTest=determinaRichiestaTestLiq(richiesta51);
		// The liquidity check is run on a test request, never on the client's real request.
		RisultatoControlloCompleto risultato=controllo.eseguiCheck(richiestaTest);

		//salvo il primo bucket fallito e l'esito del controllo
		richiesta51.setPrimoBucketFallitoLiq((String) risultato.getRisultatoComplessivo().getExtraInfoTitolo().get("primoBucketFallito"));
		// Only esito 0 counts as in threshold. The failed bucket is stored before this, for
		// riduciDominioPerLiq.
		richiesta51.setInSogliaLiq(risultato.getRisultatoComplessivo().getEsito()==0);
		return richiesta51.isInSogliaLiq();
	}
	
	/**
	 * Builds the test portfolio plus cash for the uninvested remainder, with a delta of all zero
	 * movements.
	 */
	protected RichiestaSuitability determinaRichiestaTestLiq(Richiesta51 richiesta51) {
		PtfIsr ptfTest=determinaPtfTest(richiesta51);
		
		//Copio i saldi del ptf test
		PtfIsr ptfTestLiq=new PtfIsr();
		// The same saldo objects are added to both portfolios, and the saldi must be
		// SaldoSuitability.
		for (Iterator iterator = ptfTest.getSaldi().iterator(); iterator.hasNext();) {
			SaldoSuitability saldo = (SaldoSuitability) iterator.next();
			ptfTestLiq.add(saldo);
		}
		
		//Creo ptf delta
		PtfIsr ptfDelta=new PtfIsr();
		// The delta has one zero-valued saldo per test saldo, so the check sees no movements.
		for (Iterator iterator = ptfTest.getSaldi().iterator(); iterator.hasNext();) {
			SaldoSuitability saldo = (SaldoSuitability) iterator.next();
			SaldoSuitability saldoDelta=new SaldoSuitability();
			saldoDelta.setCodice(saldo.getCodiceCompleto());
			saldoDelta.setCtv(0d);
			saldoDelta.setValoreRichiesta(0d);
			saldoDelta.setQuantita(0d);
			saldoDelta.trovaTitolo();
			ptfDelta.add(saldoDelta);
		}
		
		//Aggiungere titolo liquidità, con valore = importo investibile - valore portafoglio
		double ctvTitoloTest=Math.max(richiesta51.getParametriPicking().getImportoInvestibile()-GestorePortafogliSE.getCtvPtf(ptfTest),0);
		// With ii 100000 and a test portfolio of 70000, cash is 30000. If the portfolio is worth
		// ii or more, cash is 0 and no cash line is added.
		if(ctvTitoloTest>0){
			//Creo I dati del portafoglio test
			String codiceTitoloTest=PPEVariablesI.COD_LIQ.getValue();
		
			SaldoSuitability saldo=new SaldoSuitability();
			saldo.setCodice(codiceTitoloTest);
			saldo.setCtv(ctvTitoloTest);
			saldo.setValoreRichiesta(ctvTitoloTest);
			saldo.setQuantita(0d);
			saldo.trovaTitolo();
			ptfTestLiq.add(saldo);
			
			//aggiungo a ptfDelta la liquidità
			SaldoSuitability saldoDelta=new SaldoSuitability();
			saldoDelta.setCodice(codiceTitoloTest);
			saldoDelta.setCtv(0d);
			saldoDelta.setValoreRichiesta(0d);
			saldoDelta.setQuantita(0d);
			saldoDelta.trovaTitolo();
			ptfDelta.add(saldoDelta);
		}
		
		
		RichiestaSuitability richiesta=new Richiesta31();
		richiesta.setPtf(ptfTestLiq);
		// The current and original portfolios are the same object, so the check compares the test
		// portfolio against itself.
		richiesta.setPtfOriginale(ptfTestLiq);
		richiesta.setPtfDelta(ptfDelta);
		richiesta.setParametriMifid(richiesta51.getParametriMifid());
		
		return richiesta;

	}


	
}
