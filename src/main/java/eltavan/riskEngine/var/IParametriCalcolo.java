package eltavan.riskEngine.var;

/**
 * Parametri del calcolo delle misure di rischio di mercato: livello di confidenza alfa in
 * percentuale (es. 99.0), orizzonte hp in giorni lavorativi e numero di scenari storici usati.
 */
public interface IParametriCalcolo
{
	public double getAlfa();

	public void setAlfa(double alfa);

	public int getHp();

	public void setHp(int hp);

	public int getNumScenari();

	public void setNumScenari(int numScenari);
}
