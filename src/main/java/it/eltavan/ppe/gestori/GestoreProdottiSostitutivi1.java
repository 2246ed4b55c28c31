/*
 * Builds, for a Richiesta53 request, the substitute products proposed for each holding flagged as
 * replaceable. determinaProdottiSostitutivi checks the bank code and wraps each flagged holding in
 * a TitoloSostituendo1. For each of these it loads candidates through the inherited
 * caricaTitoliSostituti, sorts them and copies a capped number of their codes into a
 * TitoloPickingSostitutivi. gestisciTitoloSostituto creates TitoloSostituto1 candidates only for
 * risk instruments, and getBucketControlloLiquidabilita answers -1.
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
import eltavan.riskEngine.ppe.model.TitoloSostituendo1;
import eltavan.riskEngine.ppe.model.TitoloSostituto;
import eltavan.riskEngine.ppe.model.TitoloSostituto1;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.utility.RiskEngineException;

public class GestoreProdottiSostitutivi1 extends GestoreProdottiSostitutiviAbstract {
	
	@Override
	public void determinaProdottiSostitutivi(Messaggio messaggio) throws RiskEngineException {
		Richiesta53 richiesta53 = (Richiesta53) messaggio.getRichiesta();
		
		String codiceBanca = richiesta53.getParametriMifid().getCodiceBanca();
		// A null or empty bank code is reported with error code X09 before any holding is read.
		if ((codiceBanca == null) || ("".equalsIgnoreCase(codiceBanca))) {
			GestoreErroriAbstract.getInstance().generaEccezione("X09");
		}
		
		// The result starts as KO and becomes OK only in the last statement, so a request on which
		// any later step throws keeps KO.
		richiesta53.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
		
		List<TitoloInEssereSostitutivi> listaTitoliInEssereSostitutivi = richiesta53.getPortafoglioInEssereSostitutivi();
		if(listaTitoliInEssereSostitutivi!=null){
			ListIterator<TitoloInEssereSostitutivi> listaTitoliInEssereSostitutiviIterator = listaTitoliInEssereSostitutivi.listIterator();
			while(listaTitoliInEssereSostitutiviIterator.hasNext()) {
				TitoloInEssereSostitutivi titoloInEssereSostitutivi = listaTitoliInEssereSostitutiviIterator.next();
				// Every holding, flagged or not, is checked: ctv 100 with ctvDelta -150 sums to
				// -50 and is reported with code 00.
				if((titoloInEssereSostitutivi.getCtv()+titoloInEssereSostitutivi.getCtvDelta())<0){
					GestoreErroriAbstract.getInstance().generaEccezione("00");
				}
				// Only holdings whose flag equals 1 are looked up by code; a flagged holding
				// without product parameters is reported with code 00 and not added.
				if(titoloInEssereSostitutivi.getSostitutivo()==1){
					//get datamart prod
					ParametriProdotto ppTitoloSostituendo = GestoreTitoliAbstract.getInstance().getParametriProdottoFromValore(titoloInEssereSostitutivi.getCodice());
					if(ppTitoloSostituendo!=null){
						TitoloSostituendo titoloSostituendo = new TitoloSostituendo1(richiesta53, titoloInEssereSostitutivi, ppTitoloSostituendo);
						richiesta53.getTitoliSostituendi().add(titoloSostituendo);
					}else{
						GestoreErroriAbstract.getInstance().generaEccezione("00");
					}
				}
			}
		}
		List<TitoloPickingSostitutivi> portafoglioPickingSostitutivi = richiesta53.getPortafoglioPickingSostitutivi();
		// Each replaceable security yields one picking entry, added even when no candidate
		// survives, with an empty code list.
		if(!richiesta53.getTitoliSostituendi().isEmpty()){
			List<TitoloSostituendo> listaTitoliSostituendi = richiesta53.getTitoliSostituendi();
			ListIterator<TitoloSostituendo> listaTitoliSostituendiIterator = listaTitoliSostituendi.listIterator();
			while(listaTitoliSostituendiIterator.hasNext()){
				TitoloSostituendo titoloSostituendo = listaTitoliSostituendiIterator.next();
				TitoloPickingSostitutivi titoloPickingSostitutivi = new TitoloPickingSostitutivi();
				titoloPickingSostitutivi.setCodice(titoloSostituendo.getCodice());
				// Loading must precede sorting, and sorting must precede the capped copy so the
				// limit keeps the head of the sorted order: with a limit of 3 and five candidates,
				// only the first three codes are returned.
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
				portafoglioPickingSostitutivi.add(titoloPickingSostitutivi);
			}
		}
		richiesta53.setEsitoGlobale(PPEVariablesI.VALORE_OK.getValue());
	}
	
	
	@Override
	protected void gestisciTitoloSostituto(Richiesta53 richiesta53, String codiceTitoloSostituto, ParametriProdotto ppTitoloSostituto, TitoloSostituendo titoloSostituendo) throws RiskEngineException{
		// Any null argument makes this a no-op; otherwise a candidate is built and initialised
		// only if its ISIN, resolved through GestoreTitoli1, is a risk instrument.
		if( (ppTitoloSostituto!=null) && (codiceTitoloSostituto!=null) && (titoloSostituendo!=null) ) {
			if(GestoreTitoli.isStrumentoRischio( GestoreTitoli1.getInstance().getIsin(ppTitoloSostituto) )){
				TitoloSostituto titoloSostituto = new TitoloSostituto1(richiesta53, titoloSostituendo, codiceTitoloSostituto ,  ppTitoloSostituto);
				titoloSostituto.init();
			}
		}
	}

	@Override 
	protected int getBucketControlloLiquidabilita(Richiesta53 richiesta53, ParametriProdotto pp, double ctv, double ctvDelta, double qta){
		// Returns -1 for every input, so this variant computes no horizon bucket.
		return -1;
	}
}
