/*
 * Holds the whole state of a code-51 picking request: the portfolios, constraints, target
 * portfolios, per-titolo maps and outcome flags that the engine's stages fill in and read back.
 * Most members are accessors that store and return the same reference, so a collection taken from
 * a getter is the live one held here and changes made through it are seen by every other reader. A
 * few methods do real work. The add methods build keyed maps with first-wins, summing or overwrite
 * rules. createPortafogliPerMisure turns ptfInEssere and ptfInEssereSomma, read saldo by saldo at
 * the same index, into three measure portfolios, and it needs infoTitoliMap,
 * importoInvestibileOriginale and ctvMantengo set beforehand. The static getPtfMantengo derives
 * the kept portfolio from an original and a delta.
 */
package eltavan.riskEngine.ppe.model;

import it.eltavan.paaengine.logic.GestoreAssetType;
import it.eltavan.paaengine.logic.Util;
import it.eltavan.paaengine.pickingEngine.model.SessionePickingType;
import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.ppe.algoritmi.sessioniImpl.SessionePickingAbstract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.xmlIO.XMLReaderRichiesta51;
import eltavan.riskEngine.ppe.xmlIO.XMLReaderRichiesta51Completo;
import eltavan.riskEngine.ppe.xmlIO.XMLWriterRichiesta51;
import eltavan.riskEngine.suitabilityEngine.model.Richiesta31;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControlloCompleto;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.xmlIO.XMLReader;
import eltavan.riskEngine.xmlIO.XMLWriter;

/**
 * Request model for code 51. getCod returns COD, and the XML accessors build a new
 * XMLWriterRichiesta51 or XMLReaderRichiesta51Completo on every call rather than sharing one
 * instance.
 */
public class Richiesta51 extends RichiestaPPE implements ExtraInfoRichiestaI, ExtraInfoRichiesta2I {

	private static final Logger logger = Logger.getLogger(Richiesta51.class);

	/**
	 * Request code returned by getCod; the value is a string, not a number.
	 */
	public static final String COD = "51";
	/**
	 * Package-private and declared with the interface type, but setSessionePicking casts every
	 * value it receives to SessionePickingAbstract before storing it.
	 */
	SessionePickingType sessionePicking = null;
	private AssetAllocation mappatura = new AssetAllocation();
	/**
	 * aderenza, ctvMaxRN, cashNonAllocato, liqFin and tev are boxed Doubles that start null, so
	 * code that unboxes one of them before its setter runs gets a NullPointerException.
	 */
	private Double aderenza;
	private Double ctvMaxRN;
	private Double cashNonAllocato;
	private Double liqFin;
	private Double tev;
	/**
	 * Filled only through its setter. The getter returns this list itself, so whatever order the
	 * caller gave it is the order later readers see.
	 */
	private List<InfoVincolo> sortedListInfoVincoli = new ArrayList<InfoVincolo>();
	private List<List<TitoloPPE>> listaTitoliPuriSignificativiPerAC = new ArrayList<List<TitoloPPE>>();
	private List<RisultatoControlloCompleto> risultatiControlliPostPicking = new ArrayList<RisultatoControlloCompleto>();
	private List<TitoloPPE> listaTitoliInMantengo = new ArrayList<TitoloPPE>();
	private List<TitoloPPE> listaTitoliNonPuri = new ArrayList<TitoloPPE>();
	private List<TitoloPPE> listaTitoliPPEInMantengoScartatiPerRischioNonGestito = new ArrayList<TitoloPPE>();
	private List<TitoloPPE> listaTitoliPolizzeInMantengoEsattamente = new ArrayList<TitoloPPE>();
	private List<TitoloPPE> listaTitoliPuriSignificativi = new ArrayList<TitoloPPE>();
	private List<Vincolo> listaVincoliInRichiestaOriginale = new ArrayList<Vincolo>();
	private List<Vincolo> vincoli = new ArrayList<Vincolo>();
	/**
	 * Keyed by an int value, with a CtvCumulatoPerDataScadenza per key. Starts empty and is
	 * replaced wholesale by its setter.
	 */
	private Map<Integer, CtvCumulatoPerDataScadenza> dateScadenza2CtvInEssereDecurtatiCumulatiMap = new HashMap<Integer, CtvCumulatoPerDataScadenza>();
	private Map<Integer, Set<String>> titoliLiqMap = new HashMap<Integer, Set<String>>();
	/**
	 * The keys are maps themselves, so a lookup hashes the whole key map by content; changing a
	 * key map after it has been inserted makes that entry unreachable by an equal key.
	 */
	private Map<Map<String, Set<String>>, List<TitoloPPE>> mappaTitoliPerComponenteVincoloFiltroNonPerIsin = new HashMap<Map<String, Set<String>>, List<TitoloPPE>>();
	/**
	 * Same Map-of-sets keys as the field above, here pointing each key to its Vincolo.
	 */
	private Map<Map<String, Set<String>>, Vincolo> mappaComponentiVincoloFiltroNonPerIsin = new HashMap<Map<String, Set<String>>, Vincolo>();
	private Map<String, Double> componenteMantengoPercPerBisogno = new HashMap<String, Double>();
	private Map<String, Double> componenteMantengoRelaxedTitoli = new HashMap<String, Double>();
	/**
	 * Filled by addComponenteMantengoTitoli and returned, under a different name, by
	 * getComponenteMantengoTitoliMap. Unmarked codes keep their first value; codes ending with the
	 * marking value accumulate a sum.
	 */
	private Map<String, Double> componenteMantengoTitoliNonPolizzeMap = new HashMap<String, Double>();
	private Map<String, Double> ctvPickArr = new HashMap<String, Double>();
	private Map<String, Double> ctvTitoliInPtfInEssere = new HashMap<String, Double>();
	private Map<String, SaldoSuitability> saldiInPtfInEssere = new HashMap<String, SaldoSuitability>();
	private Map<String, Double> incTitCashNAPercIntMap = new HashMap<String, Double>();
	private Map<String, Double> pTitoliModMap = new HashMap<String, Double>();
	private Map<String, Double> percManMap = new HashMap<String, Double>();
	private Map<String, Double> percMaxMap = new HashMap<String, Double>();
	private Map<String, Double> percMaxVincTitRicMap = new HashMap<String, Double>();
	private Map<String, Double> percMinMap = new HashMap<String, Double>();
	private Map<String, Double> percOrigMap = new HashMap<String, Double>();
	private Map<String, Double> percVincTitRicMap = new HashMap<String, Double>();
	/**
	 * Unlike the maps around it, this one starts null, so getT2rp returns null until setT2rp has
	 * been called.
	 */
	private Map<String, Double> t2rp = null;
	/**
	 * Declared as the concrete HashMap type, and gettManPC and settManPC use that same type.
	 */
	private HashMap<String, Double> tManPC = new HashMap<String, Double>();
	private Map<String, Double> trLiqTitoliMap = new HashMap<String, Double>();
	/**
	 * Keyed by the titolo code taken from InfoTitoloPPE.getTitoloPPE().getCodice(). Written by
	 * addInfoTitoloPPE. createPortafogliPerMisure reads it and skips any titolo that has no entry
	 * here.
	 */
	private Map<String, InfoTitoloPPE> infoTitoliMap = new HashMap<String, InfoTitoloPPE>();
	private Map<String, Integer> iotLiqTitoliMap = new HashMap<String, Integer>();
	/**
	 * Keyed by the saldo's secondoCodice. addUpdatePolizzaPPE keeps exactly one PolizzaPPE per key
	 * and appends saldi and titoli to it.
	 */
	private Map<String, PolizzaPPE> polizzePPEmap = new HashMap<String, PolizzaPPE>();
	/**
	 * Each code maps to a Set of Vincolo, so duplicates are decided by Vincolo's equals and
	 * hashCode.
	 */
	private Map<String, Set<Vincolo>> vincoliFiltroNonPerIsin = new HashMap<String, Set<Vincolo>>();
	private Map<String, Set<Vincolo>> vincoliFiltroPerIsin = new HashMap<String, Set<Vincolo>>();
	private Map<String, String> criteriEsclusioneLoadNoLoadMap = new HashMap<String, String>();
	private Set<String> setEsclusioneLoadNoLoadGroup = new HashSet<String>();
	private Map<String, TitoloConTipologiaCoerenteConProceduraRinnovoPO> titoliConTipologiaCoerenteConProceduraRinnovoPOmap = new HashMap<String, TitoloConTipologiaCoerenteConProceduraRinnovoPO>();
	private Map<String, TitoloInScadenza> titoliInScadenzaMap = new HashMap<String, TitoloInScadenza>();
	private Map<String, TitoloPPE> titoliCaricatiPreIntersezione = new HashMap<String, TitoloPPE>();
	private Map<String, TitoloPrenotato> titoliPrenotatiMap = new HashMap<String, TitoloPrenotato>();
	/**
	 * Written by addVincoloMantengo, which keeps the first Vincolo stored for a code.
	 * setVincoliMantengoMap replaces the whole map, including entries added earlier.
	 */
	private Map<String, Vincolo> vincoliMantengoMap = new HashMap<String, Vincolo>();
	private Map<String, List<TitoloPPE>> mappaTitoliPerComponenteVincoloFiltroPerIsin = new HashMap<String, List<TitoloPPE>>();
	private Map<String, Vincolo> mappaComponentiVincoloFiltroPerIsin = new HashMap<String, Vincolo>();
	/**
	 * The map stores the double arrays by reference; callers that change an array in place change
	 * what every reader sees.
	 */
	private Map<String, double[]> mvPtfO = new HashMap<String, double[]>();
	/**
	 * Keyed by Vincolo objects, so lookups depend on Vincolo's equals and hashCode.
	 */
	private Map<Vincolo, List<TitoloPPE>> titoliPerVincoloNonFiltroNonPerIsin = new HashMap<Vincolo, List<TitoloPPE>>();
	private Map<Vincolo, List<TitoloPPE>> titoliPerVincoloNonFiltroPerIsin = new HashMap<Vincolo, List<TitoloPPE>>();
	private PortafoglioModelloPPE mappaturaPtfPicking = new PortafoglioModelloPPE();
	private PortafoglioModelloPPE ptfModello = new PortafoglioModelloPPE();
	private PortafoglioTarget ptfTarget = new PortafoglioTarget();
	private PortafoglioTarget ptfTargetAC = new PortafoglioTarget();
	private PortafoglioTarget ptfTargetBisogni = new PortafoglioTarget();
	private PortafoglioTarget ptfTargetBisogniDeterminato = new PortafoglioTarget();
	private PtfIsr copiaPtfPickingDeltaPreApplicazionePassoBisezioneRinnovoPO = new PtfIsr();
	private PtfIsr copiaPtfPickingOrigPreApplicazionePassoBisezioneRinnovoPO = new PtfIsr();
	private PtfIsr copiaPtfPickingPreApplicazionePassoBisezioneRinnovoPO = new PtfIsr();
	private PtfIsr ptfDeltaPerControlliSuitabilityPreLottiMinimi = new PtfIsr();
	/**
	 * Base portfolio read by createPortafogliPerMisure and backupCTV. Its saldi list is walked by
	 * index.
	 */
	private PtfIsr ptfInEssere = new PtfIsr();
	private PtfIsr ptfInEssereDelta = new PtfIsr();
	/**
	 * createPortafogliPerMisure reads this portfolio's saldi at the same index as ptfInEssere, so
	 * it must hold at least as many saldi, in the same order.
	 */
	private PtfIsr ptfInEssereSomma = new PtfIsr();
	private PtfIsr ptfMantengo = new PtfIsr();
	private PtfIsr ptfOriginalePerControlliSuitabilityPreLottiMinimi = new PtfIsr();
	private PtfIsr ptfPerControlliSuitabilityPreLottiMinimi = new PtfIsr();
	/**
	 * The three measure portfolios start empty and are replaced as a set by each
	 * createPortafogliPerMisure call.
	 */
	private PtfIsr ptfPerMisure = new PtfIsr();
	private PtfIsr ptfPerMisureSoglia = new PtfIsr();
	private PtfIsr ptfPerMisureVincolo = new PtfIsr();
	/**
	 * Starts null, unlike the other portfolios; getPtfPicking returns null until setPtfPicking
	 * runs. The same holds for ptfTest.
	 */
	private PtfIsr ptfPicking;
	private PtfIsr ptfPickingDeltaPerCompensazioneSuitabilityBasedRinnovoPO = new PtfIsr();
	private PtfIsr ptfPickingDeltaTemp = new PtfIsr();
	private PtfIsr ptfPickingOrigPerCompensazioneSuitabilityBasedRinnovoPO = new PtfIsr();
	private PtfIsr ptfPickingOrigTemp = new PtfIsr();
	private PtfIsr ptfPickingPerCompensazioneSuitabilityBasedRinnovoPO = new PtfIsr();
	private PtfIsr ptfPickingPerControlliSuitabilityPreLottiMinimi = new PtfIsr();
	private PtfIsr ptfPickingTemp = new PtfIsr();
	private PtfIsr ptfTest;
	private Richiesta31 reqTestSE;
	/**
	 * Starts as a new SessionePicking. Its setter is deprecated, but the getter still returns this
	 * field.
	 */
	private SessionePicking parametriPPE = new SessionePicking();
	private Set<InfoVincolo> infoVincoliNonSoddisfattiPostElaborazioneSet = new HashSet<InfoVincolo>();
	private Set<InfoVincolo> infoVincoliNonSoddisfattiPostOttimizzazioneSet = new HashSet<InfoVincolo>();
	private Set<InfoVincolo> infoVincoliSet = new HashSet<InfoVincolo>();
	private Set<String> bisogniDaNonConsiderareSet = new HashSet<String>();
	private Set<String> ctvDeltaNaNilliqSet = new HashSet<String>();
	private Set<String> intersezioneMantTitoliSet1 = new HashSet<String>();
	private Set<String> intersezioneMantTitoliSet2 = new HashSet<String>();
	private Set<String> intersezioneTitoliSet1 = new HashSet<String>();
	private Set<String> intersezioneTitoliSet2 = new HashSet<String>();
	private Set<String> mantNoIntersezSet = new HashSet<String>();
	private Set<String> mantengoTitoliSet = new HashSet<String>();
	private Set<String> titEsAPInt = new HashSet<String>();
	private Set<String> titGPAPI = new HashSet<String>();
	private Set<String> titInVincNumMax = new HashSet<String>();
	private Set<String> titoliCaricati = new HashSet<String>();
	private Set<String> titoliCaricatiFull = new HashSet<String>();
	private Set<String> titoliCaricatiDaPtfInEssereSet = new HashSet<String>();
	private Set<String> titoliConVincoloEsclusioneDaPtfInEssere = new HashSet<String>();
	private Set<String> titoliConVincoloEsclusioneDaPtfInRichiestaStrategia = new HashSet<String>();
	private Set<String> titoliConVincoloEsclusioneDeltaDaPtfInRichiestaStrategia = new HashSet<String>();
	private Set<String> titoliDaAggiungerePerCriterioLoadNoLoad = new HashSet<String>();
	private Set<String> titoliInPtfInEssere = new HashSet<String>();
	private Set<String> titoliInPtfPicking = new HashSet<String>();
	private Set<String> titMA = new HashSet<String>();
	private Set<Vincolo> vincoliNonFiltroNonPerIsin = new HashSet<Vincolo>();
	private Set<Vincolo> vincoliNonFiltroPerIsin = new HashSet<Vincolo>();
	private Set<VincoloEsteso> vincAlt = new HashSet<VincoloEsteso>();
	private Set<VincoloEsteso> vincIgn = new HashSet<VincoloEsteso>();
	private Set<VincoloEsteso> vincNumMax = new HashSet<VincoloEsteso>();
	private Set<VincoloEsteso> vincStratTitEsclRischioBancaRete = new HashSet<VincoloEsteso>();
	private Strategia strategiaEffettiva = new Strategia();
	/**
	 * These strings are all null until their setters run.
	 */
	private String codCashAdd, esitoGlobale, message, primoBucketFallitoLiq, ticketPatrimonioNew, ticketPatrimonioOld;
	private boolean almenoDueVincoliFiltro = false;
	private boolean domPrefRelaxed = false;
	/**
	 * All threshold flags start false, so a reader that sees false cannot tell "checked and
	 * failed" apart from "never set".
	 */
	private boolean inSogliaLiq = false, inSogliaConc = false, inSogliaConcComplessi = false, inSogliaRiskLiq = false,
			inSogliaRC = false, inSogliaRM = false;
	/**
	 * Starts null, unlike most maps here, so getEmittentiKOConc returns null until the setter
	 * runs.
	 */
	private Map<String, List<String>> emittentiKOConc;
	/**
	 * Flag kept on the request and exchanged only through its accessors; nothing in this class
	 * reads or sets it on its own.
	 */
	private boolean inizializzazioneEffettuataPerPtfPerCompensazioneSuitabilityBasedRinnovoPO = false;
	private boolean intersezioneVincoliFiltroCaricata = false;
	/**
	 * Switches addInfoTitoloPPE from keep-the-first mode (false, the default) to
	 * overwrite-and-mark mode (true).
	 */
	private boolean mappaInfoTitoloPPEdaAggiornare = false;
	private boolean migliorativaAderenza = false;
	private boolean migliorativaAderenzaGestore = false;
	private boolean migliorativaCVar = false;
	private boolean migliorativaCosti = false;
	private boolean migliorativaCredito = false;
	private boolean migliorativaLiquidabilita = false;
	private int opImp;
	/**
	 * Starts true, as does solAmmConPrec below, while the other boolean flags here start false.
	 */
	private boolean primoPassoTestSuitabilityAderenza = true;
	private boolean ptfFmod = false;
	private boolean ptfPickingModificatoPerGestionePolmoneRelativo = false;
	private boolean richiestaRinnovoPO = false;
	private boolean rimossiVincoliInRichiestaSuTitoliInScadenza = false;
	private boolean sogliaMinimaAderenzaMigliorativaSuperata = false;
	/**
	 * Defaults to true until a caller sets it through setSolAmmConPrec.
	 */
	private boolean solAmmConPrec = true;
	private boolean strategiaConVincoloReiterabile = false;
	private boolean vincReitRim = false;
	/**
	 * Starts at 1 rather than 0, so getBeneficioDiversificazione returns 1 when no value has been
	 * set.
	 */
	private double beneficioDiversificazione = 1;

	private double cVarMantengo = 0.0;
	private double cashNACurr, cashNAIni;
	private double cashNAPercInt;
	private double cashNAres;
	/**
	 * ctvMantengo is subtracted from importoInvestibileOriginale in createPortafogliPerMisure, so
	 * both must be set before that method runs.
	 */
	private double ctvMantengo, ctvMantengoRelaxed, ctvOld;
	private double ctvRN;
	private double importoInvestibileDecrementato;
	private double importoInvestibileDecurtatoPerRinnovoPO;
	/**
	 * Total amount read by createPortafogliPerMisure as the starting value for the fictitious
	 * position.
	 */
	private double importoInvestibileOriginale;
	private double indiceAllineamento;
	private double iiStratP;
	private double limiteAderenzaMatriceVarCov, sogliaCVarMigl, tevMatriceIdentita, tevMatriceVarCov;
	private double valoreDecrementoImportoInvestibile;
	private double valoreDecrementoImportoInvestibileEsclusiTitoliPz;
	private double varTarget;
	/**
	 * bucketKOcosti and numMassimoProdotti (no limit from the request) start at -1, the other ints at 0.
	 */
	private int bucketKOcosti = -1, dataRichiestaFormattata, esitoControlliSuitabilityPostPicking,
			migliorativaAderenzaInRisposta = 0, nextTitoloMoke = 0, numComponentiVincoliFiltroPerIsin = 0,
			numMassimoProdotti = -1, numProdottiInMantengo, servizio;
	/**
	 * Int field left at 0 until its setter runs.
	 */
	private int primaComplessitaFallitaConcCompl;
	/**
	 * Both PAA asset allocations stay null until their setters are called.
	 */
	private it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPAApftModelloMiglorativo = null;
	private it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPAApftModelloOriginale = null;
	/**
	 * Starts as a new ParametriPicking, so getParametriPicking never returns null unless a caller
	 * stores null.
	 */
	private ParametriPicking parametriPicking = new ParametriPicking();
	/**
	 * Boolean flag exposed as isAttRipr and setAttRipr. It starts false.
	 */
	private boolean attRipr=false;

	/**
	 * Records a kept countervalue per titolo code. Example: for an unmarked code X, adding 100 and
	 * then 50 leaves 100. For a code ending with the marking value, the same two calls leave 150.
	 */
	public void addComponenteMantengoTitoli(String codiceTitolo, double componenteMantengoTitolo) {
		// Unmarked code: stored only if no entry exists yet, so a later value for the same code is
		// dropped without a trace. A null code fails both branches and is ignored.
		if (codiceTitolo != null && componenteMantengoTitoliNonPolizzeMap.containsKey(codiceTitolo) == false
				&& codiceTitolo.endsWith(PPEVariablesI.VALORE_MARCATURA.getValue()) == false) {
			componenteMantengoTitoliNonPolizzeMap.put(codiceTitolo, componenteMantengoTitolo);
		} else if (codiceTitolo != null && codiceTitolo.endsWith(PPEVariablesI.VALORE_MARCATURA.getValue())) {
			if (componenteMantengoTitoliNonPolizzeMap.containsKey(codiceTitolo)) {
				// The old value is removed and then the sum is put back, which leaves one entry
				// for the code with the new total.
				double ctvMantengoAttuale = componenteMantengoTitoliNonPolizzeMap.remove(codiceTitolo);
				double ctvMantengoAggiornato = (ctvMantengoAttuale + componenteMantengoTitolo);
				componenteMantengoTitoliNonPolizzeMap.put(codiceTitolo, ctvMantengoAggiornato);
			} else {
				componenteMantengoTitoliNonPolizzeMap.put(codiceTitolo, componenteMantengoTitolo);
			}
		}
	}

	/**
	 * Local variables with the same names as the fields hide them. Each call builds three new
	 * portfolios and installs them through the setters at the end.
	 */
	public void createPortafogliPerMisure(List<? extends TitoloType> listaTitoli) {
		PtfIsr ptfPerMisure = new PtfIsr();
		PtfIsr ptfPerMisureSoglia = new PtfIsr();
		PtfIsr ptfPerMisureVincolo = new PtfIsr();
		// On a null or empty list the loop and the fictitious position are skipped, and the three
		// fields are still replaced by empty portfolios.
		if (listaTitoli != null && !listaTitoli.isEmpty()) {
			double ricchezzaTotale = getImportoInvestibileOriginale();
			double ricchezzaPtfMantengo = getCtvMantengo();
			// Refers to the same live map that addInfoTitoloPPE fills, so this method only sees
			// titoli registered before it is called.
			Map<String, InfoTitoloPPE> infoTitoliMap = getInfoTitoliMap();
			SaldoSuitability saldoOrig, saldoFinale;
			// The size is read once. ptfInEssereSomma is then indexed with the same i, so it must
			// be at least this long.
			int ptfSize = ptfInEssere.getSaldi().size();
			for (int i = 0; i < ptfSize; i++) {

				saldoOrig = (SaldoSuitability) ptfInEssere.getSaldi().get(i);
				saldoFinale = (SaldoSuitability) ptfInEssereSomma.getSaldi().get(i);
				// Every titolo in the list is checked against every saldo, so the work is saldi
				// times titoli.
				ListIterator<? extends TitoloType> listaTitoliIterator = listaTitoli.listIterator();
				while (listaTitoliIterator.hasNext()) {
					TitoloPPE titoloPPE = (TitoloPPE) listaTitoliIterator.next();
					String codiceTitolo = titoloPPE.getCodice();
					InfoTitoloPPE infoTitoloPPE = infoTitoliMap.get(codiceTitolo);
					// A titolo without an InfoTitoloPPE entry can match no saldo and adds nothing
					// to any of the three portfolios.
					if (infoTitoloPPE == null) {
						continue;
					}
					String codiceCompleto = saldoOrig.getCodiceCompleto();
					String codiceCatalogo = saldoOrig.getCodiceCatalogo();
					String codice = saldoOrig.getCodice();

					// Client-6 path: only the vincolo portfolio is filled, and `continue` skips
					// the other checks. For this client ptfPerMisure and ptfPerMisureSoglia
					// therefore come out empty.
					if (Util.isCliente6()) {
						if (codiceTitolo.equalsIgnoreCase(codiceCompleto)) {
							// Falls back to the original saldo when the final ctv is NaN. Example:
							// orig ctv 1000, final NaN gives a clone of orig (1000); final 800
							// gives a clone of final (800).
							SaldoSuitability saldoPerVincolo = Double.isNaN(saldoFinale.getCtv()) ? (SaldoSuitability) saldoOrig.clone() : (SaldoSuitability) saldoFinale.clone();
							ptfPerMisureVincolo.add(saldoPerVincolo);
						}
						continue;

					} else if ((Util.isCliente4() && codiceTitolo.equalsIgnoreCase(codiceCatalogo)
							&& infoTitoloPPE.isTitoloInMantengo())
							|| (codiceTitolo.equalsIgnoreCase(codiceCompleto) && infoTitoloPPE.isTitoloInScadenza())
							|| (codiceTitolo.equalsIgnoreCase(codiceCompleto) && infoTitoloPPE.isTitoloInMantengo())
							|| (codiceTitolo.equalsIgnoreCase(codice + PPEVariablesI.VALORE_MARCATURA.getValue())
									&& infoTitoloPPE.isTitoloInMantengo() && infoTitoloPPE.isTitoloFondoInPolizza())) {

						// The saldo added here is the same object held in ptfInEssere, while the
						// threshold portfolio below receives the result of clone().
						ptfPerMisure.add(saldoOrig);
						SaldoSuitability saldoPerMisure = (SaldoSuitability) saldoOrig.clone();
						ptfPerMisureSoglia.add(saldoPerMisure);

					}

					// This check does not depend on mantengo or scadenza: any titolo that matches
					// the saldo's complete code, or the marked code of a fondo in polizza, adds
					// the final saldo.
					if (codiceTitolo.equalsIgnoreCase(codiceCompleto) || (codiceTitolo
							.equalsIgnoreCase(codice + PPEVariablesI.VALORE_MARCATURA.getValue()) && infoTitoloPPE.isTitoloFondoInPolizza())) {

						// A saldo matched by more than one titolo in the list is added once per
						// match, both here and to the two portfolios above.
						SaldoSuitability saldoPerVincolo = (SaldoSuitability) saldoFinale.clone();
						ptfPerMisureVincolo.add(saldoPerVincolo);
					}

				} // while titoli

			} // for saldi ptf

			// Aggiungo la posizione fittizia per la ricchezza non in mantengo
			double ctvTitolo = ricchezzaTotale - ricchezzaPtfMantengo;
			SaldoSuitability s = new SaldoSuitability(PPEVariablesI.ISIN_FITTIZIO.getValue(), ctvTitolo, 0, 0, null, null);
			// calcolaValori runs on the new saldo before it is added, so the saldo joins the
			// portfolio in its computed state.
			s.calcolaValori();
			ptfPerMisureVincolo.add(s);

		}

		// Replaces the previous measure portfolios outright, so nothing from an earlier call
		// carries over.
		setPtfPerMisure(ptfPerMisure);
		setPtfPerMisureSoglia(ptfPerMisureSoglia);
		setPtfPerMisureVincolo(ptfPerMisureVincolo);

	}

	/**
	 * Stores the first Vincolo for a titolo code. A null vincolo, a null code or a code that is
	 * blank after trimming is ignored. The code is stored untrimmed, so "A" and " A" are different
	 * keys.
	 */
	public void addVincoloMantengo(String codiceTitolo, Vincolo vincolo) {
		if (vincolo != null && codiceTitolo != null && codiceTitolo.trim().length() != 0
				&& !vincoliMantengoMap.containsKey(codiceTitolo)) {
			vincoliMantengoMap.put(codiceTitolo, vincolo);
		}
	}

	/**
	 * Groups saldi, and the titoli paired with them, by the saldo's secondoCodice. The first saldo
	 * for a code creates the PolizzaPPE with that code as its idEnteAggregante. Later saldi are
	 * appended to the same object. A null saldo or titolo adds nothing.
	 */
	public void addUpdatePolizzaPPE(SaldoSuitability saldo, TitoloPPE titoloPPE) {
		if (saldo != null && titoloPPE != null) {
			String codicePolizza = saldo.getSecondoCodice();
			if (polizzePPEmap.containsKey(codicePolizza)) {
				// remove followed by put keeps the same PolizzaPPE object under the same key, with
				// the new saldo and titolo appended.
				PolizzaPPE polizzaPPE = polizzePPEmap.remove(codicePolizza);
				polizzaPPE.addListaSaldiFondiInPolizza(saldo);
				polizzaPPE.addListaTitoliPPEfondiInPolizza(titoloPPE);
				polizzePPEmap.put(codicePolizza, polizzaPPE);
			} else {
				PolizzaPPE polizzaPPE = new PolizzaPPE();
				polizzaPPE.setIdEnteAggregante(codicePolizza);
				polizzaPPE.addListaSaldiFondiInPolizza(saldo);
				polizzaPPE.addListaTitoliPPEfondiInPolizza(titoloPPE);
				polizzePPEmap.put(codicePolizza, polizzaPPE);
			}

		}
	}

	/**
	 * When the update flag is off, the first InfoTitoloPPE for a code wins. When it is on, each
	 * call overwrites the entry and marks the incoming object with
	 * setInfoAggiornatePerRinnovoPO(true). Example: with the flag off, A followed by A' keeps A;
	 * after setMappaInfoTitoloPPEdaAggiornare(true), A'' replaces A and is marked.
	 */
	public void addInfoTitoloPPE(InfoTitoloPPE infoTitoloPPE) {

		if (infoTitoloPPE != null && !isMappaInfoTitoloPPEdaAggiornare()) {
			// The key comes from the wrapped TitoloPPE, so an InfoTitoloPPE without a TitoloPPE
			// throws a NullPointerException here.
			String codiceTitolo = infoTitoloPPE.getTitoloPPE().getCodice();
			if (!infoTitoliMap.containsKey(codiceTitolo)) {
				infoTitoliMap.put(codiceTitolo, infoTitoloPPE);
			}
		}
		else if (infoTitoloPPE != null && isMappaInfoTitoloPPEdaAggiornare()) {
			String codiceTitolo = infoTitoloPPE.getTitoloPPE().getCodice();
			infoTitoloPPE.setInfoAggiornatePerRinnovoPO(true);
			infoTitoliMap.put(codiceTitolo, infoTitoloPPE);
		}

	}

	/**
	 * The getter name differs from the field name, but it returns
	 * componenteMantengoTitoliNonPolizzeMap itself, as filled by addComponenteMantengoTitoli.
	 */
	public Map<String, Double> getComponenteMantengoTitoliMap() {
		return componenteMantengoTitoliNonPolizzeMap;
	}

	/**
	 * Returns the live map. Entries put here directly skip the first-wins and overwrite rules of
	 * addInfoTitoloPPE.
	 */
	public Map<String, InfoTitoloPPE> getInfoTitoliMap() {
		return infoTitoliMap;
	}

	public XMLWriter getXMLWriter() {
		return new XMLWriterRichiesta51();
	}

	/**
	 * Static, so a reader can be obtained before any request object exists. Returns the complete
	 * reader variant.
	 */
	public static XMLReader getXMLReader() {
		return new XMLReaderRichiesta51Completo();
	}

	@Override
	public String getCod() {
		return COD;
	}

	public void setPtfTarget(PortafoglioTarget ptfTarget) {
		this.ptfTarget = ptfTarget;
	}

	@Override
	public PortafoglioTarget getPtfTarget() {
		return ptfTarget;
	}

	public void setPtfInEssere(PtfIsr ptfInEssere) {
		this.ptfInEssere = ptfInEssere;
	}

	public PtfIsr getPtfInEssere() {
		return ptfInEssere;
	}

	public void setVincoli(List<Vincolo> vincoli) {
		this.vincoli = vincoli;
	}

	public List<Vincolo> getVincoli() {
		return vincoli;
	}

	/**
	 * Stores the given portfolio as is. Until this runs, getPtfPicking returns null.
	 */
	public void setPtfPicking(PtfIsr portafoglioPicking) {
		this.ptfPicking = portafoglioPicking;
	}

	public PtfIsr getPtfPicking() {
		return ptfPicking;
	}

	public Double getCashNonAllocato() {
		return cashNonAllocato;
	}

	public void setCashNonAllocato(Double cashNonAllocato) {
		this.cashNonAllocato = cashNonAllocato;
	}

	public AssetAllocation getMappatura() {
		return mappatura;
	}

	public void setMappatura(AssetAllocation mappatura) {
		this.mappatura = mappatura;
	}

	public Double getTev() {
		return tev;
	}

	/**
	 * Int with default 0 until setServizio is called.
	 */
	public int getServizio() {
		return servizio;
	}

	public void setTev(Double tev) {
		this.tev = tev;
	}

	public Double getAderenza() {
		return aderenza;
	}

	public void setAderenza(Double aderenza) {
		this.aderenza = aderenza;
	}

	public void setServizio(int servizio) {
		this.servizio = servizio;
	}

	public ParametriPicking getParametriPicking() {
		return parametriPicking;
	}

	public void setParametriPicking(ParametriPicking parametriPicking) {
		this.parametriPicking = parametriPicking;
	}

	public SessionePicking getParametriPPE() {
		return parametriPPE;
	}

	/**
	 * Deprecated, yet it still replaces the object that getParametriPPE returns.
	 */
	@Deprecated
	public void setParametriPPE(SessionePicking parametriPPE) {
		this.parametriPPE = parametriPPE;
	}

	/**
	 * Returns null when the asset-type map is empty. Otherwise it returns the real-code list
	 * converted element by element with String.valueOf, so a null element becomes the text "null".
	 * The emptiness test is on the map while the array comes from the list, so the result can be
	 * an empty array even when the map has entries.
	 */
	public String[] getAssetTypeArray() {

		// Raw Map type: only isEmpty is used, so the key and value types do not matter here.
		Map assetTypeMap = GestoreAssetType.getInstance().getAssetTypeMap();
		if (assetTypeMap.isEmpty() == false) {

			// getInstance is called a second time here. The array length follows this list, not
			// the map checked above.
			Object[] keyArray = GestoreAssetType.getInstance().getAssetTypeRealiCodeList().toArray();
			String[] assetTypeArray = new String[keyArray.length];
			for (int i = 0; i < keyArray.length; i++) {
				String key = String.valueOf(keyArray[i]);
				assetTypeArray[i] = key;

			}
			return assetTypeArray;
		} else {
			return null;
		}
	}

	public void setPtfInEssereDelta(PtfIsr ptfInEssereDelta) {
		this.ptfInEssereDelta = ptfInEssereDelta;
	}

	public PtfIsr getPtfInEssereDelta() {
		return ptfInEssereDelta;
	}

	public void setPtfInEssereSomma(PtfIsr ptfInEssereSomma) {
		this.ptfInEssereSomma = ptfInEssereSomma;
	}

	public PtfIsr getPtfInEssereSomma() {
		return ptfInEssereSomma;
	}

	public void setEsitoGlobale(String esitoGlobale) {
		this.esitoGlobale = esitoGlobale;
	}

	public String getEsitoGlobale() {
		return esitoGlobale;
	}

	public void setListaTitoliPPEInMantengoScartatiPerRischioNonGestito(
			List<TitoloPPE> listaTitoliPPEInMantengoScartatiPerRischioNonGestito) {
		this.listaTitoliPPEInMantengoScartatiPerRischioNonGestito = listaTitoliPPEInMantengoScartatiPerRischioNonGestito;
	}

	public List<TitoloPPE> getListaTitoliPPEInMantengoScartatiPerRischioNonGestito() {
		return listaTitoliPPEInMantengoScartatiPerRischioNonGestito;
	}

	public void setValoreDecrementoImportoInvestibile(double valoreDecrementoImportoInvestibile) {
		this.valoreDecrementoImportoInvestibile = valoreDecrementoImportoInvestibile;
	}

	public double getValoreDecrementoImportoInvestibile() {
		return valoreDecrementoImportoInvestibile;
	}

	public void setValoreDecrementoImportoInvestibileEsclusiTitoliPz(
			double valoreDecrementoImportoInvestibileEsclusiTitoliPz) {
		this.valoreDecrementoImportoInvestibileEsclusiTitoliPz = valoreDecrementoImportoInvestibileEsclusiTitoliPz;
	}

	public double getValoreDecrementoImportoInvestibileEsclusiTitoliPz() {
		return valoreDecrementoImportoInvestibileEsclusiTitoliPz;
	}

	public void setImportoInvestibileDecrementato(double importoInvestibileDecrementato) {
		this.importoInvestibileDecrementato = importoInvestibileDecrementato;
	}

	public double getImportoInvestibileDecrementato() {
		return importoInvestibileDecrementato;
	}

	public void setImportoInvestibileOriginale(double importoInvestibileOriginale) {
		this.importoInvestibileOriginale = importoInvestibileOriginale;
	}

	/**
	 * Read by createPortafogliPerMisure as the total that the fictitious position is measured
	 * from.
	 */
	public double getImportoInvestibileOriginale() {
		return importoInvestibileOriginale;
	}

	public void setListaTitoliPolizzeInMantengoEsattamente(List<TitoloPPE> listaTitoliPolizzeInMantengoEsattamente) {
		this.listaTitoliPolizzeInMantengoEsattamente = listaTitoliPolizzeInMantengoEsattamente;
	}

	public List<TitoloPPE> getListaTitoliPolizzeInMantengoEsattamente() {
		return listaTitoliPolizzeInMantengoEsattamente;
	}

	@Override
	public void setPtfModello(PortafoglioModelloPPE ptfModello) {
		this.ptfModello = ptfModello;
	}

	@Override
	public PortafoglioModelloPPE getPtfModello() {
		return ptfModello;
	}

	public void setPtfMantengo(PtfIsr ptfMantengo) {
		this.ptfMantengo = ptfMantengo;
	}

	public PtfIsr getPtfMantengo() {
		return ptfMantengo;
	}

	/**
	 * Builds the kept part of the ptf in essere: each saldo whose delta (matched on the complete
	 * code) is not NaN keeps its ctv reduced by a negative delta; a positive delta keeps it all.
	 * Saldi left at 0 (sold totally) or with a NaN delta are not kept.
	 */
	public static PtfIsr getPtfMantengo(PtfIsr orig, PtfIsr delta) {
		PtfIsr ptfMantengo = new PtfIsr();
		// Each original saldo is compared with the delta saldi in turn. A saldo that has no delta
		// with the same complete code, ignoring case, is left out of the result.
		for (Object o : orig.getSaldi()) {
			SaldoSuitability saldo = (SaldoSuitability) o;
			for (Object d : delta.getSaldi()) {
				SaldoSuitability saldoDelta = (SaldoSuitability) d;
				if (saldo.getCodiceCompleto().equalsIgnoreCase(saldoDelta.getCodiceCompleto())) {
					// Example: ctv 1000 with delta -300 keeps 700. Delta +200 becomes min(200, 0)
					// = 0 and keeps 1000. Delta -1000 leaves 0, which fails the test below. A NaN
					// delta makes the sum NaN, which also fails it.
					double ctvMantengo = saldo.getCtv() + Math.min(saldoDelta.getCtv(), 0);
					if (ctvMantengo > 0) {
						// The result holds modified clones, so the ctv of the orig portfolio's
						// saldi is not changed.
						SaldoSuitability saldoMantengo = (SaldoSuitability) saldo.clone();
						saldoMantengo.setCtv(ctvMantengo);
						ptfMantengo.add(saldoMantengo);
					}
					// Only the first delta with a matching code counts; any later duplicates for
					// the same code are ignored.
					break;
				}
			}
		}
		return ptfMantengo;
	}

	@Override
	public void setStrategiaEffettiva(Strategia strategiaEffettiva) {
		this.strategiaEffettiva = strategiaEffettiva;
	}

	@Override
	public Strategia getStrategiaEffettiva() {
		return strategiaEffettiva;
	}

	public void setCtvMantengo(double ctvMantengo) {
		this.ctvMantengo = ctvMantengo;
	}

	/**
	 * Read by createPortafogliPerMisure and subtracted from importoInvestibileOriginale.
	 */
	public double getCtvMantengo() {
		return ctvMantengo;
	}

	public void setPtfOriginalePerControlliSuitabilityPreLottiMinimi(
			PtfIsr ptfOriginalePerControlliSuitabilityPreLottiMinimi) {
		this.ptfOriginalePerControlliSuitabilityPreLottiMinimi = ptfOriginalePerControlliSuitabilityPreLottiMinimi;
	}

	public PtfIsr getPtfOriginalePerControlliSuitabilityPreLottiMinimi() {
		return ptfOriginalePerControlliSuitabilityPreLottiMinimi;
	}

	public void setPtfPerControlliSuitabilityPreLottiMinimi(PtfIsr ptfPerControlliSuitabilityPreLottiMinimi) {
		this.ptfPerControlliSuitabilityPreLottiMinimi = ptfPerControlliSuitabilityPreLottiMinimi;
	}

	public PtfIsr getPtfPerControlliSuitabilityPreLottiMinimi() {
		return ptfPerControlliSuitabilityPreLottiMinimi;
	}

	public void setPtfPickingPerControlliSuitabilityPreLottiMinimi(
			PtfIsr ptfPickingPerControlliSuitabilityPreLottiMinimi) {
		this.ptfPickingPerControlliSuitabilityPreLottiMinimi = ptfPickingPerControlliSuitabilityPreLottiMinimi;
	}

	public PtfIsr getPtfPickingPerControlliSuitabilityPreLottiMinimi() {
		return ptfPickingPerControlliSuitabilityPreLottiMinimi;
	}

	public void setPtfDeltaPerControlliSuitabilityPreLottiMinimi(
			PtfIsr ptfDeltaPerControlliSuitabilityPreLottiMinimi) {
		this.ptfDeltaPerControlliSuitabilityPreLottiMinimi = ptfDeltaPerControlliSuitabilityPreLottiMinimi;
	}

	public PtfIsr getPtfDeltaPerControlliSuitabilityPreLottiMinimi() {
		return ptfDeltaPerControlliSuitabilityPreLottiMinimi;
	}

	public void setEsitoControlliSuitabilityPostPicking(int esitoControlliSuitabilityPostPicking) {
		this.esitoControlliSuitabilityPostPicking = esitoControlliSuitabilityPostPicking;
	}

	public int getEsitoControlliSuitabilityPostPicking() {
		return esitoControlliSuitabilityPostPicking;
	}

	public void setRisultatiControlliPostPicking(List<RisultatoControlloCompleto> risultatiControlliPostPicking) {
		this.risultatiControlliPostPicking = risultatiControlliPostPicking;
	}

	public List<RisultatoControlloCompleto> getRisultatiControlliPostPicking() {
		return risultatiControlliPostPicking;
	}

	/**
	 * Hands out the configured test codes in turn and wraps around at the end. Example with three
	 * codes: successive calls return the first, second, third and then the first again.
	 */
	public String getTitoloMoke() {

		// The wrap check runs before the read, so the index is always within the list as long as
		// it holds at least one code.
		if (nextTitoloMoke >= PPEVariablesI.ISIN_TITOLI_MOKE.getVectorValues().size()) {
			nextTitoloMoke = 0;
		}

		String codiceTitoloMoke = PPEVariablesI.ISIN_TITOLI_MOKE.getVectorValues().get(nextTitoloMoke);
		// The cursor lives on this request, so each request object cycles through the codes on its
		// own.
		nextTitoloMoke++;

		return codiceTitoloMoke;

	}

	/**
	 * Replacing the map drops the entries that addVincoloMantengo stored earlier. Later calls to
	 * addVincoloMantengo write into the new map.
	 */
	public void setVincoliMantengoMap(Map<String, Vincolo> vincoliMantengoMap) {
		this.vincoliMantengoMap = vincoliMantengoMap;
	}

	public Map<String, Vincolo> getVincoliMantengoMap() {
		return vincoliMantengoMap;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public void setTevMatriceIdentita(double tevMatriceIdentita) {
		this.tevMatriceIdentita = tevMatriceIdentita;
	}

	@Override
	public double getTevMatriceIdentita() {
		return tevMatriceIdentita;
	}

	@Override
	public void setTevMatriceVarCov(double tevMatriceVarCov) {
		this.tevMatriceVarCov = tevMatriceVarCov;
	}

	@Override
	public double getTevMatriceVarCov() {
		return tevMatriceVarCov;
	}

	@Override
	public void setLimiteAderenzaMatriceVarCov(double limiteAderenzaMatriceVarCov) {
		this.limiteAderenzaMatriceVarCov = limiteAderenzaMatriceVarCov;
	}

	@Override
	public double getLimiteAderenzaMatriceVarCov() {
		return limiteAderenzaMatriceVarCov;
	}

	public void setPtfPerMisure(PtfIsr ptfPerMisure) {
		this.ptfPerMisure = ptfPerMisure;
	}

	public PtfIsr getPtfPerMisure() {
		return ptfPerMisure;
	}

	public void setPtfPerMisureSoglia(PtfIsr ptfPerMisureSoglia) {
		this.ptfPerMisureSoglia = ptfPerMisureSoglia;
	}

	public PtfIsr getPtfPerMisureSoglia() {
		return ptfPerMisureSoglia;
	}

	public void setPtfPerMisureVincolo(PtfIsr ptfPerMisureVincolo) {
		this.ptfPerMisureVincolo = ptfPerMisureVincolo;
	}

	public PtfIsr getPtfPerMisureVincolo() {
		return ptfPerMisureVincolo;
	}

	public void setMigliorativaAderenzaInRisposta(int migliorativaAderenzaInRisposta) {
		this.migliorativaAderenzaInRisposta = migliorativaAderenzaInRisposta;
	}

	public int getMigliorativaAderenzaInRisposta() {
		return migliorativaAderenzaInRisposta;
	}

	public void setMigliorativaAderenza(boolean migliorativaAderenza) {
		this.migliorativaAderenza = migliorativaAderenza;
	}

	public boolean isMigliorativaAderenza() {
		return migliorativaAderenza;
	}

	public void setAssetAllocationPAApftModelloOriginale(
			it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPAApftModelloOriginale) {
		this.assetAllocationPAApftModelloOriginale = assetAllocationPAApftModelloOriginale;
	}

	public it.eltavan.paaengine.model.impl.AssetAllocation getAssetAllocationPAApftModelloOriginale() {
		return assetAllocationPAApftModelloOriginale;
	}

	public void setAssetAllocationPAApftModelloMiglorativo(
			it.eltavan.paaengine.model.impl.AssetAllocation assetAllocationPAApftModelloMiglorativo) {
		this.assetAllocationPAApftModelloMiglorativo = assetAllocationPAApftModelloMiglorativo;
	}

	public it.eltavan.paaengine.model.impl.AssetAllocation getAssetAllocationPAApftModelloMiglorativo() {
		return assetAllocationPAApftModelloMiglorativo;
	}

	public void setSogliaMinimaAderenzaMigliorativaSuperata(boolean sogliaMinimaAderenzaMigliorativaSuperata) {
		this.sogliaMinimaAderenzaMigliorativaSuperata = sogliaMinimaAderenzaMigliorativaSuperata;
	}

	public boolean isSogliaMinimaAderenzaMigliorativaSuperata() {
		return sogliaMinimaAderenzaMigliorativaSuperata;
	}


	public void setDataRichiestaFormattata(int dataRichiestaFormattata) {
		this.dataRichiestaFormattata = dataRichiestaFormattata;
	}

	public int getDataRichiestaFormattata() {
		return dataRichiestaFormattata;
	}

	public void setTitoliPrenotatiMap(Map<String, TitoloPrenotato> titoliPrenotatiMap) {
		this.titoliPrenotatiMap = titoliPrenotatiMap;
	}

	public Map<String, TitoloPrenotato> getTitoliPrenotatiMap() {
		return titoliPrenotatiMap;
	}

	public void setTitoliInScadenzaMap(Map<String, TitoloInScadenza> titoliInScadenzaMap) {
		this.titoliInScadenzaMap = titoliInScadenzaMap;
	}

	public Map<String, TitoloInScadenza> getTitoliInScadenzaMap() {
		return titoliInScadenzaMap;
	}

	public void setDateScadenza2CtvInEssereDecurtatiCumulatiMap(
			Map<Integer, CtvCumulatoPerDataScadenza> dateScadenza2CtvInEssereDecurtatiCumulatiMap) {
		this.dateScadenza2CtvInEssereDecurtatiCumulatiMap = dateScadenza2CtvInEssereDecurtatiCumulatiMap;
	}

	public Map<Integer, CtvCumulatoPerDataScadenza> getDateScadenza2CtvInEssereDecurtatiCumulatiMap() {
		return dateScadenza2CtvInEssereDecurtatiCumulatiMap;
	}

	public void setImportoInvestibileDecurtatoPerRinnovoPO(double importoInvestibileDecurtatoPerRinnovoPO) {
		this.importoInvestibileDecurtatoPerRinnovoPO = importoInvestibileDecurtatoPerRinnovoPO;
	}

	public double getImportoInvestibileDecurtatoPerRinnovoPO() {
		return importoInvestibileDecurtatoPerRinnovoPO;
	}

	public void setRichiestaRinnovoPO(boolean richiestaRinnovoPO) {
		this.richiestaRinnovoPO = richiestaRinnovoPO;
	}

	public boolean isRichiestaRinnovoPO() {
		return richiestaRinnovoPO;
	}
	
	/**
	 * Switches the mode of addInfoTitoloPPE for all calls that follow. Calls already made are not
	 * affected.
	 */
	public void setMappaInfoTitoloPPEdaAggiornare(boolean mappaInfoTitoloPPEdaAggiornare) {
		this.mappaInfoTitoloPPEdaAggiornare = mappaInfoTitoloPPEdaAggiornare;
	}

	public boolean isMappaInfoTitoloPPEdaAggiornare() {
		return mappaInfoTitoloPPEdaAggiornare;
	}

	/**
	 * Copies each saldo's current ctv of ptfInEssere into its ctvOrig field. Calling it again
	 * overwrites that copy with the ctv values of that moment.
	 */
	public void backupCTV() {
		for (Object sO : this.getPtfInEssere().getSaldi()) {
			SaldoSuitability s = (SaldoSuitability) sO;
			// Boxes the primitive ctv into a new Double for setCtvOrig.
			s.setCtvOrig(new Double(s.getCtv()));
		}

	}

	public void setMigliorativaAderenzaGestore(boolean migliorativaAderenzaGestore) {
		this.migliorativaAderenzaGestore = migliorativaAderenzaGestore;
	}

	public boolean isMigliorativaAderenzaGestore() {
		return migliorativaAderenzaGestore;
	}

	public void setListaVincoliInRichiestaOriginale(List<Vincolo> listaVincoliInRichiestaOriginale) {
		this.listaVincoliInRichiestaOriginale = listaVincoliInRichiestaOriginale;
	}

	public List<Vincolo> getListaVincoliInRichiestaOriginale() {
		return listaVincoliInRichiestaOriginale;
	}

	public void setRimossiVincoliInRichiestaSuTitoliInScadenza(boolean rimossiVincoliInRichiestaSuTitoliInScadenza) {
		this.rimossiVincoliInRichiestaSuTitoliInScadenza = rimossiVincoliInRichiestaSuTitoliInScadenza;
	}

	public boolean isRimossiVincoliInRichiestaSuTitoliInScadenza() {
		return rimossiVincoliInRichiestaSuTitoliInScadenza;
	}

	public void setMigliorativaCVar(boolean migliorativaCVar) {
		this.migliorativaCVar = migliorativaCVar;
	}

	public boolean isMigliorativaCVar() {
		return migliorativaCVar;
	}

	public void setMigliorativaCredito(boolean migliorativaCredito) {
		this.migliorativaCredito = migliorativaCredito;
	}

	public boolean isMigliorativaCredito() {
		return migliorativaCredito;
	}

	public void setMigliorativaLiquidabilita(boolean migliorativaLiquidabilita) {
		this.migliorativaLiquidabilita = migliorativaLiquidabilita;
	}

	public boolean isMigliorativaLiquidabilita() {
		return migliorativaLiquidabilita;
	}

	public void setMigliorativaCosti(boolean migliorativaCosti) {
		this.migliorativaCosti = migliorativaCosti;
	}

	public boolean isMigliorativaCosti() {
		return migliorativaCosti;
	}

	public void setTitoliConTipologiaCoerenteConProceduraRinnovoPOmap(
			Map<String, TitoloConTipologiaCoerenteConProceduraRinnovoPO> titoliConTipologiaCoerenteConProceduraRinnovoPOmap) {
		this.titoliConTipologiaCoerenteConProceduraRinnovoPOmap = titoliConTipologiaCoerenteConProceduraRinnovoPOmap;
	}

	public Map<String, TitoloConTipologiaCoerenteConProceduraRinnovoPO> getTitoliConTipologiaCoerenteConProceduraRinnovoPOmap() {
		return titoliConTipologiaCoerenteConProceduraRinnovoPOmap;
	}

	public void setPtfPickingOrigPerCompensazioneSuitabilityBasedRinnovoPO(
			PtfIsr ptfPickingOrigPerCompensazioneSuitabilityBasedRinnovoPO) {
		this.ptfPickingOrigPerCompensazioneSuitabilityBasedRinnovoPO = ptfPickingOrigPerCompensazioneSuitabilityBasedRinnovoPO;
	}

	public PtfIsr getPtfPickingOrigPerCompensazioneSuitabilityBasedRinnovoPO() {
		return ptfPickingOrigPerCompensazioneSuitabilityBasedRinnovoPO;
	}

	public void setPtfPickingDeltaPerCompensazioneSuitabilityBasedRinnovoPO(
			PtfIsr ptfPickingDeltaPerCompensazioneSuitabilityBasedRinnovoPO) {
		this.ptfPickingDeltaPerCompensazioneSuitabilityBasedRinnovoPO = ptfPickingDeltaPerCompensazioneSuitabilityBasedRinnovoPO;
	}

	public PtfIsr getPtfPickingDeltaPerCompensazioneSuitabilityBasedRinnovoPO() {
		return ptfPickingDeltaPerCompensazioneSuitabilityBasedRinnovoPO;
	}

	public void setPtfPickingPerCompensazioneSuitabilityBasedRinnovoPO(
			PtfIsr ptfPickingPerCompensazioneSuitabilityBasedRinnovoPO) {
		this.ptfPickingPerCompensazioneSuitabilityBasedRinnovoPO = ptfPickingPerCompensazioneSuitabilityBasedRinnovoPO;
	}

	public PtfIsr getPtfPickingPerCompensazioneSuitabilityBasedRinnovoPO() {
		return ptfPickingPerCompensazioneSuitabilityBasedRinnovoPO;
	}

	public void setCopiaPtfPickingOrigPreApplicazionePassoBisezioneRinnovoPO(
			PtfIsr copiaPtfPickingOrigPreApplicazionePassoBisezioneRinnovoPO) {
		this.copiaPtfPickingOrigPreApplicazionePassoBisezioneRinnovoPO = copiaPtfPickingOrigPreApplicazionePassoBisezioneRinnovoPO;
	}

	public PtfIsr getCopiaPtfPickingOrigPreApplicazionePassoBisezioneRinnovoPO() {
		return copiaPtfPickingOrigPreApplicazionePassoBisezioneRinnovoPO;
	}

	public void setCopiaPtfPickingDeltaPreApplicazionePassoBisezioneRinnovoPO(
			PtfIsr copiaPtfPickingDeltaPreApplicazionePassoBisezioneRinnovoPO) {
		this.copiaPtfPickingDeltaPreApplicazionePassoBisezioneRinnovoPO = copiaPtfPickingDeltaPreApplicazionePassoBisezioneRinnovoPO;
	}

	public PtfIsr getCopiaPtfPickingDeltaPreApplicazionePassoBisezioneRinnovoPO() {
		return copiaPtfPickingDeltaPreApplicazionePassoBisezioneRinnovoPO;
	}

	public void setCopiaPtfPickingPreApplicazionePassoBisezioneRinnovoPO(
			PtfIsr copiaPtfPickingPreApplicazionePassoBisezioneRinnovoPO) {
		this.copiaPtfPickingPreApplicazionePassoBisezioneRinnovoPO = copiaPtfPickingPreApplicazionePassoBisezioneRinnovoPO;
	}

	public PtfIsr getCopiaPtfPickingPreApplicazionePassoBisezioneRinnovoPO() {
		return copiaPtfPickingPreApplicazionePassoBisezioneRinnovoPO;
	}

	public void setInizializzazioneEffettuataPerPtfPerCompensazioneSuitabilityBasedRinnovoPO(
			boolean inizializzazioneEffettuataPerPtfPerCompensazioneSuitabilityBasedRinnovoPO) {
		this.inizializzazioneEffettuataPerPtfPerCompensazioneSuitabilityBasedRinnovoPO = inizializzazioneEffettuataPerPtfPerCompensazioneSuitabilityBasedRinnovoPO;
	}

	public boolean isInizializzazioneEffettuataPerPtfPerCompensazioneSuitabilityBasedRinnovoPO() {
		return inizializzazioneEffettuataPerPtfPerCompensazioneSuitabilityBasedRinnovoPO;
	}

	public void setTitoliCaricatiDaPtfInEssereSet(Set<String> titoliCaricatiDaPtfInEssereSet) {
		this.titoliCaricatiDaPtfInEssereSet = titoliCaricatiDaPtfInEssereSet;
	}

	public Set<String> getTitoliCaricatiDaPtfInEssereSet() {
		return titoliCaricatiDaPtfInEssereSet;
	}

	public void setComponenteMantengoPercPerBisogno(Map<String, Double> componenteMantengoPercPerBisogno) {
		this.componenteMantengoPercPerBisogno = componenteMantengoPercPerBisogno;
	}

	public Map<String, Double> getComponenteMantengoPercPerBisogno() {
		return componenteMantengoPercPerBisogno;
	}

	public void setPtfTargetBisogni(PortafoglioTarget ptfTargetBisogni) {
		this.ptfTargetBisogni = ptfTargetBisogni;
	}

	public PortafoglioTarget getPtfTargetBisogni() {
		return ptfTargetBisogni;
	}

	public void setPtfTargetBisogniDeterminato(PortafoglioTarget ptfTargetBisogniDeterminato) {
		this.ptfTargetBisogniDeterminato = ptfTargetBisogniDeterminato;
	}

	public PortafoglioTarget getPtfTargetBisogniDeterminato() {
		return ptfTargetBisogniDeterminato;
	}

	public void setMappaturaPtfPicking(PortafoglioModelloPPE mappaturaPtfPicking) {
		this.mappaturaPtfPicking = mappaturaPtfPicking;
	}

	public PortafoglioModelloPPE getMappaturaPtfPicking() {
		return mappaturaPtfPicking;
	}

	public void setTicketPatrimonioOld(String t) {
		this.ticketPatrimonioOld = t;

	}

	public String getTicketPatrimonioOld() {
		return ticketPatrimonioOld;
	}

	public void setTicketPatrimonioNew(String t) {
		this.ticketPatrimonioNew = t;
	}

	public String getTicketPatrimonioNew() {
		return ticketPatrimonioNew;
	}

	public void setPtfTargetAC(PortafoglioTarget ptfTargetAC) {
		this.ptfTargetAC = ptfTargetAC;
	}

	public PortafoglioTarget getPtfTargetAC() {
		return ptfTargetAC;
	}

	public void setPtfPickingModificatoPerGestionePolmoneRelativo(
			boolean ptfPickingModificatoPerGestionePolmoneRelativo) {
		this.ptfPickingModificatoPerGestionePolmoneRelativo = ptfPickingModificatoPerGestionePolmoneRelativo;
	}

	public boolean isPtfPickingModificatoPerGestionePolmoneRelativo() {
		return ptfPickingModificatoPerGestionePolmoneRelativo;
	}

	public void setBisogniDaNonConsiderareSet(Set<String> bisogniDaNonConsiderareSet) {
		this.bisogniDaNonConsiderareSet = bisogniDaNonConsiderareSet;
	}

	public Set<String> getBisogniDaNonConsiderareSet() {
		return bisogniDaNonConsiderareSet;
	}

	public void setStrategiaConVincoloReiterabile(boolean strategiaConVincoloReiterabile) {
		this.strategiaConVincoloReiterabile = strategiaConVincoloReiterabile;
	}

	public boolean isStrategiaConVincoloReiterabile() {
		return strategiaConVincoloReiterabile;
	}

	public void setPrimoPassoTestSuitabilityAderenza(boolean primoPassoTestSuitabilityAderenza) {
		this.primoPassoTestSuitabilityAderenza = primoPassoTestSuitabilityAderenza;
	}

	public boolean isPrimoPassoTestSuitabilityAderenza() {
		return primoPassoTestSuitabilityAderenza;
	}

	public void setBeneficioDiversificazione(double beneficioDiversificazione) {
		this.beneficioDiversificazione = beneficioDiversificazione;
	}

	public double getBeneficioDiversificazione() {
		return beneficioDiversificazione;
	}

	public double getVarTarget() {
		return varTarget;
	}

	public void setVarTarget(double varTarget) {
		this.varTarget = varTarget;
	}

	public void setPtfPickingDeltaTemp(PtfIsr ptfPickingDeltaTemp) {
		this.ptfPickingDeltaTemp = ptfPickingDeltaTemp;
	}

	public PtfIsr getPtfPickingDeltaTemp() {
		return ptfPickingDeltaTemp;
	}

	public void setPtfPickingTemp(PtfIsr ptfPickingTemp) {
		this.ptfPickingTemp = ptfPickingTemp;
	}

	public PtfIsr getPtfPickingTemp() {
		return ptfPickingTemp;
	}

	public void setPtfPickingOrigTemp(PtfIsr ptfPickingOrigTemp) {
		this.ptfPickingOrigTemp = ptfPickingOrigTemp;
	}

	public PtfIsr getPtfPickingOrigTemp() {
		return ptfPickingOrigTemp;
	}

	public void setInfoVincoliSet(Set<InfoVincolo> infoVincoliSet) {
		this.infoVincoliSet = infoVincoliSet;
	}

	public Set<InfoVincolo> getInfoVincoliSet() {
		return infoVincoliSet;
	}

	public void setInfoVincoliNonSoddisfattiPostOttimizzazioneSet(
			Set<InfoVincolo> infoVincoliNonSoddisfattiPostOttimizzazioneSet) {
		this.infoVincoliNonSoddisfattiPostOttimizzazioneSet = infoVincoliNonSoddisfattiPostOttimizzazioneSet;
	}

	public Set<InfoVincolo> getInfoVincoliNonSoddisfattiPostOttimizzazioneSet() {
		return infoVincoliNonSoddisfattiPostOttimizzazioneSet;
	}

	public void setInfoVincoliNonSoddisfattiPostElaborazioneSet(
			Set<InfoVincolo> infoVincoliNonSoddisfattiPostElaborazioneSet) {
		this.infoVincoliNonSoddisfattiPostElaborazioneSet = infoVincoliNonSoddisfattiPostElaborazioneSet;
	}

	public Set<InfoVincolo> getInfoVincoliNonSoddisfattiPostElaborazioneSet() {
		return infoVincoliNonSoddisfattiPostElaborazioneSet;
	}

	/**
	 * Every value goes through a cast to SessionePickingAbstract, so any other SessionePickingType
	 * implementation throws ClassCastException. null passes the cast and is stored.
	 */
	public void setSessionePicking(SessionePickingType sp) {
		this.sessionePicking = (SessionePickingAbstract) sp;
	}

	/**
	 * Returns the stored object through the interface type, even though the setter only accepts
	 * the abstract implementation.
	 */
	public SessionePickingType getSessionePicking() {
		return sessionePicking;
	}

	public Set<String> getTitoliCaricati() {
		return titoliCaricati;
	}

	public void setTitoliCaricati(Set<String> titoliCaricati) {
		this.titoliCaricati = titoliCaricati;
	}

	/**
	 * Returns -1 until setNumMassimoProdotti runs.
	 */
	public int getNumMassimoProdotti() {
		return numMassimoProdotti;
	}

	public void setNumMassimoProdotti(int numMassimoProdotti) {
		this.numMassimoProdotti = numMassimoProdotti;
	}

	public int getNumProdottiInMantengo() {
		return numProdottiInMantengo;
	}

	public void setNumProdottiInMantengo(int numProdottiInMantengo) {
		this.numProdottiInMantengo = numProdottiInMantengo;
	}

	public Set<String> getTitoliConVincoloEsclusioneDaPtfInEssere() {
		return titoliConVincoloEsclusioneDaPtfInEssere;
	}

	public Set<String> getTitoliConVincoloEsclusioneDaPtfInRichiestaStrategia() {
		return titoliConVincoloEsclusioneDaPtfInRichiestaStrategia;
	}

	public void setTitoliConVincoloEsclusioneDaPtfInRichiestaStrategia(
			Set<String> titoliConVincoloEsclusioneDaPtfInRichiestaStrategia) {
		this.titoliConVincoloEsclusioneDaPtfInRichiestaStrategia = titoliConVincoloEsclusioneDaPtfInRichiestaStrategia;
	}

	public Set<String> getTitoliInPtfInEssere() {
		return titoliInPtfInEssere;
	}

	public void setTitoliInPtfInEssere(Set<String> titoliInPtfInEssere) {
		this.titoliInPtfInEssere = titoliInPtfInEssere;
	}

	public Map<String, Double> getCtvTitoliInPtfInEssere() {
		return ctvTitoliInPtfInEssere;
	}

	public void setCtvTitoliInPtfInEssere(Map<String, Double> ctvTitoliInPtfInEssere) {
		this.ctvTitoliInPtfInEssere = ctvTitoliInPtfInEssere;
	}

	/**
	 * Returns the live map, including the double arrays stored in it.
	 */
	public Map<String, double[]> getMvPtfO() {
		return mvPtfO;
	}

	public void setMvPtfO(Map<String, double[]> mvPtfO) {
		this.mvPtfO = mvPtfO;
	}

	public List<TitoloPPE> getListaTitoliInMantengo() {
		return listaTitoliInMantengo;
	}

	public List<TitoloPPE> getListaTitoliPuriSignificativi() {
		return listaTitoliPuriSignificativi;
	}

	public void setListaTitoliPuriSignificativi(List<TitoloPPE> listaTitoliPuri) {
		this.listaTitoliPuriSignificativi = listaTitoliPuri;
	}

	public List<TitoloPPE> getListaTitoliNonPuri() {
		return listaTitoliNonPuri;
	}

	public void setListaTitoliNonPuri(List<TitoloPPE> listaTitoliNonPuri) {
		this.listaTitoliNonPuri = listaTitoliNonPuri;
	}

	public List<List<TitoloPPE>> getListaTitoliPuriSignificativiPerAC() {
		return listaTitoliPuriSignificativiPerAC;
	}

	public void setListaTitoliPuriSignificativiPerAC(List<List<TitoloPPE>> listeTitoliPuriSignificativiPerAC) {
		this.listaTitoliPuriSignificativiPerAC = listeTitoliPuriSignificativiPerAC;
	}

	public Map<Map<String, Set<String>>, List<TitoloPPE>> getMappaTitoliPerComponenteVincoloFiltroNonPerIsin() {
		return mappaTitoliPerComponenteVincoloFiltroNonPerIsin;
	}

	public void setMappaTitoliPerComponenteVincoloFiltroNonPerIsin(
			Map<Map<String, Set<String>>, List<TitoloPPE>> mappaTitoliPerComponenteVincoloFiltro) {
		this.mappaTitoliPerComponenteVincoloFiltroNonPerIsin = mappaTitoliPerComponenteVincoloFiltro;
	}

	public Map<Map<String, Set<String>>, Vincolo> getMappaComponentiVincoloFiltroNonPerIsin() {
		return mappaComponentiVincoloFiltroNonPerIsin;
	}

	public void setMappaComponentiVincoloFiltroNonPerIsin(
			Map<Map<String, Set<String>>, Vincolo> mappaComponentiVincoloFiltro) {
		this.mappaComponentiVincoloFiltroNonPerIsin = mappaComponentiVincoloFiltro;
	}

	public boolean isIntersezioneVincoliFiltroCaricata() {
		return intersezioneVincoliFiltroCaricata;
	}

	public void setIntersezioneVincoliFiltroCaricata(boolean intersezioneVincoliFiltroCaricata) {
		this.intersezioneVincoliFiltroCaricata = intersezioneVincoliFiltroCaricata;
	}

	public Map<String, TitoloPPE> getTitoliCaricatiPreIntersezione() {
		return titoliCaricatiPreIntersezione;
	}

	public void setTitoliCaricatiPreIntersezione(Map<String, TitoloPPE> titoliCaricatiPreIntersezione) {
		this.titoliCaricatiPreIntersezione = titoliCaricatiPreIntersezione;
	}

	public boolean isAlmenoDueVincoliFiltro() {
		return almenoDueVincoliFiltro;
	}

	public void setAlmenoDueVincoliFiltro(boolean almenoDueVincoliFiltro) {
		this.almenoDueVincoliFiltro = almenoDueVincoliFiltro;
	}

	public Set<String> getMantengoTitoliSet() {
		return mantengoTitoliSet;
	}

	public void setMantengoTitoliSet(Set<String> mantengoTitoliSet) {
		this.mantengoTitoliSet = mantengoTitoliSet;
	}

	public Set<String> getIntersezioneTitoliSet1() {
		return intersezioneTitoliSet1;
	}

	public void setIntersezioneTitoliSet1(Set<String> intersezioneTitoliSet1) {
		this.intersezioneTitoliSet1 = intersezioneTitoliSet1;
	}

	public Set<String> getIntersezioneTitoliSet2() {
		return intersezioneTitoliSet2;
	}

	public void setIntersezioneTitoliSet2(Set<String> intersezioneTitoliSet2) {
		this.intersezioneTitoliSet2 = intersezioneTitoliSet2;
	}

	public Map<String, List<TitoloPPE>> getMappaTitoliPerComponenteVincoloFiltroPerIsin() {
		return mappaTitoliPerComponenteVincoloFiltroPerIsin;
	}

	public void setMappaTitoliPerComponenteVincoloFiltroPerIsin(
			Map<String, List<TitoloPPE>> mappaTitoliPerComponenteVincoloFiltroPerIsin) {
		this.mappaTitoliPerComponenteVincoloFiltroPerIsin = mappaTitoliPerComponenteVincoloFiltroPerIsin;
	}

	public int getNumComponentiVincoliFiltroPerIsin() {
		return numComponentiVincoliFiltroPerIsin;
	}

	public void setNumComponentiVincoliFiltroPerIsin(int numComponentiVincoliFiltroPerIsin) {
		this.numComponentiVincoliFiltroPerIsin = numComponentiVincoliFiltroPerIsin;
	}

	public Map<String, Vincolo> getMappaComponentiVincoloFiltroPerIsin() {
		return mappaComponentiVincoloFiltroPerIsin;
	}

	public void setMappaComponentiVincoloFiltroPerIsin(
			Map<String, Vincolo> mappaComponentiVincoloFiltroPerIsin) {
		this.mappaComponentiVincoloFiltroPerIsin = mappaComponentiVincoloFiltroPerIsin;
	}

	public Map<String, Set<Vincolo>> getVincoliFiltroPerIsin() {
		return vincoliFiltroPerIsin;
	}

	public void setVincoliFiltroPerIsin(Map<String, Set<Vincolo>> vincoliFiltroPerIsin) {
		this.vincoliFiltroPerIsin = vincoliFiltroPerIsin;
	}

	public Set<Vincolo> getVincoliNonFiltroPerIsin() {
		return vincoliNonFiltroPerIsin;
	}

	public void setVincoliNonFiltroPerIsin(Set<Vincolo> vincoliNonFiltroPerIsin) {
		this.vincoliNonFiltroPerIsin = vincoliNonFiltroPerIsin;
	}

	public Map<Vincolo, List<TitoloPPE>> getTitoliPerVincoloNonFiltroPerIsin() {
		return titoliPerVincoloNonFiltroPerIsin;
	}

	public void setTitoliPerVincoloNonFiltroPerIsin(Map<Vincolo, List<TitoloPPE>> titoliPerVincoloNonFiltroPerIsin) {
		this.titoliPerVincoloNonFiltroPerIsin = titoliPerVincoloNonFiltroPerIsin;
	}

	public Set<String> getTitEsAPInt() {
		return titEsAPInt;
	}

	public void setTitEsAPInt(Set<String> titEsAPInt) {
		this.titEsAPInt = titEsAPInt;
	}

	public Set<String> getTitGPAPI() {
		return titGPAPI;
	}

	public void setTitGPAPI(Set<String> titGPAPI) {
		this.titGPAPI = titGPAPI;
	}

	public Set<String> getTitoliConVincoloEsclusioneDeltaDaPtfInRichiestaStrategia() {
		return titoliConVincoloEsclusioneDeltaDaPtfInRichiestaStrategia;
	}

	public void setTitoliConVincoloEsclusioneDeltaDaPtfInRichiestaStrategia(
			Set<String> titoliConVincoloEsclusioneDeltaDaPtfInRichiestaStrategia) {
		this.titoliConVincoloEsclusioneDeltaDaPtfInRichiestaStrategia = titoliConVincoloEsclusioneDeltaDaPtfInRichiestaStrategia;
	}

	public Map<String, String> getCriteriEsclusioneLoadNoLoadMap() {
		return criteriEsclusioneLoadNoLoadMap;
	}

	public void setCriteriEsclusioneLoadNoLoadMap(Map<String, String> criteriEsclusioneLoadNoLoadMap) {
		this.criteriEsclusioneLoadNoLoadMap = criteriEsclusioneLoadNoLoadMap;
	}

	public PtfIsr getPtfTest() {
		return ptfTest;
	}

	public void setPtfTest(PtfIsr ptfTest) {
		this.ptfTest = ptfTest;
	}

	public Set<String> getTitoliDaAggiungerePerCriterioLoadNoLoad() {
		return titoliDaAggiungerePerCriterioLoadNoLoad;
	}

	public void setTitoliDaAggiungerePerCriterioLoadNoLoad(Set<String> titoliDaAggiungerePerCriterioLoadNoLoad) {
		this.titoliDaAggiungerePerCriterioLoadNoLoad = titoliDaAggiungerePerCriterioLoadNoLoad;
	}

	public boolean isInSogliaRM() {
		return inSogliaRM;
	}

	public void setInSogliaRM(boolean inSogliaRM) {
		this.inSogliaRM = inSogliaRM;
	}

	public boolean isInSogliaRC() {
		return inSogliaRC;
	}

	public void setInSogliaRC(boolean inSogliaRC) {
		this.inSogliaRC = inSogliaRC;
	}

	public boolean isInSogliaConc() {
		return inSogliaConc;
	}

	public void setInSogliaConc(boolean inSogliaConc) {
		this.inSogliaConc = inSogliaConc;
	}

	public boolean isInSogliaConcComplessi() {
		return inSogliaConcComplessi;
	}

	public void setInSogliaConcComplessi(boolean inSogliaConcComplessi) {
		this.inSogliaConcComplessi = inSogliaConcComplessi;
	}

	public boolean isInSogliaLiq() {
		return inSogliaLiq;
	}

	public void setInSogliaLiq(boolean inSogliaLiq) {
		this.inSogliaLiq = inSogliaLiq;
	}

	public String getPrimoBucketFallitoLiq() {
		return primoBucketFallitoLiq;
	}

	public void setPrimoBucketFallitoLiq(String primoBucketFallitoLiq) {
		this.primoBucketFallitoLiq = primoBucketFallitoLiq;
	}

	public int getPrimaComplessitaFallitaConcCompl() {
		return primaComplessitaFallitaConcCompl;
	}

	public void setPrimaComplessitaFallitaConcCompl(int primaComplessitaFallitaConcCompl) {
		this.primaComplessitaFallitaConcCompl = primaComplessitaFallitaConcCompl;
	}

	public Map<String, Double> getTrLiqTitoliMap() {
		return trLiqTitoliMap;
	}

	public void setTrLiqTitoliMap(Map<String, Double> trLiqTitoliMap) {
		this.trLiqTitoliMap = trLiqTitoliMap;
	}

	public Map<String, Integer> getIotLiqTitoliMap() {
		return iotLiqTitoliMap;
	}

	public void setIotLiqTitoliMap(Map<String, Integer> iotLiqTitoliMap) {
		this.iotLiqTitoliMap = iotLiqTitoliMap;
	}

	public Map<Integer, Set<String>> getTitoliLiqMap() {
		return titoliLiqMap;
	}

	public void setTitoliLiqMap(Map<Integer, Set<String>> titoliLiqMap) {
		this.titoliLiqMap = titoliLiqMap;
	}

	public Map<String, Double> getpTitoliModMap() {
		return pTitoliModMap;
	}

	public void setpTitoliModMap(Map<String, Double> pTitoliModMap) {
		this.pTitoliModMap = pTitoliModMap;
	}

	public double getCashNAIni() {
		return cashNAIni;
	}

	public void setCashNAIni(double cashNAIni) {
		this.cashNAIni = cashNAIni;
	}

	public double getCashNACurr() {
		return cashNACurr;
	}

	public void setCashNACurr(double cashNACurr) {
		this.cashNACurr = cashNACurr;
	}

	public boolean isVincReitRim() {
		return vincReitRim;
	}

	public void setVincReitRim(boolean vincReitRim) {
		this.vincReitRim = vincReitRim;
	}

	public String getCodCashAdd() {
		return codCashAdd;
	}

	public void setCodCashAdd(String codCashAdd) {
		this.codCashAdd = codCashAdd;
	}

	public boolean isPtfFmod() {
		return ptfFmod;
	}

	public void setPtfFmod(boolean ptfFmod) {
		this.ptfFmod = ptfFmod;
	}


	public Richiesta31 getReqTestSE() {
		return reqTestSE;
	}

	public void setReqTestSE(Richiesta31 reqTestSE) {
		this.reqTestSE = reqTestSE;
	}

	public Set<VincoloEsteso> getVincStratTitEsclRischioBancaRete() {
		return vincStratTitEsclRischioBancaRete;
	}

	public void setVincStratTitEsclRischioBancaRete(Set<VincoloEsteso> vincStratTitEsclRischioBancaRete) {
		this.vincStratTitEsclRischioBancaRete = vincStratTitEsclRischioBancaRete;
	}

	
	public void setPercVincTitRicMap(Map<String, Double> percVincTitRicMap) {
		this.percVincTitRicMap = percVincTitRicMap;
	}

	public Map<String, Double> getPercVincTitRicMap() {
		return percVincTitRicMap;
	}

	public double getCtvOld() {
		return ctvOld;
	}

	public void setCtvOld(double ctvOld) {
		this.ctvOld = ctvOld;
	}

	public Set<String> getCtvDeltaNaNilliqSet() {
		return ctvDeltaNaNilliqSet;
	}

	public void setCtvDeltaNaNilliqSet(Set<String> ctvDeltaNaNilliqSet) {
		this.ctvDeltaNaNilliqSet = ctvDeltaNaNilliqSet;
	}

	public Map<String, Double> getPercMaxVincTitRicMap() {
		return percMaxVincTitRicMap;
	}

	public void setPercMaxVincTitRicMap(Map<String, Double> percMaxVincTitRicMap) {
		this.percMaxVincTitRicMap = percMaxVincTitRicMap;
	}

	public Map<String, Double> getPercManMap() {
		return percManMap;
	}

	public void setPercManMap(Map<String, Double> percManMap) {
		this.percManMap = percManMap;
	}

	public Map<String, Double> getPercMinMap() {
		return percMinMap;
	}

	public void setPercMinMap(Map<String, Double> percMinMap) {
		this.percMinMap = percMinMap;
	}

	public Map<String, Double> getPercMaxMap() {
		return percMaxMap;
	}

	public void setPercMaxMap(Map<String, Double> percMaxMap) {
		this.percMaxMap = percMaxMap;
	}

	public Set<VincoloEsteso> getVincAlt() {
		return vincAlt;
	}

	public void setVincAlt(Set<VincoloEsteso> vincAlt) {
		this.vincAlt = vincAlt;
	}

	public Set<VincoloEsteso> getVincNumMax() {
		return vincNumMax;
	}

	public void setVincNumMax(Set<VincoloEsteso> vincNumMax) {
		this.vincNumMax = vincNumMax;
	}

	public Set<String> getTitInVincNumMax() {
		return titInVincNumMax;
	}

	public void setTitInVincNumMax(Set<String> titInVincNumMax) {
		this.titInVincNumMax = titInVincNumMax;
	}

	public Map<String, Double> getPercOrigMap() {
		return percOrigMap;
	}

	public void setPercOrigMap(Map<String, Double> percOrigMap) {
		this.percOrigMap = percOrigMap;
	}

	public double getCtvMantengoRelaxed() {
		return ctvMantengoRelaxed;
	}

	public void setCtvMantengoRelaxed(double ctvMantengoRelaxed) {
		this.ctvMantengoRelaxed = ctvMantengoRelaxed;
	}

	public Map<String, Double> getIncTitCashNAPercIntMap() {
		return incTitCashNAPercIntMap;
	}

	public void setIncTitCashNAPercIntMap(Map<String, Double> incTitCashNAPercIntMap) {
		this.incTitCashNAPercIntMap = incTitCashNAPercIntMap;
	}

	public double getCashNAPercInt() {
		return cashNAPercInt;
	}

	public void setCashNAPercInt(double cashNAPercInt) {
		this.cashNAPercInt = cashNAPercInt;
	}

	public List<InfoVincolo> getSortedListInfoVincoli() {
		return sortedListInfoVincoli;
	}

	public void setSortedListInfoVincoli(List<InfoVincolo> sortedListInfoVincoli) {
		this.sortedListInfoVincoli = sortedListInfoVincoli;
	}

	public Set<String> getTitoliInPtfPicking() {
		return titoliInPtfPicking;
	}

	public void setTitoliInPtfPicking(Set<String> titoliInPtfPicking) {
		this.titoliInPtfPicking = titoliInPtfPicking;
	}

	public Set<VincoloEsteso> getVincIgn() {
		return vincIgn;
	}

	public void setVincIgn(Set<VincoloEsteso> vincIgn) {
		this.vincIgn = vincIgn;
	}

	public Map<String, Double> getComponenteMantengoRelaxedTitoli() {
		return componenteMantengoRelaxedTitoli;
	}

	public void setComponenteMantengoRelaxedTitoli(Map<String, Double> componenteMantengoRelaxedTitoli) {
		this.componenteMantengoRelaxedTitoli = componenteMantengoRelaxedTitoli;
	}

	public double getSogliaCVarMigl() {
		return sogliaCVarMigl;
	}

	public void setSogliaCVarMigl(double sogliaCVarMigl) {
		this.sogliaCVarMigl = sogliaCVarMigl;
	}

	/**
	 * Returns -1 until setBucketKOcosti runs, so the default can be told apart from bucket 0.
	 */
	public int getBucketKOcosti() {
		return bucketKOcosti;
	}

	public void setBucketKOcosti(int bucketKOcosti) {
		this.bucketKOcosti = bucketKOcosti;
	}

	public Set<String> getMantNoIntersezSet() {
		return mantNoIntersezSet;
	}

	public void setMantNoIntersezSet(Set<String> mantNoIntersezSet) {
		this.mantNoIntersezSet = mantNoIntersezSet;
	}

	public Set<String> getIntersezioneMantTitoliSet1() {
		return intersezioneMantTitoliSet1;
	}

	public void setIntersezioneMantTitoliSet1(Set<String> intersezioneMantTitoliSet1) {
		this.intersezioneMantTitoliSet1 = intersezioneMantTitoliSet1;
	}

	public Set<String> getIntersezioneMantTitoliSet2() {
		return intersezioneMantTitoliSet2;
	}

	public void setIntersezioneMantTitoliSet2(Set<String> intersezioneMantTitoliSet2) {
		this.intersezioneMantTitoliSet2 = intersezioneMantTitoliSet2;
	}

	public Map<String, Set<Vincolo>> getVincoliFiltroNonPerIsin() {
		return vincoliFiltroNonPerIsin;
	}

	public void setVincoliFiltroNonPerIsin(Map<String, Set<Vincolo>> vincoliFiltroNonPerIsin) {
		this.vincoliFiltroNonPerIsin = vincoliFiltroNonPerIsin;
	}

	public Set<Vincolo> getVincoliNonFiltroNonPerIsin() {
		return vincoliNonFiltroNonPerIsin;
	}

	public void setVincoliNonFiltroNonPerIsin(Set<Vincolo> vincoliNonFiltroNonPerIsin) {
		this.vincoliNonFiltroNonPerIsin = vincoliNonFiltroNonPerIsin;
	}

	public Map<Vincolo, List<TitoloPPE>> getTitoliPerVincoloNonFiltroNonPerIsin() {
		return titoliPerVincoloNonFiltroNonPerIsin;
	}

	public void setTitoliPerVincoloNonFiltroNonPerIsin(
			Map<Vincolo, List<TitoloPPE>> titoliPerVincoloNonFiltroNonPerIsin) {
		this.titoliPerVincoloNonFiltroNonPerIsin = titoliPerVincoloNonFiltroNonPerIsin;
	}

	public Map<String, Double> getCtvPickArr() {
		return ctvPickArr;
	}

	public void setCtvPickArr(Map<String, Double> ctvPickArr) {
		this.ctvPickArr = ctvPickArr;
	}

	public boolean isSolAmmConPrec() {
		return solAmmConPrec;
	}

	public void setSolAmmConPrec(boolean solAmmConPrec) {
		this.solAmmConPrec = solAmmConPrec;
	}

	public double getCashNAres() {
		return cashNAres;
	}

	public void setCashNAres(double cashNAres) {
		this.cashNAres = cashNAres;
	}

	public double getIndiceAllineamento() {
		return indiceAllineamento;
	}

	public void setIndiceAllineamento(double indiceAllineamento) {
		this.indiceAllineamento = indiceAllineamento;
	}

	/**
	 * May return null, since the field starts null.
	 */
	public Map<String, Double> getT2rp() {
		return t2rp;
	}

	public void setT2rp(Map<String, Double> t2rp) {
		this.t2rp = t2rp;
	}

	public boolean isInSogliaRiskLiq() {
		return inSogliaRiskLiq;
	}

	public void setInSogliaRiskLiq(boolean inSogliaRiskLiq) {
		this.inSogliaRiskLiq = inSogliaRiskLiq;
	}

	/**
	 * May return null, since the field starts null.
	 */
	public Map<String, List<String>> getEmittentiKOConc() {
		return emittentiKOConc;
	}

	public void setEmittentiKOConc(Map<String, List<String>> emittentiKOConc) {
		this.emittentiKOConc = emittentiKOConc;
	}

	/**
	 * Returns the concrete HashMap instance held in tManPC, not a copy.
	 */
	public HashMap<String, Double> gettManPC() {
		return tManPC;
	}

	public void settManPC(HashMap<String, Double> tManPC) {
		this.tManPC = tManPC;
	}

	public Set<String> getSetEsclusioneLoadNoLoadGroup() {
		return setEsclusioneLoadNoLoadGroup;
	}

	public void setSetEsclusioneLoadNoLoadGroup(Set<String> setEsclusioneLoadNoLoadGroup) {
		this.setEsclusioneLoadNoLoadGroup = setEsclusioneLoadNoLoadGroup;
	}

	public Set<String> getTitoliCaricatiFull() {
		return titoliCaricatiFull;
	}

	public void setTitoliCaricatiFull(Set<String> titoliCaricatiFull) {
		this.titoliCaricatiFull = titoliCaricatiFull;
	}

	public double getIiStratP() {
		return iiStratP;
	}

	public void setIiStratP(double iiStratP) {
		this.iiStratP = iiStratP;
	}

	public Set<String> getTitMA() {
		return titMA;
	}

	public void setTitMA(Set<String> titMA) {
		this.titMA = titMA;
	}

	public Double getLiqFin() {
		return liqFin;
	}

	public void setLiqFin(Double liqFin) {
		this.liqFin = liqFin;
	}

	public Double getCtvMaxRN() {
		return ctvMaxRN;
	}

	public void setCtvMaxRN(Double ctvMaxRN) {
		this.ctvMaxRN = ctvMaxRN;
	}

	public double getCtvRN() {
		return ctvRN;
	}

	public void setCtvRN(double ctvRN) {
		this.ctvRN = ctvRN;
	}

	public Map<String, SaldoSuitability> getSaldiInPtfInEssere() {
		return saldiInPtfInEssere;
	}

	public void setSaldiInPtfInEssere(Map<String, SaldoSuitability> saldiInPtfInEssere) {
		this.saldiInPtfInEssere = saldiInPtfInEssere;
	}

	public int getOpImp() {
		return opImp;
	}

	public void setOpImp(int opImp) {
		this.opImp = opImp;
	}

	public boolean isDomPrefRelaxed() {
		return domPrefRelaxed;
	}

	public void setDomPrefRelaxed(boolean domPrefRelaxed) {
		this.domPrefRelaxed = domPrefRelaxed;
	}

	public boolean isAttRipr() {
		return attRipr;
	}

	public void setAttRipr(boolean attRipr) {
		this.attRipr = attRipr;
	}

}
