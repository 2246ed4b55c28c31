package eltavan.riskEngine.ppe.model;

import it.eltavan.paaengine.logic.Util;

import org.apache.log4j.Logger;
import eltavan.riskEngine.ppe.configurazione.Parameters;
import eltavan.utility.RiskEngineException;

/**
 * This holds a lower and an upper bound, min and max. getRelazione compares them once and caches
 * the result.
 */
public class Vincolo implements Parameters {

    private static final Logger LOGGER = Logger.getLogger(Vincolo.class);

    protected double min;

    protected double max;

    /**
     * Once set to 0, 1 or 2, this is never reset, so changing min or max later does not change the
     * relation returned.
     */
    private int relazione = -9999;

    /**
     * This returns the upper bound for one security's weight as a fraction of the original
     * investable amount. The choice of formula is made by the flowchart state number.
     */
    protected double calcolaMaxSoftReturn(Richiesta51 richiesta51, String codiceTitolo) {
        InfoTitoloPPE infoTitoloPPE = richiesta51.getInfoTitoliMap().get(codiceTitolo);
        double importoInvestibile = richiesta51.getImportoInvestibileOriginale();
        double ctvInEsserePerc = Double.NaN;
        double ctvSommaPerc = Double.NaN;
        double minVincoloMantengoPerc = Double.NaN;
        double maxVincoloMantengoPerc = Double.NaN;
        // If there is no entry for codiceTitolo, or no balance in essere, all four values stay
        // NaN. Any case that reads them then yields NaN, and Math.min and Math.max pass NaN
        // through.
        if (infoTitoloPPE != null && infoTitoloPPE.getSaldoTitoloInPtfInEssere() != null) {

            // Weights are fractions of importoInvestibileOriginale; for example, ctv 25000 over
            // 100000 gives 0.25. An amount of zero gives an infinite result, or NaN when the ctv
            // is also zero, and no exception is raised.
            ctvInEsserePerc = infoTitoloPPE.getSaldoTitoloInPtfInEssere().getCtv() /
                    importoInvestibile;
            ctvSommaPerc = infoTitoloPPE.getCtvSomma() / importoInvestibile;
            minVincoloMantengoPerc = infoTitoloPPE.getMinVincoloMantengoPerc();
            maxVincoloMantengoPerc = infoTitoloPPE.getMaxVincoloMantengoPerc();
        }
        // This local max hides the field max, so this method never changes the bounds that
        // getRelazione compares. Any case that does not assign it leaves NaN, and NaN is then
        // returned.
        double max = Double.NaN;
        // getStato_flowchart is passed infoTitoloPPE even when it is null. Cases 0, 3, 4, 8, 10,
        // 13, 14, 18, 20, 33, 34, 36, 38, 39, 41, 43, 52 and 54 only log, so the result for them
        // is NaN.
        switch (getStato_flowchart(infoTitoloPPE)) {

            case 0:
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + min + " Caso di titolo gestito lato rischio in dominio illiquido e in mantengo da vincolo con ctv delta<>Nan e ctv somma out of range (CASO1)");
                break;

            case 1:
                // in questo caso metto il max vincolo...
                max = maxVincoloMantengoPerc;
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio in dominio illiquido e in mantengo da vincolo con ctv delta<>Nan, ctv somma in range e ctv delta > 0 (CASO2)");
                break;

            case 2:
                //  in questo caso metto il ctv somma ed in caso sia piu basso del minVincolo allora min
                max = Math.min(Math.max(ctvSommaPerc, minVincoloMantengoPerc), maxVincoloMantengoPerc);
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio in dominio illiquido e in mantengo da vincolo con ctv delta<>Nan, ctv somma in range e ctv delta <= 0 (CASO3)");
                break;

            case 3:
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio in dominio illiquido e in mantengo da vincolo con ctv delta<>Nan, ctv somma out of range (CASO4)");
                break;

            case 4:
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio non in dominio illiquido e in mantengo da vincolo con ctv delta<>Nan, ctv somma in range e ctv delta > 0 (CASO5)");
                break;

            case 5:
                //  in questo caso metto il ctv somma ed in caso sia piu basso del minVincolo allora min
                max = Math.min(Math.max(ctvSommaPerc, minVincoloMantengoPerc), maxVincoloMantengoPerc);
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio non in dominio illiquido e in mantengo da vincolo con ctv delta<>Nan, ctv somma in range e ctv delta <= 0 (CASO6)");
                break;

            case 6:
                // in questo caso metto la max disponibilita ...
                max = 1.0;
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio in dominio illiquido e non in mantengo da vincolo con ctv delta<>Nan e ctv delta > 0 (CASO7)");
                break;


            case 7:
                // This is ctv somma as a fraction, with no clamp to the constraint range.
                max = ctvSommaPerc;
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio in dominio illiquido e non in mantengo da vincolo con ctv delta<>Nan e ctv delta <= 0 (CASO8)");
                break;


            case 8:
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio non in dominio illiquido e non in mantengo da vincolo con ctv delta<>Nan e ctv delta > 0 (CASO9)");
                break;

            case 9:
                max = ctvSommaPerc;
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio non in dominio illiquido e non in mantengo da vincolo e ctv delta <= 0 (CASO10)");
                break;

            case 10:
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio in dominio non illiquido e in mantengo da vincolo con ctv delta<>Nan e ctv somma out of range (CASO11)");
                break;

            case 11:
                // in questo caso metto il max vincolo...
                max = maxVincoloMantengoPerc;
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio in dominio non illiquido e in mantengo da vincolo con ctv delta<>Nan e ctv somma in range e ctv delta > 0 (CASO12)");
                break;

            case 12:
                //  in questo caso metto il ctv somma ed in caso sia piu basso del minVincolo allora min
                max = Math.min(Math.max(ctvSommaPerc, minVincoloMantengoPerc), maxVincoloMantengoPerc);
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio in dominio non illiquido e in mantengo da vincolo con ctv delta<>Nan ctv somma in range e ctv delta <= 0 (CASO13)");
                break;

            case 13:
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio non in dominio non illiquido e in mantengo da vincolo con ctv delta<>Nan e ctv somma out of range (CASO14)");
                break;

            case 14:
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio non in dominio non illiquido e in mantengo da vincolo con ctv delta<>Nan ctv somma in range e ctv delta > 0 (CASO15)");
                break;

            case 15:
                //  in questo caso metto il ctv somma ed in caso sia piu basso del minVincolo allora min
                max = Math.min(Math.max(ctvSommaPerc, minVincoloMantengoPerc), maxVincoloMantengoPerc);
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio non in dominio non illiquido e in mantengo da vincolo con ctv delta<>Nan ctv somma in range e ctv delta <= 0 (CASO16)");
                break;

            case 16:
                // in questo caso metto la max disponibilita ...
                max = 1.0;
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio in dominio non illiquido e non in mantengo da vincolo con ctv delta<>Nan e ctv delta > 0 (CASO17)");
                break;

            case 17:
                max = ctvSommaPerc;
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio in dominio non illiquido e non in mantengo da vincolo con ctv delta<>Nan e ctv delta <= 0 (CASO18)");
                break;

            case 18:
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio non in dominio non illiquido e non in mantengo da vincolo con ctv delta<>Nan e ctv delta > 0 (CASO19)");
                break;

            case 19:
                max = ctvSommaPerc;
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio non in dominio non illiquido e non in mantengo da vincolo con ctv delta<>Nan e ctv delta <= 0 (CASO20)");
                break;

            case 20:
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio da vendere totalmente e in mantengo da vincolo con ctv delta<>Nan e max vincolo >= min vincolo > 0 (CASO21)");
                break;

            case 21:
                // A bound of 0.0 forbids any weight for this security.
                max = 0.0;
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio da vendere totalmente e in mantengo da vincolo con ctv delta<>Nan e non vale: max vincolo >= min vincolo > 0 (CASO22)");
                break;


            case 22:
                max = 0.0;
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio da vendere totalmente non in mantengo da vincolo con ctv delta<>Nan (CASO23)");
                break;

            case 23:
                max = maxVincoloMantengoPerc;
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio in dominio illiquido in mantengo da vincolo con ctv delta = NaN (CASO24)");
                break;

            case 24:
                // in questo caso metto il peso attuale.
                max = ctvInEsserePerc;
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio non in dominio illiquido in mantengo da vincolo con ctv delta = NaN e min vincolo > ctv in essere (CASO25)");
                break;

            case 25:
                // in questo caso metto il peso attuale.
                max = ctvInEsserePerc;
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio non in dominio illiquido in mantengo da vincolo con ctv delta = NaN e min vincolo <= ctv in essere (CASO26)");
                break;

            case 26:
                // in questo caso metto il 100%
                max = 1.0;
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio in dominio illiquido non in mantengo da vincolo con ctv delta = NaN (CASO27)");
                break;

            case 27:
                // in questo caso metto il peso attuale
                max = ctvInEsserePerc;
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio non in dominio illiquido non in mantengo da vincolo con ctv delta = NaN (CASO28)");
                break;

            case 28:
                // in questo caso metto il max ctv vincolo mantengo
                max = maxVincoloMantengoPerc;
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio in dominio non illiquido in mantengo da vincolo con ctv delta = NaN (CASO29)");
                break;

            case 29:
                // in questo caso metto il min ctv vincolo
                max = minVincoloMantengoPerc;
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio non in dominio non illiquido in mantengo da vincolo con ctv delta = NaN e min vincolo > ctv in essere (CASO30)");
                break;

            case 30:
                // in questo caso metto il peso attuale
                // ...tranne se il vincolo di max e' piu basso del peso attuale. Prendo il max...
                max = Math.min(ctvInEsserePerc, maxVincoloMantengoPerc);
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio non in dominio non illiquido in mantengo da vincolo con ctv delta = NaN e min vincolo <= ctv in essere (CASO31)");
                break;

            case 31:
                // Caso con ctv delta=NaN e non mantengo per vincolo.
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio in dominio non illiquido non in mantengo da vincolo con ctv delta = NaN (CASO32)");
                max = 1.0;
                break;

            case 32:
                max = 0.0;
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio non in dominio non illiquido non in mantengo da vincolo con ctv delta = NaN (CASO33)");
                break;

            case 33:
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo non gestito lato rischio illiquido in mantengo da vincolo con ctv delta <> NaN e ctv delta > 0 (CASO34)");
                break;

            case 34:
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo non gestito lato rischio illiquido in mantengo da vincolo con ctv delta <> NaN ctv delta <= 0 e min vincolo > ctv in essere (CASO35)");
                break;

            case 35:
                max = Math.min(Math.max(ctvSommaPerc, minVincoloMantengoPerc), maxVincoloMantengoPerc);
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo non gestito lato rischio da non vendere totalmente illiquido in mantengo da vincolo con ctv delta <> NaN ctv delta <= 0 e min vincolo <= ctv in essere (CASO36)");
                break;

            case 36:
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo non gestito lato rischio illiquido non in mantengo da vincolo con ctv delta <> NaN ctv delta > 0 (CASO37)");
                break;

            case 37:
                max = ctvSommaPerc;
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo non gestito lato rischio illiquido non in mantengo da vincolo con ctv delta <> NaN ctv delta <= 0 (CASO38)");
                break;

            case 38:
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo non gestito lato rischio non illiquido in mantengo da vincolo con ctv delta <> NaN ctv delta > 0 (CASO39)");
                break;

            case 39:
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo non gestito lato rischio non illiquido in mantengo da vincolo con ctv delta <> NaN ctv delta <= 0 e min vincolo > ctv in essere (CASO40)");
                break;

            case 40:
                max = Math.min(Math.max(ctvSommaPerc, minVincoloMantengoPerc), maxVincoloMantengoPerc);
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo non gestito lato rischio da non vendere totalmente non illiquido in mantengo da vincolo con ctv delta <> NaN ctv delta <= 0 e min vincolo <= ctv in essere (CASO41)");
                break;

            case 41:
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo non gestito lato rischio non illiquido non in mantengo da vincolo con ctv delta <> NaN e ctv delta > 0 (CASO42)");
                break;

            case 42:
                max = ctvSommaPerc;
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo non gestito lato rischio non illiquido non in mantengo da vincolo con ctv delta <> NaN e ctv delta <= 0 (CASO43)");
                break;

            case 43:
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo da vendere totalmente non gestito lato rischio in mantengo da vincolo con ctv delta <> NaN e max vincolo >= min vincolo > 0 (CASO44)");
                break;

            case 44:
                max = 0.0;
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo non gestito lato rischio da vendere totalmente in mantengo da vincolo con ctv delta <> NaN e max vincolo >= min vincolo > 0 (CASO45)");
                break;

            case 45:
                max = 0.0;
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo non gestito lato rischio da vendere totalmente non in mantengo da vincolo con ctv delta <> NaN (CASO46)");
                break;

            case 46:
                // in questo caso metto il peso attuale.
                max = ctvInEsserePerc;
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo non gestito lato rischio illiquido in mantengo da vincolo ctv delta =  NaN e min vincolo > ctv in essere (CASO47)");
                break;

            case 47:
                // in questo caso metto il peso attuale.
                max = ctvInEsserePerc;
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo non gestito lato rischio illiquido in mantengo da vincolo ctv delta =  NaN e min vincolo <= ctv in essere (CASO48)");
                break;

            case 48:
                // in questo caso metto il peso attuale.
                max = ctvInEsserePerc;
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo non gestito lato rischio illiquido non in mantengo da vincolo ctv delta = NaN (CASO49)");
                break;

            case 49:
                // in questo caso metto il peso attuale.
                max = ctvInEsserePerc;
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo non gestito lato rischio non illiquido in mantengo da vincolo ctv delta = NaN e min vincolo > ctv in essere (CASO50)");
                break;

            case 50:
                // This uses the same cap as case 30: the current weight is limited to max vincolo,
                // so 0.25 with a max of 0.20 gives 0.20.
                max = Math.min(ctvInEsserePerc, maxVincoloMantengoPerc);
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo non gestito lato rischio non illiquido in mantengo da vincolo ctv delta = NaN e min vincolo <= ctv in essere (CASO51)");
                break;

            case 51:
                // in questo caso metto il 0%
                max = 0.0;
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo non gestito lato rischio non illiquido non in mantengo da vincolo ctv delta = NaN (CASO52)");
                break;

            case 52:
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio con ctv delta <> NaN da vendere totalmente in mantengo da vincolo non di esclusione (CASO53)");
                break;

            case 53:
                //  Caso di vendita di Titolo di esclusione con ctv delta <> nan. Max 0, perche titolo snellito.
                max = 0.0;
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo gestito lato rischio con ctv delta <> NaN da vendere totalmente in mantengo da vincolo di esclusione (CASO54)");
                break;

            case 54:
                // Caso di vendita di Titolo di non esclusione con ctv delta <> nan
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo non gestito lato rischio con ctv delta <> NaN da vendere totalmente in mantengo da vincolo non di esclusione (CASO55)");
                break;

            case 55:
                max = 0.0;
                LOGGER.debug("Calcolato massimo per titolo: " + codiceTitolo + " = " + max + " Caso di titolo non gestito lato rischio con ctv delta <> NaN da vendere totalmente in mantengo da vincolo di esclusione (CASO56)");
                break;

            // Any state number outside 0 to 55 leaves max at NaN.
            default:
                break;
        }
        // The result is NaN for log-only cases, for unknown states, and when the input values are
        // missing.
        return max;
    }


    /**
     * This returns 0 when min equals max, 1 when min is less than max, and 2 when min is greater
     * than max. Under Util.isCliente6(), min greater than max throws instead.
     */
    public int getRelazione() throws RiskEngineException {
        // The value -9999 marks "not computed yet". When min or max is NaN, every comparison below
        // is false, so relazione stays -9999, is returned as is, and is worked out again on each
        // call.
        if (relazione == -9999) {
            // This is exact double equality, so bounds that differ only by rounding give 1 or 2,
            // never 0.
            if (min == max) {
                relazione = 0; //EQUAL
            } else if (min < max) {
                relazione = 1; //MINORE
            } else if (min > max) {
                // With Util.isCliente6() true, min > max throws instead of storing 2. relazione is
                // left at -9999, so every later call compares again and throws again.
                if (Util.isCliente6())
                    throw new RiskEngineException(LOGGER, 3,
                            "la strategia non e' applicabile  al cliente per vincoli adeguatezza / limiti nel confronto con il potafoglio modello / preferenze inserite - (3.2)");
                else {
                    relazione = 2; //MAGGIORE
                }

            }

        }
        return relazione;
    }
}
