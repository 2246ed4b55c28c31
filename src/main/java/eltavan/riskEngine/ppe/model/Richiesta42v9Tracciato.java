/*
 * Variant of the code "42" request that reports the code "42v9", is written by
 * StringWriterRichiesta51v9Tracciato and takes its supplier from SupplierFactory instead of a new
 * SupplierPPE.
 */
package eltavan.riskEngine.ppe.model;

import it.eltavan.ppe.supplierImpl.SupplierFactory;

import eltavan.riskEngine.ppe.StringIO.StringWriterRichiesta51v9Tracciato;
import eltavan.riskEngine.supplier.Supplier;
import eltavan.riskEngine.xmlIO.XMLWriter;

public class Richiesta42v9Tracciato extends Richiesta42 {
	public static final String COD = "42v9";
	public static final String COD_423 = "423";
	public static final String COD_RISPOSTA = "P007";

	public static final int CODICE_ERRORE = 1;
	public static final int ESITO_PPE_KO = 2;
	public static final String ESITO_OK = "OK";
	public static final String ESITO_KO = "KO";

	@Override
	public String getCod() {
		// Returns "42v9", matching COD, instead of the parent's "42".
		return "42v9";
	}

	@Override
	public XMLWriter getXMLWriter() {
		return new StringWriterRichiesta51v9Tracciato();
	}

	@Override
	public Supplier getSupplier() {
		return SupplierFactory.getSupplierImpl();
	}

}
