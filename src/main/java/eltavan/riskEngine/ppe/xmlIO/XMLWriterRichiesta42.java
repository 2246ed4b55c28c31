/*
 * Serializes a Richiesta42 request as a richiesta42 XML element, extending the Richiesta41 writer.
 * It writes the same leading sections (call info, strategy code, MiFID parameters), then two
 * portfolios, each wrapped in its own element and built from inherited suitability helpers. Two
 * asset allocations and a diagnostici element follow, both taken from the request. When the
 * debugRichieste system property is on, a fixed literal replaces the allocations and diagnostics,
 * but the portfolios are still written from the request.
 */
package eltavan.riskEngine.ppe.xmlIO;

import eltavan.riskEngine.dataObject.RequestObject;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.model.Richiesta42;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.xmlIO.XMLOutputStream;

public class XMLWriterRichiesta42 extends XMLWriterRichiesta41 {

	@Override
	public void appendRichiesta(RequestObject richiesta, XMLOutputStream xmlOS) {

		xmlOS.append("<richiesta42>");

		// These are the same leading sections, in the same order, as in the richiesta41 output.
		appendInfoChiamata(((RichiestaSuitability) richiesta), xmlOS);
		appendCodiceStrategia(((RichiestaSuitability) richiesta).getCodiceStrategia(), xmlOS);
		appendParametriMifid(((RichiestaSuitability) richiesta).getParametriMifid(), xmlOS);

		// The portafoglio wrappers are written in both modes and even when the portfolio adds no
		// sections.
		xmlOS.append("<portafoglio1>");
		// getPortafoglio1 and getPortafoglio2 must return non-null portfolios, because
		// appendPortafoglio calls getSaldi directly.
		appendPortafoglio((RichiestaSuitability) richiesta, ((Richiesta42) richiesta).getPortafoglio1(), xmlOS);
		xmlOS.append("</portafoglio1>");

		xmlOS.append("<portafoglio2>");
		appendPortafoglio((RichiestaSuitability) richiesta, ((Richiesta42) richiesta).getPortafoglio2(), xmlOS);
		xmlOS.append("</portafoglio2>");

		// The flag follows the same rule as in appendPortafoglioTarget: on for any value except
		// exactly "false". It is evaluated once per request.
		boolean debugRichieste = (System.getProperty("debugRichieste") != null && !"false".equals(System.getProperty("debugRichieste")));
		if (debugRichieste) { // risposta debug (rapida)
			// The request's assetAllocation1, assetAllocation2, tev and aderenza are not read on
			// this path; the literal stands in for all three trailing elements.
			xmlOS
					.append("<assetAllocation1><codice>String</codice><assetAllocationItem><codice>MNEU</codice><descrizione>Monetario Euro</descrizione><descrizioneBreve>Mon Euro</descrizioneBreve><peso>0.15</peso></assetAllocationItem><assetAllocationItem><codice>OBGVEUBR</codice><descrizione>Obbl.Gov. Euro breve termine (1-3 anni)</descrizione><descrizioneBreve>Obb Gov Euro BT</descrizioneBreve><peso>0.10</peso></assetAllocationItem><assetAllocationItem><codice>OBGVEUML</codice><descrizione>Obbl. Gov. Euro m-l termine</descrizione><descrizioneBreve>Obb Gov Euro MLT</descrizioneBreve><peso>0.10</peso></assetAllocationItem><assetAllocationItem><codice>OBGVIN</codice><descrizione>Obbl. Gov. Internazionale ex Euro</descrizione><descrizioneBreve>Obb Gov Int exEuro</descrizioneBreve><peso>0.10</peso></assetAllocationItem><assetAllocationItem><codice>OBCPEU</codice><descrizione>Obbl. Corporate Euro</descrizione><descrizioneBreve>Obb Corp Euro</descrizioneBreve><peso>0.10</peso></assetAllocationItem><assetAllocationItem><codice>OBCPNOEU</codice><descrizione>Obbl. Corporate Ex Euro</descrizione><descrizioneBreve>Obb Corp exEuro</descrizioneBreve><peso>0.10</peso></assetAllocationItem><assetAllocationItem><codice>OBGLHGYD</codice><descrizione>Obbl. Globale High Yield</descrizione><descrizioneBreve>Obb Glob HY</descrizioneBreve><peso>0.10</peso></assetAllocationItem><assetAllocationItem><codice>OBGLHGYDH</codice><descrizione>Obbl. Globale High Yield hedged</descrizione><descrizioneBreve>Obb Glob HY Hedged</descrizioneBreve><peso>0.05</peso></assetAllocationItem><assetAllocationItem><codice>AZEU</codice><descrizione>Azionario Europa</descrizione><descrizioneBreve>Az Europa</descrizioneBreve><peso>0.05</peso></assetAllocationItem><assetAllocationItem><codice>AZUS</codice><descrizione>Azionario Nord America</descrizione><descrizioneBreve>Az Nord America</descrizioneBreve><peso>0.05</peso></assetAllocationItem><assetAllocationItem><codice>AZPC</codice><descrizione>Azionario Pacifico</descrizione><descrizioneBreve>Az Pacifico</descrizioneBreve><peso>0.05</peso></assetAllocationItem><assetAllocationItem><codice>AZEM</codice><descrizione>Azionario Paesi Emergenti</descrizione><descrizioneBreve>Az Emergenti</descrizioneBreve><peso>0.05</peso></assetAllocationItem></assetAllocation1><assetAllocation2><codice>String</codice><assetAllocationItem><codice>MNEU</codice><descrizione>Monetario Euro</descrizione><descrizioneBreve>Mon Euro</descrizioneBreve><peso>0.15</peso></assetAllocationItem><assetAllocationItem><codice>OBGVEUBR</codice><descrizione>Obbl.Gov. Euro breve termine (1-3 anni)</descrizione><descrizioneBreve>Obb Gov Euro BT</descrizioneBreve><peso>0.10</peso></assetAllocationItem><assetAllocationItem><codice>OBGVEUML</codice><descrizione>Obbl. Gov. Euro m-l termine</descrizione><descrizioneBreve>Obb Gov Euro MLT</descrizioneBreve><peso>0.10</peso></assetAllocationItem><assetAllocationItem><codice>OBGVIN</codice><descrizione>Obbl. Gov. Internazionale ex Euro</descrizione><descrizioneBreve>Obb Gov Int exEuro</descrizioneBreve><peso>0.05</peso></assetAllocationItem><assetAllocationItem><codice>OBCPEU</codice><descrizione>Obbl. Corporate Euro</descrizione><descrizioneBreve>Obb Corp Euro</descrizioneBreve><peso>0.05</peso></assetAllocationItem><assetAllocationItem><codice>OBCPNOEU</codice><descrizione>Obbl. Corporate Ex Euro</descrizione><descrizioneBreve>Obb Corp exEuro</descrizioneBreve><peso>0.10</peso></assetAllocationItem><assetAllocationItem><codice>OBGLHGYD</codice><descrizione>Obbl. Globale High Yield</descrizione><descrizioneBreve>Obb Glob HY</descrizioneBreve><peso>0.10</peso></assetAllocationItem><assetAllocationItem><codice>OBGLHGYDH</codice><descrizione>Obbl. Globale High Yield hedged</descrizione><descrizioneBreve>Obb Glob HY Hedged</descrizioneBreve><peso>0.05</peso></assetAllocationItem><assetAllocationItem><codice>AZEU</codice><descrizione>Azionario Europa</descrizione><descrizioneBreve>Az Europa</descrizioneBreve><peso>0.05</peso></assetAllocationItem><assetAllocationItem><codice>AZUS</codice><descrizione>Azionario Nord America</descrizione><descrizioneBreve>Az Nord America</descrizioneBreve><peso>0.05</peso></assetAllocationItem><assetAllocationItem><codice>AZPC</codice><descrizione>Azionario Pacifico</descrizione><descrizioneBreve>Az Pacifico</descrizioneBreve><peso>0.10</peso></assetAllocationItem><assetAllocationItem><codice>AZEM</codice><descrizione>Azionario Paesi Emergenti</descrizione><descrizioneBreve>Az Emergenti</descrizioneBreve><peso>0.10</peso></assetAllocationItem></assetAllocation2><diagnostici><tev>1.00</tev><aderenza>0.9</aderenza></diagnostici>");
		} else { // vera implementazione

			// Both allocation wrappers are always emitted; a null allocation gives an empty
			// element, because appendAssetAllocationBody returns on null.
			xmlOS.append("<assetAllocation1>");
			appendAssetAllocationBody(((Richiesta42) richiesta).getAssetAllocation1(), xmlOS);
			xmlOS.append("</assetAllocation1>");

			xmlOS.append("<assetAllocation2>");
			appendAssetAllocationBody(((Richiesta42) richiesta).getAssetAllocation2(), xmlOS);
			xmlOS.append("</assetAllocation2>");

			// diagnostici comes last, after both allocations and just before the closing tag.
			appendDiagnostici(((Richiesta42) richiesta).getTev(), ((Richiesta42) richiesta).getAderenza(), xmlOS);

		}

		xmlOS.append("</richiesta42>");
	}

	/**
	 * Each section is optional and written in a fixed order: securities list, measures,
	 * statistics, ISR aggregation measures. A portfolio with none of them leaves its wrapper
	 * empty.
	 */
	private void appendPortafoglio(RichiestaSuitability richiesta, PtfIsr ptf, XMLOutputStream xmlOS) {

		// Null or empty saldi skips the securities list entirely; the final argument true is
		// passed through to appendListaTitoli as is.
		if (ptf.getSaldi() != null && !ptf.getSaldi().isEmpty()) {
			appendListaTitoli(richiesta, getListaTitoliPerPtf(ptf), xmlOS, true);
		}
		if (ptf.getMisure() != null)
			appendMisureMultiplo(ptf.getMisure(), xmlOS);

		if (ptf.getStatistiche() != null)
			appendStatistiche(ptf.getStatistiche(), xmlOS);

		if (ptf.getMisureIsrAggregazione() != null)
			appendMisureIsr(ptf.getMisureIsrAggregazione(), xmlOS);
	}

	protected void appendDiagnostici(Double tev, Double aderenza, XMLOutputStream xmlOS) {
		// The element is omitted only when both values are null; if at least one is present, both
		// children are written.
		if (tev != null || aderenza != null) {
			xmlOS.append("<diagnostici>");
			xmlOS.append("<tev>");
			// For example, tev = 1.5 with aderenza = null gives a tev child holding 1.5 and an
			// aderenza child holding 0. The exact text comes from the XMLOutputStream append
			// overloads.
			if (tev != null) {
				xmlOS.append(tev.doubleValue());
			} else {
				// A missing value is written as 0 rather than left out, so tev and aderenza are
				// always both present inside diagnostici.
				xmlOS.append(0);
			}

			xmlOS.append("</tev>");

			xmlOS.append("<aderenza>");
			if (aderenza != null) {
				xmlOS.append(aderenza.doubleValue());
			} else {
				xmlOS.append(0);
			}
			xmlOS.append("</aderenza>");

			xmlOS.append("</diagnostici>");
		}

	}

}
