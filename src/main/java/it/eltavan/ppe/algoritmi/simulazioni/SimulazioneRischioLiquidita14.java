package it.eltavan.ppe.algoritmi.simulazioni;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.isr.supplier.GestoreIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.InfoCritiche;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabileI;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.ProfiloTolleranzaI;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.utility.RiskEngineException;

/**
 * Like version 13, but this version uses a closed-form bound on the whole investable amount and
 * applies the profile threshold unscaled.
 */
public class SimulazioneRischioLiquidita14 implements SimulazioneI {

	private static final Logger logger = Logger.getLogger(SimulazioneRischioLiquidita14.class);
	private int esito = -1;
	
	public static final String codice = "SIM_RISCHIO_LIQUIDITA_14";
	
	public SimulazioneRischioLiquidita14 (){
		
	}

	@Override
	public Map<String, ? extends TitoloMassimoAllocabileI > eseguiSimulazione(Messaggio messaggio) throws RiskEngineException {
		
		Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();
		
		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();
		
		double ii = richiesta54.getParametriPicking().getImportoInvestibile();
		double iil = richiesta54.getImportoInvestibileLibero();
		BigDecimal iibd = BigDecimal.valueOf(ii);
		BigDecimal iilbd = BigDecimal.valueOf(iil);
		
		double ctvSel = GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato());
		
		// ciclare sull'universo titoli con un TitoloMassimoAllocabile ed eseguire il dettaglio
		for(TitoloMassimoAllocabileI tit: richiesta54.getListaTitoliMassimoAllocabileDominio()) {
			TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile) tit).cloneMe(); // cloneMe() ritorna un clone dell'oggetto chiamante, evitiamo di clonare direttamente il clone

			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
			if (infoTitoloSelezionabile == null){
				continue;
			}
			
			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
			InfoCritiche ic = infoTitoloSelezionabile.getInfoCritiche();
			boolean blkLst = ic == null ? true: ic.isTitoloInBlackList();
			double ctvMaxTitolo = 0;
			
			//escludo i titoli in black list e quelli esclusi dal SI (comunque li passo al SE al fine di avere la riposta per tutti i titoli dell'universo)
			if (richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto) || iil <= 0 || blkLst) {			
				// passo anche i titoli esclusi al SI (gli altri valori li valorizzo solo per riscontro con il client)
				titolo.setCtvMassimo(ctvMaxTitolo);
				
			} else {
		
				// rt == -1 signals missing measures and is caught before the threshold logic.
				double rt = getRiskLiq(richiesta54, codiceCompleto);
				double rf = getRiskLiq(richiesta54, PPEVariablesI.ISIN_FITTIZIO.getValue()); //calcola il rischio liquidità del titolo fittizio
				
				logger.debug("rischio liquidita' titolo " + codiceCompleto + ": "  + rt);
				logger.debug("rischio liquidita' titolo fittizio " + PPEVariablesI.ISIN_FITTIZIO.getValue() + ": " + rf);
				
				if (rt == 0) {
					ctvMaxTitolo = iil;
				} else if (rt == -1) {
					ctvMaxTitolo = 0;
				} else {

						//rischio liquidità accettabile per il cliente
						double srl = getSogliaRL(richiesta54);
				
						// The test portfolio is built and measured in one step and not kept. Both
						// later formulas read the selected portfolio's risk on their own.
						double rTest = getRiskLiq(richiesta54, getPtfTest(richiesta54, codiceCompleto, ctvSel, infoTitoloSelezionabile.getLottoMinimoPerSimulazioni()));
						
						logger.debug("rischio liquidita' ptfTest: " + rTest);
						
						if ( rTest <= srl ) {
							//semplice -> vede se il titolo ha un rischio liquidita maggiore del fittizio
							if (rt <= rf) {
								//1) s <= r f -> Invtmax = iil
								ctvMaxTitolo = iil; 
							} else {
								//2) s > r f -> investimento massimo che rispetta la soglia
								ctvMaxTitolo = Math.min(
										(BigDecimal.valueOf(srl).multiply(iibd).subtract(iilbd.multiply(BigDecimal.valueOf(rf))).subtract(BigDecimal.valueOf(getRiskLiq(richiesta54, richiesta54.getPtfSelezionato()))
												.multiply(BigDecimal.valueOf(ctvSel))))
												.divide((BigDecimal.valueOf(rt).subtract(BigDecimal.valueOf(rf)).multiply(iilbd)), 25, RoundingMode.HALF_UP)
												.multiply(iibd).doubleValue(), iil);
							}
								
						} else {
							//3) l'introduzione del fittizio come unico titolo porta un rischio liqudità superiore rispetto al precedente peso massimo
							//migliorativo
								
							double rOld = getRiskLiq(richiesta54, richiesta54.getPtfOld()); 
							logger.debug("rischio liquidita' ptfOld: " + rOld);
							if ( rTest <= rOld && rt <= srl){
								//il titolo x ha un rischio di liquidita < del fittizio?
								if (rt <= rf) {
									//3.i)  r <= r f -> Invtmax = iil
									ctvMaxTitolo = iil; 
								} else {
									
									// Same bound as case 2, with the old portfolio's risk in place
									// of the threshold and without the percentage scaling.
									ctvMaxTitolo = Math.min(
											(BigDecimal.valueOf(rOld).multiply(iibd).subtract(iilbd.multiply(BigDecimal.valueOf(rf))).subtract(BigDecimal.valueOf(getRiskLiq(richiesta54, richiesta54.getPtfSelezionato())).multiply(BigDecimal.valueOf(ctvSel))))
												.divide((BigDecimal.valueOf(rt).subtract(BigDecimal.valueOf(rf)).multiply(iilbd)), 25, RoundingMode.HALF_UP)
												.multiply(iibd)
												.doubleValue(), iil);																
									
								}
										
							}  else {
								//4) nessun peso è ammissibile per l'acquisto del titolo x
								ctvMaxTitolo = 0;
	
							}
						}

				}
			}
			
			
			double ctvMaxTitoloArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);
			double ctvMantengoPerRisposta = 0;
			
			titolo.setCtvMassimo(ctvMantengoPerRisposta + ctvMaxTitoloArrotondato);
			
			logger.debug("SIM_RISCHIO_LIQUIDITA_14 " + titolo.getCodice() + " ctvMassimo: " + titolo.getCtvMassimo());
			titoloMassimoAllocabileMap.put(titolo.getCodice(),	titolo);
		}
		
		return titoloMassimoAllocabileMap;
	}
		
	/**
	 * The lot is always added as a new position, even when the selected portfolio already holds
	 * the security. The filler is not passed through updQty, unlike version 13.
	 */
	private PtfIsr getPtfTest(Richiesta54 richiesta54, String codice, double ctvSel, double lm) {
		PtfIsr ptfTest = null;
		
		try {
			ptfTest = (PtfIsr)richiesta54.getPtfSelezionato().clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}

		
		if (lm > 0) {
				double vrt = GestorePPEUtils.getValoreRichiesta(codice, lm, 0);
				logger.debug("vr titolo " + codice + " " + vrt);
				SaldoSuitability st = new SaldoSuitability(codice, lm, 0d,  vrt, null, null);
				
				ptfTest.add(st);
			
		}
		
		double ii = richiesta54.getParametriPicking().getImportoInvestibile();
		// With ii 10000, ctvSel 7000 and lot 500, the fictitious filler is 2500. It is never
		// negative.
		double ctvf = Math.max(ii - ctvSel - lm, 0);
		//aggiungo il titolo fittizio per la parte non investita
		if (ctvf > 0){
			String codf = PPEVariablesI.ISIN_FITTIZIO.getValue();
			double vrf = GestorePPEUtils.getValoreRichiesta(codf, ctvf, 0); 
			SaldoSuitability sf = new SaldoSuitability(codf, ctvf, 0d,  vrf, null, null);
			
			ptfTest.add(sf);		
		}
		
		return ptfTest;	
	}
	
	/**
	 * calcola il rischio liquidità del portafoglio
	 * @param richiesta54
	 * @param ptf
	 * @return il rischio liquidità aggregato del portafoglio
	 */
	private double getRiskLiq (Richiesta54 richiesta54, PtfIsr ptf) {
		
		ptf.calcolaTutteMisureIsr(richiesta54.getParametriCalcolo(), GestoreIsr.getInstance().getTipologiaRaggruppamentoDefault());
		
		return ptf.getMisureIsrAggregazione().getRischioLiquidita();
	}
	
	/**
	 * calcola il rischio liquidità del saldo suitability
	 * @param richiesta54
	 * @param codice
	 * @return il rischio liquidità del titolo, -1 se le misure non sono disponibili
	 */	
	private double getRiskLiq (Richiesta54 richiesta54, String codice){		
		
		// Measures a notional unit position (ctv 1, quantity 1). A return of -1 tells the caller
		// that no measures exist.
		SaldoSuitability s = new SaldoSuitability(codice , 1.0, 1.0, 0, null, null); //TODO i parametri possono essere letti se necessario;
		s.calcolaMisureIsr(richiesta54.getParametriCalcolo());
		return s.getMisureIsrSaldo() != null ? s.getMisureIsrSaldo().getRischioLiquidita() : -1;
		
	}
	
	private double getSogliaRL(Richiesta54 richiesta54) {
		//prendo dal profilo tolleranza, in base al rischio globale, la soglia liquidità
		ProfiloTolleranzaI profiloTolleranza = GestoreSuitability.getInstance().getParametri().getProfiloTolleranza(richiesta54.getParametriMifid().getRischio());
		// Without a tolerance profile the threshold is 0.
		if  (profiloTolleranza != null){
			return profiloTolleranza.getSogliaLiq();
		} else return 0;
	}
	
	@Override
	public String getCodice() {
		return codice;
	}
	@Override
	public int getEsito() {
		return esito;
	}
	public void setEsito(int esito) {
		this.esito = esito;
	}
}
