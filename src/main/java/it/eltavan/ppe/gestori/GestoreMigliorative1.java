/*
 * Decides whether a request's test portfolio keeps its risk-contribution (RC), VaR (RM) and
 * concentration limits, and narrows the candidate securities list for the picking step. Each
 * riduciDominio method walks the candidate list and applies the same rule. A security already
 * present in the original mapping (getMvPtfO) is always kept, but updateVincoli may cap its
 * maximum weight. A new security that fails is dropped. The isInSoglia checks build their test
 * portfolio through determinaPtfTestConFittizio and record a positive outcome on the Richiesta51.
 * The RC and RM filters call their check first, so the portfolio-level verdict is known before the
 * per-security loop runs.
 */
package it.eltavan.ppe.gestori;

import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestoreMigliorativeAbstract;
import it.eltavan.utility.StringUtil;
import it.eltavan.utility.engines.EngineUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.isr.model.SaldoIsr;
import eltavan.riskEngine.isr.supplier.GestoreIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.supplier.SupplierPPE;
import eltavan.riskEngine.rischio.Titolo;
import eltavan.riskEngine.rischio.supplier.GestoreRischio;
import eltavan.riskEngine.suitabilityEngine.model.Richiesta31;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo1;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloConcentrazione1;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloConcentrazione1_C;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloOrizzonteTemporale;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloRischioConcentrazioneComplessi1;
import eltavan.riskEngine.var.dataObject.Misure;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.utility.RiskEngineException;

public class GestoreMigliorative1 extends GestoreMigliorativeAbstract {

	public static final Logger logger = Logger.getLogger(GestoreMigliorative1.class);

	/**
	 * Returns false at once when the original investable amount is zero or negative, and true when
	 * the test portfolio has no positive value. Otherwise it compares the aggregated one-year
	 * percentage loss with the profile's RC threshold. The threshold is shrunk twice: for example,
	 * sogliaRC 20 gives 0.20, a TOLL_MIGL_RC of 0.1 gives 0.18, and a rectification of 0.05 gives
	 * 0.171. Only a positive outcome is written to the request through setInSogliaRC.
	 */
	@Override
	public boolean isInSogliaRC(Richiesta51 richiesta51) {
		double ii = richiesta51.getImportoInvestibileOriginale();
		if (ii <= 0)
			return false;

		PtfIsr ptfTest = determinaPtfTestConFittizio(richiesta51)[0];
		
		double ctvTest = GestorePortafogliSE.getCtvPtf(ptfTest);
		if(ctvTest <= 0) {
			logger.debug("RC in soglia");
			richiesta51.setInSogliaRC(true);
			return true;
		}
		
		ptfTest.calcolaMisureRischio(richiesta51.getParametriCalcolo());
		((SupplierPPE) richiesta51.getSupplier()).processaPtf(ptfTest, richiesta51.getParametriCalcolo(), richiesta51.getTipologiaRaggruppamento());
		// Read only after calcolaMisureRischio and processaPtf have run on ptfTest, since both
		// take part in producing the aggregated measures read here.
		double rc = ptfTest.getMisureIsrAggregazione().getUl1y_perc();
		// The profile threshold is expressed in percent, so dividing by 100 puts it on the same
		// scale as getUl1y_perc.
		double s = GestoreSuitability.getInstance().getParametri(richiesta51.getParametriPicking().getBancaRete()).getProfiloTolleranza(richiesta51.getParametriMifid().getRischio()).getSogliaRC() / 100;
		s = s * (1 - PPEVariablesI.TOLL_MIGL_RC.doubleValue());
		s = s * (1 - getPercRect(richiesta51));
		logger.debug("soglia RC con rettifica: "+s);
		logger.debug("RC ptr mantengo: " + rc);
		if (rc <= s) {
			richiesta51.setInSogliaRC(true);
			logger.debug("RC in soglia");
			return true;
		} 
		
		logger.debug("RC in migl");
		return false;
	}

	@Override
	public List<? extends TitoloType> riduciDominioPerRC(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
		boolean ptfInSoglia = isInSogliaRC(richiesta51);	//RC in soglia o migliorativo?
		List<TitoloPPE> nuovaListaTitoli = new ArrayList<>();
		double s = GestoreSuitability.getInstance().getParametri(richiesta51.getParametriPicking().getBancaRete()).getProfiloTolleranza(richiesta51.getParametriMifid().getRischio()).getSogliaRC() / 100;
		
		for (Iterator iterator = listaTitoli.iterator(); iterator.hasNext();) {
			TitoloPPE titoloPPE = (TitoloPPE) iterator.next();
			//Per ogni titolo controllo che il contributo al rischio sia in soglia
			//altrimenti se il cliente ce l'ha in essere vuol dire che ha tolleranza alta da poterlo mantenere
			String codiceTitolo = titoloPPE.getCodice();
			boolean inS = false;
			boolean coperto = false;
			// A synthetic position with unit exposure gives the security's stand-alone percentage
			// loss, independent of how much the client holds.
			SaldoIsr saldo = new SaldoIsr();
			saldo.setTitoloIsr(GestoreIsr.getInstance().getTitoloIsr(titoloPPE.getCodiceIsin()));
			saldo.setValoreEsp(1d);
			saldo.calcolaMisureIsr(richiesta51.getParametriCalcolo());
			// Securities without ISR measures stay uncovered (coperto false) with inS false, so
			// they count as out of threshold.
			if (saldo.getMisureIsrSaldo() != null) {
				coperto = true;
				double rc = saldo.getMisureIsrSaldo().getUl1y_perc(); //contributo al rischio
				inS = rc <= s;
			}
			double[] valori = richiesta51.getMvPtfO().get(codiceTitolo); //in origine il titolo era previsto, quindi va tenuto
			if (valori != null) { //quindi è profilato
				// Java binds && before ||, so the security is capped when both portfolio and
				// security are out of threshold, or whenever the security is uncovered.
				// updateVincoli changes nothing when inS is true.
				if (!ptfInSoglia && !inS || !coperto) {
					updateVincoli(richiesta51, codiceTitolo, inS, valori);
				}
				nuovaListaTitoli.add(titoloPPE);
			} else {
				// Equivalent to ptfInSoglia || inS. A new security is excluded only when both the
				// portfolio and the security exceed the threshold.
				if (ptfInSoglia || !ptfInSoglia && inS) {//cioè o il ptf va tenuto o il titolo non va escluso
					nuovaListaTitoli.add(titoloPPE);
				} else {
					logger.debug("Escluso titolo " + codiceTitolo + " per rc");
				}
			}
		}
		return nuovaListaTitoli;
	}

	/**
	 * Same flow as isInSogliaRC, but it measures portfolio VaR. The marginal contributions are
	 * computed first, because their total is the input to calcolaTuttiMarginalPerc. The VaR
	 * threshold is used without the division by 100. Parameters are looked up by getCodiceBanca
	 * here, whereas the RC check uses getBancaRete.
	 */
	@Override
	public boolean isInSogliaRM(Richiesta51 richiesta51) {
		double ii = richiesta51.getImportoInvestibileOriginale();
		if (ii <= 0)
			return false;

		PtfIsr ptfTest = determinaPtfTestConFittizio(richiesta51)[0];
		
		double ctvTest = GestorePortafogliSE.getCtvPtf(ptfTest);
		if(ctvTest <= 0) {
			logger.debug("RM in soglia");
			richiesta51.setInSogliaRM(true);
			return true;
		}
		
		ptfTest.calcolaMisureRischio(richiesta51.getParametriCalcolo());
		double totMCVar = ptfTest.calcolaTuttiMarginal(richiesta51.getParametriCalcolo(), richiesta51.getPtfInEssere());
		ptfTest.calcolaTuttiMarginalPerc(totMCVar, ptfTest);
		double varP = ptfTest.getMisure().getVarp();
		double s = GestoreSuitability.getInstance().getParametri(richiesta51.getParametriMifid().getCodiceBanca()).getProfiloTolleranza(richiesta51.getParametriMifid().getRischio()).getSogliaVar();
		s = s * (1 - PPEVariablesI.TOLL_MIGL_RM.doubleValue());
		s = s * (1 - getPercRect(richiesta51));
		logger.debug("soglia RM con rettifica: "+s);
		logger.debug("var ptr mantengo: " + varP);
		if (varP <= s) {
			richiesta51.setInSogliaRM(true);
			logger.debug("RM in soglia");
			return true;
		} 
		
		logger.debug("RM migl");
		return false;
	}

	@Override
	public List<? extends TitoloType> riduciDominioPerRM(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
		// When the switch is on, the input list itself is returned and isInSogliaRM is not
		// evaluated, so the request's RM flag is left untouched.
		if (PPEVariablesI.DISATTIVA_RIDUZIONE_DOMINIO_RM.booleanValue()) {
			logger.debug("Skip riduzione dominio RM");
			return listaTitoli;
		}

		boolean ptfInSoglia = isInSogliaRM(richiesta51);	//RM in soglia o migliorativo?
		List<TitoloPPE> nuovaListaTitoli = new ArrayList<>();
		double s = GestoreSuitability.getInstance().getParametri(richiesta51.getParametriMifid().getCodiceBanca()).getProfiloTolleranza(richiesta51.getParametriMifid().getRischio()).getSogliaVar();
		
		for (Iterator iterator = listaTitoli.iterator(); iterator.hasNext();) {
			TitoloPPE titoloPPE = (TitoloPPE) iterator.next();
			String codiceTitolo = titoloPPE.getCodice();
			boolean inS = false;
			boolean coperto = false;
			// A security unknown to GestoreRischio, or one without measures, stays uncovered and
			// keeps rm null, which is what the exclusion log then prints.
			Titolo titolo = GestoreRischio.getInstance().getTitolo(titoloPPE.getCodiceIsin());
			Double rm = null;
			if (titolo != null) {
				titolo.calcolaTutteMisureRischio(richiesta51.getParametriCalcolo());
				Misure misure = titolo.getMisure();
				if (misure != null) {
					coperto = true;
					rm = misure.getVarp();
					// The comparison is strict here, while the RC filter accepts a value equal to
					// the threshold.
					inS = rm < s;
				}
			}
			double[] valori = richiesta51.getMvPtfO().get(codiceTitolo);
			if (valori != null) {
				if (!ptfInSoglia && !inS || !coperto) {
					updateVincoli(richiesta51, codiceTitolo, inS, valori);
				}
				nuovaListaTitoli.add(titoloPPE);
			} else {
				if (ptfInSoglia || !ptfInSoglia && inS) {
					nuovaListaTitoli.add(titoloPPE);
				} else {
					logger.debug("Escluso titolo " + codiceTitolo + " per rm: "+rm);
				}
			}
		}
		return nuovaListaTitoli;
	}
	/**
	 * Determina gli emittenti fuori soglia di concentrazione (CONC_1SC e CONC_1C)
	 */
	private Map<String, List<String>> isInSogliaConc(Richiesta51 richiesta51) throws RiskEngineException {
		// controllo con concentrazione simultanea su tutti gli emittenti:
		// i ctv dei saldi in essere vengono sommati per emittente
		Map<String, List<String>> risultato = new HashMap<>();
		// CONC_1SC
		List<String> emittentiKO = new ArrayList<>();
		// CONC_1C
		List<String> emittentiKOC = new ArrayList<>();
		// Both lists are registered in the result map and on the request before any early return.
		// Callers therefore always find the two keys, and both lists are empty when the check is
		// skipped for professional clients or when both controls are disabled.
		risultato.put("CONC_1SC", emittentiKO);
		risultato.put("CONC_1C", emittentiKOC);
		richiesta51.setEmittentiKOConc(risultato);
		ControlloConcentrazione1 controlloConcSC = new ControlloConcentrazione1();
		ControlloConcentrazione1_C controlloConcC = new ControlloConcentrazione1_C();
		String tipoCliente = richiesta51.getParametriMifid().getParamByKey("TIPO_CLIENTE");
		// A missing ABILITA or ABILITA_C entry is treated as enabled; only an explicit "N", in any
		// letter case, disables the control.
		boolean abilita = !"N".equalsIgnoreCase(richiesta51.getInfoAggiuntive().get("ABILITA"));
		boolean abilitac = !"N".equalsIgnoreCase(richiesta51.getInfoAggiuntive().get("ABILITA_C"));
		// salto sempre per i clienti professionali
		if (RichiestaSuitability.isClienteProfessionaleDiritto(tipoCliente)) {
			logger.debug("cliente professionale, skip concentrazione emittente CONC_1SC e CONC_1C");
			return risultato;
		}
		if (logger.isDebugEnabled()) {
			if (!abilitac)
				logger.debug("disabilitato controllo concentrazione emittente CONC_1C");
			if (!abilita)
				logger.debug("disabilitato controllo concentrazione emittente CONC_1SC");
		}
		if (!abilitac && !abilita)
			return risultato;
		Map<String, Double> ctvPerEmittentiSC = new HashMap<>();
		Map<String, Double> ctvPerEmittentiC = new HashMap<>();
		// Current holdings are summed per issuer, net of redemption, by ctvSaldoPerEmittente.
		// Holdings without catalog parameters, without an issuer, or with a type not valid for
		// CONC_1SC are ignored.
		for (Saldo s : richiesta51.getPtfInEssere().getSaldi()) {
			SaldoSuitability ss = (SaldoSuitability) s;
			ParametriCatalogo1 pc = (ParametriCatalogo1) GestoreSuitability.getInstance().getParametroCatalogo(ss.getCodiceCatalogo());
			if (pc == null) {
				continue;
			}
			String emittente = pc.getEmittente();
			String tipoSC = pc.getComplessoConc();
			if (StringUtil.isStringNotEmpty(emittente) && controlloConcSC.isValido(tipoSC)) {
				double ctvSaldo = ctvSaldoPerEmittente(ss);
				//CONC_1SC
				Double sommaCtvPerEmi = ctvPerEmittentiSC.get(emittente);
				if (sommaCtvPerEmi == null) {
					sommaCtvPerEmi = 0d;
				}
				sommaCtvPerEmi = sommaCtvPerEmi + ctvSaldo;
				ctvPerEmittentiSC.put(emittente, sommaCtvPerEmi);
				//CONC_1C
				if (controlloConcC.isValido(tipoSC)) {
					Double sommaCtvPerEmiC = ctvPerEmittentiC.get(emittente);
					
					if (sommaCtvPerEmiC == null) {
						sommaCtvPerEmiC = 0d;
					}
					sommaCtvPerEmiC = sommaCtvPerEmiC + ctvSaldo;
					ctvPerEmittentiC.put(emittente, sommaCtvPerEmiC);
				}
			}
		}
		// getDenominatoreConc is evaluated even when one control is disabled, so a zero
		// denominator is reported in that case too.
		double denominatore = getDenominatoreConc(richiesta51);
		double sogliaSC = ControlloConcentrazione1.getSoglia(richiesta51.getImportoInvestibileOriginale(), richiesta51.getParametriMifid().getRischio());
		double sogliaC = ControlloConcentrazione1_C.getSoglia(richiesta51.getImportoInvestibileOriginale(), richiesta51.getParametriMifid().getRischio(), true);
		// con il controllo disabilitato la soglia non viene mai superata
		if (!abilitac) {
			sogliaC = 1000d;
		}
		if (!abilita) {
			sogliaSC = 1000d;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Controllo: CONC_1SC, soglia: " + sogliaSC);
			for (Map.Entry<String, Double> entry : ctvPerEmittentiSC.entrySet()) {
				logger.debug("\temittente: " + entry.getKey() + ", ctv: " + entry.getValue() + ", ctv/den: "
						+ (entry.getValue() / denominatore));
			}
			logger.debug("Controllo: CONC_1C, soglia: " + sogliaC);
			for (Map.Entry<String, Double> entry : ctvPerEmittentiC.entrySet()) {
				logger.debug("\temittente: " + entry.getKey() + ", ctv: " + entry.getValue() + ", ctv/den: "
						+ (entry.getValue() / denominatore));
			}
		}
		//CONC_1SC
		logger.debug("Check emittenti SC:");
		for (Map.Entry<String, Double> entry : ctvPerEmittentiSC.entrySet()) {
			double valore = entry.getValue() / denominatore;
			String emittente = entry.getKey();
			// Ratio example: an issuer with 30,000 on a denominator of 100,000 gives 0.30. Against
			// a threshold of 0.25, the issuer is added to the KO list.
			if (valore > sogliaSC) {
				logger.debug("Emittente " + emittente + " fuori soglia");
				emittentiKO.add(emittente);
			}
		}
		logger.debug("Check emittenti SC "+ (emittentiKO.isEmpty() ? "OK" : "KO"));
		//CONC_1C
		logger.debug("Check emittenti C:");
		for (Map.Entry<String, Double> entry : ctvPerEmittentiC.entrySet()) {
			double valore = entry.getValue() / denominatore;
			String emittente = entry.getKey();
			if (valore > sogliaC) {
				logger.debug("Emittente " + emittente + " fuori soglia");
				emittentiKOC.add(emittente);
			}
		}
		logger.debug("Check emittenti C "+ (emittentiKOC.isEmpty() ? "OK" : "KO"));
		return risultato;
	}

	/**
	 * Calcola il denominatore del controllo concentrazione
	 * @param richiesta 
	 * @return
	 * @throws RiskEngineException 
	 */
	public static double getDenominatoreConc(RichiestaSuitability richiesta) throws RiskEngineException {
		// The zero check goes through EngineUtils.areEqual rather than ==. The R51_DZ error guards
		// the divisions done by isInSogliaConc and isInSogliaConcComplessi.
		double denominatore = ControlloConcentrazione1.calcolaDenominatore(richiesta);
		if (EngineUtils.areEqual(denominatore, 0d)) {
			GestoreErroriAbstract.getInstance().generaEccezione("R51_DZ");
		}
		return denominatore;
	}

	/**
	 * Counts the position net of any amount to be redeemed (CTVRIM). For example, a ctv of 10,000
	 * with CTVRIM 2,000 counts as 8,000; without the property the full ctv is used.
	 */
	private double ctvSaldoPerEmittente(SaldoSuitability s) {
		Double rimborso = s.getPropertyAsDouble("CTVRIM");
		return rimborso == null ? s.getCtv() : s.getCtv() - rimborso;
	}

	/**
	 * Returns the input list unchanged when no issuer exceeds either threshold. Otherwise each
	 * candidate's issuer is looked up in the KO lists built by isInSogliaConc.
	 */
	public List<? extends TitoloType> riduciDominioPerConcentrazione(Richiesta51 richiesta51,
			List<? extends TitoloType> listaTitoli) throws RiskEngineException {
		Map<String, List<String>> esito = isInSogliaConc(richiesta51);
		List<String> emittentiKO = esito.get("CONC_1SC");
		List<String> emittentiKOC = esito.get("CONC_1C");
		if (emittentiKO.isEmpty() && emittentiKOC.isEmpty()) {
			logger.debug("Controllo concentrazione ok");
			return listaTitoli;
		}
		ControlloConcentrazione1 controlloConcSC = new ControlloConcentrazione1();
		ControlloConcentrazione1_C controlloConcC = new ControlloConcentrazione1_C();
		List<TitoloPPE> nuovaListaTitoli = new ArrayList<>();
		for (Iterator<? extends TitoloType> iterator = listaTitoli.iterator(); iterator.hasNext();) {
			TitoloPPE titoloPPE = (TitoloPPE) iterator.next();
			String codiceTitolo = titoloPPE.getCodice();
			// The temporary SaldoSuitability exists only to derive the catalog code from the
			// security code.
			SaldoSuitability ss = new SaldoSuitability();
			ss.setCodice(codiceTitolo);
			//CONC_1SC
			boolean inSSC = true;
			//CONC_1C
			boolean inSC = true;
			ParametriCatalogo1 pc = (ParametriCatalogo1) GestoreSuitability.getInstance().getParametroCatalogo(ss.getCodiceCatalogo());
			// Candidates without catalog parameters are left out of the result without a log line.
			if (pc == null) {
				continue;
			}
			String emittente = pc.getEmittente();
			String tipoSC = pc.getComplessoConc();
			// As in isInSogliaConc, CONC_1C is checked only for types valid for CONC_1SC. Any
			// other type keeps both flags true and passes.
			if (controlloConcSC.isValido(tipoSC)) {
				//CONC_1SC
				inSSC = !emittentiKO.contains(emittente);
				if (controlloConcC.isValido(tipoSC)) {
					//CONC_1C
					inSC = !emittentiKOC.contains(emittente);
				}
			}
			boolean inSoglia = inSSC && inSC;
			double[] valori = richiesta51.getMvPtfO().get(codiceTitolo);
			if (valori != null) {
				// Securities in the original mapping always go through updateVincoli, which caps
				// them only when inSoglia is false.
				updateVincoli(richiesta51, codiceTitolo, inSoglia, valori);
				nuovaListaTitoli.add(titoloPPE);
			} else {
			if (inSoglia) {
				nuovaListaTitoli.add(titoloPPE);
			} else {
				logger.debug("Escluso titolo " + codiceTitolo + " per concentrazione su emittente " + emittente);
			}
			}
		}
		return nuovaListaTitoli;
	}

	/**
	 * Se il controllo operatività polizze è abilitato esclude le polizze con codice ARCAU
	 */
	public List<? extends TitoloType> riduciDominioPolizze(Richiesta51 richiesta51,
			List<? extends TitoloType> listaTitoli) throws RiskEngineException {
		// The filter runs only when the flag is "S" in any letter case; a missing flag leaves the
		// list unchanged. Candidates without catalog parameters are dropped without a log line.
		String controlloPolizzeAbilitato = richiesta51.getInfoAggiuntive().get("CONTROLLO_OPERATIVITA_POLIZZE_ENABLED");
		if (!"S".equalsIgnoreCase(controlloPolizzeAbilitato)) {
			logger.debug("Skip controllo polizze");
			return listaTitoli;
		}
		List<TitoloPPE> nuovaListaTitoli = new ArrayList<>();
		for (Iterator<? extends TitoloType> iterator = listaTitoli.iterator(); iterator.hasNext();) {
			TitoloPPE titoloPPE = (TitoloPPE) iterator.next();
			String codiceTitolo = titoloPPE.getCodice();
			SaldoSuitability ss = new SaldoSuitability();
			ss.setCodice(codiceTitolo);
			ParametriCatalogo1 pc = (ParametriCatalogo1) GestoreSuitability.getInstance().getParametroCatalogo(ss.getCodiceCatalogo());
			if (pc == null) {
				continue;
			}
			if (!pc.isPolizza()) {
				nuovaListaTitoli.add(titoloPPE);
			} else {
				// Se il codice è ARCAU va escluso
				if (pc.getCodice() != null && pc.getCodice().contains("ARCAU")) {
					double[] valori = richiesta51.getMvPtfO().get(codiceTitolo);
					if (valori != null) {
						updateVincoli(richiesta51, codiceTitolo, false, valori);
						nuovaListaTitoli.add(titoloPPE);
					} else {
					logger.debug("Escluso titolo " + codiceTitolo + ": polizza");
					}
				} else {
					nuovaListaTitoli.add(titoloPPE);
				}
			}
		}
		return nuovaListaTitoli;
	}

	/**
	 * When complex-product concentration is within threshold, the input list is returned as is.
	 * Otherwise every complex security counts as out of threshold: held ones are capped and new
	 * ones are dropped.
	 */
	@Override
	public List<? extends TitoloType> riduciDominioPerConcentrazioneComplessa(Richiesta51 richiesta51,
			List<? extends TitoloType> listaTitoli) throws RiskEngineException {
		if (isInSogliaConcComplessi(richiesta51)) {
			return listaTitoli;
		}
		List<TitoloPPE> nuovaListaTitoli = new ArrayList<>();
		for (Iterator<? extends TitoloType> iterator = listaTitoli.iterator(); iterator.hasNext();) {
			TitoloPPE titoloPPE = (TitoloPPE) iterator.next();
			String codiceTitolo = titoloPPE.getCodice();
			SaldoSuitability ss = new SaldoSuitability();
			ss.setCodice(codiceTitolo);
			ParametriCatalogo1 pc = (ParametriCatalogo1) GestoreSuitability.getInstance().getParametroCatalogo(ss.getCodiceCatalogo());
			if (pc == null) {
				continue;
			}
			boolean inS = !ControlloRischioConcentrazioneComplessi1.isTitoloComplesso(pc);
			
			double[] valori = richiesta51.getMvPtfO().get(codiceTitolo);
			if (valori != null) {
				updateVincoli(richiesta51, codiceTitolo, inS, valori);
				nuovaListaTitoli.add(titoloPPE);
			} else {
			if (inS) {
				nuovaListaTitoli.add(titoloPPE);
			} else {
				logger.debug("Escluso titolo " + codiceTitolo + " per concentrazione complessi");
			}
		}
		}
		return nuovaListaTitoli;
	}

	/**
	 * Controlla che l'azione di mantenimento non vada oltre l'orizzonte
	 * temporale Cerca se c'è quel codice titolo nel file catalogo titoli; se lo
	 * trova controlla che abbia un Illiquido uguale a 1
	 */
	@Override
	public List<? extends TitoloType> riduciDominioPerLiq(Richiesta51 richiesta51,
			List<? extends TitoloType> listaTitoli) {
		// A security is checked against the horizon only when its catalog illiquid value is 1. In
		// that case its bucket, parsed as a number, must not exceed the client's prevailing
		// horizon. For example, a horizon of 5 with a bucket of 7 excludes a new security and caps
		// a held one.
		List<TitoloPPE> nuovaListaTitoli = new ArrayList<>();
		double hpPrevalente = richiesta51.getParametriMifid().getHpPrevalente();
		for (TitoloType titolo : listaTitoli) {
			String codice = titolo.getCodice(); 
			SaldoSuitability ss = new SaldoSuitability();
			ss.setCodice(codice);
			ParametriCatalogo1 pc = (ParametriCatalogo1) GestoreSuitability.getInstance().getParametroCatalogo(ss.getCodiceCatalogo());
			// Unlike the other filters, a missing catalog entry is logged here before the security
			// is dropped.
			if (pc == null) {
				logger.debug("Escluso titolo " + codice + " (catalogoTitoli.csv == null)");
				continue;
			}
			if (pc.getIlliquido() == 1) {
				if (pc.isPolizza()) {
					// Illiquid policies skip the horizon comparison and are kept whenever the
					// policy control is not enabled for the request.
					if (!ControlloOrizzonteTemporale.controlloPolizzeAbilitato(richiesta51)) {
						nuovaListaTitoli.add((TitoloPPE) titolo);
						continue;
					}
				}
					//se colonna illiquido del CatalogoTitoli.csv è uguale a 1 va confrontata con l'orizzonte temporale
				double bucketTitolo = Double.parseDouble(pc.getBucket());
				if (hpPrevalente >= bucketTitolo) {
					nuovaListaTitoli.add((TitoloPPE) titolo);
				} else {
					double[] valori = richiesta51.getMvPtfO().get(codice);
					if (valori != null) {
						updateVincoli(richiesta51, codice, false, valori);
						nuovaListaTitoli.add((TitoloPPE) titolo);
					} else {
						logger.debug("Escluso titolo " + codice + " hp: " + bucketTitolo);
					}
				}
			} else {
				nuovaListaTitoli.add((TitoloPPE) titolo);
			}
		}
		return nuovaListaTitoli;
	}
	
	/**
	 * Riaggiusta i vincoli di MatrixExtractor se il titolo era in originale
	 * @param richiesta51
	 * @param codiceTitolo
	 * @param inS
	 * @param valori
	 */
	protected void updateVincoli(Richiesta51 richiesta51, String codiceTitolo, boolean inS, double[] valori) {
		// Acts only for securities out of threshold that also appear in the current holdings. The
		// maximum in valori[1] becomes the smaller of itself and the current weight. For example,
		// a holding of 20,000 on an investable amount of 100,000 gives 0.2, so a maximum of 0.35
		// drops to 0.2. The array is changed in place, so the later put stores the same array.
		if (!inS) {
			Double ctv = richiesta51.getCtvTitoliInPtfInEssere().get(codiceTitolo);
			if (ctv != null) {
				double p = ctv / richiesta51.getParametriPicking().getImportoInvestibile();
				valori[1] = Math.min(p, valori[1]);
				richiesta51.getMvPtfO().put(codiceTitolo, valori);
				logger.debug("aggiornato vincolo su titolo " + codiceTitolo + " settato massimo=" + valori[1]);
			}
		}
	}
	
	public boolean isInSogliaConcComplessi(Richiesta51 richiesta51) throws RiskEngineException {
		// The match is case-sensitive, unlike the ABILITA flags in isInSogliaConc, which use
		// equalsIgnoreCase.
		if ("N".equals(richiesta51.getInfoAggiuntive().get("ABILITA_C_C"))) {
			richiesta51.setInSogliaConcComplessi(true);
			logger.debug("skip controllo concentrazione complessi");
			return true;
		}
		double soglia = ControlloRischioConcentrazioneComplessi1.getSoglia(richiesta51.getImportoInvestibileOriginale(), richiesta51.getParametriMifid().getRischio());

		PtfIsr ptfTest = determinaPtfTestConFittizio(richiesta51)[0];
		// Complex products are measured on the test portfolio, which includes the fictitious
		// position. The denominator is the same one used for issuer concentration.
		double ctvTotaleProdottiComplessi = ControlloRischioConcentrazioneComplessi1.calcolaCtvTotaleProdottiComplessi(ptfTest.getSaldi());
		double denominatore = getDenominatoreConc(richiesta51);
		double percentualeComplessi = ctvTotaleProdottiComplessi / denominatore;

		logger.debug("Concentrazione complessi soglia: " + soglia);
		logger.debug("ctvTotaleProdottiComplessi: " + ctvTotaleProdottiComplessi);
		logger.debug("percentualeComplessi: " + percentualeComplessi);
		// A share equal to the threshold still passes; only a share strictly above it sets the
		// request's flag to false.
		if (percentualeComplessi > soglia) {
			logger.debug("Controlllo complessi KO");
			richiesta51.setInSogliaConcComplessi(false);
			return false;
		}
		logger.debug("Controlllo complessi OK");
		richiesta51.setInSogliaConcComplessi(true);
		return true;
	}

	@Override
	public boolean isInSogliaLiq(Richiesta51 richiesta51) {
		// liquidità ad orizzonte temporale: da rivedere
		richiesta51.setInSogliaLiq(true);
		return true;
	}

	/**
	 * determina la RichiestaSuitability a partire dalla RichiestaPPE Esclude i
	 * titoli esclusi dal controllo di rischio (ad esempio i contratti) Aggiunge un
	 * risk free con il ctv non coperto
	 * 
	 * @param richiesta51
	 * @return
	 */
	protected RichiestaSuitability determinaRichiestaTestRischioLiquidita(Richiesta51 richiesta51) {
		// Starts from determinaPtfTest rather than the fictitious variant, and copies its
		// positions into a new portfolio. A parallel delta portfolio gets a zero-valued position
		// for each code.
		PtfIsr ptfTest = determinaPtfTest(richiesta51);
		PtfIsr ptfTestLiq = new PtfIsr();
		for (Iterator iterator = ptfTest.getSaldi().iterator(); iterator.hasNext();) {
			SaldoSuitability saldo = (SaldoSuitability) iterator.next();
			ptfTestLiq.add(saldo);
		}
		double sum = 0.00;
		PtfIsr ptfDelta = new PtfIsr();
		for (Iterator iterator = ptfTest.getSaldi().iterator(); iterator.hasNext();) {
			SaldoSuitability saldo = (SaldoSuitability) iterator.next();
			SaldoSuitability saldoDelta = new SaldoSuitability();
			saldoDelta.setCodice(saldo.getCodiceCompleto());
			saldoDelta.setCtv(0d);
			saldoDelta.setValoreRichiesta(0d);
			saldoDelta.setQuantita(0d);
			saldoDelta.trovaTitolo();
			ptfDelta.add(saldoDelta);
			sum += saldo.getCtv();
		}
		// The investable amount not covered by the positions goes to the risk-free ISIN. For
		// example, 100,000 investable with 85,000 held adds 15,000. When holdings reach or exceed
		// the amount, the max clamps it to 0 and no risk-free position is added.
		double ctv = Math.max(richiesta51.getParametriPicking().getImportoInvestibile() - sum, 0d);
		// il ctv non coperto viene assegnato al titolo risk free
		if (ctv > 0) {
			String codiceTitoloTest = PPEVariablesI.ISIN_RISK_FREE.getValue();
			SaldoSuitability saldo = new SaldoSuitability();
			saldo.setCodice(codiceTitoloTest);
			saldo.setCtv(ctv);
			saldo.setValoreRichiesta(ctv);
			saldo.setQuantita(0d);
			saldo.trovaTitolo();
			ptfTestLiq.add(saldo);
			SaldoSuitability saldoDelta = new SaldoSuitability();
			saldoDelta.setCodice(codiceTitoloTest);
			saldoDelta.setCtv(0d);
			saldoDelta.setValoreRichiesta(0d);
			saldoDelta.setQuantita(0d);
			saldoDelta.trovaTitolo();
			ptfDelta.add(saldoDelta);
		}
		// Risk, ISR and statistics measures are computed on both portfolios before they are
		// attached to the request, using the default ISR grouping type.
		ptfTestLiq.calcolaTutteMisureRischio(richiesta51.getParametriCalcolo());
		ptfTestLiq.calcolaTutteMisureIsr(richiesta51.getParametriCalcolo(), GestoreIsr.getInstance().getTipologiaRaggruppamentoDefault());
		ptfTestLiq.calcolaStatistiche();
		ptfDelta.calcolaTutteMisureRischio(richiesta51.getParametriCalcolo());
		ptfDelta.calcolaTutteMisureIsr(richiesta51.getParametriCalcolo(), GestoreIsr.getInstance().getTipologiaRaggruppamentoDefault());
		ptfDelta.calcolaStatistiche();
		RichiestaSuitability richiesta = new Richiesta31();
		richiesta.setPtf(ptfTestLiq);
		// The same object serves as both current and original portfolio, so any change made
		// through one reference is seen through the other.
		richiesta.setPtfOriginale(ptfTestLiq);
		richiesta.setPtfDelta(ptfDelta);
		richiesta.setParametriMifid(richiesta51.getParametriMifid());
		return richiesta;
	}

	@Override
	public List<? extends TitoloType> riduciDominioPerRischioLiquidita(Richiesta51 richiesta51,
			List<? extends TitoloType> listaTitoli) {
		// liquidità ad orizzonte temporale: da rivedere
		return null;
	}
	
	/**
	 * percentuale di rettifica delle soglie, non applicata ai clienti professionali di diritto
	 * @param richiesta
	 * @return
	 */
	public double getPercRect(RichiestaSuitability richiesta) {
		// Reads percRectSoglie as a percentage and returns it as a fraction, so "5" gives 0.05.
		// The value is 0 when the parameter is absent or the client is a professional client by
		// right. The RC and RM checks use it to lower their thresholds.
		String tipoCliente = richiesta.getParametriMifid().getParamByKey("TIPO_CLIENTE");
		String percRectString = richiesta.getParametriMifid().getParamByKey("percRectSoglie");
		double percRect = 0d;

		if (percRectString != null && !RichiestaSuitability.isClienteProfessionaleDiritto(tipoCliente)) {
			percRect = Double.parseDouble(percRectString) / 100;
		}

		return percRect;
	}
}
