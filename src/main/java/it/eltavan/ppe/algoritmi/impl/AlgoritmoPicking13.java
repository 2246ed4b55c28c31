/*
 * Runs portfolio picking for a Richiesta51 request with an optimizer chosen from configuration,
 * after building the portfolio of positions to keep. getPtfMantengo starts from
 * Richiesta51.getPtfMantengo. It then adds positions with a NaN delta according to product
 * parameters (illiquid, whitelisted or near maturity) and per-ISIN euro constraints. Next,
 * detCheckInfCr loads the model portfolio and, when the critical-information check is on, sends a
 * nested type-55 request through SupplierPPE13 to get per-security values to keep or exclude. The
 * set titMan of kept codes is passed through these steps, so exclusion decisions can see what is
 * already kept.
 */
package it.eltavan.ppe.algoritmi.impl;

import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.pickingEngine.logic.PickingAssetAllocation13;
import it.eltavan.paaengine.pickingEngine.logic.PickingQuadratico;
import it.eltavan.paaengine.pickingEngine.model.PickingEngineInterface;
import it.eltavan.paaengine.pickingEngine.model.SessionePickingType;
import it.eltavan.paaengine.pickingEngine.model.TimeoutException;
import it.eltavan.ppe.gestori.GestoreErrori13;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestorePortafogliModelloAssetClassAbstract;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;
import it.eltavan.ppe.supplierImpl.GestoreProdottiPPE13;
import it.eltavan.ppe.supplierImpl.SupplierPPE13;
import it.eltavan.utility.NullLogger;
import it.eltavan.utility.engines.EngineDateUtils;
import it.eltavan.utility.engines.EngineUtils;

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
import eltavan.riskEngine.ppe.model.PortafoglioModelloPPE;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Richiesta55;
import eltavan.riskEngine.ppe.model.TitoloPosizioniCritiche;
import eltavan.riskEngine.ppe.model.Vincolo;
import eltavan.riskEngine.ppe.model.VincoloEsteso;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.utility.RiskEngineException;

public class AlgoritmoPicking13 extends AlgoritmoPicking9 {

	@Override
	public boolean eseguiPicking(Messaggio messaggio, long start) throws RiskEngineException {
		Richiesta51 richiesta51 = ((Richiesta51) messaggio.getRichiesta());
		SessionePickingType sessionePicking = richiesta51.getSessionePicking();
		String algoritmo = PPEVariablesI.pickingquadratico_algoritmo.getValue();		
		Object motore = null;
		// Only uryasev, with case ignored, selects the asset-allocation engine; any other name
		// becomes the quadratic engine's optimization type.
		if ("uryasev".equalsIgnoreCase(algoritmo)) {
			motore = new PickingAssetAllocation13();
		} else {
			motore = new PickingQuadratico();
			((PickingQuadratico) motore).setTipoOttimizzazione(algoritmo);
		}  		
		try {
			((PickingEngineInterface) motore).ottimizza(sessionePicking);
		} catch (TimeoutException e) {
			NullLogger.getLogger("").debug(e);
			GestoreErroriAbstract.getInstance().generaEccezione("38");
		}
		LOGGER.debug("\t  FINE OTTIMIZZAZIONE DI PORTAFOGLIO: " + messaggio.getTestata().getInfo2() + " CON STATUS: " + sessionePicking.getRisposta().getStatus().toString() + " IN: " + (System.currentTimeMillis() - start));
		richiesta51.setSessionePicking(sessionePicking);
		return true;
	}

	/**
	 * Stores the min and max of NEW, EURO constraints on a single non-empty ISIN as fractions of
	 * the investable amount, keyed by that ISIN. All other constraints are skipped.
	 */
	private void determinaPercManVincRic(Richiesta51 richiesta51) {
		List<Vincolo> listaVincoli = richiesta51.getVincoli();
		ListIterator<Vincolo> vincoliIterator = listaVincoli.listIterator();
		while (vincoliIterator.hasNext()) {
			VincoloEsteso v = (VincoloEsteso) vincoliIterator.next();
			if ("NEW".equalsIgnoreCase(v.getTipo()) && "EURO".equalsIgnoreCase(v.getUnita())) {
				if (v.getItems().size() != 1) {
					continue;
				}
				if (!"ISIN".equalsIgnoreCase(v.getItems().get(0).getAttributo())) {
					continue;
				}
				String codice = v.getItems().get(0).getValore();
				if (codice == null || "".equalsIgnoreCase(codice)) {
					continue;
				}
				double minp = v.getMin() / richiesta51.getParametriPicking().getImportoInvestibile();
				double maxp = v.getMax() / richiesta51.getParametriPicking().getImportoInvestibile();
				richiesta51.getPercVincTitRicMap().put(codice, minp);
				richiesta51.getPercMaxVincTitRicMap().put(codice, maxp);
			}
		}
	}

	@Override
	protected PtfIsr getPtfMantengo(Richiesta51 richiesta51) throws RiskEngineException {
		PtfIsr orig = richiesta51.getPtfInEssere();
		PtfIsr delta = richiesta51.getPtfInEssereDelta();
		PtfIsr ptfMantengo = Richiesta51.getPtfMantengo(orig, delta);
		// titMan collects the full codes already kept, so later steps can tell kept securities
		// from others.
		Set<String> titMan = new HashSet<>();
		for (Iterator<Saldo> iterator = ptfMantengo.getSaldi().iterator(); iterator.hasNext();) {
			SaldoSuitability s = (SaldoSuitability) iterator.next();
			titMan.add(s.getCodiceCompleto());
		}
		determinaPercManVincRic(richiesta51);
		double ii = richiesta51.getParametriPicking().getImportoInvestibile();
		// Today's date as an engine integer date; it anchors the maturity window.
		int td = EngineDateUtils.dateToInt(new Date());
		for (Iterator<Saldo> iterator = delta.getSaldi().iterator(); iterator.hasNext();) {
			SaldoSuitability saldoDelta = (SaldoSuitability) iterator.next();
			String codiceCompleto = saldoDelta.getCodiceCompleto();
			Double percVinc = richiesta51.getPercVincTitRicMap().get(codiceCompleto);
			if (Double.isNaN(saldoDelta.getCtv())) {
				GestoreProdottiPPE13 gpPPE = (GestoreProdottiPPE13) GestoreProdottiPPEAbstract.getInstance();
				ParametriProdotto pp = gpPPE.getParametriProdotto(codiceCompleto);
				if (pp == null) {
					continue;
				}
				String ds = pp.getValore("DATA_SCADENZA");
				// ins is true when a maturity date is present and falls no later than today plus
				// PERIODO_SCADENZA_TITOLO days. A non-numeric date makes Integer.valueOf throw
				// NumberFormatException.
				boolean ins = ds != null && !"".equalsIgnoreCase(ds) && Integer.valueOf(ds).intValue() <= EngineDateUtils.aggiungiGiorni(td, PPEVariablesI.PERIODO_SCADENZA_TITOLO.intValue());
				// titoli illiquidi, in whitelist o in scadenza: il saldo in essere viene mantenuto per intero
				if (pp.isIlliquido("ILLIQUIDO", "1") || pp.isSelectable("ISWHITELIST", "1") || ins) {
					for (Iterator<Saldo> iterator2 = orig.getSaldi().iterator(); iterator2.hasNext();) {
						SaldoSuitability saldoOrig = (SaldoSuitability) iterator2.next();
						SaldoSuitability saldoOrigN = (SaldoSuitability) saldoOrig.clone();
						if (saldoOrig.getCodiceCompleto().equalsIgnoreCase(saldoDelta.getCodiceCompleto())) {
							// In this branch, a matching held position is added and its code
							// recorded only when the security has a per-ISIN constraint.
							if (percVinc != null) {
								saldoOrigN.setCtv(Math.min(saldoOrigN.getCtv(), percVinc.doubleValue() * ii));
								titMan.add(codiceCompleto);
								ptfMantengo.add(saldoOrig);
							}
						}
					}
				} else {
					// For other products, the held value is capped at the constraint minimum times
					// the investable amount, and the copy is added only if positive. Example:
					// 50000 held with minimum 0.3 of 100000 keeps 30000.
					if (percVinc != null) {
						for (Iterator<Saldo> iterator2 = orig.getSaldi().iterator(); iterator2.hasNext();) {
							SaldoSuitability saldoOrig = (SaldoSuitability) iterator2.next();
							SaldoSuitability saldoOrigN = (SaldoSuitability) saldoOrig.clone();
							if (saldoOrig.getCodiceCompleto().equalsIgnoreCase(saldoDelta.getCodiceCompleto())) {
								saldoOrigN.setCtv(Math.min(saldoOrigN.getCtv(), percVinc.doubleValue() * ii));
								if (saldoOrigN.getCtv() > 0) {
									titMan.add(codiceCompleto);
									ptfMantengo.add(saldoOrigN);
								}
							}
						}
					}
				}
			}
		}
		// Runs after the loop, so titMan already holds every code kept above when exclusions are
		// decided.
		detCheckInfCr(richiesta51, ptfMantengo, titMan);
		return ptfMantengo;
	}

	private boolean checkInfCr() {
		return PPEVariablesI.ATTIVA_CONTROLLO_INFO_CRITICHE.booleanValue ();
	}

	/**
	 * Stores the model portfolio on the request before inspPC, because dPC copies it into the
	 * nested request. A null model raises error 09 and then throws RiskEngineException; a missing
	 * or empty asset-allocation list is reported as error 09.
	 */
	private void detCheckInfCr(Richiesta51 richiesta51, PtfIsr ptf, Set<String> titMan) throws RiskEngineException {
		// carica ptf modello
		PortafoglioModelloPPE ptfModello = GestorePortafogliModelloAssetClassAbstract.getInstance ().caricaPortafogliModelloAssetClass (richiesta51);
		if (ptfModello == null) {
			GestoreErroriAbstract.getInstance().generaEccezione("09");
			throw new RiskEngineException(null);
		}
		if (ptfModello.getAssetAllocationItem () == null) {
			GestoreErroriAbstract.getInstance().generaEccezione("09");
		}
		if (ptfModello.getAssetAllocationItem ().isEmpty ()) {
			GestoreErroriAbstract.getInstance().generaEccezione("09");
		}
		richiesta51.setPtfModello(ptfModello);
		boolean check = checkInfCr();
		HashMap<String, Double> tManPC = inspPC(richiesta51);
		GestoreProdottiPPE13 gpPPE = (GestoreProdottiPPE13) GestoreProdottiPPEAbstract.getInstance();
		for (Iterator<Saldo> iterator = richiesta51.getPtfInEssere().getSaldi().iterator(); iterator.hasNext();) {
			SaldoSuitability s = (SaldoSuitability) iterator.next();
			String codiceCompleto = s.getCodiceCompleto();
			ParametriProdotto pp = gpPPE.getParametriProdotto(codiceCompleto);
			if (pp == null) {continue;}
			boolean man = titMan.contains(codiceCompleto);
			// m is the amount from the critical-positions service. A positive value means keep up
			// to that amount; a value equal to zero means exclude.
			Double m = tManPC.get(codiceCompleto);
			boolean manPc = m != null && m.doubleValue() > 0;
			boolean esclPc = m != null && EngineUtils.areEqual(m.doubleValue(), 0);
			// Exclusion by a zero value applies only when the check is on and the security was not
			// already kept. It records catalog code plus risk code as excluded and stores min(ctv,
			// 0) as its kept amount.
			boolean esclPcNoMan = check && !man && esclPc;
			if (esclPcNoMan) {
				richiesta51.getTitoliConVincoloEsclusioneDaPtfInEssere().add(s.getCodiceCatalogo()+s.getCodiceRischio());
				SaldoSuitability sm = (SaldoSuitability) s.clone();
				double mf = Math.min(sm.getCtv(), m.doubleValue());
				richiesta51.gettManPC().put(codiceCompleto, new Double(mf));
			}
			if (!man) {
				// A security that is not kept and is blacklisted is excluded. Otherwise, with the
				// check on and a positive value, a copy capped at that value is added. Example:
				// 40000 held and a value of 25000 keeps 25000.
				if (pp.isSelectable("ISBLACKLIST","1")) {
					richiesta51.getTitoliConVincoloEsclusioneDaPtfInEssere().add(s.getCodiceCatalogo()+s.getCodiceRischio());
				} else {
					if (check) {
						if (manPc) {
							SaldoSuitability sm = (SaldoSuitability) s.clone();
							double mf = Math.min(sm.getCtv(), m.doubleValue());
							richiesta51.gettManPC().put(codiceCompleto, new Double(mf));
							sm.setCtv(mf);
							ptf.add(sm);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns an empty map when the check is off. Otherwise it processes a nested request
	 * synchronously and, for each security, takes the first attribute whose code matches
	 * FLAG_VENDITA and whose value is neither empty nor -1, parsed as an amount. Text that is not
	 * a number makes Double.valueOf throw NumberFormatException.
	 */
	private HashMap<String, Double> inspPC(Richiesta51 richiesta51) throws RiskEngineException {
		HashMap<String, Double> tManPC = new HashMap<>();
		if (checkInfCr()) {
			Messaggio messaggio = dPC(richiesta51);
			SupplierPPE13 supp = new SupplierPPE13 ();
			supp.processRequest (messaggio);
			Richiesta55 reqPC = ((Richiesta55) messaggio.getRichiesta());
			for (Iterator<TitoloPosizioniCritiche> iterator = reqPC.getPortafoglioPosizioniCritiche().iterator(); iterator.hasNext();) {
				TitoloPosizioniCritiche t = iterator.next();
				List<TitoloPosizioniCritiche.Attributo> listaAttributi = t.getListaAttributi();
				for (TitoloPosizioniCritiche.Attributo item : listaAttributi) {
					String att = item.getCodiceAttributo();
					String val = item.getValoreAttributo();
					if (PPEVariablesI.FLAG_VENDITA.getValue().equalsIgnoreCase(att) && val != null && !"".equalsIgnoreCase(val) && !"-1".equalsIgnoreCase(val)) {
						LOGGER.debug("Ctv da mantenere per titolo " + t.getCodiceTitolo() + " : " + Double.valueOf(val).doubleValue());
						tManPC.put(t.getCodiceTitolo(), new Double(Double.valueOf(val).doubleValue()));
						break;
					}
				}
			}
		}
		return tManPC;
	}

	/**
	 * Builds a type-55 message with client PC. It is filled from the original request's picking
	 * and MiFID parameters, its existing, delta and sum portfolios, its model portfolio and its
	 * constraints, so the model must already be set.
	 */
	private Messaggio dPC(Richiesta51 richiesta51) {
		// crea messaggio e testata
		Messaggio messaggio = new Messaggio ();
		Testata testata = new Testata ();
		testata.setCliente ("PC");
		testata.setTipoRichiesta (55);
		messaggio.setTestata (testata);
		// crea request
		Richiesta55 richiesta55 = new Richiesta55 ();
		richiesta55.setParametriPicking(richiesta51.getParametriPicking());
		richiesta55.setParametriMifid(richiesta51.getParametriMifid());
		richiesta55.setPtfInEssere(richiesta51.getPtfInEssere());
		richiesta55.setPtfInEssereDelta(richiesta51.getPtfInEssereDelta());
		richiesta55.setPtfInEssereSomma(richiesta51.getPtfInEssereSomma());
		richiesta55.setPtfModello(richiesta51.getPtfModello());
		richiesta55.setVincoli(richiesta51.getVincoli());		
		messaggio.setRichiesta (richiesta55);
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
	protected void checkTitoliInCatalogo(Richiesta51 richiesta51) throws RiskEngineException {
		for (Iterator iterator = richiesta51.getPtfInEssere().getSaldi().iterator(); iterator.hasNext();) {
			SaldoSuitability saldo = (SaldoSuitability) iterator.next();
			String codiceCompleto = saldo.getCodiceCompleto();
			if (GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(codiceCompleto) == null) {
				LOGGER.debug("Titolo non in catalogo in ptf in essere: " + codiceCompleto);
				((GestoreErrori13)GestoreErroriAbstract.getInstance()).generaEccezione("16",saldo.getCodiceCompleto());
			}
		}

	}

}
