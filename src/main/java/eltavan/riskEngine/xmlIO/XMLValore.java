package eltavan.riskEngine.xmlIO;

/**
 * Testo di un elemento XML (senza spazi iniziali e finali), passato a
 * XMLReader.endElement. I numeri usano il punto come separatore decimale.
 */
public class XMLValore {

	private final String valore;

	public XMLValore(String valore) {
		this.valore = valore;
	}

	public String getString() {
		return valore;
	}

	public int getInt() {
		return Integer.parseInt(valore);
	}

	public long getLong() {
		return Long.parseLong(valore);
	}

	public double getDouble() {
		return Double.parseDouble(valore);
	}
}
