package eltavan.riskEngine.suitabilityEngine.supplier.tmd;

/** TMD residuo del cliente 6: stessa regola del calcolatore di base. */
public class CalcolatoreTMD6 extends CalcolatoreTMD {
}
