/*
 * Serializes a Richiesta41 request as a richiesta41 XML element by appending string fragments in
 * order to an XMLOutputStream. It reuses the suitability writer for the call info, strategy code
 * and MiFID sections, then adds a single target portfolio and two optional lists of target
 * portfolios. Every target portfolio passes through appendPortafoglioTarget, which either writes a
 * fixed literal portfolio when the debugRichieste system property is on, or the portfolio's code
 * and asset allocation items. Item text fields are escaped for XML element content.
 */
package eltavan.riskEngine.ppe.xmlIO;

import java.util.List;

import eltavan.riskEngine.dataObject.RequestObject;
import eltavan.riskEngine.ppe.model.AssetAllocation;
import eltavan.riskEngine.ppe.model.AssetAllocationItem;
import eltavan.riskEngine.ppe.model.PortafoglioTarget;
import eltavan.riskEngine.ppe.model.Richiesta41;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.xmlIO.XMLWriterSuitability;
import eltavan.riskEngine.xmlIO.XMLOutputStream;

public class XMLWriterRichiesta41 extends XMLWriterSuitability {

	/**
	 * The request must be both a RichiestaSuitability and a Richiesta41, or the casts throw
	 * ClassCastException. Child elements are written in a fixed order: call info, strategy code,
	 * MiFID parameters, target portfolio, then the lists of AC and bisogni targets when not empty.
	 */
	public void appendRichiesta(RequestObject richiesta, XMLOutputStream xmlOS) {
		xmlOS.append("<richiesta41>");

		// The first three sections need only the RichiestaSuitability view of the request; the
		// remaining three need the Richiesta41 view.
		appendInfoChiamata(((RichiestaSuitability) richiesta), xmlOS);
		appendCodiceStrategia(((RichiestaSuitability) richiesta).getCodiceStrategia(), xmlOS);
		appendParametriMifid(((RichiestaSuitability) richiesta).getParametriMifid(), xmlOS);
		appendPortafoglioTarget(((Richiesta41) richiesta).getPtfTarget(), xmlOS);
		// Both list getters must return non-null lists, because appendListaPortafogliTarget calls
		// isEmpty on them; an empty list writes no wrapper element at all.
		appendListaPortafogliTarget("listaPtfTargetAC", ((Richiesta41) richiesta).getListaPtfTargetAC(), xmlOS);
		appendListaPortafogliTarget("listaPtfTargetBisogni", ((Richiesta41) richiesta).getListaPtfTargetBisogni(), xmlOS);

		xmlOS.append("</richiesta41>");
	}

	/**
	 * One portafoglioTarget element per target, inside the element named tag; nothing for an empty
	 * list.
	 */
	protected void appendListaPortafogliTarget(String tag, List<PortafoglioTarget> lista, XMLOutputStream xmlOS) {
		if (lista.isEmpty())
			return;
		xmlOS.append("<" + tag + ">");
		// Each entry goes through appendPortafoglioTarget, so in debug mode every entry is
		// replaced by the same fixed block.
		for (PortafoglioTarget ptfTarget : lista)
			appendPortafoglioTarget(ptfTarget, xmlOS);
		xmlOS.append("</" + tag + ">");
	}

	protected void appendPortafoglioTarget(PortafoglioTarget ptfTarget, XMLOutputStream xmlOS) {
		// The flag is re-read on every call. It is on when the property is set to any value except
		// exactly "false": "true", "" or "FALSE" turn it on, while an absent property or "false"
		// turns it off.
		boolean debugRichieste = (System.getProperty("debugRichieste") != null && !"false".equals(System.getProperty("debugRichieste")));

		// ptfTarget is ignored here, even when null, and the literal is already complete markup,
		// so nothing is escaped.
		if (debugRichieste) { // portafoglio target fisso di debug
			xmlOS
					.append("<portafoglioTarget><codice>AA123</codice><assetAllocationItem><codice>MNEU</codice><descrizione>Monetario Euro</descrizione><descrizioneBreve>Mon Euro</descrizioneBreve><peso>0.15</peso></assetAllocationItem><assetAllocationItem><codice>OBGVEUBR</codice><descrizione>Obbl.Gov. Euro breve termine (1-3 anni)</descrizione><descrizioneBreve>Obb Gov Euro BT</descrizioneBreve><peso>0.10</peso></assetAllocationItem><assetAllocationItem><codice>OBGVEUML</codice><descrizione>Obbl. Gov. Euro m-l termine</descrizione><descrizioneBreve>Obb Gov Euro MLT</descrizioneBreve><peso>0.10</peso></assetAllocationItem><assetAllocationItem><codice>OBGVIN</codice><descrizione>Obbl. Gov. Internazionale ex Euro</descrizione><descrizioneBreve>Obb Gov Int exEuro</descrizioneBreve><peso>0.10</peso></assetAllocationItem><assetAllocationItem><codice>OBCPEU</codice><descrizione>Obbl. Corporate Euro</descrizione><descrizioneBreve>Obb Corp Euro</descrizioneBreve><peso>0.10</peso></assetAllocationItem><assetAllocationItem><codice>OBCPNOEU</codice><descrizione>Obbl. Corporate Ex Euro</descrizione><descrizioneBreve>Obb Corp exEuro</descrizioneBreve><peso>0.10</peso></assetAllocationItem><assetAllocationItem><codice>OBGLHGYD</codice><descrizione>Obbl. Globale High Yield</descrizione><descrizioneBreve>Obb Glob HY</descrizioneBreve><peso>0.10</peso></assetAllocationItem><assetAllocationItem><codice>OBGLHGYDH</codice><descrizione>Obbl. Globale High Yield hedged</descrizione><descrizioneBreve>Obb Glob HY Hedged</descrizioneBreve><peso>0.05</peso></assetAllocationItem><assetAllocationItem><codice>AZEU</codice><descrizione>Azionario Europa</descrizione><descrizioneBreve>Az Europa</descrizioneBreve><peso>0.05</peso></assetAllocationItem><assetAllocationItem><codice>AZUS</codice><descrizione>Azionario Nord America</descrizione><descrizioneBreve>Az Nord America</descrizioneBreve><peso>0.05</peso></assetAllocationItem><assetAllocationItem><codice>AZPC</codice><descrizione>Azionario Pacifico</descrizione><descrizioneBreve>Az Pacifico</descrizioneBreve><peso>0.05</peso></assetAllocationItem><assetAllocationItem><codice>AZEM</codice><descrizione>Azionario Paesi Emergenti</descrizione><descrizioneBreve>Az Emergenti</descrizioneBreve><peso>0.05</peso></assetAllocationItem></portafoglioTarget>");
		} else {

			// A null ptfTarget still yields an empty portafoglioTarget element, because
			// appendAssetAllocationBody returns early on null.
			xmlOS.append("<portafoglioTarget>");
			appendAssetAllocationBody(ptfTarget, xmlOS);
			xmlOS.append("</portafoglioTarget>");

		}

	}

	/**
	 * Writes only the body with no wrapper, so each caller picks the enclosing tag. A
	 * PortafoglioTarget is passed in here as an AssetAllocation.
	 */
	protected void appendAssetAllocationBody(AssetAllocation assetAllocation, XMLOutputStream xmlOS) {
		if (assetAllocation == null)
			return;

		// The allocation code is omitted when null and is appended as is, without escapeXmlText.
		if (assetAllocation.getCodice() != null) {
			xmlOS.append("<codice>");
			xmlOS.append(assetAllocation.getCodice());
			xmlOS.append("</codice>");
		}
		// The items list must be non-null because the loop iterates it directly; an empty list
		// writes no items.
		appendAssetAllocationItem(assetAllocation.getAssetAllocationItems(), xmlOS);

	}

	protected void appendAssetAllocationItem(List<AssetAllocationItem> assetAllocationItems, XMLOutputStream xmlOS) {

		// Children are written in a fixed order: codice, the optional descrizione and
		// descrizioneBreve, then peso.
		for (AssetAllocationItem item : assetAllocationItems) {

			xmlOS.append("<assetAllocationItem>");
			xmlOS.append("<codice>");
			// codice is always emitted, unlike the two descriptions; escapeXmlText hands a null
			// back unchanged.
			xmlOS.append(escapeXmlText(item.getCodice()));
			xmlOS.append("</codice>");

			if (item.getDescrizione() != null) {
				xmlOS.append("<descrizione>");
				xmlOS.append(escapeXmlText(item.getDescrizione()));
				xmlOS.append("</descrizione>");
			}

			if (item.getDescrizioneBreve() != null) {
				xmlOS.append("<descrizioneBreve>");
				xmlOS.append(escapeXmlText(item.getDescrizioneBreve()));
				xmlOS.append("</descrizioneBreve>");
			}

			// peso is not escaped and is written through the XMLOutputStream append overload for
			// its type.
			xmlOS.append("<peso>");
			xmlOS.append(item.getPeso());
			xmlOS.append("</peso>");
			xmlOS.append("</assetAllocationItem>");
		}
	}

	/**
	 * The ampersand is replaced first so that the entities made by the later replacements are not
	 * escaped again: "A<B & C" becomes "A&lt;B &amp; C", whereas the reverse order would turn &lt;
	 * into &amp;lt;. Quotes are left untouched, which is valid inside element text.
	 */
	private static String escapeXmlText(String text) {
		if (text == null)
			return text;
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

}
