package it.eltavan.paaengine.pickingEngine.logic;

import it.eltavan.paaengine.logic.GestoreAderenza;

import org.ojalgo.optimisation.Expression;
import org.ojalgo.optimisation.Variable;

/**
 * Picking Uryasev: stessi vincoli del picking quadratico, ma minimizza il CVaR, al percentile
 * configurato, della perdita relativa al portafoglio modello sugli scenari storici dei rendimenti
 * degli asset type (Rockafellar-Uryasev, programma lineare):
 * min alfa + sum(u_s) / ((1 - beta) S), u_s >= 0, u_s >= -r_s'(A w - m) - alfa.
 */
public class PickingUryasev extends PickingQuadratico {

	/** Percentile usato se la configurazione non lo indica. */
	private static final double PERCENTILE_DEFAULT = 0.95;

	@Override
	protected String getOttimizzatore() {
		return "Uryasev";
	}

	@Override
	protected boolean quadratico() {
		return false;
	}

	@Override
	protected void impostaObiettivo(Modello md) {
		Expression obiettivo = md.modello.addExpression("cvar").weight(1);
		aggiungiCvar(md, scenari(md.m.length), obiettivo, true, "rel");
	}

	/**
	 * Aggiunge le variabili del CVaR sugli scenari r (asset type x scenari) della perdita del
	 * portafoglio, relativa al modello o assoluta, e ne somma il valore nell'espressione data.
	 */
	protected void aggiungiCvar(Modello md, double[][] r, Expression cvar, boolean relativa, String nome) {
		int numScenari = r[0].length;
		double coeff = 1. / ((1 - percentile()) * numScenari);
		// alfa (VaR) resta entro le perdite possibili; senza limiti il simplesso non converge
		double perditaMassima = 0;
		for (int t = 0; t < numScenari; t++) {
			double somma = 0;
			for (int k = 0; k < r.length; k++)
				somma += Math.abs(r[k][t]);
			perditaMassima = Math.max(perditaMassima, 2 * somma);
		}
		Variable alfa = md.modello.addVariable("alfa" + nome).lower(-perditaMassima).upper(perditaMassima);
		cvar.set(alfa, 1);
		for (int t = 0; t < numScenari; t++) {
			Variable u = md.modello.addVariable("u" + nome + t).lower(0);
			cvar.set(u, coeff);
			// perdita = -(rendimento del portafoglio - rendimento del modello) <= alfa + u
			Expression perdita = md.modello.addExpression("scenario" + nome + t);
			perdita.set(u, 1).set(alfa, 1);
			for (int i = 0; i < md.w.length; i++) {
				double rendimento = 0;
				for (int k = 0; k < md.m.length; k++)
					rendimento += md.a[i][k] * r[k][t];
				if (rendimento != 0)
					perdita.set(md.w[i], rendimento);
			}
			double rendimentoModello = 0;
			if (relativa)
				for (int k = 0; k < md.m.length; k++)
					rendimentoModello += md.m[k] * r[k][t];
			perdita.lower(rendimentoModello);
		}
	}

	/**
	 * @return rendimenti storici degli asset type (righe nell'ordine della matrice varianza-
	 *         covarianza), ultimi numScenari periodi
	 */
	protected double[][] scenari(int numAssetType) {
		double[][] rendimenti = GestoreAderenza.getInstance().getMatriceDeiRendimentiReali();
		if (rendimenti == null || rendimenti.length != numAssetType || rendimenti[0].length == 0)
			throw new IllegalStateException("Scenari dei rendimenti non coerenti con gli asset type");
		Object num = parametro("numScenari");
		int totale = rendimenti[0].length;
		int numScenari = num instanceof Number ? Math.min(((Number) num).intValue(), totale) : totale;
		double[][] r = new double[numAssetType][numScenari];
		for (int k = 0; k < numAssetType; k++)
			System.arraycopy(rendimenti[k], totale - numScenari, r[k], 0, numScenari);
		return r;
	}

	/** @return livello di confidenza beta del CVaR (un valore oltre 1 e' letto in percentuale) */
	protected double percentile() {
		Object p = parametro("percentile");
		double beta = p instanceof Number ? ((Number) p).doubleValue() : PERCENTILE_DEFAULT;
		return beta > 1 ? beta / 100 : beta;
	}
}
