package eltavan.riskEngine.suitabilityEngine.supplier.check.impl;

/** Conoscenza del titolo per il cliente 12: regola del cliente 1. */
public class CheckConoscenza12 extends CheckConoscenza1 {
}
