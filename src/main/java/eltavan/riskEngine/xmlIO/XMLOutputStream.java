package eltavan.riskEngine.xmlIO;

/**
 * Buffer di testo in cui i writer compongono la risposta. Il testo e' aggiunto com'e' (nessun
 * escape) e i numeri nella conversione standard di Java.
 */
public class XMLOutputStream {

	private final StringBuilder buffer = new StringBuilder();

	public void append(String testo) {
		buffer.append(testo);
	}

	public void append(int valore) {
		buffer.append(valore);
	}

	public void append(long valore) {
		buffer.append(valore);
	}

	public void append(double valore) {
		buffer.append(valore);
	}

	public String getXmlAsString() {
		return buffer.toString();
	}
}
