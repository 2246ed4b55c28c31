/*
 * Computes, under rule MAF 9, the most each security in the request's domain list may be
 * allocated, and returns the results keyed by security code. eseguiSimulazione reads the
 * Richiesta54 from the message and takes the free investable amount once. Each domain entry with
 * selectable-security info is cloned. Its cap is zero when the full code is on the exclusion set,
 * when it is blacklisted or when it has no critical info, and the free amount otherwise. The cap
 * is then rounded to the minimum lots. The esito field is separate and changes only through
 * setEsito.
 */
package it.eltavan.ppe.algoritmi.simulazioni;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.ppe.model.InfoCritiche;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabileI;
import eltavan.utility.RiskEngineException;

public class SimulazioneMAF9 implements SimulazioneI {
    private static final Logger logger = Logger.getLogger(SimulazioneMAF9.class);
    /**
     * Starts at -1, and eseguiSimulazione leaves it untouched.
     */
    private int esito = -1;

    public static final String codice = "SIM_MAF_9";


    @Override
	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException {
    	Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();

    	// The cast requires the message to carry a Richiesta54; any other type fails.
    	Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();
    	double importoInvestibileLibero = richiesta54.getImportoInvestibileLibero();

		for (TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio()) {
			// The cap is set on the object from cloneMe, not on the domain list entry.
			TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile)tit).cloneMe();
			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
			// A security without selectable info is omitted from the result rather than capped at
			// zero.
			if (infoTitoloSelezionabile == null) {
				continue;
			}
			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
            InfoCritiche ic =infoTitoloSelezionabile.getInfoCritiche(); 
            // A missing InfoCritiche is treated as blacklisted, which forces a zero cap.
            boolean blkLst=ic==null || ic.isTitoloInBlackList();
			/* MAF 9:   se CodiceCompleto è in "lista esclusione titoli emessi" o il titolo è in black list
			(o senza info critiche) allora ctvMassimo=0
			Altrimenti ctvMassimo=Importo investibile libero
			*/
			double ctvMaxTitolo = 0.0;
            // Example: a free amount of 8000 for a security neither excluded nor blacklisted sends
            // 8000 to lot rounding; otherwise 0 is sent. The value set in the first branch is
            // replaced by the later setCtvMassimo.
            if (richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto) || blkLst) {
                titolo.setCtvMassimo(ctvMaxTitolo);
            } else  {
                ctvMaxTitolo=importoInvestibileLibero;
            }

			// calcolo ctvMaxTitolo che rispetta lotti minimi
			double ctvMaxTitoloArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);
			// No kept-portfolio value is added under this rule.
			double ctvMantengoPerRisposta=0;

			titolo.setCtvMassimo(ctvMantengoPerRisposta +ctvMaxTitoloArrotondato);
			logger.debug("SIM_MAF_9"+" "+titolo.getCodice()+" ctvMassimo: "+titolo.getCtvMassimo());

			// Repeated codes keep only the last entry in the map.
			titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);
		}
		return titoloMassimoAllocabileMap;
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
