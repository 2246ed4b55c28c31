package eltavan.riskEngine.ppe.model;

import it.eltavan.paaengine.logic.Util;

import org.apache.log4j.Logger;

import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.configurazione.Parameters;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.utility.RiskEngineException;

/**
 * Turns the flow-chart state of one catalogue title into the minimum weight that title must keep,
 * as a fraction of the original investable amount. Inadmissible states do not return a value; they
 * abort the whole request.
 */
public class Vincolo implements Parameters {

	/**
	 * This logger is also passed to every RiskEngineException thrown in the KO branches.
	 */
	private static final Logger LOGGER = Logger.getLogger(Vincolo.class);

	/**
	 * Calcola il minimo  per un dato vincolo sul catalogo
	 * @param richiesta51
	 * @param codiceTitolo
	 * @return min ottenuto dal flow chart
	 * @throws RiskEngineException 
	 */
	protected double calcolaMin(Richiesta51 richiesta51, String codiceTitolo) throws RiskEngineException {		

		//prendo info titolo del vincolo
		InfoTitoloPPE infoTitoloPPE = (InfoTitoloPPE) richiesta51.getInfoTitoliMap().get(codiceTitolo);

		// Every percentage below divides by this amount, so a ctv of 25000 over 100000 gives 0.25.
		// This is double division, so a zero amount yields Infinity or NaN rather than an
		// exception.
		double importoInvestibile = richiesta51.getImportoInvestibileOriginale();

		//definisco tutte le variabili utilizzate nel flow-chart (tutte in percentuale)
		double ctvInEsserePerc = Double.NaN;
		// All flow-chart inputs start as NaN. They stay NaN when the title is missing from the map
		// or has no saldo in portafoglio in essere, and any state that returns one of them then
		// returns NaN.
		double ctvSommaPerc = Double.NaN;
		double minVincoloMantengoPerc = Double.NaN;
		double maxVincoloMantengoPerc = Double.NaN;


		// A missing map entry is not treated as an error here. The null is passed on to
		// getStato_flowchart as is.
		if(infoTitoloPPE != null){
			//definisco le variabili utilizzate nel flow chart se infoTitoloPPE non e' null
			if(infoTitoloPPE.getSaldoTitoloInPtfInEssere() != null){
				//le variabili sono definite solo se saldoTitoloInPtfInEssere != null
				ctvInEsserePerc = infoTitoloPPE.getSaldoTitoloInPtfInEssere().getCtv() / importoInvestibile;
				// All four values are set together or not at all. Within this method, a defined
				// ctv somma never comes with undefined constraint bounds.
				ctvSommaPerc = infoTitoloPPE.getCtvSomma() / importoInvestibile;
				// The min and max vincolo are read as already in percentage form and are not
				// divided by importoInvestibile. They must therefore be on the same scale as the
				// ctv ratios above.
				minVincoloMantengoPerc = infoTitoloPPE.getMinVincoloMantengoPerc();
				maxVincoloMantengoPerc = infoTitoloPPE.getMaxVincoloMantengoPerc();
			}

		}

		//calcolo lo stato di partenza del flow-chart
		int stato_flowchart = getStato_flowchart(infoTitoloPPE);
		//minimo calcolato
		double minC = Double.NaN;

		// The state number is one less than the CASO label, so state 0 is CASO1 and state 55 is
		// CASO56. Each branch either assigns minC and breaks, or takes the KO path. The KO path
		// sets the global outcome to KO, marks every title as not computable, and throws code 2.
		switch (stato_flowchart) {
		case 0: //Caso1: ctv delta<> Nan , ctvDelta con proprieta' gestite (illiquido e/o mantengo da strategia), ctv somma out of range 
			// In the KO branches minC has not been assigned yet, so this log always prints NaN.
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio in dominio (illiquido e/o mantengo da strategia) e in mantengo da vincolo con ctv delta<>Nan e ctv somma out of range (CASO1)");
			//esito globale a ko
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			//setta a non calcolabile tutti i titoli
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			// The KO outcome and the per-title marking are written onto richiesta51 before the
			// throw. A caller that catches the exception still finds the request in KO state, and
			// moving the throw earlier would lose that.
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			//lancio l'eccezione di non ammissibilita' del vincolo
			throw new RiskEngineException(LOGGER, 2, (Util.isCliente0()?"Non e' possibile ottenere una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo (2.1)":"Impossibile produrre una soluzione (2.1)"));
		case 1: //Caso2: ctv delta<> Nan, ctvDelta con proprieta' gestite (illiquido e/o mantengo da strategia), ctv somma in range e ctv delta > 0
			// This clamps ctv somma between the constraint bounds. With min 0.15 and max 0.30, a
			// ctv somma of 0.10 gives 0.15, 0.22 stays 0.22 and 0.40 gives 0.30. Max is applied
			// last, so if min exceeds max the result is max, and any NaN operand gives NaN.
			minC = Math.min(Math.max(ctvSommaPerc,minVincoloMantengoPerc),maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio in dominio (illiquido e/o mantengo da strategia) e in mantengo da vincolo con ctv delta<>Nan, ctv somma in range e ctv delta > 0 (CASO2)");
			break;
		case 2: //Caso3 ctv delta<> Nan, ctvDelta con proprieta' gestite (illiquido e/o mantengo da strategia), ctv somma in range e ctv delta <= 0
			// This is the same formula as state 1, and the sign of ctv delta only changes the log
			// label. The two branches must be kept in step when either is edited.
			minC = Math.min(Math.max(ctvSommaPerc,minVincoloMantengoPerc),maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio in dominio (illiquido e/o mantengo da strategia) e in mantengo da vincolo con ctv delta<>Nan, ctv somma in range e ctv delta <= 0 (CASO3)");
			break;
		case 3: //Caso4: ctv delta<> Nan , ctvDelta con proprieta' gestite (illiquido e/o mantengo da strategia), ctv somma out of range 
			// This is the same KO sequence as state 0. The exception code and message are
			// identical across all KO states, so only the debug log tells them apart.
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio in dominio (illiquido e/o mantengo da strategia) e in mantengo da vincolo con ctv delta<>Nan, ctv somma out of range (CASO4)");
			//esito globale a ko
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			//setta a non calcolabile tutti i titoli
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			//lancio l'eccezione di non ammissibilita' del vincolo
			throw new RiskEngineException(LOGGER, 2, (Util.isCliente0()?"Non e' possibile ottenere una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo (2.1)":"Impossibile produrre una soluzione (2.1)"));
		case 4: //Caso5: ctv delta<> Nan, ctvDelta non in dominio (illiquido e/o mantengo da strategia), ctv somma in range e ctv delta > 0
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio non in dominio (illiquido e/o mantengo da strategia) e in mantengo da vincolo con ctv delta<>Nan, ctv somma in range e ctv delta > 0 (CASO5)");
			//esito globale a ko
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			//setta a non calcolabile tutti i titoli
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			//lancio l'eccezione di non ammissibilita' del vincolo
			throw new RiskEngineException(LOGGER, 2, (Util.isCliente0()?"Non e' possibile ottenere una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo (2.1)":"Impossibile produrre una soluzione (2.1)"));
		case 5: //Caso6: ctv delta<> Nan, ctvDelta non in dominio (illiquido e/o mantengo da strategia), ctv somma in range e ctv delta <= 0 
			minC = Math.min(Math.max(ctvSommaPerc,minVincoloMantengoPerc),maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio non in dominio (illiquido e/o mantengo da strategia) e in mantengo da vincolo con ctv delta<>Nan, ctv somma in range e ctv delta <= 0 (CASO6)");
			break;
		case 6: //Caso7: ctv delta<> Nan, ctvDelta con proprieta' gestite (illiquido e/o mantengo da strategia), NOT in mantengo da vincolo e ctv delta > 0
			// The title is not in mantengo da vincolo, so the constraint bounds are ignored and
			// ctv somma is the minimum unchanged.
			minC = ctvSommaPerc;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio in dominio (illiquido e/o mantengo da strategia) e non in mantengo da vincolo con ctv delta<>Nan e ctv delta > 0 (CASO7)");
			break;
		case 7: // Caso8: ctv delta<> Nan , ctvDelta con proprieta' gestite (illiquido e/o mantengo da strategia), NOT in mantegno da vincolo e ctv delta <= 0
			minC = ctvSommaPerc;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio in dominio (illiquido e/o mantengo da strategia) e non in mantengo da vincolo con ctv delta<>Nan e ctv delta <= 0 (CASO8)");
			break;
		case 8: // Caso9: ctv delta<> Nan, ctvDelta non in dominio (illiquido e/o mantengo da strategia), NOT in mantengo da vincolo e ctv delta > 0
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio non in dominio (illiquido e/o mantengo da strategia) e non in mantengo da vincolo con ctv delta<>Nan e ctv delta > 0 (CASO9)");
			//esito globale a ko
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			//setta a non calcolabile tutti i titoli
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			//lancio l'eccezione di non ammissibilita' del vincolo
			throw new RiskEngineException(LOGGER, 2, (Util.isCliente0()?"Non e' possibile ottenere una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo (2.1)":"Impossibile produrre una soluzione (2.1)"));
		case 9: // Caso10: ctv delta<> Nan, ctvDelta non in dominio (illiquido e/o mantengo da strategia) e NOT in mantegno da vincolo e ctv delta <= 0
			minC = ctvSommaPerc;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio non in dominio (illiquido e/o mantengo da strategia) e non in mantengo da vincolo e ctv delta <= 0 (CASO10)");
			break;
		case 10: // Caso11: ctv delta<> Nan, ctvDelta gestito lato rischio (non illiquido e non mantengo da strategia), ctv somma out of range 
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio in dominio (non illiquido e non mantengo da strategia) e in mantengo da vincolo con ctv delta<>Nan e ctv somma out of range (CASO11)");
			//esito globale a ko
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			//setta a non calcolabile tutti i titoli
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			//lancio l'eccezione di non ammissibilita' del vincolo
			throw new RiskEngineException(LOGGER, 2, (Util.isCliente0()?"Non e' possibile ottenere una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo (2.1)":"Impossibile produrre una soluzione (2.1)"));
		case 11: // Caso12: ctv delta<> Nan, ctvDelta gestito lato rischio (non illiquido e non mantengo da strategia), ctv somma in range e ctv delta > 0
			minC = Math.min(Math.max(ctvSommaPerc,minVincoloMantengoPerc),maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio in dominio (non illiquido e non mantengo da strategia) e in mantengo da vincolo con ctv delta<>Nan e ctv somma in range e ctv delta > 0 (CASO12)");
			break;
		case 12: //Caso13: ctv delta<> Nan, ctvDelta gestito lato rischio (non illiquido e non mantengo da strategia), ctv somma in range e ctv delta <= 0
			minC = Math.min(Math.max(ctvSommaPerc,minVincoloMantengoPerc),maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio in dominio (non illiquido e non mantengo da strategia) e in mantengo da vincolo con ctv delta<>Nan ctv somma in range e ctv delta <= 0 (CASO13)");
			break;
		case 13: //Caso14: ctv delta<> Nan, ctvDelta non in dominio (non illiquido e non mantengo da strategia) , ctv somma out of range 
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio non in dominio (non illiquido e non mantengo da strategia) e in mantengo da vincolo con ctv delta<>Nan e ctv somma out of range (CASO14)");
			//esito globale a ko
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			//setta a non calcolabile tutti i titoli
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			//lancio l'eccezione di non ammissibilita' del vincolo
			throw new RiskEngineException(LOGGER, 2, (Util.isCliente0()?"Non e' possibile ottenere una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo (2.1)":"Impossibile produrre una soluzione (2.1)"));
		case 14: //Caso15: ctv delta<> Nan, ctvDelta non in dominio (non illiquido e non mantengo da strategia) , ctv somma in range e ctv delta > 0
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio non in dominio (non illiquido e non mantengo da strategia) e in mantengo da vincolo con ctv delta<>Nan ctv somma in range e ctv delta > 0 (CASO15)");
			//esito globale a ko
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			//setta a non calcolabile tutti i titoli
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			//lancio l'eccezione di non ammissibilita' del vincolo
			throw new RiskEngineException(LOGGER, 2, (Util.isCliente0()?"Non e' possibile ottenere una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo (2.1)":"Impossibile produrre una soluzione (2.1)"));
		case 15: // Caso16: ctv delta<> Nan, ctvDelta non in dominio (non illiquido e non mantengo da strategia), in mantengo da vincolo, ctv somma in range e ctv delta <= 0
			minC = Math.min(Math.max(ctvSommaPerc,minVincoloMantengoPerc),maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio non in dominio (non illiquido e non mantengo da strategia) e in mantengo da vincolo con ctv delta<>Nan ctv somma in range e ctv delta <= 0 (CASO16)");
			break;
		case 16: // Caso17: ctv delta<> Nan, ctvDelta gestito lato rischio (non illiquido e non mantengo da strategia) e NOT in mantengo da vincolo e ctv delta > 0
			minC = ctvSommaPerc;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio in dominio (non illiquido e non mantengo da strategia) e non in mantengo da vincolo con ctv delta<>Nan e ctv delta > 0 (CASO17)");
			break;
		case 17:// Caso18: ctv delta<> Nan, ctvDelta gestito (non illiquido e non mantengo da strategia), NOT in mantegno da vincolo e ctv delta <= 0
			minC = ctvSommaPerc;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio in dominio (non illiquido e non mantengo da strategia) e non in mantengo da vincolo con ctv delta<>Nan e ctv delta <= 0 (CASO18)");
			break;
		case 18: //Caso19: ctv delta<> Nan, ctvDelta non in dominio (non illiquido e non mantengo da strategia), NOT in mantegno da vincolo e ctv delta > 0
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio non in dominio (non illiquido e non mantengo da strategia) e non in mantengo da vincolo con ctv delta<>Nan e ctv delta > 0 (CASO19)");
			//esito globale a ko
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			//setta a non calcolabile tutti i titoli
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			//lancio l'eccezione di non ammissibilita' del vincolo
			throw new RiskEngineException(LOGGER, 2, (Util.isCliente0()?"Non e' possibile ottenere una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo (2.1)":"Impossibile produrre una soluzione (2.1)"));
		case 19: // Caso20: ctv delta<> Nan, ctvDelta non in dominio (non illiquido e non mantengo da strategia), NOT in mantegno da vincolo e ctv delta <= 0
			minC = ctvSommaPerc;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio non in dominio (non illiquido e non mantengo da strategia) e non in mantengo da vincolo con ctv delta<>Nan e ctv delta <= 0 (CASO20)");
			break;
		case 20: // Caso 21: ctv delta<> Nan, "Da vendere totalmente", in Mantengo da vincolo e max vincolo >= min vincolo > 0
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio da vendere totalmente e in mantengo da vincolo con ctv delta<>Nan e max vincolo >= min vincolo > 0 (CASO21)");
			//esito globale a ko
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			//setta a non calcolabile tutti i titoli
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			//lancio l'eccezione di non ammissibilita' del vincolo
			throw new RiskEngineException(LOGGER, 2, (Util.isCliente0()?"Non e' possibile ottenere una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo (2.1)":"Impossibile produrre una soluzione (2.1)"));
		case 21: // Caso 22: ctv delta<> Nan, "Da vendere totalmente", in Mantengo da vincolo e non vale max vincolo >= min vincolo > 0
			// The title is to be sold completely, so the minimum is zero whatever the current
			// value.
			minC = 0;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio da vendere totalmente e in mantengo da vincolo con ctv delta<>Nan e non vale: max vincolo >= min vincolo > 0 (CASO22)");
			break;
		case 22: //Caso 23: ctv delta<> Nan, "Da vendere totalmente", NON in Mantengo da vincolo
			minC = 0;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio da vendere totalmente non in mantengo da vincolo con ctv delta<>Nan (CASO23)");
			break;
		case 23: //Caso24: ctv delta=NaN , "ctv delta gestito (illiquido e/o mantengo da strategia)", in "Mantengo da vincolo"
			// This is the same clamp as state 1, but on ctv in essere, because this state is the
			// ctv delta NaN one. With min 0.05 and max 0.20, a ctv in essere of 0.25 gives 0.20.
			minC = Math.min(Math.max(ctvInEsserePerc,minVincoloMantengoPerc),maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio in dominio (illiquido e/o mantengo da strategia) in mantengo da vincolo con ctv delta = NaN (CASO24)");
			break;
		case 24: // Caso 25: ctv delta=NaN , "ctv delta non in dominio (illiquido e/o mantengo da strategia)", in "Mantengo da vincolo" e min vincolo > ctv in essere
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio non in dominio (illiquido e/o mantengo da strategia) in mantengo da vincolo con ctv delta = NaN e min vincolo > ctv in essere (CASO25)");
			//esito globale a ko
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			//setta a non calcolabile tutti i titoli
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			//lancio l'eccezione di non ammissibilita' del vincolo
			throw new RiskEngineException(LOGGER, 2, (Util.isCliente0()?"Non e' possibile ottenere una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo (2.1)":"Impossibile produrre una soluzione (2.1)"));
		case 25: //Caso 26: ctv delta=NaN , "ctv delta non in dominio (illiquido e/o mantengo da strategia)", in "Mantengo da vincolo" e min vincolo <= ctv in essere
			// This state uses ctv in essere alone, with no constraint bounds applied.
			minC = ctvInEsserePerc;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio non in dominio (illiquido e/o mantengo da strategia) in mantengo da vincolo con ctv delta = NaN e min vincolo <= ctv in essere (CASO26)");
			break;
		case 26: //Caso 27: ctv delta=NaN , "ctv delta in dominio", NON in Mantengo da vincolo
			minC = ctvInEsserePerc;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio in dominio (illiquido e/o mantengo da strategia) non in mantengo da vincolo con ctv delta = NaN (CASO27)");
			break;
		case 27: //Caso 28: ctv delta=NaN , "ctv delta non in dominio", NON in Mantengo da vincolo
			minC = ctvInEsserePerc;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio non in dominio (illiquido e/o mantengo da strategia) non in mantengo da vincolo con ctv delta = NaN (CASO28)");
			break;
		case 28: //Caso 29: ctv delta=NaN , "ctv delta in dominio", in "Mantengo da vincolo"
			// This state uses the constraint minimum alone, regardless of the current holding.
			minC = minVincoloMantengoPerc;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio in dominio (non illiquido e non mantengo da strategia) in mantengo da vincolo con ctv delta = NaN (CASO29)");
			break;
		case 29: //Caso 30: ctv delta=NaN , "ctv delta non in dominio", in "Mantengo da vincolo" e min vinolo > ctv in essere
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio non in dominio (non illiquido e non mantengo da strategia) in mantengo da vincolo con ctv delta = NaN e min vincolo > ctv in essere (CASO30)");
			//esito globale a ko
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			//setta a non calcolabile tutti i titoli
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			//lancio l'eccezione di non ammissibilita' del vincolo
			throw new RiskEngineException(LOGGER, 2, (Util.isCliente0()?"Non e' possibile ottenere una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo (2.1)":"Impossibile produrre una soluzione (2.1)"));
		case 30: //Caso 31: ctv delta=NaN , "ctv delta non in dominio", in "Mantengo da vincolo" e min vinolo <= ctv in essere
			minC = minVincoloMantengoPerc;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio non in dominio (non illiquido e non mantengo da strategia) in mantengo da vincolo con ctv delta = NaN e min vincolo <= ctv in essere (CASO31)");
			break;
		case 31://Caso 32: ctv delta=NaN , "ctv delta in dominio", NON in mantengo da vincolo 
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio in dominio (non illiquido e non mantengo da strategia) non in mantengo da vincolo con ctv delta = NaN (CASO32)");
			minC = 0d;
			break;
		case 32://Caso 33: ctv delta=NaN , "ctv delta non in dominio", NON in mantengo da vincolo 
			minC = 0d;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio non in dominio (non illiquido e non mantengo da strategia) non in mantengo da vincolo con ctv delta = NaN (CASO33)");
			break;  
		case 33: // Caso 34 ctv delta<> Nan, ctvDealta NON gestito lato rischio (illiquido e/o mantengo da strategia), in "mantengo da vincolo" e ctv delta > 0 
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo non gestito lato rischio (illiquido e/o mantengo da strategia) in mantengo da vincolo con ctv delta <> NaN e ctv delta > 0 (CASO34)");
			//esito globale a ko
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			//setta a non calcolabile tutti i titoli
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			//lancio l'eccezione di non ammissibilita' del vincolo
			throw new RiskEngineException(LOGGER, 2, (Util.isCliente0()?"Non e' possibile ottenere una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo (2.1)":"Impossibile produrre una soluzione (2.1)"));
		case 34://Caso 35 ctv delta<> Nan, ctvDealta NON gestito lato rischio (illiquido e/o mantengo da strategia), in "mantengo da vincolo", ctv delta <= 0 e min vinolo > ctv in essere 
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo non gestito lato rischio (illiquido e/o mantengo da strategia) in mantengo da vincolo con ctv delta <> NaN ctv delta <= 0 e min vincolo > ctv in essere (CASO35)");
			//esito globale a ko
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			//setta a non calcolabile tutti i titoli
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			//lancio l'eccezione di non ammissibilita' del vincolo
			throw new RiskEngineException(LOGGER, 2, (Util.isCliente0()?"Non e' possibile ottenere una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo (2.1)":"Impossibile produrre una soluzione (2.1)"));
		case 35: //Caso 36 ctv delta<> Nan, ctvDealta NON gestito lato rischio (illiquido e/o mantengo da strategia), in "mantengo da vincolo", ctv delta <= 0 e min vinolo <= ctv in essere
			minC = Math.min(Math.max(ctvSommaPerc,minVincoloMantengoPerc),maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo non gestito lato rischio da non vendere totalmente (illiquido e/o mantengo da strategia) in mantengo da vincolo con ctv delta <> NaN ctv delta <= 0 e min vincolo <= ctv in essere (CASO36)");
			break;
		case 36://Caso 37 ctv delta<> Nan, ctvDealta NON gestito lato rischio (illiquido e/o mantengo da strategia), NON Mantengo da vincolo e ctv delta > 0
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo non gestito lato rischio (illiquido e/o mantengo da strategia) non in mantengo da vincolo con ctv delta <> NaN ctv delta > 0 (CASO37)");
			//esito globale a ko
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			//setta a non calcolabile tutti i titoli
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			//lancio l'eccezione di non ammissibilita' del vincolo
			throw new RiskEngineException(LOGGER, 2, (Util.isCliente0()?"Non e' possibile ottenere una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo (2.1)":"Impossibile produrre una soluzione (2.1)"));
		case 37: //Caso 38 ctv delta<> Nan, ctvDealta NON gestito lato rischio (illiquido e/o mantengo da strategia), NON Mantengo da vincolo e ctv delta <= 0
			minC = ctvSommaPerc;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo non gestito lato rischio (illiquido e/o mantengo da strategia) non in mantengo da vincolo con ctv delta <> NaN ctv delta <= 0 (CASO38)");
			break;
		case 38: // Caso 39 ctv delta<> Nan, ctvDealta NON gestito lato rischio (non illiquido e non mantengo da strategia) e in "mantengo da vincolo"  e  ctv delta > 0
			//esito scala Globale a ko
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo non gestito lato rischio (non illiquido e non mantengo da strategia) in mantengo da vincolo con ctv delta <> NaN ctv delta > 0 (CASO39)");
			//esito globale a ko
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			//setta a non calcolabile tutti i titoli
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			//lancio l'eccezione di non ammissibilita' del vincolo
			throw new RiskEngineException(LOGGER, 2, (Util.isCliente0()?"Non e' possibile ottenere una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo (2.1)":"Impossibile produrre una soluzione (2.1)"));
		case 39: //Caso 40 ctv delta<> Nan, ctvDealta NON gestito lato rischio (non illiquido e non mantengo da strategia) in mantengo da vincolo e ctv delta <=0 e min vinolo > ctv in essere 
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo non gestito lato rischio (non illiquido e non mantengo da strategia) in mantengo da vincolo con ctv delta <> NaN ctv delta <= 0 e min vincolo > ctv in essere (CASO40)");
			//esito globale a ko
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			//setta a non calcolabile tutti i titoli
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			//lancio l'eccezione di non ammissibilita' del vincolo
			throw new RiskEngineException(LOGGER, 2, (Util.isCliente0()?"Non e' possibile ottenere una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo (2.1)":"Impossibile produrre una soluzione (2.1)"));
		case 40: // Caso 41 ctv delta<> Nan, ctvDealta NON gestito lato rischio (non illiquido e non mantengo da strategia) in mantengo da vincolo e ctv delta <= 0 e min vinolo <= ctv in essere 
			minC = Math.min(Math.max(ctvSommaPerc,minVincoloMantengoPerc),maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo non gestito lato rischio da non vendere totalmente (non illiquido e non mantengo da strategia) in mantengo da vincolo con ctv delta <> NaN ctv delta <= 0 e min vincolo <= ctv in essere (CASO41)");
			break;
		case 41: //Caso 42 ctv delta<> Nan, ctvDealta NON gestito lato rischio (non illiquido e non mantengo da strategia) Non in mantengo da vincolo e ctv delta > 0
			//esito scala Globale a ko
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo non gestito lato rischio (non illiquido e non mantengo da strategia) non in mantengo da vincolo con ctv delta <> NaN e ctv delta > 0 (CASO42)");
			//esito globale a ko
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			//setta a non calcolabile tutti i titoli
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			//lancio l'eccezione di non ammissibilita' del vincolo
			throw new RiskEngineException(LOGGER, 2, (Util.isCliente0()?"Non e' possibile ottenere una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo (2.1)":"Impossibile produrre una soluzione (2.1)"));
		case 42: //Caso 43 ctv delta<> Nan, ctvDealta NON gestito lato rischio (non illiquido e non mantengo da strategia) Non in mantengo da vincolo e ctv delta <= 0
			minC = ctvSommaPerc;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo non gestito lato rischio (non illiquido e non mantengo da strategia) non in mantengo da vincolo con ctv delta <> NaN e ctv delta <= 0 (CASO43)");
			break;
		case 43: // Caso 44 ctv delta<> Nan, in "mantengo da vincolo", "da vendere totalmente"  e max vincolo >= min vincolo > 0
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo da vendere totalmente non gestito lato rischio in mantengo da vincolo con ctv delta <> NaN e max vincolo >= min vincolo > 0 (CASO44)");
			//esito globale a ko
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			//setta a non calcolabile tutti i titoli
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			//lancio l'eccezione di non ammissibilita' del vincolo
			throw new RiskEngineException(LOGGER, 2, (Util.isCliente0()?"Non e' possibile ottenere una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo (2.1)":"Impossibile produrre una soluzione (2.1)"));
		case 44: // Caso 45 ctv delta<> Nan, in "mantengo da vincolo", "da vendere totalmente"  e max vincolo >= min vincolo > 0
			minC = 0.0;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo non gestito lato rischio da vendere totalmente in mantengo da vincolo con ctv delta <> NaN e max vincolo >= min vincolo > 0 (CASO45)");
			break;
		case 45: // Caso 46 ctv delta<> Nan, non in "mantengo da vincolo", "da vendere totalmente" 
			minC = 0.0;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo non gestito lato rischio da vendere totalmente non in mantengo da vincolo con ctv delta <> NaN (CASO46)");
			break;
		case 46: //Caso 47 ctv delta = NaN, ctvDealta NON gestito lato rischio (illiquido e/o mantengo da strategia), in "mantengo da vincolo" e min vincolo > ctv in essere 
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo non gestito lato rischio (illiquido e/o mantengo da strategia) in mantengo da vincolo ctv delta =  NaN e min vincolo > ctv in essere (CASO47)");
			//esito globale a ko
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			//setta a non calcolabile tutti i titoli
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			//lancio l'eccezione di non ammissibilita' del vincolo
			throw new RiskEngineException(LOGGER, 2, (Util.isCliente0()?"Non e' possibile ottenere una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo (2.1)":"Impossibile produrre una soluzione (2.1)"));
		case 47://Caso 48 ctv delta = NaN, ctvDealta NON gestito lato rischio (illiquido e/o mantengo da strategia), in "mantengo da vincolo" e min vincolo <= ctv in essere
			// Only the upper bound is applied here, not the lower one. This state is labelled min
			// vincolo <= ctv in essere. With max 0.15, a ctv in essere of 0.20 gives 0.15 and 0.12
			// stays 0.12.
			minC = Math.min(ctvInEsserePerc, maxVincoloMantengoPerc);
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo non gestito lato rischio (illiquido e/o mantengo da strategia) in mantengo da vincolo ctv delta =  NaN e min vincolo <= ctv in essere (CASO48)");
			break;
		case 48:// Caso 49 ctv delta = NaN, ctvDealta NON gestito lato rischio (illiquido e/o mantengo da strategia), non in "mantengo da vincolo"
			minC = ctvInEsserePerc;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo non gestito lato rischio (illiquido e/o mantengo da strategia) non in mantengo da vincolo ctv delta = NaN (CASO49)" );
			break;
		case 49: //Caso 50 ctv delta = NaN, ctvDealta NON gestito lato rischio (non illiquido e non mantengo da strategia), in "mantengo da vincolo"  e min vincolo > ctv in essere 
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo non gestito lato rischio (non illiquido e non mantengo da strategia) in mantengo da vincolo ctv delta = NaN e min vincolo > ctv in essere (CASO50)");
			//esito globale a ko
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			//setta a non calcolabile tutti i titoli
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			//lancio l'eccezione di non ammissibilita' del vincolo
			throw new RiskEngineException(LOGGER, 2, (Util.isCliente0()?"Non e' possibile ottenere una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo (2.1)":"Impossibile produrre una soluzione (2.1)"));
		case 50: // Caso 51 ctv delta = NaN, ctvDealta NON gestito lato rischio (non illiquido e non mantengo da strategia), in "mantengo da vincolo"  e min vincolo <= ctv in essere
			// This uses the constraint minimum alone, as in state 28.
			minC = minVincoloMantengoPerc;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo non gestito lato rischio (non illiquido e non mantengo da strategia) in mantengo da vincolo ctv delta = NaN e min vincolo <= ctv in essere (CASO51)" );
			break;
		case 51: //Caso 52 ctv delta = NaN, ctvDealta NON gestito lato rischio (non illiquido e non mantengo da strategia), NON in "mantengo da vincolo" 
			minC = 0;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo non gestito lato rischio (non illiquido e non mantengo da strategia) non in mantengo da vincolo ctv delta = NaN (CASO52)" );
			break;
		case 52:	// Caso 53 Vendere da Vincolo Non Esclusivo per "Da Vendere Totalmente"	
			//esito scala Globale a ko
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio con ctv delta <> NaN da vendere totalmente in mantengo da vincolo non di esclusione (CASO53)");
			//esito globale a ko
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());			
			//setta a non calcolabile tutti i titoli
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			//lancio l'eccezione di non ammissibilita' del vincolo
			throw new RiskEngineException(LOGGER, 2, (Util.isCliente0()?"Non e' possibile ottenere una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo (2.1)":"Impossibile produrre una soluzione (2.1)"));
		case 53: //Caso 54 Vendere da Vincolo  Esclusivo per "Da Vendere Totalmente"
			// For the exclusive sell constraint the minimum is zero. The non-exclusive variant,
			// state 52, ends in KO instead.
			minC = 0d;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo gestito lato rischio con ctv delta <> NaN da vendere totalmente in mantengo da vincolo di esclusione (CASO54)");
			break;
		case 54://  Caso 55 titolo non gestito lato rischio, Vendere da Vincolo Non Esclusivo per "Da Vendere Totalmente"
			//esito scala Globale a ko
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo non gestito lato rischio con ctv delta <> NaN da vendere totalmente in mantengo da vincolo non di esclusione (CASO55)");
			//esito globale a ko
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());			
			//setta a non calcolabile tutti i titoli
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			LOGGER.debug("Vincolo non ammissibile su un titolo (flow chart): " + codiceTitolo);
			//lancio l'eccezione di non ammissibilita' del vincolo
			throw new RiskEngineException(LOGGER, 2, (Util.isCliente0()?"Non e' possibile ottenere una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo (2.1)":"Impossibile produrre una soluzione (2.1)"));
		case 55://  Caso 56 Vendere da Vincolo  Esclusivo per "Da Vendere Totalmente"	
			minC = 0d;
			LOGGER.debug("Calcolato minimo per titolo: " + codiceTitolo + " = " + minC + " Caso di titolo non gestito lato rischio con ctv delta <> NaN da vendere totalmente in mantengo da vincolo di esclusione (CASO56)");
			break;
		// A state outside 0..55 sets no KO and throws nothing. It returns NaN to the caller.
		default:
			break;
		} // chiusura switch	
		// NaN comes back from the default branch or from a formula over undefined inputs. NaN
		// never compares equal, so callers must test it with Double.isNaN.
		return minC;
	} //chiusura calcolaMin


}
