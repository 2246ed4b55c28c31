/*
 * Mutable carrier for the six string inputs of a POG check request. MifidCheckPogFactory reads
 * each field through its getter and passes the values, in declaration order, as the first six
 * arguments of the reflective checkPog call.
 */
package it.eltavan.mifidcheckpog.adapter;

public class CheckPogRequestHolder {

	private String ndg;
	private String ndgMandato;
	private String idChiamata;
	private String ticketPatrimonioOld;
	private String clientClassname;
	private String targetEndpoint;
	
	/**
	 * Arguments are stored as given, with no null or empty checks. Any value, null included,
	 * therefore reaches checkPog unchanged.
	 */
	public CheckPogRequestHolder(String ndg, String ndgMandato, String idChiamata, String ticketPatrimonioOld,
			String clientClassname, String targetEndpoint) {
		super();
		this.ndg = ndg;
		this.ndgMandato = ndgMandato;
		this.idChiamata = idChiamata;
		this.ticketPatrimonioOld = ticketPatrimonioOld;
		this.clientClassname = clientClassname;
		this.targetEndpoint = targetEndpoint;
	}

	public String getNdg() {
		return ndg;
	}

	public void setNdg(String ndg) {
		this.ndg = ndg;
	}

	public String getNdgMandato() {
		return ndgMandato;
	}

	public void setNdgMandato(String ndgMandato) {
		this.ndgMandato = ndgMandato;
	}

	public String getIdChiamata() {
		return idChiamata;
	}

	public void setIdChiamata(String idChiamata) {
		this.idChiamata = idChiamata;
	}

	public String getTicketPatrimonioOld() {
		return ticketPatrimonioOld;
	}

	public void setTicketPatrimonioOld(String ticketPatrimonioOld) {
		this.ticketPatrimonioOld = ticketPatrimonioOld;
	}

	public String getClientClassname() {
		return clientClassname;
	}

	public void setClientClassname(String clientClassname) {
		this.clientClassname = clientClassname;
	}

	public String getTargetEndpoint() {
		return targetEndpoint;
	}

	public void setTargetEndpoint(String targetEndpoint) {
		this.targetEndpoint = targetEndpoint;
	}
	
	
	
}
