package it.eltavan.ppe.gestori;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;
import it.eltavan.paaengine.logic.GestoreMappatura;
import it.eltavan.paaengine.logic.GestoreProdotti;
import it.eltavan.paaengine.model.impl.AssetAllocation;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.model.impl.ParametriProdottoKey;
import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestoreParametriPPEAbstract;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;
import it.eltavan.ppe.gestori.model.GestoreVincoliAbstract;
import it.eltavan.utility.StringUtil;
import it.eltavan.utility.engines.EngineDateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.isr.model.SaldoIsr;
import eltavan.riskEngine.isr.supplier.GestoreIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.configurazione.Parameters;
import eltavan.riskEngine.ppe.model.ItemVincolo;
import eltavan.riskEngine.ppe.model.ListaItem;
import eltavan.riskEngine.ppe.model.ListaTitoli;
import eltavan.riskEngine.ppe.model.OrizzonteTemporale;
import eltavan.riskEngine.ppe.model.ParametriSessionePicking;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.model.TitoloPPE18;
import eltavan.riskEngine.ppe.model.Vincolo;
import eltavan.riskEngine.ppe.model.VincoloEsteso;
import eltavan.riskEngine.ppe.supplier.ClientePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestorePortafogli;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.rischio.Titolo;
import eltavan.riskEngine.rischio.supplier.GestoreRischio;
import eltavan.riskEngine.suitabilityEngine.model.HPBucket;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.BucketI;
import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriCatalogoSuitabilityI;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.check.impl.CheckComplessita18;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD18;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.utility.RiskEngineException;

/**
 * Security loader and domain reducer. Several methods share state through Richiesta51 sets and
 * maps, so the order in which they run matters.
 */
public class GestoreTitoli18  extends GestoreTitoliAbstract implements  Parameters,PPEVariablesI{

	private static final Logger logger=Logger.getLogger(GestoreTitoli18.class);
	
	/**
	 * Carica \a listaTitoliPPE con i titoli che hanno la coppia codice, valore presente nei ParametriProdotto
	 * 
	 * @param richiesta51
	 * @param listaTitoliPPE
	 * @param attributo
	 * @param valore
	 * @param vincoloRichiesta
	 */
	protected void caricaTitoliDaAttributoValore(Richiesta51 richiesta51, List<TitoloPPE> listaTitoliPPE, String attributo, String valore, boolean vincoloRichiesta) {
		//ogni strumento 1 a 1 (qualche ISIN non presente)
		if((attributo == null || "ISIN".equals(attributo) || attributo.trim().length() == 0) && (!(valore == null || valore.trim().length() == 0))) {
			ParametriProdotto pp = getParametriProdottoFromValore(valore);
			//solo longonly allocabili e senza vincolo di blacklist (non in whitelist -> eliminato)
			if(pp == null) {
				logger.debug("Escluso titolo "+valore+" (ParametriProdotto == null)");
				return;
			}
			boolean alloc = PAAEngineVariablesI.VALORE_ALLOCABILE.getValue().equalsIgnoreCase(pp.getStatus());
			if(pp != null && checkAlt(pp) && alloc && !pp.isSelectable("ISBLACKLIST", "1"))  {
				//se titolo non allocabile (no aa)
				AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(pp.getChiavePerMappatura(), false);
				if (aa==null) {
					logger.debug("Escluso titolo "+valore+" 8");
					return;
				}
				//o se la.aa. e' composta da soli zero allora e' come se non presente
				double[] pesiTitolo = aa.getPesiArrayPerCalcoloAderenza();
				// An asset allocation whose weights are all zero counts as no mapping, so the
				// title is skipped.
				if (areAllElementsZeroEqual(pesiTitolo)) {
					logger.debug("Escluso titolo "+valore+" 8");
					return;
				}
				//codice con IOT a 0 in quanto TMD non definito (titolo non presente nel ptf in essere)
				SaldoSuitability s = new SaldoSuitability();
				s.setCodice(valore);
				String codiceCompleto = s.getCodiceCompleto();
				
				//popolo set vincoliFissamentoSet (esclusione titoli fissati) se necessario (solo per vincoli richiesta per titoli delta)
				if(!vincoloRichiesta && richiesta51.getCtvDeltaNaNilliqSet().contains(codiceCompleto)) {
					GestoreVincoliAbstract.getInstance().updMapVptfo(richiesta51, codiceCompleto);
				}
				
				String codiceCatalogo = getCodiceCatalogo(valore);
				String codiceRischio = getIsin(pp); //preso da parametri prodotto
				// Catalogue code plus risk code is the key for exclusion checks and for duplicates
				// in titoliCaricati.
				String codiceCaricamento = codiceCatalogo + codiceRischio;
				// Both exclusion sets are read here, so ldppe and lte must run before any list
				// load.
				if(richiesta51.getTitoliConVincoloEsclusioneDaPtfInEssere().contains(codiceCaricamento) || richiesta51.getTitoliConVincoloEsclusioneDaPtfInRichiestaStrategia().contains(codiceCaricamento)) {
					return;
				}
				if (GestoreTitoliAbstract.getInstance().isStrumentoRischio(codiceRischio)) {
					//popolo titMA (titoli market adjusted) se necessario (solo per vincoli richiesta per titoli in ptf)
					if (!vincoloRichiesta && richiesta51.getMvPtfO().containsKey(codiceCompleto)) {
						richiesta51.getTitMA().add(codiceCompleto);
					}
					int iot = determinaIOT(richiesta51, codiceCompleto, Integer.valueOf(0), null);
					double percMinAllocazione = calcolaPercMinimaAllocazioneOrig(richiesta51, codiceCompleto);
					TitoloPPE titoloPPE = createTitoloPPE(null, null, iot, codiceCompleto, percMinAllocazione, pp);
					titoloPPE.initTitoloPPE(richiesta51);
					titoloPPE.getId();
					double lm = llminI(codiceCompleto); //LOTTOMINIMO
					double lms = llminS(codiceCompleto); //LOTTOMINIMOSOSPETTO
					// Three separate minimums are kept. The third is the plain lot-to-amount ratio
					// from calcolaPercMinimaAllocazioneOrig.
					titoloPPE.setPercMinimaAllocazione(GestorePPEUtils.calcolaPercAllocazioneMinimaConSogliaLM(richiesta51, lm));
					titoloPPE.setPercMinimaAllocazione2(GestorePPEUtils.calcolaPercAllocazioneMinimaConSogliaLS(richiesta51, lm, lms));
					titoloPPE.setPercMinimaAllocazione3(percMinAllocazione);
					// Duplicates are checked against titoliCaricati, while ldppe checks
					// isPresenteFull against titoliCaricatiFull.
					if (!isPresente(richiesta51, codiceCaricamento)) {
							listaTitoliPPE.add(titoloPPE);
							richiesta51.getTitoliCaricati().add(codiceCaricamento);
					}
				}
				else {
					logger.debug("Escluso titolo "+codiceCompleto+" per mancata copertura lato rischio");
				}
			}
			else {
				if(!alloc) {
					logger.debug("Escluso titolo "+valore+": titolo non allocabile");
				}
			}
		}
		//selezione per attributo/valore su tutti i prodotti
		else if(!(valore == null || valore.trim().length() == 0)) {
			Map<ParametriProdottoKey, ParametriProdotto> prodottiMap = new HashMap();
			prodottiMap = GestoreProdotti.getInstance().getProdottiMap();
			for(Iterator<ParametriProdottoKey> iter1 = prodottiMap.keySet().iterator(); iter1.hasNext();) {
				ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(iter1.next());
				if(pp == null) {
					continue;
				}
				//solo longonly allocabili e senza vincolo di blacklist (non in whitelist -> eliminato)
				boolean alloc = PAAEngineVariablesI.VALORE_ALLOCABILE.getValue().equalsIgnoreCase(pp.getStatus());
				if(pp != null && checkAlt(pp) && attributo != null && !(attributo.trim().length() == 0) && valore != null && !(valore.trim().length() == 0) && pp.isSelectable(attributo, valore) && alloc && !pp.isSelectable("ISBLACKLIST", "1")) {
					String codiceCompleto = getCodiceProdottoFromParametri(pp);
					if(codiceCompleto != null) {
						//se titolo non allocabile (no aa)
						AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(pp.getChiavePerMappatura(), false);
						if (aa==null) {
							logger.debug("Escluso titolo "+codiceCompleto+" 8");
							continue;
						}
						//o se la.aa. e' composta da soli zero allora e' come se non presente
						double[] pesiTitolo = aa.getPesiArrayPerCalcoloAderenza();
						if (areAllElementsZeroEqual(pesiTitolo)) {
							logger.debug("Escluso titolo "+codiceCompleto+" 8");
							continue;
						}
						
						String codiceCatalogo = getCodiceCatalogo(codiceCompleto);
						String codiceRischio = getIsin(pp);
						String codiceCaricamento = codiceCatalogo + codiceRischio;
						if(richiesta51.getTitoliConVincoloEsclusioneDaPtfInEssere().contains(codiceCaricamento) || richiesta51.getTitoliConVincoloEsclusioneDaPtfInRichiestaStrategia().contains(codiceCaricamento)) {
							continue;
						}
						int iot = determinaIOT(richiesta51, codiceCompleto, Integer.valueOf(0), null);
						// This branch uses calcolaPercMinimaAllocazioneDelta, while the
						// single-code branch uses the Orig variant.
						double percMinAllocazione = calcolaPercMinimaAllocazioneDelta(richiesta51, codiceCompleto);
						// The cast requires the registered GestoreTitoliAbstract instance to be a
						// GestoreTitoli18; otherwise it throws ClassCastException.
						if (((GestoreTitoli18)GestoreTitoliAbstract.getInstance()).isStrumentoRischio(codiceRischio)) {
							//popolo titMA (titoli market adjusted) se necessario (solo per vincoli richiesta per titoli in ptf)
							if (!vincoloRichiesta && richiesta51.getMvPtfO().containsKey(codiceCompleto)) {
								richiesta51.getTitMA().add(codiceCompleto);
							}
							TitoloPPE titoloPPE = createTitoloPPE(null, null, iot, codiceCompleto, percMinAllocazione, pp);
							titoloPPE.initTitoloPPE(richiesta51);
							titoloPPE.getId();
							double lm = llminI(codiceCompleto); 
							double lms = llminS(codiceCompleto);
							titoloPPE.setPercMinimaAllocazione(GestorePPEUtils.calcolaPercAllocazioneMinimaConSogliaLM(richiesta51, lm));
							titoloPPE.setPercMinimaAllocazione2(GestorePPEUtils.calcolaPercAllocazioneMinimaConSogliaLS(richiesta51, lm, lms));
							titoloPPE.setPercMinimaAllocazione3(percMinAllocazione);
							if (!isPresente(richiesta51, codiceCaricamento)) {
									listaTitoliPPE.add(titoloPPE);
									richiesta51.getTitoliCaricati().add(codiceCaricamento);
							}
						}
						else {
							logger.debug("Escluso titolo "+codiceCompleto+" 2");
						}
					}
				}
			}
			
		}
	}
	
	//CARICA TITOLIPPE DA PARAMETRI PRODOTTO
	/**
	 * Ritorna il codice completo (codice + rischio) del prodotto
	 * 
	 * @param id
	 * @return
	 */
	protected String getCodiceCompletoFromParametriProdotto(ParametriProdottoKey id) {
		// Internal code, ISIN, then five empty fields, each field followed by the separator. With
		// a hypothetical "|" the result is "A|B||||||".
		return 	id.getCodiceInterno()+SEPARATORE_TITOLI.getValue()+
				id.getCodiceIsin()+SEPARATORE_TITOLI.getValue()+
				""+SEPARATORE_TITOLI.getValue()+
				""+SEPARATORE_TITOLI.getValue()+
				""+SEPARATORE_TITOLI.getValue()+
				""+SEPARATORE_TITOLI.getValue()+
				""+SEPARATORE_TITOLI.getValue();
	}
	
	/**
	 * Crea un nuovo TitoloPPE.
	 * 
	 * @param saldo
	 * @param indiceOrizzonteTemporale
	 * @param codiceCompleto
	 * @param percMinAllocazione
	 * @return 
	 */
	@Override
	public TitoloPPE createTitoloPPE(Richiesta51 richiesta51, SaldoSuitability saldo, int indiceOrizzonteTemporale, String codiceCompleto, double percMinAllocazione, ParametriProdotto pp) {
		double cVar = 0;
		double expectedLoss = 0;
        double unexpectedLoss = 0;
        double rischioLiquidita = 0;
		
		if(saldo == null) {
			// Without a saldo, a synthetic one with exposure 1 is used. Measures stay 0 when they
			// cannot be computed.
			SaldoIsr saldoIsr = new SaldoIsr();
			saldoIsr.setValoreEsp(1);
			saldoIsr.setTitoloIsr(GestoreIsr.getInstance().getTitoloIsr(GestoreTitoli.getInstance().getIsin(codiceCompleto)));
			saldoIsr.calcolaMisureIsr(GestoreRischio.getInstance().getParametriCalcoloDefault());
			if (saldoIsr.getMisureIsrSaldo() != null) {
				expectedLoss = ClientePPEUtils.getExpectedLoss(saldoIsr);
				unexpectedLoss = saldoIsr.getMisureIsrSaldo().getUl1y_perc();
				rischioLiquidita = saldoIsr.getMisureIsrSaldo().getRischioLiquidita();
			}
		}
		else {
			if(richiesta51 != null && saldo.getMisureIsrSaldo() == null){
				saldo.calcolaMisureIsr(richiesta51.getParametriCalcolo());
			}
			if (saldo.getMisureIsrSaldo() != null) {
				expectedLoss = ClientePPEUtils.getExpectedLoss(saldo);
				unexpectedLoss = saldo.getMisureIsrSaldo().getUl1y_perc();
				rischioLiquidita = saldo.getMisureIsrSaldo().getRischioLiquidita();
			}
		}
		
		Titolo titolo = GestoreRischio.getInstance().getTitolo(GestoreTitoli.getInstance().getIsin(codiceCompleto));
		if (titolo != null) {
			titolo.calcolaMisureRischio(GestoreRischio.getInstance().getParametriCalcoloDefault());
			// getCVarp is divided by 100, so 5.0 becomes 0.05.
			cVar = titolo.getMisure().getCVarp()/100.0;
		}
		
		TitoloPPE titoloPPE = new TitoloPPE18(codiceCompleto, indiceOrizzonteTemporale, percMinAllocazione, 0, expectedLoss, unexpectedLoss, cVar, rischioLiquidita,pp);
		titoloPPE.initTitoloPPE();
		return titoloPPE;
	}
	
	@Override
	public void ldppe(Richiesta51 richiesta51, List<TitoloPPE> listaTitoliPPE) throws RiskEngineException {
		GestoreProdottiPPEAbstract gpPPE = GestoreProdottiPPEAbstract.getInstance();
		PtfIsr ptfInEssere = richiesta51.getPtfInEssere();
		PtfIsr ptfInEssereDelta = richiesta51.getPtfInEssereDelta();
		double importoInvestibile = richiesta51.getImportoInvestibileOriginale();
		Set<String> titoliInPtfInEssere = richiesta51.getTitoliInPtfInEssere();
		
		boolean loadOld = richiesta51.getStrategiaEffettiva().getAlgoritmoPPE().toUpperCase().contains(STRATEGIA_CARICA_OLD.getValue().toUpperCase());
		int indiceOrizzonteTemporale;
		double percMinAllocazione;
		String codiceCompleto, codiceCatalogo;
		String codiceRischio;
		String codiceCaricamento;
		int td = EngineDateUtils.dateToInt(new Date());
		for(Saldo saldoObject : ptfInEssere.getSaldi()){
			SaldoSuitability saldo=(SaldoSuitability)saldoObject;
			// Besides returning the index, this stores the title's TR and IOT in the request and
			// adds it to the liquidity sets. determinaOTptf reads those values later.
			indiceOrizzonteTemporale = determinaIOT(richiesta51, saldo);
			codiceCompleto = saldo.getCodiceCompleto();
			codiceCatalogo = saldo.getCodiceCatalogo();
			codiceRischio = saldo.getCodiceRischio();
			codiceCaricamento = codiceCatalogo + codiceRischio;
			percMinAllocazione = calcolaPercMinimaAllocazioneOrig(richiesta51, saldo.getCodiceCompleto());
			titoliInPtfInEssere.add(codiceCompleto);
			double ctv = saldo.getCtv();
			richiesta51.getCtvTitoliInPtfInEssere().put(codiceCompleto, Double.valueOf(ctv));
			richiesta51.getSaldiInPtfInEssere().put(codiceCompleto, saldo);
			// Only saldi also present in the delta portfolio can be loaded. Every saldo is still
			// recorded in the maps above.
			SaldoSuitability saldoDelta = GestorePortafogli.saldoDaPtfPerCodiceCompleto(codiceCompleto, ptfInEssereDelta.getSaldi());
			Double percVinc = richiesta51.getPercVincTitRicMap().get(codiceCompleto);
			if(saldoDelta != null){
				ParametriProdotto pp=gpPPE.getParametriProdotto(codiceCompleto);
				if(pp==null)
					GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.TITOLO_NON_PRESENTE);
				boolean mappOK = true;
				// se titolo non allocabile (no aa)
				AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(
						pp.getChiavePerMappatura(), false);
				if (aa == null) {
					mappOK = false;
				}
				// o se la.aa. e' composta da soli zero allora mappatura ko
				if(mappOK){
					double[] pesiTitolo = aa.getPesiArrayPerCalcoloAderenza();
					if (areAllElementsZeroEqual(pesiTitolo)) {
						mappOK = false;
					}
				}
				//NUOVO CALCOLO ALGORITMO DI VINCOLO
				double percMinMax=0;
				double ctvDelta = saldoDelta.getCtv();
				// A NaN delta keeps the held amount unchanged. If the title is liquid, not
				// whitelisted and not due within 30 days, only the request constraint counts, or 0
				// without one. Otherwise the lower bound is at least the current weight: ctv 20000
				// on importoInvestibile 100000 with percVinc 0.1 gives max(0.2, 0.1) = 0.2.
				if(Double.isNaN(ctvDelta)){
					String ds = pp.getValore("DATA_SCADENZA");
					// DATA_SCADENZA must be a whole number in the same form
					// EngineDateUtils.dateToInt produces, because it is compared with today plus
					// 30 days; a non-numeric value makes Integer.valueOf throw
					// NumberFormatException.
					boolean ins = (ds==null||"".equalsIgnoreCase(ds))?false:(Integer.valueOf(ds)<=EngineDateUtils.aggiungiGiorni(td, 30));//scadenza entro 30 giorni
					if (!pp.isIlliquido("ILLIQUIDO", "1") && !pp.isSelectable("ISWHITELIST", "1") && !ins)
						percMinMax=(percVinc==null)?0:percVinc;
					else
						percMinMax=(percVinc==null)?ctv/importoInvestibile:Math.max(ctv/importoInvestibile, percVinc);
				}else{
					// With a numeric delta the target is current plus delta. ctv 20000 and delta
					// -5000 on 100000 give 0.15; a delta of -20000 or less gives 0 or less and
					// marks the title as excluded instead.
					if(ctv+ctvDelta<=0)
						richiesta51.getTitoliConVincoloEsclusioneDaPtfInEssere().add(codiceCaricamento);
					if(ctv+ctvDelta>0)
						percMinMax=(ctv+ctvDelta)/importoInvestibile;
				}
				Double manPc=richiesta51.gettManPC().get(codiceCompleto);
				// A positive manual amount only applies when nothing else produced a positive
				// bound: manPc 5000 on 100000 gives 0.05.
				percMinMax=(percMinMax<=0&&(manPc!=null&&manPc>0))?manPc/importoInvestibile:percMinMax;

				//FINE NUOVO CALCOLO
				boolean loadMan=percMinMax>0;

				// A kept title that request or strategy constraints also exclude is an error, so
				// lte must have filled that set before this method runs.
				if(loadMan && richiesta51.getTitoliConVincoloEsclusioneDaPtfInRichiestaStrategia().contains(codiceCaricamento))
					GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.VINCOLO_INCOERENTE);
				if(pp==null)
					GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.TITOLO_NON_PRESENTE);
				boolean alloc = PAAEngineVariablesI.VALORE_ALLOCABILE.getValue().equalsIgnoreCase(pp.getStatus());
					
				if(loadMan && !isPresenteFull(richiesta51, codiceCompleto)) {
					TitoloPPE titoloPPE = createTitoloPPE(richiesta51, saldo, indiceOrizzonteTemporale, codiceCompleto, percMinAllocazione, pp, isStrumentoRischio(codiceRischio));
					richiesta51.getTitoliCaricatiPreIntersezione().put(codiceCompleto, titoloPPE);
					listaTitoliPPE.add(titoloPPE);
					richiesta51.getTitoliCaricati().add(codiceCaricamento);
					richiesta51.getMantengoTitoliSet().add(codiceCompleto);
					Double max ;
					max=richiesta51.getPercMaxVincTitRicMap().get(codiceCompleto);
					// Without a specific maximum, the upper bound equals the lower one, so the
					// title is fixed at percMinMax.
					GestoreVincoliAbstract.getInstance().updMapVptfo(richiesta51, codiceCompleto,  percMinMax, (max==null)?percMinMax:max);
					richiesta51.setNumProdottiInMantengo(richiesta51.getNumProdottiInMantengo() + 1);
					//aggiungo il titolo alla lista dei titoli in mantengo
					richiesta51.getListaTitoliInMantengo().add(titoloPPE);
				}
				//stessi controlli di ldpvs
				else if(loadOld && isStrumentoRischio(codiceRischio) && !isPresenteFull(richiesta51, codiceCompleto) && 
								!richiesta51.getTitoliConVincoloEsclusioneDaPtfInEssere().contains(codiceCaricamento) && mappOK && alloc && !pp.isSelectable("ISBLACKLIST", "1")) {
					TitoloPPE titoloPPE = createTitoloPPE(richiesta51, saldo, indiceOrizzonteTemporale, codiceCompleto, percMinAllocazione, pp);
					richiesta51.getTitoliCaricatiPreIntersezione().put(codiceCompleto, titoloPPE);
					listaTitoliPPE.add(titoloPPE);
					richiesta51.getTitoliCaricati().add(codiceCaricamento);
				}
				else if(!isStrumentoRischio(codiceRischio)){
					logger.debug("Escluso titolo "+codiceCompleto+" 2");
				}
				else if(!alloc){
					logger.debug("Escluso titolo "+codiceCompleto+" 3");
				}
				else if(Double.isNaN(ctvDelta))
					GestoreVincoliAbstract.getInstance().updMapVptfo(richiesta51, codiceCompleto, 0.0,  1.0);
			}
		}
		if(logger.isDebugEnabled()) {
			logger.debug("Lista titoli in mantengo: " + richiesta51.getListaTitoliInMantengo().toString());
		}
	}
	
	 /**
     * Determina la lista dei titoli con vincolo di esclusione
     * 
     * @param vincoli lista dei vincoli
     */
    protected Set<String> getTitoliDaEscludere(List<? extends Vincolo> vincoli) {
        GestoreProdotti gp = GestoreProdotti.getInstance();
        GestoreVincoliAbstract gv = GestoreVincoliAbstract.getInstance();
        GestoreProdottiPPEAbstract gpPPE = GestoreProdottiPPEAbstract.getInstance();
        
        Set<String> titoliDaEscludere = new HashSet<String>();
        Map<ParametriProdottoKey, ParametriProdotto> prodottiMap = gp.getProdottiMap();
        int numEsclusi = 0;
        boolean npi = false;
        // First pass: single-code items are excluded directly. A constraint counts in numEsclusi
        // if it has at least one such item. Any other item, including one with a blank valore,
        // sets npi.
        for (Vincolo vincolo : vincoli) {
            if (gv.isVEscl(vincolo)) {
            	boolean escluso = false;
                for(ItemVincolo itemVincolo : vincolo.getItems()) {
                    String attributo = itemVincolo.getAttributo();
                    String valore = itemVincolo.getValore();
                    if((attributo == null || ("ISIN".equalsIgnoreCase(attributo)) || (attributo.trim().length() == 0)) && (!(valore == null || valore.trim().length() == 0))) {
                    	titoliDaEscludere.add(getCodiceCatalogo(valore) + getIsin(getCodiceCatalogo(valore)));
                        escluso = true;
                    } else {
                    	npi = true;
                    }
                }
                if(escluso) {
                	numEsclusi++;
                }
            }
        }
        
        // The full product scan runs only when some exclusion item is not a single code and not
        // every constraint in the list was counted as excluded.
        if(numEsclusi < vincoli.size() && npi) {
        	for(Iterator<ParametriProdottoKey> iterator = prodottiMap.keySet().iterator(); iterator.hasNext();) {
        		ParametriProdotto pp = gpPPE.getParametriProdotto(iterator.next());
        		if(pp == null) {
        			continue;
        		}
        		String codiceCatalogo = getCodiceCatalogoFromParametriProdotto(pp.getId());
        		String codiceIsin = getIsin(codiceCatalogo);
        		String codiceCaricamento = codiceCatalogo + codiceIsin;
        		for (Vincolo vincolo : vincoli) {
        			if (gv.isVEscl(vincolo)) {
        				List<ItemVincolo> items = vincolo.getItems();
        				for(ItemVincolo itemVincolo : items) {
        					String attributo = itemVincolo.getAttributo();
        					String valore = itemVincolo.getValore();
        					//considero solo marche o itemVincolo con attributo e valore (se non valori allora si tratta di valori con ISIN)
        					if((attributo != null && !("ISIN".equalsIgnoreCase(attributo))) && (!(valore == null || valore.trim().length() == 0))) {
        						// Composite attributes or values go through lmcf and isSelectable.
        						// Simple pairs are tested directly on the product.
        						if (attributo.contains(CONGIUNZIONE.getValue()) || valore.contains(CONGIUNZIONE.getValue()) || valore.contains(DISGIUNZIONE.getValue())) {
                                    Set<Vincolo> vincoloConditions = new HashSet<Vincolo>();
                                    vincoloConditions.add(vincolo);
                                    Map<String, Set<String>> conditions = lmcf(attributo, vincoloConditions);
                                    if (isSelectable(pp, conditions)) {
                                    	titoliDaEscludere.add(codiceCaricamento);
                                    }
                                }else{
                                	if(pp.isSelectable(attributo, valore)) {
                                		titoliDaEscludere.add(codiceCaricamento);
                                	}
                                }
                            }
		    	        }
        			}
		    	}
        	}
        }
        return titoliDaEscludere;
    }

	/**
	 * Riduce il dominio ai titoli compatibili con la complessita' ammessa per il cliente.
	 * I titoli non compatibili gia' in portafoglio vengono mantenuti e fissati in mantengo.
	 * 
	 * @param richiesta51 richiesta di calcolo
	 * @param listaTitoli lista dei titoli della strategia
	 */
    public List<? extends TitoloType> riduciDominioPerEspCon(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
		List<TitoloPPE> nuovaListaTitoli = new ArrayList<TitoloPPE>();
		for (TitoloType titolo : listaTitoli) {
			ParametriCatalogoSuitabilityI p = GestoreSuitability.getInstance().getParametroCatalogo(getCodiceCatalogo(titolo.getCodice()));
			boolean complessitaCompatibile = new CheckComplessita18().isComplessitaOK(richiesta51,p);
			String codice = titolo.getCodice();
			//titolo incluso nel dominio della strategia
			if (complessitaCompatibile) {
				nuovaListaTitoli.add((TitoloPPE)titolo);
			//è un titolo in mantengo ed è stato emarginato
			}else if (richiesta51.getMvPtfO().containsKey(codice)) {
				nuovaListaTitoli.add((TitoloPPE)titolo);
				//per fissare il titolo, cambio i vincoli nel mantengo 
				bloccaTitolo(richiesta51,titolo);
				logger.debug("Titolo fissato in mantengo esatto " + codice + " per complessita");
			}else {
				logger.debug("Escluso titolo "+ codice + " espcon");
			}
		}
		return nuovaListaTitoli;
	}

	/**
	 * Per ciascun prodotto il profilo di rischio del cliente deve essere compreso tra il 
	 * PROFILO_MIN ed il PROFILO_MAX dello strumento.
	 * Se questi due attributi sono null allora il titolo è da considerarsi valido per ogni profilo
	 * 
	 * 
	 * @param richiesta51 richiesta di calcolo
	 * @param listaTitoli lista dei titoli della strategia
	 */
	public List<? extends TitoloType> riduciDominioPerFiltroRischio(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
		List<TitoloPPE> nuovaListaTitoli = new ArrayList<TitoloPPE>();
		for (TitoloType titolo : listaTitoli) {
			String codiceTitolo = titolo.getCodice();
			ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(codiceTitolo);
			if (pp == null) {
				logger.debug("Escluso titolo " + codiceTitolo + " per filtro profilo rischio");
			}else if (compatibilePerProfiloRischio(pp, codiceTitolo, richiesta51.getParametriMifid().getRischio())) {
				nuovaListaTitoli.add((TitoloPPE)titolo);
			//è un titolo in mantengo ed è stato emarginato
			}else if (richiesta51.getMvPtfO().containsKey(codiceTitolo)) {
				nuovaListaTitoli.add((TitoloPPE)titolo);
				//per fissare il titolo, cambio il vincolo nel mantengo 
				bloccaTitoloPerFiltroRischio(richiesta51,titolo);
				logger.debug("Titolo fissato in mantengo esatto " + codiceTitolo + " per filtro profilo rischio");
			}else {
				logger.debug("Escluso titolo " + codiceTitolo + " per filtro profilo rischio");
			}
		}

		return nuovaListaTitoli;
	}
	
	/**
	 * Fissa il titolo se è stato emarginato perchè non compatibile con il profilo di rischio del cliente.
	 * Devo alzare il limite minimo della percentuale vincolo del titolo al suo vincolo generale (il suo valore in %). 
	 * 
	 * 
	 * @param richiesta51 richiesta di calcolo
	 * @param titolo oggetto della ricerca
	 */
	public void bloccaTitoloPerFiltroRischio(Richiesta51 richiesta51, TitoloType titolo) {
			//prendo il valore vincolo-generale
			Double minVincolo = richiesta51.getPercVincTitRicMap().get(titolo.getCodice());
			// Without a request-wide percentage nothing changes. Callers must make sure the code
			// has an entry in mvPtfO.
			if(minVincolo != null) {
				//ridefinisco il lower bound del vincolo-richiesta
				richiesta51.getMvPtfO().get(titolo.getCodice())[1]=minVincolo;
			}
	}

	/**
	 * Il profilo di rischio del cliente deve essere compreso tra il 
	 * PROFILO_MIN ed il PROFILO_MAX dello strumento.
	 * 
	 * @param pp param prodotto strumento
	 * @param codiceTitolo 
	 * @param codRischioString profilo rischio del cliente
	 * @return
	 */
	public static boolean compatibilePerProfiloRischio(ParametriProdotto pp, String codiceTitolo, String codRischioString) {
		
		if (pp == null) {
			return false;
		}
		String profiloMinString = pp.getParametriProdottoMap().get("PROFILO_MIN");
		String profiloMaxString = pp.getParametriProdottoMap().get("PROFILO_MAX");
		
		// A missing, blank or literal "null" bound makes the title valid for every profile.
		if(!StringUtil.isStringNotEmpty(profiloMaxString) || !StringUtil.isStringNotEmpty(profiloMinString)
				||"null".equals(profiloMaxString) || "null".equals(profiloMinString)) {
			return true;	
		}

		int codRischio = 0;
		int profiloMin = 99;
		int profiloMax = 0;
		
		// A client code that cannot be parsed makes the title incompatible. A bad PROFILO_MIN
		// leaves 99 and a bad PROFILO_MAX leaves 0, so the range is empty and the result is false.
		try {
			codRischio = Integer.parseInt(codRischioString);
		}
    	catch(NumberFormatException e) {
    		logger.debug("ATTENZIONE: codice rischio " + codRischioString +" non valido" );
    		return false;
    	}
		
		try {
			profiloMin = Integer.parseInt(profiloMinString);
		}
    	catch(NumberFormatException e) {
    		logger.debug("ATTENZIONE: PROFILO_MIN " + pp.getParametriProdottoMap().get("PROFILO_MIN")+ " non valido per titolo " + codiceTitolo);
    	}
    	

    	try {
			profiloMax = Integer.parseInt(profiloMaxString);
		}
    	catch(NumberFormatException e) {
    		logger.debug("ATTENZIONE: PROFILO_MAX "+ pp.getParametriProdottoMap().get("PROFILO_MAX") + " non valido per titolo " + codiceTitolo);
    	}
    	
    	// The range is inclusive: min 2 and max 4 accept codes 2, 3 and 4 and reject 5.
    	if(codRischio >= profiloMin && codRischio <= profiloMax) {
	    	return true;
    	}
    	
    	return false;

	}
	
	/**
	 * Crea un insieme di condizioni sotto forma di mappa dell'insieme dei vincolo applicabili, nel caso di vincoli di marca.
	 * 
	 * @param key
	 * @param vincoli
	 * @return 
	 * 
	 */
	@Override
	public Map<String, Set<String>> lmcf(String key, Set<Vincolo> vincoli) { 
        Map<String, Set<String>> conditions = new HashMap<String, Set<String>>();
        // Attribute i is paired with part i of each constraint value, and that part is split into
        // alternatives. With hypothetical separators "&" and ";", key "A&B" and value "x;y&z" give
        // {A:[x,y], B:[z]}. Values with a different number of parts are skipped.
        String[] attributi = key.split(PPEVariablesI.CONGIUNZIONE.getValue());
        for(int i = 0; i < attributi.length; i++) {
            String singoloAttributo = attributi[i];
            if(!conditions.containsKey(singoloAttributo)) {
                conditions.put(singoloAttributo, new HashSet<String>());
            }
            for (Vincolo vincolo : vincoli) {
	            // Only the first item of each constraint is read. String.split treats both
	            // separators as regular expressions.
	            String[] valoriUniti = vincolo.getItems().get(0).getValore().split(PPEVariablesI.CONGIUNZIONE.getValue());
	            if(valoriUniti.length != attributi.length) {
	                continue;
	            }
	            String[] valori = valoriUniti[i].split(PPEVariablesI.DISGIUNZIONE.getValue());
	            for (String valore : valori) {
	            	conditions.get(singoloAttributo).add(valore);
	            }
            }
        }
        return conditions;
    }

	/**
	 * Carica il set titoliConVincoloEsclusioneDaPtfInRichiestaStrategia con i titoli che non sono selezionabili a causa di vincoli di esclusione. (serve in ldppe)
	 * 
	 * @param richiesta51 richiesta di calcolo
	 */
	@Override
	public void lte(Richiesta51 richiesta51) {
		List<Vincolo> vincoli = richiesta51.getVincoli();
		List<VincoloEsteso> vincoliStrategia = richiesta51.getStrategiaEffettiva().getVincoli();
		List<Vincolo> vincoliRichiestaStrategia = new ArrayList<>();
		// Strategy constraints come first, then request ones. The result must be stored before
		// ldppe and the list loads read it.
		vincoliRichiestaStrategia.addAll(vincoliStrategia);
		vincoliRichiestaStrategia.addAll(vincoli);
		Set<String> titoliDaEscludereInRichiestaStrategia = getTitoliDaEscludere(vincoliRichiestaStrategia);
		richiesta51.setTitoliConVincoloEsclusioneDaPtfInRichiestaStrategia(titoliDaEscludereInRichiestaStrategia);
		if(logger.isDebugEnabled()) {
			logger.debug("Lista titoli con vincolo di esclusione sia da richiesta che da strategia: " + titoliDaEscludereInRichiestaStrategia.toString());
		}
	}
	
	 //DOVREI LAVORARE SU STRINGHE CODICE COMPLETO e NON DI CODICE CATALOGO
	 /**
	  * Ritorna il codice catalogo del prodotto
	  * @param id del parametro prodotto
	  * @return codice catalogo del prodotto
	  */
	 protected String getCodiceCatalogoFromParametriProdotto(ParametriProdottoKey id) {
		 return 	id.getCodiceInterno();
	 }

	 /**
	  * Tramite il saldo, determina l'indice di orizzonte temporale, utilizzando il \a Tasso di rotazione.
	  * 
	  * @param richiesta51
	  * @param saldo
	  * @return
	  */
	 protected int determinaIOT(Richiesta51 richiesta51, SaldoSuitability saldo) {
		 return determinaIOT(richiesta51, saldo.getCodiceCompleto(), saldo.getDataInizio(), saldo.getIlliquido());
	 }
	 
	 /**
	  * Determina l'IOT del \a codiceTitolo e lo salva in richiesta. 
	  * 
	  * @param richiesta51
	  * @param codiceTitolo
	  * @param dataInizio
	  * @param illiquido
	  * @return
	  */
	 protected int determinaIOT(Richiesta51 richiesta51, String codiceTitolo, Integer dataInizio, Integer illiquido) {
		// A temporary saldo carries code, start date and illiquidity into the TMD calculation. A
		// null start date or illiquid flag is passed on as is.
		SaldoSuitability saldo = new SaldoSuitability();
		saldo.setCodice(codiceTitolo);
		saldo.setDataInizio(dataInizio);
		saldo.setIlliquido(illiquido);
		double tr = new CalcolatoreTMD18().calcolaTMD(saldo, richiesta51.getParametriMifid().getServizio());
		richiesta51.getTrLiqTitoliMap().put(codiceTitolo, Double.valueOf(tr));
		double[] orizzontiTemporali = determinaOT(richiesta51);
		// The limits come back sorted ascending, so the index here matches the order used by
		// determinaOTfuoriSoglia and determinaPercOT.
		int iot = determinaIOT(tr, orizzontiTemporali);
		//mantengo la cronologia del portafoglio: se il titolo appartiene a un orizzonte temporale allora appartiene anche a tutti gli orizzonti temporali precedenti
		updateTitoliLiq(richiesta51, codiceTitolo, iot);
		richiesta51.getIotLiqTitoliMap().put(codiceTitolo, Integer.valueOf(iot));
		return iot;
	}

	@Override
	protected boolean isPresente(Richiesta51 richiesta51, String codice) {
		return richiesta51.getTitoliCaricati().contains(codice);
	}

	@Override
	protected boolean isPresenteFull(Richiesta51 richiesta51, String codice) {
		return richiesta51.getTitoliCaricatiFull().contains(codice);
	}

	protected double calcolaPercMinimaAllocazioneOrig(Richiesta51 richiesta51, String codiceCompleto) {
		double lottoMinimoIniziale = llminI(codiceCompleto);
		double importoInvestibileOriginale =  richiesta51.getImportoInvestibileOriginale();
		// A lot of 5000 on importoInvestibileOriginale 100000 gives 0.05.
		return lottoMinimoIniziale / importoInvestibileOriginale;
	}

	@Override
	public void ldpvr(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) throws RiskEngineException {
		List<TitoloPPE> listaTitoliPPE=(List<TitoloPPE>)listaTitoli;
		List<Vincolo> listaVincoli = richiesta51.getVincoli();
		ListIterator<Vincolo> vincoliIterator = listaVincoli.listIterator();
		
		while(vincoliIterator.hasNext()) {
			Vincolo vincolo = vincoliIterator.next();
			List<ItemVincolo> items = vincolo.getItems();
			for(ItemVincolo itemVincolo : items) {
			    String attributo = itemVincolo.getAttributo();
			    String valore = itemVincolo.getValore();
			    // Request constraints load with vincoloRichiesta true, so titMA and the fixing set
			    // are not updated from them.
			    caricaTitoliDaAttributoValore(richiesta51, listaTitoliPPE, attributo, valore, true);
			}
		}
	}
	
	@Override
	public  String getCodiceProdottoFromParametri(ParametriProdotto pp) {
		return getCodiceCompletoFromParametriProdotto(pp.getId());
	}
	//CARICA TITOLIPPE DA LISTA TITOLI (STRATEGIA) - LISTE DI TITOLI
		
		/**
		 * Restituisce il ParametriProdotto associato al valore di ListaItem che come suggerisce il nome e' un codice completo
		 * 
		 * @param codiceCompleto
		 * @return
		 */
	@Override
	public  ParametriProdotto getParametriProdottoFromValore(String codiceCompleto) {
		GestoreProdottiPPEAbstract gpPPE = GestoreProdottiPPEAbstract.getInstance();
		ParametriProdottoKey ppk = gpPPE.createParametriProdottoKeyByCodiceCompleto(codiceCompleto);
		return gpPPE.getParametriProdotto(ppk);
	}
	
	/**
	 * Carica \a listaTitoliPPE con i titoli delle liste associate ai vincoli della strategia effettiva, se presenti.
	 * 
	 * @param richiesta51
	 * @param parametriPPE
	 * @param listaTitoliPPE
	 * @throws RiskEngineException
	 */
	@Override
	public void ldpvs(Richiesta51 richiesta51, ParametriSessionePicking parametriPPE,List<TitoloPPE> listaTitoliPPE) throws RiskEngineException {
		Strategia strategia = richiesta51.getStrategiaEffettiva();
		List<VincoloEsteso> listaVincoliStrategia = new ArrayList<>();
		listaVincoliStrategia = strategia.getVincoli();
		if(listaVincoliStrategia != null) {
			ListIterator<VincoloEsteso> listaVincoliStrategiaIterator  = listaVincoliStrategia.listIterator();
			while(listaVincoliStrategiaIterator.hasNext()) {
				VincoloEsteso vincoloEsteso = listaVincoliStrategiaIterator.next();
				String codiceListaTitoli = vincoloEsteso.getCodiceListaTitoli();
				ListaTitoli listaTitoliStrategia = GestoreParametriPPEAbstract.getInstance().getParametriPPE(richiesta51.getParametriPicking().getBancaRete()).getListaTitoli(codiceListaTitoli);
				if (listaTitoliStrategia!=null){
					//DEVO ITERARE SULLA LISTA PER SINGOLO ATTRIBUTO VALORE
					List<ListaItem> listaTitoliStrategiaItem = listaTitoliStrategia.getLista();
					ListIterator<ListaItem> listIteratorlistaStrategiaItem = listaTitoliStrategiaItem.listIterator();
					while(listIteratorlistaStrategiaItem.hasNext()) {
						ListaItem listaItem = listIteratorlistaStrategiaItem.next();
						String attributo = listaItem.getAttributo();
						String valore = listaItem.getValore();
						// Strategy list items load with vincoloRichiesta false. A strategy without
						// constraints loads nothing.
						caricaTitoliDaAttributoValore(richiesta51, listaTitoliPPE, attributo, valore, false);
					}
				}
			}
		}
	}
	
	
	/**
	 * ritorna vero se il titolo appartiene alla categoria "liquidita", falso altrimenti
	 * @param codice codice completo dello strumento 
	 * @return
	 */
	public boolean isLiquidita(String codice) {
		ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(codice);
		if (pp == null) return false;
		return "LIQUIDITA".equalsIgnoreCase(pp.getTipo());
	}
	

	/**
	 * Fissa (limite [1] pari al limite [0]) i titoli del portafoglio non market adjusted che non compaiono
	 * ne' nei vincoli ne' nel dominio preferenziale della strategia effettiva.
	 * 
	 * @param richiesta51
	 * @param listaTitoli
	 * @throws RiskEngineException
	 */
	@Override
	public void llt(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) throws RiskEngineException {
		//non applicato sull'algoritmo old
		if (!richiesta51.getStrategiaEffettiva().getAlgoritmoPPE().toUpperCase().contains(PPEVariablesI.STRATEGIA_CARICA_OLD.getValue().toUpperCase())) {
			Iterator<String> iterator=richiesta51.getMvPtfO().keySet().iterator();
			while(iterator.hasNext()) {
				String key=iterator.next();
				String codiceCatalogo=((GestoreTitoli18)GestoreTitoliAbstract.getInstance()).getCodiceCatalogo(key);
				// Market adjusted titles are never fixed here. Strategy constraint values are
				// compared case-insensitively, the preferential domain case-sensitively. The
				// strategy's constraint list must not be null.
				if (!richiesta51.getTitMA().contains(key)) {
					Strategia strategiaEffettiva=richiesta51.getStrategiaEffettiva();
					List<VincoloEsteso> vincoli= strategiaEffettiva.getVincoli();
					boolean trovato=false;
					for(VincoloEsteso v:vincoli) {
						for(ItemVincolo it:v.getItems()) {
							if(codiceCatalogo.equalsIgnoreCase(it.getValore()))
								{trovato=true;break;}
						}
						if(trovato)break;
					}
					if(!trovato) {
						ListaTitoli list=strategiaEffettiva.getDominioPreferenziale();
						if(list!=null&&list.getLista()!=null) {
							List<ListaItem> listaTitoliStrategiaItem = list.getLista();
							ListIterator<ListaItem> listIteratorlistaStrategiaItem = listaTitoliStrategiaItem.listIterator();
							while(listIteratorlistaStrategiaItem.hasNext()) {
								ListaItem listaItem = listIteratorlistaStrategiaItem.next();
								String attributo = listaItem.getAttributo();
								String valore = listaItem.getValore();
								if((attributo == null || "ISIN".equals(attributo) || attributo.trim().length() == 0) && (!(valore == null || valore.trim().length() == 0))) {
									if(valore.equals(codiceCatalogo)) {
										trovato=true;break;
									}
				                }
							}
						}
					}
					if(!trovato) {
						// Fixing copies bound [0] onto bound [1] of the title's array.
						richiesta51.getMvPtfO().get(key)[1]=richiesta51.getMvPtfO().get(key)[0];
					}
				}
			}
		}
	}
	
	
	@Override
	public boolean isStrumentoRischio(String codiceAdeguatezza) {
		return GestoreTitoli.getInstance().isStrumentoRischio(codiceAdeguatezza);
	}

	@Override
	public void ldp(Richiesta51 richiesta51, ParametriSessionePicking parametriPPE,List<TitoloPPE> listaTitoliPPE) {
		Strategia strategia = richiesta51.getStrategiaEffettiva();
		ListaTitoli list=strategia.getDominioPreferenziale();
		if(list!=null&&list.getCodiceListaTitoli()!=null ){
			// The preferential domain is looked up again by its list code for the request's
			// bancaRete. A missing list or code loads nothing.
			ListaTitoli listaTitoliStrategia = GestoreParametriPPEAbstract.getInstance().getParametriPPE(richiesta51.getParametriPicking().getBancaRete()).getListaTitoli(list.getCodiceListaTitoli());
			if (listaTitoliStrategia!=null){
				//DEVO ITERARE SULLA LISTA PER SINGOLO ATTRIBUTO VALORE
				List<ListaItem> listaTitoliStrategiaItem = listaTitoliStrategia.getLista();
				ListIterator<ListaItem> listIteratorlistaStrategiaItem = listaTitoliStrategiaItem.listIterator();
				while(listIteratorlistaStrategiaItem.hasNext()) {
					ListaItem listaItem = listIteratorlistaStrategiaItem.next();
					String attributo = listaItem.getAttributo();
					String valore = listaItem.getValore();
					caricaTitoliDaAttributoValore(richiesta51, listaTitoliPPE, attributo, valore, false);
				}
			}
		}
		
	}

	@Override
	public void etlmigecl(List<? extends TitoloType> listaTitoli) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void etcnc(List<? extends TitoloType> listaTitoli) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void etdtpz(List<? extends TitoloType> listaTitoli) {
		ListIterator<? extends TitoloType> listTitoloIterator = listaTitoli.listIterator();
		// Each element is compared with the whole current list. It is removed while at least one
		// other copy remains, so with three copies the first two go and the last stays. Codes
		// ending with VALORE_MARCATURA never match, so they are never removed. Every element must
		// be a TitoloPPE18.
		while(listTitoloIterator.hasNext()) {
			TitoloPPE18 titoloPPE = (TitoloPPE18) listTitoloIterator.next();
			if(contieneTitoloDuplicato(titoloPPE , listaTitoli)) {
				listTitoloIterator.remove();
			}
		}	
		
	}
	
	/**
	 * Verifica se il titolo compare almeno due volte nella lista.
	 * @param titoloPPE
	 * @param listTitolo
	 */
	private boolean contieneTitoloDuplicato(TitoloPPE18 titoloPPE, List<? extends TitoloType> listTitolo) {
		ListIterator<? extends TitoloType> listTitoloIterator = listTitolo.listIterator();
		int numeroCopie = 0;
		// The title counts itself, so reaching 2 means one other match; the scan stops there. A
		// match is an equal code, or another title whose ISIN equals this code.
		while(listTitoloIterator.hasNext() && numeroCopie < 2) {
			TitoloPPE18 titoloPPECorrente = (TitoloPPE18) listTitoloIterator.next();
			if(
					(titoloPPE.getCodice() != null && !(titoloPPECorrente.getCodice().trim().length() == 0) && !(titoloPPE.getCodice().trim().length() == 0) && 
							( 
								(titoloPPECorrente.getId().getCodiceIsin().equals(titoloPPE.getCodice()) && !titoloPPE.getCodice().endsWith(VALORE_MARCATURA.getValue()))
							)
					)
					||
					 !(titoloPPECorrente.getCodice().trim().length() == 0) && titoloPPECorrente.getCodice().equals(titoloPPE.getCodice()) && !titoloPPECorrente.getCodice().endsWith(VALORE_MARCATURA.getValue())
					) {
				numeroCopie++;
			}
		}
		if(numeroCopie >= 2) {
			return true;
		}else {
			return false;
		}
	}

	@Override
	public void etvnsaMinMax(List<? extends TitoloType> listaTitoli) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void etnslmis(List<? extends TitoloType> listaTitoli) {
		throw new UnsupportedOperationException("Not yet implemented");
		
	}

	@Override
	public void egnc(List<? extends TitoloType> listaTitoli) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void etpmm(List<? extends TitoloType> listaTitoli) {
		throw new UnsupportedOperationException("Not yet implemented");
		
	}

	@Override
	public void etpmc(List<? extends TitoloType> listaTitoli) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void etpmco(List<? extends TitoloType> listaTitoli) {
		throw new UnsupportedOperationException("Not yet implemented");
		
	}

	@Override
	public void etncbr(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void umintrlm() {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public boolean isTinCat(SaldoSuitability saldo) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public boolean isTinCat(String codiceCompleto) {
		throw new UnsupportedOperationException("Not yet implemented");
	}
	
	//CALCOLI TLIQ E IOT
	/**
	 * Determina gli orizzonti temporali (ordinati per max crescente) e restituisce i limiti superiori in un array
	 * @param richiesta
	 * @return limiti superiori di ogni orizzonte temporale
	 */
	public double[] determinaOT(RichiestaSuitability richiesta) {
		List<OrizzonteTemporale> otL = getOT(richiesta);
		//ordinamento per massimo
		Collections.sort(otL, new Comparator<OrizzonteTemporale>() {
            @Override
            public int compare(OrizzonteTemporale ot1, OrizzonteTemporale ot2) {
                return Double.compare(ot1.getMax(), ot2.getMax());
            }
        });
		double[] otA = new double[otL.size()];
		int i = 0;
		for (OrizzonteTemporale otCurr : otL) {
			otA[i] = otCurr.getMax();
			i++;
		}
		return otA;
	}
	
	
	/**
	 * Determina gli orizzonti temporali (ordinati per max crescente) e restituisce le relative percentuali di HolderProfile in un array
	 * @param richiesta
	 * @return percentuali di HolderProfile per ogni orizzonte temporale
	 */
	public double[] determinaPercOT(RichiestaSuitability richiesta) {
		List<OrizzonteTemporale> otL = getOT(richiesta);
		//ordinamento per massimo
		Collections.sort(otL, new Comparator<OrizzonteTemporale>() {
            @Override
            public int compare(OrizzonteTemporale ot1, OrizzonteTemporale ot2) {
                return Double.compare(ot1.getMax(), ot2.getMax());
            }
        });
		double[] otA = new double[otL.size()];
		int i = 0;
		for (OrizzonteTemporale otCurr : otL) {
			otA[i] = otCurr.getPercentuale();
			i++;
		}
		return otA;
	}
	
	/**
	 * Restituisce, per ogni orizzonte temporale, la quota del portafoglio in essere; l'eventuale quota mancante
	 * per arrivare a 1 viene assegnata al primo orizzonte
	 * @param richiesta51
	 * @return quote di portafoglio per ogni orizzonte temporale
	 */
	public double[] determinaOTfuoriSoglia(Richiesta51 richiesta51) {
		List<OrizzonteTemporale> otL = determinaOTnoInit(richiesta51);
		//ordinamento per massimo
		Collections.sort(otL, new Comparator<OrizzonteTemporale>() {
            @Override
            public int compare(OrizzonteTemporale ot1, OrizzonteTemporale ot2) {
                return Double.compare(ot1.getMax(), ot2.getMax());
            }
        });
		double[] otA = new double[otL.size()];
		determinaOTptf(richiesta51,otA);
		double sum=0;
		for(int i=0;i<otA.length;i++)
			sum+=otA[i];
		// The shortfall to 1 goes to the first, shortest horizon: quotes {0.2, 0.5} sum to 0.7, so
		// the first becomes 0.5. A sum of 1 or more is left unchanged. With a zero or negative
		// portfolio value every quote stays 0, so the first becomes 1. At least one horizon must
		// be configured.
		otA[0]=(sum<1)?otA[0]+(1-sum):otA[0];
		
		return otA;
	}
	
	private List<OrizzonteTemporale> determinaOTnoInit(RichiestaSuitability richiesta) {
		List<BucketI> otBucketL = GestoreSuitability.getInstance().getParametri(richiesta.getParametriMifid().getCodiceBanca()).getOrizzontiTemporali();
		
		List<OrizzonteTemporale> ot = new ArrayList<OrizzonteTemporale>();
		for (BucketI bucket : otBucketL) {
			OrizzonteTemporale otCurr = new OrizzonteTemporale();
			otCurr.setCodice(bucket.getCodice());
			// Percentages start at 0 because only portfolio quotes from determinaOTptf are summed
			// in.
			otCurr.setPercentuale(0);
			otCurr.setMax(bucket.getMassimo());
			ot.add(otCurr);
		}
		
		return ot;
	}
	
	/**
	 * Somma in \a otA la quota del portafoglio in essere del cliente per ciascun orizzonte temporale
	 * @param richiesta51
	 * @param otA
	 */
	public void determinaOTptf(Richiesta51 richiesta51, double[] otA) {
		PtfIsr ptf = richiesta51.getPtfInEssere();
		double ctvPtf = GestorePortafogliSE.getCtvPtf(ptf);
		if(ctvPtf <= 0) {
			return;
		}
		int n = otA.length;
		for (Object sObj : ptf.getSaldi() ) {
			SaldoSuitability saldo = (SaldoSuitability) sObj;
			Integer i = richiesta51.getIotLiqTitoliMap().get(saldo.getCodiceCompleto());
			// Only saldi whose IOT was already stored by determinaIOT count, so run this after the
			// portfolio has been loaded. Indexes outside 0..n-1, including -1, are skipped.
			if (i != null && i.doubleValue() >= 0 && i.intValue() < n) {
				otA[i.intValue()] = otA[i.intValue()] + (saldo.getCtv() / ctvPtf);
			}
		}	
	}
	
	private List<OrizzonteTemporale> getOT(RichiestaSuitability richiesta) {
		//orizzonti temporali prefissati
		List<BucketI> otBucketL = GestoreSuitability.getInstance().getParametri(richiesta.getParametriMifid().getCodiceBanca()).getOrizzontiTemporali();
		
		//per ogni  orizzonte prendo il bucket prefissato e se trovo un matching con un bucket recuperato allora forzo
		//la sua %
		
		List<OrizzonteTemporale> ot = new ArrayList<OrizzonteTemporale>();
		for (BucketI bucket : otBucketL) {
			OrizzonteTemporale otcurr = new OrizzonteTemporale();
			otcurr.setCodice(bucket.getCodice());
			otcurr.setPercentuale(0);
			otcurr.setMax(bucket.getMassimo());
			ot.add(otcurr);
		}
		// per ogni bucket della richiesta, assegno la percentuale all'orizzonte con lo stesso codice
		for (HPBucket hpBucket : richiesta.getParametriMifid().getHpBucketList()) {
			for (OrizzonteTemporale otCurr : ot) {
				if (otCurr.getCodice().equalsIgnoreCase(hpBucket.getCodice())) {
					otCurr.setPercentuale(hpBucket.getPerc());
					break;
				}
			}
		}
		
		return ot;
	}

	/**
	 * Returns the first horizon whose upper limit is at least tr; the limits are inclusive. With
	 * limits {1, 3, 5}, tr 1 gives 0, tr 2 gives 1 and tr 7 gives 2, the last index. An empty
	 * array gives -1, which updateTitoliLiq and determinaOTptf both ignore.
	 */
	public int determinaIOT(double tr, double[] otA) {
		for (int i = 0; i < otA.length; i++) {
			if (tr <= otA[i]) {
				return i;
			}
		} 
		return otA.length - 1;
	}
	
	/**
	 * Aggiorna l'insieme dei prodotti liquidi dell'orizzonte temporale \a iot e di tutti quelli precedenti
	 * @param richiesta51
	 * @param codiceTitolo
	 * @param iot
	 */
	private void updateTitoliLiq(Richiesta51 richiesta51, String codiceTitolo, int iot) {
		if (iot < 0) return;
		Map<Integer,Set<String>> titoliLiqMap = richiesta51.getTitoliLiqMap();
		// Sets are filled from iot down to 0: iot 2 adds the code to the sets for 2, 1 and 0. The
		// put is needed because a missing set is created here.
		for (int i = iot; i >= 0; i--) {
			Set<String> titoliLiqSet = titoliLiqMap.get(Integer.valueOf(i));
			if (titoliLiqSet == null) {
				titoliLiqSet = new HashSet<String>();
			}
			titoliLiqSet.add(codiceTitolo);
			titoliLiqMap.put(Integer.valueOf(i), titoliLiqSet);
		}
	}

	/**
	 * Crea un nuovo TitoloPPE. Per i titoli che non sono strumenti di rischio le misure sono calcolate sul titolo moke della richiesta.
	 * 
	 * @param richiesta51
	 * @param saldo
	 * @param indiceOrizzonteTemporale
	 * @param codiceCompleto
	 * @param percMinAllocazione
	 * @param pp
	 * @param strumentoRischio true indica che il titolo e' uno strumento di rischio
	 * @return nuovo TitoloPPE
	 */
	public TitoloPPE createTitoloPPE(Richiesta51 richiesta51, SaldoSuitability saldo, int indiceOrizzonteTemporale, String codiceCompleto, double percMinAllocazione, ParametriProdotto pp, boolean strumentoRischio) {
		double cVar = 0;
		double expectedLoss = 0;
        double unexpectedLoss = 0;
        double rischioLiquidita = 0;
        String codiceRischioMoke = null;
		
        if (strumentoRischio) {
			if(saldo == null) {
				SaldoIsr saldoIsr = new SaldoIsr();
				saldoIsr.setValoreEsp(1);
				saldoIsr.setTitoloIsr(GestoreIsr.getInstance().getTitoloIsr(GestoreTitoli.getInstance().getIsin(codiceCompleto)));
				saldoIsr.calcolaMisureIsr(GestoreRischio.getInstance().getParametriCalcoloDefault());
				if (saldoIsr.getMisureIsrSaldo() != null) {
					expectedLoss = ClientePPEUtils.getExpectedLoss(saldoIsr);
					unexpectedLoss = saldoIsr.getMisureIsrSaldo().getUl1y_perc();
					rischioLiquidita = saldoIsr.getMisureIsrSaldo().getRischioLiquidita();
				}
			}
			else {
				if(richiesta51 != null && saldo.getMisureIsrSaldo() == null){
					saldo.calcolaMisureIsr(richiesta51.getParametriCalcolo());
				}
				if (saldo.getMisureIsrSaldo() != null) {
					expectedLoss = ClientePPEUtils.getExpectedLoss(saldo);
					unexpectedLoss = saldo.getMisureIsrSaldo().getUl1y_perc();
					rischioLiquidita = saldo.getMisureIsrSaldo().getRischioLiquidita();
				}
			}
			
			Titolo titolo = GestoreRischio.getInstance().getTitolo(GestoreTitoli.getInstance().getIsin(codiceCompleto));
			if (titolo != null) {
				titolo.calcolaMisureRischio(GestoreRischio.getInstance().getParametriCalcoloDefault());
				cVar = titolo.getMisure().getCVarp()/100.0;
			}
        }
        else {
			// Titles that are not risk instruments take their measures from the request's moke
			// title, so richiesta51 must not be null on this path. The moke code stays null for
			// risk instruments.
			codiceRischioMoke = richiesta51.getTitoloMoke();
			SaldoIsr saldoMoke = new SaldoIsr();
			saldoMoke.setValoreEsp(1);
			saldoMoke.setTitoloIsr(GestoreIsr.getInstance().getTitoloIsr(codiceRischioMoke));
			saldoMoke.calcolaMisureIsr(GestoreRischio.getInstance().getParametriCalcoloDefault());
			if (saldoMoke.getMisureIsrSaldo() != null) {
				expectedLoss = ClientePPEUtils.getExpectedLoss(saldoMoke);
				unexpectedLoss = saldoMoke.getMisureIsrSaldo().getUl1y_perc();
			}
			Titolo titolo = GestoreRischio.getInstance().getTitolo(codiceRischioMoke);
			if (titolo != null) {
				titolo.calcolaMisureRischio(GestoreRischio.getInstance().getParametriCalcoloDefault());
				cVar = titolo.getMisure().getCVarp()/100.0;
			}
        }
		
		TitoloPPE titoloPPE = new TitoloPPE18(codiceCompleto, indiceOrizzonteTemporale, percMinAllocazione, 0, expectedLoss, unexpectedLoss, cVar, rischioLiquidita, pp);
		titoloPPE.setTitoloMoke(codiceRischioMoke);
		titoloPPE.initTitoloPPE();
		return titoloPPE;
	}

	@Override
	public List<? extends TitoloType> etap(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) throws RiskEngineException {
		return null;
	}
}
