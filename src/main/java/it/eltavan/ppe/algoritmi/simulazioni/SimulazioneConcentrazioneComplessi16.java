/*
 * Computes the maximum allocable amount per title under the complex-title concentration limit,
 * checked at a single index. The portfolio from determinaPtfSelezionatoConFittizio for the free
 * investable amount is turned into cumulative shares and compared with thresholds from the
 * client's risk parameter. If it exceeds any of them, each threshold is raised to the kept
 * portfolio's share. Clients that CheckGestione16 marks as professional under either code get the
 * free investable amount for every title. Otherwise only complex, eligible titles are capped by
 * the room at index 1. Every value passes through the title's lot-minimum method into a new map
 * keyed by title code.
 */
package it.eltavan.ppe.algoritmi.simulazioni;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.model.InfoCritiche;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabileI;
import eltavan.riskEngine.ppe.supplier.GestorePortafogli;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo16;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.check.impl.CheckGestione16;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloRischioConcentrazioneComplessi16;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.utility.RiskEngineException;

public class SimulazioneConcentrazioneComplessi16 implements SimulazioneI {

	public final static String codice = "SIM_CONCENTRAZIONE_COMPLESSI_16";

	private final static Logger logger = Logger.getLogger(SimulazioneConcentrazioneComplessi16.class);	
	/**
	 * Starts at -1 and is set to 2 by eseguiSimulazione before the title loop, so it reads 2 even
	 * if the loop later throws.
	 */
	private int esito = -1;
    
	@Override
	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException {
		Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();
		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();
		double ii = richiesta54.getParametriPicking().getImportoInvestibile();
		double iil = richiesta54.getImportoInvestibileLibero();
		PtfIsr ptfSelezionatoConFittizio = GestorePortafogli.determinaPtfSelezionatoConFittizio(iil, richiesta54.getPtfSelezionato());
		double[] distTest = ControlloRischioConcentrazioneComplessi16.getCumulatePtf(ptfSelezionatoConFittizio.getSaldi(), ii);
		double[] distSoglia = ControlloRischioConcentrazioneComplessi16.getSoglieCumulate(richiesta54.getParametriMifid().getRischio(), ii);
		
		// se ptf non adeguato aggiorno soglie distSoglia con valori pari a radd ptf old, distSoglia(i)=radd(i) se radd(i)>distSoglia(i)
		boolean ptfTestAdeguato = checkPtfAdeguatoPerConcCompl(distTest, distSoglia);

		// Guarded so the walk over every balance is skipped unless debug logging is on.
		if (logger.isDebugEnabled()) {
			logger.debug("Ptf ptfSelezionatoConFittizio: ");
			Iterator<Saldo> iterator = ptfSelezionatoConFittizio.getSaldi().iterator();
			while (iterator.hasNext()) {
				SaldoSuitability s = (SaldoSuitability) iterator.next();
				logger.debug(s.getCodiceCompleto() + ": ctv=" + s.getCtv() + ", qta=" + s.getQuantita() + ", vr=" + s.getValoreRichiesta() + ", vesp=" + s.getValoreEsp() + ", vpv=" + s.getValorePv());
			}
			logger.debug("distrubuzione ptfSelezionato: " + Arrays.toString(distTest));
			logger.debug("distrubuzione soglie: " + Arrays.toString(distSoglia));
			logger.debug("ptfTestAdeguato: " + ptfTestAdeguato);
		}

		if (!ptfTestAdeguato) {
			// The kept portfolio's shares come from the overload without ii. Once thresholds are
			// raised to them, room is measured against the higher of the two levels.
			double[] distOld = ControlloRischioConcentrazioneComplessi16.getCumulatePtf(richiesta54.getPtfMantengo().getSaldi());
			logger.debug("distrubuzione distOld: " + Arrays.toString(distOld));
			distSoglia = aggiornaSoglieAdeguatezza(distOld, distSoglia);
			logger.debug("distrubuzione soglie aggiornate: " + Arrays.toString(distSoglia));
		}

		setEsito(2);

		// Every title in this run is measured against the same thresholds fixed above, raised or
		// not.
		for (TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio()) {
			/*
			 * Effettuo la simulazione per ogni titolo selezionabile
			 */
			TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile) tit).cloneMe();
			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
			if (infoTitoloSelezionabile == null)
				continue;
			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
			String codiceCatalogo = infoTitoloSelezionabile.getCodiceCatalogo();
			InfoCritiche ic = infoTitoloSelezionabile.getInfoCritiche();
			boolean blkLst = ic == null || ic.isTitoloInBlackList();
			
			double ctvMaxTitolo = 0.0;
			// Either management code makes the title skip all checks, exclusion and blacklist
			// included, and get the free investable amount.
			if ((new CheckGestione16("SKIPALL").isGestioneProfessionale(richiesta54)) || (new CheckGestione16("SKIPESPCONCONC").isGestioneProfessionale(richiesta54))) {
				ctvMaxTitolo = richiesta54.getImportoInvestibileLibero();
				logger.debug("cliente professionale, skip simulazione");				
			} else {
				if ((!richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto)) && (!blkLst)) {
					/*
					 * devo effettuare la simulazione solo se il titolo può rientrare nel portaglio in soscrizione
					 */
					ParametriCatalogo16 pc = (ParametriCatalogo16) GestoreSuitability.getInstance().getParametroCatalogo(codiceCatalogo);

					if (pc != null) {
						ctvMaxTitolo = iil;						
						// Non-complex eligible titles stay at iil; only complex ones are capped.
						boolean isTitoloComplesso = ControlloRischioConcentrazioneComplessi16.isTitoloComplesso(pc);						
						logger.debug("controllo su titolo: " + codiceCompleto + " complesso: " + isTitoloComplesso);
						if (isTitoloComplesso) {
							// Plain double arithmetic. distSoglia and distTest need at least two
							// entries. Example: threshold 0.25, test 0.10 and ii 200000 give
							// 30000, when iil is at least that. A negative space is clamped to 0.
							ctvMaxTitolo = Math.min(ctvMaxTitolo, Math.max(ii * (distSoglia[1] - distTest[1]), 0.0));
						}
					}
				} else {
					titolo.setCtvMassimo(ctvMaxTitolo);
				}
			}
			logger.debug("ctvMaxTitolo " + titolo.getCodice() + " non arrotondato: " + ctvMaxTitolo);
			// Every path, the zero cases included, ends here, and this result replaces any maximum
			// set on the clone earlier.
			double ctvMaxTitoloArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);
			double ctvMantengoPerRisposta = 0.0;
			titolo.setCtvMassimo(ctvMantengoPerRisposta + ctvMaxTitoloArrotondato);
			logger.debug("ctvMaxTitolo " + titolo.getCodice() + " arrotondato: " + titolo.getCtvMassimo());

			titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);
		}

		return titoloMassimoAllocabileMap;
	}

	/**
	 * Verifica che la distribuzione cumulata del ptf non superi le soglie (dalla classe 1 in poi).
	 */
	private boolean checkPtfAdeguatoPerConcCompl(double[] distTest, double[] distSoglia) {
		// Index 0 is skipped, and distSoglia must be at least as long as distTest. Thanks to the
		// 1e-08 margin, a share of 0.3000000001 against a threshold of 0.3 still passes.
		for (int i = 1; i < distTest.length; i++) {
			// confronto con tolleranza numerica
			if (distTest[i] > distSoglia[i] + 1e-08) { 
				return false;
			}
		}
		return true;
	}

	/**
	 * Restituisce, per ogni classe, il massimo tra distribuzione del ptf old e soglia.
	 */
	private double[] aggiornaSoglieAdeguatezza(double[] distOld, double[] distSoglia) {
		// Length follows distOld, so distSoglia needs at least that many entries. Example: old
		// [1.0, 0.40] and thresholds [1.0, 0.30] give [1.0, 0.40].
		double[] soglieAgg = new double[distOld.length];
		for (int i = 0; i < distOld.length; i++) {
			if (distOld[i] > distSoglia[i]) {
				soglieAgg[i] = distOld[i];
			} else {
				soglieAgg[i] = distSoglia[i];
			}
		}

		return soglieAgg;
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
