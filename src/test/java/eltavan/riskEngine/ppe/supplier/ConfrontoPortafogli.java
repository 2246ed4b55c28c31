package eltavan.riskEngine.ppe.supplier;

import it.eltavan.ambiente.GestoreAmbiente;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.AmbientePPE;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.AssetAllocationItem;
import eltavan.riskEngine.ppe.model.PortafoglioTarget;
import eltavan.riskEngine.ppe.model.Richiesta42;
import eltavan.riskEngine.ppe.model.Richiesta43;
import eltavan.riskEngine.ppe.model.Richiesta44;
import eltavan.riskEngine.socket.SocketService;
import eltavan.riskEngine.suitabilityEngine.model.ParametriMifid;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.supplier.XMLCallSupplier;

/**
 * Richieste 42/43/44 di prova sui dati di ini/ (servizio 1, rischio 2, modello PM12), per i test
 * di ciascun deployment. Portafoglio 1: IT0000000001 6000, LU0000000010 3000, LU0000000008 1000;
 * portafoglio 2: IT0000000001 5000, LU0000000010 3000, LU0000000011 2000. Le allocazioni
 * differiscono di d = (OBGVEUBR +0.1, MNEU +0.1, AZUS -0.2): d'd = 0.06, e sui rendimenti di
 * RendimentiMensili.txt (covarianza campionaria) TEV = sqrt(d'Sd) = 0.0078396721708 e varianza del
 * portafoglio 2 w'Sw = 0.000343298, calcolate a mano.
 */
final class ConfrontoPortafogli {

	static final double TEV = 0.007839672170809359;
	/** 1 - d'Sd / w'Sw: aderenza con la varianza del portafoglio 2 come limite. */
	static final double ADERENZA_VARIANZA_PTF2 = 0.8209706177261807;
	/** 1 - d'd / w'w (matrice identita'). */
	static final double ADERENZA_IDENTITA = 1 - 0.06 / 0.38;

	private static final String P1 = "<titolo><codice>IT0000000001</codice><ctv>6000</ctv></titolo>"
			+ "<titolo><codice>LU0000000010</codice><ctv>3000</ctv></titolo>"
			+ "<titolo><codice>LU0000000008</codice><ctv>1000</ctv></titolo>";
	private static final String P2 = "<portafoglio2><titolo><codice>IT0000000001</codice><ctv>5000</ctv></titolo>"
			+ "<titolo><codice>LU0000000010</codice><ctv>3000</ctv></titolo>"
			+ "<titolo><codice>LU0000000011</codice><ctv>2000</ctv></titolo></portafoglio2>";

	private static final String V9 = "P006;1;I9;T1;42v9;N001;03069;1;2;2;5.0;1;";
	private static final String V9_P1 = "IT0000000001;;;6000;6000;;;;;0;20200115;0;;LU0000000010;;;3000;30;;;;;0;20200115;0;;"
			+ "LU0000000008;;;1000;10;;;;;0;20200115;0;;";
	private static final String V9_P2 = "IT0000000001;;;5000;5000;;;;;0;20200115;0;;LU0000000010;;;3000;30;;;;;0;20200115;0;;"
			+ "LU0000000011;;;2000;20;;;;;0;20200115;0;;";
	/** Record 42v9 con i due portafogli. */
	static final String V9_DUE_PORTAFOGLI = V9 + ";" + V9_P1 + V9_P2 + "3;3";
	/** Record 42v9 senza codice del portafoglio modello e senza portafoglio 2. */
	static final String V9_SENZA_MODELLO = V9 + ";" + V9_P1 + "3;0";

	private static boolean serverAvviato;

	private ConfrontoPortafogli() {
	}

	/** Deployment del cliente (vuoto per la base), poi l'ambiente come lo registra il server. */
	static void registra(String cliente) throws Exception {
		PPEVariablesI.NUMERO_CLIENTE.setValue(cliente);
		GestoreAmbiente.addAmbienteApplicativo(new AmbientePPE());
	}

	/**
	 * Richiesta 42 XML per XMLCallSupplier.
	 *
	 * @param rischio rischio MiFID
	 * @param codicePtf parametro codicePtf (null per ometterlo)
	 * @param conPortafoglio2 con o senza il secondo portafoglio
	 */
	static String xml42(String rischio, String codicePtf, boolean conPortafoglio2) throws Exception {
		return new XMLCallSupplier().processRequest("<messaggio><testata><versione>1</versione><info2>T42</info2>"
				+ "<cliente>TEST</cliente><tipoRichiesta>42</tipoRichiesta></testata><richiesta42><parametriMifid>"
				+ "<ndg>N001</ndg><codiceBanca>03069</codiceBanca><servizio>1</servizio><rischio>" + rischio
				+ "</rischio><hpPrevalente>5.0</hpPrevalente>"
				+ (codicePtf == null ? "" : "<param><key>codicePtf</key><value>" + codicePtf + "</value></param>")
				+ "</parametriMifid>" + P1 + (conPortafoglio2 ? P2 : "") + "</richiesta42></messaggio>");
	}

	/** Valore numerico del primo elemento tag della risposta XML. */
	static double valore(String xml, String tag) {
		Matcher m = Pattern.compile("<" + tag + ">([^<]*)</" + tag + ">").matcher(xml);
		if (!m.find())
			throw new AssertionError("manca " + tag + " in " + xml);
		return Double.parseDouble(m.group(1));
	}

	/** Peso dell'asset type nell'allocazione n (1 o 2) della risposta XML, NaN se assente. */
	static double peso(String xml, int n, String assetType) {
		Matcher aa = Pattern.compile("<assetAllocation" + n + ">(.*)</assetAllocation" + n + ">").matcher(xml);
		if (!aa.find())
			return Double.NaN;
		Matcher m = Pattern.compile("<codice>" + assetType + "</codice>.*?<peso>([^<]*)</peso>").matcher(aa.group(1));
		return m.find() ? Double.parseDouble(m.group(1)) : Double.NaN;
	}

	/** Invia un record al server socket (avviato alla prima chiamata) e ne restituisce la risposta. */
	static synchronized String tracciato(String record) throws Exception {
		if (!serverAvviato) {
			Thread server = new Thread(SocketService::startServer);
			server.setDaemon(true);
			server.start();
			serverAvviato = true;
		}
		for (int i = 0;; i++) {
			try (Socket s = new Socket("127.0.0.1", PPEVariablesI.PORTA_SERVER_SOCKET.intValue());
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
					Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8)) {
				out.write(record + "\r");
				out.flush();
				return in.readLine();
			} catch (java.net.ConnectException e) {
				if (i == 50)
					throw e;
				Thread.sleep(200);
			}
		}
	}

	static PtfIsr ptf(Object... codiciCtv) {
		PtfIsr p = new PtfIsr();
		for (int i = 0; i < codiciCtv.length; i += 2) {
			SaldoSuitability s = new SaldoSuitability();
			s.setCodice((String) codiciCtv[i]);
			s.setCtv(((Number) codiciCtv[i + 1]).doubleValue());
			s.trovaTitolo();
			p.add(s);
		}
		return p;
	}

	/** Il modello PM12 (servizio 1, rischio 2) come portafoglio target; vuoto se senza pesi. */
	static PortafoglioTarget target(boolean conPesi) {
		PortafoglioTarget t = new PortafoglioTarget();
		t.setCodice("PM12");
		if (conPesi) {
			String[] ac = { "MNEU", "OBGVEUBR", "OBGVEUML", "OBCPEU", "AZEU", "AZUS" };
			double[] pesi = { 0.10, 0.25, 0.25, 0.15, 0.15, 0.10 };
			for (int i = 0; i < ac.length; i++)
				t.getAssetAllocationItems().add(new AssetAllocationItem(ac[i], null, null, pesi[i]));
		}
		return t;
	}

	/** Target dei bisogni: tutto sul bisogno 1 (NEED_CODE dei titoli). */
	static PortafoglioTarget targetBisogni() {
		PortafoglioTarget t = new PortafoglioTarget();
		t.setCodice("PB1");
		t.getAssetAllocationItems().add(new AssetAllocationItem("1", null, null, 1.0));
		return t;
	}

	private static void mifid(Richiesta42 r) {
		ParametriMifid m = new ParametriMifid();
		m.setNdg("N001");
		m.setCodiceBanca("03069");
		m.setServizio("1");
		m.setRischio("2");
		m.setHpPrevalente(5.0);
		r.setParametriMifid(m);
	}

	/** Richiesta 43: old = portafoglio 1, new = portafoglio 2, delta e mantengo di conseguenza. */
	static Richiesta43 richiesta43(String flagBisogni, boolean conTarget) {
		Richiesta43 r = new Richiesta43();
		mifid(r);
		r.setPortafoglio1(ptf("IT0000000001", 6000, "LU0000000010", 3000, "LU0000000008", 1000));
		r.setPortafoglio2(ptf("IT0000000001", -1000, "LU0000000008", -1000, "LU0000000011", 2000));
		r.setPortafoglio3(ptf("IT0000000001", 5000, "LU0000000010", 3000, "LU0000000011", 2000));
		r.setPortafoglio4(ptf("IT0000000001", 5000, "LU0000000010", 3000));
		r.setFlagBisogni(flagBisogni);
		r.setPtfTarget(target(conTarget));
		r.setPtfTargetBisogni(targetBisogni());
		return r;
	}

	/** Richiesta 44: il portafoglio 2 contro il target. */
	static Richiesta44 richiesta44(boolean conTarget) {
		Richiesta44 r = new Richiesta44();
		mifid(r);
		r.setPortafoglio1(ptf("IT0000000001", 5000, "LU0000000010", 3000, "LU0000000011", 2000));
		r.setPtfTarget(target(conTarget));
		r.setPtfTargetBisogni(targetBisogni());
		return r;
	}
}
