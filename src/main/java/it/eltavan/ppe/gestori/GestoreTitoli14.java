/*
 * Builds and filters the candidate securities (TitoloPPE14) for picking, taking them from the held
 * portfolio, from request and strategy constraints, and from the strategy's preferred domain list.
 * lte must run before the loaders, because ldppe and caricaTitoliDaAttributoValore check the
 * exclusion set that lte stores on the Richiesta51. The loaders build each security through
 * createTitoloPPE and a determinaIOT call. They record what they loaded in shared collections of
 * the request (titoliCaricati keyed by catalog code plus risk code, titMA, mvPtfO, the horizon and
 * liquidity maps), which later steps such as llt and determinaOTfuoriSoglia read. Time horizons
 * come from the bank's suitability buckets sorted by their maximum, so every horizon index here
 * refers to that sorted order.
 */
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
import eltavan.riskEngine.ppe.model.TitoloPPE14;
import eltavan.riskEngine.ppe.model.Vincolo;
import eltavan.riskEngine.ppe.model.VincoloEsteso;
import eltavan.riskEngine.ppe.supplier.ClientePPEUtils;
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
import eltavan.riskEngine.suitabilityEngine.supplier.check.impl.CheckComplessita14;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD14;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.utility.RiskEngineException;

/**
 * Classe che definisce il gestore dei titoli specifico per il picking 14.
 */

public class GestoreTitoli14 extends GestoreTitoliAbstract
		implements Parameters, PPEVariablesI {
	/**
	 * The number that ends each "Escluso titolo" debug message shows which check rejected the
	 * security: 1 means no product parameters, 8 means no mapping or all-zero adherence weights, 2
	 * means not a risk instrument, 3 means not allocable and 4 means incompatible complexity.
	 */
	private static final Logger logger = Logger.getLogger(GestoreTitoli14.class);

	/**
	 * Works in one of two modes. When the attribute is null, blank or exactly "ISIN" and the value
	 * is non-blank, the value is one complete code. Otherwise every product matching
	 * attribute=value is scanned. A candidate is added only if all of these hold: it has
	 * parameters, passes checkAlt, is allocable and not blacklisted, has a mapping with usable
	 * weights, is in neither exclusion set, is a risk instrument and is not already loaded.
	 * vincoloRichiesta is true only from ldpvr, and it suppresses the portfolio bookkeeping on
	 * titMA and updMapVptfo.
	 */
	protected void caricaTitoliDaAttributoValore(Richiesta51 richiesta51, List<TitoloPPE> listaTitoliPPE, String attributo, String valore,
			boolean vincoloRichiesta) {
		// The "ISIN" match here is case-sensitive. A blank or null value falls through both
		// branches, so nothing is loaded.
		if ((attributo == null || "ISIN".equals(attributo) || attributo.trim().length() == 0) && (valore != null && valore.trim().length() != 0)) {
			//	Il valore identifica direttamente il titolo
			ParametriProdotto pp = getParametriProdottoFromValore(valore);
			if (pp == null) {
				logger.debug("Escluso titolo "+ valore + " 1");
				return;
			}

			// Status is tested separately so that the final else-if can log code 3. A product that
			// is allocable but fails checkAlt or the blacklist test is dropped without a log line.
			boolean alloc = PAAEngineVariablesI.VALORE_ALLOCABILE.getValue().equalsIgnoreCase(pp.getStatus());
			//	Tolgo anche i titoli in black list
			if (pp != null && checkAlt(pp) && alloc && !pp.isSelectable("ISBLACKLIST", "1")) {
				AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(pp.getChiavePerMappatura(), false);
				if (aa == null) {
					logger.debug("Escluso titolo "+ valore + " 8");
					return;
				}
				// The same usable-mapping test appears in the parameter scan and in ldppe: a
				// product with no AssetAllocation, or whose adherence weights satisfy
				// areAllElementsZeroEqual, cannot take part.
				double[] pesiTitolo = aa.getPesiArrayPerCalcoloAderenza();	
				if (areAllElementsZeroEqual(pesiTitolo)) {
					logger.debug("Escluso titolo "+ valore + " 8");
					return;
				}
				// A throwaway SaldoSuitability is used only to turn the raw value into the
				// complete code form that the request maps are keyed by.
				SaldoSuitability s = new SaldoSuitability();
				s.setCodice(valore);
				String codiceCompleto = s.getCodiceCompleto();
				// Only for strategy and preferred-domain loads: a complete code listed in
				// getCtvDeltaNaNilliqSet has its portfolio constraint entry refreshed through
				// updMapVptfo.
				if (!vincoloRichiesta && richiesta51.getCtvDeltaNaNilliqSet().contains(codiceCompleto)) {
					GestoreVincoliAbstract.getInstance().updMapVptfo(richiesta51, codiceCompleto);
				}
				String codiceCatalogo = getCodiceCatalogo(valore);
				String codiceRischio = getIsin(pp);
				// The loading key is the plain concatenation of catalog code and risk code. It
				// must be built the same way as in ldppe and getTitoliDaEscludere, or the
				// exclusion and duplicate checks will miss.
				String codiceCaricamento = codiceCatalogo + codiceRischio;
				if (richiesta51.getTitoliConVincoloEsclusioneDaPtfInEssere().contains(codiceCaricamento) ||
					richiesta51.getTitoliConVincoloEsclusioneDaPtfInRichiestaStrategia().contains(codiceCaricamento)) {
					return;
				} else {
					// Both exclusion sets are checked before the instrument type. An excluded code
					// therefore returns silently, with no debug line.
					if (GestoreTitoliAbstract.getInstance().isStrumentoRischio(codiceRischio)) {
		            	
		            	// Marking the code in titMA stops llt from overwriting this security's
		            	// mvPtfO entry.
		            	if (!vincoloRichiesta && richiesta51.getMvPtfO().containsKey(codiceCompleto)) {
		            		richiesta51.getTitMA().add(codiceCompleto);
		            	}
		            	
						// A new security has no position, so the horizon is computed with start
						// date 0 and no illiquid flag. The call also writes to trLiqTitoliMap,
						// iotLiqTitoliMap and titoliLiqMap.
						int iot = determinaIOT(richiesta51, codiceCompleto, 0, null);
						double percMinAllocazione = calcolaPercMinimaAllocazioneOrig(richiesta51, codiceCompleto);
						// With request and saldo both null, createTitoloPPE derives the ISR
						// measures from a unit-exposure position under the default calculation
						// parameters.
						TitoloPPE titoloPPE = createTitoloPPE(null, null, iot, codiceCompleto, percMinAllocazione, pp);
						titoloPPE.initTitoloPPE(richiesta51);
						titoloPPE.getId();
						// The TitoloPPE is built and initialised before the duplicate check. A
						// code already in titoliCaricati is discarded only after that work, and
						// the first load of a key wins.
						if (!isPresente(richiesta51, codiceCaricamento)) {
							listaTitoliPPE.add(titoloPPE);
							richiesta51.getTitoliCaricati().add(codiceCaricamento);
						}
					} else {
						logger.debug("Escluso titolo "+ codiceCompleto + " 2");
					}
				}
			} else if (!alloc) {
				logger.debug("Escluso titolo "+ valore + " 3");
			}
		} else if (valore != null && valore.trim().length() != 0) {
			//	Cerco nei parametri prodotto i titoli che soddisfano attributo e valore
			Map<ParametriProdottoKey, ParametriProdotto> prodottiMap = new HashMap<ParametriProdottoKey, ParametriProdotto>();
			prodottiMap = GestoreProdotti.getInstance().getProdottiMap();
			Iterator<ParametriProdottoKey> iter1 = prodottiMap.keySet().iterator();
			while (iter1.hasNext()) {
				// Products are fetched again through the PPE product manager, not taken from the
				// map values. Keys it cannot resolve are skipped.
				ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(iter1.next());
				if (pp == null) {
					continue;
				}

				boolean alloc = PAAEngineVariablesI.VALORE_ALLOCABILE.getValue().equalsIgnoreCase(pp.getStatus());
				//	Tolgo anche i titoli in black list
				if (pp != null && checkAlt(pp) && attributo != null && attributo.trim().length() != 0
						&& valore != null && valore.trim().length() != 0 && pp.isSelectable(attributo, valore)
						&& alloc && !pp.isSelectable("ISBLACKLIST", "1")) {
					// The code built from the product key carries only internal code and ISIN,
					// with empty trailing fields, so it can differ from a code a caller supplied
					// directly.
					String codiceCompleto = getCodiceProdottoFromParametri(pp);
					if (codiceCompleto == null) {
						continue;
					}
					AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(pp.getChiavePerMappatura(), false);
					if (aa == null) {
						logger.debug("Escluso titolo "+ codiceCompleto + " 8");
						continue;
					}
					double[] pesiTitolo = aa.getPesiArrayPerCalcoloAderenza();	
					if (areAllElementsZeroEqual(pesiTitolo)) {
						logger.debug("Escluso titolo "+ codiceCompleto + " 8");
						continue;
					}
					String codiceCatalogo = getCodiceCatalogo(codiceCompleto);
					String codiceRischio = getIsin(pp);
					String codiceCaricamento = codiceCatalogo + codiceRischio;
					if (!richiesta51.getTitoliConVincoloEsclusioneDaPtfInEssere().contains(codiceCaricamento) &&
						!richiesta51.getTitoliConVincoloEsclusioneDaPtfInRichiestaStrategia().contains(codiceCaricamento)) {
						int iot = determinaIOT(richiesta51, codiceCompleto, 0, null);
						// Unlike the direct-code branch, which uses
						// calcolaPercMinimaAllocazioneOrig, the scan uses the Delta variant for
						// the minimum allocation.
						double percMinAllocazione = calcolaPercMinimaAllocazioneDelta(richiesta51, codiceCompleto);
						// The cast requires the registered GestoreTitoliAbstract singleton to be a
						// GestoreTitoli14; any other subclass makes it throw ClassCastException.
						if (((GestoreTitoli14) GestoreTitoliAbstract.getInstance()).isStrumentoRischio(codiceRischio)) {
							if (!vincoloRichiesta && richiesta51.getMvPtfO().containsKey(codiceCompleto)) {
								richiesta51.getTitMA().add(codiceCompleto);
							}
							TitoloPPE titoloPPE = createTitoloPPE(null, null, iot, codiceCompleto, percMinAllocazione, pp);
							titoloPPE.initTitoloPPE(richiesta51);
							titoloPPE.getId();
							if (!isPresente(richiesta51, codiceCaricamento)) {
								listaTitoliPPE.add(titoloPPE);
								richiesta51.getTitoliCaricati().add(codiceCaricamento);
							}
						} else {
							logger.debug("Escluso titolo "+ codiceCompleto + " 2");
						}
					}
				}
			}
		}
	}
	/**
	 * Genera il codice completo dal parametri prodotto
	 */
	protected String getCodiceCompletoFromParametriProdotto(ParametriProdottoKey ppk) {
		// The code has eight fields joined by the separator: internal code, ISIN, then six empty
		// fields. With a separator s the result is internal+s+isin+s+s+s+s+s+s.
		return ppk.getCodiceInterno() + PPEVariablesI.SEPARATORE_TITOLI.getValue() + ppk.getCodiceIsin() + 
		PPEVariablesI.SEPARATORE_TITOLI.getValue() + "" + 
		PPEVariablesI.SEPARATORE_TITOLI.getValue() + "" + 
		PPEVariablesI.SEPARATORE_TITOLI.getValue() + "" + 
		PPEVariablesI.SEPARATORE_TITOLI.getValue() + "" +
		PPEVariablesI.SEPARATORE_TITOLI.getValue() + "" + 
		PPEVariablesI.SEPARATORE_TITOLI.getValue() + "";

	}
	
	
	/**
	 * Returns a TitoloPPE14 with expected loss, one-year unexpected loss and liquidity risk taken
	 * from ISR measures, plus CVaR from the risk engine. If the saldo has no ISR measures and a
	 * request is given, they are computed first with the request's parameters. Without a saldo, a
	 * synthetic position is used instead. Any measure that cannot be obtained stays 0.
	 */
	@Override
	public TitoloPPE createTitoloPPE(Richiesta51 richiesta51, SaldoSuitability saldo, int indiceOrizzonteTemporale, String codiceCompleto, double percMinAllocazione, ParametriProdotto pp) {
		double cVar = 0d;
		double expectedLoss = 0d;
		double unexpectedLoss = 0d;
		double rischioLiquidita = 0d;
		// With a saldo, ISR measures are computed only if missing and a request is given.
		if (saldo != null) {
			if (richiesta51 != null && saldo.getMisureIsrSaldo() == null) {
				saldo.calcolaMisureIsr(richiesta51.getParametriCalcolo());
			}
			if (saldo.getMisureIsrSaldo() != null) {
				expectedLoss = ClientePPEUtils.getExpectedLoss(saldo);
				unexpectedLoss = saldo.getMisureIsrSaldo().getUl1y_perc();
				rischioLiquidita = saldo.getMisureIsrSaldo().getRischioLiquidita();
			}
		} else {
			// Exposure 1 makes the synthetic measures per unit invested. Only the ISIN part of the
			// complete code identifies the ISR security.
			SaldoIsr saldoIsr = new SaldoIsr();
			saldoIsr.setValoreEsp(1d);
			saldoIsr.setTitoloIsr(GestoreIsr.getInstance().getTitoloIsr(GestoreTitoli.getInstance().getIsin(codiceCompleto)));
			saldoIsr.calcolaMisureIsr(GestoreRischio.getInstance().getParametriCalcoloDefault());
			if (saldoIsr.getMisureIsrSaldo() != null) {
				expectedLoss = ClientePPEUtils.getExpectedLoss(saldoIsr);
				unexpectedLoss = saldoIsr.getMisureIsrSaldo().getUl1y_perc();
				rischioLiquidita = saldoIsr.getMisureIsrSaldo().getRischioLiquidita();
			}
		}
		
		Titolo titolo = GestoreRischio.getInstance().getTitolo(GestoreTitoli.getInstance().getIsin(codiceCompleto));
		if (titolo != null) {
			titolo.calcolaMisureRischio(GestoreRischio.getInstance().getParametriCalcoloDefault());
			// CVarp is divided by 100 to turn a percentage into a fraction, so 12.5 becomes 0.125.
			cVar = titolo.getMisure().getCVarp() / 100d;
		}

		// The fourth constructor argument is fixed at 0. Callers in this class also call
		// initTitoloPPE(richiesta51) after this no-argument init.
		TitoloPPE titoloPPE = new TitoloPPE14(codiceCompleto, indiceOrizzonteTemporale, percMinAllocazione, 0, expectedLoss, unexpectedLoss, cVar, rischioLiquidita, pp);
		titoloPPE.initTitoloPPE();
		return titoloPPE;

	}
	/*
	 * Gestione dei titoli in portafoglio posseduti:
	 * traduco i limiti dinamici in lotti da mantenere
	 */
	@Override
	public void ldppe(Richiesta51 richiesta51, List<TitoloPPE> listaTitoliPPE)
			throws RiskEngineException {
		// Walks every held position. For each one it computes the horizon and records code, value
		// and saldo on the request. It then decides, from the matching delta position, whether to
		// keep a minimum share ("mantengo"), block sales, or reload the security as an ordinary
		// candidate when the strategy algorithm asks for old holdings.
		GestoreProdottiPPEAbstract gpPPE = GestoreProdottiPPEAbstract.getInstance();
		PtfIsr ptfInEssere = richiesta51.getPtfInEssere();
		PtfIsr ptfInEssereDelta = richiesta51.getPtfInEssereDelta();
		double importoInvestibile = richiesta51.getImportoInvestibileOriginale();
		Set<String> titoliInPtfInEssere = richiesta51.getTitoliInPtfInEssere(); 
		// loadOld is true when the strategy algorithm name contains STRATEGIA_CARICA_OLD, ignoring
		// case.
		boolean loadOld = richiesta51.getStrategiaEffettiva().getAlgoritmoPPE().toUpperCase().contains(STRATEGIA_CARICA_OLD.getValue().toUpperCase());
		
		// Today's date is converted once, for the 30-day maturity test below.
		int td = EngineDateUtils.dateToInt(new Date());
		for (Saldo saldoObject : ptfInEssere.getSaldi()) {
			SaldoSuitability saldo = (SaldoSuitability)saldoObject;
			//	Determinazione dell'orizzonte temporale a cui appartiene il titolo
			int indiceOrizzonteTemporale = determinaIOT(richiesta51, saldo);
			String codiceCompleto = saldo.getCodiceCompleto();
			String codiceCatalogo = saldo.getCodiceCatalogo();
			String codiceRischio = saldo.getCodiceRischio();
			String codiceCaricamento = codiceCatalogo + codiceRischio;
			double percMinAllocazione = calcolaPercMinimaAllocazioneOrig(richiesta51,codiceCompleto);
			// These records are written before the delta lookup. A position with no delta
			// counterpart is still counted in titoliInPtfInEssere and the value/saldo maps, even
			// though it is then skipped.
			titoliInPtfInEssere.add(codiceCompleto);
			double ctv = saldo.getCtv();
		    richiesta51.getCtvTitoliInPtfInEssere().put(codiceCompleto, ctv);
		    richiesta51.getSaldiInPtfInEssere().put(codiceCompleto, saldo);
		    
		    // The delta position is matched by complete code. When it is missing, none of the
		    // keep, block or load logic runs for this position.
		    SaldoSuitability saldoDelta = GestorePortafogli.saldoDaPtfPerCodiceCompleto(codiceCompleto, ptfInEssereDelta.getSaldi());
		    Double percVinc = richiesta51.getPercVincTitRicMap().get(codiceCompleto);
		    if (saldoDelta == null) {
				continue;
			}
			
			ParametriProdotto pp = gpPPE.getParametriProdotto(codiceCompleto);
			if (pp == null) {
				//	Se non è presente nei parametri sfiamo
				GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.TITOLO_NON_PRESENTE);
			}
			boolean mappOK = true;
            AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(pp.getChiavePerMappatura(), false);
            if (aa == null) {
            	mappOK = false;
            }
            if (mappOK) {
            	double[] pesiTitolo = aa.getPesiArrayPerCalcoloAderenza();	
    			if (areAllElementsZeroEqual(pesiTitolo)) {
    				mappOK = false;
    			}
            }
            
			double percMinMax = 0d;
			// A NaN delta value means no change is given for the position. Any other value is
			// added to the current value to give the target value.
			double ctvDelta = saldoDelta.getCtv();  			//	Posso calcolare la percentuale minima da mantenere
			if (Double.isNaN(ctvDelta)) {
				String ds = pp.getValore("DATA_SCADENZA");
				// ins is true when DATA_SCADENZA is non-empty and, read as an integer date, falls
				// on or before today plus 30 days. A non-numeric value makes Integer.valueOf throw
				// NumberFormatException.
				boolean ins = ds == null || ("").equalsIgnoreCase(ds) ? false : Integer.valueOf(ds) <= EngineDateUtils.aggiungiGiorni(td, 30); 
				if (pp.isIlliquido("ILLIQUIDO", "1") || pp.isSelectable("ISWHITELIST", "1") || ins) {
					// For illiquid, whitelisted or soon-maturing positions, at least the current
					// weight is kept. For example, a value of 10000 on 100000 investable gives
					// 0.10, or the constraint percentage if that is higher.
					percMinMax = percVinc == null ? ctv / importoInvestibile : Math.max(ctv / importoInvestibile, percVinc);
				} else {
					percMinMax = percVinc == null ? 0d : percVinc;
				}
			} else if (ctv + ctvDelta <= 0d) {
				//	Blocco le vendite
		    	richiesta51.getTitoliConVincoloEsclusioneDaPtfInEssere().add(codiceCaricamento);
		    }
			// The test is false for NaN, so the value chosen in the NaN branch survives. Otherwise
			// the target weight is used: a value of 10000 with a delta of -4000 on 100000
			// investable gives 0.06.
			if (ctv + ctvDelta > 0d) {
				percMinMax = ctv  + ctvDelta <= 0d ? percMinMax : (ctv + ctvDelta) / importoInvestibile;
			}
			
			Double manPc = richiesta51.gettManPC().get(codiceCompleto);
			// A manual value is a fallback used only when no positive weight was found: 5000 on
			// 100000 gives 0.05.
			percMinMax = percMinMax <= 0 && manPc != null && manPc > 0d ? manPc / importoInvestibile : percMinMax;
			
			boolean loadMan = percMinMax > 0d;
			// A position that must be kept but is also excluded by request or strategy constraints
			// is an inconsistency and raises VINCOLO_INCOERENTE. lte must therefore have filled
			// that set before this runs.
			if (loadMan && richiesta51.getTitoliConVincoloEsclusioneDaPtfInRichiestaStrategia().contains(codiceCaricamento)) {
				GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.VINCOLO_INCOERENTE);
			}
			
			if (pp == null) {
				//	Se non è presente nei parametri sfiamo
				GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.TITOLO_NON_PRESENTE);
			}
			boolean alloc = PAAEngineVariablesI.VALORE_ALLOCABILE.getValue().equalsIgnoreCase(pp.getStatus());
            // Kept positions use the seven-argument createTitoloPPE, so a held non-risk instrument
            // gets the request's Moke measures. The duplicate test here uses titoliCaricatiFull,
            // keyed by complete code rather than by loading key.
            if (loadMan && !isPresenteFull(richiesta51, codiceCompleto)) {
    			TitoloPPE titoloPPE = createTitoloPPE(richiesta51, saldo, indiceOrizzonteTemporale, codiceCompleto, percMinAllocazione, pp, isStrumentoRischio(codiceRischio));
    			richiesta51.getTitoliCaricatiPreIntersezione().put(codiceCompleto, titoloPPE);
	            listaTitoliPPE.add(titoloPPE);
	            richiesta51.getTitoliCaricati().add(codiceCaricamento);
	            richiesta51.getMantengoTitoliSet().add(codiceCompleto);
	            Double max = richiesta51.getPercMaxVincTitRicMap().get(codiceCompleto);
				// The portfolio constraint gets percMinMax as its minimum. The maximum comes from
				// getPercMaxVincTitRicMap, or equals the minimum when no maximum is set there.
				GestoreVincoliAbstract.getInstance().updMapVptfo(richiesta51, codiceCompleto, percMinMax, max == null ? percMinMax : max);
    			//	Tengo traccia dei titoli presi a mantengo da portafoglio
    			richiesta51.setNumProdottiInMantengo(richiesta51.getNumProdottiInMantengo() + 1);
    			richiesta51.getListaTitoliInMantengo().add(titoloPPE);
            } else if (loadOld && isStrumentoRischio(codiceRischio) && 
                    !isPresenteFull(richiesta51, codiceCompleto) && 
                    !richiesta51.getTitoliConVincoloEsclusioneDaPtfInEssere().contains(codiceCaricamento) && mappOK && alloc && !pp.isSelectable("ISBLACKLIST", "1")) {
    			// This reload path needs a risk instrument that is not already loaded, not
    			// sale-blocked, mapped, allocable and not blacklisted. It uses the six-argument
    			// createTitoloPPE and adds no constraint or "mantengo" bookkeeping.
    			TitoloPPE titoloPPE = createTitoloPPE(richiesta51, saldo, indiceOrizzonteTemporale, codiceCompleto, percMinAllocazione, pp);
    			richiesta51.getTitoliCaricatiPreIntersezione().put(codiceCompleto, titoloPPE);
	            listaTitoliPPE.add(titoloPPE);
	            richiesta51.getTitoliCaricati().add(codiceCaricamento);
            } else if (!isStrumentoRischio(codiceRischio)) {
            	logger.debug("Escluso titolo "+ codiceCompleto + " 2");
            } else if (!alloc) {
            	logger.debug("Escluso titolo "+ codiceCompleto + " 3");
            }
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Lista titoli in mantengo: " + richiesta51.getListaTitoliInMantengo().toString());
		}
	}
	
	
	/**
	 * Returns the loading keys (catalog code plus ISIN) of the products hit by any exclusion
	 * constraint, as decided by isVEscl. Items naming a code directly are resolved in a first
	 * pass. All products are scanned against the attribute items only when needed.
	 */
	protected Set<String> getTitoliDaEscludere(List<? extends Vincolo> vincoli) {
		GestoreProdotti gp = GestoreProdotti.getInstance();
		GestoreVincoliAbstract gv = GestoreVincoliAbstract.getInstance();
		GestoreProdottiPPEAbstract gpPPE = GestoreProdottiPPEAbstract.getInstance();
		Set<String> titoliDaEscludere = new HashSet<String>();
		Map<ParametriProdottoKey, ParametriProdotto> prodottiMap = gp.getProdottiMap();
		int numEsclusi = 0;
		boolean npi = false;
		for (Vincolo vincolo : vincoli) {
			if (!gv.isVEscl(vincolo)) {
				continue;
			}
			
			boolean escluso = false;
			for (ItemVincolo itemVincolo : vincolo.getItems()) {
				String attributo = itemVincolo.getAttributo();
				String valore = itemVincolo.getValore();
		
				if ((attributo == null || "ISIN".equalsIgnoreCase(attributo) || attributo.trim().length() == 0) && (valore != null && valore.trim().length() != 0)) {
					// The ISIN is looked up from the catalog code, as in the product scan below.
					// The key must match the catalog-plus-risk-code form used by the loaders for
					// the exclusion to apply.
					titoliDaEscludere.add(getCodiceCatalogo(valore) + getIsin(getCodiceCatalogo(valore)));
					escluso = true;
		        } else {
		        	// npi records that at least one item in an exclusion constraint is not a
		        	// direct code; an item with a blank value also counts.
		        	npi = true;
		        }
			}
			if (escluso) {
				numEsclusi++;
			}
		}
		// numEsclusi counts constraints with at least one direct item and is compared with the
		// size of the whole list, non-exclusion constraints included. The costly product scan
		// therefore runs only when some constraint has no direct item and an attribute item
		// exists.
		if (numEsclusi < vincoli.size() && npi) {
			//	Se ho incontrato almeno un vincolo esclusione su parametri prodotto lo cerco in parametri prodotto
			Iterator<ParametriProdottoKey> iterator = prodottiMap.keySet().iterator();
			while (iterator.hasNext()) {
				ParametriProdotto pp = gpPPE.getParametriProdotto(iterator.next());
				if (pp == null) {
					continue;
				}
				String codiceCatalogo = getCodiceCatalogoFromParametriProdotto(pp.getId());
				String codiceIsin = getIsin(codiceCatalogo);
				String codiceCaricamento = codiceCatalogo + codiceIsin;
				
				for (Vincolo vincolo : vincoli) {
					if (!gv.isVEscl(vincolo)) {
						continue;
					}
					List<ItemVincolo> items = vincolo.getItems();
					for (ItemVincolo itemVincolo : items) {
						String attributo = itemVincolo.getAttributo();
						String valore = itemVincolo.getValore();
						// Null attributes are skipped here, and "ISIN" is matched ignoring case.
						if (attributo != null && !"ISIN".equalsIgnoreCase(attributo) && (valore != null && valore.trim().length() != 0)) {
							// An attribute holding CONGIUNZIONE, or a value holding CONGIUNZIONE
							// or DISGIUNZIONE, is a compound condition. It is parsed by lmcf into
							// a condition map and tested as a whole; a simple pair goes straight
							// to isSelectable.
							if (((attributo.contains(CONGIUNZIONE.getValue())) || 
									(valore.contains(CONGIUNZIONE.getValue())) || (valore.contains(DISGIUNZIONE.getValue())))) {
								Set<Vincolo> vincoloConditions = new HashSet<Vincolo>();
								vincoloConditions.add(vincolo);
								Map<String,Set<String>> conditions = lmcf(attributo,vincoloConditions);
								if (isSelectable(pp,conditions)) {
									titoliDaEscludere.add(codiceCaricamento);
								}
							} else if (pp.isSelectable(attributo, valore)) {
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
	 * Returns a new list and leaves the input unchanged. Elements must be TitoloPPE. A security
	 * failing CheckComplessita14 for the client stays only if the client holds it (it is in
	 * mvPtfO), and it is then blocked through bloccaTitolo.
	 */
	public List<? extends TitoloType> riduciDominioPerEspCon(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
		List<TitoloPPE> nuovaListaTitoli = new ArrayList<TitoloPPE>();
		for (TitoloType titolo : listaTitoli) {
			ParametriCatalogoSuitabilityI p = GestoreSuitability.getInstance().getParametroCatalogo(getCodiceCatalogo(titolo.getCodice()));
			boolean complessitaCompatibile = new CheckComplessita14().isComplessitaOK(richiesta51,p);
			String codice = titolo.getCodice();
			if (complessitaCompatibile) {
				nuovaListaTitoli.add((TitoloPPE) titolo);
			} else {
				//	Con complessità non compatibile il titolo resta nel dominio (bloccato) solo se è presente in portafoglio
				if (richiesta51.getMvPtfO().containsKey(codice)) {
					nuovaListaTitoli.add((TitoloPPE) titolo);
					bloccaTitolo(richiesta51,titolo);
				} else {
					logger.debug("Escluso titolo "+ codice + " 4");
				}
			}	
		}
		return nuovaListaTitoli;
	} 

	@Override
	public void lte(Richiesta51 richiesta51) {

		// Strategy constraints are added before request constraints. The combined exclusion set
		// replaces any earlier one on the request and is what the loaders and ldppe check.
		List<Vincolo> vincoli = richiesta51.getVincoli();
		List<VincoloEsteso> vincoliStrategia = richiesta51.getStrategiaEffettiva().getVincoli();
		List<Vincolo> vincoliRichiestaStrategia = new ArrayList<Vincolo>();
		vincoliRichiestaStrategia.addAll(vincoliStrategia);
		vincoliRichiestaStrategia.addAll(vincoli);
		Set<String> titoliDaEscludereInRichiestaStrategia = getTitoliDaEscludere(vincoliRichiestaStrategia);
		
		richiesta51.setTitoliConVincoloEsclusioneDaPtfInRichiestaStrategia(titoliDaEscludereInRichiestaStrategia);
		if (logger.isDebugEnabled()) {
			logger.debug("Lista titoli con vincolo di esclusione sia da richiesta che da strategia: " +titoliDaEscludereInRichiestaStrategia.toString());
		}

	}

	/**
	 * The catalog code is the internal code of the product key. The exclusion keys in
	 * getTitoliDaEscludere are built from it.
	 */
	protected String getCodiceCatalogoFromParametriProdotto(ParametriProdottoKey ppk) {
		return ppk.getCodiceInterno();
	}

	//	Determinazione dell'orizzonte temporale a cui appartiene il titolo
	protected int determinaIOT(Richiesta51 richiesta51, SaldoSuitability saldo) {
		return determinaIOT(richiesta51, saldo.getCodiceCompleto(), saldo.getDataInizio(), saldo.getIlliquido());
	}
	
	/**
	 * Computes the liquidation time (TMD) with CalcolatoreTMD14 for the client's service and
	 * stores it. It then places that time in the sorted horizon maxima and marks the security
	 * liquid in that horizon and every earlier one. A repeat call for the same code overwrites the
	 * stored time and index, but only adds to the liquidity sets.
	 */
	protected int determinaIOT(Richiesta51 richiesta51, String codiceTitolo, Integer dataInizio, Integer illiquido) {
		SaldoSuitability saldo = new SaldoSuitability();
		saldo.setCodice(codiceTitolo);
		saldo.setDataInizio(dataInizio);
		saldo.setIlliquido(illiquido);
		double tr = new CalcolatoreTMD14().calcolaTMD(saldo, richiesta51.getParametriMifid().getServizio());
		richiesta51.getTrLiqTitoliMap().put(codiceTitolo, tr);
	    
        // The horizons are rebuilt and re-sorted from the bank parameters on every call.
        double[] orizzontiTemporali = determinaOT(richiesta51);
        int iot = determinaIOT(tr, orizzontiTemporali);
		updateTitoliLiq(richiesta51, codiceTitolo, iot);
		richiesta51.getIotLiqTitoliMap().put(codiceTitolo, iot);
		return iot;
	}
	
	/*
	 *	Indica se il titolo è già presente tra i titoli caricati
	 */
	@Override
	protected boolean isPresente(Richiesta51 richiesta51, String codice) {
		// Callers pass the loading key (catalog plus risk code) here.
		return richiesta51.getTitoliCaricati().contains(codice);
	}
	/*
	 *	Indica se il titolo è già presente tra i titoli caricati full
	 */
	@Override
	protected boolean isPresenteFull(Richiesta51 richiesta51, String codice) {
		// Callers pass the complete code here, so this set is separate from the one checked by
		// isPresente.
		return richiesta51.getTitoliCaricatiFull().contains(codice);
	}
	
	/**
	 * The minimum initial lot as a share of the original investable amount: 1000 on 50000 gives
	 * 0.02. A zero amount gives Infinity or NaN under double division, not an exception.
	 */
	protected double calcolaPercMinimaAllocazioneOrig(Richiesta51 richiesta51, String codiceCompleto) {
		double lottoMinimoIniziale = llminI(codiceCompleto);
		double importoInvestibileOriginale = richiesta51.getImportoInvestibileOriginale();
		return (lottoMinimoIniziale / importoInvestibileOriginale);
	}

	@Override
	public void ldpvr(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) throws RiskEngineException {
		// Every item of every request constraint is loaded with vincoloRichiesta true; the
		// constraint kind is not checked here. The unchecked cast requires the list to hold
		// TitoloPPE.
		List<TitoloPPE> listaTitoliPPE = (List<TitoloPPE>) listaTitoli;
		List<Vincolo> listaVincoli = richiesta51.getVincoli();
		ListIterator<Vincolo> vincoliIterator = listaVincoli.listIterator();
		while(vincoliIterator.hasNext()){
			Vincolo vincolo = vincoliIterator.next();
			List<ItemVincolo> items = vincolo.getItems();
			for (ItemVincolo itemVincolo : items) {
				String attributo = itemVincolo.getAttributo();
				String valore = itemVincolo.getValore();
				caricaTitoliDaAttributoValore(richiesta51, listaTitoliPPE, attributo, valore, true);
			}
		}
	}			
	@Override
	public List<? extends TitoloType> etap(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) throws RiskEngineException {
		return null;
	}

	@Override
	public String getCodiceProdottoFromParametri(ParametriProdotto pp) {
		// Delegates to the key-based builder, so the result has empty trailing fields.
		return getCodiceCompletoFromParametriProdotto(pp.getId());
	}
	@Override
	public ParametriProdotto getParametriProdottoFromValore(String codiceCompleto) {
		// The key is derived from the complete code. The result is null when the product is
		// unknown, which caricaTitoliDaAttributoValore logs as code 1.
		GestoreProdottiPPEAbstract gpPPE = GestoreProdottiPPEAbstract.getInstance(); 
		ParametriProdottoKey ppk = gpPPE.createParametriProdottoKeyByCodiceCompleto(codiceCompleto);
		return gpPPE.getParametriProdotto(ppk);
	}
	@Override
	public void ldpvs(Richiesta51 richiesta51, ParametriSessionePicking parametriPPE,
			List<TitoloPPE> listaTitoliPPE) throws RiskEngineException {
		// For each strategy constraint, the named title list is taken from the PPE parameters of
		// the request's bank network, and each of its items is loaded as a strategy candidate. A
		// constraint whose list code is unknown is skipped.
		Strategia strategia = richiesta51.getStrategiaEffettiva();
		List<VincoloEsteso> listaVincoliStrategia = new ArrayList<VincoloEsteso>();
		listaVincoliStrategia = strategia.getVincoli();
		// A strategy without constraints loads nothing.
		if (listaVincoliStrategia == null) {
			return;
		}
		ListIterator<VincoloEsteso> listaVincoliStrategiaIterator = listaVincoliStrategia.listIterator();
		while (listaVincoliStrategiaIterator.hasNext()){
			VincoloEsteso vincoloEsteso = listaVincoliStrategiaIterator.next();
			ListaTitoli listaTitoliStrategia = null;
			String codiceListaTitoli = vincoloEsteso.getCodiceListaTitoli();
			listaTitoliStrategia = GestoreParametriPPEAbstract.getInstance().getParametriPPE(richiesta51.getParametriPicking().getBancaRete()).getListaTitoli(codiceListaTitoli);
			if(listaTitoliStrategia != null){
				List<ListaItem> listaTitoliStrategiaItem = listaTitoliStrategia.getLista();
				ListIterator<ListaItem> listIteratorlistaStrategiaItem = listaTitoliStrategiaItem.listIterator();
				while(listIteratorlistaStrategiaItem.hasNext()){
					ListaItem listaItem = listIteratorlistaStrategiaItem.next();
					String attributo = listaItem.getAttributo();
					String valore = listaItem.getValore();
					caricaTitoliDaAttributoValore(richiesta51, listaTitoliPPE, attributo, valore, false);
				}
			}
		}
	}
	
	/**
	 * A code with no product parameters is not treated as liquidity; the type is compared ignoring
	 * case.
	 */
	public boolean isLiquidita(String codice) {
		ParametriProdotto pp =  GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(codice);
		if (pp == null) {
			return false;
		}
		return "LIQUIDITA".equalsIgnoreCase(pp.getTipo());
	}

	@Override
	public void llt(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) throws RiskEngineException {
		// Unless old holdings are loaded, every mvPtfO entry whose code was not marked in titMA
		// during loading has its second element overwritten in place with its first. This must run
		// after all loaders have filled titMA.
		String ctOld = richiesta51.getStrategiaEffettiva().getAlgoritmoPPE().toUpperCase();
		boolean loadOld = ctOld.contains(STRATEGIA_CARICA_OLD.getValue().toUpperCase());
		if (!loadOld) {
			Iterator<String> iterator = richiesta51.getMvPtfO().keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				if (!richiesta51.getTitMA().contains(key)) {
					richiesta51.getMvPtfO().get(key)[1] = richiesta51.getMvPtfO().get(key)[0];
				}
			}
		}
		
	}
	
	@Override
	public boolean isStrumentoRischio(String codiceAdeguatezza) {
		return GestoreTitoli.getInstance().isStrumentoRischio(codiceAdeguatezza);
	}
	/**
	 * Loads the items of the strategy's preferred-domain list as strategy candidates. Nothing
	 * happens when the strategy has no list or list code, or when the bank network's parameters do
	 * not know the code.
	 */
	@Override
	public void ldp(Richiesta51 richiesta51, ParametriSessionePicking parametriPPE, List<TitoloPPE> listaTitoliPPE) {
		Strategia strategia = richiesta51.getStrategiaEffettiva();
		ListaTitoli list = strategia.getDominioPreferenziale();
		if (list == null || list.getCodiceListaTitoli() == null) {
			return;
		}
		ListaTitoli listaTitoliStrategia = null;
		listaTitoliStrategia = GestoreParametriPPEAbstract.getInstance().getParametriPPE(richiesta51.getParametriPicking().getBancaRete()).getListaTitoli(list.getCodiceListaTitoli());
		if(listaTitoliStrategia != null){
			List<ListaItem> listaTitoliStrategiaItem = listaTitoliStrategia.getLista();
			ListIterator<ListaItem> listIteratorlistaStrategiaItem = listaTitoliStrategiaItem.listIterator();
			while(listIteratorlistaStrategiaItem.hasNext()){
				ListaItem listaItem = listIteratorlistaStrategiaItem.next();
				String attributo = listaItem.getAttributo();
				String valore = listaItem.getValore();
				caricaTitoliDaAttributoValore(richiesta51, listaTitoliPPE, attributo, valore, false);
			}
		}	
	}

	@Override
	public void etlmigecl(List<? extends TitoloType> listaTitoli) {
		//Non previsto
		throw new UnsupportedOperationException("Not yet implemented");
	}

	@Override
	public void etcnc(List<? extends TitoloType> listaTitoli) {
		//Non previsto
		throw new UnsupportedOperationException("Not yet implemented");
	}

	/**
	 * Elements must be TitoloPPE14. Removal happens during the scan, so of two entries with the
	 * same non-blank code not ending in VALORE_MARCATURA, the first is removed and the second then
	 * counts only itself and stays.
	 */
	@Override
	public void etdtpz(List<? extends TitoloType> listaTitoli) {
		ListIterator<? extends TitoloType> listTitoloIterator = listaTitoli.listIterator();
		while(listTitoloIterator.hasNext()){
			TitoloPPE14 titoloPPE = (TitoloPPE14) listTitoloIterator.next();
			if(contieneTitoloDuplicato(titoloPPE, listaTitoli)){
				listTitoloIterator.remove();
			}
		}
	}
	
	/**
	 * Counts the entries that match the given security, itself included, and stops at two. A match
	 * is either an entry whose product ISIN equals the given code, or an entry with the same code.
	 * Neither match applies when the relevant code ends with VALORE_MARCATURA.
	 */
	private boolean contieneTitoloDuplicato(TitoloPPE14 titoloPPE, List<? extends TitoloType> listTitolo){
		ListIterator<? extends TitoloType> listTitoloIterator = listTitolo.listIterator();
		int numeroCopie = 0;
		while(listTitoloIterator.hasNext() && (numeroCopie < 2)){
			TitoloPPE14 titoloPPECorrente = (TitoloPPE14) listTitoloIterator.next();
			if((titoloPPE.getCodice() != null && titoloPPECorrente.getCodice().trim().length() != 0 && titoloPPE.getCodice().trim().length() != 0 &&
				titoloPPECorrente.getId().getCodiceIsin().equals(titoloPPE.getCodice()) && 
				!titoloPPE.getCodice().endsWith(VALORE_MARCATURA.getValue())) || (titoloPPECorrente.getCodice().trim().length() != 0 && titoloPPECorrente.getCodice().equals(titoloPPE.getCodice()) &&
				!titoloPPECorrente.getCodice().endsWith(VALORE_MARCATURA.getValue()))){
				numeroCopie++;
			}
		}
		if((numeroCopie >= 2)){
			return true;
		}else{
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
	
	/**
	 * Restituisce i massimi degli orizzonti temporali, ordinati per massimo crescente
	 * 
	 * @param richiesta
	 * @return
	 */
	public double[] determinaOT(RichiestaSuitability richiesta) {

		// Bucket maxima [5, 1, 3] come out as [1, 3, 5]. determinaIOT depends on this ascending
		// order.
		List<OrizzonteTemporale> otL = getOT(richiesta);

		Collections.sort(otL, new Comparator<OrizzonteTemporale>() {
			public int compare(OrizzonteTemporale ot1, OrizzonteTemporale ot2) {
				return Double.compare(ot1.getMax(), ot2.getMax());
			}
		});
		double [] otA = new double [otL.size()];
		int i = 0;
		OrizzonteTemporale otCurr;
		for (java.util.Iterator iterator = otL.iterator(); iterator.hasNext();) {
			otCurr = (OrizzonteTemporale) iterator.next();
			otA[i] = otCurr.getMax();
			i++;
		}
		return otA;

	}
	/**
	 * Restituisce le percentuali degli orizzonti temporali, ordinati per massimo crescente
	 * 
	 * @param richiesta
	 * @return
	 */
	public double[] determinaPercOT(RichiestaSuitability richiesta) {
		
		// The percentages follow the same ascending-maximum order as determinaOT. A bucket with no
		// matching client entry keeps 0.
		List<OrizzonteTemporale> otL = getOT(richiesta);
		
		Collections.sort(otL, new Comparator<OrizzonteTemporale>() {
			public int compare(OrizzonteTemporale ot1, OrizzonteTemporale ot2) {
				return Double.compare(ot1.getMax(), ot2.getMax());
			}
		});
		double [] otA = new double [otL.size()];
		int i = 0;
		OrizzonteTemporale otCurr;
		for (java.util.Iterator iterator = otL.iterator(); iterator.hasNext();) {
			otCurr = (OrizzonteTemporale) iterator.next();
			otA[i] = otCurr.getPercentuale();
			i++;
		}
		return otA;
		
	}
	/**
	 * Metodo che calcola la ripartizione del portafoglio sugli orizzonti temporali
	 * 
	 * @param richiesta51
	 * @return
	 */
	public double[] determinaOTfuoriSoglia(Richiesta51 richiesta51) {
		
		// Gives the share of the held portfolio value in each horizon and puts any shortfall from
		// 1 on the first horizon: shares [0.2, 0.3, 0.1] become [0.6, 0.3, 0.1]. A total of 1 or
		// more is left unchanged. At least one horizon is needed, since the first slot is indexed
		// directly.
		List<OrizzonteTemporale> otL = determinaOTnoInit(richiesta51);
		//	Ordino a valere sul max
		Collections.sort(otL, new Comparator<OrizzonteTemporale>() {
			public int compare(OrizzonteTemporale ot1, OrizzonteTemporale ot2) {
				return Double.compare(ot1.getMax(), ot2.getMax());
			}
		});
		double [] otA = new double [otL.size()];
		//	Ora conto i titoli già presenti nei vari orizzonti temporali
		determinaOTptf(richiesta51,otA);
		double sum = 0d;
		for (int i = 0; i < otA.length; i++) {
			sum += otA[i];
		}
		//	Il residuo fino a 1 va sul primo orizzonte
		otA[0] = sum < 1d ? otA[0] + (1d - sum) : otA[0];
		return otA;
		
	}
	/**
	 * Costruisce gli orizzonti temporali dai parametri della banca, con percentuali a zero
	 * 
	 * @param richiesta
	 * @return
	 */
	private List<OrizzonteTemporale> determinaOTnoInit(RichiestaSuitability richiesta) {

		// Same construction as the first half of getOT, but the client's percentages are not
		// applied.
		List<BucketI> otBucketL = GestoreSuitability.getInstance().getParametri(richiesta.getParametriMifid().getCodiceBanca()).getOrizzontiTemporali();
		List<OrizzonteTemporale> ot = new ArrayList<OrizzonteTemporale>();
		OrizzonteTemporale otCurr;
		for (java.util.Iterator iterator = otBucketL.iterator(); iterator.hasNext();) {
			BucketI bucket = (BucketI) iterator.next();
			otCurr = new OrizzonteTemporale();
			otCurr.setCodice(bucket.getCodice());
			otCurr.setPercentuale(0d);
			otCurr.setMax(bucket.getMassimo());
			ot.add(otCurr);
		}

		return ot;
	}
	/**
	 * Somma in otA la quota di controvalore del portafoglio in essere per ciascun orizzonte temporale
	 * 
	 * @param richiesta51
	 * @param otA
	 */
	public void determinaOTptf(Richiesta51 richiesta51, double [] otA) {

		// A portfolio with zero or negative total value leaves otA untouched. Positions with no
		// stored horizon index, or one outside the array, add nothing.
		PtfIsr ptf = richiesta51.getPtfInEssere();
		double ctvPtf = GestorePortafogliSE.getCtvPtf(ptf);
		if (ctvPtf <= 0) {
			return ;
		}
		int n = otA.length;
		for (Object sObj : ptf.getSaldi()) {
			SaldoSuitability saldo = (SaldoSuitability)sObj;
			Integer i = richiesta51.getIotLiqTitoliMap().get(saldo.getCodiceCompleto());
			if (i != null && i >= 0 && i < n) {
				// Adds the position's share of total value: 30000 of 120000 adds 0.25. Existing
				// contents of otA are added to, not reset.
				otA[i] += saldo.getCtv() / ctvPtf;
			}
		
		}
	
	}	
	private List<OrizzonteTemporale> getOT(RichiestaSuitability richiesta) {
		// The percentages start at 0 and are replaced by the client's HPBucket percentage on a
		// case-insensitive code match; only the first matching horizon is updated.
		List<BucketI> otBucketL = GestoreSuitability.getInstance().getParametri(richiesta.getParametriMifid().getCodiceBanca()).getOrizzontiTemporali();
		List<OrizzonteTemporale> ot = new ArrayList<OrizzonteTemporale>();
		for (java.util.Iterator iterator = otBucketL.iterator(); iterator.hasNext();) {
			BucketI bucket = (BucketI) iterator.next();
			OrizzonteTemporale otcurr = new OrizzonteTemporale();
			otcurr.setCodice(bucket.getCodice());
			otcurr.setPercentuale(0d);
			otcurr.setMax(bucket.getMassimo());
			ot.add(otcurr);
		}

		/*
		 * Nel caso in cui vengano inserite nella richiesta del cliente le percentuali degli orizzonti temporali
		 * vengono aggiornate quelle dei corrispondenti orizzonti.
		 */

		for (java.util.Iterator iterator = richiesta.getParametriMifid().getHpBucketList().iterator(); iterator.hasNext();) {
			HPBucket hpBucket = (HPBucket) iterator.next();
			for (java.util.Iterator iterator1 = ot.iterator(); iterator1.hasNext();) {
				OrizzonteTemporale otCurr = (OrizzonteTemporale) iterator1.next();
				if(otCurr.getCodice().equalsIgnoreCase(hpBucket.getCodice())){
					otCurr.setPercentuale(hpBucket.getPerc());
					break;
				}
			}
		}
		return ot;
	}	
	
	
	/**
	 * Restituisce l'indice del primo orizzonte temporale con massimo superiore a tr,
	 * altrimenti l'ultimo
	 * 
	 * @param tr
	 * @param otA
	 * @return
	 */
	public int determinaIOT(double tr, double [] otA) {
		// The comparison is strict, so a time equal to a maximum falls into the next horizon. With
		// [1, 3, 5]: 0.5 gives 0, 3 gives 2, and 9 also gives 2 because it is clamped to the last.
		// An empty array gives -1.
		for (int i = 0; i < otA.length; i++) {
			if (tr < otA[i]) {
				return i;
			}
		}
		return otA.length - 1;
	}	
	/**
	 * Registra il titolo come liquido in tutti gli orizzonti temporali fino a iot compreso
	 */
	private void updateTitoliLiq(Richiesta51 richiesta51, String codiceTitolo, int iot) {
		// A negative index, as from an empty horizon array, records nothing.
		if (iot < 0) {
			return ;
		}
		Map<Integer, Set<String>> titoliLiqMap = richiesta51.getTitoliLiqMap(); 
		
		Set<String> titoliLiqSet;
		// An index of 2 adds the code to the sets for 2, 1 and 0. A liquid security in a longer
		// horizon thus counts as liquid in every shorter one.
		for (int i = iot; i >= 0; i--) {
			titoliLiqSet = titoliLiqMap.get(i);
			if (titoliLiqSet == null) {
				titoliLiqSet = new HashSet<String>();
			}
			titoliLiqSet.add(codiceTitolo);
			titoliLiqMap.put(i, titoliLiqSet);
		}
		
	}
	/**
	 * With strumentoRischio true it behaves like the six-argument version. Otherwise all measures
	 * come from the request's Moke code, used directly as the ISR and risk identifier: liquidity
	 * risk stays 0, richiesta51 must be non-null, and that code is stored on the result (null for
	 * risk instruments).
	 */
	public TitoloPPE createTitoloPPE(Richiesta51 richiesta51,
			SaldoSuitability saldo, int indiceOrizzonteTemporale,
			String codiceCompleto, double percMinAllocazione, ParametriProdotto pp, boolean strumentoRischio) {
		double cVar = 0d;
		double expectedLoss = 0d;
		double unexpectedLoss = 0d;
		double rischioLiquidita = 0d;
		String codiceRischioMoke = null;
		if (strumentoRischio) {
			if (saldo != null) {
				if (richiesta51 != null && saldo.getMisureIsrSaldo() == null) {
					saldo.calcolaMisureIsr(richiesta51.getParametriCalcolo());
				}
				if (saldo.getMisureIsrSaldo() != null) {
					expectedLoss = ClientePPEUtils.getExpectedLoss(saldo);
					unexpectedLoss = saldo.getMisureIsrSaldo().getUl1y_perc();
					rischioLiquidita = saldo.getMisureIsrSaldo().getRischioLiquidita();
				}
			} else {
				SaldoIsr saldoIsr = new SaldoIsr();
				saldoIsr.setValoreEsp(1d);
				saldoIsr.setTitoloIsr(GestoreIsr.getInstance().getTitoloIsr(GestoreTitoli.getInstance().getIsin(codiceCompleto)));
				saldoIsr.calcolaMisureIsr(GestoreRischio.getInstance().getParametriCalcoloDefault());
				if (saldoIsr.getMisureIsrSaldo() != null) {
					expectedLoss = ClientePPEUtils.getExpectedLoss(saldoIsr);
					unexpectedLoss = saldoIsr.getMisureIsrSaldo().getUl1y_perc();
					rischioLiquidita = saldoIsr.getMisureIsrSaldo().getRischioLiquidita();
				}
			}
			
			Titolo titolo = GestoreRischio.getInstance().getTitolo(GestoreTitoli.getInstance().getIsin(codiceCompleto));
			if (titolo != null) {
				titolo.calcolaMisureRischio(GestoreRischio.getInstance().getParametriCalcoloDefault());
				cVar = titolo.getMisure().getCVarp() / 100d;
			}
		} else {
			//	Per i titoli non di rischio le misure vengono prese dal titolo moke della richiesta
			codiceRischioMoke = richiesta51.getTitoloMoke();
			SaldoIsr saldoMoke = new SaldoIsr();
			saldoMoke.setValoreEsp(1d);
			saldoMoke.setTitoloIsr(GestoreIsr.getInstance().getTitoloIsr(codiceRischioMoke));
			// The Moke security is measured as a unit-exposure position under default parameters,
			// as the synthetic path does for risk instruments.
			saldoMoke.calcolaMisureIsr(GestoreRischio.getInstance().getParametriCalcoloDefault());
			if (saldoMoke.getMisureIsrSaldo() != null) {
				expectedLoss = ClientePPEUtils.getExpectedLoss(saldoMoke);
				unexpectedLoss = saldoMoke.getMisureIsrSaldo().getUl1y_perc();
			}
			Titolo titolo = GestoreRischio.getInstance().getTitolo(codiceRischioMoke);
			if (titolo != null) {
				titolo.calcolaMisureRischio(GestoreRischio.getInstance().getParametriCalcoloDefault());
				cVar = titolo.getMisure().getCVarp() / 100d;
			}
		}
		// The measures are those of the Moke security, but the TitoloPPE14 keeps the security's
		// own complete code, horizon index and minimum allocation.
		TitoloPPE titoloPPE = new TitoloPPE14(codiceCompleto, indiceOrizzonteTemporale, percMinAllocazione, 0, expectedLoss, unexpectedLoss, cVar, rischioLiquidita, pp);
		titoloPPE.setTitoloMoke(codiceRischioMoke);
		titoloPPE.initTitoloPPE();
		return titoloPPE;
	}
	
}
