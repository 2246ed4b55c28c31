package it.eltavan.ppe.gestori;

import it.eltavan.paaengine.logic.GestoreMappatura;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.paaengine.pickingEngine.model.VincoloType;
import it.eltavan.ppe.algoritmi.sessioniImpl.SessionePickingAbstract;
import it.eltavan.ppe.gestori.model.GestoreCodiciTitoloAbstract;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;
import it.eltavan.ppe.gestori.model.GestoreVincoliAbstract;
import it.eltavan.utility.CodeUtility;
import it.eltavan.utility.StringUtil;
import it.eltavan.utility.engines.EngineUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.isr.supplier.GestoreIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.configurazione.Parameters;
import eltavan.riskEngine.ppe.model.AssetAllocation;
import eltavan.riskEngine.ppe.model.AssetAllocationItem;
import eltavan.riskEngine.ppe.model.InfoAssetClass;
import eltavan.riskEngine.ppe.model.InfoMappaturaPTF;
import eltavan.riskEngine.ppe.model.InfoVincolo;
import eltavan.riskEngine.ppe.model.ItemVincolo;
import eltavan.riskEngine.ppe.model.ParametriSessionePicking;
import eltavan.riskEngine.ppe.model.PortafoglioModelloPPE;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.model.TitoloPPE21;
import eltavan.riskEngine.ppe.model.Vincolo;
import eltavan.riskEngine.ppe.model.VincoloEsteso;
import eltavan.riskEngine.ppe.model.VincoloPPE;
import eltavan.riskEngine.ppe.supplier.ClientePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestorePPE;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.ppe.supplier.SupplierPPE;
import eltavan.riskEngine.rischio.Titolo;
import eltavan.riskEngine.rischio.supplier.GestoreRischio;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.ComplessitaTitoloI;
import eltavan.riskEngine.suitabilityEngine.model.governance.ProfiloTolleranzaI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo21;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.check.impl.CheckGestione12;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloRischioConcentrazioneComplessi21;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.riskEngine.var.supplier.SupplierVar;
import eltavan.utility.RiskEngineException;

/**
 * Builds the VincoloPPE rows for the picking engine. Every row carries a valori vector indexed by
 * title position (the same positions as p2t and mappaTitoli2Posizioni) and a limite, usually a
 * fraction of the original investable amount. tipoConfronto is 0 for equality, 1 for a max and 2
 * for a min. tipoVincolo is 0 for an ordinary row, 1 for a reiterated one, 4 for an asset class, 5
 * for liquidity risk and 8 for an inactive one.
 */
public class GestoreVincoli21 extends GestoreVincoliAbstract implements Parameters {
	private static final Logger LOGGER = Logger.getLogger(GestoreVincoli21.class);

	/**
	 * The origin picks how valori is built (calcolaValoriDaVincoloB for STRATEGIA and STRATEGIAR,
	 * which also accepts symbols, and calcolaValoriDaVincoloA otherwise). It also picks the error
	 * code, whether the PAC correction applies, and the fallback tag.
	 */
	private enum OrigineVincolo {
		PTFO, RICHIESTA, STRATEGIA, INTERNO, RICHIESTABISOGNI, STRATEGIAR
	}


	@Override
	public void lvc(final Richiesta51 richiesta51, final List<VincoloPPE> listaVincoli, final ParametriSessionePicking parametri, final Map<Integer, TitoloType> p2t) {
		// If the request is outside the credit-risk threshold, the limit becomes the current
		// portfolio's 1-year UL, so the existing position is not infeasible. Only parametri
		// changes; no row is added.
		double s = parametri.getRischioCredito();
		//se il rischio di credito è fuori soglia lo ricalcolo sul portafoglio in essere
		if(!richiesta51.isInSogliaRC()) {
			PtfIsr ptf = richiesta51.getPtfInEssere();
			// The measures must be computed and the portfolio processed before the aggregated
			// measures are read.
			ptf.calcolaMisureRischio(richiesta51.getParametriCalcolo());
			((SupplierPPE)richiesta51.getSupplier()).processaPtf(ptf,richiesta51.getParametriCalcolo(),richiesta51.getTipologiaRaggruppamento());
			s = ptf.getMisureIsrAggregazione().getUl1y_perc();
			parametri.setRischioCredito(s);
		}
	}


	public TitoloPPE createTitoloPPE(final Richiesta51 richiesta51, final SaldoSuitability saldo, final int indiceOrizzonteTemporale, final String codiceCompleto, final double percMinAllocazione,
			final ParametriProdotto pp) {
		double cVar = 0;
		double expectedLoss = 0;
		double unexpectedLoss = 0;
		double rischioLiquidita = 0;
		// The measures stay 0 when saldo is null or its ISR measures cannot be computed. They are
		// computed on demand only when a request is given.
		if (saldo != null) {
			if (richiesta51 != null && saldo.getMisureIsrSaldo() == null) {
				saldo.calcolaMisureIsr(richiesta51.getParametriCalcolo());
			}
			if (saldo.getMisureIsrSaldo() != null) {
				expectedLoss = ClientePPEUtils.getExpectedLoss(saldo);
				unexpectedLoss = saldo.getMisureIsrSaldo().getUl1y_perc();
				rischioLiquidita = saldo.getMisureIsrSaldo().getRischioLiquidita();
			}
		}
		Titolo titolo = GestoreRischio.getInstance().getTitolo(GestoreTitoli.getInstance().getIsin(codiceCompleto));
		if (titolo != null) {
			titolo.calcolaMisureRischio(GestoreRischio.getInstance().getParametriCalcoloDefault());
			// CVaR comes as a percentage: 4.5 becomes 0.045. A title unknown to GestoreRischio
			// keeps 0.
			cVar = titolo.getMisure().getCVarp() / 100;// FIXME : Ottimizzare per Var
		}
		TitoloPPE titoloPPE = new TitoloPPE21(codiceCompleto, indiceOrizzonteTemporale, percMinAllocazione, 0, expectedLoss, unexpectedLoss, cVar, rischioLiquidita, pp);
		titoloPPE.initTitoloPPE();
		return titoloPPE;
	}


	/**
	 * vincoli sulle asset class (ribilanciamenti)
	 */
	@Override
	public void lvac(final Richiesta51 richiesta51, final List<VincoloPPE> listaVincoli, final ParametriSessionePicking parametri, final Map<Integer, TitoloType> p2t) {
		Strategia strategia = richiesta51.getStrategiaEffettiva();
		Set<String> setContAC = strategia.getSetContenimentoAC();
		// Asset class rows are built only when LOAD_VAC is on and the strategy lists asset classes
		// to contain.
		if(!PPEVariablesI.LOAD_VAC.booleanValue() || setContAC == null || setContAC.isEmpty()) return;
		Map<String, InfoAssetClass> iacMap = detPtfMiglVincAC(richiesta51);
		Map<String, Double> lvac = detLimVincAC(setContAC, iacMap);
		Map<String, Map<String,Double>> mact = detMapACt(p2t);
		Map<String, Integer> posTit = detPosTit(p2t);
		listaVincoli.addAll(detVincAC(mact, posTit, lvac));
	}

	private Map<String, InfoAssetClass> detPtfMiglVincAC(final Richiesta51 richiesta51) {
		//il ptf di riferimento è quello in essere, solo la mappatura del ptf è differente
		PtfIsr ptfMantengoMigliorativaAderenza = richiesta51.getPtfMantengo();
		PortafoglioModelloPPE portafoglioModelloPreMigliorativaAderenza = richiesta51.getPtfModello();
		PtfIsr ptfInEssere = richiesta51.getPtfInEssere();
		/* assetAllocationPtfInEssere deve essere la mappatura pre migliorativa aderenza, utilizzata come riferimento per le altre classi di asset */
		InfoMappaturaPTF infoMappaturaPtfInEssere = new InfoMappaturaPTF(richiesta51, ptfInEssere);
		infoMappaturaPtfInEssere.initInfoMappaturaPTF();
		InfoMappaturaPTF infoMappaturaPtfMantengoMigliorativaAderenza = new InfoMappaturaPTF(richiesta51, ptfMantengoMigliorativaAderenza);
		infoMappaturaPtfMantengoMigliorativaAderenza.initInfoMappaturaPTF();//assetAllocationPtfMantengoMigliorativaAderenza puo' essere vuoto (ad es MNF)
		InfoMappaturaPTF infoMappaturaPortafoglioModelloPreMigliorativaAderenza = new InfoMappaturaPTF(richiesta51, portafoglioModelloPreMigliorativaAderenza);
		infoMappaturaPortafoglioModelloPreMigliorativaAderenza.initInfoMappaturaPTF();
		List<InfoAssetClass> liac = determinaInfoAssetClass(richiesta51, infoMappaturaPortafoglioModelloPreMigliorativaAderenza, infoMappaturaPtfInEssere, infoMappaturaPtfMantengoMigliorativaAderenza);
		//create mappa con codiceAc
		Map<String,InfoAssetClass> iacMap = new HashMap<>(); 
		//senza spazio libero sulle asset class non ci sono informazioni: il mantengo resta com'e'
		if(liac == null) return iacMap;
		for(InfoAssetClass infoAssetClass : liac) { 
			iacMap.put(infoAssetClass.getCodiceAC(), infoAssetClass);
		}
		return iacMap;
	}

	/**
	 * determina la info x ogni Asset Class mappata nel modello
	 * 
	 * @return List<InfoAssetClass>
	 */
	private List<InfoAssetClass> determinaInfoAssetClass(Richiesta51 richiesta51,  InfoMappaturaPTF infoMappaturaPtfModello, InfoMappaturaPTF infoMappaturaPtfInEssere, InfoMappaturaPTF infoMappaturaPtfMantengo) {

		List<InfoAssetClass> listaInfoAssetClass = new ArrayList<>(); // info per ogni asset class
		if (infoMappaturaPtfModello == null || infoMappaturaPtfInEssere == null || infoMappaturaPtfMantengo == null ) return listaInfoAssetClass;
		AssetAllocation aa = infoMappaturaPtfModello.getMappatura();
		if (aa == null || aa.getAssetAllocationItems() == null) return listaInfoAssetClass;
		List<AssetAllocationItem> listAssetAllocationItem = aa.getAssetAllocationItems(); 
		// determina info per ogni asset class presente nel modello target
		ListIterator<AssetAllocationItem> listAssetAllocationItemIterator = listAssetAllocationItem.listIterator();
		InfoAssetClass infoAssetClass;
		//le classi ammesse sono tutte quelle nel modello
		double eccessoTotaleAC = 0;
		double spazioLiberoACinMantengoNonInEccesso = 0;
		double spazioLiberoACnonInMantengoInPtfModello = 0;
		while (listAssetAllocationItemIterator.hasNext()) {
			AssetAllocationItem aai = listAssetAllocationItemIterator.next();
			String codiceAC = aai.getCodice();
			infoAssetClass = new InfoAssetClass(richiesta51, codiceAC, infoMappaturaPtfModello, infoMappaturaPtfInEssere, infoMappaturaPtfMantengo);
			infoAssetClass.initInfoAssetClass();
			// Only positive excesses count. For example, mantengo 30% against a model of 20% adds
			// 10, and 10% against 20% adds 0.
			eccessoTotaleAC += Math.max(0, (infoAssetClass.getPercMantengoAC() - infoAssetClass.getPercPtfModelloAC()));
			//lo spazio libero viene sommato separatamente per le ac in modello non in mantengo e per le ac in modello e in mantengo
			if(!infoAssetClass.isAssetClassInMantengo() && infoAssetClass.isAssetClassInPtfModello())
				spazioLiberoACnonInMantengoInPtfModello += infoAssetClass.getSpazioLiberoAC();
			else if(infoAssetClass.isAssetClassInMantengo() && infoAssetClass.isAssetClassInPtfModello())
				spazioLiberoACinMantengoNonInEccesso += infoAssetClass.getSpazioLiberoAC();
			listaInfoAssetClass.add(infoAssetClass);
		}
		//se i due spazi liberi sono entrambi zero mi tengo il mantengo come e'
		if(EngineUtils.areEqual(spazioLiberoACinMantengoNonInEccesso,0) && EngineUtils.areEqual(spazioLiberoACnonInMantengoInPtfModello,0)) {
			LOGGER.debug("Spazio libero AC in mantengo non In eccesso = 0");
			LOGGER.debug("Spazio libero AC non in mantengo in ptf modello = 0");
			// Null means there is no free space. The caller turns it, like an empty list, into an
			// empty map, so no asset class limit is created.
			return null;
		}
		//calcolo pesi e limiti per ogni ac mappata e ammessa
		ListIterator<InfoAssetClass> listaInfoAssetClassIterator = listaInfoAssetClass.listIterator();
		// A second pass is needed because the totals are complete only after every asset class has
		// been visited.
		while (listaInfoAssetClassIterator.hasNext()) {
			infoAssetClass = listaInfoAssetClassIterator.next();
			infoAssetClass.setEccessoTotaleAC(eccessoTotaleAC);
			infoAssetClass.setSpazioLiberoACinMantengoNonInEccesso(spazioLiberoACinMantengoNonInEccesso);
			infoAssetClass.setSpazioLiberoACnonInMantengoInPtfModello(spazioLiberoACnonInMantengoInPtfModello);
			infoAssetClass.determinaPesoMigliorativaAderenza();//calcola pesoMigliorativaAderenza
		}
		return listaInfoAssetClass;
	}

	/*
	 * costruisce una mappa di asset class presente in ogni titolo
	 */
	private Map<String,Map<String, Double>> detMapACt(final Map<Integer, TitoloType> p2t) {
		// Result is title code → asset class code → weight. Titles without a mapping never appear.
		// A repeated asset class code keeps its last weight.
		Map<String,Map<String, Double>> mact = new HashMap<>();
		for(TitoloType t : p2t.values()) {
			String codice = t.getCodice();
			String codMap = GestoreTitoli.getInstance().getCodiceMappatura(codice);
			it.eltavan.paaengine.model.impl.AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(codMap, false);
			if(aa == null) continue;
			for(Iterator iter = aa.getAssetAllocationItem().iterator(); iter.hasNext();) {
				it.eltavan.paaengine.model.impl.AssetAllocationItem aaiPAA = (it.eltavan.paaengine.model.impl.AssetAllocationItem) iter.next();
				Map<String,Double> mac = mact.get(codice);
				if(mac != null) {
					mac.put(aaiPAA.getCodice(), aaiPAA.getPeso());
				}
				else {
					mac = new HashMap<>();
					mac.put(aaiPAA.getCodice(), aaiPAA.getPeso());
					mact.put(codice, mac);
				}
			}
		}
		return mact;
	}

	/*
	 * data una ac va a vedere se è presente in una delle mappe t2ac
	 */
	private boolean isACinTit(String ac, Map<String,Map<String, Double>> mact) {
		for(String key : mact.keySet())
			//se la ac e' presente in almeno un asset torno true
			if(mact.get(key).get(ac) != null && mact.get(key).get(ac) > 0) return true;
		return false;
	}

	/*
	 * genera vincolo asset class
	 */
	private VincoloPPE detVincAC(String ac, Map<String,Map<String, Double>> mact, Map<String, Integer> posTit, double l) {
		VincoloPPE v = new VincoloPPE();
		// Asset class row as a max: the weighted sum of the positions must not exceed l.
		v.setTipoVincolo(4);
		v.setTipoConfronto(1);
		v.setLimite(l);
		//andare a vedere posizione di ogni asset che contiene la ac e mettere nella posizione corrispondente del vettore valori il peso
		v.settaVincoloAC(ac, mact, posTit);
		return v;
	}

	/*
	 * genera tutti i vincoli sulle AC
	 */
	private List<VincoloPPE> detVincAC(Map<String,Map<String, Double>> mact, Map<String, Integer> posTit, Map<String,Double> lvac) {
		List<VincoloPPE> listVincAC = new ArrayList<>();
		for(String ac : lvac.keySet()) {
			Double l = lvac.get(ac);
			// Limits of 1 or more, and asset classes held by no title, produce no row.
			if(l == null || l >= 1 || !isACinTit(ac, mact)) continue;//se non sono in nessun asset salto
			listVincAC.add(detVincAC(ac, mact, posTit, l));
		}
		return listVincAC;
	}


	/*
	 * determino le posizioni di ogni titolo/isin
	 */
	private Map<String,Integer> detPosTit(Map<Integer, TitoloType> p2t) {
		// Inverts p2t, skipping null keys and values. A duplicated code keeps whichever position
		// is iterated last.
		Map<String,Integer> posTit = new HashMap<>();
		for(Integer key : p2t.keySet()) {
			if(key == null) continue;
			TitoloType value = p2t.get(key);
			if(value == null) continue;
			posTit.put(value.getCodice(), key);
		}
		return posTit;
	}

	/*
	 * genero i limiti sugli asset
	 */
	private Map<String, Double> detLimVincAC(final Set<String> setContAC, final Map<String, InfoAssetClass> iacMap) {
		//Map con limite per ac
		Map<String,Double> lvac = new HashMap<>();
		//per ogni ac presente nella setContenimentoAC
		for(String key : setContAC) {
			InfoAssetClass iac = iacMap.get(key);
			//se l'informazione dell'asset class non c'e' non ho informazioni su peso e fuori soglia quindi ignoro la cosa
			if(iac == null) continue;
			// The limit is the larger of the absolute floor and the relative tolerance times the
			// weight. For example, a weight of 0.20 with a tolerance of 1.1 gives 0.22, unless the
			// floor is higher.
			lvac.put(key, Math.max(PPEVariablesI.TOLL_VINC_AC_ASS.doubleValue(), iac.getPesoMigliorativaAderenza() * PPEVariablesI.TOLL_VINC_AC.doubleValue()));
		}
		return lvac;
	}

	@Override
	public void lvcvar(final Richiesta51 richiesta51, final List<VincoloPPE> listaVincoli,  final ParametriSessionePicking parametri, final Map<Integer, TitoloType> p2t) {
		// VaR comes as a percentage and is turned into a fraction, only when the request is
		// outside the threshold.
		if(!richiesta51.isInSogliaRM()) {
			richiesta51.getPtfInEssere().calcolaMisureRischio(richiesta51.getParametriCalcolo());
			parametri.setRischioMercato(richiesta51.getPtfInEssere().getMisure().getVarp() / 100.);
		}
	}

	@Override
	public void updMapVptfo(final Richiesta51 richiesta51, final String codiceCompleto) {
		//se esiste un delta di ctv: non posso controllare l'esistenza del saldo sul Ptfo in quanto si rischia di escludere i titoli a simbolo
		//in quei casi deve valere anche min = 0 se il titolo simbolo ha ctv 0
		PtfIsr ptfDelta = richiesta51.getPtfInEssereDelta();
		List<Saldo> saldi = ptfDelta.getSaldi();
		SaldoSuitability saldoDelta = new SaldoSuitability();
		saldoDelta.setCodice(codiceCompleto);
		// The lookup uses a probe saldo with only the code set, so it finds a match only if saldo
		// equality compares that code. No match leaves a delta of 0.
		int indexOf = saldi.indexOf(saldoDelta);
		double ctvDelta = 0;
		if(indexOf > -1) ctvDelta = ((SaldoSuitability)saldi.get(indexOf)).getCtv();
		//il vincolo deve essere considerato solo per una max >= 0
		if(richiesta51.getMvPtfO().containsKey(codiceCompleto) && ctvDelta >= 0) (richiesta51.getMvPtfO().get(codiceCompleto))[1] = 1;
	}

	@Override
	public void lvptfo(final Richiesta51 richiesta51, final List<VincoloPPE> listaVincoliPPE, final Map<String, Integer> mappaTitoli2Posizioni) throws RiskEngineException {
		// Each PTFO entry [min, max] becomes a NEW PERC ISIN row on the original amount. With
		// origin PTFO there is no PAC correction and titles are matched exactly.
		if(!richiesta51.getMvPtfO().isEmpty()) {
			//costruire per ogni titolo/isin un vincoloPPE con valori
			//titolo a limite
			for(String codiceTitoloCompleto : richiesta51.getMvPtfO().keySet()) {
				VincoloEsteso vincolo = new VincoloEsteso();
				ItemVincolo itemVincolo = new ItemVincolo();
				itemVincolo.setAttributo("ISIN");
				itemVincolo.setValore(codiceTitoloCompleto);
				List<ItemVincolo> items = new ArrayList<>();
				items.add(itemVincolo );
				vincolo.setItems(items );
				vincolo.setMin(richiesta51.getMvPtfO().get(codiceTitoloCompleto)[0]);
				vincolo.setMax(richiesta51.getMvPtfO().get(codiceTitoloCompleto)[1]);
				vincolo.setTag("PTF");
				vincolo.setTipo("NEW");
				vincolo.setUnita("PERC");
				caricaVincoloEsplicito(richiesta51, 0, listaVincoliPPE, vincolo , mappaTitoli2Posizioni, richiesta51.getImportoInvestibileOriginale(), OrigineVincolo.PTFO);
			}
		}
	}

	/**
	 * Metodo che aggiunge il singolo isin al vincolo ptfo
	 * @param richiesta51
	 * @param codiceCompleto
	 * @param minMax 
	 *
	 */
	@Override
	public void updMapVptfo(final Richiesta51 richiesta51, final String codiceCompleto, final double minMax) {
		// Equal bounds later produce an equality row. Any existing entry for the code is replaced.
		double[] valori = {minMax,minMax};
		richiesta51.getMvPtfO().put(codiceCompleto,valori);
	}

	@Override
	public void lver(final Richiesta51 richiesta51, final List<VincoloPPE> listaVincoliPPE, final Map<String, Integer> mappaTitoli2Posizioni) throws RiskEngineException {

		List<Vincolo> listaVincoliRichiesta = new ArrayList<>();
		List<Vincolo> listaVincoliBisogni = new ArrayList<>();
		for(Vincolo vincolo : richiesta51.getVincoli()) {
			String tipo = ((VincoloEsteso)vincolo).getTipo();
			if (tipo == null) continue;
			// Every constraint must have at least one item. get(0) on an empty list throws.
			if(vincolo.getItems().get(0) == null) continue;
			//distinguo il vincolo con codicebisogno da quello con solo items
			if("CODICEBISOGNO".equals(vincolo.getItems().get(0).getAttributo())) {
				//con aderenza AD o M i vincoli sui bisogni non vengono considerati
				if("AD".equals(richiesta51.getTipoAderenza()) || "M".equals(richiesta51.getTipoAderenza()))
					continue;
				listaVincoliBisogni.add(vincolo);
			}
			else
				listaVincoliRichiesta.add(vincolo);
		}
		//prima carico i vincoli della richiesta e poi quelli sui bisogni
		caricaVincoliEspliciti(richiesta51, listaVincoliPPE, mappaTitoli2Posizioni, listaVincoliRichiesta, OrigineVincolo.RICHIESTA);
		lvBisogni(richiesta51, listaVincoliBisogni, listaVincoliPPE, mappaTitoli2Posizioni);
	}

	/*
	 * caricamento vincoli strategia effettiva
	 */
	@Override
	public void lves(final Richiesta51 richiesta51, final List<VincoloPPE> listaVincoliPPE, final Map<String, Integer> mappaTitoli2Posizioni) throws RiskEngineException {
		Strategia strategiaEffettiva = richiesta51.getStrategiaEffettiva();
		List<VincoloEsteso> vincoli = strategiaEffettiva.getVincoli();
		caricaVincoliEspliciti(richiesta51, listaVincoliPPE, mappaTitoli2Posizioni, vincoli, OrigineVincolo.STRATEGIA);
	}

	/**
	 * Metodo che processa i vincoli espliciti sia della richiesta che della strategia
	 * @param richiesta51
	 * @param listaVincoliPPE
	 * @param mappaTitoli2Posizioni
	 *
	 */
	public void caricaVincoliEspliciti(final Richiesta51 richiesta51, final List<VincoloPPE> listaVincoliPPE, final Map<String, Integer> mappaTitoli2Posizioni, final List<? extends Vincolo> vincoli, final OrigineVincolo origine)
			throws RiskEngineException {

		// Request constraints on ISIN are relabeled STRATEGIAR. They then use the symbol-aware
		// value builder and the R51 error code, and they are validated first. A null tipo
		// therefore reaches checkPreliminareVr before the skip below.
		for(Vincolo vincolo : vincoli) {
			String tipo = ((VincoloEsteso)vincolo).getTipo();
			OrigineVincolo originei = origine;
			if("ISIN".equals(vincolo.getItems().get(0).getAttributo()) && origine == OrigineVincolo.RICHIESTA) {
				originei = OrigineVincolo.STRATEGIAR;
				//controllo il vincolo sulle chiavi
				checkPreliminareVr((VincoloEsteso)vincolo);
			}
			if(tipo == null) continue;
			if(vincolo.getItems().get(0) == null) continue;
			if("NEW".equalsIgnoreCase(tipo) || "NEWREIT".equalsIgnoreCase(tipo)) {
				double importoInvestibile = richiesta51.getImportoInvestibileOriginale();
				String unita = vincolo.getUnita();
				// The Vincolo is modified in place, so each one must pass through here only once.
				// For example, a min of 0.10 with a picking budget of 80,000 and an original
				// amount of 100,000 becomes 0.08.
				if(unita != null && unita.equalsIgnoreCase("PERC")){
					//i limiti in percentuale sul budget di picking vengono riportati all'importo investibile originale
					double nuovoLimiteMin = vincolo.getMin() * richiesta51.getParametriPicking().getImportoInvestibile() / richiesta51.getImportoInvestibileOriginale();
					double nuovoLimiteMax = vincolo.getMax() * richiesta51.getParametriPicking().getImportoInvestibile() / richiesta51.getImportoInvestibileOriginale();
					vincolo.setMin(nuovoLimiteMin);
					vincolo.setMax(nuovoLimiteMax);
				}
				//il ctvMantengo per questo vincolo NEW/NEWREIT scompare dai limiti da rispettare
				caricaVincoloEsplicito(richiesta51, 0, listaVincoliPPE, (VincoloEsteso)vincolo, mappaTitoli2Posizioni, importoInvestibile, originei);
			}
			//modifica dei vincoli DELTA
			else if("DELTA".equalsIgnoreCase(tipo) || "DELTAREIT".equalsIgnoreCase(tipo)) {
				// The DELTA base is what is left after the mantengo, the relaxed mantengo and the
				// PAC delta, floored at 0. For example, 100,000 − (30,000 + 5,000 + 2,000) =
				// 63,000.
				double importoInvestibile = Math.max(0, (richiesta51.getImportoInvestibileOriginale() - (richiesta51.getCtvMantengo() + richiesta51.getCtvMantengoRelaxed() + getCtvDeltaPac(richiesta51.getPtfInEssereSomma()))));
				String unita = vincolo.getUnita();
				PtfIsr ptfMantengo = richiesta51.getPtfMantengo();
				double[] valori = originei == OrigineVincolo.STRATEGIA || originei == OrigineVincolo.STRATEGIAR ? calcolaValoriDaVincoloB(vincolo.getItems(), mappaTitoli2Posizioni, listaVincoliPPE) :
					calcolaValoriDaVincoloA(vincolo.getItems(), mappaTitoli2Posizioni);
					double ctvMantengoSuVincolo = 0;
					//calcola in euro il ctv del mantengo sul vincolo: questi ctvMantengo vanno aggiunti ai vincoli del budget
					for(Saldo saldo : ptfMantengo.getSaldi()) {
						Integer p = mappaTitoli2Posizioni.get(((SaldoSuitability)saldo).getCodiceCompleto());
						// Only titles flagged 1 in valori add their mantengo value to the
						// constraint. Titles that are not positioned are ignored.
						if(p != null && EngineUtils.areEqual(valori[p], 1) ) ctvMantengoSuVincolo += ((SaldoSuitability)saldo).getCtv();
					}
					if(unita != null && unita.equalsIgnoreCase("PERC")){
						//modificare i limiti in percentuale moltiplicandoli * budget 
						//sommare i mantengo sul vincolo
						double min = vincolo.getMin(); 
						double max = vincolo.getMax();
						//calcolo componente mantengo relaxed sul vincolo per portafogli in classe
						double ctvManRelVinc = 0;
						richiesta51.getComponenteMantengoRelaxedTitoli().keySet();
						for(String key : richiesta51.getComponenteMantengoRelaxedTitoli().keySet()) {
							Double ctvManRel = richiesta51.getComponenteMantengoRelaxedTitoli().get(key);
							double ctv = (ctvManRel != null)? ctvManRel : 0;
							// Every key of the relaxed-mantengo map must have a position, or
							// unboxing the null from mappaTitoli2Posizioni throws.
							if( ctv > 0 && EngineUtils.areEqual(valori[mappaTitoli2Posizioni.get(key)], 1))
								ctvManRelVinc += ctv;

						}
						// The min is rescaled onto the original amount. For example, (63,000 × 0.2
						// + 10,000 + 0) / 100,000 = 0.226. Only the max is capped at 1.
						double nuovoLimiteMin = (importoInvestibile *  min + ctvMantengoSuVincolo + ctvManRelVinc) / richiesta51.getImportoInvestibileOriginale();
						double nuovoLimiteMax =  Math.min((importoInvestibile * max + ctvMantengoSuVincolo + ctvManRelVinc) /richiesta51.getImportoInvestibileOriginale(), 1);
						vincolo.setMin(nuovoLimiteMin);
						vincolo.setMax(nuovoLimiteMax);
					}
					caricaVincoloEsplicito(richiesta51, ctvMantengoSuVincolo, listaVincoliPPE, (VincoloEsteso)vincolo, mappaTitoli2Posizioni, importoInvestibile, originei);
			}
		}
	}


	/*
	 * versamenti pac sono esclusi dal delta
	 */
	private double getCtvDeltaPac(final PtfIsr ptf) {

		// For each PAC, the value minus its first payment. For example, 12,000 − 2,000 = 10,000.
		// The PRIMO_VERSAMENTO_PIANO property must be a numeric string.
		double ctvPac = 0;

		for (Saldo s : ptf.getSaldi()) {
			SaldoSuitability ss = (SaldoSuitability) s;
			if (ss.isPac())
				ctvPac += ss.getCtv() - Double.valueOf(ss.getProperty("PRIMO_VERSAMENTO_PIANO"));
		}

		return ctvPac;

	}

	/**
	 * Metodo che processa il vincolo esplicito come vincolo attivo
	 * @param richiesta51
	 * @param vincolo
	 * @param mappaTitoli2Posizioni
	 * @param importoInvestibile
	 * @param ctvMantengoSuVincolo 
	 * @param origine 
	 * @throws RiskEngineException
	 *
	 */
	public void caricaVincoloEsplicito(final Richiesta51 richiesta51, final double ctvMantengoSuVincolo, final List<VincoloPPE> listaVincoliPPE, final VincoloEsteso vincolo, final Map<String, Integer> mappaTitoli2Posizioni, final double importoInvestibile, final OrigineVincolo origine) throws RiskEngineException {
		caricaVincoloEsplicito(richiesta51, ctvMantengoSuVincolo, listaVincoliPPE, vincolo, mappaTitoli2Posizioni, importoInvestibile, origine, true);
	}

	//imposta min e max sull'importo investibile e genera i vincoliPPE di min/max o di uguaglianza
	public void caricaVincoloEsplicito(final Richiesta51 richiesta51, final double ctvMantengoSuVincolo, final List<VincoloPPE> listaVincoliPPE, final VincoloEsteso vincolo, final Map<String, Integer> mappaTitoli2Posizioni, final double importoInvestibile, final OrigineVincolo origine, final boolean attivo) throws RiskEngineException {
		// Valori must be computed with the same builder the caller used, so ctvMantengoSuVincolo
		// and the rows refer to the same set of titles.
		double[] valori = (origine == OrigineVincolo.STRATEGIA || origine == OrigineVincolo.STRATEGIAR)? calcolaValoriDaVincoloB(vincolo.getItems(), mappaTitoli2Posizioni, listaVincoliPPE) :
			calcolaValoriDaVincoloA(vincolo.getItems(), mappaTitoli2Posizioni);

		/*
		 * Verifica se l'utente è in grado di approcciare il vincolo e avvisa con un errore.
		 */
		if(vincolo.getMin()>0	&& areAllElementsZeroEqual(valori)) {
			String codiceErrore="05"; 
			if(origine == OrigineVincolo.STRATEGIA) 
				codiceErrore = "05_1";
			else if(origine == OrigineVincolo.STRATEGIAR)
				codiceErrore = "R51_1_12_3";
			LOGGER.debug("Vincolo problematico: "+vincolo);
			GestoreErroriAbstract.getInstance().generaEccezione(codiceErrore);	
		}
		double aggiornamentoLimitePerPac = 0;
		// The PAC correction applies only to strategy and request origins, and only when the
		// picking budget differs from the original amount (an exact double comparison). The same
		// fraction is added to the min, max and equality limits.
		if( (origine == OrigineVincolo.STRATEGIA || origine == OrigineVincolo.STRATEGIAR || origine == OrigineVincolo.RICHIESTA || origine == OrigineVincolo.RICHIESTABISOGNI) &&
				richiesta51.getImportoInvestibileOriginale() !=  richiesta51.getParametriPicking().getImportoInvestibile()) {
			//rettifica del limite per il contributo pac
			aggiornamentoLimitePerPac = calcolaComponenteRettificaPac(richiesta51.getPtfInEssereSomma(), valori, mappaTitoli2Posizioni, richiesta51.getImportoInvestibileOriginale());
		}
		String unita = vincolo.getUnita();
		String tipo = vincolo.getTipo();
		boolean delta = "DELTA".equalsIgnoreCase(tipo) || "DELTAREIT".equalsIgnoreCase(tipo);
		boolean reiterabile = "DELTAREIT".equalsIgnoreCase(tipo) || "NEWREIT".equalsIgnoreCase(tipo);
		// DELTA limits in EURO are divided by the original amount and include the mantengo already
		// on the constraint. NEW limits use the amount passed in and add no mantengo.
		double ii = delta ? richiesta51.getImportoInvestibileOriginale() : importoInvestibile;
		double ctvManVinc = delta ? ctvMantengoSuVincolo : 0;
		double ctvManPerimetro = 0;
		// For needs, the mantengo value comes from the need's perimeter. The need code is parsed
		// from the first item's value, so that value must be an integer string.
		if (origine == OrigineVincolo.RICHIESTABISOGNI) {
			int codiceBisogno = Integer.parseInt(vincolo.getItems().get(0).getValore().trim());
			ctvManVinc = GestorePortafogliBisogno21.calcolaCtvPortafoglioBisogni(richiesta51.getPtfMantengo(), codiceBisogno, false);
			ctvManPerimetro = GestorePortafogliBisogno21.calcolaCtvPortafoglioBisogni(richiesta51.getPtfMantengo(), codiceBisogno, true);
		}
		// A reiterable row also sets reiteraVincolo on the source constraint, so later passes see
		// it as reiterated. Inactive rows (8) are skipped by evNonCommSintUpdMinMax.
		int tipoVincolo;
		//Crea VPPE inattivo
		if(!attivo) tipoVincolo = 8;
		else {
			//se il vincolo è da ripetere 
			if(vincolo.getReiteraVincolo() == 1 || reiterabile) {	
				tipoVincolo = 1;
				vincolo.setReiteraVincolo(1);
			} else tipoVincolo = 0;
		}
		// Min and max equal within the EngineUtils tolerance produce one equality row instead of a
		// min and a max row.
		if(!EngineUtils.areEqual(vincolo.getMin(), vincolo.getMax())) {
			//min
			VincoloPPE vincoloMin = new VincoloPPE();
			//aggiunta la componente per eventuali PAC e il ctv del mantengo sul vincolo -> ctvManVinc
			double limite = vincolo.getMin();
			if(unita != null && unita.equalsIgnoreCase("EURO")) 
				limite = Math.min(limite + ctvManVinc, ii) / ii; //se è il min di un vincolo non posso chiedere + di tutto
			vincoloMin.setLimite(limite + aggiornamentoLimitePerPac);
			vincoloMin.setTipoConfronto(2);
			vincoloMin.setTipoVincolo(tipoVincolo);
			vincoloMin.setValori(valori);
			// Without an explicit tag the origin name is used, so the rows can still be traced to
			// where they came from.
			vincoloMin.setTag(vincolo.getTag() == null ? origine.name() : vincolo.getTag() );
			vincoloMin.setAttivo(attivo);
			listaVincoliPPE.add(vincoloMin);
			
			//max
			VincoloPPE vincoloMax = new VincoloPPE();
			limite = vincolo.getMax();
			if(unita != null && unita.equalsIgnoreCase("EURO")) {
				if(origine == OrigineVincolo.RICHIESTABISOGNI)
					limite = Math.max(limite, ctvManPerimetro); //serve per vedere se il vincolo è in errore anche se è uguale al ctv totale ricevuto
				limite = Math.min(limite + ctvManVinc, ii) / ii;
			}	
			vincoloMax.setLimite(limite + aggiornamentoLimitePerPac);
			vincoloMax.setTipoConfronto(1);
			vincoloMax.setTipoVincolo(tipoVincolo);
			vincoloMax.setValori(valori);
			vincoloMax.setTag(vincolo.getTag() == null ? origine.name() : vincolo.getTag() );
			vincoloMax.setAttivo(attivo);
			listaVincoliPPE.add(vincoloMax);
		}
		else {
			//vincolo di uguaglianza min e max sono uguali
			VincoloPPE vincoloEq = new VincoloPPE();
			double limite = vincolo.getMin();
			if(unita != null && unita.equalsIgnoreCase("EURO")) {
				if(origine == OrigineVincolo.RICHIESTABISOGNI)
					limite = Math.max(limite, ctvManPerimetro); //serve per vedere se il vincolo è in errore anche se è uguale al ctv totale ricevuto
				limite = Math.min(limite + ctvManVinc, ii) / ii; //se è un vincolo di uguaglianza non posso chiedere + di tutto
			}
			vincoloEq.setLimite(limite + aggiornamentoLimitePerPac);
			vincoloEq.setTipoConfronto(0);
			vincoloEq.setTipoVincolo(tipoVincolo);
			vincoloEq.setValori(valori);
			vincoloEq.setTag(vincolo.getTag() == null ? origine.name() : vincolo.getTag() );
			vincoloEq.setAttivo(attivo);
			listaVincoliPPE.add(vincoloEq);
		}
	}

	/**
	 * Il metodo calcola i valori da inserire nel vincolo -> l'elemento in posizione 0...n-1 è legato alla posizione del vincolo nel p2t
	 * Occorre passare la mappaTitoli2Posizioni che è valorizzata al momento della preparazione della lista vincoliPPe
	 * @param items
	 * @param mappaTitoli
	 * @return
	 *
	 */
	public double[] calcolaValoriDaVincoloA(final List<ItemVincolo> items, final Map<String, Integer> mappaTitoli) {
		double[] valori = new double[mappaTitoli.size()];
		for(ItemVincolo itemVincolo : items) {
			String attributo = itemVincolo.getAttributo();
			String valore = itemVincolo.getValore();
			// Items only ever set positions to 1, never clear them, so several items form a union.
			// Blank values are ignored, and ISIN values must equal a key exactly.
			if ((attributo == null || "ISIN".equalsIgnoreCase(attributo) || attributo.trim().length() == 0) && valore != null && valore.trim().length() != 0) {
				calcolaValoriDaVincolo1a(mappaTitoli, valori, valore);
			} else
				if (valore != null && valore.trim().length() != 0) {
					if (attributo == null || attributo.contains(PPEVariablesI.CONGIUNZIONE.getValue()) || valore.contains(PPEVariablesI.CONGIUNZIONE.getValue()) || valore.contains(PPEVariablesI.DISGIUNZIONE.getValue())) {
						if (attributo != null) {
							// The whole item list is passed for a conjunction or disjunction
							// attribute. Repeating it for each such item gives the same result,
							// because it only sets values.
							calcolaValoriDaVincolo3(items, mappaTitoli, valori, attributo);
						}
					} else {
						calcolaValoriDaVincolo2(mappaTitoli, valori, attributo, valore);
					}

				}
		}

		return valori;
	}

	/**
	 * @param mappaTitoli
	 * @param valori
	 * @param valore
	 */
	private void calcolaValoriDaVincolo1a(final Map<String, Integer> mappaTitoli, final double[] valori, final String valore) {
		//recupero la posizione nel p2t, modifico il valore di quella posizione
		Integer index = mappaTitoli.get(valore);
		if(index != null) valori[index] = 1.;
	}

	/*
	 * Il metodo calcola i valori da inserire nel vincolo -> l'elemento in posizione 0...n-1 è legato alla posizione del vincolo nel p2t
	 * Occorre passare la mappaTitoli2Posizioni che è valorizzata al momento della preparazione della lista vincoliPPe
	 * @param items
	 * @param mappaTitoli
	 * @param listaVincoliPPE
	 * @return
	 *
	 */
	public double[] calcolaValoriDaVincoloB(final List<ItemVincolo> items, final Map<String, Integer> mappaTitoli, final List<VincoloPPE> listaVincoliPPE) {
		double[] valori = new double[mappaTitoli.size()];
		for(ItemVincolo itemVincolo : items) {
			String attributo = itemVincolo.getAttributo();
			String valore = itemVincolo.getValore();
			if ((attributo == null || "ISIN".equalsIgnoreCase(attributo) || attributo.trim().length() == 0) && valore != null && valore.trim().length() != 0) {
				//posso avere il codice completo o il simbolo
				calcolaValoriDaVincolo1b(mappaTitoli, valori, valore, listaVincoliPPE);
			} else
				if (valore != null && valore.trim().length() != 0) {
					if (attributo == null || attributo.contains(PPEVariablesI.CONGIUNZIONE.getValue()) || valore.contains(PPEVariablesI.CONGIUNZIONE.getValue()) ||
							valore.contains(PPEVariablesI.DISGIUNZIONE.getValue())) {
						if (attributo != null) {
							calcolaValoriDaVincolo3(items, mappaTitoli, valori, attributo);
						}
					} else {
						calcolaValoriDaVincolo2(mappaTitoli, valori, attributo, valore);
					}

				}
		}

		return valori;
	}

	/*
	 * elabora vincoli su uno o piu titoli (codice completo o simbolo per caso titolo neutro)
	 */
	private void calcolaValoriDaVincolo1b(final Map<String, Integer> mappaTitoli, final double[] valori, final String valore, final List<VincoloPPE> listaVincoliPPE) {
		// Determinare codice titolo, se passato con codice completo
		String codice = valore;
		// One separator means the part after it is used. More than one means the catalog code is
		// looked up. With no separator the value is used as given. Matching against each title's
		// catalog code ignores case.
		String sep = new SaldoSuitability().getSeparatore();
		String[] codici = codice.split("\\" + sep);
		int occ = StringUtil.countOccurrences(codice, sep.charAt(0));
		if (occ == 1)
			codice = codici[1];
		else
			if (occ > 1)
				codice = ((GestoreTitoli21)GestoreTitoliAbstract.getInstance()).getCodiceCatalogo(codice);

		int numeroMatchTrovati = 0;
		int[] indici = new int[mappaTitoli.keySet().size()];
		int primoIndiceTrovato = -1;

		for (String codiceCurr : mappaTitoli.keySet()) {
			String codiceCatalogoCurr = ((GestoreTitoli21)GestoreTitoliAbstract.getInstance()).getCodiceCatalogo(codiceCurr);
			if (codice.equalsIgnoreCase(codiceCatalogoCurr)) {
				//recupero la posizione nel p2t, modifico il valore di quella posizione
				Integer index =mappaTitoli.get(codiceCurr); 
				if(index != null) {
					indici[index] = 1;
					primoIndiceTrovato = primoIndiceTrovato == -1 ? index : primoIndiceTrovato;
					numeroMatchTrovati++;
				}
			}
		}

		// When several titles share the catalog code, the one that already has a single-title min
		// row is preferred, so rows loaded earlier affect the choice. Otherwise the first match in
		// the map's iteration order is used.
		if (numeroMatchTrovati == 1)
			valori[primoIndiceTrovato] = 1.;
		else
			if (numeroMatchTrovati > 0) {
				// Come determinare il titolo? Cercare un vincolo di minimo sul singolo titolo e in tal caso usare quello
				boolean trovatoTitoloDaVincolare = false;
				for (VincoloPPE v : listaVincoliPPE) {
					for (int i = 0; i < indici.length; i++)
						if (indici[i] == 1 && EngineUtils.areEqual(v.getValori()[i], 1d) && isExactlyOneElementOneEqual(v.getValori()) && v.getTipoConfronto() == 2) { 
							valori[i] = 1.;
							trovatoTitoloDaVincolare = true; 
							break; 
						}
					if (trovatoTitoloDaVincolare) break;
				}

				if(!trovatoTitoloDaVincolare) //uso il primo indice trovato
					valori[primoIndiceTrovato] = 1.;
			}
	}

	private void calcolaValoriDaVincolo2(final Map<String, Integer> mappaTitoli, final double[] valori, final String attributo, final String valore) {
		Iterator<String> iterator = mappaTitoli.keySet().iterator();
		//La logica con cui il vincolo agisce sui valori deve basarsi sul codice completo.
		while(iterator.hasNext()) {
			String codiceCompleto = iterator.next();
			String codiceCatalogo = GestoreCodiciTitoloAbstract.getInstance().getCodiceCatalogo(codiceCompleto);
			ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(codiceCatalogo);
			// Titles with no ParametriProdotto are never selected.
			if(pp != null && (attributo != null && attributo.trim().length() != 0) && (valore != null && valore.trim().length() != 0) && pp.isSelectable(attributo, valore)) {
				//recupero la posizione nel p2t, modifico il valore di quella posizione
				Integer index = mappaTitoli.get(codiceCompleto);
				if(index != null) valori[index] = 1.;
			}
		}
	}

	/**
	 * Il metodo trova i titoli conformi (facendo tutte le congiunzioni e disgiunzioni che servono e mette al posto opportuno del vettore valori il valore 1 
	 * @param items
	 * @param mappaTitoli
	 * @param valori
	 * @param attributo
	 */
	private void calcolaValoriDaVincolo3(final List<ItemVincolo> items,	final Map<String, Integer> mappaTitoli, final double[] valori, final String attributo) {

		//devo risalire al vincolo la logica e' quella di GestoreTitoli8#getCodiciTitoloByVincoli
		Vincolo vincolo = new Vincolo();
		vincolo.setItems(items);
		Set<Vincolo> vincoli = new HashSet<>();
		vincoli.add(vincolo);
		Map<String, Set<String>> mappaCondizioni = GestoreTitoliAbstract.getInstance().lmcf(attributo, vincoli);

		Iterator<String> iterator = mappaTitoli.keySet().iterator();
		while(iterator.hasNext()) {
			String codiceCompleto = iterator.next();
			//Deve funzionare sul codice completo
			String codiceCatalogo = GestoreCodiciTitoloAbstract.getInstance().getCodiceCatalogo(codiceCompleto);
			ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(codiceCatalogo);
			boolean congiunzione = true;
			// A title matches when every attribute has at least one selectable value (an AND of
			// ORs). An empty condition map marks every title.
			for (String singoloAttributo : mappaCondizioni.keySet()) {
				if (congiunzione) {
					boolean disgiunzione = false;
					for (String singoloValore : mappaCondizioni.get(singoloAttributo)) {
						disgiunzione = pp != null && pp.isSelectable(singoloAttributo, singoloValore);
						if (disgiunzione)
							break; // Basta una sola disgiunzione valida;
					}
					if (!disgiunzione) {
						congiunzione = false;
						break;
					}
				}
			}

			if (congiunzione) {
				Integer index = null;
				index = mappaTitoli.get(codiceCompleto);
				if (index != null) valori[index] = 1.;
			}
		}

	}

	@Override
	public void lvpmbis() {
	}

	@Override
	public void lvconc(Richiesta51 richiesta51, List<VincoloPPE> listaVincoli, Map<Integer, TitoloType> p2t, Map<String, Integer> mappaTitoli2Posizioni) throws RiskEngineException {
	}

	/**
	 * Carica i vincoli sui bisogni: se il ctv del perimetro mantengo di un bisogno supera il suo massimo
	 * azzera i minimi degli altri bisogni
	 * @param richiesta51 
	 * @param listaVincoliBisogni
	 * @param listaVincoliPPE
	 * @param mappaTitoli2Posizioni 
	 *
	 */
	private void lvBisogni(Richiesta51 richiesta51, List<Vincolo> listaVincoliBisogni, List<VincoloPPE> listaVincoliPPE,  Map<String, Integer> mappaTitoli2Posizioni) throws RiskEngineException {
		// PERC maxima are turned into euros on the original amount. If a need's held perimeter
		// already exceeds its max, the minima of all other needs are set to 0 before any row is
		// loaded. For example, a max of 0.3 on 100,000 is 30,000; a perimeter of 35,000 zeroes the
		// other minima.
		double importoInvestibile = richiesta51.getImportoInvestibileOriginale();
		//Prima di caricare i vincoli, se anche il solo calcolo del perimetro del bisogno è già superiore allora azzeriamo i minimi dei restanti bisogni. 
		for (Vincolo vincolo : listaVincoliBisogni) {
			String unita = vincolo.getUnita();
			double max = vincolo.getMax();
			if(unita != null && unita.equalsIgnoreCase("PERC")) //rapportata all'importo iniziale
				max *= importoInvestibile;
			int codiceBisogno = Integer.parseInt(vincolo.getItems().get(0).getValore().trim());
			double ctvManPerimetro = GestorePortafogliBisogno21.calcolaCtvPortafoglioBisogni(richiesta51.getPtfMantengo(), codiceBisogno, true);
			if(ctvManPerimetro > max) {
				for (Vincolo vincolo1 : listaVincoliBisogni) {
					int codiceBisogno1 = Integer.parseInt(vincolo1.getItems().get(0).getValore().trim());
					if(codiceBisogno != codiceBisogno1) {
						LOGGER.debug("BISOGNO "+codiceBisogno+ " fuori soglia, azzero minimo BISOGNO "+codiceBisogno1);
						vincolo1.setMin(0);
					}
				}
			}
		}
		for (Vincolo vincolo : listaVincoliBisogni) {
			caricaVincoloEsplicito(richiesta51, 0, listaVincoliPPE, (VincoloEsteso)vincolo, mappaTitoli2Posizioni, importoInvestibile, OrigineVincolo.RICHIESTABISOGNI, true);
		}		
	}

	@Override
	public void lvconcCompl(Richiesta51 richiesta51, List<VincoloPPE> listaVincoli, Map<Integer, TitoloType> p2t, Map<String, Integer> mappaTitoli2Posizioni) throws RiskEngineException {

		//Controllo sulla complessità dei titoli

		//in gestione professionale non si applicano i vincoli
		if(new CheckGestione12().isGestioneProfessionale(richiesta51))
			return;

		//recupero le soglie cumulate 
		double[] soglie = ControlloRischioConcentrazioneComplessi21.getSoglieCumulate(richiesta51.getParametriMifid().getRischio(), richiesta51.getImportoInvestibileOriginale());		
		if(!richiesta51.isInSogliaConcComplessi()) {
			//se il ptf alla partenza non era adeguato, rilasso le soglie col valore di partenza
			LOGGER.debug("ptf old non adeguato, rilasso soglie");

			// If the current portfolio already breaks the cumulative thresholds, each threshold is
			// raised to the current value, so the starting point stays feasible. Both arrays must
			// have the same length.
			double[] soglieOrig = ControlloRischioConcentrazioneComplessi21.getCumulatePtf(richiesta51.getPtfInEssere().getSaldi());
			for(int i = 0; i <soglie.length; i++) {
				soglie[i] = Math.max(soglie[i], soglieOrig[i]);
			}
		}

		LOGGER.debug("soglie per vincoli: "+Arrays.toString(soglie));

		//recupero la lista di tutti i titoli
		//hint: problema di performance
		List<SaldoSuitability> listaSaldi = new ArrayList<>();
		for(String codiceCompleto : mappaTitoli2Posizioni.keySet()) {
			SaldoSuitability saldo = new SaldoSuitability();
			saldo.setCodice(codiceCompleto);
			listaSaldi.add(saldo);
		}

		//calcolare i vincoli per tutte le classi
		List<ComplessitaTitoloI> listaClassiComplessita = ControlloRischioConcentrazioneComplessi21.getListaComplessita();
		// Index 0 gets no row. Each later class i bounds the combined share of titles whose
		// complexity is at least that class's code to [0, soglia].
		for(int i = 1; i < soglie.length; i++) {
			//l'intervallo del vincolo è [0, soglia]; con soglia pari a 1 il vincolo non serve
			if(EngineUtils.areEqual(soglie[i], 1)) continue;
			ComplessitaTitoloI compl = listaClassiComplessita.get(i);
			int complMin = Integer.parseInt(compl.getCodice());
			List<ItemVincolo> items = new ArrayList<>();
			for( SaldoSuitability s : listaSaldi) {
				//verificare se i titoli di classe >= complMin vanno inseriti nel vincolo
				ParametriCatalogo21 pc = (ParametriCatalogo21)GestoreSuitability.recuperaCodiceCatalogo21(s, true);
				if(pc == null) continue;
				// Titles without catalog parameters are left out of every complexity row.
				if(Integer.parseInt(pc.getComplessita()) < complMin) continue;
				//se superata la soglia di complessità aggiungo l'item ISIN al vincolo
				ItemVincolo itemVincolo = new ItemVincolo();
				itemVincolo.setAttributo("ISIN");
				itemVincolo.setValore(s.getCodiceCompleto());
				items.add(itemVincolo );
			}
			if(!items.isEmpty()) {
				VincoloEsteso vincolo = new VincoloEsteso();
				vincolo.setItems(items);
				vincolo.setMin(0.);
				//se il vincolo è su un solo ISIN il massimo tiene conto del vincolo sul ptf in essere
				vincolo.setMax(items.size()==1 ? correggiArrotondamentoSuitabilityMPS(richiesta51, items.get(0).getValore(), soglie[i]) : soglie[i]);
				vincolo.setTipo("NEW");
				vincolo.setUnita("PERC");
				vincolo.setTag("CONC_COMPL");
				//il vincolo non scala per eventuali bisogni, richieste parziali etc
				caricaVincoloEsplicito(richiesta51,  0, listaVincoli, vincolo , mappaTitoli2Posizioni, richiesta51.getImportoInvestibileOriginale(), OrigineVincolo.INTERNO);
			}
		}		
	}

	private double correggiArrotondamentoSuitabilityMPS(Richiesta51 richiesta51, String codiceTitolo, double max) {

		double[] valori = richiesta51.getMvPtfO().get(codiceTitolo);

		if (valori == null) return max;

		//deve tenere conto del massimo del vincolo sul ptf in essere
		return Math.max(valori[1], max);
	}


	/*
	 * gestione lotto minimo su padre (GP e fondi aggregati)
	 * determina i codici padre coinvolti e mette nella riga ogni titolo figlio
	 */
	public void lvPadri(final Richiesta51 richiesta51, final List<VincoloPPE> listaVincoli, final Map<Integer, TitoloType> p2t, final Map<String, Integer> t2p) throws RiskEngineException
	{
		//Set utilizzato per capire quali padri sono già analizzati
		Set<String> padri = new HashSet<>();
		for(TitoloType tt : p2t.values()) {
			TitoloPPE t = (TitoloPPE)tt;
			SaldoSuitability saldo = new SaldoSuitability();
			saldo.setCodice(t.getCodice());
			ParametriCatalogo21 pc = (ParametriCatalogo21)GestoreSuitability.getInstance().getParametroCatalogo(saldo.getCodiceCatalogo());
			if (pc == null) {
				continue;
			}
			String codPadre = t.getParametriProdottoTitolo().getParametriProdottoMap().get("CODICE_PADRE");
			String codAggr = saldo.getCodiceAggregante();
			if(pc.isFamigliaGP() && codPadre != null && !codPadre.isEmpty()) {
				//se padre già trattato passo al prossimo
				if(padri.contains(codPadre)) continue;
				padri.add(codPadre);
				double ctvMan = 0;
				List<ItemVincolo> items = new ArrayList<>();
				for(TitoloType tft : p2t.values()) {
					TitoloPPE tf = (TitoloPPE)tft;
					if(codPadre.equals(tf.getParametriProdottoTitolo().getParametriProdottoMap().get("CODICE_PADRE"))) {
						Double ctvO = richiesta51.getCtvTitoliInPtfInEssere().get(tf.getCodice());
						if(ctvO != null) {
							ctvMan += ctvO;							
						}
						//composizione item vincolo
						ItemVincolo itemVincolo = new ItemVincolo();
						itemVincolo.setAttributo("ISIN");
						itemVincolo.setValore(tf.getCodice());
						items.add(itemVincolo );
					}
				}
				VincoloEsteso vincolo = new VincoloEsteso();
				vincolo.setItems(items);
				// If any child is already held, the successive lot applies, otherwise the initial
				// lot. Min = (lot + held) / original amount. For example, (5,000 + 0) / 100,000 =
				// 0.05, and (1,000 + 20,000) / 100,000 = 0.21. The lot parameters must be present
				// numeric strings.
				double lm = ctvMan != 0 ? Double.parseDouble(t.getParametriProdottoTitolo().getParametriProdottoMap().get("LOTTOSUCCESSIVOPADRE")) : Double.parseDouble(t.getParametriProdottoTitolo().getParametriProdottoMap().get("LOTTOMINIMOPADRE"));
				vincolo.setMin((lm + ctvMan) / richiesta51.getImportoInvestibileOriginale());
				vincolo.setMax(1);
				vincolo.setTipo("NEW");
				vincolo.setUnita("PERC");
				vincolo.setTag(ctvMan != 0 ? "GP LOTTO SUCCESSIVO " + codPadre : "GP LOTTO INIZIALE " + codPadre);
				//vincolo inattivo
				caricaVincoloEsplicito(richiesta51,  0, listaVincoli, vincolo , t2p, richiesta51.getImportoInvestibileOriginale(), OrigineVincolo.INTERNO, false);
				// Each child stores only the lot fraction, without the held value.
				aggiornaLottiPadreSingoloTitolo(p2t, items, lm / richiesta51.getImportoInvestibileOriginale());
			} else if(pc.isFamigliaPZ() && codAggr != null && !codAggr.isEmpty()) {
				// With includiRapporto the sesto codice is appended, so the same aggregate under
				// different rapporti forms separate parents.
				if(((TitoloPPE21)t).isIncludiRapporto())
					codAggr += "|" + saldo.getSestoCodice();
				//se padre già trattato passo al prossimo
				if(padri.contains(codAggr)) continue;
				ParametriProdotto pp = GestorePortafogliBisogno21.recuperaParametriPPDaAggregante(saldo);
				if(pp == null) { LOGGER.warn("ATTENZIONE: Titolo "+codAggr+" non trovato nei ParametriProdotto");
				continue;
				}
				padri.add(codAggr);
				double ctvMan = 0;
				List<ItemVincolo> items = new ArrayList<>();
				for(TitoloType tft : p2t.values()) {
					TitoloPPE tf = (TitoloPPE)tft;
					SaldoSuitability sst = new SaldoSuitability();
					sst.setCodice(tf.getCodice());
					String codAggrToCheck = sst.getCodiceAggregante();
					if(((TitoloPPE21)tf).isIncludiRapporto())
						codAggrToCheck += "|" + sst.getSestoCodice();
					if(codAggr.equals(codAggrToCheck)) {
						Double ctvO = richiesta51.getCtvTitoliInPtfInEssere().get(tf.getCodice());
						if(ctvO != null) ctvMan += ctvO;
						//composizione item vincolo
						ItemVincolo itemVincolo = new ItemVincolo();
						itemVincolo.setAttributo("ISIN");
						itemVincolo.setValore(tf.getCodice());
						items.add(itemVincolo );
					}
				}
				VincoloEsteso vincolo = new VincoloEsteso();
				vincolo.setItems(items);
				double lm = ctvMan != 0 ? Double.parseDouble(pp.getParametriProdottoMap().get("LOTTOSUCCESSIVOPADRE")) : Double.parseDouble(pp.getParametriProdottoMap().get("LOTTOMINIMOPADRE"));
				vincolo.setMin((lm + ctvMan) / richiesta51.getImportoInvestibileOriginale());
				vincolo.setMax(1);
				vincolo.setTipo("NEW");
				vincolo.setUnita("PERC");
				vincolo.setTag(ctvMan != 0 ? "FONDO LOTTO SUCCESSIVO " + codAggr : "FONDO LOTTO INIZIALE " + codAggr );
				//vincolo inattivo
				caricaVincoloEsplicito(richiesta51, 0, listaVincoli, vincolo, t2p, richiesta51.getParametriPicking().getImportoInvestibile(), OrigineVincolo.INTERNO, false);
				aggiornaLottiPadreSingoloTitolo(p2t, items, lm / richiesta51.getImportoInvestibileOriginale());
			}
		}
	}

	/*
	 * memorizza nei titoli i lotti minimi appena calcolati
	 */
	private void aggiornaLottiPadreSingoloTitolo(final Map<Integer, TitoloType> p2t, final List<ItemVincolo> items, final double lm) {
		for(TitoloType tft : p2t.values()) {
			TitoloPPE tf = (TitoloPPE)tft;
			for(ItemVincolo i : items)
				if(i.getValore().equals(tf.getCodice()))
					tf.setLottoMinimoPadre(lm);
		}
	}

	@Override
	public void lvsupo() {

	}

	@Override
	public void lvnomanatal() {

	}


	@Override
	public void lvtvincesclacr() {

	}


	@Override
	public void lvcuniliqcos() {

	}


	@Override
	public void lvLiquiditaLiquidabilita() {

	}


	@Override
	public void lvsintLiqCosti() {

	}

	/**
	 * Controllo se ci sono molti vincoli REIT e genero l'apposita eccezione
	 * @param listaVincoli
	 * @throws RiskEngineException
	 *
	 */
	public void checkMultiReit(List<VincoloPPE> listaVincoli) throws RiskEngineException {
		// A min/max constraint yields two rows, both tipo 1 when reiterated. One reiterable range
		// constraint therefore already counts as 2, and a second one triggers the error.
		if(listaVincoli == null) return;

		ListIterator<VincoloPPE> listIterator1 = listaVincoli.listIterator();

		int reiterabili = 0;

		while(listIterator1.hasNext()) {	
			VincoloPPE vincoloPPE = listIterator1.next();
			if(vincoloPPE.getTipoVincolo() == 1) reiterabili++;
		}
		if(reiterabili > 2) {
			GestoreErroriAbstract.getInstance().generaEccezione("R51_1_12_2");
		}
	}

	/**
	 * Controllo formale di un vincolo ISIN della richiesta (tipo, titoli, unita', min e max)
	 * @param vincolo
	 * @throws RiskEngineException
	 *
	 */
	public void checkPreliminareVr(VincoloEsteso vincolo) throws RiskEngineException {
		// The rules: tipo NEW, DELTA or their REIT variants, at least one item, unit EURO or PERC,
		// PERC bounds within [0, 1]. Only the REIT types may have min greater than max.
		String tipo = vincolo.getTipo();
		if(!"DELTA".equalsIgnoreCase(tipo) && !"DELTAREIT".equalsIgnoreCase(tipo) && !"NEW".equalsIgnoreCase(tipo) && !"NEWREIT".equalsIgnoreCase(tipo))
			GestoreErroriAbstract.getInstance().generaEccezione("R51_1_12_1");//tipoVincolo formalmente errato

		List<ItemVincolo> titoli = vincolo.getItems();
		if(titoli == null || titoli.size() == 0) GestoreErroriAbstract.getInstance().generaEccezione("R51_1_12_1");

		String unita = vincolo.getUnita();
		if(!"EURO".equalsIgnoreCase(unita) && !"PERC".equalsIgnoreCase(unita))
			GestoreErroriAbstract.getInstance().generaEccezione("R51_1_12_1");
		//controllo dati obbligatori 
		double min = -1;
		double max = -1;
		try {
			min = Double.valueOf(vincolo.getMin());
			max = Double.valueOf(vincolo.getMax());
		} catch (NumberFormatException e) {
			//dati obbligatori risultano incompleti o formalmente errati
			GestoreErroriAbstract.getInstance().generaEccezione("R51_1_12_1");
		}
		//Se unità è in percentuale min e max devono essere compresi fra 0 e 1
		if("PERC".equalsIgnoreCase(unita) && (min < 0 || min > 1 || max < 0 || max > 1))
			GestoreErroriAbstract.getInstance().generaEccezione("R51_1_12_1");
		//Se DELTA/NEW il min non deve essere maggiore del max
		if(!"DELTAREIT".equalsIgnoreCase(tipo) && !"NEWREIT".equalsIgnoreCase(tipo) && min > max)
			GestoreErroriAbstract.getInstance().generaEccezione("R51_1_12_1");
	}

	/**
	 * Se ho un vincolo su un solo titolo lo trasferisco sui min e max del titolo e lo tolgo dalla lista
	 * (vincoli ISIN + tipo vincolo DELTA e NEW + STRATEGIA)
	 * @param listaVincoli
	 * @param p2t 
	 * @throws RiskEngineException
	 *
	 */
	@Override
	public void evNonCommSintUpdMinMax(final List<VincoloPPE> listaVincoli, final Map<Integer, TitoloType> p2t) throws RiskEngineException {
		//identificare sulla lista dei vincoli quelli che sono vincoli su un singolo titolo
		//se il vincolo è di uguaglianza e il limite dovesse essere diverso rispetto a min e max del titolo interessato -> errore
		if(listaVincoli != null) {
			// Single-title rows, other than tipo 1, 2 and 8, are moved into the title's own min
			// and max and removed from the list through the iterator. In the title bounds, -1
			// means the bound is not set.
			ListIterator<VincoloPPE> listIterator = listaVincoli.listIterator();
			while(listIterator.hasNext()) {
				VincoloPPE vincoloPPE = listIterator.next();
				//salto i vincoli di tipo 1, 2 e 8: per questi non si possono modificare i min e i max
				if(vincoloPPE.getTipoVincolo() == 1 || vincoloPPE.getTipoVincolo() == 2 || vincoloPPE.getTipoVincolo() == 8) continue;
				int index = determinaIndiceVincoloSuSingoloTitolo(vincoloPPE.getValori());
				if(index != -1) {
					//vincolo su un singolo titolo
					//recuperare il titolo, triggerare gli eventuali nuovi min max sul profilo
					TitoloPPE titolo = (TitoloPPE)p2t.get(index);
					double limite = vincoloPPE.getLimite();
					double minAttuale = 0;
					double maxAttuale = 0;
					switch (vincoloPPE.getTipoConfronto()) {
					// An equality row fails when the title already has a fixed, different value,
					// or when the limit falls outside its current [min, max]. Otherwise both
					// bounds are set to the limit.
					case 0:
						//triggerare eventuali nuovi min max
						if((!EngineUtils.areEqual(titolo.getMin(), -1) && !EngineUtils.areEqual(titolo.getMax(), -1) && EngineUtils.areEqual(titolo.getMin(), titolo.getMax()) && !EngineUtils.areEqual(limite,titolo.getMin()) )||
								(!EngineUtils.areEqual(titolo.getMin(), -1) && !EngineUtils.areEqual(titolo.getMax(), -1) && (EngineUtils.isGreater(titolo.getMin(), limite) || EngineUtils.isLess(titolo.getMax(), limite)))) {
							//vincoli incoerenti
							LOGGER.debug("ATTENZIONE: lb/ub incoerenti per titolo " + titolo.getCodice());
							GestoreErroriAbstract.getInstance().generaEccezione("05_2");
						}
						titolo.setMax(limite);
						titolo.setMin(limite);
						break;
					case 1: //vincolo di max
						minAttuale = titolo.getMin();
						// A max on a title with no min also sets the min to 0, so the title gets a
						// full range.
						if(EngineUtils.areEqual(minAttuale, -1)){ //anche il min non è indirizzato
							titolo.setMin(0.);
							titolo.setMax(limite);
						}
						else titolo.setMax(limite);
						if(titolo.getMin() > titolo.getMax()) {
							LOGGER.debug("ATTENZIONE: " + titolo.getCodice() + " vincolo incoerente min=" + titolo.getMin() + " max=" + titolo.getMax());
							GestoreErroriAbstract.getInstance().generaEccezione("05_2");	 
						}
						break;
					case 2: //vincolo di min
						maxAttuale = titolo.getMax();
						// A min on a title with no max also sets the max to 1.
						if(EngineUtils.areEqual(maxAttuale, -1)){ //anche il max non è indirizzato
							titolo.setMin(limite);
							titolo.setMax(1);
						}
						else	titolo.setMin(limite);
						if(titolo.getMin() > titolo.getMax()) {
							//vincolo incoerente
							LOGGER.debug("ATTENZIONE: "+titolo.getCodice()+" vincolo incoerente min="+titolo.getMin()+" max="+titolo.getMax());
							GestoreErroriAbstract.getInstance().generaEccezione("05_2");
						}
						break;
					}
					//eliminare il vincolo dalla lista
					listIterator.remove();
				}
			}
		}
	}

	@Override
	public void lvliq(final Richiesta51 richiesta51, final List<VincoloPPE> listaVincoli, final Map<Integer, TitoloType> p2t,
			final Map<String, Integer> mappaTitoli2Posizioni) {

		if(richiesta51.isInSogliaLiq())
			caricaVincoliLiq(richiesta51, listaVincoli, p2t, mappaTitoli2Posizioni, ((GestoreTitoli21)GestoreTitoliAbstract.getInstance()).determinaPercOT(richiesta51));
		else
			caricaVincoliLiq(richiesta51, listaVincoli, p2t, mappaTitoli2Posizioni, ((GestoreTitoli21)GestoreTitoliAbstract.getInstance()).determinaOTfuoriSoglia(richiesta51));

	}


	/**
	 * carica i vincoli di liquidabilita'
	 * @param richiesta51
	 * @param listaVincoli
	 * @param p2t 
	 * @param mappaTitoli2Posizioni
	 * @param percOT
	 */
	private void caricaVincoliLiq(final Richiesta51 richiesta51,
			final List<VincoloPPE> listaVincoli, final Map<Integer, TitoloType> p2t,
			final Map<String, Integer> mappaTitoli2Posizioni, final double[] percOT) {
		//Essendo un preproc richiesta lavora sugli hashmap
		CodeUtility.fakeParamsUsage(new Object[]{p2t});

		// Only liquidity buckets that contain at least one positioned title are kept. Each one is
		// kept as a whole set.
		Map<Integer, Set<String>> titoliLiqMap = richiesta51.getTitoliLiqMap(); //senza attese
		//cercare i soli titoli del perimetro iniziale ammissibile
		Map<Integer, Set<String>> titoliLiqMapSel = new HashMap<>();
		List<Integer> list = new ArrayList<>();
		for(Integer key : titoliLiqMap.keySet()) {
			Set<String> titoliSet = titoliLiqMap.get(key);
			//limito la scrematura agli insiemi che hanno qualche titolo di interesse
			for(String codiceTitolo : titoliSet) {
				if(mappaTitoli2Posizioni.get(codiceTitolo) != null) {
					titoliLiqMapSel.put(key, titoliSet);
					list.add(key);
					break;
				}
			}
		}
		//sort liquidabilita
		Collections.sort(list, new Comparator<Integer>() {
			@Override
			public int compare(Integer i1, Integer i2) {
				// Bucket keys are sorted in ascending order.
				return Double.compare(i1.intValue(), i2.intValue());
			}
		});

		//f(liq)
		Map<Integer, Double> limiti = new HashMap<>();
		//OTj-1 = percOT_j
		for(int i = 0; i < percOT.length; i++) {
			// The limit for bucket i is the tail sum of percOT from i onward. For example, {0.5,
			// 0.3, 0.2} gives 1.0, 0.5 and 0.2. A bucket key outside 0..percOT.length-1 has no
			// limit and is skipped.
			double limite = 0;
			for(int j = percOT.length -1; j >= i; j--) {
				limite += percOT[j]; 
			}
			limiti.put(i, limite);
		}

		//sul presolutore non lavoro sull'arrotondamento
		double rf = PPEVariablesI.usaPresolutore ? 0 :  GestoreSuitability.getInstance().getRoundFactorAbs(richiesta51.getImportoInvestibileOriginale());

		// The first bucket that produces a row is a min with the rounding taken off, and it is
		// never added to the list. Each later bucket is a max with the rounding added. Limits are
		// floored at 0.
		boolean first = true; //il vincolo piu piccolo e' >= al limite, tutti gli altri sono <=
		for(Integer key : list) {
			VincoloPPE vincoloPPE = new VincoloPPE();
			int tc = first ? 2 : 1;
			double rfItem = first ? -rf : rf;
			Double l = limiti.get(key);
			Set<String> titoliSet = titoliLiqMapSel.get(key);
			//imposto i vincoli se e solo se ho titoli dal perimetro iniziale
			if(l != null && titoliSet != null) {
				vincoloPPE.setTipoConfronto(tc);
				vincoloPPE.setLimite(Math.max(0, l + rfItem));
				vincoloPPE.setValori(calcolaValoriDaVincoloLiq(titoliSet, mappaTitoli2Posizioni));
				vincoloPPE.setTag("TMD");
				//il primo vincolo non viene caricato
				if(!first) 
					listaVincoli.add(vincoloPPE);
				first = false;
			}
		}
	}

	/**
	 * calcola i valori dall'insieme di titoli per il vincolo di liquidabilità
	 * @param titoliSet
	 * @param mappaTitoli2Posizioni
	 * @return
	 */
	private double[] calcolaValoriDaVincoloLiq(final Set<String> titoliSet, final Map<String, Integer> mappaTitoli2Posizioni) {
		double[] valori = new double[mappaTitoli2Posizioni.size()];
		for(String codiceTitolo : titoliSet) {
			Integer index = mappaTitoli2Posizioni.get(codiceTitolo);
			if(index == null) continue;
			valori[index] = 1;
		}
		return valori;
	}

	/**
	 * calcola i valori del vincolo sul rischio liquidita
	 * @param p2t
	 */
	protected double[] calcolaValoriVincoloRiskLiq(final Map<Integer, TitoloType> p2t) {
		// Positions must run from 0 to size−1, or the index goes out of bounds.
		double[] valori = new double[p2t.size()];
		for (Integer index : p2t.keySet())
			valori[index] = p2t.get(index).getRischioLiquidita();

		return valori;
	}

	/**
	 * carica gli items dei vincoli dalla strategia richiamando il metodo di GestorePPE
	 */
	@Override
	public void livs(final Strategia strategiaEffettiva, final String bancaRete) {
		GestorePPE.getInstance().caricaItemsVincoliDaStrategia(strategiaEffettiva, bancaRete);
	}

	/**
	 * Metodo che determina se un vincolo passato è un vincolo di esclusione o no
	 */
	@Override
	public boolean isVEscl(Vincolo vincolo) {
		// The bounds are compared exactly with 0, not with the EngineUtils tolerance, and only NEW
		// counts.
		if(vincolo.getMin() == 0 && vincolo.getMax() == 0 && "NEW".equalsIgnoreCase(((VincoloEsteso)vincolo).getTipo()))
			return true;
		return false;
	}

	/**
	 * Metodo principale che si occupa di inizializzare informazioni x tutti i vincoli di una determinata richiesta.
	 * @param richiesta51
	 * @throws RiskEngineException 
	 */
	@Override 
	public void mnginfov(Richiesta51 richiesta51) throws RiskEngineException {
		// Error 07 is checked before 08, and both only when SEGNALA_KO_PER_INFO_VINCOLI is on.
		inizializzaInfoVincoli(richiesta51);
		//stampare i vincoli post ottimizzazione e post elaborazione non soddisfatti.
		Set<InfoVincolo> infoVincoliNonSoddisfattiPostOttimizzazioneSet = richiesta51.getInfoVincoliNonSoddisfattiPostOttimizzazioneSet();
		if(!infoVincoliNonSoddisfattiPostOttimizzazioneSet.isEmpty()) {
			LOGGER.debug("Vincoli Non Soddisfatti Post Ottimizzazione: ");
			for (Iterator iterator = infoVincoliNonSoddisfattiPostOttimizzazioneSet.iterator(); iterator.hasNext();) {
				InfoVincolo infoVincolo = (InfoVincolo) iterator.next();
				LOGGER.debug(infoVincolo.getVincoloString()+" - Somma pesi titolo in vincolo: "+infoVincolo.getSommaPesiTitoliInVincolo());
			}
		}
		Set<InfoVincolo> infoVincoliNonSoddisfattiPostElaborazioneSet = richiesta51.getInfoVincoliNonSoddisfattiPostElaborazioneSet();
		if(!infoVincoliNonSoddisfattiPostElaborazioneSet.isEmpty()) {
			LOGGER.debug("Vincoli Non Soddisfatti Post Elaborazione: ");
			for (Iterator iterator = infoVincoliNonSoddisfattiPostElaborazioneSet.iterator(); iterator.hasNext();) {
				InfoVincolo infoVincolo = (InfoVincolo) iterator.next();
				LOGGER.debug(infoVincolo.getVincoloString()+" - Somma pesi titolo in vincolo: "+infoVincolo.getSommaPesiTitoliInVincoloPostElaborazione());	
			}
		}

		if(PPEVariablesI.SEGNALA_KO_PER_INFO_VINCOLI.booleanValue()) {
			if(!infoVincoliNonSoddisfattiPostOttimizzazioneSet.isEmpty())
				GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.VINCOLO_NON_RISPETTATO_POST_OTTIMIZZAZIONE);
			if(!infoVincoliNonSoddisfattiPostElaborazioneSet.isEmpty())
				GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.VINCOLO_NON_RISPETTATO_POST_ELABORAZIONE);
		}
	}

	/**
	 * Determina se il vincolo e' un vincolo NEW su un singolo isin presente nel portafoglio in essere
	 * @param richiesta51
	 * @param vincolo
	 */
	public boolean isVincoloMantengoPerSingoloIsinInRichiesta(Richiesta51 richiesta51, Vincolo vincolo) {
		boolean vincoloMantengoPerSingoloIsinInRichiesta = false;
		VincoloEsteso vincoloEsteso = (VincoloEsteso) vincolo;
		if (vincoloEsteso != null) {
			List<ItemVincolo> iv = vincoloEsteso.getItems();
			// Only a constraint with exactly one item can qualify.
			if (iv.size() != 1)
				return false;
			else
				if (iv != null) {
					for (ItemVincolo itemVincolo : iv) {
						String attributo = itemVincolo.getAttributo();
						String valore = itemVincolo.getValore();
						if ((attributo == null || "ISIN".equals(attributo) || attributo.trim().length() == 0) && "NEW".equalsIgnoreCase(vincoloEsteso.getTipo()) && valore != null && valore.trim().length() != 0) {
							// FIXME: Bisognerebbe controllare la banca rete associata al titolo

							if (GestoreTitoli.getInstance().isTitoloInPtfInEssere(richiesta51, valore)) {
								vincoloMantengoPerSingoloIsinInRichiesta = true;
								break;
							}
						}
					}
				}
		}
		return vincoloMantengoPerSingoloIsinInRichiesta;
	}

	/**
	 * Inizializza le informazioni relative ai vincoli per una richiesta di portafoglio,
	 * a partire dai titoli e dai vincoli della sessione di picking.
	 * @param richiesta51
	 */
	private void inizializzaInfoVincoli(Richiesta51 richiesta51) {
		//trovo le informazioni nel sessionepicking
		SessionePickingAbstract sp = (SessionePickingAbstract)richiesta51.getSessionePicking();		
		if(sp != null) {
			Map<String, Integer> t2p = sp.getT2P();
			// With no maps or titles, nothing is recorded. Titles are recorded before session
			// rows, so an empty row list still leaves the title info.
			if(t2p == null || t2p.isEmpty()) return;
			Map<Integer, TitoloType> p2t = sp.getP2T();
			if(p2t == null || p2t.isEmpty()) return;
			
			//informazioni sui titoli
			List<? extends TitoloType> listaTitoli = sp.getListaTitoli();
			if(listaTitoli == null || listaTitoli.isEmpty()) return;
			
			for (Iterator iterator = listaTitoli.iterator(); iterator.hasNext();) {
				TitoloPPE titoloPPE = (TitoloPPE) iterator.next();
				InfoVincolo infoVincolo = new InfoVincolo(richiesta51, titoloPPE, t2p, p2t);
				richiesta51.getInfoVincoliSet().add(infoVincolo);
				if(!infoVincolo.isVincoloSoddisfattoPostOttimizzazione()) richiesta51.getInfoVincoliNonSoddisfattiPostOttimizzazioneSet().add(infoVincolo);
				if(!infoVincolo.isVincoloSoddisfattoPostElaborazione()) richiesta51.getInfoVincoliNonSoddisfattiPostElaborazioneSet().add(infoVincolo);
			}
			
			//informazioni sui vincoli della sessione

			List<? extends VincoloType> listaVincoli = sp.getVincoli();
			if(listaVincoli == null || listaVincoli.isEmpty()) return;
			
			for (Iterator iterator = listaVincoli.iterator(); iterator.hasNext();) {
				VincoloPPE vincoloPPE = (VincoloPPE) iterator.next();
				//i vincoli di tipo 2 non vengono analizzati
				if(vincoloPPE.getTipoVincolo() != 2) {
					InfoVincolo infoVincolo = new InfoVincolo(richiesta51, vincoloPPE, t2p, p2t);
					richiesta51.getInfoVincoliSet().add(infoVincolo);
					if(!infoVincolo.isVincoloSoddisfattoPostOttimizzazione()) richiesta51.getInfoVincoliNonSoddisfattiPostOttimizzazioneSet().add(infoVincolo);
					if(!infoVincolo.isVincoloSoddisfattoPostElaborazione()) richiesta51.getInfoVincoliNonSoddisfattiPostElaborazioneSet().add(infoVincolo);
				}
			}
		}
	}

	@Override
	public void lvcvar(final Richiesta51 richiesta51, final List<VincoloPPE> listaVincoliPPE, final Map<Integer, TitoloType> p2t2) {
	}

	@Override
	public void updMapVptfo(final Richiesta51 richiesta51, final String codiceCompleto, final double min, final double max) {
		double[] valori = {min,max};
		richiesta51.getMvPtfO().put(codiceCompleto,valori);
	}

	/**
	 * calcola il ctv mantengo relaxed dei vincoli NEW su singolo isin e del delta sul ptf in essere
	 * e lo memorizza per titolo nella richiesta
	 * @param richiesta51
	 * @return
	 */
	public double calcolaCtvManRel(final Richiesta51 richiesta51) {
		// The relaxed component is how much a single-ISIN NEW min requires beyond the current
		// holding. For example, PERC min 0.15 on 100,000 with 10% held gives 15,000 − 10,000 =
		// 5,000. EURO min 8,000 with 10,000 held gives 0.
		double totCtvRel = 0;
		double ii = richiesta51.getImportoInvestibileOriginale();
		for(Vincolo vincolo : richiesta51.getVincoli()) {
			if(isVincManRel(vincolo)) {
				ItemVincolo itemVincolo = vincolo.getItems().get(0);
				String codice = itemVincolo.getValore();
				Double ctvOrigP = richiesta51.getPercOrigMap().get(codice);
				double ctv = ctvOrigP != null ? ctvOrigP * ii : 0;
				double ctvRel;
				if("EURO".equalsIgnoreCase(vincolo.getUnita()))
					ctvRel = Math.max(vincolo.getMin() - ctv, 0);
				else
					ctvRel = Math.max(vincolo.getMin() * ii - ctv, 0);
				richiesta51.getComponenteMantengoRelaxedTitoli().put(codice, Double.valueOf(ctvRel));
				totCtvRel += ctvRel;
			}
		}
		// Delta saldi are stored after the NEW loop and overwrite the same code. Negative values
		// are stored, but only the positive part goes into the total. NaN values are skipped.
		Iterator<Saldo> iterator1 = richiesta51.getPtfInEssereDelta().getSaldi().iterator();
		while(iterator1.hasNext()) {
			SaldoSuitability s = (SaldoSuitability) iterator1.next();
			double ctv = s.getCtv();
			if(!Double.isNaN(ctv)) {
				richiesta51.getComponenteMantengoRelaxedTitoli().put(s.getCodiceCompleto(), Double.valueOf(ctv));
				totCtvRel += Math.max(ctv, 0);
			}
		}
		return totCtvRel;
	}

	/*
	 * vincolo NEW su un singolo isin
	 */
	private boolean isVincManRel(Vincolo vincolo) {
		VincoloEsteso vincoloEsteso = (VincoloEsteso) vincolo;
		if (vincoloEsteso != null) {
			List<ItemVincolo> iv = vincoloEsteso.getItems();
			if (iv.size() != 1)
				return false;
			else
				if (iv != null) {
					for (ItemVincolo itemVincolo : iv) {
						String attributo = itemVincolo.getAttributo();
						String valore = itemVincolo.getValore();
						if ((attributo == null || "ISIN".equals(attributo) || attributo.trim().length() == 0) && "NEW".equalsIgnoreCase(vincoloEsteso.getTipo()) && valore != null && valore.trim().length() != 0)
							return true;
					}
				}
		}
		return false;
	}

	/**
	 * carica il vincolo sul rischio liquidita
	 */
	@Override
	public void lvRiskliq(final Richiesta51 richiesta51, final List<VincoloPPE> listaVincoli, final Map<Integer, TitoloType> p2t, final Map<String, Integer> t2p) {
		PtfIsr ptfO = richiesta51.getPtfInEssere();
		new SupplierVar().processaPtfVar(ptfO, richiesta51.getParametriCalcolo());
		ptfO.calcolaTutteMisureIsr(richiesta51.getParametriCalcolo(), GestoreIsr.getInstance().getTipologiaRaggruppamentoDefault());
		// Measures are computed before liquidity is read. A missing aggregate or profile gives 0.
		double so = ptfO.getMisureIsrAggregazione() != null ? ptfO.getMisureIsrAggregazione().getRischioLiquidita() : 0;
		ProfiloTolleranzaI profiloTolleranza = GestoreSuitability.getInstance().getParametri().getProfiloTolleranza(richiesta51.getParametriMifid().getRischio());
		double s = profiloTolleranza != null ? profiloTolleranza.getSogliaLiq() : 0;
		//se il ptf in essere e' fuori soglia il limite e' il suo rischio liquidita
		double soglia = richiesta51.isInSogliaRiskLiq() ? s : so;
		VincoloPPE vincoloPPE = new VincoloPPE();
		// Max row on the sum of position × per-title liquidity risk.
		vincoloPPE.setTipoVincolo(5);
		vincoloPPE.setTipoConfronto(1);
		vincoloPPE.setLimite(soglia);
		double[] valori = calcolaValoriVincoloRiskLiq(p2t);
		vincoloPPE.setValori(valori);
		vincoloPPE.setTag("RISK_LIQ");
		listaVincoli.add(vincoloPPE);
	}

	/**
	 * Rettifica il limite del vincolo per la componente pac dei titoli coinvolti.
	 * @param ptf
	 * @param valori
	 * @param t2p
	 * @param iiPac
	 * @return
	 */

	public double calcolaComponenteRettificaPac (PtfIsr ptf, final double[] valori, final Map<String, Integer> t2p, final double iiPac) {

		double ctvRettificaPac = 0;

		for (int i = 0; i < valori.length; i++){
			// Only positions equal to exactly 1 are corrected.
			if (valori[i] == 1) {
				ctvRettificaPac += percRettificaVincoliConPac(ptf, codiceDaPosizione(t2p, new Integer(i)), iiPac);
			}
		}

		return ctvRettificaPac;
	}

	/**
	 * Recupera il codice del titolo partendo dalla sua posizione all'interno della mappa t2p
	 * @param t2p
	 * @param pos
	 * @return
	 */
	public String codiceDaPosizione(final Map<String, Integer> t2p, final Integer pos) {

		// A linear scan per position, so the PAC correction grows with the square of the number of
		// titles.
		Iterator<Map.Entry<String, Integer>> it1 = t2p.entrySet().iterator();

		while(it1.hasNext()) {
			Map.Entry<String, Integer> pair = it1.next();
			if(pair.getValue().equals(pos)) {
				return pair.getKey();
			}
		}
		return null;
	}
	
	/**
	 * Calcola la componente relativa al contributo pac sul vincolo.
	 * @param ptf PtfIsr
	 * @param codiceCompleto
	 * @param iiPac
	 * @return
	 */
	private double percRettificaVincoliConPac(final PtfIsr ptf, final String codiceCompleto, final double iiPac) {
		if(codiceCompleto == null) {
			return 0;
		}
		for(Saldo s : ptf.getSaldi()) {
			SaldoSuitability ss = ((SaldoSuitability) s);
			
			if(ss.getCodiceCompleto().equals(codiceCompleto)) {
				// Non-PAC or absent titles give 0. For example, (12,000 − 2,000) / 100,000 = 0.1.
				if(!ss.isPac())
					return 0d;
				return (ss.getCtv() - Double.valueOf(ss.getProperty("PRIMO_VERSAMENTO_PIANO"))) / iiPac; 
			}
		}
		
		return 0d;
	}
}
