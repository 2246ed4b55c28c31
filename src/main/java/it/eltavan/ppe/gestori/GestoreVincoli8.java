/*
 * Turns explicit constraints from the request and the effective strategy, positions to keep from
 * the existing portfolio and a CVaR cap into VincoloPPE rows over the session's position vector.
 * After optimisation it moves unallocated cash onto held titles while respecting those bounds.
 * Each row carries a coefficient vector indexed by the titles-to-positions map, a limit expressed
 * as a fraction of the investable amount, and a comparison type: 0 is equality, 1 is <= and 2 is
 * >=. evNonCommSintUpdMinMax folds rows that touch a single title into that title's min/max.
 * mnginfov builds InfoVincolo records, redistributes cash through the integer-percentage path or
 * the residual path, then logs and optionally raises on violated constraints. The shared state
 * lives on Richiesta51: the cash still to place, the working map of counter-values per code and
 * the sorted constraint list, so detTitInc and the sorting must run before the per-title
 * allocators.
 */
package it.eltavan.ppe.gestori;

import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.paaengine.pickingEngine.model.VincoloType;
import it.eltavan.ppe.algoritmi.sessioniImpl.SessionePicking8;
import it.eltavan.ppe.algoritmi.sessioniImpl.SessionePickingAbstract;
import it.eltavan.ppe.gestori.model.GestoreCodiciTitoloAbstract;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestorePortafogliModelloAssetClassAbstract;
import it.eltavan.ppe.gestori.model.GestorePostPickingAbstract;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;
import it.eltavan.ppe.gestori.model.GestoreVincoliAbstract;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.InfoVincolo;
import eltavan.riskEngine.ppe.model.ItemVincolo;
import eltavan.riskEngine.ppe.model.ParametriSessionePicking;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.model.Vincolo;
import eltavan.riskEngine.ppe.model.VincoloEsteso;
import eltavan.riskEngine.ppe.model.VincoloPPE;
import eltavan.riskEngine.ppe.supplier.GestorePPE;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.utility.RiskEngineException;

/**
 * The cash-redistribution paths cast the request's picking session to SessionePicking8 and the
 * title and post-picking managers to their 8 variants, so this class depends on those
 * implementations being the active singletons.
 */
public class GestoreVincoli8 extends GestoreVincoliAbstract {

	private static final Logger logger = Logger.getLogger(GestoreVincoli8.class);

	@Override
	public void updMapVptfo(Richiesta51 richiesta51, String codiceCompleto) {
		PtfIsr ptfDelta = richiesta51.getPtfInEssereDelta();
		@SuppressWarnings("unchecked") List<Saldo> saldi = ptfDelta.getSaldi();
		//mi creo un oggetto SaldoSuitability fittizio col saldo che mi interessa cercare
		SaldoSuitability saldoDelta = new SaldoSuitability();
		saldoDelta.setCodice(codiceCompleto);
		int indexOf = saldi.indexOf(saldoDelta);
		double ctvDelta = 0.0;
		if(indexOf > -1){
			ctvDelta = ((SaldoSuitability) saldi.get(indexOf)).getCtv();
		}
		// se non è presente in portafoglio il ctv è 0
		if(richiesta51.getMvPtfO().containsKey(codiceCompleto) && ctvDelta >= 0){
			richiesta51.getMvPtfO().get(codiceCompleto)[1] = 1;
		}
	}

	@Override
	public void lvptfo(Richiesta51 richiesta51, List<VincoloPPE> listaVincoliPPE, Map<String, Integer> mappaTitoli2Posizioni) throws RiskEngineException {
		// Each registered code becomes a NEW/PERC constraint on its ISIN item, with min from slot
		// 0 and max from slot 1. Example: slots {0.2, 0.2}, relaxed to {0.2, 1} by the
		// two-argument updMapVptfo, give 0.2 <= w <= 1.
		if(!richiesta51.getMvPtfO().isEmpty()){
			Set<String> titoliInPtfDaTenere = richiesta51.getMvPtfO().keySet();
			for(String codiceTitoloCompleto : titoliInPtfDaTenere){
				VincoloEsteso vincolo = new VincoloEsteso();
				ItemVincolo itemVincolo = new ItemVincolo();
				itemVincolo.setAttributo("ISIN");
				itemVincolo.setValore(codiceTitoloCompleto);
				List<ItemVincolo> items = new ArrayList<ItemVincolo>();
				items.add(itemVincolo);
				vincolo.setItems(items);
				double minP = (richiesta51.getMvPtfO().get(codiceTitoloCompleto))[0];
				//Solo se voglio tenere il titolo a quantita' fissa allora lo vincolo al quantitativo in portafoglio
				double maxP = (richiesta51.getMantNoIntersezSet().contains(codiceTitoloCompleto)) ? minP : (richiesta51.getMvPtfO().get(codiceTitoloCompleto))[1];
				vincolo.setMin(minP);
				vincolo.setMax(maxP);
				vincolo.setTipo("NEW");
				vincolo.setUnita("PERC");
				// Uses the original investable amount and daRichiesta false, so the code is
				// matched as a complete code without relationship suffixes and no kept
				// counter-value is added.
				caricaVincoloEsplicito(richiesta51, 0.0, listaVincoliPPE, vincolo, mappaTitoli2Posizioni, richiesta51.getImportoInvestibileOriginale(), false);
			}
		}
	}

	@Override
	public void updMapVptfo(Richiesta51 richiesta51, String codiceCompleto, double minMax) {
		double[] valori = {minMax, minMax};
		richiesta51.getMvPtfO().put(codiceCompleto, valori);
	}

	@Override
	public void lvconc(Richiesta51 richiesta51, List<VincoloPPE> listaVincoli, Map<Integer, TitoloType> p2t, Map<String, Integer> mappaTitoli2Posizioni) throws RiskEngineException {
	}

	@Override
	public void lvsupo() {
	}

	@Override
	public void lver(Richiesta51 richiesta51, List<VincoloPPE> listaVincoliPPE, Map<String, Integer> mappaTitoli2Posizioni) throws RiskEngineException {
		//Vincoli espliciti in ingresso dalla richiesta
		List<Vincolo> listaVincoli = richiesta51.getVincoli();
		caricaVincoliEspliciti(richiesta51, listaVincoliPPE, mappaTitoli2Posizioni, listaVincoli, true);
	}

	@Override
	public void lves(Richiesta51 richiesta51, List<VincoloPPE> listaVincoliPPE, Map<String, Integer> mappaTitoli2Posizioni) throws RiskEngineException {
		//Caricamento dei vincoli espliciti della strategia effettiva
		Strategia strategiaEffettiva = richiesta51.getStrategiaEffettiva();
		List<VincoloEsteso> vincoli = strategiaEffettiva.getVincoli();
		caricaVincoliEspliciti(richiesta51, listaVincoliPPE, mappaTitoli2Posizioni, vincoli, false);
	}

	public void caricaVincoliEspliciti(Richiesta51 richiesta51, List<VincoloPPE> listaVincoliPPE, Map<String, Integer> mappaTitoli2Posizioni, List<? extends Vincolo> vincoli, boolean daRichiesta) throws RiskEngineException {
		// Every element is cast to VincoloEsteso, so the list must hold only that subtype;
		// constraints whose type is null or neither NEW nor DELTA are ignored.
		for(Vincolo vincolo : vincoli){
			String tipo = ((VincoloEsteso)vincolo).getTipo();
			if(tipo != null && tipo.equalsIgnoreCase("NEW")){ 
				//VINCOLI SULL'IMPORTO INVESTIBILE che non hanno bisogno di riparametrizzazioni (es. 30% fondi min 50 EURO)
				double importoInvestibile = richiesta51.getParametriPicking().getImportoInvestibile();
				caricaVincoloEsplicito(richiesta51, 0.0, listaVincoliPPE, (VincoloEsteso)vincolo, mappaTitoli2Posizioni, importoInvestibile, daRichiesta);
			}else if(tipo != null && tipo.equalsIgnoreCase("DELTA")){ // VINCOLI CTV per i titoli che sono GIA' in PTF
				//DELTA e' l'importo da investire
				double importoInvestibile = Math.max(0.0, richiesta51.getParametriPicking().getImportoInvestibile().doubleValue() - richiesta51.getCtvMantengo());
				//Mi calcolo il saldo ctv del portafoglio mantenuto che soddisfa al vincolo
				String unita = vincolo.getUnita(); //EURO o PERC
				PtfIsr ptfMantengo = richiesta51.getPtfMantengo();
				double[] valori = calcolaValoriDaVincolo(vincolo.getItems(), mappaTitoli2Posizioni, daRichiesta);
				double ctvMantengoSuVincolo = 0.0;
				// Adds the counter-value of every kept saldo whose position is flagged by this
				// constraint. Each kept code must be present in the position map, because the
				// looked-up Integer is unboxed to index the array.
				for(Saldo saldo : ptfMantengo.getSaldi()){
					if(valori[mappaTitoli2Posizioni.get(((SaldoSuitability)saldo).getCodiceCompleto())] == 1.0){
						ctvMantengoSuVincolo += ((SaldoSuitability)saldo).getCtv();
					}
				}
				//Riparametrizzo i limiti percentuali sul delta piu' il ctv mantenuto
				if(unita != null && unita.equalsIgnoreCase("PERC")){
					double min = vincolo.getMin();
					double max = vincolo.getMax();
					// Rescales percentages from the delta amount to the whole amount. Example:
					// delta 60000, kept on the constraint 10000, investable 100000, min 0.2 and
					// max 0.5 become (12000 + 10000) / 100000 = 0.22 and (30000 + 10000) / 100000
					// = 0.40.
					double nuovoLimiteMin = ((importoInvestibile * min) + ctvMantengoSuVincolo) / richiesta51.getParametriPicking().getImportoInvestibile();
					//Potrebbe essere che questo limite max nuovo oltrepassi il tetto di 100
					double nuovoLimiteMax = Math.min(((importoInvestibile * max) + ctvMantengoSuVincolo) / richiesta51.getParametriPicking().getImportoInvestibile(), 1.0);
					// The constraint object is modified in place, so passing the same list through
					// this method again would rescale limits that have already been rescaled.
					vincolo.setMin(nuovoLimiteMin);
					vincolo.setMax(nuovoLimiteMax);
				}
				// EURO limits are not rescaled here; the kept counter-value travels into
				// caricaVincoloEsplicito, which adds it to the euro limit before dividing.
				caricaVincoloEsplicito(richiesta51, ctvMantengoSuVincolo, listaVincoliPPE, (VincoloEsteso)vincolo, mappaTitoli2Posizioni, importoInvestibile, daRichiesta);
			}
		}
	}

	public void caricaVincoloEsplicito(Richiesta51 richiesta51, double ctvMantengoSuVincolo, List<VincoloPPE> listaVincoliPPE, VincoloEsteso vincolo, Map<String, Integer> mappaTitoli2Posizioni, double importoInvestibile, boolean daRichiesta) throws RiskEngineException {
		// A constraint with a positive minimum that matches no position cannot be met, so
		// VINCOLO_INCOERENTE is reported to the error manager before any row is added.
		double[] valori = calcolaValoriDaVincolo(vincolo.getItems(), mappaTitoli2Posizioni, daRichiesta);
		//Vincolo con minimo positivo ma nessun titolo che lo soddisfa
		if((vincolo.getMin() > 0) && (areAllElementsZeroEqual(valori))){
			GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.VINCOLO_INCOERENTE);
		}
		String unita = vincolo.getUnita(); //EURO o PERC
		String tipo = vincolo.getTipo();
		boolean delta = (tipo != null && tipo.equalsIgnoreCase("DELTA"));
		// For DELTA constraints, EURO limits are divided by the original investable amount and
		// increased by the kept counter-value. For NEW constraints, the passed amount is used and
		// nothing is added.
		double ii = (delta == true)? richiesta51.getImportoInvestibileOriginale() : importoInvestibile; //importo investibile definito in base al tipo di vincolo
		double ctvManVinc = (delta == true)? ctvMantengoSuVincolo : 0.0;
		// A reiteraVincolo of 1 produces rows of type 1, which evNonCommSintUpdMinMax leaves in
		// the list instead of folding them into title bounds; anything else produces type 0.
		int tipoVincolo = (vincolo.getReiteraVincolo() == 1)? 1 : 0;
		// Distinct bounds produce two rows, a >= row and a <= row, which share the same valori
		// array object; equal bounds produce one equality row.
		if(vincolo.getMin() != vincolo.getMax()){
			//registro il limite min con vincolo di tipo  >=
				VincoloPPE vincoloMin = new VincoloPPE();
				double limite = vincolo.getMin();
				if(unita != null && unita.equalsIgnoreCase("EURO")){
					// Example: EURO min 5000 with 2000 kept on the constraint over 100000 gives
					// min(7000, 100000) / 100000 = 0.07. The min() caps the result at 1 when the
					// kept part plus the limit exceeds the amount.
					limite = Math.min(limite + ctvManVinc, ii) / ii;  //Se ho gia pesi 1 non li posso piu' "ritoccare" altrimenti ho limiti maggiori di 1
				}
				vincoloMin.setLimite(limite);
				vincoloMin.setTipoConfronto(2);
				vincoloMin.setTipoVincolo(tipoVincolo);
				vincoloMin.setValori(valori);
				listaVincoliPPE.add(vincoloMin);
			//registro il limite max con vincolo di tipo  <=
				VincoloPPE vincoloMax = new VincoloPPE();
				limite = vincolo.getMax();
				if(unita != null && unita.equalsIgnoreCase("EURO")){
					limite = Math.min(limite + ctvManVinc, ii) / ii;  //Se ho gia pesi 1 non li posso piu' "ritoccare" altrimenti ho limiti maggiori di 1
				}
				vincoloMax.setLimite(limite);
				vincoloMax.setTipoConfronto(1);
				vincoloMax.setTipoVincolo(tipoVincolo);
				vincoloMax.setValori(valori);
				listaVincoliPPE.add(vincoloMax);
		}else{
			// inserisco il vincolo di uguaglianza stretta
			VincoloPPE vincoloEq = new VincoloPPE();
			double limite = vincolo.getMin();
			if(unita != null && unita.equalsIgnoreCase("EURO")){
				limite = Math.min(limite + ctvManVinc, ii) / ii;  //Se ho gia pesi 1 non li posso piu' "ritoccare" altrimenti ho limiti maggiori di 1
			}
				vincoloEq.setLimite(limite);
				vincoloEq.setTipoConfronto(0);
				vincoloEq.setTipoVincolo(tipoVincolo);
				vincoloEq.setValori(valori);
			listaVincoliPPE.add(vincoloEq);
		}
	}

	public double[] calcolaValoriDaVincolo(List<ItemVincolo> items, Map<String, Integer> mappaTitoli, boolean daRichiesta){
		// The result holds one slot per session position; positions are the map's values, so they
		// must lie in 0..size-1. Items are OR-ed together, because a slot set to 1 by any item is
		// never reset.
		double[] valori = new double[mappaTitoli.size()];
		//Per ogni titolo della sessione mi calcolo se soddisfi il vincolo o meno.
		for(ItemVincolo itemVincolo : items){
			String attributo = itemVincolo.getAttributo();
			String valore = itemVincolo.getValore();
			// An item whose attribute is null, blank or ISIN and whose value is non-blank is
			// resolved through the code manager. Items with a null or blank value match nothing at
			// all.
			if((attributo == null || "ISIN".equalsIgnoreCase(attributo) || attributo.trim().length() == 0) && (valore != null && valore.trim().length() != 0)){
				String codRap = "";
				String codSottRapp = "";
				String codTipoRapp = "";
				// Only request constraints carry relationship codes; missing ones become empty
				// strings, so the suffix always has three separators.
				if(daRichiesta){
					codRap =  (itemVincolo.getCodiceRapporto() == null) ?  "" : itemVincolo.getCodiceRapporto();
					codSottRapp =  (itemVincolo.getCodiceSottoRapporto() == null) ?  "" : itemVincolo.getCodiceSottoRapporto();
					codTipoRapp =  (itemVincolo.getCodiceTipoRapporto() == null) ?  "" : itemVincolo.getCodiceTipoRapporto();
				}
				Set<String> codici = GestoreCodiciTitoloAbstract.getInstance().getCodiciCompletiFromValore(valore);
				Iterator<String> iterator = codici.iterator();
				while(iterator.hasNext()){
					String codiceCompleto = iterator.next();
					//Caso nel quale sto gia lavorando sul ptf in essere e quindi ho anche il tipo di rapp...
					codiceCompleto = (daRichiesta == true) ? codiceCompleto + PPEVariablesI.SEPARATORE_TITOLI.getValue() + codRap + PPEVariablesI.SEPARATORE_TITOLI.getValue() + codSottRapp + PPEVariablesI.SEPARATORE_TITOLI.getValue() + codTipoRapp : codiceCompleto;
					Integer index = null;
					index = mappaTitoli.get(codiceCompleto); //ottengo la posizione del titolo nel portafoglio
					// Codes that resolve but are not in this session's position map are silently
					// skipped.
					if(index != null){
						valori[index] = 1;
					}
				}
			}else if(valore != null && valore.trim().length() != 0){
				// The simple path applies when the attribute contains no conjunction marker and
				// the value contains neither a conjunction nor a disjunction marker. Each session
				// code is then tested with isSelectable on its product parameters.
				if(attributo != null &&  !attributo.contains(PPEVariablesI.CONGIUNZIONE.getValue()) && !valore.contains(PPEVariablesI.CONGIUNZIONE.getValue()) && !valore.contains(PPEVariablesI.DISGIUNZIONE.getValue())){
					//caso semplice: singolo attributo e singolo valore
					for(String codiceCompleto : mappaTitoli.keySet()){
						String codiceCatalogo = GestoreCodiciTitoloAbstract.getInstance().getCodiceCatalogo(codiceCompleto);
						// Each session code is mapped to its catalogue code and then to product
						// parameters; a title without parameters is never selected on this path.
						ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(codiceCatalogo);
						boolean fondoInVincolo = false;
						if(pp != null){
							if(attributo != null && attributo.trim().length() != 0 && valore != null && valore.trim().length() != 0){
								if(pp.isSelectable(attributo, valore)){
									fondoInVincolo = true;
								}
							}
						}
						if(fondoInVincolo){
							Integer index = null;
							index = mappaTitoli.get(codiceCompleto);
							if(index != null){
								valori[index] = 1;
							}			
						}
					}
				}else{
					//CASO PIU COMPLESSO CON congiunzioni e disgiunzioni di porzioni di attributi, valori o entrambi
					if(attributo != null){
						//Imposto un vincolo come item per verificare se i parametri soddisfano piu' condizioni
						Vincolo vincolo = new Vincolo();
						// The probe constraint receives the whole item list of the current
						// constraint, not just this item, so lmcf builds its condition map from
						// all items for this attribute.
						vincolo.setItems(items);
						Set<Vincolo> vincoli = new HashSet<Vincolo>();
						vincoli.add(vincolo);
						// As used here, each key of the returned map is a single attribute and its
						// set holds alternative values. Example: {A: {x, y}, B: {z}} selects a
						// title when (A = x or A = y) and B = z.
						Map<String, Set<String>> mappaCondizioni = ((GestoreTitoli8)GestoreTitoliAbstract.getInstance()).lmcf(attributo, vincoli);
						for(String codiceCompleto : mappaTitoli.keySet()){
							String codiceCatalogo = GestoreCodiciTitoloAbstract.getInstance().getCodiceCatalogo(codiceCompleto);
							ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(codiceCatalogo);
							// When the condition map is empty the loop below never runs and every
							// session position is flagged; a title without product parameters
							// fails every disjunction.
							boolean fondoInVincolo = true; //mi aspetto la congiunzione dei singoli predicati
							for(String singoloAttributo : mappaCondizioni.keySet()){
								//in una congiunzione con False ho sicuramente False e mi posso interrompere
								if(fondoInVincolo == true){  
									boolean disgiunzione = false;
									for(String singoloValore: mappaCondizioni.get(singoloAttributo)){
										disgiunzione = pp != null && pp.isSelectable(singoloAttributo, singoloValore);
										// The first matching value settles the disjunction, so the
										// remaining values for this attribute are not tested.
										if(disgiunzione == true){  //un unico valore in disgiunzione che è True allora posso concludere
											break;
										}
									}
									// The first failing attribute settles the conjunction as false
									// and ends the attribute loop for this title.
									if(disgiunzione == false){
										fondoInVincolo = false;
										break;
									}
								}
							}
							if(fondoInVincolo == true){
								Integer index = null;
								index = mappaTitoli.get(codiceCompleto);
								if(index != null){
									valori[index] = 1;
								}			
							}
						}
					}
				}
			}
		}
		return valori;
	}

	@Override
	public void lvLiquiditaLiquidabilita() {
	}

	@Override
	public void lvsintLiqCosti() {
	}

	@Override
	public void lvcuniliqcos() {
	}

	@Override
	public void lvtvincesclacr() {
	}

	@Override
	public void lvnomanatal() {
	}

	@Override
	public void lvpmbis() {
	}

	@Override
	public void evNonCommSintUpdMinMax(List<VincoloPPE> listaVincoli, Map<Integer, TitoloType> p2t) throws RiskEngineException {
		//Trasformo i vincoli su singolo titolo in limiti min/max del titolo stesso
		if(listaVincoli != null){
			ListIterator<VincoloPPE> listIterator = listaVincoli.listIterator();
			while (listIterator.hasNext()) {
				VincoloPPE vincoloPPE = listIterator.next();
				if((vincoloPPE.getTipoVincolo() == 1) || (vincoloPPE.getTipoVincolo() == 2)){
					continue;
				}
				//estraggo l'indice del titolo interessato
				int index = determinaIndiceVincoloSuSingoloTitolo(vincoloPPE.getValori());
				if(index != -1){
					// The position map must hold TitoloPPE instances. In their min/max fields, -1
					// means no bound has been set.
					TitoloPPE titolo = (TitoloPPE) p2t.get(index);
					double limite = vincoloPPE.getLimite();
					switch (vincoloPPE.getTipoConfronto()) {
					case 0:
						// An equality row that conflicts, beyond the configured tolerance, with a
						// title already fixed at a different single value is incoherent; otherwise
						// both bounds are overwritten with the limit, even if they were previously
						// different.
						if(titolo.getMin() != -1 && titolo.getMax() != -1){
							if(titolo.getMin() == titolo.getMax()){
								if(Math.abs(limite - titolo.getMin()) > PPEVariablesI.prepickingTollerenzaSoddisfacimentoVincoli.doubleValue()){
									GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.VINCOLO_INCOERENTE);		
								}
							}
						}
						titolo.setMax(limite);
						titolo.setMin(limite);
						break;
					case 1:
						double minAttuale = titolo.getMin();
						// For a <= row on a title with no lower bound, the min defaults to 0.
						// Example: an existing min of 0.3 with a limit of 0.2 leaves min > max and
						// raises VINCOLO_INCOERENTE.
						if(minAttuale == -1){
							titolo.setMin(0.0);
							titolo.setMax(limite);
						}else{
							titolo.setMax(limite);
						}
						if(titolo.getMin() > titolo.getMax()){
							//solleva eccezione e ferma l'esecuzione
							GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.VINCOLO_INCOERENTE);
						}
						break;
					case 2:
						double maxAttuale = titolo.getMax();
						// For a >= row on a title with no upper bound, the max defaults to 1 (the
						// whole amount) before checking min against max.
						if(maxAttuale == -1){
							titolo.setMin(limite);
							titolo.setMax(1.0);
						}else{
							titolo.setMin(limite);
						}
						if(titolo.getMin() > titolo.getMax()){
							//solleva eccezione e ferma l'esecuzione
							GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.VINCOLO_INCOERENTE);
						}
						break;
					}
					// The row is removed even when its comparison type matches none of the cases
					// above, in which case the title's bounds are left unchanged.
					listIterator.remove(); //Mi elimino il vincolo
				}
			}
		}
	}

	@Override
	public void lvcvar(Richiesta51 richiesta51, List<VincoloPPE> listaVincoli, Map<Integer, TitoloType> p2t) {
		//determino il vettore dei cvar dei titoli
		double[] valori = calcolaValoriVincoloCvar(p2t);
		double alfa = PPEVariablesI.COEFFICIENTE_CONVERSIONE_VAR.doubleValue();
		PPEVariablesI.coeffLimiteInfVaRTarget.doubleValue();
		double varTarget = richiesta51.getVarTarget();
		double cap = varTarget * alfa;
		//creo il vincolo
		VincoloPPE vincoloMinore = new VincoloPPE();
		vincoloMinore.setLimite(cap);
		vincoloMinore.setTipoConfronto(1);
		// Type 2 keeps this row out of evNonCommSintUpdMinMax and out of the InfoVincolo records
		// built in inizializzaInfoVincoli.
		vincoloMinore.setTipoVincolo(2); 
		vincoloMinore.setValori(valori);
		listaVincoli.add(vincoloMinore);
	}

	private double[] calcolaValoriVincoloCvar(Map<Integer, TitoloType> p2t){
		// The array is sized by the map, so a key outside 0..size-1 would throw
		// ArrayIndexOutOfBoundsException.
		double[] valori = new double[p2t.size()];
		for(Integer index: p2t.keySet()){
			//la posizione del titolo nel vettore corrisponde alla sua chiave nella mappa
			valori[index] = p2t.get(index).getCvar();
		}
		return valori;
	}

	@Override
	public void livs(Strategia strategiaEffettiva, String bancaRete){
		// Delegates to the PPE supplier, which loads the strategy's constraint items for the given
		// bank network.
		GestorePPE.getInstance().caricaItemsVincoliDaStrategia(strategiaEffettiva, bancaRete);
	}

	@Override
	public boolean isVEscl(Vincolo vincolo) {
		// A NEW constraint with both bounds at 0 forbids the matched titles entirely. The cast
		// requires a VincoloEsteso, and DELTA constraints at 0/0 are not treated as exclusions.
		if((vincolo.getMin() == 0) && (vincolo.getMax() == 0) && ("NEW".equalsIgnoreCase(((VincoloEsteso)vincolo).getTipo()))){
			return true;
		}else{
			return false;
		} 
	}

	@Override
	public void mnginfov(Richiesta51 richiesta51) throws RiskEngineException {
		// Records must exist before cash is moved, because the cash paths read their headroom
		// (deltaP) and update it as they allocate. The violated sets are read only afterwards, so
		// they reflect the post-elaboration updates.
		inizializzaInfoVincoli(richiesta51);
		gestisciCashNA(richiesta51);
		Set<InfoVincolo> infoVincoliNonSoddisfattiPostOttimizzazioneSet = richiesta51.getInfoVincoliNonSoddisfattiPostOttimizzazioneSet();
		if(infoVincoliNonSoddisfattiPostOttimizzazioneSet.size() > 0){
			logger.debug("Vincoli Non Soddisfatti Post Ottimizzazione: ");
			Iterator<InfoVincolo> iterator = infoVincoliNonSoddisfattiPostOttimizzazioneSet.iterator();
			while(iterator.hasNext()){
				InfoVincolo infoVincolo = iterator.next();
				logger.debug(infoVincolo.getVincoloString() + " - Somma pesi titolo in vincolo: " + infoVincolo.getSommaPesiTitoliInVincolo());
			}
		}
		Set<InfoVincolo> infoVincoliNonSoddisfattiPostElaborazioneSet = richiesta51.getInfoVincoliNonSoddisfattiPostElaborazioneSet();
		if(infoVincoliNonSoddisfattiPostElaborazioneSet.size() > 0){
			logger.debug("Vincoli Non Soddisfatti Post Elaborazione: ");
			Iterator<InfoVincolo> iterator = infoVincoliNonSoddisfattiPostElaborazioneSet.iterator();
			while(iterator.hasNext()){
				InfoVincolo infoVincolo = iterator.next();
				logger.debug(infoVincolo.getVincoloString() + " - Somma pesi titolo in vincolo: " + infoVincolo.getSommaPesiTitoliInVincoloPostElaborazione());
			}
		}
		// Unmet constraints are only logged unless this flag is set; when set, post-optimisation
		// violations are reported before post-elaboration ones.
		if(PPEVariablesI.SEGNALA_KO_PER_INFO_VINCOLI.booleanValue()){
			if(infoVincoliNonSoddisfattiPostOttimizzazioneSet.size() > 0){
				GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.VINCOLO_NON_RISPETTATO_POST_OTTIMIZZAZIONE);
			}
			if(infoVincoliNonSoddisfattiPostElaborazioneSet.size() > 0){
				GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.VINCOLO_NON_RISPETTATO_POST_ELABORAZIONE);
			}
		}
	}

	private void gestisciCashNA(Richiesta51 richiesta51) throws RiskEngineException {
		Double cna = richiesta51.getCashNonAllocato();
		// A null unallocated cash counts as 0, which selects neither redistribution path.
		double cnaD = (cna == null) ? 0.0 : (double) cna;
		Strategia strategia = richiesta51.getStrategiaEffettiva();
		double delta = 0.0;
		double ii = richiesta51.getParametriPicking().getImportoInvestibile();
		double ctvMt = richiesta51.getCtvMantengo();
		boolean usaBD = PPEVariablesI.USA_BIG_DECIMAL.booleanValue();
		delta = usaBD ? BigDecimal.valueOf(ii).subtract(BigDecimal.valueOf(ctvMt)).doubleValue() : ii - ctvMt;
		// Example: investable 100000 with 20000 kept gives a delta of 80000; cash of 900 is a
		// ratio of 0.01125. With integer-percentage rounding on, cash above 1 and that ratio above
		// the configured maximum, the integer-percentage path runs; with rounding off and any
		// positive cash, the residual path runs. Otherwise nothing moves.
		if(strategia.getArrotondamentoPercentualiIntere() == 1 && cnaD > 1.0 && ((!usaBD && (cnaD / delta) > PPEVariablesI.MAX_CASH_NON_ALLOCATO_ARR_PERC.doubleValue()) ||
		(usaBD && BigDecimal.valueOf(cnaD).divide(BigDecimal.valueOf(delta), 25, RoundingMode.HALF_UP).doubleValue() > PPEVariablesI.MAX_CASH_NON_ALLOCATO_ARR_PERC.doubleValue())))
		{
			gestisciCashNAPercInt(richiesta51);
		}else if(strategia.getArrotondamentoPercentualiIntere() != 1 && cnaD > 0.0){
			if(usaBD){
				gestisciCashNAresBD(richiesta51);
			}else{
				gestisciCashNAres(richiesta51);
			}
		}
	}

	private void updatePtfCashAd(Richiesta51 richiesta51) throws RiskEngineException {
		// Rebuilds a picking portfolio from the working counter-value map that the allocators have
		// been updating, then adopts it only if it leaves less cash unallocated.
		PtfIsr ptfPicking = new PtfIsr();
		//Creo il portafoglio di picking
		double ii = richiesta51.getImportoInvestibileOriginale();
		Strategia strategia = richiesta51.getStrategiaEffettiva();
		boolean api = strategia.getArrotondamentoPercentualiIntere() == 1;
		boolean delta = richiesta51.getCtvMantengo() > 0.0;
		double ctvMt = richiesta51.getCtvMantengo();
		double deltaT = ii - ctvMt;
		// The delta is rounded to cents before any proportion of it is taken.
		double deltaArr = (double)Math.round(deltaT * 100) / 100;
		for(String key : richiesta51.getIncTitCashNAPercIntMap().keySet()){
			Double ctv = richiesta51.getIncTitCashNAPercIntMap().get(key);
			double ctvOrig = richiesta51.getCtvTitoliInPtfInEssere().get(key) == null ? 0.0 : (double) richiesta51.getCtvTitoliInPtfInEssere().get(key);
			double[] valori = richiesta51.getMvPtfO().get(key);
			// Counter-value kept for this code is the smaller of its original holding and its
			// minimum kept weight times the original amount; codes not in the keep map count as 0.
			double ctvM = valori == null ? 0.0 : Math.min(ctvOrig, (valori[0] * ii));
			double ctvPd = ctv / deltaArr;
			double ctvPda = (double)Math.round(ctvPd * 100) / 100;
			ctv = api && delta && ctvM == 0.0 && Math.abs(ctvPd - ctvPda) >= 0.01 ?  (double)Math.round(ctv + 0.01) : (double) ctv;	
			double d = Math.abs(ctv - ctvOrig);
			// Values within a cent of the original holding snap back to it exactly, so untouched
			// positions are not shown as tiny trades.
			ctv = d < 0.01 ? ctvOrig : ctv;
			if(ctv != null){
				double vr = GestoreTitoliAbstract.getInstance().getVR(key, ctv, 0.0);
				SaldoSuitability saldo = new SaldoSuitability(key, ctv, 0.0, vr, null, null);
				ptfPicking.add(saldo);
			}
		}
		// The new portfolio replaces the request's original, picking and delta portfolios only
		// when dC reports strictly less unallocated cash than before. Otherwise only inspVT is
		// applied to the candidate.
		Double cashNA = ((GestorePostPicking8)GestorePostPickingAbstract.getInstance()).dC(richiesta51, ptfPicking);
		if(cashNA != null && cashNA < richiesta51.getCashNonAllocato()){// il cash non allocato e' diminuito: aggiorno i portafogli
			ptfPicking.calcolaMisureRischio(richiesta51.getParametriCalcolo());
			((GestorePostPicking8)GestorePostPickingAbstract.getInstance()).inspVT(richiesta51, ptfPicking, true);
			PtfIsr ptfOriginale = ((GestorePostPicking8)GestorePostPickingAbstract.getInstance()).dPtfO(richiesta51, ptfPicking);
			PtfIsr ptfPickingDelta = ((GestorePostPicking8)GestorePostPickingAbstract.getInstance()).dPtfD(ptfPicking, ptfOriginale);	
			//Se cashNA e' inferiore al tetto di tolleranza allora pari a 0
			double cash = cashNA < PPEVariablesI.TOLL_CASH_NON_ALLOCATO.doubleValue() ? 0.0 : cashNA;
			richiesta51.setCashNonAllocato(cash);
			richiesta51.setPtfOriginale(ptfOriginale);
			richiesta51.setPtf(ptfPicking);
			richiesta51.setPtfPicking(ptfPicking);
			richiesta51.setPtfDelta(ptfPickingDelta);
			
			String algoritmoPPE = richiesta51.getStrategiaEffettiva().getAlgoritmoPPE();
			//gestisco i diagnostici se non sto facendo core satellite
			if(!algoritmoPPE.equalsIgnoreCase(PPEVariablesI.ALGORITMO_CORE_SATELLITE.getValue())){
				GestorePortafogliModelloAssetClassAbstract.getInstance().calcolaMappatura(richiesta51);
				GestorePortafogliModelloAssetClassAbstract.getInstance().calcolaDiagnostici(richiesta51);
			}
		}else if(cashNA != null){
			((GestorePostPicking8)GestorePostPickingAbstract.getInstance()).inspVT(richiesta51, ptfPicking, true);
		}
	}

	private void updatePtfCashAdBD(Richiesta51 richiesta51) throws RiskEngineException {
		// Same adoption logic as updatePtfCashAd, but the cent comparison is done in BigDecimal,
		// there is no rounding adjustment for kept positions, and the delta portfolio comes from
		// dPtfDBD.
		PtfIsr ptfPicking = new PtfIsr();
		//Creo il portafoglio di picking
		for(String key : richiesta51.getIncTitCashNAPercIntMap().keySet()){
			Double ctv = richiesta51.getIncTitCashNAPercIntMap().get(key);
			double ctvOrig = richiesta51.getCtvTitoliInPtfInEssere().get(key) == null ? 0.0 : (double) richiesta51.getCtvTitoliInPtfInEssere().get(key);
			double d = Math.abs(BigDecimal.valueOf(ctv).subtract(BigDecimal.valueOf(ctvOrig)).doubleValue());
			ctv = d < 0.01 ? ctvOrig : ctv;
			if(ctv != null){
				double vr = GestoreTitoliAbstract.getInstance().getVR(key, ctv, 0.0);
				SaldoSuitability saldo = new SaldoSuitability(key, ctv, 0.0, vr, null, null);
				ptfPicking.add(saldo);
			}
		}
		Double cashNA = ((GestorePostPicking8)GestorePostPickingAbstract.getInstance()).dCBD(richiesta51, ptfPicking).doubleValue();
		if(cashNA != null && cashNA < richiesta51.getCashNonAllocato()){// il cash non allocato e' diminuito: aggiorno i portafogli
			ptfPicking.calcolaMisureRischio(richiesta51.getParametriCalcolo());
			((GestorePostPicking8)GestorePostPickingAbstract.getInstance()).inspVT(richiesta51, ptfPicking, true);
			PtfIsr ptfOriginale = ((GestorePostPicking8)GestorePostPickingAbstract.getInstance()).dPtfO(richiesta51, ptfPicking);
			PtfIsr ptfPickingDelta = ((GestorePostPicking8)GestorePostPickingAbstract.getInstance()).dPtfDBD(ptfPicking, ptfOriginale);	
			//Se cashNA e' inferiore al tetto di tolleranza allora pari a 0
			double cash = cashNA < PPEVariablesI.TOLL_CASH_NON_ALLOCATO.doubleValue() ? 0.0 : cashNA;
			richiesta51.setCashNonAllocato(cash);
			richiesta51.setPtfOriginale(ptfOriginale);
			richiesta51.setPtf(ptfPicking);
			richiesta51.setPtfPicking(ptfPicking);
			richiesta51.setPtfDelta(ptfPickingDelta);
			
			String algoritmoPPE = richiesta51.getStrategiaEffettiva().getAlgoritmoPPE();
			//gestisco i diagnostici se non sto facendo core satellite
			if(!algoritmoPPE.equalsIgnoreCase(PPEVariablesI.ALGORITMO_CORE_SATELLITE.getValue())){
				GestorePortafogliModelloAssetClassAbstract.getInstance().calcolaMappatura(richiesta51);
				GestorePortafogliModelloAssetClassAbstract.getInstance().calcolaDiagnostici(richiesta51);
			}
		}else if(cashNA != null){
			((GestorePostPicking8)GestorePostPickingAbstract.getInstance()).inspVT(richiesta51, ptfPicking, true);
		}
	}

	private void gestisciCashNAPercInt(Richiesta51 richiesta51) throws RiskEngineException {
		Double cna = richiesta51.getCashNonAllocato();
		boolean delta = richiesta51.getCtvMantengo() > 0.0;
		// Candidates are held titles with positive weight and non-fixed bounds, ordered by most
		// constraints first; building them also seeds the working counter-value map from the
		// picking portfolio.
		List<TitoloPPE> titInc = detTitInc(richiesta51, false);
		boolean usaBD = PPEVariablesI.USA_BIG_DECIMAL.booleanValue();
		if(titInc.size() > 0){
			//inizializzo il cash non allocato da distribuire
			richiesta51.setCashNAPercInt(cna);
			List<InfoVincolo> liv = new ArrayList<InfoVincolo>(richiesta51.getInfoVincoliSet());
			//Se DeltaP e' sempre uguale fra i vincoli allora uso la somma dei pesi
			boolean deltaPuguale = true;
			for(InfoVincolo infoVincolo: liv){
				for(InfoVincolo infoVincolo2: liv){
					if(infoVincolo.getDeltaP() != infoVincolo2.getDeltaP()){
						deltaPuguale = false;
						break;
					}
				}
				if(!deltaPuguale){
					break;
				}
			}
			if(deltaPuguale){
				Collections.sort(liv, new Comparator<InfoVincolo>() {
					public int compare(InfoVincolo i1, InfoVincolo i2) {
						return Double.compare(i1.getSommaPesiTitoliInVincolo(), i2.getSommaPesiTitoliInVincolo());
					}
				});
			}
			// The final order is ascending headroom, so the tightest constraints are visited
			// first. Because Collections.sort is stable, when all headrooms are equal the pre-sort
			// by weight survives this pass.
			Collections.sort(liv, new Comparator<InfoVincolo>() {
				public int compare(InfoVincolo i1, InfoVincolo i2) {
					return Double.compare(i1.getDeltaP(), i2.getDeltaP());
				}
			});
			richiesta51.setSortedListInfoVincoli(liv);

			// Several passes are made because an allocation in one pass lowers headroom and cash,
			// which can let a title skipped earlier receive something later.
			for(int i=0;i<PPEVariablesI.NUM_TENTATIVI_CHECK_TIT_CASH_NA.intValue();i++){
				checkTit(richiesta51, titInc, usaBD, delta);
			}	
			if(usaBD){
				updatePtfCashAdBD(richiesta51);
			}else{
				updatePtfCashAd(richiesta51);
			}
		}
	}

	private void checkTit(Richiesta51 richiesta51, List<TitoloPPE> titInc, boolean usaBD, boolean delta) {
		//per ogni titolo allocabile calcolo di quanto posso aumentare mantenendo valide le bande
		for(TitoloPPE t : titInc){
			// BigDecimal mode always uses the delta-aware BigDecimal allocator; otherwise the
			// delta variant is used when something is kept and the plain one when nothing is.
			if(usaBD){
				gestisciTitCashNAPercIntDeltaBD(richiesta51, t);
			}else if(delta){
				gestisciTitCashNAPercIntDelta(richiesta51, t);
			}else{
				gestisciTitCashNAPercInt(richiesta51, t);
			}
			// Stops as soon as the remaining cash is used up, leaving later titles unchanged in
			// this pass.
			if(richiesta51.getCashNAPercInt() <= 0){
				break;
			}
		}
	}


	private void gestisciCashNAres(Richiesta51 richiesta51) throws RiskEngineException {
		Double cna = richiesta51.getCashNonAllocato();
		Strategia strategia = richiesta51.getStrategiaEffettiva();
		String nomeStrategia = strategia.getNome();
		// Core funds are excluded only when the cash exceeds the configured threshold and the
		// strategy name matches the configured one; the caller passes positive cash, so cna is
		// non-null here.
		boolean escludiTitCore = (cna != null && cna > PPEVariablesI.SOGLIA_CASH_NA_TIT_CORE.doubleValue() && nomeStrategia != null && nomeStrategia.equalsIgnoreCase(PPEVariablesI.STRATEGIA_TIT_CORE.getValue()));
		List<TitoloPPE> titInc = detTitInc(richiesta51, escludiTitCore);
		double ctvN = 0.0;
		double pNewA;
		double ptpe;
		double deltaPFin;
		double ii = richiesta51.getImportoInvestibileOriginale();
		for(TitoloPPE t : titInc){
			String codice = t.getCodice();
			Double ctv = richiesta51.getIncTitCashNAPercIntMap().get(codice);
			if(ctv == null){
				continue;
			}
			// The residual path places the whole cash on the first candidate, in
			// most-constraints-first order, that still passes the VaR target; candidates failing
			// the check are skipped.
			ctvN = ctv + cna;
			boolean esito = checkVarTarget(richiesta51, t.getCodice(), ctvN);
			if(!esito){
				continue;
			}
			richiesta51.getIncTitCashNAPercIntMap().put(codice, ctvN);
			// The weight change passed to the records is the new counter-value minus the picking
			// portfolio's counter-value, both divided by the original amount. Example: 6000 versus
			// 5000 over 100000 gives 0.01.
			pNewA = ctvN/ii;
			ptpe = GestoreTitoli.getInstance().getCtvInPtfCodiceCatalogoCompleto(richiesta51.getPtfPicking(), null, null, codice)/ii;
			deltaPFin = pNewA - ptpe;
			// The unsorted record set is used because this path does not build the sorted list.
			updateInfVinc(richiesta51, codice, deltaPFin, false);
			richiesta51.setCashNAPercInt(0.0);
			break;
		}
		updatePtfCashAd(richiesta51);
	}

	private void gestisciCashNAresBD(Richiesta51 richiesta51) throws RiskEngineException {
		Double cna = richiesta51.getCashNonAllocato();
		// The BigDecimal residual path tracks its own remaining cash field, separate from the
		// integer-percentage one.
		richiesta51.setCashNAres(cna);
		List<TitoloPPE> titInc = detTitInc(richiesta51, false);
		List<InfoVincolo> liv = new ArrayList<InfoVincolo>(richiesta51.getInfoVincoliSet());
		//Se DeltaP e' sempre uguale fra i vincoli allora uso la somma dei pesi
		boolean deltaPuguale = true;
		for(InfoVincolo infoVincolo: liv){
			for(InfoVincolo infoVincolo2: liv){
				if(infoVincolo.getDeltaP() != infoVincolo2.getDeltaP()){
					deltaPuguale = false;
					break;
				}
			}
			if(!deltaPuguale){
				break;
			}
		}
		if(deltaPuguale){
			Collections.sort(liv, new Comparator<InfoVincolo>() {
				public int compare(InfoVincolo i1, InfoVincolo i2) {
					return Double.compare(i1.getSommaPesiTitoliInVincolo(), i2.getSommaPesiTitoliInVincolo());
				}
			});
		}
		Collections.sort(liv, new Comparator<InfoVincolo>() {
			public int compare(InfoVincolo i1, InfoVincolo i2) {
				return Double.compare(i1.getDeltaP(), i2.getDeltaP());
			}
		});
		richiesta51.setSortedListInfoVincoli(liv);
		for(TitoloPPE t : titInc){
			// Titles with no constraint records are skipped by gestisciTitCashNAresBD, so the cash
			// can remain partly unallocated after the loop.
			gestisciTitCashNAresBD(richiesta51, t);
			if(richiesta51.getCashNAres() <= 0){
				break;
			}
		}
		updatePtfCashAdBD(richiesta51);
	}

	private void gestisciTitCashNAPercInt(Richiesta51 richiesta51, TitoloPPE t){
		//prima di entrare nel calcolo del ctv e' bene controllare se ho ancora cashNonAllocato
		double cnaPI = richiesta51.getCashNAPercInt();
		if(cnaPI <= 0){
			return;
		}
		String codice = t.getCodice();
		double ii = richiesta51.getParametriPicking().getImportoInvestibile();
		// The remaining cash is expressed as a fraction of the current investable amount, and each
		// constraint visited reduces it.
		double cnaPIp = cnaPI/ii;
		double ctvMp = richiesta51.getCtvMantengo()/ii;
		// True when the kept share is already a whole percent, for example 0.20; it chooses
		// between rounding and flooring the remaining cash at the end.
		boolean manPI = Math.round(ctvMp * 100.0)/ 100.0 == ctvMp;
		SessionePickingAbstract sp = (SessionePicking8)richiesta51.getSessionePicking();
		final Map<String, Integer> t2p = sp.getT2P();
		if(t2p == null){
			return;
		}
		double pMin = cnaPIp;
		double pNewA = -1;
		double deltaPFin = -1;
		double lastDelta = 0.0;
		double lastPmin = 0.0;
		double ptpe;
		double deltaParr;
		double deltaPd;
		int deltaPdInt;
		String deltaPdIntS;
		boolean toRound;
		//Per ognuno dei vincoli calcolo il peso titolo PostElaborazione per il singolo prodotto
		ListIterator<InfoVincolo> listIterator = richiesta51.getSortedListInfoVincoli().listIterator();
		while (listIterator.hasNext()) {
			InfoVincolo iv = listIterator.next();
			TitoloPPE vst = iv.getTitoloPPE();
			VincoloPPE vmt = iv.getVincoloPPE();
			//lavoro con i pesi titoli PostElaborazione
			ptpe = iv.determinaPesoTitoloPostElaborazione(codice);
			// The title's post-elaboration weight is rounded to thousandths before being compared
			// with the two-decimal targets.
			double ptpeArr = (double)Math.round(ptpe * 1000.0) / 1000.0;
			double deltaP = iv.getDeltaP();
			deltaPd = deltaP * 1000.0; //lavoro sul deltaP in millesimi per evitare distorsioni nei confronti
			deltaPdInt = (int) deltaPd; 
			deltaPdIntS = String.valueOf(deltaPdInt);
			// Headroom is rounded to two decimals when it is at least 0.0099 or when its
			// thousandths digit is 0 or 1. Example: 0.0071 gives "7" and is kept as is; 0.0012
			// gives "1" and becomes 0.00; 0.0105 becomes 0.01.
			toRound = deltaPdIntS.endsWith("0") || deltaPdIntS.endsWith("1");
			deltaParr = (deltaP >= 0.0099) || toRound ? (double)Math.round(deltaP * 100) /100 : deltaP;
			boolean tInVincM = (vmt != null && vmt.isTitoloInVincolo8(codice, t2p));
			boolean tInVincS = (vst != null && vst.getCodice().equalsIgnoreCase(codice));
			// A constraint that involves this title and has no headroom left blocks the title
			// entirely, so nothing is allocated.
			if((tInVincS || tInVincM) && (deltaP <= 0.0)){
				//Esco senza allocare
				lastPmin = 0.0;
				break;
			}
			boolean incP0 = ((vst == null && tInVincM) || (vmt == null && tInVincS) || !(tInVincS || tInVincM));
			if(incP0){
				// Example: weight 0.123, headroom 0.01 and remaining 0.025 give 0.133, truncated
				// to 0.13, for an increase of 0.007; remaining then drops to 0.018.
				double pNew1 = ptpeArr + Math.min(deltaParr, pMin);
				//tronco a due cifre decimali
				pNewA = Math.floor(pNew1 * 100) / 100;
				deltaPFin = pNewA - ptpeArr;
				if(deltaPFin < 0.0){
					//peso a titolo superiore al nuovo peso troncato: esco dal loop
					break;
				}
				// lastPmin keeps the smallest increase seen across the records visited, so the
				// allocation satisfies the tightest one.
				lastPmin = lastPmin == 0.0 ? deltaPFin : Math.min(lastPmin, deltaPFin);
				pMin = Math.max(pMin - deltaPFin,0.0);
			}
			// After a constraint involving the title, the walk stops once the remaining fraction
			// is within tolerance of 0 or no increase has been recorded yet.
			if((tInVincS || tInVincM) && (pMin <= PPEVariablesI.TOLL_PMIN.doubleValue() // evito l'uscita per valori vicini allo 0 che portano distorsione
					|| lastPmin == 0.0)){
				break;
			}
		}
		// VERIFICHE PER L'ALLOCAZIONE												
		if(lastPmin > 0.0){
			Double ctvPickArr = richiesta51.getCtvPickArr().get(codice) ;
			double  cpa = ctvPickArr == null ? 0.0 : ctvPickArr;
			// Example: increase 0.007 on 100000 plus a rounded picking counter-value of 5000 gives
			// a new value of 5700.
			double ctvN = lastPmin * ii + cpa;
			double ctvO = richiesta51.getCtvTitoliInPtfInEssere().get(codice) == null ? 0.0 : (double) richiesta51.getCtvTitoliInPtfInEssere().get(codice);
			double[] valori = richiesta51.getMvPtfO().get(codice);
			double ctvM = valori == null ? 0.0 : Math.min(ctvO, (valori[0] * ii));
			double pd = Math.max(ctvN - ctvM, 0.0);
			double lms = t.getPercMinimaAllocazione() * ii;
			// For a title with a kept part, the new value above the kept part must reach the
			// title's minimum allocation share of the amount; titles with nothing kept skip this
			// check.
			boolean titOK = ctvM <= 0? true : pd >= lms;
			if(titOK && checkVarTarget(richiesta51, codice, ctvN)){
				// A code without a rounded picking counter-value gets a delta of 0 and so never
				// grows here.
				lastDelta =  ctvPickArr == null ? 0.0 : Math.max(ctvN - cpa, 0.0);//quanto sto effettivamente allocando
				if(lastDelta > 0.0){
					richiesta51.getIncTitCashNAPercIntMap().put(codice, ctvN);
					updateInfVinc(richiesta51, codice, (lastDelta/ii), true);
					double cashNArr = cnaPI - lastDelta;
					double cashNArrP = cashNArr / ii;
					// The remaining cash is rounded to whole hundredths of the amount, or floored
					// when the kept share is not a whole percent. Example: 900 minus 700 over
					// 100000 is 0.002, which floors to 0, so the cash becomes 0.
					double cashNArrPa = manPI ? Math.round(cashNArrP * 100.0)/ 100.0 : Math.floor(cashNArrP * 100.0)/ 100.0; 
					double cash = cashNArrPa * ii;
					richiesta51.setCashNAPercInt(cash);
				}
			}
		}
	}

	private void gestisciTitCashNAPercIntDelta(Richiesta51 richiesta51, TitoloPPE t){
		//prima di entrare nel calcolo del ctv e' bene controllare se ho ancora cashNonAllocato
		double cnaPI = richiesta51.getCashNAPercInt();
		if(cnaPI <= 0){
			return;
		}
		String codice = t.getCodice();
		double ii = richiesta51.getParametriPicking().getImportoInvestibile();
		double cnaPIp = cnaPI/ii;
		double ctvMt = richiesta51.getCtvMantengo();
		double ctvMp = ctvMt/ii;
		double delta = ii - ctvMt;
		// Delta is the amount not kept, rounded to cents; increases are sized so that they are
		// whole hundredths of this delta rather than of the whole amount.
		double deltaArr = (double)Math.round(delta * 100) / 100;
		boolean manPI = Math.round(ctvMp * 100.0)/ 100.0 == ctvMp;
		SessionePickingAbstract sp = (SessionePicking8)richiesta51.getSessionePicking();
		final Map<String, Integer> t2p = sp.getT2P();
		if(t2p == null){
			return;
		}
		double pMin = cnaPIp;
		double pNewA = -1;
		double deltaPcurr = -1;
		double deltaParr;
		double lastDelta = 0.0;
		double lastPmin = 0.0;
		double ptpe = -1;
		double deltaPd;
		int deltaPdInt;
		String deltaPdIntS;
		boolean toRound;
		//Per ognuno dei vincoli calcolo il peso titolo PostElaborazione per il singolo prodotto
		ListIterator<InfoVincolo> listIterator = richiesta51.getSortedListInfoVincoli().listIterator();
		while (listIterator.hasNext()) {
			InfoVincolo iv = listIterator.next();
			TitoloPPE vst = iv.getTitoloPPE();
			VincoloPPE vmt = iv.getVincoloPPE();
			//lavoro con i pesi titoli PostElaborazione
			ptpe = iv.determinaPesoTitoloPostElaborazione(codice);
			double deltaP = iv.getDeltaP();
			deltaPd = deltaP * 1000.0; //lavoro sul deltaP in millesimi per evitare distorsioni nei confronti
			deltaPdInt = (int) deltaPd; 
			deltaPdIntS = String.valueOf(deltaPdInt);
			toRound = deltaPdIntS.endsWith("0") || deltaPdIntS.endsWith("1");
			deltaParr = (deltaP >= 0.0099) || toRound ? (double)Math.round(deltaP * 100) /100 : deltaP;
			boolean tInVincM = (vmt != null && vmt.isTitoloInVincolo8(codice, t2p));
			boolean tInVincS = (vst != null && vst.getCodice().equalsIgnoreCase(codice));
			if((tInVincS || tInVincM) && (deltaP <= 0.0)){
				//Esco senza allocare
				lastPmin = 0.0;
				break;
			}
			boolean incP0 = ((vst == null && tInVincM) || (vmt == null && tInVincS) || !(tInVincS || tInVincM));
			if(incP0){
				double incP1 = Math.min(deltaParr, pMin);
				//incremento possibile solo con delta e incremento positivi
				if((deltaArr > 0.0) && (incP1 > 0.0)){
					// Example: increase 0.01, amount 100000 and delta 80000 give 0.0125 of delta,
					// rounded to 0.01. The excess 0.0025 is removed, giving 0.0075, or 750. That
					// is 0.009375 of delta, whose floor is 0 and rounding is 0.01, so 0.01 is
					// taken and sumFp = 0.01 * 80000 / 100000 = 0.008.
					double incPd = (incP1 * ii) / deltaArr;
					double incPda = Math.floor(Math.round(incPd * 100)) / 100;
					double deltaIncPd = Math.max(incPd - incPda, 0.0);
					double toSumP = Math.max(incP1 - deltaIncPd, 0.0); //valore approssimato in percentuale
					double toSum = toSumP * ii;
					double toSumPda = toSum /deltaArr ;
					double toSumPdI = Math.round(toSumPda * 100) / 100.0;  //metto a posto l'errore di imprecisione
					double toSumPdIf = Math.floor(toSumPda * 100) / 100;
					boolean toSumPdIb = (toSumPdI == toSumPda);
					double sumPd = toSumPdIb ? toSumPda : Math.max(toSumPdIf, toSumPdI);
					double sumFp  =  sumPd * deltaArr / ii;
					double pNew1 = ptpe + sumFp;
					pNewA = pNew1;
					deltaPcurr = pNewA - ptpe;
					if(deltaPcurr < 0.0){ 
						//peso a titolo superiore al nuovo peso: esco dal loop
						break;
					}
					lastPmin = lastPmin == 0.0 ? deltaPcurr : Math.min(lastPmin, deltaPcurr);
					pMin = Math.max(pMin - deltaPcurr,0.0);
				}
			}
			if((tInVincS || tInVincM) && (pMin <= PPEVariablesI.TOLL_PMIN.doubleValue() // evito l'uscita per valori vicini allo 0 che portano distorsione
					|| lastPmin == 0.0)){
				break;
			}
		}
		// VERIFICHE PER L'ALLOCAZIONE			
		if(lastPmin > 0.0){
			Double ctvPickArr = richiesta51.getCtvPickArr().get(codice) ;
			double  cpa = ctvPickArr == null ? 0.0 : ctvPickArr;
			// The new counter-value is built from the weight of the last record visited plus the
			// smallest increase, rather than from the picking counter-value used in the plain
			// variant.
			double ctvN = (ptpe + lastPmin) * ii;
			double ctvO = richiesta51.getCtvTitoliInPtfInEssere().get(codice) == null ? 0.0 : (double) richiesta51.getCtvTitoliInPtfInEssere().get(codice);
			double[] valori = richiesta51.getMvPtfO().get(codice);
			double ctvM = valori == null ? 0.0 : Math.min(ctvO, (valori[0] * ii));
			double pd = Math.max(ctvN - ctvM, 0.0);
			double lms = t.getPercMinimaAllocazione() * ii;
			boolean titOK = ctvM <= 0 ? true : pd >= lms;
			if(titOK && checkVarTarget(richiesta51, codice, ctvN)){
				lastDelta = ctvPickArr == null ? 0.0 : Math.max(ctvN - cpa, 0.0); //quanto sto effettivamente allocando
				if(lastDelta > 0.0){
					logger.debug("Nuovo ctv per titolo \t" + codice + "\t" + ctvN );
					richiesta51.getIncTitCashNAPercIntMap().put(codice, ctvN);
					updateInfVinc(richiesta51, codice, (lastDelta/ii), true);
					double cashNArr = cnaPI - lastDelta;
					// Here the remaining cash is rounded to euro cents, or floored, instead of
					// being converted to a share of the amount.
					double cashNArrPa = manPI ? Math.round(cashNArr * 100.0)/ 100.0 : Math.floor(cashNArr * 100.0)/ 100.0; 
					richiesta51.setCashNAPercInt(cashNArrPa);
				}
			}
		}
	}


	private void gestisciTitCashNAPercIntDeltaBD(Richiesta51 richiesta51, TitoloPPE t){
		//prima di entrare nel calcolo del ctv e' bene controllare se ho ancora cashNonAllocato
		double cnaPI = richiesta51.getCashNAPercInt();
		if(cnaPI <= 0){
			return;
		}
		BigDecimal cnaPIBD = BigDecimal.valueOf(cnaPI);
		String codice = t.getCodice();
		double ii = richiesta51.getParametriPicking().getImportoInvestibile();
		BigDecimal iiBD = BigDecimal.valueOf(ii);
		BigDecimal cnaPIpBD = cnaPIBD.divide(iiBD, 25, RoundingMode.HALF_UP);
		double ctvMt = richiesta51.getCtvMantengo();
		BigDecimal deltaBD = iiBD.subtract(BigDecimal.valueOf(ctvMt)) ;
		SessionePickingAbstract sp = (SessionePicking8)richiesta51.getSessionePicking();
		final Map<String, Integer> t2p = sp.getT2P();
		if(t2p == null){
			return;
		}
		// Only records that involve this title are considered, in ascending-headroom order; a null
		// result means there is no position map or the code is blank.
		List<InfoVincolo> sortedListInfoVincoliPerTit = detVincPerTit(richiesta51, codice);
		if(sortedListInfoVincoliPerTit == null){
			return;
		}
		BigDecimal ptpeBD = detPtpeBD(richiesta51, sortedListInfoVincoliPerTit, codice);
		// The increase is the smallest headroom among the title's records, capped by the remaining
		// cash; with no records it is the whole remaining cash fraction.
		BigDecimal	incPBD = detIncPBD(sortedListInfoVincoliPerTit, cnaPIpBD);
		BigDecimal incPfinBD = detIncPfinBD(incPBD, iiBD, deltaBD, ptpeBD);
		if(incPfinBD.doubleValue() > 0.0){
			Double ctvPickArr = richiesta51.getCtvPickArr().get(codice) ;
			double  cpa = ctvPickArr == null ? 0.0 : ctvPickArr;
			BigDecimal cpaBD = BigDecimal.valueOf(cpa);
			BigDecimal ctvNBD = ptpeBD.add(incPfinBD).multiply(iiBD);
			double ctvO = richiesta51.getCtvTitoliInPtfInEssere().get(codice) == null ? 0.0 : (double) richiesta51.getCtvTitoliInPtfInEssere().get(codice);
			double[] valori = richiesta51.getMvPtfO().get(codice);
			double ctvM = valori == null ? 0.0 : Math.min(ctvO, (BigDecimal.valueOf(valori[0]).multiply(iiBD).doubleValue()));
			BigDecimal ctvMBD = BigDecimal.valueOf(ctvM);
			BigDecimal pdBD = ctvNBD.subtract(ctvMBD).max(BigDecimal.valueOf(0L));
			BigDecimal lmsBD = BigDecimal.valueOf(t.getPercMinimaAllocazione()).multiply(iiBD);
			// Same minimum-allocation rule for kept titles as the double variants, compared after
			// converting to double.
			boolean titOK = ctvMBD.doubleValue() <= 0 ? true : pdBD.doubleValue() >= lmsBD.doubleValue();
			if(titOK && checkVarTarget(richiesta51, codice, ctvNBD.doubleValue())){
				BigDecimal lastDeltaBD = ctvPickArr == null ? BigDecimal.valueOf(0.0) : ctvNBD.subtract(cpaBD).max(BigDecimal.valueOf(0.0)); //quanto sto effettivamente allocando
				if(lastDeltaBD.doubleValue() > 0.0){
					logger.debug("Nuovo ctv per titolo \t" + codice + "\t" + ctvNBD.doubleValue() );
					richiesta51.getIncTitCashNAPercIntMap().put(codice, ctvNBD.doubleValue());
					updateInfVinc(richiesta51, codice, lastDeltaBD.divide(iiBD, 25, RoundingMode.HALF_UP).doubleValue(), true);
					// The remaining cash is reduced by the exact BigDecimal amount, with no
					// rounding to percentages.
					BigDecimal cashBD = cnaPIBD.subtract(lastDeltaBD);
					richiesta51.setCashNAPercInt(cashBD.doubleValue());
				}
			}
		}
	}

	private void gestisciTitCashNAresBD(Richiesta51 richiesta51, TitoloPPE t){
		//prima di entrare nel calcolo del ctv e' bene controllare se ho ancora cash non allocato residuo
		double cnaRes = richiesta51.getCashNAres();
		if(cnaRes <= 0){
			return;
		}
		BigDecimal cnaPIBD = BigDecimal.valueOf(cnaRes);
		String codice = t.getCodice();
		double ii = richiesta51.getParametriPicking().getImportoInvestibile();
		BigDecimal iiBD = BigDecimal.valueOf(ii);
		BigDecimal cnaPIpBD = cnaPIBD.divide(iiBD, 25, RoundingMode.HALF_UP);
		SessionePickingAbstract sp = (SessionePicking8)richiesta51.getSessionePicking();
		final Map<String, Integer> t2p = sp.getT2P();
		if(t2p == null){
			return;
		}
		List<InfoVincolo> sortedListInfoVincoliPerTit = detVincPerTit(richiesta51, codice);
		// Titles that take part in no constraint record get nothing on the residual path.
		if(sortedListInfoVincoliPerTit == null  || (sortedListInfoVincoliPerTit != null &&  sortedListInfoVincoliPerTit.size() == 0)){
			return;
		}
		BigDecimal ptpeBD = detPtpeBD(richiesta51, sortedListInfoVincoliPerTit, codice);
		BigDecimal	incPBD = detIncPBD(sortedListInfoVincoliPerTit, cnaPIpBD);
		// The residual path applies the increase as a share of the whole amount, with no rescaling
		// to the delta and no minimum-allocation check.
		BigDecimal incPfinBD = incPBD;
		if(incPfinBD.doubleValue() > 0.0){
			Double ctvPickArr = richiesta51.getCtvPickArr().get(codice) ;
			double  cpa = ctvPickArr == null ? 0.0 : ctvPickArr;
			BigDecimal cpaBD = BigDecimal.valueOf(cpa);
			BigDecimal ctvNBD = ptpeBD.add(incPfinBD).multiply(iiBD);
			// The new counter-value is rounded to cents. Example: 1234.5678 becomes 123456.78,
			// rounds to 123457 and is divided back to 1234.57.
			BigDecimal ctvNBDarr = BigDecimal.valueOf(Math.round(ctvNBD.multiply(BigDecimal.valueOf(100)).doubleValue())).divide(BigDecimal.valueOf(100), 25, RoundingMode.HALF_UP);
			boolean titOK = true;
			if(titOK && checkVarTarget(richiesta51, codice, ctvNBDarr.doubleValue())){
				BigDecimal lastDeltaBD = ctvPickArr == null ? BigDecimal.valueOf(0.0) : ctvNBDarr.subtract(cpaBD).max(BigDecimal.valueOf(0.0)); //quanto sto effettivamente allocando
				if(lastDeltaBD.doubleValue() > 0.0){
					logger.debug("Nuovo ctv per titolo \t" + codice + "\t" + ctvNBDarr.doubleValue() );
					richiesta51.getIncTitCashNAPercIntMap().put(codice, ctvNBDarr.doubleValue());
					updateInfVinc(richiesta51, codice, lastDeltaBD.divide(iiBD, 25, RoundingMode.HALF_UP).doubleValue(), true);
					BigDecimal cashBD = cnaPIBD.subtract(lastDeltaBD);
					richiesta51.setCashNAres(cashBD.doubleValue());
				}
			}
		}
	}

	private List<InfoVincolo> detVincPerTit(final Richiesta51 richiesta51, String codiceTitolo){
		SessionePickingAbstract sp = (SessionePicking8)richiesta51.getSessionePicking();
		final Map<String, Integer> t2p = sp.getT2P();
		// A blank or null code, or a missing position map, yields null rather than an empty list,
		// and callers treat null as "do nothing".
		if(t2p == null || (codiceTitolo == null) || ("".equalsIgnoreCase(codiceTitolo))){
			return null;
		}
		List<InfoVincolo> sortedListInfoVincoliPerTit = new ArrayList<InfoVincolo>();
		// Filtering preserves the ascending-headroom order, so the first element is the tightest
		// constraint on this title.
		ListIterator<InfoVincolo> listIterator = richiesta51.getSortedListInfoVincoli().listIterator();
		while (listIterator.hasNext()) {
			InfoVincolo iv = listIterator.next();
			TitoloPPE vst = iv.getTitoloPPE();
			VincoloPPE vmt = iv.getVincoloPPE();
			boolean tInVincM = (vmt != null && vmt.isTitoloInVincolo8(codiceTitolo, t2p));
			boolean tInVincS = (vst != null && vst.getCodice().equalsIgnoreCase(codiceTitolo));
			if(tInVincM || tInVincS){
				sortedListInfoVincoliPerTit.add(iv);
			}else{
				continue;
			}
		}
		return sortedListInfoVincoliPerTit;
	}

	private BigDecimal detIncPBD(List<InfoVincolo> sortedListInfoVincoliPerTit, BigDecimal cnaPIpBD) {
		if(sortedListInfoVincoliPerTit == null  || (sortedListInfoVincoliPerTit != null &&  sortedListInfoVincoliPerTit.size() == 0)){
			return cnaPIpBD;
		}
		BigDecimal incPBD = cnaPIpBD;
		for(InfoVincolo infoVincolo : sortedListInfoVincoliPerTit){
			// Example: remaining 0.012 with headrooms 0.02 and 0.005 gives 0.005. A negative
			// headroom yields a negative increase, which the callers' positive check then rejects.
			incPBD = infoVincolo.getDeltaP() < incPBD.doubleValue() ? BigDecimal.valueOf(infoVincolo.getDeltaP()) : incPBD;
		}
		return incPBD;
	}


	private BigDecimal detIncPfinBD(BigDecimal incPBD, BigDecimal iiBD, BigDecimal deltaBD, BigDecimal ptpeBD) {
		//arrotondo alle cifre significative configurate prima di rapportare l'incremento al delta
		double coeff = Math.pow(10, PPEVariablesI.CIFRE_SIGNIFICATIVE_DELTA.doubleValue());
		double incPa = (Math.round(incPBD.multiply(iiBD).doubleValue() * coeff))/coeff;
		double deltaBDa = (Math.round(deltaBD.doubleValue() * coeff))/coeff;
		// The ratio is floored to whole hundredths of the delta. Example: 500 over 80000 is
		// 0.00625, which floors to 0.00, so increases under 1% of delta vanish; 1000 over 80000
		// floors to 0.01 and returns 0.008 of the amount. A delta that rounds to 0 makes this
		// divide throw ArithmeticException.
		BigDecimal incPdaBD = BigDecimal.valueOf(incPa).divide(BigDecimal.valueOf(deltaBDa), 2, RoundingMode.FLOOR);
		return incPdaBD.multiply(deltaBD).divide(iiBD, 25, RoundingMode.HALF_UP);
	}

	private BigDecimal detPtpeBD(Richiesta51 richiesta51, List<InfoVincolo> sortedListInfoVincoliPerTit, String codiceTitolo){
		if((codiceTitolo == null) || ("".equalsIgnoreCase(codiceTitolo))){
			return BigDecimal.valueOf(0.0);
		}
		if((sortedListInfoVincoliPerTit != null) && (sortedListInfoVincoliPerTit.size() != 0)){
			// Takes the post-elaboration weight from the first, tightest record; without records
			// it falls back to the saldo's counter-value in the picking portfolio, or 0 if the
			// code is absent.
			InfoVincolo iv = sortedListInfoVincoliPerTit.get(0);
			return BigDecimal.valueOf(iv.determinaPesoTitoloPostElaborazione(codiceTitolo));
		}else{//Cerco sul ptf
			PtfIsr ptfPicking = richiesta51.getPtfPicking();
			for (@SuppressWarnings("unchecked") Iterator<SaldoSuitability> iterator = ptfPicking.<SaldoSuitability>getSaldi().iterator(); iterator.hasNext();) {
				SaldoSuitability s = iterator.next();
				if(codiceTitolo.equalsIgnoreCase(s.getCodiceCompleto())){
					return BigDecimal.valueOf(s.getCtv());
				}
			}
		}
		return BigDecimal.valueOf(0.0);
	}


	private void updateInfVinc(Richiesta51 richiesta51, String codice, double deltaP , boolean newList) {
		SessionePickingAbstract sp = (SessionePicking8)richiesta51.getSessionePicking();
		final Map<String, Integer> t2p = sp.getT2P();
		if(t2p == null){
			return;
		}
		// Both collections hold the same InfoVincolo instances, since the sorted list is copied
		// from the set; the flag only chooses which one to iterate, and the sorted list is needed
		// when the set has not been sorted for this path.
		if(!newList){
			Iterator<InfoVincolo> iterator = richiesta51.getInfoVincoliSet().iterator();
			while(iterator.hasNext()){
				InfoVincolo iv = iterator.next();
				TitoloPPE vst = iv.getTitoloPPE();
				VincoloPPE vmt = iv.getVincoloPPE();
				// Only records with exactly one of row or title are updated: a row containing the
				// code takes the row update, and a single-title record for the code takes the
				// title update.
				if((vst == null && vmt != null) && (vmt.isTitoloInVincolo8(codice, t2p))){
					iv.updateVerificaSoddisfacimentoVincoloPostElaborazione(vmt, deltaP);
				}else if((vst != null && vmt == null) && (codice.equalsIgnoreCase(vst.getCodice()))){
					iv.updateVerificaSoddisfacimentoVincoloPostElaborazione8(vst, deltaP);
				}
			}
		}else{
			ListIterator<InfoVincolo> listIterator = richiesta51.getSortedListInfoVincoli().listIterator();
			while(listIterator.hasNext()){
				InfoVincolo iv = listIterator.next();
				TitoloPPE vst = iv.getTitoloPPE();
				VincoloPPE vmt = iv.getVincoloPPE();
				if((vst == null && vmt != null) && (vmt.isTitoloInVincolo8(codice, t2p))){
					iv.updateVerificaSoddisfacimentoVincoloPostElaborazione(vmt, deltaP);
				}else if((vst != null && vmt == null) && (codice.equalsIgnoreCase(vst.getCodice()))){
					iv.updateVerificaSoddisfacimentoVincoloPostElaborazione8(vst, deltaP);
				}
			}
		}
	}

	private boolean checkVarTarget(Richiesta51 richiesta51, String codice, double ctv){
		PtfIsr ptf = new PtfIsr();
		//Costruisco il portafoglio con il nuovo ctv per il titolo corrente
		for(String key : richiesta51.getIncTitCashNAPercIntMap().keySet()){
			Double ctvN = null;
			if(key.equalsIgnoreCase(codice)){
				ctvN = new Double(ctv);
			}else{
				Double ctvK = richiesta51.getIncTitCashNAPercIntMap().get(key);
				if(ctvK != null){
					ctvN = ctvK;
				}
			}
			if(ctvN != null){
				double vr = GestoreTitoliAbstract.getInstance().getVR(key, ctvN, 0.0);
				SaldoSuitability saldo = new SaldoSuitability(key, ctvN, 0.0, vr, null, null);
				ptf.add(saldo);
			}
		}
		ptf.calcolaMisureRischio(richiesta51.getParametriCalcolo());
		// The portfolio VaR is reported in percent, so it is divided by 100 before comparison.
		// Example: 4.8 becomes 0.048, which passes a target of 0.05; equality also passes.
		double totVarp = ptf.getMisure().getVarp()/100.0;
		double varTarget = richiesta51.getVarTarget();
		if(totVarp > varTarget){
			return false;
		}else{
			return true;
		}
	}

	//Titoli del portafoglio di picking con peso positivo e limiti non fissati a un unico valore, ordinati per numero di vincoli decrescente
	private List<TitoloPPE> detTitInc(Richiesta51 richiesta51, boolean escludiTitCore) {
		// Besides selecting candidates, this seeds the working counter-value map with every
		// picking saldo, including core funds that are then skipped as candidates.
		List<TitoloPPE> titInc = new ArrayList<TitoloPPE>();
		SessionePickingAbstract sp = (SessionePicking8)richiesta51.getSessionePicking();
		final Map<String, Integer> t2p = sp.getT2P();
		List<? extends TitoloType> listaTitoli = sp.getListaTitoli();
		if(t2p != null && listaTitoli != null
				&& richiesta51.getPtfPicking() != null && richiesta51.getPtfPicking().getSaldi() != null){
			@SuppressWarnings("unchecked") List<Saldo> saldi = richiesta51.getPtfPicking().getSaldi();
			for(Saldo saldo :saldi){
				SaldoSuitability saldoS = (SaldoSuitability) saldo;
				String codice = saldoS.getCodiceCompleto();
				double ctv = saldoS.getCtv();
				richiesta51.getIncTitCashNAPercIntMap().put(codice, new Double(ctv));
				if(escludiTitCore){
					//esclude i fondi core e i titoli senza parametri prodotto
					ParametriProdotto pp = ((GestoreTitoli8)GestoreTitoliAbstract.getInstance()).getParametriProdottoFromValore(codice);
					if(pp == null || pp.isSelectable(PPEVariablesI.ATTRIBUTO_FONDI_CORE.getValue(), PPEVariablesI.VALORE_FONDI_CORE.getValue())){
						continue;
					}
				}
				Integer i = t2p.get(codice);
				TitoloPPE titoloPPE = null;
				if(i != null){
					titoloPPE = (TitoloPPE) listaTitoli.get(i);
				}
				if(titoloPPE != null){
					double min = titoloPPE.getMin();
					double max = titoloPPE.getMax();
					double p = titoloPPE.getPeso();
					if(p > 0.0){
						// A title qualifies with both bounds unset (-1), or with a set min
						// different from its max; a title with only a max set, or one fixed at a
						// single value, cannot grow.
						if(min == -1 && max ==-1){
							titInc.add(titoloPPE);
						}else if(min != -1 && min != max){
							titInc.add(titoloPPE);
						}
					}
				}
			}
		}
		Collections.sort(titInc, new Comparator<TitoloPPE>(){
			public int compare(TitoloPPE o1, TitoloPPE o2) {
				return  -(Double.compare(o1.getNumVincTitIn(), o2.getNumVincTitIn()));
			}
		});
		return titInc;
	}

	private void inizializzaInfoVincoli(Richiesta51 richiesta51) {
		
		SessionePickingAbstract sp = (SessionePicking8)richiesta51.getSessionePicking();
		// Returns without records if there is no session, or if its maps or title list are null or
		// empty; records are added to the request's sets, so repeated calls would accumulate.
		if(sp != null){
			Map<String, Integer> t2p = sp.getT2P();
			if(t2p == null || ((t2p != null) && (t2p.size() == 0))){
				return;
			}
			Map<Integer, TitoloType> p2t = sp.getP2T();
			if(p2t == null || ((p2t != null) && (p2t.size() == 0))){
				return;
			}
			List<? extends TitoloType> listaTitoli = sp.getListaTitoli();
			if(listaTitoli == null || ((listaTitoli != null) && (listaTitoli.size() == 0))){
				return;
			}
			for (Iterator<? extends TitoloType> iterator = listaTitoli.iterator(); iterator.hasNext();) {
				TitoloPPE titoloPPE = (TitoloPPE) iterator.next();
				// One record per session title tracks that title's own bounds against its weights
				// after optimisation and after elaboration.
				InfoVincolo infoVincolo = new InfoVincolo(richiesta51, titoloPPE, t2p, p2t);
				richiesta51.getInfoVincoliSet().add(infoVincolo);
				//aggiungo solo quelli che sono stati violati
				if(!infoVincolo.isVincoloSoddisfattoPostOttimizzazione()){
					richiesta51.getInfoVincoliNonSoddisfattiPostOttimizzazioneSet().add(infoVincolo);
				}
				if(!infoVincolo.isVincoloSoddisfattoPostElaborazione()){
					richiesta51.getInfoVincoliNonSoddisfattiPostElaborazioneSet().add(infoVincolo);
				}
			}
			List<? extends VincoloType> listaVincoli = sp.getVincoli();
			if(listaVincoli == null || ((listaVincoli != null) && (listaVincoli.size() == 0))){
				return;
			}
			for (Iterator<? extends VincoloType> iterator = listaVincoli.iterator(); iterator.hasNext();) {
				VincoloPPE vincoloPPE = (VincoloPPE) iterator.next();
				// The CVaR row (type 2) gets no record, so it never appears among the violated
				// constraints and cash redistribution does not check it through the records.
				if(vincoloPPE.getTipoVincolo() != 2){
					InfoVincolo infoVincolo = new InfoVincolo(richiesta51, vincoloPPE, t2p, p2t);
					richiesta51.getInfoVincoliSet().add(infoVincolo);
					//aggiungo solo quelli che sono stati violati
					if(!infoVincolo.isVincoloSoddisfattoPostOttimizzazione()){
						richiesta51.getInfoVincoliNonSoddisfattiPostOttimizzazioneSet().add(infoVincolo);
					}
					if(!infoVincolo.isVincoloSoddisfattoPostElaborazione()){
						richiesta51.getInfoVincoliNonSoddisfattiPostElaborazioneSet().add(infoVincolo);
					}
				}
			}
		}
	}

	@Override
	public void lvcvar(Richiesta51 richiesta51, List<VincoloPPE> listaVincoliPPE, ParametriSessionePicking parametri, Map<Integer, TitoloType> p2t) {
	}

	@Override
	public void lvc(Richiesta51 richiesta51, List<VincoloPPE> listaVincoli, ParametriSessionePicking parametri, Map<Integer, TitoloType> p2t) {
	}

	@Override
	public void lvliq(Richiesta51 richiesta51, List<VincoloPPE> listaVincoli, Map<Integer, TitoloType> p2t, Map<String, Integer> mappaTitoli2Posizioni) {
	}

	@Override
	public void updMapVptfo(Richiesta51 richiesta51, String codiceCompleto, double min, double max) {
	}

	@Override
	public void lvac(Richiesta51 richiesta51, List<VincoloPPE> listaVincoli, ParametriSessionePicking parametri, Map<Integer, TitoloType> p2t) {
	}

	@Override
	public void lvRiskliq(Richiesta51 richiesta51, List<VincoloPPE> listaVincoli, Map<Integer, TitoloType> mappaPosizioni2Titoli, Map<String, Integer> mappaTitoli2Posizioni) {
	}

	@Override
	public void lvconcCompl(Richiesta51 richiesta51, List<VincoloPPE> listaVincoli, Map<Integer, TitoloType> p2t, Map<String, Integer> mappaTitoli2Posizioni) throws RiskEngineException {
	}
	
}
