package eltavan.riskEngine.suitabilityEngine.model;

/**
 * Richiesta 31: verifica di adeguatezza di un portafoglio (originale, delta, finale).
 */
public class Richiesta31 extends RichiestaSuitability {

	public static final String COD = "31";

	@Override
	public String getCod() {
		return COD;
	}
}
