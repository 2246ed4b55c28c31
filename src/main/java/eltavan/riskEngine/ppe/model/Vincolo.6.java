package eltavan.riskEngine.ppe.model;

import org.apache.log4j.Logger;
import eltavan.riskEngine.ppe.configurazione.Parameters;

// Calculation of the maximum allowed share for a security under the "mantieni default"
// and related constraint rules, logging the case reached for each security.
// Used here, declared elsewhere in the class:
//   public int getStato_flowchart(InfoTitoloPPE infoTitoloPPE)
public class Vincolo implements Parameters {

	private static final Logger LOGGER = Logger.getLogger(Vincolo.class);
	
	protected double min;
	
	/**
	 * Returns the ceiling for the security as a fraction of the original investable amount, where
	 * 1 means the whole amount and 0 means nothing. If the state assigns no value, the result is
	 * NaN. The lookup may return null, and that null is still passed to getStato_flowchart.
	 */
	protected double calcolaMaxConMantieniDefault(Richiesta51 r, String codiceTitolo) {
		
		/*
		 * Calcolo del massimo per il titolo in base allo stato del flowchart;
		 * i valori sono espressi in percentuale dell'importo investibile originale.
		 */
		
		InfoTitoloPPE infoTitoloPPE = (InfoTitoloPPE) r.getInfoTitoliMap().get(codiceTitolo);
		
		// This is the divisor for every percentage below. A zero amount turns the ratios into
		// Infinity, or into NaN when the numerator is also zero. For example, a ctv of 40000 over
		// 200000 gives 0.20.
		double importoInvestibile = r.getImportoInvestibileOriginale();
		double ctvInEsserePerc = Double.NaN;
		double ctvSommaPerc = Double.NaN;
		double minVincoloMantengoPerc = Double.NaN;
		double maxVincoloMantengoPerc = Double.NaN;
		
		// If the security has no info or no current holding, all four values stay NaN. Any case
		// that reads them then returns NaN.
		if(infoTitoloPPE!=null && infoTitoloPPE.getSaldoTitoloInPtfInEssere()!=null){
			ctvInEsserePerc = infoTitoloPPE.getSaldoTitoloInPtfInEssere().getCtv() / importoInvestibile;
			ctvSommaPerc = infoTitoloPPE.getCtvSomma() / importoInvestibile;
			minVincoloMantengoPerc = infoTitoloPPE.getMinVincoloMantengoPerc();
			maxVincoloMantengoPerc = infoTitoloPPE.getMaxVincoloMantengoPerc();
		}
		
		// Cases that never assign max return this NaN. These are 0, 3, 4, 8, 10, 13, 14, 18, 20,
		// 24, 29 and 52.
		double max = Double.NaN;
		
		// Lo stato n del flowchart corrisponde al caso CASO(n+1) riportato nei log
		switch (this.getStato_flowchart(infoTitoloPPE)) {
		case 0:
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + 
					" = " + min +
					" Caso di titolo gestito lato rischio in dominio in mantieni default" +
					" e in mantengo da vincolo con ctv delta<>Nan e ctv somma out of range (CASO1)");
			break;
		case 1:
			// The constraint maximum is used as is, with no comparison against the summed ctv.
			max = maxVincoloMantengoPerc;
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio in dominio in mantieni default" +
							" e in mantengo da vincolo con ctv delta<>Nan, ctv somma in range e ctv delta > 0 (CASO2)");
			break;
		case 2:
			// This clamps the summed ctv into the constraint range. With min 0.10 and max 0.25, a
			// sum of 0.30 gives 0.25, a sum of 0.05 gives 0.10, and a sum of 0.18 stays 0.18.
			// Math.min is applied last, so if min exceeds max the result is max. Any NaN operand
			// makes the result NaN.
			max = Math.min(Math.max(ctvSommaPerc,minVincoloMantengoPerc),maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio in dominio in mantieni default" +
					" e in mantengo da vincolo con ctv delta<>Nan, ctv somma in range e ctv delta <= 0 (CASO3)");
			break;
		case 3:
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio in dominio in mantieni default" +
					" e in mantengo da vincolo con ctv delta<>Nan, ctv somma out of range (CASO4)");
			break;
		case 4:
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio non in dominio in mantieni default" +
					" e in mantengo da vincolo con ctv delta<>Nan, ctv somma in range e" +
					" ctv delta > 0 (CASO5)");
			break;
		case 5:
			max = Math.min(Math.max(ctvSommaPerc,minVincoloMantengoPerc),maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio non in dominio in mantieni default" +
					" e in mantengo da vincolo con ctv delta<>Nan, ctv somma in range e ctv delta <= 0 (CASO6)");
			break;
		case 6:
			// A ceiling of 1 allows up to the whole original investable amount.
			max = 1;
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio in dominio in mantieni default" +
					" e non in mantengo da vincolo con ctv delta<>Nan e ctv delta > 0 (CASO7)");
			break;
		case 7:
			// The ceiling is the summed ctv, so the position cannot grow beyond it. It is NaN when
			// there is no current holding.
			max = ctvSommaPerc;
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio in dominio in mantieni default" +
					" e non in mantengo da vincolo con ctv delta<>Nan e ctv delta <= 0 (CASO8)");
			break;
		case 8:
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio non in dominio in mantieni default" +
					" e non in mantengo da vincolo con ctv delta<>Nan e ctv delta > 0 (CASO9)");
			break;
		case 9:
			max = ctvSommaPerc;
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio non in dominio in mantieni default" +
					" e non in mantengo da vincolo e ctv delta <= 0 (CASO10)");
			break;
		case 10:
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio in dominio non in mantieni default" +
					" e in mantengo da vincolo con ctv delta<>Nan e ctv somma out of range (CASO11)");
			break;
		case 11:
			max = maxVincoloMantengoPerc;
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio in dominio non in mantieni default" +
					" e in mantengo da vincolo con ctv delta<>Nan e ctv somma in range e ctv delta > 0 (CASO12)");
			break;
		case 12:
			max = Math.min(Math.max(ctvSommaPerc,minVincoloMantengoPerc),maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio in dominio non in mantieni default" +
					" e in mantengo da vincolo con ctv delta<>Nan ctv somma in range e ctv delta <= 0 (CASO13)");
			break;
		case 13:
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio non in dominio non in mantieni default" +
					" e in mantengo da vincolo con ctv delta<>Nan e ctv somma out of range (CASO14)");
			break;
		case 14:
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio non in dominio non in mantieni default" +
					" e in mantengo da vincolo con ctv delta<>Nan ctv somma in range e ctv delta > 0 (CASO15)");
			break;
		case 15:
			max = Math.min(Math.max(ctvSommaPerc,minVincoloMantengoPerc),maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio non in dominio non in mantieni default" +
					" e in mantengo da vincolo con ctv delta<>Nan ctv somma in range e ctv delta <= 0 (CASO16)");
			break;
		case 16:
			max = 1;
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio in dominio non in mantieni default" +
					" e non in mantengo da vincolo con ctv delta<>Nan e ctv delta > 0 (CASO17)");
			break;
		case 17:
			max = ctvSommaPerc;
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio in dominio non in mantieni default" +
					" e non in mantengo da vincolo con ctv delta<>Nan e ctv delta <= 0 (CASO18)");
			break;
		case 18:
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio non in dominio non in mantieni default" +
					" e non in mantengo da vincolo con ctv delta<>Nan e ctv delta > 0 (CASO19)");
			break;
		case 19:
			max = ctvSommaPerc;
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio non in dominio non in mantieni default" +
					" e non in mantengo da vincolo con ctv delta<>Nan e ctv delta <= 0 (CASO20)");
			break;
		case 20:
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio da vendere totalmente" +
					" e in mantengo da vincolo con ctv delta<>Nan e max vincolo >= min vincolo > 0 (CASO21)");
			break;
		case 21:
			// A ceiling of 0 means the security must be sold entirely.
			max = 0;
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio da vendere totalmente" +
					" e in mantengo da vincolo con ctv delta<>Nan e non vale:" +
					" max vincolo >= min vincolo > 0 (CASO22)");
			break;
		case 22:
			max = 0;
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio da vendere totalmente" +
					" non in mantengo da vincolo con ctv delta<>Nan (CASO23)");
			break;
		case 23:
			// With ctv delta NaN and the security in domain, only the constraint maximum bounds
			// the result.
			max = maxVincoloMantengoPerc;
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio in dominio in mantieni default" +
					" in mantengo da vincolo con ctv delta = NaN (CASO24)");
			break;
		case 24:
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio non in dominio in mantieni default" +
					" in mantengo da vincolo con ctv delta = NaN e min vincolo > ctv in essere (CASO25)");
			break;
		case 25:
			// The ceiling is the currently held ctv, with no bound from the constraint maximum.
			max = ctvInEsserePerc;
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio non in dominio in mantieni default" +
					" in mantengo da vincolo con ctv delta = NaN e min vincolo <= ctv in essere (CASO26)");
			break;
		case 26:
			max = 1;
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio in dominio in mantieni default" +
					" non in mantengo da vincolo con ctv delta = NaN (CASO27)");
			break;
		case 27:
			max = ctvInEsserePerc;
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio non in dominio in mantieni default" +
					" non in mantengo da vincolo con ctv delta = NaN (CASO28)");
			break;
		case 28:
			max = maxVincoloMantengoPerc;
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio in dominio non in mantieni default" +
					" in mantengo da vincolo con ctv delta = NaN (CASO29)");
			break;
		case 29:
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio non in dominio non in mantieni default" +
					" in mantengo da vincolo con ctv delta = NaN e min vincolo > ctv in essere (CASO30)");
			break;
		case 30:
			// The ceiling is the smaller of the held ctv and the constraint maximum. A holding of
			// 0.30 against a maximum of 0.20 gives 0.20. If either one is NaN, the result is NaN.
			max = Math.min(ctvInEsserePerc, maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio non in dominio non in mantieni default" +
					" in mantengo da vincolo con ctv delta = NaN e min vincolo <= ctv in essere (CASO31)");
			break;
		case 31:
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio in dominio non in mantieni default" +
					" non in mantengo da vincolo con ctv delta = NaN (CASO32)");
			max = 1;
			break;
		case 32:
			max = 0;
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio non in dominio non in mantieni default" +
					" non in mantengo da vincolo con ctv delta = NaN (CASO33)");
			break;
		case 52:
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio con ctv delta <> NaN" +
					" da vendere totalmente in mantengo da vincolo non di esclusione (CASO53)");
			break;
		case 53:
			max = 0;
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio con ctv delta <> NaN" +
					" da vendere totalmente in mantengo da vincolo di esclusione (CASO54)");
			break;
		case 56: 
			// The constraint maximum overrides the black list here. Without the constraint, state
			// 58 forces 0.
			max = maxVincoloMantengoPerc;
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio in dominio in black list" +
					" ed in mantengo da vincolo (CASO57)");
			break;
		case 57: 
			max = maxVincoloMantengoPerc;
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio non in dominio in black list" +
					" ed in mantengo da vincolo (CASO58)");
			break;
		case 58: 
			max = 0;
			LOGGER.debug("Calcolato massimo per titolo: "+ codiceTitolo + " = " + max + 
					" Caso di titolo gestito lato rischio in black list non mantengo da vincolo (CASO59)");
			break;
		default:
			break;
		}

		return max;
	}
	
}
