package eltavan.riskEngine.suitabilityEngine.supplier.check.impl;

/** Controllo di complessita' del cliente 1: regola di base. */
public class CheckComplessita1 extends CheckComplessitaDefault {
}
