/*
 * Computes, under rule MAF 52, the most each security in the request's domain list may be
 * allocated, and returns the results keyed by security code. For each cloned domain entry that has
 * selectable-security info, the cap is zero when the full code is on the request's exclusion set.
 * Otherwise it is the free investable amount, which is then rounded to the minimum lots. Unlike
 * MAF 9 and MAF 13, black list status and missing critical info play no part here.
 */
package it.eltavan.ppe.algoritmi.simulazioni;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabileI;
import eltavan.utility.RiskEngineException;

public class SimulazioneMAF52 implements SimulazioneI {
    public static final String codice = "SIM_MAF_52";
    private static final Logger logger = Logger.getLogger(SimulazioneMAF52.class);
    /**
     * Starts at -1 and changes only through setEsito.
     */
    private int esito = -1;


    @Override
	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException {

    	Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();

    	// Requires a Richiesta54 request; the cast fails for any other type.
    	Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();
    	double importoInvestibileLibero = richiesta54.getImportoInvestibileLibero();

		for (TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio()) {
			TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile)tit).cloneMe();
			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
			// A security without selectable info gets no entry in the result.
			if (infoTitoloSelezionabile == null) {
				continue;
			}
			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
			/* MAF 52:   se CodiceCompleto è in "lista esclusione titoli emessi" allora ctvMassimo=0*/
			double ctvMaxTitolo = 0.0;
            // Example: if the free amount is 5000 and the code is not excluded, 5000 goes to lot
            // rounding; an excluded code sends 0. The later setCtvMassimo replaces the value set
            // in this branch.
            if (richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto)) {
                titolo.setCtvMassimo(ctvMaxTitolo);
            } else  {
                ctvMaxTitolo=importoInvestibileLibero;
            }

			// calcolo ctvMaxTitolo che rispetta lotti minimi
			double ctvMaxTitoloArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);
			// No kept-portfolio value is added under this rule.
			double ctvMantengoPerRisposta=0;

			titolo.setCtvMassimo(ctvMantengoPerRisposta +ctvMaxTitoloArrotondato);
			logger.debug("SIM_MAF_52"+" "+titolo.getCodice()+" ctvMassimo: "+titolo.getCtvMassimo());

			// When codes repeat, the last entry wins.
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
