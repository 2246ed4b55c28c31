/*
 * Holds the numeric codes of a model-portfolio request as int fields with plain getters and
 * setters. Every field starts at 0, so a field that was never set reads as 0 and cannot be told
 * apart from an explicit 0.
 */
package it.eltavan.paaengine.messaggio.impl;

/**
 * Parameters of a model-portfolio request. Unset sgr and piano stay 0.
 */
public class ParametriPTFModelloTypeImpl {

	private int areaBisogno;
	private int orizzonteTemporale;
	private int tolleranzaRischio;
	private int sgr;
	private int piano;

	public int getAreaBisogno() {
		return areaBisogno;
	}

	public void setAreaBisogno(int areaBisogno) {
		this.areaBisogno = areaBisogno;
	}

	public int getOrizzonteTemporale() {
		return orizzonteTemporale;
	}

	public void setOrizzonteTemporale(int orizzonteTemporale) {
		this.orizzonteTemporale = orizzonteTemporale;
	}

	public int getTolleranzaRischio() {
		return tolleranzaRischio;
	}

	public void setTolleranzaRischio(int tolleranzaRischio) {
		this.tolleranzaRischio = tolleranzaRischio;
	}

	public int getSgr() {
		return sgr;
	}

	public void setSgr(int sgr) {
		this.sgr = sgr;
	}

	public int getPiano() {
		return piano;
	}

	public void setPiano(int piano) {
		this.piano = piano;
	}
}
