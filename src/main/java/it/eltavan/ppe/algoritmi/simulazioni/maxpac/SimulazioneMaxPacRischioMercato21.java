/*
 * Computes, for each title in the request's domain, the largest PAC amount that keeps a
 * theoretical portfolio's varp within a threshold. Portfolio-wide values are computed once: the
 * selected portfolio's ctv and varp, the client threshold, the varp of the ISIN_FITTIZIO title and
 * the old portfolio's varp. Excluded or blacklisted titles get 0, and appropriatezza requests take
 * MAX_CTV_PAC directly. The remaining titles go to detCtvMaxIter. That method builds theoretical
 * portfolios with detPtfTeorico: the selected portfolio plus the candidate amount, plus the
 * fittizio title for the leftover free investable amount. checkPtf tests each against the
 * threshold, first at the full MAX_CTV_PAC and then by bisection.
 */
package it.eltavan.ppe.algoritmi.simulazioni.maxpac;

import it.eltavan.ppe.algoritmi.simulazioni.SimulazioneI;
import it.eltavan.ppe.algoritmi.simulazioni.SimulazioneRischioMercatoAbstract;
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
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloRischioMercato21;
import eltavan.riskEngine.var.IParametriCalcolo;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.riskEngine.var.supplier.SupplierVar;
import eltavan.utility.RiskEngineException;

public class SimulazioneMaxPacRischioMercato21 extends SimulazioneRischioMercatoAbstract implements SimulazioneI{

	private static final Logger LOGGER = Logger.getLogger(SimulazioneMaxPacRischioMercato21.class);

	private int esito = -1;

	public final static String CODICE = "SIM_RISCHIO_MKT_21";
	
	@Override
	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException {
			
		Map<String,TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String,TitoloMassimoAllocabile>();
		Richiesta54 richiesta54 = (Richiesta54)messaggio.getRichiesta();
		
		PtfIsr ptfSelezionato = richiesta54.getPtfSelezionato();
		
		double ctvPtfSelezionato = GestorePortafogliSE.getCtvPtf(ptfSelezionato);
		
		// processaPtfVar writes the risk measures into ptfSelezionato itself, which detPtfTeorico
		// later clones.
		double varpPtfSelezionato = calcolaVarpPtf(ptfSelezionato, richiesta54.getParametriCalcolo());
		
		double sogliaRischioMktCliente = getSogliaRischioMercato(richiesta54);

		// The fittizio ISIN is resolved through GestoreTitoli; its varp is the benchmark deciding
		// which titles need a portfolio check at all.
		double varpTitoloFittizio = calcolaVarpTitolo(GestoreTitoli.getInstance().getIsin(PPEVariablesI.ISIN_FITTIZIO.getValue()), richiesta54.getParametriCalcolo());
		
		PtfIsr ptfOld = richiesta54.getPtfOld();
		// Used as the threshold for titles in migliorativa, so such a title may not raise varp
		// above the old portfolio's.
		double varpPtfOld = calcolaVarpPtf(ptfOld, richiesta54.getParametriCalcolo());
		LOGGER.debug("varpPtfOld: "+varpPtfOld);
		// Default result; esito stays 2 only if no title reaches the risk branch, otherwise the
		// last such title sets 1 or 0.
		this.setEsito(2);
		
		for(TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio()){
			
			TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile)tit).cloneMe();
			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
			if(infoTitoloSelezionabile == null){
				continue;
			}
			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
			String codiceIsin = infoTitoloSelezionabile.getCodiceIsin();
			InfoCritiche ic = infoTitoloSelezionabile.getInfoCritiche();
			SaldoSuitability sTest = infoTitoloSelezionabile.getSaldo();
			boolean blkLst  = ic == null || ic.isTitoloInBlackList();
			double ctvMaxTitolo = 0.0;
			if (richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto) || blkLst){
				ctvMaxTitolo = 0.0;
			} else if (richiesta54.isAppropriatezza()){
				ctvMaxTitolo = sTest.getPropertyAsDouble("MAX_CTV_PAC");
			}else{
				double varpTitolo = calcolaVarpTitolo(codiceIsin, richiesta54.getParametriCalcolo());
				
				boolean migl = infoTitoloSelezionabile.isMigliorativaControlloLottiMinimiRM();
				
				double soglia;
				// The chosen threshold is passed on as detCtvMaxIter's sogliaRischioMktCliente, so
				// in migliorativa that parameter actually holds varpPtfOld.
				if (migl){
					this.setEsito(1);
					soglia = varpPtfOld;
				}else{
					this.setEsito(0);
					soglia = sogliaRischioMktCliente;
				}

				ctvMaxTitolo = detCtvMaxIter(richiesta54,codiceCompleto,migl,varpTitolo,varpTitoloFittizio, soglia,
						ctvPtfSelezionato, varpPtfSelezionato, infoTitoloSelezionabile);
				
			}
			// Applied to every outcome, including 0.
			double ctvCorretto = infoTitoloSelezionabile.correggiRata(ctvMaxTitolo);
			titolo.setCtvMassimo(ctvCorretto);
			LOGGER.debug(CODICE+" "+titolo.getCodice()+" ctvMassimo: "+ctvMaxTitolo + ", ctvCorretto: "+ctvCorretto);
			titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);
		}
		return titoloMassimoAllocabileMap;
	}
	

	/**
	 * Returns the chosen amount by case. In migliorativa with varpTitolo above the client
	 * threshold, it returns 0. Outside migliorativa, with varpTitolo 0 or not above the
	 * fittizio's, it returns MAX_CTV_PAC unchecked. In migliorativa with such a title, it also
	 * returns MAX_CTV_PAC. Otherwise it returns MAX_CTV_PAC if the full amount passes checkPtf,
	 * else the bisection result. A title whose varp could not be found has varpTitolo 0 and takes
	 * the unchecked route.
	 */
	private double detCtvMaxIter(Richiesta54 richiesta54,
								String codiceTitolo,
								boolean migliorativa, double varpTitolo,
								double varpTitoloFittizio, double sogliaRischioMktCliente, double ctvPtfSelezionato,
								double cVarpPtfSelezionato,
								InfoTitoloSelezionabile infoTitoloTest) {

		String codiceFittizio = PPEVariablesI.ISIN_FITTIZIO.getValue();
		
		SaldoSuitability sTest = infoTitoloTest.getSaldo();
		
		double importoInvestibileLibero = richiesta54.getImportoInvestibileLibero();
		
		double ctvSuitability = sTest.getPropertyAsDouble("MAX_CTV_PAC");

		double multiploPvp = sTest.getPropertyAsDouble("multiploPvp");
		double pvp = sTest.getPropertyAsDouble("PRIMO_VERSAMENTO_PIANO");

		// Only returned when the outer branch is skipped, which happens only outside migliorativa,
		// so the value is effectively ctvSuitability.
		double ctvMaxTitolo = migliorativa ? 0.0 : ctvSuitability;
		
		
		// Recomputed so that in migliorativa the title is also capped by the client threshold,
		// since the soglia parameter then holds varpPtfOld.
		double sogliaRischioParam = getSogliaRischioMercato(richiesta54);
		
		// caso1 - titolo in migliorativa fuori soglia. ctv max 0
		if (migliorativa && varpTitolo > sogliaRischioParam){
			LOGGER.debug("Titolo fuori soglia in migl, ctvMaxTitolo=0");
			return ctvMaxTitolo;
		}
		
		// caso2 - titolo extra soglia che non peggiora ptf
		if ((!migliorativa && varpTitolo != 0.0 && (varpTitolo - varpTitoloFittizio) > 0.0) || migliorativa){

			// in migliorativa un titolo non piu' rischioso del fittizio prende il ctv massimo
			if(migliorativa && (varpTitolo == 0.0 || (varpTitolo - varpTitoloFittizio) <= 0.0)){
				return ctvSuitability;
			}
			
			double ctvTit = ctvSuitability;
			
			PtfIsr ptfSelezionato = richiesta54.getPtfSelezionato();
			
			// Divisor for scaling the first payment: frequenzaRate when VITA_RESIDUA_PIANO is -1,
			// else the larger of multiploPvp and getOmdPac()*12, e.g. max(6, 1*12) = 12.
			double den = sTest.getPropertyAsInteger("VITA_RESIDUA_PIANO") == -1 ? 
					sTest.getPropertyAsDouble("frequenzaRate") : 
						Math.max(multiploPvp, infoTitoloTest.getOmdPac() * 12.0);

			// With multiploPvp -1 the fixed PRIMO_VERSAMENTO_PIANO is used; otherwise e.g.
			// multiploPvp 6, ctvTit 12000, den 12 gives 6000.
			double pvpCorretto = EngineUtils.areEqual(multiploPvp, -1.0) ? pvp : multiploPvp * (ctvTit / den);
			
			
			// The fittizio fills the rest of the free amount, e.g. 10000 - 6000 = 4000; a negative
			// remainder becomes 0, and then no fittizio saldo is added.
			double ctvFitt = Math.max(importoInvestibileLibero - pvpCorretto, 0.0);
			
			// If the full amount already passes, no bisection is done.
			if(checkPtf(richiesta54, 
					detPtfTeorico(ptfSelezionato, codiceTitolo, codiceFittizio, ctvTit,
									ctvFitt), sogliaRischioMktCliente)) {
					// titolo al max non peggiora VAr
					LOGGER.debug("Tentativo riuscito con ctv uguale: "+ctvSuitability+" per titolo: "+codiceTitolo);
					return ctvSuitability;
			}
			
			// ricerca per bisezione del ctv massimo che rispetta la soglia
			double ctvMaxTitoloMin = 0.0;
			
			// With maxIter 0 or less the loop never runs and the result is 0.
			int maxIter = PPEVariablesI.MAX_ITER_BISEZ_SIM_RM.intValue();
			
			double ctvMin = ctvMaxTitoloMin;
			double ctvMax = ctvSuitability; 
			
			ctvTit = 0.0;
			
			double ctvTitOK = 0.0;
			
			// The search treats the check as passing up to some amount and failing above it.
			// Example with ctvSuitability 10000: 5000 passes (ctvMin 5000), 7500 fails (ctvMax
			// 7500), and the next try is 6250. After n steps the interval width is 10000/2^n.
			for (int i = 0; i < maxIter; i++){
				
				ctvTit = (ctvMin + ctvMax) / 2;
				
				// The first payment depends on the tested amount, so it and the fittizio share are
				// recomputed at every step.
				pvpCorretto = EngineUtils.areEqual(multiploPvp, -1.0) ? pvp : multiploPvp * (ctvTit / den);
				
				ctvFitt = Math.max(importoInvestibileLibero - pvpCorretto, 0.0);
				
				if(checkPtf(richiesta54, 
						detPtfTeorico(ptfSelezionato, codiceTitolo, codiceFittizio, ctvTit,
										ctvFitt), sogliaRischioMktCliente)) {
					LOGGER.debug("Tentativo riuscito con ctv : "+ctvTit+" per titolo: "+codiceTitolo);
					// Only passing amounts are kept, so if no step passes the result stays 0.
					ctvTitOK = ctvTit;
					ctvMin = ctvTit;
				}else{
					LOGGER.debug("Tentativo non riuscito con ctv : "+ctvTit+" per titolo: "+codiceTitolo);
					ctvMax = ctvTit;
				}	
			}
			ctvMaxTitolo = Math.max(ctvTitOK, ctvMaxTitoloMin);
		}
		return ctvMaxTitolo;
		
	}


	/**
	 * Passes when the theoretical portfolio's varp is at or below soglia; equality counts as
	 * passing. The VaR calculation writes its measures into ptf.
	 */
	private boolean checkPtf(Richiesta54 richiesta54, PtfIsr ptf, double soglia) {
		
		double varpPtf = calcolaVarpPtf(ptf, richiesta54.getParametriCalcolo());
		
		LOGGER.debug("ptf teorico test rm");
		for (Iterator<Saldo> iterator = ptf.getSaldi().iterator(); iterator.hasNext();) {
			SaldoSuitability s = (SaldoSuitability) iterator.next();
			LOGGER.debug(s.getCodiceCompleto()+": ctv="+s.getCtv()+
					", qta="+s.getQuantita()+
					", vr="+s.getValoreRichiesta()+
					", vesp="+s.getValoreEsp()+
					", vpv="+s.getValorePv()
					);
		}
		LOGGER.debug("varP ptf teorico: "+varpPtf);
		
		return varpPtf <= soglia;
	}


	/**
	 * Returns null if any of ptfSelezionato, codiceTitolo or codiceFittizio is null. Otherwise it
	 * builds a new PtfIsr from clones of the selected saldi. The ctvTitolo is added to every saldo
	 * whose code matches codiceTitolo, ignoring case. If none matches, a new saldo with its VR
	 * from GestoreTitoliAbstract is appended. A new fittizio saldo is appended whenever
	 * ctvFittizio is above 0.
	 */
	private PtfIsr detPtfTeorico(PtfIsr ptfSelezionato, String codiceTitolo,
								String codiceFittizio, double ctvTitolo,
								double ctvFittizio) {

		if(ptfSelezionato == null || codiceTitolo == null || codiceFittizio == null){
			return null;
		}
		
		PtfIsr ptfTeorico = new PtfIsr();
		
		boolean titTrovato = false;
		boolean titFitTrovato = false;
		Iterator iterator = ptfSelezionato.getSaldi().iterator();
		while (iterator.hasNext()) {
			SaldoSuitability s = (SaldoSuitability) iterator.next();
			SaldoSuitability newS = (SaldoSuitability) s.clone();
			
			if(s.getCodiceCompleto().equalsIgnoreCase(codiceTitolo)){
				titTrovato = true;
				double newCtv = s.getCtv() + ctvTitolo;
				newS.setCtv(newCtv);
			}
			// devo calcolare misureRischio.
			newS.trovaTitolo();
			ptfTeorico.add(newS);
		}
		
		if(!titTrovato){
			
			// The VR for the new position is derived from its amount, with 0.0 as the third
			// argument.
			double vr = GestoreTitoliAbstract.getInstance().getVR(codiceTitolo, ctvTitolo, 0.0);
			SaldoSuitability s = new SaldoSuitability(codiceTitolo, ctvTitolo, 0.0, vr, null, null);
			s.trovaTitolo();
			ptfTeorico.add(s);
			
		}

		if(!titFitTrovato && ctvFittizio > 0.0){

			double vr = GestoreTitoliAbstract.getInstance().getVR(codiceFittizio, ctvFittizio, 0.0);
			SaldoSuitability s = new SaldoSuitability(codiceFittizio, ctvFittizio, 0.0, vr, null, null);
			s.trovaTitolo();
			ptfTeorico.add(s);

		}
		
		return ptfTeorico;
	}

	/**
	 * A new ControlloRischioMercato21 is created per call; detCtvMaxIter calls this once per title
	 * in addition to the call in eseguiSimulazione.
	 */
	@Override
	protected double getSogliaRischioMercato(RichiestaSuitability richiesta) {
		ControlloRischioMercato21 cr = new ControlloRischioMercato21();
		return cr.getSogliaRischioMercato(richiesta);
	}

	/**
	 * The varp is read from the measures that processaPtfVar stores on the same ptf object.
	 */
	private double calcolaVarpPtf(PtfIsr ptf, IParametriCalcolo param) {
		SupplierVar supplierVar = new SupplierVar();
		supplierVar.processaPtfVar(ptf, param);
		return ptf.getMisure().getVarp();
	}

	/**
	 * Builds a one-position SaldoIsr holding only the code; if the title or its measures cannot be
	 * found, it returns 0.0.
	 */
	private double calcolaVarpTitolo(String codiceTitolo, IParametriCalcolo param){
		SaldoIsr saldo = new SaldoIsr();
		saldo.setCodice(codiceTitolo);
		saldo.trovaTitolo();
		
		saldo.calcolaMisureRischio(param);
		if(saldo.getTitolo() != null && saldo.getTitolo().getMisure() != null){
			return saldo.getTitolo().getMisure().getVarp();
		}else{
			return 0.0;
		}
		
	}

	
	@Override
	public String getCodice() {
		return CODICE;
	}

	@Override
	public int getEsito() {
		return this.esito;
	}

	public void setEsito(int esito) {
		this.esito = esito;
	}

}
