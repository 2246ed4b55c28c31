/*
 * Computes, for each candidate security in a Richiesta54, the largest part of the free investable
 * amount it can take while the selected portfolio's tracking error variance against a model
 * portfolio stays within a limit derived from the adherence threshold. Investing a fraction x of
 * the free amount L gives the condition A·x² + B·x + C ≤ 0, whose terms are quadratic forms over
 * the shared variance-covariance matrix built with Jama. The code finds the roots and lets
 * calcolaCtvMax pick the largest feasible fraction according to the sign of A. It solves two
 * variants, one against the possibly improved model and one against the original model with a
 * limit widened by the old portfolio, and keeps the smaller result.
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
import eltavan.riskEngine.ppe.model.InfoCritiche;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile;
import eltavan.riskEngine.ppe.model.PortafoglioModelloPPE;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabileI;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPEAbstract;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.utility.RiskEngineException;

/**
 * <p>
 * Simulazione del controvalore massimo allocabile per titolo nel rispetto della soglia di aderenza.
 * </p>
 */
public class SimulazioneAderenza14 implements SimulazioneI {
	public static final String codice = "SIM_ADERENZA_14";
	private static final Logger logger = Logger.getLogger(SimulazioneAderenza14.class);
	/**
	 * Set to 2 at the start of every eseguiSimulazione run.
	 */
	private int esito = -1;

	@Override
	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException {
		// Keyed by security code, so a repeated code in the domain list keeps only its last
		// result.
		Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<>();
		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();
		
		this.setEsito(2);
		
		for(TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio()) {
			// Results are written on the object returned by cloneMe, not on the element of the
			// request's list.
			TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile)tit).cloneMe();
			
			// ricavo il titolo
			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
			// A security with no selectable info is left out of the result map entirely, while an
			// excluded one is still returned with 0.
			if (infoTitoloSelezionabile == null) {
				continue;
			}
			
			infoTitoloSelezionabile.getPrimoCodice();
			infoTitoloSelezionabile.getSecondoCodice();
			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
					
			// Same value as codiceCompleto; it is the key for the security mapping used by every
			// quadratic term.
			String codiceTitolo = codiceCompleto;
			
			InfoCritiche ic = infoTitoloSelezionabile.getInfoCritiche();
			// A missing InfoCritiche counts as blacklisted, so such a security gets 0.
			Boolean isBlackListato = ((Boolean)(ic != null ? ic.isTitoloInBlackList() : true));
			
			double ctvMaxTitolo = 0d;
			if ( richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto) || isBlackListato.booleanValue() ) {
				ctvMaxTitolo = 0d;
				titolo.setCtvMassimo(ctvMaxTitolo);
			}
			else {
				double importoInvestibileLibero = richiesta54.getImportoInvestibileLibero();
				// Stays 0 when the threshold is positive but the security has no asset allocation,
				// so ctvMassimo ends at 0.
				double ctvMaxTitoloArrotondato = ctvMaxTitolo;
				
				// Se ho soglia di aderenza non positiva, il ctv massimo è pari all'importo investibile libero
				double sogliaAderenza = GestorePPEUtils.getSogliaAderenza(richiesta54.getParametriMifid().getServizio());
				// With no positive adherence threshold there is no tracking constraint: the whole
				// free amount goes through the security's minimum lot rule.
				if (sogliaAderenza <= 0d) {
					ctvMaxTitolo = importoInvestibileLibero;
					
					ctvMaxTitoloArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);
				}
				else if (determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitolo) != null) {
					// Soluzione senza ptf old
					double bNoOld = getTermineBnoOld(richiesta54, codiceTitolo);
					double cNoOld = getTermineCnoOld(richiesta54);

					double x1NoOld = getPrimaSoluzione6NoOld(richiesta54, codiceTitolo);
					double aNoOld = getTermineAnoOld(richiesta54, codiceTitolo);
					double x2NoOld = getSecondaSoluzione6NoOld(richiesta54, codiceTitolo);
					
					double fNoOld = determinaVerticeParabolaNoOld(richiesta54, codiceTitolo);
					
					// Variant against deteminaMappaturaPtfModelloPerc with the plain
					// determinaTEVlimite bound.
					double ctvMaxTitoloNoOld = calcolaCtvMax(importoInvestibileLibero, aNoOld, bNoOld, cNoOld, x1NoOld, x2NoOld, fNoOld);
					
					// Soluzione con ptf old
					double b = getTermineB(richiesta54, codiceTitolo);
					// When either migliorativa flag is off, B, C and A take the same inputs as the
					// NoOld terms and both variants give the same amount.
					double c = getTermineC(richiesta54);

					// TODO:: capire quale soluzione della diseguaglianza ascendente devo prendere. Teoricamente
					// la soluzione più bassa
					double x1 = getPrimaSoluzione6(richiesta54, codiceTitolo);
					double a = getTermineA(richiesta54, codiceTitolo);
					double x2 = getSecondaSoluzione6(richiesta54, codiceTitolo);
					
					double f = determinaVerticeParabola(richiesta54, codiceTitolo);
					
					ctvMaxTitolo = calcolaCtvMax(importoInvestibileLibero, a, b, c, x1, x2, f);
					
					// Prendo il minore tra i due ctv massimi calcolati
					ctvMaxTitolo = Math.min(ctvMaxTitolo, ctvMaxTitoloNoOld);
					
					// The lot rule is applied to the smaller of the two amounts.
					ctvMaxTitoloArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);	
					// In the convex case the feasible fractions lie between x1 and x2, so a
					// positive amount below x1·L breaks the constraint and is dropped; e.g. x1 =
					// 0.2 and L = 10000 need at least 2000, so a lot-adjusted 1500 becomes 0.
					if(x1 >  0d && ctvMaxTitoloArrotondato < (x1*importoInvestibileLibero) && ctvMaxTitoloArrotondato > 0d) {
						ctvMaxTitoloArrotondato = 0d;
					}
					
					// Nel caso ctvMaxTitoloArrotondato sia maggiore di 0 è necessario prendere l'ulteriore importo che l'utente mantiene nel caso di restituzione delle soluzioni		
					double ctvInPtfMantengo = 0d;
					// Verifico se esite una soluzione che restituisca un ctv
					if(x1 > 0d && x1 <= 1d && ctvMaxTitoloArrotondato > 0 ) {	
						// Stores the smallest amount meeting the constraint; ctvInPtfMantengo is
						// always 0 here, so the value is x1·L, e.g. 2000 for x1 = 0.2 and L =
						// 10000.
						titolo.setCtvMinPerAderenza(ctvInPtfMantengo + (x1 * importoInvestibileLibero));		
					}
				}
				
				double ctvMantengoPerRisposta = 0.0d;
			
				// ctvMantengoPerRisposta is 0, so ctvMassimo equals the adjusted amount.
				titolo.setCtvMassimo(ctvMantengoPerRisposta + ctvMaxTitoloArrotondato);

			}
			logger.debug("SIM_ADERENZA_14 " + titolo.getCodice() + " ctvMassimo: " + titolo.getCtvMassimo());
			
			titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);
		}
		
		return titoloMassimoAllocabileMap;
	}

	/**
	 * Maps the quadratic A·x² + B·x + C ≤ 0 over the fraction x of the free amount to a euro
	 * amount, choosing the case by the sign of a; x1 and x2 are NaN unless real distinct roots
	 * were found, and f is the raw vertex value, NaN when a is 0.
	 */
	private double calcolaCtvMax(double importoInvestibileLibero, double a, double b, double c, double x1, double x2, double f) {
		double ctvMaxTitolo = 0d;
		
		// Convex parabola: feasible fractions are the interval [x1, x2].
		if (a > 0d) {
			// f ≥ 0 means the parabola never drops below zero; being evaluated first, it keeps the
			// NaN roots out of the product. Since x2 > x1, the product is positive only when x2 >
			// 0 and x1 < 1, i.e. when the interval reaches into (0, 1).
			if (f >= 0d || x2 * (1 - x1) * (x2 - x1) <= 0d) {
				ctvMaxTitolo = 0d;
			}
			else {
				// Largest feasible fraction capped at 1; e.g. roots -1 and 2 give min(2, 1) = 1,
				// the whole free amount.
				ctvMaxTitolo = Math.min(x2, 1d) * importoInvestibileLibero;
			}
		}
		else if (a == 0d) {
			// Linear case B·x + C ≤ 0: with B = 0 and C > 0 no fraction is feasible.
			if (b == 0d && c > 0d) {
				ctvMaxTitolo = 0d;
			}
			else if(b < 0d && (-(c/b) >= 1d)) {
				ctvMaxTitolo = 0d;
			}
			else if(b > 0d && (c >= 0d)) {
				ctvMaxTitolo = 0d;
			}
			else if ( (b <= 0d && c <= 0d) || ( (b < 0d) && (-c/b < 1d) ) ) {
				ctvMaxTitolo = importoInvestibileLibero;
			}
			else {
				// Left for B > 0 and C < 0; e.g. B = 4 and C = -1 give x ≤ 0.25, so 0.25·L.
				ctvMaxTitolo = Math.min(-c/b, 1d) * importoInvestibileLibero;
			}
		}
		else {
			// Concave parabola: feasible fractions lie outside the roots.
			if (x1 == x2) {
				ctvMaxTitolo = 0d;
			}
			else if (f <= 0d || (x2 - 1d) * (x1 - 1d) > 0d) {
				ctvMaxTitolo = importoInvestibileLibero;
			}
			else if (x1 <= 1 && x2 >= 1) {
				// With 1 between the roots, the feasible part of [0, 1] ends at x1; e.g. roots 0.3
				// and 2 give 0.3·L, and a negative x1 gives 0.
				ctvMaxTitolo = Math.max(0d, Math.min(x1, 1d)) * importoInvestibileLibero;
			}
			else {
				ctvMaxTitolo = Math.min(x2, 1d) * importoInvestibileLibero;
			}
		}
		return ctvMaxTitolo;
	}

	/**
	 * Smaller root of the with-old quadratic, or NaN when A is 0 or there are no two distinct real
	 * roots.
	 */
	private double getPrimaSoluzione6(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		double a = getTermineA(richiesta54, codiceTitoloNew);
		double x1 = Double.NaN;

		//Se a = 0, la soluzione è unica e non ci serve fare il controllo per la prima soluzione
		if (a != 0.0) {
			// Cerco la prima soluzione della disequazione
			double f = 0d;
			f = determinaVerticeParabola(richiesta54, codiceTitoloNew);
			// Negating f for a < 0 lets a single test f < 0 mean two real roots, whether the
			// parabola opens up (vertex below zero) or down (vertex above zero).
			if (a < 0d) {
				f = -f;
			}				

			if (f < 0d) {
				// Soluzioni x1 e x2
				double b = getTermineB(richiesta54, codiceTitoloNew);
				double c = getTermineC(richiesta54);
				// Calcolo delta
				double delta = getDelta(richiesta54, codiceTitoloNew);
				// Alfa 1 e alfa 2
				double alpha1 = (-b - Math.sqrt(delta)) / (2d * a);
				double alpha2 = (-b + Math.sqrt(delta)) / (2d * a);

				// Dividing by a negative 2a reverses the order of the quadratic formula results,
				// so the minimum is taken instead of alpha1.
				x1 = Math.min(alpha1, alpha2);
			}
		}
		
		return x1;
	}

	/**
	 * Same as getPrimaSoluzione6 on the NoOld terms.
	 */
	private double getPrimaSoluzione6NoOld(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		double a = getTermineAnoOld(richiesta54, codiceTitoloNew);
		double x1 = Double.NaN;

		//Se a = 0, la soluzione è unica e non ci serve fare il controllo per la prima soluzione
		if (a != 0.0) {
			// Cerco la prima soluzione della disequazione
			double f = 0d;
			f = determinaVerticeParabolaNoOld(richiesta54, codiceTitoloNew);
			if (a < 0d) {
				f = -f;
			}				

			if (f < 0d) {
				// Soluzioni x1 e x2
				double b = getTermineBnoOld(richiesta54, codiceTitoloNew);
				double c = getTermineCnoOld(richiesta54);
				// Calcolo delta
				double delta = getDeltaNoOld(richiesta54, codiceTitoloNew);
				// Alfa 1 e alfa 2
				double alpha1 = (-b - Math.sqrt(delta)) / (2d * a);
				double alpha2 = (-b + Math.sqrt(delta)) / (2d * a);

				x1 = Math.min(alpha1, alpha2);
			}
		}
		
		return x1;
	}

	/**
	 * Value of the quadratic at its vertex, C − B²/4A: its minimum when A > 0 and its maximum when
	 * A < 0; NaN when A is 0.
	 */
	private double determinaVerticeParabola(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		double a = getTermineA(richiesta54, codiceTitoloNew);
		double verticeParabola = Double.NaN;
		
		if(a != 0.0){
			double b = getTermineB(richiesta54, codiceTitoloNew);
			double c = getTermineC(richiesta54);
			verticeParabola = c - (Math.pow(b, 2)/(4d * a));
		}
		
		return verticeParabola;
	}

	private double determinaVerticeParabolaNoOld(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		double a = getTermineAnoOld(richiesta54, codiceTitoloNew);
		double verticeParabola = Double.NaN;
		
		if(a != 0.0){
			double b = getTermineBnoOld(richiesta54, codiceTitoloNew);
			double c = getTermineCnoOld(richiesta54);
			verticeParabola = c - (Math.pow(b, 2)/(4d * a));
		}
		
		return verticeParabola;
	}

	/**
	 * Larger root, found like getPrimaSoluzione6 but with the maximum of the two quadratic formula
	 * results.
	 */
	private double getSecondaSoluzione6(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		double a = getTermineA(richiesta54, codiceTitoloNew);
		double x2 = Double.NaN;
		
		//Se a = 0, la soluzione è unica e non ci serve fare il controllo per la seconda soluzione
		if(a != 0.0){
			// Cerco la seconda soluzione della disequazione
			double f = 0d;
			f = determinaVerticeParabola(richiesta54, codiceTitoloNew);
			if (a < 0d){
				f = -f;
			}				

			if (f < 0d) {
				// Soluzioni x1 e x2
				double b = getTermineB(richiesta54, codiceTitoloNew);
				// Calcolo delta
				double delta = getDelta(richiesta54, codiceTitoloNew);
				// Alfa 1 e alfa 2
				double alpha1 = (-b - Math.sqrt(delta)) / (2d * a);
				double alpha2 = (-b + Math.sqrt(delta)) / (2d * a);

				x2 = Math.max(alpha1, alpha2);
			}
		}
		
		return x2;
	}

	private double getSecondaSoluzione6NoOld(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		double a = getTermineAnoOld(richiesta54, codiceTitoloNew);
		double x2 = Double.NaN;
		
		//Se a = 0, la soluzione è unica e non ci serve fare il controllo per la seconda soluzione
		if(a != 0.0){
			// Cerco la seconda soluzione della disequazione
			double f = 0d;
			f = determinaVerticeParabolaNoOld(richiesta54, codiceTitoloNew);
			if (a < 0d){
				f = -f;
			}				

			if (f < 0d) {
				// Soluzioni x1 e x2
				double b = getTermineBnoOld(richiesta54, codiceTitoloNew);
				double c = getTermineCnoOld(richiesta54);
				// Calcolo delta
				double delta = getDeltaNoOld(richiesta54, codiceTitoloNew);
				// Alfa 1 e alfa 2
				double alpha1 = (-b - Math.sqrt(delta)) / (2d * a);
				double alpha2 = (-b + Math.sqrt(delta)) / (2d * a);

				x2 = Math.max(alpha1, alpha2);
			}
		}
		
		return x2;
	}

	/**
	 * Discriminant B² − 4AC; the root methods take its square root only after the vertex test has
	 * shown it is positive.
	 */
	private double getDelta(Richiesta54 richiesta54, String codiceTitolo) throws RiskEngineException {
		return Math.pow(getTermineB(richiesta54, codiceTitolo), 2) - 4d * getTermineA(richiesta54, codiceTitolo) * getTermineC(richiesta54);
	}

	private double getDeltaNoOld(Richiesta54 richiesta54, String codiceTitolo) throws RiskEngineException {
		return Math.pow(getTermineBnoOld(richiesta54, codiceTitolo), 2) - 4d * getTermineAnoOld(richiesta54, codiceTitolo) * getTermineCnoOld(richiesta54);
	}

	/**
	 * Constant term: tracking variance of the selected portfolio as it stands, minus the limit.
	 */
	private double getTermineC(Richiesta54 richiesta54) throws RiskEngineException {
		double[] yPerc = null;
		double tevLimite = 0;

		// With both flags on, the original model and the limit widened by the old portfolio are
		// used.
		if(PPEVariablesI.MIGLIORATIVA_ADERENZA_CON_PTF_OLD_ATTIVA.booleanValue() && PPEVariablesI.MIGLIORATIVA_ADERENZA_ATTIVA.booleanValue()){
			yPerc = deteminaMappaturaPtfModelloOriginalePerc(richiesta54);
			tevLimite = determinaTEVlimiteMigliorativaAderenzaPtfOldAttiva(richiesta54);
		}
		else{		
			yPerc = deteminaMappaturaPtfModelloPerc(richiesta54);
			tevLimite = determinaTEVlimite(richiesta54);
		}

		double[] xEuro = deteminaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);
		double iiPtf= richiesta54.getParametriPicking().getImportoInvestibile();
		

		// Selected portfolio value times the model weights gives the model's allocation in euros,
		// so m is the euro deviation per asset class.
		double fattoreMoltiplicativo = GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()); //TODO:: Andare a capire con che fattore moltiplicativo si vede l'aderenza
		double[][] varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();

		// Jama's column-packed constructor with a row count equal to the length builds a column
		// vector; all vectors must match the covariance matrix size or the products fail.
		Matrix xEuroM = new Matrix(xEuro, xEuro.length);
		Matrix yPercM = new Matrix(yPerc, yPerc.length);
		Matrix varCovMatrixM = new Matrix(varCovMatrix);
		
		Matrix m = xEuroM.minus(yPercM.times(fattoreMoltiplicativo));
		
		// Scaling the limit by the squared investable amount puts it in euro-squared units, so C ≤
		// 0 means the selection already meets the limit before adding the security.
		return m.transpose().times(varCovMatrixM).times(m).get(0, 0) - tevLimite * Math.pow(iiPtf, 2) ;
	}

	/**
	 * Same as getTermineC but always against deteminaMappaturaPtfModelloPerc and
	 * determinaTEVlimite.
	 */
	private double getTermineCnoOld(Richiesta54 richiesta54) throws RiskEngineException {
		double[] yPerc = null;
		double tevLimite = 0;

		yPerc = deteminaMappaturaPtfModelloPerc(richiesta54);
		tevLimite = determinaTEVlimite(richiesta54);

		double[] xEuro = deteminaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);
		double iiPtf= richiesta54.getParametriPicking().getImportoInvestibile();
		

		double fattoreMoltiplicativo = GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()); //TODO:: Andare a capire con che fattore moltiplicativo si vede l'aderenza
		double[][] varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();

		Matrix xEuroM = new Matrix(xEuro, xEuro.length);
		Matrix yPercM = new Matrix(yPerc, yPerc.length);
		Matrix varCovMatrixM = new Matrix(varCovMatrix);
		
		Matrix m = xEuroM.minus(yPercM.times(fattoreMoltiplicativo));
		
		return m.transpose().times(varCovMatrixM).times(m).get(0, 0) - tevLimite * Math.pow(iiPtf, 2) ;
	}

	/**
	 * Linear term: twice the covariance product of the current deviation and the deviation added
	 * per unit fraction.
	 */
	private double getTermineB(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		double[] yPerc = null;

		if(PPEVariablesI.MIGLIORATIVA_ADERENZA_CON_PTF_OLD_ATTIVA.booleanValue() && PPEVariablesI.MIGLIORATIVA_ADERENZA_ATTIVA.booleanValue()){
			yPerc = deteminaMappaturaPtfModelloOriginalePerc(richiesta54); 
		}
		else{
			yPerc = deteminaMappaturaPtfModelloPerc(richiesta54);
		}

		double[] xEuro = deteminaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);
		
		double fattoreMoltiplicativo = GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()); //TODO:: Andare a capire con che fattore moltiplicativo si vede l'aderenza
		double[][] varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();
		// Null when the security has no asset allocation; eseguiSimulazione only reaches the
		// quadratic terms after checking that it is not null.
		double[] mEuro = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);

		Matrix xEuroM = new Matrix(xEuro, xEuro.length);
		Matrix yPercM = new Matrix(yPerc, yPerc.length);
		Matrix varCovMatrixM = new Matrix(varCovMatrix);
		Matrix mEuroM = new Matrix(mEuro, mEuro.length);
		Matrix m1 = xEuroM.minus(yPercM.times(fattoreMoltiplicativo));
		// Deviation added by putting all of L in the security: its euro mapping minus the model's
		// allocation of L.
		Matrix m2 = mEuroM.minus(yPercM.times(richiesta54.getImportoInvestibileLibero()));

		return 2 * (m1.transpose().times(varCovMatrixM).times(m2)).get(0, 0);
	}

	private double getTermineBnoOld(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		double[] yPerc = null;

		yPerc = deteminaMappaturaPtfModelloPerc(richiesta54);

		double[] xEuro = deteminaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);
		
		double fattoreMoltiplicativo = GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()); //TODO:: Andare a capire con che fattore moltiplicativo si vede l'aderenza
		double[][] varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();
		double[] mEuro = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);

		Matrix xEuroM = new Matrix(xEuro, xEuro.length);
		Matrix yPercM = new Matrix(yPerc, yPerc.length);
		Matrix varCovMatrixM = new Matrix(varCovMatrix);
		Matrix mEuroM = new Matrix(mEuro, mEuro.length);
		Matrix m1 = xEuroM.minus(yPercM.times(fattoreMoltiplicativo));
		Matrix m2 = mEuroM.minus(yPercM.times(richiesta54.getImportoInvestibileLibero()));

		return 2 * (m1.transpose().times(varCovMatrixM).times(m2)).get(0, 0);
	}

	/**
	 * Quadratic term: variance of the deviation added by investing all of L in the security.
	 */
	private double getTermineA(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		double[] yPerc = null;

		if(PPEVariablesI.MIGLIORATIVA_ADERENZA_CON_PTF_OLD_ATTIVA.booleanValue() && PPEVariablesI.MIGLIORATIVA_ADERENZA_ATTIVA.booleanValue()){
			yPerc = deteminaMappaturaPtfModelloOriginalePerc(richiesta54); 
		}
		else{		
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

	private double getTermineAnoOld(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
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
	 * Security weights scaled by the free investable amount, or null when GestoreMappatura has no
	 * asset allocation for the security's mapping code.
	 */
	private double[] determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(Richiesta54 richiesta54, String codiceTitolo) {
		String codiceIsin = GestoreTitoli.getInstance().getCodiceMappatura(codiceTitolo);
		AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(codiceIsin, false);
		
		if(aa != null) { 
			double[] pesiTitoloNew = aa.getPesiArrayPerCalcoloAderenza();
			double importoInvestibileLibero = richiesta54.getImportoInvestibileLibero();
			double[] mappaturaAssoluta = new double[pesiTitoloNew.length];
			
			for (int i = 0; i < pesiTitoloNew.length; i++) {
				mappaturaAssoluta[i] = (pesiTitoloNew[i] * importoInvestibileLibero) ;
			}
			
			return mappaturaAssoluta;
		}
		else return null;
	}

	/**
	 * Selected portfolio's weights scaled by its current value.
	 */
	private double[] deteminaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(Richiesta54 richiesta54) {
		AssetAllocation assetAllocationPtfSelezionato = GestoreAssetAllocationPPEAbstract.getInstance()
				.creaAssetAllocationPAAPerPtf(richiesta54.getPtfSelezionato());
		double[] pesiPtfSelezionato = assetAllocationPtfSelezionato.getPesiArrayPerCalcoloAderenza();
		
		double ctvPtfSelezionato = GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()) ;
		double[] mappaturaAssoluta = new double[pesiPtfSelezionato.length];
		
		for (int i = 0; i < pesiPtfSelezionato.length; i++) {
			mappaturaAssoluta[i] = (pesiPtfSelezionato[i] * ctvPtfSelezionato) ;
		}
		
		return mappaturaAssoluta;
	}

	/**
	 * Weights of the old portfolio; only called after the old portfolio has been checked as
	 * present and non-empty.
	 */
	private double[] determinaMappaturaPtfOldPerc(Richiesta54 richiesta54)  {
		AssetAllocation assetAllocationPtfOld = GestoreAssetAllocationPPEAbstract.getInstance()
                .creaAssetAllocationPAAPerPtf(richiesta54.getPtfOld());
		return assetAllocationPtfOld.getPesiArrayPerCalcoloAderenza();
	}

	/**
	 * Always the original model, even when an improved model exists.
	 */
	private double[] deteminaMappaturaPtfModelloOriginalePerc(Richiesta54 richiesta54)
			throws RiskEngineException {
		PortafoglioModelloPPE ptfModello = richiesta54.getPtfModello();

    	AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPE.getInstance()
				.creaAssetAllocationPAAPerPtfModello(ptfModello);
		return assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();
	}

	private double[] deteminaMappaturaPtfModelloPerc(Richiesta54 richiesta54)
			throws RiskEngineException {
		// Uses the improved model only when getMigliorativaAderenza returns 1.
		PortafoglioModelloPPE ptfModello = richiesta54.getMigliorativaAderenza() == 1 ?
				richiesta54.getPtfModelloMigliorativo()
				: richiesta54.getPtfModello();

    	AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPE.getInstance()
				.creaAssetAllocationPAAPerPtfModello(ptfModello);
		return assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();
	}

	private double determinaTEVlimiteMigliorativaAderenzaPtfOldAttiva(Richiesta54 richiesta54) throws RiskEngineException {
		return determinaLimiteAderenzaMigliorativaAderenzaPtfOldAttiva(richiesta54);
	}

	/**
	 * Allowed variance share: e.g. a threshold of 0.8, a limit of 0.02 and a coefficient of 1 give
	 * 0.2 × 0.02 = 0.004.
	 */
	private double determinaTEVlimite(Richiesta54 richiesta54) throws RiskEngineException {
		double minAderenzaPerc = GestorePPEUtils.getSogliaAderenza(richiesta54.getParametriMifid().getServizio());
		
		return (1d - minAderenzaPerc) * determinaLimiteAderenza(richiesta54) 
				* PAAEngineVariablesI.coeffMoltiplicatoreFloorAderenza ;
	}

	/**
	 * A nonzero configured floor replaces the model-based limit; otherwise the limit comes from
	 * the model weights and the covariance matrix, and the improved model is never used.
	 */
	private double determinaLimiteAderenza(Richiesta54 richiesta54) throws RiskEngineException {
		// Se si ha il limite floor di aderenza
		if (Double.compare(PAAEngineVariablesI.FLOOR_ADERENZA, 0d) != 0) {
			return PAAEngineVariablesI.FLOOR_ADERENZA;
		}

        PortafoglioModelloPPE ptfModello = richiesta54.getPtfModello();

    	AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPE.getInstance()
				.creaAssetAllocationPAAPerPtfModello(ptfModello);
		double[] pesiPtfModello = assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();

		double[][] varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();

        return GestoreAssetAllocationPPE.getInstance()
        		.prodottoArrayMatriceArrayTrasposto(pesiPtfModello, varCovMatrix);
	}
	
	private double determinaLimiteAderenzaMigliorativaAderenzaPtfOldAttiva(Richiesta54 richiesta54) throws RiskEngineException {
		
		PtfIsr ptfOld = richiesta54.getPtfOld();

		// No old portfolio, or one with no balances, falls back to the plain limit.
		if (ptfOld == null || (ptfOld != null && ptfOld.getSaldi().size() == 0)) {
			return determinaTEVlimite(richiesta54);
		}

        PortafoglioModelloPPE ptfModello = richiesta54.getPtfModello();

        AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPE.getInstance()
				.creaAssetAllocationPAAPerPtfModello(ptfModello);
		double[] pesiPtfModello = assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();

		double[][] varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();
		
        double[] mappaturaPtfOldPerc = determinaMappaturaPtfOldPerc(richiesta54);

        Matrix varCovMatrixM = new Matrix(varCovMatrix);
		Matrix mappaturaPtfOldPercM = new Matrix(mappaturaPtfOldPerc, mappaturaPtfOldPerc.length);
		Matrix pesiPtfModelloM = new Matrix(pesiPtfModello, pesiPtfModello.length);
		
		Matrix diff = mappaturaPtfOldPercM.minus(pesiPtfModelloM);
		
		double limiteAderenza = determinaLimiteAderenza(richiesta54);
		
		// Adherence of the old portfolio to the model, floored at 0: e.g. a variance of 0.01
		// against a scaled limit of 0.02 gives 0.5.
		double aderenzaOld = Math.max(0, 1 - ((diff.transpose().times(varCovMatrixM).times(diff)).get(0, 0) / (limiteAderenza * PAAEngineVariablesI.coeffMoltiplicatoreFloorAderenza) ) ) ;

		// Allows at least the old portfolio's deviation less the tolerance margin; with adherence
		// 0.5, a margin of 0.05 and a scaled limit of 0.02 this is 0.45 × 0.02 = 0.009, kept over
		// a plain limit of 0.004.
		return Math.max(determinaTEVlimite(richiesta54), ((1 - aderenzaOld - PPEVariablesI.MARGINE_TOLLERANZA_ADERENZA.doubleValue()) * limiteAderenza) 
				* PAAEngineVariablesI.coeffMoltiplicatoreFloorAderenza) ;

	}

	@Override
	public String getCodice() {
		return SimulazioneAderenza14.codice;
	}

	@Override
	public int getEsito() {
		return 0;
	}

	public void setEsito(int esito) {
		this.esito = esito;
	}
}
