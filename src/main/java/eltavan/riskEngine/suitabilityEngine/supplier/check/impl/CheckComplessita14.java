package eltavan.riskEngine.suitabilityEngine.supplier.check.impl;

/** Controllo di complessita' del cliente 14: regola di base. */
public class CheckComplessita14 extends CheckComplessitaDefault {
}
