package eltavan.riskEngine.ppe.supplier;
import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.paaengine.pickingEngine.model.VincoloType;
import it.eltavan.utility.engines.EngineUtils;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.AssetAllocationItem;
import eltavan.riskEngine.ppe.model.InfoTitoloPPE;
import eltavan.riskEngine.ppe.model.PortafoglioTarget;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.model.VincoloPPE;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.ComplessitaTitoloI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo6;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.SogliaConcentrazioneComplessiKeyI;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloRischioConcentrazioneComplessi;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloRischioConcentrazioneComplessi6;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.utility.RiskEngineException;

public class GestorePPEUtils {

	private static final Logger logger = Logger.getLogger(GestorePPEUtils.class);

	
	/**
	 * Adds one constraint per need area of the target model to the converted input constraints. As
	 * side effects it fills the mantengo per area and the set of areas to ignore in richiesta51.
	 */
	public static List<VincoloPPE> caricaVincoliPerPtfModelloInBisogni(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli, List<? extends VincoloType> listaVincoli) throws RiskEngineException {
				
		List<VincoloPPE> listaVincoliPPE = convertiListaVincoli(listaVincoli);
		
		//determino componente mantengo per ogni sua area di bisogno
		determinaComponenteMantengoPerBisogni(richiesta51, listaTitoli);
		
		PortafoglioTarget ptfTargetBisogni = richiesta51.getPtfTargetBisogniDeterminato();

		// The mantengo per area has already been written into richiesta51 even when this early
		// return leaves only the converted constraints.
		if(ptfTargetBisogni==null || ptfTargetBisogni.getAssetAllocationItems().size()==0) {
			return listaVincoliPPE;
		}

		Vector listaCodiciBisogni = (Vector)PPEVariablesI.CODICI_AREE_BISOGNI.getVectorValues();
		int nBisogni = listaCodiciBisogni.size();
		
		//tolleranza sui vincoli di bisogno
		double tolleranza = Math.max(Math.min( PPEVariablesI.TOLLERANZA_BISOGNI.doubleValue() * 
				PPEVariablesI.FATTORE_CORRETTIVO_TOLLERANZA_BISOGNI.doubleValue() / richiesta51.getImportoInvestibileOriginale(), 1.0) , 0.0);
		
		//creo mappa che associa ad ogni bisogno la componente di mantengo
		HashMap<String, Double> mantengoPerBisogno = new HashMap<String, Double>();
		
		//creo mappa di utilita' per associare ad ogni bisogno il relativo vincolo in richiesta
		
		HashMap<String, AssetAllocationItem> mappaBisogni = new HashMap<String, AssetAllocationItem>();

		//determina bisogni da non considerare
		richiesta51.setBisogniDaNonConsiderareSet(GestorePortafogliBisogno.getInstance().determinaBisogniDaNonConsiderare());
		Set<String> bisogniDaNonConsiderareSet = richiesta51.getBisogniDaNonConsiderareSet();
		
		//associo ad ogni bisogno il relativo item del modello (peso 0 se il bisogno non e' nel modello)
		for(int i=0; i<nBisogni; i++) {
			
			String codiceBisogno = (String)listaCodiciBisogni.get(i);

			boolean bisognoTrovato = false;
			ListIterator iterator = ptfTargetBisogni.getAssetAllocationItems().listIterator();
			while(iterator.hasNext()) {
				AssetAllocationItem assetAllocationItem = (AssetAllocationItem) iterator.next();
				if(assetAllocationItem.getCodice().equalsIgnoreCase(codiceBisogno)) {
					mappaBisogni.put(assetAllocationItem.getCodice(), assetAllocationItem);
					bisognoTrovato = true;
				}
			}
			
			if(!bisognoTrovato) {
				AssetAllocationItem assetAllocationItem = new AssetAllocationItem();
				assetAllocationItem.setCodice(codiceBisogno);
				assetAllocationItem.setPeso(0.0);
				mappaBisogni.put(assetAllocationItem.getCodice(), assetAllocationItem);
			}

		} //fine for
		
		//determino il numero di bisogni con mantengo maggiore percentuale "sforata"
		int nLiberi = nBisogni;
		// nLiberi counts the areas whose mantengo does not exceed a positive (model weight -
		// tolerance). It must be computed before the constraint loops, which divide the tolerance
		// by it.
		for(int i=0; i<nBisogni; i++) {
			
			String codiceBisogno = (String)listaCodiciBisogni.get(i);
			
			double mantengo = richiesta51.getComponenteMantengoPercPerBisogno().get(codiceBisogno) == null ? 
					0.0 : richiesta51.getComponenteMantengoPercPerBisogno().get(codiceBisogno).doubleValue();
			
			mantengoPerBisogno.put(codiceBisogno, Double.valueOf(mantengo));
			
			AssetAllocationItem assetAllocationItem = mappaBisogni.get(codiceBisogno);
			
			if(assetAllocationItem != null) {
				
				double peso = assetAllocationItem.getPeso();
				double diff = peso - tolleranza;
				
				//se e' attivo un bisogno con mantengo > del modello ==> limito la somma degli altri bisogni
				if(mantengo > 0 && diff > 0 && mantengo > diff) {
					nLiberi--;
				}
			}
		}
		
		//carico i nuovi vincoli
		double roundFactorAbs= PPEVariablesI.usaPresolutore ? 0 : GestoreSuitability.getInstance().getRoundFactorAbs(richiesta51.getImportoInvestibileOriginale());
		// With excluded areas present, every other area gets only a type 1 limit of min(max(model
		// + tolerance, mantengo + rounding), 1). Otherwise each area gets either a mantengo cap or
		// a type 2 minimum weight.
		if(bisogniDaNonConsiderareSet!=null && !bisogniDaNonConsiderareSet.isEmpty()) {
			for(Map.Entry<String, Double> bisognoEntry : mantengoPerBisogno.entrySet()) {
				String codiceBisogno = bisognoEntry.getKey();
				
				if(bisogniDaNonConsiderareSet.contains(codiceBisogno))
					continue;
				
				int tipoConfronto = 1;
				
				double peso = 0;
				AssetAllocationItem assetAllocationItem = mappaBisogni.get(codiceBisogno);
				if(assetAllocationItem != null)
					peso = assetAllocationItem.getPeso();
				
				Double mantengo = bisognoEntry.getValue();
				if(mantengo == null)
					mantengo = 0.0;
				
				//Calcolo il peso mantengo + un delta per il roundingSufficiente ad arrotondare lo stesso nel presolutore
				if(mantengo > 0)
					mantengo = mantengo + roundFactorAbs;
				
				double limite = Math.min( Math.max(peso + tolleranza , mantengo) , 1.0);
				
				VincoloPPE vincoloPPE = new VincoloPPE();
				vincoloPPE.initValori(listaTitoli.size());
				vincoloPPE.setTag("bisogni");
				
				// A constraint is added only if at least one title maps to the area. initValori
				// must size the coefficients to listaTitoli before titles are marked one by one.
				boolean bisognoInVincolo = false;
				ListIterator iterator2 = listaTitoli.listIterator();
				while(iterator2.hasNext()) {
					TitoloPPE titoloPPE = (TitoloPPE) iterator2.next();
					String codiceTitoloCompleto = titoloPPE.getCodice();
					InfoTitoloPPE infoTitoloPPE = (InfoTitoloPPE)richiesta51.getInfoTitoliMap().get(codiceTitoloCompleto);
					if(infoTitoloPPE == null)
						continue;
					String codiceBisognoTitolo = infoTitoloPPE.getCodiceBisogno();
					
					// Titles with a null or empty area code never enter an area constraint.
					if(codiceBisognoTitolo != null && !codiceBisognoTitolo.equalsIgnoreCase("") && 
							codiceBisognoTitolo.equalsIgnoreCase(codiceBisogno)) {
						
						bisognoInVincolo = true;
						
						vincoloPPE.setTipoConfronto(tipoConfronto);
						vincoloPPE.setLimite(limite);
						
						vincoloPPE.settaVincoloSenzaInizializzazione(codiceTitoloCompleto, listaTitoli);
					}
				}
				
				if(bisognoInVincolo) {
					listaVincoliPPE.add(vincoloPPE);
				}
			}
		} else {
			// HashMap iteration order is unspecified, so the order of the added area constraints
			// can vary between runs.
			for(Map.Entry<String, Double> bisognoEntry : mantengoPerBisogno.entrySet()) {
				String codiceBisogno = bisognoEntry.getKey();
				
				double peso = 0;
				AssetAllocationItem assetAllocationItem = mappaBisogni.get(codiceBisogno);
				if(assetAllocationItem != null)
					peso = assetAllocationItem.getPeso();
				
				double deltaPerc = 0;
				int tipoConfronto = 1;
				
				double mantengo = bisognoEntry.getValue();
				
				//se la percentuale di mantengo supera il modello - tolleranza, l'area non puo' crescere oltre il mantengo;
				//altrimenti impongo un peso minimo pari al modello meno la tolleranza ripartita sulle aree libere
				//e meno il mantengo in eccesso delle altre aree
				if(mantengo > Math.max(peso - tolleranza, 0.0)) {
					
					//Calcolo il peso mantengo + un delta per il roundingSufficiente ad arrotondare lo stesso nel presolutore
					deltaPerc = mantengo + roundFactorAbs;
					
				} else {
					
					// An area absent from the model (weight 0) with no excess mantengo gets type 1
					// with limit 0, so none of its titles can be picked.
					if(peso == 0) {
						deltaPerc = 0;
					}else {
					
						double sommaAltriMantengo = 0;
						for(Map.Entry<String, Double> bisognoEntry2 : mantengoPerBisogno.entrySet()) {
							if(!bisognoEntry2.getKey().equalsIgnoreCase(codiceBisogno)) {
								AssetAllocationItem assetAllocationItem2 = mappaBisogni.get(bisognoEntry2.getKey());
								if(assetAllocationItem2 != null) {
									sommaAltriMantengo += Math.max(0.0, bisognoEntry2.getValue().doubleValue() - assetAllocationItem2.getPeso());
								}
							}
						}
						
						// Minimum weight for the area: model weight, minus the tolerance shared
						// over the other free areas, minus the other areas' mantengo excess.
						// Example: peso 0.30, tolleranza 0.02, nLiberi 3, sommaAltriMantengo 0.05
						// gives 0.30 - 0.01 - 0.05 = 0.24. Math.max keeps the divisor at least 1
						// when nLiberi is 0 or 1.
						deltaPerc = peso - tolleranza/Math.max(nLiberi-1, 1) - sommaAltriMantengo;
						//se tutti gli altri bisogni vanno al mantengo deltaPerc potrebbe essere negativo: in tal caso non metto il vincolo
						if (deltaPerc<=0) {
							continue;
						}
						tipoConfronto = 2;	
					}
				}
				
				VincoloPPE vincoloPPE = new VincoloPPE();
				vincoloPPE.initValori(listaTitoli.size());
				
				boolean bisognoInVincolo = false;
				ListIterator iterator2 = listaTitoli.listIterator();
				while(iterator2.hasNext()) {
					TitoloPPE titoloPPE = (TitoloPPE) iterator2.next();
					String codiceTitoloCompleto = titoloPPE.getCodice();
					InfoTitoloPPE infoTitoloPPE = (InfoTitoloPPE)richiesta51.getInfoTitoliMap().get(codiceTitoloCompleto);
					if(infoTitoloPPE == null)
						continue;
					String codiceBisognoTitolo = infoTitoloPPE.getCodiceBisogno();
					
					if(codiceBisognoTitolo != null && !codiceBisognoTitolo.equalsIgnoreCase("") && 
							codiceBisognoTitolo.equalsIgnoreCase(codiceBisogno)) {

						bisognoInVincolo = true;
						
						vincoloPPE.setTipoConfronto(tipoConfronto);
						vincoloPPE.setLimite(deltaPerc);
						
						vincoloPPE.settaVincoloSenzaInizializzazione(codiceTitoloCompleto, listaTitoli);
					}
				}
				
				if(bisognoInVincolo) {
					listaVincoliPPE.add(vincoloPPE);
				}
			}
		}
		
		return listaVincoliPPE;
	}
	
	
	/**
	 * Calcola componente di mantengo per ogni area di bisogno del cliente
	 */
	private static void determinaComponenteMantengoPerBisogni(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
		
		// Each title in mantengo adds its held value over the investable amount, clamped to [0,
		// 1], to its area. The area total is clamped to 1 as well. Example: 20000 of 100000 adds
		// 0.20, and areas at 0.7 and 0.5 sum to 1.0. Every title flagged in mantengo needs an
		// entry in getComponenteMantengoTitoliMap.
		double importoInvestibile = richiesta51.getImportoInvestibileOriginale();
		ListIterator iterator = listaTitoli.listIterator();
		while(iterator.hasNext()) {
			TitoloPPE titoloPPE = (TitoloPPE) iterator.next();
			String codiceTitoloCompleto = titoloPPE.getCodice();
			InfoTitoloPPE infoTitoloPPE = (InfoTitoloPPE)richiesta51.getInfoTitoliMap().get(codiceTitoloCompleto);
			if(infoTitoloPPE == null)
				continue;
			
			if(infoTitoloPPE.isTitoloInMantengo()) {
				double componenteMantengoPerc = Math.min(1.0, Math.max(0.0, 
						richiesta51.getComponenteMantengoTitoliMap().get(codiceTitoloCompleto).doubleValue()/importoInvestibile));
				String codiceBisogno = infoTitoloPPE.getCodiceBisogno();
				
				Double componenteMantengoPercPerBisognoOld = richiesta51.getComponenteMantengoPercPerBisogno().get(codiceBisogno);
				
				double componenteMantengoPercPerBisognoNew = componenteMantengoPercPerBisognoOld == null ? componenteMantengoPerc :
					Math.min(1.0, Math.max(0.0, componenteMantengoPercPerBisognoOld.doubleValue() + componenteMantengoPerc));
				
				// Values accumulate into the existing map, so a second call on the same request
				// adds the mantengo again.
				richiesta51.getComponenteMantengoPercPerBisogno().put(codiceBisogno, componenteMantengoPercPerBisognoNew);
			}
		}
		
	}


	/**
	 * Caps each catalogued title at its diversification threshold. A title in mantengo may keep at
	 * least its current share of the investable amount. getParametriCatalogo must return a
	 * ParametriCatalogo6.
	 */
	public static List<VincoloPPE> caricaVincoliPerEmissioneObbligazionaria(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli, List<? extends VincoloType> listaVincoli) throws RiskEngineException {

		List<VincoloPPE> listaVincoliPPE = convertiListaVincoli(listaVincoli);
		
		VincoloPPE vincoloPPE;

		double ctvTotaleNew = richiesta51.getImportoInvestibileOriginale();
		
		Map<String, Double> componenteMantengoTitoliMap = richiesta51.getComponenteMantengoTitoliMap();
		
		//emissione obbligazionaria
		for(int i=0; i<listaTitoli.size(); i++) {
			TitoloPPE titoloPPE = (TitoloPPE) listaTitoli.get(i);
			String codiceTitolo = titoloPPE.getCodice();
			
			InfoTitoloPPE infoTitoloPPE = (InfoTitoloPPE)richiesta51.getInfoTitoliMap().get(codiceTitolo);
			if(infoTitoloPPE == null || infoTitoloPPE.getParametriCatalogo()== null) {// Ignore titles not in parameters' catalog 
				continue;
			}
			
			ParametriCatalogo6 pc = (ParametriCatalogo6)infoTitoloPPE.getParametriCatalogo();
			
			// Example: threshold 0.10 with 15000 held of 100000 gives a cap of 0.15.
			double sogliaVincolo = infoTitoloPPE.isTitoloInMantengo() ? 
					Math.max(pc.getSogliaDiversificazione(), 
							componenteMantengoTitoliMap.get(codiceTitolo).doubleValue()/ctvTotaleNew) 
							: pc.getSogliaDiversificazione();

			// A threshold equal to 1.0 within EngineUtils tolerance adds no constraint.
			if(!EngineUtils.areEqual(sogliaVincolo, 1.0)) {
				logger.debug("Titolo " + codiceTitolo + " cap emissioni obbl: " + sogliaVincolo);
				
				vincoloPPE = new VincoloPPE();
				vincoloPPE.settaVincolo(codiceTitolo, listaTitoli);
				vincoloPPE.setTipoConfronto(1);
				vincoloPPE.setLimite(sogliaVincolo);
				vincoloPPE.setTag("concEmittenteObbl");
				listaVincoliPPE.add(vincoloPPE);
			}
		
		}
		
		return listaVincoliPPE;
	}
	

	/**
	 * The saldi lists of both portfolios must hold SaldoSuitability instances.
	 */
	public static List<VincoloPPE> caricaVincoliPerConcentrazioneComplessaUcg(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli, List<? extends VincoloType> listaVincoli) throws RiskEngineException{

		List<VincoloPPE> listaVincoliPPE = convertiListaVincoli(listaVincoli);
		
		String rischio = richiesta51.getParametriMifid().getRischio();
		ControlloRischioConcentrazioneComplessi6 controllo = new ControlloRischioConcentrazioneComplessi6();

		List<Saldo> saldiOrig = richiesta51.getPtfInEssere().getSaldi();
		List<Saldo> saldiDelta = richiesta51.getPtfInEssereDelta().getSaldi();
		
		double ctvTotaleOrig = GestorePortafogliSE.getCtvPtf(richiesta51.getPtfInEssere());
		double ctvTotaleNew = richiesta51.getImportoInvestibileOriginale();
		
				
		// se il Portafoglio in Essere (modificato con i Delta) o il Ptf in Essere MANTENGO (modificato con i Delta) rispetta i vincoli:
		//		limito la somma dei titoli complessi
		//		limito ogni titolo complesso con la regola:
		//				soglia = max(soglia_singola, ctv_in_essere_titolo/ctv_totale)
		// altrimenti:
		//		limito ogni titolo complesso in essere al suo peso attuale sul nuovo controvalore
		
		
		boolean controlloPtfOldComplessiOk = controllo.controlloConcentrazioneComplessi(saldiOrig, saldiDelta, richiesta51, ctvTotaleOrig).getRisultatoComplessivo().getEsito() == 0;

		boolean controlloPtfMantengoRispettoSogliaNew = true;
		// Only when the current portfolio fails is the mantengo portfolio checked, this time on
		// the new countervalue.
		if(!controlloPtfOldComplessiOk) {
			List<Saldo> saldiMantengo = richiesta51.getPtfMantengo().getSaldi();
			controlloPtfMantengoRispettoSogliaNew = controllo.controlloConcentrazioneComplessi(saldiMantengo, saldiDelta, richiesta51, ctvTotaleNew).getRisultatoComplessivo().getEsito() == 0;			
			
			// If both checks fail, each complex title held is capped at its current value over the
			// new countervalue, and the threshold constraints below are skipped.
			if(!controlloPtfMantengoRispettoSogliaNew) {
				//limito i titoli complessi al controvalore in essere
				for(Saldo s : saldiOrig) {
					SaldoSuitability ss = (SaldoSuitability)s;
					
					if(ControlloRischioConcentrazioneComplessi6.isTitoloComplessoInPtf(ss.getCodiceCatalogo())) {
						VincoloPPE vincoloPPE = new VincoloPPE();
						vincoloPPE.settaVincolo(ss.getCodiceCompleto(), listaTitoli);
						vincoloPPE.setTipoConfronto(1);
						vincoloPPE.setLimite(ss.getCtv() / ctvTotaleNew);
						vincoloPPE.setTag("concCompl");
						listaVincoliPPE.add(vincoloPPE);
					}
				}
			}
		}
			
		
		// This branch runs when either check passes, including a failing current portfolio whose
		// mantengo part passes.
		if(controlloPtfOldComplessiOk || controlloPtfMantengoRispettoSogliaNew) {
			SogliaConcentrazioneComplessiKeyI key = ControlloRischioConcentrazioneComplessi6.getSogliaConcentrazioneComplessiKeyI(rischio, ctvTotaleNew, "ALL");			
			double sogliaSommaNew = GestoreSuitability.getInstance().getSogliaConcentrazioneComplessi(key);
			
			key = ControlloRischioConcentrazioneComplessi6.getSogliaConcentrazioneComplessiKeyI(rischio, ctvTotaleNew, "SINGLE");			
			double sogliaSingoloNew = GestoreSuitability.getInstance().getSogliaConcentrazioneComplessi(key);
			
			double[] valoriVincoloSomma = new double[listaTitoli.size()];
			for(int i=0; i<listaTitoli.size(); i++) {
				TitoloPPE titoloPPE = (TitoloPPE) listaTitoli.get(i);
				String codiceTitolo = titoloPPE.getCodice();
				InfoTitoloPPE infoTitoloPPE = (InfoTitoloPPE) richiesta51.getInfoTitoliMap().get(codiceTitolo);
				if(infoTitoloPPE != null && 
						ControlloRischioConcentrazioneComplessi6.isTitoloComplessoInPtf(infoTitoloPPE.getCodiceCatalogo())) {

					// The sum constraint counts every title that isTitoloComplessoInPtf accepts.
					// Only those that isTitoloComplesso also accepts get a single-title cap.
					valoriVincoloSomma[i] = 1.0;

					// controllo singolo							
					if(ControlloRischioConcentrazioneComplessi6.isTitoloComplesso(infoTitoloPPE.getCodiceCatalogo())) {
						//determino la soglia					
						double sogliaS = sogliaSingoloNew;								
						// The single threshold is raised to the held share of the first saldo with
						// the same catalogue code. Example: threshold 0.05 with 8000 held of
						// 100000 gives 0.08.
						for(Saldo s : saldiOrig) {
							SaldoSuitability ss = (SaldoSuitability)s;
							if(infoTitoloPPE.getCodiceCatalogo().equals(ss.getCodiceCatalogo())) {
								sogliaS = Math.max(sogliaS, ss.getCtv()/ctvTotaleNew);
								break;
							}
						}							
						//vincolo sul singolo
						VincoloPPE vincoloPPE = new VincoloPPE();
						vincoloPPE.settaVincolo(codiceTitolo, listaTitoli);
						vincoloPPE.setTipoConfronto(1);
						vincoloPPE.setLimite(sogliaS);
						vincoloPPE.setTag("concCompl");
						listaVincoliPPE.add(vincoloPPE);
					}							
				}
			}

			//vincolo sulla somma
			VincoloPPE vincoloPPESomma = new VincoloPPE();
			vincoloPPESomma.setTipoConfronto(1);
			vincoloPPESomma.setValori(valoriVincoloSomma);
			vincoloPPESomma.setLimite(sogliaSommaNew);
			vincoloPPESomma.setTag("concCompl");
			listaVincoliPPE.add(vincoloPPESomma);
			
			
		}
		
		return listaVincoliPPE;
	}
	
	
	/**
	 * soglie is read by the same index as getListaComplessita and must be at least as long.
	 */
	private static void aggiungiVincoloConcentrazioneComplessa(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli, List<VincoloPPE> listaVincoliPPE, double[] soglie) {
		VincoloPPE vincoloPPE;

		List<ComplessitaTitoloI> listaComplessita = ControlloRischioConcentrazioneComplessi.getListaComplessita();
		// Index 0 gets no constraint. A title counts in every level up to its own, so the higher
		// levels form nested subsets of the lower ones.
		for(int index = listaComplessita.size()-1; index >= 0; index--) { //parto dai complessi al fine di avere una lista ordinata per limiti crescenti (piu' stringenti)
			ComplessitaTitoloI compl = listaComplessita.get(index); 
			//escludo la complessita' di indice zero e metto un vincolo di somma per ogni altro livello
			if(index != 0) {
				
				double[] valoriVincolo = new double[listaTitoli.size()];
				for(int i=0; i<listaTitoli.size(); i++) {
					TitoloPPE titoloPPE = (TitoloPPE) listaTitoli.get(i);
					String codiceTitolo = titoloPPE.getCodice();
					InfoTitoloPPE infoTitoloPPE = (InfoTitoloPPE)richiesta51.getInfoTitoliMap().get(codiceTitolo);
					if(infoTitoloPPE == null)
						valoriVincolo[i] = 0.0;
					else if(infoTitoloPPE.getParametriCatalogo() == null) // Ignore titles not in parameters' catalog
						valoriVincolo[i] = 0;
					else
						valoriVincolo[i] = Integer.parseInt(infoTitoloPPE.getParametriCatalogo().getComplessita()) >= Integer.parseInt(compl.getCodice()) ? 1.0 : 0.0;
				}

				vincoloPPE = new VincoloPPE();
				vincoloPPE.setTipoConfronto(1);
				vincoloPPE.setValori(valoriVincolo);
				vincoloPPE.setLimite(soglie[index]);
				vincoloPPE.setTag("concCompl");
				listaVincoliPPE.add(vincoloPPE);
			}
		}
	}
	
}
