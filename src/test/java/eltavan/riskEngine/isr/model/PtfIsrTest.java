package eltavan.riskEngine.isr.model;

import static org.junit.Assert.assertEquals;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;

import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;

import org.junit.Test;

import eltavan.riskEngine.isr.supplier.GestoreIsr;
import eltavan.riskEngine.isr.supplier.SupplierIsr;
import eltavan.riskEngine.var.ParametriCalcolo;

/**
 * Misure di un portafoglio di tre posizioni sui dati di ini/ (BTP 2027 50000 su OBGVEUBR/EM01,
 * Alfa Industrie 2029 30000 su OBCPEU/EM04, Fondo Azioni Europa 20000 su AZEU/EM07), confrontate
 * con i valori calcolati a mano dalle formule.
 */
public class PtfIsrTest {

	private static PtfIsr creaPtf() {
		PtfIsr ptf = new PtfIsr();
		ptf.add(saldo("IT0000000001", 50000));
		ptf.add(saldo("IT0000000005", 30000));
		ptf.add(saldo("LU0000000010", 20000));
		return ptf;
	}

	private static SaldoIsr saldo(String codice, double ctv) {
		SaldoIsr s = new SaldoIsr();
		s.setCodice(codice);
		s.setCtv(ctv);
		s.trovaTitolo();
		return s;
	}

	private static Richiesta21 richiesta(PtfIsr ptf) {
		ParametriCalcolo p = new ParametriCalcolo();
		p.setAlfa(95.0);
		p.setHp(20);
		p.setNumScenari(60);
		Richiesta21 r = new Richiesta21();
		r.setPtf(ptf);
		r.setParametriCalcolo(p);
		return r;
	}

	@Test
	public void varCVarDaiRendimentiStorici() {
		PtfIsr ptf = creaPtf();
		new SupplierIsr().processaRichiesta21(richiesta(ptf));
		// 60 scenari al 95%: coda di 3. Rendimenti 0.5*OBGVEUBR + 0.3*OBCPEU + 0.2*AZEU dei tre
		// mesi peggiori: 2024-09 0.5*-0.0058+0.3*-0.0210+0.2*-0.0607 = -0.02134;
		// 2023-01 0.5*0.0013+0.3*-0.0093+0.2*-0.0806 = -0.01826;
		// 2023-02 0.5*0.0009+0.3*-0.0246+0.2*-0.0435 = -0.01563.
		assertEquals(1.563, ptf.getMisure().getVarp(), 1e-9);
		assertEquals((2.134 + 1.826 + 1.563) / 3, ptf.getMisure().getCVarp(), 1e-9);
		// Marginale del BTP: 100 * 0.5 * (0.0058 - 0.0013 - 0.0009) / 3 = 0.06 sul totale 1.841.
		SaldoIsr btp = ptf.<SaldoIsr>getSaldi().get(0);
		assertEquals(100 * 0.06 / 1.841, btp.getMisure().getMarginalVarp(), 1e-9);
		// Un'aggregazione per codice di rischio; quella AZEU ha il VaR del solo fondo: 0.0435.
		assertEquals(3, ptf.getAggregazioni().size());
		assertEquals(4.35, ptf.getAggregazioni().get(2).getMisure().getVarp(), 1e-9);
	}

	@Test
	public void elUlConCorrelazioneTraEmittenti() {
		PtfIsr ptf = creaPtf();
		new SupplierIsr().processaRichiesta21(richiesta(ptf));
		// EL = PD*LGD: 50000*0.002*0.45 + 30000*0.005*0.60 = 45 + 90 = 135 su 100000.
		assertEquals(0.00135, ptf.getMisureIsrAggregazione().getEl1y_perc(), 1e-12);
		// UL = sqrt(PD*(LGD^2+sigma^2) - EL^2), correlazione EM01-EM04 = sqrt(0.20*0.24).
		double s2 = 0.355387 * 0.355387;
		double u1 = 50000 * Math.sqrt(0.002 * (0.45 * 0.45 + s2) - 0.0009 * 0.0009);
		double u2 = 30000 * Math.sqrt(0.005 * (0.60 * 0.60 + s2) - 0.003 * 0.003);
		double rho = Math.sqrt(0.20 * 0.24);
		double ul = Math.sqrt(u1 * u1 + u2 * u2 + 2 * rho * u1 * u2);
		assertEquals(2156.684, ul, 1e-3);
		assertEquals(ul / 100000, ptf.getMisureIsrAggregazione().getUl1y_perc(), 1e-12);
		assertEquals(135 + ul, ptf.getMisureIsrAggregazione().getRischioCreditoTotale(), 1e-9);
		SaldoIsr btp = ptf.<SaldoIsr>getSaldi().get(0);
		assertEquals(u1 * (u1 + rho * u2) / ul, btp.getMisureIsrSaldo().getContributoRischioCredito(), 1e-9);
		// Liquidita' media pesata: (50000*0.01 + 30000*0.039 + 20000*0.01) / 100000.
		assertEquals(0.0187, ptf.getMisureIsrAggregazione().getRischioLiquidita(), 1e-12);
	}

	/** Un titolo con ATTIVORISCHIOCONTROPARTE vuoto si carica come non esposto al rischio di controparte. */
	@Test
	public void rischioControparteVuotoNonEsposto() throws Exception {
		File dir = Files.createTempDirectory("isr").toFile();
		for (String f : new String[] { GestoreIsr.FILE_EMITTENTI, GestoreIsr.FILE_PARAMETRI_FEED }) {
			Files.copy(new File("ini/" + f).toPath(), new File(dir, f).toPath());
		}
		Files.write(new File(dir, GestoreIsr.FILE_TITOLI).toPath(),
				"CODICE;IDEMITTENTE;ATTIVORISCHIOCONTROPARTE;INDICATORELIQUIDITA\nUS0000000004;EM03;;0.0100\n".getBytes());
		String importPath = PAAEngineVariablesI.importPath.getValue();
		PAAEngineVariablesI.importPath.setValue(dir.getPath() + "/");
		try {
			// un'istanza nuova sui file della cartella, senza toccare quella condivisa
			Constructor<GestoreIsr> c = GestoreIsr.class.getDeclaredConstructor();
			c.setAccessible(true);
			assertEquals(0, c.newInstance().getTitoloIsr("US0000000004").getIsAttivoRischioControparte());
		} finally {
			PAAEngineVariablesI.importPath.setValue(importPath);
		}
	}
}
