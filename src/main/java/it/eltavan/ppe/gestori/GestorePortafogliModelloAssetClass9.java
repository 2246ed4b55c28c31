/*
 * Builds the asset-class model portfolio for Richiesta51 and Richiesta54 requests. It takes a
 * non-empty target already on the request, or else looks one up by portfolio code, risk and
 * service read from the MiFID parameters. It also shrinks model weights to make room for liquidity
 * already held, and turns a shrunk target into a PAA asset allocation. It maps a picking portfolio
 * onto asset classes, with weights relative to the original investable amount. Shared helpers come
 * from abstract getInstance singletons cast to their 9 variants, so every such cast throws
 * ClassCastException if another implementation is registered.
 */
package it.eltavan.ppe.gestori;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;
import it.eltavan.paaengine.logic.GestoreAderenza;
import it.eltavan.paaengine.logic.GestoreMappatura;
import it.eltavan.paaengine.model.impl.AssetAllocation;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.ppe.gestori.model.GestoreCodiciTitoloAbstract;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestorePortafogliModelloAssetClassAbstract;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;
import it.eltavan.ppe.supplierImpl.SupplierPPE9;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.model.AssetAllocationItem;
import eltavan.riskEngine.ppe.model.PortafoglioItem;
import eltavan.riskEngine.ppe.model.PortafoglioModelloPPE;
import eltavan.riskEngine.ppe.model.PortafoglioTarget;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE9;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPEAbstract;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.suitabilityEngine.model.InfoAggiuntivaSE;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.utility.RiskEngineException;

public class GestorePortafogliModelloAssetClass9 extends GestorePortafogliModelloAssetClassAbstract
{
    /**
     * Key searched for in the MiFID parameter list to find the model portfolio code.
     */
    public static final String NOME_PARAMETRO_CODICE_PTF = "codicePtf";

    /**
     * The key is built with service before risk, although this method takes risk before service.
     * Whatever getPtfTargetAC returns is passed through, including null, which the request-based
     * callers report as X06.
     */
    public PortafoglioTarget caricaPortafoglioTarget(String codicePtfModello, String rischio, String servizio) throws RiskEngineException
    {
	if (codicePtfModello == null) throw new NullPointerException("codicePtfModello is null");
	if (rischio == null) throw new NullPointerException("rischio is null");
	if (servizio == null) throw new NullPointerException("servizio is null");

	// Throws ClassCastException unless the registered asset allocation singleton is the 9 variant.
	GestoreAssetAllocationPPE9 gestoreAssetAllocationPPE = (GestoreAssetAllocationPPE9) GestoreAssetAllocationPPEAbstract.getInstance();

	String key = gestoreAssetAllocationPPE.createPtfTargetKey(codicePtfModello, servizio, rischio);

	PortafoglioTarget portafoglioAC = gestoreAssetAllocationPPE.getPtfTargetAC(key);

	return portafoglioAC;
    }

    @Override
    public PortafoglioModelloPPE caricaPortafogliModelloAssetClass(Richiesta51 richiesta51) throws RiskEngineException
    {
	PortafoglioTarget ptfTarget;

	// A target supplied on the request is used only when it has at least one asset allocation
	// item. An empty item list is treated like a missing target and falls through to the lookup.
	if (richiesta51.getPtfTarget() != null && richiesta51.getPtfTarget().getAssetAllocationItems().size() > 0)
	{
	    ptfTarget = richiesta51.getPtfTarget();
	}
	else
	{
	    GestoreErrori9 gestoreErrori9 = (GestoreErrori9) GestoreErroriAbstract.getInstance();
	    GestorePortafogliModelloAssetClass9 gestorePortafogliModelloAssetClass9 = (GestorePortafogliModelloAssetClass9) GestorePortafogliModelloAssetClassAbstract
		    .getInstance();

	    // X03 is raised before the MiFID parameters are dereferenced on the next lines.
	    if (richiesta51.getParametriMifid() == null) gestoreErrori9.generaEccezione("X03");

	    String codicePtfModello = null;
	    List<InfoAggiuntivaSE> infos = richiesta51.getParametriMifid().getParam();

	    if (infos != null)
	    {
		// The loop does not stop at the first match, so if codicePtf appears more than once the
		// last value wins.
		for (InfoAggiuntivaSE info : infos)
		{
		    if (NOME_PARAMETRO_CODICE_PTF.equals(info.getKey()))
		    {
			codicePtfModello = info.getValue();
		    }
		}
	    }

	    String rischio = richiesta51.getParametriMifid().getRischio();
	    String servizio = richiesta51.getParametriMifid().getServizio();

	    // Checks run in this order, so a request missing several values first reports X13, then
	    // X04, then X05.
	    if (SupplierPPE9.isStringBlank(codicePtfModello)) gestoreErrori9.generaEccezione("X13");

	    if (SupplierPPE9.isStringBlank(rischio)) gestoreErrori9.generaEccezione("X04");
	    if (SupplierPPE9.isStringBlank(servizio)) gestoreErrori9.generaEccezione("X05");

	    // The lookup goes through the registered singleton rather than this instance, so an
	    // override installed there is the one used.
	    ptfTarget = gestorePortafogliModelloAssetClass9.caricaPortafoglioTarget(codicePtfModello, rischio, servizio);

	    // The X06 arguments are passed as code, service, risk, which differs from the lookup's
	    // argument order.
	    if (ptfTarget == null)
		gestoreErrori9.generaEccezione("X06", codicePtfModello, servizio, rischio);
	}
	// The chosen target, supplied or looked up, is stored back on the request. The Richiesta54
	// variant below skips this step.
	richiesta51.setPtfTargetAC(ptfTarget);
	PortafoglioModelloPPE portafoglioModelloPPE = new PortafoglioModelloPPE();
	portafoglioModelloPPE.initPortafoglioModelloPPE(ptfTarget);

	return portafoglioModelloPPE;
    }

    /**
     * Same selection and checks as the Richiesta51 variant, but the target is not written back to
     * the request.
     */
    @Override
    public PortafoglioModelloPPE caricaPortafogliModelloAssetClass(Richiesta54 richiesta54) throws RiskEngineException
    {
	PortafoglioTarget ptfTarget;

	if (richiesta54.getPtfTarget() != null && richiesta54.getPtfTarget().getAssetAllocationItems().size() > 0)
	{
	    ptfTarget = richiesta54.getPtfTarget();
	}
	else
	{
	    GestoreErrori9 gestoreErrori9 = (GestoreErrori9) GestoreErroriAbstract.getInstance();
	    GestorePortafogliModelloAssetClass9 gestorePortafogliModelloAssetClass9 = (GestorePortafogliModelloAssetClass9) GestorePortafogliModelloAssetClassAbstract
		    .getInstance();

	    if (richiesta54.getParametriMifid() == null) gestoreErrori9.generaEccezione("X03");

	    String codicePtfModello = null;
	    List<InfoAggiuntivaSE> infos = richiesta54.getParametriMifid().getParam();

	    if (infos != null)
	    {
		for (InfoAggiuntivaSE info : infos)
		{
		    if (NOME_PARAMETRO_CODICE_PTF.equals(info.getKey()))
		    {
			codicePtfModello = info.getValue();
		    }
		}
	    }

	    String rischio = richiesta54.getParametriMifid().getRischio();
	    String servizio = richiesta54.getParametriMifid().getServizio();

	    if (SupplierPPE9.isStringBlank(codicePtfModello)) gestoreErrori9.generaEccezione("X13");

	    if (SupplierPPE9.isStringBlank(rischio)) gestoreErrori9.generaEccezione("X04");
	    if (SupplierPPE9.isStringBlank(servizio)) gestoreErrori9.generaEccezione("X05");

	    ptfTarget = gestorePortafogliModelloAssetClass9.caricaPortafoglioTarget(codicePtfModello, rischio, servizio);

	    if (ptfTarget == null)
		gestoreErrori9.generaEccezione("X06", codicePtfModello, servizio, rischio);
	}
	PortafoglioModelloPPE portafoglioModelloPPE = new PortafoglioModelloPPE();
	portafoglioModelloPPE.initPortafoglioModelloPPE(ptfTarget);

	return portafoglioModelloPPE;
    }

    /**
     * Uses the investable amount from the picking parameters, with liquidity taken from the kept
     * portfolio. A non-positive amount or a null or empty model raises error 00 before scaling.
     */
    public PortafoglioModelloPPE rimPtf(Richiesta51 richiesta51, PortafoglioModelloPPE ptf) throws RiskEngineException
    {
	double ii = richiesta51.getParametriPicking().getImportoInvestibile();
	if (ii <= 0 || ptf == null || ptf.getAssetAllocationItem().size() == 0)
	    GestoreErroriAbstract.getInstance().generaEccezione("00");
	return rimPtf(ptf, ii, getCtvLiq(richiesta51.getPtfMantengo()));
    }

    /**
     * Same as the request variants, but liquidity is counted from the given portfolio. Passing a
     * null portfolio leaves the model unscaled.
     */
    public PortafoglioModelloPPE rimPtf(double ii, PortafoglioModelloPPE ptfMod, PtfIsr ptf) throws RiskEngineException
    {
	if (ii <= 0 || ptfMod == null || ptfMod.getAssetAllocationItem().size() == 0)
	    GestoreErroriAbstract.getInstance().generaEccezione("00");

	return rimPtf(ptfMod, ii, getCtvLiq(ptf));
    }

    /**
     * Liquidity here is taken from the old portfolio of the request.
     */
    public PortafoglioModelloPPE rimPtf(Richiesta54 richiesta54, PortafoglioModelloPPE ptf) throws RiskEngineException
    {
	double ii = richiesta54.getParametriPicking().getImportoInvestibile();
	if (ii <= 0 || ptf == null || ptf.getAssetAllocationItem().size() == 0)
	    GestoreErroriAbstract.getInstance().generaEccezione("00");
	return rimPtf(ptf, ii, getCtvLiq(richiesta54.getPtfOld()));
    }

    /**
     * Rescales the target for existing liquidity, copies the rescaled weights into a new target,
     * and turns each item into a saldo whose ctv equals its weight. That portfolio is mapped to
     * PAA with factor 1. The returned allocation holds only the mapped items.
     */
    public AssetAllocation detAssetAllocationRim(PortafoglioTarget ptfTarget, double ii, PtfIsr ptf) throws RiskEngineException
    {
	AssetAllocation assetAllocationRim = new AssetAllocation();

	PortafoglioModelloPPE portafoglioModelloPPE = new PortafoglioModelloPPE();
	portafoglioModelloPPE.initPortafoglioModelloPPE(ptfTarget);

	// Called through the singleton, so the amount and model checks of the public rimPtf variant
	// apply here too.
	portafoglioModelloPPE = ((GestorePortafogliModelloAssetClass9) GestorePortafogliModelloAssetClassAbstract.getInstance()).rimPtf(ii, portafoglioModelloPPE, ptf);

	// PortafoglioModelloPPE converito in PortafoglioTarget per utilizzare
	// la mappatura dell'AssetAaloocation
	PortafoglioTarget ptfTargetRim = new PortafoglioTarget();
	// Only the code and the rebuilt items are carried over to the intermediate target.
	ptfTargetRim.setCodice(portafoglioModelloPPE.getCodice());

	List<AssetAllocationItem> listAA = new ArrayList<AssetAllocationItem>();

	List<? extends PortafoglioItem> listaPortafoglioItem = portafoglioModelloPPE.getAssetAllocationItem();

	for (PortafoglioItem portafoglioItem : listaPortafoglioItem)
	{
	    AssetAllocationItem aai = new AssetAllocationItem(portafoglioItem.getCodice(), portafoglioItem.getDescrizione(), portafoglioItem.getDescrizioneBreve(), Double.valueOf(portafoglioItem.getPeso()));

	    listAA.add(aai);
	}

	ptfTargetRim.setAssetAllocationItems(listAA);
	// calcola la mappatura tra AssetAllocation e il PAA

	PtfIsr portafoglio2Rim = new PtfIsr();

	List<AssetAllocationItem> assetAllocationItemsRim = ptfTargetRim.getAssetAllocationItems();

	for (AssetAllocationItem aai : assetAllocationItemsRim)
	{
	    // Each saldo gets its full code from createCodiceCompletoAC and its ctv from the rescaled
	    // weight. The saldi therefore add up to the sum of the weights, not to a money amount.
	    SaldoSuitability saldo = new SaldoSuitability();
	    // receperimento codice completo ed inseriemnto nel saldo
	    saldo.setCodice(((GestoreCodiciTitolo9) GestoreCodiciTitoloAbstract.getInstance())
		    .createCodiceCompletoAC(aai.getCodice()));
	    // impostazione delle ctv
	    saldo.setCtv(aai.getPeso());
	    // ricerca del titolo basandosi su codice e ctv

	    saldo.trovaTitolo();
	    // aggiunge il saldo al portafoglio

	    portafoglio2Rim.add(saldo);
	}

	// The PAA mapping receives the weight-based portfolio with a factor of 1d.
	List<it.eltavan.paaengine.model.impl.AssetAllocationItem> aai2Rim = ((GestoreAssetAllocationPPE9) GestoreAssetAllocationPPEAbstract.getInstance())
	    .calcolaMappaturaPAA(portafoglio2Rim, 1d);

	assetAllocationRim.getAssetAllocationItem().addAll(aai2Rim);

	return assetAllocationRim;
    }

    /**
     * Each weight becomes max(0, w − w·ctvLiq/ii), which scales the model by the share of the
     * amount not already held as liquidity. Example: ctvLiq 40, ii 100 gives 0.4, so a weight of
     * 0.5 becomes 0.3. If liquidity reaches or exceeds ii, every weight becomes 0. Callers ensure
     * ii is positive before this runs.
     */
    private PortafoglioModelloPPE rimPtf(PortafoglioModelloPPE ptf, double ii, double ctvLiq)
    {
	// With no liquidity the same model instance is returned, not a copy. Otherwise a new model
	// with the same code and new items is built.
	if (ctvLiq <= 0) return ptf;
	// peso del portafoglio liquidità in numero puro
	double ctvLiqp = ctvLiq / ii;
	PortafoglioModelloPPE ptfN = new PortafoglioModelloPPE();
	ptfN.setCodice(ptf.getCodice());
	List<PortafoglioItem> listPI = new ArrayList<PortafoglioItem>();
	for (PortafoglioItem ptfI : ptf.getAssetAllocationItem())
	{
	    double oldp = ptfI.getPeso();
	    // Calcolo il nuovo valore di percentuale con il ridimensionamento
	    // rispetto alla percentuale di liquidità (Es. 0,6 portafoglio0,4
	    // liquidità)
	    double p = Math.max(0, oldp - (oldp * ctvLiqp));
	    AssetAllocationItem a = new AssetAllocationItem(ptfI.getCodice(), ptfI.getDescrizione(), ptfI.getDescrizioneBreve(), Double.valueOf(p));
	    PortafoglioItem ptfIN = new PortafoglioItem(a);
	    ptfIN.initPortafoglioItem();
	    listPI.add(ptfIN);
	}
	ptfN.setAssetAllocationItem(listPI);
	return ptfN;
    }

    /**
     * Sums the ctv of saldi whose full code the titles singleton classifies as liquidity. A null
     * portfolio or null or empty saldi give 0, which leaves rimPtf's model unscaled.
     */
    private double getCtvLiq(PtfIsr ptf)
    {
	if (ptf == null || ptf.getSaldi() == null || ptf.getSaldi().size() == 0) return 0;

	double ctvLiq = 0;
	// The unchecked cast assumes every saldo is a SaldoSuitability. Any other element type fails
	// with ClassCastException inside the loop.
	for (SaldoSuitability saldo : (List<SaldoSuitability>)(List)ptf.getSaldi())
	{
	    if (!((GestoreTitoli9) GestoreTitoliAbstract.getInstance()).isLiquidita(saldo.getCodiceCompleto())) continue;
	    ctvLiq += saldo.getCtv();
	}

	return ctvLiq;
    }

    @Override
    public double calcolaLimiteAderenzaPreOttimizzazione()
    {
	// The no-argument variant applies no limit and returns 0.
	return 0d;
    }

    @Override
    public double calcolaLimiteAderenzaPreOttimizzazione(Richiesta51 richiesta51) throws RiskEngineException
    {
	// A configured floor that is not exactly 0.0 takes precedence over the computed value.
	if (Double.compare(PAAEngineVariablesI.FLOOR_ADERENZA, 0D) != 0)
	    return PAAEngineVariablesI.FLOOR_ADERENZA;

	// Otherwise the limit comes from prodottoArrayMatriceArrayTrasposto. It combines the PAA
	// weight array of the request's model portfolio with the matrix from
	// getMatriceVarCovDeiRendimentiReali.
	return GestoreAssetAllocationPPE
	    .getInstance()
	    .prodottoArrayMatriceArrayTrasposto(
			GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtfModello(richiesta51.getPtfModello()).getPesiArrayPerCalcoloAderenza(),
		GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali());

    }

    @Override
    public void calcolaMappatura(Richiesta51 richiesta51)
    {
	// Builds the request's mapping from the picking portfolio. Liquidity saldi are summed apart
	// from the rest. Each other saldo with product parameters contributes its class weights scaled
	// by ctv over the original investable amount, and entries are merged by code.
	List<AssetAllocationItem> assetAllocationItems = new ArrayList<AssetAllocationItem>();
	// Calcolo dell'incidenza per classe di mercato con il metodo del PPE
	double ctvLiq = 0d;
	double ii = richiesta51.getImportoInvestibileOriginale();

	for (Object saldoObject : richiesta51.getPtfPicking().getSaldi())
	{
	    SaldoSuitability saldo = (SaldoSuitability) saldoObject;
	    String codiceCompleto = saldo.getCodiceCompleto();
		// Liquidity does not get asset-class entries of its own. Its share is spread over the
		// classes afterwards by ribasaMappatura.
		if (((GestoreTitoli9) GestoreTitoliAbstract.getInstance()).isLiquidita(codiceCompleto))
	    {
		ctvLiq += saldo.getCtv();
		continue;
	    }

	    // i titoli senza parametri prodotto vengono ignorati
	    ParametriProdotto pp = GestoreTitoliAbstract.getInstance().getParametriProdottoFromValore(codiceCompleto);
	    if (pp == null)
		continue;

	    // Looks up the per-security asset allocation through its mapping code, with the true flag
	    // passed to getAATitolo.
	    AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(GestoreTitoli.getInstance().getCodiceMappatura(codiceCompleto), true);
	    Iterator iter = aa.getAssetAllocationItem().iterator();
	    while (iter.hasNext())
	    {
			it.eltavan.paaengine.model.impl.AssetAllocationItem aaiPAA = (it.eltavan.paaengine.model.impl.AssetAllocationItem) iter
		    .next();
		AssetAllocationItem aai = new AssetAllocationItem();

		String codice = aaiPAA.getCodice();
		String descrizione = aaiPAA.getDescrizione();
		String descrizioneBreve = aaiPAA.getDescrizioneBreve();

		aai.setCodice(codice);
		aai.setDescrizione(descrizione);
		aai.setDescrizioneBreve(descrizioneBreve);
		// Example: a saldo with ctv 30 out of 100 invested, in a security 50% in a class, adds 0.5
		// × 0.3 = 0.15 to that class.
		double peso = aaiPAA.getPeso() * (saldo.getCtv() / ii);

		aai.setPeso(peso);
		// When the code is already present, the weight is added to the existing entry and the new
		// item is discarded. Otherwise the new item is appended.
		if (!aggiornaAssetAllocationItems(aaiPAA, peso, assetAllocationItems))
		    assetAllocationItems.add(aai);

	    }
	}

	// Codice vuoto
	richiesta51.getMappatura().setCodice("");
	// ribasa
	ribasaMappatura(ctvLiq / ii, assetAllocationItems);
	// aggiorna
	richiesta51.getMappatura().setAssetAllocationItems(assetAllocationItems);

	// qui aggiorniamo la mappatura del portafoglio di Picking
	eltavan.riskEngine.ppe.model.AssetAllocation aa = richiesta51.getMappatura();
	if (aa != null)
	{
	    // The finished mapping is wrapped as a target, with items, code and type, and turned into
	    // a model portfolio for the picking portfolio.
	    PortafoglioTarget portafoglioTarget = new PortafoglioTarget();
	    portafoglioTarget.setAssetAllocationItems(aa.getAssetAllocationItems());
	    portafoglioTarget.setCodice(aa.getCodice());
	    portafoglioTarget.setTipo(aa.getTipo());

	    PortafoglioModelloPPE portafoglioModelloPPE = new PortafoglioModelloPPE();
	    portafoglioModelloPPE.initPortafoglioModelloPPE(portafoglioTarget);
	    richiesta51.setMappaturaPtfPicking(portafoglioModelloPPE);
	}
    }

    /**
     * Spreads the liquidity share over the classes in proportion to their weights, with p becoming
     * p + (p/total)·ctvLiqP. Example: weights 0.3 and 0.1 with liquidity 0.2 become 0.45 and 0.15.
     * Nothing changes when the liquidity share or the weight total is not positive.
     */
    private void ribasaMappatura(double ctvLiqP, List<AssetAllocationItem> assetAllocationItems)
    {
	if (ctvLiqP > 0)
	{
	    double pTotAC = 0d;
	    for (AssetAllocationItem aai : assetAllocationItems)
	    {
		pTotAC += aai.getPeso();
	    }
	    if (pTotAC > 0)
	    {
		for (AssetAllocationItem aai : assetAllocationItems)
		{
		    double p = aai.getPeso();
		    aai.setPeso(p + (p / pTotAC) * ctvLiqP);
		}
	    }
	}
    }

    /**
     * Adds the weight to every list entry whose code matches ignoring case, changing those entries
     * in place. Returns true if at least one matched. A null item or a null or empty list returns
     * false and leaves the list untouched.
     */
    public boolean aggiornaAssetAllocationItems(it.eltavan.paaengine.model.impl.AssetAllocationItem aaiPAA, double pesoAggiunto, List<AssetAllocationItem> assetAllocationItems)
    {

	boolean valoreAggiornato = false;

	if (aaiPAA != null && assetAllocationItems != null && !assetAllocationItems.isEmpty())
	{
	    // The scan does not stop at a match, so duplicate codes already in the list would each
	    // receive the added weight.
	    ListIterator<AssetAllocationItem> listIterator = assetAllocationItems.listIterator();
	    while (listIterator.hasNext())
	    {
		AssetAllocationItem aai = listIterator.next();
		if (aai.getCodice().equalsIgnoreCase(aaiPAA.getCodice()))
		{
		    double peso = aai.getPeso() + pesoAggiunto;

		    aai.setPeso(peso);
		    valoreAggiornato = true;
		}
	    }
	}

	return valoreAggiornato;

    }

    @Override
    public void calcolaDiagnostici(Richiesta51 richiesta) throws RiskEngineException
    {
	// Diagnostics are computed entirely by the 9 variant in GestorePPEUtils.
	GestorePPEUtils.calcolaDiagnostici9(richiesta);
    }

    @Override
    public AssetAllocation creaAssetAllocationPAAPerPtfModello(PortafoglioModelloPPE ptfModello) throws RiskEngineException
    {
	// Delegates to the GestoreAssetAllocationPPE singleton, not to the abstract asset allocation
	// instance used elsewhere in this class.
	return GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtfModello(ptfModello);
    }
}
