/*
 * Resolves product parameters like the other PPE managers and also loads a switch-conversion table
 * from a semicolon-separated file. The constructor first calls loadProdotti and then reads the
 * file into mappaConversioneSwitch. That map links each internal code to the list of codes given
 * for it on the file's rows, and getMappaConversioneSwitch exposes it. Key creation, product
 * lookup by composite string and preferential-catalogue loading follow the same pattern as the
 * sibling classes.
 */
package it.eltavan.ppe.supplierImpl;

import com.Ostermiller.util.BadDelimiterException;
import com.Ostermiller.util.CSVParser;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.model.impl.ParametriProdottoKey;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;
import it.eltavan.utility.FileUtil;
import it.eltavan.utility.StringUtil;
import it.eltavan.utility.validation.ValidationsFactory;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;

/**
 * Carica da file la mappa dei prodotti che possono eseguire la conversione switch
 */
public class GestoreProdottiPPE18 extends GestoreProdottiPPEAbstract implements PPEVariablesI {

	public static final String PROFILO_MIN = "PROFILO_MIN";
	public static final String PROFILO_MAX = "PROFILO_MAX";
	/**
	 * Stays null when no file name is configured. It becomes an empty map if the file cannot be
	 * read.
	 */
	private Map<String,List<String>> mappaConversioneSwitch;
	
	public GestoreProdottiPPE18() {
		super();
		loadProdotti();
		// Runs after loadProdotti, once per instance.
		loadProdottiConversioneSwtich();
	}

	protected void loadProdottiConversioneSwtich(){
		String fName = PPEVariablesI.prodottiConversioneSwtichFile.getValue();
		// An empty or missing file name leaves the map null and skips loading entirely.
		if(!StringUtil.isStringNotEmpty(fName)){
			return;
		}
		mappaConversioneSwitch = new HashMap<String, List<String>>();
		
		// The configured file name is appended directly to importPath, with no separator added
		// between them.
		File file = ValidationsFactory.validator("ENGINES").createValidFile(
				"file_name", PAAEngineVariablesI.importPath.getValue()+fName);
		
		FileReader fr = null;
		LOGGER.info("Inizio caricamento prodotti conversione switch: "+file.getAbsolutePath());
		try {
			fr = new FileReader(file);

			CSVParser parser = new CSVParser(fr,';');
			//Ignore header: csvMatrix[0]
			String[][] csvMatrix = parser.getAllValues();
			String[] row;

			// Row 0 is the header and is skipped. Every other row must have exactly two columns.
			// The IllegalArgumentException for a bad row is not caught below, so it leaves the
			// constructor. Rows already read remain in the map.
			for (int i = 1; i < csvMatrix.length; i++) {

				row = csvMatrix[i];
				if ((row.length != 2)) {
					throw new IllegalArgumentException("Errore lettura, presente riga errata: "+ Arrays.toString(row));
				}
				
				String codInternoKey = row[0];
				// Repeated keys accumulate in file order, and duplicate values are not removed.
				// Rows "A;X", "A;Y" and "B;X" give {A=[X,Y], B=[X]}. The put is needed only when a
				// new list was created.
				List<String> prodottiConversione = mappaConversioneSwitch.get(codInternoKey);
				if(prodottiConversione==null){
					prodottiConversione = new ArrayList<String>();
				}
				prodottiConversione.add(row[1]);
				mappaConversioneSwitch.put(codInternoKey,prodottiConversione);
			}

		} catch (FileNotFoundException e) {
			// A missing file is logged as a warning only. The map stays empty and construction
			// continues.
			LOGGER.warn("Impossibile caricare: "+file.getAbsolutePath(),e);
		} catch (BadDelimiterException e) {
			LOGGER.error("Impossibile caricare: "+file.getAbsolutePath(),e);
		} catch(IOException e){
			LOGGER.error("Impossibile caricare: "+file.getAbsolutePath(),e);
		}
		finally{
			// Closes the reader on every path, including the unchecked exception for a bad row.
			if(fr!=null){
				FileUtil.closeQuietly(fr);
			}
		}
		// Logged even when loading failed.
		LOGGER.info("Fine caricamento "+ fName);
	}

	@Override
	public ParametriProdottoKey createParametriProdottoKey(SaldoSuitability saldo) {
		return createParametriProdottoKeyCorretta(saldo);
	}

	@Override
	public ParametriProdotto getParametriProdottoPerPerBrGbMds(String codice,String bancaRete, String gruppoBancario, String modelloServizio) {
		ParametriProdotto pp = null;
		if(codice!=null && bancaRete!=null && gruppoBancario!=null && modelloServizio!=null){
			String chiave = codice.concat(bancaRete).concat(gruppoBancario).concat(modelloServizio);
			pp = catalogoPerBrGbMds.get(chiave);
		}
		return pp;
	}
	@Override
	public void loadCatalogoPreferenziale(Map catalogoPreferenziale) {
		Map<ParametriProdottoKey, ParametriProdotto> catalogoPPE = new HashMap<ParametriProdottoKey, ParametriProdotto>();
		ParametriProdottoKey key;
		Iterator iter = catalogoPreferenziale.keySet().iterator();
		while(iter.hasNext()){
			Object obj = iter.next();
			if(obj instanceof ParametriProdottoKey){
				key = (ParametriProdottoKey)obj;
				catalogoPPE.put(key, (ParametriProdotto)catalogoPreferenziale.get(key));
			}
		}
		LOGGER.debug("catalogoPreferenziale: caricati " + catalogoPPE.size() + " prodotti");
		catalogoPreferenzialeTL.set(catalogoPPE);
	}
	
	/**
	 * Returns the map itself, not a copy, and returns null when no file name was configured.
	 */
	public Map<String, List<String>> getMappaConversioneSwitch() {
		return mappaConversioneSwitch;
	}
}
