/*
 * Holds the inputs and derived portfolios of a PPE request whose code is "54", pairing each saldo
 * of the selected portfolio with the matching saldo of its delta to build the kept, exactly kept,
 * constrained-delta, selected and delta-component portfolios plus the free and additional
 * investable amounts. Candidate securities for the maximum-allocable test are gathered into
 * infoTitoliSelezionabiliMap from the portfolio, the request's selectable list or the effective
 * strategy, then filtered into a domain list. Test portfolios made from the selected portfolio
 * plus one minimum lot, and the orig, delta and combined portfolios built from them, feed
 * suitability checks. Several derived values are computed on first access and cached in fields, so
 * the selected portfolio, its delta, the strategy and the picking parameters must be set before
 * those getters run. Debug maps gather simulation and control output that getDebug54 renders as
 * one tagged string.
 */
package eltavan.riskEngine.ppe.model;

import it.eltavan.paaengine.logic.Util;
import it.eltavan.paaengine.messaggio.ProdottiKeyType;
import it.eltavan.paaengine.messaggio.impl.ProdottiKeyTypeImpl;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.model.impl.ParametriProdottoKey;
import it.eltavan.ppe.gestori.factory.InfoTitoloSelezionabileFactory;
import it.eltavan.utility.CodeUtility;
import it.eltavan.utility.NullLogger;
import it.eltavan.utility.StringUtil;
import it.eltavan.utility.engines.EngineUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.configurazione.Parameters;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestoreProdottiPPE;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.ppe.xmlIO.XMLWriterRichiesta54;
import eltavan.riskEngine.suitabilityEngine.configurazione.SEVariablesI;
import eltavan.riskEngine.suitabilityEngine.model.ParametriMifid;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControlloCompleto;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo12;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.var.dataObject.PTF;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.riskEngine.xmlIO.XMLWriter;
import eltavan.utility.RiskEngineException;

public class Richiesta54 extends RichiestaPPE implements ExtraInfoRichiesta2I,Parameters {
	public static final String COD="54";
	public static final String ISVERIFICA_GP="ISVERIFICA_GP";
	private static final Logger LOGGER = Logger.getLogger(Richiesta54.class);
	private ParametriPicking parametriPicking=new ParametriPicking();
	private PtfIsr portafoglioSelezionato=new PtfIsr();
	private PtfIsr portafoglioSelezionatoDelta=new PtfIsr();
	/**
	 * Stays null until getPortafoglioSelezionatoDeltaSenzaNaN first builds it; it is not rebuilt
	 * afterwards, even if the delta portfolio changes.
	 */
	private PtfIsr portafoglioSelezionatoDeltaSenzaNaN=null;
	private List<ListaItem> listaTitoliSelezionabili=new ArrayList<ListaItem>();
	private int migliorativaAderenza=0;
	private boolean migliorativaAderenzaPresenteInRichiesta=false;
	private PortafoglioTarget ptfTarget=new PortafoglioTarget();
	private PortafoglioTarget ptfTargetBisogni=new PortafoglioTarget();
	private PortafoglioTarget ptfTargetBisogniDeterminato=new PortafoglioTarget();
	private List<Vincolo> vincoli=new ArrayList<Vincolo>();
	/**
	 * Null means not yet computed: settaListaTitoliMassimoAllocabile only fills it while it is
	 * null, so a list passed to the setter takes precedence over derivation.
	 */
	private List<TitoloMassimoAllocabile> listaTitoliMassimoAllocabile=null;
	/**
	 * Null until getListaTitoliMassimoAllocabileDominio filters infoTitoliSelezionabiliMap, so it
	 * reflects the map's contents at that first call.
	 */
	private List<TitoloMassimoAllocabile> listaTitoliMassimoAllocabileDominio=null;
	private String esitoGlobale;
	/**
	 * Rebuilt by every getPtfOld call; the determinaPtfOrig... methods read this field directly,
	 * so they see whatever the last getPtfOld or setPtfOld left here, including null.
	 */
	private PtfIsr ptfOld=null;
	/**
	 * The next four portfolios are built lazily by their getters from the selected portfolio and
	 * its delta, then cached; a setter can replace them, and passing null forces a rebuild on the
	 * next get.
	 */
	private PtfIsr ptfMantengo=null;
	private PtfIsr ptfMantengoEsatto=null;
	private PtfIsr ptfDeltaVincolato=null;
	private PtfIsr ptfSelezionato = null;
	private PtfIsr ptfComponentiDeltaPerVerificaVincoliDeltaCommerciali=null;
	/**
	 * -1 marks "not yet computed". The getters clamp results with Math.max(0, ...), so a computed
	 * value is never -1, and setting -1 forces a recomputation.
	 */
	private double importoInvestibileAggiuntivo=-1;
	private double importoInvestibileLibero=-1;
	private PortafoglioModelloPPE ptfModello = new PortafoglioModelloPPE();
	private PortafoglioModelloPPE ptfModelloMigliorativo = new PortafoglioModelloPPE();
	private Strategia strategiaEffettiva = new Strategia();
	private int dataRichiestaFormattata;
	/**
	 * Set to true whenever the maximum-allocable list comes from the strategy; the domain filter
	 * and the exclusion set then also reject titles flagged as exactly kept.
	 */
	private boolean listaTitoliMassimoAllocabilePerIsinDaStrategia=false;
	/**
	 * Keyed by the title code; every determina... builder checks containsKey before adding (apart
	 * from the first, domain-item pass of the two strategy builders), so a code reached from
	 * several sources keeps its first entry. It is shared by all the list builders and by the
	 * domain filter.
	 */
	private Map<String,InfoTitoloSelezionabile> infoTitoliSelezionabiliMap=new HashMap<String,InfoTitoloSelezionabile>();
	private Map<String,TitoloMassimoAllocabile> resultMap=new HashMap<String,TitoloMassimoAllocabile>();
	/**
	 * Filled only by determinaTitoliDaEscludereDaMassimoAllocabileDominio and never cleared here,
	 * so entries persist for the life of the request.
	 */
	private Set<String> titoliDaEscludereDaMassimoAllocabileDominioSet=new HashSet<String>();
	private Set<String> bisogniDaNonConsiderareSet=new HashSet<String>();
	private Set<String> acInVincoliEsclusioneAC=new HashSet<String>();
	private Map<String,Double> x1Map=new HashMap<String, Double>();
	private FasciaAderenza fasciaAderenza;
	private Double aderenzaPtfOld = null;
	private double[] mappaturaPtfModelloOriginalePerc=null;
	private double[] mappaturaPtfModelloMiglPerc=null;
	private double[] mappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato=null;
	private Double limiteAD=null;
	private Map<String,double[]> ptfSelO = new HashMap<String, double[]>();
	private Map<String,double[]> mappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNewMap=new HashMap<String, double[]>();
	
	private Double ctvPtfSelezionato = null;
	private Map<String,String> c2cMap = new HashMap<String, String>();
	private Double franchigiaDisponibile = null;
	private Double ctvPrest = null;
	private boolean appropriatezza = false;
	private List<ParametriMifid> listaMifidInt = new ArrayList<ParametriMifid>();//intersezione tt
	private List<ParametriMifid> listaMifidIntAlt = new ArrayList<ParametriMifid>();//intersezione tt alternativi
	private List<ParametriMifid> listaMifidOrdAlt = new ArrayList<ParametriMifid>();
	private Set<String> tpClInt = new HashSet<String>();//intersezione tp cl
	private Set<String> titMgl = new HashSet<String>();//tit mgl aderenza
	private boolean attRipr = false;//indica se è un attivita' propedeutica per la riproposizione
	
	/**
	 * Debug strings keyed by title code; debugSimMap is filled through its getter, debugSeMap by
	 * valorizzaControlliSuitabilityFinaleFallitiDebug, and both are read by getDebug54.
	 */
	private Map<String, String> debugSimMap = new HashMap<String, String>();
	private Map<String, String> debugSeMap = new HashMap<String, String>();
	/**
	 * A fixed four-slot array; callers must use indexes 0 to 3.
	 */
	private double[] ctvAllocatoSuAreeBisogni=new double[4];
	
	@Override
	public String getCod() {
		return COD;
	}
	
	public void setListaTitoliSelezionabili(List<ListaItem> listaTitoliSelezionabili) {
		this.listaTitoliSelezionabili = listaTitoliSelezionabili;
	}
	public List<ListaItem> getListaTitoliSelezionabili() {
		return listaTitoliSelezionabili;
	}
	public void setMigliorativaAderenza(int migliorativaAderenza) {
		this.migliorativaAderenza = migliorativaAderenza;
	}
	public int getMigliorativaAderenza() {
		return migliorativaAderenza;
	}
	public void setPortafoglioSelezionato(PtfIsr portafogloSelezionato) {
		this.portafoglioSelezionato = portafogloSelezionato;
	}
	public PtfIsr getPortafoglioSelezionato() {
		return portafoglioSelezionato;
	}
	public void setPtfTarget(PortafoglioTarget ptfTarget) {
		this.ptfTarget = ptfTarget;
	}
	@Override
	public PortafoglioTarget getPtfTarget() {
		return ptfTarget;
	}
	public void setVincoli(List<Vincolo> vincoli) {
		this.vincoli = vincoli;
	}
	public List<Vincolo> getVincoli() {
		return vincoli;
	}
	public void setEsitoGlobale(String esitoGlobale) {
		this.esitoGlobale = esitoGlobale;
	}
	public String getEsitoGlobale() {
		return esitoGlobale;
	}
	public void setListaTitoliMassimoAllocabile(
			List<TitoloMassimoAllocabile> listaTitoliMassimoAllocabile) {
		this.listaTitoliMassimoAllocabile = listaTitoliMassimoAllocabile;
	}
	
	/**
	 * Derives the list only on the first call. Before calling, the selected portfolio, its delta,
	 * the request's selectable list and the effective strategy must be in place, because
	 * derivation reads them and also fills infoTitoliSelezionabiliMap as a side effect.
	 */
	public void settaListaTitoliMassimoAllocabile() throws RiskEngineException {
		if (listaTitoliMassimoAllocabile==null){
			listaTitoliMassimoAllocabile=determinaListaTitoliMassimoAllocabile();
		}
	}

	/**
	 * Only when Util.isCliente6() holds, each delta saldo whose code matches a selected saldo
	 * (case-insensitive) gets its ctv put back to ctvOrig. The loops are nested, so the cost grows
	 * as selected size times delta size. Cached derived portfolios such as ptfSelezionato are not
	 * rebuilt by this.
	 */
	public void ripristinaPtfSelezionato() {		
		if (Util.isCliente6()) {
			for (Iterator iterator1 = getPortafoglioSelezionato().getSaldi().iterator(); iterator1.hasNext();) {
				SaldoSuitability saldoPortafoglioSelezionato = (SaldoSuitability) iterator1.next();
				for (Iterator iterator2 = getPortafoglioSelezionatoDelta().getSaldi().iterator(); iterator2.hasNext();) {
					SaldoSuitability saldoPortafoglioSelezionatoDelta = (SaldoSuitability) iterator2.next();
					String codiceCompleto = saldoPortafoglioSelezionato.getCodiceCompleto();
					// Selected saldi with a null or empty code are skipped, so they never reset
					// delta saldi that also have an empty code.
					if (codiceCompleto != null && !codiceCompleto.equalsIgnoreCase("")) {
						if (codiceCompleto.equalsIgnoreCase(saldoPortafoglioSelezionatoDelta.getCodiceCompleto())) {
							if (saldoPortafoglioSelezionatoDelta.getCtvOrig() != null
									&& saldoPortafoglioSelezionatoDelta.getCtv() != saldoPortafoglioSelezionatoDelta.getCtvOrig()) {
								saldoPortafoglioSelezionatoDelta.setCtv(saldoPortafoglioSelezionatoDelta.getCtvOrig()) ;
							}
						}
					}					
				}
			}
		}
	}
	
	
	
	/**
	 * Builds the list in two passes over the effective strategy. The first pass, skipped for
	 * Util.isCliente0(), asks the factory about each preferred-domain item and keeps those it
	 * accepts. The second pass adds ISIN-type constraint items that are not yet in
	 * infoTitoliSelezionabiliMap and have product parameters. Each accepted title gets a
	 * TitoloMassimoAllocabile whose commercial-constraint flag is 1 or 0, and that object is
	 * linked to its info and stored in the map.
	 */
	private List<TitoloMassimoAllocabile> determinaListaTitoliMassimoAllocabilePerIsinDaStrategia() throws RiskEngineException {
		List<TitoloMassimoAllocabile> listaTitoliMassimoAllocabile=new ArrayList<TitoloMassimoAllocabile>();
		List<VincoloEsteso> listaVincoliStrategia=getStrategiaEffettiva().getVincoli();
		//calcolo lista titoli massimo allocabile ignorando il filtro su compatibilita' BR
		if (!Util.isCliente0()){
			List<ListaItem> listaItemDominioPreferenziale = getStrategiaEffettiva().getDominioPreferenziale().getLista();
			for (ListaItem listaItem : listaItemDominioPreferenziale) {
				InfoTitoloSelezionabile infoTitoloSelezionabile = InfoTitoloSelezionabileFactory.getInstance().getInfoTitoloSelezionabileImplPerIsin(listaItem,this);
				if (infoTitoloSelezionabile != null){
					String valore = listaItem.getValore();
					// The boolean is turned into 1 or 0 because the TitoloMassimoAllocabile
					// constructor takes an int flag.
					int titoloVincoloCommerciale = infoTitoloSelezionabile.isTitoloInVincoloCommerciale()?1:0;
					TitoloMassimoAllocabile titoloMassimoAllocabile = new TitoloMassimoAllocabile(valore,titoloVincoloCommerciale);
					titoloMassimoAllocabile.setCtv51(listaItem.getCtv51());
					infoTitoloSelezionabile.setTitoloMassimoAllocabile(titoloMassimoAllocabile);
					getInfoTitoliSelezionabiliMap().put(valore, infoTitoloSelezionabile);
					
					listaTitoliMassimoAllocabile.add(titoloMassimoAllocabile);
				}
			}
		}		
		//isin presenti nei vincoli della strategia ma non gia' considerati
		for (VincoloEsteso vincoloEsteso:listaVincoliStrategia){
			List<ItemVincolo> items=vincoloEsteso.getItems();
			for (ItemVincolo itemVincolo:items){
				String attributo=itemVincolo.getAttributo();
				String valore=itemVincolo.getValore();
				// An item counts as an ISIN when its attribute is null, "ISIN" or blank; the null
				// test comes first so trim is never called on null. The containsKey test means an
				// ISIN that appears in both the domain and a constraint produces only one entry.
				if ((attributo==null || "ISIN".equals(attributo) || attributo.trim().length()==0) && valore!=null && valore.trim().length()!=0 && !getInfoTitoliSelezionabiliMap().containsKey(valore)){
					ProdottiKeyType prodottiKeyType = new ProdottiKeyTypeImpl();
					// For the clients listed, the constraint value is turned into a catalog code
					// through GestoreTitoli before the product lookup; for other clients the raw
					// value is used as the key.
					String codiceCatalogo = Util.isCliente0()||Util.isCliente2()||Util.isCliente6()||Util.isCliente9()||Util.isCliente12()||Util.isCliente13()||Util.isClienteDemo52()?GestoreTitoli.getInstance().getCodiceCatalogo(valore):valore;
					prodottiKeyType.setCodiceIsin(codiceCatalogo);					
					ParametriProdottoKey ppk = new ParametriProdottoKey(prodottiKeyType);
					if (GestoreProdottiPPE.getInstance().getParametriProdotto(ppk)!=null){
						ParametriProdotto pp = GestoreProdottiPPE.getInstance().getParametriProdotto(ppk);
						if (pp != null){
							
							// For the same client list, the info is built with the three-argument
							// constructor; every other client uses the four-argument form, with
							// the value passed twice.
							InfoTitoloSelezionabile infoTitoloSelezionabile = !Util.isCliente0()&&!Util.isCliente2()&&!Util.isCliente6()&&!Util.isCliente9()&&!Util.isCliente12()&&!Util.isCliente13()&&!Util.isClienteDemo52()?
							new InfoTitoloSelezionabile(this,valore,valore,true):			
							new InfoTitoloSelezionabile(this,valore,true);
							
							int titoloVincoloCommerciale = infoTitoloSelezionabile.isTitoloInVincoloCommerciale()?1:0;
							TitoloMassimoAllocabile titoloMassimoAllocabile = new TitoloMassimoAllocabile(valore,titoloVincoloCommerciale);
							infoTitoloSelezionabile.setTitoloMassimoAllocabile(titoloMassimoAllocabile);
							getInfoTitoliSelezionabiliMap().put(valore, infoTitoloSelezionabile);
							listaTitoliMassimoAllocabile.add(titoloMassimoAllocabile);
						}
					}
				}
			}
		}
		return listaTitoliMassimoAllocabile;
	}
	
	/**
	 * Returns an empty list unless the attribute is non-blank and not "ISIN" and the value is
	 * non-blank. Otherwise the preferred-domain items are filtered by the factory against that
	 * attribute and value, and the ISIN constraint items not yet in the map are kept only when
	 * ParametriProdotto.isSelectable(attribute, value) accepts them. Domain items are put into the
	 * map without a containsKey check, so they replace earlier entries with the same code.
	 */
	private List<TitoloMassimoAllocabile> determinaListaTitoliMassimoAllocabileNonPerIsinDaStrategia(String attributoSelezionabile,String valoreSelezionabile) throws RiskEngineException {
		List<TitoloMassimoAllocabile> listaTitoliMassimoAllocabile=new ArrayList<TitoloMassimoAllocabile>();
		if (attributoSelezionabile!=null && !"ISIN".equals(attributoSelezionabile) && attributoSelezionabile.trim().length()!=0 && valoreSelezionabile!=null && valoreSelezionabile.trim().length()!=0){
			List<ListaItem> listaItemDominioPreferenziale = getStrategiaEffettiva().getDominioPreferenziale().getLista();	
			List<VincoloEsteso> listaVincoliStrategia=getStrategiaEffettiva().getVincoli();
			//calcolo lista titoli massimo allocabile ignorando il filtro su compatibilita' BR
			for (ListaItem listaItem : listaItemDominioPreferenziale) {
				InfoTitoloSelezionabile infoTitoloSelezionabile = InfoTitoloSelezionabileFactory.getInstance().getInfoTitoloSelezionabileImplNonPerIsin(listaItem,this,attributoSelezionabile,valoreSelezionabile);
				if (infoTitoloSelezionabile != null){
					String valore = listaItem.getValore();					
					int titoloVincoloCommerciale = infoTitoloSelezionabile.isTitoloInVincoloCommerciale()?1:0;					
					TitoloMassimoAllocabile titoloMassimoAllocabile = new TitoloMassimoAllocabile(valore,titoloVincoloCommerciale);
					titoloMassimoAllocabile.setCtv51(listaItem.getCtv51());
					infoTitoloSelezionabile.setTitoloMassimoAllocabile(titoloMassimoAllocabile);
					getInfoTitoliSelezionabiliMap().put(valore, infoTitoloSelezionabile);
					listaTitoliMassimoAllocabile.add(titoloMassimoAllocabile);
				}
			}
			for (VincoloEsteso vincoloEsteso:listaVincoliStrategia){
				List<ItemVincolo> items=vincoloEsteso.getItems();
				for (ItemVincolo itemVincolo:items){
					String attributo=itemVincolo.getAttributo();
					String valore=itemVincolo.getValore();
					if ((attributo==null || "ISIN".equals(attributo) || attributo.trim().length()==0) && valore!=null && valore.trim().length()!=0 && !getInfoTitoliSelezionabiliMap().containsKey(valore)){						
						String codiceCatalogo = Util.isCliente0()||Util.isCliente2()||Util.isCliente6()||Util.isCliente9()||Util.isCliente12()||Util.isCliente13()||Util.isClienteDemo52()?GestoreTitoli.getInstance().getCodiceCatalogo(valore):valore;
						ProdottiKeyType prodottiKeyType = new ProdottiKeyTypeImpl();
						prodottiKeyType.setCodiceIsin(codiceCatalogo);
						ParametriProdottoKey ppk = new ParametriProdottoKey(prodottiKeyType);
						if (GestoreProdottiPPE.getInstance().getParametriProdotto(ppk)!=null){
							ParametriProdotto pp = GestoreProdottiPPE.getInstance().getParametriProdotto(ppk);
							if (pp!=null && pp.isSelectable(attributoSelezionabile,valoreSelezionabile)){
									
									InfoTitoloSelezionabile infoTitoloSelezionabile = !Util.isCliente0()&&!Util.isCliente2()&&!Util.isCliente6()&&!Util.isCliente9()&&!Util.isCliente12()&&!Util.isCliente13()&&!Util.isClienteDemo52()?
									new InfoTitoloSelezionabile(this,valore,valore,true):			
									new InfoTitoloSelezionabile(this,valore,true);
									int titoloVincoloCommerciale = infoTitoloSelezionabile.isTitoloInVincoloCommerciale()?1:0;
									TitoloMassimoAllocabile titoloMassimoAllocabile = new TitoloMassimoAllocabile(valore,titoloVincoloCommerciale);
									infoTitoloSelezionabile.setTitoloMassimoAllocabile(titoloMassimoAllocabile);
									getInfoTitoliSelezionabiliMap().put(valore, infoTitoloSelezionabile);
									listaTitoliMassimoAllocabile.add(titoloMassimoAllocabile);
							}
						}						
					}
				}
			}
		}
		return listaTitoliMassimoAllocabile;
	}
	
	/**
	 * The sources are tried in order. In std mode the portfolio comes first, and the request's
	 * selectable list is used only if the portfolio gave nothing; outside std mode the selectable
	 * list is always used, since the portfolio step adds nothing then. If that list is null or
	 * empty, a client other than Util.isCliente0() outside std mode returns the strategy list
	 * instead. For Util.isCliente0(), std is always false, and the strategy ISINs are appended
	 * when ESCL_TIT_STRAT_MAX_ALL is false.
	 */
	private List<TitoloMassimoAllocabile> determinaListaTitoliMassimoAllocabile() throws RiskEngineException {
		List<TitoloMassimoAllocabile> listaTitoliMassimoAllocabile=new ArrayList<TitoloMassimoAllocabile>();

		determinaListaTitoliMassimoAllocabileDaPortafoglio(listaTitoliMassimoAllocabile);
		// std needs the factory flag and excludes Util.isCliente0(); the portfolio builder
		// computes the same value.
		boolean std=InfoTitoloSelezionabileFactory.std && !Util.isCliente0();
		
		if (listaTitoliMassimoAllocabile.isEmpty() || !std){
			List<ListaItem> listaTitoliSelezionabiliI=getListaTitoliSelezionabili();
			if (listaTitoliSelezionabiliI!=null && !listaTitoliSelezionabiliI.isEmpty()){
				determinaListaTitoliMassimoAllocabileDaListaTitoliSelezionabili(listaTitoliMassimoAllocabile,listaTitoliSelezionabiliI);
			}
			else{
				// Returning early is safe: outside std mode the portfolio step left the list
				// empty, so nothing collected so far is lost.
				if (!Util.isCliente0() && !std){
					setListaTitoliMassimoAllocabilePerIsinDaStrategia(true);
					return determinaListaTitoliMassimoAllocabilePerIsinDaStrategia();
				}
			}
		}
		     
		// Duplicates cannot arise here, because the strategy builder's constraint pass skips codes
		// that are already in infoTitoliSelezionabiliMap, and its domain pass is skipped for
		// Util.isCliente0().
		if ((Util.isCliente0() && !PPEVariablesI.ESCL_TIT_STRAT_MAX_ALL.booleanValue())){
			setListaTitoliMassimoAllocabilePerIsinDaStrategia(true);
			listaTitoliMassimoAllocabile.addAll(determinaListaTitoliMassimoAllocabilePerIsinDaStrategia());
		}
		
		return listaTitoliMassimoAllocabile;
	}

	/**
	 * Runs only in std mode. A selected saldo becomes a candidate when its code is non-empty and
	 * matches a delta saldo, its ctv is at least 0, the delta ctv is NaN (any delta when
	 * Util.isCliente16()), and the code is not in the map yet. For Util.isCliente12(), the
	 * TitoloMassimoAllocabile is built from the saldo itself rather than from the code.
	 */
	protected void determinaListaTitoliMassimoAllocabileDaPortafoglio(
			List<TitoloMassimoAllocabile> listaTitoliMassimoAllocabile) throws RiskEngineException {
		
		boolean std=InfoTitoloSelezionabileFactory.std && !Util.isCliente0();
		if (std){
			for (Iterator iterator1 = getPortafoglioSelezionato().getSaldi().iterator(); iterator1.hasNext();) {
				SaldoSuitability saldoPortafoglioSelezionato = (SaldoSuitability) iterator1.next();
				for (Iterator iterator2 = getPortafoglioSelezionatoDelta().getSaldi().iterator(); iterator2.hasNext();) {
					SaldoSuitability saldoPortafoglioSelezionatoDelta = (SaldoSuitability) iterator2.next();
					String codiceCompleto = saldoPortafoglioSelezionato.getCodiceCompleto();
					if (StringUtil.isStringNotEmpty(codiceCompleto) && 
							codiceCompleto.equalsIgnoreCase(saldoPortafoglioSelezionatoDelta.getCodiceCompleto()) && 
							saldoPortafoglioSelezionato.getCtv()>=0 && 
							(Util.isCliente16() || Double.isNaN(saldoPortafoglioSelezionatoDelta.getCtv())) && 
							!getInfoTitoliSelezionabiliMap().containsKey(codiceCompleto)){
						InfoTitoloSelezionabile infoTitoloSelezionabile = InfoTitoloSelezionabileFactory.getInstance().getInfoTitoloSelezionabileImplDaPtf(saldoPortafoglioSelezionato,codiceCompleto,saldoPortafoglioSelezionato,this);
						if (infoTitoloSelezionabile!=null){							
								int titoloVincoloCommerciale = infoTitoloSelezionabile.isTitoloInVincoloCommerciale()?1:0;
								TitoloMassimoAllocabile titoloMassimoAllocabile = Util.isCliente12()?new TitoloMassimoAllocabile(saldoPortafoglioSelezionato,titoloVincoloCommerciale):new TitoloMassimoAllocabile(codiceCompleto,titoloVincoloCommerciale);
								infoTitoloSelezionabile.setTitoloMassimoAllocabile(titoloMassimoAllocabile);
								getInfoTitoliSelezionabiliMap().put(codiceCompleto, infoTitoloSelezionabile);
								listaTitoliMassimoAllocabile.add(titoloMassimoAllocabile);
						}
					}
				}
			}			
		}
	}
	
	/**
	 * ISIN-type items that are not yet mapped go through the factory; for Util.isCliente0() and
	 * Util.isCliente9(), only titles with product parameters are kept, and ctv51 is copied from
	 * the item. Every other item with a non-blank value is handed to the non-ISIN builder, which
	 * returns an empty list for ISIN-type or already-mapped ISIN items, so those add nothing.
	 */
	private void determinaListaTitoliMassimoAllocabileDaListaTitoliSelezionabili(List<TitoloMassimoAllocabile> listaTitoliMassimoAllocabile,List<ListaItem> listaTitoliSelezionabili) throws RiskEngineException {
		
		for (ListaItem listaItem : listaTitoliSelezionabili) {
			String attributo=listaItem.getAttributo();
			String valore=listaItem.getValore();
			Double ctv51=listaItem.getCtv51();
			
			if ((attributo==null || "ISIN".equals(attributo) || attributo.trim().length()==0) && valore!=null && valore.trim().length()!=0 && !getInfoTitoliSelezionabiliMap().containsKey(valore)){
				InfoTitoloSelezionabile infoTitoloSelezionabile = InfoTitoloSelezionabileFactory.getInstance().getInfoTitoloSelezionabileImplDaListaTitoli(valore,this);
				if (infoTitoloSelezionabile!=null){
					//per cliente0 e cliente9 si considerano solo i titoli con parametri prodotto
					if (!Util.isCliente0() && !Util.isCliente9() || (infoTitoloSelezionabile.getParametriProdottoTitolo()!=null)){
							int titoloVincoloCommerciale = infoTitoloSelezionabile.isTitoloInVincoloCommerciale()?1:0;
							TitoloMassimoAllocabile titoloMassimoAllocabile = Util.isCliente12()?new TitoloMassimoAllocabile(infoTitoloSelezionabile.getSaldo(),titoloVincoloCommerciale):new TitoloMassimoAllocabile(valore,titoloVincoloCommerciale);
							titoloMassimoAllocabile.setCtv51(ctv51);				
							infoTitoloSelezionabile.setTitoloMassimoAllocabile(titoloMassimoAllocabile);
							getInfoTitoliSelezionabiliMap().put(valore, infoTitoloSelezionabile);
							listaTitoliMassimoAllocabile.add(titoloMassimoAllocabile);
					}
				}
			} 
			else{	
	
				if (valore!=null && valore.trim().length()!=0)
					listaTitoliMassimoAllocabile.addAll(determinaListaTitoliMassimoAllocabileNonPerIsinDaStrategia(attributo,valore));
			}
		}
	}

	@Override
	public PortafoglioModelloPPE getPtfModello() {
		return ptfModello;
	}

	@Override
	public Strategia getStrategiaEffettiva() {
		return strategiaEffettiva;
	}

	@Override
	public void setPtfModello(PortafoglioModelloPPE ptfModello) {
		this.ptfModello = ptfModello;
	}

	@Override
	public void setStrategiaEffettiva(Strategia strategia) {
		this.strategiaEffettiva = strategia;
	}

	public void setParametriPicking(ParametriPicking parametriPicking) {
		this.parametriPicking = parametriPicking;
	}

	public ParametriPicking getParametriPicking() {
		return parametriPicking;
	}

	public void setDataRichiestaFormattata(int dataRichiestaFormattata) {
		this.dataRichiestaFormattata = dataRichiestaFormattata;
	}

	public int getDataRichiestaFormattata() {
		return dataRichiestaFormattata;
	}

	public XMLWriter getXMLWriter() {
		// Each call returns a new writer instance.
		return new XMLWriterRichiesta54();
	}

	public void setMigliorativaAderenzaPresenteInRichiesta(
			boolean migliorativaAderenzaPresenteInRichiesta) {
		this.migliorativaAderenzaPresenteInRichiesta = migliorativaAderenzaPresenteInRichiesta;
	}

	public boolean isMigliorativaAderenzaPresenteInRichiesta() {
		return migliorativaAderenzaPresenteInRichiesta;
	}

	public void setPtfOld(PtfIsr ptfOld) {
		this.ptfOld = ptfOld;
	}

	/**
	 * Rebuilt on every call, replacing any value given to setPtfOld: it holds the selected saldi
	 * with ctv above 0, passed to add without calling clone.
	 */
	public PtfIsr getPtfOld() {
		ptfOld = new PtfIsr();
		SaldoSuitability saldoSuitability = null;
		for (Iterator it=portafoglioSelezionato.getSaldi().iterator(); it.hasNext();){
			saldoSuitability=(SaldoSuitability)it.next();
			if (saldoSuitability.getCtv()>0)
				ptfOld.add(saldoSuitability);
		}
		
		return ptfOld;
	}

	public void setPortafoglioSelezionatoDelta(
			PtfIsr portafoglioSelezionatoDelta) {
		this.portafoglioSelezionatoDelta = portafoglioSelezionatoDelta;
	}

	public PtfIsr getPortafoglioSelezionatoDelta() {
		return portafoglioSelezionatoDelta;
	}

	public void setPtfModelloMigliorativo(PortafoglioModelloPPE ptfModelloMigliorativo) {
		this.ptfModelloMigliorativo = ptfModelloMigliorativo;
	}

	public PortafoglioModelloPPE getPtfModelloMigliorativo() {
		return ptfModelloMigliorativo;
	}

	public void setPtfMantengo(PtfIsr ptfMantengo) {
		this.ptfMantengo =ptfMantengo;
	}
	public PtfIsr getPtfMantengo() {
		if (ptfMantengo==null){
			ptfMantengo = determinaPtfMantengoPropostaManuale();
		}
		return ptfMantengo;
	}

	
	/**
	 * Pairs selected and delta saldi by codice and secondoCodice outside std mode, or by
	 * codiceCompleto in std mode, and only for selected saldi with positive ctv. A non-positive
	 * delta is a reduction, so ctv 1000 with delta -300 keeps 700, and delta -1500 keeps 0, which
	 * is dropped. A positive delta keeps the full 1000. A NaN delta fails the <= 0 test and also
	 * keeps the full ctv.
	 */
	private PtfIsr determinaPtfMantengoPropostaManuale() {
		PtfIsr ptfMantengoPropostaManuale = new PtfIsr();
		
		for (Iterator iterator1 = getPortafoglioSelezionato().getSaldi().iterator(); iterator1.hasNext();){
			SaldoSuitability saldoPortafoglioSelezionato = (SaldoSuitability) iterator1.next();
			
			for (Iterator iterator2 = getPortafoglioSelezionatoDelta().getSaldi().iterator(); iterator2.hasNext();){
				SaldoSuitability saldoPortafoglioSelezionatoDelta = (SaldoSuitability) iterator2.next();
				if (( !InfoTitoloSelezionabileFactory.std && saldoPortafoglioSelezionato.getCodice().equalsIgnoreCase(saldoPortafoglioSelezionatoDelta.getCodice()) && saldoPortafoglioSelezionato.getSecondoCodice().equalsIgnoreCase(saldoPortafoglioSelezionatoDelta.getSecondoCodice()) ||
						   InfoTitoloSelezionabileFactory.std && saldoPortafoglioSelezionato.getCodiceCompleto().equalsIgnoreCase(saldoPortafoglioSelezionatoDelta.getCodiceCompleto()) ) && saldoPortafoglioSelezionato.getCtv()>0){
					double ctvMantengo;
					if (saldoPortafoglioSelezionatoDelta.getCtv() <= 0){
						ctvMantengo=Math.max(0,saldoPortafoglioSelezionato.getCtv() + saldoPortafoglioSelezionatoDelta.getCtv());
					}
					else{
						ctvMantengo = Math.max(0,saldoPortafoglioSelezionato.getCtv());
					}
					if(ctvMantengo>0){
						SaldoSuitability newSaldo = (SaldoSuitability)saldoPortafoglioSelezionato.clone();  
						newSaldo.setCtv(ctvMantengo);
						ptfMantengoPropostaManuale.add(newSaldo);
					}
				}
			}
		}
		return ptfMantengoPropostaManuale;
	}

	
	/**
	 * Uses the same pairing rule, but keeps only positions with positive ctv whose delta equals 0
	 * according to EngineUtils.areEqual, each copied at its full current ctv.
	 */
	private PtfIsr determinaPtfMantengoEsattoPropostaManuale() {
		PtfIsr ptfMantengoEsattoPropostaManuale = new PtfIsr();
		
		for (Iterator iterator1 = getPortafoglioSelezionato().getSaldi().iterator(); iterator1.hasNext();){
			SaldoSuitability saldoPortafoglioSelezionato = (SaldoSuitability) iterator1.next();
			
			for (Iterator iterator2 = getPortafoglioSelezionatoDelta().getSaldi().iterator(); iterator2.hasNext();){
				SaldoSuitability saldoPortafoglioSelezionatoDelta = (SaldoSuitability) iterator2.next();
				if (( !InfoTitoloSelezionabileFactory.std && saldoPortafoglioSelezionato.getCodice().equalsIgnoreCase(saldoPortafoglioSelezionatoDelta.getCodice()) && 
						saldoPortafoglioSelezionato.getSecondoCodice().equalsIgnoreCase(saldoPortafoglioSelezionatoDelta.getSecondoCodice()) ||
						   InfoTitoloSelezionabileFactory.std && saldoPortafoglioSelezionato.getCodiceCompleto().equalsIgnoreCase(saldoPortafoglioSelezionatoDelta.getCodiceCompleto())) 
						    && saldoPortafoglioSelezionato.getCtv()>0 ){
					if (EngineUtils.areEqual(saldoPortafoglioSelezionatoDelta.getCtv(), 0.0)){
						SaldoSuitability newSaldo = (SaldoSuitability)saldoPortafoglioSelezionato.clone();  
						newSaldo.setCtv(saldoPortafoglioSelezionato.getCtv());
						ptfMantengoEsattoPropostaManuale.add(newSaldo);
					}
				}
			}
		}
		return ptfMantengoEsattoPropostaManuale;
	}
	
	
	

	public void setPtfDeltaVincolato(PtfIsr ptfDeltaVincolato) {
		this.ptfDeltaVincolato =ptfDeltaVincolato;
	}
	public PtfIsr getPtfDeltaVincolato() {
		if (ptfDeltaVincolato==null){
			ptfDeltaVincolato=determinaPtfDeltaVincolatoPropostaManuale();
		}
		return ptfDeltaVincolato;
	}

	
	/**
	 * Keeps pairs whose selected ctv equals 0 and whose delta is positive, so it lists only new
	 * purchases: a saldo with ctv 0 and delta 500 is copied with ctv 500.
	 */
	private PtfIsr determinaPtfDeltaVincolatoPropostaManuale() {
		PtfIsr ptfDeltaVincolatoPropostaManuale = new PtfIsr();
		
		for (Iterator iterator1 = getPortafoglioSelezionato().getSaldi().iterator(); iterator1.hasNext();){
			SaldoSuitability saldoPortafoglioSelezionato = (SaldoSuitability) iterator1.next();
			
			for (Iterator iterator2 = getPortafoglioSelezionatoDelta().getSaldi().iterator(); iterator2.hasNext();){
				SaldoSuitability saldoPortafoglioSelezionatoDelta = (SaldoSuitability) iterator2.next();
				if (( !InfoTitoloSelezionabileFactory.std && saldoPortafoglioSelezionato.getCodice().equalsIgnoreCase(saldoPortafoglioSelezionatoDelta.getCodice()) && 
						saldoPortafoglioSelezionato.getSecondoCodice().equalsIgnoreCase(saldoPortafoglioSelezionatoDelta.getSecondoCodice()) ||
						   InfoTitoloSelezionabileFactory.std && saldoPortafoglioSelezionato.getCodiceCompleto().equalsIgnoreCase(saldoPortafoglioSelezionatoDelta.getCodiceCompleto()))
						   && EngineUtils.areEqual(saldoPortafoglioSelezionato.getCtv(), 0.0) ){
					if (saldoPortafoglioSelezionatoDelta.getCtv() > 0){						
						SaldoSuitability newSaldo = (SaldoSuitability)saldoPortafoglioSelezionato.clone();  
						newSaldo.setCtv(saldoPortafoglioSelezionatoDelta.getCtv());
						ptfDeltaVincolatoPropostaManuale.add(newSaldo);
					}
				}
			}
		}
		return ptfDeltaVincolatoPropostaManuale;
	}
	public void setPtfSelezionato(PtfIsr ptfSelezionato) {
		this.ptfSelezionato = ptfSelezionato;
	}
	
	/**
	 * Rebuilds on every call without touching the cached ptfSelezionato, but for clients 12 and 21
	 * the rebuild still overwrites franchigiaDisponibile and ctvPrest.
	 */
	public PtfIsr getPtfSelezionatoRic() {
		return determinaPtfSelezionatoPropostaManuale();
	}
	
	public PtfIsr getPtfSelezionato() {
		if (ptfSelezionato==null){
			ptfSelezionato = determinaPtfSelezionatoPropostaManuale();
		}
		return ptfSelezionato;
	}
	
	
	/**
	 * For each selected saldo, the first matching delta saldo that yields a result is combined
	 * with it (ctv and quantity are added), and the break stops the search. Outside std mode the
	 * delta must not be NaN and the sum must be at least 0. In std mode a NaN delta keeps the
	 * current ctv, and a NaN delta quantity counts as 0. Example: ctv 1000, qty 10 with delta
	 * -400, -4 gives 600, 6; delta -1200 yields nothing, and a selected saldo with no usable match
	 * is left out.
	 */
	private PtfIsr determinaPtfSelezionatoPropostaManuale() {
		PtfIsr ptfSelezionatoPropostaManuale = new PtfIsr();
		double ctvFIDT = 0.0;
		double ctvPrestMPS = 0.0;
		
		for (Iterator iterator1 = getPortafoglioSelezionato().getSaldi().iterator(); iterator1.hasNext();){
			SaldoSuitability saldoPortafoglioSelezionato = (SaldoSuitability) iterator1.next();		
			for (Iterator iterator2 = getPortafoglioSelezionatoDelta().getSaldi().iterator(); iterator2.hasNext();){
				SaldoSuitability saldoPortafoglioSelezionatoDelta = (SaldoSuitability) iterator2.next();
				SaldoSuitability newSaldo=null;
				if (!InfoTitoloSelezionabileFactory.std && saldoPortafoglioSelezionato.getCodice().equalsIgnoreCase(saldoPortafoglioSelezionatoDelta.getCodice()) && 
						saldoPortafoglioSelezionato.getSecondoCodice().equalsIgnoreCase(saldoPortafoglioSelezionatoDelta.getSecondoCodice()) && !Double.isNaN(saldoPortafoglioSelezionatoDelta.getCtv()) && saldoPortafoglioSelezionato.getCtv()+saldoPortafoglioSelezionatoDelta.getCtv()>=0){					
					newSaldo = (SaldoSuitability)saldoPortafoglioSelezionato.clone();
					newSaldo.setCtv(saldoPortafoglioSelezionato.getCtv() + saldoPortafoglioSelezionatoDelta.getCtv()); 
					newSaldo.setQuantita(saldoPortafoglioSelezionato.getQuantita() + saldoPortafoglioSelezionatoDelta.getQuantita());
				} else if (InfoTitoloSelezionabileFactory.std && saldoPortafoglioSelezionato.getCodiceCompleto().equalsIgnoreCase(saldoPortafoglioSelezionatoDelta.getCodiceCompleto())){					
					if (!Double.isNaN(saldoPortafoglioSelezionatoDelta.getCtv()) && saldoPortafoglioSelezionato.getCtv()+saldoPortafoglioSelezionatoDelta.getCtv()>=0){
						newSaldo = (SaldoSuitability)saldoPortafoglioSelezionato.clone();
						newSaldo.setCtv(saldoPortafoglioSelezionato.getCtv() + saldoPortafoglioSelezionatoDelta.getCtv());
						double qtaDelta=Double.isNaN(saldoPortafoglioSelezionatoDelta.getQuantita())?0:saldoPortafoglioSelezionatoDelta.getQuantita();
						newSaldo.setQuantita(saldoPortafoglioSelezionato.getQuantita() + qtaDelta);
					} else if (Double.isNaN(saldoPortafoglioSelezionatoDelta.getCtv())){
						newSaldo = (SaldoSuitability)saldoPortafoglioSelezionato.clone();
						newSaldo.setCtv(saldoPortafoglioSelezionato.getCtv()); 
						double qtaDelta=Double.isNaN(saldoPortafoglioSelezionatoDelta.getQuantita())?0:saldoPortafoglioSelezionatoDelta.getQuantita();
						newSaldo.setQuantita(saldoPortafoglioSelezionato.getQuantita() + qtaDelta);
					}
				}
				
				if (newSaldo!=null){
					// For clients 12 and 21 this accumulates the ctv of saldi whose catalog
					// parameter is FIDT. For saldi whose issuer code differs from "0000012", the
					// CTV_SOTT_PRESTITO property is scaled by the unit value ctv/qty (1 when qty
					// <= 0): ctv 2000, qty 100 and property 30 add 30 * 20 = 600.
					if (Util.isCliente12() || Util.isCliente21()){
						ParametriCatalogo12 p = (ParametriCatalogo12)GestoreSuitability.getInstance().getParametroCatalogo(saldoPortafoglioSelezionato.getSecondoCodice());
						if (p != null){
							if (p.isFIDT())
								ctvFIDT += newSaldo.getCtv();
							if (!"0000012".equals(p.getCodEmittente())){
								Double ctvP = newSaldo.getPropertyAsDouble("CTV_SOTT_PRESTITO");
								if (ctvP != null){
									double ctv = newSaldo.getCtv(), qta = newSaldo.getQuantita(), coeff = qta<=0?1:ctv/qta;
									ctvPrestMPS += ctvP.doubleValue() * coeff;
								}
							}
						}
					}
					newSaldo.trovaTitolo();
					ptfSelezionatoPropostaManuale.add(newSaldo);
					break;
				}
			}
		}

		// Free allowance = max(100000 - ctvFIDT, 0): ctvFIDT 40000 gives 60000, and 150000 gives
		// 0. Other clients leave both fields as they were.
		if (Util.isCliente12() || Util.isCliente21()){
			setFranchigiaDisponibile(new Double(Math.max(100000-ctvFIDT,0)));
			setCtvPrest(new Double(ctvPrestMPS));
		}
		return ptfSelezionatoPropostaManuale;
	}	
	
	public void setImportoInvestibileAggiuntivo(double importoInvestibileAggiuntivo) {
		this.importoInvestibileAggiuntivo = importoInvestibileAggiuntivo;
	}
	
	/**
	 * Computed once as max(0, investable amount - ctv of the kept portfolio), so it first triggers
	 * the lazy build of ptfMantengo: 10000 investable with 7000 kept gives 3000, and 5000 gives 0.
	 * parametriPicking must already hold a non-null investable amount.
	 */
	public double getImportoInvestibileAggiuntivo(){
		if (EngineUtils.areEqual(importoInvestibileAggiuntivo,-1)){
			importoInvestibileAggiuntivo = Math.max(0d,(parametriPicking.getImportoInvestibile().doubleValue() - GestorePortafogliSE.getCtvPtf(getPtfMantengo())));
		}
		return importoInvestibileAggiuntivo;
	}
	
	public void setImportoInvestibileLibero(double importoInvestibileLibero) {
		this.importoInvestibileLibero = importoInvestibileLibero;
	}
	
	/**
	 * Unlike the cached getter, this always recomputes from a fresh selected portfolio, overwrites
	 * the cache, and sums ctv through GestorePortafogliSE rather than the local BigDecimal helper.
	 */
	public void detImportoInvestibileLiberoRic() {
		importoInvestibileLibero = Math.max(0d,(parametriPicking.getImportoInvestibile().doubleValue() - GestorePortafogliSE.getCtvPtf(getPtfSelezionatoRic())));
	}
	
	public double getImportoInvestibileLibero() {
		if (EngineUtils.areEqual(importoInvestibileLibero,-1)){
			// The subtraction is done in BigDecimal. BigDecimal.valueOf uses each double's
			// shortest decimal form, so 0.3 - 0.1 gives exactly 0.2 instead of
			// 0.19999999999999998; the result is then clamped at 0.
			importoInvestibileLibero = Math.max(0d,BigDecimal.valueOf(parametriPicking.getImportoInvestibile().doubleValue()).subtract(BigDecimal.valueOf(getCtvPtf(getPtfSelezionato()))).doubleValue());
		
		}
		return importoInvestibileLibero;
	}
	
	/**
	 * Returns 0 for a null portfolio, null saldi or empty saldi, and otherwise adds the ctv values
	 * in BigDecimal. BigDecimal.valueOf throws NumberFormatException on a NaN or infinite ctv, and
	 * every saldo must be a SaldoSuitability.
	 */
	private double getCtvPtf(PTF ptf) {
		if (ptf == null || ptf.getSaldi() == null || ptf.getSaldi().isEmpty())
			return 0d;
		BigDecimal ctvPtf=BigDecimal.valueOf(0.0);
		for (Iterator iterator = ptf.getSaldi().iterator(); iterator.hasNext();) {
			SaldoSuitability saldoSuitability = (SaldoSuitability) iterator .next();
			ctvPtf = ctvPtf.add(BigDecimal.valueOf(saldoSuitability.getCtv()));
		}
		return ctvPtf.doubleValue();
	}

	public void setPtfMantengoEsatto(PtfIsr ptfMantengoEsatto) {
		this.ptfMantengoEsatto =ptfMantengoEsatto;
	}
	
	public PtfIsr getPtfMantengoEsatto() {
		if (ptfMantengoEsatto==null){
			ptfMantengoEsatto=determinaPtfMantengoEsattoPropostaManuale();
		}
		return ptfMantengoEsatto;
	}

	public void setListaTitoliMassimoAllocabileDominio(
			List<TitoloMassimoAllocabile> listaTitoliMassimoAllocabileDominio) {
		this.listaTitoliMassimoAllocabileDominio = listaTitoliMassimoAllocabileDominio;
	}

	/**
	 * Built once from infoTitoliSelezionabiliMap, so the candidate lists must be derived before
	 * the first call. Because the map is a HashMap, the order of the resulting list is
	 * unspecified.
	 */
	public List<? extends TitoloMassimoAllocabileI> getListaTitoliMassimoAllocabileDominio() {
		if (listaTitoliMassimoAllocabileDominio==null){
			listaTitoliMassimoAllocabileDominio=determinaListaTitoliMassimoAllocabileDominio();
		}
		return listaTitoliMassimoAllocabileDominio;
	}

	private List<TitoloMassimoAllocabile> determinaListaTitoliMassimoAllocabileDominio() {
			// Fills the exclusion set as a side effect, and only on the first call, since the
			// domain list is cached afterwards.
			determinaTitoliDaEscludereDaMassimoAllocabileDominio();
		List<TitoloMassimoAllocabile> listaTitoliMassimoAllocabileDominio=new ArrayList<TitoloMassimoAllocabile>();
		for(Iterator<InfoTitoloSelezionabile> it = getInfoTitoliSelezionabiliMap().values().iterator(); it.hasNext(); ) {
			InfoTitoloSelezionabile infoTitoloSelezionabile = it.next();
			// With stdMin every mapped title passes. Otherwise a title must be network-compatible,
			// risk-managed and suitable for the test portfolio, and must not be excluded, mapped
			// to an excluded asset class or picked in earlier iterations. The mantengo-esatto
			// clause simplifies to "not from strategy, or not exactly kept".
			if (InfoTitoloSelezionabileFactory.stdMin || (
					   infoTitoloSelezionabile.isTitoloConBancaReteCompatibileConBancaReteInRichiesta() 
					&& infoTitoloSelezionabile.isTitoloGestitoLatoRischio() 
					&& infoTitoloSelezionabile.isAdeguatoControlloSuitabilityPerPtfTest() 
					&& ((!infoTitoloSelezionabile.isTitoloMantengoEsatto() && isListaTitoliMassimoAllocabilePerIsinDaStrategia() ) || !isListaTitoliMassimoAllocabilePerIsinDaStrategia())
					&& !infoTitoloSelezionabile.isTitoloInVincoloEsclusione()
					&& !infoTitoloSelezionabile.isTitoloMappatoPerVincoloEsclusioneACinRichiesta()
					&& !infoTitoloSelezionabile.isTitoloSelezionatoInIterazioniPrecedenti())){
				TitoloMassimoAllocabile titoloMassimoAllocabile = infoTitoloSelezionabile.getTitoloMassimoAllocabile();
				// Infos registered without a TitoloMassimoAllocabile are skipped, even when they
				// pass the filter.
				if (titoloMassimoAllocabile != null){
						listaTitoliMassimoAllocabileDominio.add(titoloMassimoAllocabile);
				}
			}
			else{
				LOGGER.debug("Titolo "+infoTitoloSelezionabile.getCodiceCompleto()+" escluso da massimo investibile: compatibile bancarete:"+infoTitoloSelezionabile.isTitoloConBancaReteCompatibileConBancaReteInRichiesta()+", presente in vincolo esclusione:"+!infoTitoloSelezionabile.isTitoloInVincoloEsclusione());
			}				
		}
		return listaTitoliMassimoAllocabileDominio;
	}

	/**
	 * Runs only for the client list shown. A title goes into the set unless it passes every check,
	 * which adds illiquidity, minimum lot and client-specific tests to the domain filter's
	 * conditions. For clients 16, 21 and 18, the info must be of the matching
	 * InfoTitoloSelezionabile subclass, or the cast throws ClassCastException.
	 */
	private void determinaTitoliDaEscludereDaMassimoAllocabileDominio(){
		//calcolo lista titoli da escludere da DMA. riempo set
		if (Util.isCliente2() || Util.isCliente6() || Util.isCliente9() || Util.isCliente12() || Util.isCliente21() || Util.isCliente13()
				|| Util.isCliente14() || Util.isCliente16() || Util.isCliente18() || Util.isClienteDemo52()){
			for(Iterator<InfoTitoloSelezionabile> it = getInfoTitoliSelezionabiliMap().values().iterator(); it.hasNext(); ) {
				InfoTitoloSelezionabile infoTitoloSelezionabile = it.next();
				if (!(
						infoTitoloSelezionabile.isTitoloPropIlliq() 
						&&infoTitoloSelezionabile.isLottoMinScatAssComp()
						&& infoTitoloSelezionabile.isTitoloConBancaReteCompatibileConBancaReteInRichiesta()
						&& infoTitoloSelezionabile.isTitoloGestitoLatoRischio()
						&& infoTitoloSelezionabile.isAdeguatoControlloSuitabilityPerPtfTest() 
						&& ((!infoTitoloSelezionabile.isTitoloMantengoEsatto() && isListaTitoliMassimoAllocabilePerIsinDaStrategia() ) || !isListaTitoliMassimoAllocabilePerIsinDaStrategia())
						&& !infoTitoloSelezionabile.isTitoloInVincoloEsclusione()
						&& !infoTitoloSelezionabile.isTitoloMappatoPerVincoloEsclusioneACinRichiesta()
						&& ((!infoTitoloSelezionabile.isTitoloMappatoAssetTypeAltro() && (Util.isCliente2() || Util.isCliente9() || Util.isCliente12() || Util.isCliente21() || Util.isCliente13()|| Util.isCliente14() || Util.isCliente16() || Util.isCliente18() || Util.isClienteDemo52() ||
								   "1P".equalsIgnoreCase(getTipoAderenza()) || "1R".equalsIgnoreCase(getTipoAderenza())))||(Util.isCliente2() || Util.isCliente9() || Util.isCliente12() || Util.isCliente21() || Util.isCliente13()|| Util.isCliente14() || Util.isCliente16() || Util.isCliente18() || Util.isClienteDemo52() ||
								   "2P".equalsIgnoreCase(getTipoAderenza()) || "2R".equalsIgnoreCase(getTipoAderenza())))
						&& (!infoTitoloSelezionabile.isTitoloSelezionatoInIterazioniPrecedenti())
						&& (!Util.isCliente16() || (((InfoTitoloSelezionabile16)infoTitoloSelezionabile).isTitoloCompatibileConModalitaRichiesta())) 
						&& (!Util.isCliente21() || !((InfoTitoloSelezionabile21)infoTitoloSelezionabile).isTitoloFuoriPerimetro()) 
						&& (!Util.isCliente18() || (((InfoTitoloSelezionabile18)infoTitoloSelezionabile).isTitoloCompatibileProfiloRischio()))
				)
					){
							LOGGER.debug("titolo aggiunto in lista eclusione da test massimo allocabile: "+infoTitoloSelezionabile.getCodiceCompleto()+" compatibilePerBancaRete:"+infoTitoloSelezionabile.isTitoloConBancaReteCompatibileConBancaReteInRichiesta()+" adeguatoPerSuitability:"+infoTitoloSelezionabile.isAdeguatoControlloSuitabilityPerPtfTest()+" mappatura su altro troppo elevata:"+infoTitoloSelezionabile.isTitoloMappatoAssetTypeAltro());
							titoliDaEscludereDaMassimoAllocabileDominioSet.add(infoTitoloSelezionabile.getCodiceCompleto());
				}
			}
		}		
	}

	public void setInfoTitoliSelezionabiliMap(
			Map<String, InfoTitoloSelezionabile> infoTitoliSelezionabiliMap) {
		this.infoTitoliSelezionabiliMap = infoTitoliSelezionabiliMap;
	}

	public Map<String, InfoTitoloSelezionabile> getInfoTitoliSelezionabiliMap() {
		return infoTitoliSelezionabiliMap;
	}
	
	/**
	 * Copies every saldo of the selected portfolio, then adds one minimum lot of the given title.
	 * If the title is already held, its copy grows by the lot (5000 held with a lot of 1000
	 * becomes 6000), and its valore richiesta and quantity are updated. Otherwise a copy of the
	 * given saldo is added with ctv equal to the lot and valore richiesta 0. A title missing from
	 * the map gets a fresh info object just to read the lot.
	 */
	public PtfIsr getPtfTestDaPtfSelezionato12(SaldoSuitability saldo) throws RiskEngineException{
		PtfIsr ptfTestDaPtfSelezionato = new PtfIsr();
		for(Iterator<Saldo> it2 = getPtfSelezionato().getSaldi().iterator(); it2.hasNext(); ) {
			SaldoSuitability sc1 = (SaldoSuitability)it2.next();
			SaldoSuitability newSaldo = (SaldoSuitability)sc1.clone();
			ptfTestDaPtfSelezionato.add(newSaldo);
		}
		String codiceTitolo = saldo.getCodiceCompleto();
		InfoTitoloSelezionabile infoTitoloSelezionabile = getInfoTitoliSelezionabiliMap().get(codiceTitolo);
		if (infoTitoloSelezionabile == null){
			infoTitoloSelezionabile = new InfoTitoloSelezionabile(this, saldo, false);
		}
		double lm = infoTitoloSelezionabile.getLottoMinimoPerSimulazioniPreInit();
		double ctv = lm, vr = 0d;
		if (GestoreTitoli.getInstance().isTitoloInPtf(ptfTestDaPtfSelezionato, codiceTitolo)){
			for(Iterator<Saldo> it2 = ptfTestDaPtfSelezionato.getSaldi().iterator(); it2.hasNext(); ) {
				SaldoSuitability sc2 = (SaldoSuitability)it2.next();
				if (sc2.getCodiceCompleto().equalsIgnoreCase(codiceTitolo)){
					ctv = sc2.getCtv() + lm;
					vr = GestorePPEUtils.getValoreRichiesta(sc2.getSecondoCodice(), ctv, 0d);
					sc2.setValoreRichiesta(vr);
					sc2.setCtv(ctv);				
					GestorePPEUtils.updQty(getPortafoglioSelezionato(), sc2, null);
					return ptfTestDaPtfSelezionato;
				}
			}
		}
		SaldoSuitability saldoTitoloTest = (SaldoSuitability)saldo.clone();
		saldoTitoloTest.setCtv(ctv);
		saldoTitoloTest.setValoreRichiesta(vr);
		ptfTestDaPtfSelezionato.add(saldoTitoloTest);
		return ptfTestDaPtfSelezionato;
	}
	
	/**
	 * Same construction as getPtfTestDaPtfSelezionato12, but the title's ctv is replaced by the
	 * given ctv rather than increased by a lot.
	 */
	public PtfIsr getPtfTestDaPtfSelezionatoCheckFin12(SaldoSuitability saldo, double ctv) throws RiskEngineException{
		PtfIsr ptfTestDaPtfSelezionato = new PtfIsr();
		for(Iterator<Saldo> it2 = getPtfSelezionato().getSaldi().iterator(); it2.hasNext(); ) {
			SaldoSuitability sc1 = (SaldoSuitability)it2.next();
			SaldoSuitability newSaldo = (SaldoSuitability)sc1.clone();
			ptfTestDaPtfSelezionato.add(newSaldo);
		}
		String codiceTitolo = saldo.getCodiceCompleto();
		double vr = 0d;
		if (GestoreTitoli.getInstance().isTitoloInPtf(ptfTestDaPtfSelezionato, codiceTitolo)){
			for(Iterator<Saldo> it2 = ptfTestDaPtfSelezionato.getSaldi().iterator(); it2.hasNext(); ) {
				SaldoSuitability sc2 = (SaldoSuitability)it2.next();
				if (sc2.getCodiceCompleto().equalsIgnoreCase(codiceTitolo)){
					vr = GestorePPEUtils.getValoreRichiesta(sc2.getSecondoCodice(), ctv, 0d);
					sc2.setValoreRichiesta(vr);
					sc2.setCtv(ctv);				
					GestorePPEUtils.updQty(getPortafoglioSelezionato(), sc2, null);
					return ptfTestDaPtfSelezionato;
				}
			}
		}
		SaldoSuitability saldoTitoloTest = (SaldoSuitability)saldo.clone();
		saldoTitoloTest.setCtv(ctv);
		saldoTitoloTest.setValoreRichiesta(vr);
		ptfTestDaPtfSelezionato.add(saldoTitoloTest);
		return ptfTestDaPtfSelezionato;
	}
	
	/**
	 * Builds the same lot test portfolio and adds a fictitious saldo, coded from
	 * ISIN_FITTIZIO_PREST_TIT_RC, that carries getCtvPrest(). ctvPrest must therefore already be
	 * set, for example by building the selected portfolio for clients 12 or 21. If cloning fails,
	 * an empty portfolio is used, so only the fictitious saldo remains.
	 */
	public PtfIsr getPtfTestDaPtfSelezionato12RC(SaldoSuitability saldo) throws RiskEngineException{
		PtfIsr ptfTestDaPtfSelezionato = getPtfTestDaPtfSelezionato12(saldo);
		PtfIsr ptfTestDaPtfSelezionatoRC = null;
		try {
			ptfTestDaPtfSelezionatoRC = (PtfIsr)ptfTestDaPtfSelezionato.clone();
		} catch (CloneNotSupportedException e) {
			NullLogger.getLogger("").debug(null,e);
		}
		if (ptfTestDaPtfSelezionatoRC == null)
			ptfTestDaPtfSelezionatoRC = new PtfIsr();
		SaldoSuitability sf = new SaldoSuitability();
		sf.setCodice(SEVariablesI.ISIN_FITTIZIO_PREST_TIT_RC.getValue());
		sf.setSecondoCodice(SEVariablesI.ISIN_FITTIZIO_PREST_TIT_RC.getValue());
		sf.setCtv(getCtvPrest());
		ptfTestDaPtfSelezionatoRC.add(sf);
		LOGGER.debug("***PTF TEST SIM RC PER TITOLO "+saldo.getCodiceCompleto()+" ***");
		if (LOGGER.isDebugEnabled()){
			for (Iterator iterator = ptfTestDaPtfSelezionatoRC.getSaldi().iterator(); iterator.hasNext();) {
				SaldoSuitability s = (SaldoSuitability) iterator.next();
				LOGGER.debug(s.getCodiceCompleto()+" "+s.getCtv());
			}
		}
		return ptfTestDaPtfSelezionatoRC;
	}
	
	/**
	 * Overloads default attivaCheckCash to false, and the three-code form also defaults
	 * sommaLottoMinimo to false.
	 */
	public PtfIsr getPtfTestDaPtfSelezionato(String primoCodice, String secondoCodice, String codiceCompleto, boolean sommaLottoMinimo) throws RiskEngineException{
		return getPtfTestDaPtfSelezionato(primoCodice,secondoCodice,codiceCompleto,false,sommaLottoMinimo);
	}
	public PtfIsr getPtfTestDaPtfSelezionato(String primoCodice, String secondoCodice, String codiceCompleto) throws RiskEngineException{
		return getPtfTestDaPtfSelezionato(primoCodice,secondoCodice,codiceCompleto,false,false);
	}
	
	/**
	 * Returns null when the factory gives no info for the title, or when attivaCheckCash is set
	 * and the free investable amount is below the minimum lot. In std mode the title is keyed by
	 * codiceCompleto; otherwise it is keyed by secondoCodice.
	 */
	public PtfIsr getPtfTestDaPtfSelezionato(String primoCodice, String secondoCodice, String codiceCompleto, boolean attivaCheckCash, boolean sommaLottoMinimo) throws RiskEngineException{
		String codiceTitolo = InfoTitoloSelezionabileFactory.std?codiceCompleto:secondoCodice;
		InfoTitoloSelezionabile infoTitoloSelezionabile = InfoTitoloSelezionabileFactory.getInstance().getInfoTitoloSelezionabileImplPerPtfSelezionato(codiceCompleto,primoCodice,secondoCodice,this); 
		if (infoTitoloSelezionabile==null)
			return null;
		// Only a request whose getCod() returns "54" uses the plain pre-init lot; a subclass that
		// returns another code gets the portfolio-dependent ...PreInit56 lot.
		double lm = getCod().equals(COD)?infoTitoloSelezionabile.getLottoMinimoPerSimulazioniPreInit():infoTitoloSelezionabile.getLottoMinimoPerSimulazioniPreInit56(getPortafoglioSelezionato(),codiceCompleto);
		if (attivaCheckCash && getImportoInvestibileLibero() < lm)
			return null;
		
		PtfIsr ptfTestDaPtfSelezionato = new PtfIsr();
		for (Iterator it = getPtfSelezionato().getSaldi().iterator(); it.hasNext();) {
			SaldoSuitability saldo = (SaldoSuitability) it.next();
			// Outside std mode, a title already in the selected portfolio returns the cached
			// selected portfolio itself, not a copy, so a caller that changes it changes the
			// cache.
			if (!InfoTitoloSelezionabileFactory.std && saldo.getCodice().equalsIgnoreCase(primoCodice) && saldo.getSecondoCodice().equalsIgnoreCase(secondoCodice)){
				return getPtfSelezionato();
			}
			SaldoSuitability newSaldo = (SaldoSuitability)saldo.clone();
			ptfTestDaPtfSelezionato.add(newSaldo);
		}
		
		double ctv = lm;
		if (InfoTitoloSelezionabileFactory.std && GestoreTitoli.getInstance().isTitoloInPtf(ptfTestDaPtfSelezionato, codiceCompleto)){
			for(Iterator<Saldo> it2 = ptfTestDaPtfSelezionato.getSaldi().iterator(); it2.hasNext(); ) {
				SaldoSuitability saldo = (SaldoSuitability)it2.next();
				if (saldo.getCodiceCompleto().equalsIgnoreCase(codiceCompleto)){
					// By default the held ctv is replaced by one lot; with sommaLottoMinimo it is
					// increased by the lot. With 4000 held and a lot of 500, the result is 500 or
					// 4500. The quantity is set to 0 before GestorePPEUtils.updQty runs.
					boolean soloLm = InfoTitoloSelezionabileFactory.std && !sommaLottoMinimo;
					if (soloLm){
						saldo.setCtv(lm);
					} else {
						ctv = saldo.getCtv() + lm;
						saldo.setCtv(ctv);
					}
					saldo.setQuantita(0d);
					double vr = GestorePPEUtils.getValoreRichiesta(codiceTitolo, ctv, 0d);
					saldo.setValoreRichiesta(vr);
					GestorePPEUtils.updQty(getPortafoglioSelezionato(), saldo, null);
					return ptfTestDaPtfSelezionato;
				}
			}
		}	
		// A title that is not held yet is added as a new saldo worth exactly one lot, keyed by
		// codiceTitolo.
		double vr = GestorePPEUtils.getValoreRichiesta(codiceTitolo, ctv, 0d);
		SaldoSuitability saldoTitoloTest = new SaldoSuitability(codiceTitolo, ctv, 0d, vr, null, null);
		GestorePPEUtils.updQty(getPortafoglioSelezionato(), saldoTitoloTest, null);
		
		ptfTestDaPtfSelezionato.add(saldoTitoloTest);
		return ptfTestDaPtfSelezionato;
	}
	
	/**
	 * Copies the test portfolio, but gives the tested title the ctv it has in the ptfOld field,
	 * with valore richiesta and quantity recomputed; all other saldi keep their test values.
	 */
	public PtfIsr determinaPtfOrigPerCheckSuitability12(
			PtfIsr ptfTest, String primoCodiceTitoloTest, String secondoCodiceTitoloTest, String codiceCompletoTitoloTest) {
		PtfIsr ptfOrig = new PtfIsr();
		for (Iterator iterator = ptfTest.getSaldi().iterator(); iterator.hasNext();) {
			SaldoSuitability saldo = (SaldoSuitability) iterator.next();
			SaldoSuitability saldoOrig = (SaldoSuitability)saldo.clone();
			if (saldo.getCodiceCompleto().equalsIgnoreCase(codiceCompletoTitoloTest)){
				double ctv = GestoreTitoli.getInstance().getCtvInPtfCodiceCatalogoCompleto(ptfOld, primoCodiceTitoloTest, secondoCodiceTitoloTest, codiceCompletoTitoloTest);
				saldoOrig.setCtv(ctv); 
				double vr = GestorePPEUtils.getValoreRichiesta(saldoOrig.getSecondoCodice(), ctv, 0d);
				saldoOrig.setValoreRichiesta(vr);
				saldoOrig.setCtv(ctv); 
				GestorePPEUtils.updQty(getPortafoglioSelezionato(), saldoOrig, null);
			}
			ptfOrig.add(saldoOrig);
		}
		return ptfOrig;
	}
	
	/**
	 * Delegates to the four-argument version.
	 */
	public PtfIsr determinaPtfOrigFullPerCheckSuitability(
			PtfIsr ptfTest, String primoCodiceTitoloTest, String secondoCodiceTitoloTest, String codiceCompletoTitoloTest, double ctvMax) {
		CodeUtility.fakeParamsUsage(new Object[]{ctvMax});
		return determinaPtfOrigFullPerCheckSuitability(ptfTest,primoCodiceTitoloTest,secondoCodiceTitoloTest,codiceCompletoTitoloTest);
	}
	
	/**
	 * Every saldo of the test portfolio is reset to its ctv in the ptfOld field. The quantity is
	 * set to 0 first, and GestorePPEUtils.updQty then receives that ctv.
	 */
	public PtfIsr determinaPtfOrigFullPerCheckSuitability(
			PtfIsr ptfTest, String primoCodiceTitoloTest, String secondoCodiceTitoloTest, String codiceCompletoTitoloTest) {
		CodeUtility.fakeParamsUsage(new Object[]{primoCodiceTitoloTest});
		PtfIsr ptfOrig = new PtfIsr();
		for (Iterator iterator = ptfTest.getSaldi().iterator(); iterator.hasNext();) {
			SaldoSuitability saldo = (SaldoSuitability) iterator.next();
			SaldoSuitability saldoOrig = (SaldoSuitability)saldo.clone();
			double ctv = GestoreTitoli.getInstance().getCtvInPtfCodiceCatalogoCompleto(ptfOld, saldo.getCodice(), saldo.getSecondoCodice(), saldo.getCodiceCompleto());
			saldoOrig.setCtv(ctv); 
			saldoOrig.setQuantita(0d);
			GestorePPEUtils.updQty(getPortafoglioSelezionato(), saldoOrig, ctv);
			ptfOrig.add(saldoOrig);
		}
		return ptfOrig;
	}
	
	/**
	 * Keeps the tested title's saldo as it is in the test portfolio; every other saldo is set to
	 * ctv 0 and quantity 0, with valore richiesta recomputed for 0.
	 */
	public PtfIsr determinaPtfDeltaPerCheckSuitability12(
			PtfIsr ptfTest, String primoCodiceTitoloTest, String secondoCodiceTitoloTest, String codiceCompletoTitoloTest) {
		CodeUtility.fakeParamsUsage(new Object[]{primoCodiceTitoloTest});
		PtfIsr ptfDelta = new PtfIsr();
		for (Iterator iterator = ptfTest.getSaldi().iterator(); iterator.hasNext();) {
			SaldoSuitability saldo = (SaldoSuitability) iterator.next();
			SaldoSuitability saldoDelta = (SaldoSuitability)saldo.clone();
			if (!saldo.getCodiceCompleto().equalsIgnoreCase(codiceCompletoTitoloTest)){
				saldoDelta.setCtv(0);
				saldoDelta.setQuantita(0d);
				double vr = GestorePPEUtils.getValoreRichiesta(saldoDelta.getSecondoCodice(), 0, 0d);
				saldoDelta.setValoreRichiesta(vr);
			}
			ptfDelta.add(saldoDelta);
		}
		return ptfDelta;
	}
	
	/**
	 * The tested title gets its existing delta plus its test ctv (delta 200 with test 1000 gives
	 * 1200; a NaN delta gives 1000). Every other saldo keeps its existing delta, with NaN turned
	 * into 0. Matching follows the std and non-std code rules.
	 */
	public PtfIsr determinaPtfDeltaFullPerCheckSuitability(
			PtfIsr ptfTest, String primoCodiceTitoloTest, String secondoCodiceTitoloTest, String codiceCompletoTitoloTest) {
		PtfIsr ptfDelta = new PtfIsr();
		GestoreTitoli gt = GestoreTitoli.getInstance();
		for (Iterator iterator = ptfTest.getSaldi().iterator(); iterator.hasNext();) {
			SaldoSuitability saldo = (SaldoSuitability) iterator.next();
			SaldoSuitability saldoDelta = (SaldoSuitability)saldo.clone();
			double ctvDelta = gt.getCtvInPtfCodiceCatalogoCompleto(getPortafoglioSelezionatoDelta(), saldo.getCodice(), saldo.getSecondoCodice(), saldo.getCodiceCompleto());		
			if (!InfoTitoloSelezionabileFactory.std && saldo.getCodice().equalsIgnoreCase(primoCodiceTitoloTest) && saldo.getSecondoCodice().equalsIgnoreCase(secondoCodiceTitoloTest) ||
				 InfoTitoloSelezionabileFactory.std && saldo.getCodiceCompleto().equalsIgnoreCase(codiceCompletoTitoloTest)){
				double ctv = gt.getCtvInPtfCodiceCatalogoCompleto(ptfTest, saldo.getCodice(), saldo.getSecondoCodice(), saldo.getCodiceCompleto());
				saldoDelta.setCtv(Double.isNaN(ctvDelta)?ctv:ctvDelta + ctv);
			} else {
				saldoDelta.setCtv(Double.isNaN(ctvDelta)?0:ctvDelta);
			}
			saldoDelta.setQuantita(0d);
			GestorePPEUtils.updQty(getPortafoglioSelezionato(), saldoDelta, null);
			ptfDelta.add(saldoDelta);
		}
		return ptfDelta;
	}
	
	/**
	 * The tested title gets ctvM (NaN becomes 0), and only when Util.isCliente16() holds is its
	 * existing delta added: ctvM 800 with delta 300 gives 1100 for that client and 800 otherwise.
	 * Other saldi keep their existing delta, with NaN turned into 0.
	 */
	public PtfIsr determinaPtfDeltaFullPerCheckSuitability(
			PtfIsr ptfTest, String primoCodiceTitoloTest, String secondoCodiceTitoloTest, String codiceCompletoTitoloTest,double ctvM) {
		PtfIsr ptfDelta = new PtfIsr();
		boolean calcoloMaxInvSuSaldiMovimentati = Util.isCliente16(); 
		GestoreTitoli gt = GestoreTitoli.getInstance();
		for (Iterator iterator = ptfTest.getSaldi().iterator(); iterator.hasNext();) {
			SaldoSuitability saldo = (SaldoSuitability) iterator.next();
			SaldoSuitability saldoDelta = (SaldoSuitability)saldo.clone();
			double ctvDelta = gt.getCtvInPtfCodiceCatalogoCompleto(getPortafoglioSelezionatoDelta(), saldo.getCodice(), saldo.getSecondoCodice(), saldo.getCodiceCompleto());		
			double ctvDeltaTotale = 0.0;
			if (!InfoTitoloSelezionabileFactory.std && saldo.getCodice().equalsIgnoreCase(primoCodiceTitoloTest) && saldo.getSecondoCodice().equalsIgnoreCase(secondoCodiceTitoloTest) ||
				 InfoTitoloSelezionabileFactory.std && saldo.getCodiceCompleto().equalsIgnoreCase(codiceCompletoTitoloTest)){
				ctvDeltaTotale = Double.isNaN(ctvM)?0:ctvM;
				if( calcoloMaxInvSuSaldiMovimentati ){
					ctvDeltaTotale += (Double.isNaN(ctvDelta)?0:ctvDelta);
				}
			} else {
				ctvDeltaTotale = Double.isNaN(ctvDelta)?0:ctvDelta;
			}
			saldoDelta.setCtv(ctvDeltaTotale);
			saldoDelta.setQuantita(0d);
			GestorePPEUtils.updQty(getPortafoglioSelezionato(), saldoDelta, ctvDeltaTotale);
			ptfDelta.add(saldoDelta);
		}
		return ptfDelta;
	}
	
	public PtfIsr determinaPtfDeltaPerCheckSuitability(
			PtfIsr ptfTest, String primoCodiceTitoloTest, String secondoCodiceTitoloTest, String codiceCompletoTitoloTest,double ctvMax) {
		PtfIsr ptfDelta = new PtfIsr();
		for (Iterator iterator = ptfTest.getSaldi().iterator(); iterator.hasNext();) {
			SaldoSuitability saldo = (SaldoSuitability) iterator.next();
			SaldoSuitability saldoDelta = (SaldoSuitability)saldo.clone();
			// By De Morgan, this is true for any saldo that is not the tested title under either
			// matching rule, so only the tested title keeps its test ctv.
			if (( InfoTitoloSelezionabileFactory.std || !saldo.getCodice().equalsIgnoreCase(primoCodiceTitoloTest) || 
					   !saldo.getSecondoCodice().equalsIgnoreCase(secondoCodiceTitoloTest) 
				   )&&
				( !InfoTitoloSelezionabileFactory.std || !saldo.getCodiceCompleto().equalsIgnoreCase(codiceCompletoTitoloTest))){
				saldoDelta.setCtv(0);
			}
			ptfDelta.add(saldoDelta);
		}
		return ptfDelta;
	}
	
	/**
	 * For each orig saldo, ctv = max(orig + matching delta, 0): 5000 with delta -6000 gives 0.
	 * Saldi that appear only in ptfDelta are not included.
	 */
	public PtfIsr determinaPtfPerCheckSuitability(PtfIsr ptfOrig,PtfIsr ptfDelta) {
		PtfIsr ptf = new PtfIsr();
		for (Iterator iterator = ptfOrig.getSaldi().iterator(); iterator.hasNext();) {
			SaldoSuitability saldoOrig = (SaldoSuitability) iterator.next();
			SaldoSuitability saldoPtf = (SaldoSuitability)saldoOrig.clone();
			double ctvOrig = saldoOrig.getCtv();
			double ctvDelta = GestoreTitoli.getInstance().getCtvInPtfCodiceCatalogoCompleto(ptfDelta, saldoOrig.getCodice(), saldoOrig.getSecondoCodice(), saldoOrig.getCodiceCompleto());
			double ctvPtf = Math.max(ctvOrig+ctvDelta, 0);
			saldoPtf.setCtv(ctvPtf);
			saldoPtf.setQuantita(0d);
			GestorePPEUtils.updQty(getPortafoglioSelezionato(), saldoPtf, ctvPtf);
			ptf.add(saldoPtf);
		}
		return ptf;
	}
	
	
	public void setResultMap(Map<String, TitoloMassimoAllocabile> resultMap) {
		this.resultMap = resultMap;
	}

	public Map<String, TitoloMassimoAllocabile> getResultMap() {
		return resultMap;
	}

	public void setPtfComponentiDeltaPerVerificaVincoliDeltaCommerciali(PtfIsr ptfComponentiDeltaPerVerificaVincoliDeltaCommerciali) {
		this.ptfComponentiDeltaPerVerificaVincoliDeltaCommerciali = ptfComponentiDeltaPerVerificaVincoliDeltaCommerciali;
	}

	public PtfIsr getPtfComponentiDeltaPerVerificaVincoliDeltaCommerciali() {
		if (ptfComponentiDeltaPerVerificaVincoliDeltaCommerciali==null){
			ptfComponentiDeltaPerVerificaVincoliDeltaCommerciali=determinaPtfComponentiDeltaPerVerificaVincoliDeltaCommerciali();
		}
		return ptfComponentiDeltaPerVerificaVincoliDeltaCommerciali;
	}

	
	/**
	 * Copies every matched pair with ctv set to the delta when it is positive and to 0 otherwise,
	 * so -300 becomes 0 and 400 stays 400. A NaN delta fails the <= 0 test, so the copy takes the
	 * NaN value.
	 */
	private PtfIsr determinaPtfComponentiDeltaPerVerificaVincoliDeltaCommerciali() {
		PtfIsr ptfComponentiDeltaPerVerificaVincoliDeltaCommerciali = new PtfIsr();
		
		for (Iterator iterator1 = getPortafoglioSelezionato().getSaldi().iterator(); iterator1.hasNext();){
			SaldoSuitability saldoPortafoglioSelezionato = (SaldoSuitability) iterator1.next();
			
			for (Iterator iterator2 = getPortafoglioSelezionatoDelta().getSaldi().iterator(); iterator2.hasNext();){
				SaldoSuitability saldoPortafoglioSelezionatoDelta = (SaldoSuitability) iterator2.next();
				if (( !InfoTitoloSelezionabileFactory.std && saldoPortafoglioSelezionato.getCodice().equalsIgnoreCase(saldoPortafoglioSelezionatoDelta.getCodice()) && 
						saldoPortafoglioSelezionato.getSecondoCodice().equalsIgnoreCase(saldoPortafoglioSelezionatoDelta.getSecondoCodice()) ||
						   InfoTitoloSelezionabileFactory.std && saldoPortafoglioSelezionato.getCodiceCompleto().equalsIgnoreCase(saldoPortafoglioSelezionatoDelta.getCodiceCompleto()))){						
					SaldoSuitability newSaldo = (SaldoSuitability)saldoPortafoglioSelezionato.clone();
					if (saldoPortafoglioSelezionatoDelta.getCtv() <= 0){						
						newSaldo.setCtv(0);  
					}
					else{
						newSaldo.setCtv(saldoPortafoglioSelezionatoDelta.getCtv());  
					}
					ptfComponentiDeltaPerVerificaVincoliDeltaCommerciali.add(newSaldo);
				}
			}
		}
		return ptfComponentiDeltaPerVerificaVincoliDeltaCommerciali;
	}

	public void setListaTitoliMassimoAllocabilePerIsinDaStrategia(
			boolean listaTitoliMassimoAllocabilePerIsinDaStrategia) {
		this.listaTitoliMassimoAllocabilePerIsinDaStrategia = listaTitoliMassimoAllocabilePerIsinDaStrategia;
	}

	public boolean isListaTitoliMassimoAllocabilePerIsinDaStrategia() {
		return listaTitoliMassimoAllocabilePerIsinDaStrategia;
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

	public void setTitoliDaEscludereDaMassimoAllocabileDominioSet(
			Set<String> titoliDaEscludereDaMassimoAllocabileDominioSet) {
		this.titoliDaEscludereDaMassimoAllocabileDominioSet = titoliDaEscludereDaMassimoAllocabileDominioSet;
	}

	public Set<String> getTitoliDaEscludereDaMassimoAllocabileDominioSet() {
		return titoliDaEscludereDaMassimoAllocabileDominioSet;
	}

	public void setBisogniDaNonConsiderareSet(Set<String> set) {
		this.bisogniDaNonConsiderareSet = set;
	}
	
	public Set<String> getBisogniDaNonConsiderareSet() {
		return bisogniDaNonConsiderareSet;
	}

	public Set<String> getAcInVincoliEsclusioneAC() {
		return acInVincoliEsclusioneAC;
	}

	public void setAcInVincoliEsclusioneAC(Set<String> acInVincoliEsclusioneAC) {
		this.acInVincoliEsclusioneAC = acInVincoliEsclusioneAC;
	}
	
	public Map<String, Double> getX1Map() {
		return x1Map;
	}

	public void setX1Map(Map<String, Double> x1Map) {
		this.x1Map = x1Map;
	}

	public FasciaAderenza getFasciaAderenza() {
		return fasciaAderenza;
	}

	public void setFasciaAderenza(FasciaAderenza fasciaAderenza) {
		this.fasciaAderenza = fasciaAderenza;
	}
	
	public Double getAderenzaPtfOld() {
		return aderenzaPtfOld;
	}

	public void setAderenzaPtfOld(Double aderenzaPtfOld) {
		this.aderenzaPtfOld = aderenzaPtfOld;
	}

	public double[] getMappaturaPtfModelloOriginalePerc() {
		return mappaturaPtfModelloOriginalePerc;
	}

	public void setMappaturaPtfModelloOriginalePerc(
			double[] mappaturaPtfModelloOriginalePerc) {
		this.mappaturaPtfModelloOriginalePerc = mappaturaPtfModelloOriginalePerc;
	}
	
	public double[] getMappaturaPtfModelloMiglPerc() {
		return mappaturaPtfModelloMiglPerc;
	}

	public void setMappaturaPtfModelloMiglPerc(double[] mappaturaPtfModelloMiglPerc) {
		this.mappaturaPtfModelloMiglPerc = mappaturaPtfModelloMiglPerc;
	}

	public double[] getMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato() {
		return mappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato;
	}

	public void setMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(
			double[] mappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato) {
		this.mappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato = mappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato;
	}
	
	public Double getLimiteAD() {
		return limiteAD;
	}

	public void setLimiteAD(Double limiteAD) {
		this.limiteAD = limiteAD;
	}

	public Map<String, double[]> getMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNewMap() {
		return mappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNewMap;
	}

	public void setMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNewMap(
			Map<String, double[]> mappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNewMap) {
		this.mappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNewMap = mappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNewMap;
	}
	
	public Double getCtvPtfSelezionato() {
		return ctvPtfSelezionato;
	}

	public void setCtvPtfSelezionato(Double ctvPtfSelezionato) {
		this.ctvPtfSelezionato = ctvPtfSelezionato;
	}

	public Map<String, String> getC2cMap() {
		return c2cMap;
	}

	public void setC2cMap(Map<String, String> c2cMap) {
		this.c2cMap = c2cMap;
	}

	public Double getFranchigiaDisponibile() {
		return franchigiaDisponibile;
	}

	public void setFranchigiaDisponibile(Double franchigiaDisponibile) {
		this.franchigiaDisponibile = franchigiaDisponibile;
	}

	public Double getCtvPrest() {
		return ctvPrest;
	}

	public void setCtvPrest(Double ctvPrest) {
		this.ctvPrest = ctvPrest;
	}

	public boolean isAppropriatezza() {
		return appropriatezza;
	}

	public void setAppropriatezza(boolean appropriatezza) {
		this.appropriatezza = appropriatezza;
	}

	public List<ParametriMifid> getListaMifidInt() {
		return listaMifidInt;
	}
	
	public void setListaMifidInt(List<ParametriMifid> listaMifidInt) {
		this.listaMifidInt = listaMifidInt;
	}

	public Set<String> getTpClInt() {
		return tpClInt;
	}

	public void setTpClInt(Set<String> tpClInt) {
		this.tpClInt = tpClInt;
	}

	public Set<String> getTitMgl() {
		return titMgl;
	}

	public void setTitMgl(Set<String> titMgl) {
		this.titMgl = titMgl;
	}

	public List<ParametriMifid> getListaMifidIntAlt() {
		return listaMifidIntAlt;
	}

	public void setListaMifidIntAlt(List<ParametriMifid> listaMifidIntAlt) {
		this.listaMifidIntAlt = listaMifidIntAlt;
	}

	public List<ParametriMifid> getListaMifidOrdAlt() {
		return listaMifidOrdAlt;
	}

	public void setListaMifidOrdAlt(List<ParametriMifid> listaMifidOrdAlt) {
		this.listaMifidOrdAlt = listaMifidOrdAlt;
	}

	public boolean isAttRipr() {
		return attRipr;
	}

	public void setAttRipr(boolean attRipr) {
		this.attRipr = attRipr;
	}

	public Map<String, double[]> getPtfSelO() {
		return ptfSelO;
	}

	public void setPtfSelO(Map<String, double[]> ptfSelO) {
		this.ptfSelO = ptfSelO;
	}

	/**
	 * Does nothing unless showDebug54 is on. Otherwise it records each control's code and overall
	 * outcome from getRisultatiControlliMap, wrapped in tags, under the title code; a later call
	 * for the same code replaces the earlier string.
	 */
	public void valorizzaControlliSuitabilityFinaleFallitiDebug(String codiceTitolo) {
		if (!PPEVariablesI.showDebug54.booleanValue())
			return;
		String debug = "[CONTROLLO]";
		debug = debug + "[CODICETITOLO]" + codiceTitolo + "[/CODICETITOLO]";
		debug = debug + "[ESITO]";
		for (Iterator iterator = getRisultatiControlliMap().values().iterator(); iterator.hasNext();) {
			RisultatoControlloCompleto ris = (RisultatoControlloCompleto) iterator.next();
			debug = debug + "[" + ris.getCodice() + "]" + ris.getRisultatoComplessivo().getEsito() + "[/" + ris.getCodice() + "]";
		}
		debug = debug + "[/ESITO]";
		debug = debug + "[/CONTROLLO]";
		debugSeMap.put(codiceTitolo, debug);
	}

	public double[] getCtvAllocatoSuAreeBisogni() {
		return ctvAllocatoSuAreeBisogni;
	}

	public void setCtvAllocatoSuAreeBisogni(double[] ctvAllocatoSuAreeBisogni) {
		this.ctvAllocatoSuAreeBisogni = ctvAllocatoSuAreeBisogni;
	}

	
	/**
	 * Built once: a copy of the delta portfolio in which any NaN or negative ctv becomes 0, with
	 * quantity 0 (-300 becomes 0). Later changes to the delta portfolio are not reflected.
	 */
	public PtfIsr getPortafoglioSelezionatoDeltaSenzaNaN() {
		if (portafoglioSelezionatoDeltaSenzaNaN==null){
			portafoglioSelezionatoDeltaSenzaNaN=new PtfIsr();
			for (Iterator iterator = getPortafoglioSelezionatoDelta().getSaldi().iterator(); iterator.hasNext();) {
				SaldoSuitability s = (SaldoSuitability) iterator.next();
				SaldoSuitability ss = (SaldoSuitability)s.clone();
				if (Double.isNaN(ss.getCtv()) || ss.getCtv()<0){
					ss.setCtv(0);
					ss.setQuantita(0);
					ss.trovaTitolo();
				}
				portafoglioSelezionatoDeltaSenzaNaN.getSaldi().add(ss);
			}
		}
		return portafoglioSelezionatoDeltaSenzaNaN;
	}

	public Map<String, String> getDebugSimMap() {
		return debugSimMap;
	}

	/**
	 * Concatenates every simulation entry inside [SIM] tags, followed by every final-control
	 * string. Both maps are HashMaps, so the order of the entries in the output is unspecified.
	 */
	public String getDebug54() {
		String output = "[SIMULAZIONI]";
		for (Map.Entry<String, String> entry : debugSimMap.entrySet()){
			output = output + "[SIM]";
			output = output + "[CODICETITOLO]" + entry.getKey() + "[/CODICETITOLO]";
			output = output + entry.getValue();
			output = output + "[/SIM]";
		}
		output = output + "[/SIMULAZIONI]";
		output = output + "[CONTROLLI_FINALI]";
		for (String v : debugSeMap.values()){
			output = output + v;
		}
		output = output + "[/CONTROLLI_FINALI]";
		return output;
	}
}
