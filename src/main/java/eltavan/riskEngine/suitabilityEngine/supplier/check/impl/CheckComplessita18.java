package eltavan.riskEngine.suitabilityEngine.supplier.check.impl;

/** Controllo di complessita' del cliente 18: regola di base. */
public class CheckComplessita18 extends CheckComplessitaDefault {
}
