/*
 * Gives each title in the request's allocatable domain the whole free investable amount as its
 * maximum, with no concentration check, and returns the titles by code. Titles without selectable
 * info are dropped and titles in the exclusion set get 0. Every amount is adjusted to the title's
 * minimum lots before being stored on the object returned by cloneMe.
 */
package it.eltavan.ppe.algoritmi.simulazioni;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabileI;
import eltavan.utility.RiskEngineException;

public class SimulazioneRischioConcentrazione52 implements SimulazioneI
{
    public static final String			codice	= "SIM_RISCHIO_CONCENTRAZIONE_52";
    private static final Logger	logger	= Logger
	.getLogger( SimulazioneRischioConcentrazione52.class );
    /**
     * Starts at -1 and changes only through setEsito.
     */
    private int					esito	= -1;

    @ SuppressWarnings ( "unchecked")
    @ Override
    public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(
	    Messaggio messaggio) throws RiskEngineException
    {

	Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();

	Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();

	// The same bound for every eligible title.
	double importoInvestibileLibero = richiesta54.getImportoInvestibileLibero();

	for (Iterator<TitoloMassimoAllocabileI> it = (Iterator<TitoloMassimoAllocabileI>) richiesta54.getListaTitoliMassimoAllocabileDominio().iterator(); it.hasNext();) {
	    TitoloMassimoAllocabile titolo = ( (TitoloMassimoAllocabile) it.next() ).cloneMe();
	    InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
	    // Titles with no selectable info are left out of the result.
	    if( null == infoTitoloSelezionabile ){
		continue;
	    }

	    String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();

	    double ctvMaxTitolo = 0;
	    // Excluded titles get 0; the value set here is replaced below by the lot-adjusted one.
	    if (richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto))
	    {
		titolo.setCtvMassimo( ctvMaxTitolo );
	    }
	    else
	    {
		ctvMaxTitolo = importoInvestibileLibero;
	    }

	    double ctvMaxTitoloArrotondato = infoTitoloSelezionabile
		    .determinaCtvMaxTitoloRispettanteLottiMinimi( ctvMaxTitolo );

	    double ctvMantengoPerRisposta = 0.0;
	    // ctvMantengoPerRisposta is 0, so ctvMassimo equals the lot-adjusted amount.
	    titolo.setCtvMassimo( ctvMantengoPerRisposta + ctvMaxTitoloArrotondato );

	    logger.debug( "SIM_RISCHIO_CONCENTRAZIONE_52 " +titolo.getCodice() + " ctvMassimo: " + titolo.getCtvMassimo() );

	    // A repeated title code replaces the earlier entry.
	    titoloMassimoAllocabileMap.put( titolo.getCodice(), titolo );
	}

	return titoloMassimoAllocabileMap;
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
