package eltavan.riskEngine.var.dataObject;

import eltavan.riskEngine.dataObject.RequestObject;
import eltavan.riskEngine.var.IParametriCalcolo;
import eltavan.riskEngine.var.ParametriCalcolo;

/**
 * Richiesta che porta un portafoglio e i parametri di calcolo del rischio di mercato (di
 * default quelli di ParametriCalcolo).
 */
public abstract class RichiestaVar extends RequestObject
{
	private IParametriCalcolo parametriCalcolo = new ParametriCalcolo();
	private PTF ptf;

	public IParametriCalcolo getParametriCalcolo() {
		return parametriCalcolo;
	}
	public void setParametriCalcolo(IParametriCalcolo parametriCalcolo) {
		this.parametriCalcolo = parametriCalcolo;
	}
	public PTF getPtf() {
		return ptf;
	}
	public void setPtf(PTF ptf) {
		this.ptf = ptf;
	}
}
