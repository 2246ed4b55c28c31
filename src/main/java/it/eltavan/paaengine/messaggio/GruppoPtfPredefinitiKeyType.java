package it.eltavan.paaengine.messaggio;

/**
 * Key of a group of predefined (core-satellite) portfolios: need area, strategy family, sgr.
 */
public interface GruppoPtfPredefinitiKeyType {

	void setAreaBisogno(String areaBisogno);

	void setStrategia(String strategia);

	void setSgr(String sgr);
}
