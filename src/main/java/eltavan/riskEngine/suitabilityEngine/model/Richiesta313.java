package eltavan.riskEngine.suitabilityEngine.model;

/**
 * Richiesta 313: verifica di adeguatezza che considera anche l'ordinante, il regime di esecuzione
 * e l'eventuale trasformazione del portafoglio.
 */
public class Richiesta313 extends RichiestaSuitability {

	public static final String COD = "313";

	@Override
	public String getCod() {
		return COD;
	}
}
