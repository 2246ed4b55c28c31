package it.eltavan.ppe.algoritmi.simulazioni;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabileI;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.SupplierSuitability;
import eltavan.utility.RiskEngineException;

/**
 * Simulation SIM_TMD_52. For each title in the request's domain it computes the maximum allocable
 * ctv by time-horizon bucket. It also keeps an overall esito in this instance, which is reset to 2
 * at every call.
 */
public class SimulazioneTMD52 extends SupplierSuitability implements SimulazioneI {
	private final static Logger logger = Logger.getLogger(SimulazioneTMD52.class);
	private int esito = -1;

	public final static String codice = "SIM_TMD_52";
	
	@Override
	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio)
			throws RiskEngineException {

		Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();
		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();

		
		// The "TMDMIGL_52" control parameter of the request's bancaRete decides whether titles
		// flagged migliorativo get the free amount. When it is off, those titles keep ctvMaxTitolo
		// at 0 and leave esito unchanged.
		boolean migliorativaAbilitata = ((ParametriSuitability)GestoreSuitability.getInstance().getParametri(richiesta54.getParametriPicking().getBancaRete())).
				getParametroControllo("TMDMIGL_52").isMigliorativoAbilitato();

		// si andrà ad impostare di default l'esito positivo, a meno che non si rilevi la non allocabilità o un esito
		// sia positivo sia negativo
		setEsito(2);
		
		// After the loop, esito is 0 if any processed title was not migliorativo. Otherwise it is
		// 1 if a migliorativo title was handled with the parameter on, and otherwise 2. Once it is
		// 0 it stays 0.
		for (TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio()) {
			// ctvMassimo is set on the object returned by cloneMe, not on the element of the
			// request's list.
			TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile)tit).cloneMe();

			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
			if (infoTitoloSelezionabile == null) { continue; }
			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();

			// andrà impostato di default il valore pari al ctv "mantenuto" (quindi il ctv senza allocazione per questa ipotesi)
			double ctvMaxTitolo = 0;

			if (richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto)) {
				titolo.setCtvMassimo(ctvMaxTitolo);
			} else {
				double[] orizzontiTemporali = GestorePPEUtils.settaPercentualiOrizzontiTemporali(richiesta54);
				int indiceOrizzonteTemporaleTitoloPerSimulazione = infoTitoloSelezionabile.getIndiceOrizzonteTemporalePerSimulazione();
				logger.debug("indice Orizzonte Temporale Titolo Per Simulazione TMD: " + codiceCompleto + ": " + indiceOrizzonteTemporaleTitoloPerSimulazione);
				
				boolean migliorativa = infoTitoloSelezionabile.isMigliorativoControlloSuitabilityTMDPerPtfTest();

				double importoInvestibileLibero = richiesta54.getImportoInvestibileLibero();
				double importoInvestibile = richiesta54.getParametriPicking().getImportoInvestibile();

				if (!migliorativa) {
					// The loop runs only over buckets up to the title's horizon index, and never
					// past the end of the percentages array.
					setEsito(0);
					// confronto i vari bucket
					for (int i = 0; i < Math.min(indiceOrizzonteTemporaleTitoloPerSimulazione + 1, orizzontiTemporali.length); i++) {
						// sommo le percentuali asset mix per date orizzonti temporali, da cominciare dal bucket O/N (indice 0)
						// fino all'orizzonte temporale che si sta considerando, indicato dall'indice "i" del ciclo for
						double cumulataPerBucket = calcolaCumulataPerBucket(i, orizzontiTemporali);
						
						double sommaPercOT = calcolaSommaPercOT(orizzontiTemporali);

						// Iteration i=0 always takes the else branch and seeds ctvMaxTitolo with
						// importoInvestibileLibero. Without that, the Math.min below would keep
						// the starting 0.
						if (cumulataPerBucket < sommaPercOT && i > 0) {
							double cumulataPtfSelezionatoPerBucket = calcolaCumulataPtfSelezionatoPerBucket(richiesta54, i);
							logger.debug("cumulataPtfSelezionatoPerBucket: bucket: " + i + " " + "cumulata: " + cumulataPtfSelezionatoPerBucket);
							// Example: cumulata 0.6, importoInvestibile 100000, 45000 of the
							// selected portfolio in these buckets and 20000 libero give
							// min(max(60000-45000,0),20000)=15000. That is then kept only if it is
							// below the earlier buckets' value.
							ctvMaxTitolo = Math.min(ctvMaxTitolo, Math.min(Math.max((cumulataPerBucket * importoInvestibile) - cumulataPtfSelezionatoPerBucket, 0), importoInvestibileLibero));
						} else {
							ctvMaxTitolo = importoInvestibileLibero;
						}
					}
				} else if (migliorativa && migliorativaAbilitata) {
					// se l'esito poteva risultare più stringente qualificandolo negativo l'esito non lo modifico, altrimenti
					// lo posso modificare in "no" (indicando che è stato determinato la non allocabilità)
					int esito = (getEsito() == 0) ? 
							0: 1;
					// The local esito shadows the field; setEsito writes the field.
					setEsito(esito);
					
					int indiceBucketConCumulataUgualeSommaTotaleBucket = calcolaIndiceBucketConCumulataUgualeSommaTotaleBucket(orizzontiTemporali);

					// Titles whose horizon index is not above this index pass every bucket, so
					// they get the whole free amount.
					if (indiceOrizzonteTemporaleTitoloPerSimulazione <= indiceBucketConCumulataUgualeSommaTotaleBucket) {
						ctvMaxTitolo = importoInvestibileLibero;
					}
				}
			} 
			
			// Rounded to minimum lots. For excluded titles this also replaces the value set above
			// with the rounded 0.
			double ctvMaxTitoloArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);
			
			double ctvMantengoPerRisposta = 0.0;
			titolo.setCtvMassimo(ctvMantengoPerRisposta + ctvMaxTitoloArrotondato);
			logger.debug(codice + " " + titolo.getCodice() + " ctvMassimo: " + titolo.getCtvMassimo());
			
			// Keyed by title code, so a duplicate code keeps the later title.
			titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);
		}
		return titoloMassimoAllocabileMap;
	}

	/**
	 * Il metodo calcola la cumulata per OT del portafoglio selezionato
	 */
	private double calcolaCumulataPtfSelezionatoPerBucket(Richiesta54 richiesta54, int indiceBucket) {
		// Sums the ctv of saldi whose horizon index is at least indiceBucket. Elements are cast to
		// SaldoSuitability, and saldi without an InfoTitoloSelezionabile are skipped.
		double cumulata = 0.0;
		for (Object saldoObj: richiesta54.getPtfSelezionato().getSaldi()) {
			SaldoSuitability saldo = (SaldoSuitability) saldoObj;
			
			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(saldo.getCodiceCompleto());
			if (infoTitoloSelezionabile == null) { continue; }
			
			double ctv = saldo.getCtv();
			
			if (infoTitoloSelezionabile.getIndiceOrizzonteTemporalePerSimulazione() >= indiceBucket) {
				cumulata += ctv;
			}
		}
		return cumulata;
	}
	
	private double calcolaSommaPercOT(double[] valoriOrizzontiTemporali) {
		// in base agli OT ricavo la somma delle percentuali degli orizzonti temporali
		double sommaPercOT = 0;
		for (int i = 0; i < valoriOrizzontiTemporali.length; i++) {
			sommaPercOT += valoriOrizzontiTemporali[i];
		}
		return sommaPercOT;
	}
	
	// riduco il numero di bucket da considerare sapendo che il controllo verrà sempre positivo perchè 
	// la cumulata dell'AM è pari alla somma delle percentuali dei bucket fino all'ultimo
	private int calcolaIndiceBucketConCumulataUgualeSommaTotaleBucket(double[] valoriOrizzontiTemporali) {
		// Returns nBucket-1-i for the first i where the prefix sum reaches the total. Example:
		// [0.3,0.7,0,0] reaches it at i=1 and returns 2, consistent with
		// calcolaCumulataPerBucket(2)=1.0. An empty array returns -1, so no title qualifies.
		double sommaPercOT = calcolaSommaPercOT(valoriOrizzontiTemporali);
		double cumulata = 0.0;
		int nBucket = valoriOrizzontiTemporali.length;
		for (int i = 0; i <= nBucket-1; i++) {
			cumulata += valoriOrizzontiTemporali[i];
			if (cumulata >= sommaPercOT) {
				return (nBucket - i - 1); 
			}
		}
		return (nBucket - 1); 
	}
	
	private double calcolaCumulataPerBucket(int indiceBucket, double[] valoriOrizzontiTemporali) {
		// Sums the first nBucket-indiceBucket percentages. Example: [0.1,0.2,0.3,0.4] gives 1.0 at
		// index 0, 0.6 at index 1 and 0.1 at index 3.
		double cumulata = 0.0;
		int nBucket = valoriOrizzontiTemporali.length;
		int posizioneBucket = (nBucket - indiceBucket - 1);
		for (int i = 0; i <= posizioneBucket && i <= nBucket-1; i++) {
			cumulata += valoriOrizzontiTemporali[i];
		}
		return cumulata;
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
