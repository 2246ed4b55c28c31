package eltavan.riskEngine.suitabilityEngine.supplier.tmd;

/** TMD residuo del cliente 4: stessa regola del calcolatore di base. */
public class CalcolatoreTMD4 extends CalcolatoreTMD {
}
