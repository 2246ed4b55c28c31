package eltavan.riskEngine.suitabilityEngine.supplier.check.impl;

/** Controllo di complessita' del cliente 21: regola di base. */
public class CheckComplessita21 extends CheckComplessitaDefault {
}
