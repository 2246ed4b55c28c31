/*
 * Exercises PickingQuadratico on a fixed session of five titles over three asset types. The
 * anonymous subclass supplies the asset types, the covariance matrix S and each title's exposures
 * from the test's own map, and returns null for every configuration parameter. Each test builds a
 * session with sessione, runs ottimizza, and reads the status and the weights the engine writes
 * back into the TitoloPPE objects. The helper tev recomputes the tracking variance of a weight
 * vector against the 0.2/0.5/0.3 model, so results can be compared without trusting the engine's
 * own figures.
 */
package it.eltavan.paaengine.pickingEngine.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import it.eltavan.paaengine.pickingEngine.model.Status;
import it.eltavan.paaengine.pickingEngine.model.TitoloType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import eltavan.riskEngine.ppe.model.PortafoglioItem;
import eltavan.riskEngine.ppe.model.PortafoglioModelloPPE;
import eltavan.riskEngine.ppe.model.SessionePicking;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.model.VincoloPPE;

/**
 * PickingQuadratico su una sessione di cinque titoli del dominio (tre asset type: MNEU, OBGVEUML,
 * AZEU) con un vincolo sui governativi; configurazione del motore fissata nel test.
 */
public class PickingQuadraticoTest {
	private static final String[] AT = { "MNEU", "OBGVEUML", "AZEU" };
	private static final double[][] S = { { 0.00001, 0, 0 }, { 0, 0.0004, 0.0001 }, { 0, 0.0001, 0.0025 } };
	private static final String[] TITOLI = { "LU0000000008", "IT0000000002", "DE0000000003", "LU0000000010", "LU0000000014" };
	private static final double[][] ESPOSIZIONI = { { 1, 0, 0 }, { 0, 1, 0 }, { 0, 1, 0 }, { 0, 0, 1 }, { 0.2, 0.3, 0.2 } };
	/**
	 * A negative max gives a title with no cap; the first test reads it as an upper bound of 1.
	 */
	private static final double[] MAX = { -1, 0.3, 0.3, 0.25, -1 };
	private static final double[] GOVERNATIVI = { 0, 1, 1, 0, 0 };
	private static final double MINIMA = 0.05;

	/**
	 * Filled by sessione and read by esposizioneTitolo, so the engine finds exposures only for
	 * codes registered here; an unknown code yields null.
	 */
	private final Map<String, double[]> mappatura = new HashMap<String, double[]>();

	private final PickingQuadratico motore = new PickingQuadratico() {
		@Override
		protected String[] assetTypes() {
			return AT;
		}

		@Override
		protected double[][] matriceVarCov() {
			return S;
		}

		@Override
		protected Object parametro(String chiave) {
			return null;
		}

		@Override
		protected double[] esposizioneTitolo(TitoloType titolo, String[] assetTypes) {
			return mappatura.get(titolo.getCodiceMappatura());
		}
	};

	/**
	 * Each call re-registers all five exposures and builds new TitoloPPE objects, so two sessions
	 * never share weights.
	 */
	private SessionePicking sessione(VincoloPPE... vincoli) {
		List<TitoloPPE> titoli = new ArrayList<TitoloPPE>();
		for (int i = 0; i < TITOLI.length; i++) {
			mappatura.put(TITOLI[i], ESPOSIZIONI[i]);
			TitoloPPE t = new TitoloPPE();
			t.setCodiceMappatura(TITOLI[i]);
			t.setMax(MAX[i]);
			t.setPercMinimaAllocazione(MINIMA);
			titoli.add(t);
		}
		List<PortafoglioItem> items = new ArrayList<PortafoglioItem>();
		double[] pesi = { 0.2, 0.5, 0.3 };
		for (int k = 0; k < AT.length; k++) {
			PortafoglioItem item = new PortafoglioItem();
			item.setCodice(AT[k]);
			item.setPeso(pesi[k]);
			items.add(item);
		}
		PortafoglioModelloPPE modello = new PortafoglioModelloPPE();
		modello.setAssetAllocationItem(items);
		SessionePicking sp = new SessionePicking();
		sp.setListaTitoli(titoli);
		sp.setPTFModello(modello);
		sp.setVincoli(Arrays.asList(vincoli));
		return sp;
	}

	private static VincoloPPE governativi(int tipoConfronto, double limite) {
		VincoloPPE v = new VincoloPPE();
		v.setValori(GOVERNATIVI);
		v.setTipoConfronto(tipoConfronto);
		v.setLimite(limite);
		return v;
	}

	/**
	 * d starts at minus the model weights and gains each title's exposure times its weight. For
	 * the equal-weight vector: MNEU 0.2+0.04-0.2 = 0.04, OBGVEUML 0.4+0.06-0.5 = -0.04, AZEU
	 * 0.24-0.3 = -0.06; d and S then go to quadratica.
	 */
	private static double tev(double[] w) {
		double[] d = { -0.2, -0.5, -0.3 };
		for (int i = 0; i < w.length; i++)
			for (int k = 0; k < AT.length; k++)
				d[k] += ESPOSIZIONI[i][k] * w[i];
		return PickingQuadratico.quadratica(d, S);
	}

	@Test
	public void ottimoRispettaLimitiEVincoloEBatteIlPortafoglioEquipesato() {
		SessionePicking sp = sessione(governativi(1, 0.4));
		motore.ottimizza(sp);

		assertEquals(Status.OTTIMO, sp.getRisposta().getStatus());
		double[] w = new double[TITOLI.length];
		double somma = 0, gruppo = 0;
		for (int i = 0; i < w.length; i++) {
			w[i] = sp.getListaTitoli().get(i).getPeso();
			// A title is either out at exactly 0 or at least the 5% minimum; 1e-9 absorbs solver
			// rounding.
			assertTrue("peso " + i + " = " + w[i], w[i] == 0 || w[i] >= MINIMA - 1e-9);
			assertTrue("peso " + i + " = " + w[i], w[i] <= (MAX[i] < 0 ? 1 : MAX[i]) + 1e-9);
			somma += w[i];
			gruppo += GOVERNATIVI[i] * w[i];
		}
		assertEquals(1, somma, 1e-9);
		assertTrue("governativi " + gruppo, gruppo <= 0.4 + 1e-9);
		// portafoglio equipesato: ammissibile (governativi 0.4, azioni 0.2 <= 0.25)
		double[] equi = { 0.2, 0.2, 0.2, 0.2, 0.2 };
		// The equal-weight vector is feasible, so the optimum's tracking variance can only be
		// lower or equal.
		assertTrue(tev(w) <= tev(equi));
	}

	@Test
	public void uguaglianzaRidondanteConIlBudgetNonImpedisceLOttimo() {
		VincoloPPE tutti = new VincoloPPE();
		tutti.setValori(new double[] { 1, 1, 1, 1, 1 });
		// A row of all ones with limit 1 repeats the weight budget; with tipoConfronto 0 the
		// status must still be OTTIMO.
		tutti.setTipoConfronto(0);
		tutti.setLimite(1);
		SessionePicking sp = sessione(governativi(1, 0.4), tutti);
		motore.ottimizza(sp);

		assertEquals(Status.OTTIMO, sp.getRisposta().getStatus());
	}

	@Test
	public void rigaCheRipeteIlBudgetNonCambiaLOttimo() {
		VincoloPPE tutti = new VincoloPPE();
		tutti.setValori(new double[] { 1, 1, 1, 1, 1 });
		tutti.setTipoConfronto(1);
		tutti.setLimite(1);
		SessionePicking[] sessioni = { sessione(governativi(1, 0.4)), sessione(governativi(1, 0.4), tutti) };
		double[][] pesi = new double[2][TITOLI.length];
		for (int k = 0; k < 2; k++) {
			// azioni escluse
			((TitoloPPE) sessioni[k].getListaTitoli().get(3)).setMax(0);
			motore.ottimizza(sessioni[k]);
			assertEquals(Status.OTTIMO, sessioni[k].getRisposta().getStatus());
			for (int i = 0; i < TITOLI.length; i++)
				pesi[k][i] = sessioni[k].getListaTitoli().get(i).getPeso();
		}
		// Comparing through tev to 1e-12 checks that the optimum's value is the same, without
		// requiring identical weights title by title.
		assertEquals(tev(pesi[0]), tev(pesi[1]), 1e-12);
	}

	@Test
	public void vincoliIncoerentiDannoStatusNonOttimo() {
		// The group is limited to 0.4 with tipoConfronto 1 and to 0.5 with tipoConfronto 2; this
		// pair must give VINCOLI_NON_COERENTI.
		SessionePicking sp = sessione(governativi(1, 0.4), governativi(2, 0.5));
		motore.ottimizza(sp);

		assertEquals(Status.VINCOLI_NON_COERENTI, sp.getRisposta().getStatus());
	}
}
