/*
 * Computes, for each title in a request's domain, the largest amount that can be allocated to it
 * while keeping the portfolio's market-risk measure within limits. The amount is returned as
 * clones of the domain titles, keyed by title code. Each title is first tested with its minimum
 * lot plus a placeholder title holding the rest of the free amount. If that mix is within the
 * client threshold times a tolerance, a closed-form linear formula gives the cap. Otherwise, if
 * the bank network enables the improving mode, the cap is solved against the old portfolio's
 * value. The shared esito field records which path ran.
 */
package it.eltavan.ppe.algoritmi.simulazioni;

import it.eltavan.utility.engines.EngineUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.isr.model.SaldoIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabileI;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.var.IParametriCalcolo;
import eltavan.riskEngine.var.supplier.SupplierVar;
import eltavan.utility.RiskEngineException;

/**
 * Classe che gestisece le regole di rischio mercato per la Simulazione SIM_RISCHIO_MKT_52 
 *
 */
public class SimulazioneRischioMercato52 extends SimulazioneRischioMercatoAbstract
implements SimulazioneI {

	private static final Logger logger = Logger.getLogger(SimulazioneRischioMercato52.class);
	/**
	 * Reset to 2 at the start of each simulation and then set to 0 or 1 by titles inside the loop;
	 * one field serves all titles, so afterwards it holds whatever the last title to change it
	 * set, or 2 if none did.
	 */
	private int esito = -1;
	public static final String codice = "SIM_RISCHIO_MKT_52";

	@Override
	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException {
		Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();

		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();
		PtfIsr ptfSelezionato = richiesta54.getPtfSelezionato();
		double ctvPtfSelezionato = GestorePortafogliSE.getCtvPtf(ptfSelezionato);
		double importoInvestibile = richiesta54.getParametriPicking().getImportoInvestibile();
		double importoInvestibileLibero = richiesta54.getImportoInvestibileLibero();
		double kVarpPtfSelezionato = calcolaKVarpPtf(ptfSelezionato, richiesta54.getParametriCalcolo());
		// The threshold is scaled by 100, and this scaled value is what every comparison and
		// formula below uses.
		double sogliaRischioMktCliente = getSogliaRischioMercato(richiesta54) * 100.0;
		double kVarpTitoloFittizio = calcolaKVarpTitolo(GestoreTitoli.getInstance().getIsin(PPEVariablesI.ISIN_FITTIZIO.getValue()), richiesta54.getParametriCalcolo());
		double sogliaTolleranza = PPEVariablesI.SOGLIA_TOLLERANZA_SIM_RISCHIO_MERCATO_9.doubleValue();
		
		// esito di partenza, aggiornato durante il ciclo sui titoli
		setEsito(2);
		// determino il ctvMax per ognuno dei titoli nel dominio
		for (TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio()) {
			// il cloneMe evita di modificare il titolo originale del dominio
			TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile)tit).cloneMe();

			// Domain titles with no selection info are skipped, so they get no entry in the
			// returned map.
			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
			if (infoTitoloSelezionabile == null) {
				continue;
			}

			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
			String codiceIsin = infoTitoloSelezionabile.getCodiceIsin();
			double ctvMaxTitolo = 0;
			// Excluded titles still reach the rounding step and are put in the map, with a cap
			// derived from 0.
			if (richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto)) {
				titolo.setCtvMassimo(ctvMaxTitolo);
			}
			else {
				double kVarpTitolo = calcolaKVarpTitolo(codiceIsin, richiesta54.getParametriCalcolo());
				double lottoMinimo = infoTitoloSelezionabile.getLottoMinimoPerSimulazioni();
				// The placeholder holds what is left of the free amount after the minimum lot,
				// floored at 0; e.g. free 400 and lot 50 gives 350.
				double ctvTitoloFittizio = Math.max(0, importoInvestibileLibero - lottoMinimo);
				// se e' rispettato il six sigma si procede con l'allocazione del lotto minimo
				if ((ctvPtfSelezionato / importoInvestibile) * kVarpPtfSelezionato +
					(lottoMinimo / importoInvestibile) * kVarpTitolo +
					(ctvTitoloFittizio / importoInvestibile) * kVarpTitoloFittizio
					<= sogliaRischioMktCliente * sogliaTolleranza) {
					setEsito(0);
					ctvMaxTitolo = importoInvestibileLibero;
					// A title kVarp of 0, which includes a title with no market data, or one not
					// above the placeholder's leaves the formula without a positive denominator,
					// so the whole free amount stays the cap.
					if (EngineUtils.areEqual(kVarpTitolo, 0D) || (kVarpTitolo - kVarpTitoloFittizio) <= 0.0D) {
						// kVarpTitolo = kVarpTitoloFittizio va a 0 al denominatore
					}
					else {
						// ctv massimo del titolo che mantiene il kvarp del ptf entro la soglia con tolleranza
						double x = (importoInvestibile * (sogliaRischioMktCliente * sogliaTolleranza - kVarpTitoloFittizio)
								    - ctvPtfSelezionato * (kVarpPtfSelezionato - kVarpTitoloFittizio))
								    / (kVarpTitolo - kVarpTitoloFittizio);
						// The solved amount is clamped to the range from 0 to the free amount;
						// with a free amount of 400 the 244.44 above is kept.
						ctvMaxTitolo = Math.min(Math.max(0, x), importoInvestibileLibero);
					}
				}
				else {
					// Read per title from the suitability parameters of the request's bank
					// network; when it is disabled, the cap stays 0 and esito is not changed.
					boolean migliorativaAbilitata = ((ParametriSuitability)GestoreSuitability.getInstance().getParametri(richiesta54.getParametriPicking().getBancaRete()))
											.getParametroControllo("RMMIGL_52").isMigliorativoAbilitato();
					if (migliorativaAbilitata) {
						setEsito(1);
						if (EngineUtils.areEqual(kVarpTitolo, 0D) || (kVarpTitolo - kVarpTitoloFittizio) <= 0.0D) {
							ctvMaxTitolo = importoInvestibileLibero;
						}
						else {
							// In improving mode, a title whose own kVarp exceeds the scaled
							// threshold keeps a cap of 0.
							if (kVarpTitolo <= sogliaRischioMktCliente) {
		                        // ctv massimo del titolo che non peggiora il kvarp del ptf di partenza
		    					PtfIsr ptfOld = richiesta54.getPtfOld();
		    					double kVarpPtfOld = calcolaKVarpPtf(ptfOld, richiesta54.getParametriCalcolo());
		    					// Same linear formula, but the target is the old portfolio's
		    					// kVarp, so the cap is the amount that leaves the mix no worse
		    					// than before.
		    					double x = (importoInvestibile * (kVarpPtfOld - kVarpTitoloFittizio)
								             - ctvPtfSelezionato * (kVarpPtfSelezionato - kVarpTitoloFittizio))
								             / (kVarpTitolo - kVarpTitoloFittizio);
		    					ctvMaxTitolo = Math.min(Math.max(0, x), importoInvestibileLibero);
							}
						}
					}
				}
			}

			// The raw cap is turned into an amount that respects the title's minimum lots before
			// it is stored.
			double ctvMaxTitoloArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);
			double ctvMantengoPerRisposta = 0D;

			titolo.setCtvMassimo(ctvMantengoPerRisposta + ctvMaxTitoloArrotondato);
			logger.debug("SIM_RISCHIO_MKT_52 " + titolo.getCodice() + " ctvMassimo: " + titolo.getCtvMassimo());
			titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);
		}

		return titoloMassimoAllocabileMap;
	}

	private double calcolaKVarpPtf(PtfIsr ptfSelezionato, IParametriCalcolo param) {
		return calcolaVarpPtf(ptfSelezionato, param);
	}

	private double calcolaVarpPtf(PtfIsr ptf, IParametriCalcolo param) {
		SupplierVar supplierVar = new SupplierVar();
		// processaPtfVar fills the measures of the passed portfolio itself, and varp is then read
		// back from it.
		supplierVar.processaPtfVar(ptf, param);
		return ptf.getMisure().getVarp();
	}

	private double calcolaKVarpTitolo(String codiceTitolo, IParametriCalcolo param) {
		return calcolaVarpTitolo(codiceTitolo, param);
	}

	private double calcolaVarpTitolo(String codiceTitolo, IParametriCalcolo param) {
		SaldoIsr saldo = new SaldoIsr();
		saldo.setCodice(codiceTitolo);
		saldo.trovaTitolo();
		saldo.calcolaMisureRischio(param);
		// Without a found title or its measures this returns 0, which sends the title down the
		// full-free-amount branches in eseguiSimulazione.
		if (saldo.getTitolo() != null && saldo.getTitolo().getMisure() != null) {
			return saldo.getTitolo().getMisure().getVarp();
		}
		else {
			return 0D;
		}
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
