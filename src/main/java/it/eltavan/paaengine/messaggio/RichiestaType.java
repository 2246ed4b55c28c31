package it.eltavan.paaengine.messaggio;

/**
 * Request part of a PAA message.
 */
public interface RichiestaType {

	RichiestaPTFModelloType getRichiestaPTFModello();

	void setRichiestaPTFModello(RichiestaPTFModelloType richiestaPTFModello);
}
