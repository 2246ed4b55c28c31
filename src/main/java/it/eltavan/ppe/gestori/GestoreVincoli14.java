/*
 * Builds the linear constraints for the picking optimiser from a Richiesta51. Each VincoloPPE
 * pairs a coefficient vector, indexed by title position, with a limit, a comparison type and a
 * constraint type. Sources include credit and market risk limits, asset-class containment,
 * explicit request and strategy constraints (NEW or DELTA, PERC or EURO), concentration
 * thresholds, liquidity buckets, risk liquidity and per-title bounds. Per-title bounds live in the
 * request's mvPtfO map, where the updMapVptfo overloads write them and lvptfo and the
 * concentration loader read them. calcolaCtvManRel fills the relaxed-mantengo amounts that the
 * DELTA percentage conversion later reads, and mnginfov checks the solved session afterwards.
 */
package it.eltavan.ppe.gestori;

import it.eltavan.paaengine.logic.GestoreMappatura;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.paaengine.pickingEngine.model.VincoloType;
import it.eltavan.ppe.algoritmi.sessioniImpl.SessionePickingAbstract;
import it.eltavan.ppe.gestori.model.GestoreCodiciTitoloAbstract;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;
import it.eltavan.ppe.gestori.model.GestoreVincoliAbstract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.isr.supplier.GestoreIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.configurazione.Parameters;
import eltavan.riskEngine.ppe.model.AssetAllocation;
import eltavan.riskEngine.ppe.model.AssetAllocationItem;
import eltavan.riskEngine.ppe.model.InfoAssetClass;
import eltavan.riskEngine.ppe.model.InfoMappaturaPTF;
import eltavan.riskEngine.ppe.model.InfoVincolo;
import eltavan.riskEngine.ppe.model.ItemVincolo;
import eltavan.riskEngine.ppe.model.ParametriSessionePicking;
import eltavan.riskEngine.ppe.model.PortafoglioModelloPPE;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.model.TitoloPPE14;
import eltavan.riskEngine.ppe.model.Vincolo;
import eltavan.riskEngine.ppe.model.VincoloEsteso;
import eltavan.riskEngine.ppe.model.VincoloPPE;
import eltavan.riskEngine.ppe.supplier.ClientePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestorePPE;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.ppe.supplier.SupplierPPE;
import eltavan.riskEngine.rischio.Titolo;
import eltavan.riskEngine.rischio.supplier.GestoreRischio;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriSuitabilityI;
import eltavan.riskEngine.suitabilityEngine.model.governance.ProfiloTolleranzaI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.SogliaConcentrazioneKey;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.ControlloSuitabilityFactory;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloRischioConcentrazione14;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.riskEngine.var.supplier.SupplierVar;
import eltavan.utility.RiskEngineException;

/**
 * Keeps no per-request state of its own: apart from the logger, every method works only on the
 * Richiesta51, the constraint list and the position maps passed in.
 */
@SuppressWarnings("unchecked")
public class GestoreVincoli14 extends GestoreVincoliAbstract implements Parameters {

	//Costruttore
	public GestoreVincoli14(){}
	
	private final static Logger logger = Logger.getLogger(GestoreVincoli14.class);
	
	
	 //vincolo sul rischio di credito
	 @Override
	 public void lvc(Richiesta51 richiesta51, List<VincoloPPE> listaVincoli, ParametriSessionePicking parametri, Map<Integer, TitoloType> p2t){
		 // Default credit-risk limit from the session parameters; it is replaced only when the
		 // request is outside its credit-risk threshold.
		 double s = parametri.getRischioCredito(); //limite sul vincolo
		 if (! richiesta51.isInSogliaRC()) {
				//nel caso di sforamento il rischio di credito del portafoglio 
				//viene vincolato ai valori attuali
				  //occorre calcolare UL1Y del portafoglio
			     PtfIsr ptf = richiesta51.getPtfInEssere();
	   			 // The live portfolio's risk measures are recomputed and then aggregated by the
	   			 // supplier before UL1Y is read, so the limit reflects the current holdings.
	   			 ptf.calcolaMisureRischio(richiesta51.getParametriCalcolo());
			     ((SupplierPPE)richiesta51.getSupplier()).processaPtf(ptf, richiesta51.getParametriCalcolo(), richiesta51.getTipologiaRaggruppamento());
			     s = ptf.getMisureIsrAggregazione().getUl1y_perc(); // limite sul vincolo
			     // Writing the recomputed limit back into the session parameters lets any later
			     // reader of getRischioCredito see the frozen portfolio value instead of the
			     // configured one.
			     parametri.setRischioCredito(s); //settiamo il parametro soglia
			     
	     	}
		 VincoloPPE vincoloPPE = new VincoloPPE();
		 // Constraint type 3 with comparison 1 (the code marks 1 as <=): the weighted sum of
		 // per-title unexpected losses must not exceed s.
		 vincoloPPE.setTipoVincolo(3);
		 vincoloPPE.setTipoConfronto(1);
		 vincoloPPE.setLimite(s);
		 // One coefficient per position, taken from each TitoloPPE's unexpected loss; see
		 // calcolaValoriVincoloCredito for the index precondition.
		 double[] valori = calcolaValoriVincoloCredito(p2t);
		 vincoloPPE.setValori(valori);
	 }
	 
	 /**
	  * Builds the optimiser's view of one title. Expected loss, UL1Y percentage and liquidity risk
	  * come from the saldo's ISR measures. CVaR comes from the risk engine's title, looked up by
	  * the ISIN of the full code. Any measure that cannot be obtained stays 0.
	  */
	 public TitoloPPE createTitoloPPE(Richiesta51 richiesta51, SaldoSuitability saldo,
			 			int indiceOrizzonteTemporale, String codiceCompleto, 
			 			double percMinAllocazione, ParametriProdotto pp) {
		 double cVar = 0.0;
		 double expectedLoss = 0.0;
		 double unexpectedLoss = 0.0;
		 double rischioLiquidita = 0.0;
		 
		 if (saldo != null) { 				
			 // ISR measures are computed on demand only when a request is available to supply
			 // calculation parameters; with a null request and no cached measures, the three ISR
			 // values stay 0.
			 if ((richiesta51 != null) && (saldo.getMisureIsrSaldo() == null)) 
				 saldo.calcolaMisureIsr(richiesta51.getParametriCalcolo());
			 if (saldo.getMisureIsrSaldo() != null) {		
				 expectedLoss = ClientePPEUtils.getExpectedLoss(saldo);
				 unexpectedLoss = saldo.getMisureIsrSaldo().getUl1y_perc();
				 rischioLiquidita = saldo.getMisureIsrSaldo().getRischioLiquidita();
			 }
		 }
		 		// The lookup goes through the ISIN of the full code, so titles unknown to
		 		// GestoreRischio keep cVar at 0.
		 		Titolo titolo = GestoreRischio.getInstance().getTitolo(GestoreTitoli.getInstance().getIsin(codiceCompleto));
			 	if (titolo != null) {
			 		titolo.calcolaMisureRischio(GestoreRischio.getInstance().getParametriCalcoloDefault());
		 			// The risk engine reports CVaR in percent; dividing by 100 gives a fraction,
		 			// for example 4.5 becomes 0.045, matching the fractional weights used
		 			// elsewhere.
		 			cVar = titolo.getMisure().getCVarp() / 100.0;
			 	}  			 
		TitoloPPE titoloPPE = new TitoloPPE14(codiceCompleto, indiceOrizzonteTemporale, 
												percMinAllocazione, 0, 
												expectedLoss, unexpectedLoss, cVar, rischioLiquidita, pp);
		// initTitoloPPE must run before the title is returned so callers receive a fully
		// initialised object.
		titoloPPE.initTitoloPPE();
		return titoloPPE;
	}
	 
	 //vincoli di contenimento sulle asset class della strategia
	 @Override
	 public void lvac(Richiesta51 richiesta51, List<VincoloPPE> listaVincoli, ParametriSessionePicking parametri, Map<Integer, TitoloType> p2t){		 
		 Strategia strategia = richiesta51.getStrategiaEffettiva();
		 Set<String> setContAC = strategia.getSetContenimentoAC();
		 // The containment step runs only when the LOAD_VAC switch is on and the effective
		 // strategy names at least one asset class; otherwise no constraint is added.
		 if (PPEVariablesI.LOAD_VAC.booleanValue() 
				 && setContAC != null && setContAC.size() != 0){
			 //mi trovo l'insieme di asset class in essere mantengo migliorativa di aderenza
			 Map<String,InfoAssetClass> iacMap = detPtfMiglVincAC(richiesta51);
			 //mi trovo i limiti: peso di migliorativa aderenza moltiplicato per PPEVariablesI.TOLL_VINC_AC
			 Map<String,Double> lvac = detLimVincAC(setContAC, iacMap);
			 //mi trovo la mappa titolo - classe di asset allocation
			 Map<String,Map<String,Double>> mact = detMapACt(p2t);
			 //mi trovo la posizione del titolo
			 Map<String,Integer> posTit = detPosTit(p2t);
			 //ricavo i limiti validi
			 listaVincoli.addAll(detVincAC(mact, posTit,lvac));
		 }
	 }
	 
	 /**
	  * Returns asset-class info keyed by class code, or an empty map when determinaInfoAssetClass
	  * finds no free space, so lvac then produces no constraints.
	  */
	 private Map<String, InfoAssetClass> detPtfMiglVincAC(Richiesta51 richiesta51) {
		
		 Map<String, InfoAssetClass> iacMap = new HashMap<String,InfoAssetClass>(); 
		 PtfIsr ptfMantengoMigliorativaAderenza = richiesta51.getPtfMantengo();
	       //est. Mappatura del portafogliop pre migliorativa aderenza 
	       PortafoglioModelloPPE portafoglioModelloPreMigliorativaAderenza = richiesta51.getPtfModello();
	       //ptf in essere 
	       PtfIsr ptfInEssere = richiesta51.getPtfInEssere();

	       // Three mappings are built on the same request: current portfolio, kept (mantengo)
	       // portfolio and model portfolio. Each needs initInfoMappaturaPTF before use.
	       InfoMappaturaPTF infoMappaturaPtfInEssere = new InfoMappaturaPTF(richiesta51, ptfInEssere);
	       infoMappaturaPtfInEssere.initInfoMappaturaPTF();
	       InfoMappaturaPTF infoMappaturaPtfMantengoMigliorativaAderenza = new InfoMappaturaPTF(richiesta51, ptfMantengoMigliorativaAderenza);
	       infoMappaturaPtfMantengoMigliorativaAderenza.initInfoMappaturaPTF();
	       InfoMappaturaPTF infoMappaturaPortafoglioModelloPreMigliorativaAderenza = new InfoMappaturaPTF(richiesta51, portafoglioModelloPreMigliorativaAderenza);
	       infoMappaturaPortafoglioModelloPreMigliorativaAderenza.initInfoMappaturaPTF();

	       // The model mapping comes first because its asset-allocation items decide which classes
	       // are examined.
	       List<InfoAssetClass> liac = determinaInfoAssetClass(richiesta51, 
			   										infoMappaturaPortafoglioModelloPreMigliorativaAderenza, 
			   										infoMappaturaPtfInEssere, 
			   										infoMappaturaPtfMantengoMigliorativaAderenza);
	       //senza spazio libero non vengono restituite informazioni sulle asset class
	       if (liac != null)
	    	   for(InfoAssetClass infoAssetClass : liac)
	    		   iacMap.put(infoAssetClass.getCodiceAC(),infoAssetClass);
	       // When two entries share a class code, the later one replaces the earlier in the map.
	       return iacMap;
	}
	
	
	/**
	* 
	* @param richiesta51
	* @param infoMappaturaPtfModello
	* @param infoMappaturaPtfInEssere
	* @param infoMappaturaPtfMantengoMigliorativaAderenza
	* @return la lista di tutte le asset class valorizzate con informazioni di essere, modello e migliorativa di aderenza
	*/
	private List<InfoAssetClass> determinaInfoAssetClass(	Richiesta51 richiesta51, 
										InfoMappaturaPTF infoMappaturaPtfModello, 
										InfoMappaturaPTF infoMappaturaPtfInEssere, 
										InfoMappaturaPTF infoMappaturaPtfMantengoMigliorativaAderenza) {
		
		List<InfoAssetClass> listaInfoAssetClass = new ArrayList<InfoAssetClass>();
		// If any of the three mappings is null, or the model has no allocation items, an empty
		// list is returned rather than null.
		if ((infoMappaturaPtfModello != null) && (infoMappaturaPtfInEssere != null) && (infoMappaturaPtfMantengoMigliorativaAderenza != null)) {
			
			AssetAllocation aa = infoMappaturaPtfModello.getMappatura();
			if (aa != null && aa.getAssetAllocationItems() != null) {
				List<AssetAllocationItem> listAssetAllocationItem = aa.getAssetAllocationItems();
				ListIterator<AssetAllocationItem> listAssetAllocationItemIterator = listAssetAllocationItem.listIterator();
				
				// Totals collected across all classes in a first pass, then pushed into every
				// InfoAssetClass in a second pass, because each class's improved-adherence weight
				// depends on the totals.
				double eccessoTotaleAC = 0.0;
				double spazioLiberoACinMantengoNonInEccesso = 0.0;
				double spazioLiberoACnonInMantengoInPtfModello = 0.0;
		
				while (listAssetAllocationItemIterator.hasNext()) {
		
					AssetAllocationItem aai = listAssetAllocationItemIterator.next();
					String codiceAC = aai.getCodice();
		
					InfoAssetClass infoAssetClass = new InfoAssetClass(richiesta51, codiceAC, infoMappaturaPtfModello, infoMappaturaPtfInEssere, infoMappaturaPtfMantengoMigliorativaAderenza);
					infoAssetClass.initInfoAssetClass();
		
					// Only positive gaps count toward excess. For example, kept 0.30 against model
					// 0.20 adds 0.10, while kept 0.10 against model 0.25 adds nothing.
					eccessoTotaleAC += Math.max(0, infoAssetClass.getPercMantengoAC() - infoAssetClass.getPercPtfModelloAC());
					
					// Free space is split by whether the class is already held in mantengo;
					// classes in mantengo but absent from the model feed neither total.
					if (!infoAssetClass.isAssetClassInMantengo() && infoAssetClass.isAssetClassInPtfModello()) {
						spazioLiberoACnonInMantengoInPtfModello += infoAssetClass.getSpazioLiberoAC();
					}
					else if (infoAssetClass.isAssetClassInMantengo() && infoAssetClass.isAssetClassInPtfModello()) {
						spazioLiberoACinMantengoNonInEccesso += infoAssetClass.getSpazioLiberoAC();
					}
					listaInfoAssetClass.add(infoAssetClass);
				}
				
				// With no free space anywhere there is nothing to redistribute, so null signals
				// the caller to skip the containment constraints entirely.
				if (spazioLiberoACinMantengoNonInEccesso == 0.0 && spazioLiberoACnonInMantengoInPtfModello == 0.0) {
		
					logger.debug("Spazio libero AC in mantengo non In eccesso = 0");
					logger.debug("Spazio libero AC non in mantengo in ptf modello = 0");
		
					return null;
				}
				
				ListIterator<InfoAssetClass> listaInfoAssetClassIterator = listaInfoAssetClass.listIterator();
				while (listaInfoAssetClassIterator.hasNext()) {
					InfoAssetClass infoAssetClass = listaInfoAssetClassIterator.next();
					
					// The totals must be set before determinaPesoMigliorativaAderenza is called,
					// which is why this second loop exists.
					infoAssetClass.setEccessoTotaleAC(eccessoTotaleAC);
					infoAssetClass.setSpazioLiberoACinMantengoNonInEccesso(spazioLiberoACinMantengoNonInEccesso);
					infoAssetClass.setSpazioLiberoACnonInMantengoInPtfModello(spazioLiberoACnonInMantengoInPtfModello);
					
					infoAssetClass.determinaPesoMigliorativaAderenza();
				}
			}
		}
		return listaInfoAssetClass;
	}
	
	/**
	 * Maps each requested title code to its asset-allocation breakdown (asset class code to
	 * weight), taken from the mapping code of the title.
	 */
	private Map<String,Map<String,Double>> detMapACt(Map<Integer, TitoloType> p2t) {
		Map<String,Map<String,Double>> mact = new HashMap<String,Map<String,Double>>(); 
		Iterator iterator = p2t.values().iterator();
        while(iterator.hasNext()) {
           TitoloType t = (TitoloType) iterator.next();
           String codice = t.getCodice();
           String codMap = GestoreTitoli.getInstance().getCodiceMappatura(codice);
           // Titles with no allocation are skipped, so they never contribute to any containment
           // constraint.
           it.eltavan.paaengine.model.impl.AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(codMap, false);
           //se non trovo la AA passo al titolo successivo
           if(aa == null) continue;
           //per ciascun item
           Iterator iter = aa.getAssetAllocationItem().iterator();
           while(iter.hasNext()){
        	  it.eltavan.paaengine.model.impl.AssetAllocationItem aaiPAA = (it.eltavan.paaengine.model.impl.AssetAllocationItem) iter.next(); 
        	  // The inner map is created lazily on the first item; if an allocation lists the same
        	  // class twice, the later weight replaces the earlier.
        	  Map<String,Double> mac = mact.get(codice);
        	  if(mac != null) {
        		 mac.put(aaiPAA.getCodice(), aaiPAA.getPeso());
        	  }
        	  else {
        		  mac = new HashMap<String,Double>();
        		  mac.put(aaiPAA.getCodice(), aaiPAA.getPeso());
        		  mact.put(codice, mac);
        	  }
           }
        }
		
	return mact;
	}

	/**
	 * True as soon as any title has a strictly positive weight in the given class; zero or missing
	 * weights do not count.
	 */
	private boolean isACinTit(String ac, Map<String, Map<String, Double>> mact) {
		Iterator iterator = mact.keySet().iterator();
		while(iterator.hasNext()){
			String key = (String)iterator.next();
			Double p = mact.get(key).get(ac); //estraggo il peso della asset class state esaminando
			if(p != null && p > 0) return true; //esiste una asset class corrispondente
		}
		return false;
	}
	
	//crea il singolo vincolo sull asset class
	private VincoloPPE detVincAC(String ac, Map<String, Map<String, Double>> mact, Map<String, Integer> posTit, double l) {
		VincoloPPE v = new VincoloPPE();
		// Type 4 with comparison 1 (<=): the class exposure implied by the title weights must stay
		// within l.
		v.setTipoVincolo(4);
		v.setTipoConfronto(1); // <=
		v.setLimite(l);
		// The coefficient vector is filled by VincoloPPE itself from the title-to-class weights
		// and the title positions.
		v.settaVincoloAC(ac, mact, posTit);
		return v;
	}
	
	//crea i singoli vincoli 
	private List<VincoloPPE>  detVincAC(Map<String, Map<String,Double>> mact, Map<String,Integer> posTit, Map<String,Double> lvac) {
		// A class gets a constraint only when its limit is below 1 and some requested title
		// actually holds it. A limit of 1 or more cannot bind, and a class no title holds would
		// give an all-zero row.
		List<VincoloPPE> listVincAC = new ArrayList<VincoloPPE>();
		Iterator iterator = lvac.keySet().iterator();
		while(iterator.hasNext()){
			String ac = (String)iterator.next();
			Double l = lvac.get(ac);
			//creiamo il vincolo solo se il limite è minore di 1 e se esite un titolo contenente quella asset class
			if(l != null && l < 1 && isACinTit(ac,mact))  listVincAC.add(detVincAC(ac, mact, posTit, l.doubleValue()));
		}
	return listVincAC;
	}
	
	//crea una mappa titolo - posizione
	private Map<String, Integer> detPosTit(Map<Integer, TitoloType> p2t) {
		// Inverts p2t into title code to position. Null keys or values are skipped. If two
		// positions carry the same code, whichever HashMap iteration reaches last wins.
		Map<String,Integer> posTit = new HashMap<String,Integer>(); 
		Iterator iterator = p2t.keySet().iterator();
		while(iterator.hasNext()){
			Integer key = (Integer)iterator.next();
			if(key != null){
				TitoloType value = p2t.get(key);
				if(value != null) posTit.put(value.getCodice(),key);
			}
		}
	return posTit;
	}
	
	//mi produce una mappa che associa a ciascun asset class il suo limite
	private Map<String, Double> detLimVincAC(Set<String> setContAC, Map<String,InfoAssetClass> iacMap) {
		// Classes in the containment set without asset-class info get no limit and therefore no
		// constraint.
		Map<String, Double> lvac = new HashMap<String, Double>();
		Iterator iterator = setContAC.iterator();
		while( iterator.hasNext() ){
			String key = (String)iterator.next();
			InfoAssetClass iac = iacMap.get(key);
			// The limit is the larger of the absolute floor and the improved-adherence weight
			// times the tolerance. For example, a weight of 0.3 with a multiplier of 1.5 gives
			// 0.45, unless the floor is higher.
			if(iac == null) continue;
			// il vincolo per un determinato assetClass è moltiplicato per il peso del migliorativo aderenza
			// ma esiste anche un limite assoluto minimo per l'asset class
			lvac.put(key, Math.max(PPEVariablesI.TOLL_VINC_AC_ASS.doubleValue(), iac.getPesoMigliorativaAderenza() * PPEVariablesI.TOLL_VINC_AC.doubleValue()));
		}
		return lvac;
	}	
	
	
	/**
	 * Market-risk (CVaR) constraint. The configured limit is used as is when the request is within
	 * its market-risk threshold; otherwise it is rebuilt from the titles' fixed minimum weights.
	 */
	@Override
	public void lvcvar(Richiesta51 richiesta51, List<VincoloPPE> listaVincoli,
			ParametriSessionePicking parametri, Map<Integer, TitoloType> p2t) {
		 double s = parametri.getRischioMercato();
		//da verificare che la SR sia in profilo rispetto al sistema
		 if (! richiesta51.isInSogliaRM()) {
			 //ricalcolare il limite del rischio di mercato, s
			 double cVarFisso = 0.0;
			 double pesiFissi = 0.0;
			 double cVarMin = Double.MAX_VALUE;
			 p2t.values();
			 Iterator iterator = p2t.values().iterator();
			 while(iterator.hasNext()){
				 // Every p2t value is cast to TitoloPPE, so this path requires the session titles
				 // to be TitoloPPE instances.
				 TitoloPPE titoloPPE = (TitoloPPE) iterator.next();
				 double min = titoloPPE.getMin();
				 double max = titoloPPE.getMax();
				 // A min or max of -1 marks a title without bounds; such titles are left out of
				 // the fixed part.
				 if (min != -1 && max != -1) {
					 cVarMin = Math.min(cVarMin, titoloPPE.getCvar());
					 // Only titles with a positive minimum carry fixed weight: their CVaR times
					 // that minimum is locked in whatever the optimiser does.
					 if (min > 0) {
						 cVarFisso += titoloPPE.getCvar() * min;
						 pesiFissi += min;
					 }
				 }
			 }

			 // The fixed part keeps its own CVaR and only the free remainder is held to the old
			 // limit. For example, CVaR 0.10 at min 0.20 and s 0.08 gives 0.02 + 0.8 * 0.08 =
			 // 0.084.
			 s = cVarFisso + (1 - pesiFissi) * s;
			 // Written back so later readers of the session parameters see the adjusted limit.
			 parametri.setRischioMercato(s);
		 }
		 VincoloPPE vincoloPPE = new VincoloPPE();
		 vincoloPPE.setTipoVincolo(2);
		 vincoloPPE.setTipoConfronto(1);
		 // The stored limit is the CVaR limit scaled by the configured conversion coefficient,
		 // while the coefficients are raw per-title CVaR values.
		 vincoloPPE.setLimite(PPEVariablesI.COEFFICIENTE_CONVERSIONE_VAR.doubleValue() * s);
		 double[] valori = calcolaValoriVincoloCvar(p2t);
		 vincoloPPE.setValori(valori);
	 }

	/**
	 * Opens a title's upper bound in mvPtfO: when the title's delta in the current portfolio is
	 * zero or positive, the max becomes 1.
	 */
	@Override
	public void updMapVptfo(Richiesta51 richiesta51, String codiceCompleto)  {
	     PtfIsr ptfDelta = richiesta51.getPtfInEssereDelta();
	     List<Saldo> saldi = ptfDelta.getSaldi();
	     SaldoSuitability saldoDelta = new SaldoSuitability();
	     saldoDelta.setCodice(codiceCompleto);
	     // The probe saldo carries only the code and is searched with indexOf; when it is not
	     // found ctvDelta stays 0, which counts as non-negative.
	     int indexOf = saldi.indexOf(saldoDelta);
	     double ctvDelta = 0.0;
	     if (indexOf > -1) {
	    	 saldoDelta = (SaldoSuitability) saldi.get(indexOf);
	    	 ctvDelta = saldoDelta.getCtv();
	     }
		// Titles without an mvPtfO entry are left alone. A negative delta, for example -500, keeps
		// the existing max.
		if (richiesta51.getMvPtfO().containsKey(codiceCompleto)) 
			if (ctvDelta >= 0) {
			     richiesta51.getMvPtfO().get(codiceCompleto)[1] = 1;
			}
	}	

	@Override
	public void lvptfo(Richiesta51 richiesta51, List<VincoloPPE>  listaVincoliPPE, Map<String,Integer> mappaTitoli2Posizioni) throws RiskEngineException {
			// Turns every mvPtfO entry into an explicit NEW, PERC constraint on a single ISIN
			// item. Equal min and max yield one equality row; different ones yield a min row and a
			// max row.
			if (!richiesta51.getMvPtfO().isEmpty()) {
				for (String codiceTitoloCompleto : richiesta51.getMvPtfO().keySet()) {
			    	VincoloEsteso vincolo = new VincoloEsteso();
				    ItemVincolo itemVincolo = new ItemVincolo(); 
				    itemVincolo.setAttributo("ISIN");
				    itemVincolo.setValore(codiceTitoloCompleto);
					List<ItemVincolo> items = new ArrayList<ItemVincolo>();
				    items.add(itemVincolo);
				    vincolo.setItems(items);
				    // Element 0 of the stored array is the minimum and element 1 the maximum, as
				    // written by the updMapVptfo overloads.
				    vincolo.setMin(richiesta51.getMvPtfO().get(codiceTitoloCompleto)[0]);
				    vincolo.setMax(richiesta51.getMvPtfO().get(codiceTitoloCompleto)[1]);
				    vincolo.setTipo("NEW");
				    vincolo.setUnita("PERC");
					// Percentages here refer to the original investable amount, and matching is by
					// full code because the constraint is not treated as a strategy constraint.
					caricaVincoloEsplicito(richiesta51, 0.0, listaVincoliPPE, vincolo, mappaTitoli2Posizioni, richiesta51.getImportoInvestibileOriginale(), false);
				}
			}
	}
	
	@Override
	public void updMapVptfo(Richiesta51 richiesta51, String codiceCompleto, double minMax)  {
		// Min and max equal, so lvptfo will later emit a single equality constraint fixing the
		// title's weight; any earlier entry for the code is replaced.
		double[] valori = {minMax, minMax};
		richiesta51.getMvPtfO().put(codiceCompleto, valori);
	}

	@Override
	public void lver(Richiesta51 richiesta51, List<VincoloPPE> listaVincoliPPE, Map<String,Integer> mappaTitoli2Posizioni) throws RiskEngineException {
		// Request-level constraints are matched by full code (calcolaValoriDaVincoloA); the
		// strategy version uses the catalogue-code matcher.
		List<Vincolo> listaVincoli = richiesta51.getVincoli();
		caricaVincoliEspliciti(richiesta51, listaVincoliPPE, mappaTitoli2Posizioni, listaVincoli,false);
	}
	
	@Override
	public void lves(Richiesta51 richiesta51, List<VincoloPPE> listaVincoliPPE, Map<String,Integer> mappaTitoli2Posizioni) throws RiskEngineException {
		Strategia strategiaEffettiva = richiesta51.getStrategiaEffettiva();
		List<VincoloEsteso> vincoli = strategiaEffettiva.getVincoli();
		// Strategy constraints are matched through catalogue codes, hence the true flag.
		caricaVincoliEspliciti(richiesta51, listaVincoliPPE, mappaTitoli2Posizioni, vincoli,true);	
	}

		/**
		 * Dispatches each constraint by its tipo: NEW is loaded against the full investable
		 * amount, and DELTA is first rescaled around the kept portfolio. Any other or null tipo is
		 * ignored.
		 */
		public void caricaVincoliEspliciti(Richiesta51 richiesta51, List<VincoloPPE>  listaVincoliPPE, Map<String,Integer> mappaTitoli2Posizioni, List<? extends Vincolo> vincoli, boolean vincoloStrategia) throws RiskEngineException {
			for (Vincolo vincolo : vincoli) {
				// Every element is cast to VincoloEsteso, so lists of plain Vincolo objects are
				// not accepted here.
				String tipo = ((VincoloEsteso)vincolo).getTipo();
				if (tipo != null && tipo.equalsIgnoreCase("NEW")) {
					double importoInvestibile = richiesta51.getParametriPicking().getImportoInvestibile();
					caricaVincoloEsplicito(richiesta51, 0.0, listaVincoliPPE, (VincoloEsteso) vincolo, mappaTitoli2Posizioni, importoInvestibile, vincoloStrategia);
				}
				else if (tipo != null && tipo.equalsIgnoreCase("DELTA")) {
					// The DELTA amount is what remains to be invested after kept and relaxed-kept
					// value, never below 0. For example, 100000 - (30000 + 10000) = 60000.
					double importoInvestibile = Math.max(0,richiesta51.getParametriPicking().getImportoInvestibile() - (richiesta51.getCtvMantengo() + richiesta51.getCtvMantengoRelaxed()));
					String unita = vincolo.getUnita();
					PtfIsr ptfMantengo = richiesta51.getPtfMantengo();
			        //ricavo la lista di titoli in mantengo che diano origine ad un valore 1 all'interno del vettore dei valori dei vincoli
					//scorro la stessa maniera in cui la carico a runtime all'interno dei vincoli del picking
					double[] valori;
					// The same matcher as in caricaVincoloEsplicito is used so that positions
					// flagged 1 here are exactly those the final row will cover.
					if (!vincoloStrategia) {
						valori = calcolaValoriDaVincoloA(vincolo.getItems(), mappaTitoli2Posizioni);
					} else {
						valori = calcolaValoriDaVincoloB(vincolo.getItems(), mappaTitoli2Posizioni);
					}
					//nella somma prenderò in considerazione solo i titoli per i quali il vincolo ha genrerato un valore 1
					double ctvMantengoSuVincolo = 0.0;
					// Only kept holdings whose position is flagged in the coefficient vector add
					// to the kept value under this constraint; holdings not in the request are
					// skipped.
					for (Saldo saldo : ptfMantengo.getSaldi()) {
						Integer p = mappaTitoli2Posizioni.get(((SaldoSuitability)saldo).getCodiceCompleto());
						if (p != null && valori[p] == 1) {
							ctvMantengoSuVincolo += ((SaldoSuitability)saldo).getCtv();				
						}
					}
					// Percentage limits are converted from the delta amount back to the total
					// investable amount. EURO limits are shifted later, inside
					// caricaVincoloEsplicito.
					if (unita != null && unita.equalsIgnoreCase("PERC")) {
						double min = vincolo.getMin();
						double max = vincolo.getMax();
						double ctvManRelVinc = 0;
						richiesta51.getComponenteMantengoRelaxedTitoli().keySet();
				        // Every key of the relaxed-kept map must have a position in
				        // mappaTitoli2Posizioni, because the lookup result is used directly as an
				        // array index.
				        Iterator iterator = richiesta51.getComponenteMantengoRelaxedTitoli().keySet().iterator();
				        while (iterator.hasNext()) {
				        	String key = (String) iterator.next();
				        	Double ctvManRel = richiesta51.getComponenteMantengoRelaxedTitoli().get(key);
				        	double ctv = (ctvManRel != null ? ctvManRel.doubleValue() : 0.0);
				        	if ( ctv > 0 && valori[mappaTitoli2Posizioni.get(key)] == 1) {
				        		ctvManRelVinc += ctv;
				        	}
				        }
						//il limite in percentuale deve essere relativo all'importo investibile totale e non all'importo delta da ottimizzare
						//devo quindi trasformarlo in euro e aggiungere l' importo del Ctv Mantengo 
				        //andando a dividere di nuovo per l'importo investibile
				        //Min
						double nuovoLimiteMin = (importoInvestibile * min + ctvMantengoSuVincolo + ctvManRelVinc)/richiesta51.getParametriPicking().getImportoInvestibile(); 
						//Max
						double nuovoLimiteMax = Math.min((importoInvestibile * max + ctvMantengoSuVincolo + ctvManRelVinc)/richiesta51.getParametriPicking().getImportoInvestibile(),1.0);
						// The request's or strategy's own constraint object is overwritten, so
						// running this conversion twice on the same list would rescale the already
						// rescaled limits.
						vincolo.setMin(nuovoLimiteMin);
						vincolo.setMax(nuovoLimiteMax);
					}
					// The kept value is passed on so that EURO limits can be shifted by it; PERC
					// limits already include it.
					caricaVincoloEsplicito(richiesta51, ctvMantengoSuVincolo, listaVincoliPPE, (VincoloEsteso) vincolo, mappaTitoli2Posizioni, importoInvestibile, vincoloStrategia);
				}
			}
		
	}

	/**
	 * Converts one explicit constraint into one or two VincoloPPE rows over the title positions.
	 * The constraint type is 1 when the constraint is reiterated and 0 otherwise.
	 */
	public void caricaVincoloEsplicito(Richiesta51 richiesta51, double ctvMantengoSuVincolo, List<VincoloPPE>  listaVincoliPPE, VincoloEsteso vincolo, Map<String,Integer> mappaTitoli2Posizioni, double importoInvestibile, boolean vincoloStrategia) throws RiskEngineException {
		
		double[] valori;
		if (!vincoloStrategia) {
			valori = calcolaValoriDaVincoloA(vincolo.getItems(),mappaTitoli2Posizioni);
		} else {
			valori = calcolaValoriDaVincoloB(vincolo.getItems(),mappaTitoli2Posizioni);
		}
		
		
		// A positive minimum on a set that the matcher flagged nowhere cannot be met, so the error
		// manager raises VINCOLO_INCOERENTE instead of sending the optimiser an impossible row.
		if(vincolo.getMin() > 0D && areAllElementsZeroEqual(valori))
			GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.VINCOLO_INCOERENTE);

		
		String unita = vincolo.getUnita();
		String tipo = vincolo.getTipo();
		boolean delta = tipo != null && tipo.equalsIgnoreCase("DELTA");
		// For DELTA constraints, EURO amounts are measured against the original investable amount
		// and shifted by the kept value on the constraint. NEW constraints use the amount passed
		// in with no shift.
		double ii = delta ? richiesta51.getImportoInvestibileOriginale() : importoInvestibile;
		double ctvManVinc = delta ? ctvMantengoSuVincolo : 0.0;
		int tipoVincolo;
		if (vincolo.getReiteraVincolo() == 1) 
			tipoVincolo = 1;
		else
			tipoVincolo = 0;
		
		// The comparison is exact on doubles: only identical min and max produce a single equality
		// row (comparison 0).
		if ( vincolo.getMin() != vincolo.getMax()) 
		{
			// splittare in due vincoli: uno minimo e uno massimo
			VincoloPPE vincoloMin = new VincoloPPE();
			double limite = vincolo.getMin();
			// EURO limits become fractions, capped at the investable amount. For example, 20000 +
			// 5000 kept over 100000 gives 0.25, while 120000 becomes 1.0.
			if(unita != null && unita.equalsIgnoreCase("EURO"))
				limite = Math.min(limite + ctvManVinc,ii)/ii;
			vincoloMin.setLimite(limite);
			// The minimum side uses comparison 2 and the maximum side comparison 1 (<=); both rows
			// share the same coefficient array.
			vincoloMin.setTipoConfronto(2);
			vincoloMin.setTipoVincolo(tipoVincolo);
			vincoloMin.setValori(valori);
			listaVincoliPPE.add(vincoloMin);

			VincoloPPE vincoloMax = new VincoloPPE();
			limite = vincolo.getMax();
			if(unita != null && unita.equalsIgnoreCase("EURO"))
				limite = Math.min(limite + ctvManVinc,ii)/ii;
			vincoloMax.setLimite(limite);
			vincoloMax.setTipoConfronto(1);
			vincoloMax.setTipoVincolo(tipoVincolo);
			vincoloMax.setValori(valori);
			listaVincoliPPE.add(vincoloMax);

		}
		else{
			// Equality row (comparison 0) built from min, which here equals max.
			VincoloPPE vincoloEq = new VincoloPPE();
			double limite = vincolo.getMin();
			if(unita != null && unita.equalsIgnoreCase("EURO"))
				limite = Math.min(limite + ctvManVinc,ii)/ii;
			vincoloEq.setLimite(limite);
			vincoloEq.setTipoConfronto(0);
			vincoloEq.setTipoVincolo(tipoVincolo);
			vincoloEq.setValori(valori);
			listaVincoliPPE.add(vincoloEq);
		}
	}
	
	
	/**
	 * Builds a 0/1 vector over positions; items are combined as a union, so a title flagged by any
	 * item stays 1.
	 */
	public double[] calcolaValoriDaVincoloA(List<ItemVincolo> items, Map<String, Integer> mappaTitoli) {
		double[] valori = new double[mappaTitoli.size()];
		
		for (ItemVincolo itemVincolo : items) {
			String attributo = itemVincolo.getAttributo();
			String valore = itemVincolo.getValore();
			// An ISIN, blank or null attribute with a non-blank value means a code lookup by full
			// code; items whose value is blank are skipped by every branch.
			if ((attributo == null || "ISIN".equalsIgnoreCase(attributo) || attributo.trim().length() == 0) && valore != null && valore.trim().length() != 0) { 
				calcolaValoriDaVincolo1a(mappaTitoli, valori, valore);
			} else if (valore != null && valore.trim().length() != 0) {
				// An attribute or value containing the configured conjunction or disjunction
				// marker is treated as a compound condition and evaluated over the whole item
				// list.
				if (attributo == null || attributo.contains(PPEVariablesI.CONGIUNZIONE.getValue()) || valore.contains(PPEVariablesI.CONGIUNZIONE.getValue()) || valore.contains(PPEVariablesI.DISGIUNZIONE.getValue())) {
					if (attributo != null) {
						calcolaValoriDaVincolo3(items, mappaTitoli, valori, attributo);
					}
				} else {
					// A single attribute/value pair is checked against each title's product
					// parameters.
					calcolaValoriDaVincolo2(mappaTitoli, valori, attributo, valore);
				}
			}
		}
		return valori;
	}

	private void calcolaValoriDaVincolo1a(Map<String, Integer> mappaTitoli,
			double[] valori, String valore) {
		// The value is expanded to every full code it corresponds to; codes without a position in
		// this request are ignored.
		Set<String> codici = GestoreCodiciTitoloAbstract.getInstance().getCodiciCompletiFromValore(valore);
		for (Iterator<String> iterator = codici.iterator(); iterator.hasNext();) {
			String codiceCompleto = iterator.next();
			Integer index = mappaTitoli.get(codiceCompleto);
			if (index != null) {
				valori[index] = 1;
			}
		}
	}

	/**
	 * Same dispatch as calcolaValoriDaVincoloA, except that ISIN items are matched through
	 * catalogue codes, as strategy constraints require.
	 */
	public double[] calcolaValoriDaVincoloB(List<ItemVincolo> items, Map<String, Integer> mappaTitoli) {
		double[] valori = new double[mappaTitoli.size()];
		
		for (ItemVincolo itemVincolo : items) {
			String attributo = itemVincolo.getAttributo();
			String valore = itemVincolo.getValore();
			if ((attributo == null || "ISIN".equalsIgnoreCase(attributo) || attributo.trim().length() == 0) && valore != null && valore.trim().length() != 0) { 
				calcolaValoriDaVincolo1b(mappaTitoli, valori, valore);
			} else if (valore != null && valore.trim().length() != 0) {
				if (attributo == null || attributo.contains(PPEVariablesI.CONGIUNZIONE.getValue()) || valore.contains(PPEVariablesI.CONGIUNZIONE.getValue()) || valore.contains(PPEVariablesI.DISGIUNZIONE.getValue())) {
					if (attributo != null) {
						calcolaValoriDaVincolo3(items, mappaTitoli, valori, attributo);
					}
				} else {
					calcolaValoriDaVincolo2(mappaTitoli, valori, attributo, valore);
				}
			}
		}
		return valori;
	}

	/**
	 * For each code derived from the value, titles are scanned for the first one whose catalogue
	 * code matches ignoring case; only that position is flagged.
	 */
	private void calcolaValoriDaVincolo1b(Map<String, Integer> mappaTitoli, double[] valori, String valore) {
		Set<String> codici = GestoreCodiciTitoloAbstract.getInstance().getCodiciCompletiFromValore(valore);
		for (String codice : codici) {
			for (Iterator<String> iterator2 = mappaTitoli.keySet().iterator(); iterator2.hasNext();) {
				String codiceCurr = iterator2.next();
				// The cast requires the registered title manager to be a GestoreTitoli14.
				String codiceCatalogoCurr = ((GestoreTitoli14)GestoreTitoliAbstract.getInstance()).getCodiceCatalogo(codiceCurr);
				if (codice.equalsIgnoreCase(codiceCatalogoCurr)) {
					Integer index = mappaTitoli.get(codiceCurr);
					if (index != null) {
						valori[index] = 1;
					}
					// Stops after the first catalogue match, so a second requested title sharing
					// the same catalogue code is not flagged by this code.
					break;
				}
			}
		}
	}

	/**
	 * Flags every requested title whose product parameters accept the attribute/value pair; titles
	 * without product parameters are never flagged.
	 */
	private void calcolaValoriDaVincolo2(Map<String, Integer> mappaTitoli, double[] valori, String attributo, String valore) {
		for (Iterator<String> iterator2 = mappaTitoli.keySet().iterator(); iterator2.hasNext();) {
			String codiceCompleto = iterator2.next();
			String codiceCatalogo = GestoreCodiciTitoloAbstract.getInstance().getCodiceCatalogo(codiceCompleto);
			ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(codiceCatalogo);
			if (pp != null && (attributo != null && attributo.trim().length() != 0) && (valore != null && valore.trim().length() != 0)
					&& pp.isSelectable(attributo,valore)) {
				Integer index = null;
				index = mappaTitoli.get(codiceCompleto);
				if (index != null) {
					valori[index] = 1;
				}
			}
		}
	}

	/**
	 * The whole item list is wrapped in a temporary constraint so the title manager can turn it
	 * into a map from attribute to accepted values.
	 */
	private void calcolaValoriDaVincolo3(List<ItemVincolo> items, Map<String, Integer> mappaTitoli, double[] valori, String attributo) {
		Vincolo vincolo = new Vincolo();
		vincolo.setItems(items);
		Set<Vincolo> vincoli = new HashSet<Vincolo>();
		vincoli.add(vincolo);
		Map<String, Set<String>> mappaCondizioni = GestoreTitoliAbstract.getInstance().lmcf(attributo , vincoli);

		for (Iterator<String> iterator2 = mappaTitoli.keySet().iterator(); iterator2.hasNext();) {
			String codiceCompleto = iterator2.next();
			String codiceCatalogo = GestoreCodiciTitoloAbstract.getInstance().getCodiceCatalogo(codiceCompleto);
			ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(codiceCatalogo);
			//AND tra set di attributo/valori a partire dalla key
			//in OR nel singolo set
			boolean congiunzione = true;
			for (Iterator<String> iterator = mappaCondizioni.keySet().iterator(); iterator.hasNext();) {
				String singoloAttributo = iterator.next();
				if (congiunzione) {
					boolean disgiunzione = false;
					for (Iterator<String> iterator3 = mappaCondizioni.get(singoloAttributo).iterator(); iterator3.hasNext();) {
						String singoloValore = iterator3.next();
						// A missing ParametriProdotto makes every value fail, so such a title is
						// excluded unless the condition map is empty.
						disgiunzione = pp != null && pp.isSelectable(singoloAttributo,singoloValore);
						if (disgiunzione) {
							break;
						}
					}
					// One attribute without any matching value rejects the title, and the
					// remaining attributes are not examined.
					if (!disgiunzione) {
						congiunzione = false;
						break;
					}
				}
			}
			// With an empty condition map congiunzione stays true, so every requested title is
			// flagged.
			if (congiunzione) {
				Integer index = null;
				index = mappaTitoli.get(codiceCompleto);
				if (index != null) {
					valori[index] = 1;
				}
			}
		}
	}
			
	//vincoli di finestra, sui quali si opera al più basso livello (su PMB)
	@Override
	public void lvpmbis() {
	}
	
	//vincoli di concentrazione
	@Override
	public void lvconc(Richiesta51 richiesta51, List<VincoloPPE> listaVincoli, Map<Integer, TitoloType> p2t, Map<String,Integer> mappaTitoli2Posizioni) throws RiskEngineException {	
		// Concentration constraints are built from the title codes in the request rather than from
		// current holdings.
		caricaVincoliPerConcentrazioneStd(richiesta51, listaVincoli, p2t, mappaTitoli2Posizioni);
	}

    private void caricaVincoliPerConcentrazioneStd(Richiesta51 richiesta51, List<VincoloPPE>  listaVincoli, Map<Integer, TitoloType> p2t, Map<String,Integer> mappaTitoli2Posizioni) throws RiskEngineException {
    	//estrae la lista dei titoli soggetti a vincolo di concentrazione suitability e costruisce i vincoli PPE sui titoli in concentrazione
    	//Nella ricerca dei titoli per i quali va eseguito il controllo 
    	//non lavoriamo in termini di titoli in essere bensì in termini di ISIN in richiesta
		ControlloSuitabilityFactory cs = ControlloSuitabilityFactory.getInstance();
		// The factory entry for RCONC_14 is cast to ControlloRischioConcentrazione14, which
		// provides the grouping and thresholds used below.
		ControlloRischioConcentrazione14 controllo = (ControlloRischioConcentrazione14)cs.getControllo("RCONC_14");
		// One bare saldo per requested title, holding only the full code, is enough for the
		// control to group titles into concentration buckets.
		List<SaldoSuitability> listaSaldi = new ArrayList<SaldoSuitability>();
		for (String codiceCompleto : mappaTitoli2Posizioni.keySet()) {
			SaldoSuitability saldo = new SaldoSuitability();
			saldo.setCodice(codiceCompleto);
			listaSaldi.add(saldo);		
		}
		GestoreSuitability gs = GestoreSuitability.getInstance();
		String rischio = richiesta51.getParametriMifid().getRischio();
	    ParametriSuitabilityI parametriSuitability = gs.getParametri(richiesta51.getParametriMifid().getCodiceBanca());
		ProfiloTolleranzaI profiloTolleranza = parametriSuitability.getProfiloTolleranza(rischio);
	    // The customer's risk profile is resolved through the bank's suitability parameters, and
	    // its numeric index, as text, selects the concentration thresholds.
	    String codiceProfilo = String.valueOf(profiloTolleranza.getIndice());
		// Grouping uses the global concentration limit and the investable amount. A null result
		// means nothing to constrain.
		Map<SogliaConcentrazioneKey, List<SaldoSuitability>> map = controllo.estraiMappaConcentrazione(codiceProfilo, listaSaldi , GestoreSuitability.getInstance().getParametri().getLimiteConcentrazione(), richiesta51.getParametriPicking().getImportoInvestibile());
		if (map == null) return;
    	for (Iterator<SogliaConcentrazioneKey> iterator = map.keySet().iterator(); iterator.hasNext();) {
			SogliaConcentrazioneKey key = iterator.next();
			Double soglia = controllo.getSogliaConcentazione(key);
			// Thresholds that are missing or at least 1 produce no constraint, as do buckets with
			// no titles.
			List<SaldoSuitability> list = map.get(key);
			//soglie maggiori o uguali a 1 non generano vincoli
			if (soglia != null && !(soglia >= 1)) {
				if (list != null && list.size() != 0) {
					//vincolo MIFID max formato dalla lista di titoli in concentrazione;
					//il limite non può essere inferiore al minimo cumulato già allocato sui titoli del portafoglio
					VincoloEsteso vincolo = new VincoloEsteso();
					List<ItemVincolo> items = new ArrayList<ItemVincolo>();
					// Minimums already fixed in mvPtfO for titles in the bucket are summed so the
					// cap never contradicts them.
					double minimoAllocabileCumulato = 0.0;
					for (Iterator<SaldoSuitability> iterator2 = list.iterator(); iterator2.hasNext();) {
						SaldoSuitability saldoSuitability = iterator2.next();
						ItemVincolo itemVincolo = new ItemVincolo(); 
						itemVincolo.setAttributo("ISIN");
						itemVincolo.setValore(saldoSuitability.getCodiceCompleto());
						items.add(itemVincolo);
						if (richiesta51.getMvPtfO().containsKey(saldoSuitability.getCodiceCompleto())) {
							double[]  minMax = richiesta51.getMvPtfO().get(saldoSuitability.getCodiceCompleto());
							minimoAllocabileCumulato += minMax[0];
						}
					}
					vincolo.setItems(items);
					//il limite MIFID
					vincolo.setMin(0.0);
					// The cap is the larger of the threshold and the fixed minimums. For example,
					// threshold 0.20 with fixed minimums 0.15 and 0.10 gives a max of 0.25.
					vincolo.setMax(Math.max(soglia.doubleValue(),minimoAllocabileCumulato));
					vincolo.setTipo("NEW");
					vincolo.setUnita("PERC");
					// Min 0 and max different from it, so this always yields a min row at 0 and a
					// max row at the cap, matched by full code.
					caricaVincoloEsplicito(richiesta51, 0.0, listaVincoli, vincolo, mappaTitoli2Posizioni, richiesta51.getParametriPicking().getImportoInvestibile(), false);
				}
			}
		}
	}

	//vincoli di eterogeneità e dato uno schema di riferimento anche di struttura per settore
	@Override
	public void lvsupo() {
	}

	//vincoli di natura assistenziale
	@Override
	public void lvnomanatal() {
	}

	//vincoli volti all'esclusione di tipi di cremento, ancorché possa essere
	//portata avanti una analisi differente sulle percentuali
	@Override
	public void lvtvincesclacr() {
	}
	
	//vincoli di cunei di liquidita' e sul costo
	@Override
	public void lvcuniliqcos() {
	}
	
	//vincoli singoli suitability su Liquidita' e Liquidabilita'
	@Override
	public void lvLiquiditaLiquidabilita() {
	}
	
	//risk liquidity
	@Override
	public void lvliq(Richiesta51 richiesta51, List<VincoloPPE> listaSolutionSet, Map<Integer, TitoloType> p2t, Map<String,Integer> mappaTitoli2Posizioni) {
		//la gestione vincoli liquidità viene demandata al gestore Titoli Versione 14
		GestoreTitoli14 gestoreTitoli14 = (GestoreTitoli14)GestoreTitoliAbstract.getInstance();
		// Within the liquidity threshold the per-bucket shares come from determinaPercOT; outside
		// it they come from determinaOTfuoriSoglia. The same loader turns either into constraints.
		if (richiesta51.isInSogliaLiq()) {
			double[] percOT = gestoreTitoli14.determinaPercOT(richiesta51);
			caricaVincoliLiq(richiesta51, listaSolutionSet, p2t, mappaTitoli2Posizioni, percOT);		
		} else {
			double[] percOT = gestoreTitoli14.determinaOTfuoriSoglia(richiesta51);
			caricaVincoliLiq(richiesta51, listaSolutionSet, p2t, mappaTitoli2Posizioni, percOT);		
		}
	}

	private void caricaVincoliLiq(Richiesta51 richiesta51, List<VincoloPPE> listaSolutionSet, Map<Integer, TitoloType> p2t, Map<String,Integer> mappaTitoli2Posizioni, double[] percOT) {

		// prendo la mappa dei codici ordinata
		// trasformo le soglie in limiti cumulati, dunque da quella di grado più alto scendo
		// il primo vincolo non viene aggiunto, ai successivi si applica il round factor
		Map<Integer,Set<String>> titoliLiqMap = richiesta51.getTitoliLiqMap(); 
		// Only liquidity buckets that contain at least one requested title are kept; the first
		// match is enough to select the whole bucket.
		Map<Integer,Set<String>> titoliLiqMapSel = new HashMap<Integer,Set<String>>();
		//prendo solo i titoli in richiesta
		List<Integer> list = new ArrayList<Integer>();
		
		for (Integer key : titoliLiqMap.keySet()) {
			Set<String> titoliSet =  titoliLiqMap.get(key);
			for (String codiceTitolo : titoliSet) {
				//appena ne trovo uno giusto interrompo il ciclo
				if (mappaTitoli2Posizioni.get(codiceTitolo) != null) {
					titoliLiqMapSel.put(key,titoliSet);
					list.add(key);
					break;
				}
			}
		}
			
		// Bucket keys are sorted ascending; they double as indices into percOT, so they must fall
		// within its length to find a limit.
		Collections.sort(list, new Comparator<Integer>() {
		    	    @Override
		    	    public int compare(Integer i1, Integer i2) {
		    	        return Double.compare(i1, i2);
		    	    }
		    	});
		// Each bucket's limit is the tail sum of the shares from its index onward. For example,
		// shares {0.1, 0.3, 0.6} give limits 1.0, 0.9 and 0.6.
		Map<Integer,Double> limiti = new HashMap<Integer,Double>();
		//ordino i limiti 
		for (int i = 0; i < percOT.length; i++) {
			double limite = 0;
			for (int j = percOT.length - 1; j >= i; j--) {
				limite = limite + percOT[j];
			}
			limiti.put(i, limite);
		}
		
		boolean first = true;
		int tc;
		double rfItem;
		// The round factor is 0 when the presolver is on; otherwise it is the suitability round
		// factor for the original investable amount.
		double rf = (PPEVariablesI.usaPresolutore.booleanValue() ? 0D : GestoreSuitability.getInstance().getRoundFactorAbs(richiesta51.getImportoInvestibileOriginale()));
		for (Integer key : list) {
			VincoloPPE vincoloPPE = new VincoloPPE();
			// The first bucket with a limit gets comparison 2 and the round factor subtracted;
			// later buckets get comparison 1 (<=) with the round factor added.
			tc=(first ?  2 : 1);
			rfItem = (first ?  -rf : rf);
			Double l = limiti.get(key); //limiti
			Set<String> titoliSet = titoliLiqMapSel.get(key); //selezione corrente titoli
			//solo se esiste valore
			if (l != null && titoliSet != null) {  
				vincoloPPE.setTipoConfronto(tc);
				// Limits are clamped at 0. For example, with round factor 0.01, limits 0.9 and 0.6
				// become 0.91 and 0.61.
				vincoloPPE.setLimite(Math.max(0, l + rfItem)); 
				vincoloPPE.setValori(calcolaValoriDaVincoloLiq(titoliSet,mappaTitoli2Posizioni));
				// The first bucket's row is built but not appended; first flips only after a
				// bucket that has both a limit and titles.
				if (!first) { //dal secondo vincolo si aggiunge sempre
					listaSolutionSet.add(vincoloPPE);				
				}
				first = false;
			}
		}
	}
	
	private double[] calcolaValoriDaVincoloLiq(Set<String> titoliSet, Map<String, Integer> mappaTitoli2Posizioni) {
		double[] valori = new double[mappaTitoli2Posizioni.size()];
		for (String codiceTitolo : titoliSet) {
			// Liquidity bucket titles not in the request have no position and are skipped.
			Integer index = mappaTitoli2Posizioni.get(codiceTitolo); //ritrovo la posizione del titolo
			//i titoli non in richiesta vengono ignorati
			if (index == null) continue;
			valori[index] = 1;
		}		
		return valori;
	}

	/**
	 * The vector is sized by p2t, so the positions must run from 0 to size - 1; a larger key would
	 * fall outside the array.
	 */
	protected double[] calcolaValoriVincoloCvar(Map<Integer, TitoloType> p2t) {
		double[] valori = new double[p2t.size()];
		for (Integer index : p2t.keySet()) {
			valori[index] = p2t.get(index).getCvar();
		}
		return valori;
	}
	
	/**
	 * Same position precondition as the CVaR vector; every value is cast to TitoloPPE to read its
	 * unexpected loss.
	 */
	protected double[] calcolaValoriVincoloCredito(Map<Integer, TitoloType> p2t) {
		double[] valori = new double[p2t.size()];
		for (Integer index : p2t.keySet()) {
			valori[index] = ((TitoloPPE)p2t.get(index)).getUnexpectedLoss();
		}
		return valori;
	}
	
	/**
	 * Per-position liquidity risk under the same position precondition; used by lvRiskliq.
	 */
	protected double[] calcolaValoriVincoloRiskLiq(Map<Integer, TitoloType> p2t) {
		double[] valori = new double[p2t.size()];
		for (Integer index : p2t.keySet()) {
			valori[index] = p2t.get(index).getRischioLiquidita();
		}
		return valori;
	}
	
	
	/**
	 * Delegates loading of the strategy's constraint items for the given bank network to
	 * GestorePPE.
	 */
	@Override
	public void livs(Strategia strategiaEffettiva, String bancaRete) {
		GestorePPE.getInstance().caricaItemsVincoliDaStrategia(strategiaEffettiva, bancaRete);
	}

	/**
	 * The constraint is cast to VincoloEsteso to read its tipo, so plain Vincolo objects are not
	 * accepted.
	 */
	@Override
	public boolean isVEscl(Vincolo vincolo) {
		// A NEW constraint with min and max both 0 is an exclusion.
		if (vincolo.getMin() == 0D && vincolo.getMax() == 0D && "NEW".equalsIgnoreCase(((VincoloEsteso) vincolo).getTipo())) {
			return true;
		}		
		return false;
	}
	
	@Override
	public void mnginfov(Richiesta51 richiesta51) throws RiskEngineException {

		// The InfoVincolo sets are filled from the current picking session before they are read
		// below.
		inizializzaInfoVincoli(richiesta51);
		Set<InfoVincolo> infoVincoliNonSoddisfattiPostOttimizzazioneSet = richiesta51.getInfoVincoliNonSoddisfattiPostOttimizzazioneSet();
		
		// Unmet constraints are logged with the weight sums after optimisation and, separately,
		// after later processing.
		if (infoVincoliNonSoddisfattiPostOttimizzazioneSet.size() > 0) {
			logger.debug("Vincoli Non Soddisfatti Post Ottimizzazione: ");
			for (Iterator<InfoVincolo> iterator = infoVincoliNonSoddisfattiPostOttimizzazioneSet.iterator(); iterator.hasNext();) {
				InfoVincolo infoVincolo = iterator.next();
				logger.debug(infoVincolo.getVincoloString() + " - Somma pesi titolo in vincolo: " + infoVincolo.getSommaPesiTitoliInVincolo());
			}
		}
		Set<InfoVincolo> infoVincoliNonSoddisfattiPostElaborazioneSet = richiesta51.getInfoVincoliNonSoddisfattiPostElaborazioneSet();
		
		if (infoVincoliNonSoddisfattiPostElaborazioneSet.size() > 0) {
			logger.debug("Vincoli Non Soddisfatti Post Elaborazione: ");
			for (Iterator<InfoVincolo> iterator = infoVincoliNonSoddisfattiPostElaborazioneSet.iterator(); iterator.hasNext();) {
				InfoVincolo infoVincolo = iterator.next();
				logger.debug(infoVincolo.getVincoloString() + " - Somma pesi titolo in vincolo: " + infoVincolo.getSommaPesiTitoliInVincoloPostElaborazione());
			}
		}
		// Only when the configured switch is on do unmet constraints become errors, with the
		// post-optimisation check raised first.
		if (PPEVariablesI.SEGNALA_KO_PER_INFO_VINCOLI.booleanValue()) {
			if (infoVincoliNonSoddisfattiPostOttimizzazioneSet.size() > 0) {
				//KO
				GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.VINCOLO_NON_RISPETTATO_POST_OTTIMIZZAZIONE);
			}
			if (infoVincoliNonSoddisfattiPostElaborazioneSet.size() > 0) {
				//KO
				GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.VINCOLO_NON_RISPETTATO_POST_ELABORAZIONE);
			}
		}
	}
	
    /**
     * True only for a NEW constraint with exactly one item, whose attribute is null, blank or
     * exactly ISIN, whose value is non-blank, and whose title is already in the current portfolio.
     */
    public boolean isVincoloMantengoPerSingoloIsinInRichiesta(Richiesta51 richiesta51, Vincolo vincolo) {
    	
    	boolean vincoloMantengoPerSingoloIsinInRichiesta = false;
    	VincoloEsteso vincoloEsteso = (VincoloEsteso) vincolo;
    	if(vincoloEsteso != null){
    		List<ItemVincolo> iv = vincoloEsteso.getItems();
    		if(iv.size() != 1) return false; //il vincolo deve riguardare un solo titolo
    		if(iv != null){
    			for (ItemVincolo itemVincolo : iv) {
    				String attributo = itemVincolo.getAttributo();
    				String valore = itemVincolo.getValore();
    				// Unlike the matchers, the comparison with ISIN here is case-sensitive.
    				if ((attributo == null || "ISIN".equals(attributo) || attributo.trim().length() == 0)) { 
    					if ("NEW".equalsIgnoreCase(vincoloEsteso.getTipo())) {
    						if (valore != null && valore.trim().length() != 0) {
                    			if(GestoreTitoli.getInstance().isTitoloInPtfInEssere(richiesta51, valore))
                    				return true;
    						}
    					}
    				}
    			}
    		}
    	}
    	
    	return vincoloMantengoPerSingoloIsinInRichiesta;
    	
    }
    
	/**
	 * Builds one InfoVincolo per session title and one per session constraint, except type 2
	 * (CVaR), and files the unmet ones into the request's two unmet sets.
	 */
	private void inizializzaInfoVincoli(Richiesta51 richiesta51) {
		SessionePickingAbstract sp = (SessionePickingAbstract)richiesta51.getSessionePicking();
		if (sp != null) {
			//recuperare le mappe t2p e p2t dalla sessione in atto
			Map<String,Integer> t2p =  sp.getT2P();
			// Nothing is recorded without a session or with an empty t2p map, p2t map or title
			// list.
			if (t2p == null || (t2p != null && t2p.size() == 0)) return;
			Map<Integer,TitoloType> p2t =  sp.getP2T();
			if (p2t == null || (p2t != null && p2t.size() == 0)) return;
			List<? extends TitoloType> listaTitoli = sp.getListaTitoli();
			if (listaTitoli == null || (listaTitoli != null && listaTitoli.size() == 0)) return;
			for (Iterator<? extends TitoloType> iterator = listaTitoli.iterator(); iterator
					.hasNext();) {
				// Each session title is cast to TitoloPPE, so its bounds can be checked like a
				// constraint.
				TitoloPPE titoloPPE = (TitoloPPE) iterator.next();
				InfoVincolo infoVincolo = new InfoVincolo(richiesta51,titoloPPE,t2p,p2t);
				richiesta51.getInfoVincoliSet().add(infoVincolo);
				if (!infoVincolo.isVincoloSoddisfattoPostOttimizzazione()) {
					richiesta51.getInfoVincoliNonSoddisfattiPostOttimizzazioneSet().add(infoVincolo);
				}
				if (!infoVincolo.isVincoloSoddisfattoPostElaborazione()) {
					richiesta51.getInfoVincoliNonSoddisfattiPostElaborazioneSet().add(infoVincolo);
				}
			}
			// An empty constraint list returns only after the title checks, so title-level results
			// are still recorded.
			List<? extends VincoloType> listaVincoli = sp.getVincoli();
			if (listaVincoli == null || (listaVincoli != null && listaVincoli.size() == 0)) return;
			for (Iterator<? extends VincoloType> iterator = listaVincoli.iterator(); iterator
					.hasNext();) {
				VincoloPPE vincoloPPE = (VincoloPPE) iterator.next();
				// CVaR rows (type 2) are not tracked here.
				if (vincoloPPE.getTipoVincolo() != 2) {
					InfoVincolo infoVincolo = new InfoVincolo(richiesta51,vincoloPPE,t2p,p2t);
					richiesta51.getInfoVincoliSet().add(infoVincolo);
					if (!infoVincolo.isVincoloSoddisfattoPostOttimizzazione()) {
						richiesta51.getInfoVincoliNonSoddisfattiPostOttimizzazioneSet().add(infoVincolo);
					}
					if (!infoVincolo.isVincoloSoddisfattoPostElaborazione()) {
						richiesta51.getInfoVincoliNonSoddisfattiPostElaborazioneSet().add(infoVincolo);
					}
				}
			}

		}
	}

	@Override
	public void lvsintLiqCosti() {
	}
	
	/**
	 * Returns the extra amount needed by relaxed kept titles and records, per code, the amount in
	 * the request's relaxed-kept map, which the DELTA conversion later reads.
	 */
	public double calcolaCtvManRel(Richiesta51 richiesta51) {
		double totCtvRel = 0;
		double ii = richiesta51.getImportoInvestibileOriginale();
		for (Iterator iterator = richiesta51.getVincoli().iterator(); iterator.hasNext();) {
			Vincolo vincolo = (Vincolo)iterator.next();
			// Only single-ISIN NEW constraints count; their required minimum is compared with the
			// title's original share of the investable amount.
			if (isVincManRel(vincolo)) {
				ItemVincolo itemVincolo = vincolo.getItems().get(0);
				String codice = itemVincolo.getValore();
				Double ctvOrigP = richiesta51.getPercOrigMap().get(codice);
				// The original share is turned into an amount; for example, a share of 0.05 of
				// 100000 gives 5000, and a title without a share gives 0.
				double ctv = (ctvOrigP != null ? ctvOrigP.doubleValue() * ii : 0.0);
				double ctvRel = 0.0;
				// The shortfall is never negative. With a PERC minimum of 0.08 the need is 8000 -
				// 5000 = 3000; a EURO minimum is used as an amount directly.
				if("EURO".equalsIgnoreCase(vincolo.getUnita()))
					ctvRel = Math.max(vincolo.getMin() - ctv,0);
				else
					ctvRel = Math.max(vincolo.getMin() * ii - ctv,0);
				richiesta51.getComponenteMantengoRelaxedTitoli().put(codice, new Double(ctvRel));
				totCtvRel += ctvRel;
			}
		}
		// Delta holdings of the current portfolio are then recorded with their signed value; an
		// entry here replaces any entry the first loop wrote for the same code.
		for (Iterator iterator = richiesta51.getPtfInEssereDelta().getSaldi().iterator(); iterator.hasNext();) {
			SaldoSuitability s = (SaldoSuitability) iterator.next();
			double ctv = s.getCtv(); //con segno
			// NaN values are skipped so they cannot enter either the map or the total.
			if (Double.isNaN(ctv)) continue; 
			// The map keeps the sign, while the total adds only positive deltas. For example,
			// deltas +2000 and -500 add 2000.
			richiesta51.getComponenteMantengoRelaxedTitoli().put(s.getCodiceCompleto(), new Double(ctv));
			//nel totale si considerano solo le differenze positive
			totCtvRel += Math.max(ctv,0);
		}
		return totCtvRel;
	}
	
	/**
	 * Same single-ISIN NEW test as isVincoloMantengoPerSingoloIsinInRichiesta, but without
	 * requiring the title to be in the current portfolio.
	 */
	private boolean isVincManRel(Vincolo vincolo) {
		boolean vincoloManRelInRichiesta = false;
    	VincoloEsteso vincoloEsteso = (VincoloEsteso) vincolo;
    	if(vincoloEsteso != null){
    		List<ItemVincolo> iv = vincoloEsteso.getItems();
    		if(iv.size() != 1) return false; //il vincolo deve riguardare un solo titolo
    		if(iv != null){
    			for (ItemVincolo itemVincolo : iv) {
    				String attributo = itemVincolo.getAttributo();
    				String valore = itemVincolo.getValore();
    				if ((attributo == null || "ISIN".equals(attributo) || attributo.trim().length() == 0)) { 
    					if ("NEW".equalsIgnoreCase(vincoloEsteso.getTipo())) {
    						if (valore != null && valore.trim().length() != 0) {
                    			return true;
                  		  }
                  		}
                  	  }
                    }
                }
             }
		return vincoloManRelInRichiesta;
	}

	/**
	 * This overload without session parameters builds nothing; the CVaR row comes from the
	 * overload that receives ParametriSessionePicking.
	 */
	@Override
	public void lvcvar(Richiesta51 richiesta51, List<VincoloPPE> listaVincoliPPE,
			Map<Integer, TitoloType> p2t2) {
	}

	/**
	 * Stores an independent min and max for the code, replacing any earlier pair.
	 */
	@Override
	public void updMapVptfo(Richiesta51 richiesta51, String codiceCompleto,
			double min, double max) {
			   double[] valori = {min,max};
			   richiesta51.getMvPtfO().put(codiceCompleto, valori);
	}

	/**
	 * Risk-liquidity constraint (type 5, comparison 1, <=), appended to the list: the weighted
	 * per-title liquidity risk must stay within a threshold.
	 */
	@Override
	public void lvRiskliq(Richiesta51 richiesta51, List<VincoloPPE> listaVincoli, Map<Integer, TitoloType> p2t, Map<String, Integer> t2p) {
			PtfIsr ptfO = richiesta51.getPtfInEssere();
			SupplierVar supplier = new SupplierVar();
			// The VaR pass and the full ISR calculation both run on the current portfolio before
			// its aggregate liquidity risk is read.
			supplier.processaPtfVar(ptfO, richiesta51.getParametriCalcolo());
			ptfO.calcolaTutteMisureIsr(richiesta51.getParametriCalcolo(), GestoreIsr.getInstance().getTipologiaRaggruppamentoDefault());
			// A missing aggregate counts as 0.
			double so = (ptfO.getMisureIsrAggregazione()!= null ? ptfO.getMisureIsrAggregazione().getRischioLiquidita() : 0);
			//estraggo il profilo di rischio del cliente (numerico) e ne calcolo la relativa soglia
			ProfiloTolleranzaI profiloTolleranza = GestoreSuitability.getInstance().getParametri().getProfiloTolleranza(richiesta51.getParametriMifid().getRischio());
			// The threshold comes from the customer's risk profile in the default suitability
			// parameters; an unknown profile gives 0.
			double s =  (profiloTolleranza != null ? profiloTolleranza.getSogliaLiq() : 0.0);
			// Within the threshold the profile limit applies; outside it the portfolio's current
			// level becomes the cap.
			double soglia = (richiesta51.isInSogliaRiskLiq() ? s : so);
		   	    VincoloPPE vincoloPPE = new VincoloPPE();
			    vincoloPPE.setTipoVincolo(5);
			    vincoloPPE.setTipoConfronto(1);
			    vincoloPPE.setLimite(soglia);
				double[] valori = calcolaValoriVincoloRiskLiq(p2t);
				vincoloPPE.setValori(valori);
				listaVincoli.add(vincoloPPE);
	}

	/**
	 * Complementary concentration constraints are not built here; the method leaves the list
	 * unchanged.
	 */
	@Override
	public void lvconcCompl(Richiesta51 richiesta51, List<VincoloPPE> listaSolutionSet, Map<Integer, TitoloType> p2t, Map<String, Integer> mappaTitoli2Posizioni) throws RiskEngineException {
		
	}

}
