/*
 * Loads model portfolio asset allocations from a semicolon-delimited import file when the object
 * is built, and uses them with a variance-covariance matrix to score how closely a portfolio
 * follows a model. Each file row adds one weighted asset-class item to the allocation stored in
 * assetAllocationMap under the concatenated model, segment and risk codes. Adherence runs through
 * getAderenza: a weight vector w gives the variance w'Σw via prodottoArrayMatriceArrayTrasposto,
 * which becomes the adherence limit, and the limit and tracking error are written onto the request
 * before the score is returned. Other methods turn holdings or model portfolios into PAA asset
 * allocations, and one builds a request message to fetch a model portfolio from the engine.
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
import it.eltavan.paaengine.messaggio.AssetAllocationType;
import it.eltavan.paaengine.messaggio.BodyMessaggioType;
import it.eltavan.paaengine.messaggio.HeaderMessaggioType;
import it.eltavan.paaengine.messaggio.ProdottiKeyType;
import it.eltavan.paaengine.messaggio.RichiestaPTFModelloType;
import it.eltavan.paaengine.messaggio.RichiestaType;
import it.eltavan.paaengine.messaggio.RispostaType;
import it.eltavan.paaengine.messaggio.SoluzioniType;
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
import it.eltavan.utility.NullLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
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
import eltavan.riskEngine.ppe.model.PortafoglioItem;
import eltavan.riskEngine.ppe.model.PortafoglioModelloPPE;
import eltavan.riskEngine.ppe.model.PortafoglioTarget;
import eltavan.riskEngine.ppe.model.Richiesta42;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.BucketI;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.utility.RiskEngineException;

/**
 * Keeps loaded allocations in the inherited assetAllocationMap and collects the service-model
 * codes seen in the file in modelliServizioSet.
 */
public class GestoreAssetAllocationPPE2 extends GestoreAssetAllocationPPEAbstract {
	
	private static final Logger logger = Logger.getLogger(GestoreAssetAllocationPPE2.class);
	
	// portafoglio di riferimento per il limite di aderenza
	static final int PORTAFOGLIO1 = 1;
	/**
	 * determinaPtfModelloPerLimiteAderenza returns these codes, or -1; in getAderenza only
	 * PORTAFOGLIO1 switches the limit weights to the picking portfolio, and every other value uses
	 * the model portfolio.
	 */
	static final int PORTAFOGLIO2 = 2;
	
	// targets
	static final String PTF_MODELLO_AC = "1";
	/**
	 * PTF_MODELLO_AC is set as the type of every AssetAllocation built from the import file.
	 */
	static final String PTF_MODELLO_BISOGNI = "2";
	
	/**
	 * Codici dei modelli di servizio letti dal file dei portafogli modello
	 */
	private Set<String> modelliServizioSet;
	
	/**
	 * Column positions in each file row: model code, segment, risk, asset-class code, then the
	 * weight parsed as a Double.
	 */
	private final static int AA_CODICE_PTF_MODELLO = 0;
	private final static int AA_CODICE_SEGMENTO = 1;
	private final static int AA_CODICE_RISCHIO = 2;
	private final static int AA_CODICE_AC = 3;

	private final static int AA_PESO = 4;
	
	/**
	 * Costruttore
	 */
	public GestoreAssetAllocationPPE2() {
		super();
		// Both collections must exist before loading, because loadPortafoglioTargetAC writes
		// straight into them.
		assetAllocationMap = new HashMap<String, AssetAllocation>();
		modelliServizioSet = new HashSet<String>();

		// The file is read once per instance, inside the constructor; load errors are logged, not
		// thrown, so the instance can be built with an empty map.
		loadPortafoglioTargetAC();
	}

	/**
	 * loadPortafoglioTargetAC: carica i portafogli modello dal file di import
	 */
	@SuppressWarnings("boxing")
	private void loadPortafoglioTargetAC() {
		// No separator is inserted between the import path and the file name, so the configured
		// path must end with one.
		File file = new File(PAAEngineVariablesI.importPath.getValue() + PAAEngineVariablesI.ptfModelloFile.getValue());
		logger.info("Inizio caricamento PAAPortafogliModello.txt: " + file.getAbsolutePath());
		final long start = System.currentTimeMillis();

		try {
			final FileReader fr = new FileReader(file);
			// The inner try/finally closes the reader whether parsing succeeds or fails; the outer
			// catches only log.
			try {
			final CSVParser parser = new CSVParser(fr, ';');
			final String[][] ptfMatrix = parser.getAllValues();
			// Returning here skips the closing timing log, but the finally block still closes the
			// reader.
			if (ptfMatrix == null) return;
			
			// la prima riga e' l'intestazione
			for (int i = 1; i < ptfMatrix.length; i++) {
				// Row 0 is the header, so data starts at index 1.
				final String[] ptfRow = ptfMatrix[i];

				// popolo in automatico l'elenco dei modelli di servizio
				modelliServizioSet.add(ptfRow[AA_CODICE_SEGMENTO]);
				
				// Same concatenation as createPtfTargetKey, so a lookup built there finds these
				// entries; codes "1", "A", "3" give "1A3".
				final String key = ptfRow[AA_CODICE_PTF_MODELLO] +
								   ptfRow[AA_CODICE_SEGMENTO] +
								   ptfRow[AA_CODICE_RISCHIO]; 

				// Rows sharing a key add items to one allocation; only the first such row sets
				// code, segment and risk.
				AssetAllocation assetAllocation = assetAllocationMap.get(key);
				if (assetAllocation == null) {
					AssetAllocation aa = new AssetAllocation();
					aa.setTipo(PTF_MODELLO_AC);

					aa.setCodice(ptfRow[AA_CODICE_PTF_MODELLO]);
					aa.setSegmento(ptfRow[AA_CODICE_SEGMENTO]);
					aa.setRischio(ptfRow[AA_CODICE_RISCHIO]);
					
					addAssetAllocationItem(ptfRow, aa);

					// The allocation is stored even if its first item failed to parse, so an entry
					// can exist with no items.
					assetAllocationMap.put(key, aa);
				}
				else {
					addAssetAllocationItem(ptfRow, assetAllocation);
				}
			}

			} finally {
				fr.close();
			}
		} catch (FileNotFoundException e) {
			// A missing file counts as a warning and leaves the map empty; the exception itself
			// goes only to debug output.
			NullLogger.getLogger("").debug(e);
			logger.warn("Unable to load: " + file.getAbsolutePath());
		} catch (BadDelimiterException e) {
			logger.error("Error in file: " + file.getAbsolutePath(), e);
		} catch (IOException e) {
			logger.error("Error in file: " + file.getAbsolutePath(), e);
		}

		// Logs the elapsed time in milliseconds.
		logger.info("Fine caricamento PAAPortafogliModello.txt in: " + new Long(System.currentTimeMillis() - start));
	}

	/**
	 * addAssetAllocationItem
	 * 
	 * @param ptfRow
	 * @param aa
	 */
	private void addAssetAllocationItem(final String[] ptfRow, final AssetAllocation aa) {
		try {
			// The asset-class code is looked up only to get a description; an unknown code still
			// yields an item, with a null description.
			final AssetType at = (AssetType) GestoreAssetType.getInstance().getAssetTypeMap().get(ptfRow[AA_CODICE_AC]);

			String descrizione = null;
			if (at != null)
				descrizione = at.getAssetType();
			else {
				logger.warn("Errore nel caricamento dei dati per '" + Arrays.toString(ptfRow)
						+ "' causato da: asset type non trovata per determinare la descrizione");
				descrizione = null;
			}

			final AssetAllocationItem aai = new AssetAllocationItem();
			aai.setCodice(ptfRow[AA_CODICE_AC]);
			aai.setDescrizione(descrizione);
			// A non-numeric weight raises NumberFormatException, caught below, so that row adds no
			// item and loading continues.
			aai.setPeso(new Double(ptfRow[AA_PESO]));

			aa.getAssetAllocationItems().add(aai);
		} catch (NumberFormatException e) {
			logger.error("Errore nel caricamento dei dati per '" + Arrays.toString(ptfRow) + "' causato da: " + e.getMessage());
		}
	}
	
	/**
	 * createPtfTargetKey
	 * 
	 * @param codicePtfModello
	 * @param codiceModelloServizio
	 * @param codiceRischio
	 * @return
	 */
	public String createPtfTargetKey(String codicePtfModello, String codiceModelloServizio, String codiceRischio) {
		// Keys carry no separator, matching how loadPortafoglioTargetAC builds assetAllocationMap
		// keys.
		return codicePtfModello + codiceModelloServizio + 
			codiceRischio;
	}

	/*
	 * Calcola l'aderenza tra portafoglio picking e portafoglio modello.
	 * Lancia un'eccezione se uno dei due e' nullo o vuoto.
	 */
	public double getAderenza42(Richiesta42 richiesta42,
					it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPicking,
					it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPtfModello,
					int ptfModelloPerLimiteAderenza) throws RiskEngineException {

		// Both allocations must be non-null and hold at least one item; otherwise error code 5 is
		// thrown before any matrix work.
		if (assetAllocationPicking  == null || assetAllocationPtfModello == null
				|| assetAllocationPicking.getAssetAllocationItem().size() == 0 ||
				assetAllocationPtfModello.getAssetAllocationItem().size() == 0) {
			logger.debug("ptfmodello o ptfpicking vuoti");
			throw new RiskEngineException(logger, 5,
						"ptfmodello o ptfpicking vuoti");
		}
		// nessun portafoglio modello originale da passare
		return getAderenza(richiesta42, assetAllocationPicking, assetAllocationPtfModello, null,
					ptfModelloPerLimiteAderenza);
	}

	/*
	 * Calcola l'aderenza tra portafoglio picking e portafoglio modello.
	 * 
	 * Se e' passato un portafoglio modello originale, i pesi per il limite di
	 * aderenza sono quelli del portafoglio modello passato, mentre l'aderenza
	 * e' calcolata rispetto al portafoglio originale.
	 * Altrimenti il limite di aderenza e' calcolato sul portafoglio indicato
	 * da ptfModelloPerLimiteAderenza.
	 */
	public double getAderenza(ExtraInfoRichiestaI extraInfoRichiesta,
				 it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPicking,
				 it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPtfModello,
				 it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPtfModelloOrigAderenzaMigl,
				 int ptfModelloPerLimiteAderenza) throws RiskEngineException {
		
		double[] pesiPtfModello;
		// With an original portfolio, the limit uses the passed model's weights while TEV and
		// adherence compare the picking portfolio against the original, since the variable is
		// reassigned.
		if (assetAllocationPtfModelloOrigAderenzaMigl != null) {
			pesiPtfModello = assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();
			assetAllocationPtfModello = assetAllocationPtfModelloOrigAderenzaMigl;
		} else if (ptfModelloPerLimiteAderenza == PORTAFOGLIO1) {
			// versione "singola": ptf portafoglio uguale ptf di riferimento
			pesiPtfModello = assetAllocationPicking.getPesiArrayPerCalcoloAderenza();
		} else {
			pesiPtfModello = assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();
		}

		// The same matrix Σ is used for the limit, the TEV and the adherence, so weight arrays
		// must have its size.
		final double[][] varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();
		double prodottoPesiMatriceVarCovPesiTrasposto = prodottoArrayMatriceArrayTrasposto(pesiPtfModello,
							varCovMatrix);

		double limiteAderenza;
		// A nonzero configured floor replaces the computed limit outright, skipping both the table
		// and the correction flag.
		if (Double.compare(PAAEngineVariablesI.FLOOR_ADERENZA.doubleValue(), 0d) != 0) {
			limiteAderenza = PAAEngineVariablesI.FLOOR_ADERENZA.doubleValue();
		} else {

			limiteAderenza = calcolaLimiteAderenza(prodottoPesiMatriceVarCovPesiTrasposto);

			// correzione aderenza seconda fase: limite pari alla varianza del ptf di riferimento
			if ("1".equals(PPEVariablesI.CORREZIONE_ADERENZA_2_FASE.getValue()) ) {
				limiteAderenza = prodottoPesiMatriceVarCovPesiTrasposto;
			}
		}
		
		// Limit and TEV are stored on the request as side effects, before the adherence is
		// computed.
		extraInfoRichiesta.setLimiteAderenzaMatriceVarCov(limiteAderenza);
		
		extraInfoRichiesta.setTevMatriceVarCov(
				GestoreAderenza.getInstance().getTev(assetAllocationPicking,
						assetAllocationPtfModello, varCovMatrix));
		
		// No second matrix is passed, hence the explicit null.
		return GestoreAderenza.getInstance().getAderenzaCorr(assetAllocationPicking,
				assetAllocationPtfModello, varCovMatrix, (double[][]) null,
				 limiteAderenza);
	}

	/**
	 * calcolaLimiteAderenza
	 * 
	 * Questo Array di varianze corrisponde alle varianze dei modelli ottimizzati
	 * del vecchio schema di dati.
	 */
	@Deprecated
	public double calcolaLimiteAderenza(double prodottoPesiMatriceVarCovPesiTrasposto) {
		double limiteMappaturaNulla;
		// TODO adeguamento a nuovo schema dati
		final double[] VARIANZE_PTF = { 0.0000109480510000, 0.0000318393030000, 0.0001162565580000,
				0.0001803868120000, 0.0002653258230000, 0.0003761167660000 };

		// Table values ascend; a variance at or above the last returns itself. Otherwise the
		// default is the second entry and a top-down scan finds the highest i with 1.1·x >
		// table[i], returning the next entry up. For x = 0.0001, 1.1x = 0.00011 first beats
		// table[1], so the result is table[2] = 0.000116256558.
		if (prodottoPesiMatriceVarCovPesiTrasposto < VARIANZE_PTF[VARIANZE_PTF.length - 1]) { // varianza
																							// minore
																							// della
																							// massima
			limiteMappaturaNulla = VARIANZE_PTF[1];

			for (int i = VARIANZE_PTF.length - 1; i >= 0; i--) {
				if ((1 + 0.1) * prodottoPesiMatriceVarCovPesiTrasposto > VARIANZE_PTF[i]) {
					// Math.min keeps i + 1 within the array when i is the last index.
					limiteMappaturaNulla = VARIANZE_PTF[Math.min(i + 1, VARIANZE_PTF.length - 1)];
					break;
				}
			}
		} else {
			limiteMappaturaNulla = prodottoPesiMatriceVarCovPesiTrasposto;
		}

		return (limiteMappaturaNulla);
	}

	public int determinaPtfModelloPerLimiteAderenza(PtfIsr portafoglio1, PtfIsr portafoglio2) {
		// Both portfolios must be present; otherwise -1 is returned and getAderenza falls into its
		// model-weights branch.
		if (portafoglio1 != null && portafoglio2 != null) {
			if (isPtfEspressoInAssetClass(portafoglio1))
				return PORTAFOGLIO1;
			else
				return PORTAFOGLIO2;
		}
		return -1;
	}

	private boolean isPtfEspressoInAssetClass(PtfIsr portafoglio) {
		// A portfolio with no holdings passes, because the loop never runs and true is returned; a
		// single unknown code fails it.
		if (portafoglio != null) {
			for (final Object saldoObject : portafoglio.getSaldi()) {
				final SaldoSuitability saldo = (SaldoSuitability) saldoObject;
				final String codice = saldo.getCodice();
				if (GestoreAssetType.getInstance().getAssetType(codice) == null) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	@Deprecated
	public PtfIsr caricaPtfModello(Richiesta42 richiesta42) throws RiskEngineException {
		final String servizio = richiesta42.getParametriMifid().getServizio();
		final String rischio = richiesta42.getParametriMifid().getRischio();
		final double hpPrevalente = richiesta42.getParametriMifid().getHpPrevalente();
		final BucketI bucket = GestoreSuitability.getInstance().getBucketPerHPPrevalente(hpPrevalente);
		// The bucket code for the prevailing horizon must be numeric, as must service and risk
		// below, or NumberFormatException is raised.
		final int orizzonteTemporale = Integer.valueOf(bucket.getCodice());

		int areaBisogno = Integer.parseInt(servizio);
		int tolleranzaRischio = Integer.parseInt(rischio);

		// creo packMessaggioGetSoluzione
		MessaggioImpl inputM = new MessaggioImpl();
		// Input and output messages share one header and one body, so the answer written by the
		// engine and its error level are read back through outputM.
		MessaggioImpl outputM = new MessaggioImpl();

		HeaderMessaggioType pHeaderMessaggio = new HeaderMessaggioTypeImpl();
		BodyMessaggioType pBodyMessaggio = new BodyMessaggioTypeImpl();

		String pCliente = PPEVariablesI.VALORE_CLIENTE.getValue();
		String pIp = PPEVariablesI.VALORE_IP.getValue();

		pHeaderMessaggio.setCliente(pCliente);
		pHeaderMessaggio.setIp(pIp);

		// creo pRichiestaPtfModello
		RichiestaPTFModelloType pRichiestaPtfModello = new RichiestaPTFModelloTypeImpl();
		ParametriPTFModelloTypeImpl parametriPTFModello = new ParametriPTFModelloTypeImpl();

		// setto parametri vari necessari
		parametriPTFModello.setOrizzonteTemporale(orizzonteTemporale);
		parametriPTFModello.setTolleranzaRischio(tolleranzaRischio);
		parametriPTFModello.setAreaBisogno(areaBisogno);
		pRichiestaPtfModello.setParametriPTFModello(parametriPTFModello);

		// aggiungo richiestaptfModello al a richiesta
		RichiestaType pRichiesta = new RichiestaTypeImpl();
		pRichiesta.setRichiestaPTFModello(pRichiestaPtfModello);

		pBodyMessaggio.setRichiesta(pRichiesta);
		inputM.setHeaderMessaggio(pHeaderMessaggio);
		inputM.setBodyMessaggio(pBodyMessaggio);

		RispostaType pRisposta = new RispostaTypeImpl();
		// The empty answer object is attached before the call so the engine has somewhere to write
		// its solution.
		pBodyMessaggio.setRisposta(pRisposta);
		outputM.setHeaderMessaggio(pHeaderMessaggio);
		outputM.setBodyMessaggio(pBodyMessaggio);

		// chiamo engine per avere la soluzione
		GestoreChiamate.getInstance().creaRispostaPTFModello(outputM, inputM);

		BodyMessaggioType bodyMessaggio = outputM.getBodyMessaggio();

		// controllo eventuali errori
		if (outputM.getHeaderMessaggio().getErrorLevel() > 0)
			throw new RiskEngineException(logger, 4, outputM.getHeaderMessaggio().getErrorDescription());

		SoluzioniType soluzioni = bodyMessaggio.getRisposta().getRispostaPTFModello().getSoluzioni();

		// costruisco in PPE i ptfModello sulla base di quanto riportato da
		// soluzioni
		PtfIsr ptfModello = new PtfIsr();
		// Without solutions the returned portfolio is empty rather than null.
		if (soluzioni != null) {

			AssetAllocationType assetAllocation = soluzioni.getAssetAllocation();

			PortafoglioTarget ptfTarget = new PortafoglioTarget();
			ptfTarget.setCodice(assetAllocation.getCodice());

			List<Object> objectItemList = assetAllocation.getAssetAllocationItem();
			ListIterator<Object> listIterator = objectItemList.listIterator();
			while (listIterator.hasNext()) {

				Object objectItem = listIterator.next();

				Class<? extends Object> clazz = objectItem.getClass();
				clazz.cast(objectItem);

				it.eltavan.paaengine.model.impl.AssetAllocationItem assetAllocationItemPAA =
						new it.eltavan.paaengine.model.impl.AssetAllocationItem();

				// Only items whose runtime class is AssetAllocationItem or one of its supertypes
				// are read; others are skipped.
				if (clazz.isInstance(assetAllocationItemPAA)) {
					assetAllocationItemPAA = (it.eltavan.paaengine.model.impl.AssetAllocationItem) objectItem;
					SaldoSuitability saldo = new SaldoSuitability();
					String codice;
					codice = assetAllocationItemPAA.getCodice();
					saldo.setCodice(codice);
					// The model weight is stored as the holding's value, so the result holds
					// weights, not amounts.
					Double ctv = assetAllocationItemPAA.getPeso();
					saldo.setCtv(ctv);
					ptfModello.add(saldo);
				}
			}
		}
		return ptfModello;
	}

	/**
	 * calcolaLimiteAderenzaPreOttimizzazione
	 */
	public double calcolaLimiteAderenzaPreOttimizzazione(Richiesta51 richiesta51) throws RiskEngineException {
		it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPtfModello;
		final PortafoglioModelloPPE ptfModello; 

		/*
		 * Utilizzo il portafoglio originale che ha eventualmente migliorato
		 * aderenza. Se tale portafoglio e' null lo creo dal portafoglio modello
		 * e lo salvo nella richiesta.
		 */
		if (richiesta51.getAssetAllocationPAApftModelloOriginale() != null) {
			assetAllocationPtfModello = richiesta51.getAssetAllocationPAApftModelloOriginale();
		} else {
			ptfModello = richiesta51.getPtfModello();
			assetAllocationPtfModello = creaAssetAllocationPAAPerPtfModello(ptfModello);
			richiesta51.setAssetAllocationPAApftModelloOriginale(assetAllocationPtfModello);
		}
		// Returns the raw variance w'Σw, with no floor, table step or correction applied.
		final double[] pesiPtfModello = assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();
		final double[][] varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();
		return prodottoArrayMatriceArrayTrasposto(pesiPtfModello,
				varCovMatrix);
	}

	/**
	 * creaAssetAllocationPAAPerPtfModello Restituisce un'asset allocation a
	 * partire da un portafoglio modello.
	 */
	
	@Override
	public it.eltavan.paaengine.model.impl.AssetAllocation creaAssetAllocationPAAPerPtfModello(
						final PortafoglioModelloPPE ptfModello) throws RiskEngineException {
		it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPAA =
						new it.eltavan.paaengine.model.impl.AssetAllocation();

		// A null model or one without items raises error code 4 instead of returning an empty
		// allocation.
		if (ptfModello != null && ptfModello.getAssetAllocationItem().size() > 0) {

			final List<? extends PortafoglioItem> listPortafoglioItem = ptfModello.getAssetAllocationItem();
			final ListIterator<? extends PortafoglioItem> listPortafoglioItemIterator = listPortafoglioItem
								.listIterator();

			while (listPortafoglioItemIterator.hasNext()) {
				final PortafoglioItem portafoglioItem = listPortafoglioItemIterator.next();
				String codice = portafoglioItem.getCodice();
				double peso = portafoglioItem.getPeso();
				// Items are added in list order with their code and weight unchanged.
				assetAllocationPAA.add(codice, peso);
			}
		} else {
			throw new RiskEngineException(logger,
					4, "Portafoglio Modello non disponibile");
		}
		return (assetAllocationPAA);
	}

	/**
	 * prodottoArrayMatriceArrayTrasposto Restituisce il valore del prodotto arrayA
	 * * matriceA * arrayA_Trasposto
	 */
	public double prodottoArrayMatriceArrayTrasposto(double[] array, double[][] matrix) {
		// Jama builds an n×1 column vector from the array, so m'·Σ·m is 1×1; w = [0.5, 0.5] and Σ
		// = diag(0.04, 0.01) give 0.25·0.04 + 0.25·0.01 = 0.0125. Mismatched sizes make Jama throw
		// IllegalArgumentException.
		Matrix m = new Matrix(array, array.length);
		Matrix n = new Matrix(matrix);
		Matrix o = m.transpose().times(n).times(m);
		return o.getArray()[0][0];
	}

	@Override
	public List<it.eltavan.paaengine.model.impl.AssetAllocationItem> calcolaMappaturaPAA(final PtfIsr ptf,
				final double importoInvestibile) {
		
		 final List<it.eltavan.paaengine.model.impl.AssetAllocationItem> assetAllocationItems = new ArrayList<it.eltavan.paaengine.model.impl.AssetAllocationItem>();
		 
		 final GestoreTitoli gestoreTitoli = GestoreTitoli.getInstance();
		 
		 // Each holding contributes by its share ctv / importoInvestibile; holdings with neither a
		 // known asset type nor a mapping add nothing, so weights can sum below the invested
		 // share.
		 for (final Object saldoObject : ptf.getSaldi()) {
				final SaldoSuitability saldo = (SaldoSuitability) saldoObject;
				final String codiceCompleto = saldo.getCodiceCompleto();
				final String codiceA = saldo.getCodice();
				final AssetType at = GestoreAssetType.getInstance().getAssetType(codiceA);
				boolean assetTypeB = (at != null);
				// The mapping is looked up even when the holding's own code is an asset type,
				// though that path ignores it.
				it.eltavan.paaengine.model.impl.AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(
						gestoreTitoli.getCodiceMappatura(codiceCompleto), false);
				
				if (aa != null || assetTypeB) {
					// A holding whose own code is an asset type skips the mapping and adds its
					// share of the investable amount. It is appended without merging, so the same
					// code can appear more than once.
					if (assetTypeB) {
						it.eltavan.paaengine.model.impl.AssetAllocationItem aai = 
									new it.eltavan.paaengine.model.impl.AssetAllocationItem();
						String descrizione = at.getAssetType();
						String descrizioneBreve = at.getAssetType();
						// Each new item receives a fresh, empty AssetType object rather than the
						// one looked up.
						AssetType assetType = new AssetType();
						aai.setAssetType(assetType);
						aai.setCodice(codiceA);
						aai.setDescrizione(descrizione);
						aai.setDescrizioneBreve(descrizioneBreve);
						// With ctv 2500 and importoInvestibile 10000 the weight is 0.25; a zero
						// amount gives Infinity or NaN under double division.
						double peso = saldo.getCtv() / importoInvestibile;
						aai.setPeso(peso);
						assetAllocationItems.add(aai);
					} else {
						final Iterator iter = aa.getAssetAllocationItem().iterator();
						while (iter.hasNext()) {
							final it.eltavan.paaengine.model.impl.AssetAllocationItem aaiPAA = 
										(it.eltavan.paaengine.model.impl.AssetAllocationItem) iter.next();
							final it.eltavan.paaengine.model.impl.AssetAllocationItem aai= 
										new it.eltavan.paaengine.model.impl.AssetAllocationItem();
							String codice = aaiPAA.getCodice();
							String descrizione = aaiPAA.getDescrizione();
							String descrizioneBreve = aaiPAA.getDescrizioneBreve();
							final AssetType assetType = new AssetType();
							aai.setAssetType(assetType);
							aai.setCodice(codice);
							aai.setDescrizione(descrizione);
							aai.setDescrizioneBreve(descrizioneBreve);
							
							// A mapped component of weight 0.6 in that same holding becomes 0.6 ×
							// 0.25 = 0.15.
							double peso = aaiPAA.getPeso() * (saldo.getCtv() / importoInvestibile);
							aai.setPeso(peso);
							// The weight is added to every listed item with the same code; only
							// when none matches is the new item appended.
							if (!aggiornaAssetAllocationItemsPAA(aaiPAA, peso, assetAllocationItems)) {
								assetAllocationItems.add(aai);
							}
						}
					}
				}
		 }
		 return assetAllocationItems;
	}
	
	public boolean aggiornaAssetAllocationItemsPAA(final it.eltavan.paaengine.model.impl.AssetAllocationItem aaiPAA,
					final double pesoAggiunto,
					final List<it.eltavan.paaengine.model.impl.AssetAllocationItem> assetAllocationItems) {
		boolean valoreAggiornato = false;
		// A null item or an empty list returns false, so the caller appends; the first mapped item
		// always takes that path.
		if (aaiPAA != null && assetAllocationItems != null && !assetAllocationItems.isEmpty()) {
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
	 * creaAssetAllocationPAAPerPtf
	 */
	@Override
	public it.eltavan.paaengine.model.impl.AssetAllocation creaAssetAllocationPAAPerPtf(final PtfIsr ptf) {
		it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPAA =
					new it.eltavan.paaengine.model.impl.AssetAllocation();
		
		// A null portfolio or one without holdings yields a new empty allocation, not null.
		if (ptf != null && ptf.getSaldi() != null && ptf.getSaldi().size() > 0) {
			final Collection<StrumentoType> collectionStrumenti = new ArrayList<StrumentoType>();
			for (final Object saldoObject : ptf.getSaldi()) {
				final SaldoSuitability saldo = (SaldoSuitability) saldoObject;
				final StrumentoType strumento = new StrumentoTypeImpl();
				
				
				// Each holding becomes an instrument with its value as capital, its quantity as a
				// BigDecimal and its mapping code in the ISIN key field.
				double pCapitale = saldo.getCtv();
				strumento.setCapitale(pCapitale);
				
				double pValore = saldo.getQuantita();
				final BigDecimal pValoreDecimal = BigDecimal.valueOf(pValore);
				strumento.setValore(pValoreDecimal);
				
				final ProdottiKeyType pChiave = new ProdottiKeyTypeImpl();
				final String codicePerMappatura = saldo.getCodiceMappatura();
				pChiave.setCodiceIsin(codicePerMappatura);
				strumento.setChiave(pChiave);
				
				collectionStrumenti.add(strumento);
			}
			List<StrumentoType> listaStrumenti = new ArrayList<StrumentoType>();
			listaStrumenti.addAll(collectionStrumenti);
			// The mapping engine builds the allocation from all instruments together.
			assetAllocationPAA = GestoreMappatura.getInstance().creaAssetAllocation(listaStrumenti);
		}
		return assetAllocationPAA;
	}
}
