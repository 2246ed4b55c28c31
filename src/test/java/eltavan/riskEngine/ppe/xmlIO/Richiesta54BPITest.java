package eltavan.riskEngine.ppe.xmlIO;

import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import eltavan.riskEngine.suitabilityEngine.supplier.InizializzazioneSuitabilityDaFile;
import eltavan.riskEngine.supplier.XMLCallSupplier;

/**
 * Richiesta 54 del deployment 0 con l'impostazione bpi del motore (ini/ParametriSuitability.csv):
 * con bpi = S la richiesta e' BPI e i titoli portano il costo BPI del catalogo, che qui ferma il
 * massimo allocabile al controllo dei costi; con bpi = N il costo BPI non conta.
 */
public class Richiesta54BPITest {

	private static String richiesta54(Richiesta54Test base, final String bpi) throws Exception {
		new InizializzazioneSuitabilityDaFile() {
			@Override
			protected List<Map<String, String>> leggi(String nome) throws IOException {
				List<Map<String, String>> righe = super.leggi(nome);
				for (Map<String, String> riga : righe)
					if ("bpi".equals(riga.get("chiave")))
						riga.put("valore", bpi);
				return righe;
			}
		}.init();
		return new XMLCallSupplier().processRequest(base.richiesta("1", false));
	}

	@Test
	public void costoBPISoloConImpostazioneBpi() throws Exception {
		// deployment 0: determinaSaldo costruisce il saldo dal catalogo (costo BPI compreso) solo li'
		Richiesta54Test base = new Richiesta54Test() {
			protected String cliente() {
				return "0";
			}
		};
		base.registraAmbiente();

		String risposta = richiesta54(base, "N");
		assertTrue(risposta, risposta.contains("<codice>IT0000000001</codice><ctvMassimo>21273.0</ctvMassimo>"));
		risposta = richiesta54(base, "S");
		assertTrue(risposta, risposta.contains("<codice>IT0000000001</codice><ctvMassimo>0.0</ctvMassimo>"));
	}
}
