package eltavan.riskEngine.suitabilityEngine.supplier.tmd;

/** TMD residuo del cliente 18: stessa regola del calcolatore di base. */
public class CalcolatoreTMD18 extends CalcolatoreTMD {
}
