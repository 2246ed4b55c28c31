package eltavan.riskEngine.ppe.supplier;

import static org.junit.Assert.assertTrue;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;

import org.junit.BeforeClass;
import org.junit.Test;

import eltavan.riskEngine.supplier.XMLCallSupplier;

/**
 * Richiesta 53 nel deployment del cliente 14: il sostituto ha la stessa asset class, e nessun altro fondo e' AZEU. La
 * mappatura e' quella di ini/ senza XS0000000007, titolo del catalogo che resta candidato.
 */
public class Richiesta53Cliente14Test extends Richiesta53Variante {

	@BeforeClass
	public static void mappaturaSenzaUnTitolo() {
		PAAEngineVariablesI.mappaturaFile.setValue("../src/test/resources/ppe/PAAMappaturaSenzaXS0000000007.txt");
	}

	String cliente() {
		return "14";
	}

	String[][] attesi() {
		return new String[][] { { "IT0000000002", "DE0000000003;DE0000000003;;;;;;" }, { "LU0000000010", null } };
	}

	/** Un candidato senza mappatura e' scartato: la richiesta ha risposta e non lo propone. */
	@Test
	public void candidatoSenzaMappaturaScartato() throws Exception {
		String r = richiesta("1", "");
		assertTrue(r, r.contains("<esito>OK</esito>") && !r.contains("XS0000000007"));
	}

	/** Un titolo da sostituire senza mappatura non ha sostituti: la richiesta ha risposta. */
	@Test
	public void sostituendoSenzaMappaturaSenzaSostituti() throws Exception {
		String r = new XMLCallSupplier().processRequest("<messaggio><testata><versione>1.0</versione><info2>T53</info2>"
				+ "<cliente>TEST</cliente><tipoRichiesta>53</tipoRichiesta></testata><richiesta53><parametriPicking>"
				+ "<bancaRete>03069</bancaRete><data>20251231</data><importoInvestibile>0</importoInvestibile></parametriPicking>"
				+ "<parametriMifid><ndg>N001</ndg><codiceBanca>03069</codiceBanca><servizio>1</servizio><rischio>3</rischio>"
				+ "<espCon>2</espCon><hpPrevalente>5.0</hpPrevalente></parametriMifid><portafoglioInEssereSostitutivi>"
				+ "<titoloInEssereSostitutivi><codice>XS0000000007</codice><ctv>20000.0</ctv><ctvDelta>5000</ctvDelta>"
				+ "<sostitutivo>1</sostitutivo></titoloInEssereSostitutivi></portafoglioInEssereSostitutivi></richiesta53></messaggio>");
		assertTrue(r, r.contains("<codice>XS0000000007</codice><titoliSostitutivi></titoliSostitutivi>") && r.contains("<esito>OK</esito>"));
	}
}
