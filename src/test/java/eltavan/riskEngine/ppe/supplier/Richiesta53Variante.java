package eltavan.riskEngine.ppe.supplier;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.eltavan.ambiente.GestoreAmbiente;
import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

import eltavan.riskEngine.ppe.configurazione.AmbientePPE;
import eltavan.riskEngine.supplier.XMLCallSupplier;

/**
 * Richiesta 53 XML nella base e nei deployment dei clienti (GestoreProdottiSostitutiviN): il BTP
 * 2035 e il Fondo Azioni Europa da sostituire, con 5000 da reinvestire, il Fondo Azioni USA no. Ogni
 * sottoclasse registra il suo deployment e dice i primi sostituti attesi.
 */
public abstract class Richiesta53Variante {

	private static boolean registrato;

	/** NUMERO_CLIENTE del deployment. */
	abstract String cliente();

	/** Per ogni titolo da sostituire: codice nella risposta e primo sostituto (null se nessuno). */
	abstract String[][] attesi();

	/** Codice del titolo nella richiesta. */
	String codice(String isin) {
		return isin;
	}

	/** Altri dati della richiesta, dopo il portafoglio. */
	String altriDati() {
		return "";
	}

	/** Se il Fondo Azioni Europa e' da sostituire. */
	boolean fondoDaSostituire() {
		return true;
	}

	@Before
	public void registraAmbiente() throws Exception {
		if (!registrato) {
			PAAEngineVariablesI.NUMERO_CLIENTE.setValue(cliente());
			GestoreAmbiente.addAmbienteApplicativo(new AmbientePPE());
			registrato = true;
		}
	}

	String richiesta(String servizio, String altriDati) throws Exception {
		return richiesta(servizio, altriDati, "03069");
	}

	String richiesta(String servizio, String altriDati, String banca) throws Exception {
		return new XMLCallSupplier().processRequest("<messaggio><testata><versione>1.0</versione><info2>T53</info2>"
				+ "<cliente>TEST</cliente><tipoRichiesta>53</tipoRichiesta></testata><richiesta53>"
				+ "<parametriPicking><bancaRete>" + banca + "</bancaRete><data>20251231</data>"
				+ "<importoInvestibile>0</importoInvestibile></parametriPicking>"
				+ "<parametriMifid><ndg>N001</ndg><codiceBanca>" + banca + "</codiceBanca><servizio>" + servizio + "</servizio>"
				+ "<rischio>3</rischio><espCon>2</espCon><hpPrevalente>5.0</hpPrevalente></parametriMifid>"
				+ "<portafoglioInEssereSostitutivi>" + titolo("IT0000000002", true) + titolo("LU0000000010", fondoDaSostituire())
				+ titolo("LU0000000011", false) + "</portafoglioInEssereSostitutivi>" + altriDati + "</richiesta53></messaggio>");
	}

	private String titolo(String isin, boolean sostitutivo) {
		return "<titoloInEssereSostitutivi><codice>" + codice(isin) + "</codice><ctv>20000.0</ctv><ctvDelta>"
				+ (sostitutivo ? 5000 : 0) + "</ctvDelta><sostitutivo>" + (sostitutivo ? 1 : 0) + "</sostitutivo></titoloInEssereSostitutivi>";
	}

	/** Controlla esito OK, i primi sostituti e al piu' 5 sostituti per titolo. */
	void verifica(String r, String[][] attesi) {
		assertFalse(r, r.contains("<errore>"));
		assertTrue(r, r.contains("<esito>OK</esito>"));
		for (String[] a : attesi) {
			assertTrue(r, r.contains("<titoloPickingSostitutivi><codice>" + a[0] + "</codice><titoliSostitutivi>"
					+ (a[1] == null ? "</titoliSostitutivi>" : "<titoloSostitutivo>" + a[1] + "</titoloSostitutivo>")));
		}
		assertFalse(r, r.contains("<codice>" + codice("LU0000000011") + "</codice><titoliSostitutivi>"));
		Matcher m = Pattern.compile("<titoliSostitutivi>(.*?)</titoliSostitutivi>").matcher(r);
		while (m.find()) {
			assertTrue(r, m.group(1).split("<titoloSostitutivo>").length - 1 <= 5);
		}
	}

	@Test
	public void sostitutiviPerITitoliDaSostituire() throws Exception {
		verifica(richiesta("1", altriDati()), attesi());
	}
}
