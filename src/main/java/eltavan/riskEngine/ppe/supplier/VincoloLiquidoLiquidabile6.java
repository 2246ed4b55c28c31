/*
 * Liquidity-constraint variant 6. Both liquidabilità queries go to the base class's variant-6
 * methods, and the plain liquidity query is overridden to add no constraints at all.
 */
package eltavan.riskEngine.ppe.supplier;

import it.eltavan.paaengine.pickingEngine.model.TitoloType;

import java.util.ArrayList;
import java.util.List;

import eltavan.riskEngine.ppe.model.ParametriSessionePicking;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.VincoloLiquidoLiquidabileI;
import eltavan.riskEngine.ppe.model.VincoloPPE;

public class VincoloLiquidoLiquidabile6 extends VincoloLiquidoLiquidabile implements VincoloLiquidoLiquidabileI  {

	public VincoloLiquidoLiquidabile6(Richiesta51 richiesta) {
		super(richiesta);
	}
	
	@Override
	public List<VincoloPPE> getVincoliLiquidabilita(
			List<? extends TitoloType> listaTitoli, Richiesta51 richiesta,
			ParametriSessionePicking parametriPPE) {
		List<VincoloPPE> listVincoli = new ArrayList<VincoloPPE>();
		// The result is whatever the base variant-6 method returns for the same titles, request
		// and session parameters.
		listVincoli = super.getVincoliLiquidabilita6(listaTitoli, richiesta, parametriPPE);
		return listVincoli;
	}

	@Override
	public List<VincoloPPE> getVincoliLiquidabilitaMigliorativa(List<? extends TitoloType> listaTitoli, Richiesta51 richiesta, ParametriSessionePicking parametriPPE){
		List<VincoloPPE> listVincoli = new ArrayList<VincoloPPE>();
		// The improved ("migliorativa") query also uses the base class's variant-6 logic.
		listVincoli = super.getVincoliLiquidabilitaMigliorativa6(listaTitoli, richiesta, parametriPPE);
		return listVincoli;
	}

	
	@Override
	public List<VincoloPPE> getVincoliLiquidita(
			List<? extends TitoloType> listaTitoli, Richiesta51 richiesta) {
		// A new empty list is returned each time, so this variant never adds liquidity
		// constraints.
		List<VincoloPPE> listVincoli = new ArrayList<VincoloPPE>();
		return listVincoli;
	}

}
