/*
 * Code "42" request that keeps every field of Richiesta42 but is written by the string writer
 * StringWriterRichiesta51Tracciato.
 */
package eltavan.riskEngine.ppe.model;

import eltavan.riskEngine.ppe.StringIO.StringWriterRichiesta51Tracciato;
import eltavan.riskEngine.xmlIO.XMLWriter;

public class Richiesta42Tracciato extends Richiesta42 {
	public static final String COD = "42";

	public static final String COD_RISPOSTA = "P007";

	@Override
	public String getCod() {
		return "42";
	}

	@Override
	public XMLWriter getXMLWriter() {
		return new StringWriterRichiesta51Tracciato();
	}

}
