package it.eltavan.paaengine.model.impl;

/**
 * An asset type of the registry (GestoreAssetType): code, description, macro asset class, code
 * of the risk-engine instrument that proxies it, and whether it is "real" (enters the weight
 * vectors and the covariance) or "altro".
 */
public class AssetType {

	private String codice;
	private String assetType;
	private String assetClass;
	private String riskEngineCode;
	private boolean reale;

	public String getCodice() {
		return codice;
	}

	public void setCodice(String codice) {
		this.codice = codice;
	}

	/** @return the description of the asset type */
	public String getAssetType() {
		return assetType;
	}

	public void setAssetType(String assetType) {
		this.assetType = assetType;
	}

	public String getAssetClass() {
		return assetClass;
	}

	public void setAssetClass(String assetClass) {
		this.assetClass = assetClass;
	}

	public String getRiskEngineCode() {
		return riskEngineCode;
	}

	public void setRiskEngineCode(String riskEngineCode) {
		this.riskEngineCode = riskEngineCode;
	}

	public boolean isReale() {
		return reale;
	}

	public void setReale(boolean reale) {
		this.reale = reale;
	}
}
