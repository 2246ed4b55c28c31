/*
 * Turns one XML request string into one XML response string. The request name picks a reader, the
 * reader builds the message, the deployment supplier fills that message in place, and a writer
 * renders it. A RiskEngineException thrown while reading or processing is stored as the message's
 * error rather than propagated, but errors thrown while writing reach the caller.
 */
package eltavan.riskEngine.supplier;

import it.eltavan.ppe.supplierImpl.SupplierFactory;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.ppe.model.Richiesta41;
import eltavan.riskEngine.ppe.model.Richiesta42;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Richiesta52;
import eltavan.riskEngine.ppe.model.Richiesta59;
import eltavan.riskEngine.ppe.model.Richiesta60;
import eltavan.riskEngine.ppe.xmlIO.XMLReaderRichiesta53;
import eltavan.riskEngine.ppe.xmlIO.XMLReaderRichiesta54;
import eltavan.riskEngine.suitabilityEngine.xmlIO.XMLReaderSuitability;
import eltavan.riskEngine.xmlIO.XMLReader;
import eltavan.riskEngine.xmlIO.XMLWriter;
import eltavan.utility.RiskEngineException;

/**
 * Elabora una richiesta XML: sceglie il reader dall'elemento richiestaNN, legge il messaggio, lo
 * passa al supplier del deployment (SupplierFactory) e restituisce la risposta XML scritta dal
 * writer della richiesta. Un errore di lettura o di elaborazione torna nel blocco errore della
 * risposta.
 */
public class XMLCallSupplier {

	private static final Logger LOGGER = Logger.getLogger(XMLCallSupplier.class);

	public String processRequest(String xml) throws RiskEngineException {
		LOGGER.debug("richiesta ricevuta: " + xml);
		// Starts as an empty message so that, when the name lookup or the read throws, there is
		// still an object to carry the error; the reader's message replaces it only on a
		// successful read.
		Messaggio messaggio = new Messaggio();
		try {
			messaggio = getXMLReader(XMLReader.leggiNomeRichiesta(xml)).leggi(xml);
			// If the supplier throws, the message keeps the header and request already read, so
			// the response still carries them alongside the error.
			SupplierFactory.getSupplierImpl().processRequest(messaggio);
		} catch (RiskEngineException e) {
			messaggio.setErrore(e.getCodice(), e.getDescrizione());
		}
		if (messaggio.getErrore() != null)
			LOGGER.error("richiesta elaborata con errore " + messaggio.getErrore().getErrnum() + ": "
					+ messaggio.getErrore().getErrstr());
		// When no request was read, such as for an unhandled name, the base writer is used and
		// writes no request part.
		XMLWriter writer = messaggio.getRichiesta() != null ? messaggio.getRichiesta().getXMLWriter() : new XMLWriter();
		String risposta = writer.getXmlAsString(messaggio);
		LOGGER.debug("risposta: " + risposta);
		return risposta;
	}

	/**
	 * Nuovo reader per l'elemento richiestaNN.
	 */
	private static XMLReader getXMLReader(String nomeRichiesta) throws RiskEngineException {
		// Null when the document has no element whose local name starts with "richiesta".
		if (nomeRichiesta == null)
			throw new RiskEngineException(LOGGER, 10, "Richiesta mancante");
		switch (nomeRichiesta) {
		// Both names share the suitability reader.
		case "richiesta31":
		case "richiesta313":
			return new XMLReaderSuitability();
		case "richiesta41":
			return Richiesta41.getXMLReader();
		case "richiesta42":
			return Richiesta42.getXMLReader();
		case "richiesta51":
			return Richiesta51.getXMLReader();
		case "richiesta52":
			return Richiesta52.getXMLReader();
		case "richiesta53":
			return new XMLReaderRichiesta53();
		case "richiesta54":
			return new XMLReaderRichiesta54();
		case "richiesta59":
			return Richiesta59.getXMLReader();
		case "richiesta60":
			return Richiesta60.getXMLReader();
		default:
			throw new RiskEngineException(LOGGER, 10, "Richiesta non gestita: " + nomeRichiesta);
		}
	}
}
