/*
 * Liquidity-constraint variant whose two overrides pass straight to the base
 * VincoloLiquidoLiquidabile methods. The type adds no rules of its own.
 */
package eltavan.riskEngine.ppe.supplier;

import it.eltavan.paaengine.pickingEngine.model.TitoloType;

import java.util.ArrayList;
import java.util.List;

import eltavan.riskEngine.ppe.model.ParametriSessionePicking;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.VincoloLiquidoLiquidabileI;
import eltavan.riskEngine.ppe.model.VincoloPPE;

public class VincoloLiquidoLiquidabileUBI extends VincoloLiquidoLiquidabile implements VincoloLiquidoLiquidabileI  {

	public VincoloLiquidoLiquidabileUBI(Richiesta51 richiesta) {
		super(richiesta);
	}
	
	@Override
	public List<VincoloPPE> getVincoliLiquidabilita(
			List<? extends TitoloType> listaTitoli, Richiesta51 richiesta,
			ParametriSessionePicking parametriPPE) {
		List<VincoloPPE> listVincoli = new ArrayList<VincoloPPE>();
		// The result is the base class's list for the same titles, request and picking parameters.
		listVincoli = super.getVincoliLiquidabilita(listaTitoli, richiesta, parametriPPE);
		return listVincoli;
	}

	@Override
	public List<VincoloPPE> getVincoliLiquidita(
			List<? extends TitoloType> listaTitoli, Richiesta51 richiesta) {
		List<VincoloPPE> listVincoli = new ArrayList<VincoloPPE>();
		// The result is the base class's liquidity constraints for the same titles and request.
		listVincoli = super.getVincoliLiquidita(listaTitoli, richiesta);
		return listVincoli;
	}

}
