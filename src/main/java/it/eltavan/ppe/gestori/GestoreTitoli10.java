/*
 * Builds and filters the candidate securities for a portfolio-picking request, extending the
 * previous title manager. ldppe walks the balances of the existing portfolio, records their value
 * and balance by full code, and turns those also found in the delta portfolio with a positive
 * minimum vptfo into kept titles. caricaTitoliDaAttributoValore adds catalogue products matched
 * either by an ISIN or by an attribute/value pair. Both paths read and fill state held on the
 * shared Richiesta51 (loaded-title sets, exclusion sets, horizon and liquidity maps), so which
 * titles count as already present depends on the order of calls. The remaining methods test
 * preferred-domain membership, drop titles by complexity and return lot parameters with fallbacks.
 */
package it.eltavan.ppe.gestori;

import it.eltavan.paaengine.logic.GestoreProdotti;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.model.impl.ParametriProdottoKey;
import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestoreParametriPPEAbstract;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;
import it.eltavan.ppe.gestori.model.GestoreVincoliAbstract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.isr.model.SaldoIsr;
import eltavan.riskEngine.isr.supplier.GestoreIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.ListaItem;
import eltavan.riskEngine.ppe.model.ListaTitoli;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.model.TitoloPPE9;
import eltavan.riskEngine.ppe.model.VincoloEsteso;
import eltavan.riskEngine.ppe.supplier.ClientePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestorePortafogli;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.rischio.Titolo;
import eltavan.riskEngine.rischio.supplier.GestoreRischio;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriCatalogoSuitabilityI;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.check.impl.CheckComplessitaDefault;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD10;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.utility.RiskEngineException;

public class GestoreTitoli10 extends GestoreTitoli9 {

	private static final Logger logger = Logger
			.getLogger(GestoreTitoli10.class);

	/**
	 * ld-ppe
	 * 
	 * @param richiesta51
	 * @param listaTitoliPPE
	 * @throws RiskEngineException
	 */
	@Override
	public void ldppe(Richiesta51 richiesta51, List<TitoloPPE> listaTitoliPPE)
			throws RiskEngineException {
		// Product parameters are looked up by full code through this singleton; a null result
		// later leads to TITOLO_NON_PRESENTE.
		GestoreProdottiPPEAbstract gpPPE = GestoreProdottiPPEAbstract
				.getInstance();
		// The balances iterated come from ptfInEssere; ptfInEssereDelta is only used to decide
		// whether a balance is a starting position.
		PtfIsr ptfInEssere = richiesta51.getPtfInEssere();
		PtfIsr ptfInEssereDelta = richiesta51.getPtfInEssereDelta();

		// CICLO TUTTI I SALDI DEL PTF IN ESSERE
		Set<String> titoliInPtfInEssere = richiesta51.getTitoliInPtfInEssere();
		// Each balance is cast to SaldoSuitability, so a balance of any other type stops the loop
		// with a ClassCastException.
		for (Saldo saldoObject : ptfInEssere.getSaldi()) {
			SaldoSuitability saldo = (SaldoSuitability) saldoObject;
			// The horizon index is computed for every balance, including those skipped further
			// down.
			int indiceOrizzonteTemporale = determinaIOT(richiesta51, saldo);
			String codiceCompleto = saldo.getCodiceCompleto();
			String codiceCatalogo = saldo.getCodiceCatalogo();

			double percMinAllocazione = calcolaPercMinimaAllocazioneOrig(
					richiesta51, codiceCompleto);

			// INSERISCO NELLA LISTA DI TITOLI PRESENTI NEL PTFINESSERE
			titoliInPtfInEssere.add(codiceCompleto);

			// RECUPERO IL CTV DEL SALDO NEL PTF IN ESSERE
			double ctv = saldo.getCtv();
			// Stays 0 only until the delta balance is found; balances with no delta match are
			// skipped before it is used.
			double ctvDelta = 0;

			// CTV TITOLI NEL PORTAFOGLIO IN ESSERE
			richiesta51.getCtvTitoliInPtfInEssere().put(codiceCompleto, ctv);
			// Both maps are filled before the delta check, so they cover the whole existing
			// portfolio and not only the kept titles.
			richiesta51.getSaldiInPtfInEssere().put(codiceCompleto, saldo);

			// RECUPERO IL SALDO DAL PORTAFOGLIO DI PARTENZA (LO CERCO NEL PTF
			// IN ESSERE DELTA)
			SaldoSuitability saldoDelta = GestorePortafogli
					.saldoDaPtfPerCodiceCompleto(codiceCompleto,
							ptfInEssereDelta.getSaldi());
			// A balance missing from the delta portfolio gets none of the constraint checks below.
			if (saldoDelta == null)
				// SE NON LO TROVO, NON E' CONSIDERATO COME SALDO DI PARTENZA
				continue;
			ctvDelta = saldoDelta.getCtv();

			// RECUPERO I PARAMETRI PRODOTTO
			ParametriProdotto pp = gpPPE.getParametriProdotto(codiceCompleto);
			// RECUPERO IL VPTFO PERCENTUALE MINIMO E MASSIMO
			Double minp = richiesta51.getPercMinMap().get(codiceCompleto);
			// A code with no entry in either map gives null here, which later skips the balance.
			Double maxp = richiesta51.getPercMaxMap().get(codiceCompleto);
			// Nel caso in cui esiste un saldo con ctv + ctv delta positivo per
			// titoli che sono esclusi da catalogo
			if ((ctv + ctvDelta) > 0
					&& richiesta51
							.getTitoliConVincoloEsclusioneDaPtfInRichiestaStrategia()
							.contains(codiceCatalogo))
				GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.VINCOLO_INCOERENTE);

			// The exclusion check above runs before this skip, so an excluded catalogue code is
			// reported even without vptfo bounds; for example ctv 1000 and ctvDelta -200 give 800
			// > 0 and pass VINCOLO_INCOERENTE to generaEccezione.
			if (minp == null || maxp == null)
				// Nel caso in cui non ho specificato i vincoli vptfo minp e
				// maxp
				continue;

			// Nel caso in cui esiste un vincolo vptfo minimo per titoli che
			// sono esclusi da catalogo
			if (minp > 0
					&& richiesta51
							.getTitoliConVincoloEsclusioneDaPtfInRichiestaStrategia()
							.contains(codiceCatalogo))
				GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.VINCOLO_INCOERENTE);

			// A catalogue lookup failure is checked only after both exclusion checks; a balance
			// with minp equal to 0 becomes no kept title.
			if (pp == null)
				// Nel caso in cui non ho trovato il titolo in catalogo
				GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.TITOLO_NON_PRESENTE);
			else if (minp > 0) {
				// The risk code decides, through isStrumentoRischio, whether createTitoloPPE uses
				// the title's own risk data or the request's placeholder title.
				String codiceRischio = getIsin(pp);
				TitoloPPE titoloPPE = createTitoloPPE(richiesta51, saldo,
						indiceOrizzonteTemporale, codiceCompleto,
						percMinAllocazione, pp,
						isStrumentoRischio(codiceRischio));

				// The presence check on the full code stops a code that appears twice in the
				// portfolio from being kept twice; the updates below run together so the kept set,
				// lists and counter stay in step.
				if (!isPresente(richiesta51, codiceCompleto)) {
					richiesta51.getMantengoTitoliSet().add(codiceCompleto);
					richiesta51.getTitoliCaricatiPreIntersezione().put(
							codiceCompleto, titoloPPE);
					listaTitoliPPE.add(titoloPPE);
					richiesta51.getTitoliCaricati().add(codiceCatalogo);
					// Stores the minp and maxp bounds of this title in the request through the
					// constraints manager.
					GestoreVincoliAbstract.getInstance().updMapVptfo(
							richiesta51, codiceCompleto, minp, maxp);

					// The counter grows by exactly one per title appended to
					// getListaTitoliInMantengo in this method.
					richiesta51.setNumProdottiInMantengo(richiesta51
							.getNumProdottiInMantengo() + 1);
					richiesta51.getListaTitoliInMantengo().add(titoloPPE);
				}
			}

		}
		// The guard avoids building the list string when debug logging is off.
		if (logger.isDebugEnabled())
			logger.debug("Lista titoli in mantengo: "
					+ richiesta51.getListaTitoliInMantengo().toString());
	}

	/**
	 * Builds a TitoloPPE9 carrying expected loss, one-year unexpected loss and CVaR; risk
	 * instruments take these from their own balance or ISIN, others from the request's placeholder
	 * title.
	 */
	@Override
	public TitoloPPE createTitoloPPE(Richiesta51 richiesta51,
			SaldoSuitability saldo, int indiceOrizzonteTemporale,
			String codiceCompleto, double percMinAllocazione,
			ParametriProdotto pp, boolean strumentoRischio) {
		// All three measures default to 0 and stay 0 when no measures or no risk title can be
		// found.
		double cVar = 0;
		double expectedLoss = 0;
		double unexpectedLoss = 0;

		// Set only in the non-risk branch, so it stays null for risk instruments and is copied as
		// null into the result.
		String codiceRischioMoke = null;

		if (strumentoRischio) {
			if (saldo != null) {
				// Measures are computed lazily only when a request is given; with a null request
				// and no cached measures both losses stay 0.
				if (richiesta51 != null && saldo.getMisureIsrSaldo() == null)
					saldo.calcolaMisureIsr(richiesta51.getParametriCalcolo());
				if (saldo.getMisureIsrSaldo() != null) {
					expectedLoss = ClientePPEUtils.getExpectedLoss(saldo);
					unexpectedLoss = saldo.getMisureIsrSaldo().getUl1y_perc();
				}
			} else {
				// With no real balance, a synthetic balance with exposure 1.0 is built on the
				// title's ISIN to obtain its measures.
				SaldoIsr saldoIsr = new SaldoIsr();
				saldoIsr.setValoreEsp(1.0d);
				saldoIsr.setTitoloIsr(GestoreIsr.getInstance().getTitoloIsr(
						GestoreTitoli.getInstance().getIsin(codiceCompleto)));

				// The default calculation parameters are used here, not the request's parameters
				// used in the branch above.
				saldoIsr.calcolaMisureIsr(GestoreRischio.getInstance()
						.getParametriCalcoloDefault());
				if (saldoIsr.getMisureIsrSaldo() != null) {
					expectedLoss = ClientePPEUtils.getExpectedLoss(saldoIsr);
					unexpectedLoss = saldoIsr.getMisureIsrSaldo().getUl1y_perc();
				}
			}
			Titolo titolo = GestoreRischio.getInstance().getTitolo(
					GestoreTitoli.getInstance().getIsin(codiceCompleto));
			if (titolo != null) {
				titolo.calcolaMisureRischio(GestoreRischio.getInstance()
						.getParametriCalcoloDefault());
				// CVarp is divided by 100, so a value of 12.5 is stored as 0.125.
				cVar = titolo.getMisure().getCVarp() / 100;
			}

		} else {
			// This branch reads the placeholder title from the request, so richiesta51 must be
			// non-null here, unlike in the risk branch.
			codiceRischioMoke = richiesta51.getTitoloMoke();
			SaldoIsr saldoMoke = new SaldoIsr();
			saldoMoke.setValoreEsp(1.0d);
			saldoMoke.setTitoloIsr(GestoreIsr.getInstance().getTitoloIsr(
					codiceRischioMoke));

			saldoMoke.calcolaMisureIsr(GestoreRischio.getInstance()
					.getParametriCalcoloDefault());
			if (saldoMoke.getMisureIsrSaldo() != null) {
				expectedLoss = ClientePPEUtils.getExpectedLoss(saldoMoke);
				unexpectedLoss = saldoMoke.getMisureIsrSaldo().getUl1y_perc();
			}
			Titolo titolo = GestoreRischio.getInstance().getTitolo(
					codiceRischioMoke);
			if (titolo != null) {
				titolo.calcolaMisureRischio(GestoreRischio.getInstance()
						.getParametriCalcoloDefault());
				cVar = titolo.getMisure().getCVarp() / 100;
			}

		}

		TitoloPPE titoloPPE = new TitoloPPE9(codiceCompleto,
				indiceOrizzonteTemporale, percMinAllocazione, 0,
				expectedLoss, unexpectedLoss, cVar, pp);
		titoloPPE.setTitoloMoke(codiceRischioMoke);

		// Initialisation runs last, after every field including the placeholder code has been set.
		titoloPPE.initTitoloPPE();

		return titoloPPE;
	}

	/**
	 * Returns true when the balance matches any item of the strategy's preferred domain list or,
	 * when that list cannot be resolved, of any list named by the strategy's constraints.
	 */
	public boolean isTitInDom(Richiesta51 richiesta51, SaldoSuitability saldo) {
		Strategia strategia = richiesta51.getStrategiaEffettiva();

		ListaTitoli list = strategia.getDominioPreferenziale();
		// Caso di dominio preferenziale
		if (list != null && list.getCodiceListaTitoli() != null) {
			// Lists are resolved per bancaRete of the picking parameters; if the code resolves to
			// nothing, the method falls through to the constraint lists.
			ListaTitoli listaTitoliStrategia = GestoreParametriPPEAbstract
					.getInstance()
					.getParametriPPE(
							richiesta51.getParametriPicking().getBancaRete())
					.getListaTitoli(list.getCodiceListaTitoli());
			if (listaTitoliStrategia != null) {
				List<ListaItem> listaTitoliStrategiaItem = listaTitoliStrategia
						.getLista();
				ListIterator<ListaItem> listIteratorlistaStrategiaItem = listaTitoliStrategiaItem
						.listIterator();
				boolean titInDom = false;
				while (listIteratorlistaStrategiaItem.hasNext()) {
					ListaItem listaItem = listIteratorlistaStrategiaItem.next();
					String attributo = listaItem.getAttributo();
					String valore = listaItem.getValore();
					titInDom = isTitInDom(richiesta51, saldo, attributo, valore);
					if (titInDom)
						return titInDom; // Basta il verificare che c'e' un
											// titolo nel dominio preferenziale
					// e non tutti
				}
				// Once a preferred list is resolved its result is final: constraint lists are not
				// consulted, and an empty list gives false.
				return titInDom;
			}
		}

		List<VincoloEsteso> listaVincoliStrategia = new ArrayList<VincoloEsteso>();
		listaVincoliStrategia = strategia.getVincoli();

		// Caso di vincoli di portafoglio
		if (listaVincoliStrategia != null) {
			// Constraints are scanned in order and one whose list code does not resolve is skipped
			// without affecting the result.
			ListIterator<VincoloEsteso> listaVincoliStrategiaIterator = listaVincoliStrategia
					.listIterator();
			while (listaVincoliStrategiaIterator.hasNext()) {
				VincoloEsteso vincoloEsteso = listaVincoliStrategiaIterator
						.next();
				String codiceListaTitoli = vincoloEsteso
						.getCodiceListaTitoli();
				ListaTitoli listaTitoliStrategia = GestoreParametriPPEAbstract
						.getInstance()
						.getParametriPPE(
								richiesta51.getParametriPicking().getBancaRete())
						.getListaTitoli(codiceListaTitoli);
				if (listaTitoliStrategia != null) {
					List<ListaItem> listaTitoliStrategiaItem = listaTitoliStrategia
							.getLista();
					ListIterator<ListaItem> listIteratorlistaStrategiaItem = listaTitoliStrategiaItem
							.listIterator();
					boolean titInDom = false;
					while (listIteratorlistaStrategiaItem.hasNext()) {
						ListaItem listaItem = listIteratorlistaStrategiaItem
								.next();
						String attributo = listaItem.getAttributo();
						String valore = listaItem.getValore();
						titInDom = isTitInDom(richiesta51, saldo, attributo,
								valore);
						if (titInDom)
							return titInDom; // Basta il verificare che c'e' un
												// titolo nel dominio
						// preferenziale e non tutti
					}
				}
			}
		}

		// Se il dominio preferenziale non esiste, quindi per definizione
		// considero che il titolo non e' contenuto nel dominio
		return false;
	}

	/**
	 * Computes the horizon index for a code that may have no real balance and records the TMD
	 * value, the index and the per-horizon liquidity sets in the request.
	 */
	@Override
	protected int determinaIOT(Richiesta51 richiesta51, String codiceTitolo,
			Integer dataInizio, Integer illiquido) {
		// A temporary balance carries only code, start date and illiquid flag so that
		// CalcolatoreTMD10 can work from them.
		SaldoSuitability saldo = new SaldoSuitability();
		saldo.setCodice(codiceTitolo);
		saldo.setDataInizio(dataInizio);
		saldo.setIlliquido(illiquido);

		// The calculator also receives the service from the MiFID parameters; the result is stored
		// per code before the index is derived.
		double tr = new CalcolatoreTMD10().calcolaTMD(saldo , richiesta51.getParametriMifid().getServizio());

		richiesta51.getTrLiqTitoliMap().put(codiceTitolo , tr);

		double[] orizzontiTemporali = determinaOT(richiesta51);
		// The index is picked by the inherited overload by comparing the TMD value with the
		// horizons returned by determinaOT.
		int iot = determinaIOT(tr, orizzontiTemporali);

		// Runs before the index map is updated; a negative index leaves the liquidity sets
		// unchanged but is still stored below.
		updateTitoliLiq(richiesta51, codiceTitolo, iot);

		richiesta51.getIotLiqTitoliMap().put(codiceTitolo, iot);
		return iot;

	}

	// Registra il titolo come liquidabile per ogni orizzonte da iot fino a 0
	private void updateTitoliLiq(Richiesta51 richiesta51, String codiceTitolo,
			int iot) {
		// A negative index adds the code to no horizon set.
		if (iot < 0) {
			return;
		}

		Map<Integer, Set<String>> titoliLiqMap = richiesta51.getTitoliLiqMap();

		// Example: iot 2 adds the code to the sets under keys 2, 1 and 0, creating any set that is
		// missing.
		for (int i = iot; i >= 0; i--) {
			Set<String> titoliLiqSet = titoliLiqMap.get(i);
			if (titoliLiqSet == null) {
				titoliLiqSet = new HashSet<String>();
			}
			titoliLiqSet.add(codiceTitolo);
			// The put is needed for a newly created set; for an existing set it stores the same
			// reference again.
			titoliLiqMap.put(i, titoliLiqSet);
		}
	}

	/**
	 * isTitInDom
	 * 
	 * @param richiesta51
	 * @param saldo
	 * @param attributo
	 * @param valore
	 * @return
	 */
	private boolean isTitInDom(Richiesta51 richiesta51, SaldoSuitability saldo,
			String attributo, String valore) {
		// With a null, blank or ISIN attribute and a non-blank value, the value is compared with
		// the balance's catalogue code ignoring case.
		if ((attributo == null || ("ISIN".equals(attributo)) || attributo
				.trim().length() == 0) && valore != null
				&& valore.trim().length() != 0) {
			return valore.equalsIgnoreCase(saldo.getCodiceCatalogo());
		} else if (valore != null && valore.trim().length() != 0) {
			// Any other attribute tests every product of the global product map with isSelectable;
			// a blank value returns false without scanning.
			Map<ParametriProdottoKey, ParametriProdotto> prodottiMap = new HashMap<ParametriProdottoKey, ParametriProdotto>();
			prodottiMap = GestoreProdotti.getInstance().getProdottiMap();

			Iterator<ParametriProdottoKey> iter1 = prodottiMap.keySet()
					.iterator();
			while (iter1.hasNext()) {
				ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance()
						.getParametriProdotto(iter1.next());
				if (pp != null && attributo != null
						&& attributo.trim().length() != 0 && valore != null
						&& valore.trim().length() != 0)
					if (pp.isSelectable(attributo, valore)) {
						// A product whose full or catalogue code cannot be derived is skipped
						// rather than ending the scan.
						String codiceCompleto = getCodiceProdottoFromParametri(pp);
						if (codiceCompleto == null)
							continue;
						String codiceCatalogo = getCodiceCatalogo(codiceCompleto);
						if (codiceCatalogo == null)
							continue;
						// A selectable product whose catalogue code matches the saldo decides the
						// result. Otherwise the remaining products are scanned.
						if (codiceCatalogo.equalsIgnoreCase(saldo
								.getCodiceCatalogo()))
							return true;
					}
			}

		}
		return false;
	}

	/* Riduzione dominio */
	@Override
	public List<? extends TitoloType> riduciDominioPerEspCon(
			Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
		// Titles are cast to TitoloPPE, so the input list must hold only that type; input order is
		// kept.
		List<TitoloPPE> nuovaListaTitoli = new ArrayList<TitoloPPE>();
		for (TitoloType titolo : listaTitoli) {
			ParametriCatalogoSuitabilityI p = GestoreSuitability.getInstance()
					.getParametroCatalogo(getCodiceCatalogo(titolo.getCodice()));
			// Complexity is checked for this request against the catalogue parameters of the
			// title's catalogue code.
			boolean complessitaCompatibile = new CheckComplessitaDefault()
					.isComplessitaOK(richiesta51, p);
			if (complessitaCompatibile) {
				nuovaListaTitoli.add((TitoloPPE) titolo);
			} else {
				// An incompatible title that already has an mvPtfO entry stays in the list and is
				// passed to bloccaTitolo; any other incompatible title is dropped with a debug
				// log.
				if (richiesta51.getMvPtfO().containsKey(titolo.getCodice())) {
					// Aggiunge lo stesso il titolo e verra' vincolato a 0 dopo
					// che e' stata eseguito il motore d'ottimizzazione con
					// analisi d'intersezione
					nuovaListaTitoli.add((TitoloPPE) titolo);
					bloccaTitolo(richiesta51, titolo);
				} else if (!complessitaCompatibile)
					logger.debug("Escluso titolo " + titolo.getCodice()
							+ " per complessita'");
			}
		}
		return nuovaListaTitoli;
	}

	/**
	 * llminS
	 * 
	 * @param codiceCatalogo
	 * @return
	 */
	@Override
	public double llminS(String codiceCatalogo) {
		// A missing product and a zero additional-payment amount both return 1, so the result is
		// never 0.
		ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance()
				.getParametriProdotto(codiceCatalogo);
		if (pp == null)
			return  1;

		double lottoMinimoSuccessivo = pp.getVersamentiAggiuntivi();
		if (lottoMinimoSuccessivo == 0)
			return 1;
		else {
			if (logger.isDebugEnabled())
				logger.debug(codiceCatalogo + " Lotto minimo successivo: "
						+ lottoMinimoSuccessivo);

			return lottoMinimoSuccessivo;
		}
	}

	/**
	 * llminI
	 * 
	 * @param codiceCatalogo
	 * @return
	 */
	@Override
	public double llminI(String codiceCatalogo) {
		// Same fallbacks as llminS but from the initial minimum lot: a catalogue value of 500 is
		// returned unchanged, 0 becomes 1.
		ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance()
				.getParametriProdotto(codiceCatalogo);
		if (pp == null)
			return 1;

		double lottoMinimoIniziale = pp.getLottoMinimoIniziale();
		if (lottoMinimoIniziale == 0)
			return 1;
		else {
			if (logger.isDebugEnabled())
				logger.debug(codiceCatalogo + " Lotto minimo iniziale: "
						+ lottoMinimoIniziale);

			return lottoMinimoIniziale;
		}
	}

	/**
	 * lmlMin
	 * 
	 * @param codiceCatalogo
	 * @return
	 */
	@Override
	public String lmlMin(String codiceCatalogo) {
		// SE IL PRODOTTO ESISTE IN CATALOGO ALLORA RITORNO LA MODALITA'
		// INDICATA IN CATALOGO
		ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance()
				.getParametriProdotto(codiceCatalogo);
		// A missing product or a null mode both fall back to the multiple-lot mode; any non-null
		// mode, even an empty string, is returned unchanged.
		if (pp == null)
			return PPEVariablesI.VALORE_MODALITA_LOTTO_MINIMO_MULTIPLO
					.getValue();

		String modvers = pp.getModalitaLottoMinimo();
		if (modvers == null)
			return PPEVariablesI.VALORE_MODALITA_LOTTO_MINIMO_MULTIPLO
					.getValue();
		else {
			if (logger.isDebugEnabled())
				logger.debug(codiceCatalogo + " modalita' lotto minimo: "
						+ modvers);
			return modvers;
		}
	}

	/**
	 * Loads catalogue titles for one domain item: an ISIN or blank attribute loads the single
	 * product named by the value, any other attribute loads every product isSelectable matches;
	 * excluded catalogue codes and non-risk instruments are not loaded.
	 */
	@Override
	protected void caricaTitoliDaAttributoValore(Richiesta51 richiesta51,
			List<TitoloPPE> listaTitoliPPE, String attributo, String valore,
			boolean vincoloRichiesta) {
		if ((attributo == null || ("ISIN".equals(attributo)) || attributo
				.trim().length() == 0) && valore != null
				&& valore.trim().length() != 0) {
			// Once a product is found for the value, the value itself is used as the full code.
			ParametriProdotto pp = getParametriProdottoFromValore(valore);
			if (pp == null)
				return;

			String codiceCompleto = valore;
			// For items not coming from a request constraint, codes in ctvDeltaNaNilliqSet get
			// their vptfo map updated before the exclusion check, so this happens even for
			// excluded titles.
			if (!vincoloRichiesta
					&& richiesta51.getCtvDeltaNaNilliqSet().contains(
							codiceCompleto))
				GestoreVincoliAbstract.getInstance().updMapVptfo(richiesta51,
						codiceCompleto);

			String codiceCatalogo = getCodiceCatalogo(valore);

			// Non vanno esclusi i titoli in mantengo per eventuali incrementi
			if (richiesta51.getTitoliConVincoloEsclusioneDaPtfInEssere()
					.contains(codiceCatalogo)
					|| richiesta51
							.getTitoliConVincoloEsclusioneDaPtfInRichiestaStrategia()
							.contains(codiceCatalogo))
				return;

			String codiceRischio = getIsin(pp);
			// Non-risk instruments are skipped on this path without any log.
			if (GestoreTitoliAbstract.getInstance().isStrumentoRischio(
					codiceRischio)) {
				// Start date 0 and a null illiquid flag are used, and the override above records
				// the results in the request maps.
				int iot = determinaIOT(richiesta51, codiceCompleto, 0, null);
				double percMinAllocazione = calcolaPercMinimaAllocazioneOrig(
						richiesta51, codiceCompleto);

				TitoloPPE titoloPPE = createTitoloPPE(null, null, iot,
						codiceCompleto, percMinAllocazione, pp);

				titoloPPE.initTitoloPPE(richiesta51);
				titoloPPE.getId();

				// This branch checks presence by catalogue code and records the catalogue code in
				// titoliCaricati.
				if (!isPresente(richiesta51, codiceCatalogo)) {
					listaTitoliPPE.add(titoloPPE);
					richiesta51.getTitoliCaricati().add(codiceCatalogo);
				}
			}
		} else if (valore != null && valore.trim().length() != 0) {
			// Non vanno considerati i vincoli di portafoglio
			if (vincoloRichiesta)
				return;
			// Items from a request constraint have already returned; every product of the global
			// map is tested here.
			Map<ParametriProdottoKey, ParametriProdotto> prodottiMap = new HashMap<ParametriProdottoKey, ParametriProdotto>();
			prodottiMap = GestoreProdotti.getInstance().getProdottiMap();

			Iterator<ParametriProdottoKey> iter1 = prodottiMap.keySet()
					.iterator();
			while (iter1.hasNext()) {
				ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance()
						.getParametriProdotto(iter1.next());
				if (pp != null && attributo != null
						&& attributo.trim().length() != 0 && valore != null
						&& valore.trim().length() != 0)
					if (pp.isSelectable(attributo, valore)) {
						String codiceCompleto = getCodiceProdottoFromParametri(pp);
						if (codiceCompleto == null)
							continue;

						String codiceCatalogo = getCodiceCatalogo(codiceCompleto);

						// Non vanno esclusi i titoli in mantengo per eventuali
						// incrementi
						if (richiesta51
								.getTitoliConVincoloEsclusioneDaPtfInEssere()
								.contains(codiceCatalogo)
								|| richiesta51
										.getTitoliConVincoloEsclusioneDaPtfInRichiestaStrategia()
										.contains(codiceCatalogo))
							continue;

						// The horizon and the delta-based minimum allocation are computed before
						// the risk check, so the request maps are filled even for products that
						// are not loaded.
						int iot = determinaIOT(richiesta51, codiceCompleto, 0,
								null);
						double percMinAllocazione = calcolaPercMinimaAllocazioneDelta(
								richiesta51, codiceCompleto);
						String codiceRischio = getIsin(pp);
						// The shared GestoreTitoliAbstract instance is cast to GestoreTitoli10, so
						// it must be this class or a subclass or a ClassCastException follows.
						if (((GestoreTitoli10) GestoreTitoliAbstract
								.getInstance()).isStrumentoRischio(codiceRischio)) {
							TitoloPPE titoloPPE = createTitoloPPE(null, null,
									iot, codiceCompleto, percMinAllocazione, pp);

							titoloPPE.initTitoloPPE(richiesta51);
							titoloPPE.getId();

							// Here presence is tested on the full code, and titoliCaricati
							// receives the title's own code.
							if (!isPresente(richiesta51, codiceCompleto)) {
								listaTitoliPPE.add(titoloPPE);
								richiesta51.getTitoliCaricati().add(
										titoloPPE.getCodice());
							}
						}
					}
			}

		}
	}
}
