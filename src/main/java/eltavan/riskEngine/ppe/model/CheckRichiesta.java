/*
 * Runs the preliminary checks on portfolio proposal requests before picking starts. Each public
 * entry point chains checks on service model, catalog presence, non-negative positions, MiFID
 * parameters, strategy and available cash, and stops at the first one that throws
 * RiskEngineException. Most failing checks first set the global outcome to VALORE_KO and call
 * settaRisultatoKO, so the request itself records the failure as well as the exception. Util
 * client flags pick the message text and sometimes which checks run. The Richiesta51 flows end by
 * storing an InfoPrePicking (effective strategy plus total mantengo value), which callers read
 * back through getInfoPrePicking.
 */
package eltavan.riskEngine.ppe.model;

import static eltavan.riskEngine.ppe.configurazione.PPEVariablesI.SUFFICIENZA_CASH_SOFT_CHECK;
import static eltavan.riskEngine.ppe.configurazione.PPEVariablesI.VALORE_KO;
import static eltavan.riskEngine.ppe.configurazione.PPEVariablesI.VALORE_MARCATURA;

import it.eltavan.paaengine.logic.Util;
import it.eltavan.paaengine.messaggio.ProdottiKeyType;
import it.eltavan.paaengine.messaggio.impl.ProdottiKeyTypeImpl;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.model.impl.ParametriProdottoKey;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;
import it.eltavan.ppe.supplierImpl.GestoreProdottiPPE13;
import it.eltavan.ppe.supplierImpl.GestoreProdottiPPE14;
import it.eltavan.ppe.supplierImpl.GestoreProdottiPPE18;
import it.eltavan.ppe.supplierImpl.GestoreProdottiPPE2;
import it.eltavan.ppe.supplierImpl.GestoreProdottiPPE9;
import it.eltavan.utility.engines.EngineUtils;

import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.supplier.GestorePPE;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestoreProdottiPPE;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControlloCompleto;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.cliente.ClienteFactory;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.ControlloSuitabilityI;
import eltavan.utility.RiskEngineException;

/**
 * Instances hold state between calls: infoPP keeps the InfoPrePicking from the last Richiesta51
 * flow that passed every check, so after a failed run the getter still returns the earlier value,
 * or null if no run has succeeded yet.
 */
public class CheckRichiesta {
	
	/**
	 * Used for debug traces and also passed into every RiskEngineException constructor here.
	 */
	private static final Logger LOGGER = Logger.getLogger(CheckRichiesta.class);

	/**
	 * Absolute euro tolerance, used in this class only by the non-soft branch of
	 * checkSufficienzaCash, where it is passed to EngineUtils.isGreaterOrEqual.
	 */
	public static final double TOLLERANZA_EURO = 1e-8;

	/**
	 * Written only as the last step of the three Richiesta51 flows. The Richiesta54 flow never
	 * sets it.
	 */
	private InfoPrePicking infoPP;

	public void setInfoPrePicking(InfoPrePicking infoPP){
		this.infoPP = infoPP;
	}

	public InfoPrePicking getInfoPrePicking(){
		return this.infoPP;
	}

	/**
	 * Manual-assisted flow. The strategy existence check runs only when none of the listed client
	 * flags is set, so for those clients a null strategy is not rejected here. MiFID, service
	 * model and catalog checks run for everyone, in that order. No InfoPrePicking is stored.
	 */
	public void eseguiControlliPreliminariManualeAssistita(Richiesta54 richiesta54,Strategia strategiaEffettiva) throws RiskEngineException{
		if(!Util.isCliente2() &&
				!Util.isCliente6() &&
				!Util.isCliente9() && 
				!Util.isCliente10() &&
				!Util.isCliente13() &&
				!Util.isCliente14() &&
				!Util.isCliente16() && 
				!Util.isCliente18() && 
				!(Util.isClienteDemo52())){
			checkEsistenzaStrategia(richiesta54, strategiaEffettiva);
		}
		checkConsistenzaParametriMifid(richiesta54);
		checkEsistenzaModelloServizio(richiesta54);
		checkTitoliInCatalogo(richiesta54);
	}

	/**
	 * First renewal phase. It runs the structural checks but no cash sufficiency check, which is
	 * done in phase 2 against the mantengo value carried on the request.
	 */
	public void eseguiControlliPreliminariRinnovoPOfase1(Richiesta51 richiesta) throws RiskEngineException{
		PtfIsr ptfMantengo = richiesta.getPtfMantengo();
		Strategia strategiaEffettiva = richiesta.getStrategiaEffettiva();
		checkEsistenzaModelloServizio(richiesta);
		checkTitoliInCatalogo(richiesta);
		checkConsistenzaOperazioniChiamata(richiesta);
		// MiFID consistency runs last here but first in the manual-assisted flow. The first
		// failing check decides which error the caller sees.
		checkConsistenzaParametriMifid(richiesta);

		// calcolo il controvalore complessivo della componente mantengo
		// come somma di ptf mantengo, illiquidi in mantengo nel ptf in essere e vincoli in richiesta
		double ctvMantengoComplessivo = GestorePortafogliSE.getCtvPtf(ptfMantengo)+
				GestorePPEUtils.calcolaCtvComponenteMantengoDaIlliquidiMantengoInPtfInEssere(richiesta,strategiaEffettiva)+
				GestorePPEUtils.calcolaCtvComponenteMantengoDaVincoliInRichiesta(richiesta);
		// Reached only if no check threw, so the stored pair always comes from a fully checked
		// request.
		setInfoPrePicking(new InfoPrePicking(strategiaEffettiva,ctvMantengoComplessivo));
	}

	/**
	 * Second renewal phase. It reads the investable amount, strategy and mantengo value from the
	 * request instead of recomputing them, and repeats only the operation consistency check before
	 * the basic cash check. The extended cash check does not run in this phase.
	 */
	public void eseguiControlliPreliminariRinnovoPOfase2(Richiesta51 richiesta) throws RiskEngineException{
		double importoInvestibile = richiesta.getImportoInvestibileOriginale();
		Strategia strategiaEffettiva = richiesta.getStrategiaEffettiva();
		double ctvMantengoComplessivo= richiesta.getCtvMantengo();
		checkConsistenzaOperazioniChiamata(richiesta);
		checkSufficienzaCash(richiesta, importoInvestibile, ctvMantengoComplessivo);
		setInfoPrePicking(new InfoPrePicking(strategiaEffettiva,ctvMantengoComplessivo));
	}

	/**
	 * Full preliminary flow. It resolves the effective strategy, runs every structural check,
	 * loads the strategy's constraint items, computes the total mantengo value, and then runs the
	 * basic and extended cash checks.
	 */
	public void eseguiControlliPreliminari(Richiesta51 richiesta) throws RiskEngineException{
		PtfIsr ptfMantengo = richiesta.getPtfMantengo(); 
		String bancaRete = richiesta.getParametriPicking().getBancaRete();
		// Only client 6 resolves the strategy with the delta part taken from determinaParteDelta.
		// Every other client passes null for it.
		Strategia strategiaEffettiva = Util.isCliente6() ? 
				GestorePPE.getInstance().getParametriPPE(bancaRete).getStrategiaEffettiva(richiesta,GestorePPEUtils.determinaParteDelta(richiesta)) : 
					GestorePPE.getInstance().getParametriPPE(bancaRete).getStrategiaEffettiva(richiesta, null);
				
		double importoInvestibile = richiesta.getImportoInvestibileOriginale();
		// Runs first, so a non-positive investable amount under client 0 fails before any catalog
		// or MiFID lookup.
		checkImportoInvestibile(richiesta,importoInvestibile);
		checkEsistenzaModelloServizio(richiesta);
		checkTitoliInCatalogo(richiesta);
		checkConsistenzaOperazioniChiamata(richiesta);
		checkConsistenzaParametriMifid(richiesta);
		// The request is a Richiesta51, so a null strategy always throws here. The item loading
		// and value computation below therefore always get a non-null strategy.
		checkEsistenzaStrategia(richiesta, strategiaEffettiva);
		
		//carica gli items vincoli della strategia effettiva restituita.
		GestorePPE.getInstance().caricaItemsVincoliDaStrategia(strategiaEffettiva,bancaRete);
		
		// calcolo il controvalore complessivo della componente mantengo
		// come somma di ptf mantengo, illiquidi in mantengo nel ptf in essere e vincoli in richiesta
		double ctvMantengoComplessivo = GestorePortafogliSE.getCtvPtf(ptfMantengo)+
				GestorePPEUtils.calcolaCtvComponenteMantengoDaIlliquidiMantengoInPtfInEssere(richiesta,strategiaEffettiva)+
				GestorePPEUtils.calcolaCtvComponenteMantengoDaVincoliInRichiesta(richiesta);
		// Basic check first. Only if the mantengo value alone stays below the amount does the
		// extended check add the other committed values.
		checkSufficienzaCash(richiesta, importoInvestibile, ctvMantengoComplessivo);
		// Example: investable 100, mantengo 60, non-mantengo constraints 30, positive deltas 10.
		// The basic check passes (60 < 100), but 60+30+10 = 100 >= 100 fails here for clients 0
		// and 6.
		checkSufficienzaCashEstesa(richiesta, importoInvestibile, ctvMantengoComplessivo);
		setInfoPrePicking(new InfoPrePicking(strategiaEffettiva,ctvMantengoComplessivo));
	}

	/**
	 * Public overload that takes the amount from the picking parameters. The main flow instead
	 * passes getImportoInvestibileOriginale to the private overload.
	 */
	public void checkImportoInvestibile(Richiesta51 richiesta51) throws RiskEngineException {
		double importoInvestibile = richiesta51.getParametriPicking().getImportoInvestibile().doubleValue();
		checkImportoInvestibile(richiesta51, importoInvestibile);
		
	}

	/**
	 * Enforced only for client 0. Zero counts as failure, so an amount of exactly 0.0 marks the
	 * request KO and throws.
	 */
	private void checkImportoInvestibile(Richiesta51 richiesta51, double importoInvestibile)
			throws RiskEngineException {
		if(Util.isCliente0() &&
				importoInvestibile <= 0) {
			richiesta51.setEsitoGlobale(VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			throw new RiskEngineException(LOGGER, 1, 
					"Non ci sono risorse disponibili per effettuare una proposta di investimento, aggiungi della liquidita' da investire (1.1.3)");
		}
	}

	/**
	 * Sums, over the summed existing-portfolio positions, the value of securities kept in mantengo
	 * that the risk side does not manage. It then requires the share of the investable amount left
	 * after them to reach the stricter coverage threshold. Example: investable 1000, unmanaged 300
	 * gives 1-0.3 = 0.7. With VaR threshold 0.6 and RC threshold 0.8, the threshold is 0.8 and 0.7
	 * < 0.8 fails.
	 */
	public void checkPercentualeTitoliNonCopertiLatoRischio(Richiesta51 richiesta) throws RiskEngineException{
		Map<String, InfoTitoloPPE> infoTitoliMap = richiesta.getInfoTitoliMap();
		double importoInvestibile = richiesta.getImportoInvestibileOriginale();
		double ctvTitoliInMantengoNonGestitiLatoRischio = 0;
		for (Object saldoObject : richiesta.getPtfInEssereSomma().getSaldi()){
			SaldoSuitability saldo = (SaldoSuitability)saldoObject;
			String primoCodice = saldo.getCodice();
			String codiceCatalogo = saldo.getCodiceCatalogo();
			String secondoCodice = saldo.getSecondoCodice();
			String codiceCompleto = saldo.getCodiceCompleto();
			// The key into infoTitoliMap depends on the client: the full code for client 6, the
			// catalog code for everyone else.
			String codiceTitolo = Util.isCliente6() ? codiceCompleto : codiceCatalogo;
			InfoTitoloPPE infoTitoloPPE;
			if(!saldo.isSaldoCodiceComposto()) {
				infoTitoloPPE = infoTitoliMap.get(codiceTitolo);
			}
			else {
				// Composite-code positions are looked up under the simple code marked with
				// VALORE_MARCATURA, not under the catalog or full code.
				String codiceTitoloMarcato = GestoreTitoli.getInstance().aggiungiMarcaturaCodiceSempliceInPolizza(primoCodice, ((Object) VALORE_MARCATURA).toString());
				infoTitoloPPE = infoTitoliMap.get(codiceTitoloMarcato); 
			}
			// Positions with no entry in the map add nothing to the total.
			if (infoTitoloPPE != null){
				// Only positions both in mantengo and not managed on the risk side count toward
				// the total.
				if(infoTitoloPPE.isTitoloInMantengo() && !infoTitoloPPE.isTitoloGestitoLatoRischio()){
					//titolo con ctv delta valorizzato: uso il ctv del saldo
					if(infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaDiversoDaNaN()){
						// The branches are tried in order, so a position with a valued delta uses
						// the position's own value, even a zero one, before the zero test below is
						// reached.
						ctvTitoliInMantengoNonGestitiLatoRischio += saldo.getCtv();		
					}else if(infoTitoloPPE.isTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo()){
						//prendo il ctv direttamente in ptf inessere (mantengo illiquidi)
						ctvTitoliInMantengoNonGestitiLatoRischio += GestoreTitoli.getInstance().getCtvInPtfInEssere(richiesta, primoCodice, secondoCodice, codiceTitolo);
					}
					//se ho una posizione con ctv in euro pari a zero la escludo dal
					//controllo 
					else if(Double.compare(saldo.getCtv(), 0.0)==0){
						// A zero-value position that matched neither earlier branch is skipped
						// without looking up its existing-portfolio value.
						continue;
					}
					else{
						// Otherwise the value comes from the existing portfolio lookup by both
						// codes rather than from the position itself.
						ctvTitoliInMantengoNonGestitiLatoRischio += GestoreTitoli.getInstance().getCtvInPtfInEssere(richiesta, primoCodice, secondoCodice,codiceTitolo);
					}
				}
			}
		}
		String codiceRischio = richiesta.getParametriMifid().getRischio();
		// Client 4 always uses risk profile "1" for the thresholds, whatever the MiFID parameters
		// say.
		if(Util.isCliente4()) {
			codiceRischio = "1";
		}
		String bancaRete = richiesta.getParametriPicking().getBancaRete();
		double sogliaVarCopertura = GestoreSuitability.getInstance().getParametri(bancaRete).getProfiloTolleranza(codiceRischio).getSogliaVarCopertura();
		double sogliaRCCopertura = GestoreSuitability.getInstance().getParametri(bancaRete).getProfiloTolleranza(codiceRischio).getSogliaRCCopertura();
		// Taking the larger threshold applies the stricter of the two coverage requirements.
		double soglia = Math.max(sogliaVarCopertura, sogliaRCCopertura);
		if((1-(ctvTitoliInMantengoNonGestitiLatoRischio/importoInvestibile))<soglia){
			richiesta.setEsitoGlobale(VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta);
			LOGGER.debug("Percentuale titoli in mantengo non gestiti lato rischio maggiore della soglia di ammissibilit\ufffd");
			// The message depends on the client: client 6 and client 0 get their own text, all
			// others a generic one. All three carry code 1.
			if(Util.isCliente6()) {
				throw new RiskEngineException(LOGGER,1,
						"non e' possibile elaborare una proposta a causa di preferenze contrastanti introdotte - (1.2)");
			}
			else if(Util.isCliente0()) {
				throw new RiskEngineException(LOGGER,1,
						"Non e' stato possibile produrre una proposta adeguata al profilo cliente. Controlla il lotto minimo, vendi posizioni in mantengo o aggiungi liquidita' (1.2)");
			}
			throw new RiskEngineException(LOGGER,1,
					"Impossibile produrre una soluzione (1.2)");
		}
	}


	/**
	 * verifica se il controvalore del mantengo copre l'importo investibile.
	 * In modalità 'soft' il confronto è stretto, altrimenti maggiore o uguale con tolleranza
	 * @param richiesta
	 * @param importoInvestibile
	 * @param ctvMantengoComplessivo
	 * @throws RiskEngineException
	 */
	private void checkSufficienzaCash(Richiesta51 richiesta, double importoInvestibile, double ctvMantengoComplessivo)
			throws RiskEngineException {
		// Example with mantengo 100 and investable 100: in soft mode 100 > 100 is false and the
		// check passes. In the other mode, equality within TOLLERANZA_EURO counts as covered and
		// the request fails.
		boolean mantengoCopreImporto;
		if(SUFFICIENZA_CASH_SOFT_CHECK.booleanValue()){
			mantengoCopreImporto = ctvMantengoComplessivo>importoInvestibile;
		}else{
			mantengoCopreImporto = EngineUtils.isGreaterOrEqual(ctvMantengoComplessivo, importoInvestibile, TOLLERANZA_EURO);
		}
		// Failure means the mantengo part alone already uses up the whole investable amount, so
		// nothing would be left to invest.
		if(mantengoCopreImporto) {
			richiesta.setEsitoGlobale(VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta);
			LOGGER.debug("Controvalore Ptf Mantengo >= Importo Investibile");
			if(Util.isCliente6()) {
				throw new RiskEngineException(LOGGER,1,
						"controvalore totale delle posizioni in mantengo maggiore o uguale ad importo investibile - (1.1)");
			}
			else if(Util.isCliente0()) {
				throw new RiskEngineException(LOGGER,1,
						"Non ci sono risorse disponibili per effettuare una proposta di investimento, aggiungi liquidita' oppure vendi parte del portafoglio (1.1)");
			}
			throw new RiskEngineException(LOGGER,1,
					"Controvalore Ptf Mantengo >= Importo Investibile (1.1)");
		}
	}

	/**
	 * Applies only to clients 0 and 6. It uses a plain >= without tolerance and does not depend on
	 * SUFFICIENZA_CASH_SOFT_CHECK.
	 */
	private void checkSufficienzaCashEstesa(Richiesta51 richiesta51, double importoInvestibile, double ctvMantengoComplessivo)
			throws RiskEngineException {
		if(Util.isCliente0() ||
				Util.isCliente6()) {
			// Value committed by request constraints outside mantengo. It is added on top of the
			// mantengo total, which already includes the mantengo constraints.
			double ctvComponenteNonMantengoDaVincoliInRichiesta = GestorePPEUtils.calcolaCtvComponenteNonMantengoDaVincoliInRichiesta(richiesta51);
			// Only positive deltas are summed, so sales do not free up room in this comparison.
			double ctvDeltaInrichiesta = GestorePPEUtils.calcolaCtvDeltaPositiviDaPtfInRichiesta(richiesta51);
			if(ctvMantengoComplessivo+ctvComponenteNonMantengoDaVincoliInRichiesta+ctvDeltaInrichiesta>=importoInvestibile) {
				richiesta51.setEsitoGlobale(VALORE_KO.getValue());
				GestorePPEUtils.settaRisultatoKO(richiesta51);
				throw new RiskEngineException(LOGGER,1,
						"I titoli selezionati in acquisto sono pari all'importo investibile. Riduci il numero dei titoli in mantengo o aggiungi della liquidita' (1.1.2)");
			}
		}
	}


	/**
	 * Acts only when the strategy is null, and only for Richiesta51 or Richiesta54. Any other
	 * request type passes silently even with no strategy. The two branches differ only in the cast
	 * used to mark the request KO.
	 */
	public void checkEsistenzaStrategia(ExtraInfoRichiesta2I extraInfoRichiesta2I, Strategia strategiaEffettiva)
			throws RiskEngineException {
		if(strategiaEffettiva == null && extraInfoRichiesta2I instanceof Richiesta51) {
			((Richiesta51) extraInfoRichiesta2I).setEsitoGlobale(VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO((Richiesta51) extraInfoRichiesta2I);
			LOGGER.debug("Strategia effettiva non disponibile");
			if(Util.isCliente6()) {
				throw new RiskEngineException(
						LOGGER,
						1,
						"strategia richiesta non disponibile per le caratteristiche del cliente - (1.5)");
			}
			else if(Util.isCliente0()) {
				throw new RiskEngineException(
						LOGGER,
						1,
						"Strategia non disponibile (1.5)");
			}
			throw new RiskEngineException(
					LOGGER,
					1,
					"Controllo preliminare fallito: strategia effettiva non disponibile (1.5)");
		}
		else if(strategiaEffettiva == null && extraInfoRichiesta2I instanceof Richiesta54) {
			((Richiesta54) extraInfoRichiesta2I).setEsitoGlobale(VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO((Richiesta54) extraInfoRichiesta2I);
			LOGGER.debug("Strategia effettiva non disponibile");
			if(Util.isCliente6()) {
				throw new RiskEngineException(
						LOGGER,
						1,
						"strategia richiesta non disponibile per le caratteristiche del cliente - (1.5)");
			}
			else if(Util.isCliente0()) {
				throw new RiskEngineException(
						LOGGER,
						1,
						"Strategia non disponibile (1.5)");
			}
			throw new RiskEngineException(
					LOGGER,
					1,
					"Controllo preliminare fallito: strategia effettiva non disponibile (1.5)");
		}
	}

	/**
	 * Controllo basato sulla consistenza dei parametri mifid, eseguito con il controllo mifid
	 * fornito dalla factory del cliente.
	 * @param extraInfoRichiesta2I : richiesta da controllare
	 * @throws RiskEngineException : in caso di riscontro negativo 
	 */
	private void checkConsistenzaParametriMifid(ExtraInfoRichiesta2I extraInfoRichiesta2I) throws RiskEngineException {
		// The MiFID control comes from ClienteFactory, so its rules depend on the configured
		// client. Any non-zero overall outcome fails, with error code 10 instead of the 1 used
		// elsewhere. Client 0 gets the bare description, while others get it with a prefix.
		// Request types other than the two handled pass without a check.
		ControlloSuitabilityI controlloMifid = ClienteFactory.getInstance().getControlloMifid();
		if(extraInfoRichiesta2I instanceof Richiesta51) {
			RisultatoControlloCompleto risultatoMifid = controlloMifid.eseguiCheck((Richiesta51) extraInfoRichiesta2I);
			if(risultatoMifid.getRisultatoComplessivo().getEsito() != 0){
				((Richiesta51) extraInfoRichiesta2I).setEsitoGlobale(VALORE_KO.getValue());
				GestorePPEUtils.settaRisultatoKO((Richiesta51) extraInfoRichiesta2I);
				LOGGER.debug(risultatoMifid.getRisultatoComplessivo().getDescrizione());
				if(Util.isCliente0()) throw new RiskEngineException(LOGGER, 10, 
						risultatoMifid.getRisultatoComplessivo().getDescrizione());
				throw new RiskEngineException(LOGGER,10,"Controllo preliminare fallito :"+
						risultatoMifid.getRisultatoComplessivo().getDescrizione());
			}
		}
		else if(extraInfoRichiesta2I instanceof Richiesta54) {
			RisultatoControlloCompleto risultatoMifid = controlloMifid.eseguiCheck((Richiesta54) extraInfoRichiesta2I);
			if(risultatoMifid.getRisultatoComplessivo().getEsito() != 0){
				((Richiesta54) extraInfoRichiesta2I).setEsitoGlobale(VALORE_KO.getValue());
				GestorePPEUtils.settaRisultatoKO((Richiesta54) extraInfoRichiesta2I);
				LOGGER.debug(risultatoMifid.getRisultatoComplessivo().getDescrizione());
				if(Util.isCliente0()) throw new RiskEngineException(LOGGER, 10, 
						risultatoMifid.getRisultatoComplessivo().getDescrizione());
				throw new RiskEngineException(LOGGER,10,"Controllo preliminare fallito :"+
						risultatoMifid.getRisultatoComplessivo().getDescrizione());
			}
		}
	}

	/**
	 * Controllo sulla consistenza dei titoli in operazione rispetto al portafoglio cliente.
	 * Posto che non si possano fare short ctv(Titolo)+ctvD(Titolo)>=0
	 * @param richiesta
	 * @throws RiskEngineException
	 */
	private void checkConsistenzaOperazioniChiamata(Richiesta51 richiesta) throws RiskEngineException {
		// Client 6 checks the existing and summed portfolios together through its own variant.
		// Other clients check only the summed portfolio. In both cases the result is negated, so
		// true means at least one position failed.
		PtfIsr ptfInEssere = richiesta.getPtfInEssere();
		PtfIsr ptfInEssereSomma = richiesta.getPtfInEssereSomma();
		boolean esito;
		if(Util.isCliente6()) {
			esito = !GestorePPEUtils.isCtvInPtfInEssereSommaMaggioreUgualeZeroPerTuttiSaldi6(ptfInEssere,ptfInEssereSomma);
		}else {
			esito = !GestorePPEUtils.isCtvInPtfInEssereSommaMaggioreUgualeZeroPerTuttiSaldi(ptfInEssereSomma);
		}
		// Failure means some position would go short, meaning its value plus its delta is below
		// zero.
		if(esito) {
			richiesta.setEsitoGlobale(VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta);
			LOGGER.debug("Controllo preliminare fallito: saldo in ptf In Essere tale che ctv + ctv Delta minore di zero");
			if(Util.isCliente6()) {
				throw new RiskEngineException(LOGGER,1, 
						"presenti in chiamata posizioni con controvalore complessivo inferiore a zero - (1.4)");
			}
			else if(Util.isCliente0()) {
				throw new RiskEngineException(LOGGER,1, 
						"Esiste posizione negativa nel portafoglio (1.4))");
			}
			throw new RiskEngineException(LOGGER,1, 
					"Impossibile produrre una soluzione (1.4)");
		}

	}

	/**
	 * check se i titoli sono presenti nel catalogo per 
	 * Modulo Manuale Assistita, controllo sul portafoglio selezionato
	 * Modulo Rinnovo in Pronti, controllo su ptf in essere
	 *  
	 * @param extraInfoRichiesta2I
	 * @throws RiskEngineException
	 */
	private void checkTitoliInCatalogo(ExtraInfoRichiesta2I extraInfoRichiesta2I) throws RiskEngineException {
		//richiesta dal modulo Rinnovo in pronti
		if(extraInfoRichiesta2I instanceof Richiesta51) {					
			// Renewal requests are checked against the existing portfolio, not the summed one, so
			// securities that appear only through deltas are not looked up here.
			for (Object saldoObject : ((Richiesta51) extraInfoRichiesta2I).getPtfInEssere().getSaldi()){
				SaldoSuitability saldo = (SaldoSuitability)saldoObject;
				// Only double-coded, non-composite positions are looked up, by catalog code alone.
				// Single-coded positions are not checked in this loop.
				if(saldo.isSaldoPresenteDoppioCodice() && !saldo.isSaldoCodiceComposto()) {
					ParametriProdottoKey ppk = new ParametriProdottoKey();
					//se l'item sul saldo ha un doppio codice allora prendo dal catalogo solo le informazioni relative al codice
					//ISIN dato che il codice polizza e' arbitrario e associato ad ogni richiesta
					ppk.setCodiceIsin(saldo.getCodiceCatalogo());
					ParametriProdotto pp = GestoreProdottiPPE.getInstance().getParametriProdotto(ppk);
					if(pp == null){
						((Richiesta51) extraInfoRichiesta2I).setEsitoGlobale(VALORE_KO.getValue());
						GestorePPEUtils.settaRisultatoKO((Richiesta51) extraInfoRichiesta2I);
						LOGGER.debug("Titoli non in catalogo");
						if(Util.isCliente6()) {
							throw new RiskEngineException(LOGGER,1, 
									"presenti errori formali nella chiamata al motore di calcolo: informazioni mancanti sul titolo "+
											saldo.getCodiceCompleto()+" - (1.8)");
						}
						else if(Util.isCliente0()) {
							throw new RiskEngineException(LOGGER,1, 
									"Titoli non presenti nel catalogo tecnico (1.8)");
						}
						throw new RiskEngineException(LOGGER,1, 
								"Controllo preliminare fallito : Titoli non in catalogo (1.8)");
					}
				}
				else if(Util.isCliente0() && saldo.isSaldoPresenteDoppioCodice() && saldo.isSaldoCodiceComposto()) {
					String codiceSemplice = saldo.getCodice();
					String codicePolizza = saldo.getSecondoCodice();
					ProdottiKeyType prodottiKeyTypeCodiceSemplice = new ProdottiKeyTypeImpl();
					prodottiKeyTypeCodiceSemplice.setCodiceIsin(codiceSemplice);
					ParametriProdottoKey ppkCodiceSemplice = new ParametriProdottoKey(prodottiKeyTypeCodiceSemplice);
					ProdottiKeyType prodottiKeyTypeCodicePolizza = new ProdottiKeyTypeImpl();
					prodottiKeyTypeCodicePolizza.setCodiceIsin(codicePolizza);
					ParametriProdottoKey ppkCodicePolizza = new ParametriProdottoKey(prodottiKeyTypeCodicePolizza);
					if(!(GestoreProdottiPPE.getInstance().getParametriProdotto(ppkCodiceSemplice)!=null &&
							(GestoreProdottiPPE.getInstance().getParametriProdotto(ppkCodicePolizza)!=null))) {
						LOGGER.debug("Titoli non in catalogo");
						throw new RiskEngineException(LOGGER,1, 
								"Titoli non presenti nel catalogo tecnico (1.8)");
					}
				}
			}
		} else if(extraInfoRichiesta2I instanceof Richiesta54) {
			//richiesta dal modulo Manuale Assistita
			for (Object saldoObject : ((Richiesta54) extraInfoRichiesta2I).getPortafoglioSelezionato().getSaldi()){
				SaldoSuitability saldo = (SaldoSuitability)saldoObject;
				// For these clients every position is looked up by full code, whatever its coding,
				// through the client-specific product manager. The cast requires
				// GestoreProdottiPPEAbstract.getInstance() to return that subclass for the active
				// client.
				if(Util.isCliente9( ) || Util.isCliente10() || Util.isClienteDemo52()) {
					GestoreProdottiPPE9 gp = (GestoreProdottiPPE9) GestoreProdottiPPEAbstract.getInstance();
					ParametriProdotto pp = gp.getParametriProdotto(saldo.getCodiceCompleto());
					if(pp == null){
						throw new RiskEngineException(LOGGER,1, 
								"presenti errori formali nella chiamata al motore di calcolo: informazioni mancanti sul titolo "+saldo.getCodiceCompleto()+" - (1.8)");
					}
				}
				else if(Util.isCliente2()) {
					GestoreProdottiPPE2 gp = (GestoreProdottiPPE2) GestoreProdottiPPEAbstract.getInstance();
					ParametriProdotto pp = gp.getParametriProdotto(saldo.getCodiceCompleto());
					if(pp == null){
						throw new RiskEngineException(LOGGER,1, 
								"presenti errori formali nella chiamata al motore di calcolo: informazioni mancanti sul titolo "+saldo.getCodiceCompleto()+" - (1.8)");
					}
				}
				else if(Util.isCliente13()) {
					GestoreProdottiPPE13 gp = (GestoreProdottiPPE13) GestoreProdottiPPEAbstract.getInstance();
					ParametriProdotto pp = gp.getParametriProdotto(saldo.getCodiceCompleto());
					if(pp == null){
						throw new RiskEngineException(LOGGER,1, 
								"presenti errori formali nella chiamata al motore di calcolo: informazioni mancanti sul titolo "+saldo.getCodiceCompleto()+" - (1.8)");
					}
				}
				else if(Util.isCliente14() ) {
					GestoreProdottiPPE14 gp = (GestoreProdottiPPE14) GestoreProdottiPPEAbstract.getInstance();
					ParametriProdotto pp = gp.getParametriProdotto(saldo.getCodiceCompleto());
					if(pp == null){
						throw new RiskEngineException(LOGGER,1, 
								"presenti errori formali nella chiamata al motore di calcolo: informazioni mancanti sul titolo "+saldo.getCodiceCompleto()+" - (1.8)");
					}
				}
				else if(Util.isCliente18() ) {
					GestoreProdottiPPE18 gp = (GestoreProdottiPPE18) GestoreProdottiPPEAbstract.getInstance();
					ParametriProdotto pp = gp.getParametriProdotto(saldo.getCodiceCompleto());
					if(pp == null){
						throw new RiskEngineException(LOGGER,1, 
								"presenti errori formali nella chiamata al motore di calcolo: informazioni mancanti sul titolo "+saldo.getCodiceCompleto()+" - (1.8)");
					}
				}
				else {
					// Clients without a dedicated manager follow the same rule as renewal
					// requests: only double-coded, non-composite positions are checked, by catalog
					// code.
					if(saldo.isSaldoPresenteDoppioCodice() && !saldo.isSaldoCodiceComposto()) {
						ParametriProdottoKey ppk = new ParametriProdottoKey();
						//se l'item sul saldo ha un doppio codice allora prendo dal catalogo solo le informazioni relative al codice
						//ISIN dato che il codice polizza e' arbitrario e associato ad ogni richiesta
						ppk.setCodiceIsin(saldo.getCodiceCatalogo());
						ParametriProdotto pp = GestoreProdottiPPE.getInstance().getParametriProdotto(ppk);
						if(pp == null){
							((Richiesta54) extraInfoRichiesta2I).setEsitoGlobale(VALORE_KO.getValue());
							GestorePPEUtils.settaRisultatoKO((Richiesta54) extraInfoRichiesta2I);
							LOGGER.debug("Titoli non in catalogo");
							if(Util.isCliente6()) {
								throw new RiskEngineException(LOGGER,1, 
										"presenti errori formali nella chiamata al motore di calcolo: informazioni mancanti sul titolo "+saldo.getCodiceCompleto()+" - (1.8)");
							}
							else if(Util.isCliente0()) {
								throw new RiskEngineException(LOGGER,1, 
										"Titoli non presenti nel catalogo tecnico (1.8)");
							}
							throw new RiskEngineException(LOGGER,1, 
									"Controllo preliminare fallito : Titoli non in catalogo (1.8)");
						}
					}
				}
			}
		}
	}

	/**
	 * Verifica che il modello servizio indicato nei parametri mifid esista per la banca rete della richiesta.
	 * @param extraInfoRichiesta2I
	 * @throws RiskEngineException 
	 */
	private void checkEsistenzaModelloServizio(ExtraInfoRichiesta2I extraInfoRichiesta2I) throws RiskEngineException {
		// The argument is cast to RichiestaSuitability before any type test, so every caller must
		// pass a request of that type. The service code comes from the MiFID parameters.
		String codiceModello = ((RichiestaSuitability)extraInfoRichiesta2I).getParametriMifid().getServizio();
		if (extraInfoRichiesta2I instanceof Richiesta51) {
			// The service model is looked up among the suitability parameters of the request's
			// network bank. A null result means that bank does not define the model.
			if(GestoreSuitability.getInstance().getParametri(((Richiesta51) extraInfoRichiesta2I).getParametriPicking().getBancaRete()).getModelloServizio(codiceModello) == null) {
				((Richiesta51) extraInfoRichiesta2I).setEsitoGlobale(VALORE_KO.getValue());
				GestorePPEUtils.settaRisultatoKO((Richiesta51) extraInfoRichiesta2I);
				LOGGER.debug("Il modello servizio inserito non e' valido");
				if(Util.isCliente6()) {
					throw new RiskEngineException(LOGGER,1, 
							"presenti errori formali nella chiamata al motore di calcolo - (1.15)");
				}
				else if(Util.isCliente0()) {
					throw new RiskEngineException(LOGGER,1, 
							"Il modello servizio inserito non e' valido. Ricontrattualizzare il cliente (1.15)");
				}
				throw new RiskEngineException(LOGGER,1, 
						"Controllo preliminare fallito : Il modello servizio inserito non e' valido (1.15)");
			}
		}else if (extraInfoRichiesta2I instanceof Richiesta54) {
			if(GestoreSuitability.getInstance().getParametri(((Richiesta54) extraInfoRichiesta2I).getParametriPicking().getBancaRete()).getModelloServizio(codiceModello) == null) {
				((Richiesta54) extraInfoRichiesta2I).setEsitoGlobale(VALORE_KO.getValue());
				GestorePPEUtils.settaRisultatoKO((Richiesta54) extraInfoRichiesta2I);
				LOGGER.debug("Il modello servizio inserito non e' valido");
				if(Util.isCliente6()) {
					throw new RiskEngineException(LOGGER,1, 
							"presenti errori formali nella chiamata al motore di calcolo - (1.15)");
				}
				else if(Util.isCliente0()) {
					throw new RiskEngineException(LOGGER,1, 
							"Il modello servizio inserito non e' valido. Ricontrattualizzare il cliente (1.15)");
				}
				throw new RiskEngineException(LOGGER,1, 
						"Controllo preliminare fallito : Il modello servizio inserito non e' valido (1.15)");
			}
		}
	}

}
