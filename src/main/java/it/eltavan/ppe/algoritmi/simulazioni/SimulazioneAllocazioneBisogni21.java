/*
 * Works out, for each title in the request's domain list, the largest amount it may take, and
 * returns a map of capped copies keyed by title code. Titles without selectable info are left out
 * of the map. Excluded, blacklisted or InfoCritiche-less titles get zero. Other titles get the
 * free investable amount, or, unless the adherence type is AD or M, the remaining room on the
 * title's need area capped by that amount, always passed through the minimum-lot rounding. esito
 * is overwritten per title, so after a run it reflects the last title that passed the lookup.
 */
package it.eltavan.ppe.algoritmi.simulazioni;

import it.eltavan.ppe.gestori.GestorePortafogliBisogno21;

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
import eltavan.riskEngine.ppe.model.Vincolo;
import eltavan.utility.RiskEngineException;

public class SimulazioneAllocazioneBisogni21 implements SimulazioneI
{
	public static final String codice = "SIM_BISOGNI_21";
	private static final Logger logger = Logger.getLogger(SimulazioneAllocazioneBisogni21.class);

	/**
	 * Stays -1 when no title gets past the lookup, for example with an empty domain list.
	 */
	private int esito = -1;

	@Override
	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException
	{
		HashMap<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();
		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();

		// The need constraints do not depend on the title, so they are extracted once before the
		// loop.
		List<Vincolo> vincoliBisogni = GestorePortafogliBisogno21.estraiVincoliBisogni(richiesta54.getVincoli());

		double iil = richiesta54.getImportoInvestibileLibero();

		for (TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio())
		{
			// Caps are written on the clone, so the entry held in the request's list keeps its own
			// value.
			TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile) tit).cloneMe();

			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
			// Skipped titles are not put into the returned map at all.
			if (infoTitoloSelezionabile == null)
			{
				// keep the default maxAllocabile
				continue;
			}

			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();

			InfoCritiche ic = infoTitoloSelezionabile.getInfoCritiche();
			// A missing InfoCritiche is handled exactly like a blacklisted title.
			boolean blkLst = ic == null || ic.isTitoloInBlackList();

			// Default cap, used unchanged for adherence types AD and M.
			double ctvMaxTitolo = iil;
			if (richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto) || blkLst)
			{
				setEsito(2);
				titolo.setCtvMassimo(0D);

			}
			else
			{
				setEsito(0);
				// The literal is on the left, so a null adherence type does not throw and falls
				// through to the need-based branch.
				if ("AD".equalsIgnoreCase(richiesta54.getTipoAderenza()) || "M".equalsIgnoreCase(richiesta54.getTipoAderenza()))
				{
					logger.debug("TipoAderenza: " + richiesta54.getTipoAderenza() + ", simulazione bisogni=importo libero");
				}
				else
				{
					int codiceBisognoTtiolo = GestorePortafogliBisogno21.getCodiceBisogno(GestorePortafogliBisogno21.recuperaParametriPPDaAggregante(infoTitoloSelezionabile.getSaldo()));

					// Need codes are 1-based: code 1 reads index 0, and a code of 0 or past the
					// array length throws ArrayIndexOutOfBoundsException.
					double ctvAllocatoSuBisogno = richiesta54.getCtvAllocatoSuAreeBisogni()[codiceBisognoTtiolo - 1];
					double ctvMaxSuBisogno = GestorePortafogliBisogno21.maxAllocabileSuBisogno(vincoliBisogni, richiesta54.getParametriPicking().getImportoInvestibile(), codiceBisognoTtiolo,
							richiesta54.getPortafoglioSelezionato());

					// Example: need maximum 10000, already allocated 7000, free amount 5000 gives
					// min(3000, 5000) = 3000. Allocation above the maximum yields a negative value
					// that goes on to rounding.
					ctvMaxTitolo = Math.min(ctvMaxSuBisogno - ctvAllocatoSuBisogno, iil);

					logger.debug("SIM_BISOGNI_21 " + titolo.getCodice() + " bisogno: " + codiceBisognoTtiolo + " ctvMaxTitolo non arrotondato: " + ctvMaxTitolo);
				}

				double ctvMassimoArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);
				titolo.setCtvMassimo(ctvMassimoArrotondato);
			}

			logger.debug("SIM_BISOGNI_21 " + titolo.getCodice() + " ctvMassimoArrotondato: " + titolo.getCtvMassimo());
			// With HashMap keys, a code repeated in the domain list keeps only the last copy.
			titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);
		}

		return titoloMassimoAllocabileMap;
	}

	@Override
	public String getCodice()
	{
		return SimulazioneAllocazioneBisogni21.codice;
	}

	public void setEsito(int esito)
	{
		this.esito = esito;
	}

	@Override
	public int getEsito()
	{
		return esito;
	}

}
