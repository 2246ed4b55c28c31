package eltavan.riskEngine.ppe.supplier;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import it.eltavan.paaengine.model.impl.AssetAllocationItem;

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
}
