/*
 * Immutable outcome of a POG check: an esito plus a ticket string, built by
 * MifidCheckParamsAdapter from the raw array that checkPog returns.
 */
package it.eltavan.mifidcheckpog.adapter;

public class CheckPogReturnHolder {

	public enum MifidCheckPogReturn {OK, KO, EXCEPTION};
	
	private MifidCheckPogReturn esito;
	private String ticketNew;		
	
	public CheckPogReturnHolder(MifidCheckPogReturn esito, String ticketNew) {
		super();
		this.esito = esito;
		this.ticketNew = ticketNew;
	}
	public MifidCheckPogReturn getEsito() {
		return esito;
	}
	public String getTicketNew() {
		return ticketNew;
	}
	/**
	 * Maps code 1 to OK, 2 to KO and 3 to EXCEPTION. Any other value, such as 0, yields null,
	 * which the adapter treats as an unknown outcome.
	 */
	public static MifidCheckPogReturn getEsitoFromPos(int pos) {
		MifidCheckPogReturn ret;
		switch (pos) {
		case 1:
			ret = MifidCheckPogReturn.OK;
			break;
		case 2:
			ret = MifidCheckPogReturn.KO;
			break;
		case 3:
			ret = MifidCheckPogReturn.EXCEPTION;
			break;
		default:
			ret = null;
		}
		return ret;
	}	
	
	
	
	
}
