package it.eltavan.paaengine.pickingEngine.logic;

/**
 * Picking asset allocation del cliente 8: come quella del cliente 2 (numero massimo di nuove
 * posizioni oltre a quelle gia' detenute).
 */
public class PickingAssetAllocation8 extends PickingAssetAllocation2 {
}
