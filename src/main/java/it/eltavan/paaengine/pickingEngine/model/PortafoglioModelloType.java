package it.eltavan.paaengine.pickingEngine.model;

import java.util.List;

/**
 * Portafoglio modello (asset allocation obiettivo) di una sessione di picking.
 */
public interface PortafoglioModelloType {

	List<? extends PortafoglioItemType> getAssetAllocationItem();

	String getCodice();
}
