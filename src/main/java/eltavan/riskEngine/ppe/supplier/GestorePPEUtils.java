package eltavan.riskEngine.ppe.supplier;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;
import it.eltavan.paaengine.logic.GestoreAderenza;
import it.eltavan.paaengine.logic.GestoreMappatura;
import it.eltavan.paaengine.logic.GestoreProdotti;
import it.eltavan.paaengine.logic.Util;
import it.eltavan.paaengine.messaggio.ProdottiKeyType;
import it.eltavan.paaengine.messaggio.impl.ProdottiKeyTypeImpl;
import it.eltavan.paaengine.model.impl.AssetAllocation;
import it.eltavan.paaengine.model.impl.AssetAllocationItem;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.model.impl.ParametriProdottoKey;
import it.eltavan.paaengine.pickingEngine.model.PortafoglioItemType;
import it.eltavan.paaengine.pickingEngine.model.Risposta;
import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.paaengine.pickingEngine.model.VincoloType;
import it.eltavan.ppe.algoritmi.simulazioni.SimulazioneConcentrazioneComplessi;
import it.eltavan.ppe.gestori.GestoreTitoli9;
import it.eltavan.ppe.gestori.factory.InfoCriticheFactory;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;
import it.eltavan.utility.engines.EngineDateUtils;
import it.eltavan.utility.engines.EngineUtils;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;
import eltavan.riskEngine.dataObject.Errore;
import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.isr.model.SaldoIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.CtvCumulatoPerDataScadenza;
import eltavan.riskEngine.ppe.model.DataScadenzaDecrescenteComparator;
import eltavan.riskEngine.ppe.model.FasciaAderenza;
import eltavan.riskEngine.ppe.model.FiltroVincoloLiquidoLiquidabileFactory;
import eltavan.riskEngine.ppe.model.InfoAssetClass;
import eltavan.riskEngine.ppe.model.InfoCritiche;
import eltavan.riskEngine.ppe.model.InfoTitoloPPE;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile;
import eltavan.riskEngine.ppe.model.ItemVincolo;
import eltavan.riskEngine.ppe.model.ListaItem;
import eltavan.riskEngine.ppe.model.ListaTitoli;
import eltavan.riskEngine.ppe.model.OrizzonteTemporale;
import eltavan.riskEngine.ppe.model.ParametriSessionePicking;
import eltavan.riskEngine.ppe.model.PortafoglioItem;
import eltavan.riskEngine.ppe.model.PortafoglioModelloPPE;
import eltavan.riskEngine.ppe.model.PortafoglioTarget;
import eltavan.riskEngine.ppe.model.Richiesta43;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.SessionePicking;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.model.TitoloConTipologiaCoerenteConProceduraRinnovoPO;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.model.Vincolo;
import eltavan.riskEngine.ppe.model.VincoloEsteso;
import eltavan.riskEngine.ppe.model.VincoloLiquidoLiquidabileI;
import eltavan.riskEngine.ppe.model.VincoloPPE;
import eltavan.riskEngine.rischio.Titolo;
import eltavan.riskEngine.rischio.supplier.GestoreRischio;
import eltavan.riskEngine.suitabilityEngine.model.HPBucket;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControllo;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControlloCompleto;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.BucketI;
import eltavan.riskEngine.suitabilityEngine.model.governance.ComplessitaTitoloI;
import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriControlloI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo12;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo4;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo6;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ProfiloTolleranza;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.SogliaConcentrazioneComplessiKeyI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.SogliaConcentrazioneKey;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloRischioConcentrazioneComplessi;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloRischioConcentrazioneComplessi6;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD2;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD4;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD6;
import eltavan.riskEngine.var.dataObject.PTF;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.utility.RiskEngineException;

/**
 * Static helpers for portfolio checks, aderenza thresholds, quantities and mantengo amounts.
 */
@SuppressWarnings("unchecked")
public class GestorePPEUtils {

	// ********************************************************************************************************************************************************
	// VARIABILI
	// ********************************************************************************************************************************************************

	// Logger
    private static final Logger logger = Logger.getLogger(GestorePPEUtils.class);

    public static void caricaLimiteVincoloCvar6(Richiesta51 richiesta51, ParametriSessionePicking parametri) {

	// The value is divided by 10 and written back into parametri. Calling this twice without the
	// migliorativa flag divides it twice.
	double sogliaRM = parametri.getRischioMercato() / 10;  //dalla dec51 0.01 =1%

	if (richiesta51.isMigliorativaCVar()) {
	    PtfIsr ptfOld = richiesta51.getPtfInEssere();
	    // The CVaRp is a percentage, so 3.23 becomes 0.0323. It replaces the threshold above
	    // entirely.
	    double totCVarp = ptfOld.getMisure().getCVarp() / 100;  //il ptf nella dec51 riporta cvarp in percentuale (esempio: 3,23%)
	    sogliaRM = totCVarp;
	    logger.debug("soglia RM migliorativa: " + totCVarp);
	}
	parametri.setRischioMercato(sogliaRM);
    }


    /**
     * Keeps clones of the constraints with provenienza 1 and replaces any previously stored list.
     * If there are none, an empty list is stored.
     */
    public static void salvaVincoliOriginaliDaStrategia(SessionePicking s) {
	List<VincoloType> vincoliOriginaliDaStrategia = new ArrayList<VincoloType>();

	for (VincoloType v: s.getVincoli()) {
	    if (v.getProvenienzaVincolo() == 1) {
		vincoliOriginaliDaStrategia.add(v.clone());
	    }
	}

	s.setVincoliOriginaliDaStrategia(vincoliOriginaliDaStrategia);
    }


    /**
     * restituisce la soglia di aderenza di riferimento
     *
     * @param modelloServizio
     * @return
     */
    public static double getSogliaAderenza(String modelloServizio) {
	// This default stays for clients outside both branches. For cliente6 a null, empty or
	// unmatched service model also ends with this value, unless the branch above changed it.
	double aderenza = PPEVariablesI.MIN_ADERENZA.doubleValue();
	if (Util.isCliente13() || Util.isCliente14() || Util.isCliente18() || Util.isCliente21() || Util.isCliente52()) {
	    aderenza = detMinAderenza(modelloServizio);
	}

	if (Util.isCliente6()) {
	    if (modelloServizio != null && !modelloServizio.equalsIgnoreCase("")) {
		if (modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_AFFLUENT.getValue())) {
		    return PPEVariablesI.MIN_ADERENZA_MS_AFFLUENT.doubleValue();
		}
		if (modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_FAMIGLIE_E_PRIVATI.getValue())) {
		    return PPEVariablesI.MIN_ADERENZA_MS_FAMIGLIE_E_PRIVATI.doubleValue();
		}
		if (modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_PICCOLE_IMPRESE.getValue())) {
		    return PPEVariablesI.MIN_ADERENZA_MS_PICCOLE_IMPRESE.doubleValue();
		}
		if (modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_SME.getValue())) {
		    return PPEVariablesI.MIN_ADERENZA_MS_SME.doubleValue();
		}
		if (modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_PRIVATE.getValue())) {
		    return PPEVariablesI.MIN_ADERENZA_MS_PRIVATE.doubleValue();
		}
		if (modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_CORPORATE.getValue())) {
		    return PPEVariablesI.MIN_ADERENZA_MS_CORPORATE.doubleValue();
		}
		if (modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_ENTI.getValue())) {
		    return PPEVariablesI.MIN_ADERENZA_MS_ENTI.doubleValue();
		}
	    }
	}

	return aderenza;
    }

    /**
     * Valorizza la soglia di aderenza di riferimento partendo
     * da quella di configurazione ed, in caso sia attiva l'aderenza
     * con verso migliorativo, la calcola come il minimo tra quest'ultima
     * e l'aderenza calcolata con il ptf.ante + margine di tolleranza
     * @param richiesta51
     * @return
     * @throws RiskEngineException
     */
    public static double getSogliaAderenzaMigliorativaAderenzaPtfOldAttiva(Richiesta51 richiesta51) throws RiskEngineException {

	double sogliaAderenza = getSogliaAderenza(richiesta51.getParametriMifid().getServizio());

	// Without a ptf in essere, or with no saldi, the base threshold from getSogliaAderenza is
	// returned unchanged.
	if ((Util.isCliente6() || Util.isClienteDemo52()) && PPEVariablesI.MIGLIORATIVA_ADERENZA_CON_PTF_OLD_ATTIVA.booleanValue()
		&& PPEVariablesI.MIGLIORATIVA_ADERENZA_ATTIVA.booleanValue() && richiesta51.getPtfInEssere() != null && ((richiesta51.getPtfInEssere() != null) && !(richiesta51.getPtfInEssere().getSaldi().size() == 0))) {

	    PtfIsr ptfOld = richiesta51.getPtfInEssere();

	    double ctvPtfOld = GestorePortafogliSE.getCtvPtf(ptfOld);

	    //mappa di aaItems per ptf old
	    List<AssetAllocationItem> mappaturaOld = GestoreAssetAllocationPPE.getInstance().calcolaMappaturaPAA(ptfOld,
		    ctvPtfOld);

	    AssetAllocation allocazioneAssetPftOld = new AssetAllocation();
	    allocazioneAssetPftOld.getAssetAllocationItem().addAll(mappaturaOld);

	    //ptf modello per aderenza al livello di assetType
	    AssetAllocation aaPtfAssetType = new AssetAllocation();
	    PortafoglioModelloPPE ptfModPPEAssetType = GestoreAssetAllocationPPE.getInstance()
		    .determinaPtfTargetAC(richiesta51);
	    // Side effect: this replaces the request's model portfolio, and getSogliaAderenza6 later
	    // reads that model.
	    richiesta51.setPtfModello(ptfModPPEAssetType);

	    PtfIsr pftTargetAssetType = new PtfIsr();
	    // The same model items feed two structures: a PtfIsr for the limit lookup, with codice
	    // also used as terzoCodice and peso as valore, and an AssetAllocation for the aderenza
	    // itself.
	    for (PortafoglioItem pi : ptfModPPEAssetType.getAssetAllocationItem()) {
		SaldoSuitability s = new SaldoSuitability();
		s.setCodice(pi.getCodice());
		s.setTerzoCodice(pi.getCodice());
		s.setValore(pi.getPeso());
		pftTargetAssetType.add(s);
	    }
	    List<? extends PortafoglioItemType> lm = ptfModPPEAssetType.getAssetAllocationItem();
	    for (PortafoglioItemType pit : lm) {
		aaPtfAssetType.add(pit.getCodice(), pit.getPeso());
	    }

	    int limiteAderenza = GestoreAssetAllocationPPE.getInstance()
		    .determinaPtfModelloPerLimiteAderenza(ptfOld, pftTargetAssetType);

	    double aderenzaSenzaSensOld = GestoreAssetAllocationPPE.getInstance().getAderenza51(richiesta51,
		    allocazioneAssetPftOld, aaPtfAssetType,
		    limiteAderenza);


	    // A NaN aderenza counts as 1, so the minimum below keeps the configured threshold unless
	    // it exceeds 1 plus the margin. Example: threshold 0.80, old aderenza 0.60 and margin 0.05
	    // give 0.65.
	    if (Double.isNaN(aderenzaSenzaSensOld))
		aderenzaSenzaSensOld = 1;

	    sogliaAderenza = Math.min(sogliaAderenza,
		    aderenzaSenzaSensOld + PPEVariablesI.MARGINE_TOLLERANZA_ADERENZA.doubleValue());
	}

	return sogliaAderenza;
    }

    /**
     * verifica se debba essere gestito l'algoritmo alternativo di aderenza per
     * il perimetro retail
     *
     * @param tipoAderenza
     * @param profiloRischio
     * @param hpPrevalente
     * @return
     */
    public static boolean isGestioneAlternativaAderenza2ndBestRetail(String tipoAderenza, String profiloRischio,
	    double hpPrevalente) {
	// Returns true only if the disable flag is on, tipoAderenza is "2R" (case-insensitive), the
	// profile matches the configured code, and hpPrevalente equals the configured value exactly as
	// a double. Any null argument gives false.
	if (!PPEVariablesI.DISATTIVA_CONTROLLI_MAF_DINAMICO_LUNGOTERMINE.booleanValue()
		|| profiloRischio == null
		|| tipoAderenza == null
		|| !(tipoAderenza == null || tipoAderenza.equalsIgnoreCase("2R")))
	    return false;
	// controllo su profilo di rischio e orizzonte prevalente
	else if (profiloRischio.equalsIgnoreCase(PPEVariablesI.CODICE_PROFILO_RISCHIO_PER_DISATTIVAZIONE_CONTROLLI_MAF_DINAMICO_LUNGOTERMINE.getValue())
		&& hpPrevalente == PPEVariablesI.HP_PREVALENTE_PER_DISATTIVAZIONE_CONTROLLI_MAF_DINAMICO_LUNGOTERMINE.doubleValue()) {
	    return true;
	} else
	    return false;
    }

    /**
     * Restituisce la soglia minima di aderenza.
     *
     * @param richiesta51
     * @return
     * @throws RiskEngineException
     */
    public static double getSogliaAderenza6(Richiesta51 richiesta51) throws RiskEngineException {

	PtfIsr ptfOld = richiesta51.getPtfInEssere();

	// An empty or occasional portfolio uses the default fascia looked up with aderenza 0 and
	// returns its red threshold. Patrimonio is -1 except for cliente0.
	boolean pftOldVuotoOcc = isPtfVuotoOcc(ptfOld);

	//caso portafoglio inizialmente vuoto o occasionale: si usa la fascia di aderenza di default
	if (pftOldVuotoOcc) {
	    double patrimonio = Util.isCliente0() ? richiesta51.getImportoInvestibileOriginale() : -1;
	    FasciaAderenza fasciaAd = GestoreAssetAllocationPPE.getInstance().detFasciaAd(
		    richiesta51,
		    0,
		    PPEVariablesI.COD_FASCIA_AD_DEFAULT.getValue(),
		    patrimonio);
	    if (fasciaAd == null) {
		throw new RiskEngineException(logger, 1,
			"Errore nella chiamata di verifica aderenza: " + " - Controllo preliminare fallito: fascia di aderenza non trovata");
	    }
	    logger.debug("Algoritmo Aderenza 0");
	    return fasciaAd.getSogliaRossa();
	}

	double ctvPtfOld = GestorePortafogliSE.getCtvPtf(ptfOld);

	List<AssetAllocationItem> mappaturaOld = GestoreAssetAllocationPPE.getInstance().calcolaMappaturaPAA(ptfOld,
		ctvPtfOld);

	AssetAllocation allocazioneAssetPftOld = new AssetAllocation();
	allocazioneAssetPftOld.getAssetAllocationItem().addAll(mappaturaOld);

	PtfIsr pftTargetAssetType = new PtfIsr();

	AssetAllocation aaPtfAssetType = new AssetAllocation();
	// Precondition: ptfModello must already be set on the request, for example by
	// getSogliaAderenzaMigliorativaAderenzaPtfOldAttiva, which stores it. A null model fails here.
	PortafoglioModelloPPE ptfModPPEAssetType = richiesta51.getPtfModello();
	for (PortafoglioItem pi : ptfModPPEAssetType.getAssetAllocationItem()) {
	    SaldoSuitability s = new SaldoSuitability();
	    s.setCodice(pi.getCodice());
	    s.setTerzoCodice(pi.getCodice());
	    s.setValore(pi.getPeso());
	    pftTargetAssetType.add(s);
	}
	List<? extends PortafoglioItemType> lm = ptfModPPEAssetType.getAssetAllocationItem();
	for (PortafoglioItemType pit : lm) {
	    aaPtfAssetType.add(pit.getCodice(), pit.getPeso());
	}

	int limiteAderenza = GestoreAssetAllocationPPE.getInstance()
		.determinaPtfModelloPerLimiteAderenza(ptfOld, pftTargetAssetType);

	double aderenzaOld = GestoreAssetAllocationPPE.getInstance().getAderenza51(richiesta51,
		allocazioneAssetPftOld, aaPtfAssetType,
		limiteAderenza);


	double patrimonio = Util.isCliente0() ? richiesta51.getImportoInvestibileOriginale() : -1;

	FasciaAderenza fasciaAd = GestoreAssetAllocationPPE.getInstance().detFasciaAd(
		richiesta51,
		aderenzaOld,
		null,
		patrimonio);

	if (fasciaAd == null) {
	    throw new RiskEngineException(logger, 1,
		    "Errore nella chiamata di verifica aderenza: " + " - Controllo preliminare fallito: fascia di aderenza non trovata");
	}

	String algoritmo = fasciaAd.getAlgoritmoAderenza();
	boolean alg1 = PPEVariablesI.COD_ALG_1_FASCIA_AD.getValue().equalsIgnoreCase(algoritmo);
	boolean alg2 = PPEVariablesI.COD_ALG_2_FASCIA_AD.getValue().equalsIgnoreCase(algoritmo);
	boolean alg3 = PPEVariablesI.COD_ALG_3_FASCIA_AD.getValue().equalsIgnoreCase(algoritmo);
	boolean alg4 = PPEVariablesI.COD_ALG_4_FASCIA_AD.getValue().equalsIgnoreCase(algoritmo);


	// The fascia's algorithm code selects the formula. With aderenzaOld 0.50, decremento 0.10 and
	// sogliaAderenza 0.65, algorithms 2 and 4 give max(0.40, 0.65) = 0.65, while algorithm 3 also
	// caps at aderenzaOld and gives 0.50, so it never asks for more than the current portfolio
	// already has. An unrecognised code throws.
	if (alg1) {
	    logger.debug("Algoritmo Aderenza 1");
	    return aderenzaOld;
	} else if (alg2) {
	    logger.debug("Algoritmo Aderenza 2");
	    return Math.max(aderenzaOld - fasciaAd.getDecremento(), fasciaAd.getSogliaAderenza());
	} else if (alg3) {
	    logger.debug("Algoritmo Aderenza 3");
	    return Math.min(aderenzaOld, Math.max(aderenzaOld - fasciaAd.getDecremento(), fasciaAd.getSogliaAderenza()));
	} else if (alg4) {
	    logger.debug("Algoritmo Aderenza 4");
	    return Math.max(aderenzaOld - fasciaAd.getDecremento(), fasciaAd.getSogliaAderenza());
	} else {
	    throw new RiskEngineException(logger, 1,
		    "Errore nella chiamata di verifica aderenza: " + " - Controllo preliminare fallito: algoritmo per fascia di aderenza non gestito");
	}
    }


    /**
     * verifica se il ptf ha qualche saldo movimentato
     *
     * @param ptfIsr
     * @return
     */
    public static boolean isPtfMovimentato(PtfIsr ptfIsr) {
	// Returns true at the first saldo with a non-zero ctv, and a NaN ctv also counts. An empty
	// portfolio gives false. Every element must be a SaldoSuitability.
	for (Object saldoObject : ptfIsr.getSaldi()) {
	    SaldoSuitability saldo = (SaldoSuitability) saldoObject;
	    if (saldo.getCtv() != 0.0) {
		return true;
	    }
	}
	return false;
    }

    /**
     * Determina l'ammontare complessivo di rinnovo di scadenze e impegni di
     * patrimonio del ptf/cliente in quanto illiquidi, nella fase preliminare al
     * picking del Rinnovo PO
     *
     * @param richiesta
     * @throws RiskEngineException 
     */
    public static void determinaCtvMantengoComplessivoFasePrelinimareRinnovoPO(Richiesta51 richiesta) throws RiskEngineException {

	// Adds three components and overwrites any ctvMantengo already on the request.
	Strategia strategiaEffettiva = richiesta.getStrategiaEffettiva();

	// component mantengo da sezione 'Illiquidi'
	double ctvMantengoComplessivo = getCtvPtfMantengoFasePreliminareRinnovoPO(richiesta)
		// component mantengo da sezione 'Mantengo in ptf in Essere'
		+ calcolaCtvComponenteMantengoDaIlliquidiMantengoInPtfInEssereFasePreliminareRinnovoPO(richiesta,
			strategiaEffettiva)
		// component mantengo da sezione 'Vincoli'
		+ calcolaCtvComponenteMantengoDaVincoliInRichiestaFasePreliminareRinnovoPO(richiesta);

	richiesta.setCtvMantengo(ctvMantengoComplessivo);
    }

    /**
     * Determina l'ammontare complessivo di rinnovo di scadenze e impegni di
     * patrimonio del ptf/cliente in quanto illiquidi per il componente derivante
     * dai vincoli gia' inseriti in richiesta, nella fase preliminare al picking
     * del Rinnovo PO
     *
     * @param richiesta51
     */
    public static double calcolaCtvComponenteMantengoDaVincoliInRichiestaFasePreliminareRinnovoPO(
	    Richiesta51 richiesta51) {

	double ctvComponenteMantengoDaVincoliInRichiesta = 0.0d;

	List<Vincolo> listaVincoliInRichiesta = richiesta51.getVincoli();

	if ((listaVincoliInRichiesta != null) && (!listaVincoliInRichiesta.isEmpty())) {

	    ListIterator<Vincolo> listaVincoliInRichiestaIterator = listaVincoliInRichiesta
		    .listIterator();

	    while (listaVincoliInRichiestaIterator.hasNext()) {

		Vincolo vincolo = listaVincoliInRichiestaIterator.next();


		// When the flag is set, constraints with a zero minimum contribute nothing and are
		// skipped.
		if (PPEVariablesI.IGNORA_MAX_PER_MANTENGO_DA_VINCOLO_ESTERNO.booleanValue()) {
		    if (vincolo.getMin() == 0d)
			continue;
		}

		String codice = null;
		// The code comes from the first item only. It stays null when that item has no valore.
		if (vincolo.getItems() != null && vincolo.getItems().get(0) != null && (vincolo.getItems().get(0).getValore() != null))
		    codice = (vincolo.getItems().get(0).getValore());

		SaldoSuitability s = new SaldoSuitability();
		s.setCodice(codice);
		String codiceTitolo = s.getCodiceCompleto();

		// A constraint is counted only if it is a per-ISIN mantengo, the title is not booked for
		// the PO renewal, and the title is not already maturing.
		if (GestoreVincoli.getInstance().isVincoloMantengoPerSingoloIsinInRichiesta(richiesta51, vincolo)
			// escludo i titoli prenotati per il rinnovo PO
			&& !(GestoreTitoli.getInstance().isTitoloPrenotatoRinnovoPO(richiesta51, codice, codice,
				codiceTitolo))
			// escludo i titoli già in scadenza
			&& !(richiesta51.getTitoliInScadenzaMap().containsKey(codiceTitolo))) {

		    // With the flag off, the whole ctv held is counted. With it on, the count is
		    // min(vincolo minimum, ctv held): min 0.1 of an investable 100000 is 10000, so a
		    // holding of 7000 adds 7000. Unit "EURO" takes the minimum as an absolute amount.
		    if (!PPEVariablesI.CALCOLO_MANTENGO_VINCOLO_RICHIESTA.booleanValue()) {
			ctvComponenteMantengoDaVincoliInRichiesta += GestoreTitoli.getInstance()
				.getCtvInPtfInEssere(richiesta51,
					codice,
					codice,
					codiceTitolo);
		    } else {
			double importoInvestibile = richiesta51.getImportoInvestibileOriginale();

			//calcolo il mantengo per singolo isin pari al minimo tra il mantengo da vincolo e il ctv in ptf in essere
			double ctvComponenteMantengo = 0d;
			if (vincolo.getUnita().equalsIgnoreCase("EURO"))
			    ctvComponenteMantengo = vincolo.getMin();
			else
			    ctvComponenteMantengo = vincolo.getMin() * importoInvestibile;

			double ctvTitoloInPtfInEssere = GestoreTitoli.getInstance().getCtvInPtfInEssere(richiesta51, codice, codice, codiceTitolo);
			ctvComponenteMantengoDaVincoliInRichiesta += Math.min(ctvComponenteMantengo, ctvTitoloInPtfInEssere);
		    }
		} // end if
	    } // end while
	}

	return ctvComponenteMantengoDaVincoliInRichiesta;
    }

    /**
     * verifica se data abbia la lunghezza del formato yyyyMMdd
     *
     * @param data
     * @return
     */
    public static boolean isDataValorizzataCorrettamente(String data) {
	// Checks only that the length is 8. The characters are not parsed here, and a null argument
	// throws.
	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
	if (data.length() != simpleDateFormat.toPattern().length())
	    return false;
	else
	    return true;
    }


    /**
     * restituisce data nel formato Int (yyyyMMdd) formattata o meno,
     *
     * @param data
     *            in formato stringa
     * @return data in formato int. Se la data in input non è nel formato yyyyMMdd
     *         restituisce la data corrente
     */
    public static int getDataInt(String data) {
	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd");
	int dataInt = -1;
	// A wrong length falls back to today. Eight non-numeric characters throw NumberFormatException
	// from parseInt. A value that changes after the intToDate/dateToInt round trip also falls back
	// to today.
	if (data.length() != simpleDateFormat.toPattern().length()) {
	    // lunghezza non valida: si usa la data corrente
	    Date dataCorrente = new Date();
	    dataInt = EngineDateUtils.dateToInt(dataCorrente);
	} else {
	    dataInt = Integer.parseInt(data);

	    Date dataIntDate = EngineDateUtils.intToDate(dataInt);
	    int dataIntFormattata = EngineDateUtils.dateToInt(dataIntDate);

	    // data inesistente: si usa la data corrente
	    if (dataInt != dataIntFormattata) {
		Date dataCorrente = new Date();
		dataInt = EngineDateUtils.dateToInt(dataCorrente);
	    }
	}
	return dataInt;
    }

    public static double getValoreRichiesta(String codice, double ctv, double qta) {
	return getValoreRichiesta(GestoreRischio.getInstance().getTitolo(GestoreTitoli.getInstance().getIsin(codice)), ctv, qta);
    }

    /*
     * metodo di gestione per il transcoding che permette di gestire il flusso
     * in cui la gestione di ctv e qta sono agnostiche
     */
    public static double getNewQty(SaldoSuitability s, double oldCtv, double newCtv, double oldQty) {

	// Cliente13 derives the quantity from price and exchange rate. With newCtv 1000, PRZ 50 and
	// FXRATE 1.1 the quantity is 22. A missing or unparsable FXRATE counts as 1.0. A missing PRZ
	// falls through to the proportional rule, but an unparsable PRZ throws.
	if (Util.isCliente13()) {
	    if (newCtv != 0 && s.getProperties() != null) {
		double cambio = 1.0;
		try {
		    cambio = Double.parseDouble(s.getProperty("FXRATE"));
		} catch (Exception nfe) {
		    cambio = 1.0;
		}
		String prz = s.getProperty("PRZ");
		if (prz != null) {
		    return (newCtv / Double.parseDouble(prz) * cambio);
		}
	    }
	}
	// Otherwise the quantity scales with the value: old ctv 2000 with qty 40 and new ctv 1500
	// gives 30. A zero old ctv or any NaN input gives 0, and an unchanged ctv keeps oldQty
	// exactly.
	if (Double.compare(oldCtv, 0.0) == 0 || Double.isNaN(oldCtv) || Double.isNaN(newCtv) || Double.isNaN(oldQty)) {
	    return 0.0;
	} else if (Double.compare(oldCtv, newCtv) == 0) {
	    return oldQty;
	} else {
	    return ((newCtv / oldCtv) * oldQty);
	}
    }

    /**
     * metodo di gestione per il transcoding che permette di gestire il flusso
     * in cui la gestione di ctv e qta sono agnostiche
     *
     * @param ptf
     * @param s
     * @param ctv
     *            se ctv e' nullo non fa differenza di valoreRichiesta
     */
    public static void updQty(PtfIsr ptf, SaldoSuitability s, Double ctv) {
	// tutti quei clienti che non gestiscono un saldo basato sulla quantita'
	// vanno a default
	boolean clientiConQuantita = Util.isCliente16() || Util.isCliente13() || Util.isCliente12()
		|| Util.isCliente21() || Util.isCliente0();
	// For these clients the title is looked up by secondoCodice instead of the full code.
	boolean clientiConQuantitaConCodiceDiverso = Util.isCliente12() || Util.isCliente21();

	// Clients not listed above keep their quantities and only recompute values.
	if (!clientiConQuantita) {
	    s.calcolaValori();
	    return;
	}

	// A null ctv leaves valoreRichiesta as it is.
	if (ctv != null) {
	    double vr = getValoreRichiesta(
		    clientiConQuantitaConCodiceDiverso ? s.getSecondoCodice() : s.getCodiceCompleto(),
			    ctv.doubleValue(), 0.0d);
	    s.setValoreRichiesta(vr);
	}

	GestoreTitoli gt = GestoreTitoli.getInstance();
	double oldCtv = gt.getCtvInPtfCodiceCatalogoCompleto(ptf, s.getCodice(), s.getSecondoCodice(), s.getCodiceCompleto());
	double oldQty = gt.getQtaInPtfCodiceCatalogo(ptf, s.getCodice(), s.getSecondoCodice(), s.getCodiceCompleto());
	// The quantity is set from the old position before calcolaValori, so the recomputed values see
	// the new quantity.
	s.setQuantita(getNewQty(s, oldCtv, s.getCtv(), oldQty));
	s.calcolaValori();
    }

    /*
     * metodo di gestione per il transcoding che permette di gestire il flusso
     * in cui la gestione di ctv e qta sono agnostiche
     */
    public static double getValoreRichiesta(Titolo titolo, double ctv, double qta) {
	double vr = 0d;
	// For instruments valued by quantity (tipoVal "N"), qta is used as is. If qta is 0 or NaN it
	// is computed from ctv: ctv 1000 and valorePv 25 give 40, and a zero or NaN price gives 0. Any
	// other instrument, including a null titolo, uses ctv, and a NaN ctv gives 0.
	if (titolo != null && titolo.getDatiTitolo() != null && !titolo.getDatiTitolo().isNonCopertoConosciuto()
		&& "N".equals(titolo.getDatiTitolo().getTipoVal())) {
	    vr = qta;
	    if (qta == 0d || Double.isNaN(qta)) {
		vr = ctv / titolo.getValorePv();
		if (Double.isNaN(vr) || Double.isInfinite(vr))
		    vr = 0d;
	    }
	} else {
	    if (!Double.isNaN(ctv)) {
		vr = ctv;
	    }
	}
	return vr;
    }


    public static void setPortafogliPerControlliSuitabilityPreLottiMinimi(Richiesta51 richiesta51, PtfIsr ptfPicking, PtfIsr ptfPickingDelta, PtfIsr ptfPickingOrig) {
	try {
	    // The work is done on clones, so ripulisciCtvDeltaNonSignificativi does not touch the
	    // portfolios passed in. The same picking clone is stored under two setters. If a clone
	    // fails, nothing is stored and the error is only printed.
	    PtfIsr copiaPtfPicking = (PtfIsr) ptfPicking.clone();
	    PtfIsr copiaPtfPickingDelta = (PtfIsr) ptfPickingDelta.clone();
	    PtfIsr copiaPtfPickingOrig = (PtfIsr) ptfPickingOrig.clone();

	    ripulisciCtvDeltaNonSignificativi(copiaPtfPicking, copiaPtfPickingDelta);
	    richiesta51.setPtfOriginalePerControlliSuitabilityPreLottiMinimi(copiaPtfPickingOrig);
	    richiesta51.setPtfPerControlliSuitabilityPreLottiMinimi(copiaPtfPicking);
	    richiesta51.setPtfPickingPerControlliSuitabilityPreLottiMinimi(copiaPtfPicking);
	    richiesta51.setPtfDeltaPerControlliSuitabilityPreLottiMinimi(copiaPtfPickingDelta);
	} catch (CloneNotSupportedException e) {
	    e.printStackTrace();
	}


    }

	/**
	 * Stateless static helpers. Some of them write results back into the TitoloPPE and InfoTitoloPPE
	 * objects passed in.
	 */
	/**
	 * @param ptfInEssereSomma : portafoglio in essere somma
	 * @return true, se il controvalore è in tutti i saldi maggiore o uguale a zero
	 */
	public static boolean isCtvInPtfInEssereSommaMaggioreUgualeZeroPerTuttiSaldi(PtfIsr ptfInEssereSomma) {

		//verifica se esiste il portafogli nel ptfInEssereSomma
		if (ptfInEssereSomma != null && !ptfInEssereSomma.getSaldi().isEmpty()) {

			// Saldi must hold SaldoSuitability, or the cast throws ClassCastException. A null or
			// empty portfolio returns true.
			for (Iterator iterator = ptfInEssereSomma.getSaldi().iterator(); iterator.hasNext();) {
				SaldoSuitability element = (SaldoSuitability) iterator.next();

				if (element.getCtv() < 0) {
					// ctv negativo non ammesso
					return false;
				}
			}

			return true;
		}
		//in ogni altro caso restituisce true
		return true;
	}


	/**
	 * @param ptfInEssere : portafoglio in essere
	 * @param ptfInEssereSomma : portafoglio in essere somma
	 * @return true, se il controvalore è in tutti i saldi maggiore o uguale a zero, sia nel ptfInEssereSomma sia nel ptfInEssere
	 */
	public static boolean isCtvInPtfInEssereSommaMaggioreUgualeZeroPerTuttiSaldi6(PtfIsr ptfInEssere, PtfIsr ptfInEssereSomma) {

		//verifica se esiste il portafogli nel ptfInEssereSomma
		if (ptfInEssereSomma != null && !ptfInEssereSomma.getSaldi().isEmpty()) {

			for (Iterator iterator = ptfInEssereSomma.getSaldi().iterator(); iterator.hasNext();) {
				SaldoSuitability element = (SaldoSuitability) iterator.next();

				String codice = element.getCodiceCompleto();

				// Only codes present in the somma portfolio are checked in ptfInEssere, using the
				// full code.
				double ctvInEssere = GestoreTitoli.getInstance().getCtvInPtfCodiceCatalogoCompleto(ptfInEssere, null, null,
						codice);

				if (element.getCtv() < 0 || ctvInEssere < 0) {
					// ctv negativo non ammesso
					return false;
				}
			}

			return true;
		}
		//in ogni altro caso restituisce true
		return true;
	}

	/**
	 * Verifica il vincolo di esclusione per il titolo di cash non allocato, confrontando il "Resto Cumulato"
	 * con il minimo di cash non allocato della strategia.
	 * 
	 * @param richiesta51
	 * @param listaTitoliPPE
	 * @return boolean esito della verifica sul titolo di cash non allocato
	 */
	public static boolean isVincoloEsclusionePerTitoloCashNonAllocato(Richiesta51 richiesta51, List<TitoloPPE> listaTitoliPPE) {
		boolean isVincoloEsclusionePerTitoloCashNonAllocato = false;
		Strategia strategia = richiesta51.getStrategiaEffettiva();
		String codiceTitoloCashNonAllocato = strategia.getTitoloCashNonAllocato();
		// Senza titolo di cash non allocato restituisce true
		if (codiceTitoloCashNonAllocato == null || codiceTitoloCashNonAllocato.trim().length() == 0) {
			return true;
		}
		// Computing the resto also calls setNuovoCtvTitoloPerRispettoLottiMinimi on the titles in
		// listaTitoliPPE, so this check changes them. A null saldo is passed, so the cash title is
		// never credited with its own balance here.
		if (isRestoTotaleMaggioreMinimoCashNonAllocato(richiesta51, listaTitoliPPE)) {

			// For Util.isCliente0() the cash code is turned into its full form here. Every later
			// comparison and GestoreTitoli call in this method uses that form.
			if (Util.isCliente0()) {
				SaldoSuitability s = new SaldoSuitability();
				s.setCodice(codiceTitoloCashNonAllocato);
				codiceTitoloCashNonAllocato = s.getCodiceCompleto();
				for (Saldo o : richiesta51.getPtfInEssereDelta().getSaldi()) {
					SaldoSuitability ss = (SaldoSuitability) o;
					// A negative delta on the cash title is enough to return true. The vincoli and
					// titles are then not checked.
					if (ss.getCodiceCompleto().equals(codiceTitoloCashNonAllocato) && ss.getCtv() < 0) {
						return true;
					}
				}
			}

			// Se il cash non allocato e' vincolato (con il vincolo su aggregato di un solo titolo) restituisce true
			List<Vincolo> listaVincoliInRichiesta = richiesta51.getVincoli();
			// Verificare se esiste un vincolo sul titolo di cash non allocato
			if (listaVincoliInRichiesta != null && !listaVincoliInRichiesta.isEmpty()) {
				for (ListIterator<Vincolo> listaVincoliInRichiestaIterator = listaVincoliInRichiesta.listIterator(); listaVincoliInRichiestaIterator.hasNext();) {
					Vincolo vincolo = listaVincoliInRichiestaIterator.next();
					List<ItemVincolo> listaItemsVincolo = vincolo.getItems(); // si considerano solo i vincoli con un solo item
					// Only vincoli with exactly one item count. An item with a null, blank or
					// "ISIN" attribute is matched on its value against the cash code, ignoring
					// case.
					if (listaItemsVincolo != null && listaItemsVincolo.size() == 1) {
						for (ListIterator<ItemVincolo> listaItemsVincoloIterator = listaItemsVincolo.listIterator(); listaItemsVincoloIterator.hasNext();) {
							ItemVincolo itemVincolo = listaItemsVincoloIterator.next();
							String attributo = itemVincolo.getAttributo();
							String valore = itemVincolo.getValore();
							if (attributo == null || "ISIN".equals(attributo) || attributo.trim().length() == 0) { // ATTENZIONE: nei vincoli l'attributo e' ISIN, ma il valore si confronta con il codice
								if (codiceTitoloCashNonAllocato.equalsIgnoreCase(valore)) {
									return true;
								}
							}
						}
					}
				}
			}

			// Verificare se esiste un titolo di cash non allocato con min e/o max non nulli
			if (listaTitoliPPE != null) {
				for (ListIterator<TitoloPPE> listaTitoliPPEIterator = listaTitoliPPE.listIterator(); listaTitoliPPEIterator.hasNext();) {
					TitoloPPE titoloPPE = listaTitoliPPEIterator.next();
					if (titoloPPE.getCodice().equalsIgnoreCase(codiceTitoloCashNonAllocato)) {
						// Returns true when both bounds are set (not -1) and they are anything but
						// exactly min 0 and max 1. Example: 0.05..1 returns true; 0..1 falls
						// through.
						if (titoloPPE.getMin() != -1 && titoloPPE.getMax() != -1 && (titoloPPE.getMin() != 0 || titoloPPE.getMax() != 1)) {
							return true;
						}
					}
				}
			}

			double ctvPtfInEsserePerPolmone = !Util.isCliente0() && !Util.isCliente6() ? GestoreTitoli.getInstance().getCtvInPtfInEssere(richiesta51,
					codiceTitoloCashNonAllocato, codiceTitoloCashNonAllocato, codiceTitoloCashNonAllocato)
					: GestoreTitoli.getInstance().getCtvInPtfInEssereTitoloCashNonAllocato(richiesta51);
			double ctvPtfInEssereSommaPerPolmone = !Util.isCliente0() && !Util.isCliente6() ? GestoreTitoli.getInstance().getCtvInPtfInEssereSomma(
					richiesta51, codiceTitoloCashNonAllocato, codiceTitoloCashNonAllocato, codiceTitoloCashNonAllocato)
					: GestoreTitoli.getInstance().getCtvInPtfInEssereSommaTitoloCashNonAllocato(richiesta51);

			// For Util.isCliente6() the NaN check uses the dedicated cash-title method; otherwise
			// the cash code is passed for all three code arguments.
			if ((!Util.isCliente6()
					&& ctvPtfInEsserePerPolmone > ctvPtfInEssereSommaPerPolmone
					&& !GestoreTitoli.getInstance().isCtvDeltaNaNInPtfInEssere(richiesta51, codiceTitoloCashNonAllocato,
									codiceTitoloCashNonAllocato, codiceTitoloCashNonAllocato))
					|| (Util.isCliente6()
					&& ctvPtfInEsserePerPolmone > ctvPtfInEssereSommaPerPolmone
					&& !GestoreTitoli.getInstance().isCtvDeltaNaNInPtfInEssereTitoloCashNonAllocato(richiesta51))) {
				isVincoloEsclusionePerTitoloCashNonAllocato = true;
			} else {
				isVincoloEsclusionePerTitoloCashNonAllocato = false;
			}
		} else {
			// A resto not above the strategy minimum never blocks, so the result is true.
			isVincoloEsclusionePerTitoloCashNonAllocato = true;
		}

		return isVincoloEsclusionePerTitoloCashNonAllocato;
	}

	/**
	 * Il "Resto Cumulato" e' maggiore del vincolo minimo di cash non allocato su ctv ?
	 * 
	 * @param richiesta51
	 * @param listaTitoliPPE
	 * @return boolean
	 */
	private static boolean isRestoTotaleMaggioreMinimoCashNonAllocato(Richiesta51 richiesta51, List<TitoloPPE> listaTitoliPPE) {
		//verifica se il "Resto Cumulato" e' maggiore del vincolo minimo di cash non allocato su ctv
		double restoTotale = calcolaRestoTotale(richiesta51, listaTitoliPPE,null);
		double minimoCashNonAllocato = richiesta51.getStrategiaEffettiva().getMinimoCashNonAllocato();

		// Strict comparison: a resto equal to the minimum gives false.
		if (restoTotale > minimoCashNonAllocato) {
			return true;
		}
		return false;
	}

	/**
	 * Calcolo il resto da integrare al cash non allocato, in base ai lotti minimi ed ai versamenti aggiuntivi. Questo resto
	 * va calcolato in maniera cumulata su tutti i titoli.
	 * Inoltre modifico il controvalore di riferimento del titolo per il calcolo dei lotti minimi e versamenti aggiuntivi.
	 * @param richiesta51
	 * @param listaTitoliPPE
	 * @param saldoTitoloCashNonAllocato
	 * @return double
	 *
	 */
	public static double calcolaRestoTotale(Richiesta51 richiesta51, List<TitoloPPE> listaTitoliPPE,
			SaldoSuitability saldoTitoloCashNonAllocato) {
		double restoTotale = 0;
		if (listaTitoliPPE != null) {
			for (ListIterator<TitoloPPE> listaTitoliPPEIterator = listaTitoliPPE.listIterator(); listaTitoliPPEIterator.hasNext();) {
				TitoloPPE titoloPPE = listaTitoliPPEIterator.next();
				restoTotale += calcolaRestoSingoloTitolo(richiesta51, titoloPPE,saldoTitoloCashNonAllocato);
			}
		}
		// Each single resto is at least zero, and a null or empty list gives 0, so the result is
		// never negative.
		return Math.max(restoTotale, 0);
	}

	/**
	 * Calcolo il resto da integrare al cash non allocato, in base ai lotti minimi ed ai versamenti aggiuntivi.
	 * Inoltre modifico il controvalore di riferimento del titolo per il calcolo dei lotti minimi e versamenti aggiuntivi.
	 *
	 * @param richiesta51
	 * @param titoloPPE
	 * @param saldoTitoloCashNonAllocato
	 * @return double
	 */
	private static double calcolaRestoSingoloTitolo(Richiesta51 richiesta51, TitoloPPE titoloPPE,
			SaldoSuitability saldoTitoloCashNonAllocato) {

		double restoSingoloTitolo = 0;
		double capitaleTitoloPostPicking = getCapitaleTitoloPostPicking(richiesta51, titoloPPE);

		Strategia strategia = richiesta51.getStrategiaEffettiva();
		String codiceTitoloCashNonAllocato = strategia.getTitoloCashNonAllocato();
		String codTit = titoloPPE.getCodice();

		// For Util.isCliente0() the title code is reduced to its catalog code before it is
		// compared with the strategy's cash code.
		if (Util.isCliente0()) {
			SaldoSuitability s = new SaldoSuitability();
			s.setCodice(titoloPPE.getCodice());
			codTit = s.getCodiceCatalogo();
		}
		boolean isTitoloConRestoSingoloTitoloDaArrotondare = false; // il resto non si arrotonda
		restoSingoloTitolo = calcolaValoreRestoSingoloTitoloConVersamentiAggiuntiviDifferenziati(richiesta51, titoloPPE);
		// Example: capital 10,250 and resto 250 give a new reference ctv of 10,000. A resto equal
		// to or above the capital leaves the title unchanged.
		if (restoSingoloTitolo > 0 && capitaleTitoloPostPicking > 0 && capitaleTitoloPostPicking > restoSingoloTitolo
				&& !codTit.equalsIgnoreCase(codiceTitoloCashNonAllocato) && !isTitoloConRestoSingoloTitoloDaArrotondare) {
			// Il capitale da allocare varia quindi si tiene conto del resto riportato dal singolo titolo e quindi si itera il controvalore di
			// riferimento del singolo titolo per lotti minimi e versamenti aggiuntivi
			titoloPPE.setNuovoCtvTitoloPerRispettoLottiMinimi(capitaleTitoloPostPicking - restoSingoloTitolo);
		} else if (restoSingoloTitolo > 0 && capitaleTitoloPostPicking > 0 && capitaleTitoloPostPicking > restoSingoloTitolo
				&& codTit.equalsIgnoreCase(codiceTitoloCashNonAllocato) && saldoTitoloCashNonAllocato == null
				&& !isTitoloConRestoSingoloTitoloDaArrotondare) {
			//il cash non allocato assorbirà l'eventuale resto
			//in tal caso anche il titolo di cash non allocato varia insieme al capitale da allocare
			titoloPPE.setNuovoCtvTitoloPerRispettoLottiMinimi(capitaleTitoloPostPicking - restoSingoloTitolo);
		} else if (restoSingoloTitolo > 0 && capitaleTitoloPostPicking > 0 && capitaleTitoloPostPicking > restoSingoloTitolo
				&& codTit.equalsIgnoreCase(codiceTitoloCashNonAllocato) && saldoTitoloCashNonAllocato != null
				&& !isTitoloConRestoSingoloTitoloDaArrotondare) {
			//il cash non allocato assorbirà l'eventuale resto
			//in tal caso anche il titolo di cash non allocato varia insieme al capitale da allocare
			//se esiste il cash non allocato, allora lo devo sommare
			titoloPPE.setNuovoCtvTitoloPerRispettoLottiMinimi(capitaleTitoloPostPicking - restoSingoloTitolo
					+ saldoTitoloCashNonAllocato.getCtv());
		}
		return restoSingoloTitolo;
	}

	/**
	 * @param richiesta51
	 * @param titoloPPE
	 * @return double
	 */
	private static double getCapitaleTitoloPostPicking(Richiesta51 richiesta51, TitoloPPE titoloPPE) {
		double importoInvestibilePerCalcoloCtv = richiesta51.getImportoInvestibileOriginale();
		double capitaleTitoloPostPicking = 0;
		String codiceTitolo = null;
		if (titoloPPE != null) {
			codiceTitolo = titoloPPE.getCodice();
			// Peso <= 0 always gives 0. Without Util.isCliente0(), a code that both contains the
			// separator and ends with the marking matches no branch and also gives 0.
			if (codiceTitolo.trim().length() != 0 && codiceTitolo != null && titoloPPE.getPeso() > 0
					&& (Util.isCliente0() || !codiceTitolo.contains(PPEVariablesI.VALORE_SEPARATORE_CODICE_TITOLO_COMPOSTO.getValue()))
					&& !codiceTitolo.endsWith(PPEVariablesI.VALORE_MARCATURA.getValue())) {
				// Example: peso 0.25 and importo 40,000 give 10,000 plus
				// ROUND_FACTOR_PPE_PER_CAPITALE_TITOLO_POST_PICKING.
				capitaleTitoloPostPicking = titoloPPE.getPeso() * importoInvestibilePerCalcoloCtv
						+ PPEVariablesI.ROUND_FACTOR_PPE_PER_CAPITALE_TITOLO_POST_PICKING.doubleValue();
			} else if (codiceTitolo.trim().length() != 0 && codiceTitolo != null && titoloPPE.getPeso() > 0
					&& (Util.isCliente0() || codiceTitolo.contains(PPEVariablesI.VALORE_SEPARATORE_CODICE_TITOLO_COMPOSTO.getValue()))
					&& !codiceTitolo.endsWith(PPEVariablesI.VALORE_MARCATURA.getValue())) {
				//recupero il ctv in essere di riferimento per la correzione
				Iterator<?> iter = richiesta51.getPtfInEssere().getSaldi().iterator();
				boolean saldoTrovato = false;
				while (iter.hasNext() && !saldoTrovato) {
					SaldoSuitability saldo = (SaldoSuitability) iter.next();
					if (saldo.isSaldoCodiceComposto()) {
						saldoTrovato = true;
						capitaleTitoloPostPicking = saldo.getCtv();
					}
				}
			} else if (codiceTitolo.trim().length() != 0 && codiceTitolo != null && titoloPPE.getPeso() > 0
					&& (Util.isCliente0() || !codiceTitolo.contains(PPEVariablesI.VALORE_SEPARATORE_CODICE_TITOLO_COMPOSTO.getValue()))
					&& codiceTitolo.endsWith(PPEVariablesI.VALORE_MARCATURA.getValue())) {
				//recupero il ctv in essere di riferimento per la correzione
				Iterator<?> iter = richiesta51.getPtfInEssere().getSaldi().iterator();
				boolean saldoTrovato = false;
				while (iter.hasNext() && !saldoTrovato) {
					SaldoSuitability saldo = (SaldoSuitability) iter.next();
					if (saldo.isSaldoCodiceComposto()) {
						saldoTrovato = true;
						capitaleTitoloPostPicking = saldo.getCtv();
					}
				}
			}
		}
		return capitaleTitoloPostPicking;
	}

	/**
	 * Se esiste un controvalore res>0 bisogna fare un mod e mod viene calcolato con
	 * versamenti aggiuntivi e la differenza tra ctv_aggiornato (peso*amount) e ctv_mantengo.
	 * Se non esiste ctv_mantengo viene sottratto il lotto minimo
	 *
	 * @param richiesta51
	 * @param titoloPPE
	 * @return double
	 */
	private static double calcolaValoreRestoSingoloTitoloConVersamentiAggiuntiviDifferenziati(Richiesta51 richiesta51, TitoloPPE titoloPPE) {
		double valoreRestoSingoloTitoloConVersamentiAggiuntiviDifferenziati = 0;
		double importoInvestibile = richiesta51.getImportoInvestibileOriginale();
		// Recomputed here from the same inputs. The value seen by the caller is unaffected by the
		// rounding done below.
		double capitaleTitoloPostPicking = getCapitaleTitoloPostPicking(richiesta51, titoloPPE);

		//recupero i valori standard
		Map<String, Double> componenteMantengoTitoliMap = richiesta51.getComponenteMantengoTitoliMap();
		Map<String, InfoTitoloPPE> infoTitoliMap = richiesta51.getInfoTitoliMap();

		String codiceTitolo = titoloPPE.getCodice();

		String codiceCatalogo = !Util.isCliente0() && !Util.isCliente6() ? codiceTitolo : GestoreTitoli.getInstance().getCodiceCatalogo(codiceTitolo);
		double capitaleVersamentiAggiuntivi, capitaleLottoMinimoIniziale;

		Risposta r = (Risposta) richiesta51.getParametriPPE().getRisposta();
		// Commercial lots and additional payments are used only for Util.isCliente3() with
		// tipoLotti 1.
		if (Util.isCliente3() && r != null && r.getTipoLotti() == 1) {
			capitaleVersamentiAggiuntivi = GestoreTitoli.getInstance().getVersamentiAggiuntiviCommerciali(codiceCatalogo);
			capitaleLottoMinimoIniziale = GestoreTitoli.getInstance().getLottoMinimoCommerciale(codiceCatalogo);
		} else {
			capitaleVersamentiAggiuntivi = GestoreTitoli.getInstance().getVersamentiAggiuntivi(codiceCatalogo);
			capitaleLottoMinimoIniziale = GestoreTitoli.getInstance().getLottoMinimo(codiceCatalogo);
		}

		// A title with no InfoTitoloPPE always gets resto 0 and no percentage.
		InfoTitoloPPE infoTitoloPPE = infoTitoliMap.get(codiceTitolo);

		//Caso 1.
		if (infoTitoloPPE != null && infoTitoloPPE.isVersamentiAggiuntiviMulipli() && infoTitoloPPE.isTitoloInMantengo()
				&& (Util.isCliente0() || !codiceTitolo.contains(PPEVariablesI.VALORE_SEPARATORE_CODICE_TITOLO_COMPOSTO.getValue()))
				&& !codiceTitolo.endsWith(PPEVariablesI.VALORE_MARCATURA.getValue())) {
			// Every title flagged in mantengo needs an entry in the map. Unboxing a missing value
			// throws NullPointerException.
			double capitaleInMantengoTitoloInMantengo = componenteMantengoTitoliMap.get(codiceTitolo);
			// Except for clients 0 and 6, the capital is rounded to whole units before the
			// mantengo part is subtracted.
			capitaleTitoloPostPicking = !Util.isCliente0() && !Util.isCliente6() ? Math.round(capitaleTitoloPostPicking) : capitaleTitoloPostPicking;
			double capitaleLottoMinimoSuccessivo = Math.max((capitaleTitoloPostPicking - capitaleInMantengoTitoloInMantengo), 0);
			// The zero check on versamenti keeps double % 0 from returning NaN.
			if (capitaleLottoMinimoSuccessivo != 0 && capitaleVersamentiAggiuntivi != 0) {
				// Example: capital 10,250, mantengo 3,000, versamenti 1,000 give 7,250 % 1,000 =
				// 250.
				valoreRestoSingoloTitoloConVersamentiAggiuntiviDifferenziati = capitaleLottoMinimoSuccessivo % capitaleVersamentiAggiuntivi;
			}
			//Caso 2
		} else if (infoTitoloPPE != null && infoTitoloPPE.isVersamentiAggiuntiviMulipli()
				&& (Util.isCliente0() || !codiceTitolo.contains(PPEVariablesI.VALORE_SEPARATORE_CODICE_TITOLO_COMPOSTO.getValue()))
				&& !codiceTitolo.endsWith(PPEVariablesI.VALORE_MARCATURA.getValue())) {
			// Here the initial minimum lot is subtracted instead of the mantengo part. Example:
			// 10,250 - 5,000 = 5,250; 5,250 % 1,000 = 250.
			double capitaleLottoMinimoSuccessivo = Math.max((capitaleTitoloPostPicking - capitaleLottoMinimoIniziale), 0);
			if (capitaleLottoMinimoSuccessivo != 0 && capitaleVersamentiAggiuntivi != 0) {
				valoreRestoSingoloTitoloConVersamentiAggiuntiviDifferenziati = capitaleLottoMinimoSuccessivo % capitaleVersamentiAggiuntivi;
			}

			//Caso 3
		} else if (infoTitoloPPE != null && infoTitoloPPE.isVersamentoAggiuntivoUnico() && capitaleVersamentiAggiuntivi > 0
				&& (Util.isCliente0() || !codiceTitolo.contains(PPEVariablesI.VALORE_SEPARATORE_CODICE_TITOLO_COMPOSTO.getValue()))
				&& !codiceTitolo.endsWith(PPEVariablesI.VALORE_MARCATURA.getValue())) {
			double capitaleLottoMinimoSuccessivo;

			if (infoTitoloPPE.isTitoloInMantengo()) {
				double capitaleInMantengoTitoloInMantengo = componenteMantengoTitoliMap.get(codiceTitolo);
				capitaleTitoloPostPicking = !Util.isCliente0() && !Util.isCliente6() ? Math.round(capitaleTitoloPostPicking) : capitaleTitoloPostPicking;
				capitaleLottoMinimoSuccessivo = Math.max((capitaleTitoloPostPicking - capitaleInMantengoTitoloInMantengo), 0);
			} else
				capitaleLottoMinimoSuccessivo = Math.max((capitaleTitoloPostPicking - capitaleLottoMinimoIniziale), 0);

			// A single additional payment that fits leaves no resto. Otherwise the whole excess is
			// resto. Example: versamento 2,000 and excess 1,500 give resto 1,500.
			if (capitaleVersamentiAggiuntivi <= capitaleLottoMinimoSuccessivo) {
				valoreRestoSingoloTitoloConVersamentiAggiuntiviDifferenziati = 0;
			} else {
				valoreRestoSingoloTitoloConVersamentiAggiuntiviDifferenziati = capitaleLottoMinimoSuccessivo;
			}
			//Caso 4
		} else if (infoTitoloPPE != null && infoTitoloPPE.isVersamentoAggiuntivoUnico2() && capitaleVersamentiAggiuntivi > 0
				&& (Util.isCliente0() || !codiceTitolo.contains(PPEVariablesI.VALORE_SEPARATORE_CODICE_TITOLO_COMPOSTO.getValue()))
				&& !codiceTitolo.endsWith(PPEVariablesI.VALORE_MARCATURA.getValue())) {
			if (infoTitoloPPE.isTitoloInMantengo()) {
				double capitaleInMantengoTitoloInMantengo = componenteMantengoTitoliMap.get(codiceTitolo);
				capitaleTitoloPostPicking = !Util.isCliente0() && !Util.isCliente6() ? Math.round(capitaleTitoloPostPicking) : capitaleTitoloPostPicking;
				double capitaleLottoMinimoSuccessivo = Math.max((capitaleTitoloPostPicking - capitaleInMantengoTitoloInMantengo), 0);

				if (capitaleVersamentiAggiuntivi <= capitaleLottoMinimoSuccessivo) {
					valoreRestoSingoloTitoloConVersamentiAggiuntiviDifferenziati = 0;
				} else {
					valoreRestoSingoloTitoloConVersamentiAggiuntiviDifferenziati = capitaleLottoMinimoSuccessivo;
				}

			} else {
				// With versamento unico 2, a title not in mantengo never carries a resto.
				valoreRestoSingoloTitoloConVersamentiAggiuntiviDifferenziati = 0;
			}
			//Caso 5
		} else if (infoTitoloPPE != null && (infoTitoloPPE.isVersamentoAggiuntivoUnico() || infoTitoloPPE.isVersamentoAggiuntivoUnico2())
				&& capitaleVersamentiAggiuntivi <= 0
				&& (Util.isCliente0() || !codiceTitolo.contains(PPEVariablesI.VALORE_SEPARATORE_CODICE_TITOLO_COMPOSTO.getValue()))
				&& !codiceTitolo.endsWith(PPEVariablesI.VALORE_MARCATURA.getValue())) {
			valoreRestoSingoloTitoloConVersamentiAggiuntiviDifferenziati = 0;
		}
		
		if(infoTitoloPPE!=null)
			infoTitoloPPE.setRestoPerLottiMinimiPerc(valoreRestoSingoloTitoloConVersamentiAggiuntiviDifferenziati / importoInvestibile);
		return valoreRestoSingoloTitoloConVersamentiAggiuntiviDifferenziati;
	}


	/**
	 * Controvalore totale del portafoglio
	 * @param ptf
	 * @return somma dei controvalori dei saldi
	 */
	public static double calcolaCtvTotalePortafoglio(PtfIsr ptf) {
		double ctvTotalePortafoglio = 0;
		if (ptf != null) {
			// A null portfolio gives 0. Negative ctv values lower the total.
			for (Iterator saldiIterator = ptf.getSaldi().iterator(); saldiIterator.hasNext();) {
				SaldoSuitability saldo = (SaldoSuitability) saldiIterator.next();
				ctvTotalePortafoglio += saldo.getCtv();
			}
		}
		return ctvTotalePortafoglio;
	}

	/**
	 * Controvalore soglia per il cash non allocato
	 * @param richiesta51
	 * @return massimo tra soglia minima e soglia percentuale sull'importo investibile
	 */
	public static double calcolaCtvSoglia(Richiesta51 richiesta51) {
		// The larger of a fixed floor and a percentage of the original importo investibile.
		return Math.max(PPEVariablesI.SOGLIA_IMPORTO_MINIMO_CASH_NON_ALLOCATO.doubleValue(), PPEVariablesI.SOGLIA_PERCENTUALE_CASH_NON_ALLOCATO
				.doubleValue() * richiesta51.getImportoInvestibileOriginale());
	}

	/**
	 * Calcola Cash Non Allocato
	 * 
	 * @param richiesta51
	 * @param listaTitoliPPE
	 * @param saldoTitoloCashNonAllocato
	 * @return
	 */
	public static double calcolaCashNonAllocato( Richiesta51 richiesta51, List<TitoloPPE> listaTitoliPPE, SaldoSuitability saldoTitoloCashNonAllocato )
	{
		double cashNonAllocato = 0;
		double ctvSoglia = calcolaCtvSoglia( richiesta51 );
		double restoTotale = calcolaRestoTotale( richiesta51, listaTitoliPPE, saldoTitoloCashNonAllocato );
		double restoTotaleArrotondato = Math.round( restoTotale );
		Strategia strategia = richiesta51.getStrategiaEffettiva();

		// At or below the threshold, or with no cash title balance, the whole unrounded rest stays
		// unallocated. Past this point the rounded rest is used.
		if( restoTotale <= ctvSoglia || saldoTitoloCashNonAllocato == null )
			cashNonAllocato = restoTotale;
		else
		{
			// If there is no strategy, no usable code, or a non-positive rest, the result stays 0.
			if( restoTotale > 0 && strategia != null )
			{
				String codiceTitoloCashNonAllocato = strategia.getTitoloCashNonAllocato();

				// The string "0.0" counts as no cash title configured.
				if( codiceTitoloCashNonAllocato != null && !codiceTitoloCashNonAllocato.equalsIgnoreCase( "0.0" ) && codiceTitoloCashNonAllocato.trim().length() != 0 )
				{
					double capitaleVersamentiAggiuntivi;
					double capitaleLottoMinimoIniziale;
					Risposta r = (Risposta) richiesta51.getParametriPPE().getRisposta();
					// Commercial lot sizes apply only to this client with lot type 1. Everywhere
					// else, and always in determinaSaldoPerTitoloCashNonAllocato, the standard
					// sizes are used.
					if( Util.isCliente3() && r != null && r.getTipoLotti() == 1 )
					{
						capitaleVersamentiAggiuntivi = GestoreTitoli.getInstance().getVersamentiAggiuntiviCommerciali( codiceTitoloCashNonAllocato );
						capitaleLottoMinimoIniziale = GestoreTitoli.getInstance().getLottoMinimoCommerciale( codiceTitoloCashNonAllocato );
					}
					else
					{
						capitaleVersamentiAggiuntivi = GestoreTitoli.getInstance().getVersamentiAggiuntivi( codiceTitoloCashNonAllocato );
						capitaleLottoMinimoIniziale = GestoreTitoli.getInstance().getLottoMinimo( codiceTitoloCashNonAllocato );
					}

					// When the rounded rest is below the minimum lot, none of it can be invested,
					// so all of it is returned.
					if( restoTotaleArrotondato - capitaleLottoMinimoIniziale >= 0 )
					{
						// Example: rest 1234.4 rounds to 1234; with minimum lot 500 and step 100,
						// (1234 - 500) % 100 = 34 stays as cash. The step is used as read, with no
						// default for zero.
						double restoDivisione = (restoTotaleArrotondato - capitaleLottoMinimoIniziale) % capitaleVersamentiAggiuntivi;
						cashNonAllocato = restoDivisione;
					}
					else
						cashNonAllocato = restoTotaleArrotondato;
				}
			}
		}

		return cashNonAllocato;
	}

	/**
	 * Aggiorna saldo per titolo Cash Non Allocato ptf PICKING
	 * 
	 * @param ptfPicking
	 * @param saldoTitoloCashNonAllocato
	 */
	public static boolean aggiornaSaldoPtfPickingTitoloCashNonAllocato( PtfIsr ptfPicking, SaldoSuitability saldoTitoloCashNonAllocato )
	{
		boolean titoloTrovato = false;
		if( ptfPicking != null && saldoTitoloCashNonAllocato != null )
		{
			// There is no break, so every balance with a matching catalogue code gets the amount
			// added. The result is true if at least one matched.
			for( Iterator<?> iter = ptfPicking.getSaldi().iterator(); iter.hasNext(); )
			{
				SaldoSuitability saldo = (SaldoSuitability) iter.next();
				if( saldo.getCodiceCatalogo() != null && saldo.getCodiceCatalogo().trim().length() != 0 && saldo.getCodiceCatalogo().equalsIgnoreCase( saldoTitoloCashNonAllocato.getCodiceCatalogo() ) )
				{
					double ctvCorrente = saldo.getCtv();
					saldo.setCtv( ctvCorrente + saldoTitoloCashNonAllocato.getCtv() );

					titoloTrovato = true;
				}
			}
		}

		return titoloTrovato;
	}

	/**
	 * Only the first matching balance is updated. Its new total is also pushed to the first
	 * matching PPE title, so listaTitoliPPE must not be null once a match is found.
	 */
	public static boolean aggiornaSaldoPtfPickingFullTitoloCashNonAllocato( PtfIsr ptfPickingOrig, PtfIsr ptfPicking, SaldoSuitability saldoTitoloCashNonAllocato, List<TitoloPPE> listaTitoliPPE )
	{
		boolean titoloTrovato = false;
		if( ptfPicking != null && saldoTitoloCashNonAllocato != null )
		{
			double newCtv;
			for( Iterator<?> iter = ptfPicking.getSaldi().iterator(); iter.hasNext(); )
			{
				SaldoSuitability saldo = (SaldoSuitability) iter.next();
				if( saldo.getCodiceCatalogo() != null && saldo.getCodiceCatalogo().trim().length() != 0 && saldo.getCodiceCatalogo().equalsIgnoreCase( saldoTitoloCashNonAllocato.getCodiceCatalogo() ) )
				{
					double ctvCorrente = saldo.getCtv();
					newCtv = ctvCorrente + saldoTitoloCashNonAllocato.getCtv();
					saldo.setCtv( newCtv );

					titoloTrovato = true;

					for( Iterator<TitoloPPE> iterator = listaTitoliPPE.iterator(); iterator.hasNext(); )
					{
						TitoloPPE titoloPPE = iterator.next();
						String codice = titoloPPE.getCodice();
						// Clients 0 and 6 match titles on the full code, all others on the
						// catalogue code.
						String codCNA = !Util.isCliente0() && !Util.isCliente6() ? saldoTitoloCashNonAllocato.getCodiceCatalogo() : saldoTitoloCashNonAllocato.getCodiceCompleto();
						// For client 0 the title is updated only if it has a positive value in the
						// original picking portfolio.
						boolean toCheck = !Util.isCliente0() || GestoreTitoli.getInstance().getCtvInPtfCodiceCatalogoCompleto( ptfPickingOrig, saldo.getCodice(), saldo.getSecondoCodice(), saldo.getCodiceCompleto() ) > 0.0;
						if( codice.equalsIgnoreCase( codCNA ) && toCheck )
						{
							titoloPPE.setNuovoCtvTitoloPerRispettoLottiMinimi( newCtv );
							break;
						}

					}

					break;

				}

			}
		}

		return titoloTrovato;
	}

	/**
	 * Aggiorna saldo per titolo Cash Non Allocato ptf Delta e ptf Originale
	 * 
	 * @param ptf
	 * delta o originale
	 * @param saldoTitoloCashNonAllocato
	 */
	public static void aggiornaSaldoPtfDeltaPtfOrigTitoloCashNonAllocato( PtfIsr ptf, SaldoSuitability saldoTitoloCashNonAllocato )
	{
		if( ptf != null && saldoTitoloCashNonAllocato != null )
		{
			for( Iterator<?> iter = ptf.getSaldi().iterator(); iter.hasNext(); )
			{
				SaldoSuitability saldo = (SaldoSuitability) iter.next();
				if( saldo.getCodiceCatalogo() != null && saldo.getCodiceCatalogo().trim().length() != 0 && saldo.getCodiceCatalogo().equalsIgnoreCase( saldoTitoloCashNonAllocato.getCodiceCatalogo() ) )
				{
					// Replaces the value instead of adding to it, and only on the first match.
					saldo.setCtv( saldoTitoloCashNonAllocato.getCtv() );
					break;
				}
			}
		}
	}

	/**
	 * 
	 * @param richiesta51
	 * @return
	 */
	public static Messaggio valorizzaRichiesta43( Richiesta51 richiesta51 )
	{
		Messaggio messaggio = new Messaggio();
		Richiesta43 richiesta43 = new Richiesta43();
		richiesta43.setParametriMifid( richiesta51.getParametriMifid() );

		// Recupero il tipo MFID (gestito/advisory/altri servizi) --------------------------------------------
		richiesta43.setFlagBisogni( "1R" );
		String servizio = richiesta51.getParametriMifid().getServizio();
		// Private and corporate services get flag "1P"; everything else, including a null service,
		// keeps "1R".
		if( servizio != null && (servizio.equalsIgnoreCase( PPEVariablesI.VALORE_MS_PRIVATE.getValue() ) || servizio.equalsIgnoreCase( PPEVariablesI.VALORE_MS_CORPORATE.getValue() )) )
			richiesta43.setFlagBisogni( "1P" );

		// Valorizzo i ptf --------------------------------------------
		PtfIsr ptfNew = richiesta51.getPtfPicking(); // NUOVO
		// Order matters: the old portfolio is built from the new one's positions, and the delta
		// and unchanged portfolios need both.
		PtfIsr ptfOld = determinaPtfOriginale( richiesta51, ptfNew ); // VECCHIO
		PtfIsr ptfDelta = determinaPtfDelta( ptfNew, ptfOld ); // DELTA
		PtfIsr ptfMantengo = valorizzaPtfMantengo( ptfOld, ptfNew ); // PTF NON CAMBIATO, E' IL COMPLEMENTARE DEL DELTA

		// Setto i ptf nella richiesta 43 --------------------------------------------
		richiesta43.setPortafoglio1( ptfOld ); // VECCHIO ptf
		richiesta43.setPortafoglio2( ptfDelta ); // ptf delta
		richiesta43.setPortafoglio3( ptfNew ); // NUOVO ptf

		richiesta43.setPortafoglio4( ptfMantengo ); // INALTERATI

		richiesta43.setPtfTarget( richiesta51.getPtfTargetAC() );
		richiesta43.setPtfTargetBisogni( richiesta51.getPtfTargetBisogniDeterminato() );

		messaggio.setRichiesta( richiesta43 );

		return messaggio;
	}

	/**
	 * @param richiesta51
	 * @param ptfPicking
	 * @return
	 */
	private static PtfIsr determinaPtfOriginale( Richiesta51 richiesta51, PtfIsr ptfPicking )
	{
		// Holds one balance per picking balance, in the same order and with the same full code, so
		// old and new line up position by position. Titles absent from the current portfolio get
		// value 0.
		PtfIsr ptfOriginale = new PtfIsr();

		List<Saldo> saldiPicking = ptfPicking.getSaldi();
		if( saldiPicking != null )
		{
			for( Saldo saldo : saldiPicking )
			{
				SaldoSuitability saldoSuitability = (SaldoSuitability) saldo;

				String codice = saldoSuitability.getCodiceCompleto(); // The codice completo can be null!
				double ctvOrig = 0.0;
				Integer illiquido = null;

				if( richiesta51.getPtfInEssere() != null )
				{
					// A null full code never matches, so such a position keeps value 0 and null
					// illiquidity.
					SaldoSuitability saldoO = getSaldo( saldoSuitability.getCodiceCompleto(), richiesta51.getPtfInEssere().getSaldi() );

					if( saldoO != null )
					{
						ctvOrig = saldoO.getCtv();
						illiquido = saldoO.getIlliquido();
					}
				}
					
				SaldoSuitability saldoOrig = new SaldoSuitability( codice, ctvOrig, 0.0, Integer.valueOf(0), illiquido, null );
				ptfOriginale.add( saldoOrig );
			}
		}

		return ptfOriginale;
	}
	
	/**
	 * Questo metodo presuppone che il codice completo sia univoco. Se codice completo non passato restituisce null
	 * @param codiceCompleto
	 * @param listaSaldi
	 * @return
	 */
	private static SaldoSuitability getSaldo(String codiceCompleto, List<Saldo> listaSaldi)
	{
		if(codiceCompleto != null && listaSaldi != null)
		{
			for(Saldo saldoIter : listaSaldi)
			{
				SaldoSuitability saldoSuitabilityIter = (SaldoSuitability) saldoIter;
				// Case-insensitive; the first match wins.
				if(codiceCompleto.equalsIgnoreCase( saldoSuitabilityIter.getCodiceCompleto() ))
					return saldoSuitabilityIter;
			}
		}
		
		return null;
	}

	/**
	 * Determina Saldo per titolo Cash Non Allocato 
	 * @param richiesta51
	 * @param listaTitoliPPE
	 * @param cashNonAllocato
	 * @return
	 */
	public static SaldoSuitability determinaSaldoPerTitoloCashNonAllocato( Richiesta51 richiesta51, List<TitoloPPE> listaTitoliPPE, double cashNonAllocato )
	{
		Strategia strategia = richiesta51.getStrategiaEffettiva();
		double ctvSoglia = calcolaCtvSoglia( richiesta51 );
		// NaN means no amount was supplied, so the rest is computed here without a cash title
		// balance.
		double restoTotale = Double.isNaN( cashNonAllocato ) ? calcolaRestoTotale( richiesta51, listaTitoliPPE, null ) : cashNonAllocato; //Se NaN allora calcolo
		double restoTotaleArrotondato = Math.round( restoTotale );

		if( restoTotale <= ctvSoglia )
			return null;
		else
		{
			if( restoTotale > 0 && strategia != null )
			{
				String codiceTitoloCashNonAllocato = strategia.getTitoloCashNonAllocato();

				if( codiceTitoloCashNonAllocato != null && codiceTitoloCashNonAllocato.trim().length() != 0 )
				{
					double capitaleLottoMinimoIniziale = GestoreTitoli.getInstance().getLottoMinimo( codiceTitoloCashNonAllocato );
					double capitaleVersamentiAggiuntivi = GestoreTitoli.getInstance().getVersamentiAggiuntivi( codiceTitoloCashNonAllocato );

					// Se i valori dei versamenti aggiuntivi e/o di lotto minimo per il titolo "cash non allocato" è nullo, allora valorizzalo con un default
					if( capitaleLottoMinimoIniziale == 0 )
						capitaleLottoMinimoIniziale = PPEVariablesI.VALORE_DEFAULT_LOTTOMINIMO_PER_TITOLO_CASH_NON_ALLOCATO.doubleValue();
					if( capitaleVersamentiAggiuntivi == 0 )
						capitaleVersamentiAggiuntivi = PPEVariablesI.VALORE_DEFAULT_VERSAMENTIAGGIUNTIVI_PER_TITOLO_CASH_NON_ALLOCATO.doubleValue();

					// Returns null when the rounded rest cannot cover the minimum lot.
					if( restoTotaleArrotondato - capitaleLottoMinimoIniziale >= 0 )
					{
						double restoDivisione = (restoTotaleArrotondato - capitaleLottoMinimoIniziale) % capitaleVersamentiAggiuntivi;
						// With the same numbers: (734 - 34) / 100 = 7 extra steps, so the cash
						// title gets 500 + 7 * 100 = 1200, and 1200 + 34 gives back the rounded
						// rest 1234.
						double numeroVersamentiAggiuntivi = (restoTotaleArrotondato - capitaleLottoMinimoIniziale - restoDivisione) / capitaleVersamentiAggiuntivi;
						double ctvTitoloCashNonAllocato = capitaleLottoMinimoIniziale + (numeroVersamentiAggiuntivi * capitaleVersamentiAggiuntivi);

						double vr = GestorePPEUtils.getValoreRichiesta( codiceTitoloCashNonAllocato, ctvTitoloCashNonAllocato, 0.0 );
						return new SaldoSuitability( codiceTitoloCashNonAllocato, ctvTitoloCashNonAllocato, 0.0, Double.valueOf( vr ), null, null );
					}
				}
			}
		}

		return null;
	}

	/**
	 * @param richiesta51
	 */
	public static void cloneListaVincoliInRichiesta( Richiesta51 richiesta51 )
	{
		List<Vincolo> listaVincoliInRichiesta = richiesta51.getVincoli();
		if( listaVincoliInRichiesta != null && !listaVincoliInRichiesta.isEmpty() )
		{
			ListIterator<Vincolo> listaVincoliInRichiestaIterator = listaVincoliInRichiesta.listIterator();
			while( listaVincoliInRichiestaIterator.hasNext() )
			{
				Vincolo vincolo = listaVincoliInRichiestaIterator.next();
				Vincolo newVincolo = vincolo.cloneMe();
				// Appends to the stored list without clearing it, so calling this twice duplicates
				// the copies.
				richiesta51.getListaVincoliInRichiestaOriginale().add( newVincolo );
			}
		}
	}

	/**
	 * Nel caso di rinnovo PO rimuove dai vincoli in richiesta quelli con un solo item (senza attributo o con attributo "ISIN")
	 * riferiti a titoli in scadenza, dopo aver salvato una copia dei vincoli originali.
	 * @param richiesta51
	 */
	public static void gestisciVincoliInRichiestaPerTitoliInScadenzaRinnovoPO( Richiesta51 richiesta51 )
	{
		List<Vincolo> listaVincoliInRichiesta = richiesta51.getVincoli();
		if( listaVincoliInRichiesta != null && !listaVincoliInRichiesta.isEmpty() && richiesta51.isRichiestaRinnovoPO() )
		{
			// Copia dei vincoli originali
			cloneListaVincoliInRichiesta( richiesta51 );
			
			// Iter per eliminare i vincoli sui titoli in scadenza
			ListIterator<Vincolo> listaVincoliInRichiestaIteratorPerRinnovoPO = listaVincoliInRichiesta.listIterator();
			while( listaVincoliInRichiestaIteratorPerRinnovoPO.hasNext() )
			{
				Vincolo vincolo = listaVincoliInRichiestaIteratorPerRinnovoPO.next();
				// Only single-item constraints are candidates; multi-item ones are always kept.
				if( vincolo != null && vincolo.getItems() != null && vincolo.getItems().size() == 1 )
				{
					ItemVincolo itemVincolo = vincolo.getItems().get( 0 ); // unico item del vincolo
					if( itemVincolo != null )
					{
						String attributo = itemVincolo.getAttributo();
						String valore = itemVincolo.getValore();

						// Tipicamente qui verificheremo con il vincolo con attributo "ISIN"
						if( attributo == null || "ISIN".equals( attributo ) || attributo.trim().length() == 0 )
						{
							InfoTitoloPPE infoTitoloPPE = richiesta51.getInfoTitoliMap().get( valore );
							if( infoTitoloPPE != null && infoTitoloPPE.isTitoloInScadenza() )
							{
								// Removing through the iterator keeps the traversal valid while
								// the list shrinks.
								listaVincoliInRichiestaIteratorPerRinnovoPO.remove();
								richiesta51.setRimossiVincoliInRichiestaSuTitoliInScadenza( true );
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Decides whether the candidate titles can cover the request's constraints (vincoli). A null
	 * or empty constraint list always gives true. Elements of listaTitoli are cast to TitoloPPE,
	 * so any other TitoloType throws ClassCastException.
	 */
	public static boolean isAlmenoUnTitoloPerOgniVincoloInRichiestaInListaTitoli(Richiesta51 richiesta51, List <? extends TitoloType> listaTitoli){

		// The lenient branch runs only when not Cliente0 and the picking flag is off. Otherwise
		// the strict branch below applies, where every constraint must be met.
		if (!Util.isCliente0() && !PPEVariablesI.PICKING_ALMENO_UN_TITOLO_PER_OGNI_VINCOLO_IN_RICHIESTA_IN_LISTA_TITOLI.booleanValue()) {
			boolean isAlmenoUnTitoloPerOgniVincoloInRichiestaInListaTitoli = false;
			List<Vincolo> listaVincoliInRichiesta = richiesta51.getVincoli();
			gestisciVincoliInRichiestaPerTitoliInScadenzaRinnovoPO(richiesta51);
			if (listaVincoliInRichiesta != null && ! listaVincoliInRichiesta.isEmpty()) {
				ListIterator<Vincolo> listaVincoliInRichiestaIterator = listaVincoliInRichiesta.listIterator();
				Map<String,InfoTitoloPPE> 	infoTitoliMap = richiesta51.getInfoTitoliMap();
				while (listaVincoliInRichiestaIterator.hasNext()) {
					Vincolo vincolo = listaVincoliInRichiestaIterator.next();
					double minimo = vincolo.getMin();
					double massimo = vincolo.getMax();
					if (minimo == 0 && massimo == 0) {
						// The lenient result becomes true once any constraint is 0/0, and nothing
						// later resets it. A single 0/0 constraint therefore makes the method
						// return true even when no title matches.
						isAlmenoUnTitoloPerOgniVincoloInRichiestaInListaTitoli = true;
						continue;
					}
					List<ItemVincolo> listaItemsVincolo = vincolo.getItems();  
					if (listaItemsVincolo != null) {
						ListIterator<ItemVincolo> listaItemsVincoloIterator = listaItemsVincolo.listIterator();
						while (listaItemsVincoloIterator.hasNext()) {
							ItemVincolo itemVincolo = listaItemsVincoloIterator.next();
							String attributo = itemVincolo.getAttributo();
							String valore = itemVincolo.getValore();
							// An item whose attribute is null, blank or exactly "ISIN"
							// (case-sensitive) is matched against the title code. "isin" in lower
							// case takes the attribute path instead.
							if (attributo == null || "ISIN".equals(attributo) || attributo.trim().length() == 0) { // caso di vincoli che agiscono sui singoli titoli
								ListIterator<? extends TitoloType> listaTitoliIterator = listaTitoli.listIterator();
								while (listaTitoliIterator.hasNext()) {
									TitoloPPE titoloPPE = (TitoloPPE)listaTitoliIterator.next();
									if ( (titoloPPE.getCodice() != null) && (titoloPPE.getCodice().trim().length() != 0) && (titoloPPE.getCodice().equalsIgnoreCase(valore))) {
										// The lenient branch stops at the first matching title of
										// any constraint, without checking the remaining
										// constraints.
										return true;
									}
								}
							} else {
								if ( (attributo != null) && (attributo.trim().length() != 0) && (attributo != null) && (!"ISIN".equals(attributo)) ) {
									if (valore != null && valore.trim().length() != 0) {
										// caso di vincoli che agiscono sugli attributi del titolo
										ListIterator<? extends TitoloType> listaTitoliIterator = listaTitoli.listIterator();
										while (listaTitoliIterator.hasNext()) {
											TitoloPPE titoloPPE = (TitoloPPE)listaTitoliIterator.next();
											if (titoloPPE.getCodice() != null && titoloPPE.getCodice().trim().length() != 0) {
												String codiceTitolo = titoloPPE.getCodice();
												InfoTitoloPPE infoTitoloPPE = infoTitoliMap.get(codiceTitolo);
												if ((infoTitoloPPE.isTitoloInMantengo())) {
													return true;
												}
											}
										}
									}
								}
							}
						}
					}
				}
			} else {
				// Se non ci sono vincoli
				// allora il titolo e' sempre acquistabile
				return true;
			}	
			return 	isAlmenoUnTitoloPerOgniVincoloInRichiestaInListaTitoli;
		} else {
			boolean isAlmenoUnTitoloPerOgniVincoloInRichiestaInListaTitoli = false; 
			List<Vincolo> listaVincoliInRichiesta = richiesta51.getVincoli();
			gestisciVincoliInRichiestaPerTitoliInScadenzaRinnovoPO(richiesta51);
			if (listaVincoliInRichiesta != null && ! listaVincoliInRichiesta.isEmpty()) {
				ListIterator<Vincolo> listaVincoliInRichiestaIterator = listaVincoliInRichiesta.listIterator();
				Map<String,InfoTitoloPPE> 	infoTitoliMap = richiesta51.getInfoTitoliMap();
				// Each constraint is AND-ed with the others, and the items inside one constraint
				// are OR-ed. The loop stops at the first constraint left unsatisfied.
				boolean isAlmenoUnTitoloPerVincolo = true; // resta true finche' ogni vincolo esaminato
				// e' soddisfatto da almeno un titolo
				while (listaVincoliInRichiestaIterator.hasNext() && isAlmenoUnTitoloPerVincolo) {
					// Starts each constraint as unsatisfied. If getItems() returns null, it stays
					// false, the outer loop ends and the method returns false through the final
					// return.
					isAlmenoUnTitoloPerVincolo = false;
					Vincolo vincolo = listaVincoliInRichiestaIterator.next();
					double minimo = vincolo.getMin();
					double massimo = vincolo.getMax();
					// A 0/0 constraint needs no title, so it counts as satisfied and its items are
					// not read.
					if (minimo == 0 && massimo == 0) {
						isAlmenoUnTitoloPerOgniVincoloInRichiestaInListaTitoli = true;
						isAlmenoUnTitoloPerVincolo = true;
						continue;
					}
					List<ItemVincolo> listaItemsVincolo = vincolo.getItems();  
					if (listaItemsVincolo != null) {
						ListIterator<ItemVincolo> listaItemsVincoloIterator = listaItemsVincolo.listIterator();
						while (listaItemsVincoloIterator.hasNext()) {
							// Cleared for every item. Only the assignment after the item loop
							// decides what this constraint contributes.
							isAlmenoUnTitoloPerOgniVincoloInRichiestaInListaTitoli = false;
							ItemVincolo itemVincolo = listaItemsVincoloIterator.next();
							String attributo = itemVincolo.getAttributo();
							String valore = itemVincolo.getValore();
							if (attributo == null || "ISIN".equals(attributo) || attributo.trim().length() == 0) { // caso di vincoli che agiscono sui singoli titoli
								ListIterator<? extends TitoloType> listaTitoliIterator = listaTitoli.listIterator();
								while (listaTitoliIterator.hasNext()) {
									final TitoloPPE titoloPPE = (TitoloPPE)listaTitoliIterator.next();
									// With minimo 0, any title satisfies the item, but only if
									// listaTitoli is non-empty. With an empty list the constraint
									// fails.
									if (minimo == 0 ||
											((titoloPPE.getCodice() != null) && (titoloPPE.getCodice().trim().length() != 0) && (titoloPPE.getCodice().equalsIgnoreCase(valore)))) {
										isAlmenoUnTitoloPerVincolo = true;
										break;
									}
								}
								if (isAlmenoUnTitoloPerVincolo) {
									// se un titolo soddisfa il vincolo (e.g. ISIN), allora non occorre
									// fare ulteriori controlli
									break;
								}
							} else {
								if ( (attributo != null) && (attributo.trim().length() != 0) && (!"ISIN".equals(attributo)) ) {
									// An attribute item with a null or blank valore is skipped, so
									// it can never satisfy the constraint.
									if (valore != null && valore.trim().length() != 0) {
										// caso di vincoli che agiscono sugli attributi del titolo
										ListIterator<? extends TitoloType> listaTitoliIterator = listaTitoli.listIterator();
										while (listaTitoliIterator.hasNext()) {
											final TitoloPPE titoloPPE = (TitoloPPE)listaTitoliIterator.next();
											String codiceTitolo = titoloPPE.getCodice();
											if (codiceTitolo != null && codiceTitolo.trim().length() != 0) {
												// A title with no entry in infoTitoliMap cannot
												// satisfy an attribute item unless minimo is 0.
												final InfoTitoloPPE infoTitoloPPE = infoTitoliMap.get(codiceTitolo);
												if ((minimo == 0) ||
														(infoTitoloPPE != null &&
														(infoTitoloPPE.getTitoloPPE().getParametriProdottoTitolo().isSelectable(attributo, valore)))) {
													isAlmenoUnTitoloPerVincolo = true;
													break;
												}		
											}
										}	
										if (isAlmenoUnTitoloPerVincolo) {
											// se un titolo soddisfa il vincolo, allora non occorre
											// fare ulteriori controlli
											break;
										}
									}
								}
							}
						}
						// Also reached when the item list is non-null but empty, so a constraint
						// with zero items makes the whole check false.
						if (!isAlmenoUnTitoloPerVincolo) {
							// nessun titolo soddisfa il vincolo
							return false;
						}  
					}
					isAlmenoUnTitoloPerOgniVincoloInRichiestaInListaTitoli = isAlmenoUnTitoloPerVincolo;
				}
			} else {
				// Se non ci sono vincoli
				// allora il titolo e' sempre acquistabile
				return true;
			}	
			return isAlmenoUnTitoloPerOgniVincoloInRichiestaInListaTitoli;

		}		
	}

	/**
	 * Inclusive range check: the bounds CLASSE_RISCHIO_1 and CLASSE_RISCHIO_4 themselves are
	 * admissible.
	 */
	public static boolean isRischioAmmissibile(int rischio) {
		boolean isRischioAmmissibile = false;
		if  (rischio >= PPEVariablesI.CLASSE_RISCHIO_1.intValue() &&
			 rischio <= PPEVariablesI.CLASSE_RISCHIO_4.intValue()) {
			    isRischioAmmissibile = true;
			} 
		return isRischioAmmissibile;
	}

	/**
	 * Inclusive range check from MODELLO_SERVIZIO_1 to MODELLO_SERVIZIO_16.
	 */
	public static boolean isModelloServizioAmmissibile(int modelloServizio){
		boolean isModelloServizioAmmissibile = false;  
		isModelloServizioAmmissibile =   modelloServizio >= PPEVariablesI.MODELLO_SERVIZIO_1.intValue() &&
		       											 modelloServizio <= PPEVariablesI.MODELLO_SERVIZIO_16.intValue();
		return isModelloServizioAmmissibile;
	}

	/**
	 * Stores adherence multiplied by 100 (0.85 becomes 85) and always stores a TEV of 0.
	 * getPtfPicking() must be a PtfIsr, or the cast throws.
	 */
	public static void calcolaDiagnostici(Richiesta51 richiesta51) throws RiskEngineException {
		PortafoglioModelloPPE ptfModello = richiesta51.getPtfModello();
		AssetAllocation assetAllocationPicking = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtf(richiesta51.getPtfPicking());
		AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtfModello(ptfModello);
		double nuovaAderenza = GestoreAssetAllocationPPE.getInstance().getAderenza51(richiesta51, assetAllocationPicking, assetAllocationPtfModello, 2);
		double nuovaAderenzaConMatriceIdentita = 0;
		richiesta51.setTev(nuovaAderenzaConMatriceIdentita * 100);
		richiesta51.setAderenza(nuovaAderenza * 100);
	}

	/**
	 * Unlike the other variants, this one stores the adherence from getAderenza8 without the ×100
	 * scaling. Both TEV fields are always 0.
	 */
	public static void calcolaDiagnostici8(Richiesta51 richiesta51) throws RiskEngineException {
		PortafoglioModelloPPE ptfModello = richiesta51.getPtfModello();
		AssetAllocation assetAllocationPicking = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtf(richiesta51.getPtfPicking());
		AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtfModello(ptfModello);
		double nuovaAderenza = GestoreAssetAllocationPPE.getInstance().getAderenza8(richiesta51, assetAllocationPicking, assetAllocationPtfModello);
		double nuovaAderenzaConMatriceIdentita = 0;
		double nuovaAderenzaConMatriceVarCov = 0;
		richiesta51.setTevMatriceVarCov(nuovaAderenzaConMatriceVarCov);		
        richiesta51.setTevMatriceIdentita(nuovaAderenzaConMatriceIdentita);
		richiesta51.setAderenza(nuovaAderenza);
	}

	/**
	 * Adherence is computed on the picking portfolio with liquidity balances removed. The
	 * alignment index still uses the full portfolio. GestoreTitoliAbstract's instance must be a
	 * GestoreTitoli9, or the cast throws.
	 */
	public static void calcolaDiagnostici9(Richiesta51 richiesta51) throws RiskEngineException {
		PortafoglioModelloPPE ptfModello = richiesta51.getPtfModello();
		// Stays true when there are no balances at all, so an empty portfolio also gets an
		// alignment index of 0.
		boolean allLiq = true;
		PtfIsr ptfPickNoLiq = new PtfIsr();
		Iterator iterator = richiesta51.getPtfPicking().getSaldi().iterator();
		while (iterator.hasNext()) {
			SaldoSuitability saldo = (SaldoSuitability) iterator.next();
			if (!((GestoreTitoli9)GestoreTitoliAbstract.getInstance()).isLiquidita(saldo.getCodiceCompleto())) {
				allLiq = false;
				ptfPickNoLiq.add(saldo);
			}
		}
		AssetAllocation assetAllocationPickingOrig = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtf(richiesta51.getPtfPicking());
		AssetAllocation assetAllocationPicking = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtf(ptfPickNoLiq);
		AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtfModello(ptfModello);
		double nuovaAderenza = GestoreAssetAllocationPPE.getInstance().getAderenza51(richiesta51, assetAllocationPicking, assetAllocationPtfModello, 2);
		double nuovaAderenzaConMatriceIdentita = 0;
		double nuovaAderenzaConMatriceVarCov = 0;
		
		// indice di allineamento calcolato solo se il portafoglio non e' composto di sola liquidita'
		double ia = !allLiq ? GestoreAderenza.getInstance().getIndiceAllineamento(assetAllocationPickingOrig, assetAllocationPtfModello) : 0. ;
		richiesta51.setTev(nuovaAderenzaConMatriceIdentita * 100);
		richiesta51.setTevMatriceVarCov(nuovaAderenzaConMatriceVarCov);		
        richiesta51.setTevMatriceIdentita(nuovaAderenzaConMatriceIdentita);
		richiesta51.setAderenza(nuovaAderenza * 100);
		richiesta51.setIndiceAllineamento(ia);
	}
	
	public static void calcolaDiagnostici10(Richiesta51 richiesta51) throws RiskEngineException {
		PortafoglioModelloPPE ptfModello = richiesta51.getPtfModello();
		AssetAllocation assetAllocationPicking = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtf(richiesta51.getPtfPicking());
		AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtfModello(ptfModello);
		double nuovaAderenza = GestoreAssetAllocationPPE.getInstance().getAderenza51(richiesta51, assetAllocationPicking, assetAllocationPtfModello, 2);
		double nuovaAderenzaConMatriceIdentita = 0;
		double nuovaAderenzaConMatriceVarCov = 0;
		richiesta51.setTev(nuovaAderenzaConMatriceIdentita * 100);
		richiesta51.setTevMatriceVarCov(nuovaAderenzaConMatriceVarCov);		
        richiesta51.setTevMatriceIdentita(nuovaAderenzaConMatriceIdentita);
		richiesta51.setAderenza(nuovaAderenza * 100);
	}

	@Deprecated
	public static void calcolaDiagnostici52(Richiesta51 richiesta51) throws RiskEngineException {
		PortafoglioModelloPPE ptfModello = richiesta51.getPtfModello();
		AssetAllocation assetAllocationPicking = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtf(richiesta51.getPtfPicking());
		AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtfModello(ptfModello);
		double nuovaAderenza = GestoreAssetAllocationPPE.getInstance().getAderenza51(richiesta51, assetAllocationPicking, assetAllocationPtfModello, 2);
		double nuovaAderenzaConMatriceIdentita = 0;
		double nuovaAderenzaConMatriceVarCov = 0;
		richiesta51.setTev(nuovaAderenzaConMatriceIdentita * 100);
		richiesta51.setTevMatriceVarCov(nuovaAderenzaConMatriceVarCov);		
        richiesta51.setTevMatriceIdentita(nuovaAderenzaConMatriceIdentita);
		richiesta51.setAderenza(nuovaAderenza * 100);
	}

	public static void calcolaDiagnosticiCorretta(Richiesta51 richiesta51) throws RiskEngineException {
		PortafoglioModelloPPE ptfModello = richiesta51.getPtfModello();
		// Both asset allocations come from GestoreAssetAllocationPPEAbstract, while the adherence
		// itself is computed by GestoreAssetAllocationPPE.
		AssetAllocation assetAllocationPicking = GestoreAssetAllocationPPEAbstract.getInstance().creaAssetAllocationPAAPerPtf(richiesta51.getPtfPicking());
		AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPEAbstract.getInstance().creaAssetAllocationPAAPerPtfModello(ptfModello);
		double nuovaAderenza = GestoreAssetAllocationPPE.getInstance().getAderenza51(richiesta51, assetAllocationPicking, assetAllocationPtfModello, 2);
		double nuovaAderenzaConMatriceIdentita = 0;
		double nuovaAderenzaConMatriceVarCov = 0;
		richiesta51.setTev(nuovaAderenzaConMatriceIdentita * 100);
		richiesta51.setTevMatriceVarCov(nuovaAderenzaConMatriceVarCov);		
        richiesta51.setTevMatriceIdentita(nuovaAderenzaConMatriceIdentita);
		richiesta51.setAderenza(nuovaAderenza * 100);
	}

	public static void calcolaDiagnostici2(Richiesta51 richiesta51) throws RiskEngineException {
		PortafoglioModelloPPE ptfModello = richiesta51.getPtfModello();
		AssetAllocation assetAllocationPicking = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtf(richiesta51.getPtfPicking());
		AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtfModello(ptfModello);
		double nuovaAderenza = GestoreAssetAllocationPPE.getInstance().getAderenza51(richiesta51, assetAllocationPicking, assetAllocationPtfModello, 2);
		double nuovaAderenzaConMatriceIdentita = 0;
		double nuovaAderenzaConMatriceVarCov = 0;
		richiesta51.setTev(nuovaAderenzaConMatriceIdentita * 100);
		richiesta51.setTevMatriceVarCov(nuovaAderenzaConMatriceVarCov);		
        richiesta51.setTevMatriceIdentita(nuovaAderenzaConMatriceIdentita);
		richiesta51.setAderenza(nuovaAderenza * 100);
	}

	/**
	 * True when no horizon in the list has a smaller max. Ties count as minimum, so with maxes 3
	 * and 3 both qualify. A null horizon or a null list also returns true.
	 */
	private static boolean isMin(OrizzonteTemporale orizzonteTemporale, List<OrizzonteTemporale> listOrizzontiTemporali) {
		boolean isMin = true; 
		if ((orizzonteTemporale != null) && (listOrizzontiTemporali != null)) {
			ListIterator<OrizzonteTemporale> listIteratorOrizzontiTemporali = listOrizzontiTemporali.listIterator(); 
			while (listIteratorOrizzontiTemporali.hasNext()) {
				OrizzonteTemporale ot = listIteratorOrizzontiTemporali.next();
				if (orizzonteTemporale.getMax() > ot.getMax()) {
					isMin = false;
					break;
				}
			}
		}
		return isMin;
	}

	/**
	 * Mutates the argument: every horizon copied into the result is removed from
	 * listOrizzontiTemporali through the iterator. isMin compares against the list as already
	 * shrunk. With maxes [5, 3, 7], 5 stays, 3 is moved, then 7 stays; the caller's list ends up
	 * holding [5, 7] and the result is [3].
	 */
	public static List<OrizzonteTemporale> ordinaListaOrizzontiTemporali(List<OrizzonteTemporale> listOrizzontiTemporali) { 
		List<OrizzonteTemporale> listaOrdinataOrizzontiTemporali = new ArrayList<OrizzonteTemporale>();
		ListIterator<OrizzonteTemporale> listIteratorOrizzontiTemporali = listOrizzontiTemporali.listIterator(); 
		while (listIteratorOrizzontiTemporali.hasNext()) {
			OrizzonteTemporale ot = listIteratorOrizzontiTemporali.next();
			if (isMin(ot, listOrizzontiTemporali)) {
				listaOrdinataOrizzontiTemporali.add(ot);
				listIteratorOrizzontiTemporali.remove();
			} 
		}
		return listaOrdinataOrizzontiTemporali;
	}

	/**
	 * Returns the 1-based position of the first bucket whose range (min, max] contains
	 * hpPrevalente, or -1 if none does. With buckets (0,3] and (3,5], a value of 3 gives 1, 3.5
	 * gives 2, and 0 or 6 give -1. The list is walked in its given order.
	 */
	public static int getOrizzonteTemporale(double hpPrevalente, List<HPBucket> listHPBucket) {
		final int ORIZZONTE_TEMPORALE_NON_VALORIZZATO = -1;  
		int orizzonteTemporale = ORIZZONTE_TEMPORALE_NON_VALORIZZATO; 
		ListIterator<HPBucket> listIteratorHPBucket = listHPBucket.listIterator();
		// protezione sull'indice rispetto alla dimensione della lista
		int i = 1; 
		while (listIteratorHPBucket.hasNext() && i <= listHPBucket.size()) {
			HPBucket HPbucket = listIteratorHPBucket.next();
			BucketI bucket = GestoreSuitability.getInstance().getOrizzonteTemporalePerHPBucket(HPbucket);
			double min = bucket.getMinimo();
			double max = bucket.getMassimo();
			if (hpPrevalente > min && hpPrevalente <= max) {
				orizzonteTemporale = i;
				break;
			}
			i++;
		}
		return orizzonteTemporale;
	}

	private static  List<OrizzonteTemporale> getListaOrizzontiTemporaliNonInizializzati(Richiesta51 richiesta51) {
		return getListaOrizzontiTemporaliNonInizializzati(GestoreSuitability.getInstance().getParametri(richiesta51.getParametriPicking().getBancaRete()).getOrizzontiTemporali());
	}

	private static  List<OrizzonteTemporale> getListaOrizzontiTemporaliNonInizializzati(Richiesta54 richiesta54) {
		return getListaOrizzontiTemporaliNonInizializzati(GestoreSuitability.getInstance().getParametri(richiesta54.getParametriPicking().getBancaRete()).getOrizzontiTemporali());
	}

	/**
	 * Builds one horizon per bucket, in bucket order. Code and max are copied from the bucket and
	 * the percentage starts at 0; no minimum is set.
	 */
	private static  List<OrizzonteTemporale> getListaOrizzontiTemporaliNonInizializzati(List<BucketI> listaBucketOrizzontiTemporali) {
		List<OrizzonteTemporale> listOrizzontiTemporali = new ArrayList<OrizzonteTemporale>(); 
		ListIterator<BucketI> iteratoreBucketOrizzontiTemporali = listaBucketOrizzontiTemporali.listIterator();
		while (iteratoreBucketOrizzontiTemporali.hasNext()) {
			BucketI bucket = iteratoreBucketOrizzontiTemporali.next();
			OrizzonteTemporale orizzonteTemporale = new OrizzonteTemporale();
			orizzonteTemporale.setCodice(bucket.getCodice());
			orizzonteTemporale.setPercentuale(0.);
			orizzonteTemporale.setMax(bucket.getMassimo());
			listOrizzontiTemporali.add(orizzonteTemporale);
		}
		return listOrizzontiTemporali;
	}
    
	/**
	 * Static helpers that turn the bank's horizon buckets and portfolio balances into per-bucket
	 * arrays. Percentage arrays are filled in reverse bucket-index order.
	 */
    /**
     * Builds one horizon per configured bucket of the bank, each starting at 0 percent. Each
     * request HP bucket sets the percentage of the first horizon whose code matches ignoring case.
     * HP codes with no match are ignored, and a repeated code overwrites the earlier percentage.
     */
    private static List<OrizzonteTemporale> getListaOrizzontiTemporali(RichiestaSuitability richiesta) {
        
        List<BucketI> listaBucketOrizzontiTemporali = GestoreSuitability.getInstance().getParametri(richiesta.getParametriMifid().getCodiceBanca()).getOrizzontiTemporali();
        List<OrizzonteTemporale> listOrizzontiTemporali = new ArrayList<>();
        ListIterator<BucketI> iteratoreBucketOrizzontiTemporali = listaBucketOrizzontiTemporali.listIterator();
        while (iteratoreBucketOrizzontiTemporali.hasNext()) {
            BucketI bucket = iteratoreBucketOrizzontiTemporali.next();
            OrizzonteTemporale orizzonteTemporale = new OrizzonteTemporale();
            orizzonteTemporale.setCodice(bucket.getCodice());
            orizzonteTemporale.setPercentuale(0d);
            orizzonteTemporale.setMax(bucket.getMassimo());
            listOrizzontiTemporali.add(orizzonteTemporale);
        }
        List<HPBucket> listHPBucket = richiesta.getParametriMifid().getHpBucketList();
        ListIterator<HPBucket> listIteratorHPBucket = listHPBucket.listIterator();
        while (listIteratorHPBucket.hasNext())
        {
            HPBucket hpBucket = listIteratorHPBucket.next();
            ListIterator<OrizzonteTemporale> iteratoreOrizzontiTemporali = listOrizzontiTemporali.listIterator();
            while (iteratoreOrizzontiTemporali.hasNext()) {
                OrizzonteTemporale orizzonteTemporale = iteratoreOrizzontiTemporali.next();
                if (orizzonteTemporale.getCodice().equalsIgnoreCase(hpBucket.getCodice()))
                {
                    orizzonteTemporale.setPercentuale(hpBucket.getPerc());
                    break;
                }
            }
        }
        
        return listOrizzontiTemporali;
    }
    
    /**
     * Returns the bucket maxima in the order produced by ordinaListaOrizzontiTemporali. It returns
     * an empty array if that list is null.
     */
    public static double[] settaOrizzontiTemporali(RichiestaSuitability richiesta) {
        List<OrizzonteTemporale> listOrizzontiTemporali = 
                getListaOrizzontiTemporali(richiesta);
        listOrizzontiTemporali = ordinaListaOrizzontiTemporali(listOrizzontiTemporali);
        double[] orizzontiTemporali = new double[0];
        if (listOrizzontiTemporali != null)
        {
            ListIterator<OrizzonteTemporale> listIteratorOrizzontiTemporali = listOrizzontiTemporali.listIterator();
            orizzontiTemporali = new double[listOrizzontiTemporali.size()];
            int i = 0;
            while (listIteratorOrizzontiTemporali.hasNext())
            {
                OrizzonteTemporale ot = listIteratorOrizzontiTemporali.next();
                orizzontiTemporali[i] = ot.getMax();
                i++;
            }
        }
        return orizzontiTemporali;
    }
    
    /**
     * Client 2 computes the TMD per balance. Otherwise the flag chooses between the stored
     * per-simulation index and the unified TMD on the old portfolio.
     */
    public static double[] settaPercentualiOrizzontiTemporaliOrig(Richiesta54 richiesta54, boolean usaIotPrecalcolatoPerTitoloSel) {
        List<OrizzonteTemporale> listOrizzontiTemporali = getListaOrizzontiTemporaliNonInizializzati(richiesta54);
        listOrizzontiTemporali = ordinaListaOrizzontiTemporali(listOrizzontiTemporali);
        double[] percentualiOrizzontiTemporali = new double[listOrizzontiTemporali.size()];
        if (Util.isCliente2())
        {
            settaPercentualiOrizzonteTemporalePtfOrig2(richiesta54, percentualiOrizzontiTemporali);
        }
        // Uso iot precalcolato per selezionare titoli
        else if (usaIotPrecalcolatoPerTitoloSel)
        {
            settaPercentualiOrizzonteTemporalePtfOrig(richiesta54, percentualiOrizzontiTemporali);
        }
        else
        {
            settaPercentualiOrizzonteTemporalePtf(richiesta54, richiesta54.getPtfOld(), percentualiOrizzontiTemporali);
        }
        double sommaPerc = 0d;
        for(int i=0; i<percentualiOrizzontiTemporali.length; i++)
        {
            sommaPerc += percentualiOrizzontiTemporali[i];
        }
        // La percentuale mancante va sul primo bucket (sull'ultimo per cliente 6)
        int index = 0;
        if(Util.isCliente6())
        {
            index = percentualiOrizzontiTemporali.length-1;
        }
        if(sommaPerc < 1d)
        {
            // Only a shortfall is topped up; a sum above 1 is left as is. Example: 0.3, 0.5, 0.0
            // sums to 0.8, so slot 0 gets 0.2 and the result is 0.5, 0.5, 0.0. At least one bucket
            // is required, or the index is out of range.
            percentualiOrizzontiTemporali[index] += (1d - sommaPerc);
        }
        return percentualiOrizzontiTemporali;
    }
    
    /**
     * Same shortfall fill as the Richiesta54 variant, computed on the portfolio in essere.
     */
    public static double[] settaPercentualiOrizzontiTemporaliOrig(Richiesta51 richiesta51) {
        List<OrizzonteTemporale> listOrizzontiTemporali = getListaOrizzontiTemporaliNonInizializzati(richiesta51);
        listOrizzontiTemporali = ordinaListaOrizzontiTemporali(listOrizzontiTemporali);
        double[] percentualiOrizzontiTemporali = new double[listOrizzontiTemporali.size()];
        settaPercentualiOrizzonteTemporalePtf(richiesta51, richiesta51.getPtfInEssere(), percentualiOrizzontiTemporali);
        double sommaPerc = 0d;
        for(int i=0; i<percentualiOrizzontiTemporali.length; i++)
        {
            sommaPerc += percentualiOrizzontiTemporali[i];
        }
        int index = 0;
        if(Util.isCliente6())
        {
            index = percentualiOrizzontiTemporali.length-1;
        }
        if(sommaPerc < 1d)
        {
            percentualiOrizzontiTemporali[index] += (1d - sommaPerc);
        }
        return percentualiOrizzontiTemporali;
    }
    
    public static double[] settaPercentualiOrizzontiTemporali(RichiestaSuitability richiesta) {
        List<OrizzonteTemporale> listOrizzontiTemporali = getListaOrizzontiTemporali(richiesta);
        listOrizzontiTemporali = ordinaListaOrizzontiTemporali(listOrizzontiTemporali);
        List<BucketI> orizzontiSE = GestoreSuitability.getInstance().getParametri(richiesta.getParametriMifid().getCodiceBanca()).getOrizzontiTemporali();
        double[] percentualiOrizzontiTemporali = new double[orizzontiSE.size()];
        if (orizzontiSE != null)
        {
            int j = 0;
            // Buckets are walked from last to first while j counts up, so the result is in reverse
            // configuration order. Example: buckets A, B, C give C, B, A. A slot stays 0 when no
            // horizon has the same maximum. If several match, the last one wins.
            for (int i = orizzontiSE.size() - 1; i >= 0; i--)
            {
                BucketI buck = orizzontiSE.get(i);
                double soglia = buck.getMassimo();
                Iterator iterator = listOrizzontiTemporali.iterator();
                while (iterator.hasNext())
                {
                    OrizzonteTemporale ot = (OrizzonteTemporale) iterator.next();
                    // Exact comparison holds because each horizon's maximum was copied from the
                    // same bucket getter.
                    if (Double.compare(soglia, ot.getMax()) == 0)
                    {
                        percentualiOrizzontiTemporali[j] = ot.getPercentuale();
                    }
                }
                j++;
            }
        }
        return percentualiOrizzontiTemporali;
    }
    
    public static double[] settaPercentualiCostiRichiesta51(Richiesta51 richiesta) {
        List<OrizzonteTemporale> listOrizzontiTemporali = getListaOrizzontiTemporali(richiesta);
        listOrizzontiTemporali = ordinaListaOrizzontiTemporali(listOrizzontiTemporali);
        String bancaRete = richiesta.getParametriPicking().getBancaRete();
        Map<String, Double> soglieLiq = ((ProfiloTolleranza) GestoreSuitability.getInstance().getParametri(bancaRete).getProfiloTolleranza(richiesta.getParametriMifid().getRischio()))
                .getSoglieLiqPerHP();
        List<BucketI> orizzontiSE = GestoreSuitability.getInstance().getParametri(bancaRete).getOrizzontiTemporali();
        if (soglieLiq == null || soglieLiq.size() == 0)
        {
            // With no liquidity thresholds the result is all zeros, one per bucket.
            return new double[orizzontiSE.size()];
        }
        else
        {
            // The array is sized by the number of thresholds but indexed per bucket, so there must
            // be at least as many thresholds as buckets. Any extra slots stay 0.
            double[] percentualiCosti = new double[soglieLiq.size()];
            if (orizzontiSE != null)
            {
                int j = 0;
                for (int i = orizzontiSE.size() - 1; i >= 0; i--)
                {
                    BucketI buck = orizzontiSE.get(i);
                    Iterator iterator = listOrizzontiTemporali.iterator();
                    while (iterator.hasNext())
                    {
                        OrizzonteTemporale ot = (OrizzonteTemporale) iterator.next();
                        // This match is case-sensitive, while getListaOrizzontiTemporali matches
                        // codes ignoring case.
                        if (buck.getCodice().equals(ot.getCodice()))
                        {
                            percentualiCosti[j] = ot.getPercentuale();
                        }
                    }
                    j++;
                }
            }
            return percentualiCosti;
        }
    }
    
    public static double getCtvPtfMantengoFasePreliminareRinnovoPO(Richiesta51 richiesta51)
    {
        PTF ptfMantengo = richiesta51.getPtfMantengo();
        PTF ptfInEssere = richiesta51.getPtfInEssere();
        // Returns 0 unless both portfolios have balances and the in-essere list is not empty. An
        // empty mantengo list just adds nothing from it.
        if (ptfMantengo != null && ptfMantengo.getSaldi() != null && ptfInEssere != null && ptfInEssere.getSaldi() != null && !ptfInEssere.getSaldi().isEmpty())
        {
            double ctvPtf = 0d;
            for (Object saldoObj1 : ptfInEssere.getSaldi())
            {
                SaldoSuitability saldoPtfInEssere = (SaldoSuitability) saldoObj1;
                String primoCodice = saldoPtfInEssere.getCodice();
                String secondoCodice = saldoPtfInEssere.getSecondoCodice();

                String codiceTitolo = saldoPtfInEssere.getCodiceCompleto();
                double ctvInEssereOriginale = saldoPtfInEssere.getCtv();
                if (GestoreTitoli.getInstance().isTitoloPrenotatoRinnovoPO(richiesta51, primoCodice, secondoCodice, codiceTitolo))
                {
                    GestoreTitoli.getInstance().updateTitoliPrenotatiMap(richiesta51, primoCodice, secondoCodice, codiceTitolo, ctvInEssereOriginale);
                    ctvPtf += ctvInEssereOriginale;
                }
                else if (GestoreTitoli.getInstance().isTitoloInScadenza(richiesta51, primoCodice, secondoCodice, codiceTitolo))
                {
                    GestoreTitoli.getInstance().updateTitoliInScadenzaMap(richiesta51, primoCodice, secondoCodice, codiceTitolo, ctvInEssereOriginale);
                }

                // Considero il CTV di titolo in Ptf mantengo
                if (GestoreTitoli.getInstance().isTitoloInPtfMantengo(richiesta51, primoCodice, secondoCodice, codiceTitolo))
                {
                    for (Object saldoObj2 : ptfMantengo.getSaldi())
                    {
                        SaldoSuitability saldoPtfMantengo = (SaldoSuitability) saldoObj2;
                        if (codiceTitolo.equalsIgnoreCase(saldoPtfMantengo.getCodiceCompleto()))
                        {
                            // A reserved title's CTV was already added from the in-essere balance,
                            // so it is skipped here so it is not counted twice. Titles in the
                            // scadenza map are skipped too. That map is read after this
                            // iteration's scadenza update, so keep the update before this check.
                            if (!GestoreTitoli.getInstance().isTitoloPrenotatoRinnovoPO(richiesta51, primoCodice, secondoCodice, codiceTitolo) && !richiesta51.getTitoliInScadenzaMap().containsKey(codiceTitolo))
                            {
                                ctvPtf += saldoPtfMantengo.getCtv();
                                System.out.println(codiceTitolo + " " + ctvPtf);
                            }
                            // Only the first mantengo balance with the same code, ignoring case,
                            // is considered.
                            break;
                        }
                    }
                }
            }
            return ctvPtf;
        }
        else
        {
            return 0d;
        }
    }

    public static double calcolaCtvComponenteMantengoDaIlliquidiMantengoInPtfInEssereFasePreliminareRinnovoPO(Richiesta51 richiesta51, Strategia strategia)
    {
        double ctvComponenteMantengoDaIlliquidiMantengoInPtfInEssere = 0d;
        boolean mantieniIlliquidi = strategia.getVincoloMantieniIlliquidi() == 1;
        boolean mantieniMantengo = strategia.getVincoloMantengo() == 1;
        // Everything depends on the illiquid constraint. With it off the result is 0 even if the
        // mantengo constraint is on. Inside the loop the mantengo flag only adds mantengo products
        // on top of the illiquid ones.
        if (mantieniIlliquidi)
        {
            for (Object saldoObject : richiesta51.getPtfInEssere().getSaldi())
            {
                SaldoSuitability saldo = (SaldoSuitability) saldoObject;
                String primoCodice = saldo.getCodice();
                String codiceCatalogo = saldo.getCodiceCatalogo();
                String secondoCodice = saldo.getSecondoCodice();
                String codiceCompleto = saldo.getCodiceCompleto();
                // Clients 0 and 6 key titles by full code, all others by catalog code. The
                // scadenza map is always checked by full code, and product parameters by catalog
                // code.
                String codiceTitolo = (!Util.isCliente0() && !Util.isCliente6() ? codiceCatalogo : codiceCompleto);
                if (!GestoreTitoli.getInstance().isTitoloInPtfMantengo(richiesta51, primoCodice, secondoCodice, codiceTitolo)
                        && !GestoreTitoli.getInstance().isTitoloPrenotatoRinnovoPO(richiesta51, primoCodice, secondoCodice, codiceTitolo)
                        && !GestoreTitoli.getInstance().isTitoloInVincoloMantengoPerSingoloIsinInRichiesta(richiesta51, primoCodice)
                        && !richiesta51.getTitoliInScadenzaMap().containsKey(codiceCompleto))
                {
                    ParametriProdottoKey ppk = new ParametriProdottoKey();
                    ppk.setCodiceIsin(saldo.getCodiceCatalogo());
                    ParametriProdotto pp = GestoreProdottiPPE.getInstance().getParametriProdotto(ppk);
                    if (pp != null)
                    {
                        String attributoIlliquido = PPEVariablesI.HEADER_ISILLIQUIDO.getValue();
                        // Client 0 matches a different illiquid value. For BPI requests both the
                        // header and the value change.
                        String valoreIlliquido = (!Util.isCliente0() ? PPEVariablesI.VALORE_ILLIQUIDO.getValue() : PPEVariablesI.VALORE_ISILLIQUIDO.getValue());
                        if (Util.isCliente0() && richiesta51.isRichiestaBPI())
                        {
                            attributoIlliquido = PPEVariablesI.HEADER_ISILLIQUIDO_BPI.getValue();
                            valoreIlliquido = PPEVariablesI.VALORE_ISILLIQUIDO_BPI.getValue();
                        }
                        if ((mantieniIlliquidi && pp.isSelectable(attributoIlliquido, valoreIlliquido)) || (mantieniMantengo && pp.isSelectable(PPEVariablesI.HEADER_ISMANTENGO.getValue(), PPEVariablesI.VALORE_ISMANTENGO.getValue())))
                        {
                            double ctv;
                            // The delta lookup always uses the catalog code, even where the title
                            // key is the full code. A non-NaN delta switches to the summed CTV
                            // instead of the plain in-essere one.
                            if (!Double.isNaN(GestoreTitoli.getInstance().getCtvDeltaNonModificatoInPtfInEssereDelta(richiesta51, primoCodice, secondoCodice, codiceCatalogo)))
                            {
                                ctv = GestoreTitoli.getInstance().getCtvInPtfInEssereSomma(richiesta51, primoCodice, secondoCodice, codiceTitolo);
                            }
                            else
                            {
                                ctv = GestoreTitoli.getInstance().getCtvInPtfInEssere(richiesta51, primoCodice, secondoCodice, codiceTitolo);
                            }
                            ctvComponenteMantengoDaIlliquidiMantengoInPtfInEssere += ctv;
                        }
                    }
                }
            }
        }
        return ctvComponenteMantengoDaIlliquidiMantengoInPtfInEssere;
    }

    public static void settaPercentualiOrizzonteTemporalePtf(Richiesta51 richiesta51, PtfIsr ptf, double percentualiOrizzontiTemporali[])
    {
        double ctvPtf = GestorePortafogliSE.getCtvPtf(ptf);
        int nBucket = percentualiOrizzontiTemporali.length;
        InfoTitoloPPE infoTitoloPPE;
        for (Object sObj : ptf.getSaldi())
        {
            SaldoSuitability saldo = (SaldoSuitability) sObj;        
            // Same keying rule as elsewhere: clients 0 and 6 use the full code, others the catalog
            // code.
            String codiceTitolo = (!Util.isCliente0() && !Util.isCliente6() ? saldo.getCodiceCatalogo() : saldo.getCodiceCompleto());
            infoTitoloPPE = richiesta51.getInfoTitoliMap().get(codiceTitolo);
            if (infoTitoloPPE != null)
            {
                TitoloPPE titoloPPE = infoTitoloPPE.getTitoloPPE();
                int indiceOT = titoloPPE.getIndiceOrizzonteTemporale();
                if (indiceOT >= 0 && indiceOT < percentualiOrizzontiTemporali.length)
                {
                    if (ctvPtf > 0d)
                    {
                        // I bucket sono riempiti in ordine inverso rispetto all'indice dell'orizzonte
                        percentualiOrizzontiTemporali[nBucket - indiceOT - 1] += (saldo.getCtv() / ctvPtf);
                    }
                }
            }
        }
    }
    
    public static void settaPercentualiOrizzonteTemporalePtfOrig(Richiesta54 richiesta54, double[] percentualiOrizzontiTemporali) {
        PtfIsr ptf = richiesta54.getPtfOld();
        double ctvPtf = GestorePortafogliSE.getCtvPtf(ptf);
        int nBucket = percentualiOrizzontiTemporali.length;
        InfoTitoloSelezionabile infoTitoloSelezionabile;
        for (Object sObj : ptf.getSaldi()) {
            SaldoSuitability saldo = (SaldoSuitability) sObj;
            // Keyed by full code for every client. Balances missing from the selectable map are
            // skipped.
            infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(saldo.getCodiceCompleto());            
            if (infoTitoloSelezionabile == null)
            {
                continue;
            }
            int indiceOT = infoTitoloSelezionabile.getIndiceOrizzonteTemporalePerSimulazione();
            if (indiceOT >= 0 && indiceOT < percentualiOrizzontiTemporali.length) {
                if (ctvPtf > 0d) {
                    percentualiOrizzontiTemporali[nBucket - indiceOT - 1]
                            += (saldo.getCtv() / ctvPtf);
                }
            }
        }
    }
    
    public static void settaPercentualiOrizzonteTemporalePtf(Richiesta54 richiesta54, PtfIsr ptf, double percentualiOrizzontiTemporali[])
    {
        double ctvPtf = GestorePortafogliSE.getCtvPtf(ptf);
        int nBucket = percentualiOrizzontiTemporali.length;
        for (Object sObj : ptf.getSaldi())
        {
            SaldoSuitability saldo = (SaldoSuitability) sObj;
            // The index defaults to 0 when the product has no parameters. Such balances land in
            // the last slot instead of being skipped.
            int indiceOT = 0;
            double qta = saldo.getQuantita();
            double ctv = saldo.getCtv();
            double ctvDelta = 0d;
            Integer dataInizio = saldo.getDataInizio();
            Double vitaResidua = null;

            ParametriProdottoKey ppk = new ParametriProdottoKey();
            // Product parameters are looked up by the second code here, not by catalog code.
            ppk.setCodiceIsin(saldo.getSecondoCodice());
            ParametriProdotto pp = GestoreProdottiPPE.getInstance().getParametriProdotto(ppk);
            if (pp != null)
            {
                SaldoSuitability saldoTMD = creaSaldoSuitabilityPerCalcoloTMDunificato(richiesta54, saldo.getCodiceCompleto(), pp, ctv, qta, dataInizio, vitaResidua);                
                // The old-position date is computed with zero delta and a null residual life.
                long dataTMD = CalcolatoreTMD.determinaDataPosizioneOld(saldoTMD, ctvDelta);
                CalcolatoreTMD calcolatoreTMD = new CalcolatoreTMD();
                double tempoResiduo = calcolatoreTMD.calcolaTempoResiduoUnificato(saldoTMD, dataTMD, richiesta54.getParametriMifid().getServizio(), 1d);
                double[] orizzontiTemporali = settaOrizzontiTemporali(richiesta54);
                indiceOT = calcolaIndiceOrizzonteTemporale(tempoResiduo, orizzontiTemporali);

            }
            if (indiceOT >= 0 && indiceOT < percentualiOrizzontiTemporali.length)
            {
                if (ctvPtf > 0d)
                {
                    percentualiOrizzontiTemporali[nBucket - indiceOT - 1] += (saldo.getCtv() / ctvPtf);
                }
            }
        }
    }

    public static void settaPercentualiOrizzonteTemporalePtfOrig2(Richiesta54 richiesta54, double[] percentualiOrizzontiTemporali) {
        PtfIsr ptf = richiesta54.getPtfOld();
        double ctvPtf = GestorePortafogliSE.getCtvPtf(ptf);
        int nBucket = percentualiOrizzontiTemporali.length;
        for (Object sObj : ptf.getSaldi()) {
            SaldoSuitability saldo = (SaldoSuitability) sObj;
            // Only code, start date, illiquid life, illiquid flag and CTV are copied into the
            // balance passed to the TMD. Every balance gets an index, with no product lookup.
            SaldoSuitability saldoTMD = new SaldoSuitability();
            saldoTMD.setCodice(saldo.getCodiceCompleto());
            saldoTMD.setDataInizio(saldo.getDataInizio());
            saldoTMD.setVitaIlliquida(saldo.getVitaIlliquida());
            saldoTMD.setIlliquido(saldo.getIlliquido());
            saldoTMD.setCtv(saldo.getCtv());
            CalcolatoreTMD2 calcolatoreTMD2 = new CalcolatoreTMD2();
            double tempoResiduo = calcolatoreTMD2.calcolaTMD(saldoTMD, richiesta54.getParametriMifid().getServizio());
            double[] orizzontiTemporali = settaOrizzontiTemporali(richiesta54);
            int indiceOT = calcolaIndiceOrizzonteTemporale(tempoResiduo, orizzontiTemporali);
            if (indiceOT >= 0 && indiceOT < percentualiOrizzontiTemporali.length) {
                if (ctvPtf > 0d) {
                    percentualiOrizzontiTemporali[nBucket - indiceOT - 1] += (saldo.getCtv() / ctvPtf);
                }
            }
        }
    }

	/**
	 * 
	 * @param richiesta51
	 * @return una array ordinato per INTERVALLI TEMPORALI a partire dal più esterno dove a ciascun percentuale corrisponde un intervallo temporale. Lo sforamento è pari alla componente mifidDelta post flowchart sul totale importo richiesta
	 * la componente mifidDelta post flowchart corrisponde a 1- mantengo effettivo post flowchart <- ottenuta da titolo con limite vincolo maggiore di zero che andranno nel mifidDelta perchè sono di pertinenza di altro intermediario(quindi presenti nel patrimonio in essere piramide con flag socGestore diverso da zero)
	 * bisogna ordinare al contrario la distribuzione percentuale per la componente che sforerà dato che l'algoritmo di costruzione dei bucket per analogia con suitability è in ordine inverso(massimo intervallo temporale proiettato sull'ultima posizione)
	 */
	public static double[] settaPercentualiOrizzontiTemporaliMifidDelta(Richiesta51 richiesta51,List<? extends TitoloType> listaTitoli ,List<VincoloPPE> listaVincoliPPE){
		double[] percentualiOrizzontiTemporali=settaPercentualiOrizzontiTemporali(richiesta51);
		double componenteDeltaEffettivaPostFlowChartPerc=Math.max(1d-determinaComponenteMantengoEffettivoPostFlowChartPerc(richiesta51),0d); 
		
		settaPercentualiOrizzonteTemporaleMifidDelta(richiesta51,listaTitoli,listaVincoliPPE,componenteDeltaEffettivaPostFlowChartPerc,percentualiOrizzontiTemporali);
		
		return percentualiOrizzontiTemporali;
	}
	
	public static void settaPercentualiOrizzonteTemporaleMifidDelta(Richiesta51 richiesta51,List<? extends TitoloType> listaTitoli ,List<VincoloPPE> listaVincoliPPE,double componenteDeltaEffettivaPostFlowChartPerc,double[] percentualiOrizzontiTemporali){
		int nBucket=percentualiOrizzontiTemporali.length;
		for(int i=0;i<nBucket;i++){
			// Each base percentage is scaled to the delta share before the per-title amounts are
			// added. For example, [0.5, 0.5] with a delta share of 0.7 becomes [0.35, 0.35].
			percentualiOrizzontiTemporali[i]=percentualiOrizzontiTemporali[i]*componenteDeltaEffettivaPostFlowChartPerc;
		}
		
		for(Object sObj:richiesta51.getPtfInEssere().getSaldi()){
			SaldoSuitability saldoPtfInEssere=(SaldoSuitability)sObj;
			// The key used to look up titles is the catalog code, except for clients 0 and 6,
			// which use the complete code. The same rule appears at line 90 and must stay in step
			// with it.
			String codiceTitolo=(!Util.isCliente0()&&!Util.isCliente6())?saldoPtfInEssere.getCodiceCatalogo():saldoPtfInEssere.getCodiceCompleto();

			
			InfoTitoloPPE infoTitoloPPE=richiesta51.getInfoTitoliMap().get(codiceTitolo);
			if(infoTitoloPPE!=null){
				TitoloPPE titoloPPE=infoTitoloPPE.getTitoloPPE();
				int indiceOT=titoloPPE.getIndiceOrizzonteTemporale();
				// An index outside the array, including the -1 that
				// calcolaIndiceOrizzonteTemporale returns for an empty array, adds nothing.
				if(indiceOT>=0 && indiceOT<percentualiOrizzontiTemporali.length){
					double componenteMantengoEffettivoPostFlowChartTitoloConLimiteVincoliMaggioreSuSingoloTitoloPerc=determinaComponenteMantengoEffettivoPostFlowChartTitoloConLimiteVincoliMaggioreSuSingoloTitoloPerc(richiesta51,titoloPPE,listaTitoli,listaVincoliPPE);
					// Buckets are filled in reverse: position nBucket-indiceOT-1 mirrors the
					// title's horizon index. For example, with 4 buckets, indiceOT 0 lands in slot
					// 3 and indiceOT 3 lands in slot 0. This matches the inverted bucket order
					// described in the javadoc above.
					percentualiOrizzontiTemporali[nBucket-indiceOT-1]=percentualiOrizzontiTemporali[nBucket-indiceOT-1]+componenteMantengoEffettivoPostFlowChartTitoloConLimiteVincoliMaggioreSuSingoloTitoloPerc;

				}

			}
		}
		
	}
	
	/**
	 * 
	 * @param richiesta51
	 * @return percentuale costituita dalla parte di patrimonio in mantengo effettivo post flow chart sironto all'importo originale
	 */
	private static double determinaComponenteMantengoEffettivoPostFlowChartPerc(Richiesta51 richiesta51){
		double componenteMantengoEffettivoPostFlowChart=0d;
		for(Object sObj:richiesta51.getPtfInEssere().getSaldi()){
			SaldoSuitability saldoPtfInEssere=(SaldoSuitability)sObj;
			String codiceTitolo=(!Util.isCliente0()&&!Util.isCliente6())?saldoPtfInEssere.getCodiceCatalogo():saldoPtfInEssere.getCodiceCompleto();
			

			InfoTitoloPPE infoTitoloPPE=richiesta51.getInfoTitoliMap().get(codiceTitolo);
			// Titles outside a policy contribute their mantengo-map amount, and only if the map
			// has one. Funds inside a policy contribute the whole ctv of the balance instead.
			if(infoTitoloPPE!=null && infoTitoloPPE.isTitoloInMantengo() && !infoTitoloPPE.isTitoloFondoInPolizza()){
				Double componenteMantengoTitolo=richiesta51.getComponenteMantengoTitoliMap().get(codiceTitolo);
				if(componenteMantengoTitolo!=null){
					componenteMantengoEffettivoPostFlowChart=componenteMantengoEffettivoPostFlowChart+(componenteMantengoTitolo/richiesta51.getImportoInvestibileOriginale());
				}
			}else if(infoTitoloPPE!=null && infoTitoloPPE.isTitoloInMantengo() && infoTitoloPPE.isTitoloFondoInPolizza()){
				componenteMantengoEffettivoPostFlowChart=componenteMantengoEffettivoPostFlowChart+(saldoPtfInEssere.getCtv()/richiesta51.getImportoInvestibileOriginale());
			}
		}
		// The cap at 1 keeps 1 minus this share at zero or above in
		// settaPercentualiOrizzontiTemporaliMifidDelta.
		return Math.min(componenteMantengoEffettivoPostFlowChart, 1d);
	}
	
	/**
	 * determino se dato il titolo passato come parametro c' è un vincolo di importo (max o min) maggiore sul lui stesso, in tal caso calcolo quello che andrebbe quasi sicuramente nel mifidDelta perchè magari se fosse di pertinenza di un altro intermediario l' ho intercettato nei patrimoni in essere della piramide(di cui non tengo conto nel flow chart)
	 * 
	 * @param richiesta51
	 * @param titoloPPE
	 * @param listaTitoli
	 * @param listaVincoliPPE
	 * @return 
	 */
	private static double determinaComponenteMantengoEffettivoPostFlowChartTitoloConLimiteVincoliMaggioreSuSingoloTitoloPerc(Richiesta51 richiesta51,TitoloPPE titoloPPE,List<? extends TitoloType> listaTitoli,List<VincoloPPE> listaVincoliPPE){
		double componenteMantengoEffettivoPostFlowChartTitoloConLimiteVincoliMaggioreSuSingoloTitoloPerc=0d;
		int posizioneTitolo=GestoreTitoli.getInstance().calcolaPosizioneTitoloInListaTitoli(titoloPPE, listaTitoli);
		if(listaVincoliPPE!=null && listaVincoliPPE.size()>0 && posizioneTitolo!=-1){
			for(ListIterator<VincoloPPE> listaVincoliPPEiterator=listaVincoliPPE.listIterator();listaVincoliPPEiterator.hasNext();){
				VincoloPPE vincoloPPE=listaVincoliPPEiterator.next();
				double[] valori=vincoloPPE.getValori();

				// Only constraints with confronto type 2 are considered, and only if their valori
				// vector has exactly one element equal to 1, at the title's position in
				// listaTitoli. The first match wins.
				if(vincoloPPE.getTipoConfronto()==2 
						&& valori!=null && posizioneTitolo==getIndexOneElemetOneEqual(valori)){
					componenteMantengoEffettivoPostFlowChartTitoloConLimiteVincoliMaggioreSuSingoloTitoloPerc=determinaComponenteMantengoEffettivoPostFlowChartSingoloTitoloPerc(richiesta51,titoloPPE.getCodice());
					break;
				}
			}
		}

		
		// Side effect: the title's info is flagged whenever it contributes a positive share, so
		// callers can see it was counted here.
		if(componenteMantengoEffettivoPostFlowChartTitoloConLimiteVincoliMaggioreSuSingoloTitoloPerc>0d){
			InfoTitoloPPE infoTitoloPPE=richiesta51.getInfoTitoliMap().get(titoloPPE.getCodice());
			if(infoTitoloPPE!=null){
				infoTitoloPPE.setTitoloInPtfInEssereConLimiteVincoliMaggioreSuSingoloTitolo(true);
			}
		}
		
		return componenteMantengoEffettivoPostFlowChartTitoloConLimiteVincoliMaggioreSuSingoloTitoloPerc;
	}
	/**
	 * 
	 * @param array
	 * @return -1 se l' array è vuoto o non ha esattamente un elemento uguale a uno 
	 */
	private static int getIndexOneElemetOneEqual(double[] array){
		// Returns -1 for an empty vector, a vector with no 1, or a vector with two or more 1s.
		// Comparison uses exact double equality.
		if(isExactlyOneElementOneEqual(array)){
			for(int i=0;i<array.length;i++){
				if(array[i]==1d){
					return i;
				}
			}
		}
		return -1;
	}
	/**
	 * 
	 * @param array
	 * @return true quando l' array passato contiene esattamente un elemento uguale a uno 
	 */
	public static boolean isExactlyOneElementOneEqual(double[] array){
		// An empty array gives false. The scan stops as soon as a second 1 is found.
		boolean exactlyOne=true;
		if(array.length>0){
			int j=0;
			for(int i=0;i<array.length;i++){
				if(array[i]==1d){
					j++;
				}
				if(j==2){
					exactlyOne=false;
					break;
				}
			}
			if(j==0){
				exactlyOne=false;
			}
		}else{
			exactlyOne=false;
		}
		
		return exactlyOne;
	}

	/**
	 * An empty array gives true, because the flag starts as true and nothing is checked.
	 */
	public static boolean  areAllElementsOneEqual(double[] array){
		boolean allOne=true;
		if(array.length>0){
			for(int i=0;i<array.length;i++){
				if(array[i]!=1d){
					allOne=false;
					break;
				}
			}
		}
		
		return allOne;
	}
	
	/**
	 * An empty array gives true, as in areAllElementsOneEqual.
	 */
	public static boolean  areAllElementsZeroEqual(double[] array){
		boolean allZero=true;
		if(array.length>0){
			for(int i=0;i<array.length;i++){
				if(array[i]!=0d){
					allZero=false;
					break;
				}
			}
		}
		
		return allZero;
	}
	
	/**
	 * 
	 * @param richiesta51
	 * @param codice
	 * @return percentuale costituita dalla parte di patrimonio in mantengo effettivo post flow chart sironto all'importo originale per il singolo titolo passato per parametro
	 */
	private static double determinaComponenteMantengoEffettivoPostFlowChartSingoloTitoloPerc(Richiesta51 richiesta51,String codice){
		double componenteMantengoEffettivoPostFlowChartSingoloTitolo=0d;
		for(Object sObj:richiesta51.getPtfInEssere().getSaldi()){
			SaldoSuitability saldoPtfInEssere=(SaldoSuitability)sObj;
			// Matching here is case-insensitive and switches to the complete code only for client
			// 6. Only the first matching balance is used (break).
			if((!Util.isCliente6()&&codice.equalsIgnoreCase(saldoPtfInEssere.getCodiceCatalogo()))
					|| (Util.isCliente6()&&codice.equalsIgnoreCase(saldoPtfInEssere.getCodiceCompleto()))){
				InfoTitoloPPE infoTitoloPPE=richiesta51.getInfoTitoliMap().get(codice);
				if(infoTitoloPPE!=null && infoTitoloPPE.isTitoloInMantengo() && !infoTitoloPPE.isTitoloFondoInPolizza()){
					Double componenteMantengoTitolo=richiesta51.getComponenteMantengoTitoliMap().get(codice);
					if(componenteMantengoTitolo!=null){
						componenteMantengoEffettivoPostFlowChartSingoloTitolo=componenteMantengoTitolo/richiesta51.getImportoInvestibileOriginale();
					}
				}else if(infoTitoloPPE!=null && infoTitoloPPE.isTitoloInMantengo() && infoTitoloPPE.isTitoloFondoInPolizza()){
					componenteMantengoEffettivoPostFlowChartSingoloTitolo=saldoPtfInEssere.getCtv()/richiesta51.getImportoInvestibileOriginale();
				}
				break;	
			}
		}

		return Math.min(componenteMantengoEffettivoPostFlowChartSingoloTitolo, 1d);
	}
	

	/**
	 * Returns epoch milliseconds as a double. A blank value means the current time. An unparseable
	 * value is swallowed and leaves 0, the epoch.
	 */
	public static double calcolaDataAcquisto(ParametriProdotto parametriProdotto){
		long data=0;
		String dataAcquisto= parametriProdotto.getValore(PPEVariablesI.HEADER_DATA_EMISSIONE_INT.getValue());
		if(dataAcquisto.trim().length()!=0){
			try {

				// A new formatter is created on each call because SimpleDateFormat is not
				// thread-safe. The expected pattern is eight digits, year then month then day.
				SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyyMMdd", Locale.ITALY);
				data=simpleDateFormat.parse(dataAcquisto).getTime();
			} catch (ParseException e) {
			}
		}else{//assegno ora corrente
			data=(new Date()).getTime();
		}
		return data;
	}
	
	/**
	 * Holding time equals cost divided by the gap between the maximum annual cost and the annual
	 * cost. For example, cost 2, maximum 1.5 and annual 0.5 give 2 years. If the annual cost
	 * exceeds the maximum, the result is negative.
	 */
	public static double calcolaTempoDetenzione(String modelloServizio,double costo,double costoAnnuo){
		double costoMassimoAnnuo=GestoreSuitability.getInstance().getParametri().getCostoMassimoAnnuo(modelloServizio);
		
		// When the gap is exactly zero, the default annual divisor replaces it to avoid dividing
		// by zero.
		if(Math.abs(costoMassimoAnnuo-costoAnnuo)>0d){
			return costo/(costoMassimoAnnuo-costoAnnuo);
		}
		else{
			return costo/PPEVariablesI.TEMPO_MASSIMO_ANNUO_DEFAULT.doubleValue();
		}
	}
	public static double calcolaTempoTrascorso(double dataInizio){
		// Converts elapsed milliseconds to years using a 365-day year, so leap days are ignored.
		// For example, 730 days give 2.0. A start in the future gives 0.
		return Math.max(0d,(((((((new Date()).getTime())-dataInizio)/1000)/3600)/24)/365));
	}
	public static double calcolaTempoResiduo(double tempoDetenzione,double tempoTrascorso){
		return Math.max(tempoDetenzione-tempoTrascorso,0d);
	}
	
	/**
	 * restituisce il limite superiore dell' intervallo temporale in cui rientra tempoResiduo
	 * @param tempoResiduo
	 * @param valoriOrizzontiTemporali
	 * @return
	 */
	public static double calcolaLimiteSuperioreBucketTemporale(double tempoResiduo,double[] valoriOrizzontiTemporali){
		for(int i=0;i<valoriOrizzontiTemporali.length;i++){
			if(tempoResiduo<=valoriOrizzontiTemporali[i]){
				return valoriOrizzontiTemporali[i];
			}
		}
		return valoriOrizzontiTemporali[valoriOrizzontiTemporali.length-1];
	}
	
	/**
	 * Same search as calcolaLimiteSuperioreBucketTemporale, but returns the position. An empty
	 * array returns -1.
	 */
	public static int calcolaIndiceOrizzonteTemporale(double tempoResiduo,double[] valoriOrizzontiTemporali){
		for(int i=0;i<valoriOrizzontiTemporali.length;i++){
			if(tempoResiduo<=valoriOrizzontiTemporali[i]){
				return i;
			}
		}
		return valoriOrizzontiTemporali.length-1;
	}
	
	
	/**
	 * setta messaggio come ko e quindi lancia una RiskEngine con errstr e errnum passati per parametro
	 * @param messaggio
	 * @param errstr
	 * @param errnum
	 * @throws RiskEngineException 
	 */
	public static void settaMessaggioKO(Messaggio messaggio,String errstr,int errnum) throws RiskEngineException{
		Richiesta51 richiesta51 = (Richiesta51)(messaggio.getRichiesta());
		richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
		Errore errore = new Errore();
		errore.setErrnum(errnum);
		errore.setErrstr(errstr);		
		messaggio.setErrore(errore);
		settaRisultatoKO(richiesta51);
		throw new RiskEngineException(logger,errnum,errstr);
		
	}
	
	/**
	 * setta il messaggio come ko e quindi lancia una RiskEngine con errstr e errnum passati per parametro mantenendo pero` i risultati di controllo originali gia` settati nel messaggio
	 * @param messaggio
	 * @param errstr
	 * @param errnum
	 * @throws RiskEngineException 
	 */
	public static void settaMessaggioKOconRisultatiControllioriginali(Messaggio messaggio,String errstr,int errnum) throws RiskEngineException{
		Richiesta51 richiesta51 = (Richiesta51)(messaggio.getRichiesta());
		richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
		Errore errore = new Errore();
		errore.setErrnum(errnum);
		errore.setErrstr(errstr);		
		messaggio.setErrore(errore);
		settaRisultatoKOconRisultatiControllioriginali(richiesta51);
		throw new RiskEngineException(logger,errnum,errstr);
		
	}
	
	/**
	 * 
	 * @param richiesta
	 */
	public static void settaRisultatoKO(RichiestaSuitability richiesta){	
		List<ParametriControlloI> pControlli=GestoreSuitability.getInstance().getParametriControlli();
		List<RisultatoControlloCompleto> risultati=new ArrayList<RisultatoControlloCompleto>();
		for(ParametriControlloI pControllo:pControlli){
			RisultatoControlloCompleto risControllo=new RisultatoControlloCompleto();
			risControllo.setRisultatoComplessivo(new RisultatoControllo(pControllo.getCodice(), 2, 0d, 0d,null));
			risultati.add(risControllo);
		}
		richiesta.setRisultatiControlli(risultati);
		richiesta.setEsito(2);
	}
	
	
	/**
	 * 
	 * @param richiesta
	 */
	public static void settaRisultatoKOconRisultatiControllioriginali(RichiestaSuitability richiesta){	
		richiesta.setEsito(2);
	}
	
	/**
	 * Identifica il peso di un titolo all'interno di polizze all'interno del patrimonio del cliente ed assoggettate a vincoli di mantengo.
	 * Il codice del titolo considerato (codiceSemplice) sarà un codice semplice.
	 * Non si presuppone l'effettiva presenza della titolo all'interno del patrimonio del cliente.
	 * 
	 * @param richiesta
	 * @param codiceSemplice
	 * @return La somma degli importi del titolo passato quando rispetto ad una polizza è effettivamente il patrimonio in essere è presente un vincolo di mantengo; 0 altrimenti.
	 */
	private static double calcolaPesoTitoloInPolizzeConVincoloMantengo(Richiesta51 richiesta, String codiceSemplice){
		double pesoTitoloInPolizzeConVincoloMantengo = 0.0;
		// Inizio con il controllare se il codice è vuoto o nullo. Se lo è restituisco direttamente 0.0.
		if(codiceSemplice != null && codiceSemplice.trim().length() != 0){
			Strategia strategia = richiesta.getStrategiaEffettiva();
			// Strategy flags count as active only when equal to 1.
			boolean mantieniIlliquidi = strategia.getVincoloMantieniIlliquidi() == 1;
			boolean mantieniMantengo =  strategia.getVincoloMantengo() == 1;
			
			for(Object saldoObject: richiesta.getPtfInEssere().getSaldi()){
				SaldoSuitability saldo = (SaldoSuitability) saldoObject;
				// Inizio con il controllare se, per quanto riguarda il saldo corrente della lista, in quanto titolo composto sia stato passato il codice semplice del titolo da verificare.
				if(saldo.isSaldoCodiceComposto()){
					String codiceSempliceCorrente = saldo.getCodice();
					String codicePolizzaCorrente = saldo.getSecondoCodice();
					// Simple codes are compared case-insensitively here, unlike the exact equals
					// used in calcolaPesoPercentualeMedio...
					if(codiceSempliceCorrente.equalsIgnoreCase(codiceSemplice)){
						ProdottiKeyType prodottiKeyType = new ProdottiKeyTypeImpl();
						// Product parameters are looked up using the policy code as the ISIN.
						prodottiKeyType.setCodiceIsin(codicePolizzaCorrente);
						ParametriProdottoKey ppk = new ParametriProdottoKey(prodottiKeyType);
						boolean isTitoloIlliquido = false;
						boolean isTitoloMantengo = false;
						if(GestoreProdottiPPE.getInstance().getParametriProdotto(ppk) != null){
							ParametriProdotto pp = GestoreProdottiPPE.getInstance().getParametriProdotto(ppk);
							if(pp != null){
								isTitoloIlliquido = pp.isSelectable(PPEVariablesI.HEADER_ISILLIQUIDO.getValue(), PPEVariablesI.VALORE_ISILLIQUIDO.getValue());
								isTitoloMantengo = pp.isSelectable(PPEVariablesI.HEADER_ISMANTENGO.getValue(), PPEVariablesI.VALORE_ISMANTENGO.getValue());
							}
						}
						
						// Rebuilds the composite code as simple code + separator + policy code, so
						// the portfolio lookups below can match it.
						String codiceCompleto  = codiceSemplice + PPEVariablesI.VALORE_SEPARATORE_CODICE_TITOLO_COMPOSTO.getValue() + codicePolizzaCorrente;
						
						// A policy holding counts if it has an explicit mantengo constraint, or if
						// the strategy keeps illiquid or mantengo titles and the product is
						// flagged that way and is in the current portfolio.
						if(GestoreTitoli.getInstance().isTitoloConVincoloMantengo(richiesta, codiceSemplice, codicePolizzaCorrente) ||
								(mantieniIlliquidi && isTitoloIlliquido && GestoreTitoli.getInstance().isTitoloInPtfInEssere(richiesta, codiceCompleto)) ||
								(mantieniMantengo && isTitoloMantengo && GestoreTitoli.getInstance().isTitoloInPtfInEssere(richiesta, codiceCompleto))){
							pesoTitoloInPolizzeConVincoloMantengo += saldo.getCtv();
						}
					}
				}
			}
		}
		return pesoTitoloInPolizzeConVincoloMantengo;
	}
	
	/**
	 * Calcola il peso percentuale medio di un titolo all'interno di una polizza presente nel patrimonio del cliente e sottoposta a vincoli di mantengo.
	 * E' necessario passare il codice semplice del titolo ed il codice della polizza. 
	 * Non si presuppone l'effettiva presenza della titolo all'interno del patrimonio del cliente.
	 * 
	 * @param richiesta
	 * @param codiceSemplice
	 * @param codicePolizza
	 * @return Il rapporto tra l peso del titolo preso in considerazione e la somma dei pesi di tutti i titoli presenti all'interno della polizze assoggettata a vincolo di mantengo; un valore in [0;1]; NaN in caso la polizza sia priva di vincolo di mantengo.
	 */
	public static double calcolaPesoPercentualeMedioTitoloInPolizzaRispettoTotalePolizzeConVincoloMantengo(Richiesta51 richiesta, String codiceSemplice, String codicePolizza){
		// NaN is returned when a code is blank, when no balance matches, when the policy total is
		// zero, or when the balance exceeds that total.
		double pesoPercentualeMedioTitoloInPolizzaRispettoTotalePolizzeConVincoloMantengo = Double.NaN;
		
		if(codiceSemplice != null && codicePolizza != null && codiceSemplice.trim().length() != 0 && codicePolizza.trim().length() != 0){
			for(Object saldoObject: richiesta.getPtfInEssere().getSaldi()){
				SaldoSuitability saldo = (SaldoSuitability) saldoObject;
				if(saldo.isSaldoCodiceComposto() && saldo.getCodice() != null && saldo.getCodice().trim().length() != 0
						&& saldo.getSecondoCodice() != null && saldo.getSecondoCodice().trim().length() != 0){	
					String codiceSempliceCorrente = saldo.getCodice();
					String codicePolizzaCorrente = saldo.getSecondoCodice();
					
					// Controllo se il codice semplice del titolo sia uguale a quello del saldo corrente e se il codice della polizza sia uguale a quello del saldo corrente.
					if(codiceSemplice.equals(codiceSempliceCorrente) && codicePolizza.equals(codicePolizzaCorrente)){
						double pesoTitoloInPolizze = calcolaPesoTitoloInPolizzeConVincoloMantengo(richiesta, codiceSemplice);
						if(pesoTitoloInPolizze != 0 && saldo.getCtv() <= pesoTitoloInPolizze){
							// For example, holdings of 30 in policy A and 70 in policy B, both
							// counted, give 0.3 for A. If several balances match, the last one
							// wins.
							pesoPercentualeMedioTitoloInPolizzaRispettoTotalePolizzeConVincoloMantengo = saldo.getCtv() / pesoTitoloInPolizze;
						}
					}
				}
			}
		}
		
		return pesoPercentualeMedioTitoloInPolizzaRispettoTotalePolizzeConVincoloMantengo;
	}
    
	/**
	 * Per ogni saldo del portafoglio in essere con codice composto (titolo in polizza) costruisce il titolo PPE e lo inserisce nella lista restituita
	 * se il titolo è in mantengo esattamente uguale oppure se ha una variabile commerciale mantengo o illiquido con il relativo vincolo attivo.
	 * 
	 * @param richiesta51
	 * @return la lista dei titoli in polizza da mantenere
	 */
	public static List<TitoloPPE> caricaListaTitoliPolizzeInMantengoEsattamente(Richiesta51 richiesta51) {
		List<TitoloPPE> listaTitoliPPE = new ArrayList<TitoloPPE>();
		Strategia strategia	= richiesta51.getStrategiaEffettiva();	
		// Only the value 1 turns a flag on; any other value counts as off.
		boolean mantieniIlliquidi = strategia.getVincoloMantieniIlliquidi()==1;
		boolean mantieniMantengo = strategia.getVincoloMantengo()==1;
		// Balances come as plain objects and must all be SaldoSuitability.
		for (Object saldoObject : richiesta51.getPtfInEssere().getSaldi()) {
			SaldoSuitability saldo = (SaldoSuitability) saldoObject;
			if(saldo.isSaldoCodiceComposto()){
				String codiceSemplice = saldo.getCodice();
				String codicePolizza = saldo.getSecondoCodice();
				String codiceCompleto = saldo.getCodiceCompleto();
                ProdottiKeyType prodottiKeyTypeCodiceSemplice = new ProdottiKeyTypeImpl();
                prodottiKeyTypeCodiceSemplice.setCodiceIsin(codiceSemplice);
                ParametriProdottoKey ppkCodiceSemplice = new ParametriProdottoKey(prodottiKeyTypeCodiceSemplice);
                ProdottiKeyType prodottiKeyTypeCodicePolizza = new ProdottiKeyTypeImpl();
                prodottiKeyTypeCodicePolizza.setCodiceIsin(codicePolizza);
                ParametriProdottoKey ppkCodicePolizza = new ParametriProdottoKey(prodottiKeyTypeCodicePolizza);
				// Both the plain code and the policy code need product parameters; otherwise the
				// balance is skipped.
				if(GestoreProdottiPPE.getInstance().getParametriProdotto(ppkCodiceSemplice)!=null && GestoreProdottiPPE.getInstance().getParametriProdotto(ppkCodicePolizza)!=null){
				    ParametriProdotto ppCodicePolizza = GestoreProdottiPPE.getInstance().getParametriProdotto(ppkCodicePolizza);
				    double timeDataAcquisto = 0d;
				    // A purchase date in the calendar map, keyed by the policy code, takes
				    // precedence over the one derived from the product parameters.
				    if(richiesta51.getCalendarMap().get(saldo.getSecondoCodice())!=null){
				        timeDataAcquisto = richiesta51.getCalendarMap().get(saldo.getSecondoCodice()).getTimeInMillis();
				    }else{
	                    timeDataAcquisto = calcolaDataAcquisto(ppCodicePolizza);
				    }
				    double costo = GestoreTitoli.getInstance().determinaCostoComplessivoTitoloInPolizzeConVincoloMantengo(richiesta51, codiceSemplice);
                    double peso = calcolaPesoPercentualeMedioTitoloInPolizzaRispettoTotalePolizzeConVincoloMantengo(richiesta51, codiceSemplice, codicePolizza);
                    // A NaN cost or weight skips this balance. The holding time is computed on the
                    // share cost*peso.
                    if(!Double.isNaN(costo) && !Double.isNaN(peso)){
                        double tempoDetenzione = calcolaTempoDetenzione(richiesta51.getParametriMifid().getServizio(), costo*peso, ppCodicePolizza.getCostoAnnuo());
                        double tempoTrascorso = calcolaTempoTrascorso(timeDataAcquisto);
                        double tempoResiduo = calcolaTempoResiduo(tempoDetenzione, tempoTrascorso);
                        double[] orizzontiTemporali = settaOrizzontiTemporali(richiesta51);
                        int indiceOrizzonteTemporale = calcolaIndiceOrizzonteTemporale(tempoResiduo, orizzontiTemporali);
    					double percMinimaAllocazione = -1;
    					TitoloPPE titoloPPE = null;
                        titoloPPE = new TitoloPPE(codiceCompleto, indiceOrizzonteTemporale, percMinimaAllocazione, null, ppCodicePolizza);
                        titoloPPE.initTitoloPPE(richiesta51, saldo);
                        // A title is rejected only when two matching entries are already in the
                        // list built so far.
                        List<TitoloPPE>duplicatoListaTitoliCorrente = new ArrayList<TitoloPPE>(listaTitoliPPE);
                        if(titoloPPE.getCodice()!=null && titoloPPE.getCodice().trim().length()!=0 && !contieneTitoloDuplicato(titoloPPE, duplicatoListaTitoliCorrente)){
                            double ctv = saldo.getCtv();
                            double importoInvestibile = richiesta51.getImportoInvestibileOriginale();
                            // A zero investible amount skips the balance before the division.
                            // Example: a ctv of 25000 over 100000 gives a weight of 0.25.
                            if(importoInvestibile!=0d){
                                double pesoDeterminato = (ctv/importoInvestibile);
                                titoloPPE.setPeso(pesoDeterminato);
                                String attributoIlliquido = PPEVariablesI.HEADER_ISILLIQUIDO.getValue();
                                String valoreIlliquido = PPEVariablesI.VALORE_ISILLIQUIDO.getValue();
                                String attributoMantengo = PPEVariablesI.HEADER_ISMANTENGO.getValue();
                                String valoreMantengo = PPEVariablesI.VALORE_ISMANTENGO.getValue();
                                // The title is kept if it is in mantengo exactly equal. It is also
                                // kept if it is in the current portfolio with the strategy flag on
                                // and the matching illiquid or mantengo attribute. Otherwise it is
                                // dropped, even though its weight has already been set.
                                if(!GestoreTitoli.getInstance().isTitoloInMantengoEsattamenteUguale(richiesta51, saldo) && 
                                        !( GestoreTitoli.getInstance().isTitoloInPtfInEssere(richiesta51, codiceCompleto) && mantieniIlliquidi && ppCodicePolizza.isSelectable(attributoIlliquido, valoreIlliquido) )
                                        && !( GestoreTitoli.getInstance().isTitoloInPtfInEssere(richiesta51, codiceCompleto) && mantieniMantengo && ppCodicePolizza.isSelectable(attributoMantengo, valoreMantengo) )){
                                    continue;
                                }
                                listaTitoliPPE.add(titoloPPE);
                            }
                        }
                    }
                }
            }
		}
		return listaTitoliPPE;
	}
	
	/**
	 * Restituisce true se nella lista è presente esattamente una copia del titolo in forma marcata.
	 * 
	 * @param titoloPPE
	 * @param listTitolo
	 */
    static boolean contieneTitoloDuplicatoPz(TitoloPPE titoloPPE, List<? extends TitoloType> listTitolo) {
        // Returns true only when exactly one entry matches, and callers pass a list that can hold
        // the title itself. Since && binds tighter than ||, an entry matches either by ISIN or
        // code when the title's code is marked, or by equal code when the entry's own code is
        // marked.
        ListIterator<? extends TitoloType> listTitoloIterator = listTitolo.listIterator();
        int numeroCopie = 0;
        // Counting stops at two, since any further copy cannot change the result.
        while(listTitoloIterator.hasNext() && numeroCopie<2){
            TitoloPPE titoloPPECorrente = (TitoloPPE)listTitoloIterator.next();
            if(titoloPPE.getCodice()!=null && titoloPPECorrente.getId().getCodiceIsin().trim().length()!=0 && titoloPPE.getCodice().trim().length()!=0 
                    && (titoloPPECorrente.getId().getCodiceIsin().equals(titoloPPE.getCodice()) || titoloPPECorrente.getCodice().equals(titoloPPE.getCodice()))
                    && titoloPPE.getCodice().endsWith(PPEVariablesI.VALORE_MARCATURA.getValue())
                    || titoloPPECorrente.getCodice().trim().length()!=0 && titoloPPECorrente.getCodice().equals(titoloPPE.getCodice()) && titoloPPECorrente.getCodice().endsWith(PPEVariablesI.VALORE_MARCATURA.getValue())
                ){
                numeroCopie++;
            }
        }
        if(numeroCopie==1){
            return true;
        }
        return false;
    }

    static boolean contieneTitoloDuplicato(TitoloPPE titoloPPE, List<? extends TitoloType> listTitolo) {
        // Returns true only when at least two entries match, so a single match, such as the title
        // itself, is not a duplicate. An entry matches when its ISIN equals the title's unmarked
        // code, or when its code equals the title's code and is unmarked.
        ListIterator<? extends TitoloType> listTitoloIterator = listTitolo.listIterator();
        int numeroCopie = 0;
        while(listTitoloIterator.hasNext() && numeroCopie<2){
            TitoloPPE titoloPPECorrente = (TitoloPPE)listTitoloIterator.next();
            if(titoloPPE.getCodice()!=null && titoloPPECorrente.getCodice().trim().length()!=0 && titoloPPE.getCodice().trim().length()!=0 
                    && titoloPPECorrente.getId().getCodiceIsin().equals(titoloPPE.getCodice()) && !titoloPPE.getCodice().endsWith(PPEVariablesI.VALORE_MARCATURA.getValue())
                    || titoloPPECorrente.getCodice().trim().length()!=0 && titoloPPECorrente.getCodice().equals(titoloPPE.getCodice()) && !titoloPPECorrente.getCodice().endsWith(PPEVariablesI.VALORE_MARCATURA.getValue())
                ){
                numeroCopie++;
            }
        }
        if(numeroCopie>=2){
            return true;
        }
        return false;
    }

    /**
     * Shallow copy: the new list holds the same objects. Every element must be a TitoloPPE or the
     * cast fails.
     */
    public static List<TitoloPPE> convertiListaTitoli(List<? extends TitoloType> listTitolo) {
        List<TitoloPPE>listTitoloPPE = new ArrayList<TitoloPPE>();
        ListIterator<? extends TitoloType> listIterator = listTitolo.listIterator();
        while (listIterator.hasNext()) {
            TitoloPPE titoloPPE = (TitoloPPE) listIterator.next();
            listTitoloPPE.add(titoloPPE);
        }
        return listTitoloPPE;
    }

    /**
     * For each constraint with reiteraVincolo equal to 1, this adds one more moke title with min
     * and max 0, registers its info as moke, and appends an ISIN item to that constraint. It
     * changes both the request and the strategy's constraints, so calling it again adds further
     * copies. Two such constraints give two entries with the same code.
     */
    public static List<TitoloPPE> aggiungiTitoloMokePerVincoloReiterabile(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) throws Exception{
        Strategia strategia     = richiesta51.getStrategiaEffettiva();
        List<VincoloEsteso> listaVincoli = strategia.getVincoli();
        List<TitoloPPE> listaTitoliPPE = convertiListaTitoli(listaTitoli);
        if(listaVincoli!=null){
            ListIterator<VincoloEsteso> listaVincolIterator = listaVincoli.listIterator();
            while (listaVincolIterator.hasNext()) {
                VincoloEsteso vincolloEsteso = listaVincolIterator.next();
                if(vincolloEsteso.getReiteraVincolo()==1){
                    String isinTitoloMoke = richiesta51.getTitoloMoke();
                    TitoloPPE titoloPPE = new TitoloPPE(isinTitoloMoke, 0, 1d, null,null);
                    titoloPPE.initTitoloPPE(richiesta51);
                    titoloPPE.setMin(0d);
                    titoloPPE.setMax(0d);
                    double vr = getValoreRichiesta(isinTitoloMoke, 0d, 0d);
                    SaldoSuitability saldo = new SaldoSuitability(isinTitoloMoke, 0d, 0d, vr, null, null);
                    InfoTitoloPPE infoTitoloPPE = new InfoTitoloPPE(richiesta51, saldo, titoloPPE, -1);
                    infoTitoloPPE.setTitoloMoke(true);
                    infoTitoloPPE.initInfoTitoloPPE();
                    richiesta51.addInfoTitoloPPE(infoTitoloPPE);
                    listaTitoliPPE.add(titoloPPE);
                    ItemVincolo itemVincolo = new ItemVincolo();
                    itemVincolo.setAttributo("ISIN");
                    itemVincolo.setValore(isinTitoloMoke);
                    vincolloEsteso.getItems().add(itemVincolo);
                    logger.debug("Vincolo commerciale reiterabile attivo");
                }
            }
        }
        return listaTitoliPPE;
    }

    /**
     * Copies each title's min and max into the info with the same code. Null positions, such as
     * those left by marcaPosizioniDaEscludereInListaTitoli, are skipped, and so are codes without
     * info.
     */
    public static void settaMinMaxVincoloTitoloInInfoTitoloPPE(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli){
        Map<String, InfoTitoloPPE> infoTitoliMap = richiesta51.getInfoTitoliMap();
        ListIterator<? extends TitoloType> listaTitoliIterator =  listaTitoli.listIterator();
        while (listaTitoliIterator.hasNext()) {
            TitoloPPE titoloPPE = (TitoloPPE) listaTitoliIterator.next();
            if(titoloPPE!=null){
                String codiceTitolo = titoloPPE.getCodice();
                InfoTitoloPPE infoTitoloPPE = infoTitoliMap.get(codiceTitolo);
                if(infoTitoloPPE!=null){
                    infoTitoloPPE.setMinVincoloSingoloTitolo(titoloPPE.getMin());
                    infoTitoloPPE.setMaxVincoloSingoloTitolo(titoloPPE.getMax());
                }
            }
        }
    }

    /**
     * Metodo che permette di escludere dalla lista in ingresso i titoli che sono stati marcati e che sono già stati selezionati in precedenza.
     * Le posizioni escluse restano nella lista restituita con valore null.
     */
    public static List<TitoloPPE> marcaPosizioniDaEscludereInListaTitoli(List<? extends TitoloType> listTitolo) {
        List<TitoloPPE>listTitoloPPE = convertiListaTitoli(listTitolo);
        // The duplicate check always runs on the untouched list, and nulls are written only into
        // this copy, so one marking never hides a copy from a later check. The result keeps the
        // size and order of the input.
        List<TitoloPPE>duplicatoListTitoloPPE = new ArrayList<TitoloPPE>(listTitoloPPE);
        ListIterator<TitoloPPE> listTitoloPPEIterator = listTitoloPPE.listIterator();
        while(listTitoloPPEIterator.hasNext()){
            TitoloPPE titoloPPE = listTitoloPPEIterator.next();
            if(contieneTitoloDuplicatoPz(titoloPPE, listTitoloPPE)){
                marcaTitoloDuplicatoPz(titoloPPE, duplicatoListTitoloPPE);
            }
        }
        return duplicatoListTitoloPPE;
    }
    
	/**
	 * The first matching position is kept. From the second match on, each matching position is set
	 * to null. Positions that are already null are skipped.
	 */
	private static void marcaTitoloDuplicatoPz(TitoloPPE titoloPPE, List<? extends TitoloType> listTitolo) {
		ListIterator<? extends TitoloType> listTitoloIterator = listTitolo.listIterator();
		int numeroCopie = 0;
		boolean titoloDuplicatoTrovato = false;
		while(listTitoloIterator.hasNext()){
			TitoloPPE titoloPPECorrente = (TitoloPPE)listTitoloIterator.next();
			if(titoloPPECorrente!=null && titoloPPECorrente.getId().getCodiceIsin().trim().length()!=0 && titoloPPE.getCodice()!=null && titoloPPE.getCodice().trim().length()!=0 
			        && titoloPPE.getCodice().endsWith(PPEVariablesI.VALORE_MARCATURA.getValue())
					|| 
					titoloPPECorrente!=null && titoloPPECorrente.getCodice().trim().length()!=0 && titoloPPECorrente.getCodice().equals(titoloPPE.getCodice()) && titoloPPECorrente.getCodice().endsWith(PPEVariablesI.VALORE_MARCATURA.getValue())
					){
				numeroCopie++;
				titoloDuplicatoTrovato = true;
			}
			if(numeroCopie>=2 && titoloDuplicatoTrovato){
				listTitoloIterator.set(null);
				titoloDuplicatoTrovato = false;
			}
		}
	}
	
	/**
	 * Removes in place every entry that still has at least two unmarked copies in the list. Each
	 * removal lowers the count, so the last copy survives. Example: A, B, A, A gives B, A. Every
	 * element must be a TitoloPPE, and the list must support removal.
	 */
	public static List<? extends TitoloType> eliminaTitoliDuplicatiTranneTitoliPz(List<? extends TitoloType> listTitolo) {
		ListIterator<? extends TitoloType> listTitoloIterator = listTitolo.listIterator();
		while(listTitoloIterator.hasNext()){
			TitoloPPE titoloPPE = (TitoloPPE)listTitoloIterator.next();
			// The check reads the same list the iterator is walking. This works because entries
			// are removed only through the iterator.
			if(contieneTitoloDuplicato(titoloPPE, listTitolo)){
				listTitoloIterator.remove();
			}
		}
		return listTitolo;
	}
	
	/**
	 * Il metodo rimuove i titoli che hanno dei duplicati tranne i titoli il cui codice termina con la marcatura
	 * @param listTitolo
	 * @return
	 */
	public static List<? extends TitoloType> eliminaTitoliDuplicatiTranneTitoliPz0(List<? extends TitoloType> listTitolo) {
		Set<String> ts = new HashSet<String>();
		ListIterator<? extends TitoloType> listTitoloIterator = listTitolo.listIterator();
		while(listTitoloIterator.hasNext()){
			TitoloPPE titoloPPE = (TitoloPPE)listTitoloIterator.next();
			String codice = titoloPPE.getCodice();
			if(codice.endsWith(PPEVariablesI.VALORE_MARCATURA.getValue()))
				continue;
			if(!ts.add(codice))
				listTitoloIterator.remove();
		}
		return listTitolo;
	}
	
	/**
	 * Metodo che permette di aggiornare la percentuale di allocazione minima con il valore ridotto di importo investibile (scala in base al valore del lotto minimo iniziale o successivo indicato). 
	 * 
	 * @param richiesta51
	 * @param listTitolo
	 * @return
	 */
	public static List<TitoloPPE> aggiornaPercentualeMinimaAllocazione(Richiesta51 richiesta51, List<? extends TitoloType> listTitolo){
		double valoreDecrementoImportoInvestibile = richiesta51.getValoreDecrementoImportoInvestibile();	
		List<TitoloPPE> listTitoloPPE = new ArrayList<TitoloPPE>();
		// A null or empty list, or a decrement that is not positive, returns an empty list rather
		// than the input. The titles are changed in place.
		if(listTitolo!=null && !listTitolo.isEmpty() && valoreDecrementoImportoInvestibile>0){
			ListIterator<? extends TitoloType> listTitoloIterator = listTitolo.listIterator();
			while(listTitoloIterator.hasNext()){
				TitoloPPE titoloPPE = (TitoloPPE)listTitoloIterator.next();
				double percentualeMinimaAllocazioneOld = titoloPPE.getPercMinimaAllocazione();
				double importoInvestibile =  richiesta51.getImportoInvestibileOriginale();
				// Example: 0.05 of 100000 gives a lot of 5000. With a decrement of 20000 the lot
				// becomes 5000/80000 = 0.0625.
				double valoreLottoMinimoInizialeOSuccessivo = percentualeMinimaAllocazioneOld*importoInvestibile;
				double percentualeMinimaAllocazioneNew = valoreLottoMinimoInizialeOSuccessivo/(importoInvestibile-valoreDecrementoImportoInvestibile);
				titoloPPE.setPercMinimaAllocazione(percentualeMinimaAllocazioneNew);
				listTitoloPPE.add(titoloPPE);
			}
		}
		
		return listTitoloPPE;
	}
	
	/**
	 * Metodo che permette di eliminare tutti i titoli che hanno un lotto minimo iniziale/successivo maggiore dell'importo investibile
	 * (la verifica sul lotto minimo si applica solo a titoli non marcati, non in mantengo / non in scadenza); vengono eliminati anche i titoli senza parametri prodotto.
	 * 
	 * @param richiesta51
	 * @param listaTitoli
	 * @return
	 */
	public static List<? extends TitoloType> eliminaTitoliNonSoddifacentiLottoMinimoInizialeSuccessivo(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli){
		if(listaTitoli!=null){
			double importoInvestibile = richiesta51.getImportoInvestibileOriginale();
			ListIterator<? extends TitoloType> listIterator = listaTitoli.listIterator();
			Map<String, InfoTitoloPPE> infoTitoliMap = richiesta51.getInfoTitoliMap();
			while(listIterator.hasNext()){
				TitoloPPE titoloPPE = (TitoloPPE)listIterator.next();
				String codiceTitolo = titoloPPE.getCodice();
				InfoTitoloPPE infoTitoloPPE = infoTitoliMap.get(codiceTitolo);
				// Titles without info are kept.
				if(infoTitoloPPE==null)
					continue;
				ParametriProdotto pp = infoTitoloPPE.getTitoloPPE().getParametriProdottoTitolo();
				// Since && binds tighter than ||, a missing product parameter always removes the
				// title. The lot check applies only to unmarked titles that are not in mantengo,
				// not in scadenza and not in the pre-picking renewal constraint. The lot is
				// compared with the original investible amount, not the reduced one.
				if(	pp==null || !codiceTitolo.endsWith(PPEVariablesI.VALORE_MARCATURA.getValue()) && pp.getLottoMinimoIniziale()>importoInvestibile &&
				    !infoTitoloPPE.isTitoloInMantengo() && !infoTitoloPPE.isTitoloInScadenza() && !infoTitoloPPE.isTitoloInVincoloRinnovoPOfasePrePicking()){
				    listIterator.remove();
				}
			}
		}
		return listaTitoli;
	}


	/**
	 * Removes in place, through the list's own iterator, every title matched by a constraint from
	 * determinaVincoliNonSoddisfacentiAllocazioneMinimaMassima, and returns the same list. A title
	 * is kept if it is flagged as mantengo, in scadenza or in a rinnovo PO pre-picking constraint.
	 * Each element must be a TitoloPPE. A null list is returned as null.
	 */
	public static List<? extends TitoloType> eliminaTitoliConVincoliNonSoddisfacentiAllocazioneMinimaMassima(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) 
			throws RiskEngineException
	{
		if (listaTitoli != null)
		{
			List<Vincolo> listaVincoliNonSoddisfacentiAllocazioneMinimaMassima = new ArrayList<Vincolo>();

			Strategia strategia = richiesta51.getStrategiaEffettiva();


			try 
			{
				// A failure here is only logged. The list stays empty, so no title is removed and
				// the input comes back unchanged.
				listaVincoliNonSoddisfacentiAllocazioneMinimaMassima = determinaVincoliNonSoddisfacentiAllocazioneMinimaMassima(richiesta51, strategia);
			}
			catch (Exception e)
			{
				logger.error("errore:", e);
			}


			if 	(listaVincoliNonSoddisfacentiAllocazioneMinimaMassima != null)
			{
				ListIterator<? extends TitoloType> listTitoloIterator = listaTitoli.listIterator();

				Map<String, InfoTitoloPPE> infoTitoliMap = richiesta51.getInfoTitoliMap();

				while (listTitoloIterator.hasNext())
				{
					boolean titoloTrovato = false;

					TitoloPPE titoloPPE = (TitoloPPE) listTitoloIterator.next();

					String codiceTitolo = titoloPPE.getCodice();
					String codiceCatalogo = 
							Util.isCliente0() || Util.isCliente6() ? 
									GestoreTitoli.getInstance().getCodiceCatalogo(codiceTitolo) : 
										codiceTitolo;

							InfoTitoloPPE infoTitoloPPE = infoTitoliMap.get(codiceTitolo);

							ListIterator<Vincolo> listVincoloIterator = listaVincoliNonSoddisfacentiAllocazioneMinimaMassima.listIterator();                

							while (listVincoloIterator.hasNext() && !titoloTrovato)
							{
								Vincolo vincolo = listVincoloIterator.next();

								List<ItemVincolo> listItemVincolo = vincolo.getItems();

								if (listItemVincolo != null)
								{
									ListIterator<ItemVincolo> itemVincoloIterator = listItemVincolo.listIterator();

									while (itemVincoloIterator.hasNext())
									{
										ItemVincolo itemVincolo = itemVincoloIterator.next();

										String attributo = itemVincolo.getAttributo();
										String valore = itemVincolo.getValore();

										// A null, blank or "ISIN" attribute means the item names a
										// title code. Any other attribute is tested against the
										// title's product parameters.
										if (attributo == null || "ISIN".equals(attributo) || attributo.trim().length() == 0)
										{
											// For cliente6 either the title code or its catalog
											// code may match. Other clients match on the title
											// code only.
											if (Util.isCliente6() ? 
													((codiceTitolo != null && codiceTitolo.trim().length() != 0 && valore.equalsIgnoreCase(codiceTitolo)) 
															|| 
															(codiceCatalogo != null && codiceCatalogo.trim().length() != 0 && valore.equalsIgnoreCase(codiceCatalogo))
															)
													:
														codiceTitolo != null && codiceTitolo.trim().length() != 0 && valore.equalsIgnoreCase(codiceTitolo))
											{
												// Kept, expiring or renewal-bound titles are never
												// removed, even when a constraint names them.
												if 	(!infoTitoloPPE.isTitoloInMantengo() && 
														 !infoTitoloPPE.isTitoloInScadenza() && 
														 !infoTitoloPPE.isTitoloInVincoloRinnovoPOfasePrePicking())
												{

													titoloTrovato = true;
													listTitoloIterator.remove();
													// This break leaves only the item loop.
													// titoloTrovato ends the constraint loop, so each
													// title is removed at most once; a second remove()
													// on the iterator would throw IllegalStateException.
													break;
												}
											}
										}
										else
										{
											if (valore != null && valore.trim().length() != 0)
											{
												ParametriProdotto pp = titoloPPE.getParametriProdottoTitolo();

												// A title without product parameters aborts the
												// whole filtering with a client-specific message,
												// unlike the logged failure above.
												if (pp == null)
												{
													if (Util.isCliente6())
													{
														throw new RiskEngineException(logger, 1,
																"presenti errori formali nella chiamata al motore di calcolo: informazioni mancanti sul titolo " + titoloPPE.getCodice() + " - (1.8)");
													}
													else if (Util.isCliente0())
													{
														throw new RiskEngineException(logger, 1,
																"Titoli non presenti nel catalogo tecnico (1.8)");
													}
													else
													{
														throw new RiskEngineException(logger, 1,
																titoloPPE.getCodice() + " titolo non in catalogo");
													}
												}

												boolean isTitoloTrovato = pp.isSelectable(attributo, valore);

												if 	(isTitoloTrovato && 
														 !infoTitoloPPE.isTitoloInMantengo() && 
														 !infoTitoloPPE.isTitoloInScadenza() && 
														 !infoTitoloPPE.isTitoloInVincoloRinnovoPOfasePrePicking())
												{


													titoloTrovato = true;
													listTitoloIterator.remove();             
													break;
												}
											}
										}
									}
								}
							}
				}
			}
		}

		return listaTitoli;
	}

	/**
	 * Casts every element to VincoloPPE, so any other VincoloType throws ClassCastException.
	 * Always returns a new list, never null.
	 */
	static List<VincoloPPE> convertiListaVincoli(List<? extends VincoloType> listaVincoli)
	{
		List<VincoloPPE> listVincoloPPE = new ArrayList<VincoloPPE>();

		ListIterator<? extends VincoloType> listIterator = listaVincoli.listIterator();

		while (listIterator.hasNext())
		{
			VincoloPPE vincoloPPE = (VincoloPPE) listIterator.next();

			listVincoloPPE.add(vincoloPPE);
		}

		return listVincoloPPE;
	}

	/**
	 * Empty arrays are never equal, not even to each other. Elements are compared with exact
	 * double equality.
	 */
	public static boolean areEqual(double[] array1, double[] array2)
	{
		boolean equal = true;

		if 	(array1.length != array2.length ||
				array1.length <= 0 ||
				array2.length <= 0)
		{
			return false;
		}

		for (int i = 0; i < array1.length; i++)
		{
			if 	(array1[i] != array2[i])
			{
				equal = false;
				break;
			}
		}

		return equal;
	}

	/**
	 * Removes from the list each less-than or greater-than constraint on the same values that an
	 * equality constraint already meets. With equality limit 0.3, "less 0.5" and "greater 0.2" are
	 * removed, while "less 0.2" stays.
	 */
	static void eliminaVincoliAnaloghiUguaglianza(VincoloPPE vincoloPPE, List<VincoloPPE> listVincoloPPE)
	{
		ListIterator<VincoloPPE> listVincoloPPEIterator = listVincoloPPE.listIterator();

		while (listVincoloPPEIterator.hasNext())
		{
			VincoloPPE vincoloPPECorrente = listVincoloPPEIterator.next();

			// tipo confronto: 0 uguale, 1 minore, 2 maggiore
			if 	((vincoloPPECorrente.getTipoConfronto() == 1 || 
					vincoloPPECorrente.getTipoConfronto() == 2) &&
					vincoloPPE.getTipoConfronto() == 0 &&
					areEqual(vincoloPPE.getValori(), vincoloPPECorrente.getValori()) && 
					((vincoloPPECorrente.getTipoConfronto() == 1 && vincoloPPE.getLimite() <= vincoloPPECorrente.getLimite()) || 
							(vincoloPPECorrente.getTipoConfronto() == 2 && vincoloPPE.getLimite() >= vincoloPPECorrente.getLimite()))
					)
			{
				listVincoloPPEIterator.remove();
			}
		}
	}

	/**
	 * The limit must differ, so the passed constraint itself and its exact copies are left out.
	 */
	static List<VincoloPPE> getVincoliAnaloghiMinore(VincoloPPE vincoloPPE, List<VincoloPPE> listVincoloPPE)
	{
		ListIterator<VincoloPPE> listVincoloPPEIterator = listVincoloPPE.listIterator();

		List<VincoloPPE> listaVincoliPPEAnaloghi = new ArrayList<VincoloPPE>();

		while (listVincoloPPEIterator.hasNext())
		{
			VincoloPPE vincoloPPECorrente = listVincoloPPEIterator.next();

			if 	(vincoloPPECorrente.getTipoConfronto() == 1 && 
					vincoloPPE.getTipoConfronto() == vincoloPPECorrente.getTipoConfronto() &&
					vincoloPPE.getLimite() != vincoloPPECorrente.getLimite() &&
					areEqual(vincoloPPE.getValori(), vincoloPPECorrente.getValori()) 
					)
			{
				listaVincoliPPEAnaloghi.add(vincoloPPECorrente);
			}
		}
		return listaVincoliPPEAnaloghi;
	}

	static List<VincoloPPE> getVincoliAnaloghiMaggiore(VincoloPPE vincoloPPE, List<VincoloPPE> listVincoloPPE)
	{
		ListIterator<VincoloPPE> listVincoloPPEIterator = listVincoloPPE.listIterator();

		List<VincoloPPE> listaVincoliPPEAnaloghi = new ArrayList<VincoloPPE>();

		while (listVincoloPPEIterator.hasNext())
		{
			VincoloPPE vincoloPPECorrente = listVincoloPPEIterator.next();

			if 	(vincoloPPECorrente.getTipoConfronto() == 2 && 
					vincoloPPE.getTipoConfronto() == vincoloPPECorrente.getTipoConfronto() &&
					vincoloPPE.getLimite() != vincoloPPECorrente.getLimite() &&
					areEqual(vincoloPPE.getValori(), vincoloPPECorrente.getValori()) 
					)
			{
				listaVincoliPPEAnaloghi.add(vincoloPPECorrente);
			}
		}
		return listaVincoliPPEAnaloghi;
	}

	/**
	 * The passed constraint is itself counted when it is in the list, so two matches means at
	 * least one other copy. Counting stops at two.
	 */
	private static boolean contieneVincoloDuplicato(VincoloPPE vincoloPPE, List<VincoloPPE> listVincoloPPE)
	{

		ListIterator<VincoloPPE> listVincoloPPEIterator = listVincoloPPE.listIterator();

		int numeroCopie = 0;

		while (listVincoloPPEIterator.hasNext() && numeroCopie < 2)
		{

			VincoloPPE vincoloPPECorrente = listVincoloPPEIterator.next();

			if 	(vincoloPPE.getTipoConfronto() == vincoloPPECorrente.getTipoConfronto() &&
					vincoloPPE.getLimite() == vincoloPPECorrente.getLimite() && 
					areEqual(vincoloPPE.getValori(), vincoloPPECorrente.getValori()))
			{
				numeroCopie++;
			}
		}

		if 	(numeroCopie == 2)
		{
			return true;
		}

		return false;
	}

	/**
	 * Copies are removed while the list is walked, so each group shrinks until one copy is left.
	 * With A, A, A the first two are dropped and the last is kept. The input list is not modified.
	 */
	public static List<VincoloPPE> eliminaVincoliDuplicati(List<? extends VincoloType> listaVincoli)
	{
		List<VincoloPPE> listVincoloPPE = convertiListaVincoli(listaVincoli);

		if (listVincoloPPE != null)
		{		
			ListIterator<VincoloPPE> listIterator = listVincoloPPE.listIterator();

			while (listIterator.hasNext())
			{
				VincoloPPE vincoloPPE = listIterator.next();

				if (contieneVincoloDuplicato(vincoloPPE, listVincoloPPE))
				{
					listIterator.remove();
				}
			}
		}

		return listVincoloPPE;
	}

	/**
	 * Collects constraints whose minimum is 100% or whose maximum is 0. Portfolio balances and
	 * request constraints are tested on both bounds; strategy constraints only on the maximum.
	 */
	private static List<Vincolo> determinaVincoliNonSoddisfacentiAllocazioneMinimaMassima(Richiesta51 richiesta51, Strategia strategia)
	{
		List<Vincolo> listaVincoliNonSoddisfacentiAllocazioneMinimaMassima = new ArrayList<Vincolo>();

		double importoInvestibile = richiesta51.getImportoInvestibileOriginale();

		PtfIsr ptf = Util.isCliente0() ? richiesta51.getPtfInEssereSomma() : richiesta51.getPtf();

		for (Object saldoObject : ptf.getSaldi())
		{
			SaldoSuitability saldo = (SaldoSuitability) saldoObject;

			double ctvNew = saldo.getCtv();


			// With no investable amount no weight is built for the balances, and no division by
			// zero takes place.
			if (importoInvestibile != 0d)
			{
				// Weight as a fraction, for example ctv 50000 of 50000 gives 1.0 and is added,
				// while 20000 of 50000 gives 0.4 and is not. A zero ctv gives max 0 and is added.
				double pesoPercentuale = ctvNew / importoInvestibile;


				Vincolo vincolo = new Vincolo();

				vincolo.setUnita("PERC");
				vincolo.setMin(pesoPercentuale);
				vincolo.setMax(pesoPercentuale);

				List<ItemVincolo> items = new ArrayList<ItemVincolo>();

				ItemVincolo itemVincolo = new ItemVincolo();

				itemVincolo.setAttributo("ISIN");

				String codice = saldo.getCodice();

				// For cliente0 the code is rebuilt from the catalog code through a temporary
				// balance holding only that code.
				if (Util.isCliente0())
				{
					SaldoSuitability s = new SaldoSuitability();
					s.setCodice(saldo.getCodiceCatalogo());
					codice = s.getCodiceCompleto();
				}
				itemVincolo.setValore(codice);

				items.add(itemVincolo);

				vincolo.setItems(items);

				// The comparison is exact, so a weight such as 0.9999999 does not count as 100%.
				if 	(vincolo.getMin() == 1d || vincolo.getMax() == 0d)
				{
					listaVincoliNonSoddisfacentiAllocazioneMinimaMassima.add(vincolo);
				}
			}
		}

		List<Vincolo> listaVincoli = richiesta51.getVincoli(); 

		ListIterator<Vincolo> listIterator = listaVincoli.listIterator();

		while (listIterator.hasNext())
		{
			Vincolo vincolo = listIterator.next();

			if 	(vincolo.getMin() == 1d || vincolo.getMax() == 0d)
			{
				listaVincoliNonSoddisfacentiAllocazioneMinimaMassima.add(vincolo);
			}
		}

		List<VincoloEsteso> listaVincoliStrategia = strategia.getVincoli();

		ListIterator<VincoloEsteso> listaVincoliIterator = listaVincoliStrategia.listIterator();

		while (listaVincoliIterator.hasNext())
		{
			Vincolo vincolo = (Vincolo) listaVincoliIterator.next();

			if 	(vincolo.getMax() == 0d)
			{
				listaVincoliNonSoddisfacentiAllocazioneMinimaMassima.add(vincolo);
			}
		}

		return listaVincoliNonSoddisfacentiAllocazioneMinimaMassima;
	}

	/**
	 * Index of the first entry equal to 1.0, or -1 unless isExactlyOneElementOneEqual accepts the
	 * array.
	 */
	private static int getPosizioneUnicoTitoloInListaTitoli(double[] array)
	{
		int posizioneUnicoTitoloInListaTitoli = -1;

		if 	(isExactlyOneElementOneEqual(array))
		{
			for (int i = 0; i < array.length; i++)
			{
				if 	(array[i] == 1d)
				{
					posizioneUnicoTitoloInListaTitoli = i;
					break;
				}
			}
		}

		return posizioneUnicoTitoloInListaTitoli;
	}

	/**
	 * Collects equality constraints on the same values whose single selected title has a code
	 * ending with VALORE_MARCATURA.
	 */
	static List<VincoloPPE> getVincoliAnaloghiSuFondiPz(VincoloPPE vincoloPPE, List<? extends TitoloType> listaTitoli, List<VincoloPPE> listaVincoliPPE)
	{
		List<VincoloPPE> listaVincoliPPEAnaloghi = new ArrayList<VincoloPPE>();

		ListIterator<VincoloPPE> listaVincoliPPEIterator = listaVincoliPPE.listIterator();

		while (listaVincoliPPEIterator.hasNext())
		{
			VincoloPPE vincoloPPECorrente = listaVincoliPPEIterator.next();


			boolean equal = false;

			try
			{
				equal = 
						isExactlyOneElementOneEqual(vincoloPPE.getValori()) &&
						areEqual(vincoloPPE.getValori(), vincoloPPECorrente.getValori()) && 
						vincoloPPE.getTipoConfronto() == 0 &&
						vincoloPPE.getTipoConfronto() == vincoloPPECorrente.getTipoConfronto();
			}
			catch (Exception e)
			{
				// in caso di errore il vincolo non viene considerato analogo
			}

			if 	(equal)
			{
				int posizione = getPosizioneUnicoTitoloInListaTitoli(vincoloPPECorrente.getValori());

				// The position comes from the constraint's values and may exceed the title list,
				// so it is bounded before use.
				if 	(posizione >= 0 && posizione < listaTitoli.size())
				{
					TitoloPPE titoloPPE = (TitoloPPE) listaTitoli.get(posizione);

					if 	(titoloPPE.getCodice().endsWith(PPEVariablesI.VALORE_MARCATURA.getValue()))
					{
						listaVincoliPPEAnaloghi.add(vincoloPPECorrente);
					}
				}
			}
		}

		return listaVincoliPPEAnaloghi;

	}

	/**
	 * Sums the ctv of in-being positions not already kept by a mantengo portfolio or single-ISIN
	 * constraint. With a null strategy both flags are true. When mantieniIlliquidi is false the
	 * result is 0 even if mantieniMantengo is true.
	 */
	public static double calcolaCtvComponenteMantengoDaIlliquidiMantengoInPtfInEssere(Richiesta51 richiesta51, Strategia strategia)
	{
		double ctvComponenteMantengoDaIlliquidiMantengoInPtfInEssere = 0d;

		boolean mantieniIlliquidi = strategia == null ? true : strategia.getVincoloMantieniIlliquidi() == 1;
		boolean mantieniMantengo = strategia == null ? true : strategia.getVincoloMantengo() == 1;

		if (mantieniIlliquidi)
		{
			for (Object saldoObject : richiesta51.getPtfInEssere().getSaldi())
			{
				SaldoSuitability saldo = (SaldoSuitability) saldoObject;

				String primoCodice = saldo.getCodice();
				String secondoCodice = saldo.getSecondoCodice();

				String codiceCatalogo = saldo.getCodiceCatalogo(); 

				String codiceCompleto = saldo.getCodiceCompleto(); 

				String codiceTitolo = Util.isCliente0() || Util.isCliente6() ? codiceCompleto : codiceCatalogo; 


				if (!GestoreTitoli.getInstance().isTitoloInPtfMantengo(richiesta51, primoCodice, secondoCodice, codiceTitolo) &&
						!GestoreTitoli.getInstance().isTitoloInVincoloMantengoPerSingoloIsinInRichiesta(richiesta51, codiceTitolo)
						)
				{
					ParametriProdottoKey ppk = new ParametriProdottoKey();

					ppk.setCodiceIsin(codiceCatalogo);

					ParametriProdotto pp = GestoreProdottiPPE.getInstance().getParametriProdotto(ppk);

					// Positions without product parameters add nothing.
					if 	(pp != null)
					{						
						String attributoIlliquido = PPEVariablesI.HEADER_ISILLIQUIDO.getValue();
						String valoreIlliquido = Util.isCliente0() ? PPEVariablesI.VALORE_ISILLIQUIDO.getValue() : PPEVariablesI.VALORE_ILLIQUIDO.getValue();

						if 	(Util.isCliente0() && richiesta51.isRichiestaBPI())
						{
							attributoIlliquido = PPEVariablesI.HEADER_ISILLIQUIDO_BPI.getValue();
							valoreIlliquido = PPEVariablesI.VALORE_ISILLIQUIDO_BPI.getValue();
						}

						// && binds tighter than ||, so !isCliente6 guards only the illiquid test.
						// The mantengo test applies to every client.
						if 	(
								!Util.isCliente6() && 
								(mantieniIlliquidi && pp.isSelectable(attributoIlliquido, valoreIlliquido)) ||
								(mantieniMantengo && pp.isSelectable(PPEVariablesI.HEADER_ISMANTENGO.getValue(), PPEVariablesI.VALORE_ISMANTENGO.getValue())) ||
								(Util.isCliente6() &&  InfoCriticheFactory.getInstance().getInfoCritichePPE(richiesta51, pp, null).isTitoloMantieniDefault())
								)
						{
							double ctv = 0d;

							// When the delta portfolio holds an unchanged value, the summed
							// portfolio ctv is used; otherwise the in-being one.
							if 	(!Double.isNaN(GestoreTitoli.getInstance().getCtvDeltaNonModificatoInPtfInEssereDelta(richiesta51, primoCodice, secondoCodice, codiceTitolo)))
							{
								ctv = GestoreTitoli.getInstance().getCtvInPtfInEssereSomma(richiesta51, primoCodice, secondoCodice, codiceTitolo);
							}
							else
							{
								ctv = GestoreTitoli.getInstance().getCtvInPtfInEssere(richiesta51, primoCodice, secondoCodice, codiceTitolo);
							}

							ctvComponenteMantengoDaIlliquidiMantengoInPtfInEssere += ctv;
						}
					}
				}
			}
		}

		return ctvComponenteMantengoDaIlliquidiMantengoInPtfInEssere;
	}

	/**
	 * Minimum of the first single-ISIN mantengo request constraint on this code, as a fraction.
	 * The code is compared ignoring case. Returns 0 for a blank code or when no constraint
	 * matches.
	 */
	public static double getMinimoPercVincoloInRichiestaPerSingoloTitolo(Richiesta51 richiesta51, String codiceTitolo)
	{
		double minimoPercVincoloInRichiestaPerSingoloTitolo = 0d;

		if 	(codiceTitolo != null && codiceTitolo.trim().length() != 0)
		{
			List<Vincolo> listaVincoliInRichiesta = richiesta51.getVincoli();

			if 	(listaVincoliInRichiesta != null && !listaVincoliInRichiesta.isEmpty())
			{
				ListIterator<Vincolo> listaVincoliInRichiestaIterator = listaVincoliInRichiesta.listIterator();

				while (listaVincoliInRichiestaIterator.hasNext())
				{
					Vincolo vincolo = listaVincoliInRichiestaIterator.next();

					if 	(GestoreVincoli.getInstance().isVincoloMantengoPerSingoloIsinInRichiesta(richiesta51, vincolo))
					{
						ItemVincolo itemVincolo = vincolo.getItems().get(0);

						String codice = itemVincolo.getValore();

						if 	(codiceTitolo.equalsIgnoreCase(codice))
						{
							double importoInvestibile = richiesta51.getImportoInvestibileOriginale();

							// Euro minimums are converted, for example 10000 of an investable
							// 50000 gives 0.2. Other units are taken as already fractional.
							if 	(vincolo.getUnita().equalsIgnoreCase("EURO"))
							{
								minimoPercVincoloInRichiestaPerSingoloTitolo = vincolo.getMin() / importoInvestibile;
								break;
							}
							else
							{
								minimoPercVincoloInRichiestaPerSingoloTitolo = vincolo.getMin();
								break;
							}
						}
					}
				}
			}
		}

		return minimoPercVincoloInRichiestaPerSingoloTitolo;
	}

	/**
	 * Calcola la componente di mantengo del CTV da vincoli nella richiesta per singolo Titolo
	 */
	public static double calcolaCtvComponenteMantengoDaVincoliInRichiestaPerSingoloTitolo(final Richiesta51 richiesta51, final String codiceTitolo)
	{
		double ctvComponenteMantengoDaVincoliInRichiestaPerSingoloTitolo = 0;
		
		// A null or blank code returns 0 without reading the constraints.
		if ( codiceTitolo!=null && codiceTitolo.trim().length()!=0 ) 
		{
			final List<Vincolo> listaVincoliInRichiesta = richiesta51.getVincoli();
			
			if ( ( listaVincoliInRichiesta!=null ) && !listaVincoliInRichiesta.isEmpty() ) 
			{
				
				final ListIterator<Vincolo> listaVincoliInRichiestaIterator = listaVincoliInRichiesta.listIterator();
				
				while ( listaVincoliInRichiestaIterator.hasNext() ) 
				{					
					final Vincolo vincolo = listaVincoliInRichiestaIterator.next();
					
					// Verifico se è un vincolo definito all'interno della richiesta per singolo ISIN
					if( GestoreVincoli.getInstance().isVincoloMantengoPerSingoloIsinInRichiesta(richiesta51, vincolo) )
					{
						// Only the first item is read; a per-ISIN keep constraint is expected to
						// carry the code there.
						final ItemVincolo itemVincolo = vincolo.getItems().get(0);
					    
						final String codice = itemVincolo.getValore();
						
						final SaldoSuitability s = new SaldoSuitability(); 
						s.setCodice(codice);
						
						final String codiceCompleto = s.getCodiceCompleto();
						
						// Il codice con cui confrontare il titolo dipende dal cliente
						final String codTit = ( ( Util.isCliente0() ) ? codiceCompleto : codice );
						
						// The first matching constraint decides the result; later constraints on
						// the same code are ignored.
						if ( codiceTitolo.equalsIgnoreCase(codTit) )
						{
							final double importoInvestibile = richiesta51.getImportoInvestibileOriginale();
							
							double ctvComponenteMantengo = 0d;		
							// A unit of EURO means the minimum is an amount. Any other unit treats
							// it as a fraction of the original investable amount, so 0.1 on 200000
							// gives 20000.
							if ( vincolo.getUnita().equalsIgnoreCase("EURO") )
								ctvComponenteMantengo = vincolo.getMin();
							else
								ctvComponenteMantengo = ( vincolo.getMin() * importoInvestibile );
							
							final double ctvTitoloInPtfInEssere = GestoreTitoli.getInstance().getCtvInPtfInEssere(richiesta51, codice, codice, codiceCompleto);
							
							// The kept part cannot exceed what the portfolio already holds for
							// that code.
							ctvComponenteMantengoDaVincoliInRichiestaPerSingoloTitolo = Math.min(ctvComponenteMantengo, ctvTitoloInPtfInEssere);
							
							return ctvComponenteMantengoDaVincoliInRichiestaPerSingoloTitolo;
						}
					}
				}
			}
		}
		
		return ctvComponenteMantengoDaVincoliInRichiestaPerSingoloTitolo;
	}

	/**
	 * Calcola la componente di mantengo del CTV da vincoli nella richiesta
	 * 
	 * Vincolo su Titolo Multiplo <--> Sommatoria dei vincoli sui Titoli
	 * 
	 */
	public static double calcolaCtvComponenteMantengoDaVincoliInRichiesta(final Richiesta51 richiesta51)
	{		
		double ctvComponenteMantengoDaVincoliInRichiesta = 0;
		
		final List<Vincolo> listaVincoliInRichiesta = richiesta51.getVincoli();
		
		if ( ( listaVincoliInRichiesta!=null ) && !listaVincoliInRichiesta.isEmpty() ) 
		{
			
			final ListIterator<Vincolo> listaVincoliInRichiestaIterator = listaVincoliInRichiesta.listIterator();
			
			while ( listaVincoliInRichiestaIterator.hasNext() ) 
			{				
				final Vincolo vincolo = listaVincoliInRichiestaIterator.next();
								
				// Se IGNORA_MAX_PER_MANTENGO_DA_VINCOLO_ESTERNO e min del vincolo a zero, ignoro il vincolo	
				if (
						!( (PPEVariablesI.IGNORA_MAX_PER_MANTENGO_DA_VINCOLO_ESTERNO).booleanValue() && (vincolo.getMin()==0) )
				   )
				{
					// Verifico se è un vincolo definito all'interno della richiesta per singolo ISIN
					if( GestoreVincoli.getInstance().isVincoloMantengoPerSingoloIsinInRichiesta(richiesta51, vincolo) )
					{
						final ItemVincolo itemVincolo = vincolo.getItems().get(0);
					    
						final String codice = itemVincolo.getValore();
						
						final SaldoSuitability s = new SaldoSuitability(); 
						s.setCodice(codice);
						
						final String codiceCompleto = s.getCodiceCompleto();
						
						// With the flag off, the whole held ctv of the code is counted, whatever
						// the constraint minimum.
						if ( !(PPEVariablesI.CALCOLO_MANTENGO_VINCOLO_RICHIESTA).booleanValue() ) 
							ctvComponenteMantengoDaVincoliInRichiesta += GestoreTitoli.getInstance().getCtvInPtfInEssere(richiesta51, codice, codice, codiceCompleto);
						else
						{
							final double importoInvestibile = richiesta51.getImportoInvestibileOriginale();
							
							double ctvComponenteMantengo = 0d;		
							if ( vincolo.getUnita().equalsIgnoreCase("EURO") )
								ctvComponenteMantengo = vincolo.getMin();
							else
								ctvComponenteMantengo = ( vincolo.getMin() * importoInvestibile );
							
							final double ctvTitoloInPtfInEssere = GestoreTitoli.getInstance().getCtvInPtfInEssere(richiesta51, codice, codice, codiceCompleto);
	
							ctvComponenteMantengoDaVincoliInRichiesta += Math.min(ctvComponenteMantengo, ctvTitoloInPtfInEssere);
						}
					}
				}
			}
		}
		
		return ctvComponenteMantengoDaVincoliInRichiesta;
	}

	/**
	 * This sums, over relaxed per-ISIN keep constraints, how much of each minimum is not already
	 * covered by the current portfolio.
	 */
	public static double calcolaCtvComponenteMantengoRelaxedDaVincoliInRichiesta(final Richiesta51 richiesta51)
	{
		double ctvComponenteMantengoRelaxedDaVincoliInRichiesta = 0;
		
		final List<Vincolo> listaVincoliInRichiesta = richiesta51.getVincoli();
		
		if ( ( listaVincoliInRichiesta!=null ) && !listaVincoliInRichiesta.isEmpty() ) 
		{				
			final ListIterator<Vincolo> listaVincoliInRichiestaIterator = listaVincoliInRichiesta.listIterator();
			final double ii = richiesta51.getImportoInvestibileOriginale();
			
			while(listaVincoliInRichiestaIterator.hasNext()) 
			{				
				final Vincolo vincolo = listaVincoliInRichiestaIterator.next();
								
				if ( GestoreVincoli.getInstance().isVincoloMantengoRelaxedPerSingoloIsinInRichiesta(richiesta51, vincolo) )
				{
					final ItemVincolo itemVincolo = vincolo.getItems().get(0);
				    final String codice = itemVincolo.getValore();
						
					final SaldoSuitability s = new SaldoSuitability(); 
					s.setCodice(codice);
					// For client 3 the holding lookup uses the catalogue code instead of the
					// complete code.
					final String codice2Check = ((Util.isCliente3()) ? s.getCodiceCatalogo() : s.getCodiceCompleto());
					
					final double ctv = GestoreTitoli.getInstance().getCtvInPtfInEssere(richiesta51, codice, codice, codice2Check);
					double ctvComponenteMantengoRelaxed = 0d;
					
					if ( vincolo.getUnita().equalsIgnoreCase("EURO") )
						ctvComponenteMantengoRelaxed = (Math.max((vincolo.getMin() - ctv), 0));
					else
						ctvComponenteMantengoRelaxed = (Math.max((vincolo.getMin() * ii - ctv), 0));
					
					// This records the shortfall per code in the request as a side effect. If two
					// constraints share a code, the later one overwrites the map entry, but both
					// are added to the total.
					richiesta51.getComponenteMantengoRelaxedTitoli().put(codice, new Double(ctvComponenteMantengoRelaxed));
					ctvComponenteMantengoRelaxedDaVincoliInRichiesta += ctvComponenteMantengoRelaxed;
				}
			}
		}
		
		return ctvComponenteMantengoRelaxedDaVincoliInRichiesta;
	}

	/**
	 * Calcola la componente di non mantengo del CTV da vincoli nella richiesta per singolo Titolo
	 */
	public static double calcolaCtvComponenteNonMantengoDaVincoliInRichiesta(final Richiesta51 richiesta51)
	{		double ctvComponenteNonMantengoDaVincoliInRichiesta = 0;
		
		final List<Vincolo> listaVincoliInRichiesta = richiesta51.getVincoli();
		
		final double importoInvestibile = richiesta51.getImportoInvestibileOriginale();
		
		if ( ( listaVincoliInRichiesta!=null ) && !listaVincoliInRichiesta.isEmpty() )
		{
			
			final ListIterator<Vincolo> listaVincoliInRichiestaIterator = listaVincoliInRichiesta.listIterator();
			
			while ( listaVincoliInRichiestaIterator.hasNext() ) 
			{
				final Vincolo vincolo = listaVincoliInRichiestaIterator.next();
								
				if ( GestoreVincoli.getInstance().isVincoloNonMantengoPerSingoloIsinInRichiesta(richiesta51, vincolo) )
				{
					if ( vincolo.getUnita().equalsIgnoreCase("EURO") )
						ctvComponenteNonMantengoDaVincoliInRichiesta += vincolo.getMin();
					else
						ctvComponenteNonMantengoDaVincoliInRichiesta += ( vincolo.getMin() * importoInvestibile );
				}
			}
		}
		
		return ctvComponenteNonMantengoDaVincoliInRichiesta;
	}

	public static double calcolaCtvDeltaPositiviDaPtfInRichiesta(final Richiesta51 richiesta51)
	{
		double ctvDeltaInRichiesta = 0;
		
		// Every balance in the delta portfolio is added with its own sign.
		for(Object saldoObject : richiesta51.getPtfInEssereDelta().getSaldi())
		{
			SaldoSuitability saldo = (SaldoSuitability) saldoObject;
			
			ctvDeltaInRichiesta += saldo.getCtv();
		}
		
		return ctvDeltaInRichiesta;
	}
	
	/**
	 * Verifica che nessun item del vincolo abbia attributo nullo, vuoto o pari a "ISIN" 
	 */
	public static boolean isVincoloNonPerIsinInRichiesta(final Richiesta51 richiesta51, final Vincolo vincolo)
	{
		boolean isVincoloNonPerIsinInRichiesta = true;
		
		// A null constraint, or one with null items, counts as not per ISIN.
		if ( vincolo != null )
		{
			final List<ItemVincolo> iv = vincolo.getItems();
			
			if ( iv != null )
			{
				final ListIterator<ItemVincolo> ivIterator = iv.listIterator();
				
				while ( ivIterator.hasNext() ) 
				{
					final ItemVincolo itemVincolo = ivIterator.next();
				    
					final String attributo = itemVincolo.getAttributo();
					
					// The null test comes first so that trim is never called on a null attribute.
					if( attributo == null || "ISIN".equals(attributo) || attributo.trim().length() == 0 )
						return false;
				}
			}
		}
		
		return isVincoloNonPerIsinInRichiesta;
	}
	
	/**
	 * Ritorna true se per il vincolo, qualifica per cui il vincolo non e` riferito a un ISIN presente in richiesta 
	 * e NON esiste un titolo che soddisfa i vincoli ma che NON soddisfa il lotto minimo iniziale, ossia se tutti i titoli che soddisfano i vincoli
	 * soddisfano anche il lotto minimo iniziale
	 */
	public static boolean isVincoloNonPerIsinInRichiestaConTuttiTitoliSoddisfacentiLottiMinimi(final Richiesta51 richiesta51, final Vincolo vincolo, final List<? extends TitoloType> listaTitoli)
	{
		final double importoInvestibilePerVerificaSoglie = richiesta51.getImportoInvestibileOriginale();
		final double ctvMantengoComplessivo = richiesta51.getCtvMantengo();
		
		boolean isVincoloNonPerIsinInRichiestaConTuttiTitoliSoddisfacentiLottiMinimi = true;
		
		if ( vincolo != null )
		{				
			final double minimo = vincolo.getMin();
			final double massimo = vincolo.getMax();
			
			// A constraint with both bounds at zero counts as satisfied by every title. The
			// companion check below returns false for the same case, so the pair never triggers
			// pruning for it.
			if ( minimo==0 && massimo==0 ) 
				return true;
			
			final List<ItemVincolo> iv = vincolo.getItems();
			
			if ( iv != null )
			{
				final ListIterator<ItemVincolo> ivIterator = iv.listIterator();
				
				while ( ivIterator.hasNext() ) 
				{
					final ItemVincolo itemVincolo = ivIterator.next();
				    
					final String attributo = itemVincolo.getAttributo();
					final String valore = itemVincolo.getValore();
					
					// An ISIN or blank attribute on any item ends the check with false, even after
					// earlier items were examined. Items with a blank value are skipped.
					if( attributo == null || "ISIN".equals(attributo) || attributo.trim().length() == 0 ) 
						return false;
					else
						if ( (attributo != null) && (attributo.trim().length() != 0) && !"ISIN".equals(attributo) 
								&& (valore != null) && (valore.trim().length() != 0) )
						{
							final ListIterator<? extends TitoloType> listaTitoliIterator = listaTitoli.listIterator();
							
							while ( listaTitoliIterator.hasNext() ) 
							{
								// Every element of the list is cast to TitoloPPE, so any other
								// TitoloType subtype throws ClassCastException.
								final TitoloPPE titoloPPE = (TitoloPPE) listaTitoliIterator.next();
								
								final String codiceTitolo = titoloPPE.getCodice();
								
								// For clients 0 and 6, product parameters are looked up by
								// catalogue code. Otherwise the title code is used as is.
								final String codiceCatalogo = Util.isCliente0() || Util.isCliente6() ? GestoreTitoli.getInstance().getCodiceCatalogo(codiceTitolo) : codiceTitolo;							
								
								final ParametriProdottoKey ppk = new ParametriProdottoKey();
								ppk.setCodiceIsin(codiceCatalogo);
								
								final ParametriProdotto pp = GestoreProdottiPPE.getInstance().getParametriProdotto(ppk);
								
								if ( (pp!=null) && pp.isSelectable(attributo, valore) )
								{
									// The free component is the original investable amount minus
									// the total kept ctv, compared with a 1e-08 tolerance.
									if ( !EngineUtils.isLessOrEqual(pp.getLottoMinimoIniziale(), (importoInvestibilePerVerificaSoglie - ctvMantengoComplessivo), 1e-08) )
										return false;	// il lotto minimo iniziale e` piu` grande della componente libera: esiste un titolo
														// che soddisfa il vincolo ma che NON soddisfa il lotto minimo iniziale
								}
							}
						}
				}
			}
		}
		
		return isVincoloNonPerIsinInRichiestaConTuttiTitoliSoddisfacentiLottiMinimi;
	}

	/**
	 * Ritorna true se per il vincolo, qualifica per cui il vincolo non e` riferito a un ISIN presente in richiesta 
	 * e nessun titolo che soddisfa i vincoli soddisfa anche il lotto minimo iniziale
	 */
	public static boolean isVincoloNonPerIsinInRichiestaSenzaTitoliSoddisfacentiLottiMinimi(final Richiesta51 richiesta51, final Vincolo vincolo, final List<? extends TitoloType> listaTitoli)
	{
		final double importoInvestibilePerVerificaSoglie = richiesta51.getImportoInvestibileOriginale();
		final double ctvMantengoComplessivo = richiesta51.getCtvMantengo();
		
		boolean isVincoloNonPerIsinInRichiestaSenzaTitoliSoddisfacentiLottiMinimi = true;
		
		if ( vincolo!=null )
		{
			final List<ItemVincolo> iv = vincolo.getItems();				
			final double minimo = vincolo.getMin();
			final double massimo = vincolo.getMax();
			
			// Both bounds at zero means this constraint never reports that no title fits.
			if ( (minimo==0) && (massimo==0) )
				return false;
			
			if ( iv != null )
			{
				final ListIterator<ItemVincolo> ivIterator = iv.listIterator();
				
				while ( ivIterator.hasNext() )
				{
					final ItemVincolo itemVincolo = ivIterator.next();
				    
					final String attributo = itemVincolo.getAttributo();
					final String valore = itemVincolo.getValore();
					
					if( attributo == null || "ISIN".equals(attributo) || attributo.trim().length() == 0 ) 
						return false;
					else
						if ( (attributo != null) && (attributo.trim().length() != 0) && !"ISIN".equals(attributo) 
								&& (valore != null) && (valore.trim().length() != 0) )
						{
							final ListIterator<? extends TitoloType> listaTitoliIterator = listaTitoli.listIterator();
							
							while ( listaTitoliIterator.hasNext() ) 
							{
								final TitoloPPE titoloPPE = (TitoloPPE) listaTitoliIterator.next();
								
								final String codiceTitolo = titoloPPE.getCodice();
								
								final String codiceCatalogo = Util.isCliente0() || Util.isCliente6() ? GestoreTitoli.getInstance().getCodiceCatalogo(codiceTitolo) : codiceTitolo;							
								
								final ParametriProdottoKey ppk = new ParametriProdottoKey();
								ppk.setCodiceIsin(codiceCatalogo);
								
								final ParametriProdotto pp = GestoreProdottiPPE.getInstance().getParametriProdotto(ppk);
								
								if ( (pp!=null) && pp.isSelectable(attributo, valore) )
								{
									if ( EngineUtils.isLessOrEqual(pp.getLottoMinimoIniziale(), importoInvestibilePerVerificaSoglie - ctvMantengoComplessivo, 1e-08) )
										return false;
								}
							}
						}
				}
			}
		}
		
		return isVincoloNonPerIsinInRichiestaSenzaTitoliSoddisfacentiLottiMinimi;
	}

	/**
	 * Rimuove i titoli con lotto minimo iniziale maggiore della componente libera Ctv
	 */
	public static boolean eliminaTitoliLottoMinimoInizialeMaggioreComponenteLibera(final Richiesta51 richiesta51, final List<? extends TitoloType> listaTitoli)
	{
		final List<Vincolo> listaVincoliInRichiesta = richiesta51.getVincoli();
		
		final Map<String, InfoTitoloPPE> infoTitoliMap = richiesta51.getInfoTitoliMap();
		
		if ( ( listaVincoliInRichiesta!=null ) && !listaVincoliInRichiesta.isEmpty() )
		{			
			final ListIterator<Vincolo> listaVincoliInRichiestaIterator = listaVincoliInRichiesta.listIterator();
			
			while ( listaVincoliInRichiestaIterator.hasNext() ) 
			{				
				final Vincolo vincolo = listaVincoliInRichiestaIterator.next();
								
				if ( isVincoloNonPerIsinInRichiesta(richiesta51, vincolo) )
				{					
					// The order matters. If no eligible title meets the initial lot, the whole
					// request fails with false. Only otherwise does the loop go on to prune the
					// titles that do not meet it.
					if ( isVincoloNonPerIsinInRichiestaSenzaTitoliSoddisfacentiLottiMinimi(richiesta51, vincolo, listaTitoli) )
					{
						// nessun titolo che soddisfa il vincolo rispetta il lotto minimo iniziale
						return false;
					}
					else
					{
						// Pruning runs only when at least one title that satisfies the constraint
						// does not meet the initial lot.
						if ( !isVincoloNonPerIsinInRichiestaConTuttiTitoliSoddisfacentiLottiMinimi(richiesta51, vincolo, listaTitoli) )
						{							
							final ListIterator<? extends TitoloType> listaTitoliIterator = listaTitoli.listIterator();
							
							while ( listaTitoliIterator.hasNext() )
							{
								String attributo = null;
								String valore = null;
								
								final TitoloPPE titoloPPE = (TitoloPPE) listaTitoliIterator.next();
								
								final String codiceTitolo = titoloPPE.getCodice();
								
								final InfoTitoloPPE infoTitoloPPE = infoTitoliMap.get(codiceTitolo);
								
								final List<ItemVincolo> iv = vincolo.getItems();
								if ( iv != null )
								{
									final ListIterator<ItemVincolo> ivIterator = iv.listIterator();
									
									while ( ivIterator.hasNext() )
									{
										final ItemVincolo itemVincolo = ivIterator.next();
									    
										 attributo = itemVincolo.getAttributo();
										 valore = itemVincolo.getValore();
										
										// Titles that are kept, expiring, in pre-picking renewal,
										// composite (containing the separator) or marked are never
										// removed. A title with no entry in the info map is also
										// left in the list.
										if ( infoTitoloPPE!=null 
											 && !infoTitoloPPE.isTitoloInMantengo()		
											 && !infoTitoloPPE.isTitoloInScadenza() 
											 && !infoTitoloPPE.isTitoloInVincoloRinnovoPOfasePrePicking()
											 && !codiceTitolo.contains(PPEVariablesI.VALORE_SEPARATORE_CODICE_TITOLO_COMPOSTO.getValue()) 
											 && !codiceTitolo.endsWith(PPEVariablesI.VALORE_MARCATURA.getValue())
										   )       
										{
											final ParametriProdotto pp = infoTitoloPPE.getTitoloPPE().getParametriProdottoTitolo();
										
											if ( (pp!=null) && pp.isSelectable(attributo, valore) )
											{
												// This compares directly, with no tolerance. The
												// helper checks above use 1e-08, so a lot equal to
												// the free amount within rounding can still be
												// dropped here.
												if ( !(pp.getLottoMinimoIniziale() <= (richiesta51.getImportoInvestibileOriginale() - richiesta51.getCtvMantengo())) )
												{																
													// Removing through the iterator keeps the outer
													// traversal valid. The break is required: once the
													// title is removed, a second remove for another
													// matching item would throw IllegalStateException.
													listaTitoliIterator.remove();		// tolgo da questa lista tale titolo perche` ha lotto minimo maggiore della componente libera													
													break;
												}											}
										}
									}
								}
							}
						}
						// else la risposta alla domanda " Esiste un titolo che soddisfa il vincolo ma che NON soddisfa 
						//									il lotto minimo iniziale ? " e` NO
						//	               quindi, tengo tutti i titoli	
					}
				}
			}
		}
		
		// This returns false only when some non-ISIN constraint has no eligible title. Otherwise
		// it returns true, whether or not anything was removed.
		return true;
	}
	
	public static double calcolaPercAllocazioneMinimaConSogliaLM(Richiesta51 richiesta51, double lottoMinimoIniziale)
	{		
		double importoLibero = Math.max(0d, (richiesta51.getImportoInvestibileOriginale() - richiesta51.getCtvMantengo()) );		
		double importoInvestibile = richiesta51.getImportoInvestibileOriginale();
		
		// With nothing free beyond the kept ctv, the minimum allocation is zero. The free amount
		// is clamped so a kept ctv above the investable amount also lands here.
		if ( importoLibero==0d ) 
			return 0d;
		
		String modelloServizio = richiesta51.getParametriMifid().getServizio();
		
		double sogliaAllocazioneMinima = determinaSogliaAllocazioneMinimaLM(modelloServizio, importoLibero);
		
		// The threshold is rounded down to a whole number of lots. For example, a threshold of
		// 12500 with a lot of 5000 gives a remainder of 2500 and 2 lots. A cap of 20000 gives 4
		// lots, so 2 lots are used: 10000/100000 = 0.1, above the single-lot floor 0.05, and
		// capped at 1. A zero lot makes the remainder NaN.
		double restoLM = sogliaAllocazioneMinima % lottoMinimoIniziale;
		
		double soglia_S_LM = (sogliaAllocazioneMinima - restoLM) / lottoMinimoIniziale;
		
		// An unknown service model yields -1. With any lot above 1 that rounds to 0 lots, so the
		// single-lot floor decides the result.
		double capAssoluto = determinaPerIL_LM(modelloServizio);
		
		double restoLMinPercII = capAssoluto % lottoMinimoIniziale;
		
		double capAssoluto_LM = (capAssoluto - restoLMinPercII) / lottoMinimoIniziale;
		
		// The result is never below one initial lot as a share of the investable amount, and never
		// above 1.
		return (Math.min((Math.max((Math.min(soglia_S_LM, capAssoluto_LM) * lottoMinimoIniziale / importoInvestibile),
				                   (lottoMinimoIniziale / importoInvestibile))), 1));		
		
	}
	
	
	public static double calcolaPercAllocazioneMinimaConSogliaLS(Richiesta51 richiesta51, double lottoMinimoIniziale, double lottoMinimoSuccessivo)
	{		
		double importoLibero = Math.max(0d, (richiesta51.getImportoInvestibileOriginale() - richiesta51.getCtvMantengo()) );		
		double importoInvestibile = richiesta51.getImportoInvestibileOriginale();
		
		if ( importoLibero==0d ) 
			return 0d;
		
		String modelloServizio = richiesta51.getParametriMifid().getServizio();
		
		double sogliaAllocazioneMinima = determinaSogliaAllocazioneMinimaLS(modelloServizio, importoLibero);
		
		double restoLS = sogliaAllocazioneMinima % lottoMinimoSuccessivo;
		
		double soglia_S_LS = (sogliaAllocazioneMinima - restoLS) / lottoMinimoSuccessivo;
		
		double capAssoluto = determinaPerIL_LS(modelloServizio);
		
		double restoLSinPercII = capAssoluto % lottoMinimoSuccessivo;
		
		double capAssoluto_LS = (capAssoluto - restoLSinPercII) / lottoMinimoSuccessivo;
		
		// The threshold and cap are counted in successive lots, but the floor is still one initial
		// lot. For example, with a successive lot of 1000, an initial lot of 5000, a threshold of
		// 3500 and an investable amount of 100000, 3 lots give 0.03, so the floor 0.05 wins.
		return (Math.min(
				(Math.max((Math.min(soglia_S_LS, capAssoluto_LS) * lottoMinimoSuccessivo / importoInvestibile)
						,(lottoMinimoIniziale / importoInvestibile)
						)
				)
				, 1));		
		
	}
	
	
	
	/**
	 * This maps the service model to the absolute euro cap used for the initial lot. Affluent,
	 * families and private individuals, small businesses, SME and public bodies share the retail
	 * cap.
	 */
	private static double determinaPerIL_LM(String modelloServizio)
	{
		if ( modelloServizio!=null && !modelloServizio.equalsIgnoreCase("") ) 
		{
			if ( modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_AFFLUENT.getValue()) ) 
				return (PPEVariablesI.CAP_EURO_RETAIL_LM).doubleValue();
			
			if ( modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_FAMIGLIE_E_PRIVATI.getValue()) ) 
				return (PPEVariablesI.CAP_EURO_RETAIL_LM).doubleValue();
			
			if ( modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_PICCOLE_IMPRESE.getValue()) ) 
				return (PPEVariablesI.CAP_EURO_RETAIL_LM).doubleValue();
			
			if ( modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_SME.getValue()) ) 
				return (PPEVariablesI.CAP_EURO_RETAIL_LM).doubleValue();
			
			if ( modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_PRIVATE.getValue()) ) 
				return (PPEVariablesI.CAP_EURO_PRIVATE_LM).doubleValue();
			
			if ( modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_CORPORATE.getValue()) ) 
				return (PPEVariablesI.CAP_EURO_CORPORATE_LM).doubleValue();
			
			if ( modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_ENTI.getValue()) ) 
				return (PPEVariablesI.CAP_EURO_RETAIL_LM).doubleValue();
		}
		
		// A blank, null or unrecognised model returns -1 rather than a cap.
		return -1d;		
	}

	/**
	 * Helpers that build PPE securities and suitability positions from catalogue parameters and the
	 * service model.
	 */
    /**
     * Returns the LS euro cap for the service model, matched ignoring case. Several models share
     * the retail cap. Null, empty or unknown models give -1.
     */
    private static double determinaPerIL_LS(String modelloServizio)
    {
        if(modelloServizio != null && !modelloServizio.equalsIgnoreCase(""))
        {
            if(modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_AFFLUENT.getValue()))
            {
                return PPEVariablesI.CAP_EURO_RETAIL_LS.doubleValue();
            }
            else if(modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_FAMIGLIE_E_PRIVATI.getValue()))
            {
                return PPEVariablesI.CAP_EURO_RETAIL_LS.doubleValue();
            }
            else if(modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_PICCOLE_IMPRESE.getValue()))
            {
                return PPEVariablesI.CAP_EURO_RETAIL_LS.doubleValue();
            }
            else if(modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_SME.getValue()))
            {
                return PPEVariablesI.CAP_EURO_RETAIL_LS.doubleValue();
            }
            else if(modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_PRIVATE.getValue()))
            {
                return PPEVariablesI.CAP_EURO_PRIVATE_LS.doubleValue();
            }
            else if(modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_CORPORATE.getValue()))
            {
                return PPEVariablesI.CAP_EURO_CORPORATE_LS.doubleValue();
            }
            else if(modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_ENTI.getValue()))
            {
                return PPEVariablesI.CAP_EURO_RETAIL_LS.doubleValue();
            }
        }
        return -1;
    }

    /**
     * The LM minimum is the larger of a fixed euro floor and a percentage of the free amount. With
     * a floor of 5000 and 0.05 of 200000, it is max(5000, 10000) = 10000. Null, empty or unknown
     * models give -1.
     */
    private static double determinaSogliaAllocazioneMinimaLM(String modelloServizio, double importoLibero)
    {
        if(modelloServizio != null && !modelloServizio.equalsIgnoreCase(""))
        {
            if(modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_AFFLUENT.getValue()))
            {
                return Math.max(PPEVariablesI.SOGLIA_MIN_RETAIL_EURO_LM.doubleValue(), PPEVariablesI.PERC_IL_RETAIL_LM.doubleValue() * importoLibero);
            }
            else if(modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_FAMIGLIE_E_PRIVATI.getValue()))
            {
                return Math.max(PPEVariablesI.SOGLIA_MIN_RETAIL_EURO_LM.doubleValue(), PPEVariablesI.PERC_IL_RETAIL_LM.doubleValue() * importoLibero);
            }
            else if(modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_PICCOLE_IMPRESE.getValue()))
            {
                return Math.max(PPEVariablesI.SOGLIA_MIN_RETAIL_EURO_LM.doubleValue(), PPEVariablesI.PERC_IL_RETAIL_LM.doubleValue() * importoLibero);
            }
            else if(modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_SME.getValue()))
            {
                return Math.max(PPEVariablesI.SOGLIA_MIN_RETAIL_EURO_LM.doubleValue(), PPEVariablesI.PERC_IL_RETAIL_LM.doubleValue() * importoLibero);
            }
            else if(modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_PRIVATE.getValue()))
            {
                return Math.max(PPEVariablesI.PERC_IL_PRIVATE_LM.doubleValue() * importoLibero, PPEVariablesI.SOGLIA_MIN_PRIVATE_EURO_LM.doubleValue());
            }
            else if(modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_CORPORATE.getValue()))
            {
                return Math.max(PPEVariablesI.PERC_IL_CORPORATE_LM.doubleValue() * importoLibero, PPEVariablesI.SOGLIA_MIN_CORPORATE_EURO_LM.doubleValue());
            }
            else if(modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_ENTI.getValue()))
            {
                return Math.max(PPEVariablesI.SOGLIA_MIN_RETAIL_EURO_LM.doubleValue(), PPEVariablesI.PERC_IL_RETAIL_LM.doubleValue() * importoLibero);
            }
        }
        return -1;
    }

    /**
     * Same rule as the LM threshold, using the LS floors and percentages. Unknown models give -1.
     */
    private static double determinaSogliaAllocazioneMinimaLS(String modelloServizio, double importoLibero)
    {
        if(modelloServizio != null && !modelloServizio.equalsIgnoreCase(""))
        {
            if(modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_AFFLUENT.getValue()))
            {
                return Math.max(PPEVariablesI.SOGLIA_MIN_RETAIL_EURO_LS.doubleValue(), PPEVariablesI.PERC_IL_RETAIL_LS.doubleValue() * importoLibero);
            }
            else if(modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_FAMIGLIE_E_PRIVATI.getValue()))
            {
                return Math.max(PPEVariablesI.SOGLIA_MIN_RETAIL_EURO_LS.doubleValue(), PPEVariablesI.PERC_IL_RETAIL_LS.doubleValue() * importoLibero);
            }
            else if(modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_PICCOLE_IMPRESE.getValue()))
            {
                return Math.max(PPEVariablesI.SOGLIA_MIN_RETAIL_EURO_LS.doubleValue(), PPEVariablesI.PERC_IL_RETAIL_LS.doubleValue() * importoLibero);
            }
            else if(modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_SME.getValue()))
            {
                return Math.max(PPEVariablesI.SOGLIA_MIN_RETAIL_EURO_LS.doubleValue(), PPEVariablesI.PERC_IL_RETAIL_LS.doubleValue() * importoLibero);
            }
            else if(modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_PRIVATE.getValue()))
            {
                return Math.max(PPEVariablesI.PERC_IL_PRIVATE_LS.doubleValue() * importoLibero, PPEVariablesI.SOGLIA_MIN_PRIVATE_EURO_LS.doubleValue());
            }
            else if(modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_CORPORATE.getValue()))
            {
                return Math.max(PPEVariablesI.PERC_IL_CORPORATE_LS.doubleValue() * importoLibero, PPEVariablesI.SOGLIA_MIN_CORPORATE_EURO_LS.doubleValue());
            }
            else if(modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_ENTI.getValue()))
            {
                return Math.max(PPEVariablesI.SOGLIA_MIN_RETAIL_EURO_LS.doubleValue(), PPEVariablesI.PERC_IL_RETAIL_LS.doubleValue() * importoLibero);
            }
        }
        return -1;
    }

    /**
     * Converts the given securities, then adds one TitoloPPE for each single-ISIN constraint not
     * already known. Each added one is also recorded in the request's info map and loaded set.
     * Throws RiskEngineException from the called helpers.
     */
    public static List<TitoloPPE> caricaListaTitoliDaVincoliInRichiesta(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) throws RiskEngineException {

        List<TitoloPPE> listaTitoliPPE = convertiListaTitoli(listaTitoli);
        // Thresholds are measured against the original investable amount from the request. Every
        // percentage below divides by it, so a zero amount gives infinite or NaN percentages
        // rather than an exception.
        double importoInvestibilePerVerificaSoglie=richiesta51.getImportoInvestibileOriginale();
        // Illiquid proposals count as enabled only when the flag is exactly 1.
        boolean propIlliq = (richiesta51.getParametriPicking().getProponiIlliquidi() == 1);

        List<Vincolo> listaVincoli = richiesta51.getVincoli();

        ListIterator<Vincolo> i = listaVincoli.listIterator();
        while (i.hasNext()) {
            Vincolo vincolo = i.next();
            List<ItemVincolo> listaItemVincolo = vincolo.getItems();
            // Only constraints with exactly one item whose attribute is ISIN (any case) can add a
            // security. All other constraints are ignored here.
            if (listaItemVincolo.size()==1) {
                ItemVincolo itemVincolo = listaItemVincolo.get(0);
                String attributo = itemVincolo.getAttributo();
                String valore = itemVincolo.getValore();
                if("ISIN".equalsIgnoreCase(attributo)) {
                    String codiceTitolo = valore;
                    // A security already in the request's info map is skipped, so the same ISIN is
                    // never loaded twice.
                    if (richiesta51.getInfoTitoliMap().get(codiceTitolo)!=null) {
                        continue;
                    }
                    String codiceCatalogo = GestoreTitoli.getInstance().getCodiceCatalogo(codiceTitolo);
                    ProdottiKeyType prodottiKeyType = new ProdottiKeyTypeImpl();
                    prodottiKeyType.setCodiceIsin(codiceCatalogo);
                    ParametriProdottoKey ppk = new ParametriProdottoKey(prodottiKeyType);
                    // Securities without product parameters in the catalogue are skipped silently.
                    if(GestoreProdottiPPE.getInstance().getParametriProdotto(ppk)!=null){
                        ParametriProdotto pp = GestoreProdottiPPE.getInstance().getParametriProdotto(ppk);
                        Double vitaIlliquida = null;

                        // The position is built with zero value, zero quantity and no start date,
                        // because it is used only to compute the residual time.
                        SaldoSuitability saldoTMD = creaSaldoSuitabilityPerCalcoloTMDunificato(richiesta51,codiceTitolo,pp,0,0,null,vitaIlliquida);
                        double ctvDelta = GestoreTitoli.getInstance().getCtvInPtfCodiceCatalogoCompleto(richiesta51.getPtfInEssereDelta(),codiceTitolo,codiceTitolo,codiceTitolo);
                        // Cliente0 uses the unified residual-time calculation, which needs the
                        // delta portfolio value for the position date. All other clients use
                        // CalcolatoreTMD6, which ignores ctvDelta.
                        double tempoResiduo = Util.isCliente0() ?
                          new CalcolatoreTMD().calcolaTempoResiduoUnificato(saldoTMD,
                                                                            CalcolatoreTMD.determinaDataPosizioneOld(saldoTMD, ctvDelta),
                                                                            richiesta51.getParametriMifid().getServizio(),
                                                                            1) :
                          new CalcolatoreTMD6().calcolaTMD(saldoTMD, richiesta51.getParametriMifid().getServizio());
                        double[] orizzontiTemporali = settaOrizzontiTemporali(richiesta51);
                        // The residual time is mapped onto the horizon buckets set up for this
                        // request.
                        int indiceOrizzonteTemporale = calcolaIndiceOrizzonteTemporale(tempoResiduo, orizzontiTemporali);
                        double percMinimaAllocazione;
                        double percMinimaAllocazione2 = -1;
                        double percMinimaAllocazione3 = -1;

                        if (!GestoreTitoli.getInstance().isTitoloInPtfMantengo(richiesta51, codiceTitolo, codiceTitolo, codiceTitolo)) {
                            double lm = pp.getLottoMinimoIniziale();
                            double lms = pp.getVersamentiAggiuntivi();
                            // Example: an initial minimum lot of 1000 against an investable amount
                            // of 50000 gives 0.02.
                            percMinimaAllocazione = lm / importoInvestibilePerVerificaSoglie;

                            // Only for Cliente6 with a non-zero lot are the threshold-based
                            // percentages used. A zero lot keeps the plain ratio, and the second
                            // and third percentages stay at -1.
                            if(Util.isCliente6() && lm != 0){
                                percMinimaAllocazione = calcolaPercAllocazioneMinimaConSogliaLM(richiesta51, lm);
                                percMinimaAllocazione2 = calcolaPercAllocazioneMinimaConSogliaLS(richiesta51, lm, lms);
                                percMinimaAllocazione3 = lm / importoInvestibilePerVerificaSoglie;
                            }
                        }
                        else{
                            percMinimaAllocazione =  pp.getVersamentiAggiuntivi() / importoInvestibilePerVerificaSoglie;
                        }
                        TitoloPPE titoloPPE = null;
                        titoloPPE = new TitoloPPE(codiceTitolo, indiceOrizzonteTemporale, percMinimaAllocazione, pp, null);
                        titoloPPE.initTitoloPPE(richiesta51);

                        if(Util.isCliente6()){
                            titoloPPE.setPercMinimaAllocazione2(percMinimaAllocazione2);
                            titoloPPE.setPercMinimaAllocazione3(percMinimaAllocazione3);
                        }

                        InfoTitoloPPE infoTitoloPPE = new InfoTitoloPPE(richiesta51, titoloPPE, tempoResiduo);
                        infoTitoloPPE.initInfoTitoloPPE();
                        InfoCritiche infoCritiche = infoTitoloPPE.getInfoCritiche();
                        // With illiquid proposals off, a security kept for its liquidity class is
                        // dropped here. It is dropped before it reaches the request's info map,
                        // the loaded set or the returned list.
                        if (!(propIlliq) && infoCritiche!=null && infoCritiche.isTitoloInMantieniPerClasseDiLiquidita()) {
                            continue;
                        }


                        // This second pass recomputes the minimum allocation now that the holding
                        // state is known, and it is what line 245 writes. The value given to the
                        // constructor above is only a first estimate. In this branch the second
                        // and third percentages keep whatever the first pass set.
                        if(richiesta51.isMappaInfoTitoloPPEdaAggiornare() && infoTitoloPPE.isTitoloInScadenza() && infoTitoloPPE.isTitoloInMantengo())
                        {
                            percMinimaAllocazione =  pp.getVersamentiAggiuntivi() / importoInvestibilePerVerificaSoglie;
                        }
                        else
                        {
                            double lm = pp.getLottoMinimoIniziale();
                            double lms = pp.getVersamentiAggiuntivi();
                            percMinimaAllocazione = lm / importoInvestibilePerVerificaSoglie;

                            if(Util.isCliente6() && lm != 0){
                                percMinimaAllocazione = calcolaPercAllocazioneMinimaConSogliaLM(richiesta51, lm);
                                percMinimaAllocazione2 = calcolaPercAllocazioneMinimaConSogliaLS(richiesta51, lm, lms);
                                percMinimaAllocazione3 = lm / importoInvestibilePerVerificaSoglie;
                            }
                        }

                        if(Util.isCliente3())
                        {
                            percMinimaAllocazione2 = percMinimaAllocazione;

                            if (infoTitoloPPE.isTitoloInMantengo())
                            {
                                // The result is clamped to [0, 1]. Example: 60000 / 50000 = 1.2
                                // becomes 1.0, and a negative amount becomes 0.0.
                                percMinimaAllocazione3 = Math.min(Math.max( pp.getVersamentiAggiuntiviCommerciali() / importoInvestibilePerVerificaSoglie , 0.0 ), 1.0);
                            }
                            else
                            {
                                percMinimaAllocazione3 = Math.min(Math.max( pp.getLottoMinimoInizialeCommerciale() / importoInvestibilePerVerificaSoglie , 0.0 ), 1.0);
                            }
                        }

                        titoloPPE.setPercMinimaAllocazione(percMinimaAllocazione);

                        // Only Cliente3 and Cliente6 write the second and third percentages. For
                        // other clients they keep what TitoloPPE sets itself.
                        if( ( Util.isCliente3() || Util.isCliente6() ) ){
                            titoloPPE.setPercMinimaAllocazione2(percMinimaAllocazione2);
                            titoloPPE.setPercMinimaAllocazione3(percMinimaAllocazione3);
                        }
                        if (richiesta51.isMigliorativaAderenza()) {
                            titoloPPE.setInCalcoloAderenza(infoTitoloPPE.isTitoloInCalcoloAderenza());
                        }

                        // Securities already in the existing portfolio, or excluded by the
                        // load/no-load criterion, are not added. The set is keyed by catalogue
                        // code, not by the constraint's ISIN.
                        if (!infoTitoloPPE.isTitoloInPtfInEssere() && !infoTitoloPPE.isTitoloDaEscluderePerCriterioLoadNoLoad()) {
                            richiesta51.getTitoliCaricatiDaPtfInEssereSet().add(codiceCatalogo);
                            richiesta51.addInfoTitoloPPE(infoTitoloPPE);
                            listaTitoliPPE.add(titoloPPE);
                        }
                    }
                }
            }
        }

        return listaTitoliPPE;
    }

    /**
     * Builds the position used for residual-time calculation from catalogue parameters. It carries
     * catalogue cost, illiquid flags and vitaIlliquida, and for BPI requests the BPI cost and
     * flag.
     */
    public static SaldoSuitability creaSaldoSuitabilityPerCalcoloTMDunificato(RichiestaSuitability richiesta, String codiceTitolo, ParametriProdotto pp, double ctv, double qta, Integer dataInizio, Double vitaIlliquida) {

        double vr = getValoreRichiesta(pp.getId().getCodiceIsin(), ctv, qta);

        // Cliente0 keys the position by the requested code. Other clients key it by the catalogue
        // ISIN.
        SaldoSuitability saldo = new SaldoSuitability(
                Util.isCliente0() ?
                      codiceTitolo :
                      pp.getId().getCodiceIsin(),
                ctv, qta, Double.valueOf(vr), null, dataInizio);
        saldo.setCostoInCatalogo(pp.getCosto());
        if(pp.isSelectable(PPEVariablesI.HEADER_ISILLIQUIDO.getValue(), PPEVariablesI.VALORE_ISILLIQUIDO.getValue())){
            saldo.setIlliquidoInCatalogo(new Integer(1));
        }
        else{
            saldo.setIlliquidoInCatalogo(new Integer(0));
        }
        if(Util.isCliente4()){
            int illiquido = 2;
            if(pp.getParametriProdottoMap().get(PAAEngineVariablesI.ATTRIBUTO_ILLIQUIDO.getValue()) != null){
                try{
                    // The catalogue illiquidity attribute must parse to 0, 1 or 2. Anything else,
                    // or a non-numeric text, falls back to 2.
                    illiquido = Integer.parseInt(pp.getParametriProdottoMap().get(PAAEngineVariablesI.ATTRIBUTO_ILLIQUIDO.getValue()));
                    if (illiquido < 0 || illiquido > 2) {
                        illiquido = 2;
                    }
                }catch (NumberFormatException nfe){
                    illiquido = 2;
                }
            }
            saldo.setIlliquido(illiquido);
            // For Cliente4 the catalogue entry is expected to be a ParametriCatalogo4. Any other
            // type fails the cast.
            ParametriCatalogo4 pc = (ParametriCatalogo4) GestoreSuitability.getInstance().getParametroCatalogo(pp.getId().getCodiceIsin());
            // The code is built as "<isin>.<isin>.<codice>", for example "A.A.C"; trovaTitolo then
            // runs with it.
            String codice = pc.getCodiceIsin()+"."+pc.getCodiceIsin()+"."+pc.getCodice();
            saldo.setCodice(codice);
            saldo.trovaTitolo();
        }
        // The BPI values must come after the standard ones, since they overwrite both the
        // catalogue cost and the illiquid flag.
        if ( richiesta.isRichiestaBPI() ) {

            saldo.setCostoInCatalogo(pp.getCostoBPI());

            if( pp.isSelectable(PPEVariablesI.HEADER_ISILLIQUIDO_BPI.getValue() , PPEVariablesI.VALORE_ISILLIQUIDO_BPI.getValue())){

                saldo.setIlliquidoInCatalogo(new Integer(1));
            }
            else{
                saldo.setIlliquidoInCatalogo(new Integer(0));
            }
        }


        saldo.setVitaIlliquida(vitaIlliquida);
        return saldo;
    }
    public static SaldoSuitability creaSaldoSuitabilityPerCalcoloTMDunificato12(RichiestaSuitability richiesta, SaldoSuitability saldo, ParametriCatalogo12 pc, double ctv, double qta, Integer dataInizio, Double vitaIlliquida) {

        // works on a copy so the caller's saldo stays unchanged
        SaldoSuitability s = (SaldoSuitability)saldo.clone();
        s.setDataInizio(dataInizio);
        s.setQuantita(qta);
        s.setCtv(ctv);

        s.setVitaIlliquida(vitaIlliquida);
        return s;
    }
    private static SaldoSuitability creaSaldoSuitabilityPerCalcoloTMDunificatoPolizze(Richiesta51 richiesta51, ParametriProdotto ppFondo, ParametriProdotto ppPolizza, double ctv, double qta, Integer dataInizio, Double vitaIlliquida) {

        double vr = getValoreRichiesta(ppPolizza.getId().getCodiceIsin(), ctv, qta);

        // A policy position is keyed as "<fund isin>.<policy isin>" and always has a null start
        // date. Cost and illiquidity come from the policy, not the fund.
        SaldoSuitability saldo = new SaldoSuitability(
                ppFondo.getId().getCodiceIsin()+"."+ppPolizza.getId().getCodiceIsin(),
                ctv, qta, Double.valueOf(vr), null, null);
        saldo.setCostoInCatalogo(ppPolizza.getCosto());
        if(ppPolizza.isSelectable(PPEVariablesI.HEADER_ISILLIQUIDO.getValue(), PPEVariablesI.VALORE_ISILLIQUIDO.getValue())){
            saldo.setIlliquidoInCatalogo(new Integer(1));
        }
        else{
            saldo.setIlliquidoInCatalogo(new Integer(0));
        }
        if(Util.isCliente4()){
            int illiquido = 2;
            if(ppPolizza.getParametriProdottoMap().get(PAAEngineVariablesI.ATTRIBUTO_ILLIQUIDO.getValue()) != null){
                try{
                    illiquido = Integer.parseInt(ppPolizza.getParametriProdottoMap().get(PAAEngineVariablesI.ATTRIBUTO_ILLIQUIDO.getValue()));
                    if (illiquido < 0 || illiquido > 2) {
                        illiquido = 2;
                    }
                }catch (NumberFormatException nfe){
                    illiquido = 2;
                }
            }
            saldo.setIlliquido(illiquido);
        }

        if ( richiesta51.isRichiestaBPI() ) {

            saldo.setCostoInCatalogo(ppPolizza.getCostoBPI());

            if( ppPolizza.isSelectable(PPEVariablesI.HEADER_ISILLIQUIDO_BPI.getValue() , PPEVariablesI.VALORE_ISILLIQUIDO_BPI.getValue())){

                saldo.setIlliquidoInCatalogo(new Integer(1));
            }
            else{
                saldo.setIlliquidoInCatalogo(new Integer(0));
            }
        }


        saldo.setVitaIlliquida(vitaIlliquida);
        return saldo;
    }


	/**
	 * Gestione del procedimento di costruzione del SET dei TITOLI idonei all' allocazione
	 */
/**
 * Adds to listaTitoliPPE the titles from the strategy's preferred domain that pass the eligibility
 * filters, and registers each one's info on the request. It does nothing when the strategy has no
 * preferred domain.
 */
static void caricaListaTitoliDaDominioPreferenziale(Richiesta51 richiesta51, ParametriSessionePicking parametriPPE,
                                                                          List<TitoloPPE> listaTitoliPPE) throws RiskEngineException {

        Strategia strategia = richiesta51.getStrategiaEffettiva();


        ListaTitoli listaTitoliDominioPreferenziale = new ListaTitoli();
        // The original investable amount is the denominator for every minimum-allocation threshold
        // below.
        double importoInvestibilePerVerificaSoglie = richiesta51.getImportoInvestibileOriginale();


        // se presente, prende il DOMINIO PREFERENZIALE dalla strategia
        listaTitoliDominioPreferenziale = strategia.getDominioPreferenziale();

        if (listaTitoliDominioPreferenziale != null)
        {
            List<ListaItem> listaTitoliDominioPreferenzialeItem = listaTitoliDominioPreferenziale.getLista();
            ListIterator<ListaItem> listIteratorlistaTitoliDominioPreferenzialeItem = listaTitoliDominioPreferenzialeItem.listIterator();
            Map<String, InfoTitoloPPE> infoTitoliMap = richiesta51.getInfoTitoliMap();
            Set<String> titoliCaricatiDaPtfInEssereSet = richiesta51.getTitoliCaricatiDaPtfInEssereSet();

            while (listIteratorlistaTitoliDominioPreferenzialeItem.hasNext()) {

                ListaItem listaItem = listIteratorlistaTitoliDominioPreferenzialeItem.next();
                String attributo = listaItem.getAttributo();
                String valore = listaItem.getValore();

                // This branch covers items with a non-empty attribute other than ISIN, plus any
                // item with an empty value; those with an empty value are dropped by the check
                // below. The else branch takes items whose attribute is null, blank or ISIN and
                // whose value is non-empty, and treats the value as an explicit title code.
                if ((attributo != null && !"ISIN".equals(attributo) && attributo.trim().length() != 0)
                        || (valore == null || valore.trim().length() == 0))
                {
                    if (valore != null && valore.trim().length() != 0) {  // solo se il valore non è vuoto

                        Map<ParametriProdottoKey, ParametriProdotto> prodottiMap = new HashMap<>();
                        prodottiMap = GestoreProdotti.getInstance().getProdottiMap();
                        Iterator<ParametriProdottoKey> iter1 = prodottiMap.keySet().iterator();

                        while (iter1.hasNext()) {


                            ParametriProdottoKey ppk = iter1.next();
                            // pp is dereferenced without a null check, so every key of the product
                            // map must resolve in GestoreProdottiPPE.
                            ParametriProdotto pp = GestoreProdottiPPE.getInstance().getParametriProdotto(ppk);

                            String codiceTitolo = pp.getId().getCodiceIsin();

                            // se il codice titolo NON è contenuto nell'insieme dei codici titoli caricati dal portafoglio in essere


                            if (attributo != null && attributo.trim().length() != 0 && valore != null && valore.trim().length() != 0 &&
                                    pp.isSelectable(attributo, valore) && titoliCaricatiDaPtfInEssereSet != null && !titoliCaricatiDaPtfInEssereSet.contains(codiceTitolo)
                                        && infoTitoliMap != null && (!infoTitoliMap.containsKey(codiceTitolo)
                                                // oppure se la mappa infotitoli è da aggiornare
                                        || (infoTitoliMap.containsKey(codiceTitolo) && richiesta51.isMappaInfoTitoloPPEdaAggiornare()
                                        && !infoTitoliMap.get(codiceTitolo).isInfoAggiornatePerRinnovoPO())))
                                {


                                Double vitaIlliquida = null;

                                SaldoSuitability s = new SaldoSuitability();
                                s.setCodice(codiceTitolo);

                                String codiceCompleto = s.getCodiceCompleto();


                                // Only a code and product are known, so the saldo for the TMD is
                                // built with zero amounts and no illiquid life.
                                SaldoSuitability saldoTMD = creaSaldoSuitabilityPerCalcoloTMDunificato(richiesta51, codiceCompleto, pp, 0, 0, null, vitaIlliquida);


                                double tempoResiduo;
                                // Any client other than cliente0 and cliente4 falls through to
                                // CalcolatoreTMD6.
                                if (Util.isCliente0()) {

                                    // Only cliente0 derives the position date from the delta value
                                    // before computing the remaining time.
                                    double ctvDeltaPerDataTMD = determinaCtvDeltaPerCalcoloTMDunificato(richiesta51, saldoTMD);
                                    long dataTMD = CalcolatoreTMD.determinaDataPosizioneOld(saldoTMD, ctvDeltaPerDataTMD);


                                    tempoResiduo = new CalcolatoreTMD().calcolaTempoResiduoUnificato(saldoTMD, dataTMD,
                                            richiesta51.getParametriMifid().getServizio(), 1);
                                } else if (Util.isCliente4()) {
                                    tempoResiduo = new CalcolatoreTMD4().calcolaTMD(saldoTMD, richiesta51.getParametriMifid().getServizio());
                                } else {
                                    tempoResiduo = new CalcolatoreTMD6().calcolaTMD(saldoTMD, richiesta51.getParametriMifid().getServizio());

                                }


                                // The filters below admit a title with a negative index only
                                // through the vincolo or mantengo paths.
                                int indiceOrizzonteTemporale = calcolaIndiceOrizzonteTemporale(tempoResiduo, parametriPPE.getOrizzontiTemporali());


                                double lm = pp.getLottoMinimoIniziale();
                                double lms = pp.getVersamentiAggiuntivi();
                                // E.g. a minimum lot of 5000 on 100000 investable gives 0.05.
                                double percMinimaAllocazione = lm / importoInvestibilePerVerificaSoglie;




                                // A value of -1 means not computed; these are stored on the title
                                // only for cliente6.
                                double percMinimaAllocazione2 = -1;
                                double percMinimaAllocazione3 = -1;
                                if (Util.isCliente4()) {
                                    double d = PAAEngineVariablesI.percInvestimentoMinimo.doubleValue();
                                    // The ratio is raised to the configured minimum, e.g. 0.01
                                    // against a minimum of 0.02 becomes 0.02.
                                    percMinimaAllocazione = Math.max(percMinimaAllocazione, d);
                                }

                                if (Util.isCliente6()) {
                                    // When lm is zero cliente6 keeps the plain ratio, which is 0,
                                    // and the two extra percentages stay at -1.
                                    if (lm != 0) {
                                        percMinimaAllocazione = calcolaPercAllocazioneMinimaConSogliaLM(richiesta51, lm);
                                        percMinimaAllocazione2 = calcolaPercAllocazioneMinimaConSogliaLS(richiesta51, lm, lms);
                                        percMinimaAllocazione3 = (lm) / importoInvestibilePerVerificaSoglie;
                                    }
                                }


                                TitoloPPE titoloPPE = null;




                                SaldoIsr saldoIsr = new  SaldoIsr();
                                saldoIsr.setValoreEsp(1);

                                // The key is the full code for cliente0 and the ISIN for everyone
                                // else.
                                titoloPPE = new TitoloPPE((Util.isCliente0()) ? codiceCompleto : codiceTitolo,
                                        indiceOrizzonteTemporale, percMinimaAllocazione, pp, null);

                                // InfoTitoloPPE is built from the title after initTitoloPPE has
                                // run, so keep this order.
                                titoloPPE.initTitoloPPE(richiesta51);


                                InfoTitoloPPE infoTitoloPPE = new InfoTitoloPPE(richiesta51, titoloPPE, tempoResiduo);

                                    infoTitoloPPE.initInfoTitoloPPE();

                                if (Util.isCliente6()) {
                                    titoloPPE.setPercMinimaAllocazione2(percMinimaAllocazione2);
                                    titoloPPE.setPercMinimaAllocazione3(percMinimaAllocazione3);
                                }


                                // In short, the five grouping attributes admit only titles in
                                // mantengo whose banca rete is compatible. Any other attribute
                                // needs commercial complexity, a horizon index of zero or more, a
                                // compatible banca rete and a compatible minimum lot. A title in
                                // vincolo enters under any attribute unless the client is
                                // cliente1.
                                if (// se il raggruppamento è di TIPO TITOLO lasciamo solo i titoli che sono in mantengo
                                        ((infoTitoloPPE.isTitoloConBancaReteCompatibileConBancaReteInRichiesta() &&
                                                (attributo.equalsIgnoreCase(PPEVariablesI.HEADER_RAGGRUPPAMENTO_TITOLO.getValue())
                                                        || attributo.equalsIgnoreCase(PPEVariablesI.HEADER_RAGGRUPPAMENTO_TITOLO_PER_COMPLESSITA.getValue())
                                                        || attributo.equalsIgnoreCase(PPEVariablesI.HEADER_MACRORAGGRUPPAMENTO.getValue())
                                                        || attributo.equalsIgnoreCase(PPEVariablesI.HEADER_DETTAGLIO_RAGGRUPPAMENTO.getValue())
                                                        || attributo.equalsIgnoreCase(PPEVariablesI.HEADER_RAGGRUPPAMENTO_PEER_GROUP.getValue())
                                                ) && infoTitoloPPE.isTitoloInMantengo())
                                        // altrimenti lasciamo i titoli che soddisfano i requisiti su complessità, orizzonte, banca rete e lotto minimo
                                        // in addizione permetto l'ingresso di un titolo in vincolo in richiesta
                                        || (infoTitoloPPE.isTitoloConComplessitaCommercialeCompatibile() && indiceOrizzonteTemporale >= 0
                                        && infoTitoloPPE.isTitoloConBancaReteCompatibileConBancaReteInRichiesta()
                                        && infoTitoloPPE.isTitoloConLottoMinimoInizialeCompatibileConComponenteLiberaPortafoglio()
                                        && (!(attributo.equalsIgnoreCase(PPEVariablesI.HEADER_RAGGRUPPAMENTO_TITOLO.getValue())
                                        || attributo.equalsIgnoreCase(PPEVariablesI.HEADER_RAGGRUPPAMENTO_TITOLO_PER_COMPLESSITA.getValue())
                                        || attributo.equalsIgnoreCase(PPEVariablesI.HEADER_MACRORAGGRUPPAMENTO.getValue())
                                        || attributo.equalsIgnoreCase(PPEVariablesI.HEADER_DETTAGLIO_RAGGRUPPAMENTO.getValue())
                                        || attributo.equalsIgnoreCase(PPEVariablesI.HEADER_RAGGRUPPAMENTO_PEER_GROUP.getValue())))
                                        // per cliente1 i titoli in vincolo non li faccio entrare mentre per gli altri clienti li tratto al pari con quelli in mantengo
                                        || (infoTitoloPPE.isTitoloInVincoloInRichiesta() && (!Util.isCliente1()))))
                                        // il titolo deve essere allocabile e non da escludersi sulla base del criterio load/noload
                                        && infoTitoloPPE.isAllocabile() && !infoTitoloPPE.isTitoloDaEscluderePerCriterioLoadNoLoad()) {

                                    // The title and its info are added together and only when
                                    // accepted, so the list and the info map stay aligned.
                                    listaTitoliPPE.add(titoloPPE);

                                    richiesta51.addInfoTitoloPPE(infoTitoloPPE);
                                    }
                                }
                        }
                        //  end while generazione titoli da Dominio preferenziale
                    }
                } else // titolo esplicitato
                {
                    SaldoSuitability s = new SaldoSuitability();
                    s.setCodice(valore);

                    String codiceCompleto = s.getCodiceCompleto();

                    ProdottiKeyType prodottiKeyType = new ProdottiKeyTypeImpl();

                    // For cliente6 the code is turned into the catalog code for the product lookup
                    // and the portfolio set check, while infoTitoliMap is still keyed by the raw
                    // value.
                    String codiceCatalogo = Util.isCliente6() ? GestoreTitoli.getInstance().getCodiceCatalogo(valore) : valore;

                    prodottiKeyType.setCodiceIsin(codiceCatalogo);

                    ParametriProdottoKey ppk = new ParametriProdottoKey(prodottiKeyType);


                    // The product lookup is part of the condition, so codes without parameters are
                    // skipped silently.
                    if (titoliCaricatiDaPtfInEssereSet != null && !titoliCaricatiDaPtfInEssereSet.contains(codiceCatalogo)
                            && infoTitoliMap != null && (!infoTitoliMap.containsKey(valore)
                            // oppure se la mappa infotitoli è da aggiornare
                            || (infoTitoliMap.containsKey(valore) && richiesta51.isMappaInfoTitoloPPEdaAggiornare()
                            && !infoTitoliMap.get(valore).isInfoAggiornatePerRinnovoPO())) &&
                            GestoreProdottiPPE.getInstance().getParametriProdotto(ppk) != null) {
                        ParametriProdotto pp = GestoreProdottiPPE.getInstance().getParametriProdotto(ppk);

                        Double vitaIlliquida = null;

                        SaldoSuitability saldoTMD = creaSaldoSuitabilityPerCalcoloTMDunificato(richiesta51, codiceCompleto, pp, 0, 0, null, vitaIlliquida);

                        double tempoResiduo;
                        if (Util.isCliente0()) {

                            double ctvDeltaPerDataTMD = determinaCtvDeltaPerCalcoloTMDunificato(richiesta51, saldoTMD);
                            long dataTMD = CalcolatoreTMD.determinaDataPosizioneOld(saldoTMD, ctvDeltaPerDataTMD);


                            tempoResiduo = new CalcolatoreTMD().calcolaTempoResiduoUnificato(saldoTMD, dataTMD,
                                    richiesta51.getParametriMifid().getServizio(), 1);
                        } else if (Util.isCliente4()) {
                            tempoResiduo = new CalcolatoreTMD4().calcolaTMD(saldoTMD, richiesta51.getParametriMifid().getServizio());
                        } else {
                            tempoResiduo = new CalcolatoreTMD6().calcolaTMD(saldoTMD, richiesta51.getParametriMifid().getServizio());

                        }


                        int indiceOrizzonteTemporale = calcolaIndiceOrizzonteTemporale(tempoResiduo, parametriPPE.getOrizzontiTemporali());

                        double lm = pp.getLottoMinimoIniziale();
                        double lms = pp.getVersamentiAggiuntivi();
                        double percMinimaAllocazione = lm / importoInvestibilePerVerificaSoglie;




                        double percMinimaAllocazione2 = -1;
                        double percMinimaAllocazione3 = -1;
                        if (Util.isCliente4()) {
                            double d = PAAEngineVariablesI.percInvestimentoMinimo.doubleValue();
                            percMinimaAllocazione = Math.max(percMinimaAllocazione, d);
                        }

                        if (Util.isCliente6()) {
                            if (lm != 0) {
                                percMinimaAllocazione = calcolaPercAllocazioneMinimaConSogliaLM(richiesta51, lm);
                                percMinimaAllocazione2 = calcolaPercAllocazioneMinimaConSogliaLS(richiesta51, lm, lms);
                                percMinimaAllocazione3 = (lm) / importoInvestibilePerVerificaSoglie;

                            }
                        }





                        // The key is the raw value for cliente6, the full code for cliente0 and
                        // the product ISIN otherwise.
                        String  codiceTitolo = (Util.isCliente6())? valore : ((Util.isCliente0()) ? codiceCompleto  :  pp.getId().getCodiceIsin());



                        TitoloPPE titoloPPE = null;




                        titoloPPE = new TitoloPPE(codiceTitolo,
                                indiceOrizzonteTemporale, percMinimaAllocazione, pp, null);

                        titoloPPE.initTitoloPPE(richiesta51);


                        InfoTitoloPPE infoTitoloPPE = new InfoTitoloPPE(richiesta51, titoloPPE, tempoResiduo);

                            infoTitoloPPE.initInfoTitoloPPE();


                        if (Util.isCliente6()) {
                            titoloPPE.setPercMinimaAllocazione2(percMinimaAllocazione2);
                            titoloPPE.setPercMinimaAllocazione3(percMinimaAllocazione3);
                        }

                        // The pre-picking renewal flag is carried over from the existing entry for
                        // the same value; infoTitoliMap is non-null here because the outer
                        // condition checked it.
                        if (infoTitoliMap.containsKey(valore)&& richiesta51.isMappaInfoTitoloPPEdaAggiornare() &&
                                            infoTitoliMap.get(valore).isTitoloInVincoloRinnovoPOfasePrePicking())
                        {
                            infoTitoloPPE.setTitoloInVincoloRinnovoPOfasePrePicking(true);
                        }


                        // The explicit path also requires the title to be managed on the risk
                        // side, and it never looks at the grouping attribute, so a title in
                        // mantengo gets no special entry here.
                        if (// il titolo deve essere gestito lato rischio
                                infoTitoloPPE.isTitoloGestitoLatoRischio() &&
                                        // il titolo deve essere allocabile e non da escludersi sulla base del criterio load/noload
                                        (infoTitoloPPE.isAllocabile() && !infoTitoloPPE.isTitoloDaEscluderePerCriterioLoadNoLoad()) &&
                                        ((infoTitoloPPE.isTitoloInVincoloInRichiesta() && (!Util.isCliente1()))
                                                || ((infoTitoloPPE.isTitoloConComplessitaCommercialeCompatibile() && indiceOrizzonteTemporale >= 0)
                                            && (infoTitoloPPE.isTitoloConLottoMinimoInizialeCompatibileConComponenteLiberaPortafoglio())
                                                && infoTitoloPPE.isTitoloConBancaReteCompatibileConBancaReteInRichiesta()))

                                    ) {

                            listaTitoliPPE.add(titoloPPE);

                            richiesta51.addInfoTitoloPPE(infoTitoloPPE);
                            }
                        }
                }

            } // end while

        }

    }


    /**
     * Returns 0 when the saldo is null or composite, when the title is booked for renewal or
     * maturing, or when the delta portfolio date is not after the old one.
     */
    public static double determinaCtvDeltaPerCalcoloTMDunificato( Richiesta51 richiesta51, SaldoSuitability saldoTMD)
    {

        double ctvDeltaPerCalcoloTMD = 0;


        if (saldoTMD  !=  null) {


            // prendo tutte e 4 le chiavi del saldo
            String primoCodice = saldoTMD.getCodice();
            String secondoCodice = saldoTMD.getSecondoCodice();
            String codiceCatalogo = saldoTMD.getCodiceCatalogo();
            String codiceCompleto = saldoTMD.getCodiceCompleto();

            // per cliente0 e cliente6 si usa il codice completo, altrimenti il codice catalogo
            String codiceTitolo = (Util.isCliente0() || Util.isCliente6()) ? codiceCompleto : codiceCatalogo;


            // The old and delta portfolio dates are compared below; the delta only counts when its
            // date is strictly later.
            double dataPtfOld = CalcolatoreTMD.determinaDataPtfControlloUnificatoCostiLiquidabilita(saldoTMD, true/*isPtfOld*/);

            double dataPtfDelta = CalcolatoreTMD.determinaDataPtfControlloUnificatoCostiLiquidabilita(saldoTMD, false/*isPtfOld*/);


            // 1 - controllo se è un titolo PRENOTATO PER RINNOVO
            // 2 - controllo se è un titolo in scadenza
            // 3 - se la data del ptf delta non è successiva a quella del ptf old, ctvDeltaPerCalcoloTMD resta a zero
            // 4 - ctvDeltaPerCalcoloTMD pari argomento maggiore

            if (!(saldoTMD.isSaldoCodiceComposto()) &&
                    !GestoreTitoli.getInstance().isTitoloPrenotatoRinnovoPO(richiesta51,primoCodice,secondoCodice,codiceTitolo) &&
                    !GestoreTitoli.getInstance().isTitoloInScadenza(richiesta51,primoCodice,secondoCodice,codiceTitolo) && !(dataPtfDelta - dataPtfOld <= 0)) {

                // CTV VINCOLO -----------------------------------------------------------------------------------

                double ctvDeltaDaVincoloMantengoFaseTre = calcolaCtvDeltaDaVincoloMantengoInRichiesta(richiesta51, codiceTitolo);


                // CTV PTFINESSERE ----------------------------------------------------------------------------------
                double ctvDeltaDaPtfInEssere = GestoreTitoli.getInstance().getCtvInPtfCodiceCatalogoCompleto(richiesta51.getPtfInEssereDelta(), primoCodice, secondoCodice, codiceTitolo);



                // CTV delta come il max tra l'ammontare del vincolo mantengo e l'ammontare da ptf in essere
                if  (ctvDeltaDaPtfInEssere >= 0D) {

                   // E.g. vincolo 3000 and portfolio 5000 give 5000.
                   ctvDeltaPerCalcoloTMD = Math.max (ctvDeltaDaVincoloMantengoFaseTre, ctvDeltaDaPtfInEssere);


                }


            }


        }



        return ctvDeltaPerCalcoloTMD;

    }


    /**
     * Returns the delta value required by a mantengo vincolo on a single code matching
     * codiceTitolo, case-insensitively on the full code; returns 0 when there is no such vincolo.
     */
    public static double calcolaCtvDeltaDaVincoloMantengoInRichiesta(Richiesta51 richiesta51, String codiceTitolo)
    {
        List   <Vincolo>   listaVincoliInRichiesta = richiesta51.getVincoli();

        double ctvDeltaVincolo = 0D;

        if  (listaVincoliInRichiesta != null && !listaVincoliInRichiesta.isEmpty()) {

            ListIterator<Vincolo> listaVincoliInRichiestaIterator = listaVincoliInRichiesta.listIterator();

            while (listaVincoliInRichiestaIterator.hasNext()) {
                Vincolo vincolo = listaVincoliInRichiestaIterator.next();
                if (GestoreVincoli.getInstance().isVincoloMantengoPerSingoloIsinInRichiesta(richiesta51, vincolo)) {
                    // The first item holds the code in vincolo, so a mantengo vincolo must have at
                    // least one item.
                    ItemVincolo itemVincolo = vincolo.getItems().get(0);  // 1° item contiene il codice in vincolo
                    String codiceInVincolo = itemVincolo.getValore();

                    SaldoSuitability s = new SaldoSuitability();
                    s.setCodice(codiceInVincolo);
                    if (codiceTitolo.equalsIgnoreCase(s.getCodiceCompleto()))
                    {
                        double importoInvestibile = richiesta51.getImportoInvestibileOriginale();

                        // With unit EURO the minimum is already an amount; otherwise it is a
                        // fraction of the original investable amount, e.g. 0.1 × 200000 = 20000.
                        if (vincolo.getUnita().equalsIgnoreCase("EURO")) {
                            ctvDeltaVincolo = vincolo.getMin();
                        } else {
                            ctvDeltaVincolo = (vincolo.getMin()) * importoInvestibile;
                        }

                        // The cast requires every mantengo vincolo to be a VincoloEsteso,
                        // otherwise a ClassCastException is thrown.
                        if (!(((VincoloEsteso)vincolo).getTipo().equalsIgnoreCase("DELTA"))) {
                            // vincolo in valore assoluto: si sottrae quanto già presente nel ptf in essere

                            double ctvTitoloInPtfInEssere = GestoreTitoli.getInstance().getCtvInPtfInEssere(richiesta51,codiceInVincolo,codiceInVincolo, codiceTitolo);
                            // For an absolute vincolo only the part not yet held counts: 20000
                            // required with 15000 held gives 5000, and with 25000 held it gives 0.
                            ctvDeltaVincolo = Math.max(0.0, ctvDeltaVincolo -ctvTitoloInPtfInEssere);


                        }

                        // The first matching mantengo vincolo decides the result; later ones for
                        // the same code are ignored.
                        return ctvDeltaVincolo;
                    }

                }
            }

        }
        return ctvDeltaVincolo;


    }

	/*
	 * Versione utilizzata per la chiamata del modulo di load/noload: i titoli scartati non compaiono nella lista.
	 */
	@SuppressWarnings("rawtypes")
	public static List<TitoloPPE> caricaListaTitoliPerOpzioneLoadNoLoad(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) throws RiskEngineException
	{

		// The converted input titles come first; titles that pass admission are appended after
		// them.
		List<TitoloPPE> listaTitoliPPE = convertiListaTitoli(listaTitoli);

		// Divisor of every minimum-allocation percentage below. Being a double, a zero amount
		// yields Infinity or NaN instead of an exception. Example: lot 5000 over 100000 gives
		// 0.05.
		double importoInvestibilePerVerificaSoglie = richiesta51.getImportoInvestibileOriginale();
		boolean propIlliq = richiesta51.getParametriPicking().getProponiIlliquidi() == 1;
		double lottoMinimoIniziale = 0.0;

		for (Iterator iterator = richiesta51.getTitoliDaAggiungerePerCriterioLoadNoLoad().iterator(); iterator.hasNext();)
		{
			String codiceTitolo = (String) iterator.next();
			// Titles already in the info map are not loaded again, so no title gets a second
			// entry.
			if (richiesta51.getInfoTitoliMap().get(codiceTitolo) != null)
				continue;

			String codiceCatalogo = GestoreTitoli.getInstance().getCodiceCatalogo(codiceTitolo);

			ProdottiKeyType prodottiKeyType = new ProdottiKeyTypeImpl();
			prodottiKeyType.setCodiceIsin(codiceCatalogo);

			ParametriProdottoKey ppk = new ParametriProdottoKey(prodottiKeyType);

			//questo controllo mi garantisce di considerare solamente i titoli PPE
			if (GestoreProdottiPPE.getInstance().getParametriProdotto(ppk) == null)
				continue;

			ParametriProdotto pp = GestoreProdottiPPE.getInstance().getParametriProdotto(ppk);

			//Calcolo del tempo residuo del titolo
			Double vitaIlliquida = null;
			// vitaIlliquida is always null here, as are both amounts passed as zero.
			SaldoSuitability saldoTMD = creaSaldoSuitabilityPerCalcoloTMDunificato(richiesta51, codiceTitolo, pp, 0.0, 0.0, null, vitaIlliquida);
			CalcolatoreTMD6 calcolatoreTMD = new CalcolatoreTMD6();
			double tempoResiduo = calcolatoreTMD.calcolaTMD(saldoTMD, richiesta51.getParametriMifid().getServizio());

			// Calcolo dell'orizzonte temporale della linea portafoglio
			double[] orizzontiTemporali = settaOrizzontiTemporali(richiesta51);

			// Calcolo dell'indice di orizzonte temporale.
			int indiceOrizzonteTemporale = calcolaIndiceOrizzonteTemporale(tempoResiduo, orizzontiTemporali);

			double percMinimaAllocazione;
			if (GestoreTitoli.getInstance().isTitoloInPtfMantengo(richiesta51, codiceTitolo, codiceTitolo, codiceTitolo))
			{
				/*
				 * Il titolo è già in portafoglio in Mantengo:
				 * il lotto minimo viene impostato ai versamenti aggiuntivi del prodotto.
				 */
				percMinimaAllocazione = pp.getVersamentiAggiuntivi() / importoInvestibilePerVerificaSoglie;
			}
			else
			{
				/*
				 * Il titolo non è in portafoglio in Mantengo:
				 * il lotto minimo corrisponde al lotto minimo iniziale previsto dal parametro del prodotto,
				 * eventualmente corretto dalla soglia sul lotto minimo.
				 */
				lottoMinimoIniziale = pp.getLottoMinimoIniziale();
				/*
				 * Calcolo %lottoMinimoIniziale.
				 */
				percMinimaAllocazione = lottoMinimoIniziale / importoInvestibilePerVerificaSoglie;
				// A zero initial lot keeps a zero percentage; the threshold correction applies
				// only to a nonzero lot.
				if (lottoMinimoIniziale != 0.0)
					percMinimaAllocazione = calcolaPercAllocazioneMinimaConSogliaLM(richiesta51, lottoMinimoIniziale);
			}
			TitoloPPE titoloPPE = null;

			titoloPPE = new TitoloPPE(codiceTitolo, indiceOrizzonteTemporale, percMinimaAllocazione, pp, null);
			titoloPPE.initTitoloPPE(richiesta51);

			InfoTitoloPPE infoTitoloPPE = new InfoTitoloPPE(richiesta51, titoloPPE, tempoResiduo);

			infoTitoloPPE.initInfoTitoloPPE();

			InfoCritiche infoCritiche = infoTitoloPPE.getInfoCritiche();
			// When illiquid titles are not proposed, titles kept for liquidity class are dropped
			// before being added to either the list or the info map.
			if (!propIlliq && infoCritiche != null && infoCritiche.isTitoloInMantieniPerClasseDiLiquidita())
				continue;

			/*
			 *  Ricalcolo del lottoMinimoIniziale per i titoli in scadenza in Mantengo.
			 *  Il lotto minimo corrisponde ai versamenti aggiuntivi del prodotto.
			 */
			if (richiesta51.isMappaInfoTitoloPPEdaAggiornare() && (infoTitoloPPE.isTitoloInScadenza() && infoTitoloPPE.isTitoloInMantengo()))
			{
				percMinimaAllocazione = pp.getVersamentiAggiuntivi() / importoInvestibilePerVerificaSoglie;
			}
			//Altrimenti si usa la %lottoMinimoIniziale.
			else
			{
				// This overwrites the percentage computed before construction. The earlier value
				// only feeds the TitoloPPE constructor and init. The value set just below is the
				// one kept once maturity and Mantengo status are known.
				lottoMinimoIniziale = pp.getLottoMinimoIniziale();

				/*
				 * Calcolo %lottoMinimoIniziale.
				 */
				percMinimaAllocazione = lottoMinimoIniziale / importoInvestibilePerVerificaSoglie;

				if (lottoMinimoIniziale != 0.0)
					percMinimaAllocazione = calcolaPercAllocazioneMinimaConSogliaLM(richiesta51, lottoMinimoIniziale);
			}

			titoloPPE.setPercMinimaAllocazione(percMinimaAllocazione);
			/*
			 * CRITERI DI AMMISSIONE A LISTA_LONG/LISTA_SHORT.
			 * 1) E' gestito latoRischio.
			 * 2) E' allocabile.
			 * 3) Ha una complessita commerciale compatibile (in alternativa se è presente in richiesta in vincolo allora ha priorità).
			 * 4) Ha un orizzonte temporale valido (in alternativa se è presente in richiesta in vincolo allora ha priorità).
			 * 5) E' compatibile col lottoMinimoIniziale.
			 * 6) E' compatibile con la BancaRete.
			 */
			if (infoTitoloPPE.isTitoloGestitoLatoRischio() && infoTitoloPPE.isAllocabile() && (infoTitoloPPE.isTitoloInVincoloInRichiesta() || (infoTitoloPPE.isTitoloConComplessitaCommercialeCompatibile() && (indiceOrizzonteTemporale >= 0) && infoTitoloPPE.isTitoloConLottoMinimoInizialeCompatibileConComponenteLiberaPortafoglio() && infoTitoloPPE.isTitoloConBancaReteCompatibileConBancaReteInRichiesta())))
			{
				// Only managed, allocable titles are added. A title in constraint in the request
				// skips the complexity, horizon, lot and BancaRete checks. A negative horizon
				// index counts as an invalid horizon.
				listaTitoliPPE.add(titoloPPE);
				richiesta51.addInfoTitoloPPE(infoTitoloPPE);
			}
		}
		return listaTitoliPPE;
	}

	/**
	 * Builds one TitoloPPE per existing-portfolio saldo that has product parameters and registers
	 * its InfoTitoloPPE. Saldi whose codes have no parameters are skipped silently. Composite
	 * (policy) codes need parameters for both codes.
	 */
	public static void caricaListaTitoliDaPtfInEssere(Richiesta51 richiesta51, List<TitoloPPE> listaTitoliPPE) throws RiskEngineException{

		// Every percentage threshold below divides by the original investable amount, not the
		// current one. With a zero amount the double divisions give Infinity or NaN instead of
		// throwing.
		double importoInvestibilePerVerificaSoglie = richiesta51.getImportoInvestibileOriginale();

		//MIS ORIZZONTE TEMPORALE ATTUALE      
		for (Object saldoObject : richiesta51.getPtfInEssere().getSaldi()) {
			SaldoSuitability saldo = (SaldoSuitability)saldoObject;

			if(saldo.isSaldoPresenteDoppioCodice() && !saldo.isSaldoCodiceComposto()){
				ProdottiKeyType prodottiKeyType = new ProdottiKeyTypeImpl();
				prodottiKeyType.setCodiceIsin(saldo.getCodiceCatalogo());
				ParametriProdottoKey ppk = new ParametriProdottoKey(prodottiKeyType);				

				if(GestoreProdottiPPE.getInstance().getParametriProdotto(ppk) != null ) {					

					ParametriProdotto pp = GestoreProdottiPPE.getInstance().getParametriProdotto(ppk);

					// Clients 0 and 6 key titles by the full code, the others by the catalogue
					// code. Line 118 uses a different rule, so for cliente3 the TitoloPPE code and
					// this lookup code differ.
					String codiceTitolo = (Util.isCliente0() || Util.isCliente6()) ? saldo.getCodiceCompleto() : saldo.getCodiceCatalogo();

					Double vitaIlliquida = GestoreTitoli.getInstance().getSaldoInPtf(richiesta51.getPtfInEssere(), saldo.getCodice(), saldo.getSecondoCodice(), codiceTitolo ).getVitaIlliquida();

					SaldoSuitability saldoTMD = creaSaldoSuitabilityPerCalcoloTMDunificato(richiesta51, codiceTitolo, pp, saldo.getCtv(), saldo.getQuantita(), 
							saldo.getDataInizio(), vitaIlliquida);

					saldoTMD.setIlliquido(saldo.getIlliquido());

					// Residual time picks the calculator by client: cliente0 uses the unified
					// date-based TMD, cliente4 uses TMD4, and every other client uses TMD6.
					double tempoResiduo = 0;		

					if(Util.isCliente0()){

						double ctvDeltaPerDataTMD = determinaCtvDeltaPerCalcoloTMDunificato(richiesta51, saldoTMD);				

						long dataTMD = CalcolatoreTMD.determinaDataPosizioneOld(saldoTMD, ctvDeltaPerDataTMD);				

						tempoResiduo = new CalcolatoreTMD().calcolaTempoResiduoUnificato(saldoTMD, dataTMD, richiesta51.getParametriMifid().getServizio(), 1d);

					} else if(Util.isCliente4()) {				

						CalcolatoreTMD4 calcolatore4 = new CalcolatoreTMD4();					
						tempoResiduo = calcolatore4.calcolaTMD(saldoTMD, richiesta51.getParametriMifid().getServizio());	

					} else {

						CalcolatoreTMD6 calcolatore6 = new CalcolatoreTMD6();
						tempoResiduo = calcolatore6.calcolaTMD(saldoTMD, richiesta51.getParametriMifid().getServizio());

					}

					double[] orizzontiTemporali = settaOrizzontiTemporali(richiesta51);
					// The index of the time-horizon bucket that contains the residual time decides
					// which horizon the title is assigned to.
					int indiceOrizzonteTemporale = calcolaIndiceOrizzonteTemporale(tempoResiduo, orizzontiTemporali);

					// -1 means not set. Only clients 3 and 6 assign and store these two values.
					double percMinimaAllocazione2 = -1; //cliente3 commerciale
					double percMinimaAllocazione3 = -1;
					double percMinimaAllocazione;

					double lm =  pp.getLottoMinimoIniziale();
					double lms = pp.getVersamentiAggiuntivi();

					if(!GestoreTitoli.getInstance().isTitoloInPtfMantengo(richiesta51, saldo.getCodice(), saldo.getSecondoCodice(), codiceTitolo)){

						// Example: initial minimum lot 1000 against 50000 investable gives 0.02.
						// For cliente4 a configured minimum of 0.05 would raise it to 0.05.
						percMinimaAllocazione = lm / importoInvestibilePerVerificaSoglie;

						if (Util.isCliente4()){

							double d = PAAEngineVariablesI.percInvestimentoMinimo.doubleValue();
							percMinimaAllocazione = Math.max(percMinimaAllocazione, d);

						}

						//cliente 6
						if (Util.isCliente6() && 	lm != 0 ){
							percMinimaAllocazione = calcolaPercAllocazioneMinimaConSogliaLM(richiesta51, lm);			
							percMinimaAllocazione2 = calcolaPercAllocazioneMinimaConSogliaLS(richiesta51, lm, lms);	
							percMinimaAllocazione3 = lm / importoInvestibilePerVerificaSoglie; //COMMERCIAL						
						}

					}  else {  //MANTENGO

						percMinimaAllocazione = pp.getVersamentiAggiuntivi() / importoInvestibilePerVerificaSoglie;

						//cliente 6
						if(Util.isCliente6()){							

							percMinimaAllocazione2 = calcolaPercAllocazioneMinimaConSogliaLS(richiesta51, lm, lms);												
							percMinimaAllocazione3 = lm / importoInvestibilePerVerificaSoglie;

						}											

					}			
					
					String codiceCatalogo = pp.getId().getCodiceIsin();					
					String codice = !Util.isCliente4() ? saldo.getCodiceCompleto() : saldo.getCodiceCatalogo();

					TitoloPPE titoloPPE = null;
					
					// The last argument is the same parameters only for cliente0, and null for
					// every other client.
					titoloPPE = new TitoloPPE(codice, indiceOrizzonteTemporale, percMinimaAllocazione, pp, Util.isCliente0() ? pp : null);	

					titoloPPE.initTitoloPPE(richiesta51, saldo);

					if(Util.isCliente6()){
										
							titoloPPE.setPercMinimaAllocazione2(percMinimaAllocazione2);
							titoloPPE.setPercMinimaAllocazione3(percMinimaAllocazione3);
						
					}

					InfoTitoloPPE infoTitoloPPE = new InfoTitoloPPE(richiesta51, saldo, titoloPPE, tempoResiduo);
					infoTitoloPPE.initInfoTitoloPPE();  			

					if(Util.isCliente6()){
						titoloPPE.setPercMinimaAllocazione2(percMinimaAllocazione2);
					    titoloPPE.setPercMinimaAllocazione3(percMinimaAllocazione3);
					}						
					
					// titolo in scadenza e in mantengo: la soglia minima usa i versamenti aggiuntivi
					if(richiesta51.isMappaInfoTitoloPPEdaAggiornare() && infoTitoloPPE.isTitoloInScadenza() && infoTitoloPPE.isTitoloInMantengo()){
						percMinimaAllocazione = pp.getVersamentiAggiuntivi() / importoInvestibilePerVerificaSoglie; 
					}else{
						percMinimaAllocazione = lm / importoInvestibilePerVerificaSoglie;

						if (Util.isCliente4()){

							double d = PAAEngineVariablesI.percInvestimentoMinimo.doubleValue();
							percMinimaAllocazione = Math.max(percMinimaAllocazione, d);

						}

						if (Util.isCliente6() && 	lm != 0 ){							

							if(infoTitoloPPE.isTitoloInMantengo()){

								double importoTotaleInvMin = pp.getVersamentiAggiuntivi();
								percMinimaAllocazione = importoTotaleInvMin / importoInvestibilePerVerificaSoglie;
								// Clamped to [0, 1]. For example, additional payments of 5000
								// against 2000 investable give 2.5, which becomes 1.0.
								percMinimaAllocazione = Math.min(Math.max(percMinimaAllocazione, 0.0d), 1.0d);

							}else{

								percMinimaAllocazione = calcolaPercAllocazioneMinimaConSogliaLM(richiesta51, lm);							

								percMinimaAllocazione2 = calcolaPercAllocazioneMinimaConSogliaLS(richiesta51, lm, lms);												
								percMinimaAllocazione3 = lm / importoInvestibilePerVerificaSoglie;

							}
						} 												
					}
					
					titoloPPE.setPercMinimaAllocazione(percMinimaAllocazione);
					
					// For cliente3, the second threshold mirrors the main one. The third uses the
					// commercial amounts, additional payments when in mantengo and the initial lot
					// otherwise, clamped to [0, 1].
					if(Util.isCliente3() ){
						//Aggiunto commerciali x cliente3
						percMinimaAllocazione2 = percMinimaAllocazione;

						if(infoTitoloPPE.isTitoloInMantengo()){
							double importoTotaleInvMin = pp.getVersamentiAggiuntiviCommerciali();
							percMinimaAllocazione3 = importoTotaleInvMin / importoInvestibilePerVerificaSoglie;
							percMinimaAllocazione3 = Math.min(Math.max(percMinimaAllocazione3, 0.0d), 1.0d);

						}else{
							double importoTotaleInvMin = pp.getLottoMinimoInizialeCommerciale();
							percMinimaAllocazione3 = importoTotaleInvMin / importoInvestibilePerVerificaSoglie;
							percMinimaAllocazione3 = Math.min(Math.max(percMinimaAllocazione3, 0.0d), 1.0d);

						}

					}
					
					if(Util.isCliente3() || Util.isCliente6()) {

						titoloPPE.setPercMinimaAllocazione2(percMinimaAllocazione2);
						titoloPPE.setPercMinimaAllocazione3(percMinimaAllocazione3);

					}		
					
					if(richiesta51.isMigliorativaAderenza()){
						titoloPPE.setInCalcoloAderenza(infoTitoloPPE.isTitoloInCalcoloAderenza());							
					}

					// Expiring titles in a renewal request enter the info map even when they are
					// not proposed as order titles below.
					if(richiesta51.isRichiestaRinnovoPO() && infoTitoloPPE.isTitoloInScadenza()){	
						//aggiunto alle info titolo senza metterlo fra i titoli per proporre un ordine
						richiesta51.addInfoTitoloPPE(infoTitoloPPE);
					} 

					//NB qui scarto i titoli con scadenza in passato
					if(titoloPPE.getStato0(infoTitoloPPE) == 0){
						
						// Records the catalogue code so that later steps can tell which titles
						// came from the existing portfolio.
						if(Util.isCliente0() || Util.isCliente6()) {
							//aggiungo il codice alla lista dei titoli caricati da Ptf in essere
							richiesta51.getTitoliCaricatiDaPtfInEssereSet().add(codiceCatalogo);
						}						

						richiesta51.addInfoTitoloPPE(infoTitoloPPE);
						listaTitoliPPE.add(titoloPPE);						

					}		
					
				}
				
			}
			
			else if (saldo.isSaldoCodiceComposto()) {		
				// gestione codice composto
				String codiceSemplice = saldo.getCodice();
				String codicePolizza = saldo.getSecondoCodice();

				ProdottiKeyType prodottiKeyTypeCodiceSemplice = new ProdottiKeyTypeImpl();
				prodottiKeyTypeCodiceSemplice.setCodiceIsin(codiceSemplice);
				ParametriProdottoKey ppkCodiceSemplice = new ParametriProdottoKey(prodottiKeyTypeCodiceSemplice);

				ProdottiKeyType prodottiKeyTypeCodicePolizza = new ProdottiKeyTypeImpl();
				prodottiKeyTypeCodicePolizza.setCodiceIsin(codicePolizza);
				ParametriProdottoKey ppkCodicePolizza = new ParametriProdottoKey(prodottiKeyTypeCodicePolizza);

				// Both the single code and the policy code must have product parameters. Otherwise
				// the position is ignored.
				if(	GestoreProdottiPPE.getInstance().getParametriProdotto( ppkCodiceSemplice ) != null && 
						GestoreProdottiPPE.getInstance().getParametriProdotto( ppkCodicePolizza ) != null ){

					ParametriProdotto ppCodicePolizza = GestoreProdottiPPE.getInstance().getParametriProdotto( ppkCodicePolizza );
					ParametriProdotto ppCodiceSemplice = GestoreProdottiPPE.getInstance().getParametriProdotto( ppkCodiceSemplice );

					// A NaN weight drops the policy position entirely. For cliente0 the weight
					// scales the residual time, where simple titles use 1.
					double peso = calcolaPesoPercentualeMedioTitoloInPolizzaRispettoTotalePolizzeConVincoloMantengo(richiesta51, codiceSemplice, codicePolizza);

					if(!Double.isNaN(peso)){ 

						Double vitaIlliquida = GestoreTitoli.getInstance().getSaldoInPtf(richiesta51.getPtfInEssere(), codiceSemplice, codicePolizza,
								saldo.getCodiceCompleto()).getVitaIlliquida();

						SaldoSuitability saldoTMD = creaSaldoSuitabilityPerCalcoloTMDunificatoPolizze(richiesta51, ppCodiceSemplice, ppCodicePolizza, saldo.getCtv(), 
								saldo.getQuantita(), saldo.getDataInizio(), vitaIlliquida);

						double tempoResiduo = 0;				

						if(Util.isCliente0()){

							double ctvDeltaPerDataTMD = determinaCtvDeltaPerCalcoloTMDunificato(richiesta51, saldoTMD);				

							long dataTMD = CalcolatoreTMD.determinaDataPosizioneOld(saldoTMD, ctvDeltaPerDataTMD);				

							tempoResiduo = new CalcolatoreTMD().calcolaTempoResiduoUnificato(saldoTMD, dataTMD, richiesta51.getParametriMifid().getServizio(), peso);

						} else if(Util.isCliente4()){				

							CalcolatoreTMD4 calcolatore4 = new CalcolatoreTMD4();					
							tempoResiduo = calcolatore4.calcolaTMD(saldoTMD, richiesta51.getParametriMifid().getServizio());	

						} else {											

							CalcolatoreTMD6 calcolatore6 = new CalcolatoreTMD6();
							tempoResiduo = calcolatore6.calcolaTMD(saldoTMD, richiesta51.getParametriMifid().getServizio());	

						}				

						double[] orizzontiTemporali = settaOrizzontiTemporali(richiesta51);
						int indiceOrizzonteTemporale = calcolaIndiceOrizzonteTemporale(tempoResiduo, orizzontiTemporali);											

						double percMinimaAllocazione2 = -1; //cliente3 commerciale
						double percMinimaAllocazione3 = -1; //cliente3 commerciale
						double percMinimaAllocazione;
						// Lot and additional payments come from the policy parameters, not from
						// the single title inside it.
						double lm =  ppCodicePolizza.getLottoMinimoIniziale();
						double lms = ppCodicePolizza.getVersamentiAggiuntivi();

						if(!GestoreTitoli.getInstance().isTitoloInPtfMantengo(richiesta51, codiceSemplice, codicePolizza, saldo.getCodiceCompleto() )){

							percMinimaAllocazione = lm / importoInvestibilePerVerificaSoglie;

							if (Util.isCliente4()){
								double d = PAAEngineVariablesI.percInvestimentoMinimo.doubleValue();
								percMinimaAllocazione = Math.max(percMinimaAllocazione, d);
							}

							//cliente 6
							if (Util.isCliente6() && 	lm != 0 ){
								percMinimaAllocazione = calcolaPercAllocazioneMinimaConSogliaLM(richiesta51, lm);

								percMinimaAllocazione2 = calcolaPercAllocazioneMinimaConSogliaLS(richiesta51, lm, lms);

								percMinimaAllocazione3 = lm / importoInvestibilePerVerificaSoglie;

							}

						} else {

							percMinimaAllocazione = ppCodicePolizza.getVersamentiAggiuntivi() / importoInvestibilePerVerificaSoglie;

							//cliente 6
							if(Util.isCliente6()){

								percMinimaAllocazione2 = calcolaPercAllocazioneMinimaConSogliaLS(richiesta51, lm, lms);

								percMinimaAllocazione3 = lm / importoInvestibilePerVerificaSoglie;
							}
						}

						String codiceTitolo = codiceSemplice;
						TitoloPPE titoloPPE = null;						
												
						//MARCATURA COMPLETA SU OGNI SINGOLO TITOLO IN POLIZZA DI CODICE SEMPLICE MARCATO					
						String codiceTitoloMarcato = GestoreTitoli.getInstance().aggiungiMarcaturaCodiceSempliceInPolizza(codiceTitolo, PPEVariablesI.VALORE_MARCATURA.getValue());							
						
						titoloPPE = new TitoloPPE(codiceTitoloMarcato, indiceOrizzonteTemporale, percMinimaAllocazione, 
								ppCodiceSemplice, ppCodicePolizza);
						titoloPPE.initTitoloPPE(richiesta51, saldo);	

						// copia della lista prima dell'inserimento, usata per il controllo dei duplicati
						List<TitoloPPE> duplicatoListaTitoliCorrente = new ArrayList<TitoloPPE>(listaTitoliPPE);

						InfoTitoloPPE infoTitoloPPE = new InfoTitoloPPE(richiesta51, saldo, titoloPPE, tempoResiduo);  										
						infoTitoloPPE.initInfoTitoloPPE();

						//Aggiunto commerciali x cliente3
						if(Util.isCliente3() ){

							percMinimaAllocazione2 = percMinimaAllocazione;

							if(infoTitoloPPE.isTitoloInMantengo()){

								double importoTotaleInvMin = ppCodicePolizza.getVersamentiAggiuntiviCommerciali();						

								percMinimaAllocazione3 = importoTotaleInvMin / importoInvestibilePerVerificaSoglie;
								percMinimaAllocazione3 = Math.min(Math.max(percMinimaAllocazione3, 0.0d), 1.0d);

							} else{

								double importoTotaleInvMin = ppCodicePolizza.getLottoMinimoInizialeCommerciale();						

								percMinimaAllocazione3 = importoTotaleInvMin / importoInvestibilePerVerificaSoglie;
								percMinimaAllocazione3 = Math.min(Math.max(percMinimaAllocazione3, 0.0d), 1.0d);
							}															

						}

						if(Util.isCliente3() || Util.isCliente6()) {

							titoloPPE.setPercMinimaAllocazione2(percMinimaAllocazione2);
							titoloPPE.setPercMinimaAllocazione3(percMinimaAllocazione3);

						} 

						if(richiesta51.isMigliorativaAderenza()){
							titoloPPE.setInCalcoloAderenza(infoTitoloPPE.isTitoloInCalcoloAderenza());					
						}

						//NB qui scarto i titoli con scadenza in passato
						if(titoloPPE.getStato(infoTitoloPPE) == 0){

							// For cliente0 this block always runs, even when the title is a
							// duplicate, so the info map is still merged. For other clients a
							// duplicate skips both the list and the map.
							if(Util.isCliente0() || !contieneTitoloDuplicatoPz(titoloPPE, duplicatoListaTitoliCorrente))
							{

								// il titolo viene aggiunto alla lista solo se non e' gia' presente
								if((Util.isCliente0() && !contieneTitoloDuplicatoPz(titoloPPE, duplicatoListaTitoliCorrente)) ||
										!Util.isCliente0()){

									//titolo e infoTItoloMap hanno lo stesso codice
									listaTitoliPPE.add(titoloPPE);
								}

								// The policy update and the info-map merge happen only when the
								// map is not flagged for update. Otherwise the title is only
								// listed.
								if(!richiesta51.isMappaInfoTitoloPPEdaAggiornare()){

									richiesta51.addUpdatePolizzaPPE(saldo, titoloPPE);

									Map<String, InfoTitoloPPE> infoTitoliMap = richiesta51.getInfoTitoliMap();
									InfoTitoloPPE infoTitoloPPEpresente = infoTitoliMap.get(titoloPPE.getCodice());


									// A second position with the same marked code merges into one
									// entry. For example, ctv 1000 plus an existing ctv 2500 gives
									// a single info with ctv 3500, built from a clone of the
									// current saldo.
									if(infoTitoloPPEpresente != null){	
										//NB non aggiorno saldoTitoloInPtfInEssere etc..								

										double ctv1 = saldo.getCtv();
										double ctv2 = infoTitoloPPEpresente.getSaldoTitoloInPtfInEssere().getCtv();

										// somma dei ctv delle due posizioni
										double newCtv = ctv1 + ctv2;											
										
										SaldoSuitability newSaldo = (SaldoSuitability)saldo.clone();
										newSaldo.setCtv(newCtv);											
										
										InfoTitoloPPE newInfoTitoloPPE = new InfoTitoloPPE(richiesta51, newSaldo, titoloPPE, tempoResiduo);  	

										newInfoTitoloPPE.initInfoTitoloPPE();			

										// Removes the old entry first so that the merged one
										// replaces it under the same code.
										infoTitoliMap.remove(titoloPPE.getCodice());        	

										richiesta51.addInfoTitoloPPE(newInfoTitoloPPE);       	

									} else {							

										richiesta51.addInfoTitoloPPE(infoTitoloPPE);


									}

								}

							}

						}

					}

				}

			}
		}




	}
	/**
	 * Returns -1 when no limit applies: composite code, ctv <= 0, missing info or parameters, or
	 * tmdtDelta <= uBucketOld. Otherwise returns a fraction of the original investable amount.
	 */
	public static double determinaLimiteVincoloSingoloTitoloControlloUnificatoLiquidabilitaCosti(Richiesta51 richiesta51, SaldoSuitability saldo) {		

		String primoCodice = saldo.getCodice();
		String secondoCodice = saldo.getSecondoCodice();
		String codiceCatalogo = saldo.getCodiceCatalogo();
		String codiceCompleto = saldo.getCodiceCompleto();			

		String codiceTitolo = (Util.isCliente0() || Util.isCliente6()) ? codiceCompleto : codiceCatalogo;

		// solo se non è in polizza
		if(!GestoreSuitability.getInstance().isTitoloComposto(primoCodice, secondoCodice)) {

			PtfIsr ptfInEssere = richiesta51.getPtfInEssere();							
			double ctv = GestoreTitoli.getInstance().getCtvOrigInPtf(ptfInEssere, primoCodice, secondoCodice, codiceTitolo );

			// solo se in po0
			if( ctv > 0 ) {

				InfoTitoloPPE infoTitoloPPE =richiesta51.getInfoTitoliMap().get(codiceTitolo);
				if(infoTitoloPPE != null && infoTitoloPPE.isTitoloInPtfInEssere() && infoTitoloPPE.getTitoloPPE().getParametriProdottoTitolo() != null 
						&& infoTitoloPPE.getSaldoTitoloInPtfInEssere() != null) {

					double qta = GestoreTitoli.getInstance().getQtaInPtfCodiceCatalogo(ptfInEssere, primoCodice, secondoCodice, codiceTitolo );

					Double vitaIlliquida = GestoreTitoli.getInstance().getSaldoInPtf(richiesta51.getPtfInEssere(), primoCodice, secondoCodice, 
							codiceTitolo).getVitaIlliquida();

					SaldoSuitability saldoTMD = creaSaldoSuitabilityPerCalcoloTMDunificato(richiesta51, codiceTitolo, 
							infoTitoloPPE.getTitoloPPE().getParametriProdottoTitolo(), ctv, qta, infoTitoloPPE.getSaldoTitoloInPtfInEssere().getDataInizio(), vitaIlliquida);

					// The same saldo is evaluated twice, once with the flag true and once with
					// false, giving the two TMD values that are interpolated below.
					double uBucketOld = determinaUbucketOld(richiesta51, saldoTMD);					
					double tmdtOld = determinaTMDTperVincoloControlloUnificato(richiesta51, saldoTMD, true);
					double tmdtDelta  = determinaTMDTperVincoloControlloUnificato(richiesta51, saldoTMD, false);

					// A non-positive denominator would make delta infinite or negative, so -1 is
					// returned instead.
					if(tmdtDelta - uBucketOld <= 0){

						return -1d;

					}  else {

						double delta = 0;

						// Solves (ctv*tmdtOld + delta*tmdtDelta) / (ctv + delta) = uBucketOld for
						// delta. For example, ctv 10000 with old 3, bucket 5 and delta 7 gives
						// delta 10000 and a limit of 20000. Against 100000 investable that is 0.2.
						delta = ctv * ((uBucketOld - tmdtOld) / (tmdtDelta - uBucketOld));

						double limiteSingoloTitoloAssoluto = ctv + delta;   


						//lo riporta in percentuale																		
						double limiteSingoloTitoloRelativo2 = limiteSingoloTitoloAssoluto / richiesta51.getImportoInvestibileOriginale();

						return limiteSingoloTitoloRelativo2;

					}

				}

			}

		}

		return -1d;

	}
	/**
	 * Returns the upper bound of the horizon bucket that contains the TMD computed with the flag
	 * set to true.
	 */
	public static double determinaUbucketOld(Richiesta51 richiesta51, SaldoSuitability saldo) {

		double tempoResiduo = determinaTMDTperVincoloControlloUnificato(richiesta51, saldo, true);

		double[] valoriOrizzontiTemporali = settaOrizzontiTemporali(richiesta51);

		return calcolaLimiteSuperioreBucketTemporale(tempoResiduo, valoriOrizzontiTemporali);

	}

	/**
	 * Calcola il tempo residuo unificato (TMD) del saldo per il vincolo di controllo unificato.
	 * @param richiesta51 richiesta corrente
	 * @param saldo saldo di cui calcolare il TMD
	 * @param isOld true per determinare la data con la logica della posizione old
	 * @return il TMD calcolato
	 */
	
	public static double determinaTMDTperVincoloControlloUnificato(Richiesta51 richiesta51, SaldoSuitability saldo, boolean isOld) {
	    // determiniamo innanzitutto il ctvDelta per andare a determinare la data della nuova posizione
	    double ctvDeltaPerCalcoloTMD = determinaCtvDeltaPerCalcoloTMDunificato(richiesta51, saldo);

	    long dataTMD;
	    // The old position date depends on the ctv delta. The other branch derives the date from
	    // the saldo alone.
	    if(isOld) {
	        dataTMD = CalcolatoreTMD.determinaDataPosizioneOld(saldo, ctvDeltaPerCalcoloTMD);
	    } else {
	        dataTMD = CalcolatoreTMD.determinaDataPtfControlloUnificatoCostiLiquidabilita(saldo, false);
	    }

	    //determino il modello di servizio
	    String modelloServizio = richiesta51.getParametriMifid().getServizio();


	    //determino il peso percentuale del titolo (1 se il codice non e' composto)
	    double peso = 1D;
	    String primoCodice = saldo.getCodice();
	    String secondoCodice = saldo.getSecondoCodice();

	    // The weight stays 1 unless the saldo has a composite code.
	    if (saldo.isSaldoCodiceComposto()) {
            peso = calcolaPesoPercentualeMedioTitoloInPolizzaRispettoTotalePolizzeConVincoloMantengo(richiesta51, primoCodice, secondoCodice);
        }

        return new CalcolatoreTMD().calcolaTempoResiduoUnificato(saldo, dataTMD, modelloServizio, peso);
	}
	
	
	public static void determinaVincNumMax(Richiesta51 richiesta51) {
		     VincoloEsteso vincSel = null;
		     // Only the first NumMax constraint (case-insensitive) is added. Each call appends it
		     // again, and with none present the list is unchanged.
		     for (Iterator iterator = richiesta51.getStrategiaEffettiva().getVincoli().iterator(); iterator.hasNext();) {
		    	 VincoloEsteso vincolo = (VincoloEsteso) iterator.next();
		         if ("NumMax".equalsIgnoreCase(vincolo.getTipologiaVincolo())) {
		        	 vincSel = vincolo;
		        	 break; 
		            }
		         }
		     if(vincSel != null){
		    	 richiesta51.getVincNumMax().add(vincSel);
		     }
	}
	
	
	
	public static double detMinAderenza(String ms) {
		double minAderenza = PPEVariablesI.MIN_ADERENZA.doubleValue();
		
		
		// When the feature flag is off, the configured minimum always applies.
		if (!PPEVariablesI.MODELLI_SERVIZIO_NO_ADERENZA_ATTIVA.booleanValue()) {
			return minAderenza;
			
		} else {
			
			// With the flag on, a null or empty service model gets 0. An empty configured list
			// falls back to the minimum, and a case-insensitive match gets 0.
			if (ms == null || "".equalsIgnoreCase(ms)) {
				return 0d;
			}
			
			List msl = PPEVariablesI.MODELLI_SERVIZIO_NO_ADERENZA.getVectorValues();
			if (msl == null || msl.size() == 0) {
				return minAderenza;
			}
			
			for (Iterator iterator = msl.listIterator(); iterator.hasNext();) {
				String msc = (String) iterator.next();
				if (ms.equalsIgnoreCase(msc)) {
					return 0d;
				}
			}
			
			return minAderenza;
		}
		
	}
	

	public static void determinaCriteriEsclusioneLoadNoLoad(Richiesta51 richiesta51) {
	
		String modelloServizio = richiesta51.getParametriMifid().getServizio();
		List<String> modelliServizioLoadNoLoad = PPEVariablesI.MODELLI_SERVIZIO_LOAD_NOLOAD.getVectorValues();
		// With no service model or no configured list, the method returns before touching any
		// criteria or groups.
		if ((modelloServizio == null) || (modelliServizioLoadNoLoad == null) || ("".equalsIgnoreCase(modelloServizio))) {
			return;
		}
		
		boolean loadNoLoadAttivo = false;
		for (Iterator iter = modelliServizioLoadNoLoad.iterator(); iter.hasNext();) {
			String modelloServizioLoadNoLoad = (String) iter.next();
			if (modelloServizioLoadNoLoad != null && !"".equalsIgnoreCase(modelloServizioLoadNoLoad)
					&& modelloServizioLoadNoLoad.equalsIgnoreCase(modelloServizio)) {
				loadNoLoadAttivo = true;
				break;
			}
		}
	
		if (!loadNoLoadAttivo) {
			return;
		}

		String opzioneLoad = richiesta51.getParametriPicking().getOpzioneLoad();
		double hpPrevalente = richiesta51.getParametriMifid().getHpPrevalente();
		
		// An explicit "Load", or no option with hpPrevalente other than 1 or 2, writes isLoad "0".
		// An explicit "NoLoad", or no option with hpPrevalente 1 or 2, writes isLoad "1". Any
		// other option value writes nothing, but the group collection below still runs.
		if ( (opzioneLoad!=null && opzioneLoad.equalsIgnoreCase("Load")) ||
		     ( (opzioneLoad == null || "".equalsIgnoreCase(opzioneLoad)) && hpPrevalente!=1D && hpPrevalente!=2D) ) {
			richiesta51.getCriteriEsclusioneLoadNoLoadMap().put("isLoad", "0");
			richiesta51.getCriteriEsclusioneLoadNoLoadMap().put("isFilterLoadNoLoad", "1");
		}
		else if ( (opzioneLoad!=null && opzioneLoad.equalsIgnoreCase("NoLoad")) ||
				( (opzioneLoad == null || "".equalsIgnoreCase(opzioneLoad)) && (hpPrevalente==1D || hpPrevalente==2D)) ) {
			richiesta51.getCriteriEsclusioneLoadNoLoadMap().put("isLoad", "1");
			richiesta51.getCriteriEsclusioneLoadNoLoadMap().put("isFilterLoadNoLoad", "1");
		}

		
		PtfIsr ptfInEssere = richiesta51.getPtfInEssere();
		
		if (ptfInEssere == null) {
			return;
		}
		

		for (Iterator iteratorSaldi = ptfInEssere.getSaldi().iterator(); iteratorSaldi.hasNext();) {
			SaldoSuitability saldo = (SaldoSuitability) iteratorSaldi.next();
			
			ProdottiKeyType prodottiKeyType = new ProdottiKeyTypeImpl();
			prodottiKeyType.setCodiceIsin(saldo.getCodiceCatalogo());
			ParametriProdottoKey ppk = new ParametriProdottoKey(prodottiKeyType);
			ParametriProdotto pp = GestoreProdottiPPE.getInstance().getParametriProdotto(ppk);
			// Products without parameters are skipped. Only fund, ETF, ETC and HF product types
			// contribute their load/no-load group.
			if (pp == null) {
				continue;
			}
			if ("FON".equalsIgnoreCase(pp.getTipoProdotto()) || "FONC".equalsIgnoreCase(pp.getTipoProdotto()) || "HF".equalsIgnoreCase(pp.getTipoProdotto()) ||"ETF".equalsIgnoreCase(pp.getTipoProdotto()) || "ETC".equalsIgnoreCase(pp.getTipoProdotto())) {
				 String loadNoLoadGroup =  pp.getLoadNoLoadGroup();
				 richiesta51.getSetEsclusioneLoadNoLoadGroup().add(loadNoLoadGroup);
			}
		}
	
	}
	
	
	
	public static List<VincoloPPE> eliminaVincoliConCoefficientiTuttiZeroTuttiUno(List<? extends VincoloType> listaVincoli) {
		List<VincoloPPE> listVincoloPPE = convertiListaVincoli(listaVincoli);
		if(listVincoloPPE!=null){
		  for (ListIterator<VincoloPPE> listIterator = listVincoloPPE.listIterator(); listIterator.hasNext();) {
			  VincoloPPE vincoloPPE = listIterator.next();
			  // A constraint is dropped when its coefficients are all zero or all one, whatever
			  // its comparison type.
			  if (areAllElementsZeroEqual(vincoloPPE.getValori()) || areAllElementsOneEqual(vincoloPPE.getValori())) {
				  listIterator.remove();
			   }
		  }
		}
		return listVincoloPPE;
	 }
	
	public static List<VincoloPPE> eliminaVincoliConCoefficientiTuttiZeroTuttiUno6(List<? extends VincoloType> listaVincoli) {
		List<VincoloPPE> listVincoloPPE = convertiListaVincoli(listaVincoli);
		if(listVincoloPPE!=null){
		  for (ListIterator<VincoloPPE> listIterator = listVincoloPPE.listIterator(); listIterator.hasNext();) {
			  VincoloPPE vincoloPPE = listIterator.next();
			  // tipo confronto 2: vincolo di minimo
			  if (areAllElementsZeroEqual(vincoloPPE.getValori()) || vincoloPPE.getTipoConfronto()==2 && areAllElementsOneEqual(vincoloPPE.getValori())) {
				  listIterator.remove();
			   }
		  }
		}
		return listVincoloPPE;
	 }
	
//PARTE CHE DIPENDE DAI PESI IN MANTENGO 	
	
	private static int calcolaPosizioneInExactlyOneElementOneEqualArray(double[] array) {
		// Returns the index of the first 1. It returns 0 both when element 0 is 1 and when no 1
		// exists, so it is only called after isExactlyOneElementOneEqual holds.
		int posizione = 0;
		for (int i = 0; i < array.length; i++) {
			if (array[i] == 1d) {
				posizione = i;
				break;
			}
		}
		return posizione;
	}
	

	public static void aggiornaPesiTitoliMantengo(Richiesta51 richiesta51,List<? extends TitoloType> listaTitoli) {
	
		
		PtfIsr ptfInEssere= richiesta51.getPtfInEssere();
		for (ListIterator<? extends TitoloType> listTitoloIterator = listaTitoli.listIterator(); listTitoloIterator.hasNext();) {
		   // Every element must be a TitoloPPE, or the cast fails.
		   TitoloPPE titoloPPE = (TitoloPPE) listTitoloIterator.next();	
		   double ctvOriginale = 0;
		   
		   // The first saldo whose full code matches is used. A title with no matching saldo keeps
		   // a ctv of 0 and gets a weight of 0.
		   for (Object saldoObj1 : ptfInEssere.getSaldi()) {
			  SaldoSuitability  saldoPtfInEssere = (SaldoSuitability) saldoObj1;
			  
			  if (saldoPtfInEssere.getCodiceCompleto().equals(titoloPPE.getCodice())) {
				  ctvOriginale = saldoPtfInEssere.getCtv();
				  break;
			  }
		   }
		   
		   
		  // Example: a ctv of 20000 against an original investable amount of 100000 gives 0.2. A
		  // min of 0.3 then yields pesoMantengo 0.2. A min of -1 is clamped to 0 and yields 0.
		  double pesoOrig =  ctvOriginale/ richiesta51.getImportoInvestibileOriginale();
		  double pesoMantengo=Math.min(Math.max(titoloPPE.getMin(), 0d),pesoOrig);
		  
		  titoloPPE.setPesoMantengo(pesoMantengo);
		}
	}
	
	
//FINE PARTE CHE DIPENDE DAI PESI IN MANTENGO 	
	
	
	private static void aggiornaMinMaxTitolo(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli, int posizione, double limite, int tipoConfronto, int provenienzaVincolo) throws RiskEngineException {
		ListIterator<? extends TitoloType> listTitoloIterator = listaTitoli.listIterator();
		// The loop walks only up to posizione. If the list has fewer elements, no title is updated
		// and nothing signals it.
		for (int i = 0; listTitoloIterator.hasNext() && i <= posizione; i++) {
			TitoloPPE titoloPPE = (TitoloPPE) listTitoloIterator.next();
			if (i == posizione) {
				titoloPPE.setProvenienzaVincolo(provenienzaVincolo);
				// tipo confronto 0: uguaglianza, 1: massimo, 2: minimo
				if (tipoConfronto == 0) {

					// Bounds of -1 mean "not set". An equality constraint conflicts when the title
					// is already pinned (min equal to max, even if equal to the new limit) or when
					// the limit falls below the current min. The request is marked KO before the
					// exception is thrown, so the caller sees the KO state as well as the
					// exception.
					if (titoloPPE.getMin() != -1 && titoloPPE.getMax() != -1
							&& (titoloPPE.getMin() == titoloPPE.getMax() || limite < titoloPPE.getMin())) { 

						richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO
								.getValue());
						settaRisultatoKO(richiesta51);
						logger.debug("Vincoli non coerenti step 1 rilevato in fase di pre-picking sul titolo: " + titoloPPE.getCodice() + ", min=max=" + titoloPPE.getMin() + ", nuovo limite=" + limite);
						if (Util.isCliente6()) {
							throw new RiskEngineException(GestorePPEUtils.logger, 3, "la strategia non e' applicabile  al cliente per vincoli adeguatezza / limiti nel confronto con il potafoglio modello / preferenze inserite - (3.2)");
						}
						else if (Util.isCliente0()) {
						  throw new RiskEngineException(GestorePPEUtils.logger, 3, "Non e' stato possibile produrre una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo. Vendi posizioni in mantengo o aggiungi liquidita' (3.2)");	
						}
						else {
							throw new RiskEngineException(GestorePPEUtils.logger, 3, "Impossibile produrre una soluzione (3.2)");
						}

					} 
					titoloPPE.setMin(limite);
					titoloPPE.setMax(limite);
					
				} else if (tipoConfronto == 1) {
					double minAttuale = titoloPPE.getMin();
					// A max constraint on a title with no min sets min to 0, so both bounds become
					// defined.
					if (minAttuale == -1) {
						titoloPPE.setMin(0d);
						titoloPPE.setMax(limite);
					} else {
						titoloPPE.setMax(limite);
					}
				} 
				 else if (tipoConfronto == 2) {
					double maxAttuale = titoloPPE.getMax();
					// A min constraint on a title with no max opens the max to 1.
					if (maxAttuale == -1) {
						titoloPPE.setMin(limite);
						titoloPPE.setMax(1d);
					} 
					else {
						titoloPPE.setMin(limite);
					}
				}
			}
		}
	}
	
	
	public static List<VincoloPPE> aggiornaLimiteVincoliCommerciali(Richiesta51 richiesta51,List<? extends VincoloType> listaVincoli, List<? extends TitoloType> listaTitoli) throws RiskEngineException {
		// RIDUZIONE DEL LIMITE DEI VINCOLI COMMERCIALI DI MASSIMO ALLA PARTE
		// DEL PORTAFOGLIO NON IN MANTENGO
		List<VincoloPPE> listVincoloPPE = convertiListaVincoli(listaVincoli);
		
		for (ListIterator<VincoloPPE> listIteratorVincoloPPE = listVincoloPPE.listIterator(); listIteratorVincoloPPE.hasNext();) {
			VincoloPPE vincoloPPE = listIteratorVincoloPPE.next();
			// tipo vincolo 1: commerciale; tipo confronto 1: massimo
			if (!richiesta51.isVincReitRim() && vincoloPPE.getTipoVincolo() == 1
					&& vincoloPPE.getTipoConfronto() == 1) {
				double ctvMantengoComplessivo = richiesta51.getCtvMantengo();
				double importoInvestibile = richiesta51.getImportoInvestibileOriginale();

				if (importoInvestibile != 0d) {
					// Example: ctvMantengo 30000 and importo 100000 give 0.3, so the free share is
					// 0.7 and a limit of 0.8 is lowered to 0.7. The ratio is capped at 1, so the
					// free share never goes below 0. Limits are left unchanged when importo is 0
					// or isVincReitRim is true.
					double ctvTotalePtfMantengoPercentualizzato = Math.min(ctvMantengoComplessivo / importoInvestibile,1d);
					double parteLiberaPerc = Math.max(1d - ctvTotalePtfMantengoPercentualizzato, 0d);
					if (vincoloPPE.getLimite() > parteLiberaPerc) {
						vincoloPPE.setLimite(parteLiberaPerc);
					}
				} 

			}

		}
		return listVincoloPPE;
	}
	
	
	public static List<VincoloPPE> eliminaVincoliNonCommercialiSuSingoloTitoloAggiornaMinMaxTitolo(Richiesta51 richiesta51, List<? extends VincoloType> listaVincoli, List<? extends TitoloType> listaTitoli) throws RiskEngineException {
		// ESCLUSIONE DEI VINCOLI NON COMMERCIALI HARD SU SINGOLI TITOLI APPLICATI
		// AI TITOLI STESSI (I VINCOLI NON SUI TITOLI MA SULLE FORCELLE RIMANGONO)
		List<VincoloPPE> listVincoloPPE = convertiListaVincoli(listaVincoli);
		for (ListIterator<VincoloPPE> listIteratorVincoloPPE = listVincoloPPE.listIterator(); listIteratorVincoloPPE.hasNext();) {
			VincoloPPE vincoloPPE = listIteratorVincoloPPE.next();
			double[] valori = vincoloPPE.getValori();
			// tipo vincolo 1: commerciale
			if (vincoloPPE.getTipoVincolo() == 1) {
				// The flag is only ever set to true here and is never reset. Any commercial
				// constraint in the list turns it on.
				richiesta51.setStrategiaConVincoloReiterabile(true);
			}
			// Only non-commercial constraints that are not of type 6 or 7 and have exactly one
			// coefficient equal to 1 are moved into that title's min/max. They are then removed
			// from the returned list. The removal happens after the update, so a thrown conflict
			// leaves the constraint in place.
			if (vincoloPPE.getTipoVincolo() != 1 
					&& 6 != vincoloPPE.getTipoVincolo()
					&& 7 != vincoloPPE.getTipoVincolo()
					&& valori != null 
					&&(isExactlyOneElementOneEqual(valori))) {
				int posizione = calcolaPosizioneInExactlyOneElementOneEqualArray(valori);
				double limite = vincoloPPE.getLimite();
				int tipoConfronto = vincoloPPE.getTipoConfronto();
				int provenienzaVincolo = vincoloPPE.getProvenienzaVincolo();
				aggiornaMinMaxTitolo(richiesta51, listaTitoli, posizione, limite, tipoConfronto, provenienzaVincolo);
				listIteratorVincoloPPE.remove();
			}
		}
		return listVincoloPPE;
	}
	
	
	

	/**
	 * Adegua il min dei titoli non in mantengo alla percentuale minima di allocazione.
	 * 
	 * Se il min e' positivo ma sotto la percentuale minima e il max la raggiunge, il min
	 * viene portato alla percentuale minima.
	 * Se il max e' sotto la percentuale minima (e diverso da 0) con min diverso da 0,
	 * restituisce false.
	 * Se il max e' sotto la percentuale minima (e diverso da 0) con min a 0, min e max
	 * vengono portati a 0.
	 * 
	 * @return false se i limiti di un titolo non sono compatibili con la percentuale minima
	 */			
	public static boolean aggiornaMinTitoloPerRispettoLottiMinimi(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) throws RiskEngineException {										
		// A null list counts as compatible and returns true.
		if(listaTitoli!=null){
			ListIterator<? extends TitoloType> listaTitoliIterator = listaTitoli.listIterator();
			Map<String, InfoTitoloPPE> infoTitoliMap = richiesta51.getInfoTitoliMap();							
			while (listaTitoliIterator.hasNext()) {
				TitoloPPE titoloPPE = (TitoloPPE) listaTitoliIterator.next();
				String codiceTitolo = titoloPPE.getCodice();
				InfoTitoloPPE infoTitoloPPE = infoTitoliMap.get(codiceTitolo);
				double pma = titoloPPE.getPercMinimaAllocazione();
				// For cliente6 the smallest of the three minimum allocation percentages applies.
				if(Util.isCliente6()){
					pma=Math.min(Math.min(titoloPPE.getPercMinimaAllocazione2(), titoloPPE.getPercMinimaAllocazione3()), pma);
				}
				// Every title with both bounds set needs an entry in infoTitoliMap.
				if (titoloPPE.getMin() != -1 && titoloPPE.getMax() != -1) {
					//min positivo sotto la percentuale minima: lo si porta alla percentuale minima
					if(!infoTitoloPPE.isTitoloInMantengo() && titoloPPE.getMin()> 0 && titoloPPE.getMin() < pma && titoloPPE.getMax()>=pma){						
						// Example: pma 0.05, min 0.02, max 0.1 gives min 0.05. The continue skips
						// the remaining checks for this title.
						titoloPPE.setMin(pma);
						continue;
					}																				
					//max sotto la percentuale minima e min diverso da 0: limiti incompatibili
					if(!infoTitoloPPE.isTitoloInMantengo() && titoloPPE.getMax()<pma && titoloPPE.getMax()!=0 && titoloPPE.getMin()!=0){																			
						// Example: pma 0.05, max 0.03, min 0.01. The method returns at the first
						// such title, and titles already adjusted keep their new bounds.
						return false;
					}
					//max sotto la percentuale minima e min a 0: il titolo viene azzerato
					if(!infoTitoloPPE.isTitoloInMantengo() && titoloPPE.getMax()<pma && titoloPPE.getMax()!=0 && titoloPPE.getMin()==0){													
						// Example: pma 0.05, max 0.03, min 0 pins the title to 0.
						titoloPPE.setMin(0);
						titoloPPE.setMax(0);							
					}
				} 
			}
		}
        return true;	
	}

	
	public static List<TitoloConTipologiaCoerenteConProceduraRinnovoPO> convertiValoriPerTitoliConTipologiaCoerenteConProceduraRinnovoPOmap(Collection<TitoloConTipologiaCoerenteConProceduraRinnovoPO> collectionTitoloConTipologiaCoerenteConProceduraRinnovoPO) {
		 // Same element references in iteration order. A null or empty input gives an empty list,
		 // never null.
		 List<TitoloConTipologiaCoerenteConProceduraRinnovoPO> listaTitoloConTipologiaCoerenteConProceduraRinnovoPO = new ArrayList<TitoloConTipologiaCoerenteConProceduraRinnovoPO>();
		 
		 if( collectionTitoloConTipologiaCoerenteConProceduraRinnovoPO != null && collectionTitoloConTipologiaCoerenteConProceduraRinnovoPO.size() > 0) { 
			 Iterator<TitoloConTipologiaCoerenteConProceduraRinnovoPO> collectionTitoloConTipologiaCoerenteConProceduraRinnovoPOIterator = collectionTitoloConTipologiaCoerenteConProceduraRinnovoPO.iterator();	
			 while(collectionTitoloConTipologiaCoerenteConProceduraRinnovoPOIterator.hasNext()) {
				 TitoloConTipologiaCoerenteConProceduraRinnovoPO titoloConTipologiaCoerenteConProceduraRinnovoPO = collectionTitoloConTipologiaCoerenteConProceduraRinnovoPOIterator.next();
				 listaTitoloConTipologiaCoerenteConProceduraRinnovoPO.add(titoloConTipologiaCoerenteConProceduraRinnovoPO);
			 }
		 }
		return listaTitoloConTipologiaCoerenteConProceduraRinnovoPO;
	}
		
	public static List<CtvCumulatoPerDataScadenza> convertiValoriDateScadenza2CtvInEssereDecurtatiCumulatiMap(Collection<CtvCumulatoPerDataScadenza> collectionCtvCumulatoPerDataScadenza) {
		 // Same element references in iteration order. A null or empty input gives an empty list,
		 // never null.
		 List<CtvCumulatoPerDataScadenza> listaCtvCumulatoPerDataScadenza = new ArrayList<CtvCumulatoPerDataScadenza>();
		 
		 if (collectionCtvCumulatoPerDataScadenza != null && collectionCtvCumulatoPerDataScadenza.size() > 0) { 
			 Iterator<CtvCumulatoPerDataScadenza> collectionTitoliInScadenzaIterator = collectionCtvCumulatoPerDataScadenza.iterator();	
			 while(collectionTitoliInScadenzaIterator.hasNext()) {
				 CtvCumulatoPerDataScadenza ctvCumulatoPerDataScadenza = collectionTitoliInScadenzaIterator.next();
				 listaCtvCumulatoPerDataScadenza.add(ctvCumulatoPerDataScadenza);
			 }
		 }
		return listaCtvCumulatoPerDataScadenza;
	}
	

	/**
	 * Static helpers that build, add and compact picking constraints (VincoloPPE). Each public method
	 * converts the incoming list with convertiListaVincoli and returns that list with its additions or
	 * removals.
	 */
	// ********************************************************************************************************************************************************
	// ROUTINE UTILIZZATE NELLA PROCEDURA DI RINNOVO PER DETERMINARE IL VINCOLO DA RISPETTARE (SUITABILITY-BASED)
	// ********************************************************************************************************************************************************
	
	/**
	 * <p>Restituisce i vincoli di rinnovo da imporre al picking: per ogni saldo del portafoglio di picking
	 * con doppio codice, non composto e con tipologia coerente con la procedura di rinnovo,
	 * assente nel portafoglio originale e presente in picking, aggiunge un vincolo sul titolo.</p>
	 * <p>Se uno dei portafogli (originale, delta, picking) manca o &egrave; vuoto, 
	 * restituisce i soli vincoli ricevuti.</p>
	 * 
	 * @param richiesta51 richiesta con i portafogli per la compensazione
	 * @param listaTitoli titoli del picking
	 * @param listaVincoli vincoli gia' definiti
	 * @return la lista dei vincoli con quelli di rinnovo aggiunti
	 */
	public static List<VincoloPPE> creaVincoliSuitabilityBasedRinnovoPO(
			Richiesta51 richiesta51,
			List<? extends TitoloType> listaTitoli, 
			List<? extends VincoloType> listaVincoli) {
		
		// se necessario, inizializzo
		List<VincoloPPE> listaVincoliPPE = convertiListaVincoli(listaVincoli);

		PtfIsr ptfPickingOrig = richiesta51.getPtfPickingOrigPerCompensazioneSuitabilityBasedRinnovoPO();
		PtfIsr ptfPickingDelta = richiesta51.getPtfPickingDeltaPerCompensazioneSuitabilityBasedRinnovoPO();
		PtfIsr ptfPicking = richiesta51.getPtfPickingPerCompensazioneSuitabilityBasedRinnovoPO();
		boolean ctvMaxRN = (richiesta51.getCtvMaxRN() != null);

		// in tal caso non gestisco il vincolo di sostituzione suitability-based
		if (ptfPickingOrig == null || ptfPickingDelta == null || ptfPicking == null || ptfPickingOrig.getSaldi().size() <= 0 || ptfPickingDelta.getSaldi().size() <= 0 || ptfPicking.getSaldi().size() <= 0)
			return listaVincoliPPE;
		
		// per ogni titolo in Picking 
		for (Iterator iterator = ptfPicking.getSaldi().iterator(); iterator.hasNext();) {
			// Every saldo of the picking portfolio must be a SaldoSuitability, otherwise the cast
			// fails.
			SaldoSuitability saldoPtfPicking = (SaldoSuitability) iterator.next();
			
			// leggo i codici
			String primoCodice = saldoPtfPicking.getCodice();
			String secondoCodice = saldoPtfPicking.getSecondoCodice();
			String codiceCompleto = saldoPtfPicking.getCodiceCompleto();
			
			// dati del titolo per codice completo
			InfoTitoloPPE infoTitoloPPE = richiesta51.getInfoTitoliMap().get(codiceCompleto);
			if (saldoPtfPicking.isSaldoPresenteDoppioCodice() && !saldoPtfPicking.isSaldoCodiceComposto()) {
				// se il titolo ha una tipologia non coerente con la procedura di rinnovo vado al prossimo elemento
				if(infoTitoloPPE == null || !infoTitoloPPE.isTitoloConTipologiaCoerenteConProceduraRinnovoPO()) {
					continue;
				}
				// determino il CTV in Picking
				double ctvInPtfPicking = saldoPtfPicking.getCtv();
				// determino il CTV nel portafoglio originale
				double ctvInPtfOrig = GestoreTitoli.getInstance().getCtvInPtfCodiceCatalogoCompleto(ptfPickingOrig, primoCodice, secondoCodice, codiceCompleto);
				
				// se non c'era CTV nel portafoglio originale ma c'e' CTV in picking definisco il vincolo di rinnovo
				if(ctvInPtfOrig == 0d && ctvInPtfPicking > 0d) {
					
					logger.debug("Titolo in vincolo rinnovo \t" + codiceCompleto);
					
					// creo il nuovo vincolo di strategia
					VincoloPPE vincoloPPE = new VincoloPPE();
					// When a maximum CTV is set, the constraint is an upper bound (1); otherwise
					// it is a lower bound (2).
					vincoloPPE.setTipoConfronto(ctvMaxRN ? 1 : 2);
					
					// limite relativo all'importo investibile decurtato
					double limite = (ctvInPtfPicking / richiesta51.getImportoInvestibileDecurtatoPerRinnovoPO());
					logger.debug("Limite rinnovo \t " + limite);
					vincoloPPE.setLimite(limite);
					
					// vincolo sul singolo titolo
					vincoloPPE.settaVincolo(codiceCompleto, listaTitoli);
					// aggiungo il vincolo alla lista dei vincoli
					listaVincoliPPE.add(vincoloPPE);
					vincoloPPE.setTag("rinnovoPO");
					// infoTitoloPPE is not null here, because null entries were skipped above.
					infoTitoloPPE.setTitoloInVincoloRinnovoPO(true);
					
				} // if titolo in vincolo di rinnovo
				
			} // if saldo con doppio codice non composto
		
		} 	// for-titoli in picking
		
		return listaVincoliPPE;
	}

	/**
	 * Determina il vincolo di rinnovo: a partire dalla data di scadenza piu' lontana verifica 
	 * se esistono titoli utilizzabili per il rinnovo emessi dopo la scadenza e, in tal caso, 
	 * aggiunge un vincolo sul CTV cumulato. Se non esistono titoli utilizzabili 
	 * o date di scadenza, l'esito della richiesta e' KO.
	 * 
	 * @param richiesta51 richiesta con le date di scadenza e i dati dei titoli
	 * @param listaTitoli titoli del picking
	 * @param listaVincoli vincoli gia' definiti
	 * @return la lista dei vincoli con quello di rinnovo aggiunto
	 * @throws RiskEngineException se non e' possibile definire il vincolo di sostituzione
	 */
	public static List<VincoloPPE> creaVincoloRinnovoPO(
			Richiesta51 richiesta51, 
			List<? extends TitoloType> listaTitoli, 
			List<? extends VincoloType> listaVincoli) throws RiskEngineException {
		
		// se necessario, inizializzo la lista dei vincoli
		List<VincoloPPE> listaVincoliPPE = convertiListaVincoli(listaVincoli);
		
			// determino la struttura cumulata dei CTV sulle singole date
			List<CtvCumulatoPerDataScadenza> listCtvCumulatoPerDataScadenza = convertiValoriDateScadenza2CtvInEssereDecurtatiCumulatiMap(richiesta51.getDateScadenza2CtvInEssereDecurtatiCumulatiMap().values());
			
			if (listCtvCumulatoPerDataScadenza != null && listCtvCumulatoPerDataScadenza.size() > 0) {
				
				// ordino per data di scadenza decrescente
				Collections.sort(listCtvCumulatoPerDataScadenza, new DataScadenzaDecrescenteComparator());

				// a partire dalla data + lontana, scendo verso date piu' vicine e verifico se esistono titoli non in scadenza >> uso l'iteratore
				ListIterator<CtvCumulatoPerDataScadenza> listCtvCumulatoPerDataScadenzaIterator = listCtvCumulatoPerDataScadenza.listIterator();
				boolean titoloTrovato = false;
				double limiteVincolo = -1;
				// Dates are visited from the latest backwards, and the loop stops at the first
				// date for which at least one eligible title qualifies. limiteVincolo therefore
				// keeps the cumulated CTV of that date, not of the nearest one.
				while (listCtvCumulatoPerDataScadenzaIterator.hasNext() && !titoloTrovato) {
					CtvCumulatoPerDataScadenza ctvCumulatoPerDataScadenza = listCtvCumulatoPerDataScadenzaIterator.next();
					
					// il limite del vincolo segue il CTV cumulato alla data di scadenza
					limiteVincolo = ctvCumulatoPerDataScadenza.getCtvCumulato();
					int dataScadenza = ctvCumulatoPerDataScadenza.getDataScadenza();

					// scorro la lista dei titoli per vedere se esiste un titolo emesso dopo la data di scadenza,
					// tenuto conto dei giorni di regolamento del rinnovo
					ListIterator<? extends TitoloType> listaTitoliIterator = listaTitoli.listIterator();
					while (listaTitoliIterator.hasNext() ) {
						TitoloPPE titoloPPE = (TitoloPPE) listaTitoliIterator.next();
						int dataEmissioneTitolo = getDataInt(titoloPPE.getParametriProdottoTitolo().getValore(PPEVariablesI.HEADER_DATA_EMISSIONE_INT.getValue()));
						
						InfoTitoloPPE infoTitoloPPE = richiesta51.getInfoTitoliMap().get(titoloPPE.getCodice());
						// considero solo i titoli utilizzabili con le regole di rinnovo
						if(infoTitoloPPE == null || infoTitoloPPE.isTitoloInScadenza() || infoTitoloPPE.isTitoloPrenotato() 
								|| !infoTitoloPPE.isTitoloConTipologiaCoerenteConProceduraRinnovoPO())
							continue;
						// A title qualifies only if its issue date minus the settlement days is
						// strictly after the expiry date. For example, with issue 100, 3
						// settlement days and expiry 96, 97 > 96 qualifies, but with expiry 97 it
						// does not. The inner loop does not stop at the first match, so every
						// qualifying title for that date gets flagged.
						if(dataEmissioneTitolo - GestoreSuitability.getInstance().getGiorniRegolamentoRinnovo() > dataScadenza) {
							// ho trovato almeno un titolo
							titoloTrovato = true;
							// metto un flag sul titolo in vincolo
							infoTitoloPPE.setTitoloInVincoloRinnovoPO(true);
							
						} // if titolo emesso dopo la data di scadenza
					} // while - altri titoli nella lista
				} // while - scorrere tra le date di scadenza 

				// controllo sulla presenza di titoli
				if(!titoloTrovato) {
					// ESITO KO
					richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
					// sara' errore
					settaRisultatoKO(richiesta51);
					logger.debug("Non \ufffd possibile definire il vincolo di sostituzione");
					if(Util.isCliente0())
						throw new RiskEngineException(logger, 2, "Non e' disponibile alcun titolo per sostituire il titolo in scadenza (2.3)");
					else
						throw new RiskEngineException(logger, 2, "Impossibile produrre una soluzione (2.3)");
					
				}
				
				// valorizzo il vincolo
				if(limiteVincolo != -1 && richiesta51.getImportoInvestibileDecurtatoPerRinnovoPO() > 0){
					// creo il nuovo vincolo di strategia
					VincoloPPE vincoloPPE = new VincoloPPE();
					vincoloPPE.setTipoConfronto(2);
					
					// limite relativo all'importo investibile decurtato
					double limite = (limiteVincolo / richiesta51.getImportoInvestibileDecurtatoPerRinnovoPO());
					
					vincoloPPE.setLimite(limite);
					vincoloPPE.settaVincoloRinnovoPO(richiesta51, listaTitoli);
					// e lo aggiungo alla lista
					listaVincoliPPE.add(vincoloPPE);
				}
				
				return listaVincoliPPE;
			}

		// nessuna data di scadenza: ESITO KO
		richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
		// Reached both when the conversion gives null and when it gives no expiry dates.
		settaRisultatoKO(richiesta51);
		logger.debug("Non \ufffd possibile definire il vincolo di sostituzione");
		if(Util.isCliente0())
			throw new RiskEngineException(logger, 2, "Non e' disponibile alcun titolo per sostituire il titolo in scadenza (2.3)");
		else
			throw new RiskEngineException(logger, 2, "Impossibile produrre una soluzione (2.3)");
	}

	// ********************************************************************************************************************************************************
	// ROUTINE PER I VINCOLI SULLE ASSET CLASS
	// ********************************************************************************************************************************************************
	
	/**
	 * Restituisce i vincoli di contenimento sulle asset class 
	 * della strategia effettiva
	 * 
	 * @param richiesta51 richiesta con la strategia effettiva
	 * @param parametri parametri della sessione di picking
	 * @param listaVincoli vincoli gia' definiti
	 * @param listaTitoli titoli del picking
	 * @return la lista dei vincoli con quelli sulle asset class aggiunti
	 */
	public static List<VincoloPPE> caricaVincoliAC(
			Richiesta51 richiesta51,
			ParametriSessionePicking parametri, 
			List<? extends VincoloType> listaVincoli, 
			List<? extends TitoloType> listaTitoli) {
		
		List<VincoloPPE> listVincoloPPE = convertiListaVincoli(listaVincoli);

		Strategia strategia = richiesta51.getStrategiaEffettiva();
		
		Set<String> setContAC = strategia.getSetContenimentoAC();

		// se non ci sono contenimenti non aggiungo vincoli
		if(setContAC == null || setContAC.size() == 0)
			return listVincoloPPE;
		
			// AUSILIARIA - determino il peso da utilizzare per definire i limiti AC
			Map<String, InfoAssetClass> iacMap = GestoreMigliorative.getInstance().detPtfMiglVincAC(richiesta51); 

			// AUSILIARIA - determino i limiti per asset class
			Map<String, Double> lvac = detLimVincAC(setContAC, iacMap);
			
			
			// A CASCATA 
			
			// AUSILIARIA - determino i titoli e la loro posizione in picking e le asset class
			Map<String, Map<String, Double>> mact = detMapACt(listaTitoli);
			Map<String, Integer> posTit = detPosTit(listaTitoli);

			
			// vincoli specifici
			listVincoloPPE.addAll(detVincAC(mact, posTit, lvac));

		return listVincoloPPE;
	}

	/**
	 * Builds one asset class constraint for each limit that passes the filter below.
	 */
	private static List<VincoloPPE> detVincAC(Map<String, Map<String,Double>> mact, Map<String, Integer> posTit, Map<String,Double> lvac) {
		List<VincoloPPE> listVincAC = new ArrayList<VincoloPPE>();
		
			// un vincolo per ogni asset class con limite inferiore a 1 presente nei titoli
			String ac;
			Double l;
			Iterator iterator = lvac.keySet().iterator();
			while (iterator.hasNext()) {
				ac = (String) iterator.next();		
				l = lvac.get(ac);
				// Only limits below 1 produce a constraint, and only for asset classes that at
				// least one title actually holds.
				if(l != null && l < 1 && isACinTit(ac, mact))
					listVincAC.add(detVincAC(ac, mact, posTit, l.doubleValue()));
			}
			return listVincAC;
	}
		
		
	/**
	 * Upper-bound constraint (tipoConfronto 1) of tipoVincolo 4 on the asset allocation of the
	 * titles, with limit l.
	 */
	private static VincoloPPE detVincAC(String ac, Map<String, Map<String, Double>> mact, Map<String,Integer> posTit, double l) {

		// CREAZIONE DEL VINCOLO
		VincoloPPE v = new VincoloPPE();

		/*
		 * 	Tipologia di vincolo: vincoli su AssetAllocation di titoli.
		 */			
		v.setTipoVincolo(4);

		/*
		 * 	di tipo <b>minore</b>
		 */			
		v.setTipoConfronto(1);

		v.setLimite(l);

		v.settaVincoloAC(ac, mact, posTit);
	
		return v;
	}

	/**
	 * Tells whether any title in the map holds the asset class.
	 */
	private static boolean isACinTit(String ac, Map<String, Map<String, Double>> mact) {		
		String key;
		Double p;
		Iterator<String> iterator = mact.keySet().iterator();
		while (iterator.hasNext()) {
			key = iterator.next();
			p = mact.get(key).get(ac);
			// An asset class counts as present only with a strictly positive weight in some title.
			if(p != null && p > 0.d)
				return true;
		}
		return false;
	}
	
	/**
	 * Limits for the asset classes under containment, keyed by asset class code.
	 */
	private static Map<String, Double> detLimVincAC(Set<String> setContAC, Map<String, InfoAssetClass> iacMap) {
		InfoAssetClass iac;
		String key;
		
		Map<String,Double> lvac = new HashMap<String, Double>();
		
		Iterator<String> iterator = setContAC.iterator();
		while (iterator.hasNext()) {
			key = iterator.next();
			iac  = iacMap.get(key);
			// Asset classes without information get no limit and therefore no constraint.
			if(iac == null)
				continue;
			
			// il limite non scende sotto la tolleranza assoluta
			lvac.put(key, Math.max(PPEVariablesI.TOLL_VINC_AC_ASS.doubleValue(), (iac.getPesoMigliorativaAderenza() * PPEVariablesI.TOLL_VINC_AC.doubleValue())));
		}
		return lvac;
	}

	/**
	 * Position of each title in listaTitoli, keyed by title code.
	 */
	private static Map<String, Integer> detPosTit(List<? extends TitoloType> listaTitoli) {
		Map<String, Integer> posTit = new HashMap<String, Integer>();
		TitoloPPE t;
		int p;
			
		Iterator iterator = listaTitoli.iterator();
		while (iterator.hasNext()) {
			t = (TitoloPPE) iterator.next();
			p = GestoreTitoli.getInstance().calcolaPosizioneTitoloInListaTitoli(t, listaTitoli);
			// Titles with position -1 are left out of the map. Repeated codes keep the last
			// position found.
			if(p == -1)
				continue;
			posTit.put(t.getCodice(), new Integer(p));
		}
		return posTit;
	}
	
	/**
	 * Asset class weights for each title, keyed by title code and then by asset allocation item
	 * code.
	 */
	private static Map<String, Map<String, Double>> detMapACt(List<? extends TitoloType> listaTitoli) {
		Map<String, Map<String, Double>> mact = new HashMap<String, Map<String, Double>>();
		TitoloType t;
		Iterator iterator;
		GestoreMappatura gm  = GestoreMappatura.getInstance();
		Map<String, Double> mac;

		iterator = listaTitoli.iterator();
		while (iterator.hasNext()) {
			t = (TitoloType) iterator.next();

			// determino l'asset allocation del titolo
			String codice = t.getCodice();
			String codMap = GestoreTitoli.getInstance().getCodiceMappatura(codice);
			it.eltavan.paaengine.model.impl.AssetAllocation aa = gm.getAATitolo(codMap, false);

			// salto i titoli senza asset allocation
			if(aa == null)
				continue;

			// analizzo ogni singolo asset allocation item
			it.eltavan.paaengine.model.impl.AssetAllocationItem aaiPAA;
			for (Iterator iter = aa.getAssetAllocationItem().iterator(); iter.hasNext();) {
				aaiPAA = (it.eltavan.paaengine.model.impl.AssetAllocationItem) iter.next();

				// Items are merged per title code. A code repeated in listaTitoli adds to the same
				// map, and a repeated item code overwrites the earlier weight.
				mac = mact.get(codice);
				if(mac != null) {
					mac.put(aaiPAA.getCodice(), aaiPAA.getPeso());
				} else {
					mac = new HashMap<String, Double>();
					mac.put(aaiPAA.getCodice(), aaiPAA.getPeso());
					mact.put(codice, mac);
				}
			}
		}
		return mact;
	}


	/**
	 * <p>Aggiunge il vincolo di CVaR sulla soglia di rischio di mercato.
	 * 
	 * <p>Nel caso della migliorativa la soglia tiene conto della parte
	 * fissa dei titoli con peso minimo positivo e viene riportata nei parametri.
	 * 
	 * @param richiesta51 richiesta in elaborazione
	 * @param parametri parametri della sessione di picking con la soglia di rischio
	 * @param listaVincoli vincoli gia' definiti
	 * @param listaTitoli titoli del picking
	 * @param isMigliorativa true per la migliorativa
	 * @param strategiaConVincoloReiterabile non utilizzato
	 * @return la lista dei vincoli con quello di CVaR aggiunto
	 */
	public static List<VincoloPPE> caricaVincoloCvar(
			Richiesta51 richiesta51,
			ParametriSessionePicking parametri, 
			List<? extends VincoloType> listaVincoli, 
			List<? extends TitoloType> listaTitoli, 
			boolean isMigliorativa, 
			boolean strategiaConVincoloReiterabile) {

		List<VincoloPPE> listVincoloPPE = convertiListaVincoli(listaVincoli);

		ListIterator<? extends TitoloType> listTitoloIterator = null;
		TitoloPPE titoloPPE = null;

		// per il cliente 6 la soglia e' ridotta a 1/10
		double sogliaCVar = (!Util.isCliente6() ? parametri.getRischioMercato() : parametri.getRischioMercato() / 10d);
		
		if(isMigliorativa){
			
			// la soglia e' la somma del CVaR della parte fissa dei titoli (peso minimo)
			// e della soglia corretta sulla parte restante
			double cVarFisso=0d;
			double pesiFissi=0d;
			double cVarMin=Double.MAX_VALUE, min, max;
			
			for (listTitoloIterator = listaTitoli.listIterator(); listTitoloIterator.hasNext();) {
				titoloPPE = (TitoloPPE) listTitoloIterator.next();
				
				min = titoloPPE.getMin();
				max = titoloPPE.getMax();
				// Titles with min or max equal to -1 contribute neither to the fixed CVaR nor to
				// the fixed weight.
				if(min == -1 || max == -1)
					continue;

				cVarMin = Math.min(cVarMin, titoloPPE.getCvar());
				if(min > 0d){
					cVarFisso += (titoloPPE.getCvar() * min);
					pesiFissi += min;
				}
						
			} // for - scorrere tra titoli
			
			// ricalcolo il nuovo valore
			sogliaCVar = cVarFisso + (1 - pesiFissi) * sogliaCVar * PPEVariablesI.VALORE_CORREZIONE_SOGLIA_MIGLIORATIVA_RM.doubleValue();
			
			// The adjusted value is written back into parametri, so any later reader of
			// getRischioMercato sees it. A second call for the migliorativa would start from the
			// adjusted value instead of the original one.
			parametri.setRischioMercato(sogliaCVar);
		}
		
		// ora che ho impostato il valore di CVar vado a costruire il vincolo
		VincoloPPE vincoloPPE = new VincoloPPE();
		vincoloPPE.setTipoVincolo(2);
		// di tipo minore 
		vincoloPPE.setTipoConfronto(1);

			double coefficienteConversioneVar = PPEVariablesI.COEFFICIENTE_CONVERSIONE_VAR.doubleValue();
			// The constraint limit is the CVaR threshold times the conversion coefficient, as an
			// upper bound of tipoVincolo 2.
			vincoloPPE.setLimite(coefficienteConversioneVar * sogliaCVar);

		vincoloPPE.settaVincoloCvar(richiesta51, listaTitoli, isMigliorativa);

		// tag sul vincolo
		vincoloPPE.setTag(isMigliorativa ? "cVar migl" : "cVar");
		
		// lo aggiungo
		listVincoloPPE.add(vincoloPPE);
		return listVincoloPPE;
	}
	
	
	// ********************************************************************************************************
	// ROUTINE PER COMPATTARE I VINCOLI DI UGUAGLIANZA, MAGGIORE ED UGUALE
	// ********************************************************************************************************

	/**
	 * Cancello tutti i vincoli analoghi di uguaglianza sul singolo titolo.
	 * 
	 * @param listaVincoli
	 * @return la lista dei vincoli compattata
	 */
	public static List<VincoloPPE> compattaVincoliUguaglianza(List<? extends VincoloType> listaVincoli) {

		List<VincoloPPE> listVincoloPPE = convertiListaVincoli(listaVincoli);
		VincoloPPE vincoloPPE;
		List<VincoloPPE> copiaListVincoloPPE;
		ListIterator<VincoloPPE> listIterator;

		if (listVincoloPPE != null) {
			// nel filtraggio uso la copia come riferimento
			copiaListVincoloPPE = new ArrayList<VincoloPPE>(listVincoloPPE);
			for (listIterator = copiaListVincoloPPE.listIterator(); listIterator.hasNext();) {
				vincoloPPE = listIterator.next();
				// verifico se è una tipologia uguale
				if (vincoloPPE.getTipoConfronto() != 0 
							|| !GestorePPEUtils.isExactlyOneElementOneEqual(vincoloPPE.getValori()))
						continue;				

				eliminaVincoliAnaloghiUguaglianza(vincoloPPE, listVincoloPPE);
				
			} // for analisi vincoli
		} // if listVincoloPPE esiste

		return listVincoloPPE;
	}

	/***
	 * Analizza i vincoli di tipo maggiore uguale e minore uguale eliminando
	 * quelli inutili
	 * 
	 * @param listaVincoli
	 * @return la lista dei vincoli compattata
	 */
	public static List<VincoloPPE> compattaVincoliMaggioreMinore(List<? extends VincoloType> listaVincoli) {

		List<VincoloPPE> listVincoloPPE = convertiListaVincoli(listaVincoli);
		VincoloPPE vincoloPPE, vincoloPPECorrente;
		List<VincoloPPE> listaVincoliAnaloghiMinore, listaVincoliAnaloghiMaggiore;
		ListIterator<VincoloPPE> listIterator1, listIterator2;
		if (listVincoloPPE != null) {
			for (listIterator1 = listVincoloPPE.listIterator(); listIterator1.hasNext();) {
				vincoloPPE = listIterator1.next();

				// verifico se è una tipologia minore o maggiore
				if (vincoloPPE.getTipoConfronto() == 1
						&& GestorePPEUtils.isExactlyOneElementOneEqual(vincoloPPE.getValori())) {

					listaVincoliAnaloghiMinore = GestorePPEUtils.getVincoliAnaloghiMinore(vincoloPPE,
							listVincoloPPE);
					if (!listaVincoliAnaloghiMinore.isEmpty()) {
						for (listIterator2 = listaVincoliAnaloghiMinore.listIterator(); listIterator2.hasNext();) {
							vincoloPPECorrente = listIterator2.next();
							// For an upper-bound constraint, the one with the higher limit is the
							// looser one, so it is removed when an analogous constraint has a
							// lower limit. Equal limits remove neither, so both stay.
							if (vincoloPPE.getLimite() > vincoloPPECorrente.getLimite()) {
								listIterator1.remove();
								break;
							}
						}
					}

				} else if (vincoloPPE.getTipoConfronto() == 2
						&& GestorePPEUtils.isExactlyOneElementOneEqual(vincoloPPE.getValori())) {

					listaVincoliAnaloghiMaggiore = getVincoliAnaloghiMaggiore(vincoloPPE, listVincoloPPE);
					if (!listaVincoliAnaloghiMaggiore.isEmpty()) {
						for (listIterator2 = listaVincoliAnaloghiMaggiore.listIterator(); listIterator2.hasNext();) {
							vincoloPPECorrente = listIterator2.next();
							// For a lower-bound constraint, the one with the lower limit is the
							// looser one and is removed. Equal limits keep both.
							if (vincoloPPE.getLimite() < vincoloPPECorrente.getLimite()) {
								listIterator1.remove();
								break;
							}
						}
					}

				} // if vincolo tipo maggior/minore uguale

			} // for ogni singolo vincoli

		} // se lista vincoli esistente

		return listVincoloPPE;
	}

	/***
	 * Analizza i vincoli di tipo maggiore uguale e minore uguale eliminando
	 * quelli inutili, escludendo i vincoli di tipo 1
	 * 
	 * @param listaVincoli
	 * @return la lista dei vincoli compattata
	 */
	public static List<VincoloPPE> compattaVincoliMaggioreMinoreNonCommerciali(List<? extends VincoloType> listaVincoli) {
		List<VincoloPPE> listVincoloPPE = convertiListaVincoli(listaVincoli);
		VincoloPPE vincoloPPE, vincoloPPECorrente;
		List<VincoloPPE> listaVincoliAnaloghiMinore, listaVincoliAnaloghiMaggiore;
		ListIterator<VincoloPPE> listIterator1, listIterator2;
		if (listVincoloPPE != null) {
			for (listIterator1 = listVincoloPPE.listIterator(); listIterator1.hasNext();) {
				vincoloPPE = listIterator1.next();

				// verifico se è una tipologia minore o maggiore
				if (vincoloPPE.getTipoVincolo() != 1
							&& vincoloPPE.getTipoConfronto() == 1
							&& GestorePPEUtils.isExactlyOneElementOneEqual(vincoloPPE.getValori())) {

					listaVincoliAnaloghiMinore = GestorePPEUtils.getVincoliAnaloghiMinore(vincoloPPE,
							listVincoloPPE);
					if (!listaVincoliAnaloghiMinore.isEmpty()) {
						for (listIterator2 = listaVincoliAnaloghiMinore.listIterator(); listIterator2.hasNext();) {
							vincoloPPECorrente = listIterator2.next();
							if (vincoloPPE.getTipoVincolo() != 1
									&& vincoloPPE.getLimite() > vincoloPPECorrente.getLimite()) {
								listIterator1.remove();
								break;
							}
						}
					}

				} else if (vincoloPPE.getTipoVincolo() != 1
							&& vincoloPPE.getTipoConfronto() == 2
							&& GestorePPEUtils.isExactlyOneElementOneEqual(vincoloPPE.getValori())) {

					listaVincoliAnaloghiMaggiore = getVincoliAnaloghiMaggiore(vincoloPPE, listVincoloPPE);
					if (!listaVincoliAnaloghiMaggiore.isEmpty()) {
						for (listIterator2 = listaVincoliAnaloghiMaggiore.listIterator(); listIterator2.hasNext();) {
							vincoloPPECorrente = listIterator2.next();
							if (vincoloPPE.getTipoVincolo() != 1
									&& vincoloPPE.getLimite() < vincoloPPECorrente.getLimite()) {
								listIterator1.remove();
								break;
							}
						}
					}

				} // if vincolo tipo maggior/minore uguale

			} // for ogni singolo vincoli

		} // se lista vincoli esistente

		return listVincoloPPE;
	}

	
	
	/**
	 * Saldo-by-saldo CTV difference between picking and original, keyed by the complete code of
	 * the picking saldo.
	 */
	private static PtfIsr determinaPtfDelta(PtfIsr ptfPicking, PtfIsr ptfOriginale) {
		if (ptfPicking == null || ptfOriginale == null)
			return null;
		
		PtfIsr ptfDelta = new PtfIsr();
		List<Saldo> saldiPicking = ptfPicking.getSaldi();
		List<Saldo> saldiOriginali = ptfOriginale.getSaldi();
		
		// Null saldi lists give an empty delta portfolio, not null. Only null portfolios give
		// null.
		if (saldiPicking == null || saldiOriginali == null)
			return ptfDelta;
		
		// differenza di CTV saldo per saldo
		for (int i=0; i<saldiPicking.size(); i++) {
			String codice = ((SaldoSuitability)saldiPicking.get(i)).getCodiceCompleto();
			double ctvPicking = ((SaldoSuitability)saldiPicking.get(i)).getCtv();
			// Saldi are paired by position, so the original portfolio must list at least as many
			// saldi as picking, in the same order. The delta can be negative: 1000 in picking
			// against 1500 originally gives -500.
			double ctvOriginale = ((SaldoSuitability)saldiOriginali.get(i)).getCtv();
			double ctvDelta = ctvPicking - ctvOriginale;
			
			SaldoSuitability saldo = new SaldoSuitability(codice, ctvDelta, 0, 0, null, null);
			ptfDelta.add(saldo);
		}
		
		return ptfDelta;
	}

	/**
	 * The four portfolios go in the order old, delta, new, kept. FlagBisogni stays 1R unless
	 * servizio matches private or corporate, ignoring case; a null servizio keeps 1R.
	 */
	public static Messaggio valorizzaRichiesta43(Richiesta51 richiesta51,PtfIsr ptfOld,PtfIsr ptfDelta,PtfIsr ptfNew){
		Messaggio messaggio = new Messaggio();

		Richiesta43 richiesta43 = new Richiesta43();
		richiesta43.setParametriMifid(richiesta51.getParametriMifid());
		
		// default
		richiesta43.setFlagBisogni("1R"); //nel caso di retail valorizzasempre 1R
		
		String servizio = richiesta51.getParametriMifid().getServizio();
		if (servizio != null && (servizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_PRIVATE.getValue()) || servizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_CORPORATE.getValue()))) //cliente private
			richiesta43.setFlagBisogni("1P");
		
		
		
		// The kept portion is derived from the old and new portfolios, not from the delta.
		PtfIsr ptfMantengo = valorizzaPtfMantengo(ptfOld,ptfNew);
		richiesta43.setPortafoglio1(ptfOld);
		richiesta43.setPortafoglio2(ptfDelta);
		richiesta43.setPortafoglio3(ptfNew);
		richiesta43.setPortafoglio4(ptfMantengo);
		
		
		
		richiesta43.setPtfTarget(richiesta51.getPtfTargetAC());
		richiesta43.setPtfTargetBisogni(richiesta51.getPtfTargetBisogniDeterminato());
		
		messaggio.setRichiesta(richiesta43);
		
		return messaggio;
	}

	/**
	 * Keeps, for each old saldo matched by codice completo (ignoring case) in the new portfolio, a
	 * clone of the new saldo with the smaller of the two ctv values. Example: old 1000 and new 600
	 * keep 600. Saldi present in only one portfolio are dropped, and only the first match in
	 * ptfNew counts.
	 */
	private static PtfIsr valorizzaPtfMantengo(PtfIsr ptfOld,PtfIsr ptfNew){
		PtfIsr ptfMantengo = new PtfIsr();
		for (Object s1:ptfOld.getSaldi()) {
			SaldoSuitability saldoOld = (SaldoSuitability)s1;
			for (Object s2:ptfNew.getSaldi()) {
				SaldoSuitability saldoNew = (SaldoSuitability)s2;
				if (saldoOld.getCodiceCompleto().equalsIgnoreCase(saldoNew.getCodiceCompleto())) {
					SaldoSuitability saldoMantengo = (SaldoSuitability)saldoNew.clone();
					double ctvMantengo = Math.min(saldoOld.getCtv(), saldoNew.getCtv());
					saldoMantengo.setCtv(ctvMantengo);
					saldoMantengo.trovaTitolo();
					ptfMantengo.add(saldoMantengo);
					break;
				}
			}
		}
		
		return ptfMantengo;
	}
	
	
	
	
	/**
	 * Metodo che effettua tutte le verifiche relative alla parte DELTA del portafoglio in essere.
	 */
	public static Double determinaParteDelta(Richiesta51 richiesta51) throws RiskEngineException {
		PtfIsr orig = richiesta51.getPtfInEssere();
		PtfIsr delta = richiesta51.getPtfInEssereDelta();
		PtfIsr ptfMantengo =  Richiesta51.getPtfMantengo(orig, delta);
		// ptfMantengo is stored on the request before the check, so it stays set even when the
		// method throws.
		richiesta51.setPtfMantengo(ptfMantengo);
			
		// The kept value adds three sources: the kept portfolio, illiquid holdings kept in the
		// current portfolio, and vincoli in the request.
		double ctvMantengoComplessivo = GestorePortafogliSE.getCtvPtf(ptfMantengo) +		
									    GestorePPEUtils.calcolaCtvComponenteMantengoDaIlliquidiMantengoInPtfInEssere(richiesta51,null) +
									    GestorePPEUtils.calcolaCtvComponenteMantengoDaVincoliInRichiesta(richiesta51);

		
	    // The delta is clamped at zero. Example: investable 100000 and kept 30000 + 5000 + 0 give
	    // a delta of 65000; kept 120000 gives 0 and the exception below.
	    Double parteDelta = new Double(Math.max(richiesta51.getParametriPicking().getImportoInvestibile().doubleValue() - ctvMantengoComplessivo,0));
	    
	    // 1.1) controllo se ctv mantengo complessivo sia maggiore o uguale a importo investibile
	    if (parteDelta.doubleValue() == 0) {
	    	throw new RiskEngineException(logger,1,"controvalore totale delle posizioni in mantengo maggiore o uguale ad importo investibile - (1.1)");
	    }
	    return parteDelta;
	}
	
	/**
	 * Returns the first band in collection order that bounds both adherence and patrimonio, so
	 * iteration order decides between several matches. The default band and bands without a
	 * non-empty algorithm are skipped. A null or empty collection gives null.
	 */
	public static FasciaAderenza detFasciaAd(double ad,double patrimonio,Collection<FasciaAderenza> fasceAderenza) {
		if((fasceAderenza == null) || (fasceAderenza.size() == 0))
			return null;
		
		Iterator iterator = fasceAderenza.iterator();
		while(iterator.hasNext()){
			FasciaAderenza fasciaAderenza = (FasciaAderenza)iterator.next();
			if (PPEVariablesI.COD_FASCIA_AD_DEFAULT.getValue().equalsIgnoreCase(fasciaAderenza.getCodiceFasciaAderenza()))
				continue;
			
			
			// Passes only when the algorithm is non-null and not the empty string.
			if((fasciaAderenza.getAlgoritmoAderenza() != null) && ((fasciaAderenza.getAlgoritmoAderenza() == null) || !"".equals(fasciaAderenza.getAlgoritmoAderenza())))
				if((ad <= fasciaAderenza.getMaxAderenzaPtfOld()) && (patrimonio <= fasciaAderenza.getMaxPatrimonio())){
					logger.debug("fascia: " + fasciaAderenza);
					return fasciaAderenza;
				}
		}
		
		return null;
	}
	
	public static FasciaAderenza detFasciaAd(String codice,double patrimonio,Collection<FasciaAderenza> fasceAderenza) {
		if((codice == null) || (fasceAderenza == null) || (fasceAderenza.size() == 0))
			return null;
		
		// A patrimonio of -1 switches to lookup by code and ignores patrimonio. Any other value
		// ignores codice, though codice must still be non-null, and returns the first band whose
		// max patrimonio is at least patrimonio. Here the default band is not skipped.
		if (patrimonio == -1){
			Iterator iterator = fasceAderenza.iterator();
			while(iterator.hasNext()){
				FasciaAderenza fasciaAderenza = (FasciaAderenza)iterator.next();
				if(codice.equalsIgnoreCase(fasciaAderenza.getCodiceFasciaAderenza())){
					return fasciaAderenza;
				}
			}
		}
		else{
			Iterator iterator = fasceAderenza.iterator();
			while(iterator.hasNext()){
				FasciaAderenza fasciaAderenza = (FasciaAderenza)iterator.next();
				if(patrimonio <= fasciaAderenza.getMaxPatrimonio()){
					logger.debug("fascia: " + fasciaAderenza);
					return fasciaAderenza;
				}
			}
		}
		
		return null;
	}

	/**
	 * A portfolio counts as empty when it is null, has no saldi, or every saldo is the current
	 * account or has ctv of zero or less.
	 */
	public static boolean isPtfVuotoOcc(PtfIsr ptf) {
		if ((ptf == null) || (ptf.getSaldi().size() == 0))
			return true;	
		if (ptf.getSaldi().size() == 1) {
			SaldoSuitability s = (SaldoSuitability) ptf.getSaldi().get(0);
			if (isCC(s) || s.getCtv() <= 0)
				return true;
			else
				return false;
		}
		Iterator iterator = ptf.getSaldi().iterator();
		while (iterator.hasNext()) {
			SaldoSuitability s = (SaldoSuitability)iterator.next();
			if (!isCC(s) && s.getCtv() > 0)
				return false;
		}		
		return true;		
	}
	
	/**
	 * The delta counts as empty only when every ctv is zero or NaN. A negative ctv makes it
	 * non-empty, and the current account gets no exemption here, unlike isPtfVuotoOcc.
	 */
	public static boolean isPtfDeltaVuotoOcc(PtfIsr ptfDelta) {
		if ((ptfDelta == null) || (ptfDelta.getSaldi().size() == 0))
			return true;

		Iterator iterator = ptfDelta.getSaldi().iterator();
		while (iterator.hasNext()) {
			SaldoSuitability s = (SaldoSuitability)iterator.next();
			double ctv = s.getCtv();
			if (!Double.isNaN(ctv) && ctv != 0)
				return false;
		}		
		
		if (ptfDelta.getSaldi().size() == 1) {
			SaldoSuitability s = (SaldoSuitability) ptfDelta.getSaldi().get(0);
			if (isCC(s))
				return true;
			else
				return true;
		}

		return true;		
	}
	
	private static boolean isCC(SaldoSuitability s) {
		// The constant is the receiver, so a null codice catalogo gives false instead of a
		// NullPointerException.
		return PPEVariablesI.COD_CC.getValue().equalsIgnoreCase(s.getCodiceCatalogo());
	}
	
	/**
	 * METODO CHE RESTITUISCE UNA LISTA DI VINCOLI STANDARD DI CUI UNO SOLO AGGREGA 
	 * I VALORI DI TUTTI QUEI VINCOLI PER FONDI A PUZZLE REALI.
	 */
	public static List<VincoloPPE> aggiornaVincoliSuFondiPz(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli, List<? extends VincoloType> listaVincoli) {
		
		// Only the first vincolo whose analogous group on puzzle funds has more than one member
		// gets the summed limit; after that, afterFirstTime stays true and later groups skip the
		// sum. Example: analogous limits 10, 15 and 5 give that vincolo a limit of 30. Null or
		// empty lists give an empty result.
		List<VincoloPPE> listaVincoliPPE = new ArrayList<VincoloPPE>();
		
		boolean afterFirstTime = false;
		
		
		if (listaVincoli == null || listaVincoli.isEmpty() ||
		    listaTitoli == null || listaTitoli.isEmpty()) {
			return listaVincoliPPE;
		}
		else {

			double limiteTotaleCorrente = 0;

			listaVincoliPPE = convertiListaVincoli(listaVincoli);
			ListIterator<? extends VincoloType> listaVincoliIterator = listaVincoli.listIterator();
			while (listaVincoliIterator.hasNext()) {
				// Every element of listaVincoli is cast to VincoloPPE, so any other VincoloType
				// here throws ClassCastException.
				VincoloPPE vincoloPPE = (VincoloPPE)listaVincoliIterator.next();

				List<VincoloPPE> listaVincoliAnaloghiSuFondiPz = getVincoliAnaloghiSuFondiPz(vincoloPPE,listaTitoli,listaVincoliPPE);

				if (listaVincoliAnaloghiSuFondiPz.size() > 1 && listaVincoliAnaloghiSuFondiPz != null && listaVincoliAnaloghiSuFondiPz.size() >= 1) {
					ListIterator<VincoloPPE> listaVincoliAnaloghiSuFondiPzIterator = listaVincoliAnaloghiSuFondiPz.listIterator();
					double limiteTotale = 0;

                    if (!afterFirstTime) {
                        // sommare
                        limiteTotaleCorrente = 0;
                        while (listaVincoliAnaloghiSuFondiPzIterator.hasNext()) {
                            VincoloPPE vincoloPPECorrente = listaVincoliAnaloghiSuFondiPzIterator.next();
                            limiteTotaleCorrente = limiteTotaleCorrente + vincoloPPECorrente.getLimite();

                            afterFirstTime = true;
                        }
                        vincoloPPE.setLimite(limiteTotaleCorrente);

                        limiteTotale = limiteTotaleCorrente;
                    } else {
                        // impostare il limiteTotale
                        vincoloPPE.setLimite(limiteTotale);
                    }
				}
			}

			return listaVincoliPPE;
		}
	}
	
	/**
	 * Carica i vincoli rappresentati da titoli in portafoglio in essere
	 * @param listaVincoliPPE
	 * @throws RiskEngineException 
	 */
	private static void  caricaVincoliDaPtfInEssere(Richiesta51 richiesta51,
			                              List<VincoloPPE> listaVincoliPPE,List<? extends TitoloType> listaTitoli) throws RiskEngineException{
	
		// estendo vincoli anche a titoli in ptf in essere.
		if (listaTitoli != null && listaTitoli.size() > 0) {			
			ListIterator<? extends TitoloType> listaTitoliIterator = listaTitoli.listIterator();
			while (listaTitoliIterator.hasNext()) {
				// Titoli absent from infoTitoliMap, or not in the current portfolio, get no
				// vincolo from the portfolio.
				TitoloPPE titoloPPE = (TitoloPPE)listaTitoliIterator.next();
				String codiceTitolo = titoloPPE.getCodice();
				InfoTitoloPPE infoTitoloPPE = richiesta51.getInfoTitoliMap().get(codiceTitolo);
				if (infoTitoloPPE != null && infoTitoloPPE.isTitoloInPtfInEssere()) { // solo se nel ptf
					Vincolo vincolo = new Vincolo();
					vincolo.initVincoloDaPTFInEssere(richiesta51,codiceTitolo);
					vincolo.setTag("ptf");
					// 2.3) lo comunico ai container di riferimento
					GestoreVincoli.getInstance().checkAddVincolo(richiesta51, vincolo, false,false,listaVincoliPPE,listaTitoli,0,-1,Integer.MAX_VALUE);
				}
			}		
		}

	}
	
	/**
	 * Carica i vincoli dalla strategia
	 * @throws RiskEngineException 
	 */
	private static void caricaVincoliDaStrategia(Richiesta51 richiesta51,List<VincoloPPE> listaVincoliPPE,List<? extends TitoloType> listaTitoli) throws RiskEngineException {	
		
		Strategia strategia = richiesta51.getStrategiaEffettiva();
		List<VincoloEsteso> listaVincoliStrategia = strategia.getVincoli();
		ListIterator<VincoloEsteso> listaVincoliStrategiaIterator = listaVincoliStrategia.listIterator();
		while (listaVincoliStrategiaIterator.hasNext()) {
			// A vincolo listed as both num max and alternative records its ISINs and numeric limit
			// first, then produces only the two alternative vincoli, with tipo 6 and 7.
			VincoloEsteso vincoloEsteso = listaVincoliStrategiaIterator.next();
			
			if (Util.isCliente3() && richiesta51.getVincIgn().contains(vincoloEsteso))
				continue;

			String tag = "strategia";
			int numeroMassimo = Integer.MAX_VALUE;
			
			if (Util.isCliente6()) {
				if (richiesta51.getVincNumMax().contains(vincoloEsteso)) {
					determinaTitInVincNumMax(richiesta51,vincoloEsteso.getItems());
					checkVincRicPerVincNumMax(richiesta51); 
					numeroMassimo = vincoloEsteso.getNumeroMassimo();
					tag = "num max";
				}
				if (richiesta51.getVincAlt().contains(vincoloEsteso)) {
					manageVincolo(richiesta51,vincoloEsteso,vincoloEsteso.getItems(),listaVincoliPPE,listaTitoli,vincoloEsteso.getNumeroMassimo(),"alternativi lista 1",6);
					manageVincolo(richiesta51,vincoloEsteso,vincoloEsteso.getItems2(),listaVincoliPPE,listaTitoli,vincoloEsteso.getNumeroMassimo2(),"alternativi lista 2",7);
					continue;
				}
			}
			
            List<ItemVincolo> listaItemVincolo = vincoloEsteso.getItems();
            // reiteraVincolo equal to 1 maps to tipo 1; any other value maps to 0.
            manageVincolo(richiesta51,vincoloEsteso,listaItemVincolo,listaVincoliPPE,listaTitoli,numeroMassimo,tag,vincoloEsteso.getReiteraVincolo() == 1 ? 1 : 0);
		}
		
	}

	/**
	 * Only items whose attributo is ISIN, ignoring case, add their valore. A null list does
	 * nothing.
	 */
	private static void determinaTitInVincNumMax(Richiesta51 richiesta51, List<ItemVincolo> liv) {
		if (liv == null)
			return;
        Iterator iterator = liv.iterator();
        while(iterator.hasNext()){
        	ItemVincolo itemVincolo = (ItemVincolo)iterator.next();
        	String attributo = itemVincolo.getAttributo();
        	String valore = itemVincolo.getValore();
            if("ISIN".equalsIgnoreCase(attributo))
            	richiesta51.getTitInVincNumMax().add(valore);
        }		
	}

	private static void manageVincolo(Richiesta51 richiesta51,
			                         VincoloEsteso vincoloEsteso,
			                         List<ItemVincolo> listaItemVincolo,
			                         List<VincoloPPE> listaVincoliPPE,
			                         List<? extends TitoloType> listaTitoli,
			                         int vincoloNumMax,
			                         String tag,
			                         int tipoVincolo) throws RiskEngineException {
		// Items and tag are set on the value from cloneMe, not on vincoloEsteso, so the two
		// alternative calls can carry different item lists. reiteraVincolo is set on the copy
		// explicitly.
		VincoloEsteso copiaVincoloEsteso = vincoloEsteso.cloneMe();
		/** l'assegnamento riportato sotto garantisce iterabilità*/
		int reiteraVincolo = vincoloEsteso.getReiteraVincolo();
		copiaVincoloEsteso.setReiteraVincolo(reiteraVincolo);

		Vincolo vincolo = copiaVincoloEsteso;
		vincolo.setItems(listaItemVincolo);
		// 2.4) inizializza il vincolo del portale con i campi standard di RTEngine.VincoloPPE
		vincolo.initVincoloEsplicito(richiesta51);
		vincolo.setTag(tag);
		// 2.5) lo comunico ai container di riferimento
		GestoreVincoli.getInstance().checkAddVincolo(richiesta51, vincolo, false,true,listaVincoliPPE,listaTitoli,tipoVincolo,1,vincoloNumMax);
	}
	
	/**
	 * Per ogni titolo in vincolo di "esclusione acquistabili" viene inserito un vincolo nullo appartenente alla lista dei vincoli NEW.
	 * Il vincolo nullo contiene il titolo oggetto del vincolo.
	 */
	public static List<VincoloPPE> caricaVincoliPerTitoliInVincoloEsclusioneACinRichiesta( Richiesta51 richiesta51,
			                                                                                List<? extends TitoloType> listaTitoli,
												                                            List<? extends VincoloType> listaVincoli,
												                                            ParametriSessionePicking parametri) throws RiskEngineException{
		

		// Each eligible titolo gets its own zero-weight vincolo (min 0, max 0, PERC) of type NEW.
		// Titoli without info or already in mantengo are skipped.
		List<VincoloPPE> listVincoliPPE = convertiListaVincoli(listaVincoli);

		if (listaTitoli != null && listaTitoli.size() > 0) {
			Map<String,InfoTitoloPPE> infoTitoliMap = richiesta51.getInfoTitoliMap();
			ListIterator<? extends TitoloType> listaTitoliIterator = listaTitoli.listIterator();
			
			boolean newAderenzaMinimaAdottata = false;
			
			while (listaTitoliIterator.hasNext()){
				TitoloPPE titoloPPE = (TitoloPPE)listaTitoliIterator.next();

				String codiceTitolo = titoloPPE.getCodice();
				InfoTitoloPPE infoTitoloPPE = infoTitoliMap.get(codiceTitolo); //ricava l'infoTitoloPPE
				
				VincoloEsteso vincolo = new VincoloEsteso();
				
				List<ItemVincolo> listaItemVincolo = new ArrayList<ItemVincolo>();

				ItemVincolo itemVincolo = new ItemVincolo();
				itemVincolo.setAttributo("ISIN");
				itemVincolo.setValore(codiceTitolo);
				listaItemVincolo.add(itemVincolo);
				
				vincolo.setMin(0);
				vincolo.setMax(0);
								
				vincolo.setItems(listaItemVincolo);
				vincolo.setUnita("PERC");

				if (infoTitoloPPE != null) {
					if (!infoTitoloPPE.isTitoloInMantengo() && infoTitoloPPE.isTitoloMappatoAssetTypeAltroPerVincoloEsclusioneACinRichiesta()) {
						vincolo.setTipo("NEW"); //vincoli nuovi cioè non in mantengo (vengono pertanto sottratti all'harmonized ptf).
						GestoreVincoli.getInstance().checkAddVincolo(richiesta51,vincolo,false,false,listVincoliPPE,listaTitoli,0,0,Integer.MAX_VALUE);
						// The minimum adherence is applied at most once, and never under cliente6.
						// The flag is set in both cases, so the check runs only for the first
						// eligible titolo.
						if (!newAderenzaMinimaAdottata) { 
							if (!Util.isCliente6())
								parametri.setAderenza((PPEVariablesI.ADERENZA_MINIMA_ESCLUSIONE_AC_IN_RICHIESTA.doubleValue()));
							newAderenzaMinimaAdottata = true; //su parametri da input è stata impostata almeno una volta l'aderenza minima di default per l'esclusione della classe di attivi in richiesta.
						}
					}	
				}					
			}
	
		}		
		return listVincoliPPE;
	}
	
	
	/**
	 * Aggiunge un unico vincolo NEW sui titoli non in mantengo mappati su asset type Altro.
	 */
	public static List<VincoloPPE> caricaVincoloPerTitoliNonInMantengoMappatiAssetTypeAltro(Richiesta51 richiesta51,List<? extends TitoloType> listaTitoli,List<? extends VincoloType> listaVincoli) throws RiskEngineException{

		List<VincoloPPE> listVincoliPPE = convertiListaVincoli(listaVincoli); 

		if (listaTitoli != null && listaTitoli.size() > 0) {
			Map<String,InfoTitoloPPE> infoTitoliMap = richiesta51.getInfoTitoliMap();
			
			ListIterator<? extends TitoloType> listaTitoliIterator = listaTitoli.listIterator();
			// All eligible ISINs go into one shared vincolo, which is added only when at least one
			// titolo qualifies.
			List<ItemVincolo> listaItemVincolo = new ArrayList<ItemVincolo>();
			
			VincoloEsteso vincolo = new VincoloEsteso(); 
			
			while (listaTitoliIterator.hasNext()){
				TitoloPPE titoloPPE = (TitoloPPE)listaTitoliIterator.next();

				String codiceTitolo = titoloPPE.getCodice();
				InfoTitoloPPE infoTitoloPPE = infoTitoliMap.get(codiceTitolo); //ricava l'infoTitoloPPE
				
				if (infoTitoloPPE != null) {
					if (!infoTitoloPPE.isTitoloInMantengo() && infoTitoloPPE.isTitoloMappatoAssetTypeAltro()) {
						
						ItemVincolo itemVincolo = new ItemVincolo();
						itemVincolo.setAttributo("ISIN");
						itemVincolo.setValore(codiceTitolo);
						listaItemVincolo.add(itemVincolo);
						
						if (Util.isCliente6())
							logger.debug("Il titolo " + codiceTitolo + " rientra nel vincolo di contenimento Asset Class Altro con minimo: " + PPEVariablesI.MIN_VINCOLO_TITOLI_MAPPATI_ASSET_TYPE_ALTRO.doubleValue() + " e massimo: " + PPEVariablesI.MAX_VINCOLO_TITOLI_MAPPATI_ASSET_TYPE_ALTRO.doubleValue());
					}
				}					
			}
			
			
			if (listaItemVincolo.size() > 0) {
				double minVincolo = PPEVariablesI.MIN_VINCOLO_TITOLI_MAPPATI_ASSET_TYPE_ALTRO.doubleValue();
				if (minVincolo == 0)
					minVincolo = -1; // stesso principio del cuponato per l'ottimizzatore

				vincolo.setMin(minVincolo); // stesso principio del cuponato per l'ottimizzatore  
				vincolo.setMax(PPEVariablesI.MAX_VINCOLO_TITOLI_MAPPATI_ASSET_TYPE_ALTRO.doubleValue());
				vincolo.setItems(listaItemVincolo);
				vincolo.setUnita("PERC");
				
				vincolo.setTipo("NEW"); //vincoli nuovi cioè non in mantengo (vengono pertanto sottratti all'harmonized ptf).
				GestoreVincoli.getInstance().checkAddVincolo(richiesta51,vincolo,false,false,listVincoliPPE,listaTitoli,0,-1,Integer.MAX_VALUE);
			}
	
		}

		return listVincoliPPE;
	}

	
	/**
	 * Static helpers that build the PPE constraint list and, when the strategy's fixed DELTA
	 * constraints add up to 100%, shrink them to make room for securities that are kept.
	 */
	/**
	* Rimuove dal vincolo DELTA esteso gli item riguardanti il singolo titolo e ne riduce
	* il limite minimo e massimo della percentuale del delta del titolo presente
	* in ptf in essere da mantenere (convertendo in percentuale i vincoli espressi in valore).
	* @param richiesta51 Richiesta
	* @param vincoloEsteso Vincolo DELTA esteso
	* @param codiceTitolo Codice titolo
	* @param percInPtfDeltaTitoloInPtfInEssere Percentuale in delta ptf di titolo in ptf in essere
	*/
	private static void gestisciVincoloFiltroDeltaPerIsinDaStrategia(Richiesta51 richiesta51, VincoloEsteso vincoloEsteso, String codiceTitolo, double percInPtfDeltaTitoloInPtfInEssere) {
		// PER ISIN
		List<ItemVincolo> listaItemVincolo = vincoloEsteso.getItems();
		ListIterator<ItemVincolo> listaItemVincoloIterator = listaItemVincolo.listIterator();
		while (listaItemVincoloIterator.hasNext()) {
			ItemVincolo itemVincolo = listaItemVincoloIterator.next();
			String valore = itemVincolo.getValore();
			// Matching ignores case. Removing through the iterator avoids a
			// ConcurrentModificationException on the item list.
			if (valore.equalsIgnoreCase(codiceTitolo)) {
				listaItemVincoloIterator.remove();
			}
		}
		
		double newMin = -1;
		double newMax = -1;
		// Both branches subtract the security's share times the original limit, not the current
		// one. For example, PERC with min 0.30, minOriginale 0.30 and share 0.10 gives 0.30 - 0.03
		// = 0.27. Results are floored at 0.
		if ("PERC".equalsIgnoreCase(vincoloEsteso.getUnita())) {
			double oldMin = vincoloEsteso.getMin();
			double oldMax = vincoloEsteso.getMax();
			newMin = Math.max(0.0, oldMin - percInPtfDeltaTitoloInPtfInEssere * vincoloEsteso.getMinOriginale());
			newMax = Math.max(0.0, oldMax - percInPtfDeltaTitoloInPtfInEssere * vincoloEsteso.getMaxOriginale());
		} else {
			// Vincolo diverso da PERCENTUALE
			double ctvMantengoComplessivo = richiesta51.getCtvMantengo();
			double importoInvestibile = richiesta51.getImportoInvestibileOriginale();
			// Amount limits are turned into fractions of the delta portfolio. For example, an
			// investable amount of 100000 and a kept amount of 20000 give a delta of 80000. A min
			// of 40000 becomes 0.5, and with share 0.10 the new min is 0.5 - 0.05 = 0.45.
			double ctvPtfDelta = importoInvestibile - ctvMantengoComplessivo;
			double oldMinPerc = vincoloEsteso.getMin() / ctvPtfDelta;
			double oldMaxPerc = vincoloEsteso.getMax() / ctvPtfDelta;
			newMin = Math.max(0.0, oldMinPerc - percInPtfDeltaTitoloInPtfInEssere * (vincoloEsteso.getMinOriginale() / ctvPtfDelta));
			newMax = Math.max(0.0, oldMaxPerc - percInPtfDeltaTitoloInPtfInEssere * (vincoloEsteso.getMaxOriginale() / ctvPtfDelta));
			// The unit changes to PERC, so any later pass over this constraint takes the PERC
			// branch.
			vincoloEsteso.setUnita("PERC");
		}
		vincoloEsteso.setMin(newMin);
		vincoloEsteso.setMax(newMax);
	}

	
	/**
	* Riduce il limite minimo e massimo del vincolo DELTA esteso (non per ISIN)
	* della percentuale del delta del titolo presente in ptf in essere da mantenere
	* (convertendo in percentuale i vincoli espressi in valore).
	* @param richiesta51 Richiesta
	* @param vincoloEsteso Vincolo DELTA esteso
	* @param percInPtfDeltaTitoloInPtfInEssere Percentuale in delta ptf di titolo in ptf in essere
	*/
	private static void gestisciVincoloFiltroDeltaNonPerIsinDaStrategia(Richiesta51 richiesta51, VincoloEsteso vincoloEsteso, double percInPtfDeltaTitoloInPtfInEssere) {
		// NON PER ISIN
		List<ItemVincolo> listaItemVincolo = vincoloEsteso.getItems();
		ListIterator<ItemVincolo> listaItemVincoloIterator = listaItemVincolo.listIterator();
		// The limits are reduced once per item. A constraint with two items is reduced twice by
		// the same share.
		while (listaItemVincoloIterator.hasNext()) {
			// Rimodulo i limiti una volta per ogni item del vincolo
			listaItemVincoloIterator.next();
			double newMin = -1;
			double newMax = -1;
			if ("PERC".equalsIgnoreCase(vincoloEsteso.getUnita())) {
				double oldMin = vincoloEsteso.getMin();
				double oldMax = vincoloEsteso.getMax();
				newMin = Math.max(0.0, oldMin - percInPtfDeltaTitoloInPtfInEssere * vincoloEsteso.getMinOriginale());
				newMax = Math.max(0.0, oldMax - percInPtfDeltaTitoloInPtfInEssere * vincoloEsteso.getMaxOriginale());
			} else {
				// Vincolo diverso da PERCENTUALE
				double ctvMantengoComplessivo = richiesta51.getCtvMantengo();
				double importoInvestibile = richiesta51.getImportoInvestibileOriginale();
				double ctvPtfDelta = importoInvestibile - ctvMantengoComplessivo;
				double oldMinPerc = vincoloEsteso.getMin() / ctvPtfDelta;
				double oldMaxPerc = vincoloEsteso.getMax() / ctvPtfDelta;
				newMin = Math.max(0.0, oldMinPerc - percInPtfDeltaTitoloInPtfInEssere * (vincoloEsteso.getMinOriginale() / ctvPtfDelta));
				newMax = Math.max(0.0, oldMaxPerc - percInPtfDeltaTitoloInPtfInEssere * (vincoloEsteso.getMaxOriginale() / ctvPtfDelta));
				vincoloEsteso.setUnita("PERC");
			}
			vincoloEsteso.setMin(newMin);
			vincoloEsteso.setMax(newMax);
		}
	}
	
	
	/**
	* Rimodula i vincoli di tipo DELTA con la somma delle percentuali di equity (vale 1) per ogni singolo titolo
	* (qui utilizzato per i vincoli con valore fisso).
	* @param richiesta51 Richiesta
	* @param codiceTitolo Codice titolo
	* @param percInPtfDeltaTitoloInPtfInEssere Percentuale in delta ptf di titolo in ptf in essere
	*/
	private static void rimodulaVincoliDeltaDaStrategiaConSommaUnoPerSingoloTitolo(Richiesta51 richiesta51, String codiceTitolo, double percInPtfDeltaTitoloInPtfInEssere) {
		Strategia strategia = richiesta51.getStrategiaEffettiva();
		List<VincoloEsteso> listaVincoliStrategia = strategia.getVincoli();
		ListIterator<VincoloEsteso> listaVincoliStrategiaIterator = listaVincoliStrategia.listIterator();
		while (listaVincoliStrategiaIterator.hasNext()) {
			VincoloEsteso vincoloEsteso = listaVincoliStrategiaIterator.next();
			double minVincolo = vincoloEsteso.getMin();
			double maxVincolo = vincoloEsteso.getMax();
			String tipoVincolo = vincoloEsteso.getTipo();
			String unitaVincolo = vincoloEsteso.getUnita();
			List<ItemVincolo> listaItemVincolo = vincoloEsteso.getItems();
			boolean vincoloPerIsin = true;
			// The constraint counts as per-ISIN unless it has exactly one item whose attribute is
			// not ISIN. Empty and multi-item lists count as per-ISIN.
			if (listaItemVincolo.size() == 1 && !"ISIN".equalsIgnoreCase(listaItemVincolo.get(0).getAttributo())) {
				vincoloPerIsin = false;
			}
			// Only fixed constraints (min equal to max) of type DELTA are touched. The limits and
			// unit are read before any handler changes them. PERC and EURO lead to the same
			// handler.
			if ((minVincolo == maxVincolo) && "DELTA".equalsIgnoreCase(tipoVincolo) && "PERC".equalsIgnoreCase(unitaVincolo) && (vincoloPerIsin)) {
				// PER ISIN
				gestisciVincoloFiltroDeltaPerIsinDaStrategia(richiesta51, vincoloEsteso, codiceTitolo, percInPtfDeltaTitoloInPtfInEssere);
			} else if ((minVincolo == maxVincolo) && "DELTA".equalsIgnoreCase(tipoVincolo) && "EURO".equalsIgnoreCase(unitaVincolo) && (vincoloPerIsin)) {
				// PER ISIN
				gestisciVincoloFiltroDeltaPerIsinDaStrategia(richiesta51, vincoloEsteso, codiceTitolo, percInPtfDeltaTitoloInPtfInEssere);
			} else if ((minVincolo == maxVincolo) && "DELTA".equalsIgnoreCase(tipoVincolo) && "PERC".equalsIgnoreCase(unitaVincolo) && (!vincoloPerIsin)) {
				// NON PER ISIN
				// Rimodulo i vincoli esteso con filtro sul tipo titoli ma non per ISIN
				gestisciVincoloFiltroDeltaNonPerIsinDaStrategia(richiesta51, vincoloEsteso, percInPtfDeltaTitoloInPtfInEssere);
			} else if ((minVincolo == maxVincolo) && "DELTA".equalsIgnoreCase(tipoVincolo) && "EURO".equalsIgnoreCase(unitaVincolo) && (!vincoloPerIsin)) {
				// NON PER ISIN
				// Rimodulo i vincoli esteso con filtro sul tipo titoli ma non per ISIN
				gestisciVincoloFiltroDeltaNonPerIsinDaStrategia(richiesta51, vincoloEsteso, percInPtfDeltaTitoloInPtfInEssere);
			}
		}		
	}

	
	/**
	* Rimodula i vincoli di tipo DELTA con la somma delle percentuali di equity (vale 1).
	* @param richiesta51 Richiesta
	*/
	private static void rimodulaVincoliDeltaDaStrategiaConSommaUno(Richiesta51 richiesta51) {
		Map<String, InfoTitoloPPE> infoTitoliMap = richiesta51.getInfoTitoliMap();
		double importoInvestibile = richiesta51.getImportoInvestibileOriginale();
		for (Object saldoObject : richiesta51.getPtfInEssere().getSaldi()) {
			SaldoSuitability saldo = (SaldoSuitability) saldoObject;
			String primoCodice = saldo.getCodice();
			String secondoCodice = saldo.getSecondoCodice();
			String codiceCatalogo = saldo.getCodiceCatalogo();
			String codiceCompleto = saldo.getCodiceCompleto();
			// This code is the key into infoTitoliMap. It is the catalogue code, except for
			// isCliente0 or isCliente6, which use the full code.
			String codiceTitolo = ((!Util.isCliente0() && !Util.isCliente6()) ? codiceCatalogo : codiceCompleto);
			
			// Only balances with a double code that is not composite are considered.
			if (saldo.isSaldoPresenteDoppioCodice() && !saldo.isSaldoCodiceComposto()) {	
				InfoTitoloPPE infoTitoloPPE = infoTitoliMap.get(codiceTitolo);
				double minimoPercVincoloInRichiestaPerSingoloTitolo = getMinimoPercVincoloInRichiestaPerSingoloTitolo(richiesta51, codiceTitolo);
				// The security must have info, be kept, not be sold in full, not be excluded by a
				// keep constraint, and have a positive minimum in the request.
				if (infoTitoloPPE != null && infoTitoloPPE.isTitoloInMantengo() && !infoTitoloPPE.isTitoloInPtfInEssereDaVendereTotalmente() && !infoTitoloPPE.isTitoloInVincoloMantengoDiEsclusione() && (minimoPercVincoloInRichiestaPerSingoloTitolo > 0.0)) {
					double percInPtfDeltaTitoloInPtfInEssere = 0.0;
					double ctvMantengoSingoloTitoloPerc = 0.0;
					// The kept amount is expressed as a fraction of the original investable
					// amount. Its source depends on the first matching condition.
					if (infoTitoloPPE.isTitoloInPtfInEssereConCtvDeltaDiversoDaNaN()) {
						ctvMantengoSingoloTitoloPerc = saldo.getCtv() / importoInvestibile;
					} else if (infoTitoloPPE.isTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo()) {
						double ctvSingoloTitoloInPtfInEssere = GestoreTitoli.getInstance().getCtvInPtfInEssere(richiesta51, primoCodice, secondoCodice, codiceTitolo);
						ctvMantengoSingoloTitoloPerc = ctvSingoloTitoloInPtfInEssere / importoInvestibile;
					} else if (!PPEVariablesI.CALCOLO_MANTENGO_VINCOLO_RICHIESTA.booleanValue()) {
						double ctvSingoloTitoloInPtfInEssere = GestoreTitoli.getInstance().getCtvInPtfInEssere(richiesta51, primoCodice, secondoCodice, codiceTitolo);
						ctvMantengoSingoloTitoloPerc = ctvSingoloTitoloInPtfInEssere / importoInvestibile;
					} else {
						// CTV di mantengo calcolato dai vincoli in richiesta
						double ctvComponenteMantengoDaVincoliInRichiestaSingoloTitolo = calcolaCtvComponenteMantengoDaVincoliInRichiestaPerSingoloTitolo(richiesta51, codiceTitolo);
						ctvMantengoSingoloTitoloPerc = ctvComponenteMantengoDaVincoliInRichiestaSingoloTitolo / importoInvestibile;
					}

					// Reduction happens only when the requested minimum covers the kept share. The
					// remainder is the share the delta must supply. For example, minimum 0.15 and
					// kept 0.05 give 0.10.
					if (minimoPercVincoloInRichiestaPerSingoloTitolo >= ctvMantengoSingoloTitoloPerc) {
						// Percentuale del delta del portafogli rappresentata dal singolo titolo in ptf in essere
						// Questo casista verifica solo la condizione del minimo
						percInPtfDeltaTitoloInPtfInEssere = minimoPercVincoloInRichiestaPerSingoloTitolo - ctvMantengoSingoloTitoloPerc;
						rimodulaVincoliDeltaDaStrategiaConSommaUnoPerSingoloTitolo(richiesta51, codiceCatalogo, percInPtfDeltaTitoloInPtfInEssere);
					}
				}
			}
		}
	}

	
	/**
	 * Inizializza e carica i vincoli per il PPE:
	 *    - vincoli in richiesta;
	 *    - vincoli da ptf in essere;
	 *    - vincoli in strategia.
	 *
	 * @param richiesta51 Richiesta
	 * @param listaTitoli Lista di titoli
	 * @return Lista dei vincoli del PPE
	 * @throws RiskEngineException 
	 */
	public static List<VincoloPPE> caricaVincoli(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) throws RiskEngineException {
		// Lista dei vincoli del PPE
		List<VincoloPPE> listaVincoliPPE = new ArrayList<VincoloPPE>();
		Strategia strategia = richiesta51.getStrategiaEffettiva();
		// Vincoli in richiesta
		List<Vincolo> listaVincoli = richiesta51.getVincoli();
		ListIterator<Vincolo> vincoliIterator = listaVincoli.listIterator();
		while (vincoliIterator.hasNext()) {
			Vincolo vincolo = vincoliIterator.next();
			// Per i vincoli su singolo ISIN, NON aggiungo il vincolo se il titolo
			// non ha informazioni associate o è già in vincolo di mantengo.
			if (vincolo.getItems().size() == 1 && vincolo.getItems().get(0).getAttributo().equalsIgnoreCase("ISIN")) {
				String codiceTitolo = vincolo.getItems().get(0).getValore();
				InfoTitoloPPE infoTitoloPPE = richiesta51.getInfoTitoliMap().get(codiceTitolo);
				if (infoTitoloPPE == null || infoTitoloPPE.isTitoloInVincoloMantengo()) {
					continue;
				}
			}
			// Verifico se deve essere aggiunto alla lista dei vincoli o scartato
			vincolo.initVincoloEsplicito(richiesta51);
			GestoreVincoli.getInstance().checkAddVincolo(richiesta51, vincolo, true, false, listaVincoliPPE, listaTitoli, 0, 0, Integer.MAX_VALUE);
		}
		// Vincoli da ptf in essere
		caricaVincoliDaPtfInEssere(richiesta51, listaVincoliPPE, listaTitoli);
		// Vincoli da strategia
		List<VincoloEsteso> listaVincoliStrategia = strategia.getVincoli();
		// The strategy's constraint objects are reduced in place. This must happen before
		// caricaVincoliDaStrategia so that the reduced limits are the ones loaded.
		if (PPEVariablesI.GESTIONE_VINCOLI_FILTRO_DA_STRATEGIA.booleanValue() && (isVincoliDeltaDaStrategiaConSommaUno(richiesta51, listaVincoliStrategia))) {
			rimodulaVincoliDeltaDaStrategiaConSommaUno(richiesta51);
		}
		caricaVincoliDaStrategia(richiesta51, listaVincoliPPE, listaTitoli);
		return listaVincoliPPE;
	}


	/**
	* Indica se ci sono vincoli DELTA di strategia a valore fisso (percentuali o in valore)
	* la cui somma in percentuale dà un valore pari a 100%.
	* @param richiesta51 Richiesta
	* @param listaVincoliStrategia Lista di vincoli in strategia
	* @return true se i vincoli DELTA della strategia sommano a 1, false altrimenti
	*/
	private static boolean isVincoliDeltaDaStrategiaConSommaUno(Richiesta51 richiesta51, List<VincoloEsteso> listaVincoliStrategia) {
		double importoInvestibile = richiesta51.getImportoInvestibileOriginale();
		
		ListIterator<VincoloEsteso> listaVincoliStrategiaIterator = listaVincoliStrategia.listIterator();
		double sommaMinVincoliDeltaPerc = 0.0;
		while (listaVincoliStrategiaIterator.hasNext()) {
			VincoloEsteso vincoloEsteso = listaVincoliStrategiaIterator.next();
			double minVincolo = vincoloEsteso.getMin();
			double maxVincolo = vincoloEsteso.getMax();
			String tipoVincolo = vincoloEsteso.getTipo();
			String unitaVincolo = vincoloEsteso.getUnita();
			// Only fixed DELTA constraints contribute their min to the sum. Other types or units
			// are ignored.
			if ((minVincolo == maxVincolo) && "DELTA".equalsIgnoreCase(tipoVincolo) && "PERC".equalsIgnoreCase(unitaVincolo)) {
				sommaMinVincoliDeltaPerc = sommaMinVincoliDeltaPerc + minVincolo;
			} else if ((minVincolo == maxVincolo) && "DELTA".equalsIgnoreCase(tipoVincolo) && "EURO".equalsIgnoreCase(unitaVincolo)) {
				// Occorre ottenere il dato relativo al vincolo all'interno del MONTE
				// per poter calcolare il valore percentuale
				double percMantengoSingoloVincolo = 0.0;
				// For isCliente6 the value comes from calcolaPercMantengoSingoloVincolo6.
				if (!Util.isCliente6()) {
					percMantengoSingoloVincolo = GestoreVincoli.getInstance().calcolaPercMantengoSingoloVincolo(richiesta51, vincoloEsteso);
				} else {
					percMantengoSingoloVincolo = GestoreVincoli.getInstance().calcolaPercMantengoSingoloVincolo6(richiesta51, vincoloEsteso);
				}
				// An amount constraint is scaled to a fraction. For example, min 30000, an
				// investable amount of 100000 and a value of 20000 add 30000 / 80000 = 0.375.
				sommaMinVincoliDeltaPerc = sommaMinVincoliDeltaPerc + minVincolo / (importoInvestibile - percMantengoSingoloVincolo);
			}
		}
		// The sum is compared to 1 exactly, with no tolerance. For example, 0.6 + 0.4 matches.
		if (sommaMinVincoliDeltaPerc == 1) {
			return true;
		}
		return false;
	}

	
	/**
	 * Adds one constraint per need area of the target model to the converted input constraints. As
	 * side effects it fills the mantengo per area and the set of areas to ignore in richiesta51.
	 */
	public static List<VincoloPPE> caricaVincoliPerPtfModelloInBisogni(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli, List<? extends VincoloType> listaVincoli) throws RiskEngineException {
				
		List<VincoloPPE> listaVincoliPPE = convertiListaVincoli(listaVincoli);
		
		//determino componente mantengo per ogni sua area di bisogno
		determinaComponenteMantengoPerBisogni(richiesta51, listaTitoli);
		
		PortafoglioTarget ptfTargetBisogni = richiesta51.getPtfTargetBisogniDeterminato();

		// The mantengo per area has already been written into richiesta51 even when this early
		// return leaves only the converted constraints.
		if(ptfTargetBisogni==null || ptfTargetBisogni.getAssetAllocationItems().size()==0) {
			return listaVincoliPPE;
		}

		Vector listaCodiciBisogni = (Vector)PPEVariablesI.CODICI_AREE_BISOGNI.getVectorValues();
		int nBisogni = listaCodiciBisogni.size();
		
		//tolleranza sui vincoli di bisogno
		double tolleranza = Math.max(Math.min( PPEVariablesI.TOLLERANZA_BISOGNI.doubleValue() * 
				PPEVariablesI.FATTORE_CORRETTIVO_TOLLERANZA_BISOGNI.doubleValue() / richiesta51.getImportoInvestibileOriginale(), 1.0) , 0.0);
		
		//creo mappa che associa ad ogni bisogno la componente di mantengo
		HashMap<String, Double> mantengoPerBisogno = new HashMap<String, Double>();
		
		//creo mappa di utilita' per associare ad ogni bisogno il relativo vincolo in richiesta
		
		HashMap<String, eltavan.riskEngine.ppe.model.AssetAllocationItem> mappaBisogni = new HashMap<String, eltavan.riskEngine.ppe.model.AssetAllocationItem>();

		//determina bisogni da non considerare
		richiesta51.setBisogniDaNonConsiderareSet(GestorePortafogliBisogno.getInstance().determinaBisogniDaNonConsiderare());
		Set<String> bisogniDaNonConsiderareSet = richiesta51.getBisogniDaNonConsiderareSet();
		
		//associo ad ogni bisogno il relativo item del modello (peso 0 se il bisogno non e' nel modello)
		for(int i=0; i<nBisogni; i++) {
			
			String codiceBisogno = (String)listaCodiciBisogni.get(i);

			boolean bisognoTrovato = false;
			ListIterator iterator = ptfTargetBisogni.getAssetAllocationItems().listIterator();
			while(iterator.hasNext()) {
				eltavan.riskEngine.ppe.model.AssetAllocationItem assetAllocationItem = (eltavan.riskEngine.ppe.model.AssetAllocationItem) iterator.next();
				if(assetAllocationItem.getCodice().equalsIgnoreCase(codiceBisogno)) {
					mappaBisogni.put(assetAllocationItem.getCodice(), assetAllocationItem);
					bisognoTrovato = true;
				}
			}
			
			if(!bisognoTrovato) {
				eltavan.riskEngine.ppe.model.AssetAllocationItem assetAllocationItem = new eltavan.riskEngine.ppe.model.AssetAllocationItem();
				assetAllocationItem.setCodice(codiceBisogno);
				assetAllocationItem.setPeso(0.0);
				mappaBisogni.put(assetAllocationItem.getCodice(), assetAllocationItem);
			}

		} //fine for
		
		//determino il numero di bisogni con mantengo maggiore percentuale "sforata"
		int nLiberi = nBisogni;
		// nLiberi counts the areas whose mantengo does not exceed a positive (model weight -
		// tolerance). It must be computed before the constraint loops, which divide the tolerance
		// by it.
		for(int i=0; i<nBisogni; i++) {
			
			String codiceBisogno = (String)listaCodiciBisogni.get(i);
			
			double mantengo = richiesta51.getComponenteMantengoPercPerBisogno().get(codiceBisogno) == null ? 
					0.0 : richiesta51.getComponenteMantengoPercPerBisogno().get(codiceBisogno).doubleValue();
			
			mantengoPerBisogno.put(codiceBisogno, Double.valueOf(mantengo));
			
			eltavan.riskEngine.ppe.model.AssetAllocationItem assetAllocationItem = mappaBisogni.get(codiceBisogno);
			
			if(assetAllocationItem != null) {
				
				double peso = assetAllocationItem.getPeso();
				double diff = peso - tolleranza;
				
				//se e' attivo un bisogno con mantengo > del modello ==> limito la somma degli altri bisogni
				if(mantengo > 0 && diff > 0 && mantengo > diff) {
					nLiberi--;
				}
			}
		}
		
		//carico i nuovi vincoli
		double roundFactorAbs= PPEVariablesI.usaPresolutore ? 0 : GestoreSuitability.getInstance().getRoundFactorAbs(richiesta51.getImportoInvestibileOriginale());
		// With excluded areas present, every other area gets only a type 1 limit of min(max(model
		// + tolerance, mantengo + rounding), 1). Otherwise each area gets either a mantengo cap or
		// a type 2 minimum weight.
		if(bisogniDaNonConsiderareSet!=null && !bisogniDaNonConsiderareSet.isEmpty()) {
			for(Map.Entry<String, Double> bisognoEntry : mantengoPerBisogno.entrySet()) {
				String codiceBisogno = bisognoEntry.getKey();
				
				if(bisogniDaNonConsiderareSet.contains(codiceBisogno))
					continue;
				
				int tipoConfronto = 1;
				
				double peso = 0;
				eltavan.riskEngine.ppe.model.AssetAllocationItem assetAllocationItem = mappaBisogni.get(codiceBisogno);
				if(assetAllocationItem != null)
					peso = assetAllocationItem.getPeso();
				
				Double mantengo = bisognoEntry.getValue();
				if(mantengo == null)
					mantengo = 0.0;
				
				//Calcolo il peso mantengo + un delta per il roundingSufficiente ad arrotondare lo stesso nel presolutore
				if(mantengo > 0)
					mantengo = mantengo + roundFactorAbs;
				
				double limite = Math.min( Math.max(peso + tolleranza , mantengo) , 1.0);
				
				VincoloPPE vincoloPPE = new VincoloPPE();
				vincoloPPE.initValori(listaTitoli.size());
				vincoloPPE.setTag("bisogni");
				
				// A constraint is added only if at least one title maps to the area. initValori
				// must size the coefficients to listaTitoli before titles are marked one by one.
				boolean bisognoInVincolo = false;
				ListIterator iterator2 = listaTitoli.listIterator();
				while(iterator2.hasNext()) {
					TitoloPPE titoloPPE = (TitoloPPE) iterator2.next();
					String codiceTitoloCompleto = titoloPPE.getCodice();
					InfoTitoloPPE infoTitoloPPE = richiesta51.getInfoTitoliMap().get(codiceTitoloCompleto);
					if(infoTitoloPPE == null)
						continue;
					String codiceBisognoTitolo = infoTitoloPPE.getCodiceBisogno();
					
					// Titles with a null or empty area code never enter an area constraint.
					if(codiceBisognoTitolo != null && !codiceBisognoTitolo.equalsIgnoreCase("") && 
							codiceBisognoTitolo.equalsIgnoreCase(codiceBisogno)) {
						
						bisognoInVincolo = true;
						
						vincoloPPE.setTipoConfronto(tipoConfronto);
						vincoloPPE.setLimite(limite);
						
						vincoloPPE.settaVincoloSenzaInizializzazione(codiceTitoloCompleto, listaTitoli);
					}
				}
				
				if(bisognoInVincolo) {
					listaVincoliPPE.add(vincoloPPE);
				}
			}
		} else {
			// HashMap iteration order is unspecified, so the order of the added area constraints
			// can vary between runs.
			for(Map.Entry<String, Double> bisognoEntry : mantengoPerBisogno.entrySet()) {
				String codiceBisogno = bisognoEntry.getKey();
				
				double peso = 0;
				eltavan.riskEngine.ppe.model.AssetAllocationItem assetAllocationItem = mappaBisogni.get(codiceBisogno);
				if(assetAllocationItem != null)
					peso = assetAllocationItem.getPeso();
				
				double deltaPerc = 0;
				int tipoConfronto = 1;
				
				double mantengo = bisognoEntry.getValue();
				
				//se la percentuale di mantengo supera il modello - tolleranza, l'area non puo' crescere oltre il mantengo;
				//altrimenti impongo un peso minimo pari al modello meno la tolleranza ripartita sulle aree libere
				//e meno il mantengo in eccesso delle altre aree
				if(mantengo > Math.max(peso - tolleranza, 0.0)) {
					
					//Calcolo il peso mantengo + un delta per il roundingSufficiente ad arrotondare lo stesso nel presolutore
					deltaPerc = mantengo + roundFactorAbs;
					
				} else {
					
					// An area absent from the model (weight 0) with no excess mantengo gets type 1
					// with limit 0, so none of its titles can be picked.
					if(peso == 0) {
						deltaPerc = 0;
					}else {
					
						double sommaAltriMantengo = 0;
						for(Map.Entry<String, Double> bisognoEntry2 : mantengoPerBisogno.entrySet()) {
							if(!bisognoEntry2.getKey().equalsIgnoreCase(codiceBisogno)) {
								eltavan.riskEngine.ppe.model.AssetAllocationItem assetAllocationItem2 = mappaBisogni.get(bisognoEntry2.getKey());
								if(assetAllocationItem2 != null) {
									sommaAltriMantengo += Math.max(0.0, bisognoEntry2.getValue().doubleValue() - assetAllocationItem2.getPeso());
								}
							}
						}
						
						// Minimum weight for the area: model weight, minus the tolerance shared
						// over the other free areas, minus the other areas' mantengo excess.
						// Example: peso 0.30, tolleranza 0.02, nLiberi 3, sommaAltriMantengo 0.05
						// gives 0.30 - 0.01 - 0.05 = 0.24. Math.max keeps the divisor at least 1
						// when nLiberi is 0 or 1.
						deltaPerc = peso - tolleranza/Math.max(nLiberi-1, 1) - sommaAltriMantengo;
						//se tutti gli altri bisogni vanno al mantengo deltaPerc potrebbe essere negativo: in tal caso non metto il vincolo
						if (deltaPerc<=0) {
							continue;
						}
						tipoConfronto = 2;	
					}
				}
				
				VincoloPPE vincoloPPE = new VincoloPPE();
				vincoloPPE.initValori(listaTitoli.size());
				
				boolean bisognoInVincolo = false;
				ListIterator iterator2 = listaTitoli.listIterator();
				while(iterator2.hasNext()) {
					TitoloPPE titoloPPE = (TitoloPPE) iterator2.next();
					String codiceTitoloCompleto = titoloPPE.getCodice();
					InfoTitoloPPE infoTitoloPPE = richiesta51.getInfoTitoliMap().get(codiceTitoloCompleto);
					if(infoTitoloPPE == null)
						continue;
					String codiceBisognoTitolo = infoTitoloPPE.getCodiceBisogno();
					
					if(codiceBisognoTitolo != null && !codiceBisognoTitolo.equalsIgnoreCase("") && 
							codiceBisognoTitolo.equalsIgnoreCase(codiceBisogno)) {

						bisognoInVincolo = true;
						
						vincoloPPE.setTipoConfronto(tipoConfronto);
						vincoloPPE.setLimite(deltaPerc);
						
						vincoloPPE.settaVincoloSenzaInizializzazione(codiceTitoloCompleto, listaTitoli);
					}
				}
				
				if(bisognoInVincolo) {
					listaVincoliPPE.add(vincoloPPE);
				}
			}
		}
		
		return listaVincoliPPE;
	}
	
	
	/**
	 * Calcola componente di mantengo per ogni area di bisogno del cliente
	 */
	private static void determinaComponenteMantengoPerBisogni(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
		
		// Each title in mantengo adds its held value over the investable amount, clamped to [0,
		// 1], to its area. The area total is clamped to 1 as well. Example: 20000 of 100000 adds
		// 0.20, and areas at 0.7 and 0.5 sum to 1.0. Every title flagged in mantengo needs an
		// entry in getComponenteMantengoTitoliMap.
		double importoInvestibile = richiesta51.getImportoInvestibileOriginale();
		ListIterator iterator = listaTitoli.listIterator();
		while(iterator.hasNext()) {
			TitoloPPE titoloPPE = (TitoloPPE) iterator.next();
			String codiceTitoloCompleto = titoloPPE.getCodice();
			InfoTitoloPPE infoTitoloPPE = richiesta51.getInfoTitoliMap().get(codiceTitoloCompleto);
			if(infoTitoloPPE == null)
				continue;
			
			if(infoTitoloPPE.isTitoloInMantengo()) {
				double componenteMantengoPerc = Math.min(1.0, Math.max(0.0, 
						richiesta51.getComponenteMantengoTitoliMap().get(codiceTitoloCompleto).doubleValue()/importoInvestibile));
				String codiceBisogno = infoTitoloPPE.getCodiceBisogno();
				
				Double componenteMantengoPercPerBisognoOld = richiesta51.getComponenteMantengoPercPerBisogno().get(codiceBisogno);
				
				double componenteMantengoPercPerBisognoNew = componenteMantengoPercPerBisognoOld == null ? componenteMantengoPerc :
					Math.min(1.0, Math.max(0.0, componenteMantengoPercPerBisognoOld.doubleValue() + componenteMantengoPerc));
				
				// Values accumulate into the existing map, so a second call on the same request
				// adds the mantengo again.
				richiesta51.getComponenteMantengoPercPerBisogno().put(codiceBisogno, componenteMantengoPercPerBisognoNew);
			}
		}
		
	}


	/**
	 * Caps each catalogued title at its diversification threshold. A title in mantengo may keep at
	 * least its current share of the investable amount. getParametriCatalogo must return a
	 * ParametriCatalogo6.
	 */
	public static List<VincoloPPE> caricaVincoliPerEmissioneObbligazionaria(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli, List<? extends VincoloType> listaVincoli) throws RiskEngineException {

		List<VincoloPPE> listaVincoliPPE = convertiListaVincoli(listaVincoli);
		
		VincoloPPE vincoloPPE;

		double ctvTotaleNew = richiesta51.getImportoInvestibileOriginale();
		
		Map<String, Double> componenteMantengoTitoliMap = richiesta51.getComponenteMantengoTitoliMap();
		
		//emissione obbligazionaria
		for(int i=0; i<listaTitoli.size(); i++) {
			TitoloPPE titoloPPE = (TitoloPPE) listaTitoli.get(i);
			String codiceTitolo = titoloPPE.getCodice();
			
			InfoTitoloPPE infoTitoloPPE = richiesta51.getInfoTitoliMap().get(codiceTitolo);
			if(infoTitoloPPE == null || infoTitoloPPE.getParametriCatalogo()== null) {// Ignore titles not in parameters' catalog 
				continue;
			}
			
			ParametriCatalogo6 pc = (ParametriCatalogo6)infoTitoloPPE.getParametriCatalogo();
			
			// Example: threshold 0.10 with 15000 held of 100000 gives a cap of 0.15.
			double sogliaVincolo = infoTitoloPPE.isTitoloInMantengo() ? 
					Math.max(pc.getSogliaDiversificazione(), 
							componenteMantengoTitoliMap.get(codiceTitolo).doubleValue()/ctvTotaleNew) 
							: pc.getSogliaDiversificazione();

			// A threshold equal to 1.0 within EngineUtils tolerance adds no constraint.
			if(!EngineUtils.areEqual(sogliaVincolo, 1.0)) {
				logger.debug("Titolo " + codiceTitolo + " cap emissioni obbl: " + sogliaVincolo);
				
				vincoloPPE = new VincoloPPE();
				vincoloPPE.settaVincolo(codiceTitolo, listaTitoli);
				vincoloPPE.setTipoConfronto(1);
				vincoloPPE.setLimite(sogliaVincolo);
				vincoloPPE.setTag("concEmittenteObbl");
				listaVincoliPPE.add(vincoloPPE);
			}
		
		}
		
		return listaVincoliPPE;
	}
	

	/**
	 * The saldi lists of both portfolios must hold SaldoSuitability instances.
	 */
	public static List<VincoloPPE> caricaVincoliPerConcentrazioneComplessaUcg(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli, List<? extends VincoloType> listaVincoli) throws RiskEngineException{

		List<VincoloPPE> listaVincoliPPE = convertiListaVincoli(listaVincoli);
		
		String rischio = richiesta51.getParametriMifid().getRischio();
		ControlloRischioConcentrazioneComplessi6 controllo = new ControlloRischioConcentrazioneComplessi6();

		List<Saldo> saldiOrig = richiesta51.getPtfInEssere().getSaldi();
		List<Saldo> saldiDelta = richiesta51.getPtfInEssereDelta().getSaldi();
		
		double ctvTotaleOrig = GestorePortafogliSE.getCtvPtf(richiesta51.getPtfInEssere());
		double ctvTotaleNew = richiesta51.getImportoInvestibileOriginale();
		
				
		// se il Portafoglio in Essere (modificato con i Delta) o il Ptf in Essere MANTENGO (modificato con i Delta) rispetta i vincoli:
		//		limito la somma dei titoli complessi
		//		limito ogni titolo complesso con la regola:
		//				soglia = max(soglia_singola, ctv_in_essere_titolo/ctv_totale)
		// altrimenti:
		//		limito ogni titolo complesso in essere al suo peso attuale sul nuovo controvalore
		
		
		boolean controlloPtfOldComplessiOk = controllo.controlloConcentrazioneComplessi(saldiOrig, saldiDelta, richiesta51, ctvTotaleOrig).getRisultatoComplessivo().getEsito() == 0;

		boolean controlloPtfMantengoRispettoSogliaNew = true;
		// Only when the current portfolio fails is the mantengo portfolio checked, this time on
		// the new countervalue.
		if(!controlloPtfOldComplessiOk) {
			List<Saldo> saldiMantengo = richiesta51.getPtfMantengo().getSaldi();
			controlloPtfMantengoRispettoSogliaNew = controllo.controlloConcentrazioneComplessi(saldiMantengo, saldiDelta, richiesta51, ctvTotaleNew).getRisultatoComplessivo().getEsito() == 0;			
			
			// If both checks fail, each complex title held is capped at its current value over the
			// new countervalue, and the threshold constraints below are skipped.
			if(!controlloPtfMantengoRispettoSogliaNew) {
				//limito i titoli complessi al controvalore in essere
				for(Saldo s : saldiOrig) {
					SaldoSuitability ss = (SaldoSuitability)s;
					
					if(ControlloRischioConcentrazioneComplessi6.isTitoloComplessoInPtf(ss.getCodiceCatalogo())) {
						VincoloPPE vincoloPPE = new VincoloPPE();
						vincoloPPE.settaVincolo(ss.getCodiceCompleto(), listaTitoli);
						vincoloPPE.setTipoConfronto(1);
						vincoloPPE.setLimite(ss.getCtv() / ctvTotaleNew);
						vincoloPPE.setTag("concCompl");
						listaVincoliPPE.add(vincoloPPE);
					}
				}
			}
		}
			
		
		// This branch runs when either check passes, including a failing current portfolio whose
		// mantengo part passes.
		if(controlloPtfOldComplessiOk || controlloPtfMantengoRispettoSogliaNew) {
			SogliaConcentrazioneComplessiKeyI key = ControlloRischioConcentrazioneComplessi6.getSogliaConcentrazioneComplessiKeyI(rischio, ctvTotaleNew, "ALL");			
			double sogliaSommaNew = GestoreSuitability.getInstance().getSogliaConcentrazioneComplessi(key);
			
			key = ControlloRischioConcentrazioneComplessi6.getSogliaConcentrazioneComplessiKeyI(rischio, ctvTotaleNew, "SINGLE");			
			double sogliaSingoloNew = GestoreSuitability.getInstance().getSogliaConcentrazioneComplessi(key);
			
			double[] valoriVincoloSomma = new double[listaTitoli.size()];
			for(int i=0; i<listaTitoli.size(); i++) {
				TitoloPPE titoloPPE = (TitoloPPE) listaTitoli.get(i);
				String codiceTitolo = titoloPPE.getCodice();
				InfoTitoloPPE infoTitoloPPE = richiesta51.getInfoTitoliMap().get(codiceTitolo);
				if(infoTitoloPPE != null && 
						ControlloRischioConcentrazioneComplessi6.isTitoloComplessoInPtf(infoTitoloPPE.getCodiceCatalogo())) {

					// The sum constraint counts every title that isTitoloComplessoInPtf accepts.
					// Only those that isTitoloComplesso also accepts get a single-title cap.
					valoriVincoloSomma[i] = 1.0;

					// controllo singolo							
					if(ControlloRischioConcentrazioneComplessi6.isTitoloComplesso(infoTitoloPPE.getCodiceCatalogo())) {
						//determino la soglia					
						double sogliaS = sogliaSingoloNew;								
						// The single threshold is raised to the held share of the first saldo with
						// the same catalogue code. Example: threshold 0.05 with 8000 held of
						// 100000 gives 0.08.
						for(Saldo s : saldiOrig) {
							SaldoSuitability ss = (SaldoSuitability)s;
							if(infoTitoloPPE.getCodiceCatalogo().equals(ss.getCodiceCatalogo())) {
								sogliaS = Math.max(sogliaS, ss.getCtv()/ctvTotaleNew);
								break;
							}
						}							
						//vincolo sul singolo
						VincoloPPE vincoloPPE = new VincoloPPE();
						vincoloPPE.settaVincolo(codiceTitolo, listaTitoli);
						vincoloPPE.setTipoConfronto(1);
						vincoloPPE.setLimite(sogliaS);
						vincoloPPE.setTag("concCompl");
						listaVincoliPPE.add(vincoloPPE);
					}							
				}
			}

			//vincolo sulla somma
			VincoloPPE vincoloPPESomma = new VincoloPPE();
			vincoloPPESomma.setTipoConfronto(1);
			vincoloPPESomma.setValori(valoriVincoloSomma);
			vincoloPPESomma.setLimite(sogliaSommaNew);
			vincoloPPESomma.setTag("concCompl");
			listaVincoliPPE.add(vincoloPPESomma);
			
			
		}
		
		return listaVincoliPPE;
	}
	
	
	/**
	 * soglie is read by the same index as getListaComplessita and must be at least as long.
	 */
	private static void aggiungiVincoloConcentrazioneComplessa(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli, List<VincoloPPE> listaVincoliPPE, double[] soglie) {
		VincoloPPE vincoloPPE;

		List<ComplessitaTitoloI> listaComplessita = ControlloRischioConcentrazioneComplessi.getListaComplessita();
		// Index 0 gets no constraint. A title counts in every level up to its own, so the higher
		// levels form nested subsets of the lower ones.
		for(int index = listaComplessita.size()-1; index >= 0; index--) { //parto dai complessi al fine di avere una lista ordinata per limiti crescenti (piu' stringenti)
			ComplessitaTitoloI compl = listaComplessita.get(index); 
			//escludo la complessita' di indice zero e metto un vincolo di somma per ogni altro livello
			if(index != 0) {
				
				double[] valoriVincolo = new double[listaTitoli.size()];
				for(int i=0; i<listaTitoli.size(); i++) {
					TitoloPPE titoloPPE = (TitoloPPE) listaTitoli.get(i);
					String codiceTitolo = titoloPPE.getCodice();
					InfoTitoloPPE infoTitoloPPE = richiesta51.getInfoTitoliMap().get(codiceTitolo);
					if(infoTitoloPPE == null)
						valoriVincolo[i] = 0.0;
					else if(infoTitoloPPE.getParametriCatalogo() == null) // Ignore titles not in parameters' catalog
						valoriVincolo[i] = 0;
					else
						valoriVincolo[i] = Integer.parseInt(infoTitoloPPE.getParametriCatalogo().getComplessita()) >= Integer.parseInt(compl.getCodice()) ? 1.0 : 0.0;
				}

				vincoloPPE = new VincoloPPE();
				vincoloPPE.setTipoConfronto(1);
				vincoloPPE.setValori(valoriVincolo);
				vincoloPPE.setLimite(soglie[index]);
				vincoloPPE.setTag("concCompl");
				listaVincoliPPE.add(vincoloPPE);
			}
		}
	}

	/**
	 * Static helpers for a 5/1 request that turn configured and computed limits into VincoloPPE
	 * constraints and prune the title domain for concentration and complex-product concentration.
	 */
	/**
	 * Restituisce la lista dei vincoli sulla concentrazione complessa per i titoli in listaTitoli
	 * @param richiesta51
	 * @param listaTitoli
	 * @return
	 * @throws RiskEngineException
	 */
	public static List<VincoloPPE> caricaVincoliPerConcentrazioneComplessaUbi(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli, List<? extends VincoloType> listaVincoli, boolean migliorativa) throws RiskEngineException {

		//prendo i vincoli del config
		List<VincoloPPE> listaVincoliPPE = convertiListaVincoli(listaVincoli);

		// The original investable amount is the base for both the profile thresholds and the
		// improving thresholds.
		double ii = richiesta51.getImportoInvestibileOriginale();
		double[] soglieFinali;
		if (!migliorativa){
			// Recupero le soglie del profilo d'investimento
			soglieFinali = ControlloRischioConcentrazioneComplessi.getSoglie(richiesta51, ii);
			logger.debug("Controllo concentrazione complessi in soglia, utilizzo soglie adeguatezza");
			logger.debug("soglie: " + Arrays.toString(soglieFinali));
		}else{
			// Calcolo le soglie migliorative
			// Valori attuali
	        // Recupero le cumulate complessi del ptf old (nella chiamata del controllo rispetto all' importoInvestibile)
			double[] cumulateComplOld = ControlloRischioConcentrazioneComplessi.getCumulatePtf(richiesta51.getPtfInEssere().getSaldi(), 1.0);
			// Recupero le cumulate complessi del ptf mantengo (nella chiamata del controllo rispetto all' importoInvestibile)
			double[] cumulateComplMant = ControlloRischioConcentrazioneComplessi.getCumulatePtf(richiesta51.getPtfMantengo().getSaldi(), 1.0);
			// Recupero le soglie del profilo d'investimento
			double[] soglieNew = ControlloRischioConcentrazioneComplessi.getSoglie(richiesta51, ii);
			// Determino le soglie migliorative (le piu' basse tra i valori attuali e le soglie impostate)
			soglieFinali = SimulazioneConcentrazioneComplessi.calcolaSoglieMigliorative(cumulateComplOld, cumulateComplMant, soglieNew, ii);
			logger.debug("Controllo concentrazione complessi fallito, utilizzo soglie migliorative");
			logger.debug("cumulataMantengo: " + Arrays.toString(cumulateComplMant));
			logger.debug("cumulataOld: " + Arrays.toString(cumulateComplOld));
			logger.debug("sogliemigl: " + Arrays.toString(soglieFinali));
		}

		// The complex-concentration constraint is appended to the configured ones in
		// listaVincoliPPE, which is then returned.
		aggiungiVincoloConcentrazioneComplessa(richiesta51, listaTitoli, listaVincoliPPE, soglieFinali);

		return listaVincoliPPE;

	}

	/**
	 * Restituisce la lista dei vincoli sulla concentrazione per i titoli in listaTitoli
	 * @param richiesta51
	 * @param listaTitoli
	 * @return
	 * @throws RiskEngineException
	 */
	public static List<VincoloPPE> caricaVincoliPerConcentrazione(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli, List<? extends VincoloType> listaVincoli) throws RiskEngineException {

		//prendo i vincoli del config
		List<VincoloPPE> listaVincoliPPE = convertiListaVincoli(listaVincoli);
		//determino i portafogli orig e delta in riferimento al simbolo
		PtfIsr ptfOrig = determinaPtfOrigPerVincoloConcentrazione(richiesta51, listaTitoli);
		PtfIsr ptfDelta = determinaPtfDeltaPerVincoloConcentrazione(richiesta51, listaTitoli);

		// Both portfolios are built from the same titles, skipping those without info, so each has
		// one saldo per kept title; in any other case only the configured constraints are
		// returned.
		if (ptfOrig == null || ptfDelta == null || ptfOrig.getSaldi().size() == 0 || ptfDelta.getSaldi().size() == 0 || ptfOrig.getSaldi().size() != ptfDelta.getSaldi().size()) {
			return listaVincoliPPE;
		}

		//recupero la mappa legata ai saldi del ptf in essere che forma la cumulata
		List<SaldoSuitability> saldiDominio = GestorePortafogliSE.determinaSaldiPerConcentrazione(ptfOrig, ptfDelta);
		String profiloRischio = richiesta51.getParametriMifid().getRischio();
		double importoInvestibile = richiesta51.getImportoInvestibileOriginale();
		Map<String, Map<SogliaConcentrazioneKey, List<SaldoSuitability>>> concentrazioniPtfPerEmittenteMap = GestoreSuitability.getInstance().getConcentrazioniPtfPerEmittenteMap(saldiDominio, profiloRischio, importoInvestibile);
		Map<String, Map<SogliaConcentrazioneKey, Double>> concentrazioniCtvPerEmittenteMap = GestoreSuitability.getInstance().getConcentrazioniCtvPerEmittenteMap(saldiDominio, profiloRischio, importoInvestibile);

		for (String codiceEmittente : concentrazioniPtfPerEmittenteMap.keySet()) {
			Map<SogliaConcentrazioneKey, List<SaldoSuitability>> concentrazioniPtfMap = concentrazioniPtfPerEmittenteMap.get(codiceEmittente);
			for (SogliaConcentrazioneKey key : concentrazioniPtfMap.keySet()) {
				double soglia = GestoreSuitability.getInstance().getSogliaConcentrazione(key);
				List<SaldoSuitability> listaSaldi = concentrazioniPtfMap.get(key);
				VincoloPPE vincoloPPE = new VincoloPPE();
				if (listaSaldi != null && listaSaldi.size() > 0) {

					// Coefficients are sized to listaTitoli, one per title.
					vincoloPPE.initValori(listaTitoli.size());
					vincoloPPE.settaVincoloSenzaInizializzazione(listaSaldi, listaTitoli, saldiDominio);

					// A constraint whose coefficients are all zero touches no title in listaTitoli
					// and is skipped.
					if (areAllElementsZeroEqual(vincoloPPE.getValori())) {
						continue;
					}

					// Share of the original investable amount, clamped to [0, 1]. Example: 30,000
					// over 100,000 gives 0.3; a negative amount gives 0.
					double ctvTotaleConcentrazioniPerEmittentePerc = concentrazioniCtvPerEmittenteMap.get(codiceEmittente).get(key) / importoInvestibile;
					ctvTotaleConcentrazioniPerEmittentePerc = Math.max(0, Math.min(1, ctvTotaleConcentrazioniPerEmittentePerc));

					double limiteVincoloPerc = 0.0;

					// Below the threshold the threshold itself is the limit; at or above it the
					// limit becomes the current share plus the rounding tolerance, which is 0 with
					// the presolver. The constraint then caps the group at its existing exposure
					// instead of the threshold.
					if (soglia > ctvTotaleConcentrazioniPerEmittentePerc) {
						limiteVincoloPerc = soglia;
					} else {
						double roundFactorAbs = PPEVariablesI.usaPresolutore ? 0 : GestoreSuitability.getInstance().getRoundFactorAbs(richiesta51.getImportoInvestibileOriginale());
						limiteVincoloPerc = ctvTotaleConcentrazioniPerEmittentePerc + roundFactorAbs;
					}

					// A limit of 1 or more cannot bind a share that never exceeds 1, so no
					// constraint is added.
					if (limiteVincoloPerc >= 1.0) {
						continue;
					}

					// tipoConfronto is 1 for a positive limit and 0 when the limit is exactly 0.
					int tipoConfronto = limiteVincoloPerc > 0.0 ? 1 : 0;
					vincoloPPE.setTipoConfronto(tipoConfronto);
					vincoloPPE.setLimite(limiteVincoloPerc);
					vincoloPPE.setTag("conc");

					listaVincoliPPE.add(vincoloPPE);
				}
			}
		}

		return listaVincoliPPE;

	}

	/**
	 * Elimina dalla lista dei titoli della richiesta 5/1 tutti i titoli che non possono essere
	 * inclusi nell' ottimizzazione in quanto violano la concentrazione dei complessi
	 * @param richiesta51
	 * @param listaTitoli
	 * @return
	 * @throws RiskEngineException
	 */
	public static List<? extends TitoloType> eliminaTitoliPerConcentrazioneComplessa(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) throws RiskEngineException {

		ControlloRischioConcentrazioneComplessi6 controllo = new ControlloRischioConcentrazioneComplessi6();

		//prendo i saldi atomici del ptf in essere e del delta
		List<Saldo> saldiOrig = richiesta51.getPtfInEssere().getSaldi();
		List<Saldo> saldiDelta = richiesta51.getPtfInEssereDelta().getSaldi();
		//definisco il ctv del ptf in essere
		double ctvTotaleOrig = GestorePortafogliSE.getCtvPtf(richiesta51.getPtfInEssere());

		//eseguo il controllo per il ptf orig
		boolean controlloPtfOldComplessiOk = controllo.controlloConcentrazioneComplessi(saldiOrig, saldiDelta, richiesta51, ctvTotaleOrig).getRisultatoComplessivo().getEsito() == 0;
		// Titles are pruned only when both the current portfolio and the mantengo portfolio,
		// measured against the original investable amount, fail the complex check; otherwise the
		// list comes back untouched.
		if (!controlloPtfOldComplessiOk) { //se il controllo sul ptf in essere e' fallito

			//eseguo il controllo per il ptf equivalente
			List<Saldo> saldiMantengo = richiesta51.getPtfMantengo().getSaldi();
			double ctvTotaleNew = richiesta51.getImportoInvestibileOriginale();
			boolean controlloPtfMantengoRispettoSogliaNew = controllo.controlloConcentrazioneComplessi(saldiMantengo, saldiDelta, richiesta51, ctvTotaleNew).getRisultatoComplessivo().getEsito() == 0;

			if (!controlloPtfMantengoRispettoSogliaNew) { //se anche il controllo sul ptf equivalente e' fallito

				//start itera titoli
				ListIterator<? extends TitoloType> listaTitoliIterator = listaTitoli.listIterator();
				while (listaTitoliIterator.hasNext()) {
					// Every element of listaTitoli must be a TitoloPPE, or this cast fails.
					TitoloPPE titoloPPE = (TitoloPPE) listaTitoliIterator.next();
					String codiceTitolo = titoloPPE.getCodice();
					InfoTitoloPPE infoTitoloPPE = richiesta51.getInfoTitoliMap().get(codiceTitolo);
					if (infoTitoloPPE == null) { //se non e' presente breakdown per il titolo, lo conservo
						continue;
					}
					String codiceCatalogo = infoTitoloPPE.getCodiceCatalogo();
					boolean isTitoloComplesso = ControlloRischioConcentrazioneComplessi6.isTitoloComplessoInPtf(codiceCatalogo);
					// A complex title already held in the current portfolio stays, as does any
					// title without info or not complex.
					if (isTitoloComplesso) { //se il titolo e' complesso

						//controllo se il titolo e' gia' in ptf
						boolean titoloContenutoInPtfOrig = false;
						for (Saldo s : saldiOrig) {
							// Saldi of the current portfolio must be SaldoSuitability, or this
							// cast fails.
							SaldoSuitability ss = (SaldoSuitability) s;
							// Matched by exact, case-sensitive code.
							if (ss.getCodiceCompleto().equals(codiceTitolo)) {
								titoloContenutoInPtfOrig = true;
								break;
							}
						}
						if (!titoloContenutoInPtfOrig) { //se il titolo non e' gia' in ptf, lo elimino dal dominio
							logger.debug("Rimosso titolo " + codiceTitolo + " da dominio per KO concentrazione complessa");
							// Removal goes through the iterator, so listaTitoli is changed in
							// place and must support removal; the returned list is the same
							// object.
							listaTitoliIterator.remove();
						}

					}

				}
				//end itera titoli

			}

		}

		return listaTitoli;
	}

	/**
	 * Elimina dalla lista dei titoli della richiesta 5/1 tutti i titoli che non possono essere
	 * inclusi nell' ottimizzazione in quanto violano la concentrazione
	 * @param richiesta51
	 * @param listaTitoli
	 * @return
	 * @throws RiskEngineException
	 */
	public static List<? extends TitoloType> eliminaTitoliPerConcentrazione(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) throws RiskEngineException {

		//determino i portafogli orig e delta in riferimento al simbolo
		PtfIsr ptfOrig = determinaPtfOrigPerVincoloConcentrazione(richiesta51, listaTitoli);
		PtfIsr ptfDelta = determinaPtfDeltaPerVincoloConcentrazione(richiesta51, listaTitoli);

		// Equivalent to: both portfolios non-null, non-empty and of equal size; otherwise the list
		// is returned unchanged.
		if (ptfOrig != null && ptfDelta != null && (ptfOrig == null || ptfOrig.getSaldi().size() != 0) && (ptfDelta == null || ptfDelta.getSaldi().size() != 0) && (ptfOrig == null || ptfDelta == null || ptfOrig.getSaldi().size() == ptfDelta.getSaldi().size())) {

			//start itera titoli
			ListIterator<? extends TitoloType> listaTitoliIterator = listaTitoli.listIterator();
			Map<String, InfoTitoloPPE> infoTitoliMap = richiesta51.getInfoTitoliMap();
			while (listaTitoliIterator.hasNext()) {
				TitoloPPE titoloPPE = (TitoloPPE) listaTitoliIterator.next();
				String codiceTitolo = titoloPPE.getCodice();
				InfoTitoloPPE infoTitoloPPE = infoTitoliMap.get(codiceTitolo);
				if (infoTitoloPPE == null) { //se non e' presente breakdown per il titolo, lo conservo
					continue;
				}

				//recupero la mappa legata ai saldi del ptf in essere che forma la cumulata
				List<SaldoSuitability> saldiDominio = GestorePortafogliSE.determinaSaldiPerConcentrazione(ptfOrig, ptfDelta);
				String profiloRischio = richiesta51.getParametriMifid().getRischio();
				double importoInvestibile = richiesta51.getImportoInvestibileOriginale();
				Map<String, Map<SogliaConcentrazioneKey, List<SaldoSuitability>>> concentrazioniPtfPerEmittenteMap = GestoreSuitability.getInstance().getConcentrazioniPtfPerEmittenteMap(saldiDominio, profiloRischio, importoInvestibile);
				Map<String, Map<SogliaConcentrazioneKey, Double>> concentrazioniCtvPerEmittenteMap = GestoreSuitability.getInstance().getConcentrazioniCtvPerEmittenteMap(saldiDominio, profiloRischio, importoInvestibile);

				boolean found = false;
				for (String codiceEmittente : concentrazioniPtfPerEmittenteMap.keySet()) {

					Map<SogliaConcentrazioneKey, List<SaldoSuitability>> concentrazioniPtfMap = concentrazioniPtfPerEmittenteMap.get(codiceEmittente);
					for (SogliaConcentrazioneKey key : concentrazioniPtfMap.keySet()) {

						double soglia = GestoreSuitability.getInstance().getSogliaConcentrazione(key);
						List<SaldoSuitability> listaSaldi = concentrazioniPtfMap.get(key);
						boolean titInLS = false;
						for(SaldoSuitability s : listaSaldi) {
							if(s.getCodiceCompleto().equalsIgnoreCase(codiceTitolo)) {
								titInLS = true;
							}
						}
						if (listaSaldi != null && listaSaldi.size() > 0) {

							double ctvTotaleConcentrazioniPerEmittentePerc = concentrazioniCtvPerEmittenteMap.get(codiceEmittente).get(key) / importoInvestibile;
							ctvTotaleConcentrazioniPerEmittentePerc = Math.max(0, Math.min(1, ctvTotaleConcentrazioniPerEmittentePerc));
							// A title is out of threshold only if its emitter group is at or above
							// the threshold and the title belongs to that group, with codes
							// compared ignoring case.
							boolean outS = (soglia<=ctvTotaleConcentrazioniPerEmittentePerc) && titInLS;


							// A title outside the mantengo part is dropped from the domain and its
							// scan stops; a title in mantengo stays and is only flagged.
							if (!infoTitoloPPE.isTitoloInMantengo()) {
								if(outS){
									found = true;
									listaTitoliIterator.remove();
									break;
								}
							}else{
								if(outS){
									infoTitoloPPE.setTitoloInMantengoFuoriSogliaConcentrazione(true);
								}
							}
						}

					}
					// The break above leaves only the key loop; this one leaves the emitter loop
					// once the title is removed, so the iterator never removes the same element
					// twice.
					if (found) {
						break;
					}
				}

			}
			//end itera titoli

		}

		return listaTitoli;

	}

	/**
	 * Restituisce il ptf originario ridotto alla dimensione dei titoli in listaTitoli
	 * @param richiesta51
	 * @param listaTitoli
	 * @return
	 */
	private static PtfIsr determinaPtfOrigPerVincoloConcentrazione(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {

		//creo un ptfOrig con dimensione uguale a listaTitoli
		PtfIsr ptfOrig = new PtfIsr();

		for (TitoloType titoloType : listaTitoli) {
			TitoloPPE titoloPPE = (TitoloPPE) titoloType;
			String codiceCompleto = titoloPPE.getCodice();

			InfoTitoloPPE infoTitoloPPE = richiesta51.getInfoTitoliMap().get(codiceCompleto);
			if (infoTitoloPPE == null) { //se non e' presente il breakdown del titolo, passo oltre
				continue;
			}

			// A title not held in the current portfolio counts with value 0.
			double ctvOrig = (infoTitoloPPE.getSaldoTitoloInPtfInEssere() != null) ? infoTitoloPPE.getSaldoTitoloInPtfInEssere().getCtv() : 0;

			SaldoSuitability saldo = new SaldoSuitability();
			saldo.setCodice(codiceCompleto);
			saldo.setCtv(ctvOrig);

			ptfOrig.add(saldo);

		}

		// null when no title in listaTitoli has info; callers then add no concentration
		// constraints and remove no titles.
		if (ptfOrig.getSaldi().size() > 0) {
			return ptfOrig;
		} else {
			return null;
		}

	}

	/**
	 * Restituisce il ptf delta ridotto alla dimensione dei titoli in listaTitoli
	 * @param richiesta51
	 * @param listaTitoli
	 * @return
	 */
	private static PtfIsr determinaPtfDeltaPerVincoloConcentrazione(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {

		//creo un ptfDelta con dimensione uguale a listaTitoli
		PtfIsr ptfDelta = new PtfIsr();
		Double componenteMantengoTitolo;
		for (TitoloType titoloType : listaTitoli) {
			TitoloPPE titoloPPE = (TitoloPPE) titoloType;
			String codiceCompleto = titoloPPE.getCodice();

			InfoTitoloPPE infoTitoloPPE = richiesta51.getInfoTitoliMap().get(codiceCompleto);
			if (infoTitoloPPE == null) { //se non e' presente il breakdown del titolo, passo oltre
				continue;
			}

			componenteMantengoTitolo = richiesta51.getComponenteMantengoTitoliMap().get(codiceCompleto);
			if (componenteMantengoTitolo == null) {
				componenteMantengoTitolo = 0d;
			}

			double ctvOrig = (infoTitoloPPE.getSaldoTitoloInPtfInEssere() != null) ? infoTitoloPPE.getSaldoTitoloInPtfInEssere().getCtv() : 0;
			double delta = ctvOrig - componenteMantengoTitolo;
			double ctvDelta = 0;
			// Only reductions enter the delta, as negative amounts; a title whose mantengo part
			// exceeds its current value gets 0. Example: held 1000 and mantengo 600 give -400;
			// held 500 and mantengo 800 give 0.
			if (delta >= 0) {
				ctvDelta = -delta;
			}

			SaldoSuitability saldo = new SaldoSuitability();
			saldo.setCodice(codiceCompleto);
			saldo.setCtv(ctvDelta);

			ptfDelta.add(saldo);

		}

		if (ptfDelta.getSaldi().size() > 0) {
			return ptfDelta;
		} else {
			return null;
		}

	}

	/**
	 * Determina i vincoli sul singolo titolo per la controlScope di tipo Controllo Unificato Liquidabilita' Costi
	 * basati sui saldi del ptf in essere
	 * @param richiesta51
	 * @param listaTitoli
	 * @param parametriPPE 
	 * @return
	 */
	public static List<VincoloPPE> caricaVincoliSingoloTitoloControlloUnificatoLiquidabilitaCosti(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli, List<? extends VincoloType> listaVincoli, ParametriSessionePicking parametriPPE) {

		//prendo i vincoli del config
		List<VincoloPPE> listaVincoliPPE = convertiListaVincoli(listaVincoli);

		for (SaldoSuitability saldoPtfInEssere : (List<SaldoSuitability>)(List)richiesta51.getPtfInEssere().getSaldi()) {

			String codiceCatalogo = saldoPtfInEssere.getCodiceCatalogo();
			String codiceCompleto = saldoPtfInEssere.getCodiceCompleto();
			String codiceTitolo;
			// For cliente 0 and 6 the constraint is keyed by codiceCompleto, otherwise by
			// codiceCatalogo.
			if (Util.isCliente0() || Util.isCliente6()) {
				codiceTitolo = codiceCompleto;
			} else {
				codiceTitolo = codiceCatalogo;
			}

			double limite = determinaLimiteVincoloSingoloTitoloControlloUnificatoLiquidabilitaCosti(richiesta51, saldoPtfInEssere);

			// Exactly -1 marks an inactive constraint; any other negative limit is raised to 0.
			if (limite == -1.0) { //se il vincolo e' reso non attivo e' valorizzato a -1
				continue;
			} else {
				if (limite < 0) {
					limite = 0;
				}
			}

			// A limit of exactly 1 is skipped as well.
			if (limite < 1) { //se il vincolo e' superiore a 1 non ha senso scriverlo
				VincoloPPE vincoloPPE = new VincoloPPE();
				vincoloPPE.setTipoConfronto(1);
				vincoloPPE.setLimite(limite);
				vincoloPPE.settaVincolo(codiceTitolo, listaTitoli);
				vincoloPPE.setTag("tmd singTit");
				listaVincoliPPE.add(vincoloPPE);
			}

		}
		return listaVincoliPPE;

	}

	/** Questa funzione permette di convertire la percentuale cumulata dei bucket passata
	 * in tmd non cumulata necessaria per il corretto funzionamento dell'ottimizzatore di portafoglio.
	 * @param richiesta
	 */
	public static void determinaVersioneNonCumulataPercHpBucketCliente(RichiestaSuitability richiesta) {

		double[] percentualiOrizzontiTemporali = GestorePPEUtils.settaPercentualiOrizzontiTemporali(richiesta);

		// Ricalcolo le percentuali relative ad ogni insieme di bucket in modo da non avere parametri cumulati
		percentualiOrizzontiTemporali = GestorePPEUtils.determinaVersioneNonCumulata(percentualiOrizzontiTemporali);

		// Ripopolo la percentuale non cumulata con i parametri trovati
		int numBucket = percentualiOrizzontiTemporali.length;
		for (int i = 0; i < numBucket; i++) {
			for (HPBucket bucket : richiesta.getParametriMifid().getHpBucketList()) {
				// Array index i goes to the bucket whose code is numBucket - i, so the order is
				// reversed: with 3 values, index 0 sets bucket "3" and index 2 sets bucket "1".
				// Buckets with any other code keep their percentage.
				if (bucket.getCodice().equalsIgnoreCase(String.valueOf(numBucket - i))) {
					bucket.setPerc(percentualiOrizzontiTemporali[i]);
				}
			}
		}

	}

	/**
	 * Determina la percentuale non cumulata dato il parametro percentuale cumulata in input
	 * @param percentualeCosti percentuale cumulata in input
	 * @return percentuale non cumulata calcolata dal metodo
	 */
	public static double[] determinaVersioneNonCumulata(double[] percentualeCosti) {

		double[] percentualeCostiNonCumulato = new double[percentualeCosti.length];
		double sommaBucketPrec = 0.0;

		for (int i = 0; i < percentualeCosti.length; i++) {
			// Each entry is the cumulated value minus what the earlier entries already took,
			// floored at 0. Example: cumulated [0.2, 0.5, 0.4] gives [0.2, 0.3, 0.0], since 0.4 is
			// below the 0.5 already assigned.
			percentualeCostiNonCumulato[i] = (i == 0) ? percentualeCosti[i] : Math.max(0.0, percentualeCosti[i] - sommaBucketPrec);
			sommaBucketPrec += percentualeCostiNonCumulato[i];
		}

		return percentualeCostiNonCumulato;

	}

	/**
	 * Determina i vincoli sulla cumulata dei parametri contrattuali per la controlScope di tipo Controllo Unificato Liquidabilita' Costi
	 * basati sulla proposta adeguata in input
	 * @param richiesta51
	 * @param listaTitoli
	 * @return
	 */
	public static List<VincoloPPE> caricaVincoliPropostaAdeguataControlloUnificatoLiquidabilitaCosti(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {

		double[] percentualiOrizzontiTemporali = settaPercentualiOrizzontiTemporali(richiesta51);

		return caricaVincoliControlloUnificatoLiquidabilitaCosti(richiesta51, listaTitoli, percentualiOrizzontiTemporali, false);

	}

	public static List<VincoloPPE> caricaVincoliPercMinMax(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli, List<? extends VincoloType> listaVincoli) throws RiskEngineException{
	    Strategia strategia = richiesta51.getStrategiaEffettiva();
	    List<VincoloPPE> listaVincoliPPE = convertiListaVincoli(listaVincoli);

	    double ii = richiesta51.getParametriPicking().getImportoInvestibile();
	    double percMinTitoloDelta = strategia.getPercMinTitoloDelta();
	    double percMaxTitoloDelta = strategia.getPercMaxTitoloDelta();
	    double percMinTitoloNew = strategia.getPercMinTitoloNew();
	    double percMaxTitoloNew = strategia.getPercMaxTitoloNew();
	    // A zero maximum for either part, or a minimum above its maximum, counts as incoherent.
	    // The result is marked KO before the exception, so callers see the KO outcome.
	    if((percMaxTitoloDelta == 0 || percMaxTitoloNew == 0)
	                    || (percMinTitoloDelta > percMaxTitoloDelta)
	                    || (percMinTitoloNew > percMaxTitoloNew)){
	        logger.debug("Vincoli non coerenti");
            richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
            settaRisultatoKO(richiesta51);
            throw new RiskEngineException(logger, 2, "Impossibile produrre una soluzione (2.5)");
	    }
        double ctvM = 0d;
	    Iterator iterator = richiesta51.getComponenteMantengoTitoliMap().values().iterator();
	    while(iterator.hasNext()){
	    	Double m = (Double) iterator.next();
	    	ctvM = ctvM + m;
	    }
	    // The kept share is capped at 1, so deltaP is never negative. With ii = 100000 and 30000
	    // kept, ctvMp is 0.3 and deltaP is 0.7, and a delta minimum of 0.1 gives a limit of 0.07.
	    double ctvMp = Math.min(ctvM / ii, 1d);
	    double deltaP = 1-ctvMp;
	    logger.debug("percMinTitoloDelta: " + percMinTitoloDelta);
	    logger.debug("percMaxTitoloDelta: " + percMaxTitoloDelta);
	    logger.debug("percMinTitoloNew: " + percMinTitoloNew);
	    logger.debug("percMaxTitoloNew: " + percMaxTitoloNew);
	    logger.debug("Mantengo Perc: " + ctvMp);
	    logger.debug("Delta Perc: " + deltaP);

	    Map<String, InfoTitoloPPE> infoTitoliMap = richiesta51.getInfoTitoliMap();
	    
	    int numTit = listaTitoli.size();
	    for(int i = 0; i < numTit; i++){
	        TitoloPPE t = (TitoloPPE) listaTitoli.get(i);
	        String codice = t.getCodice();
	        InfoTitoloPPE infoTitoloPPE = infoTitoliMap.get(codice);
	        Double cm = richiesta51.getComponenteMantengoTitoliMap().get(codice);
	        // Only Cliente1 adds the title's own kept share to the delta limits. With 5000 kept
	        // out of 100000, a delta limit of 0.07 becomes 0.12.
	        double cmp = (Util.isCliente1() && cm != null) ? (cm / ii) : 0d;
	           // Titles in mantengo are skipped except for Cliente1.
	           if(infoTitoloPPE != null && (Util.isCliente1() || !infoTitoloPPE.isTitoloInMantengo())){
    	           // When the delta minimum equals the maximum, one constraint carries both.
    	           // Otherwise the minimum only raises the pma and the maximum adds a constraint
    	           // only when it is below 1.
    	           if((percMinTitoloDelta > 0) && (percMinTitoloDelta == percMaxTitoloDelta)){
    	               double limite = Math.min(Math.max((percMinTitoloDelta * deltaP), 0d), 1d);
    	               double pma = t.getPercMinimaAllocazione();
	                   // The pma is only raised, never lowered, before lot rounding.
	                   t.setPercMinimaAllocazione(updPma(codice, infoTitoloPPE, Math.max(limite, pma), ii)); 
	                   aggiornaLottiUCG(t, infoTitoloPPE, limite, ii);
	                   VincoloPPE v = creaVincolo(i, 1, numTit, limite + cmp);
	                   v.setTag("percMinMax");
	                   listaVincoliPPE.add(v);
	               }
	               else{
	                   if(percMinTitoloDelta > 0){
	                       double limite = Math.min(Math.max((percMinTitoloDelta * deltaP), 0d), 1d);
                           double pma = t.getPercMinimaAllocazione(); 
	                       t.setPercMinimaAllocazione(updPma(codice, infoTitoloPPE, Math.max(limite, pma), ii));
	                       aggiornaLottiUCG(t, infoTitoloPPE, limite, ii);
	                   }
	                   if(percMaxTitoloDelta < 1){
                           double limite = Math.min(Math.max((percMaxTitoloDelta * deltaP), 0d), 1d);
                           VincoloPPE v = creaVincolo(i, 1, numTit, limite + cmp);
                           v.setTag("percMinMax");
                           listaVincoliPPE.add(v);
	                   }
	               }
    	           // The new-part limits are not scaled by deltaP and get no kept share. A title
    	           // can therefore receive one delta and one new constraint.
    	           if((percMinTitoloNew > 0) && (percMinTitoloNew == percMaxTitoloNew)){
                       double limite = Math.min(Math.max(percMinTitoloNew, 0d), 1d);
                       double pma = t.getPercMinimaAllocazione();
                       t.setPercMinimaAllocazione(updPma(codice, infoTitoloPPE, Math.max(limite, pma), ii)); 
                       VincoloPPE v = creaVincolo(i, 1, numTit, limite);
                       v.setTag("percMinMax");
                       listaVincoliPPE.add(v);
                   }
                   else {
                       if (percMinTitoloNew > 0) {
                           double limite = Math.min(Math.max(percMinTitoloNew, 0d), 1d);
                           double pma = t.getPercMinimaAllocazione();
                           t.setPercMinimaAllocazione(updPma(codice, infoTitoloPPE, Math.max(limite, pma), ii));
                           aggiornaLottiUCG(t, infoTitoloPPE, limite, ii);
                       }
                       if (percMaxTitoloNew < 1) {
                           double limite = Math.min(Math.max(percMaxTitoloNew, 0d), 1d);
                           VincoloPPE v = creaVincolo(i, 1, numTit, limite);
                           v.setTag("percMinMax");
                           listaVincoliPPE.add(v);
                       }
                   }
            }
        }
        return listaVincoliPPE;
	}
	
    private static void aggiornaLottiUCG(TitoloPPE t, InfoTitoloPPE infoTitoloPPE, double limite, double ii) {
	    // Only Cliente6 keeps the second and third minimum allocations; both get the same raised
	    // limit.
	    if (!Util.isCliente6()) return;
	    
	    String codice = t.getCodice();
	    double pma2 = t.getPercMinimaAllocazione2();
	    t.setPercMinimaAllocazione2(updPma(codice, infoTitoloPPE, Math.max(limite, pma2), ii));
	    
        double pma3 = t.getPercMinimaAllocazione3();
        t.setPercMinimaAllocazione3(updPma(codice, infoTitoloPPE, Math.max(limite, pma3), ii));
    }

    private static double updPma(String codice, InfoTitoloPPE infoTitoloPPE, double valP, double ii) {
	    // non modificare per titoli in mantengo
        boolean man = infoTitoloPPE != null && infoTitoloPPE.isTitoloInMantengo();
        double newPma = valP;
        String mod = "C2";
        
        // Titles in mantengo keep the value they were given; the other titles are adjusted to lot
        // sizes, and any other mode (C2) is returned unchanged.
        if(man)
            return newPma;
        
        // determina pma da assegnare
        double lm = GestoreTitoli.getInstance().getLottoMinimo(codice);
        double ls = GestoreTitoli.getInstance().getVersamentiAggiuntivi(codice);
        if(infoTitoloPPE.isVersamentiAggiuntiviMulipli()) {
            mod = "D";
            double val = valP * ii;
            // Treating a value within 1e-5 of the minimum lot as equal keeps rounding noise from
            // pushing ceil up by one extra lot.
            double differenzaEuro = EngineUtils.areEqual(val, lm, 1E-5) ? 0 :  val - lm;
            // The amount is rounded up to the minimum lot plus whole additional lots. With ii =
            // 100000, lm = 5000 and ls = 1000, 0.072 gives 7200, a difference of 2200, 3 lots and
            // a pma of 0.08.
            double div = Math.ceil(differenzaEuro / ls);
            newPma = Math.max(valP, (div * ls  + lm)/ii);
        }
        else if (infoTitoloPPE.isVersamentoAggiuntivoUnico()) {
            double lmP = lm/ii;
            double lmPlusLsP = (lm+ls)/ii;
            mod = "C1";
            // With ii = 100000, lm = 5000 and ls = 1000, 0.03 becomes 0.05, 0.055 becomes 0.06 and
            // 0.07 is kept.
            newPma = EngineUtils.isLessOrEqual(valP, lmP, 1e-11) ? lmP : 
                                                    (valP < lmPlusLsP)? lmPlusLsP : valP;
        } 
        logger.debug("Titolo: " + infoTitoloPPE.getCodiceTitolo() + " Modalita: " + mod + " Old pma: " + valP + " New pma: " +newPma);
        return newPma;
    }

    public static VincoloPPE creaVincolo(int pos, int tc, int size, double limite){
	    VincoloPPE vincoloPPE = new VincoloPPE();
	    vincoloPPE.initValori(size);
	    double[] valori = vincoloPPE.getValori();
	    // An out-of-range position leaves the coefficient vector all zero.
	    if(pos >= 0 && pos < size)
	        valori[pos] = 1;
	    vincoloPPE.setLimite(limite);
	    vincoloPPE.setTipoConfronto(tc);
	    return vincoloPPE;
	}

    public static List<VincoloPPE> caricaVincoliControlloUnificatoLiquidabilitaCosti(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli,
            List<? extends VincoloType> listaVincoli, boolean migliorativa) {
        List<VincoloPPE> listaVincoliPPE = convertiListaVincoli(listaVincoli);
        if (!migliorativa) {
            listaVincoliPPE.addAll(caricaVincoliPropostaAdeguataControlloUnificatoLiquidabilitaCosti(richiesta51, listaTitoli));
        } else {
            // fase 1
            listaVincoliPPE.addAll(caricaVincoliPropostaMigliorativaControlloUnificatoLiquidabilitaCostiFase1(richiesta51, listaTitoli));
            // fase 2
            listaVincoliPPE.addAll(caricaVincoliPropostaMigliorativaControlloUnificatoLiquidabilitaCostiFase2(richiesta51, listaTitoli, listaVincoliPPE));
        }
        return listaVincoliPPE;
    }
    
    public static List<VincoloPPE> caricaVincoliPropostaMigliorativaControlloUnificatoLiquidabilitaCostiFase2(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli, List<VincoloPPE> listaVincoliPPE) {
            double[] percentualiOrizzontiTemporaliMifidDelta = settaPercentualiOrizzontiTemporaliMifidDelta(richiesta51, listaTitoli, listaVincoliPPE);
            return caricaVincoliControlloUnificatoLiquidabilitaCosti(richiesta51, listaTitoli, percentualiOrizzontiTemporaliMifidDelta, true);            
    }
    
    public static List<VincoloPPE> caricaVincoliPropostaMigliorativaControlloUnificatoLiquidabilitaCostiFase1(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
        double[] percentualiOrizzontiTemporaliOrig = settaPercentualiOrizzontiTemporaliOrig(richiesta51);
        return caricaVincoliControlloUnificatoLiquidabilitaCosti(richiesta51, listaTitoli, percentualiOrizzontiTemporaliOrig, false);
    }
    
    /**
     * A negative index gives false; otherwise true if any slot from index onward holds titles.
     */
    private static boolean isNotEmptyForward(ArrayList<TitoloType>[] listaTitoliPerBucket, int index) {
        if (index >= 0) {
            for (int i = index; i < listaTitoliPerBucket.length; i++) {
                if (!listaTitoliPerBucket[i].isEmpty())
                    return true;
            }
        }
        return false;
    }

    public static List<VincoloPPE> caricaVincoliControlloUnificatoLiquidabilitaCosti(
            Richiesta51 richiesta51, 
            List<? extends TitoloType> listaTitoli, 
            double[] percentualiOrizzontiTemporali,
            boolean migliorativaFase2){
        
        List<VincoloPPE> listaVincoli = new ArrayList<VincoloPPE>();
        
        double sommaPercOT = 0.0d;
        for(int i = 0; i < percentualiOrizzontiTemporali.length; i++) {
            sommaPercOT = sommaPercOT + percentualiOrizzontiTemporali[i];
        }
        double limite = 0.0d;
        int nBucket = percentualiOrizzontiTemporali.length;
        ArrayList<TitoloType>[] listaTitoliPerBucket = new ArrayList[nBucket];
        
        for (int i = 0; i < nBucket; i++){
            listaTitoliPerBucket[i] = new ArrayList<TitoloType>();
        }
        
        /**
         * Carico in vettori distinti i titoli appartenenti ad ogni bucket della distribuzione
         * di orizzonte temporale di liquidabilita'        
         */
        ListIterator<? extends TitoloType> listIterator = listaTitoli.listIterator();
        while(listIterator.hasNext()){
            TitoloPPE titoloPPE = (TitoloPPE) listIterator.next();
            String codiceTitolo = titoloPPE.getCodice();
            // Titles with a blank code take part in no bucket.
            if (codiceTitolo != null && codiceTitolo.trim().length() != 0) {
                ProdottiKeyType prodottiKeyType = new ProdottiKeyTypeImpl();
                // Cliente0 and Cliente6 look up product parameters by catalog code, others by the
                // title code.
                String codiceCatalogo = (Util.isCliente0() || Util.isCliente6()) ?  
                        GestoreTitoli.getInstance().getCodiceCatalogo(codiceTitolo) : codiceTitolo;
                prodottiKeyType.setCodiceIsin(codiceCatalogo);
                ParametriProdottoKey ppk = new ParametriProdottoKey(prodottiKeyType);
                InfoTitoloPPE infoTitoloPPE = richiesta51.getInfoTitoliMap().get(codiceTitolo);

                // A title needs product parameters and info. In phase 2 only titles outside the
                // existing portfolio, or held with a larger per-title constraint limit, are kept.
                if(GestoreProdottiPPE.getInstance().getParametriProdotto(ppk) != null 
                        && infoTitoloPPE != null 
                        && (!migliorativaFase2
                                || (migliorativaFase2 && (infoTitoloPPE.isTitoloInPtfInEssereConLimiteVincoliMaggioreSuSingoloTitolo() || !infoTitoloPPE.isTitoloInPtfInEssere())))) {
                    int indiceBucket = titoloPPE.getIndiceOrizzonteTemporale();
                    // Slots are filled in reverse order of getIndiceOrizzonteTemporale, so with
                    // nBucket = 4 a title with index 0 lands in slot 3; the percentages array is
                    // read by slot. An index outside 0..nBucket-1 throws
                    // ArrayIndexOutOfBoundsException.
                    listaTitoliPerBucket[nBucket-indiceBucket-1].add(titoloPPE);
                }
            }
        }
        /**
         * individuo il bucket di frontiera
         */
        double limiteCumulato = 0.0d;
        int indiceDaGirare = -1;
        // Each check sees the share of the slots before i. The scan stops once that share reaches
        // the total, but goes on while a later slot still holds titles or while no slot with
        // titles has been seen. indiceDaGirare ends as the last slot with titles that the scan
        // visited. With shares [0.6, 0.4, 0, 0] and titles only in slots 1 and 3, the result is 3.
        for(int i = 0; i < nBucket && (limiteCumulato < sommaPercOT || 
                (   (limiteCumulato == sommaPercOT) && isNotEmptyForward(listaTitoliPerBucket, Math.min(i+1, nBucket-1))) || 
                (   (limiteCumulato >= sommaPercOT) && indiceDaGirare == -1
                    )
                ); i++) {
            
            limiteCumulato = limiteCumulato + percentualiOrizzontiTemporali[i];
            if (!listaTitoliPerBucket[i].isEmpty())
                indiceDaGirare = i;

        }
        
        // No slot with titles was found, so no tmd constraint is produced.
        if (EngineUtils.areEqual (indiceDaGirare, -1d))
            return listaVincoli;

        // With the presolver the absolute factor is 0. Cliente6 uses the absolute factor of the
        // original investable amount, others the plain factor, and Cliente0 always uses 0.
        double roundFactorAbs =  PPEVariablesI.usaPresolutore ? 0d : 
            GestoreSuitability.getInstance().getRoundFactorAbs(richiesta51.getImportoInvestibileOriginale());        
        double roundFactor =  !Util.isCliente6() ? GestoreSuitability.getInstance().getRoundFactor() : roundFactorAbs;
        roundFactor = !Util.isCliente0() ? roundFactor : 0d;
        /**
         * Carico i bucket che precedono indiceDaGirare con vincoli cumulativi
         */
        ArrayList<TitoloType> listaTitoliIncrementale = new ArrayList<TitoloType>();
        // Each slot with titles before the frontier gets one type 1 constraint over the titles of
        // all slots so far. The limit adds shares of empty slots too: with shares [0.2, 0.3] and
        // both slots filled, the limits are 0.2 and 0.5, each plus roundFactor.
        for(int i = 0; i < indiceDaGirare; i++){
            limite = limite + percentualiOrizzontiTemporali[i];

            if (!listaTitoliPerBucket[i].isEmpty()) {
                listaTitoliIncrementale.addAll(listaTitoliPerBucket[i]);

                VincoloPPE vincoloPPE = new VincoloPPE();
                vincoloPPE.initValori(listaTitoli.size());
                double[] valori = vincoloPPE.getValori();
                
                for(TitoloType titoloPPE: listaTitoliIncrementale){
                    int posizione = GestoreTitoli.getInstance().calcolaPosizioneTitoloInListaTitoli((TitoloPPE) titoloPPE, listaTitoli);
                    // Titles not found in listaTitoli are left out of the vector.
                    if(posizione != -1)
                        valori[posizione] = 1;
                }
                vincoloPPE.setLimite(limite + roundFactor);
                vincoloPPE.setTipoConfronto(1);
                vincoloPPE.setTag("tmd");
                listaVincoli.add(vincoloPPE);
            }
        }
        
        /**
         * Carico i bucket da indiceDaGirare in poi
         */
        listaTitoliIncrementale = new ArrayList<TitoloType>();
        for(int i = indiceDaGirare; i < nBucket; i++){
            if (!listaTitoliPerBucket[i].isEmpty()) {
                listaTitoliIncrementale.addAll(listaTitoliPerBucket[i]);
            }
        }

        VincoloPPE vincoloPPE = new VincoloPPE();
        vincoloPPE.initValori(listaTitoli.size());
        double[] valori = vincoloPPE.getValori();
        
        for(TitoloType titoloPPE: listaTitoliIncrementale){
            int posizione = GestoreTitoli.getInstance().calcolaPosizioneTitoloInListaTitoli((TitoloPPE) titoloPPE, listaTitoli);
            if(posizione != -1)
                valori[posizione] = 1;
        }
        vincoloPPE.setTag("tmd");
        // One constraint covers the frontier slot and every later slot, using only the frontier
        // slot's share less roundFactor, floored at 0. It is added only when there is more than
        // one bucket and that limit stays above zero.
        vincoloPPE.setLimite(percentualiOrizzontiTemporali[indiceDaGirare]);
        if(nBucket > 1 && vincoloPPE.getLimite() > 0){
            vincoloPPE.setTipoConfronto(2);
            double limiteOld = vincoloPPE.getLimite();
            double limiteNew = Math.max(limiteOld - roundFactor, 0);
            vincoloPPE.setLimite(limiteNew);
            if (limiteNew > 0d) {
                vincoloPPE.setLimite(limiteNew);
                listaVincoli.add(vincoloPPE);
            }
        }
        return listaVincoli;
    }
    
    public static List<VincoloPPE> caricaVincoliLiquiditaLiquidabilita(List<? extends TitoloType> listaTitoli, 
            List<? extends VincoloType> listaVincoli, 
            Richiesta51 richiesta51,
            ParametriSessionePicking parametriPPE,
            boolean isMigliorativaLiquidabilita,
            boolean isMigliorativaCosti
            ) throws Exception {
        List<VincoloPPE> listaVincoliLiquiditaLiquidabilitaPPE = new ArrayList<VincoloPPE>();
        List<VincoloPPE> listaVincoliPPE = convertiListaVincoli(listaVincoli);
        
        /**
         * Opero valutando il vincolo di liquidita'/liquidabilita' in base alla classe del filtro inserita
         */
        FiltroVincoloLiquidoLiquidabileFactory filterFactory = new FiltroVincoloLiquidoLiquidabileFactory();
        String filterClass = PPEVariablesI.filterPickingClassPPE.getValue();
        VincoloLiquidoLiquidabileI filtro = filterFactory.creaFiltroVincoloLiquidoLiquidabile(filterClass, richiesta51);
        
        // Liquidity constraints are skipped for the costs-improving proposal and for Cliente6.
        // Cliente3 instead adds the improving variant.
        if (!isMigliorativaCosti && 
                !Util.isCliente6()) {
            listaVincoliLiquiditaLiquidabilitaPPE.addAll(filtro.getVincoliLiquidita(listaTitoli, richiesta51));
        }
        
        if(Util.isCliente3() && isMigliorativaCosti)
            listaVincoliLiquiditaLiquidabilitaPPE.addAll(filtro.getVincoliLiquiditaMigliorativa(listaTitoli, richiesta51));
        
        // Liquidability constraints apply to Cliente0 or to any client that is not Cliente4.
        if ((Util.isCliente0() || ! Util.isCliente4())) {
            if(!isMigliorativaLiquidabilita) {
                listaVincoliLiquiditaLiquidabilitaPPE.addAll(filtro.getVincoliLiquidabilita(listaTitoli, richiesta51, parametriPPE));
            } else {
                listaVincoliLiquiditaLiquidabilitaPPE.addAll(filtro.getVincoliLiquidabilitaMigliorativa(listaTitoli, richiesta51, parametriPPE));
            }
        }

        // When the converted list is null and no new constraint was produced, null is returned.
        if(listaVincoliPPE != null){
            listaVincoliPPE.addAll(listaVincoliLiquiditaLiquidabilitaPPE);
        } else if(!listaVincoliLiquiditaLiquidabilitaPPE.isEmpty()){
            listaVincoliPPE = listaVincoliLiquiditaLiquidabilitaPPE;
        }
        return listaVincoliPPE;
    }
    
    private static double calcolaComponenteLiberaPortafoglioDaInvestire(Richiesta51 richiesta51,
            double importoInvestibileOriginale,
            double ctvMantengoComplessivo) {
        double componenteLibera = 0d;
        
        // The free part is never negative: it is 0 when the kept value reaches the original
        // amount.
        if (importoInvestibileOriginale - ctvMantengoComplessivo > 0d) {
            componenteLibera = importoInvestibileOriginale - ctvMantengoComplessivo;
        }
        
        return componenteLibera;
    }
    
    public static int calcolaPosizioniPtfMantengo(Richiesta51 richiesta51,
            List<? extends TitoloType> listaTitoli) {
            int nTitoliInMantengo = 0;
            
            if(listaTitoli != null){
                ListIterator<? extends TitoloType> listaTitoliIterator = listaTitoli.listIterator();
                Map<String, InfoTitoloPPE> infoTitoliMap = richiesta51.getInfoTitoliMap();
                while(listaTitoliIterator.hasNext()){
                    TitoloPPE titoloPPE = (TitoloPPE) listaTitoliIterator.next();
                    String codiceTitolo = titoloPPE.getCodice();
                    InfoTitoloPPE infoTitoloPPE = infoTitoliMap.get(codiceTitolo);
                    SaldoSuitability s = infoTitoloPPE == null ? null : infoTitoloPPE.getSaldoTitoloInPtfInEssere(); 
                    boolean titNew = s == null || s.getCtv() <= 0d;
                    // Cliente3 and Cliente4 count only titles with a positive value in the
                    // existing portfolio.
                    boolean contaTit =  (!Util.isCliente3() && !Util.isCliente4()) ||
                                                (   (Util.isCliente3() || Util.isCliente4()) && !titNew);
                    
                    // Titles under an exclusion constraint or to be sold in full are not counted;
                    // a null list gives 0.
                    if(infoTitoloPPE != null 
                            && infoTitoloPPE.isTitoloInMantengo() 
                            && !infoTitoloPPE.isTitoloInVincoloMantengoDiEsclusione() 
                            && !infoTitoloPPE.isTitoloInPtfInEssereDaVendereTotalmente()
                            && contaTit)
                        nTitoliInMantengo++;
                }
            }
            
            return nTitoliInMantengo;
    }

	/**
	 * 
	 * Calcola il numero massimo di posizioni per lotto di ricchezza aggiuntiva
	 * investibile
	 * 
	 * - fase di costruzione del portafoglio: viene tarato sulla base della componente libera
	 * in delta;
	 * - fase di ottimizzazione: viene tarato su base costante sull'importo originariamente
	 * investibile.
	 * 
	 * @param richiesta51
	 * @param strategia
	 * @param importoInvestibilePerStrategia
	 * @param ctvMantengoComplessivo
	 * @return
	 */
	private static int calcolaMaxNumeroPosizioniPerLottoRicchezzaAggiuntivaInvestibile(
			Richiesta51 richiesta51, Strategia strategia,
			double importoInvestibilePerStrategia, double ctvMantengoComplessivo) {
		int nMax=0;
		int numeroMassimoPosizioni=0;
		double componenteLibera = calcolaComponenteLiberaPortafoglioDaInvestire(
				richiesta51, importoInvestibilePerStrategia,
				ctvMantengoComplessivo);

		double lottoRicchezzaAggiuntivaInvestibile = 0.0;
		if (strategia != null) {
			lottoRicchezzaAggiuntivaInvestibile = strategia
					.getLottoRicchezzaAggiuntivaInvestibile();
			numeroMassimoPosizioni = strategia
					.getMaxPosizioniPerLottoRicchezzaAggiuntivaInvestibile();
		}

		// A null strategy or a lot of zero or less gives 0 and avoids the division.
		if (lottoRicchezzaAggiuntivaInvestibile > 0) {
			// Rounds up, so a partial lot still earns positions. For example, 120000 / 50000 =
			// 2.4, and 2.4 * 4 = 9.6 becomes 10.
			nMax = (int) Math.ceil((componenteLibera / lottoRicchezzaAggiuntivaInvestibile)
					* (numeroMassimoPosizioni));
		}
		return nMax;
	}
	
	/**
	 * 
	 * Calcola il numero minimo di posizioni per lotto di ricchezza aggiuntiva
	 * investibile
	 * 
	 * - fase di costruzione del portafoglio: viene tarato sulla base della componente libera
	 * in delta;
	 * - fase di ottimizzazione: viene tarato su base costante sull'importo originariamente
	 * investibile.
	 * 
	 * @param richiesta51
	 * @param strategia
	 * @param importoInvestibilePerStrategia
	 * @param ctvMantengoComplessivo
	 * @return
	 */
	private static int calcolaMinNumeroPosizioniPerLottoRicchezzaAggiuntivaInvestibile(
			Richiesta51 richiesta51, Strategia strategia,
			double importoInvestibilePerStrategia, double ctvMantengoComplessivo) {
		int nMin=0;
		int numeroMinimoPosizioni =0;
		
		double componenteLibera = calcolaComponenteLiberaPortafoglioDaInvestire(
				richiesta51, importoInvestibilePerStrategia,
				ctvMantengoComplessivo);
		
		double lottoRicchezzaAggiuntivaInvestibile = 0.0;
		if (strategia != null) {
			lottoRicchezzaAggiuntivaInvestibile = strategia
					.getLottoRicchezzaAggiuntivaInvestibile();
			numeroMinimoPosizioni = strategia
					.getMinPosizioniPerLottoRicchezzaAggiuntivaInvestibile();
		}
		
		if (lottoRicchezzaAggiuntivaInvestibile > 0) {
			// Rounds down, unlike the maximum. For example, 120000 / 50000 = 2.4, and 2.4 * 2 =
			// 4.8 becomes 4.
			nMin = (int) Math.floor((componenteLibera / lottoRicchezzaAggiuntivaInvestibile)
							* (numeroMinimoPosizioni));
		}
		return nMin;
	}
	
	public static int calcolaNumeroMassimoPosizioniAmmissibili3(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
		return calcolaNumeroMassimoPosizioniAmmissibiliDelta(richiesta51, listaTitoli);
	}	
	
	/**
	 * Il numero di posizioni massimo ammissibile è definito come il minimo tra: 
	 * - il numero di prodotti della strategia;
	 * - la somma tra il numero di consulenze che ragionevolmente si possono immaginare e il numero di posizioni iniziali 
	 * 		Non sapendo a priori quante saranno le consulenze si prova a piu riprese con un valore crescente di apertura consulenza
	 * 		Per quanto riguarda il numero di consulenze ragionevolmente immaginabili viene euristicamente fissato al numero di aperture consulenza iniziale, sottratto delle consulenze eseguite, 
	 * 		delle posizioni in vendita e delle posizioni in acquisto. 
	 * 
	 */
	public static int calcolaNumeroMassimoPosizioniAmmissibili4(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
		
		int numMax = calcolaNumeroMassimoPosizioniAmmissibiliDelta(richiesta51, listaTitoli); // numero massimo di posizioni holding
		int numVen = detNumVen(richiesta51); // numero di posizioni in ptf in essere che risultano in vendita o giudicate "mal allocate"
		int numAcq = detNumAcq(richiesta51); // numero di posizioni in ptf in essere che risultano in acquisto
		logger.debug("NumMax originale: " + numMax);
		logger.debug("Numero Vendite stimato: " + numVen);
		logger.debug("Numero Acquisti stimato: " + numAcq);
		
		int numConExec=richiesta51.getParametriMifid().getNumConsulenzeEseguite(); // numero di aperture consulenza eseguite
		logger.debug("Numero consulenze eseguite: " + numConExec);
		
		// For example, numMax 20, mantengo 5, opLungo 6, 2 executed, 1 sale and 1 purchase give a
		// residue of 2, so the result is min(20, 7) = 7. The max(..., 0) stops the residue from
		// pushing the result below the mantengo count.
		int numMassimo= Math.min(
							numMax, // numero massimo di posizioni ammissibili in virtu' dei vincoli di ptf 
							calcolaPosizioniPtfMantengo(richiesta51, listaTitoli)+// posizioni che con ragionevole certezza rimarranno in mantengo
								Math.max(richiesta51.getParametriMifid().getOpLungo() - numConExec - numVen - numAcq, 0) // numero consulenze residuo
							);
		logger.debug("Numero massimo prodotti: " + numMassimo);
		return numMassimo;
	}
	
	/*
	 *  conta il numero di titoli che comportano un operazione di vendita considerando i titoli da tenere a mantengo
	 *  Tale checks non terrà conto del valore attuale effettivo del titolo preferendo computare adoperare durante la fase di costruzione del ptf delta:
	 *  le regole usate dall'algoritmo per valutare se una posizione e' sovra/sotto allocata e vendibile o meno. 
	 *  In definitiva questi titoli sono considerati come potenzialmente soggetti ad una vendita pertanto concorrono a determinare la quantita di titoli in acquisto 
	 *  le cui release sono presumibilmente ancora da calcolare in un successiva consulenza.
	 *  N.B. una posizione che si deve vendere totalmente al netto dei lotti indivisibili viene giudicata allo stesso modo di una vendibile in quanto 
	 *  diversamente confluirebbe tra gli acquisti di B&H generando una forzatura indebita sul numero di posizioni da acquistare. 
	 */
	private static int detNumVen(Richiesta51 richiesta51) {
		SaldoSuitability s;
		double ctv;
		InfoTitoloPPE infoTitoloPPE;	
		double ii=richiesta51.getParametriPicking().getImportoInvestibile();
		int numVen = 0;
		
		Iterator iterator = richiesta51.getPtfInEssere().getSaldi().iterator();
		while (iterator.hasNext()) {
			s = (SaldoSuitability) iterator.next();
			ctv=s.getCtv();
			infoTitoloPPE = richiesta51.getInfoTitoliMap().get(s.getCodiceCatalogo());
			// A balance is not counted as a sale only when its info exists, it is not sold
			// totally, and it is an exact mantengo, has a NaN minimum, or its minimum (perc * ii)
			// is not below the ctv. A missing info or a total sale is always counted. For example,
			// min 0.1 with ii 100000 gives 10000; that is below ctv 15000, so the balance is
			// counted.
			if(infoTitoloPPE != null && !infoTitoloPPE.isTitoloInPtfInEssereDaVendereTotalmente() &&
					(infoTitoloPPE.isTitoloInMantengoEsattamenteUguale() || 
					Double.isNaN(infoTitoloPPE.getMinVincoloMantengoPerc()) || 
					!(infoTitoloPPE.getMinVincoloMantengoPerc() * ii < ctv))) {
				continue;
			}
			numVen++;
		}
		return numVen;	
	}
	
	/*
	 *  conta il numero di titoli che comportano un operazione di acquisto a cui va comunque aggiunta di norma almeno una posizione per il calcolo delle release e/o rimodulazioni
	 */
	private static int detNumAcq(Richiesta51 richiesta51) {
		SaldoSuitability s;
		double ctv;
		InfoTitoloPPE infoTitoloPPE;
		double ii=richiesta51.getParametriPicking().getImportoInvestibile();
		int numAcq = 0;
		Iterator iterator = richiesta51.getPtfInEssere().getSaldi().iterator();
		while (iterator.hasNext()) {
			s = (SaldoSuitability) iterator.next();
			ctv=s.getCtv();
			infoTitoloPPE = richiesta51.getInfoTitoliMap().get(s.getCodiceCatalogo());
			if (infoTitoloPPE != null
					&& infoTitoloPPE.isTitoloInMantengo()
					&& !infoTitoloPPE.isTitoloInMantengoEsattamenteUguale() 
					&& !Double.isNaN(infoTitoloPPE.getMaxVincoloMantengoPerc()) 
					&& 
					BigDecimal.valueOf(infoTitoloPPE.getMinVincoloMantengoPerc()).multiply(BigDecimal.valueOf(ii)).doubleValue() > (ctv+PPEVariablesI.TOLL_NUM_ACQ.doubleValue())) {
				numAcq++;
			}
		}
		return numAcq;
	}


/*
 *  verifica se esiste un vincolo di ricerca che sia univocamente definito da un prodotto senza attributi specifici che siano 
 *  sia nella lista dei prodotti in vincolo sia nella lista di quelli non soggetti ai vincoli di nummax.
 *  L'ordine di priorita' e':
 *  1: Vincoli;
 *  2: Lista dei titoli non sotto vincoli di nummax;
 */
private static void checkVincRicPerVincNumMax(Richiesta51 richiesta51)
		throws RiskEngineException {
	// 1: se e' definito, estrarre da titInVincNumMax il titolo associato al
	// vincolo e verificare se esiste nella lista di quelle liberi da vincoli
	List<Vincolo> listaVincoli = richiesta51.getVincoli();
	int numTitInVincRicNoManNumMax = 0;
	InfoTitoloPPE infoTitoloPPE;
	for (Iterator iterator = listaVincoli.iterator(); iterator.hasNext();) {
		Vincolo vincolo = (Vincolo) iterator.next();
		// Only constraints made of a single ISIN item with min > 0 count.
		if (vincolo.getItems().size() == 1 && 
				vincolo.getItems().get(0).getAttributo().equalsIgnoreCase("ISIN") &&
				vincolo.getMin() > 0) {
			String codiceTitolo = vincolo.getItems().get(0).getValore();
			infoTitoloPPE = richiesta51.getInfoTitoliMap().get(codiceTitolo);
			if(infoTitoloPPE != null && !infoTitoloPPE.isTitoloInMantengo() 
					&& richiesta51.getTitInVincNumMax().contains(codiceTitolo)) {
				numTitInVincRicNoManNumMax++;
			}
		}
	}
	Set<VincoloEsteso> vincNumMaxSet = richiesta51.getVincNumMax();
	for (Iterator iterator = vincNumMaxSet.iterator(); iterator.hasNext();) {
		VincoloEsteso vincNumMax = (VincoloEsteso) iterator.next();
		int numMax = vincNumMax.getNumeroMassimo();
		// Lowers each numeroMassimo in place by the ISIN-constrained titles outside mantengo. A
		// second call would subtract again. A negative result throws an exception instead of being
		// stored.
		int numTitLiberi = numMax - numTitInVincRicNoManNumMax;
		if (numTitLiberi < 0) {
			throw new RiskEngineException(logger, 2,
					"vincoli non coerenti per numerosita' massima prodotti - (2.4)");
		} else {
			vincNumMax.setNumeroMassimo(numTitLiberi);
		}
	}

}

	/**
	 * Il numero di posizioni massimo ammissibile è definito come somma tra: -
	 * posizioni sicuramenti in mantengo; - il minimo tra: -> la numerosità di
	 * posizioni che si possono allocare come incremento rispetto alla strategia
	 * che, a seconda del delta associato alla consulenza, va dalla strategia
	 * originaria in su. la numerosità di posizioni è ottenuta come prodotto
	 * tra.: a. il rapporto tra il lotto di ricchezza aggiuntivo della
	 * nuova/nuove strategie e la.la lotto di ricchezza nella strategia
	 * originaria ovvero a. la massima numerosità della strategia origindaria;
	 */
	private static int calcolaNumeroMassimoPosizioniAmmissibiliDelta(Richiesta51 richiesta51,List<? extends TitoloType> listaTitoli) {
		
		Strategia strategia = richiesta51.getStrategiaEffettiva();
		int maxPos = strategia.getMaxPosizioniAllocate();
		int nMax = strategia.getMaxPosizioniPerLottoRicchezzaAggiuntivaInvestibile();
		double lrai = strategia.getLottoRicchezzaAggiuntivaInvestibile();
		int numLotti = 0;

		if (lrai > 0) {
			double ctvM = 0.0;
			for (Iterator iterator = richiesta51
					.getComponenteMantengoTitoliMap().values().iterator(); iterator
					.hasNext();) {
				Double m = (Double) iterator.next();
				ctvM = ctvM + m;
			}
			// Clamped at 0 when the mantengo exceeds the original amount. For example, delta
			// 120000 with lrai 50000 gives ceil(2.4) = 3 lots.
			double delta = Math.max(richiesta51.getImportoInvestibileOriginale()- ctvM, 0);
			numLotti = (int) Math.ceil(delta / lrai);
		}

		// maxPos caps only the incremental part; mantengo positions are added on top uncapped.
		return (calcolaPosizioniPtfMantengo(richiesta51, listaTitoli))
				+ (Math.min(numLotti * nMax, maxPos));
	}	
	
	public static int calcolaNumeroMassimoPosizioniAmmissibili(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
		// Cliente4 uses the consultation-based limit and skips everything below.
		if (Util.isCliente4()) {
			return calcolaNumeroMassimoPosizioniAmmissibili4(richiesta51, listaTitoli);
		}

		int numeroMassimoPosizioniAmmisibili = 0;

		Strategia strategia = richiesta51.getStrategiaEffettiva();

		double ctvMantengoComplessivo = richiesta51.getCtvMantengo();
		double importoInvestibileOriginale = richiesta51
				.getImportoInvestibileOriginale();
		int nMantengo = calcolaPosizioniPtfMantengo(richiesta51, listaTitoli);
		int nMaxPtf = 0;

		nMaxPtf = strategia.getMaxPosizioniAllocate();

		int nMin = calcolaMinNumeroPosizioniPerLottoRicchezzaAggiuntivaInvestibile(
				richiesta51, strategia, importoInvestibileOriginale,
				ctvMantengoComplessivo);
		int nMax = calcolaMaxNumeroPosizioniPerLottoRicchezzaAggiuntivaInvestibile(
				richiesta51, strategia, importoInvestibileOriginale,
				ctvMantengoComplessivo);

		// The nMin floor wins over the strategy cap. For example, with nMantengo 3, nMax 10,
		// nMaxPtf 8 and nMin 6, the result is max(min(13, 8), 9) = 9.
		numeroMassimoPosizioniAmmisibili = Math.max(
				Math.min(nMantengo + (nMax), nMaxPtf), nMantengo + (nMin));
		int numMin = Util.isCliente0() ? PAAEngineVariablesI.euristicaTargetIniziale.intValue() : PPEVariablesI.MIN_NUM_PZ_INDELTA.intValue();
		// The result is never lower than the heuristic minimum plus the mantengo positions.
		int numMaxStd = Math
				.max(numMin + nMantengo,
						numeroMassimoPosizioniAmmisibili);

		return numMaxStd;
	}
	
	public static int calcolaNumeroMinimoProdotti3(Richiesta51 richiesta51, List<? extends TitoloType>  listaTitoli) {
		return calcolaNumeroMinimoProdotti(richiesta51, listaTitoli);
	}

	public static int calcolaNumeroMinimoProdotti4(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
		return calcolaNumeroMinimoProdotti(richiesta51, listaTitoli);
	}
	
	private static int calcolaNumeroMinimoProdotti(Richiesta51 richiesta51, List<? extends TitoloType>  listaTitoli) {
		Strategia strategia = richiesta51.getStrategiaEffettiva();
		
		int maxPos = strategia.getMaxPosizioniAllocate();
		int nMin = strategia.getMinPosizioniPerLottoRicchezzaAggiuntivaInvestibile();
		double lrai = strategia.getLottoRicchezzaAggiuntivaInvestibile();
		int numLotti = 0;

		if (lrai > 0) {
			double ctvM = 0.0;
			for (Iterator iterator = richiesta51.getComponenteMantengoTitoliMap().values().iterator(); iterator.hasNext();) {
				Double m = (Double) iterator.next();
				ctvM = ctvM + m;
			}
			double delta = Math.max(richiesta51.getImportoInvestibileOriginale()- ctvM, 0);
			numLotti = (int) Math.ceil(delta / lrai);
		}
		// Same lot count as the maximum, with the per-lot minimum in place of the maximum.
		return (calcolaPosizioniPtfMantengo(richiesta51, listaTitoli))+ (Math.min(numLotti * nMin, maxPos));
	}
	
	public static int calcolaNumeroMinimoProdotti6(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
		TitoloPPE titoloPPE;
		String codiceTitolo;
		InfoTitoloPPE infoTitoloPPE;
		Strategia strategia = richiesta51.getStrategiaEffettiva();
		
		int nMinPtf = 0;
		nMinPtf = strategia.getMinPosizioniAllocate();
		
		int nTitoliInMantengo = 0;
		for (ListIterator<? extends TitoloType> listaTitoliIterator = listaTitoli.listIterator(); 
				listaTitoliIterator.hasNext();) {
			titoloPPE = (TitoloPPE)listaTitoliIterator.next();
			codiceTitolo = titoloPPE.getCodice();
			Map<String, InfoTitoloPPE> infoTitoliMap = richiesta51.getInfoTitoliMap();
			infoTitoloPPE = infoTitoliMap.get(codiceTitolo);
			// Counts only titles with an entry and a balance in the existing portfolio.
			if (infoTitoloPPE != null && 
					(infoTitoloPPE == null || infoTitoloPPE.getSaldoTitoloInPtfInEssere() != null)) {
				if( infoTitoloPPE.isTitoloInMantengo() && !infoTitoloPPE.isTitoloInVincoloMantengoDiEsclusione() && 
						infoTitoloPPE.getSaldoTitoloInPtfInEssere().getCtv() > 0) {
					nTitoliInMantengo++;
				}
			}
		}
		// The strategy minimum plus held mantengo positions with a positive ctv.
		return nMinPtf + nTitoliInMantengo;
	}

	public static int calcolaNumeroMassimoPosizioniAmmissibiliPtfDelta(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
		
		// Cliente3 uses the lot-based delta limit instead of the mantengo count.
		if(Util.isCliente3()) {
			 return calcolaNumeroMassimoPosizioniAmmissibili3(richiesta51, listaTitoli);
		}
		
		Strategia strategia = richiesta51.getStrategiaEffettiva();
		TitoloPPE titoloPPE;
		String codiceTitolo;
		InfoTitoloPPE infoTitoloPPE;


		int nMaxPtf = 0;

		nMaxPtf = strategia.getMaxPosizioniAllocate();

		int nTitoliInMantengo = 0;

		for (ListIterator<? extends TitoloType> listaTitoliIterator = listaTitoli.listIterator(); listaTitoliIterator.hasNext();) {
			titoloPPE = (TitoloPPE)listaTitoliIterator.next();
			codiceTitolo = titoloPPE.getCodice();
			Map<String, InfoTitoloPPE> infoTitoliMap = richiesta51.getInfoTitoliMap();
			infoTitoloPPE = infoTitoliMap.get(codiceTitolo);

			if (infoTitoloPPE != null && 
					(infoTitoloPPE == null || infoTitoloPPE.getSaldoTitoloInPtfInEssere() != null)) {
				// Cliente6 counts only mantengo positions with a positive ctv; other clients count
				// them whatever the ctv.
				if (Util.isCliente6() && infoTitoloPPE.isTitoloInMantengo() && !infoTitoloPPE.isTitoloInVincoloMantengoDiEsclusione() && 
						infoTitoloPPE.getSaldoTitoloInPtfInEssere().getCtv() > 0) {
					nTitoliInMantengo++;
				} else if (!Util.isCliente6() && infoTitoloPPE.isTitoloInMantengo() && !infoTitoloPPE.isTitoloInVincoloMantengoDiEsclusione()) {
					nTitoliInMantengo++;
				}
			}
		}

		return nMaxPtf + nTitoliInMantengo;
	}

	public static List<? extends TitoloType> eliminaGestioniNonCompatibili(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
		TitoloPPE titoloPPE;
		String codiceTitolo;
		InfoTitoloPPE infoTitoloPPE;
		ParametriProdotto pp;
		double trMin;
		double maxSoglia = 0.0;
		// recupero il valore di R del cliente come indicato in input
		double rischioCliente = Double.valueOf(richiesta51.getParametriMifid().getRischio());

		Map<String, InfoTitoloPPE> infoTitoliMap = richiesta51.getInfoTitoliMap();
		// elimina le gestioni con un TRMIN > R
		for (Iterator<? extends TitoloType> iteratoriTitoli = listaTitoli.iterator(); iteratoriTitoli.hasNext();) {
			TitoloType titolo = iteratoriTitoli.next();
			titoloPPE = (TitoloPPE)titolo;
			codiceTitolo = titoloPPE.getCodice();
			infoTitoloPPE = infoTitoliMap.get(codiceTitolo);
			pp = titoloPPE.getParametriProdottoTitolo();
			if (!infoTitoloPPE.isTitoloInMantengo() && !infoTitoloPPE.isTitoloInScadenza() && !infoTitoloPPE.isTitoloInVincoloRinnovoPOfasePrePicking()) {
				if (pp.isGestioneTradizionale() || (Util.isCliente0() && pp.isGestioneGPF())) {
					trMin = pp.getTolleranzaRischioMin();
					if (trMin > rischioCliente) {
						iteratoriTitoli.remove();
					} else if (trMin > maxSoglia) {
						maxSoglia = trMin;
					}
				}
			}
		}

		// elimina i titoli troppo tranquilli rispetto al max trMin
		for (Iterator<? extends TitoloType> iteratoriTitoli = listaTitoli.iterator(); iteratoriTitoli.hasNext();) {
			TitoloType titolo = iteratoriTitoli.next();
			titoloPPE = (TitoloPPE)titolo;
			codiceTitolo = titoloPPE.getCodice();
			infoTitoloPPE = infoTitoliMap.get(codiceTitolo);
			pp = titoloPPE.getParametriProdottoTitolo();
			if (!infoTitoloPPE.isTitoloInMantengo() && !infoTitoloPPE.isTitoloInScadenza() && !infoTitoloPPE.isTitoloInVincoloRinnovoPOfasePrePicking()) {
				if (pp.isGestioneTradizionale() || (Util.isCliente0() && pp.isGestioneGPF())) {
					trMin = pp.getTolleranzaRischioMin();
					if (trMin < maxSoglia) {
						iteratoriTitoli.remove();
					}
				}
			}
		}

		return listaTitoli;
	}	

	public static void eliminaTitoliComplessitaNonCompatibile(Richiesta51 richiesta, List<? extends TitoloType> listaTitoli) {		
		TitoloPPE titoloPPE;
		String codiceTitolo;
		InfoTitoloPPE infoTitoloPPE;

		InfoCritiche infoCritiche;

		Iterator<? extends TitoloType> it = listaTitoli.iterator();
		// Only the value 1 enables illiquid titles.
		boolean propIlliq = richiesta.getParametriPicking().getProponiIlliquidi() == 1;
		for (; it.hasNext();) {
			titoloPPE = (TitoloPPE)it.next();

			codiceTitolo = titoloPPE.getCodice();
			Map<String, InfoTitoloPPE> infoTitoliMap = richiesta.getInfoTitoliMap();
			infoTitoloPPE = infoTitoliMap.get(codiceTitolo);
			infoCritiche = infoTitoloPPE.getInfoCritiche();
			// se la complessita' del titolo non e' compatibile con quella del
			// cliente, oppure il titolo e' illiquido e non si propongono
			// illiquidi --> elimina i titoli che NON siano in mantengo
			if (!infoTitoloPPE.isTitoloConComplessitaCommercialeCompatibile() &&
					!codiceTitolo.contains(PPEVariablesI.VALORE_SEPARATORE_CODICE_TITOLO_COMPOSTO.getValue()) &&
					!codiceTitolo.endsWith(PPEVariablesI.VALORE_MARCATURA.getValue()) &&
					!infoTitoloPPE.isTitoloInMantengo() &&
					!infoTitoloPPE.isTitoloInVincoloRinnovoPOfasePrePicking() ||
					(!propIlliq && !infoTitoloPPE.isTitoloInMantengo() &&
							infoCritiche != null && infoCritiche.isTitoloInMantieniPerClasseDiLiquidita())) {
				it.remove();
			}
		}		
	}
	
	public static double ripulisciCtvDeltaNonSignificativi(PtfIsr ptfPicking, PtfIsr ptfPickingDelta) {
		SaldoSuitability saldoPicking, saldoPickingDelta;
		double ctvDeltaDannosi=0.0;
		
		// Pairs balances by index, so both portfolios must list the same securities in the same
		// order. The delta list must be at least as long as the picking list.
		for(int i=0; i<ptfPicking.getSaldi().size();i++){
			saldoPicking = (SaldoSuitability) ptfPicking.getSaldi().get(i);
			saldoPickingDelta = (SaldoSuitability) ptfPickingDelta.getSaldi().get(i);
			
			// For Cliente0, deltas below TOLL_CTV_DELTA are left untouched; for other clients
			// every small delta qualifies.
			boolean ctvSign = !Util.isCliente0() || (Util.isCliente0() && Math.abs(saldoPickingDelta.getCtv())>=PPEVariablesI.TOLL_CTV_DELTA.doubleValue());
			
			if(saldoPicking.getCtv()>0 && 
					Math.abs(saldoPickingDelta.getCtv()) < PPEVariablesI.VALORE_MINIMO_CTV_DELTA_PER_CONTROLLI_SUITABILITY.doubleValue() 
					&& ctvSign) {
				// azzera il delta non significativo riportandolo sul saldo di picking
				ctvDeltaDannosi += saldoPickingDelta.getCtv();
				// Moves the delta into the picking balance. For example, picking 1000 with delta
				// 30 becomes 970 with delta 0, and 30 is added to the returned total.
				saldoPicking.setCtv(saldoPicking.getCtv()-saldoPickingDelta.getCtv());
				saldoPickingDelta.setCtv(0.0);
			}
		}
		
		// A signed sum of the deltas that were zeroed.
		return ctvDeltaDannosi;		
	}
	
	public static int calcolaNumeroMinimoPosizioniAmmissibiliPtfDelta(Richiesta51 richiesta51) {
		SaldoSuitability s;
		InfoTitoloPPE infoTitoloPPE;
		int nMan = 0; // num titoli in mantengo
		
		// Conteggio i titoli in mantengo e non eligibili per la vendita
		Map<String, InfoTitoloPPE> infoTitoliMap = richiesta51.getInfoTitoliMap();
		// Looked up by full code. The same rules as above apply, and titles to be sold totally are
		// excluded; the heuristic target is added to the count.
		for (Iterator iterator = richiesta51.getPtfInEssere().getSaldi().iterator(); iterator.hasNext();) {
			s = (SaldoSuitability) iterator.next();
			infoTitoloPPE = infoTitoliMap.get(s.getCodiceCompleto());
			if (infoTitoloPPE != null && 
					(infoTitoloPPE == null || infoTitoloPPE.getSaldoTitoloInPtfInEssere() != null)) {
				if( infoTitoloPPE.isTitoloInMantengo() && !infoTitoloPPE.isTitoloInVincoloMantengoDiEsclusione() && 
						!infoTitoloPPE.isTitoloInPtfInEssereDaVendereTotalmente() && infoTitoloPPE.getSaldoTitoloInPtfInEssere().getCtv() > 0) {
					nMan++;
				}
			}
		}
		// il numero minimo di posizioni è rappresentato come i titoli in mantengo piu' l'euristica inizialmente prevista
		return nMan + PAAEngineVariablesI.euristicaTargetIniziale.intValue();
	}


}
