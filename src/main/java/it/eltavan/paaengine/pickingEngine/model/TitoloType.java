package it.eltavan.paaengine.pickingEngine.model;

/**
 * Titolo di una sessione di picking: limiti di peso (-1 = non impostato), allocazione minima,
 * peso iniziale e, in uscita, peso ottimo.
 */
public interface TitoloType {

	String getCodice();

	/** @return codice con cui il titolo e' mappato sugli asset type */
	String getCodiceMappatura();

	double getPeso();

	void setPeso(double peso);

	/** @return peso minimo (-1 = non impostato) */
	double getMin();

	/** @return peso massimo (-1 = non impostato) */
	double getMax();

	/** @return peso minimo del titolo quando e' allocato */
	double getPercMinimaAllocazione();

	/** @return peso gia' detenuto (mantengo) */
	double getPesoMantengo();

	double getCvar();

	double getRischioLiquidita();

	boolean isTitoloLoad();

	void setTitoloLoad(boolean titoloLoad);
}
