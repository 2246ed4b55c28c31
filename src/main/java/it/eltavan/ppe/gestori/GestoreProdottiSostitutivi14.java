/*
 * Builds the substitute products for a Richiesta53 request, using TitoloSostituendo14 and
 * TitoloSostituto14 models and CalcolatoreTMD14 for liquidability buckets.
 * determinaProdottiSostitutivi validates the bank code and collects the flagged holdings. For each
 * one it loads candidates through the inherited caricaTitoliSostituti, sorts them and returns at
 * most the configured number of codes. gestisciTitoloSostituto filters candidates to risk
 * instruments. getBucketControlloLiquidabilita converts a product's TMD into a time-horizon index.
 */
package it.eltavan.ppe.gestori;

import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestoreProdottiSostitutiviAbstract;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;

import java.util.List;
import java.util.ListIterator;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.Richiesta53;
import eltavan.riskEngine.ppe.model.TitoloInEssereSostitutivi;
import eltavan.riskEngine.ppe.model.TitoloPickingSostitutivi;
import eltavan.riskEngine.ppe.model.TitoloSostituendo;
import eltavan.riskEngine.ppe.model.TitoloSostituendo14;
import eltavan.riskEngine.ppe.model.TitoloSostituto;
import eltavan.riskEngine.ppe.model.TitoloSostituto14;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD14;
import eltavan.utility.RiskEngineException;

public class GestoreProdottiSostitutivi14 extends GestoreProdottiSostitutiviAbstract {

	@Override
	public void determinaProdottiSostitutivi(Messaggio messaggio) throws RiskEngineException {
		Richiesta53 richiesta53 = (Richiesta53) messaggio.getRichiesta();
		
		String codiceBanca = richiesta53.getParametriMifid().getCodiceBanca();
		if ((codiceBanca == null) || ("".equalsIgnoreCase(codiceBanca))) {
			// A missing or empty bank code is reported with error code X09.
			GestoreErroriAbstract.getInstance().generaEccezione("X09");
		}
		
		// OK replaces this KO only after both loops finish, so any thrown error leaves the request
		// marked KO.
		richiesta53.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
		
		List<TitoloInEssereSostitutivi> listaTitoliInEssereSostitutivi = richiesta53.getPortafoglioInEssereSostitutivi();
		if(listaTitoliInEssereSostitutivi!=null){
			ListIterator<TitoloInEssereSostitutivi> listaTitoliInEssereSostitutiviIterator = listaTitoliInEssereSostitutivi.listIterator();
			while(listaTitoliInEssereSostitutiviIterator.hasNext()) {
				TitoloInEssereSostitutivi titoloInEssereSostitutivi = listaTitoliInEssereSostitutiviIterator.next();
				// The sign check covers all holdings: ctv 50 with ctvDelta -80 gives -30 and is
				// reported with code 00.
				if((titoloInEssereSostitutivi.getCtv()+titoloInEssereSostitutivi.getCtvDelta())<0){
					GestoreErroriAbstract.getInstance().generaEccezione("00");
				}
				// Only a flag value of exactly 1 selects a holding; its missing product parameters
				// raise code 00.
				if(titoloInEssereSostitutivi.getSostitutivo()==1){
					//get datamart prod
					ParametriProdotto ppTitoloSostituendo = GestoreTitoliAbstract.getInstance().getParametriProdottoFromValore(titoloInEssereSostitutivi.getCodice());
					if(ppTitoloSostituendo!=null){
						TitoloSostituendo titoloSostituendo = new TitoloSostituendo14(richiesta53, titoloInEssereSostitutivi, ppTitoloSostituendo);
						richiesta53.getTitoliSostituendi().add(titoloSostituendo);
					}else{
						GestoreErroriAbstract.getInstance().generaEccezione("00");
					}
				}
			}
		}
		List<TitoloPickingSostitutivi> portafoglioPickingSostitutivi = richiesta53.getPortafoglioPickingSostitutivi();
		if(!richiesta53.getTitoliSostituendi().isEmpty()){
			List<TitoloSostituendo> listaTitoliSostituendi = richiesta53.getTitoliSostituendi();
			ListIterator<TitoloSostituendo> listaTitoliSostituendiIterator = listaTitoliSostituendi.listIterator();
			while(listaTitoliSostituendiIterator.hasNext()){
				TitoloSostituendo titoloSostituendo = listaTitoliSostituendiIterator.next();
				TitoloPickingSostitutivi titoloPickingSostitutivi = new TitoloPickingSostitutivi();
				titoloPickingSostitutivi.setCodice(titoloSostituendo.getCodice());
				// The sort must follow loading and precede the capped copy, so that a limit of 2
				// over four sorted candidates keeps the first two codes.
				caricaTitoliSostituti(richiesta53, titoloSostituendo);	
				//ordino la lista dei titoli sostituti
				titoloSostituendo.sortListaTitoliSostituti();
				List<TitoloSostituto> listaTitoliSostituti = titoloSostituendo.getListaTitoliSostituti();
				if(listaTitoliSostituti!=null){
					ListIterator<TitoloSostituto> listaTitoliSostitutiIterator = listaTitoliSostituti.listIterator();
					int numeroTitoliSostituti = 0;
					while(listaTitoliSostitutiIterator.hasNext() && numeroTitoliSostituti < PPEVariablesI.NUMERO_MASSIMO_TITOLI_SOSTITUTIVI_RESTITUIBILI.intValue()){
						TitoloSostituto titoloSostituto = listaTitoliSostitutiIterator.next();
						titoloPickingSostitutivi.getTitoliSostitutivi().add(titoloSostituto.getCodiceTitoloSostituto());
						numeroTitoliSostituti++;
					}
				}
				// The picking entry is always appended, holding an empty code list when no
				// candidates remain.
				portafoglioPickingSostitutivi.add(titoloPickingSostitutivi);
			}
		}
		richiesta53.setEsitoGlobale(PPEVariablesI.VALORE_OK.getValue());
	}
	
	@Override
	protected void gestisciTitoloSostituto(Richiesta53 richiesta53, String codiceTitoloSostituto, ParametriProdotto ppTitoloSostituto, TitoloSostituendo titoloSostituendo) throws RiskEngineException{
		// Null inputs do nothing; otherwise only an ISIN that GestoreTitoli14 resolves to a risk
		// instrument yields an initialised candidate.
		if( (ppTitoloSostituto!=null) && (codiceTitoloSostituto!=null) && (titoloSostituendo!=null) ) {
			if(GestoreTitoli.isStrumentoRischio( GestoreTitoli14.getInstance().getIsin(ppTitoloSostituto))){
				TitoloSostituto titoloSostituto = new TitoloSostituto14(richiesta53, titoloSostituendo, codiceTitoloSostituto ,  ppTitoloSostituto);
				titoloSostituto.init();
			}
		}
	}

	@Override 
	protected int getBucketControlloLiquidabilita(Richiesta53 richiesta53, ParametriProdotto pp, double ctv, double ctvDelta, double qta){
		// -1 marks the absence of product parameters.
		int iot = -1;
		if(pp != null){
			SaldoSuitability saldoTMD = creaSaldoSuitabilityPerCalcoloTMDunificato(pp, ctv, qta);
			//calcolo il TMD dell'entita
			double tempoResiduo =  new CalcolatoreTMD14().calcolaTMD(saldoTMD, richiesta53.getParametriMifid().getServizio());
			//settaggio oriz temporali
			double[] orizzontiTemporali = settaOrizzontiTemporali(richiesta53);			
			// The index comes from comparing that residual time with the horizons read from the
			// request.
			iot = GestorePPEUtils.calcolaIndiceOrizzonteTemporale(tempoResiduo, orizzontiTemporali);
		}
		return iot;
	}
}
