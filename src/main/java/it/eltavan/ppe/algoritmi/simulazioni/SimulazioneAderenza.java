package it.eltavan.ppe.algoritmi.simulazioni;

import Jama.Matrix;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;
import it.eltavan.paaengine.logic.GestoreAderenza;
import it.eltavan.paaengine.logic.GestoreMappatura;
import it.eltavan.paaengine.logic.Util;
import it.eltavan.paaengine.messaggio.AssetAllocationItemType;
import it.eltavan.paaengine.model.impl.AssetAllocation;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.FasciaAderenza;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile;
import eltavan.riskEngine.ppe.model.ItemVincolo;
import eltavan.riskEngine.ppe.model.PortafoglioModelloPPE;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabileI;
import eltavan.riskEngine.ppe.model.VincoloEsteso;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE;
import eltavan.riskEngine.ppe.supplier.GestorePPE;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.ppe.supplier.ParametriPPE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.utility.RiskEngineException;

/**
 * Keeps no request data in its own fields apart from esito; every intermediate value is stored on
 * the Richiesta54, so results for a request depend on the message and on whatever this class or
 * earlier steps have already cached in it.
 */
public class SimulazioneAderenza implements SimulazioneI
{
	private static final Logger logger = Logger.getLogger(SimulazioneAderenza.class);

	/**
	 * Starts at -1 and is set to 2 at the start of every eseguiSimulazione run; setEsito is the
	 * only writer.
	 */
	private int esito = -1;

	/**
	 * Identifier of this simulation, returned unchanged by getCodice.
	 */
	public static final String codice = "SIM_ADERENZA";

	@Override
	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException
	{
		// Keyed by titolo.getCodice(); if two domain entries share a code, the later put
		// overwrites the earlier one.
		Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();
		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();

		// Only in this configuration are the values of the asset-class exclusion constraints
		// copied into the request, before any title is processed.
		if (Util.isCliente0())
			determinaACinVincoliEsclusioneACinRichiesta(richiesta54);

		setEsito(2);
		// Each domain title yields at most one entry; titles without selection info are skipped
		// and do not appear in the result at all.
		for (TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio())
		{
			// The setters below act on the object cloneMe returns, and that object is what goes
			// into the result map.
			TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile) tit).cloneMe();

			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
			// titoli senza informazioni di selezione vengono scartati
			if(infoTitoloSelezionabile == null)
				continue;
			
			// codiceCompleto is the key for the exclusion set, the per-title mapping cache and the
			// X1 map, while the result map uses titolo.getCodice(); the first two codes serve only
			// the holdings lookup.
			String primoCodice = infoTitoloSelezionabile.getPrimoCodice();
			String secondoCodice = infoTitoloSelezionabile.getSecondoCodice();
			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
			String codiceTitolo = codiceCompleto;

			double ctvMaxTitolo = 0;

			// An excluded title gets a maximum of exactly 0, and this branch adds no existing
			// holding and sets no minimum.
			if (richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto))
				titolo.setCtvMassimo(ctvMaxTitolo);
			else
			{
				double iil = richiesta54.getImportoInvestibileLibero();

				// Recomputed for every title, but the old-portfolio adherence it may need is
				// cached on the request after the first call, so only the band lookup repeats.
				FasciaAderenza fasciaAd = detFasciaAd(richiesta54);
				if (fasciaAd == null)
					throw new RiskEngineException(logger, 1, "Errore nella chiamata di massimo investibile:  - Controllo preliminare fallito: fascia di aderenza non trovata");
				// Both setters must run before calcolaCtvMax: the term builders read
				// ctvPtfSelezionato when present, and calcolaCtvMaxAlg and the constant-term
				// builders read the stored band, which would be null otherwise.
				richiesta54.setCtvPtfSelezionato(new Double(GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato())));
				richiesta54.setFasciaAderenza(fasciaAd);
				// calcolaCtvMax also stores in the X1 map the lower root of the constraint it
				// kept, and the lookup below relies on that.
				// A title without an asset allocation mapping has no terms: nothing new is allocable.
				ctvMaxTitolo = determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitolo) == null ? 0 : calcolaCtvMax(richiesta54, codiceTitolo);

				logger.debug("ctvMaxPerAderenza pre lotti: " + codiceTitolo + ": " + ctvMaxTitolo);

				// The lot rounding happens before the x1 test, so the comparison below is made on
				// the amount that can actually be traded in whole lots.
				ctvMaxTitolo = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);

				// A missing entry gives 0, and a NaN entry (no two distinct roots) fails every x1
				// > 0 test, so in both cases the discard and the minimum below are skipped.
				Double ps = richiesta54.getX1Map().get(codiceTitolo);
				double x1 = ps != null ? ps.doubleValue() : 0;

				// un massimo inferiore alla quota minima x1 non e' utilizzabile
				if (x1 > 0 && ctvMaxTitolo < x1 * iil && ctvMaxTitolo > 0)
					ctvMaxTitolo = 0;

				// Amount of this title already held in the kept portfolio. It is added to both
				// bounds: with 10000 held, iil 50000, x1 0.1 and ctvMaxTitolo 20000, the minimum
				// is 10000 + 0.1*50000 = 15000 and the maximum 30000. If ctvMaxTitolo were 3000,
				// it would be below 5000 and reset to 0, leaving the maximum at 10000 and no
				// minimum.
				double ctvInPtfMantengo = GestoreTitoli.getInstance().getCtvInPtfCodiceCatalogoCompleto(richiesta54.getPtfMantengo(), primoCodice, secondoCodice, codiceCompleto);
				
				// A minimum is set only when x1 is a share no larger than the whole free amount
				// and some new amount is allocable.
				if (x1 > 0 && x1 <= 1 && ctvMaxTitolo > 0)
					titolo.setCtvMinPerAderenza(ctvInPtfMantengo + x1 * iil);
				
				titolo.setCtvMassimo(ctvInPtfMantengo + ctvMaxTitolo);
			}

			logger.debug("SIM_ADERENZA " + titolo.getCodice() + " ctvMassimo: " + titolo.getCtvMassimo());
			titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);
		}

		return titoloMassimoAllocabileMap;
	}

	/**
	 * This single test picks both the band lookup mode in detFasciaAd and the calculation path in
	 * calcolaCtvMax, so the two always agree for a request.
	 */
	private boolean isPtfOldVuotoOcc(Richiesta54 richiesta54)
	{
		return GestorePPEUtils.isPtfVuotoOcc(richiesta54.getPtfOld());
	}

	// calcola l'aderenza del ptf old al ptf modello, memorizzandola nella richiesta
	private double getAderenzaPtfOld(Richiesta54 richiesta54) throws RiskEngineException
	{
		// The first caller computes and stores the value; every later caller in the same request,
		// for any title or algorithm term, gets the stored Double back without rebuilding the
		// asset allocations.
		Double aderenzaPtfOld = richiesta54.getAderenzaPtfOld();
		if (aderenzaPtfOld != null)
			return aderenzaPtfOld.doubleValue();

		AssetAllocation assetAllocationPtfOld = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtf(richiesta54.getPtfOld());
		// The whole block only logs the old portfolio's weights and does not affect the result.
		if (logger.isDebugEnabled() && assetAllocationPtfOld != null && assetAllocationPtfOld.getAssetAllocationItemList() != null)
		{
			logger.debug("Mappatura ptf old:");
			Iterator iterator = assetAllocationPtfOld.getAssetAllocationItemList().iterator();
			while (iterator.hasNext())
			{
				AssetAllocationItemType aai = (AssetAllocationItemType) iterator.next();
				logger.debug(aai.getCodice() + ": " + aai.getPeso());
			}
		}

		PortafoglioModelloPPE ptfModello = richiesta54.getPtfModello();
		AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtfModello(ptfModello);

		// The old portfolio's allocation is compared against the allocation of the original model,
		// not the improving one.
		aderenzaPtfOld = new Double(getAderenza(assetAllocationPtfOld, assetAllocationPtfModello));

		logger.debug("Aderenza ptf old: " + aderenzaPtfOld);

		richiesta54.setAderenzaPtfOld(aderenzaPtfOld);

		return aderenzaPtfOld.doubleValue();
	}

	/**
	 * Wraps the manager's getAderenza with fixed extra arguments, so the one adherence computed in
	 * this class always uses the same settings.
	 */
	private double getAderenza(AssetAllocation aa1, AssetAllocation aa2) throws RiskEngineException
	{
		return GestoreAssetAllocationPPE.getInstance().getAderenza(null, aa1, aa2, null, 2, true);
	}

	/**
	 * Looks up the bank's parameters by bank code and the bands for the MiFID service. It then
	 * chooses a band from an adherence value and the total amount: the configured default code
	 * value stands in for the adherence when the old portfolio is empty. Returns whatever
	 * GestorePPEUtils.detFasciaAd returns, including null, which the caller turns into an
	 * exception.
	 */
	private FasciaAderenza detFasciaAd(Richiesta54 richiesta54) throws RiskEngineException
	{
		ParametriPPE param = GestorePPE.getInstance().getParametriPPE(richiesta54.getParametriMifid().getCodiceBanca());
		Collection<FasciaAderenza> fasceAderenza = null;

		// The total amount is the free investable amount plus the current value of the selected
		// portfolio; e.g. 50000 free and 200000 selected gives 250000.
		double ii = richiesta54.getImportoInvestibileLibero() + GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato());
		// With no parameters for the bank, fasceAderenza stays null and is still passed on; the
		// outcome is then decided by GestorePPEUtils.
		if (param != null)
			fasceAderenza = param.getMs2fad().get(richiesta54.getParametriMifid().getServizio());
		if (this.isPtfOldVuotoOcc(richiesta54))
			return GestorePPEUtils.detFasciaAd(PPEVariablesI.COD_FASCIA_AD_DEFAULT.getValue(), ii, fasceAderenza);
		else
		{
			double aderenzaOld = this.getAderenzaPtfOld(richiesta54);
			return GestorePPEUtils.detFasciaAd(aderenzaOld, ii, fasceAderenza);
		}
	}

	// controvalore massimo ammesso dal vincolo quadratico a*x^2 + b*x + c, con x quota dell'importo investibile libero
	private double calcolaCtvMax(double iil, double a, double b, double c, double x1, double x2, double f)
	{
		// Admissible shares x are those where a*x^2 + b*x + c <= 0, limited to [0, 1]; the result
		// is the largest admissible share times iil, or 0 when no positive share qualifies. x1 and
		// x2 are the roots (NaN when there are not two distinct ones) and f is the value at the
		// vertex (NaN when a is 0).
		double ctvMaxTitolo = 0;

		// Upward parabola: admissible only between the roots. For a=1, b=0, c=-0.25, f = -0.25,
		// the roots are -0.5 and 0.5, and x2*(1-x1)*(x2-x1) = 0.5*1.5*1 > 0, so the result is
		// 0.5*iil. For roots 1 and 2 the product is 0, giving 0.
		if (a > 0)
		{
			// f >= 0 is tested first, so the NaN roots it implies are never used; once f < 0, x2 >
			// x1, so the product is non-positive exactly when x2 <= 0 or x1 >= 1.
			if (f >= 0 || x2 * (1 - x1) * (x2 - x1) <= 0)
				ctvMaxTitolo = 0;
			else
				ctvMaxTitolo = Math.min(x2, 1) * iil;
		}
		else if (a == 0)
		{
			// Linear case b*x + c <= 0. With b = 0 it holds everywhere or nowhere depending on the
			// sign of c; with b > 0 it means x <= -c/b, and with b < 0 it means x >= -c/b. For
			// example, b=2 and c=-1 give min(0.5, 1)*iil = 0.5*iil.
			if ((b == 0 && c > 0) ||
					(b < 0 && (-c / b >= 1)) ||
					(b > 0 && c >= 0))
				ctvMaxTitolo = 0;
			else if ((b <= 0 && c <= 0) || (b < 0 && (-c / b < 1)))
				ctvMaxTitolo = iil;
			else
				ctvMaxTitolo = Math.min(-c / b, 1) * iil;
		}
		else // a<0
		{
			// Downward parabola: admissible outside the roots. Since NaN never equals NaN, this
			// test is true only for two equal finite roots.
			if (x1 == x2)
				ctvMaxTitolo = 0;
			else
			{
				// f <= 0 means the whole parabola is non-positive. Roots on the same side of 1
				// mean share 1 is admissible: for a=-1, b=0, c=0.25 the roots are -0.5 and 0.5,
				// and (x2-1)*(x1-1) = 0.75 > 0, so the result is iil.
				if (f <= 0 || (x2 - 1) * (x1 - 1) > 0)
					ctvMaxTitolo = iil;
				else
				{
				// With 1 between the roots, the admissible part of [0, 1] is [0, x1], so the share
				// is x1 clamped to be at least 0.
				if(x1<=1 && x2>=1)
						ctvMaxTitolo = Math.max(0,Math.min(x1,1))*iil;
					else
						ctvMaxTitolo = Math.min(x2, 1) * iil;
				}
			}
		}

		return ctvMaxTitolo;
	}

	/**
	 * Does not itself write the X1 map; each of the two paths it calls records its own root.
	 */
	private double calcolaCtvMax(Richiesta54 richiesta54, String codiceTitolo) throws RiskEngineException
	{
		if (this.isPtfOldVuotoOcc(richiesta54))
		{
			logger.debug("Caso di monitoraggio o consulenza da ptf old vuoto");
			return this.calcolaCtvMaxNoOldCC(richiesta54, codiceTitolo);
		}
		else
		{
			logger.debug("Caso di ptf old non vuoto e movimentato");
			return this.calcolaCtvMaxAlg(richiesta54, codiceTitolo);
		}
	}

	/**
	 * Case-insensitive match of the band's algorithm code against the four configured codes, tried
	 * in order; a code matching none ends the request with an exception rather than a default.
	 */
	private double calcolaCtvMaxAlg(Richiesta54 richiesta54, String codiceTitolo) throws RiskEngineException
	{
		FasciaAderenza fasciaAd = richiesta54.getFasciaAderenza();
		String algoritmo = fasciaAd.getAlgoritmoAderenza();
		boolean alg1 = PPEVariablesI.COD_ALG_1_FASCIA_AD.getValue().equalsIgnoreCase(algoritmo);
		boolean alg2 = PPEVariablesI.COD_ALG_2_FASCIA_AD.getValue().equalsIgnoreCase(algoritmo);
		boolean alg3 = PPEVariablesI.COD_ALG_3_FASCIA_AD.getValue().equalsIgnoreCase(algoritmo);
		boolean alg4 = PPEVariablesI.COD_ALG_4_FASCIA_AD.getValue().equalsIgnoreCase(algoritmo);

		if (alg1)
		{
			logger.debug("Algoritmo 1");
			double ctvMaxRc1 = this.calcolaCtvMaxAlg1(richiesta54, codiceTitolo);
			return ctvMaxRc1;
		}
		else if (alg2)
		{
			logger.debug("Algoritmo 2");
			double ctvMaxRd = this.calcolaCtvMaxAlg2(richiesta54, codiceTitolo);
			return ctvMaxRd;
		}
		else if (alg3)
		{
			logger.debug("Algoritmo 3");
			double ctvMaxRe = this.calcolaCtvMaxAlg3(richiesta54, codiceTitolo);
			return ctvMaxRe;
		}
		else if (alg4)
		{
			logger.debug("Algoritmo 4");
			double ctvMaxRe = this.calcolaCtvMaxAlg4(richiesta54, codiceTitolo);
			return ctvMaxRe;
		}
		else
			throw new RiskEngineException(logger, 1, "Errore nella chiamata di massimo investibile:  - Controllo preliminare fallito: algoritmo per fascia di aderenza non gestito");
	}

	/**
	 * Used when the old portfolio is empty: a single constraint measured against the original
	 * model with the band's threshold adherence, and its x1 is recorded even when it is NaN.
	 */
	private double calcolaCtvMaxNoOldCC(Richiesta54 richiesta54, String codiceTitolo) throws RiskEngineException
	{
		double a = this.getTermineAnoOldCC(richiesta54, codiceTitolo);
		logger.debug("termine a: " + codiceTitolo + ": " + a);

		double b = this.getTermineBnoOldCC(richiesta54, codiceTitolo);
		logger.debug("termine b: " + codiceTitolo + ": " + b);

		double c = this.getTermineCnoOldCC(richiesta54);
		logger.debug("termine c: " + codiceTitolo + ": " + c);

		double x1 = this.getPrimaSoluzione6(a, b, c);
		logger.debug("x1: " + codiceTitolo + ": " + x1);
		richiesta54.getX1Map().put(codiceTitolo, x1);

		double x2 = this.getSecondaSoluzione6(a, b, c);
		logger.debug("x2: " + codiceTitolo + ": " + x2);

		double f = determinaVerticeParabola(a, b, c);

		double iil = richiesta54.getImportoInvestibileLibero();
		double ctvMax = this.calcolaCtvMax(iil, a, b, c, x1, x2, f);
		return ctvMax;
	}

	private double getTermineAnoOldCC(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException
	{
		double[] yPerc = this.determinaMappaturaPtfModelloOriginalePerc(richiesta54);
		double[] mEuro = this.determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);
		return this.getTermineA(yPerc, mEuro, richiesta54.getImportoInvestibileLibero());
	}

	/**
	 * The selected-portfolio value comes from the request when eseguiSimulazione has already set
	 * it and is recomputed otherwise; the same fallback is repeated in every B and C builder.
	 */
	private double getTermineBnoOldCC(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException
	{
		double[] yPerc = this.determinaMappaturaPtfModelloOriginalePerc(richiesta54);
		double[] xEuro = determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);
		Double ctvPtfSel = richiesta54.getCtvPtfSelezionato();
		double fm = (ctvPtfSel != null) ? (ctvPtfSel.doubleValue()) : (GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()));
		double[] mEuro = this.determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);
		return this.getTermineB(yPerc, xEuro, fm, mEuro, richiesta54.getImportoInvestibileLibero());
	}

	/**
	 * The constant term's limit uses the band's threshold adherence, and its scaling amount is the
	 * picking parameters' investable amount rather than iil.
	 */
	private double getTermineCnoOldCC(Richiesta54 richiesta54) throws RiskEngineException
	{
		double[] yPerc = this.determinaMappaturaPtfModelloOriginalePerc(richiesta54);
		double minAderenzaPerc = richiesta54.getFasciaAderenza().getSogliaAderenza();
		double tevLimite = this.determinaTEVlimite(richiesta54, minAderenzaPerc);
		double[] xEuro = this.determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);
		Double ctvPtfSel = richiesta54.getCtvPtfSelezionato();
		double fm = (ctvPtfSel != null) ? (ctvPtfSel.doubleValue()) : (GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()));
		return this.getTermineC(yPerc, tevLimite, xEuro, fm, richiesta54.getParametriPicking().getImportoInvestibile());
	}

	// valore della parabola nel vertice; NaN se a == 0
	private double determinaVerticeParabola(double a, double b, double c)
	{
		// For a=1, b=-3, c=2 the vertex value is 2 - 9/4 = -0.25.
		double verticeParabola = Double.NaN;
		if (a != 0)
			verticeParabola = c - Math.pow(b, 2) / (4 * a);
		return verticeParabola;
	}

	/**
	 * Two constraints that must both hold: keep at least the old adherence against the original
	 * model, and reach the improving threshold against the improving model. The smaller amount
	 * wins, with a tie going to the first, and its x1 is recorded.
	 */
	private double calcolaCtvMaxAlg1(Richiesta54 richiesta54, String codiceTitolo) throws RiskEngineException
	{
		double iil = richiesta54.getImportoInvestibileLibero();
		double a1 = this.getTermineAalg1_1(richiesta54, codiceTitolo);
		logger.debug("termine a1 " + codiceTitolo + ": " + a1);

		double b1 = this.getTermineBalg1_1(richiesta54, codiceTitolo);
		logger.debug("termine b1 " + codiceTitolo + ": " + b1);

		double c1 = this.getTermineCalg1_1(richiesta54);
		logger.debug("termine c1 " + codiceTitolo + ": " + c1);

		double x1_1 = this.getPrimaSoluzione6(a1, b1, c1);

		logger.debug("x1_1: " + codiceTitolo + ": " + x1_1);

		double x2_1 = this.getSecondaSoluzione6(a1, b1, c1);
		logger.debug("x2_1: " + codiceTitolo + ": " + x2_1);

		double f1 = determinaVerticeParabola(a1, b1, c1);

		double ctvMaxRc1 = this.calcolaCtvMax(iil, a1, b1, c1, x1_1, x2_1, f1);

		double a2 = this.getTermineAalg1_2(richiesta54, codiceTitolo);
		logger.debug("termine a2 " + codiceTitolo + ": " + a2);

		double b2 = this.getTermineBalg1_2(richiesta54, codiceTitolo);
		logger.debug("termine b2 " + codiceTitolo + ": " + b2);
		double c2 = this.getTermineCalg1_2(richiesta54);
		logger.debug("termine c2 " + codiceTitolo + ": " + c2);

		double x1_2 = this.getPrimaSoluzione6(a2, b2, c2);

		logger.debug("x1_2: " + codiceTitolo + ": " + x1_2);

		double x2_2 = this.getSecondaSoluzione6(a2, b2, c2);

		logger.debug("x2_2: " + codiceTitolo + ": " + x2_2);

		double f2 = determinaVerticeParabola(a2, b2, c2);

		double ctvMaxRc2 = this.calcolaCtvMax(iil, a2, b2, c2, x1_2, x2_2, f2);

		// si prende il minore dei due controvalori
		logger.debug("ctvMaxRc1: " + ctvMaxRc1);
		logger.debug("ctvMaxRc2: " + ctvMaxRc2);
		if (ctvMaxRc1 <= ctvMaxRc2)
		{
			richiesta54.getX1Map().put(codiceTitolo, x1_1);
			return ctvMaxRc1;
		}
		else
		{
			richiesta54.getX1Map().put(codiceTitolo, x1_2);
			return ctvMaxRc2;
		}
	}

	/**
	 * Constraint 1 keeps the old adherence against the original model. 2a allows the reduced
	 * adherence against the original model, and 2b asks for the improving threshold against the
	 * improving model. The result is the larger of constraint 1 and the tighter of 2a and 2b, so
	 * satisfying either branch is enough.
	 */
	private double calcolaCtvMaxAlg2(Richiesta54 richiesta54, String codiceTitolo) throws RiskEngineException
	{
		double iil = richiesta54.getImportoInvestibileLibero();
		double a1 = this.getTermineAalg2_1(richiesta54, codiceTitolo);
		logger.debug("termine a1 " + codiceTitolo + ": " + a1);

		double b1 = this.getTermineBalg2_1(richiesta54, codiceTitolo);
		logger.debug("termine b1 " + codiceTitolo + ": " + b1);

		double c1 = this.getTermineCalg2_1(richiesta54);
		logger.debug("termine c1 " + codiceTitolo + ": " + c1);

		double x1_1 = this.getPrimaSoluzione6(a1, b1, c1);

		logger.debug("x1_1: " + codiceTitolo + ": " + x1_1);

		double x2_1 = this.getSecondaSoluzione6(a1, b1, c1);
		logger.debug("x2_1: " + codiceTitolo + ": " + x2_1);

		double f1 = determinaVerticeParabola(a1, b1, c1);

		double ctvMaxRd1 = this.calcolaCtvMax(iil, a1, b1, c1, x1_1, x2_1, f1);
		logger.debug("ctvMaxRd1: " + ctvMaxRd1);

		double a2a = this.getTermineAalg2_2a(richiesta54, codiceTitolo);
		logger.debug("termine a2a " + codiceTitolo + ": " + a2a);

		double b2a = this.getTermineBalg2_2a(richiesta54, codiceTitolo);
		logger.debug("termine b2a " + codiceTitolo + ": " + b2a);

		double c2a = this.getTermineCalg2_2a(richiesta54);
		logger.debug("termine c2a " + codiceTitolo + ": " + c2a);

		double x1_2a = this.getPrimaSoluzione6(a2a, b2a, c2a);
		logger.debug("x1_2a: " + codiceTitolo + ": " + x1_2a);

		double x2_2a = this.getSecondaSoluzione6(a2a, b2a, c2a);
		logger.debug("x2_2a: " + codiceTitolo + ": " + x2_2a);

		double f2a = determinaVerticeParabola(a2a, b2a, c2a);

		double ctvMaxRd2a = this.calcolaCtvMax(iil, a2a, b2a, c2a, x1_2a, x2_2a, f2a);
		logger.debug("ctvMaxRd2a: " + ctvMaxRd2a);

		double a2b = this.getTermineAalg2_2b(richiesta54, codiceTitolo);
		logger.debug("termine a2b " + codiceTitolo + ": " + a2b);

		double b2b = this.getTermineBalg2_2b(richiesta54, codiceTitolo);
		logger.debug("termine b2b " + codiceTitolo + ": " + b2b);

		double c2b = this.getTermineCalg2_2b(richiesta54);
		logger.debug("termine c2b " + codiceTitolo + ": " + c2b);

		double x1_2b = this.getPrimaSoluzione6(a2b, b2b, c2b);
		logger.debug("x1_2b: " + codiceTitolo + ": " + x1_2b);

		double x2_2b = this.getSecondaSoluzione6(a2b, b2b, c2b);
		logger.debug("x2_2b: " + codiceTitolo + ": " + x2_2b);

		double f2b = determinaVerticeParabola(a2b, b2b, c2b);

		double ctvMaxRd2b = this.calcolaCtvMax(iil, a2b, b2b, c2b, x1_2b, x2_2b, f2b);
		logger.debug("ctvMaxRd2b: " + ctvMaxRd2b);

		// minore tra i due controvalori migliorativi, poi maggiore rispetto al primo
		double ctvMaxRd2Min;
		double x1_2min;
		// On a tie, 2a and its root are kept.
		if (ctvMaxRd2a <= ctvMaxRd2b)
		{
			ctvMaxRd2Min = ctvMaxRd2a;
			x1_2min = x1_2a;
		}
		else
		{
			ctvMaxRd2Min = ctvMaxRd2b;
			x1_2min = x1_2b;
		}

		// On a tie, constraint 1 and its root are kept.
		if (ctvMaxRd1 >= ctvMaxRd2Min)
		{
			richiesta54.getX1Map().put(codiceTitolo, x1_1);
			return ctvMaxRd1;
		}
		else
		{
			richiesta54.getX1Map().put(codiceTitolo, x1_2min);
			return ctvMaxRd2Min;
		}
	}

	/**
	 * Discriminant; only called after the root test below, which guarantees it is positive.
	 */
	private double getDelta(double a, double b, double c)
	{
		return (Math.pow(b, 2) - 4 * a * c);
	}

	// radice minore dell'equazione di secondo grado; NaN se non esistono due radici distinte
	private double getPrimaSoluzione6(double a1, double b, double c)
	{
		// The vertex value equals -delta/(4a), so after negating it when a < 0, f < 0 holds
		// exactly when delta > 0; otherwise the result stays NaN, as it does for a = 0. For a=1,
		// b=-3, c=2: f = -0.25, delta = 1, roots 1 and 2, result 1.
		double x1 = Double.NaN;

		if (a1 != 0)
		{
			double f = 0.0;
			f = determinaVerticeParabola(a1, b, c);
			if (a1 < 0)
				f = -f;
			if (f < 0)
			{
				double delta = getDelta(a1, b, c);
				// When a < 0 the division flips the order of the two formulas, so the smaller root
				// is taken with min rather than assumed to be alpha1.
				double alpha1 = (-b - Math.sqrt(delta)) / (2 * a1);
				double alpha2 = (-b + Math.sqrt(delta)) / (2 * a1);
				x1 = Math.min(alpha1, alpha2);
			}
		}

		return x1;
	}

	// radice maggiore dell'equazione di secondo grado; NaN se non esistono due radici distinte
	private double getSecondaSoluzione6(double a1, double b, double c)
	{
		// Uses the same test as getPrimaSoluzione6, so the two roots are either both finite or
		// both NaN; for a=1, b=-3, c=2 this returns 2.
		double x2 = Double.NaN;

		if (a1 != 0)
		{
			double f = 0.0;
			f = determinaVerticeParabola(a1, b, c);
			if (a1 < 0)
				f = -f;
			if (f < 0)
			{
				double delta = getDelta(a1, b, c);
				double alpha1 = (-b - Math.sqrt(delta)) / (2 * a1);
				double alpha2 = (-b + Math.sqrt(delta)) / (2 * a1);
				x2 = Math.max(alpha1, alpha2);
			}
		}

		return x2;
	}

	/**
	 * Both constraints use the original model, and their A and B terms are built the same way;
	 * only the constant term differs, using the old adherence or the reduced adherence. The larger
	 * amount, which is the looser constraint, wins, with a tie going to the first.
	 */
	private double calcolaCtvMaxAlg3(Richiesta54 richiesta54, String codiceTitolo) throws RiskEngineException
	{
		double iil = richiesta54.getImportoInvestibileLibero();
		double a1 = this.getTermineAalg3_1(richiesta54, codiceTitolo);
		logger.debug("termine a1 " + codiceTitolo + ": " + a1);

		double b1 = this.getTermineBalg3_1(richiesta54, codiceTitolo);
		logger.debug("termine b1 " + codiceTitolo + ": " + b1);

		double c1 = this.getTermineCalg3_1(richiesta54);
		logger.debug("termine c1 " + codiceTitolo + ": " + c1);

		double x1_1 = this.getPrimaSoluzione6(a1, b1, c1);
		logger.debug("x1_1: " + codiceTitolo + ": " + x1_1);

		double x2_1 = this.getSecondaSoluzione6(a1, b1, c1);

		logger.debug("x2_1: " + codiceTitolo + ": " + x2_1);

		double f1 = determinaVerticeParabola(a1, b1, c1);

		double ctvMaxRe1 = this.calcolaCtvMax(iil, a1, b1, c1, x1_1, x2_1, f1);
		logger.debug("ctvMaxRe1: " + ctvMaxRe1);

		double a2 = this.getTermineAalg3_2(richiesta54, codiceTitolo);
		logger.debug("termine a2 " + codiceTitolo + ": " + a2);

		double b2 = this.getTermineBalg3_2(richiesta54, codiceTitolo);
		logger.debug("termine b2 " + codiceTitolo + ": " + b2);

		double c2 = this.getTermineCalg3_2(richiesta54);
		logger.debug("termine c2 " + codiceTitolo + ": " + c2);

		double x1_2 = this.getPrimaSoluzione6(a2, b2, c2);
		logger.debug("x1_2: " + codiceTitolo + ": " + x1_2);

		double x2_2 = this.getSecondaSoluzione6(a2, b2, c2);
		logger.debug("x2_2: " + codiceTitolo + ": " + x2_2);

		double f2 = determinaVerticeParabola(a2, b2, c2);

		double ctvMaxRe2 = this.calcolaCtvMax(iil, a2, b2, c2, x1_2, x2_2, f2);
		logger.debug("ctvMaxRe2: " + ctvMaxRe2);

		if (ctvMaxRe1 >= ctvMaxRe2)
		{
			richiesta54.getX1Map().put(codiceTitolo, x1_1);
			return ctvMaxRe1;
		}
		else
		{
			richiesta54.getX1Map().put(codiceTitolo, x1_2);
			return ctvMaxRe2;
		}
	}

	/**
	 * Only the reduced-adherence constraint against the original model is evaluated, and its root
	 * is recorded without any comparison.
	 */
	private double calcolaCtvMaxAlg4(Richiesta54 richiesta54, String codiceTitolo) throws RiskEngineException
	{
		double iil = richiesta54.getImportoInvestibileLibero();
		double a1 = this.getTermineAalg4_1(richiesta54, codiceTitolo);
		logger.debug("termine a1 " + codiceTitolo + ": " + a1);

		double b1 = this.getTermineBalg4_1(richiesta54, codiceTitolo);
		logger.debug("termine b1 " + codiceTitolo + ": " + b1);

		double c1 = this.getTermineCalg4_1(richiesta54);
		logger.debug("termine c1 " + codiceTitolo + ": " + c1);

		double x1_1 = this.getPrimaSoluzione6(a1, b1, c1);

		logger.debug("x1_1: " + codiceTitolo + ": " + x1_1);

		double x2_1 = this.getSecondaSoluzione6(a1, b1, c1);

		logger.debug("x2_1: " + codiceTitolo + ": " + x2_1);

		double f1 = determinaVerticeParabola(a1, b1, c1);

		double ctvMaxRe1 = this.calcolaCtvMax(iil, a1, b1, c1, x1_1, x2_1, f1);
		logger.debug("ctvMaxRe1: " + ctvMaxRe1);

		richiesta54.getX1Map().put(codiceTitolo, x1_1);
		return ctvMaxRe1;
	}

	// termine quadratico: (m - y*iil)' V (m - y*iil)
	private double getTermineA(double[] yPerc, double[] mEuro, double iil)
	{
		// Jama's Matrix(double[], m) packs the array into an m-by-1 column, so each product below
		// is a 1-by-1 matrix read with get(0, 0). Because mEuro holds the title weights times iil,
		// m - y*iil equals iil*(w - y), and this term is iil^2 times (w - y)'V(w - y).
		double[][] varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();
		Matrix mEuroM = new Matrix(mEuro, mEuro.length);
		Matrix varCovMatrixM = new Matrix(varCovMatrix);
		Matrix yPercM = new Matrix(yPerc, yPerc.length);

		Matrix m2 = mEuroM.minus(yPercM.times(iil));

		return ((m2.transpose().times(varCovMatrixM)).times(m2)).get(0, 0);
	}

	// termine lineare: 2 (x - y*fm)' V (m - y*iil)
	private double getTermineB(double[] yPerc, double[] xEuro, double fm, double[] mEuro, double iil)
	{
		// With u = x - y*fm and v = m - y*iil, the deviation for share s is u + s*v, and (u +
		// s*v)'V(u + s*v) = s^2 v'Vv + 2s u'Vv + u'Vu for a symmetric V. This method supplies the
		// middle coefficient.
		double[][] varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();
		Matrix xEuroM = new Matrix(xEuro, xEuro.length);
		Matrix yPercM = new Matrix(yPerc, yPerc.length);
		Matrix varCovMatrixM = new Matrix(varCovMatrix);
		Matrix mEuroM = new Matrix(mEuro, mEuro.length);

		Matrix m1 = xEuroM.minus(yPercM.times(fm));
		Matrix m2 = mEuroM.minus(yPercM.times(iil));

		return 2 * (((m1.transpose().times(varCovMatrixM)).times(m2)).get(0, 0));
	}

	// termine noto: (x - y*fm)' V (x - y*fm) - tevLimite * ii^2
	private double getTermineC(double[] yPerc, double tevLimite, double[] xEuro, double fm, double ii)
	{
		// Supplies u'Vu, minus the limit times the squared picking amount, so the polynomial is
		// non-positive exactly when the deviation form stays within tevLimite*ii^2.
		double[][] varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();
		Matrix varCovMatrixM = new Matrix(varCovMatrix);
		Matrix xEuroM = new Matrix(xEuro, xEuro.length);
		Matrix yPercM = new Matrix(yPerc, yPerc.length);

		Matrix m = xEuroM.minus(yPercM.times(fm));

		return ((m.transpose().times(varCovMatrixM)).times(m)).get(0, 0) - tevLimite * Math.pow(ii, 2);
	}

	/**
	 * The A terms of every constraint built on the original model are identical; only those using
	 * the improving model differ.
	 */
	private double getTermineAalg1_1(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException
	{
		double[] yPerc = this.determinaMappaturaPtfModelloOriginalePerc(richiesta54);
		double[] mEuro = this.determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);
		return this.getTermineA(yPerc, mEuro, richiesta54.getImportoInvestibileLibero());
	}

	private double getTermineBalg1_1(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException
	{
		double[] yPerc = this.determinaMappaturaPtfModelloOriginalePerc(richiesta54);
		double[] xEuro = this.determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);
		Double ctvPtfSel = richiesta54.getCtvPtfSelezionato();
		double fm = (ctvPtfSel != null) ? (ctvPtfSel.doubleValue()) : (GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()));
		double[] mEuro = this.determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);
		return this.getTermineB(yPerc, xEuro, fm, mEuro, richiesta54.getImportoInvestibileLibero());
	}

	/**
	 * The minimum adherence here is the old portfolio's own adherence, which forces the old
	 * portfolio to be computed and cached if the old-portfolio path has not done so yet.
	 */
	private double getTermineCalg1_1(Richiesta54 richiesta54) throws RiskEngineException
	{
		double[] yPerc = this.determinaMappaturaPtfModelloOriginalePerc(richiesta54);
		double aderenzaOld = this.getAderenzaPtfOld(richiesta54);
		double minAderenzaPerc = aderenzaOld;
		double tevLimite = this.determinaTEVlimite(richiesta54, minAderenzaPerc);
		double[] xEuro = this.determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);
		Double ctvPtfSel = richiesta54.getCtvPtfSelezionato();
		double fm = (ctvPtfSel != null) ? (ctvPtfSel.doubleValue()) : (GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()));
		return this.getTermineC(yPerc, tevLimite, xEuro, fm, richiesta54.getParametriPicking().getImportoInvestibile());
	}

	/**
	 * Uses the improving model's weights, so for the same title this A term generally differs from
	 * the one for the original model.
	 */
	private double getTermineAalg1_2(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException
	{
		double[] yPerc = this.determinaMappaturaPtfModelloMiglPerc(richiesta54);
		double[] mEuro = this.determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);
		return this.getTermineA(yPerc, mEuro, richiesta54.getImportoInvestibileLibero());
	}

	private double getTermineBalg1_2(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException
	{
		double[] yPerc = this.determinaMappaturaPtfModelloMiglPerc(richiesta54);
		double[] xEuro = this.determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);
		Double ctvPtfSel = richiesta54.getCtvPtfSelezionato();
		double fm = (ctvPtfSel != null) ? (ctvPtfSel.doubleValue()) : (GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()));
		double[] mEuro = this.determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);
		return this.getTermineB(yPerc, xEuro, fm, mEuro, richiesta54.getImportoInvestibileLibero());
	}

	/**
	 * The limit comes from the band's improving threshold, and the deviation is measured against
	 * the improving model.
	 */
	private double getTermineCalg1_2(Richiesta54 richiesta54) throws RiskEngineException
	{
		double[] yPerc = this.determinaMappaturaPtfModelloMiglPerc(richiesta54);
		double minAderenzaPerc = richiesta54.getFasciaAderenza().getSogliaMigliorativa();
		double tevLimite = this.determinaTEVlimite(richiesta54, minAderenzaPerc);
		double[] xEuro = this.determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);
		Double ctvPtfSel = richiesta54.getCtvPtfSelezionato();
		double fm = (ctvPtfSel != null) ? (ctvPtfSel.doubleValue()) : (GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()));
		return this.getTermineC(yPerc, tevLimite, xEuro, fm, richiesta54.getParametriPicking().getImportoInvestibile());
	}

	private double getTermineAalg2_1(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException
	{
		double[] yPerc = this.determinaMappaturaPtfModelloOriginalePerc(richiesta54);
		double[] mEuro = this.determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);
		return this.getTermineA(yPerc, mEuro, richiesta54.getImportoInvestibileLibero());
	}

	private double getTermineBalg2_1(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException
	{
		double[] yPerc = this.determinaMappaturaPtfModelloOriginalePerc(richiesta54);
		double[] xEuro = this.determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);
		Double ctvPtfSel = richiesta54.getCtvPtfSelezionato();
		double fm = (ctvPtfSel != null) ? (ctvPtfSel.doubleValue()) : (GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()));
		double[] mEuro = this.determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);
		return this.getTermineB(yPerc, xEuro, fm, mEuro, richiesta54.getImportoInvestibileLibero());
	}

	private double getTermineCalg2_1(Richiesta54 richiesta54) throws RiskEngineException
	{
		double[] yPerc = this.determinaMappaturaPtfModelloOriginalePerc(richiesta54);
		double aderenzaOld = this.getAderenzaPtfOld(richiesta54);
		double minAderenzaPerc = aderenzaOld;
		double tevLimite = this.determinaTEVlimite(richiesta54, minAderenzaPerc);
		double[] xEuro = this.determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);
		Double ctvPtfSel = richiesta54.getCtvPtfSelezionato();
		double fm = (ctvPtfSel != null) ? (ctvPtfSel.doubleValue()) : (GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()));
		return this.getTermineC(yPerc, tevLimite, xEuro, fm, richiesta54.getParametriPicking().getImportoInvestibile());
	}

	private double getTermineAalg2_2a(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException
	{
		double[] yPerc = this.determinaMappaturaPtfModelloOriginalePerc(richiesta54);
		double[] mEuro = this.determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);
		return this.getTermineA(yPerc, mEuro, richiesta54.getImportoInvestibileLibero());
	}

	private double getTermineBalg2_2a(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException
	{
		double[] yPerc = this.determinaMappaturaPtfModelloOriginalePerc(richiesta54);
		double[] xEuro = this.determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);
		Double ctvPtfSel = richiesta54.getCtvPtfSelezionato();
		double fm = (ctvPtfSel != null) ? (ctvPtfSel.doubleValue()) : (GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()));
		double[] mEuro = this.determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);
		return this.getTermineB(yPerc, xEuro, fm, mEuro, richiesta54.getImportoInvestibileLibero());
	}

	private double getTermineCalg2_2a(Richiesta54 richiesta54) throws RiskEngineException
	{
		double[] yPerc = this.determinaMappaturaPtfModelloOriginalePerc(richiesta54);
		double aderenzaOld = this.getAderenzaPtfOld(richiesta54);

		// aderenza minima: aderenza old ridotta del decremento, non sotto la soglia
		FasciaAderenza fasciaAd = richiesta54.getFasciaAderenza();
		double soglia = fasciaAd.getSogliaAderenza();
		double decrMax = fasciaAd.getDecremento();
		// For example, an old adherence of 0.90, a decrement of 0.05 and a threshold of 0.80 give
		// 0.85; an old adherence of 0.82 gives 0.80, the threshold.
		double minAderenzaPerc = Math.max(aderenzaOld - decrMax, soglia);
		
		double tevLimite = this.determinaTEVlimite(richiesta54, minAderenzaPerc);
		double[] xEuro = this.determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);
		Double ctvPtfSel = richiesta54.getCtvPtfSelezionato();
		double fm = (ctvPtfSel != null) ? (ctvPtfSel.doubleValue()) : (GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()));
		return this.getTermineC(yPerc, tevLimite, xEuro, fm, richiesta54.getParametriPicking().getImportoInvestibile());
	}

	private double getTermineAalg2_2b(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException
	{
		double[] yPerc = this.determinaMappaturaPtfModelloMiglPerc(richiesta54);
		double[] mEuro = this.determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);
		return this.getTermineA(yPerc, mEuro, richiesta54.getImportoInvestibileLibero());
	}

	private double getTermineBalg2_2b(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException
	{
		double[] yPerc = this.determinaMappaturaPtfModelloMiglPerc(richiesta54);
		double[] xEuro = this.determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);
		Double ctvPtfSel = richiesta54.getCtvPtfSelezionato();
		double fm = (ctvPtfSel != null) ? (ctvPtfSel.doubleValue()) : (GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()));
		double[] mEuro = this.determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);
		return this.getTermineB(yPerc, xEuro, fm, mEuro, richiesta54.getImportoInvestibileLibero());
	}

	private double getTermineCalg2_2b(Richiesta54 richiesta54) throws RiskEngineException
	{
		double[] yPerc = this.determinaMappaturaPtfModelloMiglPerc(richiesta54);
		double minAderenzaPerc = richiesta54.getFasciaAderenza().getSogliaMigliorativa();
		double tevLimite = this.determinaTEVlimite(richiesta54, minAderenzaPerc);
		double[] xEuro = this.determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);
		Double ctvPtfSel = richiesta54.getCtvPtfSelezionato();
		double fm = (ctvPtfSel != null) ? (ctvPtfSel.doubleValue()) : (GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()));
		return this.getTermineC(yPerc, tevLimite, xEuro, fm, richiesta54.getParametriPicking().getImportoInvestibile());
	}

	private double getTermineAalg3_1(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException
	{
		double[] yPerc = this.determinaMappaturaPtfModelloOriginalePerc(richiesta54);
		double[] mEuro = this.determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);
		return this.getTermineA(yPerc, mEuro, richiesta54.getImportoInvestibileLibero());
	}

	private double getTermineBalg3_1(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException
	{
		double[] yPerc = this.determinaMappaturaPtfModelloOriginalePerc(richiesta54);
		double[] xEuro = this.determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);
		Double ctvPtfSel = richiesta54.getCtvPtfSelezionato();
		double fm = (ctvPtfSel != null) ? (ctvPtfSel.doubleValue()) : (GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()));
		double[] mEuro = this.determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);
		return this.getTermineB(yPerc, xEuro, fm, mEuro, richiesta54.getImportoInvestibileLibero());
	}

	private double getTermineCalg3_1(Richiesta54 richiesta54) throws RiskEngineException
	{
		double[] yPerc = this.determinaMappaturaPtfModelloOriginalePerc(richiesta54);
		double aderenzaOld = this.getAderenzaPtfOld(richiesta54);
		double minAderenzaPerc = aderenzaOld;
		double tevLimite = this.determinaTEVlimite(richiesta54, minAderenzaPerc);
		double[] xEuro = this.determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);
		Double ctvPtfSel = richiesta54.getCtvPtfSelezionato();
		double fm = (ctvPtfSel != null) ? (ctvPtfSel.doubleValue()) : (GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()));
		return this.getTermineC(yPerc, tevLimite, xEuro, fm, richiesta54.getParametriPicking().getImportoInvestibile());
	}

	private double getTermineAalg3_2(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException
	{
		double[] yPerc = this.determinaMappaturaPtfModelloOriginalePerc(richiesta54);
		double[] mEuro = this.determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);
		return this.getTermineA(yPerc, mEuro, richiesta54.getImportoInvestibileLibero());
	}

	private double getTermineAalg4_1(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException
	{
		double[] yPerc = this.determinaMappaturaPtfModelloOriginalePerc(richiesta54);
		double[] mEuro = this.determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);
		return this.getTermineA(yPerc, mEuro, richiesta54.getImportoInvestibileLibero());
	}

	private double getTermineBalg3_2(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException
	{
		double[] yPerc = this.determinaMappaturaPtfModelloOriginalePerc(richiesta54);
		double[] xEuro = this.determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);
		Double ctvPtfSel = richiesta54.getCtvPtfSelezionato();
		double fm = (ctvPtfSel != null) ? (ctvPtfSel.doubleValue()) : (GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()));
		double[] mEuro = this.determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);
		return this.getTermineB(yPerc, xEuro, fm, mEuro, richiesta54.getImportoInvestibileLibero());
	}

	private double getTermineBalg4_1(Richiesta54 richiesta54, String codiceTitoloNew) throws RiskEngineException
	{
		double[] yPerc = this.determinaMappaturaPtfModelloOriginalePerc(richiesta54);
		double[] xEuro = this.determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);
		Double ctvPtfSel = richiesta54.getCtvPtfSelezionato();
		double fm = (ctvPtfSel != null) ? (ctvPtfSel.doubleValue()) : (GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()));
		double[] mEuro = this.determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(richiesta54, codiceTitoloNew);
		return this.getTermineB(yPerc, xEuro, fm, mEuro, richiesta54.getImportoInvestibileLibero());
	}

	/**
	 * Builds the same reduced-adherence constant term as the 2a constraint of algorithm 2 and the
	 * single constraint of algorithm 4.
	 */
	private double getTermineCalg3_2(Richiesta54 richiesta54) throws RiskEngineException
	{
		double[] yPerc = this.determinaMappaturaPtfModelloOriginalePerc(richiesta54);
		double aderenzaOld = this.getAderenzaPtfOld(richiesta54);
		FasciaAderenza fasciaAd = richiesta54.getFasciaAderenza();
		double soglia = fasciaAd.getSogliaAderenza();
		double decrMax = fasciaAd.getDecremento();
		double minAderenzaPerc = Math.max(aderenzaOld - decrMax, soglia);
		double tevLimite = this.determinaTEVlimite(richiesta54, minAderenzaPerc);
		double[] xEuro = this.determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);
		Double ctvPtfSel = richiesta54.getCtvPtfSelezionato();
		double fm = (ctvPtfSel != null) ? (ctvPtfSel.doubleValue()) : (GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()));
		return this.getTermineC(yPerc, tevLimite, xEuro, fm, richiesta54.getParametriPicking().getImportoInvestibile());
	}

	private double getTermineCalg4_1(Richiesta54 richiesta54) throws RiskEngineException
	{
		double[] yPerc = this.determinaMappaturaPtfModelloOriginalePerc(richiesta54);
		double aderenzaOld = this.getAderenzaPtfOld(richiesta54);
		FasciaAderenza fasciaAd = richiesta54.getFasciaAderenza();
		double soglia = fasciaAd.getSogliaAderenza();
		double decrMax = fasciaAd.getDecremento();
		double minAderenzaPerc = Math.max(aderenzaOld - decrMax, soglia);
		double tevLimite = this.determinaTEVlimite(richiesta54, minAderenzaPerc);
		double[] xEuro = this.determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(richiesta54);
		Double ctvPtfSel = richiesta54.getCtvPtfSelezionato();
		double fm = (ctvPtfSel != null) ? (ctvPtfSel.doubleValue()) : (GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()));
		return this.getTermineC(yPerc, tevLimite, xEuro, fm, richiesta54.getParametriPicking().getImportoInvestibile());
	}

	/**
	 * Computed from the original model on the first call and then served from the request, so
	 * every term in a request uses the same weight array.
	 */
	private double[] determinaMappaturaPtfModelloOriginalePerc(Richiesta54 richiesta54) throws RiskEngineException
	{
		double[] mappaturaPtfModelloOriginalePerc = richiesta54.getMappaturaPtfModelloOriginalePerc();
		if (mappaturaPtfModelloOriginalePerc != null)
			return mappaturaPtfModelloOriginalePerc;

		PortafoglioModelloPPE ptfModello = richiesta54.getPtfModello();
		AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtfModello(ptfModello);

		mappaturaPtfModelloOriginalePerc = assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();

		richiesta54.setMappaturaPtfModelloOriginalePerc(mappaturaPtfModelloOriginalePerc);

		return mappaturaPtfModelloOriginalePerc;
	}

	/**
	 * Cached in a separate slot from the original model's weights, so the two model arrays never
	 * overwrite each other.
	 */
	private double[] determinaMappaturaPtfModelloMiglPerc(Richiesta54 richiesta54) throws RiskEngineException
	{
		double[] mappaturaPtfModelloMiglPerc = richiesta54.getMappaturaPtfModelloMiglPerc();
		if (mappaturaPtfModelloMiglPerc != null)
			return mappaturaPtfModelloMiglPerc;

		PortafoglioModelloPPE ptfModello = richiesta54.getPtfModelloMigliorativo();
		AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtfModello(ptfModello);

		if (logger.isDebugEnabled() && assetAllocationPtfModello != null && assetAllocationPtfModello.getAssetAllocationItemList() != null)
		{
			logger.debug("Ptf modello migliorativo:");
			Iterator iterator = assetAllocationPtfModello.getAssetAllocationItemList().iterator();
			while (iterator.hasNext())
			{
				AssetAllocationItemType aai = (AssetAllocationItemType) iterator.next();
				logger.debug(aai.getCodice() + ": " + aai.getPeso());
			}
		}

		mappaturaPtfModelloMiglPerc = assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();

		richiesta54.setMappaturaPtfModelloMiglPerc(mappaturaPtfModelloMiglPerc);

		return mappaturaPtfModelloMiglPerc;
	}

	/**
	 * For a minimum adherence of 0.8, a limit of 0.04 and a coefficient of 1, the result is (1 -
	 * 0.8)*0.04*1 = 0.008; a higher minimum adherence lowers it and a minimum of 1 makes it 0.
	 */
	private double determinaTEVlimite(Richiesta54 richiesta54, double minAderenzaPerc) throws RiskEngineException
	{
		return (1 - minAderenzaPerc) * determinaLimiteAderenza(richiesta54) * PAAEngineVariablesI.coeffMoltiplicatoreFloorAderenza.doubleValue();
	}

	/**
	 * Computed once per request from the original model's weights and the variance-covariance
	 * matrix, then stored on the request and returned as is on later calls.
	 */
	private double determinaLimiteAderenza(Richiesta54 richiesta54) throws RiskEngineException
	{
		Double limiteAD = richiesta54.getLimiteAD();
		if (limiteAD != null)
			return limiteAD.doubleValue();

		PortafoglioModelloPPE ptfModello = richiesta54.getPtfModello();
		AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtfModello(ptfModello);
		double[] pesiPtfModello = assetAllocationPtfModello.getPesiArrayPerCalcoloAderenza();
		double[][] varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();

		double prodottoPesiMatriceVarCovPesiTrasposto = GestoreAssetAllocationPPE.getInstance().prodottoArrayMatriceArrayTrasposto(pesiPtfModello, varCovMatrix);

		double limiteADCalcolato = GestoreAssetAllocationPPE.getInstance().calcolaLimiteAderenza(prodottoPesiMatriceVarCovPesiTrasposto);
		richiesta54.setLimiteAD(new Double(limiteADCalcolato));
		return limiteADCalcolato;
	}

	/**
	 * Title weights scaled by iil and cached per code. When the title has no asset allocation,
	 * null is returned and nothing is cached, so the lookup repeats on each call;
	 * eseguiSimulazione checks for that null before any term builder runs.
	 */
	private double[] determinaMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNew(Richiesta54 richiesta54, String codiceTitolo)
	{
		double[] maiilitNew = richiesta54.getMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNewMap().get(codiceTitolo);
		if (maiilitNew != null)
			return maiilitNew;

		String codiceIsin = GestoreTitoli.getInstance().getCodiceMappatura(codiceTitolo);
		AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(codiceIsin, false);
		if (aa != null)
		{
			double[] pesiTitoloNew = aa.getPesiArrayPerCalcoloAderenza();
			double iil = richiesta54.getImportoInvestibileLibero();
			double[] mappaturaAssoluta = new double[pesiTitoloNew.length];
			for (int i = 0; i < pesiTitoloNew.length; i++)
				mappaturaAssoluta[i] = pesiTitoloNew[i] * iil;

			richiesta54.getMappaturaAssolutaSuImportoInvestibileLiberoDiTitoloNewMap().put(codiceTitolo, mappaturaAssoluta);

			return mappaturaAssoluta;
		}
		else
			return null;
	}

	/**
	 * Selected-portfolio weights scaled by its value and cached on the request. The value normally
	 * comes from the setter in eseguiSimulazione, and it is recomputed only if that was not set.
	 */
	private double[] determinaMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(Richiesta54 richiesta54)
	{
		double[] mappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato = richiesta54.getMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato();
		if (mappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato != null)
			return mappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato;

		AssetAllocation assetAllocationPtfSelezionato = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtf(richiesta54.getPtfSelezionato());

		if (logger.isDebugEnabled() && assetAllocationPtfSelezionato != null)
		{
			logger.debug("Asset Allocation Ptf Selezionato: ");
			Iterator iterator = assetAllocationPtfSelezionato.getAssetAllocationItem().iterator();
			while (iterator.hasNext())
			{
				AssetAllocationItemType aai = (AssetAllocationItemType) iterator.next();
				logger.debug(aai.getCodice() + ": " + aai.getPeso());
			}
		}

		double[] pesiPtfSelezionato = assetAllocationPtfSelezionato.getPesiArrayPerCalcoloAderenza();

		Double ctvPtfSel = richiesta54.getCtvPtfSelezionato();
		double ctvPtfSelezionato = (ctvPtfSel != null) ? (ctvPtfSel.doubleValue()) : (GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato()));

		double[] mappaturaAssoluta = new double[pesiPtfSelezionato.length];

		for (int i = 0; i < pesiPtfSelezionato.length; i++)
			mappaturaAssoluta[i] = pesiPtfSelezionato[i] * ctvPtfSelezionato;

		richiesta54.setMappaturaAssolutaSuCtvSelezionatoDiPtfSelezionato(mappaturaAssoluta);
		return mappaturaAssoluta;
	}

	// raccoglie nella richiesta le asset class dei vincoli di esclusione
	private void determinaACinVincoliEsclusioneACinRichiesta(Richiesta54 richiesta54)
	{
		// For every constraint that GestoreTitoli classifies as an asset-class exclusion, adds
		// each item's value to the request's collection; other constraints are ignored.
		for (Iterator iterator = richiesta54.getVincoli().iterator(); iterator.hasNext();)
		{
			VincoloEsteso vincolo = (VincoloEsteso) iterator.next();
			if (GestoreTitoli.getInstance().isVincoloEsclusioneACinRichiesta(vincolo))
			{
				for (Iterator iterator2 = vincolo.getItems().iterator(); iterator2.hasNext();)
				{
					ItemVincolo itemVincolo = (ItemVincolo) iterator2.next();
					richiesta54.getAcInVincoliEsclusioneAC().add(itemVincolo.getValore());
				}
			}
		}
	}

	@Override
	public String getCodice()
	{
		return codice;
	}

	@Override
	public int getEsito()
	{
		return 0;
	}

	/**
	 * Called by eseguiSimulazione with 2 before the loop starts.
	 */
	public void setEsito(int esito)
	{
		this.esito = esito;
	}
}
