/*
 * Supplies a constraint-manager variant that adds no constraints. Each loader, updater and info
 * method overrides the abstract manager with an empty body, and isVEscl answers false for every
 * constraint. Lists, maps, requests and strategies passed in are left unchanged, so the shared
 * flow runs with this manager but gets no constraint from it. The class also publishes NEED_CODE
 * string constants for other classes.
 */
package it.eltavan.ppe.gestori;

import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.ppe.gestori.model.GestoreVincoliAbstract;

import java.util.List;
import java.util.Map;

import eltavan.riskEngine.ppe.configurazione.Parameters;
import eltavan.riskEngine.ppe.model.ParametriSessionePicking;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.model.Vincolo;
import eltavan.riskEngine.ppe.model.VincoloPPE;
import eltavan.utility.RiskEngineException;

public class GestoreVincoli3 extends GestoreVincoliAbstract implements Parameters {

	/**
	 * These constants are public and static, so other classes read them directly by class name.
	 */
	public static final String NEED_CODE="NEED_CODE";
	public static final String NEED_CODE_INVPRINC = "InvPrinc";
	public static final String NEED_CODE_INVCOMP = "InvComp";
	public static final String NEED_CODE_RIS = "Ris";
	public static final String NEED_CODE_LIQ = "Liq";
	
	/**
	 * Loads nothing into listaVincoliPPE and does not throw, although the signature allows
	 * RiskEngineException.
	 */
	@Override
	public void lver(Richiesta51 richiesta51, List<VincoloPPE> listaVincoliPPE,Map<String, Integer> mappaTitoli2Posizioni) throws RiskEngineException {
	}
	@Override
	public void lves(Richiesta51 richiesta51, List<VincoloPPE> listaVincoliPPE,	Map<String, Integer> mappaTitoli2Posizioni) throws RiskEngineException {
		
	}
	@Override
	public void lvpmbis() {
		
	}
	@Override
	public void lvconc(Richiesta51 richiesta51, List<VincoloPPE> listaVincoli,
			Map<Integer, TitoloType> mappaPosizioni2Titoli,
			Map<String, Integer> mappaTitoli2Posizioni) throws RiskEngineException {
		
	}
	@Override
	public void lvsupo() {
		
	}
	@Override
	public void lvnomanatal() {
		
	}
	@Override
	public void lvtvincesclacr() {
		
	}
	@Override
	public void lvcuniliqcos() {
		
	}
	@Override
	public void lvLiquiditaLiquidabilita() {
		
	}
	@Override
	public void lvsintLiqCosti() {
		
	}
	/**
	 * Both lvcvar overloads, lvc, lvac, lvliq and lvRiskliq leave the lists they receive without
	 * any new constraint.
	 */
	@Override
	public void lvcvar (Richiesta51 richiesta51,List<VincoloPPE> listaVincoliPPE, Map<Integer, TitoloType> mappaPosizioni2Titoli2) {
	}
	@Override
	public void lvcvar(Richiesta51 richiesta51,List<VincoloPPE> listaVincoliPPE, ParametriSessionePicking parametri, Map<Integer, TitoloType> mappaPosizioni2Titoli){
	};

	@Override
	public void lvc(Richiesta51 richiesta51,
			List<VincoloPPE> listaVincoli, ParametriSessionePicking parametri,
			Map<Integer, TitoloType> mappaPosizioni2Titoli) {
		
	};
	@Override
	public void lvac(Richiesta51 richiesta51,
			List<VincoloPPE> listaVincoli, ParametriSessionePicking parametri,
			Map<Integer, TitoloType> mappaPosizioni2Titoli) {
		
	};
	@Override
	public void lvliq(Richiesta51 richiesta51,
			List<VincoloPPE> listaVincoli,
			Map<Integer, TitoloType> mappaPosizioni2Titoli,
			Map<String, Integer> mappaTitoli2Posizioni) {
		
	};
	@Override
	public void lvRiskliq(Richiesta51 richiesta51,
			List<VincoloPPE> listaVincoli,
			Map<Integer, TitoloType> mappaPosizioni2Titoli,
			Map<String, Integer> mappaTitoli2Posizioni) {
		
	};

	/**
	 * Leaves the strategy unchanged for any bancaRete.
	 */
	@Override
	public void livs(Strategia strategiaEffettiva,String bancaRete) {
		
	}

	/**
	 * The updMapVptfo overloads in this class leave the request's map unchanged.
	 */
	@Override
	public void updMapVptfo(Richiesta51 richiesta51, String codiceCompleto, double minMax) {
		
	}
	
	@Override
	public void updMapVptfo(Richiesta51 richiesta51, String codiceCompleto,	double min, double max) {
		
	}
	/**
	 * Loads no portfolio constraint for any request.
	 */
	@Override
		public void lvptfo(Richiesta51 richiesta51, List<VincoloPPE> listaVincoliPPE, Map<String, Integer> mappaTitoli2Posizioni) throws RiskEngineException {
		
	}
	
	@Override
	public void updMapVptfo(Richiesta51 richiesta51, String codiceCompleto) {
		
	};
	
	/**
	 * No constraint is treated as excluded, whatever its content.
	 */
	@Override
	public boolean isVEscl(Vincolo vincolo){
		return false;
	}
	
	/**
	 * Leaves the request unchanged and does not throw.
	 */
	@Override
	public void mnginfov(Richiesta51 richiesta51) throws RiskEngineException {
		
	}
	/**
	 * Adds no complexity-concentration constraint to listaVincoliPPE.
	 */
	@Override
	public void lvconcCompl(Richiesta51 richiesta51,List<VincoloPPE> listaVincoliPPE, Map<Integer, TitoloType> p2t,
			Map<String, Integer> mappaTitoli2Posizioni) throws RiskEngineException {
		
	}

	

	
}
