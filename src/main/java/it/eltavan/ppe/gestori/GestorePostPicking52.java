/*
 * Runs the post-picking phase on the optimizer's output. It rebuilds the picking, original and
 * delta portfolios from the optimizer weights, checks them, and tries to place leftover
 * unallocated cash on titles or on the strategy's cash title. Each candidate change must pass the
 * suitability and adequacy tests before it is kept. Accepted weight changes are stored in the
 * request's modification map, and the final portfolio is then built from them. Only when the final
 * test passes are the portfolios, VaR/ISR measures, asset-class mapping and constraint info
 * written back to the request.
 */
package it.eltavan.ppe.gestori;

import it.eltavan.paaengine.pickingEngine.model.RispostaType;
import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.ppe.algoritmi.sessioniImpl.SessionePickingAbstract;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestorePortafogliModelloAssetClassAbstract;
import it.eltavan.ppe.gestori.model.GestorePostPickingAbstract;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;
import it.eltavan.ppe.gestori.model.GestoreVincoliAbstract;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.isr.supplier.GestoreIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.supplier.GestorePortafogli;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.var.supplier.SupplierVar;
import eltavan.utility.RiskEngineException;

public class GestorePostPicking52 extends GestorePostPickingAbstract {

	final private static Logger logger = Logger.getLogger(GestorePostPicking52.class);
	/**
	 * Fallback step for leftover cash: tries to put it on the strategy's unallocated-cash title.
	 * It passes that title to inspCna1 as a one-element list with weight -1, which inspCna1 treats
	 * as "not in the picking solution".
	 */
	protected void inspCna2(Richiesta51 richiesta51) throws RiskEngineException
	{
		/*
		 * C#A
		 * Controlla se cercare o meno di allocare il cash non allocato
		 * */
		
		TitoloPPE titoloPPE = null;
		List<TitoloPPE> lTit = null;
		GestoreTitoliAbstract gTitoli = GestoreTitoliAbstract.getInstance();
		Strategia strategia = richiesta51.getStrategiaEffettiva();
		String codiceCash = strategia.getTitoloCashNonAllocato();
		double cashO = richiesta51.getCashNACurr();
		double minCash = strategia.getMinimoCashNonAllocato();
		// Proceeds only if a cash title is configured, that title is not excluded from the
		// existing portfolio, and some current unallocated cash is left.
		if ((codiceCash != null && (codiceCash != null && !("".equalsIgnoreCase(codiceCash)))) && !richiesta51.getTitoliConVincoloEsclusioneDaPtfInEssere().contains(codiceCash) && cashO > 0)
		{
			if (cashO > 0)
			{
				// Leftover cash below the strategy minimum is not worth placing, so it stays
				// unallocated.
				if (cashO < minCash)
				{
					return;
				}
			}
			String codiceIsin = ((GestoreTitoli52) gTitoli).getIsin(codiceCash);
			// The strategy exclusion list uses code plus ISIN as its key, unlike the
			// existing-portfolio list checked above, which uses the bare code.
			String codiceCaricamento = codiceCash+codiceIsin;
			if (richiesta51.getTitoliConVincoloEsclusioneDaPtfInRichiestaStrategia().contains(codiceCaricamento))
			{
				return;
			}
			titoloPPE = new TitoloPPE(codiceCash, -1);
			lTit = new ArrayList<TitoloPPE>();
			lTit.add(titoloPPE);
			inspCna1(richiesta51, lTit);
		}
	}

	/**
	 * Esegue il post picking sulla richiesta contenuta nel messaggio.
	 *
	 * @param msg - Messaggio con riferimento alla richiesta da elaborare.
	 * @throws RiskEngineException
	 */
	@Override
	public void execute(Messaggio msg) throws RiskEngineException {

		Richiesta51 richiesta51 = null;
		SessionePickingAbstract sessionePicking = null;
		PtfIsr ptfFi = null;
		PtfIsr ptfOi = null;
		PtfIsr ptfDi = null;
		PtfIsr ptfF = null;
		PtfIsr ptfO = null;
		PtfIsr ptfD = null;
		boolean esito = false;

		richiesta51 = (Richiesta51)msg.getRichiesta();

		/*
		 * DATI DI INPUT
		 * Output della sessione eseguita dal picking
		 * Al sessionePicking risponde con l'oggetto risposta, di tipo RispostaType
		 * */
		sessionePicking = (SessionePickingAbstract) richiesta51.getSessionePicking();

		/*
		 * Lista dei titoli di picking e dove ognuno di essi e' mappato
		 * */
		if (sessionePicking != null)
		{			
			RispostaType risposta = sessionePicking.getRisposta();
			GestoreErroriAbstract.getInstance().checkStatusPostPicking(risposta);
			// The steps below build three snapshots: the raw picking portfolio, the original one
			// joined to it, and the delta. The consistency checks in inspPP throw on violation, so
			// the flow stops before any cash handling.
			Map<Integer, TitoloType> p2t = sessionePicking.getP2T();
			/*
			 * P.pick
			 * */
			ptfFi = dPtf(richiesta51, p2t);
			/*
			 * I.P.
			 * */
			inspPP(richiesta51, p2t, ptfFi, sessionePicking.getMaxNumeroProdotti());
			/*
			 * P.Iniziale
			 * Joining tra ptfs iniziale e Picking
			 * */
			ptfOi = dPtfO(richiesta51, ptfFi);
			/*
			 * P.Delta
			 * */
			ptfDi = dPtfD(ptfFi, ptfOi);

			if(logger.isDebugEnabled()) {
				//			Test Adeguatezza 
				logger.debug("*******TEST ADEGUATEZZA********");
				logger.debug("Ptf Orig: ");
				GestorePortafogli.stampa(ptfOi,false);
				logger.debug("Ptf Delta: ");
				GestorePortafogli.stampa(ptfDi,false);
				logger.debug("Ptf Finale: ");
				GestorePortafogli.stampa(ptfFi,false);
			}
			// The outcome of this first suitability test is only logged; processing goes on either
			// way, and the binding test is inspF further down.
			esito = inspS(richiesta51, ptfOi, ptfDi, ptfFi,false);
			if (esito)
			{
				logger.debug("La soluzione restituita dall'ottimizzatore e' adeguata per il Suitability, procedo con i lotti successivi ed il polmone");
			}
			else
			{
				logger.debug("La soluzione restituita dall'ottimizzatore NON e' adeguata per il Suitability, procedo con i lotti successivi ed il polmone");
			}

			/*
			 * Inizilaizzo cash non allocato
			 * D.C.
			 * */
			double cash = dC(richiesta51, ptfFi);
			// Initial and current unallocated cash start equal. inspCna1 then lowers the current
			// value each time it accepts a change.
			richiesta51.setCashNAIni(cash);
			richiesta51.setCashNACurr(cash);
			
			/*
			 * C.#A. step 1
			 * Aggiunta titoli a cash non allocato
			 * */
			inspCna(richiesta51, (List) sessionePicking.getListaTitoli());

			/*
			 * P.F
			 * Considerando le modifiche, se ce ne sono, si ottiene la soluzione finale
			 * */
			ptfF = dPtfF(richiesta51, p2t);
			
			/*
			 * P.O
			 * */
			ptfO = dPtfO(richiesta51, ptfF);
			
			/*
			 * P.D
			 * */
			ptfD = dPtfD(ptfF, ptfO);


			
			//			Test Adeguatezza 
			double cCnaLm = dCnaLm(richiesta51, ptfF);
			// The cash value stored here is the one inspF places in its fictitious balance.
			richiesta51.setCashNonAllocato(cCnaLm);

			// The request is filled in only when inspF passes; otherwise none of the setters below
			// run.
			esito = inspF(richiesta51, ptfO, ptfD, ptfF);
			if (esito)
			{
				/*
				 * M
				 * */
				dM(richiesta51, ptfF);
				// ptfF is stored as both the final and the picking portfolio.
				richiesta51.setPtfOriginale(ptfO);
				richiesta51.setPtf(ptfF);
				richiesta51.setPtfPicking(ptfF);
				richiesta51.setPtfDelta(ptfD);
				richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_OK.getValue());

				/*
				 * Mapping titoli sulla base delle asset class
				 * */
				GestorePortafogliModelloAssetClassAbstract.getInstance().calcolaMappatura(richiesta51);
				// Mapping must be computed before diagnostics, which run on the same request right
				// after it.
				GestorePortafogliModelloAssetClassAbstract.getInstance().calcolaDiagnostici(richiesta51);

				GestoreVincoliAbstract.getInstance().mnginfov(richiesta51);


			}	
		}
	}

	/**
	 * Builds the final portfolio. Each picking title uses its weight from the modification map if
	 * present, otherwise its optimizer weight. The extra cash title is added only if it also has a
	 * modified weight. dLm is applied last to the whole portfolio.
	 */
	protected PtfIsr dPtfF(Richiesta51 richiesta51, Map<Integer, TitoloType> p2t)
	{
		PtfIsr ptf = new PtfIsr();
		Map<String, Double> pTitoliModMap = richiesta51.getpTitoliModMap();
		Collection<TitoloType> values = p2t.values();
		boolean round = PPEVariablesI.ROUND_CTV_PP.booleanValue();
		
		for (TitoloType titoloPPE: values)
		{
			String codice = titoloPPE.getCodice();
			Double p = pTitoliModMap.get(codice);
			double peso = (p == null ? titoloPPE.getPeso() : p);
			this.dS(richiesta51, ptf, titoloPPE, codice, peso, round);
		}
		
		String codCashAdd = richiesta51.getCodCashAdd(); 
		
		// The cash title is not among the picking titles in p2t, so it must be added separately
		// through dSc.
		if (codCashAdd != null && !("".equalsIgnoreCase(codCashAdd)))
		{
			Double p = pTitoliModMap.get(codCashAdd);
			if (p != null)
			{
				this.dSc(richiesta51, ptf, codCashAdd, p);
			}
		}
		
		this.dLm(richiesta51, ptf);
		
		return ptf;
	}

	/**
	 * Returns the countervalue a balance can keep under minimum-lot rules. If the title is already
	 * managed with a fixed weight (min equals max), it returns that managed value, rounded to 4
	 * decimals. If the managed weight has a range, it returns the balance minus the lot residue,
	 * but never less than the managed value. Otherwise it returns that difference floored.
	 * Example: ctv 1200, not managed, lmi 1000, lms 500 gives capSuc 200 and residue 200, so the
	 * result is 1000.
	 */
	@Override
	protected double dCtvLM(Richiesta51 richiesta51, SaldoSuitability saldo)
	{

		/**
		 * Calcolo del controvalore lotto minimo, basato sull'importo investibile
		 * a meno che il ctvLM originale effettivo non sia maggiore.
		 * Non viene fatta nessuna considerazione sulla eventuale liquidazione dei titoli
		 * */
		DecimalFormat formatter = new DecimalFormat("0.0000", new DecimalFormatSymbols(Locale.ENGLISH));

		double importoInvestibile = richiesta51.getParametriPicking().getImportoInvestibile();
		String codiceCompleto = saldo.getCodiceCompleto();
		double lmi = this.determinaLMI(codiceCompleto);
		double lms = this.dls(codiceCompleto);
		String modvers = dMlm(codiceCompleto);
		boolean modversM = modvers.startsWith(PPEVariablesI.VALORE_MODALITA_LOTTO_MINIMO_MULTIPLO.getValue());
		double capSuc = 0.;
		double ctvP = saldo.getCtv();
		double r = 0.;
		//Controvalore titolo in gestione
		double ctvM = (richiesta51.getMvPtfO().get(codiceCompleto) == null ? 0. : richiesta51.getMvPtfO().get(codiceCompleto)[0] * importoInvestibile);
		// The mvPtfO entry holds the minimum weight at index 0 and the maximum at index 1. Both
		// are fractions of the investable amount.
		double ctvMmax = (richiesta51.getMvPtfO().get(codiceCompleto) == null ? 0. : richiesta51.getMvPtfO().get(codiceCompleto)[1] * importoInvestibile);

		BigDecimal ctvPBD = BigDecimal.valueOf(ctvP);
		BigDecimal ctvMBD = BigDecimal.valueOf(ctvM);

		// The capacity above the base is measured from the managed value when there is one,
		// otherwise from the initial minimum lot; it is never negative.
		capSuc = (ctvM > 0. ? Math.max(ctvPBD.subtract(ctvMBD).doubleValue(), 0.) : Math.max(ctvPBD.subtract(BigDecimal.valueOf(lmi)).doubleValue(), 0.));
		// In non-multiple mode the whole capacity is cut only when it is smaller than one
		// subsequent lot. Example: capSuc 9500, lms 500 gives residue 0.
		r = ( lms <= capSuc ? 0. : capSuc);

		if (modversM)
			r = ( capSuc <= 0. || lms <= 0. ? 0. : capSuc % lms);

		if (ctvM > 0. && ctvM == ctvMmax)
		{
			// Locale.ENGLISH makes the formatter use a dot separator, so Double.valueOf can parse
			// the result.
			return Double.valueOf(formatter.format(ctvM));
		}

		if (ctvM > 0. && ctvM != ctvMmax)
		{

			double diff = ctvP - r;
			return Math.max(diff, ctvM);
		}

		/**
		 * Se il titolo non e' in gestione si arrotonda al valore intero
		 * immediatamente inferiore
		 * */
		return Math.floor(ctvP - r);
	}

	/**
	 * Tries to raise the weight of one title at a time so it absorbs current unallocated cash. The
	 * first title whose change passes both inspS and inspAD and lowers the leftover cash is
	 * recorded, and the method returns. So at most one title changes per call, and none if no
	 * candidate qualifies.
	 */
	protected void inspCna1(Richiesta51 richiesta51, List<TitoloPPE> listaTitoliPPE) throws RiskEngineException
	{
		/*
		 *valori importo investibile utilizzato controvalore lotti minimi  
		 * */
		double ii = richiesta51.getParametriPicking().getImportoInvestibile();
		double cashCurr = richiesta51.getCashNACurr();
		GestoreTitoliAbstract gTitoli = GestoreTitoliAbstract.getInstance();
		ListIterator<TitoloPPE> listaTitoliPPEiterator = listaTitoliPPE.listIterator();
		while (listaTitoliPPEiterator.hasNext())
		{
			
			TitoloPPE titoloPPE = listaTitoliPPEiterator.next();
			String codiceTitolo = titoloPPE.getCodice();
			String codiceCatalogo = ((GestoreTitoli52) gTitoli).getCodiceCatalogo(codiceTitolo);

			// Titles without a catalogue code are skipped, since the subsequent-lot size is looked
			// up by that code.
			if (codiceTitolo == null || codiceCatalogo == null) {
				continue;
			}

			double pTit = titoloPPE.getPeso();
			double ctvO = (richiesta51.getCtvTitoliInPtfInEssere().get(codiceTitolo) == null ? 0. : richiesta51.getCtvTitoliInPtfInEssere().get(codiceTitolo));
			double ctvOp =  ctvO / ii;
			// Only titles whose picking weight already exceeds their share of the existing
			// portfolio are candidates, plus the cash title marked with -1.
			if (pTit > ctvOp || pTit == -1)
			{
				double maxV = titoloPPE.getMax();
				double lms = this.dls(codiceCatalogo);
				double lmsp = lms / ii;
				double cashCurrp = cashCurr / ii;
				String modvers = dMlm(codiceTitolo);
				boolean modversM = modvers.startsWith(PPEVariablesI.VALORE_MODALITA_LOTTO_MINIMO_MULTIPLO.getValue());
				/*
				 * Se il titolo puo' ancora crescere ha 1 o -1 come peso massimo
				 * Funzione di verifica dell'inserimento cash
				 * */
				if ((maxV == 1 || maxV == -1) && (!modversM || (modversM && cashCurrp >= lmsp)))
				{
					// The -1 marker becomes 0 so the cash title starts from zero weight.
					double p = (pTit == -1 ? 0. : pTit);
					Map<String, Double> t2rp = richiesta51.getT2rp();
					// poa is the title's entry in t2rp, or 0 if absent; it caps the raise the same
					// way as the current weight.
					double poa = (t2rp == null || t2rp.get(codiceTitolo) == null ? 0. : t2rp.get(codiceTitolo));
					/*
					 * Trovo il nuovo valore da assegnare al titolo con il vincolo su cash e vincolo su t2rp
					 * */
					double newp = Math.min(Math.min(1., p + (cashCurr / ii)), Math.min(1., poa + (cashCurr / ii)));
					PtfIsr ptfF = this.dPtf(richiesta51, ((SessionePickingAbstract)richiesta51.getSessionePicking()).getP2T(), codiceTitolo, newp);
					// The cash title is not in p2t, so dPtf cannot assign it newp; its balance is
					// added here.
					if (pTit == -1) this.dSc(richiesta51, ptfF, codiceTitolo, newp);
					this.dLm(richiesta51, ptfF);

					PtfIsr ptfO = this.dPtfO(richiesta51, ptfF);
					PtfIsr ptfD = this.dPtfD(ptfF, ptfO);
					if (this.inspS(richiesta51, ptfO, ptfD, ptfF, false))
					{
						if (this.inspAD(richiesta51, ptfO, ptfD, ptfF))
						{
							// The leftover is recomputed from the candidate portfolio. A change
							// that does not strictly reduce it is dropped without being recorded.
							double currCash = ii - this.dCtvPtf(ptfF);
							if (currCash >= richiesta51.getCashNACurr()) return;
							// Recording the cash title lets dPtfF add it back when the final
							// portfolio is rebuilt.
							if (pTit == -1.0) richiesta51.setCodCashAdd(codiceTitolo);
							richiesta51.getpTitoliModMap().put(codiceTitolo, newp);
							richiesta51.setCashNACurr(currCash);
							richiesta51.setPtfFmod(true);
							return;
						}
					}
				}
			}
		}
	}

	/**
	 * Counts balances with positive countervalue and raises the max-titles error if there are more
	 * than maxNum; zero-value balances do not count.
	 */
	private void inspMaxP(PtfIsr ptfF, int maxNum) throws RiskEngineException
	{

		int saldiPos = 0; 
		Iterator<SaldoSuitability> saldi = ptfF.<SaldoSuitability>getSaldi().iterator();
		while (saldi.hasNext() )
		{
			SaldoSuitability saldo = saldi.next();
			if (saldo.getCtv() > 0d )
			{
				saldiPos++;
			}			
		}
		if (saldiPos > maxNum)
		{
			logger.debug("Numero massimo titoli non rispettato");
			GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.MAX_NUM_TITOLI_NON_RISPETTATO);
		}
	}

	private void inspSp(Richiesta51 richiesta51, Map<Integer, TitoloType> p2t) throws RiskEngineException
	{

		double tot = 0.;
		TitoloType titoloPPE = null;
		Collection<TitoloType> values = p2t.values();
		Iterator<TitoloType> valuesIterator = values.iterator();
		while (valuesIterator.hasNext())
		{
			titoloPPE = valuesIterator.next();
			tot = tot + titoloPPE.getPeso();
		}
		
		// Example: weights summing to 0.997 with tolerance 0.001 give a gap of 0.003, which is an
		// error when the flag is on.
		if (PPEVariablesI.SEGNALA_KO_PER_INFO_VINCOLI.booleanValue() && Math.abs(tot - 1.) > PPEVariablesI.tolleranzaVincoli)
		{
			logger.debug("Somma dei pesi dell'ottimizzazione diversa da uno");
			GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.SOMMA_PESI_TITOLI_NON_COERENTE);
		}
	}

	/**
	 * Runs the three consistency checks in order: position count, weight sum, minimum allocation.
	 * Each one throws through the error handler, so a later check runs only if the earlier ones
	 * pass.
	 */
	protected void inspPP(Richiesta51 richiesta51, Map<Integer, TitoloType> p2t, PtfIsr ptfF, int maxNum) throws RiskEngineException
	{

		/*
		 * Numero max posizioni
		 * */
		this.inspMaxP(ptfF, maxNum);
		/*
		 * Somma dei pesi
		 * */
		this.inspSp(richiesta51, p2t);
		/*
		 * %min allocaz.
		 * */
		this.inspPa(richiesta51, p2t);
	}

	/**
	 * Computes VaR first and then all ISR measures on the given portfolio, using the request's
	 * calculation parameters; a null portfolio is ignored.
	 */
	protected void dM(Richiesta51 richiesta51, PtfIsr ptf) {

		SupplierVar var = null;
		if(ptf == null) {
			return;
		}

		/**
		 * Calcolo VaR
		 * */
		var = new SupplierVar();
		var.processaPtfVar(ptf,richiesta51.getParametriCalcolo());

		/**
		 * Calcolo delle misure ISR
		 * */
		GestoreIsr gIsr = GestoreIsr.getInstance();
		ptf.calcolaTutteMisureIsr(richiesta51.getParametriCalcolo(),gIsr.getTipologiaRaggruppamentoDefault());
	}

	private void inspPa(Richiesta51 richiesta51, Map<Integer, TitoloType> p2t) throws RiskEngineException
	{
		String codice = null;
		double pma = 0.;
		double peso = 0.;
		TitoloType titoloPPE = null;
		Collection<TitoloType> values = p2t.values();
		Iterator<TitoloType> valuesIterator = values.iterator();
		while (valuesIterator.hasNext())
		{
			titoloPPE = valuesIterator.next();
			codice = titoloPPE.getCodice();
			peso = titoloPPE.getPeso();
			pma = titoloPPE.getPercMinimaAllocazione();
			// Only applies to titles with positive weight that are new, meaning not in mvPtfO.
			// Example: pma 0.05, tolerance 0.005, weight 0.04 gives 0.045 < 0.05, which is an
			// error.
			if (PPEVariablesI.SEGNALA_KO_PER_INFO_VINCOLI.booleanValue() && !richiesta51.getMvPtfO().containsKey(codice) && (peso>0f) && ((peso+PPEVariablesI.TOLL_PERC_MIN_ALLOCAZIONE.doubleValue())<pma))
			{
				logger.debug("Percentuale minima di allocazione violata: " + codice);
				GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.PERC_MINIMA_ALLOCAZIONE_VIOLATA);
			}			 
		}
	}

	/**
	 * Builds the raw picking portfolio from the optimizer weights alone, ignoring the modification
	 * map.
	 */
	protected PtfIsr dPtf(Richiesta51 richiesta51, Map<Integer, TitoloType> p2t)
	{
		/*
		 * P. Pick
		 * */
		PtfIsr ptfPicking = new PtfIsr();
		Collection<TitoloType> values = p2t.values();
		Iterator<TitoloType> valuesIterator = values.iterator();
		TitoloType titoloPPE = null;
		String codice = null;
		double peso = 0.;
		boolean round = PPEVariablesI.ROUND_CTV_PP.booleanValue();
		while (valuesIterator.hasNext())
		{			
			titoloPPE = valuesIterator.next();
			codice = titoloPPE.getCodice();
			peso = titoloPPE.getPeso();
			this.dS(richiesta51, ptfPicking, titoloPPE, codice, peso, round);
		}
		return ptfPicking;
	}

	/**
	 * Builds a candidate portfolio where one title is given a trial weight; an empty code falls
	 * back to the raw build.
	 */
	protected PtfIsr dPtf(Richiesta51 richiesta51, Map<Integer, TitoloType> p2t, String codiceTitolo, double peso) {
		if (codiceTitolo == null || "".equalsIgnoreCase(codiceTitolo)) {
			return dPtf(richiesta51, p2t);
		}
		else
		{
			/*
			 * P. Pick
			 * */
			PtfIsr ptfPicking = new PtfIsr();
			Collection<TitoloType> values = p2t.values();
			Iterator<TitoloType> valuesIterator = values.iterator();
			TitoloType titoloPPE = null;
			String codice = null;
			double pCorr = 0.;
			Double pMod = null;
			boolean round = PPEVariablesI.ROUND_CTV_PP.booleanValue();
			while (valuesIterator.hasNext())
			{
				titoloPPE = valuesIterator.next();
				codice = titoloPPE.getCodice();
				pMod = richiesta51.getpTitoliModMap().get(codice);
				// A weight already in the modification map takes precedence, even over the trial
				// weight for the matching code. The code match ignores case.
				pCorr = (pMod != null ? pMod : (codiceTitolo.equalsIgnoreCase(codice) ? peso : titoloPPE.getPeso()));
				this.dS(richiesta51, ptfPicking, titoloPPE, codice, pCorr, round);
			}
			return ptfPicking;
		}
	}

	/**
	 * Adds a balance whose countervalue is the weight times the investable amount; zero or
	 * negative weights add nothing.
	 */
	protected void dSc(Richiesta51 richiesta51, PtfIsr ptf, String codice, double pesoCorrente)
	{
		/*
		 * P(i) positivo, S(i)
		 * */		
		SaldoSuitability saldo = null;
		if (pesoCorrente > 0.)
		{
			double ctvTitolo = pesoCorrente * richiesta51.getParametriPicking().getImportoInvestibile();
			double vr = GestoreTitoliAbstract.getInstance().getVR(codice, ctvTitolo, 0d);
			saldo = new SaldoSuitability(codice, ctvTitolo, 0d, vr, null, null);
			
			ptf.add(saldo);
		}
	}

	/**
	 * Repeats inspCna1 over the titles, sorted by code ignoring case, so the order is fixed. It
	 * stops when a pass adds no new key to the modification map or leftover cash drops to 1 or
	 * less; it runs at most once per title. Whatever remains then goes to the cash title through
	 * inspCna2.
	 */
	protected void inspCna(Richiesta51 richiesta51, List<TitoloPPE> listaTitoliPPE) throws RiskEngineException
	{
		/*
		 * C#A.
		 * */
		double cashIni = richiesta51.getCashNAIni();
		// Less than one unit of initial unallocated cash is not redistributed.
		if (cashIni < 1.)
		{
			/*
			 * Funzione di verifica dell'inserimento cash,  
			 * aggiunge cash ad un titolo solo se la soluzione passa i test di 
			 * adeguatezza
			 * */
			return;
		}
		logger.debug("Inizio check cash non allocato");
		
		int i = 0;
		int nTit = 0;
		int numTitoli = 0;
		int nTitCurr = 0;
		
		// Sorting changes the list passed in, which here is the session's title list.
		Collections.sort(listaTitoliPPE, new Comparator<TitoloPPE>()
				{
			@Override
			public int compare(TitoloPPE o1, TitoloPPE o2) {
				return o1.getCodice().compareToIgnoreCase(o2.getCodice());
			}
				});

		nTit = richiesta51.getpTitoliModMap().keySet().size();
		numTitoli = listaTitoliPPE.size(); 
		for (i = 0;i < numTitoli; i++)
		{
			/*
			 * C.#A. step 1
			 * */
			inspCna1(richiesta51, listaTitoliPPE);
			nTitCurr = richiesta51.getpTitoliModMap().keySet().size();
			// A pass that only changes an existing key, or changes nothing, leaves the size
			// unchanged and ends the loop.
			if (nTitCurr == nTit)
				break;
			
			if (richiesta51.getCashNACurr() <= 1) break;
			
			nTit = nTitCurr;
		}
		if (richiesta51.getCashNACurr() > 1)
		/*
		 * C.#A. step 2
		 * */
		inspCna2(richiesta51);
	}

	/**
	 * Runs the final checks. The adequacy test and the first suitability rerun are skipped when
	 * inspCna1 already changed the portfolio, since each change there had passed inspS and inspAD.
	 * A fictitious balance carrying the unallocated cash is then added to all three portfolios so
	 * the suitability test also bounds that cash, and it is always removed before returning.
	 */
	@Override
	protected boolean inspF(Richiesta51 richiesta51, PtfIsr ptfO, PtfIsr ptfD, PtfIsr ptfF) throws RiskEngineException
	{
		boolean esito = true;
		/*
		 * C.CC. Test 4.3.2
		 * */
		if(!richiesta51.isPtfFmod()) {
			// A failed adequacy test throws error 13 only when the test-4.3.2 flag is on;
			// otherwise the result is kept and may be overwritten by the suitability rerun.
			esito = inspAD(richiesta51, ptfO, ptfD, ptfF);
			if(!esito && PPEVariablesI.ATTIVA_TEST432_POST_PICKING.booleanValue()) {
				GestoreErroriAbstract.getInstance().generaEccezione("13");
			}
		}
		/**
		 * Inserisco nei portafogli originale, delta e finale un saldo fittizio che rappresenti il controvalore
		 * del cash non allocato, in modo tale da avere una verifica upper-bound per il cash non allocato (quando
		 * viene confrontato con le gestioni)
		 * */
		double cna = richiesta51.getCashNonAllocato();
		// The original portfolio gets the fictitious title with zero value, while the final and
		// delta portfolios get the unallocated cash. So the delta shows the cash as newly added.
		String codiceTitoloTest = PPEVariablesI.ISIN_FITTIZIO.getValue();
		SaldoSuitability so = new SaldoSuitability();
		so.setCodice(codiceTitoloTest);
		so.setCtv(0.);
		so.setValoreRichiesta(0.d);
		so.setQuantita(0.);
		
		// Popolamento con dati meno che utili...
		so.trovaTitolo();
		
		ptfO.add(so);
		SaldoSuitability sf = new SaldoSuitability();
		sf.setCodice(codiceTitoloTest);
		sf.setCtv(cna);
		sf.setValoreRichiesta(cna);
		sf.setQuantita(cna);
		
		sf.trovaTitolo();

		ptfF.add(sf);
		SaldoSuitability sd = new SaldoSuitability();
		sd.setCodice(codiceTitoloTest);
		sd.setCtv(cna);
		sd.setValoreRichiesta(cna);
		sd.setQuantita(cna);
		
		sd.trovaTitolo();
		
		ptfD.add(sd);
		
		/**
		 * Eseguo nuovamente il test per il Cash non allocato
		 * */
		if(!richiesta51.isPtfFmod()) {
			// The true flag marks this run as the unallocated-cash check, unlike the earlier call
			// in execute.
			esito = inspS(richiesta51, ptfO, ptfD, ptfF,true);
		}
		if (!esito)
		{
			// Removes the fictitious balances added above, relying on each being the last
			// element of getSaldi().
			ptfF.getSaldi().remove(ptfF.getSaldi().size()-1);
			ptfO.getSaldi().remove(ptfO.getSaldi().size()-1);
			ptfD.getSaldi().remove(ptfD.getSaldi().size()-1);
			return false;
		}
		// On success the same three removals run, so the caller gets the portfolios back without
		// the fictitious balance.
		ptfF.getSaldi().remove(ptfF.getSaldi().size()-1);
		ptfO.getSaldi().remove(ptfO.getSaldi().size()-1);
		ptfD.getSaldi().remove(ptfD.getSaldi().size()-1);
		return true;
	}
}
