package eltavan.riskEngine.suitabilityEngine.supplier.check.impl;

/** Controllo di complessita' del cliente 3: regola di base. */
public class CheckComplessita3 extends CheckComplessitaDefault {
}
