package it.eltavan.utility.engines;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Date come interi AAAAMMGG. La conversione da intero e' permissiva: un giorno o mese fuori
 * intervallo scorre nel successivo (20230230 diventa il 2 marzo 2023), cosi' che il ritorno a
 * intero mostri che la data non era valida.
 */
public final class EngineDateUtils {

	private EngineDateUtils() {
	}

	public static int dateToInt(Date data) {
		Calendar c = Calendar.getInstance();
		c.setTime(data);
		return calendarToInt(c);
	}

	public static Calendar intToCalendar(int data) {
		return new GregorianCalendar(data / 10000, (data / 100) % 100 - 1, data % 100);
	}

	public static Date intToDate(int data) {
		return intToCalendar(data).getTime();
	}

	/** Data AAAAMMGG spostata del numero di giorni dato (anche negativo). */
	public static int aggiungiGiorni(int data, int giorni) {
		Calendar c = intToCalendar(data);
		c.add(Calendar.DAY_OF_MONTH, giorni);
		return calendarToInt(c);
	}

	private static int calendarToInt(Calendar c) {
		return c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH);
	}
}
