package eltavan.riskEngine.suitabilityEngine.supplier.check.impl;

/** Controllo di complessita' del cliente 6: regola di base. */
public class CheckComplessita6 extends CheckComplessitaDefault {
}
