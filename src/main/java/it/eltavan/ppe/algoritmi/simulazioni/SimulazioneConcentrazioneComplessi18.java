/*
 * Computes the maximum allocable amount per title under cumulative concentration thresholds by
 * complexity class. The portfolio from determinaPtfSelezionatoConFittizio for the free investable
 * amount and thresholds from getEspCon are turned into cumulative shares with the investable
 * amount. When the portfolio exceeds a threshold at index 1 or above, thresholds are raised to the
 * kept portfolio's shares. Professional clients get the free investable amount for every title.
 * For other clients, an eligible title starts from that amount and is lowered by the room left in
 * each class it reaches. Results pass through the title's lot-minimum method into a new map keyed
 * by code.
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
import eltavan.riskEngine.ppe.model.InfoCritiche;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabileI;
import eltavan.riskEngine.ppe.supplier.GestorePortafogli;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.ComplessitaTitoloI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo18;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloRischioConcentrazioneComplessi18;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.utility.RiskEngineException;

public class SimulazioneConcentrazioneComplessi18 implements SimulazioneI {

	public final static String codice = "SIM_CONCENTRAZIONE_COMPLESSI_18";

	private final static Logger logger = Logger.getLogger(SimulazioneConcentrazioneComplessi18.class);	
	/**
	 * Starts at -1 and is set to 2 by eseguiSimulazione before the title loop, so it reads 2 even
	 * if the loop later throws.
	 */
	private int esito = -1;

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException {
		Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();
		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();
		// The client type is prefixed with "0", and this prefixed form is what
		// isClienteProfessionale receives.
		String tipoCliente = "0" + richiesta54.getParametriMifid().getTipologiaCliente();
		double ii = richiesta54.getParametriPicking().getImportoInvestibile();
		double iil = richiesta54.getImportoInvestibileLibero();
		PtfIsr ptfSelezionatoConFittizio = GestorePortafogli.determinaPtfSelezionatoConFittizio(iil, richiesta54.getPtfSelezionato());
		double[] distTest = ControlloRischioConcentrazioneComplessi18.getCumulatePtf(ptfSelezionatoConFittizio.getSaldi(), ii);
		double[] distSoglia = ControlloRischioConcentrazioneComplessi18.getSoglieCumulate(richiesta54.getParametriMifid().getEspCon(), ii);
		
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
			double[] distOld = ControlloRischioConcentrazioneComplessi18.getCumulatePtf(richiesta54.getPtfMantengo().getSaldi());
			logger.debug("distrubuzione distOld: " + Arrays.toString(distOld));
			distSoglia = aggiornaSoglieAdeguatezza(distOld, distSoglia);
			logger.debug("distrubuzione soglie aggiornate: " + Arrays.toString(distSoglia));
		}
		
		// List index i is also the index into distSoglia and distTest, so both arrays need as many
		// entries as there are classes.
		List<ComplessitaTitoloI> listaClassiComplessita = ControlloRischioConcentrazioneComplessi18.getListaComplessita();

		setEsito(2);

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
			// Professional clients skip the exclusion and blacklist checks too; the value set on
			// the clone here is replaced by the lot-minimum result below.
			if (RichiestaSuitability.isClienteProfessionale(tipoCliente)) {
				ctvMaxTitolo = iil;
				titolo.setCtvMassimo(ctvMaxTitolo);
				logger.debug("cliente professionale, skip simulazione");
			} else{
				if ((!richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto)) && (!blkLst)) {
					/*
					 * devo effettuare la simulazione solo se il titolo può rientrare nel portaglio in soscrizione
					 */
					ParametriCatalogo18 pc = (ParametriCatalogo18) GestoreSuitability.getInstance().getParametroCatalogo(codiceCatalogo);

					if (pc != null) {
						String classeTitolo = pc.getComplessita();
						ctvMaxTitolo = iil;
						logger.debug("controllo su titolo: " + codiceCompleto + " classeCompl: " + classeTitolo);
						
						/*
						 * il ciclo esclude la classe 0
						 */
						for (int i = listaClassiComplessita.size() - 1; i > 0; i--) {
							// Keeps the smallest room among classes whose numeric code is at most
							// the title's class. A non-numeric code makes parseInt throw
							// NumberFormatException.
							ComplessitaTitoloI compl = listaClassiComplessita.get(i);
							int classeTitoloI = Integer.parseInt(classeTitolo);
							if (Integer.parseInt(compl.getCodice()) <= classeTitoloI) {
								double ctvCurr = ii;
								// A threshold equal to 1.0 leaves ctvCurr at ii. Otherwise, with
								// ii 200000, threshold 0.25 and test share 0.10,
								// BigDecimal.valueOf yields an exact room of 0.15 and ctvCurr
								// 30000. A share above the threshold gives a negative product,
								// which is clamped to 0.
								if (!EngineUtils.areEqual(distSoglia[i], 1.0)) {
									BigDecimal spazio = BigDecimal.valueOf(distSoglia[i]).subtract(BigDecimal.valueOf(distTest[i]));
									ctvCurr = Math.max(BigDecimal.valueOf(ii).multiply(spazio).doubleValue(), 0.0);
								}
								if (ctvCurr < ctvMaxTitolo)
									ctvMaxTitolo = ctvCurr;
							}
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
