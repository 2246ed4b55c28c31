package eltavan.riskEngine.suitabilityEngine.supplier.check.impl;

/** Conoscenza del titolo per il cliente 21: regola del cliente 1. */
public class CheckConoscenza21 extends CheckConoscenza1 {
}
