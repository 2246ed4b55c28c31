package eltavan.riskEngine.suitabilityEngine.supplier.check.impl;

/** Controllo di complessita' del cliente 16: regola di base. */
public class CheckComplessita16 extends CheckComplessitaDefault {
}
