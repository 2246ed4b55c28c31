/*
 * Caps each title's allocation by the room left under cumulative complexity thresholds. It
 * compares the selected portfolio's cumulative complexity distribution, with a fictitious position
 * for the free amount, against thresholds from the MiFID parameters, both computed over the
 * investable amount. If any threshold is exceeded, calcolaSoglieMigliorative swaps in improvement
 * thresholds built from the old and kept portfolios. Then, for each title, every class whose code
 * does not exceed the title's class limits the cap. The amount the title already holds in the kept
 * portfolio is added back. esito is set to 2 once and never changed.
 */
package it.eltavan.ppe.algoritmi.simulazioni;

import it.eltavan.utility.engines.EngineUtils;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabileI;
import eltavan.riskEngine.ppe.supplier.GestorePortafogli;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.ComplessitaTitoloI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloRischioConcentrazioneComplessi;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.utility.RiskEngineException;

/**
 * Simulazione del vincolo di concentrazione sui titoli complessi: il massimo allocabile su un titolo
 * è limitato dallo spazio residuo tra le soglie cumulate di complessità e la distribuzione del ptf selezionato.
 */
public class SimulazioneConcentrazioneComplessi implements SimulazioneI
{
	public static final String codice = "SIM_CONCENTRAZIONE_COMPLESSI";
	private final static Logger logger = Logger.getLogger(SimulazioneConcentrazioneComplessi.class);
	private int esito = -1;

	@Override
	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException
	{
		HashMap<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();
		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();
		double ii = richiesta54.getParametriPicking().getImportoInvestibile();
		double iil = richiesta54.getImportoInvestibileLibero();

		PtfIsr ptfSelezionatoConFittizio = GestorePortafogli.determinaPtfSelezionatoConFittizio(iil, richiesta54.getPtfSelezionato());

		// The selected portfolio's distribution is computed over ii, the same base as the
		// thresholds.
		double[] distTest = ControlloRischioConcentrazioneComplessi.getCumulatePtf(ptfSelezionatoConFittizio.getSaldi(), ii);
		double[] distSoglia = ControlloRischioConcentrazioneComplessi.getSoglieCumulate(richiesta54.getParametriMifid().getEspCon(), ii);
		boolean ptfTestAdeguato = checkPtfAdeguatoPerConcCompl(distTest, distSoglia);
		
		// Each saldo is cast to SaldoSuitability only when debug is on, so a different saldo type
		// fails only then.
		if (logger.isDebugEnabled())
		{
			logger.debug("Ptf ptfSelezionatoConFittizio: ");
			for (Iterator<Saldo> iterator = ptfSelezionatoConFittizio.getSaldi().iterator(); iterator.hasNext();)
			{
				SaldoSuitability s = (SaldoSuitability) iterator.next();
				logger.debug(s.getCodiceCompleto() + ": ctv=" + s.getCtv() + ", qta=" + s.getQuantita() + ", vr=" + s.getValoreRichiesta() + ", vesp=" + s.getValoreEsp() + ", vpv="
						+ s.getValorePv());
			}
			logger.debug("distrubuzione ptfSelezionato: " + Arrays.toString(distTest));
			logger.debug("distrubuzione soglie: " + Arrays.toString(distSoglia));
			logger.debug("ptfTestAdeguato: " + ptfTestAdeguato);
		}
		
		if (!ptfTestAdeguato)
		{
			double[] distOld = ControlloRischioConcentrazioneComplessi.getCumulatePtf(richiesta54.getPtfOld().getSaldi(), ii);
			// The kept portfolio is computed with 1.0 rather than ii; calcolaSoglieMigliorative
			// divides these entries by ii itself.
			double[] distMantengo = ControlloRischioConcentrazioneComplessi.getCumulatePtf(richiesta54.getPtfMantengo().getSaldi(), 1.0D);

			logger.debug("distrubuzione distOld: " + Arrays.toString(distOld));
			logger.debug("distrubuzione distMantengo: " + Arrays.toString(distMantengo));
			logger.debug("distrubuzione distSoglie: " + Arrays.toString(distSoglia));

			// Thresholds are replaced only for an inadequate portfolio; otherwise the plain
			// cumulative thresholds are used.
			distSoglia = calcolaSoglieMigliorative(distOld, distMantengo, distSoglia, ii);
			logger.debug("distrubuzione soglie migliorative: " + Arrays.toString(distSoglia));
		}

		List<ComplessitaTitoloI> listaClassiComplessita = ControlloRischioConcentrazioneComplessi.getListaComplessita();
		// Set before the loop and never changed, so getEsito returns 2 after any run.
		setEsito(2);
		for (TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio())
		{
			TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile) tit).cloneMe();
			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
			
			if (infoTitoloSelezionabile == null)
			{
				// keep the default maxAllocabile
				continue;
			}
			
			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
			String codiceTitolo = infoTitoloSelezionabile.getPrimoCodice();
			String secondoCodice = infoTitoloSelezionabile.getSecondoCodice();
			String codiceCatalogo = infoTitoloSelezionabile.getCodiceCatalogo();
			// Without catalogue parameters the cap stays 0, and the title gets only its kept
			// amount plus the rounding of zero.
			double ctvMaxTitolo =0;
			ParametriCatalogo pc = (ParametriCatalogo) GestoreSuitability.getInstance().getParametroCatalogo(codiceCatalogo);
			if(pc!=null)
			{
				String classeTitolo = pc.getComplessita();
				ctvMaxTitolo = iil;
				logger.debug("controllo su titolo: " + codiceCompleto+ " classeCompl: " + classeTitolo);
				// Stops before index 0, the cash position, so cash never limits a title; list
				// indexes must match the distribution array positions.
				for (int i = listaClassiComplessita.size() - 1; i > 0; i--)
				{
					ComplessitaTitoloI compl = listaClassiComplessita.get(i);

					// Codes are compared as integers; a non-numeric code throws
					// NumberFormatException.
					if (Integer.parseInt(compl.getCodice()) <= Integer.parseInt(classeTitolo))
					{
						double ctvCurr = ii; // spazio residuo per la classe in rappresentanza del titolo
						// A threshold of 1.0 means no limit, so ctvCurr keeps the full ii.
						if (!EngineUtils.areEqual(distSoglia[i], 1.0D))
						{
							// Example: ii 100000, threshold 0.30, current 0.25 gives 5000; current
							// 0.35 gives -10000, which is clamped to 0.
							BigDecimal spazio = BigDecimal.valueOf(distSoglia[i]).subtract(BigDecimal.valueOf(distTest[i]));
							ctvCurr = Math.max(BigDecimal.valueOf(ii).multiply(spazio).doubleValue(), 0);
						}
						if (ctvCurr < ctvMaxTitolo)
						{
							ctvMaxTitolo = ctvCurr;
						}
					}
				}
			}
			
	

			
			double ctvMaxTitoloArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);
			// Whatever the title already holds in the kept portfolio is added on top of the
			// rounded cap.
			double ctvInPtfMantengo = GestoreTitoli.getInstance().getCtvInPtfCodiceCatalogoCompleto(richiesta54.getPtfMantengo(), codiceTitolo, secondoCodice, codiceCompleto);
			titolo.setCtvMassimo(ctvInPtfMantengo + ctvMaxTitoloArrotondato);

			logger.debug("SIM_CONCENTRAZIONE_COMPLESSI " + titolo.getCodice() + " ctvMassimo: " + titolo.getCtvMassimo());
			titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);
		}

		return titoloMassimoAllocabileMap;
	}

	private boolean checkPtfAdeguatoPerConcCompl(double[] distTest, double[] distSoglia)
	{
		// The 1e-8 tolerance lets rounding noise above a threshold still count as adequate.
		for (int i = 1; i < distTest.length; i++) // posizione 0 cassa liquidità
		{
			if (distTest[i] > distSoglia[i] + 0.00000001D)
				return false;
		}

		return true;
	}

	/**
	 * 
	 * @param distOld
	 *            distribuzione ptf di partenza cumulata in base complessità (posizione 0 cassa liquidità)
	 * @param distMantengo
	 *            distribuzione ptf mantengo su base complessità (posizione 0 cassa liquidità)
	 * @param distSoglia
	 *            soglie cumulate per complessità
	 * @param ii
	 *            importo investibile
	 * @return soglie migliorative per ciascuna posizione
	 */
	public static double[] calcolaSoglieMigliorative(double[] distOld, double[] distMantengo, double[] distSoglia, double ii)
	{
		// distMantengo and distSoglia must be at least as long as distOld.
		double[] soglieMigl = new double[distOld.length];
		// Example: kept cash 10000 over ii 100000 gives alpha 0.1.
		double alpha = (distMantengo[0]/ ii); // cassa liberata/investibile
		// partendo dal fondo
		for (int i = distOld.length - 1; i >= 0; i--)
		{
			// Example: old 0.4, threshold 0.3, kept 20000, ii 100000, alpha 0.1 gives sogliaA 0.4
			// and sogliaB 0.2 + 0.9 × 0.3 = 0.47, so the threshold becomes 0.4. Each index uses
			// only its own entries, so the descending order does not change the result.
			double sogliaA = Math.max(distSoglia[i], distOld[i]);
			double sogliaB = (distMantengo[i] / ii) + (1 - alpha) * distSoglia[i];
			soglieMigl[i] = Math.min(sogliaA, sogliaB);
		}
		return soglieMigl;
	}


	@Override
	public String getCodice()
	{
		return SimulazioneConcentrazioneComplessi.codice;
	}

	@Override
	public int getEsito()
	{
		return esito;
	}
	
	public void setEsito(int esito)
	{
		this.esito = esito;
	}

}
