package eltavan.riskEngine.ppe.supplier;

import it.eltavan.paaengine.logic.Util;
import it.eltavan.paaengine.model.impl.AssetAllocation;
import it.eltavan.paaengine.model.impl.AssetAllocationItem;
import it.eltavan.paaengine.pickingEngine.model.PortafoglioItemType;
import it.eltavan.paaengine.pickingEngine.model.VincoloType;
import it.eltavan.utility.engines.EngineDateUtils;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

import org.apache.log4j.Logger;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.FasciaAderenza;
import eltavan.riskEngine.ppe.model.ItemVincolo;
import eltavan.riskEngine.ppe.model.ParametriSessionePicking;
import eltavan.riskEngine.ppe.model.PortafoglioItem;
import eltavan.riskEngine.ppe.model.PortafoglioModelloPPE;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.SessionePicking;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.model.Vincolo;
import eltavan.riskEngine.rischio.Titolo;
import eltavan.riskEngine.rischio.supplier.GestoreRischio;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.utility.RiskEngineException;

/**
 * Static helpers for portfolio checks, aderenza thresholds, quantities and mantengo amounts.
 */
public class GestorePPEUtils {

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
		if (vincolo.getItems() != null && vincolo.getItems().get(0) != null && (((ItemVincolo) vincolo.getItems().get(0)).getValore() != null))
		    codice = (((ItemVincolo) vincolo.getItems().get(0)).getValore());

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


}
