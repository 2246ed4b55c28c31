/*
 * Builds the linear constraints (VincoloPPE) that the picking optimiser receives for one
 * Richiesta51, and resets the session's credit-risk and market-risk parameters when the client is
 * outside those thresholds. Each loader appends to a list the caller supplies. Coefficients are
 * double arrays indexed by a title's position from the title-to-position map, where 1.0 marks a
 * title the constraint covers. Explicit request and strategy constraints pass through
 * caricaVincoliEspliciti and then caricaVincoloEsplicito. Concentration, per-title portfolio and
 * complex-product rules are first built as VincoloEsteso objects and then sent down the same path.
 * State shared across calls lives in Richiesta51: the per-title min/max map from getMvPtfO, the
 * relaxed keep amounts per title, and the info-constraint sets filled after optimisation.
 */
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
import eltavan.riskEngine.ppe.model.TitoloPPE16;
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
import eltavan.riskEngine.suitabilityEngine.model.governance.ProfiloTolleranzaI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo16;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.SogliaConcentrazioneKey;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.check.impl.CheckGestione16;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.ControlloSuitabilityFactory;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloRischioConcentrazione16;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloRischioConcentrazioneComplessi16;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.riskEngine.var.supplier.SupplierVar;
import eltavan.utility.RiskEngineException;

/**
 * Implements the GestoreVincoliAbstract hooks for this engine variant; several hooks below add
 * nothing, and the real work is in the constraint loaders and the coefficient builders.
 */
public class GestoreVincoli16 extends GestoreVincoliAbstract implements Parameters {

	private static final Logger logger = Logger.getLogger(GestoreVincoli16.class);

	@Override
	public void lvc(Richiesta51 richiesta51, List<VincoloPPE> listaVincoli, ParametriSessionePicking parametri, Map<Integer, TitoloType> p2t) {
		// Starts from the configured credit-risk parameter; it is overwritten only when the
		// request is outside its credit-risk threshold, and no constraint is added to listaVincoli
		// here.
		double s = parametri.getRischioCredito();

		if (!richiesta51.isInSogliaRC()) {
			PtfIsr ptf = richiesta51.getPtfInEssere();
			// Risk measures are computed before processaPtf and before the aggregation measures
			// are read, because the one-year unexpected-loss percentage comes from those
			// aggregated measures.
			ptf.calcolaMisureRischio(richiesta51.getParametriCalcolo());
			((SupplierPPE) richiesta51.getSupplier()).processaPtf(ptf, richiesta51.getParametriCalcolo(),
					richiesta51.getTipologiaRaggruppamento());
			s = ptf.getMisureIsrAggregazione().getUl1y_perc();
			parametri.setRischioCredito(s);
		}
	}

	/**
	 * Builds a TitoloPPE16 for one title with its risk figures; each figure stays 0.0 when its
	 * source is missing, so a title with no balance and no risk record still gets a usable object.
	 */
	public TitoloPPE createTitoloPPE(Richiesta51 richiesta51, SaldoSuitability saldo, int indiceOrizzonteTemporale, String codiceCompleto,
			double percMinAllocazione, ParametriProdotto pp) {
		double cVar = 0.0D;
		double expectedLoss = 0.0D;
		double unexpectedLoss = 0.0D;
		double rischioLiquidita = 0.0D;
		if (saldo != null) {
			// ISR measures on the balance are computed lazily, only when a request is available to
			// supply calculation parameters and the balance has none yet.
			if (richiesta51 != null && saldo.getMisureIsrSaldo() == null)
				saldo.calcolaMisureIsr(richiesta51.getParametriCalcolo());
			if (saldo.getMisureIsrSaldo() != null) {
				expectedLoss = ClientePPEUtils.getExpectedLoss(saldo);
				unexpectedLoss = saldo.getMisureIsrSaldo().getUl1y_perc();
				rischioLiquidita = saldo.getMisureIsrSaldo().getRischioLiquidita();
			}
		}
		// The full code is resolved to an ISIN before the risk lookup; if no Titolo is found, cVar
		// keeps its 0.0 default.
		Titolo titolo = GestoreRischio.getInstance().getTitolo(GestoreTitoli.getInstance().getIsin(codiceCompleto));
		if (titolo != null) {
			titolo.calcolaMisureRischio(GestoreRischio.getInstance().getParametriCalcoloDefault());
			// CVarp is divided by 100 to turn a percentage into a fraction; for example, 2.5
			// becomes 0.025.
			cVar = titolo.getMisure().getCVarp() / 100.0D;
		}
		TitoloPPE titoloPPE = new TitoloPPE16(codiceCompleto, indiceOrizzonteTemporale, percMinAllocazione, 0, expectedLoss, unexpectedLoss, cVar,
				rischioLiquidita, pp);
		// initTitoloPPE runs before the object is returned, so callers get an initialised title.
		titoloPPE.initTitoloPPE();
		return titoloPPE;
	}

	/**
	 * Adds asset-class containment constraints, but only when the LOAD_VAC switch is on and the
	 * effective strategy lists containment asset classes; otherwise the list is left untouched.
	 */
	@Override
	public void lvac(Richiesta51 richiesta51, List<VincoloPPE> listaVincoli, ParametriSessionePicking parametri, Map<Integer, TitoloType> p2t) {

		Strategia strategia = richiesta51.getStrategiaEffettiva();
		Set<String> setContAC = strategia.getSetContenimentoAC();
		if (!(PPEVariablesI.LOAD_VAC).booleanValue() ||
			setContAC == null || setContAC.size() == 0)
			return;
		
		// The steps must run in this order: per-class info, then limits per class, then per-title
		// class weights and positions, and finally the constraints built from all three.
		Map <String, InfoAssetClass> iacMap =
			detPtfMiglVincAC (richiesta51);
		
		Map<String, Double> lvac = detLimVincAC (setContAC, iacMap);

		Map<String, Map<String, Double>> mact = detMapACt(p2t);

		Map<String, Integer> posTit = detPosTit(p2t);

		listaVincoli.addAll(detVincAC(mact, posTit, lvac));
	}

	/**
	 * Maps each asset-class code to its InfoAssetClass, computed against three portfolios: the
	 * existing one, the keep portfolio and the model portfolio.
	 */
	private Map<String, InfoAssetClass> detPtfMiglVincAC (
			Richiesta51 richiesta51) {
		PtfIsr ptfMantengoMigliorativaAderenza =
			richiesta51.getPtfMantengo();
		PortafoglioModelloPPE portafoglioModelloPreMigliorativaAderenza =
			richiesta51.getPtfModello();
		PtfIsr ptfInEssere = richiesta51.getPtfInEssere();

		// Each InfoMappaturaPTF must be initialised before determinaInfoAssetClass reads its
		// mapping.
		InfoMappaturaPTF infoMappaturaPtfInEssere = 
			new InfoMappaturaPTF(
			richiesta51,
			ptfInEssere);
		infoMappaturaPtfInEssere.initInfoMappaturaPTF();
		
		InfoMappaturaPTF infoMappaturaPtfMantengoMigliorativaAderenza = 
			new InfoMappaturaPTF(
			richiesta51,
			ptfMantengoMigliorativaAderenza);
		infoMappaturaPtfMantengoMigliorativaAderenza.initInfoMappaturaPTF();
		
		InfoMappaturaPTF infoMappaturaPortafoglioModelloPreMigliorativaAderenza = 
			new InfoMappaturaPTF(
			richiesta51,
			portafoglioModelloPreMigliorativaAderenza);
		infoMappaturaPortafoglioModelloPreMigliorativaAderenza.initInfoMappaturaPTF();

		List <InfoAssetClass> liac = determinaInfoAssetClass(
				richiesta51,
				infoMappaturaPortafoglioModelloPreMigliorativaAderenza,
				infoMappaturaPtfInEssere,
				infoMappaturaPtfMantengoMigliorativaAderenza);
		
		Map <String, InfoAssetClass> iacMap = new HashMap<> ();
		// If two entries share an asset-class code, the later one replaces the earlier one in the
		// map.
		for (InfoAssetClass infoAssetClass : liac)
			iacMap.put(
					infoAssetClass.getCodiceAC(),
					infoAssetClass);
		
		return iacMap;
	}
	
	/**
	 * Works in two passes over the model portfolio's asset classes. The first pass collects totals
	 * across classes, and the second hands those totals to every class so it can compute its
	 * improved-adherence weight. The second pass needs the finished totals, so it cannot be merged
	 * into the first.
	 */
	private List<InfoAssetClass> determinaInfoAssetClass (
			Richiesta51 richiesta51,
			InfoMappaturaPTF infoMappaturaPtfModello,
			InfoMappaturaPTF infoMappaturaPtfInEssere,
			InfoMappaturaPTF infoMappaturaPtfMantengo) {
		List<InfoAssetClass> listaInfoAssetClass = new ArrayList<> ();
		// If any of the three mappings is missing, the result is an empty list, and lvac then
		// produces no asset-class constraints.
		if (infoMappaturaPtfModello == null
				|| infoMappaturaPtfInEssere == null
				|| infoMappaturaPtfMantengo == null)
				return listaInfoAssetClass;
		AssetAllocation aa = infoMappaturaPtfModello.getMappatura();
		if (aa == null ||
			aa.getAssetAllocationItems() == null)
			return listaInfoAssetClass;
		List <AssetAllocationItem> listAssetAllocationItem =
			aa.getAssetAllocationItems();
		ListIterator<AssetAllocationItem> listAssetAllocationItemIterator = 
			listAssetAllocationItem.listIterator();

		
		double eccessoTotaleAC = 0;
		double spazioLiberoACinMantengoNonInEccesso = 0;
		double spazioLiberoACnonInMantengoInPtfModello = 0;
		
		while (listAssetAllocationItemIterator.hasNext()) {
			AssetAllocationItem aai = listAssetAllocationItemIterator.next();
			String codiceAC = aai.getCodice();
			InfoAssetClass infoAssetClass = new InfoAssetClass(
					richiesta51,
					codiceAC,
					infoMappaturaPtfModello,
					infoMappaturaPtfInEssere,
					infoMappaturaPtfMantengo);
			infoAssetClass.initInfoAssetClass();
			// The total excess adds only the positive part of keep% minus model%. For example,
			// keep 0.30 and model 0.20 adds 0.10, while keep 0.10 and model 0.20 adds 0.
			eccessoTotaleAC = eccessoTotaleAC
				+  Math.max (
						0,
						infoAssetClass.getPercMantengoAC()
						- infoAssetClass.getPercPtfModelloAC());
			// Free space is split by whether the class is also in the keep portfolio. A class that
			// is in the keep portfolio but not in the model adds to neither sum.
			if (!infoAssetClass.isAssetClassInMantengo() && infoAssetClass.isAssetClassInPtfModello())
				spazioLiberoACnonInMantengoInPtfModello = spazioLiberoACnonInMantengoInPtfModello
					+ infoAssetClass.getSpazioLiberoAC();
			else if (infoAssetClass.isAssetClassInMantengo() && infoAssetClass.isAssetClassInPtfModello())
				spazioLiberoACinMantengoNonInEccesso = spazioLiberoACinMantengoNonInEccesso
					+ infoAssetClass.getSpazioLiberoAC();
			listaInfoAssetClass.add(infoAssetClass);
		}
		
		// With no free space of either kind, an empty list is returned, so no asset-class limits
		// are built.
		if (spazioLiberoACinMantengoNonInEccesso == 0
				&& spazioLiberoACnonInMantengoInPtfModello == 0) {
			logger.debug("Spazio libero AC in mantengo non In eccesso = 0");
			logger.debug("Spazio libero AC non in mantengo in ptf modello = 0");
			return new ArrayList<> ();
		}

		ListIterator<InfoAssetClass> listaInfoAssetClassIterator = 
			listaInfoAssetClass.listIterator();

		while (listaInfoAssetClassIterator.hasNext()) {
			InfoAssetClass infoAssetClass = listaInfoAssetClassIterator.next();
			infoAssetClass.setEccessoTotaleAC(eccessoTotaleAC);
			infoAssetClass.setSpazioLiberoACinMantengoNonInEccesso(spazioLiberoACinMantengoNonInEccesso);
			infoAssetClass.setSpazioLiberoACnonInMantengoInPtfModello(spazioLiberoACnonInMantengoInPtfModello);
			infoAssetClass.determinaPesoMigliorativaAderenza();
		}
		
		return listaInfoAssetClass;
	}
	/**
	 * Builds a map from title code to a map of asset-class code to weight, using each title's
	 * mapping code to find its asset allocation.
	 */
	private Map<String, Map<String, Double>> detMapACt(Map<Integer, TitoloType> p2t) {

		Map<String, Map<String, Double>> mact = new HashMap<String, Map<String, Double>>();

		Iterator<TitoloType> iterator = p2t.values().iterator();

		while (iterator.hasNext()) {
			TitoloType t = iterator.next();
			String codice = t.getCodice();
			String codMap = GestoreTitoli.getInstance().getCodiceMappatura(codice);
			it.eltavan.paaengine.model.impl.AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(codMap, false);
			// Titles with no asset allocation are left out of the map, so they never make an asset
			// class count as present.
			if (aa == null)
				continue;
			Iterator<it.eltavan.paaengine.model.impl.AssetAllocationItem> iter = aa.getAssetAllocationItem().iterator();

			while (iter.hasNext()) {
				it.eltavan.paaengine.model.impl.AssetAllocationItem aaiPAA = iter.next();

				// The outer map is keyed by title code, so positions sharing a code merge into one
				// entry, and a repeated asset-class code overwrites the earlier weight.
				Map<String, Double> mac = mact.get(codice);
				if (mac != null) {
					mac.put(aaiPAA.getCodice(), aaiPAA.getPeso());
				}
				else {
					mac = new HashMap<String, Double>();
					mac.put(aaiPAA.getCodice(), aaiPAA.getPeso());
					mact.put(codice, mac);
				}
			}
		}

		return mact;
	}

	/**
	 * Returns true as soon as any title has a strictly positive weight on the asset class; weights
	 * of zero or null do not count.
	 */
	private boolean isACinTit(String ac, Map<String, Map<String, Double>> mact) {
		Iterator<String> iterator = mact.keySet().iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			Double p = mact.get(key).get(ac);
			if (p != null && p.doubleValue() > 0.0D)
				return true;
		}

		return false;
	}

	/**
	 * Builds one asset-class constraint of type 4 with comparison code 1, the same code
	 * caricaVincoloEsplicito uses for upper bounds; settaVincoloAC derives the coefficients from
	 * the class weights and title positions.
	 */
	private VincoloPPE detVincAC(String ac, Map<String, Map<String, Double>> mact, Map<String, Integer> posTit, double l) {
		VincoloPPE v = new VincoloPPE();
		v.setTipoVincolo(4);
		v.setTipoConfronto(1);
		v.setLimite(l);
		v.settaVincoloAC(ac, mact, posTit);
		return v;
	}
	/**
	 * Builds one asset-class constraint for each class that has a usable limit.
	 */
	private List<VincoloPPE> detVincAC(Map<String, Map<String, Double>> mact, Map<String, Integer> posTit, Map<String, Double> lvac) {
		List<VincoloPPE> listVincAC = new ArrayList<> ();
		Iterator<String> iterator = lvac.keySet().iterator();

		while (iterator.hasNext()) {
			String ac = iterator.next();
			Double l = lvac.get(ac);
			// A class is skipped if its limit is null, if the limit is 1 or more (1 means 100% per
			// detLimVincAC), or if no title carries the class.
			if (l == null ||
				l >= 1 ||
				!this.isACinTit(ac, mact))
				continue;
			listVincAC.add(detVincAC(ac, mact, posTit, l));
		}

		return listVincAC;
	}

	/**
	 * Inverts the position-to-title map into title code to position, skipping null keys and null
	 * titles. When two positions share a code, the one iterated last wins, and HashMap order
	 * decides which that is.
	 */
	private Map<String, Integer> detPosTit(Map<Integer, TitoloType> p2t) {
		Map<String, Integer> posTit = new HashMap<String, Integer>();

		Iterator<Integer> iterator = p2t.keySet().iterator();

		while (iterator.hasNext()) {
			Integer key = iterator.next();
			if (key == null)
				continue;
			TitoloType value = p2t.get(key);
			if (value == null)
				continue;
			posTit.put(value.getCodice(), key);
		}

		return posTit;
	}
	private Map<String, Double> detLimVincAC(Set<String> setContAC, Map <String, InfoAssetClass> iacMap) {
		/*
		 * Map di output:
		 * - Codice AC
		 * - Limite (1 è una percentuale effettiva, quindi è il 100%)
		 */
		Map<String, Double> lvac = new HashMap<String, Double>();

		Iterator<String> iterator = setContAC.iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			InfoAssetClass iac =
				iacMap.get(key);
			// A containment class with no computed info gets no limit, so it produces no
			// constraint.
			if (iac == null)
				continue;
			// The limit is the larger of the absolute tolerance and the class's improved-adherence
			// weight times the relative tolerance. For example, with weight 0.20, a relative
			// tolerance of 1.1 and an absolute tolerance of 0.05, the limit is max(0.05, 0.22) =
			// 0.22.
			lvac.put(
					key,
					Math.max(
							PPEVariablesI.TOLL_VINC_AC_ASS.doubleValue(),
							iac.getPesoMigliorativaAderenza() * PPEVariablesI.TOLL_VINC_AC.doubleValue()));
		}

		return lvac;
	}
	/**
	 * Like lvc, this adds no constraint. Outside the market-risk threshold, it replaces the
	 * market-risk parameter with the existing portfolio's CVarp as a fraction (for example, 4.0
	 * becomes 0.04).
	 */
	@Override
	public void lvcvar(Richiesta51 richiesta51, List<VincoloPPE> listaVincoli, ParametriSessionePicking parametrI, Map<Integer, TitoloType> p2t) {
		if (!richiesta51.isInSogliaRM()) {
			richiesta51.getPtfInEssere().calcolaMisureRischio(richiesta51.getParametriCalcolo());
			parametrI.setRischioMercato(richiesta51.getPtfInEssere().getMisure().getCVarp() / 100.0D);
		}
	}
	@Override
	public void updMapVptfo(Richiesta51 richiesta51, String codiceCompleto) {

		// Opens the upper bound of a title already in the portfolio min/max map, but only when the
		// title's value in the delta portfolio is not negative.
		PtfIsr ptfDelta = richiesta51.getPtfInEssereDelta();
		List<Saldo> saldi = ptfDelta.getSaldi();
		SaldoSuitability saldoDelta = new SaldoSuitability();
		saldoDelta = ((GestoreTitoli16) GestoreTitoliAbstract.getInstance()).getSaldo(codiceCompleto);

		// The lookup relies on Saldo equality between the delta portfolio entries and the balance
		// returned for the code. When nothing matches, ctvDelta stays 0, which still passes the
		// check below.
		int indexOf = saldi.indexOf(saldoDelta);
		double ctvDelta = 0;

		if (indexOf > -1) {
			ctvDelta = ((SaldoSuitability) saldi.get(indexOf)).getCtv();
		}

		if (richiesta51.getMvPtfO().containsKey(codiceCompleto) && ctvDelta >= 0) {
			// Sets index 1 (the maximum) to 1, i.e. 100%, while the minimum at index 0 is kept.
			richiesta51.getMvPtfO().get(codiceCompleto)[1] = 1;
		}
	}

	@Override
	public void updMapVptfo(Richiesta51 richiesta51, String codiceCompleto, double minMax) {
		// Stores equal min and max, so lvptfo later turns this title into a single equality
		// constraint.
		double[] valori = { minMax, minMax };
		richiesta51.getMvPtfO().put(codiceCompleto, valori );
	}

	/**
	 * Returns the total relaxed keep amount. The first part covers each single-code NEW
	 * constraint: it takes how far the constraint's minimum exceeds the title's original holding,
	 * never below zero. The second part adds the values of the delta-portfolio balances. Each
	 * amount is also stored per code for later use in caricaVincoliEspliciti.
	 */
	public double calcolaCtvManRel(Richiesta51 richiesta51) {

		double totCtvRel = 0;
		double ii = richiesta51.getImportoInvestibileOriginale();
		for (Iterator<Vincolo> iterator = richiesta51.getVincoli().iterator(); iterator.hasNext();) {
			Vincolo vincolo = iterator.next();
			if (isVincManRel(vincolo)) {
				// Only the first item is read; isVincManRel has already guaranteed the constraint
				// has exactly one item.
				ItemVincolo itemVincolo = vincolo.getItems().get(0);

				String codice = itemVincolo.getValore();
				Double ctvOrigP = richiesta51.getPercOrigMap().get(codice);
				// The original holding is the original percentage times the original investable
				// amount. A code missing from the percentage map counts as 0.
				double ctv = ctvOrigP != null ? ctvOrigP * ii : 0;

				double ctvRel = 0;
				if ("EURO".equalsIgnoreCase(vincolo.getUnita())) {
					ctvRel = Math.max(vincolo.getMin() - ctv, 0);
				}
				else {
					// For a non-EURO unit, the minimum is a fraction of ii. For example, ii
					// 100000, original share 0.10 (10000) and min 0.15 (15000) give a relaxed
					// amount of 5000.
					ctvRel = Math.max(vincolo.getMin() * ii - ctv, 0);
				}
				richiesta51.getComponenteMantengoRelaxedTitoli().put(codice, new Double(ctvRel));
				totCtvRel += ctvRel;
			}

		}

		Iterator<Saldo> iterator = richiesta51.getPtfInEssereDelta().getSaldi().iterator();
		while (iterator.hasNext()) {
			SaldoSuitability s = (SaldoSuitability) iterator.next();
			double ctv = s.getCtv();
			if (!Double.isNaN(ctv)) {
				// A delta balance overwrites any amount already stored for the same code. Negative
				// values are stored in the map, but only positive ones add to the total; NaN
				// values are skipped entirely.
				richiesta51.getComponenteMantengoRelaxedTitoli().put(s.getCodiceCompleto(), new Double(ctv));
				totCtvRel += Math.max(ctv, 0);
			}
		}
		return totCtvRel;
	}
	/**
	 * True only for a NEW constraint with exactly one item whose attribute is null, blank or
	 * exactly "ISIN" (case-sensitive) and whose value is not blank. The argument is cast to
	 * VincoloEsteso.
	 */
	private boolean isVincManRel(Vincolo vincolo) {
		VincoloEsteso vincoloEsteso = (VincoloEsteso) vincolo;
		if (vincoloEsteso != null) {
			List<ItemVincolo> iv = vincoloEsteso.getItems();
			if (iv.size() != 1)
				return false;
			if (iv != null) {
				for (Iterator<ItemVincolo> iteratorItems = iv.iterator(); iteratorItems.hasNext();) {
					ItemVincolo itemVincolo = iteratorItems.next();
					String attributo = itemVincolo.getAttributo();
					String valore = itemVincolo.getValore();
					if ((attributo == null || "ISIN".equals(attributo) || attributo.trim().length() == 0)
							&& "NEW".equalsIgnoreCase(vincoloEsteso.getTipo()) && valore != null && valore.trim().length() != 0) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Loads the request's own constraints. Passing false selects calcolaValoriDaVincoloA, which
	 * matches codes exactly against the positions.
	 */
	@Override
	public void lver(Richiesta51 richiesta51, List<VincoloPPE> listaVincoliPPE, Map<String, Integer> mappaTitoli2Posizioni) throws RiskEngineException {
		List<Vincolo> listaVincoli = richiesta51.getVincoli();
		caricaVincoliEspliciti(richiesta51, listaVincoliPPE, mappaTitoli2Posizioni, listaVincoli, false);

	}

	/**
	 * Loads the effective strategy's constraints. Passing true selects calcolaValoriDaVincoloB,
	 * which matches through catalog codes.
	 */
	@Override
	public void lves(Richiesta51 richiesta51, List<VincoloPPE> listaVincoliPPE, Map<String, Integer> mappaTitoli2Posizioni)
			throws RiskEngineException {
		Strategia strategiaEffettiva = richiesta51.getStrategiaEffettiva();
		List<VincoloEsteso> vincoli = strategiaEffettiva.getVincoli();
		caricaVincoliEspliciti(richiesta51, listaVincoliPPE, mappaTitoli2Posizioni, vincoli, true);
	}

	/**
	 * Handles only NEW and DELTA constraints (case-insensitive); a constraint of any other or null
	 * type is ignored. NEW constraints use the full investable amount and get no keep offset.
	 */
	public void caricaVincoliEspliciti(Richiesta51 richiesta51, List<VincoloPPE> listaVincoliPPE, Map<String, Integer> mappaTitoli2Posizioni,
			List<? extends Vincolo> vincoli, boolean vincoloStrategia) throws RiskEngineException {

		Iterator<? extends Vincolo> iterator = vincoli.iterator();
		while (iterator.hasNext()) {
			Vincolo vincolo = iterator.next();

			String tipo = ((VincoloEsteso) vincolo).getTipo();

			if (tipo != null && tipo.equalsIgnoreCase("NEW")) {
				double importoInvestibile = richiesta51.getParametriPicking().getImportoInvestibile();
				caricaVincoloEsplicito(richiesta51, 0, listaVincoliPPE, (VincoloEsteso) vincolo, mappaTitoli2Posizioni,
						importoInvestibile, vincoloStrategia);

			}
			else if (tipo != null && tipo.equalsIgnoreCase("DELTA")) {

				// DELTA constraints apply to the money left after the keep and relaxed-keep
				// amounts, floored at zero. For example, 100000 investable with 30000 kept leaves
				// 70000.
				double importoInvestibile = Math.max(0, richiesta51.getParametriPicking().getImportoInvestibile() - (richiesta51.getCtvMantengo() + richiesta51.getCtvMantengoRelaxed()));

				// devo controllare se ho un numero di ctv che appartengono ai titoli
				// oggetto del vincolo e riapplicare la retta in modo da riportare la
				// componente mantengo a precedenti livelli.
				String unita = vincolo.getUnita();
				PtfIsr ptfMantengo = richiesta51.getPtfMantengo();
				double[] valori = !vincoloStrategia ? calcolaValoriDaVincoloA(vincolo.getItems(), mappaTitoli2Posizioni) : calcolaValoriDaVincoloB(vincolo.getItems(),
						mappaTitoli2Posizioni);
				// Adds up the keep-portfolio value of the titles this constraint selects. Titles
				// without a position are ignored.
				double ctvMantengoSuVincolo = 0;
				for (Saldo iterator2 : ptfMantengo.getSaldi()) {
					Integer p = mappaTitoli2Posizioni.get(((SaldoSuitability) iterator2).getCodiceCompleto());
					if (p != null && valori[p.intValue()] == 1.0D) {
						ctvMantengoSuVincolo += ((SaldoSuitability) iterator2).getCtv();
					}
				}
				if (unita != null && unita.equalsIgnoreCase("PERC")) {
					double min = vincolo.getMin();
					double max = vincolo.getMax();
					double ctvManRelVinc = 0;

					richiesta51.getComponenteMantengoRelaxedTitoli().keySet();
					for (Iterator<String> iterator2 = richiesta51.getComponenteMantengoRelaxedTitoli().keySet().iterator(); iterator2.hasNext();) {
						String key = iterator2.next();
						Double ctvManRel = richiesta51.getComponenteMantengoRelaxedTitoli().get(key);
						double ctv = ctvManRel != null ? ctvManRel.doubleValue() : 0;
						// A relaxed amount counts only when it is positive and its title is
						// selected. Every key in the relaxed map needs a position here, because
						// the index is unboxed directly.
						if (ctv > 0 && valori[mappaTitoli2Posizioni.get(key)] == 1.0D) {
							ctvManRelVinc += ctv;
						}
					}

					// Rescales PERC bounds from the residual amount to the full amount. For
					// example, investable 100000, residual 70000, min 0.10, selected keep 20000
					// and no relaxed amount give (7000+20000)/100000 = 0.27; max 0.50 gives 0.55,
					// and the result is capped at 1.
					double nuovoLimiteMin = (importoInvestibile * min + ctvMantengoSuVincolo + ctvManRelVinc)
							/ richiesta51.getParametriPicking().getImportoInvestibile();

					double nuovoLimiteMax = Math.min(
							(importoInvestibile * max + ctvMantengoSuVincolo + ctvManRelVinc) / richiesta51.getParametriPicking().getImportoInvestibile(),
							1);
					// The rescaled bounds are written back onto the constraint object itself, so
					// running the same list through here twice rescales again.
					vincolo.setMin(nuovoLimiteMin);
					vincolo.setMax(nuovoLimiteMax);
				}

				// The selected keep amount is passed on; caricaVincoloEsplicito adds it only to
				// EURO limits, since PERC limits are already adjusted above.
				caricaVincoloEsplicito(richiesta51, ctvMantengoSuVincolo, listaVincoliPPE, (VincoloEsteso) vincolo, mappaTitoli2Posizioni,
						importoInvestibile, vincoloStrategia);

			}
		}

	}

	/**
	 * Turns one VincoloEsteso into a lower and an upper bound, or into a single equality when min
	 * equals max exactly. Comparison code 2 is used for the lower bound, 1 for the upper and 0 for
	 * equality.
	 */
	public void caricaVincoloEsplicito(Richiesta51 richiesta51, double ctvMantengoSuVincolo, List<VincoloPPE> listaVincoliPPE, VincoloEsteso vincolo,
			Map<String, Integer> mappaTitoli2Posizioni, double importoInvestibile, boolean vincoloStrategia) throws RiskEngineException {
		double[] valori = !vincoloStrategia ? calcolaValoriDaVincoloA(vincolo.getItems(), mappaTitoli2Posizioni) : calcolaValoriDaVincoloB(vincolo.getItems(),
				mappaTitoli2Posizioni);

		// Se ho un vincolo su titoli che non esistono devo tornare una
		// eccezione di errore
		if (vincolo.getMin() > 0.0D && areAllElementsZeroEqual(valori)) {
			logger.debug("vincolo problematico: " + vincolo);
			GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.VINCOLO_INCOERENTE);
		}

		int tipoVincolo;
		VincoloPPE vincoloMin;
		VincoloPPE vincoloMax;
		double limite;
		String unita = vincolo.getUnita();
		String tipo = vincolo.getTipo();
		boolean delta = (tipo != null) && (tipo.equalsIgnoreCase("DELTA"));
		// For DELTA constraints, EURO limits are scaled by the original investable amount and
		// include the selected keep amount. NEW constraints use the amount passed in with no
		// offset.
		double ii = delta ? richiesta51.getImportoInvestibileOriginale() : importoInvestibile;
		double ctvManVinc = delta ? ctvMantengoSuVincolo : 0;

		// A reiterated constraint (flag 1) gets constraint type 1; every other constraint gets
		// type 0.
		if (vincolo.getReiteraVincolo() == 1)
			tipoVincolo = 1;
		else
			tipoVincolo = 0;

		if (vincolo.getMin() != vincolo.getMax()) {
			vincoloMin = new VincoloPPE();
			limite = vincolo.getMin();
			if (unita != null && unita.equalsIgnoreCase("EURO")) {
				// A EURO limit becomes a fraction capped at 1. For example, DELTA with ii 200000,
				// min 10000 and keep 5000 gives 15000/200000 = 0.075. This needs ii greater than
				// 0. PERC limits pass through unchanged.
				limite = Math.min(limite + ctvManVinc, ii) / ii;
			}
			vincoloMin.setLimite(limite);
			vincoloMin.setTipoConfronto(2);
			vincoloMin.setTipoVincolo(tipoVincolo);
			vincoloMin.setValori(valori);
			listaVincoliPPE.add(vincoloMin);

			vincoloMax = new VincoloPPE();
			limite = vincolo.getMax();
			if (unita != null && unita.equalsIgnoreCase("EURO")) {
				limite = Math.min(limite + ctvManVinc, ii) / ii;
			}
			vincoloMax.setLimite(limite);
			vincoloMax.setTipoConfronto(1);
			vincoloMax.setTipoVincolo(tipoVincolo);
			vincoloMax.setValori(valori);
			listaVincoliPPE.add(vincoloMax);

		}
		else {
			VincoloPPE vincoloEq = new VincoloPPE();
			limite = vincolo.getMin();
			if (unita != null && unita.equalsIgnoreCase("EURO")) {
				limite = Math.min(limite + ctvManVinc, ii) / ii;
			}
			vincoloEq.setLimite(limite);
			vincoloEq.setTipoConfronto(0);
			vincoloEq.setTipoVincolo(tipoVincolo);
			vincoloEq.setValori(valori);
			listaVincoliPPE.add(vincoloEq);
		}
	}

	/**
	 * Builds the 0/1 coefficient array for a constraint's items. The array length is the map size,
	 * so positions are assumed to run from 0 to size−1. Each item can only set more entries to
	 * 1.0, which combines the items as a union.
	 */
	public double[] calcolaValoriDaVincoloA(List<ItemVincolo> items, Map<String, Integer> mappaTitoli) {
		double[] valori = new double[mappaTitoli.size()];
		for (Iterator<ItemVincolo> iterator = items.iterator(); iterator.hasNext();) {
			ItemVincolo itemVincolo = iterator.next();
			String attributo = itemVincolo.getAttributo();
			String valore = itemVincolo.getValore();
			//trovo un isin
			if ((attributo == null || "ISIN".equalsIgnoreCase(attributo) || attributo.trim().length() == 0) && valore != null && valore.trim().length() != 0) {
				calcolaValoriDaVincolo1a(mappaTitoli, valori, valore);
			}
			else if (valore != null && valore.trim().length() != 0) {
				//non ho trovato un isin giusto, devo cercare nei parametri prodotto
				//N.B. DA SISTEMARE
				if (attributo == null || (!attributo.contains(PPEVariablesI.CONGIUNZIONE.getValue()) && !valore.contains(PPEVariablesI.CONGIUNZIONE.getValue()) && !valore.contains(PPEVariablesI.DISGIUNZIONE.getValue()))) {
					calcolaValoriDaVincolo2(mappaTitoli, valori, attributo, valore);
				}
				else if (attributo != null) {
					calcolaValoriDaVincolo3(items, mappaTitoli, valori, attributo);
				}
			}
		}
		return valori;
	}

	/**
	 * Expands a value into full codes and marks each code that has a position. Codes that are not
	 * in the map are skipped.
	 */
	private void calcolaValoriDaVincolo1a(Map<String, Integer> mappaTitoli, double[] valori, String valore) {
		Set<String> codici = GestoreCodiciTitoloAbstract.getInstance().getCodiciCompletiFromValore(valore);
		for (Iterator<String> iterator2 = codici.iterator(); iterator2.hasNext();) {
			String codiceCompleto = iterator2.next();
			Integer index = mappaTitoli.get(codiceCompleto);
			if (index != null) {
				valori[index.intValue()] = 1.0D;
			}
		}
	}

	@Override
	public void lvliq(Richiesta51 richiesta51, List<VincoloPPE> listaVincoli, Map<Integer, TitoloType> p2t, Map<String, Integer> mappaTitoli2Posizioni) {
		// Professional management (the SKIPALL check) skips liquidity constraints altogether.
		// Otherwise they are built only when the request is within its liquidity threshold.
		if (new CheckGestione16("SKIPALL").isGestioneProfessionale(richiesta51))
			return;
		
		if (richiesta51.isInSogliaLiq()) {
			caricaVincoliLiq(
					richiesta51,
					listaVincoli,
					p2t,
					mappaTitoli2Posizioni,
					((GestoreTitoli16) GestoreTitoliAbstract.getInstance()).determinaPercOT(richiesta51));
		}
	}

	/**
	 * Builds cumulative liquidity constraints by level. Only levels whose title set has at least
	 * one positioned title are kept, and they are processed in ascending level order.
	 */
	private void caricaVincoliLiq(Richiesta51 richiesta51, List<VincoloPPE> listaVincoli, Map<Integer, TitoloType> p2t,
			Map<String, Integer> mappaTitoli2Posizioni, double[] percOT) {

		Map<Integer, Set<String>> titoliLiqMap = richiesta51.getTitoliLiqMap();
		// filtro la mappa dei titoli per liquidità con i titoli
		// effettivamente presenti in portafoglio
		Map<Integer, Set<String>> titoliLiqMapSel = new HashMap<Integer, Set<String>>();
		List<Integer> list = new ArrayList<Integer>();
		for (Iterator<Integer> iterator = titoliLiqMap.keySet().iterator(); iterator.hasNext();) {
			Integer key = iterator.next();
			Set<String> titoliSet = titoliLiqMap.get(key);
			// One positioned title is enough to select a level; the break avoids adding the level
			// twice.
			for (Iterator<String> iterator2 = titoliSet.iterator(); iterator2.hasNext();) {
				String codiceTitolo = iterator2.next();
				if (mappaTitoli2Posizioni.get(codiceTitolo) != null) {
					titoliLiqMapSel.put(key, titoliSet);
					list.add(key);
					break;
				}
			}
		}

		Collections.sort(list, new Comparator<Integer>() {
			@Override
			public int compare(Integer i1, Integer i2) {
				return Double.compare(i1.intValue(), i2.intValue());
			}
		});
		// Map<livelloVincolo: valoreVincolo>
		Map<Integer, Double> limiti = new HashMap<Integer, Double>();
		/* percOT è una percentuale delle allocazioni, i limiti dovrebbero essere
		 * dei limiti cumulati
		 */
		for (int i = 0; i < percOT.length; i++) {
			double limite = 0;
			for (int j = percOT.length - 1; j >= i; j--) {
				limite += percOT[j];
			}
			limiti.put(i, limite);
		}
		// roundFactor da togliere in caso di usaPresolutore
		double rf = PPEVariablesI.usaPresolutore ? 0
				: GestoreSuitability.getInstance().getRoundFactorAbs(richiesta51.getImportoInvestibileOriginale());

		boolean first = true;
		for (Iterator<Integer> iterator = list.iterator(); iterator.hasNext();) {
			Integer key = iterator.next();

			VincoloPPE vincoloPPE = new VincoloPPE();
			int tc = first ? 2 : 1;
			double rfItem = first ? -rf : rf;
			// A level with no cumulative limit, such as a level number at or beyond percOT.length,
			// is skipped without changing first.
			Double l = limiti.get(key);
			Set<String> titoliSet = titoliLiqMapSel.get(key);

			if (l != null && titoliSet != null) {
				vincoloPPE.setTipoConfronto(tc);
				// Limits are floored at 0. For example, level 1 at 0.8 with rf 0.01 gives an upper
				// bound of 0.81.
				vincoloPPE.setLimite(Math.max(0, l.doubleValue() + rfItem));
				vincoloPPE.setValori(calcolaValoriDaVincoloLiq(titoliSet, mappaTitoli2Posizioni));
				// Only levels after the first matched one reach the list, each added as an upper
				// bound with rf added to its limit.
				if ((!first || vincoloPPE.getLimite() != 0) && !first)
					listaVincoli.add(vincoloPPE);
				first = false;
			}
		}
	}

	/**
	 * Same dispatch as calcolaValoriDaVincoloA, except that title-code items are matched through
	 * catalog codes via calcolaValoriDaVincolo1b.
	 */
	public double[] calcolaValoriDaVincoloB(List<ItemVincolo> items, Map<String, Integer> mappaTitoli) {
		double[] valori = new double[mappaTitoli.size()];
		for (Iterator<ItemVincolo> iterator = items.iterator(); iterator.hasNext();) {
			ItemVincolo itemVincolo = iterator.next();
			String attributo = itemVincolo.getAttributo();
			String valore = itemVincolo.getValore();
			// trovo un isin
			if ((attributo == null || "ISIN".equalsIgnoreCase(attributo) || attributo.trim().length() == 0) && valore != null && valore.trim().length() != 0) {
				calcolaValoriDaVincolo1b(mappaTitoli, valori, valore);
			}
			else if (valore != null && valore.trim().length() != 0) {
				// non ho trovato un isin giusto, devo cercare nei parametri prodotto
				// N.B. DA SISTEMARE
				if (attributo == null || (!attributo.contains(PPEVariablesI.CONGIUNZIONE.getValue()) && !valore.contains(PPEVariablesI.CONGIUNZIONE.getValue()) && !valore.contains(PPEVariablesI.DISGIUNZIONE.getValue()))) {
					calcolaValoriDaVincolo2(mappaTitoli, valori, attributo, valore);
				}
				else if (attributo != null) {
					calcolaValoriDaVincolo3(items, mappaTitoli, valori, attributo);
				}
			}
		}
		return valori;
	}

	/**
	 * For each code expanded from the value, scans the positions for a title whose catalog code
	 * equals it (case-insensitive). Only the first such title is marked, and the scan then stops
	 * for that code.
	 */
	private void calcolaValoriDaVincolo1b(Map<String, Integer> mappaTitoli, double[] valori, String valore) {
		// prima l'ho trovato, adesso devo vedere se in portafoglio ho lo stesso codiceCatalogo
		Set<String> codici = GestoreCodiciTitoloAbstract.getInstance().getCodiciCompletiFromValore(valore);
		for (Iterator<String> iterator2 = codici.iterator(); iterator2.hasNext();) {
			String codice = iterator2.next();
			for (Iterator<String> iterator3 = mappaTitoli.keySet().iterator(); iterator3.hasNext();) {
				String codiceCurr = iterator3.next();
				String codiceCatalogoCurr = ((GestoreTitoli16) GestoreTitoliAbstract.getInstance()).getCodiceCatalogo(codiceCurr);
				if (codice.equalsIgnoreCase(codiceCatalogoCurr)) {
					Integer index = mappaTitoli.get(codiceCurr);
					if (index != null) {
						valori[index.intValue()] = 1.0D;
					}
					break;
				}
			}
		}
	}

	/**
	 * Marks each positioned title whose product parameters answer isSelectable for this
	 * attribute/value pair. Titles with no product parameters are never marked.
	 */
	private void calcolaValoriDaVincolo2(Map<String, Integer> mappaTitoli, double[] valori, String attributo, String valore) {
		for (Iterator<String> iterator3 = mappaTitoli.keySet().iterator(); iterator3.hasNext();) {
			String codiceCompleto = iterator3.next();
			String codiceCatalogo = GestoreCodiciTitoloAbstract.getInstance().getCodiceCatalogo(codiceCompleto);
			ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(codiceCatalogo);
			if (pp != null) {
				if (attributo != null && attributo.trim().length() != 0 && valore != null && valore.trim().length() != 0 && pp.isSelectable(attributo, valore)) {
					Integer index = null;
					index = mappaTitoli.get(codiceCompleto);
					if (index != null) {
						valori[index.intValue()] = 1.0D;
					}
				}
			}
		}
	}

	/**
	 * Evaluates a compound condition. lmcf turns the items into a map from attribute to allowed
	 * values, and a title is marked when every attribute has at least one allowed value that is
	 * selectable. For example, {A:{x,y}, B:{z}} needs (A=x or A=y) and B=z. An empty map marks
	 * every title, while a title with no product parameters fails any non-empty map.
	 */
	private void calcolaValoriDaVincolo3(List<ItemVincolo> items, Map<String, Integer> mappaTitoli, double[] valori, String attributo) {
		Vincolo vincolo = new Vincolo();
		vincolo.setItems(items);
		Set<Vincolo> vincoli = new HashSet<Vincolo>();
		vincoli.add(vincolo);
		Map<String, Set<String>> mappaCondizioni = GestoreTitoliAbstract.getInstance().lmcf(attributo, vincoli);

		for (Iterator<String> iterator3 = mappaTitoli.keySet().iterator(); iterator3.hasNext();) {
			String codiceCompleto = iterator3.next();
			String codiceCatalogo = GestoreCodiciTitoloAbstract.getInstance().getCodiceCatalogo(codiceCompleto);
			ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(codiceCatalogo);
			boolean congiunzione = true;
			for (Iterator<String> iterator4 = mappaCondizioni.keySet().iterator(); iterator4.hasNext();) {
				String singoloAttributo = iterator4.next();
				if (congiunzione) {
					boolean disgiunzione = false;
					for (Iterator<String> iterator5 = mappaCondizioni.get(singoloAttributo).iterator(); iterator5.hasNext();) {
						String singoloValore = iterator5.next();
						disgiunzione = pp != null && pp.isSelectable(singoloAttributo, singoloValore);
						if (disgiunzione) {
							break;
						}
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
				if (index != null) {
					valori[index.intValue()] = 1.0D;
				}
			}
		}
	}

	/**
	 * Adds no constraints in this implementation.
	 */
	@Override
	public void lvpmbis() {
	}

	@Override
	public void lvconc(Richiesta51 richiesta51, List<VincoloPPE> listaVincoli, Map<Integer, TitoloType> p2t, Map<String, Integer> mappaTitoli2Posizioni) throws RiskEngineException {
		// Concentration constraints are skipped under professional management (the SKIPALL check).
		if (new CheckGestione16("SKIPALL").isGestioneProfessionale(richiesta51))
			return;

		caricaVincoliPerConcentrazioneStd(richiesta51, listaVincoli, p2t, mappaTitoli2Posizioni);

	}

	private void caricaVincoliPerConcentrazioneStd(Richiesta51 richiesta51, List<VincoloPPE> listaVincoli, Map<Integer, TitoloType> p2t,
			Map<String, Integer> mappaTitoli2Posizioni) throws RiskEngineException {
		GestoreSuitability gs = GestoreSuitability.getInstance();
		// Concentration constraints apply only when the investable amount exceeds the configured
		// concentration limit.
		if (richiesta51.getParametriPicking().getImportoInvestibile() <= gs.getParametri().getLimiteConcentrazione())
			return;
		
		ControlloSuitabilityFactory cs = ControlloSuitabilityFactory.getInstance();
		ControlloRischioConcentrazione16 controllo = (ControlloRischioConcentrazione16) cs.getControllo("RCONCMIGL_16");

		// One balance per positioned title is handed to the RCONCMIGL_16 control, which groups
		// them by concentration threshold key.
		List<SaldoSuitability> listaSaldi = new ArrayList<SaldoSuitability>();
		GestoreTitoli16 gt = (GestoreTitoli16) GestoreTitoliAbstract.getInstance();
		for (Iterator<String> iteratorTitoli = mappaTitoli2Posizioni.keySet().iterator(); iteratorTitoli.hasNext();) {
			String codiceCompleto = iteratorTitoli.next();
			SaldoSuitability saldo = gt.getSaldo(codiceCompleto);
			listaSaldi.add(saldo);
		}

		Map<SogliaConcentrazioneKey, List<SaldoSuitability>> map = controllo.estraiMappaConcentrazione(listaSaldi);
		if (map == null)
			return; 

		for (Iterator<SogliaConcentrazioneKey> iterator = map.keySet().iterator(); iterator.hasNext();) {
			SogliaConcentrazioneKey key = iterator.next();
			Double soglia = controllo.getSogliaConcentazione(key);
			List<SaldoSuitability> list = map.get(key);
			// A group is skipped when its threshold is missing or at least 1 (100%), or when the
			// group is empty.
			if (soglia == null || soglia >= 1.0D || list == null || list.size() == 0)
				continue;

			VincoloEsteso vincolo = new VincoloEsteso();

			List<ItemVincolo> items = new ArrayList<ItemVincolo>();
			double minimoAllocabileCumulato = 0;
			for (Iterator<SaldoSuitability> iterator2 = list.iterator(); iterator2.hasNext();) {
				SaldoSuitability saldoSuitability = iterator2.next();
				ItemVincolo itemVincolo = new ItemVincolo();
				itemVincolo.setAttributo("ISIN");
				itemVincolo.setValore(saldoSuitability.getCodiceCompleto());
				items.add(itemVincolo);
				if (richiesta51.getMvPtfO().containsKey(saldoSuitability.getCodiceCompleto())) {
					double[] minMax = richiesta51.getMvPtfO().get(saldoSuitability.getCodiceCompleto());
					// Adds up the minimum weights that the portfolio min/max map already requires
					// for titles in this group.
					minimoAllocabileCumulato+=minMax[0];
				}
			}

			vincolo.setItems(items);
			vincolo.setMin(0);
			// The cap is raised to the group's required minimum so those floors stay feasible. For
			// example, a threshold of 0.20 with minima 0.15 and 0.10 gives a cap of 0.25.
			vincolo.setMax(Math.max(soglia, minimoAllocabileCumulato));
			vincolo.setTipo("NEW");
			vincolo.setUnita("PERC");

			// Minimum 0 means the incoherent-constraint check cannot fire. Passing false matches
			// the group's codes exactly against the positions.
			caricaVincoloEsplicito(richiesta51, 0, listaVincoli, vincolo, mappaTitoli2Posizioni, richiesta51.getParametriPicking().getImportoInvestibile(), false);
		}

	}

	/**
	 * Adds no constraints in this implementation; the same holds for the empty hooks that follow.
	 */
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
	 * Marks each title in the set that has a position; titles without a position are skipped.
	 */
	private double[] calcolaValoriDaVincoloLiq(Set<String> titoliSet, Map<String, Integer> mappaTitoli2Posizioni) {
		double[] valori = new double[mappaTitoli2Posizioni.size()];
		for (Iterator<String> iterator = titoliSet.iterator(); iterator.hasNext();) {
			String codiceTitolo = iterator.next();
			Integer index = mappaTitoli2Posizioni.get(codiceTitolo);
			if (index == null)
				continue;
			valori[index.intValue()] = 1.0D;
		}
		return valori;
	}

	/**
	 * Each coefficient is the position's unexpected loss. The keys must run from 0 to size−1, and
	 * each value must be a TitoloPPE.
	 */
	protected double[] calcolaValoriVincoloCredito(Map<Integer, TitoloType> p2t) {
		double[] valori = new double[p2t.size()];
		for (Iterator<Integer> iterator = p2t.keySet().iterator(); iterator.hasNext();) {
			Integer index = iterator.next();
			valori[index.intValue()] = ((TitoloPPE) p2t.get(index)).getUnexpectedLoss();
		}
		return valori;
	}

	/**
	 * Each coefficient is the position's liquidity risk, with the same rule on keys as
	 * calcolaValoriVincoloCredito.
	 */
	protected double[] calcolaValoriVincoloRiskLiq(Map<Integer, TitoloType> p2t) {
		double[] valori = new double[p2t.size()];
		for (Iterator<Integer> iterator = p2t.keySet().iterator(); iterator.hasNext();) {
			Integer index = iterator.next();
			valori[index.intValue()] = p2t.get(index).getRischioLiquidita();
		}
		return valori;
	}

	@Override
	public void livs(Strategia strategiaEffettiva, String bancaRete) {
		// Loading the items of the strategy's constraints is delegated to GestorePPE, keyed by the
		// bank network.
		GestorePPE.getInstance().caricaItemsVincoliDaStrategia(strategiaEffettiva, bancaRete);
	}

	@Override
	public boolean isVEscl(Vincolo vincolo) {
		// A NEW constraint with min and max both 0 excludes its titles.
		if (vincolo.getMin() == 0D && vincolo.getMax() == 0D && "NEW".equalsIgnoreCase(((VincoloEsteso) vincolo).getTipo())) {
			return true;
		}
		return false;
	}

	@Override
	public void mnginfov(Richiesta51 richiesta51) throws RiskEngineException {
		
		// The info sets are filled first; the logging and the checks below only read them.
		inizializzaInfoVincoli(richiesta51);

		// info vincoli non soddisfatti nel post Ottimizzazione
		Set<InfoVincolo> infoVincoliNonSoddisfattiPostOttimizzazioneSet =
			richiesta51.getInfoVincoliNonSoddisfattiPostOttimizzazioneSet ();
		if (infoVincoliNonSoddisfattiPostOttimizzazioneSet.size() > 0) {
			logger.debug("Vincoli Non Soddisfatti Post Ottimizzazione: ");
			for (InfoVincolo infoVincolo: infoVincoliNonSoddisfattiPostOttimizzazioneSet) {
				logger.debug(
						  infoVincolo.getVincoloString()
						+ " - Somma pesi titolo in vincolo: " + infoVincolo.getSommaPesiTitoliInVincolo());
			}
		}
		
		// info vincoli non soddisfatti nel post Elaborazione
		Set<InfoVincolo> infoVincoliNonSoddisfattiPostElaborazioneSet =
			richiesta51.getInfoVincoliNonSoddisfattiPostElaborazioneSet ();
		if (infoVincoliNonSoddisfattiPostElaborazioneSet.size() > 0) {
			logger.debug("Vincoli Non Soddisfatti Post Elaborazione: ");
			for (InfoVincolo infoVincolo: infoVincoliNonSoddisfattiPostElaborazioneSet) {
				// Post-elaboration entries log the post-elaboration weight sum, while
				// post-optimisation entries log the plain sum.
				logger.debug(
						  infoVincolo.getVincoloString()
						+ " - Somma pesi titolo in vincolo: " + infoVincolo.getSommaPesiTitoliInVincoloPostElaborazione());
			}
		}

		// With the reporting switch on, the post-optimisation error is raised before the
		// post-elaboration one.
		if (PPEVariablesI.SEGNALA_KO_PER_INFO_VINCOLI.booleanValue()) {
			if (infoVincoliNonSoddisfattiPostOttimizzazioneSet.size() > 0)
				GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.VINCOLO_NON_RISPETTATO_POST_OTTIMIZZAZIONE);
			if (infoVincoliNonSoddisfattiPostElaborazioneSet.size() > 0)
				GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.VINCOLO_NON_RISPETTATO_POST_ELABORAZIONE);
		}
	}

	@Override
	public void lvptfo(Richiesta51 richiesta51, List<VincoloPPE> listaVincoliPPE, Map<String, Integer> mappaTitoli2Posizioni)
			throws RiskEngineException {
		// Turns each entry of the portfolio min/max map into a single-title NEW PERC constraint
		// with bounds [min, max]. Equal bounds produce an equality constraint.
		if (!richiesta51.getMvPtfO().isEmpty()) { // ho almeno 1 vincolo di portafoglio
			double importoInvestibile;
			for (String codiceTitoloCompleto: richiesta51.getMvPtfO().keySet()) {

				// Creo il vincolo
				VincoloEsteso vincolo = new VincoloEsteso();
				ItemVincolo itemVincolo = new ItemVincolo();
				itemVincolo.setAttributo("ISIN");
				itemVincolo.setValore(codiceTitoloCompleto);
				List<ItemVincolo> items = new ArrayList<ItemVincolo>();
				items.add(itemVincolo);
				vincolo.setItems(items);
				vincolo.setMin(richiesta51.getMvPtfO().get(codiceTitoloCompleto)[0]);
				vincolo.setMax(richiesta51.getMvPtfO().get(codiceTitoloCompleto)[1]);
				vincolo.setTipo("NEW");
				vincolo.setUnita("PERC");

				// The original investable amount is passed, but PERC limits are not scaled by it.
				// A title with min > 0 and no position raises the incoherent-constraint error.
				importoInvestibile = richiesta51.getImportoInvestibileOriginale();
				caricaVincoloEsplicito(richiesta51, 0, listaVincoliPPE, vincolo, mappaTitoli2Posizioni, importoInvestibile, false);
			}
		}
	}

	/**
	 * Same test as isVincManRel, plus the code must belong to a title in the existing portfolio.
	 * The local flag is never changed, so reaching the end returns false.
	 */
	public boolean isVincoloMantengoPerSingoloIsinInRichiesta(Richiesta51 richiesta51, Vincolo vincolo) {
		boolean vincoloMantengoPerSingoloIsinInRichiesta = false;

		VincoloEsteso vincoloEsteso = (VincoloEsteso) vincolo;
		if (vincoloEsteso != null) {
			List<ItemVincolo> iv = vincoloEsteso.getItems();
			if (iv.size() != 1)
				return false;
			if (iv != null) {
				for (Iterator<ItemVincolo> iteratorItems = iv.iterator(); iteratorItems.hasNext();) {
					ItemVincolo itemVincolo = iteratorItems.next();
					String attributo = itemVincolo.getAttributo();
					String valore = itemVincolo.getValore();
					if ((attributo == null || "ISIN".equals(attributo) || attributo.trim().length() == 0) && "NEW".equalsIgnoreCase(vincoloEsteso.getTipo()) && valore != null && valore.trim().length() != 0
							&& (GestoreTitoli.getInstance().isTitoloInPtfInEssere(richiesta51, valore))) {
						return true;
					}
				}
			}
		}
		return vincoloMantengoPerSingoloIsinInRichiesta;
	}

	/**
	 * Requires a session with non-empty position maps and a non-empty title list; otherwise
	 * nothing is recorded. Title-level info entries come first, then one entry for each constraint
	 * whose type is not 2, and each entry is also added to the unsatisfied sets it fails.
	 */
	private void inizializzaInfoVincoli(Richiesta51 richiesta51) {
		SessionePickingAbstract sp =
			(SessionePickingAbstract) richiesta51.getSessionePicking ();
		if (sp == null)
			return;
		Map<String, Integer> t2p =
			sp.getT2P ();
		if (t2p == null ||
			t2p != null && t2p.size () == 0)
			return;
		Map<Integer, TitoloType> p2t =
			sp.getP2T();
		if (p2t == null ||
			p2t != null && p2t.size () == 0)
			return;
		// vincoli di titolo prima
		List <? extends TitoloType> listaTitoli =
			sp.getListaTitoli();
		if (listaTitoli == null ||
				listaTitoli != null && listaTitoli.size () == 0)
			return;
		for (TitoloType ttr: listaTitoli) {
			TitoloPPE titoloPPE =
				(TitoloPPE) ttr;
			InfoVincolo infoVincolo =
				new InfoVincolo(
					richiesta51,
					titoloPPE,
					t2p,
					p2t);
			richiesta51.getInfoVincoliSet().add(infoVincolo);
			if (!infoVincolo.isVincoloSoddisfattoPostOttimizzazione ()) {
				richiesta51.getInfoVincoliNonSoddisfattiPostOttimizzazioneSet().add(infoVincolo);
			}
			if (!infoVincolo.isVincoloSoddisfattoPostElaborazione ()) {
				richiesta51.getInfoVincoliNonSoddisfattiPostElaborazioneSet().add(infoVincolo);
			}
		}
		// vincoli normali dopo
		List <? extends VincoloType> listaVincoli =
			sp.getVincoli();
		// An empty constraint list still leaves the title entries already recorded.
		if (listaVincoli == null ||
			listaVincoli != null && listaVincoli.size () == 0)
			return;
		for (VincoloType vt: listaVincoli) {
			VincoloPPE vincoloPPE =
				(VincoloPPE) vt;
			if (vincoloPPE.getTipoVincolo() != 2) {
				InfoVincolo infoVincolo =
					new InfoVincolo(
						richiesta51,
						vincoloPPE,
						t2p,
						p2t);
				richiesta51.getInfoVincoliSet().add(infoVincolo);
				if (!infoVincolo.isVincoloSoddisfattoPostOttimizzazione ()) {
					richiesta51.getInfoVincoliNonSoddisfattiPostOttimizzazioneSet().add(infoVincolo);
				}
				if (!infoVincolo.isVincoloSoddisfattoPostElaborazione ()) {
					richiesta51.getInfoVincoliNonSoddisfattiPostElaborazioneSet().add(infoVincolo);
				}
			}
		}
	}

	/**
	 * Adds no constraint in this overload.
	 */
	@Override
	public void lvcvar(Richiesta51 richiesta51, List<VincoloPPE> listaVincoliPPE, Map<Integer, TitoloType> p2t2) {
	}

	@Override
	public void updMapVptfo(Richiesta51 richiesta51, String codiceCompleto, double min, double max) {
		// Replaces any earlier bounds for the title; index 0 holds the minimum and index 1 the
		// maximum.
		double[] valori = { min, max };
		richiesta51.getMvPtfO().put(codiceCompleto, valori);
		
	}

	@Override
	public void lvRiskliq(Richiesta51 richiesta51, List<VincoloPPE> listaVincoli, Map<Integer, TitoloType> p2t, Map<String, Integer> t2p) {
		PtfIsr ptfO = richiesta51.getPtfInEssere();
		// VaR processing runs before the ISR measures, which use the default grouping; the
		// existing portfolio's liquidity risk is read from the result, and is 0 when there is no
		// aggregation.
		new SupplierVar().processaPtfVar(ptfO,	richiesta51.getParametriCalcolo());
		ptfO.calcolaTutteMisureIsr(richiesta51.getParametriCalcolo(),
				GestoreIsr.getInstance().getTipologiaRaggruppamentoDefault());
		double so = ptfO.getMisureIsrAggregazione() != null ? ptfO.getMisureIsrAggregazione().getRischioLiquidita() : 0D;
		
		ProfiloTolleranzaI profiloTolleranza = GestoreSuitability.getInstance().getParametri().getProfiloTolleranza(richiesta51.getParametriMifid().getRischio());
		double s = profiloTolleranza != null ? profiloTolleranza.getSogliaLiq() : 0D;
		// Within the liquidity-risk threshold, the cap is the tolerance profile's threshold for
		// the client's risk level (0 if there is no profile). Otherwise the cap is the existing
		// portfolio's own level.
		double soglia = richiesta51.isInSogliaRiskLiq()?s:so;
		
		VincoloPPE vincoloPPE = new VincoloPPE();
		// An upper bound of type 5 whose coefficients are each position's liquidity risk.
		vincoloPPE.setTipoVincolo(5);
		vincoloPPE.setTipoConfronto(1);
		vincoloPPE.setLimite(soglia);
		double[] valori = calcolaValoriVincoloRiskLiq(p2t);
		vincoloPPE.setValori(valori);
		listaVincoli.add(vincoloPPE);
	}

	@Override
	public void lvconcCompl(Richiesta51 richiesta51, List<VincoloPPE> listaVincoli, Map<Integer, TitoloType> p2t,
			Map<String, Integer> mappaTitoli2Posizioni)	throws RiskEngineException {
		// la gestione professionale spegne i vincoli di concentrazione
		if (new CheckGestione16("SKIPALL").isGestioneProfessionale(richiesta51)
			|| new CheckGestione16("SKIPESPCONCONC").isGestioneProfessionale(richiesta51))
			return;
		
		// Cumulative thresholds by level, taken from the client's risk level and the original
		// investable amount.
		double[] soglie = 
			ControlloRischioConcentrazioneComplessi16.
				getSoglieCumulate(
						richiesta51.getParametriMifid().getRischio(),
						richiesta51.getImportoInvestibileOriginale());
		
		//devo adeguare le soglie se ho un utente che non è adeguato
		if (!richiesta51.isInSogliaConcComplessi()) {
			logger.debug("ptf old non adeguato, rilasso soglie");
			double[] soglieOrig = 
					ControlloRischioConcentrazioneComplessi16.
						getCumulatePtf(
								richiesta51.getPtfInEssere().getSaldi());
			for (int i = 0; i < soglie.length; i++) {
				// Each level is relaxed to at least the existing portfolio's cumulative share. For
				// example, 0.20 against an existing 0.35 becomes 0.35. Both arrays must have
				// matching lengths.
				soglie[i] = Math.max(soglie[i], soglieOrig[i]);
			}
		}
		logger.debug("soglie per vincoli: " + Arrays.toString(soglie));
		List<SaldoSuitability> listaSaldi = new ArrayList<SaldoSuitability>();
		for (String codiceCompleto: mappaTitoli2Posizioni.keySet()) {
			SaldoSuitability saldo = new SaldoSuitability();
			saldo.setCodice(codiceCompleto);
			listaSaldi.add(saldo);
		}
		
		// il livello zero è escluso
		for (int i = 1; i < soglie.length; i++) {
			if (soglie[i] != 1) {
				List<ItemVincolo> items = new ArrayList<ItemVincolo>();
				for (SaldoSuitability s: listaSaldi) {
					String codiceCatalogo = ((GestoreTitoli16) GestoreTitoliAbstract.getInstance()).getCodiceCatalogo(s.getCodiceCompleto());
					ParametriCatalogo16 pc = (ParametriCatalogo16) GestoreSuitability.getInstance().getParametroCatalogo(codiceCatalogo);
					// Only titles that have catalog parameters and count as complex become items.
					if (pc == null || !ControlloRischioConcentrazioneComplessi16.isTitoloComplesso(pc)) {
						continue;
					}

					ItemVincolo itemVincolo = new ItemVincolo();
					itemVincolo.setAttributo("ISIN");
					itemVincolo.setValore(s.getCodiceCatalogo());
					items.add(itemVincolo);
				}
				if (!items.isEmpty()) {
					VincoloEsteso vincolo = new VincoloEsteso();
					vincolo.setItems(items);
					vincolo.setMin(0.0D);
					vincolo.setMax(soglie[i]);
					vincolo.setTipo("NEW");
					vincolo.setUnita("PERC");
					// Minimum 0 with a PERC cap at the level threshold; passing false matches item
					// values exactly against the positions.
					caricaVincoloEsplicito(richiesta51, 0, listaVincoli, vincolo, mappaTitoli2Posizioni, richiesta51.getParametriPicking()
							.getImportoInvestibile(), false);					
				}
			}
		}
	}
	
}
