/*
 * Computes, for each security in the request's domain list, the largest purchase that keeps the
 * share of the portfolio held in each complexity class and above within thresholds chosen by risk
 * profile, patrimony bracket and class. eseguiSimulazione handles exclusions, non-MiFID securities
 * and the appropriateness or professional-management shortcut; otherwise it calls getResult, which
 * walks the patrimony brackets and delegates each one to getResultItem. Euro headroom comes from
 * class thresholds and the selected portfolio's cumulative countervalue, cached per class index
 * for one call. Each result gets a max-investment type, is rounded to minimum lots and is returned
 * keyed by security code.
 */
package it.eltavan.ppe.algoritmi.simulazioni;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabileI;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.ComplessitaTitoloI;
import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriCatalogoSuitabilityI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo12;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.SogliaConcentrazioneComplessiKey;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.SogliaConcentrazioneComplessiKeyI;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.SupplierSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.check.impl.CheckGestione12;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ComplessitaInvertComporator;
import eltavan.utility.RiskEngineException;

public class SimulazioneConcentrazioneComplessi12 extends SupplierSuitability implements SimulazioneI {
	private static final Logger logger = Logger.getLogger(SimulazioneConcentrazioneComplessi12.class);

	/**
	 * Starts at -1, and each run of eseguiSimulazione sets it to 2. The field belongs to the
	 * instance, so every call on the same object shares it.
	 */
	private int esito = -1;
	public static final String codice = "SIM_CONCENTRAZIONE_COMPLESSI_12";
	
	@Override
	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException {
        Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();
        Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();
        // orig is the old portfolio's total countervalue. Every threshold is applied to it, and
        // patrimony brackets are chosen against it.
        double orig = GestorePortafogliSE.getCtvPtf(richiesta54.getPtfOld());
        PtfIsr ptf = richiesta54.getPtfSelezionato();
        double ii = richiesta54.getParametriPicking().getImportoInvestibile();
        String r =  richiesta54.getParametriMifid().getRischio();
        List<ComplessitaTitoloI>lc = new ArrayList<ComplessitaTitoloI>();
		// The complexity list is copied before sorting, so the shared parameter list keeps its
		// order. Positions in lc are what getIC returns and what the threshold loops iterate over.
		lc.addAll(GestoreSuitability.getInstance().getParametri(null).getComplessita());
		Collections.sort(lc, new ComplessitaInvertComporator());
		// condInf collects codes that take the shortcut below or reach the last patrimony bracket
		// in getResult. It turns a result that reaches the cap into type 3.
		Set<String> condInf = new HashSet<String>();
		// mp caches the cumulative countervalue per class index and is shared by all securities in
		// this call, since they all use the same selected portfolio.
		Map<Integer, Double> mp = new HashMap <Integer, Double>();
		GestoreSuitability gs = GestoreSuitability.getInstance();
		double corrEuro = PPEVariablesI.CORREZIONE_II_MAX_INV_EURO.doubleValue();			
		setEsito(2);
        for (TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio()) {
            TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile) tit).cloneMe();
            InfoTitoloSelezionabile itSel = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
            if (itSel == null) {
                continue;
            }
            String codiceCompleto = itSel.getCodiceCompleto();
            SaldoSuitability saldo = itSel.getSaldo();
            String codiceCatalogo = saldo == null ? null : saldo.getSecondoCodice();
            // The cap is the largest of the security's minimum lot for simulations, the investable
            // amount and the correction constant. For example, ii 500, constant 1000 and lot 2000
            // give 2000.
            double iil = Math.max(itSel.getLottoMinimoPerSimulazioni(),Math.max(ii, corrEuro));
            double ctvMax = 0.0;
            Set<String> titEsc = richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet();
            boolean titDaEsc = titEsc.contains(codiceCompleto);
			ParametriCatalogoSuitabilityI p = GestoreSuitability.getInstance().getParametroCatalogo(codiceCatalogo);
			boolean noMifid = ((ParametriCatalogo12)p).isNotMifid();
			int tmi = 0;
			boolean appr =  richiesta54.isAppropriatezza();
			if(noMifid)
				logger.debug("Titolo no mifid: "+codiceCompleto);
			// Only a security with a catalogue code that is neither excluded nor non-MiFID is
			// evaluated; all others keep ctvMax 0. Under appropriateness or professional
			// management, the full cap iil is granted without checking thresholds.
			if(codiceCatalogo!=null&&!titDaEsc&&!noMifid){
				 if (appr||new CheckGestione12().isGestioneProfessionale(richiesta54))
					 {condInf.add(codiceCompleto);
					  ctvMax= iil;}
				 else 
						ctvMax = getResult(codiceCompleto, ptf, getIC(titolo.getSaldo()), r, iil, orig, lc, condInf, gs, mp);
			}
			else
				titolo.setCtvMassimo(ctvMax);
			// The type is 3 when the cap is reached and the code is in condInf, 2 when the cap is
			// reached otherwise, 1 for a nonzero partial amount and 0 for nothing. The comparisons
			// are exact, so an amount just below iil counts as partial.
			boolean sat = Double.compare(ctvMax,iil) == 0;				
			if(sat&&condInf.contains(codiceCompleto))
				tmi = 3;				
			else if(sat)
				tmi = 2;
			else if(Double.compare(ctvMax,0.0) != 0)
				tmi = 1;
			logger.debug(codice+" "+titolo.getCodice()+" tipoMaxInv: "+tmi);
			Integer tipoMaxInv = ((TitoloMassimoAllocabile) tit).getTipoMaxInv();
			// The lower of this type and any type already stored on the original domain entry is
			// kept and written back to that entry. As a result, the most restrictive type persists
			// across successive simulations on the same request.
			int tipo = tipoMaxInv==null?tmi:Math.min(tmi,tipoMaxInv.intValue());
			((TitoloMassimoAllocabile) tit).setTipoMaxInv(tipo);
			titolo.setTipoMaxInv(tipo);
			// e adeguo semplicemente alla multipla del lotto minimo
			double ctvMaxTitoloArrotondato = itSel.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMax);
			// A zero after lot rounding adds the code to the request's exclusion set, so later
			// readers of that set see it. The failure entry is recorded only when the security was
			// not excluded before.
			if (ctvMaxTitoloArrotondato == 0) {
				titEsc.add(codiceCompleto);
				if (!titDaEsc) {
					String[] fallimento = new String[] { "RCONCCOMPL_12", "Controllo Concentrazione Complessita' fallito" };
					titolo.getFallimenti().add(fallimento);
				}
			}
			double ctvMantengoPerRisposta = 0d;
			titolo.setCtvMassimo(ctvMantengoPerRisposta + ctvMaxTitoloArrotondato);
			logger.debug(codice+" "+titolo.getCodice()+" ctvMassimo: "+titolo.getCtvMassimo());
			titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);

        }
        return titoloMassimoAllocabileMap;

    }

	/**
	 * This is the threshold of the class at index 0 of lc. The loops treat it as the saturation
	 * level, so only classes with a lower threshold constrain the result.
	 */
	private double getSumICcumSat(String rischio, double ii, List<ComplessitaTitoloI>lc,  GestoreSuitability gs) {
		return getSumIC(0, rischio, ii, lc,  gs);
		}
	
	/**
	 * Looks up the threshold of class lc[i] for the given risk and patrimony value, using the
	 * first key that matches.
	 */
	private double getSumIC(Integer i, String rischio, double val, List<ComplessitaTitoloI>lc,  GestoreSuitability gs) {
		ComplessitaTitoloI compl = lc.get(i);
		SogliaConcentrazioneComplessiKeyI key = getSogliaConcentrazioneComplessiKeyI(rischio, val, compl.getCodice());
		return gs.getSogliaConcentrazioneComplessi(key);
	}	
	
	/**
	 * Returns 0 for a security without a complexity class. Brackets for its class are visited by
	 * ascending minimum patrimony, and those whose maximum lies below orig are skipped. The old
	 * portfolio's standing is computed once, on the first bracket visited. The walk stops when
	 * orig plus the amount stays below the bracket maximum, for example orig 80000, amount 15000,
	 * maximum 100000. Reaching the last bracket marks the code in condInf, and with no bracket
	 * visited the result is 0.
	 */
	private double getResult(String codiceCompleto, PtfIsr ptf, int ic, String r, double iil, double orig, List<ComplessitaTitoloI>lc, Set<String>condInf, GestoreSuitability gs, Map<Integer, Double> mp){
		if(ic == Integer.MAX_VALUE)
			return 0.0;
		double maxInvInFascia = 0.0;
		 ComplessitaTitoloI compl = lc.get(ic);
		 List<SogliaConcentrazioneComplessiKeyI> l = getSetSogliaConcentrazioneComplessiKeyI(r,compl.getCodice());
		 Boolean oldInSoglia = null;
		 for(int i = 0; i < l.size();i++){
				SogliaConcentrazioneComplessiKey s = (SogliaConcentrazioneComplessiKey) l.get(i);
				double maxC = s.getLivelloPatrimonioMax();
				if(!(maxC < orig)){
					if(oldInSoglia == null)
						oldInSoglia = isInSogliaOld(ptf, r, iil, orig,  maxC, lc,  gs, mp);
					maxInvInFascia=getResultItem(ptf, ic, r, iil, orig, maxC, lc, gs, mp, oldInSoglia);
				if(orig + maxInvInFascia<maxC){
					break;
				}
				if(i == l.size()-1)	{					
					condInf.add(codiceCompleto);
					break;
				}
				}
			 }
			return Math.min(maxInvInFascia,iil);
	}
	
	/**
	 * Starts from ub and lowers it for each class whose threshold is below the index-0 level.
	 * Headroom is that class's threshold × orig minus what the selected portfolio holds in that
	 * class and above. Dividing by iil·(1−threshold) and multiplying back by iil gives
	 * headroom/(1−threshold), the purchase that brings the share exactly to the threshold. For
	 * example, threshold 0.2, orig 100000 and 10000 held give (20000−10000)/0.8 = 12500, and 22500
	 * is 20% of 112500.
	 */
	private double getResultItem(PtfIsr ptf, int ic, String r, double iil, double orig, double val, List<ComplessitaTitoloI>lc,  GestoreSuitability gs, Map<Integer, Double> mp, boolean oldInSoglia){
		double sumICcumSat = getSumICcumSat(r, val, lc , gs);			 
		BigDecimal iilbd = BigDecimal.valueOf(iil);
		BigDecimal origBD = BigDecimal.valueOf(orig);
		SogliaConcentrazioneComplessiKey s = (SogliaConcentrazioneComplessiKey) getSogliaConcentrazioneComplessiKeyI(r, val, lc.get(ic).getCodice());
		double ub = s==null?0:s.getLivelloPatrimonioMax();
		// Both bounds are measured from orig and clamped at 0, and a missing key gives 0 for both.
		// For example, a 100000–500000 bracket with orig 80000 yields lb 20000 and ub 420000.
		ub = Math.max(ub-orig, 0.0);
		double lb = s==null?0:s.getLivelloPatrimonioMin();
		lb = Math.max(lb-orig, 0.0);
		 double res = ub;
		 
		 for(int i = lc.size()-1; i >0; i--){
			 
			 double sogliaIC = getSumIC(i, r, val, lc , gs);
			 BigDecimal sogliaICbd = BigDecimal.valueOf(sogliaIC);
			 if(sogliaIC < sumICcumSat){
				 double sumICcumSel = getSumICcumSel(ptf, i, mp);
				 BigDecimal sumICcumSelBD = BigDecimal.valueOf(sumICcumSel);
				 BigDecimal aSogliaCurr = sogliaICbd.multiply(origBD).subtract(sumICcumSelBD);
				 
				 // If the old portfolio met every threshold but this class now has negative
				 // headroom, the amount drops to lb. Otherwise only classes at or below the
				 // security's own index limit it, with the result kept between lb and ub. Reaching
				 // lb ends the scan.
				 if(oldInSoglia && aSogliaCurr.compareTo(BigDecimal.ZERO)<0)
						 res = lb;
				 else if(i <= ic){
					 res = Math.min(Math.min(
							 Math.max(aSogliaCurr.divide(
									 iilbd.subtract(iilbd.multiply(sogliaICbd)), 25, RoundingMode.HALF_UP)
							 .multiply(iilbd).doubleValue(), lb), ub), res);
					}
				 if(res == lb)
					 return res;
			 }
		 }
		 return res;
	}
	
	/**
	 * Returns false as soon as any constraining class from index 1 on has negative headroom at the
	 * given bracket value, and true otherwise. iil is not used.
	 */
	private Boolean isInSogliaOld(PtfIsr ptf, String r, double iil, double orig, double val, List<ComplessitaTitoloI>lc,  GestoreSuitability gs, Map<Integer, Double> mp){
		double sumICcumSat = getSumICcumSat(r, val, lc , gs);			 
		BigDecimal origBD = BigDecimal.valueOf(orig);
		 
		 for(int i = lc.size()-1; i >0; i--){
			 double sogliaIC = getSumIC(i, r, val, lc , gs);
			 BigDecimal sogliaICbd = BigDecimal.valueOf(sogliaIC);
			 if(sogliaIC < sumICcumSat){
				 double sumICcumSel = getSumICcumSel(ptf, i, mp);
				 BigDecimal sumICcumSelBD = BigDecimal.valueOf(sumICcumSel);
				 BigDecimal aSogliaCurr = sogliaICbd.multiply(origBD).subtract(sumICcumSelBD);
				 if(aSogliaCurr.compareTo(BigDecimal.ZERO) < 0)
				 return Boolean.FALSE;
			 }
		 }
		 return Boolean.TRUE;
	}
	
	/**
	 * Sums in BigDecimal the countervalue of selected-portfolio positions whose class index is i
	 * or more. Positions without a class carry Integer.MAX_VALUE, so they are counted for every i.
	 * The result is cached in mp by i alone, so it is valid only for the single portfolio of one
	 * call.
	 */
	private double getSumICcumSel(PtfIsr ptf, int i, Map<Integer, Double> mp){
		Double value = mp.get(i);
		if(value!=null) return value;
		double val = 0.0;
		 for(Iterator saldoIterothers = ptf.getSaldi().iterator(); saldoIterothers.hasNext();){
			 SaldoSuitability saldo = (SaldoSuitability) saldoIterothers.next();
			 int ic = getIC(saldo);
			 if(Double.compare(ic, i) >= 0)
				 val = BigDecimal.valueOf(val).add(BigDecimal.valueOf(saldo.getCtv())).doubleValue();
		 }
		 mp.put(i,val);
		 return val;
	}
	
    /**
     * Returns the first key yielded by the threshold map's key set that matches risk, countervalue
     * and class, or null if none matches.
     */
    private SogliaConcentrazioneComplessiKeyI getSogliaConcentrazioneComplessiKeyI(String rischio, double ctvTotaleFinale, String complessita) {
    	 for (SogliaConcentrazioneComplessiKeyI key : GestoreSuitability.getInstance().getSoglieConcentrazioneComplessiMap().keySet()) {
             if (key.match(rischio, ctvTotaleFinale, null, complessita)) {
                 return key;
             }
         }
    	return null;

    }

    /**
     * Collects every key matching risk and class, regardless of patrimony, and sorts them by
     * ascending minimum patrimony so that getResult walks the brackets in order.
     */
    private List<SogliaConcentrazioneComplessiKeyI> getSetSogliaConcentrazioneComplessiKeyI(String rischio, String complessita) {
   	 List<SogliaConcentrazioneComplessiKeyI> l = new ArrayList<SogliaConcentrazioneComplessiKeyI> ();
   	 for (SogliaConcentrazioneComplessiKeyI key : GestoreSuitability.getInstance().getSoglieConcentrazioneComplessiMap().keySet()){
            if(((SogliaConcentrazioneComplessiKey)key).alternateMatch(rischio, null, complessita))
                l.add(key);
        }
       	Collections.sort(l, new Comparator<SogliaConcentrazioneComplessiKeyI>() {
			@Override
			public int compare(SogliaConcentrazioneComplessiKeyI o1, SogliaConcentrazioneComplessiKeyI o2) {
				return Double.compare(((SogliaConcentrazioneComplessiKey)o1).getLivelloPatrimonioMin(), ((SogliaConcentrazioneComplessiKey)o2).getLivelloPatrimonioMin());
			}
       	});
   	return l;

   }
	// indice (da 0) della classe di complessita' del saldo, Integer.MAX_VALUE se assente
	private Integer getIC(SaldoSuitability s){
		ParametriCatalogo12 pc = (ParametriCatalogo12) GestoreSuitability.getInstance().getParametroCatalogo(GestoreSuitability.recuperaCodiceCatalogo12(s, true));
		boolean cond = pc != null && pc.getComplessita() != null && !"".equalsIgnoreCase(pc.getComplessita());
		if(!cond)
			logger.debug("Classe di complessita' non presente per: "+s.getCodiceCompleto());
		// Class codes are one-based, so code "1" maps to index 0. A non-numeric code makes
		// Integer.valueOf throw NumberFormatException.
		return cond ? Integer.valueOf(pc.getComplessita())-1
                      : Integer.MAX_VALUE;
	}

	@Override
	public String getCodice() {
		return codice;
	}

	@Override
	public int getEsito() {
		return esito;
	}

	public void setEsito(int esito) {
		this.esito = esito;
	}

}
