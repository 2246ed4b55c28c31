package it.eltavan.ppe.algoritmi.simulazioni;

import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;
import it.eltavan.utility.engines.EngineUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.isr.model.SaldoIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.InfoCritiche;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabileI;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloRischioMercato21;
import eltavan.riskEngine.var.IParametriCalcolo;
import eltavan.riskEngine.var.supplier.SupplierVar;
import eltavan.utility.RiskEngineException;

/**
 * Classe che gestisece le regole di rischio mercato per la Simulazione SIM_RISCHIO_MKT_21 
 *
 */

public class SimulazioneRischioMercato21 extends SimulazioneRischioMercatoAbstract implements SimulazioneI{
	private static final Logger logger = Logger.getLogger(SimulazioneRischioMercato21.class);
	/**
	 * Starts at -1, is set to 2 at the start of each run, and each title may overwrite it with 0
	 * or 1, so the last title decides the value read afterwards.
	 */
	private int esito = -1;

	public static final String codice = "SIM_RISCHIO_MKT_21";

	@Override
	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException {
		Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();

		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();
		PtfIsr ptfSelezionato = richiesta54.getPtfSelezionato();
		double ctvPtfSelezionato = GestorePortafogliSE.getCtvPtf(ptfSelezionato);
		double importoInvestibile = richiesta54.getParametriPicking().getImportoInvestibile();
		double importoInvestibileLibero = richiesta54.getImportoInvestibileLibero();
		double varpPtfSelezionato = calcolaVarpPtf(ptfSelezionato, richiesta54.getParametriCalcolo());
		double sogliaRischioMktCliente = getSogliaRischioMercato(richiesta54);
		// Computed once per request and reused for every title; the dummy absorbs the free amount
		// not placed on the title.
		double varpTitoloFittizio = calcolaVarpTitolo(GestoreTitoli.getInstance().getIsin(PPEVariablesI.ISIN_FITTIZIO.getValue()), richiesta54.getParametriCalcolo());
		double sogliaTolleranza = PPEVariablesI.SOGLIA_TOLLERANZA_SIM_RISCHIO_MERCATO_13.doubleValue();
		
		logger.debug("Valore soglia tolleranza RM: " + sogliaTolleranza);
		PtfIsr ptfOld = richiesta54.getPtfOld();
		double varpPtfOld = calcolaVarpPtf(ptfOld, richiesta54.getParametriCalcolo());
		logger.debug("varpPtfOld: " + varpPtfOld);
		
		// esito di partenza, aggiornato durante il ciclo sui titoli
		setEsito(2);

		// determino il ctvMax per ognuno dei titoli nel dominio
		for (TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio()) {

			// il cloneMe evita di modificare il titolo originale del dominio
			TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile)tit).cloneMe();

			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
			// Titles with no selectable info are left out of the result map entirely.
			if (infoTitoloSelezionabile == null) {
				continue;
			}
			
			//Prendo le info del titolo
			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
			String codiceIsin = infoTitoloSelezionabile.getCodiceIsin();
			InfoCritiche ic = infoTitoloSelezionabile.getInfoCritiche();
			// A title without InfoCritiche is treated as blacklisted and gets 0.
			boolean blkLst = (ic == null || ic.isTitoloInBlackList());

			double ctvMaxTitolo = 0;
			
			//Se il titolo è nella lista dei titoli da escludere  oppure è in BlackList l'ammontare da assegnare è pari a 0
			if (richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto) || blkLst) {
				// ctvMaxTitolo stays 0 and still goes through the lot rounding below, which sets
				// the final value.
				titolo.setCtvMassimo(ctvMaxTitolo);
			} else {
				if (richiesta54.isAppropriatezza()) {
					//In caso di check di appropriatezza l'ammontare da assegnare al titolo è pari all'investibile libero
					ctvMaxTitolo = importoInvestibileLibero;
				} else {
					boolean migl = false;
					// The check below weights each varp by its share of importoInvestibile. For
					// example, with ctvPtf 80000, importoInvestibile 100000, lot 1000 and free
					// 20000, the dummy gets 19000 and the weights are 0.8, 0.01 and 0.19.
					double soglia= 0.0;
					//Calcolo il varp del titolo
					double varpTitolo = calcolaVarpTitolo(codiceIsin, richiesta54.getParametriCalcolo());

					//Calcolo l'ammontare minimo di titolo
					double lottoMinimo = infoTitoloSelezionabile.getLottoMinimoPerSimulazioni();

					//Si calcola l'ammontare da allocare sul titolo fittizio
					double ctvTitoloFittizio = Math.max(0, importoInvestibileLibero - lottoMinimo);

					// Se é rispettato il six sigma si procede con l'allocazione del lotto minimo
					if ((ctvPtfSelezionato / importoInvestibile) * varpPtfSelezionato
							+ (lottoMinimo / importoInvestibile) * varpTitolo
							+ (ctvTitoloFittizio / importoInvestibile) * varpTitoloFittizio <= sogliaRischioMktCliente * sogliaTolleranza) {

						setEsito(0);
						soglia= sogliaRischioMktCliente;
					} else {

						boolean migliorativaAbilitata = ((ParametriSuitability) GestoreSuitability.getInstance()
								.getParametri(richiesta54.getParametriPicking().getBancaRete()))
								.getParametroControllo("RMMIGL_21")
								.isMigliorativoAbilitato();

						if (migliorativaAbilitata) {
							setEsito(1);
							migl= true;
							// In migliorativa mode the theoretical portfolio must not exceed the
							// varp of the old portfolio. If the check fails and migliorativa is
							// disabled, the search runs against a threshold of 0 with migl false.
							soglia= varpPtfOld;
						} 
					}
					//in ogni caso si effettua il calcolo iterativo
					ctvMaxTitolo = detCtvMaxIter(richiesta54, codiceCompleto, migl, varpTitolo, varpTitoloFittizio,soglia);
				}
			}

			double ctvMaxTitoloArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);
			double ctvMantengoPerRisposta = 0D;

			titolo.setCtvMassimo(ctvMantengoPerRisposta + ctvMaxTitoloArrotondato);
			logger.debug("SIM_RISCHIO_MKT_21 " + titolo.getCodice() + " ctvMassimo: " + titolo.getCtvMassimo());
			titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);
		}

		return titoloMassimoAllocabileMap;
	}

	/**
	 * Determina il ctv massimo allocabile sul titolo con un algoritmo iterativo
	 * in base alla modalità migliorativa/non migliorativa.
	 * @param richiesta54 - richiesta di massimo allocabile per dominio
	 * @param sogliaRischioMktCliente - soglia di varp che il ptf teorico deve rispettare
	 * @return ctv massimo allocabile sul titolo
	 */
	private double detCtvMaxIter(Richiesta54 richiesta54, String codiceTitolo, boolean migliorativa, double varpTitolo, double varpTitoloFittizio, double sogliaRischioMktCliente) {
		double importoInvestibileLibero = richiesta54.getImportoInvestibileLibero();
		String codiceFittizio = PPEVariablesI.ISIN_FITTIZIO.getValue();

		// Start value is what gets returned when no search runs: the whole free amount in normal
		// mode, 0 in migliorativa mode.
		double ctvMaxTitolo = migliorativa ? 0.0 :  importoInvestibileLibero ;
		double sogliaRischioParam = getSogliaRischioMercato(richiesta54);
		
		// Compares against the client's parameter threshold, not the soglia argument, which in
		// migliorativa mode holds the old portfolio's varp.
		if (migliorativa && varpTitolo > sogliaRischioParam) {
			logger.debug("Titolo fuori soglia in migl, ctvMaxTitolo=0");
			return ctvMaxTitolo;
		}

		// Non-migliorativa mode searches only when the title's varp is non-zero and strictly above
		// the dummy's. Otherwise the initial importoInvestibileLibero is returned. Migliorativa
		// mode always enters here once it has passed the check above.
		if ((!migliorativa && !EngineUtils.areEqual(varpTitolo, 0D) && ((varpTitolo - varpTitoloFittizio) > 0)) || migliorativa) {
			if (migliorativa && (EngineUtils.areEqual(varpTitolo, 0D) || ((varpTitolo - varpTitoloFittizio) <= 0))) {
				//Nel caso di allocazione al max in modo migliorativo il ctvMax coincide con il max investibile libero
				ctvMaxTitolo = importoInvestibileLibero;
			} else {
				//se il ptf teorico ottenuto portandoci a max le posizioni non soddisfa il rischio mercato mi posso spostare solo da lì
				PtfIsr ptfSelezionato = richiesta54.getPtfSelezionato();
				// Tries the extreme first: the whole free amount on the title and nothing on the
				// dummy. If that passes, the bisection is skipped.
				if (checkPtf(richiesta54, detPtfTeorico(
						ptfSelezionato, codiceTitolo, codiceFittizio, importoInvestibileLibero, 0D), sogliaRischioMktCliente)) {
					//Se tutto soddisfano il si6sigma presento come massimo allocabile l'importo investibile libero 
					logger.debug("Tentativo riuscito con ctv uguale a importo investibile libero: " + importoInvestibileLibero + " per titolo: " + codiceTitolo);
					ctvMaxTitolo = importoInvestibileLibero;
				} else {
					// INIZIO BISEZIONE
					double ctvMaxTitoloMin = 0;

					//imposto il numero di iter da fare
					int maxIter = PPEVariablesI.MAX_ITER_BISEZ_SIM_RM.intValue();

					// imposto il ctv minimo possibile
					double ctvMin = ctvMaxTitoloMin;

					// imposto il ctv massimo possibile
					double ctvMax = importoInvestibileLibero;
					// Stays 0 if no midpoint passes, so a title that fails even at the smallest
					// tested amount gets 0. Only passing midpoints are stored, so the result never
					// exceeds a value checkPtf accepted.
					double ctvTitOK = 0D;
					// bisezione sull'intervallo [ctvMin, ctvMax] per maxIter passi
					for (int i = 0; i < maxIter; i++) {
						// splittiamo a metà
						double ctvTit = (ctvMin + ctvMax) / 2D;
						// The dummy takes whatever the title does not, so title plus dummy always
						// equals the free amount.
						double ctvFit = Math.max(importoInvestibileLibero - ctvTit, 0D);
						// simuliamlo il ptf teorico
						PtfIsr ptfTeorico = detPtfTeorico(ptfSelezionato, codiceTitolo, codiceFittizio, ctvTit, ctvFit);
						// Controlla se il soddisfa le regole
						if ( checkPtf(richiesta54, ptfTeorico, sogliaRischioMktCliente)) {
							//Se il titolo rispetta il sis sigma incremento il ctvMin dell'importo testato
							logger.debug("Tentativo riuscito con ctv : " + ctvTit + " per titolo: " + codiceTitolo);
							// ctvMin only ever holds a passing amount (or 0) and ctvMax a failing
							// one (or the free amount). After maxIter halvings the gap is
							// importoInvestibileLibero / 2^maxIter, e.g. 10000 / 2^10 ≈ 9.77.
							ctvMin = ctvTit;
							ctvTitOK =ctvTit;
						} else {
							//Se il titolo non rispetta il sis sigma il ctv massimo diventa l'importo testato
							logger.debug("Tentativo non riuscito con ctv : " + ctvTit + " per titolo: " + codiceTitolo);
							ctvMax = ctvTit;
						}
					}

					ctvMaxTitolo = Math.max(ctvTitOK, ctvMaxTitoloMin);
				}
			}
		}
		return ctvMaxTitolo;
	}

	/**
	 * A varp exactly equal to the threshold passes.
	 */
	private boolean checkPtf(Richiesta54 richiesta54, PtfIsr ptf, double soglia) {
		double varP = calcolaVarpPtf(ptf, richiesta54.getParametriCalcolo());
		logger.debug("varP ptf teorico: " + varP);
		return varP <= soglia;

	}

	/**
	 * Returns null if any input is null. Saldi are cloned, so the selected portfolio is not
	 * modified. The title's amount is added to a matching saldo by case-insensitive code or
	 * appended as a new one. The dummy is appended only when its amount is above 0.
	 */
	private PtfIsr detPtfTeorico(PtfIsr ptfSelezionato, String codiceTitolo, String codiceFittizio, double ctvTitolo, double ctvFittizio) {

		if (ptfSelezionato == null || codiceTitolo == null || codiceFittizio == null) {
			return null;
		}
		PtfIsr ptfTeorico = new PtfIsr();
		boolean titTrovato = false;
		boolean titFitTrovato = false; 
		// creo il portafoglio teorico a partire da quello selezioato 
		for (Iterator i = ptfSelezionato.getSaldi().iterator(); i.hasNext() ;) {
			SaldoSuitability s = (SaldoSuitability) i.next();
			SaldoSuitability newS = (SaldoSuitability) s.clone();
			if (s.getCodiceCompleto().equalsIgnoreCase(codiceTitolo)) {
				titTrovato = true;
				double newCtv = s.getCtv() + ctvTitolo;
				newS.setCtv(newCtv);
			}
			newS.trovaTitolo();
			ptfTeorico.add(newS);
		}

		if (!titTrovato) {
			double vr = GestoreTitoliAbstract.getInstance().getVR(codiceTitolo, ctvTitolo, 0);
			SaldoSuitability s = new SaldoSuitability(codiceTitolo, ctvTitolo, 0, vr, null, null);
			s.trovaTitolo();
			ptfTeorico.add(s);
		}
		
		
		if (!titFitTrovato && ctvFittizio > 0.0) {
			
			double vr = GestoreTitoliAbstract.getInstance().getVR(codiceFittizio, ctvFittizio, 0);
			SaldoSuitability s = new SaldoSuitability(codiceFittizio, ctvFittizio, 0, vr, null, null);
			s.trovaTitolo();
			ptfTeorico.add(s);
		}


		return ptfTeorico;
	}


	@Override
	protected double getSogliaRischioMercato(RichiestaSuitability richiesta) {
		ControlloRischioMercato21 cr = new ControlloRischioMercato21();
		return cr.getSogliaRischioMercato(richiesta);
	}

	/**
	 * The varp is read from the portfolio after processaPtfVar, so the measures are stored on the
	 * portfolio passed in.
	 */
	private double calcolaVarpPtf(PtfIsr ptf, IParametriCalcolo param) {
		SupplierVar supplierVar = new SupplierVar();
		supplierVar.processaPtfVar(ptf, param);
		return ptf.getMisure().getVarp();
	}

	private double calcolaVarpTitolo(String codiceTitolo, IParametriCalcolo param) {
		SaldoIsr saldo = new SaldoIsr();
		saldo.setCodice(codiceTitolo);
		saldo.trovaTitolo();
		saldo.calcolaMisureRischio(param);
		if (saldo.getTitolo() != null && saldo.getTitolo().getMisure() != null) {
			return saldo.getTitolo().getMisure().getVarp();
		}
		//in caso in cui non ci siano dati di mercato differenziali per il titolo considero il suo
		//kVarp come 0
		else {
			// A title priced at 0 varp then counts as never raising risk, and detCtvMaxIter gives
			// it the whole free amount in normal mode.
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
