/*
 * Starts the socket server on a daemon thread and talks to it over one connection. A malformed
 * type-51 record must get an error record, and a complete record sent afterwards on the same
 * connection must get a P007 answer, showing the server keeps serving after an error.
 */
package it.eltavan.start;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Il server socket come lo avvia il README: un record tracciato di tipo 51 riceve il record di
 * risposta P007; un record malformato riceve un record d'errore e il server continua a servire.
 */
public class RiskEngineServerAmbienteSocketTest {

	private static final String RECORD_51 = "P006;1;I1;T1;PPE;51;"
			+ "20251231;STR01;03069;50000;"
			+ "N001;03069;1;2;5;1;5.0;1;100000;SF1;200000;10;5;2;1;0;20250101;2:1;"
			+ "IT0000000001;20000;0;20000;0;0;20200115;"
			+ "LU0000000010;10000;0;10000;0;0;20200115;"
			+ "0;0;2;N";

	@Test
	public void rispondeAiRecordETollera() throws Exception {
		Thread server = new Thread(() -> RiskEngineServerAmbienteSocket.main(new String[0]));
		// A daemon thread lets the JVM exit at the end of the test even if main never returns.
		server.setDaemon(true);
		server.start();

		Socket socket = null;
		// Up to 100 attempts 200 ms apart, about 20 seconds, while the server binds port 8091.
		for (int i = 0; i < 100 && socket == null; i++) {
			try {
				socket = new Socket("127.0.0.1", 8091);
			} catch (java.io.IOException e) {
				Thread.sleep(200);
			}
		}
		try (Socket s = socket;
				BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
				Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8)) {
			// Each record ends with a carriage return and is flushed so the server reads it at
			// once.
			out.write("P006;1;I9;T9;PPE;51;nonUnaData\r");
			out.flush();
			String errore = in.readLine();
			assertTrue(errore, errore.startsWith("P007;") && errore.contains(";10;"));

			out.write(RECORD_51 + "\r");
			out.flush();
			String risposta = in.readLine();
			assertTrue(risposta, risposta.startsWith("P007;1;T1;PPE;51;"));
		}
	}
}
