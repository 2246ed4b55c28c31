package eltavan.riskEngine.var.dataObject;

import java.util.ArrayList;
import java.util.List;

import eltavan.riskEngine.var.IParametriCalcolo;
import eltavan.riskEngine.var.supplier.SupplierVar;

/**
 * Nodo dell'albero di un portafoglio: descrizione, aggregazioni figlie, posizioni e misure di
 * rischio di mercato del nodo.
 */
public class Aggregazione implements Cloneable
{
	private String descrizione;
	private List<Aggregazione> aggregazioni = new ArrayList<Aggregazione>();
	private List<Saldo> saldi = new ArrayList<Saldo>();
	private Misure misure;

	public String getDescrizione() {
		return descrizione;
	}
	public void setDescrizione(String descrizione) {
		this.descrizione = descrizione;
	}
	public List<Aggregazione> getAggregazioni() {
		return aggregazioni;
	}

	/**
	 * La lista viva delle posizioni, nell'ordine di inserimento; il tipo degli elementi e'
	 * quello atteso dal chiamante.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Saldo> List<T> getSaldi() {
		return (List<T>) saldi;
	}
	public void add(Saldo saldo) {
		saldi.add(saldo);
	}
	public void add(Aggregazione aggregazione) {
		aggregazioni.add(aggregazione);
	}

	/**
	 * Misure del nodo; null prima del calcolo.
	 */
	public Misure getMisure() {
		return misure;
	}

	/**
	 * VaR, CVaR e risksize del nodo e, ricorsivamente, di ogni aggregazione figlia; misure nulle
	 * (zero) se nessuna posizione ha dati di mercato.
	 */
	public void calcolaMisureRischio(IParametriCalcolo parametri) {
		double[] scenari = calcolaScenari(parametri);
		misure = scenari == null ? new Misure() : SupplierVar.calcolaMisure(scenari, parametri.getAlfa());
		for (Aggregazione a : aggregazioni) {
			a.calcolaMisureRischio(parametri);
		}
	}

	/**
	 * Misure dei titoli di tutte le posizioni, poi quelle del nodo e dei figli.
	 */
	public void calcolaTutteMisureRischio(IParametriCalcolo parametri) {
		for (Saldo s : saldi) {
			if (s.getTitolo() == null) {
				s.trovaTitolo();
			}
			s.calcolaMisureRischio(parametri);
		}
		calcolaMisureRischio(parametri);
	}

	/**
	 * Rendimenti di scenario del nodo: media dei rendimenti delle posizioni coperte pesata per
	 * controvalore. Null se nessuna posizione e' coperta.
	 */
	protected double[] calcolaScenari(IParametriCalcolo parametri) {
		double ctvCoperto = getCtvCoperto(parametri);
		if (ctvCoperto == 0) {
			return null;
		}
		double[] totale = null;
		for (Saldo s : saldi) {
			double[] r = getScenari(s, parametri);
			if (r != null && isCtvValido(s)) {
				if (totale == null) {
					totale = new double[r.length];
				}
				for (int i = 0; i < r.length; i++) {
					totale[i] += s.getCtv() * r[i] / ctvCoperto;
				}
			}
		}
		return totale;
	}

	/**
	 * Controvalore delle posizioni che hanno scenari di mercato.
	 */
	protected double getCtvCoperto(IParametriCalcolo parametri) {
		double ctv = 0;
		for (Saldo s : saldi) {
			if (isCtvValido(s) && getScenari(s, parametri) != null) {
				ctv += s.getCtv();
			}
		}
		return ctv;
	}

	protected static boolean isCtvValido(Saldo s) {
		return !Double.isNaN(s.getCtv()) && s.getCtv() != 0;
	}

	/**
	 * Scenari del titolo della posizione, cercando il titolo se non ancora trovato.
	 */
	protected static double[] getScenari(Saldo s, IParametriCalcolo parametri) {
		if (s.getTitolo() == null) {
			s.trovaTitolo();
		}
		return s.getTitolo() == null ? null : s.getTitolo().getScenari(parametri);
	}

	/**
	 * Copia con una nuova lista di posizioni clonate e misure copiate; l'albero delle
	 * aggregazioni figlie non e' copiato.
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		Aggregazione copia = (Aggregazione) super.clone();
		copia.aggregazioni = new ArrayList<Aggregazione>();
		copia.saldi = new ArrayList<Saldo>(saldi.size());
		for (Saldo s : saldi) {
			copia.saldi.add((Saldo) s.clone());
		}
		if (misure != null) {
			copia.misure = misure.clone();
		}
		return copia;
	}
}
