package it.eltavan.paaengine.logic;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;
import it.eltavan.paaengine.messaggio.ProdottiKeyType;
import it.eltavan.paaengine.messaggio.StrumentoType;
import it.eltavan.paaengine.model.impl.AssetAllocation;
import it.eltavan.paaengine.model.impl.AssetAllocationItem;
import it.eltavan.paaengine.model.impl.ParametriProdottoKey;
import it.eltavan.paaengine.model.impl.Titolo;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import Jama.Matrix;

/**
 * Mapping of the titles onto the asset types, loaded from importPath + mappaturaFile (header
 * CODICE_MAPPATURA;ASSET_TYPE;PESO: the share of the title in each asset type). The mapping
 * code of a product sits in the key fields named by the MAPPATURA configuration.
 */
public class GestoreMappatura {

	private static final Logger LOGGER = Logger.getLogger(GestoreMappatura.class);

	private static volatile GestoreMappatura instance;

	private final Map<String, AssetAllocation> mappatura = new HashMap<String, AssetAllocation>();

	private GestoreMappatura() {
		String[][] righe = Util.leggiFile(PAAEngineVariablesI.mappaturaFile.getValue());
		for (int i = 1; righe != null && i < righe.length; i++) {
			String[] row = righe[i];
			String codice = row[0].trim();
			AssetAllocation aa = mappatura.get(codice);
			if (aa == null) {
				aa = new AssetAllocation();
				aa.setCodice(codice);
				mappatura.put(codice, aa);
			}
			aa.add(row[1].trim(), Double.parseDouble(row[2].trim()));
		}
	}

	public static GestoreMappatura getInstance() {
		if (instance == null) {
			synchronized (GestoreMappatura.class) {
				if (instance == null) {
					instance = new GestoreMappatura();
				}
			}
		}
		return instance;
	}

	/**
	 * @param codiceMappatura mapping code of the title
	 * @param copia true for a copy the caller may change, false for the shared mapping
	 * @return the title's allocation over the asset types, null if the code is not mapped
	 */
	public AssetAllocation getAATitolo(String codiceMappatura, boolean copia) {
		AssetAllocation aa = mappatura.get(codiceMappatura);
		if (aa == null || !copia) {
			return aa;
		}
		AssetAllocation copiaAA = new AssetAllocation();
		copiaAA.setCodice(aa.getCodice());
		for (Object o : aa.getAssetAllocationItem()) {
			AssetAllocationItem item = (AssetAllocationItem) o;
			AssetAllocationItem nuovo = new AssetAllocationItem();
			nuovo.setCodice(item.getCodice());
			nuovo.setDescrizione(item.getDescrizione());
			nuovo.setDescrizioneBreve(item.getDescrizioneBreve());
			nuovo.setPeso(item.getPeso());
			nuovo.setAssetType(item.getAssetType());
			copiaAA.getAssetAllocationItem().add(nuovo);
		}
		return copiaAA;
	}

	/** @return the shared mapping of the title, null if not mapped */
	public AssetAllocation getAATitolo(String codiceMappatura) {
		return getAATitolo(codiceMappatura, false);
	}

	/** @return the mapped title, null if not mapped */
	public Titolo getTitolo(String codiceMappatura) {
		AssetAllocation aa = mappatura.get(codiceMappatura);
		return aa != null ? new Titolo(aa) : null;
	}

	/**
	 * Allocation of a portfolio: each instrument (mapping code in its key, countervalue in
	 * capitale) adds capitale x its mapping weight to each asset type; the sums are divided by
	 * the capital of the mapped instruments. Unmapped instruments are left out.
	 */
	public AssetAllocation creaAssetAllocation(List<StrumentoType> strumenti) {
		Map<String, Double> pesi = new LinkedHashMap<String, Double>();
		double totale = 0d;
		for (StrumentoType strumento : strumenti) {
			String codice = getCodiceMappatura(strumento.getChiave());
			AssetAllocation aa = mappatura.get(codice);
			if (aa == null) {
				LOGGER.warn("Strumento senza mappatura: " + codice);
				continue;
			}
			totale += strumento.getCapitale();
			for (Object o : aa.getAssetAllocationItem()) {
				AssetAllocationItem item = (AssetAllocationItem) o;
				Double peso = pesi.get(item.getCodice());
				pesi.put(item.getCodice(), (peso != null ? peso : 0d) + strumento.getCapitale() * item.getPeso());
			}
		}
		AssetAllocation risultato = new AssetAllocation();
		if (totale != 0d) {
			for (Map.Entry<String, Double> e : pesi.entrySet()) {
				risultato.add(e.getKey(), e.getValue() / totale);
			}
		}
		return risultato;
	}

	/**
	 * @return the mapping code of a product: its first non-empty key field among those the
	 *         MAPPATURA configuration names (the ISIN when nothing is configured)
	 */
	public String creaChiavePerMappatura(ParametriProdottoKey ppk) {
		return getCodiceMappatura(ppk.getCodiceInterno(), ppk.getCodiceAdeguatezza(), ppk.getCodiceIsin(), ppk.getCodiceMaf(), ppk.getCodiceSottoprodotto());
	}

	private String getCodiceMappatura(ProdottiKeyType chiave) {
		if (chiave == null) {
			return null;
		}
		return getCodiceMappatura(chiave.getCodiceInterno(), chiave.getCodiceAdeguatezza(), chiave.getCodiceIsin(), chiave.getCodiceMaf(), chiave.getCodiceSottoprodotto());
	}

	private String getCodiceMappatura(String interno, String adeguatezza, String isin, String maf, String sottoprodotto) {
		Map<String, String> campi = GestoreConfigurazioni.getInstance().getParametriProdottoKeysMappatura();
		if (campi == null || campi.isEmpty()) {
			return isin;
		}
		for (String campo : campi.values()) {
			String valore = null;
			if ("CODICE_INTERNO".equalsIgnoreCase(campo)) {
				valore = interno;
			} else if ("CODICE_ADEGUATEZZA".equalsIgnoreCase(campo)) {
				valore = adeguatezza;
			} else if ("CODICE_ISIN".equalsIgnoreCase(campo)) {
				valore = isin;
			} else if ("CODICE_MAF".equalsIgnoreCase(campo)) {
				valore = maf;
			} else if ("CODICE_SOTTOPRODOTTO".equalsIgnoreCase(campo)) {
				valore = sottoprodotto;
			}
			if (valore != null && valore.length() > 0) {
				return valore;
			}
		}
		return null;
	}

	/**
	 * Adherence of two allocations from their neutral sensitivities (exposures to the real asset
	 * types, no risk weighting, no limit): 1 - half the sum of the absolute exposure differences,
	 * i.e. the share the two allocations have in common. A null sensitivity is taken from its
	 * allocation.
	 */
	public double creaAderenza(AssetAllocation a, AssetAllocation b, double[][] sensitivityA, double[][] sensitivityB) {
		Matrix sA = new Matrix(sensitivityA != null ? sensitivityA : a.getMatriceSensitivityNeutra());
		Matrix sB = new Matrix(sensitivityB != null ? sensitivityB : b.getMatriceSensitivityNeutra());
		return Math.max(0d, 1d - sA.minus(sB).norm1() / 2d);
	}
}
