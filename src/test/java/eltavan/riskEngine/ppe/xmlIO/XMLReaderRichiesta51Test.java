/*
 * Parses a fixed richiesta51 message with XMLReaderRichiesta51 and checks its call id, MiFID
 * parameters and two holdings. It then writes the parsed request back with XMLWriterRichiesta51
 * and parses the output again. Both parses must pass the same checks, so reader and writer have to
 * agree on every field that verifica inspects. A second test adds a PAC flag to the first holding
 * and follows it into the summed portfolio and the request's set of security codes.
 */
package eltavan.riskEngine.ppe.xmlIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.suitabilityEngine.model.ParametriMifid;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;

/**
 * Una richiesta51 con due titoli e parametri MiFID letta, riscritta e riletta.
 */
public class XMLReaderRichiesta51Test {

	/**
	 * The first holding has ctv 1000 and ctvDelta -250, so the tests expect 750 in the summed
	 * portfolio and -250 in the delta portfolio. The second holding carries no delta, liquidity
	 * flag or start date.
	 */
	private static final String XML = "<messaggio><testata><versione>1</versione><info2>T1</info2>"
			+ "<cliente>PPE</cliente><tipoRichiesta>51</tipoRichiesta></testata><richiesta51>"
			+ "<idChiamata>C1</idChiamata>"
			+ "<parametriPicking><codiceStrategia>STR01</codiceStrategia><bancaRete>03069</bancaRete>"
			+ "<data>20251231</data><classeRicchezza>CL1</classeRicchezza>"
			+ "<importoInvestibile>50000.0</importoInvestibile></parametriPicking>"
			+ "<parametriMifid><ndg>N001</ndg><codiceBanca>03069</codiceBanca><servizio>2</servizio>"
			+ "<rischio>3</rischio><espCon>2</espCon><hpPrevalente>5.0</hpPrevalente>"
			+ "<hpBucket><codice>1</codice><perc>0.3</perc></hpBucket>"
			+ "<hpBucket><codice>2</codice><perc>0.7</perc></hpBucket>"
			+ "<param><key>numOperazioniFrequenza</key><value>4</value></param></parametriMifid>"
			+ "<portafoglioTarget><codice>PM23</codice></portafoglioTarget>"
			+ "<portafoglioInEssere>"
			+ "<titolo><codice>IT0000000001</codice><ctv>1000.0</ctv><qta>1000.0</qta>"
			+ "<ctvDelta>-250.0</ctvDelta><illiquido>0</illiquido><dataInizio>20200115</dataInizio></titolo>"
			+ "<titolo><codice>LU0000000010</codice><ctv>5000.0</ctv><qta>50.0</qta></titolo>"
			+ "</portafoglioInEssere><vincoli/></richiesta51></messaggio>";

	@Test
	public void leggeERiscriveLaRichiesta() throws Exception {
		Richiesta51 r = (Richiesta51) new XMLReaderRichiesta51().leggi(XML).getRichiesta();
		verifica(r);
		SaldoSuitability somma = (SaldoSuitability) r.getPtfInEssereSomma().getSaldi().get(0);
		assertEquals(750.0, somma.getCtv(), 1e-9);
		assertEquals(-250.0, r.getPtfInEssereDelta().getSaldi().get(0).getCtv(), 1e-9);
		assertEquals("STR01", r.getParametriPicking().getCodiceStrategia());

		// The writer takes a whole Messaggio, so the parsed request is wrapped in one before it is
		// serialised.
		Messaggio m = new Messaggio();
		m.setRichiesta(r);
		String scritto = new XMLWriterRichiesta51().getXmlAsString(m);
		verifica((Richiesta51) new XMLReaderRichiesta51().leggi(scritto).getRichiesta());
	}

	/**
	 * La somma ha il codice completo del saldo in essere, che le riporta il flag PAC; il codice va
	 * fra i titoli della richiesta.
	 */
	@Test
	public void sommaConIlCodiceDelSaldoInEssere() throws Exception {
		// The flag goes right after the only illiquido element, so only IT0000000001 receives it.
		Richiesta51 r = (Richiesta51) new XMLReaderRichiesta51().leggi(XML.replace("<illiquido>0</illiquido>",
				"<illiquido>0</illiquido><flagPAC>1</flagPAC>")).getRichiesta();
		SaldoSuitability somma = (SaldoSuitability) r.getPtfInEssereSomma().getSaldi().get(0);
		assertEquals("IT0000000001", somma.getCodiceCompleto());
		assertTrue(somma.isPac());
		assertTrue(r.getCodiciTitoliSet().contains("IT0000000001"));
	}

	/**
	 * These checks run on both the first parse and the reparse of the written text, so any field
	 * asserted here is also covered for the round trip.
	 */
	private void verifica(Richiesta51 r) {
		assertEquals("C1", r.getIdChiamata());
		ParametriMifid m = r.getParametriMifid();
		assertEquals("2", m.getServizio());
		assertEquals("3", m.getRischio());
		assertEquals("03069", m.getCodiceBanca());
		assertEquals(5.0, m.getHpPrevalente(), 1e-9);
		assertEquals(2, m.getHpBucketList().size());
		// Index 1 must hold the bucket with perc 0.7, the second one in the XML, so the buckets
		// keep their document order.
		assertEquals(0.7, m.getHpBucketList().get(1).getPerc(), 1e-9);
		assertEquals("4", m.getParamByKey("numOperazioniFrequenza"));
		assertEquals(2, r.getPtfInEssere().getSaldi().size());
		SaldoSuitability s1 = (SaldoSuitability) r.getPtfInEssere().getSaldi().get(0);
		SaldoSuitability s2 = (SaldoSuitability) r.getPtfInEssere().getSaldi().get(1);
		assertEquals("IT0000000001", s1.getCodiceCompleto());
		assertEquals(1000.0, s1.getCtv(), 1e-9);
		assertEquals(Integer.valueOf(20200115), s1.getDataInizio());
		assertEquals("LU0000000010", s2.getCodice());
		assertEquals(50.0, s2.getQuantita(), 1e-9);
	}
}
