package it.eltavan.ppe.algoritmi.simulazioni;

import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;
import it.eltavan.utility.CodeUtility;
import it.eltavan.utility.engines.EngineUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.isr.model.SaldoIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabileI;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriCatalogoSuitabilityI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo12;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloRischioMercato12;
import eltavan.riskEngine.var.IParametriCalcolo;
import eltavan.riskEngine.var.dataObject.Misure;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.riskEngine.var.supplier.SupplierVar;
import eltavan.utility.RiskEngineException;

/**
 * Simulazione applicata ai controlli di Rischio di Mercato per consulenza
 * integrata 1.2.
 * Costruisce una mappa contenente i {@link TitoloMassimoAllocabile} di
 * {@link Richiesta54#getListaTitoliMassimoAllocabileDominio()} con associato il
 * {@code ctvMassimo}, ovvero il controvalore massimo investibile sul titolo rispettando i controlli.
 *
 * Per ogni titolo viene effettuato un primo controllo sul solo lotto minimo, con la soglia di tolleranza.
 * Se passa, il ctv massimo viene cercato rispetto alla soglia di rischio mercato del cliente;
 * altrimenti, se la migliorativita' e' abilitata, rispetto al VaRP del portafoglio di partenza.
 *
 * Gli esiti sono i seguenti:
 * <ul>
 * <li>0 = primo controllo di rischio superato
 * <li>1 = primo controllo fallito, utilizzata la migliorativita'
 * <li>2 = valore iniziale
 * </ul>
 */
public class SimulazioneRischioMercato12 extends SimulazioneRischioMercatoAbstract
		implements SimulazioneI {
	private static final Logger logger = Logger.getLogger(SimulazioneRischioMercato12.class);

	/**
	 * Stays -1 until eseguiSimulazione has run.
	 */
	private int esito = -1;
	
	public static final String codice = "SIM_RISCHIO_MKT_12";

	@Override
	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException {
		// La mappa da restituire
		Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();

		// Richiesta
		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();
		
		// Ptf selezionato
		PtfIsr ptfSelezionato = richiesta54.getPtfSelezionato();
		
		// Ctv Ptf selezionato
		double ctvPtfSelezionato = GestorePortafogliSE.getCtvPtf(ptfSelezionato);
		
		// ----------------------------------------
		// Importo investibile libero
		double ii = richiesta54.getParametriPicking().getImportoInvestibile();
		
		// ----------------------------------------
		// anche il controvalore investibile minimo euro ha la sua importanza
		double corrEuro = PPEVariablesI.CORREZIONE_II_MAX_INV_EURO.doubleValue();
		
		// ----------------------------------------
		// Calcolo del VaRP del ptf selezionato
		double varpPtfSelezionato = calcolaVarpPtf(ptfSelezionato, richiesta54.getParametriCalcolo());
		
		// ----------------------------------------
		// Determinazione della soglia di rischio mercato relativa al cliente
		double sogliaRischioMktCliente = getSogliaRischioMercato(richiesta54);
		logger.debug("sogliaRischioMkt: " + sogliaRischioMktCliente);

		// Parametri simulazione
		// 1) Valore soglia di tolleranza
		double sogliaTolleranza = PPEVariablesI.SOGLIA_TOLLERANZA_SIM_RISCHIO_MERCATO_12.doubleValue();
		logger.debug("Valore soglia tolleranza RM: " + sogliaTolleranza);
		
		// ----------------------------------------
		// Ptf di partenza
		PtfIsr ptfOld = richiesta54.getPtfOld();
		
		// Calcolo del rischio di mercato del portafoglio di partenza
		double varpPtfOld = calcolaVarpPtf(ptfOld, richiesta54.getParametriCalcolo());
		logger.debug("varpPtfOld: " + varpPtfOld);
		
		// Reset on every run. After the loop it holds the outcome of the last title that reached
		// step 1, or 2 if none did.
		setEsito(2);
		
		// migliorativa abilitata?
		boolean miglAb = ((ParametriSuitability) GestoreSuitability.getInstance().getParametri(
				richiesta54.getParametriPicking().getBancaRete())).getParametroControllo(
				"RMMIGL_12").isMigliorativoAbilitato();
		
		
		// Ciclo sulla lista dei titoliMassimoAllocabiliRischioDominio per determinare i ctv massimi
		for (TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio()) {
			// The map receives a copy, so changes to its ctv do not touch the request's list
			// entry.
			TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile) tit).cloneMe();
			
			// Info Titolo
			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(
					titolo.getCodice());
			if(infoTitoloSelezionabile == null) {
				// Skippa il titolo non selezionabile
				continue;
			}			

			// ---------------------------------------------------------------------
			// ------------ Importo investibile libero
			// ---------------------------------------------------------------------
			double importoInvestibileLibero = Math.max(
					infoTitoloSelezionabile.getLottoMinimoPerSimulazioni(), Math.max(ii, corrEuro));

			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
			String codiceIsin = infoTitoloSelezionabile.getCodiceIsin();
			String codiceCatalogo = infoTitoloSelezionabile.getCodiceCatalogo();

			// ctv massimo investibile corrente
			double ctvMaxTitolo = 0.0;
			
			// Il titolo potrebbe già essere stato escluso: non effettuare il controllo.
			Set<String> titEsc = richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet();
			// Read before the set is modified below, so the failure message is added only when
			// this simulation is the one that excludes the title.
			boolean titDaEsc = titEsc.contains(codiceCompleto);
			
			
			// se il catalogo è non mifid salta il controllo
			ParametriCatalogoSuitabilityI p = GestoreSuitability.getInstance().getParametroCatalogo(codiceCatalogo);
			// Assumes catalogue parameters of the 1.2 kind. Another implementation fails the cast.
			boolean noMifid = ((ParametriCatalogo12)p).isNotMifid();
			
			// impostato il valore minimo...
			int tmi = 0;
			
			// Appropriatezza, tutti i titoli ammessi passano al massimo.
			boolean condInf = false;
			if(noMifid) {
				logger.debug("Titolo no mifid: " + codiceCompleto);
			}
			
			if (titDaEsc || noMifid) {
				// Overwritten below by the rounded value.
				titolo.setCtvMassimo(ctvMaxTitolo);
			} else {
				// Under appropriateness the full amount is allowed with the CVaRP condition set,
				// which yields type 3.
				if(richiesta54.isAppropriatezza()) {
					condInf = true;
					ctvMaxTitolo = importoInvestibileLibero;
				} else {
					// Altrimenti, controllo step 1
					
					// ---------------------------------------------------------------------
					// ------------- VaRP del titolo
					// ---------------------------------------------------------------------
					double varpTitolo = calcolaVarpTitolo(codiceIsin, richiesta54.getParametriCalcolo());
					
					// rilevo il lotto minimo per controlli sulla solo particella minima
					// e per regole sui titoli migliorativi
					double lottoMinimo = infoTitoloSelezionabile.getLottoMinimoPerSimulazioni();
					
					boolean migl = false;
					double soglia = 0.0;
					
					// Weighted-average estimate of the VaRP after adding only the minimum lot,
					// checked against the client threshold scaled by the tolerance. For example, a
					// portfolio of 90000 with VaRP 2 and a lot of 10000 with VaRP 6 gives 0.9*2 +
					// 0.1*6 = 2.4. If portfolio plus lot is zero the result is NaN, the comparison
					// is false and the migliorativa branch is tried.
					if((ctvPtfSelezionato / (ctvPtfSelezionato + lottoMinimo) * varpPtfSelezionato
								+ lottoMinimo / (ctvPtfSelezionato + lottoMinimo) * varpTitolo <=
										(sogliaRischioMktCliente * sogliaTolleranza))){
						// Il primo controllo, con tolleranza, passa.
						setEsito(0);
						soglia = sogliaRischioMktCliente;
					} else if (miglAb) {
						setEsito(1); // migliorativa
						migl = true;
						soglia = varpPtfOld;
					}
					
					// Evaluated whether or not the first check passed. With soglia left at 0.0 the
					// CVaRP must be at most zero for the condition to hold.
					condInf = calcolaCVarpTitolo(codiceIsin, richiesta54.getParametriCalcolo())
							<= PPEVariablesI.COEFF_SOGLIA_RM.doubleValue() * soglia;
					
					ctvMaxTitolo = detCtvMaxIter(richiesta54,
							codiceCompleto, migl, varpTitolo, soglia, sogliaRischioMktCliente, sogliaTolleranza,
							ctvPtfSelezionato, varpPtfSelezionato, importoInvestibileLibero);
				}
			}
			
			// 6) Costruzione dell'oggetto restituito e inserimento nella map
			if(EngineUtils.areEqual(ctvMaxTitolo, importoInvestibileLibero) && condInf) {
				tmi = 3;
			} else if(EngineUtils.areEqual(ctvMaxTitolo, importoInvestibileLibero) ) {
				tmi = 2;
			} else { if(!EngineUtils.areEqual(ctvMaxTitolo, 0.0)) {
				tmi = 1;
			}}
			
			// cerco il valore min fra il tipo calcolato
			// e il tipo eventualmente già impostato sul titolo
			Integer tipoMaxInv = ((TitoloMassimoAllocabile) tit).getTipoMaxInv();
			// The type can only be lowered, never raised, by this simulation. It is written back
			// to the original list entry as well as the clone, so later simulations on the same
			// request see the lowered value.
			int tipo = (tipoMaxInv == null ? tmi : Math.min(tmi, tipoMaxInv));
			// Logs the type computed here, before the minimum with the existing value.
			logger.debug("SIM_RISCHIO_MKT_12 " + titolo.getCodice() + " tipoMaxInv: " + tmi);
			((TitoloMassimoAllocabile) tit).setTipoMaxInv(tipo);
			titolo.setTipoMaxInv(tipo);
			
			// ---------------------------------------------------------------------
			// -------- Determinazione del ctv massimo rispettante i lotti minimi
			// ---------------------------------------------------------------------
			double ctvMaxTitoloArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi( ctvMaxTitolo);
			
			// The exclusion set belongs to the request, so adding to it affects every later title
			// check and simulation that reads the same set.
			if (EngineUtils.areEqual(ctvMaxTitoloArrotondato, 0.0)) {
				// Escludo!
				titEsc.add(codiceCompleto);
				if(!titDaEsc) {
					// Per il trasparente indica il fallimento del rischio
					String[] fallimento = new String[]{"RMMIGL_12", "Controllo rischio mercato fallito"};
					titolo.getFallimenti().add(fallimento);
				}
			}
			
			double ctvMantengoPerRisposta = 0.0;
			// The added term is always zero here, so ctvMassimo is the rounded value.
			titolo.setCtvMassimo(ctvMantengoPerRisposta + ctvMaxTitoloArrotondato);
			logger.debug("SIM_RISCHIO_MKT_12 " + titolo.getCodice() + " ctvMassimo: " + titolo.getCtvMassimo());
			
			// Keyed by code. A duplicate code in the list overwrites the earlier entry.
			titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);
		}
		// fine ciclo sulla mappa di titoli massimi

		return titoloMassimoAllocabileMap;
	}

	/**
	 * Determina il ctv massimo tramite una ricerca iterativa che costruisce un
	 * portafogli teorico sommando al portafoglio selezionato il titolo con diversi ctv.
	 * Consente la migliorativita.
	 * @param richiesta54
	 * @param codiceTitolo
	 * @param migliorativa
	 * @param varpTitolo
	 * @param sogliaRischioMktClientePtf
	 * @param sogliaRischioMktClienteST
	 * @param sogliaTolleranza
	 * @param ctvPtfSelezionato
	 * @param varpPtfSelezionato
	 * @param importoInvestibileLibero
	 * @return il ctv massimo investibile sul titolo
	 */
	private double detCtvMaxIter(Richiesta54 richiesta54, String codiceTitolo, boolean migliorativa,
			double varpTitolo, double sogliaRischioMktClientePtf, double sogliaRischioMktClienteST,
			double sogliaTolleranza, double ctvPtfSelezionato, double varpPtfSelezionato,
			double importoInvestibileLibero) {
		
		CodeUtility.fakeParamsUsage(sogliaTolleranza);
		
		// Ipotesi iniziale: il ctv massimo è uguale all'importo investibile
		double ctvMaxTitolo;
		if(migliorativa) {
			ctvMaxTitolo = 0.0;
		} else {
			ctvMaxTitolo = importoInvestibileLibero;
		}
		
		// ricerca se il titolo non è migliorativo e ha VaRP positivo, oppure se è migliorativo
		if((!migliorativa && varpTitolo > 0) || migliorativa) {
			// titolo migliorativo con VaRP non positivo: ammesso tutto l'importo
			if(migliorativa && varpTitolo <= 0) {
				// Returns before any theoretical portfolio is built. A non-migliorativa title with
				// VaRP not above zero skips the search too and keeps the full amount.
				return importoInvestibileLibero;
			}
		
			PtfIsr ptfSelezionato = richiesta54.getPtfSelezionato();
			PtfIsr ptfO = richiesta54.getPortafoglioSelezionato();
			
			PtfIsr ptfTeorico1 = detPtfTeorico(ptfSelezionato, ptfO, codiceTitolo, importoInvestibileLibero);
			boolean checkPtfOK1 = checkPtf(richiesta54, ptfTeorico1, sogliaRischioMktClientePtf);
			
			// In the migliorativa case the theoretical portfolio is held to the starting-portfolio
			// VaRP, and in addition the title's own VaRP must not exceed the client threshold.
			boolean checkMigl = (migliorativa && checkPtfOK1 && varpTitolo <= sogliaRischioMktClienteST);
			
			// Controllo rischio mercato soddisfatto --> ctvMassimoTitolo = importoInvestibile
			if(!migliorativa && checkPtfOK1 || checkMigl) {
				logger.debug("Tentativo riuscito con ctv uguale a importo investibile libero: " + importoInvestibileLibero + " per titolo: " + codiceTitolo);
				ctvMaxTitolo = importoInvestibileLibero;
			} else {
				// Controllo fallito con ctv uguale a importo investibile
				if(migliorativa) {
					logger.debug("Tentativo fallito per contollo singolo titolo con ctv uguale a importo investibile libero: "
									+ importoInvestibileLibero + " per titolo: " + codiceTitolo);
					ctvMaxTitolo = 0.0;
				} else {
				
					// Bisezione per trovare ctvMassimoTitolo
					
					double ctvMaxTitoloMin = 0.0;
					// Bisection between 0 and the full amount. After maxIter halvings the interval
					// width is importoInvestibileLibero / 2^maxIter; for example 100000 over 20
					// steps gives about 0.095. The result is the last midpoint that passed, or 0
					// if none passed. It is the largest passing amount only if the check flips
					// once from pass to fail as ctv grows.
					int maxIter = PPEVariablesI.MAX_ITER_BISEZ_SIM_RM.intValue();
					double ctvMin = ctvMaxTitoloMin;
					double ctvMax = importoInvestibileLibero;
					double ctvTitOK = 0.0;
					for(int i=0; i<maxIter; i++) {
						double ctvTit = 0.5*(ctvMin + ctvMax);
						PtfIsr ptfTeorico2 = detPtfTeorico(ptfSelezionato, ptfO, codiceTitolo, ctvTit);
						boolean checkPtfOK2 = checkPtf(richiesta54, ptfTeorico2, sogliaRischioMktClientePtf);
						if((!migliorativa && checkPtfOK2) || (migliorativa && checkPtfOK2 && varpTitolo <= sogliaRischioMktClienteST)) {
							logger.debug("Tentativo riuscito con ctv : " + ctvTit + " per titolo: " + codiceTitolo);
							// controlli su titolo ok
							ctvTitOK = ctvTit;
							ctvMin = ctvTit;							
						} else {
							logger.debug("Tentativo non riuscito con ctv : " + ctvTit + " per titolo: " + codiceTitolo);
							ctvMax = ctvTit;
						}
					}
					// Keeps the result non-negative.
					ctvMaxTitolo = Math.max(ctvTitOK, ctvMaxTitoloMin);
				}
			}
		}
		return ctvMaxTitolo;
	}
	
	/**
	 * Verifica che il portafoglio teorico soddisfa il controllo di rischio di mercato.
	 * @param richiesta54
	 * @param ptf
	 * @param soglia
	 * @return true se controllo positivo
	 */
	private boolean checkPtf(Richiesta54 richiesta54, PtfIsr ptf, double soglia) {
		double varpPtf = calcolaVarpPtf(ptf, richiesta54.getParametriCalcolo());
		
		// DEBUG per il controllo del contributo del singolo titolo
		if(logger.isDebugEnabled()) {
			logger.debug("----------------- Ptf teorico di test rischio mercato: -------------------- ");
			// Every balance is assumed to be a SaldoSuitability; any other type fails the cast.
			for(Iterator iterator = ptf.getSaldi().iterator(); iterator.hasNext();) {
				SaldoSuitability s = (SaldoSuitability) iterator.next();
				logger.debug(s.getCodiceCompleto() + ": ctv=" + s.getCtv() + ", qta=" + s.getQuantita() +
						", vr=" + s.getValoreRichiesta() + ", vesp=" + s.getValoreEsp() + ", vpv=" + s.getValorePv());
			}
			logger.debug("varP ptf teorico: "+ varpPtf);
		}
		// Inclusive: a VaRP equal to the threshold passes.
		return varpPtf <= soglia;
	}
	
	/**
	 * Construisce un ptf teorico aggiungendo il titolo specificato con il ctv indicato al portafoglio selezionato.
	 *
	 * @param ptfSelezionato
	 * @param ptfO
	 * @param codiceTitolo
	 * @param ctvTitolo
	 * @return il ptf teorico, null se ptfSelezionato o codiceTitolo sono null
	 */
	private PtfIsr detPtfTeorico(PtfIsr ptfSelezionato, PtfIsr ptfO, String codiceTitolo, double ctvTitolo) {
		if (ptfSelezionato == null || codiceTitolo == null) {
			return null;
		}

		PtfIsr ptfTeorico = new PtfIsr();
		
		// indica se il titolo è già presente nel portafoglio selezionato
		boolean titTrovato = false;
		
		for (Iterator<Saldo> iterator = ptfSelezionato.getSaldi().iterator(); iterator.hasNext();) {
			SaldoSuitability s = (SaldoSuitability) iterator.next();
			SaldoSuitability newS = null;
			
			if (s.getCodiceCompleto().equalsIgnoreCase(codiceTitolo)) {
				// se trovo il titolo lo clono.
				
				titTrovato = true;
				newS = (SaldoSuitability) s.clone();

				// Adds to the ctv already held. If several balances match case-insensitively, each
				// one is increased.
				double newCtv = s.getCtv() + ctvTitolo;
				newS.setCtv(newCtv);
				// Quantity is zeroed before updQty is called with the selected portfolio, which
				// handles the new ctv.
				newS.setQuantita(0);
				// Ricalcola il valore di richiesta
				double vr = GestoreTitoliAbstract.getInstance().getVR(newS.getSecondoCodice(), newCtv, 0.0);
				newS.setValoreRichiesta(vr);
			}
			
			if (newS != null) {
				newS.trovaTitolo();
				GestorePPEUtils.updQty(ptfO, newS, null);
				ptfTeorico.add(newS);
			} else {
				// altrimenti riuso il saldo esistente
				s.trovaTitolo();
				ptfTeorico.add(s);
			}
		}
		
		// Se non lo avevo trovato, lo metto!
		if(!titTrovato) {
			double vr = GestoreTitoliAbstract.getInstance().getVR(codiceTitolo, ctvTitolo, 0.0);
			SaldoSuitability s = new SaldoSuitability(codiceTitolo, ctvTitolo, 0.0, vr, null, null);
			s.setQuantita(0.0);
			// Ricalcola il valore di richiesta
			s.setValoreRichiesta(vr);
			s.trovaTitolo();
			
			GestorePPEUtils.updQty(ptfO, s, null);
			
			ptfTeorico.add(s);
		}
		
		return ptfTeorico;
	}
		
	
	/**
	 * Uses the same threshold as the 1.2 market risk control, taken from a new instance on each
	 * call.
	 */
	@Override
	protected double getSogliaRischioMercato(RichiestaSuitability richiesta) {
		// stessa soglia usata dal controllo di rischio mercato 1.2
		ControlloRischioMercato12 cr = new ControlloRischioMercato12();
		return cr.getSogliaRischioMercato(richiesta);
	}

	private double calcolaVarpPtf(PtfIsr ptf, IParametriCalcolo param) {
		SupplierVar supplierVar = new SupplierVar();
		// The measures are stored on the portfolio itself and read back from it, so this call
		// changes the measures of the portfolio passed in.
		supplierVar.processaPtfVar(ptf, param);
		return ptf.getMisure().getVarp();
	}

	private double calcolaVarpTitolo(String codiceTitolo, IParametriCalcolo param) {
		Misure misure = calcolaMisureTitolo(codiceTitolo, param);
		
		// A title without a resolved title or measures counts as VaRP 0, which gives it the full
		// amount in the search.
		return (misure != null ? misure.getVarp() : 0);
	}
	
	private double calcolaCVarpTitolo(String codiceTitolo, IParametriCalcolo param) {
		Misure misure = calcolaMisureTitolo(codiceTitolo, param);
		
		return (misure != null ? misure.getCVarp() : 0);
	}
	
	private Misure calcolaMisureTitolo(String codiceTitolo, IParametriCalcolo param) {
		SaldoIsr saldo = new SaldoIsr();
		saldo.setCodice(codiceTitolo);
		// Recupera il titolo 
		saldo.trovaTitolo();

		// Calcola le misure di rischio per il saldo
		
		saldo.calcolaMisureRischio(param);
		
		if (saldo.getTitolo() != null && saldo.getTitolo().getMisure() != null) {
			return saldo.getTitolo().getMisure();
		} else {
			return null;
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
