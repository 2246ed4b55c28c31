package it.eltavan.paaengine.pickingEngine.logic;

/**
 * Picking asset allocation del cliente 16: il motore Uryasev sui vincoli e sui limiti di numero
 * di titoli della sua sessione, senza vincoli propri.
 */
public class PickingAssetAllocation16 extends PickingUryasev {
}
