package eltavan.riskEngine.suitabilityEngine.supplier.tmd;

/** TMD residuo del cliente 10: stessa regola del calcolatore di base. */
public class CalcolatoreTMD10 extends CalcolatoreTMD {
}
