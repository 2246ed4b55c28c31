package it.eltavan.ppe.algoritmi;

import it.eltavan.paaengine.logic.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.ppe.model.VincoloEsteso;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE;
import eltavan.riskEngine.ppe.supplier.GestoreMigliorative;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestorePortafogliBisogno;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.suitabilityEngine.model.InfoAggiuntivaSE;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.utility.RiskEngineException;

public class AlgoritmoPropostaManualeDefault extends AlgoritmoPropostaManualeAbstract {

	public AlgoritmoPropostaManualeDefault() {
	}

	@Override
	public void execute(Messaggio messaggio) throws RiskEngineException {

		// recupero la Richiesta54 dal messaggio
		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();

		// settaggio esito globale a KO in attesa che si susseguano tutti i controlli
		// senza incorrere in uscite anticipate che lascerebbero indirti l'esito globale
		richiesta54.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());

		// setto la lista dei titoli massimo allocabile nella Richiesta54
		richiesta54.settaListaTitoliMassimoAllocabile();

		// determino i valori di riferimento per il cliente 6
		if (Util.isCliente6()) {

			// determino la versione non cumulata delle percentuali per bucket del cliente
			GestorePPEUtils.determinaVersioneNonCumulataPercHpBucketCliente(richiesta54);

			// determino il PtfTargetAC e lo uso come ptf modello
			richiesta54.setPtfModello(GestoreAssetAllocationPPE
					.getInstance().determinaPtfTargetAC(richiesta54));
			
			// determino ptf target bisogni
			richiesta54
					.setPtfTargetBisogniDeterminato(GestorePortafogliBisogno.getInstance().determinaPtfTargetBisogni(
							richiesta54));
			
			// compilazione lista bisogni da non considerare
			richiesta54.setBisogniDaNonConsiderareSet(GestorePortafogliBisogno
					.getInstance().determinaBisogniDaNonConsiderare());

		} else {
			// caricamento dal supplier del ptf modello
			richiesta54.setPtfModello(GestoreAssetAllocationPPE.getInstance().caricaPtfModello(richiesta54));
		}

		// controllo migliorative
		GestoreMigliorative.getInstance().manageMigliorativaAderenzaPropostaManuale(messaggio);
		
		// ricalcolo ptf target bisogni
		richiesta54
				.setPtfTargetBisogniDeterminato(GestorePortafogliBisogno.getInstance().determinaPtfTargetBisogni(
						richiesta54));

		// calcolo la mappa dei titoli con ctv max
		Map<String, TitoloMassimoAllocabile> resultMap = calcolaCtvMaxTitoliPreLottiMin(messaggio);

		// controllo suitability
		this.checkFinaleSuitability(richiesta54, resultMap);

		// controllo vincoli da strategia
		if (PPEVariablesI.CHECK_VINCOLI_STRATEGIA_ATTIVA.booleanValue()) {
			// Strategy constraints are checked only when the configuration flag is on.
			this.checkVincoliDaStrategia(richiesta54, resultMap);
		}

		// check post simulazione aderenza
		this.checkMinPostSimulazioneAderenza(resultMap);

		// settaggio dei titoli massimo allocabile
		richiesta54.setResultMap(resultMap);

		// settaggio esito globale
		richiesta54.setEsitoGlobale(PPEVariablesI.VALORE_OK.getValue());
		
		// ripristino del portafoglio selezionato
		richiesta54.ripristinaPtfSelezionato();

	}

	/**
	 * Determina la somma dei CTV dei titoli che fanno parte del vincolo ad
	 * eccezione del titolo di cui si sta calcolando il CTV; per il cliente 6 si
	 * somma il CTV dei saldi in vincolo il cui codice completo coincide con il
	 * titolo indicato
	 * 
	 * @param richiesta54
	 * @param vincolo
	 * @param titoloMassimoAllocabile
	 * 
	 * @return double
	 */
	@Override
	protected double determinaSommaCtvTitoliInVincoloEsclusoTitoloCtvMax(Richiesta54 richiesta54,
			VincoloEsteso vincolo, String titoloMassimoAllocabile) {
		// A missing constraint or a blank type contributes nothing, so callers get 0 rather than
		// an exception.
		String tipoVincolo = vincolo == null ? null : vincolo.getTipo();
		if (tipoVincolo == null || tipoVincolo.trim().length() == 0) {
			return 0;
		}
		double totale = 0;

		// "NEW" sums over the selected portfolio and "DELTA" over the delta components kept for
		// the commercial delta checks. Any other type falls through and returns 0.
		if (tipoVincolo.equalsIgnoreCase("NEW")) {
			for (Object saldoObject : richiesta54.getPtfSelezionato().getSaldi()) {
				SaldoSuitability saldoPtfSelezionato = (SaldoSuitability) saldoObject;
				String codiceTitoloCorrente = saldoPtfSelezionato.getCodice();
				String secondoCodiceCorrente = saldoPtfSelezionato.getSecondoCodice();
				String codiceTitoloCorrenteCompleto = saldoPtfSelezionato.getCodiceCompleto();
				String codiceTitoloCorrenteCompletoMenoCodiceRapporto = GestoreTitoli.getInstance().
						getCodiceCompletoMenoCodiceRapporto(codiceTitoloCorrenteCompleto);
				
				// Outside cliente 6, a balance whose code differs from its second code belongs to
				// a different portfolio from the final one, so it is skipped. Cliente 6 never
				// skips here.
				if (!Util.isCliente6() && codiceTitoloCorrente != null && secondoCodiceCorrente != null 
						&& !codiceTitoloCorrente.equalsIgnoreCase(secondoCodiceCorrente)) {
					// se il mio ptf selezionato presente due portafoglio diversi e a me
					// serve solo il mio ptf finale
					continue;
				}
				// Outside cliente 6 this does the opposite: it sums the other titles in the
				// constraint and leaves out the title whose maximum is being computed.
				if(!Util.isCliente6() && 
						( GestoreTitoli.getInstance().isTitoloInVincolo(codiceTitoloCorrente,vincolo,richiesta54.getParametriPicking().getBancaRete())
								&& codiceTitoloCorrente!=null && !codiceTitoloCorrente.equalsIgnoreCase(titoloMassimoAllocabile) 
								)){
					totale+=saldoPtfSelezionato.getCtv();
				}
					
				
				// For cliente 6, membership in the constraint is tested on the full code without
				// the codice rapporto. Only balances whose full code equals the title are summed.
				// With balances A=100 and B=50 both in the constraint and title A, cliente 6 gives
				// 100, while the other branch gives 50.
				if(
						Util.isCliente6() && 
						(GestoreTitoli.getInstance().isTitoloInVincolo(codiceTitoloCorrenteCompletoMenoCodiceRapporto,vincolo,richiesta54.getParametriPicking().getBancaRete())
							&& codiceTitoloCorrenteCompleto!=null && codiceTitoloCorrenteCompleto.equalsIgnoreCase(titoloMassimoAllocabile))
						){
							totale+=saldoPtfSelezionato.getCtv();
						}
					
			}

		} else if (tipoVincolo.equalsIgnoreCase("DELTA")) {
			// I consider the position to be added and updated in the order
			
			for (Object saldoObject : richiesta54.getPtfComponentiDeltaPerVerificaVincoliDeltaCommerciali().getSaldi()) {
				SaldoSuitability saldoComponenteDeltaPerVerificaVincoliDeltaCommerciali = (SaldoSuitability) saldoObject;
				String codiceTitoloCorrente = saldoComponenteDeltaPerVerificaVincoliDeltaCommerciali.getCodice();
				String secondoCodiceCorrente = saldoComponenteDeltaPerVerificaVincoliDeltaCommerciali.getSecondoCodice();
				String codiceTitoloCorrenteCompleto = saldoComponenteDeltaPerVerificaVincoliDeltaCommerciali.getCodiceCompleto();
				String codiceTitoloCorrenteCompletoMenoCodiceRapporto = GestoreTitoli.getInstance().
						getCodiceCompletoMenoCodiceRapporto(codiceTitoloCorrenteCompleto);

				// Same skip rule as in the "NEW" branch, applied to the delta components.
				if (!Util.isCliente6() && codiceTitoloCorrente != null && secondoCodiceCorrente != null
						&& !codiceTitoloCorrente.equalsIgnoreCase(secondoCodiceCorrente)) {
					// se il mio ptf selezionato presente due portafoglio diversi e a me
					// serve solo il mio ptf finale

					continue;
				}

				if(!Util.isCliente6() && 
						(GestoreTitoli.getInstance().isTitoloInVincolo(codiceTitoloCorrente,vincolo,richiesta54.getParametriPicking().getBancaRete())
						&& codiceTitoloCorrente!=null && !codiceTitoloCorrente.equalsIgnoreCase(titoloMassimoAllocabile))){
					totale+=saldoComponenteDeltaPerVerificaVincoliDeltaCommerciali.getCtv();				
				}
					
				// Same cliente 6 rule as in the "NEW" branch: only the title's own balances count.
				if(
						Util.isCliente6() && 
						(GestoreTitoli.getInstance().isTitoloInVincolo(codiceTitoloCorrenteCompletoMenoCodiceRapporto,vincolo,richiesta54.getParametriPicking().getBancaRete())
							&& codiceTitoloCorrenteCompleto!=null && codiceTitoloCorrenteCompleto.equalsIgnoreCase(titoloMassimoAllocabile))
						){
							totale+=saldoComponenteDeltaPerVerificaVincoliDeltaCommerciali.getCtv();
						}
			}
		}

		return totale;
	}

	/**
	 * Determina la somma dei CTV di tutti i titoli del ptf selezionato che non
	 * fanno parte del vincolo ad eccezione del titolo di cui si sta calcolando il
	 * CTV
	 * 
	 * @param richiesta54
	 * @param vincolo
	 * @param titoloMassimoAllocabile
	 * 
	 * @return double
	 */
	@Override
	protected double determinaSommaCtvTitoliNonInVincoloEsclusoTitoloCtvMax(Richiesta54 richiesta54,
			VincoloEsteso vincolo, String titoloMassimoAllocabile) {
		String tipoVincolo = vincolo == null ? null : vincolo.getTipo();
		if (tipoVincolo == null || tipoVincolo.trim().length() == 0) {
			return 0;
		}
		double totale = 0;

		if (tipoVincolo.equalsIgnoreCase("NEW")) {

			for (Object saldoObject : richiesta54.getPtfSelezionato().getSaldi()) {
				SaldoSuitability saldoPtfSelezionato = (SaldoSuitability) saldoObject;

				String codiceTitoloCorrente = saldoPtfSelezionato.getCodice();
				String secondoCodiceCorrente = saldoPtfSelezionato.getSecondoCodice();
				String codiceTitoloCorrenteCompleto = saldoPtfSelezionato.getCodiceCompleto();
				String codiceTitoloCorrenteCompletoMenoCodiceRapporto = GestoreTitoli.getInstance().
						getCodiceCompletoMenoCodiceRapporto(codiceTitoloCorrenteCompleto);

				if (!Util.isCliente6() && codiceTitoloCorrente != null && secondoCodiceCorrente != null
						&& !codiceTitoloCorrente.equalsIgnoreCase(secondoCodiceCorrente)) {
					// se il mio ptf selezionato presente due portafoglio diversi e a me
					// serve solo il mio ptf finale
					continue;
				}

				
				// A balance counts only when it is outside the constraint and is not the title. A
				// null code never counts.
				if(!Util.isCliente6() && 
						(!GestoreTitoli.getInstance().isTitoloInVincolo(codiceTitoloCorrente,vincolo,richiesta54.getParametriPicking().getBancaRete())
						&& codiceTitoloCorrente!=null && !codiceTitoloCorrente.equalsIgnoreCase(titoloMassimoAllocabile))){
					totale+=saldoPtfSelezionato.getCtv();
				}
				// Both client branches leave out the title itself. With A=100 (the title), C=70
				// outside the constraint and B=50 inside it, the result is 70.
				if(
					Util.isCliente6() && 
					(!GestoreTitoli.getInstance().isTitoloInVincolo(codiceTitoloCorrenteCompletoMenoCodiceRapporto,vincolo,richiesta54.getParametriPicking().getBancaRete())
						&& codiceTitoloCorrenteCompleto!=null && !codiceTitoloCorrenteCompleto.equalsIgnoreCase(titoloMassimoAllocabile))
				){
					totale+=saldoPtfSelezionato.getCtv();
				}
			}

		} else if (tipoVincolo.equalsIgnoreCase("DELTA")) {

			for (Object saldoObject : richiesta54.getPtfComponentiDeltaPerVerificaVincoliDeltaCommerciali().getSaldi()) {
				SaldoSuitability saldoComponenteDeltaPerVerificaVincoliDeltaCommerciali = (SaldoSuitability) saldoObject;

				String codiceTitoloCorrente = saldoComponenteDeltaPerVerificaVincoliDeltaCommerciali.getCodice();
				String secondoCodiceCorrente = saldoComponenteDeltaPerVerificaVincoliDeltaCommerciali.getSecondoCodice();
				String codiceTitoloCorrenteCompleto = saldoComponenteDeltaPerVerificaVincoliDeltaCommerciali.getCodiceCompleto();
				String codiceTitoloCorrenteCompletoMenoCodiceRapporto = GestoreTitoli.getInstance().
						getCodiceCompletoMenoCodiceRapporto(codiceTitoloCorrenteCompleto);

				if (!Util.isCliente6() && codiceTitoloCorrente != null && secondoCodiceCorrente != null
						&& !codiceTitoloCorrente.equalsIgnoreCase(secondoCodiceCorrente)) {
					
					// se il mio ptf selezionato presente due portafoglio diversi e a me
					// serve solo il mio ptf finale
					continue;
				}
				
				if(!Util.isCliente6() && 
						(!GestoreTitoli.getInstance().isTitoloInVincolo(codiceTitoloCorrente,vincolo,richiesta54.getParametriPicking().getBancaRete())
						&& codiceTitoloCorrente!=null && !codiceTitoloCorrente.equalsIgnoreCase(titoloMassimoAllocabile))){
					totale+=saldoComponenteDeltaPerVerificaVincoliDeltaCommerciali.getCtv();
				}
				
				if(
					Util.isCliente6() && 
					(!GestoreTitoli.getInstance().isTitoloInVincolo(codiceTitoloCorrenteCompletoMenoCodiceRapporto,vincolo,richiesta54.getParametriPicking().getBancaRete())
						&& codiceTitoloCorrenteCompleto!=null && !codiceTitoloCorrenteCompleto.equalsIgnoreCase(titoloMassimoAllocabile))
				){
					totale+=saldoComponenteDeltaPerVerificaVincoliDeltaCommerciali.getCtv();
				}
			}
		}

		return totale;
	}

	/**
	 * Check Finale del controllo con suitability
	 * 
	 * @param richiesta54
	 * @param titoliMassimoAllocabileMap
	 * @throws RiskEngineException
	 */
	@Override
	protected void checkFinaleSuitability(Richiesta54 richiesta54,
			Map<String, TitoloMassimoAllocabile> titoliMassimoAllocabileMap) throws RiskEngineException {

		for (TitoloMassimoAllocabile titoloMassimoAllocabile : titoliMassimoAllocabileMap.values()) {
			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap()
					.get(titoloMassimoAllocabile.getCodice());
			// Titles with no selectable info are left unchanged.
			if (infoTitoloSelezionabile == null) {
				continue;
			}
			String primoCodice = infoTitoloSelezionabile.getPrimoCodice();
			String secondoCodice = infoTitoloSelezionabile.getSecondoCodice();
			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();

			double ctvMassimoArrotondato = titoloMassimoAllocabile.getCtvMassimo();
			try {
				if (!infoTitoloSelezionabile.checkAdeguatezzaSuCtvMaxCalcolatoControlloSuitabilityPerPtfTest(
						primoCodice, secondoCodice, codiceCompleto, ctvMassimoArrotondato)) {

					double ctvInPtfMantengo = 0d;
					// For cliente 6 the kept portfolio is ignored, so the cap becomes just the
					// minimum lot.
					if(!Util.isCliente6()) {
						ctvInPtfMantengo = GestoreTitoli.getInstance().getCtvInPtfCodiceCatalogoCompleto(
							richiesta54.getPtfMantengo(), primoCodice, secondoCodice, codiceCompleto);
					}
					
					// A title that is not adequate at its computed maximum is capped at what is
					// already kept plus one minimum lot. For example, 1000 kept plus a lot of 500
					// gives 1500.
					titoloMassimoAllocabile.setCtvMassimo(ctvInPtfMantengo
							+ infoTitoloSelezionabile.getLottoMinimoPerSimulazioni());

					if(Util.isCliente6()) {
						// Info aggiuntiva suitability per tutto perimetro cliente 6
						// caso in cui non ho proposto un ctv tale da ricadere in adeguato
						titoloMassimoAllocabile.getProperties().add(new InfoAggiuntivaSE("KOSEFINALE", "1"));
					}
					
				}
			} catch (CloneNotSupportedException e) {
				// If cloning fails, the error is logged and the title keeps its previous maximum.
				LOGGER.error(e,e);
			}

		}

	}

	/**
	 * Calcolo TMD della somma dei CTV in uscita di quel titolo
	 * 
	 * @param richiesta54
	 * @param titoloMassimoAllocabile
	 * @return double
	 */
	@Override
	protected double calcolaTMDTitoloInUscita(Richiesta54 richiesta54, TitoloMassimoAllocabile titoloMassimoAllocabile) {
		/*
		 * Non faccio alcuna considerazione sul tmd dato che sono solo uscite
		 */
		return 0d;
	}

	/**
	 * The list depends on whether the intermediary is cliente 6. The adherence simulations are
	 * added only when the adherence flag is on, and they always come after the base ones.
	 */
	@Override
	protected List<String> getListaSimulazioni() { 
		//costruisco la lista delle simulazioni in base al tipo intermediario
		List<String> simulazioni = new ArrayList<String>();
		
		if (Util.isCliente6()) {
			simulazioni.add("SIM_ESP_CON_6");
		    simulazioni.add("SIM_RISCHIO_MKT_6");
		    simulazioni.add("SIM_RISCHIO_CONCENTRAZIONE_6");
		    simulazioni.add("SIM_CONCENTRAZIONE_COMPLESSI_6");
		    simulazioni.add("SIM_TMD_6");
		    simulazioni.add("SIM_CONCENTRAZIONE_OBBLIGAZIONI_6");
		} else {
			simulazioni.add("SIM_RISCHIO_CRT");
			simulazioni.add("SIM_RISCHIO_MKT");
			simulazioni.add("SIM_CONCENTRAZIONE_COMPLESSI");
			simulazioni.add("SIM_TMD");
		}
		
		if (PPEVariablesI.SIMULAZIONE_ADERENZA_ATTIVA.booleanValue()) {
			if(!Util.isCliente6()) {
				simulazioni.add("SIM_ADERENZA");
			}
			if (Util.isCliente6()) {
				simulazioni.add("SIM_ADERENZA_6");
				// Cliente 6 adds the MAF simulation together with its adherence simulation.
				simulazioni.add("SIM_MAF_6");
			}
		}
			
		return simulazioni;
	}

}
