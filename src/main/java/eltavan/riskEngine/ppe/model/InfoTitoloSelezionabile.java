/*
 * Holds what the selection process knows about one title within a request (Richiesta54) and
 * derives the flags and lot amounts that later selection steps read. Each constructor fixes the
 * codes and resolves product or catalog parameters for the active configuration through
 * determinaPPPerCliente. When doInit is true it then runs init, which fills portfolio-membership
 * and constraint flags, lot modes and amounts, the time-horizon index and the outcome of a
 * suitability test. The suitability checks install test portfolios and an empty result list on the
 * shared request, run the processing inherited from SupplierSuitability, read the esito and put
 * the saved portfolios and results back with aggiornaInfoRichiesta. The rounding methods then cut
 * a proposed maximum amount down to what the lot mode chosen by init allows.
 */
package eltavan.riskEngine.ppe.model;

import it.eltavan.paaengine.logic.GestoreAssetType;
import it.eltavan.paaengine.logic.GestoreMappatura;
import it.eltavan.paaengine.logic.Util;
import it.eltavan.paaengine.messaggio.AssetAllocationItemType;
import it.eltavan.paaengine.messaggio.ProdottiKeyType;
import it.eltavan.paaengine.messaggio.impl.ProdottiKeyTypeImpl;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.model.impl.ParametriProdottoKey;
import it.eltavan.ppe.gestori.GestoreTitoli13;
import it.eltavan.ppe.gestori.GestoreTitoli14;
import it.eltavan.ppe.gestori.GestoreTitoli9;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;
import it.eltavan.ppe.supplierImpl.GestoreProdottiPPE10;
import it.eltavan.ppe.supplierImpl.GestoreProdottiPPE13;
import it.eltavan.ppe.supplierImpl.GestoreProdottiPPE14;
import it.eltavan.ppe.supplierImpl.GestoreProdottiPPE2;
import it.eltavan.ppe.supplierImpl.GestoreProdottiPPE9;
import it.eltavan.utility.NullLogger;
import it.eltavan.utility.engines.EngineUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.configurazione.Parameters;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestorePortafogli;
import eltavan.riskEngine.ppe.supplier.GestoreProdottiPPE;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.suitabilityEngine.configurazione.SEVariablesI;
import eltavan.riskEngine.suitabilityEngine.model.InfoAggiuntivaSE;
import eltavan.riskEngine.suitabilityEngine.model.ParametriMifid;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControllo;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControlloCompleto;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriCatalogoSuitabilityI;
import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriControlloI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo12;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.SupplierSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.ControlloSuitabilityFactory;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.ControlloSuitabilityI;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloUnificatoLiquidabilitaCosti;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD10;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD12;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD13;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD14;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD2;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD52;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD6;
import eltavan.utility.RiskEngineException;

/**
 * <p>
 * <strong>Title:</strong> Classe con informazioni sul titolo usate nel
 * processo di selezione. 
 * Alcune di queste informazioni sono stabili nel processo, 
 * altre vengono aggiornate ad ogni nuova iterazione del processo
 * </p>
 */
public class InfoTitoloSelezionabile extends SupplierSuitability implements Parameters {
	/**
	 * The request shared with the rest of the selection process. Every lookup reads from it, and
	 * the suitability checks below temporarily replace its portfolios and result list, restoring
	 * them before a normal return.
	 */
	protected Richiesta54 richiesta54;

	/**
	 * Set only by the first constructor or the setters; the other two constructors leave both
	 * null, so comparisons against them (isTitoloInPtf outside the codiceCompleto configurations,
	 * the primoCodice-equals-secondoCodice test in the lot logic) then find no match.
	 */
	protected String primoCodice;
	protected String secondoCodice;
	/**
	 * codiceCompleto identifies the title in portfolio lookups, codiceCatalogo keys product and
	 * catalog parameter lookups, and codiceIsin feeds the risk lookup in init. The first
	 * constructor sets all three to primoCodice.
	 */
	protected String codiceCompleto;
	protected String codiceCatalogo;
	protected String codiceIsin;
    /**
     * Empty after each argument constructor; changed only through setCodAggr.
     */
    protected String codAggr;
    /**
     * Given directly by the third constructor, filled by determinaSaldo only under Cliente0, or
     * replaced by getLottoMinimoPerSimulazioniPreInit56. It can stay null; the horizon methods for
     * Cliente12 and the default path then swap in a zero saldo that stays in this field.
     */
    protected SaldoSuitability saldo;
	private TitoloMassimoAllocabile titoloMassimoAllocabile= null;
	/**
	 * pp is filled by determinaPPPerCliente for Demo52, Cliente13, 14, 10 and 2, and pc only for
	 * Cliente12. In other configurations both stay null and the methods fall back to
	 * GestoreProdottiPPE lookups by catalog code.
	 */
	protected ParametriProdotto pp = null;
	protected ParametriCatalogoSuitabilityI pc = null;
	private boolean titoloInPtfMantengo= false;		// Indica se il titolo era in quantità maggiore di 0 nel ptfMantengo (non esatto)
	private boolean titoloMantengoEsatto= false;    // Indica se il titolo era esattamente in mantengo
	/**
	 * Flags filled by init. Each keeps its initialiser when init is skipped (doInit false, or the
	 * Cliente0 early return).
	 */
	private boolean titoloGestitoLatoRischio = false;
	private boolean titoloConBancaReteCompatibileConBancaReteInRichiesta = false;
	private boolean titoloSelezionatoInIterazioniPrecedenti = false;
	private boolean titoloInVincoloEsclusione = false;
	private boolean titoloMappatoPerVincoloEsclusioneACinRichiesta = false;
	private boolean titoloMappatoAssetTypeAltro = false;
	private boolean titoloInPtfOld = false;
	/**
	 * Starts true and is changed only by detPropIlliq, under Cliente6 when product parameters
	 * exist.
	 */
	private boolean titoloPropIlliq = true;
	
	/**
	 * Minimum initial lot and subsequent-payment step, both set by determinaInfoLottiMinimi; they
	 * stay 0 when no product parameters are found. acquistiAggiuntivi is written only through its
	 * setter, which the new lot logic calls with 0 in mode 3.
	 */
	private double lottoMinimoIniziale;
	private double versamentiAggiuntivi;
	private double acquistiAggiuntivi;
	/**
	 * Lot mode flags that pick the branch taken by the rounding methods. Each
	 * determinaInfoLottiMinimi call sets at most one of them to true, and this class never sets
	 * them back to false.
	 */
	private boolean versamentoAggiuntivoUnico = false;
	private boolean versamentoAggiuntivoUnico2 = false;
	
	private boolean versamentiAggiuntiviMultipli = false; 
	private boolean versamentiAggiuntiviMultipli2 = false; 

	private boolean titoloInVincoloCommerciale = false;
	
	/**
	 * -1 marks not yet computed: getLottoMinimoPerSimulazioni runs
	 * determinaLottoMinimoPerSimulazioni on the first read, and that method writes 0 or a positive
	 * lot value.
	 */
	private double lottoMinimoPerSimulazioni = -1;
	
	/**
	 * Outcomes of the test-portfolio checks in checkAdeguatezzaControlloSuitabilityPerPtfTest:
	 * adequacy, TMD improvement or inadequacy, and RM improvement. All start false.
	 */
	private boolean adeguatoControlloSuitabilityPerPtfTest= false;
	private boolean inadeguatoControlloTMDperPtfTest= false;
	private boolean migliorativoControlloSuitabilityPerPtfTest= false;
	private boolean migliorativoControlloSuitabilityTMDPerPtfTest= false;
	private boolean migliorativaControlloLottiMinimiRM= false;
	private boolean migliorativaControlloLottiMinimiRC= false;
	
	/**
	 * Index into the time horizons returned by GestorePPEUtils.settaOrizzontiTemporali; it stays
	 * -1 until init runs one of the determinaIndiceOrizzonteTemporalePerSimulazione variants.
	 */
	private int indiceOrizzonteTemporalePerSimulazione = -1;
	private String codiceBisogno;
	
	/**
	 * Built within this class only by determinaInfoCritiche, under Cliente6 when product
	 * parameters exist or under Cliente13/14. It is null otherwise, which detPropIlliq treats as
	 * proposable.
	 */
	protected InfoCritiche infoCritiche=null ;
	private boolean lottoMinScatAssComp = true;
	
	/**
	 * Multiplier read by correggiRata. It starts at 0 and is written only through setOmdPac, so it
	 * has to be set before correggiRata runs.
	 */
	private double omdPac;
	private static final Logger LOGGER = Logger.getLogger(InfoTitoloSelezionabile.class);
	
	/**
	 * Leaves the request and codes null; init and every lookup dereference richiesta54, so
	 * setRichiesta54 and the code setters must come first.
	 */
	public InfoTitoloSelezionabile(){};

	/**
	 * Resolves pp or pc before determinaSaldo and init, because both read
	 * getParametriProdottoTitolo, which returns pp for several configurations. With doInit false,
	 * only the codes and parameters are set and every flag keeps its initial value.
	 */
	public InfoTitoloSelezionabile(Richiesta54 richiesta54, String primoCodice,
			String secondoCodice, boolean doInit) throws RiskEngineException {
		this.richiesta54 = richiesta54;
		this.primoCodice = primoCodice;
		this.secondoCodice = secondoCodice;
		this.codiceCompleto=primoCodice;
		this.codiceCatalogo=primoCodice;
		this.codiceIsin=primoCodice;
        this.codAggr="";
        determinaPPPerCliente();
		if (doInit) {
            determinaSaldo(richiesta54.getPortafoglioSelezionato(), codiceCompleto);
			init();
		}
	}

	/**
	 * Derives the catalog code and ISIN from codiceCompleto through GestoreTitoli; primoCodice and
	 * secondoCodice stay null. Otherwise it follows the same order as the first constructor.
	 */
	public InfoTitoloSelezionabile(Richiesta54 richiesta54, String codiceCompleto,
			boolean doInit) throws RiskEngineException {
		this.richiesta54 = richiesta54;
		this.codiceCompleto=codiceCompleto;
		this.codiceCatalogo = GestoreTitoli.getInstance().getCodiceCatalogo(codiceCompleto);
		this.codiceIsin = GestoreTitoli.getInstance().getIsin(codiceCompleto);
        this.codAggr="";
        determinaPPPerCliente();
		if (doInit) {
		    determinaSaldo(richiesta54.getPortafoglioSelezionato(), codiceCompleto);
			init();
		}
	}

	/**
	 * Takes the codes from an existing saldo and skips determinaSaldo, so the saldo passed in is
	 * kept. Under Cliente12 the ISIN is looked up by catalog code, elsewhere by codiceCompleto.
	 */
	public InfoTitoloSelezionabile(Richiesta54 richiesta54, SaldoSuitability saldo,
			boolean doInit) throws RiskEngineException {
		this.richiesta54 = richiesta54;
		this.saldo=saldo;
		this.codiceCompleto = saldo.getCodiceCompleto();
		this.codiceCatalogo=saldo.getCodiceCatalogo();
		this.codiceIsin=GestoreTitoli.getInstance().getIsin(Util.isCliente12() ? saldo.getCodiceCatalogo() : saldo.getCodiceCompleto());
        this.codAggr="";
        determinaPPPerCliente();
		if (doInit) {
			init();
		}
	}
	
	/**
	 * The order of steps matters. titoloInPtfOld is set before determinaLottoMinimoPerSimulazioni
	 * reads it, and determinaInfoCritiche precedes detPropIlliq, which reads infoCritiche.
	 * determinaInfoLottiMinimi precedes both the simulation lot and the suitability test, whose
	 * fictitious saldo is sized from that lot.
	 */
	protected void init() throws RiskEngineException{
		// Cliente0 without product parameters returns at once, so every flag keeps its initial
		// value and the horizon index stays -1.
		if(Util.isCliente0() && getParametriProdottoTitolo() == null){
			return;
		}

		setTitoloInPtfOld(isTitoloInPtf(this.richiesta54.getPtfOld()));
		determinaCodiceBisogno();
		determinaInfoCritiche();
		detPropIlliq();
		determinaInfoLottiMinimi();
		determinaLottoMinimoPerSimulazioni();
		determinaIndiceOrizzonteTemporalePerSimulazionePerCliente();
		determinaAdeguatezzaControlloSuitabilityPerPtfTest();
		setTitoloInVincoloCommerciale(determinaTitoloInVincoloCommerciale());

		GestoreTitoli.getInstance();
		// The risk flag comes from a static lookup on the ISIN. The bank-network compatibility
		// below uses the request's picking parameters and MiFID service together with the catalog
		// code.
		this.setTitoloGestitoLatoRischio(GestoreTitoli.isStrumentoRischio(codiceIsin));
		this.setTitoloConBancaReteCompatibileConBancaReteInRichiesta(GestoreTitoli.getInstance().isTitoloConBancaReteCompatibileConBancaReteInRichiesta(this.richiesta54.getParametriPicking().getBancaRete(),this.richiesta54.getParametriMifid().getServizio(),codiceCatalogo));
		// Under Cliente2 the previous-iteration flag is not computed and stays false.
		if (!Util.isCliente2()){
			this.setTitoloSelezionatoInIterazioniPrecedenti(isTitoloInPtfDeltaVincolato());
		}
		this.setTitoloInVincoloEsclusione(isTitoloInVincoloEsclusioneInRichiesta());
		this.setTitoloMappatoPerVincoloEsclusioneACinRichiesta(GestoreTitoli.getInstance().isTitoloMappatoPerVincoloEsclusioneACinRichiesta(this.richiesta54.getVincoli(),getParametriProdottoTitolo()));
		// Membership in the keep portfolio is tested the same way as for the old portfolio. The
		// exact-keep flag additionally compares the values, see determinaTitoloInMantengoEsatto.
		this.setTitoloInPtfMantengo(isTitoloInPtf(this.richiesta54.getPtfMantengo()));
		this.setTitoloMantengoEsatto(determinaTitoloInMantengoEsatto());
	
		determinaTitoloMappatoAssetTypeAltro();
	}
	
	
	/**
	 * Each of these helpers casts the GestoreProdottiPPEAbstract singleton to the subclass for one
	 * configuration, so the cast throws ClassCastException if a different manager is installed.
	 * determinaPPPerCliente picks which one runs.
	 */
	private void determinaPP2() {
		GestoreProdottiPPE2 gp = (GestoreProdottiPPE2)GestoreProdottiPPEAbstract.getInstance();	
		pp = gp.getParametriProdotto(codiceCompleto);
	}
	/**
	 * The Demo52 configuration reads its parameters through GestoreProdottiPPE9.
	 */
	private void determinaPP52() {
		GestoreProdottiPPE9 gp = (GestoreProdottiPPE9)GestoreProdottiPPEAbstract.getInstance();	
		pp = gp.getParametriProdotto(codiceCompleto);
	}
	private void determinaPP13() {
		GestoreProdottiPPE13 gp = (GestoreProdottiPPE13)GestoreProdottiPPEAbstract.getInstance();	
		pp = gp.getParametriProdotto(codiceCompleto);
	}
	private void determinaPP14() {
		GestoreProdottiPPE14 gp = (GestoreProdottiPPE14)GestoreProdottiPPEAbstract.getInstance();	
		pp = gp.getParametriProdotto(codiceCompleto);
	}
	private void determinaPP10() {
		GestoreProdottiPPE10 gp = (GestoreProdottiPPE10)GestoreProdottiPPEAbstract.getInstance();	
		pp = gp.getParametriProdotto(codiceCompleto);
	}
	
	/**
	 * Cliente12 keeps catalog parameters in pc instead of pp;
	 * determinaIndiceOrizzonteTemporalePerSimulazione12 later casts pc to ParametriCatalogo12.
	 */
	private void determinaPC12() {
		pc = GestoreSuitability.getInstance().getParametroCatalogo(codiceCatalogo);
	}
	
	/**
	 * Only Cliente6, 13, 14 and Demo52 compute this flag; Cliente12 returns at once and other
	 * configurations do nothing. The weights of the allocation items for which
	 * GestoreAssetType.getAssetTypeAltro returns non-null are summed. A missing allocation sets
	 * the flag directly, and a missing item list counts as weight 1. The flag is only ever set to
	 * true here.
	 */
	protected void determinaTitoloMappatoAssetTypeAltro(){
		if (Util.isCliente12()){
			return;
		}
		if (Util.isCliente6() || Util.isCliente13() || Util.isCliente14() ||Util.isClienteDemo52()){
			double pesoAssetTypeAltro=0.0;
			
			it.eltavan.paaengine.model.impl.AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(GestoreTitoli.getInstance()
					.getCodiceMappatura(codiceCompleto), false );
			if (aa == null){
				this.setTitoloMappatoAssetTypeAltro(true);
				pesoAssetTypeAltro=1.0;
			} else {
				List<AssetAllocationItemType> assetAllocationItemList=aa.getAssetAllocationItemList();
				if (assetAllocationItemList != null) {
					ListIterator<AssetAllocationItemType> assetAllocationItemListIterator = assetAllocationItemList
							.listIterator();
					while (assetAllocationItemListIterator.hasNext()) {
						AssetAllocationItemType assetAllocationItem = assetAllocationItemListIterator.next();
						String codiceAAItitolo = assetAllocationItem.getCodice();
						double pesoAAItitolo = assetAllocationItem.getPeso();
						if (GestoreAssetType.getInstance().getAssetTypeAltro(
								codiceAAItitolo) != null) {
							pesoAssetTypeAltro += pesoAAItitolo;
						}
					}
				} else {
					pesoAssetTypeAltro = 1.0;
				}
			}

			// Threshold below 1: the weight must exceed it. For example, threshold 0.8 with
			// matching items of 0.5 and 0.4 gives 0.9 > 0.8, so the flag is set. Threshold equal
			// to 1: the weight must equal 1 within areEqual. Threshold above 1: neither test
			// passes, so only a missing allocation sets the flag.
			if (((PPEVariablesI.SOGLIA_PERCENTUALE_PESO_ASSET_TYPE_ALTRO.doubleValue() < 1.0) &&
					(pesoAssetTypeAltro > PPEVariablesI.SOGLIA_PERCENTUALE_PESO_ASSET_TYPE_ALTRO.doubleValue())) ||
					(EngineUtils.areEqual(PPEVariablesI.SOGLIA_PERCENTUALE_PESO_ASSET_TYPE_ALTRO.doubleValue(), 1.0) && 
							EngineUtils.areEqual (pesoAssetTypeAltro, PPEVariablesI.SOGLIA_PERCENTUALE_PESO_ASSET_TYPE_ALTRO.doubleValue()))){
				this.setTitoloMappatoAssetTypeAltro(true);
			}
		} 
	}
	
	/**
	 * Cliente6 only: builds a product key with the catalog code in the ISIN slot and copies the
	 * product's codiceBisogno. When no product is found, codiceBisogno stays null.
	 */
	private void determinaCodiceBisogno(){
		if(Util.isCliente6()){
			ProdottiKeyType prodottiKeyType = new ProdottiKeyTypeImpl();
			prodottiKeyType.setCodiceIsin(codiceCatalogo);
			ParametriProdottoKey ppk = new ParametriProdottoKey(prodottiKeyType);

			if(GestoreProdottiPPE.getInstance().getParametriProdotto(ppk) != null) {
				ParametriProdotto ppp = GestoreProdottiPPE.getInstance().getParametriProdotto(ppk);
				if(ppp!=null) {
					this.codiceBisogno = ppp.getCodiceBisogno();
				}
			}
		}
			
	} 
	/**
	 * Cliente6 with product parameters: when getProponiIlliquidi() is 1 the title is proposable.
	 * Otherwise it is proposable unless infoCritiche.isTitoloInMantieniPerClasseDiLiquidita() is
	 * true, and a null infoCritiche also counts as proposable.
	 */
	private void detPropIlliq(){
		if(Util.isCliente6()){
			ParametriProdotto pp6 = GestoreProdottiPPE.getInstance().getParametriProdotto(codiceCatalogo);
			if(pp6!=null){
				titoloPropIlliq =  (richiesta54.getParametriPicking().getProponiIlliquidi()!=1) ?  (infoCritiche==null ? true : !infoCritiche.isTitoloInMantieniPerClasseDiLiquidita()):true;
			}
		}
			
	} 
	
	/**
	 * Each call under these configurations replaces infoCritiche. Cliente6 builds it from the
	 * request, the product parameters and saldo, which may still be null at this point.
	 * Cliente13/14 start from an empty one and mark the title black-listed when pp is missing or
	 * its ISBLACKLIST attribute is selectable for "1".
	 */
	public void determinaInfoCritiche(){
		if(Util.isCliente6()){
			ParametriProdotto pp6 = GestoreProdottiPPE.getInstance().getParametriProdotto(codiceCatalogo);
			if(pp6!=null){
				infoCritiche =  new InfoCritiche(this.richiesta54,pp6,saldo);
			}
		}else if (Util.isCliente13() || Util.isCliente14()){
			infoCritiche =  new InfoCritiche();
			infoCritiche.setTitoloInBlackList(pp == null ? true : this.pp.isSelectable("ISBLACKLIST", "1"));
		}
	}
	

	
	/**
	 * Turns a total amount into an instalment, then applies the PAC lot rules. With
	 * VITA_RESIDUA_PIANO equal to -1 the divisor is frequenzaRate × omdPac, e.g. 12 × 5 = 60, so
	 * 12000 becomes 200. Otherwise it is max(multiploPvp, omdPac × 12), e.g. max(100, 60) = 100,
	 * giving 120. A zero amount returns 0 before saldo is read.
	 */
	public double correggiRata(double ctvMaxTitolo){
		if (EngineUtils.areEqual(ctvMaxTitolo, 0.0)){
			return 0.0;
		}
		SaldoSuitability sTest = getSaldo();
		double den;
		if (EngineUtils.areEqual(sTest.getPropertyAsDouble("VITA_RESIDUA_PIANO").doubleValue(), -1)){
			den = sTest.getPropertyAsInteger("frequenzaRate").intValue() * this.getOmdPac(); 
		} else {
			den = Math.max(sTest.getPropertyAsDouble("multiploPvp").doubleValue(), getOmdPac() * 12);
		}
		double ctvCorretto = ctvMaxTitolo / den;
		return determinaCtvMaxTitoloRispettanteLottiMinimiPac(ctvCorretto);
	}
	
	/**
	 * Floors to a whole number of lottoSuccessivoPac steps, returns 0 below minRataPac and caps at
	 * maxRataPac. For example, with step 50, minimum 100 and maximum 1000, an input of 1234 floors
	 * to 1200 and is capped to 1000, while 80 floors to 50 and returns 0. saldo must be set and
	 * carry these properties.
	 */
	public final double determinaCtvMaxTitoloRispettanteLottiMinimiPac(double ctvMaxTitoloNonArrotondato){
		double minRataPac = saldo.getPropertyAsDouble("minRataPac");
		double lottoSuccessivoPac = saldo.getPropertyAsDouble("lottoSuccessivoPac");
		double ctvArr = Math.floor((ctvMaxTitoloNonArrotondato) / lottoSuccessivoPac)*lottoSuccessivoPac;
		if (ctvArr < minRataPac){
			return 0;
		}
		double maxRata = saldo.getPropertyAsDouble("maxRataPac");
		return Math.min(ctvArr, maxRata);
	}
	
	/**
	 * Applica i lotti minimi al controvalore massimo del titolo: la classe base
	 * usa la logica per cliente, le sottoclassi quella basata sulla modalita' di versamento.
	 * @param ctvMaxTitoloNonArrotondato controvalore massimo non arrotondato
	 * @return controvalore massimo rispettante i lotti minimi, mai negativo
	 */
	public final double determinaCtvMaxTitoloRispettanteLottiMinimi(double ctvMaxTitoloNonArrotondato){
		// The test compares the exact runtime class, so any subclass gets the new logic even if it
		// overrides nothing. The method is final, so this choice cannot be overridden, but the
		// new-logic method is protected and can be.
		if (this.getClass() == InfoTitoloSelezionabile.class){
			return determinaCtvMaxTitoloRispettanteLottiMinimiVecchiaLogica(ctvMaxTitoloNonArrotondato);
		} else {
			return determinaCtvMaxTitoloRispettanteLottiMinimiNuovaLogica(ctvMaxTitoloNonArrotondato);
		}
	}
	
	
	/**
	 * Multiple mode keeps whole steps of va: with rounding on, ctvMax 1250 and va 100 give resto
	 * 1250 % 100 = 50 and a result of 1200. The first single mode, for a title not in the keep
	 * portfolio, trims to lmi: lmi 1000, ctvMantengo 0, ctvMax 1300 and va 500 give capital 300 <
	 * 500, resto 300, result 1000. A non-positive input returns 0.
	 */
	protected double determinaCtvMaxTitoloRispettanteLottiMinimiNuovaLogica(double ctvMaxTitoloNonArrotondato){
		double lmi = this.getLottoMinimoIniziale();
		double va = this.getVersamentiAggiuntivi();
		double resto = 0;
		// The keep-portfolio value is looked up by codiceCompleto alone, with null first and
		// second codes. It only enters capitaleVersamentiAggiuntivi2.
		double ctvMantengo = GestoreTitoli.getInstance().getCtvInPtfCodiceCatalogoCompleto(this.richiesta54.getPtfMantengo(), null, null,
				codiceCompleto);
		double ctvArr =  PPEVariablesI.ROUND_CTV_MAXINV.booleanValue() ? Math.round((ctvMaxTitoloNonArrotondato)) : ctvMaxTitoloNonArrotondato;
		double capitaleVersamentiAggiuntivi1 = Math.max(ctvArr,0);
		double capitaleVersamentiAggiuntivi2 = Math.max(ctvMantengo + ctvMaxTitoloNonArrotondato - lmi,0);
		if (ctvMaxTitoloNonArrotondato <=0){
			return 0;
		}
		// True whenever multiple mode is on, the rounded capital is positive and va > 0; being in
		// the keep portfolio does not change the outcome.
		if (isTitoloInPtfMantengo() && isVersamentiAggiuntiviMultipli() && capitaleVersamentiAggiuntivi1 > 0 && va>0 ||
				isVersamentiAggiuntiviMultipli() && capitaleVersamentiAggiuntivi1 > 0 && va>0){
			resto=  capitaleVersamentiAggiuntivi1%va;  
		} else if (isVersamentoAggiuntivoUnico() && va>0 && (!isTitoloInPtfMantengo() || !(va <=capitaleVersamentiAggiuntivi1)) &&
				(isTitoloInPtfMantengo() || !(va <=capitaleVersamentiAggiuntivi2))){
			// For a title in the keep portfolio, resto is the whole rounded amount, so the result
			// falls to 0. Otherwise resto is the capital above lmi, leaving lmi minus ctvMantengo.
			resto= isTitoloInPtfMantengo() ? capitaleVersamentiAggiuntivi1 : capitaleVersamentiAggiuntivi2;
		} else if (isVersamentoAggiuntivoUnico2() && va>0 && (Util.isCliente6() || Util.isCliente9() || Util.isCliente10() ||
				Util.isCliente12() || Util.isCliente21() || Util.isCliente13() || Util.isCliente14() || Util.isClienteDemo52() ||
				(primoCodice != null && primoCodice.equalsIgnoreCase(secondoCodice))) &&  isTitoloInPtfMantengo() && va >capitaleVersamentiAggiuntivi1){
			resto= capitaleVersamentiAggiuntivi1;
		}
		// ROUND_CTV_MAXINV floors the difference; otherwise the raw difference is kept. The clip
		// at 0 absorbs small negatives, such as floor(1234.6 − 1235) = −1.
		double ctv = PPEVariablesI.ROUND_CTV_MAXINV.booleanValue() ? Math.floor((ctvMaxTitoloNonArrotondato) - resto) : ctvMaxTitoloNonArrotondato - resto;
		return  Math.max(ctv, 0.0);
	}

	
	/**
	 * Differs from the new logic in four ways. The keep value is looked up with the first and
	 * second codes. A title not in the keep portfolio returns 0 when the amount is below lmi. The
	 * multiple and single branches are limited to listed configurations. In multiple mode, a
	 * non-kept title outside Cliente0 takes the remainder of capital 2 instead of capital 1.
	 */
	private double determinaCtvMaxTitoloRispettanteLottiMinimiVecchiaLogica(double ctvMaxTitoloNonArrotondato){
		double lmi = this.getLottoMinimoIniziale();
		double va = this.getVersamentiAggiuntivi();
		double resto = 0;
		double ctvMantengo = GestoreTitoli.getInstance().getCtvInPtfCodiceCatalogoCompleto(this.richiesta54.getPtfMantengo(), primoCodice, secondoCodice,
				codiceCompleto);
		double ctvArr =  PPEVariablesI.ROUND_CTV_MAXINV.booleanValue() ? Math.round((ctvMaxTitoloNonArrotondato)) : ctvMaxTitoloNonArrotondato;
		double capitaleVersamentiAggiuntivi1 = Math.max(ctvArr,0);
		double capitaleVersamentiAggiuntivi2 = Math.max(ctvMantengo + ctvMaxTitoloNonArrotondato - lmi,0);
		if (ctvMaxTitoloNonArrotondato <=0){
			return 0;
		}
		// For example, lmi 1000 and ctvMax 800 for a title not in the keep portfolio return 0.
		if (!isTitoloInPtfMantengo() && ctvMaxTitoloNonArrotondato < lmi  ){
			return 0;
		}
		if (isVersamentiAggiuntiviMultipli() && (Util.isCliente0() ||Util.isCliente6() || Util.isCliente9() ||
				Util.isCliente10() || Util.isCliente12() || Util.isCliente21() || Util.isCliente13() || Util.isCliente14() ||
				Util.isClienteDemo52())  && capitaleVersamentiAggiuntivi1 > 0 && va>0 ){
			// For example, Cliente6 with a non-kept title, lmi 1000, ctvMantengo 0, va 250 and
			// ctvMax 1600: capital 2 = 600, resto = 600 % 250 = 100, result 1500.
			resto= (isTitoloInPtfMantengo() || Util.isCliente0()) ? capitaleVersamentiAggiuntivi1 : capitaleVersamentiAggiuntivi2 ;  
			resto=  resto%va;
		} else if (isVersamentoAggiuntivoUnico() && va>0 && (Util.isCliente6() || Util.isCliente9() ||
				Util.isCliente10() || Util.isCliente12() || Util.isCliente21() || Util.isCliente13() || Util.isCliente14() ||
				Util.isClienteDemo52() || 	(primoCodice != null && primoCodice.equalsIgnoreCase(secondoCodice))) && 
					(!isTitoloInPtfMantengo() ||  	va >capitaleVersamentiAggiuntivi1) && 
					(isTitoloInPtfMantengo() ||  	va >capitaleVersamentiAggiuntivi2)){
			resto= isTitoloInPtfMantengo() ? capitaleVersamentiAggiuntivi1 : capitaleVersamentiAggiuntivi2;
		} else if (isVersamentoAggiuntivoUnico2() && va>0 && (Util.isCliente6() || Util.isCliente9() ||
				Util.isCliente10() || Util.isCliente12() || Util.isCliente21() || Util.isCliente13() || Util.isCliente14() ||
				Util.isClienteDemo52() || 	(primoCodice != null && primoCodice.equalsIgnoreCase(secondoCodice))) &&   isTitoloInPtfMantengo() && va >capitaleVersamentiAggiuntivi1){
			resto= capitaleVersamentiAggiuntivi1 ;
		}
		double ctv = PPEVariablesI.ROUND_CTV_MAXINV.booleanValue() ? Math.floor((ctvMaxTitoloNonArrotondato) - resto) : ctvMaxTitoloNonArrotondato - resto;
		return  Math.max(ctv, 0.0);
	}

	
	/**
	 * A CloneNotSupportedException from cloning the request's portfolios is only logged at debug
	 * level. The test flags then keep whatever was set before the exception.
	 */
	protected void determinaAdeguatezzaControlloSuitabilityPerPtfTest()throws RiskEngineException{
		try {
			LOGGER.debug("Test Adeguatezza su lotto minimo: ");
			checkAdeguatezzaControlloSuitabilityPerPtfTest(primoCodice, secondoCodice, this.codiceCompleto);
		} catch (CloneNotSupportedException e){
			NullLogger.getLogger("").debug(e);
		}
	}
	
	/**
	 * Passing null makes the fictitious amount be sized from getLottoMinimoPerSimulazioni.
	 */
	protected void aggiungiSaldoFittizio(PtfIsr ptfOrig, PtfIsr ptfDelta, PtfIsr ptfSomma) {
		aggiungiSaldoFittizio(ptfOrig, ptfDelta, ptfSomma , null);
	}
	protected void aggiungiSaldoFittizio(PtfIsr ptfOrig, PtfIsr ptfDelta, PtfIsr ptfSomma, Double ctvmax) {
		// The free investible amount minus the title's amount, floored at 0. For example, 10000
		// free with a lot of 3000 gives 7000, placed in the delta and sum portfolios with 0 in the
		// original. Nothing is added when the result is 0 or any portfolio is null.
		double ctvDeltaTitoloFittizio = Math.max(0.0, richiesta54.getImportoInvestibileLibero() - ( ctvmax == null ? getLottoMinimoPerSimulazioni() : ctvmax));
		if (ctvDeltaTitoloFittizio>0 && ptfOrig != null && ptfDelta != null && ptfSomma != null){
			double vrDelta = GestorePPEUtils.getValoreRichiesta(PPEVariablesI.ISIN_FITTIZIO.getValue(), ctvDeltaTitoloFittizio,0); 
			SaldoSuitability saldoDeltaTitoloFittizio = new SaldoSuitability(PPEVariablesI.ISIN_FITTIZIO.getValue(),
																			ctvDeltaTitoloFittizio,
	        																0.0,
	        																vrDelta,
																			null,
																			null
			);
			double vrOrig = GestorePPEUtils.getValoreRichiesta(PPEVariablesI.ISIN_FITTIZIO.getValue(), 0,0); 
			SaldoSuitability saldoOrigTitoloFittizio = new SaldoSuitability(PPEVariablesI.ISIN_FITTIZIO.getValue(),
																			0.0,
	        																0.0,
	        																vrOrig,
																			null,
																			null
			);
							
			// The original fictitious position is 0, so the sum takes the delta's request value.
			double vrSomma = vrDelta;
			SaldoSuitability saldoSommaTitoloFittizio = new SaldoSuitability(PPEVariablesI.ISIN_FITTIZIO.getValue(),
																			ctvDeltaTitoloFittizio,
	        																0.0,
	        																vrSomma,
																			null,
																			null
			);

			ptfOrig.add(saldoOrigTitoloFittizio);
			ptfDelta.add(saldoDeltaTitoloFittizio);
			ptfSomma.add(saldoSommaTitoloFittizio);
		}
	}
	
	/**
	 * Runs the suitability checks on a test portfolio built for this title and sets the adequacy
	 * and improvement flags. The request's original and delta portfolios are cloned, while the
	 * current portfolio and the result list are kept by reference. Test versions are installed,
	 * the checks run, and aggiornaInfoRichiesta puts the saved objects back on each normal exit.
	 */
	protected void checkAdeguatezzaControlloSuitabilityPerPtfTest(String primoCodiceTitoloTest, String secondoCodiceTitoloTest, String codiceCompletoTitoloTest) throws CloneNotSupportedException, RiskEngineException{
		//NOTA ******* acquistiAggiuntivi non considerato in PtfTest
		if (Util.isCliente12()){
			setAdeguatoControlloSuitabilityPerPtfTest(true);
		}
		boolean lottiMinimiCoperti=true;
		
		PtfIsr copiaPtfOriginale = (PtfIsr) richiesta54.getPtfOriginale().clone();
		PtfIsr copiaPtf = richiesta54.getPtf();
		PtfIsr copiaPtfDelta = (PtfIsr) richiesta54.getPtfDelta().clone();

		PtfIsr ptfTest = Util.isCliente12() ? 
				richiesta54.getPtfTestDaPtfSelezionato12(saldo) : 
					richiesta54.getPtfTestDaPtfSelezionato(primoCodiceTitoloTest, secondoCodiceTitoloTest, codiceCompletoTitoloTest,true,false);
		
		//caso di importo investibile inferiore al lotto minimo: il ptf test viene comunque costruito
		//per eseguire i controlli suitability, ma il titolo non risulta adeguato
		if (ptfTest == null){
			// The portfolio is rebuilt with the three-argument overload so the checks can still
			// run. lottiMinimiCoperti = false keeps the adequacy flag false even when the esito
			// passes.
			ptfTest = richiesta54.getPtfTestDaPtfSelezionato(primoCodiceTitoloTest, secondoCodiceTitoloTest, codiceCompletoTitoloTest);
	    	LOGGER.debug("ATTENZIONE: importo investibile inferiore al lotto minimo per il titolo: "+codiceCompletoTitoloTest);
	    	lottiMinimiCoperti=false;
			this.setAdeguatoControlloSuitabilityPerPtfTest(false);
		}

		// The original, delta and sum portfolios are derived from the test portfolio; Cliente12
		// uses its own builders.
		PtfIsr ptfOrig = Util.isCliente12() ? 
				richiesta54.determinaPtfOrigPerCheckSuitability12(ptfTest, primoCodiceTitoloTest, secondoCodiceTitoloTest, codiceCompletoTitoloTest) : 
					richiesta54.determinaPtfOrigFullPerCheckSuitability(ptfTest, primoCodiceTitoloTest, secondoCodiceTitoloTest, codiceCompletoTitoloTest);
		PtfIsr ptfDelta = Util.isCliente12() ? 
				richiesta54.determinaPtfDeltaPerCheckSuitability12(ptfTest, primoCodiceTitoloTest, secondoCodiceTitoloTest, codiceCompletoTitoloTest) :
					richiesta54.determinaPtfDeltaFullPerCheckSuitability(ptfTest, primoCodiceTitoloTest, secondoCodiceTitoloTest, codiceCompletoTitoloTest);
		PtfIsr ptfSomma = richiesta54.determinaPtfPerCheckSuitability(ptfOrig, ptfDelta);
		
		// Outside Cliente12, the free investible amount not used by the simulation lot is parked
		// in a fictitious saldo inside all three portfolios.
		if (!Util.isCliente12()){
			aggiungiSaldoFittizio(ptfOrig, ptfDelta, ptfSomma);
		}
		
		stampaPtfTestSuitability("LOTTI MINIMI", codiceCompletoTitoloTest, ptfOrig, ptfDelta, ptfSomma);
		
		// Installed on the request because the suitability processing reads its portfolios from
		// there. A fresh result list keeps this test's results apart from the originals, which are
		// saved for the restore.
		richiesta54.setPtfOriginale(ptfOrig);
		richiesta54.setPtfDelta(ptfDelta);
		richiesta54.setPtf(ptfSomma);
		
			
		List<RisultatoControlloCompleto> listaRisultatiControlliTmp = new ArrayList<RisultatoControlloCompleto>();
		List<RisultatoControlloCompleto> listaRisultatiControlliOriginali=richiesta54.getRisultatiControlli();
		richiesta54.setRisultatiControlli(listaRisultatiControlliTmp);
		
		Messaggio messaggio = new Messaggio();
		ParametriMifid parametriMifid=richiesta54.getParametriMifid();
		InfoAggiuntivaSE info1=null, info2=null;
		if (Util.isCliente13() || Util.isCliente14() || Util.isClienteDemo52()){
			double ctvOld=GestorePortafogliSE.getCtvPtf(richiesta54.getPtfOld());
			double ii=richiesta54.getParametriPicking().getImportoInvestibile();
			// Example: importo investibile 50000 and ctvOld 30000 give versamenti 20000 and
			// prelievi -20000. Both are appended to the request's MiFID parameter list, and
			// removed again once the check has run.
			info1=new InfoAggiuntivaSE("versamenti",String.valueOf(ii-ctvOld));
			info2=new InfoAggiuntivaSE("prelievi",String.valueOf(ctvOld-ii));
			parametriMifid.getParam().add(info1);
			parametriMifid.getParam().add(info2);
		}
		messaggio.setRichiesta(richiesta54);
		
		// Cliente12 runs only the TMDMIGL_12 control, configured with the first ordered parameter
		// for the bank whose code matches. Esito 1 marks TMD improvement and esito 2 TMD
		// inadequacy. The request is then restored and the method returns, so the RM control and
		// the overall esito are not read.
		if (Util.isCliente12()){
			ControlloSuitabilityI controllo = ControlloSuitabilityFactory.getInstance().getControllo("TMDMIGL_12");
			Iterator<ParametriControlloI> parametriControlliIte = GestoreSuitability.getInstance().getParametriControlliOrdinati(richiesta54.getParametriMifid().getCodiceBanca()).iterator();
			ParametriControlloI parametro= null;
			while (parametriControlliIte.hasNext()){
				parametro = parametriControlliIte.next();
				if ("TMDMIGL_12".equalsIgnoreCase(parametro.getCodice())) {
					controllo.setParametriControllo(parametro);	
					break;
				}
			}
			RisultatoControlloCompleto risultatoControlloCompleto= controllo.eseguiCheck(richiesta54);
			RisultatoControllo risultatoControllo=risultatoControlloCompleto.getRisultatoComplessivo();
			if (risultatoControllo != null && 
					risultatoControllo.getEsito()== 1){
				this.setMigliorativoControlloSuitabilityTMDPerPtfTest(true);
			} else if (risultatoControllo != null && risultatoControllo.getEsito()== 2){
				this.setInadeguatoControlloTMDperPtfTest(true);
			}
			aggiornaInfoRichiesta(richiesta54, copiaPtfOriginale, copiaPtf, copiaPtfDelta, listaRisultatiControlliOriginali);
			return;
		}
		// processaRichiesta31 is inherited from SupplierSuitability. Afterwards the two temporary
		// MiFID parameters are taken off the list so they do not stay on the request.
		processaRichiesta31(messaggio);
		parametriMifid.getParam().remove(info1);
		parametriMifid.getParam().remove(info2);
		
		String codiceControlloTMD;
		String codiceControlloRM;
		// The control codes whose esito is read back below depend on the configuration; the final
		// else covers configurations not listed.
		if (Util.isCliente2()){
			codiceControlloTMD ="OR_TEMP_2";
			codiceControlloRM ="RMMIGL_2";
		} else if (Util.isCliente6()){
			codiceControlloTMD ="TMDMIGL_6";
			codiceControlloRM ="RMMIGL_6";
		} else if (Util.isCliente10()){
			codiceControlloTMD ="COSTIMIGL_10";
			codiceControlloRM ="RMMIGL_10";
		} else if (Util.isCliente12()){
			codiceControlloTMD ="TMDMIGL_12";
			codiceControlloRM ="RMMIGL_12";
		} else if (Util.isCliente13()){
			codiceControlloTMD ="TMDMIGL_13";
			codiceControlloRM ="RMMIGL_13";
		}else if (Util.isCliente14()){
			codiceControlloTMD ="TMDMIGL_14";
			codiceControlloRM ="RMMIGL_14";
		} else if (Util.isClienteDemo52()){
			codiceControlloTMD = "TMDMIGL_52";
			codiceControlloRM = "RMMIGL_52";
		} else {
			codiceControlloTMD ="TMDMIGL";
			codiceControlloRM ="RMMIGL";
		}

		Map<String, RisultatoControlloCompleto> risultatiControlliMap = richiesta54.getRisultatiControlliMap();
		if (risultatiControlliMap != null){
			// Esito 1 of the chosen TMD control marks TMD improvement, and esito 1 of the RM
			// control marks RM improvement; any other esito sets the flag false.
			this.setMigliorativoControlloSuitabilityTMDPerPtfTest(risultatiControlliMap.get(codiceControlloTMD).getRisultatoComplessivo().getEsito() == 1);
			this.setMigliorativaControlloLottiMinimiRM(risultatiControlliMap.get(codiceControlloRM).getRisultatoComplessivo().getEsito() == 1);
		}
		
		stampaRisultatoTestSuitability("LOTTI MINIMI", risultatiControlliMap);
		
		// The overall esito comes from appropriateness when the request is in that mode. Esito 1
		// marks the title improving, and Cliente6 also records its code in getTitMgl(). Esito 0 or
		// 1 sets adequacy to lottiMinimiCoperti; other values leave the adequacy flag unchanged.
		int esito = richiesta54.isAppropriatezza() ? richiesta54.getEsitoAppropriatezza():richiesta54.getEsito();
		if (esito == 1) {
			if(Util.isCliente6()){
	    		richiesta54.getTitMgl().add(codiceCompletoTitoloTest);
	    	}
			aggiornaInfoRichiesta(richiesta54, copiaPtfOriginale, copiaPtf, copiaPtfDelta, listaRisultatiControlliOriginali);
			setMigliorativoControlloSuitabilityPerPtfTest(true);
		}
		if (esito == 1 || 
				esito == 0) {
			aggiornaInfoRichiesta(richiesta54, copiaPtfOriginale, copiaPtf, copiaPtfDelta, listaRisultatiControlliOriginali);
			this.setAdeguatoControlloSuitabilityPerPtfTest(lottiMinimiCoperti);
		} 
		// This restore also covers esito values other than 0 and 1; the earlier restores put back
		// the same saved objects.
		aggiornaInfoRichiesta(richiesta54, copiaPtfOriginale, copiaPtf, copiaPtfDelta, listaRisultatiControlliOriginali);
	}

	
	/**
	 * Final check with a computed maximum amount. Under Cliente0, the value already held in the
	 * selected portfolio is subtracted first, with NaN read as 0: ctvMaxi 5000 and 2000 held give
	 * 3000, while 6000 held gives −1000 and returns true. Returns true when the esito is 0 or 1
	 * and restores the request either way.
	 */
	public boolean checkAdeguatezzaSuCtvMaxCalcolatoControlloSuitabilityPerPtfTest(String primoCodiceTitoloTest, String secondoCodiceTitoloTest, String codiceCompletoTitoloTest, double ctvMaxi) throws CloneNotSupportedException, RiskEngineException{
		double ctvMax = ctvMaxi;
		if (Util.isCliente0()){
			double val = GestoreTitoli.getInstance().getCtvInPtfCodiceCatalogoCompleto(this.richiesta54.getPortafoglioSelezionato(),
					primoCodiceTitoloTest, secondoCodiceTitoloTest, codiceCompletoTitoloTest);
			ctvMax = ctvMax - (Double.isNaN(val)?0:val) ; 
		}
		// Nothing left to buy: the title is reported adequate without running any check or
		// touching the request.
		if (ctvMax <=0){
			return true;
		}
		PtfIsr copiaPtfOriginale = (PtfIsr) richiesta54.getPtfOriginale().clone();
		PtfIsr copiaPtf = richiesta54.getPtf();
		PtfIsr copiaPtfDelta = (PtfIsr) richiesta54.getPtfDelta().clone();

		PtfIsr ptfTest = Util.isCliente12() ? 
				richiesta54.getPtfTestDaPtfSelezionato12(saldo) : 
				richiesta54.getPtfTestDaPtfSelezionato(primoCodiceTitoloTest, secondoCodiceTitoloTest, codiceCompletoTitoloTest);
		PtfIsr ptfOrig = Util.isCliente12() ? 
				richiesta54.determinaPtfOrigPerCheckSuitability12(ptfTest, primoCodiceTitoloTest, secondoCodiceTitoloTest, codiceCompletoTitoloTest) : 
					richiesta54.determinaPtfOrigFullPerCheckSuitability(ptfTest, primoCodiceTitoloTest, secondoCodiceTitoloTest, codiceCompletoTitoloTest,ctvMax);
		PtfIsr ptfDelta = Util.isCliente12() ? 
				richiesta54.determinaPtfDeltaPerCheckSuitability12(ptfTest, primoCodiceTitoloTest, secondoCodiceTitoloTest, codiceCompletoTitoloTest) :
					richiesta54.determinaPtfDeltaFullPerCheckSuitability(ptfTest, primoCodiceTitoloTest, secondoCodiceTitoloTest, codiceCompletoTitoloTest, ctvMax);
		PtfIsr ptfSomma = richiesta54.determinaPtfPerCheckSuitability(ptfOrig, ptfDelta);
		// Unlike the lot test, the fictitious saldo here is sized from ctvMax, so the free amount
		// minus ctvMax is parked.
		aggiungiSaldoFittizio(ptfOrig, ptfDelta, ptfSomma, ctvMax);
		stampaPtfTestSuitability("FINALE", codiceCompletoTitoloTest, ptfOrig, ptfDelta, ptfSomma);
		
		richiesta54.setPtfOriginale(ptfOrig);
		richiesta54.setPtfDelta(ptfDelta);
		richiesta54.setPtf(ptfSomma);
		
		List<RisultatoControlloCompleto> listaRisultatiControlliTmp = new ArrayList<RisultatoControlloCompleto>();
		List<RisultatoControlloCompleto> listaRisultatiControlliOriginali=richiesta54.getRisultatiControlli();
		richiesta54.setRisultatiControlli(listaRisultatiControlliTmp);
		
		Messaggio messaggio = new Messaggio();
		messaggio.setRichiesta(richiesta54);
		// Cliente12, 21 and 16 go through processaRichiesta313 and the others through
		// processaRichiesta31, both inherited.
		if (Util.isCliente12() || Util.isCliente21() || Util.isCliente16()){
			processaRichiesta313(messaggio);
		} else {
			processaRichiesta31(messaggio);
		}
		stampaRisultatoTestSuitability("FINALE", richiesta54.getRisultatiControlliMap());
		// Records failed final controls on the request for debugging, before the esito is read.
		richiesta54.valorizzaControlliSuitabilityFinaleFallitiDebug(codiceCompletoTitoloTest);
		
		int esito = richiesta54.isAppropriatezza() ? richiesta54.getEsitoAppropriatezza():richiesta54.getEsito();
		
		if (esito == 1 || 
				esito == 0) {
			aggiornaInfoRichiesta(richiesta54, copiaPtfOriginale, copiaPtf, copiaPtfDelta, listaRisultatiControlliOriginali);
			return true;
		}
		LOGGER.debug("**** Check finale suitability fallito per titolo: "+codiceCompletoTitoloTest);	
		aggiornaInfoRichiesta(richiesta54, copiaPtfOriginale, copiaPtf, copiaPtfDelta, listaRisultatiControlliOriginali);
		return false;
	}
	
	
	/**
	 * Cliente12 form of the final check. The test portfolio is built from saldo and ctvMax,
	 * current-account positions are reset from the request's selection values before the sum is
	 * formed, and no fictitious saldo is added. A non-positive ctvMax returns true without running
	 * any check.
	 */
	public boolean checkAdeguatezzaSuCtvMaxCalcolatoControlloSuitabilityPerPtfTest12(String primoCodiceTitoloTest, String secondoCodiceTitoloTest, String codiceCompletoTitoloTest,double ctvMax) throws CloneNotSupportedException, RiskEngineException{
		if (ctvMax <=0){
			return true;
		}
		
		PtfIsr copiaPtfOriginale = (PtfIsr) richiesta54.getPtfOriginale().clone();
		PtfIsr copiaPtf = richiesta54.getPtf();
		PtfIsr copiaPtfDelta = (PtfIsr) richiesta54.getPtfDelta().clone();
		
		PtfIsr ptfTest = richiesta54.getPtfTestDaPtfSelezionatoCheckFin12(saldo,ctvMax);
		PtfIsr ptfOrig = richiesta54.determinaPtfOrigPerCheckSuitability12(ptfTest, primoCodiceTitoloTest, secondoCodiceTitoloTest, codiceCompletoTitoloTest); 
		PtfIsr ptfDelta = richiesta54.determinaPtfDeltaPerCheckSuitability12(ptfTest, primoCodiceTitoloTest, secondoCodiceTitoloTest, codiceCompletoTitoloTest);
		// Runs before determinaPtfPerCheckSuitability so that the sum is formed after the reset.
		resetPtfCC(ptfOrig, ptfDelta);
		PtfIsr ptfSomma = richiesta54.determinaPtfPerCheckSuitability(ptfOrig, ptfDelta);
		
		stampaPtfTestSuitability("FINALE", codiceCompletoTitoloTest, ptfOrig, ptfDelta, ptfSomma);
		
		richiesta54.setPtfOriginale(ptfOrig);
		richiesta54.setPtfDelta(ptfDelta);
		richiesta54.setPtf(ptfSomma);
		
		List<RisultatoControlloCompleto> listaRisultatiControlliTmp = new ArrayList<RisultatoControlloCompleto>();
		List<RisultatoControlloCompleto> listaRisultatiControlliOriginali=richiesta54.getRisultatiControlli();
		richiesta54.setRisultatiControlli(listaRisultatiControlliTmp);
		

		Messaggio messaggio = new Messaggio();
		messaggio.setRichiesta(richiesta54);
		if (Util.isCliente12() || Util.isCliente21() || Util.isCliente16()){
			processaRichiesta313(messaggio);
		} else {
			processaRichiesta31(messaggio);
		}
		stampaRisultatoTestSuitability("FINALE", richiesta54.getRisultatiControlliMap());
		richiesta54.valorizzaControlliSuitabilityFinaleFallitiDebug(codiceCompletoTitoloTest);

		int esito = richiesta54.isAppropriatezza() ? richiesta54.getEsitoAppropriatezza():richiesta54.getEsito();
		
		if (esito == 1 || 
				esito == 0) {
			aggiornaInfoRichiesta(richiesta54, copiaPtfOriginale, copiaPtf, copiaPtfDelta, listaRisultatiControlliOriginali);
			return true;
		}
		aggiornaInfoRichiesta(richiesta54, copiaPtfOriginale, copiaPtf, copiaPtfDelta, listaRisultatiControlliOriginali);
		return false;
	}

	/**
	 * Puts the snapshots back on the request. The parameter shadows the field, so the request
	 * passed in is the one restored.
	 */
	protected void aggiornaInfoRichiesta(Richiesta54 richiesta54, PtfIsr copiaPtfOriginale, PtfIsr copiaPtf, PtfIsr copiaPtfDelta, List<RisultatoControlloCompleto> listaRisultatiControlliOriginali) {
		richiesta54.setRisultatiControlli(listaRisultatiControlliOriginali);
		richiesta54.setPtfOriginale(copiaPtfOriginale);
		richiesta54.setPtf(copiaPtf);
		richiesta54.setPtfDelta(copiaPtfDelta);
	}
	
	
	/**
	 * For each current-account position in the original portfolio, the values from getPtfSelO()
	 * for its codiceCompleto replace the original ctv (index 0) and the delta ctv (index 1). For
	 * example, {5000, −1200} gives 5000 and −1200. The delta position is taken at the same index,
	 * so both portfolios must list their saldi in the same order.
	 */
	private void resetPtfCC(PtfIsr ptfO, PtfIsr ptfD) {
		for (int i=0; i<ptfO.getSaldi().size(); i++) {
			SaldoSuitability so = (SaldoSuitability) ptfO.getSaldi().get(i);
			if (SEVariablesI.CODICE_CC.getValue().equals(so.getCodiceCatalogo())) {
				double[] value = richiesta54.getPtfSelO().get(so.getCodiceCompleto());
				if (value!=null) {
					so.setCtv(value[0]);
					SaldoSuitability sd = (SaldoSuitability) ptfD.getSaldi().get(i);
					sd.setCtv(value[1]);
				}
			}
		}
	}

	/**
	 * Builds a saldo for the TMD calculation from the title's entry in the selected portfolio,
	 * adding the free investible amount to its ctv. If the title is absent, only the code is set.
	 * The remaining time from CalcolatoreTMD2 is mapped onto the request's horizons to get the
	 * index.
	 */
	private void determinaIndiceOrizzonteTemporalePerSimulazione2() {
		SaldoSuitability saldoTMD = new SaldoSuitability();
		saldoTMD.setCodice(codiceCompleto);
		for (Iterator iterator = richiesta54.getPtfSelezionato().getSaldi().iterator(); iterator.hasNext();) {
			SaldoSuitability s = (SaldoSuitability) iterator.next();
			if (s.getCodiceCompleto().equalsIgnoreCase(codiceCompleto)){
				saldoTMD.setDataInizio(s.getDataInizio());
				saldoTMD.setVitaIlliquida(s.getVitaIlliquida());
				saldoTMD.setIlliquido(s.getIlliquido());
				saldoTMD.setCtv(s.getCtv()+richiesta54.getImportoInvestibileLibero());
				break;
			}
		} 
		double tempoResiduo = new CalcolatoreTMD2().calcolaTMD(saldoTMD, richiesta54.getImportoInvestibileLibero(), null);
		LOGGER.debug("Tempo residuo per titolo "+codiceCompleto+" : "+tempoResiduo);
		double[] orizzontiTemporali = GestorePPEUtils.settaOrizzontiTemporali(richiesta54);
		this.setIndiceOrizzonteTemporalePerSimulazione(GestorePPEUtils.calcolaIndiceOrizzonteTemporale(tempoResiduo,orizzontiTemporali));
    }
	

	
	/**
	 * Copies only the start date from the title's entry in the selected portfolio, computes the
	 * remaining time with CalcolatoreTMD10 for the MiFID service, and maps it onto the request's
	 * horizons.
	 */
	private void determinaIndiceOrizzonteTemporalePerSimulazione10() {
		SaldoSuitability saldoTMD = new SaldoSuitability();
		saldoTMD.setCodice(codiceCompleto);
		for (Iterator iterator = richiesta54.getPtfSelezionato().getSaldi().iterator(); iterator.hasNext();) {
			SaldoSuitability s = (SaldoSuitability) iterator.next();
			if (s.getCodiceCompleto().equalsIgnoreCase(codiceCompleto)){
				saldoTMD.setDataInizio(s.getDataInizio());
				break;
			}
		} 
		double tempoResiduo = new CalcolatoreTMD10().calcolaTMD(saldoTMD, richiesta54.getParametriMifid().getServizio());

		double[] orizzontiTemporali = GestorePPEUtils.settaOrizzontiTemporali(richiesta54);
		this.setIndiceOrizzonteTemporalePerSimulazione(GestorePPEUtils.calcolaIndiceOrizzonteTemporale(tempoResiduo,orizzontiTemporali));
    }

	/**
	 * Same steps as the Cliente10 variant, using CalcolatoreTMD52.
	 */
	private void determinaIndiceOrizzonteTemporalePerSimulazione52() {
		SaldoSuitability saldoTMD = new SaldoSuitability();
		saldoTMD.setCodice(codiceCompleto);
		for (Iterator iterator = richiesta54.getPtfSelezionato().getSaldi().iterator(); iterator.hasNext();) {
			SaldoSuitability s = (SaldoSuitability) iterator.next();
			if (s.getCodiceCompleto().equalsIgnoreCase(codiceCompleto)){
				saldoTMD.setDataInizio(s.getDataInizio());
				break;
			}
		} 
		double tempoResiduo = new CalcolatoreTMD52().calcolaTMD(saldoTMD, richiesta54.getParametriMifid().getServizio());

		double[] orizzontiTemporali = GestorePPEUtils.settaOrizzontiTemporali(richiesta54);
		this.setIndiceOrizzonteTemporalePerSimulazione(GestorePPEUtils.calcolaIndiceOrizzonteTemporale(tempoResiduo,orizzontiTemporali));
    }

	/**
	 * Same steps as the Cliente10 variant, using CalcolatoreTMD13.
	 */
	private void determinaIndiceOrizzonteTemporalePerSimulazione13() {
		SaldoSuitability saldoTMD = new SaldoSuitability();
		saldoTMD.setCodice(codiceCompleto);
		for (Iterator iterator = richiesta54.getPtfSelezionato().getSaldi().iterator(); iterator.hasNext();) {
			SaldoSuitability s = (SaldoSuitability) iterator.next();
			if (s.getCodiceCompleto().equalsIgnoreCase(codiceCompleto)){
				saldoTMD.setDataInizio(s.getDataInizio());
				break;
			}
		} 
		double tempoResiduo = new CalcolatoreTMD13().calcolaTMD(saldoTMD, richiesta54.getParametriMifid().getServizio());

		double[] orizzontiTemporali = GestorePPEUtils.settaOrizzontiTemporali(richiesta54);
		this.setIndiceOrizzonteTemporalePerSimulazione(GestorePPEUtils.calcolaIndiceOrizzonteTemporale(tempoResiduo,orizzontiTemporali));
    }
	
	/**
	 * Same steps as the Cliente10 variant, using CalcolatoreTMD14.
	 */
	private void determinaIndiceOrizzonteTemporalePerSimulazione14() {
		SaldoSuitability saldoTMD = new SaldoSuitability();
		saldoTMD.setCodice(codiceCompleto);
		for (Iterator iterator = richiesta54.getPtfSelezionato().getSaldi().iterator(); iterator.hasNext();) {
			SaldoSuitability s = (SaldoSuitability) iterator.next();
			if (s.getCodiceCompleto().equalsIgnoreCase(codiceCompleto)){
				saldoTMD.setDataInizio(s.getDataInizio());
				break;
			}
		} 
		double tempoResiduo = new CalcolatoreTMD14().calcolaTMD(saldoTMD, richiesta54.getParametriMifid().getServizio());

		double[] orizzontiTemporali = GestorePPEUtils.settaOrizzontiTemporali(richiesta54);
		this.setIndiceOrizzonteTemporalePerSimulazione(GestorePPEUtils.calcolaIndiceOrizzonteTemporale(tempoResiduo,orizzontiTemporali));
    }

	/**
	 * Builds the TMD saldo through creaSaldoSuitabilityPerCalcoloTMDunificato from the title's
	 * value and quantity in the selected portfolio and its product parameters, then computes the
	 * remaining time with CalcolatoreTMD6.
	 */
	private void determinaIndiceOrizzonteTemporalePerSimulazione6() throws RiskEngineException {
		double ctv= GestoreTitoli.getInstance().getCtvInPtfCodiceCatalogoCompleto(this.richiesta54.getPtfSelezionato(), primoCodice,
				secondoCodice, codiceCompleto);
		double qta = GestoreTitoli.getInstance().getQtaInPtfCodiceCatalogo(richiesta54.getPtfSelezionato(), primoCodice,
				secondoCodice, codiceCompleto);
		SaldoSuitability saldoTMD = GestorePPEUtils.creaSaldoSuitabilityPerCalcoloTMDunificato(richiesta54, codiceCompleto, getParametriProdottoTitolo(), ctv, qta, null, null);
		double tempoResiduo = new CalcolatoreTMD6().calcolaTMD(saldoTMD, richiesta54.getParametriMifid().getServizio());

		double[] orizzontiTemporali = GestorePPEUtils.settaOrizzontiTemporali(richiesta54);
		this.setIndiceOrizzonteTemporalePerSimulazione(GestorePPEUtils.calcolaIndiceOrizzonteTemporale(tempoResiduo,orizzontiTemporali));
    }

	/**
	 * Looks up value and quantity by the saldo's codiceCompleto and builds the TMD saldo with pc
	 * cast to ParametriCatalogo12, which holds when determinaPC12 filled it. A zero saldo
	 * substituted here stays in the field.
	 */
	private void determinaIndiceOrizzonteTemporalePerSimulazione12() {
		// Outside Cliente0 determinaSaldo leaves a listed title without saldo: it counts as not held.
		if (saldo == null) saldo = new SaldoSuitability(codiceCompleto, 0d, 0d, 0d, null, null);
		double ctv= GestoreTitoli.getInstance().getCtvInPtfCodiceCatalogoCompleto(this.richiesta54.getPtfSelezionato(), null,
				null, saldo.getCodiceCompleto());
		double qta = GestoreTitoli.getInstance().getQtaInPtfCodiceCatalogo(richiesta54.getPtfSelezionato(), null,
				null, saldo.getCodiceCompleto());
		SaldoSuitability saldoTMD = GestorePPEUtils.creaSaldoSuitabilityPerCalcoloTMDunificato12(richiesta54, saldo, (ParametriCatalogo12)pc, ctv, qta, null, null);
		double tempoResiduo = new CalcolatoreTMD12().calcolaTMD(saldoTMD, richiesta54.getParametriMifid().getServizio());

		double[] orizzontiTemporali = GestorePPEUtils.settaOrizzontiTemporali(richiesta54);
		this.setIndiceOrizzonteTemporalePerSimulazione(GestorePPEUtils.calcolaIndiceOrizzonteTemporale(tempoResiduo,orizzontiTemporali));
    }

    protected void determinaIndiceOrizzonteTemporalePerSimulazione() throws RiskEngineException {
        // The delta portfolio without NaN values is aggregated, and the entry whose aggregation
        // key matches this title's saldo is used. If none matches, the title's own saldo stands
        // in.
        List<SaldoSuitability> saldiDelta = ControlloUnificatoLiquidabilitaCosti.creaPtfAggregatoTmd(this.richiesta54.getPortafoglioSelezionatoDeltaSenzaNaN().getSaldi()); 
        // Outside Cliente0 determinaSaldo leaves a listed title without saldo: it counts as not held.
        if (saldo == null) saldo = new SaldoSuitability(codiceCompleto, 0d, 0d, 0d, null, null);
        String key = ControlloUnificatoLiquidabilitaCosti.generaChiaveAggrRap(saldo);
        SaldoSuitability sAggregatoDelta=null;
        for (SaldoSuitability s: saldiDelta){
            String keyi = ControlloUnificatoLiquidabilitaCosti.generaChiaveAggrRap(s);
            if (key.equals(keyi)){
                sAggregatoDelta=s;
                break;
            }
        }
        if (sAggregatoDelta == null){
            LOGGER.debug("richiesto massimo investibile su titolo non in ptf: "+saldo.getCodiceCompleto());
            sAggregatoDelta = saldo;
        } 
        LOGGER.debug(sAggregatoDelta);
        // The position date uses the free investible amount plus the aggregated delta value: for
        // example, 5000 free and 2000 delta give 7000. The remaining time is computed with factor
        // 1.0 and mapped onto the request's horizons.
        double ctvDeltaPerDataTMD = this.richiesta54.getImportoInvestibileLibero()+sAggregatoDelta.getCtv();
        long dataTMD = CalcolatoreTMD.determinaDataPosizioneOld(sAggregatoDelta, ctvDeltaPerDataTMD);
        double tempoResiduo = new CalcolatoreTMD().calcolaTempoResiduoUnificato(sAggregatoDelta, dataTMD, this.richiesta54.getParametriMifid().getServizio(),1.0);
        double[] orizzontiTemporali = GestorePPEUtils.settaOrizzontiTemporali(richiesta54);
        this.setIndiceOrizzonteTemporalePerSimulazione(GestorePPEUtils.calcolaIndiceOrizzonteTemporale(tempoResiduo,orizzontiTemporali));
    }

	/**
	 * A title absent from the old portfolio with a positive initial lot uses that lot; otherwise a
	 * positive step is used, and failing both the value is 0. For example, a title already held
	 * with lmi 1000 and va 250 gets 250.
	 */
	protected void determinaLottoMinimoPerSimulazioni(){
		double lottoMinimo=0;
		if (!isTitoloInPtfOld() && getLottoMinimoIniziale()>0){
			lottoMinimo =getLottoMinimoIniziale();
		} else if (getVersamentiAggiuntivi()>0){
			lottoMinimo =getVersamentiAggiuntivi();
		}
		this.setLottoMinimoPerSimulazioni(lottoMinimo);
		
	}

	/**
	 * Scans every item of every constraint in the effective strategy, and a null strategy gives
	 * false. An item with a blank or ISIN attribute matches when its value equals the title code
	 * chosen per configuration, ignoring case. Items with other attributes are checked against the
	 * product parameters through isSelectable.
	 */
	protected boolean determinaTitoloInVincoloCommerciale() {
		Strategia strategia = richiesta54.getStrategiaEffettiva();
		if (strategia != null) {
			for (VincoloEsteso vincoloEsteso : strategia.getVincoli()) {
				for (ItemVincolo itemVincolo : vincoloEsteso.getItems()) {
					String attributo = itemVincolo.getAttributo();
					String valore = itemVincolo.getValore();
					String codiceTitolo;
					if (Util.isClienteDemo52()){
						codiceTitolo = ((GestoreTitoli9)GestoreTitoliAbstract.getInstance()).getParteFissa(codiceCompleto);
					} else	if (Util.isCliente13()){
						codiceTitolo = ((GestoreTitoli13)GestoreTitoliAbstract.getInstance()).getParteFissa(codiceCompleto);
					} else	if (Util.isCliente14()){
						codiceTitolo = ((GestoreTitoli14)GestoreTitoliAbstract.getInstance()).getParteFissa(codiceCompleto);
					} else {
						codiceTitolo = Util.isCliente6() ? GestoreTitoli.getInstance().getCodiceCompletoMenoCodiceRapporto(codiceCompleto) : primoCodice;
					}
					if (((attributo == null || "ISIN".equals(attributo) || attributo.trim().length()==0)
							&& valore != null && valore.trim().length() != 0 && valore
							.equalsIgnoreCase(codiceTitolo)) ) {
						return true;
					} else if ((attributo != null && attributo.trim().length() != 0 && !"ISIN"
							.equals(attributo) && valore != null && valore.trim()
							.length() != 0)) { 
						// Outside Cliente13/14/Demo52, or when pp is null, a non-matching item
						// lets the loop continue. With pp in those configurations, the first item
						// with a non-ISIN attribute decides the result, and later items are not
						// examined.
						if(!(Util.isCliente13() || Util.isCliente14()|| Util.isClienteDemo52()) || pp == null ){
							ProdottiKeyType prodottiKeyType = new ProdottiKeyTypeImpl();
							prodottiKeyType.setCodiceIsin(codiceCatalogo);
							ParametriProdottoKey ppk = new ParametriProdottoKey(prodottiKeyType);
							if(GestoreProdottiPPE.getInstance().getParametriProdotto(ppk) != null) {
								ParametriProdotto ppp = GestoreProdottiPPE.getInstance().getParametriProdotto(ppk);
								if (ppp!=null) {
									if (ppp.isSelectable(attributo, valore)) {
										return true;
									}
								}
							}
						} else {
							return pp.isSelectable(attributo, valore);
						}
					} 
				}
			}
		}
		return false;
	}
	
	/**
	 * Cliente12 reads the lot from the saldo's lottoMinimo property and a share from percPtf,
	 * divided by 100 and clamped to 0–1. Both default to 1, so without percPtf the initial lot is
	 * at least the whole investible amount. The step is fixed at 1.
	 */
	private void determinaInfoLottiMinimi12(){
		double lmi = 1; //lottoMinimoIniziale
		double pMin = 1; //percentualeInvestimento
		
		if (this.saldo !=null){
			Iterator iterator = this.saldo.getProperties().iterator();
			while (iterator.hasNext()) {
				InfoAggiuntivaSE ia = (InfoAggiuntivaSE)iterator.next();
				if("lottoMinimo".equalsIgnoreCase(ia.getKey())){
					lmi = Double.parseDouble(ia.getValue()); 
				}
				if("percPtf".equalsIgnoreCase(ia.getKey())){
					pMin = Math.max(Math.min(Double.parseDouble(ia.getValue())/100,1),0); 
				}
			}	
		}
		double lms = 1;
		int mod = PPEVariablesI.VALORE_MODALITA_LOTTO_MINIMO_UNICO.intValue();

		// For example, lottoMinimo 500, percPtf 10 and an investible amount of 20000 give max(500,
		// 0.1 × 20000) = 2000.
		this.setLottoMinimoIniziale(Math.max(lmi, pMin*richiesta54.getParametriPicking().getImportoInvestibile()));
		this.setVersamentiAggiuntivi(lms);
		// mod is taken from the single-mode constant, so this first test holds and
		// versamentoAggiuntivoUnico is the flag set.
		if (mod == PPEVariablesI.VALORE_MODALITA_LOTTO_MINIMO_UNICO.intValue()){
			this.setVersamentoAggiuntivoUnico(true);
		} else if (mod == PPEVariablesI.VALORE_MODALITA_LOTTO_MINIMO_UNICO_2.intValue()){
			this.setVersamentoAggiuntivoUnico2(true);
		} else if (mod == PPEVariablesI.VALORE_MODALITA_LOTTO_MINIMO_MULTIPLO.intValue()){
			this.setVersamentiAggiuntiviMultipli(true);
		} else if (mod == PPEVariablesI.VALORE_MODALITA_LOTTO_MINIMO_MULTIPLO_2.intValue()){
			this.setVersamentiAggiuntiviMultipli2(true);
		}
	}
	
	
	/**
	 * The exact-class test mirrors the rounding dispatch, so lot info and rounding follow the same
	 * logic for a given object.
	 */
	protected final void determinaInfoLottiMinimi() {
		if (this.getClass() == InfoTitoloSelezionabile.class){
			determinaInfoLottiMinimiVecchiaLogica();
		} else {
			determinaInfoLottiMinimiNuovaLogica();
		}
	}
	
	/**Lotti minimi determinati dalla modalita' di versamento del prodotto*/	
	protected void determinaInfoLottiMinimiNuovaLogica(){
		// determinaModVers returns 0 to 3: 0 sets multiple, 1 single, 2 second single, and 3 the
		// second multiple mode with acquistiAggiuntivi set to 0.
		int modVers =  determinaModVers(pp);
		switch (modVers) {
		case 0:
			setVersamentiAggiuntiviMultipli(true);
			break;
		case 1:
			setVersamentoAggiuntivoUnico(true);
			break;
		case 2:
			setVersamentoAggiuntivoUnico2(true);
			break;
		case 3:
			setVersamentiAggiuntiviMultipli2(true);
			setAcquistiAggiuntivi(0);
			break;
		default:
			setVersamentiAggiuntiviMultipli(true);
			break;
		}
		// pp is dereferenced here, so this logic needs product parameters from
		// determinaPPPerCliente or setPp.
		setLottoMinimoIniziale(pp.getLottoMinimoIniziale2());
		setVersamentiAggiuntivi(pp.getLottoMinimoSuccessivo());
	}
	
	/**Lotti minimi determinati in base al cliente*/
	private void determinaInfoLottiMinimiVecchiaLogica(){
		// Cliente12 takes its lot data from the saldo instead of product parameters.
		if (Util.isCliente12()){
			determinaInfoLottiMinimi12();
			return;
		}
		// Cliente9, 13, 14 and Demo52 read the mode under HEADER_MODVERS, the others under
		// HEADER_MODALITA_LOTTO_MINIMO. Each mode value is tried as given and with a ".0" suffix,
		// so a value stored in decimal form also matches.
		String ava = Util.isCliente9() || Util.isCliente13() || Util.isCliente14() || Util.isClienteDemo52() ? 
				PPEVariablesI.HEADER_MODVERS.getValue() : 
					PPEVariablesI.HEADER_MODALITA_LOTTO_MINIMO.getValue(); 
		String vvam1 = PPEVariablesI.VALORE_MODALITA_LOTTO_MINIMO_MULTIPLO.getValue();
		String vvam2 = PPEVariablesI.VALORE_MODALITA_LOTTO_MINIMO_MULTIPLO.getValue()+".0";
		String vvau1 = PPEVariablesI.VALORE_MODALITA_LOTTO_MINIMO_UNICO.getValue();
		String vvau2 = PPEVariablesI.VALORE_MODALITA_LOTTO_MINIMO_UNICO.getValue()+".0";
		String vvau2mod1 = PPEVariablesI.VALORE_MODALITA_LOTTO_MINIMO_UNICO_2.getValue();
		String vvau2mod2 = PPEVariablesI.VALORE_MODALITA_LOTTO_MINIMO_UNICO_2.getValue()+".0";


		// pp is used only for Cliente2, 9, 10, 13, 14 and Demo52 when it is present; otherwise the
		// product is looked up by catalog code. With no product found, no flag is set and both
		// lots stay 0. Multiple is tested before single and single before the second single, so
		// the first match wins.
		if (!(Util.isCliente2() || Util.isCliente9() || Util.isCliente10() || Util.isCliente13()|| Util.isCliente14() || Util.isClienteDemo52()) || pp==null){
			ProdottiKeyType prodottiKeyType = new ProdottiKeyTypeImpl();
			prodottiKeyType.setCodiceIsin(codiceCatalogo);
			ParametriProdottoKey ppk = new ParametriProdottoKey(prodottiKeyType);
			ParametriProdotto ppp = GestoreProdottiPPE.getInstance().getParametriProdotto(ppk);

			if(ppp!=null){
				if (ppp.isSelectable(ava, vvam1) || ppp.isSelectable(ava, vvam2)) {
					this.setVersamentiAggiuntiviMultipli(true);
				} else if (ppp.isSelectable(ava, vvau1) || ppp.isSelectable(ava, vvau2)) {
					this.setVersamentoAggiuntivoUnico(true);
				} else {
					if (ppp.isSelectable(ava, vvau2mod1) || ppp.isSelectable(ava, vvau2mod2)) {
						this.setVersamentoAggiuntivoUnico2(true);
					}
				}
				setLottoMinimoIniziale(ppp.getLottoMinimoIniziale());
				setVersamentiAggiuntivi(ppp.getVersamentiAggiuntivi());
			}
		}else{
			if (pp.isSelectable(ava, vvam1) || pp.isSelectable(ava, vvam2)) {
				this.setVersamentiAggiuntiviMultipli(true);
			} else if (pp.isSelectable(ava, vvau1) || pp.isSelectable(ava, vvau2)) {
				this.setVersamentoAggiuntivoUnico(true);
			} else {
				if (pp.isSelectable(ava, vvau2mod1) || pp.isSelectable(ava, vvau2mod2)) {
					this.setVersamentoAggiuntivoUnico2(true);
				}
			}
			// Cliente2 and 10 read the lot fields used by the fallback lookup; the other pp
			// configurations read getLottoMinimoIniziale2 and getLottoMinimoSuccessivo.
			if (Util.isCliente2() || Util.isCliente10()){
				setLottoMinimoIniziale(pp.getLottoMinimoIniziale());
				setVersamentiAggiuntivi(pp.getVersamentiAggiuntivi());
			} else {
				setLottoMinimoIniziale(pp.getLottoMinimoIniziale2());
				setVersamentiAggiuntivi(pp.getLottoMinimoSuccessivo());
			}
		}
	}

	/**
	 * Static mapping of a product's payment mode under HEADER_MODVERS: multiple 0, single 1,
	 * second single 2, second multiple 3. A null product or a product with no matching value also
	 * gives 0, the same as multiple.
	 */
	public static int determinaModVers(ParametriProdotto pp) {
		String ava = PPEVariablesI.HEADER_MODVERS.getValue();
		String vvam1 = PPEVariablesI.VALORE_MODALITA_LOTTO_MINIMO_MULTIPLO.getValue();
		String vvam2 = PPEVariablesI.VALORE_MODALITA_LOTTO_MINIMO_MULTIPLO.getValue()+".0";
		
		String vvau1 = PPEVariablesI.VALORE_MODALITA_LOTTO_MINIMO_UNICO.getValue();
		String vvau2 = PPEVariablesI.VALORE_MODALITA_LOTTO_MINIMO_UNICO.getValue()+".0";
		
		String vvau2u1 = PPEVariablesI.VALORE_MODALITA_LOTTO_MINIMO_UNICO_2.getValue();
		String vvau2u2 = PPEVariablesI.VALORE_MODALITA_LOTTO_MINIMO_UNICO_2.getValue()+".0";
		
		String vvam1u1 = PPEVariablesI.VALORE_MODALITA_LOTTO_MINIMO_MULTIPLO_2.getValue();
		String vvam1u2 = PPEVariablesI.VALORE_MODALITA_LOTTO_MINIMO_MULTIPLO_2.getValue()+".0";

		if (pp != null) {
			if (pp.isSelectable(ava, vvam1) || pp.isSelectable(ava, vvam2)) {
				return 0;
			} else if (pp.isSelectable(ava, vvau1) || pp.isSelectable(ava, vvau2)) {
				return 1;
			} else if (pp.isSelectable(ava, vvau2u1) || pp.isSelectable(ava, vvau2u2)) {
				return 2;
			} else if (pp.isSelectable(ava, vvam1u1) || pp.isSelectable(ava, vvam1u2)) {
				return 3;
			} 
		}
		return 0;
		
	}
	
	/**
	 * True when the exact-keep value is positive and equal, within areEqual, to the old-portfolio
	 * value. For example, 5000 and 5000 give true, 3000 and 5000 give false, and 0 and 0 give
	 * false.
	 */
	protected boolean determinaTitoloInMantengoEsatto(){
		double ctvMantengo = GestoreTitoli.getInstance().getCtvInPtfCodiceCatalogoCompleto(this.richiesta54.getPtfMantengoEsatto(), primoCodice, secondoCodice,
				codiceCompleto);
		double ctvOld = GestoreTitoli.getInstance().getCtvInPtfCodiceCatalogoCompleto(this.richiesta54.getPtfOld(), primoCodice, secondoCodice,
				codiceCompleto);
		return ctvMantengo>0 && EngineUtils.areEqual(ctvMantengo, ctvOld);
	} 
	

	/**
	 * Cliente2, 6, 12, 13, 14 and Demo52 match by codiceCompleto; the others require both the
	 * first and second codes to match, ignoring case. Returns on the first match, false for an
	 * empty portfolio; ptf must not be null.
	 */
	protected boolean isTitoloInPtf(PtfIsr ptf) {
		SaldoSuitability s = null;
		for(Iterator iterator = ptf.getSaldi().iterator(); iterator.hasNext();) {
			s = (SaldoSuitability) iterator.next();
			if (((!(Util.isCliente2() || Util.isCliente6() || Util.isCliente12() || Util.isCliente13() || Util.isCliente14() || Util.isClienteDemo52()) && 
					s.getCodice().equalsIgnoreCase(primoCodice) && s.getSecondoCodice().equalsIgnoreCase(secondoCodice)) ||
					((Util.isCliente2() || Util.isCliente6() || Util.isCliente12() || Util.isCliente13() || Util.isCliente14() || Util.isClienteDemo52()) && 
							s.getCodiceCompleto().equalsIgnoreCase(codiceCompleto))))
				return true;
		}
		return false;
	}
	
	public ParametriProdotto getParametriProdottoTitolo() throws RiskEngineException{
		// These configurations return the pp field. Cliente12 fills pc instead, so pp is null
		// there unless setPp was called. The other configurations look the product up anew on each
		// call.
		if (Util.isCliente2() || Util.isCliente12() || Util.isCliente13() || Util.isCliente14() || Util.isClienteDemo52()){
			return this.pp;
		}
		ParametriProdottoKey ppk = new ParametriProdottoKey();
		ppk.setCodiceIsin(this.codiceCatalogo);
		
		return GestoreProdottiPPE.getInstance().getParametriProdotto(ppk);
	}

	/**
	 * Only constraints with both min and max equal to 0 count as exclusions. The title code is
	 * codiceCompleto for Cliente0, 2 and 6, otherwise primoCodice. Items are matched as in
	 * determinaTitoloInVincoloCommerciale, and the result stays false when nothing matches.
	 */
	protected boolean isTitoloInVincoloEsclusioneInRichiesta() {
		boolean isTitoloInVincoloInRichiesta = false;
		List<Vincolo> listaVincoliInRichiesta = richiesta54.getVincoli();
		String codiceTitolo = Util.isCliente0() || Util.isCliente2() || Util.isCliente6() ? codiceCompleto : primoCodice;
		if (codiceTitolo != null && listaVincoliInRichiesta != null) {
			ListIterator<Vincolo> listaVincoliInRichiestaIterator = listaVincoliInRichiesta
					.listIterator();
			while (listaVincoliInRichiestaIterator.hasNext()) {
				Vincolo vincolo = listaVincoliInRichiestaIterator.next();
				if (EngineUtils.areEqual(vincolo.getMin(), 0.0)
						&& EngineUtils.areEqual(vincolo.getMax(), 0.0)) {
					List<ItemVincolo> iv = vincolo.getItems();
					if (iv != null) {
						ListIterator<ItemVincolo> ivIterator = iv.listIterator();
						while (ivIterator.hasNext()) {
							ItemVincolo itemVincolo = ivIterator.next();
							String attributo = itemVincolo.getAttributo();
							String valore = itemVincolo.getValore();
							if (((attributo == null || "ISIN".equals(attributo) || attributo.trim().length()==0)
									&& (valore != null && 
											valore.trim().length() != 0)
									&& valore.equalsIgnoreCase(codiceTitolo))) {
								return true;
							} else if ((attributo != null && attributo.trim().length() != 0 && !"ISIN"
									.equals(attributo) && valore != null && valore.trim()
									.length() != 0)) {
								if(!(Util.isCliente2() || Util.isCliente13() || Util.isCliente14() || Util.isClienteDemo52()) || pp==null){
									ParametriProdottoKey ppk = new ParametriProdottoKey();
									ppk.setCodiceIsin(this.codiceCatalogo);
									ParametriProdotto ppp = GestoreProdottiPPE.getInstance().getParametriProdotto(ppk);
									if (ppp!=null) {
										if (ppp.isSelectable(attributo, valore)) {
											return true;
										}
									}
								}else{
									// With pp in these configurations, the first item with a
									// non-ISIN attribute decides the result, and later items and
									// constraints are not examined.
									return pp.isSelectable(attributo, valore);
								}
							} 
						}
					}
				}
			}
		}
		return isTitoloInVincoloInRichiesta;
	}
	
	/**
	 * Uses the same matching rule as isTitoloInPtf, applied to the request's constrained delta
	 * portfolio.
	 */
	protected boolean isTitoloInPtfDeltaVincolato(){
		SaldoSuitability saldoPtfDeltaVincolato = null;
		for(Iterator iterator1 = richiesta54.getPtfDeltaVincolato().getSaldi().iterator(); iterator1.hasNext();) {
			saldoPtfDeltaVincolato = (SaldoSuitability) iterator1.next();
			if (((!(Util.isCliente2() || Util.isCliente6() || Util.isCliente12() || Util.isCliente13() || Util.isCliente14() || Util.isClienteDemo52()) && 
					saldoPtfDeltaVincolato.getCodice().equalsIgnoreCase(primoCodice) && saldoPtfDeltaVincolato.getSecondoCodice().equalsIgnoreCase(secondoCodice)) ||
					((Util.isCliente2() || Util.isCliente6() || Util.isCliente12() || Util.isCliente13()|| Util.isCliente14() || Util.isClienteDemo52()) && 
							saldoPtfDeltaVincolato.getCodiceCompleto().equalsIgnoreCase(codiceCompleto))))
				return true;
		}
		return false;
	}
	
	public void setRichiesta54(Richiesta54 richiesta54) {
		this.richiesta54 = richiesta54;
	}

	public Richiesta54 getRichiesta54() {
		return richiesta54;
	}

	public void setPrimoCodice(String primoCodice) {
		this.primoCodice = primoCodice;
	}

	public String getPrimoCodice() {
		return primoCodice;
	}

	public void setSecondoCodice(String secondoCodice) {
		this.secondoCodice = secondoCodice;
	}

	public String getSecondoCodice() {
		return secondoCodice;
	}

	public void setTitoloGestitoLatoRischio(boolean titoloGestitoLatoRischio) {
		this.titoloGestitoLatoRischio = titoloGestitoLatoRischio;
	}

	public boolean isTitoloGestitoLatoRischio() {
		return titoloGestitoLatoRischio;
	}

	public void setTitoloConBancaReteCompatibileConBancaReteInRichiesta(
			boolean titoloConBancaReteCompatibileConBancaReteInRichiesta) {
		this.titoloConBancaReteCompatibileConBancaReteInRichiesta = titoloConBancaReteCompatibileConBancaReteInRichiesta;
	}

	public boolean isTitoloConBancaReteCompatibileConBancaReteInRichiesta() {
		return titoloConBancaReteCompatibileConBancaReteInRichiesta;
	}

	public void setTitoloSelezionatoInIterazioniPrecedenti(
			boolean titoloSelezionatoInIterazioniPrecedenti) {
		this.titoloSelezionatoInIterazioniPrecedenti = titoloSelezionatoInIterazioniPrecedenti;
	}

	public boolean isTitoloSelezionatoInIterazioniPrecedenti() {
		return titoloSelezionatoInIterazioniPrecedenti;
	}

	public void setTitoloInVincoloEsclusione(boolean titoloInVincoloEsclusione) {
		this.titoloInVincoloEsclusione = titoloInVincoloEsclusione;
	}

	public boolean isTitoloInVincoloEsclusione() {
		return titoloInVincoloEsclusione;
	}

	public void setTitoloMappatoPerVincoloEsclusioneACinRichiesta(
			boolean titoloMappatoPerVincoloEsclusioneACinRichiesta) {
		this.titoloMappatoPerVincoloEsclusioneACinRichiesta = titoloMappatoPerVincoloEsclusioneACinRichiesta;
	}

	public boolean isTitoloMappatoPerVincoloEsclusioneACinRichiesta() {
		return titoloMappatoPerVincoloEsclusioneACinRichiesta;
	}

	public void setTitoloInPtfOld(boolean titoloInPtfOld) {
		this.titoloInPtfOld = titoloInPtfOld;
	}

	public boolean isTitoloInPtfOld() {
		return titoloInPtfOld;
	}

	public void setVersamentoAggiuntivoUnico(boolean versamentoAggiuntivoUnico) {
		this.versamentoAggiuntivoUnico = versamentoAggiuntivoUnico;
	}

	public boolean isVersamentoAggiuntivoUnico() {
		return versamentoAggiuntivoUnico;
	}

	public void setVersamentoAggiuntivoUnico2(boolean versamentoAggiuntivoUnico2) {
		this.versamentoAggiuntivoUnico2 = versamentoAggiuntivoUnico2;
	}

	public boolean isVersamentoAggiuntivoUnico2() {
		return versamentoAggiuntivoUnico2;
	}

	public void setVersamentiAggiuntiviMultipli(boolean versamentiAggiuntiviMultipli) {
		this.versamentiAggiuntiviMultipli = versamentiAggiuntiviMultipli;
	}

	public boolean isVersamentiAggiuntiviMultipli() {
		return versamentiAggiuntiviMultipli;
	}

	public boolean isVersamentiAggiuntiviMultipli2() {
		return versamentiAggiuntiviMultipli2;
	}

	public void setVersamentiAggiuntiviMultipli2(boolean versamentiAggiuntiviMultipli2) {
		this.versamentiAggiuntiviMultipli2 = versamentiAggiuntiviMultipli2;
	}

	public double getLottoMinimoIniziale() {
		return lottoMinimoIniziale;
	}

	public void setLottoMinimoIniziale(double lottoMinimoIniziale) {
		this.lottoMinimoIniziale = lottoMinimoIniziale;
	}

	public double getVersamentiAggiuntivi() {
		return versamentiAggiuntivi;
	}

	public void setVersamentiAggiuntivi(double versamentiAggiuntivi) {
		this.versamentiAggiuntivi = versamentiAggiuntivi;
	}

	public double getAcquistiAggiuntivi() {
		return acquistiAggiuntivi;
	}

	public void setAcquistiAggiuntivi(double acquistiAggiuntivi) {
		this.acquistiAggiuntivi = acquistiAggiuntivi;
	}

	public void setTitoloInVincoloCommerciale(boolean titoloInVincoloCommerciale) {
		this.titoloInVincoloCommerciale = titoloInVincoloCommerciale;
	}

	public boolean isTitoloInVincoloCommerciale() {
		return titoloInVincoloCommerciale;
	}

	public void setTitoloMassimoAllocabile(TitoloMassimoAllocabile titoloMassimoAllocabile) {
		this.titoloMassimoAllocabile = titoloMassimoAllocabile;
	}

	public TitoloMassimoAllocabile getTitoloMassimoAllocabile() {
		return titoloMassimoAllocabile;
	}

	public void setIndiceOrizzonteTemporalePerSimulazione(int indiceOrizzonteTemporalePerSimulazione) {
		this.indiceOrizzonteTemporalePerSimulazione = indiceOrizzonteTemporalePerSimulazione;
	}

	public int getIndiceOrizzonteTemporalePerSimulazione() {
		return indiceOrizzonteTemporalePerSimulazione;
	}

	public void setLottoMinimoPerSimulazioni(double lottoMinimoPerSimulazioni) {
		this.lottoMinimoPerSimulazioni = lottoMinimoPerSimulazioni;
	}
	
	/**
	 * Usable before init: reruns determinaInfoLottiMinimi, which sets the lot fields and may set a
	 * mode flag, then applies the simulation-lot rule with a direct old-portfolio check. The
	 * result is returned but not stored.
	 */
	public double getLottoMinimoPerSimulazioniPreInit() {
		determinaInfoLottiMinimi();
		double lottoMinimo = 0;
		if (!isTitoloInPtf(this.richiesta54.getPtfOld()) && getLottoMinimoIniziale() > 0) {
			lottoMinimo = getLottoMinimoIniziale();
		} else if (getVersamentiAggiuntivi() > 0) {
			lottoMinimo = getVersamentiAggiuntivi();
		}
		return lottoMinimo;
	}
	
	/**
	 * Lazily computes the value when it still holds the -1 marker.
	 */
	public double getLottoMinimoPerSimulazioni() {
		if (EngineUtils.areEqual(lottoMinimoPerSimulazioni, -1)){
			determinaLottoMinimoPerSimulazioni();
		}
		return lottoMinimoPerSimulazioni;
	}

	public void setAdeguatoControlloSuitabilityPerPtfTest(
			boolean adeguatoControlloSuitabilityPerPtfTest) {
		this.adeguatoControlloSuitabilityPerPtfTest = adeguatoControlloSuitabilityPerPtfTest;
	}

	public boolean isAdeguatoControlloSuitabilityPerPtfTest() {
		return adeguatoControlloSuitabilityPerPtfTest;
	}

	public void setTitoloInPtfMantengo(boolean titoloInPtfMantengo) {
		this.titoloInPtfMantengo = titoloInPtfMantengo;
	}

	public boolean isTitoloInPtfMantengo() {
		return titoloInPtfMantengo;
	}

	public void setTitoloMantengoEsatto(boolean titoloMantengoEsatto) {
		this.titoloMantengoEsatto = titoloMantengoEsatto;
	}

	public boolean isTitoloMantengoEsatto() {
		return titoloMantengoEsatto;
	}

	public void setMigliorativoControlloSuitabilityPerPtfTest(
			boolean migliorativoControlloSuitabilityPerPtfTest) {
		this.migliorativoControlloSuitabilityPerPtfTest = migliorativoControlloSuitabilityPerPtfTest;
	}

	public boolean isMigliorativoControlloSuitabilityPerPtfTest() {
		return migliorativoControlloSuitabilityPerPtfTest;
	}

	public boolean isMigliorativaControlloLottiMinimiRM() {
		return migliorativaControlloLottiMinimiRM;
	}

	public void setMigliorativaControlloLottiMinimiRM(
			boolean migliorativaControlloLottiMinimiRM) {
		this.migliorativaControlloLottiMinimiRM = migliorativaControlloLottiMinimiRM;
	}

	public boolean isMigliorativaControlloLottiMinimiRC() {
		return migliorativaControlloLottiMinimiRC;
	}

	public void setMigliorativaControlloLottiMinimiRC(
			boolean migliorativaControlloLottiMinimiRC) {
		this.migliorativaControlloLottiMinimiRC = migliorativaControlloLottiMinimiRC;
	}

	public void setCodiceCompleto(String codiceCompleto) {
		this.codiceCompleto = codiceCompleto;
	}

	public String getCodiceCompleto() {
		return codiceCompleto;
	}

	public void setCodiceCatalogo(String codiceCatalogo) {
		this.codiceCatalogo = codiceCatalogo;
	}

	public String getCodiceCatalogo() {
		return codiceCatalogo;
	}

	public void setInfoCritiche(InfoCritiche infoCritiche) {
		this.infoCritiche = infoCritiche;
	}

	public InfoCritiche getInfoCritiche() {
		return infoCritiche;
	}

	public void setSaldo(SaldoSuitability saldo) {
		this.saldo = saldo;
	}

	public SaldoSuitability getSaldo() {
		return saldo;
	}

	public void setCodiceIsin(String codiceIsin) {
		this.codiceIsin = codiceIsin;
	}

	public String getCodiceIsin() {
		return codiceIsin;
	}

	public void setCodiceBisogno(String codiceBisogno) {
		this.codiceBisogno = codiceBisogno;
	}

	public String getCodiceBisogno() {
		return codiceBisogno;
	}

	public void setTitoloMappatoAssetTypeAltro(boolean titoloMappatoAssetTypeAltro) {
		this.titoloMappatoAssetTypeAltro = titoloMappatoAssetTypeAltro;
	}

	public boolean isTitoloMappatoAssetTypeAltro() {
		return titoloMappatoAssetTypeAltro;
	}

	public void setMigliorativoControlloSuitabilityTMDPerPtfTest(
			boolean migliorativoControlloSuitabilityTMD6PerPtfTest) {
		this.migliorativoControlloSuitabilityTMDPerPtfTest = migliorativoControlloSuitabilityTMD6PerPtfTest;
	}

	public boolean isMigliorativoControlloSuitabilityTMDPerPtfTest() {
		return migliorativoControlloSuitabilityTMDPerPtfTest;
	}

	public ParametriProdotto getPp() {
		return pp;
	}

	public void setPp(ParametriProdotto pp) {
		this.pp = pp;
	}
	
	public String getCodAggr() {
		return this.codAggr;
	}

	public void setCodAggr(String codAggr) {
		this.codAggr = codAggr;
	}

	public boolean isLottoMinScatAssComp() {
		return lottoMinScatAssComp;
	}

	public void setLottoMinScatAssComp(boolean lottoMinScatAssComp) {
		this.lottoMinScatAssComp = lottoMinScatAssComp;
	}

	public ParametriCatalogoSuitabilityI getPc() {
		return pc;
	}

	public void setPc(ParametriCatalogoSuitabilityI pc) {
		this.pc = pc;
	}

	public boolean isTitoloPropIlliq() {
		return titoloPropIlliq;
	}

	public void setTitoloPropIlliq(boolean titoloPropIlliq) {
		this.titoloPropIlliq = titoloPropIlliq;
	}

	public boolean isInadeguatoControlloTMDperPtfTest() {
		return inadeguatoControlloTMDperPtfTest;
	}

	public void setInadeguatoControlloTMDperPtfTest(
			boolean inadeguatoControlloTMDperPtfTest) {
		this.inadeguatoControlloTMDperPtfTest = inadeguatoControlloTMDperPtfTest;
	}

	public double getOmdPac() {
		return omdPac;
	}

	public void setOmdPac(double omdPac) {
		this.omdPac = omdPac;
	}
	
	@Override
	public String toString () {
		return codiceCompleto;
	}
	
	/**
	 * The first matching configuration wins. Where none matches (for example Cliente0 or
	 * Cliente6), pp and pc stay null and lookups go to GestoreProdottiPPE.
	 */
	private void determinaPPPerCliente() throws RiskEngineException{
		if (Util.isClienteDemo52()){	
			determinaPP52();
		} else if  (Util.isCliente13()) {   
			determinaPP13();
		} else if  (Util.isCliente14()) {   
			determinaPP14();
		} else if  (Util.isCliente10()) {
			determinaPP10();
		} else if  (Util.isCliente12()) {
			determinaPC12();
		} else if (Util.isCliente2()) {
			determinaPP2();
		} 
		
	}
	
	/**
	 * Configurations not listed use the general method, which aggregates the delta portfolio.
	 */
	private void determinaIndiceOrizzonteTemporalePerSimulazionePerCliente() throws RiskEngineException{
		if ( Util.isCliente6()) {
		    determinaIndiceOrizzonteTemporalePerSimulazione6(); 
		} else if  (Util.isCliente10()) {
		    determinaIndiceOrizzonteTemporalePerSimulazione10(); 
		} else if  (Util.isClienteDemo52()) {
		    determinaIndiceOrizzonteTemporalePerSimulazione52(); 
		} else if  (Util.isCliente12()) {
		    determinaIndiceOrizzonteTemporalePerSimulazione12(); 
		} else if  (Util.isCliente13()) {
		    determinaIndiceOrizzonteTemporalePerSimulazione13(); 
		} else if  (Util.isCliente14()) {
		    determinaIndiceOrizzonteTemporalePerSimulazione14(); 
		} else if (Util.isCliente2()) {
		    determinaIndiceOrizzonteTemporalePerSimulazione2();    	
		} else { 
		    determinaIndiceOrizzonteTemporalePerSimulazione();
		}
	}
	/**
	 * Returns at once unless debug is enabled, so the three portfolio dumps are only produced when
	 * they will be logged.
	 */
	protected static void stampaPtfTestSuitability(String tipoTest, String codiceCompletoTitoloTest, PtfIsr ptfOrig, PtfIsr ptfDelta, PtfIsr ptfSomma){
	       if(!LOGGER.isDebugEnabled()){
		        return;
		   }
	       LOGGER.debug("*******TEST ADEGUATEZZA "+tipoTest+"********");
	       LOGGER.debug("Titolo selezionato: "+codiceCompletoTitoloTest);
	       LOGGER.debug("Ptf Orig: ");
	       GestorePortafogliSE.stampa(ptfOrig);
	       LOGGER.debug("Ptf Delta: ");
	       GestorePortafogliSE.stampa(ptfDelta);
	       LOGGER.debug("Ptf Finale: ");
	       GestorePortafogliSE.stampa(ptfSomma);
	}
	/**
	 * Returns at once unless debug is enabled; it then logs each control's code and overall esito.
	 */
	protected static void stampaRisultatoTestSuitability(String tipoRisultato, Map<String, RisultatoControlloCompleto> risultatiControlliMap){
	       if(!LOGGER.isDebugEnabled()){
		        return;
		   }
	       LOGGER.debug("*******ESITO CONTROLLI ADEGUATEZZA "+tipoRisultato+"********");
	       Iterator<RisultatoControlloCompleto> iterator = risultatiControlliMap.values().iterator();
	       while (iterator.hasNext()) {
	    	   RisultatoControlloCompleto ris = iterator.next();
	    	   LOGGER.debug(ris.getCodice()+": "+ris.getRisultatoComplessivo().getEsito());
	       }
	}

	private void determinaSaldo(PtfIsr portafoglioSelezionato, String codiceCompleto) throws RiskEngineException {
		// Only Cliente0 resolves a saldo here. It takes the title's entry from the selected
		// portfolio, or builds one through creaSaldoSuitabilityPerCalcoloTMDunificato with value
		// and quantity 0 when the title is absent. Elsewhere saldo keeps its current value.
		if (!Util.isCliente0()){
			return;
		} 
		this.saldo = GestorePortafogli.saldoDaPtfPerCodiceCompleto(codiceCompleto, portafoglioSelezionato.getSaldi());
		if (saldo == null){
			saldo = GestorePPEUtils.creaSaldoSuitabilityPerCalcoloTMDunificato(
        			this.richiesta54, 
        			codiceCompleto, 
        			getParametriProdottoTitolo(), 
        			0.0,
        			0, 
        			new Integer(0),
        			null);
		}
		
	}

	/**
	 * When the title has a saldo in the given portfolio, that saldo replaces this.saldo, the lot
	 * is corrected for request code "56", and the lazily computed lot is returned. Otherwise the
	 * pre-init computation runs without changing saldo.
	 */
	public double getLottoMinimoPerSimulazioniPreInit56(PtfIsr ptf, String codiceCompleto){
		SaldoSuitability pac = GestorePortafogli.saldoDaPtfPerCodiceCompleto(codiceCompleto, ptf.getSaldi());
		if(pac==null){
			return getLottoMinimoPerSimulazioniPreInit();
		}
		this.saldo= pac;
		correggiLottoMinimo56();
		return getLottoMinimoPerSimulazioni();
	}
	

	public void correggiLottoMinimo56(){
		// Acts only with a saldo and request code "56"; getCod() must not be null. multiploPvp
		// equal to -1 takes PRIMO_VERSAMENTO_PIANO as the lot, otherwise minRataPac × multiploPvp,
		// e.g. 50 × 12 = 600. All three properties must be present and numeric for parseDouble.
		if (saldo == null || !(this.richiesta54.getCod().equals("56"))){
			return ;
		}
		double multiploPvp = Double.parseDouble(saldo.getProperty("multiploPvp"));
		double minRataPac = Double.parseDouble(saldo.getProperty("minRataPac"));
		double pvp =  Double.parseDouble(saldo.getProperty("PRIMO_VERSAMENTO_PIANO"));
		double lottoMinimo =  EngineUtils.areEqual(multiploPvp, -1) ? pvp : minRataPac * multiploPvp;
		this.setLottoMinimoPerSimulazioni(lottoMinimo);
	}
}
