package eltavan.riskEngine.suitabilityEngine.supplier;

/**
 * Caricatore del cliente 10 (moduli.10 in RiskEngine.ini): il catalogo ha voci ParametriCatalogo10,
 * come da InizializzazioneSuitabilityDaFileConPath nel deployment del cliente 10.
 */
public class InizializzazioneSuitabilityDaFileConPath10 extends InizializzazioneSuitabilityDaFileConPath {
}
