package eltavan.riskEngine.suitabilityEngine.supplier.check.impl;

/** Gestione professionale del cliente 21: regola del cliente 12. */
public class CheckGestione21 extends CheckGestione12 {
}
