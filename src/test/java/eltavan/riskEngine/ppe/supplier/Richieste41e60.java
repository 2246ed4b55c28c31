/*
 * Shared base for the request 41 and 60 tests. registra picks the deployment; richiesta41 and
 * richiesta60 build the inner XML and send it through invia to XMLCallSupplier; famiglieEstese
 * issues an evolved 60 straight to the factory supplier. The assert helpers check the returned XML
 * by plain string search, so they depend on the exact tag order of the response.
 */
package eltavan.riskEngine.ppe.supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.eltavan.ambiente.GestoreAmbiente;
import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;

import java.util.List;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.ppe.configurazione.AmbientePPE;
import eltavan.riskEngine.ppe.model.FamigliaStrategieEstesa;
import eltavan.riskEngine.ppe.model.Richiesta60;
import eltavan.riskEngine.supplier.XMLCallSupplier;

/**
 * Richieste 41 (portafoglio modello) e 60 (famiglie di strategie) come le riceve il server
 * XML-RPC, nel deployment scelto da ciascuna sottoclasse (una JVM per classe di test).
 */
abstract class Richieste41e60 {

	/** Imposta il deployment come farebbe il suo PPEEngine.ini e registra l'ambiente. */
	static void registra(String cliente) throws Exception {
		// Meant to be called from each subclass's once-per-class setup, before any request helper.
		PAAEngineVariablesI.NUMERO_CLIENTE.setValue(cliente);
		GestoreAmbiente.addAmbienteApplicativo(new AmbientePPE());
	}

	static String richiesta41(String ptfModello, String servizio, String rischio) throws Exception {
		// Defaults hpPrevalente to 1.5; callers pass an empty ptfModello when no model code
		// element is wanted.
		return richiesta41(ptfModello, servizio, rischio, "1.5");
	}

	static String richiesta41(String ptfModello, String servizio, String rischio, String hpPrevalente) throws Exception {
		return invia("<richiesta41>" + ptfModello + "<parametriMifid><servizio>" + servizio + "</servizio><rischio>"
				+ rischio + "</rischio><hpPrevalente>" + hpPrevalente + "</hpPrevalente></parametriMifid></richiesta41>");
	}

	static String richiesta60(String servizio, String bancaRete) throws Exception {
		return invia("<richiesta60><servizio>" + servizio + "</servizio><bancaRete>" + bancaRete
				+ "</bancaRete></richiesta60>");
	}

	private static String invia(String richiesta) throws Exception {
		// Every request gets the same header, version 1.0 and client TEST; the response is the XML
		// string the supplier returns.
		return new XMLCallSupplier().processRequest("<messaggio><testata><versione>1.0</versione>"
				+ "<cliente>TEST</cliente></testata>" + richiesta + "</messaggio>");
	}

	/** Richiesta 60 "evoluta" per chiamata Java, con il supplier del deployment. */
	static List<FamigliaStrategieEstesa> famiglieEstese(String servizio, String bancaRete) throws Exception {
		Richiesta60 richiesta = new Richiesta60();
		richiesta.setServizio(servizio);
		richiesta.setBancaRete(bancaRete);
		// The evolved flag asks for the extended families, which are read back from the request
		// object after processing.
		richiesta.setEvoluta(true);
		Messaggio messaggio = new Messaggio();
		messaggio.setRichiesta(richiesta);
		it.eltavan.ppe.supplierImpl.SupplierFactory.getSupplierImpl().processRequest(messaggio);
		return richiesta.getListaFamigliaStrategieEstesa();
	}

	static void assertSenzaErrore(String risposta) {
		assertFalse(risposta, risposta.contains("<errore>"));
	}

	static void assertErrore(String risposta, int codice, String testo) {
		// Matches the error block exactly, number and CDATA text included, so any changed message
		// fails the check.
		assertTrue(risposta, risposta.contains("<errore><errnum>" + codice + "</errnum><errstr><![CDATA[" + testo
				+ "]]></errstr></errore>"));
	}

	/** Le tre famiglie di parametriPPE.xml per il servizio 1 e la banca 03069. */
	static void assertFamiglie(String risposta) {
		assertSenzaErrore(risposta);
		assertTrue(risposta, risposta.contains("<strategia><codiceStrategia>FAM01</codiceStrategia>"
				+ "<descrizioneStrategia>Obbligazionaria</descrizioneStrategia><priorita>1</priorita>"));
		assertTrue(risposta, risposta.contains("<codiceStrategia>FAM03</codiceStrategia>"));
	}

	/** Un solo portafoglio in listaPtfTargetAC, con il codice dato e pesi di somma 1. */
	static void assertPortafoglioUnico(String risposta, String codice) {
		assertSenzaErrore(risposta);
		// A response without the list makes indexOf return -1 and substring throw, failing the
		// test; the slice stops before the closing tag.
		String lista = risposta.substring(risposta.indexOf("<listaPtfTargetAC>"), risposta.indexOf("</listaPtfTargetAC>"));
		assertTrue(risposta, lista.startsWith("<listaPtfTargetAC><portafoglioTarget><codice>" + codice + "</codice>"));
		// Splitting on a tag yields one piece more than its occurrences, hence the minus one: a
		// single portfolio gives two pieces.
		assertEquals(risposta, 1, lista.split("<portafoglioTarget>").length - 1);
		double somma = 0;
		for (String peso : lista.split("<peso>")) {
			// The first piece starts with a tag and adds 0; each later piece begins with the
			// weight text up to the next '<', e.g. 0.4</peso> adds 0.4.
			somma += peso.startsWith("<") ? 0 : Double.parseDouble(peso.substring(0, peso.indexOf('<')));
		}
		// A tolerance of 1e-9 absorbs floating-point rounding in the sum.
		assertEquals(risposta, 1, somma, 1e-9);
	}

	/**
	 * Un solo portafoglio in listaPtfTargetAC, con il codice dato e le sei classi del PM12
	 * (servizio 1, rischio 2) di PAAPortafogliModello.txt.
	 */
	static void assertPortafoglioPM12(String risposta, String codice) {
		assertSenzaErrore(risposta);
		String lista = risposta.substring(risposta.indexOf("<listaPtfTargetAC>"), risposta.indexOf("</listaPtfTargetAC>"));
		assertTrue(risposta, lista.startsWith("<listaPtfTargetAC><portafoglioTarget><codice>" + codice + "</codice>"));
		// Six asset allocation items in the whole list, counted with the same split-minus-one
		// rule.
		assertEquals(risposta, 6, lista.split("<assetAllocationItem>").length - 1);
		assertEquals(risposta, 1, lista.split("<portafoglioTarget>").length - 1);
		assertTrue(risposta, lista.contains("<codice>OBGVEUBR</codice><descrizione>Obbl.Gov. Euro breve termine</descrizione>"));
		assertTrue(risposta, lista.contains("<codice>AZUS</codice>"));
		assertTrue(risposta, lista.contains("<peso>0.25</peso>"));
	}
}
