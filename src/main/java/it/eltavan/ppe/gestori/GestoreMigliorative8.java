/*
 * Supplies a GestoreMigliorativeAbstract implementation in which every method gives a fixed
 * answer. Each domain-reduction method and determinaPtfTest return null, and each threshold check
 * returns false. Callers must therefore handle null lists and see every request as out of
 * threshold.
 */
package it.eltavan.ppe.gestori;

import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.ppe.gestori.model.GestoreMigliorativeAbstract;

import java.util.List;

import org.apache.log4j.Logger;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.model.Richiesta51;

public class GestoreMigliorative8  extends GestoreMigliorativeAbstract {
	/**
	 * Logger
	 */
	private static final Logger logger = Logger.getLogger(GestoreMigliorative8.class);
	
	@Override
	public List<? extends TitoloType> riduciDominioPerRischioLiquidita(Richiesta51 richiesta, List<? extends TitoloType> listaTitoli) {
		// Null rather than the input list means a caller gets no domain back at all from this
		// class.
		return null;
	}
	
	@Override
	public List<? extends TitoloType> riduciDominioPerConcentrazioneComplessa(Richiesta51 richiesta, List<? extends TitoloType> listaTitoli) {
		return null;
	}
	
	@Override
	public PtfIsr determinaPtfTest(Richiesta51 richiesta) {
		// Null here leaves callers without a test portfolio to measure or value.
		return null;
	}
	
	@Override
	public List<? extends TitoloType> riduciDominioPerRM(Richiesta51 richiesta, List<? extends TitoloType> listaTitoli) {
		return null;
	}
	
	@Override
	public boolean isInSogliaRM(Richiesta51 richiesta) {
		// False is returned without touching the request, so its in-threshold flags keep whatever
		// value they already had.
		return false;
	}
	
	@Override
	public List<? extends TitoloType> riduciDominioPerRC(Richiesta51 richiesta, List<? extends TitoloType> listaTitoli) {
		return null;
	}
	
	@Override
	public boolean isInSogliaRC(Richiesta51 richiesta) {
		return false;
	}
	
	@Override
	public List<? extends TitoloType> riduciDominioPerLiq(Richiesta51 richiesta, List<? extends TitoloType> listaTitoli) {
		return null;
	}
	
	@Override
	public boolean isInSogliaLiq(Richiesta51 richiesta) {
		return false;
	}
	
}
