package eltavan.riskEngine.isr.model;

import eltavan.riskEngine.var.dataObject.Aggregazione;

/**
 * Gruppo di posizioni di un PtfIsr.
 */
public class AggregazioneIsr extends Aggregazione
{
}
