/*
 * Builds the switch-out portfolio of a Richiesta62 from the input portfolio and annotates each
 * selected holding with properties for downstream use. execute() stops early on an empty input.
 * Otherwise it runs four steps in a fixed order: select holdings, add the max-percentage and
 * priority properties, add the conversion list, then add the switch-in list. The order matters
 * because valorizzaProperty is the step that creates a missing properties list, and the two later
 * steps add to that list without checking it. Selection and lists come from product parameters and
 * the conversion map of GestoreProdottiPPE18. Priorities come from the catalogue flag and from
 * risk and asset-allocation checks on the whole input portfolio.
 */
package it.eltavan.ppe.algoritmi;

import it.eltavan.paaengine.logic.GestoreProdotti;
import it.eltavan.paaengine.model.impl.AssetAllocation;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.model.impl.ParametriProdottoKey;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;
import it.eltavan.ppe.supplierImpl.GestoreProdottiPPE18;
import it.eltavan.utility.StringUtil;
import it.eltavan.utility.engines.EngineUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.PortafoglioModelloPPE;
import eltavan.riskEngine.ppe.model.Richiesta62;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPEAbstract;
import eltavan.riskEngine.suitabilityEngine.model.InfoAggiuntivaSE;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.utility.RiskEngineException;

public class AlgoritmoSwitchOut18 implements AlgoritmoPPEI {
	private static final Logger LOGGER = Logger.getLogger(AlgoritmoSwitchOut18.class);
	/**
	 * Keys read from holding properties or product parameter maps, and keys of the
	 * InfoAggiuntivaSE entries this class adds to selected holdings.
	 */
	private static final String TOSWITCH = "TOSWITCH";
	private static final String SWITCHOUT = "SWITCHOUT";
	private static final String SWITCHOUTPRIORITARI = "SWITCHOUT_PRIORITARI";
	private static final String PERCMAXSWITCHOUT = "PERC_MAX_SWITCHOUT";
	private static final String COD_FAMIGLIA_SWITCH = "COD_FAMIGLIA_SWITCH";
	private static final String PRIORITA = "PRIORITA";
	/**
	 * Priority codes stored in the PRIORITA property: "3" for the catalogue flag, "2" for a failed
	 * risk check, "1" for a failed adherence check.
	 */
	private static final String PRIORITA_ALTA = "3";
	private static final String PRIORITA_MEDIA = "2";
	private static final String PRIORITA_BASSA = "1";
	private static final String LISTASWITCHIN ="LISTASWITCHIN";
	private static final String LISTACONVERSIONI ="LISTACONVERSIONI";

	@Override
	public void execute(Messaggio messaggio)  throws RiskEngineException{
		// The message must carry a Richiesta62, since the cast fails for any other request type.
		Richiesta62 richiesta62 = (Richiesta62) messaggio.getRichiesta();
		PtfIsr ptf = richiesta62.getPtfInput();
		// When the input has no holdings or its total ctv equals zero, execute() returns before
		// any step. The switch-out portfolio then stays as the request supplied it.
		double ctvTotale = GestorePortafogliSE.calcolaCtvTotale(ptf);

		// verifica che il portafoglio non sia vuoto
		if (ptf.getSaldi().isEmpty() || EngineUtils.areEqual(ctvTotale, 0d)) {
			LOGGER.debug("ptf input vuoto, risposta vuota");
			return;
		}

		// filtro titoli
		filtraTitoli(richiesta62);

		// valorizza le properties
		valorizzaProperty(richiesta62);

		// aggiungi lista conversioni
		aggiungiListaConversioni(richiesta62.getPtfSwitchOut());   

		// aggiungi lista switchIn
		aggiungiListaSwitchIn(richiesta62.getPtfSwitchOut());   

	}

	/**
	 * A holding is selected when its TOSWITCH property is "1" and it either has a SWITCHOUT
	 * product flag of "1" or has an entry in the conversion map. The same Saldo object is added,
	 * so properties set later are also visible through the input portfolio. Skipped holdings are
	 * only logged.
	 */
	private void filtraTitoli(Richiesta62 richiesta62) {
		PtfIsr ptf = richiesta62.getPtfInput();
		PtfIsr ptfSwitch = richiesta62.getPtfSwitchOut();
		for (Saldo s : ptf.getSaldi()) {
			SaldoSuitability ss = (SaldoSuitability) s;
			boolean toSwitch = isToSwitch(ss);
			ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(ss);
			boolean switchOut = switchOut(pp);
			boolean hasConversioni = possiedeConversioni(ss.getCodice());
			if (toSwitch && (switchOut || hasConversioni)) {
				ptfSwitch.getSaldi().add(s);
			} else {
				LOGGER.debug("skip titolo " + ((SaldoSuitability)s).getCodiceCompleto() + " toSwitch=" + toSwitch + ", switchOut=" + switchOut + ", hasConversioni=" + hasConversioni);
			}
		}
	}

	/**
	 * For each selected holding, adds PERC_MAX_SWITCHOUT and then evaluates all three priority
	 * checks independently. A holding can therefore carry several priority codes, or none.
	 */
	private void valorizzaProperty(Richiesta62 richiesta62) throws RiskEngineException {
		PtfIsr ptfSwitch = richiesta62.getPtfSwitchOut();
		for (Saldo s : ptfSwitch.getSaldi()) {
			// aggiungi percMaxSwitchOut
			SaldoSuitability ss = (SaldoSuitability) s;
			ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(ss);
			// With no product parameters the property is still added, with a null value.
			String percMaxSwitchOut = pp == null ? null : pp.getParametriProdottoMap().get(PERCMAXSWITCHOUT);
			if (ss.getProperties() == null)
				ss.setProperties(new ArrayList<>());
			ss.getProperties().add(new InfoAggiuntivaSE(PERCMAXSWITCHOUT, percMaxSwitchOut));

			// aggiungi priorita
			List<String> priorita = new ArrayList<>();
			// Each risk and adherence check recomputes portfolio-level figures, so its cost is
			// paid once per selected holding.
			if (isPrioritarioCatalogo(ss, pp)) 
				priorita.add(PRIORITA_ALTA);
			if (isPrioritarioKORM(richiesta62, ss)) 
				priorita.add(PRIORITA_MEDIA);
			if (isPrioritarioKOAD(richiesta62, ss)) 
				priorita.add(PRIORITA_BASSA);

			setPriorita(ss, priorita);
		}
	}

	// il prodotto e' marcato come switch out prioritario a catalogo?
	// SI: ->alta
	@SuppressWarnings("unchecked")
	private boolean isPrioritarioCatalogo(SaldoSuitability s, ParametriProdotto pp) {
		// Only the exact string "1" under SWITCHOUT_PRIORITARI counts. A missing product gives
		// false.
		if (pp != null && "1".equals(pp.getParametriProdottoMap().get(SWITCHOUTPRIORITARI))) {
			LOGGER.debug("Titolo " + s.getCodiceCompleto() + " prioritario=" + PRIORITA_ALTA);
			return true;
		}
		return false;
	}

	/**
	 * The whole input portfolio's measures, marginals and statistics are recomputed first. Its VaR
	 * is compared with the VaR threshold of the client's risk tolerance profile, and only when the
	 * portfolio exceeds it is the single holding tested.
	 */
	@SuppressWarnings("unchecked")
	private boolean isPrioritarioKORM(Richiesta62 richiesta62, SaldoSuitability s) {
		PtfIsr ptf = richiesta62.getPtfInput();
		ptf.calcolaTutteMisureRischio(richiesta62.getParametriCalcolo());
		double totMCVar = ptf.calcolaTuttiMarginal(richiesta62.getParametriCalcolo(), ptf);
		ptf.calcolaTuttiMarginalPerc(totMCVar, ptf);
		ptf.calcolaStatistiche();
		double varpPtf = ptf.getMisure().getVarp();
		double soglia = GestoreSuitability.getInstance().getParametri()
				.getProfiloTolleranza(richiesta62.getParametriMifid().getRischio()).getSogliaVar();
		// The single-holding threshold scales the portfolio threshold. For example, a factor of
		// 0.5 with a portfolio threshold of 10 gives 5, so a holding with VaR 6 is marked "2".
		double sogliaSingola = PPEVariablesI.PERC_CORR_SOGLIA_RM_POS_CRIT.doubleValue() * soglia;
		LOGGER.debug("Check RM");
		if (varpPtf <= soglia) {
			LOGGER.debug("RM OK: " + varpPtf + " soglia: " + soglia);
			return false;// soglia rispettata
		}
		LOGGER.debug("RM KO: " + varpPtf + " soglia: " + soglia + ", sogliaSingola: " + sogliaSingola);
		// verifica titolo
		s.calcolaMisureRischio(richiesta62.getParametriCalcolo());
		double varP = s.getTitolo().getMisure().getVarp();
		if (varP > sogliaSingola) {
			LOGGER.debug("Titolo " + s.getCodiceCompleto() + " KO RM, varP=" + varP + ", prioritario=" + PRIORITA_MEDIA);
			return true;
		}

		return false;
	}

	@SuppressWarnings("unchecked")
	private boolean isPrioritarioKOAD(Richiesta62 richiesta62, SaldoSuitability s) throws RiskEngineException {
		PtfIsr ptf = richiesta62.getPtfInput();
		LOGGER.debug("Check AD");
		// Builds asset allocations for the target model portfolio and for the current input
		// portfolio. Their adherence is computed with the argument 2.
		PortafoglioModelloPPE ptfModello = GestoreAssetAllocationPPE.getInstance().determinaPtfTargetAC(richiesta62);
		AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPEAbstract.getInstance().creaAssetAllocationPAAPerPtfModello( ptfModello );
		AssetAllocation assetAllocationPtfT = GestoreAssetAllocationPPEAbstract.getInstance().creaAssetAllocationPAAPerPtf( ptf );
		double ii = richiesta62.getImportoInvestibile();
		double aderenza = GestoreAssetAllocationPPE.getInstance().getAderenza55(assetAllocationPtfT, assetAllocationPtfModello, 2);
		double soglia = PPEVariablesI.MIN_ADERENZA.doubleValue();
		double sogliaSing = PPEVariablesI.SOGLIA_MIN_CRIT_AD.doubleValue();
		if(aderenza >= soglia) {
			LOGGER.debug("Aderenza OK: " + aderenza + " soglia: " + soglia);
			return false;
		}

		// The CTEV calculator is built only when adherence is below MIN_ADERENZA. Otherwise the
		// method has already returned false.
		CalcolatoreCTEV calcolatore = new CalcolatoreCTEV(ptf, assetAllocationPtfT, assetAllocationPtfModello);
		LOGGER.debug("Aderenza KO: " + aderenza + " soglia: " + soglia + ", sogliaSingola: " + sogliaSing);
		// verifica titolo
		double cTev = calcolatore.calcolaCtev(s);
		// The holding's weight is measured against the investable amount, not the portfolio ctv.
		// With ctv 20000 and an investable amount of 100000 the weight is 0.2, which must reach
		// SOGLIA_MIN_CRIT_AD while cTev is positive.
		if( (s.getCtv()/ii) >= sogliaSing && cTev > 0 ) {
			LOGGER.debug("Titolo " + s.getCodiceCompleto() + " KO AD, cTev=" + cTev + ", prioritario=" + PRIORITA_BASSA);
			return true;
		}

		return false;
	}

	/**
	 * Joins the codes with ", ". For example, ["3", "1"] becomes "[3, 1]" and then "3, 1". An
	 * empty list becomes "[]" and then "", so no PRIORITA property is added.
	 */
	private void setPriorita(SaldoSuitability s, List<String> priorita) {
		String pri = Arrays.toString(priorita.toArray());
		pri = pri.substring(1, pri.length() - 1); // trim '[' e ']'
		if (!StringUtil.isStringNotEmpty(pri))
			return;
		s.getProperties().add(new InfoAggiuntivaSE(PRIORITA, pri));
	}

	private boolean isToSwitch(SaldoSuitability ss) {
		return "1".equals(ss.getProperty(TOSWITCH));
	}

	/**
	 * Every selected holding gets LISTACONVERSIONI, set to an empty string when there are no
	 * usable conversions. getProperties() is not null-checked because valorizzaProperty has
	 * already created it.
	 */
	private void aggiungiListaConversioni(PtfIsr ptfSwitchOut) {
		for( Saldo s : ptfSwitchOut.getSaldi() ) {
			SaldoSuitability ss = (SaldoSuitability)s;
			String list = "";
			List<String> conversioni = getProdottiConversioni( ss.getCodice() );
			if( !conversioni.isEmpty() ) {
				list = Arrays.toString( conversioni.toArray() );
				list = list.substring(1, list.length()-1);//trim '[' e ']'
			}
			ss.getProperties().add(new InfoAggiuntivaSE(LISTACONVERSIONI, list));
		}
	}

	/**
	 * Holdings without product parameters get no LISTASWITCHIN property at all. A list is built
	 * only when the family code is non-empty, is not the literal text "null", and the product is
	 * flagged SWITCHOUT. Holdings selected only through conversions therefore get an empty string.
	 */
	private void aggiungiListaSwitchIn(PtfIsr ptfSwitchOut) {
		for( Saldo s : ptfSwitchOut.getSaldi() ) {
			SaldoSuitability ss = (SaldoSuitability)s;
			ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(ss);
			if(pp == null)
				continue;
			String list = "";
			String codFamiglia = pp.getParametriProdottoMap().get(COD_FAMIGLIA_SWITCH);
			boolean switchOut = switchOut(pp);
			if( StringUtil.isStringNotEmpty(codFamiglia) && !"null".equals(codFamiglia) && switchOut ) {
				List<String> switchIn = getProdottiSwitchIn( ss.getCodice(), codFamiglia );
				if( !switchIn.isEmpty() ) {
					list = Arrays.toString( switchIn.toArray() );
					list = list.substring(1, list.length()-1);//trim '[' e ']'
				}
			}
			ss.getProperties().add(new InfoAggiuntivaSE(LISTASWITCHIN, list));
		}
	}

	/**
	 * Only the presence of a key is checked. A key mapped to an empty list still counts, even
	 * though getProdottiConversioni would then return nothing.
	 */
	private boolean possiedeConversioni(String codiceInterno) {
		return ((GestoreProdottiPPE18)GestoreProdottiPPEAbstract.getInstance()).getMappaConversioneSwitch().get(codiceInterno) != null;
	}

	private boolean switchOut(ParametriProdotto pp) {
		return pp != null && "1".equals(pp.getParametriProdottoMap().get(SWITCHOUT));
	}

	/**
	 * Keeps the mapped codes in their stored order. It drops the holding's own code and any code
	 * with no product parameters, and returns an empty list when the map has no entry.
	 */
	@SuppressWarnings("unchecked")
	private List<String> getProdottiConversioni(String codiceInterno) {
		List<String> conversioniOut = new ArrayList<>();
		List<String> conversioni = (List) ((GestoreProdottiPPE18)GestoreProdottiPPEAbstract.getInstance()).getMappaConversioneSwitch().get(codiceInterno);
		if( conversioni != null) {
			for (String codice : conversioni) { 
				if( !codiceInterno.equals(codice) && GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(codice) != null ) { 
					conversioniOut.add( codice ); 
				} 
			}
		}
		return conversioniOut;
	}

	/**
	 * Scans every product key known to GestoreProdotti and resolves it through the PPE manager,
	 * keeping only entries with an id. A product qualifies when it is selectable for the same
	 * switch family and its CODICE_INTERNO differs from the holding's code.
	 */
	@SuppressWarnings("unchecked")
	private List<String> getProdottiSwitchIn(String codiceInterno, String famiglia) {
		List<String> switchIn = new ArrayList<>();
		if( !StringUtil.isStringNotEmpty(famiglia) )
			return switchIn;
		Map<ParametriProdottoKey, ParametriProdotto> prodottiMap = GestoreProdotti.getInstance().getProdottiMap();
		Iterator<ParametriProdottoKey> iter = prodottiMap.keySet().iterator();
		while( iter.hasNext() ) {
			ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto( iter.next() );
			if( pp != null && pp.getId() != null ) {
				String codInt = pp.getParametriProdottoMap().get("CODICE_INTERNO");
				if( pp.isSelectable( COD_FAMIGLIA_SWITCH, famiglia ) && !codiceInterno.equals(codInt) ) {
					switchIn.add( codInt );
				}
			}
		}
		return switchIn;
	}

}
