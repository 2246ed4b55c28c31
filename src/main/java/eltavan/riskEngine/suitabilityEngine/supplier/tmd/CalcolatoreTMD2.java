package eltavan.riskEngine.suitabilityEngine.supplier.tmd;

import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;

/**
 * TMD residuo del cliente 2: la data della posizione e' la media pesata tra quella in essere e
 * l'acquisto del delta di oggi.
 */
public class CalcolatoreTMD2 extends CalcolatoreTMD {

	public double calcolaTMD(SaldoSuitability saldo, double ctvDelta, String servizio) {
		return calcolaTempoResiduoUnificato(saldo, determinaDataPosizioneOld(saldo, ctvDelta), servizio, 1d);
	}
}
