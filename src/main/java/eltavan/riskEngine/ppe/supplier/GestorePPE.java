/*
 * Holds PPE parameter sets keyed by the ABI code of each banca rete and uses them to check
 * strategy constraints and to load the titles a picking request may use. Parameters are read from
 * the file named by PPEVariablesI.parametriPPE and handed to XMLCallSupplier. getInstance returns
 * a per-thread instance when attivaReloadParametriPPEPerRichiesta was called on the thread, and
 * the shared instance otherwise; resetReloadParametriPPEPerRichiesta sends the thread back to the
 * shared one. determinaVincAlt records the alternative constraint in the request, and the methods
 * that read getVincAlt see it only after that call. gestisciPickingPtfConsigliati replaces picking
 * with a recommended model portfolio merged with the current holdings.
 */
package eltavan.riskEngine.ppe.supplier;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;
import it.eltavan.paaengine.logic.GestorePortafogliCoreSat;
import it.eltavan.paaengine.logic.GestoreProdotti;
import it.eltavan.paaengine.logic.Util;
import it.eltavan.paaengine.messaggio.GruppoPtfPredefinitiKeyType1;
import it.eltavan.paaengine.messaggio.PortafoglioType;
import it.eltavan.paaengine.messaggio.ProdottiKeyType;
import it.eltavan.paaengine.messaggio.StrumentoType;
import it.eltavan.paaengine.messaggio.impl.ProdottiKeyTypeImpl;
import it.eltavan.paaengine.model.impl.GruppoPtfPredefinitiKey1;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.model.impl.ParametriProdottoKey;
import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.utility.NullLogger;
import it.eltavan.utility.engines.EngineContext;
import it.eltavan.utility.engines.EngineThreadLocal;
import it.eltavan.utility.engines.EngineUtils;
import it.eltavan.utility.engines.StackGestori;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.configurazione.Parameters;
import eltavan.riskEngine.ppe.model.BancaRete;
import eltavan.riskEngine.ppe.model.CheckRichiesta;
import eltavan.riskEngine.ppe.model.FamigliaStrategie;
import eltavan.riskEngine.ppe.model.FasciaAderenza;
import eltavan.riskEngine.ppe.model.InfoTitoloPPE;
import eltavan.riskEngine.ppe.model.ItemVincolo;
import eltavan.riskEngine.ppe.model.ListaItem;
import eltavan.riskEngine.ppe.model.ListaTitoli;
import eltavan.riskEngine.ppe.model.ModelloServizio;
import eltavan.riskEngine.ppe.model.ParametriSessionePicking;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Richiesta60;
import eltavan.riskEngine.ppe.model.SessionePicking;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.model.VincoloEsteso;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.BancaReteI;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD4;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD6;
import eltavan.riskEngine.supplier.XMLCallSupplier;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.utility.RiskEngineException;

/**
 * Each instance owns its own parameter map, so a thread-local instance and the shared instance can
 * hold different parameter sets at the same time.
 */
public class GestorePPE implements Parameters {

	/**
	 * Shared instance used when the thread has no reload instance; it is created lazily by
	 * getInstanceDefault and dropped by cleanUp.
	 */
	private static GestorePPE instance;

	private static final Logger logger = Logger.getLogger(GestorePPE.class);

	/**
	 * Parameter sets keyed by banca rete ABI code. One ParametriPPE is stored once for each banca
	 * it lists, so several keys can point to the same object.
	 */
	private Map<String, ParametriPPE> parametriPPEPerBancaRete = new HashMap<String, ParametriPPE>();

	/**
	 * Per-thread instance built after a reload request. The first constructor call creates it, and
	 * cleanUp replaces it with an empty one.
	 */
	private static ThreadLocal<GestorePPE> instanceTL;

	private GestorePPE() {
		// getInstanceTL relies on this: constructing its new instance creates the ThreadLocal
		// before instanceTL.set is called.
		if (instanceTL == null) instanceTL = new ThreadLocal<GestorePPE>();
	}

	public static GestorePPE getInstance() {
		// Checked first, so a thread that requested a reload keeps seeing its own instance until
		// resetReloadParametriPPEPerRichiesta clears it.
		GestorePPE ret = getInstanceTL();
		if (ret == null) {
			// No reload on this thread: callers get the shared instance.
			ret = getInstanceDefault();
		}
		return ret;
	}

	/**
	 * Se richiesto il reload dei parametri, crea un'istanza ThreadLocal, ricarica i
	 * parametri e la inserisce nello stack dei gestori. Restituisce l'istanza ThreadLocal, null se
	 * assente.
	 */
	private static GestorePPE getInstanceTL() {
		// Entered when the thread's EngineContext asks for a reload or when the thread already
		// holds an instance. In the second case the stored instance is returned without reloading.
		if ((EngineThreadLocal.get() != null && EngineThreadLocal.get().getLoadInstanceGestPPE())
				|| (instanceTL != null && instanceTL.get() != null)) {
			if (instanceTL == null || instanceTL.get() == null) {
				GestorePPE newInstance = new GestorePPE();
				synchronized (newInstance) {
					// The instance is stored before loading, so any getInstance call on this
					// thread while the parameters are processed returns this new instance rather
					// than the shared one.
					instanceTL.set(newInstance);
					loadParametriPPE();
					// Clearing the flag makes the reload happen once; later calls on this thread
					// get the stored instance through the second half of the condition above.
					EngineThreadLocal.get().setLoadInstanceGestPPE(false);
				}
				// inserisco gestore appena creato nello stack dei gestori
				StackGestori.getInstance().inserisciGestore(instanceTL.get());
			}
		}

		// Null when no reload was requested and none is stored, which sends getInstance to the
		// shared instance.
		return instanceTL == null ? null : instanceTL.get();
	}

	/**
	 * Both this method and its inner block lock GestorePPE.class, so creating and loading the
	 * shared instance run one thread at a time.
	 */
	private static synchronized GestorePPE getInstanceDefault() {
		// Registration in StackGestori happens only on the call that found instance null.
		if (instance == null) {
			synchronized (GestorePPE.class) {
				if (instance == null) {
					instance = new GestorePPE();
					// The instance is assigned before loading, so a getInstance call on this
					// thread during loading reaches it instead of creating another.
					loadParametriPPE();
				}
			}
			// inserisco gestore appena creato nello stack dei gestori
			StackGestori.getInstance().inserisciGestore(instance);
		}

		return instance;
	}

	/**
	 * Reads the whole file into one string, ending each line with the platform line separator, and
	 * passes it to XMLCallSupplier.processRequest. A read failure is logged and whatever was read
	 * is still processed, so a missing file gives an empty request. Processing failures are
	 * logged, not thrown, so getInstance still returns the instance when loading fails.
	 */
	private static final void loadParametriPPE() {

		StringBuilder contents = new StringBuilder();
		File file = new File(PPEVariablesI.parametriPPE.getValue());

		logger.info("lettura del file dei parametri: " + file.getAbsolutePath());

		BufferedReader input = null;

		try {
			input = new BufferedReader(new FileReader(file));
			String line = null;
			while ((line = input.readLine()) != null) {
				contents.append(line);
				contents.append(System.getProperty("line.separator"));
			}
		} catch (IOException ex) {
			logger.error("errore nella lettura del file dei parametri:", ex);
		} finally {
			try {
				if (input != null)
					input.close();
			} catch (IOException e) {
				// A failure to close the reader is only logged at debug level and does not stop
				// processing.
				NullLogger.getLogger("").debug(e);
			}
		}

		XMLCallSupplier supp = new XMLCallSupplier();
		try {
			supp.processRequest(contents.toString());
		} catch (RiskEngineException e) {
			logger.error("Impossibile processare la richiesta: ", e);
		}

	}

	/**
	 * Checks each constraint of the request's effective strategy against a portfolio. It sums the
	 * ctv of every saldo whose catalog code matches, ignoring case, a value in the constraint's
	 * title list, then tests min <= sum <= max. Returns true when there are no constraints and
	 * false at the first constraint out of range.
	 */
	public boolean isVincoliDaStrategiaRispettati(Richiesta51 richiesta51, PtfIsr ptfPicking, PtfIsr ptfPickingDelta) {

		Strategia strategia = richiesta51.getStrategiaEffettiva();

		List<VincoloEsteso> listaVincoliStrategia = strategia.getVincoli();

		if ((listaVincoliStrategia == null) || (listaVincoliStrategia.isEmpty()))
			return true;

		ListIterator<VincoloEsteso> listaVincoliStrategiaIterator = listaVincoliStrategia.listIterator();
		while (listaVincoliStrategiaIterator.hasNext()) {

			VincoloEsteso vincoloEsteso = listaVincoliStrategiaIterator.next();

			double minimo = vincoloEsteso.getMin();
			double massimo = vincoloEsteso.getMax();

			String codiceListaTitoliVincoloEsteso = vincoloEsteso.getCodiceListaTitoli();

			ListaTitoli listaTitoliVincoloEsteso = getParametriPPE(richiesta51.getParametriPicking().getBancaRete())
					.getListaTitoli(codiceListaTitoliVincoloEsteso);

			double sommaCtv = 0;
			double ctvPolmone = 0;

			double capitaleTotale = richiesta51.getImportoInvestibileOriginale();

			// DELTA constraints use the delta portfolio with its own total ctv as the base; all
			// others use ptfPicking against the original investable amount.
			PtfIsr ptf = ptfPicking;
			if (vincoloEsteso.getTipo().equalsIgnoreCase("DELTA")) {
				ptf = ptfPickingDelta;
				capitaleTotale = GestorePPEUtils.calcolaCtvTotalePortafoglio(ptf);
			}

			List<ListaItem> listaItemsListaTitoliVincoloEsteso = listaTitoliVincoloEsteso.getLista();

			if (listaItemsListaTitoliVincoloEsteso != null) {

				ListIterator<ListaItem> listaItemsListaTitoliVincoloEstesoListIterator = listaItemsListaTitoliVincoloEsteso
						.listIterator();
				while (listaItemsListaTitoliVincoloEstesoListIterator.hasNext()) {

					ListaItem listaItem = listaItemsListaTitoliVincoloEstesoListIterator.next();

					String valore = listaItem.getValore();

					// Each item scans every saldo, so an item value listed twice in the title list
					// adds the matching ctv twice.
					Iterator listaSaldiIterator = ptf.getSaldi().iterator();
					while (listaSaldiIterator.hasNext()) {

						SaldoSuitability saldo = (SaldoSuitability) listaSaldiIterator.next();

						if (saldo.getCodiceCatalogo().equalsIgnoreCase(valore)) {
							sommaCtv = sommaCtv + saldo.getCtv();
						}

						if (EngineUtils.areEqual(ctvPolmone, 0)
								&& saldo.getCodiceCatalogo().equalsIgnoreCase(strategia.getTitoloCashNonAllocato())) {
							ctvPolmone = saldo.getCtv();
						}

					}

				}

			}

			// PERC turns the sum into a fraction of capitaleTotale: 30000 matched against 100000
			// gives 0.3, which passes with min 0.2 and max 0.5. With zero capital and no match,
			// 0/0 gives NaN, which fails both comparisons.
			if (vincoloEsteso.getUnita().equalsIgnoreCase("PERC")) {
				sommaCtv = sommaCtv / capitaleTotale;
			}

			if (!((sommaCtv >= minimo) && sommaCtv <= massimo)) {

				return false;

			}

		}

		return true;

	}

	/**
	 * Checks that, for each strategy constraint, at least one of the given titles belongs to its
	 * title list, stopping at the first constraint with no match. Returns false when the strategy
	 * is null or the title list is null or empty, and true when the strategy has no constraints.
	 * For cliente0, a failure on a constraint still in getVincStratTitEsclRischioBancaRete marks
	 * the request KO and throws instead.
	 */
	public boolean isAlmenoUnTitoloPerOgniVincoloDaStrategiaInListaTitoli(Richiesta51 richiesta51,
			List<? extends TitoloType> listaTitoli) throws RiskEngineException {

		boolean isAlmenoUnTitoloPerOgniVincoloDaStrategiaInListaTitoli = false;

		Strategia strategia = richiesta51.getStrategiaEffettiva();
		// Starts as a fresh VincoloEsteso, which is what gets logged and looked up below when no
		// constraint was examined.
		VincoloEsteso lastVincolo = new VincoloEsteso();

		if (strategia != null && listaTitoli != null && !listaTitoli.isEmpty()) {

			List<VincoloEsteso> listaVincoliStrategia = strategia.getVincoli();

			if ((listaVincoliStrategia == null) || (listaVincoliStrategia.isEmpty()))
				return true;

			ListIterator<VincoloEsteso> listaVincoliStrategiaIterator = listaVincoliStrategia.listIterator();
			boolean isAlmenoUnTitoloPerVincolo = true;
			// The loop ends at the first constraint that leaves the flag false, because each pass
			// resets the flag before searching.
			while (listaVincoliStrategiaIterator.hasNext() && isAlmenoUnTitoloPerVincolo) {

				isAlmenoUnTitoloPerVincolo = false;

				VincoloEsteso vincoloEsteso = listaVincoliStrategiaIterator.next();

				if (Util.isCliente6()) {
					// per i clienti 6 un vincolo alternativo richiede almeno un titolo della
					// seconda lista
					boolean vincoloAlternativoCorretto = checkVincAlt(richiesta51, vincoloEsteso, listaTitoli);

					if (!vincoloAlternativoCorretto) {
						return false;
					}
				}
				lastVincolo = vincoloEsteso;
				double minimo = vincoloEsteso.getMin();
				double massimo = vincoloEsteso.getMax();

				// && binds tighter than ||. For cliente6 a zero minimum is enough; for other
				// clients both minimum and maximum must be zero. Such constraints count as met
				// without looking at the titles.
				if (Util.isCliente6() && EngineUtils.areEqual(minimo, 0)
						|| !Util.isCliente6() && EngineUtils.areEqual(minimo, 0) && EngineUtils.areEqual(massimo, 0)) {
					isAlmenoUnTitoloPerOgniVincoloDaStrategiaInListaTitoli = true;
					isAlmenoUnTitoloPerVincolo = true;
					continue;
				}

				String codiceListaTitoliVincoloEsteso = vincoloEsteso.getCodiceListaTitoli();

				// A blank list code leaves the flag false, so the loop ends and the constraint is
				// reported as uncovered.
				if (codiceListaTitoliVincoloEsteso == null || codiceListaTitoliVincoloEsteso.trim().length() == 0) {
					// non faccio controllo
				} else {
					// dobbiamo controllare se sono presenti titoli che rispettano i vincoli da
					// strategia
					ListaTitoli listaTitoliVincoloEsteso = getParametriPPE(
							richiesta51.getParametriPicking().getBancaRete())
							.getListaTitoli(codiceListaTitoliVincoloEsteso);

					List<ListaItem> listaItemsListaTitoliVincoloEsteso = listaTitoliVincoloEsteso.getLista();

					if (listaItemsListaTitoliVincoloEsteso != null) {

						ListIterator<ListaItem> listaItemsListaTitoliVincoloEstesoListIterator = listaItemsListaTitoliVincoloEsteso
								.listIterator();
						while (listaItemsListaTitoliVincoloEstesoListIterator.hasNext()) {

							ListaItem listaItem = listaItemsListaTitoliVincoloEstesoListIterator.next();

							String valore = listaItem.getValore();

							// The item value is wrapped so that getCodiceCompleto can be compared
							// in the cliente0 rule below.
							SaldoSuitability s = new SaldoSuitability();
							s.setCodice(valore);

							ListIterator<? extends TitoloType> listaTitoliIterator = listaTitoli.listIterator();

							while (listaTitoliIterator.hasNext()) {

								// ci soffermiamo solo sui titoli con codice riconducibile al valore del vincolo

								TitoloPPE titoloPPE = (TitoloPPE) listaTitoliIterator.next();

								String codiceTitolo = titoloPPE.getCodice();

								// For cliente6 the title code is compared without its rapporto
								// part; other clients use it as is.
								String codiceSenzaRapporto = !Util.isCliente6() ? codiceTitolo
										: GestoreTitoli.getInstance().getCodiceCompletoMenoCodiceRapporto(codiceTitolo);

								SaldoSuitability s2 = new SaldoSuitability();
								if (Util.isCliente0())
									s2.setCodice(codiceSenzaRapporto);

								// There are three matching rules. Clients that are neither 6 nor 0
								// compare plain codes, ignoring case. cliente6 uses the code
								// without rapporto. cliente0 compares the title code with the
								// item's full code, or the item value with the title's catalog
								// code.
								if (!Util.isCliente6() && !Util.isCliente0() && codiceTitolo.equalsIgnoreCase(valore)
										|| Util.isCliente6() && codiceSenzaRapporto.equalsIgnoreCase(valore)
										|| Util.isCliente0() && (codiceSenzaRapporto.equalsIgnoreCase(s.getCodiceCompleto())
												|| valore.equalsIgnoreCase(s2.getCodiceCatalogo()))) {
									isAlmenoUnTitoloPerVincolo = true;
									break;
								}

							}

							// A match also ends the item loop; the flag then lets the outer loop
							// move to the next constraint.
							if (isAlmenoUnTitoloPerVincolo) {
								break;
							}

						}

					}

				}

			}

			isAlmenoUnTitoloPerOgniVincoloDaStrategiaInListaTitoli = isAlmenoUnTitoloPerVincolo;
		}

		// Within this class, constraints enter getVincStratTitEsclRischioBancaRete only for
		// cliente0 in caricaListaTitoliDaVincoliStrategia, which also removes those whose titles
		// fail the risk or banca rete checks.
		if (!isAlmenoUnTitoloPerOgniVincoloDaStrategiaInListaTitoli) {
			logger.debug("Vincolo scoperto: " + lastVincolo);

			if (Util.isCliente0() && richiesta51.getVincStratTitEsclRischioBancaRete().contains(lastVincolo)) {
				logger.debug("Vincoli non coerenti");
				richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
				GestorePPEUtils.settaRisultatoKO(richiesta51);
				throw new RiskEngineException(logger, 2,
						"Non e' possibile ottenere una proposta in quanto non sono presenti a catalogo titoli compatibili con la strategia. Scegli un'altra strategia (2.2.1)");
			}
		}
		return isAlmenoUnTitoloPerOgniVincoloDaStrategiaInListaTitoli;
	}

	/**
	 * Per un vincolo alternativo verifica che almeno un titolo della lista sia
	 * presente nella seconda lista titoli del vincolo; gli altri vincoli sono
	 * sempre validi.
	 */
	private boolean checkVincAlt(Richiesta51 richiesta51, VincoloEsteso vincolo, List<? extends TitoloType> listaTitoli) {
		// A null constraint counts as failed. A constraint not in the request's vincAlt set passes
		// without any check.
		if (vincolo == null)
			return false;

		if (richiesta51.getVincAlt().contains(vincolo)) {
			String codiceListaTitoliVincolo2 = vincolo.getCodiceListaTitoli2();
			// A blank or missing second list code, or a second list without items, falls through
			// to the false result below.
			if (codiceListaTitoliVincolo2 != null && !"".equalsIgnoreCase(codiceListaTitoliVincolo2)) {
				ListaTitoli listaTitoliVincolo2 = getParametriPPE(richiesta51.getParametriPicking().getBancaRete())
						.getListaTitoli(codiceListaTitoliVincolo2);
				List<ListaItem> listaItemsListaTitoliVincolo2 = listaTitoliVincolo2.getLista();
				if (listaItemsListaTitoliVincolo2 != null) {

					Iterator iterator = listaItemsListaTitoliVincolo2.iterator();
					while (iterator.hasNext()) {
						ListaItem listaItem = (ListaItem) iterator.next();
						String valore = listaItem.getValore();

						ListIterator<? extends TitoloType> listaTitoliIterator = listaTitoli.listIterator();
						while (listaTitoliIterator.hasNext()) {
							TitoloPPE titoloPPE = (TitoloPPE) listaTitoliIterator.next();

							// Each title code, without its rapporto part, is compared with each
							// item value, ignoring case; the first match is enough.
							if (GestoreTitoli.getInstance().getCodiceCompletoMenoCodiceRapporto(titoloPPE.getCodice())
									.equalsIgnoreCase(valore)) {
								return true;
							}
						}

					}

				}
			}

			return false;
		}
		return true;
	}

	/**
	 * Looks up the parameter set for the request's banca rete and reports whether any banca it
	 * lists has a codice equal, case-sensitively, to the request's code. Returns false when there
	 * are no banche or the request code is null or blank. The lookup key is the ABI code, while
	 * the match here is on getCodice.
	 */
	public boolean isBancaReteAmmissibile(Richiesta60 richiesta60) {

		boolean isBancaReteAmmissibile = false;

		String codiceBancaReteRichiesta = richiesta60.getBancaRete();

		Collection<BancaReteI> bancheReti = getParametriPPE(richiesta60.getBancaRete()).getBancheReti();
		if ((bancheReti == null) || (bancheReti.isEmpty()) || (codiceBancaReteRichiesta == null)
				|| (codiceBancaReteRichiesta.trim().length() == 0))
			return isBancaReteAmmissibile;

		Iterator<BancaReteI> bancheRetiIterator = bancheReti.iterator();
		while (bancheRetiIterator.hasNext()) {
			BancaReteI bancaRete = bancheRetiIterator.next();

			// The cast requires every BancaReteI in the parameters to be a BancaRete. The loop
			// does not stop at the first match, but the result is the same.
			if (((BancaRete) bancaRete).getCodice().equals(codiceBancaReteRichiesta)) {
				isBancaReteAmmissibile = true;
			}

		}

		return isBancaReteAmmissibile;

	}

	/**
	 * Tags each title for the single alternative constraint: 1 when its catalog code is in the
	 * first title list, otherwise 2 when it is in the second. Nothing happens unless exactly one
	 * alternative constraint is recorded, which determinaVincAlt does. Titles with no catalog
	 * code, or in neither list, keep their previous value.
	 */
	public void setInfoListaTitoliDaVincAlt(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
		Set<VincoloEsteso> vincAltSet = richiesta51.getVincAlt();
		if ((vincAltSet == null) || (vincAltSet.size() != 1))
			return;

		Iterator iterator = vincAltSet.iterator();
		while (iterator.hasNext()) {
			VincoloEsteso vincolo = (VincoloEsteso) iterator.next();
			String codiceListaTitoli = vincolo.getCodiceListaTitoli();
			ListaTitoli listaTitoliStrategia = getParametriPPE(richiesta51.getParametriPicking().getBancaRete())
					.getListaTitoli(codiceListaTitoli);

			String codiceListaTitoli2 = vincolo.getCodiceListaTitoli2();
			ListaTitoli listaTitoliStrategia2 = getParametriPPE(richiesta51.getParametriPicking().getBancaRete())
					.getListaTitoli(codiceListaTitoli2);

			Iterator iterator1 = listaTitoli.iterator();
			while (iterator1.hasNext()) {
				TitoloPPE titoloPPE = (TitoloPPE) iterator1.next();
				String codiceCatalogo = GestoreTitoli.getInstance().getCodiceCatalogo(titoloPPE.getCodice());
				if (codiceCatalogo != null) {
					boolean titoloTrovato = false;

					// The first list is searched first, so a title present in both lists gets 1.
					Iterator iterator2 = listaTitoliStrategia.getLista().iterator();
					while (iterator2.hasNext()) {
						ListaItem li = (ListaItem) iterator2.next();
						if (codiceCatalogo.equalsIgnoreCase(li.getValore())) {
							titoloTrovato = true;
							titoloPPE.setCodiceListaAlternativiNumeroMassimo(1);
							break;
						}
					}

					if (!titoloTrovato) {
						Iterator iterator3 = listaTitoliStrategia2.getLista().iterator();
						while (iterator3.hasNext()) {
							ListaItem li = (ListaItem) iterator3.next();
							if (codiceCatalogo.equalsIgnoreCase(li.getValore())) {
								titoloPPE.setCodiceListaAlternativiNumeroMassimo(2);
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Tags, with 3, the titles whose catalog code is in the list of the single num-max constraint;
	 * it does nothing unless exactly one such constraint is recorded. When both tagging methods
	 * are used, the one called later decides the value for a title in both lists.
	 */
	public void setInfoListaTitoliDaVincNumMax(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
		Set<VincoloEsteso> vincNumMaxset = richiesta51.getVincNumMax();
		if ((vincNumMaxset == null) || (vincNumMaxset.size() != 1))
			return;

		Iterator iterator = vincNumMaxset.iterator();
		while (iterator.hasNext()) {
			VincoloEsteso vincolo = (VincoloEsteso) iterator.next();
			String codiceListaTitoli = vincolo.getCodiceListaTitoli();
			ListaTitoli listaTitoliStrategia = getParametriPPE(richiesta51.getParametriPicking().getBancaRete())
					.getListaTitoli(codiceListaTitoli);

			Iterator iterator1 = listaTitoli.iterator();
			while (iterator1.hasNext()) {
				TitoloPPE titoloPPE = (TitoloPPE) iterator1.next();
				String codiceCatalogo = GestoreTitoli.getInstance().getCodiceCatalogo(titoloPPE.getCodice());
				if (codiceCatalogo != null) {
					Iterator iterator2 = listaTitoliStrategia.getLista().iterator();
					while (iterator2.hasNext()) {
						ListaItem li = (ListaItem) iterator2.next();
						if (codiceCatalogo.equalsIgnoreCase(li.getValore())) {
							titoloPPE.setCodiceListaAlternativiNumeroMassimo(3);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Adds to listaTitoliPPE the titles named by each strategy constraint and records their
	 * InfoTitoloPPE on the request. An item either names one title (attribute null, blank or ISIN)
	 * or selects every product whose isSelectable accepts its attribute and value. Titles already
	 * loaded from the current portfolio are skipped. So are titles already in the info map, unless
	 * the map is flagged for update and their info is not yet updated for the rinnovo PO.
	 */
	private void caricaListaTitoliDaVincoliStrategia(Richiesta51 richiesta51,
			ParametriSessionePicking parametriPPE, List<TitoloPPE> listaTitoliPPE)
			throws RiskEngineException {
		Strategia strategia = richiesta51.getStrategiaEffettiva();

		List<VincoloEsteso> listaVincoliStrategia = new ArrayList<VincoloEsteso>();

		double importoInvestibilePerVerificaSoglie = richiesta51.getImportoInvestibileOriginale();

		listaVincoliStrategia = strategia.getVincoli();

		if (listaVincoliStrategia != null) {

			ListIterator<VincoloEsteso> listaVincoliStrategiaIterator = listaVincoliStrategia
					.listIterator();

			Map<String, InfoTitoloPPE> infoTitoliMap = richiesta51.getInfoTitoliMap();
			Set<String> titoliCaricatiDaPtfInEssereSet = richiesta51.getTitoliCaricatiDaPtfInEssereSet();

			while (listaVincoliStrategiaIterator.hasNext()) {

				VincoloEsteso vincoloEsteso = listaVincoliStrategiaIterator.next();
				// For cliente0 every constraint starts in the set. It is removed below when a
				// loaded title is neither risk-managed nor banca-compatible, or when no title gets
				// evaluated for it.
				if (Util.isCliente0())
					richiesta51.getVincStratTitEsclRischioBancaRete().add(vincoloEsteso);

				String codiceListaTitoliVincoloEsteso = vincoloEsteso.getCodiceListaTitoli();

				ListaTitoli listaTitoliStrategia = getParametriPPE(richiesta51.getParametriPicking().getBancaRete())
						.getListaTitoli(codiceListaTitoliVincoloEsteso);
				String codiceListaTitoli2 = vincoloEsteso.getCodiceListaTitoli2();
				List<ListaItem> listaItemsUnite = null;
				// For a cliente 6 alternative constraint, the second list is appended to a copy of
				// the first list, so titles of both lists are loaded in this pass without changing
				// the lists held in the parameters.
				if (Util.isCliente6() && richiesta51.getVincAlt().contains(vincoloEsteso) && codiceListaTitoli2 != null
						&& !"".equalsIgnoreCase(codiceListaTitoli2)) {
					ListaTitoli listaTitoliStrategia2 = getParametriPPE(
							richiesta51.getParametriPicking().getBancaRete())
							.getListaTitoli(codiceListaTitoli2);
					if (listaTitoliStrategia2 != null) {
						listaItemsUnite = new ArrayList<ListaItem>(listaTitoliStrategia.getLista());
						listaItemsUnite.addAll(listaTitoliStrategia2.getLista());
					}

				}

				if (listaTitoliStrategia != null) {

					List<ListaItem> listaTitoliStrategiaItem = listaItemsUnite != null ? listaItemsUnite
							: listaTitoliStrategia.getLista();

					ListIterator<ListaItem> listIteratorlistaStrategiaItem = listaTitoliStrategiaItem
							.listIterator();

					boolean atLeastOne = false;

					while (listIteratorlistaStrategiaItem.hasNext()) {

						ListaItem listaItem = listIteratorlistaStrategiaItem.next();

						String attributo = listaItem.getAttributo();
						String valore = listaItem.getValore();

						// Items with an ISIN, null or blank attribute name a single product; any
						// other attribute with a value goes to the branch that scans the whole
						// product map.
						if ((attributo == null || "ISIN".equals(attributo)
								|| attributo.trim().length() == 0)
								&& (valore != null && valore.trim().length() != 0)) {
							SaldoSuitability s = new SaldoSuitability();
							s.setCodice(valore);
							String codiceCompleto = s.getCodiceCompleto();

							ProdottiKeyType prodottiKeyType = new ProdottiKeyTypeImpl();
							// For cliente6 the product is looked up by the catalog code derived
							// from the value, for other clients by the value itself.
							String codiceCatalogo = !Util.isCliente6() ? valore
									: GestoreTitoli.getInstance().getCodiceCatalogo(valore);
							prodottiKeyType.setCodiceIsin(codiceCatalogo);

							ParametriProdottoKey ppk = new ParametriProdottoKey(prodottiKeyType);

							// Portfolio titles are checked by catalog code, while the info map is
							// checked by the raw item value.
							if ((titoliCaricatiDaPtfInEssereSet != null)
									&& (!titoliCaricatiDaPtfInEssereSet.contains(codiceCatalogo))
									&& (infoTitoliMap != null) && (!infoTitoliMap.containsKey(valore) || (infoTitoliMap
											.containsKey(valore)
											&& richiesta51.isMappaInfoTitoloPPEdaAggiornare()
											&& !infoTitoliMap.get(valore).isInfoAggiornatePerRinnovoPO())) &&
									null != GestoreProdottiPPE.getInstance().getParametriProdotto(ppk)) {
								ParametriProdotto pp = GestoreProdottiPPE.getInstance()
										.getParametriProdotto(ppk);

								Double vitaIlliquida = null;

								SaldoSuitability saldoTMD = GestorePPEUtils
										.creaSaldoSuitabilityPerCalcoloTMDunificato(richiesta51, codiceCompleto, pp, 0,
												0, null, vitaIlliquida);
								double tempoResiduo;
								// Residual time comes from a client-specific calculator. cliente0
								// first derives a position date from the delta ctv; cliente4 uses
								// CalcolatoreTMD4 and every other client uses CalcolatoreTMD6.
								if (Util.isCliente0()) {
									double ctvDeltaPerDataTMD = GestorePPEUtils
											.determinaCtvDeltaPerCalcoloTMDunificato(richiesta51, saldoTMD);
									// anche se l'obiettivo sarebbe ottenere il
									// tempo residuo, calcoliamo la data
									// posizione tempo residuo e poi da li
									// ricaviamo il TMD
									long dataTMD = CalcolatoreTMD.determinaDataPosizioneOld(saldoTMD,
											ctvDeltaPerDataTMD);
									tempoResiduo = new CalcolatoreTMD().calcolaTempoResiduoUnificato(saldoTMD, dataTMD,
											richiesta51.getParametriMifid().getServizio(), 1);
								} else if (Util.isCliente4()) {
									tempoResiduo = new CalcolatoreTMD4().calcolaTMD(saldoTMD,
											richiesta51.getParametriMifid().getServizio());
								} else {
									tempoResiduo = new CalcolatoreTMD6().calcolaTMD(saldoTMD,
											richiesta51.getParametriMifid().getServizio());
								}

								// A negative index fails the horizon check below, so such a title
								// is accepted only when it is already in a request constraint.
								int indiceOrizzonteTemporale = GestorePPEUtils.calcolaIndiceOrizzonteTemporale(
										tempoResiduo, parametriPPE.getOrizzontiTemporali());

								double lm = pp.getLottoMinimoIniziale();
								double lms = pp.getVersamentiAggiuntivi();

								// Minimum allocation as a fraction of the investable amount: a
								// minimum lot of 5000 on 100000 gives 0.05. A zero amount makes
								// this infinite, or NaN when the lot is also zero.
								double percMinimaAllocazione = lm / importoInvestibilePerVerificaSoglie;
								// -1 marks the second and third minima as not computed; only
								// cliente6 with a nonzero minimum lot sets them.
								double percMinimaAllocazione2 = -1;
								double percMinimaAllocazione3 = -1;

								if (Util.isCliente4()) {
									double d = PAAEngineVariablesI.percInvestimentoMinimo.doubleValue();
									// cliente4 raises the fraction to at least the configured
									// minimum investment, so 0.05 with a configured 0.1 becomes
									// 0.1.
									percMinimaAllocazione = Math.max(percMinimaAllocazione, d);
								}

								if (Util.isCliente6() && !EngineUtils.areEqual(lm, 0)) {
									percMinimaAllocazione = GestorePPEUtils
											.calcolaPercAllocazioneMinimaConSogliaLM(richiesta51, lm);
									percMinimaAllocazione2 = GestorePPEUtils
											.calcolaPercAllocazioneMinimaConSogliaLS(richiesta51, lm, lms);
									percMinimaAllocazione3 = lm / importoInvestibilePerVerificaSoglie;
								}

								// cliente6 uses the item value as the title code and other clients
								// use the product ISIN; cliente0 passes the full code to the
								// constructor instead.
								String codiceTitolo = Util.isCliente6() ? valore
										: pp.getId().getCodiceIsin();
								TitoloPPE titoloPPE = null;
								titoloPPE = new TitoloPPE(!Util.isCliente0() ? codiceTitolo : codiceCompleto,
										indiceOrizzonteTemporale, percMinimaAllocazione, pp, null);
								titoloPPE.initTitoloPPE(richiesta51);

								InfoTitoloPPE infoTitoloPPE = new InfoTitoloPPE(richiesta51, titoloPPE, tempoResiduo);
								infoTitoloPPE.initInfoTitoloPPE();
								if (Util.isCliente6()) {
									titoloPPE.setPercMinimaAllocazione2(percMinimaAllocazione2);
									titoloPPE.setPercMinimaAllocazione3(percMinimaAllocazione3);
								}
								// Set as soon as a product is evaluated, even if the title is then
								// rejected.
								atLeastOne = true;

								if (Util.isCliente0() && richiesta51.getVincStratTitEsclRischioBancaRete()
										.contains(vincoloEsteso)
										&& !infoTitoloPPE.isTitoloGestitoLatoRischio()
										&& !infoTitoloPPE
												.isTitoloConBancaReteCompatibileConBancaReteInRichiesta()) {
									// se non compreso, lo rimuovo dalla lista
									richiesta51.getVincStratTitEsclRischioBancaRete().remove(vincoloEsteso);
								}

								// Acceptance needs a risk-managed, allocable title not excluded by
								// the load/no-load rule. It must then either already be in a
								// request constraint, except for cliente1, or pass the complexity,
								// horizon, banca rete and minimum-lot checks.
								if (infoTitoloPPE.isTitoloGestitoLatoRischio() && infoTitoloPPE.isAllocabile()
										&& !infoTitoloPPE.isTitoloDaEscluderePerCriterioLoadNoLoad()) {

									if ((infoTitoloPPE.isTitoloInVincoloInRichiesta() && !Util.isCliente1())
											|| (infoTitoloPPE.isTitoloConComplessitaCommercialeCompatibile()
													&& indiceOrizzonteTemporale >= 0
													&& infoTitoloPPE
															.isTitoloConBancaReteCompatibileConBancaReteInRichiesta()
													&& infoTitoloPPE
															.isTitoloConLottoMinimoInizialeCompatibileConComponenteLiberaPortafoglio())

									) {
										listaTitoliPPE.add(titoloPPE);
										richiesta51.addInfoTitoloPPE(infoTitoloPPE);
									}
								} else {
									// Rejected titles in mantengo are dropped silently; only the
									// others are logged.
									if (!infoTitoloPPE.isTitoloInMantengo()) {
										logger.warn("Escluso titolo " + codiceTitolo
												+ " non coperto lato rischio, non in mantengo, in vincolo da strategia");
									}
								}
							}

						} else if (valore != null && valore.trim().length() != 0) {

							// Reached only with a non-blank value and an attribute that is
							// non-null, non-blank and not ISIN. Every product in GestoreProdotti
							// is scanned for each such item.
							Map<ParametriProdottoKey, ParametriProdotto> prodottiMap = new HashMap<ParametriProdottoKey, ParametriProdotto>();
							prodottiMap = GestoreProdotti.getInstance().getProdottiMap();

							Iterator<ParametriProdottoKey> iter1 = prodottiMap.keySet().iterator();
							while (iter1.hasNext()) {

								ParametriProdotto pp = GestoreProdottiPPE.getInstance()
										.getParametriProdotto(iter1.next());
								String codiceTitolo = pp.getId().getCodiceIsin();

								// The attribute part of this test always holds in this branch;
								// isSelectable decides whether the product matches.
								if ((attributo != null && attributo.trim().length() != 0) && (valore != null
										&& valore.trim().length() != 0 && pp.isSelectable(attributo, valore))) {

									// Here both the portfolio set and the info map are checked by
									// the product ISIN.
									if ((titoliCaricatiDaPtfInEssereSet != null)
											&& (!titoliCaricatiDaPtfInEssereSet.contains(codiceTitolo))
											&& (infoTitoliMap != null)
											&& ((!infoTitoliMap.containsKey(codiceTitolo))
													|| (infoTitoliMap.containsKey(codiceTitolo)
															&& richiesta51.isMappaInfoTitoloPPEdaAggiornare()
															&& !infoTitoliMap.get(codiceTitolo)
																	.isInfoAggiornatePerRinnovoPO()))) {

										Double vitaIlliquida = null;

										SaldoSuitability s = new SaldoSuitability();
										s.setCodice(codiceTitolo);
										String codiceCompleto = s.getCodiceCompleto();

										SaldoSuitability saldoTMD = GestorePPEUtils
												.creaSaldoSuitabilityPerCalcoloTMDunificato(richiesta51, codiceCompleto,
														pp, 0, 0, null, vitaIlliquida);
										double tempoResiduo;
										if (Util.isCliente0()) {
											double ctvDeltaPerDataTMD = GestorePPEUtils
													.determinaCtvDeltaPerCalcoloTMDunificato(richiesta51, saldoTMD);
											// anche se l'obiettivo sarebbe
											// ottenere il tempo residuo,
											// calcoliamo la data posizione tempo
											// residuo e poi da li ricaviamo il
											// TMD
											long dataTMD = CalcolatoreTMD
													.determinaDataPosizioneOld(saldoTMD, ctvDeltaPerDataTMD);
											tempoResiduo = new CalcolatoreTMD().calcolaTempoResiduoUnificato(saldoTMD,
													dataTMD, richiesta51.getParametriMifid().getServizio(), 1);
										} else if (Util.isCliente4()) {
											tempoResiduo = new CalcolatoreTMD4().calcolaTMD(saldoTMD,
													richiesta51.getParametriMifid().getServizio());
										} else {
											tempoResiduo = new CalcolatoreTMD6().calcolaTMD(saldoTMD,
													richiesta51.getParametriMifid().getServizio());
										}
										int indiceOrizzonteTemporale = GestorePPEUtils
												.calcolaIndiceOrizzonteTemporale(tempoResiduo,
														parametriPPE.getOrizzontiTemporali());

										double lm = pp.getLottoMinimoIniziale();
										double lms = pp.getVersamentiAggiuntivi();

										double percMinimaAllocazione = lm / importoInvestibilePerVerificaSoglie;
										double percMinimaAllocazione2 = -1;
										double percMinimaAllocazione3 = -1;

										if (Util.isCliente4()) {
											double d = PAAEngineVariablesI.percInvestimentoMinimo.doubleValue();
											percMinimaAllocazione = Math.max(percMinimaAllocazione, d);
										}

										if (Util.isCliente6() && !EngineUtils.areEqual(lm, 0)) {
											percMinimaAllocazione = GestorePPEUtils
													.calcolaPercAllocazioneMinimaConSogliaLM(richiesta51, lm);
											percMinimaAllocazione2 = GestorePPEUtils
													.calcolaPercAllocazioneMinimaConSogliaLS(richiesta51, lm, lms);
											percMinimaAllocazione3 = lm / importoInvestibilePerVerificaSoglie;
										}

										TitoloPPE titoloPPE = null;
										titoloPPE = new TitoloPPE(!Util.isCliente0() ? codiceTitolo : codiceCompleto,
												indiceOrizzonteTemporale, percMinimaAllocazione, pp, null);
										titoloPPE.initTitoloPPE(richiesta51);

										InfoTitoloPPE infoTitoloPPE = new InfoTitoloPPE(richiesta51, titoloPPE,
												tempoResiduo);
										infoTitoloPPE.initInfoTitoloPPE();
										if (Util.isCliente6()) {
											titoloPPE.setPercMinimaAllocazione2(percMinimaAllocazione2);
											titoloPPE.setPercMinimaAllocazione3(percMinimaAllocazione3);
										}

										if (infoTitoloPPE.isTitoloGestitoLatoRischio() && infoTitoloPPE.isAllocabile()
												&& !infoTitoloPPE.isTitoloDaEscluderePerCriterioLoadNoLoad()) {

											// && binds tighter than ||, so a title qualifies in
											// one of three ways. It may be banca-compatible,
											// selected through one of the five grouping headers
											// and in mantengo. It may pass the complexity,
											// horizon, banca and minimum-lot checks when selected
											// through any other attribute. Or it may already be in
											// a request constraint, for a client other than
											// cliente1.
											if (infoTitoloPPE.isTitoloConBancaReteCompatibileConBancaReteInRichiesta()
													&& (attributo
															.equalsIgnoreCase(PPEVariablesI.HEADER_RAGGRUPPAMENTO_TITOLO.getValue())
															|| attributo.equalsIgnoreCase(
																	PPEVariablesI.HEADER_RAGGRUPPAMENTO_TITOLO_PER_COMPLESSITA
																			.getValue())
															|| attributo.equalsIgnoreCase(
																	PPEVariablesI.HEADER_MACRORAGGRUPPAMENTO.getValue())
															|| attributo.equalsIgnoreCase(
																	PPEVariablesI.HEADER_DETTAGLIO_RAGGRUPPAMENTO.getValue())
															|| attributo.equalsIgnoreCase(
																	PPEVariablesI.HEADER_RAGGRUPPAMENTO_PEER_GROUP
																			.getValue()))
													&& infoTitoloPPE.isTitoloInMantengo()

													|| (infoTitoloPPE.isTitoloConComplessitaCommercialeCompatibile()
															&& indiceOrizzonteTemporale >= 0
															&& infoTitoloPPE.isTitoloConBancaReteCompatibileConBancaReteInRichiesta()
															&& infoTitoloPPE
																	.isTitoloConLottoMinimoInizialeCompatibileConComponenteLiberaPortafoglio()
															&& (!attributo.equalsIgnoreCase(
																	PPEVariablesI.HEADER_RAGGRUPPAMENTO_TITOLO.getValue())
																	&& !attributo.equalsIgnoreCase(
																			PPEVariablesI.HEADER_RAGGRUPPAMENTO_TITOLO_PER_COMPLESSITA
																					.getValue())
																	&& !attributo.equalsIgnoreCase(
																			PPEVariablesI.HEADER_MACRORAGGRUPPAMENTO
																					.getValue())
																	&& !attributo.equalsIgnoreCase(
																			PPEVariablesI.HEADER_DETTAGLIO_RAGGRUPPAMENTO
																					.getValue())
																	&& !attributo.equalsIgnoreCase(
																			PPEVariablesI.HEADER_RAGGRUPPAMENTO_PEER_GROUP
																					.getValue())))

													|| (infoTitoloPPE.isTitoloInVincoloInRichiesta() && !Util.isCliente1())) {
												listaTitoliPPE.add(titoloPPE);
												richiesta51.addInfoTitoloPPE(infoTitoloPPE);
											}
										} else {
											if (!infoTitoloPPE.isTitoloInMantengo()) {
												logger.warn("Escluso titolo " + codiceTitolo
														+ " non coperto lato rischio, non in mantengo, in vincolo da strategia");
											}
										}
									}
								}
							}
						}

					}
					// atLeastOne is set only in the ISIN branch, so a constraint whose items all
					// use attribute selection is always removed from the set here, for every
					// client.
					if (!atLeastOne)
						richiesta51.getVincStratTitEsclRischioBancaRete().remove(vincoloEsteso);
				}
			}
		}
	}

	/**
	 * Builds the candidate list in stages that share listaTitoliPPE: current portfolio titles,
	 * then the preferential domain, then the strategy constraints. The risk-coverage percentage
	 * check runs between the first two stages. The strategy stage skips titles already in the
	 * request's loaded-from-portfolio set and info map, so the order matters.
	 */
	public List<TitoloPPE> caricaListaTitoli(Richiesta51 richiesta51, ParametriSessionePicking parametriPPE)
			throws RiskEngineException {

		List<TitoloPPE> listaTitoliPPE = new ArrayList<TitoloPPE>();

		GestorePPEUtils.caricaListaTitoliDaPtfInEssere(richiesta51, listaTitoliPPE);

		CheckRichiesta checkRichiesta = new CheckRichiesta();
		checkRichiesta.checkPercentualeTitoliNonCopertiLatoRischio(richiesta51);

		GestorePPEUtils.caricaListaTitoliDaDominioPreferenziale(richiesta51, parametriPPE, listaTitoliPPE);

		caricaListaTitoliDaVincoliStrategia(richiesta51, parametriPPE, listaTitoliPPE);

		return listaTitoliPPE;

	}

	/**
	 * Records the first constraint of the effective strategy whose tipologia is Alternativi,
	 * ignoring case, and ignores later ones of that type. Its second title list becomes items2,
	 * its alternatives become the session's alpha list, and it is added to the request's vincAlt
	 * set.
	 */
	public void determinaVincAlt(Richiesta51 richiesta51, SessionePicking sp) {
		VincoloEsteso vincSel = null;
		for (Iterator iterator = richiesta51.getStrategiaEffettiva().getVincoli().iterator(); iterator
				.hasNext();) {
			VincoloEsteso vincolo = (VincoloEsteso) iterator.next();
			if (!"Alternativi".equalsIgnoreCase(vincolo.getTipologiaVincolo()))
				continue;
			vincSel = vincolo;
			break;
		}

		if (vincSel != null) {
			String codiceListaTitoli2 = vincSel.getCodiceListaTitoli2();
			// Stays empty when there is no second list code, so items2 is then replaced with an
			// empty list.
			List<ItemVincolo> listaItemVincolo = new ArrayList<ItemVincolo>();
			if (codiceListaTitoli2 != null && !"".equalsIgnoreCase(codiceListaTitoli2)) {
				ListaTitoli listaTitoliVincolo2 = getParametriPPE(richiesta51.getParametriPicking().getBancaRete())
						.getListaTitoli(codiceListaTitoli2);
				List<ListaItem> listaItemsListaTitoli2 = listaTitoliVincolo2.getLista();
				if (listaItemsListaTitoli2 != null) {

					Iterator iterator1 = listaItemsListaTitoli2.iterator();
					while (iterator1.hasNext()) {
						ListaItem listaItem = (ListaItem) iterator1.next();
						String attributo = listaItem.getAttributo();
						String valore = listaItem.getValore();
						ItemVincolo itemVincolo = new ItemVincolo();
						itemVincolo.setAttributo(attributo);
						itemVincolo.setValore(valore);
						listaItemVincolo.add(itemVincolo);
					}

				}
			}
			vincSel.setItems2(listaItemVincolo);
			List<Double> listaAlpha = new ArrayList<Double>();
			// -1.0 marks an unused alternative. The kept values stay in order, so 0.3, -1, 0.5,
			// -1, -1 gives [0.3, 0.5].
			if (vincSel.getAlternativa1() != -1.0D)
				listaAlpha.add(new Double(vincSel.getAlternativa1()));
			if (vincSel.getAlternativa2() != -1.0D)
				listaAlpha.add(new Double(vincSel.getAlternativa2()));
			if (vincSel.getAlternativa3() != -1.0D)
				listaAlpha.add(new Double(vincSel.getAlternativa3()));
			if (vincSel.getAlternativa4() != -1.0D)
				listaAlpha.add(new Double(vincSel.getAlternativa4()));
			if (vincSel.getAlternativa5() != -1.0D)
				listaAlpha.add(new Double(vincSel.getAlternativa5()));
			sp.setListaAlpha(listaAlpha);
			richiesta51.getVincAlt().add(vincSel);
		}
	}

	/**
	 * Builds new session parameters from the request on every call; nothing is kept on this
	 * instance.
	 */
	public ParametriSessionePicking caricaParametri(Richiesta51 richiesta51) throws RiskEngineException {

		ParametriSessionePicking parametriPPE = new ParametriSessionePicking();
		parametriPPE.initParametriPPE(richiesta51);

		return parametriPPE;

	}

	/**
	 * Resolves the strategy code in the parameter set of the request's banca rete; a null banca
	 * rete uses whichever set getParametriPPE(null) returns.
	 */
	public Strategia caricaStrategia(Richiesta51 richiesta51) {

		String codiceStrategia = richiesta51.getParametriPicking().getCodiceStrategia();

		return getParametriPPE(richiesta51.getParametriPicking().getBancaRete())
				.getStrategia(codiceStrategia);

	}

	/**
	 * A null key returns the first value in HashMap iteration order, which HashMap does not
	 * specify, so with several sets the choice is not fixed. Returns null when the map is empty or
	 * the key is unknown.
	 */
	public ParametriPPE getParametriPPE(String bancaRete) {
		if (bancaRete == null) {
			if (!parametriPPEPerBancaRete.isEmpty()) {
				return parametriPPEPerBancaRete.values().iterator().next();
			} else {
				return null;
			}
		} else {
			return parametriPPEPerBancaRete.get(bancaRete);
		}
	}

	public ParametriPPE getParametriPPE() {
		return getParametriPPE(null);
	}

	/**
	 * Copies the attribute and value of every item in each constraint's title list into that
	 * constraint's items, replacing any previous items. A blank list code, or a list without
	 * items, leaves an empty item list; a null strategy does nothing.
	 */
	public void caricaItemsVincoliDaStrategia(Strategia s, String bancaRete) {
		if (s != null) {

			List<VincoloEsteso> listaVincoliStrategia = s.getVincoli();

			ListIterator<VincoloEsteso> listaVincoliStrategiaIterator = listaVincoliStrategia.listIterator();
			while (listaVincoliStrategiaIterator.hasNext()) {

				VincoloEsteso vincoloEsteso = listaVincoliStrategiaIterator.next();

				String codiceListaTitoliVincoloEsteso = vincoloEsteso.getCodiceListaTitoli();

				List<ItemVincolo> listaItemVincolo = new ArrayList<ItemVincolo>();

				if ((codiceListaTitoliVincoloEsteso == null) || (codiceListaTitoliVincoloEsteso.trim().length() == 0)) {
					// non faccio controllo
				} else {
					// dobbiamo estrarre tutti gli attributi componenti vincolo presenti
					ListaTitoli listaTitoliVincoloEsteso = getParametriPPE(bancaRete)
							.getListaTitoli(codiceListaTitoliVincoloEsteso);

					List<ListaItem> listaItemsListaTitoliVincoloEsteso = listaTitoliVincoloEsteso.getLista();

					if (listaItemsListaTitoliVincoloEsteso != null) {

						ListIterator<ListaItem> listaItemsListaTitoliVincoloEstesoListIterator = listaItemsListaTitoliVincoloEsteso
								.listIterator();
						while (listaItemsListaTitoliVincoloEstesoListIterator.hasNext()) {

							ListaItem listaItem = listaItemsListaTitoliVincoloEstesoListIterator.next();

							String attributo = listaItem.getAttributo();
							String valore = listaItem.getValore();

							ItemVincolo itemVincolo = new ItemVincolo();
							itemVincolo.setAttributo(attributo);
							itemVincolo.setValore(valore);

							listaItemVincolo.add(itemVincolo);

						}

					}
				}

				vincoloEsteso.setItems(listaItemVincolo);

			}

		}
	}

	/**
	 * Orders the adherence bands of each service model, then registers the set for its banche.
	 * Collections.sort is stable, so after the second sort the bands are ordered by maximum
	 * patrimonio, with ties kept in maximum-adherence order. For example, bands (100, 0.8) and
	 * (100, 0.5) end with 0.5 first.
	 */
	public void initParametriPPE(ParametriPPE p) {

		Iterator<ModelloServizio> iteratorModelliServizio = p.getModelliServizio().iterator();
		while (iteratorModelliServizio.hasNext()) {

			ModelloServizio ms = iteratorModelliServizio.next();

			// The list returned by getFasceAderenza is sorted in place.
			List<FasciaAderenza> fasceAderenza = (List) ms.getFasceAderenza();

			Collections.sort(fasceAderenza, new Comparator<FasciaAderenza>() {

				public int compare(FasciaAderenza f1, FasciaAderenza f2) {

					return Double.compare(f1.getMaxAderenzaPtfOld(), f2.getMaxAderenzaPtfOld());

				}

			});

			Collections.sort(fasceAderenza, new Comparator<FasciaAderenza>() {

				public int compare(FasciaAderenza f1, FasciaAderenza f2) {

					return Double.compare(f1.getMaxPatrimonio(), f2.getMaxPatrimonio());

				}

			});

		}

		addParametriPPE(p);
	}

	/**
	 * A later set naming the same ABI code replaces the earlier one for that code.
	 */
	public void addParametriPPE(ParametriPPE p) {
		// registra i parametri per il codice ABI di ogni banca rete
		for (BancaReteI banca : p.getBancheReti()) {
			parametriPPEPerBancaRete.put(banca.getCodiceABI(), p);
		}
	}

	/**
	 * Returns the field itself, so changes made through it alter later lookups.
	 */
	public Map<String, ParametriPPE> getParametriPPEPerBancaRete() {
		return parametriPPEPerBancaRete;
	}

	public List<FamigliaStrategie> getListaFamiglieStrategiaPerModelloDiServizio(String codiceModello,
			String bancaRete) {

		// Reads the parameters of the instance getInstance returns; null for an unknown bancaRete.
		return GestorePPE.getInstance().getParametriPPE(bancaRete) == null ? null : GestorePPE.getInstance().getParametriPPE(bancaRete)
				.getListaFamiglieStrategiaPerModelloDiServizio(codiceModello);
	}

	/**
	 * Goes through getInstance, which on a thread with a reload instance may be a different object
	 * from this one.
	 */
	public List<FamigliaStrategie> getListaFamiglieStrategiaPerBancaRete(String bancaRete) {

		return GestorePPE.getInstance().getParametriPPE(bancaRete)
				.getListaFamiglieStrategiaPerBancaRete(bancaRete);
	}

	/**
	 * When pickingPtfConsigliati is 1, replaces picking with a recommended model portfolio:
	 * current holdings after their deltas are combined with the model's instruments, scaled on the
	 * amount left to invest. Any other value returns false and changes nothing. Success sets the
	 * picking portfolio and an OK result and returns true. Each detected failure marks the result
	 * KO and throws with code 2.
	 */
	public boolean gestisciPickingPtfConsigliati(Messaggio messaggio) throws RiskEngineException {

		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();

		String pickingPtfConsigliati = richiesta51.getParametriPicking().getPickingPtfConsigliati();
		if (pickingPtfConsigliati != null && "1".equalsIgnoreCase(pickingPtfConsigliati)) {
			// KO is set first, so any exception thrown below leaves the request KO.
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
			double ii = richiesta51.getParametriPicking().getImportoInvestibile();
			Map<String, Double> ptfOrigMap = new HashMap<String, Double>();
			Map<String, Double> ptfOldMap = new HashMap<String, Double>();
			PtfIsr ptfInEssere = richiesta51.getPtfInEssere();
			PtfIsr ptfInEssereDelta = richiesta51.getPtfInEssereDelta();
			double ctvOrigSum = 0;
			double ctvDeltaSum = 0;
			for (Saldo saldo : ptfInEssere.getSaldi()) {
				SaldoSuitability ss = (SaldoSuitability) saldo;
				String codice = ss.getCodice();
				double ctv = ss.getCtv();
				ptfOrigMap.put(codice, ctv);
				double ctvDeltaOrig = 0;
				// The delta saldo is found by code, ignoring case; a code with no delta saldo
				// keeps a zero delta.
				for (Saldo saldoDelta : ptfInEssereDelta.getSaldi()) {
					SaldoSuitability ssDelta = (SaldoSuitability) saldoDelta;
					if (codice.equalsIgnoreCase(ssDelta.getCodice())) {
						ctvDeltaOrig = ssDelta.getCtv();
						break;
					}
				}
				ctvOrigSum += ctv;
				// A NaN delta is treated as -ctv. So ctv 1000 with a NaN delta gives a final 0,
				// while a delta of 200 gives 1200.
				double ctvDelta = Double.isNaN(ctvDeltaOrig) ? -ctv : ctvDeltaOrig;
				ctvDeltaSum += ctvDelta;
				double ctvF = ctv + ctvDelta;
				ptfOldMap.put(codice, ctvF);
			}

			String codice = richiesta51.getPtfTarget().getCodice();
			if (codice == null || "".equalsIgnoreCase(codice)) {
				logger.debug("codice ptf consigliato assente");
				richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
				GestorePPEUtils.settaRisultatoKO(richiesta51);
				throw new RiskEngineException(logger, 2,
						"codice ptf consigliato assente");
			}
			// Exactly four parts are required: segment, horizon, risk profile and product type.
			// split drops trailing empty strings, so A;B;C; yields three parts and is rejected.
			String[] codici = codice.split(";");
			if (codici.length != 4) {
				logger.debug("codice ptf consigliato errato");
				richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
				GestorePPEUtils.settaRisultatoKO(richiesta51);
				throw new RiskEngineException(logger, 2,
						"codice ptf consigliato errato");

			}
			String segmentoClientela = codici[0];
			String orizzonteTemporale = codici[1];
			String profiloRischio = codici[2];
			String tipoProdotto = codici[3];

			GruppoPtfPredefinitiKeyType1 chiavePtf = new GruppoPtfPredefinitiKey1();
			chiavePtf.setSegmentoClientela(segmentoClientela);
			chiavePtf.setOrizzonteTemporale(orizzonteTemporale);
			chiavePtf.setProfiloRischio(profiloRischio);
			chiavePtf.setTipoProdotto(tipoProdotto);

			// The four parts form the key of the core-satellite portfolio map.
			PortafoglioType ptf = (PortafoglioType) GestorePortafogliCoreSat.getInstance().getPortafogliCoreSatMap1()
					.get(chiavePtf);
			if (ptf == null) {

				logger.debug("ptf consigliato assente");
				richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
				GestorePPEUtils.settaRisultatoKO(richiesta51);
				throw new RiskEngineException(logger, 2, "Ptf consigliato assente");

			}

			List<StrumentoType> list = ptf.getStrumento();
			if (list == null || list.isEmpty()) {
				logger.debug("Lista strumenti in ptf consigliato assente");
				richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
				GestorePPEUtils.settaRisultatoKO(richiesta51);
				throw new RiskEngineException(logger, 2, "Lista strumenti in ptf consigliato assente");
			}

			// The whole picking portfolio comes from detPtf, so cash not allocated is set to zero.
			richiesta51.setCashNonAllocato(0d);
			richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_OK.getValue());
			richiesta51.setPtfPicking(detPtf(list, ptfOldMap, ii, ctvOrigSum, ctvDeltaSum));
			return true;
		}
		return false;
	}

	/**
	 * Each instrument gets its capitale share of ii - ctvOrigSum - ctvDeltaSum. Each current code
	 * gets its post-delta ctv plus any share under the same code, and instrument codes not among
	 * the current ones are added with their share alone. With ii 100000, ctvOrigSum 30000,
	 * ctvDeltaSum -5000 and capitale 0.4, an instrument gets 0.4 * 75000 = 30000.
	 */
	private PtfIsr detPtf(List<StrumentoType> lc, Map<String, Double> ptfOldMap, double ii, double ctvOrigSum, double ctvDeltaSum) {

		Map<String, Double> ptfConsigliatiMap = new HashMap<String, Double>();
		for (Iterator iterator = lc.iterator(); iterator.hasNext();) {
			StrumentoType strumentoType = (StrumentoType) iterator.next();
			String codTit = detCodTitComp(strumentoType);
			double capitale = strumentoType.getCapitale();
			double ctvCons = capitale * (ii - ctvOrigSum -ctvDeltaSum);

			// A code appearing twice among the instruments keeps the last share.
			ptfConsigliatiMap.put(codTit, ctvCons);

		}

		PtfIsr ptfFinale = new PtfIsr();

		for (Iterator iterator = ptfOldMap.keySet().iterator(); iterator.hasNext();) {
			String codice = (String) iterator.next();
			Double ctvF = ptfOldMap.get(codice);
			// This lookup matches codes exactly, while the loop below compares codes ignoring
			// case.
			Double ctvCons = ptfConsigliatiMap.get(codice);
			double ctvConsF = ctvCons == null ? 0d : ctvCons.doubleValue();
			double ctvFinale = ctvF.doubleValue() + ctvConsF;
			addSaldo(ptfFinale, codice, ctvFinale);
		}
		// Ora, se nel ptf consigliato ci sono nuovi titoli, li aggiungo a
		// partire dalla lista dei consigliati
		for (Iterator iterator = ptfConsigliatiMap.keySet().iterator(); iterator.hasNext();) {
			String codCons = (String) iterator.next();
			boolean titInOld = false;
			for (Iterator iterator2 = ptfOldMap.keySet().iterator(); iterator2.hasNext();) {
				String codOld = (String) iterator2.next();
				if (codCons.equalsIgnoreCase(codOld)) {
					titInOld = true;
					break;
				}
			}
			if (!titInOld) {
				// aggiungo
				Double ctvCons = ptfConsigliatiMap.get(codCons);
				addSaldo(ptfFinale, codCons, ctvCons);

			}
		}
		return ptfFinale;
	}

	private void addSaldo(PtfIsr ptf, String codice, double ctv) {
		SaldoSuitability saldo = new SaldoSuitability();
		saldo.setCodice(codice);
		saldo.setCtv(ctv);
		ptf.add(saldo);
	}

	/**
	 * The instrument code is the ISIN of its product key.
	 */
	private String detCodTitComp(StrumentoType strumentoType) {
		ProdottiKeyType pk = strumentoType.getChiave();
		return pk.getCodiceIsin();
	}

	/**
	 * Metodo da chiamare per forzare il reload dei parametri.
	 */
	public static void attivaReloadParametriPPEPerRichiesta() {
		// Creates and installs an EngineContext when the thread has none, so the flag can be
		// stored. The next getInstance on this thread then builds and loads a new instance.
		EngineContext myContext = EngineThreadLocal.get();
		if (myContext == null) {
			myContext = new EngineContext(GestorePPE.class.getName());
			EngineThreadLocal.set(myContext);
		}
		EngineThreadLocal.get().setLoadInstanceGestPPE(true);
	}

	/**
	 * Disattiva il reload dei parametri e rimuove l'istanza ThreadLocal corrente.
	 */
	public static void resetReloadParametriPPEPerRichiesta() {
		// A context is created if absent so the flag can be stored. Afterwards getInstance on this
		// thread returns the shared instance without reloading.
		EngineContext myContext = EngineThreadLocal.get();
		if (myContext == null) {
			myContext = new EngineContext(GestorePPE.class.getName());
			EngineThreadLocal.set(myContext);
		}
		EngineThreadLocal.get().setLoadInstanceGestPPE(false);
		if (instanceTL != null) {
			instanceTL.set(null);
		}
	}

	/**
	 * Drops the shared instance and swaps in an empty ThreadLocal, so no thread keeps its reload
	 * instance through instanceTL. The next getInstance on a thread without a pending reload
	 * creates, loads and registers a new shared instance.
	 */
	public static void cleanUp() {
		instance = null;
		instanceTL = new ThreadLocal<>();
	}

}
