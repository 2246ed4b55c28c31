package it.eltavan.paaengine.messaggio;

/**
 * Answer part of a PAA message.
 */
public interface RispostaType {

	RispostaPTFModelloType getRispostaPTFModello();

	void setRispostaPTFModello(RispostaPTFModelloType rispostaPTFModello);
}
