package eltavan.riskEngine.suitabilityEngine.supplier.tmd;

import java.util.Calendar;

import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;

/**
 * Tempo minimo di detenzione (TMD) residuo di una posizione, in anni, mai negativo.
 * Il tempo di detenzione e' il costo della posizione diviso lo scarto tra il costo massimo annuo
 * del modello di servizio e il costo annuo (se lo scarto e' nullo, diviso TEMPO_MASSIMO_ANNUO_DEFAULT);
 * per le posizioni illiquide e' almeno la vita illiquida. Il residuo toglie gli anni trascorsi
 * dalla data della posizione (anno di 365 giorni).
 */
public class CalcolatoreTMD {

	private static final double MS_ANNO = 1000d * 3600d * 24d * 365d;

	/** TMD residuo della posizione alla sua data di inizio. */
	public double calcolaTMD(SaldoSuitability saldo, String servizio) {
		return calcolaTempoResiduoUnificato(saldo, determinaDataPtfControlloUnificatoCostiLiquidabilita(saldo, true), servizio, 1d);
	}

	/**
	 * TMD residuo dalla data dataTMD (millisecondi); peso e' la quota della posizione
	 * (dentro una polizza), 1 altrimenti.
	 */
	public double calcolaTempoResiduoUnificato(SaldoSuitability saldo, long dataTMD, String servizio, double peso) {
		double detenzione = calcolaTempoDetenzione(servizio, getCosto(saldo) * peso, 0d);
		if (isIlliquido(saldo) && saldo.getVitaIlliquida() != null) {
			detenzione = Math.max(detenzione, saldo.getVitaIlliquida().doubleValue());
		}
		double trascorso = Math.max(0d, (System.currentTimeMillis() - dataTMD) / MS_ANNO);
		return Math.max(detenzione - trascorso, 0d);
	}

	/** Costo della posizione: quello del catalogo prodotti se valorizzato, altrimenti quello del catalogo suitability. */
	protected double getCosto(SaldoSuitability saldo) {
		return saldo.getCostoInCatalogo() > 0d ? saldo.getCostoInCatalogo()
				: GestoreSuitability.getInstance().getCostoCatalogo(saldo.getCodiceCatalogo());
	}

	protected boolean isIlliquido(SaldoSuitability saldo) {
		return (saldo.getIlliquido() != null && saldo.getIlliquido().intValue() == 1)
				|| (saldo.getIlliquidoInCatalogo() != null && saldo.getIlliquidoInCatalogo().intValue() == 1);
	}

	public static double calcolaTempoDetenzione(String servizio, double costo, double costoAnnuo) {
		double costoMassimoAnnuo = GestoreSuitability.getInstance().getParametri().getCostoMassimoAnnuo(servizio);
		if (Math.abs(costoMassimoAnnuo - costoAnnuo) > 0d) {
			return costo / (costoMassimoAnnuo - costoAnnuo);
		}
		return costo / PPEVariablesI.TEMPO_MASSIMO_ANNUO_DEFAULT.doubleValue();
	}

	/**
	 * Data media (pesata sui controvalori) della posizione in essere e di un nuovo acquisto di
	 * controvalore ctvDelta fatto oggi.
	 */
	public static long determinaDataPosizioneOld(SaldoSuitability saldo, double ctvDelta) {
		long dataOld = determinaDataPtfControlloUnificatoCostiLiquidabilita(saldo, true);
		double ctv = Math.max(saldo.getCtv(), 0d);
		if (ctvDelta <= 0d || ctv + ctvDelta <= 0d) {
			return dataOld;
		}
		return (long) ((ctv * dataOld + ctvDelta * System.currentTimeMillis()) / (ctv + ctvDelta));
	}

	/**
	 * Data della posizione: per il portafoglio in essere la data di inizio (oggi se assente),
	 * per il delta oggi.
	 */
	public static long determinaDataPtfControlloUnificatoCostiLiquidabilita(SaldoSuitability saldo, boolean isPtfOld) {
		return isPtfOld ? toMillis(saldo.getDataInizio()) : System.currentTimeMillis();
	}

	/** Data aaaammgg in millisecondi; null o 0 vale oggi. */
	public static long toMillis(Integer data) {
		if (data == null || data.intValue() <= 0) {
			return System.currentTimeMillis();
		}
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(data.intValue() / 10000, data.intValue() / 100 % 100 - 1, data.intValue() % 100);
		return c.getTimeInMillis();
	}
}
