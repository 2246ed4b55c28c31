/*
 * Runs request type 52, which splits one client's holdings across projects, through
 * XMLCallSupplier. progetto, strumento and titolo build XML fragments, and xml wraps them with the
 * MiFID header and a service code. ctvPartizionati reads the ctv of each partition from the reply.
 * The standard holdings total 30000+40000+20000+10000 = 100000, so valid cases set project
 * capitals that add up to that figure. The error tests expect codes 8 or 9 with outcome KO.
 */
package eltavan.riskEngine.ppe.supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import it.eltavan.ambiente.GestoreAmbiente;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import eltavan.riskEngine.ppe.configurazione.AmbientePPE;
import eltavan.riskEngine.supplier.XMLCallSupplier;

/**
 * Richiesta 52 (ripartizione multi-progetto) attraverso XMLCallSupplier nella distribuzione base.
 */
public class Richiesta52Test {

	/**
	 * AmbientePPE must be registered before any supplier call in this class.
	 */
	@BeforeClass
	public static void registraAmbiente() throws Exception {
		GestoreAmbiente.addAmbienteApplicativo(new AmbientePPE());
	}

	/**
	 * finalita is always CASA and priorita always 0. strumenti is pasted in as given; an empty
	 * string means no assigned instruments.
	 */
	static String progetto(String rischio, int hp, String capitale, String strumenti) {
		return "<infoProgetto><rischio>" + rischio + "</rischio><hpPrevalente>" + hp + "</hpPrevalente><capitale>" + capitale
				+ "</capitale><finalita>CASA</finalita><priorita>0</priorita>" + strumenti + "</infoProgetto>";
	}

	static String strumento(String codice, String ctv) {
		return "<strumentoAssegnato><codice>" + codice + "</codice><ctv>" + ctv + "</ctv></strumentoAssegnato>";
	}

	/**
	 * An empty servizio produces an empty servizio tag, which the first precondition case relies
	 * on.
	 */
	static String xml(String servizio, String titoli, String progetti) {
		return "<messaggio><testata><versione>1.0</versione><info2>T52</info2><cliente>TEST</cliente>"
				+ "<tipoRichiesta>52</tipoRichiesta></testata><richiesta52><idChiamata>C52</idChiamata>"
				+ "<parametriMifid><ndg>N001</ndg><codiceBanca>03069</codiceBanca><servizio>" + servizio + "</servizio>"
				+ "<rischio>3</rischio><espCon>4</espCon><hpPrevalente>10.0</hpPrevalente></parametriMifid>"
				+ titoli + progetti + "</richiesta52></messaggio>";
	}

	static String titolo(String codice, String ctv) {
		return "<titolo><codice>" + codice + "</codice><ctv>" + ctv + "</ctv></titolo>";
	}

	/** Titoli detenuti direttamente: doppio codice isin.isin (un fondo in polizza sarebbe fondo.polizza). */
	static final String TITOLI = titolo("IT0000000001.IT0000000001", "30000") + titolo("LU0000000010.LU0000000010", "40000")
			+ titolo("LU0000000011.LU0000000011", "20000") + titolo("IT0000000005.IT0000000005", "10000");

	/** Ctv di ciascun portafoglio partizionato. */
	static double[] ctvPartizionati(String risposta) {
		// The array holds at most three partitions; a fourth match would throw
		// ArrayIndexOutOfBoundsException. copyOf trims the array to the number found. The pattern
		// has no minus sign, so a negative ctv would not match.
		Matcher m = Pattern.compile("<ptfPartizionato><ctv>([0-9.E]+)</ctv>").matcher(risposta);
		double[] ctv = new double[3];
		int n = 0;
		while (m.find())
			ctv[n++] = Double.parseDouble(m.group(1));
		return java.util.Arrays.copyOf(ctv, n);
	}

	@Test
	public void ripartizioneOttimaSuDueProgetti() throws Exception {
		// The capitals 40000 + 60000 equal the 100000 held. The first project, risk 1 over 3
		// years, is assigned 10000 of the 20000 in LU0000000011.
		String risposta = new XMLCallSupplier().processRequest(xml("1", TITOLI,
				progetto("1", 3, "40000", strumento("LU0000000011", "10000")) + progetto("4", 15, "60000", "")));
		assertTrue(risposta, risposta.contains("<esito>OTTIMO</esito>"));
		double[] ctv = ctvPartizionati(risposta);
		assertEquals(risposta, 2, ctv.length);
		assertEquals(risposta, 40000, ctv[0], 2);
		assertEquals(risposta, 60000, ctv[1], 2);
		// il progetto prudente tiene il BTP e, per intero, l'azionario USA che gli e' assegnato
		String primo = risposta.substring(risposta.indexOf("<ptfPartizionato>"), risposta.indexOf("</ptfPartizionato>"));
		// The first partition holds the whole 30000 of IT0000000001 plus the assigned 10000: 30000
		// + 10000 = 40000, its capital.
		assertTrue(risposta, primo.contains("IT0000000001]]></codice><ctv>30000.0</ctv>"));
		assertTrue(risposta, primo.contains("LU0000000011]]></codice><ctv>10000.0</ctv>"));
	}

	@Test
	public void controlliPreliminariDannoErrore9() throws Exception {
		// Codes with POL1 after the dot stand for funds held in a policy, while the other holding
		// uses the isin.isin form.
		String polizza = titolo("IT0000000001.IT0000000001", "50000") + titolo("LU0000000010.POL1", "30000")
				+ titolo("LU0000000011.POL1", "20000");
		// Each row pairs a request with the message expected under error 9. The conditions are:
		// empty service; a policy fund assigned to a project; 30000 assigned to a project with
		// capital 20000; a capital of 90000 against 100000 held; and 30000 + 10000 = 40000
		// assigned against a capital of 35000.
		String[][] casi = {
				{ xml("", TITOLI, progetto("3", 10, "100000", "")), "Modello di servizio mancante" },
				{ xml("1", polizza, progetto("3", 10, "100000", strumento("LU0000000010.POL1", "30000"))),
						"Polizze in portafoglio non compatibili con strumenti progetti" },
				{ xml("1", TITOLI, progetto("1", 3, "20000", strumento("IT0000000001", "30000")) + progetto("4", 15, "80000", "")),
						"Ctv titoli in progetto maggiore del capitale di progetto" },
				{ xml("1", TITOLI, progetto("3", 10, "90000", "")), "Ctv totale di portafoglio diverso da totale capitali progetto" },
				{ xml("1", TITOLI, progetto("1", 3, "35000", strumento("IT0000000001", "30000")
						+ strumento("IT0000000005", "10000")) + progetto("4", 15, "65000", "")),
						"Somma ctv titoli in progetto maggiore di capitale progetto" } };
		// Each case uses a new XMLCallSupplier and must produce both the message and outcome KO.
		for (String[] caso : casi) {
			String risposta = new XMLCallSupplier().processRequest(caso[0]);
			assertTrue(risposta, risposta.contains("<errnum>9</errnum><errstr><![CDATA[" + caso[1] + "]]>"));
			assertTrue(risposta, risposta.contains("<esito>KO</esito>"));
		}
	}

	@Test
	public void assegnazioniIncompatibiliDannoErrore8() throws Exception {
		// The whole 10000 of IT0000000005 is assigned to both projects at once, which gives error
		// 8 at the first step.
		String risposta = new XMLCallSupplier().processRequest(xml("1", TITOLI,
				progetto("1", 3, "50000", strumento("IT0000000005", "10000"))
						+ progetto("4", 15, "50000", strumento("IT0000000005", "10000"))));
		assertTrue(risposta, risposta.contains("<errnum>8</errnum><errstr><![CDATA[VINCOLI NON COERENTI 1 STEP]]>"));
		assertTrue(risposta, risposta.contains("<esito>KO</esito>"));
	}

	/** Progetto con un rischio senza portafoglio modello: la verifica dei parametri fallisce. */
	@Test
	public void parametriMultiprogettoNonValidiDannoErrore9() throws Exception {
		// A single project with risk 9 and the full 100000 of capital.
		String risposta = new XMLCallSupplier().processRequest(xml("1", TITOLI, progetto("9", 10, "100000", "")));
		assertTrue(risposta, risposta.contains("<errnum>9</errnum>"));
		assertTrue(risposta, risposta.contains("<esito>KO</esito>"));
	}
}
