package eltavan.riskEngine.suitabilityEngine.supplier.tmd;

/** TMD residuo del cliente 9: stessa regola del calcolatore di base. */
public class CalcolatoreTMD9 extends CalcolatoreTMD {
}
