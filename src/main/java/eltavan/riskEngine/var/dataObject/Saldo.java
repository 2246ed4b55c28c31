package eltavan.riskEngine.var.dataObject;

import eltavan.riskEngine.rischio.Titolo;
import eltavan.riskEngine.rischio.supplier.GestoreRischio;
import eltavan.riskEngine.var.IParametriCalcolo;

/**
 * Una posizione di portafoglio: codice del titolo, controvalore, titolo di rischio di mercato
 * (trovato dal codice) e misure della posizione (marginali).
 */
public class Saldo implements Cloneable
{
	private String codice;
	private double ctv;
	protected Titolo titolo;
	private Misure misure;

	public String getCodice() {
		return codice;
	}
	public void setCodice(String codice) {
		this.codice = codice;
	}
	public double getCtv() {
		return ctv;
	}
	public void setCtv(double ctv) {
		this.ctv = ctv;
	}

	/**
	 * Titolo di rischio di mercato; null finche' trovaTitolo non lo trova.
	 */
	public Titolo getTitolo() {
		return titolo;
	}

	/**
	 * Cerca il titolo di rischio per codice; un codice sconosciuto lascia il titolo a null.
	 */
	public void trovaTitolo() {
		titolo = GestoreRischio.getInstance().getTitolo(getCodice());
	}

	/**
	 * Calcola le misure del titolo della posizione, lette poi con getTitolo().getMisure().
	 */
	public void calcolaMisureRischio(IParametriCalcolo parametri) {
		if (titolo != null) {
			titolo.calcolaMisureRischio(parametri);
		}
	}

	/**
	 * Misure della posizione (marginali); null prima del calcolo dei marginali.
	 */
	public Misure getMisure() {
		return misure;
	}
	public void setMisure(Misure misure) {
		this.misure = misure;
	}

	/**
	 * Copia indipendente: le misure sono copiate, il titolo (dato di riferimento) e' condiviso.
	 */
	@Override
	public Object clone() {
		try {
			Saldo copia = (Saldo) super.clone();
			if (misure != null) {
				copia.misure = misure.clone();
			}
			return copia;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
