/*
 * Computes, for each title in the request's allocatable domain, the highest countervalue it may
 * take under the time-horizon check, and returns the results keyed by title code.
 * eseguiSimulazione reads the bucket percentages from the request and caps each title at the free
 * investable amount. For titles that fail the favourable test, it also subtracts what the selected
 * portfolio already holds per bucket; calcolaCumulataPtfSelezionatoPerBucket places each holding
 * in a bucket through CalcolatoreTMD6. Each call also writes an outcome to the esito field, which
 * is reset at the start of the call and read back through getEsito, so concurrent calls on one
 * instance share it.
 */
package it.eltavan.ppe.algoritmi.simulazioni;

import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.model.impl.ParametriProdottoKey;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabileI;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestoreProdottiPPE;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.SupplierSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD6;
import eltavan.utility.RiskEngineException;

public class SimulazioneTMD6 extends SupplierSuitability implements SimulazioneI {
	private final static Logger logger = Logger.getLogger(SimulazioneTMD6.class);
	/**
	 * Stays -1 until the first call. After a call it is 0 if any title went through the
	 * non-favourable branch, 1 if only favourable titles with the feature enabled were checked,
	 * and 2 if no title reached either branch.
	 */
	private int esito = -1;

	public final static String codice = "SIM_TMD_6";
	
	@Override
	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio)
			throws RiskEngineException {

		Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();
		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();

		
		// Per-bank-network switch; when it is off, favourable titles match neither branch and keep
		// a cap of 0.
		boolean migliorativaAbilitata = ((ParametriSuitability)GestoreSuitability.getInstance().getParametri(richiesta54.getParametriPicking().getBancaRete())).
				getParametroControllo("TMDMIGL_6").isMigliorativoAbilitato();

		// si andrà ad impostare di default l'esito positivo, a meno che non si rilevi la non allocabilità o un esito
		// sia positivo sia negativo
		setEsito(2);
		
		for (TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio()) {
			TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile)tit).cloneMe();

			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
			// Titles without selection info are left out of the returned map rather than given a
			// zero cap.
			if (infoTitoloSelezionabile == null) { continue; }

			String primoCodiceNonObbligatorio = infoTitoloSelezionabile.getPrimoCodice();
			String secondoCodiceNonObbligatorio = infoTitoloSelezionabile.getSecondoCodice();
			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();

			// andrà impostato di default il valore pari al ctv "mantenuto" (quindi il ctv senza allocazione per questa ipotesi)
			double ctvMaxTitolo = 0;

			if (richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto)) {
				titolo.setCtvMassimo(ctvMaxTitolo);
			} else {
				double[] orizzontiTemporali = GestorePPEUtils.settaPercentualiOrizzontiTemporali(richiesta54);

				int indiceOrizzonteTemporaleTitoloPerSimulazione = infoTitoloSelezionabile.getIndiceOrizzonteTemporalePerSimulazione();
				
				boolean migliorativa = infoTitoloSelezionabile.isMigliorativoControlloSuitabilityTMDPerPtfTest();

				double importoInvestibileLibero = richiesta54.getImportoInvestibileLibero();
				double importoInvestibile = richiesta54.getParametriPicking().getImportoInvestibile();

				if (!migliorativa) {
					setEsito(0);
					// confronto i vari bucket
					for (int i = 0; i < Math.min(indiceOrizzonteTemporaleTitoloPerSimulazione + 1, orizzontiTemporali.length); i++) {
						// sommo le percentuali asset mix per date orizzonti temporali, da cominciare dal bucket O/N (indice 0)
						// fino all'orizzonte temporale che si sta considerando, indicato dall'indice "i" del ciclo for
						double cumulataPerBucket = calcolaCumulataPerBucket(i, orizzontiTemporali);

						double sommaPercOT = calcolaSommaPercOT(orizzontiTemporali);

						// At i=0 every bucket is summed, so the first pass always sets the cap to
						// the free amount; later passes can only lower it while the cumulative sum
						// is below the total.
						if (cumulataPerBucket < sommaPercOT && i > 0) {
							double cumulataPtfSelezionatoPerBucket = calcolaCumulataPtfSelezionatoPerBucket(richiesta54, i);
							// Example with percentages [0.2,0.3,0.5], importoInvestibile 1000,
							// holdings 300 in bucket 1 and free amount 400: i=1 sums 0.5, so
							// 500-300=200, and the cap becomes min(400,200)=200.
							ctvMaxTitolo = Math.min(ctvMaxTitolo, Math.min(Math.max((cumulataPerBucket * importoInvestibile) - cumulataPtfSelezionatoPerBucket, 0), importoInvestibileLibero));
						} else {
							ctvMaxTitolo = importoInvestibileLibero;
						}
					}
				} else if (migliorativa && migliorativaAbilitata) {
					logger.debug(codice + " " + titolo.getCodice() + " migliorativo");
					// se l'esito poteva risultare più stringente qualificandolo negativo l'esito non lo modifico, altrimenti
					// lo posso modificare in "no" (indicando che è stato determinato la non allocabilità)
					int esito = (getEsito() == 0) ? 
							0: 1;
					setEsito(esito);

					int indiceBucketConCumulataUgualeSommaTotaleBucket = calcolaIndiceBucketConCumulataUgualeSommaTotaleBucket(orizzontiTemporali);

					// A title gets the full free amount only when every bucket it reaches still
					// has a cumulative equal to the total.
					if (indiceOrizzonteTemporaleTitoloPerSimulazione <= indiceBucketConCumulataUgualeSommaTotaleBucket) {
						ctvMaxTitolo = importoInvestibileLibero;
					}
				}
			} 
			
			// The stored value is the one adjusted for minimum lots, not the raw cap; excluded
			// titles pass 0 through the same step.
			double ctvMaxTitoloArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);

			titolo.setCtvMassimo(ctvMaxTitoloArrotondato);
			logger.debug(codice + " " + titolo.getCodice() + " ctvMassimo: " + titolo.getCtvMassimo());
			
			titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);
		}
		return titoloMassimoAllocabileMap;
	}

	/**
	 * Il metodo calcola la cumulata per OT del portafoglio selezionato
	 */
	private double calcolaCumulataPtfSelezionatoPerBucket(Richiesta54 richiesta54, int indiceBucket) {
		double cumulata = 0.0;
		for (Object saldoObj: richiesta54.getPtfSelezionato().getSaldi()) {
			SaldoSuitability saldo = (SaldoSuitability) saldoObj;
			
			double ctv = saldo.getCtv();
			
			ParametriProdottoKey ppk = new ParametriProdottoKey();
			ppk.setCodiceIsin(saldo.getCodiceCatalogo());
			// The catalogue code is used as the ISIN key, and holdings without product parameters
			// add nothing to any bucket.
			ParametriProdotto pp = GestoreProdottiPPE.getInstance().getParametriProdotto(ppk);
			
			if (pp == null) {
				continue;
			}
			
			int indiceOrizzonteTemporale = determinaIndiceOrizzonteTemporalePerSimulazione6(richiesta54, saldo, pp);
			
			if (indiceOrizzonteTemporale >= indiceBucket) {
				cumulata += ctv;
			}
		}
		return cumulata;
	}
	
	private int determinaIndiceOrizzonteTemporalePerSimulazione6(Richiesta54 richiesta54, SaldoSuitability saldo, ParametriProdotto pp) {
		String primoCodice = saldo.getCodice();
		String secondoCodice = saldo.getSecondoCodice();
		String codiceCompleto = saldo.getCodiceCompleto();
		// Countervalue and quantity come from the whole portfolio position for the full code, not
		// from this single balance, and feed a synthetic balance built only for the TMD
		// calculation.
		double ctv = GestoreTitoli.getInstance().getCtvInPtfCodiceCatalogoCompleto(richiesta54.getPtfSelezionato(),
				primoCodice, secondoCodice, saldo.getCodiceCompleto());

		double qta = GestoreTitoli.getInstance().getQtaInPtfCodiceCatalogo(richiesta54.getPtfSelezionato(),
				primoCodice, secondoCodice, codiceCompleto);

		SaldoSuitability saldoTMD = GestorePPEUtils.creaSaldoSuitabilityPerCalcoloTMDunificato(richiesta54, saldo.getCodiceCompleto(), pp, ctv, qta, null, null);

		double tempoResiduo = new CalcolatoreTMD6().calcolaTMD(saldoTMD, richiesta54.getParametriMifid().getServizio());
		
		double[] orizzontiTemporali = GestorePPEUtils.settaOrizzontiTemporali(richiesta54);
		
		// The residual time from CalcolatoreTMD6 is mapped onto the request's horizon thresholds
		// to give the bucket index compared in the caller.
		return GestorePPEUtils.calcolaIndiceOrizzonteTemporale(tempoResiduo, orizzontiTemporali);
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
		double sommaPercOT = calcolaSommaPercOT(valoriOrizzontiTemporali);
		double cumulata = 0.0;
		int nBucket = valoriOrizzontiTemporali.length;
		for (int i = 0; i <= nBucket-1; i++) {
			cumulata += valoriOrizzontiTemporali[i];
			// Example [0.2,0.3,0.5,0]: the total 1.0 is reached at i=2, giving 4-2-1=1. When all
			// buckets are positive it returns 0; an empty array returns -1.
			if (cumulata >= sommaPercOT) {
				return (nBucket - i - 1); 
			}
		}
		return (nBucket - 1); 
	}
	
	private double calcolaCumulataPerBucket(int indiceBucket, double[] valoriOrizzontiTemporali) {
		double cumulata = 0.0;
		int nBucket = valoriOrizzontiTemporali.length;
		// Bucket k sums the first n-k entries, so a higher bucket index sums fewer percentages;
		// with [0.2,0.3,0.5], k=2 gives 0.2.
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
