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
import it.eltavan.utility.engines.EngineUtils;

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

import eltavan.riskEngine.dataObject.Messaggio;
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
import eltavan.riskEngine.ppe.model.TitoloPPE21;
import eltavan.riskEngine.ppe.model.Vincolo;
import eltavan.riskEngine.ppe.model.VincoloEsteso;
import eltavan.riskEngine.ppe.supplier.ClientePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestorePortafogli;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.rischio.Titolo;
import eltavan.riskEngine.rischio.supplier.GestoreRischio;
import eltavan.riskEngine.suitabilityEngine.model.HPBucket;
import eltavan.riskEngine.suitabilityEngine.model.Richiesta313;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControllo;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControlloCompleto;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.BucketI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo21;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.SupplierSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.check.impl.CheckComplessita21;
import eltavan.riskEngine.suitabilityEngine.supplier.check.impl.CheckConoscenza21;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD21;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.utility.RiskEngineException;

/**
 * Constants used unqualified below, such as STRATEGIA_CARICA_OLD, SEPARATORE_TITOLI, CONGIUNZIONE
 * and VALORE_MARCATURA, come from these interfaces or the superclass.
 */
public class GestoreTitoli21 extends GestoreTitoliAbstract implements Parameters, PPEVariablesI {
	
	private static final Logger logger = Logger.getLogger(GestoreTitoli21.class);
	/**
	 * Saldo property that, when "true" (any case) and the saldo's sixth code is non-empty, makes
	 * the sixth code part of the load key, so two positions differing only in that code get
	 * distinct keys.
	 */
	public static final String PROPERTY_RAPPORTO = "BLOCCA_RAPPORTO";
	
	/**
	 * Origin of a load item: RICHIESTA skips attribute-based scans and mvPtfO tracking, STRATEGIA
	 * adds a suitability check for GP-family catalog entries, and every origin except RICHIESTA
	 * may update the constraint map.
	 */
	private enum OrigineTitolo {RICHIESTA, DOMINIO_PREFERENZIALE, STRATEGIA};
	
	/**
	 * Two paths: an ISIN-like item (attribute null, blank or exactly "ISIN" with a non-blank
	 * value) treats the value as a complete code for one product; any other attribute scans the
	 * whole product map for products matching attribute and value. A blank or null value loads
	 * nothing on either path. Accepted titles are appended to listaTitoliPPE and their load key
	 * recorded in titoliCaricati, both only when isPresente reports the key as new.
	 */
	protected void caricaTitoliDaAttributoValore(Richiesta51 richiesta51, List<TitoloPPE> listaTitoliPPE, String attributo, String valore, OrigineTitolo provenienzaTitolo) {
		// The null test runs before trim so a null attribute never reaches trim; "ISIN" is
		// compared case-sensitively here, so a lowercase "isin" takes the attribute path.
		if((attributo == null || "ISIN".equals(attributo) || attributo.trim().length() == 0) && (valore != null && valore.trim().length() != 0)) {
			
			// The value is converted to a ParametriProdottoKey by complete code; an unknown
			// product ends the call with only a debug log.
			ParametriProdotto pp = getParametriProdottoFromValore(valore);
			if (pp == null) {
				logger.debug("Escluso titolo " + valore + " (ParametriProdotto == null)");
				return;
			}
			
			// Allocable means the product status equals VALORE_ALLOCABILE ignoring case; it is
			// kept apart so the else branch can log the reason.
			boolean alloc = PAAEngineVariablesI.VALORE_ALLOCABILE.getValue().equalsIgnoreCase(pp.getStatus());
			// A product passes only when checkAlt accepts it, it is allocable and its ISBLACKLIST
			// attribute is not "1"; failing checkAlt or the blacklist gives no log, only
			// non-allocability is logged.
			if ((pp != null) && checkAlt(pp) && alloc && ! pp.isSelectable("ISBLACKLIST", "1")) {
				AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(pp.getChiavePerMappatura(), false);
				if (aa == null) {
					logger.debug("Escluso titolo " + valore + " per mappatura");
					return;
				}
				// The mapping must exist and give at least one non-zero weight for the adherence
				// calculation, otherwise the title is dropped before any suitability or risk work.
				double[] pesiTitolo = aa.getPesiArrayPerCalcoloAderenza();
				if (areAllElementsZeroEqual(pesiTitolo)) {
					logger.debug("Escluso titolo " + valore + " per pesi calcolo aderenza");
					return;
				}
				
				// Setting the code on a fresh SaldoSuitability is how the catalog code and
				// complete code are derived from the raw value.
				SaldoSuitability s = new SaldoSuitability();
				s.setCodice(valore);
					
				// The catalog parameters may be null; isTitoloGPAdeguato then returns false, so
				// strategy items without catalog parameters are dropped while other origins ignore
				// pc.
				ParametriCatalogo21 pc = (ParametriCatalogo21) GestoreSuitability.getInstance().getParametroCatalogo(s.getCodiceCatalogo());
				// The suitability run is done only for strategy-origin items, because it is
				// comparatively costly and only they need it.
				if (provenienzaTitolo == OrigineTitolo.STRATEGIA && ! isTitoloGPAdeguato(richiesta51, s, pp, pc)) {
					logger.debug("Escluso " + valore + " per inadeguatezza suitability");
					return;
				}
					
				String codiceCompleto = s.getCodiceCompleto();	

				// For items from strategy or preferred domain whose complete code is in
				// ctvDeltaNaNilliqSet, the constraint map is updated for that code before any
				// further filtering.
				if (provenienzaTitolo != OrigineTitolo.RICHIESTA && richiesta51.getCtvDeltaNaNilliqSet().contains(codiceCompleto)) {
					GestoreVincoliAbstract.getInstance().updMapVptfo(richiesta51, codiceCompleto);
				}	
					
				// Load key = catalog code + risk code, for example catalog "ABC" and risk "XYZ"
				// give "ABCXYZ"; with a sixth code "77" on a matching held position it becomes
				// "ABCXYZ77".
				SaldoSuitability saldoPerIsin = new SaldoSuitability();
				saldoPerIsin.setCodice(valore);
			
				String codiceCatalogo = saldoPerIsin.getCodiceCatalogo();
				String codiceRischio = saldoPerIsin.getCodiceRischio();
				String codiceCaricamento = codiceCatalogo + codiceRischio;
				
				// Uses the same rule as ldppe so a title already loaded from the held portfolio
				// produces the same key here.
				if (includiRapportoPerVincolo(richiesta51, codiceCompleto)) {
					codiceCaricamento += saldoPerIsin.getSestoCodice();
				}
	
				// Keys excluded by held positions (ldppe) or by request and strategy constraints
				// (lte) stop the load silently; an extended key only matches exclusion entries
				// that carry the sixth code too.
				if (richiesta51.getTitoliConVincoloEsclusioneDaPtfInEssere().contains(codiceCaricamento) || richiesta51.getTitoliConVincoloEsclusioneDaPtfInRichiestaStrategia().contains(codiceCaricamento)) {
					return;
				}
				
				// Only instruments with risk coverage become titles; the rest are logged and
				// skipped.
				if (GestoreTitoliAbstract.getInstance().isStrumentoRischio(codiceRischio)) {
					// titMA records held codes (present in mvPtfO) that the strategy or preferred
					// domain also loads; llt leaves those entries untouched.
					if (provenienzaTitolo != OrigineTitolo.RICHIESTA && richiesta51.getMvPtfO().containsKey(codiceCompleto))
						richiesta51.getTitMA().add(codiceCompleto);
					
					// Called with start date 0 and no illiquid flag; besides returning the bucket
					// index it fills trLiqTitoliMap, iotLiqTitoliMap and titoliLiqMap for the
					// code.
					int iot = determinaIOT(richiesta51, codiceCompleto, 0, null);
					double percMinAllocazione = calcolaPercMinimaAllocazioneOrigDaAggregante(richiesta51, saldoPerIsin);
					// Request and saldo are passed as null, so createTitoloPPE computes risk
					// measures on a synthetic exposure of 1.0 with the default calculation
					// parameters.
					TitoloPPE titoloPPE =  createTitoloPPE(null, null, iot, codiceCompleto, percMinAllocazione, pp);
					// Runs the request-aware initialisation after the constructor path has already
					// called the no-argument initTitoloPPE.
					titoloPPE.initTitoloPPE(richiesta51);
					titoloPPE.getId();
					
					// llminI and llminS never return 0: a missing product or a zero lot becomes 1.
					double lm = llminI(codiceCompleto);
					double lms = llminS(codiceCompleto);
					// Three minimum percentages are set: one from the initial lot, one from
					// initial and subsequent lots, and the third the plain initial-lot share, e.g.
					// lot 5000 on an investable 100000 gives 0.05.
					titoloPPE.setPercMinimaAllocazione(GestorePPEUtils.calcolaPercAllocazioneMinimaConSogliaLM(richiesta51, lm));
					titoloPPE.setPercMinimaAllocazione2(GestorePPEUtils.calcolaPercAllocazioneMinimaConSogliaLS(richiesta51, lm, lms));
					titoloPPE.setPercMinimaAllocazione3(percMinAllocazione);
					
					// The title and its key are added together so the list and titoliCaricati stay
					// aligned; a repeated key from another item or loader adds nothing.
					if (! isPresente(richiesta51, codiceCaricamento)) {
						listaTitoliPPE.add(titoloPPE);
						richiesta51.getTitoliCaricati().add(codiceCaricamento);
					}
				}
				else {
					logger.debug("Escluso titolo " + codiceCompleto + " per mancata copertura lato rischio");
				}
			} 
			else {
				if (!alloc) {
					logger.debug("Escluso titolo " + valore + ": titolo non allocabile");
				}
			}
		} else {
			
			// Attribute path: items from the request itself never trigger a product-map scan.
			if ((valore != null) && (valore.trim().length() != 0)) {
				if (provenienzaTitolo == OrigineTitolo.RICHIESTA) 
					return;
			
				Map<ParametriProdottoKey, ParametriProdotto> prodottiMap = new HashMap<ParametriProdottoKey, ParametriProdotto>();
				prodottiMap = GestoreProdotti.getInstance().getProdottiMap();
				// Keys come from the global product map but each is resolved again through the PPE
				// product manager, which may return null; those keys are skipped.
				Iterator<ParametriProdottoKey> iter1 = prodottiMap.keySet().iterator();		
				
				while (iter1.hasNext()) {
					ParametriProdottoKey ppKey = iter1.next();
					ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(ppKey);
					if (pp == null)
						continue;
					
					boolean alloc = PAAEngineVariablesI.VALORE_ALLOCABILE.getValue().equalsIgnoreCase(pp.getStatus());
			
					// Besides allocability and the blacklist, the product must match the item's
					// attribute/value pair through isSelectable.
					if ((pp != null) && checkAlt(pp) &&
					    (attributo != null 	&& attributo.trim().length() != 0) &&
						(valore != null 	&& valore.trim().length() != 0) &&
						pp.isSelectable(attributo, valore) &&
						alloc &&
						! pp.isSelectable("ISBLACKLIST", "1")
					   ) {
						
						// Builds the complete code from internal code and ISIN (format shown at
						// getCodiceProdottoFromParametri), which then drives every later lookup.
						String codiceCompleto = getCodiceProdottoFromParametri(pp);
						
						if (codiceCompleto == null) 
							continue;
						// Mappatura
						AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(pp.getChiavePerMappatura(), false);
						if (aa == null) {
							logger.debug("Escluso titolo " + codiceCompleto + " 8");
							continue;
						}
						// Same zero-weight rule as the ISIN path.
						double[] pesiTitolo = aa.getPesiArrayPerCalcoloAderenza();
						if (areAllElementsZeroEqual(pesiTitolo)) {
							logger.debug("Escluso titolo " + codiceCompleto + " 8");
							continue;
						}
						// Mappatura
						
						SaldoSuitability saldoPerIsin = new SaldoSuitability();
						saldoPerIsin.setCodice(codiceCompleto);
					
						String codiceCatalogo = saldoPerIsin.getCodiceCatalogo();
						String codiceRischio = saldoPerIsin.getCodiceRischio();
						// No sixth code is ever appended on this path, so keys here are always
						// catalog + risk code.
						String codiceCaricamento = codiceCatalogo + codiceRischio;
		
						if (richiesta51.getTitoliConVincoloEsclusioneDaPtfInEssere().contains(codiceCaricamento) || richiesta51.getTitoliConVincoloEsclusioneDaPtfInRichiestaStrategia().contains(codiceCaricamento)) {
							continue;
						}
						
						// Side effects on the liquidity maps are identical to the ISIN path.
						int iot = determinaIOT(richiesta51, codiceCompleto, 0, null);
						// Unlike the ISIN path, the third minimum percentage comes from
						// calcolaPercMinimaAllocazioneDelta on the complete code.
						double percMinAllocazione = calcolaPercMinimaAllocazioneDelta(richiesta51, codiceCompleto);
						
						// The singleton is cast to this class, so a different registered
						// implementation would throw ClassCastException here.
						if (((GestoreTitoli21) GestoreTitoliAbstract.getInstance()).isStrumentoRischio(codiceRischio)) {
							if (provenienzaTitolo != OrigineTitolo.RICHIESTA && richiesta51.getMvPtfO().containsKey(codiceCompleto))
								richiesta51.getTitMA().add(codiceCompleto);
							
							TitoloPPE titoloPPE =  createTitoloPPE(null, null, iot, codiceCompleto, percMinAllocazione, pp);
							titoloPPE.initTitoloPPE(richiesta51);
							titoloPPE.getId();
							
							double lm = llminI(codiceCompleto);
							double lms = llminS(codiceCompleto);
							titoloPPE.setPercMinimaAllocazione(GestorePPEUtils.calcolaPercAllocazioneMinimaConSogliaLM(richiesta51, lm));
							titoloPPE.setPercMinimaAllocazione2(GestorePPEUtils.calcolaPercAllocazioneMinimaConSogliaLS(richiesta51, lm, lms));
							titoloPPE.setPercMinimaAllocazione3(percMinAllocazione);
										
							// Same dedup by load key as the ISIN path.
							if (! isPresente(richiesta51, codiceCaricamento)) {
								listaTitoliPPE.add(titoloPPE);
								richiesta51.getTitoliCaricati().add(codiceCaricamento);
							}
						}
						
						else {
							logger.debug("Escluso titolo " + codiceCompleto + " 2");
						}							
					}
				}
			}
		}
	}
	
	/**
	 * Scans the held portfolio for the first saldo with this complete code; the answer follows the
	 * same rule as ldppe (non-empty sixth code and PROPERTY_RAPPORTO "true"), and a code not held
	 * gives false.
	 */
	private boolean includiRapportoPerVincolo(Richiesta51 richiesta51, String codiceCompleto) {
		for (Saldo saldoObject : richiesta51.getPtfInEssere().getSaldi()) {
			SaldoSuitability saldo = (SaldoSuitability) saldoObject;
			if (saldo.getCodiceCompleto().equals(codiceCompleto)) {
				return (! saldo.getSestoCodice().isEmpty()) && "true".equalsIgnoreCase(saldo.getProperty(PROPERTY_RAPPORTO));
			}
		}
		return false;
	}

	/**
	 * Returns false without catalog parameters, true for any catalog entry outside the GP family,
	 * and otherwise runs a full suitability request and accepts outcome 0 or 1.
	 */
	private boolean isTitoloGPAdeguato(Richiesta51 richiesta51, SaldoSuitability s, ParametriProdotto pp, ParametriCatalogo21 pc) {
		if (pc == null)
			return false;
		if (! pc.isFamigliaGP())
			return true;
		
		// Three portfolios are passed to the suitability request: the first holds the title as
		// given, the other two a copy valued at the product's initial minimum lot.
		PtfIsr ptfO = new PtfIsr();
		PtfIsr ptfD = new PtfIsr();
		PtfIsr ptfF = new PtfIsr();

		// The clone is taken before setting its value so the original saldo keeps its own value.
		SaldoSuitability sLm = (SaldoSuitability) s.clone();
		sLm.setCtv(pp.getLottoMinimoIniziale2());
		s.trovaTitolo();
		sLm.trovaTitolo();
		ptfO.add(s);
		ptfD.add(sLm);
		ptfF.add(sLm);

		// Errors from processing are logged and treated as inadequate rather than propagated.
		Messaggio messaggio = GestorePostPicking21.creaRichiestaSuitability(richiesta51, ptfO, ptfD, ptfF);
		SupplierSuitability supp = new SupplierSuitability();
		try {
			supp.processaRichiesta313(messaggio);
		} catch (RiskEngineException e) {
			logger.debug("Errore richiesta suitability per titolo " + s.getCodiceCompleto() + ": " + e.getMessage());
			return false;
		}
		
		// Results are read back from the request object inside the same message after processing.
		Richiesta313 reqSE = (Richiesta313)messaggio.getRichiesta();
		// Per-check outcomes are iterated only when debug logging is on.
		if (logger.isDebugEnabled()) {
			Iterator<RisultatoControlloCompleto> iterator = reqSE.getRisultatiControlli().iterator();
			while (iterator.hasNext()) {
				RisultatoControlloCompleto rcc = iterator.next(); 
				RisultatoControllo rc = rcc.getRisultatoComplessivo();
				logger.debug(s.getCodiceCompleto() + " controllo " + rc.getCodice() + ": " + rc.getEsito());
			}
		}
		// Any outcome other than 0 or 1 rejects the title.
		return reqSE.getEsito() == 0 || reqSE.getEsito() == 1;
	};
	
	/**
	 * With a saldo, ISR measures are computed lazily (only if absent and a request is given) using
	 * the request's parameters; without one, a synthetic SaldoIsr with exposure 1.0 is built for
	 * the code's ISIN with the default parameters. CVaR comes from the risk-engine title as
	 * CVarp/100, e.g. 12.5 becomes 0.125. Any measure that cannot be computed stays 0.
	 */
	@Override
	public TitoloPPE createTitoloPPE(Richiesta51 richiesta51, SaldoSuitability saldo, int indiceOrizzonteTemporale, String codiceCompleto, double percMinAllocazione, ParametriProdotto pp) {
		double cVar = 0;
		double expectedLoss = 0; 
		double unexpectedLoss = 0;
		double rischioLiquidita = 0;
		if (saldo != null) {
			// With a null request and a saldo lacking measures, nothing is computed and the loss
			// figures stay 0.
			if (richiesta51 != null && saldo.getMisureIsrSaldo() == null)
				saldo.calcolaMisureIsr(richiesta51.getParametriCalcolo());
			if (saldo.getMisureIsrSaldo() != null)  {
				expectedLoss = ClientePPEUtils.getExpectedLoss(saldo);
				unexpectedLoss = saldo.getMisureIsrSaldo().getUl1y_perc();
				rischioLiquidita = saldo.getMisureIsrSaldo().getRischioLiquidita();
			}
		} else {
			SaldoIsr saldoIsr = new SaldoIsr();
			saldoIsr.setValoreEsp(1.0);
			saldoIsr.setTitoloIsr(GestoreIsr.getInstance().getTitoloIsr(GestoreTitoli.getInstance().getIsin(codiceCompleto)));
			saldoIsr.calcolaMisureIsr(GestoreRischio.getInstance().getParametriCalcoloDefault());
			if (saldoIsr.getMisureIsrSaldo() != null)  {
				expectedLoss = ClientePPEUtils.getExpectedLoss(saldoIsr);
				unexpectedLoss = saldoIsr.getMisureIsrSaldo().getUl1y_perc();
				rischioLiquidita = saldoIsr.getMisureIsrSaldo().getRischioLiquidita();
			}
		}
		Titolo titolo = GestoreRischio.getInstance().getTitolo(GestoreTitoli.getInstance().getIsin(codiceCompleto));
		
		if (titolo != null) {
			titolo.calcolaMisureRischio(GestoreRischio.getInstance().getParametriCalcoloDefault());
			// The divide by 100 turns the percentage figure into a fraction.
			cVar = titolo.getMisure().getCVarp() / 100;
		}
		
		// The fourth constructor argument is always 0 here.
		TitoloPPE titoloPPE = new TitoloPPE21(codiceCompleto, indiceOrizzonteTemporale, percMinAllocazione, 0, expectedLoss, unexpectedLoss, cVar, rischioLiquidita, pp);
	    titoloPPE.initTitoloPPE();
		return titoloPPE;
	}

	/**
	 * Walks every held position, records it in the request maps, and considers for loading only
	 * those also present in the delta portfolio. A kept position (positive resulting percentage)
	 * is always loaded and written into the constraint map; the others load only under the
	 * old-style strategy algorithm and the usual filters.
	 */
	@Override
	public void ldppe(Richiesta51 richiesta51, List<TitoloPPE> listaTitoliPPE) throws RiskEngineException {
		GestoreProdottiPPEAbstract gpPPE = GestoreProdottiPPEAbstract.getInstance();
		PtfIsr ptfInEssere = richiesta51.getPtfInEssere();
		PtfIsr ptfInEssereDelta = richiesta51.getPtfInEssereDelta();
		double importoInvestibile = richiesta51.getImportoInvestibileOriginale();
		Set<String> titoliInPtfInEssere = richiesta51.getTitoliInPtfInEssere();
		// Old-style loading is on when the strategy algorithm name contains STRATEGIA_CARICA_OLD,
		// compared case-insensitively as a substring.
		boolean loadOld = richiesta51.getStrategiaEffettiva().getAlgoritmoPPE().toUpperCase().contains(STRATEGIA_CARICA_OLD.getValue().toUpperCase());
		
		// Today as an integer date, compared below with DATA_SCADENZA plus 30 days, so that
		// attribute must use the same integer format; a non-numeric value makes Integer.valueOf
		// throw NumberFormatException.
		int td = EngineDateUtils.dateToInt(new Date());

		for (Saldo saldoObject : ptfInEssere.getSaldi()) {
			SaldoSuitability saldo = (SaldoSuitability) saldoObject;
			// Computed for every held position, even ones never loaded, so determinaOTptf finds a
			// bucket for each of them.
			int  indiceOrizzonteTemporale = determinaIOT(richiesta51, saldo);
			String codiceCompleto = saldo.getCodiceCompleto();
			String codiceCatalogo = saldo.getCodiceCatalogo();
			String codiceRischio = saldo.getCodiceRischio();
			String codRapp = saldo.getSestoCodice();
			// Same rule as includiRapportoPerVincolo, applied directly to this saldo.
			boolean includiRapporto = (! codRapp.isEmpty()) && "true".equalsIgnoreCase(saldo.getProperty(PROPERTY_RAPPORTO));

			String codiceCaricamento = codiceCatalogo + codiceRischio;
			if (includiRapporto)
				codiceCaricamento += codRapp;
			
			double percMinAllocazione = calcolaPercMinimaAllocazioneOrigDaAggregante(richiesta51, saldo);

			// These four registrations happen for every held position before the delta filter.
			titoliInPtfInEssere.add(codiceCompleto);
			double ctv = saldo.getCtv();
			richiesta51.getCtvTitoliInPtfInEssere().put(codiceCompleto, ctv);
			richiesta51.getSaldiInPtfInEssere().put(codiceCompleto, saldo);
			// Positions absent from the delta portfolio are recorded above but otherwise skipped.
			SaldoSuitability saldoDelta = GestorePortafogli.saldoDaPtfPerCodiceCompleto(codiceCompleto, ptfInEssereDelta.getSaldi());
			// Per-title constraint percentage from the request; may be null.
			Double percVinc = richiesta51.getPercVincTitRicMap().get(codiceCompleto);
			
			if (saldoDelta != null ) {
				ParametriProdotto pp = gpPPE.getParametriProdotto(codiceCompleto);
				if (pp == null) {
					GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.TITOLO_NON_PRESENTE);
				}
				
				// Mappatura
				boolean mappOK = true;
				// A missing mapping or all-zero weights only blocks the old-style load, never the
				// kept-position load.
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
				// Mappatura
				
				double percMinMax = 0;
				
				double ctvDelta = saldoDelta.getCtv();
								
				// A NaN delta means no delta value: illiquid, whitelisted or maturing within 30
				// days keeps at least the held share, e.g. ctv 20000, investable 100000, percVinc
				// 0.3 gives max(0.2, 0.3) = 0.3; other positions take percVinc or 0.
				if (Double.isNaN(ctvDelta)) {
					String ds = pp.getValore("DATA_SCADENZA");
					boolean ins = (ds != null) && (! "".equalsIgnoreCase(ds)) && (Integer.valueOf(ds) <= EngineDateUtils.aggiungiGiorni(td, 30));
					
					if ( pp.isIlliquido("ILLIQUIDO", "1") || pp.isSelectable("ISWHITELIST", "1") || ins ) {
						percMinMax = (percVinc == null ? (ctv / importoInvestibile) : Math.max((ctv / importoInvestibile), percVinc));
					} else {
						if (percVinc != null) 
							percMinMax =  percVinc;
					}
					
				} else {
					// With a delta, the position is excluded when held plus delta is not positive
					// (5000 and -5000 give 0, excluded, percentage 0); otherwise the percentage is
					// their sum over the investable, e.g. 5000 + 2000 over 70000 = 0.1.
					if (ctv + ctvDelta <= 0) {		
						richiesta51.getTitoliConVincoloEsclusioneDaPtfInEssere().add(codiceCaricamento);
					}
					if (ctv + ctvDelta > 0)
						percMinMax = (ctv + ctvDelta) / importoInvestibile; 
				}
				// manPc is looked up by complete code; e.g. percentage 0 and manPc 15000 on 100000
				// invested gives 0.15.
				Double manPc = richiesta51.gettManPC().get(codiceCompleto);
                // Senza percentuale positiva si usa il controvalore del titolo in mantengo
                percMinMax = percMinMax <= 0. && manPc != null && manPc > 0. ? manPc / importoInvestibile : percMinMax;
				boolean loadMan = percMinMax > 0; // percentuale ricalcolata
				
				// A position that must be kept but is also excluded by request or strategy
				// constraints is reported as VINCOLO_INCOERENTE.
				if (loadMan && richiesta51.getTitoliConVincoloEsclusioneDaPtfInRichiestaStrategia().contains(codiceCaricamento)) {
					GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.VINCOLO_INCOERENTE);
				}

				if (pp == null) {
					GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.TITOLO_NON_PRESENTE);
				}
				
				// Computed after the null check because getStatus needs the product.
				boolean alloc = PAAEngineVariablesI.VALORE_ALLOCABILE.getValue().equalsIgnoreCase(pp.getStatus());
				
				// Kept positions use the overload taking the risk-coverage flag, so a position
				// without risk coverage still loads, using the request's titoloMoke measures;
				// isPresenteFull checks the complete code, not the load key.
				if (loadMan && ! isPresenteFull(richiesta51, codiceCompleto)) {
					
					TitoloPPE titoloPPE = createTitoloPPE(richiesta51, saldo, indiceOrizzonteTemporale, codiceCompleto, percMinAllocazione, pp, isStrumentoRischio(codiceRischio));
					((TitoloPPE21) titoloPPE).setIncludiRapporto(includiRapporto);
					// The title is registered in the pre-intersection map, the result list,
					// titoliCaricati and the kept-code set together.
					richiesta51.getTitoliCaricatiPreIntersezione().put(codiceCompleto, titoloPPE);
					listaTitoliPPE.add(titoloPPE);
					richiesta51.getTitoliCaricati().add(codiceCaricamento);
					richiesta51.getMantengoTitoliSet().add(codiceCompleto);
					Double max = richiesta51.getPercMaxVincTitRicMap().get(codiceCompleto);

					// Outside the needs perimeter the minimum is reset to the whole held value
					// over the original investable, ignoring delta and manPc.
					if (!GestorePortafogliBisogno21.isInPerimetroBisogni(saldo))
						percMinMax = saldo.getCtv() / richiesta51.getImportoInvestibileOriginale();
					
					// With a sixth-code key and a stored maximum, the maximum collapses onto the
					// minimum; with no stored maximum the minimum is used as both bounds, e.g. 0.2
					// gives the range [0.2, 0.2].
					if (max != null && includiRapporto)
						max = percMinMax;
					
					GestoreVincoliAbstract.getInstance().updMapVptfo(richiesta51, codiceCompleto, percMinMax, max == null ? percMinMax : max);
					// Counter and list of kept titles grow only on this path.
					richiesta51.setNumProdottiInMantengo(richiesta51.getNumProdottiInMantengo()+1);
					richiesta51.getListaTitoliInMantengo().add(titoloPPE);
				}
				else {
					// Old-style load of a non-kept held position: needs risk coverage, a new
					// complete code, no held exclusion, a valid mapping, allocable status and no
					// blacklist flag.
					if (loadOld && isStrumentoRischio(codiceRischio) && ! isPresenteFull(richiesta51, codiceCompleto)
							&& ! richiesta51.getTitoliConVincoloEsclusioneDaPtfInEssere().contains(codiceCaricamento)
							&& mappOK && alloc && ! pp.isSelectable("ISBLACKLIST", "1")) {
						
						// This overload has no risk flag; only risk-covered instruments reach it.
						TitoloPPE titoloPPE = createTitoloPPE(richiesta51, saldo, indiceOrizzonteTemporale, codiceCompleto, percMinAllocazione, pp);
						((TitoloPPE21) titoloPPE).setIncludiRapporto(includiRapporto);
						richiesta51.getTitoliCaricatiPreIntersezione().put(codiceCompleto, titoloPPE);
						listaTitoliPPE.add(titoloPPE);
						richiesta51.getTitoliCaricati().add(codiceCaricamento);
					}
					else { 
						if (! isStrumentoRischio(codiceRischio)) 
							logger.debug("Escluso titolo " + codiceCompleto + " 2");
						else
							if (! alloc)
								logger.debug("Escluso titolo " + codiceCompleto + " 3");
					}
				}	
			}
		}
		
		if (logger.isDebugEnabled())
			logger.debug("Lista titoli in mantengo: " + richiesta51.getListaTitoliInMantengo().toString());
	}
	
	/**
	 * First pass: each exclusion constraint whose first item is null or not CODICEBISOGNO adds
	 * catalog + risk keys for its ISIN-like items and marks whether any other attribute appeared.
	 * Second pass, only when some constraint added no ISIN key and a non-ISIN item was seen: every
	 * product is tested against every non-ISIN item of every exclusion constraint, matches being
	 * OR-ed, and matching products add internal code + ISIN.
	 */
	protected Set<String> getTitoliDaEscludere(List<? extends Vincolo> vincoli) {
	
		GestoreProdotti gp = GestoreProdotti.getInstance();
		GestoreVincoliAbstract gv = GestoreVincoliAbstract.getInstance();		
		GestoreProdottiPPEAbstract gpPPE = GestoreProdottiPPEAbstract.getInstance();
		
		Set<String> titoliDaEscludere = new HashSet<String>();
		Map<ParametriProdottoKey, ParametriProdotto> prodottiMap = gp.getProdottiMap();
	
		int numEsclusi = 0;
		boolean npi = false;
		Iterator<? extends Vincolo> vincoliIterator = vincoli.iterator();
		while(vincoliIterator.hasNext()) {
			Vincolo v = vincoliIterator.next();
			// Each constraint must have at least one item, since get(0) on an empty item list
			// throws.
			if (gv.isVEscl(v) && ( v.getItems().get(0)==null || ! "CODICEBISOGNO".equals(v.getItems().get(0).getAttributo()) ) ) {
				boolean escluso = false;
				Iterator<ItemVincolo> itemIterator = v.getItems().iterator();				
				while (itemIterator.hasNext()) {
					ItemVincolo itemVincolo = itemIterator.next();
					String attributo = itemVincolo.getAttributo();
					String valore = itemVincolo.getValore();
		
					// ISIN is matched ignoring case here, unlike caricaTitoliDaAttributoValore.
					if ((attributo == null || "ISIN".equalsIgnoreCase(attributo) || attributo.trim().length() == 0) &&
						(valore != null && valore.trim().length() != 0)) {
							SaldoSuitability ss = new SaldoSuitability();
							ss.setCodice(valore);
							titoliDaEscludere.add(ss.getCodiceCatalogo() + ss.getCodiceRischio());
							escluso = true;
					} else {
						// attributo != ISIN
						npi = true;
					}
				}		
				// Counts constraints that contributed at least one ISIN key; the test below
				// compares it with the size of the whole list, exclusion constraints or not.
				if (escluso)
					numEsclusi++;
			}
		}
		// Recupero i codici prodotto con i valori vincolati e lo aggiungo all'esclusione
		if (numEsclusi < vincoli.size() && npi) {
			// Example: three constraints of which one gave ISIN keys and one has a non-ISIN item:
			// 1 < 3 and the flag is set, so the product scan runs.
			Iterator<ParametriProdottoKey> iterator = prodottiMap.keySet().iterator();
			
			while(iterator.hasNext()) {
				  
				ParametriProdotto pp = gpPPE.getParametriProdotto(iterator.next());
				if (pp == null) 
					continue;
				String codiceCatalogo = getCodiceCatalogoFromParametriProdotto(pp.getId());
				String codiceIsin = getIsin(pp);
				// Keys from this pass are internal code + ISIN from the parameter map.
				String codiceCaricamento = codiceCatalogo + codiceIsin;
				
				// Vincoli presi in OR
				Iterator<? extends Vincolo> vincoliIterator1 = vincoli.iterator();
				while(vincoliIterator1.hasNext()) {
					Vincolo v1 = vincoliIterator1.next();
					// Each exclusion constraint is tested independently; one match is enough to
					// exclude the product.
					if (gv.isVEscl(v1)) {
						List<ItemVincolo> items = v1.getItems();
						Iterator<ItemVincolo> itemIterator = items.iterator();
						
						while (itemIterator.hasNext()) {
							ItemVincolo itemVincolo = itemIterator.next();
							String attributo = itemVincolo.getAttributo();
							String valore = itemVincolo.getValore();

							// Only items with a non-ISIN attribute and a non-blank value take part
							// in this pass.
							if (attributo != null && !"ISIN".equalsIgnoreCase(attributo) &&
							    valore != null && valore.trim().length() != 0) {
								// attributo != ISIN
							
								if (attributo.contains(CONGIUNZIONE.getValue()) || valore.contains(CONGIUNZIONE.getValue()) || valore.contains(DISGIUNZIONE.getValue())) {
									// Il set contiene solo il vincolo in questione
									Set<Vincolo> vincoloConditions = new HashSet<Vincolo>();
									vincoloConditions.add(v1);
									// An expression with a conjunction or disjunction marker is
									// turned by lmcf into a condition map for this single
									// constraint and tested with isSelectable on the product.
									Map<String, Set<String>> conditions = lmcf(attributo, vincoloConditions);
									if (isSelectable(pp, conditions)) {
										titoliDaEscludere.add(codiceCaricamento);
									}
								} 
								else {
									// A simple attribute/value pair is tested directly on the
									// product.
									if (pp.isSelectable(attributo, valore)) {
										titoliDaEscludere.add(codiceCaricamento);
									}
								}
							}
						} 
					}
				}
			}
		}
		return(titoliDaEscludere);
	}
	
	/**
	 * Builds a new list of titles compatible with both the knowledge and complexity checks; an
	 * incompatible title survives only if its code is in mvPtfO, in which case bloccaTitolo is
	 * called on it. Every element must be a TitoloPPE because of the casts.
	 */
	public List<? extends TitoloType> riduciDominioPerEspCon(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
		List<TitoloPPE> nuovaListaTitoli = new ArrayList<TitoloPPE>();
		for (TitoloType titolo : listaTitoli) {
			SaldoSuitability ss = new SaldoSuitability();
			ss.setCodice(titolo.getCodice());
			ParametriCatalogo21 p = (ParametriCatalogo21)GestoreSuitability.recuperaCodiceCatalogo21(ss, true);
			boolean conoscenzaCompatibile = new CheckConoscenza21().isConoscenzaOK(richiesta51, p);
			boolean complessitaCompatibile = new CheckComplessita21().isComplessitaOK(richiesta51, p);
			boolean compatibile = conoscenzaCompatibile && complessitaCompatibile;
			String codice = titolo.getCodice();
			// Compatibility requires both checks to pass.
			if (compatibile) {
				nuovaListaTitoli.add((TitoloPPE)titolo);
			} else {
				if (richiesta51.getMvPtfO().containsKey(codice)) {
					nuovaListaTitoli.add((TitoloPPE)titolo);
					bloccaTitolo(richiesta51, titolo);
					logger.debug("Titolo fissato in mantengo esatto " + codice + " per espcon");
				} else {
					logger.debug("Escluso titolo " + codice + " espcon");
				}
			}		
		}
		return nuovaListaTitoli;
	}
	
	// FITD
	public void calcolaGammaFITD(Richiesta51 richiesta51, List<TitoloPPE> listaTitoliPPE) {
		// Sums the value of titles whose mvPtfO pair has equal elements and whose catalog entry is
		// flagged isFIDT, then gives each of them the same gamma.
		double sumCtvManFITD = 0;
		List<TitoloPPE> titoliFITD = new ArrayList<TitoloPPE>();
		for (TitoloPPE t : listaTitoliPPE) {
			String codiceTitolo = t.getCodice();
			double[] v = richiesta51.getMvPtfO().get(codiceTitolo);
			if (v != null) {
				// Only pairs with equal elements count, and their value is element 0 times the
				// original investable.
				if (EngineUtils.areEqual(v[0], v[1])) {
					SaldoSuitability ss = new SaldoSuitability();
					ss.setCodice(codiceTitolo);
					ParametriCatalogo21 pc = (ParametriCatalogo21)GestoreSuitability.getInstance().getParametroCatalogo(ss.getCodiceCatalogo());
					if (pc != null) {
						if (pc.isFIDT()) {
							sumCtvManFITD += v[0] * richiesta51.getImportoInvestibileOriginale();
							titoliFITD.add(t);
						}
					}
				}
			}
		}
		// Gamma is the share above 100000: a sum of 250000 gives 150000/250000 = 0.6, while 80000
		// gives a negative ratio clamped to 0.
		double gamma = Math.max(0, (sumCtvManFITD - 100000) / sumCtvManFITD);
		if (!titoliFITD.isEmpty()) {
			logger.debug("sumCtvManFITD: " + sumCtvManFITD + ", " + "gamma: " + gamma);
			for (TitoloPPE t : titoliFITD) {
				t.setCorrGamma(gamma);
			}
		}
	}
	
	@Override
	public String getIsin(ParametriProdotto pp) {
		// Returns null when the parameter map has no ISIN entry.
		return pp.getParametriProdottoMap().get("ISIN");
	}

	/**
	 * Subsequent minimum lot of the product resolved through its aggregate; a missing product or a
	 * zero lot gives 1.
	 */
	@Override
	public double llminS(String codiceCatalogo) {
		SaldoSuitability ss = new SaldoSuitability();
		ss.setCodice(codiceCatalogo);

		ParametriProdotto pp = GestorePortafogliBisogno21.recuperaParametriPPDaAggregante(ss);
		if (pp == null)
			return 1;
		double lottoMinimoSuccessivo = pp.getLottoMinimoSuccessivo(); 
		if (lottoMinimoSuccessivo == 0)
			return 1;
		return 	lottoMinimoSuccessivo;	
	}

	/**
	 * Initial minimum lot (the second initial-lot field) of the product resolved through its
	 * aggregate, with the same fallback to 1.
	 */
	@Override
	public double llminI(String codiceCatalogo) {
		SaldoSuitability ss = new SaldoSuitability();
		ss.setCodice(codiceCatalogo);

		ParametriProdotto pp = GestorePortafogliBisogno21.recuperaParametriPPDaAggregante(ss);
		if (pp == null)
			return 1;
		double lottoMinimoIniziale = pp.getLottoMinimoIniziale2(); 
		if (lottoMinimoIniziale == 0)
			return 1;
		return 	lottoMinimoIniziale;	
	}

	/**
	 * Returns the product's modVers, or VALORE_MODALITA_LOTTO_MINIMO_MULTIPLO when the product or
	 * its value is missing.
	 */
	@Override
	public String lmlMin(String codiceCatalogo) {
		ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(codiceCatalogo);
		if (pp == null)
			return VALORE_MODALITA_LOTTO_MINIMO_MULTIPLO.getValue();
		String modvers = pp.getModVers();
		if (modvers == null)
			return VALORE_MODALITA_LOTTO_MINIMO_MULTIPLO.getValue();
		return modvers;
	}
	
	/**
	 * Strategy constraints go first, then request constraints, into one list whose exclusion keys
	 * replace the request's request-and-strategy exclusion set read by the loaders.
	 */
	@Override
	public void lte(Richiesta51 richiesta51) {
		List<Vincolo> vincoli = richiesta51.getVincoli();
		List<VincoloEsteso> vincoliStrategia = richiesta51.getStrategiaEffettiva().getVincoli();
		List<Vincolo> vincoliRichiestaStrategia = new ArrayList<Vincolo>();
		vincoliRichiestaStrategia.addAll(vincoliStrategia);
		vincoliRichiestaStrategia.addAll(vincoli);
		Set<String> titoliDaEscludereInRichiestaStrategia = getTitoliDaEscludere(vincoliRichiestaStrategia);
		richiesta51.setTitoliConVincoloEsclusioneDaPtfInRichiestaStrategia(titoliDaEscludereInRichiestaStrategia);
		if (logger.isDebugEnabled())
			logger.debug("Lista titoli con vincolo di esclusione sia da richiesta che da strategia: "+titoliDaEscludereInRichiestaStrategia.toString());
	}
	
	/**
	 * The catalog code is the key's internal code.
	 */
	protected String getCodiceCatalogoFromParametriProdotto(ParametriProdottoKey ppk) {
		return ppk.getCodiceInterno();
	}
	
	protected int determinaIOT(Richiesta51 richiesta51, SaldoSuitability saldo) {
		return determinaIOT(richiesta51, saldo.getCodiceCompleto(), saldo.getDataInizio(), saldo.getIlliquido());
	}
	
	/**
	 * A temporary saldo carries code, start date and illiquid flag into the TMD calculation for
	 * the request's MiFID service; the result and its bucket index overwrite any earlier entries
	 * for the same code.
	 */
	protected int determinaIOT(Richiesta51 richiesta51, String codiceTitolo, Integer dataInizio, Integer illiquido) {
		SaldoSuitability saldo = new SaldoSuitability();
		saldo.setCodice(codiceTitolo);
		saldo.setDataInizio(dataInizio);
		saldo.setIlliquido(illiquido);
		double tr = new CalcolatoreTMD21().calcolaTMD(saldo, richiesta51.getParametriMifid().getServizio());
		richiesta51.getTrLiqTitoliMap().put(codiceTitolo, tr);
		// The bucket maxima are rebuilt on every call from the bank parameters.
		double [] orizzontiTemporali = determinaOT(richiesta51);
		int iot = determinaIOT(tr, orizzontiTemporali);
		updateTitoliLiq(richiesta51, codiceTitolo, iot);
		richiesta51.getIotLiqTitoliMap().put(codiceTitolo, iot);
		return iot;
	}
	
	/**
	 * Initial lot over the original investable, e.g. 5000 / 100000 = 0.05; a missing product or
	 * zero lot counts as 1, and a zero investable gives Infinity under double division.
	 */
	private double calcolaPercMinimaAllocazioneOrigDaAggregante(Richiesta51 richiesta51, SaldoSuitability ss) {
		double lottoMinimo = 0;
		
		ParametriProdotto pp = GestorePortafogliBisogno21.recuperaParametriPPDaAggregante(ss);
		if (pp != null) {
			lottoMinimo = pp.getLottoMinimoIniziale2();
		}

		if (lottoMinimo == 0) {
			lottoMinimo = 1;
		}
		double importoInvestibileOriginale = richiesta51.getImportoInvestibileOriginale();
		return lottoMinimo/importoInvestibileOriginale;
	}
	
	/**
	 * Every item of every request constraint is loaded with origin RICHIESTA, so only ISIN-like
	 * items can add titles.
	 */
	@Override
	public void ldpvr(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) throws RiskEngineException{
		// The list is treated as TitoloPPE without a runtime check.
		@SuppressWarnings("unchecked")
		List<TitoloPPE> listaTitoliPPE = (List<TitoloPPE>) listaTitoli;
		List<Vincolo> listaVincoli = richiesta51.getVincoli();
		
		ListIterator<Vincolo> vincoliIterator = listaVincoli.listIterator();
		while (vincoliIterator.hasNext()) {
			Vincolo vincolo = vincoliIterator.next();
			List<ItemVincolo> items = vincolo.getItems();
			for(ItemVincolo itemVincolo : items) {
				String attributo = itemVincolo.getAttributo();
				String valore = itemVincolo.getValore();
				caricaTitoliDaAttributoValore(richiesta51, listaTitoliPPE, attributo, valore, OrigineTitolo.RICHIESTA);
			}
		}
	}
	
	/**
	 * Internal code, separator, ISIN, then six more separators: with separator S, internal code A
	 * and ISIN B the result is ASBSSSSSS.
	 */
	@Override
	public String getCodiceProdottoFromParametri(ParametriProdotto pp) {
		return pp.getId().getCodiceInterno() + SEPARATORE_TITOLI.getValue() + getIsin(pp) + SEPARATORE_TITOLI.getValue() + SEPARATORE_TITOLI.getValue() + SEPARATORE_TITOLI.getValue() + SEPARATORE_TITOLI.getValue() + SEPARATORE_TITOLI.getValue() + SEPARATORE_TITOLI.getValue();
	}
	
	@Override
	public ParametriProdotto getParametriProdottoFromValore(String codiceCompleto) {
		GestoreProdottiPPEAbstract gpPPE = GestoreProdottiPPEAbstract.getInstance();
		// The key is derived from the complete code; an unknown product yields null.
		ParametriProdottoKey ppk = gpPPE.createParametriProdottoKeyByCodiceCompleto(codiceCompleto);
		return gpPPE.getParametriProdotto(ppk);
	}
	
	/**
	 * For each strategy constraint, its list code is resolved in the PPE parameters of the
	 * request's bank network and every item is loaded with origin STRATEGIA; a null constraint
	 * list or an unknown list code loads nothing.
	 */
	@Override
	public void ldpvs(Richiesta51 richiesta51, ParametriSessionePicking parametriPPE, List<TitoloPPE> listaTitoliPPE) throws RiskEngineException{
		Strategia strategia = richiesta51.getStrategiaEffettiva();
		List<VincoloEsteso> listaVincoliStrategia = new ArrayList<VincoloEsteso>();
		listaVincoliStrategia = strategia.getVincoli();
		if(listaVincoliStrategia != null) {
			ListIterator<VincoloEsteso> listaVincoliStrategiaIterator = listaVincoliStrategia.listIterator();
			while (listaVincoliStrategiaIterator.hasNext()) {
				VincoloEsteso vincoloEsteso = listaVincoliStrategiaIterator.next();
				String codiceListaTitoli = vincoloEsteso.getCodiceListaTitoli();
				ListaTitoli listaTitoliStrategia = GestoreParametriPPEAbstract.getInstance().getParametriPPE(richiesta51.getParametriPicking().getBancaRete()).getListaTitoli(codiceListaTitoli);
				if (listaTitoliStrategia != null) {
					List<ListaItem> listaTitoliStrategiaItem = listaTitoliStrategia.getLista();
					ListIterator<ListaItem> listIteratorlistaStrategiaItem = listaTitoliStrategiaItem.listIterator();
					while (listIteratorlistaStrategiaItem.hasNext()) {
						ListaItem listaItem = listIteratorlistaStrategiaItem.next();
						String attributo = listaItem.getAttributo();
						String valore = listaItem.getValore();
						caricaTitoliDaAttributoValore(richiesta51, listaTitoliPPE, attributo, valore, OrigineTitolo.STRATEGIA);
					}
				}
			}
		}
	}
	
	/**
	 * False for an unknown product; otherwise true only when the product type is "LIQUIDITA"
	 * ignoring case.
	 */
	public boolean isLiquidita(String codice) {
		ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(codice);
		if (pp == null)
			return false;	
		return "LIQUIDITA".equalsIgnoreCase(pp.getTipo());
	}

	/**
	 * Runs only when the strategy algorithm does not contain STRATEGIA_CARICA_OLD. For each mvPtfO
	 * code not in titMA it searches the strategy constraints and then the ISIN-like
	 * preferred-domain items for its catalog code, and if neither has it copies element 0 onto
	 * element 1.
	 */
	@Override
	public void llt(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) throws RiskEngineException {
		if(! richiesta51.getStrategiaEffettiva().getAlgoritmoPPE().toUpperCase().contains(STRATEGIA_CARICA_OLD.getValue().toUpperCase())) {
			Iterator<String> iterator = richiesta51.getMvPtfO().keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				String codiceCatalogo = ((GestoreTitoli21)GestoreTitoliAbstract.getInstance()).getCodiceCatalogo(key);									
				if (! richiesta51.getTitMA().contains(key)) {
					boolean trovato = false;
					Strategia strategiaEffettiva = richiesta51.getStrategiaEffettiva();
					List<VincoloEsteso> vincoli = strategiaEffettiva.getVincoli();					
					for (VincoloEsteso v : vincoli) {
						for (ItemVincolo it1 : v.getItems()){						
							// Strategy constraint values are compared ignoring case,
							// preferred-domain values below exactly.
							if(codiceCatalogo.equalsIgnoreCase(estraiCodiceCatalogoDaStrategia(it1.getValore()))){
								trovato = true;
								break; 						
							}
						}	
						if(trovato)
							break;
					}	
					if(!trovato){
						ListaTitoli list = strategiaEffettiva.getDominioPreferenziale();
						if(list != null && list.getLista() != null) {
							List<ListaItem> listaTitoliStrategiaItem = list.getLista();
							ListIterator<ListaItem> listIteratorlistaStrategiaItem = listaTitoliStrategiaItem.listIterator();
							String attributo;
							String valore;
							while(listIteratorlistaStrategiaItem.hasNext()){

								ListaItem listaItem = listIteratorlistaStrategiaItem.next();
								attributo = listaItem.getAttributo();
								valore = listaItem.getValore();
								// Only ISIN-like domain items are considered, as in
								// caricaTitoliDaAttributoValore.
								if ((attributo == null || "ISIN".equals(attributo) || attributo.trim().length() == 0) &&
									(valore != null && valore.trim().length() != 0) &&
									(codiceCatalogo.equals(estraiCodiceCatalogoDaStrategia(valore)))) {
										trovato = true;
										break;
								}
							}
						}
					}
					if(!trovato){
						// The array inside the map is changed in place, e.g. [0.1, 0.4] becomes
						// [0.1, 0.1].
						richiesta51.getMvPtfO().get(key)[1] = richiesta51.getMvPtfO().get(key)[0];
					}
				}
			}
		}
	}
	
	/**
	 * Splits on the saldo separator and returns the second part only when there are exactly two
	 * parts, otherwise the whole string: with separator S, "ASB" gives "B", "A" gives "A" and
	 * "ASBSC" gives "ASBSC".
	 */
	String estraiCodiceCatalogoDaStrategia(String codice){
		// The backslash makes a single-character separator literal in the regex; split also drops
		// trailing empty strings, so "AS" has one part and is returned whole.
		String [] codici = codice.split("\\"+new SaldoSuitability().getSeparatore());
		if (codici.length == 2 )
			return codici[1];
		return codice;

	}
	
	/**
	 * Delegates to the static check of the risk-engine GestoreTitoli.
	 */
	@Override
	public boolean isStrumentoRischio(String codiceAdeguatezza) {
		GestoreTitoli.getInstance();
		return GestoreTitoli.isStrumentoRischio(codiceAdeguatezza);
	}
	
	/**
	 * Loads the preferred domain with origin DOMINIO_PREFERENZIALE: no suitability run, but
	 * constraint-map updates and titMA tracking apply; nothing happens without a domain list code
	 * or when the code is unknown to the bank-network parameters.
	 */
	@Override
	public void ldp(Richiesta51 richiesta51, ParametriSessionePicking parametriPPE, List<TitoloPPE> listaTitoliPPE) {
		Strategia strategia = richiesta51.getStrategiaEffettiva();
		ListaTitoli list = strategia.getDominioPreferenziale();
		if(list == null || list.getCodiceListaTitoli() == null)
			return;
		ListaTitoli listaTitoliStrategia = GestoreParametriPPEAbstract.getInstance().getParametriPPE(richiesta51.getParametriPicking().getBancaRete()).getListaTitoli(list.getCodiceListaTitoli());
		if (listaTitoliStrategia != null) {
			List<ListaItem> listaTitoliStrategiaItem = listaTitoliStrategia.getLista();
			ListIterator<ListaItem> listIteratorlistaStrategiaItem = listaTitoliStrategiaItem.listIterator();
			while (listIteratorlistaStrategiaItem.hasNext()) {
				ListaItem listaItem = listIteratorlistaStrategiaItem.next();
				String attributo = listaItem.getAttributo();
				String valore = listaItem.getValore();
				caricaTitoliDaAttributoValore(richiesta51, listaTitoliPPE, attributo, valore, OrigineTitolo.DOMINIO_PREFERENZIALE);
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

	/**
	 * Removes an element while two or more matches remain in the list, which keeps the last
	 * occurrence: with [A, A], the first A finds two matches and is removed, the second then finds
	 * one and stays. Every element must be a TitoloPPE21.
	 */
	@Override
	public void etdtpz(List<? extends TitoloType> listaTitoli) {
		// rimuovo i titoli che compaiono più volte nella lista
		ListIterator<? extends TitoloType> listTitoloIterator = listaTitoli.listIterator();
		while (listTitoloIterator.hasNext()) {
			TitoloPPE21 titoloPPE = (TitoloPPE21) listTitoloIterator.next();
			// The helper rescans the current list, already shortened by earlier removals.
			if (contieneTitoloDuplicato(titoloPPE, listaTitoli)) {
					listTitoloIterator.remove();
			}
		}
	}
	
	/**
	 * The title matches itself, so reaching two means another copy exists; counting stops at two.
	 * A match is an equal non-blank code or an id ISIN equal to the code, and codes ending with
	 * VALORE_MARCATURA never match.
	 */
	private boolean contieneTitoloDuplicato(TitoloPPE21 titoloPPE, List<? extends TitoloType> listTitolo ) {
		ListIterator<? extends TitoloType> listTitoloIterator = listTitolo.listIterator();
		int numeroCopie = 0;
		while (listTitoloIterator.hasNext() && numeroCopie < 2) {
			TitoloPPE21 titoloPPECorrente = (TitoloPPE21) listTitoloIterator.next();
				if ((titoloPPE.getCodice() != null && titoloPPECorrente.getCodice().trim().length() != 0 && titoloPPE.getCodice().trim().length() != 0 && 
					titoloPPECorrente.getId().getCodiceIsin().equals(titoloPPE.getCodice()) && ! titoloPPE.getCodice().endsWith(VALORE_MARCATURA.getValue())) || 
					(titoloPPECorrente.getCodice().trim().length() != 0 && titoloPPECorrente.getCodice().equals(titoloPPE.getCodice()) && ! titoloPPECorrente.getCodice().endsWith(VALORE_MARCATURA.getValue()))) {
						numeroCopie++;
				 }
		}
		if (numeroCopie >= 2) {
			return true;
		} else
			return false;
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
	};
	
	@Override
	public void etncbr(Richiesta51 richiesta51,
			List<? extends TitoloType> listaTitoli) {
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
	 * Bucket maxima from the bank's parameters, sorted ascending, which determinaIOT(double,
	 * double[]) relies on.
	 */
	public double[] determinaOT(RichiestaSuitability richiesta) {
		List<OrizzonteTemporale> otL = getOT(richiesta);
		Collections.sort(otL, new Comparator<OrizzonteTemporale>() {
			@Override
			public int compare(OrizzonteTemporale ot1, OrizzonteTemporale ot2) {
				return Double.compare(ot1.getMax(), ot2.getMax());
			}
		});
		
		double[] otA = new double [otL.size()];
		int i = 0;
		for (Iterator iterator = otL.iterator(); iterator.hasNext();) {
			OrizzonteTemporale otCurr = (OrizzonteTemporale) iterator.next();
			otA[i] = otCurr.getMax();
			i++;
		}
		return otA;
	}
	
	/**
	 * Client percentages for each bucket, in the same ascending-max order as determinaOT so the
	 * indexes line up.
	 */
	public double[] determinaPercOT(RichiestaSuitability richiesta) {
		List<OrizzonteTemporale> otL = getOT(richiesta);
		Collections.sort(otL, new Comparator<OrizzonteTemporale>() {
			@Override
			public int compare(OrizzonteTemporale ot1, OrizzonteTemporale ot2) {
				return Double.compare(ot1.getMax(), ot2.getMax());
			}
		});
		
		double[] otA = new double [otL.size()];
		int i = 0;
		for (Iterator iterator = otL.iterator(); iterator.hasNext();) {
			OrizzonteTemporale otCurr = (OrizzonteTemporale) iterator.next();
			otA[i] = otCurr.getPercentuale();
			i++;
		}
		return otA;
	}
	
	/**
	 * Spreads the held portfolio over the buckets by each position's stored bucket index and adds
	 * any shortfall from 1 to the first bucket: shares [0.3, 0.5, 0] become [0.5, 0.5, 0], and a
	 * portfolio with no value gives [1, 0, ...].
	 */
	public double[] determinaOTfuoriSoglia(Richiesta51 richiesta51) {
		
		// Only the bucket count is used from this list; percentages are left at 0.
		List<OrizzonteTemporale> otL = determinaOTnoInit(richiesta51);
		Collections.sort(otL, new Comparator<OrizzonteTemporale>() {
			@Override
			public int compare(OrizzonteTemporale ot1, OrizzonteTemporale ot2) {
				return Double.compare(ot1.getMax(), ot2.getMax());
			}
		});

		double[] otA = new double [otL.size()];

		// Needs determinaIOT to have run for the held positions, as ldppe does, otherwise their
		// codes are skipped.
		determinaOTptf(richiesta51, otA);

		double sum = 0;
		for (int i = 0; i<otA.length; i++) {
			sum += otA[i];
		}
		
		// A sum already at or above 1 is left unchanged.
		otA[0] = sum < 1 ? otA[0] + (1 - sum) : otA[0];

		return otA;
	}

	/**
	 * Like getOT but without applying the client's percentages.
	 */
	private List<OrizzonteTemporale> determinaOTnoInit(RichiestaSuitability richiesta) {
		List<BucketI> otBucketL = GestoreSuitability.getInstance().getParametri(richiesta.getParametriMifid().getCodiceBanca()).getOrizzontiTemporali();
		List<OrizzonteTemporale> ot = new ArrayList<OrizzonteTemporale>();
		
		for (Iterator iterator = otBucketL.iterator(); iterator.hasNext();) {
			BucketI bucket = (BucketI) iterator.next();
			OrizzonteTemporale otCurr = new OrizzonteTemporale();
			otCurr.setCodice(bucket.getCodice());
			otCurr.setPercentuale(0);
			otCurr.setMax(bucket.getMassimo());
			ot.add(otCurr);
		}
		return ot;
	}
	
	/**
	 * Each held position adds its value over the portfolio total to its bucket; a portfolio with
	 * no positive value leaves the array untouched.
	 */
	public void determinaOTptf(Richiesta51 richiesta51, double[] otA) {
		PtfIsr ptf = richiesta51.getPtfInEssere();
		double ctvPtf = GestorePortafogliSE.getCtvPtf(ptf);
		if (ctvPtf <= 0) 
			return;
		int n = otA.length;
		for (Object sObj : ptf.getSaldi() ) { 
			SaldoSuitability saldo = (SaldoSuitability) sObj;
			Integer i = richiesta51.getIotLiqTitoliMap().get(saldo.getCodiceCompleto());
			// Codes with no stored index or an index outside the array are ignored.
			if (i == null || i < 0 || i >= n) continue;
			otA[i] += saldo.getCtv() / ctvPtf;
		}
	}
	
	/**
	 * Percentages start at 0 and are set from the client's holding-period buckets matched by code
	 * ignoring case; the first matching bucket wins.
	 */
	private List<OrizzonteTemporale> getOT(RichiestaSuitability richiesta) {
		List<BucketI> otBucketL = GestoreSuitability.getInstance().getParametri(richiesta.getParametriMifid().getCodiceBanca()).getOrizzontiTemporali();
		List<OrizzonteTemporale> ot = new ArrayList<OrizzonteTemporale>();
		
		for (Iterator iterator = otBucketL.iterator(); iterator.hasNext();) {
			BucketI bucket = (BucketI) iterator.next();
			OrizzonteTemporale otcurr = new OrizzonteTemporale();
			otcurr.setCodice(bucket.getCodice());
			otcurr.setPercentuale(0);
			otcurr.setMax(bucket.getMassimo());
			ot.add(otcurr);
		}
		
		for (Iterator iterator = richiesta.getParametriMifid().getHpBucketList().iterator(); iterator.hasNext();) {
			HPBucket hpBucket = (HPBucket) iterator.next();
			for (Iterator iterator2 = ot.iterator(); iterator2.hasNext();) {
				OrizzonteTemporale otCurr = (OrizzonteTemporale) iterator2.next();
				if (otCurr.getCodice().equalsIgnoreCase(hpBucket.getCodice())) {
					otCurr.setPercentuale(hpBucket.getPerc());
					break;
				}
			}
		}
		return ot;
	}
	
	/**
	 * First bucket whose maximum is at least tr, else the last: with maxima [1, 3, 10], tr 2.5
	 * gives 1 and tr 12 gives 2; an empty array gives -1.
	 */
	public int determinaIOT(double tr, double[] otA) {
		for (int i = 0; i < otA.length; i++) {
			if (tr <=otA[i]){ 
				return i;
			}
		}
		return otA.length - 1;
	}
	
	/**
	 * Adds the code to the set of every bucket from iot down to 0, e.g. iot 2 fills buckets 2, 1
	 * and 0; a negative index, as from an empty bucket list, does nothing.
	 */
	private void updateTitoliLiq(Richiesta51 richiesta51, String codiceTitolo, int iot) {
		if (iot < 0) return;
		Map<Integer, Set<String>> titoliLiqMap = richiesta51.getTitoliLiqMap();
		
		for (int i = iot; i >= 0; i--) {
			Set<String> titoliLiqSet = titoliLiqMap.get(i);
			if (titoliLiqSet == null)
				titoliLiqSet = new HashSet<String>();
			titoliLiqSet.add(codiceTitolo);
			titoliLiqMap.put(i, titoliLiqSet);
		}
	}

	/**
	 * Same measures as the six-argument overload for risk-covered instruments; otherwise they come
	 * from the request's titoloMoke code, which requires a non-null request.
	 */
	public TitoloPPE createTitoloPPE(Richiesta51 richiesta51, SaldoSuitability saldo, int indiceOrizzonteTemporale, String codiceCompleto, double percMinAllocazione, ParametriProdotto pp, boolean strumentoRischio) {
		double cVar = 0;
		double expectedLoss = 0; 
		double unexpectedLoss = 0;
		double rischioLiquidita = 0;
		String codiceRischioMoke = null;
		if (strumentoRischio) {
			if (saldo != null) {
				if (richiesta51 != null && saldo.getMisureIsrSaldo() == null)
					saldo.calcolaMisureIsr(richiesta51.getParametriCalcolo());
				if (saldo.getMisureIsrSaldo() != null)  {
					expectedLoss = ClientePPEUtils.getExpectedLoss(saldo);
					unexpectedLoss = saldo.getMisureIsrSaldo().getUl1y_perc();
					rischioLiquidita = saldo.getMisureIsrSaldo().getRischioLiquidita();
				}
			} else {
				SaldoIsr saldoIsr = new SaldoIsr();
				saldoIsr.setValoreEsp(1.0);
				saldoIsr.setTitoloIsr(GestoreIsr.getInstance().getTitoloIsr(GestoreTitoli.getInstance().getIsin(codiceCompleto)));
				saldoIsr.calcolaMisureIsr(GestoreRischio.getInstance().getParametriCalcoloDefault());
				if (saldoIsr.getMisureIsrSaldo() != null)  {
					expectedLoss = ClientePPEUtils.getExpectedLoss(saldoIsr);
					unexpectedLoss = saldoIsr.getMisureIsrSaldo().getUl1y_perc();
					rischioLiquidita = saldoIsr.getMisureIsrSaldo().getRischioLiquidita();
				}
			}
			Titolo titolo = GestoreRischio.getInstance().getTitolo(GestoreTitoli.getInstance().getIsin(codiceCompleto));
			
			if (titolo != null) {
				titolo.calcolaMisureRischio(GestoreRischio.getInstance().getParametriCalcoloDefault());
				cVar = titolo.getMisure().getCVarp() / 100;
			}
		} else {
			// In this branch the liquidity risk stays 0, since only expected and unexpected loss
			// are read from the measures.
			codiceRischioMoke = richiesta51.getTitoloMoke();
			SaldoIsr saldoMoke = new SaldoIsr();
			saldoMoke.setValoreEsp(1.0);
			saldoMoke.setTitoloIsr(GestoreIsr.getInstance().getTitoloIsr(codiceRischioMoke));
			saldoMoke.calcolaMisureIsr(GestoreRischio.getInstance().getParametriCalcoloDefault());
			if (saldoMoke.getMisureIsrSaldo() != null)  {
				expectedLoss = ClientePPEUtils.getExpectedLoss(saldoMoke);
				unexpectedLoss = saldoMoke.getMisureIsrSaldo().getUl1y_perc();
			}
			Titolo titolo = GestoreRischio.getInstance().getTitolo(codiceRischioMoke);
			
			if (titolo != null) {
				titolo.calcolaMisureRischio(GestoreRischio.getInstance().getParametriCalcoloDefault());
				cVar = titolo.getMisure().getCVarp() / 100;
			}
		}
		
		TitoloPPE titoloPPE = new TitoloPPE21(codiceCompleto, indiceOrizzonteTemporale, percMinAllocazione, 0, expectedLoss, unexpectedLoss, cVar, rischioLiquidita, pp);
		// The stored moke code is null for risk-covered instruments.
		titoloPPE.setTitoloMoke(codiceRischioMoke);
	    titoloPPE.initTitoloPPE();
		return titoloPPE;
	}
	
	@Override
	public List<? extends TitoloType> etap(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) throws RiskEngineException {
		return null;
	}
}
