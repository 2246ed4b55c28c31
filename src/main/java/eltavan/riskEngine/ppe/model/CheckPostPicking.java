/*
 * Runs the checks that follow a picking run on a Richiesta51. checkRispostaPostPicking rejects a
 * missing response; checkStatusPostPicking turns the picking status into success, a switch of the
 * migliorativaAderenza flag, or a RiskEngineException; checkSuitabilityPostPicking turns the
 * request's suitability esito into its global result. Before every exception thrown here, the
 * request is marked KO through GestorePPEUtils.settaRisultatoKO and setEsitoGlobale.
 * checkStatusPostPicking reads the response without a null test, so checkRispostaPostPicking has
 * to run first.
 */
package eltavan.riskEngine.ppe.model;

import it.eltavan.paaengine.logic.Util;
import it.eltavan.paaengine.pickingEngine.model.Risposta;
import it.eltavan.paaengine.pickingEngine.model.RispostaType;
import it.eltavan.paaengine.pickingEngine.model.Status;

import org.apache.log4j.Logger;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.utility.RiskEngineException;

public class CheckPostPicking
{
	
	 /**
	  * Created when the class loads; getInstance hands out this one object, so every caller shares
	  * its migliorativaAderenza field.
	  */
	 private static  CheckPostPicking instance = new CheckPostPicking();
	 private static final Logger LOGGER = Logger.getLogger(CheckPostPicking.class);
	 /**
	  * Copy of the request's migliorativaAderenzaGestore flag, taken at the start of
	  * checkStatusPostPicking; it decides whether NO_MINADERENZA throws or switches the flag on.
	  */
	 private boolean migliorativaAderenza = false;

	public static CheckPostPicking getInstance()
	{
		if(instance == null)
		{
			instance = new CheckPostPicking();
		}
		return instance;
	}

	/**
	 * Handles only a null response: the request is marked KO and code 5 is thrown. A non-null
	 * response passes with no further checks.
	 */
	public void checkRispostaPostPicking(Richiesta51 richiesta,RispostaType risposta) throws RiskEngineException
	{
		if (risposta == null) {
			GestorePPEUtils.settaRisultatoKO(richiesta);
			richiesta.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());

			throw new RiskEngineException(LOGGER, 5, "Il motore di picking non ha prodotto una risposta");
		}
	}

	public void checkSuitabilityPostPicking(Richiesta51 richiesta) throws RiskEngineException
	{
		PtfIsr ptfPicking = richiesta.getPtfPicking();

		// KO is the default, so the request ends KO unless a picking portfolio exists and esito is
		// 0 or 1.
		richiesta.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());

		if (ptfPicking != null) {
			// Esito 0 or 1 yields VALORE_OTTIMO; any other value, such as 2, yields KO and clears
			// the picking portfolio.
			if (richiesta.getEsito() == 0 ||
					richiesta.getEsito() == 1) {
				richiesta.setEsitoGlobale(PPEVariablesI.VALORE_OTTIMO.getValue());
			} else {
				richiesta.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
				richiesta.setPtfPicking(null);
			}

			richiesta.setEsitoControlliSuitabilityPostPicking(richiesta.getEsito());
			richiesta.setRisultatiControlliPostPicking(richiesta.getRisultatiControlli());
		} else {
			// With no picking portfolio, esito is forced to 2. The post-picking esito copied below
			// is therefore also 2, and esitoGlobale stays KO.
			richiesta.setEsito(2);
		}

		// Runs on both paths and copies esito and the control results after any change made above.
		richiesta.setEsitoControlliSuitabilityPostPicking(richiesta.getEsito());
		richiesta.setRisultatiControlliPostPicking(richiesta.getRisultatiControlli());
	}
	
	/**
	 * Returns true only when the status text equals VALORE_OTTIMO. Each named failure status marks
	 * the request KO and throws: code 4 for ERRORE, code 3 for the rest. The method returns false
	 * without throwing when NO_MINADERENZA switches the flag on, and for any status the chain does
	 * not name.
	 */
	public boolean checkStatusPostPicking(Richiesta51 richiesta,RispostaType risposta)throws RiskEngineException
	{
		// The flag is reloaded from the request on every call, so a value left on the shared
		// instance by an earlier call does not carry over.
		setMigliorativaAderenza(richiesta.isMigliorativaAderenzaGestore());
		
		Status status = risposta.getStatus();
		
		// Compares by text rather than by enum identity, so success depends on VALORE_OTTIMO
		// matching the status's toString.
		if (status.toString().equals(PPEVariablesI.VALORE_OTTIMO.getValue()))
		{
			return true;
		}else if(status == Status.VINCOLI_NON_COERENTI)
		{
			// KO is recorded before a message is chosen, so the request is already marked failed
			// when the exception reaches the caller.
			richiesta.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta);
			// The field was just copied from the request, so this only clears a flag that was
			// true; either way the request leaves this branch with the flag false.
			if(migliorativaAderenza)//devo settare a false la variabile se è a True
			{
				richiesta.setMigliorativaAderenzaGestore(false);
			}
			
			// Only under Util.isCliente6() is the optimiser name read. That read needs the
			// response to be a Risposta; any other RispostaType implementation fails the cast.
			if (Util.isCliente6())
			{
				Risposta rispostaTmp = (Risposta)risposta;
				String ottimizzatore= rispostaTmp.getOttimizzatore();
				if(ottimizzatore != null){
					// "Uryasev", matched ignoring case, selects suffix 3.2.2 and any other
					// non-null name selects 3.2.1. A null name falls through to the general 3.2
					// messages below.
					if("Uryasev".equalsIgnoreCase(ottimizzatore)){
						LOGGER.debug("Vincoli non coerenti step 1.2");
						if (Util.isCliente6())
							throw new RiskEngineException(LOGGER, 3, "la strategia non e' applicabile  al cliente per vincoli adeguatezza / limiti nel confronto con il potafoglio modello / preferenze inserite - (3.2.2)");
						else 
							throw new RiskEngineException(LOGGER, 3, "Impossibile produrre una soluzione (3.2.2)");
					}else{
						LOGGER.debug("Vincoli non coerenti step 1.1");
						if (Util.isCliente6())
							throw new RiskEngineException(LOGGER, 3, "la strategia non e' applicabile  al cliente per vincoli adeguatezza / limiti nel confronto con il potafoglio modello / preferenze inserite - (3.2.1)");
						else
							throw new RiskEngineException(LOGGER, 3, "Impossibile produrre una soluzione (3.2.1)");
					}
				}
			}
			LOGGER.debug("Vincoli non coerenti step 1");
			
			// The message is chosen as the isCliente6 text first, then the isCliente0 text, else
			// the generic text; all three use code 3.
			if (Util.isCliente6())
				throw new RiskEngineException(LOGGER, 3, "la strategia non e' applicabile  al cliente per vincoli adeguatezza / limiti nel confronto con il potafoglio modello / preferenze inserite - (3.2)");
			else if (Util.isCliente0())
				throw new RiskEngineException(LOGGER, 3, "Non e' stato possibile produrre una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo. Vendi posizioni in mantengo o aggiungi liquidita' (3.2)");
			else
				throw new RiskEngineException(LOGGER, 3, "Impossibile produrre una soluzione (3.2)");
			
		}
		else if (status == Status.NO_TITOLI)
		{
			richiesta.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta);
			if(migliorativaAderenza)//devo settare a false la variabile se è a True
			{
				richiesta.setMigliorativaAderenzaGestore(false);
			}
			
			// NO_TITOLI has one message for all clients, with no isCliente checks.
			throw new RiskEngineException(LOGGER, 3, "Impossibile produrre una soluzione: Lista titoli per picking vuota");
		}
		else if (status == Status.NO_CONVERGENZA)
		{
			richiesta.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta);
			if(migliorativaAderenza)//devo settare a false la variabile se è a True
			{
				richiesta.setMigliorativaAderenzaGestore(false);
			}
			
			// NO_CONVERGENZA uses the same three-way message choice, with suffix 3.6.
			LOGGER.debug("Raggiunto massimo numero di iterazioni");
			if (Util.isCliente6())
				throw new RiskEngineException(LOGGER, 3, "la strategia non e' applicabile  al cliente per vincoli adeguatezza / limiti nel confronto con il potafoglio modello / preferenze inserite - (3.6)");
			else if (Util.isCliente0())
				throw new RiskEngineException(LOGGER, 3, "Non e' stato possibile produrre una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo. Vendi posizioni in mantengo o aggiungi liquidita' (3.6)");
			else
				throw new RiskEngineException(LOGGER, 3, "Impossibile produrre una soluzione (3.6)");
		}
		else if ( (status == Status.NO_MINADERENZA && migliorativaAderenza) 
				  || (status == Status.NO_MINADERENZA && !PPEVariablesI.MIGLIORATIVA_ADERENZA_ATTIVA.booleanValue()) 
				  || (status == Status.NO_MINADERENZA && PPEVariablesI.MIGLIORATIVA_ADERENZA_ATTIVA.booleanValue() && PPEVariablesI.MIGLIORATIVA_ADERENZA_CON_PTF_OLD_ATTIVA.booleanValue()))
		{
			// NO_MINADERENZA throws here in three cases: the flag is already on,
			// MIGLIORATIVA_ADERENZA_ATTIVA is off, or both it and
			// MIGLIORATIVA_ADERENZA_CON_PTF_OLD_ATTIVA are on.
			richiesta.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta);
			// Unlike the other branches, this clears the flag without testing it first.
			richiesta.setMigliorativaAderenzaGestore(false);
			LOGGER.debug("Impossibile raggiungere aderenza minima");
			if (Util.isCliente6())
				throw new RiskEngineException(LOGGER, 3, "la strategia non permette l'elaborazione di una proposta che soddisfi i limiti allocativi minimi di vicinanza al portafoglio modello in asset class del cliente - (3.5)");
			else if (Util.isCliente0())
				throw new RiskEngineException(LOGGER, 3, "Non e' stato possibile produrre una proposta che rispetti l'aderenza minima del portafoglio target (3.5)");
			else
				throw new RiskEngineException(LOGGER, 3, "Impossibile produrre una soluzione (3.5)");
		}
		else if ( (status == Status.NO_MINADERENZA && !migliorativaAderenza && PPEVariablesI.MIGLIORATIVA_ADERENZA_ATTIVA.booleanValue())
				  || (PPEVariablesI.MIGLIORATIVA_ADERENZA_ATTIVA_PER_MODELLI_SERVIZIO_SPECIFICI.booleanValue() && status == Status.NO_MINADERENZA && !migliorativaAderenza && PPEVariablesI.MIGLIORATIVA_ADERENZA_ATTIVA.booleanValue() && (richiesta.getParametriMifid().getServizio().equalsIgnoreCase(PPEVariablesI.MODELLO_SERVIZIO_1.getValue())|| richiesta.getParametriMifid().getServizio().equalsIgnoreCase(PPEVariablesI.MODELLO_SERVIZIO_2.getValue())) ))
		{
			// Reached for NO_MINADERENZA only when the flag is off, MIGLIORATIVA_ADERENZA_ATTIVA
			// is on and MIGLIORATIVA_ADERENZA_CON_PTF_OLD_ATTIVA is off; every other combination
			// matched the branch above. Instead of throwing, the flag is set to true on both the
			// request and this object, and the method returns false. Trace: a first NO_MINADERENZA
			// with the flag off lands here. A later call on the same request that sees
			// NO_MINADERENZA again reloads true from the request and throws with suffix 3.5 above.
			richiesta.setMigliorativaAderenzaGestore(true);
			setMigliorativaAderenza(true);
		}
		else if(status == Status.VINCOLI_NON_COERENTI_2STEP)
		{ 
			// VINCOLI_NON_COERENTI_2STEP repeats the pattern of the first inconsistent-constraints
			// branch, with suffixes 3.3.2, 3.3.1 and 3.3.
			richiesta.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta);
			if(migliorativaAderenza)//devo settare a false la variabile se è a True
			{
				richiesta.setMigliorativaAderenzaGestore(false);
			}
			
			if (Util.isCliente6())
			{
				Risposta rispostaTmp = (Risposta)risposta;
				String ottimizzatore= rispostaTmp.getOttimizzatore();
				if(ottimizzatore != null){
					if(ottimizzatore.equalsIgnoreCase("Uryasev")){
						LOGGER.debug("Vincoli non coerenti step 2.2");
						if (Util.isCliente6())
							throw new RiskEngineException(LOGGER, 3, "la strategia non e' applicabile  al cliente per vincoli adeguatezza / limiti nel confronto con il potafoglio modello / preferenze inserite - (3.3.2)");
						else
							throw new RiskEngineException(LOGGER, 3, "Impossibile produrre una soluzione (3.3.2)");
					}else{
						LOGGER.debug("Vincoli non coerenti step 2.1");
						if (Util.isCliente6())
							throw new RiskEngineException(LOGGER, 3, "la strategia non e' applicabile  al cliente per vincoli adeguatezza / limiti nel confronto con il potafoglio modello / preferenze inserite - (3.3.1)");
						else
							throw new RiskEngineException(LOGGER, 3, "Impossibile produrre una soluzione (3.3.1)");
					}
				}
			}
			LOGGER.debug("Vincoli non coerenti step 2");
			if (Util.isCliente6())
				throw new RiskEngineException(LOGGER, 3, "la strategia non e' applicabile  al cliente per vincoli adeguatezza / limiti nel confronto con il potafoglio modello / preferenze inserite - (3.3)");
			else if (Util.isCliente0())
				throw new RiskEngineException(LOGGER, 3, "Non e' stato possibile produrre una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo. Vendi posizioni in mantengo o aggiungi liquidita' (3.3)");
			else
				throw new RiskEngineException(LOGGER, 3, "Impossibile produrre una soluzione (3.3)");
		}else if (status == Status.VINCOLI_NON_COERENTI_3STEP)
		{
			// VINCOLI_NON_COERENTI_3STEP has no optimiser-specific messages, only the three-way
			// choice with suffix 3.4.
			richiesta.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta);
			if(migliorativaAderenza)//devo settare a false la variabile se è a True
			{
				richiesta.setMigliorativaAderenzaGestore(false);
			}
			LOGGER.debug("Vincoli non coerenti step 3");
			if (Util.isCliente6())
				throw new RiskEngineException(LOGGER, 3, "la strategia non e' applicabile  al cliente per vincoli adeguatezza / limiti nel confronto con il potafoglio modello / preferenze inserite - (3.4)");
			else if (Util.isCliente0())
				throw new RiskEngineException(LOGGER, 3, "Non e' stato possibile produrre una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo. Vendi posizioni in mantengo o aggiungi liquidita' (3.4)");
			else
				throw new RiskEngineException(LOGGER, 3, "Impossibile produrre una soluzione (3.4)");
		}
		else if(status == Status.TROPPI_MANTENGO)
		{
			// TROPPI_MANTENGO uses suffix 3.7. Under isCliente0 its message is about the maximum
			// number of securities rather than the generic constraint text.
			richiesta.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta);
			if(migliorativaAderenza)//devo settare a false la variabile se è a True
			{
				richiesta.setMigliorativaAderenzaGestore(false);
			}
			LOGGER.debug("Mantengo esattamente = numeroMassimo e somma != 1");
			
			if (Util.isCliente6())
				throw new RiskEngineException(LOGGER, 3, "la strategia non e' applicabile  al cliente per vincoli adeguatezza / limiti nel confronto con il potafoglio modello / preferenze inserite - (3.7)");
			else if (Util.isCliente0())
				throw new RiskEngineException(LOGGER, 3, "Raggiunto il numero massimo di titoli previsti per i clienti con questa soglia patrimoniale (3.7)");
			else
				throw new RiskEngineException(LOGGER, 3, "Impossibile produrre una soluzione (3.7)");
		}
		else if(status == Status.ERRORE)
		{
			// ERRORE is the only status thrown with code 4.
			richiesta.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta);
			if(migliorativaAderenza)//devo settare a false la variabile se è a True
			{
				richiesta.setMigliorativaAderenzaGestore(false);
			}
			throw new RiskEngineException(LOGGER, 4, "Impossibile produrre una soluzione: Errore generico nel motore di picking.");
		} 	
		// Reached after the flag switch for NO_MINADERENZA, or for any status the chain above does
		// not name.
		return false;
	
	}

	public void setMigliorativaAderenza(boolean migliorativaAderenza)
	{
		this.migliorativaAderenza = migliorativaAderenza;
	}
	
	/**
	 * Returns the value from the last status check or explicit set on the shared instance.
	 */
	public boolean isMigliorativaAderenza()
	{
		return migliorativaAderenza;
	}
	
}
