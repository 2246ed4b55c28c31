/*
 * Carries the inputs of one picking request: strategy code, bank network, date, wealth class,
 * investable amount and options such as algorithm, adherence limit and load option. The three
 * constructors fill nothing, only the bank network, or the five core fields; every other field is
 * set through its setter.
 */
package eltavan.riskEngine.ppe.model;

public class ParametriPicking {

	private String codiceStrategia;
	private String bancaRete;
	/**
	 * An int, so it reads 0 until given by the five-argument constructor or setData.
	 */
	private int data;
	private String classeRicchezza;
	/**
	 * Boxed Double, so the investable amount, like the adherence limit, stays null until given
	 * rather than defaulting to 0.
	 */
	private Double importoInvestibile;
	private String algoritmoPicking;
	private Double limiteAderenza;
	private String opzioneLoad;
	private String pickingPtfConsigliati;
	private String controllo;
	private String tipoFirma;
	/**
	 * Initialised at declaration, so it is 1 after any of the three constructors unless
	 * setProponiIlliquidi changes it.
	 */
	private int proponiIlliquidi = 1;

	public ParametriPicking() {
	}

	public ParametriPicking(String bancaRete) {
		this.bancaRete = bancaRete;
	}

	/**
	 * Fills only the five core fields; algorithm, adherence limit, load option,
	 * recommended-portfolio picking, check and signature type stay null.
	 */
	public ParametriPicking(String codiceStrategia, String bancaRete, int data, String classeRicchezza, Double importoInvestibile) {

		this.codiceStrategia = codiceStrategia;
		this.bancaRete = bancaRete;
		this.data = data;
		this.classeRicchezza = classeRicchezza;
		this.importoInvestibile = importoInvestibile;
	}

	public String getCodiceStrategia() {
		return codiceStrategia;
	}
	public void setCodiceStrategia(String codiceStrategia) {
		this.codiceStrategia = codiceStrategia;
	}

	public String getBancaRete() {
		return bancaRete;
	}
	public void setBancaRete(String bancaRete) {
		this.bancaRete = bancaRete;
	}

	public int getData() {
		return data;
	}
	public void setData(int data) {
		this.data = data;
	}

	public String getClasseRicchezza() {
		return classeRicchezza;
	}
	public void setClasseRicchezza(String classeRicchezza) {
		this.classeRicchezza = classeRicchezza;
	}

	public Double getImportoInvestibile() {
		return importoInvestibile;
	}
	public void setImportoInvestibile(Double importoInvestibile) {
		this.importoInvestibile = importoInvestibile;
	}

	public String getAlgoritmoPicking() {
		return algoritmoPicking;
	}
	public void setAlgoritmoPicking(String algoritmoPicking) {
		this.algoritmoPicking = algoritmoPicking;
	}

	public Double getLimiteAderenza() {
		return limiteAderenza;
	}
	public void setLimiteAderenza(Double limiteAderenza) {
		this.limiteAderenza = limiteAderenza;
	}

	public String getOpzioneLoad() {
		return opzioneLoad;
	}
	public void setOpzioneLoad(String opzioneLoad) {
		this.opzioneLoad = opzioneLoad;
	}

	public String getPickingPtfConsigliati() {
		return pickingPtfConsigliati;
	}
	public void setPickingPtfConsigliati(String pickingPtfConsigliati) {
		this.pickingPtfConsigliati = pickingPtfConsigliati;
	}

	public String getControllo() {
		return controllo;
	}
	public void setControllo(String controllo) {
		this.controllo = controllo;
	}

	public String getTipoFirma() {
		return tipoFirma;
	}
	public void setTipoFirma(String tipoFirma) {
		this.tipoFirma = tipoFirma;
	}
	
	public int getProponiIlliquidi() {
		return proponiIlliquidi;
	}
	public void setProponiIlliquidi(int proponiIlliquidi) {
		this.proponiIlliquidi = proponiIlliquidi;
	}
}
