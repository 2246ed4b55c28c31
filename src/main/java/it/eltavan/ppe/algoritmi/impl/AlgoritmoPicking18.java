/*
 * Prepares and runs portfolio picking for a type-51 request. eseguiPrePicking runs first: it loads
 * any preferential catalogue, builds the portfolio of positions to keep, runs the preliminary
 * checks, resolves the effective strategy and attaches a picking session to the request.
 * eseguiPicking then reads that session back, runs the configured optimizer on it and logs elapsed
 * time from the start value that eseguiPrePicking returned. Building the kept portfolio also fills
 * the request's percentage maps, counts imposed operations, loads the model portfolio and, when a
 * flag is on, fetches critical positions through a nested type-55 request. All intermediate
 * results travel on the Richiesta51 object and through singleton managers.
 */
package it.eltavan.ppe.algoritmi.impl;

import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.pickingEngine.logic.PickingAssetAllocation18;
import it.eltavan.paaengine.pickingEngine.logic.PickingQuadratico;
import it.eltavan.paaengine.pickingEngine.model.PickingEngineInterface;
import it.eltavan.paaengine.pickingEngine.model.SessionePickingType;
import it.eltavan.paaengine.pickingEngine.model.TimeoutException;
import it.eltavan.ppe.algoritmi.sessioniImpl.SessionePickingAbstract;
import it.eltavan.ppe.algoritmi.sessioniImpl.SessionePickingFactory;
import it.eltavan.ppe.gestori.GestoreErrori18;
import it.eltavan.ppe.gestori.GestoreVincoli18;
import it.eltavan.ppe.gestori.factory.GestoreVincoliFactory;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestoreParametriPPEAbstract;
import it.eltavan.ppe.gestori.model.GestorePortafogliModelloAssetClassAbstract;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;
import it.eltavan.ppe.gestori.model.GestoreVincoliAbstract;
import it.eltavan.ppe.supplierImpl.GestoreProdottiPPE18;
import it.eltavan.ppe.supplierImpl.SupplierPPE18;
import it.eltavan.utility.NullLogger;
import it.eltavan.utility.engines.EngineDateUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.dataObject.Testata;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.ItemVincolo;
import eltavan.riskEngine.ppe.model.ModelloServizio;
import eltavan.riskEngine.ppe.model.PortafoglioModelloPPE;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Richiesta55;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.model.TitoloPosizioniCritiche;
import eltavan.riskEngine.ppe.model.Vincolo;
import eltavan.riskEngine.ppe.model.VincoloEsteso;
import eltavan.riskEngine.ppe.supplier.ParametriPPE;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.utility.RiskEngineException;

public class AlgoritmoPicking18 extends AlgoritmoPicking9 {

	@Override
	public boolean eseguiPicking(Messaggio messaggio, long start) throws RiskEngineException {
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		SessionePickingType sessionePicking = richiesta51.getSessionePicking();
		Object ottimizzatore;
		String algoritmo = PPEVariablesI.pickingquadratico_algoritmo.getValue();
		if ("uryasev".equalsIgnoreCase(algoritmo)) {
			ottimizzatore = new PickingAssetAllocation18();
		}
		else {
			ottimizzatore = new PickingQuadratico();
			((PickingQuadratico) ottimizzatore).setTipoOttimizzazione(algoritmo);
		}
		// Both optimizers are driven through PickingEngineInterface; only TimeoutException is
		// caught, and it is mapped to error code 38, while other exceptions propagate.
		try {
			((PickingEngineInterface) ottimizzatore).ottimizza(sessionePicking);
		} catch (TimeoutException e) {
			NullLogger.getLogger("").debug(e);
			GestoreErroriAbstract.getInstance().generaEccezione("38");
		}

		LOGGER.debug("	  FINE OTTIMIZZAZIONE DI PORTAFOGLIO: " + messaggio.getTestata().getInfo2() + " CON STATUS: " + sessionePicking.getRisposta().getStatus().toString() + " IN: " + (System.currentTimeMillis() - start));
		richiesta51.setSessionePicking(sessionePicking);
		return true;
	}

	/**
	 * Turns "NEW" constraints in EURO with exactly one ISIN item into fractions of the investable
	 * amount, keyed by the ISIN value. For example, min 5000 and max 20000 on 100000 give 0.05 and
	 * 0.2. Every constraint is cast to VincoloEsteso, and a later constraint on the same code
	 * overwrites an earlier one.
	 */
	private void determinaPercManVincRic(Richiesta51 richiesta51) {
		List<Vincolo> listaVincoli = richiesta51.getVincoli();
		ListIterator<Vincolo> vincoliIterator = listaVincoli.listIterator();
		while (vincoliIterator.hasNext()) {
			VincoloEsteso v = (VincoloEsteso) vincoliIterator.next();
			if ("NEW".equalsIgnoreCase(v.getTipo()) && "EURO".equalsIgnoreCase(v.getUnita()) && v.getItems().size() == 1 && "ISIN".equalsIgnoreCase(v.getItems().get(0).getAttributo())) {
				String codice = v.getItems().get(0).getValore();
				if (codice != null && !"".equalsIgnoreCase(codice)) {
					double minp = v.getMin() / richiesta51.getParametriPicking().getImportoInvestibile();
					double maxp = v.getMax() / richiesta51.getParametriPicking().getImportoInvestibile();
					richiesta51.getPercVincTitRicMap().put(codice, minp);
					richiesta51.getPercMaxVincTitRicMap().put(codice, maxp);
				}
			}
		}
	}

	@Override
	public long eseguiPrePicking(Messaggio messaggio) throws RiskEngineException {
		long start = System.currentTimeMillis();
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		// The catalogue is loaded into both the product and suitability managers before
		// getPtfMantengo, which looks up product parameters.
		if (richiesta51.getCatalogoPreferenziale() != null && !richiesta51.getCatalogoPreferenziale().isEmpty()) {
			GestoreProdottiPPEAbstract.getInstance().loadCatalogoPreferenziale(richiesta51.getCatalogoPreferenziale());
			GestoreSuitability.getInstance().loadCatalogoPreferenziale(richiesta51.getCatalogoPreferenziale());
		}
		PtfIsr ptfMantengo = getPtfMantengo(richiesta51);
		richiesta51.setPtfMantengo(ptfMantengo);
		double ctvMantengo = GestorePortafogliSE.getCtvPtf(ptfMantengo);
		richiesta51.setCtvMantengo(ctvMantengo);
		richiesta51.setCtvOld(GestorePortafogliSE.getCtvPtf(richiesta51.getPtfInEssere()));
		richiesta51.setImportoInvestibileOriginale(richiesta51.getParametriPicking().getImportoInvestibile());
		double iiStrat = richiesta51.getImportoInvestibileOriginale() - ctvMantengo;

		// The relaxed kept value is computed only when the flag is on; the cast requires the
		// factory's constraint manager to be a GestoreVincoli18.
		if (PPEVariablesI.CALCOLO_MANTENGO_RELAXED.booleanValue()) {
			richiesta51.setCtvMantengoRelaxed(((GestoreVincoli18) GestoreVincoliFactory.getInstance().getGestoreVincoliImpl()).calcolaCtvManRel(richiesta51));
		}

		eseguiControlliPreliminari(richiesta51);
		String bancaRete = richiesta51.getParametriPicking().getBancaRete();
		Strategia strategiaEffettiva = GestoreParametriPPEAbstract.getInstance().getParametriPPE(bancaRete).getStrategiaEffettiva(richiesta51, Double.valueOf(iiStrat));

		// A missing strategy for the service model is reported as error 04.
		if (strategiaEffettiva == null) {
			LOGGER.debug("Non esiste una strategia definita per il modello di servizio");
			GestoreErroriAbstract.getInstance().generaEccezione("04");
		}
		GestoreVincoliAbstract.getInstance().livs(strategiaEffettiva, richiesta51.getParametriPicking().getBancaRete());

		// The request receives the result of cloneMe rather than the instance returned by the
		// parameters, after livs has run on that instance.
		if (strategiaEffettiva != null) {
			Strategia strategiaPerRichiesta = strategiaEffettiva.cloneMe();
			richiesta51.setStrategiaEffettiva(strategiaPerRichiesta);
		}
		// The session is initialized from the whole message, then its investable amount is
		// overridden with iiStrat, the amount net of kept positions.
		SessionePickingAbstract sp = SessionePickingFactory.getInstance().getSessionePickingImpl();
		sp.initS(messaggio);
		sp.setImportoInvestibile(iiStrat);
		richiesta51.setSessionePicking(sp);

		return start;
	}
	
	@Override
	protected PtfIsr getPtfMantengo(Richiesta51 richiesta51) throws RiskEngineException {
		PtfIsr orig = richiesta51.getPtfInEssere();
		PtfIsr delta = richiesta51.getPtfInEssereDelta();
		PtfIsr ptfMantengo = Richiesta51.getPtfMantengo(orig, delta);
		
		Set<String> titMan = new HashSet<>();
		for(Iterator<Saldo> iterator= ptfMantengo.getSaldi().iterator() ; iterator.hasNext();){
			SaldoSuitability s = (SaldoSuitability) iterator.next();
			titMan.add(s.getCodiceCompleto());
		}

		// Must run before the loop and before detOpImp, since both read the percentage map it
		// fills.
		determinaPercManVincRic(richiesta51);
		detOpImp(richiesta51, orig, delta);
		double ii = richiesta51.getParametriPicking().getImportoInvestibile();
		int td = EngineDateUtils.dateToInt(new Date());
		// Each held position's weight over the original investable amount, e.g. ctv 10000 on
		// 100000 stores 0.1.
		for (Iterator<Saldo> iterator1 = orig.getSaldi().iterator(); iterator1.hasNext();) {
			SaldoSuitability saldoOrig = (SaldoSuitability) iterator1.next();
			richiesta51.getPercOrigMap().put(saldoOrig.getCodiceCompleto(), saldoOrig.getCtv() / ii);
		}
		for (Iterator<Saldo> iterator2 = delta.getSaldi().iterator(); iterator2.hasNext();) {
			SaldoSuitability saldoDelta = (SaldoSuitability) iterator2.next();
			String codiceCompleto = saldoDelta.getCodiceCompleto();
			Double percVinc = richiesta51.getPercVincTitRicMap().get(codiceCompleto);
			// Only delta rows with a NaN value are examined; rows with a number, and products
			// without parameters, add nothing here.
			if (Double.isNaN(saldoDelta.getCtv())) {
				GestoreProdottiPPE18 gpPPE = (GestoreProdottiPPE18) GestoreProdottiPPEAbstract.getInstance();
				ParametriProdotto pp = gpPPE.getParametriProdotto(codiceCompleto);
				if (pp == null) {
					continue;
				}
				// se scade vicino va rinnovato e trattato da INS
				String ds = pp.getValore("DATA_SCADENZA");
				// Near expiry means a non-empty DATA_SCADENZA at or before today plus 30 days; a
				// non-numeric value makes Integer.valueOf throw NumberFormatException.
				boolean ins = ds != null && !"".equalsIgnoreCase(ds) && Integer.valueOf(ds).intValue() <= EngineDateUtils.aggiungiGiorni(td, 30);
				// Illiquid, whitelisted or near-expiry products are kept only when a percentage
				// constraint exists for the code, matched case-insensitively against every held
				// position.
				if ((pp.isIlliquido("ILLIQUIDO", "1")) || (pp.isSelectable("ISWHITELIST", "1")) || ins) {
					for (Iterator iterator21 = orig.getSaldi().iterator(); iterator21.hasNext();) {
						SaldoSuitability saldoOrig = (SaldoSuitability) iterator21.next();
						SaldoSuitability saldoOrigN = (SaldoSuitability) saldoOrig.clone();
						if (saldoOrig.getCodiceCompleto().equalsIgnoreCase(saldoDelta.getCodiceCompleto()) && percVinc != null) {
							saldoOrigN.setCtv(Math.min(saldoOrigN.getCtv(), percVinc.doubleValue() * ii));
							titMan.add(codiceCompleto);
							ptfMantengo.add(saldoOrig);
						}
					}
				}
				else {
					// Other products need a percentage constraint and are capped by it: held ctv
					// 15000 with 0.1 of 100000 keeps 10000, and a non-positive result is not
					// added.
					if (percVinc == null) {
						continue;
					}
					for (Iterator iterator21 = orig.getSaldi().iterator(); iterator21.hasNext();) {
						SaldoSuitability saldoOrig = (SaldoSuitability) iterator21.next();
						SaldoSuitability saldoOrigN = (SaldoSuitability) saldoOrig.clone();
						if (saldoOrig.getCodiceCompleto().equalsIgnoreCase(saldoDelta.getCodiceCompleto())) {
							saldoOrigN.setCtv(Math.min(saldoOrigN.getCtv(), percVinc.doubleValue() * ii));
							if (saldoOrigN.getCtv() > 0.0D) {
								titMan.add(codiceCompleto);
								ptfMantengo.add(saldoOrigN);
							}
						}
					}
				}
			}
		}
		// This pass can append further capped positions to ptfMantengo and fills the exclusion
		// list.
		detCheckInfCr(richiesta51, ptfMantengo, titMan);
		return ptfMantengo;
	}

	/**
	 * Counts imposed operations. A numeric delta counts when non-zero; Math.abs maps -0.0 to 0.0,
	 * so a negative zero is not counted. A NaN delta with a percentage constraint counts when the
	 * constraint's min fraction differs from the held weight at the same index, which requires
	 * held and delta lists to be aligned position by position.
	 */
	private void detOpImp(Richiesta51 richiesta51, PtfIsr orig, PtfIsr delta) {
		int op = 0;
		double ii = richiesta51.getParametriPicking().getImportoInvestibile();
		for (int i = 0; i < delta.getSaldi().size(); i++) {
			SaldoSuitability sD = (SaldoSuitability) delta.getSaldi().get(i);
			String codComp = sD.getCodiceCompleto();
			double ctvD = sD.getCtv();
			Double minVp = richiesta51.getPercVincTitRicMap().get(codComp);
			if (Double.isNaN(ctvD)) {
				if (minVp == null) {
					continue;
				}
				SaldoSuitability sO = (SaldoSuitability) orig.getSaldi().get(i);
				double ctvOp = sO.getCtv() / ii;
				if (Double.compare(minVp.doubleValue(), ctvOp) != 0) {
					op++;
				}
			}
			else if (Double.compare(Math.abs(ctvD), 0.0D) != 0) {
				op++;
			}
		}
		richiesta51.setOpImp(op);
	}

	/**
	 * The flag is read on every call, so detCheckInfCr and inspPC each read it separately.
	 */
	private boolean checkInfCr() {
		return PPEVariablesI.ATTIVA_CONTROLLO_INFO_CRITICHE.booleanValue();
	}

	/**
	 * The model portfolio is stored on the request before inspPC because dPC copies it into the
	 * type-55 request. Each held position with product parameters is then either kept or added to
	 * the exclusion list.
	 */
	private void detCheckInfCr(Richiesta51 richiesta51, PtfIsr ptf, Set<String> titMan) throws RiskEngineException {
		PortafoglioModelloPPE ptfModello = GestorePortafogliModelloAssetClassAbstract.getInstance().caricaPortafogliModelloAssetClass(richiesta51);
		if (ptfModello == null) {
			GestoreErroriAbstract.getInstance().generaEccezione("09");
			throw new RiskEngineException(null);
		}
		if (ptfModello.getAssetAllocationItem() == null) {
			GestoreErroriAbstract.getInstance().generaEccezione("09");
		}
		// Missing or empty asset allocation items are also reported as error 09.
		if (ptfModello.getAssetAllocationItem().isEmpty()) {
			GestoreErroriAbstract.getInstance().generaEccezione("09");
		}
		richiesta51.setPtfModello(ptfModello);
		boolean check = checkInfCr();
		HashMap<String, Double> tManPC = inspPC(richiesta51);
		GestoreProdottiPPE18 gpPPE = (GestoreProdottiPPE18) GestoreProdottiPPEAbstract.getInstance();
		for (Iterator<Saldo> iterator = richiesta51.getPtfInEssere().getSaldi().iterator(); iterator.hasNext();) {
			SaldoSuitability s = (SaldoSuitability) iterator.next();
			String codiceCompleto = s.getCodiceCompleto();
			ParametriProdotto pp = gpPPE.getParametriProdotto(codiceCompleto);
			if (pp == null) {
				continue;
			}
			boolean man = titMan.contains(codiceCompleto);
			Double m = tManPC.get(codiceCompleto);
			boolean manPc = (m != null) && (m.doubleValue() > 0.0D);
			// A position not already kept, but with a positive critical-position value, is added
			// capped at min(ctv, value): ctv 8000 and value 5000 add 5000. That amount is also
			// recorded in tManPC. Non-kept blacklisted positions are excluded by catalogue code
			// plus risk code.
			if ((man) || (!pp.isSelectable("ISBLACKLIST", "1"))) {
				if (check) {
					if ((!man) && (manPc)) {
						SaldoSuitability sm = (SaldoSuitability) s.clone();
						double mf = Math.min(sm.getCtv(), m.doubleValue());
						richiesta51.gettManPC().put(codiceCompleto, new Double(mf));
						sm.setCtv(mf);
						ptf.add(sm);
					}
				}
			}
			else {
				richiesta51.getTitoliConVincoloEsclusioneDaPtfInEssere().add(s.getCodiceCatalogo() + s.getCodiceRischio());
			}
		}
	}

	/**
	 * Returns an empty map when the flag is off. Otherwise it runs a type-55 request through a new
	 * SupplierPPE18 and reads the critical positions back from that same request object.
	 */
	private HashMap<String, Double> inspPC(Richiesta51 richiesta51) throws RiskEngineException {
		HashMap<String, Double> tManPC = new HashMap<>();
		if (checkInfCr()) {
			Messaggio messaggio = dPC(richiesta51);
			SupplierPPE18 supp = new SupplierPPE18();
			supp.processRequest(messaggio);

			Richiesta55 reqPC = (Richiesta55) messaggio.getRichiesta();
			for (Iterator<TitoloPosizioniCritiche> iterator = reqPC.getPortafoglioPosizioniCritiche().iterator(); iterator.hasNext();) {
				TitoloPosizioniCritiche t = iterator.next();
				for (TitoloPosizioniCritiche.Attributo item : t.getListaAttributi()) {
					String att = item.getCodiceAttributo();
					String val = item.getValoreAttributo();
					// Only the first attribute whose code equals the FLAG_VENDITA setting and
					// whose value is non-empty and not "-1" is used; a non-numeric value makes
					// Double.valueOf throw.
					if ((PPEVariablesI.FLAG_VENDITA.getValue().equalsIgnoreCase(att)) && (val != null && !"".equalsIgnoreCase(val)) && (!"-1".equalsIgnoreCase(val))) {
						tManPC.put(t.getCodiceTitolo(), new Double(Double.valueOf(val).doubleValue()));
						break;
					}
				}
			}
		}
		return tManPC;
	}

	/**
	 * The header marks the client as "PC" with request type 55, and the request gets the values
	 * returned by the type-51 request's getters for parameters, portfolios, model and constraints.
	 */
	private Messaggio dPC(Richiesta51 richiesta51) {
		Messaggio messaggio = new Messaggio();
		Testata testata = new Testata();
		testata.setCliente("PC");
		testata.setTipoRichiesta(55);
		messaggio.setTestata(testata);
		Richiesta55 richiesta55 = new Richiesta55();

		richiesta55.setParametriPicking(richiesta51.getParametriPicking());
		richiesta55.setParametriMifid(richiesta51.getParametriMifid());
		richiesta55.setPtfInEssere(richiesta51.getPtfInEssere());
		richiesta55.setPtfInEssereDelta(richiesta51.getPtfInEssereDelta());
		richiesta55.setPtfInEssereSomma(richiesta51.getPtfInEssereSomma());
		richiesta55.setPtfModello(richiesta51.getPtfModello());
		richiesta55.setVincoli(richiesta51.getVincoli());
		messaggio.setRichiesta(richiesta55);
		return messaggio;
	}

	@Override
	protected void eseguiControlliPreliminari(Richiesta51 richiesta51) throws RiskEngineException {
		checkEsistenzaModelloServizio(richiesta51);
		checkTitoliInCatalogo(richiesta51);
		checkConsistenzaOperazioniChiamata(richiesta51);
		checkConsistenzaParametriMifid(richiesta51);
		checkCtvMantengo(richiesta51);
		checkComperturaMantengo(richiesta51);
	}

	@Override
	protected void checkEsistenzaModelloServizio(Richiesta51 richiesta51) throws RiskEngineException {
		ParametriPPE p = GestoreParametriPPEAbstract.getInstance().getParametriPPE(richiesta51.getParametriPicking().getBancaRete());
		if (p == null) {
			GestoreErroriAbstract.getInstance().generaEccezione("X11", richiesta51.getParametriPicking().getBancaRete());
		}
		Iterator<ModelloServizio> iteratorModelliServizio = p.getModelliServizio().iterator();
		boolean trovato = false;
		while (iteratorModelliServizio.hasNext()) {
			ModelloServizio ms = iteratorModelliServizio.next();
			if (ms.getCodice().equals(richiesta51.getParametriMifid().getServizio())) {
				trovato = true;
				break;
			}
		}
		if (!trovato) {
			LOGGER.debug("Modello di servizio non valido");
			GestoreErroriAbstract.getInstance().generaEccezione("15");
		}
	}

	@Override
	protected void checkTitoliInCatalogo(Richiesta51 richiesta51) throws RiskEngineException {
		for (Iterator iterator = richiesta51.getPtfInEssere().getSaldi().iterator(); iterator.hasNext();) {
			SaldoSuitability saldo = (SaldoSuitability) iterator.next();
			String codiceCompleto = saldo.getCodiceCatalogo();
			if (GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(codiceCompleto) == null) {
				LOGGER.debug("Titolo non in catalogo in ptf in essere: " + codiceCompleto);
				((GestoreErrori18) GestoreErroriAbstract.getInstance()).generaEccezione("16", saldo.getCodiceCompleto());
			}
		}
	}
}
