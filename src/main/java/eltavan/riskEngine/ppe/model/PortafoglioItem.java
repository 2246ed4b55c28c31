package eltavan.riskEngine.ppe.model;

import it.eltavan.paaengine.logic.GestoreAssetType;
import it.eltavan.paaengine.model.impl.AssetType;
import it.eltavan.paaengine.pickingEngine.model.PortafoglioItemType;

/**
 * Description: estende la classe AssetAllocationItem del paaengine e implementa l'interfaccia PortafoglioItemType.
 * Si inizializza a partire da un oggetto AssetAllocationItem
 * 
 * @see it.eltavan.paaengine.model.impl.AssetAllocationItem
 * @see PortafoglioItemType
 */
public class PortafoglioItem extends it.eltavan.paaengine.model.impl.AssetAllocationItem implements PortafoglioItemType {

	/**
	 * This is set only by the second constructor. After the default constructor it is null, and
	 * initPortafoglioItem throws NullPointerException.
	 */
	private AssetAllocationItem aa;

	/**
	 * Description: costruttore di default
	 */
	public PortafoglioItem() {
		super();
	}

	/**
	 * Description: costruttore che setta aa con l'oggetto passato
	 * 
	 * @param aa
	 *            (Tipo: AssetAllocationItem)
	 * @see AssetAllocationItem
	 */
	public PortafoglioItem(AssetAllocationItem aa) {
		super();
		this.aa = aa;
	}

	/**
	 * Description: inizializza il portaglioItem
	 */
	public void initPortafoglioItem() {

		this.setPeso(aa.getPeso());
		AssetType assetType = new AssetType();
		// The empty AssetType stays only until the lookup by code below replaces it.
		this.setAssetType(assetType);
		this.setCodice(aa.getCodice());
		this.setDescrizione(aa.getDescrizione());
		this.setDescrizioneBreve(aa.getDescrizioneBreve());
		// cerco l'asset type a partire dal codice
		this.setAssetType(GestoreAssetType.getInstance().getAssetType(aa.getCodice()));
	}
}
