package eltavan.riskEngine.ppe.supplier;

import static eltavan.riskEngine.ppe.supplier.ConfrontoPortafogli.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.eltavan.paaengine.logic.GestoreAssetType;
import it.eltavan.paaengine.model.impl.AssetType;

import org.junit.BeforeClass;
import org.junit.Test;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.ppe.model.Richiesta43;
import eltavan.utility.RiskEngineException;

/**
 * Richiesta 43 con la chiamata Java nel deployment del cliente 6 (supplier base): aderenza e
 * bisogni (1R) contro il target della richiesta, il ramo 2R e il target vuoto.
 */
public class Richiesta43Cliente6Test {

	@BeforeClass
	public static void ambiente() throws Exception {
		registra("6");
	}

	private static Richiesta43 elabora(String flag, boolean conTarget) throws Exception {
		Richiesta43 r = richiesta43(flag, conTarget);
		Messaggio m = new Messaggio();
		m.setRichiesta(r);
		r.getSupplier().processRequest(m);
		return r;
	}

	@Test
	public void aderenzaEBisogni() throws Exception {
		Richiesta43 r = elabora("1R", true);
		assertTrue(r.getAderenza() > 0 && r.getAderenza() < 1);
		assertNotNull(r.getMappaturaBisogni());
		assertEquals(Math.max(r.getEsitoControlloAderenza(), r.getEsitoControlloBisogni()), r.getEsito());

		assertEquals(0, elabora("2R", true).getEsito());

		try {
			elabora("1R", false);
			fail();
		} catch (RiskEngineException e) {
			assertEquals(1, e.getCodice());
			assertEquals("Controllo preliminare fallito: non e' possibile associare un portafoglio modello in AC", e.getDescrizione());
		}
	}

	/**
	 * 2P, vendita di 2000 di obbligazioni e monetario (old 10000, new 8000): l'azionario del nuovo
	 * (LU0000000010 3000, 0.375) supera il target (0.25) ma e' tutto nel mantengo, che sul nuovo
	 * totale pesa lo stesso 0.375, quindi l'esito e' 1. Le asset type azionarie sono in classe
	 * Equity solo per il caso.
	 */
	@Test
	public void azionario2PNelMantengo() throws Exception {
		Richiesta43 r = richiesta43("2P", true);
		r.setPortafoglio2(ptf("IT0000000001", -1000, "LU0000000008", -1000));
		r.setPortafoglio3(ptf("IT0000000001", 5000, "LU0000000010", 3000));
		Messaggio m = new Messaggio();
		m.setRichiesta(r);
		AssetType azeu = GestoreAssetType.getInstance().getAssetType("AZEU");
		AssetType azus = GestoreAssetType.getInstance().getAssetType("AZUS");
		String classe = azeu.getAssetClass();
		azeu.setAssetClass("Equity");
		azus.setAssetClass("Equity");
		try {
			r.getSupplier().processRequest(m);
		} finally {
			azeu.setAssetClass(classe);
			azus.setAssetClass(classe);
		}
		assertEquals(1, r.getEsitoControlloAderenza());
	}
}
