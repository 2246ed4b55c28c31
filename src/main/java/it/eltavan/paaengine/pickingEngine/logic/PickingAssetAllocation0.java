package it.eltavan.paaengine.pickingEngine.logic;

/**
 * Picking asset allocation del cliente 0: il motore Uryasev sui vincoli e sui limiti di numero
 * di titoli della sua sessione, senza vincoli propri.
 */
public class PickingAssetAllocation0 extends PickingUryasev {
}
