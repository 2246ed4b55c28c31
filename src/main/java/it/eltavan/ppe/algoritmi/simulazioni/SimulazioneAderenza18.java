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
 * Computes, for each title of the request's domain, the maximum amount that can be bought out of
 * the free investable amount L. The share k of L comes from the quadratic f(k) = a·k² + b·k + c,
 * with a = m2'·N·m2, b = 2·m1'·N·m2, c = m1'·N·m1 − tev·Y², m1 = x − y·S and m2 = M − y·L. For a
 * symmetric N this is f(k) = (m1 + k·m2)'·N·(m1 + k·m2) − tev·Y².
 */
public class SimulazioneAderenza18 implements SimulazioneI {
	
	public static final String codice = "SIM_ADERENZA_18";
		
	private static final Logger logger = Logger.getLogger(SimulazioneAderenza18.class);

	private int esito = -1;

	@Override
	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException {

		Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();

		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();
		setEsito(2);
		
		// Titles with no entry in getInfoTitoliSelezionabiliMap are skipped, so they are absent
		// from the result map rather than present with zero.
		for (TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio()){
		
			// Every setter below acts on the object returned by cloneMe, which is the one put in
			// the map; tit itself is not modified here.
			TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile) tit).cloneMe();
		
			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
			if (infoTitoloSelezionabile == null)
				continue;
			
			String codiceTitolo = infoTitoloSelezionabile.getPrimoCodice(); // Primo codice.
			String secondoCodice = infoTitoloSelezionabile.getSecondoCodice(); // Secondo codice.
			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto(); // Codice sintetizzato.
			// From here on codiceTitolo holds the complete code. This is the same code tested
			// against the exclusion set, and it is passed to every coefficient method.
			codiceTitolo = codiceCompleto;
			
			InfoCritiche ic = infoTitoloSelezionabile.getInfoCritiche();
			
			// A missing InfoCritiche counts as black-listed, so such a title gets ctvMassimo 0.
			boolean blkLst = ic == null || ic.isTitoloInBlackList();
			
			// Inizializzazione proposta max allocabile.
			double ctvMaxTitolo = 0.0;
			
			/**
			 * Controllo su eventuale escludibilità dal calcolo (titoli da escludere e controllo black list).
			 */
			if(!richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto) &&
					!blkLst){
				
				// Determinazione importo investibile libero.
				double importoInvestibileLibero = richiesta54.getImportoInvestibileLibero();
			
				// Proposta titolo più prudente.
				double ctvMaxTitoloArrotondato = 0.0;
				// A threshold of zero or less skips the quadratic and proposes the whole free
				// amount, rounded only to the title's minimum lots.
				if(GestorePPEUtils.getSogliaAderenza(richiesta54.getParametriMifid().getServizio()) <= 0.0){
					// Se la soglia di aderenza da controllare è pari a 0 non serve applicare le formule.
					ctvMaxTitolo = importoInvestibileLibero;
					ctvMaxTitoloArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);
				} else if (determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitolo) != null) {
					// Two solutions are computed. The NoOld one always uses the model from
					// deteminaMappaturaPtfModelloPerc and the plain TEV limit. The other one
					// switches to the original model and the old-portfolio limit only when both
					// MIGLIORATIVA flags are on; with either flag off, both use the same inputs
					// and give the same value.
					double ctvMaxTitoloNoOld = 0.0;
					// Determinazione termini di secondo grado.
					double bNoOld	= getTermineBnoOld(richiesta54, codiceTitolo);
					double cNoOld	= getTermineCnoOld(richiesta54);
					
					// Determinazione soluzioni secondo grado.
					double x1NoOld	= getPrimaSoluzione6NoOld(richiesta54, codiceTitolo);
					// x1, x2 and f are NaN when a is 0; x1 and x2 are also NaN when there are no
					// two distinct real roots. calcolaCtvMax receives those NaN values as they
					// are.
					double aNoOld	= getTermineAnoOld(richiesta54, codiceTitolo);
					double x2NoOld	= getSecondaSoluzione6NoOld(richiesta54, codiceTitolo);
					double fNoOld	= determinaVerticeParabolaNoOld(richiesta54, codiceTitolo);
		
					// Calcolo proposta max allocabile in base alla casistica.			
					ctvMaxTitoloNoOld	= calcolaCtvMax(importoInvestibileLibero, aNoOld, bNoOld, cNoOld, x1NoOld, x2NoOld, fNoOld);
					
					// Determinazione termini di secondo grado.
					double b	= getTermineB(richiesta54, codiceTitolo);
					double c	= getTermineC(richiesta54);
					
					// Determinazione soluzioni secondo grado.
					double x1	= getPrimaSoluzione6(richiesta54, codiceTitolo);
					double a	= getTermineA(richiesta54, codiceTitolo);
					double x2	= getSecondaSoluzione6(richiesta54, codiceTitolo);
					double f	= determinaVerticeParabola(richiesta54, codiceTitolo);
		
					// Calcolo proposta max allocabile in base alla casistica.			
					ctvMaxTitolo	= calcolaCtvMax(importoInvestibileLibero, a, b, c, x1, x2, f);
					/**
					 * Considera il minimo tra la nuova formula e la vecchia.
					 */
					ctvMaxTitolo = Math.min(ctvMaxTitolo, ctvMaxTitoloNoOld);
					// Rounding comes after the minimum, so the lot rule applies to the value
					// actually proposed. If rounding leaves a positive amount below x1·L, the
					// proposal drops to 0. Example: L = 10000, x1 = 0.2 and a rounded value of
					// 1500, which is below 2000, give 0.
					ctvMaxTitoloArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);
					
					// Controllo sulla prima soluzione.
					if(x1 > 0 && ctvMaxTitoloArrotondato < x1 * importoInvestibileLibero && ctvMaxTitoloArrotondato > 0.0) {
						ctvMaxTitoloArrotondato = 0;
					} else {
						/**
						 * Nulla è da impostare come prima allocazione.
						 */
						double ctvInPtfMantengo = 0.0;
						
						// A NaN x1 fails x1 > 0, so no minimum is set. Example: x1 = 0.2 and L =
						// 10000 give ctvMinPerAderenza = 2000.
						if(x1 > 0 && x1 <= 1) {
							if(ctvMaxTitoloArrotondato > 0) {
								titolo.setCtvMinPerAderenza(ctvInPtfMantengo + x1 * importoInvestibileLibero);
							}
						}
					}
				}
				
				double ctvMantengoPerRisposta = 0.0;
				titolo.setCtvMassimo(ctvMantengoPerRisposta + ctvMaxTitoloArrotondato);

			} else {
				// Excluded and black-listed titles are still returned, with ctvMassimo 0.
				titolo.setCtvMassimo(ctvMaxTitolo);
			}
		
			logger.debug(codice + " " + titolo.getCodice() + " ctvMassimo: " + titolo.getCtvMassimo());
			// Entries are keyed by getCodice(), so a code repeated in the domain list overwrites
			// the earlier entry.
			titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);
		}

		return titoloMassimoAllocabileMap;
	}
	
	/**
	 * Calcola CTV con controlli specifici in base alla modalità risolutiva parte iniziale scelta
	 * in {@link #eseguiSimulazione(Messaggio)}.
	 */
	private double calcolaCtvMax(double importoInvestibileLibero, double a, double b,
			double c, double x1, double x2, double f){
		
		// Any branch that does not assign leaves 0 as the proposal. The result is a share in [0,
		// 1] (or a NaN) times importoInvestibileLibero.
		double ctvMaxTitolo = 0.0;
		
		/**
		 * INIZIO NOTA IMPORTANTE:
		 * Determinazione CTV proposta in base a situazione dei coefficienti
		 * (a quadratico: se positivo, negativo o nullo).
		 */
		if(a > 0){	// coefficiente `a` positivo
			// With a > 0 and f < 0 the roots are real and x1 < x2, so (x2 − x1) > 0 and the test
			// reduces to x2 > 0 and x1 < 1. The upper root is taken, capped at 1. Example: a = 10,
			// b = −7, c = 1 gives f = −0.225 and roots 0.2 and 0.5; with L = 10000 the result is
			// 5000.
			if (!(f >= 0) && // la parabola è tagliata in due punti dall'asse delle ascisse
					!(x2 * (1 - x1) * (x2 - x1) <= 0)) // le soluzioni devono essere o entrambe minori o entrambe maggiori di 1 altrimenti il titolo non è aderente.
				ctvMaxTitolo	= Math.min(x2, 1.0) * importoInvestibileLibero; // Se x2 > 1 il Max allocabile è l'importo investibile libero.
		}
		else if(a == 0) // coefficiente `a` nullo - non devo risolvere eq. di secondo grado
		{
			// Caso lineare - Tengo b.
			if(b != 0 || !(c > 0)){ // b. Se b è nullo e il termine noto (c) > 0 il titolo non è aderente.
				// Linear case f(k) = b·k + c, with the following outcomes. b > 0 and c < 0 give
				// min(−c/b, 1)·L, e.g. b = 4, c = −1 gives 0.25·L. b < 0 with −c/b < 1 gives L. b
				// = 0 with c ≤ 0 gives L. Every other combination gives 0.
				if(!(b < 0 && (-(c) / b) >= 1) && // La soluzione (-c / b) deve essere compresa tra 0 e 1 (0 perchè ho già scartato i casi rendenti il titolo 'sicuramente' non aderente. Cioè, se b significativo effettuo sostituzione e invece di >= 0 è sufficiente >, grazie al controllo precedente).
						!(b > 0 && c >= 0)){ // idem
						if(!((b <= 0) && (c <= 0)) && // (OR) Negativi sia b (rendita in base al pmg negativa) che c (differenza tra rendimenti reali e rendimenti portafoglio modello portata a zero) - Min sol. 0 = x1 = importoInvestibileLibero.
								!((b < 0) && (-c / b) < 1)){ // (OR) Il valore ottenuto (min sul dominio [imp. inv.]) sarebbe stato minore di qualunque altro k = 0-1 tra: -c / b. Quindi con obiettivo MIN sulla funzione non abbiao in sostanza nessun intermezzo e il punto ottimo sta tra 0 (importo investibile libero libero) e -c / b. Min sol. 0 = x1 = importoInvestibileLibero.
							ctvMaxTitolo	= Math.min(-c / b, 1.0) * importoInvestibileLibero; // Se (-c / b) > 1 il Max allocabile è l'importo investibile libero.
						}
						else
							ctvMaxTitolo	= importoInvestibileLibero;
				}
			}
		} else { // coefficiente `a` negativo
			// NaN != NaN is true, so this branch is also entered when both roots are NaN. Here f
			// is the unflipped vertex value, which is the maximum of the parabola because a < 0.
			if(x1 != x2){ // funzione positiva sull'asse delle ascisse sicuramente per 0 <= x <= 1.
				if ((f <= 0) || // (OR LOGICO) la parabola non tocca l'asse delle ascisse (funzione positiva) e la soluzione minima diventa l'importoInvestibileLibero e la soluzione x2 positiva. SOSTITUZIONE: sostituisco f >= 0 con h > 0, h il numero di soluzioni. h = 0 implica f < 0. h <= 1 alre tre formule. h = 1 implica f = 0.
						((x2 - 1) * (x1 - 1) > 0)){ // (OR LOGICO) due soluzioni entrambe superiori o inferiori a 1 con la seguente conseguenza x1 ammette soluzione -importoInvestibileLibero e la soluzione minima è x2
					
					ctvMaxTitolo	= importoInvestibileLibero;
				} else {
					// Bisogna identificare il punto più prudente.
					// Tutti gli x compresi tra x1 e x2 rendono il titolo aderente, al più con gli estremi consentiti dal vincolo di adeguatezza. Per cui trado da un lato la zona superiore a 1 e dall'altro la zona inferiore a - importo investibile libero.
					if (x1 <= 1 && x2 >= 1)
						ctvMaxTitolo = Math.max(0, Math.min(x1, 1.0)) * importoInvestibileLibero;
					else
						ctvMaxTitolo	= Math.min(x2, 1.0) * importoInvestibileLibero;
				}
			}
		}
		
		return ctvMaxTitolo;
	}
	
	// Metodo che determina la prima soluzione dell'equazione per i target tev.
	private double getPrimaSoluzione6(Richiesta54 richiesta54, String codiceTitoloNew)
			throws RiskEngineException {
		
		// Flipping the sign of f when a < 0 makes f < 0 equivalent to delta > 0, since delta =
		// −4a·f. The result is the smaller root, or NaN when there is no pair of distinct real
		// roots. Min is taken because with a < 0 the "−sqrt" root is the larger one.
		double a					= getTermineA(richiesta54, codiceTitoloNew); // a
		
		double x1 = Double.NaN;
		
		// Problema di secondo grado.
		if(a != 0){
			// Determinazione del vertice della parabola.
			double f	= 0.0;
			f	= determinaVerticeParabola(richiesta54, codiceTitoloNew);
			
			if(a < 0) {
				f	= -f;
			}
			
			//Prima Soluzione (valore di x che da 0 dà come risultato l'importo investibile libero).
			if(f < 0){
				double b					= getTermineB(richiesta54, codiceTitoloNew); // primo b
				double c					= getTermineC(richiesta54); // c
				
				double delta	= getDelta(richiesta54, codiceTitoloNew); // determinante.
				
				double alpha1 = (-b - Math.sqrt(delta)) / (2 * a);	//	(-b - srt(delta)) / 2a. alpha1
				double alpha2 = (-b + Math.sqrt(delta)) / (2 * a);	//	(-b + srt(delta)) / 2a. alpha2
				x1	= Math.min(alpha1, alpha2);
			}
			
		}
		
		return x1;
	}
	
	// Metodo che determina la prima soluzione dell'equazione per i target tev.
	private double getPrimaSoluzione6NoOld(Richiesta54 richiesta54, String codiceTitoloNew)
			throws RiskEngineException {
		
		// Same as getPrimaSoluzione6, but built on the NoOld coefficients.
		double a					= getTermineAnoOld(richiesta54, codiceTitoloNew); // a
		
		double x1 = Double.NaN;
		
		// Problema di secondo grado.
		if(a != 0){
			// Determinazione del vertice della parabola.
			double f	= 0.0;
			f	= determinaVerticeParabolaNoOld(richiesta54, codiceTitoloNew);
			
			if(a < 0) {
				f	= -f;
			}
			
			//Prima Soluzione (valore di x che da 0 dà come risultato l'importo investibile libero).
			if(f < 0){
				double b					= getTermineBnoOld(richiesta54, codiceTitoloNew); // primo b
				double c					= getTermineCnoOld(richiesta54); // c
				
				double delta	= getDeltaNoOld(richiesta54, codiceTitoloNew); // determinante.
				
				double alpha1 = (-b - Math.sqrt(delta)) / (2 * a);	//	(-b - srt(delta)) / 2a. alpha1
				double alpha2 = (-b + Math.sqrt(delta)) / (2 * a);	//	(-b + srt(delta)) / 2a. alpha2
				x1	= Math.min(alpha1, alpha2);
			}
			
		}
		
		return x1;
	}
	
	/**
	 * Value of f at its vertex, c − b²/(4a) = −delta/(4a). This is the minimum of f when a > 0 and
	 * the maximum when a < 0. It is NaN when a is 0.
	 */
	private double determinaVerticeParabola(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		double a					= getTermineA(richiesta54, codiceTitoloNew); // a
		
		double verticeParabola = Double.NaN;
		
		if(a != 0) {
			double b					= getTermineB(richiesta54, codiceTitoloNew); // b
			double c					= getTermineC(richiesta54); // c
	
			verticeParabola = c - (Math.pow(b, 2)) / (4 * a);
		}
		
		return verticeParabola;
	}
	
	private double determinaVerticeParabolaNoOld(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		double a					= getTermineAnoOld(richiesta54, codiceTitoloNew); // a
		
		double verticeParabola = Double.NaN;
		
		if(a != 0) {
			double b					= getTermineBnoOld(richiesta54, codiceTitoloNew); // b
			double c					= getTermineCnoOld(richiesta54); // c
	
			verticeParabola = c - (Math.pow(b, 2)) / (4 * a);
		}
		
		return verticeParabola;
	}
	
	/**
	 * Larger root, under the same sign rule and NaN cases as getPrimaSoluzione6.
	 */
	private double getSecondaSoluzione6(Richiesta54 richiesta54, String codiceTitoloNew)
			throws RiskEngineException {
		
		double a					= getTermineA(richiesta54, codiceTitoloNew); // a
		
		double x2 = Double.NaN;
		// Problema di secondo grado.
		if(a != 0){
			// Determinazione del vertice della parabola.
			double f	= 0.0;
			f	= determinaVerticeParabola(richiesta54, codiceTitoloNew);
			
			if(a < 0) {
				f	= -f;
			}
			
			// Seconda soluzione.
			if(f < 0){
				double b					= getTermineB(richiesta54, codiceTitoloNew); // primo b
				
				double delta	= getDelta(richiesta54, codiceTitoloNew); // determinante.
				
				double alpha1 = (-b - Math.sqrt(delta)) / (2 * a);	//	(-b - srt(delta)) / 2a. alpha1
				double alpha2 = (-b + Math.sqrt(delta)) / (2 * a);	//	(-b + srt(delta)) / 2a. alpha2
				x2	= Math.max(alpha1, alpha2);
			}
		}
		
		return x2;
	}
	
	private double getSecondaSoluzione6NoOld(Richiesta54 richiesta54, String codiceTitoloNew)
			throws RiskEngineException {
		
		double a					= getTermineAnoOld(richiesta54, codiceTitoloNew); // a
		
		double x2 = Double.NaN;
		// Problema di secondo grado.
		if(a != 0){
			// Determinazione del vertice della parabola.
			double f	= 0.0;
			f	= determinaVerticeParabolaNoOld(richiesta54, codiceTitoloNew);
			
			if(a < 0) {
				f	= -f;
			}
			
			// Seconda soluzione.
			if(f < 0){
				double b					= getTermineBnoOld(richiesta54, codiceTitoloNew); // primo b
				double c					= getTermineCnoOld(richiesta54); // primo c
				
				double delta	= getDeltaNoOld(richiesta54, codiceTitoloNew); // determinante.
				
				double alpha1 = (-b - Math.sqrt(delta)) / (2 * a);	//	(-b - srt(delta)) / 2a. alpha1
				double alpha2 = (-b + Math.sqrt(delta)) / (2 * a);	//	(-b + srt(delta)) / 2a. alpha2
				x2	= Math.max(alpha1, alpha2);
			}
		}
		
		return x2;
	}
	
	// Determinazione del delta.
	private double getDelta(Richiesta54 richiesta54, String codiceTitoloNew)
			throws RiskEngineException {
		// Each call rebuilds A, B and C with all their mappings.
		return ( Math.pow(getTermineB(richiesta54, codiceTitoloNew), 2) - 4 * getTermineA(richiesta54, codiceTitoloNew) * getTermineC(richiesta54) );
	}
	
	// Determinazione del delta.
	private double getDeltaNoOld(Richiesta54 richiesta54, String codiceTitoloNew)
			throws RiskEngineException {
		return ( Math.pow(getTermineBnoOld(richiesta54, codiceTitoloNew), 2) - 4 * getTermineAnoOld(richiesta54, codiceTitoloNew) * getTermineCnoOld(richiesta54) );
	}
	
	// Determinazione di C.
	private double getTermineC(Richiesta54 richiesta54)
			throws RiskEngineException {
		
		// c does not depend on the title. Y is the total investable amount, not the free one. JAMA
		// throws IllegalArgumentException if the mapping lengths differ from the size of N.
		double[] yPerc			= null; 			// Mappatura ptf modello percentuale.
		double tevLimite = 0.0;
		
		// The flags select the original model and the old-portfolio limit together; the NoOld
		// version never does.
		if(PPEVariablesI.MIGLIORATIVA_ADERENZA_CON_PTF_OLD_ATTIVA.booleanValue() && PPEVariablesI.MIGLIORATIVA_ADERENZA_ATTIVA.booleanValue()){
			// Determinazione mappatura ptf modello (original) rispetto a asse% su ctv selezionati.
			yPerc		= deteminaMappaturaPtfModelloOriginalePerc(richiesta54);
			
			// Determinazione tev limite.
			tevLimite	= determinaTEVlimiteMigliorativaAderenzaPtfOldAttiva(richiesta54);
		} else {
			// Determinazione mappatura ptf modello rispetto a asse% su ctv selezionati.
			yPerc		= deteminaMappaturaPtfModelloPerc(richiesta54);
			
			// Determinazione tev limite.
			tevLimite	= determinaTEVlimite(richiesta54);
		}
		
		// Determinazione mappatura ptf selezionato.
		double[] xEuro			= deteminaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);
		
		// Determinazioni per le formule.
		double importoInvestibile		= richiesta54.getParametriPicking().getImportoInvestibile(); // Y
		double fattoreMoltiplicativo	= GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()); // S
		
		double[][] varCovMatrix			= GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali(); // N.
		
		// Varie moltiplicazioni e differenze.
		Matrix xEuroM = new Matrix(xEuro, xEuro.length);
		Matrix yPercM = new Matrix(yPerc, yPerc.length);
		Matrix varCovMatrixM = new Matrix(varCovMatrix);
		
		// m1 is the selected portfolio's absolute mapping minus the model's percentages scaled to
		// the same value S. Example: S = 100000, y = (0.6, 0.4), x = (70000, 30000) give m1 =
		// (10000, −10000).
		Matrix m = (xEuroM.minus(yPercM.times(fattoreMoltiplicativo)));
		// A column vector, its transpose and N give a 1×1 product, read with get(0, 0).
		double c = (m.transpose().times(varCovMatrixM).times(m).get(0, 0)) - (tevLimite * (Math.pow(importoInvestibile, 2)));	
		
		return c;
	}
	
	// Determinazione di C.
	private double getTermineCnoOld(Richiesta54 richiesta54)
			throws RiskEngineException {
		
		double[] yPerc			= null; 			// Mappatura ptf modello percentuale.
		double tevLimite = 0.0;
		
		// Determinazione mappatura ptf modello rispetto a asse% su ctv selezionati.
		yPerc		= deteminaMappaturaPtfModelloPerc(richiesta54);
		
		// Determinazione tev limite.
		tevLimite	= determinaTEVlimite(richiesta54);
		
		// Determinazione mappatura ptf selezionato.
		double[] xEuro			= deteminaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);
		
		// Determinazioni per le formule.
		double importoInvestibile		= richiesta54.getParametriPicking().getImportoInvestibile(); // Y
		double fattoreMoltiplicativo	= GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()); // S
		
		double[][] varCovMatrix			= GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali(); // N.
		
		Matrix xEuroM = new Matrix(xEuro, xEuro.length);
		Matrix yPercM = new Matrix(yPerc, yPerc.length);
		Matrix varCovMatrixM = new Matrix(varCovMatrix);
		
		Matrix m = (xEuroM.minus(yPercM.times(fattoreMoltiplicativo)));
		double c = (m.transpose().times(varCovMatrixM).times(m).get(0, 0)) - (tevLimite * (Math.pow(importoInvestibile, 2)));
		
		return c;
	}
	
	// Determinazione di B.
	private double getTermineB(Richiesta54 richiesta54, String codiceTitoloNew)
			throws RiskEngineException {
		
		// Determinazione mappatura ptf modello rispetto a asse% su ctv selezionati.
		double[] yPerc			= null; 	// Mappatura ptf modello percentuale.
		
		if(PPEVariablesI.MIGLIORATIVA_ADERENZA_CON_PTF_OLD_ATTIVA.booleanValue() && PPEVariablesI.MIGLIORATIVA_ADERENZA_ATTIVA.booleanValue()){
			// Determinazione mappatura ptf modello (original) rispetto a asse% su ctv selezionati.
			yPerc		= deteminaMappaturaPtfModelloOriginalePerc(richiesta54);
		} else {
			// Determinazione mappatura ptf modello rispetto a asse% su ctv selezionati.
			yPerc		= deteminaMappaturaPtfModelloPerc(richiesta54);
		}
		
		// Determinazione mappatura ptf selezionato.
		double[] xEuro			= deteminaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);

		// Determinazioni per le formule.
		double fattoreMoltiplicativo	= GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()); // S
		
		double[][] varCovMatrix			= GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali(); // N.
		
		double[] mEuro    = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew); // M
		
		// Varie moltiplicazioni e differenze.
		Matrix xEuroM = new Matrix(xEuro, xEuro.length);
		Matrix yPercM = new Matrix(yPerc, yPerc.length);
		Matrix varCovMatrixM = new Matrix(varCovMatrix);
		Matrix mEuroM = new Matrix(mEuro, mEuro.length);
		Matrix m1 = (xEuroM.minus(yPercM.times(fattoreMoltiplicativo)));
		// Since M = p·L, m2 = L·(p − y). Example: p = (1, 0), y = (0.6, 0.4), L = 10000 give m2 =
		// (4000, −4000).
		Matrix m2 = (mEuroM.minus(yPercM.times(richiesta54.getImportoInvestibileLibero())));
		
		Matrix m1Trasposta = m1.transpose();
		Matrix mb = m1Trasposta.times(varCovMatrixM).times(m2);
		
		// The factor 2 is the cross term of the expansion of (m1 + k·m2)'·N·(m1 + k·m2).
		double b	= 2 * mb.get(0, 0);
		return b;
	}
	
	// Determinazione di B.
	private double getTermineBnoOld(Richiesta54 richiesta54, String codiceTitoloNew)
			throws RiskEngineException {
		
		// Determinazione mappatura ptf modello rispetto a asse% su ctv selezionati.
		double[] yPerc			= null; 	// Mappatura ptf modello percentuale.
		
		// Determinazione mappatura ptf modello rispetto a asse% su ctv selezionati.
		yPerc		= deteminaMappaturaPtfModelloPerc(richiesta54);
		
		// Determinazione mappatura ptf selezionato.
		double[] xEuro			= deteminaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);

		// Determinazioni per le formule.
		double fattoreMoltiplicativo	= GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()); // S
		
		double[][] varCovMatrix			= GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali(); // N.
		
		double[] mEuro    = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew); // M
		
		// Varie moltiplicazioni e differenze.
		Matrix xEuroM = new Matrix(xEuro, xEuro.length);
		Matrix yPercM = new Matrix(yPerc, yPerc.length);
		Matrix varCovMatrixM = new Matrix(varCovMatrix);
		Matrix mEuroM = new Matrix(mEuro, mEuro.length);
		Matrix m1 = (xEuroM.minus(yPercM.times(fattoreMoltiplicativo)));
		Matrix m2 = (mEuroM.minus(yPercM.times(richiesta54.getImportoInvestibileLibero())));
		
		Matrix m1Trasposta = m1.transpose();
		Matrix mb = m1Trasposta.times(varCovMatrixM).times(m2);
		
		double b	= 2 * mb.get(0, 0);
		return b;
	}
	
	// Determinazione di A.
	private double getTermineA(Richiesta54 richiesta54, String codiceTitoloNew)
			throws RiskEngineException {
		// Determinazione mappatura ptf modello rispetto a asse% su ctv selezionati.
		double[] yPerc			= null; 			// Mappatura ptf modello percentuale.
		
		if(PPEVariablesI.MIGLIORATIVA_ADERENZA_CON_PTF_OLD_ATTIVA.booleanValue() && PPEVariablesI.MIGLIORATIVA_ADERENZA_ATTIVA.booleanValue()){
			// Determinazione mappatura ptf modello (original) rispetto a asse% su ctv selezionati.
			yPerc		= deteminaMappaturaPtfModelloOriginalePerc(richiesta54);
		} else {
			// Determinazione mappatura ptf modello rispetto a asse% su ctv selezionati.
			yPerc		= deteminaMappaturaPtfModelloPerc(richiesta54);
		}
		
		double[] mEuro    = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew); // M
		double[][] varCovMatrix			= GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali(); // N.
		
		// Moltiplicazione del termine di sinistra e di destra.
		Matrix mEuroM = new Matrix(mEuro, mEuro.length);
		Matrix varCovMatrixM = new Matrix(varCovMatrix);
		Matrix yPercM = new Matrix(yPerc, yPerc.length);
		Matrix m2 = (mEuroM.minus(yPercM.times(richiesta54.getImportoInvestibileLibero())));
		
		Matrix m2Trasposta = m2.transpose();
		
		Matrix ma = m2Trasposta.times(varCovMatrixM);		
		// a grows with L², and it is 0 when L is 0 or when the title's weights equal the model's.
		double a = ma.times(m2).get(0, 0);
		return a;
	}
	
	// Determinazione di A.
	private double getTermineAnoOld(Richiesta54 richiesta54, String codiceTitoloNew)
			throws RiskEngineException {
		// Determinazione mappatura ptf modello rispetto a asse% su ctv selezionati.
		double[] yPerc			= null; 			// Mappatura ptf modello percentuale.
		
		// Determinazione mappatura ptf modello rispetto a asse% su ctv selezionati.
		yPerc		= deteminaMappaturaPtfModelloPerc(richiesta54);
		
		double[] mEuro    = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew); // M
		double[][] varCovMatrix			= GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali(); // N.
		
		Matrix mEuroM = new Matrix(mEuro, mEuro.length);
		Matrix varCovMatrixM = new Matrix(varCovMatrix);
		Matrix yPercM = new Matrix(yPerc, yPerc.length);
		Matrix m2 = (mEuroM.minus(yPercM.times(richiesta54.getImportoInvestibileLibero())));
		
		Matrix m2Trasposta = m2.transpose();
		Matrix ma = m2Trasposta.times(varCovMatrixM);
		double a = ma.times(m2).get(0, 0);
		return a;
	}

	/**
	 * Mappatura assoluta del titolo new sull'importo investibile libero.
	 * Restituisce null se il titolo non ha asset allocation.
	 */
	private double[] determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(Richiesta54 richiesta54, String codiceTitolo){
		// The code is translated through getCodiceMappatura before the asset allocation lookup.
		String codiceIsin = GestoreTitoli.getInstance().getCodiceMappatura(codiceTitolo);
		
		// Determinazione dell'asset allocation del titolo new sfruttando la mappatura creata dal gestore della mappatura.
		AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(codiceIsin, false);

		if (aa != null) {
			double[] pesiTitoloNew = aa.getPesiArrayPerCalcoloAderenza();	// Recupero la mappatura percentuale del titolo new.
			double importoInvestibileLibero = richiesta54.getImportoInvestibileLibero();
			double[] mappaturaAssoluta = new double[pesiTitoloNew.length];				// Array della mappatura assoluta.

			for(int i = 0; i < pesiTitoloNew.length; i++)
				mappaturaAssoluta[i] = pesiTitoloNew[i] * importoInvestibileLibero;

			return mappaturaAssoluta;
		}

		return null;
	}
		
	/**
	 * Calcolo della mappatura del portafoglio selezionato basandosi sulle mappature delle AA. 
	 */
	private double[] deteminaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(Richiesta54 richiesta54){
		// Determinazione mappatura ptf selezionato.
		AssetAllocation assetAllocationPtfSelezionato		= GestoreAssetAllocationPPEAbstract.getInstance().creaAssetAllocationPAAPerPtf(richiesta54.getPtfSelezionato());
		
		// Weights are scaled by the same portfolio value S used as fattoreMoltiplicativo in
		// getTermineB and getTermineC.
		double[] pesiPtfSelezionato						= assetAllocationPtfSelezionato.getPesiArrayPerCalcoloAderenza();
		double ctvPtfSelezionato						= GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato());
		double[] mappaturaAssoluta						= new double[pesiPtfSelezionato.length];
		
		for(int i = 0; i < pesiPtfSelezionato.length; i++)
			mappaturaAssoluta[i] = pesiPtfSelezionato[i] * ctvPtfSelezionato;
		
		return mappaturaAssoluta;
	}
	
	private double[] determinaMappaturaPtfOldPerc(Richiesta54 richiesta54){
		AssetAllocation assetAllocationPtfOld = GestoreAssetAllocationPPEAbstract.getInstance().creaAssetAllocationPAAPerPtf(richiesta54.getPtfOld());
		return assetAllocationPtfOld.getPesiArrayPerCalcoloAderenza();
	}
	
	private double[] deteminaMappaturaPtfModelloOriginalePerc(Richiesta54 richiesta54) throws RiskEngineException{
		PortafoglioModelloPPE ptfModello				= richiesta54.getPtfModello();
		AssetAllocation assetAllocationPtfModello		= GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtfModello(ptfModello);
		
		return assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();
	}
	
	private double[] deteminaMappaturaPtfModelloPerc(Richiesta54 richiesta54) throws RiskEngineException{		
		// Only the value 1 selects the improving model; any other value uses the standard one.
		PortafoglioModelloPPE ptfModello				= richiesta54.getMigliorativaAderenza() == 1 ? richiesta54.getPtfModelloMigliorativo() : richiesta54.getPtfModello();
		AssetAllocation assetAllocationPtfModello		= GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtfModello(ptfModello);
		
		return assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();
	}
	
	/**
	 * Tev limite con migliorativa aderenza rispetto al portafoglio old:
	 * tev portafoglio old (Y_old - Y_modello) V  (Y_old - Y_modello)
	 */
	private double determinaTEVlimiteMigliorativaAderenzaPtfOldAttiva(Richiesta54 richiesta54) throws RiskEngineException{
		return determinaLimiteAderenzaMigliorativaAderenzaPtfOldAttiva(richiesta54);
	}
	

	private double determinaTEVlimite(Richiesta54 richiesta54) throws RiskEngineException{
		double minAderenzaPerc					= GestorePPEUtils.getSogliaAderenza(richiesta54.getParametriMifid().getServizio());
		
		// Example: threshold 0.8 and limit 0.05 give 0.2·0.05 = 0.01 times the coefficient. A
		// higher threshold gives a tighter limit.
		double totaleTEV = (1.0 - minAderenzaPerc) * determinaLimiteAderenza(richiesta54) * PAAEngineVariablesI.coeffMoltiplicatoreFloorAderenza;
		return totaleTEV;

	}
	
	/**
	 * Determinazione del limite di aderenza considerando il portafoglio modello che stiamo usando.
	 */
	private double determinaLimiteAderenza(Richiesta54 richiesta54) throws RiskEngineException{
		// Any non-zero FLOOR_ADERENZA replaces the computed w'·N·w.
		if(Double.compare(PAAEngineVariablesI.FLOOR_ADERENZA, 0.0) !=  0)
			return PAAEngineVariablesI.FLOOR_ADERENZA;
		
		// Determinazione mappatura ptf modello.
		PortafoglioModelloPPE ptfModello				= richiesta54.getPtfModello();
		AssetAllocation assetAllocationPtfModello		= GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtfModello(ptfModello);
		
		double[] pesiPtfModello							= assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();
		
		// Determinazione matrice covarianza.
		double[][] varCovMatrix							= GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();
		
		// w'·N·w uses the standard model (getPtfModello), even when the improving one is in use
		// elsewhere.
		return GestoreAssetAllocationPPE.getInstance().prodottoArrayMatriceArrayTrasposto(pesiPtfModello, varCovMatrix);
	}
	
	/**
	 * Determinazione del limite di aderenza tenendo conto dell'aderenza del portafoglio old rispetto al modello.
	 */
	private double determinaLimiteAderenzaMigliorativaAderenzaPtfOldAttiva(Richiesta54 richiesta54) throws RiskEngineException{
		// With no old portfolio or no balances, this method gives the plain limit.
		PtfIsr ptfOld = richiesta54.getPtfOld();
		if(ptfOld == null || (ptfOld != null && ptfOld.getSaldi().size() == 0)){
			return determinaTEVlimite(richiesta54);
		}
		
		// Determinazione mappatura ptf modello.
		PortafoglioModelloPPE ptfModello					= richiesta54.getPtfModello();
		AssetAllocation assetAllocationPtfModello			= GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtfModello(ptfModello);
		
		double[] pesiPtfModello								= assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();
		
		// Determinazione matrice covarianza.
		double[][] varCovMatrix								= GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();
		
		// Determinazione mappatura percentuale del portafoglio old.
		double[] mappaturaPtfOldPerc = determinaMappaturaPtfOldPerc(richiesta54);
		
		Matrix varCovMatrixM			= new Matrix(varCovMatrix);
		Matrix mappaturaPtfOldPercM		= new Matrix(mappaturaPtfOldPerc, mappaturaPtfOldPerc.length);
		Matrix pesiPtfModelloM			= new Matrix(pesiPtfModello, pesiPtfModello.length);
		
		Matrix diff = mappaturaPtfOldPercM.minus(pesiPtfModelloM);
		
		double limiteAderenza = determinaLimiteAderenza(richiesta54);
		
		// aderenzaOld = max(0, 1 − d'·N·d / (limit·coeff)). Example: limit·coeff = 0.04 and d'·N·d
		// = 0.01 give 0.75; any d'·N·d ≥ 0.04 gives 0.
		double aderenzaOld =  
				Math.max(0.0, (1.0 - (
						((diff.transpose().times(varCovMatrixM).times(diff)).get(0, 0)	
								 / (limiteAderenza * PAAEngineVariablesI.coeffMoltiplicatoreFloorAderenza)))));
		
		// The result is never below the plain limit. Continuing the example, the candidate is
		// limit·(0.25 − margin)·coeff.
		return Math.max(determinaTEVlimite(richiesta54), (limiteAderenza * ( 1.0 - aderenzaOld - PPEVariablesI.MARGINE_TOLLERANZA_ADERENZA.doubleValue()) * PAAEngineVariablesI.coeffMoltiplicatoreFloorAderenza));
	}
	
	@Override
	public String getCodice() {
		return SimulazioneAderenza18.codice;
	}

	@Override
	public int getEsito() {
		return 0;
	}

	public void setEsito(int esito) {
		this.esito = esito;
	}

}
