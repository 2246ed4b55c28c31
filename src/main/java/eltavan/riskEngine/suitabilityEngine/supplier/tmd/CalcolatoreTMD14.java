package eltavan.riskEngine.suitabilityEngine.supplier.tmd;

/** TMD residuo del cliente 14: stessa regola del calcolatore di base. */
public class CalcolatoreTMD14 extends CalcolatoreTMD {
}
