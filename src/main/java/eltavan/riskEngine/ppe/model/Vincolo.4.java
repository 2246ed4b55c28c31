package eltavan.riskEngine.ppe.model;

import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.configurazione.Parameters;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.utility.RiskEngineException;

/**
 * Keep-constraint handling for a single security. Its one method turns the flowchart state into a
 * minimum weight, or rejects the request.
 */
public class Vincolo implements Parameters{

	/**
	 * The same logger is handed to every RiskEngineException thrown below.
	 */
	private final static org.apache.log4j.Logger LOGGER = org.apache.log4j.Logger.getLogger(Vincolo.class);
	
	/**
	 * Computes the minimum weight of a security, as a fraction of the original investable amount,
	 * for the flowchart state of the security. States where the constraint is not admissible set
	 * the request to KO and throw.
	 */
	protected double calcolaMinSoftReturn(Richiesta51 richiesta51, final String codiceTitolo) throws RiskEngineException{
		
		// The map lookup gives null for a security code with no entry. The ratio block below is
		// then skipped.
		InfoTitoloPPE infoTitoloPPE = (InfoTitoloPPE) richiesta51.getInfoTitoliMap().get(codiceTitolo);

		// The original investable amount is used, so the percentages do not change if the
		// request's current investable amount is changed elsewhere.
		double importoInvestibile = richiesta51.getImportoInvestibileOriginale();
		// All four ratios start as NaN and keep that value when the security has no InfoTitoloPPE
		// or no existing-portfolio balance. Java's Math.min and Math.max return NaN if either
		// argument is NaN, so every branch that reads them then returns NaN.
		double ctvInEsserePerc = Double.NaN;
		double ctvSommaPerc = Double.NaN;
		double minVincoloMantengoPerc = Double.NaN;
		double maxVincoloMantengoPerc = Double.NaN;

		if(infoTitoloPPE != null && infoTitoloPPE.getSaldoTitoloInPtfInEssere() != null){
			// Both ratios divide by the original investable amount, so the result is a fraction of
			// it. For example, a ctv of 20000 over 200000 gives 0.10. This is double division: an
			// amount of zero gives Infinity, or NaN for 0/0, and never throws.
			ctvInEsserePerc=infoTitoloPPE.getSaldoTitoloInPtfInEssere().getCtv()/importoInvestibile;
			ctvSommaPerc=infoTitoloPPE.getCtvSomma()/importoInvestibile;
			minVincoloMantengoPerc=infoTitoloPPE.getMinVincoloMantengoPerc();
			maxVincoloMantengoPerc=infoTitoloPPE.getMaxVincoloMantengoPerc();
		}
		
		// The result stays NaN in the throwing states. Their debug lines therefore always print
		// NaN for the minimum.
		double min = Double.NaN;

		// state n of the flowchart corresponds to CASO(n+1)
		switch (getStato_flowchart(infoTitoloPPE)) {
		case 0:	//CASO1
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio in dominio illiquido e in mantengo da vincolo con ctv delta<>Nan e ctv somma out of range (CASO1)");
			// The request is marked KO before the exception is thrown, so a caller that catches it
			// still finds the global outcome and result set to KO. Every non-admissible state
			// repeats this order and uses error code 13.
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su titolo in ptf in essere: "+codiceTitolo);
			throw new RiskEngineException(LOGGER, 13, "Vincolo non ammissibile su titolo in ptf in essere");

		case 1:	//CASO2
			// This clamps the summed value between the keep-constraint bounds. For example, with
			// min 0.05 and max 0.10, a ctvSommaPerc of 0.12 gives 0.10 and 0.03 gives 0.05. The
			// max is applied last, so if the min bound is above the max bound the result is the
			// max bound.
			min = Math.min(Math.max(ctvSommaPerc, minVincoloMantengoPerc),maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio in dominio illiquido e in mantengo da vincolo con ctv delta<>Nan, ctv somma in range e ctv delta > 0 (CASO2)");
			break;

		case 2:	//CASO3
			// This is the same formula as state 1. The two states differ only in the sign of the
			// delta, which the formula does not read.
			min = Math.min(Math.max(ctvSommaPerc, minVincoloMantengoPerc),maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio in dominio illiquido e in mantengo da vincolo con ctv delta<>Nan, ctv somma in range e ctv delta <= 0 (CASO3)");
			break;

		case 3:	//CASO4 //min=NaN
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio in dominio illiquido e in mantengo da vincolo con ctv delta<>Nan, ctv somma out of range (CASO4)");
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su titolo in ptf in essere: "+codiceTitolo);
			throw new RiskEngineException(LOGGER, 13, "Vincolo non ammissibile su titolo in ptf in essere");


		case 4:	//CASO5 //min=NaN
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio non in dominio illiquido e in mantengo da vincolo con ctv delta<>Nan, ctv somma in range e ctv delta > 0 (CASO5)");
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su titolo in ptf in essere: "+codiceTitolo);
			throw new RiskEngineException(LOGGER, 13, "Vincolo non ammissibile su titolo in ptf in essere");

		case 5:	//CASO6
			// This is the same clamp as state 1. Here it is the admissible counterpart of state 4,
			// which has a positive delta and throws.
			min = Math.min(Math.max(ctvSommaPerc, minVincoloMantengoPerc),maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio non in dominio illiquido e in mantengo da vincolo con ctv delta<>Nan, ctv somma in range e ctv delta <= 0 (CASO6)");
			break;

		case 6:	//CASO7
			// The summed value is returned as is. The keep-constraint bounds are not applied in
			// the "not in mantengo" states.
			min = ctvSommaPerc;
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio in dominio illiquido e non in mantengo da vincolo con ctv delta<>Nan e ctv delta > 0 (CASO7)");
			break;

		case 7:	//CASO8
			min = ctvSommaPerc;
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio in dominio illiquido e non in mantengo da vincolo con ctv delta<>Nan e ctv delta <= 0 (CASO8)");
			break;

		case 8:	//CASO9 //min=NaN
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio non in dominio illiquido e non in mantengo da vincolo con ctv delta<>Nan e ctv delta > 0 (CASO9)");
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su titolo in ptf in essere: "+codiceTitolo);
			throw new RiskEngineException(LOGGER, 13, "Vincolo non ammissibile su titolo in ptf in essere");

		case 9:	//CASO10
			// The summed value is returned without bounds, like state 6.
			min = ctvSommaPerc;
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio non in dominio illiquido e non in mantengo da vincolo e ctv delta <= 0 (CASO10)");
			break;

		case 10:	//CASO11
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio in dominio non illiquido e in mantengo da vincolo con ctv delta<>Nan e ctv somma out of range (CASO11)");
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su titolo in ptf in essere: "+codiceTitolo);
			throw new RiskEngineException(LOGGER, 13, "Vincolo non ammissibile su titolo in ptf in essere");

		case 11:	//CASO12
			min = Math.min(Math.max(ctvSommaPerc, minVincoloMantengoPerc),maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio in dominio non illiquido e in mantengo da vincolo con ctv delta<>Nan e ctv somma in range e ctv delta > 0 (CASO12)");
			break;

		case 12:	//CASO13
			min = Math.min(Math.max(ctvSommaPerc, minVincoloMantengoPerc),maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio in dominio non illiquido e in mantengo da vincolo con ctv delta<>Nan ctv somma in range e ctv delta <= 0 (CASO13)");
			break;

		case 13:	//CASO14 //min=NaN
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio non in dominio non illiquido e in mantengo da vincolo con ctv delta<>Nan e ctv somma out of range (CASO14)");
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su titolo in ptf in essere: "+codiceTitolo);
			throw new RiskEngineException(LOGGER, 13, "Vincolo non ammissibile su titolo in ptf in essere");

		case 14:	//CASO15 //min=NaN
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio non in dominio non illiquido e in mantengo da vincolo con ctv delta<>Nan ctv somma in range e ctv delta > 0 (CASO15)");
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su titolo in ptf in essere: "+codiceTitolo);
			throw new RiskEngineException(LOGGER, 13, "Vincolo non ammissibile su titolo in ptf in essere");

		case 15:	//CASO16
			min = Math.min(Math.max(ctvSommaPerc, minVincoloMantengoPerc),maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio non in dominio non illiquido e in mantengo da vincolo con ctv delta<>Nan ctv somma in range e ctv delta <= 0 (CASO16)");
			break;

		case 16:	//CASO17
			min = ctvSommaPerc;
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio in dominio non illiquido e non in mantengo da vincolo con ctv delta<>Nan e ctv delta > 0 (CASO17)");
			break;

		case 17:	//CASO18
			min = ctvSommaPerc;
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio in dominio non illiquido e non in mantengo da vincolo con ctv delta<>Nan e ctv delta <= 0 (CASO18)");
			break;

		case 18:	//CASO19 //min=NaN
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio non in dominio non illiquido e non in mantengo da vincolo con ctv delta<>Nan e ctv delta > 0 (CASO19)");
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su titolo in ptf in essere: "+codiceTitolo);
			throw new RiskEngineException(LOGGER, 13, "Vincolo non ammissibile su titolo in ptf in essere");

		case 19:	//CASO20
			min = ctvSommaPerc;
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio non in dominio non illiquido e non in mantengo da vincolo con ctv delta<>Nan e ctv delta <= 0 (CASO20)");
			break;

		case 20:	//CASO21 //min=NaN
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio da vendere totalmente e in mantengo da vincolo con ctv delta<>Nan e max vincolo >= min vincolo > 0 (CASO21)");
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su titolo in ptf in essere: "+codiceTitolo);
			throw new RiskEngineException(LOGGER, 13, "Vincolo non ammissibile su titolo in ptf in essere");

		case 21:	//CASO22
			// A security to be sold entirely gets a minimum weight of zero in the admissible
			// sell-all states.
			min = 0;
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio da vendere totalmente e in mantengo da vincolo con ctv delta<>Nan e non vale: max vincolo >= min vincolo > 0 (CASO22)");
			break;

		case 22:	//CASO23
			min = 0;
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio da vendere totalmente non in mantengo da vincolo con ctv delta<>Nan (CASO23)");
			break;
			
		case 23:	//CASO24
			// This uses the same clamp as the summed-ctv states, but on the existing holding,
			// because the delta ctv is NaN in this state.
			min = Math.min(Math.max(ctvInEsserePerc, minVincoloMantengoPerc),maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio in dominio illiquido in mantengo da vincolo con ctv delta = NaN (CASO24)");
			break;

		case 24:	//CASO25
			min = ctvInEsserePerc;
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio non in dominio illiquido in mantengo da vincolo con ctv delta = NaN e min vincolo > ctv in essere (CASO25)");
			break;

		case 25:	//CASO26
			// This returns the existing holding as is, whichever side of the min constraint it
			// falls on.
			min = ctvInEsserePerc;
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio non in dominio illiquido in mantengo da vincolo con ctv delta = NaN e min vincolo <= ctv in essere (CASO26)");
			break;

		case 26:	//CASO27
			min = ctvInEsserePerc;
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio in dominio illiquido non in mantengo da vincolo con ctv delta = NaN (CASO27)");
			break;

		case 27:	//CASO28
			min = ctvInEsserePerc;
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio non in dominio illiquido non in mantengo da vincolo con ctv delta = NaN (CASO28)");
			break;

		case 28:	//CASO29
			// The minimum is the constraint's min bound alone. The existing holding and the max
			// bound are not consulted.
			min = minVincoloMantengoPerc;
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio in dominio non illiquido in mantengo da vincolo con ctv delta = NaN (CASO29)");
			break;

		case 29:	//CASO30
			min = minVincoloMantengoPerc;
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio non in dominio non illiquido in mantengo da vincolo con ctv delta = NaN e min vincolo > ctv in essere (CASO30)");
			break;

		case 30:	//CASO31
			min = minVincoloMantengoPerc;
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio non in dominio non illiquido in mantengo da vincolo con ctv delta = NaN e min vincolo <= ctv in essere (CASO31)");
			break;

		case 31:	//CASO32
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio in dominio non illiquido non in mantengo da vincolo con ctv delta = NaN (CASO32)");
			min = 0.;
			break;

		case 32:	//CASO33
			min = 0.;
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio non in dominio non illiquido non in mantengo da vincolo con ctv delta = NaN (CASO33)");
			break;

		case 33:	//CASO34
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo non gestito lato rischio illiquido in mantengo da vincolo con ctv delta <> NaN e ctv delta > 0 (CASO34)");
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su titolo in ptf in essere: "+codiceTitolo);
			throw new RiskEngineException(LOGGER, 13, "Vincolo non ammissibile su titolo in ptf in essere");

		case 34:	//CASO35	//min=NaN
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo non gestito lato rischio illiquido in mantengo da vincolo con ctv delta <> NaN ctv delta <= 0 e min vincolo > ctv in essere (CASO35)");
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su titolo in ptf in essere: "+codiceTitolo);
			throw new RiskEngineException(LOGGER, 13, "Vincolo non ammissibile su titolo in ptf in essere");

		case 35:	//CASO36
			// The clamp acts on the summed ctv, even though the branch is chosen by comparing the
			// min constraint with the existing ctv.
			min = Math.min(Math.max(ctvSommaPerc, minVincoloMantengoPerc),maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo non gestito lato rischio da non vendere totalmente illiquido in mantengo da vincolo con ctv delta <> NaN ctv delta <= 0 e min vincolo <= ctv in essere (CASO36)");
			break;

		case 36:	//CASO37
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo non gestito lato rischio illiquido non in mantengo da vincolo con ctv delta <> NaN ctv delta > 0 (CASO37)");
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su titolo in ptf in essere: "+codiceTitolo);
			throw new RiskEngineException(LOGGER, 13, "Vincolo non ammissibile su titolo in ptf in essere");
		case 37:	//CASO38
			min = ctvSommaPerc;
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo non gestito lato rischio illiquido non in mantengo da vincolo con ctv delta <> NaN ctv delta <= 0 (CASO38)");
			break;

		case 38:	//CASO39
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo non gestito lato rischio non illiquido in mantengo da vincolo con ctv delta <> NaN ctv delta > 0 (CASO39)");
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su titolo in ptf in essere: "+codiceTitolo);
			throw new RiskEngineException(LOGGER, 13, "Vincolo non ammissibile su titolo in ptf in essere");

		case 39:	//CASO40	//min=NaN
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo non gestito lato rischio non illiquido in mantengo da vincolo con ctv delta <> NaN ctv delta <= 0 e min vincolo > ctv in essere (CASO40)");
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su titolo in ptf in essere: "+codiceTitolo);
			throw new RiskEngineException(LOGGER, 13, "Vincolo non ammissibile su titolo in ptf in essere");

		case 40:	//CASO41
			min = Math.min(Math.max(ctvSommaPerc, minVincoloMantengoPerc),maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo non gestito lato rischio da non vendere totalmente non illiquido in mantengo da vincolo con ctv delta <> NaN ctv delta <= 0 e min vincolo <= ctv in essere (CASO41)");
			break;

		case 41:	//CASO42
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo non gestito lato rischio non illiquido non in mantengo da vincolo con ctv delta <> NaN e ctv delta > 0 (CASO42)");
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su titolo in ptf in essere: "+codiceTitolo);
			throw new RiskEngineException(LOGGER, 13, "Vincolo non ammissibile su titolo in ptf in essere");
		case 42:	//CASO43
			min = ctvSommaPerc;
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo non gestito lato rischio non illiquido non in mantengo da vincolo con ctv delta <> NaN e ctv delta <= 0 (CASO43)");
			break;

		case 43:	//CASO44
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo da vendere totalmente non gestito lato rischio in mantengo da vincolo con ctv delta <> NaN e max vincolo >= min vincolo > 0 (CASO44)");
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su titolo in ptf in essere: "+codiceTitolo);
			throw new RiskEngineException(LOGGER, 13, "Vincolo non ammissibile su titolo in ptf in essere");

		case 44:	//CASO45
			min = 0.;
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo non gestito lato rischio da vendere totalmente in mantengo da vincolo con ctv delta <> NaN e max vincolo >= min vincolo > 0 (CASO45)");
			break;

		case 45:	//CASO46
			min = 0.;
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo non gestito lato rischio da vendere totalmente non in mantengo da vincolo con ctv delta <> NaN (CASO46)");
			break;

		case 46:	//CASO47
			// The existing holding is returned although it is below the min constraint, so the min
			// bound is not enforced in this state.
			min = ctvInEsserePerc;
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo non gestito lato rischio illiquido in mantengo da vincolo ctv delta =  NaN e min vincolo > ctv in essere (CASO47)");
			break;

		case 47:	//CASO48
			// Only the upper bound is applied here, so ctvInEsserePerc is capped at the max
			// constraint but never raised to the min constraint.
			min = Math.min(ctvInEsserePerc, maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo non gestito lato rischio illiquido in mantengo da vincolo ctv delta =  NaN e min vincolo <= ctv in essere (CASO48)");
			break;

		case 48:	//CASO49
			min = ctvInEsserePerc;
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo non gestito lato rischio illiquido non in mantengo da vincolo ctv delta = NaN (CASO49)");
			break;

		case 49:	//CASO50
			min = ctvInEsserePerc;
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo non gestito lato rischio non illiquido in mantengo da vincolo ctv delta = NaN e min vincolo > ctv in essere (CASO50)");
			break;

		case 50:	//CASO51
			// The min bound replaces the existing holding, which in this state is at least as
			// large.
			min = minVincoloMantengoPerc;
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo non gestito lato rischio non illiquido in mantengo da vincolo ctv delta = NaN e min vincolo <= ctv in essere (CASO51)");
			break;

		case 51:	//CASO52
			min = 0.;
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo non gestito lato rischio non illiquido non in mantengo da vincolo ctv delta = NaN (CASO52)");
			break;

		case 52:	//CASO53
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio con ctv delta <> NaN da vendere totalmente in mantengo da vincolo non di esclusione (CASO53)");
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su titolo in ptf in essere: "+codiceTitolo);
			throw new RiskEngineException(LOGGER, 13, "Vincolo non ammissibile su titolo in ptf in essere");

		case 53:	//CASO54
			min = 0.;
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo gestito lato rischio con ctv delta <> NaN da vendere totalmente in mantengo da vincolo di esclusione (CASO54)");
			break;
		case 54:	//CASO55
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo non gestito lato rischio con ctv delta <> NaN da vendere totalmente in mantengo da vincolo non di esclusione (CASO55)");
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su titolo in ptf in essere: "+codiceTitolo);
			throw new RiskEngineException(LOGGER, 13, "Vincolo non ammissibile su titolo in ptf in essere");
		case 55:	//CASO56
			min = 0.;
			LOGGER.debug("Calcolato minimo per titolo: "+codiceTitolo+" = "+min+" Caso di titolo non gestito lato rischio con ctv delta <> NaN da vendere totalmente in mantengo da vincolo di esclusione (CASO56)");
			break;
			
		}
		// This is reached only by the states that set a minimum, or by a state that matches no
		// case.
		return min;
	}

}
