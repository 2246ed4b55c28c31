/*
 * Checks which module initializer each deployment starts by listening to the log of
 * GestoreInizializzazione. An appender records initialization messages, and the test registers a
 * PPE environment once per client number, then compares the recorded names in order with the
 * expected list.
 */
package eltavan.riskEngine;

import static org.junit.Assert.assertEquals;

import it.eltavan.ambiente.GestoreAmbiente;
import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Test;

import eltavan.riskEngine.ppe.configurazione.AmbientePPE;

/**
 * Il deployment base e i deployment dei clienti 9, 13, 18 e 21 partono ciascuno con il proprio
 * inizializzatore dei moduli, scelto da NUMERO_CLIENTE nell'ini del Risk Engine.
 */
public class GestoreInizializzazioneTest {

	@Test
	public void ogniDeploymentParteConIlSuoInizializzatore() throws Exception {
		final List<String> moduli = new ArrayList<String>();
		Logger.getLogger(GestoreInizializzazione.class).addAppender(new AppenderSkeleton() {
			protected void append(LoggingEvent e) {
				String m = String.valueOf(e.getMessage());
				// Only the text after the last dot is kept, so a qualified class name reduces to
				// the simple name used in the expected list.
				if (m.startsWith("inizializzazione del modulo "))
					moduli.add(m.substring(m.lastIndexOf('.') + 1));
			}
			public void close() {
			}
			public boolean requiresLayout() {
				return false;
			}
		});
		String[] clienti = { "", "9", "13", "18", "21" };
		for (String cliente : clienti) {
			// The number is set before each registration, because the initializer chosen depends
			// on it.
			PAAEngineVariablesI.NUMERO_CLIENTE.setValue(cliente);
			GestoreAmbiente.addAmbienteApplicativo(new AmbientePPE());
		}
		// The comparison follows the order of the clienti array, one name per registration.
		assertEquals("[InizializzazionePPE, InizializzazionePPEConPath9, InizializzazionePPEConPath13, "
				+ "InizializzazionePPEConPath18, InizializzazionePPEConPath21]", moduli.toString());
	}
}
