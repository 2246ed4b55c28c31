/*
 * Holds, for one item identified by a full code and a catalog code, the maximum value it may
 * receive, its commercial-constraint flag and related figures, most of them filled in through
 * setters after construction. The codes come either from a balance object or, given only a code,
 * from the GestoreTitoli singleton. The maximum is exposed through TitoloMassimoAllocabileI.
 * cloneMe yields a copy that shares the balance and the failure list with the original.
 */
package eltavan.riskEngine.ppe.model;

import java.util.ArrayList;
import java.util.List;

import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.suitabilityEngine.model.InfoAggiuntivaSE;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;

public class TitoloMassimoAllocabile  implements TitoloMassimoAllocabileI {
	
	private String codice;
	private String codiceCatalogo;
	/**
	 * Starts as NaN, so every comparison with it is false until setCtvMassimo assigns a real
	 * number; Double.isNaN tells the two states apart.
	 */
	private double ctvMassimo = Double.NaN; // FRAZIONE DEL CTV TOTALE AMMISSIBILE
	
	private double tmd = 0;
	

	private int titoloVincoloCommerciale;
	
	/**
	 * Boxed, so it stays null until set, and unboxing it while null throws NullPointerException.
	 */
	private Double ctv51;
	/**
	 * Also NaN until set, with the same comparison behaviour as ctvMassimo.
	 */
	private double ctvMinPerAderenza = Double.NaN;
	
	private SaldoSuitability saldo ;
	
	/**
	 * Each entry is a string array; the list starts empty and setFallimenti replaces it wholesale.
	 */
	private List<String[]> fallimenti = new ArrayList<String[]>();
	
	/**
	 * Null until set; the constants below are the values defined for it.
	 */
	private Integer tipoMaxInv; 
	public static final int TIPO_MAX_INV_0 =0; //"ctvMassimo ammissibile dalle regole generali -> inf alemno a 0,05"
	public static final int TIPO_MAX_INV_1 = 1; // "ctvMassimo come in 0, con diverso ammontare min investibile"
	public static final int TIPO_MAX_INV_2 = 2; // "max investibile da control AND che non supera Ctv con coefficienti di scala -> fino a 50%"
	public static final int TIPO_MAX_INV_3 = 3; // "max investibile da control AND + ammessa un'adeernza minima al vinolocommerciale pari a max(10%,1/np)"
	
	private List<InfoAggiuntivaSE> properties = new ArrayList<InfoAggiuntivaSE>();
	

	public TitoloMassimoAllocabile(String codice, int titoloVincoloCommerciale) {
		super();
		this.codice = codice;
		// The catalog code is looked up once here and is not refreshed when setCodice later
		// changes the code.
		this.codiceCatalogo = GestoreTitoli.getInstance().getCodiceCatalogo(codice);
		this.titoloVincoloCommerciale = titoloVincoloCommerciale;
	}
	
	/**
	 * The saldo must be non-null, since both codes are read from it at once.
	 */
	public TitoloMassimoAllocabile(SaldoSuitability saldo, int titoloVincoloCommerciale) {
		super();
		setSaldo(saldo);
		this.codice = saldo.getCodiceCompleto();
		this.codiceCatalogo = saldo.getCodiceCatalogo();
		this.titoloVincoloCommerciale = titoloVincoloCommerciale;
	}

	/**
	 * Leaves every field at its default; cloneMe fills the copy field by field.
	 */
	public TitoloMassimoAllocabile() {}


	public TitoloMassimoAllocabile cloneMe() {
		TitoloMassimoAllocabile clone = new TitoloMassimoAllocabile();
		clone.codice = this.codice;
		clone.codiceCatalogo = this.codiceCatalogo;
		clone.ctvMassimo = this.ctvMassimo;
		clone.titoloVincoloCommerciale = this.titoloVincoloCommerciale;
		clone.ctvMinPerAderenza = this.ctvMinPerAderenza;
		clone.ctv51 = this.ctv51;
		// Shallow copy: saldo and the fallimenti list are the same objects as in the original, so
		// adding a failure to one shows in the other.
		clone.saldo = this.saldo;
		clone.fallimenti = this.fallimenti;
		clone.tipoMaxInv = this.tipoMaxInv;
		return clone;
	}

	/**
	 * @param codice the codice to set
	 */
	public void setCodice(String codice) {
		this.codice = codice;
	}

	@Override
	public String getCodice() {
		return codice;
	}


	public void setCtvMassimo(double ctvMassimo) {
		this.ctvMassimo = ctvMassimo;
	}


	@Override
	public double getCtvMassimo() {
		return ctvMassimo;
	}


	public void setTitoloVincoloCommerciale(int titoloVincoloCommerciale) {
		this.titoloVincoloCommerciale = titoloVincoloCommerciale;
	}


	public int getTitoloVincoloCommerciale() {
		return titoloVincoloCommerciale;
	}


	public void setCtvMinPerAderenza(double ctvMinPerAderenza) {
		this.ctvMinPerAderenza = ctvMinPerAderenza;
	}


	public double getCtvMinPerAderenza() {
		return ctvMinPerAderenza;
	}


	public void setCtv51(Double ctv51) {
		this.ctv51 = ctv51;
	}


	public Double getCtv51() {
		return ctv51;
	}


	public void setCodiceCatalogo(String codiceCatalogo) {
		this.codiceCatalogo = codiceCatalogo;
	}


	public String getCodiceCatalogo() {
		return codiceCatalogo;
	}
	
	public SaldoSuitability getSaldo() {
		return saldo;
	}


	public void setSaldo(SaldoSuitability saldo) {
		this.saldo = saldo;
	}


	public List<String[]> getFallimenti() {
		return fallimenti;
	}


	public void setFallimenti(List<String[]> fallimenti) {
		this.fallimenti = fallimenti;
	}


	public Integer getTipoMaxInv() {
		return tipoMaxInv;
	}


	public void setTipoMaxInv(Integer tipoMaxInv) {
		this.tipoMaxInv = tipoMaxInv;
	}

	public double getTmd() {
		return tmd;
	}
	public void setTmd(double tmd) {
		this.tmd = tmd;
	}

	@Override
	public String toString() {
		return "codice=" + codice + ", ctvMassimo=" + ctvMassimo + ", ctv51=" + ctv51 + ", ctvMinPerAderenza="
				+ ctvMinPerAderenza;
	}

	public List<InfoAggiuntivaSE> getProperties() {
		return properties;
	}

	public void setProperties(List<InfoAggiuntivaSE> properties) {
		this.properties = properties;
	}

}
