/*
 * Declares how liquidity and liquidability constraints are built as VincoloPPE lists from a list
 * of securities and a Richiesta51. The liquidability methods also take picking session parameters,
 * and each kind has a Migliorativa variant.
 */
package eltavan.riskEngine.ppe.model;

import it.eltavan.paaengine.pickingEngine.model.TitoloType;

import java.util.List;

public interface VincoloLiquidoLiquidabileI {

	List<VincoloPPE> getVincoliLiquidita(List<? extends TitoloType> titoli, Richiesta51 r51) throws Exception;
	
	List<VincoloPPE> getVincoliLiquiditaMigliorativa(List<? extends TitoloType> titoli, Richiesta51 r51) throws Exception;
	
	List<VincoloPPE> getVincoliLiquidabilita(List<? extends TitoloType> titoli, Richiesta51 r51, ParametriSessionePicking parametriSessione) throws Exception;
	
	List<VincoloPPE> getVincoliLiquidabilitaMigliorativa(List<? extends TitoloType> titoli, Richiesta51 r51, ParametriSessionePicking parametriSessione) throws Exception;

}
