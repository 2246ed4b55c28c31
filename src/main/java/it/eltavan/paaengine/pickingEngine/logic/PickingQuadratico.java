package it.eltavan.paaengine.pickingEngine.logic;

import it.eltavan.paaengine.logic.GestoreAderenza;
import it.eltavan.paaengine.model.impl.AssetAllocation;
import it.eltavan.paaengine.pickingEngine.model.ParametriType;
import it.eltavan.paaengine.pickingEngine.model.PickingEngineInterface;
import it.eltavan.paaengine.pickingEngine.model.Risposta;
import it.eltavan.paaengine.pickingEngine.model.SessionePickingType;
import it.eltavan.paaengine.pickingEngine.model.Status;
import it.eltavan.paaengine.pickingEngine.model.TimeoutException;
import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.paaengine.pickingEngine.model.VincoloType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.ojalgo.optimisation.Expression;
import org.ojalgo.optimisation.ExpressionsBasedModel;
import org.ojalgo.optimisation.Optimisation;
import org.ojalgo.optimisation.Variable;

import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;

/**
 * Picking quadratico: minimizza il tracking error (A w - m)' S (A w - m) tra l'esposizione del
 * portafoglio sugli asset type e il portafoglio modello, con somma dei pesi pari a 1, limiti di
 * peso dei titoli (-1 = non impostato), vincoli lineari della sessione, allocazione minima (peso 0
 * oppure almeno la percentuale minima) e limiti sul numero di titoli. Step 1 risolve il problema
 * continuo (vincoli incoerenti: VINCOLI_NON_COERENTI); step 3 corregge allocazioni minime e numero
 * di titoli fissando a 0 o alla percentuale minima i titoli che li violano e risolvendo di nuovo
 * (VINCOLI_NON_COERENTI_3STEP se non c'e' soluzione). Se la soluzione non raggiunge l'aderenza
 * minima dei parametri lo status e' NO_MINADERENZA.
 */
public class PickingQuadratico implements PickingEngineInterface {
	private static final Logger LOGGER = Logger.getLogger(PickingQuadratico.class);

	/** Peso sotto il quale un titolo e' considerato non allocato. */
	protected static final double PESO_NULLO = 1e-9;
	/** Peso minimo di una posizione quando il titolo non ha allocazione minima. */
	protected static final double PESO_MINIMO_POSIZIONE = 1e-6;
	/** Scarto sotto il quale una riga di uguaglianza dipende dalle altre. */
	private static final double TOLLERANZA_DIPENDENZA = 1e-9;
	/** Esiti della correzione dello step 3. */
	private static final int NESSUNA = 0, CORRETTA = 1, IMPOSSIBILE = 2;

	private String tipoOttimizzazione = "";

	/**
	 * @param tipoOttimizzazione algoritmo configurato (pickingquadratico_algoritmo); vuoto o null
	 *            = tracking error quadratico, riportato come ottimizzatore "QP"
	 */
	public void setTipoOttimizzazione(String tipoOttimizzazione) {
		this.tipoOttimizzazione = tipoOttimizzazione;
	}

	/** @return nome dell'ottimizzatore riportato nella risposta */
	protected String getOttimizzatore() {
		return tipoOttimizzazione == null || tipoOttimizzazione.trim().isEmpty() ? "QP" : tipoOttimizzazione;
	}

	@Override
	public void ottimizza(SessionePickingType sp) throws TimeoutException {
		long scadenza = System.currentTimeMillis() + TimeUnit.valueOf(PPEVariablesI.pythonOptimTimUnit.getValue())
				.toMillis(PPEVariablesI.pythonOptimTimeout.intValue());
		Risposta risposta = new Risposta();
		risposta.setOttimizzatore(getOttimizzatore());
		sp.setRisposta(risposta);
		try {
			Object lotti = parametro("applicaLottoCommerciale");
			risposta.setTipoLotti(lotti instanceof Number ? ((Number) lotti).intValue() : 0);
			risposta.setStatus(risolvi(sp, risposta, scadenza));
		} catch (TimeoutException e) {
			risposta.setStatus(Status.ERRORE);
			throw e;
		} catch (RuntimeException e) {
			LOGGER.error("Errore nel motore di picking, chiamata " + sp.getIdChiamata(), e);
			risposta.setStatus(Status.ERRORE);
		}
		LOGGER.debug("Picking " + getOttimizzatore() + " chiamata " + sp.getIdChiamata() + ": " + risposta.getStatus());
	}

	private Status risolvi(SessionePickingType sp, Risposta risposta, long scadenza) {
		List<? extends TitoloType> titoli = sp.getListaTitoli();
		int n = titoli == null ? 0 : titoli.size();
		double[] lo = new double[n], hi = new double[n], soglia = new double[n];
		int allocabili = 0, forzati = 0;
		double maxForzati = 0;
		for (int i = 0; i < n; i++) {
			TitoloType t = titoli.get(i);
			if (t == null)
				continue;
			lo[i] = t.getMin() < 0 ? 0 : t.getMin();
			hi[i] = t.getMax() < 0 ? 1 : Math.max(t.getMax(), 0);
			double pma = Math.max(t.getPercMinimaAllocazione(), sp.getPercMinimaAllocazione());
			soglia[i] = lo[i] > 0 ? lo[i] : Math.max(pma, PESO_MINIMO_POSIZIONE);
			// allocazione minima oltre il massimo: il titolo non e' allocabile
			if (lo[i] == 0 && soglia[i] > hi[i])
				hi[i] = 0;
			if (lo[i] > hi[i] + PESO_NULLO) {
				impostaPesi(titoli, new double[n]);
				return Status.VINCOLI_NON_COERENTI;
			}
			if (hi[i] > 0)
				allocabili++;
			if (lo[i] > 0) {
				forzati++;
				maxForzati += hi[i];
			}
		}
		if (allocabili == 0) {
			impostaPesi(titoli, new double[n]);
			return Status.NO_TITOLI;
		}
		int max = conteggi() ? sp.getMaxNumeroProdotti() : 0;
		if (max > 0 && (forzati > max || forzati == max && maxForzati < 1 - PESO_NULLO)) {
			impostaPesi(titoli, new double[n]);
			return Status.TROPPI_MANTENGO;
		}
		List<LimiteConteggio> limiti = new ArrayList<LimiteConteggio>();
		if (conteggi())
			aggiungiLimitiConteggio(sp, lo, limiti);

		String[] at = assetTypes();
		double[][] s = matriceVarCov();
		double[] m = GestorePicking.vettoreModello(sp.getPTFModello(), at);
		double[][] a = new double[n][];
		for (int i = 0; i < n; i++)
			a[i] = titoli.get(i) == null ? new double[at.length] : esposizioneTitolo(titoli.get(i), at);
		List<? extends VincoloType> vincoli = sp.getVincoli() != null ? sp.getVincoli() : new ArrayList<VincoloType>();
		int[] statoInattivi = new int[vincoli.size()];

		// step 1: problema continuo
		Modello md = new Modello(sp, lo, hi, a, m, s, vincoli, statoInattivi);
		Optimisation.Result r = md.minimizza(scadenza);
		if (r.getState() == Optimisation.State.INFEASIBLE) {
			impostaPesi(titoli, new double[n]);
			return Status.VINCOLI_NON_COERENTI;
		}
		// step 3: allocazioni minime, numero di titoli, vincoli alternativi
		double[] loStep = lo.clone(), hiStep = hi.clone();
		int iterazioni = 0, correzione;
		while (r.getState().isFeasible()
				&& (correzione = correggi(sp, valori(r, n), lo, hi, loStep, hiStep, soglia, limiti, vincoli, statoInattivi)) != NESSUNA) {
			if (++iterazioni > 2 * n + vincoli.size() + 1) {
				impostaPesi(titoli, new double[n]);
				return Status.NO_CONVERGENZA;
			}
			if (correzione != IMPOSSIBILE) {
				md = new Modello(sp, loStep, hiStep, a, m, s, vincoli, statoInattivi);
				r = md.minimizza(scadenza);
			}
			if (correzione == IMPOSSIBILE || r.getState() == Optimisation.State.INFEASIBLE) {
				impostaPesi(titoli, new double[n]);
				return Status.VINCOLI_NON_COERENTI_3STEP;
			}
		}
		if (!r.getState().isFeasible()) {
			LOGGER.warn("Ottimizzazione non riuscita: " + r.getState());
			impostaPesi(titoli, new double[n]);
			return Status.ERRORE;
		}
		double[] w = valori(r, n);
		pulisci(w, loStep, hiStep);
		impostaPesi(titoli, w);

		double[] x = new double[at.length];
		for (int i = 0; i < n; i++)
			for (int k = 0; k < at.length; k++)
				x[k] += a[i][k] * w[i];
		double[] d = new double[at.length];
		for (int k = 0; k < at.length; k++)
			d[k] = x[k] - m[k];
		double tev = Math.sqrt(Math.max(0, quadratica(d, s)));
		risposta.setCredito(tev);
		risposta.setCorrMod(tev);
		risposta.setCvar(Math.sqrt(quadratica(d, null)));

		ParametriType param = sp.getParam();
		if (param != null && param.getAderenza() > 0) {
			double aderenza = calcolaAderenza(at, x, m, s, sp.getFloorAderenza());
			risposta.setAderenza(aderenza);
			if (aderenza < param.getAderenza())
				return Status.NO_MINADERENZA;
		}
		return Status.OTTIMO;
	}

	private static double[] valori(Optimisation.Result r, int n) {
		double[] w = new double[n];
		for (int i = 0; i < n; i++)
			w[i] = Math.abs(r.doubleValue(i)) < PESO_NULLO ? 0 : r.doubleValue(i);
		return w;
	}

	/**
	 * Corregge i limiti dei titoli per la soluzione w: un titolo allocato sotto la sua percentuale
	 * minima va alla percentuale minima (se ne ha almeno meta' e la somma dei minimi resta entro 1,
	 * partendo dai pesi maggiori) o a 0; se un insieme supera il numero massimo di titoli si azzera
	 * il suo titolo piu' piccolo senza minimo nella sessione; se i titoli sono meno del minimo si
	 * alloca, alla percentuale minima, il titolo non allocato con il limite massimo piu' alto; un
	 * vincolo inattivo violato si applica (o se ne azzera il gruppo se e' lontano dal limite).
	 * 
	 * @return NESSUNA se la soluzione rispetta gia' tutto, CORRETTA se i limiti sono cambiati,
	 *         IMPOSSIBILE se nessun titolo puo' essere corretto
	 */
	private int correggi(SessionePickingType sp, double[] w, double[] loSessione, double[] hiSessione, double[] lo,
			double[] hi, double[] soglia, List<LimiteConteggio> limiti, List<? extends VincoloType> vincoli, int[] statoInattivi) {
		int correzione = NESSUNA;
		double sommaMinimi = 0;
		List<Integer> sottoMinimo = new ArrayList<Integer>();
		for (int i = 0; i < w.length; i++) {
			sommaMinimi += lo[i];
			if (lo[i] == 0 && w[i] > 0 && w[i] < soglia[i] - PESO_NULLO)
				sottoMinimo.add(i);
		}
		Collections.sort(sottoMinimo, new Comparator<Integer>() {
			public int compare(Integer i, Integer j) {
				return Double.compare(w[j], w[i]);
			}
		});
		for (int i : sottoMinimo) {
			if (w[i] >= soglia[i] / 2 && sommaMinimi + soglia[i] <= 1 + PESO_NULLO) {
				lo[i] = soglia[i];
				sommaMinimi += soglia[i];
			} else {
				hi[i] = 0;
			}
			correzione = CORRETTA;
		}
		if (correzione != NESSUNA)
			return correzione;
		for (LimiteConteggio limite : limiti) {
			int conta = 0, minimo = -1;
			for (int i = 0; i < w.length; i++) {
				if (limite.membri[i] && w[i] > 0) {
					conta++;
					if (loSessione[i] == 0 && (minimo < 0 || w[i] < w[minimo]))
						minimo = i;
				}
			}
			if (conta > limite.massimo) {
				if (minimo < 0)
					return IMPOSSIBILE;
				lo[minimo] = 0;
				hi[minimo] = 0;
				correzione = CORRETTA;
			}
		}
		if (correzione != NESSUNA)
			return correzione;
		int allocati = 0, candidato = -1;
		for (int i = 0; i < w.length; i++) {
			if (w[i] > 0)
				allocati++;
			else if (hiSessione[i] > 0 && (candidato < 0 || hiSessione[i] > hiSessione[candidato]))
				candidato = i;
		}
		if (conteggi() && allocati < sp.getMinNumeroProdotti()) {
			if (candidato < 0)
				return IMPOSSIBILE;
			lo[candidato] = soglia[candidato];
			hi[candidato] = hiSessione[candidato];
			return CORRETTA;
		}
		for (int v = 0; v < vincoli.size(); v++) {
			VincoloType vincolo = vincoli.get(v);
			if (vincolo.isAttivo() || statoInattivi[v] != 0 || !inattiviAlternativi())
				continue;
			double gruppo = 0;
			double[] valori = vincolo.getValori();
			for (int i = 0; i < w.length && i < valori.length; i++)
				gruppo += valori[i] * w[i];
			double limite = vincolo.getLimite();
			boolean rispettato = vincolo.getTipoConfronto() == 0 ? Math.abs(gruppo - limite) <= PESO_NULLO
					: vincolo.getTipoConfronto() == 1 ? gruppo <= limite + PESO_NULLO : gruppo >= limite - PESO_NULLO;
			if (Math.abs(gruppo) > PESO_NULLO && !rispettato) {
				statoInattivi[v] = vincolo.getTipoConfronto() == 1 || gruppo >= limite / 2 ? 1 : 2;
				correzione = CORRETTA;
			}
		}
		return correzione;
	}

	/**
	 * Aderenza del portafoglio al modello come la calcola GestoreAderenza, con limite il floor della
	 * sessione (o la varianza del modello se correzioneAderenza2Fase = "1").
	 */
	private double calcolaAderenza(String[] at, double[] x, double[] m, double[][] s, double floor) {
		AssetAllocation picking = new AssetAllocation();
		AssetAllocation modello = new AssetAllocation();
		for (int k = 0; k < at.length; k++) {
			picking.add(at[k], x[k]);
			modello.add(at[k], m[k]);
		}
		Double limite = floor > 0 ? Double.valueOf(floor) : null;
		if ("1".equals(parametro("correzioneAderenza2Fase")))
			limite = quadratica(m, s);
		return GestoreAderenza.getInstance().getAderenzaCorr(picking, modello, s, null, limite);
	}

	/** @return v' S v (S null = identita') */
	protected static double quadratica(double[] v, double[][] s) {
		double q = 0;
		for (int j = 0; j < v.length; j++)
			for (int l = 0; l < v.length; l++)
				q += v[j] * v[l] * (s == null ? (j == l ? 1 : 0) : s[j][l]);
		return q;
	}

	private static void impostaPesi(List<? extends TitoloType> titoli, double[] w) {
		for (int i = 0; i < w.length; i++)
			if (titoli.get(i) != null)
				titoli.get(i).setPeso(w[i]);
	}

	/**
	 * Riporta i pesi nei limiti e assegna lo scarto dalla somma 1 al titolo allocato con piu'
	 * margine.
	 */
	private static void pulisci(double[] w, double[] lo, double[] hi) {
		double somma = 0;
		for (int i = 0; i < w.length; i++) {
			w[i] = Math.min(Math.max(w[i], lo[i]), hi[i]);
			somma += w[i];
		}
		double residuo = 1 - somma;
		int scelto = -1;
		double margine = 0;
		for (int i = 0; i < w.length; i++) {
			double mi = w[i] == 0 ? 0 : residuo > 0 ? hi[i] - w[i] : w[i] - lo[i];
			if (mi > margine) {
				margine = mi;
				scelto = i;
			}
		}
		if (scelto >= 0 && margine >= Math.abs(residuo))
			w[scelto] += residuo;
	}

	/** @return codici degli asset type, nell'ordine della matrice varianza-covarianza */
	protected String[] assetTypes() {
		return GestorePicking.getAssetTypes();
	}

	/** @return matrice varianza-covarianza degli asset type */
	protected double[][] matriceVarCov() {
		return GestorePicking.getMatriceVarCov();
	}

	/** @return parametro della configurazione del motore */
	protected Object parametro(String chiave) {
		return GestorePicking.getParametro(chiave);
	}

	/** @return esposizione del titolo sugli asset type, dalla mappatura */
	protected double[] esposizioneTitolo(TitoloType titolo, String[] assetTypes) {
		return GestorePicking.esposizione(titolo, assetTypes);
	}

	/** @return false se il motore non applica limiti al numero di titoli */
	protected boolean conteggi() {
		return true;
	}

	/**
	 * Limiti al numero di titoli: numero massimo di prodotti della sessione e numero massimo dei
	 * vincoli; i clienti aggiungono i propri.
	 */
	protected void aggiungiLimitiConteggio(SessionePickingType sp, double[] lo, List<LimiteConteggio> limiti) {
		int n = lo.length;
		if (sp.getMaxNumeroProdotti() > 0) {
			boolean[] tutti = new boolean[n];
			Arrays.fill(tutti, true);
			limiti.add(new LimiteConteggio(tutti, sp.getMaxNumeroProdotti()));
		}
		if (sp.getVincoli() != null)
			for (VincoloType v : sp.getVincoli()) {
				if (v.getNumeroMassimo() == Integer.MAX_VALUE)
					continue;
				boolean[] membri = new boolean[n];
				for (int i = 0; i < n && i < v.getValori().length; i++)
					membri[i] = v.getValori()[i] != 0;
				limiti.add(new LimiteConteggio(membri, v.getNumeroMassimo()));
			}
	}

	/** @return true se i vincoli inattivi valgono in alternativa al gruppo a peso 0 */
	protected boolean inattiviAlternativi() {
		return false;
	}

	/** @return true se l'obiettivo usa le esposizioni y = A w - m (tracking error quadratico) */
	protected boolean quadratico() {
		return true;
	}

	/** Funzione obiettivo: tracking error quadratico sulle variabili y = A w - m. */
	protected void impostaObiettivo(Modello md) {
		Expression obiettivo = md.modello.addExpression("tev").weight(1);
		for (int j = 0; j < md.y.length; j++)
			for (int l = 0; l < md.y.length; l++)
				if (md.s[j][l] != 0)
					obiettivo.set(md.y[j], md.y[l], Double.valueOf(md.s[j][l]));
	}

	/** Vincoli propri del cliente, aggiunti dopo quelli della sessione. */
	protected void aggiungiVincoliCliente(Modello md) {
	}

	/** Numero massimo di titoli allocati tra i membri di un insieme. */
	protected static final class LimiteConteggio {
		final boolean[] membri;
		final int massimo;

		LimiteConteggio(boolean[] membri, int massimo) {
			this.membri = membri;
			this.massimo = massimo;
		}
	}

	/**
	 * Modello di ottimizzazione di una sessione: pesi w (uno per posizione) ed esposizioni
	 * y = A w - m (solo per l'obiettivo quadratico).
	 */
	protected class Modello {
		protected final ExpressionsBasedModel modello = new ExpressionsBasedModel();
		protected final SessionePickingType sp;
		protected final Variable[] w;
		protected final Variable[] y;
		protected final double[] lo, hi, m;
		protected final double[][] a, s;
		/** Uguaglianze indipendenti nel modello, in forma ridotta, e loro colonne pivot. */
		private final List<double[]> base = new ArrayList<double[]>();
		private final List<Integer> pivot = new ArrayList<Integer>();
		/** true se i vincoli si contraddicono gia' prima del solutore. */
		private boolean incoerente;

		/**
		 * @param statoInattivi per vincolo inattivo: 0 ignorato, 1 applicato, 2 gruppo a peso 0
		 */
		Modello(SessionePickingType sp, double[] lo, double[] hi, double[][] a, double[] m, double[][] s,
				List<? extends VincoloType> vincoli, int[] statoInattivi) {
			this.sp = sp;
			this.lo = lo;
			this.hi = hi;
			this.a = a;
			this.m = m;
			this.s = s;
			int n = lo.length;
			w = new Variable[n];
			y = new Variable[quadratico() ? m.length : 0];
			for (int i = 0; i < n; i++) {
				if (lo[i] > hi[i])
					incoerente = true;
				w[i] = modello.addVariable("w" + i).lower(lo[i]).upper(Math.max(hi[i], lo[i]));
			}
			double[] uno = new double[n];
			Arrays.fill(uno, 1);
			if (indipendente(uno, 0, 1))
				riga("budget", uno).level(1);
			for (int j = 0; j < y.length; j++) {
				y[j] = modello.addVariable("y" + j);
				Expression e = modello.addExpression("esposizione" + j).level(m[j]);
				for (int i = 0; i < n; i++)
					if (a[i][j] != 0)
						e.set(w[i], a[i][j]);
				e.set(y[j], -1);
			}
			for (int v = 0; v < vincoli.size(); v++) {
				VincoloType vincolo = vincoli.get(v);
				if (!vincolo.isAttivo() && statoInattivi[v] == 2)
					riga("gruppoZero" + v, assoluti(vincolo.getValori())).upper(0);
				if (vincolo.isAttivo() || statoInattivi[v] == 1)
					if (indipendente(vincolo.getValori(), vincolo.getTipoConfronto(), vincolo.getLimite()))
						limita(riga("vincolo" + v, vincolo.getValori()), vincolo.getTipoConfronto(), vincolo.getLimite());
			}
			aggiungiVincoliCliente(this);
			impostaObiettivo(this);
		}

		private double[] assoluti(double[] valori) {
			double[] r = new double[valori.length];
			for (int i = 0; i < r.length; i++)
				r[i] = Math.abs(valori[i]);
			return r;
		}

		/**
		 * Le righe dipendenti dalle uguaglianze gia' presenti (sui pesi non fissati dai limiti) non
		 * sono aggiunte: il solutore quadratico non accetta le uguaglianze dipendenti e, con una
		 * disuguaglianza dipendente (come sum(w) <= 1 accanto al budget), si ferma in un punto
		 * peggiore. Il valore di una riga dipendente e' fissato dalle uguaglianze: se non rispetta
		 * il confronto il modello e' incoerente. Solo le uguaglianze indipendenti entrano nella base.
		 * 
		 * @return true se la riga sum(coeff[i] * w[i]) confrontata con limite (0 uguale, 1 minore o
		 *         uguale, 2 maggiore o uguale) e' indipendente dalle uguaglianze precedenti
		 */
		private boolean indipendente(double[] coeff, int tipoConfronto, double limite) {
			int n = w.length;
			double[] r = new double[n + 1];
			r[n] = limite;
			for (int i = 0; i < n && i < coeff.length; i++) {
				if (lo[i] >= hi[i])
					r[n] -= coeff[i] * lo[i];
				else
					r[i] = coeff[i];
			}
			for (int b = 0; b < base.size(); b++) {
				double f = r[pivot.get(b)];
				if (f != 0)
					for (int j = 0; j <= n; j++)
						r[j] -= f * base.get(b)[j];
			}
			int p = -1;
			double massimo = TOLLERANZA_DIPENDENZA;
			for (int i = 0; i < n; i++)
				if (Math.abs(r[i]) > massimo) {
					massimo = Math.abs(r[i]);
					p = i;
				}
			if (p < 0) {
				// -r[n] = valore della riga meno il limite
				if ((tipoConfronto == 0 ? Math.abs(r[n]) : tipoConfronto == 1 ? -r[n] : r[n]) > TOLLERANZA_DIPENDENZA)
					incoerente = true;
				return false;
			}
			if (tipoConfronto != 0)
				return true;
			double valore = r[p];
			for (int j = 0; j <= n; j++)
				r[j] /= valore;
			for (double[] rb : base) {
				double f = rb[p];
				if (f != 0)
					for (int j = 0; j <= n; j++)
						rb[j] -= f * r[j];
			}
			base.add(r);
			pivot.add(p);
			return true;
		}

		/** @return espressione sum(coeff[i] * w[i]) */
		protected Expression riga(String nome, double[] coeff) {
			Expression e = modello.addExpression(nome);
			for (int i = 0; i < w.length && i < coeff.length; i++)
				if (coeff[i] != 0)
					e.set(w[i], coeff[i]);
			return e;
		}

		/** Applica il confronto 0 uguale, 1 minore o uguale, 2 maggiore o uguale. */
		protected void limita(Expression e, int tipoConfronto, double limite) {
			if (tipoConfronto == 0)
				e.level(limite);
			else if (tipoConfronto == 1)
				e.upper(limite);
			else
				e.lower(limite);
		}

		Optimisation.Result minimizza(long scadenza) {
			if (incoerente)
				return Optimisation.Result.of(Optimisation.State.INFEASIBLE);
			long residuo = scadenza - System.currentTimeMillis();
			if (residuo <= 0)
				throw new TimeoutException("Tempo di ottimizzazione scaduto");
			modello.options.time_abort = residuo;
			Optimisation.Result r = modello.minimise();
			if (!r.getState().isOptimal() && System.currentTimeMillis() >= scadenza)
				throw new TimeoutException("Tempo di ottimizzazione scaduto (" + r.getState() + ")");
			return r;
		}
	}
}
