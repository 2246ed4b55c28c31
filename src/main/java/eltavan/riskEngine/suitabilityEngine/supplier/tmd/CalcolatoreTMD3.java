package eltavan.riskEngine.suitabilityEngine.supplier.tmd;

/** TMD residuo del cliente 3: stessa regola del calcolatore di base. */
public class CalcolatoreTMD3 extends CalcolatoreTMD {
}
