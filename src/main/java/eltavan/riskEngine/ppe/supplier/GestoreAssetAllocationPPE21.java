/*
 * Loads model portfolios from a semicolon-separated file into the inherited assetAllocationMap
 * when the object is built, grouping rows by model code, segment and risk. It also computes
 * adherence between a picking allocation and a model allocation. calcolaMappaturaPAA turns a
 * client portfolio's balances into asset-class items, each weighted by its balance's share of the
 * investable amount, and merges items with equal codes through aggiornaAssetAllocationItemsPAA.
 * Adherence uses either an identity matrix or GestoreAderenza's variance-covariance matrix. With
 * the latter, the limit is the quadratic form w'Σw of a weight vector, chosen by
 * determinaPtfModelloPerLimiteAderenza or by whether an original model is given.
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
import it.eltavan.paaengine.model.impl.Constituent;
import it.eltavan.utility.NullLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.apache.log4j.Logger;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.model.AssetAllocation;
import eltavan.riskEngine.ppe.model.AssetAllocationItem;
import eltavan.riskEngine.ppe.model.ExtraInfoRichiestaI;
import eltavan.riskEngine.ppe.model.Richiesta42;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.utility.RiskEngineException;

/**
 * Gestore degli asset allocation (recupero ptf modello da file).
 */
public class GestoreAssetAllocationPPE21 extends GestoreAssetAllocationPPEAbstract {

	/**
	 * Return codes of determinaPtfModelloPerLimiteAderenza: 1 takes the limit weights from the
	 * picking, 2 from the model; -1 is returned when either portfolio is null.
	 */
	static final int PORTAFOGLIO1 = 1;
	static final int PORTAFOGLIO2 = 2;
	
	/**
	 * Type tag set on every allocation loaded from the model portfolio file.
	 */
	static final String PTF_MODELLO_AC = "1";
	static final String PTF_MODELLO_BISOGNI="2";
	/**
	 * Collects each distinct segment code seen while loading, filled as a side effect of the row
	 * loop.
	 */
	private Set<String> modelliServizioSet;
	private static final Logger logger=Logger.getLogger(GestoreAssetAllocationPPE21.class);

	/** Indici per il caricamento del file PAAPortafogliModello.txt */
	private static final int AA_CODICE_PTF_MODELLO = 1;
	/**
	 * Column positions in each CSV row; column 0 is never read, and a row needs at least six
	 * columns because the segment sits at index 5.
	 */
	private static final int AA_CODICE_SEGMENTO = 5;
	private static final int AA_CODICE_RISCHIO = 2;
	private static final int AA_CODICE_AC = 3;
	private static final int AA_PESO = 4;

	/** Costruttore */
	public GestoreAssetAllocationPPE21() {
		super();
		
		// The map is inherited and is recreated here before loading, so each instance starts from
		// an empty set of model portfolios.
		assetAllocationMap = new HashMap<String, AssetAllocation>();
		modelliServizioSet=new HashSet<String>();

		// Loading runs inside the constructor: the file is read once per instance, and any failure
		// is only logged, which can leave the map empty or partly filled.
		this.loadPortafoglioTargetAC();
	}

	/** Caricamento dei dati dei portafogli Target. */
	private void loadPortafoglioTargetAC() {
		File file = new File(PAAEngineVariablesI.importPath.getValue() + PAAEngineVariablesI.ptfModelloFile.getValue());
		logger.info("Inizio caricamento PAAPortafogliModello.txt: " + file.getAbsolutePath()); 
		long start = System.currentTimeMillis();
		FileReader fr = null;
		try {
			fr = new FileReader(file);
			CSVParser parser = new CSVParser(fr, ';');
			String[][] ptfMatrix = parser.getAllValues();
			if(ptfMatrix == null) {
				return;
			}
			String key;
			// Rows with the same model, segment and risk share one AssetAllocation: the first such
			// row creates it and each later row only appends an item.
			for (int i = 0; i < ptfMatrix.length; i++) {
				String[] ptfRow = ptfMatrix[i];
				this.modelliServizioSet.add(ptfRow[AA_CODICE_SEGMENTO]);
				// Plain concatenation with no separator, the same format as createPtfTargetKey;
				// model "A", segment "3" and risk "2" give "A32".
				key = ptfRow[AA_CODICE_PTF_MODELLO] + ptfRow[AA_CODICE_SEGMENTO] + ptfRow[AA_CODICE_RISCHIO];
				AssetAllocation assetAllocation = assetAllocationMap.get(key);
				if (assetAllocation == null) {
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
			// On success the reader is closed here and again in finally; on an exception only the
			// finally close runs.
			fr.close();
		} catch (FileNotFoundException e) {
			// A missing file is not fatal: the map stays empty and construction completes.
			NullLogger.getLogger("").debug(e);
			logger.warn("Unable to load: " + file.getAbsolutePath());
		}catch (BadDelimiterException e) {
			logger.error("Error in file: " + file.getAbsolutePath(), e);
		}catch (IOException e) {
			logger.error("Error in file: " + file.getAbsolutePath(), e);
		} finally {
			if (fr != null) {
				try {
					fr.close();
				} catch (IOException e) {
					logger.error("Error in file: " + file.getAbsolutePath(), e);
				}
			}
		}
		// Elapsed load time in milliseconds.
		logger.info("Fine caricamento PAAPortafogliModello.txt in: " + new Long(System.currentTimeMillis() - start));
	}

	/** Aggiunta degli item di asset allocation */
	private void addAssetAllocationItem(String[] ptfRow, AssetAllocation aa) {
		try {
			// Looks up the asset type by the asset-class code in column 3, only to obtain its
			// description.
			AssetType at=(AssetType)GestoreAssetType.getInstance().getAssetTypeMap().get(ptfRow[AA_CODICE_AC]);
			String descrizione = null;
			if(at != null) {
				descrizione = at.getAssetType();
			}
			else {
				logger.warn("Errore nel caricamento dei dati per '" + Arrays.toString(ptfRow) + "' causato da: asset type non trovata per determinare la descrizione");
				// An unknown asset type does not drop the row: the item is still added, with a
				// null description.
				descrizione = null;
			}
			AssetAllocationItem aai = new AssetAllocationItem();
			aai.setCodice(ptfRow[AA_CODICE_AC]);
			aai.setDescrizione(descrizione);
			// A weight that cannot be parsed throws NumberFormatException before the add, so that
			// row's item is skipped and only logged.
			aai.setPeso(Double.parseDouble(ptfRow[AA_PESO]));
			aa.getAssetAllocationItems().add(aai);
		} catch (NumberFormatException e) {
			logger.error( "Errore nel caricamento dei dati per '" + Arrays.toString(ptfRow) + "' causato da: " + e.getMessage());
		}
	}

	/**
	 * Each balance's security is mapped to asset-class items, and each item's weight is rescaled
	 * by the balance's counter-value over importoInvestibile. Items whose code is already in the
	 * result are merged into it rather than added again.
	 */
	@Override
	@SuppressWarnings("rawtypes")
	public List<it.eltavan.paaengine.model.impl.AssetAllocationItem> calcolaMappaturaPAA(PtfIsr ptf, double importoInvestibile) {
		List<it.eltavan.paaengine.model.impl.AssetAllocationItem> assetAllocationItems= new ArrayList<it.eltavan.paaengine.model.impl.AssetAllocationItem>();
		GestoreTitoli gestoreTitoli=GestoreTitoli.getInstance();
		// Grows across every balance and every item, so each new item's short description holds
		// all mapping codes appended so far, repeats included.
		String isins="";

		// Per ogni saldo del portafoglio
		for(Object saldoObject: ptf.getSaldi()) {
			SaldoSuitability saldo=(SaldoSuitability)saldoObject;
			String codiceCompleto=saldo.getCodiceCompleto();

			// Recupera la mappatura dell'asset type per il codice
			it.eltavan.paaengine.model.impl.AssetAllocation aa=GestoreMappatura.getInstance().getAATitolo(gestoreTitoli.getCodiceMappatura(codiceCompleto), true);

			// Per ogni item copia l'oggetto aggiungendo informazioni sul valore specifico per il cliente
			for(Iterator iter=aa.getAssetAllocationItem().iterator();iter.hasNext();) {
				it.eltavan.paaengine.model.impl.AssetAllocationItem aaiPAA=(it.eltavan.paaengine.model.impl.AssetAllocationItem)iter.next();

				it.eltavan.paaengine.model.impl.AssetAllocationItem aai=new it.eltavan.paaengine.model.impl.AssetAllocationItem();
				String codice=aaiPAA.getCodice();
				String descrizione=aaiPAA.getDescrizione();

				AssetType assetType=new AssetType();

				aai.setAssetType(assetType);
				aai.setCodice(codice);

				// la descrizione breve accumula i codici mappatura dei titoli
				isins += gestoreTitoli.getCodiceMappatura(codiceCompleto)+",";
				aai.setDescrizione(descrizione);
				aai.setDescrizioneBreve(isins);

				// Example: mapped weight 0.4 and counter-value 5000 out of 20000 investable give
				// 0.4 × 0.25 = 0.1; an importoInvestibile of zero yields Infinity or NaN by double
				// arithmetic.
				double peso = aaiPAA.getPeso()*(saldo.getCtv()/importoInvestibile);
				aai.setPeso(peso);			

				// A new item is added only when no existing item has the same code; its
				// constituent keeps the security's mapping code and the unscaled mapped weight.
				if (!aggiornaAssetAllocationItemsPAA(gestoreTitoli.getCodiceMappatura(codiceCompleto), aaiPAA, peso, assetAllocationItems)) {
					assetAllocationItems.add(aai);
					Constituent c = new Constituent(gestoreTitoli.getCodiceMappatura(codiceCompleto), aaiPAA.getPeso());
					aai.addConstituens(c);
				}
			}
		}
		return assetAllocationItems;
	}

	/**
	 * Rejects null or empty allocations with RiskEngineException code 5 before running the
	 * identity-matrix adherence.
	 */
	public double getAderenzaConMatriceIdentita42(Richiesta42 richiesta42, it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPicking, it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPtfModello) 
			throws RiskEngineException {
		// Calcolo aderenza 
		if(assetAllocationPicking==null || assetAllocationPtfModello==null || assetAllocationPicking.getAssetAllocationItem().size()<=0 || assetAllocationPtfModello.getAssetAllocationItem().size()<=0) {
			throw new RiskEngineException(logger,5,"ptfmodello o ptfpicking vuoti");
		}
		return getAderenzaConMatriceIdentita(richiesta42, assetAllocationPicking, assetAllocationPtfModello);//identita'
	}

	/**
	 * Adds pesoAggiunto to every list item whose code equals aaiPAA's code, and attaches a
	 * constituent for key only if that item lacks one, so a security is recorded once per item. It
	 * returns true when at least one item matched; a null aaiPAA or a null or empty list returns
	 * false without changes.
	 */
	public boolean aggiornaAssetAllocationItemsPAA(String key, it.eltavan.paaengine.model.impl.AssetAllocationItem aaiPAA, double pesoAggiunto, List<it.eltavan.paaengine.model.impl.AssetAllocationItem> assetAllocationItems) {
		boolean valoreAggiornato = false;
		if (aaiPAA != null && assetAllocationItems != null && !assetAllocationItems.isEmpty()) {
			ListIterator<it.eltavan.paaengine.model.impl.AssetAllocationItem> listIterator = assetAllocationItems.listIterator();
			while (listIterator.hasNext()) {
				it.eltavan.paaengine.model.impl.AssetAllocationItem item = listIterator.next();
				if (item.getCodice().equals(aaiPAA.getCodice())) {
					double peso = item.getPeso() + pesoAggiunto;
					item.setPeso(peso);
					if(!item.getConstituents().containsKey(key)) {
						Constituent c = new Constituent(key, aaiPAA.getPeso());
						item.addConstituens(c);
					}
					valoreAggiornato = true;
				}
			}
		}
		return valoreAggiornato;
	}
	
	/**
	 * The matrix size is the number of model weights, so the model's weight array fixes the
	 * dimension, and no limit (null) is passed to getAderenzaCorr.
	 */
	public double getAderenzaConMatriceIdentita(ExtraInfoRichiestaI extraInfoRichiesta, it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPicking, it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPtfModello) 
		throws RiskEngineException {
		double[] pesiPtfModello = assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();
		int n=pesiPtfModello.length;
		double[][] identityMatrix = Matrix.identity(n,n).getArray(); // matrice identita' di size (n x n).
		return GestoreAderenza.getInstance().getAderenzaCorr(assetAllocationPicking, assetAllocationPtfModello, identityMatrix, (double[][]) null, null);
	}

	/**
	 (colonne) pesiDellArray x matriceXXX x (righe) pesiDellArray
	 */
	public double prodottoArrayMatriceArrayTrasposto(double[] array, double[][] matrix) {
		Matrix m=new Matrix(array,array.length);
		Matrix n=new Matrix(matrix);
		Matrix o=m.transpose().times(n).times(m);
		return o.getArray()[0][0];
	}

	/**
	 * Matches the key built by the file loader, so it can retrieve loaded model portfolios from
	 * assetAllocationMap.
	 */
	public String createPtfTargetKey(String codicePtfModello, String codiceModelloServizio, String codiceRischio) {
		return codicePtfModello + codiceModelloServizio + codiceRischio;
	}

	/**
	 * @param portafoglio1
	 * @param portafoglio2
	 * @return PORTAFOGLIO1 se il ptf e' espresso in Asset Class, cosi' il limite di aderenza si calcola col picking<br> PORTAFOGLIO2 se non lo e', <br>il limite si calcola col ptfModello; -1 se uno dei portafogli e' nullo
	 */
	public int determinaPtfModelloPerLimiteAderenza(PtfIsr portafoglio1, PtfIsr portafoglio2) {
		// Only portafoglio1 is inspected once both are non-null. A portafoglio1 with no balances
		// counts as expressed in asset classes and yields PORTAFOGLIO1.
		if(portafoglio1 != null && portafoglio2 != null){
			if(isPtfEspressoInAssetClass(portafoglio1)){
				return PORTAFOGLIO1;
			}else{
				return PORTAFOGLIO2;
			}
		}else
			return -1;
	}
	
	/**
	 * @param portafoglio
	 * @return true se tutti i saldi del portafoglio sono asset type noti
	 */
	private boolean isPtfEspressoInAssetClass(PtfIsr portafoglio) {
		if(portafoglio != null){
			for(Object saldoObject: portafoglio.getSaldi()) {
				SaldoSuitability saldo = (SaldoSuitability)saldoObject;
				// Uses the short code, not the complete code used by the mapping paths; any code
				// without a known asset type makes the result false.
				String codice = saldo.getCodice();
				if(GestoreAssetType.getInstance().getAssetType(codice) == null)
					return false;
			}
			return true;
		}else
			return false;
	}

	/**
	 * Same emptiness check as the identity variant, then delegates with no original model, so the
	 * choice of limit weights rests only on ptfModelloPerLimiteAderenza.
	 */
	public double getAderenza42(Richiesta42 richiesta42, it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPicking,
			it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPtfModello, int ptfModelloPerLimiteAderenza) 
			throws RiskEngineException {

		// Calcolo aderenza 
		if(assetAllocationPicking==null || assetAllocationPtfModello==null || assetAllocationPicking.getAssetAllocationItem().size()<=0 || assetAllocationPtfModello.getAssetAllocationItem().size()<=0) {
			logger.debug("ptfmodello o ptfpicking vuoti");
			throw new RiskEngineException(logger,5,"ptfmodello o ptfpicking vuoti");
		}
		return getAderenza(richiesta42, assetAllocationPicking, assetAllocationPtfModello, null, ptfModelloPerLimiteAderenza);
	}

	public double getAderenza(ExtraInfoRichiestaI extraInfoRichiesta, it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPicking, it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPtfModello, 
			it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPtfModelloOrigAderenzaMigl, int ptfModelloPerLimiteAderenza) throws RiskEngineException {
		// reperimento limite di aderenza
		double[] pesiPtfModello;
		// When an original model is given, the limit weights come from the model argument, and the
		// original replaces it for the TEV and adherence calls below.
		if(assetAllocationPtfModelloOrigAderenzaMigl != null) {
			// utilizzo per il limite di aderenza i pesi del ptf modello originale e non del ptf modello migliorativo
			pesiPtfModello = assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();
			assetAllocationPtfModello = assetAllocationPtfModelloOrigAderenzaMigl;
		} else {
			// il limite di aderenza si calcola col picking
			if(ptfModelloPerLimiteAderenza==PORTAFOGLIO1) {
				pesiPtfModello = assetAllocationPicking.getPesiArrayPerCalcoloAderenza();
			} else { 
				//il limite di aderenza si calcola col modello
				pesiPtfModello = assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();
			}
		}

		double[][] varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();
		// The limit is the variance-style quadratic form of the chosen weights over the
		// real-return covariance matrix.
		double prodottoPesiMatriceVarCovPesiTrasposto = prodottoArrayMatriceArrayTrasposto(pesiPtfModello,varCovMatrix);
		double limiteAderenza = prodottoPesiMatriceVarCovPesiTrasposto;
		// Both the limit and the TEV are stored on the request as side effects before the
		// adherence is returned.
		extraInfoRichiesta.setLimiteAderenzaMatriceVarCov(limiteAderenza);
		extraInfoRichiesta.setTevMatriceVarCov(GestoreAderenza.getInstance().getTev(assetAllocationPicking, assetAllocationPtfModello, varCovMatrix));
		
		return GestoreAderenza.getInstance().getAderenzaCorr(assetAllocationPicking, assetAllocationPtfModello, varCovMatrix, (double[][]) null, limiteAderenza);
	}
}
