/*
 * Loads the model-portfolio file into asset allocations keyed by model, segment and risk codes
 * when constructed, and computes adherence between a picking allocation and a model allocation.
 * Mapping a portfolio expands each balance, through its mapping code from GestoreTitoli, into PAA
 * asset-class items weighted by its share of the investable amount, summing the weights of
 * repeated codes. For adherence, the caller first decides which portfolio's weights set the limit.
 * Those weights become the quadratic form w·Σ·w with the real-returns var/cov matrix, which maps
 * through a fixed variance table or a configured floor. Limit and tracking error are recorded
 * before the corrected adherence is returned.
 */
package eltavan.riskEngine.ppe.supplier;

import Jama.Matrix;

import com.Ostermiller.util.BadDelimiterException;
import com.Ostermiller.util.CSVParser;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;
import it.eltavan.paaengine.logic.GestoreAderenza;
import it.eltavan.paaengine.logic.GestoreAssetType;
import it.eltavan.paaengine.logic.GestoreMappatura;
import it.eltavan.paaengine.model.impl.AssetType;
import it.eltavan.utility.NullLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.apache.log4j.Logger;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.AssetAllocation;
import eltavan.riskEngine.ppe.model.AssetAllocationItem;
import eltavan.riskEngine.ppe.model.ExtraInfoRichiestaI;
import eltavan.riskEngine.ppe.model.Richiesta42;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.utility.RiskEngineException;

public class GestoreAssetAllocationPPE13 extends
		GestoreAssetAllocationPPEAbstract {

	/**
	 * Return codes of determinaPtfModelloPerLimiteAderenza, read by getAderenza to choose whose
	 * weights set the adherence limit.
	 */
	static final int PORTAFOGLIO1		= 1;
	static final int PORTAFOGLIO2		= 2;
	/**
	 * Tipo given to every allocation loaded from the model-portfolio file.
	 */
	static final String PTF_MODELLO_AC	= "1";
	static final String PTF_MODELLO_BISOGNI	= "2";
	
	/**
	 * Collects each distinct segment code met while loading the file; only the constructor fills
	 * it.
	 */
	private Set<String> modelliServizioSet;
	
	private static final Logger logger = Logger.getLogger(GestoreAssetAllocationPPE13.class);
	
	//posizioni dei campi all'interno file PAAPortafogli
	private static final int AA_CODICE_PTF_MODELLO	= 0;
	private static final int AA_CODICE_SEGMENTO		= 1;
	private static final int AA_CODICE_RISCHIO		= 2;
	private static final int AA_CODICE_AC			= 3;
	/**
	 * Columns are zero-based; a weight that does not parse as a double makes
	 * addAssetAllocationItem drop that row.
	 */
	private static final int AA_PESO				= 4;
	
	public GestoreAssetAllocationPPE13() {
		// The map must exist before loadPortafoglioTargetAC runs, because loading writes into it.
		assetAllocationMap=new HashMap<String, AssetAllocation>();
		modelliServizioSet = new HashSet<String>();
		loadPortafoglioTargetAC();
	}
	
	private void loadPortafoglioTargetAC() {
		// si crea un AA per ogni specializzazione di PTF_MODELLO_AC
		
		File file = new File(PAAEngineVariablesI.importPath.getValue()+PAAEngineVariablesI.ptfModelloFile.getValue());
		logger.info("Inizio caricamento PAAPortafogliModello.txt: "+file.getAbsolutePath());
		long start = System.currentTimeMillis();
		FileReader fr = null;
		try {

			fr = new FileReader(file);

			// Fields are separated by ';'. Row 0 is skipped as a header, so a file with only a
			// header yields no allocations.
			CSVParser parser = new CSVParser(fr,';');
			String [][] ptfMatrix = parser.getAllValues();
			// On a null result the method returns early: the finally block still closes the
			// reader, but the end-of-load timing is not logged.
			if (ptfMatrix==null)
				return;
			// la prima riga e' l'intestazione
			for (int i=1 ; i < ptfMatrix.length ; i++) {
				String [] ptfRow = ptfMatrix[i];
				modelliServizioSet.add(ptfRow[AA_CODICE_SEGMENTO]);
				// Rows sharing model, segment and risk codes build one allocation. The first row
				// creates it and later rows only append items, so item order follows file order.
				String key = createPtfTargetKey(ptfRow[AA_CODICE_PTF_MODELLO], ptfRow[AA_CODICE_SEGMENTO], ptfRow[AA_CODICE_RISCHIO]);
				AssetAllocation assetAllocation = assetAllocationMap.get(key);
				if (assetAllocation==null) {
					AssetAllocation aa = new AssetAllocation();
					aa.setTipo(PTF_MODELLO_AC);
					aa.setCodice(ptfRow[AA_CODICE_PTF_MODELLO]);
					aa.setSegmento(ptfRow[AA_CODICE_SEGMENTO]);
					aa.setRischio(ptfRow[AA_CODICE_RISCHIO]);
					addAssetAllocationItem(ptfRow, aa);
					assetAllocationMap.put(key, aa);
				} else {
					addAssetAllocationItem(ptfRow, assetAllocation);
				}
				
			}
			fr.close();
				
		} catch (FileNotFoundException e1) {
			// Load failures are logged, not thrown, so the constructor always completes, possibly
			// with an empty or partial map.
			NullLogger.getLogger("").debug(e1);
			logger.warn("Unable to load: "+file.getAbsolutePath());
		} catch (BadDelimiterException e) {
			logger.error("Error in file: "+file.getAbsolutePath(), e);
		} catch (IOException e) {
			logger.error("Error in file: "+file.getAbsolutePath(), e);
		} finally {
			if (fr != null) {
				try {
					fr.close();
				} catch (IOException e) {
					logger.warn("Unable to close: "+file.getAbsolutePath());
				}
			}
		}
			
		logger.info("Fine caricamento PAAPortafogliModello.txt in: "+new Long(System.currentTimeMillis()-start));
	}

	private void addAssetAllocationItem(String[] ptfRow, AssetAllocation aa) {
		try {
			// An asset-class code missing from GestoreAssetType still yields an item, with a null
			// description.
			AssetType at = (AssetType) GestoreAssetType.getInstance().getAssetTypeMap().get(ptfRow[AA_CODICE_AC]);
			String descrizione = null;
			if (at!=null) 
				descrizione = at.getAssetType();
			else {
				logger.warn("Errore nel caricamento dei dati per '" + ptfRow + "' causato da: " + "asset type non trovata per determinare la descrizione");
				descrizione = null;
			}
			AssetAllocationItem aai=new AssetAllocationItem();
			aai.setCodice(ptfRow[AA_CODICE_AC]);
			aai.setDescrizione(descrizione);
			// A bad weight throws NumberFormatException before the add below, so the row
			// contributes no item; an allocation created for that row stays in the map.
			aai.setPeso(Double.valueOf(ptfRow[AA_PESO]));
			
			aa.getAssetAllocationItems().add(aai);				
		} catch (NumberFormatException e) {
			logger.error("Errore nel caricamento dei dati per '" + ptfRow + "' causato da: " + e.getMessage());				
		}
	}

	@Override
	public List<it.eltavan.paaengine.model.impl.AssetAllocationItem> calcolaMappaturaPAA(PtfIsr ptf, double importoInvestibile) {
		
		List<it.eltavan.paaengine.model.impl.AssetAllocationItem> assetAllocationItems = new ArrayList<it.eltavan.paaengine.model.impl.AssetAllocationItem>();
		
		GestoreTitoli gestoreTitoli = GestoreTitoli.getInstance();
    	
    	
	    for (Iterator iteratorSaldi = ptf.getSaldi().iterator(); iteratorSaldi.hasNext();) {
	    	SaldoSuitability saldo = (SaldoSuitability) iteratorSaldi.next();
	    	
	    	String codiceCompleto = saldo.getCodiceCompleto();

	    	// The mapping key comes only from GestoreTitoli, looked up by the balance's full code.
	    	it.eltavan.paaengine.model.impl.AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(gestoreTitoli.getCodiceMappatura(codiceCompleto), false);
	    	if(aa == null)
	    		continue;
	    	
			Iterator iter = aa.getAssetAllocationItem().iterator();
			
			while (iter.hasNext()) {
				it.eltavan.paaengine.model.impl.AssetAllocationItem aaiPAA = (it.eltavan.paaengine.model.impl.AssetAllocationItem) iter.next();
				
				it.eltavan.paaengine.model.impl.AssetAllocationItem aai = new it.eltavan.paaengine.model.impl.AssetAllocationItem();
				
				String codice = aaiPAA.getCodice();
				String descrizione =aaiPAA.getDescrizione();
				String descrizioneBreve = aaiPAA.getDescrizioneBreve();
				AssetType assetType = new AssetType();
				aai.setAssetType(assetType);
				aai.setCodice(codice);
				aai.setDescrizione(descrizione);
				aai.setDescrizioneBreve(descrizioneBreve);
				
				// peso moltiplicato per il CTV del saldo sull'investibile
				double peso = aaiPAA.getPeso() * (saldo.getCtv() / importoInvestibile);
				// Weight is the PAA item weight times CTV / importoInvestibile; for example 0.3 ×
				// (50,000 / 200,000) = 0.075.
				aai.setPeso(peso);
				
				// The new item is appended only when no item with this code exists yet, so
				// repeated codes accumulate into one entry.
				if (!aggiornaAssetAllocationItemsPAA(aaiPAA, peso, assetAllocationItems))
					assetAllocationItems.add(aai);

			}
		}//end for
		return assetAllocationItems;
	}
	


	public boolean aggiornaAssetAllocationItemsPAA(it.eltavan.paaengine.model.impl.AssetAllocationItem aaiPAA, double pesoAggiunto, List<it.eltavan.paaengine.model.impl.AssetAllocationItem> assetAllocationItems) {
		boolean valoreAggiornato = false;
		// Returns false for a null item, a null or empty list, or no matching code. Items in the
		// list need a non-null code, since equals is called on it.
		if (aaiPAA!=null && assetAllocationItems !=null && !assetAllocationItems.isEmpty()){
			for (ListIterator<it.eltavan.paaengine.model.impl.AssetAllocationItem> listIterator = assetAllocationItems.listIterator(); listIterator.hasNext();) {
				it.eltavan.paaengine.model.impl.AssetAllocationItem aai = listIterator.next();
				if (aai.getCodice().equals(aaiPAA.getCodice())){
					// Every match gets the added weight. Lists built by calcolaMappaturaPAA hold
					// one item per code, so at most one item is updated there.
					double peso = aai.getPeso()+pesoAggiunto;
					aai.setPeso(peso);
					valoreAggiornato = true;
				}
			}
		}
		return valoreAggiornato;
		
	}

	
    /**
     * @return il valore scalare array trasposto * matrix * array (utilizzato con una
     * matrice varianze-covarianze)
     */
    public double prodottoArrayMatriceArrayTrasposto(double[] array, double[][] matrix){
        
    	
		// Jama packs the array as an n×1 column, and the matrix must be n×n or times throws
		// IllegalArgumentException. Example: w=[0.5,0.5] and Σ=[[0.04,0.01],[0.01,0.09]] give 0.01
		// + 0.005 + 0.0225 = 0.0375.
		Matrix m = new Matrix(array, array.length); //vettore colonna
		Matrix n = new Matrix(matrix);
		Matrix o = ((m.transpose()).times(n)).times(m);
		return o.getArray()[0][0];
	
		
    }
	public String createPtfTargetKey(String codicePtfModello, String codiceModelloServizio, String codiceRischio) {
		// Plain concatenation with no separator, so "A", "S" and "3" give "AS3".
		return codicePtfModello + codiceModelloServizio + codiceRischio;
	}
	
	/**
	 * 
	 * @param portafoglioPicking
	 * @param portafoglio2
	 * @return che identifica il portafoglio da usare per il limite di aderenza, -1 se uno dei due manca
	 */
	public int determinaPtfModelloPerLimiteAderenza(PtfIsr portafoglioPicking, PtfIsr portafoglio2) {
	
		// Returns -1 when either portfolio is missing. getAderenza then uses the model weights,
		// because only PORTAFOGLIO1 selects the picking weights.
		if (portafoglioPicking!=null && portafoglio2!=null) {
			//se tutti i prodotti del primo portafoglio sono in asset class
			//si restituisce il primo, altrimenti il secondo
			if(isPtfEspressoInAssetClass(portafoglioPicking)){
				return PORTAFOGLIO1;
			}
			else{
				return PORTAFOGLIO2;
			}
		}

		return -1;
	}
	
	private boolean isPtfEspressoInAssetClass(PtfIsr portafoglioPicking) {
		if (portafoglioPicking!=null) {
			// An empty portfolio has no balance to fail the test, so it counts as expressed in
			// asset classes and selects PORTAFOGLIO1.
			for (Iterator iterator = portafoglioPicking.getSaldi().iterator(); iterator.hasNext();) {
				SaldoSuitability ss = (SaldoSuitability) iterator.next();
				// The asset-type lookup uses the short code, not the full code used for mapping.
				String codice = ss.getCodice();
				//se l'asset type non c'è allora non è in asset class
				if (GestoreAssetType.getInstance().getAssetType(codice)==null)
					return false;
			}
			return true;
		}				
		return false;
		
	}
	
	public double getAderenza42(Richiesta42 richiesta42, 		
			it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPicking, 
			it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPtfModello, 
			int ptfModelloPerLimiteAderenza) throws RiskEngineException {	
		
		// Both allocations must be non-null with at least one item; otherwise a
		// RiskEngineException with code 5 is raised.
		if (assetAllocationPicking == null || assetAllocationPtfModello == null || assetAllocationPicking.getAssetAllocationItem().size()<=0 || assetAllocationPtfModello.getAssetAllocationItem().size()<=0)
			throw new RiskEngineException(logger,5,"ptfmodello o ptfpicking vuoti", true);
		
		// The request itself receives the extra info, and no original allocation is passed, so the
		// weights follow ptfModelloPerLimiteAderenza.
		return getAderenza(richiesta42, assetAllocationPicking, assetAllocationPtfModello, null, ptfModelloPerLimiteAderenza); 

	}
	
	

/**
 * Restituisce l'aderenza ottenuta sull'allocazione in base alla matrice var/cov dei rendimenti reali
 * Viene calcolata per ogni coppia asset class del Portafoglio AC cliente e i pesi per le asset class dell' allocazione strategica PAA
 * 
 */
	public double getAderenza(ExtraInfoRichiestaI extraInfoRichiesta, it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPicking, it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPtfModello, it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPtfModelloOrigAderenzaMigl, int ptfModelloPerLimiteAderenza)
				throws RiskEngineException {
			
			double [] pesiPtfModello;
			// se presente l'allocazione originale, i pesi sono quelli del modello e il confronto avviene con l'originale
			
			
			if (assetAllocationPtfModelloOrigAderenzaMigl != null){
				// The limit uses the current model weights, but after the swap TEV and adherence
				// compare the picking against the original allocation.
				pesiPtfModello = assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();
				assetAllocationPtfModello = assetAllocationPtfModelloOrigAderenzaMigl;
			}
			else if (ptfModelloPerLimiteAderenza==PORTAFOGLIO1){
				
				pesiPtfModello = assetAllocationPicking.getPesiArrayPerCalcoloAderenza();
			}
			else{
				
				pesiPtfModello = assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();
			}

			double[][] varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();
					double prodottoPesiMatriceVarCovPesiTrasposto = prodottoArrayMatriceArrayTrasposto(pesiPtfModello, varCovMatrix);
				double limiteAderenza;
			// A non-zero FLOOR_ADERENZA wins. Otherwise the variance is mapped to a table bucket,
			// and when CORREZIONE_ADERENZA_2_FASE is "1" that bucket is replaced by the raw
			// variance.
			if(Double.compare(PAAEngineVariablesI.FLOOR_ADERENZA.doubleValue(), 0.0) != 0)
				limiteAderenza = PAAEngineVariablesI.FLOOR_ADERENZA.doubleValue();
			else {
				limiteAderenza = calcolaLimiteAderenza(prodottoPesiMatriceVarCovPesiTrasposto);
				if("1".equals(PPEVariablesI.CORREZIONE_ADERENZA_2_FASE.getValue())) {
					// si uniforma al limite d'aderenza superiore
					limiteAderenza = prodottoPesiMatriceVarCovPesiTrasposto;
				}
			}

			
			/*** in ogni caso i parametri di aderenza li registro ***/
			extraInfoRichiesta.setLimiteAderenzaMatriceVarCov(limiteAderenza);
			// TEV is computed against the model allocation as it stands after any swap above.
			extraInfoRichiesta.setTevMatriceVarCov(GestoreAderenza.getInstance().getTev(assetAllocationPicking, assetAllocationPtfModello, varCovMatrix));
			
			return GestoreAderenza.getInstance().getAderenzaCorr(assetAllocationPicking, assetAllocationPtfModello, varCovMatrix, null, limiteAderenza);
		}

	/**
	 * Determina il limite di aderenza in base alla classe in cui ricade il valore
	 * PesiTrasposto*VarCov*Pesi = VARIANZA_PTF_MODELLO
	 */
	@Deprecated
	public double calcolaLimiteAderenza(double prodottoPesiMatriceVarCovPesiTrasposto)
	{
		double limiteMappaturaNulla = prodottoPesiMatriceVarCovPesiTrasposto;
		double [] VARIANZEPTF = {1.0948051E-5	,3.1839303E-5 , 1.16256558E-4 ,1.80386812E-4 , 2.65325823E-4 , 3.76116766E-4 };
		// Variances at or above the last entry are returned unchanged. Below it the default is the
		// second entry, used when even 1.1 times the value does not exceed the first entry.
		if(prodottoPesiMatriceVarCovPesiTrasposto < VARIANZEPTF[VARIANZEPTF.length - 1]) {
			limiteMappaturaNulla = VARIANZEPTF[1];
			// Scanning downward, the first entry below 1.1 × value selects the next entry up.
			// Example: 1.0E-4 gives 1.1E-4, which first exceeds 3.1839303E-5 at index 1, so the
			// result is 1.16256558E-4. A value of 5E-6 matches nothing and gets 3.1839303E-5.
			for (int i = VARIANZEPTF.length - 1; i >= 0; i--) {
				if(1.1 * prodottoPesiMatriceVarCovPesiTrasposto > VARIANZEPTF[i]) {
					// Math.min keeps the index at 5 when the match is the top entry.
					limiteMappaturaNulla =  VARIANZEPTF[Math.min(i + 1, VARIANZEPTF.length - 1)];
					break;
				}
			}
		}
		
			
		return limiteMappaturaNulla;
	}

}
