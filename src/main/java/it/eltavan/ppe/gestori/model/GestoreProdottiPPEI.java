/*
 * Contract for product-parameter lookup: fetch a ParametriProdotto by key, and build that key from
 * a SaldoSuitability; GestoreProdottiPPEAbstract implements it.
 */
package it.eltavan.ppe.gestori.model;

import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.model.impl.ParametriProdottoKey;

import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;

public interface GestoreProdottiPPEI {

    ParametriProdotto getParametriProdotto(ParametriProdottoKey ppk);

    ParametriProdottoKey createParametriProdottoKey(SaldoSuitability saldo);

}
