package eltavan.riskEngine.xmlIO;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.dataObject.RequestObject;
import eltavan.riskEngine.dataObject.Testata;
import eltavan.utility.RiskEngineException;

/**
 * Lettore SAX di un messaggio XML <messaggio><testata>...</testata><richiestaNN>...</richiestaNN></messaggio>
 * (la testata e l'elemento radice sono facoltativi: basta l'elemento richiestaNN).
 * La testata (versione, info2, cliente, tipoRichiesta) e' letta qui. Gli elementi della richiesta,
 * richiestaNN compreso, sono passati per nome locale a startElement e a
 * endElement(uri, localName, qName, XMLValore) delle sottoclassi, che creano e riempiono la richiesta.
 * Un'istanza legge un solo documento.
 */
public abstract class XMLReader extends DefaultHandler {

	private static final Logger LOGGER = Logger.getLogger(XMLReader.class);

	private static final String PREFISSO_RICHIESTA = "richiesta";

	/**
	 * Richiesta creata dalla sottoclasse sullo start tag di richiestaNN.
	 */
	protected RequestObject richiesta;

	/**
	 * Chiusura di un elemento della richiesta, con il suo testo.
	 */
	public void endElement(String uri, String localName, String qName, XMLValore valore) throws SAXException {
		// nessun elemento gestito dalla classe base
	}

	/**
	 * Legge il documento e restituisce il messaggio: testata e richiesta letta.
	 */
	public Messaggio leggi(String xml) throws RiskEngineException {
		Testata testata = new Testata();
		try {
			parse(xml, new GestoreEventi(testata));
		} catch (SAXException | IOException | ParserConfigurationException | RuntimeException e) {
			throw new RiskEngineException(LOGGER, 10, "Richiesta XML non valida: " + e);
		}
		Messaggio messaggio = new Messaggio();
		messaggio.setTestata(testata);
		messaggio.setRichiesta(richiesta);
		return messaggio;
	}

	/**
	 * Restituisce il nome locale del primo elemento richiestaNN del documento, null se manca.
	 */
	public static String leggiNomeRichiesta(String xml) throws RiskEngineException {
		final String[] nome = new String[1];
		DefaultHandler cerca = new DefaultHandler() {
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
				if (localName.startsWith(PREFISSO_RICHIESTA)) {
					nome[0] = localName;
					// trovato: la lettura si ferma qui
					throw new SAXException(localName);
				}
			}
		};
		try {
			parse(xml, cerca);
		} catch (SAXException | IOException | ParserConfigurationException | RuntimeException e) {
			if (nome[0] == null)
				throw new RiskEngineException(LOGGER, 10, "Richiesta XML non valida: " + e);
		}
		return nome[0];
	}

	private static void parse(String xml, DefaultHandler handler)
			throws SAXException, IOException, ParserConfigurationException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		// il documento arriva dalla rete: niente DTD ne' entita' esterne
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		factory.newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
	}

	/**
	 * Raccoglie il testo degli elementi, legge la testata e passa gli elementi della richiesta
	 * al reader, anche quando le sottoclassi non richiamano super.
	 */
	private class GestoreEventi extends DefaultHandler {

		private final Testata testata;

		private final StringBuilder testo = new StringBuilder();

		/** Elementi della richiesta aperti. */
		private int profonditaRichiesta = 0;

		GestoreEventi(Testata testata) {
			this.testata = testata;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			testo.setLength(0);
			if (profonditaRichiesta > 0 || localName.startsWith(PREFISSO_RICHIESTA)) {
				profonditaRichiesta++;
				XMLReader.this.startElement(uri, localName, qName, attributes);
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			testo.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			XMLValore valore = new XMLValore(testo.toString().trim());
			testo.setLength(0);
			if (profonditaRichiesta > 0) {
				profonditaRichiesta--;
				XMLReader.this.endElement(uri, localName, qName, valore);
			} else if ("versione".equals(localName)) {
				testata.setVersione(valore.getString());
			} else if ("info2".equals(localName)) {
				testata.setInfo2(valore.getString());
			} else if ("cliente".equals(localName)) {
				testata.setCliente(valore.getString());
			} else if ("tipoRichiesta".equals(localName)) {
				testata.setTipoRichiesta(valore.getInt());
			}
		}
	}
}
