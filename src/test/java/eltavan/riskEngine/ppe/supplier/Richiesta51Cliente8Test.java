package eltavan.riskEngine.ppe.supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import it.eltavan.ppe.gestori.GestorePostPicking8;

import org.junit.Test;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.supplier.XMLCallSupplier;

/** Richiesta 51 nel deployment del cliente 8. */
public class Richiesta51Cliente8Test extends Richiesta51Deployment {

	protected String cliente() {
		return "8";
	}

	protected String parametriPPE() {
		return "ini/parametriPPE8.xml";
	}

	/** Codici completi (ISIN;codice adeguatezza;...) e VaR target obbligatorio. */
	protected String xml(String famiglia) {
		return super.xml(famiglia).replaceAll("<codice>([A-Z]{2}[0-9]{10})</codice>", "<codice>$1;$1;;;;;;</codice>")
				.replace("</richiesta51>", "<varTarget>0.05</varTarget></richiesta51>");
	}

	protected String erroreVincoli() {
		return "Non e stato possibile trovare soluzioni in quanto le selezioni impostate non consentono di rispettare alcuni vincoli"
				+ " di costruzione del portafoglio. Per proseguire e necessario modificare tali selezioni. (3.2)";
	}

	protected String erroreFamiglia() {
		return "Non e' stato possibile trovare una strategia";
	}

	/** Con USA_BIG_DECIMAL il centesimo di cash residuo va a un titolo: il picking fa l'importo. */
	@Test
	public void cashResiduoDistribuitoAlCentesimo() throws Exception {
		String risposta = new XMLCallSupplier().processRequest(xml("FAM03"));
		assertEquals(risposta, 50000, Richiesta51Test.sommaPicking(risposta, ""), 0.001);
	}

	/** Con USA_BIG_DECIMAL il delta del post-picking e' picking meno originale, saldo per saldo. */
	@Test
	public void deltaBigDecimalDalPortafoglioOriginale() throws Exception {
		PtfIsr picking = new PtfIsr();
		picking.add(new SaldoSuitability("IT0000000001", 30000, 0, 0, null, null));
		PtfIsr originale = new PtfIsr();
		originale.add(new SaldoSuitability("IT0000000001", 20000, 0, 0, null, null));
		PtfIsr delta = new GestorePostPicking8().dPtfDBD(picking, originale);
		assertEquals(10000, ((SaldoSuitability) delta.getSaldi().get(0)).getCtv(), 0.001);
	}

	/**
	 * Percentuali intere senza BigDecimal, con il portafoglio in essere in mantengo: il cash va ai
	 * titoli in percentuali intere del delta (67% di 5123.57), senza arrotondare i ctv all'euro.
	 */
	@Test
	public void cashInPercentualiIntereDelDelta() throws Exception {
		Strategia strategia = GestorePPE.getInstance().getParametriPPE("03069").getStrategia("STR05");
		String usaBigDecimal = PPEVariablesI.USA_BIG_DECIMAL.getValue();
		String maxCash = PPEVariablesI.MAX_CASH_NON_ALLOCATO_ARR_PERC.getValue();
		strategia.setArrotondamentoPercentualiIntere(1);
		PPEVariablesI.USA_BIG_DECIMAL.setValue("false");
		PPEVariablesI.MAX_CASH_NON_ALLOCATO_ARR_PERC.setValue("0");
		try {
			String risposta = new XMLCallSupplier().processRequest(xml("FAM03").replace(">50000<", ">50123.57<"));
			assertTrue(risposta, risposta.contains("<ctv>3432.7919</ctv>"));
		} finally {
			strategia.setArrotondamentoPercentualiIntere(0);
			PPEVariablesI.USA_BIG_DECIMAL.setValue(usaBigDecimal);
			PPEVariablesI.MAX_CASH_NON_ALLOCATO_ARR_PERC.setValue(maxCash);
		}
	}
}
