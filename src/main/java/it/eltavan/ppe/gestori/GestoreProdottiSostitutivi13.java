/*
 * Builds the substitute products for a Richiesta53 request and adds type-compatibility rules and
 * TMD-based liquidability buckets. determinaProdottiSostitutivi first stores on the request a
 * compatibility map parsed from configuration by getCompTpMap. It then checks the bank code, wraps
 * each flagged holding in a TitoloSostituendo13, loads and sorts its candidates and copies a
 * capped number of codes into picking entries. gestisciTitoloSostituto admits only risk
 * instruments as TitoloSostituto13. getBucketControlloLiquidabilita maps a product's TMD onto the
 * request's time horizons.
 */
package it.eltavan.ppe.gestori;

import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestoreProdottiSostitutiviAbstract;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;

import java.util.HashMap;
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
import eltavan.riskEngine.ppe.model.TitoloSostituendo13;
import eltavan.riskEngine.ppe.model.TitoloSostituto;
import eltavan.riskEngine.ppe.model.TitoloSostituto13;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD13;
import eltavan.utility.RiskEngineException;

public class GestoreProdottiSostitutivi13 extends GestoreProdottiSostitutiviAbstract {
	
	@Override
	public void determinaProdottiSostitutivi(Messaggio messaggio) throws RiskEngineException {
		Richiesta53 richiesta53 = (Richiesta53) messaggio.getRichiesta();
		// The compatibility map is set before any validation, so it is present on the request even
		// when the bank-code check fails.
		richiesta53.setMapCompTp(getCompTpMap());
		
		String codiceBanca = richiesta53.getParametriMifid().getCodiceBanca();
		if ((codiceBanca == null) || ("".equalsIgnoreCase(codiceBanca))) {
			GestoreErroriAbstract.getInstance().generaEccezione("X09");
		}
		
		// KO stays in place unless every step below completes, because OK is set only at the very
		// end.
		richiesta53.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
		
		List<TitoloInEssereSostitutivi> listaTitoliInEssereSostitutivi = richiesta53.getPortafoglioInEssereSostitutivi();
		if(listaTitoliInEssereSostitutivi!=null){
			ListIterator<TitoloInEssereSostitutivi> listaTitoliInEssereSostitutiviIterator = listaTitoliInEssereSostitutivi.listIterator();
			while(listaTitoliInEssereSostitutiviIterator.hasNext()) {
				TitoloInEssereSostitutivi titoloInEssereSostitutivi = listaTitoliInEssereSostitutiviIterator.next();
				// A holding whose ctv plus ctvDelta is negative, e.g. 200 and -250, is reported
				// with code 00.
				if((titoloInEssereSostitutivi.getCtv()+titoloInEssereSostitutivi.getCtvDelta())<0){
					GestoreErroriAbstract.getInstance().generaEccezione("00");
				}
				// Flagged holdings without product parameters are reported with code 00 rather
				// than skipped.
				if(titoloInEssereSostitutivi.getSostitutivo()==1){
					//get datamart prod
					ParametriProdotto ppTitoloSostituendo = GestoreTitoliAbstract.getInstance().getParametriProdottoFromValore(titoloInEssereSostitutivi.getCodice());
					if(ppTitoloSostituendo!=null){
						TitoloSostituendo titoloSostituendo = new TitoloSostituendo13(richiesta53, titoloInEssereSostitutivi, ppTitoloSostituendo);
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
				// Candidates are loaded, then sorted, and only then cut to the configured maximum,
				// so the kept codes are the first ones in sorted order.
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
				// One picking entry is added per replaceable security, even if its substitute list
				// is null or empty.
				portafoglioPickingSostitutivi.add(titoloPickingSostitutivi);
			}
		}
		richiesta53.setEsitoGlobale(PPEVariablesI.VALORE_OK.getValue());
	}
	
	// Map CT1=>[CT2, CT3, ...]
	private Map<String,Set<String>> getCompTpMap(){
		// Parses the configured value into type → compatible types: entries are split on the
		// CONGIUNZIONE value, each must contain exactly one colon, and its right side is split on
		// the DISGIUNZIONE value. Both separators are used as regular expressions by String.split.
		Map<String,Set<String>> compTpMap = new HashMap<String, Set<String>>();
		String compTpValue = PPEVariablesI.COMPATIBILITA_TIPO.getValue();
		if(compTpValue!=null && !"".equalsIgnoreCase(compTpValue)){
			// A null or empty configuration yields an empty map.
			String[] val1 = compTpValue.split(PPEVariablesI.CONGIUNZIONE.getValue());
			if(val1!=null){
				for(int i=0; i<val1.length; i++){
					String val1Curr = val1[i];
					if(val1Curr!=null){
						//questo sepa e' ":"
						String[] val2 = val1Curr.split(":");
						// Entries without exactly two parts are dropped. "A:B:C" gives three
						// parts, and "A:" gives one, because split removes trailing empty strings.
						if((val2!=null) && (val2.length==2)){
							String tp = val2[0];
							String compTp = val2[1];	
							if((tp!=null) && (compTp!=null)) {
								//splitto i tipi compatibili
								String[] val3 = compTp.split(PPEVariablesI.DISGIUNZIONE.getValue());
								if(val3!=null && val3.length>0)	{
									for(int j=0; j<val3.length; j++){
										// Repeated keys merge into the same set, and the HashSet
										// collapses duplicate types.
										Set<String> values = compTpMap.get(tp);
										if(values==null){
											values = new HashSet<String>();
										}
										values.add(val3[j]);
										compTpMap.put(tp, values);
									}
								}
							}
						}
					}
				}
			}
			return compTpMap;
		}else{
			//ritorno la mappa vuota
			return compTpMap;
		}
	}
	
	@Override
	protected void gestisciTitoloSostituto(Richiesta53 richiesta53, String codiceTitoloSostituto, ParametriProdotto ppTitoloSostituto, TitoloSostituendo titoloSostituendo) throws RiskEngineException{
		// Null inputs are ignored. A TitoloSostituto13 is built and initialised only when the ISIN
		// resolved through GestoreTitoli13 is a risk instrument.
		if( (ppTitoloSostituto!=null) && (codiceTitoloSostituto!=null) && (titoloSostituendo!=null) ) {
			if(GestoreTitoli.isStrumentoRischio( GestoreTitoli13.getInstance().getIsin(ppTitoloSostituto))){
				TitoloSostituto titoloSostituto = new TitoloSostituto13(richiesta53, titoloSostituendo, codiceTitoloSostituto ,  ppTitoloSostituto);
				titoloSostituto.init();
			}
		}
	}
	
	/** 
	 * Calcola il valore dell'indice di orizzonte temporale in funzione del TMD di un SaldoSuitability ( calcolato su un titolo sostituto ) e della struttura della richiesta
	 *  
	 * @param richiesta53
	 * @param pp
	 * @param ctv
	 * @param ctvDelta
	 * @param qta
	 *
	 */
	@Override 
	protected int getBucketControlloLiquidabilita(Richiesta53 richiesta53, ParametriProdotto pp, double ctv, double ctvDelta, double qta){
		// -1 is returned when no product parameters are supplied.
		int iot = -1;
		if(pp != null){
			// The TMD balance is built from the product, value and quantity, then measured by
			// CalcolatoreTMD13 for the request's MiFID service.
			SaldoSuitability saldoTMD = creaSaldoSuitabilityPerCalcoloTMDunificato(pp, ctv, qta);
			//calcolo il TMD dell'entita
			double tempoResiduo =  new CalcolatoreTMD13().calcolaTMD(saldoTMD, richiesta53.getParametriMifid().getServizio());
			//settaggio oriz temporali
			double[] orizzontiTemporali = settaOrizzontiTemporali(richiesta53);			
			// The residual time is placed against the horizons read from the request to pick the
			// bucket index.
			iot = GestorePPEUtils.calcolaIndiceOrizzonteTemporale(tempoResiduo, orizzontiTemporali);
		}
		return iot;
	}
	
}
