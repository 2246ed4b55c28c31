/*
 * Computes, for each title in the request's allocatable domain, the largest amount it can take
 * under the RCONC_18 concentration thresholds, and returns the titles by code with that amount as
 * ctvMassimo. determinaCtvPerConcentrazione groups the selected portfolio's balances through
 * RCONC_18, passing the client's MiFID risk, the absolute concentration limit and the investable
 * amount, and totals ctv per key. eseguiSimulazione then builds a new balance holding the whole
 * free amount for each eligible title, groups it the same way, and turns the room left under the
 * threshold of a key matching that title into its maximum. Excluded or blacklisted titles, and any
 * title when the free amount is not positive, get 0, and every result is adjusted to minimum lots.
 */
package it.eltavan.ppe.algoritmi.simulazioni;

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
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.ControlloSuitabilityFactory;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloRischioConcentrazione18;
import eltavan.utility.RiskEngineException;

public class SimulazioneRischioConcentrazione18 implements SimulazioneI
{
    private static final Logger	logger	= Logger.getLogger( SimulazioneRischioConcentrazione18.class );
    /**
     * Starts at -1 and changes only through setEsito; eseguiSimulazione never sets it.
     */
    private int					esito	= -1;

    public static final String codice = "SIM_RISCHIO_CONCENTRAZIONE_18";

    @ SuppressWarnings ( "unchecked")
    @ Override
    public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio)
            throws RiskEngineException
    {
        // Keyed by title code; a repeated code in the domain list replaces the earlier entry.
        Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();

        Richiesta54 richiesta54 = ( Richiesta54 ) messaggio.getRichiesta();


        // Computed once from the selected portfolio and read for every title below.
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

        // Total investable amount, used to turn amounts into shares and shares back into amounts.
        double ii = richiesta54.getParametriPicking().getImportoInvestibile();

        // Free investable amount, the cap on any single title's maximum.
        double iil = richiesta54.getImportoInvestibileLibero();
        
        for( Iterator<TitoloMassimoAllocabileI> it = ( Iterator<TitoloMassimoAllocabileI> ) richiesta54.getListaTitoliMassimoAllocabileDominio().iterator() ; it.hasNext() ; )
        {
            // ctvMassimo is written on the object returned by cloneMe, not on the element of the
            // request's domain list.
            TitoloMassimoAllocabile titolo = ( (TitoloMassimoAllocabile) it.next() ).cloneMe();
            InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get( titolo.getCodice() );

            // Titles with no selectable info are left out of the result entirely.
            if( null == infoTitoloSelezionabile )
            {
                continue;
            }
            
            String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
            InfoCritiche ic = infoTitoloSelezionabile.getInfoCritiche();
            // Missing critical info is treated as blacklisted.
            boolean blkLst = ic == null || ic.isTitoloInBlackList();
                        
            ControlloRischioConcentrazione18 controllo = (ControlloRischioConcentrazione18)ControlloSuitabilityFactory
                    .getInstance().getControllo( "RCONC_18" );
            
            double ctvMaxTitolo = 0;
            
            // Requires the title to be outside the exclusion set, a positive free amount and no
            // blacklisting; otherwise ctvMaxTitolo stays 0.
            if( !richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet()
                    .contains( codiceCompleto )
                            && !(iil <= 0) && !blkLst)
            {
                List<SaldoSuitability> listaSaldi = new ArrayList<SaldoSuitability>();

                // A fresh balance carrying only the title's code and the whole free amount stands
                // for the simulated purchase.
                SaldoSuitability s1 = new SaldoSuitability();

                s1.setCodice( codiceCompleto );
                s1.setCtv( iil );
                
                listaSaldi.add( s1 );

                // The title is grouped with the same risk, limit and ii arguments used for the
                // portfolio in determinaCtvPerConcentrazione.
                Map<SogliaConcentrazioneKey, List<SaldoSuitability>> map = 
                		controllo.estraiMappaConcentrazione( richiesta54.getParametriMifid().getRischio(), 
                				listaSaldi, GestoreSuitability.getInstance().getParametri().getLimiteConcentrazione(), ii );
                // A title that falls under no key is bounded only by the free amount.
                if( null == map || map.size() == 0 )
                {
                	ctvMaxTitolo = iil;
                }
                else
                {
                	for( Iterator<SogliaConcentrazioneKey> iterator = map.keySet().iterator() ; iterator
                            .hasNext() ; )
                	{
                		SogliaConcentrazioneKey key = iterator.next();

                		// Keys absent from the portfolio count as 0 already invested.
                		Double ctvC = ( ctvPerConc.get( key ) == null ? 0 : ctvPerConc.get( key ).doubleValue() );

                		double ctvCp = ctvC / ii;
                		// Used as the check returns it; the absolute limit was already passed into
                		// the grouping.
                		Double soglia = controllo.getSogliaConcentazione( key );

                		List<SaldoSuitability> list = map.get( key );

                		// Only keys whose list holds exactly one balance can bound the title.
                		if( ( null != soglia ) && ( null != list ) && list.size() == 1 )
                		{
                			SaldoSuitability s2 = list.get( 0 );

                			// The key must hold this title and still have room; a key already at
                			// or above its threshold leaves ctvMaxTitolo unchanged, so if no key
                			// qualifies the title keeps 0.
                			if( s2.getCodiceCompleto().equalsIgnoreCase( s1
                                    .getCodiceCompleto() )
                                    && ( ctvCp < soglia ) )
                			{
                				// Room left as an amount, capped at iil: threshold 0.4, share 0.25
                				// and ii 100000 give 15000, and iil 10000 caps it to 10000. A
                				// later qualifying key replaces the value set by an earlier one.
                				ctvMaxTitolo = Math.min(Math.max( BigDecimal
                                        .valueOf( soglia.doubleValue() )
                                        .subtract( BigDecimal.valueOf( ctvCp ) )
                                        .multiply( BigDecimal.valueOf( ii ) )
                                        .doubleValue(), 0 ), iil );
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

            // Whatever amount the branches produced is adjusted to the title's minimum lots.
            double ctvMaxTitoloArrotondato = infoTitoloSelezionabile
                    .determinaCtvMaxTitoloRispettanteLottiMinimi(
                    ctvMaxTitolo );

            double ctvMantengoPerRisposta = 0.0;
            // ctvMantengoPerRisposta is 0, so this stores the lot-adjusted amount and replaces any
            // value set above.
            titolo.setCtvMassimo( ctvMantengoPerRisposta + ctvMaxTitoloArrotondato );

            logger.debug( "SIM_RISCHIO_CONCENTRAZIONE_18 "+titolo.getCodice() + " ctvMassimo: " + titolo.getCtvMassimo() );

            titoloMassimoAllocabileMap.put( titolo.getCodice(), titolo );
        }

        return titoloMassimoAllocabileMap;
    }

    /**
     * Groups the selected portfolio's balances through the RCONC_18 check and sums their ctv per
     * key. A null or empty grouping gives an empty map, which eseguiSimulazione reads as 0 for
     * every key.
     */
    private Map<SogliaConcentrazioneKey, Double> determinaCtvPerConcentrazione(
            Richiesta54 richiesta54)
    {
        Map<SogliaConcentrazioneKey, Double> ctvPerConc = new HashMap<SogliaConcentrazioneKey, Double>();

        List<SaldoSuitability> listaSaldi = new ArrayList<SaldoSuitability>();

        // Each element of getSaldi is cast to SaldoSuitability; any other type throws
        // ClassCastException.
        for( Iterator iterator = richiesta54.getPtfSelezionato().getSaldi().iterator() ; iterator
                .hasNext() ; )
        {
            SaldoSuitability saldo = ( SaldoSuitability ) iterator.next();

            listaSaldi.add( saldo );
        }

        ControlloRischioConcentrazione18 controllo =
        		(ControlloRischioConcentrazione18)ControlloSuitabilityFactory
                .getInstance().getControllo( "RCONC_18" );

        Map<SogliaConcentrazioneKey, List<SaldoSuitability>> map = controllo
                .estraiMappaConcentrazione( richiesta54.getParametriMifid().getRischio(), 
                		listaSaldi, GestoreSuitability.getInstance().getParametri().getLimiteConcentrazione(), 
                		richiesta54.getParametriPicking().getImportoInvestibile() );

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

                    // A balance listed under several keys adds to each key's total.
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
