/*
 * Extends the base request info with a settable model portfolio and effective strategy, plus a
 * read-only target portfolio.
 */
package eltavan.riskEngine.ppe.model;

public interface ExtraInfoRichiesta2I extends ExtraInfoRichiestaBaseI {

	void setPtfModello(PortafoglioModelloPPE ptfModello);
	PortafoglioModelloPPE getPtfModello();
	
	void setStrategiaEffettiva(Strategia strategiaEffettiva);
	Strategia getStrategiaEffettiva();
	
	PortafoglioTarget getPtfTarget();
	
	
}
