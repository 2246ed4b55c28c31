package it.eltavan.ppe.supplierImpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.eltavan.ambiente.GestoreAmbiente;
import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.dataObject.RequestObject;
import eltavan.riskEngine.ppe.configurazione.AmbientePPE;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Richiesta61;
import eltavan.riskEngine.ppe.model.Richiesta62;
import eltavan.riskEngine.ppe.supplier.Richiesta55Test;
import eltavan.riskEngine.suitabilityEngine.model.InfoAggiuntivaSE;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.utility.RiskEngineException;

/**
 * Richieste 61 (titoli di catalogo del modello di servizio non detenuti) e 62 (candidati allo
 * switch-out) del cliente 18, con la chiamata Java sul supplier del deployment, costruite dai dati
 * di una 51 (la 61 la contiene, con il suo portafoglio e i suoi parametri MiFID).
 */
public class Richiesta61e62Test {

	@BeforeClass
	public static void registraAmbiente() throws Exception {
		PAAEngineVariablesI.NUMERO_CLIENTE.setValue("18");
		GestoreAmbiente.addAmbienteApplicativo(new AmbientePPE());
	}

	/** Titolo in essere con la proprieta' TOSWITCH. */
	private static String titolo(String codice, int ctv, String toSwitch) {
		return "<titolo><codice>" + codice + "</codice><ctv>" + ctv + "</ctv><qta>" + ctv + "</qta><ctvDelta>0</ctvDelta>"
				+ "<property><key>TOSWITCH</key><value>" + toSwitch + "</value></property></titolo>";
	}

	private static void elabora(RequestObject richiesta) throws RiskEngineException {
		Messaggio m = new Messaggio();
		m.setRichiesta(richiesta);
		SupplierFactory.getSupplierImpl().processRequest(m);
	}

	private static List<String> descrivi(List<Saldo> saldi) {
		List<String> l = new ArrayList<String>();
		for (Saldo s : saldi) {
			StringBuilder sb = new StringBuilder(s.getCodice());
			for (InfoAggiuntivaSE p : ((SaldoSuitability) s).getProperties())
				sb.append(' ').append(p.getKey()).append('=').append(p.getValue());
			l.add(sb.toString());
		}
		return l;
	}

	@Test
	public void richiesta61TitoliDelCatalogoNonDetenuti() throws Exception {
		Richiesta51 r51 = Richiesta55Test.richiesta51(titolo("IT0000000001", 30000, "0") + titolo("LU0000000010", 20000, "0"));
		elabora(new Richiesta61(r51));

		List<String> proposti = descrivi(r51.getPtfPicking().getSaldi());
		Set<String> codici = new TreeSet<String>();
		for (Saldo s : r51.getPtfPicking().getSaldi())
			codici.add(s.getCodice());
		// i 14 titoli del modello di servizio 1 in PAAParametriProdotti2, meno i due in essere
		assertEquals(codici.toString(), 12, codici.size());
		assertTrue(codici.toString(), !codici.contains("IT0000000001") && !codici.contains("LU0000000010"));
		assertTrue(proposti.toString(), proposti.contains("IT0000000002 PRIORITA=1"));
	}

	@Test
	public void richiesta61SenzaModelloDiServizioDaErrore15() throws Exception {
		try {
			Richiesta51 r51 = Richiesta55Test.richiesta51(titolo("IT0000000001", 30000, "0"));
			r51.getParametriMifid().setServizio(" ");
			elabora(new Richiesta61(r51));
			fail("nessun errore senza modello di servizio");
		} catch (RiskEngineException e) {
			assertEquals("presenti errori formali nella chiamata al motore di calcolo - (1.15)", e.getDescrizione());
		}
	}

	private static Richiesta62 richiesta62(Richiesta51 r51) throws Exception {
		Richiesta62 r = new Richiesta62();
		r.setParametriMifid(r51.getParametriMifid());
		r.setPtfInput(r51.getPtfInEssere());
		r.setPtfTarget(r51.getPtfTarget());
		r.setImportoInvestibile(100000);
		elabora(r);
		return r;
	}

	private static final String DA_SPOSTARE = titolo("IT0000000001", 30000, "1") + titolo("LU0000000010", 40000, "1")
			+ titolo("LU0000000011", 20000, "0") + titolo("LU0000000013", 10000, "1");

	@Test
	public void richiesta62SwitchOutConProprieta() throws Exception {
		// il BTP non e' switch-out e non ha conversioni, il fondo USA non e' da spostare; il
		// portafoglio azionario supera il VaR del profilo prudente: priorita' media (2) a entrambi
		List<String> out = descrivi(richiesta62(Richiesta55Test.richiesta51(DA_SPOSTARE)).getPtfSwitchOut().getSaldi());
		assertEquals(out.toString(), 2, out.size());
		assertEquals("LU0000000010 TOSWITCH=1 PERC_MAX_SWITCHOUT=50 PRIORITA=3, 2 LISTACONVERSIONI=LU0000000014"
				+ " LISTASWITCHIN=LU0000000011, LU0000000012, LU0000000013", out.get(0));
		assertEquals("LU0000000013 TOSWITCH=1 PERC_MAX_SWITCHOUT= PRIORITA=2 LISTACONVERSIONI=LU0000000014, LU0000000008"
				+ " LISTASWITCHIN=", out.get(1));
	}

	@Test
	public void richiesta62AderenzaSottoSogliaDaPrioritaBassaConCtev() throws Exception {
		PPEVariablesI.MIN_ADERENZA.setValue("0.99");
		try {
			List<String> out = descrivi(richiesta62(Richiesta55Test.richiesta51(DA_SPOSTARE)).getPtfSwitchOut().getSaldi());
			// azionari contro un modello prudente: contributo positivo alla tracking error
			assertTrue(out.get(0), out.get(0).contains("PRIORITA=3, 2, 1 "));
			assertTrue(out.get(1), out.get(1).contains("PRIORITA=2, 1 "));
		} finally {
			PPEVariablesI.MIN_ADERENZA.setValue("0");
		}
	}

	/** Un titolo in essere senza parametri prodotto non e' candidato (non e' switch-out) e non ferma la richiesta. */
	@Test
	public void richiesta62TitoloSenzaParametriProdotto() throws Exception {
		List<String> out = descrivi(richiesta62(Richiesta55Test.richiesta51(DA_SPOSTARE + titolo("XX0000000099", 5000, "1"))).getPtfSwitchOut().getSaldi());
		assertEquals(out.toString(), 2, out.size());
		assertTrue(out.toString(), out.get(0).startsWith("LU0000000010 ") && out.get(1).startsWith("LU0000000013 "));
	}

	@Test
	public void richiesta62PortafoglioVuotoDaListaVuota() throws Exception {
		assertTrue(richiesta62(Richiesta55Test.richiesta51("")).getPtfSwitchOut().getSaldi().isEmpty());
	}
}
