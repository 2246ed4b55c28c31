package eltavan.riskEngine.ppe.model;

import it.eltavan.paaengine.pickingEngine.model.PortafoglioModelloType;
import it.eltavan.paaengine.pickingEngine.model.ProgettoType;

/**
 * The weight arrays are null until their init methods run. The position setters and getters throw
 * NullPointerException before that.
 */
public class Progetto implements ProgettoType{

	private String codice;

	private double[] pesiMinimiTitoli;

	private double[] pesiTitoli;

	private double[] titoliDaConsiderare;

	private PortafoglioModelloPPE ptfModello;

	private double peso;

	private int priorita;

    /**
	 * @return the codice
	 */
	public String getCodice() {
		return codice;
	}


	/**
	 * @return the pesiMinimiTitoli
	 */
	public double[] getPesiMinimiTitoli() {
		return pesiMinimiTitoli;
	}

	/**
	 * @return the pesiTitoli
	 */
	public double[] getPesiTitoli() {
		return pesiTitoli;
	}
    
    
	/**
	 * @return the peso
	 */
	public double getPeso() {
		return peso;
	}

	/**
	 * @return the priorita
	 */
	public int getPriorita() {
		return priorita;
	}

	/**
	 * @return the ptfModello
	 */
	public PortafoglioModelloType getPtfModello() {
		return ptfModello;
	}


	/**
	 * @param p the pesiTitoli to set
	 */
	public void setPesiTitoli(double[] p) {
		// The caller's array itself is stored, not a copy.
		pesiTitoli = p;
	}


	/**
	 * @return the titoliDaConsiderare
	 */
	public double[] getTitoliDaConsiderare() {
		return titoliDaConsiderare;
	}
	
	/**
	 * Description: setta il peso minimo per la posizione del titolo
	 * @param posizione (Tipo: int)
	 * @param valore (Tipo: double)
	 */
	public void setPosizionePesiMinimiTitoli(int posizione, double valore){
		// Out-of-range positions are silently ignored.
		if(posizione >= 0 && posizione < pesiMinimiTitoli.length){
			pesiMinimiTitoli[posizione] = valore;
		}
	}

	
	
	/**
	 * Description: restituisce il peso minimo per la posizione in input
	 * @param posizione (Tipo: int)
	 * @return double
	 */
	public double getValoreInPosizionePesiMinimiTitoli(int posizione){
		// -1 signals a position outside the array.
		if(posizione >= 0 && posizione < pesiMinimiTitoli.length){
			return pesiMinimiTitoli[posizione];
		}else
			return -1;
	}
	
	/**
	 * Description: setta il valore del titolo in portafoglio nella posizione interessata
	 * @param posizione (Tipo: int)
	 * @param valore (Tipo: double)
	 */
	public void setTitoliDaConsiderare(int posizione, double valore){
		// Out-of-range positions are silently ignored.
		if(posizione >= 0 && posizione < titoliDaConsiderare.length){
			titoliDaConsiderare[posizione] = valore;
		}
	}
	
	
	/**
	 * Description: inizializza l'array dei titoli da considerare
	 * @param length (Tipo: int)
	 * @throws Exception
	 */
	public void initTitoliDaConsiderare(int length) throws Exception {
		// A positive length gives a zero-filled array and 0 gives an empty one. A negative length
		// throws a plain Exception.
		if (length > 0) {
			titoliDaConsiderare = new double[length];
			for (int i = 0; i < length; i++) {
				titoliDaConsiderare[i] = 0d;
			}
		} else {
			if (length != 0)
				throw new Exception();
			titoliDaConsiderare = new double[0];
		}
	}
	
	/**
	 * Description: inizializza l'array dei pesi minimi dei titoli
	 * @param length (Tipo: int)
	 * @throws Exception
	 */
	public void initPesiMinimiTitoli(int length) throws Exception {
		// Same rules as initTitoliDaConsiderare: zero-filled, empty for 0, Exception for a
		// negative length.
		if (length > 0) {
			pesiMinimiTitoli = new double[length];
			for (int i = 0; i < length; i++) {
				pesiMinimiTitoli[i] = 0d;
			}
		} else {
			if (length != 0)
				throw new Exception();
			pesiMinimiTitoli = new double[0];
		}

	}

	/**
	 * Description: inizializza il progetto con i campi in input
	 * @param codice (Tipo: String)
	 * @param peso (Tipo: double)
	 * @param priorita (Tipo: int)
	 * @param ptfModello  (Tipo: PortafoglioModelloPPE)
	 */
	public void initProgetto(String codice, double peso, int priorita,
			PortafoglioModelloPPE ptfModello) {

		// The weight arrays are not touched here. They need their own init calls.
		this.codice = codice;
		this.peso = peso;
		this.priorita = priorita;
		this.ptfModello = ptfModello;

	}

}
