package eltavan.riskEngine.suitabilityEngine.supplier.check.impl;

/** Controllo di complessita' del cliente 13: regola di base. */
public class CheckComplessita13 extends CheckComplessitaDefault {
}
