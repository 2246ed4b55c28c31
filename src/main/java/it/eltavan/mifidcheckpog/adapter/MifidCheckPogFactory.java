/*
 * Runs the POG check by loading the class named in MIFID_CHECK_POG_IMPL and invoking its checkPog
 * method reflectively. Both portfolios are first flattened by MifidCheckParamsAdapter. The six
 * request fields, the credentials and the two row lists are passed as ten arguments, and the raw
 * result is converted back into a CheckPogReturnHolder.
 */
package it.eltavan.mifidcheckpog.adapter;

import it.eltavan.utility.CodeUtility;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.apache.log4j.Logger;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;

public class MifidCheckPogFactory {
	
	private static final Logger LOGGER = Logger.getLogger (MifidCheckPogFactory.class);
	
	private MifidCheckPogFactory() {
		
	}
	
	public static CheckPogReturnHolder eseguiAlgoritmo(CheckPogRequestHolder inputParam, String username, String password, PtfIsr ptfOld, PtfIsr ptfNew) {
		String className = PPEVariablesI.MIFID_CHECK_POG_IMPL.getValue();
		CheckPogReturnHolder ret = null;
		// A null or empty class name disables the check: no conversion or call happens, and null
		// is returned.
		if (className != null && !"".equals(className)) {
			// conversioni iniziali
			List<Object[]> ptfOldParams = MifidCheckParamsAdapter.ptfToObj(ptfOld);
			List<Object[]> ptfNewParams = MifidCheckParamsAdapter.ptfToObj(ptfNew);
			String ndg = inputParam.getNdg();
			String ndgMandato = inputParam.getNdgMandato();
			String idChiamata = inputParam.getIdChiamata();
			String ticketPatrimonioOld = inputParam.getTicketPatrimonioOld();
			String clientClassname = inputParam.getClientClassname();
			String targetEndpoint = inputParam.getTargetEndpoint();
			
			
			try {
				// A null class skips the call, so null is returned.
				Class clazz = CodeUtility.getClassByName(className);
				if (clazz != null) {
					// getMethod finds only a public method with exactly eight String and two List
					// parameters. Because invoke receives null as its target, checkPog must also
					// be static.
					Method method = clazz.getMethod("checkPog", new Class[] {
							String.class, 
							String.class, 
							String.class, 
							String.class, 
							String.class, 
							String.class, 
							String.class, 
							String.class,
							List.class,
							List.class,
							
					});
					Object o = method.invoke(null, ndg, ndgMandato, idChiamata, ticketPatrimonioOld, clientClassname,
							targetEndpoint, username, password, ptfOldParams, ptfNewParams);
					ret = MifidCheckParamsAdapter.objToReturn(o);
				}
			} catch (SecurityException e) {
				LOGGER.error(e);
			} catch (NoSuchMethodException e) {
				LOGGER.error(e);
			} catch (IllegalArgumentException e) {
				LOGGER.error(e);
			} catch (IllegalAccessException e) {
				LOGGER.error(e);
			} catch (InvocationTargetException e) {
				// Each caught reflective failure, including an exception thrown inside checkPog,
				// is only logged. Callers then see null, the same result as a disabled check or an
				// unrecognised response.
				LOGGER.error(e);
			}
			
		}
		return ret;
	}
	
}
