/*
 * Code "51" request that keeps the data of Richiesta51 but is written by the string writer
 * StringWriterRichiesta51Tracciato.
 */
package eltavan.riskEngine.ppe.model;

import eltavan.riskEngine.ppe.StringIO.StringWriterRichiesta51Tracciato;
import eltavan.riskEngine.xmlIO.XMLWriter;

public class Richiesta51Tracciato extends Richiesta51 {
	public static final String COD = "51";

	public static final String COD_RISPOSTA = "P007";

	@Override
	public String getCod() {
		return "51";
	}

	@Override
	public XMLWriter getXMLWriter() {
		return new StringWriterRichiesta51Tracciato();
	}
}
