package eltavan.riskEngine.socket;

import it.eltavan.ppe.supplierImpl.SupplierFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.dataObject.Testata;
import eltavan.riskEngine.ppe.StringIO.StringReaderRichiesta51Tracciato;
import eltavan.riskEngine.ppe.StringIO.StringReaderRichiesta51v9Tracciato;
import eltavan.riskEngine.ppe.StringIO.StringWriterRichiesta51Tracciato;
import eltavan.riskEngine.ppe.StringIO.StringWriterRichiesta51v9Tracciato;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.xmlIO.XMLWriter;
import eltavan.utility.RiskEngineException;

/**
 * Server TCP dei tracciati, in ascolto su questa macchina (loopback) alla porta
 * PORTA_SERVER_SOCKET. Ogni connessione invia record ';' terminati da CR o LF; per ogni record
 * il server risponde con il record di risposta terminato da CR. I record di tipo 42v9/423 (campo
 * 5 della testata v9) sono letti dal reader v9, gli altri (51, 42) dal reader 5.1. Un record non
 * valido riceve un record di errore.
 */
public class SocketService {

	private static final Logger LOGGER = Logger.getLogger(SocketService.class);

	/** Posizione del tipo richiesta nella testata v9. */
	private static final int CAMPO_TIPO_RICHIESTA_V9 = 4;

	private SocketService() {
	}

	/**
	 * Apre la porta e serve le connessioni, una per thread; non ritorna finche' la porta resta aperta.
	 */
	public static void startServer() {
		int porta = PPEVariablesI.PORTA_SERVER_SOCKET.intValue();
		try (ServerSocket server = new ServerSocket(porta, 50, InetAddress.getLoopbackAddress())) {
			LOGGER.info("server socket in ascolto sulla porta " + porta);
			while (true) {
				final Socket socket = server.accept();
				new Thread(new Runnable() {
					public void run() {
						servi(socket);
					}
				}, "SocketService-" + socket.getPort()).start();
			}
		} catch (IOException e) {
			LOGGER.error("errore del server socket sulla porta " + porta, e);
		}
	}

	private static void servi(Socket socket) {
		try (Socket s = socket;
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8)) {
			String record;
			while ((record = in.readLine()) != null) {
				if (record.isEmpty())
					continue;
				String risposta = elabora(record);
				out.write(risposta.endsWith("\r") ? risposta : risposta + "\r");
				out.flush();
			}
		} catch (IOException | RiskEngineException e) {
			LOGGER.error("errore sulla connessione " + socket.getRemoteSocketAddress(), e);
		}
	}

	/**
	 * Legge il record, lo elabora con il supplier del deployment e restituisce il record di risposta.
	 */
	private static String elabora(String record) throws RiskEngineException {
		LOGGER.debug("record ricevuto: " + record);
		String[] campi = record.split(";", -1);
		boolean v9 = campi.length > CAMPO_TIPO_RICHIESTA_V9
				&& ("42v9".equals(campi[CAMPO_TIPO_RICHIESTA_V9]) || "423".equals(campi[CAMPO_TIPO_RICHIESTA_V9]));
		Messaggio messaggio = new Messaggio();
		try {
			messaggio = v9 ? new StringReaderRichiesta51v9Tracciato().loadString(record)
					: new StringReaderRichiesta51Tracciato().loadString(record);
			if (messaggio.getErrore() == null) {
				if (messaggio.getRichiesta() == null)
					throw new RiskEngineException(LOGGER, 10, "Tipo richiesta non gestito: " + messaggio.getTestata().getTipoRichiesta());
				SupplierFactory.getSupplierImpl().processRequest(messaggio);
			}
			XMLWriter writer = messaggio.getRichiesta() != null ? messaggio.getRichiesta().getXMLWriter() : writer(v9);
			return writer.getXmlAsString(messaggio);
		} catch (RiskEngineException e) {
			LOGGER.error("record elaborato con errore " + e.getCodice() + ": " + e.getDescrizione());
			return rispostaErrore(messaggio.getTestata(), v9, e.getCodice(), e.getDescrizione());
		} catch (RuntimeException e) {
			LOGGER.error("record non valido: " + record, e);
			return rispostaErrore(messaggio.getTestata(), v9, 10, "Record non valido: " + e);
		}
	}

	private static String rispostaErrore(Testata testata, boolean v9, int codice, String descrizione) throws RiskEngineException {
		Messaggio messaggio = new Messaggio();
		if (testata == null) {
			testata = new Testata();
			testata.setVersione("");
			testata.setInfo2("");
			testata.setCliente("");
		}
		messaggio.setTestata(testata);
		messaggio.setErrore(codice, descrizione);
		return writer(v9).getXmlAsString(messaggio);
	}

	private static XMLWriter writer(boolean v9) {
		return v9 ? new StringWriterRichiesta51v9Tracciato() : new StringWriterRichiesta51Tracciato();
	}
}
