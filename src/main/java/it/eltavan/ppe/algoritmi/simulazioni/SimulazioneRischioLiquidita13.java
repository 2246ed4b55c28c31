package it.eltavan.ppe.algoritmi.simulazioni;

import java.math.BigDecimal;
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
 * For each security in the request's domain list, computes the largest amount that can be invested
 * without exceeding the client's liquidity-risk threshold. The result map is keyed by security
 * code.
 */
public class SimulazioneRischioLiquidita13 implements SimulazioneI {

	private static final Logger logger = Logger.getLogger(SimulazioneRischioLiquidita13.class);
	/**
	 * Starts at -1 and changes only through setEsito.
	 */
	private int esito = -1;
	
	public static final String codice = "SIM_RISCHIO_LIQUIDITA_13";
	
	public SimulazioneRischioLiquidita13 (){
		
	}

	@Override
	public Map<String, ? extends TitoloMassimoAllocabileI > eseguiSimulazione(Messaggio messaggio) throws RiskEngineException {
		
		Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();
		
		// The message must carry a Richiesta54, otherwise the cast throws ClassCastException.
		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();
		
		double iil = richiesta54.getImportoInvestibileLibero();
		BigDecimal iilbd = BigDecimal.valueOf(iil);
		
		double ctvSel = GestorePortafogliSE.getCtvPtf(richiesta54.getPtfSelezionato());
		
		BigDecimal vEspSelbd = BigDecimal.valueOf(GestorePortafogliSE.getEspIsrPtf(richiesta54.getPtfSelezionato()));
		// ciclare sull'universo titoli con un TitoloMassimoAllocabile ed eseguire il dettaglio
		for(TitoloMassimoAllocabileI tit: richiesta54.getListaTitoliMassimoAllocabileDominio()) {
			// Works on a copy, so setting ctvMassimo never touches the entries in the request's
			// domain list.
			TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile) tit).cloneMe(); // cloneMe() ritorna un clone dell'oggetto chiamante, evitiamo di clonare direttamente il clone

			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
			// A security without selectable info is left out of the result map entirely, not
			// returned with zero.
			if (infoTitoloSelezionabile == null){
				continue;
			}
			
			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
			InfoCritiche ic = infoTitoloSelezionabile.getInfoCritiche();
			// Missing critical info is handled like a blacklisted security, so its amount ends up
			// zero.
			boolean blkLst = ic == null ? true: ic.isTitoloInBlackList();
			double ctvMaxTitolo = 0;
			
			//escludo i titoli in black list e quelli esclusi dal SI (comunque li passo al SE al fine di avere la riposta per tutti i titoli dell'universo)
			if (richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto) || iil <= 0 || blkLst) {			
				// passo anche i titoli esclusi al SI (gli altri valori li valorizzo solo per riscontro con il client)
				titolo.setCtvMassimo(ctvMaxTitolo);
				
			} else {
		
				double rt = getRiskLiq(richiesta54, codiceCompleto);
				double rf = getRiskLiq(richiesta54, PPEVariablesI.ISIN_FITTIZIO.getValue()); //calcola il rischio liquidità del titolo fittizio
				
				
				
				logger.debug("rischio liquidita' titolo " + codiceCompleto + ": "  + rt);
				logger.debug("rischio liquidita' titolo fittizio " + PPEVariablesI.ISIN_FITTIZIO.getValue() + ": " + rf);
				
				// The order matters. A zero-risk security gets the whole free amount, and -1 (no
				// ISR measures) gets nothing, before any threshold test is run.
				if (rt == 0) {
					ctvMaxTitolo = iil;
				} else if (rt == -1) {
					ctvMaxTitolo = 0;
				} else {
					 
						//rischio liquidità accettabile per il cliente
						double srl = getSogliaRL(richiesta54);
						// The profile threshold is scaled by the configured percentage; version 14
						// uses it unscaled.
						srl = srl * PPEVariablesI.PERCENTUALE_SOGLIA_RISCHIO_LIQUIDITA_MAX_INV.doubleValue();
						// The test portfolio is the selected portfolio plus one minimum lot of the
						// security, topped up with the fictitious security up to the investable
						// amount.
						PtfIsr ptfTest = getPtfTest(richiesta54, codiceCompleto, ctvSel, infoTitoloSelezionabile.getLottoMinimoPerSimulazioni());
						double rTest = getRiskLiq(richiesta54, ptfTest);
						
						logger.debug("rischio liquidita' ptfTest: " + rTest);
						
						BigDecimal rfbd = BigDecimal.valueOf(rf);
						BigDecimal rfptfSel = BigDecimal.valueOf(getRiskLiq(richiesta54, richiesta54.getPtfSelezionato()));
						BigDecimal rtbd = BigDecimal.valueOf(rt);
						BigDecimal vEspt = BigDecimal.valueOf(getVEspTitolo(ptfTest, codiceCompleto));
						
						if ( rTest <= srl ) {
							//semplice -> vede se il titolo ha un rischio liquidita maggiore del fittizio
							if (rt <= rf) {
								//1) s <= r f -> Invtmax = iil
								ctvMaxTitolo = iil; 
							} else {
								//2) s > r f -> maxInvTitolo (ortSel...)
								
								BigDecimal srldb = BigDecimal.valueOf(srl);

								//max investimento ammissibile per l'acquisto di un titolo x
								logger.debug("rTest <= soglia rl");
								ctvMaxTitolo = maxInvTitolo(rtbd, rfbd, vEspt, srldb, iilbd, vEspSelbd, rfptfSel);
								logger.debug("ctvMaxTitolo: " + ctvMaxTitolo);
							}
								
						} else {
							//3) l'introduzione del fittizio come unico titolo porta un rischio liqudità superiore rispetto al precedente peso massimo
							//migliorativo
								
							double rOld = getRiskLiq(richiesta54, richiesta54.getPtfOld()); 
							logger.debug("rischio liquidita' ptfOld: " + rOld);
							// Above the threshold, the security is still allowed only if the test
							// portfolio is no riskier than the old portfolio and the security
							// alone is within the threshold.
							if ( rTest <= rOld && rt <= srl){
								//il titolo x ha un rischio di liquidita < del fittizio?
								if (rt <= rf) {
									//3.i)  r <= r f -> Invtmax = iil
									ctvMaxTitolo = iil; 
								} else {
									
									//posso investire in un titolo con rischio x maggiore del fittizio ma minore rispetto all'ISR ptf vecchio
									//3.ii) r > r f -> maxInvTitolo (r=rOld/soglia)
									BigDecimal rOldbd = BigDecimal.valueOf(rOld).multiply(BigDecimal.valueOf(PPEVariablesI.PERCENTUALE_SOGLIA_RISCHIO_LIQUIDITA_MAX_INV.doubleValue()));
									logger.debug("migl");
									// Same formula as case 2, with the scaled old-portfolio risk
									// used as the threshold.
									ctvMaxTitolo = maxInvTitolo(rtbd, rfbd, vEspt, rOldbd, iilbd, vEspSelbd, rfptfSel);
									logger.debug("ctvMaxTitolo: " + ctvMaxTitolo);
								}
										
							}  else {
								//4) nessun peso è ammissibile per l'acquisto del titolo x
								ctvMaxTitolo = 0;
	
							}
						}

				}
			}
			
			// Every branch, including the excluded ones, ends here. The amount is rounded to
			// minimum lots and written over any value set above.
			double ctvMaxTitoloArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);
			double ctvMantengoPerRisposta = 0;
			
			titolo.setCtvMassimo(ctvMantengoPerRisposta + ctvMaxTitoloArrotondato);
			
			logger.debug("SIM_RISCHIO_LIQUIDITA_13 " + titolo.getCodice() + " ctvMassimo: " + titolo.getCtvMassimo());
			// If a code appears twice in the domain list, the later entry replaces the earlier
			// one.
			titoloMassimoAllocabileMap.put(titolo.getCodice(),	titolo);
		}
		
		return titoloMassimoAllocabileMap;
	}
	
	/**
	 * Returns 0 when b <= 0, all of iil when a <= 0, and otherwise min(b/a * iil, iil). Example:
	 * rt 0.5, rf 0.1, vEspt 0.5, threshold 0.25, iil 1000, vEspSel 2000, rfptfSel 0.2 gives a 325
	 * and b 250, so about 769.2.
	 */
	private double maxInvTitolo(BigDecimal rtbd, BigDecimal rfbd, BigDecimal vEspt, BigDecimal soglia, BigDecimal iilbd, BigDecimal vEspSelbd, BigDecimal rfptfSel){
		
		double ctvMaxTitolo = 0;
		
		double a = rtbd.subtract(rfbd).multiply(vEspt).add(soglia.multiply((BigDecimal.ONE.subtract(vEspt)))).multiply(iilbd).doubleValue();
		
		double b = soglia.multiply(vEspSelbd.add(iilbd)).subtract(rfbd.multiply(iilbd)).subtract(rfptfSel.multiply(vEspSelbd)).doubleValue();		

		logger.debug("soglia: " + soglia.doubleValue() );
		logger.debug("vesp ptf selezionato: " + vEspSelbd.doubleValue() );
		logger.debug("iil rl: " + iilbd.doubleValue() );
		logger.debug("rischio liq ptf sel: " + rfptfSel.doubleValue());
		logger.debug("rischio fitt: " + rfbd.doubleValue());
		logger.debug("rischio titolo: " + rtbd.doubleValue());
		
		logger.debug("termine a: " + a);
		logger.debug("termine b: " + b);
		
		// A non-positive b means no room is left under the threshold, and this wins over a.
		if (b > 0) {
			if (a <= 0){
				ctvMaxTitolo = iilbd.doubleValue();
			} else {
				ctvMaxTitolo = Math.min((b / a) * iilbd.doubleValue(), iilbd.doubleValue());
			}
				
		}
		
		return ctvMaxTitolo;
	}
	

	
	/**
	 * A position already held in the security has its ctv replaced by the lot, not increased. The
	 * filler is max(ii - ctvSel - lm, 0); with 10000, 7000 and 500 that is 2500.
	 */
	private PtfIsr getPtfTest(Richiesta54 richiesta54, String codice, double ctvSel, double lm) {
		PtfIsr ptfTest = null;
		PtfIsr ptfO = richiesta54.getPortafoglioSelezionato();
		
		try {
			ptfTest = (PtfIsr)richiesta54.getPtfSelezionato().clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}

		boolean titTrovato = false;
		SaldoSuitability newS = null;
		for (SaldoSuitability s : ptfTest.<SaldoSuitability>getSaldi()) {
			
			// The code match ignores case.
			if (s.getCodiceCompleto().equalsIgnoreCase(codice)){
				newS = s;
				titTrovato = true;
				break;
			}
			
		}
		
		if (lm > 0) {
			if (titTrovato) {
				newS.setCtv(lm);
				
				GestorePPEUtils.updQty(ptfO, newS, null);
				
			} else {
				double vrt = GestorePPEUtils.getValoreRichiesta(codice, lm, 0);
				logger.debug("vr titolo " + codice + " " + vrt);
				SaldoSuitability st = new SaldoSuitability(codice, lm, 0d,  vrt, null, null);
				
				ptfTest.add(st);
			}
		}
		
		double ii = richiesta54.getParametriPicking().getImportoInvestibile();
		double ctvf = Math.max(ii - ctvSel - lm, 0);
		//aggiungo il titolo fittizio per la parte non investita
		if (ctvf > 0){
			String codf = PPEVariablesI.ISIN_FITTIZIO.getValue();
			double vrf = GestorePPEUtils.getValoreRichiesta(codf, ctvf, 0); 
			SaldoSuitability sf = new SaldoSuitability(codf, ctvf, 0d,  vrf, null, null);
			GestorePPEUtils.updQty(ptfO, sf, null);
			ptfTest.add(sf);		

		}
		
		// The guard skips looping over the positions when debug output is off.
		if (logger.isDebugEnabled()){
			logger.debug("----------------- Ptf test per rischio liquidita': -------------------- ");

			for (SaldoSuitability s : ptfTest.<SaldoSuitability>getSaldi()) {

				logger.debug(s.getCodiceCompleto() + ": ctv=" + s.getCtv() + ", qta=" + s.getQuantita() + ", vr=" +  s.getValoreRichiesta() + ", vesp=" + s.getValoreEsp() + ", vpv=" + s.getValorePv());
			}
			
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
	
	/**
	 * Exposure per unit of ctv, for example 600 / 500 = 1.2. Returns 0 when the security is absent
	 * or when ctv or exposure is zero.
	 */
	private double getVEspTitolo(PtfIsr ptf,  String codiceCompleto){
		for (SaldoSuitability s : ptf.<SaldoSuitability>getSaldi()) {
			if (s.getCodiceCompleto().equalsIgnoreCase(codiceCompleto)) {
				if (s.getCtv() != 0 && s.getValoreEsp() != 0){
					return s.getValoreEsp() / s.getCtv();
										
				} else return 0d;
			}
		}
		return 0d;
		
	}

}
