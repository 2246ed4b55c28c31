/*
 * Computes adherence ("aderenza") scores between the asset-class allocations of portfolios and
 * model portfolios, and turns those scores into ok, warning or ko outcomes on the requests that
 * carry them. Holdings are first mapped to asset-class weights by calcolaMappaturaPAA, whose
 * per-client branches pick the product parameters and the mapping code. The resulting allocations
 * go to the getAderenza* family, which derives a floor from the quadratic form w'Σw of one weight
 * vector and then asks GestoreAderenza for the corrected adherence. Model portfolios come either
 * from a semicolon-separated file, loaded into a static map when the singleton is built under
 * Cliente6, or from a synchronous PTF-model message sent to GestoreChiamate. mngAd chains mapping,
 * model loading, three adherence calls, the improved-model check and the risk statistics for one
 * request, while eseguiCheckAderenza applies the band-specific algorithms.
 */
package eltavan.riskEngine.ppe.supplier;

import Jama.Matrix;

import com.Ostermiller.util.BadDelimiterException;
import com.Ostermiller.util.CSVParser;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;
import it.eltavan.paaengine.logic.GestoreAderenza;
import it.eltavan.paaengine.logic.GestoreAssetType;
import it.eltavan.paaengine.logic.GestoreChiamate;
import it.eltavan.paaengine.logic.GestoreMappatura;
import it.eltavan.paaengine.logic.Util;
import it.eltavan.paaengine.messaggio.AssetAllocationItemType;
import it.eltavan.paaengine.messaggio.AssetAllocationType;
import it.eltavan.paaengine.messaggio.BodyMessaggioType;
import it.eltavan.paaengine.messaggio.HeaderMessaggioType;
import it.eltavan.paaengine.messaggio.ProdottiKeyType;
import it.eltavan.paaengine.messaggio.RichiestaPTFModelloType;
import it.eltavan.paaengine.messaggio.RichiestaType;
import it.eltavan.paaengine.messaggio.RispostaType;
import it.eltavan.paaengine.messaggio.StrumentoType;
import it.eltavan.paaengine.messaggio.impl.BodyMessaggioTypeImpl;
import it.eltavan.paaengine.messaggio.impl.HeaderMessaggioTypeImpl;
import it.eltavan.paaengine.messaggio.impl.MessaggioImpl;
import it.eltavan.paaengine.messaggio.impl.ParametriPTFModelloTypeImpl;
import it.eltavan.paaengine.messaggio.impl.ProdottiKeyTypeImpl;
import it.eltavan.paaengine.messaggio.impl.RichiestaPTFModelloTypeImpl;
import it.eltavan.paaengine.messaggio.impl.RichiestaTypeImpl;
import it.eltavan.paaengine.messaggio.impl.RispostaTypeImpl;
import it.eltavan.paaengine.messaggio.impl.StrumentoTypeImpl;
import it.eltavan.paaengine.model.impl.AssetType;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.model.impl.ParametriProdottoKey;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;
import it.eltavan.ppe.supplierImpl.GestoreProdottiPPE1;
import it.eltavan.ppe.supplierImpl.GestoreProdottiPPE10;
import it.eltavan.ppe.supplierImpl.GestoreProdottiPPE13;
import it.eltavan.ppe.supplierImpl.GestoreProdottiPPE14;
import it.eltavan.ppe.supplierImpl.GestoreProdottiPPE16;
import it.eltavan.ppe.supplierImpl.GestoreProdottiPPE18;
import it.eltavan.ppe.supplierImpl.GestoreProdottiPPE2;
import it.eltavan.ppe.supplierImpl.GestoreProdottiPPE21;
import it.eltavan.ppe.supplierImpl.GestoreProdottiPPE52;
import it.eltavan.ppe.supplierImpl.GestoreProdottiPPE9;
import it.eltavan.utility.NullLogger;
import it.eltavan.utility.engines.EngineUtils;
import it.eltavan.utility.engines.StackGestori;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.isr.supplier.GestoreIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.AssetAllocation;
import eltavan.riskEngine.ppe.model.AssetAllocationItem;
import eltavan.riskEngine.ppe.model.ExtraInfoRichiesta2I;
import eltavan.riskEngine.ppe.model.ExtraInfoRichiestaI;
import eltavan.riskEngine.ppe.model.FasciaAderenza;
import eltavan.riskEngine.ppe.model.InfoAssetClass;
import eltavan.riskEngine.ppe.model.InfoMappaturaPTF;
import eltavan.riskEngine.ppe.model.PortafoglioItem;
import eltavan.riskEngine.ppe.model.PortafoglioModelloPPE;
import eltavan.riskEngine.ppe.model.PortafoglioTarget;
import eltavan.riskEngine.ppe.model.Richiesta41;
import eltavan.riskEngine.ppe.model.Richiesta42;
import eltavan.riskEngine.ppe.model.Richiesta43;
import eltavan.riskEngine.ppe.model.Richiesta44;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Richiesta53;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.Richiesta55;
import eltavan.riskEngine.suitabilityEngine.model.ParametriMifid;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.BucketI;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.SupplierSuitability;
import eltavan.utility.RiskEngineException;

/**
 * Used as a lazily created singleton. The target-portfolio map is static and is replaced by each
 * new instance's constructor, so getPtfTargetAC sees whatever the most recent construction loaded.
 */
public class GestoreAssetAllocationPPE   {
	
	/**
	 * Values returned by determinaPtfModelloPerLimiteAderenza. The getAderenza* methods compare
	 * against PORTAFOGLIO1 to take the floor weights from the first allocation, and any other
	 * value falls through to the second (or otherwise chosen) allocation.
	 */
	public static final int PORTAFOGLIO1 = 1;
	public static final int PORTAFOGLIO2 = 2;
	
	/**
	 * Third component of the lookup key built as code + service + type.
	 * determinaPortafogliModelloAC also requires a request's portfolio type, when one is given, to
	 * equal this value.
	 */
	public static final String PTF_MODELLO_AC = "1";
	public static final String PTF_MODELLO_BISOGNI = "2";
	
	/**
	 * Keyed by the plain concatenation of the first three file columns, with no separator. Each
	 * value accumulates every item row that shares that key.
	 */
	private static Map<String, AssetAllocation> map;
	
	/**
	 * Holds the distinct values of the second file column seen during loading.
	 * determinaPortafogliModelloAC tries each one in turn to build candidate keys.
	 */
	private Set<String> modelliServizioSet;
	
	private static volatile GestoreAssetAllocationPPE instance = null;
	private static final Logger logger = Logger.getLogger(GestoreAssetAllocationPPE.class);
	
	/**
	 * The file is read only when Util.isCliente6() holds at construction time. Otherwise the map
	 * and the set stay empty and every getPtfTargetAC call returns null.
	 */
	private GestoreAssetAllocationPPE(){
		map = new HashMap<String, AssetAllocation>();
		modelliServizioSet = new HashSet<String>();
		if (Util.isCliente6())
			loadPortafoglioTargetAC();
	}
	
	/**
	 * Dropping the reference makes the next getInstance build a fresh instance, which also
	 * replaces the static map and reads the file again.
	 */
	public static void cleanUp(){
		instance = null;
	}	
	
	/**
	 * Double-checked locking on the volatile field lets only one thread construct the instance.
	 * The registration with StackGestori runs outside the lock, whenever the caller saw a null
	 * instance on entry.
	 */
	public static GestoreAssetAllocationPPE getInstance(){
		if (instance == null){
			synchronized (GestoreAssetAllocationPPE.class) {
				if (instance == null){
					instance = new GestoreAssetAllocationPPE();
				}
			}
			StackGestori.getInstance().inserisciGestore(instance);
		}
		return instance;
	}	
		
	/**
	 * Returns a new PortafoglioTarget carrying the stored code, type, segment and item list, or
	 * null when the key is unknown. The key must be built in the same order as at load time: "P1"
	 * + "S" + "1" gives "P1S1".
	 */
	public PortafoglioTarget getPtfTargetAC(String key){
		AssetAllocation aa = map.get(key);
		if (aa != null){
			PortafoglioTarget portafoglioTarget = new PortafoglioTarget();
	    	portafoglioTarget.setAssetAllocationItems(aa.getAssetAllocationItems());
	    	portafoglioTarget.setCodice(aa.getCodice());
	    	portafoglioTarget.setTipo(aa.getTipo());
	    	portafoglioTarget.setSegmento(aa.getSegmento());
	    	return portafoglioTarget;
		}
		return null;
	}
	
	private void loadPortafoglioTargetAC(){
		// The path is the import directory value followed directly by the model file name, so the
		// directory value must end with its own separator.
		File file = new File(PAAEngineVariablesI.importPath.getValue() + PAAEngineVariablesI.ptfModelloFile.getValue());
		logger.info("Inizio caricamento PAAPortafogliModello.txt: " + file.getAbsolutePath());
		long start = System.currentTimeMillis();
		try{
		FileReader fr = new FileReader(file);
		try{
			// CSVParser splits on ';' and getAllValues returns all rows at once. The loop starts
			// at 1, so the first line of the file is never loaded. A parse failure here happens
			// before any row is stored.
			CSVParser parser = new CSVParser(fr, ';');
			String[][] ppMatrix = parser.getAllValues();
			if (ppMatrix == null)
				return;
			// Columns used are 0 code, 1 segment, 2 type, 3 item code and 4 item weight. A row
			// with fewer than five columns throws ArrayIndexOutOfBoundsException, which leaves
			// this method and the constructor.
			for (int i = 1; i < ppMatrix.length; i++) {
				String[] row = ppMatrix[i];
				modelliServizioSet.add(row[1]);
				String key = row[0] + row[1] + row[2];
				AssetAllocation aa;
				// The first row for a key creates the AssetAllocation, and later rows only append
				// items. If the first row's weight fails to parse, the allocation is still stored,
				// just without that item.
				if (map.get(key) == null){
					aa = new AssetAllocation();
					aa.setCodice(row[0]);
					aa.setSegmento(row[1]);
					aa.setTipo(row[2]);
					addAssetAllocationItem(row, aa);
					map.put(key,aa);				
				}else{
					aa = map.get(key);
					addAssetAllocationItem(row, aa);
				}
			}
		}finally{
			// The finally block closes the reader in every case: normal end, early return on a
			// null result, or an exception.
			fr.close();
		}
		}catch(FileNotFoundException e){
			NullLogger.getLogger("").debug(e);
			logger.warn("Unable to load: " + file.getAbsolutePath());
		}catch(BadDelimiterException e){
			logger.error("erro in file: " + file.getAbsolutePath(),e);
		} catch (IOException e) {
			logger.error("erro in file: " + file.getAbsolutePath(),e);
		}
		logger.info("Fine caricamento PAAPortafogliModello.txt in: " + new Long(System.currentTimeMillis()-start));
	}
	
	/**
	 * Parses row[4] with Double.valueOf, which accepts a dot decimal such as "0.25" but rejects
	 * "0,25". A rejected weight is logged together with the whole row and that item is dropped;
	 * the rest of the load is unaffected.
	 */
	private void addAssetAllocationItem(String[] row, AssetAllocation aa){
		try{
			AssetAllocationItem aai = new AssetAllocationItem();
			aai.setCodice(row[3]);
			aai.setPeso(Double.valueOf(row[4]));
			aa.getAssetAllocationItems().add(aai);
		} catch(NumberFormatException e){
			logger.error("Errore nel caricamento dei dati per '" + Arrays.toString(row) + "' causato da: " + e.getMessage());
		}		
	}
	
	/**
	 * Produces asset-class weights for a whole portfolio. Each saldo is resolved to product
	 * parameters, mapped, and scaled by its ctv share of importoInvestibile, and matching class
	 * codes are summed into one entry. Saldi without product parameters contribute nothing, so the
	 * weights need not sum to 1. Client flags are tested in the order written, and the first true
	 * one decides which product manager is used.
	 */
	public List< it.eltavan.paaengine.model.impl.AssetAllocationItem> calcolaMappaturaPAA(PtfIsr ptf, double importoInvestibile){
		List<it.eltavan.paaengine.model.impl.AssetAllocationItem> assetAllocationItems = new ArrayList<it.eltavan.paaengine.model.impl.AssetAllocationItem>();			
		for(Object saldoObject : ptf.getSaldi()){
			SaldoSuitability saldo = ((SaldoSuitability)saldoObject);
			// Each client branch casts the shared GestoreProdottiPPEAbstract instance to that
			// client's manager class. The cast throws ClassCastException if the registered
			// instance is of another class.
			if(Util.isCliente1()){
			 	ParametriProdotto pp=
			 		((GestoreProdottiPPE1)GestoreProdottiPPEAbstract.getInstance()).getParametriProdotto(saldo.getCodiceCompleto());
				if (pp!=null){
					calcolaMappaturaPAA(importoInvestibile, assetAllocationItems, saldo, pp);
				}
			}else if(Util.isCliente9()){
				ParametriProdotto pp=
			 		((GestoreProdottiPPE9)GestoreProdottiPPEAbstract.getInstance()).getParametriProdotto(saldo.getCodiceCompleto());
				if (pp!=null){
					calcolaMappaturaPAA(importoInvestibile, assetAllocationItems, saldo, pp);
				}
			}else if(Util.isCliente10()){
				ParametriProdotto pp = 
					((GestoreProdottiPPE10)GestoreProdottiPPEAbstract.getInstance()).getParametriProdotto(saldo.getCodiceCompleto());
				if (pp!=null){				
					calcolaMappaturaPAA(importoInvestibile, assetAllocationItems, saldo, pp);
				}			
			}else if(Util.isCliente13()){
				ParametriProdotto pp = 
					((GestoreProdottiPPE13)GestoreProdottiPPEAbstract.getInstance()).getParametriProdotto(saldo.getCodiceCompleto());
				if (pp!=null){				
					calcolaMappaturaPAA(importoInvestibile, assetAllocationItems, saldo, pp);
				}							
			}else if(Util.isCliente14()){
				ParametriProdotto pp = 
					((GestoreProdottiPPE14)GestoreProdottiPPEAbstract.getInstance()).getParametriProdotto(saldo.getCodiceCompleto());
				if (pp!=null){				
					calcolaMappaturaPAA(importoInvestibile, assetAllocationItems, saldo, pp);
				}					
			}else if(Util.isCliente16()){
				ParametriProdotto pp = 
					((GestoreProdottiPPE16)GestoreProdottiPPEAbstract.getInstance()).getParametriProdotto(saldo.getCodiceCompleto());
				if (pp!=null){				
					calcolaMappaturaPAA(importoInvestibile, assetAllocationItems, saldo, pp);
				}
			}else if(Util.isCliente18()){
				ParametriProdotto pp = 
					((GestoreProdottiPPE18)GestoreProdottiPPEAbstract.getInstance()).getParametriProdotto(saldo.getCodiceCompleto());
				if (pp!=null){				
					calcolaMappaturaPAA(importoInvestibile, assetAllocationItems, saldo, pp);
				}
			}else if(Util.isCliente21()){
				ParametriProdotto pp = 
					((GestoreProdottiPPE21)GestoreProdottiPPEAbstract.getInstance()).getParametriProdotto(saldo.getCodiceCompleto());
				if (pp!=null){				
					calcolaMappaturaPAA(importoInvestibile, assetAllocationItems, saldo, pp);
				}
			}else if(Util.isClienteDemo52()){
				ParametriProdotto pp =
					((GestoreProdottiPPE52)GestoreProdottiPPEAbstract.getInstance()).getParametriProdotto(saldo.getCodiceCompleto());
				if (pp != null){
					calcolaMappaturaPAA(importoInvestibile, assetAllocationItems, saldo, pp);
				}
			}else if(Util.isCliente2()){
				ParametriProdotto pp =
					((GestoreProdottiPPE2)GestoreProdottiPPEAbstract.getInstance()).getParametriProdotto(saldo.getCodiceCompleto());
				if (pp != null){
					calcolaMappaturaPAA(importoInvestibile, assetAllocationItems, saldo, pp);
				}
			}else{
				// The default branch handles composite saldi, outside Cliente6, with their code
				// plus the VALORE_MARCATURA suffix. Every other saldo gets a mapping code from
				// GestoreTitoli, keyed by the full code for Cliente0 and by the catalogue code
				// otherwise.
				String codicePerMappatura;
				if(saldo.isSaldoCodiceComposto() && !Util.isCliente6()){
					codicePerMappatura = saldo.getCodice() + PPEVariablesI.VALORE_MARCATURA.getValue();
				} else {
					codicePerMappatura = GestoreTitoli.getInstance().getCodiceMappatura(Util.isCliente0()?saldo.getCodiceCompleto():saldo.getCodiceCatalogo());				
				}
				ProdottiKeyType prodottiKeyType = new ProdottiKeyTypeImpl();
				prodottiKeyType.setCodiceIsin(codicePerMappatura);
				ParametriProdottoKey ppk = new ParametriProdottoKey(prodottiKeyType);
				
				// The lookup key carries the mapping code in its ISIN field. The parameters are
				// fetched twice: once for the null test and once for use.
				if(GestoreProdottiPPE.getInstance().getParametriProdotto(ppk) != null){
					ParametriProdotto pp = GestoreProdottiPPE.getInstance().getParametriProdotto(ppk);			
					calcolaMappaturaPAA(importoInvestibile, assetAllocationItems, saldo, pp);
				}
			}
		}
		return assetAllocationItems;
	}
	
	/**
	 * Expands one saldo into its PAA asset-class items, each weighted as item weight × saldo ctv /
	 * importoInvestibile; for example 0.6 × 2000 / 10000 = 0.12. A zero importoInvestibile gives
	 * infinite or NaN weights.
	 */
	private void calcolaMappaturaPAA(double importoInvestibile, 
			List<it.eltavan.paaengine.model.impl.AssetAllocationItem> assetAllocationItems, 
			SaldoSuitability saldo, ParametriProdotto pp){
		it.eltavan.paaengine.model.impl.AssetAllocation aa;
		// Cliente16 maps by the saldo's own mapping code. Every other client derives the mapping
		// code from the product parameters' mapping key through GestoreTitoli.
		aa = GestoreMappatura.getInstance().getAATitolo(
				Util.isCliente16() ? saldo.getCodiceMappatura() : GestoreTitoli.getInstance().getCodiceMappatura(pp.getChiavePerMappatura()), true);
		Iterator iter = aa.getAssetAllocationItem().iterator();
		while(iter.hasNext()){
			it.eltavan.paaengine.model.impl.AssetAllocationItem aaiPAA = (it.eltavan.paaengine.model.impl.AssetAllocationItem)iter.next();
			it.eltavan.paaengine.model.impl.AssetAllocationItem aai = new it.eltavan.paaengine.model.impl.AssetAllocationItem();
			
			String codice = aaiPAA.getCodice();
			String descrizione = aaiPAA.getDescrizione();
			String descrizioneBreve = aaiPAA.getDescrizioneBreve();
			
			// Each new item gets a fresh empty AssetType rather than the source item's one.
			AssetType assetType = new AssetType();
			aai.setAssetType(assetType);
			aai.setCodice(codice);
			aai.setDescrizione(descrizione);
			aai.setDescrizioneBreve(descrizioneBreve);
			
			double peso = (aaiPAA.getPeso()) * (saldo.getCtv() / importoInvestibile);
			
			aai.setPeso(peso);
			// When the class code is already in the list, the weight is added to the existing
			// entry and the new item is discarded. Two saldi contributing 0.12 and 0.08 to the
			// same class therefore yield a single entry of 0.20.
			if(!aggiornaAssetAllocationItemsPAA(aaiPAA, peso, assetAllocationItems)){
				assetAllocationItems.add(aai);				
			}
		}
	}
	
	/**
	 * Adds pesoAggiunto to every entry whose code equals the item's code (case-sensitive) and
	 * reports whether at least one entry matched. A null or empty list returns false, so the
	 * caller appends the item.
	 */
	private boolean aggiornaAssetAllocationItemsPAA(it.eltavan.paaengine.model.impl.AssetAllocationItem aaiPAA, double pesoAggiunto, List<it.eltavan.paaengine.model.impl.AssetAllocationItem> assetAllocationItems ){
		boolean valoreAggiornato = false;
		if(aaiPAA != null && assetAllocationItems != null && !assetAllocationItems.isEmpty()){
			ListIterator<it.eltavan.paaengine.model.impl.AssetAllocationItem> listIterator = assetAllocationItems.listIterator();
			while (listIterator.hasNext()) {
				it.eltavan.paaengine.model.impl.AssetAllocationItem aai = listIterator.next();
				if (aai.getCodice().equals(aaiPAA.getCodice())) {
					double peso = aai.getPeso() + pesoAggiunto;
					aai.setPeso(peso);
					valoreAggiornato = true;
				}
			}
		}
		return valoreAggiornato;
	}
	
	/**
	 * True only when every saldo code is a known asset type in GestoreAssetType. A portfolio with
	 * no saldi returns true and a null portfolio returns false.
	 */
	public boolean isPtfEspressoInAssetClass(PtfIsr portafoglio){
		if(portafoglio != null){
			for(Object saldoObject : portafoglio.getSaldi()){
				SaldoSuitability saldo = ((SaldoSuitability)saldoObject);
				String codice = saldo.getCodice();
				if(GestoreAssetType.getInstance().getAssetType(codice) == null){
					return false;
				}
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Chooses whose weights set the adherence floor. It returns -1 when either portfolio is null,
	 * PORTAFOGLIO1 when the first portfolio is expressed in asset-class codes, and PORTAFOGLIO2
	 * otherwise. The second portfolio is only tested for null.
	 */
	public int determinaPtfModelloPerLimiteAderenza(PtfIsr portafoglio1, PtfIsr portafoglio2){
		if(portafoglio1 == null || portafoglio2 == null){
			return -1;
		}
		if(isPtfEspressoInAssetClass(portafoglio1)){
			return PORTAFOGLIO1;
		}else{
			return PORTAFOGLIO2;
		}		
	}
	
	/**
	 * Measures adherence between a substitute and the security it replaces. The floor uses the
	 * substitute's weights when the selector is 1 and the replaced security's weights otherwise. A
	 * null or empty allocation on either side raises error 5, and richiesta53 is not read.
	 */
	public double getAderenzaSostitutivi(Richiesta53 richiesta53, it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationTitoloSostituto, it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationTitoloSostituendo, int ptfModelloPerLimiteAderenza) throws RiskEngineException {
		double aderenza = 0.0;
		if(assetAllocationTitoloSostituto != null && assetAllocationTitoloSostituendo != null && assetAllocationTitoloSostituto.getAssetAllocationItem().size() > 0 && assetAllocationTitoloSostituendo.getAssetAllocationItem().size() > 0){	
			double[] pesiPtfModello;
			if(ptfModelloPerLimiteAderenza == 1){
				pesiPtfModello = assetAllocationTitoloSostituto.getPesiArrayPerCalcoloAderenza();		
			}else{
				pesiPtfModello = assetAllocationTitoloSostituendo.getPesiArrayPerCalcoloAderenza();
			}
			//calcola il prodotto tra il vettore dei pesi e la matrice della signature
			double[][] varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();
			double prodottoPesiMatriceVarCovPesiTrasposto = prodottoArrayMatriceArrayTrasposto(pesiPtfModello, varCovMatrix);

			double limiteAderenza;
			// The default floor comes from the variance table through calcolaLimiteAderenza, while
			// Cliente3 uses the raw variance.
			if(!Util.isCliente3()){			
				limiteAderenza = calcolaLimiteAderenza(prodottoPesiMatriceVarCovPesiTrasposto);			
			}else{
				limiteAderenza = prodottoPesiMatriceVarCovPesiTrasposto;
			}
			
			// For Cliente8 and the demo client the floor is then replaced: by FLOOR_ADERENZA when
			// that is non-zero, otherwise by the raw variance, so the value chosen above is
			// discarded.
			if(Util.isCliente8() || Util.isClienteDemo52()){
				if(Double.compare(PAAEngineVariablesI.FLOOR_ADERENZA.doubleValue(), 0.0) != 0){
					limiteAderenza = PAAEngineVariablesI.FLOOR_ADERENZA.doubleValue();
				}else{
					limiteAderenza = prodottoPesiMatriceVarCovPesiTrasposto;
				}
			}
			// Determino aderenza tra assetAllocationTitoloSostituto  e assetAllocationTitoloSostituendo 
			aderenza =  GestoreAderenza.getInstance().getAderenzaCorr(assetAllocationTitoloSostituto, assetAllocationTitoloSostituendo, varCovMatrix, null, limiteAderenza);			
		}else{
			throw new RiskEngineException(logger, 5, "ptfmodello o ptfpicking vuoti");
		}
		return aderenza;
	}
	
	/**
	 * Scores adherence through GestoreMappatura.creaAderenza using each allocation's neutral
	 * sensitivity matrix instead of the variance-covariance matrix, so no floor is computed. Null
	 * or empty inputs raise error 5.
	 */
	public double getAderenzaSostitutivi8(Richiesta53 richiesta53, it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationTitoloSostituto, it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationTitoloSostituendo) throws RiskEngineException {
		double aderenza = 0.0;
		if(assetAllocationTitoloSostituto != null && assetAllocationTitoloSostituendo != null && assetAllocationTitoloSostituto.getAssetAllocationItem().size() > 0 && assetAllocationTitoloSostituendo.getAssetAllocationItem().size() > 0){	
			aderenza = GestoreMappatura.getInstance().creaAderenza(assetAllocationTitoloSostituto, 
					assetAllocationTitoloSostituendo, 
					assetAllocationTitoloSostituto.getMatriceSensitivityNeutra(), 
					assetAllocationTitoloSostituendo.getMatriceSensitivityNeutra());
		} else {
			throw new RiskEngineException(logger, 5, "ptfmodello o ptfpicking vuoti");
		}
		return aderenza;
	}
	
	/**
	 * Guard wrapper that rejects a null or empty picking or model allocation with error 5, then
	 * delegates to getAderenza with no improved original model.
	 */
	public double getAderenza42(Richiesta42 richiesta42, it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPicking, it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPtfModello, int ptfModelloPerLimiteAderenza, boolean mgl) throws RiskEngineException {
		if(assetAllocationPicking != null && assetAllocationPtfModello != null && assetAllocationPicking.getAssetAllocationItem().size() > 0 && assetAllocationPtfModello.getAssetAllocationItem().size() > 0){
			return getAderenza(richiesta42, assetAllocationPicking, assetAllocationPtfModello, null, ptfModelloPerLimiteAderenza, mgl);		
		}else{
			throw new RiskEngineException(logger, 5, "ptfmodello o ptfpicking vuoti");
		}	
	}
	
	/**
	 * Delegates to getAderenzaCheckAd with no improved original model, so the floor weights come
	 * from the picking allocation for PORTAFOGLIO1 and from assetAllocationCheckAd otherwise.
	 */
	public double getAderenza42checkAD(Richiesta42 richiesta42, it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPicking, it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPtfModello, 
			it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationCheckAd, int ptfModelloPerLimiteAderenza, boolean mgl) throws RiskEngineException {
		if(assetAllocationPicking != null && assetAllocationPtfModello != null && assetAllocationPicking.getAssetAllocationItem().size() > 0 && assetAllocationPtfModello.getAssetAllocationItem().size() > 0){
			return getAderenzaCheckAd(richiesta42, assetAllocationPicking, assetAllocationPtfModello, assetAllocationCheckAd, null, ptfModelloPerLimiteAderenza, mgl);		
		}else{
			throw new RiskEngineException(logger, 5, "ptfmodello o ptfpicking vuoti");
		}	
	}
	
	/**
	 * Delegates to getAderenzaBatch with no improved original model. A non-empty batch allocation
	 * only affects the floor for Cliente6.
	 */
	public double getAderenza42Batch(Richiesta42 richiesta42, it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPicking, it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPtfModello, it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPtfModelloPerLimiteAderenzaBatch, int ptfModelloPerLimiteAderenza) throws RiskEngineException {
		if(assetAllocationPicking != null && assetAllocationPtfModello != null && assetAllocationPicking.getAssetAllocationItem().size() > 0 && assetAllocationPtfModello.getAssetAllocationItem().size() > 0){
			return getAderenzaBatch(richiesta42, assetAllocationPicking, assetAllocationPtfModello, null, assetAllocationPtfModelloPerLimiteAderenzaBatch, ptfModelloPerLimiteAderenza);		
		}else{
			throw new RiskEngineException(logger, 5, "ptfmodello o ptfpicking vuoti");
		}	
	}

	/**
	 * Delegates to getAderenza6, where a non-null assetAllocationLimiteAderenza supplies the floor
	 * weights ahead of the selector.
	 */
	public double getAderenza42(Richiesta42 richiesta42, it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPicking, it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPtfModello, it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationLimiteAderenza, int ptfModelloPerLimiteAderenza) throws RiskEngineException {
		if(assetAllocationPicking != null && assetAllocationPtfModello != null && assetAllocationPicking.getAssetAllocationItem().size() > 0 && assetAllocationPtfModello.getAssetAllocationItem().size() > 0){
			return getAderenza6(richiesta42, assetAllocationPicking, assetAllocationPtfModello, assetAllocationLimiteAderenza, ptfModelloPerLimiteAderenza);		
		}else{
			throw new RiskEngineException(logger, 5, "ptfmodello o ptfpicking vuoti");
		}	
	}	
	
	/**
	 * Uses the same guard with a different error text, then delegates to the four-argument
	 * getAderenza, which writes nothing to any request.
	 */
	public double getAderenza55(it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPicking, it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPtfModello, int ptfModelloPerLimiteAderenza) throws RiskEngineException {
		if(assetAllocationPicking != null && assetAllocationPtfModello != null && assetAllocationPicking.getAssetAllocationItem().size() > 0 && assetAllocationPtfModello.getAssetAllocationItem().size() > 0){
			return getAderenza(assetAllocationPicking, assetAllocationPtfModello, null, ptfModelloPerLimiteAderenza);
		}else{
			throw new RiskEngineException(logger, 5, "PtfModello o PtfInEssere vuoti");
		}	
	}
	
	/**
	 * When the request asks for the improved adherence and holds the original model allocation,
	 * that original is passed on. The floor then uses the passed model's weights while adherence
	 * is measured against the original. On empty inputs the request is marked KO before error 5 is
	 * thrown.
	 */
	public double getAderenza51(Richiesta51 richiesta51, it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPicking, it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPtfModello, int ptfModelloPerLimiteAderenza) throws RiskEngineException {
		it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPtfModelloOrigAderenzaMigl;
		double aderenza = 0.0;
		if(assetAllocationPicking != null && assetAllocationPtfModello != null && assetAllocationPicking.getAssetAllocationItem().size() > 0 && assetAllocationPtfModello.getAssetAllocationItem().size() > 0){
			assetAllocationPtfModelloOrigAderenzaMigl = null;
			if(richiesta51.isMigliorativaAderenza()){
				if(richiesta51.getAssetAllocationPAApftModelloOriginale() != null){
					assetAllocationPtfModelloOrigAderenzaMigl = richiesta51.getAssetAllocationPAApftModelloOriginale();
				}
			}
			aderenza = getAderenza(richiesta51, assetAllocationPicking, assetAllocationPtfModello, assetAllocationPtfModelloOrigAderenzaMigl, ptfModelloPerLimiteAderenza, false);		
		}else{
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			throw new RiskEngineException(logger, 5, "ptfmodello o ptfpicking vuoti");
		}	
		return aderenza;
	}
	
	/**
	 * getAderenza8 and getAderenza9 have identical bodies: sensitivity-matrix adherence through
	 * creaAderenza, with the request set to KO before error 5 on empty inputs.
	 */
	public double getAderenza8(Richiesta51 richiesta51,
			it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPicking, it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPtfModello) throws RiskEngineException {
		if(assetAllocationPicking != null && assetAllocationPtfModello != null && assetAllocationPicking.getAssetAllocationItem().size() > 0 && assetAllocationPtfModello.getAssetAllocationItem().size() > 0){		
			return GestoreMappatura.getInstance().creaAderenza(assetAllocationPicking, 
					assetAllocationPtfModello, 
					assetAllocationPicking.getMatriceSensitivityNeutra(), 
					assetAllocationPtfModello.getMatriceSensitivityNeutra());
		} else {
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			throw new RiskEngineException(logger, 5, "ptfmodello o ptfpicking vuoti");
		}
	}
	
	public double getAderenza9(Richiesta51 richiesta51,
			it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPicking, it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPtfModello) throws RiskEngineException {
		if(assetAllocationPicking != null && assetAllocationPtfModello != null && assetAllocationPicking.getAssetAllocationItem().size() > 0 && assetAllocationPtfModello.getAssetAllocationItem().size() > 0){	
			return GestoreMappatura.getInstance().creaAderenza(assetAllocationPicking, 
					assetAllocationPtfModello, 
					assetAllocationPicking.getMatriceSensitivityNeutra(), 
					assetAllocationPtfModello.getMatriceSensitivityNeutra());
		} else {
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			throw new RiskEngineException(logger, 5, "ptfmodello o ptfpicking vuoti");
		}		
	}

	
	/**
	 * Returns the raw w'Σw of the improved model's weights with no table lookup, or 0.0 when the
	 * allocation is null.
	 */
	public double calcolaLimiteAderenzaPreOttimizzazioneMigliorativaAderenza(it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPtfModelloMigl){
		double[][] varCovMatrix;
		double[] pesiPtfModelloMigl;

		if(assetAllocationPtfModelloMigl != null){
			//calcola il prodotto tra il vettore dei pesi e la matrice della signature
			varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();
			pesiPtfModelloMigl = assetAllocationPtfModelloMigl.getPesiArrayPerCalcoloAderenza();
			return prodottoArrayMatriceArrayTrasposto(pesiPtfModelloMigl, varCovMatrix);			
		}
		return 0.0;
	}
	
	/**
	 * Builds the original model allocation from the request's model portfolio on first use and
	 * caches it on the request, so later calls reuse it. creaAssetAllocationPAAPerPtfModello
	 * raises error 4 when the model is empty.
	 */
	public double calcolaLimiteAderenzaPreOttimizzazione(Richiesta51 richiesta51) throws RiskEngineException{
		
		it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPtfModello;
		PortafoglioModelloPPE ptfModello;
		
		if(richiesta51.getAssetAllocationPAApftModelloOriginale() != null){
			assetAllocationPtfModello = richiesta51.getAssetAllocationPAApftModelloOriginale(); 
		}else{
			ptfModello = richiesta51.getPtfModello();
			assetAllocationPtfModello = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtfModello(ptfModello);
			richiesta51.setAssetAllocationPAApftModelloOriginale(assetAllocationPtfModello);
		}
		//Creo il vettore dei pesi
		double[] pesiPtfModello = assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();
		//calcola il prodotto tra il vettore dei pesi e la matrice della signature		
		double[][] varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();	
		double prodottoPesiMatriceVarCovPesiTrasposto = prodottoArrayMatriceArrayTrasposto(pesiPtfModello, varCovMatrix);
		// Cliente6, and the CORREZIONE_ADERENZA_2_FASE flag set to "1", both return the raw
		// variance. Any other case is rounded up through the variance table.
		if(Util.isCliente6()){
			return prodottoPesiMatriceVarCovPesiTrasposto;
		}else {
			if("1".equals(PPEVariablesI.CORREZIONE_ADERENZA_2_FASE.getValue())){
				return prodottoPesiMatriceVarCovPesiTrasposto;
			}else{
				return calcolaLimiteAderenza(prodottoPesiMatriceVarCovPesiTrasposto);
			}
		}
	}
	
	/**
	 * Scores the improved model against the original model, with a table-derived floor taken from
	 * the original's weights for every client. Returns 0.0 when either allocation is missing from
	 * the request.
	 */
	public double getAderenzaPerControlloSogliaAderenzaMigliorativaAderenza(Richiesta51 richiesta51){
		it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPtfModelloMigliorativo;
		it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPtfModelloOriginale;
		double aderenza = 0.0;
		double limiteAderenza;
		double[][] varCovMatrix;
		double[] pesiPtfModello;
	
		assetAllocationPtfModelloMigliorativo = richiesta51.getAssetAllocationPAApftModelloMiglorativo();
		assetAllocationPtfModelloOriginale = richiesta51.getAssetAllocationPAApftModelloOriginale();
		if(assetAllocationPtfModelloOriginale != null && assetAllocationPtfModelloMigliorativo != null){
			//Creo il vettore dei pesi
			pesiPtfModello = assetAllocationPtfModelloOriginale.getPesiArrayPerCalcoloAderenza();			
			//calcola il prodotto tra il vettore dei pesi e la matrice della signature
			varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();
			double prodottoPesiMatriceVarCovPesiTrasposto = prodottoArrayMatriceArrayTrasposto(pesiPtfModello, varCovMatrix);
			limiteAderenza = calcolaLimiteAderenza(prodottoPesiMatriceVarCovPesiTrasposto);
			aderenza = GestoreAderenza.getInstance().getAderenzaCorr(assetAllocationPtfModelloMigliorativo, assetAllocationPtfModelloOriginale, varCovMatrix, null, limiteAderenza);
		}
		return aderenza;		
	}
	
	
	/**
	 * Floor weights are chosen in this order: the improved original when given, otherwise the
	 * picking weights for PORTAFOGLIO1, otherwise the model weights. A non-zero FLOOR_ADERENZA
	 * replaces the computed variance as the floor. Nothing is written back to a request.
	 */
	public double getAderenza(it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPicking,
			it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPtfModello, it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPtfModelloOrigAderenzaMigl, int ptfModelloPerLimiteAderenza) throws RiskEngineException{
		double aderenza = 0.0;
		double limiteAderenza;
		double[][] varCovMatrix;
		double[] pesiPtfModello;
		if(assetAllocationPtfModelloOrigAderenzaMigl != null){
			pesiPtfModello = assetAllocationPtfModelloOrigAderenzaMigl.getPesiArrayPerCalcoloAderenza();
		}else if(ptfModelloPerLimiteAderenza == PORTAFOGLIO1){
			pesiPtfModello = assetAllocationPicking.getPesiArrayPerCalcoloAderenza();		
		}else{
			pesiPtfModello = assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();
		}
		//calcola il prodotto tra il vettore dei pesi e la matrice della signature
		varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();
		double prodottoPesiMatriceVarCovPesiTrasposto = prodottoArrayMatriceArrayTrasposto(pesiPtfModello, varCovMatrix);
		
				
		if (Double.compare(PAAEngineVariablesI.FLOOR_ADERENZA.doubleValue(), 0.0) != 0){
			limiteAderenza = PAAEngineVariablesI.FLOOR_ADERENZA.doubleValue();
		}else{
			if("1".equals(PPEVariablesI.CORREZIONE_ADERENZA_2_FASE.getValue())){
				limiteAderenza = prodottoPesiMatriceVarCovPesiTrasposto;
			} else {
				limiteAderenza = prodottoPesiMatriceVarCovPesiTrasposto;		
			}
		}
		aderenza = GestoreAderenza.getInstance().getAderenzaCorr(assetAllocationPicking, assetAllocationPtfModello, varCovMatrix, null, limiteAderenza);
		
		return aderenza;
	}	
	
	/**
	 * Uses the same floor-weight order, but with assetAllocationLimiteAderenza first. After the
	 * floor is chosen, both the floor and the TEV against the variance-covariance matrix are
	 * stored on the request before adherence is computed.
	 */
	public double getAderenza6(ExtraInfoRichiestaI extraInfoRichiesta, it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPicking,
			it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPtfModello, 
			it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationLimiteAderenza, int ptfModelloPerLimiteAderenza) throws RiskEngineException{
		double aderenza = 0.0;
		double limiteAderenza;
		double[][] varCovMatrix;
		double[] pesiPtfModello;
		if(assetAllocationLimiteAderenza != null){
			pesiPtfModello = assetAllocationLimiteAderenza.getPesiArrayPerCalcoloAderenza();
		}else if(ptfModelloPerLimiteAderenza == PORTAFOGLIO1){
			pesiPtfModello = assetAllocationPicking.getPesiArrayPerCalcoloAderenza();		
		}else{
			pesiPtfModello = assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();
		}
		//calcola il prodotto tra il vettore dei pesi e la matrice della signature
		varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();
		double prodottoPesiMatriceVarCovPesiTrasposto = prodottoArrayMatriceArrayTrasposto(pesiPtfModello, varCovMatrix);
		
		// Clients other than Cliente6 round the variance up through the table. The flag "1" then
		// forces the raw variance regardless of client.
		if(!Util.isCliente6()){
			limiteAderenza = calcolaLimiteAderenza(prodottoPesiMatriceVarCovPesiTrasposto);
		}else{
			limiteAderenza = prodottoPesiMatriceVarCovPesiTrasposto;
		}
		if("1".equals(PPEVariablesI.CORREZIONE_ADERENZA_2_FASE.getValue())){
			limiteAderenza = prodottoPesiMatriceVarCovPesiTrasposto;
		}
		
		extraInfoRichiesta.setLimiteAderenzaMatriceVarCov(limiteAderenza);
		double tev = GestoreAderenza.getInstance().getTev(assetAllocationPicking, assetAllocationPtfModello, varCovMatrix);
		extraInfoRichiesta.setTevMatriceVarCov(tev);
		
		aderenza = GestoreAderenza.getInstance().getAderenzaCorr(assetAllocationPicking, assetAllocationPtfModello, varCovMatrix, null, limiteAderenza);
		
		return aderenza;
	}	
	
	/**
	 * Batch variant. When an improved original is supplied, the floor uses the passed model's
	 * weights, but adherence and TEV are measured against the original because the model reference
	 * is reassigned.
	 */
	public double getAderenzaBatch(ExtraInfoRichiestaI extraInfoRichiesta, it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPicking,
			it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPtfModello, it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPtfModelloOrigAderenzaMigl, it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPtfModelloPerLimiteAderenzaBatch, int ptfModelloPerLimiteAderenza) throws RiskEngineException{	
		double aderenza = 0.0;
		double limiteAderenza;
		double[][] varCovMatrix;
		double[] pesiPtfModello;
		if(assetAllocationPtfModelloOrigAderenzaMigl != null){
			pesiPtfModello = assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();
			// serve poi per il calcolo di aderenza dei titoli
			assetAllocationPtfModello = assetAllocationPtfModelloOrigAderenzaMigl; 						
		}else if(ptfModelloPerLimiteAderenza == PORTAFOGLIO1){
			pesiPtfModello = assetAllocationPicking.getPesiArrayPerCalcoloAderenza();
		}else{
			pesiPtfModello = assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();
		}
		//calcola il prodotto tra il vettore dei pesi e la matrice della signature
		varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();
		double prodottoPesiMatriceVarCovPesiTrasposto = prodottoArrayMatriceArrayTrasposto(pesiPtfModello, varCovMatrix);
		
		// Stays 0.0 when no batch model is supplied or when it is empty, so the Cliente6 max below
		// reduces to the portfolio's own variance.
		double prodottoPesiMatriceVarCovPesiTraspostoPerLimiteAderenzaBatch = 0.0; 
		if (assetAllocationPtfModelloPerLimiteAderenzaBatch != null 
			&& assetAllocationPtfModelloPerLimiteAderenzaBatch.getAssetAllocationItem().size()> 0){
			//Creo il vettore dei pesi per limite aderenza batch
			double[] pesiPtfModelloPerLimiteAderenzaBatch = assetAllocationPtfModelloPerLimiteAderenzaBatch.getPesiArrayPerCalcoloAderenza();
			//calcola il prodotto tra il vettore dei pesi e la matrice della signature
			prodottoPesiMatriceVarCovPesiTraspostoPerLimiteAderenzaBatch = prodottoArrayMatriceArrayTrasposto(pesiPtfModelloPerLimiteAderenzaBatch, varCovMatrix);
		}
		
		if(!Util.isCliente6()){
			limiteAderenza = calcolaLimiteAderenza(prodottoPesiMatriceVarCovPesiTrasposto);
		}else{
			// Cliente6 takes the larger of the two variances; for example 0.00012 and 0.00020 give
			// 0.00020.
			limiteAderenza = Math.max(prodottoPesiMatriceVarCovPesiTrasposto, prodottoPesiMatriceVarCovPesiTraspostoPerLimiteAderenzaBatch);
		}
		if("1".equals(PPEVariablesI.CORREZIONE_ADERENZA_2_FASE.getValue())){
			limiteAderenza = prodottoPesiMatriceVarCovPesiTrasposto;
		}
		// Only Richiesta44 requests get a TEV, and it is stored squared: a TEV of 0.03 is stored
		// as 0.0009.
		if(extraInfoRichiesta instanceof Richiesta44){
			double tev = GestoreAderenza.getInstance().getTev(assetAllocationPicking, assetAllocationPtfModello, varCovMatrix);
			((Richiesta44) extraInfoRichiesta).setTevQuadro(tev*tev);
		}
		aderenza = GestoreAderenza.getInstance().getAderenzaCorr(assetAllocationPicking, assetAllocationPtfModello, varCovMatrix, null, limiteAderenza);
		return aderenza;
	}
	
	/**
	 * Main adherence path for a picking portfolio against a model. The floor is a non-zero
	 * FLOOR_ADERENZA if set; otherwise, for Cliente10, the larger of VARIANZA_PTF_MODELLO_FLOOR
	 * and the variance. For the clients listed below it is the raw variance, and for the rest the
	 * table value, with the flag "1" forcing the raw variance.
	 */
	public double getAderenza(ExtraInfoRichiestaI extraInfoRichiesta, it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPicking,
			it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPtfModello, it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPtfModelloOrigAderenzaMigl, int ptfModelloPerLimiteAderenza, boolean mgl) throws RiskEngineException{
		double aderenza = 0.0;
		double limiteAderenza;
		double[][] varCovMatrix;
		double[] pesiPtfModello;
		if(assetAllocationPtfModelloOrigAderenzaMigl != null){
			pesiPtfModello = assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();
			// serve poi per il calcolo di aderenza dei titoli
			assetAllocationPtfModello = assetAllocationPtfModelloOrigAderenzaMigl; 						
		}else if(ptfModelloPerLimiteAderenza == PORTAFOGLIO1){
			pesiPtfModello = assetAllocationPicking.getPesiArrayPerCalcoloAderenza();
		}else{
			pesiPtfModello = assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();
		}
		//calcola il prodotto tra il vettore dei pesi e la matrice della signature
		varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();
		double prodottoPesiMatriceVarCovPesiTrasposto = prodottoArrayMatriceArrayTrasposto(pesiPtfModello, varCovMatrix);
		
		if(Double.compare(PAAEngineVariablesI.FLOOR_ADERENZA.doubleValue(), 0.0) != 0){
			limiteAderenza = PAAEngineVariablesI.FLOOR_ADERENZA.doubleValue();
		}else{
			if(Util.isCliente10()){
				limiteAderenza = Math.max(PAAEngineVariablesI.VARIANZA_PTF_MODELLO_FLOOR.doubleValue(), prodottoPesiMatriceVarCovPesiTrasposto);
			} else {
				if(!Util.isCliente1() && !Util.isCliente6() && !Util.isCliente9() && !Util.isCliente14() && !Util.isCliente16() && !Util.isCliente18() && !Util.isCliente21()){
					limiteAderenza = calcolaLimiteAderenza(prodottoPesiMatriceVarCovPesiTrasposto);
				}else{
					limiteAderenza = prodottoPesiMatriceVarCovPesiTrasposto;
				}
				if("1".equals(PPEVariablesI.CORREZIONE_ADERENZA_2_FASE.getValue())){
					limiteAderenza = prodottoPesiMatriceVarCovPesiTrasposto;
				}
			}
		}
		// When mgl is true the request is left untouched. Otherwise the floor and the TEV are
		// stored, and the TEV uses the possibly reassigned model allocation.
		if(!mgl){
			extraInfoRichiesta.setLimiteAderenzaMatriceVarCov(limiteAderenza);
			
			double tev = GestoreAderenza.getInstance().getTev(assetAllocationPicking, assetAllocationPtfModello, varCovMatrix);
			extraInfoRichiesta.setTevMatriceVarCov(tev);
		}
		aderenza = GestoreAderenza.getInstance().getAderenzaCorr(assetAllocationPicking, assetAllocationPtfModello, varCovMatrix, null, limiteAderenza);
		return aderenza;
	}
	
	/**
	 * Works like getAderenza, except that for selectors other than PORTAFOGLIO1 the floor weights
	 * come from assetAllocationCheckAd. This lets checkAd score against an improved model while
	 * keeping the original model's floor. Here only Cliente6 and Cliente9 skip the table.
	 */
	public double getAderenzaCheckAd(ExtraInfoRichiestaI extraInfoRichiesta, it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPicking,
			it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPtfModello, 
			it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationCheckAd, 
			it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPtfModelloOrigAderenzaMigl, int ptfModelloPerLimiteAderenza, boolean mgl) throws RiskEngineException{
		double aderenza = 0.0;
		double limiteAderenza;
		double[][] varCovMatrix;
		double[] pesiPtfModello;
		if(assetAllocationPtfModelloOrigAderenzaMigl != null){
			pesiPtfModello = assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();
			assetAllocationPtfModello = assetAllocationPtfModelloOrigAderenzaMigl;
		}else if(ptfModelloPerLimiteAderenza == PORTAFOGLIO1){
			pesiPtfModello = assetAllocationPicking.getPesiArrayPerCalcoloAderenza();
		}else{
			pesiPtfModello = assetAllocationCheckAd.getPesiArrayPerCalcoloAderenza();
		}
		//calcola il prodotto tra il vettore dei pesi e la matrice della signature
		varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();
		double prodottoPesiMatriceVarCovPesiTrasposto = prodottoArrayMatriceArrayTrasposto(pesiPtfModello, varCovMatrix);
		
		if(Double.compare(PAAEngineVariablesI.FLOOR_ADERENZA.doubleValue(), 0.0) != 0){
			limiteAderenza = PAAEngineVariablesI.FLOOR_ADERENZA.doubleValue();
		}else{
			if(Util.isCliente10()){
				limiteAderenza = Math.max(PAAEngineVariablesI.VARIANZA_PTF_MODELLO_FLOOR.doubleValue(), prodottoPesiMatriceVarCovPesiTrasposto);
			} else {
				if(!Util.isCliente6() && !Util.isCliente9()){
					limiteAderenza = calcolaLimiteAderenza(prodottoPesiMatriceVarCovPesiTrasposto);
				}else{
					limiteAderenza = prodottoPesiMatriceVarCovPesiTrasposto;
				}
				if("1".equals(PPEVariablesI.CORREZIONE_ADERENZA_2_FASE.getValue())){
					limiteAderenza = prodottoPesiMatriceVarCovPesiTrasposto;
				}
			}
		}
		// con l'aderenza migliorativa non si valorizza nulla sulla richiesta
		logger.debug("floor aderenza: " + limiteAderenza);
		if(!mgl){
			extraInfoRichiesta.setLimiteAderenzaMatriceVarCov(limiteAderenza);
			
			double tev = GestoreAderenza.getInstance().getTev(assetAllocationPicking, assetAllocationPtfModello, varCovMatrix);
			extraInfoRichiesta.setTevMatriceVarCov(tev);
		}
		aderenza = GestoreAderenza.getInstance().getAderenzaCorr(assetAllocationPicking, assetAllocationPtfModello, varCovMatrix, null, limiteAderenza);
		return aderenza;
	}
	
	/**
	 * Identity-matrix wrappers reject null or empty allocations with error 5 and otherwise
	 * delegate.
	 */
	public double getAderenzaConMatriceIdentita42(Richiesta42 richiesta42, it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPicking, it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPtfModello)  throws RiskEngineException{
		if(assetAllocationPicking != null && assetAllocationPtfModello != null && assetAllocationPicking.getAssetAllocationItem().size() > 0 && assetAllocationPtfModello.getAssetAllocationItem().size() > 0){
			return getAderenzaConMatriceIdentita(richiesta42, assetAllocationPicking, assetAllocationPtfModello);
		}else{
			throw new RiskEngineException(logger, 5, "ptfmodello o ptfpicking vuoti");
		}			
	}
	
	public double getAderenzaConMatriceIdentita51(Richiesta51 richiesta51, it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPicking, it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPtfModello)  throws RiskEngineException{
		if(assetAllocationPicking != null && assetAllocationPtfModello != null && assetAllocationPicking.getAssetAllocationItem().size() > 0 && assetAllocationPtfModello.getAssetAllocationItem().size() > 0){
			return getAderenzaConMatriceIdentita(richiesta51, assetAllocationPicking, assetAllocationPtfModello);
		}else{
			throw new RiskEngineException(logger, 5, "ptfmodello o ptfpicking vuoti");
		}			
	}
	
	
	/**
	 * Same scheme with the identity matrix in place of the covariance matrix, where w'Iw is the
	 * sum of squared weights; for example weights 0.5 and 0.5 give 0.5. The floor comes from both
	 * quadratic forms via calcolaLimiteAderenzaPerMatriceIdentita, the flag "1" replaces it with
	 * the sum of squares, and the stored TEV is the identity-matrix one.
	 */
	public double getAderenzaConMatriceIdentita(ExtraInfoRichiestaI extraInfoRichiesta, it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPicking, it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPtfModello)  throws RiskEngineException {
		double aderenza = 0.0;
		double limiteAderenza;
		double[] pesiPtfModello;
		//Creo il vettore dei pesi
		pesiPtfModello = assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();
		//calcola il prodotto tra il vettore dei pesi e la matrice identita
		int n = pesiPtfModello.length;
		// The matrix is sized from the model's weight vector, so the quadratic form below matches
		// that vector's length.
		double[][] identityMatrix = Matrix.identity(n, n).getArray();
		double prodottoPesiMatriceIdentitaPesiTrasposto = prodottoArrayMatriceArrayTrasposto(pesiPtfModello, identityMatrix);		
		//calcola il prodotto tra il vettore dei pesi e la matrice della signature
		double[][] varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();
		double prodottoPesiMatriceVarCovPesiTrasposto = prodottoArrayMatriceArrayTrasposto(pesiPtfModello, varCovMatrix);
		limiteAderenza = calcolaLimiteAderenzaPerMatriceIdentita(prodottoPesiMatriceVarCovPesiTrasposto, prodottoPesiMatriceIdentitaPesiTrasposto);
		
		if("1".equals(PPEVariablesI.CORREZIONE_ADERENZA_2_FASE.getValue())){
			limiteAderenza = prodottoPesiMatriceIdentitaPesiTrasposto;
		}
	
		double tev = GestoreAderenza.getInstance().getTev(assetAllocationPicking, assetAllocationPtfModello, identityMatrix);
		extraInfoRichiesta.setTevMatriceIdentita(tev);		
		
		aderenza = GestoreAderenza.getInstance().getAderenzaCorr(assetAllocationPicking, assetAllocationPtfModello, identityMatrix, null, limiteAderenza);
		
		return aderenza;			
	}
	
	/**
	 * Builds an n×1 column vector with Jama's Matrix(double[], int) constructor and returns the
	 * single element of wᵀ·M·w. For w = (0.6, 0.4) and M diagonal (0.01, 0.04) the result is
	 * 0.36·0.01 + 0.16·0.04 = 0.01. Jama throws IllegalArgumentException unless M is n×n.
	 */
	public double prodottoArrayMatriceArrayTrasposto(double[] array, double[][] matrix){
		Matrix m = new Matrix(array, array.length);	
        Matrix n = new Matrix(matrix);
        Matrix o = ( m.transpose()).times(n).times(m);
        return o.getArray()[0][0];
	}
	
	//Determina il floor aderenza a partire dalla varianza del portafoglio modello.
	public double calcolaLimiteAderenza(double prodottoPesiMatriceVarCovPesiTrasposto){
		double[] VARIANZE_PTF = { 0.0000335839, 0.0000415063, 0.0000757136, 0.000182152, 0.000260081, 0.000416105};
		double limiteMappaturaNulla = 0;
		if(prodottoPesiMatriceVarCovPesiTrasposto < VARIANZE_PTF[VARIANZE_PTF.length-1]){
			limiteMappaturaNulla = VARIANZE_PTF[1];
			for(int i = VARIANZE_PTF.length-1; i >= 0; i-- ){
				if(1.10 * prodottoPesiMatriceVarCovPesiTrasposto > VARIANZE_PTF[i]){
					limiteMappaturaNulla = VARIANZE_PTF[Math.min(i+1,VARIANZE_PTF.length-1)];
					break;
				}
			}
		}else{
			limiteMappaturaNulla = prodottoPesiMatriceVarCovPesiTrasposto;
		}
		return limiteMappaturaNulla;
	}
	
	//Determina il floor aderenza per la matrice identita a partire dalla varianza del portafoglio modello
	private double calcolaLimiteAderenzaPerMatriceIdentita(double prodottoPesiMatriceVarCovPesiTrasposto, double prodottoPesiMatriceIdentitaPesiTrasposto){
		double[] VARIANZE_PTF = { 1.0948051E-5, 3.1839303e-5, 1.16256558E-4, 1.80386812E-4, 2.65325823E-4, 3.76116766E-4};
		int indice = -1;
		if(prodottoPesiMatriceVarCovPesiTrasposto < VARIANZE_PTF[VARIANZE_PTF.length-1]){
			for(int i = VARIANZE_PTF.length-1; i >= 0; i-- ){
				if(1.10 * prodottoPesiMatriceVarCovPesiTrasposto > VARIANZE_PTF[i]){
					indice = Math.min(i+1,VARIANZE_PTF.length-1);
					break;
				}
			}
		}
		double[] QUADRATO_PESI_PTF = { 0.36815, 0.30435, 0.1674, 0.136, 0.13235, 0.141};	
		if(indice != -1 && indice != VARIANZE_PTF.length-1){
			return Math.max(prodottoPesiMatriceIdentitaPesiTrasposto, QUADRATO_PESI_PTF[indice]);
		}else{
			return Math.max(prodottoPesiMatriceIdentitaPesiTrasposto, QUADRATO_PESI_PTF[VARIANZE_PTF.length-1]);
		}		
	}
	
	/**
	 * Maps a portfolio through GestoreMappatura.creaAssetAllocation, sending each saldo as an
	 * instrument with capital = ctv and value = quantity. A null or empty portfolio yields an
	 * empty allocation.
	 */
	@Deprecated
	public it.eltavan.paaengine.model.impl.AssetAllocation creaAssetAllocationPAAPerPtf(PtfIsr ptf){
		it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPAA = new it.eltavan.paaengine.model.impl.AssetAllocation();
		if(ptf != null && ptf.getSaldi() != null && ptf.getSaldi().size() > 0){
			Collection<StrumentoType> collectionStrumenti = new ArrayList<StrumentoType>();
			for(Object saldoObject : ptf.getSaldi()){
				SaldoSuitability saldo = ((SaldoSuitability)saldoObject);
				StrumentoType strumento = new StrumentoTypeImpl();
				double pCapitale = saldo.getCtv();
				double pValore = saldo.getQuantita();
				BigDecimal pValoreDecimal = BigDecimal.valueOf(pValore);
				ProdottiKeyType pChiave = new ProdottiKeyTypeImpl();
				String codicePerMappatura = null;
				// Cliente4 and the default branch both use code + VALORE_MARCATURA for composite
				// saldi. They differ only in the GestoreTitoli key: mapping code versus catalogue
				// code. The listed clients use the saldo's mapping code directly.
				if (Util.isCliente4()){
					if(saldo.isSaldoCodiceComposto()){
						codicePerMappatura = saldo.getCodice() + PPEVariablesI.VALORE_MARCATURA.getValue();
					} else {
						codicePerMappatura = GestoreTitoli.getInstance().getCodiceMappatura(saldo.getCodiceMappatura());					
					}
				}else if(Util.isCliente2() || Util.isCliente8() || Util.isCliente9() || Util.isCliente10() || Util.isClienteDemo52()){
					codicePerMappatura = saldo.getCodiceMappatura();
				}else{
					if(saldo.isSaldoCodiceComposto()){
						codicePerMappatura = saldo.getCodice() + PPEVariablesI.VALORE_MARCATURA.getValue();
					} else {
						codicePerMappatura = GestoreTitoli.getInstance().getCodiceMappatura(saldo.getCodiceCatalogo());					
					}
				}				
				pChiave.setCodiceIsin(codicePerMappatura);				
				strumento.setChiave(pChiave);
				strumento.setCapitale(pCapitale);
				strumento.setValore(pValoreDecimal);
				collectionStrumenti.add(strumento);
			}
			List<StrumentoType> listaStrumenti = new ArrayList<StrumentoType>();
			listaStrumenti.addAll(collectionStrumenti);
			assetAllocationPAA = GestoreMappatura.getInstance().creaAssetAllocation(listaStrumenti);
		}
		return assetAllocationPAA;		
	}
	
	/**
	 * Blends the portfolio mapping with a given allocation when ii exceeds the portfolio's total
	 * value. When ii is at or below that total, the plain mapping is returned.
	 */
	@Deprecated
	public it.eltavan.paaengine.model.impl.AssetAllocation creaAssetAllocationPAAPerPtf(PtfIsr ptf, it.eltavan.paaengine.model.impl.AssetAllocation assetAllocation, double ii){
		it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPAA = new it.eltavan.paaengine.model.impl.AssetAllocation();
		assetAllocationPAA = creaAssetAllocationPAAPerPtf(ptf);
		
		BigDecimal ctvFbd = BigDecimal.valueOf(GestorePortafogliSE.getCtvPtf(ptf));
		
		if(Double.compare(ii, ctvFbd.doubleValue()) <= 0){
			return assetAllocationPAA;
		}
						
		BigDecimal iiBD = BigDecimal.valueOf(ii);			
		if(assetAllocation != null && assetAllocation.getAssetAllocationItemList() != null){
			ListIterator listIterator = assetAllocation.getAssetAllocationItemList().listIterator();
			it.eltavan.paaengine.model.impl.AssetAllocationItem aai1;
			boolean found;
			while(listIterator.hasNext()){
				aai1 = (it.eltavan.paaengine.model.impl.AssetAllocationItem) listIterator.next();
				found = false;
				Iterator iterator = assetAllocationPAA.getAssetAllocationItemList().iterator();
				it.eltavan.paaengine.model.impl.AssetAllocationItem aai2;
				while(iterator.hasNext()){
					aai2 = (it.eltavan.paaengine.model.impl.AssetAllocationItem) iterator.next();
					if(aai1.getCodice().equalsIgnoreCase(aai2.getCodice())){							
						/*
		        		 *     P * min (1, FBD / II) + P% * min (1-((FBD / II), 1)
		        		 */
						double p = BigDecimal.valueOf(Math.min(ctvFbd.divide(iiBD,25, RoundingMode.HALF_UP).doubleValue(), 1.0)).multiply(BigDecimal.valueOf(aai2.getPeso())).add(
								BigDecimal.valueOf(Math.min(((iiBD.subtract(ctvFbd)).divide(iiBD,25, RoundingMode.HALF_UP)).doubleValue(), 1.0)).multiply(BigDecimal.valueOf(aai1.getPeso()))).doubleValue();
						// With portfolio value 60 and ii 100, a matched class becomes 0.6 × its
						// mapped weight + 0.4 × the given weight; for example 0.6·0.5 + 0.4·0.3 =
						// 0.42. Divisions keep 25 decimals with HALF_UP, and only the first
						// case-insensitive code match is updated.
						aai2.setPeso(p);
						found = true;
						break;
					}
				}
				// Classes present only in the given allocation enter with their weight scaled by
				// (ii − value)/ii; for example 0.3 × 0.4 = 0.12.
				if(!found){
					BigDecimal pbd = BigDecimal.valueOf(aai1.getPeso());
					BigDecimal newp = pbd.multiply( (iiBD.subtract(ctvFbd)).divide(iiBD,25, RoundingMode.HALF_UP));
					it.eltavan.paaengine.model.impl.AssetAllocationItem aai = new it.eltavan.paaengine.model.impl.AssetAllocationItem();
					aai.setAssetType(new AssetType());
					aai.setCodice(aai1.getCodice());
					aai.setPeso(newp.doubleValue());
					assetAllocationPAA.getAssetAllocationItemList().add(aai);						
				}					
			}
		}
		
		//sperequo
		GestoreAssetType ga = GestoreAssetType.getInstance();
		// Afterwards, every item whose code has an "altro" asset type in GestoreAssetType is
		// multiplied by min(value/ii, 1); for example 0.42 × 0.6 = 0.252. This applies to blended
		// items as well as added ones.
		double p;
		Iterator iterator = assetAllocationPAA.getAssetAllocationItemList().iterator();
		it.eltavan.paaengine.model.impl.AssetAllocationItem aai3;
		while(iterator.hasNext()){
			aai3 = (it.eltavan.paaengine.model.impl.AssetAllocationItem) iterator.next();
			if(ga.getAssetTypeAltro(aai3.getCodice()) != null){
				p = BigDecimal.valueOf(Math.min(ctvFbd.divide(iiBD, 25, RoundingMode.HALF_UP).doubleValue(), 1.0)).multiply(BigDecimal.valueOf(aai3.getPeso())).doubleValue();
				aai3.setPeso(p);
			}
		}
		
		
		if(logger.isDebugEnabled()){
			logger.debug("Mappatura ptf test aderenza: ");
			Iterator iterator2 = assetAllocationPAA.getAssetAllocationItemList().iterator();
			it.eltavan.paaengine.model.impl.AssetAllocationItem aai11;
			while(iterator2.hasNext()){
				aai11 = (it.eltavan.paaengine.model.impl.AssetAllocationItem) iterator2.next();
				logger.debug(aai11.getCodice() + "\t " + aai11.getPeso());
			}
		}
		
		return assetAllocationPAA;
	}
	
	/**
	 * Copies each model item's code and weight into a new PAA allocation through add. A null or
	 * empty model raises error 4.
	 */
	public it.eltavan.paaengine.model.impl.AssetAllocation creaAssetAllocationPAAPerPtfModello(PortafoglioModelloPPE ptfModello) throws RiskEngineException{
		it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPAA = new it.eltavan.paaengine.model.impl.AssetAllocation();
		if(ptfModello != null && ptfModello.getAssetAllocationItem().size() > 0){
			List<? extends PortafoglioItem> listPortafoglioItem = ptfModello.getAssetAllocationItem();
			ListIterator<? extends PortafoglioItem> listPortafoglioItemIterator = listPortafoglioItem.listIterator();
			while(listPortafoglioItemIterator.hasNext()){
				PortafoglioItem portafoglioItem = listPortafoglioItemIterator.next();
				String codice = portafoglioItem.getCodice();
				double peso = portafoglioItem.getPeso();
				assetAllocationPAA.add(codice, peso);
			}
			return assetAllocationPAA;
		}else{
			throw new RiskEngineException(logger, 4, "Portafoglio Modello non disponibile");
		}		
	}

	
	/**
	 * Public case-insensitive counterpart of the private merge helper, working on risk-engine
	 * items. It adds the weight to every matching entry and returns whether any entry matched.
	 */
	public boolean aggiornaAssetAllocationItems(it.eltavan.paaengine.model.impl.AssetAllocationItem aaiPAA, double pesoAggiunto, List<AssetAllocationItem> assetAllocationItems ){
		boolean valoreAggiornato = false;
		if(aaiPAA != null && assetAllocationItems != null && !assetAllocationItems.isEmpty()){
			ListIterator<AssetAllocationItem> listIterator = assetAllocationItems.listIterator();
			while (listIterator.hasNext()) {
				AssetAllocationItem 	aai = listIterator.next();
				if (aai.getCodice().equalsIgnoreCase(aaiPAA.getCodice())) {
					double	peso = aai.getPeso() + pesoAggiunto;
					aai.setPeso(peso);
					valoreAggiornato = true;
				}
			}
		}
		return valoreAggiornato;
	}
	

	
	/**
	 * Rebuilds the request's mapping from its picking portfolio. Catalogue codes fetch product
	 * parameters, each mapped class gets item weight × ctv / original investible amount, and
	 * repeated classes are summed. The request's mapping code is then set to "" and its item list
	 * replaced.
	 */
	public void calcolaMappatura(Richiesta51 richiesta51){
		List<AssetAllocationItem> assetAllocationItems = new ArrayList<AssetAllocationItem>();			
		for(Object saldoObject : richiesta51.getPtfPicking().getSaldi()){
			SaldoSuitability saldo = ((SaldoSuitability)saldoObject);
			ProdottiKeyType prodottiKeyType = new ProdottiKeyTypeImpl();
			prodottiKeyType.setCodiceIsin(saldo.getCodiceCatalogo());
			ParametriProdottoKey ppk = new ParametriProdottoKey(prodottiKeyType);
			if(GestoreProdottiPPE.getInstance().getParametriProdotto(ppk) != null){
				ParametriProdotto pp = GestoreProdottiPPE.getInstance().getParametriProdotto(ppk);			
				it.eltavan.paaengine.model.impl.AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(GestoreTitoli.getInstance().getCodiceMappatura(pp.getChiavePerMappatura()), true);
				Iterator iter = aa.getAssetAllocationItem().iterator();
				while(iter.hasNext()){
					it.eltavan.paaengine.model.impl.AssetAllocationItem aaiPAA = (it.eltavan.paaengine.model.impl.AssetAllocationItem)iter.next();
					AssetAllocationItem aai = new AssetAllocationItem();
					String codice = aaiPAA.getCodice();
					String descrizione = aaiPAA.getDescrizione();
					String descrizioneBreve = aaiPAA.getDescrizioneBreve();
					aai.setCodice(codice);
					aai.setDescrizione(descrizione);
					aai.setDescrizioneBreve(descrizioneBreve);
					double peso = aaiPAA.getPeso() * (saldo.getCtv() / richiesta51.getImportoInvestibileOriginale());
					aai.setPeso(peso);
					if(!aggiornaAssetAllocationItems(aaiPAA, peso, assetAllocationItems)){
						assetAllocationItems.add(aai);				
					}
				}					
			}
		}
		richiesta51.getMappatura().setCodice("");
		richiesta51.getMappatura().setAssetAllocationItems(assetAllocationItems);

		// Cliente6 also wraps the same mapping, as a target with its code and type, into a model
		// portfolio stored as the picking mapping.
		if(Util.isCliente6()){
			AssetAllocation aa = richiesta51.getMappatura();
			if (aa != null){
				PortafoglioTarget portafoglioTarget = new PortafoglioTarget();
		    	portafoglioTarget.setAssetAllocationItems(aa.getAssetAllocationItems());
		    	portafoglioTarget.setCodice(aa.getCodice());
		    	portafoglioTarget.setTipo(aa.getTipo());
		    	
		    	PortafoglioModelloPPE portafoglioModelloPPE = new PortafoglioModelloPPE();
				portafoglioModelloPPE.initPortafoglioModelloPPE(portafoglioTarget);
		    	
		    	richiesta51.setMappaturaPtfPicking(portafoglioModelloPPE);
			}
		}
	}
	
	/**
	 * Finds the floor model for batch runs. The model code is translated through PTF_MODELLO_FLOOR
	 * to a target code, and the key is target code + service + PTF_MODELLO_AC. The service comes
	 * only from a Richiesta44's MiFID parameters. Returns null when no code is configured or no
	 * target is found.
	 */
	public PortafoglioModelloPPE determinaPtfTargetACperLimiteAderenzaBatch(
			ExtraInfoRichiesta2I extraInfoRichiesta2I, String codicePtfModello) throws RiskEngineException {
		PortafoglioTarget ptfTargetAC = null;
		ParametriMifid paramMifid = null;
		if(extraInfoRichiesta2I instanceof Richiesta44){
			paramMifid = ((Richiesta44)extraInfoRichiesta2I).getParametriMifid();
		}
		String codicePtfTargetACperLimiteAderenzabatch = determinaCodicePtfTargetACperLimiteAderenzabatch(codicePtfModello);
		
		if(codicePtfTargetACperLimiteAderenzabatch != null && !"".equalsIgnoreCase(codicePtfTargetACperLimiteAderenzabatch)){
			String key = codicePtfTargetACperLimiteAderenzabatch + paramMifid.getServizio() + PTF_MODELLO_AC;
			ptfTargetAC = getPtfTargetAC(key);
		}else{
			return null;
		}
		if(ptfTargetAC != null && (ptfTargetAC.getAssetAllocationItems() == null || ptfTargetAC.getAssetAllocationItems().size() != 0)){
			PortafoglioModelloPPE portafoglioModelloPPE = new PortafoglioModelloPPE();
			portafoglioModelloPPE.initPortafoglioModelloPPE(ptfTargetAC);
			return portafoglioModelloPPE;
		} else {
			return null;
		}				
	}
	
	/**
	 * PTF_MODELLO_FLOOR is a ';'-separated list of "model:code" pairs, and the first pair whose
	 * model matches case-insensitively wins; for example "A:X;B:Y" with "b" gives "Y". Pairs that
	 * do not split into exactly two parts are skipped.
	 */
	private String determinaCodicePtfTargetACperLimiteAderenzabatch(String modelloServizio){
		String ptfModelloFloor = PPEVariablesI.PTF_MODELLO_FLOOR.getValue();
		if(ptfModelloFloor != null && !"".equalsIgnoreCase(ptfModelloFloor)){
			String[] ptfModelloFloorArray = ptfModelloFloor.split(";");
			for(int i=0; i<ptfModelloFloorArray.length; i++){
				String[] ptfModelloFloorCorrente = ptfModelloFloorArray[i].split(":");
				if(ptfModelloFloorCorrente.length == 2 && ptfModelloFloorCorrente[0] != null && 
				   ptfModelloFloorCorrente[0].equalsIgnoreCase(modelloServizio)){
					return ptfModelloFloorCorrente[1];
				}
			}
			return null;
		}
		return null;		
	}
	
	/**
	 * Resolves the request's asset-class target portfolio, returning null for clients outside the
	 * listed set. A target that already carries items is used as passed. A target with an empty
	 * item list is looked up in the loaded map.
	 */
	public PortafoglioModelloPPE determinaPtfTargetAC(ExtraInfoRichiesta2I extraInfoRichiesta2I) throws RiskEngineException{		
		if(!Util.isCliente0() && !Util.isCliente1() && !Util.isCliente2() && !Util.isCliente3() 
				&& !Util.isCliente6() && !Util.isCliente9() && !Util.isCliente10() && !Util.isCliente13() 
				&& !Util.isCliente14() && !Util.isCliente16() && !Util.isCliente18() && !Util.isCliente21() && !Util.isClienteDemo52()){
			return null;
		}			
		PortafoglioTarget ptfTargetAC = extraInfoRichiesta2I.getPtfTarget();
		ParametriMifid paramMifid = extraInfoRichiesta2I.getParametriMifid();
		PortafoglioModelloPPE portafoglioModelloPPE = new PortafoglioModelloPPE();
		portafoglioModelloPPE.initPortafoglioModelloPPE(ptfTargetAC);
		if(portafoglioModelloPPE.getAssetAllocationItem().size() == 0){
			//caso in cui non mi è stato passato il portafoglio target e devo cercare tra i portafogli modello AC
			if(ptfTargetAC != null && ptfTargetAC.getAssetAllocationItems() != null && 
					ptfTargetAC.getAssetAllocationItems().size() == 0){
				// The lookup key follows the file layout: target code + MiFID service + target
				// type, for example "P1" + "S" + "1".
				String key = ptfTargetAC.getCodice() + paramMifid.getServizio() + ptfTargetAC.getTipo();
				ptfTargetAC = getPtfTargetAC(key);
			}
			if(ptfTargetAC != null && ptfTargetAC.getAssetAllocationItems() != null && ptfTargetAC.getAssetAllocationItems().size() != 0){
				
				double sommaPesiAbs = Math.abs(getSommaPesi(ptfTargetAC.getAssetAllocationItems()));
				// The weights' absolute sum must lie strictly between 0.99999 and 1.00001:
				// 0.999995 passes, while 0.9999 raises error 1.
				if((sommaPesiAbs <= 0.99999) || (sommaPesiAbs >= 1.00001)){
					throw new RiskEngineException(logger, 1, "Controllo preliminare fallito: il portafoglio modello in AC non e' corretto");
				}
				
				// Richiesta51 requests also keep the resolved target, which is then re-initialised
				// into the returned model portfolio.
				if(extraInfoRichiesta2I instanceof Richiesta51){
					((Richiesta51)extraInfoRichiesta2I).setPtfTargetAC(ptfTargetAC);
				}
				portafoglioModelloPPE.initPortafoglioModelloPPE(ptfTargetAC);
				return portafoglioModelloPPE;
			}else{
				// Reached when there is no target, its item list is null, or the lookup found
				// nothing.
				throw new RiskEngineException(logger, 1, "Controllo preliminare fallito: non e' possibile associare un portafoglio modello in AC");
			}		
		}else{
			//caso in cui mi è stato passato il portafoglio target e do per buona la sua valorizzazione
			if(extraInfoRichiesta2I instanceof Richiesta51){
				((Richiesta51)extraInfoRichiesta2I).setPtfTargetAC(ptfTargetAC);
			}
			return portafoglioModelloPPE;
		}		
	}
	
	/**
	 * Runs only for Cliente6. For the requested model code it gathers the target of every known
	 * service with type PTF_MODELLO_AC into the request's list. A type other than "1", or no
	 * target found at all, raises error 1.
	 */
	public void determinaPortafogliModelloAC(Richiesta41 richiesta41) throws RiskEngineException {
		if(Util.isCliente6()){
			String tipoPtfModello = richiesta41.getTipologiaPtfModello();
			if(tipoPtfModello != null && !tipoPtfModello.equalsIgnoreCase(PTF_MODELLO_AC)){
				throw new RiskEngineException(logger, 1, "Controllo preliminare fallito: il valore di tipo portafoglio non e' corretto");
			}					
			PortafoglioTarget ptfTargetAC = new PortafoglioTarget();
			String codicePtfModello = richiesta41.getCodicePtfModello(); 
			Iterator iterator = modelliServizioSet.iterator();
			while(iterator.hasNext()){
				String modelloServizio = (String) iterator.next();
				String key = codicePtfModello + modelloServizio + PTF_MODELLO_AC;
				ptfTargetAC = getPtfTargetAC(key);
				if(ptfTargetAC != null){
					richiesta41.getListaPtfTargetAC().add(ptfTargetAC);
				}
			}
			if(richiesta41.getListaPtfTargetAC().size() == 0){
				throw new RiskEngineException(logger, 1, "Controllo preliminare fallito: non e' possibile individuare un portafoglio modello valido per il codice ed il tipo indicati");
			}
		}	
	}
	
	/**
	 * Plain sum of the item weights. An empty list gives 0.0, which fails the range check in
	 * determinaPtfTargetAC.
	 */
	private double getSommaPesi(List<AssetAllocationItem> aai){
		double sommaPesi =0.0;
		for(AssetAllocationItem item:aai){
			sommaPesi += item.getPeso();
		}
		
		return sommaPesi;
	}

	/**
	 * Uses the request's target when it has items. Otherwise, for Richiesta51, Richiesta54 or
	 * Richiesta43 with a service, a risk and a horizon other than -1, it requests a model
	 * portfolio from GestoreChiamate. Other request types keep the empty target, and an empty
	 * model portfolio is returned.
	 */
	public PortafoglioModelloPPE caricaPtfModello(ExtraInfoRichiesta2I extraInfoRichiesta2I){
		PortafoglioTarget portafoglioModello = new PortafoglioTarget();
		
		String servizio = null;
		String rischio = null;
		double hpPrevalente = -1;
		
		if(extraInfoRichiesta2I instanceof Richiesta51){
			portafoglioModello = ((Richiesta51) extraInfoRichiesta2I).getPtfTarget();
			
			servizio = ((Richiesta51)extraInfoRichiesta2I).getParametriMifid().getServizio();
			rischio = ((Richiesta51)extraInfoRichiesta2I).getParametriMifid().getRischio();
			hpPrevalente = ((Richiesta51)extraInfoRichiesta2I).getParametriMifid().getHpPrevalente();
		} else if(extraInfoRichiesta2I instanceof Richiesta54){
			portafoglioModello = ((Richiesta54) extraInfoRichiesta2I).getPtfTarget();
			
			servizio = ((Richiesta54)extraInfoRichiesta2I).getParametriMifid().getServizio();
			rischio = ((Richiesta54)extraInfoRichiesta2I).getParametriMifid().getRischio();
			hpPrevalente = ((Richiesta54)extraInfoRichiesta2I).getParametriMifid().getHpPrevalente();
		} else if(extraInfoRichiesta2I instanceof Richiesta43){
			portafoglioModello = ((Richiesta43) extraInfoRichiesta2I).getPtfTarget();
			
			servizio = ((Richiesta43)extraInfoRichiesta2I).getParametriMifid().getServizio();
			rischio = ((Richiesta43)extraInfoRichiesta2I).getParametriMifid().getRischio();
			hpPrevalente = ((Richiesta43)extraInfoRichiesta2I).getParametriMifid().getHpPrevalente();
		}
				
		PortafoglioModelloPPE portafoglioModelloPPE = new PortafoglioModelloPPE();
		portafoglioModelloPPE.initPortafoglioModelloPPE(portafoglioModello);
		if(portafoglioModelloPPE.getAssetAllocationItem().size() == 0 && servizio != null && rischio != null && !EngineUtils.areEqual(hpPrevalente , -1.0)){
			BucketI bucket = GestoreSuitability.getInstance().getBucketPerHPPrevalente(hpPrevalente);
			// The horizon is the code of the bucket holding the prevailing horizon, parsed as an
			// int. Service and risk must be numeric strings, because parseInt throws
			// NumberFormatException otherwise.
			int orizzonteTemporale = Integer.valueOf(bucket
					.getCodice());
			int areaBisogno = Integer.parseInt(servizio);
			int tolleranzaRischio = Integer.parseInt(rischio);
			
			
			
			//La richiesta viene inoltrata al chiamante in modalita' sincrona
			MessaggioImpl inputM = new MessaggioImpl();
			// The input and output messages share the same header and body objects, so the
			// response set by creaRispostaPTFModello is read from the body that also holds the
			// request.
			MessaggioImpl outputM = new MessaggioImpl();
			
			// creo Header
			HeaderMessaggioType pHeaderMessaggio = new HeaderMessaggioTypeImpl();
			// Creo Body
			BodyMessaggioType pBodyMessaggio = new BodyMessaggioTypeImpl();
			
			String pCliente = PPEVariablesI.VALORE_CLIENTE.getValue();
			String pIp = PPEVariablesI.VALORE_IP.getValue();
			
			pHeaderMessaggio.setCliente(pCliente);
			pHeaderMessaggio.setIp(pIp);
			
			// Creo Richiesta
			RichiestaPTFModelloType pRichiestaPtfModello = new RichiestaPTFModelloTypeImpl();
			ParametriPTFModelloTypeImpl parametriPTFModello = new ParametriPTFModelloTypeImpl();
			parametriPTFModello.setOrizzonteTemporale(orizzonteTemporale);
			parametriPTFModello.setTolleranzaRischio(tolleranzaRischio);
			parametriPTFModello.setAreaBisogno(areaBisogno);
			pRichiestaPtfModello.setParametriPTFModello(parametriPTFModello);
			
			RichiestaType pRichiesta = new RichiestaTypeImpl();
			pRichiesta.setRichiestaPTFModello(pRichiestaPtfModello);
			
			pBodyMessaggio.setRichiesta(pRichiesta);
			
			inputM.setHeaderMessaggio(pHeaderMessaggio);
			inputM.setBodyMessaggio(pBodyMessaggio);
			
			// Creo Risposta
			RispostaType pRisposta = new RispostaTypeImpl();
			pBodyMessaggio.setRisposta(pRisposta);
			
			outputM.setHeaderMessaggio(pHeaderMessaggio);
			outputM.setBodyMessaggio(pBodyMessaggio);
			
			// The call is synchronous, and the chained getters below expect the response to carry
			// solutions with an allocation.
			GestoreChiamate.getInstance().creaRispostaPTFModello(outputM,inputM);
			// Recupero gli elementi necessari
			AssetAllocationType assetAllocation = outputM.getBodyMessaggio().getRisposta().getRispostaPTFModello().getSoluzioni().getAssetAllocation();
			
			PortafoglioTarget ptfTarget = new PortafoglioTarget();
			ptfTarget.setCodice(assetAllocation.getCodice());
			
			List<Object> objectItemList = assetAllocation.getAssetAllocationItem();
			ListIterator<Object> listIterator = objectItemList.listIterator();
			List<AssetAllocationItem> assetAllocationItemList = new ArrayList<AssetAllocationItem>();
			while(listIterator.hasNext()){
				Object objectItem = listIterator.next();				
				Class<? extends Object> clazz = objectItem.getClass();
				objectItem = clazz.cast(objectItem);
				it.eltavan.paaengine.model.impl.AssetAllocationItem assetAllocationItemPAA = new it.eltavan.paaengine.model.impl.AssetAllocationItem();
				// An element is copied only when a fresh PAA item is an instance of the element's
				// runtime class; elements of unrelated classes are skipped without notice.
				if(clazz.isInstance(assetAllocationItemPAA)){
					assetAllocationItemPAA = (it.eltavan.paaengine.model.impl.AssetAllocationItem)objectItem;					
					String codice = assetAllocationItemPAA.getCodice();
					String descrizione = assetAllocationItemPAA.getDescrizione();
					String descrizioneBreve = assetAllocationItemPAA.getDescrizioneBreve();
					Double peso = assetAllocationItemPAA.getPeso();					
					AssetAllocationItem assetAllocationItemRE = new AssetAllocationItem(codice, descrizione, descrizioneBreve, peso);
					assetAllocationItemList.add(assetAllocationItemRE);					
				}
			}			
			ptfTarget.setAssetAllocationItems(assetAllocationItemList);
			portafoglioModelloPPE.initPortafoglioModelloPPE(ptfTarget);
		}		
		return portafoglioModelloPPE;
	}
	
	/**
	 * Same logic as the generic overload, for Richiesta51 only, but it contacts GestoreChiamate
	 * without first checking that the MiFID values are present.
	 */
	public PortafoglioModelloPPE caricaPtfModello(Richiesta51 richiesta51){
		PortafoglioTarget portafoglioModello = richiesta51.getPtfTarget();	
		PortafoglioModelloPPE portafoglioModelloPPE = new PortafoglioModelloPPE();
		portafoglioModelloPPE.initPortafoglioModelloPPE(portafoglioModello);
		if(portafoglioModelloPPE.getAssetAllocationItem().size() == 0){
			String servizio = richiesta51.getParametriMifid().getServizio();
			String rischio = richiesta51.getParametriMifid().getRischio();
			double hpPrevalente = richiesta51.getParametriMifid().getHpPrevalente();
			BucketI bucket = GestoreSuitability.getInstance().getBucketPerHPPrevalente(hpPrevalente);
			int orizzonteTemporale = Integer.valueOf(bucket
					.getCodice());
			int areaBisogno = Integer.parseInt(servizio);
			int tolleranzaRischio = Integer.parseInt(rischio);
			
			
			
			//La richiesta viene inoltrata al chiamante in modalita' sincrona
			MessaggioImpl inputM = new MessaggioImpl();
			MessaggioImpl outputM = new MessaggioImpl();
			
			// creo Header
			HeaderMessaggioType pHeaderMessaggio = new HeaderMessaggioTypeImpl();
			// Creo Body
			BodyMessaggioType pBodyMessaggio = new BodyMessaggioTypeImpl();
			
			String pCliente = PPEVariablesI.VALORE_CLIENTE.getValue();
			String pIp = PPEVariablesI.VALORE_IP.getValue();
			
			pHeaderMessaggio.setCliente(pCliente);
			pHeaderMessaggio.setIp(pIp);
			
			// Creo Richiesta
			RichiestaPTFModelloType pRichiestaPtfModello = new RichiestaPTFModelloTypeImpl();
			ParametriPTFModelloTypeImpl parametriPTFModello = new ParametriPTFModelloTypeImpl();
			parametriPTFModello.setOrizzonteTemporale(orizzonteTemporale);
			parametriPTFModello.setTolleranzaRischio(tolleranzaRischio);
			parametriPTFModello.setAreaBisogno(areaBisogno);
			pRichiestaPtfModello.setParametriPTFModello(parametriPTFModello);
			
			RichiestaType pRichiesta = new RichiestaTypeImpl();
			pRichiesta.setRichiestaPTFModello(pRichiestaPtfModello);
			
			pBodyMessaggio.setRichiesta(pRichiesta);
			
			inputM.setHeaderMessaggio(pHeaderMessaggio);
			inputM.setBodyMessaggio(pBodyMessaggio);
			
			// Creo Risposta
			RispostaType pRisposta = new RispostaTypeImpl();
			pBodyMessaggio.setRisposta(pRisposta);
			
			outputM.setHeaderMessaggio(pHeaderMessaggio);
			outputM.setBodyMessaggio(pBodyMessaggio);
			
			GestoreChiamate.getInstance().creaRispostaPTFModello(outputM,inputM);
			// Recupero gli elementi necessari
			AssetAllocationType assetAllocation = outputM.getBodyMessaggio().getRisposta().getRispostaPTFModello().getSoluzioni().getAssetAllocation();
			
			PortafoglioTarget ptfTarget = new PortafoglioTarget();
			ptfTarget.setCodice(assetAllocation.getCodice());
			
			List<Object> objectItemList = assetAllocation.getAssetAllocationItem();
			ListIterator<Object> listIterator = objectItemList.listIterator();
			List<AssetAllocationItem> assetAllocationItemList = new ArrayList<AssetAllocationItem>();
			while(listIterator.hasNext()){
				Object objectItem = listIterator.next();				
				Class<? extends Object> clazz = objectItem.getClass();
				objectItem = clazz.cast(objectItem);
				it.eltavan.paaengine.model.impl.AssetAllocationItem assetAllocationItemPAA = new it.eltavan.paaengine.model.impl.AssetAllocationItem();
				if(clazz.isInstance(assetAllocationItemPAA)){
					assetAllocationItemPAA = (it.eltavan.paaengine.model.impl.AssetAllocationItem)objectItem;					
					String codice = assetAllocationItemPAA.getCodice();
					String descrizione = assetAllocationItemPAA.getDescrizione();
					String descrizioneBreve = assetAllocationItemPAA.getDescrizioneBreve();
					Double peso = assetAllocationItemPAA.getPeso();					
					AssetAllocationItem assetAllocationItemRE = new AssetAllocationItem(codice, descrizione, descrizioneBreve, peso);
					assetAllocationItemList.add(assetAllocationItemRE);					
				}
			}			
			ptfTarget.setAssetAllocationItems(assetAllocationItemList);
			portafoglioModelloPPE.initPortafoglioModelloPPE(ptfTarget);
		}		
		return portafoglioModelloPPE;
	}
	
	/**
	 * Always asks GestoreChiamate for a model portfolio and returns it as a PtfIsr whose saldi
	 * carry asset-class codes, with each weight stored as ctv. For this reason mngAd maps it with
	 * an investible amount of 1.0.
	 */
	public PtfIsr caricaPtfModello(Richiesta42 richiesta42){
		String servizio = richiesta42.getParametriMifid().getServizio();
		String rischio = richiesta42.getParametriMifid().getRischio();
		double hpPrevalente = richiesta42.getParametriMifid().getHpPrevalente();
		BucketI bucket = GestoreSuitability.getInstance().getBucketPerHPPrevalente(hpPrevalente);
		int orizzonteTemporale = Integer.valueOf(bucket
				.getCodice());
		int areaBisogno = Integer.parseInt(servizio);
		int tolleranzaRischio = Integer.parseInt(rischio);	
		
		//La richiesta viene inoltrata al chiamante in modalita' sincrona
		MessaggioImpl inputM = new MessaggioImpl();
		MessaggioImpl outputM = new MessaggioImpl();
		
		// creo Header
		HeaderMessaggioType pHeaderMessaggio = new HeaderMessaggioTypeImpl();
		// Creo Body
		BodyMessaggioType pBodyMessaggio = new BodyMessaggioTypeImpl();
		
		String pCliente = PPEVariablesI.VALORE_CLIENTE.getValue();
		String pIp = PPEVariablesI.VALORE_IP.getValue();
		
		pHeaderMessaggio.setCliente(pCliente);
		pHeaderMessaggio.setIp(pIp);
		
		// Creo Richiesta
		RichiestaPTFModelloType pRichiestaPtfModello = new RichiestaPTFModelloTypeImpl();
		ParametriPTFModelloTypeImpl parametriPTFModello = new ParametriPTFModelloTypeImpl();
		parametriPTFModello.setOrizzonteTemporale(orizzonteTemporale);
		parametriPTFModello.setTolleranzaRischio(tolleranzaRischio);
		parametriPTFModello.setAreaBisogno(areaBisogno);
		pRichiestaPtfModello.setParametriPTFModello(parametriPTFModello);
		
		RichiestaType pRichiesta = new RichiestaTypeImpl();
		pRichiesta.setRichiestaPTFModello(pRichiestaPtfModello);
		
		pBodyMessaggio.setRichiesta(pRichiesta);
		
		inputM.setHeaderMessaggio(pHeaderMessaggio);
		inputM.setBodyMessaggio(pBodyMessaggio);
		
		// Creo Risposta
		RispostaType pRisposta = new RispostaTypeImpl();
		pBodyMessaggio.setRisposta(pRisposta);
		
		outputM.setHeaderMessaggio(pHeaderMessaggio);
		outputM.setBodyMessaggio(pBodyMessaggio);
		
		GestoreChiamate.getInstance().creaRispostaPTFModello(outputM,inputM);
		// Recupero gli elementi necessari
		AssetAllocationType assetAllocation = outputM.getBodyMessaggio().getRisposta().getRispostaPTFModello().getSoluzioni().getAssetAllocation();
		
		PortafoglioTarget ptfTarget = new PortafoglioTarget();
		ptfTarget.setCodice(assetAllocation.getCodice());
		
		List<Object> objectItemList = assetAllocation.getAssetAllocationItem();
		ListIterator<Object> listIterator = objectItemList.listIterator();
		PtfIsr ptfModello = new PtfIsr();
		while(listIterator.hasNext()){
			Object objectItem = listIterator.next();				
			Class<? extends Object> clazz = objectItem.getClass();
			objectItem = clazz.cast(objectItem);
			it.eltavan.paaengine.model.impl.AssetAllocationItem assetAllocationItemPAA = new it.eltavan.paaengine.model.impl.AssetAllocationItem();
			if(clazz.isInstance(assetAllocationItemPAA)){
				assetAllocationItemPAA = (it.eltavan.paaengine.model.impl.AssetAllocationItem)objectItem;
				SaldoSuitability saldo = new SaldoSuitability();
				String codice = assetAllocationItemPAA.getCodice();
				saldo.setCodice(codice);
				Double ctv = assetAllocationItemPAA.getPeso();
				saldo.setCtv(ctv);
				ptfModello.add(saldo);
			}
		}			
		return ptfModello;
	}

	public void setModelliServizioSet(Set<String> modelliServizioSet) {
		this.modelliServizioSet = modelliServizioSet;
	}

	public Set<String> getModelliServizioSet() {
		return modelliServizioSet;
	}
	
	/**
	 * Sums the weights of items whose asset type belongs to the given class, compared
	 * case-insensitively. Every item code is expected to resolve to an asset type in
	 * GestoreAssetType.
	 */
	public double getPesoAssetClass(List<it.eltavan.paaengine.model.impl.AssetAllocationItem> mappatura, String codiceAssetClass){
		double peso = 0.0;
		for (it.eltavan.paaengine.model.impl.AssetAllocationItem aaItem : mappatura) {
			AssetType aType = GestoreAssetType.getInstance().getAssetType(aaItem.getCodice());
			if (codiceAssetClass.equalsIgnoreCase(aType.getAssetClass()))
				peso += aaItem.getPeso();
		}		
		return peso;
	}
	
	/**
	 * Chooses the adherence band and the outcome for a move from the old portfolio to the new one.
	 * When exactly one of old and delta is empty, the default band is looked up by code and the
	 * simple threshold check runs. Otherwise the band is found from the old adherence and its
	 * algorithm decides. Wealth is passed only for Cliente0 and is -1 otherwise.
	 */
	public void eseguiCheckAderenza(Richiesta43 richiesta43, double aderenzaOld, double aderenzaNew, double aderenzaNewMigl) throws RiskEngineException {		
		PtfIsr ptfOld = richiesta43.getPortafoglio1();
		PtfIsr ptfDelta = richiesta43.getPortafoglio2();
		PtfIsr ptfSomma = richiesta43.getPortafoglio3();
		boolean pftOldVuotoOcc = GestorePPEUtils.isPtfVuotoOcc(ptfOld);
		boolean ptfDeltaVuotoOcc = GestorePPEUtils.isPtfDeltaVuotoOcc(ptfDelta);		
		// Exclusive or: an empty old portfolio with a non-empty delta, or a non-empty old
		// portfolio with an empty delta. Both empty, or both non-empty, take the algorithm path.
		boolean ptfOldVuotoOmonit = (pftOldVuotoOcc && !ptfDeltaVuotoOcc) || (!pftOldVuotoOcc && ptfDeltaVuotoOcc);
		
		double patrimonio = -1;
		
		if(Util.isCliente0()){
			patrimonio = GestorePortafogliSE.getCtvPtf(ptfSomma);		
		}
		
		FasciaAderenza fasciaAd = null;
		if(ptfOldVuotoOmonit){
			fasciaAd = detFasciaAd(richiesta43, 0.0, PPEVariablesI.COD_FASCIA_AD_DEFAULT.getValue(), patrimonio);
		} else {
			fasciaAd = detFasciaAd(richiesta43, aderenzaOld, null, patrimonio);
		}
		// A missing band stops the check with error 1 before anything is set on the request.
		if(fasciaAd == null){
			throw new RiskEngineException(logger, 1, 
					"Errore nella chiamata di verifica aderenza:  - Controllo preliminare fallito: fascia di aderenza non trovata");
		}
		richiesta43.setFasciaAderenza(fasciaAd);
		
		if(ptfOldVuotoOmonit){
			logger.debug("Caso di monitoraggio o consulenza da ptf old vuoto");
			eseguiCheckAderenzaOldVuotoOmonit(richiesta43, aderenzaOld, aderenzaNew, aderenzaNewMigl);			
		} else {
			logger.debug("Caso di ptf old non vuoto e movimentato");
			eseguiCheckAderenzaAlg(richiesta43, aderenzaOld, aderenzaNew, aderenzaNewMigl);
		}
	}
	
	// esiti: 0 = ok, 1 = warning, 2 = ko
	private void eseguiCheckAderenzaOldVuotoOmonit(Richiesta43 richiesta43, double aderenzaOld, double aderenzaNew, double aderenzaNewMigl){
		int esito, esitoPtfMod, esitoContAdMigl;
		
		FasciaAderenza fasciaAd = richiesta43.getFasciaAderenza();			
		double sogliaGialla = fasciaAd.getSogliaGialla();
		double sogliaRossa = fasciaAd.getSogliaRossa();
		double sogliaAderenza = fasciaAd.getSogliaAderenza();
	
		if(Util.isCliente0()){
			if(aderenzaNew < sogliaAderenza){
				esito = 2;
			} else {
				esito = 0;
			}
		} else {
			if(!(aderenzaNew >= sogliaRossa)){
				esito = 2;
			} else if(!(aderenzaNew >= sogliaGialla)){
				esito = 1;
			} else {
				esito = 0;
			}
		}
		// The model-portfolio outcome mirrors the main one, except that a warning counts as 0.
		esitoPtfMod = (esito != 2) ? 0 : 2;
		
		esitoContAdMigl = -1;
		
		richiesta43.setEsitoControlloAderenza(esito);
		richiesta43.setEsitoControlloAderenzaPtfModello(esitoPtfMod);
		richiesta43.setEsitoControlloAderenzaMigliorativa(esitoContAdMigl);
		
		richiesta43.setAderenza(aderenzaNew);
		richiesta43.setAderenzaMigliorativa(aderenzaNewMigl);		
		richiesta43.setAlgoritmo(fasciaAd.getAlgoritmoAderenza());
		richiesta43.setSogliaAderenza((Util.isCliente0()) ? sogliaAderenza : sogliaRossa);
		richiesta43.setSogliaAderenzaMigliorativa(Double.NaN);
	}
	
	/**
	 * Dispatches on the band's algorithm code, compared case-insensitively with the four
	 * configured codes. Any other code raises error 1.
	 */
	private void eseguiCheckAderenzaAlg(Richiesta43 richiesta43, double aderenzaOld, double aderenzaNew, double aderenzaNewMigl) throws RiskEngineException{
		FasciaAderenza fasciaAd = richiesta43.getFasciaAderenza();
		String algoritmo = fasciaAd.getAlgoritmoAderenza();
		
		boolean alg1 = PPEVariablesI.COD_ALG_1_FASCIA_AD.getValue().equalsIgnoreCase(algoritmo);
		boolean alg2 = PPEVariablesI.COD_ALG_2_FASCIA_AD.getValue().equalsIgnoreCase(algoritmo);
		boolean alg3 = PPEVariablesI.COD_ALG_3_FASCIA_AD.getValue().equalsIgnoreCase(algoritmo);
		boolean alg4 = PPEVariablesI.COD_ALG_4_FASCIA_AD.getValue().equalsIgnoreCase(algoritmo);
		if(!alg1 && !alg2 && !alg3 && !alg4){
			throw new RiskEngineException(logger, 1, 
				"Errore nella chiamata di verifica aderenza:  - Controllo preliminare fallito: algoritmo per fascia di aderenza non gestito");
		}		
		
		logger.debug("Aderenza ptf old: " + aderenzaOld);
		if(alg1){
			logger.debug("Algoritmo 1");
			eseguiCheckAderenzaAlg1(richiesta43, aderenzaOld, aderenzaNew, aderenzaNewMigl);
		} else if(alg2){
			logger.debug("Algoritmo 2");
			eseguiCheckAderenzaAlg2(richiesta43, aderenzaOld, aderenzaNew, aderenzaNewMigl);			
		} else if(alg3){
			logger.debug("Algoritmo 3");
			eseguiCheckAderenzaAlg3(richiesta43, aderenzaOld, aderenzaNew, aderenzaNewMigl);			
		} else {
			logger.debug("Algoritmo 4");
			logger.debug("Codice fascia: " + fasciaAd.getCodiceFasciaAderenza());
			logger.debug("Decremento: " + fasciaAd.getDecremento());
			eseguiCheckAderenzaAlg4(richiesta43, aderenzaOld, aderenzaNew, aderenzaNewMigl);
		}
	}
	
	/**
	 * Algorithm 1 requires both conditions. The new adherence must be above the old one (Cliente0
	 * also accepts equal), and the improved adherence must be at or above the band's improved
	 * threshold. Outside Cliente0, a pass below yellow is a warning. The reported threshold is the
	 * old adherence.
	 */
	private void eseguiCheckAderenzaAlg1(Richiesta43 richiesta43, double aderenzaOld, double aderenzaNew, double aderenzaNewMigl){
		boolean esitoContAdB, esitoContAdMiglB;
		int esito, esitoPtfMod, esitoContAdMigl;
		
		esitoContAdB = false;
		FasciaAderenza fasciaAd = richiesta43.getFasciaAderenza();
		double sogliaMigl = fasciaAd.getSogliaMigliorativa();
		esitoContAdMiglB = aderenzaNewMigl >= sogliaMigl;
		double sogliaGialla = fasciaAd.getSogliaGialla();
		
		if(Util.isCliente0()){	
			esitoContAdB = aderenzaNew >= aderenzaOld;
			if(esitoContAdB && esitoContAdMiglB){
				esito = 0;
			} else {
				esito = 2;
			}
		} else {
			esitoContAdB = aderenzaNew > aderenzaOld;
			if(esitoContAdB && esitoContAdMiglB){
				if(aderenzaNew >= sogliaGialla){
					esito = 0;
				} else {
					esito = 1;
				}				
			} else {
				esito = 2;
			}
		}
				
		esitoPtfMod = (esitoContAdB) ? 0 : 2;
		esitoContAdMigl = (esitoContAdMiglB) ? 0 : 2;		
		
		richiesta43.setEsitoControlloAderenza(esito);
		richiesta43.setEsitoControlloAderenzaPtfModello(esitoPtfMod);
		richiesta43.setEsitoControlloAderenzaMigliorativa(esitoContAdMigl);
		
		richiesta43.setAderenza(aderenzaNew);		
		richiesta43.setAderenzaMigliorativa(aderenzaNewMigl);
		richiesta43.setAlgoritmo(fasciaAd.getAlgoritmoAderenza());
		richiesta43.setSogliaAderenza(aderenzaOld);
		richiesta43.setSogliaAderenzaMigliorativa(sogliaMigl);			
	}
	
	/**
	 * Algorithm 2 passes on improvement over the old adherence, or on the alternative: new
	 * adherence above max(old − decrement, 0, band threshold) together with improved adherence at
	 * or above the improved threshold. For example old 0.8, decrement 0.1 and band 0.5 give 0.7.
	 */
	private void eseguiCheckAderenzaAlg2(Richiesta43 richiesta43, double aderenzaOld, double aderenzaNew, double aderenzaNewMigl){
		boolean esitoContAdB, esitoPtfModB, esitoContAdMiglB;
		int esito, esitoPtfMod, esitoContAdMigl;
		
		esitoContAdB = false;
		FasciaAderenza fasciaAd = richiesta43.getFasciaAderenza();
		double decr = fasciaAd.getDecremento();
		double sogliaAd = fasciaAd.getSogliaAderenza();
		double sogliaMigl = fasciaAd.getSogliaMigliorativa();
		esitoContAdMiglB = aderenzaNew > Math.max(Math.max(aderenzaOld - decr, 0.0), sogliaAd) && aderenzaNewMigl >= sogliaMigl;
		double sogliaGialla = fasciaAd.getSogliaGialla();
		
		if(Util.isCliente0()){
			esitoContAdB = aderenzaNew >= aderenzaOld;
			if(esitoContAdB || esitoContAdMiglB){
				esito = 0;
			} else {
				esito = 2;
			}
		} else {
			esitoContAdB = aderenzaNew > aderenzaOld;
			if(esitoContAdB || esitoContAdMiglB){
				if(aderenzaNew >= sogliaGialla){
					esito = 0;
				} else {
					esito = 1;
				}				
			} else {
				esito = 2;
			}			
		}
		
		
		// The reported thresholds depend on whether there was improvement. With improvement they
		// are the old adherence and no improved threshold (NaN, improved outcome 0). Without it
		// they are the relaxed threshold and the band's improved threshold, and the improved test
		// becomes strict.
		double sogliaAderenza = (esitoContAdB) ? aderenzaOld : Math.max(Math.max(aderenzaOld - decr, 0.0), sogliaAd);		
		esitoPtfModB = aderenzaNew > sogliaAderenza;
		double sogliaAderenzaMigliorativa = (esitoContAdB) ? Double.NaN : sogliaMigl;
		esitoContAdMiglB = (!Double.isNaN(sogliaAderenzaMigliorativa)) ? aderenzaNewMigl > sogliaAderenzaMigliorativa : true;		
		
		esitoPtfMod = (esitoPtfModB) ? 0 : 2;
		esitoContAdMigl = (esitoContAdMiglB) ? 0 : 2;		
		
		richiesta43.setEsitoControlloAderenza(esito);
		richiesta43.setEsitoControlloAderenzaPtfModello(esitoPtfMod);
		richiesta43.setEsitoControlloAderenzaMigliorativa(esitoContAdMigl);
		
		richiesta43.setAderenza(aderenzaNew);		
		richiesta43.setAderenzaMigliorativa(aderenzaNewMigl);
		richiesta43.setAlgoritmo(fasciaAd.getAlgoritmoAderenza());	
		richiesta43.setSogliaAderenza(sogliaAderenza);
		richiesta43.setSogliaAderenzaMigliorativa(sogliaAderenzaMigliorativa);			
	}
	
	/**
	 * Algorithm 3 drops the improved-adherence test and passes on improvement or on beating
	 * max(old − decrement, 0, band threshold). The reported threshold is the smaller of the old
	 * adherence and that value; for example old 0.4, decrement 0.1 and band 0.5 give min(0.4, 0.5)
	 * = 0.4.
	 */
	private void eseguiCheckAderenzaAlg3(Richiesta43 richiesta43, double aderenzaOld, double aderenzaNew, double aderenzaNewMigl){
		boolean esitoContAdB, esitoSogliaB, esitoPtfModB;
		int esito, esitoPtfMod;
		
		esitoContAdB = false;
		FasciaAderenza fasciaAd = richiesta43.getFasciaAderenza();
		double decr = fasciaAd.getDecremento();
		double sogliaAd = fasciaAd.getSogliaAderenza();
		esitoSogliaB = aderenzaNew > Math.max(Math.max(aderenzaOld - decr, 0.0), sogliaAd);
		double sogliaGialla = fasciaAd.getSogliaGialla();
		
		if(Util.isCliente0()){
			esitoContAdB = aderenzaNew >= aderenzaOld;
			if(esitoContAdB || esitoSogliaB){
				esito = 0;
			} else {
				esito = 2;
			}
		} else {
			esitoContAdB = aderenzaNew > aderenzaOld;
			if(esitoContAdB || esitoSogliaB){
				if(aderenzaNew >= sogliaGialla){
					esito = 0;
				} else {
					esito = 1;
				}			
			} else {
				esito = 2;
			}
		}		
		esitoPtfModB = esitoContAdB || esitoSogliaB;
		esitoPtfMod = (esitoPtfModB) ? 0 : 2;
		
		richiesta43.setEsitoControlloAderenza(esito);
		richiesta43.setEsitoControlloAderenzaPtfModello(esitoPtfMod);
		
		richiesta43.setAderenza(aderenzaNew);		
		richiesta43.setAderenzaMigliorativa(aderenzaNewMigl);
		richiesta43.setAlgoritmo(fasciaAd.getAlgoritmoAderenza());				
		double sogliaAderenza = Math.min(aderenzaOld, Math.max(Math.max(aderenzaOld - decr, 0.0), sogliaAd));
		richiesta43.setSogliaAderenza(sogliaAderenza);
		richiesta43.setSogliaAderenzaMigliorativa(Double.NaN);			
	}	
	
	/**
	 * Algorithm 4 has no Cliente0 branch and uses the old adherence only through the relaxed
	 * threshold. It passes only above max(old − decrement, 0, band threshold), and a pass below
	 * yellow is a warning.
	 */
	private void eseguiCheckAderenzaAlg4(Richiesta43 richiesta43, double aderenzaOld, double aderenzaNew, double aderenzaNewMigl){
		boolean esitoContAdB, esitoPtfModB;
		int esito, esitoPtfMod;
		
		esitoContAdB = false;
		FasciaAderenza fasciaAd = richiesta43.getFasciaAderenza();
		double decr = fasciaAd.getDecremento();
		double sogliaAd = fasciaAd.getSogliaAderenza();
		esitoContAdB = aderenzaNew > Math.max(Math.max(aderenzaOld - decr, 0.0), sogliaAd);
		double sogliaGialla = fasciaAd.getSogliaGialla();
		
		if(esitoContAdB){
			if(aderenzaNew >= sogliaGialla){
				esito = 0;
			} else {
				esito = 1;
			}			
		} else {
			esito = 2;
		}
		esitoPtfModB = esitoContAdB;
		esitoPtfMod = (esitoPtfModB) ? 0 : 2;
		
		richiesta43.setEsitoControlloAderenza(esito);
		richiesta43.setEsitoControlloAderenzaPtfModello(esitoPtfMod);
		
		richiesta43.setAderenza(aderenzaNew);		
		richiesta43.setAderenzaMigliorativa(aderenzaNewMigl);
		richiesta43.setAlgoritmo(fasciaAd.getAlgoritmoAderenza());				
		double sogliaAderenza = Math.max(Math.max(aderenzaOld - decr, 0.0), sogliaAd);
		richiesta43.setSogliaAderenza(sogliaAderenza);
		richiesta43.setSogliaAderenzaMigliorativa(Double.NaN);			
	}
	
	/**
	 * These overloads take the service and the bank code from the request's MiFID parameters. The
	 * Richiesta55 form passes wealth 0.0.
	 */
	private FasciaAderenza detFasciaAd(Richiesta43 richiesta43, double aderenza, String codice, double patrimonio){
		return detFaciaAd(richiesta43.getParametriMifid().getServizio(), 
				richiesta43.getParametriMifid().getCodiceBanca(), aderenza, codice, patrimonio);
	}
	
	public FasciaAderenza detFasciaAd(Richiesta51 richiesta51, double aderenza, String codice, double patrimonio){
		return detFaciaAd(richiesta51.getParametriMifid().getServizio(), 
				richiesta51.getParametriMifid().getCodiceBanca(), aderenza, codice, patrimonio);
	}
	
	public FasciaAderenza detFasciaAd(Richiesta55 richiesta55, double aderenza, String codice){
		return detFaciaAd(richiesta55.getParametriMifid().getServizio(), 
				richiesta55.getParametriMifid().getCodiceBanca(), aderenza, codice, 0.0);
	}
	
	/**
	 * The bank-specific PPE parameters supply the service-to-bands map.
	 */
	private FasciaAderenza detFaciaAd(String ms, String codiceBanca, double aderenza, String codice, double patrimonio){
		ParametriPPE param = GestorePPE.getInstance().getParametriPPE(codiceBanca);
		return detFasciaAd(ms, aderenza, codice, patrimonio, param);
	}
	
	/**
	 * An unknown bank leaves the band collection null, and it is passed on as such. A non-null
	 * code selects the band by code; otherwise the band is chosen by adherence value. Both paths
	 * also receive the wealth figure.
	 */
	private FasciaAderenza detFasciaAd(String ms, double aderenza, String codice, double patrimonio, ParametriPPE param) 
	{
		Collection<FasciaAderenza> fasceAderenza = null;

		if(param != null)
			fasceAderenza = (Collection) param.getMs2fad().get(ms);

		if(codice != null)
			return GestorePPEUtils.detFasciaAd(codice, patrimonio, fasceAderenza);
		else
			return GestorePPEUtils.detFasciaAd(aderenza, patrimonio, fasceAderenza);
	}
		
	/**
	 * Full adherence check for a Richiesta42. It maps the old portfolio (1), the new portfolio (2)
	 * and the service's model (3) to asset classes, scores 2 against 3, and scores 1 against 2
	 * with both matrices. It then runs checkAd and fills the request's allocations, risk measures
	 * and groupings. Both portfolios need at least one saldo, otherwise error 5 is raised.
	 */
	public void mngAd(Messaggio messaggio) throws RiskEngineException {		
		Richiesta42 richiesta = (Richiesta42)messaggio.getRichiesta();
		
		if(richiesta.getPortafoglio1() == null || richiesta.getPortafoglio1().getSaldi() == null 
				|| richiesta.getPortafoglio1().getSaldi().size() == 0 || richiesta.getPortafoglio2() == null 
					|| richiesta.getPortafoglio2().getSaldi() == null || richiesta.getPortafoglio2().getSaldi().size() == 0){
			throw new RiskEngineException(logger, 5, "ptf assente");
		}
		
		// Triade di ptf da introdurre nel motore di aderenza
		PtfIsr portafoglio1;
		double ctv1 = 0.0;
		portafoglio1 = richiesta.getPortafoglio1();
		for(Object saldoObject : (Collection<?>)portafoglio1.getSaldi()){											
			SaldoSuitability saldo = ((SaldoSuitability)saldoObject);
			double ctv = saldo.getCtv();
			// Only Cliente0 rejects a negative ctv. A NaN ctv passes this test and is still added
			// to the total.
			if(Util.isCliente0()){
				if(!Double.isNaN(ctv) && ctv < 0.0){
					throw new RiskEngineException(logger, 1, "Portafoglio con saldi con ctv negativo");
				}		
			}
			ctv1 += ctv;
		}	
		double ctv2 = 0.0;
		// Weights are relative to the portfolio's total ctv, so each mapped allocation sums to the
		// mapped share of that total.
		List<it.eltavan.paaengine.model.impl.AssetAllocationItem> aai1 = calcolaMappaturaPAA(portafoglio1, ctv1);
		
		it.eltavan.paaengine.model.impl.AssetAllocation assetAllocation1 = new it.eltavan.paaengine.model.impl.AssetAllocation();
		assetAllocation1.getAssetAllocationItem().addAll(aai1);
		it.eltavan.paaengine.model.impl.AssetAllocation assetAllocation2 = new it.eltavan.paaengine.model.impl.AssetAllocation();
		
		PtfIsr portafoglio2;
		portafoglio2 = richiesta.getPortafoglio2();
		for(Object saldoObject : (Collection<?>)portafoglio2.getSaldi()){											
			SaldoSuitability saldo = ((SaldoSuitability)saldoObject);
			ctv2 += saldo.getCtv();
		}
		List<it.eltavan.paaengine.model.impl.AssetAllocationItem> aai2 = calcolaMappaturaPAA(portafoglio2, ctv2);
		assetAllocation2.getAssetAllocationItem().addAll(aai2);
		
		it.eltavan.paaengine.model.impl.AssetAllocation assetAllocation3 = new it.eltavan.paaengine.model.impl.AssetAllocation();
		
		PtfIsr ptfModello;
		// Any failure of the model service, including a parsing error, becomes error 5 with a
		// fixed message.
		try{
			ptfModello = GestoreAssetAllocationPPE.getInstance().caricaPtfModello(richiesta);
		}catch (Exception e){
			NullLogger.getLogger("").debug(e);
			throw new RiskEngineException(logger, 5, "Portafoglio modello non disponibile in base alla valorizzazione proposta");
		}
		PtfIsr portafoglio3 = ptfModello;
		if(portafoglio3 == null || portafoglio3.getSaldi() == null || portafoglio3.getSaldi().size() == 0){
			throw new RiskEngineException(logger, 5, "ptf modello assente");
		}
		// The model's ctv values are already weights, which is why the investible amount is 1.0.
		List<it.eltavan.paaengine.model.impl.AssetAllocationItem> aai3 = calcolaMappaturaPAA(ptfModello, 1.0);
		assetAllocation3.getAssetAllocationItem().addAll(aai3);
		
		// Only portfolio 2 is tested. The floor therefore uses portfolio 2's weights when its
		// codes are all asset classes, and the model's weights otherwise.
		int ptfModelloPerLimiteAderenza1 = determinaPtfModelloPerLimiteAderenza(portafoglio2, portafoglio3);
		
		// Scores the new portfolio against the model with mgl false, so this call stores its floor
		// and TEV on the request; the call on 1825 later overwrites them.
		double aderenzaSenzaSens1 = getAderenza42(richiesta, assetAllocation2, assetAllocation3, ptfModelloPerLimiteAderenza1, false);
		
		double aderenzaConSens2 = getAderenzaConMatriceIdentita42(richiesta, assetAllocation1, assetAllocation2);
		
		int ptfModelloPerLimiteAderenza2 = determinaPtfModelloPerLimiteAderenza(portafoglio1, portafoglio2);		
		
		double aderenzaSenzaSens2 = getAderenza42(richiesta, assetAllocation1, assetAllocation2, ptfModelloPerLimiteAderenza2, false);
		
		// The request's TEV field receives the identity-matrix adherence, and its adherence field
		// the covariance one, both for the old portfolio against the new.
		richiesta.setTev(aderenzaConSens2);
		richiesta.setAderenza(aderenzaSenzaSens2);		
		
		
		//check aderenza proposta
		checkAd(richiesta, assetAllocation2, detAMgl(richiesta, ptfModello, ctv2), assetAllocation3, aderenzaSenzaSens1);
		
		//dettaglio asset allocation		
		AssetAllocation assetAllocationSuitability1 = new AssetAllocation();
		// Copies the PAA items of portfolio 1's mapping into risk-engine items (code,
		// descriptions, weight); the same conversion is repeated below for portfolio 2.
		assetAllocationSuitability1.setCodice(assetAllocation1.getCodice());				
		List<Object> objectItemList = assetAllocation1.getAssetAllocationItemList();
		ListIterator<Object> listIterator = objectItemList.listIterator();
		List<AssetAllocationItem> assetAllocationItemList = new ArrayList<AssetAllocationItem>();
		while(listIterator.hasNext()){
			Object objectItem = listIterator.next();				
			Class<? extends Object> clazz = objectItem.getClass();
			objectItem = clazz.cast(objectItem);
			it.eltavan.paaengine.model.impl.AssetAllocationItem assetAllocationItemPAA = new it.eltavan.paaengine.model.impl.AssetAllocationItem();
			if(clazz.isInstance(assetAllocationItemPAA)){
				assetAllocationItemPAA = (it.eltavan.paaengine.model.impl.AssetAllocationItem)objectItem;					
				String codice = assetAllocationItemPAA.getCodice();
				String descrizione = assetAllocationItemPAA.getDescrizione();
				String descrizioneBreve = assetAllocationItemPAA.getDescrizioneBreve();
				Double peso = assetAllocationItemPAA.getPeso();					
				AssetAllocationItem assetAllocationItemRE = new AssetAllocationItem(codice, descrizione, descrizioneBreve, peso);
				assetAllocationItemList.add(assetAllocationItemRE);					
			}
		}
		assetAllocationSuitability1.setAssetAllocationItems(assetAllocationItemList);			
		richiesta.setAssetAllocation1(assetAllocationSuitability1);

		AssetAllocation assetAllocationSuitability2 = new AssetAllocation();
		assetAllocationSuitability2.setCodice(assetAllocation2.getCodice());				
		objectItemList = assetAllocation2.getAssetAllocationItemList();
		listIterator = objectItemList.listIterator();
		assetAllocationItemList = new ArrayList<AssetAllocationItem>();
		while(listIterator.hasNext()){
			Object objectItem = listIterator.next();				
			Class<? extends Object> clazz = objectItem.getClass();
			objectItem = clazz.cast(objectItem);
			it.eltavan.paaengine.model.impl.AssetAllocationItem assetAllocationItemPAA = new it.eltavan.paaengine.model.impl.AssetAllocationItem();
			if(clazz.isInstance(assetAllocationItemPAA)){
				assetAllocationItemPAA = (it.eltavan.paaengine.model.impl.AssetAllocationItem)objectItem;					
				String codice = assetAllocationItemPAA.getCodice();
				String descrizione = assetAllocationItemPAA.getDescrizione();
				String descrizioneBreve = assetAllocationItemPAA.getDescrizioneBreve();
				Double peso = assetAllocationItemPAA.getPeso();					
				AssetAllocationItem assetAllocationItemRE = new AssetAllocationItem(codice, descrizione, descrizioneBreve, peso);
				assetAllocationItemList.add(assetAllocationItemRE);					
			}
		}
		assetAllocationSuitability2.setAssetAllocationItems(assetAllocationItemList);			
		richiesta.setAssetAllocation2(assetAllocationSuitability2);
		
		//calcolo delle statistiche		
		//P0
		richiesta.getPortafoglio1().calcolaMisureRischio(richiesta.getParametriCalcolo());
		// Risk measures, marginals and statistics are computed per portfolio in this order,
		// because the percentage marginals take the total returned by calcolaTuttiMarginal.
		double totMCVar = richiesta.getPortafoglio1().calcolaTuttiMarginal(richiesta.getParametriCalcolo(), richiesta.getPortafoglio1());
		richiesta.getPortafoglio1().calcolaTuttiMarginalPerc(totMCVar, richiesta.getPortafoglio1());
		richiesta.getPortafoglio1().calcolaStatistiche();
		
		//P2
		richiesta.getPortafoglio2().calcolaMisureRischio(richiesta.getParametriCalcolo());
		double totMCVar2 = richiesta.getPortafoglio2().calcolaTuttiMarginal(richiesta.getParametriCalcolo(), richiesta.getPortafoglio2());
		richiesta.getPortafoglio2().calcolaTuttiMarginalPerc(totMCVar2, richiesta.getPortafoglio2());
		richiesta.getPortafoglio2().calcolaStatistiche();
		
		//creo la tipologia di raggruppamento necessario al client
		richiesta.setTipologiaRaggruppamento(GestoreIsr.getInstance().getTipologiaRaggruppamento(
				richiesta.getTipologiaRaggruppamento() ));
		//calcolo del raggruppamento
		((SupplierSuitability)richiesta.getSupplier()).processaPtf(
				richiesta.getPortafoglio1(), 
				richiesta.getParametriCalcolo(), 
				richiesta.getTipologiaRaggruppamento()
				);
		((SupplierSuitability)richiesta.getSupplier()).processaPtf(
				richiesta.getPortafoglio2(), 
				richiesta.getParametriCalcolo(), 
				richiesta.getTipologiaRaggruppamento()
		);
	}
	
	// esito AD: 0 = ok, 1 = warning, 2 = ko
	private void checkAd(Richiesta42 richiesta42, it.eltavan.paaengine.model.impl.AssetAllocation aa1, it.eltavan.paaengine.model.impl.AssetAllocation aa2, it.eltavan.paaengine.model.impl.AssetAllocation aa3, double ad) throws RiskEngineException{
		if(logger.isDebugEnabled()){
			logger.debug("Asset Allocation Ptf Migl: ");
			Iterator iterator = aa2.getAssetAllocationItem().iterator();
			AssetAllocationItemType aai;
			while(iterator.hasNext()){
				aai = (AssetAllocationItemType)iterator.next();
				logger.debug(aai.getCodice() + ": " + aai.getPeso());
			}
		}
		logger.debug("aderenza ptfNew - ptfModello: " + ad);		
		richiesta42.setEsitoAD(0);		
		if(ad < PPEVariablesI.MIN_ADERENZA.doubleValue()){
			double ad2 = getAderenza42checkAD(richiesta42, aa1, aa2, aa3, 2, true);
			logger.debug("aderenza ptfNew - ptfModelloMigl: " + ad2);
			if(ad2 < PPEVariablesI.SOGLIA_CONF_MIGLIORATIVA_ADERENZA.doubleValue()){
				richiesta42.setEsitoAD(2);
			} else {
				richiesta42.setEsitoAD(1);
			}
		}
	}
	
	/**
	 * Builds the improved model allocation. The kept part of the portfolio, the old portfolio and
	 * the model become mapping infos, and each model asset class receives an improved weight.
	 * Those weights become saldi, mapped relative to their sum. When detIac returns null, the
	 * result is an empty allocation.
	 */
	private it.eltavan.paaengine.model.impl.AssetAllocation detAMgl(Richiesta42 richiesta42, PtfIsr ptfMod, double sumCtv){
		PtfIsr ptfM = detPtfM(richiesta42);
		PortafoglioModelloPPE ptfMd = new PortafoglioModelloPPE();
		ptfMd.initPortafoglioModelloPPE(ptfMod);
		PtfIsr ptfO = richiesta42.getPortafoglio1();
		InfoMappaturaPTF iPtfO = new InfoMappaturaPTF(richiesta42, ptfO);
		iPtfO.initInfoMappaturaPTF();
		InfoMappaturaPTF iPtfM = new InfoMappaturaPTF(richiesta42, ptfM, sumCtv);
		iPtfM.initInfoMappaturaPTFm();
		InfoMappaturaPTF iPtfMd = new InfoMappaturaPTF(richiesta42, ptfMd);
		iPtfMd.initInfoMappaturaPTF();
		List<InfoAssetClass> liac = detIac(richiesta42, iPtfMd, iPtfO, iPtfM);
		if (liac == null)
			liac = new ArrayList<InfoAssetClass>();
		PtfIsr ptfMdMgl = new PtfIsr(); 
		double sum = 0.0;
		for (InfoAssetClass iac : liac) {
			SaldoSuitability s = new SaldoSuitability();
			s.setCodice(iac.getCodiceAC());
			double p = iac.getPesoMigliorativaAderenza();
			sum += p;
			s.setCtv(p);
			ptfMdMgl.add(s);
		}
		// Using the total as the investible amount normalises the weights; for example 0.3 and 0.2
		// become shares of 0.6 and 0.4 before mapping.
		List<it.eltavan.paaengine.model.impl.AssetAllocationItem> aai = calcolaMappaturaPAA(ptfMdMgl, sum);
		it.eltavan.paaengine.model.impl.AssetAllocation aa = new it.eltavan.paaengine.model.impl.AssetAllocation();
		aa.getAssetAllocationItem().addAll(aai);
		return aa;
	}
	
	/**
	 * Makes two passes over the model's asset classes. The first builds an InfoAssetClass per
	 * class and accumulates the total positive excess of kept over model percentage, plus two
	 * free-space totals split by whether the class is in the kept part. The second hands those
	 * totals to every class, which then computes its improved weight. Null inputs give an empty
	 * list.
	 */
	private List<InfoAssetClass> detIac(Richiesta42 richiesta42, InfoMappaturaPTF iPtfMd, InfoMappaturaPTF iPtfO, InfoMappaturaPTF iPtfM){
		List<InfoAssetClass> liac = new ArrayList<InfoAssetClass>();
		if(iPtfMd != null && iPtfO != null && iPtfM != null){
			AssetAllocation aa = iPtfMd.getMappatura();
			if(aa != null && aa.getAssetAllocationItems() != null){
				List<AssetAllocationItem> lAAI = aa.getAssetAllocationItems();
				ListIterator<AssetAllocationItem> lAAIit = lAAI.listIterator();
				double etAC = 0.0;
				double slacmne = 0.0;
				double slacnmPtfMd = 0.0;
				InfoAssetClass iac;
				while(lAAIit.hasNext()){
					AssetAllocationItem aai = lAAIit.next();
					String codiceAC = aai.getCodice();
					iac = new InfoAssetClass(richiesta42, codiceAC, iPtfMd, iPtfO, iPtfM);
					iac.initInfoAssetClass();
					etAC += Math.max(0, (iac.getPercMantengoAC() - iac.getPercPtfModelloAC()));
					if(!iac.isAssetClassInMantengo() && iac.isAssetClassInPtfModello()){
						slacnmPtfMd += iac.getSpazioLiberoAC();
					} else if(iac.isAssetClassInMantengo() && iac.isAssetClassInPtfModello()){
						slacmne += iac.getSpazioLiberoAC();
					}
					liac.add(iac);
				}
				// With no free space in either group there is nothing to redistribute, so null is
				// returned; detAMgl treats it as an empty list.
				if(EngineUtils.areEqual(slacmne, 0.0) && EngineUtils.areEqual(slacnmPtfMd, 0.0)){
					return null;
				}
				ListIterator<InfoAssetClass> liacIt = liac.listIterator();
				while(liacIt.hasNext()){
					iac = liacIt.next();
					iac.setEccessoTotaleAC(etAC);
					iac.setSpazioLiberoACinMantengoNonInEccesso(slacmne);
					iac.setSpazioLiberoACnonInMantengoInPtfModello(slacnmPtfMd);
					iac.determinaPesoMigliorativaAderenza();
				}
			}
		}
		return liac;
	}
	
	/**
	 * Builds the kept part of the portfolio from each full code in the old portfolio. Each code
	 * keeps the smaller of its old and new ctv, counting a missing, NaN or non-positive new ctv as
	 * 0, and only positive results are kept. For example old 100 and new 60 give 60, while old 100
	 * with no new saldo is dropped. For duplicate codes, the last saldo's ctv wins.
	 */
	private PtfIsr detPtfM(Richiesta42 richiesta42){
		PtfIsr ptfM = new PtfIsr();
		PtfIsr p1 = richiesta42.getPortafoglio1();
		PtfIsr p2 = richiesta42.getPortafoglio2();
		Map<String,Double> p1Map = new HashMap<String, Double>();
		Map<String,Double> p2Map = new HashMap<String, Double>();
		SaldoSuitability s;
		Iterator iterator = p1.getSaldi().iterator();
		while(iterator.hasNext()){
			s = (SaldoSuitability) iterator.next();
			p1Map.put(s.getCodiceCompleto(), s.getCtv());
		}
		iterator = p2.getSaldi().iterator();
		while(iterator.hasNext()){
			s = (SaldoSuitability) iterator.next();
			p2Map.put(s.getCodiceCompleto(), s.getCtv());
		}
		Double vo, vn;
		double vnd, vm;
		iterator = p1Map.keySet().iterator();
		String key;
		while(iterator.hasNext()){
			key = (String) iterator.next();
			vo = p1Map.get(key);
			vn = p2Map.get(key);
			vnd = (vn != null && !Double.isNaN(vn) && !(vn <= 0.0)) ? vn.doubleValue() : 0.0;
			vm = (vnd >= vo) ? vo.doubleValue() : vnd;
			if(vm > 0.0){
				s = new SaldoSuitability();
				s.setCodice(key);
				s.setCtv(vm);
				ptfM.add(s);
			}
		}
		if(logger.isDebugEnabled()){
			logger.debug("Ptf Man: ");
			GestorePortafogli.stampa(ptfM);
		}
		return ptfM;
	}
	
	/**
	 * Exposes the key view of the static target map; for example code P1, segment S and type 1
	 * appear as "P1S1".
	 */
	public Set<String> getPtfTargetKeySet(){
		return map.keySet();
	}

}
