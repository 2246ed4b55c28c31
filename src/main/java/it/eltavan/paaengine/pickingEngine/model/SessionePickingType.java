package it.eltavan.paaengine.pickingEngine.model;

import java.util.List;

/**
 * Sessione di picking: titoli (la posizione nella lista indicizza i valori dei vincoli), vincoli,
 * portafoglio modello, parametri e limiti sul numero di prodotti; riceve la risposta del motore.
 */
public interface SessionePickingType {

	RispostaType getRisposta();

	void setRisposta(RispostaType risposta);

	/** @return titoli della sessione; una posizione puo' essere null (titolo escluso) */
	List<? extends TitoloType> getListaTitoli();

	List<? extends VincoloType> getVincoli();

	PortafoglioModelloType getPTFModello();

	ParametriType getParam();

	/** @return numero minimo di titoli da allocare (0 = nessuno) */
	int getMinNumeroProdotti();

	/** @return numero massimo di titoli da allocare (0 o negativo = nessuno) */
	int getMaxNumeroProdotti();

	/** @return numero massimo di nuove posizioni oltre a quelle gia' detenute */
	int getNumeroMaxDelta();

	/** @return percentuale minima di allocazione comune a tutti i titoli */
	double getPercMinimaAllocazione();

	/** @return limite dell'aderenza (varianza di riferimento); -1 se non impostato */
	double getFloorAderenza();

	/** @return numero massimo di titoli LOAD (-1 = nessun limite) */
	int getMaxTitoliLoad();

	String getIdChiamata();

	List<String> getRapportiSottoPtf();

	void setLimitiSottoPtf(double[] limiti);
}
