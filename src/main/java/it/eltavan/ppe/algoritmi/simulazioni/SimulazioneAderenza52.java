/*
 * Computes, for each security in a request's selectable domain, the largest amount of the free
 * investable amount that can go into it without the portfolio's covariance-weighted deviation from
 * its model exceeding a limit. eseguiSimulazione drives the loop. For each security with a mapping
 * it builds a quadratic in t, the fraction of the free amount placed in that security, solves it,
 * and calcolaCtvMax turns the admissible range into an amount. Every term is rebuilt from the
 * request and the configuration flags on each call, in two variants: the plain or improved model
 * with the standard limit, and, when both improvement flags are on, the original model with a
 * limit based on the old portfolio. The stricter result is rounded to minimum lots and stored on
 * the security.
 */
package it.eltavan.ppe.algoritmi.simulazioni;

import Jama.Matrix;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;
import it.eltavan.paaengine.logic.GestoreAderenza;
import it.eltavan.paaengine.logic.GestoreMappatura;
import it.eltavan.paaengine.model.impl.AssetAllocation;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile;
import eltavan.riskEngine.ppe.model.PortafoglioModelloPPE;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabileI;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.utility.RiskEngineException;

public class SimulazioneAderenza52 implements SimulazioneI {

	public static final String codice = "SIM_ADERENZA_52";
	
	private static final Logger logger = Logger.getLogger(SimulazioneAderenza52.class);
	
	/**
	 * Starts at -1 and is set to 2 at the start of every eseguiSimulazione call.
	 */
	private int esito = -1;

	/**
	 * Returns one entry per domain security that has selectable info, keyed by its code. A later
	 * security with the same code replaces an earlier one. Each kept security gets a ctvMassimo: 0
	 * when excluded or unmapped, the full free amount when the adherence threshold is not
	 * positive, otherwise the solved limit. Some securities also get a minimum amount.
	 */
	@Override
	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException {
		Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();
		Richiesta54 richiesta54 = (Richiesta54)messaggio.getRichiesta();
		setEsito(2);
		for(TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio()){
			TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile)tit).cloneMe();
			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
			// Securities missing from the info map are left out of the result entirely, not stored
			// with 0.
			if(infoTitoloSelezionabile == null){
				continue;
			}
			infoTitoloSelezionabile.getPrimoCodice();
			infoTitoloSelezionabile.getSecondoCodice();
			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
			String codiceTitolo = codiceCompleto;
			double ctvMaxTitolo = 0;
			//verifico se sul titolo sono state dichiarate restrizioni ai rimpiazzi
			if(richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto)){
				// Securities declared as excluded from replacement get a maximum of 0 and skip all
				// computation.
				titolo.setCtvMassimo(ctvMaxTitolo);
			}
			else{
				double importoInvestibileLibero = richiesta54.getImportoInvestibileLibero();
				double ctvMaxTitoloArrotondato = 0;
				// A threshold of zero or less means no adherence constraint, so only the lot
				// rounding limits the amount.
				if(GestorePPEUtils.getSogliaAderenza(richiesta54.getParametriMifid().getServizio()) <= 0){
					ctvMaxTitolo = importoInvestibileLibero;
					
					//arrotondamento eventuale a lotto minimo
					ctvMaxTitoloArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);
					
				}else if (determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitolo) != null){
					// Reached only when the security has an asset allocation in the mapping.
					// Without one, ctvMaxTitoloArrotondato stays 0 and ctvMassimo becomes 0. The
					// quadratic is a*t^2 + b*t + c <= 0, where t is the fraction of
					// importoInvestibileLibero put in the security.
					double ctvMaxTitoloNoOld = 0.;
					//risoluzione disequazione 6 (caso senza dismessi)
					{
						//termini della call a quadro(o funzione lineare nel caso a=0)
						double bNoOld = getTermineBnoOld(richiesta54, codiceTitolo);
						double cNoOld = getTermineCnoOld(richiesta54);
						//soluzioni
						double x1NoOld = getPrimaSoluzione6NoOld(richiesta54, codiceTitolo);
						double aNoOld = getTermineAnoOld(richiesta54, codiceTitolo);
						double x2NoOld = getSecondaSoluzione6NoOld(richiesta54, codiceTitolo);
						//vertice parabola
						double fNoOld = determinaVerticeParabolaNoOld(richiesta54, codiceTitolo);
						// The NoOld terms always use deteminaMappaturaPtfModelloPerc and
						// determinaTEVlimite, whatever the improvement flags are set to.
						ctvMaxTitoloNoOld = calcolaCtvMax(importoInvestibileLibero, aNoOld, bNoOld, cNoOld, x1NoOld, x2NoOld, fNoOld);
					}
					// mi calcolo gli elementi (e le soluzioni) della disequazione di secondo grado
					double b = getTermineB(richiesta54, codiceTitolo);
					double c = getTermineC(richiesta54);
					double x1 = getPrimaSoluzione6(richiesta54, codiceTitolo);
					double a = getTermineA(richiesta54, codiceTitolo);
					double x2 = getSecondaSoluzione6(richiesta54, codiceTitolo);
					double f = determinaVerticeParabola(richiesta54, codiceTitolo);
					// These terms switch to the original model and to the limit based on the old
					// portfolio only when both MIGLIORATIVA flags are on. With either flag off
					// they equal the NoOld terms, and the min below changes nothing.
					ctvMaxTitolo = calcolaCtvMax(importoInvestibileLibero, a, b, c, x1, x2, f);
					// Keeping the smaller amount makes the result satisfy both constraints at
					// once.
					ctvMaxTitolo = Math.min(ctvMaxTitolo, ctvMaxTitoloNoOld);
					
					//arrotondamento eventuale a lotto minimo
					ctvMaxTitoloArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);
					
					//se il ctv arrotondato non raggiunge il minimo indicato dalla prima soluzione il titolo non viene proposto
					if(x1 > 0 && ctvMaxTitoloArrotondato < x1*importoInvestibileLibero && ctvMaxTitoloArrotondato > 0){
						// x1 is the lower root of the constraint that uses the old portfolio.
						// Example: x1 = 0.3, free amount 10000, rounded amount 2000. Since 2000 <
						// 3000, the security is dropped. A NaN x1 fails x1 > 0, so this check is
						// skipped when there are no roots.
						ctvMaxTitoloArrotondato = 0;
					}
					double ctvInPtfMantengo = 0.;
					if(x1 > 0 && x1 <= 1 && ctvMaxTitoloArrotondato > 0){
						// Example: x1 = 0.25 and a free amount of 8000 give a minimum of 2000,
						// because ctvInPtfMantengo is 0.
						titolo.setCtvMinPerAderenza(ctvInPtfMantengo + x1*importoInvestibileLibero);
					}
				}
				double ctvMantengoPerRisposta = 0;
				// The added term is 0, so ctvMassimo equals the rounded amount, or 0 when neither
				// branch above ran.
				titolo.setCtvMassimo(ctvMantengoPerRisposta + ctvMaxTitoloArrotondato);
			}
			logger.debug("SIM_ADERENZA_52 "+titolo.getCodice()+" ctvMassimo: "+titolo.getCtvMassimo());
			titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);
		}
		
		return titoloMassimoAllocabileMap;
	}

	/**
	 * Maps the solution set of a*t^2 + b*t + c <= 0 to an amount, treating t in [0,1] as the share
	 * of importoInvestibileLibero. f is the parabola's value at its vertex. x1 <= x2 are the
	 * roots, NaN when there are none. When no case applies the result is 0.
	 */
	private double calcolaCtvMax(double importoInvestibileLibero, double a, double b, double c, double x1, double x2, double f) {
		double ctvMaxTitolo = 0;
		if(a > 0){
			//ramo sinistro della parabola
			if (!(f >= 0) && !(x2*(1-x1)*(x2-x1) <= 0)){
				// For a > 0 the admissible t lie between the roots. The test needs real roots (f <
				// 0) and x1 < 1 with x2 > 0. Example: a=1, b=-1, c=-2 gives roots -1 and 2, f =
				// -2.25, product 2*2*3 = 12 > 0, result min(2,1)*L = L.
				ctvMaxTitolo = Math.min(x2, 1) * importoInvestibileLibero;
			}
		}		
		else if(a == 0){
			//funzione lineare
			if((b == 0 && c > 0) || 
					(b < 0 && -(c/b) >= 1) || 
					(b > 0 && c >= 0)){
				//non posso aggiungere titoli del gruppo in questione in quanto questo deteriorerebbe l'aderenza rispetto alle soglie
				ctvMaxTitolo = 0;
			}
			else if((b <= 0 && c <= 0)|| 
					(b < 0 && -(c/b) < 1)){
				//non ho problemi
				ctvMaxTitolo = importoInvestibileLibero;
			}
			else{
				// Here b > 0 and c < 0, so b*t + c <= 0 holds for t up to -c/b. Example: b=4, c=-2
				// gives t <= 0.5, result 0.5 * importoInvestibileLibero.
				ctvMaxTitolo = Math.min(-(c/b),1) * importoInvestibileLibero;
			}
		}
		else
		{
			// When the two roots are equal, ctvMaxTitolo stays 0. Missing roots are NaN, and NaN
			// never equals NaN, so that case falls to the else branch.
			if(x1 == x2){
				//parabola tangente all'asse (parabola con vertice sull'asse!)
			}
			else{
				// Downward parabola: the full amount is allowed when the vertex is not above zero
				// or both roots lie on the same side of 1.
				if(f <= 0 || (x2-1)*(x1-1)>0){
					// For a < 0, f is the parabola's maximum. If f <= 0, every t satisfies the
					// inequality. Example: roots 1.2 and 1.8 give (0.8)(0.2) > 0, so the full
					// amount is allowed.
					ctvMaxTitolo = importoInvestibileLibero;
				}
				else if (x1 <= 1 && x2 >= 1) {
					// For a < 0 the admissible t lie outside the roots. With x1 <= 1 <= x2 only
					// [0, x1] is usable. Example: x1=0.4, x2=1.5 gives 0.4*L. A negative x1 gives
					// 0.
					ctvMaxTitolo = Math.max(0, Math.min(x1, 1)) * importoInvestibileLibero;
				}
				else {
					ctvMaxTitolo = Math.min(x2, 1) * importoInvestibileLibero;
				}
			}
		}
		return ctvMaxTitolo;
	}

	/**
	 * Returns the smaller root of the quadratic with getTermineA/B/C. Returns NaN when a == 0 or
	 * the roots are not distinct and real.
	 */
	private double getPrimaSoluzione6(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {//caso con dismessi
		double a = getTermineA(richiesta54, codiceTitoloNew);
		double x1 = Double.NaN;
		if(a != 0){
			double f = 0;
			f = determinaVerticeParabola(richiesta54, codiceTitoloNew);
			if (a < 0) {
				//si consideri l'opposto del vertice della parabola nel caso in cui il termine di secondo grado sia concavo
				f = -f;
			}
			// delta = b^2 - 4ac equals -4a*f. Negating f when a < 0 therefore makes f < 0
			// equivalent to delta > 0 for either sign of a.
			if (f < 0) {
				//caso di parabola per la quale vi siano soluzioni
				double b = getTermineB(richiesta54, codiceTitoloNew);
				getTermineC(richiesta54);
				double delta = getDelta(richiesta54, codiceTitoloNew);
				double alpha1 = (-b-Math.sqrt(delta))/(2*a);
				double alpha2 = (-b+Math.sqrt(delta))/(2*a);
				// Taking the min of the two formulas gives the smaller root whatever the sign of
				// a, since dividing by a negative 2a swaps their order.
				x1 = Math.min(alpha1, alpha2);
				
			}
		}
		return x1;
	}
	
	/**
	 * Same as getPrimaSoluzione6, but built on the NoOld terms.
	 */
	private double getPrimaSoluzione6NoOld(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		double a = getTermineAnoOld(richiesta54, codiceTitoloNew);
		double x1 = Double.NaN;
		if(a != 0){
			double f = 0;
			f = determinaVerticeParabolaNoOld(richiesta54, codiceTitoloNew);
			if (a < 0) {
				//si consideri l'opposto del vertice della parabola nel caso in cui il termine di secondo grado sia concavo
				f = -f;
			}
			if (f < 0) {
				//caso di parabola per la quale vi siano soluzioni
				double b = getTermineBnoOld(richiesta54, codiceTitoloNew);
				getTermineCnoOld(richiesta54);
				double delta = getDeltaNoOld(richiesta54, codiceTitoloNew);
				double alpha1 = (-b-Math.sqrt(delta))/(2*a);
				double alpha2 = (-b+Math.sqrt(delta))/(2*a);
				x1 = Math.min(alpha1, alpha2);
				
			}
		}
		return x1;
	}
	
	/**
	 * Value of the parabola at t = -b/(2a), NaN when a == 0.
	 */
	private double determinaVerticeParabola(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		double a = getTermineA(richiesta54, codiceTitoloNew);
		double verticeParabola = Double.NaN;
		if (a != 0) {
			//esclusi i casi di funzione lineare.
			double b = getTermineB(richiesta54, codiceTitoloNew);
			double c = getTermineC(richiesta54);
			// Example: a=1, b=-1, c=-2 gives -2 - 1/4 = -2.25.
			verticeParabola = c - Math.pow(b, 2)/(4*a);
		}
		return verticeParabola;
	}
	
	/**
	 * Vertex value for the NoOld terms, NaN when the quadratic term is 0.
	 */
	private double determinaVerticeParabolaNoOld(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		double a = getTermineAnoOld(richiesta54, codiceTitoloNew);
		double verticeParabola = Double.NaN;
		if (a != 0) {
			//esclusi i casi di funzione lineare.
			double b = getTermineBnoOld(richiesta54, codiceTitoloNew);
			double c = getTermineCnoOld(richiesta54);
			verticeParabola = c - Math.pow(b, 2)/(4*a);
		}
		return verticeParabola;
	}
	
	/**
	 * Larger root counterpart of getPrimaSoluzione6, with the same NaN cases.
	 */
	private double getSecondaSoluzione6(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		double a = getTermineA(richiesta54, codiceTitoloNew);
		double x2 = Double.NaN;
		if(a!=0){
			double f = 0;
			f = determinaVerticeParabola(richiesta54, codiceTitoloNew);
			if (a < 0) {
				//si consideri l'opposto del vertice della parabola nel caso in cui il termine di secondo grado sia concavo
				f = -f;
			}
			if (f < 0) {
				//caso di parabola per la quale vi siano soluzioni
				double b = getTermineB(richiesta54, codiceTitoloNew);
				getTermineC(richiesta54);
				double delta = getDelta(richiesta54, codiceTitoloNew);
				double alpha1 = (-b-Math.sqrt(delta))/(2*a);
				double alpha2 = (-b+Math.sqrt(delta))/(2*a);
				x2 = Math.max(alpha1, alpha2);
				
			}
		}
		return x2;
	}
	
	/**
	 * Larger root for the NoOld terms.
	 */
	private double getSecondaSoluzione6NoOld(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		double a = getTermineAnoOld(richiesta54, codiceTitoloNew);
		double x2 = Double.NaN;
		if(a!=0){
			double f = 0;
			f = determinaVerticeParabolaNoOld(richiesta54, codiceTitoloNew);
			if (a < 0) {
				//si consideri l'opposto del vertice della parabola nel caso in cui il termine di secondo grado sia concavo
				f = -f;
			}
			if (f < 0) {
				//caso di parabola per la quale vi siano soluzioni
				double b = getTermineBnoOld(richiesta54, codiceTitoloNew);
				getTermineCnoOld(richiesta54);
				double delta = getDeltaNoOld(richiesta54, codiceTitoloNew);
				double alpha1 = (-b-Math.sqrt(delta))/(2*a);
				double alpha2 = (-b+Math.sqrt(delta))/(2*a);
				x2 = Math.max(alpha1, alpha2);
				
			}
		}
		return x2;
	}
	
	/**
	 * Discriminant b^2 - 4ac. Each term is recomputed from the request.
	 */
	private double getDelta(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException{//caso con dismessi
		return (Math.pow(getTermineB(richiesta54, codiceTitoloNew), 2) - 4*getTermineA(richiesta54, codiceTitoloNew)*getTermineC(richiesta54));
	}
	
	/**
	 * Discriminant of the NoOld quadratic.
	 */
	private double getDeltaNoOld(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException{
		return (Math.pow(getTermineBnoOld(richiesta54, codiceTitoloNew), 2) - 4*getTermineAnoOld(richiesta54, codiceTitoloNew)*getTermineCnoOld(richiesta54));
	}
	
	/**
	 * Constant term: m'Σm - tevLimite * importoInvestibile^2, where m is the selected portfolio's
	 * euro exposure minus the model weights scaled by the same portfolio value. This is the
	 * deviation at t = 0, shifted so that a negative value means it is within the limit. Jama
	 * throws if the vectors' lengths differ from the matrix size.
	 */
	private double getTermineC(Richiesta54 richiesta54) throws RiskEngineException{
		double[] yPerc = null;
		double tevLimite =0.;
		if(PPEVariablesI.MIGLIORATIVA_ADERENZA_CON_PTF_OLD_ATTIVA.booleanValue() && PPEVariablesI.MIGLIORATIVA_ADERENZA_ATTIVA.booleanValue()){
			yPerc = deteminaMappaturaPtfModelloOriginalePerc(richiesta54);
			tevLimite = determinaTEVlimiteMigliorativaAderenzaPtfOldAttiva(richiesta54);
		}else{
			yPerc = deteminaMappaturaPtfModelloPerc(richiesta54);
			tevLimite = determinaTEVlimite(richiesta54);
		}
		double[] xEuro = deteminaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);
		double importoInvestibile = richiesta54.getParametriPicking().getImportoInvestibile();
		double fattoreMoltiplicativo = GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato());
		double[][] varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();
		// Matrix(array, n) with n equal to the array length builds an n x 1 column vector.
		Matrix xEuroM = new Matrix(xEuro, xEuro.length);
		Matrix yPercM = new Matrix(yPerc, yPerc.length);
		Matrix varCovMatrixM = new Matrix(varCovMatrix);
		Matrix m = xEuroM.minus(yPercM.times(fattoreMoltiplicativo));
		return (m.transpose().times(varCovMatrixM).times(m)).get(0, 0) - tevLimite*Math.pow(importoInvestibile, 2);
	}
	
	/**
	 * Constant term that always uses the plain or improved model and the standard limit, ignoring
	 * the improvement flags.
	 */
	private double getTermineCnoOld(Richiesta54 richiesta54) throws RiskEngineException{
		double[] yPerc = null;
		double tevLimite =0.;
		yPerc = deteminaMappaturaPtfModelloPerc(richiesta54);
		tevLimite = determinaTEVlimite(richiesta54);
		double[] xEuro = deteminaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);
		double importoInvestibile = richiesta54.getParametriPicking().getImportoInvestibile();
		double fattoreMoltiplicativo = GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato());
		double[][] varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();
		Matrix xEuroM = new Matrix(xEuro, xEuro.length);
		Matrix yPercM = new Matrix(yPerc, yPerc.length);
		Matrix varCovMatrixM = new Matrix(varCovMatrix);
		Matrix m = xEuroM.minus(yPercM.times(fattoreMoltiplicativo));
		return (m.transpose().times(varCovMatrixM).times(m)).get(0, 0) - tevLimite*Math.pow(importoInvestibile, 2);
	}
	
	/**
	 * Linear term 2*m1'Σm2. m1 is the current deviation in euros. m2 is the deviation added when
	 * the whole free amount goes into the security: its mapped euro exposure minus the model
	 * weights times the free amount. The security must have a mapping, which eseguiSimulazione
	 * checks before calling.
	 */
	private double getTermineB(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException{
		double[] yPerc = null;
		if(PPEVariablesI.MIGLIORATIVA_ADERENZA_CON_PTF_OLD_ATTIVA.booleanValue() && PPEVariablesI.MIGLIORATIVA_ADERENZA_ATTIVA.booleanValue()){
			yPerc = deteminaMappaturaPtfModelloOriginalePerc(richiesta54);
		}else{
			yPerc = deteminaMappaturaPtfModelloPerc(richiesta54);
		}
		double[] xEuro = deteminaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);
		double fattoreMoltiplicativo = GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato());
		double[][] varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();
		double[] mEuro = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);
		Matrix xEuroM = new Matrix(xEuro, xEuro.length);
		Matrix yPercM = new Matrix(yPerc, yPerc.length);
		Matrix varCovMatrixM = new Matrix(varCovMatrix);
		Matrix mEuroM = new Matrix(mEuro, mEuro.length);
		Matrix m1 = xEuroM.minus(yPercM.times(fattoreMoltiplicativo));
		Matrix m2 = mEuroM.minus(yPercM.times(richiesta54.getImportoInvestibileLibero()));
		return 2*(m1.transpose().times(varCovMatrixM).times(m2)).get(0, 0);
	}
	
	/**
	 * Linear term for the NoOld variant, which always uses deteminaMappaturaPtfModelloPerc.
	 */
	private double getTermineBnoOld(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException{
		double[] yPerc = null;
		yPerc = deteminaMappaturaPtfModelloPerc(richiesta54);
		double[] xEuro = deteminaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);
		double fattoreMoltiplicativo = GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato());
		double[][] varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();
		double[] mEuro = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);
		Matrix xEuroM = new Matrix(xEuro, xEuro.length);
		Matrix yPercM = new Matrix(yPerc, yPerc.length);
		Matrix varCovMatrixM = new Matrix(varCovMatrix);
		Matrix mEuroM = new Matrix(mEuro, mEuro.length);
		Matrix m1 = xEuroM.minus(yPercM.times(fattoreMoltiplicativo));
		Matrix m2 = mEuroM.minus(yPercM.times(richiesta54.getImportoInvestibileLibero()));
		return 2*(m1.transpose().times(varCovMatrixM).times(m2)).get(0, 0);
	}
	
	/**
	 * Quadratic term m2'Σm2, with m2 built as in getTermineB. It depends only on the security and
	 * the free amount, not on the selected portfolio.
	 */
	private double getTermineA(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException{
		double[] yPerc = null;
		if(PPEVariablesI.MIGLIORATIVA_ADERENZA_CON_PTF_OLD_ATTIVA.booleanValue() && PPEVariablesI.MIGLIORATIVA_ADERENZA_ATTIVA.booleanValue()){
			yPerc = deteminaMappaturaPtfModelloOriginalePerc(richiesta54);
		}else{
			yPerc = deteminaMappaturaPtfModelloPerc(richiesta54);
		}
			double[] mEuro = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);
			double[][] varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();
		Matrix mEuroM = new Matrix(mEuro, mEuro.length);
		Matrix varCovMatrixM = new Matrix(varCovMatrix);
		Matrix yPercM = new Matrix(yPerc, yPerc.length);
		Matrix m2 = mEuroM.minus(yPercM.times(richiesta54.getImportoInvestibileLibero()));
		return (m2.transpose().times(varCovMatrixM).times(m2)).get(0, 0);
	}
	
	/**
	 * Quadratic term for the NoOld variant.
	 */
	private double getTermineAnoOld(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException{
		double[] yPerc = null;
		yPerc = deteminaMappaturaPtfModelloPerc(richiesta54);
			double[] mEuro = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);
			double[][] varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();
		Matrix mEuroM = new Matrix(mEuro, mEuro.length);
		Matrix varCovMatrixM = new Matrix(varCovMatrix);
		Matrix yPercM = new Matrix(yPerc, yPerc.length);
		Matrix m2 = mEuroM.minus(yPercM.times(richiesta54.getImportoInvestibileLibero()));
		return (m2.transpose().times(varCovMatrixM).times(m2)).get(0, 0);
	}
	
	/**
	 * Scales the security's mapping weights by the free investable amount. Example: weights {0.6,
	 * 0.4} and 5000 give {3000, 2000}. Returns null when the mapping has no allocation for the
	 * security.
	 */
	private double[] determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(Richiesta54 richiesta54, String codiceTitolo) {
		double[] mappaturaAssoluta = null;
    	String codiceIsin = GestoreTitoli.getInstance().getCodiceMappatura(codiceTitolo);
    	AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(codiceIsin, false);//verifico se nella mappatura sono proprio
    	//presenti dettagli sul titolo. 
		if(aa != null){
			double[] pesiTitoloNew = aa.getPesiArrayPerCalcoloAderenza();
			double importoInvestibileLibero = richiesta54.getImportoInvestibileLibero();
		    mappaturaAssoluta = new double[pesiTitoloNew.length];
				
		    for(int i = 0; i < pesiTitoloNew.length; i++){
		    	mappaturaAssoluta[i] = pesiTitoloNew[i] * importoInvestibileLibero;
		    }
		}
		return mappaturaAssoluta;
	}
	
	/**
	 * Returns the security's mapping weights unscaled, or null when it has no allocation.
	 */
	private double[] deteminaMappaturaTitoloNewPerc(String codiceTitolo) {
		double[] mappaturaPerc = null;
    	String codiceIsin = GestoreTitoli.getInstance().getCodiceMappatura(codiceTitolo);
    	AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(codiceIsin, false);//verifico se nella mappatura sono proprio
    	//presenti dettagli sul titolo. 
		if(aa != null){
			mappaturaPerc = aa.getPesiArrayPerCalcoloAderenza();
		}
		return mappaturaPerc;
	}
	
	/**
	 * Selected portfolio weights multiplied by its countervalue, giving the euro amount per mapped
	 * class.
	 */
	private double[] deteminaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(Richiesta54 richiesta54) {
		AssetAllocation assetAllocationPtfSelezionato = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtf(richiesta54.getPtfSelezionato());
		double[] pesiPtfSelezionato = assetAllocationPtfSelezionato.getPesiArrayPerCalcoloAderenza();
		double ctvPtfSelezionato = GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato());
		double[] mappaturaAssoluta = new double[pesiPtfSelezionato.length];

		for(int i = 0; i < pesiPtfSelezionato.length; i++){
			mappaturaAssoluta[i] = pesiPtfSelezionato[i] * ctvPtfSelezionato;
		}
		return mappaturaAssoluta;
	}
	
	
	/**
	 * Percentage weights of the old portfolio from its asset allocation.
	 */
	private double[] determinaMappaturaPtfOldPerc(Richiesta54 richiesta54) {
		AssetAllocation assetAllocationPtfOld = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtf(richiesta54.getPtfOld());
		return assetAllocationPtfOld.getPesiArrayPerCalcoloAderenza();
	}
	
	/**
	 * Always the base model portfolio, even when an improved model is present in the request.
	 */
	private double[] deteminaMappaturaPtfModelloOriginalePerc(Richiesta54 richiesta54) throws RiskEngineException {
		PortafoglioModelloPPE ptfModello = richiesta54.getPtfModello();
		AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtfModello(ptfModello);
		return assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();
	}
	
	private double[] deteminaMappaturaPtfModelloPerc(Richiesta54 richiesta54) throws RiskEngineException {
		// Uses the improved model only when getMigliorativaAderenza() equals 1.
		PortafoglioModelloPPE ptfModello = (richiesta54.getMigliorativaAderenza() == 1) ? richiesta54.getPtfModelloMigliorativo() : richiesta54.getPtfModello();
		AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtfModello(ptfModello);
		return assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();
	}
	
	/**
	 * Delegates to determinaLimiteAderenzaMigliorativaAderenzaPtfOldAttiva.
	 */
	private double determinaTEVlimiteMigliorativaAderenzaPtfOldAttiva(Richiesta54 richiesta54) throws RiskEngineException{
		return determinaLimiteAderenzaMigliorativaAderenzaPtfOldAttiva(richiesta54);
	}

	/**
	 * Standard limit: (1 - threshold) * base limit * coefficient. Example: threshold 0.8, base
	 * 0.04, coefficient 1 gives 0.2 * 0.04 = 0.008.
	 */
	private double determinaTEVlimite(Richiesta54 richiesta54) throws RiskEngineException{
		double minAderenzaPerc = GestorePPEUtils.getSogliaAderenza(richiesta54.getParametriMifid().getServizio());
		return ((1 - minAderenzaPerc)*determinaLimiteAderenza(richiesta54))*PAAEngineVariablesI.coeffMoltiplicatoreFloorAderenza.doubleValue();
	}

	private double determinaLimiteAderenza(Richiesta54 richiesta54) throws RiskEngineException {
		// A non-zero configured floor replaces the model-based value. Double.compare also treats
		// -0.0 as different from 0.
		if(Double.compare(PAAEngineVariablesI.FLOOR_ADERENZA.doubleValue(),0) != 0){
			return  PAAEngineVariablesI.FLOOR_ADERENZA.doubleValue();
		}
		
		PortafoglioModelloPPE ptfModello = richiesta54.getPtfModello();
		AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtfModello(ptfModello);
		double[] pesiPtfModello = assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();
		double[][] varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();
		
	    // Otherwise uses the base model's weights and the covariance matrix, passed to
	    // prodottoArrayMatriceArrayTrasposto.
	    return  GestoreAssetAllocationPPE.getInstance().prodottoArrayMatriceArrayTrasposto(pesiPtfModello, varCovMatrix);
	}
	
	private double determinaLimiteAderenzaMigliorativaAderenzaPtfOldAttiva(Richiesta54 richiesta54) throws RiskEngineException {
		PtfIsr ptfOld = richiesta54.getPtfOld();
		// With no old portfolio, or one without balances, the standard limit is used.
		if (ptfOld == null || (ptfOld != null && ptfOld.getSaldi().size() == 0)){
		    return  determinaTEVlimite(richiesta54);
		}else{
		
			PortafoglioModelloPPE ptfModello = richiesta54.getPtfModello();
			AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtfModello(ptfModello);
			double[] pesiPtfModello = assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();
			double[][] varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();
			double[] mappaturaPtfOldPerc = determinaMappaturaPtfOldPerc(richiesta54);
			
			Matrix varCovMatrixM = new Matrix(varCovMatrix);
			Matrix mappaturaPtfOldPercM = new Matrix(mappaturaPtfOldPerc, mappaturaPtfOldPerc.length);
			Matrix pesiPtfModelloM = new Matrix(pesiPtfModello, pesiPtfModello.length);
			
			// Deviation of the old portfolio's weights from the base model.
			Matrix diff = mappaturaPtfOldPercM.minus(pesiPtfModelloM);
			double limiteAderenza = determinaLimiteAderenza(richiesta54);
			
			// The old portfolio's adherence, floored at 0. Example: deviation 0.01 over
			// base*coefficient 0.04 gives 1 - 0.25 = 0.75.
			double aderenzaOld = Math.max(0, 
					1 - ((diff.transpose().times(varCovMatrixM).times(diff)).get(0, 0))/(limiteAderenza*PAAEngineVariablesI.coeffMoltiplicatoreFloorAderenza.doubleValue()));
			// Loosens the limit to the old portfolio's level less the tolerance margin, but never
			// below the standard limit. Example: aderenzaOld 0.75, margin 0.05 gives (0.25 - 0.05)
			// * 0.04 = 0.008, which is then compared with determinaTEVlimite.
			return Math.max(determinaTEVlimite(richiesta54), 
							((1 - aderenzaOld)-(PPEVariablesI.MARGINE_TOLLERANZA_ADERENZA.doubleValue()))*limiteAderenza*PAAEngineVariablesI.coeffMoltiplicatoreFloorAderenza.doubleValue());
		}
	}

	/**
	 * Returns the constant SIM_ADERENZA_52 identifier.
	 */
	@Override
	public String getCodice() {
		return codice;
	}

	@Override
	public int getEsito() {
		return 0;
	}

	public void setEsito(int esito) {
		this.esito = esito;
	}

}
