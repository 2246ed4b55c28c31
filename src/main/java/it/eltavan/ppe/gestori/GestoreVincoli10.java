/*
 * Builds linear constraints (VincoloPPE) for a picking request and appends them to the caller's
 * list. Along the way it reads, and sometimes rewrites, thresholds held in Richiesta51 and
 * ParametriSessionePicking. The market-risk and credit-risk builders first check whether the
 * request is within threshold; if it is not, they recompute the threshold from portfolio data and
 * store it back into the session parameters before using it as the limit. caricaVincoloEsplicito
 * turns one extended constraint into one or two VincoloPPE. lvconcCompl feeds it one generated
 * constraint per complexity class, so those constraints get the same unit and delta handling.
 * Coefficient arrays come from calcola methods of the superclass chain.
 */
package it.eltavan.ppe.gestori;

import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.utility.engines.EngineUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.ItemVincolo;
import eltavan.riskEngine.ppe.model.ParametriSessionePicking;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.model.VincoloEsteso;
import eltavan.riskEngine.ppe.model.VincoloPPE;
import eltavan.riskEngine.ppe.supplier.SupplierPPE;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.ComplessitaTitoloI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo10;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloRischioConcentrazioneComplessi10;
import eltavan.utility.RiskEngineException;

public class GestoreVincoli10 extends GestoreVincoli9{
	private final static Logger LOGGER = Logger.getLogger(GestoreVincoli10.class);


	/**
	 * Stores the pair [minp, maxp] under codiceCompleto in the request's map, replacing any
	 * earlier pair for that code.
	 */
	@Override
	public void updMapVptfo(Richiesta51 richiesta51,String codiceCompleto,double minp,double maxp) {
		double[]valori=new double[]{minp,maxp};
		richiesta51.getMvPtfO().put(codiceCompleto,valori);
	}
	
	/**
	 * This overload, which takes no bounds, leaves the map unchanged.
	 */
	@Override
	public void updMapVptfo(Richiesta51 richiesta51,String codiceCompleto) {
	}

	@Override
	public void lvcvar(Richiesta51 richiesta51,List<VincoloPPE> listaVincoli, ParametriSessionePicking parametri, Map<Integer, TitoloType> p2t) {
		// Turns the percentage into a fraction: for example, 5 becomes 0.05.
		double s = parametri.getRischioMercato()/100;
		if (!richiesta51.isInSogliaRM()) {
			// ricalcolo soglia
			double cVarFisso = 0;
			double pesiFissi = 0;
			double cVarMin = Double.MAX_VALUE;
			p2t.values();
			// Every value of p2t is cast to TitoloPPE, so any other TitoloType here raises
			// ClassCastException.
			for (Iterator iterator = p2t.values().iterator(); iterator.hasNext();) {
				TitoloPPE titoloPPE = (TitoloPPE) iterator.next();
				double min = titoloPPE.getMin();
				double max = titoloPPE.getMax();
				// Titles whose min or max equals -1 are left out. Of the remaining titles, only
				// those with a positive min add to the fixed part.
				if (!EngineUtils.areEqual(min, -1) && !EngineUtils.areEqual(max, -1)) {
					cVarMin = Math.min(cVarMin, titoloPPE.getCvar());
					if (min > 0) {
						cVarFisso += titoloPPE.getCvar() * min;
						pesiFissi += min;
					}
				}
			}
			// Fixed titles contribute their own cvar weighted by min, and the remaining weight
			// keeps the old threshold. For example, s 0.05 with one title of min 0.2 and cvar 0.1
			// gives 0.02 + 0.8 * 0.05 = 0.06.
			s = cVarFisso + (1 - pesiFissi) * s;
			// Later readers of parametri see this recomputed value instead of the original
			// setting.
			parametri.setRischioMercato(s); 
		}
		VincoloPPE vincoloPPE = new VincoloPPE();
		vincoloPPE.setTipoVincolo(2);
		vincoloPPE.setTipoConfronto(1);
		// The limit is the threshold scaled by COEFFICIENTE_CONVERSIONE_VAR. It uses constraint
		// type 2 and comparison 1, the same comparison the max constraints below use.
		vincoloPPE.setLimite(PPEVariablesI.COEFFICIENTE_CONVERSIONE_VAR.doubleValue()*s);
		double[] valori = calcolaValoriVincoloCvar(p2t);
		vincoloPPE.setValori(valori);
		listaVincoli.add(vincoloPPE);
	}

	@Override
	public void lvc(Richiesta51 richiesta51,List<VincoloPPE> listaVincoli, ParametriSessionePicking parametri,
			Map<Integer, TitoloType> p2t) {
		double s = parametri.getRischioCredito();
		if (!richiesta51.isInSogliaRC()) {
			// ricalcolo soglia
			PtfIsr ptf = richiesta51.getPtfInEssere();
			// Risk measures are computed before processaPtf, and both run before the aggregate
			// value is read. The supplier must be a SupplierPPE, or the cast fails.
			ptf.calcolaMisureRischio(richiesta51.getParametriCalcolo());
			((SupplierPPE) richiesta51.getSupplier()).processaPtf(ptf, richiesta51.getParametriCalcolo(), richiesta51.getTipologiaRaggruppamento());
			// The recomputed threshold is the portfolio's own el1y_perc_se, and it is written back
			// into parametri.
			s = ptf.getMisureIsrAggregazione().getEl1y_perc_se();
			parametri.setRischioCredito(s); 
			
		}
		// Builds the credit constraint with type 3, comparison 1, limit s and coefficients from
		// calcolaValoriVincoloCredito.
		VincoloPPE vincoloPPE = new VincoloPPE();
		vincoloPPE.setTipoVincolo(3);
		vincoloPPE.setTipoConfronto(1);
		vincoloPPE.setLimite(s);
		double[] valori = calcolaValoriVincoloCredito(p2t);
		vincoloPPE.setValori(valori);
	}
	
	@Override
	public void caricaVincoloEsplicito(Richiesta51 richiesta51, double ctvMantengoSuVincolo, List<VincoloPPE> listaVincoliPPE, VincoloEsteso vincolo,
			Map<String, Integer> mappaTitoli2Posizioni, double importoInvestibile,boolean vincoloStrategia)throws RiskEngineException {
		// vincoloStrategia selects which superclass method turns the items into a coefficient
		// array over the positions in mappaTitoli2Posizioni.
		double[] valori = !vincoloStrategia?calcolaValoriDaVincoloA(vincolo.getItems(), mappaTitoli2Posizioni):calcolaValoriDaVincoloB(vincolo.getItems(), mappaTitoli2Posizioni);
		
		// A positive minimum over an all-zero coefficient array cannot be met, so the error
		// manager is asked to raise VINCOLO_INCOERENTE.
		if (vincolo.getMin() > 0 && areAllElementsZeroEqual(valori)) {
			GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.VINCOLO_INCOERENTE);
		}

		String unita = vincolo.getUnita();

		String tipo = vincolo.getTipo();
		// Only a DELTA type uses the original investable amount and adds the kept amount. Any
		// other type, or a null type, uses importoInvestibile and adds 0.
		boolean delta = tipo != null && tipo.equalsIgnoreCase("DELTA");
		double ii = delta ? richiesta51.getImportoInvestibileOriginale() : importoInvestibile;
		
		double ctvManVinc = delta?ctvMantengoSuVincolo:0;
		int tipoVincolo;
		// A reiteraVincolo of 1 gives type 1; any other value gives type 0.
		if (vincolo.getReiteraVincolo() == 1)
			tipoVincolo = 1;
		else
			tipoVincolo = 0;
		// The bounds are compared exactly. Different bounds give a min constraint (comparison 2)
		// plus a max constraint (comparison 1); equal bounds give one equality constraint
		// (comparison 0). Every constraint built here shares the same valori array.
		if (vincolo.getMin() != vincolo.getMax()) {
			// 2 vincoli
			// MIN
			VincoloPPE vincoloMin = new VincoloPPE();
			double limite = vincolo.getMin();
			// An EURO limit becomes a share of ii, capped at 1. For example, DELTA with min 20000,
			// kept amount 5000 and ii 100000 gives 25000 / 100000 = 0.25. Other units are used as
			// given. If ii is 0, the division yields NaN or infinity.
			if (unita != null && unita.equalsIgnoreCase("EURO") ){
				limite = (Math.min(limite+ctvManVinc,ii))/ii;
			}
			vincoloMin.setLimite(limite);
			vincoloMin.setTipoConfronto(2);
			vincoloMin.setTipoVincolo(tipoVincolo);
			vincoloMin.setValori(valori);
			listaVincoliPPE.add(vincoloMin);
			// MAX
			VincoloPPE vincoloMax = new VincoloPPE();
			limite = vincolo.getMax(); 
			if (unita != null && unita.equalsIgnoreCase("EURO") ){
				limite = Math.min(limite + ctvManVinc,ii)/ii;
			}
			vincoloMax.setLimite(limite);
			vincoloMax.setTipoConfronto(1);
			vincoloMax.setTipoVincolo(tipoVincolo);
			vincoloMax.setValori(valori);
			listaVincoliPPE.add(vincoloMax);
		} else {// 1 vincolo
			VincoloPPE vincoloEq = new VincoloPPE();
			double limite = vincolo.getMin();
			if (unita != null && unita.equalsIgnoreCase("EURO") ){
				limite = Math.min(limite + ctvManVinc,ii)/ii;
			}			
			vincoloEq.setLimite(limite);
			vincoloEq.setTipoConfronto(0);
			vincoloEq.setTipoVincolo(tipoVincolo);
			vincoloEq.setValori(valori);
			listaVincoliPPE.add(vincoloEq);
		}
	}
	
	@Override
	public void lvconcCompl(Richiesta51 richiesta51,
			List<VincoloPPE> listaVincoli, Map<Integer, TitoloType> p2t,
			Map<String, Integer> mappaTitoli2Posizioni) throws RiskEngineException {
		// Cumulative thresholds per complexity class, derived from the client's espCon and the
		// original investable amount.
		double [] soglie = ControlloRischioConcentrazioneComplessi10.getSoglieCumulate(richiesta51.getParametriMifid().getEspCon(), richiesta51.getImportoInvestibileOriginale());
		
		// When the current portfolio is outside the thresholds, each threshold is raised to the
		// larger of itself and the portfolio's cumulative value at the same index. This needs
		// soglieOrig to be at least as long as soglie.
		if(!richiesta51.isInSogliaConcComplessi()){
			LOGGER.debug("ptf old non adeguato, rilasso soglie");
			double [] soglieOrig = ControlloRischioConcentrazioneComplessi10.getCumulatePtf(richiesta51.getPtfInEssere().getSaldi());
			for (int i = 0; i < soglie.length; i++) {
				soglie[i] = Math.max(soglie[i], soglieOrig[i]);
			}
		}
		LOGGER.debug("soglie per vincoli: "+Arrays.toString(soglie));
		List<SaldoSuitability> listaSaldi = new ArrayList<SaldoSuitability>();
		// Only the code is set on each balance; it serves here to reach the catalogue code below.
		for(String codiceCompleto : mappaTitoli2Posizioni.keySet()){
			SaldoSuitability saldo = new SaldoSuitability();
			saldo.setCodice(codiceCompleto);
			listaSaldi.add(saldo);
		}
	
		List<ComplessitaTitoloI> listaClassiComplessita = ControlloRischioConcentrazioneComplessi10.getListaComplessita();
		// Index 0 is skipped, and a threshold equal to 1 adds no constraint. Index i also selects
		// the complexity class, so the class list must be at least as long as soglie.
		for (int i = 1; i < soglie.length; i ++) {
			if (!EngineUtils.areEqual(soglie[i], 1)) {
				ComplessitaTitoloI compl = listaClassiComplessita.get(i);
				int complMin = Integer.parseInt(compl.getCodice());
				
				List <ItemVincolo> items = new ArrayList<ItemVincolo>();
				
				for(SaldoSuitability s : listaSaldi){
					
					ParametriCatalogo10 pc = (ParametriCatalogo10) GestoreSuitability.getInstance().getParametroCatalogo(s.getCodiceCatalogo());
					// Titles with no catalogue entry, or with a complexity below the class code,
					// are left out. Class i therefore covers every title at that complexity or
					// above.
					if(pc == null || Integer.parseInt(pc.getComplessita()) < complMin )
						continue;
					ItemVincolo itemVincolo = new ItemVincolo();
					itemVincolo.setAttributo("ISIN");
					itemVincolo.setValore(s.getCodiceCatalogo());
					items.add(itemVincolo);
				}
				// A class with no titles adds nothing. Otherwise a PERC constraint from 0 to
				// soglie[i] is loaded with no kept amount and non-strategy coefficients; a
				// threshold of 0 makes min equal max and yields a single equality constraint at 0.
				if(!items.isEmpty()){
					VincoloEsteso vincolo = new VincoloEsteso();
					vincolo.setItems(items);
					vincolo.setMin(0);
					vincolo.setMax(soglie[i]);
					vincolo.setTipo("NEW");
					vincolo.setUnita("PERC");
					caricaVincoloEsplicito(richiesta51, 0, listaVincoli, vincolo, mappaTitoli2Posizioni,
							richiesta51.getParametriPicking().getImportoInvestibile(), false);
				}
				
				
			}
		}
		
	}
	
}
