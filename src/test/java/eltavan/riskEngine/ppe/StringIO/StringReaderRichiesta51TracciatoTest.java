/*
 * Parses one type-51 record with StringReaderRichiesta51Tracciato.loadString and checks the
 * Messaggio it returns. The checks cover the header type, the MiFID parameters read from the
 * record, and the two holdings of the portfolio in place, with their summed and illiquid views.
 */
package eltavan.riskEngine.ppe.StringIO;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.ppe.model.Richiesta51Tracciato;
import eltavan.riskEngine.suitabilityEngine.model.ParametriMifid;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;

/**
 * Un record di tipo 51: testata, picking, 18 campi MiFID, un'asset class, nessun vincolo, due
 * titoli, poi i contatori e il flag segue.
 */
public class StringReaderRichiesta51TracciatoTest {

	/**
	 * Each holding takes seven fields. The second holding's code is two codes joined by a dot, and
	 * the record ends with the counters and the flag N.
	 */
	private static final String RECORD = "P006;1;I1;T1;PPE;51;"
			+ "20251231;STR01;03069;50000;"
			+ "N001;03069;2;3;2;1;5.0;1;100000;SF1;200000;10;5;2;1;0;20250101;1:0.3,2:0.7;"
			+ "AZEU;1.0;"
			+ "IT0000000001;1000;-250;1000;-250;0;20200115;"
			+ "LU0000000014.LU0000000010;5000;;50;;1;;"
			+ "1;0;2;N";

	@Test
	public void leggeTitoliEParametriMifid() throws Exception {
		Messaggio m = new StringReaderRichiesta51Tracciato().loadString(RECORD);
		assertEquals(51, m.getTestata().getTipoRichiesta());
		Richiesta51Tracciato r = (Richiesta51Tracciato) m.getRichiesta();

		ParametriMifid mifid = r.getParametriMifid();
		assertEquals("N001", mifid.getNdg());
		assertEquals("2", mifid.getServizio());
		assertEquals("3", mifid.getRischio());
		assertEquals(5.0, mifid.getHpPrevalente(), 1e-9);
		assertEquals(2, mifid.getOpBreve());
		// The bucket field 1:0.3,2:0.7 yields two buckets, and the first has percentage 0.3.
		assertEquals(2, mifid.getHpBucketList().size());
		assertEquals(0.3, mifid.getHpBucketList().get(0).getPerc(), 1e-9);

		assertEquals(2, r.getPtfInEssere().getSaldi().size());
		SaldoSuitability s1 = (SaldoSuitability) r.getPtfInEssere().getSaldi().get(0);
		SaldoSuitability polizza = (SaldoSuitability) r.getPtfInEssere().getSaldi().get(1);
		assertEquals("IT0000000001", s1.getCodice());
		assertEquals(1000.0, s1.getCtv(), 1e-9);
		// The summed portfolio nets the two amounts of the first holding, 1000 + (-250) = 750,
		// while ptfInEssere keeps the raw 1000.
		assertEquals(750.0, r.getPtfInEssereSomma().getSaldi().get(0).getCtv(), 1e-9);
		assertEquals(Integer.valueOf(0), r.getIlliquidiMap().get("IT0000000001"));
		// From LU0000000014.LU0000000010 the part after the dot becomes the second code and the
		// holding is flagged as composite; the trailing N is stored as the segue property.
		assertEquals("LU0000000010", polizza.getSecondoCodice());
		assertEquals(true, polizza.isSaldoCodiceComposto());
		assertEquals("N", polizza.getProperty("segue"));
	}
}
