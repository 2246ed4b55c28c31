package eltavan.riskEngine.suitabilityEngine.model.governance;

/** Soglie di un profilo di tolleranza al rischio; i valori sono percentuali. */
public interface ProfiloTolleranzaI {

	int getIndice();

	double getSogliaVar();

	/** Soglia di VaR per l'orizzonte temporale del bucket; la soglia generale se non indicata. */
	double getSogliaVarPerHP(BucketI bucket);

	double getSogliaVarCopertura();

	double getSogliaRC();

	double getSogliaRCSingoloTitolo();

	double getSogliaRCCopertura();

	double getSogliaLiq();

	double getSogliaLiqCopertura();
}
