/*
 * Holds the state of a PPE request with code 55 and builds test portfolios for the
 * critical-position check from the current portfolio (ptfInEssere) and its delta
 * (ptfInEssereDelta). determinaPtfTestPosizioniCritiche pairs positions by full code, loads
 * product parameters, asks InfoCriticheFactory whether each position is a default sell and fills
 * three aligned portfolios (original, delta, sum), then tops the sum up with a configured
 * liquidity security to reach the investable amount.
 * determinaPtfTestSommaPosizioniCritichePerCreazioneInfoTitoliPosizioniCritiche repeats the
 * pairing but builds only a sum portfolio. ptfInEssere, ptfInEssereDelta, vincoli and
 * parametriPicking must be set before either runs. determinaSogliaAderenza sets minAderenza from
 * an adherence band, and the remaining members are accessors for state kept on the request.
 */
package eltavan.riskEngine.ppe.model;

import it.eltavan.paaengine.logic.Util;
import it.eltavan.paaengine.model.impl.AssetAllocation;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.ppe.gestori.factory.InfoCriticheFactory;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;
import it.eltavan.ppe.supplierImpl.GestoreProdottiPPE10;
import it.eltavan.ppe.supplierImpl.GestoreProdottiPPE13;
import it.eltavan.ppe.supplierImpl.GestoreProdottiPPE14;
import it.eltavan.ppe.supplierImpl.GestoreProdottiPPE18;
import it.eltavan.ppe.supplierImpl.GestoreProdottiPPE21;
import it.eltavan.ppe.supplierImpl.GestoreProdottiPPE3;
import it.eltavan.ppe.supplierImpl.GestoreProdottiPPE52;
import it.eltavan.utility.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestoreProdottiPPE;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControlloCompleto;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.utility.RiskEngineException;

/**
 * ATTENZIONE:
 * per modificare il codice della richiesta, 
 * si dovra' modificare nella classe Richiesta55, il
 * metodo getCod e la costante COD
 */
public class Richiesta55 extends RichiestaPPE implements ExtraInfoRichiesta2I {

	private static final Logger LOGGER = Logger.getLogger(Richiesta55.class);

	/**
	 * Value returned by getCod; per the class note, the request code is changed in both places
	 * together.
	 */
	public static final String COD = "55";

	/**
	 * Parametri per il gestore del picking
	 */
	private ParametriPicking parametriPicking = new ParametriPicking();
	/**
	 * Portafoglio contenente i titoli in essere che sono soggetti a posizioni critiche
	 */
	private List<TitoloPosizioniCritiche> portafoglioPosizioniCritiche = new ArrayList<TitoloPosizioniCritiche>();
	/**
	 * Portafoglio in essere per cui e' stata lanciata la richiesta
	 */
	private PtfIsr ptfInEssere = new PtfIsr();
	/**
	 * Portafoglio che contiene la situazione delta rispetto al portafoglio in essere
	 */
	private PtfIsr ptfInEssereDelta = new PtfIsr();
	/**
	 * Portafoglio che contiene la somma di ptfInEssere+ptfInEssereDelta
	 */
	private PtfIsr ptfInEssereSomma = new PtfIsr();
	/**
	 * Null until determinaPtfTestPosizioniCritiche assigns it together with the delta and sum
	 * fields below; stampaPtfTestPosizioniCritiche checks for this null.
	 */
	private PtfIsr ptfOrigTestPosizioniCritiche = null;
	private PtfIsr ptfDeltaTestPosizioniCritiche = null;
	private PtfIsr ptfSommaTestPosizioniCritiche = null;
	/**
	 * Null until determinaPtfTestSommaPosizioniCritichePerCreazioneInfoTitoliPosizioniCritiche
	 * assigns it.
	 */
	private PtfIsr ptfTestSommaPosizioniCritichePerCreazioneInfoTitoliPosizioniCritiche = null;
	private PortafoglioTarget ptfTarget = new PortafoglioTarget();
	private PortafoglioTarget ptfTargetBisogni = new PortafoglioTarget();
	private PortafoglioTarget ptfTargetBisogniDeterminato = new PortafoglioTarget();
	private PortafoglioModelloPPE ptfModello = new PortafoglioModelloPPE();
	/**
	 * Numero di controlli che hanno avuto un esito negativo
	 */
	private int numeroControlliInadeguati = 0;
	/**
	 * Increased by one for each default-sell position found in determinaPtfTestPosizioniCritiche
	 * and never reset there, so a second run on the same request adds to the earlier count unless
	 * the setter resets it first.
	 */
	private int numeroTitoliDaAnalizzare = 0;

	/**
	 * Starts from the configured default and is overwritten by determinaSogliaAderenza for the
	 * clients that method handles.
	 */
	private double minAderenza = PPEVariablesI.MIN_ADERENZA.doubleValue();
	/**
	 * Asset allocation del portafoglio old
	 */
	private AssetAllocation assetAllocationPtfOld = null;
	private AssetAllocation assetAllocationPtfTest = null;
	/**
	 * Asset allocation del portafoglio modello
	 */
	private AssetAllocation assetAllocationPtfModello = null;
	/**
	 * Keyed by full code and filled with put, so a second entry for the same code replaces the
	 * first.
	 */
	private Map<String, InfoTitoloPosizioniCritiche> infoTitoliPosizioniCriticheMap = new HashMap<String, InfoTitoloPosizioniCritiche>();
	/**
	 * One list per reason a position is flagged, plus a final list; this class only stores and
	 * returns them.
	 */
	private List<InfoTitoloPosizioniCritiche> //
		listaInfoTitoloPosizioniCriticheDaSegnalareFinale = new ArrayList<InfoTitoloPosizioniCritiche>(),
		listaInfoTitoloPosizioniCriticheDaSegnalarePerRischioMercato = new ArrayList<InfoTitoloPosizioniCritiche>(),
		listaInfoTitoloPosizioniCriticheDaSegnalarePerRischioMercatoGP = new ArrayList<InfoTitoloPosizioniCritiche>(),
		listaInfoTitoloPosizioniCriticheDaSegnalarePerRischioCredito = new ArrayList<InfoTitoloPosizioniCritiche>(),
		listaInfoTitoloPosizioniCriticheDaSegnalarePerRischioCreditoST = new ArrayList<InfoTitoloPosizioniCritiche>(),
		listaInfoTitoloPosizioniCriticheDaSegnalarePerAderenza = new ArrayList<InfoTitoloPosizioniCritiche>(),
		listaInfoTitoloPosizioniCriticheDaSegnalarePerRischioConcentrazione = new ArrayList<InfoTitoloPosizioniCritiche>(),
		listaInfoTitoloPosizioniCriticheDaSegnalarePerEspCon = new ArrayList<InfoTitoloPosizioniCritiche>(),
		listaInfoTitoloPosizioniCriticheDaSegnalarePerRischioConcentrazioneComplessi = new ArrayList<InfoTitoloPosizioniCritiche>(),
		listaInfoTitoloPosizioniCriticheDaSegnalarePerLiquidabilita = new ArrayList<InfoTitoloPosizioniCritiche>(),
		listaInfoTitoloPosizioniCriticheDaSegnalarePerLiquidita = new ArrayList<InfoTitoloPosizioniCritiche>(),
		listaInfoTitoloPosizioniCriticheDaSegnalarePerAssetMixBisogni = new ArrayList<InfoTitoloPosizioniCritiche>();
	/**
	 * Result of the concentration check, null until set from outside.
	 */
	private RisultatoControlloCompleto risContCompConcentrazione = null;
	/**
	 * Result of the liquidity check, null until set from outside.
	 */
	private RisultatoControlloCompleto risContCompLiquidita = null;
	/**
	 * Issuer codes kept out of the concentration check; this class only stores the set.
	 */
	private Set<String> emittentiDaNonConsiderareInControlloConcentrazioneSet = new HashSet<String>();
	/**
	 * Read by both determine methods; for the clients that search constraints, every element is
	 * cast to VincoloEsteso before any test, so a plain Vincolo in the list raises
	 * ClassCastException.
	 */
	private List<Vincolo> vincoli = new ArrayList<Vincolo>();
	private Map<String, Double> propVenMap = new HashMap<String, Double>();
	/**
	 * NaN marks that no earlier adherence was stored; determinaSogliaAderenza works on its own
	 * argument, not on this field.
	 */
	private double aderenzaOld = Double.NaN;

	//clienti che leggono i parametri prodotto dal gestore prodotti specifico del cliente
	private static final boolean clientiNuoviConPosizioniCritiche = //
		Util.isCliente3() || // 
		Util.isCliente10() || //
		Util.isCliente13() || //
		Util.isCliente14() || //
		Util.isCliente18() || //
		Util.isCliente21() || //
		Util.isClienteDemo52();

	/**
	 * Builds the three test portfolios with a nested loop over ptfInEssere and ptfInEssereDelta,
	 * so a position reaches them only when its non-empty full code matches a delta position
	 * ignoring case, and a product lookup for it succeeds. A security present only in the delta is
	 * left out, and one code repeated in the delta produces one entry per repetition. Besides the
	 * portfolios, it updates numeroTitoliDaAnalizzare and infoTitoliPosizioniCriticheMap for
	 * default-sell positions.
	 */
	@SuppressWarnings("deprecation")
	public void determinaPtfTestPosizioniCritiche() throws RiskEngineException {
		// The portfolios are built in locals and stored in the fields only at the end, so an
		// exception partway through leaves the earlier field values in place.
		PtfIsr ptfOrigTestPosizioniCriticheN = new PtfIsr();
		PtfIsr ptfDeltaTestPosizioniCriticheN = new PtfIsr();
		PtfIsr ptfSommaTestPosizioniCriticheN = new PtfIsr();

		SaldoSuitability saldoPtfInEssere;
		SaldoSuitability saldoPtfInEssereDelta;
		SaldoSuitability saldoOrigPtfTest;
		SaldoSuitability saldoDeltaPtfTest;
		SaldoSuitability saldoSommaPtfTest;
		
		String codiceCompleto;
		String codiceCatalogo;

		ParametriProdotto pp;
		InfoCritiche infoCritiche;

		//per ogni titolo in essere presente anche nel ptf delta si calcolano
		//la posizione originale, quella delta e quella somma del ptf test

		for(Object saldoObjectPtf : this.getPtfInEssere().getSaldi()){
			saldoPtfInEssere = (SaldoSuitability) saldoObjectPtf;
			for(Object saldoObjectDelta : this.getPtfInEssereDelta().getSaldi()){
				saldoPtfInEssereDelta = (SaldoSuitability) saldoObjectDelta;
				// Codes come from the current position; the delta side is used only for the match
				// and its ctv.
				codiceCompleto = saldoPtfInEssere.getCodiceCompleto();
				codiceCatalogo = saldoPtfInEssere.getCodiceCatalogo();
				// A null or empty full code never matches, and the comparison ignores case.
				if(
					codiceCompleto != null && !"".equals(codiceCompleto) && //
					codiceCompleto.equalsIgnoreCase(saldoPtfInEssereDelta.getCodiceCompleto())
				){
					pp = null;
					// The static client flag chooses the lookup: the client-specific product
					// manager by full code, or the general manager by catalog code.
					if(clientiNuoviConPosizioniCritiche){
						//estraggo la ParametriProdotto dal gestore prodotti del cliente specifico
						pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(codiceCompleto);
					} else{
						pp = GestoreProdottiPPE.getInstance().getParametriProdotto(codiceCatalogo);
					}
					// Without product parameters the pair is skipped and adds nothing to any of
					// the three portfolios.
					if(pp != null){
						//estraggo le info critiche del titolo
						infoCritiche = InfoCriticheFactory.getInstance().getInfoCritichePPE( //
							this, //
							pp, //
							saldoPtfInEssere //
						);
						//mi basta come primo livello il booleano che mi dice default o meno
						if( //
							infoCritiche.isTitoloVendiDefault() && // 
							saldoPtfInEssere.getCtv() > 0 && //
							Double.isNaN(saldoPtfInEssereDelta.getCtv()) //
						) {
							//determino il ctv delta come la differenza tra target minimo e old
							//cerco sui vincoli esteso, poiche' in questo c'e' il tipo
							double ctvD = 0;
							// ctvD stays 0 unless, for the flagged clients, a constraint with
							// exactly one item, unit EURO, type NEW, attribute ISIN and a value
							// equal to the full code is found; then it becomes the constraint
							// minimum minus the current ctv. Example: ctv 10000 and minimum 0 give
							// ctvD -10000; ctv 10000 and minimum 2500 give -7500.
							if(clientiNuoviConPosizioniCritiche){
								Iterator iteratorVincoli = this.getVincoli().iterator();
								while(iteratorVincoli.hasNext()){
									Vincolo vincolo = (Vincolo)iteratorVincoli.next();
									List<ItemVincolo> items = vincolo.getItems();
									String unita = vincolo.getUnita();
									// Cast done before any filter, so every constraint in the list
									// must be a VincoloEsteso.
									String tipo = ((VincoloEsteso)vincolo).getTipo();

									if( //
										items.size() == 1 && //
										"EURO".equalsIgnoreCase(unita) && //
										"NEW".equalsIgnoreCase(tipo) //
									){
										String attributo = items.get(0).getAttributo();
										if("ISIN".equalsIgnoreCase(attributo) ){
											String valore = items.get(0).getValore();
											if(codiceCompleto.equalsIgnoreCase(valore)){
												// Exact double comparison; when the minimum equals
												// the current ctv, ctvD keeps 0.
												if( //
													saldoPtfInEssere.getCtv() != //
													vincolo.getMin() //
												){
													ctvD = vincolo.getMin() - saldoPtfInEssere.getCtv();
												}
												// Stops at the first constraint that matches the
												// code, even when it left ctvD at 0.
												break;
											}
										}
									}
								}
							}
							// Default-sell branch: the current ctv is positive and the delta ctv
							// is NaN.
							saldoOrigPtfTest = (SaldoSuitability)saldoPtfInEssere.clone();
							saldoDeltaPtfTest = (SaldoSuitability)saldoPtfInEssereDelta.clone();
							// ctvD replaces the NaN delta ctv in the test delta position.
							saldoDeltaPtfTest.setCtv(ctvD);
							// The sum position keeps the current ctv; ctvD is not added to it,
							// unlike in the other branch.
							saldoSommaPtfTest = (SaldoSuitability)saldoPtfInEssere.clone();
							
							// Counted only in the default-sell branch.
							numeroTitoliDaAnalizzare++;
							// The info object is chosen by client: the constructor taking only
							// infoCritiche for these clients, the subclass
							// InfoTitoloPosizioniCritiche10 for cliente10, and for any other
							// client the constructor that also receives the full code.
							if( //
								Util.isCliente0() || //
								Util.isCliente3() || //
								Util.isCliente13() || //
								Util.isCliente14() || //
								Util.isCliente18() || //
								Util.isCliente21() || //
								Util.isClienteDemo52() //
							){
								infoTitoliPosizioniCriticheMap.put( //
									codiceCompleto, //
									new InfoTitoloPosizioniCritiche( //
										infoCritiche //
									) //
								);
							} else if(Util.isCliente10()){
								infoTitoliPosizioniCriticheMap.put( //
									codiceCompleto, //
									new InfoTitoloPosizioniCritiche10( //
										infoCritiche //
									) //
								);
							} else{
								infoTitoliPosizioniCriticheMap.put( //
									codiceCompleto, //
									new InfoTitoloPosizioniCritiche( //
										codiceCompleto, //
										infoCritiche //
									) //
								);
							}
						} else{
							// Branch for positions that are not default sells, have ctv of zero or
							// less, or already carry a delta ctv.
							saldoOrigPtfTest = (SaldoSuitability)saldoPtfInEssere.clone();
							saldoDeltaPtfTest = (SaldoSuitability)saldoPtfInEssereDelta.clone();
							// A NaN delta counts as 0, so the sum equals the current ctv. Example:
							// current 5000 with delta -2000 gives sum 3000; current 5000 with
							// delta NaN gives delta 0 and sum 5000.
							double ctvDelta = Double.isNaN(saldoPtfInEssereDelta.getCtv()) ? 0 : saldoPtfInEssereDelta.getCtv();
							saldoDeltaPtfTest.setCtv(ctvDelta);
							saldoSommaPtfTest = (SaldoSuitability)saldoPtfInEssere.clone();
							saldoSommaPtfTest.setCtv(saldoPtfInEssere.getCtv()+ctvDelta);
						}

						//recupero i dati del titolo
						saldoOrigPtfTest.trovaTitolo();
						// trovaTitolo runs on all three test positions before they are added.
						saldoDeltaPtfTest.trovaTitolo();
						saldoSommaPtfTest.trovaTitolo();
						
						//inserisco in ptf test le tre posizioni delta, ptf e somma
						ptfOrigTestPosizioniCriticheN.add(saldoOrigPtfTest);
						// The three portfolios receive their entries in the same order, one per
						// matched pair.
						ptfDeltaTestPosizioniCriticheN.add(saldoDeltaPtfTest);
						ptfSommaTestPosizioniCriticheN.add(saldoSommaPtfTest);
					}
				}
			}
		}

		//se il ctv del ptf somma e' inferiore all'importo investibile
		//la differenza viene aggiunta sul titolo di liquidita'
		aggiungiAggiornaSaldoTitoloLiquidita(ptfOrigTestPosizioniCriticheN, ptfDeltaTestPosizioniCriticheN, ptfSommaTestPosizioniCriticheN);
		
		// The three fields are replaced together, after the liquidity top-up has run on the
		// locals.
		this.setPtfOrigTestPosizioniCritiche(ptfOrigTestPosizioniCriticheN);
		this.setPtfDeltaTestPosizioniCritiche(ptfDeltaTestPosizioniCriticheN);
		this.setPtfSommaTestPosizioniCritiche(ptfSommaTestPosizioniCriticheN);
	}

	/**
	 * Se il ctv del ptf somma non raggiunge l'importo investibile, aggiunge la differenza
	 * sul titolo di liquidita' configurato: se il titolo e' gia' presente ne aggiorna le
	 * posizioni orig e somma, altrimenti lo inserisce nei tre portafogli.
	 */
	private void aggiungiAggiornaSaldoTitoloLiquidita(PtfIsr ptfOrig, PtfIsr ptfDelta, PtfIsr ptfSomma){
		//leggo l'importo investibile dai parametri del picking
		double importoInvestibile = this.getParametriPicking().getImportoInvestibile();

		// Total ctv of the sum portfolio as returned by GestorePortafogliSE.getCtvPtf.
		double totCtvSomma = GestorePortafogliSE.getCtvPtf(ptfSomma);
		// Clamped at 0: investable 100000 with total 92000 gives diff 8000, while a total of
		// 105000 gives 0 and nothing changes.
		double diff = Math.max(importoInvestibile - totCtvSomma, 0);
		if(diff > 0){
			boolean titoloTrovato = false;
			//il titolo e' scritto senza il rapporto, questo e' il codice del titoloLiquidita
			String codiceTitoloLiquidita = PPEVariablesI.TITOLO_LIQUIDITA_TEST_ADEGUATEZZA_POSIZIONI_CRITICHE.getValue();

			// With no liquidity code configured the method returns and leaves the portfolios
			// untouched.
			if(!StringUtil.isStringNotEmpty(codiceTitoloLiquidita)){
				return;
			}

			// newCtvOld is read only when the liquidity security is found in the original
			// portfolio.
			double oldCtvOld,
				newCtvOld = 0;
			SaldoSuitability saldoOrig, saldoSomma, saldoDelta;
			String codiceCompletoMenoRapporto;
			// Position codes are compared after GestoreTitoli strips the rapporto part, since the
			// configured code has none; only the first match is updated.
			for(Object saldoObjectOrig : ptfOrig.getSaldi()){
				saldoOrig = (SaldoSuitability)saldoObjectOrig;
				codiceCompletoMenoRapporto = //
					GestoreTitoli.getInstance().getCodiceCompletoMenoCodiceRapporto(saldoOrig.getCodiceCompleto());
				if(codiceTitoloLiquidita.equalsIgnoreCase(codiceCompletoMenoRapporto)){
					titoloTrovato = true;
					oldCtvOld = saldoOrig.getCtv();
					// Example: an existing ctv of 2000 with diff 8000 becomes 10000.
					newCtvOld = oldCtvOld + diff;
					saldoOrig.setCtv(newCtvOld);
					saldoOrig.trovaTitolo();
					break;
				}
			}

			// When found, the delta position is only read, never changed.
			if(titoloTrovato){
				// Stays 0 when the liquidity security has no delta position.
				double oldCtvDelta = 0;
				for(Object saldoObjectDelta : ptfDelta.getSaldi()){
					saldoDelta = (SaldoSuitability)saldoObjectDelta;
					codiceCompletoMenoRapporto = //
						GestoreTitoli.getInstance().getCodiceCompletoMenoCodiceRapporto(saldoDelta.getCodiceCompleto());
					if(codiceTitoloLiquidita.equalsIgnoreCase(codiceCompletoMenoRapporto)){
						oldCtvDelta = saldoDelta.getCtv();
						break;
					}
				}
				for(Object saldoObjectSomma : ptfSomma.getSaldi()){
					saldoSomma = (SaldoSuitability)saldoObjectSomma;
					codiceCompletoMenoRapporto = //
						GestoreTitoli.getInstance().getCodiceCompletoMenoCodiceRapporto(saldoSomma.getCodiceCompleto());
					if(codiceTitoloLiquidita.equalsIgnoreCase(codiceCompletoMenoRapporto)){
						// The sum becomes the new original ctv plus the delta ctv. Example: 10000
						// + 500 gives 10500.
						saldoSomma.setCtv(newCtvOld + oldCtvDelta);
						saldoSomma.trovaTitolo();
						break;
					}
				}
			} else{ // titoloTrovato == false
				// When the liquidity security is absent, three new positions are built from the
				// configured code: the original with 0 and the delta and sum with diff as the
				// second constructor argument, each with its own value from getValoreRichiesta.
				double vrOrig = GestorePPEUtils.getValoreRichiesta(codiceTitoloLiquidita, 0, 0);
				SaldoSuitability saldoOrigTitoloLiquidita = new SaldoSuitability(//
					codiceTitoloLiquidita, //
					0d, //
					0d, //
					vrOrig, //
					null, //
					null);//
				saldoOrigTitoloLiquidita.trovaTitolo();

				double vrDelta = GestorePPEUtils.getValoreRichiesta(codiceTitoloLiquidita, diff, 0);
				SaldoSuitability saldoDeltaTitoloLiquidita = new SaldoSuitability(//
					codiceTitoloLiquidita, //
					diff, //
					0d, //
					vrDelta, //
					null, //
					null);//
				saldoDeltaTitoloLiquidita.trovaTitolo();
						
				// Computed with the same arguments as vrDelta.
				double vrSomma = GestorePPEUtils.getValoreRichiesta(codiceTitoloLiquidita, diff, 0);
				SaldoSuitability saldoSommaTitoloLiquidita = new SaldoSuitability(//
					codiceTitoloLiquidita, //
					diff, //
					0d, //
					vrSomma, //
					null, //
					null);//
				saldoSommaTitoloLiquidita.trovaTitolo();
						
				// Added to all three portfolios so the liquidity entry appears in each of them.
				ptfOrig.add(saldoOrigTitoloLiquidita);
				ptfDelta.add(saldoDeltaTitoloLiquidita);
				ptfSomma.add(saldoSommaTitoloLiquidita);
			}
		}
	}
	
	/**
	 * Same pairing, product lookup and default-sell test as determinaPtfTestPosizioniCritiche, but
	 * it fills only one sum portfolio. It changes neither numeroTitoliDaAnalizzare nor
	 * infoTitoliPosizioniCriticheMap, and adds no liquidity position.
	 */
	@SuppressWarnings("deprecation")
	public void determinaPtfTestSommaPosizioniCritichePerCreazioneInfoTitoliPosizioniCritiche() throws RiskEngineException {
		// Built locally and stored in the field only at the end.
		PtfIsr ptfTestSommaPosizioniCritichePerCreazioneInfoTitoliPosizioniCriticheN = new PtfIsr();

		SaldoSuitability saldoPtfInEssere;
		SaldoSuitability saldoPtfInEssereDelta;
		String codiceCompleto;
		String codiceCatalogo;
		ParametriProdotto pp;
		InfoCritiche infoCritiche;
		//per ogni titolo in essere presente anche nel ptf delta si calcola
		//la posizione somma del ptf test

		for(Object saldoObjectPtf : this.getPtfInEssere().getSaldi()){
			saldoPtfInEssere = (SaldoSuitability) saldoObjectPtf;
			for(Object saldoObjectDelta : this.getPtfInEssereDelta().getSaldi()){
				saldoPtfInEssereDelta = (SaldoSuitability) saldoObjectDelta;
				codiceCompleto = saldoPtfInEssere.getCodiceCompleto();
				codiceCatalogo = saldoPtfInEssere.getCodiceCatalogo();
				// A null or empty full code never matches; the match with the delta code ignores
				// case.
				if(
					codiceCompleto != null && !codiceCompleto.equalsIgnoreCase("")&& //
					codiceCompleto.equalsIgnoreCase(saldoPtfInEssereDelta.getCodiceCompleto())
				){
					// Each listed client casts the product-manager singleton to its own subclass,
					// so a singleton of another type raises ClassCastException. Every other client
					// uses the general manager keyed by catalog code.
					if (Util.isClienteDemo52()) {
						GestoreProdottiPPE52 gp = (GestoreProdottiPPE52)GestoreProdottiPPEAbstract.getInstance();
						pp = gp.getParametriProdotto(codiceCompleto);
					} else if(Util.isCliente3()) {
						GestoreProdottiPPE3 gp = (GestoreProdottiPPE3)GestoreProdottiPPEAbstract.getInstance();
						pp = gp.getParametriProdotto(codiceCompleto);
					} else if(Util.isCliente10()) {
						GestoreProdottiPPE10 gp = (GestoreProdottiPPE10)GestoreProdottiPPEAbstract.getInstance();
						pp = gp.getParametriProdotto(codiceCompleto);
					} else if(Util.isCliente13()) {
						GestoreProdottiPPE13 gp = (GestoreProdottiPPE13)GestoreProdottiPPEAbstract.getInstance();
						pp = gp.getParametriProdotto(codiceCompleto);
					} else if(Util.isCliente14()) {
						GestoreProdottiPPE14 gp = (GestoreProdottiPPE14)GestoreProdottiPPEAbstract.getInstance();
						pp = gp.getParametriProdotto(codiceCompleto);
					} else if(Util.isCliente18()) {
						GestoreProdottiPPE18 gp = (GestoreProdottiPPE18)GestoreProdottiPPEAbstract.getInstance();
						pp = gp.getParametriProdotto(codiceCompleto);
					} else if(Util.isCliente21()) {
						GestoreProdottiPPE21 gp = (GestoreProdottiPPE21)GestoreProdottiPPEAbstract.getInstance();
						pp = gp.getParametriProdotto(codiceCompleto);
					} else{
						pp = GestoreProdottiPPE.getInstance().getParametriProdotto(codiceCatalogo);
					}
					// Pairs without product parameters add nothing to the sum portfolio.
					if(pp != null){
						//estraggo le info critiche del titolo
						infoCritiche = InfoCriticheFactory.getInstance().getInfoCritichePPE( //
							this, //
							pp, //
							saldoPtfInEssere //
						);
						// Assigned in both branches below and added to the portfolio whatever the
						// branch.
						SaldoSuitability saldoSommaPtfTest;
						//mi basta come primo livello il booleano che mi dice default o meno
						if( //
							infoCritiche.isTitoloVendiDefault() && // 
							saldoPtfInEssere.getCtv() > 0 && //
							Double.isNaN(saldoPtfInEssereDelta.getCtv()) //
						) {
							//determino il ctv delta come la differenza tra target minimo e old
							//cerco sui vincoli esteso, poiche' in questo c'e' il tipo
							double ctvD = 0;
							// The constraint search runs for these clients, which differ from the
							// static flag used by the other method: cliente3 is left out here.
							if(
								Util.isCliente10() || //
								Util.isCliente13() || //
								Util.isCliente14() || //
								Util.isCliente18() || //
								Util.isCliente21() || //
								Util.isClienteDemo52() //
							){
								// Same rule as in determinaPtfTestPosizioniCritiche: the first
								// single-item EURO, NEW, ISIN constraint on this code sets ctvD to
								// its minimum minus the current ctv.
								Iterator iteratorVincoli = this.getVincoli().iterator();
								while(iteratorVincoli.hasNext()){
									Vincolo vincolo = (Vincolo)iteratorVincoli.next();
									List<ItemVincolo> items = vincolo.getItems();
									String unita = vincolo.getUnita();
									String tipo = ((VincoloEsteso)vincolo).getTipo();

									if( //
										items.size() == 1 && //
										"EURO".equalsIgnoreCase(unita) && //
										"NEW".equalsIgnoreCase(tipo) //
									){
										String attributo = items.get(0).getAttributo();
										if("ISIN".equalsIgnoreCase(attributo) ){
											String valore = items.get(0).getValore();
											if(codiceCompleto.equalsIgnoreCase(valore)){
												if( //
													saldoPtfInEssere.getCtv() != //
													vincolo.getMin() //
												){
													ctvD = vincolo.getMin() - saldoPtfInEssere.getCtv();
												}
												break;
											}
										}
									}
								}
							}
							SaldoSuitability saldoDeltaPtfTest = (SaldoSuitability)saldoPtfInEssereDelta.clone();
							saldoDeltaPtfTest.setCtv(ctvD);
							// In the default-sell branch the sum keeps the current ctv.
							saldoSommaPtfTest = (SaldoSuitability)saldoPtfInEssere.clone();
						} else{
							SaldoSuitability saldoDeltaPtfTest = (SaldoSuitability)saldoPtfInEssereDelta.clone();
							// A NaN delta counts as 0; otherwise the sum is the current ctv plus
							// the delta.
							double ctvDelta = Double.isNaN(saldoPtfInEssereDelta.getCtv()) ? 0 : saldoPtfInEssereDelta.getCtv();
							saldoDeltaPtfTest.setCtv(ctvDelta);
							saldoSommaPtfTest = (SaldoSuitability)saldoPtfInEssere.clone();
							saldoSommaPtfTest.setCtv(saldoPtfInEssere.getCtv() + ctvDelta);
						}

						//inserisco in ptf test la posizione somma
						ptfTestSommaPosizioniCritichePerCreazioneInfoTitoliPosizioniCriticheN.add(saldoSommaPtfTest);
					}
				}
			}
		}

		// Replaces any earlier value of the field.
		this.setPtfTestSommaPosizioniCritichePerCreazioneInfoTitoliPosizioniCritiche(ptfTestSommaPosizioniCritichePerCreazioneInfoTitoliPosizioniCriticheN);
	}

	/**
	 * Sets minAderenza from the earlier adherence passed in; it acts only for cliente6 and
	 * clienteDemo52 and leaves the value unchanged for other clients. For cliente6, a null
	 * argument means adherence 0 and the default band code.
	 */
	public void determinaSogliaAderenza(Double aderenzaOld) throws RiskEngineException {
		if(Util.isCliente6()){
			double ad = aderenzaOld == null ? 0 : aderenzaOld.doubleValue();
			String codice = aderenzaOld == null ? PPEVariablesI.COD_FASCIA_AD_DEFAULT.getValue() : null;
			FasciaAderenza fasciaAd = GestoreAssetAllocationPPE.getInstance().detFasciaAd(this, ad, codice);
			// With no band found, the request fails with a RiskEngineException instead of keeping
			// the earlier minimum.
			if(fasciaAd == null){
				throw new RiskEngineException(//
					LOGGER, //
					1, //
					"Errore nella chiamata di verifica aderenza:  - Controllo preliminare fallito: fascia di aderenza non trovata");
			}
			// With no earlier adherence, the configured threshold is used unless it is -1, which
			// selects the band's yellow threshold.
			if(aderenzaOld == null){
				double soglia = PPEVariablesI.SOGLIA_FASCIA_ZERO_POSIZ_CRIT.doubleValue();
				this.minAderenza = soglia != -1 ? soglia : fasciaAd.getSogliaGialla();
				LOGGER.debug("minAderenza per ptf old vuoto o cc: " + minAderenza);
				return;
			}

			// The band's algorithm code must match one of four configured codes, or a
			// RiskEngineException is thrown.
			String algoritmo = fasciaAd.getAlgoritmoAderenza();
			boolean alg1 = PPEVariablesI.COD_ALG_1_FASCIA_AD.getValue().equalsIgnoreCase(algoritmo);
			boolean alg2 = PPEVariablesI.COD_ALG_2_FASCIA_AD.getValue().equalsIgnoreCase(algoritmo);
			boolean alg3 = PPEVariablesI.COD_ALG_3_FASCIA_AD.getValue().equalsIgnoreCase(algoritmo);
			boolean alg4 = PPEVariablesI.COD_ALG_4_FASCIA_AD.getValue().equalsIgnoreCase(algoritmo);
			if(!alg1 && !alg2 && !alg3 && !alg4) {
				throw new RiskEngineException(//
					LOGGER, //
					1, //
					"Errore nella chiamata di verifica aderenza:  - Controllo preliminare fallito: algoritmo per fascia di aderenza non gestito");
			} else if(alg1){
				LOGGER.debug("Algoritmo Aderenza 1");
				// Algorithm 1 keeps the earlier adherence as the minimum.
				this.minAderenza = aderenzaOld;
			} else if(alg2){
				LOGGER.debug("Algoritmo Aderenza 2");
				// Algorithm 2: the earlier adherence less the band decrement, never under the band
				// threshold. Example: 0.80, decrement 0.10 and threshold 0.75 give max(0.70, 0.75)
				// = 0.75; with threshold 0.90 the result is 0.90, above the earlier value.
				this.minAderenza = Math.max( //
					aderenzaOld.doubleValue() - fasciaAd.getDecremento(), //
					fasciaAd.getSogliaAderenza() //
				);
			} else if(alg3){
				LOGGER.debug("Algoritmo Aderenza 3");
				// Algorithm 3 also caps the result at the earlier adherence. Example: 0.80,
				// decrement 0.10 and threshold 0.90 give min(0.80, 0.90) = 0.80.
				this.minAderenza = Math.min( //
					aderenzaOld.doubleValue(), //
					Math.max( //
						aderenzaOld.doubleValue() - fasciaAd.getDecremento(), //
						fasciaAd.getSogliaAderenza() //
					) //
				);
			} else if(alg4) {
				LOGGER.debug("Algoritmo Aderenza 4");
				// Algorithm 4 uses the same formula as algorithm 2.
				this.minAderenza = Math.max( //
					aderenzaOld.doubleValue() - fasciaAd.getDecremento(), //
					fasciaAd.getSogliaAderenza() //
				);
			}
		} else if(Util.isClienteDemo52()){
			// The demo client always goes back to the configured default.
			this.minAderenza = PPEVariablesI.MIN_ADERENZA.doubleValue();
		}
	}

	/**
	 * Returns the field itself, so changes made by callers affect this request.
	 */
	public Map<String, InfoTitoloPosizioniCritiche> getInfoTitoliPosizioniCriticheMap() {
		return infoTitoliPosizioniCriticheMap;
	}

	/**
	 * Must not be null when determinaPtfTestPosizioniCritiche runs, because the liquidity top-up
	 * reads the investable amount from it.
	 */
	public void setParametriPicking(ParametriPicking parametriPicking) {
		this.parametriPicking = parametriPicking;
	}

	public ParametriPicking getParametriPicking() {
		return parametriPicking;
	}

	public void setPortafoglioPosizioniCritiche(List<TitoloPosizioniCritiche> portafoglioPosizioniCritiche) {
		this.portafoglioPosizioniCritiche = portafoglioPosizioniCritiche;
	}

	public List<TitoloPosizioniCritiche> getPortafoglioPosizioniCritiche() {
		return portafoglioPosizioniCritiche;
	}

	/**
	 * Read by both determine methods as the current portfolio, so it is set before they run.
	 */
	public void setPtfInEssere(PtfIsr ptfInEssere) {
		this.ptfInEssere = ptfInEssere;
	}

	public PtfIsr getPtfInEssere() {
		return ptfInEssere;
	}

	/**
	 * Read by both determine methods as the delta portfolio; positions are matched to ptfInEssere
	 * by full code.
	 */
	public void setPtfInEssereDelta(PtfIsr ptfInEssereDelta) {
		this.ptfInEssereDelta = ptfInEssereDelta;
	}

	public PtfIsr getPtfInEssereDelta() {
		return ptfInEssereDelta;
	}

	public void setPtfTarget(PortafoglioTarget ptfTarget) {
		this.ptfTarget = ptfTarget;
	}

	@Override
	public PortafoglioTarget getPtfTarget() {
		return ptfTarget;
	}

	public void setPtfInEssereSomma(PtfIsr ptfInEssereSomma) {
		this.ptfInEssereSomma = ptfInEssereSomma;
	}

	public PtfIsr getPtfInEssereSomma() {
		return ptfInEssereSomma;
	}

	public void setPtfTargetBisogni(PortafoglioTarget ptfTargetBisogni) {
		this.ptfTargetBisogni = ptfTargetBisogni;
	}

	public PortafoglioTarget getPtfTargetBisogni() {
		return ptfTargetBisogni;
	}

	@Override
	public String getCod() {
		return COD;
	}

	@Override
	public Strategia getStrategiaEffettiva() {
		return null;
	}
	@Override
	public void setStrategiaEffettiva(Strategia strategia) {

	}
	public void setPtfTargetBisogniDeterminato(
			PortafoglioTarget ptfTargetBisogniDeterminato) {
		this.ptfTargetBisogniDeterminato = ptfTargetBisogniDeterminato;
	}

	public PortafoglioTarget getPtfTargetBisogniDeterminato() {
		return ptfTargetBisogniDeterminato;
	}

	@Override
	public PortafoglioModelloPPE getPtfModello() {
		return ptfModello;
	}

	@Override
	public void setPtfModello(PortafoglioModelloPPE ptfModello) {
		this.ptfModello = ptfModello;
	}

	/**
	 * Also assigned by determinaPtfTestPosizioniCritiche, which replaces any value set here.
	 */
	public void setPtfOrigTestPosizioniCritiche(PtfIsr ptfOrigTestPosizioniCritiche) {
		this.ptfOrigTestPosizioniCritiche = ptfOrigTestPosizioniCritiche;
	}

	public PtfIsr getPtfOrigTestPosizioniCritiche() {
		return ptfOrigTestPosizioniCritiche;
	}

	public void setPtfDeltaTestPosizioniCritiche(PtfIsr ptfDeltaTestPosizioniCritiche) {
		this.ptfDeltaTestPosizioniCritiche = ptfDeltaTestPosizioniCritiche;
	}

	public PtfIsr getPtfDeltaTestPosizioniCritiche() {
		return ptfDeltaTestPosizioniCritiche;
	}

	public void setPtfSommaTestPosizioniCritiche(PtfIsr ptfSommaTestPosizioniCritiche) {
		this.ptfSommaTestPosizioniCritiche = ptfSommaTestPosizioniCritiche;
	}

	public PtfIsr getPtfSommaTestPosizioniCritiche() {
		return ptfSommaTestPosizioniCritiche;
	}

	/**
	 * Only stored and returned here; no method of this class changes it.
	 */
	public void setNumeroControlliInadeguati(int numeroControlliInadeguati) {
		this.numeroControlliInadeguati = numeroControlliInadeguati;
	}

	public int getNumeroControlliInadeguati() {
		return numeroControlliInadeguati;
	}

	/**
	 * Allows a reset before determinaPtfTestPosizioniCritiche runs again, because that method only
	 * adds to the count.
	 */
	public void setNumeroTitoliDaAnalizzare(int numeroTitoliDaAnalizzare) {
		this.numeroTitoliDaAnalizzare = numeroTitoliDaAnalizzare;
	}

	public int getNumeroTitoliDaAnalizzare() {
		return numeroTitoliDaAnalizzare;
	}

	/**
	 * A value set here is overwritten by determinaSogliaAderenza for cliente6 and clienteDemo52.
	 */
	public void setMinAderenza(double minAderenza) {
		this.minAderenza = minAderenza;
	}

	public double getMinAderenza() {
		return minAderenza;
	}

	public void setAssetAllocationPtfOld(AssetAllocation assetAllocationPtfOld) {
		this.assetAllocationPtfOld = assetAllocationPtfOld;
	}

	public AssetAllocation getAssetAllocationPtfOld() {
		return assetAllocationPtfOld;
	}

	public void setAssetAllocationPtfModello(
			AssetAllocation assetAllocationPtfModello) {
		this.assetAllocationPtfModello = assetAllocationPtfModello;
	}

	public AssetAllocation getAssetAllocationPtfModello() {
		return assetAllocationPtfModello;
	}

	/**
	 * Despite its generic name, this setter replaces the market-risk list, the same list returned
	 * by getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioMercato.
	 */
	public void setListaInfoTitoloPosizioniCriticheDaSegnalare(
			List<InfoTitoloPosizioniCritiche> //
			listaInfoTitoloPosizioniCriticheDaSegnalarePerRischioMercato) {
				this.listaInfoTitoloPosizioniCriticheDaSegnalarePerRischioMercato = listaInfoTitoloPosizioniCriticheDaSegnalarePerRischioMercato;
			}

	public List<InfoTitoloPosizioniCritiche> getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioMercato() {
		return listaInfoTitoloPosizioniCriticheDaSegnalarePerRischioMercato;
	}

	public void setListaInfoTitoloPosizioniCriticheDaSegnalarePerAderenza(
			List<InfoTitoloPosizioniCritiche> //
			listaInfoTitoloPosizioniCriticheDaSegnalarePerAderenza) {
				this.listaInfoTitoloPosizioniCriticheDaSegnalarePerAderenza = listaInfoTitoloPosizioniCriticheDaSegnalarePerAderenza;
			}

	public List<InfoTitoloPosizioniCritiche> getListaInfoTitoloPosizioniCriticheDaSegnalarePerAderenza() {
		return listaInfoTitoloPosizioniCriticheDaSegnalarePerAderenza;
	}

	public void setListaInfoTitoloPosizioniCriticheDaSegnalarePerEspCon(
			List<InfoTitoloPosizioniCritiche> //
			listaInfoTitoloPosizioniCriticheDaSegnalarePerEspCon) {
				this.listaInfoTitoloPosizioniCriticheDaSegnalarePerEspCon = listaInfoTitoloPosizioniCriticheDaSegnalarePerEspCon;
			}

	public List<InfoTitoloPosizioniCritiche> getListaInfoTitoloPosizioniCriticheDaSegnalarePerEspCon() {
		return listaInfoTitoloPosizioniCriticheDaSegnalarePerEspCon;
	}

	public void setListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioConcentrazione(
			List<InfoTitoloPosizioniCritiche> //
			listaInfoTitoloPosizioniCriticheDaSegnalarePerRischioConcentrazione) {
				this.listaInfoTitoloPosizioniCriticheDaSegnalarePerRischioConcentrazione = listaInfoTitoloPosizioniCriticheDaSegnalarePerRischioConcentrazione;
			}

	public List<InfoTitoloPosizioniCritiche> getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioConcentrazione() {
		return listaInfoTitoloPosizioniCriticheDaSegnalarePerRischioConcentrazione;
	}

	public void setListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioConcentrazioneComplessi(
			List<InfoTitoloPosizioniCritiche> //
			listaInfoTitoloPosizioniCriticheDaSegnalarePerRischioConcentrazioneComplessi) {
				this.listaInfoTitoloPosizioniCriticheDaSegnalarePerRischioConcentrazioneComplessi = listaInfoTitoloPosizioniCriticheDaSegnalarePerRischioConcentrazioneComplessi;
			}

	public List<InfoTitoloPosizioniCritiche> getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioConcentrazioneComplessi() {
		return listaInfoTitoloPosizioniCriticheDaSegnalarePerRischioConcentrazioneComplessi;
	}

	public void setListaInfoTitoloPosizioniCriticheDaSegnalarePerLiquidabilita(
			List<InfoTitoloPosizioniCritiche> //
			listaInfoTitoloPosizioniCriticheDaSegnalarePerLiquidabilita) {
				this.listaInfoTitoloPosizioniCriticheDaSegnalarePerLiquidabilita = listaInfoTitoloPosizioniCriticheDaSegnalarePerLiquidabilita;
			}

	public List<InfoTitoloPosizioniCritiche> getListaInfoTitoloPosizioniCriticheDaSegnalarePerLiquidabilita() {
		return listaInfoTitoloPosizioniCriticheDaSegnalarePerLiquidabilita;
	}

	/**
	 * Replaces the final list.
	 */
	public void setListaInfoTitoloPosizioniCriticheDaSegnalareFinale(
			List<InfoTitoloPosizioniCritiche> //
			listaInfoTitoloPosizioniCriticheDaSegnalareFinale) {
				this.listaInfoTitoloPosizioniCriticheDaSegnalareFinale = listaInfoTitoloPosizioniCriticheDaSegnalareFinale;
			}

	public List<InfoTitoloPosizioniCritiche> getListaInfoTitoloPosizioniCriticheDaSegnalareFinale() {
		return listaInfoTitoloPosizioniCriticheDaSegnalareFinale;
	}

	/**
	 * Also assigned by
	 * determinaPtfTestSommaPosizioniCritichePerCreazioneInfoTitoliPosizioniCritiche, which
	 * replaces any value set here.
	 */
	public void setPtfTestSommaPosizioniCritichePerCreazioneInfoTitoliPosizioniCritiche(
			PtfIsr ptfTestSommaPosizioniCritichePerCreazioneInfoTitoliPosizioniCritiche) {
		this.ptfTestSommaPosizioniCritichePerCreazioneInfoTitoliPosizioniCritiche = ptfTestSommaPosizioniCritichePerCreazioneInfoTitoliPosizioniCritiche;
	}

	public PtfIsr getPtfTestSommaPosizioniCritichePerCreazioneInfoTitoliPosizioniCritiche() {
		return ptfTestSommaPosizioniCritichePerCreazioneInfoTitoliPosizioniCritiche;
	}

	public void setAssetAllocationPtfTest(AssetAllocation assetAllocationPtfTest) {
		this.assetAllocationPtfTest = assetAllocationPtfTest;
	}

	public AssetAllocation getAssetAllocationPtfTest() {
		return assetAllocationPtfTest;
	}

	public void setEmittentiDaNonConsiderareInControlloConcentrazioneSet(
			Set<String> emittentiDaNonConsiderareInControlloConcentrazioneSet) {
		this.emittentiDaNonConsiderareInControlloConcentrazioneSet = emittentiDaNonConsiderareInControlloConcentrazioneSet;
	}

	public Set<String> getEmittentiDaNonConsiderareInControlloConcentrazioneSet() {
		return emittentiDaNonConsiderareInControlloConcentrazioneSet;
	}

	public void setRisContCompConcentrazione(
			RisultatoControlloCompleto risContCompConcentrazione) {
		this.risContCompConcentrazione = risContCompConcentrazione;
	}

	public RisultatoControlloCompleto getRisContCompConcentrazione() {
		return risContCompConcentrazione;
	}

	public List<InfoTitoloPosizioniCritiche> getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioCredito() {
		return listaInfoTitoloPosizioniCriticheDaSegnalarePerRischioCredito;
	}

	public void setListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioCredito(
			List<InfoTitoloPosizioniCritiche> //
				listaInfoTitoloPosizioniCriticheDaSegnalarePerRischioCredito) {
		this.listaInfoTitoloPosizioniCriticheDaSegnalarePerRischioCredito = listaInfoTitoloPosizioniCriticheDaSegnalarePerRischioCredito;
	}

	public List<Vincolo> getVincoli() {
		return vincoli;
	}

	/**
	 * For the clients that search constraints, every element must be a VincoloEsteso.
	 */
	public void setVincoli(List<Vincolo> vincoli) {
		this.vincoli = vincoli;
	}

	public List<InfoTitoloPosizioniCritiche> getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioCreditoST() {
		return listaInfoTitoloPosizioniCriticheDaSegnalarePerRischioCreditoST;
	}

	public void setListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioCreditoST(
			List<InfoTitoloPosizioniCritiche> //
				listaInfoTitoloPosizioniCriticheDaSegnalarePerRischioCreditoST) {
		this.listaInfoTitoloPosizioniCriticheDaSegnalarePerRischioCreditoST = listaInfoTitoloPosizioniCriticheDaSegnalarePerRischioCreditoST;
	}

	public Map<String, Double> getPropVenMap() {
		return propVenMap;
	}

	public void setPropVenMap(Map<String, Double> propVenMap) {
		this.propVenMap = propVenMap;
	}

	public RisultatoControlloCompleto getRisContCompLiquidita() {
		return risContCompLiquidita;
	}

	public void setRisContCompLiquidita(
			RisultatoControlloCompleto risContCompLiquidita) {
		this.risContCompLiquidita = risContCompLiquidita;
	}

	public List<InfoTitoloPosizioniCritiche> getListaInfoTitoloPosizioniCriticheDaSegnalarePerLiquidita() {
		return listaInfoTitoloPosizioniCriticheDaSegnalarePerLiquidita;
	}

	public void setListaInfoTitoloPosizioniCriticheDaSegnalarePerLiquidita(
			List<InfoTitoloPosizioniCritiche> //
				listaInfoTitoloPosizioniCriticheDaSegnalarePerLiquidita) {
		this.listaInfoTitoloPosizioniCriticheDaSegnalarePerLiquidita = listaInfoTitoloPosizioniCriticheDaSegnalarePerLiquidita;
	}

	public List<InfoTitoloPosizioniCritiche> getListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioMercatoGP() {
		return listaInfoTitoloPosizioniCriticheDaSegnalarePerRischioMercatoGP;
	}

	public void setListaInfoTitoloPosizioniCriticheDaSegnalarePerRischioMercatoGP(
			List<InfoTitoloPosizioniCritiche> //
				listaInfoTitoloPosizioniCriticheDaSegnalarePerRischioMercatoGP) {
		this.listaInfoTitoloPosizioniCriticheDaSegnalarePerRischioMercatoGP = listaInfoTitoloPosizioniCriticheDaSegnalarePerRischioMercatoGP;
	}

	public List<InfoTitoloPosizioniCritiche> getListaInfoTitoloPosizioniCriticheDaSegnalarePerAssetMixBisogni() {
		return listaInfoTitoloPosizioniCriticheDaSegnalarePerAssetMixBisogni;
	}

	public void setListaInfoTitoloPosizioniCriticheDaSegnalarePerAssetMixBisogni(
			List<InfoTitoloPosizioniCritiche> //
				listaInfoTitoloPosizioniCriticheDaSegnalarePerAssetMixBisogni) {
		this.listaInfoTitoloPosizioniCriticheDaSegnalarePerAssetMixBisogni = listaInfoTitoloPosizioniCriticheDaSegnalarePerAssetMixBisogni;
	}

	/**
	 * NaN until set.
	 */
	public double getAderenzaOld() {
		return aderenzaOld;
	}

	public void setAderenzaOld(double aderenzaOld) {
		this.aderenzaOld = aderenzaOld;
	}
	
	/**
	 * Logs the three test portfolios only when debug logging is enabled and all three have been
	 * built, that is, after determinaPtfTestPosizioniCritiche has run.
	 */
	public void stampaPtfTestPosizioniCritiche() {
		if(!LOGGER.isDebugEnabled()){
			return;
		}
		
		if(
			getPtfOrigTestPosizioniCritiche() == null || //
			getPtfDeltaTestPosizioniCritiche() == null || //
			getPtfSommaTestPosizioniCritiche() == null //
		){
			return;
		}

		LOGGER.debug("Ptf Orig: ");
		GestorePortafogliSE.stampa(getPtfOrigTestPosizioniCritiche());
		LOGGER.debug("Ptf Delta: ");
		GestorePortafogliSE.stampa(getPtfDeltaTestPosizioniCritiche());
		LOGGER.debug("Ptf Finale: ");
		GestorePortafogliSE.stampa(getPtfSommaTestPosizioniCritiche());
	}
}
