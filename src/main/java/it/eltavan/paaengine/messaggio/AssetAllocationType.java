package it.eltavan.paaengine.messaggio;

import java.util.List;

/**
 * An asset allocation: its code and its items (AssetAllocationItemType).
 */
public interface AssetAllocationType {

	String getCodice();

	List getAssetAllocationItem();
}
