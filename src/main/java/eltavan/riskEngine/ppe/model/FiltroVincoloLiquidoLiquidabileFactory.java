/*
 * Builds a new VincoloLiquidoLiquidabileI for a Richiesta51 by reflection, and the factory keeps
 * no state apart from its static logger. A null class name gives VincoloLiquidoLiquidabileUBI
 * directly. Otherwise the named class is loaded and its Richiesta51 constructor is invoked. Each
 * caught reflection failure is logged and falls back to VincoloLiquidoLiquidabile.
 */
package eltavan.riskEngine.ppe.model;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.apache.log4j.Logger;

import eltavan.riskEngine.ppe.supplier.VincoloLiquidoLiquidabile;
import eltavan.riskEngine.ppe.supplier.VincoloLiquidoLiquidabileUBI;

public class FiltroVincoloLiquidoLiquidabileFactory {
	
	private static Logger logger = Logger.getLogger(FiltroVincoloLiquidoLiquidabileFactory.class);
	
	public VincoloLiquidoLiquidabileI creaFiltroVincoloLiquidoLiquidabile(
			final String qualifiedName, final Richiesta51 richiesta) {

		VincoloLiquidoLiquidabileI filter = null;

		if (qualifiedName == null) {
			return new VincoloLiquidoLiquidabileUBI(richiesta);
		}

		try {
			Class<?> clazz = Class.forName(qualifiedName);
			// getDeclaredConstructor also finds non-public constructors, but newInstance still
			// throws IllegalAccessException for an inaccessible one because setAccessible is never
			// called; any exception thrown inside the constructor arrives wrapped as
			// InvocationTargetException.
			Constructor<?> constructor = clazz.getDeclaredConstructor(Richiesta51.class);
			// If the loaded class does not implement VincoloLiquidoLiquidabileI, this cast throws
			// ClassCastException, which none of the catches below handle.
			filter = (VincoloLiquidoLiquidabileI) constructor.newInstance(richiesta);
		} catch (ClassNotFoundException e) {
			logger.error("La classe " + qualifiedName + " non esiste", e);
		} catch (InstantiationException e) {
			logger.error("Impossibile instanziare la classe " + qualifiedName, e);
		} catch (IllegalAccessException e) {
			logger.error("Non riesco ad accedere a: " + qualifiedName, e);
		} catch (SecurityException e) {
			logger.error("SecurityException for: " + e.getMessage(), e);
		} catch (NoSuchMethodException e) {
			logger.error("Non esiste il method: " + e.getMessage(), e);
		} catch (IllegalArgumentException e) {
			logger.error("Illegal argument: " + e.getMessage(), e);
		} catch (InvocationTargetException e) {
			logger.error("Invocation target: " + e.getMessage(), e);
		}

		// filter can be null here only after a caught failure. This fallback differs from the
		// null-name case, which returns the UBI variant.
		if (filter == null) {
			filter = new VincoloLiquidoLiquidabile(richiesta);
		}

		return filter;

	}
	
}
