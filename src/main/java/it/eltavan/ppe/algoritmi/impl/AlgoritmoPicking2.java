package it.eltavan.ppe.algoritmi.impl;

import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.pickingEngine.logic.PickingAssetAllocation2;
import it.eltavan.paaengine.pickingEngine.logic.PickingQuadratico;
import it.eltavan.paaengine.pickingEngine.model.PickingEngineInterface;
import it.eltavan.paaengine.pickingEngine.model.SessionePickingType;
import it.eltavan.paaengine.pickingEngine.model.TimeoutException;
import it.eltavan.ppe.algoritmi.sessioniImpl.SessionePickingAbstract;
import it.eltavan.ppe.algoritmi.sessioniImpl.SessionePickingFactory;
import it.eltavan.ppe.gestori.GestoreErrori2;
import it.eltavan.ppe.gestori.GestoreTitoli2;
import it.eltavan.ppe.gestori.GestoreVincoli2;
import it.eltavan.ppe.gestori.factory.GestoreVincoliFactory;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestoreParametriPPEAbstract;
import it.eltavan.ppe.gestori.model.GestorePostPickingAbstract;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;
import it.eltavan.ppe.gestori.model.GestoreVincoliAbstract;
import it.eltavan.utility.CodeUtility;
import it.eltavan.utility.NullLogger;
import it.eltavan.utility.engines.EngineUtils;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.ItemVincolo;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.model.Vincolo;
import eltavan.riskEngine.ppe.model.VincoloEsteso;
import eltavan.riskEngine.ppe.supplier.GestorePPE;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControlloCompleto;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriCatalogoSuitabilityI;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.check.impl.CheckComplessitaDefault;
import eltavan.riskEngine.suitabilityEngine.supplier.cliente.ClienteFactory;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.ControlloSuitabilityI;
import eltavan.utility.RiskEngineException;

public class AlgoritmoPicking2 extends AlgoritmoPickingAbstract {

	@Override
	public void execute(Messaggio messaggio) throws RiskEngineException {
		// Pre-picking stores the session on the request that picking reads, and the same start
		// time is used to time the whole request.
		long start = eseguiPrePicking(messaggio);
		eseguiPicking(messaggio, start);
		eseguiPostPicking(messaggio, start);
	}

	@Override
	public long eseguiPrePicking(Messaggio messaggio) throws RiskEngineException {
		long start = System.currentTimeMillis();
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();

		// The preferential catalog is loaded into both the product and suitability managers, so
		// both work on the same list.
		if (richiesta51.getCatalogoPreferenziale() != null && !richiesta51.getCatalogoPreferenziale().isEmpty()) {
			GestoreProdottiPPEAbstract.getInstance().loadCatalogoPreferenziale(richiesta51.getCatalogoPreferenziale());
			GestoreSuitability.getInstance().loadCatalogoPreferenziale(richiesta51.getCatalogoPreferenziale());
		}

		if (!"".equals(PPEVariablesI.UTENTE_PPEPARAM_DINAMICI.getValue())) {
			GestorePPE.resetReloadParametriPPEPerRichiesta();
			String utente = richiesta51.getUtente();
			// The reload flag is reset on every request and enabled again only for listed users.
			if (utente != null && PPEVariablesI.UTENTE_PPEPARAM_DINAMICI.getListValues().contains(utente)) {
				LOGGER.info("abilitazione del ricaricamento in richiesta dei parametriPPE");
				GestorePPE.attivaReloadParametriPPEPerRichiesta();
			}
		}

		//Acquisizione del portafoglio mantengo
		double iiStrat = richiesta51.getImportoInvestibileOriginale() - GestorePortafogliSE.getCtvPtf(getPtfMantengo(richiesta51, false));
		// iiStrat is the investible amount minus the preliminary mantengo value, expressed as a
		// fraction. With 100000 and a mantengo of 30000 this gives 70000 and 0.7. A zero original
		// amount yields NaN or infinity.
		richiesta51.setIiStratP(iiStrat / richiesta51.getImportoInvestibileOriginale());

		//RECUPERO LA STRATEGIA SELEZIONATA PER LA RICHIESTA IN PPE
		String bancaRete = richiesta51.getParametriPicking().getBancaRete();
		if (GestoreParametriPPEAbstract.getInstance().getParametriPPE(bancaRete) == null) {
			GestoreErroriAbstract.getInstance().generaEccezione("X11", bancaRete);
		}
		Strategia strategiaEffettiva = GestoreParametriPPEAbstract.getInstance().getParametriPPE(bancaRete).getStrategiaEffettiva(richiesta51, iiStrat);
		if (strategiaEffettiva == null) {
			LOGGER.debug("Non esiste una strategia definita per il modello di servizio");
			GestoreErroriAbstract.getInstance().generaEccezione("04");
			// The explicit throw guarantees execution never continues with a null strategy.
			throw new RiskEngineException(null);
		}
		//i-livs definisce e aggiunge ai vincoli della richiesta i nuovi vincoli di richiesta.
		GestoreVincoliAbstract.getInstance().livs(strategiaEffettiva, richiesta51.getParametriPicking().getBancaRete());

		richiesta51.setStrategiaEffettiva(strategiaEffettiva);

		// i-rambo (parte 1) calcola il portafoglio mantengo utilizzato dalla successiva fase di allocazione
		richiesta51.setDomPrefRelaxed(detDomPrefRelaxed(strategiaEffettiva.getVincoli()));

		PtfIsr ptfMantengo = getPtfMantengo(richiesta51, true);
		richiesta51.setPtfMantengo(ptfMantengo);
		double ctvMantengo = GestorePortafogliSE.getCtvPtf(ptfMantengo);
		richiesta51.setCtvMantengo(ctvMantengo);
		richiesta51.setCtvOld(GestorePortafogliSE.getCtvPtf(richiesta51.getPtfInEssere()));
		// The original investible amount is replaced only after iiStrat was computed from it. The
		// coverage and mantengo checks read this new value.
		richiesta51.setImportoInvestibileOriginale(richiesta51.getParametriPicking().getImportoInvestibile());
		if (PPEVariablesI.CALCOLO_MANTENGO_RELAXED.booleanValue()) {
			richiesta51.setCtvMantengoRelaxed(((GestoreVincoli2)GestoreVincoliFactory.getInstance().getGestoreVincoliImpl()).calcolaCtvManRel(richiesta51));
		}
		// i-TSVC: parte 1 clona e memorizza nella richiesta la strategia per le esigenze
		// specifiche dell'algoritmo che provvede a modificare i vincoli gia in essa contenuti
		Strategia strategiaPerRichiesta = strategiaEffettiva.cloneMe();
		richiesta51.setStrategiaEffettiva(strategiaPerRichiesta);

		// I controlli preliminari sono eseguiti prima di eseguire il picking e dopo il calcolo del portafoglio mantengo, questo in modo
		// da poter applicare i controlli sul ptf in essere alla chiamata e sul portafoglio mantengo.
		this.eseguiControlliPreliminari(richiesta51);


		// Inizializzazione della sessione di picking e creazione del problema.
		SessionePickingAbstract sp = SessionePickingFactory.getInstance().getSessionePickingImpl();
		// The session is built only after the preliminary checks, from the request state prepared
		// above.
		sp.initS(messaggio);

		richiesta51.setSessionePicking(sp);

		return start;
	}

	private boolean detDomPrefRelaxed(List<VincoloEsteso> lv) {
		for (VincoloEsteso v : lv) {
			// True when any DELTA constraint in PERC has both min and max equal to 1.0 within
			// EngineUtils tolerance. An empty list gives false.
			if ("DELTA".equalsIgnoreCase(v.getTipo()) && "PERC".equalsIgnoreCase(v.getUnita())
					&& EngineUtils.areEqual(v.getMin(), 1.0) && EngineUtils.areEqual(v.getMax(), 1.0)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean eseguiPicking(Messaggio messaggio, long start) throws RiskEngineException {
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		SessionePickingType sessionePicking = richiesta51.getSessionePicking();

		// istanzio picking quadratico / asset allocation
		String algoritmo = PPEVariablesI.pickingquadratico_algoritmo.getValue();
		PickingEngineInterface pickingEngine;
		// Only "uryasev", ignoring case, selects asset allocation. Any other value, null included,
		// goes to PickingQuadratico as the optimisation type.
		if ("uryasev".equalsIgnoreCase(algoritmo)) {
			pickingEngine = new PickingAssetAllocation2();
		} else {
			pickingEngine = new PickingQuadratico();
			((PickingQuadratico) pickingEngine).setTipoOttimizzazione(algoritmo);
		}

		// A timeout is turned into PPE error 38 instead of escaping as TimeoutException.
		try {
			pickingEngine.ottimizza(sessionePicking);
		} catch (TimeoutException e) {
			NullLogger.getLogger("").debug(e);
			GestoreErroriAbstract.getInstance().generaEccezione("38");
		}

		LOGGER.debug("\t  FINE OTTIMIZZAZIONE DI PORTAFOGLIO: " + messaggio.getTestata().getInfo2() + " CON STATUS: "
				+ sessionePicking.getRisposta().getStatus().toString() + " IN: " + (System.currentTimeMillis() - start));
		richiesta51.setSessionePicking(sessionePicking);
		// This always returns true; a timeout is reported only through error 38.
		return true;
	}

	private void determinaPercManVincRic(Richiesta51 richiesta51) {
		// i-rambo (parte 2)
		// in proposito vedi anche GestoreVincoli2.calcolaCtvManRel; ricordarsi di
		// mantenere allineati.
		List<Vincolo> listaVincoli = richiesta51.getVincoli();
		ListIterator<Vincolo> vincoliIterator = listaVincoli.listIterator();
		double ii = richiesta51.getParametriPicking().getImportoInvestibile();
		while (vincoliIterator.hasNext()) {
			VincoloEsteso v = (VincoloEsteso) vincoliIterator.next();
			// Only NEW constraints in EURO that have exactly one ISIN item with a non-empty code
			// are used. Every constraint is cast to VincoloEsteso.
			if ("NEW".equalsIgnoreCase(v.getTipo()) && "EURO".equalsIgnoreCase(v.getUnita())
					&& v.getItems().size() == 1 && "ISIN".equalsIgnoreCase(v.getItems().get(0).getAttributo())) {
				String codice = v.getItems().get(0).getValore();
				if (codice != null && !"".equalsIgnoreCase(codice)) {
					// Amounts become fractions of the investible amount. Min 20000 and max 50000
					// on 200000 give 0.1 and 0.25. A later constraint on the same code overwrites
					// an earlier one.
					double minp = v.getMin() / ii;
					double maxp = v.getMax() / ii;
					richiesta51.getPercVincTitRicMap().put(codice, minp);
					richiesta51.getPercMaxVincTitRicMap().put(codice, maxp);
				}
			}
		}
	}

	/**
	 * Calcola il portafoglio mantengo (i-rambo, parte 2).
	 * @param richiesta51
	 * @param iiStratDet
	 * @return
	 * @throws RiskEngineException
	 */
	protected PtfIsr getPtfMantengo(Richiesta51 richiesta51, boolean iiStratDet) throws RiskEngineException {
		PtfIsr orig = richiesta51.getPtfInEssere();
		PtfIsr delta = richiesta51.getPtfInEssereDelta();
		PtfIsr ptfMantengo = new PtfIsr();
		determinaPercManVincRic(richiesta51);

		double ii = richiesta51.getParametriPicking().getImportoInvestibile();
		boolean domRel = richiesta51.isDomPrefRelaxed();

		GestoreTitoli2 gt = (GestoreTitoli2)GestoreTitoliAbstract.getInstance();
		GestoreSuitability gs = GestoreSuitability.getInstance();

		for (Object saldoDeltaObject : delta.getSaldi()) {
			SaldoSuitability saldoDelta = (SaldoSuitability) saldoDeltaObject;
			String codiceCompleto = saldoDelta.getCodiceCompleto();
			String codiceCatalogo = saldoDelta.getCodiceCatalogo();
			String codiceRischio = saldoDelta.getCodiceRischio();
			double ctvD = saldoDelta.getCtv();
			SaldoSuitability saldoOrigN = new SaldoSuitability();
			double ctvO = 0;
			// Codes are matched ignoring case. When no held position matches, ctvO stays 0.
			for (Object saldoOrigObject : orig.getSaldi()) {
				SaldoSuitability saldoOrig = (SaldoSuitability) saldoOrigObject;
				saldoOrigN = (SaldoSuitability) saldoOrig.clone();
				if (saldoOrig.getCodiceCompleto().equalsIgnoreCase(saldoDelta.getCodiceCompleto())) {
					saldoOrigN = (SaldoSuitability) saldoOrig.clone();
					ctvO = saldoOrig.getCtv();
					break;
				}
			}
			double ctvOp = ctvO / ii;
			richiesta51.getPercOrigMap().put(codiceCompleto, ctvOp);
			double ctvF = ctvO + ctvD;
			// A position whose final value is zero or negative has its catalog code recorded as
			// excluded.
			if (ctvF <= 0) {
				richiesta51.getTitoliConVincoloEsclusioneDaPtfInEssere().add(codiceCatalogo);
			}
			double ctvFp = ctvF / ii;

			Double percMinVinc = richiesta51.getPercVincTitRicMap().get(codiceCompleto);
			Double percMaxVinc = richiesta51.getPercMaxVincTitRicMap().get(codiceCompleto);

			ParametriCatalogoSuitabilityI p = gs.getParametroCatalogo(codiceCatalogo);
			boolean conosciuto = new CheckComplessitaDefault().isComplessitaOK(richiesta51, p);
			boolean strumRisc = gt.isStrumentoRischio(codiceRischio);
			// Domain membership is checked only on the final pass and only when the preferred
			// domain is relaxed. In every other case it counts as satisfied.
			boolean titInDom = (!iiStratDet || !domRel) || gt.isTitInDom(richiesta51, saldoDelta);
			boolean titOK = (conosciuto && strumRisc && titInDom);
			ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(codiceCompleto);
			// A product counts as illiquid only when its parameters exist and report "1".
			boolean policyMan = pp != null && "1".equalsIgnoreCase(pp.getIlliquido());
			double minp = 0;
			double maxp = 1;
			// A NaN ctvD makes ctvF and ctvFp NaN as well, so this branch takes its bounds from
			// the request constraint or from the product policy and never from the final value.
			// NaN also fails the ctvF <= 0 test above, so such a position is not excluded.
			if (Double.isNaN(ctvD)) {
				// A request constraint counts only when both bounds exist and the minimum is
				// positive.
				if (percMinVinc != null && percMaxVinc != null && percMinVinc > 0) {
					if (titOK) {
						minp = percMinVinc;
						maxp = percMaxVinc;
					} else {
						if ((conosciuto && strumRisc) || !(percMinVinc > ctvOp)) {
							minp = percMinVinc;
							maxp = minp;
						} else {
							GestoreErroriAbstract.getInstance().generaEccezione("X01");
						}
					}
				} else {
					// With no constraint, an illiquid product keeps at least its original share.
					// Any other product is free in [0, 1] when eligible and fixed to 0 otherwise.
					if (policyMan) {
						if (titOK) {
							minp = ctvOp;
							maxp = 1;
						} else {
							minp = ctvOp;
							maxp = minp;
						}
					} else {
						if (titOK) {
							minp = 0;
							maxp = 1;
						} else {
							minp = 0;
							maxp = 0;
						}
					}
				}
			} else {
				if (percMinVinc != null && percMaxVinc != null && percMinVinc > 0) {
					if (titOK) {
						if (ctvFp >= percMinVinc && ctvFp <= percMaxVinc) {
							minp = ctvFp;
							maxp = minp;
						} else {
							GestoreErroriAbstract.getInstance().generaEccezione("X01");
						}
					} else if (!(ctvD > 0)) {
						if ((ctvFp >= percMinVinc && ctvFp <= percMaxVinc)) {
							minp = ctvFp;
							maxp = minp;
						} else {
							GestoreErroriAbstract.getInstance().generaEccezione("X01");
						}
					} else {
						GestoreErroriAbstract.getInstance().generaEccezione("X01");
					}
				} else {
					if (titOK) {
						minp = ctvFp;
						maxp = minp;
					} else if ((!(ctvD > 0))) {
						minp = ctvFp;
						maxp = minp;
					} else {
						GestoreErroriAbstract.getInstance().generaEccezione("X01");
					}
				}
			}
			// The kept share never exceeds what is already held. With 30000 held on an investible
			// amount of 100000, ctvOp is 0.3, so a minp of 0.5 still gives manp 0.3 and a ctvM of
			// 30000.
			double manp = Math.min(minp, ctvOp);
			// The per-code maps are written only on the final pass.
			if (iiStratDet) {
				richiesta51.getPercManMap().put(codiceCompleto, manp);
				richiesta51.getPercMinMap().put(codiceCompleto, minp);
				richiesta51.getPercMaxMap().put(codiceCompleto, maxp);
			}
			// Only positions with a positive kept share enter the mantengo, with their value
			// rescaled to manp * ii.
			if (manp > 0) {
				double ctvM = manp * ii;
				saldoOrigN.setCtv(ctvM);
				ptfMantengo.add(saldoOrigN);
			}
		}
		// After the preliminary pass the constraint fractions are cleared so they do not outlive
		// it. The final pass refills them through determinaPercManVincRic at its start.
		if (!iiStratDet) {
			richiesta51.getPercVincTitRicMap().clear();
			richiesta51.getPercMaxVincTitRicMap().clear();
		}
		return ptfMantengo;
	}


	/**
	 * I controlli iniziali effettuati dai metodi presenti in questa sezione possono restituire una sola eccezione PPE.
	 * Nel caso in cui si presenti più di una condizione di errore solo un messaggio viene segnalato al chiamante.
	 * Il chiamante dovrà quindi ricorrere a correttivi progressivi per sanare le eccezioni PPE segnalate.
	 * L'ordine di verifica dei controlli è quindi quello in cui i metodi di check sono invocati qui.
	 * @param richiesta51
	 * @throws RiskEngineException
	 */
	protected void eseguiControlliPreliminari(Richiesta51 richiesta51) throws RiskEngineException {
		checkEsistenzaModelloServizio(richiesta51);
		checkTitoliInCatalogo(richiesta51);
		checkConsistenzaOperazioniChiamata(richiesta51);
		checkConsistenzaParametriMifid(richiesta51);
		checkCtvMantengo(richiesta51);
		checkComperturaMantengo(richiesta51);

	}

	/**
	 * Controllo requisito di copertura del mantengo: la quota non coperta dagli strumenti
	 * non a rischio del mantengo deve raggiungere la soglia di copertura del profilo,
	 * altrimenti risponde con PPE-25.
	 *
	 * @param richiesta51
	 * @throws RiskEngineException
	 */
	protected void checkComperturaMantengo(Richiesta51 richiesta51) throws RiskEngineException {
		double ctvManNoRisk = 0;

		for (Object saldoObject : richiesta51.getPtfMantengo().getSaldi()) {
			SaldoSuitability s = (SaldoSuitability) saldoObject;
			if (( (GestoreTitoli2)GestoreTitoliAbstract.getInstance() ).isStrumentoRischio(s.getCodiceRischio()) == false) {
				ctvManNoRisk += s.getCtv();
			}
		}

		String rischio = richiesta51.getParametriMifid().getRischio();
		String bancaRete = richiesta51.getParametriPicking().getBancaRete();
		double sogliaVarCopertura = GestoreSuitability.getInstance().getParametri(bancaRete).getProfiloTolleranza(rischio).getSogliaVarCopertura();
		double sogliaRCCopertura = GestoreSuitability.getInstance().getParametri(bancaRete).getProfiloTolleranza(rischio).getSogliaRCCopertura();

		// The covered share is one minus the non-risk mantengo value over the investible amount. A
		// non-risk value of 20000 on 100000 gives 0.8, which must reach the larger of the two
		// thresholds.
		if ((1 - ctvManNoRisk / richiesta51.getImportoInvestibileOriginale()) < Math.max(sogliaVarCopertura, sogliaRCCopertura)) {
			GestoreErroriAbstract.getInstance().generaEccezione("25");
		}
	}

	/**
	 * Controllare che il controvalore del portafoglio mantengo sia inferiore
	 * all'importo investibile determinato dai parametri della chiamata.
	 * Nel caso in cui non sussista questa condizione il sistema
	 * risponde con la PPE-24.
	 *
	 * Il controvalore del mantengo è calcolato in eseguiPrePicking a partire da getPtfMantengo.
	 * @param richiesta51
	 * @throws RiskEngineException
	 */
	protected void checkCtvMantengo(Richiesta51 richiesta51) throws RiskEngineException {
		// Equality also fails, so the mantengo must be strictly below the investible amount.
		if (richiesta51.getCtvMantengo() >= richiesta51.getImportoInvestibileOriginale()) {
			GestoreErroriAbstract.getInstance().generaEccezione("24");
		}
	}

	/**
	 * Verificare che esista un modello di servizio definito per la richiesta.
	 * Nel caso in cui non venga rilevato risponde con PPE-15.
	 *
	 * @param richiesta51
	 * @throws RiskEngineException
	 */
	protected void checkEsistenzaModelloServizio(Richiesta51 richiesta51) throws RiskEngineException {
		if (GestoreSuitability.getInstance().getParametri(richiesta51.getParametriPicking().getBancaRete()).getModelloServizio(richiesta51.getParametriMifid().getServizio()) == null) {
			LOGGER.debug("Modello di servizio non valido");
			GestoreErroriAbstract.getInstance().generaEccezione("15");
		}
	}

	/**
	 * Verificare che tutti i titoli del portafoglio in essere
	 * siano presenti nel catalogo in uso. Nel caso in cui venga rilevata
	 * l’assenza risponde con PPE-16, evidenziando il titolo non
	 * presente in catalogo.
	 *
	 * @param richiesta51
	 * @throws RiskEngineException
	 */
	protected void checkTitoliInCatalogo(Richiesta51 richiesta51) throws RiskEngineException {
		for (Object saldoObject : richiesta51.getPtfInEssere().getSaldi()) {
			SaldoSuitability saldo = (SaldoSuitability) saldoObject;
			// The lookup uses the catalog code, while the error reports the complete code.
			String codiceCompleto = saldo.getCodiceCatalogo();
			if (GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(codiceCompleto) == null) {
				LOGGER.debug("Titolo non in catalogo in ptf in essere: " + codiceCompleto);
				// codice 'PPE-16 Ritorna comunque il codice del prodotto in errore
				((GestoreErrori2)GestoreErroriAbstract.getInstance()).generaEccezione("16", saldo.getCodiceCompleto());
			}
		}
	}

	/**
	 * Controllare la consistenza delle operazioni richieste.
	 * In particolare si deve impedire che vengano richiesti (nella stessa richiesta)
	 * il trasferimento/rimborso di un quantitativo
	 * complessivo eccedente il quantitativo detenuto in tutto il portafoglio.
	 * In caso di rilevazione di errore il sistema deve segnalare
	 * PPE-17.
	 *
	 * @param richiesta51
	 * @throws RiskEngineException
	 */
	protected void checkConsistenzaOperazioniChiamata(
			Richiesta51 richiesta51) throws RiskEngineException {
		for (Object saldoObject : richiesta51.getPtfInEssereSomma().getSaldi()) {
			SaldoSuitability saldo = (SaldoSuitability) saldoObject;
			// Only strictly negative totals fail; zero is accepted.
			if (saldo.getCtv() < 0.0) {
				LOGGER.debug("Presenti in chiamata posizioni con controvalore complessivo inferiore a zero: " + saldo.getCodiceCompleto());
				GestoreErroriAbstract.getInstance().generaEccezione("17");
			}
		}

	}

	/**
	 * Verificare la consistenza dei parametri MIFID tramite il controllo fornito da
	 * {@link ClienteFactory#getControlloMifid()}.
	 * In caso di esito negativo il sistema segnala PPE-18 aggiungendo
	 * la descrizione del risultato, al fine di permettere al chiamante di
	 * individuare il parametro mifid scorretto.
	 *
	 * @param richiesta51
	 * @throws RiskEngineException
	 */
	protected void checkConsistenzaParametriMifid(Richiesta51 richiesta51) throws RiskEngineException {
		ControlloSuitabilityI controlloMifid = ClienteFactory.getInstance().getControlloMifid();
		RisultatoControlloCompleto risultatoMifid = controlloMifid.eseguiCheck(richiesta51);
		// Any outcome other than 0 counts as failure.
		if (risultatoMifid.getRisultatoComplessivo().getEsito() != 0) {
			LOGGER.debug("Controllo preliminare fallito :" + risultatoMifid.getRisultatoComplessivo().getDescrizione() );
			((GestoreErrori2)GestoreErroriAbstract.getInstance()).generaEccezione("18", risultatoMifid.getRisultatoComplessivo().getDescrizione());
		}
	}

	private void eseguiPostPicking(Messaggio messaggio, long start) throws RiskEngineException {
		CodeUtility.fakeParamsUsage(start);
		// Inizio metodi post-picking
        GestorePostPickingAbstract.getInstance().execute(messaggio);
	}
}
