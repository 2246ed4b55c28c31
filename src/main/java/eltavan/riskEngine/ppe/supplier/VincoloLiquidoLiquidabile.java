package eltavan.riskEngine.ppe.supplier;

import it.eltavan.paaengine.logic.Util;
import it.eltavan.paaengine.messaggio.ProdottiKeyType;
import it.eltavan.paaengine.messaggio.impl.ProdottiKeyTypeImpl;
import it.eltavan.paaengine.model.impl.ParametriProdottoKey;
import it.eltavan.paaengine.pickingEngine.model.TitoloType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.isr.model.SaldoIsr;
import eltavan.riskEngine.isr.supplier.GestoreIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.InfoTitoloPPE;
import eltavan.riskEngine.ppe.model.ParametriSessionePicking;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.model.VincoloLiquidoLiquidabileI;
import eltavan.riskEngine.ppe.model.VincoloPPE;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.BucketI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ProfiloTolleranza;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;

/**
 * Builds the liquidity constraints over listaTitoli. Each VincoloPPE has one value per title, set
 * to 1 for the titles it covers, plus a limit and a comparison type. The bucket thresholds always
 * run in descending order, so bucket 0 holds the highest values.
 */
public class VincoloLiquidoLiquidabile implements VincoloLiquidoLiquidabileI {

	private static final Logger logger = Logger.getLogger(VincoloLiquidoLiquidabile.class); 
	
	private Richiesta51 richiesta;

	public VincoloLiquidoLiquidabile(Richiesta51 richiesta) {
		this.richiesta = richiesta;
	}

	/**
	 * Returns a reversed copy, for example [1, 2, 3] gives [3, 2, 1]. A null or empty input gives
	 * a zero-length array, never null.
	 */
	private double[] invertiOrdine(double[] arrayInput) {
		double[] arrayOutput = new double[0];
		if (arrayInput != null && arrayInput.length > 0) {
			arrayOutput = new double[arrayInput.length];
			for (int i = arrayInput.length - 1, j = 0; i >= 0; i--, j++) {
				arrayOutput[j] = arrayInput[i];
			}
		}
		return arrayOutput;
	}

	/**
	 * Ricava dal vettore cumulato percentualeCosti la quota propria di ciascun bucket:
	 * il primo elemento resta invariato, gli altri sono la differenza rispetto alla somma
	 * delle quote precedenti, mai negativa.
	 */
	
	private double[] determinaVersioneNonCumulata(double[] percentualeCosti) {
		// Each output element is the cumulative value minus the largest cumulative value seen
		// before it, floored at zero. For example [0.2, 0.5, 0.4] gives [0.2, 0.3, 0.0], and the
		// output always sums to the largest input element.
		double[] percentualeCostiNonCumulato = new double[percentualeCosti.length];
		double sommaBucketPrec = 0;
		for (int i=0; i<percentualeCosti.length; i++) { 
			
				/* Determino il peso dei titoli del bucket attuale */
				percentualeCostiNonCumulato[i] = (i==0) ? percentualeCosti[i] : Math.max(0, percentualeCosti[i] - sommaBucketPrec);
			// The running sum is the sum of the non-cumulative values already written. Because of
			// the floor, it never drops below the largest cumulative value seen so far.
			sommaBucketPrec += percentualeCostiNonCumulato[i];
		}
		return percentualeCostiNonCumulato;
	} 
	
	/**
	 * Vincoli di liquidabilita' basati sul tempo residuo dei titoli, con le percentuali
	 * di costo in versione non cumulata.
	 */
	public List<VincoloPPE> getVincoliLiquidabilita6(List<? extends TitoloType> listaTitoli, Richiesta51 richiesta, ParametriSessionePicking parametriPPE) {
	
		List<VincoloPPE> listaVincoli = new ArrayList<VincoloPPE>();
	
		double[] orizzontiTemporali = GestorePPEUtils.settaOrizzontiTemporali(richiesta);
		orizzontiTemporali = invertiOrdine(orizzontiTemporali);
		
		/* Recupero il profilo di rischio del cliente in input */
		ProfiloTolleranza profiloCliente = (ProfiloTolleranza) GestoreSuitability.getInstance().getParametri(richiesta.getParametriPicking().getBancaRete()).getProfiloTolleranza(richiesta.getParametriMifid().getRischio());
		/* Sistemo il vettore dei costi relativi ai bucket */
		Collection<Double> soglieLiq = profiloCliente.getSoglieLiqPerHP().values();
		// With no thresholds there are no buckets, so no constraint is produced. Going on would
		// index an empty array.
		if (soglieLiq==null || soglieLiq.size()==0) return listaVincoli;
		
		Double[] costiOrizzontiTemporali = soglieLiq.toArray(new Double[soglieLiq.size()]);
		// The thresholds come from map values, so any order the map has is discarded. After
		// sorting ascending and reversing, for example {3.0, 1.0, 5.0} becomes [5.0, 3.0, 1.0].
		// Equal thresholds are kept and give a bucket that can never hold a title.
		Arrays.sort(costiOrizzontiTemporali);
		costiOrizzontiTemporali = invertArray(costiOrizzontiTemporali);
		
		/* Determino dalla richiesta il vettore che contiene %costiLiquidabilita */
		double[] percentualeCosti = GestorePPEUtils.settaPercentualiCostiRichiesta51(richiesta);
		/* Determino la versione non cumulata */
		double[] percentualeCostiNonCumulato = determinaVersioneNonCumulata(percentualeCosti);
		// Unlike getVincoliLiquidabilita, this passes the non-cumulative shares, and titles are
		// classified by residual time instead of ISR liquidity.
		creaVincoliLiquidabilita6(listaTitoli, richiesta, listaVincoli, costiOrizzontiTemporali, percentualeCostiNonCumulato);
		return listaVincoli;
	}
	
	@Override
	public List<VincoloPPE> getVincoliLiquidabilita(List<? extends TitoloType> listaTitoli, Richiesta51 richiesta, ParametriSessionePicking parametriPPE) {
	
		List<VincoloPPE> listaVincoli = new ArrayList<VincoloPPE>();
	
		double[] orizzontiTemporali = GestorePPEUtils.settaOrizzontiTemporali(richiesta);
		orizzontiTemporali = invertiOrdine(orizzontiTemporali);
		
		/* Recupero il profilo di rischio del cliente in input */
		ProfiloTolleranza profiloCliente = (ProfiloTolleranza) GestoreSuitability.getInstance().getParametri(richiesta.getParametriPicking().getBancaRete()).getProfiloTolleranza(richiesta.getParametriMifid().getRischio());
		/* Sistemo il vettore dei costi relativi ai bucket */
		Collection<Double> soglieLiq = profiloCliente.getSoglieLiqPerHP().values();
		if (soglieLiq==null || soglieLiq.size()==0) return listaVincoli;
		
		Double[] costiOrizzontiTemporali = soglieLiq.toArray(new Double[soglieLiq.size()]);
		Arrays.sort(costiOrizzontiTemporali);
		costiOrizzontiTemporali = invertArray(costiOrizzontiTemporali);
		
		/* Determino dalla richiesta il vettore che contiene %costiLiquidabilita */
		double[] percentualeCosti = GestorePPEUtils.settaPercentualiCostiRichiesta51(richiesta);
		creaVincoliLiquidabilita(listaTitoli, richiesta, listaVincoli, costiOrizzontiTemporali, percentualeCosti);
		return listaVincoli;
	}
	
	/**
	 * Per ogni bucket somma, rispetto all'importo investibile originale, la componente in mantengo
	 * dei titoli del PTF in essere il cui tempo residuo supera il costo del bucket successivo;
	 * ogni titolo viene imputato una sola volta, al primo bucket che soddisfa la condizione.
	 * Il residuo fino a 1.0 va sull'ultimo bucket.
	 */
	public List<VincoloPPE> getVincoliLiquidabilitaMigliorativa6(List<? extends TitoloType> listaTitoli, Richiesta51 richiesta, ParametriSessionePicking parametriPPE) {
	
		List<VincoloPPE> listaVincoli = new ArrayList<VincoloPPE>();
	
		/* Recupero il profilo di rischio del cliente in input */
		ProfiloTolleranza profiloCliente = (ProfiloTolleranza) GestoreSuitability.getInstance().getParametri(richiesta.getParametriPicking().getBancaRete()).getProfiloTolleranza(richiesta.getParametriMifid().getRischio());
		/* Sistemo il vettore dei costi relativi ai bucket */
		Collection<Double> soglieLiq = profiloCliente.getSoglieLiqPerHP().values();
		if (soglieLiq==null || soglieLiq.size()==0) return listaVincoli;
		Double[] costiOrizzontiTemporali = soglieLiq.toArray(new Double[soglieLiq.size()]);
		Arrays.sort(costiOrizzontiTemporali);
		costiOrizzontiTemporali = invertArray(costiOrizzontiTemporali);
	
		// There is one share per bucket, all starting at zero. Only the residual step below fills
		// the last bucket.
		double[] percentualeCosti = new double[soglieLiq.size()];

		PtfIsr ptfInessere = richiesta.getPtfInEssere();

    	List<String> titoliTrovati = new ArrayList<String>();
		// The thresholds are descending, so the test value > threshold[i+1] gets easier as i
		// grows. A title is charged to the smallest i that it passes. A value above threshold[0]
		// still lands in bucket 0, and a value at or below the lowest threshold is never charged.
		for (int i=0; i<costiOrizzontiTemporali.length-1; i++) { // L'ultimo bucket riceve solo il residuo
			/* Recupero il titolo dal PTF in essere */
			for (Iterator iterator = ptfInessere.getSaldi().iterator(); iterator.hasNext();) {
				SaldoSuitability saldo = (SaldoSuitability) iterator.next();
				String codiceTitolo = saldo.getCodiceCompleto();
				/* Determino il peso dei titoli del bucket attuale */
				double componenteMantengoTitolo = 0;
				
				InfoTitoloPPE infoTitoloPPE = richiesta.getInfoTitoliMap().get(codiceTitolo);
				// -1.0 stands for a missing residual time. Titles without info or without a
				// residual time add nothing to any bucket.
				double tempoResiduoTitolo = infoTitoloPPE != null ? infoTitoloPPE.getTempoResiduo() : -1.0;
				if (infoTitoloPPE != null && tempoResiduoTitolo != -1.0) {
			
					if (infoTitoloPPE.isTitoloInMantengo()) {
						/* Determino il peso dei titoli in mantengo, se presenti, di quel generico bucket */
						Map<String, Double> componenteMantengoTitoliMap = richiesta.getComponenteMantengoTitoliMap();
						// A title marked as in mantengo needs an entry under its complete code,
						// because the value is unboxed. Titles not in mantengo keep a component of
						// 0.
						componenteMantengoTitolo = componenteMantengoTitoliMap.get(codiceTitolo);
					}

					if (tempoResiduoTitolo > costiOrizzontiTemporali[i+1] && !titoliTrovati.contains(codiceTitolo)) {
						// Quindi imputo la componente titoli in mantengo sul primo bucket con rischio MAX noto
						double peso = componenteMantengoTitolo / richiesta.getImportoInvestibileOriginale();
						percentualeCosti[i] += peso;
						// The code is recorded so that later buckets skip it, and each title
						// counts only once.
						titoliTrovati.add(codiceTitolo);
					}	
				}
			}
		}

		/* Se la somma delle % e' minore di 1.0 il residuo va sull'ultimo bucket */
		double sommaPerc = 0;
		for (int i=0; i<percentualeCosti.length; i++) {
			sommaPerc += percentualeCosti[i];
		}
		if (sommaPerc<1.0) {
			// Only a shortfall is filled in. For example shares [0.2, 0.3, 0.0] become [0.2, 0.3,
			// 0.5]. A total at or above 1.0 is left unchanged.
			percentualeCosti[percentualeCosti.length-1] += (1.0 - sommaPerc);
		}

		creaVincoliLiquidabilita6(listaTitoli, richiesta, listaVincoli, costiOrizzontiTemporali, percentualeCosti);
		return listaVincoli;
	}
	
	/**
	 * Per ogni bucket somma, rispetto all'importo investibile originale, la componente in mantengo
	 * dei titoli del PTF in essere il cui rischio liquidita' (da ISR) supera il costo del bucket
	 * successivo; ogni titolo viene imputato una sola volta, al primo bucket che soddisfa la condizione.
	 * Il residuo fino a 1.0 va sull'ultimo bucket.
	 */
	@Override
	public List<VincoloPPE> getVincoliLiquidabilitaMigliorativa(List<? extends TitoloType> listaTitoli, Richiesta51 richiesta, ParametriSessionePicking parametriPPE) throws Exception {
	
		List<VincoloPPE> listaVincoli = new ArrayList<VincoloPPE>();
		
		double[] orizzontiTemporali = GestorePPEUtils.settaOrizzontiTemporali(richiesta);
		orizzontiTemporali = invertiOrdine(orizzontiTemporali);
	
		/* Recupero il profilo di rischio del cliente in input */
		ProfiloTolleranza profiloCliente = (ProfiloTolleranza) GestoreSuitability.getInstance().getParametri(richiesta.getParametriPicking().getBancaRete()).getProfiloTolleranza(richiesta.getParametriMifid().getRischio());
		/* Sistemo il vettore dei costi relativi ai bucket */
		Collection<Double> soglieLiq = profiloCliente.getSoglieLiqPerHP().values();
		if (soglieLiq==null || soglieLiq.size()==0) return listaVincoli;
		Double[] costiOrizzontiTemporali = soglieLiq.toArray(new Double[soglieLiq.size()]);
		Arrays.sort(costiOrizzontiTemporali);
		costiOrizzontiTemporali = invertArray(costiOrizzontiTemporali);
	
		double[] percentualeCosti = new double[soglieLiq.size()];

		PtfIsr ptfInessere = richiesta.getPtfInEssere();
		HashMap<Integer, List<String>> testMap = new HashMap<Integer, List<String>>();

    	List<String> titoliTrovati = new ArrayList<String>();
		for (int i=0; i<costiOrizzontiTemporali.length-1; i++) { // L'ultimo bucket riceve solo il residuo
			/* Scorro i saldi del PTF in essere */
			for (Iterator iterator = ptfInessere.getSaldi().iterator(); iterator.hasNext();) {
				SaldoSuitability saldo = (SaldoSuitability) iterator.next();
				/* ID codice titolo sul ptf */
				String primoCodice = saldo.getCodice();
				String secondoCodice = saldo.getSecondoCodice();
				/* ID codice titolo sulla richiesta */
				String codiceTitolo = Util.isCliente6() ? saldo.getCodiceCompleto() : saldo.getCodiceCatalogo();
				/* Determino il peso dei titoli del bucket attuale */
				double componenteMantengoTitolo = 0;
			
				Map<String, InfoTitoloPPE> infoTitoliMap = richiesta.getInfoTitoliMap();
				/*-- Saldo con doppio codice non composto: si usa il primo codice; altrimenti il secondo codice per la liquidita'. --*/
				String codicePerCalcoloLiquidita; /* Codice utilizzato x determinare la liquidita dall'isr. */
				String codicePerTitoliTrovati; /* Chiave inserita nell'arraylist dei titoli trovati */
				// This branch handles a single code or a composite double code. In that case ISR
				// liquidity uses the second code, the found-list key is "first.second", info is
				// looked up by the first code, and the mantengo amount is looked up by the first
				// code plus the marking suffix.
				if (!(saldo.isSaldoPresenteDoppioCodice() && !saldo.isSaldoCodiceComposto())) {
					/* Saldo con codici componenti i.e. saldo veste */
					codicePerCalcoloLiquidita = secondoCodice;
					// Using the composite key keeps two balances that share a first code apart in
					// titoliTrovati.
					codicePerTitoliTrovati = primoCodice + "." + secondoCodice;
					String codiceMarcato = primoCodice + PPEVariablesI.VALORE_MARCATURA.getValue();
					InfoTitoloPPE infoTitoloPPE = infoTitoliMap.get(primoCodice);
					if (infoTitoloPPE != null && infoTitoloPPE.isTitoloInMantengo()) {
						/* Recupero l'importo in mantengo del titolo */
						Map<String, Double> componenteMantengoTitoliMap = richiesta.getComponenteMantengoTitoliMap();
						componenteMantengoTitolo = componenteMantengoTitoliMap.get(codiceMarcato);
					}
				} else {
					codicePerCalcoloLiquidita = primoCodice;
					codicePerTitoliTrovati = primoCodice;
	
					// Info is looked up by the request-side code, which depends on
					// Util.isCliente6, but the mantengo amount is keyed by the first code.
					InfoTitoloPPE infoTitoloPPE = infoTitoliMap.get(codiceTitolo);
					if (infoTitoloPPE != null && infoTitoloPPE.isTitoloInMantengo()) {
						/* Recupero l'importo in mantengo del titolo */
						Map<String, Double> componenteMantengoTitoliMap = richiesta.getComponenteMantengoTitoliMap();
						componenteMantengoTitolo = componenteMantengoTitoliMap.get(primoCodice);
					}
				}

				/* Determino il rischio liquidita' del titolo dall'ISR */
				double rischioLiquidita = PPEVariablesI.RISCHIO_LIQUIDITA_DEFAULT.doubleValue();
				if (GestoreIsr.getInstance().getTitoloIsr(codicePerCalcoloLiquidita) != null) {
					SaldoIsr saldoIsr = new SaldoIsr();
					saldoIsr.setTitoloIsr(GestoreIsr.getInstance().getTitoloIsr(codicePerCalcoloLiquidita));
					if (!Double.isNaN(saldoIsr.getTitoloIsr().getIndicatoreLiquidita())) {
						rischioLiquidita = saldoIsr.getTitoloIsr().getIndicatoreLiquidita();
					}
				}

				if (rischioLiquidita > costiOrizzontiTemporali[i+1] && !titoliTrovati.contains(codicePerTitoliTrovati)) {
					// Quindi imputo la componente titoli in mantengo sul primo bucket con rischio MAX noto
					double peso = componenteMantengoTitolo / richiesta.getImportoInvestibileOriginale();
					percentualeCosti[i] += peso;
					titoliTrovati.add(codicePerTitoliTrovati);
					
					List<String> l = testMap.get(i);
					if (l==null) {
						l= new ArrayList<String>();
						testMap.put(i, l);
					}
					l.add(codicePerTitoliTrovati);
				}	
			}
		}

		/* Se la somma delle % e' minore di 1.0 il residuo va sull'ultimo bucket */
		double sommaPerc = 0;
		for (int i=0; i<percentualeCosti.length; i++) {
			sommaPerc += percentualeCosti[i];
		}
		if (sommaPerc<1.0) {
			percentualeCosti[percentualeCosti.length-1] += (1.0 - sommaPerc);
		}

		creaVincoliLiquidabilita(listaTitoli, richiesta, listaVincoli, costiOrizzontiTemporali, percentualeCosti);
		return listaVincoli;
	}

	/**
	* Classifica i titoli nei bucket in base al tempo residuo.
	* Il vettore percentualeCosti e' valorizzato non in modo cumulativo.
	*/
	private void creaVincoliLiquidabilita6(List<? extends TitoloType> listaTitoli, Richiesta51 richiesta, List<VincoloPPE> listaVincoli, Double[] costiOrizzontiTemporali, double[] percentualeCosti) {
		
		// The bucket count comes from the shares vector, which must have the same length as the
		// thresholds. The bucket at i covers the range (threshold[i+1], threshold[i]].
		int nBucket = percentualeCosti.length;
		/* listaTitoliPerBucket[i] contiene i TitoloPPE con valore <= costiOrizzontiTemporali[i] 
		 * e > costiOrizzontiTemporali[i+1]; l'ultimo bucket quelli <= costiOrizzontiTemporali[nBucket-1]. 
		 * costiOrizzontiTemporali e' gia' in ordine decrescente. */
		ArrayList<TitoloType>[] listaTitoliPerBucket = new ArrayList[costiOrizzontiTemporali.length];
		for (int i=0; i<nBucket; i++) {
			listaTitoliPerBucket[i] = new ArrayList<TitoloType>();
		}

		ListIterator<? extends TitoloType> listIterator = listaTitoli.listIterator();
		while (listIterator.hasNext()) {
			TitoloPPE titoloPPE = (TitoloPPE) listIterator.next();
			String codiceTitolo = titoloPPE.getCodice();
			InfoTitoloPPE infoTitoloPPE = richiesta.getInfoTitoliMap().get(codiceTitolo);
			double tempoResiduoTitolo = infoTitoloPPE != null ? infoTitoloPPE.getTempoResiduo() : -1.0;
			// Titles with no info or with a residual time of -1 go into no bucket, so no
			// constraint covers them.
			if (infoTitoloPPE != null && tempoResiduoTitolo != -1.0) {
		    	for (int i=0; i<nBucket; i++) {
		    		// The last bucket has a lower bound of -1. So a value of 0, or a small
		    		// negative value above -1, still falls into it.
		    		double limiteMin = (i+1)<nBucket ? costiOrizzontiTemporali[i+1] : -1;
		    		if (tempoResiduoTitolo <= costiOrizzontiTemporali[i] && tempoResiduoTitolo > limiteMin) {
		    			/* Inserisco il titolo nel bucket di appartenenza. */
		    	    	listaTitoliPerBucket[i].add(titoloPPE);
		    	    	break;
		    		}
		    	}
			}
		}
		
		double limiteCumulato = 0;
		/* Ultimo bucket non vuoto raggiunto prima che il limite cumulato arrivi a 1. */
		int indiceDaGirare = -1;
		
		/* Valutando il vettore di percentuali non cumulate ATTENZIONE! non bastera un solo elemento 
		 * >= 1 ma dovra la componente che supera la soglia ha effettivamente titoli */
		for (int i=0; (i<nBucket && (limiteCumulato<1 || (limiteCumulato>=1 && indiceDaGirare==-1))); i++) { 
			// Example: shares [0.3, 0.5, 0.2] with buckets 0 and 2 non-empty. The totals are 0.3,
			// 0.8 and 1.0, so indiceDaGirare = 2. The sum is in floating point, so a total that
			// should be 1 may be slightly below it and make the loop go one step further.
			limiteCumulato += percentualeCosti[i];
			if (!listaTitoliPerBucket[i].isEmpty()) {
				indiceDaGirare = i;
			}
		}
		
		double limite = 0;
		ArrayList<TitoloType> listaTitoliIncrementale = new ArrayList<TitoloType>();
	
		/* Per ogni bucket non vuoto prima di indiceDaGirare genera un vincolo sui titoli dei bucket fino a quello attuale. */
		for (int i=0; i<indiceDaGirare; i++) {
			// The limit adds up the shares of every bucket up to i, empty ones included. So each
			// type 1 limit is the cumulative share up to bucket i.
			limite += percentualeCosti[i];
			if (!listaTitoliPerBucket[i].isEmpty()) {
				// The title sets are nested. The constraint for bucket i covers every title in the
				// non-empty buckets 0..i, not only bucket i.
				listaTitoliIncrementale.addAll(listaTitoliPerBucket[i]);
				VincoloPPE vincoloPPE = new VincoloPPE();
				vincoloPPE.initValori(listaTitoli.size());
				double[] valori = vincoloPPE.getValori();
				for (Iterator<TitoloType> iterator = listaTitoliIncrementale.iterator(); iterator.hasNext();) {
		    		TitoloPPE titoloPPE = (TitoloPPE) iterator.next();
		    		int posizione = GestoreTitoli.getInstance().calcolaPosizioneTitoloInListaTitoli(titoloPPE, listaTitoli);
		    		if (posizione != -1) {
		    			// A position is the title's index in listaTitoli. A title not found there
		    			// (-1) is left out of the constraint.
		    			valori[posizione] = 1;
		    		}
		    	}
		    	// The round factor is added only to the cumulative type 1 limits, as a tolerance
		    	// on the sum. The final constraint below gets none.
		    	vincoloPPE.setLimite(limite + GestoreSuitability.getInstance().getRoundFactor());
		    	vincoloPPE.setTipoConfronto(1);
		    	listaVincoli.add(vincoloPPE);
			}
		}
	
		if (indiceDaGirare == -1) return;
		listaTitoliIncrementale = new ArrayList<TitoloType>();
		// The last constraint groups every non-empty bucket from indiceDaGirare to the end. Its
		// limit is only the share of bucket indiceDaGirare, not a cumulative one.
		for (int i=indiceDaGirare; i<nBucket; i++) { // bucket da indiceDaGirare in poi
			if (!listaTitoliPerBucket[i].isEmpty()) {
				listaTitoliIncrementale.addAll(listaTitoliPerBucket[i]);
			}
		}
	
	    VincoloPPE vincoloPPE = new VincoloPPE();
	    vincoloPPE.initValori(listaTitoli.size());
	    double[] valori = vincoloPPE.getValori();
		for (Iterator<TitoloType> iterator = listaTitoliIncrementale.iterator(); iterator.hasNext();) {
	    	TitoloPPE titoloPPE = (TitoloPPE) iterator.next();
	    	int posizione = GestoreTitoli.getInstance().calcolaPosizioneTitoloInListaTitoli(titoloPPE, listaTitoli);
	    	if (posizione != -1) {
	    		valori[posizione] = 1;
	    	}
		}
	    vincoloPPE.setLimite(percentualeCosti[indiceDaGirare]);
		// With a single bucket the final constraint is built but never added, so only type 1
		// constraints can come out.
		if (nBucket > 1) {
			vincoloPPE.setTipoConfronto(2);
			listaVincoli.add(vincoloPPE);
		}
	}
	
	/**
	 * Classifica i titoli nei bucket in base al rischio liquidita' da ISR.
	 */
	private void creaVincoliLiquidabilita(List<? extends TitoloType> listaTitoli, Richiesta51 richiesta, List<VincoloPPE> listaVincoli, Double[] costiOrizzontiTemporali, double[] percentualeCosti) {
		
		int nBucket = percentualeCosti.length;
		/* listaTitoliPerBucket[i] contiene i TitoloPPE con valore <= costiOrizzontiTemporali[i] 
		 * e > costiOrizzontiTemporali[i+1]; l'ultimo bucket quelli <= costiOrizzontiTemporali[nBucket-1]. 
		 * costiOrizzontiTemporali e' gia' in ordine decrescente. */
		ArrayList<TitoloType>[] listaTitoliPerBucket = new ArrayList[costiOrizzontiTemporali.length];
		for (int i=0; i<nBucket; i++) {
			listaTitoliPerBucket[i] = new ArrayList<TitoloType>();
		}

		ListIterator<? extends TitoloType> listIterator = listaTitoli.listIterator();
		while (listIterator.hasNext()) {
			TitoloPPE titoloPPE = (TitoloPPE) listIterator.next();
			String codiceTitolo = titoloPPE.getCodice();

			/* Determinare il rischio liquidabilita' del titolo */
			String codiceIsin = GestoreTitoli.getInstance().getIsin(codiceTitolo);
			double liquidita = PPEVariablesI.RISCHIO_LIQUIDITA_DEFAULT.doubleValue();
			// The ISR lookup uses the ISIN of the title code. If ISR has no such title or its
			// indicator is NaN, the title keeps the default liquidity and is classified with it.
			if (GestoreIsr.getInstance().getTitoloIsr(codiceIsin) != null) {
				SaldoIsr saldo = new SaldoIsr();
				saldo.setTitoloIsr(GestoreIsr.getInstance().getTitoloIsr(codiceIsin));
				if (!Double.isNaN(saldo.getTitoloIsr().getIndicatoreLiquidita())) {
					liquidita = saldo.getTitoloIsr().getIndicatoreLiquidita();
				}
			}

	    	for (int i=0; i<nBucket; i++) {
	    		double limiteMin = (i+1)<nBucket ? costiOrizzontiTemporali[i+1] : -1;
	    		if (liquidita <= costiOrizzontiTemporali[i] && liquidita > limiteMin) {
	    			/* Inserisco il titolo nel bucket di appartenenza. */
	    	    	listaTitoliPerBucket[i].add(titoloPPE);
	    	    	break;
	    		}
	    	}
			
		}
		
		double limiteCumulato = 0;
		/* Ultimo bucket non vuoto raggiunto prima che il limite cumulato arrivi a 1. */
		int indiceDaGirare = -1;
		
		/* Valutando il vettore di percentuali non cumulate ATTENZIONE! non bastera un solo elemento 
		 * >= 1 ma dovra la componente che supera la soglia ha effettivamente titoli */
		for (int i=0; (i<nBucket && (limiteCumulato<1 || (limiteCumulato>=1 && indiceDaGirare==-1))); i++) { 
			limiteCumulato += percentualeCosti[i];
			if (!listaTitoliPerBucket[i].isEmpty()) {
				indiceDaGirare = i;
			}
		}
		
		double limite = 0;
		ArrayList<TitoloType> listaTitoliIncrementale = new ArrayList<TitoloType>();
	
		/* Per ogni bucket non vuoto prima di indiceDaGirare genera un vincolo sui titoli dei bucket fino a quello attuale. */
		for (int i=0; i<indiceDaGirare; i++) {
			limite += percentualeCosti[i];
			if (!listaTitoliPerBucket[i].isEmpty()) {
				listaTitoliIncrementale.addAll(listaTitoliPerBucket[i]);
				VincoloPPE vincoloPPE = new VincoloPPE();
				vincoloPPE.initValori(listaTitoli.size());
				double[] valori = vincoloPPE.getValori();
				for (Iterator<TitoloType> iterator = listaTitoliIncrementale.iterator(); iterator.hasNext();) {
		    		TitoloPPE titoloPPE = (TitoloPPE) iterator.next();
		    		int posizione = GestoreTitoli.getInstance().calcolaPosizioneTitoloInListaTitoli(titoloPPE, listaTitoli);
		    		if (posizione != -1) {
		    			valori[posizione] = 1;
		    		}
		    	}
		    	vincoloPPE.setLimite(limite + GestoreSuitability.getInstance().getRoundFactor());
		    	vincoloPPE.setTipoConfronto(1);
		    	listaVincoli.add(vincoloPPE);
			}
		}
	
		if (indiceDaGirare == -1) return;
		listaTitoliIncrementale = new ArrayList<TitoloType>();
		for (int i=indiceDaGirare; i<nBucket; i++) { // bucket da indiceDaGirare in poi
			if (!listaTitoliPerBucket[i].isEmpty()) {
				listaTitoliIncrementale.addAll(listaTitoliPerBucket[i]);
			}
		}
	
	    VincoloPPE vincoloPPE = new VincoloPPE();
	    vincoloPPE.initValori(listaTitoli.size());
	    double[] valori = vincoloPPE.getValori();
		for (Iterator<TitoloType> iterator = listaTitoliIncrementale.iterator(); iterator.hasNext();) {
	    	TitoloPPE titoloPPE = (TitoloPPE) iterator.next();
	    	int posizione = GestoreTitoli.getInstance().calcolaPosizioneTitoloInListaTitoli(titoloPPE, listaTitoli);
	    	if (posizione != -1) {
	    		valori[posizione] = 1;
	    	}
		}
	    vincoloPPE.setLimite(percentualeCosti[indiceDaGirare]);
		if (nBucket > 1) {
			vincoloPPE.setTipoConfronto(2);
			listaVincoli.add(vincoloPPE);
		}
	}
	
	/**
	 * Returns a reversed copy, for example [1.0, 3.0, 5.0] gives [5.0, 3.0, 1.0]. The elements
	 * themselves are shared, not copied.
	 */
	private Double[] invertArray(Double[] costiOrizzontiTemporali) {

		Double[] newArray = new Double[costiOrizzontiTemporali.length];
		for (int i = 0; i < costiOrizzontiTemporali.length; i++) {
			Double d = costiOrizzontiTemporali[i];
			newArray[costiOrizzontiTemporali.length - 1 - i] = d;
		}
		return newArray;
	}
	
	@Override
	public List<VincoloPPE> getVincoliLiquiditaMigliorativa(
			List<? extends TitoloType> listaTitoli, Richiesta51 richiesta) {

		List<VincoloPPE> listaVincoli = new ArrayList<VincoloPPE>();
		List<BucketI> orizzontiSE = GestoreSuitability.getInstance().getParametri(richiesta.getParametriPicking().getBancaRete()).getOrizzontiTemporali();
		int nBucket = orizzontiSE.size();
		double[] percentualiOrizzontiTemporali = new double[nBucket];

		PtfIsr ptfInessere = richiesta.getPtfInEssere();

		double ii = richiesta.getImportoInvestibileOriginale();
		
		double limite = 0;
		
		for (Iterator iterator = ptfInessere.getSaldi().iterator(); iterator.hasNext();) {
			SaldoSuitability saldo = (SaldoSuitability) iterator.next();
			/* ID codice titolo sul ptf */
			String primoCodice = saldo.getCodice();
			/* ID codice titolo sulla richiesta */
			String codiceTitolo = Util.isCliente6() ? saldo.getCodiceCompleto() : saldo.getCodiceCatalogo();

			Map<String, InfoTitoloPPE> infoTitoliMap = richiesta.getInfoTitoliMap();
			// A double code that is not composite uses the request-side code. Any other balance
			// uses its first code.
			String codice = (saldo.isSaldoPresenteDoppioCodice() && !saldo.isSaldoCodiceComposto()) ? codiceTitolo : primoCodice;
			InfoTitoloPPE infoTitoloPPE = infoTitoliMap.get(codice);
			if (null == infoTitoloPPE) {
				continue;
			} 
			int iot = infoTitoloPPE.getTitoloPPE().getIndiceOrizzonteTemporale();

			// Horizon indices count the other way from bucket positions. With 4 buckets, index 0
			// maps to position 3 and index 3 maps to position 0. Indices outside the range are
			// skipped, so those balances add to no bucket.
			int i = nBucket - iot - 1;
			if (i >= 0 && i < nBucket) {
				// The share is the balance value over the original investable amount. For example
				// 25000 out of 100000 adds 0.25.
				percentualiOrizzontiTemporali[i] += saldo.getCtv() / ii;
			}
		}

		/* Se la somma delle % e' minore di 1.0 il residuo va sull'ultimo bucket */
		double sommaPerc = 0;
		for (int i=0; i<percentualiOrizzontiTemporali.length; i++) {
			sommaPerc += percentualiOrizzontiTemporali[i];
		}
		if (sommaPerc<1.0) {
			percentualiOrizzontiTemporali[percentualiOrizzontiTemporali.length-1] += (1.0 - sommaPerc);
		}

		/* Percorro la lista di titoli e la classifico per bucket di liquidita'. */
		ArrayList<TitoloType>[] listaTitoliPerBucket = new ArrayList[nBucket];
		for (int i=0; i<nBucket; i++) {
			listaTitoliPerBucket[i] = new ArrayList<TitoloType>();
		}
		ListIterator<? extends TitoloType> listIterator = listaTitoli.listIterator();
		while (listIterator.hasNext()) {
			TitoloPPE titoloPPE = (TitoloPPE) listIterator.next();
			String codiceTitolo = titoloPPE.getCodice();
			/* Controllo che il codice sia valido e che il titolo abbia parametri prodotto */
			if (codiceTitolo != null && codiceTitolo.trim().length() != 0) {
				ProdottiKeyType prodottiKeyType = new ProdottiKeyTypeImpl();
				// When Util.isCliente6 is false, the title code is used as the catalogue code
				// unchanged.
				String codiceCatalogo = (Util.isCliente6() == false) ? codiceTitolo : GestoreTitoli.getInstance().getCodiceCatalogo(codiceTitolo);
				prodottiKeyType.setCodiceIsin(codiceCatalogo);
				ParametriProdottoKey ppk = new ParametriProdottoKey(prodottiKeyType);
				if (GestoreProdottiPPE.getInstance().getParametriProdotto(ppk) != null) {
					int indiceBucket = titoloPPE.getIndiceOrizzonteTemporale();
					// Unlike the balance loop above, there is no bounds check here. The title's
					// horizon index must lie in 0..nBucket-1.
					listaTitoliPerBucket[nBucket-indiceBucket-1].add(titoloPPE);
				}
			}
		}

		double limiteCumulato = 0;
		int indiceDaGirare = -1;
		
		/* Valutando il vettore di percentuali non cumulate ATTENZIONE! non bastera un solo elemento >= 1 
		 * ma dovra la componente che supera la soglia ha effettivamente titoli */
		for (int i=0; (i<nBucket && (limiteCumulato<1 || (limiteCumulato>=1 && indiceDaGirare==-1))); i++) { 
			limiteCumulato += percentualiOrizzontiTemporali[i];
			if (!listaTitoliPerBucket[i].isEmpty()) {
				indiceDaGirare = i;
			}
		}
		
		ArrayList<TitoloType> listaTitoliIncrementale = new ArrayList<TitoloType>();
	
		/* Per ogni bucket non vuoto prima di indiceDaGirare genera un vincolo sui titoli dei bucket fino a quello attuale. */
		for (int i=0; i<indiceDaGirare; i++) {
			limite += percentualiOrizzontiTemporali[i];
			if (!listaTitoliPerBucket[i].isEmpty()) {
				listaTitoliIncrementale.addAll(listaTitoliPerBucket[i]);
				VincoloPPE vincoloPPE = new VincoloPPE();
				vincoloPPE.initValori(listaTitoli.size());
				double[] valori = vincoloPPE.getValori();
				for (Iterator<TitoloType> iterator = listaTitoliIncrementale.iterator(); iterator.hasNext();) {
					TitoloPPE titoloPPE = (TitoloPPE) iterator.next();
					int posizione = GestoreTitoli.getInstance().calcolaPosizioneTitoloInListaTitoli(titoloPPE, listaTitoli);
					if (posizione != -1) {
						valori[posizione] = 1;
					}
				}
		    	vincoloPPE.setLimite(limite + GestoreSuitability.getInstance().getRoundFactor());
		    	vincoloPPE.setTipoConfronto(1);
		    	listaVincoli.add(vincoloPPE);
			}
		}
	
		if (indiceDaGirare == -1) return listaVincoli;
		listaTitoliIncrementale = new ArrayList<TitoloType>();
		for (int i=indiceDaGirare; i<nBucket; i++) { // bucket da indiceDaGirare in poi
			if (!listaTitoliPerBucket[i].isEmpty()) {
				listaTitoliIncrementale.addAll(listaTitoliPerBucket[i]);
			}
		}
	
	    VincoloPPE vincoloPPE = new VincoloPPE();
	    vincoloPPE.initValori(listaTitoli.size());
	    double[] valori = vincoloPPE.getValori();
		for (Iterator<TitoloType> iterator = listaTitoliIncrementale.iterator(); iterator.hasNext();) {
	    	TitoloPPE titoloPPE = (TitoloPPE) iterator.next();
	    	int posizione = GestoreTitoli.getInstance().calcolaPosizioneTitoloInListaTitoli(titoloPPE, listaTitoli);
	    	if (posizione != -1) {
	    		valori[posizione] = 1;
	    	}
		}
	    vincoloPPE.setLimite(percentualiOrizzontiTemporali[indiceDaGirare]);
		if (nBucket > 1) {
			vincoloPPE.setTipoConfronto(2);
			listaVincoli.add(vincoloPPE);
		}
	
		return listaVincoli;
	}

	@Override
	public List<VincoloPPE> getVincoliLiquidita(List<? extends TitoloType> listaTitoli, Richiesta51 richiesta) {
		List<VincoloPPE> listaVincoli = new ArrayList<VincoloPPE>();
		List<BucketI> orizzontiSE = GestoreSuitability.getInstance().getParametri(richiesta.getParametriPicking().getBancaRete()).getOrizzontiTemporali();
		double[] orizzontiTemporali = new double[orizzontiSE.size()];
	
		for (int i = (orizzontiSE.size() - 1), j = 0; i >= 0; i--, j++) {
			BucketI buck = orizzontiSE.get(i);
			double soglia = buck.getMassimo();
			orizzontiTemporali[j] = soglia;
		}
	
		// The number of buckets is taken from the length of the shares vector. The titles are
		// placed into buckets by their own horizon index, reversed in the same way as above.
		double[] percentualiOrizzontiTemporali = GestorePPEUtils.settaPercentualiOrizzontiTemporali(richiesta);
	
		double limite = 0;
	
		/* Percorro la lista di titoli e la classifico per bucket di liquidita'. */
		int nBucket = percentualiOrizzontiTemporali.length;
		ArrayList<TitoloType>[] listaTitoliPerBucket = new ArrayList[nBucket];
	
		for (int i=0; i<nBucket; i++) {
			listaTitoliPerBucket[i] = new ArrayList<TitoloType>();
		}
	
		ListIterator<? extends TitoloType> listIterator = listaTitoli.listIterator();
		while (listIterator.hasNext()) {
			TitoloPPE titoloPPE = (TitoloPPE) listIterator.next();
			String codiceTitolo = titoloPPE.getCodice();
			/* Controllo che il codice sia valido e che il titolo abbia parametri prodotto */
			if (codiceTitolo != null && codiceTitolo.trim().length() != 0) {
				ProdottiKeyType prodottiKeyType = new ProdottiKeyTypeImpl();
				String codiceCatalogo = (Util.isCliente6() == false) ? codiceTitolo : GestoreTitoli.getInstance().getCodiceCatalogo(codiceTitolo);
				prodottiKeyType.setCodiceIsin(codiceCatalogo);
				ParametriProdottoKey ppk = new ParametriProdottoKey(prodottiKeyType);
				if (GestoreProdottiPPE.getInstance().getParametriProdotto(ppk) != null) {
					int indiceBucket = titoloPPE.getIndiceOrizzonteTemporale();
					listaTitoliPerBucket[nBucket-indiceBucket-1].add(titoloPPE);
				}
			}
		}
	
		double limiteCumulato = 0;
		/* Ultimo bucket non vuoto raggiunto prima che il limite cumulato arrivi a 1. */
		int indiceDaGirare = -1;
		
		/* Valutando il vettore di percentuali non cumulate ATTENZIONE! non bastera un solo elemento 
		 * >= 1 ma dovra la componente che supera la soglia ha effettivamente titoli */
		for (int i=0; (i<nBucket && (limiteCumulato<1 || (limiteCumulato>=1 && indiceDaGirare==-1))); i++) { 
			limiteCumulato += percentualiOrizzontiTemporali[i];
			if (!listaTitoliPerBucket[i].isEmpty()) {
				indiceDaGirare = i;
			}
		}
		if (indiceDaGirare == -1) return listaVincoli;
		
		ArrayList<TitoloType> listaTitoliIncrementale = new ArrayList<TitoloType>();
	
		/* Per ogni bucket non vuoto prima di indiceDaGirare genera un vincolo sui titoli dei bucket fino a quello attuale. */
		for (int i=0; i<indiceDaGirare; i++) {
			limite += percentualiOrizzontiTemporali[i];
			if (!listaTitoliPerBucket[i].isEmpty()) {
				listaTitoliIncrementale.addAll(listaTitoliPerBucket[i]);
				VincoloPPE vincoloPPE = new VincoloPPE();
				vincoloPPE.initValori(listaTitoli.size());
				double[] valori = vincoloPPE.getValori();
				for (Iterator<TitoloType> iterator = listaTitoliIncrementale.iterator(); iterator.hasNext();) {
		    		TitoloPPE titoloPPE = (TitoloPPE) iterator.next();
		    		int posizione = GestoreTitoli.getInstance().calcolaPosizioneTitoloInListaTitoli(titoloPPE, listaTitoli);
		    		if (posizione != -1) {
		    			valori[posizione] = 1;
		    		}
		    	}
		    	vincoloPPE.setLimite(limite + GestoreSuitability.getInstance().getRoundFactor());
		    	vincoloPPE.setTipoConfronto(1);
		    	listaVincoli.add(vincoloPPE);
			}
		}
	
		listaTitoliIncrementale = new ArrayList<TitoloType>();
		for (int i=indiceDaGirare; i<nBucket; i++) { // bucket da indiceDaGirare in poi
			if (!listaTitoliPerBucket[i].isEmpty()) {
				listaTitoliIncrementale.addAll(listaTitoliPerBucket[i]);
			}
		}
	
	    VincoloPPE vincoloPPE = new VincoloPPE();
	    vincoloPPE.initValori(listaTitoli.size());
	    double[] valori = vincoloPPE.getValori();
		for (Iterator<TitoloType> iterator = listaTitoliIncrementale.iterator(); iterator.hasNext();) {
	    	TitoloPPE titoloPPE = (TitoloPPE) iterator.next();
	    	int posizione = GestoreTitoli.getInstance().calcolaPosizioneTitoloInListaTitoli(titoloPPE, listaTitoli);
	    	if (posizione != -1) {
	    		valori[posizione] = 1;
	    	}
		}
	    vincoloPPE.setLimite(percentualiOrizzontiTemporali[indiceDaGirare]);
		if (nBucket > 1) {
			vincoloPPE.setTipoConfronto(2);
			listaVincoli.add(vincoloPPE);
		}
	
		return listaVincoli;
	}
}
