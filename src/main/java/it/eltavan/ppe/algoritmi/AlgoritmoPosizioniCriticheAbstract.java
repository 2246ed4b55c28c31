/*
 * Base class shared by the critical-position algorithms. Subclasses must override execute, because
 * the base version always throws, and must supply aggiornaListaPosizioniCritiche and
 * gestisciSceltaTitoli. The final helpers here zero a delta portfolio and test, case-insensitively
 * by codiceCompleto, whether titles are in a list. They also add a liquidity position across
 * original/delta/final portfolios, build a test portfolio from held and delta positions plus
 * constraint minimums, and sort saldi by ctv or quantity. They act only on the request and
 * portfolios passed in and keep no state of their own.
 */
package it.eltavan.ppe.algoritmi;

import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.InfoCritiche;
import eltavan.riskEngine.ppe.model.InfoTitoloPosizioniCritiche;
import eltavan.riskEngine.ppe.model.ItemVincolo;
import eltavan.riskEngine.ppe.model.Richiesta55;
import eltavan.riskEngine.ppe.model.Vincolo;
import eltavan.riskEngine.ppe.model.VincoloEsteso;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.SupplierSuitability;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.utility.RiskEngineException;

public abstract class AlgoritmoPosizioniCriticheAbstract extends
		SupplierSuitability implements AlgoritmoPPEI {

	@Override
	public void execute(Messaggio messaggio ) throws RiskEngineException {
		// Reached only when a subclass does not override execute; it fails with code 1.
		throw new RiskEngineException(null,
				1, "missing custom implementation");
	}

	protected abstract void aggiornaListaPosizioniCritiche(
			Richiesta55 richiesta, String codiceCompleto, InfoCritiche infoCritiche);

	protected abstract void gestisciSceltaTitoli(Richiesta55 richiesta);

	protected final void interrogaSuitabilitySenzaMovimentazioni(
			Richiesta55 richiesta) {

		PtfIsr ptfDelta = richiesta.getPtfDeltaTestPosizioniCritiche();
		PtfIsr ptfFinale = richiesta.getPtfSommaTestPosizioniCritiche();
		// Each delta saldo is set to zero ctv and quantity, and its request value is recomputed
		// for those zero amounts.
		for (Saldo s : ptfDelta.getSaldi()) {
			SaldoSuitability delta = (SaldoSuitability) s;
			delta.setCtv(0.0);
			delta.setQuantita(0.0);
			double vr = GestoreTitoliAbstract.getInstance().getVR(delta
					.getCodiceCompleto(), 0.0, 0.0);
			delta.setValoreRichiesta(vr);
		}

		// The original test portfolio is set from the sum portfolio, so the evaluation compares
		// the sum against itself plus a zero delta.
		richiesta.setPtfOrigTestPosizioniCritiche(ptfFinale);

	}

	protected final boolean isAlmenoUnTitoloInLista(
			List<InfoTitoloPosizioniCritiche> listaCorrente,
			List<InfoTitoloPosizioniCritiche> listaFinale) {

		// A null or empty list on either side yields false.
		if (listaCorrente == null || listaCorrente.isEmpty()) {
			return false;
		}

		if (listaFinale == null || listaFinale.isEmpty()) {
			return false;
		}

		boolean esito = false;

		for (Iterator<InfoTitoloPosizioniCritiche> iterator = listaCorrente
				.iterator(); iterator.hasNext();) {
			InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = iterator
					.next();

			// Stops at the first title of the current list found in the final list.
			if (isTitoloInLista(infoTitoloPosizioniCritiche.getCodiceCompleto(),
					listaFinale)) {
				esito = true;
				break;
			}
		}

		return esito;
	}

	protected final boolean isTitoloInLista(String codiceTitoloCompleto,
			List<InfoTitoloPosizioniCritiche> lista) {

		if (lista == null || lista.isEmpty()) {
			return false;
		}

		boolean esito = false;

		for (Iterator<InfoTitoloPosizioniCritiche> iterator = lista.iterator(); iterator
				.hasNext();) {
			InfoTitoloPosizioniCritiche infoTitoloPosizioniCritiche = iterator
					.next();

			// Each list element needs a non-null codiceCompleto; a null search code simply never
			// matches.
			if (infoTitoloPosizioniCritiche.getCodiceCompleto()
					.equalsIgnoreCase(codiceTitoloCompleto)) {
				esito = true;
				break;
			}
		}

		return esito;
	}

	protected final boolean isListaPiena(
			List<InfoTitoloPosizioniCritiche> lista) {

		// Returns true for any non-empty list, whatever its size.
		if (lista == null || lista.isEmpty()) {
			return false;
		}

		return true;
	}

	protected final void adLiqFit(
			PtfIsr ptfO,
			PtfIsr ptfD,
			PtfIsr ptfF,
			double ctv) {

		// se non ho attivo ritorno
		if (!(ctv > 0.0)) {
			// Zero, negative and NaN amounts all return here, because !(NaN > 0.0) is true.
			return;
		}

		// costruisco il cod titolo di add liquidita
		String codF = PPEVariablesI.TITOLO_LIQUIDITA_TEST_ADEGUATEZZA_POSIZIONI_CRITICHE
				.getValue();

		// cerco il padre nei due portafogli
		// inizializzo l'indice
		int i = 0;
		// giro sul ptf delta
		while (i < ptfD.getSaldi().size()) {
			// recupero saldo
			SaldoSuitability sd = (SaldoSuitability) ptfD.getSaldi().get(i);
			// se lo trovo
			if (sd.getCodiceCatalogo().equalsIgnoreCase(codF)
					|| sd.getCodiceCompleto().equalsIgnoreCase(codF)) {
				// prendo i due saldi
				SaldoSuitability sf = (SaldoSuitability) ptfF.getSaldi()
						.get(i);
				// aggiungo i due contravvalori
				double ctvD = sd.getCtv();
				// Relies on the final portfolio's saldi being index-aligned with the delta's. The
				// original portfolio is left unchanged when the title already exists.
				sd.setCtv(ctvD + ctv);
				double ctvF = sf.getCtv();
				sf.setCtv(ctvF + ctv);
				// e ritorno
				return;
			}
			// altrimenti giro
			i++;
		}
		// se sono qui non ho trovato il padre
		// lo aggiungo a tutti i ptf
		// saldo originario
		double vrO = GestorePPEUtils.getValoreRichiesta(codF, 0.0, 0.0);
		// The title is absent, so it is appended to all three portfolios. For ctv 500 the original
		// gets 0, while delta and final each get 500.
		SaldoSuitability sO = new SaldoSuitability(codF, 0.0D, 0.0D,
				vrO, null, null);
		sO.trovaTitolo();
		ptfO.add(sO);
		// saldo delta
		double vrD = GestorePPEUtils.getValoreRichiesta(codF, ctv, 0.0);
		SaldoSuitability sD = new SaldoSuitability(codF, ctv, 0.0D,
				vrD, null, null);
		sD.trovaTitolo();
		ptfD.add(sD);
		// saldo finale
		double vrF = GestorePPEUtils.getValoreRichiesta(codF, ctv, 0.0);
		SaldoSuitability sF = new SaldoSuitability(codF, ctv, 0.0D,
				vrF, null, null);
		sF.trovaTitolo();
		ptfF.add(sF);
		
	}

	protected final PtfIsr determinaPtfTestAd(Richiesta55 richiesta) {

		// crea ptf test
		PtfIsr ptf = new PtfIsr();

		// per ogni saldo originario
		for (Saldo s : richiesta.getPtfInEssere().getSaldi()) {

			// saldo originario
			SaldoSuitability saldoO = (SaldoSuitability) s;

			// chiave originario
			String codiceCompleto = saldoO.getCodiceCompleto();

			// per ogni saldo delta
			for (Saldo t : richiesta.getPtfInEssereDelta().getSaldi()) {

				// saldo delta
				SaldoSuitability saldoD = (SaldoSuitability) t;

				// chiave delta
				String codiceDelta = saldoD.getCodiceCompleto();

				// se chiave delta è uguale a chiave originario
				if (codiceCompleto.equalsIgnoreCase(codiceDelta)) {

					double ctvO = saldoO.getCtv();
					double ctvD = saldoD.getCtv();
					double ctvT = 0.0D;
					// found records whether ctvT came from a rule, either the positive sum or a
					// constraint minimum; otherwise the held value is used.
					boolean found = false;

					// se in delta non ho un valore NaN e (originario +
					// delta) è maggiore di 0
					if (!Double.isNaN(ctvD) && (ctvO + ctvD) > 0.0) {
						// metto in test definitivo originario + delta
						ctvT = ctvO + ctvD;
						found = true;
					}
					else {

						// per ogni vincolo
						for (Vincolo vincolo : richiesta.getVincoli()) {

							// prendi items vincolo
							List<ItemVincolo> items = vincolo.getItems();
							String UNIT = vincolo.getUnita();
							// Every constraint must be a VincoloEsteso, otherwise this cast
							// throws.
							String TYPE = ((VincoloEsteso) vincolo).getTipo();

							// se NUMERO ITEMS==1 IS EURO E NEW
							if (items.size() == 1 && "EURO".equalsIgnoreCase(UNIT)
									&& "NEW".equalsIgnoreCase(TYPE))

							{

								// prendo l'attributo del primo item
								String ATTRIBUTO = items.get(0).getAttributo();
								if ("ISIN".equalsIgnoreCase(ATTRIBUTO)) {
									String VALORE = items.get(0).getValore();

									if (codiceCompleto
											.equalsIgnoreCase(VALORE)) {
										// The minimum of the first single-item EURO/NEW constraint
										// on this ISIN wins. For example, ctvO 100 and ctvD -100
										// give a sum of 0, so a matching constraint with min 50
										// sets ctvT to 50.
										ctvT = vincolo.getMin();
										found = true;
										break;
									}
								}
							}
						}
					}

					// se non ho trovato nella lista vincoli
					if (!found) {
						// metto originario
						ctvT = ctvO;
					}

					// se alla fine ho un cv test positivo
					if (ctvT > 0.0) {
						// Only positive test values are kept; a zero or negative result leaves the
						// title out of the test portfolio.
						SaldoSuitability saldoT = new SaldoSuitability();
						saldoT.setCodice(codiceCompleto);
						saldoT.setCtv(ctvT);
						// aggiungo al test
						ptf.add(saldoT);
					}

					// Only the first delta saldo with the same code is used. A held saldo with no
					// matching delta is never added.
					break;

				}

			}

		}

		return ptf;

	}

	/**
	 * Sorts the list in place using Double.compareTo, which puts NaN values after all numbers.
	 */
	protected final void ordinaListaSaldiPerCtvCrescente(List listaSaldi) {

		Collections.sort(listaSaldi, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {

				// ctv crescente
				Double ctv1 = new Double(((SaldoSuitability) o1).getCtv());
				Double ctv2 = new Double(((SaldoSuitability) o2).getCtv());
				return (ctv1.compareTo(ctv2));

			}
		});

	}

	/**
	 * Reverses the ctv comparison, so the largest ctv comes first and NaN values go to the front.
	 */
	protected final void ordinaListaSaldiPerCtvDecrescente(List<SaldoSuitability> listaSaldi) {

		Collections.sort(listaSaldi, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {

				// ctv decrescente
				Double ctv1 = new Double((( SaldoSuitability) o1).getCtv());
				Double ctv2 = new Double((( SaldoSuitability) o2).getCtv());
				return (ctv2.compareTo(ctv1));

			}
		});

	}

	/**
	 * Sorts in place by quantity, smallest first, using Double.compareTo.
	 */
	protected final void ordinaListaSaldiPerQtaCrescente(
			List<SaldoSuitability> listaSaldi) {

		Collections.sort(listaSaldi, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {

				// qta crescente
				Double qta1 = new Double(((SaldoSuitability) o1).getQuantita());
				Double qta2 = new Double(((SaldoSuitability) o2).getQuantita());
				return qta1.compareTo(qta2);

			}
		});

	}

}
