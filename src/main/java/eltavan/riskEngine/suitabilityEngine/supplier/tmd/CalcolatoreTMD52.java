package eltavan.riskEngine.suitabilityEngine.supplier.tmd;

/** TMD residuo del cliente 52: stessa regola del calcolatore di base. */
public class CalcolatoreTMD52 extends CalcolatoreTMD {
}
