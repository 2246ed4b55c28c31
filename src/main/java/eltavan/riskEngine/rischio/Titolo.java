package eltavan.riskEngine.rischio;

import eltavan.riskEngine.var.IParametriCalcolo;
import eltavan.riskEngine.var.dataObject.Misure;
import eltavan.riskEngine.var.supplier.SupplierVar;

/**
 * Titolo (o indice) del rischio di mercato: la serie dei rendimenti mensili del suo codice di
 * rischio e le misure calcolate per unita' di valore.
 */
public class Titolo
{
	/**
	 * Giorni lavorativi coperti da uno scenario mensile; un orizzonte hp scala i rendimenti di
	 * sqrt(hp / GIORNI_SCENARIO).
	 */
	public static final int GIORNI_SCENARIO = 20;

	private String codiceRischio;
	private DatiTitolo datiTitolo;
	private double valorePv;
	private double[] rendimenti;
	private Misure misure;

	public Titolo(String codiceRischio, DatiTitolo datiTitolo, double valorePv, double[] rendimenti) {
		this.codiceRischio = codiceRischio;
		this.datiTitolo = datiTitolo;
		this.valorePv = valorePv;
		this.rendimenti = rendimenti;
	}
	/**
	 * Codice della serie di mercato del titolo (il tipo di asset, per i fondi bilanciati BIL01).
	 */
	public String getCodiceRischio() {
		return codiceRischio;
	}
	public DatiTitolo getDatiTitolo() {
		return datiTitolo;
	}
	/**
	 * Valore di una unita' (quantita' = controvalore / valorePv).
	 */
	public double getValorePv() {
		return valorePv;
	}
	/**
	 * Misure dell'ultimo calcolo; null prima del calcolo e per i titoli senza dati di mercato.
	 */
	public Misure getMisure() {
		return misure;
	}

	/**
	 * Gli ultimi numScenari rendimenti mensili (tutti se numScenari non e' positivo) scalati
	 * all'orizzonte; null se il titolo non e' coperto.
	 */
	public double[] getScenari(IParametriCalcolo parametri) {
		if (rendimenti == null || rendimenti.length == 0 || datiTitolo.isNonCopertoConosciuto()) {
			return null;
		}
		int n = parametri.getNumScenari() > 0 ? Math.min(parametri.getNumScenari(), rendimenti.length) : rendimenti.length;
		double scala = Math.sqrt(parametri.getHp() / (double) GIORNI_SCENARIO);
		double[] scenari = new double[n];
		for (int i = 0; i < n; i++) {
			scenari[i] = rendimenti[rendimenti.length - n + i] * scala;
		}
		return scenari;
	}

	/**
	 * VaR, CVaR e risksize del titolo; restano null se il titolo non e' coperto.
	 */
	public void calcolaMisureRischio(IParametriCalcolo parametri) {
		double[] scenari = getScenari(parametri);
		misure = scenari == null ? null : SupplierVar.calcolaMisure(scenari, parametri.getAlfa());
	}

	/**
	 * Tutte le misure del titolo: sono quelle di calcolaMisureRischio.
	 */
	public void calcolaTutteMisureRischio(IParametriCalcolo parametri) {
		calcolaMisureRischio(parametri);
	}
}
