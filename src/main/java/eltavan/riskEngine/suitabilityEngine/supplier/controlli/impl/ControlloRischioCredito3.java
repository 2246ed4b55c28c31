package eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl;

import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.ControlloSuitabilityAbstract;

/** Rischio credito del cliente 3 (RCMIGL_3), con la soglia per singolo titolo del profilo. */
public class ControlloRischioCredito3 extends ControlloRischioCredito {

	public ControlloRischioCredito3() {
		super("RCMIGL_3");
	}

	/** Soglia RC per singolo titolo, in percento. */
	public static double getSogliaRCSingoloTitolo(RichiestaSuitability richiesta) {
		return ControlloSuitabilityAbstract.getProfilo(richiesta).getSogliaRCSingoloTitolo();
	}
}
