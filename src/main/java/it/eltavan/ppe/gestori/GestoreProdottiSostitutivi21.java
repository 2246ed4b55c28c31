package it.eltavan.ppe.gestori;

import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.model.impl.ParametriProdottoKey;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;
import it.eltavan.ppe.gestori.model.GestoreProdottiSostitutiviAbstract;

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
import eltavan.riskEngine.ppe.model.TitoloSostituendo21;
import eltavan.riskEngine.ppe.model.TitoloSostituto;
import eltavan.riskEngine.ppe.model.TitoloSostituto21;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD21;
import eltavan.utility.RiskEngineException;

/**
 * Variant 21 of the substitute-product search. It resolves the substituendo through its
 * aggregating code and builds TitoloSostituendo21 and TitoloSostituto21. The TMD comes from
 * CalcolatoreTMD21.
 */
public class GestoreProdottiSostitutivi21 extends GestoreProdottiSostitutiviAbstract {


	/**
	 * The outcome stays KO unless the whole method completes, because OK is set only as the last
	 * statement.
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
				// The ctv plus ctvDelta check applies to every holding. For example, 500 and -600
				// give -100, which raises "00".
				TitoloInEssereSostitutivi titoloInEssereSostitutivi = listaTitoliInEssereSostitutiviIterator.next();
				
				//se ctv più la modifica intermedia scendono sotto zero si genera errore fatale, eccezione 00
				if((titoloInEssereSostitutivi.getCtv() + titoloInEssereSostitutivi.getCtvDelta()) < 0) 
					GestoreErroriAbstract.getInstance().generaEccezione("00");
				
				// 4. per ciascun prodotto con sostitutivo = 1 si crea il titolo sostituendo con il relativo parametro prodotto
				if(titoloInEssereSostitutivi.getSostitutivo() == 1) {
					
					//recupero il PP del titolo sostituendo a partire dal suo codice aggregante
					SaldoSuitability ss = new SaldoSuitability();
					ss.setCodice(titoloInEssereSostitutivi.getCodice());
					// The PP is resolved from a SaldoSuitability carrying only the code. A null
					// result raises "00", so no substituendo is added without its PP.
					ParametriProdotto ppTitoloSostituendo = GestorePortafogliBisogno21.recuperaParametriPPDaAggregante(ss);
					if(ppTitoloSostituendo != null) {
						//creo l'oggetto e lo aggiungo ai titoli sostituendi
						TitoloSostituendo titoloSostituendo = new TitoloSostituendo21(richiesta53, titoloInEssereSostitutivi, ppTitoloSostituendo);
						// Insertion order here is the order of the output below.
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
		// An empty list produces no picking entries, and the outcome is still OK.
		if(!richiesta53.getTitoliSostituendi().isEmpty()) {
			List<TitoloSostituendo> listaTitoliSostituendi = richiesta53.getTitoliSostituendi();
			ListIterator<TitoloSostituendo> listaTitoliSostituendiIterator = listaTitoliSostituendi.listIterator();
			
			while(listaTitoliSostituendiIterator.hasNext()) {
				TitoloSostituendo titoloSostituendo = listaTitoliSostituendiIterator.next();
				
				// final step, ritorna per ogni titolo sostituendo una lista ordinata per classe di merito (quindi codInternoSostituto di riferimento)
				// di massimo NUMERO_MASSIMO_TITOLI_SOSTITUTIVI_RESTITUIBILI codici interni dei prodotti sostitutivi a cui si fosse abbinato
				// DEVE ESSERE RESTITUITA LA LISTA DEI PRODOTTI CON I PIU' ALTI VOTI
				TitoloPickingSostitutivi titoloPickingSostitutivi = new TitoloPickingSostitutivi();
				titoloPickingSostitutivi.setCodice(titoloSostituendo.getCodice());
				
				// Loading, then sorting, must come before the truncation, so that the cap keeps
				// the highest-ranked codes.
				caricaTitoliSostituti(richiesta53, titoloSostituendo);					
				titoloSostituendo.sortListaTitoliSostituti();
				
				// Aggiungo alla risposta solo i primi codici del titolo sostitutivi
				List<TitoloSostituto> listaTitoliSostituti = titoloSostituendo.getListaTitoliSostituti();
				if(listaTitoliSostituti != null) {
					ListIterator<TitoloSostituto> listaTitoliSostitutiIterator = listaTitoliSostituti.listIterator();
					int numeroTitoliSostituti = 0;
					// The cap bounds how many codes are returned per substituendo. A shorter list
					// is returned whole.
					while(listaTitoliSostitutiIterator.hasNext() && numeroTitoliSostituti < PPEVariablesI.NUMERO_MASSIMO_TITOLI_SOSTITUTIVI_RESTITUIBILI.intValue()) {
						TitoloSostituto titoloSostituto = listaTitoliSostitutiIterator.next();
						
						// restituisco solo il codice interno, la parte che precede il separatore
						String codiceIterno = titoloSostituto.getCodiceTitoloSostituto().substring(0, titoloSostituto.getCodiceTitoloSostituto().indexOf(new SaldoSuitability().getSeparatore()));
						
						titoloPickingSostitutivi.getTitoliSostitutivi().add(codiceIterno);
						numeroTitoliSostituti ++;
					}
				}
				
				// An entry is added even when its substitute list was null or empty.
				portafoglioPickingSostitutivi.add(titoloPickingSostitutivi);
			}
		}

		// setta esito globale a OK
		richiesta53.setEsitoGlobale(PPEVariablesI.VALORE_OK.getValue());
	}
	
	@Override
	protected void gestisciTitoloSostituto(Richiesta53 richiesta53, String codiceTitoloSostituto, ParametriProdotto ppTitoloSostituto, TitoloSostituendo titoloSostituendo) throws RiskEngineException {
		// A null argument drops the candidate without error.
		if (ppTitoloSostituto == null || codiceTitoloSostituto == null || titoloSostituendo == null )
			return;
		String isinSostituto = GestoreTitoli21.getInstance().getIsin(ppTitoloSostituto);
		// Only risk instruments, judged by ISIN, are turned into substitutes. init() is the only
		// call made on the new object.
		if (GestoreTitoli.isStrumentoRischio(isinSostituto)) {
			TitoloSostituto titoloSostituto = new TitoloSostituto21(richiesta53, titoloSostituendo, codiceTitoloSostituto, ppTitoloSostituto);
			titoloSostituto.init();
		}
	}
	

	/**
	 * Viene effettuato il calcolo del TMD per il titolo 
	 * @return l'indice di appartenenza al bucket dell'orizzonte temporale, oppure -1
	 */
	@Override
	protected int getBucketControlloLiquidabilita(Richiesta53 richiesta53, ParametriProdotto pp, double ctv, double ctvDelta, double qta) {
		// -1 means no bucket and is returned when pp is null.
		int iot = -1;
		if (pp != null) {
			SaldoSuitability saldoTMD = creaSaldoSuitabilityPerCalcoloTMDunificato(pp, ctv, qta);

			// The residual time is computed per service taken from the MiFID parameters.
			double tempoResiduo = new CalcolatoreTMD21().calcolaTMD(saldoTMD, richiesta53.getParametriMifid().getServizio());

			double[] orizzontiTemporali = settaOrizzontiTemporali(richiesta53);

			iot = GestorePPEUtils.calcolaIndiceOrizzonteTemporale(tempoResiduo, orizzontiTemporali);
		}
		return iot;
	}
	
	/**
	 * Carica i titoli sostituti scorrendo l'intero catalogo dei prodotti
	 */
	@Override
	protected void caricaTitoliSostitutiDaDominioCompleto(Richiesta53 richiesta53, String chiave, Conditions conditions, TitoloSostituendo titoloSostituendo) throws RiskEngineException {

		Map<String, ParametriProdotto> catalogoPAA2 = GestoreProdottiPPEAbstract.getInstance().getCatalogoPerBrGbMds();

		// mantiene traccia dei codici interni gia' processati (i PP possono essere di piu' di uno per codice interno)
		Set<String> dominioTitoli = new HashSet<String>();


		// Catalog keys can repeat the same CODICETITOLO, so each code is handled once.
		for (String key : catalogoPAA2.keySet()) {
			// recupero il codice interno del PP candidato
			String codiceTitolo = catalogoPAA2.get(key).getParametriProdottoMap().get("CODICETITOLO");
			// se il codice interno e' gia' stato processato, passo al successivo
			if (dominioTitoli.contains(codiceTitolo))
				continue;

			// The code is added before the PP lookup, so a code whose PP is missing or incomplete
			// is skipped for the rest of the loop.
			dominioTitoli.add(codiceTitolo);

			// costruisco la chiave del PP a partire dal codice titolo
			SaldoSuitability ss = new SaldoSuitability();
			ss.setCodice(codiceTitolo);
			// The PP key is built from the code alone.
			ParametriProdottoKey ppk = GestoreProdottiPPEAbstract.getInstance().createParametriProdottoKey(ss);

			ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(ppk);

			// A PP without an id or a codiceAdeguatezza is ignored.
			if (pp != null && pp.getId() != null && pp.getId().getCodiceAdeguatezza() != null) {

				// massimizzo SOLO se le condizioni richieste sono presenti e verificate
				if (conditions == null || this.isTitoloRispettanteConditions(conditions, pp))
					elaboraSostitutoDaDominioCompleto(richiesta53, pp, chiave, titoloSostituendo);
			}
		}

	}
	
	

}
