package it.eltavan.paaengine.pickingEngine.logic;

/**
 * Picking asset allocation del cliente 52: il motore Uryasev sui vincoli e sui limiti di numero
 * di titoli della sua sessione, senza vincoli propri.
 */
public class PickingAssetAllocation52 extends PickingUryasev {
}
