package it.eltavan.paaengine.messaggio;

/**
 * Key of one predefined portfolio: client segment, horizon, risk profile, product type.
 */
public interface GruppoPtfPredefinitiKeyType1 {

	void setSegmentoClientela(String segmentoClientela);

	void setOrizzonteTemporale(String orizzonteTemporale);

	void setProfiloRischio(String profiloRischio);

	void setTipoProdotto(String tipoProdotto);
}
