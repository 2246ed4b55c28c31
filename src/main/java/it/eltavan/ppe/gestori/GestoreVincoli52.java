package it.eltavan.ppe.gestori;

import it.eltavan.paaengine.logic.GestoreMappatura;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.AssetAllocation;
import eltavan.riskEngine.ppe.model.AssetAllocationItem;
import eltavan.riskEngine.ppe.model.InfoAssetClass;
import eltavan.riskEngine.ppe.model.InfoMappaturaPTF;
import eltavan.riskEngine.ppe.model.ParametriSessionePicking;
import eltavan.riskEngine.ppe.model.PortafoglioModelloPPE;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.model.TitoloPPE52;
import eltavan.riskEngine.ppe.model.VincoloEsteso;
import eltavan.riskEngine.ppe.model.VincoloPPE;
import eltavan.riskEngine.ppe.supplier.ClientePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.ppe.supplier.SupplierPPE;
import eltavan.riskEngine.rischio.Titolo;
import eltavan.riskEngine.rischio.supplier.GestoreRischio;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.utility.RiskEngineException;

public class GestoreVincoli52 extends GestoreVincoli9{
	
	private final static Logger logger = Logger.getLogger(GestoreVincoli52.class);

	/**
	 * Determina il vincolo sul rischio di credito; se la soglia di Rischio Credito non e' rispettata
	 * il limite viene ricalcolato sul portafoglio in essere.
	 */
	@Override
	public void lvc(Richiesta51 richiesta51, List<VincoloPPE> listaVincoli, ParametriSessionePicking parametri, Map<Integer, TitoloType> titoliPerPosizione) {
		double rischioCredito = parametri.getRischioCredito();
		// Outside the credit threshold, the limit becomes the one-year expected loss of the
		// current portfolio instead of the session value.
		if (!richiesta51.isInSogliaRC()) {
			PtfIsr ptf = richiesta51.getPtfInEssere();
			// Risk measures are computed and the portfolio processed before the aggregated EL1y is
			// read.
			ptf.calcolaMisureRischio(richiesta51.getParametriCalcolo());
			((SupplierPPE)richiesta51.getSupplier()).processaPtf(ptf, richiesta51.getParametriCalcolo(), richiesta51.getTipologiaRaggruppamento());
			//per il calcolo della soglia di rischio di credito si usa la perdita attesa a un anno (EL1y) del ptf
			rischioCredito = ptf.getMisureIsrAggregazione().getEl1y_perc_se();
			// Stored back so the session holds the limit actually used.
			parametri.setRischioCredito(rischioCredito);
		}
		VincoloPPE vincoloPPE = new VincoloPPE();
		// Type 3 with comparison 1: an upper bound on credit risk.
		vincoloPPE.setTipoVincolo(3);
		vincoloPPE.setTipoConfronto(1);
		vincoloPPE.setLimite(rischioCredito);
		//vincolo sul credito
		double[] valori = calcolaValoriVincoloCredito(titoliPerPosizione);
		vincoloPPE.setValori(valori);
	}
	
	/**
	 * Crea il titolo, calcolando le misure di rischio del saldo (se presente) e del titolo
	 */
	public TitoloPPE createTitoloPPE(Richiesta51 richiesta51, SaldoSuitability saldo, int indiceOrizzonteTemporale, String codiceCompleto, double percMinAllocazione, ParametriProdotto pp) {
		double cVar = 0.0;
		double expectedLoss = 0.0;
		double unexpectedLoss = 0.0;
		if (saldo != null) {
			// ISR measures are computed only when missing and a request supplies calculation
			// parameters; if they stay null, both losses remain 0.
			if (richiesta51 != null && saldo.getMisureIsrSaldo() == null) saldo.calcolaMisureIsr(richiesta51.getParametriCalcolo());
			if (saldo.getMisureIsrSaldo() != null) {
				expectedLoss = ClientePPEUtils.getExpectedLoss(saldo);
				unexpectedLoss = saldo.getMisureIsrSaldo().getUl1y_perc();
			}
		}
		// A code with no known title leaves cVar at 0.
		Titolo titolo = GestoreRischio.getInstance().getTitolo(GestoreTitoli.getInstance().getIsin(codiceCompleto));
		if (titolo != null) {
			titolo.calcolaMisureRischio(GestoreRischio.getInstance().getParametriCalcoloDefault());
			// CVaR is divided by 100 to become a fraction, e.g. 12.5 becomes 0.125.
			cVar = titolo.getMisure().getCVarp() / 100.0;
		}
		TitoloPPE titoloPPE = new TitoloPPE52(codiceCompleto, indiceOrizzonteTemporale, percMinAllocazione, 0,
				expectedLoss, unexpectedLoss, cVar, pp);
		titoloPPE.initTitoloPPE();
		return titoloPPE;
	}

	/**
	 * Carica i vincoli di contenimento sulle asset class.
	 */
	@Override
	public void lvac(Richiesta51 richiesta51, List<VincoloPPE> listaVincoli, ParametriSessionePicking parametri, Map<Integer, TitoloType> titoliPerPosizione) {
		/***********************************************************************************************
		 *   Estrazioni dei vincoli per asset class (sia la lista delle asset class su cui verrà 
		 *   imposto un vincolo, sia i limiti dei vincoli) 
		 */
		Strategia strategia = richiesta51.getStrategiaEffettiva();
		// With loading disabled or no asset class chosen, nothing is added to the list.
		Set<String> setContAC = strategia.getSetContenimentoAC();
		// verifica che siano stati impostati/scelti degli AC da contenere
		if (!PPEVariablesI.LOAD_VAC.booleanValue() || 
				setContAC == null || 
				setContAC.size() == 0) return;

		Map<String, InfoAssetClass> iacMap = detPtfMiglVincAC(richiesta51);
		
		
         // Mappa che associa ad ogni asset class il limite dell’eventuale
         // vincolo da imporre (mappa dei vincoli sulle asset class).
		Map<String, Double> lvac = detLimVincAC(setContAC, iacMap);

         // Creo ora la mappa delle asset class di ogni titolo e relativi pesi (mappa: codice titolo - mappa asset class - pesi)
         // Eg.   Titolo 1  -- [ {Asset Class_1,peso} , {...} , ... ]
		Map<String, Map<String,Double>> mact = detMapACt(titoliPerPosizione);
		
        // Creo ora la mappa posTit che associerà ad ogni titolo la sua posizione nel portafoglio (per poterlo in seguito recuperare)
		Map<String, Integer> posTit = detPosTit(titoliPerPosizione);
		listaVincoli.addAll(detVincAC(mact, posTit, lvac));
		
	}

	private Map<String, InfoAssetClass> detPtfMiglVincAC(Richiesta51 richiesta51) {
		/***********************************************************************************************
		 *   Estraggo il pf mantengo migliorativa aderenza e relativa mappatura
		 */
		PtfIsr ptfMantengoMigliorativaAderenza = richiesta51.getPtfMantengo();
		PortafoglioModelloPPE portafoglioModelloPreMigliorativaAderenza = richiesta51.getPtfModello();
		PtfIsr ptfInEssere = richiesta51.getPtfInEssere();
		
		InfoMappaturaPTF infoMappaturaPtfInEssere = new InfoMappaturaPTF(richiesta51, ptfInEssere);
		infoMappaturaPtfInEssere.initInfoMappaturaPTF();
		
		InfoMappaturaPTF infoMappaturaPtfMantengoMigliorativaAderenza = new InfoMappaturaPTF(richiesta51, ptfMantengoMigliorativaAderenza);
		infoMappaturaPtfMantengoMigliorativaAderenza.initInfoMappaturaPTF();

		InfoMappaturaPTF infoMappaturaPortafoglioModelloPreMigliorativaAderenza = new InfoMappaturaPTF(richiesta51, portafoglioModelloPreMigliorativaAderenza);
		infoMappaturaPortafoglioModelloPreMigliorativaAderenza.initInfoMappaturaPTF();

		List<InfoAssetClass> liac = determinaInfoAssetClass(richiesta51, infoMappaturaPortafoglioModelloPreMigliorativaAderenza, infoMappaturaPtfInEssere, infoMappaturaPtfMantengoMigliorativaAderenza);

		// mappa codice asset class -> informazioni sull'asset class
		Map<String, InfoAssetClass> iacMap = new HashMap<String, InfoAssetClass>();
		// A null list means no free space, giving an empty map and therefore no asset-class
		// constraints.
		if (liac != null) {
			for(InfoAssetClass infoAssetClass : liac) {
				// Duplicate codes keep the last entry.
				iacMap.put(infoAssetClass.getCodiceAC(), infoAssetClass);
			}
		}
		return iacMap;
	}

	/**
	 * Determina le informazioni per ciascuna asset class del portafoglio modello;
	 * restituisce null se non c'e' spazio libero sulle asset class.
	 */
	private List<InfoAssetClass> determinaInfoAssetClass(Richiesta51 richiesta51,
			InfoMappaturaPTF infoMappaturaPtfModello,
			InfoMappaturaPTF infoMappaturaPtfInEssere,
			InfoMappaturaPTF infoMappaturaPtfMantengo) {

		List<InfoAssetClass> listaInfoAssetClass = new ArrayList<InfoAssetClass>();

		if (infoMappaturaPtfModello != null && infoMappaturaPtfInEssere != null && infoMappaturaPtfMantengo != null) {
			AssetAllocation aa = infoMappaturaPtfModello.getMappatura();
			if (aa != null && aa.getAssetAllocationItems() != null) {
				List<AssetAllocationItem> listAssetAllocationItem = aa.getAssetAllocationItems();
				
				ListIterator<AssetAllocationItem> listAssetAllocationItemIterator = listAssetAllocationItem.listIterator();

				double eccessoTotaleAC = 0d;
				double spazioLiberoACinMantengoNonInEccesso = 0;
				double spazioLiberoACnonInMantengoInPtfModello = 0;

				while (listAssetAllocationItemIterator.hasNext()) {
					AssetAllocationItem aai = listAssetAllocationItemIterator.next();
					String codiceAC = aai.getCodice();
					InfoAssetClass infoAssetClass = new InfoAssetClass(richiesta51, codiceAC, infoMappaturaPtfModello, infoMappaturaPtfInEssere, infoMappaturaPtfMantengo);
					infoAssetClass.initInfoAssetClass();
					// Only positive excess counts: mantengo 0.3 against model 0.2 adds 0.1, while
					// 0.1 against 0.2 adds 0.
					eccessoTotaleAC += Math.max(0, infoAssetClass.getPercMantengoAC() - infoAssetClass.getPercPtfModelloAC());
					// Free space of classes in the model is summed in two totals, split by
					// presence in mantengo; classes outside the model add to neither.
					if (!infoAssetClass.isAssetClassInMantengo() && infoAssetClass.isAssetClassInPtfModello()) spazioLiberoACnonInMantengoInPtfModello += infoAssetClass.getSpazioLiberoAC();
					else if (infoAssetClass.isAssetClassInMantengo() && infoAssetClass.isAssetClassInPtfModello()) spazioLiberoACinMantengoNonInEccesso += infoAssetClass.getSpazioLiberoAC();
					listaInfoAssetClass.add(infoAssetClass);
				}
				
				// With no free space anywhere the whole list is discarded and null is returned.
				if (spazioLiberoACinMantengoNonInEccesso == 0 && spazioLiberoACnonInMantengoInPtfModello == 0) {
					logger.debug("Spazio libero AC in mantengo non In eccesso = 0");
					logger.debug("Spazio libero AC non in mantengo in ptf modello = 0");
					return null;
				}

				// A second pass is needed because the totals are known only after every class has
				// been read; each weight is computed after its totals are set.
				ListIterator<InfoAssetClass> listaInfoAssetClassIterator = listaInfoAssetClass.listIterator();
				while (listaInfoAssetClassIterator.hasNext()) {
					InfoAssetClass infoAssetClass = listaInfoAssetClassIterator.next();
					infoAssetClass.setEccessoTotaleAC(eccessoTotaleAC);
					// spazioLiberoACinMantengoNonInEccesso e spazioLiberoACnonInMantengoInPtfModello vengono calcolati 1 sola volta fuori dal ciclo
					infoAssetClass.setSpazioLiberoACinMantengoNonInEccesso(spazioLiberoACinMantengoNonInEccesso);
					infoAssetClass.setSpazioLiberoACnonInMantengoInPtfModello(spazioLiberoACnonInMantengoInPtfModello);
					infoAssetClass.determinaPesoMigliorativaAderenza();
				}
			}
		}

		// Empty, not null, when a mapping or its items are missing.
		return listaInfoAssetClass;
	}

	private Map<String, Map<String, Double>> detMapACt(Map<Integer, TitoloType> titoliPerPosizione) {
		Map<String, Map<String, Double>> mact = new HashMap<String, Map<String,Double>>();
		Iterator iterator = titoliPerPosizione.values().iterator();
        while (iterator.hasNext()) {
            TitoloType t = (TitoloType)iterator.next();
            String codice = t.getCodice();
            String codMap = GestoreTitoli.getInstance().getCodiceMappatura(codice);
            it.eltavan.paaengine.model.impl.AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(codMap, false);
            // Titles without an asset allocation get no entry and never contribute to an
            // asset-class constraint.
            if(aa == null) continue; // ignora tutti quei titoli che non hanno una loro asset allocation
            Iterator iter = aa.getAssetAllocationItem().iterator();
            while (iter.hasNext()) { //Per ogni AC di ogni titolo
                it.eltavan.paaengine.model.impl.AssetAllocationItem aaiPAA = (it.eltavan.paaengine.model.impl.AssetAllocationItem) iter.next();
                // Titles sharing a code merge into one inner map, and a repeated asset class keeps
                // the last weight.
                Map<String, Double> mac = mact.get(codice);
                if (mac != null) {
                    mac.put(aaiPAA.getCodice(), aaiPAA.getPeso());
                } else {
                    mac = new HashMap<String, Double>();
                    mac.put(aaiPAA.getCodice(), aaiPAA.getPeso());
                    mact.put(codice, mac);
                }
            }
        }
		return mact;
	}
	
	private boolean isACinTit(String ac, Map<String, Map<String, Double>> mact) {
		for(String key: mact.keySet()) {
			Double p = mact.get(key).get(ac);
			// Only a strictly positive weight counts as holding the class.
			if (p != null && p > 0) return true;
		}
		return false;
	}
	
	private VincoloPPE detVincAC(String ac, Map<String, Map<String,Double>> mact, Map<String, Integer> posTit, double l) {
		VincoloPPE v = new VincoloPPE();
		// Type 4 with comparison 1: an upper bound on the class weight.
		v.setTipoVincolo(4);
		v.setTipoConfronto(1);
		v.setLimite(l);
		v.settaVincoloAC(ac, mact,posTit);
		return v;
	}
	
	private List<VincoloPPE> detVincAC(Map<String, Map<String,Double>> mact, Map<String, Integer> posTit, Map<String, Double> lvac) {
		List<VincoloPPE> listVincAC = new ArrayList<VincoloPPE>();
		for(String ac : lvac.keySet()) {
			Double l = lvac.get(ac);
			//verifica se l è minore di 1 e se è presente l'Asset Class in almeno uno dei titoli
			if (l != null && l < 1 && isACinTit(ac, mact)) listVincAC.add(detVincAC(ac, mact, posTit, l));
		}
		return listVincAC;
	}
	
    // Creo ora la mappa posTit che associerà ad ogni titolo la sua posizione nel portafoglio (per poterlo in seguito recuperare)
    private Map<String, Integer> detPosTit(Map<Integer, TitoloType> titoliPerPosizione) {
        Map<String, Integer> posTit = new HashMap<String, Integer>();
        
        Iterator iterator = titoliPerPosizione.keySet().iterator();
        while (iterator.hasNext()) {
            Integer key = (Integer)iterator.next();
            if (key != null) {
                TitoloType value = titoliPerPosizione.get(key);
                // Null positions and titles are skipped; when a code repeats, the position
                // iterated last is kept.
                if (value != null) posTit.put(value.getCodice(), key);
            }
        }
        return posTit;
    }
    
    private Map<String, Double> detLimVincAC(Set<String> setContAC, Map<String, InfoAssetClass> iacMap) {
		Map<String, Double> lvac = new HashMap<String, Double>(); //Creo la mappa dei vincoli sulle asset class
		
		Iterator iterator = setContAC.iterator();
        while (iterator.hasNext()) {
            String key = (String)iterator.next();
            InfoAssetClass iac = iacMap.get(key);
            // Limit is the relative tolerance times the class weight, never below the absolute
            // tolerance: weight 0.2, relative 1.1, absolute 0.05 gives 0.22.
            if (iac != null) lvac.put(key, Math.max(PPEVariablesI.TOLL_VINC_AC_ASS.doubleValue(), iac.getPesoMigliorativaAderenza() * PPEVariablesI.TOLL_VINC_AC.doubleValue()));
		}
		return lvac;
	}
	
	/**
	 * Determina il vincolo sul VaR; se la soglia VaR non e' rispettata il limite viene ricalcolato.
	 */
	@Override
	public void lvcvar(Richiesta51 richiesta51, List<VincoloPPE> listaVincoli, ParametriSessionePicking parametri, Map<Integer, TitoloType> titoliPerPosizione) {
		double rischioMercato = parametri.getRischioMercato();
		if (!richiesta51.isInSogliaRM()) {
			//calcola il VaR da inserire nel vincolo
			//1. identifica i titoli con minimo e massimo fissi
			//2. se ci sono, calcola il peso fisso totale e lo rimuove dal pesi totali
			//3. ricalcola il VaR ridistribuendo il rischio dei titoli con minimo positivo
			//   sull'originale variabilità rimasta
			double cVarFisso = 0.0;
			double pesiFissi = 0.0;
			double cVarMin = Double.MAX_VALUE;
			titoliPerPosizione.values();
			
			Iterator iterator = titoliPerPosizione.values().iterator();
            while (iterator.hasNext()) {
                TitoloPPE titoloPPE = (TitoloPPE)iterator.next();
                double min = titoloPPE.getMin();
                double max = titoloPPE.getMax();
				// A min or max of -1 excludes the title from the recalculation.
				if (min == -1.0 || max == -1.0) continue;
				cVarMin = Math.min(cVarMin, titoloPPE.getCvar());
				if (min > 0) {
					cVarFisso += titoloPPE.getCvar() * min;
					pesiFissi += min;
				}
			}
			// Fixed weights keep their own CVaR and the old limit applies only to the remaining
			// share: mins 0.2 and 0.1 with CVaR 0.1 and 0.05 and limit 0.08 give 0.025 + 0.7 *
			// 0.08 = 0.081.
			rischioMercato  = cVarFisso + (1.0 - pesiFissi) * rischioMercato;
			// Written back so later steps see the recalculated VaR limit.
			parametri.setRischioMercato(rischioMercato);
		}
		VincoloPPE vincoloPPE = new VincoloPPE();
		vincoloPPE.setTipoVincolo(2);	// le operazioni del vincolo sono moltiplicate per il CVar per riportare il VaR nella dimensione dei pesi
		vincoloPPE.setTipoConfronto(1);
		// The limit is scaled by the VaR conversion coefficient so it matches the CVaR-weighted
		// coefficients.
		vincoloPPE.setLimite(PPEVariablesI.COEFFICIENTE_CONVERSIONE_VAR.doubleValue() * rischioMercato);
		//vincolo sulla perdita potenziale (CVar del ptf )
		double[] valori = calcolaValoriVincoloCvar(titoliPerPosizione);
		vincoloPPE.setValori(valori);
		listaVincoli.add(vincoloPPE);
	}

	@Override
	public void updMapVptfo(Richiesta51 richiesta51, String codiceCompleto, double minMax) {
		// One value is stored as both min and max, fixing the title's weight.
		double[] valori = {minMax, minMax};
		richiesta51.getMvPtfO().put(codiceCompleto, valori);
	}

	@Override
	public void updMapVptfo(Richiesta51 richiesta51, String codiceCompleto, double min, double max) {
		double[] valori = {min, max};
		richiesta51.getMvPtfO().put(codiceCompleto, valori);
	}

	
	/**
	 * Inserisce un vincolo esplicito all'interno del problema
	 * 
	 * @throws RiskEngineException 
	 */
	@Override
	public void caricaVincoloEsplicito(Richiesta51 richiesta51, double ctvMantengoSuVincolo, List<VincoloPPE> listaVincoliPPE, VincoloEsteso vincolo, Map<String, Integer> mappaTitoli2Posizioni, double importoInvestibile, boolean vincoloStrategia) throws RiskEngineException {
		double[] valori = !vincoloStrategia ? 
				calcolaValoriDaVincoloA(vincolo.getItems(), mappaTitoli2Posizioni) :
				calcolaValoriDaVincoloB(vincolo.getItems(), mappaTitoli2Posizioni);

		// A positive minimum cannot be met when every coefficient is zero, so error code 05 is
		// raised before any constraint is built.
		if (vincolo.getMin() > 0 && areAllElementsZeroEqual(valori)) {
			GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.VINCOLO_INCOERENTE);
		}
				
		String unita = vincolo.getUnita();
		String tipo = vincolo.getTipo();
		boolean delta = (tipo != null && tipo.equalsIgnoreCase("DELTA"));
		// A DELTA constraint is measured against the original investable amount and shifted by the
		// counter-value already kept on it; any other type uses the amount passed in, with no
		// shift.
		double ii = delta ? richiesta51.getImportoInvestibileOriginale() : importoInvestibile;
		double ctvManVinc = delta ? ctvMantengoSuVincolo : 0;
		
		// Only reiteraVincolo equal to 1 gives type 1; every other value gives 0.
		int tipoVincolo = (vincolo.getReiteraVincolo() == 1) ? 1 : 0;
		
		//se minimo e massimo differiscono si creano due vincoli distinti, altrimenti un vincolo di uguaglianza
		if (vincolo.getMin() != vincolo.getMax()) {
			VincoloPPE vincoloMin = new VincoloPPE();
			double limite = vincolo.getMin();
			
			// Converts an amount in euro into a fraction of the investable amount, capped at 1:
			// min 20000, offset 5000, ii 100000 gives 0.25; min 120000 gives 1.
			if (unita != null && unita.equalsIgnoreCase("EURO")) {
				limite = Math.min(limite + ctvManVinc, ii) / ii;
			}
			vincoloMin.setLimite(limite);
			// Comparison 2 is the lower bound on the minimum; the maximum below uses 1, equality
			// uses 0.
			vincoloMin.setTipoConfronto(2);
			vincoloMin.setTipoVincolo(tipoVincolo);
			vincoloMin.setValori(valori);
			listaVincoliPPE.add(vincoloMin);

			VincoloPPE vincoloMax = new VincoloPPE();
			limite = vincolo.getMax();
			if (unita != null && unita.equalsIgnoreCase("EURO")) {
				limite = Math.min(limite + ctvManVinc, ii) / ii;
			}
			vincoloMax.setLimite(limite);
			vincoloMax.setTipoConfronto(1);
			vincoloMax.setTipoVincolo(tipoVincolo);
			vincoloMax.setValori(valori);
			listaVincoliPPE.add(vincoloMax);
		} else {
			VincoloPPE vincoloEq = new VincoloPPE();
			double limite = vincolo.getMin();
			if (unita != null && unita.equalsIgnoreCase("EURO")) {
				limite = Math.min(limite + ctvManVinc, ii) / ii;
			}
			vincoloEq.setLimite(limite);
			vincoloEq.setTipoConfronto(0);
			vincoloEq.setTipoVincolo(tipoVincolo);
			vincoloEq.setValori(valori);
			listaVincoliPPE.add(vincoloEq);
		}
	}

	
}
