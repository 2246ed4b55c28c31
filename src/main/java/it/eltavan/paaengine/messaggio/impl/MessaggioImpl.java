/*
 * Pairs a message header with its body, without implementing an interface. Both references start
 * null and are plain fields, so a message can be built up piece by piece.
 */
package it.eltavan.paaengine.messaggio.impl;

import it.eltavan.paaengine.messaggio.BodyMessaggioType;
import it.eltavan.paaengine.messaggio.HeaderMessaggioType;

/**
 * A PAA message: header and body.
 */
public class MessaggioImpl {

	private HeaderMessaggioType headerMessaggio;
	private BodyMessaggioType bodyMessaggio;

	public HeaderMessaggioType getHeaderMessaggio() {
		return headerMessaggio;
	}

	public void setHeaderMessaggio(HeaderMessaggioType headerMessaggio) {
		this.headerMessaggio = headerMessaggio;
	}

	public BodyMessaggioType getBodyMessaggio() {
		return bodyMessaggio;
	}

	public void setBodyMessaggio(BodyMessaggioType bodyMessaggio) {
		this.bodyMessaggio = bodyMessaggio;
	}
}
