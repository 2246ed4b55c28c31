/*
 * Turns a picking request (Richiesta51) into linear constraints (VincoloPPE) for the optimizer
 * and, after a run, records which constraints and securities ended up unsatisfied. Each constraint
 * has a coefficient vector indexed by the positions in mappaTitoli2Posizioni (or the keys of p2t),
 * plus a limit and a comparison type. Explicit constraints from the request and the strategy, the
 * per-ISIN bounds held in the request's mvPtfO map, concentration groups and liquidity classes all
 * end up in caricaVincoloEsplicito or build vectors directly, while credit and market risk use
 * per-security risk measures. The 3-argument updMapVptfo fills mvPtfO with {min, max} pairs that
 * updMapVptfo(2 args), lvptfo and both concentration loaders later read, so it must run first.
 */
package it.eltavan.ppe.gestori;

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
import java.util.Collections;
import java.util.Comparator;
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
import eltavan.riskEngine.ppe.model.InfoVincolo;
import eltavan.riskEngine.ppe.model.ItemVincolo;
import eltavan.riskEngine.ppe.model.ParametriSessionePicking;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.model.Vincolo;
import eltavan.riskEngine.ppe.model.VincoloEsteso;
import eltavan.riskEngine.ppe.model.VincoloPPE;
import eltavan.riskEngine.ppe.supplier.GestorePPE;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.ppe.supplier.SupplierPPE;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.SogliaConcentrazioneKey;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.ControlloSuitabilityFactory;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloRischioConcentrazione9;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloRischioConcentrazionePO9;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.utility.RiskEngineException;

/**
 * The concrete constraint manager. It reads and writes shared state held on Richiesta51 (mvPtfO,
 * the cached liquidity total liqFin and the InfoVincolo sets) and relies on the
 * GestoreTitoliAbstract singleton being a GestoreTitoli9, since several methods cast it to that
 * class.
 */
public class GestoreVincoli9 extends GestoreVincoliAbstract implements Parameters{
	
	private static final Logger logger = Logger.getLogger(GestoreVincoli9.class);

	/**
	 * Widens the upper bound of a fixed ISIN to 1 when the delta portfolio does not reduce it.
	 * Example: mvPtfO holds {0.1, 0.1}; a delta ctv of 500 gives {0.1, 1.0}, while a delta of -200
	 * leaves it unchanged.
	 */
	@Override
	public void updMapVptfo(Richiesta51 richiesta51, String tmpIsin) {
		PtfIsr ptfDelta = richiesta51.getPtfInEssereDelta();
		List<Saldo> saldi = ptfDelta.getSaldi();
		SaldoSuitability saldoDelta;
		saldoDelta = new SaldoSuitability();
		saldoDelta.setCodice(tmpIsin);
		// The lookup uses a probe object that carries only the code, so a match depends on how
		// SaldoSuitability equality treats the code.
		int indexOf = saldi.indexOf(saldoDelta);
		double ctvDelta = 0.0d;
		if( indexOf > -1 ){
			// ctvDelta : questo valore e' il DELTA  (SE)' - (SO)
			ctvDelta = ((SaldoSuitability) saldi.get(indexOf)).getCtv();
		}
		// An ISIN that is absent from the delta portfolio keeps ctvDelta at 0, which passes the >=
		// 0 test, so its bound is widened as well. Index 1 of the pair is the max that lvptfo
		// reads.
		if ( richiesta51.getMvPtfO().containsKey(tmpIsin) && ctvDelta >= 0.0d){
			richiesta51.getMvPtfO().get(tmpIsin)[1] = 1.0d;
		}
	}

	/**
	 * Emits one NEW/PERC constraint per ISIN in mvPtfO, with min and max taken from its stored
	 * pair. The "ISIN" attribute routes each one to calcolaValoriDaVincolo1a, so only that
	 * security's positions get coefficient 1. An empty map adds nothing.
	 */
	@Override
	public void lvptfo(Richiesta51 richiesta51, List<VincoloPPE> listaVincoliPPE, Map<String, Integer> mappaTitoli2Posizioni) throws RiskEngineException {
		if (!richiesta51.getMvPtfO().isEmpty()){
			for(String tmpIsin : richiesta51.getMvPtfO().keySet()){
				VincoloEsteso vincolo;
				ItemVincolo itemVincolo;
				vincolo = new VincoloEsteso();
				itemVincolo = new ItemVincolo();
				itemVincolo.setAttributo("ISIN");
				itemVincolo.setValore(tmpIsin);
				List<ItemVincolo> items = new ArrayList<ItemVincolo>();
				items.add(itemVincolo);
				vincolo.setItems(items);
				vincolo.setMin(richiesta51.getMvPtfO().get(tmpIsin)[0]);
				vincolo.setMax(richiesta51.getMvPtfO().get(tmpIsin)[1]);
				vincolo.setTipo("NEW");
				vincolo.setUnita("PERC");
				// With tipo NEW and unit PERC, caricaVincoloEsplicito leaves the percentage bounds
				// as they are. ctvMantengoSuVincolo is passed as 0 because it is only used for
				// DELTA constraints.
				caricaVincoloEsplicito(richiesta51, 0, listaVincoliPPE, vincolo, mappaTitoli2Posizioni, richiesta51.getImportoInvestibileOriginale(), false);
			}
		}
	}

	/**
	 * Fixes an ISIN at one value by storing it as both min and max, replacing any pair stored
	 * earlier for the same ISIN.
	 */
	@Override
	public void updMapVptfo(Richiesta51 richiesta51, String tmpIsin, double valore) {
		double[] valori = { valore, valore };
		richiesta51.getMvPtfO().put(tmpIsin, valori);
	}

	/**
	 * Carica i vincoli espliciti della richiesta.
	 * @param richiesta51
	 * @param listaVincoliPPE
	 * @param mappaTitoli2Posizioni
	 * @throws RiskEngineException 
	 */
	@Override
	public void lver(Richiesta51 richiesta51, List<VincoloPPE> listaVincoliPPE, Map<String, Integer> mappaTitoli2Posizioni) throws RiskEngineException {
		List<Vincolo> listaVincoli = richiesta51.getVincoli();
		caricaVincoliEspliciti(richiesta51, listaVincoliPPE, mappaTitoli2Posizioni, listaVincoli, false);
	}

	/**
	 * Strategy constraints go through the same loader as the request's constraints, but with
	 * vincoloStrategia=true, so ISIN items are matched by catalog code (calcolaValoriDaVincoloB)
	 * instead of by full code.
	 */
	@Override
	public void lves(Richiesta51 richiesta51, List<VincoloPPE> listaVincoliPPE, Map<String, Integer> mappaTitoli2Posizioni) throws RiskEngineException {
		Strategia strategiaEffettiva = richiesta51.getStrategiaEffettiva();
		List<VincoloEsteso> vincoli = strategiaEffettiva.getVincoli();
		caricaVincoliEspliciti(richiesta51, listaVincoliPPE, mappaTitoli2Posizioni, vincoli, true);
	}

	/**
	 * Dispatches each constraint by tipo, ignoring case: NEW is loaded against the current
	 * investable amount, and DELTA is first rescaled to account for the securities already held.
	 * Any other tipo, null included, is skipped. Every element must be a VincoloEsteso, otherwise
	 * the cast throws ClassCastException.
	 */
	public void caricaVincoliEspliciti(Richiesta51 richiesta51, List<VincoloPPE> listaVincoliPPE, Map<String, Integer> mappaTitoli2Posizioni, List<? extends Vincolo> vincoli, boolean vincoloStrategia) throws RiskEngineException {
		for (Vincolo vincolo : vincoli) {
			String tipo = ((VincoloEsteso)vincolo).getTipo();
			if (tipo != null && tipo.equalsIgnoreCase("NEW")) {
				double importoInvestibile = richiesta51.getParametriPicking().getImportoInvestibile();
				caricaVincoloEsplicito(richiesta51, 0, listaVincoliPPE, (VincoloEsteso)vincolo, mappaTitoli2Posizioni, importoInvestibile, vincoloStrategia);
			}
			else if (tipo != null && tipo.equalsIgnoreCase("DELTA")){
				/*
				 * Alla funzione caricaVincoloEsplicito viene passato l importo investibile netto rispetto al
				 * cumulato dei titoli mantengo.
				 */
				double importoInvestibile = Math.max(0, richiesta51.getParametriPicking().getImportoInvestibile() - richiesta51.getCtvMantengo());
				String unita = vincolo.getUnita();
				PtfIsr ptfMantengo;
				ptfMantengo = richiesta51.getPtfMantengo();
				// DELTA path. importoInvestibile here is the investable amount minus the total
				// kept (mantengo) value, floored at 0. The coefficient vector is built first so
				// that the kept value can be restricted to the securities this constraint covers.
				double[] valori = (!vincoloStrategia) ? calcolaValoriDaVincoloA(vincolo.getItems(), mappaTitoli2Posizioni) : calcolaValoriDaVincoloB(vincolo.getItems(), mappaTitoli2Posizioni);
				double ctvMantengoSuVincolo = 0;
				// Adds up the ctv of kept securities whose position is flagged in the vector. Kept
				// codes that have no position are ignored.
				for(Saldo saldo : ptfMantengo.getSaldi()) {
					Integer p = mappaTitoli2Posizioni.get(((SaldoSuitability)saldo).getCodiceCompleto());
					if(p != null && valori[p] == 1) {
						ctvMantengoSuVincolo += ((SaldoSuitability)saldo).getCtv();
					}
				}
				// Re-expresses the percentage bounds on the full investable amount. Example:
				// amount 100000, kept total 40000 (net 60000), kept value inside the constraint
				// 10000, min 0.1 and max 0.5. Then min = (6000+10000)/100000 = 0.16 and max =
				// (30000+10000)/100000 = 0.4.
				if (unita != null && unita.equalsIgnoreCase("PERC")) {
					double min = vincolo.getMin();
					double max = vincolo.getMax();
					double nuovoLimiteMin;
					nuovoLimiteMin = (importoInvestibile * min + ctvMantengoSuVincolo) / richiesta51.getParametriPicking().getImportoInvestibile();
					double nuovoLimiteMax;
					nuovoLimiteMax = (importoInvestibile * max + ctvMantengoSuVincolo) / richiesta51.getParametriPicking().getImportoInvestibile();
					// Only the max is capped at 1. The min is not clamped, and the rescaled bounds
					// are written back into vincolo itself.
					nuovoLimiteMax = Math.min(nuovoLimiteMax, 1);
					vincolo.setMin(nuovoLimiteMin);
					vincolo.setMax(nuovoLimiteMax);
				}
				
				// EURO bounds are not rescaled above. caricaVincoloEsplicito converts them using
				// ctvMantengoSuVincolo and the original investable amount.
				caricaVincoloEsplicito(richiesta51, ctvMantengoSuVincolo, listaVincoliPPE, (VincoloEsteso)vincolo, mappaTitoli2Posizioni, importoInvestibile, vincoloStrategia);
			}
		}
	}

	/**
	 * Converts one VincoloEsteso into one or two VincoloPPE rows appended to listaVincoliPPE. The
	 * steps are: build the coefficient vector, run a consistency check, optionally scale for
	 * PatrimonioInvestito, convert EURO limits into fractions, then emit the rows.
	 */
	public void caricaVincoloEsplicito(Richiesta51 richiesta51,
			double ctvMantengoSuVincolo, List<VincoloPPE> listaVincoliPPE,
			VincoloEsteso vincolo, Map<String, Integer> mappaTitoli2Posizioni,
			double importoInvestibile, boolean vincoloStrategia) throws RiskEngineException {
		double[] valori = (!vincoloStrategia) ? calcolaValoriDaVincoloA(vincolo.getItems(), mappaTitoli2Posizioni) : calcolaValoriDaVincoloB(vincolo.getItems(), mappaTitoli2Posizioni);
		
		// A positive minimum combined with a vector for which areAllElementsZeroEqual holds is
		// reported as VINCOLO_INCOERENTE through the error manager.
		if (vincolo.getMin() > 0 && 
			areAllElementsZeroEqual(valori)) {
			GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.VINCOLO_INCOERENTE);
		}
		
		String unita = vincolo.getUnita();
		/*
		 * se l'importoInvestibile viene cambiato perche il vincolo e' di tipo DELTA dove si usa importoInvestibile calcolato post scalatura del PV
		 * normalmente bisogna usare importoInvestibile originale 
		 */
		String tipo = vincolo.getTipo();
		boolean delta = (tipo != null && tipo.equalsIgnoreCase("DELTA"));
		// DELTA constraints divide by the original investable amount and add back the kept value
		// inside the constraint. Every other tipo uses the amount passed in, with no kept value.
		double ii = (delta) ? richiesta51.getImportoInvestibileOriginale() : importoInvestibile; 

		double ctvManVinc = (delta) ? ctvMantengoSuVincolo : 0d;
		
		String tipologia = vincolo.getTipologiaVincolo();
		boolean vincPatInv = tipologia != null && tipologia.trim().equalsIgnoreCase("PatrimonioInvestito");

		// For a PatrimonioInvestito constraint, both bounds are scaled by the share of the amount
		// that is not liquidity. Example: ii 100000, liquidity 20000, min 0.1 gives
		// 0.1*80000/100000 = 0.08. This applies whatever the unit is.
		if(vincPatInv) {
			Double liqFin = richiesta51.getLiqFin();
			// The liquidity total is computed only on the first such constraint and is then cached
			// on the request with setLiqFin, so later constraints reuse it.
			if(liqFin == null) {
				SaldoSuitability saldo;
				String codComp;
				double ctvLiq, ctvNaN;
				
				richiesta51.getPtfInEssereSomma();
				ctvLiq = 0d;
				for(Object saldoObject : richiesta51.getPtfInEssereSomma().getSaldi()) {
					saldo = (SaldoSuitability) saldoObject;
					codComp = saldo.getCodiceCompleto();
					if(((GestoreTitoli9)GestoreTitoliAbstract.getInstance()).isLiquidita(codComp)) {
						ctvNaN = 0d;
						if(Double.isNaN(saldo.getCtv())) {
							for(Object saldoObject2 : richiesta51.getPtfMantengo().getSaldi()) {
								SaldoSuitability saldo2 = (SaldoSuitability) saldoObject2;
								if(saldo2.getCodiceCompleto().equalsIgnoreCase(codComp)) {
									ctvNaN = saldo2.getCtv();
									break;
								}
							}
						}
						// A liquidity balance with a NaN ctv takes the ctv of the kept balance
						// with the same code (matched ignoring case), or 0 if there is none.
						ctvLiq += Double.isNaN(saldo.getCtv()) ? ctvNaN : saldo.getCtv(); 
					}
				}
				richiesta51.setLiqFin(ctvLiq);
			}
			double liq = (liqFin == null) ? richiesta51.getLiqFin() : liqFin;
			double oldMin = vincolo.getMin(); 
			double newMin = oldMin * (ii - liq) / ii;
			vincolo.setMin(newMin);
			double oldmax = vincolo.getMax(); 
			double newMax = oldmax * (ii - liq) / ii;
			vincolo.setMax(newMax);
		}

		// A reiteraVincolo of 1 is carried into tipoVincolo 1; every other value becomes 0.
		int tipoVincolo = (vincolo.getReiteraVincolo() == 1) ? 1 : 0;
		VincoloPPE vincoloMin, vincoloMax, vincoloEq;
		// Different bounds produce a lower row (comparison type 2) and an upper row (type 1).
		// Equal bounds produce a single type 0 row. Both rows share the same valori array.
		if (vincolo.getMin() != vincolo.getMax()){
			vincoloMin = new VincoloPPE();
			double limite = vincolo.getMin();
			
			// Example for EURO: min 5000, kept value in the constraint 10000, ii 100000, giving a
			// limit of (5000+10000)/100000 = 0.15. For a NEW constraint the added value is 0.
			if (unita != null && unita.equalsIgnoreCase("EURO")) {
				limite = (limite + ctvManVinc) /ii ;
			}
			vincoloMin.setLimite(limite);
			vincoloMin.setTipoConfronto(2);
			vincoloMin.setTipoVincolo(tipoVincolo);
			vincoloMin.setValori(valori);
			listaVincoliPPE.add(vincoloMin);
			vincoloMax = new VincoloPPE();
			limite = vincolo.getMax();
			if (unita != null && unita.equalsIgnoreCase("EURO")) {
				limite = (limite + ctvManVinc)/ii;
			}
			vincoloMax.setLimite(limite);
			vincoloMax.setTipoConfronto(1);
			vincoloMax.setTipoVincolo(tipoVincolo);
			vincoloMax.setValori(valori);
			listaVincoliPPE.add(vincoloMax);
		}
		else{
			vincoloEq = new VincoloPPE();
			double limite = vincolo.getMin();
			if (unita != null && unita.equalsIgnoreCase("EURO")) {
				limite = (limite + ctvManVinc)/ii;
			}
			vincoloEq.setLimite(limite);
			vincoloEq.setTipoConfronto(0);
			vincoloEq.setTipoVincolo(tipoVincolo);
			vincoloEq.setValori(valori);
			listaVincoliPPE.add(vincoloEq);
		}
	}

	/**
	 * Builds a 0/1 vector the size of the position map. Each item can only set entries to 1, so
	 * the result is the union of the positions matched by all items. An item with a blank value
	 * matches nothing.
	 */
	public double[] calcolaValoriDaVincoloA(List<ItemVincolo> items, Map<String, Integer> mappaTitoli) {
		double[] valori = new double[mappaTitoli.size()];
		for (ItemVincolo itemVincolo : items) {
			String attributo = itemVincolo.getAttributo();
			String valore = itemVincolo.getValore();
			// This test is true for a non-blank attribute other than ISIN, or for a blank value.
			// When it is false, the item is an ISIN (or attribute-less) item with a value, and it
			// takes the direct code path.
			if (((attributo != null && !"ISIN".equalsIgnoreCase(attributo) && attributo.trim().length() != 0) ||
					valore == null || valore.trim().length() == 0) ){
				if (valore != null && valore.trim().length() != 0){
					// A value or attribute that carries the conjunction or disjunction markers is
					// evaluated as a compound condition. A plain attribute/value pair is checked
					// against each product's parameters instead.
					if (attributo == null || attributo.contains(PPEVariablesI.CONGIUNZIONE.getValue()) || 
							valore.contains(PPEVariablesI.CONGIUNZIONE.getValue()) || valore.contains(PPEVariablesI.DISGIUNZIONE.getValue()) ){
						if (attributo != null){
							// The whole item list is passed, not just the current item, so every
							// compound item repeats the same evaluation over all items.
							calcolaValoriDaVincolo3(items, mappaTitoli, valori, attributo);
						}
					}
					else{
						calcolaValoriDaVincolo2(mappaTitoli, valori, attributo, valore);
					}
				}
			}
			else{
				// Example: the value expands into full codes {A1, A2}, and only those present in
				// mappaTitoli are flagged.
				calcolaValoriDaVincolo1a(mappaTitoli, valori, valore);
			}
		}
		return valori;
	}

	/**
	 * Expands the value into full security codes and flags each one that has a position. Codes
	 * without a position are ignored.
	 */
	private void calcolaValoriDaVincolo1a(Map<String, Integer> mappaTitoli,	double[] valori, String valore) {
		Set<String> codici = GestoreCodiciTitoloAbstract.getInstance().getCodiciCompletiFromValore(valore);
		for (String codiceCurr : codici){
			Integer index = mappaTitoli.get(codiceCurr);
			if (index != null){
				valori[index] = 1;
			}
		}
	}

	/**
	 * Same routing as calcolaValoriDaVincoloA. The only difference is that ISIN items are matched
	 * by catalog code through calcolaValoriDaVincolo1b.
	 */
	public double[] calcolaValoriDaVincoloB(List<ItemVincolo> items, Map<String, Integer> mappaTitoli) {
		double[] valori = new double[mappaTitoli.size()];
		for (ItemVincolo itemVincolo : items) {
			String attributo = itemVincolo.getAttributo();
			String valore = itemVincolo.getValore();
			if (((attributo != null && !"ISIN".equalsIgnoreCase(attributo) && attributo.trim().length() != 0) ||
					valore == null || valore.trim().length() == 0) ){
				if (valore != null && valore.trim().length() != 0){
					if (attributo == null || attributo.contains(PPEVariablesI.CONGIUNZIONE.getValue()) || 
							valore.contains(PPEVariablesI.CONGIUNZIONE.getValue()) || valore.contains(PPEVariablesI.DISGIUNZIONE.getValue()) ){
						if (attributo != null){
							calcolaValoriDaVincolo3(items, mappaTitoli, valori, attributo);
						}
					}
					else{
						calcolaValoriDaVincolo2(mappaTitoli, valori, attributo, valore);
					}
				}
			}
			else{
				calcolaValoriDaVincolo1b(mappaTitoli, valori, valore);
			}
		}
		return valori;
	}

	/**
	 * For each code, scans the positions and flags the first one whose catalog code matches,
	 * ignoring case. Each code therefore flags at most one position, the first in the map's
	 * iteration order.
	 */
	private void calcolaValoriDaVincolo1b(Map<String, Integer> mappaTitoli,	double[] valori, String valore) {
		Set<String> codici = GestoreCodiciTitoloAbstract.getInstance().getCodiciCompletiFromValore(valore);
		for (String codice : codici){
			Iterator iterator = mappaTitoli.keySet().iterator();
			while ( iterator.hasNext() ){
				String codiceCurr = (String) iterator.next();
				String codiceCatalogoCurr = ((GestoreTitoli9)GestoreTitoliAbstract.getInstance()).getCodiceCatalogo(codiceCurr);
				if (codice.equalsIgnoreCase(codiceCatalogoCurr)){
					Integer index = mappaTitoli.get(codiceCurr);
					if (index != null){
						valori[index] = 1;
					}
					break;
				}
			}
		}
	}

	/**
	 * Flags every position whose product parameters accept the attribute/value pair through
	 * isSelectable. Positions with no ParametriProdotto for their catalog code are never flagged.
	 */
	private void calcolaValoriDaVincolo2(Map<String, Integer> mappaTitoli,
			double[] valori, String attributo, String valore) {
	    Integer index;
	    ParametriProdotto pp;
		Iterator iterator = mappaTitoli.keySet().iterator();
		while ( iterator.hasNext() ){
			String codiceCompleto = (String) iterator.next();
			String codiceCatalogo = GestoreCodiciTitoloAbstract.getInstance().getCodiceCatalogo(codiceCompleto);
			pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(codiceCatalogo);
			if (pp != null){
				if (attributo != null && attributo.trim().length() != 0 && valore != null && valore.trim().length() != 0 ){
					if (pp.isSelectable(attributo, valore)){
						index = null;
						index = mappaTitoli.get(codiceCompleto); 
						if (index != null){
							valori[index] = 1;
						}
					}
				}
			}
		}
	}

	/**
	 * Evaluates compound items. lmcf turns them into a map from attribute to a set of accepted
	 * values. A position qualifies when every attribute has at least one accepted value (an AND of
	 * ORs). Example: {RATING:[A,B], VALUTA:[EUR]} requires rating A or B and currency EUR.
	 */
	private void calcolaValoriDaVincolo3(List<ItemVincolo> items,
			Map<String, Integer> mappaTitoli, double[] valori, String attributo) {
		Set<Vincolo> vincoli;
		Vincolo vincolo;
		vincolo = new Vincolo();
		vincolo.setItems(items);
		vincoli = new HashSet<Vincolo>();
		vincoli.add(vincolo);
		// If lmcf returns an empty map, the attribute loop never runs and congiunzione stays true,
		// so every position gets flagged.
		Map<String, Set<String>> mappaCondizioni = GestoreTitoliAbstract.getInstance().lmcf(attributo, vincoli);
		Iterator iterator = mappaTitoli.keySet().iterator();
		while ( iterator.hasNext() ){
			String codiceCompleto = (String) iterator.next();
			String codiceCatalogo = GestoreCodiciTitoloAbstract.getInstance().getCodiceCatalogo(codiceCompleto);
			ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(codiceCatalogo);
			boolean congiunzione;
			congiunzione = true;
			boolean disgiunzione;
			Iterator iterator2 = mappaCondizioni.keySet().iterator();
			while ( iterator2.hasNext() && congiunzione ){
				String singoloAttributo = (String) iterator2.next();
				disgiunzione = false;
				Set<String> values = mappaCondizioni.get(singoloAttributo);
				Iterator iterator3 = values.iterator();
				while( iterator3.hasNext() ){
					String singoloValore = (String) iterator3.next();
					// A position without product parameters fails every attribute, so it is
					// excluded whenever the map is not empty.
					disgiunzione = pp != null && pp.isSelectable(singoloAttributo, singoloValore);
					if (disgiunzione){
						break;
					}
				}
				if (!disgiunzione){
					congiunzione = false;
					break;
				}
			}
			if (congiunzione){
				Integer index;
				index = null;
				index = mappaTitoli.get(codiceCompleto); 
				if (index != null){
					valori[index] = 1;
				}
			}
		}
	}

	@Override
	public void lvpmbis() {
		// funzione da implementare
	}

	/**
	 * Appends the standard concentration constraints first and the PO ones after them. Both pass
	 * through caricaVincoloEsplicito.
	 */
	@Override
	public void lvconc(Richiesta51 richiesta51, List<VincoloPPE> listaVincoli, Map<Integer, TitoloType> p2t, Map<String, Integer> mappaTitoli2Posizioni) throws RiskEngineException {
		caricaVincoliPerConcentrazioneStd(richiesta51, listaVincoli, p2t, mappaTitoli2Posizioni);
		caricaVincoliPerConcentrazionePO(richiesta51, listaVincoli, p2t, mappaTitoli2Posizioni);
	}
	
	/**
	 * Groups the candidate securities by concentration key and caps each group's total weight at
	 * that group's threshold. The probe balances carry only a code for every position.
	 */
	private void caricaVincoliPerConcentrazioneStd(Richiesta51 richiesta51, List<VincoloPPE> listaVincoli, Map<Integer, TitoloType> p2t, Map<String, Integer> mappaTitoli2Posizioni) throws RiskEngineException {
		ControlloSuitabilityFactory cs = ControlloSuitabilityFactory.getInstance();
		// The factory must return a ControlloRischioConcentrazione9 for "RCONC_9", otherwise the
		// cast throws ClassCastException.
		ControlloRischioConcentrazione9 controllo = (ControlloRischioConcentrazione9)cs.getControllo("RCONC_9");
		List<SaldoSuitability> listaSaldi = new ArrayList<SaldoSuitability>();
		for (Iterator iterator = mappaTitoli2Posizioni.keySet().iterator(); iterator.hasNext();) {
			String codiceCompleto = (String) iterator.next();
			SaldoSuitability saldo = new SaldoSuitability();
			saldo.setCodice(codiceCompleto);
			listaSaldi.add(saldo);
		}
		Map<SogliaConcentrazioneKey, List<SaldoSuitability>> map = controllo.estraiMappaConcentrazione(listaSaldi, Double.valueOf(50000), richiesta51.getParametriPicking().getImportoInvestibile());
		for (Iterator<SogliaConcentrazioneKey> iterator = map.keySet().iterator(); iterator.hasNext();) {
			SogliaConcentrazioneKey key = iterator.next();
			Double soglia = controllo.getSogliaConcentazione(key);
			List<SaldoSuitability> list = map.get(key);
			// A threshold of 1 or more cannot bind, and an empty group has no securities to
			// constrain, so neither produces a row.
			if( (soglia == null || soglia >= 1.0d) ||
			(list == null || list.size() == 0)){
				// allora non c'e' vincolo esplicito da generare
				continue;
			}
			VincoloEsteso vincolo = new VincoloEsteso();
			List<ItemVincolo> items = new ArrayList<ItemVincolo>();
			double minimoAllocabileCumulato = 0;
			for (SaldoSuitability saldoSuitability : list) {
				ItemVincolo itemVincolo = new ItemVincolo();
				itemVincolo.setAttributo("ISIN");
				itemVincolo.setValore(saldoSuitability.getCodiceCompleto());
				items.add(itemVincolo);
				if( richiesta51.getMvPtfO().containsKey(saldoSuitability.getCodiceCompleto()) ){
					double[] minMax = richiesta51.getMvPtfO().get(saldoSuitability.getCodiceCompleto());
					minimoAllocabileCumulato += minMax[0];
				}
			}
			vincolo.setItems(items);
			vincolo.setMin(0d);
			// The cap is raised to the sum of the fixed minima of the group's ISINs found in
			// mvPtfO, which keeps the row from contradicting those fixed bounds. Example:
			// threshold 0.2 with fixed minima 0.15 and 0.1 gives a max of 0.25.
			vincolo.setMax(Math.max(soglia, minimoAllocabileCumulato));
			vincolo.setTipo("NEW");
			vincolo.setUnita("PERC");
			caricaVincoloEsplicito(richiesta51, 0, listaVincoli, vincolo, mappaTitoli2Posizioni, richiesta51.getParametriPicking().getImportoInvestibile(), false);
		}
	}
	
	/**
	 * Same construction as caricaVincoliPerConcentrazioneStd, but for the "RCONC_PO_9" control.
	 * Its concentration limit comes from the suitability parameters instead of the fixed 50000.
	 */
	private void caricaVincoliPerConcentrazionePO(Richiesta51 richiesta51, List<VincoloPPE> listaVincoli, Map<Integer, TitoloType> p2t, Map<String, Integer> mappaTitoli2Posizioni) throws RiskEngineException {
		ControlloSuitabilityFactory cs = ControlloSuitabilityFactory.getInstance();
		ControlloRischioConcentrazionePO9 controllo = (ControlloRischioConcentrazionePO9)cs.getControllo("RCONC_PO_9");
		List<SaldoSuitability> listaSaldi = new ArrayList<SaldoSuitability>();
		for (Iterator iterator = mappaTitoli2Posizioni.keySet().iterator(); iterator.hasNext();) {
			String codiceCompleto = (String) iterator.next();
			SaldoSuitability saldo = new SaldoSuitability();
			saldo.setCodice(codiceCompleto);
			listaSaldi.add(saldo);
		}
		Map<SogliaConcentrazioneKey, List<SaldoSuitability>> map = controllo.estraiMappaConcentrazione(listaSaldi, GestoreSuitability.getInstance().getParametri().getLimiteConcentrazione(), richiesta51.getParametriPicking().getImportoInvestibile());
		for (Iterator<SogliaConcentrazioneKey> iterator = map.keySet().iterator(); iterator.hasNext();) {
			SogliaConcentrazioneKey key = iterator.next();
			Double soglia = controllo.getSogliaConcentrazione(key);
			List<SaldoSuitability> list = map.get(key);
			if( (soglia == null || soglia >= 1.0d) ||
			(list == null || list.size() == 0)){
				// allora non c'e' vincolo esplicito da generare
				continue;
			}
			VincoloEsteso vincolo = new VincoloEsteso();
			List<ItemVincolo> items = new ArrayList<ItemVincolo>();
			double minimoAllocabileCumulato = 0;
			for (SaldoSuitability saldoSuitability : list) {
				ItemVincolo itemVincolo = new ItemVincolo();
				itemVincolo.setAttributo("ISIN");
				itemVincolo.setValore(saldoSuitability.getCodiceCompleto());
				items.add(itemVincolo);
				if( richiesta51.getMvPtfO().containsKey(saldoSuitability.getCodiceCompleto()) ){
					double[] minMax = richiesta51.getMvPtfO().get(saldoSuitability.getCodiceCompleto());
					minimoAllocabileCumulato += minMax[0];
				}
			}
			vincolo.setItems(items);
			vincolo.setMin(0d);
			vincolo.setMax(Math.max(soglia, minimoAllocabileCumulato));
			vincolo.setTipo("NEW");
			vincolo.setUnita("PERC");
			caricaVincoloEsplicito(richiesta51, 0, listaVincoli, vincolo, mappaTitoli2Posizioni, richiesta51.getParametriPicking().getImportoInvestibile(), false);
		}
	}
	
	@Override
	public void lvsupo() {
		// funzione da implementare
	}

	@Override
	public void lvnomanatal() {
		// funzione da implementare
	}

	@Override
	public void lvtvincesclacr() {
		// funzione da implementare
	}

	@Override
	public void lvcuniliqcos() {
		// funzione da implementare
	}

	@Override
	public void lvLiquiditaLiquidabilita() {
		// funzione da implementare
	}

	@Override
	public void lvsintLiqCosti() {
		// funzione da implementare
	}

	/**
	 * Picks the per-class liquidity percentages for the request's case, either within the
	 * liquidity threshold or outside it, and hands them to caricaVincoliLiq.
	 */
	@Override
	public void lvliq(Richiesta51 richiesta51, List<VincoloPPE> listaVincoli, Map<Integer, TitoloType> p2t, Map<String, Integer> mappaTitoli2Posizioni) {
	    if(richiesta51.isInSogliaLiq()) {
			caricaVincoliLiq(richiesta51, listaVincoli, p2t, mappaTitoli2Posizioni, 
							 ((GestoreTitoli9)GestoreTitoliAbstract.getInstance()).determinaPercOT(richiesta51));
		} else {
			caricaVincoliLiq(richiesta51, listaVincoli, p2t, mappaTitoli2Posizioni, 
							 ((GestoreTitoli9)GestoreTitoliAbstract.getInstance()).determinaOTfuoriSoglia(richiesta51));
		}
	}

	/**
	 * Builds cumulative upper bounds over the liquidity classes that contain at least one
	 * position. Class keys are also used as indexes into percOT.
	 */
	private void caricaVincoliLiq(Richiesta51 richiesta51, List<VincoloPPE> listaVincoli, Map<Integer, TitoloType> p2t, Map<String, Integer> mappaTitoli2Posizioni, double[] percOT) {
		Map<Integer, Set<String>> titoliLiqMap = richiesta51.getTitoliLiqMap();
		Map<Integer, Set<String>> titoliLiqMapSel = new HashMap<>();
		
		List<Integer> list = new ArrayList<>();
		// A class is kept if any of its codes has a position. Its whole code set is stored, but
		// codes without a position add no coefficient later.
		for(Integer key:titoliLiqMap.keySet()) {
			Set<String> titoliSet = titoliLiqMap.get(key);
			for(String codiceTitolo:titoliSet) {
				if(mappaTitoli2Posizioni.get(codiceTitolo) != null) {
					titoliLiqMapSel.put(key, titoliSet);
					list.add(key);
					break;
				}
			}
		}
		
		// Classes are processed in ascending key order, so the first valid class is the lowest key
		// that has both a limit and securities.
		Collections.sort(list, new Comparator<Integer>() {
			@Override
			public int compare(Integer p1, Integer p2) {
				return Double.compare(p1, p2);
			}
		});

	
		// limiti[i] is the sum of percOT[i..end]. Example: percOT {0.5, 0.3, 0.2} gives limiti
		// {1.0, 0.5, 0.2}.
		Map<Integer, Double> limiti = new HashMap<>();
		// Calcolo a partire dai limiti originali i range
		for (int i=0; i<percOT.length; i++) {
			double limite = 0;
			for (int j=percOT.length-1; j >= i; j--) {
				limite += percOT[j]; 
			}
			limiti.put(i, limite);
		}
		
		// The rounding allowance is 0 when the presolver is in use. Otherwise it comes from the
		// original investable amount.
		double rf = PPEVariablesI.usaPresolutore.booleanValue() ? 0 : 
					GestoreSuitability.getInstance().getRoundFactorAbs(richiesta51.getImportoInvestibileOriginale()); 
		boolean first = true;
		for(Integer key:list) {
			VincoloPPE vincoloPPE = new VincoloPPE();
			// Only the first valid class gets comparison type 2 and -rf. All later ones get type 1
			// and +rf.
			int tc = (first ? 2 : 1);
			double rfItem = (first ? -rf : rf);
			Double l = limiti.get(key);
			Set<String> titoliSet = titoliLiqMapSel.get(key);
			// Keys outside percOT's range have no limit and are skipped, which leaves first
			// unchanged.
			if(l == null || titoliSet == null) {
				continue;
			}
			vincoloPPE.setTipoConfronto(tc);
			// Example with keys [0,1,2], the limits above and rf 0.001: key 0 is built but
			// dropped, key 1 is added with limit 0.501 and key 2 with 0.201. Limits are floored at
			// 0.
			vincoloPPE.setLimite(Math.max(0, l + rfItem));
			vincoloPPE.setValori(calcolaValoriDaVincoloLiq(titoliSet, mappaTitoli2Posizioni));
		    if(first) {
				// il primo vincolo valido non viene aggiunto a listaVincoli
				first = false;
				continue;
		    } else {
		    	first = false;
		    	listaVincoli.add( vincoloPPE );
			}
		}
	}
	
	private double[] calcolaValoriDaVincoloLiq(Set<String> titoliSet, Map<String, Integer> mappaTitoli2Posizioni) {
		double valori[] = new double[mappaTitoli2Posizioni.size()];
		
		for(java.util.Iterator iterator = titoliSet.iterator(); iterator.hasNext(); ){
			String codiceTitolo = (String)iterator.next();
			Integer index = mappaTitoli2Posizioni.get(codiceTitolo);
			// Flags the positions of the given codes. Codes without a position, and indexes
			// outside the array, are ignored.
			if (index != null && index < valori.length) {
				valori[index] = 1;
			}
		}
		return valori;
	}

	/**
	 * The credit-risk limit defaults to the session's rischioCredito. Outside the threshold it is
	 * replaced by the unexpected loss percentage of the current portfolio, which is also written
	 * back into parametri.
	 */
	@Override
	public void lvc(Richiesta51 richiesta51, List<VincoloPPE> listaVincoli, ParametriSessionePicking parametri, Map<Integer, TitoloType> p2t) {
		double s = parametri.getRischioCredito();
		if (!richiesta51.isInSogliaRC()) {
			PtfIsr ptf = richiesta51.getPtfInEssere();
			// Risk measures are computed before processaPtf, and only then is the aggregated
			// ul1y_perc read.
			ptf.calcolaMisureRischio(richiesta51.getParametriCalcolo());
			((SupplierPPE)richiesta51.getSupplier()).processaPtf(ptf, richiesta51.getParametriCalcolo(), richiesta51.getTipologiaRaggruppamento());
			s = ptf.getMisureIsrAggregazione().getUl1y_perc();
			parametri.setRischioCredito(s);
		}
		// The row has tipoVincolo 3 and comparison type 1, with each position's unexpected loss as
		// its coefficient.
		VincoloPPE vincoloPPE = new VincoloPPE();
		vincoloPPE.setTipoVincolo(3);
		vincoloPPE.setTipoConfronto(1);
 		vincoloPPE.setLimite(s);
 		double[] valori = calcolaValoriVincoloCredito(p2t);
 		vincoloPPE.setValori(valori);
	}

	/**
	 * The market-risk limit starts as a fraction (rischioMercato/100). Outside the threshold it is
	 * adjusted for securities that have fixed weights.
	 */
	@Override
	public void lvcvar(Richiesta51 richiesta51, List<VincoloPPE> listaVincoli, ParametriSessionePicking parametri, Map<Integer, TitoloType> p2t) {
		double s = parametri.getRischioMercato() / 100.0d;
		double t = s;
		if(!richiesta51.isInSogliaRM()) {
			double cVarFisso = 0.0d;
			double pesiFissi = 0.0d;
			double cVarMin = Double.MAX_VALUE;
			TitoloPPE titoloPPE;
			p2t.values();
			for (Iterator iterator = p2t.values().iterator(); iterator.hasNext(); ) {
				titoloPPE = (TitoloPPE) iterator.next();
				double min = titoloPPE.getMin();
				double max = titoloPPE.getMax();
				// Securities with -1 as min or max are left out. Only strictly positive minima
				// count as fixed weight.
				if ((min != -1.0d) && (max != -1.0d)) {
					cVarMin = Math.min(cVarMin, titoloPPE.getCvar());
					if (min > 0.0d){
						cVarFisso = cVarFisso + titoloPPE.getCvar() * min;
						pesiFissi = pesiFissi + min;
					}
				}
			}
			// Fixed weights contribute their own CVaR, and the remaining weight takes the original
			// limit. Example: limit 0.05 with one security at min 0.2 and CVaR 0.1 gives t = 0.02
			// + 0.8*0.05 = 0.06, which exceeds 0.05.
			t = cVarFisso + (1 - pesiFissi)*t;
			// If the adjusted limit is above the original, the current portfolio CVaRp is used
			// instead; otherwise t is turned back into percent. Either way parametri keeps the new
			// value. The current portfolio's measures are computed here too, as lvcr does.
			richiesta51.getPtfInEssere().calcolaMisureRischio(richiesta51.getParametriCalcolo());
			s = (t > s) ? richiesta51.getPtfInEssere().getMisure().getCVarp() :
					t * 100.0d;
			parametri.setRischioMercato(s);
		}
		VincoloPPE vincoloPPE = new VincoloPPE();
		vincoloPPE.setTipoVincolo(2);
		vincoloPPE.setTipoConfronto(1);
		// The row has tipoVincolo 2 and comparison type 1, with a limit of s times the conversion
		// coefficient and each security's CVaR as its coefficient.
		vincoloPPE.setLimite(PPEVariablesI.COEFFICIENTE_CONVERSIONE_VAR.doubleValue() * s);
		double[] valori = calcolaValoriVincoloCvar(p2t);
		vincoloPPE.setValori(valori);
		listaVincoli.add( vincoloPPE );
	}

	@Override
	public void lvcvar(Richiesta51 richiesta51, List<VincoloPPE> listaVincoliPPE,
			Map<Integer, TitoloType> p2t2) {
		// implementare metodo
	}

	@Override
	public void updMapVptfo(Richiesta51 richiesta51, String tmpIsin, double min, double max) {
		// implementare metodo
	}

	/**
	 * The keys of p2t must be 0..size-1, because the array is sized by the map's size and indexed
	 * by key.
	 */
	protected double[] calcolaValoriVincoloCvar(Map<Integer, TitoloType> p2t) {
		double[] valori = new double[p2t.size()];
		for (Integer index : p2t.keySet()) {
			valori[index] = p2t.get(index).getCvar();
		}
		return valori;
	}
	
	/**
	 * Same indexing rule as the CVaR vector. Every TitoloType must be a TitoloPPE for the cast to
	 * succeed.
	 */
	protected double[] calcolaValoriVincoloCredito(Map<Integer, TitoloType> p2t) {
		double[] valori = new double[p2t.size()];
		for (Integer index : p2t.keySet()) {
			valori[index] = ((TitoloPPE) p2t.get(index)).getUnexpectedLoss();
		}
		return valori;
	}

	@Override
	public void livs(Strategia strategiaEffettiva, String bancaRete) {
		GestorePPE.getInstance().caricaItemsVincoliDaStrategia(strategiaEffettiva, bancaRete);
	}

	/**
	 * A NEW constraint whose min and max are both 0 counts as an exclusion. The argument must be a
	 * VincoloEsteso.
	 */
	@Override
	public boolean isVEscl(Vincolo vincolo) {
		if (vincolo.getMin() == 0 && vincolo.getMax() == 0 && "NEW".equalsIgnoreCase(((VincoloEsteso)vincolo).getTipo())){
			return true;
		}
		return false;
	}

	@Override
	public void lvac(Richiesta51 richiesta51, List<VincoloPPE> listaVincoli, ParametriSessionePicking parametri, Map<Integer, TitoloType> p2t) {
		// implementare metodo
	}

	@Override
	public void lvRiskliq(Richiesta51 richiesta51, List<VincoloPPE> listaVincoli, Map<Integer, TitoloType> mappaPosizioni2Titoli, Map<String, Integer> mappaTitoli2Posizioni) {
		// implementare metodo
	}

	@Override
	public void lvconcCompl(Richiesta51 richiesta51, List<VincoloPPE> listaVincoli, Map<Integer, TitoloType> p2t, Map<String, Integer> mappaTitoli2Posizioni) throws RiskEngineException {
		// implementare metodo
	}
	
	/**
	 * Fills the InfoVincolo sets, logs the unsatisfied entries at debug level, and, when
	 * SEGNALA_KO_PER_INFO_VINCOLI is on, reports the post-optimization failure before the
	 * post-elaboration one.
	 */
	@Override
	public void mnginfov(Richiesta51 richiesta51) throws RiskEngineException {
		inizializzaInfoVincoli(richiesta51);

		Set<InfoVincolo> infoVincoliNonSoddisfattiPostOttimizzazioneSet = richiesta51.getInfoVincoliNonSoddisfattiPostOttimizzazioneSet();
		if (infoVincoliNonSoddisfattiPostOttimizzazioneSet.size() > 0) {
			logger.debug("Vincoli Non Soddisfatti Post Ottimizzazione: ");
			for (Iterator iterator = infoVincoliNonSoddisfattiPostOttimizzazioneSet.iterator(); iterator
					.hasNext();) {
				InfoVincolo infoVincolo = (InfoVincolo) iterator.next();
				logger.debug(infoVincolo.getVincoloString() + " - Somma pesi titolo in vincolo: " + infoVincolo.getSommaPesiTitoliInVincolo());
			}
		}

		Set<InfoVincolo> infoVincoliNonSoddisfattiPostElaborazioneSet = richiesta51.getInfoVincoliNonSoddisfattiPostElaborazioneSet();
		if (infoVincoliNonSoddisfattiPostElaborazioneSet.size() > 0) {
			logger.debug("Vincoli Non Soddisfatti Post Elaborazione: ");
			for (Iterator iterator = infoVincoliNonSoddisfattiPostElaborazioneSet.iterator(); iterator
					.hasNext();) {
				InfoVincolo infoVincolo = (InfoVincolo) iterator.next();
				logger.debug(infoVincolo.getVincoloString() + " - Somma pesi titolo in vincolo: " + infoVincolo.getSommaPesiTitoliInVincoloPostElaborazione());
			}		
		}

		if (PPEVariablesI.SEGNALA_KO_PER_INFO_VINCOLI.booleanValue()) {
			if (infoVincoliNonSoddisfattiPostOttimizzazioneSet.size() > 0) {
	    	    GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.VINCOLO_NON_RISPETTATO_POST_OTTIMIZZAZIONE);
			}
			if (infoVincoliNonSoddisfattiPostElaborazioneSet.size() > 0) {
				GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.VINCOLO_NON_RISPETTATO_POST_ELABORAZIONE);
			}
		}
	}


	/**
	 * Returns true only for a NEW constraint with exactly one item, where that item has a null,
	 * blank or "ISIN" attribute (compared case-sensitively) and a non-blank value that is a
	 * security in the current portfolio.
	 */
	public boolean isVincoloMantengoPerSingoloIsinInRichiesta(Richiesta51 richiesta51, Vincolo vincolo) {
		boolean vincoloMantengoPerSingoloIsinInRichiesta = false;

		VincoloEsteso vincoloEsteso = (VincoloEsteso) vincolo;
		if (vincoloEsteso != null) {
			List<ItemVincolo> iv = vincoloEsteso.getItems();
			if(iv.size() != 1) {
				return false;
			}
			if (iv != null) {
				for (ItemVincolo itemVincolo : iv) {
					String att = itemVincolo.getAttributo();
					String val = itemVincolo.getValore();
					if ((att == null || "ISIN".equals(att) || att.trim().length() == 0)
							&& "NEW".equalsIgnoreCase(vincoloEsteso.getTipo()) && val != null
							&& val.trim().length() != 0
							&& GestoreTitoli.getInstance().isTitoloInPtfInEssere(richiesta51, val)) {
						vincoloMantengoPerSingoloIsinInRichiesta = true;
						break;
					}
				}
			}
		}
		return vincoloMantengoPerSingoloIsinInRichiesta;
	}


	/**
	 * Builds InfoVincolo entries from the picking session. The sets on the request are only added
	 * to here, never cleared. A missing session or empty mappings leave them untouched.
	 */
	private void inizializzaInfoVincoli(Richiesta51 richiesta51) {
		SessionePickingAbstract sp = (SessionePickingAbstract)richiesta51.getSessionePicking();
		if (sp != null) {
			Map<String, Integer> t2p = sp.getT2P();
			if (t2p == null || (t2p != null && t2p.size() == 0)) {
				return;
			}

			Map<Integer, TitoloType> p2t = sp.getP2T();
			if (p2t == null || (p2t != null && p2t.size() == 0)) {
				return;
			}

			List<? extends TitoloType> listaTitoli = sp.getListaTitoli();
			if (listaTitoli == null || (listaTitoli != null && listaTitoli.size() == 0)) {
				return;
			}

			// Securities are recorded before the constraint list is checked, so a session with no
			// constraints still yields per-security entries.
			for (Iterator iterator = listaTitoli.iterator(); iterator.hasNext();) {
				TitoloPPE titoloPPE = (TitoloPPE) iterator.next();
				InfoVincolo infoVincolo = new InfoVincolo(richiesta51, titoloPPE, t2p, p2t);
				richiesta51.getInfoVincoliSet().add(infoVincolo);
				if (!infoVincolo.isVincoloSoddisfattoPostOttimizzazione()) {
					richiesta51.getInfoVincoliNonSoddisfattiPostOttimizzazioneSet().add(infoVincolo);
				}
				if (!infoVincolo.isVincoloSoddisfattoPostElaborazione()) {
					richiesta51.getInfoVincoliNonSoddisfattiPostElaborazioneSet().add(infoVincolo);
				}
			}

			List<? extends VincoloType> listaVincoli = sp.getVincoli();
			if (listaVincoli == null || (listaVincoli != null && listaVincoli.size() == 0)) {
				return;
			}

			// Each session constraint must be a VincoloPPE for the cast to succeed.
			for (Iterator iterator = listaVincoli.iterator(); iterator.hasNext();) {
				VincoloPPE vincoloPPE = (VincoloPPE) iterator.next();
				// escludo i vincoli di tipo 2 (rischio di mercato, CVaR)
				if (vincoloPPE.getTipoVincolo() != 2) {
					InfoVincolo infoVincolo = new InfoVincolo(richiesta51, vincoloPPE, t2p, p2t);
					richiesta51.getInfoVincoliSet().add(infoVincolo);
					if (!infoVincolo.isVincoloSoddisfattoPostOttimizzazione()) {
						richiesta51.getInfoVincoliNonSoddisfattiPostOttimizzazioneSet().add(infoVincolo);
					}
					if (!infoVincolo.isVincoloSoddisfattoPostElaborazione()) {
						richiesta51.getInfoVincoliNonSoddisfattiPostElaborazioneSet().add(infoVincolo);
					}					
				}
			}
		}
	}
}
