package eltavan.riskEngine.ppe.model;

import it.eltavan.paaengine.logic.GestoreAssetType;
import it.eltavan.paaengine.logic.GestoreMappatura;
import it.eltavan.paaengine.messaggio.AssetAllocationItemType;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.ppe.gestori.GestoreTitoli18;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;
import it.eltavan.ppe.supplierImpl.GestoreProdottiPPE18;
import it.eltavan.utility.engines.EngineUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.suitabilityEngine.model.InfoAggiuntivaSE;
import eltavan.riskEngine.suitabilityEngine.model.ParametriMifid;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControllo;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControlloCompleto;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD18;
import eltavan.utility.RiskEngineException;

/**
 * Classe che contiene informazioni relative al titolo
 * e applica intestazioni e controlli necessari alla richiesta chiamata in input
 */
public class InfoTitoloSelezionabile18 extends InfoTitoloSelezionabile {

	private static final Logger LOGGER = Logger.getLogger(InfoTitoloSelezionabile18.class);

	/**
	 * Set only by init(); when the constructor gets doInit false it stays false until the setter
	 * is called.
	 */
	private boolean titoloCompatibileProfiloRischio;
	
	/**
	 * All three codes take primoCodice; secondoCodice is only stored. determinaPP() must run
	 * before init(), because init() reads pp through the blacklist, constraint and risk-profile
	 * checks.
	 */
	public InfoTitoloSelezionabile18(Richiesta54 richiesta54, String primoCodice, String secondoCodice, boolean doInit) throws RiskEngineException {
		
		this.richiesta54 = richiesta54;
		this.primoCodice = primoCodice;
		this.secondoCodice = secondoCodice;
		this.codiceCompleto = primoCodice;
		this.codiceCatalogo = primoCodice;
		this.codiceIsin = primoCodice;
		this.codAggr = "";
		
		determinaPP();
		
		if (doInit) {
			init();
		}
	}
	
	/**
	 * primoCodice and secondoCodice are not set here; the catalog code and ISIN are resolved from
	 * the full code.
	 */
	public InfoTitoloSelezionabile18(Richiesta54 richiesta54, String codiceCompleto, boolean doInit) throws RiskEngineException {
		this.richiesta54 = richiesta54;
		this.codiceCompleto = codiceCompleto;
		this.codiceCatalogo = GestoreTitoli.getInstance().getCodiceCatalogo(codiceCompleto);
		this.codiceIsin = GestoreTitoli.getInstance().getIsin(codiceCompleto);		
		this.codAggr = "";
		
		determinaPP();
		
		if (doInit) {
			init();
		}
		
	}
	
	/**
	 * saldo must not be null. The catalog code comes from the balance and the ISIN is looked up
	 * from its full code.
	 */
	public InfoTitoloSelezionabile18(Richiesta54 richiesta54, SaldoSuitability saldo, boolean doInit) throws RiskEngineException {
		this.richiesta54 = richiesta54;
		this.saldo = saldo;
		this.codiceCompleto = saldo.getCodiceCompleto();
		this.codiceCatalogo = saldo.getCodiceCatalogo();
		this.codiceIsin = GestoreTitoli.getInstance().getIsin(saldo.getCodiceCompleto());
		this.codAggr = "";

		determinaPP();

		if (doInit) {
			init();
		}
	}

	/**
	 * The flags set here feed the later selection of the security. Each step reads pp or
	 * richiesta54, so both must be set before this runs.
	 */
	protected void init() throws RiskEngineException {
		GestoreTitoli gt = GestoreTitoli.getInstance();

		setTitoloInPtfOld(isTitoloInPtf(richiesta54.getPtfOld()));

		// chiamata virtuale
		determinaInfoCritiche();

		// chiamata virtuale
		determinaInfoLottiMinimi();

		determinaLottoMinimoPerSimulazioni();

		// chiamata virtuale
		determinaIndiceOrizzonteTemporalePerSimulazione();
		
		// chiamata virtuale
		determinaAdeguatezzaControlloSuitabilityPerPtfTest();

		// chiamata virtuale
		setTitoloInVincoloCommerciale(determinaTitoloInVincoloCommerciale());

		setTitoloGestitoLatoRischio(gt.isStrumentoRischio(codiceIsin));

		setTitoloConBancaReteCompatibileConBancaReteInRichiesta(gt.isTitoloConBancaReteCompatibileConBancaReteInRichiesta(richiesta54.getParametriPicking().getBancaRete(),
								richiesta54.getParametriMifid().getServizio(),codiceCatalogo));

		setTitoloSelezionatoInIterazioniPrecedenti(isTitoloInPtfDeltaVincolato());

		setTitoloInVincoloEsclusione(isTitoloInVincoloEsclusioneInRichiesta());

		setTitoloMappatoPerVincoloEsclusioneACinRichiesta(gt.isTitoloMappatoPerVincoloEsclusioneACinRichiesta(richiesta54.getVincoli(),getParametriProdottoTitolo()));

		setTitoloInPtfMantengo(isTitoloInPtf(richiesta54.getPtfMantengo()));

		setTitoloMantengoEsatto(determinaTitoloInMantengoEsatto());

		// chiamata virtuale
		determinaTitoloMappatoAssetTypeAltro();

		// With the check switched off, every security counts as compatible with the risk profile.
		boolean compatibileRischio = true;
		
		if (PPEVariablesI.CHECK_COMP_PROFILO_RISCHIO_MAXINV.booleanValue()) {
			compatibileRischio = GestoreTitoli18.compatibilePerProfiloRischio(pp,codiceCompleto,richiesta54.getParametriMifid().getRischio());
		}
		
		if (!compatibileRischio)
			LOGGER.debug("Titolo "+codiceCompleto+" non compatibile per profilo rischio");
		
		setTitoloCompatibileProfiloRischio(compatibileRischio);

	}

	
	/**
	 * The cast fails if the product manager singleton is not a GestoreProdottiPPE18. pp may be
	 * null; callers treat that as blacklisted and skip attribute-based constraint matching.
	 */
	private void determinaPP() {
		GestoreProdottiPPE18 gp = (GestoreProdottiPPE18) GestoreProdottiPPEAbstract.getInstance();
		pp = gp.getParametriProdotto(codiceCompleto);
	}
	
	/**
	 * Sums the weights of the allocation items whose code maps to an "altro" asset type. With no
	 * allocation the flag is set at once. With no item list the weight becomes 1.0, but the flag
	 * is still decided by the threshold. This method only ever sets the flag to true.
	 */
	protected void determinaTitoloMappatoAssetTypeAltro() {
		double pesoAssetTypeAltro = 0.0;
		it.eltavan.paaengine.model.impl.AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(GestoreTitoli.getInstance().getCodiceMappatura(codiceCompleto),false);

		if (aa == null) {
			setTitoloMappatoAssetTypeAltro(true);
			pesoAssetTypeAltro = 1.0;
		}
		else {
			List<AssetAllocationItemType> assetAllocationItemList = aa.getAssetAllocationItemList();

			if (assetAllocationItemList != null) {
				ListIterator<AssetAllocationItemType> assetAllocationItemListIterator = assetAllocationItemList.listIterator();

				// per ogni asset type della ll
				while (assetAllocationItemListIterator.hasNext()) {
					AssetAllocationItemType assetAllocationItem = assetAllocationItemListIterator.next();

					String codiceAAItitolo = assetAllocationItem.getCodice();
					double pesoAAItitolo = assetAllocationItem.getPeso();

					if (GestoreAssetType.getInstance().getAssetTypeAltro(codiceAAItitolo) != null)
						pesoAssetTypeAltro += pesoAAItitolo;
				}	//fine while - per ogni asset type
			}
			else {
				pesoAssetTypeAltro = 1.0;
			}
		}	//fine else se assetAllocation non null

		// soglia AT Altro in input
		if (((PPEVariablesI.SOGLIA_PERCENTUALE_PESO_ASSET_TYPE_ALTRO.doubleValue()) < 1.0 &&
				pesoAssetTypeAltro > PPEVariablesI.SOGLIA_PERCENTUALE_PESO_ASSET_TYPE_ALTRO.doubleValue()) ||
			(EngineUtils.areEqual(PPEVariablesI.SOGLIA_PERCENTUALE_PESO_ASSET_TYPE_ALTRO.doubleValue(), 1.0) &&
				EngineUtils.areEqual(pesoAssetTypeAltro, PPEVariablesI.SOGLIA_PERCENTUALE_PESO_ASSET_TYPE_ALTRO.doubleValue()))) {
			setTitoloMappatoAssetTypeAltro(true);
		}
		

	}

	/**
	 * Determina le info critiche relative al titolo per la richiesta in input
	 */
	public void determinaInfoCritiche() {
		infoCritiche = new InfoCritiche18();
		// A security with no product parameters counts as blacklisted.
		infoCritiche.setTitoloInBlackList(pp == null || pp.isSelectable("ISBLACKLIST", "1") );
	}
	
	
	/**
	 * Check che da' il controllo di suitability per il ptfTest corrispondente al singolo titolo in input.
	 */
	protected void checkAdeguatezzaControlloSuitabilityPerPtfTest(String primoCodiceTitoloTest, String secondoCodiceTitoloTest, String codiceCompletoTitoloTest) throws CloneNotSupportedException, RiskEngineException {
		// Swaps test portfolios and an empty result list into richiesta54, runs the suitability
		// check, reads the outcome, then puts the saved state back. copiaPtf holds the current ptf
		// by reference, not a clone.
		boolean lottiMinimiCoperti = true;
		
		// creo il ptfOrigOriginale
		PtfIsr copiaPtfOriginale = (PtfIsr)richiesta54.getPtfOriginale().clone();
		// memorizzo il ptf
		PtfIsr copiaPtf = richiesta54.getPtf();

		PtfIsr copiaPtfDelta = (PtfIsr)richiesta54.getPtfDelta().clone();

		
		// creo il ptfTest full per poter creare ptfOrig/Delta full al fine di effettuare il controllo di suitability
		PtfIsr ptfTest = richiesta54.getPtfTestDaPtfSelezionato(primoCodiceTitoloTest,secondoCodiceTitoloTest,codiceCompletoTitoloTest,true, false);
		
		//se non sono stati rispettati i lotti minimi
		if (ptfTest == null) {
			// Without minimum lots the test portfolio is rebuilt without that constraint, so the
			// check can still run. Adequacy then stays false whatever the outcome, because
			// lottiMinimiCoperti is false.
			ptfTest = richiesta54.getPtfTestDaPtfSelezionato(primoCodiceTitoloTest, secondoCodiceTitoloTest, codiceCompletoTitoloTest);
			LOGGER.debug("ATTENZIONE: importo investibile inferiore al lotto minimo per il titolo: " + codiceCompletoTitoloTest);
			lottiMinimiCoperti = false;
			
			setAdeguatoControlloSuitabilityPerPtfTest(false);
		}

		PtfIsr ptfOrig = richiesta54.determinaPtfOrigFullPerCheckSuitability(ptfTest, primoCodiceTitoloTest, secondoCodiceTitoloTest, codiceCompletoTitoloTest);
		PtfIsr ptfDelta = richiesta54.determinaPtfDeltaFullPerCheckSuitability(ptfTest, primoCodiceTitoloTest, secondoCodiceTitoloTest, codiceCompletoTitoloTest);
		PtfIsr ptfSomma = richiesta54.determinaPtfPerCheckSuitability(ptfOrig, ptfDelta);

		// aggiungo i saldi fittizi se presenti
		aggiungiSaldoFittizio(ptfOrig, ptfDelta, ptfSomma);

		
		// stampe a schermo
		InfoTitoloSelezionabile.stampaPtfTestSuitability("LOTTI MINIMI", codiceCompletoTitoloTest, ptfOrig, ptfDelta, ptfSomma);

		// These must be set before processaRichiesta31, which reads the portfolios from the
		// request.
		richiesta54.setPtfOriginale(ptfOrig);
		richiesta54.setPtfDelta(ptfDelta);
		richiesta54.setPtf(ptfSomma);
		
		
		// lista risultati controlli vuota
		List<RisultatoControlloCompleto> listaRisultatiControlliTmp = new ArrayList<>();

		// memorizzo la lista dei risultati dei controlli
		List<RisultatoControlloCompleto> listaRisultatiControlliOriginali = richiesta54.getRisultatiControlli();
		// setto la lista dei risultati dei controlli vuota da riempire con quella restituita dopo la chiamata a processaRichiesta
		richiesta54.setRisultatiControlli(listaRisultatiControlliTmp);
		
		Messaggio messaggio = new Messaggio();
		
		ParametriMifid parametriMifid = richiesta54.getParametriMifid();
		
		double ctvOld = GestorePortafogliSE.getCtvPtf(richiesta54.getPtfOld());
		double ii = richiesta54.getParametriPicking().getImportoInvestibile();
		
		// Both signs are sent. With importo investibile 150000 and old value 100000, versamenti is
		// 50000 and prelievi is -50000.
		InfoAggiuntivaSE info1 = new InfoAggiuntivaSE("versamenti", String.valueOf(ii - ctvOld));
		InfoAggiuntivaSE info2 = new InfoAggiuntivaSE("prelievi", String.valueOf(ctvOld - ii));
		
		parametriMifid.getParam().add(info1);
		parametriMifid.getParam().add(info2);
		
		messaggio.setRichiesta(richiesta54);
		try {
			processaRichiesta31(messaggio);
		} finally {
			parametriMifid.getParam().remove(info1);
			parametriMifid.getParam().remove(info2);
		}

		// se il ptfTest e' risultato migliorativo per il controllo TMD, setto il booleano corrispondente a TRUE
		String codiceControllo = "TMDMIGL_18";
		
		Map<String,RisultatoControlloCompleto> risultatiControlliMap = richiesta54.getRisultatiControlliMap();
		
		// Only an overall esito of 1 on the TMDMIGL_18 control marks the test portfolio as
		// improving for TMD.
		if (risultatiControlliMap != null && risultatiControlliMap.get(codiceControllo) != null) {
			RisultatoControlloCompleto risultatoControlloCompleto = risultatiControlliMap.get(codiceControllo);
			RisultatoControllo risultatoControllo = risultatoControlloCompleto.getRisultatoComplessivo();

			if (risultatoControllo != null && risultatoControllo.getEsito() == 1)
				setMigliorativoControlloSuitabilityTMDPerPtfTest(true);
		}
		
		// stampe a schermo
		InfoTitoloSelezionabile.stampaRisultatoTestSuitability("LOTTI MINIMI", risultatiControlliMap);

		// memorizza esito finale
		int esito = (richiesta54.isAppropriatezza() ? richiesta54.getEsitoAppropriatezza() : richiesta54.getEsito());
	
		// Esito 1 means improving, and 1 or 0 means adequate. Every other value leaves both flags
		// untouched.
		if (esito == 1) {
			// ptf test migliorativo ripristino i valori per poi aggiornarli correttamente
			aggiornaInfoRichiesta(richiesta54, copiaPtfOriginale, copiaPtf, copiaPtfDelta, listaRisultatiControlliOriginali);

			setMigliorativoControlloSuitabilityPerPtfTest(true);
		}
		
		if (esito == 1 || esito == 0) {
			// ptf test adeguato ripristino i valori per poi aggiornarli correttamente
			aggiornaInfoRichiesta(richiesta54, copiaPtfOriginale, copiaPtf, copiaPtfDelta, listaRisultatiControlliOriginali);
			
			setAdeguatoControlloSuitabilityPerPtfTest(lottiMinimiCoperti);
		}
		
		// reimposto il ptf ed i vari controlli a quelli originali
		aggiornaInfoRichiesta(richiesta54, copiaPtfOriginale, copiaPtf, copiaPtfDelta, listaRisultatiControlliOriginali);
	}
	
	
	/**
	 *  Check che da' il controllo di suitability per il ptfTest corrispondente al singolo titolo in input.
	 */
	public boolean checkAdeguatezzaSuCtvMaxCalcolatoControlloSuitabilityPerPtfTest(String primoCodiceTitoloTest, String secondoCodiceTitoloTest, String codiceCompletoTitoloTest, double ctvMax) throws CloneNotSupportedException, RiskEngineException {
		//se viene passato ctvMax non valorizzato restituisco true subito
		if (ctvMax <= 0.0)
			return true;
		
		// creo il ptfOrigOriginale
		PtfIsr copiaPtfOriginale = (PtfIsr)richiesta54.getPtfOriginale().clone();
		// memorizzo il ptf
		PtfIsr copiaPtf = richiesta54.getPtf();

		PtfIsr copiaPtfDelta = (PtfIsr)richiesta54.getPtfDelta().clone();


		// creo il ptfTest full per poter creare ptfOrig/Delta full al fine di effettuare il controllo di suitability
		PtfIsr ptfTest = richiesta54.getPtfTestDaPtfSelezionato(primoCodiceTitoloTest, secondoCodiceTitoloTest, codiceCompletoTitoloTest);
		PtfIsr ptfOrig = richiesta54.determinaPtfOrigFullPerCheckSuitability(ptfTest, primoCodiceTitoloTest, secondoCodiceTitoloTest, codiceCompletoTitoloTest, ctvMax);
		PtfIsr ptfDelta = richiesta54.determinaPtfDeltaFullPerCheckSuitability(ptfTest, primoCodiceTitoloTest, secondoCodiceTitoloTest, codiceCompletoTitoloTest, ctvMax);
		PtfIsr ptfSomma = richiesta54.determinaPtfPerCheckSuitability(ptfOrig, ptfDelta);

		// aggiungo i saldi fittizi se presenti
		aggiungiSaldoFittizio(ptfOrig, ptfDelta, ptfSomma, ctvMax);
		
		
		richiesta54.setPtfOriginale(ptfOrig);
		richiesta54.setPtfDelta(ptfDelta);
		richiesta54.setPtf(ptfSomma);

		// lista risultati controlli vuota
		List<RisultatoControlloCompleto> listaRisultatiControlliTmp = new ArrayList<>();

		// memorizzo la lista dei risultati dei controlli
		List<RisultatoControlloCompleto> listaRisultatiControlliOriginali = richiesta54.getRisultatiControlli();
		
		// setto la lista dei risultati dei controlli vuota da riempire con quella restituita dopo la chiamata a processaRichiesta
		richiesta54.setRisultatiControlli(listaRisultatiControlliTmp);
		
		Messaggio messaggio = new Messaggio();
		messaggio.setRichiesta(richiesta54);
		processaRichiesta31(messaggio);
		
		// memorizza esito finale
		int esito = (richiesta54.isAppropriatezza() ? richiesta54.getEsitoAppropriatezza() : richiesta54.getEsito());

		// Esito 1 or 0 returns true. The saved request state is restored on both branches.
		if (esito == 1 || esito == 0) {
			// ptf test adeguato ripristino i valori per poi aggiornarli correttamente
			aggiornaInfoRichiesta(richiesta54, copiaPtfOriginale, copiaPtf, copiaPtfDelta, listaRisultatiControlliOriginali);

			//check ok!!
			return true;
		}
		else {
			// reimposto il ptf e i saldi al valore originale
			aggiornaInfoRichiesta(richiesta54, copiaPtfOriginale, copiaPtf, copiaPtfDelta, listaRisultatiControlliOriginali);
			
			return false;
		}
	}

	/**
	 * Determina l'indice di orizzonte temporale per la simulazione leggendo il TMD nel ptf selezionabile
	 */
	protected void determinaIndiceOrizzonteTemporalePerSimulazione() {
		// Copies only the start date of the first balance in ptfSelezionato whose full code
		// matches, ignoring case. If none matches, the TMD is computed on a balance with no start
		// date.
		double tempoResiduo;

		SaldoSuitability saldoTMD = new SaldoSuitability();

		saldoTMD.setCodice(codiceCompleto);
		Iterator iterator = richiesta54.getPtfSelezionato().getSaldi().iterator();
		SaldoSuitability s;
		while(iterator.hasNext()){
			s = (SaldoSuitability) iterator.next();

			if (s.getCodiceCompleto().equalsIgnoreCase(codiceCompleto)) {
				saldoTMD.setDataInizio(s.getDataInizio());
				break;
			}
		}

		// calcolo il TMD del saldo
		CalcolatoreTMD18 calcolatoreTMD = new CalcolatoreTMD18();
		tempoResiduo = calcolatoreTMD.calcolaTMD(saldoTMD, richiesta54.getParametriMifid().getServizio());
		
		double[] orizzontiTemporali = GestorePPEUtils.settaOrizzontiTemporali(richiesta54);
		setIndiceOrizzonteTemporalePerSimulazione(GestorePPEUtils.calcolaIndiceOrizzonteTemporale(tempoResiduo,orizzontiTemporali));
	}

	/**
	 * Determina se il titolo appartiene o meno ad un vincolo inserito come commerciale
	 */
	protected boolean determinaTitoloInVincoloCommerciale() {
		boolean inVincoloComm = false;
		VincoloEsteso ve;
		ItemVincolo iv;
		String attributo;
		String valore;
		
		Strategia strategia = richiesta54.getStrategiaEffettiva();
		
		if(strategia!=null){
			Iterator<VincoloEsteso> vincoliIterator = strategia.getVincoli().iterator();

			//ciclo tutti i vincoli in input
			while (vincoliIterator.hasNext()) {
				ve = vincoliIterator.next();

				Iterator<ItemVincolo> iterator = ve.getItems().iterator();

				//ciclo tutti gli items per il vincolo
				while(iterator.hasNext()){
					iv = iterator.next();

					// come valore di ItemVincolo si puo' avere il codice del titolo
					attributo = iv.getAttributo();
					valore = iv.getValore();
	
					// Matching uses the fixed part of the code, not the full code used by the
					// exclusion check.
					String codiceTitolo = ((GestoreTitoli18)GestoreTitoliAbstract.getInstance()).getParteFissa(codiceCompleto);
					if ((attributo == null || "ISIN".equals(attributo) || attributo.trim().length() == 0) &&
							(valore != null && valore.trim().length() != 0) && valore.equalsIgnoreCase(codiceTitolo))
						return true;
					else if ((attributo != null && attributo.trim().length() != 0) && !"ISIN".equals(attributo) &&
							(valore != null && valore.trim().length() != 0) && pp != null)
						return (pp.isSelectable(attributo, valore));
				}	//fine while - ciclo sugli item del vincolo
			}	//fine while - ciclo sui vincoli
		}	//fine if - se la strategia e' non null
		
		return inVincoloComm;
	}
	
	/**
	 * Check se il titolo e' in un certo ptf
	 */
	protected boolean isTitoloInPtf(PtfIsr ptf) {
		// The ptf and each balance's full code must be non-null. Codes are compared ignoring case.
		Iterator iterator = ptf.getSaldi().iterator();
		SaldoSuitability saldo;
		boolean isTitoloInPtf = false;

		while (iterator.hasNext()) {
			saldo = (SaldoSuitability)iterator.next();

			if (saldo.getCodiceCompleto().equalsIgnoreCase(codiceCompleto)) {
				isTitoloInPtf = true;
				break;
			}
		}

		return isTitoloInPtf;
	}
	
	public ParametriProdotto getParametriProdottoTitolo() throws RiskEngineException {
		return pp;
	}
	
	/**
	 * Ritorna true se il titolo deve essere escluso per vincolo a valore fissato nella richiesta
	 */
	protected boolean isTitoloInVincoloEsclusioneInRichiesta() {
		// Only constraints with min and max both 0 count as exclusions. Items follow the same
		// first-decision rule as the commercial check, but the value is compared with the full
		// code. The "ISIN" attribute test is case-sensitive; the value test is not.
		boolean isTitoloInVincoloInRichiesta = false;
		
		List<Vincolo> listaVincoliInRichiesta = richiesta54.getVincoli();
		String codiceTitolo = codiceCompleto;
		
		if (codiceTitolo != null && listaVincoliInRichiesta != null) {
			ListIterator<Vincolo> listaVincoliInRichiestaIterator = listaVincoliInRichiesta.listIterator();

			//ciclo tutti i vincoli in input
			while (listaVincoliInRichiestaIterator.hasNext()) {
				Vincolo vincolo = listaVincoliInRichiestaIterator.next();
				
				if (EngineUtils.areEqual(vincolo.getMin(), 0.0) && EngineUtils.areEqual(vincolo.getMax(), 0.0)) {
					List<ItemVincolo> iv = vincolo.getItems();
					if(iv != null){
						ListIterator<ItemVincolo> ivIterator = iv.listIterator();
	
						//ciclo tutti gli items per il vincolo
						while(ivIterator.hasNext()){
							ItemVincolo itemVincolo = ivIterator.next();
	
							String attributo = itemVincolo.getAttributo();
							String valore = itemVincolo.getValore();

							if ((attributo == null || "ISIN".equals(attributo) || attributo.trim().length() == 0) &&
									(valore != null && valore.trim().length() != 0) && valore.equalsIgnoreCase(codiceTitolo)) {
								isTitoloInVincoloInRichiesta = true;
								return isTitoloInVincoloInRichiesta;
							} else if ((attributo != null && attributo.trim().length() != 0) && !"ISIN".equals(attributo) &&
									(valore != null && valore.trim().length() != 0) && pp != null) {
								isTitoloInVincoloInRichiesta = (pp.isSelectable(attributo, valore));
								return isTitoloInVincoloInRichiesta;
							}
						}	//fine while - ciclo sugli item del vincolo
					}
				}
			}	//fine while - ciclo sui vincoli
		}	//fine if - se il codice titolo e' non null

		return isTitoloInVincoloInRichiesta;
	}

	/**
	 * Check se il titolo e' nel ptf delta vincolato
	 */
	protected boolean isTitoloInPtfDeltaVincolato() {
		// True when the full code, ignoring case, matches any balance already in the constrained
		// delta portfolio.
		boolean isTitoloInPtfDeltaVincolato = false;
		SaldoSuitability saldoPtfDeltaVincolato;

		Iterator iterator1 = richiesta54.getPtfDeltaVincolato().getSaldi().iterator();

		//ciclo tutti i saldi nel ptf delta vincolato
		while(iterator1.hasNext()){
			saldoPtfDeltaVincolato = ((SaldoSuitability)iterator1.next());

			// valori coincidono
			if (saldoPtfDeltaVincolato.getCodiceCompleto().equalsIgnoreCase(codiceCompleto)) {
				isTitoloInPtfDeltaVincolato = true;
				break;
			}
		}	//fine while - ciclo tutti i saldi nel ptf delta vincolato

		return isTitoloInPtfDeltaVincolato;
	}

	public boolean isTitoloCompatibileProfiloRischio() {
		return titoloCompatibileProfiloRischio;
	}

	public void setTitoloCompatibileProfiloRischio(
			boolean titoloCompatibileProfiloRischio) {
		this.titoloCompatibileProfiloRischio = titoloCompatibileProfiloRischio;
	}


	
}
