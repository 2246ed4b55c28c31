package eltavan.riskEngine.suitabilityEngine.xmlIO;

import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;

/**
 * Un titolo come viene scritto in risposta: codice completo, valori in essere e delta (NaN = non
 * applicabile), illiquido e data inizio.
 */
public class SaldoSuitabilityXML {

	private final String codiceCompleto;
	private final String secondoCodice;
	private final double ctv;
	private final double ctvDelta;
	private final double qta;
	private final double qtaDelta;
	private final double vr;
	private final double vrDelta;
	private final Integer illiquido;
	private final Integer dataInizio;

	public SaldoSuitabilityXML(String codiceCompleto, double ctv, double ctvDelta, double qta, double qtaDelta,
			double vr, double vrDelta, Integer illiquido, Integer dataInizio) {
		this.codiceCompleto = codiceCompleto;
		// stesso criterio di SaldoSuitability: il secondo codice di un codice semplice e' il codice
		String[] c = codiceCompleto == null ? new String[] { null }
				: codiceCompleto.split("\\" + GestoreSuitability.getInstance().getSeparatore(), -1);
		this.secondoCodice = c.length > 1 ? c[1] : c[0];
		this.ctv = ctv;
		this.ctvDelta = ctvDelta;
		this.qta = qta;
		this.qtaDelta = qtaDelta;
		this.vr = vr;
		this.vrDelta = vrDelta;
		this.illiquido = illiquido;
		this.dataInizio = dataInizio;
	}

	public String getCodiceCompleto() { return codiceCompleto; }
	public String getSecondoCodice() { return secondoCodice; }
	public double getCtv() { return ctv; }
	public double getCtvDelta() { return ctvDelta; }
	public double getQta() { return qta; }
	public double getQtaDelta() { return qtaDelta; }
	public double getVr() { return vr; }
	public double getVrDelta() { return vrDelta; }
	public Integer getIlliquido() { return illiquido; }
	public Integer getDataInizio() { return dataInizio; }
}
