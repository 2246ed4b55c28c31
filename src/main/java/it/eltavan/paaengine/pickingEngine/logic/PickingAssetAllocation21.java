package it.eltavan.paaengine.pickingEngine.logic;

/**
 * Picking asset allocation del cliente 21: il motore Uryasev in cui i vincoli inattivi (tipo 8,
 * lotto del padre) valgono in alternativa: il gruppo del vincolo resta a peso 0 oppure rispetta
 * il limite.
 */
public class PickingAssetAllocation21 extends PickingUryasev {

	@Override
	protected boolean inattiviAlternativi() {
		return true;
	}
}
