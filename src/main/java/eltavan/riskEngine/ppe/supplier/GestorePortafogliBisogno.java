/*
 * Loads need-based model portfolios from a semicolon-separated file into a static map keyed by
 * portfolio code + service model + portfolio type, and serves them to request validation. The
 * constructor fills the map and the set of service models seen. determinaPortafogliModelloBisogni
 * and determinaPtfTargetBisogni build keys and look them up through getPtfBisogni.
 * determinaPtfTargetBisogni also checks that the target's weights sum to 1, falling back to a
 * single-item default for Cliente6. calcolaMappaturaBisogni turns a portfolio's balances into
 * per-need weights, and checkSogliePerBisogni grades such weights against reference thresholds.
 */
package eltavan.riskEngine.ppe.supplier;

import com.Ostermiller.util.BadDelimiterException;
import com.Ostermiller.util.CSVParser;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;
import it.eltavan.paaengine.logic.Util;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.model.impl.ParametriProdottoKey;
import it.eltavan.ppe.gestori.factory.GestoreProdottiPPEFactoryRetrocompatibile;
import it.eltavan.ppe.gestori.model.GestorePortafogliBisognoAbstract;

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
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.AssetAllocation;
import eltavan.riskEngine.ppe.model.AssetAllocationItem;
import eltavan.riskEngine.ppe.model.ExtraInfoRichiesta2I;
import eltavan.riskEngine.ppe.model.PortafoglioTarget;
import eltavan.riskEngine.ppe.model.Richiesta41;
import eltavan.riskEngine.ppe.model.Richiesta43;
import eltavan.riskEngine.ppe.model.Richiesta44;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.Richiesta55;
import eltavan.riskEngine.suitabilityEngine.model.ParametriMifid;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.utility.RiskEngineException;

/**
 * <p>
 * Questa classe rientra nelle funzionalità del PPE.
 * </p>
 * <p>
 * Gestisce la lettura da file del file PAAPortafogliBisogno.txt.
 * </p>
 * 
 * 
 */
public class GestorePortafogliBisogno extends GestorePortafogliBisognoAbstract {

	private static final Logger logger= Logger.getLogger(GestorePortafogliBisogno.class);

	/**
	 * Static, so every construction replaces the map read by all instances; entries are keyed by
	 * columns 0, 1 and 2 of a file row joined without separator, e.g. "A1" + "S" + "2" gives
	 * "A1S2".
	 */
	private static Map<String, AssetAllocation> map;

	/**
	 * Distinct values of column 1 of the file; determinaPortafogliModelloBisogni tries one lookup
	 * per value.
	 */
	private Set<String> modelliServizioSet;

	/**
	 * Used as the single item code of the default allocation built by detPtfPerBisogniDef.
	 */
	static final String PTF_MODELLO_AC = "1";
	static final String PTF_MODELLO_BISOGNI = "2";

	/**
	 * The file is read here, so construction performs I/O; a missing or unreadable file leaves the
	 * map and service set empty and does not throw.
	 */
	public GestorePortafogliBisogno() {
		map = new HashMap<String, AssetAllocation>();
		modelliServizioSet = new HashSet<String>(); // modelli servizio letti
													// dal file
		loadPortafogliBisogno();
	}

	/**
	 * Validazione preliminare input sulla RC41 (solo Cliente6).
	 * 
	 * Individua i portafogli modello in Bisogni associati al codice indicato,
	 * uno per ogni modello servizio.<br/>
	 * Viene lanciata un'eccezione se il tipo portafoglio non e' di Bisogni o
	 * se non viene individuato alcun portafoglio.
	 */
	public void determinaPortafogliModelloBisogni(
			final Richiesta41 richiesta41) throws RiskEngineException {
		// validazione preliminare input

		if (Util.isCliente6() == true){
			// tipo ptf
			String tipoPtfModello = richiesta41.getTipologiaPtfModello();

			// A null type is accepted; only a non-null value other than "2", compared ignoring
			// case, fails.
			if (tipoPtfModello != null
					&& !tipoPtfModello.equalsIgnoreCase(PTF_MODELLO_BISOGNI)) {
				throw new RiskEngineException(logger, 1,
						"Controllo preliminare fallito: il valore di tipo portafoglio non e' corretto");
			}

			PortafoglioTarget ptfTargetBisogni = new PortafoglioTarget();

			// cod ptf
			String codicePtfModello = richiesta41.getCodicePtfModello();

			// One key is tried for each service model read from the file, e.g. code "A1" with
			// models "S" and "T" tries "A1S2" and "A1T2", so the request can receive one target
			// per model.
			Iterator iterator = modelliServizioSet.iterator();

			while (iterator.hasNext()) {
				String modelloServizio = (String) iterator.next();
				String key = codicePtfModello + modelloServizio
						+ PTF_MODELLO_BISOGNI;
				ptfTargetBisogni = this.getPtfBisogni(key);
				if (ptfTargetBisogni != null) {
					richiesta41.getListaPtfTargetBisogni().add(ptfTargetBisogni); 
				}
			}

			// The check is on the whole request list, so entries already present before this call
			// also prevent the exception.
			if (richiesta41.getListaPtfTargetBisogni().size() == 0) {
				throw new RiskEngineException(logger, 1,
						"Controllo preliminare fallito: non e' possibile individuare un portafoglio modello"
								+ " valido per il codice ed il tipo indicati");
			}
		}
	}

	@Override
	public Set<String> determinaBisogniDaNonConsiderare() {
		Set<String> bisogniDaNonConsiderareSet = new HashSet<String>();
		String bisogniDaNonConsiderareStr = PPEVariablesI.BISOGNI_DA_NON_CONSIDERARE
				.getValue();
		// Null or blank configuration yields an empty set; otherwise values are split on commas
		// without trimming, so "X, Y" gives "X" and " Y".
		if (bisogniDaNonConsiderareStr != null
				&& bisogniDaNonConsiderareStr.trim().length() != 0) {
			String[] bisogniDaNonConsiderare = bisogniDaNonConsiderareStr
					.split(",");
			for (int i = 0; i < bisogniDaNonConsiderare.length; i++) {
				bisogniDaNonConsiderareSet.add(bisogniDaNonConsiderare[i]);
			}
		}
		return bisogniDaNonConsiderareSet;
	}

	/**
	 * Returns null for clients other than Cliente6, Cliente9 and ClienteDemo52; for them the
	 * target and MiFID parameters come from whichever of Richiesta51, 54, 55, 43 or 44 the
	 * argument is.
	 */
	@Override
	public PortafoglioTarget determinaPtfTargetBisogni(
			final ExtraInfoRichiesta2I extraInfoRichiesta2I)
			throws RiskEngineException {

		// la procedura della validazione preliminare vale solo per Cliente6,
		// Cliente9 e ClienteDemo52.
		if (  Util.isCliente6() || Util.isCliente9() || Util.isClienteDemo52() )
		{
			PortafoglioTarget ptfPerBisogni = null;
			ParametriMifid paramMifid = null;

			if (extraInfoRichiesta2I instanceof Richiesta51) {
				ptfPerBisogni = ((Richiesta51) extraInfoRichiesta2I)
						.getPtfTargetBisogni();
				paramMifid = ((Richiesta51) extraInfoRichiesta2I)
						.getParametriMifid();
			} else if (extraInfoRichiesta2I instanceof Richiesta54) {
				ptfPerBisogni = ((Richiesta54) extraInfoRichiesta2I)
						.getPtfTargetBisogni();
				paramMifid = ((Richiesta54) extraInfoRichiesta2I)
						.getParametriMifid();
			} else if (extraInfoRichiesta2I instanceof Richiesta55) {
				ptfPerBisogni = ((Richiesta55) extraInfoRichiesta2I)
						.getPtfTargetBisogni();
				paramMifid = ((Richiesta55) extraInfoRichiesta2I)
						.getParametriMifid();
			} else if (extraInfoRichiesta2I instanceof Richiesta43) {
				ptfPerBisogni = ((Richiesta43) extraInfoRichiesta2I)
						.getPtfTargetBisogni();
				paramMifid = ((Richiesta43) extraInfoRichiesta2I)
						.getParametriMifid();
			} else if (extraInfoRichiesta2I instanceof Richiesta44) {
				ptfPerBisogni = ((Richiesta44) extraInfoRichiesta2I)
						.getPtfTargetBisogni();
				paramMifid = ((Richiesta44) extraInfoRichiesta2I)
						.getParametriMifid();
			}

			// paramMifid stays null when the argument is none of the five handled request types.
			String servizio = paramMifid.getServizio();

			// A target supplied with an empty item list acts only as a reference: it is replaced
			// by the stored portfolio under code + service + type, or by null when no entry
			// matches.
			if (ptfPerBisogni != null
					&& ptfPerBisogni.getAssetAllocationItems() != null
					&& ptfPerBisogni.getAssetAllocationItems().size() == 0) {
				String key = ptfPerBisogni.getCodice() + servizio
						+ ptfPerBisogni.getTipo();
				ptfPerBisogni = this.getPtfBisogni(key);
			}

			// nessuna validazione per la RC55: può non avere il ptf di
			// bisogni
			if (!(extraInfoRichiesta2I instanceof Richiesta55)
					&&
					// neanche Private e Corporate possono avere il ptf di
					// bisogni
					!servizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_PRIVATE
							.getValue())
					&& !servizio
							.equalsIgnoreCase(PPEVariablesI.VALORE_MS_CORPORATE
									.getValue())) {
				// Reads as a null target, or a non-null item list that is empty, because && binds
				// tighter than ||.
				if (ptfPerBisogni == null
						|| ptfPerBisogni.getAssetAllocationItems() != null
						&& ptfPerBisogni.getAssetAllocationItems().size() == 0) {
					if (Util.isCliente6()) {
							return detPtfPerBisogniDef();
					} else {
						throw new RiskEngineException(logger, 1,
								"Controllo preliminare fallito: non e' possibile associare un portafoglio modello in Bisogni");
					}
				} else {
					// The absolute sum must lie strictly between 0.99999 and 1.00001; e.g. weights
					// 0.6 and 0.39 sum to 0.99 and are rejected, while 0.6 and 0.4 pass.
					double sommaPesiAbs = Math.abs(getSommaPesi(ptfPerBisogni
							.getAssetAllocationItems()));
					if (sommaPesiAbs <= 0.99999D || sommaPesiAbs >= 1.00001D) {
						// Cliente6 gets the default allocation instead of an error, both here and
						// for a missing target.
						if (Util.isCliente6()) {
								return detPtfPerBisogniDef();
						} else {
							throw new RiskEngineException(logger, 1,
									"Controllo preliminare fallito: il portafoglio modello in"
											+ " Bisogni non e' corretto");
						}
					}
				}

			}
			return ptfPerBisogni;
		} else {
			return null;
		}
	}

	/**
	 * Builds a new target with one item, code "1" and weight 1.0, so it satisfies the weight-sum
	 * rule.
	 */
	private PortafoglioTarget detPtfPerBisogniDef() {
		// mettiamo un asset allocation default
		PortafoglioTarget ptfPerBisogniDef = new PortafoglioTarget();
		AssetAllocationItem aai = new AssetAllocationItem();
		aai.setCodice(PTF_MODELLO_AC);
		aai.setPeso(new Double(1));
		ptfPerBisogniDef.getAssetAllocationItems().add(aai);
		return ptfPerBisogniDef;
	}

	private double getSommaPesi(final List<AssetAllocationItem> aai) {
		double sommaPesi = 0.0;
		Iterator iterator = aai.iterator();
		while (iterator.hasNext()) {
			AssetAllocationItem assetAllocationItem = (AssetAllocationItem) iterator
					.next();
			sommaPesi += assetAllocationItem.getPeso();
		}
		return sommaPesi;
	}

	/**
	 * Returns null when the key is absent; otherwise a new target carrying the stored entry's
	 * items, code and type. The key must be built as during loading: code + service model + type,
	 * with no separator.
	 */
	public PortafoglioTarget getPtfBisogni(final String key) {
		AssetAllocation aa = map.get(key);
		if (aa != null) {
			PortafoglioTarget portafoglioTarget = new PortafoglioTarget();
			portafoglioTarget.setAssetAllocationItems(aa
					.getAssetAllocationItems());
			portafoglioTarget.setCodice(aa.getCodice());
			portafoglioTarget.setTipo(aa.getTipo());
			return portafoglioTarget;
		}

		return null;
	}

	/**
	 * Import directory value and file name value are concatenated with no separator inserted
	 * between them.
	 */
	private void loadPortafogliBisogno() {
		File file = new File(PAAEngineVariablesI.importPath.getValue()
				+ PPEVariablesI.portafogliBisognoFile.getValue());
		logger.info("Inizio caricamento PAAPortafogliBisogno.txt: " + file.getAbsolutePath());

		long start = System.currentTimeMillis();
		FileReader fr = null;
		try {
			fr = new FileReader(file);
			CSVParser parser = new CSVParser(fr, ';');

			String[][] ppMatrix = parser.getAllValues();
			if (ppMatrix == null) {
				return;
			}
			// Row 0 is the header; each later row is read as 0 code, 1 service model, 2 type, 3
			// item code, 4 weight.
			for (int i = 1; i < ppMatrix.length; i++)// salto la prima riga,
			// ossia quella con
			// l'elenco dei campi;
			{
				String[] row = ppMatrix[i];

				modelliServizioSet.add(row[1]);

				String key;
				key = row[0] + row[1] + row[2];

				// Rows sharing the first three columns build one allocation whose items are
				// appended in file order.
				if (map.get(key) == null) {
					AssetAllocation aa = new AssetAllocation();
					aa.setCodice(row[0]);
					aa.setSegmento(row[1]);
					aa.setTipo(row[2]);

					addAssetAllocationItem(row, aa);

					map.put(key, aa);
				} else {
					AssetAllocation aa = map.get(key);
					addAssetAllocationItem(row, aa);
				}
			}
			fr.close();
		} catch (FileNotFoundException e) {
			logger.warn("Unable to load: " + file
					.getAbsolutePath());
		} catch (BadDelimiterException e) {
			logger.error("erro in file: " + file.getAbsolutePath(), e);
		} catch (IOException e) {
			logger.error("erro in file: " + file.getAbsolutePath(), e);
		} finally {
			if (fr != null) {
				try {
					fr.close();
				} catch (IOException e) {
					logger.error("erro in file: " + file.getAbsolutePath(), e);
				}
			}
		}
		logger.info("Fine caricamento PAAPortafogliBisogno.txt in: "
				+ new Long(System.currentTimeMillis() - start));
	}

	/**
	 * A weight that is not a number is logged and its item skipped, but an allocation already
	 * created for the row's key stays in the map.
	 */
	private void addAssetAllocationItem(final String[] row,
			final AssetAllocation aa) {
		try {
			AssetAllocationItem aai = new AssetAllocationItem();
			aai.setCodice(row[3]);
			aai.setPeso(Double.valueOf(row[4]));

			aa.getAssetAllocationItems().add(aai);
		} catch (NumberFormatException e) {
			logger.error("Errore nel caricamento dei dati per '" + Arrays.toString(row) + "' causato da: " + e.getMessage());
		}
	}

	/**
	 * Calcola l'asset allocation per bisogni del portafoglio.
	 * 
	 * <p>
	 * Per ogni saldo con un codice bisogno associato il peso e' dato da
	 * ctv / importoInvestibile; i pesi vengono aggregati per bisogno.
	 * </p>
	 * 
	 */
	@Override
	public AssetAllocation calcolaMappaturaBisogni(PtfIsr ptf, double importoInvestibile) {

		// per ogni saldo ptf guarda il bisogno corrispondente usando la
		// mappatura dei prodotti sui bisogni.
		List<AssetAllocationItem> assetAllocationItems = new ArrayList<AssetAllocationItem>();
		// Product parameters are looked up through the factory's product manager; balances with no
		// parameters or with a null or empty need code are left out, so weights may sum to less
		// than 1.
		for (Object saldoObject : ptf.getSaldi()) {
			SaldoSuitability saldo = (SaldoSuitability) saldoObject;
			AssetAllocationItem aai;
			ParametriProdottoKey ppk = GestoreProdottiPPEFactoryRetrocompatibile
					.getInstance().getGestoreProdottiPPEImpl()
					.createParametriProdottoKey(saldo);
			ParametriProdotto pp = GestoreProdottiPPEFactoryRetrocompatibile
					.getInstance().getGestoreProdottiPPEImpl()
					.getParametriProdotto(ppk);
			if (pp != null) {
				String codiceBisognoTitolo = pp.getCodiceBisogno();
				if (codiceBisognoTitolo != null
						&& !codiceBisognoTitolo.equalsIgnoreCase("")) {

					aai = new AssetAllocationItem();
					// Weight is the balance value over the investable amount, e.g. ctv 2500 on
					// 10000 gives 0.25.
					double peso = saldo.getCtv() / importoInvestibile;
					aai.setCodice(codiceBisognoTitolo);
					aai.setPeso(peso);
					aai.setDescrizione(codiceBisognoTitolo);
					aai.setDescrizioneBreve(codiceBisognoTitolo);
					// The item is appended as a new entry only when the inherited
					// aggiornaAssetAllocationItemsPAA returns false.
					if (!aggiornaAssetAllocationItemsPAA(aai, peso, assetAllocationItems)) {
						assetAllocationItems.add(aai);
					}
				}
			}
		}

		AssetAllocation assetAllocation = new AssetAllocation();
		assetAllocation.getAssetAllocationItems().addAll(assetAllocationItems);

		return assetAllocation;
	}

	/**
	 * @return 2 (violazioni) <br/> 1 (migliorie) <br/> 0 (ok)
	 */
	@Override
	public int checkSogliePerBisogni(final Richiesta43 richiesta43,
			final List<AssetAllocationItem> aaToCheck,
			final List<AssetAllocationItem> aaRiferimento,
			final List<AssetAllocationItem> aaRifConTolleranza,
			final double tolleranza, final Boolean migliorativaApplicabile) {

		// Starts at 0, becomes 1 on a counted improvement, and the loop returns 2 at the first
		// counted violation, so 2 outranks 1.
		int esito = 0;

		// SUPPOSIZIONE: per ogni BISOGNO nel PTF A.R e A.C ci sono i pesi
		// corrispondenti
		for (AssetAllocationItem itemToCheck : aaToCheck) {

			// individuiamo la soglia dell' AC (o A.R.)
			double sogliaRifConTolleranza = 0.0;
			// A need code missing from a reference list leaves its threshold at 0.0, so any
			// positive weight exceeds it.
			for (AssetAllocationItem itemTarget : aaRifConTolleranza) {
				if (itemTarget.getCodice().equalsIgnoreCase(
						itemToCheck.getCodice())) {
					sogliaRifConTolleranza = itemTarget.getPeso();
					break;
				}
			}

			// individuiamo la soglia dell' AA.BISOGNI
			double sogliaRif = 0.0;
			// Example with tolleranza 0.05, tolerance threshold 0.30 and reference 0.40: weight
			// 0.33 is within 0.35 and fine; 0.38 is an improvement only when
			// migliorativaApplicabile is true; 0.45 is a violation.
			for (AssetAllocationItem itemRiferimento : aaRiferimento) {
				if (itemRiferimento.getCodice().equalsIgnoreCase(
						itemToCheck.getCodice())) {
					sogliaRif = itemRiferimento.getPeso();
					break;
				}
			}
			// applichiamo la regola dell'incremento delle soglie di Bisogni.
			if (itemToCheck.getPeso() <= sogliaRifConTolleranza + tolleranza) {
				// okay
			} else if (migliorativaApplicabile
					&& itemToCheck.getPeso() <= sogliaRif) {
				// okay ma è una miglioria
				Set<String> bisogniDaNonConsiderareSet = richiesta43
						.getBisogniDaNonConsiderareSet();
				// A null exclusion set, or one containing this need, ignores the improvement;
				// otherwise the result becomes 1 and later items are still checked.
				if (bisogniDaNonConsiderareSet == null
						|| bisogniDaNonConsiderareSet.contains(itemToCheck
								.getCodice())) {
					// SE NON E' STATA FATTA LA VALIDAZIONE DELLE FORZANTI NON
					// CONSIDERO LE MIGLIORIE
					// SU QUESTO BISOGNO.
				} else {
					// BISOGNO NON FORZATO NELLA MIGLIORIA
					esito = 1; // 1 migliorie
				}

			} else {
				// violazione
				Set<String> bisogniDaNonConsiderareSet = richiesta43
						.getBisogniDaNonConsiderareSet();
				// An excluded need is skipped; any other need ends the check at once with 2,
				// leaving later items unchecked.
				if (bisogniDaNonConsiderareSet == null
						|| bisogniDaNonConsiderareSet.contains(itemToCheck
								.getCodice())) {
					// SE NON E' STATA FATTA LA VALIDAZIONE DELLE FORZANTI NON
					// CONSIDERO LE VIOLAZIONI
					// SU QUESTO BISOGNO.
				} else {
					// BISOGNO NON FORZATO NELLA VIOLAZIONE: la validazione
					// puo' terminare
					return 2; // violazione
				}
			}
		}
		return esito;
	}
}
