package eltavan.riskEngine.ppe.model;

import it.eltavan.paaengine.logic.Util;
import eltavan.riskEngine.ppe.configurazione.Parameters;

/**
 * Holds a flowchart state code for a titolo. It is computed lazily on the first call to
 * getStato_flowchart and then kept on this instance.
 */
public class Vincolo implements Parameters {

	//Utilizzata nel flowchart
	private int stato_flowchart = -9999;
	
	/**
	 * Returns the cached state once one is assigned, so later calls ignore the infoTitoloPPE
	 * passed in. Every value other than -9999, including -9998, counts as assigned.
	 */
	public int getStato_flowchart(InfoTitoloPPE infoTitoloPPE) {
		// -9999 means not yet evaluated. If no branch below assigns a state, it stays -9999 and
		// the next call evaluates again.
		if (this.stato_flowchart == -9999) {
			// The titolo enters the flowchart if it is in mantengo, or is to be sold totally. For
			// Cliente6 it also enters if it is not in mantengo but is blacklisted; getInfoCritiche
			// is checked for null first because it may be absent.
			if (infoTitoloPPE.isTitoloInMantengo() || (Util.isCliente6() && !infoTitoloPPE.isTitoloInMantengo() && 
					infoTitoloPPE.getInfoCritiche() != null && infoTitoloPPE.getInfoCritiche().isTitoloInBlackList()) 
					|| infoTitoloPPE.isTitoloInPtfInEssereDaVendereTotalmente()) {
				// For Cliente6 the split depends only on whether the CTV delta is NaN, not on
				// whether the titolo is managed on the risk side.
				if (Util.isCliente6()) {
					if(infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaDiversoDaNaN()){
						assegnaStatoConMantieniDefaultTitoliGestitiRischioCTVDeltaNonNan(infoTitoloPPE);
					}
					else {
						assegnaStatoConMantieniDefaultTitoliGestitiRischioCTVDeltaNan(infoTitoloPPE);						
					}
				}
				else {
					// A titolo that matches none of these four combinations leaves the state at
					// -9999.
					if (infoTitoloPPE.isTitoloGestitoLatoRischio() && infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaDiversoDaNaN()) {
						assegnaStatoTitoliGestitiRischioCTVDeltaNonNan(infoTitoloPPE);
					} else if (infoTitoloPPE.isTitoloGestitoLatoRischio() && infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaNaN()) {
						assegnaStatoTitoliGestitiRischioCTVDeltaNan(infoTitoloPPE);
					} else if (infoTitoloPPE.isTitoloNonGestitoLatoRischio() && infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaDiversoDaNaN()) {
						assegnaStatoTitoliNonGestitiRischioCTVDeltaNonNan(infoTitoloPPE);
					} else if (infoTitoloPPE.isTitoloNonGestitoLatoRischio() && infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaNaN()) {
						assegnaStatoTitoliNonGestitiRischioCtvDeltaNan(infoTitoloPPE);
					}
				}
			} else {
				// Titolo non in mantengo: stato fuori dal flowchart
				this.stato_flowchart = -9998;
				// -9998 differs from the -9999 sentinel, so the out-of-flowchart result is cached
				// like any other state.
				return this.stato_flowchart;
			}
		}
		return stato_flowchart;
	}

	/**
	 * Assigns states 46 to 51. The branches are tested in order and the first match wins. Any
	 * titolo that is illiquido with strategy mantengo is caught by 46 to 48, so 49 and 50 only
	 * apply when it is not.
	 */
	protected void assegnaStatoTitoliNonGestitiRischioCtvDeltaNan(InfoTitoloPPE infoTitoloPPE) {
		if (infoTitoloPPE.isTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo() && infoTitoloPPE.isTitoloInVincoloMantengo()
				&& infoTitoloPPE.isMinVincoloMantengoMaggioreCtvPtfInEssere()) {
			this.stato_flowchart = 46;
		} else if (infoTitoloPPE.isTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo() && infoTitoloPPE.isTitoloInVincoloMantengo()
				&& !infoTitoloPPE.isMinVincoloMantengoMaggioreCtvPtfInEssere()) {
			this.stato_flowchart = 47;
		} else if (infoTitoloPPE.isTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo()
				&& !infoTitoloPPE.isTitoloInVincoloMantengo()) {
			this.stato_flowchart = 48;
		} else if (infoTitoloPPE.isTitoloInVincoloMantengo() 
				&& infoTitoloPPE.isMinVincoloMantengoMaggioreCtvPtfInEssere()) {
			this.stato_flowchart = 49;
		} else if (infoTitoloPPE.isTitoloInVincoloMantengo() 
				&& !infoTitoloPPE.isMinVincoloMantengoMaggioreCtvPtfInEssere()) {
			this.stato_flowchart = 50;
		} else if (!infoTitoloPPE.isTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo() && !infoTitoloPPE.isTitoloInVincoloMantengo()) {
			this.stato_flowchart = 51;
		}		
	}

	/**
	 * Assigns states 33 to 45, 54 and 55. The first match wins, so the order of the branches
	 * decides which state an overlapping titolo gets.
	 */
	protected void assegnaStatoTitoliNonGestitiRischioCTVDeltaNonNan(InfoTitoloPPE infoTitoloPPE) {
		if (infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaDiversoDaNaN() && infoTitoloPPE.isTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo()
				&& infoTitoloPPE.isTitoloInVincoloMantengo() && infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()) {
			this.stato_flowchart = 33;
		} else if (infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaDiversoDaNaN() && infoTitoloPPE.isTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo()
				&& infoTitoloPPE.isTitoloInVincoloMantengo() && !infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()
				&& infoTitoloPPE.isMinVincoloMantengoMaggioreCtvPtfInEssere()) {
			this.stato_flowchart = 34;
		} else if (infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaDiversoDaNaN() && infoTitoloPPE.isTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo()
				&& infoTitoloPPE.isTitoloInVincoloMantengo() && !infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()
				&& !infoTitoloPPE.isMinVincoloMantengoMaggioreCtvPtfInEssere() && !infoTitoloPPE.isTitoloInPtfInEssereDaVendereTotalmente()) {
			// Excluding titoli to be sold totally sends that case on to states 43 and 44.
			this.stato_flowchart = 35;
		} else if (infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaDiversoDaNaN() && infoTitoloPPE.isTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo()
				&& !infoTitoloPPE.isTitoloInVincoloMantengo() && infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()) {
			this.stato_flowchart = 36;
		} else if (infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaDiversoDaNaN() && infoTitoloPPE.isTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo()
				&& !infoTitoloPPE.isTitoloInVincoloMantengo() && !infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()) {
			this.stato_flowchart = 37;
		} else if (infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaDiversoDaNaN() && !infoTitoloPPE.isTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo()
				&& infoTitoloPPE.isTitoloInVincoloMantengo() && infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()) {
			this.stato_flowchart = 38;
		} else if (infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaDiversoDaNaN() && !infoTitoloPPE.isTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo()
				&& infoTitoloPPE.isTitoloInVincoloMantengo() && !infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()
				&& infoTitoloPPE.isMinVincoloMantengoMaggioreCtvPtfInEssere()) {
			this.stato_flowchart = 39;
		} else if (infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaDiversoDaNaN() && !infoTitoloPPE.isTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo()
				&& infoTitoloPPE.isTitoloInVincoloMantengo() && !infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()
				&& !infoTitoloPPE.isMinVincoloMantengoMaggioreCtvPtfInEssere() && !infoTitoloPPE.isTitoloInPtfInEssereDaVendereTotalmente()) {
			this.stato_flowchart = 40;
		} else if (infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaDiversoDaNaN() 
				&& !infoTitoloPPE.isTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo()
				&& !infoTitoloPPE.isTitoloInVincoloMantengo() && infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()) {
			this.stato_flowchart = 41;
		} else if (infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaDiversoDaNaN() 
				&& !infoTitoloPPE.isTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo()
				&& !infoTitoloPPE.isTitoloInVincoloMantengo() && !infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()) {
			this.stato_flowchart = 42;
		} else if (infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaDiversoDaNaN() 
				&& infoTitoloPPE.isTitoloInVincoloMantengo()
				&& infoTitoloPPE.isTitoloInPtfInEssereDaVendereTotalmente() && infoTitoloPPE.isMaxMaggioreUgualeMinMaggioreZeroInVincoloMantengo()) {
			// This is reached only when the titolo is in vincolo mantengo, its CTV delta is not
			// above zero, the min vincolo is not above the CTV, and it is to be sold totally.
			// Branches 35 and 40 leave exactly that case open.
			this.stato_flowchart = 43;
		} else if (infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaDiversoDaNaN() 
				&& infoTitoloPPE.isTitoloInVincoloMantengo()
				&& infoTitoloPPE.isTitoloInPtfInEssereDaVendereTotalmente() && !infoTitoloPPE.isMaxMaggioreUgualeMinMaggioreZeroInVincoloMantengo()) {
			this.stato_flowchart = 44;
		} else if (infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaDiversoDaNaN() 
				&& !infoTitoloPPE.isTitoloInVincoloMantengo()) {
			this.stato_flowchart = 45;
		} else if (infoTitoloPPE.isTitoloInVincoloMantengo() && !infoTitoloPPE.isTitoloInVincoloMantengoDiEsclusione()
				&& infoTitoloPPE.isTitoloInPtfInEssereDaVendereTotalmente()) {
			this.stato_flowchart = 54;
		} else if (infoTitoloPPE.isTitoloInVincoloMantengo() && infoTitoloPPE.isTitoloInVincoloMantengoDiEsclusione()
				&& infoTitoloPPE.isTitoloInPtfInEssereDaVendereTotalmente()) {
			this.stato_flowchart = 55;
		}  
	}

	/**
	 * Assigns states 23 to 32, one for each combination of illiquido, vincolo mantengo and dominio
	 * strategia. Only the in-vincolo, out-of-dominio cases are split further, on whether the min
	 * vincolo exceeds the CTV in the existing portfolio.
	 */
	protected void assegnaStatoTitoliGestitiRischioCTVDeltaNan(InfoTitoloPPE infoTitoloPPE) {
		if (infoTitoloPPE.isTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo() && infoTitoloPPE.isTitoloInVincoloMantengo()
				&& infoTitoloPPE.isTitoloInDominioStrategia()) {
			this.stato_flowchart = 23;
		} else if (infoTitoloPPE.isTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo() && infoTitoloPPE.isTitoloInVincoloMantengo()
				&& !infoTitoloPPE.isTitoloInDominioStrategia() && infoTitoloPPE.isMinVincoloMantengoMaggioreCtvPtfInEssere()) {
			this.stato_flowchart = 24;
		} else if (infoTitoloPPE.isTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo() && infoTitoloPPE.isTitoloInVincoloMantengo()
				&& !infoTitoloPPE.isTitoloInDominioStrategia() && !infoTitoloPPE.isMinVincoloMantengoMaggioreCtvPtfInEssere()) {
			this.stato_flowchart = 25;
		} else if (infoTitoloPPE.isTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo() && !infoTitoloPPE.isTitoloInVincoloMantengo()
				&& infoTitoloPPE.isTitoloInDominioStrategia()) {
			this.stato_flowchart = 26;
		} else if (infoTitoloPPE.isTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo() && !infoTitoloPPE.isTitoloInVincoloMantengo()
				&& !infoTitoloPPE.isTitoloInDominioStrategia()) {
			this.stato_flowchart = 27;
		} else if (!infoTitoloPPE.isTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo() && infoTitoloPPE.isTitoloInVincoloMantengo()
				&& infoTitoloPPE.isTitoloInDominioStrategia()) {
			this.stato_flowchart = 28;
		} else if (!infoTitoloPPE.isTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo() && infoTitoloPPE.isTitoloInVincoloMantengo()
				&& !infoTitoloPPE.isTitoloInDominioStrategia() && infoTitoloPPE.isMinVincoloMantengoMaggioreCtvPtfInEssere()) {
			this.stato_flowchart = 29;
		} else if (!infoTitoloPPE.isTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo() && infoTitoloPPE.isTitoloInVincoloMantengo()
				&& !infoTitoloPPE.isTitoloInDominioStrategia() && !infoTitoloPPE.isMinVincoloMantengoMaggioreCtvPtfInEssere()) {
			this.stato_flowchart = 30;
		} else if (!infoTitoloPPE.isTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo() && !infoTitoloPPE.isTitoloInVincoloMantengo()
				&& infoTitoloPPE.isTitoloInDominioStrategia()) {
			this.stato_flowchart = 31;
		} else if (!infoTitoloPPE.isTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo() && !infoTitoloPPE.isTitoloInVincoloMantengo()
				&& !infoTitoloPPE.isTitoloInDominioStrategia()) {
			this.stato_flowchart = 32;
		} 		
	}

}
