package eltavan.riskEngine.ppe.model;

import org.apache.log4j.Logger;
import eltavan.riskEngine.ppe.configurazione.Parameters;

/**
 * Holds the minimum of a constraint and derives its maximum for each title from the title's
 * flowchart state. Results are fractions of the order's original investable amount, or NaN when
 * the state sets no maximum.
 */
public class Vincolo implements Parameters {

	private static final Logger LOGGER = Logger.getLogger(Vincolo.class);

	/**
		 * Valore minimo del vincolo (in percentuale).
		 */
	protected double min;

	/**
		 * Calcola il valore massimo previsto dal vincolo (in percentuale) per il titolo,
		 * in base allo stato del flowchart del titolo.
		 * Nota: i valori sono valutati sull'importo investibile originale dell'ordine 51
		 */
	protected double calcolaMax(Richiesta51 richiesta51, String codiceTitolo) {
		// A title code that is not in the map gives null here, and that null is still passed to
		// getStato_flowchart below.
		InfoTitoloPPE infoTitoloPPE = richiesta51.getInfoTitoliMap().get(codiceTitolo);
		double importoInvestibile = richiesta51.getImportoInvestibileOriginale();
		// max starts as NaN, and every case that only logs leaves it unchanged, as does the
		// default branch. So NaN is the result callers get when no maximum is computed. A cap of 0
		// is a separate, explicit outcome.
		double max = Double.NaN;
		double ctvInEsserePerc = Double.NaN;
		double ctvSommaPerc = Double.NaN;
		double minVincoloMantengoPerc = Double.NaN;
		double maxVincoloMantengoPerc = Double.NaN;

		// The four values are filled only when the title has info and an in-essere balance.
		// Otherwise they stay NaN, and every case that reads them returns NaN.
		if(infoTitoloPPE != null && infoTitoloPPE.getSaldoTitoloInPtfInEssere()!= null) {
			// Ratios are taken on the original investable amount of the order, not the current
			// one: a ctv of 25,000 over 100,000 gives 0.25. A zero investable amount gives
			// infinity for a nonzero ctv and NaN for a zero ctv, and either value flows into the
			// cases below.
			ctvInEsserePerc = infoTitoloPPE.getSaldoTitoloInPtfInEssere().getCtv() / importoInvestibile;
			ctvSommaPerc = infoTitoloPPE.getCtvSomma() / importoInvestibile;
			// The constraint bounds are read as they are, with no division, yet they are compared
			// directly with the ratios above. They must therefore be on the same fractional scale.
			minVincoloMantengoPerc = infoTitoloPPE.getMinVincoloMantengoPerc();
			maxVincoloMantengoPerc = infoTitoloPPE.getMaxVincoloMantengoPerc();
		}

		// The switch value is a 0-based state. Case n logs as CASO n+1, so case 0 is CASO1 and
		// case 55 is CASO56. Renumbering either side breaks the match between code and log tags.
		switch (getStato_flowchart(infoTitoloPPE)) {

		case  0:
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio in dominio illiquido e in mantengo da vincolo con ctv delta<>Nan e ctv somma out of range (CASO1)");
			break;
		case  1:
			max = maxVincoloMantengoPerc;
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio in dominio illiquido e in mantengo da vincolo con ctv delta<>Nan, ctv somma in range e ctv delta > 0 (CASO2)");
			break;
		case  2:
			// Clamps the combined ctv ratio into the mantengo band. With min 0.10 and max 0.25, a
			// ctvSomma of 0.30 gives 0.25, 0.05 gives 0.10 and 0.18 stays 0.18. Because the lower
			// bound is applied first, a band with min above max returns max. A NaN in any operand
			// makes the result NaN. Cases 5, 12, 15, 35 and 40 use the same formula.
			max = Math.min(Math.max(ctvSommaPerc, minVincoloMantengoPerc), maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo gestito lato rischio in dominio illiquido e in mantengo da vincolo con ctv delta<>Nan, ctv somma in range e ctv delta <= 0 (CASO3)");
			break;
		case  3:
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo gestito lato rischio in dominio illiquido e in mantengo da vincolo con ctv delta<>Nan, ctv somma out of range (CASO4)");
			break;
		case  4:
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo gestito lato rischio non in dominio illiquido e in mantengo da vincolo con ctv delta<>Nan, ctv somma in range e ctv delta > 0 (CASO5)");
			break;
		case  5:
			max = Math.min(Math.max(ctvSommaPerc, minVincoloMantengoPerc), maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo gestito lato rischio non in dominio illiquido e in mantengo da vincolo con ctv delta<>Nan, ctv somma in range e ctv delta <= 0 (CASO6)");
			break;
		case  6:
			// 1 stands for the whole original investable amount, the widest cap the method
			// returns. Cases 16, 26 and 31 use the same value.
			max = 1;
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo gestito lato rischio in dominio illiquido e non in mantengo da vincolo con ctv delta<>Nan e ctv delta > 0 (CASO7)");
			break;
		case  7:
			// The combined ratio is returned with no band applied, here and in cases 9, 17, 19, 37
			// and 42.
			max = ctvSommaPerc;
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo gestito lato rischio in dominio illiquido e non in mantengo da vincolo con ctv delta<>Nan e ctv delta <= 0 (CASO8)");
			break;
		case  8 :
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio non in dominio illiquido e non in mantengo da vincolo con ctv delta<>Nan e ctv delta > 0 (CASO9)");
			break;
		case 9:
			max = ctvSommaPerc;
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio non in dominio illiquido e non in mantengo da vincolo e ctv delta <= 0 (CASO10)");
			break;
		case  10:
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo gestito lato rischio in dominio non illiquido e in mantengo da vincolo con ctv delta<>Nan e ctv somma out of range (CASO11)");
			break;
		case  11:
			max = maxVincoloMantengoPerc;
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo gestito lato rischio in dominio non illiquido e in mantengo da vincolo con ctv delta<>Nan e ctv somma in range e ctv delta > 0 (CASO12)");
			break;
		case  12:
			max = Math.min(Math.max(ctvSommaPerc, minVincoloMantengoPerc), maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo gestito lato rischio in dominio non illiquido e in mantengo da vincolo con ctv delta<>Nan ctv somma in range e ctv delta <= 0 (CASO13)");
			break;
		case  13:
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo gestito lato rischio non in dominio non illiquido e in mantengo da vincolo con ctv delta<>Nan e ctv somma out of range (CASO14)");
			break;
		case  14:
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo gestito lato rischio non in dominio non illiquido e in mantengo da vincolo con ctv delta<>Nan ctv somma in range e ctv delta > 0 (CASO15)");
			break;
		case  15:
			max = Math.min(Math.max(ctvSommaPerc, minVincoloMantengoPerc), maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo gestito lato rischio non in dominio non illiquido e in mantengo da vincolo con ctv delta<>Nan ctv somma in range e ctv delta <= 0 (CASO16)");
			break;
		case  16:
			max = 1;
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo gestito lato rischio in dominio non illiquido e non in mantengo da vincolo con ctv delta<>Nan e ctv delta > 0 (CASO17)");
			break;
		case  17:
			max = ctvSommaPerc;
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo gestito lato rischio in dominio non illiquido e non in mantengo da vincolo con ctv delta<>Nan e ctv delta <= 0 (CASO18)");
			break;
		case  18:
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo gestito lato rischio non in dominio non illiquido e non in mantengo da vincolo con ctv delta<>Nan e ctv delta > 0 (CASO19)");
			break;
		case  19:
			max = ctvSommaPerc;
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo gestito lato rischio non in dominio non illiquido e non in mantengo da vincolo con ctv delta<>Nan e ctv delta <= 0 (CASO20)");
			break;
		case  20:
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo gestito lato rischio da vendere totalmente e in mantengo da vincolo con ctv delta<>Nan e max vincolo >= min vincolo > 0 (CASO21)");
			break;
		case  21:
			// A cap of 0 leaves no room for the title. It is used by the sell-entirely and
			// exclusion states 21, 22, 44, 45, 53 and 55, and by 32 and 51.
			max = 0;
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo gestito lato rischio da vendere totalmente e in mantengo da vincolo con ctv delta<>Nan e non vale: max vincolo >= min vincolo > 0 (CASO22)");
			break;
		case  22:
			max = 0;
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo gestito lato rischio da vendere totalmente non in mantengo da vincolo con ctv delta<>Nan (CASO23)");
			break;
		case  23:
			max = maxVincoloMantengoPerc;
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo gestito lato rischio in dominio illiquido in mantengo da vincolo con ctv delta = NaN (CASO24)");
			break;
		case  24:
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo gestito lato rischio non in dominio illiquido in mantengo da vincolo con ctv delta = NaN e min vincolo > ctv in essere (CASO25)");
			break;
		case  25:
			// The current holding ratio is returned uncapped, here and in cases 27, 47 and 48.
			max = ctvInEsserePerc;
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo gestito lato rischio non in dominio illiquido in mantengo da vincolo con ctv delta = NaN e min vincolo <= ctv in essere (CASO26)");
			break;
		case  26:
			max = 1;
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo gestito lato rischio in dominio illiquido non in mantengo da vincolo con ctv delta = NaN (CASO27)");
			break;
		case  27:
			max = ctvInEsserePerc;
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo gestito lato rischio non in dominio illiquido non in mantengo da vincolo con ctv delta = NaN (CASO28)");
			break;
		case  28:
			max = maxVincoloMantengoPerc;
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo gestito lato rischio in dominio non illiquido in mantengo da vincolo con ctv delta = NaN (CASO29)");
			break;
		case  29:
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo gestito lato rischio non in dominio non illiquido in mantengo da vincolo con ctv delta = NaN e min vincolo > ctv in essere (CASO30)");
			break;
		case  30:
			// The current holding ratio is capped by the constraint maximum only, with no lower
			// bound: 0.30 against a max of 0.25 gives 0.25. Case 50 uses the same formula.
			max = Math.min(ctvInEsserePerc, maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo gestito lato rischio non in dominio non illiquido in mantengo da vincolo con ctv delta = NaN e min vincolo <= ctv in essere (CASO31)");
			break;
		case  31:
			max = 1;
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo gestito lato rischio in dominio non illiquido non in mantengo da vincolo con ctv delta = NaN (CASO32)");
			break;
		case  32:
			max = 0;
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo gestito lato rischio non in dominio non illiquido non in mantengo da vincolo con ctv delta = NaN (CASO33)");
			break;
		case  33:
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo non gestito lato rischio illiquido in mantengo da vincolo con ctv delta <> NaN e ctv delta > 0 (CASO34)");
			break;
		case  34:
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo non gestito lato rischio illiquido in mantengo da vincolo con ctv delta <> NaN ctv delta <= 0 e min vincolo > ctv in essere (CASO35)");
			break;
		case  35:
			max = Math.min(Math.max(ctvSommaPerc, minVincoloMantengoPerc), maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo non gestito lato rischio da non vendere totalmente illiquido in mantengo da vincolo con ctv delta <> NaN ctv delta <= 0 e min vincolo <= ctv in essere (CASO36)");
			break;
		case  36:
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo non gestito lato rischio illiquido non in mantengo da vincolo con ctv delta <> NaN ctv delta > 0 (CASO37)");
			break;
		case  37:
			max = ctvSommaPerc;
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo non gestito lato rischio illiquido non in mantengo da vincolo con ctv delta <> NaN ctv delta <= 0 (CASO38)");
			break;
		case  38:
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo non gestito lato rischio non illiquido in mantengo da vincolo con ctv delta <> NaN ctv delta > 0 (CASO39)");
			break;
		case  39:
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo non gestito lato rischio non illiquido in mantengo da vincolo con ctv delta <> NaN ctv delta <= 0 e min vincolo > ctv in essere (CASO40)");
			break;
		case  40:
			max = Math.min(Math.max(ctvSommaPerc, minVincoloMantengoPerc), maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo non gestito lato rischio da non vendere totalmente non illiquido in mantengo da vincolo con ctv delta <> NaN ctv delta <= 0 e min vincolo <= ctv in essere (CASO41)");
			break;
		case  41:
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo non gestito lato rischio non illiquido non in mantengo da vincolo con ctv delta <> NaN e ctv delta > 0 (CASO42)");
			break;
		case  42:
			max = ctvSommaPerc;
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo non gestito lato rischio non illiquido non in mantengo da vincolo con ctv delta <> NaN e ctv delta <= 0 (CASO43)");
			break;
		case  43:
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo da vendere totalmente non gestito lato rischio in mantengo da vincolo con ctv delta <> NaN e max vincolo >= min vincolo > 0 (CASO44)");
			break;
		case  44:
			max = 0;
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo non gestito lato rischio da vendere totalmente in mantengo da vincolo con ctv delta <> NaN e max vincolo >= min vincolo > 0 (CASO45)");
			break;
		case  45:
			max = 0;
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo non gestito lato rischio da vendere totalmente non in mantengo da vincolo con ctv delta <> NaN (CASO46)");
			break;
		case  46:
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo non gestito lato rischio illiquido in mantengo da vincolo ctv delta =  NaN e min vincolo > ctv in essere (CASO47)");
			break;
		case  47:
			max = ctvInEsserePerc;
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo non gestito lato rischio illiquido in mantengo da vincolo ctv delta =  NaN e min vincolo <= ctv in essere (CASO48)");
			break;
		case  48:
			max = ctvInEsserePerc;
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo non gestito lato rischio illiquido non in mantengo da vincolo ctv delta = NaN (CASO49)");
			break;
		case  49:
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo non gestito lato rischio non illiquido in mantengo da vincolo ctv delta = NaN e min vincolo > ctv in essere (CASO50)");
			break;
		case  50:
			max = Math.min(ctvInEsserePerc, maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo non gestito lato rischio non illiquido in mantengo da vincolo ctv delta = NaN e min vincolo <= ctv in essere (CASO51)");
			break;
		case  51:
			max = 0 ;
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo non gestito lato rischio non illiquido non in mantengo da vincolo ctv delta = NaN (CASO52)");
			break;
		case 52:
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo gestito lato rischio con ctv delta <> NaN da vendere totalmente in mantengo da vincolo non di esclusione (CASO53)");
			break;
		case 53:
			max = 0;
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo gestito lato rischio con ctv delta <> NaN da vendere totalmente in mantengo da vincolo di esclusione (CASO54)");
			break;
		case 54:
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo non gestito lato rischio con ctv delta <> NaN da vendere totalmente in mantengo da vincolo non di esclusione (CASO55)");
			break;
		case 55:
			max = 0;
			LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo+ " = " + max + " Caso di titolo non gestito lato rischio con ctv delta <> NaN da vendere totalmente in mantengo da vincolo di esclusione (CASO56)");
			break;
		// A state outside 0 to 55 returns NaN and writes no log line.
		default:
			break;
		}
		return max;
	}

}
