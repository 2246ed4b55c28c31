/*
 * Keeps two lookups in memory. One holds product lists grouped by catalogue type, built from the
 * GestoreProdotti product map; the other holds suitability thresholds read from a
 * semicolon-separated file. init loads both, while each getter loads its own lookup on first use
 * if it is still empty. A single instance is created lazily and registered with StackGestori.
 */
package eltavan.riskEngine.ppe.supplier;

import com.Ostermiller.util.CSVParser;

import it.eltavan.paaengine.logic.GestoreProdotti;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.utility.engines.StackGestori;

import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

import eltavan.riskEngine.GestoreInizializzazione;

public class GestoreCatalogoEsperia{
	private static final Logger logger = Logger.getLogger(GestoreCatalogoEsperia.class);

	/**
	 * Resolved against GestoreInizializzazione.CONF_PATH when the file is read.
	 */
	protected static String fileSoglieAdeguatezza = "ini/SoglieAdeguatezza.txt";
	
	
	/**
	 * Null until caricaListeStrategie first runs; each run replaces it with a fresh map.
	 */
	private HashMap<String,List<ParametriProdotto>> mappaListeStrategia;


	protected GestoreCatalogoEsperia () {}
	
	public static GestoreCatalogoEsperia getInstance() {
		if (instance == null){
			synchronized (GestoreCatalogoEsperia.class){
				if (instance == null)
					instance = new GestoreCatalogoEsperia();
			}
			StackGestori.getInstance().inserisciGestore(instance);
		}
		return instance;
	}
	
	public void init() {
		caricaListeStrategie();
		caricaSoglieAdeguatezza();
	}
	

	public List<ParametriProdotto> getListaTitoliStrategia(String codice){
		if (mappaListeStrategia == null)
			caricaListeStrategie();
		// An unknown catalogue type returns null.
		return mappaListeStrategia.get(codice);
	}


	public SoglieAdeguatezza getSoglieAdeguatezza(String tipoControllo, int profiloCliente) {
		// The profile number is turned into text, so 3 looks up the same thresholds as "3".
		return getSoglieAdeguatezza(tipoControllo, ""+profiloCliente);
	}	

	/**
	 * Il metodo recupera le soglie in funzione del profilo cliente
	 * @param tipoControllo
	 * @param profiloCliente
	 * @return Soglie caricate dal file SoglieAdeguatezza.txt o null se non esistono soglie
	 */
	public SoglieAdeguatezza getSoglieAdeguatezza(String tipoControllo, String profiloCliente) {
		// The file is reread only while no thresholds are held, so a failed or empty load is
		// retried on every call.
		if (mappaSoglie.isEmpty())
			caricaSoglieAdeguatezza();
		// The key is the control type followed directly by the profile; for example, "X" and "3"
		// give "X3", the same key that file rows are stored under.
		return mappaSoglie.get(tipoControllo+profiloCliente);
	}
	

	/*
	 * I titoli presenti nelle strategie devono rispettare due condizioni di base:
	 * - avere un catalogue type valorizzato
	 * - essere coperti lato rischio
	 */
	protected void caricaListeStrategie(){
		logger.info("Inizio caricamento liste titoli strategie");
		mappaListeStrategia = new HashMap<String,List<ParametriProdotto>>(); 
		for (Object obj:GestoreProdotti.getInstance().getProdottiMap().values()){
			ParametriProdotto p = (ParametriProdotto)obj;
			String catalogueType = p.getCaralogueType();
			String codiceRischio = p.getCodiceRischio1();
			// A product is kept only when it has both a catalogue type and a risk code that
			// GestoreTitoli recognises; any other product is logged and left out.
			boolean copertoLatoRischio = codiceRischio.length()>0 && GestoreTitoli.isStrumentoRischio(codiceRischio);
			if (catalogueType.length()>0 && copertoLatoRischio){
				List<ParametriProdotto> listaTitoli = mappaListeStrategia.get(catalogueType);
				if (listaTitoli==null){
					listaTitoli = new ArrayList<ParametriProdotto>();
					mappaListeStrategia.put(catalogueType, listaTitoli);
				}
				listaTitoli.add(p);
				
				// Products of any type other than "0" are also added to list "0", so "0" collects
				// every eligible product; a product of type "5" appears in both "5" and "0".
				if (!catalogueType.equalsIgnoreCase("0")) {
					listaTitoli = mappaListeStrategia.get("0");
					if (listaTitoli == null) {
						listaTitoli = new ArrayList<ParametriProdotto>();
						mappaListeStrategia.put("0", listaTitoli);
					}
					listaTitoli.add(p);
				}				
			} else {
				if (codiceRischio.length()==0)
					logger.error("codice rischio mancante per "+p.getId().getCodiceInterno());
				else
					logger.error("titolo non coperto lato rischio "+codiceRischio);
			}
		}
		logger.info("Fine caricamento liste titoli strategie");
	}

	protected void caricaSoglieAdeguatezza() {
		File file = new File(
				GestoreInizializzazione.CONF_PATH + fileSoglieAdeguatezza);
		try {
			logger.info("Inizio caricamento soglie concentrazione da file: "+file.getAbsolutePath());
			FileReader fr = null;
			try {
				fr = new FileReader(file);
				CSVParser parser = new CSVParser(fr, ';');
				String[][] csvMatrix = parser.getAllValues();
				// Row 0 is skipped as a header. Columns 0 and 1 form the key, and columns 2 and 3
				// go to addSoglia. An exception on any row ends the load but keeps the rows
				// already read.
				for (int i=1;i<csvMatrix.length;i++){
					String row[] = csvMatrix[i];
					String key=row[0]+row[1];
					// Rows sharing a key are gathered into one SoglieAdeguatezza.
					SoglieAdeguatezza data= mappaSoglie.get(key);
					if (data==null) {
						data = new SoglieAdeguatezza(row[0], row[1]);
						mappaSoglie.put(key, data);
					}
					data.addSoglia(row[2], row[3]);
				}
			} catch (Exception e) {
				logger.error("Eccezione nel caricamento soglie",e);
			} finally {
				// An exception from close is caught by the outer handler, which logs the file
				// path.
				if (fr != null)
					fr.close();
			}
			logger.info("Fine caricamento soglie adeguatezza");
		} catch (Exception e) {
			logger.error("Impossibile caricare il file: "+file.getAbsolutePath(),e);
		}
	}

	
	
	/**
	 * Never null. Loading adds to it without clearing it, so a reload appends the file's
	 * thresholds to the existing entries again.
	 */
	private HashMap<String,SoglieAdeguatezza> mappaSoglie = new HashMap<String,SoglieAdeguatezza>();
	private static volatile GestoreCatalogoEsperia instance;
	
}
