/*
 * Computes per-title maximum allocable amounts using exclusion, the title balance, no-MiFID
 * status, complexity and knowledge checks, with professional management as a bypass for the last
 * two. Each domain title with selectable info is cloned, and its catalogue parameters are fetched
 * from the balance-derived code. It then gets either zero or an amount rounded to minimum lots
 * from a budget built from the picking investable amount. A MaxInv type (3 allocable, 0 not) is
 * merged by minimum into both the original entry and the clone, and newly zeroed titles get a
 * failure record.
 */
package it.eltavan.ppe.algoritmi.simulazioni;

import it.eltavan.utility.engines.EngineUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabileI;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriCatalogoSuitabilityI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo12;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.check.impl.CheckComplessita12;
import eltavan.riskEngine.suitabilityEngine.supplier.check.impl.CheckConoscenza12;
import eltavan.riskEngine.suitabilityEngine.supplier.check.impl.CheckGestione12;
import eltavan.utility.RiskEngineException;

public class SimulazioneEspCon12 implements SimulazioneI {
	private static final Logger logger = Logger.getLogger(SimulazioneEspCon12.class);
	private int esito = -1;
	public static final String codice = "SIM_ESP_CON_12";

	@Override
	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException {
		Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();
		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();

		// Both values are read once before the loop and feed the budget for every allocable title.
		double ii = richiesta54.getParametriPicking().getImportoInvestibile();
		double corrEuro = PPEVariablesI.CORREZIONE_II_MAX_INV_EURO.doubleValue();
		GestoreSuitability gs = GestoreSuitability.getInstance();

		for (TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio()) {
			TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile) tit).cloneMe();
			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());

			if (infoTitoloSelezionabile == null)
				continue;
			// Codice completo del titolo
			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
			SaldoSuitability saldo = infoTitoloSelezionabile.getSaldo();
			Set<String> titEsc = richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet();
			// A title with no balance is treated as excluded, so it ends with zero and no failure
			// entry.
			boolean titDaEsc = titEsc.contains(codiceCompleto) || saldo == null;
			// codice catalogo del titolo
			String codiceCatalogo = saldo == null ? infoTitoloSelezionabile.getCodiceCatalogo() : GestoreSuitability.recuperaCodiceCatalogo12(saldo, true);
			ParametriCatalogoSuitabilityI p = gs.getParametroCatalogo(codiceCatalogo);
			// The parameters must be a ParametriCatalogo12, otherwise these casts throw
			// ClassCastException.
			boolean noMifid = ((ParametriCatalogo12) p).isNotMifid();
			boolean mlr = ((ParametriCatalogo12) p).isMlr();
			// controllo che tenga conto dello strumento no-mifid
			if (noMifid) {
				logger.debug("Titolo no mifid: " + codiceCompleto);
			}
			if (titDaEsc || noMifid) {				
				setEsito(2);
				titolo.setCtvMassimo(0d);
			} else {
				boolean complessitaCompatibile = new CheckComplessita12().isComplessitaOK(richiesta54, p);
				boolean conoscenzaCompatibile = new CheckConoscenza12().isConoscenzaOK(richiesta54, p);
				// Professional management admits the title even when complexity or knowledge
				// fails; both checks still run first.
				if ((complessitaCompatibile && conoscenzaCompatibile) || new CheckGestione12().isGestioneProfessionale(richiesta54)) {
					// Va tutto bene in termini di esperienza e conoscenza
					setEsito(0);

					// The budget is the largest of the title's minimum lot, the investable amount
					// and the correction, so sizing never starts below one minimum lot; e.g. lot
					// 10000, investable 5000 and a smaller correction give 10000.
					double ctvMassimoArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(Math.max(infoTitoloSelezionabile.getLottoMinimoPerSimulazioni(), Math.max(ii, corrEuro)));
					titolo.setCtvMassimo(ctvMassimoArrotondato);
				} else {
					setEsito(2);
					titolo.setCtvMassimo(0d);
				}
			}
			// tipo MaxInv: 3 se il titolo è allocabile, 0 altrimenti
			int tmi = 3;
			// A zero amount covers exclusion, a missing balance, no-MiFID, failed checks and a lot
			// rounding that yields 0.
			if (EngineUtils.areEqual(titolo.getCtvMassimo(), 0)) {
				tmi = 0;
				// Il titolo non è allocabile: lo aggiungo ai titoli da escludere;
				// il fallimento si registra solo se non era già escluso
				titEsc.add(codiceCompleto);
				// Since titEsc is the same set for the whole loop, a later entry with this full
				// code counts as excluded, while titDaEsc still holds this title's earlier status.
				if(!titDaEsc) {
					String[] fallimento = new String[] { "COMPL_12", "Controllo esperienza e conoscenza fallito" };
					// MLR titles get the same failure code with an extended message.
					if(mlr) 
						fallimento[1] += ": titolo MLR";
					titolo.getFallimenti().add(fallimento);
				}
			}
			
			// tengo il minimo tra il tipo MaxInv già presente e quello calcolato
			Integer tipoMaxInv = ((TitoloMassimoAllocabile) tit).getTipoMaxInv();
			logger.debug(SimulazioneEspCon12.codice + " " + titolo.getCodice() + " tipoMaxInv: " + tmi);
			// For example, an existing 1 with tmi 3 gives 1, and tmi 0 gives 0 for any
			// non-negative existing type; a null existing type just takes tmi.
			int tipo = tipoMaxInv == null ? tmi : Math.min(tmi, tipoMaxInv);
			((TitoloMassimoAllocabile)tit).setTipoMaxInv(tipo);
			// The merged type is also written to the original domain entry, so the request's list
			// keeps it beyond this result map.
			titolo.setTipoMaxInv(tipo);
			
			
			logger.debug(SimulazioneEspCon12.codice + " " + titolo.getCodice() + " ctvMassimo: " + titolo.getCtvMassimo());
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
