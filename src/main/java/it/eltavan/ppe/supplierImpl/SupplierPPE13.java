package it.eltavan.ppe.supplierImpl;

import it.eltavan.paaengine.logic.GestoreAderenza;
import it.eltavan.paaengine.model.impl.AssetAllocation;
import it.eltavan.paaengine.model.impl.AssetAllocationItem;
import it.eltavan.paaengine.pickingEngine.model.PickingException;
import it.eltavan.ppe.algoritmi.AlgoritmoPPEI;
import it.eltavan.ppe.algoritmi.AlgoritmoPickingPropostaManualeFactory;
import it.eltavan.ppe.algoritmi.AlgoritmoPosizioniCritiche13;
import it.eltavan.ppe.algoritmi.impl.AlgoritmoPickingAbstract;
import it.eltavan.ppe.algoritmi.impl.AlgoritmoPickingFactory;
import it.eltavan.ppe.gestori.GestoreCodiciTitolo13;
import it.eltavan.ppe.gestori.GestoreErrori13;
import it.eltavan.ppe.gestori.GestorePortafogliModelloAssetClass13;
import it.eltavan.ppe.gestori.GestoreTitoli13;
import it.eltavan.ppe.gestori.model.GestoreCodiciTitoloAbstract;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestoreParametriPPEAbstract;
import it.eltavan.ppe.gestori.model.GestorePortafogliModelloAssetClassAbstract;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;
import it.eltavan.ppe.gestori.model.GestoreProdottiSostitutiviAbstract;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;
import it.eltavan.ppe.gestori.model.GestoreVincoliAbstract;
import it.eltavan.utility.NullLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.ListIterator;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.dataObject.RequestObject;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.isr.supplier.GestoreIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.BancaRete;
import eltavan.riskEngine.ppe.model.CheckRichiesta;
import eltavan.riskEngine.ppe.model.ExtraInfoRichiesta2I;
import eltavan.riskEngine.ppe.model.FamigliaStrategie;
import eltavan.riskEngine.ppe.model.ModelloServizio;
import eltavan.riskEngine.ppe.model.PortafoglioTarget;
import eltavan.riskEngine.ppe.model.Richiesta41;
import eltavan.riskEngine.ppe.model.Richiesta42;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Richiesta53;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.Richiesta55;
import eltavan.riskEngine.ppe.model.Richiesta60;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.model.StrategiaRichiesta60;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE13;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPEAbstract;
import eltavan.riskEngine.ppe.supplier.GestorePPE;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.suitabilityEngine.model.InfoAggiuntivaSE;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.SupplierSuitability;
import eltavan.utility.RiskEngineException;

/**
 * Routes each request to its handler by request code. Handlers read their input from the request
 * in the message and write their results back to it.
 */
public class SupplierPPE13 extends SupplierSuitability {

	private static final Logger LOGGER = Logger.getLogger(SupplierPPE13.class);

	@Override
	public void processRequest(Messaggio messaggio) throws RiskEngineException {
		try {
			RequestObject ro = messaggio.getRichiesta();
			// Codes 31 to 60 listed here are handled by this class; any other code goes to
			// SupplierSuitability.
			if (ro.getCod().equals("31")) {
				processaRichiesta31(messaggio);
			} else if (ro.getCod().equals("41")) {
				processaRichiesta41(messaggio);
			} else if (ro.getCod().equals("42")) {
				processaRichiesta42(messaggio);
			} else if (ro.getCod().equals("51")) {
				processaRichiesta51(messaggio);
			} else if (ro.getCod().equals("53")) {
				processaRichiesta53(messaggio);
			} else if (ro.getCod().equals("54")) {
				processaRichiesta54(messaggio);
			} else if (ro.getCod().equals("55")) {
				processaRichiesta55(messaggio);
			} else if (ro.getCod().equals("60")) {
				processaRichiesta60(messaggio);
			}
			
			else {
				super.processRequest(messaggio);
			}

		} catch (PickingException pe) {
			// A PickingException stops the request without reaching the caller. The caller gets a
			// normal return and only what the handler had already set on the request.
			NullLogger.getLogger("").debug(null, pe);
		} catch (RiskEngineException ree) {
			// Rethrown unchanged; unchecked exceptions also propagate.
			throw ree;
		}
	}

	/**
	 * Richiesta 53 <br>
	 * Carica l'eventuale catalogo preferenziale e determina i prodotti
	 * sostitutivi.
	 * 
	 * @param messaggio
	 * @throws RiskEngineException
	 */
	private void processaRichiesta53(Messaggio messaggio)
			throws RiskEngineException {

		// I possibili rimpiazzi vengono raccolti all'interno del messaggio
		// Richiesta53

		Richiesta53 richiesta53 = (Richiesta53) messaggio.getRichiesta();

		// The catalogue is loaded into both the PPE product manager and the suitability manager
		// before the algorithm runs. A null or empty catalogue skips both loads.
		if (richiesta53.getCatalogoPreferenziale() != null
				&& !richiesta53.getCatalogoPreferenziale().isEmpty()) {
			//carico il catalogo preferenziale prima del picking
			GestoreProdottiPPEAbstract.getInstance().loadCatalogoPreferenziale(
					richiesta53.getCatalogoPreferenziale());
			GestoreSuitability.getInstance().loadCatalogoPreferenziale(
					richiesta53.getCatalogoPreferenziale());
		}

		// Richiamo l'algoritmo per determinare le opzioni di sostituzione
		// ammissibili

		GestoreProdottiSostitutiviAbstract
				.getInstance().determinaProdottiSostitutivi(
						messaggio);

	}

	/**
	 * Richiesta 55 <br>
	 * Carica l'eventuale catalogo preferenziale ed esegue l'algoritmo delle
	 * posizioni critiche.
	 * 
	 * @param messaggio
	 * @throws RiskEngineException
	 */
	private void processaRichiesta55(Messaggio messaggio)
			throws RiskEngineException {

		Richiesta55 richiesta55 = (Richiesta55) messaggio.getRichiesta();

		// Both managers get the same catalogue before the critical-positions algorithm; null or
		// empty skips both loads.
		if (richiesta55.getCatalogoPreferenziale() != null
				&& !richiesta55.getCatalogoPreferenziale().isEmpty()) {
			//carico il catalogo preferenziale prima del picking
			GestoreProdottiPPEAbstract.getInstance().loadCatalogoPreferenziale(
					richiesta55.getCatalogoPreferenziale());
			GestoreSuitability.getInstance().loadCatalogoPreferenziale(
					richiesta55.getCatalogoPreferenziale());
		}

		// Richiamo l'algoritmo per determinare le posizioni critiche

		AlgoritmoPPEI algoritmoPosizioniCritiche = new AlgoritmoPosizioniCritiche13();

		// The algorithm receives only the message, so its results are read from the request inside
		// it.
		algoritmoPosizioniCritiche.execute(messaggio);

	}

	/**
	 * Richiesta 54 <br>
	 * Carica l'eventuale catalogo preferenziale, determina la strategia
	 * effettiva ed esegue l'algoritmo di proposta manuale.
	 * 
	 * @param messaggio
	 * @throws RiskEngineException
	 */
	protected void processaRichiesta54(Messaggio messaggio)
			throws RiskEngineException {
		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();

		// Both managers get the same catalogue before picking; null or empty skips both loads.
		if (richiesta54.getCatalogoPreferenziale() != null
				&& !richiesta54.getCatalogoPreferenziale().isEmpty()) {
			//carico il catalogo preferenziale prima del picking
			GestoreProdottiPPEAbstract.getInstance().loadCatalogoPreferenziale(
					richiesta54.getCatalogoPreferenziale());
			GestoreSuitability.getInstance().loadCatalogoPreferenziale(
					richiesta54.getCatalogoPreferenziale());
		}

		
		// Carico i parametri di default per la strategia interessata dalla PPE
		GestorePPE gp = GestorePPE.getInstance();
		String bancaRete = richiesta54.getParametriPicking().getBancaRete();
		if (gp.getParametriPPE(bancaRete) == null) {
			GestoreErroriAbstract.getInstance().generaEccezione("X11", bancaRete);
		}
		// The effective strategy depends on the bank network. Unlike request 51, there is no blank
		// check on it here.
		Strategia strategiaEffettiva = gp.getParametriPPE(bancaRete).getStrategiaEffettiva(
				richiesta54);

		// Esegue controlli preliminari
		CheckRichiesta checkRichiesta = new CheckRichiesta();
		// Preliminary checks run on the effective strategy before its constraints are loaded and
		// before it is stored on the request.
		checkRichiesta.eseguiControlliPreliminariManualeAssistita(
				richiesta54, strategiaEffettiva);

		gp.caricaItemsVincoliDaStrategia(strategiaEffettiva, richiesta54.getParametriPicking().getBancaRete());
		
		// Stored on the request before execute, since the algorithm receives only the message.
		richiesta54.setStrategiaEffettiva(strategiaEffettiva);
	
		
		// The manual-proposal algorithm is chosen by the effective strategy.
		AlgoritmoPPEI algoritmoPicking = AlgoritmoPickingPropostaManualeFactory
				.getInstance().getAlgoritmoPropostaManuale(
						strategiaEffettiva);

		algoritmoPicking.execute(messaggio);

	}

	/**
	 * Richiesta 51 <br>
	 * <br>
	 * [21] impostare a "KO" il campo esitoGlobale dell'oggetto richiesta51;
	 * 
	 * [22] settare il campo importoInvestibileOriginale dell'oggetto
	 * richiesta51 con il valore dell'attributo importoInvestibile
	 * dell'oggetto richiesta51.parametriPicking;
	 * 
	 * [24] estrarre il codice della banca - rete contenuto nell'oggetto
	 * richiesta51.parametriPicking;
	 * 
	 * [25] se il codice della banca - rete = null or vuoto
	 * 
	 * [26] allora segnalare l'assenza del codice della banca rete
	 * 
	 * fine se
	 * 
	 * [23] estrarre la strategia effettiva per la banca - rete;
	 * 
	 * [47] se strategia effettiva = null
	 * 
	 * [48] allora generare un'eccezione segnalando la mancanza di una
	 * strategia compatibile
	 * 
	 * fine se
	 * 
	 * [49] assegnare la strategia effettiva estratta all'oggetto richiesta51
	 * .strategiaEffettiva;
	 * 
	 * [50] costruire oggetto algoritmoPicking attraverso un factory;
	 * 
	 * [51] eseguire il picking per la richiesta.
	 * 
	 * @param messaggio
	 * @throws RiskEngineException
	 */
	protected void processaRichiesta51(Messaggio messaggio)
			throws RiskEngineException {

		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();

		// Both managers get the same catalogue before picking; null or empty skips both loads.
		if (richiesta51.getCatalogoPreferenziale() != null
				&& !richiesta51.getCatalogoPreferenziale().isEmpty()) {
			//carico il catalogo preferenziale prima del picking
			GestoreProdottiPPEAbstract.getInstance().loadCatalogoPreferenziale(
					richiesta51.getCatalogoPreferenziale());
			GestoreSuitability.getInstance().loadCatalogoPreferenziale(
					richiesta51.getCatalogoPreferenziale());
		}

		// Preset to KO so that if any later step throws, the request still reports KO.
		richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());

		// Saved before picking so the amount as received stays available on the request.
		richiesta51.setImportoInvestibileOriginale(richiesta51
				.getParametriPicking().getImportoInvestibile());

		String bancaRete = richiesta51.getParametriPicking().getBancaRete();

		// Only null or an exact empty string is rejected here; a whitespace-only code passes on to
		// the strategy lookup.
		if ((bancaRete == null) || "".equalsIgnoreCase(bancaRete)) {
			GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.BANCARETE_ASSENTE);
		}
		if (GestoreParametriPPEAbstract.getInstance().getParametriPPE(bancaRete) == null) {
			GestoreErroriAbstract.getInstance().generaEccezione("X11", bancaRete);
		}


		Strategia strategiaEffettiva = GestoreParametriPPEAbstract.getInstance()
				.getParametriPPE(bancaRete).getStrategiaEffettiva(
						(ExtraInfoRichiesta2I) richiesta51);

		if (strategiaEffettiva == null) {
			LOGGER
					.debug("Non esiste una strategia definita per il modello di servizio");
			GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.STRATEGIA_NON_TROVATA);
		}
		
		GestoreVincoliAbstract.getInstance().livs(strategiaEffettiva, richiesta51.getParametriPicking().getBancaRete());
		
		// Stored on the request before execute, since the algorithm receives only the message.
		richiesta51.setStrategiaEffettiva(strategiaEffettiva);

		// Costruisco l'algoritmo di picking ed eseguo il picking

		AlgoritmoPickingAbstract algoritmoPicking = AlgoritmoPickingFactory
				.getInstance().getAlgoritmoPickingImpl();

		algoritmoPicking.execute(messaggio);

	}

	/**
	 * Carica il portafoglio target per asset class e lo aggiunge alla
	 * richiesta.
	 * 
	 * @param messaggio
	 * @throws RiskEngineException
	 */
	protected void processaRichiesta41(Messaggio messaggio)
			throws RiskEngineException {
		// These casts require the singletons to be the "13" implementations; any other configured
		// implementation fails with ClassCastException.
		GestorePortafogliModelloAssetClass13 gestorePortafogliModelloAssetClass13 = (GestorePortafogliModelloAssetClass13) GestorePortafogliModelloAssetClassAbstract
				.getInstance();
		GestoreErrori13 gestoreErrori13 = (GestoreErrori13) GestoreErroriAbstract
				.getInstance();
		Richiesta41 richiesta41 = (Richiesta41) messaggio.getRichiesta();
		// Without MiFID parameters the request stops with X03. The return keeps the reads below
		// off a null.
		if (richiesta41.getParametriMifid() == null) {
			gestoreErrori13.generaEccezione("X03");
			return;
		}
		// Estrazione dei parametri
		String codicePtfModello = richiesta41.getCodicePtfModello();
		String rischio = richiesta41.getParametriMifid().getRischio();
		String servizio = richiesta41.getParametriMifid().getServizio();

		if (SupplierPPE9.isStringBlank(codicePtfModello)) {
			gestoreErrori13.generaEccezione("X13");
			return;
		}
		// The check order decides which error is reported when several fields are blank: portfolio
		// code, then risk, then service.
		if (isStringBlank(rischio)) {
			gestoreErrori13.generaEccezione("X04");
			return;
		}
		if (isStringBlank(servizio)) {
			gestoreErrori13.generaEccezione("X05");
			return;
		}
		// Portafoglio restituito dalla strategia
		PortafoglioTarget portafoglioAC = gestorePortafogliModelloAssetClass13
				.caricaPortafoglioTarget(codicePtfModello, rischio, servizio);
		if (portafoglioAC == null) {
			gestoreErrori13.generaEccezione("X06", codicePtfModello, servizio,
					rischio);
		} else {
			// Appended, so entries already in the list are kept.
			richiesta41.getListaPtfTargetAC().add(portafoglioAC);
		}
	}

	/**
	 * True for null, "" and whitespace-only strings such as "  ".
	 */
	public static boolean isStringBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	/**
	 * Richiesta 42 <br>
	 * <br>
	 * Confronta il portafoglio 1 con il portafoglio 2. Se il portafoglio 2
	 * non è presente viene costruito a partire dal portafoglio modello
	 * individuato da codicePtf, rischio e servizio dei parametri MiFID.
	 * 
	 * Calcola l'aderenza, l'indice di allineamento, le asset allocation dei
	 * due portafogli e le misure di rischio e le statistiche di entrambi.
	 * 
	 * @param messaggio
	 * @throws RiskEngineException
	 */

	private void processaRichiesta42(Messaggio messaggio)
			throws RiskEngineException {
		// Accesso ai gestori caricati...
		GestoreErrori13 gestoreErrori13 = (GestoreErrori13) GestoreErroriAbstract
				.getInstance();
		// Same requirement as above: the configured singletons must be the "13" implementations.
		GestoreAssetAllocationPPE13 gestoreAssetAllocationPPE13 = (GestoreAssetAllocationPPE13) GestoreAssetAllocationPPEAbstract
				.getInstance();
		GestorePortafogliModelloAssetClass13 gestorePortafogliModelloAssetClass = (GestorePortafogliModelloAssetClass13) GestorePortafogliModelloAssetClassAbstract
				.getInstance();

		// Estrazione della richiesta...
		Richiesta42 richiesta42 = (Richiesta42) messaggio.getRichiesta();
		
		if (richiesta42.getParametriMifid() == null) {
			gestoreErrori13.generaEccezione("X03");
			return;
		}
		
		// Loaded into both managers before suitability is computed; null or empty skips both
		// loads.
		if (richiesta42.getCatalogoPreferenziale() != null
				&& !richiesta42.getCatalogoPreferenziale().isEmpty()) {
			//carico il catalogo preferenziale prima del calcolo della suitability
			GestoreProdottiPPEAbstract.getInstance().loadCatalogoPreferenziale(
					richiesta42.getCatalogoPreferenziale());
			GestoreSuitability.getInstance().loadCatalogoPreferenziale(
					richiesta42.getCatalogoPreferenziale());
		}

		// Controvalore dei saldi del portafoglio 1 esclusa la liquidità
		double ctv1NoLiq = 0.0;
		// Portfolio 1 is mapped without its liquidity. For example, balances of 100 in liquidity
		// plus 300 and 600 in other securities give ctv1NoLiq = 900, and only the 300 and 600 are
		// mapped against it. tutteLiq stays true when every balance is liquidity or the portfolio
		// has no balances.
		PtfIsr portafoglio1 = richiesta42.getPortafoglio1();
		boolean tutteLiq = true;
		PtfIsr portafoglio1NoLiq = new PtfIsr();
		for (Object saldoObject : richiesta42.getPortafoglio1().getSaldi()) {
			SaldoSuitability saldo =  (SaldoSuitability) saldoObject;
			if (!((GestoreTitoli13) GestoreTitoliAbstract
					.getInstance()).isLiquidita(saldo.getCodiceCompleto())) {
				tutteLiq = false;
				ctv1NoLiq+= saldo.getCtv();
				portafoglio1NoLiq.add(saldo);
			}
		}
		// ctv2 is only summed for a supplied portfolio 2, and unlike portfolio 1 its liquidity is
		// included in the total.
		double ctv2 = 0.0;
		List<AssetAllocationItem> aai1 = gestoreAssetAllocationPPE13
				.calcolaMappaturaPAA(portafoglio1NoLiq, ctv1NoLiq);
		AssetAllocation assetAllocation1 = new AssetAllocation();
		assetAllocation1.getAssetAllocationItem().addAll(aai1);

		AssetAllocation assetAllocation2 = new AssetAllocation();

		PtfIsr portafoglio2;
		// Se il portafoglio 2 è presente con dei saldi viene usato direttamente,
		// altrimenti viene costruito a partire dal portafoglio modello.
		if (richiesta42.getPortafoglio2() != null && richiesta42.getPortafoglio2().getSaldi() != null
				&& !richiesta42.getPortafoglio2().getSaldi().isEmpty()) {
			portafoglio2 = richiesta42.getPortafoglio2();
			for (Object saldoObject : richiesta42.getPortafoglio2().getSaldi()) {
				SaldoSuitability saldo = (SaldoSuitability) saldoObject;
				ctv2 += saldo.getCtv();
			}
			List<AssetAllocationItem> aai2 = gestoreAssetAllocationPPE13
					.calcolaMappaturaPAA(richiesta42.getPortafoglio2(), ctv2);
			assetAllocation2.getAssetAllocationItem().addAll(aai2);
			eltavan.riskEngine.ppe.model.AssetAllocation aa = new eltavan.riskEngine.ppe.model.AssetAllocation();
			for (AssetAllocationItem assetAllocationItem : aai2) {
				eltavan.riskEngine.ppe.model.AssetAllocationItem aai = new eltavan.riskEngine.ppe.model.AssetAllocationItem(
						assetAllocationItem.getCodice(),
						assetAllocationItem.getDescrizione(),
						assetAllocationItem.getDescrizioneBreve(),
						assetAllocationItem.getPeso());
				aa.getAssetAllocationItems().add(aai);
			}
			PortafoglioTarget ptfTarget = new PortafoglioTarget();
			ptfTarget.setAssetAllocationItems(aa.getAssetAllocationItems());
		} else {
			// Estraggo i parametri rischio, servizio e portafoglio; se non
			// trovo il dato lo lascio a null così sollevo l'eccezione.
			String codicePtfModello = null;
			// The model portfolio code comes from the MiFID parameter list under the key
			// "codicePtf". If the key repeats, the last value wins; if it is absent, the code
			// stays null and X13 is raised.
			List<InfoAggiuntivaSE> infos = richiesta42.getParametriMifid()
					.getParam();
			if (infos != null) {
				for (InfoAggiuntivaSE info : infos) {
					if ("codicePtf".equals(info.getKey())) {
						codicePtfModello = info.getValue();
					}
				}
			}
			String rischio = richiesta42.getParametriMifid().getRischio();
			String servizio = richiesta42.getParametriMifid().getServizio();
			// The check order decides which error is reported when several fields are blank:
			// portfolio code first, then risk, then service.
			if (isStringBlank(codicePtfModello)) {
				gestoreErrori13.generaEccezione("X13");
				return;
			}
			if (isStringBlank(rischio)) {
				gestoreErrori13.generaEccezione("X04");
				return;
			}
			if (isStringBlank(servizio)) {
				gestoreErrori13.generaEccezione("X05");
				return;
			}
	
			PortafoglioTarget ptfTarget = gestorePortafogliModelloAssetClass
					.caricaPortafoglioTarget(codicePtfModello, rischio, servizio);
			if (ptfTarget == null) {
				gestoreErrori13.generaEccezione("X06", codicePtfModello,
						servizio, rischio);
				return;
			} else {
				// Costruisco a partire dai dati della strategia il portafoglio 2.
				portafoglio2 = new PtfIsr();
				List<AssetAllocationItem> aai2 = null;
				List<eltavan.riskEngine.ppe.model.AssetAllocationItem> assetAllocationItems = ptfTarget
						.getAssetAllocationItems();
				for (eltavan.riskEngine.ppe.model.AssetAllocationItem aai : assetAllocationItems) {
					SaldoSuitability saldo = new SaldoSuitability();
					// Each asset-class weight becomes the ctv of a synthetic balance on the
					// matching full asset-class code. The mapping below then uses 1.0 as the
					// total, which equals the sum of the balances only when the weights add up to
					// 1 (for example 0.6 + 0.4).
					saldo.setCodice(((GestoreCodiciTitolo13) GestoreCodiciTitoloAbstract
							.getInstance()).createCodiceCompletoAC(aai.getCodice()));
					saldo.setCtv(aai.getPeso());
					saldo.trovaTitolo();
					portafoglio2.add(saldo);
				}
				// Portafoglio costruito a ctv 1.
				aai2 = gestoreAssetAllocationPPE13.calcolaMappaturaPAA(
						portafoglio2, 1.0);
				assetAllocation2.getAssetAllocationItem().addAll(aai2);
				// The built portfolio replaces the missing one on the request, so the risk
				// measures and processaPtf below work on it.
				richiesta42.setPortafoglio2(portafoglio2);
			}
		}
		double aderenzaConSens = 0.0;
		double aderenzaSenzaSens = 0.0;
		try {
			
			//determino il portafoglio da utilizzare per il calcolo del limite sull'aderenza
			int ptfModelloPerLimiteAderenza = gestoreAssetAllocationPPE13.determinaPtfModelloPerLimiteAderenza(portafoglio1, portafoglio2);
			aderenzaSenzaSens= gestoreAssetAllocationPPE13
					.getAderenza42(richiesta42,  assetAllocation1,  assetAllocation2, ptfModelloPerLimiteAderenza);
			
			richiesta42.setTev(richiesta42.getTevMatriceVarCov());
			richiesta42.setAderenza(aderenzaSenzaSens);
		} catch (RiskEngineException e) {
			// A failure in the adherence calculation is swallowed. The request's adherence and TEV
			// are then left untouched, and the rest of the request still runs.
			NullLogger.getLogger("").debug(null , e);
		}

		// Calcolo dell'indice di allineamento...
		double ia = 0.0;
		// When portfolio 1 has only liquidity or no balances, the alignment index is not computed
		// and stays 0.0.
		if (!tutteLiq) {
			ia = GestoreAderenza.getInstance().getIndiceAllineamento(
					assetAllocation1, assetAllocation2);
		}
		richiesta42.setIndiceAllineamento(ia);
				
		// Aggiunta degli AssetAllocationItems derivati dalla Asset Allocation.
		eltavan.riskEngine.ppe.model.AssetAllocation assetAllocationSuitability1 = new eltavan.riskEngine.ppe.model.AssetAllocation();
		assetAllocationSuitability1.setCodice(assetAllocation1.getCodice());
		List<Object> objectItemList1 = assetAllocation1
				.getAssetAllocationItemList();
		ListIterator<Object> listIterator1 = objectItemList1.listIterator();
		List<eltavan.riskEngine.ppe.model.AssetAllocationItem> assetAllocationItemList = new ArrayList<eltavan.riskEngine.ppe.model.AssetAllocationItem>();
		// Only elements whose class is AssetAllocationItem or one of its supertypes pass the
		// check. Each one is copied into the risk-engine item type with code, descriptions and
		// weight.
		while (listIterator1.hasNext()) {
			Object objectItem = listIterator1.next();
			Class<? extends Object> clazz = objectItem.getClass();
			objectItem = clazz.cast(objectItem);
			AssetAllocationItem assetAllocationItemPAA = new AssetAllocationItem();
			if (clazz.isInstance(assetAllocationItemPAA)) {
				assetAllocationItemPAA = (AssetAllocationItem) objectItem;
				String codice = assetAllocationItemPAA.getCodice();
				String descrizione = assetAllocationItemPAA.getDescrizione();
				String descrizioneBreve = assetAllocationItemPAA.getDescrizioneBreve();
				Double peso = assetAllocationItemPAA.getPeso();
				eltavan.riskEngine.ppe.model.AssetAllocationItem assetAllocationItemRE = new eltavan.riskEngine.ppe.model.AssetAllocationItem(
						codice, descrizione, descrizioneBreve, peso);
				assetAllocationItemList.add(assetAllocationItemRE);
			}
		}
		assetAllocationSuitability1
				.setAssetAllocationItems(assetAllocationItemList);
		richiesta42.setAssetAllocation1(assetAllocationSuitability1);
		
		eltavan.riskEngine.ppe.model.AssetAllocation assetAllocationSuitability2 = new eltavan.riskEngine.ppe.model.AssetAllocation();
		assetAllocationSuitability2.setCodice(assetAllocation2.getCodice());
		List<Object> objectItemList2 = assetAllocation2
				.getAssetAllocationItemList();
		ListIterator<Object> listIterator2 = objectItemList2.listIterator();
		assetAllocationItemList = new ArrayList<eltavan.riskEngine.ppe.model.AssetAllocationItem>();
		while (listIterator2.hasNext()) {
			Object objectItem = listIterator2.next();
			Class<? extends Object> clazz = objectItem.getClass();
			objectItem = clazz.cast(objectItem);
			AssetAllocationItem assetAllocationItemPAA = new AssetAllocationItem();
			if (clazz.isInstance(assetAllocationItemPAA)) {
				assetAllocationItemPAA = (AssetAllocationItem) objectItem;
				String codice = assetAllocationItemPAA.getCodice();
				String descrizione = assetAllocationItemPAA.getDescrizione();
				String descrizioneBreve = assetAllocationItemPAA.getDescrizioneBreve();
				Double peso = assetAllocationItemPAA.getPeso();
				eltavan.riskEngine.ppe.model.AssetAllocationItem assetAllocationItemRE = new eltavan.riskEngine.ppe.model.AssetAllocationItem(
						codice, descrizione, descrizioneBreve, peso);
				assetAllocationItemList.add(assetAllocationItemRE);
			}
		}
		assetAllocationSuitability2
				.setAssetAllocationItems(assetAllocationItemList);

		richiesta42.setAssetAllocation2(assetAllocationSuitability2);
		
		// Order matters: the marginal contributions return the total that the percentage step
		// divides by, and statistics come last.
		richiesta42.getPortafoglio1().calcolaMisureRischio(
				richiesta42.getParametriCalcolo());
		double totMCVar = richiesta42.getPortafoglio1()
				.calcolaTuttiMarginal(richiesta42.getParametriCalcolo(),
						richiesta42.getPortafoglio1());
		richiesta42.getPortafoglio1().calcolaTuttiMarginalPerc(totMCVar, richiesta42.getPortafoglio1());
		richiesta42.getPortafoglio1().calcolaStatistiche();
		
		// This is either the supplied portfolio 2 or the one built from the model portfolio.
		richiesta42.getPortafoglio2().calcolaMisureRischio(
				richiesta42.getParametriCalcolo());
		double totMCVar2 = richiesta42.getPortafoglio2()
				.calcolaTuttiMarginal(richiesta42.getParametriCalcolo(),
						richiesta42.getPortafoglio2());
		richiesta42.getPortafoglio2().calcolaTuttiMarginalPerc(totMCVar2, richiesta42.getPortafoglio2());
		richiesta42.getPortafoglio2().calcolaStatistiche();
		// The grouping type is resolved before both portfolios are processed with it.
		richiesta42.setTipologiaRaggruppamento(
				GestoreIsr.getInstance().getTipologiaRaggruppamento(richiesta42.getTipologiaRaggruppamento())
				);
		processaPtf(richiesta42.getPortafoglio1(), richiesta42.getParametriCalcolo(),
				richiesta42.getTipologiaRaggruppamento()
				);
		processaPtf(richiesta42.getPortafoglio2(), richiesta42.getParametriCalcolo(),
				richiesta42.getTipologiaRaggruppamento()
				);
	}

	/**
	 * Richiesta 60 <br>
	 * <br>
	 * Restituisce le famiglie di strategie disponibili per la banca rete e il
	 * modello di servizio indicati nell'oggetto di tipo Richiesta60:
	 * <UL>
	 * <LI>bancaRete</LI>
	 * <LI>servizio</LI>
	 * </UL>
	 * possibili errori sono:
	 * <UL>
	 * <LI>X05</LI>
	 * <LI>X08</LI>
	 * <LI>X09</LI>
	 * <LI>X10</LI>
	 * <LI>X11</LI>
	 * </UL>
	 * 
	 * @param messaggio
	 * @throws RiskEngineException
	 */
	private void processaRichiesta60(Messaggio messaggio)
			throws RiskEngineException {
		// Accesso ai gestori caricati...
		GestoreErrori13 gestoreErrori = (GestoreErrori13) GestoreErroriAbstract
				.getInstance();
		// Estrazione richiesta...
		Richiesta60 richiesta = (Richiesta60) messaggio.getRichiesta();
		String bancaRete = richiesta.getBancaRete();
		// Controllo blank banca rete: la richiesta viene impostata a "KO"
		if (bancaRete == null || bancaRete.trim().length() == 0) { 
			GestorePPEUtils.settaRisultatoKO (richiesta);
			gestoreErrori.generaEccezione("X09");
			return;
		}
	
		
		// Controllo modello servizio (numerico, non blank, ammissibile)...
		String servizio = richiesta.getServizio();
		if (servizio == null || servizio.trim().length() == 0) {
			GestorePPEUtils.settaRisultatoKO (richiesta);
			gestoreErrori.generaEccezione("X05");     
			return;
		} else {
			// The service must parse as an int and be admissible. "abc" gives X08, while blank
			// input was already caught as X05. Integer.parseInt rejects surrounding spaces, so "
			// 3" also gives X08.
			int modelloServizioInt = 0;
			try {
				modelloServizioInt = Integer.parseInt(servizio);
			} catch (NumberFormatException e) {
				GestorePPEUtils.settaRisultatoKO (richiesta);
				gestoreErrori.generaEccezione("X08", servizio);              		
				return;
			}
			if (!GestorePPEUtils.isModelloServizioAmmissibile(modelloServizioInt)) {
				GestorePPEUtils.settaRisultatoKO (richiesta);
				gestoreErrori.generaEccezione("X08", servizio);              		
				return; 
			}
		}
		// Modelli di servizio (in realtà strategie)...
		List<StrategiaRichiesta60> listaStrategieRichiesta60 = new ArrayList<StrategiaRichiesta60>();

		//PPE Gestore
		GestorePPE gp = GestorePPE.getInstance();
		Collection<ModelloServizio> modelliServizio = gp.getParametriPPE(bancaRete) == null ? null : gp.getParametriPPE(bancaRete)
				.getModelliServizio();
		// Checked before bank admissibility, so a bank with no service models always reports X10,
		// never X11.
		if (modelliServizio == null || modelliServizio.isEmpty()) {
			GestorePPEUtils.settaRisultatoKO(richiesta) ;
			gestoreErrori.generaEccezione("X10", bancaRete);      		
			return;
		}
		
		// Controllo se esiste un modello di servizio compatibile con la banca rete
			
		if (!gp.isBancaReteAmmissibile(richiesta)) {
			GestorePPEUtils.settaRisultatoKO(richiesta) ;
			gestoreErrori.generaEccezione("X11", bancaRete);     		
			return;
		}
		// Only the service model whose code equals the requested service contributes families;
		// blank codes are skipped.
		String codiceModelloServizio = null;
		for (ModelloServizio modelloServizio : modelliServizio) {
			codiceModelloServizio = modelloServizio.getCodice();
			// Matching is on the raw service string, not the parsed number. "03" passes the
			// numeric check as 3 but does not match a model coded "3".
			if (codiceModelloServizio == null
					|| codiceModelloServizio.trim().length() == 0
					|| !codiceModelloServizio.equals(servizio)) {
				continue;
			}
			Collection<FamigliaStrategie> famiglieStrategie = modelloServizio
					.getFamiglieStrategie();
			if (famiglieStrategie == null || famiglieStrategie.isEmpty()) {
				continue; 
			}
			for (FamigliaStrategie famigliaStrategie : famiglieStrategie) {
				//escludo le famiglie configurate con la priorità futura per esclusione
				if(famigliaStrategie.getPriorita() == PPEVariablesI.PRIORITA_FUTURA_PER_ESCLUSIONE_FAMIGLIA.intValue()){
					continue;
				}
	
				List<BancaRete>listaBancheReti = famigliaStrategie.getListaBancheReti();
				
				if(listaBancheReti == null || listaBancheReti.isEmpty()){
					//Nessuna banca rete associata alla famiglia di strategie
					continue;
				}
				for (BancaRete bancaReteCorrente : listaBancheReti) {
					//estraggo il codice banca rete dalla famiglia e controllo se corrisponde a quello in input
					String codice = bancaReteCorrente.getCodice();
					if(codice == null || codice.trim().length()<=0){
						continue;
					}
					// Case-sensitive exact match with the untrimmed input. A family that lists the
					// same bank twice adds two entries.
					if(bancaRete.equals(codice)){
						StrategiaRichiesta60 strategiaRichiesta60 = new StrategiaRichiesta60();
						LOGGER.debug("processaRichiesta60 - codice: " + famigliaStrategie.getCodiceFamigliaStrategie());
						strategiaRichiesta60.setCodice(famigliaStrategie.getCodiceFamigliaStrategie());
						LOGGER.debug("processaRichiesta60 - descrizione: " + famigliaStrategie.getDescrizioneFamigliaStrategie());
						strategiaRichiesta60.setDescrizione(famigliaStrategie.getDescrizioneFamigliaStrategie());
						LOGGER.debug("processaRichiesta60 - priorit\ufffd: " + famigliaStrategie.getPriorita());
						strategiaRichiesta60.setPriorita(famigliaStrategie.getPriorita());
						LOGGER.debug("processaRichiesta60 - strategia: " + strategiaRichiesta60);
						listaStrategieRichiesta60.add(strategiaRichiesta60);
					}			
				}		
			}
		}
		// Set even when empty; no matching family leaves an empty list and raises no error.
		richiesta.setStrategie(listaStrategieRichiesta60);
	}
}
