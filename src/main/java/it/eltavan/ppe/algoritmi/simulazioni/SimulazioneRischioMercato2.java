package it.eltavan.ppe.algoritmi.simulazioni;

import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;
import it.eltavan.utility.engines.EngineUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.isr.model.SaldoIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabileI;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.BucketI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.var.IParametriCalcolo;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.riskEngine.var.supplier.SupplierVar;
import eltavan.utility.RiskEngineException;

/**
 * Simulazione che elenca i titoli disponibili per l'acquisto con riferimento al rischio mercato (CVarp) in base alle seguenti regole di massimo
 * investibile:
 * 
 * Sia k il titolo selezionabile e T il titolo fittizio
 * 
 * 1) Se il controllo viene superato considerando il ptf originario si determina il massimo allocabile sulla base dei lotti minimi (MIN1_k)
 * 
 * 2) Se <b>rmtr<sub>k</sub></b> &lt; <b>sy</b> allora MAX1_k =RMLC1 / rmtr_(k) se al caso MAX1_k =0.
 * 
 * <b>RMLC1=<b> Soglia rischio mercato per hp, <b>rmtr<sub>k</sub></b> rischio mercato del titolo scelto, <b>sy</b> è la soglia di
 * tolleranza. (ricordare svolgimento seguente disequazione: (1-x)*ctv_ptf * ctv_ptf/imp_min_inv * rm_ptf + x *
 * investibileLibero/imp_min_inv * rm_tit &lt;=RMLC1 -> x=(imp_min_inv*RMLC1-ctv_ptf* rm_ptf / (investibileLibero*rm_tit-ctv_ptf*rm_ptf)).
 * 
 * 3) Se <b>rmtr<sub>k</sub></b> &gt; <b>sy</b> verifica se ptf con saldo (titolo k, max ctv) rispetta controllo singolo titolo. Se sì allora
 * MAX1_k =max ctv disponibile altrimenti, come caso precedente coi dovuti aggiustamenti. (<b>controllo singolo titolo</b>
 * (1-x)*rischio_mercato_ptf + x * rischio_mercato_tit <b>&lt;=R_max</b> )
 * 
 * La soluzione ottima è dunque: <br>
 * MAX_k = max ( MAX2_k, MIN1_k ) se max( MAX2_k, MIN1_k ) <= ALLOCABILE_k altrimenti ALLOCABILE_k dove
 * 
 * <b>MAX2_k</b> = MAX 1_k - MIN2_k
 * 
 * quote dei lotti minimi e eventuali eccedenze possono essere determinate nello stesso modo dell'algoritmo di ottimizzazione portafoglio
 * modello.
 * 
 *
 */
public class SimulazioneRischioMercato2 extends SimulazioneRischioMercatoAbstract implements SimulazioneI {

	//Varibile di logger
	private static final Logger logger = Logger.getLogger(SimulazioneRischioMercato2.class);
	/**
	 * Starts at -1 until eseguiSimulazione runs. The loop overwrites it for each title, so it ends
	 * as the value set for the last title that reached the check, or 2 if none did.
	 */
	private int esito = -1; // vedi commento sotto
	
	/*
	 * esito:
	 * 2 -> nessun esito ottenuto in esecuzione della simulazione (es. massimo investibile del titolo pari a zero)
	 * 0 -> controllo standard
	 * 1 -> controllo migliorativo
	 */

	@Override
	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException {
		// Lista con i dati dei titoli per l'allocabile
		Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();
		
		// estraggo parametri dal contenitore di informazioni
		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();
		
		// Portafoglio di riferimento scelto dall'utente da contenitore
		PtfIsr ptfSelezionato = richiesta54.getPtfSelezionato();
		
		double ctvPtfSelezionato = GestorePortafogliSE.getCtvPtf(ptfSelezionato);
		logger.debug("ctvPtfSelezionato: " + ctvPtfSelezionato);
		
		double importoInvestibile = richiesta54.getParametriPicking().getImportoInvestibile();
		logger.debug("importoInvestibile: " + importoInvestibile);
		
		double importoInvestibileLibero = richiesta54.getImportoInvestibileLibero();
		logger.debug("importoInvestibileLibero: " + importoInvestibileLibero);
		
		double cVarpPtfSelezionato = calcolaCVarpPtf(ptfSelezionato, richiesta54.getParametriCalcolo());
		logger.debug("cVarpPtfSelezionato: " + cVarpPtfSelezionato);
		
		double sogliaRischioMktCliente = getSogliaRischioMercato(richiesta54);
		logger.debug("sogliaRischioMktCliente: " + sogliaRischioMktCliente);
		
		// portafoglio originario
		PtfIsr ptfOld = richiesta54.getPtfOld();
		double cVarpPtfOld = calcolaCVarpPtf(ptfOld, richiesta54.getParametriCalcolo());
		logger.debug("cVarpPtfOld: " + cVarpPtfOld);
		
		// titolo fittizio
		double cVarpTitoloFittizio = calcolaCVarpTitolo(
				GestoreTitoli.getInstance().getIsin(PPEVariablesI.ISIN_FITTIZIO.getValue()), richiesta54.getParametriCalcolo());
		logger.debug("cVarpTitoloFittizio: " + cVarpTitoloFittizio);

		/*
		 * percentuale di tolleranza sulla soglia di vr del cliente
		 */
		double sogliaTolleranza = PPEVariablesI.SOGLIA_TOLLERANZA_SIM_RISCHIO_MERCATO_2.doubleValue();
		
		/*
		 * set esito a 2
		 */
		setEsito(2);

		// ciclo sulla lista dell'insieme dominio
		for (TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio()) {
			// ctvMassimo is set on the result of cloneMe, not on the domain list entry.
			TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile) tit).cloneMe();
			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());

			// caso in cui si cerca di aggiungere un titolo senza informazioni complete (al pari del titolo fittizio)
			if (infoTitoloSelezionabile == null) {
				// Such titles get no entry in the result map at all, unlike excluded titles, which
				// get an entry with a rounded zero.
				continue;
			}

			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
			String codiceIsin = infoTitoloSelezionabile.getCodiceIsin();

			double ctvMaxTitolo = 0.0;

			// controllo se il titolo contenuto nella lista dei titoliDaEscludereDaMassimoAllocabileDominioSet
			if (richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto)) {
				// se si azzera il massimo allocabile;
				titolo.setCtvMassimo(ctvMaxTitolo);
			} else {
				// Calcolo il VaR del titolo.
				double cVarpTitolo = calcolaCVarpTitolo(codiceIsin, richiesta54.getParametriCalcolo());
				logger.debug("CVarp titolo: " + titolo.getCodice() + " " + cVarpTitolo);

				// lottoMinimo è il lotto minimo del titolo
				double lottoMinimo = infoTitoloSelezionabile.getLottoMinimoPerSimulazioni();
				logger.debug("lottoMinimo: " + titolo.getCodice() + " " + lottoMinimo);

				// ctvTitolo fittizio
				// ctvMax_fit - lottoMinimo >= 0
				double ctvTitoloFittizio = Math.max(0.0, (importoInvestibileLibero - lottoMinimo));
				logger.debug("ctvTitoloFittizio: " + ctvTitoloFittizio);

				
				// flag che mi dice se sto usando controllo migliorativo o no (di default no)
				boolean migl = false;
				
				/*
				 * Soglia su valore del vr che utilizzo (di default sarà quella del cliente)
				 */
				double soglia = 0;

				// 1) controllo adeguatezza standard (con ptfSelezionato)
				
				if ((ctvPtfSelezionato / importoInvestibile) * cVarpPtfSelezionato // vr_ptf
						+ (lottoMinimo / importoInvestibile) * cVarpTitolo // lottoMinimo_k
						+ (ctvTitoloFittizio / importoInvestibile) * cVarpTitoloFittizio // titolo fittizio
						<= sogliaRischioMktCliente * sogliaTolleranza) {
					
					// Passes when the selected portfolio plus one minimum lot plus the fictitious
					// remainder, each weighted by its share of importoInvestibile, stays within
					// the client threshold scaled by the tolerance. For example, 0.8*5 + 0.1*10 +
					// 0.1*2 = 5.2 passes only if threshold times tolerance is at least 5.2.
					setEsito(0);
					
					// controllo supera la soglia
					soglia = sogliaRischioMktCliente;
					
					logger.debug("Caso adeguatezza");
					
				} else {
					// 2) altrimenti controllo migliorativa (con ptfOld)
					
					boolean flagGestoreAbilitazioneMiglioritivo = ((ParametriSuitability) GestoreSuitability.getInstance().getParametri(
							richiesta54.getParametriPicking().getBancaRete())).getParametroControllo("RMMIGL_2").isMigliorativoAbilitato();
					
					if (flagGestoreAbilitazioneMiglioritivo) {
						setEsito(1);
						
						migl = true;
						
						// controllo migliorativo è superato se è rispettato quello singolo e quello di adeguatezza sul vecchio
						// portafoglio
						soglia = cVarpPtfOld;
						
						logger.debug("Caso migliorativo");
					}
				}
				
				// If the standard check fails and the improving check is disabled, migl stays
				// false and soglia stays 0, so every portfolio check below runs against a zero
				// threshold.
				ctvMaxTitolo = detCtvMaxIter(richiesta54, codiceCompleto, migl, cVarpTitolo, cVarpTitoloFittizio, soglia,
						sogliaRischioMktCliente);
			}
			
			/*
			 * se ci sono lotti minimi (o paccheti) devo arrotondare.
			 */
			double ctvMaxTitoloArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);
			
			// si aggiunge il contributo di eventuale importo investibile mantenuto per la richiesta
			double ctvMantengoPerRisposta = 0.0;
			
			// ctvMantengoPerRisposta is always 0 here, so the stored value is just the rounded
			// maximum. For excluded titles this overwrites the earlier zero with the rounding of
			// 0.
			titolo.setCtvMassimo(ctvMantengoPerRisposta + ctvMaxTitoloArrotondato);
			
			logger.debug("SIM_RISCHIO_MKT_2 " + titolo.getCodice() + " ctvMassimo: " + titolo.getCtvMassimo());
			
			// The map is keyed by getCodice, so a repeated code keeps only the last title.
			titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);
		}

		return titoloMassimoAllocabileMap;

	}

	/**
	 * 
	 * @param richiesta54
	 * @param codiceTitolo
	 * @param migliorativa - flag che mi dice se sto usando controllo migliorativo o no
	 * @param varpTitolo
	 * @param varpTitoloFittizio
	 * @param sogliaRischioMktClientePtf - il ptf resta costante a al variare di titolo e fittizio
	 *            
	 * @param sogliaRischioMktClienteST - soglia varp singolo titolo
	 *            
	 * @return
	 */
	private double detCtvMaxIter(Richiesta54 richiesta54, String codiceTitolo, boolean migliorativa, 
			double varpTitolo, double varpTitoloFittizio, double sogliaRischioMktClientePtf, double sogliaRischioMktClienteST) {
		
		double importoInvestibileLibero = richiesta54.getImportoInvestibileLibero();
		
		String codiceFittizio = PPEVariablesI.ISIN_FITTIZIO.getValue();

		// In the standard case, a title whose CVaRp is zero or not above the fictitious title's
		// skips the block below and keeps the full free amount.
		double ctvMaxTitolo = (migliorativa) ? 0.0 : importoInvestibileLibero;

		if ( 		
				(
					( migliorativa == false )
					&&
					( EngineUtils.areEqual(varpTitolo, 0.0) == false )
					&&
					( varpTitolo - varpTitoloFittizio > 0 )
					
				)
				||
				( migliorativa == true )
		) {
			
			// In improving mode a title no riskier than the fictitious one is admitted for the
			// whole free amount without any portfolio check.
			if ( 
					( migliorativa == true ) 
					&& 
					(
						( EngineUtils.areEqual(varpTitolo, 0.0) == true ) 
						||
						( varpTitolo - varpTitoloFittizio <= 0 )
					)
			) {
				/*
				 * Titolo con rischio non superiore al fittizio: ammesso per l'intero importo investibile libero
				 */
				return importoInvestibileLibero;
			}
			
			// ctv max sul ptf che non bastano a sistemare cVarp ptf
			
			PtfIsr ptfSelezionato = richiesta54.getPtfSelezionato();
			
			// First attempt: the whole free amount goes to the title and nothing is added to the
			// fictitious saldo.
			PtfIsr ptfTeorico = detPtfTeorico(ptfSelezionato, codiceTitolo, codiceFittizio, importoInvestibileLibero, 0);
			
			boolean checkPtfOK1 = checkPtf(richiesta54, ptfTeorico, sogliaRischioMktClientePtf);
			
			// In improving mode the portfolio is held to the old portfolio's CVaRp, and the title
			// alone must also stay within the client threshold.
			boolean checkMigl = ( migliorativa == true ) && ( checkPtfOK1 ) && ( varpTitolo <= sogliaRischioMktClienteST );
			
			// && binds tighter than ||, so this reads (standard and check passed) or checkMigl.
			if ( ( migliorativa == false ) && ( checkPtfOK1 ) || ( checkMigl )  ) {
				/*
				 * tento controllando il Ptf e tutti i saldi Fittizio del portafoglio
				 */
				logger.debug("Tentativo riuscito con ctv uguale a importo investibile libero: "+ importoInvestibileLibero + " per titolo: "+ codiceTitolo);
				return importoInvestibileLibero;
				
			} else if ( migliorativa == true ) {
				
				logger.debug("Tentativo fallito per contollo singolo titolo con ctv uguale a importo investibile libero: "
						+ importoInvestibileLibero + " per titolo: " + codiceTitolo);
				/*
				 * controllo sul singolo titolo fallito.
				 */
				return 0.0;
			}
			
			double ctvMaxTitoloMin = 0;

			int maxIter = PPEVariablesI.MAX_ITER_BISEZ_SIM_RM.intValue();

			double ctvMin = ctvMaxTitoloMin;
			double ctvMax = importoInvestibileLibero;
			
			double ctvTitOK = 0;
			
			// Procedimento per bisezione per risolvere il problema
			for (int i = 0; i < maxIter; i++) {
				
				double ctvTit = (ctvMin + ctvMax) / 2;
				
				// Bisection keeps ctvMin at an amount that passed (or 0) and ctvMax at one that
				// failed (or the full free amount), and assumes the check passes below some amount
				// and fails above it. The rest of the free amount goes to the fictitious title,
				// floored at 0. After maxIter halvings the gap is importoInvestibileLibero /
				// 2^maxIter, e.g. 10000 over 10 steps leaves about 9.77.
				ptfTeorico = detPtfTeorico(ptfSelezionato, codiceTitolo, codiceFittizio, ctvTit, Math.max(importoInvestibileLibero-ctvTit,0.0));
				
				boolean checkPtfOK2 = checkPtf(richiesta54, ptfTeorico, sogliaRischioMktClientePtf);

				if ( ( migliorativa == false ) && ( checkPtfOK2 ) || (
						migliorativa == true ) && ( checkPtfOK2 ) && ( varpTitolo <= sogliaRischioMktClienteST )  ) {

					logger.debug("Tentativo riuscito con ctv : " + ctvTit + " per titolo: " + codiceTitolo);
					ctvTitOK = ctvTit;
					ctvMin = ctvTit;
				} else {
					logger.debug("Tentativo non riuscito con ctv : " + ctvTit + " per titolo: " + codiceTitolo);
					ctvMax = ctvTit;
				}

			}

			// If no midpoint ever passed, ctvTitOK is still 0 and the title gets no allocation.
			ctvMaxTitolo = Math.max(ctvTitOK, ctvMaxTitoloMin);
			
		}

		return ctvMaxTitolo;
		
	}
	
	private boolean checkPtf(Richiesta54 richiesta54, PtfIsr ptf, double soglia) {
		
		double cVarpPtf = calcolaCVarpPtf(ptf, richiesta54.getParametriCalcolo());
		logger.debug("cvarP ptf teorico: " + cVarpPtf);
		
		// Equality with the threshold counts as passing.
		if (cVarpPtf <= soglia) {
			return true;
		}
		
		return false;
		
	}

	/**
	 * 
	 * @param ptfSelezionato
	 * @param codiceTitolo
	 * @param codiceFittizio
	 * @param ctvTitolo
	 * @param ctvFittizio
	 * @return
	 */
	private PtfIsr detPtfTeorico(PtfIsr ptfSelezionato, String codiceTitolo, String codiceFittizio, double ctvTitolo, double ctvFittizio) {

		if (ptfSelezionato == null || codiceTitolo == null || codiceFittizio == null) {
			return null;
		}

		PtfIsr ptfTeorico = new PtfIsr();
		
		boolean titTrovato = false;
		boolean titFitTrovato = false;
		
		// a titolo fittizio
		for (Saldo saldo : ptfSelezionato.getSaldi()) {
			SaldoSuitability s = (SaldoSuitability) saldo;
			SaldoSuitability newS = (SaldoSuitability) s.clone();
			// The title is matched on codiceCompleto and the fictitious title on codiceCatalogo. A
			// saldo matching the title is never also credited as fictitious. Changes go to the
			// clone, not to the selected portfolio's saldo.
			if (s.getCodiceCompleto().equalsIgnoreCase(codiceTitolo)) {
				// devo aggiornare ctv del titolo
				newS.setCtv(s.getCtv() + ctvTitolo);
				titTrovato = true;
			} else if (s.getCodiceCatalogo().equalsIgnoreCase(codiceFittizio)) {
				// devo aggiornare ctv del titolo fittizio
				newS.setCtv(s.getCtv() + ctvFittizio);
				titFitTrovato = true;
			}
			// trova titolo assicura presenza vcr
			newS.trovaTitolo();
			// aggiungo al ptfTeorico
			ptfTeorico.add(newS);
		}

		// The title is always added when absent, even with ctvTitolo 0, while the fictitious saldo
		// below is added only for a positive amount.
		if (titTrovato == false) {
			// se il titolo non era prsente si aggiunge un nuovo saldo a ptfSelezionato
			// trovaTitolo nel salvare il vcr
			double vr = GestoreTitoliAbstract.getInstance().getVR(codiceTitolo, ctvTitolo, 0);
			
			SaldoSuitability s = new SaldoSuitability(codiceTitolo, ctvTitolo, 0, vr, null, null);
			// rifaccio il match tra codiceCompleto e codiceCatalogo
			s.trovaTitolo();
			
			ptfTeorico.add(s);
		}
		
		// se ctvFittizio > 0 a patto che non mi esista già un saldo per il titolo fittizio si aggiunge un nuovo saldo a ptfSelezionato
		if ( titFitTrovato == false && ctvFittizio > 0 ) {

			double vr = GestoreTitoliAbstract.getInstance().getVR(codiceFittizio, ctvFittizio, 0);
			
			SaldoSuitability s = new SaldoSuitability(codiceFittizio, ctvFittizio, 0, vr, null, null);
			s.trovaTitolo();
			ptfTeorico.add(s);
			
		}
		
		return ptfTeorico;
		
	}
	
	@Override
	protected double getSogliaRischioMercato(RichiestaSuitability richiesta) {
		
		GestoreSuitability gs = GestoreSuitability.getInstance();
		// The threshold depends on the client's risk profile and the bucket of the prevalent
		// holding period.
		BucketI bucketCliente = gs.getBucketPerHPPrevalente(richiesta.getParametriMifid().getHpPrevalente());
		return gs.getParametri().getProfiloTolleranza(richiesta.getParametriMifid().getRischio()).getSogliaVarPerHP(bucketCliente);
		
	}

	/**
	 * Calcolo il VaR percentuale del portafoglio
	 * 
	 * @param ptf
	 * @param param
	 * @return
	 */
	private double calcolaCVarpPtf(PtfIsr ptf, IParametriCalcolo param) {

		// tramite dello SupplierVar eseguso la logica di calcolo
		SupplierVar supplierVar = new SupplierVar();
		supplierVar.processaPtfVar(ptf, param);
		
		// The measure is read from ptf after processaPtfVar has filled it.
		return ptf.getMisure().getCVarp();
		
	}

	/**
	 * Calcolo il VaR percentuale del titolo
	 * 
	 * @param codiceTitolo
	 * @param param
	 * @return
	 */
	private double calcolaCVarpTitolo(String codiceTitolo, IParametriCalcolo param) {

		// tramite dello supplierVar eseguso la logica di calcolo
		SaldoIsr saldo = new SaldoIsr();
		saldo.setCodice(codiceTitolo);
		//  salvo i dati del titolo
		saldo.trovaTitolo();
		saldo.calcolaMisureRischio(param);
		
		if (saldo.getTitolo() == null || saldo.getTitolo().getMisure() == null) {
			// A title or measures that cannot be resolved give CVaRp 0, which in detCtvMaxIter
			// admits the full free amount.
			return 0;
		}

		return saldo.getTitolo().getMisure().getCVarp();

	}
	
	@Override
	public String getCodice() {
		return SimulazioneRischioMercato2.codice;
	}

	@Override
	public int getEsito() {
		return esito;
	}

	public void setEsito(int esito) {
		this.esito = esito;
	}

	public static final String codice = "SIM_RISCHIO_MKT_2";

}
