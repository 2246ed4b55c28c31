package eltavan.riskEngine.ppe.model;

/**
 * Titolo la cui tipologia e' coerente con la procedura di rinnovo PO, con la data di emissione
 * (yyyymmdd) usata per ordinarli.
 */
public class TitoloConTipologiaCoerenteConProceduraRinnovoPO
{
	private String codice;
	private int dataEmissione;

	public TitoloConTipologiaCoerenteConProceduraRinnovoPO(String codice, int dataEmissione) {
		this.codice = codice;
		this.dataEmissione = dataEmissione;
	}
	public String getCodice() {
		return codice;
	}
	public int getDataEmissione() {
		return dataEmissione;
	}
}
