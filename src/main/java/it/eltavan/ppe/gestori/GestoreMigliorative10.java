/*
 * Narrows the list of candidate securities for a picking request, one risk dimension at a time:
 * market risk, credit risk, liquidity, GP market risk and concentration in complex products. The
 * riduciDominio methods filter a list whose elements are cast to TitoloPPE. Several of them first
 * call the matching isInSoglia method, which checks a test portfolio and records its outcome on
 * the Richiesta51. In the liquidity, GP and complex-product filters, a security with values in
 * getMvPtfO is kept and passed to updateVincoli with its in-threshold flag; without values it is
 * kept only if within threshold. riduciDominioPerConcentrazioneComplessa relies on
 * isInSogliaConcComplessi having stored the first failed complexity class just before it reads it.
 */
package it.eltavan.ppe.gestori;

import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.supplier.SupplierPPE;
import eltavan.riskEngine.rischio.Titolo;
import eltavan.riskEngine.rischio.supplier.GestoreRischio;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControlloCompleto;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo10;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.ControlloSuitabilityFactory;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.ControlloSuitabilityI;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloRischioCreditoSingolo10;
import eltavan.riskEngine.var.dataObject.Misure;
import eltavan.riskEngine.var.dataObject.Saldo;

/**
 *
 * Gestisce le migliorative per ridurre il dominio degli investibili nel processo
 *  di picking.
 *
 */
public class GestoreMigliorative10 extends GestoreMigliorative9 {

	private static final Logger logger = Logger.getLogger(GestoreMigliorative10.class);



	/* (non-Javadoc)
	 * @see it.eltavan.ppe.gestori.GestoreMigliorative9#riduciDominioPerRM(eltavan.riskEngine.ppe.model.Richiesta51, java.util.List)
	 */
	@Override
	public List<? extends TitoloType> riduciDominioPerRM(Richiesta51 richiesta51,
			List<? extends TitoloType> listaTitoli) {
		// Both branches return the input list unchanged, so the only effect beyond that is the
		// call to the inherited isInSogliaRM.
		if (isInSogliaRM(richiesta51)){
			return listaTitoli;
		}
		return listaTitoli;
	}

	/* (non-Javadoc)
	 * @see it.eltavan.ppe.gestori.GestoreMigliorative9#riduciDominioPerRC(eltavan.riskEngine.ppe.model.Richiesta51, java.util.List)
	 */
	@Override
	public List<? extends TitoloType> riduciDominioPerRC(Richiesta51 richiesta51,
			List<? extends TitoloType> listaTitoli) {

		List<TitoloPPE> nuovaListaTitoli = new ArrayList<TitoloPPE>();
		ControlloSuitabilityFactory.getInstance().getControllo("RCS_10");

		// The limit is the per-security credit-risk threshold plus its tolerance, e.g. 2 + 0.5 =
		// 2.5. If no "RCS_10" control is registered it stays 0, so only securities with a positive
		// minimum percentage or an expected loss of at most zero pass.
		double sogliaRcTitoloConTolleranza = 0d;
		ControlloSuitabilityI controllo  = ControlloSuitabilityFactory.getInstance().getControllo("RCS_10");
		if (controllo!=null){
			sogliaRcTitoloConTolleranza+=((ControlloRischioCreditoSingolo10)controllo).getSogliaRCSingoloTitolo(richiesta51);
			sogliaRcTitoloConTolleranza+=((ControlloRischioCreditoSingolo10)controllo).getSogliaRCTolleranzaSingoloTitolo(richiesta51);
		}

		for (final Iterator iterator = listaTitoli.iterator(); iterator.hasNext();) {
			TitoloPPE titoloPPE = (TitoloPPE) iterator.next();
			String codiceTitolo = titoloPPE.getCodice();
			Double minp = richiesta51.getPercMinMap().get(codiceTitolo);

			// && binds tighter than ||, so a security is kept if it has a positive minimum
			// percentage, or if it has no minimum entry and its expected loss times 100 is within
			// the limit. For example, 0.02 gives 2.0 <= 2.5 and is kept. A minimum entry of
			// exactly 0 excludes the security whatever its expected loss.
			if (minp!=null && minp > 0d || (minp ==null && titoloPPE.getExpectedLoss()*100d <= sogliaRcTitoloConTolleranza)){
				nuovaListaTitoli.add(titoloPPE);
			}else{
				logger.debug("Escluso titolo "+titoloPPE.getCodice()+" per RC singolo titolo");
			}
		}

		// The filtered list is returned either way; the call still runs isInSogliaRC, which can
		// set the inSogliaRC flag on the request.
		if (isInSogliaRC(richiesta51)) {
			return nuovaListaTitoli;
		}


		return nuovaListaTitoli;

	}



	/* (non-Javadoc)
	 * @see it.eltavan.ppe.gestori.GestoreMigliorative9#isInSogliaRC(eltavan.riskEngine.ppe.model.Richiesta51)
	 */
	@Override
	public boolean isInSogliaRC(Richiesta51 richiesta51) {


		// With no positive investable amount the check fails at once, and the request's inSogliaRC
		// flag is left as it was.
		double ii = richiesta51.getParametriPicking().getImportoInvestibile();
		if (ii <= 0d){
			return false;
		}

		PtfIsr ptfTest = determinaPtfTest(richiesta51);
		//Controllo prima il controvalore del ptf test
		double ctvTest = GestorePortafogliSE.getCtvPtf(ptfTest);
		// An empty test portfolio counts as within threshold, and no risk measures are computed
		// for it.
		if (ctvTest <= 0d) {
			richiesta51.setInSogliaRC(true);
			return true;
		}
		// Measures must be computed and the portfolio processed before the aggregated ISR measures
		// are read below.
		ptfTest.calcolaMisureRischio(richiesta51.getParametriCalcolo());
		((SupplierPPE)richiesta51.getSupplier()).processaPtf(ptfTest, richiesta51.getParametriCalcolo(), richiesta51.getTipologiaRaggruppamento());

		//Prendo la percentuale di RC del ptf
		double rc = ptfTest.getMisureIsrAggregazione().getEl1y_perc_se();
		//Prendo la soglia di RC complessiva (non per titolo)
		double s = GestoreSuitability.getInstance().getParametri(richiesta51.getParametriPicking().getBancaRete()).getProfiloTolleranza(richiesta51.getParametriMifid().getRischio()).getSogliaRC()/100d;

		// The portfolio's credit-risk percentage is weighted by the share of the investable amount
		// it covers and compared with the profile threshold divided by 100. For example, rc 0.03 ×
		// (50000 / 100000) = 0.015 <= 0.02 when the threshold is 2.
		if( rc * ( ctvTest / ii ) <= s ){
			richiesta51.setInSogliaRC(true);
			return true;
		}

		// On failure the request flag is not changed, unlike isInSogliaLiq, which sets it both
		// ways.
		return false;

	}






	/* (non-Javadoc)
	 * @see it.eltavan.ppe.gestori.GestoreMigliorative9#riduciDominioPerLiq(eltavan.riskEngine.ppe.model.Richiesta51, java.util.List)
	 */
	@Override
	public List<? extends TitoloType> riduciDominioPerLiq(Richiesta51 richiesta51,
			List<? extends TitoloType> listaTitoli) {
		if (isInSogliaLiq(richiesta51)) {
			// prendo tutta la lista
			return listaTitoli;
		} else {
			List<TitoloPPE> nuovaListaTitoli = new ArrayList<TitoloPPE>();
			// primo bucket di liquidabilita' escluso
			int primoBucketFallitoLiqInt = 2;

			for (final Iterator iterator = listaTitoli.iterator(); iterator.hasNext();) {
				TitoloPPE titoloPPE = (TitoloPPE) iterator.next();
				String codiceTitolo = titoloPPE.getCodice();
				boolean inS = false;

				int iot = titoloPPE.getIndiceOrizzonteTemporale();
				if (iot +1 < primoBucketFallitoLiqInt){
					inS = true;
				}
				// Securities already carrying values are never dropped here; their in-threshold
				// flag only feeds updateVincoli.
				double[] valori = richiesta51.getMvPtfO().get(codiceTitolo);
				if (valori!=null){
					updateVincoli(richiesta51,codiceTitolo,inS,valori);
					nuovaListaTitoli.add(titoloPPE);
				}else{
					if (inS){
						nuovaListaTitoli.add(titoloPPE);
					}else{
						logger.debug("Escluso titolo "+titoloPPE.getCodice()+" per liquidabilita': "+(iot+1));
					}
				}
			}
			return nuovaListaTitoli;
		}

	}


	/* (non-Javadoc)
	 * @see it.eltavan.ppe.gestori.GestoreMigliorative9#isInSogliaLiq(eltavan.riskEngine.ppe.model.Richiesta51)
	 */
	@Override
	public boolean isInSogliaLiq(Richiesta51 richiesta51) {
		// The "COSTIMIGL_10" control runs on the test portfolio that includes the fictitious
		// position. Result code 0 means pass, and the flag on the request is overwritten with the
		// outcome either way.
		ControlloSuitabilityI controllo = ControlloSuitabilityFactory.getInstance().getControllo("COSTIMIGL_10");
		RisultatoControlloCompleto risultato =controllo.eseguiCheck(creaRichiestaSuitabilityDaPtf(richiesta51, determinaPtfTestConFittizio(richiesta51)));
		richiesta51.setInSogliaLiq(risultato.getRisultatoComplessivo().getEsito()==0);
		return richiesta51.isInSogliaLiq();
	}




	/* (non-Javadoc)
	 * @see it.eltavan.ppe.gestori.GestoreMigliorative9#riduciDominioPerGP(eltavan.riskEngine.ppe.model.Richiesta51, java.util.List)
	 */
	@Override
	public List<? extends TitoloType> riduciDominioPerGP(Richiesta51 richiesta51,
			List<? extends TitoloType> listaTitoli) {
		List<TitoloPPE> nuovaListaTitoli = new ArrayList<TitoloPPE>();

		// The limit is the profile's VaR threshold scaled by TOLL_FILTRO_GP. The bank is taken
		// from the MiFID parameters here, whereas isInSogliaRC uses getBancaRete from the picking
		// parameters.
		double s = PPEVariablesI.TOLL_FILTRO_GP.doubleValue()*GestoreSuitability.getInstance().getParametri(richiesta51.getParametriMifid().getCodiceBanca()).getProfiloTolleranza(richiesta51.getParametriMifid().getRischio()).getSogliaVar();


		logger.debug("SOGLIA RM: "+s);
		for (final Iterator iterator = listaTitoli.iterator(); iterator.hasNext();) {
			TitoloPPE titoloPPE = (TitoloPPE) iterator.next();
			String codiceTitolo = titoloPPE.getCodice();
			ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(codiceTitolo);
			// Securities without product parameters, or selectable for GP, go through the risk
			// test; all others are kept unconditionally.
			if (pp ==null || pp.isSelectable("GP", "GP")){
				logger.debug("TITOLO GP: "+codiceTitolo);
				boolean inS = false;
				// If the ISIN is unknown or has no measures, inS stays false, so the security
				// survives only when it already has values.
				Titolo titolo = GestoreRischio.getInstance().getTitolo(titoloPPE.getCodiceIsin());
				if (titolo!=null){
					titolo.calcolaTutteMisureRischio(richiesta51.getParametriCalcolo());
					Misure misure = titolo.getMisure();
					if (misure!=null){
						// The comparison with the limit is strict, so a CVaR exactly equal to it
						// is outside threshold.
						double rm = misure.getCVarp();
						logger.debug("RM "+codiceTitolo+": "+rm);
						inS = rm < s;
					}
				}
				double[] valori = richiesta51.getMvPtfO().get(codiceTitolo);
				if (valori!=null){
					updateVincoli(richiesta51,codiceTitolo,inS,valori);
					nuovaListaTitoli.add(titoloPPE);
				}else{
					if (inS){
						nuovaListaTitoli.add(titoloPPE);
					}
				}
			}else{
				// i titoli non selezionabili in GP restano nel dominio
				nuovaListaTitoli.add(titoloPPE);
			}
		}
		return nuovaListaTitoli;
	}


	/* (non-Javadoc)
	 * @see it.eltavan.ppe.gestori.GestoreMigliorative9#riduciDominioPerConcentrazioneComplessa(eltavan.riskEngine.ppe.model.Richiesta51, java.util.List)
	 */
	@Override
	public List<? extends TitoloType> riduciDominioPerConcentrazioneComplessa(Richiesta51 richiesta51,
			List<? extends TitoloType> listaTitoli) {

		if (isInSogliaConcComplessi(richiesta51)) {
			//prendo tutta la lista dei titoli
			return listaTitoli;
		} else {
			//Tolgo i titoli con complessita' pari o superiore alla prima che non passa il controllo
			List<TitoloPPE> nuovaListaTitoli = new ArrayList<TitoloPPE>();
			// This value is set by the isInSogliaConcComplessi call just above, which reaches this
			// branch only after both of its portfolio checks fail.
			int primaComplFallita = richiesta51.getPrimaComplessitaFallitaConcCompl();

			for (final Iterator iterator = listaTitoli.iterator(); iterator.hasNext();) {
				TitoloPPE titoloPPE = (TitoloPPE) iterator.next();
				String codiceTitolo = titoloPPE.getCodice();
				// The SaldoSuitability is built only to derive the catalogue code from the
				// security code.
				SaldoSuitability ss = new SaldoSuitability();
				ss.setCodice(codiceTitolo);
				boolean inS = false;

				ParametriCatalogo10 pc = (ParametriCatalogo10)GestoreSuitability.getInstance().getParametroCatalogo(ss.getCodiceCatalogo());
				// A security without catalogue parameters is dropped here before updateVincoli,
				// even if it already has values.
				if(pc==null){continue;}

				// Complexity is stored as text; a non-numeric value makes parseInt throw
				// NumberFormatException.
				int compl = Integer.parseInt(pc.getComplessita());

				// For example, with first failed class 3, complexities 1 and 2 are in threshold
				// and 3 or higher are not.
				if (compl < primaComplFallita){
					inS =true;
				}

				double[] valori = richiesta51.getMvPtfO().get(codiceTitolo) ;

				//Se il titolo ha gia' valori li tengo aggiornando i vincoli,
				//altrimenti lo tengo solo se rientra nella soglia
				if (valori!=null){
					updateVincoli(richiesta51,codiceTitolo,inS,valori);
					nuovaListaTitoli.add(titoloPPE);
				}else{
					if (inS){
						nuovaListaTitoli.add(titoloPPE);
					}else{
						logger.debug("Escluso titolo "+codiceTitolo+" per concentrazione complessi");
					}
				}
			}
			return nuovaListaTitoli;
		}
	}



	/**
	 * Passes if the test portfolio with the fictitious position is adequate; otherwise passes if
	 * the existing portfolio without movements is adequate. If neither passes, it stores on the
	 * request the first failed complexity class used by the complex-product filter, and sets the
	 * flag either way.
	 */
	public boolean isInSogliaConcComplessi(Richiesta51 richiesta51){
		ControlloSuitabilityI controllo = ControlloSuitabilityFactory.getInstance().getControllo("RCONCCOMPL_10");

		//1)Check del test di concentrazione sul ptf test
		RichiestaSuitability richiestaConPtfMantengoConFittizio = creaRichiestaSuitabilityDaPtf(
				richiesta51,
				determinaPtfTestConFittizio(richiesta51));

		RisultatoControlloCompleto risultatoMantengo =controllo
		.eseguiCheck(richiestaConPtfMantengoConFittizio);
		boolean ptfTestAdeguato = risultatoMantengo.getRisultatoComplessivo()
		.getEsito() == 0;

		// The guard skips looping over the balances when debug logging is off.
		if(logger.isDebugEnabled()){
			logger.debug("Check migliorativa ptfMantengoConFittizio: ");
			for (Saldo s: richiestaConPtfMantengoConFittizio.getPtf().getSaldi()) {
				SaldoSuitability s2 = (SaldoSuitability)s;
				logger.debug(s2.getCodiceCompleto()+": ctv="+s2.getCtv()+", qta="+s2.getQuantita()+", vr="+s2.getValoreRichiesta()+", vesp="+s2.getValoreEsp()+", vpv="+s2.getValorePv());
			}
			logger.debug("Adeguato per concentrazione complessi: " + ptfTestAdeguato);
		}


		//Verifico se il ptfTest e' Adeguato
		if (ptfTestAdeguato) {
			richiesta51.setInSogliaConcComplessi(true);
			return true;
		}else{
			//Controllo se il ptf originario era gia' adeguato
			PtfIsr[] richiestaOrig = new PtfIsr[3];
			richiestaOrig[0] = richiesta51.getPtfInEssere();
			richiestaOrig[1] = determinaDeltaNullo(richiesta51);
			richiestaOrig[2] = richiesta51.getPtfInEssere();
			RichiestaSuitability richiestaConPtfOld = creaRichiestaSuitabilityDaPtf(
					richiesta51,
					richiestaOrig);

			RisultatoControlloCompleto risultatoOrig = controllo.eseguiCheck(richiestaConPtfOld);
			boolean ptfOldAdeguato = risultatoOrig.getRisultatoComplessivo().getEsito() == 0;


			if(logger.isDebugEnabled()){
				logger.debug("Check migliorativa ptfOld senza movimentazioni: ");
				for (Saldo s: richiestaConPtfOld.getPtf().getSaldi()) {
					SaldoSuitability s2 = (SaldoSuitability)s;
					logger.debug(s2.getCodiceCompleto()+": ctv="+s2.getCtv()+", qta="+s2.getQuantita()+", vr="+s2.getValoreRichiesta()+", vesp="+s2.getValoreEsp()+", vpv="+s2.getValorePv());

				}
				logger.debug("Adeguato per concentrazione complessi: " + ptfOldAdeguato);
			}

			if(ptfOldAdeguato){
				richiesta51.setInSogliaConcComplessi(true);
				return true;
			}

			//Setto la prima complessita' fallita per l'algoritmo di eliminazione titoli
			richiesta51.setPrimaComplessitaFallitaConcCompl(Integer.parseInt((String)risultatoOrig.getRisultatoComplessivo().getExtraInfoTitolo().get("PRIMA_CLASSE_FALLITA")));
			logger.debug("prima classe complessita fallita: "+ richiesta51.getPrimaComplessitaFallitaConcCompl());
		}

		// Reached only when both the test portfolio and the original portfolio fail the check.
		richiesta51.setInSogliaConcComplessi(false);
		return false;
	}

}
