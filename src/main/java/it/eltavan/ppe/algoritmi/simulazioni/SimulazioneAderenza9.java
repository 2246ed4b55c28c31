/*
 * Computes, for each security in a request's domain list, the largest amount of the free
 * investable amount it may receive without pushing the tracking-error variance against a model
 * portfolio past a limit, and sometimes a minimum amount as well. eseguiSimulazione filters
 * excluded or blacklisted securities and then asks the getTermine helpers for the coefficients a,
 * b, c of a quadratic in the fraction x of the free amount. These coefficients are built with Jama
 * matrix products over the shared variance-covariance matrix. The roots and the vertex come from
 * the same coefficients, and calcolaCtvMax turns them into an amount. Two variants are computed
 * and the smaller result is kept: the NoOld one uses the current model with the standard limit,
 * and the other is chosen by configuration flags. The helpers keep no state and rebuild every
 * input from singleton managers on each call.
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
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE9;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPEAbstract;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.utility.RiskEngineException;

/**
 * Identified by codice; the result of a run is the map returned by eseguiSimulazione.
 */
public class SimulazioneAderenza9 implements SimulazioneI{

    private static final Logger logger = Logger.getLogger(SimulazioneAderenza9.class);

    /**
     * Starts at -1; eseguiSimulazione sets it to 2 on every call through setEsito.
     */
    private int esito = -1;
    /**
     * Returned by getCodice and used as the prefix of each debug line written by
     * eseguiSimulazione.
     */
    public static final String codice = "SIM_ADERENZA_9";

    

    /**
     * Returns a map keyed by security code holding objects obtained from cloneMe, each with
     * ctvMassimo set and sometimes ctvMinPerAderenza. A security with no InfoTitoloSelezionabile
     * entry is left out of the map entirely. Any RiskEngineException thrown by the helpers ends
     * the whole run.
     */
    @Override
    public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException {
            
    	Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();
        // The message must carry a Richiesta54; any other request type fails here with a
        // ClassCastException.
        Richiesta54 richiesta54 = (Richiesta54)messaggio.getRichiesta();
        this.setEsito(2);
        						
        // Each element of the domain list is expected to be a TitoloMassimoAllocabile, because of
        // the cast on the next line.
        for (TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio()) {

            // Maximums are written on the object returned by cloneMe rather than on the list
            // element taken from the request.
            TitoloMassimoAllocabile titoloMassimoAllocabile = ((TitoloMassimoAllocabile)tit).cloneMe();
            
            InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titoloMassimoAllocabile.getCodice());
            // Securities that have no selectable info are skipped and never appear in the returned
            // map.
            if(infoTitoloSelezionabile == null) continue;
            
            String primoCodice = infoTitoloSelezionabile.getPrimoCodice();
            String secondoCodice = infoTitoloSelezionabile.getSecondoCodice();
            String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
            
            String codiceTitolo = codiceCompleto;
            InfoCritiche infoCritiche = infoTitoloSelezionabile.getInfoCritiche();
            // Missing critical info counts as blacklisted, so such a security gets a maximum of 0.
            boolean titoloInBlackList = infoCritiche == null ? true : infoCritiche.isTitoloInBlackList();
            
            double ctvMassimoDelTitolo = 0.0;
            // The exclusion set is matched on the full code, while the result map is keyed by
            // getCodice of the security.
            if (richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto) || titoloInBlackList) {
                titoloMassimoAllocabile.setCtvMassimo(ctvMassimoDelTitolo);
            }else{
                
                double importoInvestibileLibero = richiesta54.getImportoInvestibileLibero();
                double sogliaAderenza = GestorePPEUtils.getSogliaAderenza(richiesta54.getParametriMifid().getServizio());
                double ctvMaxMantengo = 0;
                // A threshold of 0 or less means no adherence constraint applies, so the whole
                // free amount is allowed, subject only to lot rounding.
                if (sogliaAderenza <= 0) {
                    ctvMassimoDelTitolo = importoInvestibileLibero;
                    ctvMassimoDelTitolo = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMassimoDelTitolo);
                }else if (determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitolo) != null) {
                    
                    // Reached only when the new security has an asset allocation mapping, which
                    // the A and B terms need to build mEuro. Without a mapping,
                    // ctvMassimoDelTitolo stays 0. Each getter recomputes asset allocations and
                    // matrix products on its own call.
                    double bNoOld = getTermineBnoOld(richiesta54, codiceTitolo);
                    double cNoOld = getTermineCnoOld(richiesta54);
                    double x1NoOld  = getPrimaSoluzione6NoOld(richiesta54, codiceTitolo);
                    double aNoOld = getTermineAnoOld(richiesta54, codiceTitolo);
                    double x2NoOld  = getSecondaSoluzione6NoOld(richiesta54, codiceTitolo);
                    double fNoOld = determinaVerticeParabolaNoOld(richiesta54, codiceTitolo);
                    double ctvMassimoDelTitoloNoOld = 0;
                    
                    // The NoOld variant always compares against the current model (the improved
                    // one when getMigliorativaAderenza is 1), using the limit from
                    // determinaTEVlimite.
                    ctvMassimoDelTitoloNoOld = calcolaCtvMax(importoInvestibileLibero, aNoOld, bNoOld, cNoOld, x1NoOld, x2NoOld, fNoOld);
                    
                    // This variant follows the flags: when both are on, it uses the original model
                    // and the limit from the old-portfolio path; otherwise its coefficients equal
                    // the NoOld ones.
                    double b = getTermineB(richiesta54, codiceTitolo);
                    double c = getTermineC(richiesta54);
                    double x1  = getPrimaSoluzione6(richiesta54, codiceTitolo);
                    double a = getTermineA(richiesta54, codiceTitolo);
                    double x2  = getSecondaSoluzione6(richiesta54, codiceTitolo);
                    double f = determinaVerticeParabola(richiesta54, codiceTitolo);
                    ctvMassimoDelTitolo = calcolaCtvMax(importoInvestibileLibero, a, b, c, x1, x2, f);
                    
                    // Keeping the smaller of the two amounts means the chosen amount meets both
                    // constraints.
                    ctvMassimoDelTitolo = Math.min(ctvMassimoDelTitolo, ctvMassimoDelTitoloNoOld);
                    // Lot rounding is applied after the minimum is taken, so the rounded amount
                    // can differ from both quadratic results.
                    ctvMassimoDelTitolo = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMassimoDelTitolo);
                    
                    // With a > 0, the feasible fractions start at x1, so a positive amount below
                    // x1*L (for example after lot rounding) would break the constraint and is
                    // zeroed. A NaN x1 makes the test false.
                    if (x1 > 0 && ctvMassimoDelTitolo < (x1*importoInvestibileLibero) && ctvMassimoDelTitolo > 0) {
                        ctvMassimoDelTitolo = 0;
                    }
                    
                    double ctvInPtfMantengo = 0;
                    // A positive maximum combined with a first root in (0,1] also yields a
                    // minimum. For example, x1 = 0.2 and a free amount of 50000 give a minimum of
                    // 10000.
                    if (x1>0 && x1 <= 1 && ctvMassimoDelTitolo > 0) {
                        titoloMassimoAllocabile.setCtvMinPerAderenza(ctvInPtfMantengo + (x1 * importoInvestibileLibero));
                    }
                }
                
                // ctvMaxMantengo is 0 on every path here, so the stored maximum equals
                // ctvMassimoDelTitolo.
                titoloMassimoAllocabile.setCtvMassimo(ctvMaxMantengo + ctvMassimoDelTitolo);
            }
            
            
            
            logger.debug(codice +" "+ titoloMassimoAllocabile.getCodice() + " ctvMassimo: " + titoloMassimoAllocabile.getCtvMassimo());

            // Entries are keyed by code, so when two domain entries share a code, the later one
            // replaces the earlier.
            titoloMassimoAllocabileMap.put(titoloMassimoAllocabile.getCodice(), titoloMassimoAllocabile);
            
        }
        return titoloMassimoAllocabileMap;
    }
  
    // Largest amount of the new security (as a fraction x of the free investable amount)
    // satisfying the tracking-error constraint a*x^2 + b*x + c <= 0.
    private double calcolaCtvMax(double importoInvestibileLibero, double a, double b, double c, double x1, double x2, double f) {
    	double ctvMassimoDelTitolo = 0; 
		// Convex case: the quadratic is negative only strictly between x1 and x2. The vertex value
		// f is the minimum, so when f is 0 or more, no fraction is feasible.
		if (a > 0) {
                // Because f < 0 here gives x1 < x2, the product is 0 or less exactly when x2 <= 0
                // or x1 >= 1, that is, when the feasible interval misses (0,1). For example, with
                // a=1, b=-1, c=-2 the roots are -1 and 2, the product is 2*2*3 = 12, and the
                // result is min(2,1)*L = L.
                if(f >= 0 || (x2*(1-x1)*(x2-x1)<=0)){
                 	ctvMassimoDelTitolo = 0.;
                }else{
                	ctvMassimoDelTitolo=Math.min(x2, 1)*importoInvestibileLibero;
                }
            } else if(a == 0) {
            	 // Linear case b*x + c <= 0: a flat positive line is never feasible.
            	 if (b == 0 && c > 0) {
                    ctvMassimoDelTitolo = 0;
                } else if(b < 0 && -c/b >= 1.){
                	ctvMassimoDelTitolo = 0;
                }else if(b > 0 && c >= 0){
                    ctvMassimoDelTitolo = 0;
                } else if (b <= 0 && c <= 0) {
                    ctvMassimoDelTitolo = importoInvestibileLibero;
                } else if (b < 0 && (-c / b) < 1.) {
                    ctvMassimoDelTitolo = importoInvestibileLibero;
                } else {
                    // Only b > 0 and c < 0 remain. For example, b=4 and c=-1 give x <= 0.25, so
                    // the result is 0.25*L.
                    ctvMassimoDelTitolo = Math.min(-c / b, 1.) * importoInvestibileLibero;
                }
            } else{
                
                // Concave case. When the root getters returned NaN, this test is still true
                // because NaN != NaN, so a vertex value of 0 or less leads to the full amount
                // below.
                if (x1!=x2) {
                    
                	// For a < 0, f is the maximum of the quadratic: when f <= 0 it is never
                	// positive. When both roots lie on the same side of 1, x = 1 is feasible.
                	if(f <= 0 || ((x2-1)*(x1-1) > 0) ){
                		ctvMassimoDelTitolo = importoInvestibileLibero;
                	}else{
                		// Otherwise 1 lies between the roots, and the allowed amount is capped at
                		// the first root, clamped to [0,1].
                		if((x1<=1) && (x2>=1)){
                        	ctvMassimoDelTitolo = (Math.max(0, Math.min(x1, 1)))*importoInvestibileLibero;
                        }else{
                        	ctvMassimoDelTitolo = Math.min(x2, 1)*importoInvestibileLibero;
                        }
                	}
                	
                }
            }
		
		// Remains 0 when a < 0 and x1 equals x2.
		return ctvMassimoDelTitolo;
    }
    /**
     * Returns the smaller real root of a*x^2 + b*x + c, or NaN when a is 0 or there are no two
     * distinct roots. Since f = -delta/(4a), the sign flip below makes the test f < 0 equivalent
     * to delta > 0 for both signs of a, so a double root also gives NaN.
     */
    private double getPrimaSoluzione6(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
        double a = getTermineA(richiesta54, codiceTitoloNew);
        final double x1;
        if(a != 0) {
        	double f = 0;
        	
        	f = determinaVerticeParabola(richiesta54, codiceTitoloNew);
        	// Flipping the sign for a < 0 makes f < 0 mean, in both cases, that the parabola
        	// crosses zero.
        	if(a<0){
        		f = -f;
        	}
        	
        	if(f<0){
	            double b = getTermineB(richiesta54, codiceTitoloNew);
	            double c = getTermineC(richiesta54);
	            double delta = getDelta(richiesta54, codiceTitoloNew);
	            // Dividing by a negative 2a swaps the order of the two roots, hence the min.
	            double alpha1 = (-b- Math.sqrt(delta)) / (2*a);
	            double alpha2 = (-b + Math.sqrt(delta)) / (2*a);
	            x1= Math.min(alpha1, alpha2);
        	}else{
        		x1 = Double.NaN;
        	}
        } else {
            x1 = Double.NaN;
        }
        return x1;
    }
    
    /**
     * Same rule as getPrimaSoluzione6, but applied to the NoOld coefficients.
     */
    private double getPrimaSoluzione6NoOld(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
        double a = getTermineAnoOld(richiesta54, codiceTitoloNew);
        final double x1;
        if(a != 0) {
        	double f = 0;
        	
        	f = determinaVerticeParabolaNoOld(richiesta54, codiceTitoloNew);
        	if(a<0){
        		f = -f;
        	}
        	
        	if(f<0){
	            double b = getTermineBnoOld(richiesta54, codiceTitoloNew);
	            double c = getTermineCnoOld(richiesta54);
	            double delta = getDeltaNoOld(richiesta54, codiceTitoloNew);
	            double alpha1 = (-b- Math.sqrt(delta)) / (2*a);
	            double alpha2 = (-b + Math.sqrt(delta)) / (2*a);
	            x1= Math.min(alpha1, alpha2);
        	}else{
        		x1 = Double.NaN;
        	}
        } else {
            x1 = Double.NaN;
        }
        return x1;
    }
    
	/**
	 * Value of the quadratic at its vertex, c - b^2/(4a); NaN when a is 0. For example, a=1, b=-3,
	 * c=2 give 2 - 9/4 = -0.25.
	 */
	private double determinaVerticeParabola(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
    	double a = getTermineA(richiesta54, codiceTitoloNew);
    	double verticeParabola = Double.NaN;
    	if(a != 0) {
			double b = getTermineB(richiesta54, codiceTitoloNew);
            double c = getTermineC(richiesta54);
            verticeParabola = c-((Math.pow(b, 2))/(4*a));
		}
		return verticeParabola;
	}
	/**
	 * Vertex value for the NoOld coefficients, with the same NaN rule as determinaVerticeParabola.
	 */
	private double determinaVerticeParabolaNoOld(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
    	double a = getTermineAnoOld(richiesta54, codiceTitoloNew);
    	double verticeParabola = Double.NaN;
    	if(a != 0) {
			double b = getTermineBnoOld(richiesta54, codiceTitoloNew);
            double c = getTermineCnoOld(richiesta54);
            verticeParabola = c-((Math.pow(b, 2))/(4*a));
		}
		return verticeParabola;
	}
    /**
     * Returns the larger real root under the same NaN rules as getPrimaSoluzione6.
     */
    private double getSecondaSoluzione6(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
        double a = getTermineA(richiesta54, codiceTitoloNew);
        final double x2;
        if(a != 0) {
        	double f = 0;
        	
        	f = determinaVerticeParabola(richiesta54, codiceTitoloNew);
        	if(a<0){
        		f = -f;
        	}
        	if(f<0){
        		double b = getTermineB(richiesta54, codiceTitoloNew);
            	double c = getTermineC(richiesta54);
            	double delta = getDelta(richiesta54, codiceTitoloNew);
            	double alpha1 = (-b- Math.sqrt(delta)) / (2*a);
            	double alpha2 = (-b + Math.sqrt(delta)) / (2*a);
            	x2= Math.max(alpha1, alpha2);
        	}else{
        		x2 = Double.NaN;
        	}
            
        } else {
            x2 = Double.NaN;
        }
        return x2;
    }
    
    /**
     * Returns the larger NoOld root under the same NaN rules as getPrimaSoluzione6NoOld.
     */
    private double getSecondaSoluzione6NoOld(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
        double a = getTermineAnoOld(richiesta54, codiceTitoloNew);
        final double x2;
        if(a != 0) {
        	double f = 0;
        	
        	f = determinaVerticeParabolaNoOld(richiesta54, codiceTitoloNew);
        	if(a<0){
        		f = -f;
        	}
        	if(f<0){
        		double b = getTermineBnoOld(richiesta54, codiceTitoloNew);
            	double c = getTermineCnoOld(richiesta54);
            	double delta = getDeltaNoOld(richiesta54, codiceTitoloNew);
            	double alpha1 = (-b- Math.sqrt(delta)) / (2*a);
            	double alpha2 = (-b + Math.sqrt(delta)) / (2*a);
            	x2= Math.max(alpha1, alpha2);
        	}else{
        		x2 = Double.NaN;
        	}
            
        } else {
            x2 = Double.NaN;
        }
        return x2;
    }
    /**
     * Discriminant b^2 - 4ac. Callers take its square root only after the vertex test has
     * established that it is positive.
     */
    private double getDelta(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
        double b = getTermineB(richiesta54, codiceTitoloNew);
        double a = getTermineA(richiesta54, codiceTitoloNew);
        double c = getTermineC(richiesta54);
        double delta = (Math.pow(b, 2)) - (4*a*c);
        return delta;
    }
    /**
     * Discriminant of the NoOld coefficients.
     */
    private double getDeltaNoOld(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
        double b = getTermineBnoOld(richiesta54, codiceTitoloNew);
        double a = getTermineAnoOld(richiesta54, codiceTitoloNew);
        double c = getTermineCnoOld(richiesta54);
        double delta = (Math.pow(b, 2)) - (4*a*c);
        return delta;
    }
    /**
     * Constant term: the tracking-error variance of the selected portfolio as it stands, minus the
     * allowed variance. Its sign says whether x = 0 already meets the limit.
     */
    private double getTermineC(Richiesta54 richiesta54) throws RiskEngineException {
		double[] yPerc = null;
		double tevLimite = 0;
        // Both flags must be on to compare against the original model and use the limit derived
        // from the old portfolio.
        if(PPEVariablesI.MIGLIORATIVA_ADERENZA_CON_PTF_OLD_ATTIVA.booleanValue() && PPEVariablesI.MIGLIORATIVA_ADERENZA_ATTIVA.booleanValue()){
    		yPerc = deteminaMappaturaPtfModelloOriginalePerc(richiesta54);
    		tevLimite = determinaTEVlimiteMigliorativaAderenzaPtfOldAttiva(richiesta54);
    	}else{
    		yPerc = deteminaMappaturaPtfModelloPerc(richiesta54);
            tevLimite = determinaTEVlimite(richiesta54);
    	}
        double[] xEuro = deteminaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);  
        // The limit is a variance per unit squared, so it is scaled by the square of the picking
        // investable amount, not of the free amount.
        double importoInvestibile = richiesta54.getParametriPicking().getImportoInvestibile();
        double fattoreMoltiplicativo = GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato());
        double[][] varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();
        // Jama's Matrix(double[], m) builds an m-by-1 column vector. The vector lengths must match
        // the matrix size, or the Jama products throw IllegalArgumentException.
        Matrix xEuroM = new Matrix(xEuro, xEuro.length);
        Matrix yPercM = new Matrix(yPerc, yPerc.length);
        Matrix varCovMatrixM = new Matrix(varCovMatrix);
        // Euro gap between the selected portfolio's exposures and the model weights scaled to that
        // portfolio's value.
        Matrix m = xEuroM.minus(yPercM.times(fattoreMoltiplicativo));
    
    	// The product m'Vm is a 1-by-1 matrix, hence get(0, 0).
    	return (m.transpose().times(varCovMatrixM).times(m).get(0, 0)) -tevLimite*Math.pow(importoInvestibile, 2);
	}
	/**
	 * Constant term against the current model (the improved one when requested), using the
	 * standard limit from determinaTEVlimite.
	 */
	private double getTermineCnoOld(Richiesta54 richiesta54) throws RiskEngineException {
		double[] yPerc = null;
		double tevLimite = 0;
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
    	return (m.transpose().times(varCovMatrixM).times(m).get(0, 0)) -tevLimite*Math.pow(importoInvestibile, 2);
	}
    /**
     * Linear term 2*m1'V*m2, the cross product between the existing gap m1 and the gap m2 added by
     * investing the free amount in the new security. Expanding (m1 + x*m2)'V(m1 + x*m2) gives
     * exactly c + b*x + a*x^2.
     */
    private double getTermineB(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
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
        // m2 equals the free amount times (new security weights - model weights), because mEuro is
        // the weights multiplied by that amount.
        Matrix m2 = mEuroM.minus(yPercM.times(richiesta54.getImportoInvestibileLibero()));
        return 2*m1.transpose().times(varCovMatrixM).times(m2).get(0, 0);
	}

    /**
     * Linear term for the NoOld variant, always using the current model weights.
     */
    private double getTermineBnoOld(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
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
        return 2*m1.transpose().times(varCovMatrixM).times(m2).get(0, 0);
	}

    /**
     * Quadratic term m2'V*m2. mEuro must not be null here, which the caller's mapping check
     * ensures.
     */
    private double getTermineA(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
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
        return m2.transpose().times(varCovMatrixM).times(m2).get(0, 0);
	}
    /**
     * Quadratic term of the NoOld variant, built on the current model weights.
     */
    private double getTermineAnoOld(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		double[] yPerc = null;
		yPerc = deteminaMappaturaPtfModelloPerc(richiesta54);
        double[] mEuro = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);
        
        double[][] varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();
        Matrix mEuroM = new Matrix(mEuro, mEuro.length);
        Matrix varCovMatrixM = new Matrix(varCovMatrix);
        Matrix yPercM = new Matrix(yPerc, yPerc.length);
        Matrix m2 = mEuroM.minus(yPercM.times(richiesta54.getImportoInvestibileLibero()));
        return m2.transpose().times(varCovMatrixM).times(m2).get(0, 0);
	}

    /**
     * Resolves the mapping code of the security and scales its asset allocation weights by the
     * free amount. For example, weights [0.6, 0.4] and 10000 give [6000, 4000]. Returns null when
     * no asset allocation is found.
     */
    private double[] determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(Richiesta54 richiesta54, String codiceTitolo) {
    	String codiceIsin = GestoreTitoli.getInstance().getCodiceMappatura(codiceTitolo);
        AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(codiceIsin, false);
        if(aa != null) {
            double[] pesiTitoloNew = aa.getPesiArrayPerCalcoloAderenza();
            double importoInvestibileLibero = richiesta54.getImportoInvestibileLibero();
            double[] mappaturaAssoluta = new double[pesiTitoloNew.length];
            for (int i = 0; i < pesiTitoloNew.length; i++) {
                mappaturaAssoluta[i] = pesiTitoloNew[i]*importoInvestibileLibero;
            }
            return mappaturaAssoluta;
        }
        return null;
        
    }
    /**
     * Same lookup as above, but returns the weights unscaled, or null when no asset allocation is
     * found.
     */
    private double[] deteminaMappaturaTitoloNewPerc(String codiceTitolo) {
    	String codiceIsin = GestoreTitoli.getInstance().getCodiceMappatura(codiceTitolo);
        AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(codiceIsin, false);
        if(aa != null) {
            return  aa.getPesiArrayPerCalcoloAderenza();
        }
        return null;
        
    }

    /**
     * The asset allocation singleton must be a GestoreAssetAllocationPPE9, or the cast throws
     * ClassCastException. The weights are scaled by the selected portfolio's value.
     */
    private double[] deteminaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(Richiesta54 richiesta54) {
        AssetAllocation assetAllocationPtfSelezionato = ((GestoreAssetAllocationPPE9)GestoreAssetAllocationPPEAbstract.getInstance()).creaAssetAllocationPAAPerPtf(richiesta54.getPtfSelezionato());
        double[] pesiPtfSelezionato = assetAllocationPtfSelezionato.getPesiArrayPerCalcoloAderenza();
        double ctvPtfSelezionato = GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato());
        double[] mappaturaAssoluta = new double[pesiPtfSelezionato.length];
        for (int i = 0; i < pesiPtfSelezionato.length; i++) {
            mappaturaAssoluta[i] = pesiPtfSelezionato[i]*ctvPtfSelezionato;
        }
        return mappaturaAssoluta;
    }


    /**
     * Percentage weights of the old portfolio, built through the same PPE9 manager cast.
     */
    private double[] determinaMappaturaPtfOldPerc(Richiesta54 richiesta54) {
        AssetAllocation assetAllocationPtfOld = ((GestoreAssetAllocationPPE9)GestoreAssetAllocationPPEAbstract.getInstance()).creaAssetAllocationPAAPerPtf(richiesta54.getPtfOld());
        return assetAllocationPtfOld.getPesiArrayPerCalcoloAderenza();
    }

    /**
     * Always uses the base model, even when an improved model is present.
     */
    private double[] deteminaMappaturaPtfModelloOriginalePerc (Richiesta54 richiesta54) throws RiskEngineException{
        PortafoglioModelloPPE ptfModello = richiesta54.getPtfModello();
        AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtfModello(ptfModello);
        return assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();
    }
    /**
     * Uses the improved model only when getMigliorativaAderenza is exactly 1; any other value
     * selects the base model.
     */
    private double[] deteminaMappaturaPtfModelloPerc(Richiesta54 richiesta54) throws RiskEngineException {
    	PortafoglioModelloPPE ptfModello = richiesta54.getMigliorativaAderenza() == 1 ? richiesta54.getPtfModelloMigliorativo() : richiesta54.getPtfModello();
        AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtfModello(ptfModello);
        return assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();
    }

    /**
     * Limit used by the flag-driven variant.
     */
    private double determinaTEVlimiteMigliorativaAderenzaPtfOldAttiva(Richiesta54 richiesta54) throws RiskEngineException {
        return this.determinaLimiteAderenzaMigliorativaAderenzaPtfOldAttiva(richiesta54);
    }
    /**
     * Scales the adherence limit by the share not covered by the threshold. For example, a
     * threshold of 0.8 and a limit of 0.04 give 0.008.
     */
    private double determinaTEVlimite(Richiesta54 richiesta54) throws RiskEngineException{
    	double minAderenzaPerc = GestorePPEUtils.getSogliaAderenza(richiesta54.getParametriMifid().getServizio());
    	return (1-minAderenzaPerc)*(this.determinaLimiteAderenza(richiesta54));
    }
    private double determinaLimiteAderenza(Richiesta54 richiesta54) throws RiskEngineException{
    	// A configured floor other than 0 replaces the computed value. Otherwise the limit is
    	// w'Vw, the variance of the base model's weights.
    	if(Double.compare(PAAEngineVariablesI.FLOOR_ADERENZA, 0.) != 0)
    		return PAAEngineVariablesI.FLOOR_ADERENZA;
    	
        PortafoglioModelloPPE ptfModello = richiesta54.getPtfModello();
        AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtfModello(ptfModello);
        double[] pesiPtfModello = assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();
        double[][] varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();
        return GestoreAssetAllocationPPE.getInstance().prodottoArrayMatriceArrayTrasposto(pesiPtfModello, varCovMatrix);
    }
    
    /**
     * Lets a poorly adherent old portfolio loosen the limit, but never below determinaTEVlimite.
     */
    private double determinaLimiteAderenzaMigliorativaAderenzaPtfOldAttiva(Richiesta54 richiesta54) throws RiskEngineException {
        PtfIsr ptfOld = richiesta54.getPtfOld();
        // A missing or empty old portfolio falls back to the standard limit.
        if(ptfOld == null || (ptfOld != null && ptfOld.getSaldi().size() == 0)){
            return determinaTEVlimite(richiesta54);
        }
        
        PortafoglioModelloPPE ptfModello = richiesta54.getPtfModello();
        AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtfModello(ptfModello);
        double[] pesiPtfModello = assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();
        double[][] varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();

        double[] mappaturaPtfOldPerc = determinaMappaturaPtfOldPerc(richiesta54);
        Matrix varCovMatrixM = new Matrix(varCovMatrix);
        Matrix mappaturaPtfOldPercM = new Matrix(mappaturaPtfOldPerc, mappaturaPtfOldPerc.length);
        Matrix pesiPtfModelloM = new Matrix(pesiPtfModello, pesiPtfModello.length);
        Matrix diff = mappaturaPtfOldPercM.minus(pesiPtfModelloM);
        
        double limiteAderenza = determinaLimiteAderenza(richiesta54);
        // Adherence of the old portfolio, floored at 0. For example, a gap variance of 0.01 with a
        // limit of 0.04 gives 1 - 0.25 = 0.75.
        double aderenzaOld = Math.max(0, 1 - (diff.transpose().times(varCovMatrixM).times(diff).get(0, 0)) / limiteAderenza);
        
        // Continuing the example with a margin of 0.05: (1 - 0.75 - 0.05)*0.04 = 0.008, which is
        // then compared with the standard limit and the larger value kept.
        return Math.max(determinaTEVlimite(richiesta54), (1-aderenzaOld-PPEVariablesI.MARGINE_TOLLERANZA_ADERENZA.doubleValue())*limiteAderenza);
    }
    
        
    

	@Override
	public String getCodice() {
		return codice;
	}

	/**
	 * Returns the constant 0.
	 */
	@Override
	public int getEsito() {
		return 0;
	}

	/**
	 * Called by eseguiSimulazione with the value 2 at the start of every run.
	 */
	public void setEsito(int esito) {
		this.esito = esito;
	}
}
