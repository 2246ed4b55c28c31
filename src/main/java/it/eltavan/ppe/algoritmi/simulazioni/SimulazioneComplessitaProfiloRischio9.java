/*
 * Builds per-title maximum allocations from the request's domain list, allowing a title the
 * rounded free investable amount only when CheckComplessitaProfiloRischio9 finds its catalogue
 * parameters compatible with the request and the bank code. Titles without selectable info are
 * skipped and absent from the result. Excluded titles, blacklisted ones and those without
 * InfoCritiche are zeroed before any check runs. Each title overwrites esito with 0 or 2, so the
 * final value belongs to the last title processed, and it stays -1 if none was.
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
import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriCatalogoSuitabilityI;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.check.impl.CheckComplessitaProfiloRischio9;
import eltavan.utility.RiskEngineException;

public class SimulazioneComplessitaProfiloRischio9 implements SimulazioneI
{
	private static final Logger logger = Logger.getLogger(SimulazioneComplessitaProfiloRischio9.class);
	private int esito = -1;
	public static final String codice = "SIM_COMPL_PR_9";

	@Override
	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException
	{
		HashMap<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();
		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();

		for (TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio())
		{
			// The cap is set on the clone, not on the request's list entry.
			TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile) tit).cloneMe();
			
			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
			if (infoTitoloSelezionabile == null)
			{
				// keep the default maxAllocabile
				continue;
			}
			
			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
			String codiceCatalogo = infoTitoloSelezionabile.getCodiceCatalogo();

			InfoCritiche ic = infoTitoloSelezionabile.getInfoCritiche();
			// A null InfoCritiche counts as blacklisted.
			boolean blkLst = ic == null || ic.isTitoloInBlackList();

			if (richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto) || blkLst)
			{
				setEsito(2);
				titolo.setCtvMassimo(0D);
			}
			else
			{

				// Catalogue parameters are looked up, and a fresh check is built, for every title
				// that reaches this branch.
				ParametriCatalogoSuitabilityI p = GestoreSuitability.getInstance().getParametroCatalogo(codiceCatalogo);
				CheckComplessitaProfiloRischio9 check = new CheckComplessitaProfiloRischio9();

				boolean complessitaCompatibile = check.isComplessitaProfiloRischioOK(richiesta54, p, richiesta54.getParametriMifid().getCodiceBanca());

				if (complessitaCompatibile)
				{
					setEsito(0);

					// The cap is the whole free investable amount, adjusted to the title's minimum
					// lots.
					double ctvMassimoArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(richiesta54.getImportoInvestibileLibero());
					// Fixed at zero, so the stored maximum equals the rounded amount.
					double ctvMantengoPerRisposta = 0D;

					titolo.setCtvMassimo(ctvMantengoPerRisposta + ctvMassimoArrotondato);
				}
				else
				{
					// An incompatible title is zeroed, just like an excluded one.
					setEsito(2);
					titolo.setCtvMassimo(0D);
				}

			}

			logger.debug("SIM_COMPL_PR_9 " + titolo.getCodice() + " ctvMassimo: " + titolo.getCtvMassimo());
			// A code repeated in the domain list keeps only its last copy.
			titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);
		}
		return titoloMassimoAllocabileMap;
	}

	@Override
	public String getCodice()
	{
		return SimulazioneComplessitaProfiloRischio9.codice;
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
