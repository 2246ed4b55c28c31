package eltavan.riskEngine.suitabilityEngine.model.governance;

/** Una banca della rete, identificata dal codice ABI. */
public interface BancaReteI {

	String getCodiceABI();
}
