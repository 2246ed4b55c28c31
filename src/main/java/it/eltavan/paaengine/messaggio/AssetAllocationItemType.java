package it.eltavan.paaengine.messaggio;

/**
 * One item of an asset allocation: asset-type code and weight.
 */
public interface AssetAllocationItemType {

	String getCodice();

	double getPeso();
}
