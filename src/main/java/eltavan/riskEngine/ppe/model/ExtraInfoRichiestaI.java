/*
 * Extends the base request info with three read-write double properties: the two Tev matrix values
 * and the LimiteAderenzaMatriceVarCov limit.
 */
package eltavan.riskEngine.ppe.model;

public interface ExtraInfoRichiestaI extends ExtraInfoRichiestaBaseI {

	void setTevMatriceIdentita(double tevMatriceIdentita);
	double getTevMatriceIdentita();
	void setTevMatriceVarCov(double tevMatriceVarCov);
	double getTevMatriceVarCov();
	void setLimiteAderenzaMatriceVarCov(double limiteAderenzaMatriceVarCov);
	double getLimiteAderenzaMatriceVarCov();
	
}
