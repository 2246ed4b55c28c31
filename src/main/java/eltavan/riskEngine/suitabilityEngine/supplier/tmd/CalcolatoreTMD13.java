package eltavan.riskEngine.suitabilityEngine.supplier.tmd;

/** TMD residuo del cliente 13: stessa regola del calcolatore di base. */
public class CalcolatoreTMD13 extends CalcolatoreTMD {
}
