package eltavan.riskEngine.ppe.supplier;

import it.eltavan.paaengine.logic.GestoreAderenza;
import it.eltavan.paaengine.logic.Util;
import it.eltavan.paaengine.model.impl.AssetAllocation;
import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.ppe.gestori.GestoreTitoli9;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.InfoTitoloPPE;
import eltavan.riskEngine.ppe.model.ItemVincolo;
import eltavan.riskEngine.ppe.model.OrizzonteTemporale;
import eltavan.riskEngine.ppe.model.PortafoglioModelloPPE;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.model.Vincolo;
import eltavan.riskEngine.suitabilityEngine.model.HPBucket;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.BucketI;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.utility.RiskEngineException;

public class GestorePPEUtils {

	/**
	 * Decides whether the candidate titles can cover the request's constraints (vincoli). A null
	 * or empty constraint list always gives true. Elements of listaTitoli are cast to TitoloPPE,
	 * so any other TitoloType throws ClassCastException.
	 */
	public static boolean isAlmenoUnTitoloPerOgniVincoloInRichiestaInListaTitoli(Richiesta51 richiesta51, List <? extends TitoloType> listaTitoli){

		// The lenient branch runs only when not Cliente0 and the picking flag is off. Otherwise
		// the strict branch below applies, where every constraint must be met.
		if (!Util.isCliente0() && !PPEVariablesI.PICKING_ALMENO_UN_TITOLO_PER_OGNI_VINCOLO_IN_RICHIESTA_IN_LISTA_TITOLI.booleanValue()) {
			boolean isAlmenoUnTitoloPerOgniVincoloInRichiestaInListaTitoli = false;
			List<Vincolo> listaVincoliInRichiesta = richiesta51.getVincoli();
			gestisciVincoliInRichiestaPerTitoliInScadenzaRinnovoPO(richiesta51);
			if (listaVincoliInRichiesta != null && ! listaVincoliInRichiesta.isEmpty()) {
				ListIterator<Vincolo> listaVincoliInRichiestaIterator = listaVincoliInRichiesta.listIterator();
				Map<String,InfoTitoloPPE> 	infoTitoliMap = richiesta51.getInfoTitoliMap();
				while (listaVincoliInRichiestaIterator.hasNext()) {
					Vincolo vincolo = listaVincoliInRichiestaIterator.next();
					double minimo = vincolo.getMin();
					double massimo = vincolo.getMax();
					if (minimo == 0 && massimo == 0) {
						// The lenient result becomes true once any constraint is 0/0, and nothing
						// later resets it. A single 0/0 constraint therefore makes the method
						// return true even when no title matches.
						isAlmenoUnTitoloPerOgniVincoloInRichiestaInListaTitoli = true;
						continue;
					}
					List<ItemVincolo> listaItemsVincolo = vincolo.getItems();  
					if (listaItemsVincolo != null) {
						ListIterator<ItemVincolo> listaItemsVincoloIterator = listaItemsVincolo.listIterator();
						while (listaItemsVincoloIterator.hasNext()) {
							ItemVincolo itemVincolo = listaItemsVincoloIterator.next();
							String attributo = itemVincolo.getAttributo();
							String valore = itemVincolo.getValore();
							// An item whose attribute is null, blank or exactly "ISIN"
							// (case-sensitive) is matched against the title code. "isin" in lower
							// case takes the attribute path instead.
							if (attributo == null || "ISIN".equals(attributo) || attributo.trim().length() == 0) { // caso di vincoli che agiscono sui singoli titoli
								ListIterator<? extends TitoloType> listaTitoliIterator = listaTitoli.listIterator();
								while (listaTitoliIterator.hasNext()) {
									TitoloPPE titoloPPE = (TitoloPPE)listaTitoliIterator.next();
									if ( (titoloPPE.getCodice() != null) && (titoloPPE.getCodice().trim().length() != 0) && (titoloPPE.getCodice().equalsIgnoreCase(valore))) {
										// The lenient branch stops at the first matching title of
										// any constraint, without checking the remaining
										// constraints.
										return true;
									}
								}
							} else {
								if ( (attributo != null) && (attributo.trim().length() != 0) && (attributo != null) && (!"ISIN".equals(attributo)) ) {
									if (valore != null && valore.trim().length() != 0) {
										// caso di vincoli che agiscono sugli attributi del titolo
										ListIterator<? extends TitoloType> listaTitoliIterator = listaTitoli.listIterator();
										while (listaTitoliIterator.hasNext()) {
											TitoloPPE titoloPPE = (TitoloPPE)listaTitoliIterator.next();
											if (titoloPPE.getCodice() != null && titoloPPE.getCodice().trim().length() != 0) {
												String codiceTitolo = titoloPPE.getCodice();
												InfoTitoloPPE infoTitoloPPE = infoTitoliMap.get(codiceTitolo);
												if ((infoTitoloPPE.isTitoloInMantengo())) {
													return true;
												}
											}
										}
									}
								}
							}
						}
					}
				}
			} else {
				// Se non ci sono vincoli
				// allora il titolo e' sempre acquistabile
				return true;
			}	
			return 	isAlmenoUnTitoloPerOgniVincoloInRichiestaInListaTitoli;
		} else {
			boolean isAlmenoUnTitoloPerOgniVincoloInRichiestaInListaTitoli = false; 
			List<Vincolo> listaVincoliInRichiesta = richiesta51.getVincoli();
			gestisciVincoliInRichiestaPerTitoliInScadenzaRinnovoPO(richiesta51);
			if (listaVincoliInRichiesta != null && ! listaVincoliInRichiesta.isEmpty()) {
				ListIterator<Vincolo> listaVincoliInRichiestaIterator = listaVincoliInRichiesta.listIterator();
				Map<String,InfoTitoloPPE> 	infoTitoliMap = richiesta51.getInfoTitoliMap();
				// Each constraint is AND-ed with the others, and the items inside one constraint
				// are OR-ed. The loop stops at the first constraint left unsatisfied.
				boolean isAlmenoUnTitoloPerVincolo = true; // resta true finche' ogni vincolo esaminato
				// e' soddisfatto da almeno un titolo
				while (listaVincoliInRichiestaIterator.hasNext() && isAlmenoUnTitoloPerVincolo) {
					// Starts each constraint as unsatisfied. If getItems() returns null, it stays
					// false, the outer loop ends and the method returns false through the final
					// return.
					isAlmenoUnTitoloPerVincolo = false;
					Vincolo vincolo = listaVincoliInRichiestaIterator.next();
					double minimo = vincolo.getMin();
					double massimo = vincolo.getMax();
					// A 0/0 constraint needs no title, so it counts as satisfied and its items are
					// not read.
					if (minimo == 0 && massimo == 0) {
						isAlmenoUnTitoloPerOgniVincoloInRichiestaInListaTitoli = true;
						isAlmenoUnTitoloPerVincolo = true;
						continue;
					}
					List<ItemVincolo> listaItemsVincolo = vincolo.getItems();  
					if (listaItemsVincolo != null) {
						ListIterator<ItemVincolo> listaItemsVincoloIterator = listaItemsVincolo.listIterator();
						while (listaItemsVincoloIterator.hasNext()) {
							// Cleared for every item. Only the assignment after the item loop
							// decides what this constraint contributes.
							isAlmenoUnTitoloPerOgniVincoloInRichiestaInListaTitoli = false;
							ItemVincolo itemVincolo = listaItemsVincoloIterator.next();
							String attributo = itemVincolo.getAttributo();
							String valore = itemVincolo.getValore();
							if (attributo == null || "ISIN".equals(attributo) || attributo.trim().length() == 0) { // caso di vincoli che agiscono sui singoli titoli
								ListIterator<? extends TitoloType> listaTitoliIterator = listaTitoli.listIterator();
								while (listaTitoliIterator.hasNext()) {
									final TitoloPPE titoloPPE = (TitoloPPE)listaTitoliIterator.next();
									// With minimo 0, any title satisfies the item, but only if
									// listaTitoli is non-empty. With an empty list the constraint
									// fails.
									if (minimo == 0 ||
											((titoloPPE.getCodice() != null) && (titoloPPE.getCodice().trim().length() != 0) && (titoloPPE.getCodice().equalsIgnoreCase(valore)))) {
										isAlmenoUnTitoloPerVincolo = true;
										break;
									}
								}
								if (isAlmenoUnTitoloPerVincolo) {
									// se un titolo soddisfa il vincolo (e.g. ISIN), allora non occorre
									// fare ulteriori controlli
									break;
								}
							} else {
								if ( (attributo != null) && (attributo.trim().length() != 0) && (!"ISIN".equals(attributo)) ) {
									// An attribute item with a null or blank valore is skipped, so
									// it can never satisfy the constraint.
									if (valore != null && valore.trim().length() != 0) {
										// caso di vincoli che agiscono sugli attributi del titolo
										ListIterator<? extends TitoloType> listaTitoliIterator = listaTitoli.listIterator();
										while (listaTitoliIterator.hasNext()) {
											final TitoloPPE titoloPPE = (TitoloPPE)listaTitoliIterator.next();
											String codiceTitolo = titoloPPE.getCodice();
											if (codiceTitolo != null && codiceTitolo.trim().length() != 0) {
												// A title with no entry in infoTitoliMap cannot
												// satisfy an attribute item unless minimo is 0.
												final InfoTitoloPPE infoTitoloPPE = (InfoTitoloPPE)infoTitoliMap.get(codiceTitolo);
												if ((minimo == 0) ||
														(infoTitoloPPE != null &&
														(infoTitoloPPE.getTitoloPPE().getParametriProdottoTitolo().isSelectable(attributo, valore)))) {
													isAlmenoUnTitoloPerVincolo = true;
													break;
												}		
											}
										}	
										if (isAlmenoUnTitoloPerVincolo) {
											// se un titolo soddisfa il vincolo, allora non occorre
											// fare ulteriori controlli
											break;
										}
									}
								}
							}
						}
						// Also reached when the item list is non-null but empty, so a constraint
						// with zero items makes the whole check false.
						if (!isAlmenoUnTitoloPerVincolo) {
							// nessun titolo soddisfa il vincolo
							return false;
						}  
					}
					isAlmenoUnTitoloPerOgniVincoloInRichiestaInListaTitoli = isAlmenoUnTitoloPerVincolo;
				}
			} else {
				// Se non ci sono vincoli
				// allora il titolo e' sempre acquistabile
				return true;
			}	
			return isAlmenoUnTitoloPerOgniVincoloInRichiestaInListaTitoli;

		}		
	}

	/**
	 * Inclusive range check: the bounds CLASSE_RISCHIO_1 and CLASSE_RISCHIO_4 themselves are
	 * admissible.
	 */
	public static boolean isRischioAmmissibile(int rischio) {
		boolean isRischioAmmissibile = false;
		if  (rischio >= PPEVariablesI.CLASSE_RISCHIO_1.intValue() &&
			 rischio <= PPEVariablesI.CLASSE_RISCHIO_4.intValue()) {
			    isRischioAmmissibile = true;
			} 
		return isRischioAmmissibile;
	}

	/**
	 * Inclusive range check from MODELLO_SERVIZIO_1 to MODELLO_SERVIZIO_16.
	 */
	public static boolean isModelloServizioAmmissibile(int modelloServizio){
		boolean isModelloServizioAmmissibile = false;  
		isModelloServizioAmmissibile =   modelloServizio >= PPEVariablesI.MODELLO_SERVIZIO_1.intValue() &&
		       											 modelloServizio <= PPEVariablesI.MODELLO_SERVIZIO_16.intValue();
		return isModelloServizioAmmissibile;
	}

	/**
	 * Stores adherence multiplied by 100 (0.85 becomes 85) and always stores a TEV of 0.
	 * getPtfPicking() must be a PtfIsr, or the cast throws.
	 */
	public static void calcolaDiagnostici(Richiesta51 richiesta51) throws RiskEngineException {
		PortafoglioModelloPPE ptfModello = richiesta51.getPtfModello();
		AssetAllocation assetAllocationPicking = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtf((PtfIsr)richiesta51.getPtfPicking());
		AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtfModello(ptfModello);
		double nuovaAderenza = GestoreAssetAllocationPPE.getInstance().getAderenza51(richiesta51, assetAllocationPicking, assetAllocationPtfModello, 2);
		double nuovaAderenzaConMatriceIdentita = 0;
		richiesta51.setTev(nuovaAderenzaConMatriceIdentita * 100);
		richiesta51.setAderenza(nuovaAderenza * 100);
	}

	/**
	 * Unlike the other variants, this one stores the adherence from getAderenza8 without the ×100
	 * scaling. Both TEV fields are always 0.
	 */
	public static void calcolaDiagnostici8(Richiesta51 richiesta51) throws RiskEngineException {
		PortafoglioModelloPPE ptfModello = richiesta51.getPtfModello();
		AssetAllocation assetAllocationPicking = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtf((PtfIsr)richiesta51.getPtfPicking());
		AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtfModello(ptfModello);
		double nuovaAderenza = GestoreAssetAllocationPPE.getInstance().getAderenza8(richiesta51, assetAllocationPicking, assetAllocationPtfModello);
		double nuovaAderenzaConMatriceIdentita = 0;
		double nuovaAderenzaConMatriceVarCov = 0;
		richiesta51.setTevMatriceVarCov(nuovaAderenzaConMatriceVarCov);		
        richiesta51.setTevMatriceIdentita(nuovaAderenzaConMatriceIdentita);
		richiesta51.setAderenza(nuovaAderenza);
	}

	/**
	 * Adherence is computed on the picking portfolio with liquidity balances removed. The
	 * alignment index still uses the full portfolio. GestoreTitoliAbstract's instance must be a
	 * GestoreTitoli9, or the cast throws.
	 */
	public static void calcolaDiagnostici9(Richiesta51 richiesta51) throws RiskEngineException {
		PortafoglioModelloPPE ptfModello = richiesta51.getPtfModello();
		// Stays true when there are no balances at all, so an empty portfolio also gets an
		// alignment index of 0.
		boolean allLiq = true;
		PtfIsr ptfPickNoLiq = new PtfIsr();
		Iterator iterator = richiesta51.getPtfPicking().getSaldi().iterator();
		while (iterator.hasNext()) {
			SaldoSuitability saldo = (SaldoSuitability) iterator.next();
			if (!((GestoreTitoli9)GestoreTitoliAbstract.getInstance()).isLiquidita(saldo.getCodiceCompleto())) {
				allLiq = false;
				ptfPickNoLiq.add(saldo);
			}
		}
		AssetAllocation assetAllocationPickingOrig = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtf((PtfIsr)richiesta51.getPtfPicking());
		AssetAllocation assetAllocationPicking = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtf(ptfPickNoLiq);
		AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtfModello(ptfModello);
		double nuovaAderenza = GestoreAssetAllocationPPE.getInstance().getAderenza51(richiesta51, assetAllocationPicking, assetAllocationPtfModello, 2);
		double nuovaAderenzaConMatriceIdentita = 0;
		double nuovaAderenzaConMatriceVarCov = 0;
		
		// indice di allineamento calcolato solo se il portafoglio non e' composto di sola liquidita'
		double ia = !allLiq ? GestoreAderenza.getInstance().getIndiceAllineamento(assetAllocationPickingOrig, assetAllocationPtfModello) : 0. ;
		richiesta51.setTev(nuovaAderenzaConMatriceIdentita * 100);
		richiesta51.setTevMatriceVarCov(nuovaAderenzaConMatriceVarCov);		
        richiesta51.setTevMatriceIdentita(nuovaAderenzaConMatriceIdentita);
		richiesta51.setAderenza(nuovaAderenza * 100);
		richiesta51.setIndiceAllineamento(ia);
	}
	
	public static void calcolaDiagnostici10(Richiesta51 richiesta51) throws RiskEngineException {
		PortafoglioModelloPPE ptfModello = richiesta51.getPtfModello();
		AssetAllocation assetAllocationPicking = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtf((PtfIsr)richiesta51.getPtfPicking());
		AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtfModello(ptfModello);
		double nuovaAderenza = GestoreAssetAllocationPPE.getInstance().getAderenza51(richiesta51, assetAllocationPicking, assetAllocationPtfModello, 2);
		double nuovaAderenzaConMatriceIdentita = 0;
		double nuovaAderenzaConMatriceVarCov = 0;
		richiesta51.setTev(nuovaAderenzaConMatriceIdentita * 100);
		richiesta51.setTevMatriceVarCov(nuovaAderenzaConMatriceVarCov);		
        richiesta51.setTevMatriceIdentita(nuovaAderenzaConMatriceIdentita);
		richiesta51.setAderenza(nuovaAderenza * 100);
	}

	@Deprecated
	public static void calcolaDiagnostici52(Richiesta51 richiesta51) throws RiskEngineException {
		PortafoglioModelloPPE ptfModello = richiesta51.getPtfModello();
		AssetAllocation assetAllocationPicking = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtf((PtfIsr)richiesta51.getPtfPicking());
		AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtfModello(ptfModello);
		double nuovaAderenza = GestoreAssetAllocationPPE.getInstance().getAderenza51(richiesta51, assetAllocationPicking, assetAllocationPtfModello, 2);
		double nuovaAderenzaConMatriceIdentita = 0;
		double nuovaAderenzaConMatriceVarCov = 0;
		richiesta51.setTev(nuovaAderenzaConMatriceIdentita * 100);
		richiesta51.setTevMatriceVarCov(nuovaAderenzaConMatriceVarCov);		
        richiesta51.setTevMatriceIdentita(nuovaAderenzaConMatriceIdentita);
		richiesta51.setAderenza(nuovaAderenza * 100);
	}

	public static void calcolaDiagnosticiCorretta(Richiesta51 richiesta51) throws RiskEngineException {
		PortafoglioModelloPPE ptfModello = richiesta51.getPtfModello();
		// Both asset allocations come from GestoreAssetAllocationPPEAbstract, while the adherence
		// itself is computed by GestoreAssetAllocationPPE.
		AssetAllocation assetAllocationPicking = GestoreAssetAllocationPPEAbstract.getInstance().creaAssetAllocationPAAPerPtf((PtfIsr)richiesta51.getPtfPicking());
		AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPEAbstract.getInstance().creaAssetAllocationPAAPerPtfModello(ptfModello);
		double nuovaAderenza = GestoreAssetAllocationPPE.getInstance().getAderenza51(richiesta51, assetAllocationPicking, assetAllocationPtfModello, 2);
		double nuovaAderenzaConMatriceIdentita = 0;
		double nuovaAderenzaConMatriceVarCov = 0;
		richiesta51.setTev(nuovaAderenzaConMatriceIdentita * 100);
		richiesta51.setTevMatriceVarCov(nuovaAderenzaConMatriceVarCov);		
        richiesta51.setTevMatriceIdentita(nuovaAderenzaConMatriceIdentita);
		richiesta51.setAderenza(nuovaAderenza * 100);
	}

	public static void calcolaDiagnostici2(Richiesta51 richiesta51) throws RiskEngineException {
		PortafoglioModelloPPE ptfModello = richiesta51.getPtfModello();
		AssetAllocation assetAllocationPicking = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtf((PtfIsr)richiesta51.getPtfPicking());
		AssetAllocation assetAllocationPtfModello = GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtfModello(ptfModello);
		double nuovaAderenza = GestoreAssetAllocationPPE.getInstance().getAderenza51(richiesta51, assetAllocationPicking, assetAllocationPtfModello, 2);
		double nuovaAderenzaConMatriceIdentita = 0;
		double nuovaAderenzaConMatriceVarCov = 0;
		richiesta51.setTev(nuovaAderenzaConMatriceIdentita * 100);
		richiesta51.setTevMatriceVarCov(nuovaAderenzaConMatriceVarCov);		
        richiesta51.setTevMatriceIdentita(nuovaAderenzaConMatriceIdentita);
		richiesta51.setAderenza(nuovaAderenza * 100);
	}

	/**
	 * True when no horizon in the list has a smaller max. Ties count as minimum, so with maxes 3
	 * and 3 both qualify. A null horizon or a null list also returns true.
	 */
	private static boolean isMin(OrizzonteTemporale orizzonteTemporale, List<OrizzonteTemporale> listOrizzontiTemporali) {
		boolean isMin = true; 
		if ((orizzonteTemporale != null) && (listOrizzontiTemporali != null)) {
			ListIterator<OrizzonteTemporale> listIteratorOrizzontiTemporali = listOrizzontiTemporali.listIterator(); 
			while (listIteratorOrizzontiTemporali.hasNext()) {
				OrizzonteTemporale ot = (OrizzonteTemporale) listIteratorOrizzontiTemporali.next();
				if (orizzonteTemporale.getMax() > ot.getMax()) {
					isMin = false;
					break;
				}
			}
		}
		return isMin;
	}

	/**
	 * Mutates the argument: every horizon copied into the result is removed from
	 * listOrizzontiTemporali through the iterator. isMin compares against the list as already
	 * shrunk. With maxes [5, 3, 7], 5 stays, 3 is moved, then 7 stays; the caller's list ends up
	 * holding [5, 7] and the result is [3].
	 */
	public static List<OrizzonteTemporale> ordinaListaOrizzontiTemporali(List<OrizzonteTemporale> listOrizzontiTemporali) { 
		List<OrizzonteTemporale> listaOrdinataOrizzontiTemporali = new ArrayList<OrizzonteTemporale>();
		ListIterator<OrizzonteTemporale> listIteratorOrizzontiTemporali = listOrizzontiTemporali.listIterator(); 
		while (listIteratorOrizzontiTemporali.hasNext()) {
			OrizzonteTemporale ot = (OrizzonteTemporale) listIteratorOrizzontiTemporali.next();
			if (isMin(ot, listOrizzontiTemporali)) {
				listaOrdinataOrizzontiTemporali.add(ot);
				listIteratorOrizzontiTemporali.remove();
			} 
		}
		return listaOrdinataOrizzontiTemporali;
	}

	/**
	 * Returns the 1-based position of the first bucket whose range (min, max] contains
	 * hpPrevalente, or -1 if none does. With buckets (0,3] and (3,5], a value of 3 gives 1, 3.5
	 * gives 2, and 0 or 6 give -1. The list is walked in its given order.
	 */
	public static int getOrizzonteTemporale(double hpPrevalente, List<HPBucket> listHPBucket) {
		final int ORIZZONTE_TEMPORALE_NON_VALORIZZATO = -1;  
		int orizzonteTemporale = ORIZZONTE_TEMPORALE_NON_VALORIZZATO; 
		ListIterator<HPBucket> listIteratorHPBucket = listHPBucket.listIterator();
		// protezione sull'indice rispetto alla dimensione della lista
		int i = 1; 
		while (listIteratorHPBucket.hasNext() && i <= listHPBucket.size()) {
			HPBucket HPbucket = (HPBucket) listIteratorHPBucket.next();
			BucketI bucket = GestoreSuitability.getInstance().getOrizzonteTemporalePerHPBucket(HPbucket);
			double min = bucket.getMinimo();
			double max = bucket.getMassimo();
			if (hpPrevalente > min && hpPrevalente <= max) {
				orizzonteTemporale = i;
				break;
			}
			i++;
		}
		return orizzonteTemporale;
	}

	private static  List<OrizzonteTemporale> getListaOrizzontiTemporaliNonInizializzati(Richiesta51 richiesta51) {
		return getListaOrizzontiTemporaliNonInizializzati(GestoreSuitability.getInstance().getParametri(richiesta51.getParametriPicking().getBancaRete()).getOrizzontiTemporali());
	}

	private static  List<OrizzonteTemporale> getListaOrizzontiTemporaliNonInizializzati(Richiesta54 richiesta54) {
		return getListaOrizzontiTemporaliNonInizializzati(GestoreSuitability.getInstance().getParametri(richiesta54.getParametriPicking().getBancaRete()).getOrizzontiTemporali());
	}

	/**
	 * Builds one horizon per bucket, in bucket order. Code and max are copied from the bucket and
	 * the percentage starts at 0; no minimum is set.
	 */
	private static  List<OrizzonteTemporale> getListaOrizzontiTemporaliNonInizializzati(List<BucketI> listaBucketOrizzontiTemporali) {
		List<OrizzonteTemporale> listOrizzontiTemporali = new ArrayList<OrizzonteTemporale>(); 
		ListIterator<BucketI> iteratoreBucketOrizzontiTemporali = listaBucketOrizzontiTemporali.listIterator();
		while (iteratoreBucketOrizzontiTemporali.hasNext()) {
			BucketI bucket = (BucketI)iteratoreBucketOrizzontiTemporali.next();
			OrizzonteTemporale orizzonteTemporale = new OrizzonteTemporale();
			orizzonteTemporale.setCodice(bucket.getCodice());
			orizzonteTemporale.setPercentuale(0.);
			orizzonteTemporale.setMax(bucket.getMassimo());
			listOrizzontiTemporali.add(orizzonteTemporale);
		}
		return listOrizzontiTemporali;
	}
	
}
