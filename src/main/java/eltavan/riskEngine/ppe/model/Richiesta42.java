/*
 * Holds the input and the computed results of a code "42" request: two ISR portfolios, their asset
 * allocations and needs allocations, and tracking error and adherence figures.
 * XMLReaderRichiesta42 and XMLWriterRichiesta42 read and write it, and the supplier it returns
 * provides the computation data. Subclasses reuse every field and change only the code they
 * report, the writer or the supplier.
 */
package eltavan.riskEngine.ppe.model;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.supplier.SupplierPPE;
import eltavan.riskEngine.ppe.xmlIO.XMLReaderRichiesta42;
import eltavan.riskEngine.ppe.xmlIO.XMLWriterRichiesta42;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.supplier.Supplier;
import eltavan.riskEngine.xmlIO.XMLReader;
import eltavan.riskEngine.xmlIO.XMLWriter;

public class Richiesta42 extends RichiestaSuitability implements ExtraInfoRichiestaI {
	public static final String COD = "42";

	/**
	 * Numeric outcome codes 0, 1 and 2, kept as public constants for callers of this model.
	 */
	public static final int OK = 0;

	public static final int MIGL = 1;

	public static final int KO = 2;
	
	/**
	 * Boxed, so it stays null until an outcome is set, and callers can tell that apart from code
	 * OK (0).
	 */
	private Integer esitoAD;

	private String flagBisogni;
	
	/**
	 * The portfolios and allocations start as empty objects, so a reader can fill them without a
	 * null check; the setters can still replace them with null.
	 */
	private PtfIsr portafoglio1 = new PtfIsr();

	private PtfIsr portafoglio2 = new PtfIsr();

	private AssetAllocation assetAllocation1 = new AssetAllocation();

	private AssetAllocation assetAllocation2 = new AssetAllocation();

	private AssetAllocation assetAllocationBisogni1 = new AssetAllocation();

	private AssetAllocation assetAllocationBisogni2 = new AssetAllocation();

	/**
	 * Boxed, so null means not yet set, while the primitive figures below read 0.0 until assigned
	 * and cannot show that they were never set.
	 */
	private Double tev;

	private Double aderenza;

	private double tevMatriceIdentita;

	private double tevMatriceVarCov;

	private double limiteAderenzaMatriceVarCov;

	private double indiceAllineamento;

	/**
	 * Builds a new writer on each call; both Tracciato subclasses override it with string writers.
	 */
	public XMLWriter getXMLWriter() {
		return new XMLWriterRichiesta42();
	}

	@Override
	public Supplier getSupplier() {
		// Builds a new SupplierPPE on each call; Richiesta42v9Tracciato takes its supplier from
		// SupplierFactory instead.
		return new SupplierPPE();
	}

	/**
	 * Static, so a reader can be obtained without an instance; subclasses can only hide it, not
	 * override it.
	 */
	public static XMLReader getXMLReader() {
		return new XMLReaderRichiesta42();
	}

	@Override
	public String getCod() {
		// Returns the literal "42", the same value as COD; subclasses override it to report their
		// own code.
		return "42";
	}

	public void setPortafoglio1(PtfIsr portafoglio1) {
		this.portafoglio1 = portafoglio1;
	}

	public PtfIsr getPortafoglio1() {
		return portafoglio1;
	}

	public void setPortafoglio2(PtfIsr portafoglio2) {
		this.portafoglio2 = portafoglio2;
	}

	public PtfIsr getPortafoglio2() {
		return portafoglio2;
	}

	public AssetAllocation getAssetAllocation1() {
		return assetAllocation1;
	}

	public void setAssetAllocation1(AssetAllocation assetAllocation1) {
		this.assetAllocation1 = assetAllocation1;
	}

	public AssetAllocation getAssetAllocation2() {
		return assetAllocation2;
	}

	public void setAssetAllocation2(AssetAllocation assetAllocation2) {
		this.assetAllocation2 = assetAllocation2;
	}

	public void setAderenza(Double aderenza) {
		this.aderenza = aderenza;
	}

	public Double getAderenza() {
		return aderenza;
	}

	public void setTev(Double tev) {
		this.tev = tev;
	}

	public Double getTev() {
		return tev;
	}

	@Override
	public void setTevMatriceIdentita(double tevMatriceIdentita) {
		this.tevMatriceIdentita = tevMatriceIdentita;
	}

	@Override
	public double getTevMatriceIdentita() {
		return tevMatriceIdentita;
	}

	@Override
	public void setTevMatriceVarCov(double tevMatriceVarCov) {
		this.tevMatriceVarCov = tevMatriceVarCov;
	}

	@Override
	public double getTevMatriceVarCov() {
		return tevMatriceVarCov; 
	}

	@Override
	public void setLimiteAderenzaMatriceVarCov(double limiteAderenzaMatriceVarCov) {
		this.limiteAderenzaMatriceVarCov = limiteAderenzaMatriceVarCov;
	}

	@Override
	public double getLimiteAderenzaMatriceVarCov() {
		return limiteAderenzaMatriceVarCov;
	}

	public void setFlagBisogni(String flagBisogni) {
		this.flagBisogni = flagBisogni;
	}

	public String getFlagBisogni() {
		return flagBisogni;
	}

	public void setAssetAllocationBisogni1(AssetAllocation assetAllocationBisogni1) {
		this.assetAllocationBisogni1 = assetAllocationBisogni1;
	}

	public AssetAllocation getAssetAllocationBisogni1() {
		return assetAllocationBisogni1;
	}

	public void setAssetAllocationBisogni2(AssetAllocation assetAllocationBisogni2) {
		this.assetAllocationBisogni2 = assetAllocationBisogni2;
	}

	public AssetAllocation getAssetAllocationBisogni2() {
		return assetAllocationBisogni2;
	}

	public double getIndiceAllineamento() {
		return indiceAllineamento;
	}

	public void setIndiceAllineamento(double indiceAllineamento) {
		this.indiceAllineamento = indiceAllineamento;
	}

	public Integer getEsitoAD() {
		return esitoAD;
	}

	public void setEsitoAD(Integer esitoAD) {
		this.esitoAD = esitoAD;
	}

}
