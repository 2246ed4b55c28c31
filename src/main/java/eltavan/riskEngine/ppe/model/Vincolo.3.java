package eltavan.riskEngine.ppe.model;

import org.apache.log4j.Logger;

import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.configurazione.Parameters;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.utility.RiskEngineException;

/**
 * Maps a flow chart state for one security to its minimum percentage of the investable amount.
 * States with no admissible minimum mark the whole request KO and throw.
 */
public class Vincolo implements Parameters {

	private static final Logger LOGGER = Logger.getLogger(Vincolo.class);

	// calcola il minimo percentuale del titolo in base allo stato del flow chart (mantieni default);
	// nei casi non ammissibili imposta l'esito KO e lancia l'eccezione
	protected double calcolaMinConMantieniDefault(Richiesta51 richiesta51, String codiceTitolo) throws RiskEngineException {
		InfoTitoloPPE infoTitoloPPE = (InfoTitoloPPE) richiesta51.getInfoTitoliMap().get(codiceTitolo);
		double importoInvestibile = richiesta51.getImportoInvestibileOriginale();
		// The NaN starting values remain when the security has no info or no current balance.
		// Math.min and Math.max pass NaN through, so any case that reads them then returns NaN
		// instead of failing.
		double ctvInEsserePerc = Double.NaN;
		double ctvSommaPerc = Double.NaN;
		double minVincoloMantengoPerc = Double.NaN;
		double maxVincoloMantengoPerc = Double.NaN;
		if (infoTitoloPPE != null && infoTitoloPPE.getSaldoTitoloInPtfInEssere() != null) {
			// Both the current and the summed value are divided by the original investable amount.
			// For example, 5000 over 100000 gives 0.05. A zero amount gives an infinite result, or
			// NaN if the numerator is also zero.
			ctvInEsserePerc = infoTitoloPPE.getSaldoTitoloInPtfInEssere().getCtv() / importoInvestibile;
			ctvSommaPerc = (infoTitoloPPE.getCtvSomma() / importoInvestibile);
			minVincoloMantengoPerc = infoTitoloPPE.getMinVincoloMantengoPerc();
			maxVincoloMantengoPerc = infoTitoloPPE.getMaxVincoloMantengoPerc();
		}
		double minC = Double.NaN;
		// The return value depends only on this state. The percentages read above are used only as
		// inputs for the chosen case.
		switch (getStato_flowchart(infoTitoloPPE)) {
		case 0:
			// In the throwing cases minC is never assigned, so the logged minimum is NaN.
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio in dominio (in mantieni default) e in mantengo da vincolo con ctv delta<>Nan e ctv somma out of range (CASO1)");
			// The global outcome and the KO result are written on richiesta51 before throwing. A
			// caller catching the exception therefore finds the request already marked KO. Every
			// non-admissible case below repeats this same order and the same error code 2.
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			throw new RiskEngineException(LOGGER, 2,
					"non e' possibile elaborare una proposta a causa di preferenze contrastanti introdotte - (2.1)");
		case 1:
			// Clamps the summed percentage into the keep constraint range [min, max]. With sum
			// 0.05, min 0.10 and max 0.20 the result is 0.10. With sum 0.30 it is 0.20. If max is
			// below min, the result is always max.
			minC = Math.min(Math.max(ctvSommaPerc, minVincoloMantengoPerc), maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio in dominio (in mantieni default) e in mantengo da vincolo con ctv delta<>Nan, ctv somma in range e ctv delta > 0 (CASO2)");
			break;
		case 2:
			minC = Math.min(Math.max(ctvSommaPerc, minVincoloMantengoPerc), maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio in dominio (in mantieni default) e in mantengo da vincolo con ctv delta<>Nan, ctv somma in range e ctv delta <= 0 (CASO3)");
			break;
		case 3:
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio in dominio (in mantieni default) e in mantengo da vincolo con ctv delta<>Nan, ctv somma out of range (CASO4)");
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			throw new RiskEngineException(LOGGER, 2,
					"non e' possibile elaborare una proposta a causa di preferenze contrastanti introdotte - (2.1)");

		case 4:
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio non in dominio (in mantieni default) e in mantengo da vincolo con ctv delta<>Nan, ctv somma in range e ctv delta > 0 (CASO5)");
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			throw new RiskEngineException(LOGGER, 2,
					"non e' possibile elaborare una proposta a causa di preferenze contrastanti introdotte - (2.1)");
		case 5:
			minC = Math.min(Math.max(ctvSommaPerc, minVincoloMantengoPerc), maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio non in dominio (in mantieni default) e in mantengo da vincolo con ctv delta<>Nan, ctv somma in range e ctv delta <= 0 (CASO6)");
			break;
		case 6:
			// Outside a keep constraint, the minimum is the summed percentage with no clamping.
			minC = ctvSommaPerc;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio in dominio (in mantieni default) e non in mantengo da vincolo con ctv delta<>Nan e ctv delta > 0 (CASO7)");
			break;
		case 7:
			minC = ctvSommaPerc;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio in dominio (in mantieni default) e non in mantengo da vincolo con ctv delta<>Nan e ctv delta <= 0 (CASO8)");
			break;
		case 8:
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio non in dominio (in mantieni default) e non in mantengo da vincolo con ctv delta<>Nan e ctv delta > 0 (CASO9)");
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			throw new RiskEngineException(LOGGER, 2,
					"non e' possibile elaborare una proposta a causa di preferenze contrastanti introdotte - (2.1)");

		case 9:
			minC = ctvSommaPerc;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio non in dominio (in mantieni default) e non in mantengo da vincolo e ctv delta <= 0 (CASO10)");
			break;
		case 10:
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio in dominio (non in mantieni default) e in mantengo da vincolo con ctv delta<>Nan e ctv somma out of range (CASO11)");
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			throw new RiskEngineException(LOGGER, 2,
					"non e' possibile elaborare una proposta a causa di preferenze contrastanti introdotte - (2.1)");
		case 11:
			minC = Math.min(Math.max(ctvSommaPerc, minVincoloMantengoPerc), maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio in dominio (non in mantieni default) e in mantengo da vincolo con ctv delta<>Nan e ctv somma in range e ctv delta > 0 (CASO12)");
			break;
		case 12:
			minC = Math.min(Math.max(ctvSommaPerc, minVincoloMantengoPerc), maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio in dominio (non in mantieni default) e in mantengo da vincolo con ctv delta<>Nan ctv somma in range e ctv delta <= 0 (CASO13)");
			break;
		case 13:
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio non in dominio (non in mantieni default) e in mantengo da vincolo con ctv delta<>Nan e ctv somma out of range (CASO14)");
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			throw new RiskEngineException(LOGGER, 2,
					"non e' possibile elaborare una proposta a causa di preferenze contrastanti introdotte - (2.1)");
		case 14:
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio non in dominio (non in mantieni default) e in mantengo da vincolo con ctv delta<>Nan ctv somma in range e ctv delta > 0 (CASO15)");
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			throw new RiskEngineException(LOGGER, 2,
					"non e' possibile elaborare una proposta a causa di preferenze contrastanti introdotte - (2.1)");
		case 15:
			minC = Math.min(Math.max(ctvSommaPerc, minVincoloMantengoPerc), maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio non in dominio (non in mantieni default) e in mantengo da vincolo con ctv delta<>Nan ctv somma in range e ctv delta <= 0 (CASO16)");
			break;
		case 16:
			minC = ctvSommaPerc;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio in dominio (non in mantieni default) e non in mantengo da vincolo con ctv delta<>Nan e ctv delta > 0 (CASO17)");
			break;
		case 17:
			minC = ctvSommaPerc;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio in dominio (non in mantieni default) e non in mantengo da vincolo con ctv delta<>Nan e ctv delta <= 0 (CASO18)");
			break;
		case 18:
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio non in dominio (non in mantieni default) e non in mantengo da vincolo con ctv delta<>Nan e ctv delta > 0 (CASO19)");
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			throw new RiskEngineException(LOGGER, 2,
					"non e' possibile elaborare una proposta a causa di preferenze contrastanti introdotte - (2.1)");
		case 19:
			minC = ctvSommaPerc;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio non in dominio (non in mantieni default) e non in mantengo da vincolo con ctv delta<>Nan e ctv delta <= 0 (CASO20)");
			break;
		case 20: // errore (21)
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio da vendere totalmente e in mantengo da vincolo con ctv delta<>Nan e max vincolo >= min vincolo > 0 (CASO21)");
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			throw new RiskEngineException(LOGGER, 2,
					"non e' possibile elaborare una proposta a causa di preferenze contrastanti introdotte - (2.1)");

		case 21:
			// For a security to be sold in full, the minimum is 0 when the constraint does not
			// require a positive range. State 20 above is the case where it does, and it is
			// rejected.
			minC = 0;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio da vendere totalmente e in mantengo da vincolo con ctv delta<>Nan e non vale: max vincolo >= min vincolo > 0 (CASO22)");
			break;
		case 22:
			minC = 0;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio da vendere totalmente non in mantengo da vincolo con ctv delta<>Nan (CASO23)");
			break;
		case 23:
			// From here on, with delta NaN, the current value in portfolio replaces the summed
			// value as the quantity being clamped or taken.
			minC = Math.min(Math.max(ctvInEsserePerc, minVincoloMantengoPerc), maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio in dominio (in mantieni default) in mantengo da vincolo con ctv delta = NaN (CASO24)");
			break;
		case 24:
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio non in dominio (in mantieni default) in mantengo da vincolo con ctv delta = NaN e min vincolo > ctv in essere (CASO25)");
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			throw new RiskEngineException(LOGGER, 2,
					"non e' possibile elaborare una proposta a causa di preferenze contrastanti introdotte - (2.1)");
		case 25:
			minC = ctvInEsserePerc;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio non in dominio (in mantieni default) in mantengo da vincolo con ctv delta = NaN e min vincolo <= ctv in essere (CASO26)");
			break;
		// in mantengo da default e ctv delta nan ==> valuto la dinamica con ctv in essere
		case 26:
			minC = ctvInEsserePerc;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio in dominio (in mantieni default) non in mantengo da vincolo con ctv delta = NaN (CASO27)");
			break;
		case 27:
			minC = ctvInEsserePerc;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio non in dominio (in mantieni default) non in mantengo da vincolo con ctv delta = NaN (CASO28)");
			break;

		case 28:
			// Outside default keeping, the minimum is the constraint minimum itself. Neither the
			// current value nor the summed value is considered.
			minC = minVincoloMantengoPerc;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio in dominio (non in mantieni default) in mantengo da vincolo con ctv delta = NaN (CASO29)");
			break;
		case 29:
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio non in dominio (non in mantieni default) in mantengo da vincolo con ctv delta = NaN e min vincolo > ctv in essere (CASO30)");
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			throw new RiskEngineException(LOGGER, 2,
					"non e' possibile elaborare una proposta a causa di preferenze contrastanti introdotte - (2.1)");
		case 30:
			// Reached when the constraint minimum does not exceed the current value. State 29,
			// where it does, is rejected.
			minC = minVincoloMantengoPerc;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio non in dominio (non in mantieni default) in mantengo da vincolo con ctv delta = NaN e min vincolo <= ctv in essere (CASO31)");
			break;
		case 31:
			// This log line runs before minC is set, so it prints NaN while the method returns 0.
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio in dominio (non in mantieni default) non in mantengo da vincolo con ctv delta = NaN (CASO32)");
			minC = 0;
			break;
		case 32:
			minC = 0;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio non in dominio (non in mantieni default) non in mantengo da vincolo con ctv delta = NaN (CASO33)");
			break;
		case 52:
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio con ctv delta <> NaN da vendere totalmente in mantengo da vincolo non di esclusione (CASO53)");
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			throw new RiskEngineException(LOGGER, 2,
					"non e' possibile elaborare una proposta a causa di preferenze contrastanti introdotte - (2.1)");

		case 53:
			// For a full sale under an exclusion constraint, the minimum is 0. The non-exclusion
			// variant, state 52, is rejected.
			minC = 0;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio con ctv delta <> NaN da vendere totalmente in mantengo da vincolo di esclusione (CASO54)");
			break;
		case 56:
			// For a blacklisted security under a keep constraint, the minimum is the constraint
			// minimum whether or not it is in the domain.
			minC = minVincoloMantengoPerc;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio in dominio in black list ed in mantengo da vincolo (CASO57)");
			break;
		case 57:
			minC = minVincoloMantengoPerc;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio non in dominio in black list ed in mantengo da vincolo (CASO58)");
			break;
		// caso in blacklist SUBSET che non siano in una categoria da mantengo
		case 58:
			// For a blacklisted security with no keep constraint, the minimum is 0.
			minC = 0;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC
					+ " Caso di titolo gestito lato rischio in black list non mantengo da vincolo (CASO59)");
			break;
		default:
			break;
		}
		// The result may be NaN for an unmatched state or for missing info. It is 0 for the full
		// sale and blacklist cases, and otherwise a fraction of the original investable amount.
		return minC;
	}

}
