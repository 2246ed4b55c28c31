/*
 * Base class for the improving-proposal managers: subclasses decide the threshold checks and
 * domain reductions, while this class builds the test portfolios they share. determinaPtfTest
 * derives a capped test portfolio from a Richiesta51 and caches it on the request.
 * determinaDeltaNullo and determinaPtfTestConFittizio build on that portfolio, and
 * creaRichiestaSuitabilityDaPtf wraps the resulting array into a suitability request. The instance
 * is created by GestoreMigliorativeFactory when the class loads, and after cleanUp it is rebuilt
 * and registered with StackGestori on the next getInstance call.
 */
package it.eltavan.ppe.gestori.model;

import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.ppe.gestori.factory.GestoreMigliorativeFactory;
import it.eltavan.utility.engines.StackGestori;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.suitabilityEngine.model.Richiesta31;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.utility.RiskEngineException;

public abstract class GestoreMigliorativeAbstract {

	private static volatile GestoreMigliorativeAbstract instance;
	
	static {
		instance = GestoreMigliorativeFactory.getInstance().getGestoreMigliorativeImpl();
	}
	
	public static GestoreMigliorativeAbstract getInstance() {
		if (instance == null) {
			synchronized (GestoreMigliorativeAbstract.class) {
				if (instance == null) {
					instance = GestoreMigliorativeFactory.getInstance().getGestoreMigliorativeImpl();
				}
			}
			StackGestori.getInstance().inserisciGestore(instance);
		}
		return instance;
	}
	
	public abstract boolean isInSogliaRM(Richiesta51 richiesta);
	
	public abstract boolean isInSogliaRC(Richiesta51 richiesta);
	
	public abstract boolean isInSogliaLiq(Richiesta51 richiesta);
	
	public abstract List<? extends TitoloType> riduciDominioPerRM(Richiesta51 richiesta, List<? extends TitoloType> dominio);

	public abstract List<? extends TitoloType> riduciDominioPerRC(Richiesta51 richiesta, List<? extends TitoloType> dominio);

	public abstract List<? extends TitoloType> riduciDominioPerLiq(Richiesta51 richiesta, List<? extends TitoloType> dominio);

	public abstract List<? extends TitoloType> riduciDominioPerConcentrazioneComplessa(Richiesta51 richiesta51, List<? extends TitoloType> dominio) throws RiskEngineException;

	public abstract List<? extends TitoloType> riduciDominioPerRischioLiquidita(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoliRischiLiq);
	
	public static void cleanUp() {
		instance = null;
	}
	
	/**
	 * Returns the cached portfolio when the request already has one, so once this method has run,
	 * later changes to the request's inputs are not picked up here.
	 */
	public PtfIsr determinaPtfTest(Richiesta51 richiesta) {
		PtfIsr ptfTest = richiesta.getPtfTest();
		if (ptfTest != null) {
			return ptfTest;
		}
		ptfTest = new PtfIsr();
		
		for (Iterator iterator = richiesta.getMvPtfO().keySet().iterator(); iterator.hasNext();) {
			String key = (String) iterator.next();
			double[] valori = richiesta.getMvPtfO().get(key);
			Double ctvO = richiesta.getCtvTitoliInPtfInEssere().get(key);
			SaldoSuitability s = richiesta.getSaldiInPtfInEssere().get(key);
			Integer illiquido = s != null && s.getIlliquido() != null ? s.getIlliquido() : 0;
			Integer dataInizio = s != null && s.getDataInizio() != null ? s.getDataInizio() : 0;
			
			double ctvOd = (ctvO == null) ? 0.0 : ctvO;
			// Each position is capped at its weight times the investable amount: ctv 1000 with
			// valori[0] 0.05 and an amount of 10000 gives min(1000, 500) = 500. A key with no
			// current value starts from 0.0.
			double ctv = Math.min(ctvOd, valori[0] * richiesta.getParametriPicking().getImportoInvestibile());
			// Without a current balance, the quantity is 0 and no requested value is set;
			// illiquido and dataInizio default to 0.
			double qta = (s == null) ? 0.0 : GestorePPEUtils.getNewQty(s , ctvOd, ctv, s.getQuantita());
			SaldoSuitability saldo = new SaldoSuitability(key, ctv, qta, illiquido, dataInizio, null);
			
			if (s != null) {
				saldo.setValoreRichiesta(GestoreTitoliAbstract.getInstance().getVR(key, ctv, qta));
			}
					
			// Positions without a current balance get an empty list instead of null.
			saldo.setProperties(s == null ? new ArrayList<>() : s.getProperties());
			ptfTest.add(saldo);
		}
		
		richiesta.setPtfTest(ptfTest);
		
		return ptfTest;
	}
	
	/**
	 * Works on clones so the cached test portfolio keeps its values. Each clone has its value,
	 * requested value and quantity set to zero and is then re-resolved with trovaTitolo.
	 */
	protected PtfIsr determinaDeltaNullo(Richiesta51 richiesta51) {
		PtfIsr ptfTest = determinaPtfTest(richiesta51);
		
		PtfIsr ptfTestLiq = new PtfIsr();
		for (Iterator iterator = ptfTest.getSaldi().iterator(); iterator.hasNext();) {
			SaldoSuitability saldo = (SaldoSuitability) iterator.next();
			SaldoSuitability saldoDelta = (SaldoSuitability) saldo.clone();
			saldoDelta.setCtv(0.0);
			saldoDelta.setValoreRichiesta(0.0);
			saldoDelta.setQuantita(0.0);
			saldoDelta.trovaTitolo();
			ptfTestLiq.add(saldoDelta);
		}
		return ptfTestLiq;
	}
	
	/**
	 * Expects at least three portfolios in the order original, delta, current, which is the order
	 * determinaPtfTestConFittizio returns.
	 */
	protected RichiestaSuitability creaRichiestaSuitabilityDaPtf(Richiesta51 richiesta51, PtfIsr[] ptfs) {
		RichiestaSuitability richiesta = new Richiesta31();
		richiesta.setPtfOriginale(ptfs[0]);
		richiesta.setPtfDelta(ptfs[1]);
		richiesta.setPtf(ptfs[2]);
		richiesta.setParametriMifid(richiesta51.getParametriMifid());
		return richiesta;
	}
	
	/**
	 * Costruisce il ptf test aggiungendo un titolo fittizio di valore pari alla differenza
	 * (se positiva) tra l'importo investibile originale e il valore del ptf test;
	 * il ptf delta contiene gli stessi titoli con valori nulli.
	 * @param richiesta51 
	 */
	protected PtfIsr[] determinaPtfTestConFittizio(Richiesta51 richiesta51) {
		PtfIsr ptfTest = determinaPtfTest(richiesta51);
		
		PtfIsr ptfTestLiq = new PtfIsr();
		// Copies the references rather than the balances, so the cached test portfolio itself
		// never receives the fictitious entry.
		for (Iterator iterator = ptfTest.getSaldi().iterator(); iterator.hasNext();) {
			SaldoSuitability saldo = (SaldoSuitability) iterator.next();
			ptfTestLiq.add(saldo);
		}
		
		PtfIsr ptfDelta = new PtfIsr();
		for (Iterator iterator = ptfTest.getSaldi().iterator(); iterator.hasNext();) {
			SaldoSuitability saldo = (SaldoSuitability) iterator.next();
			SaldoSuitability saldoDelta = new SaldoSuitability();
			saldoDelta.setCodice(saldo.getCodiceCompleto());
			saldoDelta.setCtv(0.0);
			saldoDelta.setValoreRichiesta(0.0);
			saldoDelta.setQuantita(0.0);
			saldoDelta.trovaTitolo();
			ptfDelta.add(saldoDelta);
		}
		
		// With an original amount of 10000 and a test portfolio worth 9200, the fictitious
		// position is 800; at 10500 the difference is clamped to 0 and nothing is added.
		double ctvTitoloTest = Math.max(richiesta51.getImportoInvestibileOriginale() - GestorePortafogliSE.getCtvPtf(ptfTest), 0.0);
		if (ctvTitoloTest > 0.0) {
			String codiceTitoloTest = PPEVariablesI.ISIN_FITTIZIO.getValue();
			SaldoSuitability saldo = new SaldoSuitability();
			saldo.setCodice(codiceTitoloTest);
			saldo.setCtv(ctvTitoloTest);
			saldo.setValoreRichiesta(ctvTitoloTest);
			saldo.setQuantita(0.0);
			saldo.trovaTitolo();
			ptfTestLiq.add(saldo);
			SaldoSuitability saldoDelta = new SaldoSuitability();
			saldoDelta.setCodice(codiceTitoloTest);
			saldoDelta.setCtv(0.0);
			saldoDelta.setValoreRichiesta(0.0);
			saldoDelta.setQuantita(0.0);
			saldoDelta.trovaTitolo();
			ptfDelta.add(saldoDelta);
		}
		
		// Slots 0 and 2 hold the same portfolio object, so the original and current portfolios of
		// the suitability request are identical.
		PtfIsr [] ptfs = new PtfIsr[3];
		ptfs[0] = ptfTestLiq;
		ptfs[1] = ptfDelta;
		ptfs[2] = ptfTestLiq;
		return ptfs;
	}
}
