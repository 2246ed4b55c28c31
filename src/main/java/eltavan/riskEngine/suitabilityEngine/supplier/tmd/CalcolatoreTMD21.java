package eltavan.riskEngine.suitabilityEngine.supplier.tmd;

/** TMD residuo del cliente 21: come il cliente 12 (adeguamento PAC compreso). */
public class CalcolatoreTMD21 extends CalcolatoreTMD12 {
}
