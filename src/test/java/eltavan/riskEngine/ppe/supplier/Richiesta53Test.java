package eltavan.riskEngine.ppe.supplier;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.eltavan.ambiente.GestoreAmbiente;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import eltavan.riskEngine.ppe.configurazione.AmbientePPE;
import eltavan.riskEngine.supplier.XMLCallSupplier;

/**
 * Richiesta 53 (titoli sostitutivi) attraverso XMLCallSupplier nella distribuzione base.
 */
public class Richiesta53Test {

	@BeforeClass
	public static void registraAmbiente() throws Exception {
		GestoreAmbiente.addAmbienteApplicativo(new AmbientePPE());
	}

	static String richiesta(String servizio) throws Exception {
		return new XMLCallSupplier().processRequest("<messaggio><testata><versione>1.0</versione><info2>T53</info2>"
				+ "<cliente>TEST</cliente><tipoRichiesta>53</tipoRichiesta></testata><richiesta53>"
				+ "<parametriPicking><bancaRete>03069</bancaRete><data>20251231</data>"
				+ "<importoInvestibile>0</importoInvestibile></parametriPicking>"
				+ "<parametriMifid><ndg>N001</ndg><codiceBanca>03069</codiceBanca><servizio>" + servizio + "</servizio>"
				+ "<rischio>3</rischio><espCon>2</espCon><hpPrevalente>5.0</hpPrevalente></parametriMifid>"
				+ "<portafoglioInEssereSostitutivi>"
				+ titolo("IT0000000002", 1) + titolo("LU0000000010", 1) + titolo("LU0000000011", 0)
				+ "</portafoglioInEssereSostitutivi></richiesta53></messaggio>");
	}

	private static String titolo(String codice, int sostitutivo) {
		return "<titoloInEssereSostitutivi><codice>" + codice + "</codice><ctv>20000.0</ctv><ctvDelta>0</ctvDelta>"
				+ "<sostitutivo>" + sostitutivo + "</sostitutivo></titoloInEssereSostitutivi>";
	}

	@Test
	public void sostitutiviPerITitoliDaSostituire() throws Exception {
		String r = richiesta("1");

		assertFalse(r, r.contains("<errore>"));
		assertTrue(r, r.contains("<esito>OK</esito>"));
		// il BTP 2035 (OBGVEUML) ha come primo sostituto il Bund 2030, della stessa asset class (aderenza 1)
		assertTrue(r, r.contains("<codice>IT0000000002</codice><titoliSostitutivi><titoloSostitutivo>DE0000000003<"));
		assertTrue(r, r.contains("<titoloPickingSostitutivi><codice>LU0000000010</codice>"));
		assertFalse(r, r.contains("<titoloPickingSostitutivi><codice>LU0000000011</codice>"));
		Matcher m = Pattern.compile("<titoliSostitutivi>(.*?)</titoliSostitutivi>").matcher(r);
		while (m.find()) {
			assertTrue(r, m.group(1).split("<titoloSostitutivo>").length - 1 <= 5);
		}
	}

	@Test
	public void modelloDiServizioSconosciutoAllaSuitability() throws Exception {
		String r = richiesta("7");

		assertTrue(r, r.contains("<errore><errnum>10</errnum><errstr><![CDATA[Modello di servizio non presente nei parametri di suitability]]>"));
	}
}
