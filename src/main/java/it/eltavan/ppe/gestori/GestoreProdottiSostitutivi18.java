package it.eltavan.ppe.gestori;

import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.model.impl.ParametriProdottoKey;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;
import it.eltavan.ppe.gestori.model.GestoreProdottiSostitutiviAbstract;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;

import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.Richiesta53;
import eltavan.riskEngine.ppe.model.TitoloInEssereSostitutivi;
import eltavan.riskEngine.ppe.model.TitoloPickingSostitutivi;
import eltavan.riskEngine.ppe.model.TitoloSostituendo;
import eltavan.riskEngine.ppe.model.TitoloSostituendo18;
import eltavan.riskEngine.ppe.model.TitoloSostituto;
import eltavan.riskEngine.ppe.model.TitoloSostituto18;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo18;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD18;
import eltavan.utility.RiskEngineException;

/**
 * Variant 18 of the substitute-product search. It looks up the substituendo by code through
 * GestoreTitoliAbstract and builds TitoloSostituendo18 and TitoloSostituto18. The TMD comes from
 * CalcolatoreTMD18.
 */
public class GestoreProdottiSostitutivi18 extends GestoreProdottiSostitutiviAbstract {


	/**
	 * The global outcome is set to KO first and to OK only as the last statement, so a run that
	 * stops early leaves KO on the request.
	 */
	@Override
	public void determinaProdottiSostitutivi(Messaggio messaggio) throws RiskEngineException {
		Richiesta53 richiesta53 = (Richiesta53) messaggio.getRichiesta();

		// step iniziale, verifica la presenza del codice banca inviato dalla chiamata
		String codiceBanca = richiesta53.getParametriMifid().getCodiceBanca();
		if (codiceBanca == null || "".equalsIgnoreCase(codiceBanca))
			GestoreErroriAbstract.getInstance().generaEccezione("X09");


		// step 1, setta esito globale a KO
		richiesta53.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());

		// step2, identificare i prodotti sostituendi con sostitutivo = 1
		List<TitoloInEssereSostitutivi> listaTitoliInEssereSostitutivi = richiesta53.getPortafoglioInEssereSostitutivi();
		
		// step3, controllo della coerenza delle quantità acquistate ed eventuali delta di vendita, verrà rilevato un errore in caso di incoerenza
		if(listaTitoliInEssereSostitutivi != null){
			ListIterator<TitoloInEssereSostitutivi> listaTitoliInEssereSostitutiviIterator = listaTitoliInEssereSostitutivi.listIterator();
			
			while(listaTitoliInEssereSostitutiviIterator.hasNext()) {
				TitoloInEssereSostitutivi titoloInEssereSostitutivi = listaTitoliInEssereSostitutiviIterator.next();
				
				//se ctv più la modifica intermedia scendono sotto zero si genera errore fatale, eccezione 00
				if((titoloInEssereSostitutivi.getCtv() + titoloInEssereSostitutivi.getCtvDelta()) < 0) 
					GestoreErroriAbstract.getInstance().generaEccezione("00");
				
				// 4. per ciascun prodotto con sostitutivo = 1 si crea il titolo sostituendo con il relativo parametro prodotto
				if(titoloInEssereSostitutivi.getSostitutivo() == 1) {
					
					//recupero il PP del titolo sostituendo a partire dal suo codice
					ParametriProdotto ppTitoloSostituendo = GestoreTitoliAbstract.getInstance().getParametriProdottoFromValore(titoloInEssereSostitutivi.getCodice());
					// A substituendo is added only together with its PP. A code with no PP raises
					// "00" instead.
					if(ppTitoloSostituendo != null) {
						//creo l'oggetto e lo aggiungo ai titoli sostituendi
						TitoloSostituendo titoloSostituendo = new TitoloSostituendo18(richiesta53, titoloInEssereSostitutivi, ppTitoloSostituendo);
						// The request's list keeps the portfolio order, and the output loop below
						// walks this same list.
						richiesta53.getTitoliSostituendi().add(titoloSostituendo);
					}
					else {
						//errore fatale, eccezione 00
						GestoreErroriAbstract.getInstance().generaEccezione("00");
					}
				}
			}
		}

		// step generazione dell'output
		List<TitoloPickingSostitutivi> portafoglioPickingSostitutivi = richiesta53.getPortafoglioPickingSostitutivi();
		// With no substituendi the picking list is left untouched, yet the outcome still ends as
		// OK.
		if(!richiesta53.getTitoliSostituendi().isEmpty()) {
			List<TitoloSostituendo> listaTitoliSostituendi = richiesta53.getTitoliSostituendi();
			ListIterator<TitoloSostituendo> listaTitoliSostituendiIterator = listaTitoliSostituendi.listIterator();
			
			while(listaTitoliSostituendiIterator.hasNext()) {
				TitoloSostituendo titoloSostituendo = listaTitoliSostituendiIterator.next();
				
				// step final, ritorna per ogni titolo sostituendo una lista ordinata per classe di merito (quindi codInternoSostituto di riferimento)
				// di massimo NUMERO_MASSIMO_TITOLI_SOSTITUTIVI_RESTITUIBILI codici interni dei prodotti sostitutivi a cui si fosse abbinato
				// DEVE ESSERE RESTITUITA LA LISTA DEI PRODOTTI CON I PIU' ALTI VOTI
				TitoloPickingSostitutivi titoloPickingSostitutivi = new TitoloPickingSostitutivi();
				titoloPickingSostitutivi.setCodice(titoloSostituendo.getCodice());
				
				// Substitutes must be loaded before sorting, and sorted before the cap below, so
				// that the cap keeps the best-ranked ones.
				caricaTitoliSostituti(richiesta53, titoloSostituendo);
				titoloSostituendo.sortListaTitoliSostituti();
				
				// Aggiungo alla risposta solo i primi codici del titolo sostitutivi
				List<TitoloSostituto> listaTitoliSostituti = titoloSostituendo.getListaTitoliSostituti();
				if(listaTitoliSostituti != null) {
					ListIterator<TitoloSostituto> listaTitoliSostitutiIterator = listaTitoliSostituti.listIterator();
					int numeroTitoliSostituti = 0;
					// For example, a cap of 5 with 8 candidates returns the first 5 after sorting.
					// With 3 candidates all 3 are returned.
					while(listaTitoliSostitutiIterator.hasNext() && numeroTitoliSostituti < PPEVariablesI.NUMERO_MASSIMO_TITOLI_SOSTITUTIVI_RESTITUIBILI.intValue()) {
						TitoloSostituto titoloSostituto = listaTitoliSostitutiIterator.next();
						// Here the substitute code is returned whole.
						titoloPickingSostitutivi.getTitoliSostitutivi().add(titoloSostituto.getCodiceTitoloSostituto());
						numeroTitoliSostituti ++;
					}
				}
				
				// One picking entry is added per substituendo, even when no substitute codes were
				// added to it.
				portafoglioPickingSostitutivi.add(titoloPickingSostitutivi);
			}
		}

		// setta esito globale a OK
		richiesta53.setEsitoGlobale(PPEVariablesI.VALORE_OK.getValue());
	}
	
	
	@Override
	protected void gestisciTitoloSostituto(Richiesta53 richiesta53, String codiceTitoloSostituto, ParametriProdotto ppTitoloSostituto, TitoloSostituendo titoloSostituendo) throws RiskEngineException {
		// Any null argument skips the candidate silently.
		if (ppTitoloSostituto == null || codiceTitoloSostituto == null || titoloSostituendo == null )
			return;
		String isinSostituto = GestoreTitoli18.getInstance().getIsin(ppTitoloSostituto);
		// Only risk instruments become substitutes. The object created here is not kept, and
		// init() is the only call made on it.
		if (GestoreTitoli.isStrumentoRischio(isinSostituto)) {
			TitoloSostituto titoloSostituto = new TitoloSostituto18(richiesta53, titoloSostituendo, codiceTitoloSostituto, ppTitoloSostituto);
			titoloSostituto.init();
		}
	}


	/**
	 * Viene effettuato il calcolo del TMD per il titolo 
	 * @return l'indice di appartenenza al bucket dell'orizzonte temporale, oppure -1
	 */
	@Override
	protected int getBucketControlloLiquidabilita(Richiesta53 richiesta53, ParametriProdotto pp, double ctv, double ctvDelta, double qta) {
		// -1 is returned when pp is null.
		int iot = -1;
		if (pp != null) {
			SaldoSuitability saldoTMD = creaSaldoSuitabilityPerCalcoloTMDunificato(pp, ctv, qta);

			// The residual time depends on the service carried in the MiFID parameters.
			double tempoResiduo = new CalcolatoreTMD18().calcolaTMD(saldoTMD, richiesta53.getParametriMifid().getServizio());

			double[] orizzontiTemporali = settaOrizzontiTemporali(richiesta53);

			iot = GestorePPEUtils.calcolaIndiceOrizzonteTemporale(tempoResiduo, orizzontiTemporali);
		}
		return iot;
	}

	
	/**
	 * Carica i titoli sostituti scorrendo l'intero catalogo dei prodotti
	 */
	@Override
	protected void caricaTitoliSostitutiDaDominioCompleto(Richiesta53 richiesta53, String chiave, Conditions conditions,
			TitoloSostituendo titoloSostituendo) throws RiskEngineException {

		// Several catalog entries can share one CODICETITOLO, so the loop deduplicates on that
		// code.
		Map<String, ParametriProdotto> catalogoPAA2 = GestoreProdottiPPEAbstract.getInstance().getCatalogoPerBrGbMds();

		Set<String> dominioTitoli = new HashSet<String>();

		for (String key : catalogoPAA2.keySet()) {
			// recupero il codice interno del PP candidato
			String codiceInterno = catalogoPAA2.get(key).getParametriProdottoMap().get("CODICETITOLO");
			// se il codice interno e' gia' stato processato, passo al successivo
			if (dominioTitoli.contains(codiceInterno))
				continue;

			// The code is recorded before the lookups below. A code whose catalog parameters or PP
			// are missing is therefore not retried for another key.
			dominioTitoli.add(codiceInterno);

			ParametriCatalogo18 pc = (ParametriCatalogo18) GestoreSuitability.getInstance().getParametroCatalogo(codiceInterno);

			if (pc == null)
				continue;

			// The key has the form: internal code, then the SaldoSuitability separator, then the
			// catalog ISIN.
			String codiceCompleto = codiceInterno + new SaldoSuitability().getSeparatore() + pc.getCodiceIsin();

			ParametriProdottoKey ppk = GestoreProdottiPPEAbstract.getInstance().createParametriProdottoKeyByCodiceCompleto(codiceCompleto);

			ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(ppk);

			// Only a PP with an id and a codiceAdeguatezza can become a substitute.
			if (pp != null && pp.getId() != null && pp.getId().getCodiceAdeguatezza() != null) {

				// massimizzo SOLO se le condizioni richieste sono presenti e verificate
				if (conditions == null || this.isTitoloRispettanteConditions(conditions, pp))
					elaboraSostitutoDaDominioCompleto(richiesta53, pp, chiave, titoloSostituendo);
			}
		}

	}


}
