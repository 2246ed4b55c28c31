package eltavan.riskEngine.suitabilityEngine.supplier.check.impl;

/** Controllo di complessita' del cliente 12: regola di base. */
public class CheckComplessita12 extends CheckComplessitaDefault {
}
