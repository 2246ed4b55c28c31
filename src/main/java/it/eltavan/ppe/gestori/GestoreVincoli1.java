/*
 * Turns a picking request's limits into rows for the optimiser: each VincoloPPE holds a limit, a
 * comparison code, a constraint type and a valori array with 1 at the position (from
 * mappaTitoli2Posizioni) of every title the limit covers. Request and strategy constraints,
 * current-portfolio min/max pairs, issuer and complex-instrument concentration caps and the GP
 * sub-portfolio limit all pass through caricaVincoloEsplicito or build their row directly, and are
 * appended to the caller's list. State shared through Richiesta51 ties the calls together: the
 * updMapVptfo overloads fill the code-to-[min,max] map that lvptfo, lvconc and lvconcCompl read,
 * and calcolaCtvManRel fills the kept-relaxed amounts that DELTA percentage constraints read.
 * Other methods refresh credit and market risk on the session parameters, build TitoloPPE objects,
 * and after the run turn the session's titles and constraints into InfoVincolo sets that can raise
 * errors.
 */
package it.eltavan.ppe.gestori;

import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.paaengine.pickingEngine.model.VincoloType;
import it.eltavan.ppe.algoritmi.sessioniImpl.SessionePickingAbstract;
import it.eltavan.ppe.gestori.model.GestoreCodiciTitoloAbstract;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;
import it.eltavan.ppe.gestori.model.GestoreVincoliAbstract;
import it.eltavan.utility.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.configurazione.Parameters;
import eltavan.riskEngine.ppe.model.InfoVincolo;
import eltavan.riskEngine.ppe.model.ItemVincolo;
import eltavan.riskEngine.ppe.model.ParametriSessionePicking;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.model.TitoloPPE1;
import eltavan.riskEngine.ppe.model.Vincolo;
import eltavan.riskEngine.ppe.model.VincoloEsteso;
import eltavan.riskEngine.ppe.model.VincoloPPE;
import eltavan.riskEngine.ppe.supplier.ClientePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestorePPE;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.ppe.supplier.SupplierPPE;
import eltavan.riskEngine.rischio.Titolo;
import eltavan.riskEngine.rischio.supplier.GestoreRischio;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo1;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloConcentrazione1;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloConcentrazione1_C;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloMandatoGpMultiLinea1;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloRischioConcentrazioneComplessi1;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.utility.RiskEngineException;

/**
 * Stateless apart from the logger; every loaded constraint is appended to the list passed in, so
 * the order in which the loading methods are called fixes the order of the rows.
 */
public class GestoreVincoli1 extends GestoreVincoliAbstract implements Parameters {
    private static final Logger logger = Logger.getLogger(GestoreVincoli1.class);

    /**
     * Lettura e validazione dei limiti di rischio di credito per un ptf rispetto
     * ai limiti di riferimento.
     * 
     * @param richiesta
     * @param listaVincoli
     * @param parametri
     * @param p2t
     */
    @Override
    public void lvc(Richiesta51 richiesta, List<VincoloPPE> listaVincoli, ParametriSessionePicking parametri, Map<Integer, TitoloType> p2t) {
        
        // Starts from the credit risk already in parametri; it is replaced only when the request
        // is outside the credit-risk threshold, and no row is added to the constraint list.
        double s = parametri.getRischioCredito();
        if (!richiesta.isInSogliaRC()) {
            PtfIsr ptf = richiesta.getPtfInEssere();
            // Risk measures of the current portfolio are computed first, then the supplier
            // processes the portfolio with the same calculation parameters and grouping, and only
            // after both calls is the aggregate UL 1y percentage read and stored as the new credit
            // risk.
            ptf.calcolaMisureRischio(richiesta.getParametriCalcolo());
            SupplierPPE supplier = (SupplierPPE)richiesta.getSupplier();         
            supplier.processaPtf(ptf, richiesta.getParametriCalcolo(),richiesta.getTipologiaRaggruppamento());
            s = ptf.getMisureIsrAggregazione().getUl1y_perc();
            parametri.setRischioCredito(s);
        }
    }

    /**
     * Crea un titolo per il PPE.
     *
     * @param richiesta
     * @param saldo
     * @param indiceOrizzonteTemporale
     * @param codiceCompleto
     * @param percMinAllocazione
     * @param pp
     * @return
     */
    public TitoloPPE createTitoloPPE(Richiesta51 richiesta,
    								SaldoSuitability saldo,
                                    int indiceOrizzonteTemporale,
                                    String codiceCompleto,
                                    double percMinAllocazione,
                                    ParametriProdotto pp) {

        // All four risk figures default to 0.0, so a null saldo, a saldo that still has no ISR
        // measures, or a code whose ISIN has no Titolo yields a title with zero in that figure.
        double cVar = 0.0;
        double expectedLoss = 0.0;
        double unexpectedLoss = 0.0;
        double rischioLiquidita = 0.0;

        if (saldo != null) {
        	// ISR measures are computed only when missing and a request is available to supply the
        	// calculation parameters; existing measures are reused as they are.
        	if (richiesta != null && saldo.getMisureIsrSaldo() == null)
        		saldo.calcolaMisureIsr(richiesta.getParametriCalcolo());
        	// Checked again after the calculation, because measures may still be absent and the
        	// getters below would then dereference null.
        	if (saldo.getMisureIsrSaldo() != null) {
        		expectedLoss = ClientePPEUtils.getExpectedLoss(saldo);
                unexpectedLoss = saldo.getMisureIsrSaldo().getUl1y_perc();
                rischioLiquidita = saldo.getMisureIsrSaldo().getRischioLiquidita();
        	}
        		
        }
        // The market title is looked up through the ISIN derived from the full code, and its
        // measures are computed with the default calculation parameters rather than the request's.
        Titolo titolo = GestoreRischio.getInstance().getTitolo(
                GestoreTitoli.getInstance().getIsin(codiceCompleto));
        if (titolo != null) {
            titolo.calcolaMisureRischio(GestoreRischio.getInstance().getParametriCalcoloDefault());
            // The CVaR figure is divided by 100, so a value of 5 is passed on as 0.05.
            cVar = titolo.getMisure().getCVarp() / 100;
        }
        TitoloPPE titoloPPE = new TitoloPPE1(codiceCompleto,
                indiceOrizzonteTemporale, percMinAllocazione, 0,
                expectedLoss, unexpectedLoss, cVar, rischioLiquidita, pp);
        // initTitoloPPE is run on every title before it is returned.
        titoloPPE.initTitoloPPE();
        return titoloPPE;
    }

    /**
     * Lettura e validazione del limite di rischio di concentrazione di un ptf
     * rispetto ai limiti di riferimento.
     * 
     * @param richiesta
     * @param list
     * @param parametri
     * @param p2t
     */
    @Override
    public void lvac(Richiesta51 richiesta, List<VincoloPPE> list, ParametriSessionePicking parametri, Map<Integer, TitoloType> p2t) {
        throw new UnsupportedOperationException("lvac non implementata");
    }

    /**
     * Lettura e validazione del limite di rischio di mercato per un ptf
     * rispetto ai limiti di riferimento.
     * 
     * @param richiesta
     * @param listaVincoli
     * @param parametri
     * @param p2t2
     */
    @Override
    public void lvcvar(Richiesta51 richiesta, List<VincoloPPE> listaVincoli, ParametriSessionePicking parametri, Map<Integer, TitoloType> p2t2) {        
        // Only a request outside the market-risk threshold gets a recomputed value: measures of
        // the current portfolio are recalculated and VaR divided by 100 (for example 4 becomes
        // 0.04) is written to parametri; otherwise the configured value stays.
        if (!richiesta.isInSogliaRM()) {                    	  	            
            richiesta.getPtfInEssere().calcolaMisureRischio(richiesta.getParametriCalcolo());
            parametri.setRischioMercato(richiesta.getPtfInEssere().getMisure().getVarp()/100);
        }
    }

    /**
     * Porta a 1 l'allocazione massima del titolo nel portafoglio finale
     * se il titolo e' presente in mappa e il suo controvalore delta non e' negativo.
     *
     * @param richiesta
     * @param codiceCompleto
     */
    @Override
    public void updMapVptfo(Richiesta51 richiesta, String codiceCompleto) {
        // A SaldoSuitability carrying only the code is used as the probe for indexOf, so finding
        // the delta position depends on how SaldoSuitability equality compares saldi.
        PtfIsr ptfDelta = richiesta.getPtfInEssereDelta();
        List<Saldo> lSaldi = ptfDelta.getSaldi();
        SaldoSuitability saldoDelta = new SaldoSuitability();
        saldoDelta.setCodice(codiceCompleto);
        int indexOf = lSaldi.indexOf(saldoDelta);
        // A code absent from the delta portfolio keeps ctvDelta at 0, which counts as
        // non-negative, so its maximum is still raised.
        double ctvDelta = 0d;
        if (indexOf > -1)
            ctvDelta = ((SaldoSuitability)lSaldi.get(indexOf)).getCtv();
        // Only the max slot (index 1) is set to 1, meaning the full portfolio; the min slot is
        // left as it was and a code not already in the map is not added.
        if (richiesta.getMvPtfO().containsKey(codiceCompleto)&&ctvDelta>=0)
        	richiesta.getMvPtfO().get(codiceCompleto)[1] = 1d;
    }

    /**
     * Caricamento vincoli portafoglio in essere
     *
     * @param richiesta
     * @param listaVincoliPPE
     * @param mappaTitoli2Posizioni
     * @throws RiskEngineException 
     */
    @Override
    public void lvptfo(Richiesta51 richiesta, List<VincoloPPE> listaVincoliPPE, Map<String, Integer> mappaTitoli2Posizioni) throws RiskEngineException {
        
        // Every code in the current-portfolio map becomes a single-ISIN NEW constraint in PERC, so
        // caricaVincoloEsplicito uses the bounds unchanged: a pair {0.1, 1.0} yields a minimum row
        // at 0.1 and a maximum row at 1.0, while a pair with equal values yields one equality row.
        if (!richiesta.getMvPtfO().isEmpty()) { 
            for (Iterator<String> it = richiesta.getMvPtfO().keySet().iterator(); it.hasNext();) {
                String codiceTitoloCompleto = it.next();
                VincoloEsteso vincolo = new VincoloEsteso();
                ItemVincolo itemVincolo = new ItemVincolo();
                itemVincolo.setAttributo("ISIN");
                itemVincolo.setValore(codiceTitoloCompleto);
                List<ItemVincolo> items = new ArrayList<ItemVincolo>();
                items.add(itemVincolo);
                vincolo.setItems(items);
                vincolo.setMin(richiesta.getMvPtfO().get(codiceTitoloCompleto)[0]);
                vincolo.setMax(richiesta.getMvPtfO().get(codiceTitoloCompleto)[1]);
                vincolo.setTag("PTF");
                vincolo.setTipo("NEW");
                vincolo.setUnita("PERC");
                // The strategy flag is false, so the row marks exactly the position of this code
                // through calcolaValoriDaVincoloA; the kept amount 0 is ignored for a NEW
                // constraint anyway.
                caricaVincoloEsplicito(richiesta, 0.0, listaVincoliPPE, vincolo, mappaTitoli2Posizioni, richiesta.getImportoInvestibileOriginale(), false);
            }
        }
    }
    
	/**
	 * Builds at most one row that caps the titles of the first GP sub-portfolio, and stores its
	 * threshold on the picking session too.
	 */
	public void lvSottoPtfGP(Richiesta51 richiesta, List<VincoloPPE> listaVincoliPPE, Map<String, Integer> mappaTitoli2Posizioni) throws RiskEngineException {
		// Probe saldi built from the codes only, so catalogue code, aggregating code and full code
		// are all derived from the code.
		List<SaldoSuitability> listaSaldi = new ArrayList<SaldoSuitability>();
		for (String codiceCompleto : mappaTitoli2Posizioni.keySet()) {
			SaldoSuitability saldo = new SaldoSuitability();
			saldo.setCodice(codiceCompleto);
			listaSaldi.add(saldo);
		}

		// Only the first related sub-portfolio is considered; an empty list makes get(0) throw
		// IndexOutOfBoundsException.
		String rapporto = richiesta.getSessionePicking().getRapportiSottoPtf().get(0);

		List<ItemVincolo> items = new ArrayList<>();
		for (SaldoSuitability s : listaSaldi) {
			ParametriCatalogo1 pc = (ParametriCatalogo1) GestoreSuitability.getInstance().getParametroCatalogo(s.getCodiceCatalogo());
			// A title qualifies when its catalogue entry exists, is of GP type and its aggregating
			// code equals the sub-portfolio exactly (case-sensitive).
			if (pc != null && pc.isTipoGP() && rapporto.equals(s.getCodiceAggregante())) {
				ItemVincolo itemVincolo = new ItemVincolo();
				itemVincolo.setAttributo("ISIN");
				itemVincolo.setValore(s.getCodiceCompleto());		
				items.add(itemVincolo);
			}
		}
		// With no qualifying title neither a row nor a session limit is set.
		if (items.isEmpty()) {
			return;
		}

		double[] valori = calcolaValoriDaVincoloA(items, mappaTitoli2Posizioni);
		// If none of the collected codes maps to a position the row would be empty, so
		// VINCOLO_INCOERENTE is reported through generaEccezione.
		if (areAllElementsZeroEqual(valori)) {
			logger.debug("Vincolo problematico su sottoportafoglio GP " + rapporto);
			GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.VINCOLO_INCOERENTE);
		}
		
        // The mandate threshold is divided by 100 (8 becomes 0.08) and stored as the single entry
        // of the session's sub-portfolio limits, so the session and the row carry the same number.
        double soglia = new ControlloMandatoGpMultiLinea1().getSogliaRischioMercato(richiesta)/100;
        double[] limiti = new double[1];
        limiti[0] = soglia;
        richiesta.getSessionePicking().setLimitiSottoPtf(limiti);
		logger.debug("Soglia vincolo sottoPtf GP: " + soglia);
		
        VincoloPPE vincolo = new VincoloPPE();
        vincolo.setLimite(soglia);
        // Comparison code 2 is the code caricaVincoloEsplicito gives to its minimum rows; type 9
        // is set only here.
        vincolo.setTipoConfronto(2);
        vincolo.setTipoVincolo(9);
        vincolo.setValori(valori);
        vincolo.setTag("sottoportafoglio " + rapporto);
        listaVincoliPPE.add(vincolo);			
	}	

    /**
     * 
     * Imposta per il titolo allocazione minima e massima ammissibile nel portafoglio finale
     * pari allo stesso valore.
     * @param richiesta
     * @param codiceCompleto
     * @param minMax
     */
    @Override
    public void updMapVptfo(Richiesta51 richiesta,String codiceCompleto,double minMax)
    {
        // Pins both bounds to the same value, e.g. 0.2 gives {0.2, 0.2}, which lvptfo later turns
        // into one equality row; any earlier pair for the code is replaced.
        double[] valori = {minMax,minMax};
        richiesta.getMvPtfO().put(codiceCompleto, valori);
    }

    /**
     * Caricamento vincoli esplicitamente richiesti.
     * 
     * @param richiesta
     * @param listaVincoli
     * @param mappaTitoli2Posizioni
     * @throws RiskEngineException 
     */
    @Override
    public void lver(Richiesta51 richiesta, List<VincoloPPE> listaVincoli, Map<String, Integer> mappaTitoli2Posizioni) throws RiskEngineException {
        // Request constraints go through with the strategy flag false, so their ISIN items are
        // matched by exact code.
        List<Vincolo> listaVincoli2 = richiesta.getVincoli();
        caricaVincoliEspliciti(richiesta, listaVincoli, mappaTitoli2Posizioni, listaVincoli2, false);
    }

    /**
     * Caricamento vincoli di strategia.
     * @param richiesta
     * @param listaVincoliPPE
     * @param mappaTitoli2Posizioni
     * @throws RiskEngineException 
     */
    @Override
    public void lves(Richiesta51 richiesta, List<VincoloPPE> listaVincoliPPE, Map<String, Integer> mappaTitoli2Posizioni) throws RiskEngineException {
        // Strategy constraints go through with the strategy flag true, so their ISIN items are
        // matched by risk category and filtered by GP sub-portfolio in calcolaValoriDaVincoloB.
        Strategia strategiaEffettiva = richiesta.getStrategiaEffettiva();                
        List<VincoloEsteso> vincoli = strategiaEffettiva.getVincoli();
        
        caricaVincoliEspliciti(richiesta, listaVincoliPPE, mappaTitoli2Posizioni, vincoli, true);
    }
    
    /**
     * Caricamento vincoli specificati da elenco.
     * In particolare si riferisce al caricamento dei vincoli richiesti esplicitamente
     * e a quelli di Strategia.
     * @param richiesta
     * @param listaVincoliPPE
     * @param mappaTitoli2Posizioni
     * @param vincoli
     * @param vincoloStrategia
     * @throws RiskEngineException 
     */
    public void caricaVincoliEspliciti(Richiesta51 richiesta, List<VincoloPPE> listaVincoliPPE, Map<String, Integer> mappaTitoli2Posizioni, List<? extends Vincolo> vincoli, boolean vincoloStrategia) throws RiskEngineException {
        
        // Read once up front, so the request must always name at least one related sub-portfolio,
        // even if no constraint ends up using it.
        String rapporto = richiesta.getSessionePicking().getRapportiSottoPtf().get(0);
        
        for (Vincolo vincolo : vincoli) {
            // Each element is cast to VincoloEsteso; a type other than NEW or DELTA, including
            // null, produces no row.
            String tipo = (((VincoloEsteso) vincolo).getTipo());
            if (tipo != null && tipo.equalsIgnoreCase("NEW")) {
                // NEW limits are relative to the whole current investable amount and carry no kept
                // amount.
                double importoInvestibile = richiesta.getParametriPicking().getImportoInvestibile().doubleValue();
               caricaVincoloEsplicito(richiesta, 0, listaVincoliPPE, (VincoloEsteso) vincolo, mappaTitoli2Posizioni, importoInvestibile, vincoloStrategia);
                
            } else if (tipo != null && tipo.equalsIgnoreCase("DELTA")) {
                                
                // DELTA limits apply to the new money only: with 100000 investable, 30000 kept and
                // 10000 kept-relaxed the base is 60000; when kept amounts exceed the investable
                // amount the base is floored at 0.
                double importoInvestibile = Math.max(0, richiesta.getParametriPicking().getImportoInvestibile() -  (richiesta.getCtvMantengo() + richiesta.getCtvMantengoRelaxed()));
                
                String unita = vincolo.getUnita();
                
                PtfIsr ptfMantengo = richiesta.getPtfMantengo();
                
                // Same choice of row builder that caricaVincoloEsplicito makes, so the positions
                // summed here are the ones the final row will mark.
                double[] vStrategia = !vincoloStrategia ? calcolaValoriDaVincoloA(vincolo.getItems(), mappaTitoli2Posizioni) : calcolaValoriDaVincoloB(vincolo.getItems(), rapporto, mappaTitoli2Posizioni, listaVincoliPPE);
                
                double ctvMantengoSuVincolo = 0;
                // Adds the value of every kept saldo whose position is marked in the row; saldi
                // whose code has no position are skipped.
                for (Saldo saldo : ptfMantengo.getSaldi()) {
                    Integer p = mappaTitoli2Posizioni.get(((SaldoSuitability)saldo).getCodiceCompleto());
                    if (p != null && vStrategia[p.intValue()] == 1)
                        ctvMantengoSuVincolo += ((SaldoSuitability)saldo).getCtv();
                }               
                
                // A percentage DELTA limit is converted from a share of new money to a share of
                // the whole investable amount, adding what is already kept inside the constraint.
                if (unita != null && unita.equalsIgnoreCase("PERC")) {
                    double min = vincolo.getMin();
                    double max = vincolo.getMax();
                    
                    double ctvManRelVinc = 0;
                    
                    Set<String> keySet = richiesta.getComponenteMantengoRelaxedTitoli().keySet();
                    // Only positive relaxed amounts of titles inside the constraint are summed;
                    // each such code must have a position, otherwise intValue on the null lookup
                    // throws NullPointerException.
                    for (Iterator<String> iterator = richiesta.getComponenteMantengoRelaxedTitoli().keySet().iterator(); iterator.hasNext();) {
                        String key = iterator.next();
                        Double ctvManRel = richiesta.getComponenteMantengoRelaxedTitoli().get(key);
                        double ctv = (ctvManRel != null)? ctvManRel.doubleValue() : 0;
                        if (ctv > 0 && vStrategia[mappaTitoli2Posizioni.get(key).intValue()] == 1)
                            ctvManRelVinc += ctv; 
                    }
                    
                    // Example with 100000 investable, a 60000 base, min 0.1, 5000 kept and 2000
                    // relaxed in the constraint: (6000 + 5000 + 2000) / 100000 = 0.13.
                    double nuovoLimiteMin = (importoInvestibile * min + ctvMantengoSuVincolo + ctvManRelVinc)/ (richiesta.getParametriPicking().getImportoInvestibile());
                                      
                    // Same formula for the maximum, capped at 1: max 0.5 gives (30000 + 7000) /
                    // 100000 = 0.37.
                    double nuovoLimiteMax = Math.min((importoInvestibile * max + ctvMantengoSuVincolo + ctvManRelVinc)/ richiesta.getParametriPicking().getImportoInvestibile(),1);
                                    
                    // The rescaled bounds are written onto the list element itself, and
                    // caricaVincoloEsplicito reads them from there.
                    vincolo.setMin(nuovoLimiteMin);
                    vincolo.setMax(nuovoLimiteMax);
                }
                   
                // EURO DELTA bounds are not rescaled here; caricaVincoloEsplicito adds
                // ctvMantengoSuVincolo and divides by the original investable amount.
                caricaVincoloEsplicito(richiesta, ctvMantengoSuVincolo, listaVincoliPPE, (VincoloEsteso) vincolo, mappaTitoli2Posizioni, importoInvestibile, vincoloStrategia);                
            }
        }
    }
    
    public void caricaVincoloEsplicito(Richiesta51 richiesta, double ctvMantengoSuVincolo, List<VincoloPPE> listaVincoliPPE, VincoloEsteso vincolo, Map<String, Integer> mappaTitoli2Posizioni, double importoInvestibile, boolean vincoloStrategia) throws RiskEngineException {                
        // The row is rebuilt from the items with the same strategy flag, so callers do not pass a
        // row in.
        double[] vStrategia = !vincoloStrategia ? calcolaValoriDaVincoloA(vincolo.getItems(), mappaTitoli2Posizioni) : calcolaValoriDaVincoloB(vincolo.getItems(), richiesta.getSessionePicking().getRapportiSottoPtf().get(0), mappaTitoli2Posizioni, listaVincoliPPE);
        // A positive minimum over a row with no marked title can never be met, so
        // VINCOLO_INCOERENTE is reported; a zero minimum with an empty row is still loaded.
        if (vincolo.getMin() > 0.0 && areAllElementsZeroEqual(vStrategia)) {
            logger.debug("Vincolo problematico: " + vincolo);
            GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.VINCOLO_INCOERENTE);
        }

        // UNITA: EURO oppure PERC
        String unita = vincolo.getUnita();
        String tipo = vincolo.getTipo();
        
        // DELTA bounds are measured against the original investable amount and include the kept
        // value inside the constraint; any other type uses the amount passed in with no kept
        // value.
        boolean delta = tipo != null && tipo.equalsIgnoreCase("DELTA"); 
        double ii = 0;
        double ctvManVinc = 0;
        if (delta) {
            ii = richiesta.getImportoInvestibileOriginale();
            ctvManVinc = ctvMantengoSuVincolo;
        } else {
            ii = importoInvestibile;
            ctvManVinc = 0;
        }
        
        // TIPO VINCOLO
        int tipoVincolo;
        // A reiteraVincolo of 1 maps to constraint type 1; every other value maps to 0.
        if (vincolo.getReiteraVincolo() == 1) {
            tipoVincolo = 1;
        } else {
            tipoVincolo = 0;
        }
        
        // Bounds are compared exactly as doubles; only identical values produce the single
        // equality row.
        if (vincolo.getMin() != vincolo.getMax()) {
            // il vincolo esprime un limite dall'alto e uno dal basso quindi spezza
            // in due vincoli semplici
            
            // vincolo minimo
            VincoloPPE vincoloMin = new VincoloPPE();
            double limite = vincolo.getMin();
            // EURO bounds become a share of ii after adding the kept value and capping at ii: min
            // 20000 with 5000 kept and ii 100000 gives 0.25, while 120000 caps to 1.0; with ii at
            // 0 the share is not finite. PERC bounds pass unchanged.
            if (unita != null && unita.equalsIgnoreCase("EURO"))
                limite = Math.min(limite + ctvManVinc, ii) / ii;
            
            vincoloMin.setLimite(limite);
            
            // Comparison code 2 marks the lower-bound row.
            vincoloMin.setTipoConfronto(2);
            vincoloMin.setTipoVincolo(tipoVincolo);
            vincoloMin.setValori(vStrategia);
            // A constraint's own tag wins; without one the row is tagged by its source, strategy
            // or request.
            vincoloMin.setTag( vincolo.getTag() != null ? vincolo.getTag() : (vincoloStrategia) ? "strategia" : "richiesta");
            listaVincoliPPE.add(vincoloMin);
            // vincolo massimo
            VincoloPPE vincoloMax = new VincoloPPE();
            limite = vincolo.getMax();
            if (unita != null && unita.equalsIgnoreCase("EURO"))
                limite = Math.min(limite + ctvManVinc, ii) / ii;
            
            vincoloMax.setLimite(limite);
            // Comparison code 1 marks the upper-bound row, built over the same valori as the lower
            // one.
            vincoloMax.setTipoConfronto(1);
            vincoloMax.setTipoVincolo(tipoVincolo);
            vincoloMax.setValori(vStrategia);
            vincoloMax.setTag( vincolo.getTag() != null ? vincolo.getTag() : (vincoloStrategia) ? "strategia" : "richiesta");
            listaVincoliPPE.add(vincoloMax);
        } else {
            // il vincolo esprime un limite basso/alto sullo stesso valore quindi usa
            // un vincolo di eguaglianza
            VincoloPPE vincoloEq = new VincoloPPE();
            double limite = vincolo.getMin();
            if (unita != null && unita.equalsIgnoreCase("EURO"))
                limite = Math.min(limite + ctvManVinc, ii) / ii;
            vincoloEq.setLimite(limite);
            // Comparison code 0 marks the equality row used when min equals max.
            vincoloEq.setTipoConfronto(0);
            vincoloEq.setTipoVincolo(tipoVincolo);
            vincoloEq.setValori(vStrategia);
            vincoloEq.setTag( vincolo.getTag() != null ? vincolo.getTag() : (vincoloStrategia) ? "strategia" : "richiesta");
            listaVincoliPPE.add(vincoloEq);
        }
    }   
    
    /**
     * Calcola il contenuto della riga della matrice A relativa ad un vincolo in base 
     * all'appartenenza ad una certa classe o codice titolo.
     * 
     * @param items
     * @param mappaTitoli
     * @return
     */
    public double[] calcolaValoriDaVincoloA(List<ItemVincolo> items, Map<String, Integer> mappaTitoli) {
        // Starts from zeros sized to the map, so positions must run from 0 to size minus 1; each
        // item can only set entries to 1, making the row the union of what every item selects.
        double[] valori = new double[mappaTitoli.size()];
        
        for (ItemVincolo itemVincolo : items) {
            String attributo = itemVincolo.getAttributo();
            String valore = itemVincolo.getValore();
            
            // An ISIN or blank attribute with a non-blank value is an exact code lookup.
            if ((attributo == null || "ISIN".equalsIgnoreCase(attributo) || attributo.trim().length() == 0)
                        && (valore != null && valore.trim().length() != 0)) {                
                calcolaValoriDaVincolo1a(mappaTitoli, valori, valore);
            }
            else if ((valore != null && valore.trim().length() != 0) 
                        && (attributo != null && !attributo.contains(PPEVariablesI.CONGIUNZIONE.getValue()) 
                                && !valore.contains(PPEVariablesI.CONGIUNZIONE.getValue())
                                    && !valore.contains(PPEVariablesI.DISGIUNZIONE.getValue()))) {
                calcolaValoriDaVincolo2(mappaTitoli, valori, attributo, valore);
            }
            else if (valore != null && valore.trim().length() != 0 && attributo != null) {
                // Any remaining item with a value is a compound condition; calcolaValoriDaVincolo3
                // receives the whole item list, not only this item. Items with a blank value
                // select nothing.
                calcolaValoriDaVincolo3(items, mappaTitoli, valori, attributo);
            }
        }
        return valori;
    }

    private void calcolaValoriDaVincolo1a(Map<String, Integer> mappaTitoli,
            double[] valori, String valore) {
        // A code with no position leaves the row unchanged.
        Integer index = mappaTitoli.get(valore);
        if (index != null) {
            valori[index.intValue()] = 1;
        }
    }
    
    /**
     * Calcola il contenuto della riga della matrice A relativa ad un vincolo in base 
     * all'appartenenza ad una certa classe o codice titolo. <br/>
     * Metodo utilizzato per il calcolo del problema relativo alle strategie. 
     * 
     * @param items
     * @param mappaTitoli
     * @return
     */
    public double[] calcolaValoriDaVincoloB(List<ItemVincolo> items, String rapporto, Map<String, Integer> mappaTitoli, List<VincoloPPE> listaVincoliPPE) {
        // Same as calcolaValoriDaVincoloA except for ISIN or blank attributes, whose value is read
        // as a risk category and filtered by GP sub-portfolio instead of being looked up as a
        // code.
        double[] valori = new double[mappaTitoli.size()];
        
        for (ItemVincolo itemVincolo : items) {
            String attributo = itemVincolo.getAttributo();
            String valore = itemVincolo.getValore();
            
            if ((attributo == null || "ISIN".equalsIgnoreCase(attributo) || attributo.trim().length() == 0)
                        && (valore != null && valore.trim().length() != 0)) {                
                calcolaValoriDaVincolo1b(mappaTitoli, valori, valore, rapporto, listaVincoliPPE);
            }
            else if ((valore != null && valore.trim().length() != 0) 
                        && (attributo != null && !attributo.contains(PPEVariablesI.CONGIUNZIONE.getValue()) 
                                && !valore.contains(PPEVariablesI.CONGIUNZIONE.getValue())
                                    && !valore.contains(PPEVariablesI.DISGIUNZIONE.getValue()))) {
                calcolaValoriDaVincolo2(mappaTitoli, valori, attributo, valore);
            }
            else if (valore != null && valore.trim().length() != 0 && attributo != null) {
                calcolaValoriDaVincolo3(items, mappaTitoli, valori, attributo);
            }
        }
        return valori;
    }

    private void calcolaValoriDaVincolo1b(Map<String, Integer> mappaTitoli,
            double[] valori, String valore, String rapporto, List<VincoloPPE> listaVincoliPPE) {
        Integer index;
        for (Iterator<String> iterator2 = mappaTitoli
                .keySet().iterator(); iterator2.hasNext();) {
            String codiceCompl = iterator2.next();
            // A probe saldo built from the code supplies risk code, catalogue code and aggregating
            // code for the title.
            SaldoSuitability ss = new SaldoSuitability();
            ss.setCodice(codiceCompl);
            // se appartengono alla stessa categoria di rischio
            if (ss.getCodiceRischio().equals(valore)) {
            	// si controlla l'appartenenza al sottoportafoglio relativo al mandato GP
            	ParametriCatalogo1 pc = (ParametriCatalogo1) GestoreSuitability.getInstance().getParametroCatalogo(ss.getCodiceCatalogo());
            	// A title without catalogue parameters is never marked.
            	if (pc == null) {
            		// sicuramente fuori perimetro
            		continue;
            	}
            	// GP titles count only when they belong to the given sub-portfolio
            	// (case-insensitive); titles of any other type in the category are marked
            	// regardless of sub-portfolio.
            	if (pc.isTipoGP()) { // titolo GP
            		if (!ss.getCodiceAggregante().equalsIgnoreCase(rapporto)) {
            			// fuori perimetro
            			continue;
            		}
            	}
                index = mappaTitoli.get(codiceCompl);                
                if (index != null) {
                    valori[index.intValue()] = 1;                 
                }
            }
        }
    }

    private void calcolaValoriDaVincolo2(Map<String, Integer> mappaTitoli,
            double[] valori, String attributo, String valore) {
        Integer index;
        for (Iterator<String> iterator2 = mappaTitoli.keySet().iterator(); iterator2.hasNext();) {
            String codiceCompleto = iterator2.next();
            // For each title the product parameters are found through its catalogue code; a title
            // without parameters is not marked.
            String codiceCatalogo = GestoreCodiciTitoloAbstract.getInstance().getCodiceCatalogo(codiceCompleto);                        
            ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(codiceCatalogo);
            // isSelectable decides whether the title carries the attribute value, and every title
            // it accepts gets a 1.
            if (pp != null && (attributo != null && attributo.trim().length() != 0 && valore != null && valore.trim().length() != 0
                    && pp.isSelectable(attributo, valore))) {
                
                index = null;
                index = mappaTitoli.get(codiceCompleto);                 
                if (index != null) {
                  valori[index.intValue()] = 1;                 
                }
            }
        }
    }
    
    private void calcolaValoriDaVincolo3(List<ItemVincolo> items,
            Map<String, Integer> mappaTitoli, double[] valori, String attributo) {
        Integer index;
        Vincolo vincolo = new Vincolo();
        vincolo.setItems(items);
        Set<Vincolo> vincoli = new HashSet<Vincolo>();
        vincoli.add(vincolo);
        // lmcf turns the items into a map from attribute to the set of accepted values for that
        // attribute.
        Map<String, Set<String>> mappaCondizioni = GestoreTitoliAbstract.getInstance().lmcf(attributo, vincoli);
        
        for (Iterator<String> iterator2 = mappaTitoli.keySet().iterator(); iterator2.hasNext();) {
            String codiceCompleto = iterator2.next();
            String codiceCatalogo = GestoreCodiciTitoloAbstract.getInstance().getCodiceCatalogo(codiceCompleto);
            ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(codiceCatalogo);
            
            boolean congiunzione = true;
            // A title is marked only when every attribute has at least one accepted value: with
            // {A:{x,y}, B:{z}} it needs (A=x or A=y) and B=z; an empty condition map leaves
            // congiunzione true and marks every title.
            for (Iterator<String> iterator = mappaCondizioni.keySet().iterator(); iterator.hasNext() && congiunzione;) {
                String singoloAttributo = iterator.next();
                
                boolean disgiunzione = false;                                           
                for (Iterator<String> iterator3 = mappaCondizioni.get(singoloAttributo).iterator(); iterator3.hasNext();) {
                    String singoloValore = iterator3.next();                                                              
                    // A title without product parameters fails every value, and an attribute with
                    // an empty value set also fails, so the title is excluded unless the map is
                    // empty.
                    disgiunzione = (pp != null && pp.isSelectable(singoloAttributo, singoloValore));
                    if (disgiunzione) break;
                }
                
                if (!disgiunzione) {
                    congiunzione = false;
                    break;
                };
            }
            
            if (congiunzione) {
                index = null;                
                index = mappaTitoli.get(codiceCompleto);                
                if (index != null) {
                    valori[index.intValue()] = 1;                  
                }
            }
        }
    }

    @Override
    public void lvpmbis() {        
    }
    
    /**
     * Caricamento dei vincoli di concentrazione per emittente (SC e C).
     * @param richiesta
     * @param listaVincoli
     * @param p2t
     * @param mappaTitoli2Posizioni
     * @throws RiskEngineException 
     */
    @Override
    public void lvconc(Richiesta51 richiesta , List<VincoloPPE> listaVincoli, Map<Integer, TitoloType> p2t,  Map<String, Integer> mappaTitoli2Posizioni) throws RiskEngineException  {

        // Caricamento del vincolo relativo alla concentrazione di un portafoglio rispetto ad un emittente.
        // NB. Funzione anche di ABILITA e ABILITA_C e del rischio del profilo

        String tipoCliente = richiesta.getParametriMifid().getParamByKey("TIPO_CLIENTE");
        // Each switch is off only when the info value is exactly N, ignoring case; a missing key
        // leaves it on.
        boolean abilita = !"N".equalsIgnoreCase(richiesta.getInfoAggiuntive().get("ABILITA"));
        boolean abilitac = !"N".equalsIgnoreCase(richiesta.getInfoAggiuntive().get("ABILITA_C"));
        // Clients that are professional by right get no concentration rows, and neither do
        // requests with both switches off.
        if(RichiestaSuitability.isClienteProfessionaleDiritto(tipoCliente)) return;
        if(!(abilita || abilitac)) return;
        Map<String, List<String>> esitoConcentrazione = richiesta.getEmittentiKOConc();
        
        // Both issuer lists are looked up with contains below, so the map must hold both keys
        // whenever a row for that kind is about to be built.
        List<String> emittentiKO = esitoConcentrazione.get("CONC_1SC");
        List<String> emittentiKOC = esitoConcentrazione.get("CONC_1C");
        
        ControlloConcentrazione1 controlloConcSC = new ControlloConcentrazione1();
        ControlloConcentrazione1_C controlloConcC = new ControlloConcentrazione1_C();
        double ii = richiesta.getImportoInvestibileOriginale();
        // Extra amount l = max(0, PTF_CC − (NEW − OLD)): 50000 − (120000 − 100000) gives 30000; a
        // missing or non-numeric value makes parseDouble throw.
        double l = Math.max(0, Double.parseDouble(richiesta.getInfoAggiuntive().get("PTF_CC")) - (Double.parseDouble(richiesta.getInfoAggiuntive().get("DENOMINATORE_PARTE_NEW")) - Double.parseDouble(richiesta.getInfoAggiuntive().get("DENOMINATORE_PARTE_OLD"))));
        // Both thresholds depend on the original investable amount and the MiFID risk profile.
        double sogliaSC = ControlloConcentrazione1.getSoglia(ii, richiesta.getParametriMifid().getRischio());
        double sogliaC = ControlloConcentrazione1_C.getSoglia(ii, richiesta.getParametriMifid().getRischio(), true);
        
        Set<String> emittenti = new HashSet<String>();
                
        List<SaldoSuitability> listaSaldi = new ArrayList<SaldoSuitability>();
        // Collects the distinct issuers and the saldi that have one; a blank issuer or the literal
        // text null is left out.
        for (String codiceCompleto : mappaTitoli2Posizioni.keySet()) {
            SaldoSuitability saldo = new SaldoSuitability();
            saldo.setCodice(codiceCompleto);
            
            ParametriCatalogo1 pc = (ParametriCatalogo1) GestoreSuitability.getInstance().getParametroCatalogo(saldo.getCodiceCatalogo());
            String emittente = pc != null ? pc.getEmittente() : null;
            if (pc != null && StringUtil.isStringNotEmpty(emittente) && !"null".equalsIgnoreCase(emittente)) {                
                emittenti.add(emittente); 
                listaSaldi.add(saldo);
            }
        }
        
        for (String emittente : emittenti) {
            
            List<ItemVincolo> itemsSC = new ArrayList<ItemVincolo>();
            List<ItemVincolo> itemsC = new ArrayList<ItemVincolo>();
            
            // Thresholds are recomputed for every issuer, so the CTVRIM additions below never
            // carry over between issuers: 0.2 with ii 100000 and l 30000 gives 0.26.
            double sogliaVincoloSC = sogliaSC * (ii + l) / ii;
            double sogliaVincoloC = sogliaC * (ii + l) / ii;
            
            for (SaldoSuitability s : listaSaldi) {                
                ParametriCatalogo1 pc = (ParametriCatalogo1) GestoreSuitability.getInstance().getParametroCatalogo(s.getCodiceCatalogo());
                
                // Only this issuer's titles whose complexity class passes the SC check are
                // considered, so C items are always a subset of them.
                if (pc != null && emittente.equals(pc.getEmittente()) && controlloConcSC.isValido(pc.getComplessoConc())) {
                  
                	// Titles in the current-portfolio map raise both thresholds by CTVRIM/ii, e.g.
                	// 5000 on 100000 adds 0.05; the title must then be found among the current
                	// saldi, since the lookup result is dereferenced.
                	double[] valori = richiesta.getMvPtfO().get(s.getCodiceCompleto());
                    if (valori != null) {
                        Double rim = GestorePortafogliSE.saldoDaPtfPerCodiceCompleto(s.getCodiceCompleto(), richiesta.getPtfInEssere().getSaldi()).getPropertyAsDouble("CTVRIM");
                        if (rim != null) {
                            sogliaVincoloSC += rim/ii;
                            sogliaVincoloC += rim/ii;
                        }
                    }
                    
                    // SC items need only the SC switch; C items also need the C complexity check
                    // and the C switch.
                    if (abilita) {
                        ItemVincolo itemVincolo = new ItemVincolo();
                        itemVincolo.setAttributo("ISIN");
                        itemVincolo.setValore(s.getCodiceCompleto());    
                        itemsSC.add(itemVincolo);
                    }
                    
                    if (controlloConcC.isValido(pc.getComplessoConc()) && abilitac) {
                        ItemVincolo itemVincolo = new ItemVincolo();
                        itemVincolo.setAttributo("ISIN");
                        itemVincolo.setValore(s.getCodiceCompleto());       
                        itemsC.add(itemVincolo);
                    }
                }
            }
            
            if (!itemsSC.isEmpty()) {
                // An issuer already listed as failing SC concentration gets no SC row; otherwise a
                // NEW PERC cap from 0 to the threshold yields a minimum row at 0 and a maximum
                // row, or one equality row at 0 when the threshold is 0.
                if (!emittentiKO.contains(emittente)) { 
                    VincoloEsteso vincolo = new VincoloEsteso();
                    vincolo.setItems(itemsSC);
                    vincolo.setMin(0);
                    vincolo.setMax(sogliaVincoloSC);
                    vincolo.setTipo("NEW");
                    vincolo.setUnita("PERC");
                    vincolo.setTag("Concentrazione SC " + emittente);
                    caricaVincoloEsplicito(richiesta, 0, listaVincoli, vincolo, mappaTitoli2Posizioni, ii, false);                
                    logger.debug("vincolo concentrazione SC su emittente: \"" + emittente + "\" : " + vincolo);
                } else
                    logger.debug("skip vincolo concentrazione SC su emittente: \"" + emittente + "\"");
            }
            
           
            if (!itemsC.isEmpty()) {
                // Same rule for C concentration, driven by the C failure list and threshold.
                if (!emittentiKOC.contains(emittente)) {                                   
                    VincoloEsteso vincolo = new VincoloEsteso();
                    vincolo.setItems(itemsC);
                    vincolo.setMin(0);
                    vincolo.setMax(sogliaVincoloC);
                    vincolo.setTipo("NEW");
                    vincolo.setUnita("PERC");
                    vincolo.setTag("Concentrazione C " + emittente);
                    caricaVincoloEsplicito(richiesta, 0, listaVincoli, vincolo, mappaTitoli2Posizioni, ii, false);                
                    logger.debug("vincolo concentrazione C su emittente: \"" + emittente + "\" : " + vincolo);
                } else
                    logger.debug("skip vincolo concentrazione C su emittente: \"" + emittente + "\"");
            }
        }

    }   
       
 
    /**
     * Caricamento del vincolo sulla massima allocazione complessiva nei titoli complessi.
     * Il vincolo e' caricato solo se si e' in soglia.
     *
     * @param richiesta
     * @param listaVincoli
     * @param p2t
     * @param mappaTitoli2Posizioni
     * @throws RiskEngineException
     */
    @Override
    public void lvconcCompl(Richiesta51 richiesta, List<VincoloPPE> listaVincoli, Map<Integer, TitoloType> p2t,  Map<String, Integer> mappaTitoli2Posizioni) throws RiskEngineException  {

        // Disabled only by an exact, case-sensitive N, unlike the switches in lvconc.
        if ("N".equals(richiesta.getInfoAggiuntive().get("ABILITA_C_C"))) {
            return;
        }
        
        // Outside the threshold no explicit cap is added at all.
        if (!richiesta.isInSogliaConcComplessi()) {
            logger.debug("concCompl fuori soglia, niente vincolo esplicito");
            return;
        }               
        
        // The threshold uses the original investable amount, while the CTVRIM share below is
        // divided by the current one from the picking parameters.
        double soglia = ControlloRischioConcentrazioneComplessi1.getSoglia(richiesta.getImportoInvestibileOriginale(), richiesta.getParametriMifid().getRischio());
        logger.debug("soglia per vincoli concCompl: " + soglia);
        
        double ii = richiesta.getParametriPicking().getImportoInvestibile();
        List<SaldoSuitability> listaSaldi = new ArrayList<SaldoSuitability>();
        for (String codiceCompleto : mappaTitoli2Posizioni.keySet()) {
            SaldoSuitability saldo = new SaldoSuitability();
            saldo.setCodice(codiceCompleto);
            listaSaldi.add(saldo);
        }        

        List<ItemVincolo> items = new ArrayList<ItemVincolo>();
        for (SaldoSuitability s : listaSaldi) {
            ParametriCatalogo1 pc = (ParametriCatalogo1) GestoreSuitability.getInstance().getParametroCatalogo(s.getCodiceCatalogo());
            if (pc == null)
                continue;
            // Only titles the control classifies as complex enter the single shared row.
            if (!ControlloRischioConcentrazioneComplessi1.isTitoloComplesso(pc)) {
                continue;
            }
            ItemVincolo itemVincolo = new ItemVincolo();
            itemVincolo.setAttributo("ISIN");
            itemVincolo.setValore(s.getCodiceCompleto());
            items.add(itemVincolo);
            
            // Each complex title in the current-portfolio map raises the common cap by its CTVRIM
            // over ii, so the total cap grows with every such title.
            double[] valori = richiesta.getMvPtfO().get(s.getCodiceCompleto());
            if (valori != null) {
                Double rim = GestorePortafogliSE.saldoDaPtfPerCodiceCompleto(s.getCodiceCompleto(), richiesta.getPtfInEssere().getSaldi()).getPropertyAsDouble("CTVRIM");
                if (rim != null) {
                    soglia += rim/ii;
                }
            }
        }

        // One row, capped from 0 to the threshold, covers all complex titles together; no complex
        // title means no row.
        if (!items.isEmpty()) {
            VincoloEsteso vincolo = new VincoloEsteso();
            vincolo.setItems(items);
            vincolo.setMin(0);
            vincolo.setMax(soglia);
            vincolo.setTipo("NEW");
            vincolo.setUnita("PERC");
            vincolo.setTag("Concetrazione Complessi");
            caricaVincoloEsplicito(richiesta, 0, listaVincoli, vincolo, mappaTitoli2Posizioni, ii, false);                            
        }
    }   

    @Override
    public void lvsupo() {
    }

    @Override
    public void lvnomanatal() {
    }

    @Override
    public void lvtvincesclacr() {}

    @Override
    public void lvcuniliqcos() {}
    
    @Override
    public void lvLiquiditaLiquidabilita() {}
    
    @Override
    public void lvsintLiqCosti() {}
    
    @Override
    public void lvliq(Richiesta51 richiesta, List<VincoloPPE> list, Map<Integer, TitoloType> p2t, Map<String, Integer> mappaTitoli2Posizioni){}
        
    @Override
    public void livs(Strategia strategiaEffettiva, String bancaRete) {
        // Item loading for the strategy's constraints is handled by GestorePPE for the given banca
        // rete.
        GestorePPE.getInstance().caricaItemsVincoliDaStrategia(strategiaEffettiva, bancaRete);
    }
    
    /**
     * metodo per testare se un vincolo è vincolo esclusione
     */
    @Override
    public boolean isVEscl(Vincolo vincolo) {
       // An exclusion is a NEW constraint whose min and max are both exactly 0; the argument must
       // be a VincoloEsteso or the cast throws ClassCastException.
       if(vincolo.getMin()==0 && vincolo.getMax()==0 && "NEW".equalsIgnoreCase(((VincoloEsteso)vincolo).getTipo()))
          return true;
       else return false;
    }
   
    @Override
    public void mnginfov(Richiesta51 richiesta) throws RiskEngineException {
        // The info sets are filled first, so the logging and checks below see the result of the
        // latest optimisation.
        inizializzaInfoVincoli(richiesta);
        
        Set<InfoVincolo> infoVincoliNonSoddisfattiPostOttimizzazioneSet = 
            richiesta.getInfoVincoliNonSoddisfattiPostOttimizzazioneSet();
        if(infoVincoliNonSoddisfattiPostOttimizzazioneSet.size() > 0) {
            logger.debug("Vincoli Non Soddisfatti Post Ottimizzazione: ");
            for (Iterator<InfoVincolo> iterator = infoVincoliNonSoddisfattiPostOttimizzazioneSet.iterator();iterator.hasNext();) {
                InfoVincolo infoVincolo = iterator.next();
                logger.debug(infoVincolo.getVincoloString() + " - Somma pesi titolo in vincolo: " + infoVincolo.getSommaPesiTitoliInVincolo());
            }
        }

        Set<InfoVincolo> infoVincoliNonSoddisfattiPostElaborazioneSet = 
            richiesta.getInfoVincoliNonSoddisfattiPostElaborazioneSet();
        if(infoVincoliNonSoddisfattiPostElaborazioneSet.size() > 0) {
            logger.debug("Vincoli Non Soddisfatti Post Elaborazione: ");
            for (Iterator<InfoVincolo> iterator = infoVincoliNonSoddisfattiPostElaborazioneSet.iterator();iterator.hasNext();) {
                InfoVincolo infoVincolo = iterator.next();
                logger.debug(infoVincolo.getVincoloString() + " - Somma pesi titolo in vincolo: " + infoVincolo.getSommaPesiTitoliInVincoloPostElaborazione());
            }
        }
        
        // When the flag is set, a non-empty post-optimisation set is reported before a non-empty
        // post-elaboration set.
        if(PPEVariablesI.SEGNALA_KO_PER_INFO_VINCOLI.booleanValue()) {
            if(infoVincoliNonSoddisfattiPostOttimizzazioneSet.size() > 0)
                GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.VINCOLO_NON_RISPETTATO_POST_OTTIMIZZAZIONE);
            if(infoVincoliNonSoddisfattiPostElaborazioneSet.size() > 0)
                GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.VINCOLO_NON_RISPETTATO_POST_ELABORAZIONE);
        }
    }
    
    /**
     * True only for a NEW constraint with exactly one item whose attribute is ISIN (case-sensitive
     * here) or blank, whose value is non-blank and whose title is in the current portfolio.
     */
    public boolean isVincoloMantengoPerSingoloIsinInRichiesta(Richiesta51 richiesta, Vincolo vincolo) {
        boolean vincoloMantengoPerSingoloIsinInRichiesta = false;
        VincoloEsteso vincoloEsteso = (VincoloEsteso)vincolo;
        if (vincoloEsteso != null) {
            List<ItemVincolo> iv = vincoloEsteso.getItems();
            if (iv.size() != 1) return false;
            if (iv != null) {
                for (Iterator<ItemVincolo> iterator = iv.iterator(); iterator.hasNext();) {
                    ItemVincolo itemVincolo = iterator.next();
                    String attributo = itemVincolo.getAttributo();
                    String valore = itemVincolo.getValore();
                    if ((attributo == null || "ISIN".equals(attributo) || attributo.trim().length() == 0)) {
                        if ("NEW".equalsIgnoreCase(vincoloEsteso.getTipo()) 
                                && valore != null && valore.trim().length() != 0
                                    && GestoreTitoli.getInstance().isTitoloInPtfInEssere(richiesta, valore)) {
                            vincoloMantengoPerSingoloIsinInRichiesta = true;
                            break;
                        }
                    }
                }
            }
        }
        return vincoloMantengoPerSingoloIsinInRichiesta;
    }
    
    private void inizializzaInfoVincoli (Richiesta51 richiesta) {
        
        // SESSIONE PICKING
        SessionePickingAbstract sp = (SessionePickingAbstract)richiesta.getSessionePicking();
        // With no picking session nothing is recorded; an empty or missing T2P, P2T or title list
        // also stops before any info is added.
        if (sp != null) {
            
            Map<String, Integer> t2p = sp.getT2P();
            
            // T2P
            if (t2p == null || (t2p != null && t2p.size() == 0)) {
                return;
            }
            
            Map<Integer, TitoloType> p2t = sp.getP2T();
            
            // P2T
            if (p2t == null || (p2t != null && p2t.size() == 0)) {
                return;
            }
            
            List<? extends TitoloType> listaTitoli = sp.getListaTitoli();
            
            // LISTA TITOLI
            if (listaTitoli == null || (listaTitoli != null && listaTitoli.size() == 0)) {
                return;
            }
            
            // One InfoVincolo per title is added to the full set and to each unsatisfied set whose
            // check it fails; every title must be a TitoloPPE.
            for (Iterator<? extends TitoloType> iterator = listaTitoli.iterator(); iterator.hasNext();) {
                TitoloPPE titoloPPE = (TitoloPPE)iterator.next();
                InfoVincolo infoVincolo = new InfoVincolo(richiesta, titoloPPE, t2p, p2t);
                richiesta.getInfoVincoliSet().add(infoVincolo);
                if (!infoVincolo.isVincoloSoddisfattoPostOttimizzazione()){
                    richiesta.getInfoVincoliNonSoddisfattiPostOttimizzazioneSet().add(infoVincolo);
                }
                if (!infoVincolo.isVincoloSoddisfattoPostElaborazione()){
                    richiesta.getInfoVincoliNonSoddisfattiPostElaborazioneSet().add(infoVincolo);
                }
            }
            
            List<? extends VincoloType> listaVincoli = sp.getVincoli();
           
            // LISTA VINCOLI
            if (listaVincoli == null || (listaVincoli != null && listaVincoli.size() == 0)) {
                return;
            }
            
            for (Iterator<? extends VincoloType> iterator2 = listaVincoli.iterator(); iterator2.hasNext();) {
                VincoloPPE vincoloPPE = (VincoloPPE)iterator2.next();
                // Constraints of type 2 get no InfoVincolo; all others are checked the same way as
                // titles.
                if(vincoloPPE.getTipoVincolo() != 2){
                    InfoVincolo infoVincolo = new InfoVincolo(richiesta, vincoloPPE, t2p, p2t);
                    richiesta.getInfoVincoliSet().add(infoVincolo);
                    if (!infoVincolo.isVincoloSoddisfattoPostOttimizzazione()){
                        richiesta.getInfoVincoliNonSoddisfattiPostOttimizzazioneSet().add(infoVincolo);
                    }
                    if (!infoVincolo.isVincoloSoddisfattoPostElaborazione()){
                        richiesta.getInfoVincoliNonSoddisfattiPostElaborazioneSet().add(infoVincolo);
                    }    
                }
                
            }
        }
    }
    
	@Override
	public void lvcvar(Richiesta51 richiesta, List<VincoloPPE> listaVincoliPPE, Map<Integer, TitoloType> p2t2) {
		
	}

	@Override
	public void updMapVptfo(Richiesta51 richiesta, String codiceCompleto, double min, double max) {
        // Stores an explicit min/max pair for the code, replacing any earlier pair; lvptfo later
        // turns it into rows.
        double[] valori = {min, max};
        richiesta.getMvPtfO().put(codiceCompleto, valori); 		
	}
	
	/**
	 * Calcola il controvalore della componente "MANTENGO RELAXED":
	 * 
	 *  - per ciascun vincolo di tipo "MANTENGO RELAXED" registra per il titolo la parte
	 *    del minimo richiesto non coperta dal controvalore originario;
	 *  - per ciascun saldo del portafoglio in essere delta registra il controvalore.
	 *  
	 *  @param richiesta
	 *  @return il totale dei controvalori (i delta negativi non sono sommati)
	 */
	public double calcolaCtvManRel(Richiesta51 richiesta) {
	    // Sums the relaxed amounts from two passes; the per-code values go into the request's
	    // kept-relaxed map, which caricaVincoliEspliciti reads for DELTA percentage constraints.
	    double totCtvRel = 0;
	    double ii = richiesta.getImportoInvestibileOriginale();
	    
	    for (Iterator<Vincolo> iterator = richiesta.getVincoli().iterator(); iterator.hasNext();) {    
	        Vincolo vincolo = iterator.next();
	        // Only single-code NEW constraints count; their first item carries the code.
	        if (isVincManRel(vincolo)) {
	            ItemVincolo itemVincolo = vincolo.getItems().get(0);
                String codice = itemVincolo.getValore();
                Double ctvOrigP = richiesta.getPercOrigMap().get(codice);
                // The original holding is its original share times ii: share 0.05 with ii 100000
                // is 5000, or 0 when the code has no share.
                double ctv = (ctvOrigP != null) ? ctvOrigP.doubleValue() * ii : 0;
                double ctvRel = 0;
                // Only the part of the minimum not already held is recorded: PERC min 0.08 gives
                // 8000 − 5000 = 3000, EURO min 4000 gives max(4000 − 5000, 0) = 0.
                if ("EURO".equalsIgnoreCase(vincolo.getUnita())) {       
                    ctvRel = Math.max(vincolo.getMin() - ctv, 0);
                } else {
                    ctvRel = Math.max(vincolo.getMin() * ii - ctv, 0);
                }
	            
	            richiesta.getComponenteMantengoRelaxedTitoli().put(codice, new Double(ctvRel));
	            totCtvRel += ctvRel;
	        }
	    }
	    
	    // Every saldo of the delta portfolio stores its value, replacing a first-pass value for
	    // the same code; NaN values are skipped, and negative ones are stored but not added to the
	    // total.
	    for (Iterator<Saldo> iterator = richiesta.getPtfInEssereDelta().getSaldi().iterator(); iterator.hasNext();) {
	        SaldoSuitability s = (SaldoSuitability)iterator.next();
	        double ctv = s.getCtv();
	        if (!Double.isNaN(ctv)) {
	            richiesta.getComponenteMantengoRelaxedTitoli().put(s.getCodiceCompleto(), new Double(ctv));
	            totCtvRel += Math.max(ctv, 0);
	        }
	    }
	    
	    return totCtvRel;
	}
	
    /**
     * Same single-item NEW test as isVincoloMantengoPerSingoloIsinInRichiesta without the
     * current-portfolio check; the cast requires a VincoloEsteso.
     */
    private boolean isVincManRel(Vincolo vincolo) {
        VincoloEsteso vincoloEsteso = (VincoloEsteso)vincolo;
        if (vincoloEsteso != null) {
            List<ItemVincolo> iv = vincoloEsteso.getItems();
            if (iv.size() != 1) return false;
            if (iv != null) {
                for (Iterator<ItemVincolo> iterator = iv.iterator(); iterator.hasNext();) {
                    ItemVincolo itemVincolo = iterator.next();
                    String attributo = itemVincolo.getAttributo();
                    String valore = itemVincolo.getValore();
                    if ((attributo == null || "ISIN".equals(attributo) || attributo.trim().length() == 0)) {
                        if ("NEW".equalsIgnoreCase(vincoloEsteso.getTipo()) 
                                && valore != null && valore.trim().length() != 0) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
    
	@Override
	public void lvRiskliq(Richiesta51 richiesta, List<VincoloPPE> list, Map<Integer, TitoloType> p2t, Map<String, Integer> t2p) {
        throw new UnsupportedOperationException("lvRiskliq non implementato");
    }
}
