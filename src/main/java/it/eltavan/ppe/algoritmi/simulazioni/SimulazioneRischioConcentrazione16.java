/*
 * Computes, for each title in the request's allocatable domain, the largest amount that can be
 * placed in it without breaking concentration thresholds, and returns the titles by code with that
 * amount as ctvMassimo. determinaCtvPerConcentrazione first totals the selected portfolio's
 * holdings per concentration key. eseguiSimulazione then takes each title in turn, simulates
 * investing the whole free amount in it, asks the RCONCMIGL_16 check which keys the title falls
 * under, and turns the room left under each key's threshold into an amount. Professional
 * management skips the limit, while excluded or blacklisted titles, and any title when the free
 * amount is not positive, get 0. Every amount is finally adjusted to the title's minimum lots.
 */
package it.eltavan.ppe.algoritmi.simulazioni;

import it.eltavan.ppe.gestori.GestoreTitoli16;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.ppe.model.InfoCritiche;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabileI;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.SogliaConcentrazioneKey;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.check.impl.CheckGestione16;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.ControlloSuitabilityFactory;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloRischioConcentrazione16;
import eltavan.utility.RiskEngineException;

public class SimulazioneRischioConcentrazione16 implements SimulazioneI
{
    private static final Logger	logger	= Logger.getLogger( SimulazioneRischioConcentrazione16.class );
    /**
     * Starts at -1 and changes only through setEsito; eseguiSimulazione never sets it.
     */
    private int					esito	= -1;

    public static final String codice = "SIM_RISCHIO_CONCENTRAZIONE_16";

    @ SuppressWarnings ( "unchecked")
    @ Override
    public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio)
            throws RiskEngineException
    {
        // Keyed by title code; if the domain list holds the same code twice, the later entry
        // replaces the earlier one.
        Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();

        // The message must carry a Richiesta54, otherwise the cast throws ClassCastException.
        Richiesta54 richiesta54 = ( Richiesta54 ) messaggio.getRichiesta();


        // Portfolio amounts per concentration key are computed once and reused for every title in
        // the loop below.
        Map<SogliaConcentrazioneKey, Double> ctvPerConc = determinaCtvPerConcentrazione( richiesta54);

        if (logger.isDebugEnabled())
        {
        	logger.debug( "CONCENTRAZIONE PTF SELEZIONATO" );
        	Iterator<SogliaConcentrazioneKey> iterator = ctvPerConc.keySet().iterator();
        	while( iterator.hasNext() ){
        		SogliaConcentrazioneKey key = iterator.next();
        		double ctv = ctvPerConc.get(key) == null ? 0 : ctvPerConc.get(key).doubleValue();
        		logger.debug(key.toString()+": "+ctv);
        	}
        }

        // Total investable amount, the denominator that turns amounts into shares and thresholds
        // back into amounts.
        double ii = richiesta54.getParametriPicking().getImportoInvestibile();

        // Free investable amount, the upper bound for any single title's maximum.
        double iil = richiesta54.getImportoInvestibileLibero();
        
        GestoreTitoli16 gt = (GestoreTitoli16) GestoreTitoliAbstract.getInstance();        

        for( Iterator<TitoloMassimoAllocabileI> it = ( Iterator<TitoloMassimoAllocabileI> ) richiesta54.getListaTitoliMassimoAllocabileDominio().iterator() ; it.hasNext() ; )
        {
            // The result holds the object returned by cloneMe, so ctvMassimo is set on it and not
            // on the element of the request's domain list.
            TitoloMassimoAllocabile titolo = ( (TitoloMassimoAllocabile) it.next() ).cloneMe();
            InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get( titolo.getCodice() );

            // Titles with no selectable info are dropped from the result rather than given 0.
            if( null == infoTitoloSelezionabile )
            {
                continue;
            }
            
            String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
            InfoCritiche ic = infoTitoloSelezionabile.getInfoCritiche();
            // Missing critical info is treated the same as a blacklisted title.
            boolean blkLst = ic == null || ic.isTitoloInBlackList();
                        
            ControlloRischioConcentrazione16 controllo = (ControlloRischioConcentrazione16)ControlloSuitabilityFactory
                    .getInstance().getControllo( "RCONCMIGL_16" );
            
            double ctvMaxTitolo = 0;
            // Under professional management the concentration check is skipped and the whole free
            // amount is allowed.
            if (new CheckGestione16("SKIPALL").isGestioneProfessionale( richiesta54 ))
            {
            	ctvMaxTitolo = iil;
            } 
            else if( !richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet()
                    .contains( codiceCompleto )
                            && !(iil <= 0) && !blkLst)
            {   
                // Reached only when the title is not in the exclusion set, the free amount is
                // positive and the title is not blacklisted; otherwise ctvMaxTitolo stays 0. The
                // title's balance is set to the whole free amount, so the check reports which
                // concentration keys such a purchase would fall under.
                List<SaldoSuitability> listaSaldi = new ArrayList<SaldoSuitability>();

                SaldoSuitability s1 = gt.getSaldo(codiceCompleto);
                s1.setCtv(iil);

                listaSaldi.add( s1 );

                Map<SogliaConcentrazioneKey, List<SaldoSuitability>> map = 
                		controllo.estraiMappaConcentrazione
                        ( listaSaldi );
                // A title that falls under no concentration key has no limit beyond the free
                // amount.
                if( null == map || map.size() == 0 )
                {
                	ctvMaxTitolo = iil;
                }
                else {
                	// Absolute concentration limit as an amount, the same for every key.
                	double sogliaCtvLimite = GestoreSuitability.getInstance().getParametri().getLimiteConcentrazione();
                	// Stays false until a key matching this title sets ctvMaxTitolo; if no key
                	// matches, the title keeps 0.
                	boolean limiteTrovato = false;

                	for( Iterator<SogliaConcentrazioneKey> iterator = map.keySet().iterator() ;
                            iterator.hasNext() ; )
                	{
                		SogliaConcentrazioneKey key = iterator.next();

                		// Keys the portfolio does not hold yet count as 0 already invested.
                		Double ctvC = ( ctvPerConc.get( key ) == null ? 0 : ctvPerConc.get( key ).doubleValue() );

                		// Share of the investable amount already on this key, e.g. 30000 over ii
                		// 100000 gives 0.3.
                		double ctvCp = ctvC / ii;
                		
                		Double soglia = controllo.getSogliaConcentazione( key );
                		double sogliaCtvDefault = soglia * ii;

                		// the absolute limit wins over the default threshold when larger, capped at 100%
                		if (sogliaCtvLimite > sogliaCtvDefault) {
                			// Example: limit 30000, threshold 0.2 and ii 100000 give a default of
                			// 20000, so the threshold becomes 0.3; with ii 20000 the ratio 1.5 is
                			// capped to 1.
                			soglia = Math.min(sogliaCtvLimite / ii, 1);
                		}
                		
                		List<SaldoSuitability> list = map.get( key );

                		// Only keys whose list holds exactly one balance, this title's, are used
                		// to bound it.
                		if( null != soglia && null != list && list.size() == 1 )
                		{
                			SaldoSuitability s2 = list.get( 0 );

                			if( s2.getCodiceCompleto().equalsIgnoreCase( s1
                                    .getCodiceCompleto() ) )
                			{
                				// Room left under the threshold as an amount, capped at the free
                				// amount. Example: threshold 0.5, ctvCp 0.3 and ii 100000 give
                				// 20000, and iil 15000 caps it to 15000. A key already at or over its
                				// threshold gives 0. The smallest value over the qualifying keys is kept.
                				double ctvChiave = !( ctvCp < soglia ) ? 0 : Math.min(Math.max( BigDecimal
                                        .valueOf( soglia.doubleValue() )
                                        .subtract( BigDecimal.valueOf( ctvCp ) )
                                        .multiply( BigDecimal.valueOf( ii ) )
                                        .doubleValue(), 0 ), iil );
                				ctvMaxTitolo = limiteTrovato ? Math.min( ctvMaxTitolo, ctvChiave ) : ctvChiave;
                				limiteTrovato = true;
                			}
                		}
                	}
                }

            }
            else
            {
                // non considero nessun limiteConcentrazioneMassimoAllocabile
                titolo.setCtvMassimo( ctvMaxTitolo );
            }

            // The amount from whichever branch ran is adjusted to the title's minimum lots by
            // InfoTitoloSelezionabile.
            double ctvMaxTitoloArrotondato = infoTitoloSelezionabile
                    .determinaCtvMaxTitoloRispettanteLottiMinimi(
                    ctvMaxTitolo );

            double ctvMantengoPerRisposta = 0.0;
            // ctvMantengoPerRisposta is 0, so ctvMassimo is the lot-adjusted amount; this replaces
            // any value set in the branches above.
            titolo.setCtvMassimo( ctvMantengoPerRisposta + ctvMaxTitoloArrotondato );

            logger.debug( "SIM_RISCHIO_CONCENTRAZIONE_16 "+titolo.getCodice() + " ctvMassimo: " + titolo.getCtvMassimo() );

            titoloMassimoAllocabileMap.put( titolo.getCodice(), titolo );
        }

        return titoloMassimoAllocabileMap;
    }

    /**
     * Totals the ctv of the selected portfolio's balances for each concentration key the
     * RCONCMIGL_16 check assigns them to. A null or empty grouping gives an empty map, so every
     * key then reads as 0 in eseguiSimulazione.
     */
    private Map<SogliaConcentrazioneKey, Double> determinaCtvPerConcentrazione(
            Richiesta54 richiesta54)
    {
        Map<SogliaConcentrazioneKey, Double> ctvPerConc = new HashMap<SogliaConcentrazioneKey, Double>();

        List<SaldoSuitability> listaSaldi = new ArrayList<SaldoSuitability>();

        // Each element of getSaldi is cast to SaldoSuitability; an element of any other type
        // throws ClassCastException.
        for( Iterator iterator = richiesta54.getPtfSelezionato().getSaldi().iterator() ; iterator
                .hasNext() ; )
        {
            SaldoSuitability saldo = ( SaldoSuitability ) iterator.next();

            listaSaldi.add( saldo );
        }

        ControlloRischioConcentrazione16 controllo =
        		(ControlloRischioConcentrazione16)ControlloSuitabilityFactory
                .getInstance().getControllo( "RCONCMIGL_16" );

        Map<SogliaConcentrazioneKey, List<SaldoSuitability>> map = controllo
                .estraiMappaConcentrazione( listaSaldi );

        if( null != map && map.size() != 0 )
        {


            for( Iterator<SogliaConcentrazioneKey> iterator = map.keySet()
                    .iterator() ; iterator.hasNext() ; )
            {
                SogliaConcentrazioneKey key = iterator.next();

                List<SaldoSuitability> list = map.get( key );

                double ctvS = 0;

                for( Iterator iterator2 = list.iterator() ; iterator2.hasNext() ; )
                {
                    SaldoSuitability saldo = ( SaldoSuitability ) iterator2.next();

                    // A balance listed under several keys counts toward each of them.
                    ctvS += saldo.getCtv();
                }

                ctvPerConc.put( key, new Double( ctvS ) );
            }
        }

        return ctvPerConc;
    }

    @ Override
    public String getCodice()
    {
        return codice;
    }

    @ Override
    public int getEsito()
    {
        return esito;
    }

    public void setEsito(int esito)
    {
        this.esito = esito;
    }
}
