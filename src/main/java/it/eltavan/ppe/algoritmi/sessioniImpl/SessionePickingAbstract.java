/*
 * Abstract base for a picking session: it holds the session's inputs (titles, model portfolio,
 * parameters, constraints) and its response, and supplies default steps around them. Subclasses
 * implement initS, lpar, lt, et, lv and ev, and build these from the protected helpers. Those
 * helpers mostly forward to the singleton managers for titles, constraints, model portfolios and
 * parameters. The position maps made by detP2T and detT2P are passed to several constraint
 * loaders, so a subclass must build them from the title list before calling those loaders.
 * caricaPtfModello stores the loaded model portfolio both in this session and in the request.
 */
package it.eltavan.ppe.algoritmi.sessioniImpl;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;
import it.eltavan.paaengine.pickingEngine.model.ParametriType;
import it.eltavan.paaengine.pickingEngine.model.PortafoglioModelloType;
import it.eltavan.paaengine.pickingEngine.model.RispostaType;
import it.eltavan.paaengine.pickingEngine.model.SessionePickingType;
import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.paaengine.pickingEngine.model.VincoloType;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestoreParametriSessionePickingAbstract;
import it.eltavan.ppe.gestori.model.GestorePortafogliModelloAssetClassAbstract;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;
import it.eltavan.ppe.gestori.model.GestoreVincoliAbstract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.Parameters;
import eltavan.riskEngine.ppe.model.ParametriSessionePicking;
import eltavan.riskEngine.ppe.model.PortafoglioModelloPPE;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.model.VincoloPPE;
import eltavan.riskEngine.rischio.Titolo;
import eltavan.riskEngine.rischio.supplier.GestoreRischio;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.utility.RiskEngineException;

/**
 * E' la classe di implementazione men che minima di un Algoritmo di Portfolio Construction
 * <p>
 * La classe fornisce i metodi di accesso a input e output
 * dell'algoritmo. oltre ad implementare il comportamento
 * default per i metodi che caricano i titoli e i vincoli
 * 
 * @see Parameters
 */
public abstract class SessionePickingAbstract implements SessionePickingType,Parameters {

	/**
	 * Starts as an empty list from the constructor; setListaTitoli swaps in the caller's list by
	 * reference.
	 */
	protected List<? extends TitoloType> listaTitoli;
	/**
	 * Null until caricaPtfModello or setPTFModello runs.
	 */
	protected PortafoglioModelloPPE ptfModello;
	protected ParametriSessionePicking parametri;
	protected List<? extends VincoloType> listaVincoli;
	protected RispostaType risposta;
	/**
	 * Product-count bounds start at 0 and are filled by calcolaNumeroMinProdotti and
	 * calcolaNumeroMaxProdotti.
	 */
	protected int minNumeroProdotti;
	protected int maxNumeroProdotti;
	protected int maxNumeroDelta;	
	/**
	 * Only read in this class, so it keeps Java's default 0.0 unless a subclass assigns it.
	 */
	protected double percMinimaAllocazione;
	protected String idChiamata;
	/**
	 * Both amounts start at -1 and keep that value until their setters are called.
	 */
	private double importoInvestibile=-1;
	private double importoInvestibileOriginale=-1;
	/**
	 * Set to -1 here and replaced by calcolaLimiteAderenzaPreOttimizzazione.
	 */
	protected double floorAderenza=-1;
	protected List<Double> listaAlpha;//alpha di ciascun titolo del fondo
	
	/**
	 * Both maps stay null until detP2T and detT2P run.
	 */
	protected Map<Integer,TitoloType> p2t; //posizione -> titolo
	protected Map<String,Integer> t2p;     //codice titolo -> posizione
	/**
	 * Null until setLimitiSottoPtf is called; the array is stored by reference.
	 */
	protected double[] limitiSottoPtf;
	protected List<String> rapportiSottoPtf;
	/**
	 * numero massimo di titoli da caricare all'algo (-1: default)
	 */
	int maxTitoliLoad=-1;
	protected static final Logger LOGGER = Logger.getLogger(SessionePickingAbstract.class);
	
	
	/**
	 * Only titles, parameters and constraints get empty defaults; the model portfolio, the
	 * response and the maps start null.
	 */
	public SessionePickingAbstract(){
		super();
		this.listaTitoli = new ArrayList<TitoloType>();
		this.parametri = new ParametriSessionePicking();
		this.listaVincoli = new ArrayList<VincoloType>();
		
	}
	
	//abstract 
	public abstract void initS(Messaggio messaggio) throws RiskEngineException;
	/**
	 * Each step below receives the same Messaggio, whose request later code casts to Richiesta51.
	 */
	public abstract void lpar(Messaggio messaggio) throws RiskEngineException;
	public abstract void lt(Messaggio messaggio) throws RiskEngineException;
	public abstract void et(Messaggio messaggio) throws RiskEngineException;
	public abstract void lv(Messaggio messaggio) throws RiskEngineException;
	public abstract void ev(Messaggio messaggio) throws RiskEngineException;
	/**
	 * Default for subclasses without strategy constraints: each call returns a new empty list, and
	 * the setter below discards its argument.
	 */
	public List<? extends VincoloType> getVincoliOriginaliDaStrategia() {
		return new ArrayList<>();
	}
	public void setVincoliOriginaliDaStrategia(List<? extends VincoloType> v) {}
	/**
	 * Loads the model portfolio for the request, checks that it has asset allocation items, stores
	 * it, then writes it back into the request so later steps that read the request see the same
	 * object.
	 */
	public void caricaPtfModello(Messaggio messaggio) throws RiskEngineException {
		
		// The cast throws ClassCastException if the request is not a Richiesta51.
		Richiesta51 richiesta51=(Richiesta51)messaggio.getRichiesta();
			
		PortafoglioModelloPPE ptfModelloCaricato=GestorePortafogliModelloAssetClassAbstract.getInstance().caricaPortafogliModelloAssetClass(richiesta51);
			
			
			// A null portfolio, a null item list and an empty item list all go to the error
			// handler with code 09.
			if(ptfModelloCaricato==null ||
				ptfModelloCaricato.getAssetAllocationItem()==null ||
					ptfModelloCaricato.getAssetAllocationItem().isEmpty()){
				//problema con ricerca asset class
				GestoreErroriAbstract.getInstance().generaEccezione("09");

			
			}
			// The portfolio is stored whether or not the check above passed.
			this.setPTFModello(ptfModelloCaricato);
				
	
		
		
		((Richiesta51)messaggio.getRichiesta()).setPtfModello(ptfModello);
		
	}
	
	/**
	 * Recomputes pvRichiesta for each title from the matching balance in the current portfolio, so
	 * that ctv equals pvRichiesta times the risk price times the quantity.
	 */
	protected void aggiornaPvRichiestaTitoliOrig(Messaggio messaggio) {
		
		// ricalcola il pv richiesta dei titoli dal ctv e dalla quantità
		// dei saldi del portafoglio in essere
		if(!PAAEngineVariablesI.ATTIVA_CORREZIONE_SCENARI_RISCHIO){
			// When the flag is off, the titles keep their pvRichiesta unchanged.
			return;
		}
		Richiesta51 richiesta51=(Richiesta51)messaggio.getRichiesta();
		PtfIsr ptfInEssere=richiesta51.getPtfInEssere();
		
		ListIterator<? extends TitoloType> listTitoloIterator=listaTitoli.listIterator();
		
		while(listTitoloIterator.hasNext()){
			// Each element is cast to TitoloPPE, so a list of another TitoloType throws
			// ClassCastException.
			TitoloPPE titoloPPE=(TitoloPPE)listTitoloIterator.next();
			for(Object saldoObj1:ptfInEssere.getSaldi()){
				SaldoSuitability saldoPtfInEssere=(SaldoSuitability)saldoObj1;
			
				// A balance matches when its full code equals the title's code.
				if(saldoPtfInEssere.getCodiceCompleto().equals(titoloPPE.getCodice())){
					Titolo tRischio=GestoreRischio.getInstance().getTitolo(saldoPtfInEssere.getCodiceRischio());
					
					// If no risk title is found, the scan goes on with the remaining balances.
					if(tRischio!=null){
					
						double ctvOriginale=saldoPtfInEssere.getCtv();
						double qtaOriginale=saldoPtfInEssere.getQuantita();//qtaConvenzionale
						// For example, ctv 1050, quantity 10 and risk pv 100 give den 1000 and
						// pvRichiesta 1.05.
						double den=tRischio.getDatiTitolo().getPv()*qtaOriginale;
						// A zero or negative den (no quantity or no price) leaves pvRichiesta as
						// it was and avoids dividing by zero.
						if(den>0){
							titoloPPE.setPvRichiesta((ctvOriginale/den));
						}
						// Stops at the first matching balance that has a risk title, even if den
						// was not positive, so later duplicates are ignored.
						break;
					}
				}
			}
		}

		
	}
	/**
	 * costruisce la mappa posizione -> titolo
	 * @param listaTitoli
	 */
	protected final void detP2T(List<? extends TitoloType> listaTitoli){
		// A new map is built rather than the old one cleared, so a map already returned by getP2T
		// keeps its old contents; keys run 0 to size-1 in list order, and an empty list gives an
		// empty map.
		p2t=new HashMap<Integer,TitoloType>();
		for(int i=0;i<listaTitoli.size();i++){
			p2t.put(i,listaTitoli.get(i));	
		}
	}
	
	/**
	 * Maps each title code to its index; if codes repeat, the later index wins, e.g. codes A, B, A
	 * give A→2 and B→1.
	 */
	protected final void detT2P(List<? extends TitoloType> listaTitoli){
		t2p=new HashMap<String,Integer>();
		for(int i=0;i<listaTitoli.size();i++){
			t2p.put(listaTitoli.get(i).getCodice(),i);	
		}
	}

	/**
	 * This and the title helpers down to umintrlm forward unchanged to the GestoreTitoliAbstract
	 * singleton; being protected and not final, each one can be overridden by a subclass.
	 */
	protected void ldp(Richiesta51 richiesta51,ParametriSessionePicking parametriPPE,List<TitoloPPE> listaTitoliPPE){
		
		GestoreTitoliAbstract.getInstance().ldp(richiesta51, parametriPPE, listaTitoliPPE);
	}
	/**
	 * carica  le posizone dal portafoglio in essere di tipo pv e valuta solo
	 * @param richiesta51
	 * @param parametriPPE
	 * @param listaTitoliPPE
	 */
	protected void ldpvs(Richiesta51 richiesta51,ParametriSessionePicking parametriPPE,List<TitoloPPE> listaTitoliPPE) throws RiskEngineException{
		
		// Unlike ldp, this step can throw RiskEngineException.
		GestoreTitoliAbstract.getInstance().ldpvs(richiesta51, parametriPPE, listaTitoliPPE);
	}
	/**
	 * carica le posizone dal portafoglio in essere di tipo pv e richiesta da rischio
	 * @param richiesta51
	 * @param listaTitoli
	 */
	protected void ldpvr(Richiesta51 richiesta51,List<? extends TitoloType> listaTitoli) throws RiskEngineException {

		GestoreTitoliAbstract.getInstance().ldpvr(richiesta51, listaTitoli);
	}
	
	/**
	 * lista titoli presi dalla richiesta e arricchiti con i dati di rischio
	 * @param richiesta51
	 * @param listaTitoliPPE
	 * @throws RiskEngineException 
	 */
	protected void ldppe(Richiesta51 richiesta51,List<TitoloPPE> listaTitoliPPE) throws RiskEngineException{
		
		GestoreTitoliAbstract.getInstance().ldppe(richiesta51, listaTitoliPPE);
	}
	
	/**
	 * lista tioli presi dalla richiesta e arricchiti con i dati di rischio
	 * @param richiesta51
	 */
	protected void lte(Richiesta51 richiesta51) {
		
		GestoreTitoliAbstract.getInstance().lte(richiesta51);
	}
	
	protected void etlmigecl(List<? extends TitoloType> listaTitoli){
		
		GestoreTitoliAbstract.getInstance().etlmigecl(listaTitoli);
		
	}
	
	protected void etncbr(Richiesta51 richiesta51,List<? extends TitoloType> listaTitoli){
		
		GestoreTitoliAbstract.getInstance().etncbr(richiesta51, listaTitoli);
	}
	protected void etcnc(List<? extends TitoloType> listaTitoli){
		
		GestoreTitoliAbstract.getInstance().etcnc(listaTitoli);
	}
	protected void etdtpz(List<? extends TitoloType> listaTitoli){
		
		GestoreTitoliAbstract.getInstance().etdtpz(listaTitoli);
	}
	
	protected void etvnsaMinMax(List<? extends TitoloType> listaTitoli){
		
		GestoreTitoliAbstract.getInstance().etvnsaMinMax(listaTitoli);
	}
	protected void etnslmis(List<? extends TitoloType> listaTitoli){
		
		GestoreTitoliAbstract.getInstance().etnslmis(listaTitoli);
	}
	
	protected void egnc(List<? extends TitoloType> listaTitoli){
		
		GestoreTitoliAbstract.getInstance().egnc(listaTitoli);
	}
	
	protected void etpmm(List<? extends TitoloType> listaTitoli){
		
		GestoreTitoliAbstract.getInstance().etpmm(listaTitoli);
	}
	
	protected void etpmc(List<? extends TitoloType> listaTitoli){
		
		GestoreTitoliAbstract.getInstance().etpmc(listaTitoli);
	}
	
	protected void etpmco(List<? extends TitoloType> listaTitoli){
		
		GestoreTitoliAbstract.getInstance().etpmco(listaTitoli);
	}
	
	
	
	protected void umintrlm() {
		
		GestoreTitoliAbstract.getInstance().umintrlm();
	}
	
	/**
	 * lvptfo, lver and lves pass the t2p field rather than taking the map as an argument, so
	 * detT2P must have run first or they receive null.
	 */
	protected void lvptfo(Richiesta51 richiesta51,List<VincoloPPE> listaVincoliPPE) throws RiskEngineException{
		
		GestoreVincoliAbstract.getInstance().lvptfo(richiesta51, listaVincoliPPE, t2p);
	}
	
	protected void lver(Richiesta51 richiesta51,List<VincoloPPE> listaVincoliPPE) throws RiskEngineException {
		
		GestoreVincoliAbstract.getInstance().lver(richiesta51, listaVincoliPPE, t2p);
	}
	/**
	 * lves carica i vincoli defined in Excel
	 * @param richiesta51
	 * @param listaVincoliPPE
	 * @throws RiskEngineException 
	 */
	protected void lves(Richiesta51 richiesta51,List<VincoloPPE> listaVincoliPPE) throws RiskEngineException{
	
		GestoreVincoliAbstract.getInstance().lves(richiesta51, listaVincoliPPE, t2p);
	}

	/**
	 * The no-argument constraint loaders from here to lvsintLiqCosti forward unchanged to the
	 * GestoreVincoliAbstract singleton.
	 */
	protected void lvpmbis(){
		
		GestoreVincoliAbstract.getInstance().lvpmbis();
	}

	
	protected void lvsupo() {
		
		GestoreVincoliAbstract.getInstance().lvsupo();
	}

	protected void lvnomanatal() {
		
		GestoreVincoliAbstract.getInstance().lvnomanatal();
	}
	protected void lvtvincesclacr() {
		
		GestoreVincoliAbstract.getInstance().lvtvincesclacr();
	}
	/**
	 * la funzione carica i vincoli di tipo xPPE_CUNILIQCOS
	 */
	protected void lvcuniliqcos() {
		GestoreVincoliAbstract.getInstance().lvcuniliqcos();
	}
	/** carica i vincoli di tipo xPPE_LiquiditaLiquidabilita
	 */
	protected void lvLiquiditaLiquidabilita() {
		GestoreVincoliAbstract.getInstance().lvLiquiditaLiquidabilita();
	}
	protected void lvsintLiqCosti() {
		GestoreVincoliAbstract.getInstance().lvsintLiqCosti();
	}

	

	/**
	 * Forwards the given list, which need not be the session's listaVincoli field.
	 */
	protected void compveq(List<VincoloPPE> listaVincoli) {
		
		GestoreVincoliAbstract.getInstance().compveq(listaVincoli);
	}
	protected void compvgeleNonComm(List<VincoloPPE> listaVincoli) {
		
		GestoreVincoliAbstract.getInstance().compvgeleNonComm(listaVincoli);
	}
	/**
	 * carica vincoli legati alla volatilità
	 * @param richiesta51
	 * @param listaVincoliPPE
	 * @param p2t 
	 */
	protected void lvcvar(Richiesta51 richiesta51, List<VincoloPPE> listaVincoliPPE, Map<Integer, TitoloType> p2t) {
		// The two lvcvar overloads differ only in whether the session parameters are forwarded
		// too.
		GestoreVincoliAbstract.getInstance().lvcvar(richiesta51, listaVincoliPPE, p2t);
		
		
	}
	protected void lvcvar(Richiesta51 richiesta51, List<VincoloPPE> listaVincoliPPE,ParametriSessionePicking parametri, Map<Integer, TitoloType> p2t) {
		GestoreVincoliAbstract.getInstance().lvcvar(richiesta51, listaVincoliPPE,parametri, p2t);
		
		
	}
	/**
	 * 
	 * carica vincoli di rischio perentori
	 * @param richiesta51
	 * @param listaVincoliPPE
	 * @param parametri
	 * @param p2t
	 */
	protected void lvc(Richiesta51 richiesta51, List<VincoloPPE> listaVincoliPPE,ParametriSessionePicking parametri, Map<Integer, TitoloType> p2t) {
		GestoreVincoliAbstract.getInstance().lvc(richiesta51, listaVincoliPPE,parametri, p2t);
	}
	/**
	 * From here on, the loaders receive both maps as arguments, so a caller can pass maps other
	 * than the session fields.
	 */
	protected void lvliq(Richiesta51 richiesta51, List<VincoloPPE> listaVincoliPPE, Map<Integer, TitoloType> p2t,Map<String, Integer> t2p) {
		GestoreVincoliAbstract.getInstance().lvliq(richiesta51, listaVincoliPPE, p2t, t2p);
		
	}
	
	protected void lvRiskliq(Richiesta51 richiesta51, List<VincoloPPE> listaVincoliPPE, Map<Integer, TitoloType> p2t,Map<String, Integer> t2p) {
		GestoreVincoliAbstract.getInstance().lvRiskliq(richiesta51, listaVincoliPPE, p2t, t2p);
		
	}
	
	/**
	 * carica i limiti di concentrazione per singolo titolo nei fondi
	 * @param richiesta51
	 * @param listaVincoliPPE
	 * @param p2t
	 * @param t2p
	 * @throws RiskEngineException 
	 */
	protected void lvPMinMax(Richiesta51 richiesta51, List<VincoloPPE> listaVincoliPPE, Map<Integer, TitoloType> p2t,Map<String, Integer> t2p) throws RiskEngineException {
		GestoreVincoliAbstract.getInstance().lvPMinMax(richiesta51, listaVincoliPPE, p2t, t2p);
		
	}
	protected void lvconc(Richiesta51 richiesta51, List<VincoloPPE> listaVincoliPPE, Map<Integer, TitoloType> p2t,Map<String, Integer> t2p) throws RiskEngineException {
		GestoreVincoliAbstract.getInstance().lvconc(richiesta51, listaVincoliPPE, p2t, t2p);
	}
	
	/**
	 * Same forwarding as lvconc; its t2p argument is simply named mappaTitoli2Posizioni.
	 */
	protected void lvconcCompl(Richiesta51 richiesta51, List<VincoloPPE> listaVincoliPPE, Map<Integer, TitoloType> p2t,Map<String, Integer> mappaTitoli2Posizioni) throws RiskEngineException {
		GestoreVincoliAbstract.getInstance().lvconcCompl(richiesta51, listaVincoliPPE, p2t, mappaTitoli2Posizioni);
	}
	
	/**
	 * 
	 * carica vincoli di rischio costituenti
	 * condizioni di closure (recedibilità)
	 * @param richiesta51
	 * @param listaVincoliPPE
	 * @param parametri
	 * @param p2t
	 */
	protected void lvac(Richiesta51 richiesta51, List<VincoloPPE> listaVincoliPPE,ParametriSessionePicking parametri, Map<Integer, TitoloType> p2t) {
		GestoreVincoliAbstract.getInstance().lvac(richiesta51, listaVincoliPPE,parametri, p2t);
	}
	
	
	
	/**
	 * elimina vincoli doppi
	 * @param listaVincoliPPE
	 */
	protected void evdup(
			List<VincoloPPE> listaVincoliPPE) {
			// Forwards the list to the manager, which handles the duplicate removal.
			GestoreVincoliAbstract.getInstance().evdup(listaVincoliPPE);
	}

	protected void evcoeff01(List<VincoloPPE> listaVincoli) {
			GestoreVincoliAbstract.getInstance().evcoeff01(listaVincoli);
	}
	/**
	 * Takes the position map as an argument, so p2t must already be built when the session's own
	 * map is passed in.
	 */
	protected void evNonCommSintUpdMinMax(List<VincoloPPE> listaVincoli,Map<Integer,TitoloType> p2t) throws RiskEngineException {
		GestoreVincoliAbstract.getInstance().evNonCommSintUpdMinMax(listaVincoli,p2t);
	}
	protected void calcolaLimiteAderenzaPreOttimizzazione() {
		// The manager's result replaces the -1 default; the overload below computes it from the
		// request and can throw.
		setFloorAderenza(GestorePortafogliModelloAssetClassAbstract.getInstance().calcolaLimiteAderenzaPreOttimizzazione());
	
		
	}
	
	protected void calcolaLimiteAderenzaPreOttimizzazione(Richiesta51 richiesta) throws RiskEngineException {
		setFloorAderenza(GestorePortafogliModelloAssetClassAbstract.getInstance().calcolaLimiteAderenzaPreOttimizzazione(richiesta));
	
	}
	
	
	protected void calcolaNumeroMaxProdotti(Messaggio messaggio) throws RiskEngineException {
		
		// Can throw RiskEngineException, while the minimum version below cannot.
		setMaxNumeroProdotti(GestoreParametriSessionePickingAbstract.getInstance().calcolaNumeroMaxProdotti(messaggio));
	
		
	}
	
	
	protected void calcolaNumeroMinProdotti(Messaggio messaggio) {
		setMinNumeroProdotti(GestoreParametriSessionePickingAbstract.getInstance().calcolaNumeroMinProdotti(messaggio));
		
	}

	/**
	 * The getters and setters below return or store the same list and object references, so
	 * changes a caller makes to them are seen by the session.
	 */
	public final List<? extends TitoloType> getListaTitoli() {
		return listaTitoli;
	}

	public final void setListaTitoli(List<? extends TitoloType> l) {
		this.listaTitoli = l;
	}

	/**
	 * Returns the model portfolio as the wider PortafoglioModelloType interface.
	 */
	public final PortafoglioModelloType getPTFModello() {
		return ptfModello;
	}

	public final void setPTFModello(PortafoglioModelloPPE portafoglioModello) {
		this.ptfModello = portafoglioModello;
	}

	public final ParametriType getParam() {
		return parametri;
	}

	public final void setParam(ParametriSessionePicking p) {
		this.parametri = p;
	}

	public final List<? extends VincoloType> getVincoli() {
		return listaVincoli;
	}

	public final void setVincoli(List<? extends VincoloType> v) {
		this.listaVincoli = v;
	}

	@Override
	public final RispostaType getRisposta() {
		return this.risposta;
	}

	public final void setRisposta(RispostaType r) {
		this.risposta = r;
	}


	public final int getMinNumeroProdotti() {
		
		return minNumeroProdotti;
	}

	public final void setMinNumeroProdotti(int v) {
		this.minNumeroProdotti=v;
	}
	public final int getMaxNumeroProdotti() {
		return maxNumeroProdotti;
	}

	/**
	 * Unlike the min and max getters, the delta getter and setter are not final, so subclasses may
	 * override them.
	 */
	public int getNumeroMaxDelta() {
		return maxNumeroDelta;
	}

	/**
	 * Valorizza il numero massimo delta 
	 * @param num massimo numero di delta ammesso
	 */
	public void setNumeroMaxDelta(int num) {
		this.maxNumeroDelta = num;
	}
	public final void setMaxNumeroProdotti(int v) {
		maxNumeroProdotti=v;
		
	}

	/**
	 * Read-only here; see the field for how the value is set.
	 */
	public final double getPercMinimaAllocazione() {
		return percMinimaAllocazione;

	}

	public final String getIdChiamata() {
		return idChiamata;
	}

	public final void setIdChiamata(String idChiamata) {
		this.idChiamata=idChiamata;
	}
	
	public final void setFloorAderenza(double floorAderenza) {
		this.floorAderenza = floorAderenza;
	}
	
	public double getFloorAderenza() {
		return floorAderenza;
	}
	
	public final void setListaAlpha(List<Double> listaAlpha){
		this.listaAlpha=listaAlpha;
	
	}
	public List<Double> getListaAlpha(){
		return this.listaAlpha;
	}
	
	/**
	 * The synchronized getters return the live map; after detP2T or detT2P rebuild it, an earlier
	 * caller still holds the old map.
	 */
	public final synchronized Map<Integer, TitoloType> getP2T() {
		return p2t;
	}
	public final synchronized Map<String, Integer> getT2P() {
		return t2p;
	}
	/**
	 * livelloPicking
	 */
	public int getTipoPicking() {
		// Default for sessions without a picking level: returns -1, and the setter below ignores
		// its value.
		return -1;
	}
	public void setTipoPicking(int livello) {
		
	}
	/**
	 * Returns -1 if setImportoInvestibile was never called.
	 */
	public double getImportoInvestibile() {
		return importoInvestibile;
	}
	/**
	 * Imposta l'importo investibile dal server di portafolio construction
	 */
	public void setImportoInvestibile(double importoInvestibile) {
		this.importoInvestibile = importoInvestibile;
	}
	/**
	 * Kept apart from importoInvestibile, and also -1 until set.
	 */
	public double getImportoInvestibileOriginale() {
		return importoInvestibileOriginale;
	}
	/**
	 * Imposta l'ammontare totale del portafoglio su cui fare gli aggiustamenti complessivi di rebalancing.
	 */
	public void setImportoInvestibileOriginale(double importoInvestibileOriginale) {
		this.importoInvestibileOriginale = importoInvestibileOriginale;
	}
	public double[] getLimitiSottoPtf() {
		return limitiSottoPtf;
	}
	/**
	 * Null until setRapportiSottoPtf is called.
	 */
	@Override
	public List<String> getRapportiSottoPtf() {
		return rapportiSottoPtf;
	}
	@Override
	public void setLimitiSottoPtf(double[] limiti) {
		this.limitiSottoPtf=limiti;
	}
	public void setRapportiSottoPtf(List<String> rapporti) {
		this.rapportiSottoPtf=rapporti;
	}
	/**
	 * -1 is the default and means no limit was set.
	 */
	public int getMaxTitoliLoad() {
		
		return maxTitoliLoad;
	}
	public void setMaxTitoliLoad(int maxTitoliLoad) {
		this.maxTitoliLoad = maxTitoliLoad;
	}

}
