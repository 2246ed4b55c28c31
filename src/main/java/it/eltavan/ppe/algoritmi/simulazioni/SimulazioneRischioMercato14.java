package it.eltavan.ppe.algoritmi.simulazioni;

import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;
import it.eltavan.utility.engines.EngineUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.isr.model.SaldoIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.InfoCritiche;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabileI;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.var.IParametriCalcolo;
import eltavan.riskEngine.var.supplier.SupplierVar;
import eltavan.utility.RiskEngineException;

/**
 * Simulazione per il calcolo del controllo rischio di
 * mercato: per ogni titolo del dominio determina il
 * controvalore massimo allocabile nel portafoglio proposto.
 *
 */
public class SimulazioneRischioMercato14 extends SimulazioneRischioMercatoAbstract implements SimulazioneI {

	private static final Logger logger = Logger.getLogger(SimulazioneRischioMercato14.class);
	// esito simulazione rischio di mercato
	private int esito = -1;
	
	/**
	 * codice della simulazione
	 */
	public final static String codice = "SIM_RISCHIO_MKT_14";

	@Override
	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione (Messaggio messaggio) throws RiskEngineException {
		
		TitoloMassimoAllocabile titolo = null;
		InfoTitoloSelezionabile infoTitoloSelezionabile = null;
		String codiceCompleto = null;
		String codiceIsin = null;
		InfoCritiche ic = null;

		Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();
		
		double importoInvestibile = 0.0;

		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();

		PtfIsr ptfSelezionato = richiesta54.getPtfSelezionato();
		
		// controvalore del ptf selezionato
		double ctvPtfSelezionato = GestorePortafogliSE.getCtvPtf(ptfSelezionato);
		
		importoInvestibile = richiesta54.getParametriPicking().getImportoInvestibile();

		double importoInvestibileLibero = richiesta54.getImportoInvestibileLibero();

		// deifinisco il rischio mercato del porta su cui si sta operando
		double varpPtfSelezionato = calcolaVarpPtf(ptfSelezionato, richiesta54.getParametriCalcolo());

		double sogliaRischioMktCliente = getSogliaRischioMercato(richiesta54);

		// Definisco il rischio del titolo fittizio
		String ISIN_FITTIZIO = GestoreTitoli.getInstance().getIsin(PPEVariablesI.ISIN_FITTIZIO.getValue());
		double varpTitoloFittizio = calcolaVarpTitolo (ISIN_FITTIZIO, richiesta54.getParametriCalcolo());
		
		// soglia di tolleranza
		double sogliaTolleranza = PPEVariablesI.SOGLIA_TOLLERANZA_SIM_RISCHIO_MERCATO_13.doubleValue();
		logger.debug("Valore soglia tolleranza RM: " + sogliaTolleranza);
		
		// rischio del ptf old, usato come soglia in caso migliorativo
		PtfIsr ptfOld = richiesta54.getPtfOld();		
		double varpPtfOld = calcolaVarpPtf(ptfOld, richiesta54.getParametriCalcolo());
		logger.debug("varpPtfOld: " + varpPtfOld);
		// inizializzo l'esito a 2 ovvero non ho ne miglioramento ne rispetto del rischio di mercato
		// il valore scenderà a 1 e 0 in caso di soluzione trovata
		setEsito(2);
		
		// The outcome is never reset inside the loop, so the final value comes from the last
		// security that set it. It stays 2 only if no security set 0 or 1.
		for (Iterator<? extends TitoloMassimoAllocabileI> iterator2 = richiesta54.getListaTitoliMassimoAllocabileDominio().iterator(); iterator2
				.hasNext();) {
			titolo = (TitoloMassimoAllocabile) iterator2.next();
			titolo = titolo.cloneMe();			
			// Leggo il DTO InfoTitoloSelezionabile associato al codice del titolo
			infoTitoloSelezionabile =  richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
			// Securities without selectability info are left out of the result map altogether.
			if(infoTitoloSelezionabile==null)
				// titolo senza informazioni di selezionabilità: lo salto
				continue;
			codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
			codiceIsin = infoTitoloSelezionabile.getCodiceIsin();			
			ic = infoTitoloSelezionabile.getInfoCritiche();

			// in questa simulzione la gestione del rischo di mercato è disabilitata se trovo il titolo nei set dei titoli da escludere o se il titolo è in BK
			boolean blkLst = (ic == null || ic.isTitoloInBlackList());
			double ctvMantengoPerRisposta = 0.0;
			// se il titolo è da escludere o è in black list
			// il massimo allocabile è 0
			double ctvMaxTitolo = 0.0;					
			// Excluded, blacklisted, or lacking critical info: the maximum stays 0. The value set
			// here is overwritten after rounding below.
			if(richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto) || blkLst){
				titolo.setCtvMassimo(ctvMaxTitolo); 				}
			else {
				// determino il varP del titolo
				double varpTitolo = calcolaVarpTitolo (codiceIsin, richiesta54.getParametriCalcolo());
				double lottoMinimo = infoTitoloSelezionabile.getLottoMinimoPerSimulazioni();						
				// ctv del titolo fittizio
				double ctvTitoloFittizio = Math.max(0,  importoInvestibileLibero - lottoMinimo);
				boolean migl = false;
				double soglia = 0.0;
				// se importo singolo/importo totale * VaRp ptf + lottoMinimo/importoTotale * VaRpTit + ctvTitoloFittizio/importoTotale * VaRpTitFit <= sogliaRischioMktCliente * sogliaTolleranza
				if (ctvPtfSelezionato / importoInvestibile * varpPtfSelezionato + lottoMinimo / importoInvestibile * varpTitolo + ctvTitoloFittizio / importoInvestibile * varpTitoloFittizio  <= sogliaRischioMktCliente * sogliaTolleranza){	
					setEsito(0);
					soglia =  sogliaRischioMktCliente;						
				}
				// altrimenti, se abilitato, cerco una soluzione migliorativa rispetto al ptf old
				else if(((ParametriSuitability)GestoreSuitability.getInstance().getParametri(richiesta54.getParametriPicking().getBancaRete())).getParametroControllo("RMMIGL_14").isMigliorativoAbilitato()){
					setEsito(1);
					migl = true;
					soglia =  varpPtfOld;	
				}
				ctvMaxTitolo = detCtvMaxIter(richiesta54, codiceCompleto, migl , varpTitolo, varpTitoloFittizio, soglia);	
			}
			// arrotondo il ctv massimo rispettando i lotti minimi
			double ctvMaxTitoloArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);
			// ctvMantengoPerRisposta is always 0 in this class.
			titolo.setCtvMassimo(ctvMantengoPerRisposta+ctvMaxTitoloArrotondato);
			logger.debug("SIM_RISCHIO_MKT_14 " + titolo.getCodice() + " ctvMassimo: " + titolo.getCtvMassimo());
			// The map is keyed by code, so a duplicate code in the domain list keeps only the last
			// entry.
			titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);
		}

		return titoloMassimoAllocabileMap;

	}
	
	private  double detCtvMaxIter(Richiesta54 richiesta54, String codiceTitolo, boolean migliorativa, double cVarpTitolo, double cVarpTitoloFittizio, double sogliaRischioMktCliente) {
		
		double importoInvestibileLibero =   richiesta54.getImportoInvestibileLibero();
		
		// This is the raw configured value; eseguiSimulazione computes the fictitious VaRp on the
		// code mapped through GestoreTitoli.getIsin.
		String codiceFittizio = PPEVariablesI.ISIN_FITTIZIO.getValue();		
		// в случае если если не получится ничего измениать 
		double ctvMaxTitolo =  ( migliorativa ? 0 : importoInvestibileLibero);
									
		// In the non-improving case a zero VaRp, or one not above the fictitious VaRp, skips all
		// checks and keeps the full free amount. calcolaVarpTitolo returns 0 when the security or
		// its measures are missing, so that case lands here too.
		if( (!migliorativa && !EngineUtils.areEqual(cVarpTitolo, 0.0) && cVarpTitolo - cVarpTitoloFittizio > 0) || migliorativa) { 				

			// in caso migliorativo, se il varP del titolo è nullo o non superiore a quello del fittizio, è allocabile tutto l'importo libero
			if(migliorativa && (EngineUtils.areEqual(cVarpTitolo, 0.0) || cVarpTitolo - cVarpTitoloFittizio <= 0)) {
				return importoInvestibileLibero;
			}

			PtfIsr ptfSelezionato =  richiesta54.getPtfSelezionato();
			PtfIsr ptfO = richiesta54.getPortafoglioSelezionato();
		
			// The full free amount is tried first, with the fictitious security at 0. When it
			// passes, the bisection never runs.
			if( checkPtf(richiesta54, detPtfTeorico(ptfSelezionato, ptfO, codiceTitolo, codiceFittizio, importoInvestibileLibero, 0.0), sogliaRischioMktCliente)){
				logger.debug("Tentativo riuscito con ctv uguale a importo investibile libero: " + importoInvestibileLibero + " per titolo: " + codiceTitolo);
				return importoInvestibileLibero;
			}
			// ricerca per bisezione del ctv massimo
			double ctvMaxTitoloMin = 0.0;
			int  maxIter=  PPEVariablesI.MAX_ITER_BISEZ_SIM_RM.intValue();
			double ctvMin = ctvMaxTitoloMin;
			double ctvMax = importoInvestibileLibero;
			double ctvTitOK = 0;
			// Bisection keeps a successful value as the new lower bound and a failed one as the
			// new upper bound. The result is within libero/2^maxIter of the limit, for example
			// 1000/2^10 ≈ 0.98. If maxIter is 0 or less, it returns 0.
			for(int i = 0; i< maxIter; i++){
				// 1) вычисляем новый объем
				double ctvTit =  (ctvMin + ctvMax)/2;
				// 2) передаем
				if(checkPtf( richiesta54, detPtfTeorico(ptfSelezionato, ptfO, codiceTitolo, codiceFittizio, ctvTit, Math.max(importoInvestibileLibero -  ctvTit, 0.0)), sogliaRischioMktCliente)){
					logger.debug("Tentativo riuscito con ctv : " + ctvTit + " per titolo: " + codiceTitolo);
					//считаем его роабоч, сохр в лок  переменную, идем дальше
					ctvTitOK = ctvTit;
					ctvMin = ctvTit;
				}
				else {
					logger.debug("Tentativo non riuscito con ctv : " + ctvTit + " per titolo: " + codiceTitolo);
					// бракуем его
					ctvMax = ctvTit;
				}
			}	
			// 3) на выходе имеем рабочий ctvTitOK
			return Math.max(ctvTitOK, ctvMaxTitoloMin);
		}		
	
		return ctvMaxTitolo;
	}
	
	private boolean checkPtf(Richiesta54 richiesta54, PtfIsr ptf, double soglia) {
		// Проверяем, что можем получить такой Ptf
		if(logger.isDebugEnabled()){
			logger.debug("----------------- Ptf teorico di test rischio mercato: -------------------- ");
			for(Iterator it = ptf.getSaldi().iterator(); it.hasNext(); ) {
				SaldoSuitability s = (SaldoSuitability)it.next();
				logger.debug(s.getCodiceCompleto() + ": ctv=" + s.getCtv() + ", qta=" + s.getQuantita() + ", vr=" + s.getValoreRichiesta() + ", vesp=" + s.getValoreEsp() + ", vpv=" + s.getValorePv());
			}
		}		
		double varpPtf = calcolaVarpPtf(ptf, richiesta54.getParametriCalcolo());
		logger.debug("varP ptf teorico: " + varpPtf);
		
		// The threshold is inclusive: a VaRp equal to soglia is accepted.
		return varpPtf <= soglia;

	}

	private PtfIsr detPtfTeorico(PtfIsr ptfSelezionato, PtfIsr ptfO, String codiceTitolo, String codiceFittizio, double ctvTitolo, double ctvFittizio) {
		
		if(ptfSelezionato!= null && codiceTitolo != null && codiceFittizio != null) {
			// costruisco il ptf teorico
			PtfIsr ptfTeorico = new PtfIsr();
				
			boolean titTrovato = false;
			boolean titFitTrovato = false;
			for(Iterator it = ptfSelezionato.getSaldi().iterator(); it.hasNext(); ) {
				SaldoSuitability s = (SaldoSuitability)it.next();
				// создание из ноюго объекта
				SaldoSuitability newS = (SaldoSuitability)s.clone();
				double newCtv = s.getCtv();
				// The security is matched on codiceCompleto and the fictitious one on
				// codiceCatalogo, both ignoring case. A saldo matching the security is not checked
				// against the fictitious code.
				if(s.getCodiceCompleto().equalsIgnoreCase(codiceTitolo)) {
					titTrovato = true;
					newCtv += ctvTitolo;
				}
				else if(s.getCodiceCatalogo().equalsIgnoreCase(codiceFittizio)) {
					titFitTrovato = true;
					newCtv += ctvFittizio;
				}
				newS.setCtv(newCtv);
				// The quantity is cleared so that updQty can recompute it from the new ctv against
				// ptfO.
				newS.setQuantita(0.0);
				double vr = GestoreTitoliAbstract.getInstance().getVR(s.getCodiceCompleto(), newCtv, 0.0);
				newS.setValoreRichiesta(vr);
				newS.trovaTitolo();
				// update amount
				GestorePPEUtils.updQty(ptfO, newS,null);
				ptfTeorico.add(newS);
			}
			// The security is always added, even with ctvTitolo 0. The fictitious security is
			// added only with a positive ctv.
			if(!titTrovato) {
				double vr = GestoreTitoliAbstract.getInstance().getVR(codiceTitolo, ctvTitolo, 0.0);
				SaldoSuitability s = new SaldoSuitability(codiceTitolo, 
						ctvTitolo, 
						0.0,
						vr, //Valore richiesta
						null, //Giacenza Titolo
						null  // Categoria tutela
						);
				s.setQuantita(0.0);
				s.setValoreRichiesta(vr);
				s.trovaTitolo();
				GestorePPEUtils.updQty(ptfO, s,null);
				ptfTeorico.add(s);
			}
			if(!titFitTrovato && ctvFittizio > 0) { 
				double vr = GestoreTitoliAbstract.getInstance().getVR(codiceFittizio, ctvFittizio, 0.0);
				SaldoSuitability s = new SaldoSuitability(codiceFittizio, 
						ctvFittizio, 
						0.0,
						vr, //Valore richiesta
						null, //Giacenza Titolo
						null  // Categoria tutela
						);
				s.setQuantita(0.0);
				s.setValoreRichiesta(vr);
				s.trovaTitolo();
				GestorePPEUtils.updQty(ptfO, s,null);
				ptfTeorico.add(s);
			}	
			return ptfTeorico;
		}
		return null;
	}
	
	
	/**
	 * Prende la soglia del rischio di mercato corrispondente al 
	 * rischio dichiarato dal cliente nel questionario. Agirà da 
	 * input al calcolo del rischio di mercato.
	 * 
	 * @param richiesta
	 * @return soglia di rischio di mercato
	 */
	@Override
	protected double getSogliaRischioMercato(RichiestaSuitability richiesta){
		// The threshold is looked up by codiceBanca, while the improving-mode switch is read by
		// bancaRete.
		return GestoreSuitability.getInstance().getParametri(richiesta.getParametriMifid().getCodiceBanca())
				.getProfiloTolleranza(richiesta.getParametriMifid().getRischio()).getSogliaVar();		
	}

	/**
	 * Calcola il rischio del portafoglio fornito
	 * 
	 * @param ptf
	 * @param param
	 * @return rischio del portafoglio
	 */
	private double calcolaVarpPtf(PtfIsr ptf, IParametriCalcolo param){
		SupplierVar supplierVar = new SupplierVar();
		// calcolo rischio del portafoglio
		supplierVar.processaPtfVar(ptf, param);
		// processaPtfVar is expected to fill the measures on ptf itself; the result is read from
		// there.
		return ptf.getMisure().getVarp();
	}

	/**
	 * Calcola il rischio del titolo fornito
	 * 
	 * @param codiceTitolo
	 * @param param
	 * @return rischio dl titolo
	 */
	private double calcolaVarpTitolo(String codiceTitolo, IParametriCalcolo param){
		SaldoIsr saldo = new SaldoIsr();
		saldo.setCodice(codiceTitolo);
		saldo.trovaTitolo();
		// calcolo rischio del titolo
		saldo.calcolaMisureRischio(param);
		if(saldo.getTitolo()!=null && saldo.getTitolo().getMisure()!=null)
			return saldo.getTitolo().getMisure().getVarp();
		else
			return 0;
	}
	
	@Override
	public String getCodice() {
		return codice;
	}

	/**
	 * @return esito simulazione rischio di mercato
	 */
	@Override
	public int getEsito() {
		return esito;
	}

	/**
	 * @param esito
	 */
	public void setEsito(int esito) {
		this.esito = esito;
	}
}
