package eltavan.riskEngine.suitabilityEngine.supplier.tmd;

/** TMD residuo del cliente 16: stessa regola del calcolatore di base. */
public class CalcolatoreTMD16 extends CalcolatoreTMD {
}
