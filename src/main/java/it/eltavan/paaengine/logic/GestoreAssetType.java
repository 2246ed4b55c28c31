package it.eltavan.paaengine.logic;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;
import it.eltavan.paaengine.model.impl.AssetType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Registry of the asset types, loaded from importPath + assetTypeMapFile (header
 * CODICE;DESCRIZIONE;ASSET_CLASS;RISK_ENGINE_CODE;REALE). Real types (REALE 1) in file order fix
 * the order of weight vectors and of the covariance matrix; the others are "altro" types.
 */
public class GestoreAssetType {

	private static volatile GestoreAssetType instance;

	private final Map<String, AssetType> assetTypeMap = new LinkedHashMap<String, AssetType>();
	private final List<String> assetTypeRealiCodeList = new ArrayList<String>();
	private final List<AssetType> assetTypeAltroList = new ArrayList<AssetType>();

	private GestoreAssetType() {
		String[][] righe = Util.leggiFile(PAAEngineVariablesI.assetTypeMapFile.getValue());
		for (int i = 1; righe != null && i < righe.length; i++) {
			String[] row = righe[i];
			AssetType at = new AssetType();
			at.setCodice(row[0].trim());
			at.setAssetType(row[1]);
			at.setAssetClass(row[2]);
			at.setRiskEngineCode(row[3].trim().length() > 0 ? row[3].trim() : null);
			at.setReale("1".equals(row[4].trim()));
			assetTypeMap.put(at.getCodice(), at);
			if (at.isReale()) {
				assetTypeRealiCodeList.add(at.getCodice());
			} else {
				assetTypeAltroList.add(at);
			}
		}
	}

	public static GestoreAssetType getInstance() {
		if (instance == null) {
			synchronized (GestoreAssetType.class) {
				if (instance == null) {
					instance = new GestoreAssetType();
				}
			}
		}
		return instance;
	}

	/** @return the asset type of the code, null if unknown */
	public AssetType getAssetType(String codice) {
		return assetTypeMap.get(codice);
	}

	/** @return code -> AssetType, in file order */
	public Map getAssetTypeMap() {
		return assetTypeMap;
	}

	/** @return the codes of the real asset types, in the order of the weight vectors */
	public List getAssetTypeRealiCodeList() {
		return assetTypeRealiCodeList;
	}

	/** @return the asset type of the code when it is an "altro" type, else null */
	public AssetType getAssetTypeAltro(String codice) {
		AssetType at = assetTypeMap.get(codice);
		return at != null && !at.isReale() ? at : null;
	}

	public List<AssetType> getAssetTypeAltroList() {
		return assetTypeAltroList;
	}
}
