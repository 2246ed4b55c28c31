package it.eltavan.ambiente.variables;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * Impostazione con un valore di default tipizzato (testo, intero, double o booleano), che
 * GestoreAmbiente puo' sostituire con il testo letto dal file delle impostazioni. getValue()
 * restituisce il testo cosi' come configurato (per un default numerico il suo testo Java, es.
 * "1.0"); gli accessori tipizzati lo restituiscono convertito. Le liste sono il testo separato da
 * virgole, senza spazi.
 */
public class PromVariable {

	private static final String SEPARATORE_LISTA = ",";

	/** Tipo del default: il testo configurato viene convertito in questo tipo. */
	private final Class<?> tipo;

	/** Valore convertito nel tipo del default (null per i testi). */
	private volatile Object valoreTipizzato;

	private volatile String valore;

	public PromVariable(String valore) {
		this.tipo = String.class;
		this.valore = valore;
	}

	public PromVariable(int valore) {
		this.tipo = Integer.class;
		this.valoreTipizzato = Integer.valueOf(valore);
		this.valore = String.valueOf(valore);
	}

	public PromVariable(double valore) {
		this.tipo = Double.class;
		this.valoreTipizzato = Double.valueOf(valore);
		this.valore = String.valueOf(valore);
	}

	public PromVariable(boolean valore) {
		this.tipo = Boolean.class;
		this.valoreTipizzato = Boolean.valueOf(valore);
		this.valore = String.valueOf(valore);
	}

	/**
	 * Imposta il valore dal testo configurato, convertito nel tipo del default.
	 * 
	 * @throws IllegalArgumentException se il testo non e' del tipo del default (NumberFormatException
	 *             per i numeri, un booleano vale solo true o false)
	 */
	public void setValue(String testo) {
		String t = testo == null ? null : testo.trim();
		if (tipo == Integer.class) {
			valoreTipizzato = Integer.valueOf(t);
		} else if (tipo == Double.class) {
			valoreTipizzato = Double.valueOf(t);
		} else if (tipo == Boolean.class) {
			if (!"true".equalsIgnoreCase(t) && !"false".equalsIgnoreCase(t)) {
				throw new IllegalArgumentException("Valore booleano non valido: '" + testo + "'");
			}
			valoreTipizzato = Boolean.valueOf(t);
		}
		valore = testo;
	}

	public String getValue() {
		return valore;
	}

	public boolean booleanValue() {
		Object v = valoreTipizzato;
		return v instanceof Boolean ? ((Boolean) v).booleanValue() : Boolean.parseBoolean(valore.trim());
	}

	public double doubleValue() {
		Object v = valoreTipizzato;
		return v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(valore.trim());
	}

	public int intValue() {
		Object v = valoreTipizzato;
		return v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(valore.trim());
	}

	/**
	 * Elementi del valore separati da virgola; vuota se il valore e' nullo o vuoto.
	 */
	public Vector<String> getVectorValues() {
		String v = valore;
		if (v == null || v.isEmpty()) {
			return new Vector<String>();
		}
		return new Vector<String>(Arrays.asList(v.split(SEPARATORE_LISTA)));
	}

	public List<String> getListValues() {
		return getVectorValues();
	}

	@Override
	public String toString() {
		return valore;
	}
}
