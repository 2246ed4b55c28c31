/*
 * Builds the constraint rows that the picking optimiser receives for one Richiesta51. Each
 * VincoloPPE holds a limit, a comparison code and a coefficient array indexed by the positions
 * that p2t or mappaTitoli2Posizioni assign to candidate titles. Explicit constraints from the
 * request, the strategy, the mantengo map (getMvPtfO) and the concentration checks become
 * VincoloEsteso objects and all pass through caricaVincoloEsplicito, which picks the selected
 * positions and splits min and max into rows. Risk rows for credit, liquidity risk, asset-class
 * containment and liquidity horizons are built from per-title measures. After optimisation,
 * mnginfov re-reads the session's titles and rows to record which constraints are unmet.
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
import eltavan.riskEngine.ppe.model.TitoloPPE18;
import eltavan.riskEngine.ppe.model.Vincolo;
import eltavan.riskEngine.ppe.model.VincoloEsteso;
import eltavan.riskEngine.ppe.model.VincoloPPE;
import eltavan.riskEngine.ppe.supplier.ClientePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestorePPE;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.ppe.supplier.SupplierPPE;
import eltavan.riskEngine.rischio.Titolo;
import eltavan.riskEngine.rischio.supplier.GestoreRischio;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.ComplessitaTitoloI;
import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriSuitabilityI;
import eltavan.riskEngine.suitabilityEngine.model.governance.ProfiloTolleranzaI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo18;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.SogliaConcentrazioneKey;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.ControlloSuitabilityFactory;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloRischioConcentrazione18;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloRischioConcentrazioneComplessi18;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.riskEngine.var.supplier.SupplierVar;
import eltavan.utility.RiskEngineException;

/**
 * Implements the GestoreVincoliAbstract hooks. Several of them (lvpmbis, lvsupo, lvnomanatal and
 * others) have empty bodies here, so only the hooks with code add rows or change the request.
 */
public class GestoreVincoli18 extends GestoreVincoliAbstract implements Parameters
{
	private static final Logger logger = Logger.getLogger(GestoreVincoli18.class);
	
	/*
	 * qualora risultasse fuori soglia il ptf in essere
	 * il limite sul rischio di credito diventa l'ul1y del ptfO
	 * (il vincolo viene costruito ma non aggiunto alla lista)
	 */
	@Override
	public void lvc(Richiesta51 richiesta51, List<VincoloPPE> listaVincoli, ParametriSessionePicking parametri,
			Map<Integer, TitoloType> p2t)
	{		
		// The session's configured credit limit is the default. It is replaced only when the
		// current portfolio is outside the credit-risk threshold.
		double s = parametri.getRischioCredito();
		if (!richiesta51.isInSogliaRC()) {
			
			PtfIsr ptf = richiesta51.getPtfInEssere();
			// Measures are computed and the supplier processes the portfolio with the request's
			// grouping before the aggregated ul1y percentage is read, so the limit reflects the
			// current holdings.
			ptf.calcolaMisureRischio(richiesta51.getParametriCalcolo());
			((SupplierPPE)richiesta51.getSupplier()).processaPtf(ptf, richiesta51.getParametriCalcolo(),
					richiesta51.getTipologiaRaggruppamento());
			s = ptf.getMisureIsrAggregazione().getUl1y_perc();
			// Writing the value back means later readers of parametri see this portfolio-based
			// credit limit instead of the configured one.
			parametri.setRischioCredito(s);
		}
		
		// The row has type code 3 and comparison code 1, the code caricaVincoloEsplicito gives its
		// upper-bound rows. Its coefficients are the per-title unexpected losses.
		VincoloPPE vincoloPPE = new VincoloPPE();
		vincoloPPE.setTipoVincolo(3);
		vincoloPPE.setTipoConfronto(1);
		vincoloPPE.setLimite(s);
		
		double[] valori = calcolaValoriVincoloCredito(p2t);
		vincoloPPE.setValori(valori);
	}
	
	/**
	 * Builds the optimiser's view of one title. Expected loss, unexpected loss and liquidity risk
	 * come from the saldo's ISR measures, and cVar comes from the title's measures under the
	 * default calculation parameters. Each stays 0 when its source is missing: a null saldo, no
	 * ISR measures, or an ISIN unknown to GestoreRischio.
	 */
	public TitoloPPE createTitoloPPE(Richiesta51 richiesta51, SaldoSuitability saldo,
		int indiceOrizzonteTemporale, String codiceCompleto, double percMinAllocazione, ParametriProdotto pp)
	{
		double cVar = 0;
		double expectedLoss = 0.0;
		double unexpectedLoss = 0;
		double rischioLiquidita = 0;
		
		if (saldo != null) { 
			// ISR measures are computed lazily, only when a request supplies the calculation
			// parameters and the saldo has none yet.
			if (richiesta51 != null && saldo.getMisureIsrSaldo() == null) {
				saldo.calcolaMisureIsr(richiesta51.getParametriCalcolo());
			}
			if (saldo.getMisureIsrSaldo() != null) {
				expectedLoss = ClientePPEUtils.getExpectedLoss(saldo);  
				unexpectedLoss = saldo.getMisureIsrSaldo().getUl1y_perc();
				rischioLiquidita = saldo.getMisureIsrSaldo().getRischioLiquidita();
			}
		}
		
		Titolo titolo = GestoreRischio.getInstance().getTitolo(
			GestoreTitoli.getInstance().getIsin(codiceCompleto));
		if (titolo != null) {
			titolo.calcolaMisureRischio(GestoreRischio.getInstance().getParametriCalcoloDefault());
			// getCVarp is divided by 100 to turn a percentage into a fraction, so for example 4.5
			// becomes 0.045.
			cVar = titolo.getMisure().getCVarp() / 100.0;
		}
		
		TitoloPPE titoloPPE = new TitoloPPE18(codiceCompleto,
			indiceOrizzonteTemporale, percMinAllocazione, 0,
			expectedLoss, unexpectedLoss, cVar, 
			rischioLiquidita, pp);
		titoloPPE.initTitoloPPE();
		return titoloPPE;
	}
	
	/*
	 * vincoli di contenimento sulle asset class della strategia:
	 * per ciascuna asset class da contenere presente nei titoli si apporta un vincolo titolo <-> <= assetClass
	 * con limite derivato dal peso di migliorativa aderenza
	 */
	@Override
	public void lvac(Richiesta51 richiesta51, List<VincoloPPE> listaVincoli,
		ParametriSessionePicking parametri, Map<Integer, TitoloType> p2t) {
		
		//se i vincoli AC non sono attivi o non ho asset class da contenere esco dal metodo
		Strategia strategia = richiesta51.getStrategiaEffettiva();
		// Runs in stages: info per asset class from the adherence-improvement portfolios, then a
		// limit for each contained class, then each title's asset-class weights, then a
		// code-to-position lookup, and finally one row for each class that qualifies.
		Set<String> setContAC = strategia.getSetContenimentoAC();
		if (!PPEVariablesI.LOAD_VAC.booleanValue() ||
			setContAC == null || setContAC.size() == 0)
			return;
		
		// An empty map here, when no asset class has free space, leaves every limit undefined, so
		// no containment row is produced.
		Map<String, InfoAssetClass> iacMap = detPtfMiglVincAC(richiesta51);
		
		Map<String, Double> lvac = detLimVincAC(setContAC, iacMap);
		
		Map<String, Map<String, Double>> mact = detMapACt(p2t);
	
		Map<String, Integer> posTit = detPosTit(p2t);
		
		// Rows are appended to the caller's list in HashMap iteration order over the limit map.
		listaVincoli.addAll(detVincAC(mact, posTit, lvac));
	}
	
	/**
	 * Maps each asset-class code to its InfoAssetClass, built from three mappings: the current
	 * portfolio, the mantengo portfolio and the model portfolio.
	 */
	private Map<String, InfoAssetClass> detPtfMiglVincAC(Richiesta51 richiesta51) {
		//portafoglio mantengo usato nell'algoritmo di migliorativa aderenza
		PtfIsr ptfMantengoMigliorativaAderenza = richiesta51.getPtfMantengo();
		
		//Ricavo le Asset Allocation: InfoMappaturaPTF
		PortafoglioModelloPPE portafoglioModelloPreMigliorativaAderenza = richiesta51.getPtfModello();
		PtfIsr ptfInEssere = richiesta51.getPtfInEssere();
		
		InfoMappaturaPTF infoMappaturaPtfInEssere = new InfoMappaturaPTF(richiesta51, ptfInEssere);
		infoMappaturaPtfInEssere.initInfoMappaturaPTF();
		
		InfoMappaturaPTF infoMappaturaPtfMantengoMigliorativaAderenza = new InfoMappaturaPTF(richiesta51, ptfMantengoMigliorativaAderenza);
		infoMappaturaPtfMantengoMigliorativaAderenza.initInfoMappaturaPTF();
		
		InfoMappaturaPTF infoMappaturaPortafoglioModelloPreMigliorativaAderenza = new InfoMappaturaPTF(richiesta51, portafoglioModelloPreMigliorativaAderenza);
		infoMappaturaPortafoglioModelloPreMigliorativaAderenza.initInfoMappaturaPTF();
		
		List<InfoAssetClass> liac = determinaInfoAssetClass(richiesta51, infoMappaturaPortafoglioModelloPreMigliorativaAderenza, infoMappaturaPtfInEssere, infoMappaturaPtfMantengoMigliorativaAderenza);
		Map<String, InfoAssetClass> iacMap = new HashMap<String, InfoAssetClass>();
		// nessuno spazio libero sulle asset class: nessuna info disponibile
		if (liac == null)
			return iacMap;
		for (Iterator iterator = liac.iterator(); iterator.hasNext();) {
			InfoAssetClass infoAssetClass = (InfoAssetClass) iterator.next();
			// If an asset-class code appears twice, the entry later in the list wins.
			iacMap.put(infoAssetClass.getCodiceAC(), infoAssetClass);
		}
		return iacMap;
	}

	/**
	 * Makes two passes over the model portfolio's asset classes. The first builds each
	 * InfoAssetClass and sums the totals. The second gives every class those totals and only then
	 * computes its adherence weight, because the weight needs sums that are complete only after
	 * the first pass.
	 */
	private List<InfoAssetClass> determinaInfoAssetClass(Richiesta51 richiesta51, InfoMappaturaPTF infoMappaturaPtfModello, InfoMappaturaPTF infoMappaturaPtfInEssere, InfoMappaturaPTF infoMappaturaPtfMantengo) {
		List<InfoAssetClass> listaInfoAssetClass = new ArrayList<InfoAssetClass>();
		
		// If any mapping is null or the model has no allocation items, the method returns an empty
		// list rather than null.
		if (infoMappaturaPtfModello != null && infoMappaturaPtfInEssere != null && infoMappaturaPtfMantengo != null) {
			AssetAllocation aa = infoMappaturaPtfModello.getMappatura();
			if (aa != null && aa.getAssetAllocationItems() != null) {
				// Per ogni AC: creo una classe con le sue informazioni!
				List<AssetAllocationItem> listAssetAllocationItem = aa.getAssetAllocationItems();
				ListIterator<AssetAllocationItem> listAssetAllocationItemIterator = listAssetAllocationItem.listIterator();

				double eccessoTotaleAC = 0;
				double spazioLiberoACinMantengoNonInEccesso = 0;
				double spazioLiberoACnonInMantengoInPtfModello = 0;

				while (listAssetAllocationItemIterator.hasNext()) {
					AssetAllocationItem aai = listAssetAllocationItemIterator.next();
					String codiceAC = aai.getCodice();
					InfoAssetClass infoAssetClass = new InfoAssetClass(richiesta51, codiceAC, infoMappaturaPtfModello, infoMappaturaPtfInEssere, infoMappaturaPtfMantengo);
					infoAssetClass.initInfoAssetClass();
					// Excess counts only classes where the mantengo share is above the model
					// share. For example, mantengo 0.30 against model 0.20 adds 0.10, while 0.10
					// against 0.20 adds 0.
					eccessoTotaleAC += Math.max(0, infoAssetClass.getPercMantengoAC() - infoAssetClass.getPercPtfModelloAC());
					// Free space is split by where the class appears: in the model but not in
					// mantengo, or in both. A class absent from the model adds to neither sum.
					if (!infoAssetClass.isAssetClassInMantengo() && infoAssetClass.isAssetClassInPtfModello())
						spazioLiberoACnonInMantengoInPtfModello += infoAssetClass.getSpazioLiberoAC();
					else if (infoAssetClass.isAssetClassInMantengo() && infoAssetClass.isAssetClassInPtfModello())
						spazioLiberoACinMantengoNonInEccesso += infoAssetClass.getSpazioLiberoAC();
					listaInfoAssetClass.add(infoAssetClass);
				}

				// due debug
				if (spazioLiberoACinMantengoNonInEccesso == 0 && spazioLiberoACnonInMantengoInPtfModello == 0) {
					logger.debug("Spazio libero AC in mantengo non In eccesso = 0");
					logger.debug("Spazio libero AC non in mantengo in ptf modello = 0");
					return null;
				}

				ListIterator<InfoAssetClass> listaInfoAssetClassIterator = listaInfoAssetClass.listIterator();
				while (listaInfoAssetClassIterator.hasNext()) {
					InfoAssetClass infoAssetClass = listaInfoAssetClassIterator.next();
					infoAssetClass.setEccessoTotaleAC(eccessoTotaleAC);
					infoAssetClass.setSpazioLiberoACinMantengoNonInEccesso(spazioLiberoACinMantengoNonInEccesso);
					infoAssetClass.setSpazioLiberoACnonInMantengoInPtfModello(spazioLiberoACnonInMantengoInPtfModello);
					infoAssetClass.determinaPesoMigliorativaAderenza();
				}
			}
		}
		return listaInfoAssetClass;
	}
	
	/**
	 * Only titles whose mapping code yields an allocation get an entry. A title without one is
	 * absent from the map, not mapped to an empty inner map.
	 */
	private Map<String, Map<String, Double>> detMapACt(Map<Integer, TitoloType> p2t) {
		//determino la mappa degli assetclass contenuti nei titoli
		//(codice titolo -> (assetclass -> peso))
		Map<String, Map<String, Double>> mact = new HashMap<String, Map<String, Double>>();
		for (TitoloType t : p2t.values()) {
			String codice = t.getCodice();
			String codMap = GestoreTitoli.getInstance().getCodiceMappatura(codice);
			
			it.eltavan.paaengine.model.impl.AssetAllocation aa = GestoreMappatura.getInstance()
				.getAATitolo(codMap, false);
			if (aa == null)
				continue;
			
			for (@SuppressWarnings("rawtypes")
				Iterator iter = aa.getAssetAllocationItem().iterator(); iter.hasNext(); ) {
				it.eltavan.paaengine.model.impl.AssetAllocationItem aaiPAA = 
					(it.eltavan.paaengine.model.impl.AssetAllocationItem)iter.next();
				
				// If one allocation repeats an asset-class code, the later item's weight
				// overwrites the earlier one.
				Map<String, Double> mac = mact.get(codice);
				if (mac != null) {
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
	 * Returns true as soon as one title holds the class with a strictly positive weight. Zero or
	 * missing weights do not count.
	 */
	private boolean isACinTit(String ac, Map<String, Map<String, Double>> mact) {
		for (String key : mact.keySet()) {
			Double p = mact.get(key).get(ac);
			if (p != null && p > 0)
				return true;
		}
		
		return false;
	}
	
	/**
	 * The row has type code 4 and comparison code 1, the upper-bound code. settaVincoloAC fills
	 * its coefficients from the titles' weights in the class and from their positions.
	 */
	private VincoloPPE detVincAC(String ac, Map<String, Map<String, Double>> mact,
		Map<String, Integer> posTit, double l) {
		VincoloPPE v = new VincoloPPE();
		v.setTipoVincolo(4);
		v.setTipoConfronto(1);
		v.setLimite(l);
		v.settaVincoloAC(ac, mact, posTit);
		
		return v;
	}

	/**
	 * A class gets a row only if it has a limit, that limit is below 1, and some candidate title
	 * holds the class. Limits of 1 or more produce nothing.
	 */
	private List<VincoloPPE> detVincAC(Map<String, Map<String, Double>> mact,
		Map<String, Integer> posTit, Map<String, Double> lvac) {
		List<VincoloPPE> listVincAC = new ArrayList<VincoloPPE>();
		for (String ac : lvac.keySet()) {
			Double l = lvac.get(ac);
			if (l != null && l < 1 && isACinTit(ac, mact))
				listVincAC.add(detVincAC(ac, mact, posTit, l));
		}
		
		return listVincAC;
	}

	/**
	 * Inverts p2t into a title-code-to-position map. Null keys and null values are skipped, and if
	 * two positions share a code the one iterated last wins.
	 */
	private Map<String, Integer> detPosTit(Map<Integer, TitoloType> p2t) {
		Map<String, Integer> posTit = new HashMap<String, Integer>();
		for (Integer key : p2t.keySet()) {
			if (key == null)
				continue;
			
			TitoloType value = p2t.get(key);
			if (value == null)
				continue;
				
			posTit.put(value.getCodice(), key);
		}
		return posTit;
	}

	private Map<String, Double> detLimVincAC(Set<String> setContAC,
		Map<String, InfoAssetClass> iacMap) {
		//determino i limiti per i vincoli di contenimento su AC
		//-> l =
		//max(TOLL_VINC_AC_ASS, peso_migl_aderenza_iac * TOLL_VINC_AC)
		Map<String, Double> lvac = new HashMap<String, Double>();
		// Classes with no InfoAssetClass get no limit. As an example, with TOLL_VINC_AC_ASS 0.05,
		// TOLL_VINC_AC 1.2 and weight 0.20 the limit is max(0.05, 0.24) = 0.24. With weight 0.02
		// it is max(0.05, 0.024) = 0.05.
		for (String key : setContAC) {
			InfoAssetClass iac = iacMap.get(key);
			if (iac == null)
				continue;

			lvac.put(key, Math.max(
				PPEVariablesI.TOLL_VINC_AC_ASS.doubleValue(), 
				iac.getPesoMigliorativaAderenza()
				* PPEVariablesI.TOLL_VINC_AC.doubleValue()) 
			);
		}
		
		return lvac;
	}
	
	@Override
	public void lvcvar(Richiesta51 richiesta51, List<VincoloPPE> listaVincoli,
		ParametriSessionePicking parametri, Map<Integer, TitoloType> p2t) {
		
		// No row is added here. When the current portfolio is outside the market-risk threshold,
		// its VaR percentage divided by 100 replaces the session's market-risk limit, so a Varp of
		// 6 becomes 0.06.
		if (!richiesta51.isInSogliaRM()) {
			richiesta51.getPtfInEssere().calcolaMisureRischio(richiesta51.getParametriCalcolo());
			parametri.setRischioMercato(richiesta51.getPtfInEssere()
				.getMisure().getVarp() / 100.0);
		}
	}

	/**
	 * Raises a title's upper bound in the mantengo map to 1.0 when its delta ctv is zero or
	 * positive. A title missing from the delta portfolio counts as delta 0 and is raised too.
	 * Codes not already in the map are left alone.
	 */
	@Override
	public void updMapVptfo(Richiesta51 richiesta51, String codiceCompleto) {
		// se il titolo e' nella mappa Titolo x [Min, Max] e il suo delta non e' negativo
		// il max diventa 1.0
		PtfIsr ptfDelta = richiesta51.getPtfInEssereDelta();
		List<Saldo> saldi = ptfDelta.getSaldi();
		// A probe holding only the code is searched with indexOf, so finding the saldo depends on
		// how SaldoSuitability defines equals.
		SaldoSuitability saldoDelta = new SaldoSuitability();
		saldoDelta.setCodice(codiceCompleto);
		
		int indexOf = saldi.indexOf(saldoDelta);
		double ctvDelta = 0;
		if (indexOf > -1) {
			saldoDelta = (SaldoSuitability)saldi.get(indexOf);
			ctvDelta = saldoDelta.getCtv();
		}
			
		if (richiesta51.getMvPtfO().containsKey(codiceCompleto) && ctvDelta >= 0)
			richiesta51.getMvPtfO().get(codiceCompleto)[1] = 1.0;
	}
	
	@Override
	public void lvptfo(Richiesta51 richiesta51, List<VincoloPPE> listaVincoliPPE,
		Map<String, Integer> mappaTitoli2Posizioni) throws RiskEngineException {
		// Each title in the mantengo map becomes a single-ISIN NEW constraint in percent, tagged
		// PTF, bounded by its stored [min, max]. An empty map produces nothing.
		if (!richiesta51.getMvPtfO().isEmpty())
		for (String codiceTitoloCompleto : richiesta51.getMvPtfO().keySet()) {
			VincoloEsteso vincolo = new VincoloEsteso();
			ItemVincolo itemVincolo = new ItemVincolo();
			itemVincolo.setAttributo("ISIN");
			itemVincolo.setValore(codiceTitoloCompleto);
			List<ItemVincolo> items = new ArrayList<ItemVincolo>();
			items.add(itemVincolo);
			vincolo.setItems(items);
			
			vincolo.setMin(richiesta51.getMvPtfO().get(codiceTitoloCompleto)[0]);
			vincolo.setMax(richiesta51.getMvPtfO().get(codiceTitoloCompleto)[1]);
			vincolo.setTag("PTF");
			vincolo.setTipo("NEW");
			vincolo.setUnita("PERC");
			
			// Uses the original investable amount with no mantengo offset. Because the unit is
			// PERC, the bounds pass through unchanged.
			caricaVincoloEsplicito(richiesta51, 0.0, listaVincoliPPE, vincolo, mappaTitoli2Posizioni, 
				richiesta51.getImportoInvestibileOriginale(), false);
		}
	}
	
	/**
	 * Pins a title by making min and max the same value, so caricaVincoloEsplicito later emits one
	 * equality row for it.
	 */
	@Override
	public void updMapVptfo(Richiesta51 richiesta51, String codiceCompleto, double minMax) {
		double[] valori = new double[]{minMax, minMax} ;
		richiesta51.getMvPtfO().put(codiceCompleto, valori) ; 
	}

	@Override
	public void lver(Richiesta51 richiesta51, List<VincoloPPE> listaVincoliPPE,
		Map<String, Integer> mappaTitoli2Posizioni) throws RiskEngineException {
		// Request constraints use the A selection, which marks full codes directly, and fall back
		// to the tag richiesta.
		List<Vincolo> listaVincoli = richiesta51.getVincoli();
		caricaVincoliEspliciti(richiesta51, listaVincoliPPE, mappaTitoli2Posizioni, 
			listaVincoli, false);
	}
	
	@Override
	public void lves(Richiesta51 richiesta51, List<VincoloPPE> listaVincoliPPE,
		Map<String, Integer> mappaTitoli2Posizioni) throws RiskEngineException {
		// Strategy constraints use the B selection, which resolves each catalog code to chosen
		// positions, and fall back to the tag strategia.
		Strategia strategiaEffettiva = richiesta51.getStrategiaEffettiva(); 
		List<VincoloEsteso> vincoli = strategiaEffettiva.getVincoli();
		caricaVincoliEspliciti(richiesta51, listaVincoliPPE, mappaTitoli2Posizioni, 
			vincoli, true);
	}
	
	public void caricaVincoliEspliciti(Richiesta51 richiesta51, List<VincoloPPE> listaVincoliPPE,
		Map<String, Integer> mappaTitoli2Posizioni, List<? extends Vincolo> vincoli,
		boolean vincoloStrategia) throws RiskEngineException {
		// Only NEW and DELTA types, matched case-insensitively, are loaded; other and null types
		// are skipped. Every element is cast to VincoloEsteso.
		for (Vincolo vincolo : vincoli) {
			String tipo = ((VincoloEsteso)vincolo).getTipo();
			if (tipo != null && tipo.equalsIgnoreCase("NEW")) {
				// NEW constraints are sized on the current investable amount in the picking
				// parameters.
				double importoInvestibile = richiesta51.getParametriPicking().getImportoInvestibile();
				caricaVincoloEsplicito(richiesta51, 0.0, listaVincoliPPE, (VincoloEsteso)vincolo, mappaTitoli2Posizioni, importoInvestibile, vincoloStrategia);
			} else if (tipo != null && tipo.equalsIgnoreCase("DELTA")) {
				// importo investibile al netto del mantengo e del mantengo relaxed
				double importoInvestibile = Math.max(0,  
					richiesta51.getParametriPicking().getImportoInvestibile() -
					(richiesta51.getCtvMantengo() + richiesta51.getCtvMantengoRelaxed()));
				String unita = vincolo.getUnita();
				PtfIsr ptfMantengo = richiesta51.getPtfMantengo();
				// Only strategy constraints can be exclusions. An exclusion is detected when both
				// bounds are zero within EngineUtils tolerance.
				boolean vincoloEsclusione = 
					(vincoloStrategia ? EngineUtils.areEqual(vincolo.getMin(), 0) 
						&& EngineUtils.areEqual(vincolo.getMax(), 0) : false);
				
				// The selection is computed here only to find which mantengo holdings fall inside
				// the constraint. caricaVincoloEsplicito recomputes it.
				double[] valori = !vincoloStrategia ? calcolaValoriDaVincoloA(vincolo.getItems(), mappaTitoli2Posizioni) :
					calcolaValoriDaVincoloB(vincolo.getItems(), mappaTitoli2Posizioni, listaVincoliPPE, vincoloEsclusione);
				
				double ctvMantengoSuVincolo = 0;
				// Sums the ctv of mantengo saldi whose position is selected. Saldi whose full code
				// has no position are ignored.
				for (Saldo saldo : ptfMantengo.getSaldi()) {
					Integer p = mappaTitoli2Posizioni.get(
						((SaldoSuitability)saldo).getCodiceCompleto());
					if (p != null && valori[p] == 1.0) {
						ctvMantengoSuVincolo += ((SaldoSuitability)saldo).getCtv();
					}
				}
				
				// PERC bounds of a DELTA constraint refer to the delta amount. They are converted
				// to shares of the full investable amount and include the held and relaxed amounts
				// inside the constraint. Example: investable 100000, mantengo 30000 and relaxed
				// 10000 leave a delta amount of 60000. With min 0.10, max 0.50, held 5000 and
				// relaxed 2000, min becomes (6000+5000+2000)/100000 = 0.13 and max becomes
				// min((30000+7000)/100000, 1) = 0.37.
				if (unita != null && unita.equalsIgnoreCase("PERC")) {
					double min = vincolo.getMin(); 
					double max = vincolo.getMax();
					
					double nuovoLimiteMin = 0.0, nuovoLimiteMax = 0.0;
					double ctvManRelVinc = 0.0;							
					richiesta51.getComponenteMantengoRelaxedTitoli().keySet();
					// A relaxed amount counts only when it is positive and its title is selected.
					// The key's position is read from the map directly.
					for (String key : richiesta51.getComponenteMantengoRelaxedTitoli().keySet()) {
						double ctv = richiesta51.getComponenteMantengoRelaxedTitoli()
							.get(key) != null ? richiesta51.getComponenteMantengoRelaxedTitoli()
							.get(key) : 0;
							
						if (ctv > 0 && valori[mappaTitoli2Posizioni.get(key)] == 1)
							ctvManRelVinc += ctv;
					}
						
					nuovoLimiteMin = (importoInvestibile * min + ctvMantengoSuVincolo + ctvManRelVinc) /
						richiesta51.getParametriPicking().getImportoInvestibile();
					nuovoLimiteMax = Math.min((importoInvestibile * max + ctvMantengoSuVincolo + ctvManRelVinc) /
						richiesta51.getParametriPicking().getImportoInvestibile(), 1.0);
					// The bounds are overwritten on the Vincolo object itself, so loading the same
					// object again would rescale values that are already rescaled.
					vincolo.setMin(nuovoLimiteMin);
					vincolo.setMax(nuovoLimiteMax);
				}

				// The held ctv is passed on so that EURO bounds of DELTA constraints are shifted
				// by it too.
				caricaVincoloEsplicito(richiesta51, ctvMantengoSuVincolo, listaVincoliPPE, (VincoloEsteso)vincolo, mappaTitoli2Posizioni, importoInvestibile, vincoloStrategia, vincoloEsclusione);
			}
		}
	}
	
	public void caricaVincoloEsplicito(Richiesta51 richiesta51, double ctvMantengoSuVincolo, List<VincoloPPE> listaVincoliPPE,
			VincoloEsteso vincolo, Map<String, Integer> mappaTitoli2Posizioni, double importoInvestibile, boolean vincoloStrategia) throws RiskEngineException {
		// Shorthand for a constraint that is not an exclusion.
		caricaVincoloEsplicito(richiesta51, ctvMantengoSuVincolo, listaVincoliPPE,
			vincolo, mappaTitoli2Posizioni, importoInvestibile, vincoloStrategia, false);
	}
	
	public void caricaVincoloEsplicito(Richiesta51 richiesta51, double ctvMantengoSuVincolo, List<VincoloPPE> listaVincoliPPE,
			VincoloEsteso vincolo, Map<String, Integer> mappaTitoli2Posizioni, double importoInvestibile, boolean vincoloStrategia, boolean vincoloEsclusione) throws RiskEngineException {
		// Turns one VincoloEsteso into rows that share one coefficient array. When min and max
		// differ it makes a lower row (comparison 2) and an upper row (comparison 1). When they
		// are exactly equal it makes a single equality row (comparison 0).
		double[] valori = !vincoloStrategia ? calcolaValoriDaVincoloA(vincolo.getItems(), mappaTitoli2Posizioni) :
			calcolaValoriDaVincoloB(vincolo.getItems(), mappaTitoli2Posizioni, listaVincoliPPE, vincoloEsclusione);
		
		// A positive minimum on a selection that contains no title cannot be met, so the
		// VINCOLO_INCOERENTE error is raised through GestoreErroriAbstract.
		if (vincolo.getMin() > 0.0 && areAllElementsZeroEqual(valori)) {
			logger.debug("Vincolo problematico: " + vincolo);
			GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.VINCOLO_INCOERENTE);
		}
		
		String unita = vincolo.getUnita();
		String tipo = vincolo.getTipo();
		boolean delta = (tipo != null && tipo.equalsIgnoreCase("DELTA"));
		// DELTA constraints measure EURO limits against the original investable amount and add the
		// held ctv. NEW constraints use the amount passed in and add nothing.
		double ii = (delta ? richiesta51.getImportoInvestibileOriginale() : importoInvestibile);
		double ctvManVinc = (delta ? ctvMantengoSuVincolo : 0.0); 
		int tipoVincolo;
		// The row type is 1 when the constraint has reiteraVincolo set to 1, and 0 otherwise.
		if (vincolo.getReiteraVincolo() == 1) 
			tipoVincolo = 1;
		else tipoVincolo = 0;
		// The comparison is exact on doubles, so bounds that differ by any amount give two rows.
		if (vincolo.getMin() != vincolo.getMax()) {
			VincoloPPE vincoloMin = new VincoloPPE();
			double limite = vincolo.getMin();
			if (unita != null && unita.equalsIgnoreCase("EURO")) {
				// EURO limits become a share capped at 1. A min of 20000 with 5000 held on ii
				// 100000 gives 0.25, while 120000 gives min(125000, 100000)/100000 = 1.0. PERC
				// limits pass through unchanged.
				limite = Math.min(limite + ctvManVinc, ii)/ii;
			}
			vincoloMin.setLimite(limite);
			vincoloMin.setTipoConfronto(2);
			vincoloMin.setTipoVincolo(tipoVincolo);
			vincoloMin.setValori(valori);
			// When the constraint has no tag, the tag falls back to strategia or richiesta
			// according to the flag.
			vincoloMin.setTag(vincolo.getTag() != null ? vincolo.getTag() : (vincoloStrategia ? "strategia" : "richiesta"));

			listaVincoliPPE.add(vincoloMin);

			VincoloPPE vincoloMax = new VincoloPPE();
			limite = vincolo.getMax();
			if (unita != null && unita.equalsIgnoreCase("EURO")) {
				limite = Math.min(limite + ctvManVinc, ii)/ii;
			}
			vincoloMax.setLimite(limite);
			vincoloMax.setTipoConfronto(1);
			vincoloMax.setTipoVincolo(tipoVincolo);
			vincoloMax.setValori(valori);
			vincoloMax.setTag(vincolo.getTag() != null ? vincolo.getTag() : (vincoloStrategia ? "strategia" : "richiesta"));

			listaVincoliPPE.add(vincoloMax);

		} else {
			VincoloPPE vincoloEq = new VincoloPPE();
			double limite = vincolo.getMin();
			if (unita != null && unita.equalsIgnoreCase("EURO")) {
				limite = Math.min(limite + ctvManVinc, ii)/ii;
			}
			vincoloEq.setLimite(limite);
			vincoloEq.setTipoConfronto(0);
			vincoloEq.setTipoVincolo(tipoVincolo);
			vincoloEq.setValori(valori);
			vincoloEq.setTag(vincolo.getTag() != null ? vincolo.getTag() : (vincoloStrategia ? "strategia" : "richiesta"));

			listaVincoliPPE.add(vincoloEq);
		}
	}

	
	/**
	 * Builds the 0/1 coefficient array for request-side selections. An item with an ISIN or blank
	 * attribute and a value marks every full code that value expands to. A plain attribute and
	 * value, with no conjunction or disjunction marker, marks titles whose product parameters
	 * select it. Anything else goes through the composite rules of calcolaValoriDaVincolo3. Marks
	 * are only ever set to 1, so items combine as an OR.
	 */
	public double[] calcolaValoriDaVincoloA(List<ItemVincolo> items,
		Map<String, Integer> mappaTitoli) {
		// The array length is the map size, so positions must run from 0 to size-1.
		double[] valori = new double[mappaTitoli.size()];
		for (ItemVincolo itemVincolo : items) {
			String attributo = itemVincolo.getAttributo();
			String valore = itemVincolo.getValore();
			if (((attributo == null || "ISIN".equalsIgnoreCase(attributo)
					|| attributo.trim().length() == 0)) && valore != null
					&& valore.trim().length() != 0) {
				calcolaValoriDaVincolo1a(mappaTitoli, valori, valore);
			} else if (valore != null && valore.trim().length() != 0) {
				// Both of these branches need a non-blank value, so an item with a blank value
				// marks nothing.
				if (attributo != null && !attributo.contains(PPEVariablesI.CONGIUNZIONE.getValue()) 
						&& !valore.contains(PPEVariablesI.CONGIUNZIONE.getValue()) 
						&& !valore.contains(PPEVariablesI.DISGIUNZIONE.getValue())) {
					calcolaValoriDaVincolo2(mappaTitoli, valori, attributo, valore);
				} else if (attributo != null){
					calcolaValoriDaVincolo3(items, mappaTitoli, valori, attributo);
				}
			}
		}
		return valori;
	}

	/**
	 * Marks each full code the value expands to that has a position. Unknown codes are ignored.
	 */
	private void calcolaValoriDaVincolo1a(Map<String, Integer> mappaTitoli,
		double[] valori, String valore) {
		Set<String> codici = GestoreCodiciTitoloAbstract.getInstance().getCodiciCompletiFromValore(valore);
		for (Iterator<String> iterator = codici.iterator(); iterator.hasNext();) {
			String codiceCompleto = iterator.next();
			Integer index = mappaTitoli.get(codiceCompleto);
			if (index != null) {
				valori[index] = 1.0;
			}
		}
	}
	
	public double[] calcolaValoriDaVincoloB(List<ItemVincolo> items,
		Map<String, Integer> mappaTitoli, List<VincoloPPE> listaVincoliPPE, boolean vincoloEsclusione) {
		// Uses the same dispatch as calcolaValoriDaVincoloA, except that ISIN items go through
		// calcolaValoriDaVincolo1b, which may consult rows already in listaVincoliPPE.
		double[] valori = new double[mappaTitoli.size()];
		for (ItemVincolo itemVincolo : items) {
			String attributo = itemVincolo.getAttributo();
			String valore = itemVincolo.getValore();
			if (((attributo == null || "ISIN".equalsIgnoreCase(attributo)
					|| attributo.trim().length() == 0)) && valore != null
					&& valore.trim().length() != 0) {
				calcolaValoriDaVincolo1b(mappaTitoli, valori, valore, listaVincoliPPE, vincoloEsclusione);
			} else if (valore != null && valore.trim().length() != 0) {
				if (attributo != null && !attributo.contains(PPEVariablesI.CONGIUNZIONE.getValue()) 
						&& !valore.contains(PPEVariablesI.CONGIUNZIONE.getValue()) 
						&& !valore.contains(PPEVariablesI.DISGIUNZIONE.getValue())) {
					calcolaValoriDaVincolo2(mappaTitoli, valori, attributo, valore);
				} else if (attributo != null){
					calcolaValoriDaVincolo3(items, mappaTitoli, valori, attributo);
				}
			}
		}
		return valori;
	}
	
	private void calcolaValoriDaVincolo1b(Map<String, Integer> mappaTitoli, double[] valori, String valore, List<VincoloPPE> listaVincoliPPE, boolean vincoloEsclusione) {
		
		// For each catalog code from the value, counts the candidate positions whose catalog code
		// matches it, ignoring case. One match marks that position. Several matches mark all of
		// them for an exclusion; otherwise a single position is chosen.
		Set<String> codici = GestoreCodiciTitoloAbstract.getInstance().getCodiciCompletiFromValore(valore);
		for (Iterator<String> iterator = codici.iterator(); iterator.hasNext();) {
			String codice = iterator.next();

			int numeroMatchTrovati = 0;
			// indici is indexed by position, so positions must fall in 0..size-1.
			int[] indici = new int[mappaTitoli.keySet().size()];
			int primoIndiceTrovato = -1;
			for (Iterator iterator2 = mappaTitoli.keySet().iterator(); iterator2.hasNext();) {
				String codiceCurr = (String) iterator2.next();
				String codiceCatalogoCurr = ((GestoreTitoli18)GestoreTitoliAbstract.getInstance()).getCodiceCatalogo(codiceCurr);
				if (codice.equalsIgnoreCase(codiceCatalogoCurr)) {
					Integer index = mappaTitoli.get(codiceCurr);
					if (index != null) {
						indici[index] = 1;
						// Which match counts as first follows the key iteration order of the map,
						// which depends on the map implementation.
						primoIndiceTrovato = primoIndiceTrovato == -1 ? index : primoIndiceTrovato;
						numeroMatchTrovati++;
					}
				}
			}
			if (numeroMatchTrovati == 1)
				valori[primoIndiceTrovato] = 1.0;
			else if (numeroMatchTrovati > 0) {
				if (vincoloEsclusione) {
					for (int i = 0; i < indici.length; i++) {
						if (indici[i] == 1)
							valori[i] = 1;
					}
				} else {
					boolean trovatoTitoloDaVincolare = false;
					// Prefers a position already fixed by an existing single-title row with
					// comparison 2, so the strategy bound lands on a title that already has a
					// minimum. For example, matches at positions 3 and 7 with a min row on 7 alone
					// mark 7. Without such a row the first match is used.
					for (VincoloPPE v : listaVincoliPPE) {
						for (int i = 0; i < indici.length; i++) {
							if (indici[i] == 1 && v.getValori()[i] == 1.0 && isExactlyOneElementOneEqual(v.getValori()) && v.getTipoConfronto() == 2) {
								valori[i] = 1.0;
								trovatoTitoloDaVincolare = true;
								break;
							}
						}
						if (trovatoTitoloDaVincolare)
							break;
					}
					if (!trovatoTitoloDaVincolare)
						valori[primoIndiceTrovato] = 1.0;
				}
			}
		}
	}

	private void calcolaValoriDaVincolo2(Map<String, Integer> mappaTitoli, double[] valori, String attributo, String valore) {
		// Marks titles whose product parameters, found through the catalog code, report the
		// attribute and value as selectable. Titles without product parameters are never marked.
		for (Iterator<String> iterator = mappaTitoli.keySet().iterator(); iterator.hasNext();) {
			String codiceCompleto = iterator.next();
			String codiceCatalogo = GestoreCodiciTitoloAbstract.getInstance().getCodiceCatalogo(codiceCompleto);
			ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(codiceCatalogo);
			if (pp != null && (attributo != null && attributo.trim().length() != 0)
					&& valore != null && valore.trim().length() != 0 && pp.isSelectable(attributo, valore)) {
				Integer index = null;
				index = mappaTitoli.get(codiceCompleto);
				if (index != null) {
					valori[index] = 1.0;
				}
			}
		}
	}

	private void calcolaValoriDaVincolo3(List<ItemVincolo> items, Map<String, Integer> mappaTitoli, double[] valori, String attributo) {
		// Wraps all items in a throwaway Vincolo so that lmcf can return a map from each attribute
		// to its allowed values. A title is marked when, for every attribute, at least one value
		// is selectable: an AND of ORs. An empty condition map marks every title that has a
		// position, and a title without product parameters fails any non-empty condition.
		Vincolo vincolo = new Vincolo();
		vincolo.setItems(items);
		Set<Vincolo> vincoli = new HashSet<Vincolo>();
		vincoli.add(vincolo);
		Map<String, Set<String>> mappaCondizioni = GestoreTitoliAbstract.getInstance().lmcf(attributo, vincoli);
		for (Iterator<String> iterator = mappaTitoli.keySet().iterator(); iterator.hasNext();) {
			String codiceCompleto = iterator.next();
			String codiceCatalogo = GestoreCodiciTitoloAbstract.getInstance().getCodiceCatalogo(codiceCompleto);
			ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(codiceCatalogo);
			boolean congiunzione = true;
			for (String singoloAttributo : mappaCondizioni.keySet()) {
				if (congiunzione) {
					boolean disgiunzione = false;
					for (String singoloValore : mappaCondizioni.get(singoloAttributo)) {
						disgiunzione = pp != null && pp.isSelectable(singoloAttributo, singoloValore);
						if (disgiunzione)
							break;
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
				if (index != null)
					valori[index] = 1.0;
			}	
		}
	}

	/**
	 * Empty here; it adds no rows.
	 */
	@Override
	public void lvpmbis() {
	}
	
	@Override
	public void lvconc(Richiesta51 richiesta51, List<VincoloPPE> listaVincoli, Map<Integer, TitoloType> p2t, Map<String, Integer> mappaTitoli2Posizioni) throws RiskEngineException {
		// The standard concentration limits are built by caricaVincoliPerConcentrazioneStd.
		caricaVincoliPerConcentrazioneStd(richiesta51, listaVincoli, p2t, mappaTitoli2Posizioni);
	}
	
	@Override
	public void lvconcCompl(Richiesta51 richiesta51, List<VincoloPPE> listaVincoli, Map<Integer, TitoloType> p2t, Map<String, Integer> mappaTitoli2Posizioni) throws RiskEngineException {
		// Professional clients get no complexity-concentration rows. The client type is prefixed
		// with 0 before the check.
		String tipoCliente = "0" +  richiesta51.getParametriMifid().getTipologiaCliente();
		if (RichiestaSuitability.isClienteProfessionale(tipoCliente))
			return;
		
		double[] soglie = ControlloRischioConcentrazioneComplessi18.getSoglieCumulate(richiesta51.getParametriMifid().getEspCon(), richiesta51.getImportoInvestibileOriginale());
		// If the current portfolio already breaks the cumulative thresholds, each one is raised to
		// the portfolio's own cumulative share. For example, a threshold of 0.20 against a held
		// 0.35 becomes 0.35.
		if (!richiesta51.isInSogliaConcComplessi()) {
			logger.debug("ptf old non adeguato, rilasso soglie");
			double[] soglieOrig = ControlloRischioConcentrazioneComplessi18.getCumulatePtf(richiesta51.getPtfInEssere().getSaldi());
			for (int i = 0; i < soglie.length; i++) {
				soglie[i] =  Math.max(soglie[i], soglieOrig[i]);
			}
		}
		logger.debug("soglie per vincoli: " + Arrays.toString(soglie));
		List<SaldoSuitability> listaSaldi = new ArrayList<SaldoSuitability>();
		for (String codiceCompleto : mappaTitoli2Posizioni.keySet()) {
			SaldoSuitability saldo = new SaldoSuitability();
			saldo.setCodice(codiceCompleto);
			listaSaldi.add(saldo);
		}
		
		List<ComplessitaTitoloI> listaClassiComplessita = ControlloRischioConcentrazioneComplessi18.getListaComplessita();
		// Index 0 is skipped, and a threshold of exactly 1 adds no row. Class i covers every
		// candidate whose catalog complexity is at least the code of the i-th complexity class, so
		// the rows nest and higher classes select subsets.
		for (int i = 1; i < soglie.length; i++) {
			if (soglie[i] != 1) {
				ComplessitaTitoloI compl = listaClassiComplessita.get(i);
				int complMin = Integer.parseInt(compl.getCodice());
				List<ItemVincolo> items = new ArrayList<ItemVincolo>();
				for (SaldoSuitability s : listaSaldi) {
					ParametriCatalogo18 pc = (ParametriCatalogo18) GestoreSuitability.getInstance().getParametroCatalogo(s.getCodiceCatalogo());
					// Titles with no catalog parameters are left out.
					if (pc == null || Integer.parseInt(pc.getComplessita()) < complMin)
						continue;
					ItemVincolo itemVincolo = new ItemVincolo();
					itemVincolo.setAttributo("ISIN");
					itemVincolo.setValore(s.getCodiceCompleto());
					items.add(itemVincolo);
				}
				if (!items.isEmpty()) {
					VincoloEsteso vincolo = new VincoloEsteso();
					vincolo.setItems(items);
					vincolo.setMin(0);
					vincolo.setMax(soglie[i]);
					vincolo.setTipo("NEW");
					vincolo.setUnita("PERC");
					vincolo.setTag("Concetrazione Complessi");
					// Emitted as NEW PERC with min 0. This gives a lower row at 0 plus an upper
					// row, or a single equality row at 0 when the threshold itself is 0.
					caricaVincoloEsplicito(richiesta51, 0, listaVincoli, vincolo, mappaTitoli2Posizioni, richiesta51.getParametriPicking().getImportoInvestibile(), false);
				}
			}
		}
	}
	
	private void caricaVincoliPerConcentrazioneStd(Richiesta51 richiesta51, List<VincoloPPE> listaVincoli, Map<Integer, TitoloType> p2t, Map<String, Integer> mappaTitoli2Posizioni) throws RiskEngineException {
		// Groups the candidates by concentration key through ControlloRischioConcentrazione18,
		// using the bank's tolerance profile for the client's risk, and caps each group at its
		// threshold.
		ControlloSuitabilityFactory cs = ControlloSuitabilityFactory.getInstance();
		ControlloRischioConcentrazione18 controllo = (ControlloRischioConcentrazione18) cs.getControllo("RCONC_18");
		List<SaldoSuitability> listaSaldi = new ArrayList<SaldoSuitability>();
		for (String codiceCompleto : mappaTitoli2Posizioni.keySet()) {
			SaldoSuitability saldo = new SaldoSuitability();
			saldo.setCodice(codiceCompleto);
			listaSaldi.add(saldo);
		}
		GestoreSuitability gs = GestoreSuitability.getInstance();
		String rischio = richiesta51.getParametriMifid().getRischio();
		ParametriSuitabilityI parametriSuitability = gs.getParametri(richiesta51.getParametriMifid().getCodiceBanca()); 
		ProfiloTolleranzaI profiloTolleranza = parametriSuitability.getProfiloTolleranza(rischio);
		String codiceProfilo = String.valueOf(profiloTolleranza.getIndice());
		Map<SogliaConcentrazioneKey, List<SaldoSuitability>> map = 
				controllo.estraiMappaConcentrazione(codiceProfilo, 
						listaSaldi, GestoreSuitability.getInstance().getParametri().getLimiteConcentrazione(), 
						richiesta51.getParametriPicking().getImportoInvestibile());

		// A null grouping means no concentration rows are added.
		if (map == null)
			return;
		
		for (Iterator<SogliaConcentrazioneKey> iterator = map.keySet().iterator(); iterator.hasNext();) {
			SogliaConcentrazioneKey key = iterator.next();

			Double soglia = controllo.getSogliaConcentazione(key);
			List<SaldoSuitability> list = map.get(key);
			// A group produces nothing when its threshold is missing, at least 1, or its list is
			// empty.
			if (soglia != null && !(soglia >= 1) && list != null && list.size() != 0) {
				
				VincoloEsteso vincolo = new VincoloEsteso();
				List<ItemVincolo> items = new ArrayList<ItemVincolo>();
				double minimoAllocabileCumulato = 0;
				for (SaldoSuitability saldoSuitability : list) {
					ItemVincolo itemVincolo = new ItemVincolo();
					itemVincolo.setAttributo("ISIN");
					itemVincolo.setValore(saldoSuitability.getCodiceCompleto());
					items.add(itemVincolo);
					if (richiesta51.getMvPtfO().containsKey(saldoSuitability.getCodiceCompleto())) {
						double[] minMax = richiesta51.getMvPtfO().get(saldoSuitability.getCodiceCompleto());
						minimoAllocabileCumulato += minMax[0];
					}
				}
				vincolo.setItems(items);
				vincolo.setMin(0);
				// The cap is raised to the sum of the mantengo minimums in the group so that it
				// never falls below them. A threshold of 0.20 with minimums 0.15 and 0.10 gives
				// 0.25.
				vincolo.setMax(Math.max(soglia, minimoAllocabileCumulato));
				vincolo.setTipo("NEW");
				vincolo.setUnita("PERC");
				vincolo.setTag("Concentrazione");
				caricaVincoloEsplicito(richiesta51, 0, listaVincoli, vincolo, mappaTitoli2Posizioni, richiesta51.getParametriPicking().getImportoInvestibile(), false);
			}
		}
	}
	
	/**
	 * This hook and the ones below it have empty bodies, so calling them adds no rows.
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
	
	@Override
	public void lvliq(Richiesta51 richiesta51, List<VincoloPPE> listaVincoli, Map<Integer, TitoloType> p2t, Map<String, Integer> mappaTitoli2Posizioni) {
		// Inside the liquidity threshold the per-horizon shares come from determinaPercOT; outside
		// it they come from determinaOTfuoriSoglia. Both calls cast GestoreTitoliAbstract's
		// instance to GestoreTitoli18.
		if (richiesta51.isInSogliaLiq()) {
			caricaVincoliLiq(richiesta51, listaVincoli, p2t, mappaTitoli2Posizioni, ((GestoreTitoli18)GestoreTitoliAbstract.getInstance()).determinaPercOT(richiesta51));
		} else {
			caricaVincoliLiq(richiesta51, listaVincoli, p2t, mappaTitoli2Posizioni, ((GestoreTitoli18)GestoreTitoliAbstract.getInstance()).determinaOTfuoriSoglia(richiesta51));
		}
	}

	/**
	 * Builds cumulative liquidity-horizon caps. Each horizon key whose title set contains at least
	 * one candidate gets a row selecting that set.
	 */
	private void caricaVincoliLiq(Richiesta51 richiesta51, List<VincoloPPE> listaVincoli, Map<Integer, TitoloType> p2t, Map<String, Integer> mappaTitoli2Posizioni, double[] percOT) {
		Map<Integer, Set<String>> titoliLiqMap = richiesta51.getTitoliLiqMap();
		Map<Integer, Set<String>> titoliLiqMapSel = new HashMap<Integer, Set<String>>();
		List<Integer> list = new ArrayList<Integer>();
		
		for (Iterator iterator = titoliLiqMap.keySet().iterator(); iterator.hasNext();) {
			Integer key = (Integer) iterator.next();
			Set<String> titoliSet = titoliLiqMap.get(key);
			for (Iterator iterator2 = titoliSet.iterator(); iterator2.hasNext();) {
				String codiceTitolo = (String) iterator2.next();
				if (mappaTitoli2Posizioni.get(codiceTitolo) != null) {
					// The whole set is kept once any member is a candidate. Members without a
					// position are dropped later in calcolaValoriDaVincoloLiq.
					titoliLiqMapSel.put(key, titoliSet);
					list.add(key);
					break;
				}
			}
		}
		
		// Keys are sorted in ascending numeric order, so the smallest key is handled first.
		Collections.sort(list, new Comparator<Integer>() {
			@Override
			public int compare(Integer i1, Integer i2) {
				return Double.compare(i1, i2);
			}
		});
		Map<Integer, Double> limiti = new HashMap<Integer, Double>();
		// The limit for key i is the tail sum of percOT from i onward. percOT {0.1, 0.3, 0.6}
		// gives 1.0 for key 0, 0.9 for key 1 and 0.6 for key 2. Keys outside 0..length-1 have no
		// limit and get no row.
		for (int i = 0; i < percOT.length; i++) {
			double limite = 0;
			for (int j = percOT.length - 1; j >= i ; j--)
				limite += percOT[j];
			limiti.put(i, limite);
		}
		// rf is a rounding slack derived from the original amount, or 0 when the presolver flag is
		// on. It is subtracted on the first row and added on the rest, and every limit is clamped
		// at 0.
		double rf = PPEVariablesI.usaPresolutore ? 0 : GestoreSuitability.getInstance().getRoundFactorAbs(richiesta51.getImportoInvestibileOriginale());
		boolean first = true; 
		for (Iterator iterator = list.iterator(); iterator.hasNext();) {
			Integer key = (Integer) iterator.next();
			VincoloPPE vincoloPPE = new VincoloPPE();
			// Only rows after the first one that has both a limit and a title set are appended,
			// with comparison 1. With the keys above, the appended rows are 0.9+rf and 0.6+rf.
			int tc = first ? 2 : 1;
			double rfItem = first ? -rf : rf;
			Double l = limiti.get(key);
			Set<String> titoliSet = titoliLiqMapSel.get(key);
			if (l != null && titoliSet != null) {
				vincoloPPE.setTipoConfronto(tc);
				vincoloPPE.setLimite(Math.max(0, l+rfItem));
				vincoloPPE.setValori(calcolaValoriDaVincoloLiq(titoliSet, mappaTitoli2Posizioni));
				vincoloPPE.setTag("TMD");
				if ((first && vincoloPPE.getLimite() == 0) || first); //il primo vincolo (di min) viene sempre ignorato
				else if (!first)
					listaVincoli.add(vincoloPPE); //aggiungo i vincoli di max successivi
				// first flips only after a key that had both a limit and a set, so a skipped key
				// does not use up the first slot.
				first = false;
			}
		}
	}

	private double[] calcolaValoriDaVincoloLiq(Set<String> titoliSet, Map<String, Integer> mappaTitoli2Posizioni) {
		// Builds a 0/1 array over positions. Codes without a position are skipped.
		double[] valori = new double[mappaTitoli2Posizioni.size()];
		for (Iterator iterator = titoliSet.iterator(); iterator.hasNext();) {
			String codiceTitolo = (String) iterator.next();
			Integer index = mappaTitoli2Posizioni.get(codiceTitolo);
			if (index == null)
				continue;
			valori[index] = 1.0;
		}
		return valori;
	}
	
	protected double[] calcolaValoriVincoloCvar(Map<Integer, TitoloType> p2t) {
		// Each position's measure is stored at its own index, so p2t keys must run from 0 to
		// size-1.
		double[] valori = new double[p2t.size()];
		for (Integer index : p2t.keySet()) {
			valori[index] = (p2t.get(index)).getCvar();
		}
		return valori;
	}

	protected double[] calcolaValoriVincoloCredito(Map<Integer, TitoloType> p2t) {
		// Each TitoloType is cast to TitoloPPE to read its unexpected loss, so p2t must hold
		// TitoloPPE instances.
		double[] valori = new double[p2t.size()];
		for (Integer index : p2t.keySet()) {
			valori[index] = ((TitoloPPE)p2t.get(index)).getUnexpectedLoss();
		}
		return valori;
	}
	
	protected double[] calcolaValoriVincoloRiskLiq(Map<Integer, TitoloType> p2t) {	
		// Uses the same indexing rule as the other risk arrays: the liquidity risk of each
		// position goes at that position's index.
		double[] valori = new double[p2t.size()];
		for(Integer index : p2t.keySet()) {
			valori[index] = p2t.get(index).getRischioLiquidita();
		}
		return valori;
	}

	@Override
	public void livs(Strategia strategiaEffettiva, String bancaRete) {
		// Loads the items of the strategy's constraints through GestorePPE for the given
		// bancaRete.
		GestorePPE.getInstance().caricaItemsVincoliDaStrategia(strategiaEffettiva,  bancaRete);
	}
	
	@Override
	public boolean isVEscl(Vincolo vincolo) {
		// Both bounds are compared exactly with zero.
		if (vincolo.getMin() == 0 && vincolo.getMax() == 0 && "NEW".equalsIgnoreCase(((VincoloEsteso)vincolo).getTipo()))
			return true;
		
		return false;
	}

	@Override
	public void mnginfov(Richiesta51 richiesta51) throws RiskEngineException {
		// Metto tutte le info dei vincoli in un oggetto Set di InfoVincolo.
		inizializzaInfoVincoli(richiesta51);
		
		// Determino i vincoli non soddisfatti.
		Set<InfoVincolo> infoVincoliNonSoddisfattiPostOttimizzazioneSet = richiesta51.getInfoVincoliNonSoddisfattiPostOttimizzazioneSet();
		if (infoVincoliNonSoddisfattiPostOttimizzazioneSet.size() > 0) {
			logger.debug("Vincoli Non Soddisfatti Post Ottimizzazione: ");
			for (Iterator iterator = infoVincoliNonSoddisfattiPostOttimizzazioneSet.iterator(); iterator.hasNext();) {
				InfoVincolo infoVincolo = (InfoVincolo) iterator.next();
				logger.debug(infoVincolo.getVincoloString() + " - Somma pesi titolo in vincolo: " + infoVincolo.getSommaPesiTitoliInVincolo());
			}
		}
		
		Set<InfoVincolo> infoVincoliNonSoddisfattiPostElaborazioneSet = richiesta51.getInfoVincoliNonSoddisfattiPostElaborazioneSet();
		if (infoVincoliNonSoddisfattiPostElaborazioneSet.size() > 0) {
			logger.debug("Vincoli Non Soddisfatti Post Elaborazione: ");
			for (Iterator iterator = infoVincoliNonSoddisfattiPostElaborazioneSet.iterator(); iterator.hasNext();) {
				InfoVincolo infoVincolo = (InfoVincolo) iterator.next();
				logger.debug(infoVincolo.getVincoloString() + " - Somma pesi titolo in vincolo: " + infoVincolo.getSommaPesiTitoliInVincoloPostElaborazione());
			}
		}
		
		if (PPEVariablesI.SEGNALA_KO_PER_INFO_VINCOLI.booleanValue()) {
			if (infoVincoliNonSoddisfattiPostOttimizzazioneSet.size() > 0)
				GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.VINCOLO_NON_RISPETTATO_POST_OTTIMIZZAZIONE);
			if (infoVincoliNonSoddisfattiPostElaborazioneSet.size() > 0)
				GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.VINCOLO_NON_RISPETTATO_POST_ELABORAZIONE);
		}
	}
		
	public boolean isVincoloMantengoPerSingoloIsinInRichiesta(Richiesta51 richiesta51, Vincolo vincolo) {
		// Returns true only for a NEW constraint with exactly one item that has an ISIN or blank
		// attribute and a value belonging to a title of the current portfolio. A null constraint
		// or one with several items gives false.
		boolean vincoloMantengoPerSingoloIsinInRichiesta = false;
		VincoloEsteso vincoloEsteso = (VincoloEsteso) vincolo;
		
		if (vincoloEsteso != null) {
			List<ItemVincolo> iv = vincoloEsteso.getItems();
			if (iv.size() != 1)
				return false; // A me interessano vincoli che siano del tipo: vincolo --> isin.
			if (iv != null) {
				for(ItemVincolo itemVincolo: iv) {
					String attributo = itemVincolo.getAttributo();
					String valore = itemVincolo.getValore();
					if (((attributo == null || "ISIN".equals(attributo) || attributo.trim().length() == 0))) {
						if ("NEW".equalsIgnoreCase(vincoloEsteso.getTipo()) && valore != null && valore.trim().length() != 0)
							if (GestoreTitoli.getInstance().isTitoloInPtfInEssere(richiesta51, valore))
								return true;
					}
				}
			}
		}
		
		return vincoloMantengoPerSingoloIsinInRichiesta;
	}
		
	private void inizializzaInfoVincoli(Richiesta51 richiesta51) {
		// Fills the request's info sets: first one InfoVincolo per title, then one per VincoloPPE
		// whose type code is not 2. A null or empty session map or list stops the work early. An
		// empty constraint list returns only after the titles are already recorded.
		SessionePickingAbstract sp = (SessionePickingAbstract) richiesta51.getSessionePicking();
	
		if (sp != null) {
			Map<String, Integer> t2p = sp.getT2P();
			if (t2p != null) {
				if (t2p != null && t2p.size() == 0) // CONTROLLO DI ROBUSTEZZA
					return;
			} else
				return;
			Map<Integer, TitoloType> p2t = sp.getP2T();
			if (p2t != null) {
				if (p2t != null && p2t.size() == 0) // CONTROLLO DI ROBUSTEZZA
					return;
			} else
				return;
			
			List<? extends TitoloType> listaTitoli = sp.getListaTitoli();
			if (listaTitoli != null) {
				if (listaTitoli != null && listaTitoli.size() == 0) // CONTROLLO DI ROBUSTEZZA
					return;
			} else
				return;

			for (Iterator iterator = listaTitoli.iterator(); iterator.hasNext();) {
				// Titles are cast to TitoloPPE, so the session list must hold that type.
				TitoloPPE titoloPPE = (TitoloPPE) iterator.next();
				
				InfoVincolo infoVincolo = new InfoVincolo(richiesta51, titoloPPE, t2p, p2t);
				richiesta51.getInfoVincoliSet().add(infoVincolo);
				
				if (!infoVincolo.isVincoloSoddisfattoPostOttimizzazione())
					richiesta51.getInfoVincoliNonSoddisfattiPostOttimizzazioneSet().add(infoVincolo);
				
				if (!infoVincolo.isVincoloSoddisfattoPostElaborazione())
					richiesta51.getInfoVincoliNonSoddisfattiPostElaborazioneSet().add(infoVincolo);
			}
			
			List<? extends VincoloType> listaVincoli = sp.getVincoli();
			if (listaVincoli != null) {
				if (listaVincoli != null && listaVincoli.size() == 0) // CONTROLLO DI ROBUSTEZZA
					return;
			} else
				return;
			
			for (Iterator iterator = listaVincoli.iterator(); iterator.hasNext();) {
				VincoloPPE vincoloPPE = (VincoloPPE) iterator.next();
				if (vincoloPPE.getTipoVincolo() != 2) {
					InfoVincolo infoVincolo = new InfoVincolo(richiesta51, vincoloPPE, t2p, p2t);
					richiesta51.getInfoVincoliSet().add(infoVincolo);
					
					if (!infoVincolo.isVincoloSoddisfattoPostOttimizzazione())
						richiesta51.getInfoVincoliNonSoddisfattiPostOttimizzazioneSet().add(infoVincolo);
					
					if (!infoVincolo.isVincoloSoddisfattoPostElaborazione())
						richiesta51.getInfoVincoliNonSoddisfattiPostElaborazioneSet().add(infoVincolo);
				}
			}
		}
	}
	
	/**
	 * This overload has an empty body.
	 */
	@Override
	public void lvcvar(Richiesta51 richiesta51, List<VincoloPPE> listaVincoliPPE, Map<Integer, TitoloType> p2t2) {
	}
	
	@Override
	public void updMapVptfo(Richiesta51 richiesta51, String codiceCompleto, double min, double max) {
		// inizializzo la mappa Titolo x [Min, Max]
		double[] valori = new double[] {min, max} ;
		
		// Stores a fresh [min, max] array, replacing any earlier entry for the code.
		richiesta51.getMvPtfO().put(codiceCompleto, valori) ;
	}
	
	// calcolo ctv legato ai manrel 
	public double calcolaCtvManRel(Richiesta51 richiesta51) {
		// Sums the relaxed mantengo amounts. For each single-ISIN NEW request constraint it takes
		// the part of the minimum not already covered by the original holding, then adds each
		// non-NaN delta ctv. Each per-code amount is stored in getComponenteMantengoRelaxedTitoli.
		double totCtvRel = 0;
		double ii = richiesta51.getImportoInvestibileOriginale();
		
		for (Iterator iterator = richiesta51.getVincoli().iterator(); iterator.hasNext();) {
			Vincolo vincolo = (Vincolo) iterator.next();
			
			if (isVincManRel(vincolo)) {
				
				ItemVincolo itemVincolo = vincolo.getItems().get(0);
				String codice = itemVincolo.getValore();
				
				Double ctvOrigP = richiesta51.getPercOrigMap().get(codice);
				// The original share times the original amount gives the held ctv. A code with no
				// original share counts as 0.
				double ctv = ctvOrigP != null ? ctvOrigP * ii : 0.0;
				
				double ctvRel = 0;
				
				// Example with ii 100000 and an original share of 0.05, so ctv is 5000. A PERC
				// minimum of 0.08 relaxes 8000-5000 = 3000, while a EURO minimum of 4000 relaxes
				// 0.
				if ("EURO".equalsIgnoreCase(vincolo.getUnita()))
					ctvRel = Math.max(vincolo.getMin() - ctv, 0.0);
				else
					ctvRel = Math.max(vincolo.getMin() * ii - ctv, 0);
					
				richiesta51.getComponenteMantengoRelaxedTitoli().put(codice, new Double(ctvRel));
				totCtvRel += ctvRel;
			}
		}
		
		for (Saldo saldo : richiesta51.getPtfInEssereDelta().getSaldi()){
			SaldoSuitability s = (SaldoSuitability) saldo;
			
			double ctv = s.getCtv();
			if(Double.isNaN(ctv))
				continue;
			
			// The delta ctv, even when negative, overwrites any amount stored above for the same
			// code. The total, though, keeps the earlier amount and adds only the positive part of
			// the delta.
			richiesta51.getComponenteMantengoRelaxedTitoli().put(s.getCodiceCompleto(), new Double(ctv));
			totCtvRel += Math.max(ctv, 0.0);
		}
		
		return totCtvRel;
	}
	
	// check se vincolo deriva da manrel
	private boolean isVincManRel(Vincolo vincolo) {
		// Applies the same shape test as isVincoloMantengoPerSingoloIsinInRichiesta but without
		// the current-portfolio check: one item, an ISIN or blank attribute, a non-blank value and
		// type NEW.
		VincoloEsteso vincoloEsteso = (VincoloEsteso) vincolo;
		
		if (vincoloEsteso != null) {
			List<ItemVincolo> iv = vincoloEsteso.getItems();
			if (iv.size() != 1)	// A me interessano vincoli che siano del tipo: vincolo --> isin.
				return false; 
			
			if (iv != null) {
				for (ItemVincolo itemVincolo : iv) {
					String attributo = itemVincolo.getAttributo();
					String valore = itemVincolo.getValore();
					if ((attributo == null || "ISIN".equals(attributo) || attributo.trim().length() == 0)) {
						if ("NEW".equalsIgnoreCase(vincoloEsteso.getTipo()) && valore != null && valore.trim().length() != 0)
							return true;
					}
				}
			}
		}
		
		return false;
	}
		
	@Override
	public void lvRiskliq(Richiesta51 richiesta51, List<VincoloPPE> listaVincoli, Map<Integer, TitoloType> p2t, Map<String, Integer> t2p) {
		// VaR processing and all ISR measures run on the current portfolio first so that its
		// aggregated liquidity risk can be read. That risk is 0 when no aggregation exists.
		PtfIsr ptfO = richiesta51.getPtfInEssere();
		
		new SupplierVar().processaPtfVar(ptfO, richiesta51.getParametriCalcolo());
		
		ptfO.calcolaTutteMisureIsr(richiesta51.getParametriCalcolo(), GestoreIsr.getInstance().getTipologiaRaggruppamentoDefault());
		
		double so = ptfO.getMisureIsrAggregazione()!=null?ptfO.getMisureIsrAggregazione().getRischioLiquidita():0;
		
		ProfiloTolleranzaI profiloTolleranza = GestoreSuitability.getInstance().getParametri().
				getProfiloTolleranza(richiesta51.getParametriMifid().getRischio());
		
		double s = profiloTolleranza != null ? profiloTolleranza.getSogliaLiq() : 0.0;
		
		// Inside the threshold, the profile's liquidity threshold applies, or 0 without a profile.
		// Outside it, the current portfolio's own level becomes the cap: a profile of 0.3 with the
		// portfolio at 0.45 gives 0.45.
		double soglia = richiesta51.isInSogliaRiskLiq() ? s : so;
		
		VincoloPPE vincoloPPE = new VincoloPPE();
		// Type code 5 with comparison code 1, and coefficients equal to each position's liquidity
		// risk. This row is appended to listaVincoli.
		vincoloPPE.setTipoVincolo(5);
		vincoloPPE.setTipoConfronto(1);
		vincoloPPE.setLimite(soglia);
		
		double[] valori = calcolaValoriVincoloRiskLiq(p2t);
		vincoloPPE.setValori(valori);
		
		listaVincoli.add(vincoloPPE);
	}
}
