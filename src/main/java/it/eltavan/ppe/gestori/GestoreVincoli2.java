/*
 * Turns the limits that a picking request asks for into linear constraint rows (VincoloPPE) for
 * the picking optimiser, and checks those rows again once a solution exists. Each row holds a
 * coefficient vector with one slot per universe position, a limit, and a comparison code: 2 for a
 * minimum, 1 for a maximum, 0 for an equality. Explicit constraints from the request or the
 * strategy go through caricaVincoliEspliciti and caricaVincoloEsplicito, and
 * calcolaValoriDaVincoloA or B turn their items into 0/1 membership vectors; concentration,
 * complex-instrument, liquidity, credit and CVaR rows are built from thresholds that come from the
 * suitability controls or the session parameters. The shared state lives in Richiesta51:
 * updMapVptfo fills the mvPtfO map, which lvptfo and lvconc read, and calcolaCtvManRel fills the
 * relaxed keep map, which the DELTA percentage rescaling reads. mnginfov then evaluates every
 * non-CVaR row and each title against the outcome.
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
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
import eltavan.riskEngine.ppe.model.Vincolo;
import eltavan.riskEngine.ppe.model.VincoloEsteso;
import eltavan.riskEngine.ppe.model.VincoloPPE;
import eltavan.riskEngine.ppe.supplier.GestorePPE;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.ppe.supplier.SupplierPPE;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo2;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.SogliaConcentrazioneKey;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.ControlloSuitabilityFactory;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloRischioConcentrazione9;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloRischioConcentrazioneComplessi2;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.utility.RiskEngineException;

/**
 * versione 2 del gestore dei vincoli
 */
public class GestoreVincoli2 extends GestoreVincoliAbstract  implements Parameters{
  
  /**
   * Log4j instance
   */
  private static final Logger logger = Logger
      .getLogger(GestoreVincoli2.class);
	
	
	/**
	 * upd mvptf su ritaglio ptf
	 * @param r51
	 * @param codiceCompleto
	 * @param minp
	 * @param maxp
	 */
	@Override
	public void updMapVptfo(Richiesta51 r51,String codiceCompleto,double minp,double maxp) 
	{
		// Stores the pair as {min, max} under the complete code, replacing any earlier pair;
		// lvptfo later turns it into a percentage constraint and lvconc adds index 0 to the
		// cumulative minimum of a concentration group.
		double[] valori = new double[]{minp, maxp};
		r51.getMvPtfO().put(codiceCompleto, valori);
	}
	@Override
	public void updMapVptfo(Richiesta51 r51,String codiceCompleto) 
	{
	}
	
	/**
	 * Lettura vincoli di credito
	 */
	@Override
	public void lvc(Richiesta51 r51,List<VincoloPPE> vincoliPPE,ParametriSessionePicking parametri,Map<Integer,TitoloType> mappaPosizioni2Titoli) 
	{
		// The session credit-risk value is read before any reweighting, so s holds the unadjusted
		// threshold even when the branch below changes the parameter.
		double s=parametri.getRischioCredito();

		// When the request is already inside the credit-risk threshold, the session parameter is
		// left as it is.
		if(!r51.isInSogliaRC())
		{
			PtfIsr ptfM=r51.getPtfMantengo();
			double ctvM=GestorePortafogliSE.getCtvPtf(ptfM);
			double II=r51.getParametriPicking().getImportoInvestibile();
			// soglia di rischio di credito ripesata sulla componente mantenuta del portafoglio
		    SupplierPPE supp=	  (SupplierPPE) r51.getSupplier();
			// Risk measures have to be computed and the portfolio processed before the aggregated
			// measure is read on the next lines; the order matters.
			ptfM.calcolaMisureRischio(r51.getParametriCalcolo());
			supp.processaPtf(ptfM, r51.getParametriCalcolo(),r51.getTipologiaRaggruppamento());
			double rcM=ptfM.getMisureIsrAggregazione().getEl1y_perc_se();
			// Worked blend: with II = 100000, kept value 40000, kept measure 0.02 and s = 0.01,
			// rcMp = 0.008 and the new threshold is 0.008 + 0.01 × 0.6 = 0.014.
			double rcMp=rcM*(ctvM/II);
			parametri.setRischioCredito(rcMp+s*((II-ctvM)/II));
		}

		// Credit row: type 3 with comparison 1 (maximum), limited by s and weighted per position
		// by the title's unexpected loss.
		VincoloPPE v=new VincoloPPE();
		v.setTipoVincolo(3);
		v.setTipoConfronto(1);
		v.setLimite(s);
		double[] valori=calcolaValoriVincoloCredito(mappaPosizioni2Titoli);
		v.setValori(valori);
		
	}
	
	@Override
	public void lvptfo(Richiesta51 r51,List<VincoloPPE> vincoliPPE,Map<String,Integer> mappaTitoli2Posizioni) throws RiskEngineException 
	{
		// Gives one single-ISIN NEW percentage constraint for each code whose bounds were
		// registered through updMapVptfo.
		if(!r51.getMvPtfO().isEmpty())
		{
			for(String codiceTitoloCompleto:r51.getMvPtfO().keySet())
			{				
				VincoloEsteso ve=new VincoloEsteso();
				ItemVincolo iv=new ItemVincolo();
				iv.setAttributo("ISIN");
				iv.setValore(codiceTitoloCompleto);
				List<ItemVincolo> items=new ArrayList<ItemVincolo>();
				items.add(iv);
				ve.setItems(items);
				ve.setMin(r51.getMvPtfO().get(codiceTitoloCompleto)[0]);
				ve.setMax(r51.getMvPtfO().get(codiceTitoloCompleto)[1]);
				ve.setTipo("NEW");
				ve.setUnita("PERC");
				
				// The unit is PERC, so the investible amount passed here is not used to convert
				// the limits, and the bounds go to the row unchanged.
				caricaVincoloEsplicito(r51, 0.0, vincoliPPE, ve, mappaTitoli2Posizioni, 
						r51.getImportoInvestibileOriginale(), false);				
			}
		}
	}
	
	
	/**
	 * aggiornamento con modifica locale
	 */
	@Override
	public void updMapVptfo(Richiesta51 r51, String codiceCompleto,double minMax) {
		// Equal min and max make caricaVincoloEsplicito emit a single equality row (comparison 0)
		// at that weight.
		double[] mv={minMax,minMax};
		r51.getMvPtfO().put(codiceCompleto, mv);
	}
	

  /**
   * Lettura dei vincoli espliciti della richiesta
   * 
   * @param r51
   * @param vincoliPPE
   * @param mappaTitoli2Posizioni
   * @throws RiskEngineException
   */
  
  @Override
  public void lver(Richiesta51 r51,List<VincoloPPE> vincoliPPE,Map<String,Integer> mappaTitoli2Posizioni) throws RiskEngineException 
  {	  	  
	  // Profiling constraints use mode A, which matches items against the complete codes of the
	  // universe.
	  List<Vincolo> vincoliProfilatura = r51.getVincoli();
      caricaVincoliEspliciti(r51, vincoliPPE, mappaTitoli2Posizioni,(List<? extends Vincolo>)vincoliProfilatura, false);
  }

  /**
   * Lettura da strategia dei vincoli
   * 
   * @param r51
   * @param vincoliPPE
   * @param mappaTitoli2Posizioni
   * @throws RiskEngineException
   */
  
  @Override
  public void lves(Richiesta51 r51,List<VincoloPPE> vincoliPPE,Map<String,Integer> mappaTitoli2Posizioni) throws RiskEngineException 
  {
      // Strategy constraints use mode B, which matches items through catalog codes and also allows
      // the relaxed-preference skip in caricaVincoliEspliciti.
      Strategia s=r51.getStrategiaEffettiva();
      List<VincoloEsteso> vincoli=s.getVincoli();
      caricaVincoliEspliciti(r51, vincoliPPE, mappaTitoli2Posizioni,vincoli, true);
  }
  


  /**
   * Carica i vincoli espliciti, sia profilatura sia strategia effettiva
   * 
   * @param r51
   * @param vincoli
   * @throws RiskEngineException 
   */
  public void caricaVincoliEspliciti(Richiesta51 r51,List<VincoloPPE> vincoliPPE,Map<String,Integer> mappaTitoli2Posizioni,List<? extends Vincolo> vincoli,boolean vincoloStrategia) throws RiskEngineException
  {
      // Every element is cast to VincoloEsteso, so the list must hold only that subtype; a
      // constraint whose type is null or neither NEW nor DELTA is ignored.
      boolean domPrefRel=r51.isDomPrefRelaxed();
      for(Vincolo vincolo:vincoli)
      {

          String tipo=((VincoloEsteso) vincolo).getTipo();
          if (tipo!=null && tipo.equalsIgnoreCase("NEW"))
          {
              // NEW constraints pass the current investible amount and no kept value, so their
              // limits are not adjusted for holdings that are kept.
              double II=r51.getParametriPicking().getImportoInvestibile();
              caricaVincoloEsplicito(r51, 0.0, vincoliPPE, (VincoloEsteso) vincolo, mappaTitoli2Posizioni, II, vincoloStrategia);
          }
          else if (tipo!=null && tipo.equalsIgnoreCase("DELTA"))
          {
              String unita=vincolo.getUnita();
              double min=vincolo.getMin();
              double max=vincolo.getMax();
              
              // The relaxed domain preferences of the strategy come as DELTA PERC rows with both
              // bounds at 1.0, and these produce no row here.
              if (vincoloStrategia && domPrefRel && unita!=null && unita.equalsIgnoreCase("PERC") && min==1.0 && max==1.0)
              {
                  // i vincoli di preferenza relaxed sono gia i corretti vincoli di picking. 
            	   // Non devono essere considerati ancora i titoli mantenuti
            	  continue;
              }

              // II is the amount left to invest once the kept and relaxed-kept values are taken
              // out, floored at zero; for example 100000 − (25000 + 5000) gives 70000.
              double II=Math.max(0.0,r51.getParametriPicking().getImportoInvestibile()-
                         (r51.getCtvMantengo()+r51.getCtvMantengoRelaxed()));
              PtfIsr ptfMantengo = r51.getPtfMantengo();
              
              // The vector is built here only so that the kept holdings inside this constraint can
              // be found; caricaVincoloEsplicito builds the row's vector again.
              double valori[] = !vincoloStrategia
                      ? calcolaValoriDaVincoloA(((VincoloEsteso) vincolo).getItems(), mappaTitoli2Posizioni) 
                      : calcolaValoriDaVincoloB(((VincoloEsteso) vincolo).getItems(), mappaTitoli2Posizioni);
              double ctvMantengoSuVincolo=0.0;
              for(Saldo s:ptfMantengo.getSaldi())
              {
                  // Every kept holding's complete code must be in mappaTitoli2Posizioni; otherwise
                  // get returns null and the array index fails on unboxing.
                  if (valori[mappaTitoli2Posizioni.get(((SaldoSuitability) s).getCodiceCompleto())]==1.0)
                  {
                      ctvMantengoSuVincolo+=((SaldoSuitability) s).getCtv();
                  }
              }
              
              
              
              // i limiti percentuali sono riportati sull'importo investibile includendo il ctv mantenuto sul vincolo
              if (unita!=null && unita.equalsIgnoreCase("PERC"))
              {
                  // Adds up the relaxed-kept amounts (filled by calcolaCtvManRel) of titles that
                  // this constraint covers; zero, negative and null amounts are left out.
                  double ctvManRelVinc = 0.0;
                  
                  for(Iterator iterator = r51.getComponenteMantengoRelaxedTitoli().keySet().iterator(); iterator
                          .hasNext();)
                  {
                    String key = (String) iterator.next();
                    Double ctvManRel = r51.getComponenteMantengoRelaxedTitoli().get(key);
                    double d = (ctvManRel)!=null? ctvManRel : 0.0;
                    if(d>0.0 && valori[(mappaTitoli2Posizioni.get(key)).intValue()]==1.0)
                      {
                        ctvManRelVinc+=d;
                      }
                  }
                  // Worked rescale: with investible 100000, II 70000, 10000 kept inside the
                  // constraint, no relaxed amount and min 0.2, the new min is (14000 + 10000) /
                  // 100000 = 0.24; a max of 0.5 gives 0.45, and any max is capped at 1.0.
                  double nuovoLimiteMin=(II*min+ctvMantengoSuVincolo+ctvManRelVinc)/r51.getParametriPicking().getImportoInvestibile();
                  double nuovoLimiteMax=Math.min((II*max+ctvMantengoSuVincolo+ctvManRelVinc)/r51.getParametriPicking().getImportoInvestibile(), 1.0);
                  // The rescaled bounds are written back into the request's own constraint object,
                  // so anything that reads r51's constraints afterwards sees the new values.
                  vincolo.setMin(nuovoLimiteMin);
                  vincolo.setMax(nuovoLimiteMax);
              }

              // For EURO units the kept value is passed through so that it can be added to the
              // euro limit; PERC limits were already rescaled above.
              caricaVincoloEsplicito(r51, ctvMantengoSuVincolo, vincoliPPE, (VincoloEsteso) vincolo, mappaTitoli2Posizioni, II, vincoloStrategia);
          }
      }
  }

  
  /**
   * Carica il singolo vincolo
   * @param r51
   * @param ctvMantengoSuVincolo
   * @param vincoliPPE
   * @param vincolo
   * @param mappaTitoli2PosizioniUniversoOperativo
   * @param II
   * @throws RiskEngineException
   */
  
  public void caricaVincoloEsplicito(Richiesta51 r51,double ctvMantengoSuVincolo, 
                                     List<VincoloPPE> vincoliPPE, VincoloEsteso vincolo,
                                     Map<String,Integer> mappaTitoli2PosizioniUniversoOperativo, 
                                     double II, boolean vincoloStrategia) throws RiskEngineException
  {
    
    // Builds a 0/1 vector over the universe positions: mode A for request constraints, mode B for
    // strategy constraints.
    double valori[] = !vincoloStrategia ? calcolaValoriDaVincoloA(vincolo.getItems(), mappaTitoli2PosizioniUniversoOperativo) 
                                       : calcolaValoriDaVincoloB(vincolo.getItems(), mappaTitoli2PosizioniUniversoOperativo);

    // A positive minimum over titles that are all missing from the universe cannot be met, so
    // VINCOLO_INCOERENTE is reported through the error manager.
    if(vincolo.getMin()>0.0 && areAllElementsZeroEqual(valori))
    {
      // i titoli del vincolo non sono presenti nell'universo operativo e il minimo e' maggiore di zero
	  GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.VINCOLO_INCOERENTE);
    }
    
    String unita=vincolo.getUnita();
    String tipo=vincolo.getTipo();
    boolean delta = (tipo!=null &&  tipo.equalsIgnoreCase("DELTA")); 
    
    // For DELTA rows the euro conversion is always made against the original investible amount,
    // whatever II the caller gave; for NEW rows the caller's II is used and the kept value is
    // zero.
    II= (delta) ? r51.getImportoInvestibileOriginale() : II;
    double ctvManVinc=(delta) ? ctvMantengoSuVincolo : 0.0; 
      
    int tipoVincolo=0;
    // reiteraVincolo equal to 1 marks the row as type 1; any other value gives type 0.
    if(vincolo.getReiteraVincolo()==1) tipoVincolo=1;

    // The test is exact floating-point equality, so bounds that differ only by rounding still give
    // two rows.
    if(vincolo.getMin()!=vincolo.getMax()) //min e max diversi: un vincolo di minimo e uno di massimo
    {
      VincoloPPE vppeMin=new VincoloPPE();
      double limite=vincolo.getMin();
      // Euro limits become a fraction of II, capped at 1: a DELTA min of 20000 with 5000 kept and
      // an original II of 100000 gives 0.25. Limits in any other unit pass through unchanged.
      if(unita!=null && unita.equalsIgnoreCase("EURO")){ 
        limite = Math.min(limite+ctvManVinc, II)/II;    
      }

      vppeMin.setLimite(limite);
      // Comparison 2 marks the minimum side.
      vppeMin.setTipoConfronto(2);
      vppeMin.setTipoVincolo(tipoVincolo);
      vppeMin.setValori(valori);	  
      vincoliPPE.add(vppeMin);
  
      VincoloPPE vppeMax=new VincoloPPE();
      limite=vincolo.getMax();
      if(unita!=null && unita.equalsIgnoreCase("EURO")){ 
        limite = Math.min(limite+ctvManVinc, II)/II;      
      }

      vppeMax.setLimite(limite);
      // Comparison 1 marks the maximum side; both rows share the same valori array object.
      vppeMax.setTipoConfronto(1);
      vppeMax.setTipoVincolo(tipoVincolo);
      vppeMax.setValori(valori);
      vincoliPPE.add(vppeMax);
    }
    else   //min e max sono uguali selezioniamo il vincolo di uguaglianza
    {
      VincoloPPE vppeUg=new VincoloPPE();
      double limite=vincolo.getMin();
      
      if(unita!=null && unita.equalsIgnoreCase("EURO")){ 
        limite = Math.min(limite+ctvManVinc, II)/II;      
      }
      
      vppeUg.setLimite(limite);
      // Comparison 0 marks an equality row.
      vppeUg.setTipoConfronto(0);
      vppeUg.setTipoVincolo(tipoVincolo);
      vppeUg.setValori(valori);
      vincoliPPE.add(vppeUg);
    }
    
  }

 
  /**
   * modalita A per generazione codici
   * 
   * @param item
   * @param mappaTitoli
   * @return
   */
  public double[] calcolaValoriDaVincoloA(List<ItemVincolo> item, Map<String,Integer> mappaTitoli)
  {
      // The vector starts all zero and items only ever set slots to 1.0, so the result is the
      // union of the titles that each item selects.
      double []valori=new double[mappaTitoli.size()];

      for(ItemVincolo itemVincolo:item)
      {
          String attributo=itemVincolo.getAttributo();
          String valore=itemVincolo.getValore();

          // An item with a blank value does nothing; with an ISIN, blank or null attribute, the
          // value is expanded to complete codes and looked up directly.
          if((attributo==null || "ISIN".equalsIgnoreCase(attributo) || attributo.trim().length()==0) && 
             (valore!=null && valore.trim().length()!=0)
            )
          {
              calcolaValoriDaVincolo1a(mappaTitoli, valori, valore);           
          }
          else if((valore!=null && valore.trim().length()!=0) && //only value populated
                  (attributo!=null && !attributo.contains(PPEVariablesI.CONGIUNZIONE.getValue()) && //nobody contains ATTR_CONGIUNZIONE
                   !valore.contains(PPEVariablesI.CONGIUNZIONE.getValue()) && !valore.contains(PPEVariablesI.DISGIUNZIONE.getValue()))
                  )
          {
              // A single attribute/value pair with no conjunction or disjunction marker is checked
              // against the product parameters of each universe title.
              calcolaValoriDaVincolo2(mappaTitoli, valori, attributo, valore);
          }
          else if((valore!=null && valore.trim().length()!=0) && attributo!=null) //a least attributo
          {
              // Any other item that has both an attribute and a value is treated as a compound
              // condition; the whole item list is handed on, not only this item.
              calcolaValoriDaVincolo3(item, mappaTitoli, valori, attributo);
          }
      }
      
      return valori;
  }

    private void calcolaValoriDaVincolo1a(Map<String, Integer> mappaTitoli, double[] valori, String valore) {
        // Codes that the value expands to but that are not in the universe are skipped.
        Set<String> codici= GestoreCodiciTitoloAbstract.getInstance().getCodiciCompletiFromValore(valore);
        for(String codiceCompleto:codici)
        {
              Integer index=mappaTitoli.get(codiceCompleto);
              if(index!=null)
                  valori[index.intValue()]=1.0;
        }
    }

  /**
   * modalita B per generazione codici
   * 
   * @param item
   * @param mappaTitoli
   * @return
   */
  public double[] calcolaValoriDaVincoloB(List<ItemVincolo> item, Map<String,Integer> mappaTitoli)
  { 

      // Same routing as mode A; only the ISIN route differs, going through
      // calcolaValoriDaVincolo1b.
      double []valori=new double[mappaTitoli.size()];

      for(ItemVincolo itemVincolo:item)
      {
          String attributo=itemVincolo.getAttributo();
          String valore=itemVincolo.getValore();

          if((attributo==null || "ISIN".equalsIgnoreCase(attributo) || attributo.trim().length()==0) && 
             (valore!=null && valore.trim().length()!=0)
            )
          {
              calcolaValoriDaVincolo1b(mappaTitoli, valori, valore);           
          }
          else if((valore!=null && valore.trim().length()!=0) && //only value populated
                  (attributo!=null && !attributo.contains(PPEVariablesI.CONGIUNZIONE.getValue()) && //nobody contains ATTR_CONGIUNZIONE
                   !valore.contains(PPEVariablesI.CONGIUNZIONE.getValue()) && !valore.contains(PPEVariablesI.DISGIUNZIONE.getValue()))
                  )
          {
              calcolaValoriDaVincolo2(mappaTitoli, valori, attributo, valore);
          }
          else if((valore!=null && valore.trim().length()!=0) && attributo!=null) //a least attributo
          {
              calcolaValoriDaVincolo3(item, mappaTitoli, valori, attributo);
          }
      }
      return valori;
  }

    private void calcolaValoriDaVincolo1b(Map<String, Integer> mappaTitoli, double[] valori, String valore) {
        // The codes from the value are compared with the catalog code of each universe entry, not
        // with the entry's complete code.
        Set<String> codiciCatalogo = GestoreCodiciTitoloAbstract.getInstance().getCodiciCompletiFromValore(valore);
        for(String codice:codiciCatalogo)
        {
            for(Iterator iterator = mappaTitoli.keySet().iterator(); iterator.hasNext();)
            {
                String codiceCurr=(String)iterator.next();
                // Each universe key is mapped to its catalog code through GestoreTitoli2, so this
                // costs one lookup per pair of code and universe entry.
                String codiceCatalogoCurr=((GestoreTitoli2)GestoreTitoliAbstract.getInstance()).getCodiceCatalogo(codiceCurr);
                if(codice.equalsIgnoreCase(codiceCatalogoCurr))
                {
                    Integer index=mappaTitoli.get(codiceCurr);
                    if(index!=null)
                      valori[index.intValue()]=1.0;
                    // Only the first universe entry in the map's iteration order whose catalog
                    // code matches is flagged for each code; later entries with the same catalog
                    // code stay at 0.
                    break;
                }                        
            }
        }
    }

  /**
   * lettura vincolo non esplicito (solo attributo e valore)
   * @param mappaTitoli
   * @param valori
   * @param attributo
   * @param valore
   */
  private void calcolaValoriDaVincolo2(Map<String,Integer> mappaTitoli, double[] valori, String attributo, String valore) 
  {
      // Scans the whole universe, so the cost grows with its size for every simple item.
      for(Iterator iterator = mappaTitoli.keySet().iterator(); iterator.hasNext();)//itero sugli isin
          {
              String codiceCompleto=(String)iterator.next();                        
              String codiceCatalogo=GestoreCodiciTitoloAbstract.getInstance().getCodiceCatalogo(codiceCompleto);

              // Titles with no product parameters for their catalog code are never selected by
              // this route.
              ParametriProdotto pp=GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(codiceCatalogo);                        
              if(pp!=null)
              {
                  if(attributo!=null && attributo.trim().length()!=0 && valore!=null && valore.trim().length()!=0)
                  {
                      // Selection depends only on isSelectable for this single attribute and value
                      // pair.
                      if(pp.isSelectable(attributo, valore))
                      {
                          Integer index=null;
                          index=mappaTitoli.get(codiceCompleto);
                          if(index!=null)
                            valori[index.intValue()]=1.0;
                      }

                  }//end if
              }//end if
          }//end- for isin
  }

  /**
   * Lettura prodotto non esplicito (attributi condizionati da congiunzione)
   * @param item
   * @param mappaTitoli
   * @param valori
   * @param attributo
   */
  private void calcolaValoriDaVincolo3(List<ItemVincolo> item, Map<String,Integer> mappaTitoli, double[] valori, String attributo) 
  {
      // The items are wrapped in a temporary constraint so that lmcf can return a map from each
      // attribute to the set of values it accepts.
      Vincolo vin=new Vincolo();
      vin.setItems(item);
      Set<Vincolo> vincoli=new HashSet<Vincolo>();
      vincoli.add(vin);
      Map<String,Set<String>> mappaCondizioni=
         ((GestoreTitoli2)GestoreTitoliAbstract.getInstance()).lmcf(attributo, vincoli);
      for(Iterator iterator = mappaTitoli.keySet().iterator(); iterator.hasNext();)//itero sugli isin
      {
          String codiceCompleto=(String)iterator.next();
          String codiceCatalogo=GestoreCodiciTitoloAbstract.getInstance().getCodiceCatalogo(codiceCompleto);

          ParametriProdotto pp=GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(codiceCatalogo);                        
          // interrogo parametri prodotti sulla selezionabilita delle condizioni
          boolean congiunzione=true;
          // A title passes when, for every attribute, at least one of its values is selectable (an
          // AND of ORs); the first attribute that fails stops the check.
          for(Iterator iCond=mappaCondizioni.keySet().iterator();iCond.hasNext();)
          {
              if(congiunzione==false)
                break;
              String singoloAttributo=(String)iCond.next();
              boolean disgiunzione=false;
              for(Iterator iValori=mappaCondizioni.get(singoloAttributo).iterator();iValori.hasNext();)
              {
                  String singoloValore=(String)iValori.next();
                  
                  // A title without product parameters fails every test, so it can pass only when
                  // the condition map is empty.
                  disgiunzione=pp!=null && pp.isSelectable(singoloAttributo, singoloValore);
                  if(disgiunzione==true)
                    break;
              }
              if(disgiunzione==false)
              {
                  congiunzione=false;
                  break;
              }
          }
          // With an empty condition map the flag stays true, so every universe title is selected.
          if(congiunzione==true)
          {
              Integer index=null;
              index=mappaTitoli.get(codiceCompleto);
              if(index!=null)
                valori[index.intValue()]=1.0;
          }
      }//end-for isin
  }
  

  @Override
	public void lvpmbis() {
		
	}

/**
 * Lettura vincolo diversificazione
 */
@Override
public void lvconc(Richiesta51 r51,List<VincoloPPE> vincoliPPE,Map<Integer,TitoloType> mappaPosizioni2Titoli,Map<String,Integer> mappaTitoli2Posizioni) 
throws RiskEngineException 
{
    ControlloSuitabilityFactory cs = ControlloSuitabilityFactory.getInstance();
    // The control obtained under key RCONC_9 must be a ControlloRischioConcentrazione9, or the
    // cast fails.
    ControlloRischioConcentrazione9 controllo=(ControlloRischioConcentrazione9)cs.getControllo("RCONC_9");
    
    // The balances carry only the code, with no amount; they just tell the control which universe
    // titles to group.
    List<SaldoSuitability> listaSaldi = new ArrayList<SaldoSuitability>();
    for(String codiceCompleto:mappaTitoli2Posizioni.keySet())
    {
        SaldoSuitability saldo = new SaldoSuitability();
        saldo.setCodice(codiceCompleto);
        listaSaldi.add(saldo);
    }
    
    // The grouping uses the constant 500.00*100 and the current investible amount, both passed as
    // they are.
    Map<SogliaConcentrazioneKey, List<SaldoSuitability>> map=controllo.estraiMappaConcentrazione(listaSaldi, 500.00*100, r51.getParametriPicking().getImportoInvestibile());
    
    for(Iterator iterator = map.keySet().iterator(); iterator.hasNext();)
    {
        SogliaConcentrazioneKey key=(SogliaConcentrazioneKey)iterator.next();
        Double soglia=controllo.getSogliaConcentazione(key);
        List<SaldoSuitability> list=(List)map.get(key);

        // Groups with no threshold, a threshold of 1.0 or more, or no titles are skipped, since
        // they would add no limit.
        if(soglia==null || soglia>=1.0 || list==null || list.size()==0)
          continue;
        
        VincoloEsteso ve=new VincoloEsteso();
        List<ItemVincolo> items=new ArrayList<ItemVincolo>();
        double minimoAllocabileCumulato=0.0;
        for(SaldoSuitability saldo:list)
        {
            ItemVincolo iv=new ItemVincolo();
            iv.setAttributo("ISIN");
            iv.setValore(saldo.getCodiceCompleto());
            items.add(iv);
            
            // Only titles with registered bounds add to the cumulative minimum, through index 0 of
            // their pair.
            if(r51.getMvPtfO().containsKey(saldo.getCodiceCompleto()))
            {
                double[] minMax=r51.getMvPtfO().get(saldo.getCodiceCompleto());
                minimoAllocabileCumulato+=minMax[0];
            }
        }
        
        // When the minimums requested for the group add up to more than its threshold, error X05
        // is reported; for example 0.15 + 0.10 against 0.20.
        if(minimoAllocabileCumulato>soglia)
        {
            // i minimi richiesti sui titoli superano la soglia di concentrazione
            GestoreErroriAbstract.getInstance().generaEccezione("X05");
        }
        
        ve.setItems(items);
        ve.setMin(0.0);
        ve.setMax(soglia);
        ve.setTipo("NEW");
        ve.setUnita("PERC");
        
        // Each remaining group becomes a NEW percentage constraint from 0 to its threshold over
        // the group's ISINs.
        caricaVincoloEsplicito(r51, 0.0, vincoliPPE, ve, mappaTitoli2Posizioni, 
                r51.getParametriPicking().getImportoInvestibile(), false);
    }

}

/**
 * Lettura vincolo diversificazione Strumenti Complessi
 */
	@Override
	public void lvconcCompl(Richiesta51 r51,List<VincoloPPE> vincoliPPE,Map<Integer,TitoloType> mappaPosizioni2Titoli,Map<String,Integer> mappaTitoli2Posizioni) throws RiskEngineException 
	{
		
	    // Cumulative thresholds come from the MiFID risk level and the original investible amount.
	    double[] soglie = ControlloRischioConcentrazioneComplessi2.getSoglieCumulate(r51.getParametriMifid().getRischio(),
	                                                                                 r51.getImportoInvestibileOriginale());
	    
	    // When the current portfolio is outside the complex-instrument threshold, each threshold
	    // is raised to at least the portfolio's own cumulative share; soglieOrig must be at least
	    // as long as soglie.
	    if(!r51.isInSogliaConcComplessi()){
	      logger.debug("ptf old non adeguato, rilasso soglie");
	      double[] soglieOrig = ControlloRischioConcentrazioneComplessi2.getCumulatePtf(r51.getPtfInEssere().getSaldi());
	      for(int i=0;i<soglie.length;i++){
	        soglie[i] = Math.max(soglie[i], soglieOrig[i]);
	      }
	    }
	    
	    // Only the threshold at index 1 is used, for the one row over all complex titles.
	    int indiceSogliaClasseComplessi = 1;
      logger.debug("soglie per vincoli: "+Arrays.toString(soglie));
    
      List<SaldoSuitability> listaSaldi = new ArrayList<SaldoSuitability>();
      for(String codiceCompleto:mappaTitoli2Posizioni.keySet())
      {
          SaldoSuitability saldo = new SaldoSuitability();
          saldo.setCodice(codiceCompleto);
          listaSaldi.add(saldo);
      }

      List<ItemVincolo> items=new ArrayList<ItemVincolo>();
      for(SaldoSuitability s:listaSaldi){
        // The catalog parameters must be a ParametriCatalogo2; titles with no parameters or with a
        // complexity that isTitoliComplesso rejects get no item.
        ParametriCatalogo2 pc = (ParametriCatalogo2)GestoreSuitability.getInstance().getParametroCatalogo(s.getCodiceCatalogo());
        if(pc == null || 
           !ControlloRischioConcentrazioneComplessi2.isTitoliComplesso(pc.getComplessita())){
            continue;
        }
        ItemVincolo iv=new ItemVincolo();
        iv.setAttributo("ISIN");
        iv.setValore(s.getCodiceCompleto());
        items.add(iv);
      }
      
      // With no complex title in the universe, no row is added.
      if(!items.isEmpty()){
        VincoloEsteso ve=new VincoloEsteso();
        ve.setItems(items);
        ve.setMin(0.0);
        ve.setMax(soglie[indiceSogliaClasseComplessi]);
        ve.setTipo("NEW");
        ve.setUnita("PERC");//controllo effettuato in percentuale
        caricaVincoloEsplicito(r51, 0.0, vincoliPPE, ve, mappaTitoli2Posizioni, 
                r51.getParametriPicking().getImportoInvestibile(), false);
        logger.debug("vincolo concCompl: "+ve);
      }
  }

	@Override
	public void lvsupo() {
		
	}

	

	@Override
	public void lvnomanatal() {
		
	}

	@Override
	public void lvtvincesclacr() {
		
	}


	@Override
	public void lvcuniliqcos() {
		
	}

	@Override
	public void lvLiquiditaLiquidabilita() {
		
	}


	@Override
	public void lvsintLiqCosti() {
		
	}

	/**
	 * Lettura vincolo liquidita
	 */
	@Override
	public void lvliq(Richiesta51 r51,List<VincoloPPE> vincoliPPE,Map<Integer,TitoloType> mappaPosizioni2Titoli,Map<String,Integer> mappaTitoli2Posizioni) 
	{
    // The MiFID percentages are turned into tail sums; calcolaCumulate shows the arithmetic.
    double[] percOTOriginal = ((GestoreTitoli2)GestoreTitoliAbstract.getInstance()).determinaPercOT(r51);
    Map<Integer, Double> cumulateMifid = calcolaCumulate(percOTOriginal);
    logger.debug("In soglia TMD: "+r51.isInSogliaLiq());
    // Inside the liquidity threshold, the MiFID cumulates are the limits as they stand.
    if(r51.isInSogliaLiq()){
      caricaVincoliLiq(r51, vincoliPPE, mappaPosizioni2Titoli, mappaTitoli2Posizioni, cumulateMifid);
      return;
    }else{
      // Outside it, the limit for each class is the larger of the selected out-of-threshold
      // cumulate and the MiFID one, which relaxes the constraint to the current position.
      double[] percOTFuoriSoglia = ((GestoreTitoli2)GestoreTitoliAbstract.getInstance()).determinaOTfuoriSoglia(r51);
      Map<Integer, Double> cumulateSel = calcolaCumulate(percOTFuoriSoglia);
      Map<Integer, Double> cumulataLimite = new HashMap<Integer, Double>();
      for(Integer key:cumulateSel.keySet()){
        Double sel = cumulateSel.get(key);
        Double mifid = cumulateMifid.get(key);
        // Keys come from cumulateSel; a key missing from cumulateMifid would make the unboxing in
        // Math.max fail.
        cumulataLimite.put(key, Math.max(sel, mifid));
      }
      logger.debug("cumulateMifid: "+Arrays.toString(cumulateMifid.values().toArray(new Double[cumulateMifid.values().size()])));
      logger.debug("cumulateOrig: "+Arrays.toString(cumulateSel.values().toArray(new Double[cumulateSel.values().size()])));
      logger.debug("cumulataSoglia: "+Arrays.toString(cumulataLimite.values().toArray(new Double[cumulataLimite.values().size()])));
      caricaVincoliLiq(r51, vincoliPPE, mappaPosizioni2Titoli, mappaTitoli2Posizioni, cumulataLimite);
    }
	}


  /**
   * Entry i is the sum of percOT from i to the end: {0.2, 0.3, 0.5} gives {0: 1.0, 1: 0.8, 2:
   * 0.5}.
   */
  private Map<Integer, Double> calcolaCumulate(double[] percOT){
    Map<Integer, Double> limiti = new HashMap<Integer, Double>();
    for(int i=0; i<percOT.length; i++){
      double limite = 0.0;
      // The inner loop sums the tail again for each i, so the work grows with the square of the
      // number of classes.
      for(int j=percOT.length-1; j>=i; j--){
        limite += percOT[j];
      }
      limiti.put(i, limite);
    }
    return limiti;
  }
  

  /**
   * Carica Vincoli liquidita,
   * limiti rappresenta le cumulate limite per classe di liquidita
   * @param r51
   * @param vincoliPPE
   * @param mappaPosizioni2Titoli
   * @param mappaTitoli2Posizioni
   * @param limiti
   */
  private void caricaVincoliLiq(Richiesta51 r51,List<VincoloPPE> vincoliPPE,Map<Integer,TitoloType> mappaPosizioni2Titoli,Map<String,Integer> mappaTitoli2Posizioni,Map<Integer, Double> limiti) {
    // Keeps only the liquidity classes that hold at least one universe title, and records their
    // keys once each.
    Map<Integer, Set<String>> titoliLiqMap = r51.getTitoliLiqMap();
    Map<Integer, Set<String>> titoliLiqMapSel = new HashMap<Integer, Set<String>>();
    List<Integer> list = new ArrayList<Integer>();
    for(Iterator iterator = titoliLiqMap.keySet().iterator(); iterator.hasNext();)
    {
        Integer key = (Integer)iterator.next();
        Set<String> titoliSet = titoliLiqMap.get(key);
        for(Iterator iterator2 = titoliSet.iterator(); iterator2.hasNext();)
        {
            String codiceTitolo = (String)iterator2.next();
            if(mappaTitoli2Posizioni.get(codiceTitolo)!=null){
              titoliLiqMapSel.put(key, titoliSet);
              list.add(key);
              break;
            }
        }
    }

    // Sorts the class keys in ascending numeric order so that the lowest class is handled first.
    Collections.sort(list, new Comparator<Integer>() {
      @Override
      public int compare(Integer i1, Integer i2) {
        return Double.compare(i1, i2);
      }
    });
    GestoreSuitability gs = GestoreSuitability.getInstance();          
    // With the presolver active no rounding margin is applied; otherwise the margin is the
    // absolute round factor for the original investible amount.
    double rf=PPEVariablesI.usaPresolutore ? 0.0 : gs.getRoundFactorAbs(r51.getImportoInvestibileOriginale());    

    // il primo vincolo (classe minima) non viene aggiunto
    boolean first = true;
    for(Iterator iterator1 = list.iterator(); iterator1.hasNext();)
    {
        Integer key = (Integer)iterator1.next();
        VincoloPPE vincoloPPE=new VincoloPPE();
        // The first class handled gets comparison 2 (minimum) with the margin subtracted; the
        // later ones get comparison 1 (maximum) with the margin added.
        int tc = first ? 2 : 1;
        double rfItem = first ? -rf : rf;        
        Double l = limiti.get(key);
        Set<String> titoliSet = (Set)titoliLiqMapSel.get(key);
        
        // A class without a limit or title set is skipped before first is cleared, so the next
        // class is treated as first.
        if(l==null || titoliSet==null) continue;
        
        vincoloPPE.setTipoConfronto(tc);   
        // The limit is floored at zero, so subtracting the margin cannot give a negative bound.
        vincoloPPE.setLimite(Math.max(0.0, l + rfItem));        
        vincoloPPE.setValori(calcolaValoriDaVincoloLiq(titoliSet, mappaTitoli2Posizioni));
        
        // The first row is built but not added; only the later classes give rows.
        if(!first) vincoliPPE.add(vincoloPPE);  
        first = false;
    }//end for
  }//end method
  
  
  /**
   * Calcola i valore del vincolo per la liquidita
   * @param titoliSet
   * @param mappaTitoli2Posizioni
   * @return
   */
  private double[] calcolaValoriDaVincoloLiq(Set<String> titoliSet,Map<String,Integer> mappaTitoli2Posizioni) {
      // A 0/1 vector over the universe positions; codes outside the universe are skipped.
      double []valori=new double[mappaTitoli2Posizioni.size()];

      for(Iterator iterator = titoliSet.iterator(); iterator.hasNext();)
        {
            String codiceTitolo = (String)iterator.next();
            Integer index=mappaTitoli2Posizioni.get(codiceTitolo);
            if(index==null)
              continue;
            valori[index.intValue()]=1;
        }
      return valori;
  }

	/**
	 * Lettura vincolo rischio di mercato, se fuori soglia si usa la soglia CVar migliorativa
	 */
	@Override
	public void lvcvar(Richiesta51 r51,List<VincoloPPE> vincoliPPE,ParametriSessionePicking parametri,Map<Integer,TitoloType> mappaPosizioni2Titoli) 
	{
      double s=parametri.getRischioMercato();
      // Outside the market-risk threshold, the session parameter is overwritten with the improved
      // CVaR threshold, and s follows it.
      if(!r51.isInSogliaRM()){
        //lavoriamo col migliorativo
          parametri.setRischioMercato(r51.getSogliaCVarMigl());
          s=parametri.getRischioMercato();
      }
      
      VincoloPPE vincoloPPE=new VincoloPPE();
      vincoloPPE.setTipoVincolo(2);
      vincoloPPE.setTipoConfronto(1);
      // CVaR row: type 2, maximum comparison, limit scaled by COEFFICIENTE_CONVERSIONE_VAR;
      // inizializzaInfoVincoli skips type 2 rows.
      vincoloPPE.setLimite(PPEVariablesI.COEFFICIENTE_CONVERSIONE_VAR*s);
      double []valori=calcolaValoriVincoloCvar(mappaPosizioni2Titoli);
      vincoloPPE.setValori(valori);
      vincoliPPE.add(vincoloPPE);
	}

  protected double[] calcolaValoriVincoloCvar(Map<Integer,TitoloType> mappaPosizioni2Titoli) 
  {
      // Each position gets the CVaR of its sample title; the keys must cover 0 to size−1, or the
      // array index fails.
      double valori[]=new double[mappaPosizioni2Titoli.size()];
      for(Integer index:mappaPosizioni2Titoli.keySet())
      {
          TitoloType titoloCampione=mappaPosizioni2Titoli.get(index);
          valori[index.intValue()]=titoloCampione.getCvar();                
      }
      return valori;
  }


  protected double[] calcolaValoriVincoloCredito(Map<Integer,TitoloType> mappaPosizioni2Titoli) 
  {
      double valori[]=new double[mappaPosizioni2Titoli.size()];
      for(Integer index:mappaPosizioni2Titoli.keySet())
      {
          // Every title in the map must be a TitoloPPE, since the cast is needed to read
          // unexpected loss.
          TitoloPPE titoloCampione=(TitoloPPE)mappaPosizioni2Titoli.get(index);
          valori[index.intValue()]=titoloCampione.getUnexpectedLoss();                
      }
      return valori;
  }

  /**
   * caricamento degli item dei vincoli dalla strategia
   */
  @Override
  public void livs(Strategia strategiaEffettiva,String bancaRete)
  {
      // Hands the loading of strategy constraint items to the shared GestorePPE instance.
      GestorePPE.getInstance().caricaItemsVincoliDaStrategia(strategiaEffettiva, bancaRete);
  }
 

  /**
   * The argument must be a VincoloEsteso, because of the cast used to read its type.
   */
  @Override
  public boolean isVEscl(Vincolo v) {
      // An exclusion is a NEW constraint with both bounds exactly zero.
      if(v.getMin()==0d && v.getMax()==0d && "NEW".equalsIgnoreCase(((VincoloEsteso)v).getTipo()))
      {
          return true;
      }
      else
      {
          return false;
      }
  }
  
  
  @Override
  public void mnginfov(Richiesta51 richiesta51) throws RiskEngineException {
	    // The info sets have to be filled first; the logging and error checks below only read
	    // them.
	    inizializzaInfoVincoli(richiesta51);
	    
        Set<InfoVincolo> infoVincoliNonSoddisfattiPostOttimizzazioneSet = richiesta51.getInfoVincoliNonSoddisfattiPostOttimizzazioneSet();
        // Only the unmet rows are logged here, with the sum of weights after optimisation; the
        // next block logs the sum after elaboration.
        if(infoVincoliNonSoddisfattiPostOttimizzazioneSet.size()>0)
        {
            logger.debug("Vincoli Non Soddisfatti Post Ottimizzazione: ");
            for (Iterator iterator = infoVincoliNonSoddisfattiPostOttimizzazioneSet.iterator(); iterator.hasNext();)
            {
                InfoVincolo infoVincolo = (InfoVincolo) iterator.next();
                logger.debug(infoVincolo.getVincoloString() + " - Somma pesi titolo in vincolo: " + infoVincolo.getSommaPesiTitoliInVincolo());
            }
            
        }
        
        Set<InfoVincolo> infoVincoliNonSoddisfattiPostElaborazioneSet = richiesta51.getInfoVincoliNonSoddisfattiPostElaborazioneSet();
        if(infoVincoliNonSoddisfattiPostElaborazioneSet.size()>0)
        {
            logger.debug("Vincoli Non Soddisfatti Post Elaborazione: ");
            for (Iterator iterator = infoVincoliNonSoddisfattiPostElaborazioneSet.iterator(); iterator.hasNext();)
            {
                InfoVincolo infoVincolo = (InfoVincolo) iterator.next();
                logger.debug(infoVincolo.getVincoloString() + " - Somma pesi titolo in vincolo: " + infoVincolo.getSommaPesiTitoliInVincoloPostElaborazione());
            }
            
        }
        
        
        // Serve per andare in ko quando il vincolo non viene soddisfatto
        if(PPEVariablesI.SEGNALA_KO_PER_INFO_VINCOLI.booleanValue())
        {
            // With the flag set, the post-optimisation error is reported before the
            // post-elaboration one.
            if(infoVincoliNonSoddisfattiPostOttimizzazioneSet.size()>0)
                GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.VINCOLO_NON_RISPETTATO_POST_OTTIMIZZAZIONE);

            if(infoVincoliNonSoddisfattiPostElaborazioneSet.size()>0)
                GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.VINCOLO_NON_RISPETTATO_POST_ELABORAZIONE);
        }
        
        
  }

  public boolean isVincoloMantengoPerSingoloIsinInRichiesta(Richiesta51 richiesta51, Vincolo vincolo) {
      boolean vincoloMantengoPerSingoloIsinInRichiesta = false;
      
      VincoloEsteso vincoloEsteso = (VincoloEsteso) vincolo;
      if(vincoloEsteso!=null)
      {
          List<ItemVincolo> iv = vincoloEsteso.getItems();
          // Only a constraint with exactly one item can qualify; here the attribute must be ISIN
          // in that exact case, unlike the case-insensitive test in modes A and B.
          if(iv.size()!=1)
              return false;
          
          if(iv!=null)
          {
              for (ItemVincolo itemVincolo : iv)
              {
                  String attributo=itemVincolo.getAttributo();
                  String valore=itemVincolo.getValore();
                  
                  // It also needs to be a NEW constraint whose non-blank value is a title held in
                  // the existing portfolio.
                  if((attributo==null || "ISIN".equals(attributo) || attributo.trim().length()==0) && 
                     (("NEW").equalsIgnoreCase(vincoloEsteso.getTipo())) && 
                     (valore!=null && valore.trim().length()!=0) &&
                     (GestoreTitoli.getInstance().isTitoloInPtfInEssere(richiesta51, valore))
                  )
                  {
                      vincoloMantengoPerSingoloIsinInRichiesta=true;
                      break;
                  }
              }
          }
      }
      
      return vincoloMantengoPerSingoloIsinInRichiesta;
  }
  
  private void inizializzaInfoVincoli(Richiesta51 richiesta51) {
	  // Does nothing when there is no picking session or when the position maps or the title list
	  // are null or empty.
	  SessionePickingAbstract sp = (SessionePickingAbstract) richiesta51.getSessionePicking(); 

	  if(sp!=null)
      {
		  Map<String, Integer> t2p = sp.getT2P();	
		  if(t2p==null || t2p!=null && t2p.size()==0)
			  return;
          
		  Map<Integer,TitoloType> p2t = sp.getP2T();
          if(p2t==null || p2t!=null && p2t.size()==0)
            return;
          
          List<? extends TitoloType> listaTitoli = sp.getListaTitoli();
          if(listaTitoli==null || listaTitoli!=null && listaTitoli.size()==0)
            return;
          
    	  // Each title gets an InfoVincolo, which also goes into the unmet sets whose check it
    	  // fails.
    	  for (Iterator iterator = listaTitoli.iterator(); iterator.hasNext();)
          {
    		  TitoloPPE titoloPPE = (TitoloPPE) iterator.next(); 
    		  InfoVincolo infoVincolo = new InfoVincolo(richiesta51, titoloPPE, t2p, p2t);
    		  richiesta51.getInfoVincoliSet().add(infoVincolo);
    		  
    		  if(!infoVincolo.isVincoloSoddisfattoPostOttimizzazione())
    			  richiesta51.getInfoVincoliNonSoddisfattiPostOttimizzazioneSet().add(infoVincolo);
    		  
    		  if(!infoVincolo.isVincoloSoddisfattoPostElaborazione())
                  richiesta51.getInfoVincoliNonSoddisfattiPostElaborazioneSet().add(infoVincolo);
          }

          // The title infos are already added when an empty constraint list causes the return
          // here.
          List<? extends VincoloType> listaVincoli = sp.getVincoli();
          if(listaVincoli==null || listaVincoli!=null && listaVincoli.size()==0)
            return;
          
          for (Iterator iterator = listaVincoli.iterator(); iterator.hasNext();)
          {
              // Every row must be a VincoloPPE; CVaR rows of type 2 get no info.
              VincoloPPE vincoloPPE = (VincoloPPE) iterator.next();
              // i vincoli di CVaR sono esclusi
              if(vincoloPPE.getTipoVincolo()==2)
                  continue;
              
              InfoVincolo infoVincolo = new InfoVincolo(richiesta51, vincoloPPE, t2p, p2t);
              richiesta51.getInfoVincoliSet().add(infoVincolo);
              
              if(!infoVincolo.isVincoloSoddisfattoPostOttimizzazione())
                  richiesta51.getInfoVincoliNonSoddisfattiPostOttimizzazioneSet().add(infoVincolo);
              
              if(!infoVincolo.isVincoloSoddisfattoPostElaborazione())
                  richiesta51.getInfoVincoliNonSoddisfattiPostElaborazioneSet().add(infoVincolo);
          }
      }
  }


  @Override
  public void lvcvar(Richiesta51 r51,List<VincoloPPE> vincoliPPE,Map<Integer,TitoloType> mappaPosizioni2Titoli) {
  }
  
  /**
   * calcola il ctv del mantengo relaxed, ovvero la quota di portafoglio mantenuta assegnata
   * ai titoli mantengo relaxed, piu' il ctv dei titoli in essere con percentuale originale nulla
   * non coperti da vincolo.
   * @return
   */
  public double calcolaCtvManRel(Richiesta51 r51)
  {
      // II is the original investible amount, which both percentage and euro minimums are measured
      // against.
      double totCtvRel=0.0;
      double II=r51.getImportoInvestibileOriginale();

      Set<String> addValue=new HashSet();
      
      for(Vincolo vincolo:r51.getVincoli())
      {
          // Only single-ISIN NEW constraints add to the relaxed amount.
          if(isVincManRel(vincolo))
          {
              ItemVincolo iv=vincolo.getItems().get(0);
              String codice=iv.getValore();

              Double ctvOrigP=r51.getPercOrigMap().get(codice);
              // Codes that have an original percentage, including 0.0, are remembered so that the
              // second loop does not count them again.
              if(ctvOrigP!=null)
                addValue.add(codice);

              double ctvOrig=(ctvOrigP!=null) ? ctvOrigP.doubleValue()*II : 0.0;
              double ctvRel=0.0; 
              // Any unit other than EURO, or none, is treated as a percentage.
              if("EURO".equalsIgnoreCase(vincolo.getUnita()))
              {
                  // The relaxed amount is what the minimum needs beyond the value already held,
                  // floored at zero: a 0.25 PERC minimum with an original share of 0.1 on 100000
                  // gives 25000 − 10000 = 15000.
                  ctvRel=Math.max(vincolo.getMin()-ctvOrig,0.0);
              }else{
                  ctvRel=Math.max(vincolo.getMin()*II-ctvOrig,0.0);
              }

              // This per-title map is shared state that caricaVincoliEspliciti reads when it
              // rescales DELTA percentage limits, so it has to be filled first.
              r51.getComponenteMantengoRelaxedTitoli().put(codice,new Double(ctvRel));
              totCtvRel+=ctvRel;
          }
      }

      //Gestisco il titolo Mantengo che nn e cmq in vincolo
      for(Iterator iterator = r51.getPercOrigMap().keySet().iterator(); iterator.hasNext();)
      {
          String key = (String) iterator.next();
          Double value = r51.getPercOrigMap().get(key);
          // Titles whose original percentage is exactly zero and that no single-ISIN constraint
          // covers add their whole countervalue from the delta portfolio.
          if(value!=null && Double.compare(value.doubleValue(), 0.0)==0){
              if(!addValue.contains(key)){
                  //se NON l'ho gia' processato
                  for (Iterator iterator2 = r51.getPtfInEssereDelta().getSaldi().iterator(); iterator2.hasNext();)
                  {
                      SaldoSuitability s=(SaldoSuitability)iterator2.next();
                      if (s.getCodiceCompleto().equalsIgnoreCase(key))
                      {
                          // Only the first matching balance is counted (case-insensitive match),
                          // even if more share the code.
                          totCtvRel+=s.getCtv();
                          break;
                      }
                  }
              }
          }
      }

      return totCtvRel;
  }
  
  /**
   * verifica se il vincolo e' di tipo NEW su un singolo ISIN
   *
   * @param vincolo
   * @return
   */
  private boolean isVincManRel(Vincolo vincolo)
  {
    // A null constraint returns false, and so does an item list that does not hold exactly one
    // element.
    VincoloEsteso ve=(VincoloEsteso)vincolo;
      if(ve!=null)
      {
          List<ItemVincolo> iv = ve.getItems();
          if(iv.size()!=1)
              return false;
          
          if(iv!=null)
          {
              for (ItemVincolo itemVincolo : iv)
              {
                  String attributo=itemVincolo.getAttributo();
                  String valore=itemVincolo.getValore();
                  
                  // The attribute must be ISIN in that exact case, blank or null, with type NEW
                  // and a non-blank value.
                  if((attributo==null || "ISIN".equals(attributo) || attributo.trim().length()==0) && 
                     (("NEW").equalsIgnoreCase(ve.getTipo())) && 
                     (valore!=null && valore.trim().length()!=0)
                    )
                  {
                      return true;
                  }
              }
          }
      }
      
      return false;
  }
  
  
  
	@Override
	public void lvac(Richiesta51 richiesta51, List<VincoloPPE> listaVincoliPPE,
			ParametriSessionePicking parametri,
			Map<Integer, TitoloType> mappaPosizioni2Titoli) {
	}
	
	/**
	 * carica vincolo rischio liquidita'
	 */

	@Override
	public void lvRiskliq(Richiesta51 richiesta51,
			List<VincoloPPE> listaVincoliPPE,
			Map<Integer, TitoloType> mappaPosizioni2Titoli,
			Map<String, Integer> mappaTitoli2Posizioni) {
	}

	@Override
	protected double updPma(String codice, boolean stat, double valP, double II) {
		// When stat is true, the value is returned unchanged.
		if(stat) return valP;
		double newPma=0.0;
		GestoreTitoli2 gt=(GestoreTitoli2) GestoreTitoliAbstract.getInstance();
		// VAM is true when the string from lmlMin starts with the multiple-lot mode value; VA
		// comes from llminS for the same code.
		boolean VAM=gt.lmlMin(codice).startsWith(PPEVariablesI.VALORE_MODALITA_LOTTO_MINIMO_MULTIPLO.getValue());
		double VA=gt.llminS(codice);

		double val=valP*II;
		double div=val/VA;
		// Only in multiple mode, with at least one whole VA in the amount, is the count rounded
		// up; otherwise one unit is used, and a NaN ratio also falls back to one.
		double num=(VAM==false || div < 1 || Double.isNaN(div)) ? 1 : Math.ceil(div);
		// Worked case: valP 0.023, II 100000, VA 1000, multiple mode gives div 2.3, num 3 and a
		// result of max(0.023, 0.03) = 0.03; without multiple mode it gives max(0.023, 0.01) =
		// 0.023.
		newPma=Math.max(valP, num*VA/II);
		logger.debug("Old pma: " + valP + " New pma: " + newPma);
		return newPma;
	}

	

}
