package it.eltavan.paaengine.logic;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;
import it.eltavan.paaengine.messaggio.AssetAllocationType;
import it.eltavan.paaengine.messaggio.impl.ParametriPTFModelloTypeImpl;
import it.eltavan.paaengine.model.impl.AssetAllocation;
import it.eltavan.paaengine.model.impl.AssetAllocationOttimaleKey;

import java.util.HashMap;
import java.util.Map;

/**
 * Optimal (model) allocations by key. importPath + assetAllocationOttimaleFile (header
 * AREA_BISOGNO;ORIZZONTE;TOLLERANZA;SGR;PIANO;CODICE_PTF) names the model portfolio of each key;
 * the portfolios' items are the rows of importPath + ptfModelloFile (code in column 0, asset type
 * in column 3, weight in column 4), row 0 skipped as a header as most client loaders do.
 */
public class GestoreAssetAllocationOttimale {

	private static volatile GestoreAssetAllocationOttimale instance;

	private final Map<AssetAllocationOttimaleKey, AssetAllocation> assetAllocationOttimaleMap = new HashMap<AssetAllocationOttimaleKey, AssetAllocation>();

	protected GestoreAssetAllocationOttimale() {
		Map<String, AssetAllocation> portafogli = new HashMap<String, AssetAllocation>();
		String[][] righe = Util.leggiFile(PAAEngineVariablesI.ptfModelloFile.getValue());
		for (int i = 1; righe != null && i < righe.length; i++) {
			String[] row = righe[i];
			AssetAllocation aa = portafogli.get(row[0].trim());
			if (aa == null) {
				aa = new AssetAllocation();
				aa.setCodice(row[0].trim());
				portafogli.put(aa.getCodice(), aa);
			}
			aa.add(row[3].trim(), Double.parseDouble(row[4].trim()));
		}
		righe = Util.leggiFile(PAAEngineVariablesI.assetAllocationOttimaleFile.getValue());
		for (int i = 1; righe != null && i < righe.length; i++) {
			String[] row = righe[i];
			AssetAllocation aa = portafogli.get(row[5].trim());
			if (aa != null) {
				assetAllocationOttimaleMap.put(new AssetAllocationOttimaleKey(intero(row[0]), intero(row[1]), intero(row[2]),
						intero(row[3]), intero(row[4])), aa);
			}
		}
	}

	private static int intero(String valore) {
		return valore.trim().length() == 0 ? 0 : Integer.parseInt(valore.trim());
	}

	public static GestoreAssetAllocationOttimale getInstance() {
		if (instance == null) {
			synchronized (GestoreAssetAllocationOttimale.class) {
				if (instance == null) {
					instance = new GestoreAssetAllocationOttimale();
				}
			}
		}
		return instance;
	}

	public AssetAllocationOttimaleKey createChiaveAssetAllocation(ParametriPTFModelloTypeImpl parametri) {
		return new AssetAllocationOttimaleKey(parametri.getAreaBisogno(), parametri.getOrizzonteTemporale(),
				parametri.getTolleranzaRischio(), parametri.getSgr(), parametri.getPiano());
	}

	/** @return the model allocation of the key, null if absent */
	public AssetAllocationType getAssetAllocationOttimale(AssetAllocationOttimaleKey chiave) {
		return assetAllocationOttimaleMap.get(chiave);
	}
}
