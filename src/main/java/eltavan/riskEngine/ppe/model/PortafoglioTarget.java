package eltavan.riskEngine.ppe.model;

/**
 * Description: estende la classe AssetAllocation
 * 
 * @see AssetAllocation
 * 
 * Non implementa metodi propri: la classe viene usata
 * per identificare un tipo di portafoglio modello
 */
public class PortafoglioTarget extends AssetAllocation {

}
