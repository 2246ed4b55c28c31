/*
 * Exercises request 42 in the base deployment, both as XML and as type-42 records on the socket
 * server. The cases cover two portfolios, the PAA model used as the second portfolio, an unknown
 * risk level, CHECK_AD with identical portfolios, and an unhandled type.
 */
package eltavan.riskEngine.ppe.supplier;

import static eltavan.riskEngine.ppe.supplier.ConfrontoPortafogli.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.supplier.XMLCallSupplier;

/**
 * Richiesta 42 nel deployment base: XML (XMLCallSupplier) e tracciato di tipo 42 (server socket).
 * La base scrive come tev l'aderenza con la matrice identita'.
 */
public class Richiesta42Test {

	@BeforeClass
	public static void ambiente() throws Exception {
		registra("");
	}

	@Test
	public void confrontaDuePortafogli() throws Exception {
		String r = xml42("2", null, true);
		assertFalse(r, r.contains("<errore>"));
		// Allocation 1 of portfolio 1 puts 0.6 on OBGVEUBR (IT0000000001 6000 of 10000).
		assertEquals(0.6, peso(r, 1, "OBGVEUBR"), 1e-9);
		assertEquals(0.1, peso(r, 1, "MNEU"), 1e-9);
		assertEquals(0.2, peso(r, 2, "AZUS"), 1e-9);
		// For portfolio 2, w'w = 0.25 + 0.09 + 0.04 = 0.38, so the value written here is 1 -
		// 0.06/0.38 ≈ 0.842.
		assertEquals(ADERENZA_IDENTITA, valore(r, "tev"), 1e-9);
		// limite: varianza 0.000416105 della tabella (1.1 w'Sw supera 0.000260081)
		assertEquals(1 - TEV * TEV / 0.000416105, valore(r, "aderenza"), 1e-9);
	}

	@Test
	public void senzaSecondoPortafoglioUsaIlModelloDelPAA() throws Exception {
		// With no portfolio 2, allocation 2 is the PAA model for service 1 and risk 2, where
		// OBCPEU weighs 0.15.
		String r = xml42("2", null, false);
		assertFalse(r, r.contains("<errore>"));
		assertEquals(0.15, peso(r, 2, "OBCPEU"), 1e-9);
		assertTrue(r, valore(r, "aderenza") > 0 && valore(r, "aderenza") < 1);

		// Risk 7 has no model, so the answer is error 5.
		r = xml42("7", null, false);
		assertTrue(r, r.contains("<errnum>5</errnum>")
				&& r.contains("Portafoglio modello non disponibile in base alla valorizzazione proposta"));
	}

	@Test
	public void checkAdConPortafogliUgualiAlModello() throws Exception {
		// con CHECK_AD, vecchio e nuovo portafoglio uguali al modello PM12: nessuno spazio libero per AC
		String t = "<titolo><codice>LU0000000008</codice><ctv>1000</ctv></titolo>"
				+ "<titolo><codice>IT0000000001</codice><ctv>2500</ctv></titolo>"
				+ "<titolo><codice>IT0000000002</codice><ctv>2500</ctv></titolo>"
				+ "<titolo><codice>IT0000000005</codice><ctv>1500</ctv></titolo>"
				+ "<titolo><codice>LU0000000010</codice><ctv>1500</ctv></titolo>"
				+ "<titolo><codice>LU0000000011</codice><ctv>1000</ctv></titolo>";
		// CHECK_AD is global configuration, so it is reset in finally to keep it from leaking into
		// the other tests.
		PPEVariablesI.CHECK_AD.setValue("true");
		try {
			String r = new XMLCallSupplier().processRequest("<messaggio><testata><versione>1</versione><info2>T42</info2>"
					+ "<cliente>TEST</cliente><tipoRichiesta>42</tipoRichiesta></testata><richiesta42><parametriMifid>"
					+ "<ndg>N001</ndg><codiceBanca>03069</codiceBanca><servizio>1</servizio><rischio>2</rischio>"
					+ "<hpPrevalente>5.0</hpPrevalente></parametriMifid>" + t + "<portafoglio2>" + t
					+ "</portafoglio2></richiesta42></messaggio>");
			assertFalse(r, r.contains("<errore>"));
			// Both portfolios total 10000 and are identical, so d is zero and aderenza is 1 - 0 =
			// 1.
			assertEquals(1.0, valore(r, "aderenza"), 1e-9);
		} finally {
			PPEVariablesI.CHECK_AD.setValue("false");
		}
	}

	@Test
	public void tracciato42() throws Exception {
		// The portfolio follows each holding with seven fields and closes with the counters 0;0;3
		// and the flag N.
		String record = "P006;1;I42;T1;PPE;42;;;;;N001;03069;1;2;2;1;5.0;1;100000;SF1;200000;10;5;2;1;0;20250101;2:1;"
				+ "IT0000000001;6000;0;6000;0;0;20200115;LU0000000010;3000;0;30;0;0;20200115;"
				+ "LU0000000008;1000;0;10;0;0;20200115;0;0;3;N";
		String r = tracciato(record);
		assertTrue(r, r.startsWith("P007;1;T1;PPE;42;;;N001;"));
		String[] campi = r.split(";");
		// Field 9 of the reply is checked to lie strictly between 0 and 1.
		assertTrue(r, Double.parseDouble(campi[9]) > 0 && Double.parseDouble(campi[9]) < 1);

		r = tracciato(record.replace(";PPE;42;", ";PPE;43;"));
		// The same record typed 43 is refused with code 10 and no further fields.
		assertEquals("P007;1;T1;PPE;43;10;Tipo richiesta non gestito: 43;", r);
	}
}
