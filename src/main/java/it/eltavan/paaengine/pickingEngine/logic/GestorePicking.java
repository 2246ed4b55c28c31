package it.eltavan.paaengine.pickingEngine.logic;

import it.eltavan.paaengine.logic.GestoreAssetType;
import it.eltavan.paaengine.logic.GestoreMappatura;
import it.eltavan.paaengine.model.impl.AssetAllocation;
import it.eltavan.paaengine.model.impl.AssetAllocationItem;
import it.eltavan.paaengine.pickingEngine.model.PickingException;
import it.eltavan.paaengine.pickingEngine.model.PortafoglioItemType;
import it.eltavan.paaengine.pickingEngine.model.PortafoglioModelloType;
import it.eltavan.paaengine.pickingEngine.model.ProgettoType;
import it.eltavan.paaengine.pickingEngine.model.SessioneMultiProgettoType;
import it.eltavan.paaengine.pickingEngine.model.Status;
import it.eltavan.paaengine.pickingEngine.model.TitoloType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.ojalgo.optimisation.Expression;
import org.ojalgo.optimisation.ExpressionsBasedModel;
import org.ojalgo.optimisation.Optimisation;
import org.ojalgo.optimisation.Variable;

import eltavan.riskEngine.ppe.supplier.GestorePickingEngine;

/**
 * Configurazione condivisa del motore di picking (matrice varianza-covarianza, asset type e
 * parametri) e ripartizione multi-progetto dei titoli di un portafoglio. I motori creati senza
 * init leggono la configurazione da qui; se nessuno l'ha impostata la costruiscono dalla
 * matrice di GestorePickingEngine e dagli asset type reali di GestoreAssetType.
 */
public class GestorePicking {
	private static final Logger LOGGER = Logger.getLogger(GestorePicking.class);

	private static double[][] matriceVarCov;
	private static String[] assetTypes;
	private static Map conf = new HashMap();
	private static boolean inizializzato = false;

	/**
	 * Imposta la configurazione del motore.
	 * 
	 * @param varCov matrice varianza-covarianza degli asset type (null = identita')
	 * @param assetTypeArray codici degli asset type nell'ordine della matrice (null = asset type reali)
	 * @param configurazione parametri (percentile, numScenari, gestoreMappatura, applicaLottoCommerciale...)
	 * @throws PickingException se matrice, asset type o percentile non sono coerenti
	 */
	public void init(double[][] varCov, String[] assetTypeArray, Map configurazione) throws PickingException {
		String[] at = assetTypeArray != null ? assetTypeArray : assetTypesReali();
		if (at == null || at.length == 0)
			throw new PickingException("Nessun asset type per il motore di picking");
		if (varCov != null) {
			if (varCov.length != at.length)
				throw new PickingException("Matrice varianza-covarianza " + varCov.length + "x? per " + at.length + " asset type");
			for (double[] riga : varCov)
				if (riga == null || riga.length != at.length)
					throw new PickingException("Matrice varianza-covarianza non quadrata");
		}
		Map c = configurazione != null ? configurazione : new HashMap();
		Object percentile = c.get("percentile");
		if (percentile != null) {
			double b = ((Number) percentile).doubleValue();
			if (!(b > 0 && b < 100))
				throw new PickingException("Percentile CVaR non valido: " + b);
		}
		Object numScenari = c.get("numScenari");
		if (numScenari != null && ((Number) numScenari).intValue() <= 0)
			throw new PickingException("Numero scenari non valido: " + numScenari);
		synchronized (GestorePicking.class) {
			matriceVarCov = varCov;
			assetTypes = at.clone();
			conf = c;
			inizializzato = true;
		}
		LOGGER.debug("Motore di picking inizializzato con " + at.length + " asset type");
	}

	/**
	 * Se la configurazione non e' stata impostata la costruisce come GestorePickingEngine.
	 */
	private static synchronized void verificaInizializzazione() {
		if (!inizializzato)
			new GestorePickingEngine().initGestorePicking(new GestorePicking(), assetTypesReali());
	}

	private static String[] assetTypesReali() {
		List lista = GestoreAssetType.getInstance().getAssetTypeRealiCodeList();
		String[] at = new String[lista.size()];
		for (int i = 0; i < at.length; i++)
			at[i] = (String) lista.get(i);
		return at;
	}

	static synchronized String[] getAssetTypes() {
		verificaInizializzazione();
		return assetTypes;
	}

	/**
	 * @return matrice varianza-covarianza; identita' se non disponibile
	 */
	static synchronized double[][] getMatriceVarCov() {
		verificaInizializzazione();
		if (matriceVarCov != null)
			return matriceVarCov;
		double[][] id = new double[assetTypes.length][assetTypes.length];
		for (int k = 0; k < id.length; k++)
			id[k][k] = 1.;
		return id;
	}

	static synchronized Object getParametro(String chiave) {
		verificaInizializzazione();
		return conf.get(chiave);
	}

	/**
	 * @return esposizione del titolo su ciascun asset type, dalla mappatura del titolo
	 */
	static double[] esposizione(TitoloType t, String[] at) {
		double[] e = new double[at.length];
		if (!aggiungiMappatura(e, at, t.getCodiceMappatura(), 1))
			LOGGER.warn("Titolo senza mappatura sugli asset type: " + t.getCodice());
		return e;
	}

	/**
	 * Somma in e, moltiplicata per peso, l'esposizione sugli asset type del codice mappato.
	 * 
	 * @return false se il codice non e' mappato
	 */
	private static boolean aggiungiMappatura(double[] e, String[] at, String codiceMappatura, double peso) {
		Object gm = getParametro("gestoreMappatura");
		GestoreMappatura mappatura = gm instanceof GestoreMappatura ? (GestoreMappatura) gm : GestoreMappatura.getInstance();
		AssetAllocation aa = mappatura.getAATitolo(codiceMappatura, false);
		if (aa == null)
			return false;
		for (Object o : aa.getAssetAllocationItem()) {
			AssetAllocationItem item = (AssetAllocationItem) o;
			int k = indice(at, item.getCodice());
			if (k >= 0)
				e[k] += peso * item.getPeso();
		}
		return true;
	}

	/**
	 * Le voci che non sono asset type (es. indici) sono ripartite secondo la loro mappatura.
	 * 
	 * @return pesi del portafoglio modello per asset type, normalizzati a somma 1
	 */
	static double[] vettoreModello(PortafoglioModelloType ptf, String[] at) {
		if (ptf == null)
			throw new IllegalStateException("Portafoglio modello assente");
		double[] m = new double[at.length];
		for (PortafoglioItemType item : ptf.getAssetAllocationItem()) {
			// una voce senza codice (indice di catalogo) vale per l'asset type che porta
			String codice = item.getCodice() == null && item instanceof AssetAllocationItem
					&& ((AssetAllocationItem) item).getAssetType() != null ? ((AssetAllocationItem) item).getAssetType().getCodice() : item.getCodice();
			int k = indice(at, codice);
			if (k >= 0)
				m[k] += item.getPeso();
			else if (!aggiungiMappatura(m, at, codice, item.getPeso()))
				LOGGER.warn("Voce del portafoglio modello senza asset type: " + codice);
		}
		double somma = 0;
		for (double v : m)
			somma += v;
		if (somma <= 0)
			throw new IllegalStateException("Portafoglio modello senza asset type noti: " + ptf.getCodice());
		for (int k = 0; k < m.length; k++)
			m[k] /= somma;
		return m;
	}

	static int indice(String[] at, String codice) {
		for (int k = 0; k < at.length; k++)
			if (at[k].equals(codice))
				return k;
		return -1;
	}

	/**
	 * Ripartisce il peso di ogni titolo tra i progetti: ogni titolo e' ripartito per intero, ogni
	 * progetto riceve la sua quota di capitale, rispettando i pesi minimi assegnati e i titoli
	 * ammessi; minimizza la somma, pesata per 1/priorita', dei tracking error dei progetti rispetto
	 * al proprio portafoglio modello. Imposta i pesi nei progetti e lo status nella sessione.
	 */
	public void multiprogetto(SessioneMultiProgettoType spm) {
		try {
			spm.setStatus(ripartisci(spm));
		} catch (RuntimeException e) {
			LOGGER.error("Errore nella ripartizione multi-progetto", e);
			spm.setStatus(Status.ERRORE);
		}
		LOGGER.debug("Multiprogetto: " + spm.getStatus());
	}

	private Status ripartisci(SessioneMultiProgettoType spm) {
		List<? extends TitoloType> titoli = spm.getListaTitoli();
		List<? extends ProgettoType> progetti = spm.getListaProgetti();
		if (titoli == null || titoli.isEmpty() || progetti == null || progetti.isEmpty())
			return Status.NO_TITOLI;
		String[] at = getAssetTypes();
		double[][] s = getMatriceVarCov();
		int n = titoli.size(), k = at.length, np = progetti.size();
		double[][] a = new double[n][];
		for (int i = 0; i < n; i++)
			a[i] = titoli.get(i) == null ? new double[k] : esposizione(titoli.get(i), at);

		double totaleTitoli = 0, totaleProgetti = 0;
		for (TitoloType t : titoli)
			totaleTitoli += t == null ? 0 : t.getPeso();
		for (ProgettoType pr : progetti)
			totaleProgetti += pr.getPeso();
		if (Math.abs(totaleTitoli - totaleProgetti) > 1e-9)
			return Status.VINCOLI_NON_COERENTI;

		ExpressionsBasedModel modello = new ExpressionsBasedModel();
		Variable[][] x = new Variable[np][n];
		for (int p = 0; p < np; p++) {
			ProgettoType pr = progetti.get(p);
			double[] minimi = pr.getPesiMinimiTitoli();
			double[] ammessi = pr.getTitoliDaConsiderare();
			for (int i = 0; i < n; i++) {
				TitoloType t = titoli.get(i);
				double max = t == null || (ammessi != null && ammessi[i] == 0) ? 0 : t.getPeso();
				double min = minimi != null ? minimi[i] : 0;
				x[p][i] = modello.addVariable("x" + p + "_" + i).lower(min).upper(max);
			}
		}
		for (int i = 0; i < n; i++) {
			Expression e = modello.addExpression("titolo" + i).level(titoli.get(i) == null ? 0 : titoli.get(i).getPeso());
			for (int p = 0; p < np; p++)
				e.set(x[p][i], 1);
		}
		Variable[][] y = new Variable[np][k];
		for (int p = 0; p < np; p++) {
			ProgettoType pr = progetti.get(p);
			// la quota dell'ultimo progetto segue dalle altre e dai pesi dei titoli
			if (p < np - 1) {
				Expression e = modello.addExpression("progetto" + p).level(pr.getPeso());
				for (int i = 0; i < n; i++)
					e.set(x[p][i], 1);
			}
			// y = A x_p - peso_p * m_p
			double[] m = vettoreModello(pr.getPtfModello(), at);
			for (int j = 0; j < k; j++) {
				Variable v = modello.addVariable("y" + p + "_" + j);
				y[p][j] = v;
				Expression r = modello.addExpression("te" + p + "_" + j).level(pr.getPeso() * m[j]);
				for (int i = 0; i < n; i++)
					if (a[i][j] != 0)
						r.set(x[p][i], a[i][j]);
				r.set(v, -1);
			}
		}
		Expression obiettivo = modello.addExpression("obiettivo").weight(1);
		for (int p = 0; p < np; p++) {
			double c = 1. / Math.max(1, progetti.get(p).getPriorita());
			for (int j = 0; j < k; j++)
				for (int l = 0; l < k; l++)
					if (s[j][l] != 0)
						obiettivo.set(y[p][j], y[p][l], Double.valueOf(c * s[j][l]));
		}
		Optimisation.Result risultato = modello.minimise();
		if (risultato.getState() == Optimisation.State.INFEASIBLE)
			return Status.VINCOLI_NON_COERENTI;
		if (!risultato.getState().isFeasible()) {
			LOGGER.warn("Ripartizione multi-progetto non riuscita: " + risultato.getState());
			return Status.ERRORE;
		}
		for (int p = 0; p < np; p++) {
			double[] pesi = new double[n];
			for (int i = 0; i < n; i++)
				pesi[i] = Math.max(0, x[p][i].getValue().doubleValue());
			progetti.get(p).setPesiTitoli(pesi);
		}
		return Status.OTTIMO;
	}
}
