package eltavan.riskEngine.ppe.supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import it.eltavan.ambiente.GestoreAmbiente;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

import eltavan.riskEngine.ppe.configurazione.AmbientePPEForLib;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.ModelloServizio;
import eltavan.riskEngine.supplier.XMLCallSupplier;

/**
 * I parametri PPE: il file mancante viene solo segnalato nel log; in modalita' libreria
 * l'ambiente carica ini/parametriPPE.xml; il codice della lista titoli di un modello di servizio
 * non ne cambia il codice; un utente elencato in UTENTE_PPEPARAM_DINAMICI fa rileggere il file per
 * la sua richiesta.
 */
public class GestorePPEParametriTest {

	private static final String RICHIESTA60 = "<messaggio><testata><info2>T</info2><tipoRichiesta>60</tipoRichiesta>"
			+ "</testata><richiesta60><utente>%s</utente><servizio>1</servizio><bancaRete>03069</bancaRete>"
			+ "</richiesta60></messaggio>";

	@Test
	public void caricamentoLibreriaEFileMancante() throws Exception {
		final List<String> errori = new ArrayList<String>();
		Logger.getLogger(GestorePPE.class).addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent e) {
				errori.add(e.getLevel() + " " + e.getMessage());
			}
			public void close() {
			}
			public boolean requiresLayout() {
				return false;
			}
		});
		File copia = File.createTempFile("parametriPPE", ".xml");
		Files.copy(new File("ini/parametriPPE.xml").toPath(), copia.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		copia.delete();
		PPEVariablesI.parametriPPE.setValue(copia.getPath());
		GestoreAmbiente.addAmbienteApplicativo(new AmbientePPEForLib());
		assertTrue(errori.toString(), errori.contains("ERROR errore nella lettura del file dei parametri:"));
		assertNull(GestorePPE.getInstance().getParametriPPE("03069"));

		// il file ricompare: una richiesta dell'utente elencato lo rilegge
		Files.copy(new File("ini/parametriPPE.xml").toPath(), copia.toPath());
		PPEVariablesI.UTENTE_PPEPARAM_DINAMICI.setValue("utenteReload");
		String risposta = new XMLCallSupplier().processRequest(String.format(RICHIESTA60, "utenteReload"));
		assertNotNull(GestorePPE.getInstance().getParametriPPE("03069"));
		assertFalse(risposta, risposta.contains("<errore>"));

		ModelloServizio ms = GestorePPE.getInstance().getParametriPPE("03069").getModelliServizio().iterator().next();
		assertEquals("1", ms.getCodice());
		assertNotNull(ms.getListaTitoli());
		assertEquals(ms.getListaTitoli().getCodiceListaTitoli(), ms.getCodiceListaTitoli());
		assertFalse(new SupplierPPE().getFamigliaStrategieEstese("1", "03069").isEmpty());

		// la rilettura vale per la richiesta dell'utente elencato: le altre restano ai parametri
		// caricati all'avvio (nessuno, il file mancava)
		final Object[] altra = { "" };
		Thread t = new Thread() {
			public void run() {
				altra[0] = GestorePPE.getInstance().getParametriPPE("03069");
			}
		};
		t.start();
		t.join();
		assertNull(altra[0]);

		// un utente non elencato, anche se parte del nome elencato, non rilegge il file
		new XMLCallSupplier().processRequest("<messaggio><testata><info2>T</info2><tipoRichiesta>31</tipoRichiesta>"
				+ "</testata><richiesta31><utente>utente</utente></richiesta31></messaggio>");
		assertNull(GestorePPE.getInstance().getParametriPPE("03069"));
		copia.delete();
	}
}
