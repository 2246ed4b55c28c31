/*
 * Computes, for each selectable title in a request's domain, the maximum amount (ctvMassimo) that
 * may be allocated to it while the resulting portfolio stays within an adherence limit against a
 * model portfolio. eseguiSimulazione clones each domain entry and picks a rule per title:
 * excluded, no adherence, break of adherence, or a quadratic check. The result is rounded to
 * minimum lots and collected by title code. For the quadratic path, the term builders combine
 * model weights, absolute mappings of the selected portfolio and of the new title, and a
 * covariance matrix through Jama into coefficients a, b, c; calcolaCtvMax then turns the roots
 * into a fraction of the free investable amount. Intermediate values are cached on the Richiesta54
 * and reused across titles, and the band and selected-portfolio value must be stored on it before
 * the term builders run.
 */
package it.eltavan.ppe.algoritmi.simulazioni;

import Jama.Matrix;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;
import it.eltavan.paaengine.logic.GestoreAderenza;
import it.eltavan.paaengine.logic.GestoreMappatura;
import it.eltavan.paaengine.messaggio.AssetAllocationItemType;
import it.eltavan.paaengine.model.impl.AssetAllocation;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.FasciaAderenza;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile;
import eltavan.riskEngine.ppe.model.PortafoglioModelloPPE;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabileI;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE;
import eltavan.riskEngine.ppe.supplier.GestoreMigliorative;
import eltavan.riskEngine.ppe.supplier.GestorePPE;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.ppe.supplier.ParametriPPE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.utility.RiskEngineException;

/**
 * Holds no per-request data of its own besides the esito field; every cached intermediate lives on
 * the Richiesta54 passed to eseguiSimulazione.
 */
public class SimulazioneAderenza6 implements SimulazioneI {

	private static final Logger logger = Logger.getLogger(SimulazioneAderenza6.class);

	/**
	 * Outcome written through setEsito; eseguiSimulazione sets it to 2 at the start of each run.
	 */
	private int esito = -1;

	/**
	 * Simulation identifier returned by getCodice.
	 */
	public static final String codice = "SIM_ADERENZA_6";

	/**
	 * Returns one cloned TitoloMassimoAllocabile per domain title that has selection info, keyed
	 * by the clone's code. Titles without an InfoTitoloSelezionabile entry are left out of the
	 * map, while excluded titles are kept with ctvMassimo 0. A missing adherence band or an
	 * unsupported band algorithm aborts the whole run with RiskEngineException, so no partial map
	 * is returned.
	 */
	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(
			Messaggio messaggio) throws RiskEngineException {

		// Two domain titles with the same code end up as a single entry, since HashMap.put keeps
		// the last one processed.
		Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();

		// The cast requires the message to carry a Richiesta54; any other request type fails here
		// with ClassCastException.
		Richiesta54 richiesta54 = (Richiesta54)messaggio.getRichiesta();

		// Migliorative
		boolean relAD = !GestoreMigliorative.getInstance().checkSE(richiesta54.getPtfOld(), richiesta54.getParametriMifid());

		//Check suitability
		boolean skClPf = GestoreSuitability.getInstance().checkClProf(richiesta54);

		// relAD above is true when checkSE rejects the old portfolio, and skClPf comes from the
		// professional-client check; both are computed once per request and shared by every title.
		// The outcome is set to 2 before the loop, so it already holds 2 if a title later throws.
		setEsito(2);

		// Titles are handled in list order, and caches written on the request while handling one
		// title (mappings, band, old adherence, X1 map) are visible to the following ones.
		for (TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio()) {

			// ctvMassimo and ctvMinPerAderenza are set on the object returned by cloneMe, which is
			// the object that goes into the result map.
			TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile)tit).cloneMe();

			// Selection info is looked up by the title's code, while the exclusion set, the
			// getTitMgl check, the X1 map and the mapping caches further down are keyed by
			// codiceCompleto from this info.
			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());

			// No selection info means the title gets no entry in the returned map at all.
			if (infoTitoloSelezionabile == null) {
				continue;
			}

			// calcolo del ctvMax del titolo più restrittivo (relAD, algoritmo aderenza)
			infoTitoloSelezionabile.getPrimoCodice();
			infoTitoloSelezionabile.getSecondoCodice();
			// codiceCompleto is the key for exclusions, the relAD check and every per-title cache;
			// codiceTitolo is the same string under another name.
			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
			String codiceTitolo = codiceCompleto;

			// Starts at 0, which is the value stored for excluded titles.
			double ctvMaxTitolo = 0.0;

			// Exclusion takes precedence over every other rule: there is no lot rounding and no
			// adherence check, and ctvMassimo is simply 0.
			if (richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto)) {
				// titolo escluso: non devo calcolare il ctvMaxTitolo
				titolo.setCtvMassimo(ctvMaxTitolo);

			} else {

				// iil, the free investable amount, bounds every branch: each one produces iil
				// times a factor of at most 1 before lot rounding.
				double iil = richiesta54.getImportoInvestibileLibero();
	
				// A null tipoAderenza makes both equalsIgnoreCase tests false, so the title falls
				// into the adherence branch unless the client is professional.
				String tipoAderenza = richiesta54.getTipoAderenza();
	
				// With no adherence constraint (a professional client, or type 2R or 2P in any
				// letter case), the whole free amount is allowed and only rounded to minimum lots.
				// The x1 checks of the other branch do not apply here.
				if (skClPf || "2R".equalsIgnoreCase(tipoAderenza) || "2P".equalsIgnoreCase(tipoAderenza)) {
	
					ctvMaxTitolo = iil;
	
					double ctvMantengoPerRisposta = 0.0d;
	
					// effettuo l'arrotondamento per lotti minimi
					ctvMaxTitolo = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);
	
					// aggiungo l'eventuale parte da mantenere in portafoglio
					ctvMaxTitolo += ctvMantengoPerRisposta;
					// ctvMantengoPerRisposta is 0 in this branch, so the stored cap equals the
					// lot-rounded iil.
					titolo.setCtvMassimo(ctvMaxTitolo);

					logger.debug("2R o 2P: NO ADERENZA O CLIENTE PROFESSIONALE");
	
				} else {
	
					// Adherence applies (1R, 1P or any other type). The cap comes either from a
					// break of adherence or from the quadratic check below, and is then filtered
					// by the x1 threshold.
					logger.debug("1R o 1P: SI ADERENZA");
	
					// relAD alone only logs here; it takes effect together with the title check on
					// the next condition.
					if (relAD) {
						logger.debug("Check old stacco aderenza");
					}
					// Break of adherence: when the old portfolio fails checkSE and the title is
					// not in getTitMgl, the title may take the whole free amount without computing
					// the band or any coefficient. The X1 map is not written on this path, so the
					// x1 checks below read whatever it already holds for this code.
					if (relAD && !richiesta54.getTitMgl().contains(codiceCompleto)) { // stacco
																	// aderenza
						ctvMaxTitolo = iil;
						logger.debug("Stacco aderenza");
					} else {
	
						// The band is looked up again for every title reaching this point. It
						// depends on the old portfolio (the default code when that portfolio is
						// empty, its adherence otherwise) and on the bank and service in the MiFID
						// parameters.
						FasciaAderenza fasciaAd = detFasciaAd(richiesta54);
						// A band that cannot be found stops the whole simulation, not just this
						// title.
						if (fasciaAd == null) {
							throw new RiskEngineException(logger, 1, "Errore nella chiamata di massimo investibile:  - Controllo preliminare fallito: fascia di aderenza non trovata");
						}
						// Must be stored before the term builders run: their fm falls back to
						// GestorePortafogliSE.getCtvPtf only when this value is null.
						richiesta54.setCtvPtfSelezionato(Double.valueOf(GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato())));
	
						// Must precede calcolaCtvMax, because the algorithm choice and the
						// thresholds used for term c are read from the request's band rather than
						// passed as arguments. The thresholds are soglia rossa, soglia
						// migliorativa, soglia aderenza and decremento. The mapping lookup on the
						// next statement also fills the per-title cache that terms a and b reuse.
						richiesta54.setFasciaAderenza(fasciaAd);
	
						// A title without an asset allocation mapping has no terms: nothing new is allocable.
						ctvMaxTitolo = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitolo) == null ? 0 : calcolaCtvMax(richiesta54, codiceTitolo);
					}
	
					// The value before rounding is 0, iil, or iil times a root fraction, depending
					// on the case chosen in calcolaCtvMax(iil, ...), or iil after a break of
					// adherence.
					logger.debug("ctvMaxPerAderenza pre lotti: " + codiceTitolo + ": " + ctvMaxTitolo);
	
					// effettuo l'arrotondamento per lotti minimi
					double ctvMaxTitoloArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);
	
					// se il massimo arrotondato per lotti minimi è inferiore
					// al minimo x1 * iil azzero il ctvMax
					Double ps = richiesta54.getX1Map().get(codiceTitolo);
					// x1 is the smaller root saved in the X1 map under this code, and a missing
					// entry gives 0. A NaN entry, saved when the parabola had no two real roots,
					// fails every x1 > 0 test, so both checks below are skipped in either case.
					double x1 = (ps != null ? ps.doubleValue() : 0.0d);
					double ctvMantengoPerRisposta = 0.0d; // impostato a zero
					// Minimum-size rule: a positive rounded cap below x1 × iil is dropped to 0.
					// Example: with x1 = 0.1 and iil = 10000, a rounded cap of 800 is below 1000
					// and becomes 0, while a rounded cap of 2000 is kept.
					if ((x1 > 0.0) && (ctvMaxTitoloArrotondato < (x1 * iil)) && (ctvMaxTitoloArrotondato > 0.0)) {
						ctvMaxTitoloArrotondato = 0.0;
					}
					// The minimum is recorded only when x1 is in (0, 1] and the cap is still
					// positive. With the example above, a 2000 cap gets ctvMinPerAderenza = 1000,
					// while a cap zeroed on the previous step gets none.
					if ((x1 > 0.0) && (x1 <= 1.0) && (ctvMaxTitoloArrotondato > 0.0)) {
						titolo.setCtvMinPerAderenza(x1 * iil);
					}
	
					// aggiungo l'eventuale parte da mantenere in portafoglio
					ctvMaxTitoloArrotondato += ctvMantengoPerRisposta;
					// The lot-rounded value is what gets stored; the figure before rounding was
					// only logged.
					titolo.setCtvMassimo(ctvMaxTitoloArrotondato);
				}
			}
			// Logs the stored cap for every title that had selection info, whichever branch
			// produced it.
			logger.debug("SIM_ADERENZA_6 " + titolo.getCodice() + " ctvMassimo: " + titolo.getCtvMassimo());

			// Every title with selection info reaches this put, including excluded ones, unless an
			// exception was thrown earlier.
			titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);
		}

		// The map is built with TitoloMassimoAllocabile values and returned through the wildcard
		// type of the interface.
		return titoloMassimoAllocabileMap;
	}

	/**
	 * Chooses between the empty-old-portfolio formula and the band's algorithm. Every path that
	 * returns stores a value for codiceTitolo in the X1 map, and the amount returned comes from
	 * calcolaCtvMax(iil, ...).
	 */
	private double calcolaCtvMax(Richiesta54 richiesta54, String codiceTitolo) throws RiskEngineException {

		double ctvMaxTitolo = 0.0;

		// Uses the same emptiness test that made detFasciaAd pick the default band, so the band
		// and the formula are chosen on the same condition.
		if (isPtfOldVuotoOcc(richiesta54)) {
			// caso di monitoraggio o consulenza da ptf old vuoto
			logger.debug("Caso di monitoraggio o consulenza da ptf old vuoto");
			ctvMaxTitolo = calcolaCtvMaxNoOldCC(richiesta54, codiceTitolo);
		} else {
			// caso di ptf old non vuoto e movimentato
			logger.debug("Caso di ptf old non vuoto e movimentato");
			ctvMaxTitolo = calcolaCtvMaxAlg(richiesta54, codiceTitolo);
		}

		return ctvMaxTitolo;
	}

	/**
	 * Dispatches on the band's algorithm code, compared without regard to letter case against four
	 * configured codes; the first match wins.
	 */
	private double calcolaCtvMaxAlg(Richiesta54 richiesta54, String codiceTitolo) throws RiskEngineException {

		// Reads the band that eseguiSimulazione stored on the request just before calling
		// calcolaCtvMax.
		FasciaAderenza fasciaAd = richiesta54.getFasciaAderenza();
		String algoritmo = fasciaAd.getAlgoritmoAderenza();

		boolean alg1 = PPEVariablesI.COD_ALG_1_FASCIA_AD.getValue().equalsIgnoreCase(algoritmo);

		boolean alg2 = PPEVariablesI.COD_ALG_2_FASCIA_AD.getValue().equalsIgnoreCase(algoritmo);

		boolean alg3 = PPEVariablesI.COD_ALG_3_FASCIA_AD.getValue().equalsIgnoreCase(algoritmo);

		boolean alg4 = PPEVariablesI.COD_ALG_4_FASCIA_AD.getValue().equalsIgnoreCase(algoritmo);

		if (alg1) {
			logger.debug("Algoritmo 1");

			return calcolaCtvMaxAlg1(richiesta54, codiceTitolo);

		} else if (alg2) {
			logger.debug("Algoritmo 2");
			return calcolaCtvMaxAlg2(richiesta54, codiceTitolo);

		} else if (alg3) {
			logger.debug("Algoritmo 3");
			return calcolaCtvMaxAlg3(richiesta54, codiceTitolo);

		} else if (alg4) {
			logger.debug("Algoritmo 4");
			return calcolaCtvMaxAlg4(richiesta54, codiceTitolo);

		} else {
			// An algorithm code outside the four configured ones aborts the whole simulation.
			throw new RiskEngineException(logger, 1, "Errore nella chiamata di massimo investibile:  - Controllo preliminare fallito: algoritmo per fascia di aderenza non gestito");
		}
	}

	/**
	 * Single parabola against the original model portfolio, with the band's soglia rossa as the
	 * minimum adherence; used when the old portfolio is empty.
	 */
	private double calcolaCtvMaxNoOldCC(Richiesta54 richiesta54, String codiceTitolo) throws RiskEngineException {
		double ctvMaxAlg = 0.0;

		// The term builders read the model weights and both absolute mappings from the request
		// caches once they are filled, so later titles rebuild only the matrix products.
		double a = getTermineAnoOldCC(richiesta54, codiceTitolo);
		logger.debug("termine a: " + codiceTitolo + ": " + a);

		double b = getTermineBnoOldCC(richiesta54, codiceTitolo);
		logger.debug("termine b: " + codiceTitolo + ": " + b);

		// Term c is the only coefficient that depends on the adherence threshold; a and b are
		// built exactly as in the original-model parabolas of the algorithms.
		double c = getTermineCnoOldCC(richiesta54);
		logger.debug("termine c: " + codiceTitolo + ": " + c);

		// Soluzioni e0
		double x1 = getPrimaSoluzione6(a, b, c);
		// The smaller root is stored next even when it is NaN because no two real roots exist; the
		// caller's x1 > 0 tests then treat it as absent.
		logger.debug("x1: " + codiceTitolo + ": " + x1);
		// salvo la x1 per la valorizzazione del ctvMassimoPerAderenza
		richiesta54.getX1Map().put(codiceTitolo, new Double(x1));

		// The larger root is kept only locally; unlike x1 it is not stored on the request.
		double x2 = getSecondaSoluzione6(a, b, c);
		logger.debug("x2: " + codiceTitolo + ": " + x2);

		// Vertice parabola
		double f = determinaVerticeParabola(a, b, c);

		// CASI
		ctvMaxAlg = calcolaCtvMax(richiesta54.getImportoInvestibileLibero(), a, b, c, x1, x2, f);

		return ctvMaxAlg;
	}

	/**
	 * Algorithm 1 compares two parabolas: one on the original model with the old portfolio's
	 * adherence as the minimum, and one on the improving model with the band's soglia
	 * migliorativa. The smaller cap wins, ties go to the first, and the x1 of the winner is
	 * stored.
	 */
	private double calcolaCtvMaxAlg1(Richiesta54 richiesta54, String codiceTitolo) throws RiskEngineException {

		double iil = richiesta54.getImportoInvestibileLibero();

		// Relativo al profilo RICHIESTO

		// Mantengo le soluzioni, per "estrarre" in un secondo momento
		// il minimo dei ctvMax.
		double x1_1;

		// Defnisco le soluzioni dell'equazione di secondo grado

		double a1 = getTermineAalg1_1(richiesta54, codiceTitolo);
		// First parabola: original model weights, with the minimum taken from the old portfolio's
		// adherence.
		logger.debug("termine a1 " + codiceTitolo + ": " + a1);

		double b1 = getTermineBalg1_1(richiesta54, codiceTitolo);
		logger.debug("termine b1 " + codiceTitolo + ": " + b1);

		double c1 = getTermineCalg1_1(richiesta54);
		logger.debug("termine c1 " + codiceTitolo + ": " + c1);

		// Soluzioni e1
		x1_1 = getPrimaSoluzione6(a1, b1, c1);
		logger.debug("x1_1: " + codiceTitolo + ": " + x1_1);

		double x2_1 = getSecondaSoluzione6(a1, b1, c1);
		logger.debug("x2_1: " + codiceTitolo + ": " + x2_1);

		// Vertice parabola
		double f1 = determinaVerticeParabola(a1, b1, c1);

		// CASI
		double ctvMaxRc1 = calcolaCtvMax(iil, a1, b1, c1, x1_1, x2_1, f1);

		// Relativo al profilo migliorativo
		double x1_2;

		// Defnisco le soluzioni dell'equazione di secondo grado

		double a2 = getTermineAalg1_2(richiesta54, codiceTitolo);
		// Second parabola: improving model weights, so a, b and c all differ from the first; the
		// minimum is the band's soglia migliorativa.
		logger.debug("termine a2 " + codiceTitolo + ": " + a2);

		double b2 = getTermineBalg1_2(richiesta54, codiceTitolo);
		logger.debug("termine b2 " + codiceTitolo + ": " + b2);

		double c2 = getTermineCalg1_2(richiesta54);
		logger.debug("termine c2 " + codiceTitolo + ": " + c2);

		// Soluzioni
		x1_2 = getPrimaSoluzione6(a2, b2, c2);
		logger.debug("x1_2: " + codiceTitolo + ": " + x1_2);

		double x2_2 = getSecondaSoluzione6(a2, b2, c2);
		logger.debug("x2_2: " + codiceTitolo + ": " + x2_2);

		// Vertice parabola
		double f2 = determinaVerticeParabola(a2, b2, c2);

		// CASI
		double ctvMaxMg = calcolaCtvMax(iil, a2, b2, c2, x1_2, x2_2, f2);

		logger.debug("ctvMaxRc1: " + ctvMaxRc1);
		logger.debug("ctvMaxRc2: " + ctvMaxMg);
		// Confronto i due ctvMax
		// Mantengo la x1 della parabola che produce il ctvMax "minore"
		if (ctvMaxRc1 <= ctvMaxMg) {
			// Ties go to the first parabola. Example: caps 3000 and 5000 return 3000 with x1_1
			// stored.
			richiesta54.getX1Map().put(codiceTitolo, Double.valueOf(x1_1));

			return ctvMaxRc1;
		} else {
			richiesta54.getX1Map().put(codiceTitolo, Double.valueOf(x1_2));

			return ctvMaxMg;
		}

	}

	/**
	 * Algorithm 2 computes cap (1) from the original model with the old adherence as minimum. It
	 * then takes the smaller of variant 2a (original model, minimum max(old adherence − decrement,
	 * band threshold)) and variant 2b (improving model, soglia migliorativa). The larger of (1)
	 * and that smaller value is returned.
	 */
	private double calcolaCtvMaxAlg2(Richiesta54 richiesta54, String codiceTitolo) throws RiskEngineException {

		double iil = richiesta54.getImportoInvestibileLibero();

		// Relativo al profilo RICHIESTO

		double x1_1;
		// Defnisco le soluzioni dell'equazione di secondo grado

		double a1 = getTermineAalg2_1(richiesta54, codiceTitolo);
		logger.debug("termine a1 " + codiceTitolo + ": " + a1);

		double b1 = getTermineBalg2_1(richiesta54, codiceTitolo);
		logger.debug("termine b1 " + codiceTitolo + ": " + b1);

		double c1 = getTermineCalg2_1(richiesta54);
		logger.debug("termine c1 " + codiceTitolo + ": " + c1);

		// Soluzioni
		x1_1 = getPrimaSoluzione6(a1, b1, c1);
		logger.debug("x1_1: " + codiceTitolo + ": " + x1_1);

		double x2_1 = getSecondaSoluzione6(a1, b1, c1);
		logger.debug("x2_1: " + codiceTitolo + ": " + x2_1);

		// Vertice parabola
		double f1 = determinaVerticeParabola(a1, b1, c1);

		// CASI
		double ctvMaxRd1 = calcolaCtvMax(iil, a1, b1, c1, x1_1, x2_1, f1);
		logger.debug("ctvMaxRd1: " + ctvMaxRd1);

		// Variante A
		double x1_2a;

		// Defnisco le soluzioni dell'equazione di secondo grado

		double a2a = getTermineAalg2_2a(richiesta54, codiceTitolo);
		logger.debug("termine a2a " + codiceTitolo + ": " + a2a);

		double b2a = getTermineBalg2_2a(richiesta54, codiceTitolo);
		logger.debug("termine b2a " + codiceTitolo + ": " + b2a);

		// Variant 2a shares a and b with the first parabola, since both use the original model;
		// only c changes with the looser minimum.
		double c2a = getTermineCalg2_2a(richiesta54);
		logger.debug("termine c2a " + codiceTitolo + ": " + c2a);

		// Soluzioni
		x1_2a = getPrimaSoluzione6(a2a, b2a, c2a);
		logger.debug("x1_2a: " + codiceTitolo + ": " + x1_2a);

		double x2_2a = getSecondaSoluzione6(a2a, b2a, c2a);
		logger.debug("x2_2a: " + codiceTitolo + ": " + x2_2a);

		// Vertice parabola
		double f2a = determinaVerticeParabola(a2a, b2a, c2a);

		// CASI
		double ctvMaxRd2a = calcolaCtvMax(iil, a2a, b2a, c2a, x1_2a, x2_2a, f2a);
		logger.debug("ctvMaxRd2a: " + ctvMaxRd2a);

		// Relativo al profilo migliorativo (variante B)
		double x1_2b;

		// Defnisco le soluzioni dell'equazione di secondo grado

		double a2b = getTermineAalg2_2b(richiesta54, codiceTitolo);
		logger.debug("termine a2b " + codiceTitolo + ": " + a2b);

		double b2b = getTermineBalg2_2b(richiesta54, codiceTitolo);
		logger.debug("termine b2b " + codiceTitolo + ": " + b2b);

		double c2b = getTermineCalg2_2b(richiesta54);
		logger.debug("termine c2b " + codiceTitolo + ": " + c2b);

		// Soluzioni
		x1_2b = getPrimaSoluzione6(a2b, b2b, c2b);
		logger.debug("x1_2b: " + codiceTitolo + ": " + x1_2b);

		double x2_2b = getSecondaSoluzione6(a2b, b2b, c2b);
		logger.debug("x2_2b: " + codiceTitolo + ": " + x2_2b);

		// Vertice parabola
		double f2b = determinaVerticeParabola(a2b, b2b, c2b);

		// CASI
		double ctvMaxRd2b = calcolaCtvMax(iil, a2b, b2b, c2b, x1_2b, x2_2b, f2b);
		logger.debug("ctvMaxRd2b: " + ctvMaxRd2b);

		// determino il minimo tra il ctvMax(2a) e il
		// ctvMax(2b)
		double ctvMaxRd2Min;
		double x1_2min;
		// Ties between 2a and 2b go to 2a, and the x1 of the chosen variant travels with its cap.
		if (ctvMaxRd2a <= ctvMaxRd2b) {
			ctvMaxRd2Min = ctvMaxRd2a;
			x1_2min = x1_2a;
		} else {
			ctvMaxRd2Min = ctvMaxRd2b;
			x1_2min = x1_2b;
		}

		// Confronto i due ctvMax
		// Mantengo la x1 della parabola che produce il ctvMax "maggiore"
		if (ctvMaxRd1 >= ctvMaxRd2Min) {
			// Ties between the first cap and the 2a/2b minimum go to the first. Example: caps
			// 4000, 6000 (2a) and 5000 (2b) give a minimum of 5000, then max(4000, 5000) = 5000
			// with x1_2b stored.
			richiesta54.getX1Map().put(codiceTitolo, Double.valueOf(x1_1));

			return ctvMaxRd1;
		} else {
			richiesta54.getX1Map().put(codiceTitolo, Double.valueOf(x1_2min));

			return ctvMaxRd2Min;
		}

	}

	/**
	 * Algorithm 3 uses the original model for both parabolas, with minima equal to the old
	 * adherence and to max(old adherence − decrement, band threshold). The larger cap wins, with
	 * ties to the first.
	 */
	private double calcolaCtvMaxAlg3(Richiesta54 richiesta54, String codiceTitolo) throws RiskEngineException {

		double iil = richiesta54.getImportoInvestibileLibero();

		// Relativo al profilo RICHIESTO

		double x1_1;

		// Defnisco le soluzioni dell'equazione di secondo grado

		double a1 = getTermineAalg3_1(richiesta54, codiceTitolo);
		logger.debug("termine a1 " + codiceTitolo + ": " + a1);

		double b1 = getTermineBalg3_1(richiesta54, codiceTitolo);
		logger.debug("termine b1 " + codiceTitolo + ": " + b1);

		double c1 = getTermineCalg3_1(richiesta54);
		logger.debug("termine c1 " + codiceTitolo + ": " + c1);

		// Soluzioni
		x1_1 = getPrimaSoluzione6(a1, b1, c1);
		logger.debug("x1_1: " + codiceTitolo + ": " + x1_1);

		double x2_1 = getSecondaSoluzione6(a1, b1, c1);
		logger.debug("x2_1: " + codiceTitolo + ": " + x2_1);

		// Vertice parabola
		double f1 = determinaVerticeParabola(a1, b1, c1);

		// CASI
		double ctvMaxRe1 = calcolaCtvMax(iil, a1, b1, c1, x1_1, x2_1, f1);
		logger.debug("ctvMaxRe1: " + ctvMaxRe1);

		// Terms a and b below equal those of the first parabola, so the second cap differs only
		// through c.
		double x1_2;

		// Defnisco le soluzioni dell'equazione di secondo grado

		double a2 = getTermineAalg3_2(richiesta54, codiceTitolo);
		logger.debug("termine a2 " + codiceTitolo + ": " + a2);

		double b2 = getTermineBalg3_2(richiesta54, codiceTitolo);
		logger.debug("termine b2 " + codiceTitolo + ": " + b2);

		double c2 = getTermineCalg3_2(richiesta54);
		logger.debug("termine c2 " + codiceTitolo + ": " + c2);

		// Soluzioni
		x1_2 = getPrimaSoluzione6(a2, b2, c2);
		logger.debug("x1_2: " + codiceTitolo + ": " + x1_2);

		double x2_2 = getSecondaSoluzione6(a2, b2, c2);
		logger.debug("x2_2: " + codiceTitolo + ": " + x2_2);

		// Vertice parabola
		double f2 = determinaVerticeParabola(a2, b2, c2);

		// CASI
		double ctvMaxRe2 = calcolaCtvMax(iil, a2, b2, c2, x1_2, x2_2, f2);
		logger.debug("ctvMaxRe2: " + ctvMaxRe2);

		// Confronto i due ctvMax
		// Mantengo la x1 della parabola che produce il ctvMax "maggiore"
		if (ctvMaxRe1 >= ctvMaxRe2) {
			richiesta54.getX1Map().put(codiceTitolo, Double.valueOf(x1_1));

			return ctvMaxRe1;
		}

		else {
			richiesta54.getX1Map().put(codiceTitolo, Double.valueOf(x1_2));

			return ctvMaxRe2;
		}
	}

	/**
	 * Algorithm 4 is a single parabola on the original model with minimum max(old adherence −
	 * decrement, band threshold), and its x1 is always stored.
	 */
	private double calcolaCtvMaxAlg4(Richiesta54 richiesta54, String codiceTitolo) throws RiskEngineException {

		double iil = richiesta54.getImportoInvestibileLibero();

		// Relativo al profilo RICHIESTO

		double x1_1;

		// Defnisco le soluzioni dell'equazione di secondo grado

		double a1 = getTermineAalg4_1(richiesta54, codiceTitolo);
		logger.debug("termine a1 " + codiceTitolo + ": " + a1);

		double b1 = getTermineBalg4_1(richiesta54, codiceTitolo);
		logger.debug("termine b1 " + codiceTitolo + ": " + b1);

		double c1 = getTermineCalg4_1(richiesta54);
		logger.debug("termine c1 " + codiceTitolo + ": " + c1);

		// Soluzioni
		x1_1 = getPrimaSoluzione6(a1, b1, c1);
		logger.debug("x1_1: " + codiceTitolo + ": " + x1_1);

		double x2_1 = getSecondaSoluzione6(a1, b1, c1);
		logger.debug("x2_1: " + codiceTitolo + ": " + x2_1);

		// Vertice parabola
		double f1 = determinaVerticeParabola(a1, b1, c1);

		// CASI
		double ctvMaxRe1 = calcolaCtvMax(iil, a1, b1, c1, x1_1, x2_1, f1);
		logger.debug("ctvMaxRe1: " + ctvMaxRe1);

		richiesta54.getX1Map().put(codiceTitolo, Double.valueOf(x1_1));

		return ctvMaxRe1;
	}

	/**
	 * Term a = e'·V·e, with e = M€ − y%·iil: the new title's absolute mapping on the free amount
	 * minus the model weights scaled to that amount. Jama's Matrix(double[], m), with m equal to
	 * the array length, builds an n×1 column. yPerc, mEuro and the covariance matrix must
	 * therefore share dimension n, or Jama throws IllegalArgumentException.
	 */
	private double getTermineA(double[] yPerc, double[] mEuro, double iil) {

		// termine a della parabola
		double a = 0.0d;

		// recupero la matrice varianze-covarianze
		// [[n x n]]
		double[][] varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();

		// termine M€
		// [n x 1]
		Matrix mEuroM = new Matrix(mEuro, mEuro.length);

		Matrix varCovMatrixM = new Matrix(varCovMatrix);

		// termine y%
		// [n x 1]
		Matrix yPercM = new Matrix(yPerc, yPerc.length);

		// M€-Y%*iil
		Matrix m2 = mEuroM.minus(yPercM.times(iil));

		// FORMULA: (M€-Y%*iil)'*VARCOV*(M€-Y%*iil)
		Matrix mtm = m2.transpose().times(varCovMatrixM).times(m2);

		a = mtm.get(0, 0);

		return a;
	}

	/**
	 * Term b = 2·d'·V·e, with d = x€ − y%·fm (the selected portfolio minus the model weights
	 * scaled to its value) and e as in getTermineA. For a symmetric V, a·t² + b·t + c expands (d +
	 * t·e)'·V·(d + t·e) minus the TEV term. That is the quadratic form of the portfolio after
	 * investing t × iil in the new title, measured against the model applied to fm + t × iil.
	 */
	private double getTermineB(double[] yPerc, double[] xEuro, double fm, double[] mEuro, double iil) {
		// termine b della parabola
		double b = 0.0d;

		// recupero la matrice varianze-covarianze
		// [[n x n]]
		double[][] varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();

		// termine x€
		// [n x 1]
		Matrix xEuroM = new Matrix(xEuro, xEuro.length);

		// termine y%
		// [n x 1]
		Matrix yPercM = new Matrix(yPerc, yPerc.length);

		Matrix varCovMatrixM = new Matrix(varCovMatrix);

		// x€-y%*fm
		Matrix m1 = xEuroM.minus(yPercM.times(fm));

		// termine M€
		// [n x 1]
		Matrix mEuroM = new Matrix(mEuro, mEuro.length);

		// M€-y%*iil
		Matrix m2 = mEuroM.minus(yPercM.times(iil));

		// FORMULA: 2*(x€-y%*fm)'*VARCOV*(M€-y%*iil)
		Matrix mtm = m1.transpose().times(varCovMatrixM).times(m2);

		b = 2 * mtm.get(0, 0);

		return b;
	}

	/**
	 * Term c = d'·V·d − tevLimite·ii² is the parabola's value at t = 0, so it is negative when the
	 * selected portfolio's quadratic form is already below tevLimite·ii². ii is the picking
	 * investable amount, passed separately from the iil used for a and b.
	 */
	private double getTermineC(double[] yPerc, double tevLimite, double[] xEuro, double fm, double ii) {
		// termine c della parabola
		double c = 0.0d;

		// recupero la matrice varianze-covarianze
		// [[n x n]]
		double[][] varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();

		Matrix varCovMatrixM = new Matrix(varCovMatrix);

		// termine x€
		// [n x 1]
		Matrix xEuroM = new Matrix(xEuro, xEuro.length);

		// termine y%
		// [n x 1]
		Matrix yPercM = new Matrix(yPerc, yPerc.length);

		// x€-y%*fm
		Matrix m = xEuroM.minus(yPercM.times(fm));

		// FORMULA: (x€-y%*fm)'*VARCOV*(x€-y%*fm) - tevLimite * ii^2
		Matrix mtm = m.transpose().times(varCovMatrixM).times(m);

		c = mtm.get(0, 0) - tevLimite * Math.pow(ii, 2);

		return c;
	}

	/**
	 * The mapping cannot be null here, because calcolaCtvMax is reached only after the same lookup
	 * returned a mapping for this code.
	 */
	private double getTermineAnoOldCC(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		// y%
		double[] yPerc = determinaMappaturaPtfModelloOriginalePerc(richiesta54);

		// M€
		double[] mEuro = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);

		return getTermineA(yPerc, mEuro, richiesta54.getImportoInvestibileLibero());
	}

	/**
	 * fm is the cached value of the selected portfolio, falling back to
	 * GestorePortafogliSE.getCtvPtf when none is stored; every b and c builder repeats this
	 * fallback.
	 */
	private double getTermineBnoOldCC(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {

		// y%
		double[] yPerc = determinaMappaturaPtfModelloOriginalePerc(richiesta54);

		// x€
		double[] xEuro = determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);

		// termine fm
		// [scalare]
		Double ctvPtfSel = richiesta54.getCtvPtfSelezionato();
		double fm = (ctvPtfSel != null ? ctvPtfSel.doubleValue() : GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()));

		// M€
		double[] mEuro = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);

		return getTermineB(yPerc, xEuro, fm, mEuro, richiesta54.getImportoInvestibileLibero());
	}

	/**
	 * The minimum adherence here is the band's soglia rossa, used for the empty-old-portfolio
	 * case.
	 */
	private double getTermineCnoOldCC(Richiesta54 richiesta54) throws RiskEngineException {

		// y%
		double[] yPerc = determinaMappaturaPtfModelloOriginalePerc(richiesta54);

		// aderenza minima: soglia rossa della fascia
		double minAderenzaPerc = richiesta54.getFasciaAderenza().getSogliaRossa();

		double tevLimite = determinaTEVlimite(richiesta54, minAderenzaPerc);

		// x€
		double[] xEuro = determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);

		// termine fm
		// [scalare]
		Double ctvPtfSel = richiesta54.getCtvPtfSelezionato();
		double fm = (ctvPtfSel != null ? ctvPtfSel.doubleValue() : GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()));

		return getTermineC(yPerc, tevLimite, xEuro, fm, richiesta54.getParametriPicking().getImportoInvestibile());
	}

	/**
	 * Same inputs as getTermineAnoOldCC, hence the same value.
	 */
	private double getTermineAalg1_1(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		// y%
		double[] yPerc = determinaMappaturaPtfModelloOriginalePerc(richiesta54);

		// M€
		double[] mEuro = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);

		return getTermineA(yPerc, mEuro, richiesta54.getImportoInvestibileLibero());
	}

	private double getTermineBalg1_1(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		// y%
		double[] yPerc = determinaMappaturaPtfModelloOriginalePerc(richiesta54);

		// x€
		double[] xEuro = determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);

		// termine fm
		// [scalare]
		Double ctvPtfSel = richiesta54.getCtvPtfSelezionato();
		double fm = (ctvPtfSel != null ? ctvPtfSel.doubleValue() : GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()));

		// M€
		double[] mEuro = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);

		return getTermineB(yPerc, xEuro, fm, mEuro, richiesta54.getImportoInvestibileLibero());
	}

	/**
	 * The TEV limit is built from the old portfolio's own adherence, computed once and cached on
	 * the request by getAderenzaPtfOld.
	 */
	private double getTermineCalg1_1(Richiesta54 richiesta54) throws RiskEngineException {
		// y%
		double[] yPerc = determinaMappaturaPtfModelloOriginalePerc(richiesta54);

		double minAderenzaPerc;

		// aderenza minima: aderenza del ptf old
		double aderenzaOld = getAderenzaPtfOld(richiesta54);
		minAderenzaPerc = aderenzaOld;

		double tevLimite = determinaTEVlimite(richiesta54, minAderenzaPerc);

		// x€
		double[] xEuro = determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);

		// termine fm
		// [scalare]
		Double ctvPtfSel = richiesta54.getCtvPtfSelezionato();
		double fm = (ctvPtfSel != null ? ctvPtfSel.doubleValue() : GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()));

		return getTermineC(yPerc, tevLimite, xEuro, fm, richiesta54.getParametriPicking().getImportoInvestibile());
	}

	/**
	 * The improving-model variant takes y% from getPtfModelloMigliorativo, which changes terms a,
	 * b and c alike.
	 */
	private double getTermineAalg1_2(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		// y% del ptf modello migliorativo
		double[] yPerc = determinaMappaturaPtfModelloMiglPerc(richiesta54);

		// M€
		double[] mEuro = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);

		return getTermineA(yPerc, mEuro, richiesta54.getImportoInvestibileLibero());
	}

	private double getTermineBalg1_2(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		// y% del ptf modello migliorativo
		double[] yPerc = determinaMappaturaPtfModelloMiglPerc(richiesta54);

		// x€
		double[] xEuro = determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);

		// termine fm
		// [scalare]
		Double ctvPtfSel = richiesta54.getCtvPtfSelezionato();
		double fm = (ctvPtfSel != null ? ctvPtfSel.doubleValue() : GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()));

		// M€
		double[] mEuro = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);

		return getTermineB(yPerc, xEuro, fm, mEuro, richiesta54.getImportoInvestibileLibero());
	}

	/**
	 * The minimum adherence here is the band's soglia migliorativa.
	 */
	private double getTermineCalg1_2(Richiesta54 richiesta54) throws RiskEngineException {
		// y% del ptf modello migliorativo
		double[] yPerc = determinaMappaturaPtfModelloMiglPerc(richiesta54);

		double minAderenzaPerc;

		// aderenza minima: soglia migliorativa della fascia
		double minSogliaAderenzaPerc = richiesta54.getFasciaAderenza().getSogliaMigliorativa();
		minAderenzaPerc = minSogliaAderenzaPerc;

		double tevLimite = determinaTEVlimite(richiesta54, minAderenzaPerc);

		// x€
		double[] xEuro = determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);

		// termine fm
		// [scalare]
		Double ctvPtfSel = richiesta54.getCtvPtfSelezionato();
		double fm = (ctvPtfSel != null ? ctvPtfSel.doubleValue() : GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()));

		return getTermineC(yPerc, tevLimite, xEuro, fm, richiesta54.getParametriPicking().getImportoInvestibile());
	}

	/**
	 * Same inputs as getTermineAalg1_1.
	 */
	private double getTermineAalg2_1(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		// y%
		double[] yPerc = determinaMappaturaPtfModelloOriginalePerc(richiesta54);

		// M€
		double[] mEuro = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);

		return getTermineA(yPerc, mEuro, richiesta54.getImportoInvestibileLibero());
	}

	private double getTermineBalg2_1(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		// y%
		double[] yPerc = determinaMappaturaPtfModelloOriginalePerc(richiesta54);

		// x€
		double[] xEuro = determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);

		// termine fm
		// [scalare]
		Double ctvPtfSel = richiesta54.getCtvPtfSelezionato();
		double fm = (ctvPtfSel != null ? ctvPtfSel.doubleValue() : GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()));

		// M€
		double[] mEuro = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);

		return getTermineB(yPerc, xEuro, fm, mEuro, richiesta54.getImportoInvestibileLibero());
	}

	/**
	 * Same computation as getTermineCalg1_1.
	 */
	private double getTermineCalg2_1(Richiesta54 richiesta54) throws RiskEngineException {
		// y%
		double[] yPerc = determinaMappaturaPtfModelloOriginalePerc(richiesta54);

		double minAderenzaPerc;

		// aderenza minima: aderenza del ptf old
		double aderenzaOld = getAderenzaPtfOld(richiesta54);
		minAderenzaPerc = aderenzaOld;

		double tevLimite = determinaTEVlimite(richiesta54, minAderenzaPerc);

		// x€
		double[] xEuro = determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);

		// termine fm
		// [scalare]
		Double ctvPtfSel = richiesta54.getCtvPtfSelezionato();
		double fm = (ctvPtfSel != null ? ctvPtfSel.doubleValue() : GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()));

		return getTermineC(yPerc, tevLimite, xEuro, fm, richiesta54.getParametriPicking().getImportoInvestibile());
	}

	/**
	 * Same inputs as getTermineAalg2_1; the variant differs only in term c.
	 */
	private double getTermineAalg2_2a(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {

		// y%
		double[] yPerc = determinaMappaturaPtfModelloOriginalePerc(richiesta54);

		// M€
		double[] mEuro = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);

		return getTermineA(yPerc, mEuro, richiesta54.getImportoInvestibileLibero());
	}

	private double getTermineBalg2_2a(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		// y%
		double[] yPerc = determinaMappaturaPtfModelloOriginalePerc(richiesta54);

		// x€
		double[] xEuro = determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);

		// termine fm
		// [scalare]
		Double ctvPtfSel = richiesta54.getCtvPtfSelezionato();
		double fm = (ctvPtfSel != null ? ctvPtfSel.doubleValue() : GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()));

		// M€
		double[] mEuro = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);

		return getTermineB(yPerc, xEuro, fm, mEuro, richiesta54.getImportoInvestibileLibero());
	}

	private double getTermineCalg2_2a(Richiesta54 richiesta54) throws RiskEngineException {
		// y%
		double[] yPerc = determinaMappaturaPtfModelloOriginalePerc(richiesta54);

		double minAderenzaPerc;

		// FASCIA AD.
		FasciaAderenza fasciaAd = richiesta54.getFasciaAderenza();
		double soglia = fasciaAd.getSogliaAderenza();
		double decrMax = fasciaAd.getDecremento();

		/*
		 * Il minAderenzaPerc è il maggiore tra:
		 * 1. Soglia di aderenza per la fascia
		 * 2. AderenzaOLD - decrementoMax per la fascia
		 */
		double aderenzaOld = getAderenzaPtfOld(richiesta54);

		// Example: old adherence 0.90, decrement 0.05 and threshold 0.80 give max(0.85, 0.80) =
		// 0.85; with old adherence 0.82, the threshold wins with max(0.77, 0.80) = 0.80.
		minAderenzaPerc = Math.max(aderenzaOld - decrMax, soglia);

		double tevLimite = determinaTEVlimite(richiesta54, minAderenzaPerc);

		// x€
		double[] xEuro = determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);

		// termine fm
		// [scalare]
		Double ctvPtfSel = richiesta54.getCtvPtfSelezionato();
		double fm = (ctvPtfSel != null ? ctvPtfSel.doubleValue() : GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()));

		return getTermineC(yPerc, tevLimite, xEuro, fm, richiesta54.getParametriPicking().getImportoInvestibile());
	}

	/**
	 * Same inputs as getTermineAalg1_2.
	 */
	private double getTermineAalg2_2b(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		// y% del ptf modello migliorativo
		double[] yPerc = determinaMappaturaPtfModelloMiglPerc(richiesta54);

		// M€
		double[] mEuro = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);

		return getTermineA(yPerc, mEuro, richiesta54.getImportoInvestibileLibero());
	}

	private double getTermineBalg2_2b(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		// y% del ptf modello migliorativo
		double[] yPerc = determinaMappaturaPtfModelloMiglPerc(richiesta54);

		// x€
		double[] xEuro = determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);

		// termine fm
		// [scalare]
		Double ctvPtfSel = richiesta54.getCtvPtfSelezionato();
		double fm = (ctvPtfSel != null ? ctvPtfSel.doubleValue() : GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()));

		// M€
		double[] mEuro = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);

		return getTermineB(yPerc, xEuro, fm, mEuro, richiesta54.getImportoInvestibileLibero());
	}

	/**
	 * Same computation as getTermineCalg1_2.
	 */
	private double getTermineCalg2_2b(Richiesta54 richiesta54) throws RiskEngineException {
		// y% del ptf modello migliorativo
		double[] yPerc = determinaMappaturaPtfModelloMiglPerc(richiesta54);

		double minAderenzaPerc;

		// aderenza minima: soglia migliorativa della fascia
		double minSogliaAderenzaPerc = richiesta54.getFasciaAderenza().getSogliaMigliorativa();
		minAderenzaPerc = minSogliaAderenzaPerc;

		double tevLimite = determinaTEVlimite(richiesta54, minAderenzaPerc);

		// x€
		double[] xEuro = determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);

		// termine fm
		// [scalare]
		Double ctvPtfSel = richiesta54.getCtvPtfSelezionato();
		double fm = (ctvPtfSel != null ? ctvPtfSel.doubleValue() : GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()));

		return getTermineC(yPerc, tevLimite, xEuro, fm, richiesta54.getParametriPicking().getImportoInvestibile());
	}

	/**
	 * Same inputs as getTermineAalg2_1.
	 */
	private double getTermineAalg3_1(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		// y%
		double[] yPerc = determinaMappaturaPtfModelloOriginalePerc(richiesta54);

		// M€
		double[] mEuro = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);

		return getTermineA(yPerc, mEuro, richiesta54.getImportoInvestibileLibero());
	}

	private double getTermineBalg3_1(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		// y%
		double[] yPerc = determinaMappaturaPtfModelloOriginalePerc(richiesta54);

		// x€
		double[] xEuro = determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);

		// termine fm
		// [scalare]
		Double ctvPtfSel = richiesta54.getCtvPtfSelezionato();
		double fm = (ctvPtfSel != null ? ctvPtfSel.doubleValue() : GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()));

		// M€
		double[] mEuro = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);

		return getTermineB(yPerc, xEuro, fm, mEuro, richiesta54.getImportoInvestibileLibero());
	}

	private double getTermineCalg3_1(Richiesta54 richiesta54) throws RiskEngineException {
		// y%
		double[] yPerc = determinaMappaturaPtfModelloOriginalePerc(richiesta54);

		double minAderenzaPerc;

		// aderenza minima: aderenza del ptf old
		double aderenzaOld = getAderenzaPtfOld(richiesta54);
		minAderenzaPerc = aderenzaOld;

		double tevLimite = determinaTEVlimite(richiesta54, minAderenzaPerc);

		// x€
		double[] xEuro = determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);

		// termine fm
		// [scalare]
		Double ctvPtfSel = richiesta54.getCtvPtfSelezionato();
		double fm = (ctvPtfSel != null ? ctvPtfSel.doubleValue() : GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()));

		return getTermineC(yPerc, tevLimite, xEuro, fm, richiesta54.getParametriPicking().getImportoInvestibile());
	}

	/**
	 * Identical to getTermineAalg3_1; the second algorithm-3 parabola differs only in term c.
	 */
	private double getTermineAalg3_2(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		// y%
		double[] yPerc = determinaMappaturaPtfModelloOriginalePerc(richiesta54);

		// M€
		double[] mEuro = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);

		return getTermineA(yPerc, mEuro, richiesta54.getImportoInvestibileLibero());
	}

	/**
	 * Identical inputs to getTermineAalg3_1; algorithm 4's single parabola differs from it only in
	 * term c.
	 */
	private double getTermineAalg4_1(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		// y%
		double[] yPerc = determinaMappaturaPtfModelloOriginalePerc(richiesta54);

		// M€
		double[] mEuro = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);

		return getTermineA(yPerc, mEuro, richiesta54.getImportoInvestibileLibero());
	}

	private double getTermineBalg3_2(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		// y%
		double[] yPerc = determinaMappaturaPtfModelloOriginalePerc(richiesta54);

		// x€
		double[] xEuro = determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);

		// termine fm
		// [scalare]
		Double ctvPtfSel = richiesta54.getCtvPtfSelezionato();
		double fm = (ctvPtfSel != null ? ctvPtfSel.doubleValue() : GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()));

		// M€
		double[] mEuro = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);

		return getTermineB(yPerc, xEuro, fm, mEuro, richiesta54.getImportoInvestibileLibero());
	}

	private double getTermineBalg4_1(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		// y%
		double[] yPerc = determinaMappaturaPtfModelloOriginalePerc(richiesta54);

		// x€
		double[] xEuro = determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);

		// termine fm
		// [scalare]
		Double ctvPtfSel = richiesta54.getCtvPtfSelezionato();
		double fm = (ctvPtfSel != null ? ctvPtfSel.doubleValue() : GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()));

		// M€
		double[] mEuro = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);

		return getTermineB(yPerc, xEuro, fm, mEuro, richiesta54.getImportoInvestibileLibero());
	}

	/**
	 * Same minimum and computation as getTermineCalg2_2a.
	 */
	private double getTermineCalg3_2(Richiesta54 richiesta54) throws RiskEngineException {
		// y%
		double[] yPerc = determinaMappaturaPtfModelloOriginalePerc(richiesta54);

		double minAderenzaPerc;

		// FASCIA AD.
		FasciaAderenza fasciaAd = richiesta54.getFasciaAderenza();
		double soglia = fasciaAd.getSogliaAderenza();
		double decrMax = fasciaAd.getDecremento();

		/*
		 * Il minAderenzaPerc è il maggiore tra:
		 * 1. Soglia di aderenza per la fascia
		 * 2. AderenzaOLD - decrementoMax per la fascia
		 */
		double aderenzaOld = getAderenzaPtfOld(richiesta54);

		minAderenzaPerc = Math.max(aderenzaOld - decrMax, soglia);

		double tevLimite = determinaTEVlimite(richiesta54, minAderenzaPerc);

		// x€
		double[] xEuro = determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);

		// termine fm
		// [scalare]
		Double ctvPtfSel = richiesta54.getCtvPtfSelezionato();
		double fm = (ctvPtfSel != null ? ctvPtfSel.doubleValue() : GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()));

		return getTermineC(yPerc, tevLimite, xEuro, fm, richiesta54.getParametriPicking().getImportoInvestibile());
	}

	/**
	 * Same computation as getTermineCalg3_2.
	 */
	private double getTermineCalg4_1(Richiesta54 richiesta54) throws RiskEngineException {
		// y%
		double[] yPerc = determinaMappaturaPtfModelloOriginalePerc(richiesta54);

		double minAderenzaPerc;

		// FASCIA AD.
		FasciaAderenza fasciaAd = richiesta54.getFasciaAderenza();
		double soglia = fasciaAd.getSogliaAderenza();
		double decrMax = fasciaAd.getDecremento();

		/*
		 * Il minAderenzaPerc è il maggiore tra:
		 * 1. Soglia di aderenza per la fascia
		 * 2. AderenzaOLD - decrementoMax per la fascia
		 */
		double aderenzaOld = getAderenzaPtfOld(richiesta54);

		minAderenzaPerc = Math.max(aderenzaOld - decrMax, soglia);

		double tevLimite = determinaTEVlimite(richiesta54, minAderenzaPerc);

		// x€
		double[] xEuro = determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);

		// termine fm
		// [scalare]
		Double ctvPtfSel = richiesta54.getCtvPtfSelezionato();
		double fm = (ctvPtfSel != null ? ctvPtfSel.doubleValue() : GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()));

		return getTermineC(yPerc, tevLimite, xEuro, fm, richiesta54.getParametriPicking().getImportoInvestibile());
	}

	/**
	 * Returns the old portfolio's adherence to the original model, computed at most once per
	 * request. A stored value is returned directly; otherwise both asset allocations are built and
	 * compared through getAderenza, and the result is saved with setAderenzaPtfOld for later
	 * titles and terms.
	 */
	private double getAderenzaPtfOld(Richiesta54 richiesta54) throws RiskEngineException {

		Double aderenzaPtfOld = richiesta54.getAderenzaPtfOld();
		if (aderenzaPtfOld != null) {
			return aderenzaPtfOld;

		} else {
			AssetAllocation assetAllocationPtfOld = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtf(richiesta54.getPtfOld());
			// Debug listing only; it checks for a null allocation or item list and does not affect
			// the result.
			if (logger.isDebugEnabled() && assetAllocationPtfOld != null && assetAllocationPtfOld.getAssetAllocationItemList() != null) {
				logger.debug("Mappatura ptf old:");
				Iterator iterator = assetAllocationPtfOld.getAssetAllocationItemList().iterator();
				while (iterator.hasNext()) {
					AssetAllocationItemType aai = (AssetAllocationItemType) iterator.next();
					logger.debug(aai.getCodice() + ": " + aai.getPeso());
				}
			}

			PortafoglioModelloPPE ptfModello = richiesta54.getPtfModello();
			AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtfModello(ptfModello);

			aderenzaPtfOld = new Double(getAderenza(assetAllocationPtfOld, assetAllocationPtfModello));
			logger.debug("Aderenza ptf old: " + aderenzaPtfOld);
			richiesta54.setAderenzaPtfOld(aderenzaPtfOld);

			return aderenzaPtfOld.doubleValue();
		}
	}

	/**
	 * Delegates to GestoreAssetAllocationPPE.getAderenza with null as the third argument and 2 as
	 * the fourth; here aa1 is the old portfolio and aa2 the model.
	 */
	private double getAderenza(AssetAllocation aa1, AssetAllocation aa2) throws RiskEngineException {
		return GestoreAssetAllocationPPE.getInstance().getAderenza(aa1, aa2, null, 2);
	}

	/**
	 * Shared emptiness test for the old portfolio; it drives both the band choice and the formula
	 * choice.
	 */
	private boolean isPtfOldVuotoOcc(Richiesta54 richiesta54) {
		return GestorePPEUtils.isPtfVuotoOcc(richiesta54.getPtfOld());
	}

	/**
	 * Band parameters are fetched by bank code, and the band collection by service from getMs2fad.
	 * When the bank has no parameters, the collection passed on is null.
	 */
	private FasciaAderenza detFasciaAd(Richiesta54 richiesta54) throws RiskEngineException {

		// fasce di aderenza configurate per banca e servizio
		ParametriPPE param = GestorePPE.getInstance().getParametriPPE(richiesta54.getParametriMifid().getCodiceBanca());
		Collection<FasciaAderenza> fasceAderenza = null;
		if (param != null) {
			fasceAderenza = param.getMs2fad().get(richiesta54.getParametriMifid().getServizio());
		}

		// ptf old vuoto: fascia di default; altrimenti fascia dell'aderenza del ptf old
		if (isPtfOldVuotoOcc(richiesta54)) {

			// For an empty old portfolio, the band is chosen by the default band code with −1.0 as
			// second argument instead of by an adherence value.
			return GestorePPEUtils.detFasciaAd(PPEVariablesI.COD_FASCIA_AD_DEFAULT.getValue(), -1.0, fasceAderenza);
		} else {
			// Otherwise it is chosen by the old portfolio's adherence with 0.0; computing it here
			// also caches it for the term-c builders.
			double aderenzaOld = getAderenzaPtfOld(richiesta54);

			return GestorePPEUtils.detFasciaAd(aderenzaOld, 0.0, fasceAderenza);
		}
	}

	/**
	 * TEV limit = (1 − minAderenzaPerc) × limite × k, where limite is the model's w·V·w' from
	 * determinaLimiteAderenza and k is coeffMoltiplicatoreFloorAderenza. Example: minimum 0.75 and
	 * limite 0.02 give 0.25 × 0.02 × k = 0.005·k, and a higher minimum gives a smaller limit when
	 * limite × k is positive.
	 */
	private double determinaTEVlimite(Richiesta54 richiesta54, double minAderenzaPerc) throws RiskEngineException {
		return (1 - minAderenzaPerc) * determinaLimiteAderenza(richiesta54) * PAAEngineVariablesI.coeffMoltiplicatoreFloorAderenza.doubleValue();
	}

	/**
	 * Returns the smaller real root of a·t² + b·t + c, or NaN when a is 0 or there are no two
	 * distinct real roots. The vertex value f = −Δ/(4a) is negated for a < 0, so the f < 0 test
	 * means Δ > 0 for either sign of a. Example: a = 1, b = −3, c = 2 give f = −0.25, Δ = 1 and
	 * roots 1 and 2, so x1 = 1.
	 */
	private double getPrimaSoluzione6(double a, double b, double c) {
		double x1 = Double.NaN;
		if (a != 0.0) {
			double f = 0.0d;

			// vertice parabola
			f = determinaVerticeParabola(a, b, c);

			if (a < 0.0) {
				f = -f;
			}
			if (f < 0.0) {
				double delta = getDelta(a, b, c);

				// soluzioni
				double alpha1 = (-b - Math.sqrt(delta)) / ((2) * a);
				double alpha2 = (-b + Math.sqrt(delta)) / ((2) * a);
				// The minimum of both formulas is needed because their order flips when a is
				// negative.
				x1 = Math.min(alpha1, alpha2);
			}
		}
		return x1;
	}

	/**
	 * Returns the larger root under the same rules as getPrimaSoluzione6; for a = 1, b = −3, c = 2
	 * it returns 2.
	 */
	private double getSecondaSoluzione6(double a, double b, double c) {
		double x2 = Double.NaN;
		if (a != 0.0) {
			double f = 0.0d;

			// vertice parabola
			f = determinaVerticeParabola(a, b, c);

			if (a < 0.0) {
				f = -f;
			}
			if (f < 0.0) {
				double delta = getDelta(a, b, c);

				// soluzioni
				double alpha1 = (-b - Math.sqrt(delta)) / ((2) * a);
				double alpha2 = (-b + Math.sqrt(delta)) / ((2) * a);
				x2 = Math.max(alpha1, alpha2);
			}
		}
		return x2;
	}

	/**
	 * Value of the parabola at its vertex, c − b²/(4a): the minimum when a > 0 and the maximum
	 * when a < 0. It is NaN when a is 0, a case calcolaCtvMax handles in its linear branch without
	 * reading f.
	 */
	private double determinaVerticeParabola(double a, double b, double c) {
		double verticeParabola = Double.NaN;
		if (a != 0.0) {
			verticeParabola = c - (Math.pow(b, (2))) / ((4) * a);
		}
		return verticeParabola;
	}

	/**
	 * Discriminant b² − 4ac; it is called only after the vertex test has shown it to be positive.
	 */
	private double getDelta(double a, double b, double c) {
		return Math.pow(b, 2) - ((4) * a * c);
	}

	/**
	 * Turns the parabola p(t) = a·t² + b·t + c into an amount, where t is the fraction of iil
	 * invested and p(t) ≤ 0 keeps the quadratic form within the TEV limit. The result is 0, iil,
	 * or iil times a root capped at 1.
	 */
	private double calcolaCtvMax(double iil, double a, double b, double c, double x1, double x2, double f) {
		double ctvMaxTitolo = 0.0;

		// For an upward parabola the cap is 0 when f ≥ 0 or when x2·(1 − x1)·(x2 − x1) ≤ 0, which
		// for distinct roots means x2 ≤ 0 or x1 ≥ 1; otherwise it is min(x2, 1) × iil. Example:
		// roots −0.5 and 0.4 give 0.4 × 1.5 × 0.9 = 0.54 > 0, so 0.4 × iil; roots 1 and 2 give 0.
		if (a > 0.0) {
			if ((f >= 0.0) || (x2 * (1 - x1) * (x2 - x1) <= 0.0)) {
				// ctvMaxTitolo resta a zero
			} else {
				ctvMaxTitolo = (Math.min(x2, 1) * iil);
			}
		} else if (a == 0.0) {
			// retta b * iil + c

			if ((b == 0.0 && c > 0.0) || (b < 0.0 && -(c / b) >= (1)) || (b > 0.0 && c >= 0.0)) {
				// ctvMaxTitolo resta a zero
			} else if ((b <= 0.0 && c <= 0.0) || (b < 0.0 && -c / b < 1)) {
				// In the linear case a = 0, f and the roots are NaN and not read. The cap is 0
				// when b = 0 and c > 0, when b < 0 and −c/b ≥ 1, or when b > 0 and c ≥ 0. It is
				// the whole iil when b ≤ 0 and c ≤ 0, or when b < 0 and −c/b < 1.
				ctvMaxTitolo = iil;
			} else {
				// The remaining linear case is b > 0 with c < 0, where the line crosses zero at
				// −c/b. Example: b = 2, c = −1 give 0.5 × iil; b = 1, c = −3 give min(3, 1) × iil
				// = iil.
				ctvMaxTitolo = (Math.min(-c / b, 1) * iil);
			}

		} else if (x1 != x2) {
			// For a downward parabola with no real roots, both x1 and x2 are NaN, and NaN != NaN
			// is true in Java, so this branch is still entered; f ≤ 0 then gives the whole iil.
			// Both roots lying on the same side of 1 also give the whole iil.
			if ((f <= 0.0) || ((x2 - 1) * (x1 - 1) > 0.0)) {
				ctvMaxTitolo = iil;
			} else if ((x1 <= 1) && (x2 >= 1)) {
				// With the roots around 1, the cap is the smaller root clamped to [0, 1]. Example:
				// roots 0.3 and 1.5 give 0.3 × iil; roots −0.2 and 1.5 give 0.
				ctvMaxTitolo = (Math.max(0, Math.min(x1, 1)) * iil);

			} else {
				ctvMaxTitolo = (Math.min(x2, 1) * iil);
			}
		}
		return ctvMaxTitolo;
	}

	/**
	 * Builds the new title's absolute mapping on the free amount: its adherence weights times iil,
	 * cached per code on the request. Example: weights [0.6, 0.4] with iil 10000 give [6000,
	 * 4000]. With no asset allocation for the mapping code it returns null and caches nothing, so
	 * the lookup is repeated on the next call for that code.
	 */
	private double[] determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(Richiesta54 richiesta54, String codiceTitolo) {
		double[] maiilitNew = richiesta54.getMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNewMap().get(codiceTitolo);
		if (maiilitNew != null) {
			return maiilitNew;
		} else {
			// The allocation is looked up by the code returned from getCodiceMappatura, not by the
			// title code itself.
			String codiceIsin = GestoreTitoli.getInstance().getCodiceMappatura(codiceTitolo);
			AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(codiceIsin, false);
			if (aa != null) {
				double[] pesiTitoloNew = aa.getPesiArrayPerCalcoloAderenza();
				double iil = richiesta54.getImportoInvestibileLibero();
				double[] mappaturaAssoluta = new double[pesiTitoloNew.length];
				for (int i = 0; i < pesiTitoloNew.length; i++) {
					mappaturaAssoluta[i] = pesiTitoloNew[i] * iil;
				}
				richiesta54.getMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNewMap().put(codiceTitolo, mappaturaAssoluta);
				return mappaturaAssoluta;
			}
			return null;
		}
	}

	/**
	 * Builds the selected portfolio's weights times its value. Example: weights [0.5, 0.5] with
	 * value 20000 give [10000, 10000]. Because the array is cached, it keeps the ctvPtfSelezionato
	 * present at the first call, although eseguiSimulazione stores that value again for each
	 * title.
	 */
	private double[] determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(Richiesta54 richiesta54) {
		// mappatura assoluta del ptf selezionato sul suo controvalore,
		// calcolata una sola volta e memorizzata nella richiesta

		double[] mappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato = richiesta54.getMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato();
		if (mappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato != null) {
			return mappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato;
		} else {
			AssetAllocation assetAllocationPtfSelezionato = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtf(richiesta54.getPtfSelezionato());
			if (logger.isDebugEnabled() && assetAllocationPtfSelezionato != null) {
				logger.debug("Asset Allocation Ptf Selezionato: ");
				Iterator iterator = assetAllocationPtfSelezionato.getAssetAllocationItem().iterator();
				while (iterator.hasNext()) {
					AssetAllocationItemType aai = (AssetAllocationItemType) iterator.next();
					logger.debug(aai.getCodice() + ": " + aai.getPeso());
				}
			}
			double[] pesiPtfSelezionato = assetAllocationPtfSelezionato.getPesiArrayPerCalcoloAderenza();

			Double ctvPtfSel = richiesta54.getCtvPtfSelezionato();
			// Same value fallback as the one used for fm in the term builders.
			double ctvPtfSelezionato = (ctvPtfSel != null ? ctvPtfSel.doubleValue() : GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()));

			double[] mappaturaAssoluta = new double[pesiPtfSelezionato.length];
			for (int i = 0; i < pesiPtfSelezionato.length; i++) {
				mappaturaAssoluta[i] = pesiPtfSelezionato[i] * ctvPtfSelezionato;
			}

			richiesta54.setMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(mappaturaAssoluta);
			return mappaturaAssoluta;
		}

	}

	private double[] determinaMappaturaPtfModelloOriginalePerc(Richiesta54 richiesta54) throws RiskEngineException {
		// mappatura percentuale del ptf modello originale,
		// calcolata una sola volta e memorizzata nella richiesta

		double[] mappaturaPtfModelloOriginalePerc = richiesta54.getMappaturaPtfModelloOriginalePerc();

		if (mappaturaPtfModelloOriginalePerc != null) {
			return mappaturaPtfModelloOriginalePerc;

		} else {
			PortafoglioModelloPPE ptfModello = richiesta54.getPtfModello();

			AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtfModello(ptfModello);
			// The array from getPesiArrayPerCalcoloAderenza is stored as returned and read by
			// every later original-model term builder.
			mappaturaPtfModelloOriginalePerc = assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();
			richiesta54.setMappaturaPtfModelloOriginalePerc(mappaturaPtfModelloOriginalePerc);

			return mappaturaPtfModelloOriginalePerc;
		}
	}

	/**
	 * Improving-model counterpart of determinaMappaturaPtfModelloOriginalePerc, read from
	 * getPtfModelloMigliorativo and cached separately; only algorithm 1's second parabola and
	 * algorithm 2's variant 2b use it.
	 */
	private double[] determinaMappaturaPtfModelloMiglPerc(Richiesta54 richiesta54) throws RiskEngineException {
		double[] mappaturaPtfModelloMiglPerc = richiesta54.getMappaturaPtfModelloMiglPerc();

		if (mappaturaPtfModelloMiglPerc != null) {
			return mappaturaPtfModelloMiglPerc;

		} else {

			PortafoglioModelloPPE ptfModello = richiesta54.getPtfModelloMigliorativo();
			AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtfModello(ptfModello);
			if (logger.isDebugEnabled() && assetAllocationPtfModello != null && assetAllocationPtfModello.getAssetAllocationItemList() != null) {
				logger.debug("Ptf modello migliorativo:");
				Iterator iterator = assetAllocationPtfModello.getAssetAllocationItemList().iterator();
				while (iterator.hasNext()) {
					AssetAllocationItemType aai = (AssetAllocationItemType) iterator.next();
					logger.debug(aai.getCodice() + ": " + aai.getPeso());
				}
			}
			mappaturaPtfModelloMiglPerc = assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();

			richiesta54.setMappaturaPtfModelloMiglPerc(mappaturaPtfModelloMiglPerc);
			return mappaturaPtfModelloMiglPerc;
		}
	}

	/**
	 * Base of the TEV limit, computed once per request and saved with setLimiteAD so that later
	 * determinaTEVlimite calls reuse it.
	 */
	private double determinaLimiteAderenza(Richiesta54 richiesta54) throws RiskEngineException {
		Double limiteAD = richiesta54.getLimiteAD();
		if (limiteAD != null) {
			return limiteAD.doubleValue();
		} else {
			PortafoglioModelloPPE ptfModello = richiesta54.getPtfModello();
			AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtfModello(ptfModello);
			double[] pesiPtfModello = null;

			pesiPtfModello = assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();
			double[][] varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();
			// prodottoArrayMatriceArrayTrasposto gives the scalar w·V·w' for the original model
			// weights w and the same covariance matrix used by the parabola terms.
			double prodottoPesiMatriceVarCovPesiTrasposto = GestoreAssetAllocationPPE.getInstance().prodottoArrayMatriceArrayTrasposto(pesiPtfModello, varCovMatrix);
			richiesta54.setLimiteAD(new Double(prodottoPesiMatriceVarCovPesiTrasposto));
			return prodottoPesiMatriceVarCovPesiTrasposto;
		}
	}

	public String getCodice() {
		return codice;
	}

	public int getEsito() {
		return 0;
	}

	public void setEsito(int esito) {
		this.esito = esito;
	}
}
