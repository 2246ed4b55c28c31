package eltavan.riskEngine.ppe.supplier;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;
import it.eltavan.paaengine.logic.Util;
import it.eltavan.paaengine.messaggio.AssetAllocationItemType;
import it.eltavan.paaengine.messaggio.ProdottiKeyType;
import it.eltavan.paaengine.messaggio.impl.ProdottiKeyTypeImpl;
import it.eltavan.paaengine.model.impl.AssetAllocation;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.model.impl.ParametriProdottoKey;
import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.paaengine.pickingEngine.supplier.DatiOttimizzazione;
import it.eltavan.utility.engines.StackGestori;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.dataObject.Testata;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.isr.model.SaldoIsr;
import eltavan.riskEngine.isr.supplier.GestoreIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.AssetAllocationItem;
import eltavan.riskEngine.ppe.model.ExtraInfoRichiesta2I;
import eltavan.riskEngine.ppe.model.InfoAssetClass;
import eltavan.riskEngine.ppe.model.InfoMappaturaPTF;
import eltavan.riskEngine.ppe.model.InfoTitoloPPE;
import eltavan.riskEngine.ppe.model.ParametriSessionePicking;
import eltavan.riskEngine.ppe.model.PortafoglioItem;
import eltavan.riskEngine.ppe.model.PortafoglioModelloPPE;
import eltavan.riskEngine.ppe.model.PortafoglioTarget;
import eltavan.riskEngine.ppe.model.Richiesta43;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.model.Vincolo;
import eltavan.riskEngine.rischio.Titolo;
import eltavan.riskEngine.rischio.supplier.GestoreRischio;
import eltavan.riskEngine.suitabilityEngine.model.ParametriMifid;
import eltavan.riskEngine.suitabilityEngine.model.Richiesta31;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControllo;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControlloCompleto;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.BucketI;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreErrori;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.SupplierSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.ControlloSuitabilityFactory;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.ControlloSuitabilityI;
import eltavan.riskEngine.var.IParametriCalcolo;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.utility.RiskEngineException;

/**
 * @ Gestore per migliorativa aderenza / misura di rischio / misura di rischio
 *   credito / liquidabilità /costi per singolo titolo. <br>
 * @ Pattern : Singleton<br>
 * @ pre-condition nessuna<br>
 * @ post-condition nessuna<br>
 */
public class GestoreMigliorative
{

	/**
	 * @ Reference del gestore. <br>
	 */
	private static GestoreMigliorative instance = new GestoreMigliorative();

	/**
	 * @ Logger dell'applicazione. <br>
	 */
	private static final Logger logger = Logger
			.getLogger(GestoreMigliorative.class);

	/**
	 * 
	 * @ Costruttore vuoto. <br>
	 * @ pre-condition nessuna<br>
	 * @ post-condition nessuna<br>
	 */
	private GestoreMigliorative()
	{

	}

	/**
	 * 
	 * @ Ottiene la reference al gestore. <br>
	 * @ pre-condition l'istanza non deve esistere<br>
	 * @ post-condition l'istanza viene creata e inserita nello stack dei
	 *                  gestori<br>
	 * @return Gestore per migliorative.
	 */
	public static GestoreMigliorative getInstance()
	{
		if (instance == null)
		{
			synchronized (GestoreMigliorative.class)
			{
				if (instance == null)
				{
					instance = new GestoreMigliorative();
				}
			}
			StackGestori.getInstance().inserisciGestore(instance);
		}
		// Returns the instance created when the class is loaded.
		return instance;
	}

	/**
	 * 
	 * @ Dal portafoglio modello pre-migliorativa aderenza costruisce il
	 *    portafoglio modello migliorativo tra la proposta manuale.<br>
	 * @ pre-condition nessuna<br>
	 * @ post-condition nessuna<br>
	 * @param Messaggio
	 *            messaggio
	 * @throws RiskEngineException
	 */
	public void manageMigliorativaAderenzaPropostaManuale(Messaggio messaggio)
			throws RiskEngineException
	{
		// The cast fails unless the message carries a Richiesta54.
		Richiesta54 richiesta54 = (Richiesta54)messaggio.getRichiesta();

		// Only flag value 1 triggers the improvement; any other value leaves the request
		// unchanged.
		if (richiesta54.getMigliorativaAderenza() == 1)
		{
			// --- Portafoglio con lo scarto ammesso tra lo scostamento tra
			// titoli in portafoglio modello e target
			PtfIsr ptfMantengoMigliorativaAderenzaPropostaManuale = richiesta54
					.getPtfMantengo();
			PortafoglioModelloPPE portafoglioModelloPreMigliorativaAderenzaPropostaManuale = richiesta54
					.getPtfModello();
			PtfIsr ptfOld = richiesta54.getPtfOld();
			// Each mapping must be initialised before determinaInfoAssetClass reads it.
			InfoMappaturaPTF infoMappaturaPtfOld = new InfoMappaturaPTF(
					richiesta54, ptfOld);
			infoMappaturaPtfOld.initInfoMappaturaPTF();
			InfoMappaturaPTF infoMappaturaPtfMantengoMigliorativaAderenzaPropostaManuale = new InfoMappaturaPTF(
					richiesta54,
					ptfMantengoMigliorativaAderenzaPropostaManuale);
			infoMappaturaPtfMantengoMigliorativaAderenzaPropostaManuale
					.initInfoMappaturaPTF();
			// The per-class dump is built only when debug is enabled.
			if (logger.isDebugEnabled())
			{
				@SuppressWarnings("unchecked")
				List<AssetAllocationItem> aail = infoMappaturaPtfMantengoMigliorativaAderenzaPropostaManuale
						.getMappatura().getAssetAllocationItems();
				logger.debug("Asset Allocation Ptf Mantengo: ");
				for (Iterator iterator1 = aail.iterator(); iterator1.hasNext();)
				{
					AssetAllocationItem aai = (AssetAllocationItem)iterator1
							.next();
					logger.debug(aai.getCodice() + ": " + aai.getPeso());
				}
			}
			// --- Portafoglio Modello secondo il l'interseazione del
			// portafoglio di mantengo con il portafoglio modello inziale:
			// !!!rispetta le soglie di scostamento min/max!!!
			InfoMappaturaPTF infoMappaturaPortafoglioModelloPreMigliorativaAderenzaPropostaManuale = new InfoMappaturaPTF(
					richiesta54,
					portafoglioModelloPreMigliorativaAderenzaPropostaManuale);
			infoMappaturaPortafoglioModelloPreMigliorativaAderenzaPropostaManuale
					.initInfoMappaturaPTF();
			List<InfoAssetClass> liac = determinaInfoAssetClass(
					richiesta54,
					infoMappaturaPortafoglioModelloPreMigliorativaAderenzaPropostaManuale,
					infoMappaturaPtfOld,
					infoMappaturaPtfMantengoMigliorativaAderenzaPropostaManuale);
			determinaPtfModelloMigliorativoPerMigliorativaAderenzaPropostaManuale(
					richiesta54, liac);
		}
	}

	/**
	 * 
	 * @ Dal portafoglio modello pre-migliorativa aderenza costruisce il
	 *    portafoglio modello migliorativo.<br>
	 * @ pre-condition nessuna<br>
	 * @ post-condition nessuna<br>
	 * @param Richiesta
	 *            richiesta
	 * @throws RiskEngineException
	 */
	public void manageMigliorativaAderenzaMAF(Richiesta43 richiesta)
			throws RiskEngineException
	{
		// --- Portafoglio con lo scarto ammesso tra lo scostamento tra titoli
		// in portafoglio modello e target
		PtfIsr ptfMantengoMigliorativaAderenzaMAF = richiesta.getPortafoglio4();
		PortafoglioModelloPPE portafoglioModelloPreMigliorativaAderenzaMAF = richiesta
				.getPtfModello();
		PtfIsr ptfOld = richiesta.getPortafoglio1();
		InfoMappaturaPTF infoMappaturaPtfOld = new InfoMappaturaPTF(richiesta,
				ptfOld);
		infoMappaturaPtfOld.initInfoMappaturaPTF();
		InfoMappaturaPTF infoMappaturaPtfMantengoMigliorativaAderenzaMAF = new InfoMappaturaPTF(
				richiesta, ptfMantengoMigliorativaAderenzaMAF);
		infoMappaturaPtfMantengoMigliorativaAderenzaMAF
				.initInfoMappaturaPTF();
		// --- Portafoglio Modello secondo il l'interseazione del portafoglio di
		// mantengo con il portafoglio modello inziale: !!!rispetta le soglie di
		// scostamento min/max!!!
		InfoMappaturaPTF infoMappaturaPortafoglioModelloPreMigliorativaAderenzaMAF = new InfoMappaturaPTF(
				richiesta,
				portafoglioModelloPreMigliorativaAderenzaMAF);
		infoMappaturaPortafoglioModelloPreMigliorativaAderenzaMAF
				.initInfoMappaturaPTF();
		List<InfoAssetClass> liac = determinaInfoAssetClass(
				richiesta,
				infoMappaturaPortafoglioModelloPreMigliorativaAderenzaMAF,
				infoMappaturaPtfOld,
				infoMappaturaPtfMantengoMigliorativaAderenzaMAF);
		determinaPtfModelloMigliorativoPerMigliorativaMAF(
				richiesta, liac);
	}

	/**
	 * 
	 * @ Dal portafoglio modello pre-migliorativa aderenza costruisce il
	 *   portafoglio modello migliorativo.<br>
	 * @ pre-condition nessuna<br>
	 * @ post-condition nessuna<br>
	 * @param Messaggio
	 *            messagigo
	 * @throws RiskEngineException
	 */
	public void managePostPickingMigliorativaAderenza(Messaggio messaggio)
			throws RiskEngineException
	{
		// The cast fails unless the message carries a Richiesta51.
		Richiesta51 richiesta51 = (Richiesta51)messaggio.getRichiesta();
		// --- Portafoglio in cui i titoli fuori soglia di scostamento e da
		// mantenere lo sono per i valori derivanti dalla proposta di picking
		PtfIsr ptfMantengoMigliorativaAderenza = determinaPtfMantengoMigliorativaAderenza(richiesta51);
		// --- Portafoglio modello non modificato con le soglie di scostamento
		// originali
		PortafoglioModelloPPE portafoglioModelloPreMigliorativaAderenza = richiesta51
				.getPtfModello();
		// --- Portafoglio in essere
		PtfIsr ptfInEssere = richiesta51.getPtfInEssere();
		// --- Portafoglio in essere mappato
		InfoMappaturaPTF infoMappaturaPtfInEssere = new InfoMappaturaPTF(
				richiesta51, ptfInEssere);
		infoMappaturaPtfInEssere.initInfoMappaturaPTF();
		// --- Portafoglio in mantengo mappato
		InfoMappaturaPTF infoMappaturaPtfMantengoMigliorativaAderenza = new InfoMappaturaPTF(
				richiesta51, ptfMantengoMigliorativaAderenza);
		infoMappaturaPtfMantengoMigliorativaAderenza.initInfoMappaturaPTF();
		// --- Portafoglio modello mappato
		InfoMappaturaPTF infoMappaturaPortafoglioModelloPreMigliorativaAderenza = new InfoMappaturaPTF(
				richiesta51,
				portafoglioModelloPreMigliorativaAderenza);
		infoMappaturaPortafoglioModelloPreMigliorativaAderenza
				.initInfoMappaturaPTF();
		// --- Portafoglio Modello secondo il l'interseazione del portafoglio di
		// mantengo con il portafoglio modello inziale: !!!rispetta le soglie di
		// scostamento min/max!!!
		List<InfoAssetClass> liac = determinaInfoAssetClass(
				richiesta51,
				infoMappaturaPortafoglioModelloPreMigliorativaAderenza,
				infoMappaturaPtfInEssere,
				infoMappaturaPtfMantengoMigliorativaAderenza);
		// The request's model is replaced by the improved one; the original weights are saved
		// first inside the call.
		aggiornaPtfModelloPerMigliorativaAderenza(richiesta51,
				liac);
		// --- controlla soglia aderenza minima per applicare la migliorativa
		// di aderenza
		if (!checkSogliaAderenzaMigliorativaAderenza(richiesta51))
		{
			// Threshold not reached: the improved model set by the update stays on the request,
			// but its weights are put back to the original ones. The order matters here: the check
			// reads adherence after the update, and the restore needs the snapshot that the update
			// stores.
			ripristinaPtfModelloOriginale(richiesta51);
		}
	}

	/**
	 * 
	 * @ Dal portafoglio modello parimento determina la tupla Asset Class +
	 *    peso modificabile per la migliorativa.<br>
	 * @ pre-condition nessuna<br>
	 * @ post-condition nessuna<br>
	 * @param Richiesta51
	 *            richiesta51
	 */
	public Map<String, InfoAssetClass> detPtfMiglVincAC(
			Richiesta51 richiesta51)
	{

		// --- Portafoglio in cui i titoli fuori soglia di scostamento e da
		// mantenere lo sono per i valori derivanti dalla proposta di picking
		PtfIsr ptfMantengoMigliorativaAderenza = determinaPtfMantengoMigliorativaAderenza(richiesta51);
		// --- Portafoglio modello non modificato con le soglie di scostamento
		// originali
		PortafoglioModelloPPE portafoglioModelloPreMigliorativaAderenza = GestoreAssetAllocationPPE
				.getInstance().caricaPtfModello(richiesta51);
		// --- Portafoglio in essere
		PtfIsr ptfInEssere = richiesta51.getPtfInEssere();
		// --- Portafoglio in essere mappato
		InfoMappaturaPTF infoMappaturaPtfInEssere = new InfoMappaturaPTF(
				richiesta51, ptfInEssere);
		// The model mapped here is loaded fresh from GestoreAssetAllocationPPE, not taken from
		// richiesta51, so this method reads the request's model but never replaces it.
		infoMappaturaPtfInEssere.initInfoMappaturaPTF();
		// --- Portafoglio in mantengo mappato
		InfoMappaturaPTF infoMappaturaPtfMantengoMigliorativaAderenza = new InfoMappaturaPTF(
				richiesta51, ptfMantengoMigliorativaAderenza);
		infoMappaturaPtfMantengoMigliorativaAderenza.initInfoMappaturaPTF();
		// --- Portafoglio modello mappato
		InfoMappaturaPTF infoMappaturaPortafoglioModelloPreMigliorativaAderenza = new InfoMappaturaPTF(
				richiesta51,
				portafoglioModelloPreMigliorativaAderenza);
		infoMappaturaPortafoglioModelloPreMigliorativaAderenza
				.initInfoMappaturaPTF();
		// --- Portafoglio Modello secondo il l'interseazione del portafoglio di
		// mantengo con il portafoglio modello inziale: !!!rispetta le soglie di
		// scostamento min/max!!!
		List<InfoAssetClass> liac = determinaInfoAssetClass(
				richiesta51,
				infoMappaturaPortafoglioModelloPreMigliorativaAderenza,
				infoMappaturaPtfInEssere,
				infoMappaturaPtfMantengoMigliorativaAderenza);
		// Trasformo la lista in mappa
		Map<String, InfoAssetClass> iacMap = new HashMap<String, InfoAssetClass>();
		// Keys are compared case-sensitively here, unlike the case-insensitive matching elsewhere
		// in this class. A repeated class code keeps the last entry.
		for (Iterator iterator = liac.iterator(); iterator.hasNext();)
		{
			InfoAssetClass infoAssetClass = (InfoAssetClass)iterator.next();
			iacMap.put(infoAssetClass.getCodiceAC(), infoAssetClass);
		}

		return iacMap;
	}

	/**
	 * 
	 * @ Controlla che l'aderenza del PtfModello di proposta rispetti la soglia
	 *    aderenza minima per l'applicazione della migliorativa di aderenza.<br>
	 * @ pre-condition nessuna<br>
	 * @ post-condition nessuna<br>
	 * @param Richiesta51
	 *            richiesta51
	 * @return boolean
	 */
	private boolean checkSogliaAderenzaMigliorativaAderenza(
			Richiesta51 richiesta51)
	{
		double sogliaAderenza = GestoreAssetAllocationPPE.getInstance()
				.getAderenzaPerControlloSogliaAderenzaMigliorativaAderenza(richiesta51);
		// Adherence equal to the threshold is enough. The flag is only ever set to true here,
		// never reset.
		if (sogliaAderenza >= PPEVariablesI.SOGLIA_ADERENZA_MIGLIORATIVA_ADERENZA
				.doubleValue())
		{
			richiesta51.setSogliaMinimaAderenzaMigliorativaSuperata(true);
			return true;
		}
		// --- soglia non raggiunta
		else
		{
			return false;
		}
	}

	/**
	 * 
	 * @ Costruisce il portafoglio modello modificato per garantire un migliore
	 *    aderenza.<br>
	 * @ pre-condition nessuna<br>
	 * @ post-condition nessuna<br>
	 * @param Richiesta54
	 *            richiesta54
	 * @throws RiskEngineException
	 */
	@SuppressWarnings("unchecked")
	private void determinaPtfModelloMigliorativoPerMigliorativaAderenzaPropostaManuale(
			Richiesta54 richiesta54,
			List<InfoAssetClass> listaInfoAssetClass)
			throws RiskEngineException
	{
		if (listaInfoAssetClass == null)
		{
			richiesta54.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta54);
			throw new RiskEngineException(
					logger,
					3,
					"Errore nella determinazione del portafoglio modello migliorativo");
		}

		PortafoglioModelloPPE portafoglioModello = richiesta54.getPtfModello();
		PortafoglioModelloPPE portafoglioModelloMigliorativo = new PortafoglioModelloPPE();
		// A null model or null item list leaves the improved model on the request as it was.
		if ( (portafoglioModello != null)
				&& (portafoglioModello.getAssetAllocationItem() != null)
				&& (listaInfoAssetClass != null))
		{
			portafoglioModelloMigliorativo.setCodice(portafoglioModello
					.getCodice());

			Iterator<? extends PortafoglioItem> portafoglioItemIterator = portafoglioModello
					.getAssetAllocationItem().iterator();
			while (portafoglioItemIterator.hasNext())
			{
				PortafoglioItem portafoglioItem = portafoglioItemIterator
						.next();
				String codiceAC = portafoglioItem.getCodice();
				// Matching is case-insensitive and runs over the whole list. A model class without
				// a match is dropped from the improved model, and a class listed twice would be
				// added twice. Output order follows the model.
				ListIterator<InfoAssetClass> listaInfoAssetClassIterator = listaInfoAssetClass
						.listIterator();
				while (listaInfoAssetClassIterator.hasNext())
				{
					InfoAssetClass infoAssetClass = listaInfoAssetClassIterator
							.next();

					if (infoAssetClass.getCodiceAC()
							.equalsIgnoreCase(codiceAC))
					{
						// Descriptions come from the model item, and the weight is the improved
						// adherence weight.
						AssetAllocationItem aai = new AssetAllocationItem(
								codiceAC, portafoglioItem.getDescrizione(),
								portafoglioItem.getDescrizioneBreve(),
								infoAssetClass.getPesoMigliorativaAderenza());
						PortafoglioItem newPortafoglioItem = new PortafoglioItem(
								aai);
						newPortafoglioItem.initPortafoglioItem();
						((List)portafoglioModelloMigliorativo
								.getAssetAllocationItem()).add(
										newPortafoglioItem);
					}
				}
			}

			richiesta54
					.setPtfModelloMigliorativo(portafoglioModelloMigliorativo);

		}
	}

	/**
	 * 
	 * @ Costruisce il portafoglio modello modificato per garantire un migliore
	 *    aderenza.<br>
	 * @ pre-condition nessuna<br>
	 * @ post-condition nessuna<br>
	 * @param Richiesta
	 *            richiesta
	 * @throws RiskEngineException
	 */
	@SuppressWarnings("unchecked")
	private void determinaPtfModelloMigliorativoPerMigliorativaMAF(
			Richiesta43 richiesta,
			List<InfoAssetClass> listaInfoAssetClass)
			throws RiskEngineException
	{
		PortafoglioModelloPPE portafoglioModello = richiesta.getPtfModello();
		PortafoglioModelloPPE portafoglioModelloMigliorativo = new PortafoglioModelloPPE();
		// A null list, returned when there is no free space, is not an error on this path; no
		// improved model is set.
		if ( (portafoglioModello != null)
				&& (portafoglioModello.getAssetAllocationItem() != null)
				&& (listaInfoAssetClass != null))
		{
			portafoglioModelloMigliorativo.setCodice(portafoglioModello
					.getCodice());

			Iterator<? extends PortafoglioItem> portafoglioItemIterator = portafoglioModello
					.getAssetAllocationItem().iterator();
			while (portafoglioItemIterator.hasNext())
			{
				PortafoglioItem portafoglioItem = portafoglioItemIterator
						.next();
				String codiceAC = portafoglioItem.getCodice();
				ListIterator<InfoAssetClass> listaInfoAssetClassIterator = listaInfoAssetClass
						.listIterator();
				while (listaInfoAssetClassIterator.hasNext())
				{
					InfoAssetClass infoAssetClass = listaInfoAssetClassIterator
							.next();

					if (infoAssetClass.getCodiceAC()
							.equalsIgnoreCase(codiceAC))
					{
						AssetAllocationItem aai = new AssetAllocationItem(
								codiceAC, portafoglioItem.getDescrizione(),
								portafoglioItem.getDescrizioneBreve(),
								infoAssetClass.getPesoMigliorativaAderenza());
						PortafoglioItem newPortafoglioItem = new PortafoglioItem(
								aai);
						newPortafoglioItem.initPortafoglioItem();
						((List)portafoglioModelloMigliorativo
								.getAssetAllocationItem()).add(
										newPortafoglioItem);
					}
				}
			}

			richiesta
					.setPtfModelloMigliorativo(portafoglioModelloMigliorativo);
		}
	}

	/**
	 * 
	 * @ Costruisce il portafoglio modello modificato per garantire un migliore
	 *    aderenza.<br>
	 * @ pre-condition nessuna<br>
	 * @ post-condition nessuna<br>
	 * @param Richiesta51
	 *            richiesta51
	 * @throws RiskEngineException
	 */
	@SuppressWarnings("unchecked")
	private void aggiornaPtfModelloPerMigliorativaAderenza(
			Richiesta51 richiesta51,
			List<InfoAssetClass> listaInfoAssetClass)
			throws RiskEngineException
	{
		PortafoglioModelloPPE portafoglioModello = richiesta51.getPtfModello();
		// Only the first call stores the original model; later calls leave it as it is, so
		// ripristinaPtfModelloOriginale always restores the weights seen before any improvement.
		// The snapshot is taken before the null check below, so it exists even when this method
		// then throws.
		if (richiesta51.getAssetAllocationPAApftModelloOriginale() == null)
		{
			richiesta51
					.setAssetAllocationPAApftModelloOriginale(GestoreAssetAllocationPPE
							.getInstance()
							.creaAssetAllocationPAAPerPtfModello(
									portafoglioModello));
		}
		if (listaInfoAssetClass == null)
		{
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			throw new RiskEngineException(
					logger,
					3,
					"Errore nella determinazione del portafoglio modello migliorativo");
		}

		// Every class in the list enters the improved model, in list order, with only code and
		// weight.
		ListIterator<InfoAssetClass> listaInfoAssetClassIterator = listaInfoAssetClass
				.listIterator();
		String ptfModelloOriginale = new String();
		String ptfModelloMigliorativo = new String();
		List<AssetAllocationItem> assetAllocationItems = new ArrayList<AssetAllocationItem>();
		while (listaInfoAssetClassIterator.hasNext())
		{
			InfoAssetClass infoAssetClass = listaInfoAssetClassIterator.next();
			AssetAllocationItem aai = new AssetAllocationItem();
			String codiceAC = infoAssetClass.getCodiceAC();
			aai.setCodice(infoAssetClass.getCodiceAC());
			aai.setPeso(infoAssetClass.getPesoMigliorativaAderenza());
			assetAllocationItems.add(aai);

			// These summaries are built even when debug is off.
			ptfModelloOriginale = ptfModelloOriginale + codiceAC + ": "
					+ infoAssetClass.getPercPtfModelloAC() + "; ";
			ptfModelloMigliorativo = ptfModelloMigliorativo + codiceAC + ": "
					+ infoAssetClass.getPesoMigliorativaAderenza() + "; ";

		}
		PortafoglioTarget portafoglioTarget = new PortafoglioTarget();
		portafoglioTarget.setAssetAllocationItems(assetAllocationItems);
		portafoglioTarget.setCodice(portafoglioModello.getCodice());
		PortafoglioModelloPPE portafoglioModelloMigl = new PortafoglioModelloPPE();
		portafoglioModelloMigl
				.initPortafoglioModelloPPE(portafoglioTarget);
		// Like the original, the improved allocation is stored only once. A later call replaces
		// the model but not this saved allocation.
		if (richiesta51.getAssetAllocationPAApftModelloMiglorativo() == null)
		{
			richiesta51
					.setAssetAllocationPAApftModelloMiglorativo(GestoreAssetAllocationPPE
							.getInstance()
							.creaAssetAllocationPAAPerPtfModello(
									portafoglioModelloMigl));
		}

		// From here on, getPtfModello returns the improved model.
		richiesta51.setPtfModello(portafoglioModelloMigl);

		logger.debug("Portafoglio modello originale: " + ptfModelloOriginale);
		logger.debug("Portafoglio modello migliorativo: "
				+ ptfModelloMigliorativo);
	}

	/**
	 * 
	 * @ Ripristina il portafoglio modello modificato con il portafoglio
	 *    modello originale.<br>
	 * @ pre-condition nessuna<br>
	 * @ post-condition nessuna<br>
	 * @param Richiesta51
	 *            richiesta51
	 */
	@SuppressWarnings("unchecked")
	private void ripristinaPtfModelloOriginale(
			Richiesta51 richiesta51)
	{
		PortafoglioModelloPPE portafoglioModello = richiesta51.getPtfModello();

		// Precondition: aggiornaPtfModelloPerMigliorativaAderenza has already run for this
		// request, because it stores this snapshot; without it the iterator below fails on null.
		// getPtfModello here returns the improved model, whose items get their weights reset in
		// place. Classes missing from the snapshot keep their improved weight.
		AssetAllocation assetAllocationPAA = richiesta51
				.getAssetAllocationPAApftModelloOriginale();

		ListIterator<AssetAllocationItemType> listaInfoAssetClassIterator = assetAllocationPAA
				.getAssetAllocationItemList().listIterator();

		String ptfModelloOriginale = new String();
		Iterator<? extends PortafoglioItem> portafoglioItemIterator = portafoglioModello
				.getAssetAllocationItem().iterator();
		while (portafoglioItemIterator.hasNext())
		{
			PortafoglioItem portafoglioItem = portafoglioItemIterator.next();
			String codiceAC = portafoglioItem.getCodice();

			// The iterator is recreated for every model item so that each item scans the saved
			// allocation from its start; the one created above would be exhausted after the first
			// item.
			listaInfoAssetClassIterator = assetAllocationPAA
					.getAssetAllocationItemList().listIterator();
			while (listaInfoAssetClassIterator.hasNext())
			{
				AssetAllocationItemType assetAllocationItem = listaInfoAssetClassIterator
						.next();

				if (assetAllocationItem.getCodice().equalsIgnoreCase(codiceAC))
				{
					portafoglioItem.setPeso(assetAllocationItem.getPeso());
					ptfModelloOriginale = ptfModelloOriginale + codiceAC + ": "
							+ portafoglioItem.getPeso() + "; ";
				}
			}
		}

		logger.debug("Portafoglio modello originale ripristinato: "
				+ ptfModelloOriginale);
	}

	/**
	 * 
	 * @ Costruisce e valorizza la struttura di tutte le AssetClass su cui
	 *    intervenire. <br>
	 * @ pre-condition nessuna<br>
	 * @ post-condition nessuna<br>
	 * @param Richiesta2I
	 *            richiesta,InfoMappaturaPTF ptfModello, InfoMappaturaPTF
	 *            ptfMantengo
	 */
	private List<InfoAssetClass> determinaInfoAssetClass(
			ExtraInfoRichiesta2I extraInfoRichiesta2I,
			InfoMappaturaPTF infoMappaturaPtfModello,
			InfoMappaturaPTF infoMappaturaPtfInEssere,
			InfoMappaturaPTF infoMappaturaPtfMantengo)
	{
		// If any mapping is null, or the model mapping has no item list, an empty list (not null)
		// is returned. The callers then build a model with no items.
		List<InfoAssetClass> listaInfoAssetClass = new ArrayList<InfoAssetClass>();

		if ( (infoMappaturaPtfModello != null)
				&& (infoMappaturaPtfInEssere != null)
				&& (infoMappaturaPtfMantengo != null))
		{
			eltavan.riskEngine.ppe.model.AssetAllocation aa = infoMappaturaPtfModello.getMappatura();
			if ( (aa != null) && (aa.getAssetAllocationItems() != null))
			{
				List<AssetAllocationItem> listAssetAllocationItem = aa
						.getAssetAllocationItems();

				ListIterator<AssetAllocationItem> listAssetAllocationItemIterator = listAssetAllocationItem
						.listIterator();
				// These are running totals over all classes of the model mapping. For example,
				// mantengo 30% against model 20% adds 10 to the excess, and mantengo 10% against
				// model 25% adds 0, so the excess sums only the positive gaps. Free space is split
				// by membership: a class in the model but not in mantengo goes to one sum, a class
				// in both goes to the other, and a class only in mantengo goes to neither.
				double eccessoTotaleAC = 0;
				double spazioLiberoACinMantengoNonInEccesso = 0;
				double spazioLiberoACnonInMantengoInPtfModello = 0;
				while (listAssetAllocationItemIterator.hasNext())
				{
					AssetAllocationItem aai = listAssetAllocationItemIterator
							.next();
					String codiceAC = aai.getCodice();
					InfoAssetClass infoAssetClass = null;
					// Richiesta51, Richiesta54 and Richiesta43 each have their own InfoAssetClass
					// constructor. Any other request type yields null, and that class is skipped
					// and adds to no total. Calls whose static type is Richiesta51 resolve to the
					// overload below instead.
					if (extraInfoRichiesta2I instanceof Richiesta51)
					{
						infoAssetClass = new InfoAssetClass(
								(Richiesta51)extraInfoRichiesta2I, codiceAC,
								infoMappaturaPtfModello,
								infoMappaturaPtfInEssere,
								infoMappaturaPtfMantengo);

					}
					else if (extraInfoRichiesta2I instanceof Richiesta54)
					{
						infoAssetClass = new InfoAssetClass(
								(Richiesta54)extraInfoRichiesta2I, codiceAC,
								infoMappaturaPtfModello,
								infoMappaturaPtfInEssere,
								infoMappaturaPtfMantengo);

					}
					else if (extraInfoRichiesta2I instanceof Richiesta43)
					{
						infoAssetClass = new InfoAssetClass(
								(Richiesta43)extraInfoRichiesta2I, codiceAC,
								infoMappaturaPtfModello,
								infoMappaturaPtfInEssere,
								infoMappaturaPtfMantengo);

					}
					if (infoAssetClass != null)
					{
						infoAssetClass.initInfoAssetClass();
						// --- Eccesso generale
						eccessoTotaleAC = eccessoTotaleAC
								+ Math.max(0, infoAssetClass
										.getPercMantengoAC()
										- infoAssetClass.getPercPtfModelloAC());
						// --- acInMantengoNonInPtfModello
						if ( !infoAssetClass.isAssetClassInMantengo()
								&& infoAssetClass.isAssetClassInPtfModello())
						{
							spazioLiberoACnonInMantengoInPtfModello = spazioLiberoACnonInMantengoInPtfModello
									+ infoAssetClass.getSpazioLiberoAC();
						}
						// --- acInMantengoNonInEccesso
						else
						{
							if ( infoAssetClass.isAssetClassInMantengo()
									&& infoAssetClass.isAssetClassInPtfModello())
							{
								spazioLiberoACinMantengoNonInEccesso = spazioLiberoACinMantengoNonInEccesso
										+ infoAssetClass.getSpazioLiberoAC();
							}
						}
						listaInfoAssetClass.add(infoAssetClass);
					}
				}
				// --- Nessuno spazio libero disponibile: esco dalla
				// migliorativa.
				if ( (spazioLiberoACinMantengoNonInEccesso == 0)
						&& (spazioLiberoACnonInMantengoInPtfModello == 0))
				{
					// When both free-space sums are exactly zero, no class can receive weight, so
					// null is returned instead of the list. Callers treat null differently: the
					// manual-proposal and post-picking paths set KO and throw, while the MAF path
					// sets no improved model. An empty model mapping also ends here, because both
					// sums stay 0.
					logger.debug("Spazio libero AC in mantengo non In eccesso = 0");
					logger.debug("Spazio libero AC non in mantengo in ptf modello = 0");
					return null;
				}
				// --- Si aggiungono le variabili di stato a tutti gli
				// ACInfo.Calcolo il peso mglorato
				ListIterator<InfoAssetClass> listaInfoAssetClassIterator = listaInfoAssetClass
						.listIterator();
				// This is a second pass. The three totals are complete only after the first loop,
				// and determinaPesoMigliorativaAderenza needs them, so the weights cannot be
				// computed in that loop.
				while (listaInfoAssetClassIterator.hasNext())
				{
					InfoAssetClass infoAssetClass = listaInfoAssetClassIterator
							.next();
					infoAssetClass.setEccessoTotaleAC(eccessoTotaleAC);
					infoAssetClass
							.setSpazioLiberoACinMantengoNonInEccesso(spazioLiberoACinMantengoNonInEccesso);
					infoAssetClass
							.setSpazioLiberoACnonInMantengoInPtfModello(spazioLiberoACnonInMantengoInPtfModello);
					infoAssetClass.determinaPesoMigliorativaAderenza();
				}
			}
		}
		return listaInfoAssetClass;
	}

	/**
	 * 
	 * @ Costruisce e valorizza la struttura di tutte le AssetClass su cui
	 *    intervenire. <br>
	 * @ pre-condition nessuna<br>
	 * @ post-condition nessuna<br>
	 * @param Richiesta51
	 *            richiesta51
	 * @param InfoMappaturaPTF
	 *            infoMappaturaPtfModello, infoMappaturaPtfInEssere, InfoMappaturaPTF
	 *            infoMappaturaPtfInEssere
	 */
	private List<InfoAssetClass> determinaInfoAssetClass(
			Richiesta51 richiesta51,
			InfoMappaturaPTF infoMappaturaPtfModello,
			InfoMappaturaPTF infoMappaturaPtfInEssere,
			InfoMappaturaPTF infoMappaturaPtfMantengo)
	{
		// Same computation as the ExtraInfoRichiesta2I overload, without the type dispatch: every
		// model class is built for richiesta51 and added. It returns an empty list on null inputs
		// and null when there is no free space.
		List<InfoAssetClass> listaInfoAssetClass = new ArrayList<InfoAssetClass>();

		if ( (infoMappaturaPtfModello != null)
				&& (infoMappaturaPtfInEssere != null)
				&& (infoMappaturaPtfMantengo != null))
		{
			eltavan.riskEngine.ppe.model.AssetAllocation aa = infoMappaturaPtfModello.getMappatura();
			if ( (aa != null) && (aa.getAssetAllocationItems() != null))
			{
				List<AssetAllocationItem> listAssetAllocationItem = aa
						.getAssetAllocationItems();

				ListIterator<AssetAllocationItem> listAssetAllocationItemIterator = listAssetAllocationItem
						.listIterator();
				double eccessoTotaleAC = 0;
				double spazioLiberoACinMantengoNonInEccesso = 0;
				double spazioLiberoACnonInMantengoInPtfModello = 0;
				while (listAssetAllocationItemIterator.hasNext())
				{
					AssetAllocationItem aai = listAssetAllocationItemIterator
							.next();
					String codiceAC = aai.getCodice();
					InfoAssetClass infoAssetClass = new InfoAssetClass(
							richiesta51, codiceAC, infoMappaturaPtfModello,
							infoMappaturaPtfInEssere, infoMappaturaPtfMantengo);
					infoAssetClass.initInfoAssetClass();
					// --- Eccesso generale
					eccessoTotaleAC = eccessoTotaleAC
							+ Math.max(0, infoAssetClass.getPercMantengoAC()
									- infoAssetClass.getPercPtfModelloAC());
					// --- acInMantengoNonInPtfModello
					if ( !infoAssetClass.isAssetClassInMantengo()
							&& infoAssetClass.isAssetClassInPtfModello())
					{
						spazioLiberoACnonInMantengoInPtfModello = spazioLiberoACnonInMantengoInPtfModello
								+ infoAssetClass.getSpazioLiberoAC();
					}
					// --- acInMantengoNonInEccesso
					else
					{
						if ( infoAssetClass.isAssetClassInMantengo()
								&& infoAssetClass.isAssetClassInPtfModello())
						{
							spazioLiberoACinMantengoNonInEccesso = spazioLiberoACinMantengoNonInEccesso
									+ infoAssetClass.getSpazioLiberoAC();
						}
					}
					listaInfoAssetClass.add(infoAssetClass);
				}
				// --- Nessuno spazio libero disponibile: esco dalla
				// migliorativa.
				if ( (spazioLiberoACinMantengoNonInEccesso == 0)
						&& (spazioLiberoACnonInMantengoInPtfModello == 0))
				{
					logger.debug("Spazio libero AC in mantengo non In eccesso = 0");
					logger.debug("Spazio libero AC non in mantengo in ptf modello = 0");
					return null;
				}
				// --- Si aggiungono le variabili di stato a tutti gli
				// ACInfo.Calcolo il peso migliorato.
				ListIterator<InfoAssetClass> listaInfoAssetClassIterator = listaInfoAssetClass
						.listIterator();
				while (listaInfoAssetClassIterator.hasNext())
				{
					InfoAssetClass infoAssetClass = listaInfoAssetClassIterator
							.next();
					infoAssetClass.setEccessoTotaleAC(eccessoTotaleAC);
					infoAssetClass
							.setSpazioLiberoACinMantengoNonInEccesso(spazioLiberoACinMantengoNonInEccesso);
					infoAssetClass
							.setSpazioLiberoACnonInMantengoInPtfModello(spazioLiberoACnonInMantengoInPtfModello);
					infoAssetClass.determinaPesoMigliorativaAderenza();
				}
			}
		}
		return listaInfoAssetClass;
	}

	/**
	 * 
	 * @ Dalla situazione in essere costruisce il portafoglio di mantengo
	 *    rispettando le soglie di scostamento.<br>
	 * @ pre-condition nessuna<br>
	 * @ post-condition nessuna<br>
	 * @param Richiesta51
	 *            richiesta
	 * @return Portafoglio richiesta51
	 */
	@SuppressWarnings("unchecked")
	private PtfIsr determinaPtfMantengoMigliorativaAderenza(
			Richiesta51 richiesta51)
	{

		double ctvMantengoMigliorativaAderenza = 0;
		double vrOrigine = 0;

		PtfIsr ptfMantengoMigliorativaAderenza = new PtfIsr();

		//calcolaMantengo
		Map<String, InfoTitoloPPE> infoTitoliMap = richiesta51
				.getInfoTitoliMap();
		Map<String, Double> componenteMantengoTitoliMap = richiesta51
				.getComponenteMantengoTitoliMap();

		PtfIsr ptfInEssere = richiesta51.getPtfInEssere();
		Iterator<?> componentePortafoglioInEssereIterator = richiesta51
				.getPtfInEssere().getSaldi().iterator();
		while (componentePortafoglioInEssereIterator.hasNext())
		{
			SaldoSuitability saldoPtfInEssere = (SaldoSuitability)componentePortafoglioInEssereIterator
					.next();
			String primoCodice = saldoPtfInEssere.getCodice();
			String secondoCodice = saldoPtfInEssere.getSecondoCodice();
			String codiceCatalogo = saldoPtfInEssere.getCodiceCatalogo();
			String codiceCompleto = saldoPtfInEssere.getCodiceCompleto();
			// cliente0 and cliente6 key titles by complete code, the other clients by catalog
			// code. The same key is used for both maps below.
			String codiceTitolo = ( (Util.isCliente0()) || (Util.isCliente6()))
					? codiceCompleto
					: codiceCatalogo;
			// Reset for each holding, so that a holding that is skipped carries nothing over.
			ctvMantengoMigliorativaAderenza = 0;
			vrOrigine = 0;
			// --- titolo semplice
			if ( !saldoPtfInEssere.isSaldoCodiceComposto())
			{
				InfoTitoloPPE infoTitoloPPE = infoTitoliMap.get(codiceTitolo);
				if ( (infoTitoloPPE != null) && infoTitoloPPE
						.isTitoloInMantengo())
				{
					// Precondition: every mantengo title has an entry in
					// componenteMantengoTitoliMap, because the Double is unboxed here.
					ctvMantengoMigliorativaAderenza = componenteMantengoTitoliMap
							.get(codiceTitolo);
					vrOrigine = GestorePPEUtils.getValoreRichiesta(
							codiceTitolo,
							ctvMantengoMigliorativaAderenza, 0);
					SaldoSuitability saldoPtfMantengo = new SaldoSuitability(
							codiceTitolo,
							ctvMantengoMigliorativaAderenza, 0,
							vrOrigine, null,
							null);
					ptfMantengoMigliorativaAderenza
							.add(saldoPtfMantengo);
				}
			}
			// --- Titolo composto
			else
			{
				ProdottiKeyType prodottiKeyType = new ProdottiKeyTypeImpl();
				prodottiKeyType.setCodiceIsin(codiceCatalogo);
				ParametriProdottoKey ppk = new ParametriProdottoKey(
						prodottiKeyType);
				ParametriProdotto pp = GestoreProdottiPPE.getInstance()
						.getParametriProdotto(ppk);

				// && binds tighter than ||, so the composite is kept at its whole current ctv when
				// its product is illiquid, or when its ctv in the delta portfolio is 0 even if pp
				// is null.
				if ( (pp != null)
						&& pp.isIlliquido(PPEVariablesI.ATTRIBUTO_ILLIQUIDO
								.getValue(),
								PPEVariablesI.VALORE_ISILLIQUIDO.getValue())
						|| (GestoreTitoli
								.getInstance()
								.getCtvInPtfCodiceCatalogoCompleto(
										richiesta51
												.getPtfInEssereDelta(),
										primoCodice,
										secondoCodice,
										codiceTitolo) == 0))
				{
					ctvMantengoMigliorativaAderenza = saldoPtfInEssere
							.getCtv();
					vrOrigine = GestorePPEUtils.getValoreRichiesta(
							codiceCatalogo,
							ctvMantengoMigliorativaAderenza, 0);
					// Composite holdings enter under the catalog code, not codiceTitolo.
					SaldoSuitability saldoPtfMantengo = new SaldoSuitability(
							codiceCatalogo,
							ctvMantengoMigliorativaAderenza, 0,
							vrOrigine, null,
							null);
					ptfMantengoMigliorativaAderenza
							.add(saldoPtfMantengo);
				}
			}
		}
		return ptfMantengoMigliorativaAderenza;
	}

	/**
	 * 
	 * <br>
	 * @ Rimuovere i Titoli che non verificano la soglia del rischio mercato del
	 *   cliente6<br>
	 * @ pre: nessuna <br>
	 * @ post: nessuna<br>
	 * @param Richiesta51
	 *            richiesta51
	 * @param List
	 *            listaTitoli
	 * @return List dei titoli rimasti
	 * @execption
	 */
	public List<? extends TitoloType> eliminaTitoliPerPropostaMigliorativaMercato6(
			Richiesta51 richiesta51,
			List<? extends TitoloType> listaTitoli)
	{
		TitoloPPE titoloPPE;
		String codiceTitolo;
		String codiceIsin;
		InfoTitoloPPE infoTitoloPPE;
		Titolo titolo;
		ListIterator<? extends TitoloType> listaTitoliIterator = listaTitoli
				.listIterator();
		Map<String, InfoTitoloPPE> infoTitoliMap = richiesta51
				.getInfoTitoliMap();

		while (listaTitoliIterator.hasNext())
		{
			// Elements must be TitoloPPE. Removal goes through the iterator, so the caller's list
			// itself shrinks and that same list is returned.
			titoloPPE = (TitoloPPE)listaTitoliIterator.next();
			codiceTitolo = titoloPPE.getCodice();
			codiceIsin = GestoreTitoli.getInstance().getIsin(codiceTitolo);
			// Precondition: every title in the list has an entry in infoTitoliMap. Titles in
			// mantengo, expiring, or bound by the PO renewal pre-picking constraint are never
			// removed here.
			infoTitoloPPE = infoTitoliMap.get(codiceTitolo);
			// non per titoli in mantengo, titoli in scadenza, titoli in
			// vincolo.
			if ( ! (infoTitoloPPE.isTitoloInMantengo())
					&& ! (infoTitoloPPE.isTitoloInScadenza())
					&& !infoTitoloPPE.isTitoloInVincoloRinnovoPOfasePrePicking())
			{
				// All measures are computed before getMisure is read. A title still without
				// measures is removed as not covered on the risk side.
				titolo = GestoreRischio.getInstance().getTitolo(codiceIsin);
				titolo.calcolaTutteMisureRischio(richiesta51
						.getParametriCalcolo());
				if (titolo.getMisure() != null)
				{
					// Var in percent is turned into a fraction and normalised, and the threshold
					// below is divided by 1000. For example, with a normaliser of 1, varp 12 gives
					// 0.12 and sogliaVar 150 gives 0.15, so the title stays.
					double rischioMercatoTitolo = ( (titolo.getMisure()
							.getVarp()) / 100.)
							/ PPEVariablesI.VALORE_NORMALIZZATORE_CVAR
									.doubleValue();
					String codiceRischio = richiesta51.getParametriMifid()
							.getRischio();
					double sogliaRischioMercatoVarp = GestoreSuitability
							.getInstance()
							.getParametri(
									richiesta51.getParametriPicking()
											.getBancaRete())
							.getProfiloTolleranza(codiceRischio)
							.getSogliaVar()
							/ 1000.;
					// A title exactly at the threshold is removed.
					if (rischioMercatoTitolo >= sogliaRischioMercatoVarp)
					{
						logger.debug(codiceTitolo
								+ " rimosso per rm fuori soglia "
								+ rischioMercatoTitolo);
						listaTitoliIterator.remove();
					}
				}
				else
				{
					logger.debug(codiceTitolo
							+ " rimosso perche' non coperto lato rischio");
					listaTitoliIterator.remove();
				}
			}
		}

		return listaTitoli;
	}

	/**
	 * 
	 * <br>
	 * @ Rimuovere i Titoli che non verificano la soglia del rischio mercato del
	 *   cliente<br>
	 * @ pre: nessuna <br>
	 * @ post: nessuna<br>
	 * @param Richiesta51
	 *            richiesta51
	 * @param List
	 *            listaTitoli
	 * @return List dei titoli rimasti
	 * @execption
	 */
	public List<? extends TitoloType> eliminaTitoliPerPropostaMigliorativaMercato(
			Richiesta51 richiesta51,
			List<? extends TitoloType> listaTitoli)
	{
		TitoloPPE titoloPPE;
		String codiceTitolo;
		String codiceIsin;
		InfoTitoloPPE infoTitoloPPE;
		Titolo titolo;
		ListIterator<? extends TitoloType> listaTitoliIterator = listaTitoli
				.listIterator();
		Map<String, InfoTitoloPPE> infoTitoliMap = richiesta51
				.getInfoTitoliMap();

		while (listaTitoliIterator.hasNext())
		{
			titoloPPE = (TitoloPPE)listaTitoliIterator.next();
			codiceTitolo = titoloPPE.getCodice();
			codiceIsin = GestoreTitoli.getInstance().getIsin(codiceTitolo);
			infoTitoloPPE = infoTitoliMap.get(codiceTitolo);
			// non per titoli in mantengo, titoli in scadenza, titoli in
			// vincolo.
			if ( ! (infoTitoloPPE.isTitoloInMantengo())
					&& ! (infoTitoloPPE.isTitoloInScadenza())
					&& !infoTitoloPPE.isTitoloInVincoloRinnovoPOfasePrePicking())
			{
				titolo = GestoreRischio.getInstance().getTitolo(codiceIsin);
				titolo.calcolaTutteMisureRischio(richiesta51
						.getParametriCalcolo());
				if (titolo.getMisure() != null)
				{
					// CVaR is only normalised, with no percent scaling, and is compared with the
					// threshold for the bucket of the client's prevalent holding period.
					double rischioMercato = (titolo.getMisure().getCVarp())
							/ PPEVariablesI.VALORE_NORMALIZZATORE_CVAR
									.doubleValue();
					BucketI bucketCliente = GestoreSuitability
							.getInstance()
							.getBucketPerHPPrevalente(
									richiesta51.getParametriMifid()
											.getHpPrevalente());
					String codiceRischio = richiesta51.getParametriMifid()
							.getRischio();
					double sogliaRischioMercato;
					if (Util.isCliente4())
					{
						// cliente4 uses the MiFID risk value itself as the threshold, capped at
						// 100, so that value must parse as a number.
						sogliaRischioMercato = Math.min(100., new Double(
								richiesta51.getParametriMifid()
										.getRischio()).doubleValue());
					}
					else
					{
						sogliaRischioMercato = GestoreSuitability
								.getInstance()
								.getParametri(
										richiesta51.getParametriPicking()
												.getBancaRete())
								.getProfiloTolleranza(codiceRischio)
								.getSogliaVarPerHP(bucketCliente);
					}
					// A title exactly at the threshold is removed.
					if (rischioMercato >= sogliaRischioMercato)
					{
						logger.debug(codiceTitolo
								+ " rimosso per rm fuori soglia "
								+ rischioMercato);
						listaTitoliIterator.remove();
					}
				}
				else
				{
					logger.debug(codiceTitolo
							+ " rimosso perche' non coperto lato rischio");
					listaTitoliIterator.remove();
				}
			}
		}

		return listaTitoli;
	}

	/**
	 * 
	 * <br>
	 * @ aggiornamento del vincolo singolo titolo in concentrazione .di un titolo
	 *   in mantengo con vincolo singolo titolo true e misura di rischio fuori. <br>
	 * @ pre: nessuna <br>
	 * @ post: nessuna<br>
	 * @execption
	 */
	public void aggiornaMinMaxVincoloSingoloTitoloPerPropostaMigliorativaMercato(
			Richiesta51 richiesta51,
			String codiceTitolo,
			Vincolo vincolo)
			throws RiskEngineException
	{
		String codiceIsin;
		InfoTitoloPPE infoTitoloPPE;
		Titolo titolo;
		Map<String, InfoTitoloPPE> infoTitoliMap = richiesta51
				.getInfoTitoliMap();

		// This applies only to mantengo titles handled on the risk side, when the CVaR improvement
		// is requested, and not to codes ending with the marker. infoTitoloPPE must exist for
		// codiceTitolo.
		infoTitoloPPE = infoTitoliMap.get(codiceTitolo);
		// --- Controllo consistenza vincolo per titoli di mantengo con misura di
		// rischio fuori soglia
		if ( (infoTitoloPPE.isTitoloInMantengo())
				&& (infoTitoloPPE.isTitoloGestitoLatoRischio())
				&& richiesta51.isMigliorativaCVar()
				&& ! (codiceTitolo
						.endsWith(PPEVariablesI.VALORE_MARCATURA
								.getValue())))
		{
			codiceIsin = GestoreTitoli.getInstance().getIsin(codiceTitolo);
			titolo = GestoreRischio.getInstance().getTitolo(codiceIsin);
			titolo.calcolaTutteMisureRischio(richiesta51
					.getParametriCalcolo());

			if (titolo.getMisure() != null)
			{
				double rischioMercato = (titolo.getMisure().getCVarp())
						/ PPEVariablesI.VALORE_NORMALIZZATORE_CVAR
								.doubleValue();

				logger.debug(codiceTitolo
						+ ": "
						+ "rischioMercato: "
						+ rischioMercato
						+ "; cvarp: "
						+ titolo.getMisure().getCVarp());

				// --- Assoluto
				double sogliaRischioMercato = ClientePPEUtils
						.getSogliaRMPerCliente(richiesta51);
				// --- Controllo effettivo su singolo titolo
				if (rischioMercato >= sogliaRischioMercato)
				{
					// --- would be better with secondocodice for case 0
					double ctvInPtfInEssere = GestoreTitoli.getInstance()
							.getCtvInPtfInEssere(
									richiesta51,
									codiceTitolo,
									codiceTitolo,
									codiceTitolo);
					// This is the held share as a fraction of the original investable amount,
					// compared directly with the constraint's min and max.
					double ctvInPtfInEsserePerc = ctvInPtfInEssere
							/ richiesta51
									.getImportoInvestibileOriginale();

					double minFC = vincolo.getMin();
					double maxFC = vincolo.getMax();
					// --- Devo aggiornare i valori del vincolo perche'
					// potenzialmente troppo stringenti vincoli che confliggono
					// con lo strumento in mantengo
					if (minFC > ctvInPtfInEsserePerc)
					{
						// A minimum above the current share cannot coexist with capping the title
						// at that share. The request is therefore marked KO before an exception
						// with a client-specific message is thrown.
						richiesta51
								.setEsitoGlobale(PPEVariablesI.VALORE_KO
										.getValue());
						GestorePPEUtils.settaRisultatoKO(richiesta51);
						logger.debug("Vincolo non ammissibile su titolo in ptf in essere per migliorativa mercato: "
								+ codiceTitolo);
						if (Util.isCliente6())
						{
							throw new RiskEngineException(
									logger,
									2,
									"non e' possibile elaborare una proposta a causa di preferenze contrastanti introdotte - (2.1)");
						}
						else if (Util.isCliente0())
						{
							throw new RiskEngineException(
									logger,
									2,
									"Non e' possibile ottenere una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo (2.1)");
						}
						else
						{
							throw new RiskEngineException(
									logger,
									2,
									"Impossibile produrre una soluzione (2.1)");
						}
					}
					// After the check above, min is at most the held share, so newMin equals the
					// current min and only max can shrink. For example, 30,000 held out of 200,000
					// gives 0.15, and a constraint [0.05, 0.25] becomes [0.05, 0.15], so the title
					// cannot go above its current share.
					double newMin = Math.min(minFC, ctvInPtfInEsserePerc);
					double newMax = Math.min(maxFC, ctvInPtfInEsserePerc);
					vincolo.setMin(newMin);
					vincolo.setMax(newMax);
				}

			}
		}
	}

	/**
	 * 
	 * <br>
	 * <br>
	 * @ controlla che la proposta migliorativa del Cliente6 abbia misura di
	 * rischio mercato (Var Portafoglio) fuori soglia.<br>
	 * @ pre: nessuna <br>
	 * @ post: nessuna<br>
	 * @param Richiesta51
	 *            richiesta51
	 * @param List
	 *            listaTitoli
	 * @return boolean .
	 * @execption
	 */
	public boolean rispettaSogliaRischioMercato6(
			Richiesta51 richiesta51,
			List<? extends TitoloType> listaTitoli)
	{
		boolean rispettaSogliaRischioMercato = false;
		// A null or empty list returns false. The list only gates the check; the measures come
		// from the request's constraint portfolio.
		if ( (listaTitoli != null) && ! (listaTitoli.isEmpty()))
		{
			PtfIsr ptfPerMisure = richiesta51.getPtfPerMisureVincolo();
			ptfPerMisure.calcolaMisureRischio(richiesta51
					.getParametriCalcolo());
			// Same scaling as the per-title Var filter. Here equality passes (<=), while a single
			// title at the threshold is removed.
			double totVarp = (ptfPerMisure.getMisure().getVarp()) / 100.;
			totVarp = totVarp
					/ PPEVariablesI.VALORE_NORMALIZZATORE_CVAR
							.doubleValue();

			double sogliaRischioMercatoVarp = (GestoreSuitability
					.getInstance()
					.getParametri(
							richiesta51.getParametriPicking()
									.getBancaRete())
					.getProfiloTolleranza(
							richiesta51.getParametriMifid().getRischio())
					.getSogliaVar()) / 1000.;

			if (totVarp <= sogliaRischioMercatoVarp)
			{
				rispettaSogliaRischioMercato = true;
			}
			logger.debug("varp ptfPerMisure RM: " + totVarp + ", soglia: "
					+ sogliaRischioMercatoVarp + ", inSoglia:"
					+ (totVarp <= sogliaRischioMercatoVarp));
		}

		return rispettaSogliaRischioMercato;
	}

	/**
	 * 
	 * <br>
	 * <br>
	 * @ controlla che la proposta migliorativa abbia misura di
	 *  rischio mercato (CVar Portafoglio) fuori soglia. La misura di
	 *  rischio della proposta è calcolata rispetto all'importo spostato cioè
	 *  si analizzano i titoli spostati. Si assume in modo conservativo che nei
	 *  titoli spostati non sia mai stato selezionato un titolo fittizio, quindi
	 *  il totCVarP in approfondimento diventa solo totCVarP. <br>
	 * @ pre: nessuna <br>
	 * @ post: nessuna<br>
	 * @param Richiesta51
	 *            richiesta51
	 * @param List
	 *            listaTitoli
	 * @return boolean .
	 * @execption
	 */
	public boolean rispettaSogliaRischioMercato(
			Richiesta51 richiesta51,
			List<? extends TitoloType> listaTitoli)
	{
		// A null or empty list returns false without computing anything.
		boolean rispettaSogliaRischioMercato = false;
		if ( (listaTitoli != null) && ! (listaTitoli.isEmpty()))
		{
			double ricchezzaTotale = richiesta51.getImportoInvestibileOriginale();
			double ricchezzaPtfMantengo = richiesta51.getCtvMantengo();
			// For cliente0 the measured portfolio is rebuilt from the list with the mantengo
			// adjustment. Otherwise the request's prepared portfolio is used, and the list only
			// gates the check.
			PtfIsr ptfPerMisure = Util.isCliente0() ? caricaPortafoglioTest(
					richiesta51, listaTitoli, true) : richiesta51
					.getPtfPerMisure();

			// For a PO renewal, the mantengo wealth used in the weighting is the countervalue of
			// the threshold portfolio, not getCtvMantengo.
			if (richiesta51.isRichiestaRinnovoPO())
			{
				PtfIsr ptfPerMisureSoglia = richiesta51.getPtfPerMisureSoglia();
				double ctvPtfPerMisureSoglia = GestorePortafogliSE.getCtvPtf(ptfPerMisureSoglia);
				ricchezzaPtfMantengo = ctvPtfPerMisureSoglia;
			}
			logger.debug("ricchezzaPtfMantengo: " + ricchezzaPtfMantengo);
			// Order matters: risk measures are computed before the marginals, and the marginal
			// percentages use the total returned by calcolaTuttiMarginal.
			ptfPerMisure.calcolaMisureRischio(richiesta51
					.getParametriCalcolo());
			double totMCVar = ptfPerMisure.calcolaTuttiMarginal(
					richiesta51.getParametriCalcolo(),
					richiesta51.getPtfInEssere());
			// --- calcolo il % del marginalCVar rispetto
			// al mercato
			ptfPerMisure.calcolaTuttiMarginalPerc(totMCVar, ptfPerMisure);

			double totCVarP = ptfPerMisure.getMisure().getCVarp()
					/ PPEVariablesI.VALORE_NORMALIZZATORE_CVAR
							.doubleValue();

			logger.debug("totCVarP: " + totCVarP);

			BucketI bucketCliente = GestoreSuitability.getInstance()
					.getBucketPerHPPrevalente(richiesta51.getParametriMifid().getHpPrevalente());

			// --- Assoluto
			double sogliaRischioMercato;
			if (Util.isCliente4())
			{
				sogliaRischioMercato = Math.min(100., new Double(richiesta51
						.getParametriMifid().getRischio()).doubleValue());
			}
			else
			{
				String codiceRischio = richiesta51.getParametriMifid().getRischio();
				sogliaRischioMercato = GestoreSuitability.getInstance().getParametri(
						richiesta51.getParametriPicking().getBancaRete()).getProfiloTolleranza(codiceRischio).getSogliaVarPerHP(bucketCliente);

			}
			// With zero total wealth the ratios are undefined, so no comparison is made and the
			// result stays false unless mantengo wealth is also zero.
			if (ricchezzaTotale != 0)
			{
				double cVarpTitoloFittizio = Util.isCliente0()?calcolaCVarpTitolo(
						PPEVariablesI.ISIN_FITTIZIO.getValue(),
						richiesta51.getParametriCalcolo()):0;
				logger.debug("cVarpTitoloFittizio: " + cVarpTitoloFittizio);
				// Mantengo risk is weighted by its share and the rest by the CVaR of the fittizio
				// title. For example, totCVarP 4 with mantengo 60,000 of 100,000 and fittizio 0
				// gives 4*0.6 + 0*0.4 = 2.4. Outside cliente0 the fittizio term is always 0. For
				// cliente0 the blend is replaced by totCVarP on the next line.
				double valore = totCVarP
						* (ricchezzaPtfMantengo / ricchezzaTotale)
						+ cVarpTitoloFittizio
						* ((ricchezzaTotale - ricchezzaPtfMantengo) / ricchezzaTotale);
				// -- caso test non esiste un titolo fittizio
				valore = Util.isCliente0()?totCVarP:valore;
				logger.debug("valoreTest: " + valore);
				if (valore <= sogliaRischioMercato)
				{
					rispettaSogliaRischioMercato = true;
				}
			}
			// Zero mantengo wealth always passes. This overrides any result above, including the
			// zero-total case that skips the comparison.
			if (ricchezzaPtfMantengo == 0)
			{
				rispettaSogliaRischioMercato = true;
			}
		}

		return rispettaSogliaRischioMercato;
	}

	/**
	 * @ Calcola il CVarp del titolo indicato; 0 se il titolo o le misure
	 *   non sono disponibili.<br>
	 * @param codiceTitolo
	 * @param parametriCalcolo
	 * @return CVarp del titolo
	 */
	private double calcolaCVarpTitolo(String codiceTitolo,
										IParametriCalcolo parametriCalcolo)
	{
		SaldoIsr saldo = new SaldoIsr();
		saldo.setCodice(codiceTitolo);
		// The title must be found before measures can be computed. An unknown code, or a title
		// without measures, yields 0.
		saldo.trovaTitolo();
		saldo.calcolaMisureRischio(parametriCalcolo);
		if(saldo.getTitolo()!=null && saldo.getTitolo().getMisure()!=null)
		{
			return saldo.getTitolo().getMisure().getCVarp();
		}
		else
		{
			return 0;
		}
	}

	/**
	 * 
	 * <br>
	 * @ Meccanismo di rimozione dei Titoli  per il rischio di credito. In linea
	 *   del tutto generale per i clienti si rimuovono i titoli che non verificano
	 *   la soglia del rischio di crediti. <br>
	 * @ pre: nessuna <br>
	 * @ post: nessuna<br>
	 * @param Richiesta51
	 *            richiesta51
	 * @param List
	 *            listaTitoli
	 * @return List dei titoli rimasti
	 * @execption
	 */
	public List<? extends TitoloType> eliminaTitoliPerPropostaMigliorativaCredito(
			Richiesta51 richiesta51,
			List<? extends TitoloType> listaTitoli)
	{
		TitoloPPE titoloPPE;
		String codiceTitolo;
		InfoTitoloPPE infoTitoloPPE;
		String codiceIsin;
		SaldoIsr saldo;
		ListIterator<? extends TitoloType> listaTitoliIterator = listaTitoli
				.listIterator();
		Map<String, InfoTitoloPPE> infoTitoliMap = richiesta51
				.getInfoTitoliMap();
		while (listaTitoliIterator.hasNext())
		{
			titoloPPE = (TitoloPPE)listaTitoliIterator.next();
			codiceTitolo = titoloPPE.getCodice();
			infoTitoloPPE = infoTitoliMap.get(codiceTitolo);
			// non per titoli in mantengo, titoli in scadenza, titoli in
			// vicnolo.
			if ( ! (infoTitoloPPE.isTitoloInMantengo())
					&& ! (infoTitoloPPE.isTitoloInScadenza())
					&& !infoTitoloPPE.isTitoloInVincoloRinnovoPOfasePrePicking())
			{
				saldo = new SaldoIsr();
				codiceIsin = GestoreTitoli.getInstance().getIsin(
						codiceTitolo);
				saldo.setTitoloIsr(GestoreIsr.getInstance().getTitoloIsr(
						codiceIsin));
				// Unit exposure makes the expected loss depend on the title alone.
				saldo.setValoreEsp(1.);

				saldo.calcolaMisureIsr(richiesta51.getParametriCalcolo());
				if (saldo.getMisureIsrSaldo() != null)
				{
					double rischioCredito = ( ClientePPEUtils
							.getExpectedLossPerCliente(saldo)) * 100.;
					double sogliaRischioCredito = ClientePPEUtils
							.getSogliaRCPerCliente(richiesta51);
					// --- casistica rischio credito quarto cliente
					if (Util.isCliente4())
					{
						// cliente4 replaces the threshold with its per-title MiFID credit value,
						// capped at 100.
						sogliaRischioCredito = Math.min(
								100.,
								new Double(richiesta51.getParametriMifid()
										.getRischioCreditoTitolo()
										.doubleValue()).doubleValue());
					}

					// A title exactly at the threshold is removed.
					if (rischioCredito >= sogliaRischioCredito)
					{
						listaTitoliIterator.remove();
					}
				}
				else
				{
					// A title without ISR measures is removed.
					listaTitoliIterator.remove();
				}
			}
		}

		return listaTitoli;
	}

	/**
	 * 
	 * <br>
	 * @ aggiornamento del vincolo singolo titolo per concentrazione con soglie
	 *   sui titoli in mantengo <br>
	 * @ pre: nessuna <br>
	 * @ post: nessuna<br>
	 * @execption
	 */
	public void aggiornaMinMaxVincoloSingoloTitoloPerConcentrazione(
			Richiesta51 richiesta51,
			String codiceTitolo,
			Vincolo vincolo)
			throws RiskEngineException
	{
		InfoTitoloPPE infoTitoloPPE;
		Map<String, InfoTitoloPPE> infoTitoliMap = richiesta51
				.getInfoTitoliMap();

		// Unlike the other constraint updates, a title missing from the map is skipped, and no
		// risk measure is checked. Being in mantengo outside the concentration threshold is enough
		// to cap the constraint at the held share.
		infoTitoloPPE = infoTitoliMap.get(codiceTitolo);
		// --- Controllo consistenza vincolo per titoli di mantengo che non
		// verificano le soglie di concentrazione.
		if ( infoTitoloPPE != null && (infoTitoloPPE
				.isTitoloInMantengoFuoriSogliaConcentrazione()))
		{
			// --- would be better with secondocodice for case 0
			double ctvInPtfInEssere = GestoreTitoli.getInstance()
					.getCtvInPtfInEssere(
							richiesta51,
							codiceTitolo,
							codiceTitolo,
							codiceTitolo);
			double ctvInPtfInEsserePerc = ctvInPtfInEssere
					/ richiesta51
							.getImportoInvestibileOriginale();

			double minFC = vincolo.getMin();
			double maxFC = vincolo.getMax();
			// --- Devo aggiornare i valori del vincolo perche'
			// potenzialmente troppo stringenti vincoli che confliggono con lo
			// strumento in mantengo
			if (minFC > ctvInPtfInEsserePerc)
			{
				richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO
						.getValue());
				GestorePPEUtils.settaRisultatoKO(richiesta51);
				logger.debug("Vincolo non ammissibile su titolo in ptf in essere per concentrazione: "
						+ codiceTitolo);
				throw new RiskEngineException(
						logger,
						2,
						"non e' possibile elaborare una proposta a causa di preferenze contrastanti introdotte - (2.1)");
			}
			// Same clamp as the other updates: min is unchanged after the check, and max is capped
			// at the held share. Only the first message applies here, for every client.
			double newMin = Math.min(minFC, ctvInPtfInEsserePerc);
			double newMax = Math.min(maxFC, ctvInPtfInEsserePerc);
			vincolo.setMin(newMin);
			vincolo.setMax(newMax);
		}
	}

	/**
	 * 
	 * <br>
	 * @ aggiornamento del vincolo singolo titolo per migliorativa di credito di
	 *   un titolo in mantengo con vincolo singolo titolo true e rischio capital
	 *   adequacy (Rischio di Credito) fuori soglia. <br>
	 * @ pre: nessuna <br>
	 * @ post: nessuna<br>
	 * @execption
	 */
	public void aggiornaMinMaxVincoloSingoloTitoloPerPropostaMigliorativaCredito(
			Richiesta51 richiesta51,
			String codiceTitolo,
			Vincolo vincolo)
			throws RiskEngineException
	{
		SaldoIsr saldo;
		String codiceIsin;
		Map<String, InfoTitoloPPE> infoTitoliMap = richiesta51
				.getInfoTitoliMap();

		// Precondition: codiceTitolo has an entry in infoTitoliMap. Only mantengo titles handled
		// on the risk side, with the credit improvement requested and no marker suffix, are
		// considered.
		InfoTitoloPPE infoTitoloPPE = infoTitoliMap.get(codiceTitolo);
		// --- Controllo consistenza vincolo per titoli di mantengo con
		// misura di rischio capital adequacy (Rischio di Credito) fuori soglia
		if ( (infoTitoloPPE.isTitoloInMantengo())
				&& (infoTitoloPPE.isTitoloGestitoLatoRischio())
				&& (richiesta51
						.isMigliorativaCredito())
				&& !codiceTitolo
						.endsWith(PPEVariablesI.VALORE_MARCATURA
								.getValue()))
		{
			// Exposure is set to 1, so the expected loss depends on the title and not on any
			// position size. It is scaled by 100 below to compare with the threshold.
			saldo = new SaldoIsr();
			codiceIsin = GestoreTitoli.getInstance().getIsin(codiceTitolo);
			saldo.setTitoloIsr(GestoreIsr.getInstance().getTitoloIsr(
					codiceIsin));
			saldo.setValoreEsp(1.);
			saldo.calcolaMisureIsr(richiesta51.getParametriCalcolo());
			if (saldo.getMisureIsrSaldo() != null)
			{

				double rischioCredito = ( ClientePPEUtils
						.getExpectedLossPerCliente(saldo)) * 100.;
				double sogliaRischioCredito = ClientePPEUtils
						.getSogliaRCPerCliente(richiesta51);
				// --- Controllo effettivo su singolo titolo
				if (rischioCredito >= sogliaRischioCredito)
				{
					// --- would be better with secondocodice for case 0
					double ctvInPtfInEssere = GestoreTitoli.getInstance()
							.getCtvInPtfInEssere(
									richiesta51,
									codiceTitolo,
									codiceTitolo,
									codiceTitolo);
					double ctvInPtfInEsserePerc = ctvInPtfInEssere
							/ richiesta51
									.getImportoInvestibileOriginale();

					double minFC = vincolo.getMin();
					double maxFC = vincolo.getMax();
					// --- Devo aggiornare i valori del vincolo perche'
					// potenzialmente troppo stringenti vincoli che confliggono
					// con lo strumento in mantengo
					if (minFC > ctvInPtfInEsserePerc)
					{
						richiesta51
								.setEsitoGlobale(PPEVariablesI.VALORE_KO
										.getValue());
						GestorePPEUtils.settaRisultatoKO(richiesta51);
						logger.debug("Vincolo non ammissibile su titolo in ptf in essere per migliorativa credito: "
								+ codiceTitolo);
						if (Util.isCliente6())
						{
							throw new RiskEngineException(
									logger,
									2,
									"non e' possibile elaborare una proposta a causa di preferenze contrastanti introdotte - (2.1)");
						}
						else if (Util.isCliente0())
						{
							throw new RiskEngineException(
									logger,
									2,
									"Non e' possibile ottenere una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo (2.1)");
						}
						else
						{
							throw new RiskEngineException(
									logger,
									2,
									"Impossibile produrre una soluzione (2.1)");
						}
					}
					double newMin = Math.min(minFC, ctvInPtfInEsserePerc);
					double newMax = Math.min(maxFC, ctvInPtfInEsserePerc);
					vincolo.setMin(newMin);
					vincolo.setMax(newMax);
				}
			}
		}
	}

	/**
	 * 
	 * <br>
	 * <br>
	 * @ controlla che la proposta migliorativa abbia misura di rischio capital
	 *   requirements (Rischio di Credito) non fuori soglia. Nel portafoglio complessivo
	 *   si sommano al valore della proposta migliorativa il valore della ricchezza
	 *   del mantengo. nel portafoglio per le misure si scartano i titoli in mantengo
	 *   non gestiti lato rischio. Prima della pick si utilizza una soglia elastica
	 *   basata su un scostamento percentuale rispetto alla soglia di adaguatezza. 
	 *   <br>
	 * @ pre: nessuna <br>
	 * @ post: nessuna<br>
	 * @param Richiesta51
	 *            richiesta51
	 * @param ParametriSessionePicking
	 *            parametri
	 * @param List
	 *            listaTitoli
	 * @return boolean .
	 * @execption
	 */
	public boolean rispettaSogliaRischioCredito(
			Richiesta51 richiesta51,
			ParametriSessionePicking parametri,
			List<? extends TitoloType> listaTitoli)
	{
		// A null or empty list returns false and leaves the picking parameters untouched.
		boolean rispettaSogliaRischioCredito = false;
		if ( (listaTitoli != null) && ! (listaTitoli.isEmpty()))
		{
			double ricchezzaTotale = richiesta51.getImportoInvestibileOriginale();
			double ricchezzaPtfMantengo = richiesta51.getCtvMantengo();
			PtfIsr ptfPerMisureSoglia = richiesta51.getPtfPerMisureSoglia();

			if (richiesta51.isRichiestaRinnovoPO())
			{
				double ctvPtfPerMisureSoglia = GestorePortafogliSE.getCtvPtf(ptfPerMisureSoglia);
				ricchezzaPtfMantengo = ctvPtfPerMisureSoglia;
			}

			PtfIsr ptfPerMisureVincolo = richiesta51.getPtfPerMisureVincolo();
			SupplierPPE supp = (SupplierPPE)richiesta51.getSupplier();
			// Measures must exist before processaPtf aggregates them, and the aggregated EL/UL
			// values are read right after.
			ptfPerMisureSoglia.calcolaMisureRischio(richiesta51
					.getParametriCalcolo());
			ptfPerMisureVincolo.calcolaMisureRischio(richiesta51
					.getParametriCalcolo());
			supp.processaPtf(ptfPerMisureSoglia,
					richiesta51.getParametriCalcolo(),
					richiesta51.getTipologiaRaggruppamento());
			supp.processaPtf(ptfPerMisureVincolo,
					richiesta51.getParametriCalcolo(),
					richiesta51.getTipologiaRaggruppamento());

			double rischioCreditoPerSoglia = ptfPerMisureSoglia
					.getMisureIsrAggregazione().getEl1y_perc_se();
			double rischioCreditoPerVincolo = ptfPerMisureVincolo
					.getMisureIsrAggregazione().getEl1y_perc_se();
			// --- casistica rischio credito quarto cliente
			if (Util.isCliente4())
			{
				// cliente4 is measured on one-year UL instead of EL, and both portfolios switch
				// together.
				rischioCreditoPerSoglia = ptfPerMisureSoglia
						.getMisureIsrAggregazione().getUl1y_perc();
				rischioCreditoPerVincolo = ptfPerMisureVincolo
						.getMisureIsrAggregazione().getUl1y_perc();

			}



			// Assoluto
			double sogliaRischioCredito;
			if (Util.isCliente4())
			{
				// For cliente4 the MiFID credit value is divided by 100 in the same way, and the
				// result is capped at 100.
				sogliaRischioCredito = Math.min(100., new Double(richiesta51
						.getParametriMifid().getRischioCredito())
						.doubleValue() / 100.);
			}
			else
			{
				String codiceRischio = richiesta51.getParametriMifid().getRischio();
				// Thresholds are divided by 100 before the comparison; for example, a threshold of
				// 2 is compared as 0.02.
				sogliaRischioCredito = GestoreSuitability.getInstance().getParametri(
						richiesta51.getParametriPicking().getBancaRete()).getProfiloTolleranza(codiceRischio).getSogliaRC() / 100.;

			}

			if (ricchezzaTotale != 0)
			{
				double valorePerSoglia = rischioCreditoPerSoglia
						* (ricchezzaPtfMantengo / ricchezzaTotale);
				double valorePerVincolo = rischioCreditoPerVincolo;
				// The elastic factor scales the constraint-portfolio risk before the comparison.
				// Passing here sets no picking parameter.
				if (valorePerVincolo
						* PPEVariablesI.FATTORE_ELASTICO_PREPICK
								.doubleValue() <= sogliaRischioCredito)
				{
					rispettaSogliaRischioCredito = true;
				}
				else
				{
					// --- Imposto il vincolo che rappresenta l'impatto sul
					// rischio di crediti del mantengo.
					PtfIsr orig = richiesta51.getPtfInEssere();
					orig.calcolaTutteMisureRischio(richiesta51
							.getParametriCalcolo());
					supp.processaPtf(orig, richiesta51.getParametriCalcolo(),
							richiesta51.getTipologiaRaggruppamento());
					if(orig.getMisureIsrAggregazione()!=null)
					{
						// This is the credit-risk target for the picking: the mantengo
						// contribution plus the threshold applied to the remaining share. For
						// example, EL 0.01 on the threshold portfolio, mantengo 60% of the total
						// and threshold 0.02 give 0.01*0.6 + 0.02*0.4 = 0.014. The method still
						// returns false on this path; the value only feeds the picking parameters.
						parametri
							.setRischioCredito(valorePerSoglia
									+ sogliaRischioCredito
											* ((ricchezzaTotale - ricchezzaPtfMantengo) / ricchezzaTotale));
					}
					if(Util.isCliente0())
					{
						// For cliente0 the target is overwritten with the higher of the current
						// portfolio's EL and the client threshold, so it never drops below the
						// existing EL. The delta is the threshold, converted to UL when credit is
						// measured in EL1Y, times the share outside mantengo. For example,
						// threshold 0.02 and mantengo 60% give 0.02*0.4 = 0.008 before any
						// conversion.
						double sogliaRichiesta = ClientePPEUtils.getSogliaRCPerCliente(richiesta51)/100.;
						double sogliaOldEL = orig
								.getMisureIsrAggregazione().getEl1y_perc_se();
						double sogliaAdeguatezza = Math.max(sogliaOldEL, sogliaRichiesta);
						parametri.setRischioCredito(sogliaAdeguatezza);
						double sogliaRichiestaUL = sogliaRichiesta;
						if(PAAEngineVariablesI.UNITA_MISURA_CREDITO.getValue().equalsIgnoreCase("EL1Y"))
						{
							sogliaRichiestaUL = DatiOttimizzazione.EL2UL(sogliaRichiesta);
						}
						parametri.setRischioCreditoDelta(sogliaRichiestaUL*(1-(ricchezzaPtfMantengo / ricchezzaTotale)));
					}

				}
			}
			// Zero mantengo wealth always passes, whatever the comparison gave.
			if (ricchezzaPtfMantengo == 0)
			{
				rispettaSogliaRischioCredito = true;
			}
		}
		return rispettaSogliaRischioCredito;
	}

	/**
	 * 
	 * <br>
	 * <br>
	 * @ controlla che la proposta migliorativa abbia il controllo liquidabilita'
	 *   non fuori soglia. <br>
	 * @ pre: nessuna <br>
	 * @ post: nessuna<br>
	 * @param Richiesta51
	 *            richiesta51
	 * @param List
	 *            listaTitoli
	 * @return boolean .
	 * @execption
	 */
	public boolean rispettaSogliaLiquidabilita(Richiesta51 richiesta51,
												List<? extends TitoloType> listaTitoli)
	{
		// The test portfolio has no mantengo delta adjustment. cliente6 uses its own control, and
		// only esito 0 passes.
		PtfIsr ptfTest = caricaPortafoglioTest(richiesta51, listaTitoli, false);
		RichiestaSuitability richiesta = caricaRichiesta31(ptfTest,
				richiesta51);
		ControlloSuitabilityI controllo = !Util.isCliente6()?ControlloSuitabilityFactory
				.getInstance().getControllo("LIQMIGL"):ControlloSuitabilityFactory
						.getInstance().getControllo("LIQMIGL_6");
		RisultatoControlloCompleto risultato = controllo
				.eseguiCheck(richiesta);

		return (risultato.getRisultatoComplessivo().getEsito() == 0);
	}

	/**
	 * 
	 * <br>
	 * @ Meccanismo di rimozione dei Titoli  per il rischio di costo. In linea
	 *   del tutto generale per i clienti si rimuovono i titoli illiquidi. <br>
	 * @ pre: nessuna <br>
	 * @ post: nessuna<br>
	 * @param Richiesta51
	 *            richiesta51
	 * @param List
	 *            listaTitoli
	 * @return List dei titoli rimasti
	 * @execption
	 */
	public List<? extends TitoloType> eliminaTitoliPerPropostaMigliorativaCosti(
			Richiesta51 richiesta51,
			List<? extends TitoloType> listaTitoli)
	{
		TitoloPPE titoloPPE;
		String codiceTitolo;
		InfoTitoloPPE infoTitoloPPE;
		ListIterator<? extends TitoloType> listaTitoliIterator = listaTitoli
				.listIterator();
		Map<String, InfoTitoloPPE> infoTitoliMap = richiesta51
				.getInfoTitoliMap();
		while (listaTitoliIterator.hasNext())
		{
			titoloPPE = (TitoloPPE)listaTitoliIterator.next();
			codiceTitolo = titoloPPE.getCodice();

			// Outside cliente3, illiquid titles are removed unless they are in mantengo, expiring,
			// or under the PO renewal constraint. For cliente3 only the horizon counts:
			// non-mantengo titles whose horizon index is at or above getBucketKOcosti are removed,
			// and -1 turns this filter off. The bucket is set by rispettaSogliaCosti through
			// detBuckKOcosti.
			infoTitoloPPE = infoTitoliMap.get(codiceTitolo);
			// non per titoli in mantengo, titoli in scadenza, titoli in
			// vicnolo.
			if ( //Escludo dal controllo i clienti 3
				 !Util.isCliente3()
				&& !infoTitoloPPE.isTitoloInMantengo()
				&& !infoTitoloPPE.isTitoloInScadenza()
				&& !infoTitoloPPE.isTitoloInVincoloRinnovoPOfasePrePicking()
				&& infoTitoloPPE.isTitoloIlliquido())
			{
				listaTitoliIterator.remove();
			}
			else if(Util.isCliente3()
					&& !infoTitoloPPE.isTitoloInMantengo()
					&& richiesta51.getBucketKOcosti()!= -1
					&& titoloPPE.getIndiceOrizzonteTemporale()>= richiesta51.getBucketKOcosti())
			{
				listaTitoliIterator.remove();
			}
		}
		return listaTitoli;
	}

	/**
	 * 
	 * <br>
	 * @ aggiornamento del vincolo singolo titolo in mantengo con liquidabilita'
	 *   fuori soglia. <br>
	 * @ pre: nessuna <br>
	 * @ post: nessuna<br>
	 * @execption
	 */
	public void aggiornaMinMaxVincoloSingoloTitoloPerPropostaMigliorativaCosti(
			Richiesta51 richiesta51,
			String codiceTitolo,
			Vincolo vincolo)
			throws RiskEngineException
	{
		InfoTitoloPPE infoTitoloPPE;
		Map<String, InfoTitoloPPE> infoTitoliMap = richiesta51
				.getInfoTitoliMap();
		// Precondition: codiceTitolo has an entry in infoTitoliMap. Only illiquid mantengo titles,
		// with the cost improvement requested and no marker suffix, are considered.
		infoTitoloPPE = infoTitoliMap.get(codiceTitolo);
		// --- Controllig consistenza vincolo per titoli di mantengo con
		// liquidabilita' fuori soglia
		if ( (infoTitoloPPE.isTitoloInMantengo())
				&& (infoTitoloPPE.isTitoloIlliquido())
				&& (richiesta51.isMigliorativaCosti())
				&& !codiceTitolo
						.endsWith(PPEVariablesI.VALORE_MARCATURA
								.getValue()))
		{
			// --- would be better with secondocodice for case 0
			double ctvInPtfInEssere = GestoreTitoli.getInstance()
					.getCtvInPtfInEssere(
							richiesta51,
							codiceTitolo,
							codiceTitolo,
							codiceTitolo);
			double ctvInPtfInEsserePerc = ctvInPtfInEssere
					/ richiesta51
							.getImportoInvestibileOriginale();

			double minFC = vincolo.getMin();
			double maxFC = vincolo.getMax();
			// --- Devo aggiornare i valori del vincolo perche'
			// potenzialmente troppo stringenti vincoli che confliggono con lo
			// strumento in mantengo
			if (minFC > ctvInPtfInEsserePerc)
			{
				richiesta51
						.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
				GestorePPEUtils.settaRisultatoKO(richiesta51);
				logger.debug("Vincolo non ammissibile su titolo in ptf in essere per migliorativa costi: "
						+ codiceTitolo);
				if (Util.isCliente6())
				{
					throw new RiskEngineException(
							logger,
							2,
							"non e' possibile elaborare una proposta a causa di preferenze contrastanti introdotte - (2.1)");
				}
				else if (Util.isCliente0())
				{
					throw new RiskEngineException(
							logger,
							2,
							"Non e' possibile ottenere una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo (2.1)");
				}
				else
				{
					throw new RiskEngineException(
							logger,
							2,
							"Impossibile produrre una soluzione (2.1)");
				}
			}
			// Same clamp as the other updates: min stays, and max is capped at the held share.
			double newMin = Math.min(minFC, ctvInPtfInEsserePerc);
			double newMax = Math.min(maxFC, ctvInPtfInEsserePerc);
			vincolo.setMin(newMin);
			vincolo.setMax(newMax);
		}
	}

	/**
	 * 
	 * <br>
	 * @ filtraggio Titoli che non sono compatibili con il controllo ISVAP. <br>
	 * @ pre: nessuna <br>
	 * @ post: nessuna<br>
	 * @param Richiesta51
	 *            richiesta51
	 * @param List
	 *            listaTitoli
	 * @execption
	 */
	public void filtroControlloIsvap(Richiesta51 richiesta51,
										List<? extends TitoloType> listaTitoli)
	{
		// The ISVAP check runs before the emptiness test, so it executes even for a null or empty
		// list, on empty portfolios.
		RichiestaSuitability richiesta = caricaRichiesta31TestIsvap(
				richiesta51, listaTitoli);
		ControlloSuitabilityI controllo = ControlloSuitabilityFactory
				.getInstance().getControllo("ISVAP");
		RisultatoControlloCompleto risultato = controllo
				.eseguiCheck(richiesta);
		if ( (listaTitoli != null) && ! (listaTitoli.isEmpty()))
		{

			ListIterator<? extends TitoloType> listaTitoliIterator = listaTitoli
					.listIterator();
			while (listaTitoliIterator.hasNext())
			{
				TitoloPPE titoloPPE = (TitoloPPE)listaTitoliIterator.next();
				String codiceTitolo = titoloPPE.getCodice();
				RisultatoControllo risultatoControllo = risultato
						.getRisultatoControllo(codiceTitolo);
				// Only esito 2 removes a title. Other outcomes, and titles with no result, are
				// kept.
				if ( (risultatoControllo != null)
						&& (risultatoControllo.getEsito() == 2))
				{
					logger.debug("rimosso titolo per inadeguatezza isvap: "
							+ codiceTitolo);
					listaTitoliIterator.remove();
				}
			}
		}
		return;
	}

	/**
	 * 
	 * <br>
	 * @ controlla che la proposta migliorativa rispetti il controllo
	 *   unificato di liquidabilita' e costi. <br>
	 * @ pre: nessuna <br>
	 * @ post: nessuna<br>
	 * @param Richiesta51
	 *            richiesta51
	 * @param List
	 *            listaTitoli
	 * @return boolean .
	 * @execption
	 */
	public boolean rispettaSogliaControlloUnificatoLiquidabilitaCosti(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli)
	{
		// Same structure as the liquidity check: no mantengo adjustment, a cliente6-specific
		// control, and a pass only on esito 0.
		PtfIsr ptfTest = caricaPortafoglioTest(richiesta51, listaTitoli, false);
		RichiestaSuitability richiesta = caricaRichiesta31(ptfTest,richiesta51);
		ControlloSuitabilityI controllo = !Util.isCliente6()?ControlloSuitabilityFactory.getInstance().getControllo("TMDMIGL"):ControlloSuitabilityFactory.getInstance().getControllo("TMDMIGL_6");
		RisultatoControlloCompleto risultato = controllo.eseguiCheck(richiesta);
		return (risultato.getRisultatoComplessivo().getEsito() == 0);
	}



	/**
	 * 
	 * <br>
	 * @ controlla che il controllo di concentrazione dei complessi sia
	 *   rispettato sia dal portafoglio in essere sia dalla proposta. <br>
	 * @ pre: nessuna <br>
	 * @ post: nessuna<br>
	 * @param Richiesta51
	 *            richiesta51
	 * @param List
	 *            listaTitoli
	 * @return boolean .
	 * @execption
	 */
	public boolean rispettaSogliaControlloConcentrazioneComplessiUbi(Richiesta51 richiesta51,
															List<? extends TitoloType> listaTitoli)
	{
		ControlloSuitabilityI controllo = ControlloSuitabilityFactory.getInstance().getControllo("COMPL");
		// --- controllo sul portafoglio in essere
		RichiestaSuitability richiestaOrig = caricaRichiesta31(richiesta51.getPtfInEssere(),richiesta51);
		// Both the current portfolio and the mantengo-adjusted proposal must pass. Both checks
		// always run, the current one first.
		RisultatoControlloCompleto risultatoOrig = controllo.eseguiCheck(richiestaOrig);
		// --- controllo sul portafoglio nuovo
		PtfIsr ptfTest = caricaPortafoglioTest(richiesta51, listaTitoli, true);
		RichiestaSuitability richiestaTest = caricaRichiesta31(ptfTest,richiesta51);
		RisultatoControlloCompleto risultatoTest = controllo.eseguiCheck(richiestaTest);

		return (risultatoOrig.getRisultatoComplessivo().getEsito() == 0)
				&& (risultatoTest.getRisultatoComplessivo().getEsito() == 0);
	}

	/**
	 * 
	 * <br>
	 * <br>
	 * @ controlla che la proposta migliorativa abbia costo totale,
	 *  nella nuova soluzione, non fuori soglia. <br>
	 * @ pre: nessuna <br>
	 * @ post: nessuna<br>
	 * @param Richiesta51
	 *            richiesta51
	 * @param List
	 *            listaTitoli
	 * @return boolean .
	 * @execption
	 */
	public boolean rispettaSogliaCosti(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli)
	{
		PtfIsr ptfTest = caricaPortafoglioTest(richiesta51, listaTitoli, false);
		RichiestaSuitability richiesta = caricaRichiesta31(ptfTest,richiesta51);
		ControlloSuitabilityI controllo = ControlloSuitabilityFactory.getInstance().getControlloCosti();
		RisultatoControlloCompleto risultato = controllo.eseguiCheck(richiesta);
		
		boolean inS = risultato.getRisultatoComplessivo().getEsito() == 0;
		// Only for cliente3 does a failure record the out-of-threshold bucket on the request,
		// which eliminaTitoliPerPropostaMigliorativaCosti then uses to drop titles.
		if(Util.isCliente3() && !inS)
		{
			detBuckKOcosti(richiesta51, risultato);
		}
		return  inS;
		
	}

	/**
	 * @ Ricava dalla descrizione del risultato costi il bucket fuori soglia
	 *   e lo imposta sulla richiesta.<br>
	 * @param richiesta51
	 * @param risultato
	 */
	private void detBuckKOcosti(Richiesta51 richiesta51, RisultatoControlloCompleto risultato)
	{
		String descrizione = risultato.getRisultatoComplessivo().getDescrizione();
		if(descrizione!=null)
		{
			//Costi (Valore scarto: 0.0023900000)), dalla soglia riportata vado a cercare in quale bucket si trova Cliente3
			String[] fields1 = descrizione.split(":");
			// The description must split into exactly three parts on ':', and its middle part into
			// exactly three on GestoreErrori.DEFAULT_SEPARATOR. Any other shape leaves the bucket
			// on the request unchanged.
			if(fields1!=null && fields1.length==3)
			{
				//1) Cliente3 nel bucket 3 - [sotto cerco bucket oltre al 3] 0),  ->
				String[] fields2 = fields1[1].split(GestoreErrori.DEFAULT_SEPARATOR);
				if(fields2!=null && fields2.length ==3)
				{
					//ora ho il bucket
					String bCode = fields2[0].trim();
					// The bucket is stored one lower and floored at 0. For example, bucket 3 is
					// stored as 2, so titles with horizon index 2 or more are dropped. Buckets 0
					// and 1 both give 0.
					int bCodeI = 0;
					try
					{
						bCodeI = Integer.parseInt(bCode);
					}
					catch (NumberFormatException e)
					{
						// An unparsable bucket leaves 0, which is then stored as 0, the same as
						// bucket 1.
						e.printStackTrace();
					}
					//scettamento bucket
					richiesta51.setBucketKOcosti(Math.max(bCodeI-1, 0));
				}
			}
		}
	}

	/**
	 * 
	 * <br>
	 * @ costruzione richiesta31 di test partendo dai titoli della proposta
	 * TOLTI I TITOLI IN MANTENGO.<br>
	 * @ pre: nessuna<br>
	 * @ post: nessuna<br>
	 * @param Richiesta51
	 *            richiesta51
	 * @param List
	 *            listaTitoli
	 * @return RichiestaSuitability
	 * @execption
	 */
	private RichiestaSuitability caricaRichiesta31TestIsvap(
			Richiesta51 richiesta51,
			List<? extends TitoloType> listaTitoli)
	{
		PtfIsr ptfTestOrig = new PtfIsr();
		PtfIsr ptfTestDelta = new PtfIsr();
		if ( (listaTitoli != null) && ! (listaTitoli.isEmpty()))
		{
			ListIterator<? extends TitoloType> listaTitoliIterator = listaTitoli
					.listIterator();
			while (listaTitoliIterator.hasNext())
			{
				TitoloPPE titoloPPE = (TitoloPPE)listaTitoliIterator.next();
				String codiceTitolo = titoloPPE.getCodice();
				// Titles with no entry in the map, and mantengo titles, are left out of both test
				// portfolios.
				InfoTitoloPPE infoTitoloPPE = richiesta51.getInfoTitoliMap()
						.get(codiceTitolo);
				// non trovato perche' marcato ?
				if ( (infoTitoloPPE != null)
						&& ( !infoTitoloPPE.isTitoloInMantengo()))
				{
					PtfIsr ptfInEssere = richiesta51.getPtfInEssere();
					boolean titoloTrovato = false;
					// --- costruisco ctv da passare al controllo ISVAP
					for (Iterator iterator = ptfInEssere.getSaldi()
							.iterator(); iterator.hasNext();)
					{
						SaldoSuitability saldo = (SaldoSuitability)iterator
								.next();
						// Outside cliente6 the holding is matched on catalog code. For cliente6 it
						// is matched on complete code, and only for non-composite holdings. Only
						// the first match is used.
						if ( ( ! (Util.isCliente6()) && saldo
								.getCodiceCatalogo().equalsIgnoreCase(
										codiceTitolo))
								|| ((Util.isCliente6()) && saldo
										.getCodiceCompleto()
										.equalsIgnoreCase(codiceTitolo)
										&& !saldo.isSaldoCodiceComposto()))
						{
							titoloTrovato = true;
							SaldoSuitability saldoOrig = (SaldoSuitability)saldo
									.clone();
							ptfTestOrig.add(saldoOrig);
							// The delta holds one unit of the title, while the original holds the
							// current position (or 0 when the title is not held). Each title is
							// thus tested as a one-unit addition to its holding.
							double vrDelta = GestorePPEUtils
									.getValoreRichiesta(codiceTitolo, 1, 0);
							SaldoSuitability saldoDelta = new SaldoSuitability(
									codiceTitolo, 1.,
									0, vrDelta, null, null);
							ptfTestDelta.add(saldoDelta);
							break;
						}
					}
					if ( !titoloTrovato)
					{
						double vrOrig = GestorePPEUtils.getValoreRichiesta(
								codiceTitolo, 0, 0);
						SaldoSuitability saldoOrig = new SaldoSuitability(
								codiceTitolo, 0.,
								0, vrOrig, null, null);
						ptfTestOrig.add(saldoOrig);
						double vrDelta = GestorePPEUtils.getValoreRichiesta(
								codiceTitolo, 1, 0);
						SaldoSuitability saldoDelta = new SaldoSuitability(
								codiceTitolo, 1.,
								0, vrDelta, null, null);
						ptfTestDelta.add(saldoDelta);
					}
				}
			}
		}
		Richiesta31 richiesta31 = new Richiesta31();
		richiesta31.setPtf(ptfTestOrig);
		// The same object serves as both the current and the original portfolio.
		richiesta31.setPtfOriginale(ptfTestOrig);
		richiesta31.setPtfDelta(ptfTestDelta);
		richiesta31.setParametriMifid(richiesta51.getParametriMifid());

		return richiesta31;
	}

	/**
	 * 
	 * <br>
	 * @ costruzione portafoglio di test partendo dai titoli della proposta con
	 *   peso originale<br>
	 * @ pre: nessuna<br>
	 * @ post: nessuna<br>
	 * @param Richiesta51
	 *            richiesta51
	 * @param List
	 *            listaTitoli
	 * @param boolean usaPtfMantengo e' possibile ricostruire il test con
	 *                titoli in mantengo alle stesse quota
	 * @return PtfIsr
	 * @execption
	 */
	private PtfIsr caricaPortafoglioTest(Richiesta51 richiesta51,
											List<? extends TitoloType> listaTitoli,
											boolean usaPtfmantengo)
	{
		PtfIsr ptfTest = new PtfIsr();
		Strategia strategia = richiesta51.getStrategiaEffettiva();
		double ctvTotale = 0;
		if ( (listaTitoli != null) && ! (listaTitoli.isEmpty()))
		{
			ListIterator<? extends TitoloType> listaTitoliIterator = listaTitoli
					.listIterator();
			// The strategy must be non-null whenever the list is non-empty.
			boolean mantieniIlliquidi = strategia.getVincoloMantieniIlliquidi() == 1;
			boolean mantieniMantengo = strategia.getVincoloMantengo() == 1;
			while (listaTitoliIterator.hasNext())
			{
				TitoloPPE titoloPPE = (TitoloPPE)listaTitoliIterator.next();
				String codiceTitolo = titoloPPE.getCodice();
				InfoTitoloPPE infoTitoloPPE = richiesta51.getInfoTitoliMap()
						.get(codiceTitolo);
				if (infoTitoloPPE != null)
				{
					if ( !codiceTitolo.endsWith(PPEVariablesI.VALORE_MARCATURA.getValue()))
					{
						// Only mantengo titles that have an in-essere holding, and composites with
						// marked codes, enter the test portfolio. The amount of the other proposal
						// titles is covered by the filler added after the loop.
						if (infoTitoloPPE.isTitoloInMantengo() && infoTitoloPPE.getSaldoTitoloInPtfInEssere() != null)
						{
							SaldoSuitability saldo = infoTitoloPPE.getSaldoTitoloInPtfInEssere();
							SaldoSuitability saldoNew = (SaldoSuitability) saldo.clone();
							// --- se CtvDelta < 0 si aggiusta il ctv.
							if (usaPtfmantengo && infoTitoloPPE.getCtvDelta() < 0)
							{
								// With usaPtfmantengo, a negative delta reduces the kept amount.
								// For example, ctv 10,000 and delta -4,000 keep 6,000, and the
								// requested value is recomputed for 6,000. A positive delta is
								// ignored.
								double ctv = saldo.getCtv()
										+ infoTitoloPPE.getCtvDelta();
								saldoNew.setCtv(ctv);
								double vr = GestorePPEUtils.getValoreRichiesta(
										codiceTitolo, ctv, 0);
								saldoNew.setValoreRichiesta(vr);

							}

							ptfTest.add(saldoNew);
							ctvTotale = ctvTotale + saldoNew.getCtv();

						}
					}
					else
					{
						// The code is cut at the first occurrence of the marker to get the
						// composite's primary code. The second code comes from the holding
						// recorded in infoTitoloPPE, which must exist for marked codes.
						String codiceTitoloSenzaMarcatura = codiceTitolo.substring(0, codiceTitolo.indexOf(PPEVariablesI.VALORE_MARCATURA.getValue()));
						String secondoCodice = infoTitoloPPE.getSaldoTitoloInPtfInEssere().getSecondoCodice();
						// usaPtfmantengo decides whether composites are taken from the mantengo
						// portfolio or the in-essere portfolio.
						PtfIsr ptf = usaPtfmantengo ? richiesta51.getPtfMantengo() : richiesta51.getPtfInEssere();
						for (Iterator iterator = ptf.getSaldi().iterator(); iterator.hasNext();)
						{
							SaldoSuitability saldo = (SaldoSuitability)iterator.next();
							if (saldo.isSaldoCodiceComposto() && saldo.getCodice().equalsIgnoreCase(codiceTitoloSenzaMarcatura))
							{
								ParametriProdottoKey ppk = new ParametriProdottoKey();
								ppk.setCodiceIsin(saldo.getSecondoCodice());
								ParametriProdotto pp = GestoreProdottiPPE.getInstance().getParametriProdotto(ppk);
								if (pp != null)
								{
									String attributoIlliquido = PPEVariablesI.HEADER_ISILLIQUIDO.getValue();
									String valoreIlliquido = PPEVariablesI.VALORE_ISILLIQUIDO.getValue();
									String attributoMantengo = PPEVariablesI.HEADER_ISMANTENGO.getValue();
									String valoreMantengo = PPEVariablesI.VALORE_ISMANTENGO.getValue();

									// A composite holding is kept if it is in the mantengo
									// portfolio, under a euro mantengo constraint, or held with
									// the matching strategy flag on and its product flagged
									// illiquid or mantengo. It is kept at its full ctv.
									if (GestoreTitoli.getInstance()
											.isTitoloInPtfMantengo(richiesta51,	codiceTitoloSenzaMarcatura,	secondoCodice,saldo.getCodiceCatalogo())

											|| GestoreTitoli.getInstance()
													.isTitoloInVincoloMantengoEuroMaggioreUgualePerSingoloIsinInRichiesta(richiesta51, codiceTitolo)
											|| (mantieniIlliquidi
											&& GestoreTitoli.getInstance()
													.isTitoloInPtfInEssere(
															richiesta51,
															codiceTitolo)&& (pp.isSelectable(
																	attributoIlliquido,
																	valoreIlliquido)))

											|| (mantieniMantengo
											&& GestoreTitoli.getInstance()
													.isTitoloInPtfInEssere(
															richiesta51,
															codiceTitolo)&& (pp.isSelectable(
																	attributoMantengo,
																	valoreMantengo)))

									)
									{
										SaldoSuitability saldoNew = (SaldoSuitability)saldo
												.clone();
										ptfTest.add(saldoNew);
										ctvTotale = ctvTotale
												+ saldo
														.getCtv();
									}
								}
							}
						}
					}
				}
			}
		}

		// This is the amount not yet covered, never negative. For example, 100,000 investable with
		// 70,000 kept leaves 30,000.
		double ctvRimanente = Math.max(0, richiesta51
				.getImportoInvestibileOriginale()
				- ctvTotale);

		// cliente6 and cliente0 fill the rest with the fittizio title, only when its code is
		// non-empty and something remains. Other clients except cliente4 get the risk-free title
		// even for 0. cliente4 gets no filler, so its test portfolio can total less than the
		// investable amount.
		if ( (Util.isCliente6()) || (Util.isCliente0()))
		{
			String codiceTitoloFittizio = PPEVariablesI.ISIN_FITTIZIO.getValue();
			if (codiceTitoloFittizio != null
					&& !codiceTitoloFittizio.equalsIgnoreCase("")
					&& (ctvRimanente > 0))
			{
				SaldoSuitability saldoFittizio = new SaldoSuitability(
						codiceTitoloFittizio, ctvRimanente, 0, new Integer(0),
						null, null);
				ptfTest.add(saldoFittizio);
			}
		}
		else if ( !Util.isCliente4())
		{
			// --- carico il titolo Risk free
			SaldoSuitability saldoNew = new SaldoSuitability();
			saldoNew.setCodice(PPEVariablesI.ISIN_RISK_FREE.getValue());
			saldoNew.setValoreRichiesta(ctvRimanente);
			saldoNew.setCtv(ctvRimanente);
			saldoNew.setQuantita(ctvRimanente);
			saldoNew.trovaTitolo();
			ptfTest.add(saldoNew);
		}

		return ptfTest;
	}

	/**
	 * 
	 * <br>
	 * @ costruzione richiesta31 di test partedo dal portafoglio <br>
	 * @ pre: nessuna<br>
	 * @ post: nessuna<br>
	 * @param PtfIsr
	 *            ptfTest
	 * @param Richiesta51
	 *            richiesta51
	 * @return RichiestaSuitability
	 * @execption
	 */
	private RichiestaSuitability caricaRichiesta31(PtfIsr ptfTest,
													Richiesta51 richiesta51)
	{
		// A zero-quantity delta is built for every holding, keyed by complete code, so the
		// suitability check assesses ptfTest as it is with nothing added.
		PtfIsr ptfDelta = new PtfIsr();
		for (Iterator iterator = ptfTest.getSaldi().iterator(); iterator
				.hasNext();)
		{
			SaldoSuitability saldo = (SaldoSuitability)iterator.next();
			SaldoSuitability saldoNew = new SaldoSuitability();
			saldoNew.setCodice(saldo.getCodiceCompleto());
			saldoNew.setValoreRichiesta(0);
			saldoNew.setQuantita(0);
			saldoNew.trovaTitolo();
			ptfDelta.add(saldoNew);
		}
		RichiestaSuitability richiesta = new Richiesta31();
		richiesta.setPtf(ptfTest);
		richiesta.setPtfOriginale(ptfTest);
		richiesta.setPtfDelta(ptfDelta);
		richiesta.setParametriMifid(richiesta51.getParametriMifid());

		return richiesta;
	}

	/**
	 * 
	 * <br>
	 * @ controllo Suitability del Portafoglio<br>
	 * @ pre: nessuna<br>
	 * @ post: nessuna<br>
	 * @param PtfIsr
	 *            ptf
	 * @param ParametriMifid
	 *            param
	 * @return boolean OK Tutti i controlli "OK" oppure KO solo sul
	 *         controllo CONTIT_6
	 * @execption RiskEngineException
	 */
	public boolean checkSE(PtfIsr ptf, ParametriMifid param)
			throws RiskEngineException
	{
		// --- Costruisco il messaggio
		Messaggio messaggio = new Messaggio();
		// A standalone type-31 suitability message for client SE is processed by a new
		// SupplierSuitability. The request is read back from the message afterwards.
		Testata testata = new Testata();
		testata.setCliente("SE");
		testata.setTipoRichiesta(31);
		messaggio.setTestata(testata);
		// --- Creo il delta
		PtfIsr ptfDelta = new PtfIsr();
		for (Iterator<Saldo> iterator = ptf.getSaldi().iterator(); iterator
				.hasNext();)
		{
			SaldoSuitability saldo = (SaldoSuitability)iterator.next();
			SaldoSuitability saldoNew = new SaldoSuitability();
			saldoNew.setCodice(saldo.getCodiceCompleto());
			saldoNew.setValoreRichiesta(0);
			saldoNew.setQuantita(0);
			saldoNew.trovaTitolo();
			ptfDelta.add(saldoNew);
		}
		Richiesta31 richiesta31 = new Richiesta31();
		richiesta31.setPtf(ptf);
		richiesta31.setPtfOriginale(ptf);
		richiesta31.setPtfDelta(ptfDelta);
		richiesta31.setParametriMifid(param);
		messaggio.setRichiesta(richiesta31);
		// --- Eseguo il check suitability
		SupplierSuitability supp = new SupplierSuitability();
		supp.processRequest(messaggio);
		Richiesta31 reqSE = (Richiesta31)messaggio.getRichiesta();
		// --- ok ?
		if (reqSE.getEsito() == 0)
		{
			return true;
		}
		else
		{
			// Esito 1 passes only if every failing control is CONTIT_6; any other failing control
			// returns false at once. Esiti other than 0 and 1 are always false.
			if (reqSE.getEsito() == 1)
			{
				for (Iterator<RisultatoControlloCompleto> iterator = reqSE
						.getRisultatiControlliMap().values().iterator(); iterator
						.hasNext();)
				{
					RisultatoControlloCompleto ris = iterator.next();
					logger
							.debug(ris.getCodice()
									+ " "
									+ ris.getRisultatoComplessivo()
											.getEsito());
					if ( ! (ris.getCodice().equalsIgnoreCase("CONTIT_6"))
							&& (ris.getRisultatoComplessivo().getEsito() != 0))
					{
						return false;
					}
				}
				return true;
			}
			else
				return false;
		}
	}
}
