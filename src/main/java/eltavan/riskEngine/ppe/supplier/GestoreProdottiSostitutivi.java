/*
 * Picks which securities in the product catalogue can stand in for a security being replaced, and
 * places a candidate into a liquidity bucket or a time-horizon bucket for a request. Horizon
 * maxima come from the suitability parameters of the request's banca rete, and their percentages
 * come from the request's HP buckets. The first `caricaTitoliPerBancaReteModelloServizio` call for
 * a banca rete scans the whole product map and caches the risk-instrument codes in
 * `titoliPerBancaReteMap`. It then marks that banca rete in `mappaAttivaPerBancaReteMap`, so later
 * calls for it walk only the cached codes. Both maps live on the shared singleton and are plain
 * HashMaps.
 */
package eltavan.riskEngine.ppe.supplier;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;
import it.eltavan.paaengine.logic.GestoreProdotti;
import it.eltavan.paaengine.logic.Util;
import it.eltavan.paaengine.messaggio.ProdottiKeyType;
import it.eltavan.paaengine.messaggio.impl.ProdottiKeyTypeImpl;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.model.impl.ParametriProdottoKey;
import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.utility.engines.EngineDateUtils;
import it.eltavan.utility.engines.StackGestori;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import eltavan.riskEngine.isr.model.TitoloISR;
import eltavan.riskEngine.isr.supplier.GestoreIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.OrizzonteTemporale;
import eltavan.riskEngine.ppe.model.Richiesta53;
import eltavan.riskEngine.ppe.model.TitoloSostituendo;
import eltavan.riskEngine.ppe.model.TitoloSostituto;
import eltavan.riskEngine.suitabilityEngine.model.HPBucket;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.BucketI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ProfiloTolleranza;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD;
import eltavan.utility.RiskEngineException;

public class GestoreProdottiSostitutivi {

	/**
	 * The singleton is created when the class loads, not lazily on first use.
	 */
	private static GestoreProdottiSostitutivi instance = new GestoreProdottiSostitutivi();
    private static final Logger logger = Logger.getLogger(GestoreProdottiSostitutivi.class);
    /**
     * Maps a banca rete code to the ISIN codes found to be risk instruments during its first full
     * catalogue scan; the set is not split by service model.
     */
    private Map<String, Set<String>> titoliPerBancaReteMap;
    /**
     * Holds the banca rete codes whose full scan has finished; only key presence is read, never
     * the Boolean value.
     */
    private Map<String, Boolean> mappaAttivaPerBancaReteMap;
    

	private  GestoreProdottiSostitutivi() {
		titoliPerBancaReteMap = new HashMap<String,Set<String>>();
		mappaAttivaPerBancaReteMap = new HashMap<String,Boolean>();
	}

	public static GestoreProdottiSostitutivi getInstance() {
		// Because `instance` is already set at class load, this branch, including the
		// `StackGestori` registration, runs only if the field is null at call time.
		if (instance == null) {
			synchronized (GestoreProdottiSostitutivi.class) {
				if (instance == null) {
					instance = new GestoreProdottiSostitutivi();
				}
			}
			StackGestori.getInstance().inserisciGestore(instance);
		}
		return instance;
	}
	
    public void addToMapTitoloPerBancaRete(String codiceTitolo, String bancaRete){

    	// A null code or banca rete is ignored without error; because the value is a HashSet,
    	// adding a code twice stores it once.
    	if(codiceTitolo!=null && bancaRete!=null){
        	Set<String> listaTitoli = null;
            String key = bancaRete;
        	
            if (titoliPerBancaReteMap.containsKey(key) == false) {
        		listaTitoli = new HashSet<String>();
        		listaTitoli.add(codiceTitolo);
        		titoliPerBancaReteMap.put(key, listaTitoli);
        	}
        	else{
        		// Removing and re-putting the set leaves the same set instance in the map, now
        		// holding the new code.
        		listaTitoli = titoliPerBancaReteMap.remove(key);
        		listaTitoli.add(codiceTitolo);
          		titoliPerBancaReteMap.put(key, listaTitoli);
        	}
    	}
    }

	/**
	 * Only the liquidity thresholds of the risk profile are used for the result; they are sorted
	 * in descending order before the bucket search.
	 */
	public int calcolaBucketControlloLiquidabilita(Richiesta53 richiesta53, String codiceTitolo){
		int bucket = -1;
		
		double[] orizzontiTemporali = settaOrizzontiTemporali(richiesta53);
		orizzontiTemporali = invertiOrdine(orizzontiTemporali);
		// Thresholds come from the tolerance profile for the request's MiFID risk level, looked up
		// in the suitability parameters of the request's banca rete.
		Collection<Double> soglieLiq = ((ProfiloTolleranza)(GestoreSuitability.getInstance().getParametri(richiesta53.getParametriPicking().getBancaRete()).getProfiloTolleranza(richiesta53.getParametriMifid().getRischio()))).getSoglieLiqPerHP().values();
		Double[] costiOrizzontiTemporali = soglieLiq.toArray(new Double[soglieLiq.size()]);
		Arrays.sort(costiOrizzontiTemporali);
		costiOrizzontiTemporali = invertArray(costiOrizzontiTemporali);
		// This array is used only for its length, which sets the bucket count and equals the
		// threshold count because both are sized from the same map.
		double[] percentualeCosti = settaPercentualiCostiRichiesta53(richiesta53);
		
		bucket = getBucketControlloLiquidabilita(richiesta53,codiceTitolo, costiOrizzontiTemporali, percentualeCosti);
		
		return bucket;
	}
	
	/**
	 * Finds the slot where thresholds[i+1] < liquidity <= thresholds[i], with -1 as the lower
	 * bound of the last slot, and returns nBucket - i. For example, with thresholds {0.9, 0.5,
	 * 0.2}, a liquidity of 0.4 gives i=1 and bucket 2, and 0.1 gives bucket 1. A value above 0.9,
	 * or at or below -1, returns -1.
	 */
	private int getBucketControlloLiquidabilita(Richiesta53 richiesta53, String codiceTitolo, Double[] costiOrizzontiTemporali, double[] percentualeCosti){
		int nBucket = percentualeCosti.length;
		double limiteMin;

		ArrayList<TitoloType>[] listaTitoliPerBucket;

		listaTitoliPerBucket =  new ArrayList[costiOrizzontiTemporali.length];
		for( int i= 0; i < nBucket; i++ )//inizializzo l'array
			listaTitoliPerBucket[i] = new ArrayList<TitoloType>();
		
		// The default liquidity is replaced only when the ISR record exists and its indicator is
		// not NaN.
		double liquidita = PPEVariablesI.RISCHIO_LIQUIDITA_DEFAULT.doubleValue();
		TitoloISR titoloIsr = GestoreIsr.getInstance().getTitoloIsr(codiceTitolo);
		if((titoloIsr!=null)&&(!Double.isNaN(titoloIsr.getIndicatoreLiquidita()))){
			liquidita = titoloIsr.getIndicatoreLiquidita();
		}
		
		for( int i= 0; i < nBucket; i++ ){ //per ogni bucket
			limiteMin = i+1 < nBucket ? costiOrizzontiTemporali[i+1] : -1;
			if(liquidita <= costiOrizzontiTemporali[i] && liquidita > limiteMin){
				return nBucket-i;
			}
		}
		
		return -1;
	}
	
	
	/**
	 * Walks the suitability horizons from last to first while `j` counts up. Slot j therefore gets
	 * the request percentage of the horizon at position size-1-j, matched by exact code. Horizons
	 * with no matching code keep 0.
	 */
	private double[] settaPercentualiCostiRichiesta53(Richiesta53 richiesta53) {
		List<OrizzonteTemporale> listOrizzontiTemporali = getListaOrizzontiTemporali(richiesta53);
		listOrizzontiTemporali = GestorePPEUtils.ordinaListaOrizzontiTemporali(listOrizzontiTemporali);

		String bancaRete = richiesta53.getParametriPicking().getBancaRete();
		Map<String, Double> soglieLiq = ((ProfiloTolleranza)(GestoreSuitability.getInstance().getParametri(bancaRete).getProfiloTolleranza(richiesta53.getParametriMifid().getRischio()))).getSoglieLiqPerHP();
		double percentualiCosti[] = new double[soglieLiq.size()];
		List<BucketI> orizzontiSE = GestoreSuitability.getInstance().getParametri(bancaRete).getOrizzontiTemporali();
		
		if(orizzontiSE!=null){
			int i = orizzontiSE.size() - 1;
			int j = 0;
			for(;i>=0; i--)	{
	            BucketI buck = orizzontiSE.get(i);
	            Iterator iterator = listOrizzontiTemporali.iterator();
	            while(iterator.hasNext()) {
	            	OrizzonteTemporale ot = (OrizzonteTemporale) iterator.next();
	            	if(buck.getCodice().equals(ot.getCodice()) ) {
	            		percentualiCosti[j] = ot.getPercentuale();
	            	}
	            }
	            j++;			
			}
		}
		
		return percentualiCosti;
		
	}

    /**
	 * 
	 * @param arrayInput   0-1-2-3
	 * @return				3-2-1-0
	 */
	private double[] invertiOrdine(double[] arrayInput){
		double[] arrayOutput = new double[0];
		
		if(arrayInput!=null && arrayInput.length>0){
			arrayOutput = new double[arrayInput.length];
			int j = 0;
			for (int i = arrayInput.length-1; i >= 0; i--) { 
				arrayOutput[j] = arrayInput[i];
				j++;
			}
		}
		
		return arrayOutput;
	}
	
    
    /**
     * Returns a new array in reverse order and leaves the input untouched; null elements are
     * copied as they are.
     */
    private Double[] invertArray(Double[] costiOrizzontiTemporali){

    	Double[] newArray = new Double[costiOrizzontiTemporali.length];

    	Double d;

    	for (int i = 0; i < costiOrizzontiTemporali.length; i++) {
    		d = costiOrizzontiTemporali[i];
    	    newArray[costiOrizzontiTemporali.length - 1 - i] = d;
    	}    	
    	
    	return newArray;
    }
    
	/**
	 * Builds a position with the given value and quantity for the unified TMD calculation. The
	 * catalogue cost and illiquid flag (1 when the product matches the illiquid header/value, else
	 * 0) are set first. They are then overwritten with the BPI cost and BPI illiquid flag when the
	 * request is a BPI request.
	 */
	private SaldoSuitability creaSaldoSuitabilityPerCalcoloTMDunificato(Richiesta53 richiesta53, ParametriProdotto pp, double ctv, double qta){
		
		double vr =  GestorePPEUtils.getValoreRichiesta(pp.getId().getCodiceIsin(), ctv, qta);

		SaldoSuitability saldo = new SaldoSuitability(pp.getId().getCodiceIsin(),ctv,qta,vr,null,null);
		saldo.setCostoInCatalogo(pp.getCosto());
		
		if(pp.isSelectable(PPEVariablesI.HEADER_ISILLIQUIDO.getValue(),PPEVariablesI.VALORE_ISILLIQUIDO.getValue())){
			saldo.setIlliquidoInCatalogo(new Integer(1));
		}
		else{
			saldo.setIlliquidoInCatalogo(new Integer(0));
		}
		
		// Under Cliente4, `illiquido` comes from the product attribute and must be 0, 1 or 2. A
		// missing, non-numeric or out-of-range value falls back to 2, so "5" or "abc" both give 2.
		if(Util.isCliente4()){
           int illiquido = 2; 
           if(pp.getParametriProdottoMap().get(PAAEngineVariablesI.ATTRIBUTO_ILLIQUIDO.getValue())!=null){
        	   try{
        		   illiquido = Integer.parseInt(pp.getParametriProdottoMap().get(PAAEngineVariablesI.ATTRIBUTO_ILLIQUIDO.getValue()));
        		   if(illiquido<0 || illiquido>2){
        			   illiquido=2;
        		   }
        	   }
        	   catch(NumberFormatException nfe){
        		   illiquido=2;
        	   }
           }
           saldo.setIlliquido(illiquido);
		}
		
		if(richiesta53.isRichiestaBPI()){
			saldo.setCostoInCatalogo(pp.getCostoBPI());
			
			if(pp.isSelectable(PPEVariablesI.HEADER_ISILLIQUIDO_BPI.getValue(),PPEVariablesI.VALORE_ISILLIQUIDO_BPI.getValue())){
				saldo.setIlliquidoInCatalogo(new Integer(1));
			}
			else{
				saldo.setIlliquidoInCatalogo(new Integer(0));
			}
		}
		
		return saldo;
	}

    /**
     * Same as the unified builder but with zero value and quantity, and without the Cliente4
     * `illiquido` attribute.
     */
    private SaldoSuitability creaSaldoSuitabilityPerCalcoloTMD(Richiesta53 richiesta53, ParametriProdotto pp){
    	
		double vr =  GestorePPEUtils.getValoreRichiesta(pp.getId().getCodiceIsin(), 0, 0);
		SaldoSuitability saldo = new SaldoSuitability(pp.getId().getCodiceIsin(),0.0,0.0,vr,null,null);
		saldo.setCostoInCatalogo(pp.getCosto());
		
		if(pp.isSelectable(PPEVariablesI.HEADER_ISILLIQUIDO.getValue(),PPEVariablesI.VALORE_ISILLIQUIDO.getValue())){
			saldo.setIlliquidoInCatalogo(new Integer(1));
		}
		else{
			saldo.setIlliquidoInCatalogo(new Integer(0));
		}
		
		if(richiesta53.isRichiestaBPI()){
			saldo.setCostoInCatalogo(pp.getCostoBPI());
			
			if(pp.isSelectable(PPEVariablesI.HEADER_ISILLIQUIDO_BPI.getValue(),PPEVariablesI.VALORE_ISILLIQUIDO_BPI.getValue())){
				saldo.setIlliquidoInCatalogo(new Integer(1));
			}
			else{
				saldo.setIlliquidoInCatalogo(new Integer(0));
			}
		}
		
		return saldo;
    }

    
	/**
	 * Returns -1 when the ISIN has no entry in the PPE product parameters. Otherwise it takes a
	 * position date derived from the position and `ctvDelta`, then computes the unified residual
	 * time with factor 1.0 for the request's service. It maps that time onto the horizon maxima
	 * through `GestorePPEUtils`.
	 */
	public int calcolaBucketControlloUnificatoLiquidabilitaCosti(Richiesta53 richiesta53, String codiceTitolo, double ctv, double ctvDelta, double qta){
		ProdottiKeyType prodottiKeyType = new ProdottiKeyTypeImpl();
		prodottiKeyType.setCodiceIsin(codiceTitolo);
		ParametriProdottoKey ppk = new ParametriProdottoKey(prodottiKeyType);
		int indiceOrizzonteTemporale = -1;
		
		if(GestoreProdottiPPE.getInstance().getParametriProdotto(ppk) != null){
			ParametriProdotto pp = GestoreProdottiPPE.getInstance().getParametriProdotto(ppk);
			SaldoSuitability saldoTMD = creaSaldoSuitabilityPerCalcoloTMDunificato(richiesta53,pp, ctv, qta);
            long dataTMD = CalcolatoreTMD.determinaDataPosizioneOld(saldoTMD, ctvDelta);
            double tempoResiduo = new CalcolatoreTMD().calcolaTempoResiduoUnificato(saldoTMD, dataTMD, richiesta53.getParametriMifid().getServizio(), 1.0);
            double[] orizzontiTemporali = settaOrizzontiTemporali(richiesta53);
    		indiceOrizzonteTemporale = GestorePPEUtils.calcolaIndiceOrizzonteTemporale(tempoResiduo,orizzontiTemporali);
		}
		
		return indiceOrizzonteTemporale;
	}
	
	/**
	 * Works like the unified variant but builds a zero-quantity position and uses the plain TMD as
	 * the residual time.
	 */
	public int calcolaBucketControlloCosti(Richiesta53 richiesta53, String codiceTitolo){
		ProdottiKeyType prodottiKeyType = new ProdottiKeyTypeImpl();
		prodottiKeyType.setCodiceIsin(codiceTitolo);
		ParametriProdottoKey ppk = new ParametriProdottoKey(prodottiKeyType);
		int indiceOrizzonteTemporale = -1;
		
		if(GestoreProdottiPPE.getInstance().getParametriProdotto(ppk) != null){
			ParametriProdotto pp = GestoreProdottiPPE.getInstance().getParametriProdotto(ppk);
			SaldoSuitability saldo = creaSaldoSuitabilityPerCalcoloTMD(richiesta53,pp);
            double tempoResiduo = new CalcolatoreTMD().calcolaTMD(saldo, richiesta53.getParametriMifid().getServizio());
            double[] orizzontiTemporali = settaOrizzontiTemporali(richiesta53);
    		indiceOrizzonteTemporale = GestorePPEUtils.calcolaIndiceOrizzonteTemporale(tempoResiduo,orizzontiTemporali);
		}
		
		return indiceOrizzonteTemporale;
	}
	
	/**
	 * Returns the `max` of each horizon in the order given by `GestorePPEUtils`, or an empty array
	 * if that list is null.
	 */
	private double[] settaOrizzontiTemporali(Richiesta53 richiesta53){
		List<OrizzonteTemporale> listOrizzontiTemporali = getListaOrizzontiTemporali(richiesta53);
		listOrizzontiTemporali = GestorePPEUtils.ordinaListaOrizzontiTemporali(listOrizzontiTemporali);
		
		ListIterator<OrizzonteTemporale> listIteratorOrizzontiTemporali;
		listIteratorOrizzontiTemporali = null;
		
		double[] orizzontiTemporali = new double[0];

		if(listOrizzontiTemporali!=null ){
			listIteratorOrizzontiTemporali=listOrizzontiTemporali.listIterator();
			int i = 0;
			orizzontiTemporali = new double[listOrizzontiTemporali.size()];

			while(listIteratorOrizzontiTemporali.hasNext()){
				OrizzonteTemporale ot = listIteratorOrizzontiTemporali.next();
				orizzontiTemporali[i] = ot.getMax();
				i++;
			}
	
		}
		
		return orizzontiTemporali;
	}
	
	/**
	 * Creates one horizon per suitability bucket of the banca rete, with percentage 0. Each HP
	 * bucket of the request then sets the percentage of the first horizon whose code matches
	 * ignoring case. HP buckets with no match are dropped, and a repeated HP code keeps its last
	 * value.
	 */
	private List<OrizzonteTemporale> getListaOrizzontiTemporali(Richiesta53 richiesta53){
		List<BucketI> listaBucketOrizzontiTemporali = GestoreSuitability.getInstance().getParametri(richiesta53.getParametriPicking().getBancaRete()).getOrizzontiTemporali();
		List<OrizzonteTemporale> listOrizzontiTemporali = new ArrayList<OrizzonteTemporale>();
		ListIterator<BucketI> iteratoreBucketOrizzontiTemporali = listaBucketOrizzontiTemporali.listIterator();
		
		OrizzonteTemporale orizzonteTemporale;
		BucketI bucket;
		
		while(iteratoreBucketOrizzontiTemporali.hasNext()){
			bucket=iteratoreBucketOrizzontiTemporali.next();
			orizzonteTemporale=new OrizzonteTemporale();
			orizzonteTemporale.setCodice(bucket.getCodice());
			orizzonteTemporale.setPercentuale(0);
			orizzonteTemporale.setMax(bucket.getMassimo());
			listOrizzontiTemporali.add(orizzonteTemporale);
		}
		
		List<HPBucket> listHPBucket = richiesta53.getParametriMifid().getHpBucketList();
		ListIterator<HPBucket> listIteratorHPBucket = listHPBucket.listIterator();
		HPBucket hpBucket;
		
		while(listIteratorHPBucket.hasNext()){
			hpBucket=listIteratorHPBucket.next();
			ListIterator<OrizzonteTemporale> iteratoreOrizzontiTemporali = listOrizzontiTemporali.listIterator();
			while(iteratoreOrizzontiTemporali.hasNext()){
				OrizzonteTemporale orizzonteTemporale2=iteratoreOrizzontiTemporali.next();
				if(orizzonteTemporale2.getCodice().equalsIgnoreCase(hpBucket.getCodice())){
					orizzonteTemporale2.setPercentuale(hpBucket.getPerc());
					break;
				}
			}
		}
		
		return listOrizzontiTemporali;
	}
	
	/**
	 * Se il parametro data richiesta e' formattato in modo errato viene ridefinito per la data corrente
	 * @param richiesta53
	 * @return
	 */
	private int getDataRichiesta(Richiesta53 richiesta53){
		int dataRichiesta = richiesta53.getParametriPicking().getData();
		String dataRichiestaString = Integer.toString(dataRichiesta);
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
		if(dataRichiestaString.length()!=simpleDateFormat.toPattern().length()){
			Date dataCorrente = new Date();
			dataRichiesta=EngineDateUtils.dateToInt(dataCorrente);
		}
		else{
			Date dataRichiestaDate = EngineDateUtils.intToDate(dataRichiesta);
			int dataRichiestaFormattata = EngineDateUtils.dateToInt(dataRichiestaDate);
			if(dataRichiesta!=dataRichiestaFormattata){
				Date dataCorrente = new Date();
				dataRichiesta=EngineDateUtils.dateToInt(dataCorrente);
			}
		}
		return dataRichiesta;
	}
	
	/**
	 * Service model 3 is handled as model 16 (compared ignoring case) before the per-banca-rete,
	 * per-service product parameters are looked up with the fixed "1" argument.
	 */
	public void caricaTitoliPerBancaReteModelloServizio(Richiesta53 richiesta53, TitoloSostituendo titoloSostituendo) throws RiskEngineException{
		String codiceTitolo;
		ParametriProdotto pp;
		ProdottiKeyType prodottiKeyType;
		ParametriProdottoKey ppk;
		String bancaReteInRichiesta=richiesta53.getParametriPicking().getBancaRete();
		String codiceModelloServizio=richiesta53.getParametriMifid().getServizio();
		if(codiceModelloServizio!=null && codiceModelloServizio.equalsIgnoreCase(PPEVariablesI.MODELLO_SERVIZIO_3.getValue())){
			codiceModelloServizio = PPEVariablesI.MODELLO_SERVIZIO_16.getValue();
		}
		String key=bancaReteInRichiesta;
		
		ParametriProdotto ppBancaReteMDS;
		// Cached path: each cached code needs both the banca rete/service parameters and the
		// generic PPE parameters before it is handled; a code missing either is skipped.
		if(mappaAttivaPerBancaReteMap.containsKey(key)){
			Set<String> listaTitoliPerBancaRete = titoliPerBancaReteMap.get(key);
			if(listaTitoliPerBancaRete!=null){
				Iterator<String> listaTitoliPerbancaReteModelloServizioIterator = listaTitoliPerBancaRete.iterator();
				while(listaTitoliPerbancaReteModelloServizioIterator.hasNext()){
					codiceTitolo=listaTitoliPerbancaReteModelloServizioIterator.next();
					ppBancaReteMDS = GestoreProdottiPPE.getInstance().getParametriProdottoPerPerBrGbMds(codiceTitolo, bancaReteInRichiesta, "1", codiceModelloServizio);
					prodottiKeyType = new ProdottiKeyTypeImpl();
					prodottiKeyType.setCodiceIsin(codiceTitolo);
					ppk = new ParametriProdottoKey(prodottiKeyType);
					pp = null; 
					pp = GestoreProdottiPPE.getInstance().getParametriProdotto(ppk);
					
					if(pp!=null  && ppBancaReteMDS!=null){
						gestisciTitolo(richiesta53,pp,ppBancaReteMDS,titoloSostituendo);
					}	
				}
			}
		}
		else{
			// Full-scan path: walks every key of the `GestoreProdotti` product map but reads the
			// parameters from `GestoreProdottiPPE`.
			Map<ParametriProdottoKey, ParametriProdotto> prodottiMap = new HashMap<ParametriProdottoKey, ParametriProdotto>();
			prodottiMap = GestoreProdotti.getInstance().getProdottiMap();
			
			Iterator<ParametriProdottoKey> iter = prodottiMap.keySet().iterator();
			while(iter.hasNext()){
				pp = GestoreProdottiPPE.getInstance().getParametriProdotto(iter.next());
				if(pp!=null && pp.getId()!=null && pp.getId().getCodiceIsin()!=null){
					if(GestoreTitoli.getInstance().isStrumentoRischio(pp.getId().getCodiceIsin())){
						// Risk instruments are cached before the banca rete/service check, so the
						// cache can hold codes not loaded for this service model; the cached path
						// filters them out again on later calls.
						addToMapTitoloPerBancaRete(pp.getId().getCodiceIsin(), bancaReteInRichiesta);
					}
					
					ppBancaReteMDS = GestoreProdottiPPE.getInstance().getParametriProdottoPerPerBrGbMds(pp.getId().getCodiceIsin(), bancaReteInRichiesta, "1", codiceModelloServizio);
					if(ppBancaReteMDS==null){
						//non caricato in questa banca rete, quindi non va considerato
						continue;
					}
					
					gestisciTitolo(richiesta53, pp, ppBancaReteMDS, titoloSostituendo);
				}	
			}	
			// The banca rete is marked only after the scan finishes; until then, each call for it
			// rescans the whole catalogue.
			if(!mappaAttivaPerBancaReteMap.containsKey(key)){
				mappaAttivaPerBancaReteMap.put(key, true);	
			}
		}
		
	}
	
	/**
	 * Acts only when the banca rete/service parameters have non-blank start and end dates. These
	 * are parsed as integers, so a non-numeric value throws NumberFormatException. The request
	 * date must fall within the range, both ends included, before the risk-instrument check.
	 */
	private void gestisciTitolo(Richiesta53 richiesta53, ParametriProdotto pp, ParametriProdotto ppBancaReteMDS, TitoloSostituendo titoloSostituendo ) throws RiskEngineException{
		int dataRichiesta = getDataRichiesta(richiesta53);
		if(pp!=null  && ppBancaReteMDS!=null && ppBancaReteMDS.getDataInizio()!=null && ppBancaReteMDS.getDataFine()!=null &&
				ppBancaReteMDS.getDataInizio().trim().length()>0 && ppBancaReteMDS.getDataFine().trim().length()>0){
			String dataInizio = ppBancaReteMDS.getDataInizio();
			String dataFine = ppBancaReteMDS.getDataFine();
			int dataInizioValiditaModelloServizio = Integer.parseInt(dataInizio);
			int dataFineValiditaModelloServizio = Integer.parseInt(dataFine);
			/*Il titolo va preso in considerazione solo se la data richiesta rientra nell'intervallo di validità relativo al titolo*/
			if(dataInizioValiditaModelloServizio<=dataRichiesta && dataRichiesta<=dataFineValiditaModelloServizio){
				if(GestoreTitoli.getInstance().isStrumentoRischio(pp.getId().getCodiceIsin())){
					// The substitute is built from the request, the security being replaced and
					// this ISIN, then initialized; it is not stored in this class.
					TitoloSostituto titoloSostituto = new TitoloSostituto(richiesta53,titoloSostituendo,pp.getId().getCodiceIsin());
					titoloSostituto.init();
				}
			}
		}
	}
	
}
