package eltavan.riskEngine.dataObject;

import eltavan.riskEngine.supplier.Supplier;
import eltavan.riskEngine.xmlIO.XMLWriter;

/**
 * Radice di ogni richiesta al Risk Engine. Ogni richiesta indica il proprio codice, il supplier
 * che la elabora e il writer della risposta; il reader e' un metodo statico getXMLReader() della
 * classe della richiesta.
 */
public abstract class RequestObject {

	/**
	 * Description: restituisce il codice della richiesta ("41", "42v9", ...)
	 */
	public abstract String getCod();

	/**
	 * Description: restituisce un nuovo supplier per la richiesta
	 */
	public abstract Supplier getSupplier();

	/**
	 * Description: restituisce un nuovo writer per la risposta
	 */
	public abstract XMLWriter getXMLWriter();
}
