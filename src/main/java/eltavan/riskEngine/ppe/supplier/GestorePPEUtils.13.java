package eltavan.riskEngine.ppe.supplier;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;
import it.eltavan.paaengine.logic.Util;
import it.eltavan.paaengine.messaggio.ProdottiKeyType;
import it.eltavan.paaengine.messaggio.impl.ProdottiKeyTypeImpl;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.model.impl.ParametriProdottoKey;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.InfoTitoloPPE;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD4;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD6;
import eltavan.utility.RiskEngineException;

public class GestorePPEUtils {

	/**
	 * Builds one TitoloPPE per existing-portfolio saldo that has product parameters and registers
	 * its InfoTitoloPPE. Saldi whose codes have no parameters are skipped silently. Composite
	 * (policy) codes need parameters for both codes.
	 */
	public static void caricaListaTitoliDaPtfInEssere(Richiesta51 richiesta51, List<TitoloPPE> listaTitoliPPE) throws RiskEngineException{

		// Every percentage threshold below divides by the original investable amount, not the
		// current one. With a zero amount the double divisions give Infinity or NaN instead of
		// throwing.
		double importoInvestibilePerVerificaSoglie = richiesta51.getImportoInvestibileOriginale();

		//MIS ORIZZONTE TEMPORALE ATTUALE      
		for (Object saldoObject : richiesta51.getPtfInEssere().getSaldi()) {
			SaldoSuitability saldo = (SaldoSuitability)saldoObject;

			if(saldo.isSaldoPresenteDoppioCodice() && !saldo.isSaldoCodiceComposto()){
				ProdottiKeyType prodottiKeyType = new ProdottiKeyTypeImpl();
				prodottiKeyType.setCodiceIsin(saldo.getCodiceCatalogo());
				ParametriProdottoKey ppk = new ParametriProdottoKey(prodottiKeyType);				

				if(GestoreProdottiPPE.getInstance().getParametriProdotto(ppk) != null ) {					

					ParametriProdotto pp = GestoreProdottiPPE.getInstance().getParametriProdotto(ppk);

					// Clients 0 and 6 key titles by the full code, the others by the catalogue
					// code. Line 118 uses a different rule, so for cliente3 the TitoloPPE code and
					// this lookup code differ.
					String codiceTitolo = (Util.isCliente0() || Util.isCliente6()) ? saldo.getCodiceCompleto() : saldo.getCodiceCatalogo();

					Double vitaIlliquida = GestoreTitoli.getInstance().getSaldoInPtf(richiesta51.getPtfInEssere(), saldo.getCodice(), saldo.getSecondoCodice(), codiceTitolo ).getVitaIlliquida();

					SaldoSuitability saldoTMD = creaSaldoSuitabilityPerCalcoloTMDunificato(richiesta51, codiceTitolo, pp, saldo.getCtv(), saldo.getQuantita(), 
							saldo.getDataInizio(), vitaIlliquida);

					saldoTMD.setIlliquido(saldo.getIlliquido());

					// Residual time picks the calculator by client: cliente0 uses the unified
					// date-based TMD, cliente4 uses TMD4, and every other client uses TMD6.
					double tempoResiduo = 0;		

					if(Util.isCliente0()){

						double ctvDeltaPerDataTMD = determinaCtvDeltaPerCalcoloTMDunificato(richiesta51, saldoTMD);				

						long dataTMD = CalcolatoreTMD.determinaDataPosizioneOld(saldoTMD, ctvDeltaPerDataTMD);				

						tempoResiduo = new CalcolatoreTMD().calcolaTempoResiduoUnificato(saldoTMD, dataTMD, richiesta51.getParametriMifid().getServizio(), 1d);

					} else if(Util.isCliente4()) {				

						CalcolatoreTMD4 calcolatore4 = new CalcolatoreTMD4();					
						tempoResiduo = calcolatore4.calcolaTMD(saldoTMD, richiesta51.getParametriMifid().getServizio());	

					} else {

						CalcolatoreTMD6 calcolatore6 = new CalcolatoreTMD6();
						tempoResiduo = calcolatore6.calcolaTMD(saldoTMD, richiesta51.getParametriMifid().getServizio());

					}

					double[] orizzontiTemporali = settaOrizzontiTemporali(richiesta51);
					// The index of the time-horizon bucket that contains the residual time decides
					// which horizon the title is assigned to.
					int indiceOrizzonteTemporale = calcolaIndiceOrizzonteTemporale(tempoResiduo, orizzontiTemporali);

					// -1 means not set. Only clients 3 and 6 assign and store these two values.
					double percMinimaAllocazione2 = -1; //cliente3 commerciale
					double percMinimaAllocazione3 = -1;
					double percMinimaAllocazione;

					double lm =  pp.getLottoMinimoIniziale();
					double lms = pp.getVersamentiAggiuntivi();

					if(!GestoreTitoli.getInstance().isTitoloInPtfMantengo(richiesta51, saldo.getCodice(), saldo.getSecondoCodice(), codiceTitolo)){

						// Example: initial minimum lot 1000 against 50000 investable gives 0.02.
						// For cliente4 a configured minimum of 0.05 would raise it to 0.05.
						percMinimaAllocazione = lm / importoInvestibilePerVerificaSoglie;

						if (Util.isCliente4()){

							double d = PAAEngineVariablesI.percInvestimentoMinimo.doubleValue();
							percMinimaAllocazione = Math.max(percMinimaAllocazione, d);

						}

						//cliente 6
						if (Util.isCliente6() && 	lm != 0 ){
							percMinimaAllocazione = calcolaPercAllocazioneMinimaConSogliaLM(richiesta51, lm);			
							percMinimaAllocazione2 = calcolaPercAllocazioneMinimaConSogliaLS(richiesta51, lm, lms);	
							percMinimaAllocazione3 = lm / importoInvestibilePerVerificaSoglie; //COMMERCIAL						
						}

					}  else {  //MANTENGO

						percMinimaAllocazione = pp.getVersamentiAggiuntivi() / importoInvestibilePerVerificaSoglie;

						//cliente 6
						if(Util.isCliente6()){							

							percMinimaAllocazione2 = calcolaPercAllocazioneMinimaConSogliaLS(richiesta51, lm, lms);												
							percMinimaAllocazione3 = lm / importoInvestibilePerVerificaSoglie;

						}											

					}			
					
					String codiceCatalogo = pp.getId().getCodiceIsin();					
					String codice = !Util.isCliente4() ? saldo.getCodiceCompleto() : saldo.getCodiceCatalogo();

					TitoloPPE titoloPPE = null;
					
					// The last argument is the same parameters only for cliente0, and null for
					// every other client.
					titoloPPE = new TitoloPPE(codice, indiceOrizzonteTemporale, percMinimaAllocazione, pp, Util.isCliente0() ? pp : null);	

					titoloPPE.initTitoloPPE(richiesta51, saldo);

					if(Util.isCliente6()){
										
							titoloPPE.setPercMinimaAllocazione2(percMinimaAllocazione2);
							titoloPPE.setPercMinimaAllocazione3(percMinimaAllocazione3);
						
					}

					InfoTitoloPPE infoTitoloPPE = new InfoTitoloPPE(richiesta51, saldo, titoloPPE, tempoResiduo);
					infoTitoloPPE.initInfoTitoloPPE();  			

					if(Util.isCliente6()){
						titoloPPE.setPercMinimaAllocazione2(percMinimaAllocazione2);
					    titoloPPE.setPercMinimaAllocazione3(percMinimaAllocazione3);
					}						
					
					// titolo in scadenza e in mantengo: la soglia minima usa i versamenti aggiuntivi
					if(richiesta51.isMappaInfoTitoloPPEdaAggiornare() && infoTitoloPPE.isTitoloInScadenza() && infoTitoloPPE.isTitoloInMantengo()){
						percMinimaAllocazione = pp.getVersamentiAggiuntivi() / importoInvestibilePerVerificaSoglie; 
					}else{
						percMinimaAllocazione = lm / importoInvestibilePerVerificaSoglie;

						if (Util.isCliente4()){

							double d = PAAEngineVariablesI.percInvestimentoMinimo.doubleValue();
							percMinimaAllocazione = Math.max(percMinimaAllocazione, d);

						}

						if (Util.isCliente6() && 	lm != 0 ){							

							if(infoTitoloPPE.isTitoloInMantengo()){

								double importoTotaleInvMin = pp.getVersamentiAggiuntivi();
								percMinimaAllocazione = importoTotaleInvMin / importoInvestibilePerVerificaSoglie;
								// Clamped to [0, 1]. For example, additional payments of 5000
								// against 2000 investable give 2.5, which becomes 1.0.
								percMinimaAllocazione = Math.min(Math.max(percMinimaAllocazione, 0.0d), 1.0d);

							}else{

								percMinimaAllocazione = calcolaPercAllocazioneMinimaConSogliaLM(richiesta51, lm);							

								percMinimaAllocazione2 = calcolaPercAllocazioneMinimaConSogliaLS(richiesta51, lm, lms);												
								percMinimaAllocazione3 = lm / importoInvestibilePerVerificaSoglie;

							}
						} 												
					}
					
					titoloPPE.setPercMinimaAllocazione(percMinimaAllocazione);
					
					// For cliente3, the second threshold mirrors the main one. The third uses the
					// commercial amounts, additional payments when in mantengo and the initial lot
					// otherwise, clamped to [0, 1].
					if(Util.isCliente3() ){
						//Aggiunto commerciali x cliente3
						percMinimaAllocazione2 = percMinimaAllocazione;

						if(infoTitoloPPE.isTitoloInMantengo()){
							double importoTotaleInvMin = pp.getVersamentiAggiuntiviCommerciali();
							percMinimaAllocazione3 = importoTotaleInvMin / importoInvestibilePerVerificaSoglie;
							percMinimaAllocazione3 = Math.min(Math.max(percMinimaAllocazione3, 0.0d), 1.0d);

						}else{
							double importoTotaleInvMin = pp.getLottoMinimoInizialeCommerciale();
							percMinimaAllocazione3 = importoTotaleInvMin / importoInvestibilePerVerificaSoglie;
							percMinimaAllocazione3 = Math.min(Math.max(percMinimaAllocazione3, 0.0d), 1.0d);

						}

					}
					
					if(Util.isCliente3() || Util.isCliente6()) {

						titoloPPE.setPercMinimaAllocazione2(percMinimaAllocazione2);
						titoloPPE.setPercMinimaAllocazione3(percMinimaAllocazione3);

					}		
					
					if(richiesta51.isMigliorativaAderenza()){
						titoloPPE.setInCalcoloAderenza(infoTitoloPPE.isTitoloInCalcoloAderenza());							
					}

					// Expiring titles in a renewal request enter the info map even when they are
					// not proposed as order titles below.
					if(richiesta51.isRichiestaRinnovoPO() && infoTitoloPPE.isTitoloInScadenza()){	
						//aggiunto alle info titolo senza metterlo fra i titoli per proporre un ordine
						richiesta51.addInfoTitoloPPE(infoTitoloPPE);
					} 

					//NB qui scarto i titoli con scadenza in passato
					if(titoloPPE.getStato0(infoTitoloPPE) == 0){
						
						// Records the catalogue code so that later steps can tell which titles
						// came from the existing portfolio.
						if(Util.isCliente0() || Util.isCliente6()) {
							//aggiungo il codice alla lista dei titoli caricati da Ptf in essere
							richiesta51.getTitoliCaricatiDaPtfInEssereSet().add(codiceCatalogo);
						}						

						richiesta51.addInfoTitoloPPE(infoTitoloPPE);
						listaTitoliPPE.add(titoloPPE);						

					}		
					
				}
				
			}
			
			else if (saldo.isSaldoCodiceComposto()) {		
				// gestione codice composto
				String codiceSemplice = saldo.getCodice();
				String codicePolizza = saldo.getSecondoCodice();

				ProdottiKeyType prodottiKeyTypeCodiceSemplice = new ProdottiKeyTypeImpl();
				prodottiKeyTypeCodiceSemplice.setCodiceIsin(codiceSemplice);
				ParametriProdottoKey ppkCodiceSemplice = new ParametriProdottoKey(prodottiKeyTypeCodiceSemplice);

				ProdottiKeyType prodottiKeyTypeCodicePolizza = new ProdottiKeyTypeImpl();
				prodottiKeyTypeCodicePolizza.setCodiceIsin(codicePolizza);
				ParametriProdottoKey ppkCodicePolizza = new ParametriProdottoKey(prodottiKeyTypeCodicePolizza);

				// Both the single code and the policy code must have product parameters. Otherwise
				// the position is ignored.
				if(	GestoreProdottiPPE.getInstance().getParametriProdotto( ppkCodiceSemplice ) != null && 
						GestoreProdottiPPE.getInstance().getParametriProdotto( ppkCodicePolizza ) != null ){

					ParametriProdotto ppCodicePolizza = GestoreProdottiPPE.getInstance().getParametriProdotto( ppkCodicePolizza );
					ParametriProdotto ppCodiceSemplice = GestoreProdottiPPE.getInstance().getParametriProdotto( ppkCodiceSemplice );

					// A NaN weight drops the policy position entirely. For cliente0 the weight
					// scales the residual time, where simple titles use 1.
					double peso = calcolaPesoPercentualeMedioTitoloInPolizzaRispettoTotalePolizzeConVincoloMantengo(richiesta51, codiceSemplice, codicePolizza);

					if(!Double.isNaN(peso)){ 

						Double vitaIlliquida = GestoreTitoli.getInstance().getSaldoInPtf(richiesta51.getPtfInEssere(), codiceSemplice, codicePolizza,
								saldo.getCodiceCompleto()).getVitaIlliquida();

						SaldoSuitability saldoTMD = creaSaldoSuitabilityPerCalcoloTMDunificatoPolizze(richiesta51, ppCodiceSemplice, ppCodicePolizza, saldo.getCtv(), 
								saldo.getQuantita(), saldo.getDataInizio(), vitaIlliquida);

						double tempoResiduo = 0;				

						if(Util.isCliente0()){

							double ctvDeltaPerDataTMD = determinaCtvDeltaPerCalcoloTMDunificato(richiesta51, saldoTMD);				

							long dataTMD = CalcolatoreTMD.determinaDataPosizioneOld(saldoTMD, ctvDeltaPerDataTMD);				

							tempoResiduo = new CalcolatoreTMD().calcolaTempoResiduoUnificato(saldoTMD, dataTMD, richiesta51.getParametriMifid().getServizio(), peso);

						} else if(Util.isCliente4()){				

							CalcolatoreTMD4 calcolatore4 = new CalcolatoreTMD4();					
							tempoResiduo = calcolatore4.calcolaTMD(saldoTMD, richiesta51.getParametriMifid().getServizio());	

						} else {											

							CalcolatoreTMD6 calcolatore6 = new CalcolatoreTMD6();
							tempoResiduo = calcolatore6.calcolaTMD(saldoTMD, richiesta51.getParametriMifid().getServizio());	

						}				

						double[] orizzontiTemporali = settaOrizzontiTemporali(richiesta51);
						int indiceOrizzonteTemporale = calcolaIndiceOrizzonteTemporale(tempoResiduo, orizzontiTemporali);											

						double percMinimaAllocazione2 = -1; //cliente3 commerciale
						double percMinimaAllocazione3 = -1; //cliente3 commerciale
						double percMinimaAllocazione;
						// Lot and additional payments come from the policy parameters, not from
						// the single title inside it.
						double lm =  ppCodicePolizza.getLottoMinimoIniziale();
						double lms = ppCodicePolizza.getVersamentiAggiuntivi();

						if(!GestoreTitoli.getInstance().isTitoloInPtfMantengo(richiesta51, codiceSemplice, codicePolizza, saldo.getCodiceCompleto() )){

							percMinimaAllocazione = lm / importoInvestibilePerVerificaSoglie;

							if (Util.isCliente4()){
								double d = PAAEngineVariablesI.percInvestimentoMinimo.doubleValue();
								percMinimaAllocazione = Math.max(percMinimaAllocazione, d);
							}

							//cliente 6
							if (Util.isCliente6() && 	lm != 0 ){
								percMinimaAllocazione = calcolaPercAllocazioneMinimaConSogliaLM(richiesta51, lm);

								percMinimaAllocazione2 = calcolaPercAllocazioneMinimaConSogliaLS(richiesta51, lm, lms);

								percMinimaAllocazione3 = lm / importoInvestibilePerVerificaSoglie;

							}

						} else {

							percMinimaAllocazione = ppCodicePolizza.getVersamentiAggiuntivi() / importoInvestibilePerVerificaSoglie;

							//cliente 6
							if(Util.isCliente6()){

								percMinimaAllocazione2 = calcolaPercAllocazioneMinimaConSogliaLS(richiesta51, lm, lms);

								percMinimaAllocazione3 = lm / importoInvestibilePerVerificaSoglie;
							}
						}

						String codiceTitolo = codiceSemplice;
						TitoloPPE titoloPPE = null;						
												
						//MARCATURA COMPLETA SU OGNI SINGOLO TITOLO IN POLIZZA DI CODICE SEMPLICE MARCATO					
						String codiceTitoloMarcato = GestoreTitoli.getInstance().aggiungiMarcaturaCodiceSempliceInPolizza(codiceTitolo, PPEVariablesI.VALORE_MARCATURA.getValue());							
						
						titoloPPE = new TitoloPPE(codiceTitoloMarcato, indiceOrizzonteTemporale, percMinimaAllocazione, 
								ppCodiceSemplice, ppCodicePolizza);
						titoloPPE.initTitoloPPE(richiesta51, saldo);	

						// copia della lista prima dell'inserimento, usata per il controllo dei duplicati
						List<TitoloPPE> duplicatoListaTitoliCorrente = new ArrayList<TitoloPPE>(listaTitoliPPE);

						InfoTitoloPPE infoTitoloPPE = new InfoTitoloPPE(richiesta51, saldo, titoloPPE, tempoResiduo);  										
						infoTitoloPPE.initInfoTitoloPPE();

						//Aggiunto commerciali x cliente3
						if(Util.isCliente3() ){

							percMinimaAllocazione2 = percMinimaAllocazione;

							if(infoTitoloPPE.isTitoloInMantengo()){

								double importoTotaleInvMin = ppCodicePolizza.getVersamentiAggiuntiviCommerciali();						

								percMinimaAllocazione3 = importoTotaleInvMin / importoInvestibilePerVerificaSoglie;
								percMinimaAllocazione3 = Math.min(Math.max(percMinimaAllocazione3, 0.0d), 1.0d);

							} else{

								double importoTotaleInvMin = ppCodicePolizza.getLottoMinimoInizialeCommerciale();						

								percMinimaAllocazione3 = importoTotaleInvMin / importoInvestibilePerVerificaSoglie;
								percMinimaAllocazione3 = Math.min(Math.max(percMinimaAllocazione3, 0.0d), 1.0d);
							}															

						}

						if(Util.isCliente3() || Util.isCliente6()) {

							titoloPPE.setPercMinimaAllocazione2(percMinimaAllocazione2);
							titoloPPE.setPercMinimaAllocazione3(percMinimaAllocazione3);

						} 

						if(richiesta51.isMigliorativaAderenza()){
							titoloPPE.setInCalcoloAderenza(infoTitoloPPE.isTitoloInCalcoloAderenza());					
						}

						//NB qui scarto i titoli con scadenza in passato
						if(titoloPPE.getStato(infoTitoloPPE) == 0){

							// For cliente0 this block always runs, even when the title is a
							// duplicate, so the info map is still merged. For other clients a
							// duplicate skips both the list and the map.
							if(Util.isCliente0() || !contieneTitoloDuplicatoPz(titoloPPE, duplicatoListaTitoliCorrente))
							{

								// il titolo viene aggiunto alla lista solo se non e' gia' presente
								if((Util.isCliente0() && !contieneTitoloDuplicatoPz(titoloPPE, duplicatoListaTitoliCorrente)) ||
										!Util.isCliente0()){

									//titolo e infoTItoloMap hanno lo stesso codice
									listaTitoliPPE.add(titoloPPE);
								}

								// The policy update and the info-map merge happen only when the
								// map is not flagged for update. Otherwise the title is only
								// listed.
								if(!richiesta51.isMappaInfoTitoloPPEdaAggiornare()){

									richiesta51.addUpdatePolizzaPPE(saldo, titoloPPE);

									Map<String, InfoTitoloPPE> infoTitoliMap = richiesta51.getInfoTitoliMap();
									InfoTitoloPPE infoTitoloPPEpresente = infoTitoliMap.get(titoloPPE.getCodice());


									// A second position with the same marked code merges into one
									// entry. For example, ctv 1000 plus an existing ctv 2500 gives
									// a single info with ctv 3500, built from a clone of the
									// current saldo.
									if(infoTitoloPPEpresente != null){	
										//NB non aggiorno saldoTitoloInPtfInEssere etc..								

										double ctv1 = saldo.getCtv();
										double ctv2 = infoTitoloPPEpresente.getSaldoTitoloInPtfInEssere().getCtv();

										// somma dei ctv delle due posizioni
										double newCtv = ctv1 + ctv2;											
										
										SaldoSuitability newSaldo = (SaldoSuitability)saldo.clone();
										newSaldo.setCtv(newCtv);											
										
										InfoTitoloPPE newInfoTitoloPPE = new InfoTitoloPPE(richiesta51, newSaldo, titoloPPE, tempoResiduo);  	

										newInfoTitoloPPE.initInfoTitoloPPE();			

										// Removes the old entry first so that the merged one
										// replaces it under the same code.
										infoTitoliMap.remove(titoloPPE.getCodice());        	

										richiesta51.addInfoTitoloPPE(newInfoTitoloPPE);       	

									} else {							

										richiesta51.addInfoTitoloPPE(infoTitoloPPE);


									}

								}

							}

						}

					}

				}

			}
		}




	}
	/**
	 * Returns -1 when no limit applies: composite code, ctv <= 0, missing info or parameters, or
	 * tmdtDelta <= uBucketOld. Otherwise returns a fraction of the original investable amount.
	 */
	public static double determinaLimiteVincoloSingoloTitoloControlloUnificatoLiquidabilitaCosti(Richiesta51 richiesta51, SaldoSuitability saldo) {		

		String primoCodice = saldo.getCodice();
		String secondoCodice = saldo.getSecondoCodice();
		String codiceCatalogo = saldo.getCodiceCatalogo();
		String codiceCompleto = saldo.getCodiceCompleto();			

		String codiceTitolo = (Util.isCliente0() || Util.isCliente6()) ? codiceCompleto : codiceCatalogo;

		// solo se non è in polizza
		if(!GestoreSuitability.getInstance().isTitoloComposto(primoCodice, secondoCodice)) {

			PtfIsr ptfInEssere = richiesta51.getPtfInEssere();							
			double ctv = GestoreTitoli.getInstance().getCtvOrigInPtf(ptfInEssere, primoCodice, secondoCodice, codiceTitolo );

			// solo se in po0
			if( ctv > 0 ) {

				InfoTitoloPPE infoTitoloPPE =(InfoTitoloPPE) richiesta51.getInfoTitoliMap().get(codiceTitolo);
				if(infoTitoloPPE != null && infoTitoloPPE.isTitoloInPtfInEssere() && infoTitoloPPE.getTitoloPPE().getParametriProdottoTitolo() != null 
						&& infoTitoloPPE.getSaldoTitoloInPtfInEssere() != null) {

					double qta = GestoreTitoli.getInstance().getQtaInPtfCodiceCatalogo(ptfInEssere, primoCodice, secondoCodice, codiceTitolo );

					Double vitaIlliquida = GestoreTitoli.getInstance().getSaldoInPtf(richiesta51.getPtfInEssere(), primoCodice, secondoCodice, 
							codiceTitolo).getVitaIlliquida();

					SaldoSuitability saldoTMD = creaSaldoSuitabilityPerCalcoloTMDunificato(richiesta51, codiceTitolo, 
							infoTitoloPPE.getTitoloPPE().getParametriProdottoTitolo(), ctv, qta, infoTitoloPPE.getSaldoTitoloInPtfInEssere().getDataInizio(), vitaIlliquida);

					// The same saldo is evaluated twice, once with the flag true and once with
					// false, giving the two TMD values that are interpolated below.
					double uBucketOld = determinaUbucketOld(richiesta51, saldoTMD);					
					double tmdtOld = determinaTMDTperVincoloControlloUnificato(richiesta51, saldoTMD, true);
					double tmdtDelta  = determinaTMDTperVincoloControlloUnificato(richiesta51, saldoTMD, false);

					// A non-positive denominator would make delta infinite or negative, so -1 is
					// returned instead.
					if(tmdtDelta - uBucketOld <= 0){

						return -1d;

					}  else {

						double delta = 0;

						// Solves (ctv*tmdtOld + delta*tmdtDelta) / (ctv + delta) = uBucketOld for
						// delta. For example, ctv 10000 with old 3, bucket 5 and delta 7 gives
						// delta 10000 and a limit of 20000. Against 100000 investable that is 0.2.
						delta = ctv * ((uBucketOld - tmdtOld) / (tmdtDelta - uBucketOld));

						double limiteSingoloTitoloAssoluto = ctv + delta;   


						//lo riporta in percentuale																		
						double limiteSingoloTitoloRelativo2 = limiteSingoloTitoloAssoluto / richiesta51.getImportoInvestibileOriginale();

						return limiteSingoloTitoloRelativo2;

					}

				}

			}

		}

		return -1d;

	}
	/**
	 * Returns the upper bound of the horizon bucket that contains the TMD computed with the flag
	 * set to true.
	 */
	public static double determinaUbucketOld(Richiesta51 richiesta51, SaldoSuitability saldo) {

		double tempoResiduo = determinaTMDTperVincoloControlloUnificato(richiesta51, saldo, true);

		double[] valoriOrizzontiTemporali = settaOrizzontiTemporali(richiesta51);

		double limiteSuperioreBucketOriginale = calcolaLimiteSuperioreBucketTemporale(tempoResiduo, valoriOrizzontiTemporali);

		return limiteSuperioreBucketOriginale;

	}



}
