package eltavan.riskEngine.ppe.supplier;

import static org.junit.Assert.assertEquals;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;
import it.eltavan.ppe.supplierImpl.GestoreProdottiPPE9;

import org.junit.Test;

/** Richiesta 51 nel deployment del cliente 9. */
public class Richiesta51Cliente9Test extends Richiesta51Deployment {

	protected String cliente() {
		return "9";
	}

	/** Una riga del catalogo per banca rete piu' corta dell'intestazione non ferma il caricamento. */
	@Test
	public void rigaCortaNelCatalogoPerBancaRete() throws Exception {
		String importPath = PAAEngineVariablesI.importPath.getValue();
		PAAEngineVariablesI.importPath.setValue("src/test/resources/catalogoRigaCorta/");
		try {
			GestoreProdottiPPE9 gestore = new GestoreProdottiPPE9();
			assertEquals("", gestore.getParametriProdottoPerPerBrGbMds("XX0000000099", "03069", "1", "1").getParametriProdottoMap().get("PRIORITA"));
			assertEquals("1000", gestore.getParametriProdottoPerPerBrGbMds("ZZ0000000098", "03069", "1", "1").getParametriProdottoMap().get("LottoMinimo"));
		} finally {
			PAAEngineVariablesI.importPath.setValue(importPath);
		}
	}
}
