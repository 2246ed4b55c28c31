package it.eltavan.ppe.gestori;

import it.eltavan.paaengine.pickingEngine.model.RispostaType;
import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.ppe.algoritmi.sessioniImpl.SessionePickingAbstract;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestorePortafogliModelloAssetClassAbstract;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;
import it.eltavan.ppe.gestori.model.GestoreVincoliAbstract;

import java.util.Collection;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.utility.RiskEngineException;

/**
 * Controllo lotto minimo obiettivo con cash a disposizione
 */
public class GestorePostPicking10 extends GestorePostPicking9 {
	private static final Logger logger = Logger
			.getLogger(GestorePostPicking10.class);

	/**
	 * 
	 * Permette di eseguire l'elaborazione della Richiesta ricevuta
	 * 
	 * @param messaggio
	 *            il messaggio da processare
	 * @throws RiskEngineException
	 * 
	 */
	@Override
	public void execute(Messaggio messaggio) throws RiskEngineException {
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		SessionePickingAbstract sessionePicking = (SessionePickingAbstract) richiesta51
				.getSessionePicking();
		if (sessionePicking != null) {
			RispostaType risposta = sessionePicking.getRisposta();
			GestoreErroriAbstract.getInstance().checkStatusPostPicking(risposta);
			Map<Integer, TitoloType> p2t = sessionePicking
					.getP2T();
			// PASSO 62
			PtfIsr ptfFi = dPtf(richiesta51, p2t);
			// PASSO 63
			inspPP(richiesta51, p2t, ptfFi, sessionePicking.getMaxNumeroProdotti());
			// PASSO 64
			PtfIsr ptfOi = dPtfO(richiesta51, ptfFi);
			PtfIsr ptfDi = dPtfD(ptfFi, ptfOi);
			// The suitability outcome is only logged; processing continues either way.
			if (inspS(richiesta51, ptfOi, ptfDi, ptfFi,false)){
				logger.debug(
						"La soluzione restituita dall'ottimizzatore e' adeguata per il Suitability, "
								+ "procedo con i lotti successivi ed il polmone");
			}else{	
				logger.debug(
						"La soluzione restituita dall'ottimizzatore NON e' adeguata per il Suitability, "
								+ "procedo con i lotti successivi ed il polmone");
			}
			// PASSO 64
			double cash = dC(richiesta51, ptfFi);
			// Initial and current cash start equal. Only the current value is updated by the later
			// step.
			richiesta51.setCashNAIni(cash);
			richiesta51.setCashNACurr(cash);
			
			//Aggiornamento Cash a seguito lotto minimo su titoli residuali
			inspCna(richiesta51, (List<TitoloPPE>)sessionePicking.getListaTitoli()); 
			
			// ptfF is rebuilt after inspCna because that step may have changed pTitoliModMap and
			// CodCashAdd.
			PtfIsr ptfF = dPtfF(richiesta51, p2t);
			// PASSO 65
			PtfIsr ptfO = dPtfO(richiesta51, ptfF);
			// PASSO 66
			PtfIsr ptfD = dPtfD(ptfF, ptfO);
			// PASSO 67
			if (inspF(richiesta51, ptfO, ptfD, ptfF)) {
				// PASSO 68
				dM(richiesta51, ptfF);
				// PASSO 69
				richiesta51.setCashNonAllocato(dCnaLm(
						richiesta51, ptfF));
				// PASSO 70
				richiesta51.setPtfOriginale(ptfO);
				// PASSO 70
				richiesta51.setPtf(ptfF);
				// PASSO 71
				richiesta51.setPtfPicking(ptfF);
				// PASSO 72
				richiesta51.setPtfDelta(ptfD);
				// PASSO 73
				richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_OK
						.getValue());
				// PASSO 74
				GestorePortafogliModelloAssetClassAbstract
						.getInstance().calcolaMappatura(richiesta51);
				// PASSO 75
				GestorePortafogliModelloAssetClassAbstract
						.getInstance().calcolaDiagnostici(richiesta51);
				//RECORD 10a.
				GestoreVincoliAbstract.getInstance().mnginfov(richiesta51);	
				
			}
			
		}

	}
	
	/**
	 * PASSO 54
	 * 
	 * @param richiesta51
	 * @param p2t
	 * @return determina il valore di ptfF
	 */
	@Override
	protected PtfIsr dPtfF(
			Richiesta51 richiesta51,
			Map<Integer, TitoloType> p2t) {
		PtfIsr ptf = new PtfIsr();
		Map<String, Double> pTitoliModMap = richiesta51.getpTitoliModMap();
		boolean round = PPEVariablesI.ROUND_CTV_PP.booleanValue();

		Collection<TitoloType> values = p2t.values();
		for (TitoloType titoloPPE : values) {
			String codice = titoloPPE.getCodice();
			Double p = pTitoliModMap.get(codice);
			// A weight stored in pTitoliModMap overrides the weight coming from p2t.
			double peso = p == null ? titoloPPE.getPeso() : p;
			dS(richiesta51, ptf, titoloPPE, codice, peso,
					round);
		}
		String codCashAdd = richiesta51.getCodCashAdd();
		// se il codice non e' null, significa che e' stato aggiunto un nuovo
		// titolo
		if (codCashAdd != null && !"".equalsIgnoreCase(codCashAdd)) {
			Double p = pTitoliModMap.get(codCashAdd);
			// The added security is included only if a weight was recorded for it.
			if (p != null) {
				dSc(richiesta51, ptf, codCashAdd, p);
			}
		}
		// completa eventualmente il portafoglio con liquidita'
		dLm(richiesta51, ptf);

		return ptf;
	}
	
	
	/**
	 * PASSO 28.a
	 * 
	 * @param richiesta51
	 * @param saldo
	 * @return delta di lotto ctv*
	 */
	@Override
	protected double dCtvLM(Richiesta51 richiesta51,
			SaldoSuitability saldo) {
		double importoInvestibile = richiesta51
				.getParametriPicking().getImportoInvestibile();
		String codiceCompleto = saldo.getCodiceCompleto();
		double lmi = determinaLMI(codiceCompleto);
		double lms = dls(codiceCompleto);
		String modvers = dMlm(codiceCompleto);
		boolean modversM = modvers
				.startsWith(PPEVariablesI.VALORE_MODALITA_LOTTO_MINIMO_MULTIPLO
						.getValue());
		
		double capSuc = 0;
		double ctvP = saldo.getCtv();
		double r = 0;
		
		//devo pero' controllare se plafondMinimo e' >0. se e' cosi,
		//lotto minimo e' soddisfatto dall'insp che e' appena stata effettuata a vincoli
		//rilassati
		double ctvM = richiesta51
				.getMvPtfO()
				.get(codiceCompleto) == null ? 0.0 : richiesta51
				.getMvPtfO()
				.get(codiceCompleto)[0] * importoInvestibile;
		double ctvMmax = richiesta51
				.getMvPtfO()
				.get(codiceCompleto) == null ? 0.0 : richiesta51
				.getMvPtfO()
				.get(codiceCompleto)[1] * importoInvestibile;

		
		//se plafondMinimo dell'emittente di riferimento e' >0. 
		//ctvPtiN  = ctvPtiN -plafondMimimo se >0, altrimenti ctvPtiN  = ctvPtiN -lmi 
		capSuc = ctvM > 0 ? Math.max(ctvP - ctvM, 0) :  Math.max(ctvP-lmi,0);
		//se la capienza successiva e' maggiore del lotto minimo 
		r = lms <= capSuc  ? 0 : capSuc;

		if (modversM) {
			// In multiple mode only the remainder above a whole number of lms steps is removed.
			// For example, capSuc 2500 and lms 1000 give r = 500. The zero guards avoid taking a
			// modulo by zero.
			r = capSuc <= 0 || lms  <= 0 ? 0 : (capSuc % lms);
		}
	
		// e' impostato un plafond_minimo 
		if (ctvM>0 && ctvM == ctvMmax){
			return ctvM;
		}
		// e' impostato un plafond_minimo ma e' un plafond_minimo (!=max)
		if (ctvM>0 && ctvM != ctvMmax){
			// The rounded-down value is never allowed below ctvM.
			return Math.max(Math.floor(ctvP - r), ctvM);
		}

		
		return Math.floor(ctvP - r);

	}
	
	/**
	 * @param richiesta51
	 * @param listaTitoliPPE
	 * @throws RiskEngineException
	 */
	@Override
	protected void inspCna1(Richiesta51 richiesta51,
			List<TitoloPPE> listaTitoliPPE)
			throws RiskEngineException {
		double ii = richiesta51.getParametriPicking()
				.getImportoInvestibile();
		double cashCurr = richiesta51.getCashNACurr();
		// vado a vedere se ci sono titoli residuali che hanno il vincolo di max
		// = 100%,
		// per questi determino l'esistenza di una soluzione per lotto minimo
		// manualmente
		ListIterator<TitoloPPE> listaTitoliPPEiterator = listaTitoliPPE
				.listIterator();
		while (listaTitoliPPEiterator.hasNext()) {
			// se esiste, prendo solo il primo titolo
			TitoloPPE titoloPPE = listaTitoliPPEiterator.next();
			String codiceTitolo = titoloPPE.getCodice();
			//ricerco distinto codice completo-codice catalogo
			String codiceCatalogo = ((GestoreTitoli10)GestoreTitoliAbstract.getInstance()).getCodiceCatalogo(codiceTitolo);
			if (codiceTitolo!=null && codiceCatalogo!=null){
				
			
				double pTit = titoloPPE.getPeso();
				double ctvO = richiesta51.getCtvTitoliInPtfInEssere()
						.get(codiceTitolo) == null ? 0.0 : richiesta51
						.getCtvTitoliInPtfInEssere().get(codiceTitolo);
				double ctvOp = ctvO / ii;
				// A weight of -1 marks a security with no weight in the solution; it is treated as
				// 0 below. Otherwise the target weight must exceed its current share.
				if (pTit > ctvOp || pTit == -1) {
					// e' un titolo a cui voglio aggiungere del cash
					double maxV = titoloPPE.getMax();
					// The lot is looked up by catalogue code, while the mode uses the full code.
					double lms = dls(codiceCatalogo);
					double lmsp = lms / ii;
					double cashCurrp = cashCurr / ii;
					String modvers = dMlm(codiceTitolo);
					boolean modversM = modvers
							.startsWith(PPEVariablesI.VALORE_MODALITA_LOTTO_MINIMO_MULTIPLO
									.getValue());
					
					if ( 	maxV==1 || maxV == -1) {
						// In multiple mode the cash must cover at least one lms step. In other
						// modes no cash check is made here.
						if (!modversM || modversM && cashCurrp >= lmsp){
							//e' un residuale a cui posso aggiungere cash
							//che se messo consente di soddisfare il lotto minimo
							double p;
							if (pTit == -1){
								p = 0;
							}else{
								p = pTit;
							}
							// All current unallocated cash is added as a fraction, capped at 1.
							// For example, pTit 0.2, cashCurr 5000 and ii 100000 give newp 0.25.
							double newp = Math.min(1, (p + (cashCurr/ii)));
							PtfIsr ptfF = dPtf(
									richiesta51,
									((SessionePickingAbstract) richiesta51
											.getSessionePicking()).getP2T(),
									codiceTitolo, newp);
							dLm(richiesta51, ptfF);
							// PASSO 46
							PtfIsr ptfO = dPtfO(richiesta51, ptfF);
							// PASSO 47
							PtfIsr ptfD = dPtfD(ptfF, ptfO);
							
							// se vengono rispettati sia i vincoli di suitability che quelli dell'asset dynamics
							if (inspS(richiesta51, ptfO, ptfD, ptfF,false) && inspAD(richiesta51, ptfO, ptfD, ptfF)) {
								// se siamo qua abbiamo trovato una soluzione
								// accettabile
								if (pTit == -1) {
									// siccome l'emittente non era presente,
									// memorizzo l'emittente
									// per fare coincidere il tutto con il resto
									// dell'algoritmo
									// visto che non ho modificato il p2t
									// (altrimenti successive chiamate in dPtfF
									// non taroverebbero l'emittente)
									richiesta51.setCodCashAdd(codiceTitolo);
								}
								richiesta51.getpTitoliModMap().put(
										codiceTitolo, newp);
								// memorizzo il cna attuale della call corrente
								
								richiesta51.setCashNACurr(ii
										- dCtvPtf(ptfF));
								// metto la variabile ptfFmod a true,
								// affinche' sia
								// possibile invocare altre insps con il nuovo
								// portafoglio
								richiesta51.setPtfFmod(true);
								// The search stops at the first security passing both checks.
								// Securities failing them leave the request untouched, and the
								// loop goes on.
								return;
									
							}
						}
					}
				}
			}
		}

	}
}
