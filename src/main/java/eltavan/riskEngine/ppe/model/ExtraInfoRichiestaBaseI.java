/*
 * Minimal request-info contract exposing only ParametriMifid; ExtraInfoRichiestaI and
 * ExtraInfoRichiesta2I both extend it.
 */
package eltavan.riskEngine.ppe.model;

import eltavan.riskEngine.suitabilityEngine.model.ParametriMifid;

public interface ExtraInfoRichiestaBaseI {

	ParametriMifid getParametriMifid();
	
}
