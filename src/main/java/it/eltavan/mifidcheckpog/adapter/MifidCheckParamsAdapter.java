/*
 * Converts between the domain model and the plain Object arrays used by the reflective checkPog
 * call. Outgoing portfolios become lists of four-element rows, and the returned array comes back
 * as a CheckPogReturnHolder.
 */
package it.eltavan.mifidcheckpog.adapter;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;

public class MifidCheckParamsAdapter {
	private static final Logger LOGGER = Logger.getLogger (MifidCheckParamsAdapter.class);
	
	private MifidCheckParamsAdapter() {
		
	}
	
	/**
	 * Accepts only an Object[] of exactly two elements: an Integer code, then a String ticket.
	 * Null input, any other shape or an unknown code is logged and gives null rather than
	 * throwing. For example, {2, "T1"} yields KO with ticket T1, while {4, "T1"} yields null.
	 */
	public static CheckPogReturnHolder objToReturn(Object returned) {
		CheckPogReturnHolder ret = null;
		if (returned != null && (returned instanceof Object[])) {
			Object[] params = (Object[])returned;
			if (params.length != 2) {
				LOGGER.error("numero parametri in risposta (2) inattesi: " + params.length);
				return ret;
			}
			if (params[0] instanceof Integer && params[1] instanceof String) {
				Integer esitoRaw = (Integer) params[0];
				CheckPogReturnHolder.MifidCheckPogReturn esito = CheckPogReturnHolder.getEsitoFromPos(esitoRaw);
				if (esito != null) {
					ret = new CheckPogReturnHolder(esito, (String)params[1]);
				}
				else {
					LOGGER.error("esito sconosciuto: " + esitoRaw);
				}
					
			}
			else {
				LOGGER.error("ricevuti parametri in risposta sconosciuti");
						
			}
		}
		else {
			LOGGER.error("risposta da checkPog sconosciuta");
					
		}
		
		return ret;
	}
	
	/**
	 * Each saldo becomes {codiceCompleto, ctv boxed as Double, secondoCodice, codiceProcedura},
	 * keeping the saldi order. An empty portfolio gives an empty list, and a saldo of any other
	 * type fails the cast.
	 */
	public static List<Object[]> ptfToObj(PtfIsr ptf) {
		List<Object[]> ret = new ArrayList<Object[]>();
		for (Object s : ptf.getSaldi()) {
			SaldoSuitability saldo = (SaldoSuitability)s;
			Object[] entry = new Object[4];
			entry[0] = saldo.getCodiceCompleto();
			entry[1] = new Double(saldo.getCtv());
			entry[2] = saldo.getSecondoCodice();
			entry[3] = saldo.getCodiceProcedura();
			
			ret.add(entry);
		}
		
		
		
		return ret;
	}
	
}
