package eltavan.riskEngine.suitabilityEngine.model;

/**
 * Costruisce un SaldoSuitability dagli otto campi di un codice titolo del cliente (ISIN, codice
 * interno e i campi successivi, nell'ordine voluto dal cliente).
 */
public interface SaldoSuitabilityConverterI {

	SaldoSuitability toSaldoSuitability(String codiceIsin, String codiceInterno, String campo3, String campo4,
			String campo5, String campo6, String campo7, String campo8);
}
