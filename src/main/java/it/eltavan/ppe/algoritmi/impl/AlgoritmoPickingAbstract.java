/*
 * Base of the picking algorithms. It holds one process-wide instance chosen by
 * AlgoritmoPickingFactory and a default execute that runs pre-picking, picking and post-picking in
 * turn with timing logs. Subclasses supply the two abstract phases, and eseguiPrePicking returns
 * the start timestamp that later timings subtract from.
 */
package it.eltavan.ppe.algoritmi.impl;

import it.eltavan.paaengine.pickingEngine.model.PickingException;
import it.eltavan.ppe.gestori.model.GestorePostPickingAbstract;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.utility.RiskEngineException;

public abstract class AlgoritmoPickingAbstract {

	/**
	 * Filled during class initialisation. getInstance calls the factory again only while this is
	 * still null, and the factory caches its choice, so both paths yield the same object.
	 */
	private static AlgoritmoPickingAbstract instance = AlgoritmoPickingFactory.getInstance().getAlgoritmoPickingImpl();
	protected static final Logger LOGGER = Logger.getLogger(AlgoritmoPickingAbstract.class);


	public static AlgoritmoPickingAbstract getInstance(){
		if(instance == null)
			synchronized (AlgoritmoPickingAbstract.class) {
				if(instance == null)
					instance = AlgoritmoPickingFactory.getInstance().getAlgoritmoPickingImpl();
			}			
		return instance;
	}

	public abstract long eseguiPrePicking(Messaggio m) throws RiskEngineException;

	public abstract boolean eseguiPicking(Messaggio m, long start) throws RiskEngineException;

	/**
	 * A PickingException from the picking phase or the post-picking manager is logged and
	 * swallowed, so execution moves on to the next step, while a RiskEngineException propagates. t
	 * measures time through picking, so the post-picking figure is total elapsed time minus t.
	 */
	public void execute(Messaggio m) throws RiskEngineException{
		
		LOGGER.debug("#######################################################");
		//Fase di prepicking
		long start = eseguiPrePicking(m);
		LOGGER.debug("FINE CONTROLLI PRE-PICKING PER CHIAMATA: "
			+ m.getTestata().getInfo2() + " IN: " 
			+ (System.currentTimeMillis() - start));

		try {
			//Fase di picking
			eseguiPicking(m, start);
		} catch (PickingException e) {
			LOGGER.debug(e);
		}
		long t = System.currentTimeMillis() - start;
		LOGGER.debug("FINE CONTROLLI PRE-PICKING PER CHIAMATA: "
			+ m.getTestata().getInfo2() + " IN: " + t);

		try {
			GestorePostPickingAbstract.getInstance().execute(m);
		} catch (PickingException e) {
			LOGGER.debug(e);
		}
		LOGGER.debug("FINE CONTROLLI POST-PICKING PER CHIAMATA E RISULTATO: "
			+ m.getTestata().getInfo2() + " IN: " 
			+ (System.currentTimeMillis() - start -t));		
		LOGGER.debug("RICHIESTA51: " 
			+ ((Richiesta51)m.getRichiesta()).getXMLWriter().getXmlAsString(m));
		LOGGER.debug("#######################################################");
	}

}
