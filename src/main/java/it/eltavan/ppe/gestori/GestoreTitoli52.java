/*
 * Loads candidate securities into a request's title list and derives the risk and liquidity data
 * attached to each. ldppe walks the existing portfolio against its delta portfolio, and decides
 * for each holding whether to keep it with fixed bounds, load it as an ordinary candidate or leave
 * it out. caricaTitoliDaAttributoValore loads titles named by a single domain item.
 * getTitoliDaEscludere, riduciDominioPerEspCon and riduciDominioProdottiFinanziarioAssicurativi
 * narrow that set, and llt adjusts the MvPtfO bounds. All of these read and write collections held
 * on Richiesta51: titoliCaricati, the two exclusion sets, MvPtfO and the liquidity maps. The load
 * paths consult the exclusion sets, so keys that ldppe adds there only affect loads that run after
 * it.
 */
package it.eltavan.ppe.gestori;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;
import it.eltavan.paaengine.logic.GestoreMappatura;
import it.eltavan.paaengine.logic.GestoreProdotti;
import it.eltavan.paaengine.model.impl.AssetAllocation;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.model.impl.ParametriProdottoKey;
import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.ppe.check.impl.CheckComplessitaPicking;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;
import it.eltavan.ppe.gestori.model.GestoreVincoliAbstract;
import it.eltavan.utility.engines.EngineDateUtils;

import java.util.ArrayList;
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
import eltavan.riskEngine.ppe.model.ItemVincolo;
import eltavan.riskEngine.ppe.model.ListaItem;
import eltavan.riskEngine.ppe.model.ListaTitoli;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.model.TitoloPPE52;
import eltavan.riskEngine.ppe.model.Vincolo;
import eltavan.riskEngine.ppe.model.VincoloEsteso;
import eltavan.riskEngine.ppe.supplier.ClientePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestorePortafogli;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.rischio.Titolo;
import eltavan.riskEngine.rischio.supplier.GestoreRischio;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriCatalogoSuitabilityI;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloComplessitaConoscenza9;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD52;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.utility.RiskEngineException;

public class GestoreTitoli52 extends GestoreTitoli9 {
	
	private static final Logger logger = Logger.getLogger(GestoreTitoli52.class);
	
	/**
	 * Adds the titles selected by one domain item. An ISIN, null or blank attribute with a
	 * non-blank value picks one product looked up from the value. Any other attribute scans the
	 * whole product map and keeps each product for which isSelectable(attributo, valore) holds. In
	 * both branches a title is skipped when its loading key is in either exclusion set or it is
	 * not a risk instrument. It is appended only when isPresente returns false, and its key then
	 * goes into titoliCaricati.
	 */
	@Override
	protected void caricaTitoliDaAttributoValore(Richiesta51 richiesta51,List<TitoloPPE> listaTitoliPPE,
									String attributo, String valore, boolean vincoloRichiesta) {
		// The ISIN comparison here is case-sensitive. An ISIN or blank attribute with a blank
		// value falls to the else branch, which returns at once.
		if( (attributo==null || "ISIN".equals(attributo) || attributo.trim().length()==0) && (valore!=null && valore.trim().length()!=0) ) {
			// Caso di valore che corrisponde sia al codice catalogo completo che a parte del codice catalogo completo
			ParametriProdotto pp = getParametriProdottoFromValore(valore);
			if(pp==null) {
				return;
			}
			// This SaldoSuitability is used only to turn the value into a full code through
			// setCodice and getCodiceCompleto.
			SaldoSuitability s = new SaldoSuitability();
			s.setCodice(valore);
			String codiceCompleto = s.getCodiceCompleto();
			
			// Only for items that do not come from a request constraint: a full code listed in
			// getCtvDeltaNaNilliqSet has updMapVptfo called for it.
			if(!vincoloRichiesta && richiesta51.getCtvDeltaNaNilliqSet().contains(codiceCompleto)){
				GestoreVincoliAbstract.getInstance().updMapVptfo(richiesta51, codiceCompleto);
			}
			
			String codiceCatalogo = getCodiceCatalogo(valore);
			String codiceRischio = getIsin(pp);

			// The loading key is the catalogue code followed by the risk code. Both exclusion sets
			// and titoliCaricati are keyed on this same string.
			String codiceCaricamento = codiceCatalogo + codiceRischio;
			if(richiesta51.getTitoliConVincoloEsclusioneDaPtfInEssere().contains(codiceCaricamento)) {
				return;
			}
			if(richiesta51.getTitoliConVincoloEsclusioneDaPtfInRichiestaStrategia().contains(codiceCaricamento)) {
				return;
			}
			
			if(!GestoreTitoliAbstract.getInstance().isStrumentoRischio(codiceRischio)) {
				return;
			}
			// Se sono qui, ho scelto di prendere quel singolo titolo
			int iot = determinaIOT(richiesta51, codiceCompleto, 0,null);
			// This branch takes the minimum allocation from the original-portfolio calculation,
			// while the attribute branch uses the delta variant. determinaIOT on the line above
			// also fills the request's liquidity maps for the code.
			double percMinAllocazione = calcolaPercMinimaAllocazioneOrig(richiesta51, codiceCompleto);
			// A null request and saldo make createTitoloPPE derive the losses from a unit-exposure
			// SaldoIsr with default parameters.
			TitoloPPE titoloPPE = createTitoloPPE(null, null, iot, codiceCompleto, percMinAllocazione,pp);
			titoloPPE.initTitoloPPE(richiesta51);
			titoloPPE.getId();
			
			// The llminI and llminS values feed the LM and LS threshold percentages, and the third
			// minimum keeps percMinAllocazione.
			double lm = llminI(codiceCompleto);
			double lms = llminS(codiceCompleto);
			
			titoloPPE.setPercMinimaAllocazione(GestorePPEUtils.calcolaPercAllocazioneMinimaConSogliaLM(richiesta51, lm));
			titoloPPE.setPercMinimaAllocazione2(GestorePPEUtils.calcolaPercAllocazioneMinimaConSogliaLS(richiesta51, lm, lms));
			titoloPPE.setPercMinimaAllocazione3(percMinAllocazione);
			
			if(!isPresente(richiesta51, codiceCaricamento)) {
				listaTitoliPPE.add(titoloPPE);
				richiesta51.getTitoliCaricati().add(codiceCaricamento);
			}
		} else {
			// Caso di attributo diverso da ISIN
			if(valore==null || valore.trim().length()==0) {
				return;
			}
			
			Map<ParametriProdottoKey,ParametriProdotto> prodottiMap = new HashMap<ParametriProdottoKey,ParametriProdotto>();
			prodottiMap = GestoreProdotti.getInstance().getProdottiMap();
			
			for(Iterator<ParametriProdottoKey> iter1 = prodottiMap.keySet().iterator(); iter1.hasNext();) {
				// prendo il prodotto
				ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(iter1.next());
				
				if(pp==null) {
					continue;
				}
				// After the guard in the else branch, attributo and valore are both non-blank
				// here, so only isSelectable decides.
				if(attributo==null || attributo.trim().length()==0 || valore==null || valore.trim().length()==0 || !pp.isSelectable(attributo, valore)) {
					continue;
				}
				String codiceCompleto = getCodiceProdottoFromParametri(pp);
				if(codiceCompleto==null) {
					continue;
				}
				String codiceCatalogo = getCodiceCatalogo(codiceCompleto);
				String codiceRischio = getIsin(pp);
				String codiceCaricamento = codiceCatalogo + codiceRischio;
				if(richiesta51.getTitoliConVincoloEsclusioneDaPtfInEssere().contains(codiceCaricamento)) {
					continue;
				}
				if(richiesta51.getTitoliConVincoloEsclusioneDaPtfInRichiestaStrategia().contains(codiceCaricamento)) {
					continue;
				}
				
				int iot = determinaIOT(richiesta51, codiceCompleto, 0,null);
				double percMinAllocazione = calcolaPercMinimaAllocazioneDelta(richiesta51, codiceCompleto);
				
				// The risk-instrument check goes through the shared GestoreTitoliAbstract instance
				// cast to this class.
				if(((GestoreTitoli52) GestoreTitoliAbstract.getInstance()).isStrumentoRischio(codiceRischio)) {
					TitoloPPE titoloPPE = createTitoloPPE(null, null, iot, codiceCompleto, percMinAllocazione,pp);
					titoloPPE.initTitoloPPE(richiesta51);
					titoloPPE.getId();
					
					double lm = llminI(codiceCompleto);
					double lms = llminS(codiceCompleto);
					
					titoloPPE.setPercMinimaAllocazione(GestorePPEUtils.calcolaPercAllocazioneMinimaConSogliaLM(richiesta51, lm));
					titoloPPE.setPercMinimaAllocazione2(GestorePPEUtils.calcolaPercAllocazioneMinimaConSogliaLS(richiesta51, lm, lms));
					titoloPPE.setPercMinimaAllocazione3(percMinAllocazione);

					if(!isPresente(richiesta51, codiceCaricamento)) {
						listaTitoliPPE.add(titoloPPE);
						richiesta51.getTitoliCaricati().add(codiceCaricamento);
					}
				}
			}
		} // fine else caso attributo
	}
	
	
	@Override
	protected String getCodiceCompletoFromParametriProdotto(ParametriProdottoKey ppk) {
		// Joins the key's internal code and ISIN, each followed by SEPARATORE_TITOLI, then appends
		// five more separators with nothing between them, seven separators in all.
		return ppk.getCodiceInterno()+PPEVariablesI.SEPARATORE_TITOLI.getValue()+ppk.getCodiceIsin()+PPEVariablesI.SEPARATORE_TITOLI.getValue()+""+PPEVariablesI.SEPARATORE_TITOLI.getValue()+""+PPEVariablesI.SEPARATORE_TITOLI.getValue()+""+PPEVariablesI.SEPARATORE_TITOLI.getValue()+""+PPEVariablesI.SEPARATORE_TITOLI.getValue()+""+PPEVariablesI.SEPARATORE_TITOLI.getValue();
	}


	/**
	 * With a saldo, expected and unexpected loss come from its ISR measures, which are first
	 * computed with the request's parameters when they are missing and a request is given. Without
	 * a saldo, a SaldoIsr of exposure 1 on the code's ISIN is evaluated with the default
	 * parameters. CVaR comes from the risk-engine Titolo. Each value stays 0 when its source is
	 * null.
	 */
	@Override
	public TitoloPPE createTitoloPPE(Richiesta51 richiesta51,SaldoSuitability saldo, int indiceOrizzonteTemporale, String codiceCompleto,
			double percMinAllocazione,ParametriProdotto pp) {
		// Recupero i dati di rischio del titolo
		
		double cVar = 0.;
		double expectedLoss = 0.;
		double unexpectedLoss = 0.;
		
		if (saldo!=null) {
			// With a null request and no stored measures, both losses stay 0.
			if(richiesta51!=null && saldo.getMisureIsrSaldo()==null) {
				saldo.calcolaMisureIsr(richiesta51.getParametriCalcolo());
			}
			if (saldo.getMisureIsrSaldo()!=null) {
				expectedLoss = ClientePPEUtils.getExpectedLoss(saldo);
				unexpectedLoss = saldo.getMisureIsrSaldo().getUl1y_perc();
			}
		} else {
			SaldoIsr saldoIsr = new SaldoIsr();
			// Exposure 1 makes the computed measures refer to a single unit of value.
			saldoIsr.setValoreEsp(1.);
			saldoIsr.setTitoloIsr(GestoreIsr.getInstance().getTitoloIsr(GestoreTitoli.getInstance().getIsin(codiceCompleto)));
			saldoIsr.calcolaMisureIsr(GestoreRischio.getInstance().getParametriCalcoloDefault());
			if (saldoIsr.getMisureIsrSaldo()!=null) {
				expectedLoss = ClientePPEUtils.getExpectedLoss(saldoIsr);
				unexpectedLoss = saldoIsr.getMisureIsrSaldo().getUl1y_perc();
			}
		}
		Titolo titolo = GestoreRischio.getInstance().getTitolo(GestoreTitoli.getInstance().getIsin(codiceCompleto));
		if (titolo!=null) {
			titolo.calcolaMisureRischio(GestoreRischio.getInstance().getParametriCalcoloDefault());
			// getCVarp is scaled by 1/100, so 12.5 becomes 0.125.
			cVar = titolo.getMisure().getCVarp()/100.;
		}
		TitoloPPE titoloPPE = new TitoloPPE52(codiceCompleto, indiceOrizzonteTemporale, percMinAllocazione, 0, expectedLoss, unexpectedLoss, cVar,pp);
		// Only the no-argument init runs here. The callers in caricaTitoliDaAttributoValore also
		// call initTitoloPPE(richiesta51) on the result.
		titoloPPE.initTitoloPPE();
		return titoloPPE;		
	}

	
	/**
	 * For every holding, the code, countervalue and saldo are first stored in the request maps, so
	 * those maps cover holdings that are later skipped. A holding absent from the delta portfolio
	 * stops there. For the rest, percMinMax, the share of importoInvestibile to keep, chooses the
	 * path. If it is positive, the title is loaded as kept, with VPTFO bounds. Otherwise, and only
	 * when old loading is enabled, a title that passes the risk, mapping, allocability and
	 * blacklist checks is loaded as a plain candidate.
	 */
	@Override
	public void ldppe(Richiesta51 richiesta51, List<TitoloPPE> listaTitoliPPE) throws RiskEngineException {
		GestoreProdottiPPEAbstract gpPPE = GestoreProdottiPPEAbstract.getInstance();

		PtfIsr ptfInEssere = richiesta51.getPtfInEssere();
		PtfIsr ptfInEssereDelta = richiesta51.getPtfInEssereDelta();
		
		double importoInvestibile = richiesta51.getImportoInvestibileOriginale();
		
		Set<String> titoliInPtfInEssere = richiesta51.getTitoliInPtfInEssere();
		
		// Old loading is on when the strategy's algorithm name contains STRATEGIA_CARICA_OLD,
		// compared case-insensitively.
		boolean loadOld = richiesta51.getStrategiaEffettiva().getAlgoritmoPPE().toUpperCase().contains(PPEVariablesI.STRATEGIA_CARICA_OLD.getValue().toUpperCase()); 
		
		// recupero data di sistema
		int td = EngineDateUtils.dateToInt(new Date());
		
		for(Saldo saldoObject : ptfInEssere.getSaldi()) {
			SaldoSuitability saldo = (SaldoSuitability)saldoObject;
			
			int indiceOrizzonteTemporale = determinaIOT(richiesta51, saldo);
			String codiceCompleto = saldo.getCodiceCompleto();
			String codiceCatalogo = saldo.getCodiceCatalogo();
			String codiceRischio = saldo.getCodiceRischio();
			String codiceCaricamento = codiceCatalogo + codiceRischio;
			double percMinAllocazione = calcolaPercMinimaAllocazioneOrig(richiesta51, codiceCompleto);
			titoliInPtfInEssere.add(codiceCompleto);
			
			double ctv = saldo.getCtv();
			richiesta51.getCtvTitoliInPtfInEssere().put(codiceCompleto,  ctv);
			richiesta51.getSaldiInPtfInEssere().put(codiceCompleto, saldo);
			
			SaldoSuitability saldoDelta = GestorePortafogli.saldoDaPtfPerCodiceCompleto(codiceCompleto, ptfInEssereDelta.getSaldi());
			
			// percVinc is null when the request sets no percentage constraint for this code.
			Double percVinc = richiesta51.getPercVincTitRicMap().get(codiceCompleto);

			if(saldoDelta==null) {
				// titolo non presente nel delta
					continue;
			}
			
			ParametriProdotto pp = gpPPE.getParametriProdotto(codiceCompleto);
			if(pp==null){
				GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.TITOLO_NON_PRESENTE);
			}
						
			// mappOK is false when the product has no asset allocation or when all its adherence
			// weights are zero. Only the old-loading path requires it.
			boolean mappOK = true;
			AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(pp.getChiavePerMappatura(),false);
			if (aa==null){
				mappOK = false;
			}
			if(mappOK){
				double[] pesiTitolo = aa.getPesiArrayPerCalcoloAderenza();
				if(areAllElementsZeroEqual(pesiTitolo)) {
					mappOK= false;
				}
			}
						
			double ctvDelta = saldoDelta.getCtv();
			//Controllo se ho un NaN nel delta
				
			double percMinMax = 0;
			
			// A NaN delta countervalue keeps the holding at its current share when it is illiquid,
			// whitelisted or matures within 30 days of today, raised to percVinc when that is
			// larger. For example, ctv 20,000 on 100,000 with percVinc 0.25 gives 0.25. Any other
			// holding gets a share only from percVinc.
			if(Double.isNaN(ctvDelta)) {
				//il titolo e' presente in delta come dato nullo.
				String ds =pp.getValore("DATA_SCADENZA");
				boolean ins=false;
				// DATA_SCADENZA is parsed as an integer date and compared with today plus 30 days.
				// A non-numeric value throws NumberFormatException.
				if(ds!=null && !"".equalsIgnoreCase(ds) && Integer.valueOf(ds) <= EngineDateUtils.aggiungiGiorni(td, 30)) 
				{
					ins=true;
				}
				if(pp.isIlliquido("ILLIQUIDO","1") || pp.isSelectable("ISWHITELIST","1") || ins ){
					if(percVinc==null){
						percMinMax = ctv/importoInvestibile;
					} else {
					percMinMax = Math.max(ctv/importoInvestibile, percVinc.doubleValue());
					}
				} else {
					if(percVinc!=null){
						percMinMax = percVinc;
					}
				}
			} else {
				// Here the position after the delta decides. If ctv+ctvDelta is zero or below, the
				// loading key goes into the existing-portfolio exclusion set. If it is positive,
				// it gives the share: ctv 30,000 and ctvDelta -10,000 on 100,000 gives 0.2.
				if(ctv + ctvDelta<=0) {
					richiesta51.getTitoliConVincoloEsclusioneDaPtfInEssere().add(codiceCaricamento);
				}
				if(ctv + ctvDelta>0) {
					percMinMax = (ctv + ctvDelta)/importoInvestibile;
				}
			}
						
			Double manPc = richiesta51.gettManPC().get(codiceCompleto);
			// When no positive share arose, a positive manPC amount sets it instead: 5,000 on
			// 100,000 gives 0.05.
			percMinMax = (percMinMax<=0 && manPc!=null && manPc.doubleValue() >0)?manPc/importoInvestibile:percMinMax;

			boolean loadMan = percMinMax>0;
						
			if(loadMan){
				// Keeping a title that the strategy also excludes is reported through
				// generaEccezione with VINCOLO_INCOERENTE.
				if(richiesta51.getTitoliConVincoloEsclusioneDaPtfInRichiestaStrategia().contains(codiceCaricamento)){
					GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.VINCOLO_INCOERENTE);
				}
			}
			
			if(pp==null){
				GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.TITOLO_NON_PRESENTE);
			}
			// The product is allocable when its status equals VALORE_ALLOCABILE, ignoring case.
			boolean alloc =  PAAEngineVariablesI.VALORE_ALLOCABILE.getValue().equalsIgnoreCase(pp.getStatus());
			
			// In the kept path, isPresenteFull stops a second load of the same code. The title is
			// stored pre-intersection, loaded, marked in mantengoTitoliSet, counted and listed.
			// Its VPTFO minimum is percMinMax, and its maximum is the request's max constraint, or
			// percMinMax when there is none, so minimum equals maximum.
			if(loadMan && !isPresenteFull(richiesta51,codiceCompleto)) {
				TitoloPPE titoloPPE = createTitoloPPE(richiesta51, saldo, indiceOrizzonteTemporale, codiceCompleto, percMinAllocazione, pp,isStrumentoRischio(codiceRischio));
				richiesta51.getTitoliCaricatiPreIntersezione().put(codiceCompleto, titoloPPE);
				listaTitoliPPE.add(titoloPPE);
				richiesta51.getTitoliCaricati().add(codiceCaricamento);
				
				richiesta51.getMantengoTitoliSet().add(codiceCompleto);
				Double max =richiesta51.getPercMaxVincTitRicMap().get(codiceCompleto);
				GestoreVincoliAbstract.getInstance().updMapVptfo(richiesta51, codiceCompleto,percMinMax,max==null?percMinMax:max);
				richiesta51.setNumProdottiInMantengo(richiesta51.getNumProdottiInMantengo()+1);
				richiesta51.getListaTitoliInMantengo().add(titoloPPE);
				
			} else if(loadOld && isStrumentoRischio(codiceRischio) && (!isPresenteFull(richiesta51,codiceCompleto)) && !richiesta51.getTitoliConVincoloEsclusioneDaPtfInEssere().contains(codiceCaricamento)
					&& mappOK && alloc && !pp.isSelectable("ISBLACKLIST", "1")) {
				// An old holding loaded this way is a plain candidate. It is not marked as kept
				// and gets no VPTFO bounds.
				TitoloPPE titoloPPE = createTitoloPPE(richiesta51, saldo, indiceOrizzonteTemporale, codiceCompleto, percMinAllocazione, pp);
				richiesta51.getTitoliCaricatiPreIntersezione().put(codiceCompleto, titoloPPE);
				listaTitoliPPE.add(titoloPPE);
				richiesta51.getTitoliCaricati().add(codiceCaricamento);
			} else {
				// Only the risk-instrument and allocability rejections are logged, the first
				// failing one; other rejections are silent.
				if(!isStrumentoRischio(codiceRischio)){
					logger.debug("Escluso titolo "+codiceCompleto+" 2");	
				}else if (!alloc){
					logger.debug("Escluso titolo "+codiceCompleto+" 3");
				}
			} 
          
		}
		
		if (logger.isDebugEnabled()) logger.debug("Lista titoli in mantengo: "+richiesta51.getListaTitoliInMantengo().toString());
		
	}
	
	/**
	 * Builds a synthetic saldo from the code, start date and illiquid flag, and computes its TMD
	 * with CalcolatoreTMD52 for the request's MiFID service. The TMD goes into trLiqTitoliMap and
	 * is mapped to a horizon index against determinaOT's horizons. The index is then stored in
	 * iotLiqTitoliMap and spread into titoliLiqMap. A repeated call for the same code replaces
	 * both map entries.
	 */
	@Override
	protected int determinaIOT(Richiesta51 richiesta51, String codiceTitolo, Integer dataInizio, Integer illiquido) {
		SaldoSuitability saldo = new SaldoSuitability();
		saldo.setCodice(codiceTitolo);
		saldo.setDataInizio(dataInizio);
		saldo.setIlliquido(illiquido);
			
		double tr = new CalcolatoreTMD52().calcolaTMD(saldo,richiesta51.getParametriMifid().getServizio());
		
		richiesta51.getTrLiqTitoliMap().put(codiceTitolo, tr);
		// determino l'iot
		double[] orizzontiTemporali = determinaOT(richiesta51);
		int iot = determinaIOT(tr, orizzontiTemporali);		
		
		updateTitoliLiq(richiesta51, codiceTitolo, iot);
		richiesta51.getIotLiqTitoliMap().put(codiceTitolo, iot);
		return iot;
	}	
	
	/**
	 * Adds the code to every bucket from iot down to 0, so bucket k holds every code whose index
	 * is at least k. For example, iot 2 adds it to buckets 2, 1 and 0. A negative index adds
	 * nothing, and a missing bucket is created.
	 */
	private void updateTitoliLiq(Richiesta51 richiesta51, String codiceTitolo, int iot){
		if(iot<0) {
			return;
		}
		Map<Integer, Set<String>> titoliLiqMap = richiesta51.getTitoliLiqMap();
		
		for(int i=iot; i>=0;i-- ){
			Set<String> titoliLiqSet = titoliLiqMap.get(i);
			if(titoliLiqSet==null){
				titoliLiqSet = new HashSet<String>();
			}
			titoliLiqSet.add(codiceTitolo);
			titoliLiqMap.put(i, titoliLiqSet);
		}
		
	}		

	
	/**
	 * Runs only when old loading is off. Each MvPtfO code that is not in getTitMA is looked up by
	 * catalogue code, first among the values of any strategy constraint item, with any attribute
	 * and ignoring case. It is then looked up among the ISIN or blank-attribute items of the
	 * preferred domain, with an exact match. If neither names it, element 1 of its MvPtfO array is
	 * set equal to element 0.
	 */
	@Override
	public void llt(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) throws RiskEngineException{ 
		// solo se la strategia non prevede il caricamento OLD
		if(!richiesta51.getStrategiaEffettiva().getAlgoritmoPPE().toUpperCase().contains(PPEVariablesI.STRATEGIA_CARICA_OLD.getValue().toUpperCase())){
		
		Iterator<String> iterator = richiesta51.getMvPtfO().keySet().iterator();
		while(iterator.hasNext()){
			String key = iterator.next();
			String codiceCatalogo = ((GestoreTitoli52) GestoreTitoliAbstract.getInstance()).getCodiceCatalogo(key);
			
			if(!richiesta51.getTitMA().contains(key)){	
	 		Strategia strategiaEffettiva = richiesta51.getStrategiaEffettiva();
		    List<VincoloEsteso>  vincoli = strategiaEffettiva.getVincoli();
			   boolean trovato=false;
		            // The first match breaks out of both loops.
		            for(VincoloEsteso v: vincoli){
		                    for(ItemVincolo it1:v.getItems()){
		            	    		if(codiceCatalogo.equalsIgnoreCase(it1.getValore())) {
		                                    trovato=true;
		                                    break;
		                            }
		                    }
		                    if(trovato) {
		                            break;
		                    }
		            }
		            if(!trovato) {
		            	ListaTitoli list=strategiaEffettiva.getDominioPreferenziale();   
		            	if(list!=null && list.getLista()!=null){
		            		List<ListaItem> listaTitoliStrategiaItem=list.getLista();
			            	 ListIterator<ListaItem> listIteratorlistaStrategiaItem = listaTitoliStrategiaItem.listIterator();
			     		    while(listIteratorlistaStrategiaItem.hasNext()) {
			     		    	ListaItem listaItem = listIteratorlistaStrategiaItem.next();
			     		    	String attributo = listaItem.getAttributo();
			     				String valore = listaItem.getValore();
			     				if((attributo==null || "ISIN".equals(attributo) || attributo.trim().length()==0) && (valore!=null && valore.trim().length()!=0)) {
			     					if(valore.equals(codiceCatalogo)){
			     						trovato=true;
			     						break;
			     					}
			     				}
			     		    }
		            	}
		            }
		            if(!trovato) {
		            	richiesta51.getMvPtfO().get(key)[1] =  richiesta51.getMvPtfO().get(key)[0];
		            }
			}
			
		}
		}
		
	}
	
	/**
	 * Collects the loading keys excluded by exclusion constraints. The first pass takes ISIN or
	 * blank-attribute items as direct codes. numEsclusi counts only exclusion constraints resolved
	 * this way, while vincoli.size() counts every constraint. So any non-exclusion constraint, or
	 * any exclusion constraint without a direct item, triggers the second pass, which tests every
	 * product against the attribute items.
	 */
	@Override
	protected Set<String> getTitoliDaEscludere(List<? extends Vincolo> vincoli) {
		GestoreProdotti gp = GestoreProdotti.getInstance();
		GestoreVincoliAbstract gv = GestoreVincoliAbstract.getInstance();
		GestoreProdottiPPEAbstract gpPPE = GestoreProdottiPPEAbstract.getInstance();
		Set<String> titoliDaEscludere = new HashSet<String>(); 
		Map<ParametriProdottoKey, ParametriProdotto> prodottiMap = gp.getProdottiMap();
		int numEsclusi = 0;
		for (Vincolo vincolo : vincoli) {
			if(!gv.isVEscl(vincolo)) {
				// Per ora considero solo i vincoli di Esclusione
				continue;
			}
			boolean escluso = false;
			for (ItemVincolo itemVincolo : vincolo.getItems()) {
				String attributo = itemVincolo.getAttributo();
				String valore = itemVincolo.getValore();
				// Skips items with a non-ISIN attribute or a blank value. The ISIN test ignores
				// case here, unlike the load paths.
				if( (attributo!=null && !"ISIN".equalsIgnoreCase(attributo) && attributo.trim().length()!=0) ||
						(valore==null || valore.trim().length()==0) ) {
					continue;
				}
				// The key is the item value's catalogue code followed by that catalogue code's
				// ISIN, which matches the key format used when loading.
				titoliDaEscludere.add(getCodiceCatalogo(valore)+getIsin(getCodiceCatalogo(valore)));
				escluso = true;
			}
			if(escluso) {
				numEsclusi++;
			}
		}
		
		if(numEsclusi < vincoli.size()) {
			// nel caso ci sia un vincolo di esclusione che non riesco a determinare per codice, esaminare tutti i parametri prodotto
			for(Iterator<ParametriProdottoKey> iterator = prodottiMap.keySet().iterator(); iterator.hasNext();) {
				ParametriProdotto pp = gpPPE.getParametriProdotto(iterator.next());
				
				if(pp==null) {
					continue;
				}

				String codiceCatalogo = getCodiceCatalogoFromParametriProdotto(pp.getId());
				String codiceIsin = getIsin(codiceCatalogo);
				String codiceCaricamento = codiceCatalogo + codiceIsin;

				for (Vincolo vincolo : vincoli) {
					if(!gv.isVEscl(vincolo)) {
						// Per ora considero solo i vincoli di Esclusione
						continue;
					}
					List<ItemVincolo> items = vincolo.getItems();
					for (ItemVincolo itemVincolo : items) {
						String attributo = itemVincolo.getAttributo();
						String valore = itemVincolo.getValore();
						// Only items with a non-null, non-ISIN attribute and a non-blank value are
						// tested against the product.
						if( (attributo!=null && !"ISIN".equalsIgnoreCase(attributo) && attributo!=null && valore!=null && valore.trim().length()!=0) ) {
							// An attribute or value containing CONGIUNZIONE, or a value containing
							// DISGIUNZIONE, is a compound condition. lmcf turns it into a
							// condition map for this single constraint, and isSelectable(pp,
							// conditions) evaluates that map. A plain pair goes to pp.isSelectable
							// directly.
							if(attributo.contains(CONGIUNZIONE.getValue()) || valore.contains(CONGIUNZIONE.getValue())
									|| valore.contains(DISGIUNZIONE.getValue())) {
								Set<Vincolo> vincoloConditions = new HashSet<Vincolo>();
								vincoloConditions.add(vincolo);
								Map<String, Set<String>> conditions = lmcf(attributo, vincoloConditions);
								
								if(isSelectable(pp, conditions)) {
									titoliDaEscludere.add(codiceCaricamento);
								}
							} else if(pp.isSelectable(attributo, valore)) {
								titoliDaEscludere.add(codiceCaricamento);
							}
						}
						
					}
				}
			}
		}
		
		return titoliDaEscludere;
	}	 
	

	
	/**
	 * Keeps each title whose catalogue complexity passes CheckComplessitaPicking for the request.
	 * A failing title that is already in MvPtfO is kept too, but is fixed through
	 * fissaTitoloInMantengoEsatto. Every other title is dropped, and each kept element is cast to
	 * TitoloPPE.
	 */
	@Override
	public List<? extends TitoloType>  riduciDominioPerEspCon(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
		List<TitoloPPE> nuovaListaTitoli = new ArrayList<TitoloPPE>();
		for(TitoloType titolo : listaTitoli) {
			ParametriCatalogoSuitabilityI p = GestoreSuitability.getInstance().getParametroCatalogo(getCodiceCatalogo(titolo.getCodice()));
			boolean complessitaCompatibile = new CheckComplessitaPicking().isComplessitaOK(richiesta51, p);
			if(complessitaCompatibile) {
				nuovaListaTitoli.add((TitoloPPE)titolo);
			} else if(richiesta51.getMvPtfO().containsKey(titolo.getCodice())) {
				nuovaListaTitoli.add((TitoloPPE)titolo);
				fissaTitoloInMantengoEsatto(richiesta51,titolo);
			}
		}
		return nuovaListaTitoli;
	}
	
	
	
	/**
	 * Same filtering as riduciDominioPerEspCon, but the test is isCompatibileComeAssicurativo on
	 * the catalogue code against the client's insurance-product experience. A failing title held
	 * in MvPtfO is kept and fixed as kept exactly.
	 */
	@Override
	public List<? extends TitoloType> riduciDominioProdottiFinanziarioAssicurativi(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
		List<TitoloPPE> nuovaListaTitoli = new ArrayList<TitoloPPE>();
		for(TitoloType titolo : listaTitoli) {
			if(ControlloComplessitaConoscenza9.isCompatibileComeAssicurativo(getCodiceCatalogo(titolo.getCodice()), 
						richiesta51.getParametriMifid().getEspAssicurativi())) {
				nuovaListaTitoli.add((TitoloPPE)titolo);
			} else if (richiesta51.getMvPtfO().containsKey(titolo.getCodice())) {
				nuovaListaTitoli.add((TitoloPPE)titolo);
				fissaTitoloInMantengoEsatto(richiesta51,titolo);
			}
			
		}
		
		return nuovaListaTitoli;
	}

	
	
}
