/*
 * Drives the critical-positions request through a Java call under client number 6, and provides
 * the helpers reused by the per-deployment test classes. titolo produces holding XML and
 * richiesta51 wraps it in a full 51 message and parses it. posizioniCritiche copies the parsed
 * data into a Richiesta55 and processes it, and critici and attributi read the flag attributes of
 * the resulting holdings.
 */
package eltavan.riskEngine.ppe.supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import it.eltavan.ambiente.GestoreAmbiente;
import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;
import it.eltavan.ppe.supplierImpl.SupplierFactory;

import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.ppe.configurazione.AmbientePPE;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Richiesta55;
import eltavan.riskEngine.ppe.model.TitoloPosizioniCritiche;
import eltavan.riskEngine.ppe.xmlIO.XMLReaderRichiesta51;
import eltavan.utility.RiskEngineException;

/**
 * Richiesta 55 (posizioni critiche) con la chiamata Java, costruita dai dati di una 51 come fanno
 * gli algoritmi di picking; supplier base con l'algoritmo di default (deployment 6, che ha il
 * portafoglio modello e i controlli RMMIGL_6/TMDMIGL_6/RCONC_6).
 */
public class Richiesta55Test {

	@BeforeClass
	public static void registraAmbiente() throws Exception {
		PAAEngineVariablesI.NUMERO_CLIENTE.setValue("6");
		GestoreAmbiente.addAmbienteApplicativo(new AmbientePPE());
	}

	/** Richiesta 51 prudente (PM11) con il portafoglio in essere dato, per le richieste costruite dai suoi dati. */
	public static Richiesta51 richiesta51(String titoli) throws Exception {
		// Parses a fixed 51 whose target PM11 weights sum to 1 (0.4 + 0.4 + 0.15 + 0.05), with
		// only the holdings varying; an empty string gives an empty portafoglioInEssere element.
		return (Richiesta51) new XMLReaderRichiesta51().leggi("<messaggio><richiesta51><parametriPicking>"
				+ "<bancaRete>03069</bancaRete><data>20251231</data><importoInvestibile>0</importoInvestibile></parametriPicking>"
				+ "<parametriMifid><ndg>N001</ndg><codiceBanca>03069</codiceBanca><servizio>1</servizio><rischio>1</rischio>"
				+ "<espCon>2</espCon><hpPrevalente>5.0</hpPrevalente></parametriMifid><portafoglioTarget><codice>PM11</codice>"
				+ "<assetAllocationItem><codice>MNEU</codice><peso>0.4</peso></assetAllocationItem>"
				+ "<assetAllocationItem><codice>OBGVEUBR</codice><peso>0.4</peso></assetAllocationItem>"
				+ "<assetAllocationItem><codice>OBGVEUML</codice><peso>0.15</peso></assetAllocationItem>"
				+ "<assetAllocationItem><codice>AZEU</codice><peso>0.05</peso></assetAllocationItem></portafoglioTarget>"
				+ "<portafoglioInEssere>" + titoli + "</portafoglioInEssere></richiesta51></messaggio>").getRichiesta();
	}

	static Richiesta55 posizioniCritiche(String titoli) throws Exception {
		Richiesta51 r51 = richiesta51(titoli);
		Richiesta55 r = new Richiesta55();
		r.setParametriPicking(r51.getParametriPicking());
		r.setParametriMifid(r51.getParametriMifid());
		// The held portfolio is copied in all three of its views (plain, delta and sum), next to
		// the picking and MiFID parameters, target and constraints.
		r.setPtfInEssere(r51.getPtfInEssere());
		r.setPtfInEssereDelta(r51.getPtfInEssereDelta());
		r.setPtfInEssereSomma(r51.getPtfInEssereSomma());
		r.setPtfTarget(r51.getPtfTarget());
		r.setVincoli(r51.getVincoli());
		Messaggio m = new Messaggio();
		m.setRichiesta(r);
		// The results are written into r itself, which is why the request object is returned after
		// processing and the call's own result is not used.
		SupplierFactory.getSupplierImpl().processRequest(m);
		return r;
	}

	/** Titolo in essere dal 2020; ctvDelta NaN = posizione da valutare. */
	static String titolo(String codice, String ctvDelta) {
		// Every holding gets a ctv and qta of 30000 and the same start date; only the code and the
		// delta vary.
		return "<titolo><codice>" + codice + "</codice><ctv>30000.0</ctv><qta>30000.0</qta><ctvDelta>" + ctvDelta
				+ "</ctvDelta><dataInizio>20200101</dataInizio></titolo>";
	}

	/** Titoli critici, ciascuno con i controlli che lo rendono tale: "XS0000000007:Mercato Credito;". */
	static String critici(Richiesta55 r) {
		StringBuilder s = new StringBuilder();
		for (TitoloPosizioniCritiche t : r.getPortafoglioPosizioniCritiche()) {
			String controlli = null;
			for (TitoloPosizioniCritiche.Attributo a : t.getListaAttributi()) {
				// substring(11) drops the 11 characters of FlagCritico. The first flag at 1 opens
				// the entry with an empty list, and each later one appends its suffix after a
				// space. With FlagCritico, FlagCriticoMercato and FlagCriticoCredito at 1 in that
				// order, the entry becomes XS0000000007:Mercato Credito; once trim removes the
				// leading space.
				if (a.getCodiceAttributo().startsWith("FlagCritico") && "1".equals(a.getValoreAttributo())) {
					controlli = controlli == null ? "" : controlli + " " + a.getCodiceAttributo().substring(11);
				}
			}
			// Holdings with no flag at 1 leave controlli null and are left out of the string.
			if (controlli != null) {
				s.append(t.getCodiceTitolo()).append(':').append(controlli.trim()).append(';');
			}
		}
		return s.toString();
	}

	@Test
	public void posizioneCriticaConIlControlloCheLaRendeTale() throws Exception {
		Richiesta55 r = posizioniCritiche(titolo("IT0000000001", "0") + titolo("XS0000000007", "NaN")
				+ titolo("LU0000000013", "NaN") + titolo("LU0000000011", "NaN"));

		assertEquals(4, r.getPortafoglioPosizioniCritiche().size());
		Map<String, String> xs07 = attributi(r, "XS0000000007");
		// l'high yield supera la soglia di concentrazione sull'emittente (RCONC_6)
		assertEquals("1", xs07.get("FlagCritico"));
		assertEquals("1", xs07.get("FlagCriticoConcentrazione"));
		assertEquals("0", attributi(r, "IT0000000001").get("FlagCritico"));
	}

	@Test
	public void portafoglioVuotoDaErrore5() throws Exception {
		try {
			// Deployment 6 rejects an empty held portfolio, so the call has to throw; if it
			// returns, fail ends the test.
			posizioniCritiche("");
			fail("nessun errore con il portafoglio vuoto");
		} catch (RiskEngineException e) {
			assertEquals(5, e.getCodice());
			assertEquals("PtfModello o PtfInEssere vuoti", e.getDescrizione());
		}
	}

	static Map<String, String> attributi(Richiesta55 r, String codice) {
		Map<String, String> a = new HashMap<String, String>();
		for (TitoloPosizioniCritiche t : r.getPortafoglioPosizioniCritiche()) {
			if (codice.equals(t.getCodiceTitolo())) {
				for (TitoloPosizioniCritiche.Attributo at : t.getListaAttributi()) {
					// A later attribute with the same code overwrites the earlier value; an absent
					// holding code gives an empty map, so get returns null.
					a.put(at.getCodiceAttributo(), at.getValoreAttributo());
				}
			}
		}
		return a;
	}
}
