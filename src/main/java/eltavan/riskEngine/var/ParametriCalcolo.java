package eltavan.riskEngine.var;

/**
 * Parametri di calcolo; un'istanza nuova porta i valori di default (alfa 99, orizzonte di un mese
 * cioe' 20 giorni lavorativi, 60 scenari mensili).
 */
public class ParametriCalcolo implements IParametriCalcolo
{
	public static final double ALFA_DEFAULT = 99.0;
	public static final int HP_DEFAULT = 20;
	public static final int NUM_SCENARI_DEFAULT = 60;

	private double alfa = ALFA_DEFAULT;
	private int hp = HP_DEFAULT;
	private int numScenari = NUM_SCENARI_DEFAULT;

	public double getAlfa() {
		return alfa;
	}
	public void setAlfa(double alfa) {
		this.alfa = alfa;
	}
	public int getHp() {
		return hp;
	}
	public void setHp(int hp) {
		this.hp = hp;
	}
	public int getNumScenari() {
		return numScenari;
	}
	public void setNumScenari(int numScenari) {
		this.numScenari = numScenari;
	}
}
