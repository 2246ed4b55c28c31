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

/**
 * In altri termini si richiede la messa a punto di una simulazione che, quando eseguita dall'utente,
 * restituisca i CTV MASSIMI allocabili sul Titolo New e sul Titolo selezionato su cui misurare l'aderenza
 * (salvo verificare i vincoli di operativita').
 * 
 * Rispetto al discorso del massimo allocabile, in particolare possiamo osservare come, anche in questo caso,
 * l'ammontare massimo allocabile dipenda da: 
 * - I dati di portafoglio
 * - La soglia di aderenza
 * - Il limite di aderenza
 * - Il grado di aderenza selezionato dall'utente
 * - Il titolo selezionato (US). Facendo nuovamente riferimento al format di esportazione della risposta
 *   54 riconducibile alla presa in carico in esame, possiamo constatare come questo dato sia
 *   parte della risposta telematica alla richiesta 54.
 * - Il titolo New. Facendo nuovamente riferimento al format di esportazione della risposta 54 riconducibile
 *   alla presa in carico in esame, possiamo constatare come questo dato sia parte della richiesta telematica 54.
 */
public class SimulazioneAderenza10 implements SimulazioneI {

	private static final Logger  logger = Logger.getLogger(SimulazioneAderenza10.class);
	private int esito = -1;
	public static final String codice = "SIM_ADERENZA_10";

	public SimulazioneAderenza10() {
	}

	@Override
	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException {

		Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();

		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();
		setEsito(2);

		//i dati sui titoli stanno nei titoli da filtrare
		for (TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio()) {
			TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile) tit).cloneMe();

			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
			// Titles with no entry in the selectable-info map are left out of the result map
			// altogether, not returned with zero.
			if (infoTitoloSelezionabile == null) {
				continue;
			}

			infoTitoloSelezionabile.getPrimoCodice();
			infoTitoloSelezionabile.getSecondoCodice();
			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
			String codiceTitoloWeb = codiceCompleto;
			double ctvMaxTitolo= 0.0D;

			//verifico se il titolo non sia da cessione completa
			if (richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto)) {
				titolo.setCtvMassimo(ctvMaxTitolo);
			}
			else {
				double importoInvestibileLibero = richiesta54.getImportoInvestibileLibero();

				double ctvMaxTitoloArrotondato = 0.0D;
				double ctvMaxTitoloNoOld;
				// soglia di aderenza non positiva: nessun vincolo di aderenza sul titolo
				boolean isAderenzaDaMinimizzare = GestorePPEUtils.getSogliaAderenza(richiesta54.getParametriMifid().getServizio()) <= 0D;

				//gestiamo il caso sempice
				if (isAderenzaDaMinimizzare) {
					ctvMaxTitolo = importoInvestibileLibero;
					ctvMaxTitoloArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);
				}

				else if (determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloWeb) != null) {

					// calcolo il ctv massimo anche senza il portafoglio old e tengo il minore dei due

					ctvMaxTitoloNoOld = 0.0D;
					double bNoOld = getTermineBnoOld(richiesta54, codiceTitoloWeb);
					double cNoOld = getTermineCnoOld(richiesta54);
					double x1NoOld = getPrimaSoluzione6NoOld(richiesta54, codiceTitoloWeb);
					double aNoOld = getTermineAnoOld(richiesta54, codiceTitoloWeb);
					double x2NoOld = getSecondaSoluzione6NoOld(richiesta54, codiceTitoloWeb);
					double fNoOld = determinaVerticeParabolaNoOld(richiesta54, codiceTitoloWeb);

					ctvMaxTitoloNoOld = calcolaCtvMax(importoInvestibileLibero,
							aNoOld, bNoOld, cNoOld, x1NoOld, x2NoOld,
							fNoOld);

					double b = getTermineB(richiesta54, codiceTitoloWeb);
					double c = getTermineC(richiesta54);
					double x1 = getPrimaSoluzione6(richiesta54, codiceTitoloWeb);
					double a = getTermineA(richiesta54, codiceTitoloWeb);
					double x2 = getSecondaSoluzione6(richiesta54, codiceTitoloWeb);
					double f = determinaVerticeParabola(richiesta54, codiceTitoloWeb);
					
					ctvMaxTitolo = calcolaCtvMax(importoInvestibileLibero,
							a, b, c, x1, x2,
							f);

					// If either flag is off, both quadratics are built from the same model weights
					// and the same limit, so this min changes nothing. If both flags are on, the
					// stricter of the two amounts is kept.
					ctvMaxTitolo = Math.min(ctvMaxTitolo, ctvMaxTitoloNoOld);

					// arrotondo il ctv massimo rispettando i lotti minimi
					ctvMaxTitoloArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);

					// se il ctv arrotondato ai lotti minimi non raggiunge la prima soluzione il titolo non puo' entrare
					if (x1 > 0D
							&& (ctvMaxTitoloArrotondato < x1 * importoInvestibileLibero)
							&& (ctvMaxTitoloArrotondato > 0D)) {
						ctvMaxTitoloArrotondato = 0D;
					}

					//ctv minimo per aderenza serve per poi calcolare, in prima battuta, i ctv che non vanno modificati per aderenza
					if ((x1 > 0D)
							&& (x1 <= 1D)
							&& (ctvMaxTitoloArrotondato > 0D)) {
						
						double ctvInPtfMantengo = 0.0D;
						// With x1=0.2 and importoInvestibileLibero=1000, the minimum amount for
						// aderenza is 200.
						titolo.setCtvMinPerAderenza(ctvInPtfMantengo + (x1 * importoInvestibileLibero));
					}
				}

				double ctvMantengoPerRisposta = 0.0D;
				
				titolo.setCtvMassimo(ctvMantengoPerRisposta + ctvMaxTitoloArrotondato);
			}

			logger.debug("SIM_ADERENZA_10 " + titolo.getCodice() + " ctvMassimo: " + titolo.getCtvMassimo());
			
			// If two titles share a code, the later one overwrites the earlier.
			titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);
		}

		return titoloMassimoAllocabileMap;
	}
	
	/**
	 * Turns the quadratic a*t^2 + b*t + c into an amount in euro. Here t is the share of
	 * importoInvestibileLibero given to the title, and the quadratic is the tracking error of the
	 * result minus the limit, so values at or below zero are within the limit. Returns 0 when no
	 * admissible share is found.
	 */
	private double calcolaCtvMax (double importoInvestibileLibero,
			double a, double b, double c, double x1, double x2, double f) {

		double ctvMaxTitolo= 0.0D;

		// Below x1 the quadratic is above the limit. With x1=0.2, x2=0.8 and
		// importoInvestibileLibero=1000, the result is 800. With x2=1.5 it is capped at 1000.
		// Since x2 > x1, the product test passes only when x2 > 0 and x1 < 1.
		if (a > 0D) {

			// se voglio entrare nel PTF per andare su di tevLimite, posso :
			// 1) Applicare tutto l'importoInvestibileLibero al ctv,
			// 2) In qualunque altro punto in cui si riesca a portare aderenza su zero,
			// oppure sono nella seconda meta' che va oltre tevLimite,
			// pertanto e' come me ne stessi fuori dal PTF per la prima meta'
			
			if (!((f >= 0D)
					|| ((x2 * (1D - x1) * (x2 - x1)) <= 0D))) {

				ctvMaxTitolo = Math.min(x2, 1D) * importoInvestibileLibero;

			}
		}
		else if (a == 0D) {
			// With a == 0 the condition is linear, b*t + c <= 0. The title gets 0 when the line is
			// above zero across the whole range [0,1]. The final branch (b > 0, c < 0) stops at
			// the crossing: with b=4 and c=-2, -c/b = 0.5, so half the free amount is allowed.
			if ((((b == 0D) && (c > 0D)) )
					|| ((b < 0D) && (-c / b >= 1D))
					|| ((b > 0D) && (c >= 0D) )) {

				ctvMaxTitolo = 0D;
			}
			else if (((b <= 0D) && (c <= 0D))
					|| ((b < 0D) && (-c / b < 1D))) {
				// b<=0 e c<=0 o b<0 e -c/b<1 bisogna entrare
				ctvMaxTitolo = importoInvestibileLibero;
			}
			else {
				ctvMaxTitolo = Math.min(- c / b, 1D) * importoInvestibileLibero;
			}
		}
		else {
			// se voglio entrare nel portafoglio per andare su di tevLimite, posso
			// 1) stare nella prima meta', quindi tra 0 e x1,
			// 2) trovarmi gia' nella seconda e
			// 2.1) percorrerne parte con percentuali positive minori di 1 oppure
			// 2.2) percorrerlo tutto

			// se e' true if (f >= 0D) allora lo scenario x2 sta sotto la retta di
			// tevLimite e quindi mi posso allocare almeno fino ad x2
			if (x1 == x2) {
				// With a < 0, two equal roots give 0. If the roots are NaN, this equality is false
				// and the later tests decide.
				ctvMaxTitolo = 0D;

			}
			else if ((f <= 0D)
					|| ((x2 - 1D) * (x1 - 1D) > 0D)){
				// se e' true if ( (x2-1D)*(x1-1D) > 0D)
				//1) sto all'interno della prima meta' o
				//2) le due si trovano sopra criticaPoint allora interseco la retta criticaPoint
				//dal basso verso l'alto
				ctvMaxTitolo=importoInvestibileLibero;
			}
			//x1<=1D and x2>=1D) sono a cavallo del vincolo dell'importoInvestibileLibero e allora interseco la parabola
			//verso quota TEVMax con percentuali comprese tra 1D e zero
			else if ((x1 <= 1D) && (x2 >= 1D)) {
				//bisogna tagliare nell'intorno di [1D, x1]
				ctvMaxTitolo = Math.max (0D, Math.min(x1, 1D)) * importoInvestibileLibero;
			}
			else {
				ctvMaxTitolo = (Math.min(x2, 1D) * importoInvestibileLibero);
			}
		}
		
		return ctvMaxTitolo;
	}


	//radice minore della parabola
	private double getPrimaSoluzione6(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		double a = getTermineA(richiesta54, codiceTitoloNew);
		double x1 = Double.NaN;
		if (a != 0D) {
			double f = determinaVerticeParabola(richiesta54, codiceTitoloNew);
			//se il punto di minimo sta sopra la retta di TEVMax non ci interesse cercare una tangente
			if (a < 0D) {
				f = -f;
			}
			// When a > 0, two distinct roots exist only if the vertex value is below zero. When a
			// < 0, they exist only if it is above zero. Flipping f lets the single test f < 0
			// cover both cases, since delta = -4*a*f. Otherwise NaN is returned, and every
			// comparison against NaN in calcolaCtvMax is false.
			if (f < 0D) {
				double b = getTermineB(richiesta54, codiceTitoloNew);
				getTermineC(richiesta54);
				double delta = getDelta(richiesta54, codiceTitoloNew);
				// With a=1, b=-4, c=3: delta=4, so the roots are 1 and 3, and x1=1.
				double alpha1 = (-b-Math.sqrt(delta)) / (2D*a);
				double alpha2 = (-b+Math.sqrt(delta)) / (2D*a);
				// Which of alpha1 and alpha2 is smaller depends on the sign of a, so the order is
				// settled by min, not by the sign in front of the root.
				x1 = Math.min(alpha1, alpha2);
			}
		}
		return x1;
	}

	//radice minore della parabola senza portafoglio old
	private double getPrimaSoluzione6NoOld(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		double a = getTermineAnoOld(richiesta54, codiceTitoloNew);
		double x1 = Double.NaN;
		if (a != 0D) {
			double f = determinaVerticeParabolaNoOld(richiesta54, codiceTitoloNew);
			//se il punto di minimo sta sopra la retta di TEVMax non ci interesse cercare una tangente
			if (a < 0D) {
				f = -f;
			}
			if (f < 0D) {
				double b = getTermineBnoOld(richiesta54, codiceTitoloNew);
				getTermineCnoOld(richiesta54);
				double delta = getDeltaNoOld(richiesta54, codiceTitoloNew);
				double alpha1 = (-b-Math.sqrt(delta)) / (2D*a);
				double alpha2 = (-b+Math.sqrt(delta)) / (2D*a);
				x1 = Math.min(alpha1, alpha2);
			}
		}
		return x1;
	}

	private double determinaVerticeParabola(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		double a = getTermineA(richiesta54, codiceTitoloNew);
		double verticeParabola = Double.NaN;

		if (a != 0D) {
			double b = getTermineB(richiesta54, codiceTitoloNew);
			double c = getTermineC(richiesta54);
			// This is the value of the quadratic at its vertex. With a=1, b=-4, c=3 it is 3-16/4 =
			// -1, which is below zero, so there are two roots.
			verticeParabola = c - Math.pow(b, 2)/(4D*a);
		}
		return verticeParabola;
	}

	private double determinaVerticeParabolaNoOld(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		double a = getTermineAnoOld(richiesta54, codiceTitoloNew);
		double verticeParabola = Double.NaN;

		if (a != 0D) {
			double b = getTermineBnoOld(richiesta54, codiceTitoloNew);
			double c = getTermineCnoOld(richiesta54);
			verticeParabola = c - Math.pow(b, 2)/(4D*a);
		}
		return verticeParabola;
	}


	//radice maggiore della parabola
	private double getSecondaSoluzione6(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		double a = getTermineA(richiesta54, codiceTitoloNew);
		double x2 = Double.NaN;
		if (a != 0D) {
			double f = determinaVerticeParabola(richiesta54, codiceTitoloNew);
			//se il punto di minimo sta sopra la retta di TEVMax non ci interesse cercare una tangente
			if (a < 0D) {
				f = -f;
			}
			if (f < 0D) {
				double b = getTermineB(richiesta54, codiceTitoloNew);
				getTermineC(richiesta54);
				double delta = getDelta(richiesta54, codiceTitoloNew);
				double alpha1 = (-b-Math.sqrt(delta)) / (2D*a);
				double alpha2 = (-b+Math.sqrt(delta)) / (2D*a);
				x2 = Math.max(alpha1, alpha2);
			}
		}
		return x2;
	}

	//radice maggiore della parabola senza portafoglio old
	private double getSecondaSoluzione6NoOld(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		double a = getTermineAnoOld(richiesta54, codiceTitoloNew);
		double x2 = Double.NaN;
		if (a != 0D) {
			double f = determinaVerticeParabolaNoOld(richiesta54, codiceTitoloNew);
			//se il punto di minimo sta sopra la retta di TEVMax non ci interesse cercare una tangente
			if (a < 0D) {
				f = -f;
			}
			if (f < 0D) {
				double b = getTermineBnoOld(richiesta54, codiceTitoloNew);
				getTermineCnoOld(richiesta54);
				double delta = getDeltaNoOld(richiesta54, codiceTitoloNew);
				double alpha1 = (-b-Math.sqrt(delta))/ (2D*a);
				double alpha2 = (-b+Math.sqrt(delta))/ (2D*a);
				x2= Math.max(alpha1, alpha2);
			}
		}
		return x2;
	}

	private double getDelta(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		return Math.pow(getTermineB(richiesta54, codiceTitoloNew), 2) - 4D * getTermineA(richiesta54, codiceTitoloNew) * getTermineC(richiesta54);
	}

	private double getDeltaNoOld(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {
		return Math.pow(getTermineBnoOld(richiesta54, codiceTitoloNew), 2) - 4D * getTermineAnoOld(richiesta54, codiceTitoloNew) * getTermineCnoOld(richiesta54);
	}

	private double getTermineC(Richiesta54 richiesta54) throws RiskEngineException {

		double[] yPerc = null;
		double tevLimite = 0.0D;
		// The original model and the limit derived from the old portfolio are used only when both
		// flags are on. Otherwise the choice falls to deteminaMappaturaPtfModelloPerc and
		// determinaTEVlimite.
		if (PPEVariablesI.MIGLIORATIVA_ADERENZA_CON_PTF_OLD_ATTIVA.booleanValue()
				&& PPEVariablesI.MIGLIORATIVA_ADERENZA_ATTIVA.booleanValue()) {
			yPerc = deteminaMappaturaPtfModelloOriginalePerc(richiesta54);
			tevLimite = determinaTEVlimiteMigliorativaAderenzaPtfOldAttiva(richiesta54);
		} else {
			yPerc = deteminaMappaturaPtfModelloPerc(richiesta54);
			tevLimite = determinaTEVlimite(richiesta54);
		}
		
		double xEuro[] = deteminaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);
		double importoInvestibile = richiesta54.getParametriPicking().getImportoInvestibile();
		double fattoreMoltiplicativo = GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato());

		double[][]  varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();

		// Jama builds an n x 1 column vector here, so m' * V * m is 1 x 1 and is read with
		// get(0,0). The vector length must match the size of the var-cov matrix, or Jama throws
		// IllegalArgumentException.
		Matrix xEuroM = new Matrix(xEuro, xEuro.length);
		Matrix yPercM = new Matrix(yPerc, yPerc.length);
		Matrix varCovMatrixM = new Matrix(varCovMatrix);

		// Gap in euro between the selected portfolio and the model weights scaled to the value of
		// that same portfolio.
		Matrix m = xEuroM.minus( yPercM.times(fattoreMoltiplicativo) );

		// tevLimite applies to weights. Multiplying it by importoInvestibile squared puts it on
		// the same euro-squared scale as m' * V * m. Note that this uses importoInvestibile from
		// the picking parameters, not importoInvestibileLibero.
		return m.transpose().times(varCovMatrixM).times(m).get(0,0) - tevLimite * Math.pow(importoInvestibile, 2);
	}

	private double getTermineCnoOld(Richiesta54 richiesta54) throws RiskEngineException {

		double[] yPerc = null;
		double tevLimite = 0.0D;
		yPerc = deteminaMappaturaPtfModelloPerc(richiesta54);
		tevLimite = determinaTEVlimite(richiesta54);
		
		double xEuro[] = deteminaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);
		double importoInvestibile = richiesta54.getParametriPicking().getImportoInvestibile();
		double fattoreMoltiplicativo = GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato());

		double[][]  varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();

		Matrix xEuroM = new Matrix(xEuro, xEuro.length);
		Matrix yPercM = new Matrix(yPerc, yPerc.length);
		Matrix varCovMatrixM = new Matrix(varCovMatrix);

		Matrix m = xEuroM.minus( yPercM.times(fattoreMoltiplicativo) );

		return m.transpose().times(varCovMatrixM).times(m).get(0,0) - tevLimite * Math.pow(importoInvestibile, 2);
	}

	private double getTermineB(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {

		double[] yPerc = null;
		if (PPEVariablesI.MIGLIORATIVA_ADERENZA_CON_PTF_OLD_ATTIVA.booleanValue()
				&& PPEVariablesI.MIGLIORATIVA_ADERENZA_ATTIVA.booleanValue()) {
			yPerc = deteminaMappaturaPtfModelloOriginalePerc(richiesta54);
		}
		else {
			yPerc = deteminaMappaturaPtfModelloPerc(richiesta54);
		}
		
		double xEuro[] = deteminaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);
		double fattoreMoltiplicativo = GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato());

		double[][]  varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();

		double mEuro[] = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);

		Matrix xEuroM = new Matrix(xEuro, xEuro.length);
		Matrix yPercM = new Matrix(yPerc, yPerc.length);
		Matrix varCovMatrixM = new Matrix(varCovMatrix);

		Matrix mEuroM = new Matrix(mEuro, mEuro.length);
		Matrix m1 = xEuroM.minus(yPercM.times(fattoreMoltiplicativo));
		// m2 is the gap between the new title's amount and the model's share of that same amount.
		// The linear term is twice the cross product of m1 and m2.
		Matrix m2 = mEuroM.minus(yPercM.times(richiesta54.getImportoInvestibileLibero()));

		return 2D*m1.transpose().times(varCovMatrixM).times(m2).get(0,0);
	}

	private double getTermineBnoOld(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {

		double[] yPerc = null;
		yPerc = deteminaMappaturaPtfModelloPerc(richiesta54);

		double xEuro[] = deteminaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);
		double fattoreMoltiplicativo = GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato());

		double[][]  varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();

		double mEuro[] = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);

		Matrix xEuroM = new Matrix(xEuro, xEuro.length);
		Matrix yPercM = new Matrix(yPerc, yPerc.length);
		Matrix varCovMatrixM = new Matrix(varCovMatrix);

		Matrix mEuroM = new Matrix(mEuro, mEuro.length);
		Matrix m1 = xEuroM.minus(yPercM.times(fattoreMoltiplicativo));
		Matrix m2 = mEuroM.minus(yPercM.times(richiesta54.getImportoInvestibileLibero()));

		return 2D*m1.transpose().times(varCovMatrixM).times(m2).get(0,0);
	}

	private double getTermineA(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {

		double yPerc[];
		if (PPEVariablesI.MIGLIORATIVA_ADERENZA_CON_PTF_OLD_ATTIVA.booleanValue()
				&& PPEVariablesI.MIGLIORATIVA_ADERENZA_ATTIVA.booleanValue()) {
			yPerc = deteminaMappaturaPtfModelloOriginalePerc(richiesta54);
		}
		else {
			yPerc = deteminaMappaturaPtfModelloPerc(richiesta54);
		}

		double mEuro[] = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);
		double[][]  varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();

		Matrix mEuroM = new Matrix(mEuro, mEuro.length);
		Matrix varCovMatrixM = new Matrix(varCovMatrix);
		Matrix yPercM = new Matrix(yPerc, yPerc.length);
		Matrix m2 = mEuroM.minus(yPercM.times(richiesta54.getImportoInvestibileLibero()));

		// This is the quadratic term in t. It uses only the new title, so it does not depend on
		// the selected portfolio.
		return m2.transpose().times(varCovMatrixM).times(m2).get(0,0);
	}

	private double getTermineAnoOld(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException {

		double yPerc[];
		yPerc = deteminaMappaturaPtfModelloPerc(richiesta54);

		double mEuro[] = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);
		double[][]  varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();

		Matrix mEuroM = new Matrix(mEuro, mEuro.length);
		Matrix varCovMatrixM = new Matrix(varCovMatrix);
		Matrix yPercM = new Matrix(yPerc, yPerc.length);
		Matrix m2 = mEuroM.minus(yPercM.times(richiesta54.getImportoInvestibileLibero()));

		return m2.transpose().times(varCovMatrixM).times(m2).get(0,0);
	}

	//mappatura del titolo new in euro
	private double[] determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(Richiesta54 richiesta54, String codiceTitolo) {
		String codiceIsin = GestoreTitoli.getInstance().getCodiceMappatura(codiceTitolo);
		AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(codiceIsin, false);

		// Returns null when no asset allocation is mapped for the title.
		if(aa != null ) {
			double[] pesiTitoloNew = aa.getPesiArrayPerCalcoloAderenza();
			double importoInvestibileLibero = richiesta54.getImportoInvestibileLibero();
			double[] mappaturaAssoluta = new double[pesiTitoloNew.length];
			for(int i = 0; i < pesiTitoloNew.length; i++){
				mappaturaAssoluta[i] = pesiTitoloNew[i] * importoInvestibileLibero;
			}
			return mappaturaAssoluta;
		}

		return null;
	}

	//mappatura del titolo NEW percentuale
	private double[] deteminaMappaturaTitoloNewPerc(String codiceTitolo) {
		String codiceIsin = GestoreTitoli.getInstance().getCodiceMappatura(codiceTitolo);
		AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(codiceIsin, false);

		if(aa != null ) {
			return  aa.getPesiArrayPerCalcoloAderenza();
		}

		return null;
	}

	//recupero il vettore mappato su ctv selezionato di ptf selezionato 
	private double[] deteminaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(Richiesta54 richiesta54){
		// Percentage weights times the portfolio value give the same vector in euro. For example,
		// a weight of 0.25 on a portfolio worth 40000 gives 10000.
		AssetAllocation assetAllocationPtfSelezionato = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtf(richiesta54.getPtfSelezionato());
		double[] pesiPtfSelezionato = assetAllocationPtfSelezionato.getPesiArrayPerCalcoloAderenza();

		double ctvPtfSelezionato = GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato());
		double[] mappaturaAssoluta = new double[pesiPtfSelezionato.length];

		for(int i = 0; i < pesiPtfSelezionato.length; i++){
			mappaturaAssoluta[i] = pesiPtfSelezionato[i] * ctvPtfSelezionato;
		}

		return mappaturaAssoluta;
	}

	private double[] determinaMappaturaPtfOldPerc(Richiesta54 richiesta54) {

		AssetAllocation assetAllocationPtfOld = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtf(richiesta54.getPtfOld());
		return assetAllocationPtfOld.getPesiArrayPerCalcoloAderenza();
	}

	private double[] deteminaMappaturaPtfModelloOriginalePerc(Richiesta54 richiesta54) throws RiskEngineException {
		PortafoglioModelloPPE ptfModello = richiesta54.getPtfModello();
		AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtfModello(ptfModello);
		return assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();
	}

	private double[] deteminaMappaturaPtfModelloPerc(Richiesta54 richiesta54) throws RiskEngineException {

		// The improved model is used only when getMigliorativaAderenza() is exactly 1. Any other
		// value uses the plain model.
		PortafoglioModelloPPE ptfModello = richiesta54.getMigliorativaAderenza() == 1 ? richiesta54.getPtfModelloMigliorativo() : richiesta54.getPtfModello();

		AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtfModello(ptfModello);
		return assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();
	}

	private double determinaTEVlimiteMigliorativaAderenzaPtfOldAttiva(Richiesta54 richiesta54) throws RiskEngineException {
		return determinaLimiteAderenzaMigliorativaAderenzaPtfOldAttiva(richiesta54);
	}

	private double determinaTEVlimite(Richiesta54 richiesta54) throws RiskEngineException {

		double minAderenzaPerc = GestorePPEUtils.getSogliaAderenza(richiesta54.getParametriMifid().getServizio());

		// With a threshold of 0.7 and a limit of 0.04, the TEV limit is 0.3 * 0.04 = 0.012. A
		// threshold of 1 gives 0.
		return ((1-minAderenzaPerc) * determinaLimiteAderenza(richiesta54));
	}

	private double determinaLimiteAderenza(Richiesta54 richiesta54) throws RiskEngineException {

		// Any nonzero FLOOR_ADERENZA replaces the computed limit entirely. The model variance is
		// used only when the floor is exactly 0.
		if (Double.compare(PAAEngineVariablesI.FLOOR_ADERENZA, 0.0D) != 0) {
			return PAAEngineVariablesI.FLOOR_ADERENZA;
		}

		PortafoglioModelloPPE ptfModello = richiesta54.getPtfModello();
		AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtfModello(ptfModello);
		double[] pesiPtfModello = assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();

		double[][]  varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();

		//valorizzo il limite con il max tra la varianza e il floor
		return Math.max(PAAEngineVariablesI.VARIANZA_PTF_MODELLO_FLOOR, GestoreAssetAllocationPPE.getInstance().prodottoArrayMatriceArrayTrasposto(pesiPtfModello, varCovMatrix));

	}

	private double determinaLimiteAderenzaMigliorativaAderenzaPtfOldAttiva(Richiesta54 richiesta54) throws RiskEngineException {

		PtfIsr ptfOld = richiesta54.getPtfOld();
		// A missing old portfolio, or one with no balances, falls back to the standard TEV limit.
		if ((ptfOld == null)
				|| ((ptfOld != null)
						//portafoglio old completamente vuoto
						&& (ptfOld.getSaldi().size() == 0))) {
			return determinaTEVlimite(richiesta54);
		}

		PortafoglioModelloPPE ptfModello = richiesta54.getPtfModello();
		AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtfModello(ptfModello);
		double[] pesiPtfModello = assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();

		double[][]  varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();

		double[] mappaturaPtfOldPerc = determinaMappaturaPtfOldPerc(richiesta54);

		Matrix varCovMatrixM = new Matrix(varCovMatrix);
		Matrix mappaturaPtfOldPercM = new Matrix(mappaturaPtfOldPerc, mappaturaPtfOldPerc.length);
		Matrix pesiPtfModelloM = new Matrix(pesiPtfModello, pesiPtfModello.length);

		Matrix diff =  mappaturaPtfOldPercM.minus(pesiPtfModelloM);
		double limiteAderenza = determinaLimiteAderenza(richiesta54);

		//se l'aderenza old serve solo a rendere migliorativa l'aderenza allora devo recuperare il TEVLimite con il portafoglio old
		//con l'approccio a due dimensioni
		double aderenzaOld = Math.max(0, 1 - (diff.transpose().times(varCovMatrixM).times(diff).get(0, 0) / limiteAderenza));

		// With aderenzaOld=0.75 and a margin of 0.05, the result is 0.2 * 0.04 = 0.008, compared
		// against the standard limit. The result is never below determinaTEVlimite.
		return Math.max(determinaTEVlimite(richiesta54), (1 - aderenzaOld - PPEVariablesI.MARGINE_TOLLERANZA_ADERENZA.doubleValue()) * limiteAderenza);
	}


	@Override
	public String getCodice() {
		return codice;
	}

	@Override
	public int getEsito() {
		return 0;
	}

	/**
	 * @param esito the esito to set
	 */
	public void setEsito(int esito) {
		this.esito = esito;
	}

}
