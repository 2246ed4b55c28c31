/*
 * Runs portfolio picking for a Richiesta51 request. It picks an optimizer from the configured
 * algorithm name, runs it on the request's picking session, and reports a timeout as error 38.
 * Before optimizing, getPtfMantengo works out, for each position in the delta portfolio, a
 * minimum, maximum and kept fraction of the investable amount. It first uses
 * determinaPercManVincRic to turn per-ISIN euro constraints into fractions, then writes the
 * results into the request's maps and returns the kept positions as a portfolio.
 */
package it.eltavan.ppe.algoritmi.impl;

import it.eltavan.paaengine.pickingEngine.logic.PickingAssetAllocation10;
import it.eltavan.paaengine.pickingEngine.logic.PickingQuadratico;
import it.eltavan.paaengine.pickingEngine.model.PickingEngineInterface;
import it.eltavan.paaengine.pickingEngine.model.SessionePickingType;
import it.eltavan.paaengine.pickingEngine.model.TimeoutException;
import it.eltavan.ppe.gestori.GestoreTitoli10;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;
import it.eltavan.utility.NullLogger;

import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.ItemVincolo;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Vincolo;
import eltavan.riskEngine.ppe.model.VincoloEsteso;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriCatalogoSuitabilityI;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.check.impl.CheckComplessitaDefault;
import eltavan.utility.RiskEngineException;

public class AlgoritmoPicking10 extends AlgoritmoPicking9 {

	@Override
	public boolean eseguiPicking(Messaggio messaggio, long start) throws RiskEngineException {
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		SessionePickingType sessionePicking = richiesta51.getSessionePicking();
		String algoritmo = PPEVariablesI.pickingquadratico_algoritmo.getValue();		
		Object motore = null;
		// Only the name uryasev, with case ignored, selects the asset-allocation engine. Any other
		// value goes to the quadratic engine as its optimization type.
		if ("uryasev".equalsIgnoreCase(algoritmo)) {
			motore = new PickingAssetAllocation10();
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
		// Reads the status of the session's response, so ottimizza must have filled that response
		// in. Elapsed time is in milliseconds from the caller's start timestamp.
		LOGGER.debug("\t  FINE OTTIMIZZAZIONE DI PORTAFOGLIO: " + messaggio.getTestata().getInfo2() + " CON STATUS: " + sessionePicking.getRisposta().getStatus().toString() + " IN: " + (System.currentTimeMillis() - start));
		richiesta51.setSessionePicking(sessionePicking);
		return true;
	}

	/**
	 * Keeps only constraints of type NEW in EURO with exactly one ISIN item and a non-empty code.
	 * Their min and max are stored as fractions of the investable amount, keyed by that code; a
	 * later constraint for the same code overwrites an earlier one. Every list element must be a
	 * VincoloEsteso, or the cast throws ClassCastException.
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
				double ii = richiesta51.getParametriPicking().getImportoInvestibile();
				// Example: min 10000 and max 30000 with 100000 investable give 0.1 and 0.3. An
				// investable amount of zero yields infinity or NaN here, not an exception.
				double minp = v.getMin() / ii;
				double maxp = v.getMax() / ii;
				richiesta51.getPercVincTitRicMap().put(codice, minp);
				richiesta51.getPercMaxVincTitRicMap().put(codice, maxp);
			}
		}
	}

	@Override
	protected PtfIsr getPtfMantengo(Richiesta51 richiesta51) throws RiskEngineException {
		PtfIsr orig = richiesta51.getPtfInEssere();
		PtfIsr delta = richiesta51.getPtfInEssereDelta();
		PtfIsr ptfMantengo = new PtfIsr();
		determinaPercManVincRic(richiesta51);
		double ii = richiesta51.getParametriPicking().getImportoInvestibile();
		for (Iterator iterator = delta.getSaldi().iterator(); iterator.hasNext();) {
			SaldoSuitability saldoDelta = (SaldoSuitability) iterator.next();
			String codiceCompleto = saldoDelta.getCodiceCompleto();
			String codiceCatalogo = saldoDelta.getCodiceCatalogo();
			String codiceRischio = saldoDelta.getCodiceRischio();
			double ctvD = saldoDelta.getCtv();
			SaldoSuitability saldoOrigN = new SaldoSuitability();
			double ctvO = 0;
			// Linear scan, ignoring case, for the held position with the same full code. ctvO
			// stays 0 when the security is not currently held.
			for (Iterator iterator2 = orig.getSaldi().iterator(); iterator2.hasNext();) {
				SaldoSuitability saldoOrig = (SaldoSuitability) iterator2.next();
				saldoOrigN = (SaldoSuitability) saldoOrig.clone();
				if (saldoOrig.getCodiceCompleto().equalsIgnoreCase(saldoDelta.getCodiceCompleto())) {
					saldoOrigN = (SaldoSuitability) saldoOrig.clone();
					ctvO = saldoOrig.getCtv();
					break;
				}
			}
			// ctvOp is the held value as a fraction of the investable amount; ctvF is the value
			// after the delta is applied.
			double ctvOp = ctvO / ii;
			double ctvF = ctvO + ctvD;
			// A final value of zero or less adds the catalog code to the list of securities
			// excluded from the existing portfolio.
			if (ctvF <= 0) {
				richiesta51.getTitoliConVincoloEsclusioneDaPtfInEssere().add(codiceCatalogo);
			}
			double ctvFp = ctvF / ii;
			Double percMinVinc = richiesta51.getPercVincTitRicMap().get(codiceCompleto);
			Double percMaxVinc = richiesta51.getPercMaxVincTitRicMap().get(codiceCompleto);

			ParametriCatalogoSuitabilityI p = GestoreSuitability.getInstance().getParametroCatalogo(codiceCatalogo);
			boolean conosciuto = new CheckComplessitaDefault().isComplessitaOK(richiesta51, p);
			boolean strumRisc = ((GestoreTitoli10) GestoreTitoliAbstract.getInstance()).isStrumentoRischio(codiceRischio);
			boolean titInDom = ((GestoreTitoli10) GestoreTitoliAbstract.getInstance()).isTitInDom(richiesta51, saldoDelta);
			// A security counts as eligible only when it passes the complexity check, is a risk
			// instrument by its risk code, and passes isTitInDom.
			boolean titOK = conosciuto && strumRisc && titInDom;
			boolean policyMan = false;
			double minp = 0;
			double maxp = 1;
			// With a NaN delta, the bounds come from a per-ISIN constraint with a positive minimum
			// if there is one. Otherwise an eligible position gets min equal to its held fraction
			// and max 1, and an ineligible one gets 0 and 0. Example: 20000 held of 100000,
			// eligible, gives min 0.2 and max 1.
			if (Double.isNaN(ctvD)) {
				if (percMinVinc != null && percMaxVinc != null && percMinVinc > 0) {
					if (titOK) {
						minp = percMinVinc;
						maxp = percMaxVinc;
					} else {
						// An ineligible position cannot rise above what it holds, so a constraint
						// minimum above the held fraction raises X01. Otherwise min and max are
						// both set to that minimum.
						if (percMinVinc > ctvOp) {
							GestoreErroriAbstract.getInstance().generaEccezione("X01");
						} else {
							minp = percMinVinc;
							maxp = percMinVinc;
						}
					}
				} else {
					if (policyMan) {
						if (titOK) {
							minp = ctvOp;
							maxp = 1;
						} else {
							minp = ctvOp;
							maxp = ctvOp;
						}
					} else {
						if (titOK) {
							minp = ctvOp;
							maxp = 1;
						} else {
							minp = 0;
							maxp = 0;
						}
					}
				}
			} else {
				// With a numeric delta, the final fraction becomes both min and max. If a
				// constraint applies, that fraction must lie within its range, and an ineligible
				// position with a positive delta raises X01. Example: 20000 held, delta -5000,
				// 100000 investable gives 0.15, which fits a 0.1 to 0.3 constraint.
				if (percMinVinc != null && percMaxVinc != null && percMinVinc > 0) {
					if (titOK) {
						if (ctvFp >= percMinVinc && ctvFp <= percMaxVinc) {
							minp = ctvFp;
							maxp = ctvFp;
						} else {
							GestoreErroriAbstract.getInstance().generaEccezione("X01");
						}
					} else {
						if (ctvD > 0) {
							GestoreErroriAbstract.getInstance().generaEccezione("X01");
						} else {
							if (ctvFp >= percMinVinc && ctvFp <= percMaxVinc) {
								minp = ctvFp;
								maxp = ctvFp;
							} else {
								GestoreErroriAbstract.getInstance().generaEccezione("X01");
							}
						}
					}
				} else {
					if (titOK) {
						minp = ctvFp;
						maxp = ctvFp;
					} else {
						if (ctvD > 0) {
							GestoreErroriAbstract.getInstance().generaEccezione("X01");
						} else {
							minp = ctvFp;
							maxp = ctvFp;
						}
					}
				}
			}
			// The kept fraction is capped at what is held now. Example: min 0.15 with 0.2 held
			// keeps 0.15, so the copied position's value becomes 15000 of 100000.
			double manp = Math.min(minp, ctvOp);
			richiesta51.getPercManMap().put(codiceCompleto, manp);
			richiesta51.getPercMinMap().put(codiceCompleto, minp);
			richiesta51.getPercMaxMap().put(codiceCompleto, maxp);
			if (manp > 0) {
				double ctvM = manp * ii;
				saldoOrigN.setCtv(ctvM);
				ptfMantengo.add(saldoOrigN);
			}
		}
		return ptfMantengo;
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

}
