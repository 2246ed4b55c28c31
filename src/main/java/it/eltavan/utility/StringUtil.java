package it.eltavan.utility;

/**
 * Utilita' sulle stringhe.
 */
public final class StringUtil {

	private StringUtil() {
	}

	/**
	 * True se la stringa non e' nulla e non e' vuota o fatta solo di spazi.
	 */
	public static boolean isStringNotEmpty(String s) {
		return s != null && !s.trim().isEmpty();
	}

	/**
	 * Numero di occorrenze del carattere nella stringa (0 per null).
	 */
	public static int countOccurrences(String s, char c) {
		int n = 0;
		if (s != null) {
			for (int i = 0; i < s.length(); i++) {
				if (s.charAt(i) == c) {
					n++;
				}
			}
		}
		return n;
	}
}
