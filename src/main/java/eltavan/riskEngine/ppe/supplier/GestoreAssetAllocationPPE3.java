/*
 * Asset allocation manager whose calcolaMappaturaPAA performs no PAA mapping and returns null for
 * any input.
 */
package eltavan.riskEngine.ppe.supplier;

import it.eltavan.paaengine.model.impl.AssetAllocationItem;

import java.util.List;

import eltavan.riskEngine.isr.model.PtfIsr;

/**
 * Gestore degli asset allocation senza mappatura PAA.
 */
public class GestoreAssetAllocationPPE3 extends GestoreAssetAllocationPPEAbstract {

	@Override
	public List<AssetAllocationItem> calcolaMappaturaPAA(PtfIsr ptf, double importoInvestibile) {
		return null;
	}
}
