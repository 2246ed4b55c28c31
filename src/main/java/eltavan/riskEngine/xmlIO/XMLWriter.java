package eltavan.riskEngine.xmlIO;

import eltavan.riskEngine.dataObject.Errore;
import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.dataObject.RequestObject;
import eltavan.riskEngine.dataObject.Testata;
import eltavan.utility.RiskEngineException;

/**
 * Scrive la risposta XML: <messaggio><testata>...</testata><errore>...</errore><richiestaNN>...</richiestaNN></messaggio>.
 * Le sottoclassi scrivono la richiesta in appendRichiesta; la classe base, che non ne scrive
 * nessuna, serve per le risposte di solo errore.
 */
public class XMLWriter {

	public String getXmlAsString(Messaggio messaggio) throws RiskEngineException {
		XMLOutputStream xmlOS = new XMLOutputStream();
		xmlOS.append("<messaggio>");
		if (messaggio.getTestata() != null)
			appendTestata(messaggio.getTestata(), xmlOS);
		// Tag Errore, solo se presente
		if (messaggio.getErrore() != null)
			appendErrore(messaggio.getErrore(), xmlOS);
		if (messaggio.getRichiesta() != null)
			appendRichiesta(messaggio.getRichiesta(), xmlOS);
		xmlOS.append("</messaggio>");
		return xmlOS.getXmlAsString();
	}

	public void appendTestata(Testata testata, XMLOutputStream xmlOS) {
		xmlOS.append("<testata>");
		xmlOS.append("<versione>" + addCData(testata.getVersione()) + "</versione>");
		xmlOS.append("<info2>" + addCData(testata.getInfo2()) + "</info2>");
		xmlOS.append("<cliente>" + addCData(testata.getCliente()) + "</cliente>");
		xmlOS.append("<tipoRichiesta>");
		xmlOS.append(testata.getTipoRichiesta());
		xmlOS.append("</tipoRichiesta>");
		xmlOS.append("</testata>");
	}

	private void appendErrore(Errore errore, XMLOutputStream xmlOS) {
		xmlOS.append("<errore><errnum>");
		xmlOS.append(errore.getErrnum());
		xmlOS.append("</errnum><errstr>" + addCData(errore.getErrstr()) + "</errstr></errore>");
	}

	/**
	 * Scrive la richiesta; la classe base non scrive nulla.
	 */
	public void appendRichiesta(RequestObject richiesta, XMLOutputStream xmlOS) throws RiskEngineException {
		// nessuna richiesta
	}

	/**
	 * Racchiude il testo in una sezione CDATA; null diventa testo vuoto.
	 */
	protected String addCData(String testo) {
		if (testo == null)
			return "";
		return "<![CDATA[" + testo.replace("]]>", "]]]]><![CDATA[>") + "]]>";
	}
}
