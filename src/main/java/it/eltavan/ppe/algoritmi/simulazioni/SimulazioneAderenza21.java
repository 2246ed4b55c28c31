/*
 * Computes, for each title in a request's domain list, the largest amount that may be allocated to
 * it, plus a minimum in the adherence case, and returns the results keyed by title code. Excluded
 * or blacklisted titles get zero. Appropriateness requests, professional clients and "BS" or "M"
 * adherence get the free investable amount rounded to lots. Otherwise a band is chosen and
 * quadratic constraints in the invested fraction are solved, combined as the band's algorithm
 * says. Mappings, old-portfolio adherence and limits are cached on the Richiesta54, where each
 * solve also stores its x1 for eseguiSimulazione.
 */
package it.eltavan.ppe.algoritmi.simulazioni;

import Jama.Matrix;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;
import it.eltavan.paaengine.logic.GestoreAderenza;
import it.eltavan.paaengine.logic.GestoreMappatura;
import it.eltavan.paaengine.messaggio.AssetAllocationItemType;
import it.eltavan.paaengine.model.impl.AssetAllocation;
import it.eltavan.ppe.gestori.GestoreErrori21;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.FasciaAderenza;
import eltavan.riskEngine.ppe.model.InfoCritiche;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile;
import eltavan.riskEngine.ppe.model.PortafoglioModelloPPE;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabileI;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPEAbstract;
import eltavan.riskEngine.ppe.supplier.GestorePPE;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.ppe.supplier.ParametriPPE;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.utility.RiskEngineException;

/**
 * The instance holds no request data besides esito. Every cached intermediate lives on the
 * Richiesta54 passed in, so one request's caches are reused for all of its titles.
 */
public class SimulazioneAderenza21 implements SimulazioneI  {

	private static final Logger logger = Logger.getLogger(SimulazioneAderenza21.class) ;
	private int esito = -1 ;


	/**
	 * The message's request must be a Richiesta54, or the cast fails with ClassCastException. A
	 * title code met twice keeps only its last computed entry, because the map put overwrites it.
	 */
	@Override
	public  Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException {

		Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>() ;

		Richiesta54 richiesta54 = (Richiesta54)messaggio.getRichiesta() ;

		// The MiFID client type is prefixed with "0" before the professional-client test, so that
		// test sees the padded form.
		String tipoCliente = "0"+richiesta54.getParametriMifid().getTipologiaCliente() ;
		// iil is the base for every maximum. It is rounded directly in the simple cases and scaled
		// by the solved fraction in the adherence case.
		double iil = richiesta54.getImportoInvestibileLibero() ;

		setEsito(2);
		
		// Titles are handled one at a time. They share only the caches stored on richiesta54.
		for (TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio()) {
			
			// Changes are made on the object returned by cloneMe, and that object is the one
			// stored in the result, not the list element.
			TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile) tit).cloneMe();

			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());

			// A title with no selectable info has no full code or lot data, so it is dropped from
			// the result instead of being given zero.
			if (infoTitoloSelezionabile==null) continue ;

			String codiceTitolo = infoTitoloSelezionabile.getCodiceCompleto() ;

			InfoCritiche ic = infoTitoloSelezionabile.getInfoCritiche() ;
			// A missing InfoCritiche counts the same as a blacklisted title, so the title ends
			// with a maximum of zero.
			boolean blkLst = (ic==null || ic.isTitoloInBlackList()) ;

			double ctvMaxTitolo = 0d ;

			// The exclusion set is matched on the full code from InfoTitoloSelezionabile, not on
			// getCodice, which is what keys the result map.
			if (richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceTitolo) || blkLst ) {

				//Lo imposto a 0 qualunque altro valore era messo precedentemente
				titolo.setCtvMassimo(ctvMaxTitolo) ;

			} else if (richiesta54.isAppropriatezza()) {

				//Se è un'appropriatezza l'iil (arrotondato ai lotti minimi) è il valore max allocabile

				ctvMaxTitolo = iil ;
				// determinaCtvMaxTitoloRispettanteLottiMinimi turns the raw amount into one that
				// fits the title's minimum lots. The unrounded value is kept only for logging.
				double ctvMaxTitoloArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo) ;

				titolo.setCtvMassimo(ctvMaxTitoloArrotondato) ;

			} else { 

				// Both adherence-type tests use equalsIgnoreCase, so a null tipoAderenza fails
				// them both and, for a non-professional client, leads to the adherence check.
				String tipoAderenza = richiesta54.getTipoAderenza() ;

				//se il cliente è professionale o l'aderenza è di mappatura o di soli bisogni il ctv Max lo setto all'iil e il ctv Min lo lascio com'è
				if (RichiestaSuitability.isClienteProfessionale(tipoCliente)  || "BS".equalsIgnoreCase(tipoAderenza) || "M".equalsIgnoreCase(tipoAderenza)) {

					ctvMaxTitolo = iil ;
					double ctvMaxTitoloArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo) ;

					titolo.setCtvMassimo(ctvMaxTitoloArrotondato) ;

					if (logger.isDebugEnabled()) {
						logger.debug("ESITO_SOLO_BISOGNI, MAPPATURA O CLIENTE PROFESSIONALE = "+iil) ;
					}
				} else { 

					//Esecuzione del check di Aderenza
					logger.debug("CHECK ADERENZA");

					// The band must be known before any algorithm runs, because every constraint
					// below reads its thresholds and algorithm code from the request.
					FasciaAderenza fasciaAd = this.detFasciaAd(richiesta54);
					if (fasciaAd == null) {
						// A null band is reported to GestoreErrori21 as error R43_3.
						GestoreErrori21.getInstance().generaEccezione("R43_3");
					}

					// With the selected portfolio's value stored here, the term helpers read fm
					// from the request and do not call getCtvPtf. The band is stored because the
					// C-term helpers take their thresholds from the request.
					richiesta54.setCtvPtfSelezionato(new Double(GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato())));
					richiesta54.setFasciaAderenza(fasciaAd);

					// This call also writes this title's x1 into the x1 map, which is read just
					// below.
					// A title without an asset allocation mapping has no terms: nothing new is allocable.
					ctvMaxTitolo = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitolo) == null ? 0 : this.calcolaCtvMax(richiesta54, codiceTitolo) ;

					if (logger.isDebugEnabled()) {
						logger.debug("ctvMaxPerAderenza pre lotti: "+codiceTitolo+": "+ctvMaxTitolo);
					}

					// Rounding happens before the x1 checks, so they compare the lot-rounded
					// amount.
					double ctvMaxTitoloArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo) ;

					// x1 comes from the map filled by the calcolaCtvMax run above, and a missing
					// entry counts as 0. A NaN x1, meaning no two distinct roots, fails every
					// comparison below, so it neither zeroes the maximum nor sets a minimum.
					Double ps = richiesta54.getX1Map().get(codiceTitolo); 
										
					double x1 = ps != null ? ps.doubleValue():0d;

					// A positive maximum below x1*iil is dropped to zero. Example: iil 10000 and
					// x1 0.2 give 2000, so a rounded maximum of 1500 becomes 0 while 2500 is kept.
					if (x1 > 0d && ctvMaxTitoloArrotondato < x1*iil && ctvMaxTitoloArrotondato > 0d) {
						ctvMaxTitoloArrotondato = 0d;
					}

					// The minimum is set only when x1 is in (0, 1] and the maximum is still
					// positive after the step above. With x1 0.2 and iil 10000 it is 2000;
					// otherwise the clone keeps whatever minimum it already had.
					if (x1 > 0d && x1 <=1d && ctvMaxTitoloArrotondato > 0d) {
						titolo.setCtvMinPerAderenza(x1*iil) ;
					}

					titolo.setCtvMassimo(ctvMaxTitoloArrotondato) ;						
				}

			}

			// The first line logs the unrounded value again under the "pre lotti" label. The
			// second shows the amount actually stored on the title.
			if (logger.isDebugEnabled()) {

				logger.debug("ctvMaxPerAderenza pre lotti: "+codiceTitolo+": "+ctvMaxTitolo);
				logger.debug("SIM_ADERENZA_21 "+titolo.getCodice()+" ctvMassimo: "+titolo.getCtvMassimo()) ;
			}

			titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo) ;
		}

		return titoloMassimoAllocabileMap ;

	}
	
	
	/**
	 * Takes the single-constraint path when GestorePPEUtils.isPtfVuotoOcc is true for the old
	 * portfolio; otherwise the band's algorithm decides. Every path stores the title's x1 in the
	 * request's x1 map before returning.
	 */
	private double calcolaCtvMax (Richiesta54 richiesta54, String codiceTitolo) throws RiskEngineException {

		if (isPtfOldVuotoOcc(richiesta54)) {

			logger.debug("Caso di monitoraggio o consulenza da ptf old vuoto");
			return this.calcolaCtvMaxNoOldCC(richiesta54, codiceTitolo);
		} else {

			logger.debug("Caso di ptf old non vuoto e movimentato");
			return this.calcolaCtvMaxAlg(richiesta54, codiceTitolo);
		}
	}
	
	/**
	 * The algorithm code is compared, ignoring case, against the four PPEVariablesI constants in
	 * order. An unmatched code is reported as R43_4 and, if that call returns, yields 0.
	 */
	private double calcolaCtvMaxAlg(Richiesta54 richiesta54, String codiceTitolo) throws RiskEngineException {

		FasciaAderenza fasciaAd = richiesta54.getFasciaAderenza();
		String algoritmo = fasciaAd.getAlgoritmoAderenza();

		boolean alg1 = PPEVariablesI.COD_ALG_1_FASCIA_AD.getValue().equalsIgnoreCase(algoritmo);
		boolean alg2 = PPEVariablesI.COD_ALG_2_FASCIA_AD.getValue().equalsIgnoreCase(algoritmo);
		boolean alg3 = PPEVariablesI.COD_ALG_3_FASCIA_AD.getValue().equalsIgnoreCase(algoritmo);
		boolean alg4 = PPEVariablesI.COD_ALG_4_FASCIA_AD.getValue().equalsIgnoreCase(algoritmo);

		if (alg1) {
			logger.debug("Algoritmo 1");
			return this.calcolaCtvMaxAlg1(richiesta54, codiceTitolo);

		} else if (alg2) {
			logger.debug("Algoritmo 2");
			return this.calcolaCtvMaxAlg2(richiesta54, codiceTitolo);

		} else if (alg3) {
			logger.debug("Algoritmo 3");	  	
			return this.calcolaCtvMaxAlg3(richiesta54, codiceTitolo);

		} else if (alg4) {
			logger.debug("Algoritmo 4");
			return this.calcolaCtvMaxAlg4(richiesta54, codiceTitolo);

		} else {
			GestoreErrori21.getInstance().generaEccezione("R43_4");
		}

		return 0d;
	}


	/**
	 * One constraint, built on the original model portfolio with the band's sogliaRossa as minimum
	 * adherence. x1 is stored even when it is NaN.
	 */
	private double calcolaCtvMaxNoOldCC(Richiesta54 richiesta54, String codiceTitolo) throws RiskEngineException {

		double a = this.getTermineAnoOldCC(richiesta54, codiceTitolo);
		logger.debug("termine a: "+codiceTitolo+": "+a);

		double b = this.getTermineBnoOldCC(richiesta54, codiceTitolo);
		logger.debug("termine b: "+codiceTitolo+": "+b);

		double c = this.getTermineCnoOldCC(richiesta54);
		logger.debug("termine c: "+codiceTitolo+": "+c);

		double x1 = this.getPrimaSoluzione6(a, b, c);
		logger.debug("x1: "+codiceTitolo+": "+x1);

		//MI SALVO LA X1 DEL TITOLO
		richiesta54.getX1Map().put(codiceTitolo, x1);


		double x2 = this.getSecondaSoluzione6(a, b, c);
		logger.debug("x2: "+codiceTitolo+": "+x2);

		double f = this.determinaVerticeParabola(a, b, c);

		return this.calcolaCtvMax(richiesta54.getImportoInvestibileLibero(), a, b, c, x1, x2, f);
	}

	
	/**
	 * Two constraints. The first uses the original model with the old portfolio's adherence as
	 * floor; the second uses the improving model with sogliaMigliorativa. The smaller maximum is
	 * returned, a tie goes to the first, and the x1 of the chosen constraint is stored.
	 */
	private double calcolaCtvMaxAlg1(Richiesta54 richiesta54, String codiceTitolo) throws RiskEngineException {

		double iil = richiesta54.getImportoInvestibileLibero();

		double a1 = this.getTermineAalg1_1(richiesta54, codiceTitolo);
		logger.debug("termine a1 "+codiceTitolo+": "+a1);

		double b1 = this.getTermineBalg1_1(richiesta54, codiceTitolo);
		logger.debug("termine b1 "+codiceTitolo+": "+b1);

		double c1 = this.getTermineCalg1_1(richiesta54);
		logger.debug("termine c1 "+codiceTitolo+": "+c1);

		double x1_1 = this.getPrimaSoluzione6(a1, b1, c1);
		logger.debug("x1_1: "+codiceTitolo+": "+x1_1);

		double x2_1 = this.getSecondaSoluzione6(a1, b1, c1);
		logger.debug("x2_1: "+codiceTitolo+": "+x2_1);

		double f1 = this.determinaVerticeParabola(a1, b1, c1);

		double ctvMaxRc1 = this.calcolaCtvMax(iil, a1, b1, c1, x1_1, x2_1, f1);

		double a2 = this.getTermineAalg1_2(richiesta54, codiceTitolo);
		logger.debug("termine a2 "+codiceTitolo+": "+a2);

		double b2 = this.getTermineBalg1_2(richiesta54, codiceTitolo);
		logger.debug("termine b2 "+codiceTitolo+": "+b2);

		double c2 = this.getTermineCalg1_2(richiesta54);
		logger.debug("termine c2 "+codiceTitolo+": "+c2);

		double x1_2 = this.getPrimaSoluzione6(a2, b2, c2);
		logger.debug("x1_2: "+codiceTitolo+": "+x1_2);

		double x2_2 = this.getSecondaSoluzione6(a2, b2, c2);
		logger.debug("x2_2: "+codiceTitolo+": "+x2_2);

		double f2 = this.determinaVerticeParabola(a2, b2, c2);

		double ctvMaxRc2 = this.calcolaCtvMax(iil, a2, b2, c2, x1_2, x2_2, f2);

		logger.debug("ctvMaxRc1: "+ctvMaxRc1);
		logger.debug("ctvMaxRc2: "+ctvMaxRc2);

		// Example: maxima of 3000 and 5000 return 3000 and store x1_1.
		if (ctvMaxRc1 <= ctvMaxRc2) {

			//MI SALVO LA X1 DEL TITOLO
			richiesta54.getX1Map().put(codiceTitolo, x1_1);

			return ctvMaxRc1 ;

		} else {

			//MI SALVO LA X1 DEL TITOLO
			richiesta54.getX1Map().put(codiceTitolo, x1_2);

			return ctvMaxRc2 ;
		}
	}

	
	/**
	 * Three constraints. Rd1 uses the original model with the old adherence as floor. 2a uses the
	 * original model with max(old adherence minus decremento, sogliaAderenza). 2b uses the
	 * improving model with sogliaMigliorativa. The result is the larger of Rd1 and the smaller of
	 * 2a and 2b.
	 */
	private double calcolaCtvMaxAlg2(Richiesta54 richiesta54, String codiceTitolo) throws RiskEngineException {

		double iil = richiesta54.getImportoInvestibileLibero();

		double a1 = this.getTermineAalg2_1(richiesta54, codiceTitolo);
		logger.debug("termine a1 "+codiceTitolo+": "+a1);

		double b1 = this.getTermineBalg2_1(richiesta54, codiceTitolo);
		logger.debug("termine b1 "+codiceTitolo+": "+b1);

		double c1 = this.getTermineCalg2_1(richiesta54);
		logger.debug("termine c1 "+codiceTitolo+": "+c1);

		double x1_1 = this.getPrimaSoluzione6(a1, b1, c1);
		logger.debug("x1_1: "+codiceTitolo+": "+x1_1);

		double x2_1 = this.getSecondaSoluzione6(a1, b1, c1);
		logger.debug("x2_1: "+codiceTitolo+": "+x2_1);

		double f1 = this.determinaVerticeParabola(a1, b1, c1);

		double ctvMaxRd1 = this.calcolaCtvMax(iil, a1, b1, c1, x1_1, x2_1, f1);

		logger.debug("ctvMaxRd1: "+ctvMaxRd1);

		double ctvMaxRd2Min ;
		double x1_2min ;			

		double a2a = this.getTermineAalg2_2a(richiesta54, codiceTitolo);
		logger.debug("termine a2a "+codiceTitolo+": "+a2a);

		double b2a = this.getTermineBalg2_2a(richiesta54, codiceTitolo);
		logger.debug("termine b2a "+codiceTitolo+": "+b2a);

		double c2a = this.getTermineCalg2_2a(richiesta54);
		logger.debug("termine c2a "+codiceTitolo+": "+c2a);

		double x1_2a = this.getPrimaSoluzione6(a2a, b2a, c2a);
		logger.debug("x1_2a: "+codiceTitolo+": "+x1_2a);

		double x2_2a = this.getSecondaSoluzione6(a2a, b2a, c2a);
		logger.debug("x2_2a: "+codiceTitolo+": "+x2_2a);

		double f2a = this.determinaVerticeParabola(a2a, b2a, c2a);

		double ctvMaxRd2a = this.calcolaCtvMax(iil, a2a, b2a, c2a, x1_2a, x2_2a, f2a);

		logger.debug("ctvMaxRd2a: "+ctvMaxRd2a);

		double a2b = this.getTermineAalg2_2b(richiesta54, codiceTitolo);
		logger.debug("termine a2b "+codiceTitolo+": "+a2b);

		double b2b = this.getTermineBalg2_2b(richiesta54, codiceTitolo);
		logger.debug("termine b2b "+codiceTitolo+": "+b2b);

		double c2b = this.getTermineCalg2_2b(richiesta54);
		logger.debug("termine c2b "+codiceTitolo+": "+c2b);

		double x1_2b = this.getPrimaSoluzione6(a2b, b2b, c2b);
		logger.debug("x1_2b: "+codiceTitolo+": "+x1_2b);

		double x2_2b = this.getSecondaSoluzione6(a2b, b2b, c2b);
		logger.debug("x2_2b: "+codiceTitolo+": "+x2_2b);

		double f2b = this.determinaVerticeParabola(a2b, b2b, c2b);

		double ctvMaxRd2b = this.calcolaCtvMax(iil, a2b, b2b, c2b, x1_2b, x2_2b, f2b);

		logger.debug("ctvMaxRd2b: "+ctvMaxRd2b);

		// A tie between 2a and 2b goes to 2a, along with its x1.
		if (ctvMaxRd2a <= ctvMaxRd2b) {

			ctvMaxRd2Min = ctvMaxRd2a;
			x1_2min = x1_2a;

		} else {

			ctvMaxRd2Min = ctvMaxRd2b;
			x1_2min = x1_2b;
		}

		// Example: Rd1 2000, Rd2a 4000 and Rd2b 3000 give a minimum of 3000, which beats 2000, so
		// 3000 and x1_2b are kept. A tie keeps Rd1.
		if (ctvMaxRd1 >= ctvMaxRd2Min) {

			//MI SALVO LA X1 DEL TITOLO
			richiesta54.getX1Map().put(codiceTitolo, x1_1);

			return ctvMaxRd1 ;

		} else {

			//MI SALVO LA X1 MINIMA DEL TITOLO
			richiesta54.getX1Map().put(codiceTitolo, x1_2min);

			return ctvMaxRd2Min ;
		}
	}
	
	
	/**
	 * Two constraints, both on the original model. One has the old adherence as floor; the other
	 * has max(old adherence minus decremento, sogliaAderenza). The larger maximum wins, a tie goes
	 * to the first, and its x1 is stored.
	 */
	private double calcolaCtvMaxAlg3(Richiesta54 richiesta54, String codiceTitolo) throws RiskEngineException {

		double iil = richiesta54.getImportoInvestibileLibero();

		double a1 = this.getTermineAalg3_1(richiesta54, codiceTitolo);
		logger.debug("termine a1 "+codiceTitolo+": "+a1);

		double b1 = this.getTermineBalg3_1(richiesta54, codiceTitolo);
		logger.debug("termine b1 "+codiceTitolo+": "+b1);

		double c1 = this.getTermineCalg3_1(richiesta54);
		logger.debug("termine c1 "+codiceTitolo+": "+c1);

		double x1_1 = this.getPrimaSoluzione6(a1, b1, c1);
		logger.debug("x1_1: "+codiceTitolo+": "+x1_1);

		double x2_1 = this.getSecondaSoluzione6(a1, b1, c1);
		logger.debug("x2_1: "+codiceTitolo+": "+x2_1);

		double f1 = this.determinaVerticeParabola(a1, b1, c1);

		double ctvMaxRe1 = this.calcolaCtvMax(iil, a1, b1, c1, x1_1, x2_1, f1);

		logger.debug("ctvMaxRe1: "+ctvMaxRe1);

		double a2 = this.getTermineAalg3_2(richiesta54, codiceTitolo);
		logger.debug("termine a2 "+codiceTitolo+": "+a2);

		double b2 = this.getTermineBalg3_2(richiesta54, codiceTitolo);
		logger.debug("termine b2 "+codiceTitolo+": "+b2);

		double c2 = this.getTermineCalg3_2(richiesta54);
		logger.debug("termine c2 "+codiceTitolo+": "+c2);

		double x1_2 = this.getPrimaSoluzione6(a2, b2, c2);
		logger.debug("x1_2: "+codiceTitolo+": "+x1_2);

		double x2_2 = this.getSecondaSoluzione6(a2, b2, c2);
		logger.debug("x2_2: "+codiceTitolo+": "+x2_2);

		double f2 = this.determinaVerticeParabola(a2, b2, c2);

		double ctvMaxRe2 = this.calcolaCtvMax(iil, a2, b2, c2, x1_2, x2_2, f2);

		logger.debug("ctvMaxRe2: "+ctvMaxRe2);

		if (ctvMaxRe1 >= ctvMaxRe2) {

			//MI SALVO LA X1 DEL TITOLO
			richiesta54.getX1Map().put(codiceTitolo, x1_1);

			return ctvMaxRe1 ;

		} else {

			//MI SALVO LA X1 DEL TITOLO
			richiesta54.getX1Map().put(codiceTitolo, x1_2);

			return ctvMaxRe2 ;
		}
	}

	
	/**
	 * A single constraint on the original model, with floor max(old adherence minus decremento,
	 * sogliaAderenza). Its x1 is always stored, even when it is NaN.
	 */
	private double calcolaCtvMaxAlg4(Richiesta54 richiesta54, String codiceTitolo) throws RiskEngineException {

		double iil = richiesta54.getImportoInvestibileLibero();

		double a1 = this.getTermineAalg4_1(richiesta54, codiceTitolo);
		logger.debug("termine a1 "+codiceTitolo+": "+a1);

		double b1 = this.getTermineBalg4_1(richiesta54, codiceTitolo);
		logger.debug("termine b1 "+codiceTitolo+": "+b1);

		double c1 = this.getTermineCalg4_1(richiesta54);
		logger.debug("termine c1 "+codiceTitolo+": "+c1);

		double x1_1 = this.getPrimaSoluzione6(a1, b1, c1);
		logger.debug("x1_1: "+codiceTitolo+": "+x1_1);

		double x2_1 = this.getSecondaSoluzione6(a1, b1, c1);
		logger.debug("x2_1: "+codiceTitolo+": "+x2_1);

		double f1 = this.determinaVerticeParabola(a1, b1, c1);

		double ctvMaxRe1 = this.calcolaCtvMax(iil, a1, b1, c1, x1_1, x2_1, f1);

		logger.debug("ctvMaxRe1: "+ctvMaxRe1);

		//MI SALVO LA X1 DEL TITOLO
		richiesta54.getX1Map().put(codiceTitolo, x1_1);

		return ctvMaxRe1 ;			

	}
	
	
	/**
	 * Quadratic coefficient a = w'Vw, where w = mEuro - yPerc*iil and V is the var-cov matrix of
	 * real returns. new Matrix(array, length) builds a column vector, so the product is 1x1 and
	 * get(0, 0) extracts it. Vector lengths must match V's dimension, or Jama throws
	 * IllegalArgumentException.
	 */
	private double getTermineA (double[] yPerc, double[] mEuro, double iil) {

		double[][] varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali() ;

		Matrix mEuroM = new Matrix (mEuro,mEuro.length);
		Matrix varCovMatrixM = new Matrix (varCovMatrix);
		Matrix yPercM = new Matrix (yPerc,yPerc.length);

		Matrix m2 = mEuroM.minus(yPercM.times(iil));
		
		return m2.transpose().times(varCovMatrixM).times(m2).get(0, 0);
	}

	/**
	 * Linear coefficient b = 2u'Vw, where u = xEuro - yPerc*fm and w is as in getTermineA. For
	 * symmetric V, (u + t*w)'V(u + t*w) - tevLimite*ii^2 expands to a*t^2 + b*t + c, where t
	 * scales the title's mapping on iil.
	 */
	private double getTermineB (double[] yPerc, double[] xEuro, double fm, double[] mEuro, double iil) {

		double[][] varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali() ;

		Matrix xEuroM = new Matrix (xEuro,xEuro.length);
		Matrix yPercM = new Matrix (yPerc,yPerc.length);
		Matrix varCovMatrixM = new Matrix (varCovMatrix);
		Matrix mEuroM = new Matrix (mEuro,mEuro.length);

		Matrix m1 = xEuroM.minus(yPercM.times(fm));
		Matrix m2 = mEuroM.minus(yPercM.times(iil));
		
		return 2*m1.transpose().times(varCovMatrixM).times(m2).get(0, 0);
	}

	
	/**
	 * Constant term c = u'Vu - tevLimite*ii^2, where ii is the investable amount from
	 * ParametriPicking, not iil. A c of zero or below means t = 0 already keeps the quadratic at
	 * or below zero.
	 */
	private double getTermineC (double[] yPerc, double tevLimite, double[] xEuro, double fm, double ii) {

		double[][] varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali() ;

		Matrix varCovMatrixM = new Matrix (varCovMatrix);
		Matrix xEuroM = new Matrix (xEuro,xEuro.length);
		Matrix yPercM = new Matrix (yPerc,yPerc.length);

		Matrix m1 = xEuroM.minus(yPercM.times(fm));

		return m1.transpose().times(varCovMatrixM).times(m1).get(0, 0) - tevLimite * Math.pow(ii, 2.0);
	}

	
	/**
	 * All term helpers share one shape. A and B depend only on which model portfolio is used,
	 * original or improving; C also depends on the minimum adherence passed to determinaTEVlimite.
	 * Every mapping is read through a cache on the request.
	 */
	private double getTermineAnoOldCC ( Richiesta54 richiesta54, String codiceTitoloNew ) throws RiskEngineException {

		double[] yPerc = this.determinaMappaturaPtfModelloOriginalePerc(richiesta54) ;
		double[] mEuro = this.determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);

		return this.getTermineA(yPerc, mEuro, richiesta54.getImportoInvestibileLibero()) ;
	}

	private double getTermineBnoOldCC ( Richiesta54 richiesta54, String codiceTitoloNew ) throws RiskEngineException {
		
		double[] yPerc = this.determinaMappaturaPtfModelloOriginalePerc(richiesta54) ;
		double[] xEuro = this.determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54) ;

		// fm falls back to GestorePortafogliSE.getCtvPtf only when the request holds no value.
		// eseguiSimulazione sets that value before these helpers run.
		Double ctvPtfSel = richiesta54.getCtvPtfSelezionato() ;
		double fm = ctvPtfSel!=null?ctvPtfSel.doubleValue():GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()) ;

		double[] mEuro = this.determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);

		return this.getTermineB(yPerc, xEuro, fm, mEuro, richiesta54.getImportoInvestibileLibero()) ;
	}

	private double getTermineCnoOldCC ( Richiesta54 richiesta54 ) throws RiskEngineException {
		
		double[] yPerc = this.determinaMappaturaPtfModelloOriginalePerc(richiesta54) ;
		// The band's sogliaRossa is the floor used for the single-constraint path.
		double minAderenzaPerc = richiesta54.getFasciaAderenza().getSogliaRossa() ; 
		double tevLimite = this.determinaTEVlimite(richiesta54,minAderenzaPerc) ;
		double[] xEuro = this.determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54) ;

		Double ctvPtfSel = richiesta54.getCtvPtfSelezionato() ;
		double fm = ctvPtfSel!=null?ctvPtfSel.doubleValue():GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()) ;
		
		return this.getTermineC(yPerc, tevLimite, xEuro, fm, richiesta54.getParametriPicking().getImportoInvestibile()) ;
	}
	
	private double getTermineAalg1_1 ( Richiesta54 richiesta54, String codiceTitoloNew ) throws RiskEngineException {

		double[] yPerc = this.determinaMappaturaPtfModelloOriginalePerc(richiesta54) ;
		double[] mEuro = this.determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);

		return this.getTermineA(yPerc, mEuro, richiesta54.getImportoInvestibileLibero()) ;

	}

	
	private double getTermineBalg1_1 ( Richiesta54 richiesta54, String codiceTitoloNew ) throws RiskEngineException {

		double[] yPerc = this.determinaMappaturaPtfModelloOriginalePerc(richiesta54) ;
		double[] xEuro = this.determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54) ;

		Double ctvPtfSel = richiesta54.getCtvPtfSelezionato() ;
		double fm = ctvPtfSel!=null?ctvPtfSel.doubleValue():GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()) ;

		double[] mEuro = this.determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);

		return this.getTermineB(yPerc, xEuro, fm, mEuro, richiesta54.getImportoInvestibileLibero()) ;
	}
	

	private double getTermineCalg1_1 ( Richiesta54 richiesta54 ) throws RiskEngineException {

		double[] yPerc = this.determinaMappaturaPtfModelloOriginalePerc(richiesta54) ;
		// The floor is the old portfolio's own adherence, computed once and cached by
		// getAderenzaPtfOld.
		double aderenzaOld = getAderenzaPtfOld(richiesta54) ;
		double minAderenzaPerc = aderenzaOld ;
		double tevLimite = this.determinaTEVlimite(richiesta54,minAderenzaPerc) ;
		double[] xEuro = this.determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54) ;

		Double ctvPtfSel = richiesta54.getCtvPtfSelezionato() ;
		double fm = ctvPtfSel!=null?ctvPtfSel.doubleValue():GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()) ;

		return this.getTermineC(yPerc, tevLimite, xEuro, fm, richiesta54.getParametriPicking().getImportoInvestibile()) ;

	}
	
	
	private double getTermineAalg1_2 ( Richiesta54 richiesta54, String codiceTitoloNew ) throws RiskEngineException {

		double[] yPerc = this.determinaMappaturaPtfModelloMiglPerc(richiesta54) ;
		double[] mEuro = this.determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);

		return this.getTermineA(yPerc, mEuro, richiesta54.getImportoInvestibileLibero()) ;

	}


	private double getTermineBalg1_2 ( Richiesta54 richiesta54, String codiceTitoloNew ) throws RiskEngineException {

		double[] yPerc = this.determinaMappaturaPtfModelloMiglPerc(richiesta54) ;
		double[] xEuro = this.determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54) ;

		Double ctvPtfSel = richiesta54.getCtvPtfSelezionato() ;
		double fm = ctvPtfSel!=null?ctvPtfSel.doubleValue():GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()) ;

		double[] mEuro = this.determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);

		return this.getTermineB(yPerc, xEuro, fm, mEuro, richiesta54.getImportoInvestibileLibero()) ;
	}
	

	private double getTermineCalg1_2 ( Richiesta54 richiesta54 ) throws RiskEngineException {

		double[] yPerc = this.determinaMappaturaPtfModelloMiglPerc(richiesta54) ;
		// The improving model is paired with the band's sogliaMigliorativa as floor.
		double minAderenzaPerc = richiesta54.getFasciaAderenza().getSogliaMigliorativa() ; 
		double tevLimite = this.determinaTEVlimite(richiesta54,minAderenzaPerc) ;
		double[] xEuro = this.determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54) ;

		Double ctvPtfSel = richiesta54.getCtvPtfSelezionato() ;
		double fm = ctvPtfSel!=null?ctvPtfSel.doubleValue():GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()) ;

		return this.getTermineC(yPerc, tevLimite, xEuro, fm, richiesta54.getParametriPicking().getImportoInvestibile()) ;

	}
	

	private double getTermineAalg2_1 ( Richiesta54 richiesta54, String codiceTitoloNew ) throws RiskEngineException {

		double[] yPerc = this.determinaMappaturaPtfModelloOriginalePerc(richiesta54) ;
		double[] mEuro = this.determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);

		return this.getTermineA(yPerc, mEuro, richiesta54.getImportoInvestibileLibero()) ;

	}

	
	private double getTermineBalg2_1 ( Richiesta54 richiesta54, String codiceTitoloNew ) throws RiskEngineException {

		double[] yPerc = this.determinaMappaturaPtfModelloOriginalePerc(richiesta54) ;
		double[] xEuro = this.determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54) ;

		Double ctvPtfSel = richiesta54.getCtvPtfSelezionato() ;
		double fm = ctvPtfSel!=null?ctvPtfSel.doubleValue():GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()) ;

		double[] mEuro = this.determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);

		return this.getTermineB(yPerc, xEuro, fm, mEuro, richiesta54.getImportoInvestibileLibero()) ;
	}
	

	private double getTermineCalg2_1 ( Richiesta54 richiesta54 ) throws RiskEngineException {

		double[] yPerc = this.determinaMappaturaPtfModelloOriginalePerc(richiesta54) ;
		double aderenzaOld = getAderenzaPtfOld(richiesta54) ;
		double minAderenzaPerc = aderenzaOld ;
		double tevLimite = this.determinaTEVlimite(richiesta54,minAderenzaPerc) ;
		double[] xEuro = this.determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54) ;

		Double ctvPtfSel = richiesta54.getCtvPtfSelezionato() ;
		double fm = ctvPtfSel!=null?ctvPtfSel.doubleValue():GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()) ;

		return this.getTermineC(yPerc, tevLimite, xEuro, fm, richiesta54.getParametriPicking().getImportoInvestibile()) ;

	}
	

	private double getTermineAalg2_2a ( Richiesta54 richiesta54, String codiceTitoloNew ) throws RiskEngineException {

		double[] yPerc = this.determinaMappaturaPtfModelloOriginalePerc(richiesta54) ;
		double[] mEuro = this.determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);

		return this.getTermineA(yPerc, mEuro, richiesta54.getImportoInvestibileLibero()) ;

	}


	private double getTermineBalg2_2a ( Richiesta54 richiesta54, String codiceTitoloNew ) throws RiskEngineException {

		double[] yPerc = this.determinaMappaturaPtfModelloOriginalePerc(richiesta54) ;
		double[] xEuro = this.determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54) ;

		Double ctvPtfSel = richiesta54.getCtvPtfSelezionato() ;
		double fm = ctvPtfSel!=null?ctvPtfSel.doubleValue():GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()) ;

		double[] mEuro = this.determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);

		return this.getTermineB(yPerc, xEuro, fm, mEuro, richiesta54.getImportoInvestibileLibero()) ;
	}
	

	private double getTermineCalg2_2a ( Richiesta54 richiesta54 ) throws RiskEngineException {

		double[] yPerc = this.determinaMappaturaPtfModelloOriginalePerc(richiesta54) ;
		double aderenzaOld = getAderenzaPtfOld(richiesta54) ;
		FasciaAderenza fasciaAd = richiesta54.getFasciaAderenza();
		double soglia = fasciaAd.getSogliaAderenza();
		double decrMax = fasciaAd.getDecremento();
		// The floor falls from the old adherence by at most decremento but never below
		// sogliaAderenza. Example: old 0.85, decremento 0.1 and soglia 0.8 give max(0.75, 0.8) =
		// 0.8.
		double minAderenzaPerc = Math.max((aderenzaOld-decrMax), soglia) ; 
		double tevLimite = this.determinaTEVlimite(richiesta54,minAderenzaPerc) ;
		double[] xEuro = this.determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54) ;

		Double ctvPtfSel = richiesta54.getCtvPtfSelezionato() ;
		double fm = ctvPtfSel!=null?ctvPtfSel.doubleValue():GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()) ;

		return this.getTermineC(yPerc, tevLimite, xEuro, fm, richiesta54.getParametriPicking().getImportoInvestibile()) ;

	}
	

	private double getTermineAalg2_2b ( Richiesta54 richiesta54, String codiceTitoloNew ) throws RiskEngineException {

		double[] yPerc = this.determinaMappaturaPtfModelloMiglPerc(richiesta54) ;
		double[] mEuro = this.determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);

		return this.getTermineA(yPerc, mEuro, richiesta54.getImportoInvestibileLibero()) ;

	}


	private double getTermineBalg2_2b ( Richiesta54 richiesta54, String codiceTitoloNew ) throws RiskEngineException {

		double[] yPerc = this.determinaMappaturaPtfModelloMiglPerc(richiesta54) ;
		double[] xEuro = this.determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54) ;

		Double ctvPtfSel = richiesta54.getCtvPtfSelezionato() ;
		double fm = ctvPtfSel!=null?ctvPtfSel.doubleValue():GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()) ;

		double[] mEuro = this.determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);

		return this.getTermineB(yPerc, xEuro, fm, mEuro, richiesta54.getImportoInvestibileLibero()) ;
	}
	

	private double getTermineCalg2_2b ( Richiesta54 richiesta54 ) throws RiskEngineException {

		double[] yPerc = this.determinaMappaturaPtfModelloMiglPerc(richiesta54) ;
		double minAderenzaPerc = richiesta54.getFasciaAderenza().getSogliaMigliorativa() ; 
		double tevLimite = this.determinaTEVlimite(richiesta54,minAderenzaPerc) ;
		double[] xEuro = this.determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54) ;

		Double ctvPtfSel = richiesta54.getCtvPtfSelezionato() ;
		double fm = ctvPtfSel!=null?ctvPtfSel.doubleValue():GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()) ;

		return this.getTermineC(yPerc, tevLimite, xEuro, fm, richiesta54.getParametriPicking().getImportoInvestibile()) ;

	}
	

	private double getTermineAalg3_1 ( Richiesta54 richiesta54, String codiceTitoloNew ) throws RiskEngineException {

		double[] yPerc = this.determinaMappaturaPtfModelloOriginalePerc(richiesta54) ;
		double[] mEuro = this.determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);

		return this.getTermineA(yPerc, mEuro, richiesta54.getImportoInvestibileLibero()) ;

	}

	
	private double getTermineBalg3_1 ( Richiesta54 richiesta54, String codiceTitoloNew ) throws RiskEngineException {

		double[] yPerc = this.determinaMappaturaPtfModelloOriginalePerc(richiesta54) ;
		double[] xEuro = this.determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54) ;

		Double ctvPtfSel = richiesta54.getCtvPtfSelezionato() ;
		double fm = ctvPtfSel!=null?ctvPtfSel.doubleValue():GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()) ;

		double[] mEuro = this.determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);

		return this.getTermineB(yPerc, xEuro, fm, mEuro, richiesta54.getImportoInvestibileLibero()) ;
	}
	

	private double getTermineCalg3_1 ( Richiesta54 richiesta54 ) throws RiskEngineException {

		double[] yPerc = this.determinaMappaturaPtfModelloOriginalePerc(richiesta54) ;
		double aderenzaOld = getAderenzaPtfOld(richiesta54) ;
		double minAderenzaPerc = aderenzaOld ;
		double tevLimite = this.determinaTEVlimite(richiesta54,minAderenzaPerc) ;
		double[] xEuro = this.determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54) ;

		Double ctvPtfSel = richiesta54.getCtvPtfSelezionato() ;
		double fm = ctvPtfSel!=null?ctvPtfSel.doubleValue():GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()) ;

		return this.getTermineC(yPerc, tevLimite, xEuro, fm, richiesta54.getParametriPicking().getImportoInvestibile()) ;

	}
	

	private double getTermineAalg3_2 ( Richiesta54 richiesta54, String codiceTitoloNew ) throws RiskEngineException {

		double[] yPerc = this.determinaMappaturaPtfModelloOriginalePerc(richiesta54) ;
		double[] mEuro = this.determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);

		return this.getTermineA(yPerc, mEuro, richiesta54.getImportoInvestibileLibero()) ;
	}
	

	private double getTermineAalg4_1 ( Richiesta54 richiesta54, String codiceTitoloNew ) throws RiskEngineException {

		double[] yPerc = this.determinaMappaturaPtfModelloOriginalePerc(richiesta54) ;
		double[] mEuro = this.determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);

		return this.getTermineA(yPerc, mEuro, richiesta54.getImportoInvestibileLibero()) ;
	}

	private double getTermineBalg3_2 ( Richiesta54 richiesta54, String codiceTitoloNew ) throws RiskEngineException {

		double[] yPerc = this.determinaMappaturaPtfModelloOriginalePerc(richiesta54) ;
		double[] xEuro = this.determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54) ;

		Double ctvPtfSel = richiesta54.getCtvPtfSelezionato() ;
		double fm = ctvPtfSel!=null?ctvPtfSel.doubleValue():GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()) ;

		double[] mEuro = this.determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);

		return this.getTermineB(yPerc, xEuro, fm, mEuro, richiesta54.getImportoInvestibileLibero()) ;
	}
	

	private double getTermineBalg4_1 ( Richiesta54 richiesta54, String codiceTitoloNew ) throws RiskEngineException {

		double[] yPerc = this.determinaMappaturaPtfModelloOriginalePerc(richiesta54) ;
		double[] xEuro = this.determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54) ;

		Double ctvPtfSel = richiesta54.getCtvPtfSelezionato() ;
		double fm = ctvPtfSel!=null?ctvPtfSel.doubleValue():GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()) ;

		double[] mEuro = this.determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);

		return this.getTermineB(yPerc, xEuro, fm, mEuro, richiesta54.getImportoInvestibileLibero()) ;
	}
	

	private double getTermineCalg3_2 ( Richiesta54 richiesta54 ) throws RiskEngineException {

		double[] yPerc = this.determinaMappaturaPtfModelloOriginalePerc(richiesta54) ;
		double aderenzaOld = getAderenzaPtfOld(richiesta54) ;
		FasciaAderenza fasciaAd = richiesta54.getFasciaAderenza();
		double soglia = fasciaAd.getSogliaAderenza();
		double decrMax = fasciaAd.getDecremento();
		// Same floor rule as getTermineCalg2_2a: old adherence minus decremento, bounded below by
		// sogliaAderenza.
		double minAderenzaPerc = Math.max((aderenzaOld-decrMax), soglia) ; 
		double tevLimite = this.determinaTEVlimite(richiesta54,minAderenzaPerc) ;
		double[] xEuro = this.determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54) ;

		Double ctvPtfSel = richiesta54.getCtvPtfSelezionato() ;
		double fm = ctvPtfSel!=null?ctvPtfSel.doubleValue():GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()) ;

		return this.getTermineC(yPerc, tevLimite, xEuro, fm, richiesta54.getParametriPicking().getImportoInvestibile()) ;

	}

	private double getTermineCalg4_1 ( Richiesta54 richiesta54 ) throws RiskEngineException {

		double[] yPerc = this.determinaMappaturaPtfModelloOriginalePerc(richiesta54) ;
		double aderenzaOld = getAderenzaPtfOld(richiesta54) ;
		FasciaAderenza fasciaAd = richiesta54.getFasciaAderenza();
		double soglia = fasciaAd.getSogliaAderenza();
		double decrMax = fasciaAd.getDecremento();
		// Same floor rule as getTermineCalg2_2a, here for the single constraint of algorithm 4.
		double minAderenzaPerc = Math.max((aderenzaOld-decrMax), soglia) ; 
		double tevLimite = this.determinaTEVlimite(richiesta54,minAderenzaPerc) ;
		double[] xEuro = this.determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54) ;

		Double ctvPtfSel = richiesta54.getCtvPtfSelezionato() ;
		double fm = ctvPtfSel!=null?ctvPtfSel.doubleValue():GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()) ;

		return this.getTermineC(yPerc, tevLimite, xEuro, fm, richiesta54.getParametriPicking().getImportoInvestibile()) ;

	}
	
	/**
	 * The cached value is returned when present. Otherwise the old portfolio's asset allocation is
	 * compared with the model's, and the result is cached so that detFasciaAd and every C-term
	 * helper share one value.
	 */
	private double getAderenzaPtfOld (Richiesta54 richiesta54) throws RiskEngineException {

		Double aderenzaPtfOld = richiesta54.getAderenzaPtfOld() ;

		if ( aderenzaPtfOld != null ) { return aderenzaPtfOld.doubleValue() ; }

		AssetAllocation assetAllocationPtfOld = GestoreAssetAllocationPPEAbstract.getInstance().creaAssetAllocationPAAPerPtf(richiesta54.getPtfOld()) ;

		if (logger.isDebugEnabled() && assetAllocationPtfOld != null && assetAllocationPtfOld.getAssetAllocationItemList() != null) {

			logger.debug("Mappatura ptf old:");
			Iterator iterator = assetAllocationPtfOld.getAssetAllocationItemList().iterator();
			while (iterator.hasNext()) {
				AssetAllocationItemType aai = (AssetAllocationItemType)iterator.next();
				logger.debug(aai.getCodice() + ": " + aai.getPeso());
			}
		}

		PortafoglioModelloPPE ptfModello = richiesta54.getPtfModello() ;

		// The model's asset allocation here comes from GestoreAssetAllocationPPEAbstract, while
		// determinaMappaturaPtfModelloOriginalePerc uses GestoreAssetAllocationPPE.
		AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPEAbstract.getInstance().creaAssetAllocationPAAPerPtfModello(ptfModello) ;

		aderenzaPtfOld = new Double(this.getAderenza(assetAllocationPtfOld,assetAllocationPtfModello)) ;

		logger.debug("Aderenza ptf old: "+aderenzaPtfOld) ;

		richiesta54.setAderenzaPtfOld(aderenzaPtfOld) ;

		return aderenzaPtfOld ;

	}

	private double getAderenza (AssetAllocation aa1, AssetAllocation aa2) throws RiskEngineException {

		return GestoreAssetAllocationPPE.getInstance().getAderenza(aa1, aa2, null, 2) ;
	}


	private boolean isPtfOldVuotoOcc(Richiesta54 richiesta54) {
		return GestorePPEUtils.isPtfVuotoOcc(richiesta54.getPtfOld());	    
	}
	
	/**
	 * Bands come from the PPE parameters of the client's bank, keyed by MiFID service. With no
	 * parameters, a null collection is passed on.
	 */
	private FasciaAderenza detFasciaAd(Richiesta54 richiesta54) throws RiskEngineException {

		ParametriPPE param = GestorePPE.getInstance().getParametriPPE( richiesta54.getParametriMifid().getCodiceBanca() ) ;

		Collection<FasciaAderenza> fasceAderenza = null ;
		if (param != null) {

			fasceAderenza = param.getMs2fad().get(richiesta54.getParametriMifid().getServizio()) ;
		}

		// When isPtfVuotoOcc holds, the band is looked up by the default code with -1. Otherwise
		// it is looked up by the old adherence with 0, which also computes and caches that
		// adherence.
		if ( this.isPtfOldVuotoOcc(richiesta54) ) {

			return GestorePPEUtils.detFasciaAd( PPEVariablesI.COD_FASCIA_AD_DEFAULT.getValue(), -1d, fasceAderenza) ;
		}

		double aderenzaOld = getAderenzaPtfOld(richiesta54) ;
		return GestorePPEUtils.detFasciaAd(aderenzaOld, 0d, fasceAderenza) ;  	

	}

	/**
	 * Example: floor 0.8, limiteAD L and coefficient k give 0.2*L*k. A floor of 1 gives a zero
	 * limit, and a floor above 1 gives a negative one.
	 */
	private double determinaTEVlimite (Richiesta54 richiesta54, double minAderenzaPerc) throws RiskEngineException {

		return (1d - minAderenzaPerc)*this.determinaLimiteAderenza(richiesta54)*PAAEngineVariablesI.coeffMoltiplicatoreFloorAderenza.doubleValue() ;
	}

	/**
	 * Returns the smaller root of a*t^2 + b*t + c, or NaN when a is 0 or there are no two distinct
	 * real roots. The vertex value equals -delta/4a, so after the sign flip for negative a, "f <
	 * 0" holds exactly when delta > 0, and sqrt never sees a negative argument. Example: a 1, b
	 * -3, c 2 give f -0.25, delta 1 and roots 1 and 2, so the result is 1.
	 */
	private double getPrimaSoluzione6(double a, double b, double c) {

		double x1 = Double.NaN;
		if(a != 0d) {

			double f = 0d;
			f = this.determinaVerticeParabola(a, b, c);
			if(a < 0d) f = -f;
			if(f < 0d) {

				double delta = getDelta(a, b, c);
				double alpha1 = (-b - Math.sqrt(delta))/(2d * a);
				double alpha2 = (-b + Math.sqrt(delta))/(2d * a);
				x1 = Math.min(alpha1, alpha2);
			}
		}

		return x1;
	}

	/**
	 * Uses the same test as getPrimaSoluzione6 but returns the larger root: 2 in that example, NaN
	 * in the same cases.
	 */
	private double getSecondaSoluzione6(double a, double b, double c) {

		double x2 = Double.NaN;
		if(a != 0d) {

			double f = 0d;
			f = determinaVerticeParabola(a, b, c);
			if(a < 0d) f = -f;
			if(f < 0d) {

				double delta = getDelta(a, b, c);
				double alpha1 = (-b - Math.sqrt(delta))/(2d * a);
				double alpha2 = (-b + Math.sqrt(delta))/(2d * a);
				x2 = Math.max(alpha1, alpha2);

			} 
		}

		return x2;
	}

	/**
	 * Returns the parabola's value at its vertex, which is the minimum for positive a and the
	 * maximum for negative a. It is NaN when a is 0.
	 */
	private double determinaVerticeParabola(double a, double b, double c) {

		double verticeParabola = Double.NaN;
		if (a != 0d) {

			verticeParabola = c - Math.pow(b,2.0) / (4d * a);
		}

		return verticeParabola ;
	}


	private double getDelta(double a, double b, double c) {

		return Math.pow(b, 2.0) - 4d * a * c;
	}

	/**
	 * Turns the roots into a maximum amount, reading t in [0, 1] as the share of iil. Every empty
	 * branch leaves the result at 0.
	 */
	private double calcolaCtvMax(double iil, double a, double b, double c, double x1, double x2, double f) {

		double ctvMaxTitolo = 0d;
		if (a > 0d) {

			// For a > 0 the quadratic is at or below zero only between the roots, and f >= 0 means
			// no such interval exists. Otherwise x2 > x1, so the test reduces to x2 <= 0 or x1 >=
			// 1, both giving 0. Example: roots -0.5 and 0.4 with iil 10000 give 4000.
			if (f >= 0d || x2 * (1d - x1) * (x2 - x1) <= 0d) {


			} else {

				ctvMaxTitolo = Math.min(x2, 1d) * iil;
			}

		} else if (a == 0d) {

			// Linear case b*t + c. Zero comes from b = 0 with c > 0, b < 0 with root -c/b >= 1, or
			// b > 0 with c >= 0. The full iil comes from b <= 0 with c <= 0, or b < 0 with root
			// below 1. Only b > 0 with c < 0 reaches the last branch: b 4 and c -1 give 0.25*iil.
			if (b==0d && c>0d) {

			} else if (b<0d && (-(c/b)>=1d)) {

			} else if (b>0d && c >=0d) {

			} else if ((b<=0d && c<=0d) || (b<0d && (-c)/b<1d)) {

				ctvMaxTitolo = iil;

			} else {

				ctvMaxTitolo = Math.min((-c)/b, 1d)*iil;
			}

		} else { ////a<0

			// A NaN pair also passes this test, since NaN != NaN. Then f <= 0, because the
			// parabola never rises above zero, and the full iil is given.
			if(x1 != x2) {

				// With two real roots f > 0, so the full iil is given when both roots lie on the
				// same side of 1. Example: roots 0.3 and 0.6 give iil.
				if(f <= 0d || (x2-1d)*(x1-1d)>0d) {

					ctvMaxTitolo = iil;

				} else if(x1 <= 1d && x2 >= 1d) {

					// Example: roots 0.3 and 1.5 give 0.3*iil. A negative x1 is clamped to 0.
					ctvMaxTitolo = Math.max(0d, Math.min(x1, 1d)) * iil;

				} else {

					ctvMaxTitolo = Math.min(x2, 1d) * iil;

				}
			}
		}

		return ctvMaxTitolo;
	} 

	/**
	 * The result is cached per title code in the request's map. Otherwise the title's mapping code
	 * is looked up, and its asset allocation weights are scaled by iil and cached. With no asset
	 * allocation it returns null and caches nothing, so the lookup repeats on each call.
	 */
	private double [] determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew (Richiesta54 richiesta54, String codiceTitolo) {

		double [] maiilitNew = richiesta54.getMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNewMap().get(codiceTitolo) ;
		if (maiilitNew != null) {

			return maiilitNew ;
		}

		String codiceIsin = GestoreTitoli.getInstance().getCodiceMappatura(codiceTitolo) ;

		AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(codiceIsin, false) ;
		if (aa != null) {

			double [] pesiTitoloNew = aa.getPesiArrayPerCalcoloAderenza() ;
			double iil = richiesta54.getImportoInvestibileLibero() ;

			double [] mappaturaAssoluta = new double[pesiTitoloNew.length] ;
			for (int i=0;i<pesiTitoloNew.length;i++) {

				// Example: weights 0.6 and 0.4 with iil 10000 give 6000 and 4000.
				mappaturaAssoluta[i] = pesiTitoloNew[i]*iil ;
			}

			richiesta54.getMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNewMap().put(codiceTitolo,mappaturaAssoluta) ;

			return mappaturaAssoluta ;
		}

		return null ;
	}

	
	/**
	 * Cached once per request rather than per title, since it depends only on the selected
	 * portfolio and its value.
	 */
	private double [] determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato (Richiesta54 richiesta54) {

		double [] mappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato = richiesta54.getMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato() ;

		if (mappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato != null) {

			return mappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato ;
		}

		AssetAllocation assetAllocationPtfSelezionato = GestoreAssetAllocationPPEAbstract.getInstance().creaAssetAllocationPAAPerPtf(richiesta54.getPtfSelezionato()) ;

		if (logger.isDebugEnabled() && assetAllocationPtfSelezionato != null) {

			logger.debug("Asset Allocation Ptf Selezionato: ");
			Iterator iterator = assetAllocationPtfSelezionato.getAssetAllocationItem().iterator();
			while (iterator.hasNext()) {
				AssetAllocationItemType aai = (AssetAllocationItemType)iterator.next();
				logger.debug(aai.getCodice() + ": " + aai.getPeso());
			}
		}

		double [] pesiPtfSelezionato = assetAllocationPtfSelezionato.getPesiArrayPerCalcoloAderenza() ;

		Double ctvPtfSel = richiesta54.getCtvPtfSelezionato() ;
		double ctvPtfSelezionato = ctvPtfSel!=null?ctvPtfSel.doubleValue():GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()) ;

		double [] mappaturaAssoluta = new double[pesiPtfSelezionato.length] ;
		for (int i=0;i<pesiPtfSelezionato.length;i++) {

			// Each weight is scaled by the selected portfolio's value. Example: 0.5 and 0.5 of
			// 20000 give 10000 each.
			mappaturaAssoluta[i] = pesiPtfSelezionato[i] * ctvPtfSelezionato ;
		}

		richiesta54.setMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(mappaturaAssoluta) ;

		return mappaturaAssoluta ;
	}

	
	/**
	 * The original model's weights are cached on the request after the first build. yPerc
	 * therefore holds the same array for every title and constraint.
	 */
	private double [] determinaMappaturaPtfModelloOriginalePerc(Richiesta54 richiesta54) throws RiskEngineException {

		double [] mappaturaPtfModelloOriginalePerc = richiesta54.getMappaturaPtfModelloOriginalePerc() ;

		if (mappaturaPtfModelloOriginalePerc != null) {

			return mappaturaPtfModelloOriginalePerc ;
		}

		PortafoglioModelloPPE ptfModello = richiesta54.getPtfModello() ;

		AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtfModello(ptfModello) ;

		mappaturaPtfModelloOriginalePerc = assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza() ;

		richiesta54.setMappaturaPtfModelloOriginalePerc(mappaturaPtfModelloOriginalePerc);

		return mappaturaPtfModelloOriginalePerc ;
	}

	
	/**
	 * Same caching as the original model, but built from getPtfModelloMigliorativo. It is used by
	 * the second constraint of algorithm 1 and by 2b of algorithm 2.
	 */
	private double [] determinaMappaturaPtfModelloMiglPerc(Richiesta54 richiesta54) throws RiskEngineException {

		double [] mappaturaPtfModelloMiglPerc = richiesta54.getMappaturaPtfModelloMiglPerc() ;

		if (mappaturaPtfModelloMiglPerc != null) {

			return mappaturaPtfModelloMiglPerc ;
		}

		PortafoglioModelloPPE ptfModello = richiesta54.getPtfModelloMigliorativo();

		AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtfModello(ptfModello) ;

		if (logger.isDebugEnabled() && assetAllocationPtfModello != null && assetAllocationPtfModello.getAssetAllocationItemList() != null) {

			logger.debug("Ptf modello migliorativo:");
			Iterator iterator = assetAllocationPtfModello.getAssetAllocationItemList().iterator();
			while (iterator.hasNext()) {
				AssetAllocationItemType aai = (AssetAllocationItemType)iterator.next();
				logger.debug(aai.getCodice() + ": " + aai.getPeso());
			}
		}

		mappaturaPtfModelloMiglPerc = assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza() ;

		richiesta54.setMappaturaPtfModelloMiglPerc(mappaturaPtfModelloMiglPerc);

		return mappaturaPtfModelloMiglPerc ;

	}
	
	
	/**
	 * Returns limiteAD from the request when set. Otherwise it takes the value of
	 * prodottoArrayMatriceArrayTrasposto on the original model's weights and the var-cov matrix
	 * and caches it. Every determinaTEVlimite call scales this value.
	 */
	private double determinaLimiteAderenza (Richiesta54 richiesta54) throws RiskEngineException {

		Double limiteAD = richiesta54.getLimiteAD() ;
		if (limiteAD != null) {

			return limiteAD.doubleValue() ;
		}

		PortafoglioModelloPPE ptfModello = richiesta54.getPtfModello() ;

		AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtfModello(ptfModello) ;

		double [] pesiPtfModello = assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza() ;

		double [][] varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali() ;

		double prodottoPesiMatriceVarCovPesiTrasposto = GestoreAssetAllocationPPE.getInstance().prodottoArrayMatriceArrayTrasposto(pesiPtfModello, varCovMatrix) ;

		richiesta54.setLimiteAD(new Double(prodottoPesiMatriceVarCovPesiTrasposto)) ;

		return prodottoPesiMatriceVarCovPesiTrasposto ;	    
	}
	
	/**
	 * Returns the same text as the static constant codice.
	 */
	@Override
	public String getCodice() {

		return "SIM_ADERENZA_21" ;
	}

	@Override
	public int getEsito() {
		return 0 ; //non va usato esito.
	}
	
	public void setEsito(int esito) {

		this.esito = esito;  

	}

	public static final String codice = "SIM_ADERENZA_21"; 

}
