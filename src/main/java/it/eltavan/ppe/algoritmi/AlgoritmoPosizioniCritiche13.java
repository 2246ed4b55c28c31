package it.eltavan.ppe.algoritmi;

import it.eltavan.paaengine.model.impl.AssetAllocation;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;
import it.eltavan.ppe.supplierImpl.GestoreProdottiPPE13;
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
import eltavan.riskEngine.ppe.model.InfoCritiche13;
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
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo13;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.ControlloSuitabilityFactory;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.ControlloSuitabilityI;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.utility.RiskEngineException;

/**
 * Estende AlgoritmoPosizioniCriticheAbstract.
 * 
 */
public class AlgoritmoPosizioniCritiche13 extends AlgoritmoPosizioniCriticheAbstract{
	
	private static final Logger LOGGER = Logger.getLogger(AlgoritmoPosizioniCritiche13.class);
	
	
	/**
	 * Metodo che effettua il trattamento delle posizioni critiche per la versione 13.
	 * @param messaggio Il messaggio in input.
	 * @throws RiskEngineException Se si sono degli errori a run-time.
	 */
	@Override
	public void execute(Messaggio messaggio) throws RiskEngineException{
		
		/*** INIZIO A RECUPERARE PORTAFOGLIO TEST DEL PORTAFOGLIO IN ESSERE E PORTAFOGLIO MODELLO ***/
		
		Richiesta55 richiesta55 = (Richiesta55)messaggio.getRichiesta();
		
		/*** SE VUOTO DETERMINO IL PTF MODELLO ***/
		if (richiesta55.getPtfModello().getAssetAllocationItem().isEmpty()){
			// The model portfolio is determined only when empty, and it must be set before it is
			// converted below.
			richiesta55.setPtfModello(GestoreAssetAllocationPPE.getInstance().determinaPtfTargetAC(richiesta55));
		}
		
		/*** TRASFORMO IL PTF TEST INIZIALE IN ASSETALLOCATION PAA ***/
		AssetAllocation assetAllocationPtfT = GestoreAssetAllocationPPEAbstract.getInstance().creaAssetAllocationPAAPerPtf(determinaPtfTestAd(richiesta55));

		/*** TRASFORMO IL PTF MODELLO IN ASSETALLOCATION PAA ***/
		AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPEAbstract.getInstance().creaAssetAllocationPAAPerPtfModello(richiesta55.getPtfModello());

		/*** SETTO LA RICHIESTA CON LE ASSET ALLOCATION ***/
		richiesta55.setAssetAllocationPtfOld(assetAllocationPtfT);
		richiesta55.setAssetAllocationPtfModello(assetAllocationPtfModello);
		
		
		/*** DETERMINO IL PORTAFOGLIO TEST SOMMA POSIZIONI CRITICHE ***/
		richiesta55.determinaPtfTestSommaPosizioniCritichePerCreazioneInfoTitoliPosizioniCritiche();
		
		/*** CREO L'ASSET ALLOCATION DEL PORTAFOGLIO TEST ***/
		AssetAllocation assetAllocationPtfTest = GestoreAssetAllocationPPEAbstract.getInstance().creaAssetAllocationPAAPerPtf(richiesta55.getPtfTestSommaPosizioniCritichePerCreazioneInfoTitoliPosizioniCritiche());
		richiesta55.setAssetAllocationPtfTest(assetAllocationPtfTest);
		
		/*** DETERMINO IL PORTAFOGLIO TEST POSIZIONI CRITICHE ***/
		richiesta55.determinaPtfTestPosizioniCritiche();
		
		richiesta55.stampaPtfTestPosizioniCritiche();
		
		/*** CALCOLO L'ADERENZA DEL PTF TEST OLD RISPETTO AL PTF MODELLO ***/
		calcolaAderenzaPtfOld(richiesta55);
		
		if (LOGGER.isDebugEnabled()){
			LOGGER.debug("Aderenza old: "+richiesta55.getAderenzaOld());
			// Same threshold formula as inspAD, logged for the old portfolio.
			LOGGER.debug("Soglia: "+Math.min((EngineUtils.areEqual(PPEVariablesI.MIN_ADERENZA_POSIZIONI_CRITICHE.doubleValue(),-1) ? PPEVariablesI.MIN_ADERENZA.doubleValue() : PPEVariablesI.MIN_ADERENZA_POSIZIONI_CRITICHE.doubleValue()), richiesta55.getAderenzaOld()+PPEVariablesI.INCREMENTO_ADERENZA_MIGLIORATIVA.doubleValue()));
		}
		
		/*** GESTIONE DEL CONTROLLO DI ADERENZA ***/
		gestisciControlloAderenza(richiesta55);
		
		/*** CONTROLLI DI ADEGUATEZZA SUL PTF TEST ***/
		gestisciAdeguatezzaControlloSuitabilityPerPtfTestPosizioniCritiche(richiesta55);
		
		/*** SCELTA DEI TITOLI DA SEGNALARE ***/
		gestisciSceltaTitoli(richiesta55);

		// Runs after the selection because it works on the per-risk lists filled above. It also
		// fills propVenMap, which gestisciPosizioniCritiche reads for FLAG_VENDITA.
		mngVnd(richiesta55);
		/*** SCRIVO LE INFORMAZIONI PER LE POSIZIONI CRITICHE ***/
		gestisciPosizioniCritiche(richiesta55);
		
	}
	
	/**
	 * Metodo che calcola l'aderenza del portafoglio OLD rispetto al portafoglio modello.
	 * @param richiesta55 La richiesta.
	 * @throws RiskEngineException Se si sono degli errori a run-time.
	 */
	private void calcolaAderenzaPtfOld(Richiesta55 richiesta55) throws RiskEngineException{
		// An empty old portfolio gets aderence 0 without calling getAderenza55. The inspAD
		// threshold then becomes the lower of the minimum and the increment.
		double aderenzaOld = richiesta55.getAssetAllocationPtfOld().getAssetAllocationItem().isEmpty() ? 0 :
				GestoreAssetAllocationPPE.getInstance().getAderenza55(richiesta55.getAssetAllocationPtfOld(),
						richiesta55.getAssetAllocationPtfModello(), 2);
		/*** SETTO L'ADERENZA OLD NELLA RICHIESTA ***/
		richiesta55.setAderenzaOld(aderenzaOld);
	}
	
	/**
	 * Sale proposals are tried in the order credit risk ST, aderence, other controls, and the
	 * first step that returns true ends the chain. All steps share propVenMap, so titles recorded
	 * by an earlier failed step are treated as sold by the later ones.
	 */
	private void mngVnd(Richiesta55 richiesta55) throws RiskEngineException {

		/* se una gestione va a buon fine non proseguo con le successive */
		if (mngRCST(richiesta55) )
			return;

		if (mngAD(richiesta55) )
			return;

		mngCtrl(richiesta55);
		
	}

	/** gestisco le vendite per rischio credito st */
	private boolean mngRCST(final Richiesta55 richiesta55) throws RiskEngineException 
	{
		
		/* la lista è già predisposta per rc ST */
		final List<InfoTitoloPosizioniCritiche> l = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioCreditoST();

		// nessuna vendita, esco
		if(l.isEmpty()) return false;

		// copie dei portafogli, niente riferimenti solo valore
		final PtfIsr ptfOc = clnSldPtf( richiesta55.getPtfOrigTestPosizioniCritiche() );
		final PtfIsr ptfDc = clnSldPtf( richiesta55.getPtfDeltaTestPosizioniCritiche() );
		final PtfIsr ptfFc = clnSldPtf( richiesta55.getPtfSommaTestPosizioniCritiche() );
		
		// aggiorno portafogli
		
		double liq = 0.0;
		
		// tutti i titoli in lista liquidati (TUTTO)
		for(final Iterator<InfoTitoloPosizioniCritiche> iterator = l.iterator(); iterator.hasNext();)
		{
			final InfoTitoloPosizioniCritiche itpc = iterator.next();
			
			final String codT = itpc.getCodiceCompleto();
								
			// trovo posizione titolo da vendere sui ptf
			for(int i = 0; i < ptfOc.getSaldi().size(); i++ )
			{				
				final SaldoSuitability so   = (SaldoSuitability)ptfOc.getSaldi().get(i);				
				// codice riconosciuto
				if( so.getCodiceCompleto().equalsIgnoreCase(codT) ){					
					// The delta and final saldi are taken at the same index as the original one.
					// The three portfolios must list the same titles in the same order, otherwise
					// the wrong saldi are changed.
					final SaldoSuitability sd   = (SaldoSuitability)ptfDc.getSaldi().get(i);										
					final SaldoSuitability sf   = (SaldoSuitability)ptfFc.getSaldi().get(i);									
					final double ctvO  = so.getCtv();
					sd.setQuantita( -so.getQuantita() );
					sd.setCtv( -ctvO );
					sf.setQuantita( 0.0 );
					sf.setCtv( 0.0 );
					liq += ctvO;
					// solo per completezza
					richiesta55.getPropVenMap().put(codT, 0.0);
					break;
				}
					
			}	
			
			
		} // fine ciclo liquidati forzati

		// Liquidates every RCST title on copies and returns true only if suitability and aderence
		// both pass. Because && short-circuits, inspAD runs only after inspS passes.
		return inspS(richiesta55, ptfOc, ptfDc, ptfFc, liq ) && inspAD( richiesta55 , ptfFc); 
		
	}
	
	/**
	 * First liquidates every aderence title together with the titles already in propVenMap. If
	 * that passes, it tries to keep part of each aderence title by bisection and stops at the
	 * first title examT accepts. If it fails, every aderence title is recorded as a full sale and
	 * false is returned.
	 */
	private boolean mngAD(Richiesta55 richiesta55) throws RiskEngineException 
	{
		
		/* la lista è già definita per ad */
		final List<InfoTitoloPosizioniCritiche> l = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerAderenza() ;

		// nessuna vendita, esco
		if(l.isEmpty()) return false;

		// copie dei portafogli, niente riferimenti solo valore
		final PtfIsr ptfOc = clnSldPtf( richiesta55.getPtfOrigTestPosizioniCritiche() );
		final PtfIsr ptfDc = clnSldPtf( richiesta55.getPtfDeltaTestPosizioniCritiche() );
		final PtfIsr ptfFc = clnSldPtf( richiesta55.getPtfSommaTestPosizioniCritiche() );
		
		// aggiorno portafogli
		
		double liq = 0.0;
		
		// tutti i titoli in lista liquidati (TUTTO)
		for(final Iterator<InfoTitoloPosizioniCritiche> iterator = l.iterator(); iterator.hasNext();)
		{
			final InfoTitoloPosizioniCritiche itpc = iterator.next();
			
			final String codT = itpc.getCodiceCompleto();
								
			// trovo posizione titolo da vendere sui ptf
			for(int i = 0; i < ptfOc.getSaldi().size(); i++ )
			{				
				final SaldoSuitability so   = (SaldoSuitability)ptfOc.getSaldi().get(i);				
				// codice riconosciuto
				if( so.getCodiceCompleto().equalsIgnoreCase(codT) ){					
					final SaldoSuitability sd   = (SaldoSuitability)ptfDc.getSaldi().get(i);										
					final SaldoSuitability sf   = (SaldoSuitability)ptfFc.getSaldi().get(i);									
					final double ctvO  = so.getCtv();
					sd.setQuantita( -so.getQuantita() );
					sd.setCtv( -ctvO );
					sf.setQuantita( 0.0 );
					sf.setCtv( 0.0 );
					liq += ctvO;
					break;
				}
					
			}	
			
			
		} // fine ciclo liquidati forzati
		
	// liquido anche i titoli già presenti nella mappa delle vendite
	
	for(int i = 0; i < ptfOc.getSaldi().size(); i++ ){
		
		final SaldoSuitability so = (SaldoSuitability)ptfOc.getSaldi().get(i);

					
		final String codice = so.getCodiceCompleto();
		
		if( richiesta55.getPropVenMap().containsKey( codice ) ){

		    final SaldoSuitability sd = (SaldoSuitability)ptfDc.getSaldi().get(i);
		    final SaldoSuitability sf = (SaldoSuitability)ptfFc.getSaldi().get(i);
		    
		    // Titles just zeroed by the loop above are already counted in liq. Skipping them keeps
		    // their ctv from being counted twice.
		    final double ctvF = sf.getCtv();
		    // SE IL TITOLO E' STATO APPENA VENDUTO ESCO
		    if (ctvF <= 0.0 ) continue;
		    
	        sd.setQuantita( -so.getQuantita() );
	        sd.setCtv( -ctvF );
	        sf.setQuantita( 0.0 );
	        sf.setCtv( 0.0 );
	        liq += ctvF;
	        
		}
		
		
	}
		boolean checkOK = inspS(richiesta55, ptfOc, ptfDc, ptfFc, liq ) && inspAD( richiesta55 , ptfFc);
		
		
		if( checkOK ){ // controllo già positivo, cerco il ctv da mantenere per ogni titolo
						
			// examT receives the copies already changed above, so the other liquidated titles stay
			// sold while one title is bisected.
			for(final Iterator<InfoTitoloPosizioniCritiche> iterator = l.iterator(); iterator.hasNext();)
			{
				final InfoTitoloPosizioniCritiche itpc = iterator.next();
				
				// considero il controllo da bisezionare
				// trovo ctv titolo e posizione da controllare
				if( examT(richiesta55, itpc, ptfOc, ptfDc, ptfFc ))
					return true;
				
			}
			
		}
		else {
			// ritornerò fail ma registro la quantità di vendita
			for(final Iterator<InfoTitoloPosizioniCritiche> iterator = l.iterator(); iterator.hasNext();)
			{
				final InfoTitoloPosizioniCritiche itpc = iterator.next();
				
				final String codT = itpc.getCodiceCompleto();		
				// A full sale (0.0) is recorded for every aderence title, including those with no
				// matching saldo.
				richiesta55.getPropVenMap().put(codT, 0.0);
			}
			
		}
        
		
		return checkOK;
	
	}
	
	
	/**
	 * Builds one list with the credit risk titles first. Market, liquidabilità, concentration and
	 * liquidity titles follow, added only when their code is not already present. Titles are then
	 * bisected in that order until examT accepts one. Duplicates inside the credit risk list
	 * itself are kept.
	 */
	private void mngCtrl(Richiesta55 richiesta55) throws RiskEngineException {

		/* aggiungo i titoli in rc  */
		final List<InfoTitoloPosizioniCritiche> l = new ArrayList<InfoTitoloPosizioniCritiche>();		
		for(final Iterator<InfoTitoloPosizioniCritiche> iterator = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioCredito().iterator(); iterator.hasNext();)
		{
			final InfoTitoloPosizioniCritiche i = iterator.next();			
			l.add(i);			
		}
		
		/* unisco le altre liste senza duplicati */
		
		final List<InfoTitoloPosizioniCritiche> lt = new ArrayList<InfoTitoloPosizioniCritiche>();		
		for(final Iterator<InfoTitoloPosizioniCritiche> iterator = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioMercato().iterator(); iterator.hasNext();)
		{
			final InfoTitoloPosizioniCritiche i = iterator.next();			
			lt.add(i);			
		}

		lt.addAll( richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerLiquidabilita() );
		lt.addAll( richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioConcentrazione() );
		lt.addAll( richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerLiquidita() );

		for(final ListIterator<InfoTitoloPosizioniCritiche> iterator = lt.listIterator(); iterator.hasNext();)
		{
			final InfoTitoloPosizioniCritiche ic = iterator.next();		
			if(	!isTitoloInLista(ic.getCodiceCompleto(), l) ) l.add( ic );
		}
		
		// ciclo in base alla lista unita
		for(final Iterator<InfoTitoloPosizioniCritiche> iterator = l.iterator(); iterator.hasNext();)
		{
			// examT clones the request portfolios, so they are left unchanged here; only
			// propVenMap is written.
			final InfoTitoloPosizioniCritiche itpc = iterator.next();			
			// considero il controllo da bisezionare
			// trovo ctv titolo e posizione da controllare
			if( examT(richiesta55, itpc, richiesta55.getPtfOrigTestPosizioniCritiche(), richiesta55.getPtfDeltaTestPosizioniCritiche(), richiesta55.getPtfSommaTestPosizioniCritiche() ))
				break;			
		}
		
		
	}
	
	
	private boolean examT(Richiesta55 richiesta55, InfoTitoloPosizioniCritiche itpc, PtfIsr ptfO, PtfIsr ptfD, PtfIsr ptfF ) throws RiskEngineException 
	{
		
		final String codT = itpc.getCodiceCompleto();		
		
		// copie dei portafogli, niente riferimenti solo valore
		final PtfIsr ptfOc = clnSldPtf( ptfO );
		final PtfIsr ptfDc = clnSldPtf( ptfD );
		final PtfIsr ptfFc = clnSldPtf( ptfF );
		
		
		// di default indica titolo non trovato
		double ctvO = Double.MIN_VALUE;
		
		// aggiorno portafogli
		// titolo in lista da bisezionare, liquido tutto
		// riconosco la posizione corrente cercando per codice titolo 
		double liq = 0.0;
		
		
		for(int i = 0; i < ptfOc.getSaldi().size(); i++ )
		{				
			final SaldoSuitability so   = (SaldoSuitability)ptfOc.getSaldi().get(i);				
			// codice riconosciuto
			if( so.getCodiceCompleto().equalsIgnoreCase(codT) ){					
				final SaldoSuitability sd   = (SaldoSuitability)ptfDc.getSaldi().get(i);										
				final SaldoSuitability sf   = (SaldoSuitability)ptfFc.getSaldi().get(i);									
									
				ctvO  = so.getCtv();
				liq += so.getCtv();
				sd.setCtv( -ctvO );
				sd.setQuantita( -so.getQuantita() );				
				sf.setCtv( 0.0 );
				sf.setQuantita( 0.0 );								
				break;
			}								
		}	
		
		// riporto i titoli già presenti nella mappa delle vendite al ctv registrato
		
		for(int i = 0; i < ptfOc.getSaldi().size(); i++ ){
			
			final SaldoSuitability so = (SaldoSuitability)ptfOc.getSaldi().get(i);

						
			final String codice = so.getCodiceCompleto();
			
			if( richiesta55.getPropVenMap().containsKey( codice ) ){

				final Double value = richiesta55.getPropVenMap().get(codice);	
				
			    final SaldoSuitability sd = (SaldoSuitability)ptfDc.getSaldi().get(i);
			    final SaldoSuitability sf = (SaldoSuitability)ptfFc.getSaldi().get(i);
			    
			    // SE IL TITOLO E' STATO APPENA VENDUTO ESCO
			    if (sf.getCtv() <= 0.0 ) continue;
			    
			    // prelievo ctv, quantita
			    final double ctvOc = so.getCtv();
			    // A NaN quantity counts as zero, so the delta quantity becomes 0.0 instead of
			    // being derived from NaN.
			    final double qtaOc = Double.isNaN(so.getQuantita()) ? 0.0:so.getQuantita() ;
			    
		        // Brings a title already in propVenMap to its recorded ctv. The quantity moves by
		        // the ctv change divided by the unit price. Example: ctvOc 1000 and quantity 50
		        // give price 20; a recorded 400 gives ctvDc -600, qtaDc -30 and a final quantity
		        // of 20.
		        final double ctvDc = value.doubleValue() - ctvOc;
		        final double qtaDc = EngineUtils.areEqual(qtaOc,0.0) ? 0.0: ctvDc / (ctvOc/qtaOc) ;
		        sd.setCtv( ctvDc );
		        sd.setQuantita( qtaDc );
		        sf.setCtv( value.doubleValue());
		        sf.setQuantita(so.getQuantita() + sd.getQuantita());
		        
		        // la parte venduta va in liquidità
		        liq += Math.max(-ctvDc,0.0);
		        
			}
			
			
		}
		
		
		// titolo non trovato: esito negativo
		boolean checkOK = false;
		if( !EngineUtils.areEqual(ctvO,Double.MIN_VALUE)){
			
			/** CTV OTTIMO TROVATO x TITOLO */
			double ctvTitOK = 0.0;
			double ctvMin = PPEVariablesI.CTV_MIN_BISEZ_POS_CRIT.doubleValue();
			
			
			// checkOK first holds the result with codT fully liquidated. The bisection can only
			// set it to true, never back to false. If every partial try fails, this full-sale
			// result is returned and ctvTitOK stays 0.0, which means sell everything.
			checkOK = inspS(richiesta55, ptfOc, ptfDc, ptfFc, liq ) && inspAD( richiesta55 , ptfFc); 


			// Bisection runs only when the position is above the configured minimum. Otherwise
			// ctvTitOK stays 0.0 and a full sale of codT is recorded.
			if( ctvO > ctvMin ){	
 		
				double ctvMax;
				int maxIter = PPEVariablesI.NUM_STEPS_BISEZ_POS_CRIT.intValue();
			     // ricerca per bisezione del ctv massimo da mantenere
				ctvMax = ctvO;
			   
			
			
			// Bisection on the ctv to keep for codT, between ctvMin and ctvO. A passing try raises
			// the lower bound and a failing try lowers the upper bound, so ctvTitOK ends as the
			// largest tried ctv that passed. Example: ctvO 10000 and ctvMin 1000 give a first try
			// of 5500; a pass leads to 7750, a fail to 3250. After maxIter tries the interval is
			// (ctvO - ctvMin) / 2^maxIter wide.
			for(int i = 0; i < maxIter; i++ )
			{
				
	 			//determina il ctv da validare
				double ctvTit = (ctvMin + ctvMax) / 2.0; 
				// rivaluta liquidato
				liq = Math.max(ctvO - ctvTit, 0);			
				
				for(int j = 0; j < ptfOc.getSaldi().size(); j++ )
				{				
					final SaldoSuitability so   = (SaldoSuitability)ptfOc.getSaldi().get(j);				
					// codice riconosciuto
					if( so.getCodiceCompleto().equalsIgnoreCase(codT) ){					
						final SaldoSuitability sd   = (SaldoSuitability)ptfDc.getSaldi().get(j);										
						final SaldoSuitability sf   = (SaldoSuitability)ptfFc.getSaldi().get(j);									
						
						final double ctvOc = so.getCtv();
						final double qtaOc = Double.isNaN(so.getQuantita()) ? 0.0:so.getQuantita() ;
						
						final double ctvDc = -(ctvOc-ctvTit);
				        sf.setCtv(ctvTit);
				        sd.setCtv( ctvDc );
				        final double qtaDc = EngineUtils.areEqual(qtaOc,0.0) ? 0.0: sd.getCtv() / (ctvOc/qtaOc) ;
				        sd.setQuantita( qtaDc );
				        sf.setQuantita(so.getQuantita() + sd.getQuantita());	
					    break;
					}																				
				}
				// liquidato per altri già aggiornato
				for(int j = 0; j < ptfFc.getSaldi().size(); j++ )
				{				
					final SaldoSuitability sf = (SaldoSuitability)ptfFc.getSaldi().get(j);
					
					final String codice = sf.getCodiceCompleto();
					
					// codT's own sold part is already in liq from ctvTit above.
					if( codice.equalsIgnoreCase(codT) ) continue;
					
					// titoli già in vendita: conto il ctv originale come liquidità
					if( richiesta55.getPropVenMap().containsKey( codice ) ){
						// Each other title in propVenMap adds its whole original ctv, whatever
						// value is recorded for it.
						final SaldoSuitability so   = (SaldoSuitability)ptfOc.getSaldi().get(j);
						liq += so.getCtv();
					}
				}
				
				
				final boolean esito =  (inspS(richiesta55, ptfOc, ptfDc, ptfFc, liq ) && inspAD( richiesta55 , ptfFc) ) ;
				if (esito ){
					LOGGER.debug("Tentativo riuscito con ctv : "+ctvTit+" per titolo: "+codT);					
					checkOK = true;
					ctvTitOK = ctvTit;
					ctvMin = ctvTit;
				}
				else {
					LOGGER.debug("Tentativo non riuscito con ctv : "+ctvTit+" per titolo: "+codT);
					ctvMax = ctvTit;
				}
				
			}
			}
			
			// salvo ctv trovato
			richiesta55.getPropVenMap().put(codT, ctvTitOK);
		}
		
		return checkOK;
		
	}
	
	
	/**
	 * Wraps the three portfolios and the MiFID parameters into a type-31 request with cliente
	 * "SE". This is the request that inspS passes to each control.
	 */
	private Messaggio dSE(Richiesta55 richiesta55, final PtfIsr ptfO  , final PtfIsr ptfD , final PtfIsr ptfF    ){
		
		final Messaggio messaggio = new Messaggio();
		final Testata testata = new Testata();
		testata.setCliente("SE");
		testata.setTipoRichiesta(31);
		messaggio.setTestata(testata);
		
		// solo per suitability
		// le richieste fatte ai controlli necessitano del ptf orig, ptf delta e ptf finale
		// e i parametri mifid
		final ParametriMifid paramMifid = richiesta55.getParametriMifid();
		final Richiesta31 richiesta31 = new Richiesta31();
		richiesta31.setParametriMifid(paramMifid);
		richiesta31.setPtfOriginale(ptfO);
		richiesta31.setPtfDelta(ptfD);
		richiesta31.setPtf(ptfF);
		messaggio.setRichiesta(richiesta31);
		
		return messaggio;
		
	}
	
	/**
	 * Esegue i controlli di suitability sulle copie dei portafogli.
	 * @param richiesta55 La richiesta.
	 * @param ptfO ptf originale
	 * @param ptfD delta
	 * @param ptfF finale
	 * @param ctvL ctv liquidato
	 * @return true se tutti i controlli sono superati
	 * @throws RiskEngineException Se si sono degli errori a run-time.
	 */
	private boolean inspS(Richiesta55 richiesta55  , final PtfIsr ptfO , final PtfIsr ptfD , final PtfIsr ptfF , final double ctvL  ) throws RiskEngineException {


		// non sporco i ptf
		final PtfIsr ptfOc = clnSldPtf(ptfO);
		// The copies are cloned again because adLiqFit changes them. The caller's copies keep
		// their state for the next bisection try.
		final PtfIsr ptfDc = clnSldPtf(ptfD);
		final PtfIsr ptfFc = clnSldPtf(ptfF);

		// ctvL, the liquidated ctv gathered by the caller, is passed in here.
		adLiqFit( ptfOc, ptfDc, ptfFc, ctvL);
		
		
		
		LOGGER.debug("*******TEST ADEGUATEZZA********");
		LOGGER.debug("Ptf Orig: ");		
		// These loops are not guarded by isDebugEnabled. trovaTitolo and calcolaValori run on
		// every saldo at every call, not only for logging, so removing the loops removes those
		// calls too.
		for(final Iterator<Saldo> iterator = ptfOc.getSaldi().iterator(); iterator.hasNext();){
			final SaldoSuitability s = (SaldoSuitability)iterator.next();
			s.trovaTitolo();
			s.calcolaValori();
			LOGGER.debug(s.getCodiceCompleto()+": "+s.getCtv()+" "+s.getQuantita()+" "+s.getValoreRichiesta());
		}
		LOGGER.debug("Ptf Delta: ");		
		for(final Iterator<Saldo> iterator = ptfDc.getSaldi().iterator(); iterator.hasNext();){
			final SaldoSuitability s = (SaldoSuitability)iterator.next();
			s.trovaTitolo();
			s.calcolaValori();
			LOGGER.debug(s.getCodiceCompleto()+": "+s.getCtv()+" "+s.getQuantita()+" "+s.getValoreRichiesta());
		}
		LOGGER.debug("Ptf Finale: ");		
		for(final Iterator<Saldo> iterator = ptfFc.getSaldi().iterator(); iterator.hasNext();){
			final SaldoSuitability s = (SaldoSuitability)iterator.next();
			s.trovaTitolo();
			s.calcolaValori();
			LOGGER.debug(s.getCodiceCompleto()+": "+s.getCtv()+" "+s.getQuantita()+" "+s.getValoreRichiesta());
		}
		
		
		
		// Each control receives a type-31 request built from the adjusted copies.
		final Messaggio messaggio = dSE(richiesta55, ptfOc, ptfDc, ptfFc);

		final Richiesta31 richiesta31 = (Richiesta31)messaggio.getRichiesta();
		
		
		// qui avviare usuali controlli suitability
		final String [] ctrls = new String []{ "RMMIGL_13","TMDMIGL_13",
				"RCMIGL_13","RCSMIGL_13","RCONC_13" ,
				"LIQMIGL_13","RCONCCOMPL_13"};

		// Controls run in array order, and the first esito 2 returns false, so later controls are
		// not run. A code the factory returns null for is skipped and counts as passed.
		for (int i = 0; i < ctrls.length; i++) {

			final String ctrl = ctrls[i];

			final ControlloSuitabilityI controllo = ControlloSuitabilityFactory.getInstance().getControllo(ctrl);

			if (controllo != null) {

				// setto i parametri di controllo dinamici
				for (ParametriControlloI parametro : GestoreSuitability.getInstance().getParametriControlliOrdinati(
						richiesta55.getParametriMifid().getCodiceBanca())) {

					// The condition amounts to "parameter code equals ctrl, ignoring case", for
					// the seven listed codes. The first such parameter in the ordered list is
					// used. If none matches, setParametriControllo is not called for this control.
					if (("RMMIGL_13".equalsIgnoreCase(parametro.getCodice()) && "RMMIGL_13"
							.equalsIgnoreCase(ctrl))
							|| ("TMDMIGL_13".equalsIgnoreCase(parametro.getCodice()) && "TMDMIGL_13"
									.equalsIgnoreCase(ctrl))
							|| ("RCONCCOMPL_13".equalsIgnoreCase(parametro.getCodice()) && "RCONCCOMPL_13"
									.equalsIgnoreCase(ctrl))
							|| ("RCMIGL_13".equalsIgnoreCase(parametro.getCodice()) && "RCMIGL_13"
									.equalsIgnoreCase(ctrl))
							|| ("RCSMIGL_13".equalsIgnoreCase(parametro.getCodice()) && "RCSMIGL_13"
									.equalsIgnoreCase(ctrl))
							|| ("RCONC_13".equalsIgnoreCase(parametro.getCodice()) && "RCONC_13"
									.equalsIgnoreCase(ctrl))
							|| ("LIQMIGL_13".equalsIgnoreCase(parametro.getCodice()) && "LIQMIGL_13"
									.equalsIgnoreCase(ctrl))) {

						controllo.setParametriControllo(parametro);

						break;

					}

				}

				// eseguo il controllo
				final RisultatoControlloCompleto risultatoControllo = controllo.eseguiCheck(richiesta31);
				
				// esito 2: inadeguato
				if( risultatoControllo.getRisultatoComplessivo().getEsito() == 2 ){
					LOGGER.debug("controllo "+risultatoControllo.getRisultatoComplessivo().getCodice()+" KO");
					return false;
				}
				
			}

		}

		// OK CONTROLLO TUTTO
		return true;
		
	}
	
	/**
	 * Crea una copia del portafoglio clonando ogni saldo.
	 * @param ptf Il portafoglio da copiare.
	 */
	private PtfIsr clnSldPtf( final PtfIsr ptf ){
		
		// Each saldo is cloned, so the copy holds its own saldo objects and later
		// setCtv/setQuantita calls act on them. Every saldo must be a SaldoSuitability or the cast
		// fails. An empty portfolio gives an empty copy.
		final PtfIsr newPtf = new PtfIsr();
		
		for(final ListIterator<Saldo> iterator =  ptf.getSaldi().listIterator(); iterator.hasNext();){
			
			final SaldoSuitability s  = (SaldoSuitability)iterator.next();
			final SaldoSuitability news = (SaldoSuitability)s.clone();
			
			newPtf.add(news);
		}

		
		return newPtf;
		
	}
	
	
	/**
	 * controllo aderenza ad hoc
	 * @param richiesta55 La richiesta.
	 * @param ptf Il portafoglio da controllare.
	 * @return true se l'aderenza raggiunge la soglia
	 * @throws RiskEngineException Se si sono degli errori a run-time.
	 */
	private boolean inspAD( Richiesta55 richiesta55 , PtfIsr ptf) throws RiskEngineException{

		// non sporco i ptf
		final PtfIsr ptfc = clnSldPtf(ptf);
		final AssetAllocation  aaMod = richiesta55.getAssetAllocationPtfModello();
		

		// The copy is allocated against the model, using importoInvestibile as the base amount.
		final AssetAllocation aaPtf = GestoreAssetAllocationPPEAbstract.getInstance().creaAssetAllocationPAAPerPtf(ptfc, aaMod, richiesta55.getParametriPicking().getImportoInvestibile().doubleValue());

		final double  aderenzaPtf =   GestoreAssetAllocationPPE.getInstance().getAderenza55(aaPtf,aaMod,2);

		// Threshold is the lower of the minimum aderence and aderenzaOld plus the increment. A
		// MIN_ADERENZA_POSIZIONI_CRITICHE of -1 falls back to MIN_ADERENZA. Example: minimum 0.8,
		// increment 0.05 and old 0.6 give 0.65, while old 0.9 gives 0.8. A portfolio below the
		// minimum only has to improve by the increment.
		return aderenzaPtf >= Math.min((EngineUtils.areEqual(PPEVariablesI.MIN_ADERENZA_POSIZIONI_CRITICHE.doubleValue(),-1) ? PPEVariablesI.MIN_ADERENZA.doubleValue() : PPEVariablesI.MIN_ADERENZA_POSIZIONI_CRITICHE.doubleValue()), richiesta55.getAderenzaOld()+PPEVariablesI.INCREMENTO_ADERENZA_MIGLIORATIVA.doubleValue());

	}
	

	/**
	 * Gestione della scelta dei titoli messi in vendita.
	 * @param richiesta55 La richiesta.
	 */
	@Override
	protected void gestisciSceltaTitoli(Richiesta55 richiesta55){
		
		// Order matters. The RC, concentration, liquidity, aderence and liquidabilità choices skip
		// titles already in the final list, and concentration excludes issuers of titles picked
		// before it. The RCST and market risk choices add without checking.
		gestisciSceltaTitoliPerRischioCreditoST(richiesta55);
		
		gestisciSceltaTitoliPerRischioCredito(richiesta55);
	
		gestisciSceltaTitoliPerRischioMercato(richiesta55);
		
		gestisciSceltaTitoliPerRischioConcentrazione(richiesta55);
		
		gestisciSceltaTitoliPerLiquidita(richiesta55);
		
		gestisciSceltaTitoliPerAderenza(richiesta55);
		
		gestisciSceltaTitoliPerLiquidabilita(richiesta55);
		
	}
	
	
	/**
	 * Gestione della scelta dei titoli messi in vendita per il rischio credito (smontaggio short).
	 * @param richiesta55 La richiesta.
	 */
	private void gestisciSceltaTitoliPerRischioCreditoST(Richiesta55 richiesta55) {
		
		List<InfoTitoloPosizioniCritiche> lrcst = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioCreditoST();
		
		if (lrcst.isEmpty()){
			return;
		}
		
		if (LOGGER.isDebugEnabled()){
			for (Iterator<InfoTitoloPosizioniCritiche> iterator = lrcst.iterator(); iterator.hasNext();) {
				InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = iterator.next();
				LOGGER.debug("Posizione critica RCST: "+infoTitoloPosizioniCritiche.getCodiceCompleto());
			}
		}
		
		// si prendono tutte le posizioni
		richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale().addAll(lrcst);
		
	}


	/**
	 * Gestione della scelta dei titoli messi in vendita per il rischio di mercato.
	 * @param richiesta55 La richiesta.
	 */
	private void gestisciSceltaTitoliPerRischioMercato(Richiesta55 richiesta55){
		
		List<InfoTitoloPosizioniCritiche> listaPosizioniCritichePerRischioMercato = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioMercato();

		if (listaPosizioniCritichePerRischioMercato.isEmpty()){
			return;
		}
		
		/***
		 * Definisco il numero di titoli che verranno presi per rischio mercato.
		 ***/
		int q = richiesta55.getNumeroControlliInadeguati();
		int n = richiesta55.getNumeroTitoliDaAnalizzare();
		// h = max(1, min(q-1, n-1)). Example: q 3 and n 5 give 2, and q 1 gives 1, so at least one
		// market title is taken when the list is not empty.
		int h = Math.max(1, Math.min(q-1,n-1));
		
		int numTitoli = 0;		
		for(Iterator<InfoTitoloPosizioniCritiche> iterator = listaPosizioniCritichePerRischioMercato.iterator(); iterator.hasNext();){
			InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = iterator.next();
			LOGGER.debug("Posizione critica RM: " + infoTitoloPosizioniCritiche.getCodiceCompleto());
			// The title is logged before this check, so the log can show one title more than were
			// taken.
			if (numTitoli == h){
				break;
			}
			richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale().add(infoTitoloPosizioniCritiche);
			numTitoli++;
		}

	}


	/**
	 * Gestione della scelta dei titoli messi in vendita per l'aderenza.
	 * @param richiesta55 La richiesta.
	 */
	private void gestisciSceltaTitoliPerAderenza(Richiesta55 richiesta55){

		List<InfoTitoloPosizioniCritiche> lad = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerAderenza();
		
		if (lad.isEmpty()){
			return;
		}
		
		/***
		 * Definisco l'unico titolo scelto per sistemare l'aderenza.
		 ***/
		for (Iterator<InfoTitoloPosizioniCritiche> iterator = lad.iterator(); iterator.hasNext();) {
			// The loop stops at the first title not yet selected, so at most one aderence title is
			// added.
			InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = iterator.next();
			List<InfoTitoloPosizioniCritiche> listaInfoTitoloPosizioniCriticheDaSegnalareFinale = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale();
			String codice = infoTitoloPosizioniCritiche.getCodiceCompleto();
			if (!isTitoloInLista(codice, listaInfoTitoloPosizioniCriticheDaSegnalareFinale)){
				LOGGER.debug("Posizione critica per aderenza: " + codice);
				listaInfoTitoloPosizioniCriticheDaSegnalareFinale.add(infoTitoloPosizioniCritiche);
				break;
			}
		}
		
	}


	/**
	 * Gestione della scelta dei titoli messi in vendita per la liquidabilità.
	 * @param richiesta55 La richiesta.
	 */
	private void gestisciSceltaTitoliPerLiquidabilita(Richiesta55 richiesta55){
		
		List<InfoTitoloPosizioniCritiche> lliq = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerLiquidabilita();
		
		if (lliq.isEmpty()){
			return;
		}

		for (Iterator<InfoTitoloPosizioniCritiche> iterator = lliq.iterator(); iterator.hasNext();) {
			// As for aderence, at most one liquidabilità title is added.
			InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = iterator.next();
			String codice = infoTitoloPosizioniCritiche.getCodiceCompleto();
			List<InfoTitoloPosizioniCritiche> listaInfoTitoloPosizioniCriticheDaSegnalareFinale = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale();
			if (!isTitoloInLista(codice, listaInfoTitoloPosizioniCriticheDaSegnalareFinale)){
				LOGGER.debug("Posizione critica per HP: " + codice);
				listaInfoTitoloPosizioniCriticheDaSegnalareFinale.add(infoTitoloPosizioniCritiche);
				break;
			}
		}
		
	}


	/**
	 * Gestione della scelta dei titoli messi in vendita per il rischio credito.
	 * @param richiesta55 La richiesta.
	 */
	private void gestisciSceltaTitoliPerRischioCredito(Richiesta55 richiesta55){
				
		List<InfoTitoloPosizioniCritiche> lrc = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioCredito();

		if (lrc.isEmpty()){
			return;
		}

		/***
		 * Definisco l'unico titolo scelto per sistemare il rischio credito.
		 ***/
		for (Iterator<InfoTitoloPosizioniCritiche> iterator = lrc.iterator(); iterator.hasNext();) {
			// At most one credit risk title is added; titles already chosen for RCST are skipped.
			InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = iterator.next();
			List<InfoTitoloPosizioniCritiche> listaInfoTitoloPosizioniCriticheDaSegnalareFinale = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale();
			String codice = infoTitoloPosizioniCritiche.getCodiceCompleto();
			if (!isTitoloInLista(codice, listaInfoTitoloPosizioniCriticheDaSegnalareFinale)){
				LOGGER.debug("Posizione critica RC: " + codice);
				listaInfoTitoloPosizioniCriticheDaSegnalareFinale.add(infoTitoloPosizioniCritiche);
				break;
			}
		}

	}
	
	
	/**
	 * Gestione della scelta dei titoli messi in vendita per la liquidit&agrave;.
	 * @param richiesta55 La richiesta.
	 */
	private void gestisciSceltaTitoliPerLiquidita(Richiesta55 richiesta55){				

		gestisciControlloLiquidita(richiesta55);

		List<InfoTitoloPosizioniCritiche> listaPosizioniCritichePerLiquidita = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerLiquidita();
		
		if (listaPosizioniCritichePerLiquidita.isEmpty()){
			return;
		}
		
		for (Iterator<InfoTitoloPosizioniCritiche> iterator = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerLiquidita().iterator(); iterator.hasNext();) {
			InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = iterator.next();
			String codice = infoTitoloPosizioniCritiche.getCodiceCompleto();
			LOGGER.debug("Posizione critica per liquidita': "+codice);
			List<InfoTitoloPosizioniCritiche> listaInfoTitoloPosizioniCriticheDaSegnalareFinale = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale();
			if (!isTitoloInLista(codice, listaInfoTitoloPosizioniCriticheDaSegnalareFinale)){
				listaInfoTitoloPosizioniCriticheDaSegnalareFinale.add(infoTitoloPosizioniCritiche);
			}
		}
		
	}
	
	
	/**
	 * Gestione della scelta dei titoli messi in vendita per la concentrazione.
	 * @param richiesta55 La richiesta.
	 */
	private void gestisciSceltaTitoliPerRischioConcentrazione(Richiesta55 richiesta55){
		
		gestisciControlloConcentrazione(richiesta55);
				
		List<InfoTitoloPosizioniCritiche> listaPosizioniCritichePerRischioConcentrazione = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioConcentrazione();

		if(listaPosizioniCritichePerRischioConcentrazione.isEmpty()){
			return;
		}
		
		for (Iterator<InfoTitoloPosizioniCritiche> iterator = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioConcentrazione().iterator(); iterator.hasNext();) {
			InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = iterator.next();
			String codice = infoTitoloPosizioniCritiche.getCodiceCompleto();
			LOGGER.debug("Posizione critica per concentrazione: "+codice);
			List<InfoTitoloPosizioniCritiche> listaInfoTitoloPosizioniCriticheDaSegnalareFinale = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale();
			if (!isTitoloInLista(codice, listaInfoTitoloPosizioniCriticheDaSegnalareFinale)){
				listaInfoTitoloPosizioniCriticheDaSegnalareFinale.add(infoTitoloPosizioniCritiche);
			}
		}

	}
	

	/**
	 * Metodo che effettua la gestione del controllo dell'aderenza.
	 * @param richiesta55 La richiesta.
	 * @throws RiskEngineException Se si sono degli errori a run-time.
	 */
	private void gestisciControlloAderenza(Richiesta55 richiesta55) throws RiskEngineException{
		
		// The value -1 means the dedicated minimum is not set, so MIN_ADERENZA is used.
		richiesta55.setMinAderenza(EngineUtils.areEqual(PPEVariablesI.MIN_ADERENZA_POSIZIONI_CRITICHE.doubleValue(),-1) ? 
				PPEVariablesI.MIN_ADERENZA.doubleValue() : 
					PPEVariablesI.MIN_ADERENZA_POSIZIONI_CRITICHE.doubleValue());
		
		// Only below the minimum: the failure count goes up, which widens the market risk choice,
		// and aderence candidates are collected.
		if (richiesta55.getAderenzaOld() < richiesta55.getMinAderenza()){
			
			List<InfoTitoloPosizioniCritiche> lad = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerAderenza();
		
			/*** AUMENTO IL NUMERO DI CONTROLLI INADEGUATI ***/
			richiesta55.setNumeroControlliInadeguati(richiesta55.getNumeroControlliInadeguati()+1);
			
			for (Iterator iterator = richiesta55.getPtfInEssere().getSaldi().iterator(); iterator.hasNext();) {
				SaldoSuitability saldo = (SaldoSuitability) iterator.next();
				InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = richiesta55.getInfoTitoliPosizioniCriticheMap().get(saldo.getCodiceCompleto());
				if (infoTitoloPosizioniCritiche != null){
					// A title is a candidate only with positive cTev and a weight
					// ctv/importoInvestibile of at least SOGLIA_MIN_CRIT_AD. Example: ctv 5000
					// over 100000 is a weight of 0.05.
					if ((infoTitoloPosizioniCritiche.getCTev() > 0) && ((saldo.getCtv()/richiesta55.getParametriPicking().getImportoInvestibile()) >= PPEVariablesI.SOGLIA_MIN_CRIT_AD.doubleValue())){
						lad.add(infoTitoloPosizioniCritiche);
					}
				}
			}
			
			// Sorted descending so that index 0 holds the largest cTev used for the cut.
			Collections.sort(lad, new CTEVdecrescenteTitoliPosizioniCriticheComparator());
			
			// Keeps titles whose cTev is above PERC_CTEV times the largest. Example: largest 0.04
			// and PERC_CTEV 0.5 give a cut of 0.02, so a title at 0.02 is dropped. The largest
			// stays only while PERC_CTEV is below 1. A single candidate is never cut.
			if (lad.size() > 1){
				double min = BigDecimal.valueOf(lad.get(0).getCTev()).multiply(BigDecimal.valueOf(PPEVariablesI.PERC_CTEV.doubleValue())).doubleValue();
				for (ListIterator<InfoTitoloPosizioniCritiche> iterator = lad.listIterator(); iterator.hasNext();) {
					InfoTitoloPosizioniCritiche itpc = iterator.next();
					if (itpc.getCTev() <= min){
						iterator.remove();
					}
				}
			}
		}
	}
	
	
	/**
	 * Metodo che effettua il controllo di adeguatezza per mifid.
	 * @param richiesta55 La richiesta.
	 * @throws RiskEngineException Se si sono degli errori a run-time.
	 */
	private void gestisciAdeguatezzaControlloSuitabilityPerPtfTestPosizioniCritiche(Richiesta55 richiesta55) throws RiskEngineException{
						
		PtfIsr ptfOrig = richiesta55.getPtfOrigTestPosizioniCritiche();
		PtfIsr ptfDelta = richiesta55.getPtfDeltaTestPosizioniCritiche();
		PtfIsr ptfSomma = richiesta55.getPtfSommaTestPosizioniCritiche();
		
		richiesta55.setPtfOriginale(ptfOrig);
		richiesta55.setPtfDelta(ptfDelta);
		richiesta55.setPtf(ptfSomma);
		
		Messaggio messaggio = new Messaggio();
		messaggio.setRichiesta(richiesta55);
		
		// The request carries the test portfolios set above. gestisciControlliSuitability then
		// reads the esito and results from the request, so it must come after this call.
		processaRichiesta31(messaggio);
		
		gestisciControlliSuitability(richiesta55);
		
	}
	

	/**
	 * Metodo che effettua la gestione dei controlli della suitability.
	 * @param richiesta55 La richiesta.
	 * @throws RiskEngineException Se si sono degli errori a run-time.
	 */
	private void gestisciControlliSuitability(Richiesta55 richiesta55) throws RiskEngineException{

		/***
		 * Esito globale 2 (inadeguato): ho avuto controlli falliti.
		 ***/
		if (richiesta55.getEsito() == 2){
			
			// Only the six codes below count as failures; an RCONCCOMPL_13 failure is not counted.
			// The count is added to numeroControlliInadeguati, which sets how many market titles
			// are taken. Concentration and liquidity results are only stored, because their titles
			// are chosen later against the final list.
			int nConSEsignInad = 0;
			RisultatoControlloCompleto risContCompConcentrazione = null;
			RisultatoControlloCompleto risContCompLiquidita = null;
			for(Iterator iterator = richiesta55.getRisultatiControlli().iterator(); iterator.hasNext();){
				RisultatoControlloCompleto risContComp = (RisultatoControlloCompleto)iterator.next();
			
				if(risContComp.getRisultatoComplessivo().getEsito() == 2){
					
					if (risContComp.getCodice().equalsIgnoreCase("RMMIGL_13")){
						nConSEsignInad++;
						gestisciControlloRischioMercato(richiesta55, risContComp.getControlliPerTitoloNonAdeguati());
					}
					else if (risContComp.getCodice().equalsIgnoreCase("TMDMIGL_13")){
						nConSEsignInad++;
						gestisciControlloLiquidabilita(richiesta55,risContComp);
					}
					else if (risContComp.getCodice().equalsIgnoreCase("RCMIGL_13")){
						nConSEsignInad++;
						gestisciControlloRischioCredito(richiesta55, risContComp.getControlliPerTitoloNonAdeguati());
					}
					else if (risContComp.getCodice().equalsIgnoreCase("RCSMIGL_13")){
						nConSEsignInad++;
						gestisciControlloRischioCreditoST(richiesta55, risContComp);
					}
					else if (risContComp.getCodice().equalsIgnoreCase("RCONC_13")){
						nConSEsignInad++;
						risContCompConcentrazione = risContComp;
					}
					else if (risContComp.getCodice().equalsIgnoreCase("LIQMIGL_13")){
						nConSEsignInad++;
						risContCompLiquidita = risContComp;
					}
					
				}
			}
			
			
			if (risContCompConcentrazione != null){
				richiesta55.setRisContCompConcentrazione(risContCompConcentrazione);
			}
			
					
			if (risContCompLiquidita != null){
				richiesta55.setRisContCompLiquidita(risContCompLiquidita);
			}
			
			
			/***
			 * Aumento il numero di controlli falliti in modo da gestire la scelta dei titoli da vendere ad hoc.
			 ***/
			richiesta55.setNumeroControlliInadeguati(richiesta55.getNumeroControlliInadeguati()+nConSEsignInad);
			
		}
		
	}
			

	/**
	 * Metodo che gestisce le informazioni sulla liquidita' per il fallimento di quest'ultima.
	 * @param richiesta55 La richiesta.
	 */
	@SuppressWarnings("unchecked")
	private void gestisciControlloLiquidita(Richiesta55 richiesta55){
							
		RisultatoControlloCompleto risContComp = richiesta55.getRisContCompLiquidita();
		
		if (risContComp == null){
			return;
		}
			
		List<SaldoSuitability> l = (List<SaldoSuitability>)risContComp.getGenericData();
		
		// With no liquidity list, or an empty one, nothing is flagged.
		if (l == null || l.isEmpty()) return;
			
		Collections.sort(l,new Comparator<SaldoSuitability>(){
			public int compare(SaldoSuitability s1, SaldoSuitability s2) {
				return -Double.compare(s1.getCtv(), s2.getCtv());
			}
		});
		
		// Collections.sort is stable. After this sort by liquidity risk, titles with equal risk
		// keep the descending ctv order from the first sort. Both sorts reorder the control's own
		// list in place.
		Collections.sort(l, new Comparator<SaldoSuitability>(){
			public int compare(SaldoSuitability s1, SaldoSuitability s2) {
				return -Double.compare(s1.getMisureIsrSaldo().getRischioLiquidita(), s2.getMisureIsrSaldo().getRischioLiquidita());
			}
		});
		
		for(Iterator<SaldoSuitability> iterator = l.iterator(); iterator.hasNext();){
			SaldoSuitability s = iterator.next();
			InfoTitoloPosizioniCritiche i = richiesta55.getInfoTitoliPosizioniCriticheMap().get(s.getCodiceCompleto());
			if (i == null) continue;
			richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerLiquidita().add(i);
		}

	}
				
	
	/**
	 * Metodo che gestisce le informazioni sulla concentrazione per il fallimento di quest'ultima.
	 * @param richiesta55 La richiesta.
	 */
	@SuppressWarnings("unchecked")
	private void gestisciControlloConcentrazione(Richiesta55 richiesta55){

		
		RisultatoControlloCompleto risContComp = richiesta55.getRisContCompConcentrazione();
		
		if (risContComp == null){
			return;
		}
		
		List<SaldoSuitability> l = (List<SaldoSuitability>)risContComp.getGenericData();
		
		if (l == null || l.isEmpty()) return;
		
		Collections.sort(l,new Comparator<SaldoSuitability>(){
			public int compare(SaldoSuitability s1, SaldoSuitability s2) {
				return -Double.compare(s1.getCtv(), s2.getCtv());
			}
		});
		
		// emittenti dei titoli già segnalati
		Set<String> emit = new HashSet<String>();
		// Collects the issuers of titles already selected, which at this point are the RCST,
		// credit and market risk picks. Saldi from these issuers are not added, so this must run
		// after those choices.
		for(Iterator<InfoTitoloPosizioniCritiche> iterator = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale().iterator(); iterator.hasNext();){
			InfoTitoloPosizioniCritiche i = iterator.next();
			ParametriCatalogo13 pc = (ParametriCatalogo13) GestoreSuitability.getInstance().getParametroCatalogo(i.getCodiceCatalogo());
			if (pc == null) continue;
			emit.add(pc.getCodEmittente());
		}
		
		for(Iterator<SaldoSuitability> iterator = l.iterator(); iterator.hasNext();){
			SaldoSuitability s = iterator.next();
			ParametriCatalogo13 pc = (ParametriCatalogo13) GestoreSuitability.getInstance().getParametroCatalogo(s.getCodiceCatalogo());
			// A saldo without catalog parameters has no known issuer and is always kept.
			if (pc == null || !emit.contains(pc.getCodEmittente())){
				InfoTitoloPosizioniCritiche i = richiesta55.getInfoTitoliPosizioniCriticheMap().get(s.getCodiceCompleto());
				if (i == null) continue;
				richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioConcentrazione().add(i);
			}
		}
	}


	/**
	 * Metodo che gestisce le informazioni sul rischio mercato per il fallimento di quest'ultimo.
	 * @param richiesta55 La richiesta.
	 * @throws RiskEngineException Se si sono degli errori a run-time.
	 */
	private void gestisciControlloRischioMercato(Richiesta55 richiesta55
			,Map<String,RisultatoControllo> controlliPerTitoloNonAdeguatiMap) throws RiskEngineException{
				
		List<InfoTitoloPosizioniCritiche> lrm = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioMercato();
		
		// Without per-title failures, every title of the sum portfolio with positive MVarP becomes
		// a candidate.
		if (controlliPerTitoloNonAdeguatiMap == null || controlliPerTitoloNonAdeguatiMap.keySet().isEmpty()){
			PtfIsr ptfSomma = richiesta55.getPtfSommaTestPosizioniCritiche();
			for(Object saldoObject : ptfSomma.getSaldi()){
				SaldoSuitability saldoPtfSomma = (SaldoSuitability) saldoObject;
				InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = richiesta55.getInfoTitoliPosizioniCriticheMap().get(saldoPtfSomma.getCodiceCompleto());
				if ((infoTitoloPosizioniCritiche != null) && (infoTitoloPosizioniCritiche.getMVarP() > 0)){
					lrm.add(infoTitoloPosizioniCritiche);
				}
			}			
		}
		else {
			for (String codiceTitolo : controlliPerTitoloNonAdeguatiMap.keySet()) {
				InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = richiesta55.getInfoTitoliPosizioniCriticheMap().get(codiceTitolo);
				if ((infoTitoloPosizioniCritiche != null) && (infoTitoloPosizioniCritiche.getMVarP() > 0)){
					lrm.add(infoTitoloPosizioniCritiche);
				}				
			}
		}
				
		Collections.sort(lrm, new MvarpDecrescenteTitoliPosizioniCriticheComparator());
		
		// Same cut as for aderence: titles at or below PERC_RM times the largest MVarP are
		// dropped.
		if (lrm.size() > 1){
			double min = BigDecimal.valueOf(lrm.get(0).getMVarP()).multiply(BigDecimal.valueOf(PPEVariablesI.PERC_RM.doubleValue())).doubleValue();
			for (Iterator iterator = lrm.listIterator(); iterator.hasNext();) {
				InfoTitoloPosizioniCritiche itpc = (InfoTitoloPosizioniCritiche) iterator.next();
				if (itpc.getMVarP() <= min){
					iterator.remove();
				}
			}
		}
		
	}
	
	
	/**
	 * Metodo che gestisce le informazioni sul rischio credito per il fallimento di quest'ultimo.
	 * @param richiesta55 La richiesta.
	 * @throws RiskEngineException Se si sono degli errori a run-time.
	 */
	private void gestisciControlloRischioCredito(Richiesta55 richiesta55
			,Map<String,RisultatoControllo> controlliPerTitoloNonAdeguatiMap) throws RiskEngineException{
		
		List<InfoTitoloPosizioniCritiche> lrc = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioCredito();
		
		// Without per-title failures, every title of the sum portfolio with positive ConRC becomes
		// a candidate.
		if (controlliPerTitoloNonAdeguatiMap == null || controlliPerTitoloNonAdeguatiMap.keySet().isEmpty()){
			PtfIsr ptfSomma = richiesta55.getPtfSommaTestPosizioniCritiche();
			for(Object saldoObject : ptfSomma.getSaldi()){
				SaldoSuitability saldoPtfSomma = (SaldoSuitability) saldoObject;
				InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = richiesta55.getInfoTitoliPosizioniCriticheMap().get(saldoPtfSomma.getCodiceCompleto());
				if ((infoTitoloPosizioniCritiche != null) && (infoTitoloPosizioniCritiche.getConRC() > 0)){
					lrc.add(infoTitoloPosizioniCritiche);
				}
			}			
		}
		else {
			for (String codiceTitolo : controlliPerTitoloNonAdeguatiMap.keySet()) {
				InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = richiesta55.getInfoTitoliPosizioniCriticheMap().get(codiceTitolo);
				if ((infoTitoloPosizioniCritiche != null) && (infoTitoloPosizioniCritiche.getConRC() > 0)){
					lrc.add(infoTitoloPosizioniCritiche);
				}				
			}
		}
				
		Collections.sort(lrc, new ConRCdecrescenteTitoliPosizioniCriticheComparator());
		
		// Titles at or below PERC_RC times the largest ConRC are dropped.
		if (lrc.size() > 1){
			double min = BigDecimal.valueOf(lrc.get(0).getConRC()).multiply(BigDecimal.valueOf(PPEVariablesI.PERC_RC.doubleValue())).doubleValue();
			for (ListIterator<InfoTitoloPosizioniCritiche> iterator = lrc.listIterator(); iterator.hasNext();) {
				InfoTitoloPosizioniCritiche itpc = iterator.next();
				if (itpc.getConRC() <= min){
					iterator.remove();
				}
			}
		}
		
	}
	
	
	/**
	 * Metodo che gestisce le informazioni sul rischio credito (smontaggio short) per il fallimento di quest'ultimo.
	 * @param richiesta55 La richiesta.
	 */
	@SuppressWarnings("unchecked")
	private void gestisciControlloRischioCreditoST(Richiesta55 richiesta55, RisultatoControlloCompleto risContComp){

		
		List<Set<String>> lSet = (List<Set<String>>)risContComp.getGenericData();
		
		if (lSet == null){
			return;
		}
		
		// ricevo uno o due insiemi di codici
		List<InfoTitoloPosizioniCritiche> lrcst = richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioCreditoST();
		// With one non-empty set, its titles are added in set order. With two sets and a non-empty
		// first one, the first set is added in set order, then the second sorted by ul1y_perc.
		// Other two-set cases add only the second set. Any other size adds nothing.
		if( lSet.size() == 1 && lSet.get(0) != null && !lSet.get(0).isEmpty()  ){
			mngRCst1(richiesta55,lSet,lrcst);
		}
		else if( lSet.size() == 2 && lSet.get(0) != null && !lSet.get(0).isEmpty() ) {
			mngRCst1(richiesta55,lSet,lrcst);
			mngRCst2(richiesta55,lSet,lrcst);
			
		}
		else if( lSet.size() == 2 ) {
			mngRCst2(richiesta55,lSet,lrcst);
		}
			
		
	}
	
	
	private void mngRCst1(Richiesta55 richiesta55, List<Set<String>> lSet, List<InfoTitoloPosizioniCritiche>lrcst){
		
		for(Iterator<String> iterator = lSet.get(0).iterator(); iterator.hasNext();){
			
			String codice = iterator.next();  
			
			InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = richiesta55.getInfoTitoliPosizioniCriticheMap().get(codice);
			if (infoTitoloPosizioniCritiche == null ) continue;
			lrcst.add(infoTitoloPosizioniCritiche);
			
		}
	}
	
	private void mngRCst2(Richiesta55 richiesta55, List<Set<String>> lSet, List<InfoTitoloPosizioniCritiche>lrcst){
		
		final List<InfoTitoloPosizioniCritiche>lrcstTmp = new ArrayList<InfoTitoloPosizioniCritiche>();
		// raccolgo i titoli del secondo insieme e li ordino
		for(Iterator iterator = lSet.get(1).iterator(); iterator.hasNext();){
			
			String codice = (String)iterator.next();  
			
			InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = richiesta55.getInfoTitoliPosizioniCriticheMap().get(codice);
				if (infoTitoloPosizioniCritiche == null ) continue;
				lrcstTmp.add(infoTitoloPosizioniCritiche);
				
		}
		
		
		// Descending ul1y_perc. The sorted titles are appended after those already in lrcst.
		Collections.sort(lrcstTmp, new Comparator<InfoTitoloPosizioniCritiche>() {
			@Override
			public int compare( InfoTitoloPosizioniCritiche i1 ,  InfoTitoloPosizioniCritiche i2  ) {
				return -Double.compare(i1.getUl1y_perc(), i2.getUl1y_perc());
			}
			});
		
		lrcst.addAll(lrcstTmp);
		
	}

	
	/**
	 * Metodo che gestisce le informazioni sulla liquidabilita' per il fallimento di quest'ultima.
	 * @param richiesta55 La richiesta.
	 */
	@SuppressWarnings("unchecked")
	private void gestisciControlloLiquidabilita(Richiesta55 richiesta55, RisultatoControlloCompleto risContComp){

		/*** RECUPERO LA LISTA DEI SALDI APPARTENENTI AL BUCKET DEI TITOLI FALLITI E SUCCESSIVI ***/
		List<SaldoSuitability> saldiBucketFallitoConSuccessivi = (List<SaldoSuitability>)risContComp.getGenericData();

		// There is no null check; a failed TMDMIGL_13 control must supply a list of saldi.
		ordinaListaSaldiPerCtvCrescente(saldiBucketFallitoConSuccessivi);

		for (Iterator<SaldoSuitability> iterator = saldiBucketFallitoConSuccessivi.iterator(); iterator.hasNext();) {
			SaldoSuitability saldo = iterator.next();
			LOGGER.debug("Titolo in Bucket fallito o successivi: "+saldo.getCodiceCompleto());
		}

		/*** AGGIUNGO I TITOLI INTERESSATI ALLA LISTA PER LIQUIDABILITA' ***/
		for (Iterator<SaldoSuitability> iterator = saldiBucketFallitoConSuccessivi.iterator(); iterator.hasNext();) {
			SaldoSuitability saldo = iterator.next();
			InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = richiesta55.getInfoTitoliPosizioniCriticheMap().get(saldo.getCodiceCompleto());
			if (infoTitoloPosizioniCritiche == null){
				continue;
			}
			richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerLiquidabilita().add(infoTitoloPosizioniCritiche);
		}

	}
	

	/**
	 * Metodo che effettua la gestione delle posizioni critiche.
	 * @param richiesta55 La richiesta.
	 * @throws RiskEngineException Se si sono degli errori a run-time.
	 */
	private void gestisciPosizioniCritiche(Richiesta55 richiesta55) throws RiskEngineException{		

		PtfIsr ptfInEssere = richiesta55.getPtfInEssere();
		for(Object saldoObject : ptfInEssere.getSaldi()){
			SaldoSuitability saldoPtfInEssere = (SaldoSuitability) saldoObject;
			// The product manager must be a GestoreProdottiPPE13. Titles without product
			// parameters get no output row.
			GestoreProdottiPPE13 gp = (GestoreProdottiPPE13) GestoreProdottiPPEAbstract.getInstance();
			ParametriProdotto pp = gp.getParametriProdotto(saldoPtfInEssere.getCodiceCompleto());
			if (pp != null){
				InfoCritiche infoCritiche = new InfoCritiche13(richiesta55, pp, saldoPtfInEssere);
				aggiornaListaPosizioniCritiche(richiesta55, saldoPtfInEssere.getCodiceCompleto(), infoCritiche);
			}
		}
		
	}


	/**
	 * Metodo che aggiorna la lista delle posizioni critiche.
	 * @param richiesta55 La richiesta.
	 * @param codiceCompleto Il codice della posizione da mettere nella lista delle posizioni critiche.
	 * @param infoCritiche Le informazioni critiche del titolo.
	 */
	@Override
	protected void aggiornaListaPosizioniCritiche(Richiesta55 richiesta55, String codiceCompleto, InfoCritiche infoCritiche){
		
		String codiceAttributo = null;
		String valoreAttributo = null;
		
		TitoloPosizioniCritiche titoloPosizioniCritiche = new TitoloPosizioniCritiche();
		titoloPosizioniCritiche.setCodiceTitolo(codiceCompleto);		

		codiceAttributo = PPEVariablesI.FLAG_BLACK_LIST.getValue();
		valoreAttributo = (infoCritiche.isTitoloInBlackList() ? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() : PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue());
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo));
		
		codiceAttributo = PPEVariablesI.FLAG_WHITE_LIST.getValue();
		valoreAttributo = (infoCritiche.isTitoloInWhiteList() ? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() : PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue());
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo));
		
		codiceAttributo = PPEVariablesI.FLAG_SCADENZA.getValue();
		valoreAttributo = (infoCritiche.isTitoloInScadenzaEntroPeriodoScadenza() ? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() : PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue());
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo));
		
		codiceAttributo = PPEVariablesI.FLAG_ILLIQUIDO.getValue();
		valoreAttributo = (infoCritiche.isTitoloIlliquido() ? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() : PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue());
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo));
		
		codiceAttributo = PPEVariablesI.FLAG_TIPO_DEFAULT.getValue();
		valoreAttributo = (infoCritiche.isTitoloMantieniDefault() ? PPEVariablesI.VALORE_MANTIENI_FLAG_TIPO_DEFAULT.getValue() : PPEVariablesI.VALORE_VENDI_FLAG_TIPO_DEFAULT.getValue());
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo));
		
		codiceAttributo = PPEVariablesI.FLAG_CRITICO.getValue();
		valoreAttributo = (isTitoloInLista(codiceCompleto, richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalareFinale()) ? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() : PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue()); 
		String valoreAttributoFlagCritico = valoreAttributo;
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo));
		
		codiceAttributo = PPEVariablesI.FLAG_CRITICO_MERCATO.getValue();
		// A per-risk flag is active only when the title is in that risk list and also in the final
		// list.
		valoreAttributo = (isTitoloInLista(codiceCompleto, richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioMercato()) && PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue().equalsIgnoreCase(valoreAttributoFlagCritico) ? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() : PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue());
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo));
		
		codiceAttributo = PPEVariablesI.FLAG_CRITICO_CREDITO.getValue();
		valoreAttributo = (isTitoloInLista(codiceCompleto, richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioCredito()) && PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue().equalsIgnoreCase(valoreAttributoFlagCritico) ? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() : PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue());
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo));
		
		codiceAttributo = PPEVariablesI.FLAG_CRITICO_CREDITO_ST.getValue();
		valoreAttributo = (isTitoloInLista(codiceCompleto, richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioCreditoST()) && PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue().equalsIgnoreCase(valoreAttributoFlagCritico) ? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() : PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue());
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo));
		
		codiceAttributo = PPEVariablesI.FLAG_CRITICO_HP.getValue();
		valoreAttributo = (isTitoloInLista(codiceCompleto, richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerLiquidabilita()) && PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue().equalsIgnoreCase(valoreAttributoFlagCritico) ? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() : PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue());
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo));
		
		codiceAttributo = PPEVariablesI.FLAG_CRITICO_CONCENTRAZIONE.getValue();
		valoreAttributo = (isTitoloInLista(codiceCompleto, richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioConcentrazione()) && PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue().equalsIgnoreCase(valoreAttributoFlagCritico) ? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() : PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue());
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo));
		
		codiceAttributo = PPEVariablesI.FLAG_CRITICO_LIQUIDITA.getValue();
		valoreAttributo = (isTitoloInLista(codiceCompleto, richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerLiquidita()) && PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue().equalsIgnoreCase(valoreAttributoFlagCritico) ? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() : PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue());
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo));
		
		codiceAttributo = PPEVariablesI.FLAG_CRITICO_ADERENZA.getValue();
		valoreAttributo = (isTitoloInLista(codiceCompleto, richiesta55.getListaInfoTitoloPosizioniCriticheDaSegnalarePerAderenza()) && PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue().equalsIgnoreCase(valoreAttributoFlagCritico) ? PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue() : PPEVariablesI.VALORE_FLAG_DISATTIVO_0.getValue());
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo));
		
		codiceAttributo = PPEVariablesI.FLAG_VENDITA.getValue();
		// For a critical title in propVenMap, the recorded ctv to keep is written as text, where
		// "0.0" means full sale. In every other case "-1" is written.
		valoreAttributo = ((richiesta55.getPropVenMap().containsKey(codiceCompleto) && 
				PPEVariablesI.VALORE_FLAG_ATTIVO_1.getValue().equalsIgnoreCase(valoreAttributoFlagCritico)) ? 
						String.valueOf(richiesta55.getPropVenMap().get(codiceCompleto)) : "-1");
		titoloPosizioniCritiche.getListaAttributi().add(titoloPosizioniCritiche.new Attributo(codiceAttributo, valoreAttributo));
		
		richiesta55.getPortafoglioPosizioniCritiche().add(titoloPosizioniCritiche);		
		
	}
	
	
}
