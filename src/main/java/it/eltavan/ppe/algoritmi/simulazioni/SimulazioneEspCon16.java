/*
 * Computes per-title maximum allocable amounts under the catalogue 16 checks. Professional
 * management first admits a title at the full free investable amount. Otherwise exclusion or
 * blacklisting zeroes it, and a remaining title must pass four tests: a valid knowledge category,
 * an answer of 1 for its instrument, knowledge compatibility, and a minimum experience other than
 * -1 together with CheckComplessita16. Passing titles are sized to minimum lots from the free
 * investable amount, and failing ones get zero. Clones are returned keyed by title code.
 */
package it.eltavan.ppe.algoritmi.simulazioni;

import it.eltavan.utility.engines.EngineUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.ppe.model.InfoCritiche;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabileI;
import eltavan.riskEngine.suitabilityEngine.model.RispostaConoscenza;
import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriCatalogoSuitabilityI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo16;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.check.impl.CheckComplessita16;
import eltavan.riskEngine.suitabilityEngine.supplier.check.impl.CheckGestione16;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloConoscenza16;
import eltavan.utility.RiskEngineException;

public class SimulazioneEspCon16 implements SimulazioneI {
	public static final String codice = "SIM_ESP_CON_16";
	private static final Logger logger = Logger.getLogger(SimulazioneEspCon16.class);
	private int esito = -1;

	@Override
	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException {
		Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();
		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();
		GestoreSuitability gs = GestoreSuitability.getInstance();
		// Read once and used for every title's minimum experience lookup.
		String codiceBanca = richiesta54.getParametriMifidOrdinante().getCodiceBanca();
		for (TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio()) {
			TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile) tit).cloneMe();
			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
			// Titles without selectable info get no map entry and leave esito unchanged.
			if (infoTitoloSelezionabile == null) continue;
			// Codice completo del titolo
			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
			// codice catalogo del titolo
			String codiceCatalogo = infoTitoloSelezionabile.getCodiceCatalogo();
			// Gestione blacklist
			InfoCritiche ic = infoTitoloSelezionabile.getInfoCritiche();
			// A missing InfoCritiche counts as blacklisted.
			boolean blkLst = ic == null || ic.isTitoloInBlackList();
			// Con gestione professionale il controllo di esperienza e conoscenza viene saltato
			if (new CheckGestione16("SKIPESPCON").isGestioneProfessionale(richiesta54) || new CheckGestione16("SKIPALL").isGestioneProfessionale(richiesta54) || new CheckGestione16("SKIPESPCONCONC").isGestioneProfessionale(richiesta54)) {
				// Uses the free investable amount as is, without minimum-lot rounding, and leaves
				// esito unchanged.
				titolo.setCtvMassimo(richiesta54.getImportoInvestibileLibero());
			} else if(richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto) || blkLst) {
				setEsito(2);
				titolo.setCtvMassimo(0d);
			} else {
				ParametriCatalogoSuitabilityI p = gs.getParametroCatalogo(codiceCatalogo);
				// The parameters must be a ParametriCatalogo16, or the cast throws
				// ClassCastException.
				String conoscenza = ((ParametriCatalogo16) p).getConoscenza();					
				// A knowledge category of "-1" makes the title fail.
				boolean categoriaSaldoValida = !"-1".equals(conoscenza);
				ControlloConoscenza16 c = new ControlloConoscenza16();
				List<RispostaConoscenza> risposte = richiesta54.getParametriMifidOrdinante().getRisposteConoscenza();
				String risp = c.loadRispostaForStrumento((ParametriCatalogo16) p, risposte);
				// Only an answer of exactly "1" for the instrument counts; null or any other
				// answer fails.
				boolean risLoad = risp != null && "1".equals(risp);
				boolean movimentatoDeltaAcq = true;
				// movimentatoDeltaAcq is fixed to true, so the compatibility check always receives
				// that flag set.
				boolean saldoConosciuto = c.isCompatibileConoscenza((ParametriCatalogo16) p, risposte, movimentatoDeltaAcq);
				double esperienzaMinimaTitolo = gs.getEsperienzaMinimaTitolo(p, codiceBanca);
				// A minimum experience of -1 rejects the title and, through short-circuit
				// evaluation, skips CheckComplessita16.
				boolean complessitaCompatibile = !EngineUtils.areEqual(esperienzaMinimaTitolo, -1) && new CheckComplessita16().isComplessitaOK(richiesta54, (ParametriCatalogo16) p);
				// All four conditions are required; e.g. a valid category, answer "1" and known
				// balance with minimum experience -1 still give zero.
				if (complessitaCompatibile && risLoad && categoriaSaldoValida && saldoConosciuto) {
					// Va tutto bene in termini di esperienza e conoscenza
					setEsito(0);
					double ctvMassimoArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(richiesta54.getImportoInvestibileLibero());
					double ctvMantengoPerRisposta = 0;
					// Adding zero leaves the rounded value unchanged.
					titolo.setCtvMassimo(ctvMantengoPerRisposta + ctvMassimoArrotondato);
				} else {
					setEsito(2);
					titolo.setCtvMassimo(0d);
				}
			}
			logger.debug(SimulazioneEspCon16.codice + " " + titolo.getCodice() + " ctvMassimo: " + titolo.getCtvMassimo());
			// A later domain entry with the same code overwrites the earlier one.
			titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);
		}
		return titoloMassimoAllocabileMap;
	}

	@Override
	public String getCodice() {
		return codice;
	}

	public void setEsito(int esito) {
		this.esito = esito;
	}

	@Override
	public int getEsito() {
		return esito;
	}

}
