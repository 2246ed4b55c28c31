package eltavan.riskEngine.ppe.supplier;

import static org.junit.Assert.assertEquals;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;
import it.eltavan.paaengine.model.impl.AssetAllocationItem;
import it.eltavan.ppe.supplierImpl.GestoreProdottiPPE9;

import java.util.List;

import org.junit.Test;

/** Richiesta 51 nel deployment del cliente 9. */
public class Richiesta51Cliente9Test extends Richiesta51Deployment {

	protected String cliente() {
		return "9";
	}

	/**
	 * Mappatura del portafoglio in essere (soglia migliorativa con il portafoglio old): un saldo con
	 * il codice di un'asset type (MNEU 10000) pesa la sua quota dell'investibile come il titolo
	 * mappato accanto (IT0000000001 10000), 0.5 su 20000.
	 */
	@Test
	public void mappaturaSaldoConCodiceAssetType() throws Exception {
		List<AssetAllocationItem> aa = ((GestoreAssetAllocationPPE9) GestoreAssetAllocationPPEAbstract.getInstance())
				.calcolaMappaturaPAA(ConfrontoPortafogli.ptf("IT0000000001", 10000, "MNEU", 10000), 20000);
		assertEquals(0.5, aa.get(0).getPeso(), 1e-12);
		assertEquals(0.5, aa.get(1).getPeso(), 1e-12);
	}

	/** Una riga del catalogo per banca rete piu' corta dell'intestazione non ferma il caricamento, nel gestore del cliente e in quello base. */
	@Test
	public void rigaCortaNelCatalogoPerBancaRete() throws Exception {
		String importPath = PAAEngineVariablesI.importPath.getValue();
		PAAEngineVariablesI.importPath.setValue("src/test/resources/catalogoRigaCorta/");
		try {
			GestoreProdottiPPE9 gestore = new GestoreProdottiPPE9();
			assertEquals("", gestore.getParametriProdottoPerPerBrGbMds("XX0000000099", "03069", "1", "1").getParametriProdottoMap().get("PRIORITA"));
			assertEquals("1000", gestore.getParametriProdottoPerPerBrGbMds("ZZ0000000098", "03069", "1", "1").getParametriProdottoMap().get("LottoMinimo"));
			GestoreProdottiPPE.cleanUp();
			assertEquals("", GestoreProdottiPPE.getInstance().getParametriProdottoPerPerBrGbMds("XX0000000099", "03069", "1", "1").getParametriProdottoMap().get("PRIORITA"));
		} finally {
			PAAEngineVariablesI.importPath.setValue(importPath);
			GestoreProdottiPPE.cleanUp();
		}
	}
}
