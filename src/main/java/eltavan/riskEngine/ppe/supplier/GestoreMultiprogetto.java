/*
 * Turns a suitability request into the inputs of a multi-project allocation: weighted portfolio
 * titles, policies with their funds, a model portfolio per project, and Progetto objects holding
 * eligible titles and minimum title weights. Balances come from richiesta52.getPtf().getSaldi(); a
 * composite balance pairs a fund code with a policy code, and the balances of one fund held
 * through policies are merged into a single marked title whose weight spans all policies.
 * caricaProgetti drives the main path: it loads that title list, normalises project priorities in
 * place on the request's InfoProgetto objects, asks the external engine for each project's model
 * portfolio and then maps assigned instruments onto title positions. The public is… checks compare
 * assigned instruments, policy coverage and capital totals against the same request, and each can
 * be called on its own.
 */
package eltavan.riskEngine.ppe.supplier;

import it.eltavan.paaengine.logic.GestoreChiamate;
import it.eltavan.paaengine.logic.GestoreProdotti;
import it.eltavan.paaengine.messaggio.AssetAllocationType;
import it.eltavan.paaengine.messaggio.BodyMessaggioType;
import it.eltavan.paaengine.messaggio.HeaderMessaggioType;
import it.eltavan.paaengine.messaggio.ProdottiKeyType;
import it.eltavan.paaengine.messaggio.RichiestaPTFModelloType;
import it.eltavan.paaengine.messaggio.RichiestaType;
import it.eltavan.paaengine.messaggio.RispostaType;
import it.eltavan.paaengine.messaggio.impl.BodyMessaggioTypeImpl;
import it.eltavan.paaengine.messaggio.impl.HeaderMessaggioTypeImpl;
import it.eltavan.paaengine.messaggio.impl.MessaggioImpl;
import it.eltavan.paaengine.messaggio.impl.ParametriPTFModelloTypeImpl;
import it.eltavan.paaengine.messaggio.impl.ProdottiKeyTypeImpl;
import it.eltavan.paaengine.messaggio.impl.RichiestaPTFModelloTypeImpl;
import it.eltavan.paaengine.messaggio.impl.RichiestaTypeImpl;
import it.eltavan.paaengine.messaggio.impl.RispostaTypeImpl;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.model.impl.ParametriProdottoKey;
import it.eltavan.paaengine.pickingEngine.model.ProgettoType;
import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.utility.engines.StackGestori;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.apache.log4j.Logger;

import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.AssetAllocationItem;
import eltavan.riskEngine.ppe.model.FondoInPolizza;
import eltavan.riskEngine.ppe.model.InfoProgetto;
import eltavan.riskEngine.ppe.model.Polizza;
import eltavan.riskEngine.ppe.model.PortafoglioModelloPPE;
import eltavan.riskEngine.ppe.model.PortafoglioTarget;
import eltavan.riskEngine.ppe.model.Progetto;
import eltavan.riskEngine.ppe.model.Richiesta52;
import eltavan.riskEngine.ppe.model.StrumentoAssegnato;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.BucketI;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;

/**
 * Singleton with no per-request fields: every method reads its inputs from the Richiesta52 passed
 * in, and the request is written back to only through determinaPrioritaProgetti, which sets
 * project priorities.
 */
public class GestoreMultiprogetto {

	/**
	 * Created eagerly when the class loads, so getInstance normally finds it already set.
	 */
	private static GestoreMultiprogetto instance = new GestoreMultiprogetto();
	private static final Logger logger = Logger.getLogger(GestoreMultiprogetto.class);
	
	/**
	 * Private so that instances come only from the field initializer and getInstance.
	 */
	private GestoreMultiprogetto() {
	}
	
	/**
	 * Double-checked lazy creation. The StackGestori registration at the end of the outer branch
	 * runs only when the field was null on entry; with the eager initializer above, the common
	 * path just returns the existing object.
	 */
	public static GestoreMultiprogetto getInstance(){
		if(instance == null){
			synchronized(GestoreMultiprogetto.class){
				if(instance == null){
					instance = new GestoreMultiprogetto();
				}
			}
			StackGestori.getInstance().inserisciGestore(instance);
		}
		return instance;
	}
	
	/**
	 * Sums ctv over every balance, plain and composite alike; an empty balance list gives 0, and
	 * callers treat 0 as no portfolio and skip all weighting so they never divide by it. Each
	 * element must be a SaldoSuitability or the cast throws ClassCastException.
	 */
	public double calcolaCtvTotalePortafoglio(Richiesta52 richiesta52){
		double ctvTotalePortafoglio = 0;
		for(Object saldoObject : richiesta52.getPtf().getSaldi()){
			SaldoSuitability saldo = (SaldoSuitability)saldoObject;
			double ctv = saldo.getCtv();
			ctvTotalePortafoglio += ctv;
		}
		logger.debug("calcolaCtvTotalePortafoglio: "+ctvTotalePortafoglio);
		return ctvTotalePortafoglio;
	}
	
	/**
	 * Ctv of one fund inside one policy: adds every composite balance whose first code equals the
	 * fund and whose second code equals the policy, ignoring case. Null or blank codes return 0
	 * without scanning. Example: balances (F,P1,300), (F,P1,50), (F,P2,100) give 350 for F in P1.
	 */
	private double calcolaCtvTotaleFondoInPolizza(Richiesta52 richiesta52, String codiceSemplice, String codicePolizza){
		double ctvTotaleFondoInPolizza = 0;
		if(codiceSemplice!=null && codicePolizza!=null && codiceSemplice.trim().length()!=0 && codicePolizza.trim().length()!=0){
			for(Object saldoObject : richiesta52.getPtf().getSaldi()){
				SaldoSuitability saldo = (SaldoSuitability)saldoObject;
				if(saldo.isSaldoCodiceComposto() && saldo.getCodice().equalsIgnoreCase(codiceSemplice) && saldo.getSecondoCodice().equalsIgnoreCase(codicePolizza)){
					double ctv = saldo.getCtv();
					ctvTotaleFondoInPolizza += ctv;
				}
			}
		}
		logger.debug("calcolaCtvTotaleFondoInPolizza: codice fondo: "+codiceSemplice+" codice polizza: "+codicePolizza+ctvTotaleFondoInPolizza);
		return ctvTotaleFondoInPolizza;
	}
	
	/**
	 * Ctv of one fund across every policy: the same scan as above without the policy filter, so
	 * with balances (F,P1,300), (F,P1,50), (F,P2,100) it returns 450. Plain balances never count,
	 * even when they carry the same code.
	 */
	private double calcolaCtvTotaleFondoInTutteLePolizze(Richiesta52 richiesta52, String codiceSemplice){
		double ctvTotaleFondoInTutteLePolizze = 0;
		if(codiceSemplice!=null && codiceSemplice.trim().length()!=0){
			for(Object saldoObject : richiesta52.getPtf().getSaldi()){
				SaldoSuitability saldo = (SaldoSuitability)saldoObject;
				if(saldo.isSaldoCodiceComposto() && saldo.getCodice().equalsIgnoreCase(codiceSemplice)){
					double ctv = saldo.getCtv();
					ctvTotaleFondoInTutteLePolizze += ctv;
				}
			}
		}
		logger.debug("calcolaCtvTotaleFondoInTutteLePolizze: codice fondo: "+codiceSemplice+ctvTotaleFondoInTutteLePolizze);
		return ctvTotaleFondoInTutteLePolizze;
	}
	
	/**
	 * Linear, case-insensitive search of the policy's fund list. A null policy or a null or blank
	 * fund code returns true, which makes getListaPolizze treat the fund as already present and
	 * skip it; a null or empty fund list returns false.
	 */
	private boolean isFondoInPolizza(Polizza polizza, String codiceFondo){
		boolean isFondoInPolizza = false;
		if(polizza==null || codiceFondo==null || codiceFondo.trim().length()==0){
			logger.debug("isFondoInPolizza: codice fondo: "+codiceFondo+" "+true);
			return true;
		}
		ArrayList<FondoInPolizza> listaFondiInPolizza = polizza.getListaFondiInPolizza();
		if(listaFondiInPolizza!=null && listaFondiInPolizza.size()>0){
			ListIterator<FondoInPolizza> listaFondiInPolizzaIterator = listaFondiInPolizza.listIterator();
			while(listaFondiInPolizzaIterator.hasNext()){
				FondoInPolizza fondoInPolizza = listaFondiInPolizzaIterator.next();
				if(fondoInPolizza.getCodiceFondo().equalsIgnoreCase(codiceFondo)){
					isFondoInPolizza = true;
					break;
				}
			}
		}
		logger.debug("isFondoInPolizza: codice fondo: "+codiceFondo+" "+isFondoInPolizza);
		return isFondoInPolizza;
	}
	
	/**
	 * Same contract as isFondoInPolizza, for policies: a null list or a blank policy code answers
	 * true, so getListaPolizze never builds a Polizza for a composite balance whose policy code is
	 * blank.
	 */
	private boolean isPolizzaInListaPolizze(ArrayList<Polizza> listaPolizze, String codicePolizza){
		boolean isPolizzaInListaPolizze = false;
		if(listaPolizze==null || codicePolizza==null || codicePolizza.trim().length()==0){
			logger.debug("isPolizzaInListaPolizze: codice polizza: "+codicePolizza+" "+true);
			return true;
		}
		ListIterator<Polizza> listaPolizzeIterator = listaPolizze.listIterator();
		while(listaPolizzeIterator.hasNext()){
			Polizza polizza = listaPolizzeIterator.next();
			if(polizza.getCodicePolizza().equalsIgnoreCase(codicePolizza)){
				isPolizzaInListaPolizze = true;
				break;
			}
		}
		logger.debug("isPolizzaInListaPolizze: codice polizza: "+codicePolizza+" "+isPolizzaInListaPolizze);
		return isPolizzaInListaPolizze;
	}
	
	/**
	 * Builds one Polizza per distinct policy code (compared ignoring case) found on composite
	 * balances, in order of first appearance. Each policy lists every fund held in it once, and
	 * percentualeFondoInPolizza is that fund's ctv in this policy divided by the fund's ctv across
	 * all policies, not the policy's own composition. Example: F at 300 in P1 and 100 in P2 gives
	 * P1 F=0.75 and P2 F=0.25. The nested scans make this cubic in the number of balances, and the
	 * list is rebuilt from scratch on each call.
	 */
	public ArrayList<Polizza> getListaPolizze(Richiesta52 richiesta52){
		ArrayList<Polizza> listaPolizze = new ArrayList<Polizza>();
		for(Object saldoObject : richiesta52.getPtf().getSaldi()){
			SaldoSuitability saldo = (SaldoSuitability)saldoObject;
			// The membership test both deduplicates policies and, by answering true on a blank
			// code, skips composite balances that carry no policy code.
			if(saldo.isSaldoCodiceComposto() && !(isPolizzaInListaPolizze(listaPolizze,saldo.getSecondoCodice()))){
				Polizza polizza = new Polizza();
				polizza.setCodicePolizza(saldo.getSecondoCodice());
				// Second pass over all balances gathers every composite balance of the same
				// policy, so funds are attached to the policy wherever they appear in the balance
				// list.
				for(Object saldoObject2 : richiesta52.getPtf().getSaldi()){
					SaldoSuitability saldo2 = (SaldoSuitability)saldoObject2;
					if(saldo2.isSaldoCodiceComposto() && saldo.getSecondoCodice().equalsIgnoreCase(saldo2.getSecondoCodice())){
						// A fund repeated in several balances of this policy is added once, since
						// the totals computed next already include every one of those balances.
						if(!(isFondoInPolizza(polizza,saldo2.getCodice()))){
							double ctvTotaleFondoInPolizza = calcolaCtvTotaleFondoInPolizza(richiesta52,saldo2.getCodice(),saldo2.getSecondoCodice());
							double ctvTotaleFondoInTutteLePolizze = calcolaCtvTotaleFondoInTutteLePolizze(richiesta52,saldo2.getCodice());
							// The non-zero check guards the division below; a fund whose ctv sums
							// to 0 over all policies is left out of the policy's fund list.
							if(ctvTotaleFondoInTutteLePolizze>=ctvTotaleFondoInPolizza && ctvTotaleFondoInTutteLePolizze!=0){
								FondoInPolizza fondoInPolizza = new FondoInPolizza();
								fondoInPolizza.setCodiceFondo(saldo2.getCodice());
								double percentualeFondoInPolizza = ctvTotaleFondoInPolizza/ctvTotaleFondoInTutteLePolizze;
								fondoInPolizza.setPercentualeFondoInPolizza(percentualeFondoInPolizza);
								polizza.addToListaFondiInPolizza(fondoInPolizza);
								fondoInPolizza = null;
							}
						}
					}
				}
				listaPolizze.add(polizza);
				polizza = null;
			}
		}
		ListIterator<Polizza> listaPolizzeIterator = listaPolizze.listIterator();
		while(listaPolizzeIterator.hasNext()){
			Polizza polizza = listaPolizzeIterator.next();
			logger.debug("getListaPolizze: codice polizza: "+polizza.getCodicePolizza());
		}
		return listaPolizze;
	}
	
	/**
	 * Total ctv of a composite balance's fund code over every composite balance, whatever the
	 * policy; it returns 0 when the given balance is not itself composite. The debug line logs the
	 * codes only, not the sum.
	 */
	private double calcolaCtvTotaleTitoloCompostoInTutteLePolizze(Richiesta52 richiesta52, SaldoSuitability saldo){
		double ctvTotaleTitoloInTutteLePolizze = 0;
		for(Object saldoObject : richiesta52.getPtf().getSaldi()){
			SaldoSuitability saldoCorrente = (SaldoSuitability)saldoObject;
			if(saldo.isSaldoCodiceComposto() && saldoCorrente.isSaldoCodiceComposto() && saldo.getCodice().equalsIgnoreCase(saldoCorrente.getCodice())){
				double ctv = saldoCorrente.getCtv();
				ctvTotaleTitoloInTutteLePolizze += ctv;
			}
		}
		logger.debug("calcolaCtvTotaleTitoloCompostoInTutteLePolizze: codice fondo: "+saldo.getCodice()+" codice polizza: "+saldo.getSecondoCodice());
		return ctvTotaleTitoloInTutteLePolizze;
	}
	
	/**
	 * Keeps one entry per marked code: for each title whose code ends with the marking suffix, it
	 * scans a copy and, when a second entry with the same code (ignoring case) is found, removes
	 * the current one. Example: marked A, A, A in that order lose the first two and keep the
	 * third. Unmarked codes are never touched, so plain titles with equal codes all stay; null or
	 * empty lists are left as they are.
	 */
	private void eliminaDuplicatiTitoliMarcati(List<TitoloPPE> listaTitoli){
		if(listaTitoli != null && listaTitoli.size()>0){
			List<TitoloPPE> duplicatoListaTitoli = new ArrayList<TitoloPPE>(listaTitoli);
			ListIterator<TitoloPPE> listaTitoliIterator = listaTitoli.listIterator();
			while(listaTitoliIterator.hasNext()){
				TitoloPPE titoloPPE = listaTitoliIterator.next();
				// The suffix test is case-sensitive, while the code comparison below ignores case.
				if(titoloPPE.getCodice().endsWith(PPEVariablesI.VALORE_MARCATURA.getValue())){
					boolean titoloTrovato = false;
					ListIterator<TitoloPPE> duplicatoListaTitoliIterator = duplicatoListaTitoli.listIterator();
					while(duplicatoListaTitoliIterator.hasNext()){
						TitoloPPE titoloPPE2 = duplicatoListaTitoliIterator.next();
						// The first equal code met in the copy is this same title, because earlier
						// duplicates have already been taken out of the copy; only a second hit
						// marks the current title as a duplicate.
						if(titoloPPE.getCodice().equalsIgnoreCase(titoloPPE2.getCodice()) && titoloTrovato==false){
							titoloTrovato = true;
							continue;
						}
						if(titoloPPE.getCodice().equalsIgnoreCase(titoloPPE2.getCodice()) && titoloTrovato==true){
							logger.debug("eliminaDuplicatiTitoliMarcati: codice titolo eliminato: "+titoloPPE.getCodice());
							// Removing through the outer iterator keeps it valid; removing from
							// the list directly would make its next step throw
							// ConcurrentModificationException on an ArrayList.
							listaTitoliIterator.remove();
							// keep the copy in step so the last occurrence survives
							duplicatoListaTitoli.remove(titoloPPE);
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Turns balances into weighted titles: a balance flagged double-code but not composite becomes
	 * a plain title weighted ctv over portfolio total; every other balance becomes a title under
	 * its marked code, weighted by the fund's ctv summed over all composite balances. Several
	 * policy balances of one fund therefore give equal marked entries, which
	 * eliminaDuplicatiTitoliMarcati collapses. Example: total 1000, F at 300 in P1 and 100 in P2
	 * gives two marked F entries of 0.4 each, then one. A zero total returns an empty list.
	 */
	public List<TitoloPPE> caricaListaTitoli(Richiesta52 richiesta52){
		List<TitoloPPE> listaTitoliPPE = new ArrayList<TitoloPPE>();
		double ctvTotalePortafoglio = calcolaCtvTotalePortafoglio(richiesta52);
		// A zero total would turn every weight into a division by zero, so nothing is loaded.
		if(ctvTotalePortafoglio!=0){
			for(Object saldoObject : richiesta52.getPtf().getSaldi()){
				SaldoSuitability saldo = (SaldoSuitability)saldoObject;
				if(saldo.isSaldoPresenteDoppioCodice() && !(saldo.isSaldoCodiceComposto())){
					String codiceSaldo = saldo.getCodice();
					double peso = saldo.getCtv()/ctvTotalePortafoglio;
					TitoloPPE titoloPPE = new TitoloPPE(codiceSaldo,peso);
					logger.debug("caricaListaTitoli: codice titolo caricato: "+titoloPPE.getCodice());
					listaTitoliPPE.add(titoloPPE);
				} else{
					// The marking separates a fund held through policies from a plain title with
					// the same code; caricaProgetti rebuilds the same marked code from assigned
					// composite instruments to find this title's position.
					String codiceSaldoMarcato = GestoreTitoli.getInstance().aggiungiMarcaturaCodiceSempliceInPolizza(saldo.getCodice(), PPEVariablesI.VALORE_MARCATURA.getValue());
					// For a balance that is not composite the helper returns 0, so such a title is
					// loaded here with weight 0.
					double peso = calcolaCtvTotaleTitoloCompostoInTutteLePolizze(richiesta52,saldo)/ctvTotalePortafoglio;
					TitoloPPE titoloPPE = new TitoloPPE(codiceSaldoMarcato,peso);
					logger.debug("caricaListaTitoli: codice titolo caricato: "+titoloPPE.getCodice());
					listaTitoliPPE.add(titoloPPE);
				}
			}
		}
		// Deduplication has to finish before caricaProgetti computes positions, since those
		// positions are indexes into this final list.
		eliminaDuplicatiTitoliMarcati(listaTitoliPPE);
		ListIterator<TitoloPPE> listaTitoliPPEIterator = listaTitoliPPE.listIterator();
		while(listaTitoliPPEIterator.hasNext()){
			TitoloPPE titoloPPE = listaTitoliPPEIterator.next();
			logger.debug("caricaListaTitoli: titolo in lista titoli dopo eliminazione duplicati titoli marcati: "+titoloPPE.getCodice());
		}
		return listaTitoliPPE;
	}
	
	/**
	 * Asks the external allocation engine for the model portfolio matching one project: area of
	 * need from the request's MiFID service, risk tolerance from the project's risk, time horizon
	 * from the bucket for its prevailing holding period. A null or blank service returns a
	 * PortafoglioModelloPPE that was never initialised. A non-numeric service, risk or bucket code
	 * throws NumberFormatException out of the call.
	 */
	public PortafoglioModelloPPE caricaPtfModello(Richiesta52 richiesta52,InfoProgetto infoProgetto){
		PortafoglioModelloPPE portafoglioModelloPPE = new PortafoglioModelloPPE();
		
		String servizio = richiesta52.getParametriMifid().getServizio();
		if(servizio != null && servizio.trim().length() != 0){
			
			String rischio = infoProgetto.getRischio();
			
			// intValue drops any fractional part before the bucket lookup, so 4.7 is looked up as
			// 4.0.
			double hpPrevalente = infoProgetto.getHpPrevalente().intValue();
			BucketI bucket = GestoreSuitability.getInstance().getBucketPerHPPrevalente(hpPrevalente);
			// The bucket code must be numeric text; its integer value becomes the engine's time
			// horizon.
			int orizzonteTemporale = Integer.valueOf(bucket.getCodice());
			
			int areaBisogno = Integer.parseInt(servizio);
			int tolleranzaRischio = Integer.parseInt(rischio);
			
			MessaggioImpl inputM = new MessaggioImpl();
			MessaggioImpl outputM = new MessaggioImpl();
			
			HeaderMessaggioType pHeaderMessaggio = new HeaderMessaggioTypeImpl();
			BodyMessaggioType pBodyMessaggio = new BodyMessaggioTypeImpl();
			
			// Header client and ip come from configuration, not from the request.
			String pCliente = PPEVariablesI.VALORE_CLIENTE.getValue();
			String pIp  = PPEVariablesI.VALORE_IP.getValue();
			pHeaderMessaggio.setCliente(pCliente);
			pHeaderMessaggio.setIp(pIp);
			
			RichiestaPTFModelloType pRichiestaPtfModello = new RichiestaPTFModelloTypeImpl();
			ParametriPTFModelloTypeImpl parametriPTFModello = new ParametriPTFModelloTypeImpl();
			
			parametriPTFModello.setOrizzonteTemporale(orizzonteTemporale);
			parametriPTFModello.setTolleranzaRischio(tolleranzaRischio);
			parametriPTFModello.setAreaBisogno(areaBisogno);
			
			pRichiestaPtfModello.setParametriPTFModello(parametriPTFModello);
			RichiestaType pRichiesta = new RichiestaTypeImpl();
			pRichiesta.setRichiestaPTFModello(pRichiestaPtfModello);
			
			pBodyMessaggio.setRichiesta(pRichiesta);
			inputM.setHeaderMessaggio(pHeaderMessaggio);
			inputM.setBodyMessaggio(pBodyMessaggio);
			
			// Input and output messages share the same header and body objects, so the empty
			// Risposta attached here sits on the input body too, and the engine's answer is read
			// back from that shared body.
			RispostaType pRisposta = new RispostaTypeImpl();
			pBodyMessaggio.setRisposta(pRisposta);
			outputM.setHeaderMessaggio(pHeaderMessaggio);
			outputM.setBodyMessaggio(pBodyMessaggio);
			
			// The engine fills the Risposta reached from outputM; the chained getters below throw
			// NullPointerException if the answer has no solution or asset allocation.
			GestoreChiamate.getInstance().creaRispostaPTFModello(outputM, inputM);
			
			AssetAllocationType assetAllocation = outputM.getBodyMessaggio().getRisposta().getRispostaPTFModello().getSoluzioni().getAssetAllocation();
			PortafoglioTarget ptfTarget = new PortafoglioTarget();
			ptfTarget.setCodice(assetAllocation.getCodice());
			List<Object> objectItemList = assetAllocation.getAssetAllocationItem();
			ListIterator<Object> listIterator = objectItemList.listIterator();
			List<AssetAllocationItem> assetAllocationItemList = new ArrayList<AssetAllocationItem>();
			while(listIterator.hasNext()){
				Object objectItem = listIterator.next();
				// An element is kept only if a freshly built engine AssetAllocationItem is an
				// instance of the element's runtime class; elements of any other class are skipped
				// without notice, and the probe object is replaced by the element when kept.
				Class<? extends Object> clazz = objectItem.getClass();
				objectItem = clazz.cast(objectItem);
				it.eltavan.paaengine.model.impl.AssetAllocationItem assetAllocationItemPAA = new it.eltavan.paaengine.model.impl.AssetAllocationItem();
				if(clazz.isInstance(assetAllocationItemPAA)){
					assetAllocationItemPAA = (it.eltavan.paaengine.model.impl.AssetAllocationItem) objectItem;
					String codice = assetAllocationItemPAA.getCodice();
					String descrizione = assetAllocationItemPAA.getDescrizione();
					String descrizioneBreve = assetAllocationItemPAA.getDescrizioneBreve();
					Double peso = assetAllocationItemPAA.getPeso();
					// Copies code, descriptions and weight into this package's own
					// AssetAllocationItem.
					AssetAllocationItem assetAllocationItemRE = new AssetAllocationItem(codice,descrizione,descrizioneBreve,peso);
					assetAllocationItemList.add(assetAllocationItemRE);
				}
			}
			ptfTarget.setAssetAllocationItems(assetAllocationItemList);
			// Initialisation happens only on the service-present path; the log line below prints
			// whichever object results.
			portafoglioModelloPPE.initPortafoglioModelloPPE(ptfTarget);
		}
		logger.debug("caricaPtfModello: "+portafoglioModelloPPE);
		return portafoglioModelloPPE;
	}
	
	/**
	 * Returns the 0-based index of the first title whose code equals the given one exactly
	 * (case-sensitive), or -1 when the code is null, blank or absent. Each element is cast to
	 * TitoloPPE, so the list may hold only TitoloPPE. Example: list [A, marked F, B] and code B
	 * gives 2. Plain titles are not deduplicated, so a repeated plain code resolves to its first
	 * position.
	 */
	private int calcolaPosizioneStrumentoInListaTitoliPortafoglio(String codiceStrumento, List<? extends TitoloType> listaTitoli){
		ListIterator<? extends TitoloType> listIterator = listaTitoli.listIterator();
		int posizione = 0;
		if(codiceStrumento == null || codiceStrumento.trim().length() == 0){
			logger.debug("calcolaPosizioneStrumentoInListaTitoliPortafoglio: "+-1);
			return -1;
		}
		while(listIterator.hasNext()){
			TitoloPPE titoloInLista = (TitoloPPE)listIterator.next();
			if(titoloInLista.getCodice().trim().length() != 0 && titoloInLista.getCodice() != null && titoloInLista.getCodice().equals(codiceStrumento)){
				logger.debug("calcolaPosizioneStrumentoInListaTitoliPortafoglio: codice strumento: "+codiceStrumento+" posizione: "+posizione);
				return posizione;
			}
			posizione++;
		}
		logger.debug("calcolaPosizioneStrumentoInListaTitoliPortafoglio: "+-1);
		return -1;
	}
	
	/**
	 * Sums capitale over every project, zero-capital ones included since they add nothing;
	 * caricaProgetti divides each project's capital by this total to get the project's weight.
	 */
	private double calcolaTotaleCapitaliProgetto(Richiesta52 richiesta52){
		double totaleCapitaliProgetto = 0;
		List<InfoProgetto> listaInfoProgetto = richiesta52.getInfoProgetti();
		ListIterator<InfoProgetto> listaInfoProgettoIterator = listaInfoProgetto.listIterator();
		while(listaInfoProgettoIterator.hasNext()){
			InfoProgetto infoProgetto = listaInfoProgettoIterator.next();
			totaleCapitaliProgetto += infoProgetto.getCapitale();
		}
		logger.debug("calcolaTotaleCapitaliProgetto: "+totaleCapitaliProgetto);
		return totaleCapitaliProgetto;
	}
	
	/**
	 * Casts each element to Progetto and gathers them in a new list holding the same objects; an
	 * element that is not a Progetto throws ClassCastException.
	 */
	public List<Progetto> convertiListaProgetti(List<? extends ProgettoType> listaProgetti){
		List<Progetto> listaProgettiConvertita = new ArrayList<Progetto>();
		ListIterator<? extends ProgettoType> listaProgettiIterator = listaProgetti.listIterator();
		while(listaProgettiIterator.hasNext()){
			Progetto progetto = (Progetto)listaProgettiIterator.next();
			listaProgettiConvertita.add(progetto);
		}
		logger.debug("convertiListaProgetti: "+listaProgettiConvertita);
		return listaProgettiConvertita;
	}
	
	/**
	 * A policy fails the check when some of its funds appear in projects' assigned composite
	 * instruments and others do not; policies with none or all of their funds assigned pass. The
	 * first failing policy ends the scan with false, and no policies at all gives true. Example: P
	 * holds F1 and F2 and a project assigns only a composite code for F1, so P is partly covered
	 * and the result is false.
	 */
	public boolean isPolizzeInPortafoglioCompatibiliConStrumentiProgetti(Richiesta52 richiesta52){
		boolean isPolizzeInPortafoglioCompatibiliConStrumentiProgetti = true;
		// Each helper called below runs getListaPolizze again, so the policy list is rebuilt from
		// the balances for every policy checked.
		ArrayList<Polizza> listaPolizzeInRichiesta = GestoreMultiprogetto.getInstance().getListaPolizze(richiesta52);
		if(listaPolizzeInRichiesta != null && listaPolizzeInRichiesta.size()>0){
			ListIterator<Polizza> listaPolizzeInRichiestaIterator = listaPolizzeInRichiesta.listIterator();
			while(listaPolizzeInRichiestaIterator.hasNext()){
				Polizza polizza = listaPolizzeInRichiestaIterator.next();
				String codicePolizza = polizza.getCodicePolizza();
				if(this.isPolizzaInProgetto(richiesta52, codicePolizza)&&!(this.isAllConstituentsPolizzaInProgetto(richiesta52, codicePolizza))){
					isPolizzeInPortafoglioCompatibiliConStrumentiProgetti = false;
					break;
				}
			}
		}
		logger.debug("isPolizzeInPortafoglioCompatibiliConStrumentiProgetti: "+isPolizzeInPortafoglioCompatibiliConStrumentiProgetti);
		return isPolizzeInPortafoglioCompatibiliConStrumentiProgetti;
	}
	
	/**
	 * True when at least one fund of the named policy matches the fund part of some project's
	 * composite assigned instrument. A blank code, an unknown policy or a policy without funds
	 * gives false.
	 */
	private boolean isPolizzaInProgetto(Richiesta52 richiesta52, String codicePolizza){
		boolean isPolizzaInProgetto = false;
		ArrayList<Polizza> listaPolizzeInRichiesta = GestoreMultiprogetto.getInstance().getListaPolizze(richiesta52);
		if(listaPolizzeInRichiesta != null && listaPolizzeInRichiesta.size()>0 && codicePolizza != null && codicePolizza.trim().length()!=0){
			ListIterator<Polizza> listaPolizzeInRichiestaIterator = listaPolizzeInRichiesta.listIterator();
			while(listaPolizzeInRichiestaIterator.hasNext()){
				Polizza polizza = listaPolizzeInRichiestaIterator.next();
				if(polizza.getCodicePolizza().equalsIgnoreCase(codicePolizza)){
					ArrayList<FondoInPolizza> listaFondiInPolizza = polizza.getListaFondiInPolizza();
					if(listaFondiInPolizza != null && listaFondiInPolizza.size()>0){
						ListIterator<FondoInPolizza> listaFondiInPolizzaIterator = listaFondiInPolizza.listIterator();
						while(listaFondiInPolizzaIterator.hasNext()){
							FondoInPolizza fondoInPolizza = listaFondiInPolizzaIterator.next();
							if(this.isConstituentPolizzaInStrumentoProgetto(richiesta52, fondoInPolizza.getCodiceFondo())){
								isPolizzaInProgetto = true;
								break;
							}
						}
					}
					if(isPolizzaInProgetto==true){
						break;
					}
				}
			}
		}
		logger.debug("isPolizzaInProgetto: codice polizza: "+codicePolizza+" "+isPolizzaInProgetto);
		return isPolizzaInProgetto;
	}
	
	/**
	 * True when every fund of the named policy matches some project's composite assigned
	 * instrument. The default is true, so a blank code, an unknown policy or a policy with no
	 * funds also answers true; the compatibility check asks this only after isPolizzaInProgetto
	 * has found a match.
	 */
	private boolean isAllConstituentsPolizzaInProgetto(Richiesta52 richiesta52, String codicePolizza){
		boolean isAllConstituentsPolizzaInProgetto = true;
		ArrayList<Polizza> listaPolizzeInRichiesta = GestoreMultiprogetto.getInstance().getListaPolizze(richiesta52);
		if(listaPolizzeInRichiesta != null && listaPolizzeInRichiesta.size()>0 && codicePolizza != null && codicePolizza.trim().length()!=0){
			ListIterator<Polizza> listaPolizzeInRichiestaIterator = listaPolizzeInRichiesta.listIterator();
			while(listaPolizzeInRichiestaIterator.hasNext()){
				Polizza polizza = listaPolizzeInRichiestaIterator.next();
				if(polizza.getCodicePolizza().equalsIgnoreCase(codicePolizza)){
					ArrayList<FondoInPolizza> listaFondiInPolizza = polizza.getListaFondiInPolizza();
					if(listaFondiInPolizza != null && listaFondiInPolizza.size()>0){
						ListIterator<FondoInPolizza> listaFondiInPolizzaIterator = listaFondiInPolizza.listIterator();
						while(listaFondiInPolizzaIterator.hasNext()){
							FondoInPolizza fondoInPolizza = listaFondiInPolizzaIterator.next();
							if(!(this.isConstituentPolizzaInStrumentoProgetto(richiesta52, fondoInPolizza.getCodiceFondo()))){
								isAllConstituentsPolizzaInProgetto = false;
								break;
							}
						}
					}
					if(isAllConstituentsPolizzaInProgetto==false){
						break;
					}
				}
			}
		}
		logger.debug("isAllConstituentsPolizzaInProgetto: codice polizza: "+codicePolizza+" "+isAllConstituentsPolizzaInProgetto);
		return isAllConstituentsPolizzaInProgetto;
	}
	
	/**
	 * Searches every project's assigned instruments whose code contains the composite separator
	 * and compares the text before the last separator with the fund code, ignoring case. The
	 * policy part after the separator is not compared, so the fund counts whichever policy it is
	 * assigned through. Null or empty projects, or a blank fund code, give false.
	 */
	private boolean isConstituentPolizzaInStrumentoProgetto(Richiesta52 richiesta52, String codiceConstituent){
		boolean isConstituentPolizzaInStrumentoProgetto = false;
		List<InfoProgetto> listaInfoProgetti = richiesta52.getInfoProgetti();
		if(listaInfoProgetti != null && listaInfoProgetti.size() > 0 && codiceConstituent != null && codiceConstituent.trim().length()!=0){
			ListIterator<InfoProgetto> listaInfoProgettiIterator = listaInfoProgetti.listIterator();
			while(listaInfoProgettiIterator.hasNext()){
				InfoProgetto infoProgetto = listaInfoProgettiIterator.next();
				List<StrumentoAssegnato> listaStrumentiAssegnati = infoProgetto.getStrumentiAssegnati();
				if(listaStrumentiAssegnati != null && listaStrumentiAssegnati.size() > 0){
					ListIterator<StrumentoAssegnato> listaStrumentiAssegnatiIterator = listaStrumentiAssegnati.listIterator();
					while(listaStrumentiAssegnatiIterator.hasNext()){
						StrumentoAssegnato strumentoAssegnato = listaStrumentiAssegnatiIterator.next();
						if(strumentoAssegnato.getCodice().contains(PPEVariablesI.VALORE_SEPARATORE_CODICE_TITOLO_COMPOSTO.getValue())){
							// With the last separator, a code made of X, separator, Y, separator,
							// P compares the prefix X, separator, Y with the fund code.
							int indice = strumentoAssegnato.getCodice().lastIndexOf(PPEVariablesI.VALORE_SEPARATORE_CODICE_TITOLO_COMPOSTO.getValue());
							if(indice!=-1 && strumentoAssegnato.getCodice().substring(0, indice).equalsIgnoreCase(codiceConstituent)){
								isConstituentPolizzaInStrumentoProgetto = true;
								break;
							}
						}
					}
				}
				if(isConstituentPolizzaInStrumentoProgetto==true){
					break;
				}
			}
		}
		logger.debug("isConstituentPolizzaInStrumentoProgetto: codice constituent: "+codiceConstituent+" "+isConstituentPolizzaInStrumentoProgetto);
		return isConstituentPolizzaInStrumentoProgetto;
	}
	
	/**
	 * Checks each assigned instrument on its own against its project's capital: any single ctv
	 * above the capital gives false, and no projects gives true. Sums are checked by
	 * isSommaCtvTitoliInProgettoMinoreUgualeCapitaleProgetto instead. Example: capital 1000 with
	 * instruments of 600 and 600 passes here but fails the sum check.
	 */
	public boolean isCtvTitoliInProgettoMinoreUgualeCapitaleProgetto(Richiesta52 richiesta52){
		boolean isCtvTitoliInProgettoMinoreUgualeCapitaleProgetto = true;
		List<InfoProgetto> listaInfoProgetti = richiesta52.getInfoProgetti();
		if(listaInfoProgetti != null && listaInfoProgetti.size()>0){
			ListIterator<InfoProgetto> listaInfoProgettiIterator = listaInfoProgetti.listIterator();
			while(listaInfoProgettiIterator.hasNext()){
				InfoProgetto infoProgetto = listaInfoProgettiIterator.next();
				List<StrumentoAssegnato> listaStrumentiAssegnati = infoProgetto.getStrumentiAssegnati();
				if(listaStrumentiAssegnati != null && listaStrumentiAssegnati.size()>0){
					ListIterator<StrumentoAssegnato> listaStrumentiAssegnatiIterator = listaStrumentiAssegnati.listIterator();
					while(listaStrumentiAssegnatiIterator.hasNext()){
						StrumentoAssegnato strumentoAssegnato = listaStrumentiAssegnatiIterator.next();
						if(strumentoAssegnato.getCtv() > infoProgetto.getCapitale()){
							isCtvTitoliInProgettoMinoreUgualeCapitaleProgetto = false;
							break;
						}
					}
				}
				if(isCtvTitoliInProgettoMinoreUgualeCapitaleProgetto==false){
					break;
				}
			}
		}
		logger.debug("isCtvTitoliInProgettoMinoreUgualeCapitaleProgetto: "+isCtvTitoliInProgettoMinoreUgualeCapitaleProgetto);
		return isCtvTitoliInProgettoMinoreUgualeCapitaleProgetto;
	}
	
	/**
	 * Sum of the assigned instruments' ctv for one project; a null project or a null or empty
	 * instrument list gives 0.
	 */
	private double calcolaCtvTotaleStrumentiProgetto(InfoProgetto infoProgetto){
		double ctvTotaleCapitaliProgetto = 0;
		if(infoProgetto != null){
			List<StrumentoAssegnato> listaStrumentiAssegnati = infoProgetto.getStrumentiAssegnati();
			if(listaStrumentiAssegnati != null && listaStrumentiAssegnati.size()>0){
				ListIterator<StrumentoAssegnato> listaStrumentiAssegnatiIterator = listaStrumentiAssegnati.listIterator();
				while(listaStrumentiAssegnatiIterator.hasNext()){
					StrumentoAssegnato strumentoAssegnato = listaStrumentiAssegnatiIterator.next();
					ctvTotaleCapitaliProgetto += strumentoAssegnato.getCtv();
				}
			}
		}
		logger.debug("calcolaCtvTotaleStrumentiProgetto: "+ctvTotaleCapitaliProgetto);
		return ctvTotaleCapitaliProgetto;
	}
	
	/**
	 * True when the portfolio total lies within the configured tolerance of the summed project
	 * capitals, both bounds included. Example with tolerance 1 and capitals 1000: totals from 999
	 * to 1001 pass, 1001.5 fails.
	 */
	public boolean isCtvTotalePortafoglioUgualeTotaleCapitaliProgetto(Richiesta52 richiesta52){
		boolean isCtvTotalePortafoglioUgualeTotaleCapitaliProgetto = false;
		double ctvTotalePortafoglio = calcolaCtvTotalePortafoglio(richiesta52);
		double totaleCapitaliProgetto = GestoreMultiprogetto.getInstance().calcolaTotaleCapitaliProgetto(richiesta52);
		double tolleranza = PPEVariablesI.TOLLERANZA_CONFRONTO_CTV_TOTALE_PORTAFOGLIO_TOTALE_CAPITALI_PROGETTO_MULTIPROGETTO.doubleValue();
		if(ctvTotalePortafoglio>=(totaleCapitaliProgetto-tolleranza) && ctvTotalePortafoglio<=(totaleCapitaliProgetto+tolleranza)){
			isCtvTotalePortafoglioUgualeTotaleCapitaliProgetto = true;
		}
		logger.debug("isCtvTotalePortafoglioUgualeTotaleCapitaliProgetto: "+isCtvTotalePortafoglioUgualeTotaleCapitaliProgetto);
		return isCtvTotalePortafoglioUgualeTotaleCapitaliProgetto;
	}
	
	/**
	 * For each project the summed ctv of its assigned instruments must not exceed its capital; the
	 * first project above it gives false, and no projects gives true.
	 */
	public boolean isSommaCtvTitoliInProgettoMinoreUgualeCapitaleProgetto(Richiesta52 richiesta52){
		boolean isSommaCtvTitoliInProgettoMinoreUgualeCapitaleProgetto = true;
		List<InfoProgetto> listaInfoProgetti = richiesta52.getInfoProgetti();
		if(listaInfoProgetti != null && listaInfoProgetti.size()>0){
			ListIterator<InfoProgetto> listaInfoProgettiIterator = listaInfoProgetti.listIterator();
			while(listaInfoProgettiIterator.hasNext()){
				InfoProgetto infoProgetto = listaInfoProgettiIterator.next();
				double ctvTotaleStrumentiProgetto = this.calcolaCtvTotaleStrumentiProgetto(infoProgetto);
				if(ctvTotaleStrumentiProgetto>infoProgetto.getCapitale()){
					isSommaCtvTitoliInProgettoMinoreUgualeCapitaleProgetto = false;
					break;
				}
			}
		}
		logger.debug("isSommaCtvTitoliInProgettoMinoreUgualeCapitaleProgetto: "+isSommaCtvTitoliInProgettoMinoreUgualeCapitaleProgetto);
		return isSommaCtvTitoliInProgettoMinoreUgualeCapitaleProgetto;
	}
	
	/**
	 * Skips zero priorities and returns false as soon as a nonzero priority, written by
	 * Double.toString (so 2 becomes "2.0"), equals one of the three configured priority values
	 * ignoring case. It is therefore true when every priority is 0 or no nonzero priority matches
	 * the configured texts; an empty list is true. Priorities are unboxed here and in the helpers
	 * below, so a null priority throws NullPointerException.
	 */
	private boolean isPrioritaAssenteInTuttiProgetti(Richiesta52 richiesta52){
		boolean isPrioritaAssenteInTuttiProgetti = true;
		List<InfoProgetto> listaInfoProgetti = richiesta52.getInfoProgetti();
		if(listaInfoProgetti != null && listaInfoProgetti.size() > 0){
			ListIterator<InfoProgetto> listaInfoProgettiIterator = listaInfoProgetti.listIterator();
			while(listaInfoProgettiIterator.hasNext()){
				InfoProgetto infoProgetto = listaInfoProgettiIterator.next();
				double priorita = infoProgetto.getPriorita();
				String prioritaString = Double.toString(priorita);
				if(priorita == 0){
					continue;
				} else{
					if(prioritaString.equalsIgnoreCase(PPEVariablesI.VALORE_PRIORITA1_MULTIPROGETTO.getValue()) || prioritaString.equalsIgnoreCase(PPEVariablesI.VALORE_PRIORITA2_MULTIPROGETTO.getValue()) || prioritaString.equalsIgnoreCase(PPEVariablesI.VALORE_PRIORITA3_MULTIPROGETTO.getValue())){
						isPrioritaAssenteInTuttiProgetti = false;
						break;
					}
				}
			}
		}
		logger.debug("isPrioritaAssenteInTuttiProgetti: "+isPrioritaAssenteInTuttiProgetti);
		return isPrioritaAssenteInTuttiProgetti;
	}
	
	/**
	 * True when no project has priority 0, an empty list included; the first 0 gives false.
	 */
	private boolean isPrioritaValorizzataInTuttiProgetti(Richiesta52 richiesta52){
		boolean isPrioritaValorizzataInTuttiProgetti = true;
		List<InfoProgetto> listaInfoProgetti = richiesta52.getInfoProgetti();
		if(listaInfoProgetti != null && listaInfoProgetti.size() > 0){
			ListIterator<InfoProgetto> listaInfoProgettiIterator = listaInfoProgetti.listIterator();
			while(listaInfoProgettiIterator.hasNext()){
				InfoProgetto infoProgetto = listaInfoProgettiIterator.next();
				double priorita = infoProgetto.getPriorita();
				if(priorita == 0){
					isPrioritaValorizzataInTuttiProgetti = false;
					break;
				} else{
					continue;
				}
			}
		}
		logger.debug("isPrioritaValorizzataInTuttiProgetti: "+isPrioritaValorizzataInTuttiProgetti);
		return isPrioritaValorizzataInTuttiProgetti;
	}
	
	/**
	 * True when every project has priority 0, an empty list included; the first nonzero priority
	 * gives false.
	 */
	private boolean isPrioritaNonValorizzataInTuttiProgetti(Richiesta52 richiesta52){
		boolean isPrioritaNonValorizzataInTuttiProgetti = true;
		List<InfoProgetto> listaInfoProgetti = richiesta52.getInfoProgetti();
		if(listaInfoProgetti != null && listaInfoProgetti.size() > 0){
			ListIterator<InfoProgetto> listaInfoProgettiIterator = listaInfoProgetti.listIterator();
			while(listaInfoProgettiIterator.hasNext()){
				InfoProgetto infoProgetto = listaInfoProgettiIterator.next();
				double priorita = infoProgetto.getPriorita();
				if(priorita == 0){
					continue;
				} else{
					isPrioritaNonValorizzataInTuttiProgetti = false;
					break;
				}
			}
		}
		logger.debug("isPrioritaNonValorizzataInTuttiProgetti: "+isPrioritaNonValorizzataInTuttiProgetti);
		return isPrioritaNonValorizzataInTuttiProgetti;
	}
	
	/**
	 * An empty array counts as all equal; otherwise every element must be nonzero and exactly
	 * equal to the first, compared with ==. Example: {2,2,2} gives true, while {2,2,0} and {1,2,1}
	 * give false.
	 */
	private boolean areAllElementsEqualAndNonZero(double[] array){
		boolean allEqual = true;
		if(array.length>0){
			for(int i=0;i<array.length;i++){
				if(array[i] == 0 || array[i] != array[0]){
					allEqual = false;
					break;
				}
			}
		}
		logger.debug("areAllElementsOneEqual: "+array+": "+allEqual);
		return allEqual;
	}
	
	/**
	 * True when every project has the same nonzero priority. The first 0 returns false at once
	 * without logging; a null list gives false, while an empty list gives true through the
	 * empty-array case of areAllElementsEqualAndNonZero.
	 */
	private boolean isPrioritaUgualePerTuttiProgetti(Richiesta52 richiesta52){
		boolean isPrioritaUgualePerTuttiProgetti = false;
		List<InfoProgetto> listaInfoProgetto = richiesta52.getInfoProgetti();
		if(listaInfoProgetto != null){
			double[] prioritaProgetti = new double[listaInfoProgetto.size()];
			ListIterator<InfoProgetto> listaInfoProgettoIterator = listaInfoProgetto.listIterator();
			int i = 0;
			while(listaInfoProgettoIterator.hasNext()){
				InfoProgetto infoProgetto = listaInfoProgettoIterator.next();
				double priorita = infoProgetto.getPriorita();
				if(priorita == 0){
					return false;
				}
				prioritaProgetti[i] = priorita;
				i++;
			}
			if(areAllElementsEqualAndNonZero(prioritaProgetti) == true){
				isPrioritaUgualePerTuttiProgetti = true;
			}
		}
		logger.debug("isPrioritaUgualePerTuttiProgetti: "+isPrioritaUgualePerTuttiProgetti);
		return isPrioritaUgualePerTuttiProgetti;
	}
	
	/**
	 * Normalises priorities in place, only for one to three projects; longer lists are left
	 * untouched. A single project gets 1. With two or three: all unset, none matching the
	 * configured values, or all equal renumbers them 1, 2, 3 in list order; all set and not all
	 * equal keeps them; otherwise a fixed table ranks set projects first by value, ties in list
	 * order, then unset ones in list order.
	 */
	private void determinaPrioritaProgetti(Richiesta52 richiesta52){
		List<InfoProgetto> listaInfoProgetto = richiesta52.getInfoProgetti();
		if(listaInfoProgetto != null && listaInfoProgetto.size()>0){
			// This iterator is consumed by whichever loop runs first in the branches below.
			ListIterator<InfoProgetto> listaInfoProgettoIterator = listaInfoProgetto.listIterator();
			if(listaInfoProgetto.size()==1){
				InfoProgetto infoProgetto = listaInfoProgetto.get(0);
				infoProgetto.setPriorita(1.0);
				logger.debug("determinaPrioritaProgetti: "+" Progetto "+1+": "+infoProgetto.getPriorita());
			} else if(listaInfoProgetto.size()==2){
				// Example: priorities [3,3] are equal and [0,0] are all unset, so both become
				// [1,2].
				if(isPrioritaNonValorizzataInTuttiProgetti(richiesta52) || isPrioritaAssenteInTuttiProgetti(richiesta52) || isPrioritaUgualePerTuttiProgetti(richiesta52)){
					int numeroProgetto = 0;
					while(listaInfoProgettoIterator.hasNext()){
						numeroProgetto++;
						InfoProgetto infoProgetto = listaInfoProgettoIterator.next();
						double priorita = numeroProgetto;
						infoProgetto.setPriorita(priorita);
						logger.debug("determinaPrioritaProgetti: "+" Progetto"+numeroProgetto+": "+infoProgetto.getPriorita());
					}
				} else if(isPrioritaValorizzataInTuttiProgetti(richiesta52)){
					// all priorities already set: keep them
				} else{
					double[] arrayPriorita = new double[listaInfoProgetto.size()];
					int i = 0;
					while(listaInfoProgettoIterator.hasNext()){
						InfoProgetto infoProgetto = listaInfoProgettoIterator.next();
						double priorita = infoProgetto.getPriorita();
						arrayPriorita[i] = priorita;
						i++;
					}
					int indicePrimoProgetto = 0;
					int indiceSecondoProgetto = 1;
					// Table for one set and one unset project: when the set value is 1, 2 or 3,
					// the set project becomes 1 and the unset one 2, so [0,3] becomes [2,1]; pairs
					// not listed are written back unchanged.
					if(arrayPriorita[indicePrimoProgetto] == 0 && arrayPriorita[indiceSecondoProgetto] == 1){
						arrayPriorita[indicePrimoProgetto] = 2;
						arrayPriorita[indiceSecondoProgetto] = 1;
					} else if(arrayPriorita[indicePrimoProgetto] == 0 && arrayPriorita[indiceSecondoProgetto] == 2){
						arrayPriorita[indicePrimoProgetto] = 2;
						arrayPriorita[indiceSecondoProgetto] = 1;
					} else if(arrayPriorita[indicePrimoProgetto] == 0 && arrayPriorita[indiceSecondoProgetto] == 3){
						arrayPriorita[indicePrimoProgetto] = 2;
						arrayPriorita[indiceSecondoProgetto] = 1;
					} else if(arrayPriorita[indicePrimoProgetto] == 1 && arrayPriorita[indiceSecondoProgetto] == 0){
						arrayPriorita[indicePrimoProgetto] = 1;
						arrayPriorita[indiceSecondoProgetto] = 2;
					} else if(arrayPriorita[indicePrimoProgetto] == 2 && arrayPriorita[indiceSecondoProgetto] == 0){
						arrayPriorita[indicePrimoProgetto] = 1;
						arrayPriorita[indiceSecondoProgetto] = 2;
					} else if(arrayPriorita[indicePrimoProgetto] == 3 && arrayPriorita[indiceSecondoProgetto] == 0){
						arrayPriorita[indicePrimoProgetto] = 1;
						arrayPriorita[indiceSecondoProgetto] = 2;
					}
					
					// A fresh iterator is needed because the one above was exhausted while reading
					// the priorities.
					listaInfoProgettoIterator = listaInfoProgetto.listIterator();
					int j = 0;
					while(listaInfoProgettoIterator.hasNext()){
						InfoProgetto infoProgetto = listaInfoProgettoIterator.next();
						double priorita = arrayPriorita[j];
						infoProgetto.setPriorita(priorita);
						j++;
					}
				}
			} else if(listaInfoProgetto.size()==3){
				// Same three conditions as for two projects, renumbering to 1, 2, 3; this path
				// writes no log line.
				if(isPrioritaNonValorizzataInTuttiProgetti(richiesta52) || isPrioritaAssenteInTuttiProgetti(richiesta52) || isPrioritaUgualePerTuttiProgetti(richiesta52)){
					int numeroProgetto = 0;
					while(listaInfoProgettoIterator.hasNext()){
						numeroProgetto++;
						InfoProgetto infoProgetto = listaInfoProgettoIterator.next();
						double priorita = numeroProgetto;
						infoProgetto.setPriorita(priorita);
					}
				} else if(isPrioritaValorizzataInTuttiProgetti(richiesta52)){
					// all priorities already set: keep them
				} else{
					double[] arrayPriorita = new double[listaInfoProgetto.size()];
					int i = 0;
					while(listaInfoProgettoIterator.hasNext()){
						InfoProgetto infoProgetto = listaInfoProgettoIterator.next();
						double priorita = infoProgetto.getPriorita();
						arrayPriorita[i] = priorita;
						i++;
					}
					int indicePrimoProgetto = 0;
					int indiceSecondoProgetto = 1;
					int indiceTerzoProgetto = 2;
					// Every mix of one or two unset projects with set values 1 to 3 is listed: set
					// projects take the lowest ranks ordered by value, ties in list order, and
					// unset ones follow in list order. Examples: [0,0,2] becomes [2,3,1], [3,1,0]
					// becomes [2,1,3], [2,0,2] becomes [1,3,2]. Other values, such as 4 or 1.5,
					// fall through and are written back unchanged.
					if(arrayPriorita[indicePrimoProgetto] == 0 && arrayPriorita[indiceSecondoProgetto] == 0 && arrayPriorita[indiceTerzoProgetto] == 1){
						arrayPriorita[indicePrimoProgetto] = 2;
						arrayPriorita[indiceSecondoProgetto] = 3;
						arrayPriorita[indiceTerzoProgetto] = 1;
					} else if(arrayPriorita[indicePrimoProgetto] == 0 && arrayPriorita[indiceSecondoProgetto] == 0 && arrayPriorita[indiceTerzoProgetto] == 2){
						arrayPriorita[indicePrimoProgetto] = 2;
						arrayPriorita[indiceSecondoProgetto] = 3;
						arrayPriorita[indiceTerzoProgetto] = 1;
					} else if(arrayPriorita[indicePrimoProgetto] == 0 && arrayPriorita[indiceSecondoProgetto] == 0 && arrayPriorita[indiceTerzoProgetto] == 3){
						arrayPriorita[indicePrimoProgetto] = 2;
						arrayPriorita[indiceSecondoProgetto] = 3;
						arrayPriorita[indiceTerzoProgetto] = 1;
					} else if(arrayPriorita[indicePrimoProgetto] == 0 && arrayPriorita[indiceSecondoProgetto] == 1 && arrayPriorita[indiceTerzoProgetto] == 0){
						arrayPriorita[indicePrimoProgetto] = 2;
						arrayPriorita[indiceSecondoProgetto] = 1;
						arrayPriorita[indiceTerzoProgetto] = 3;
					} else if(arrayPriorita[indicePrimoProgetto] == 0 && arrayPriorita[indiceSecondoProgetto] == 2 && arrayPriorita[indiceTerzoProgetto] == 0){
						arrayPriorita[indicePrimoProgetto] = 2;
						arrayPriorita[indiceSecondoProgetto] = 1;
						arrayPriorita[indiceTerzoProgetto] = 3;
					} else if(arrayPriorita[indicePrimoProgetto] == 0 && arrayPriorita[indiceSecondoProgetto] == 3 && arrayPriorita[indiceTerzoProgetto] == 0){
						arrayPriorita[indicePrimoProgetto] = 2;
						arrayPriorita[indiceSecondoProgetto] = 1;
						arrayPriorita[indiceTerzoProgetto] = 3;
					} else if(arrayPriorita[indicePrimoProgetto] == 1 && arrayPriorita[indiceSecondoProgetto] == 0 && arrayPriorita[indiceTerzoProgetto] == 0){
						arrayPriorita[indicePrimoProgetto] = 1;
						arrayPriorita[indiceSecondoProgetto] = 2;
						arrayPriorita[indiceTerzoProgetto] = 3;
					} else if(arrayPriorita[indicePrimoProgetto] == 2 && arrayPriorita[indiceSecondoProgetto] == 0 && arrayPriorita[indiceTerzoProgetto] == 0){
						arrayPriorita[indicePrimoProgetto] = 1;
						arrayPriorita[indiceSecondoProgetto] = 2;
						arrayPriorita[indiceTerzoProgetto] = 3;
					} else if(arrayPriorita[indicePrimoProgetto] == 3 && arrayPriorita[indiceSecondoProgetto] == 0 && arrayPriorita[indiceTerzoProgetto] == 0){
						arrayPriorita[indicePrimoProgetto] = 1;
						arrayPriorita[indiceSecondoProgetto] = 2;
						arrayPriorita[indiceTerzoProgetto] = 3;
					} else if(arrayPriorita[indicePrimoProgetto] == 1 && arrayPriorita[indiceSecondoProgetto] == 1 && arrayPriorita[indiceTerzoProgetto] == 0){
						arrayPriorita[indicePrimoProgetto] = 1;
						arrayPriorita[indiceSecondoProgetto] = 2;
						arrayPriorita[indiceTerzoProgetto] = 3;
					} else if(arrayPriorita[indicePrimoProgetto] == 1 && arrayPriorita[indiceSecondoProgetto] == 2 && arrayPriorita[indiceTerzoProgetto] == 0){
						arrayPriorita[indicePrimoProgetto] = 1;
						arrayPriorita[indiceSecondoProgetto] = 2;
						arrayPriorita[indiceTerzoProgetto] = 3;
					} else if(arrayPriorita[indicePrimoProgetto] == 1 && arrayPriorita[indiceSecondoProgetto] == 3 && arrayPriorita[indiceTerzoProgetto] == 0){
						arrayPriorita[indicePrimoProgetto] = 1;
						arrayPriorita[indiceSecondoProgetto] = 2;
						arrayPriorita[indiceTerzoProgetto] = 3;
					} else if(arrayPriorita[indicePrimoProgetto] == 2 && arrayPriorita[indiceSecondoProgetto] == 1 && arrayPriorita[indiceTerzoProgetto] == 0){
						arrayPriorita[indicePrimoProgetto] = 2;
						arrayPriorita[indiceSecondoProgetto] = 1;
						arrayPriorita[indiceTerzoProgetto] = 3;
					} else if(arrayPriorita[indicePrimoProgetto] == 2 && arrayPriorita[indiceSecondoProgetto] == 2 && arrayPriorita[indiceTerzoProgetto] == 0){
						arrayPriorita[indicePrimoProgetto] = 1;
						arrayPriorita[indiceSecondoProgetto] = 2;
						arrayPriorita[indiceTerzoProgetto] = 3;
					} else if(arrayPriorita[indicePrimoProgetto] == 2 && arrayPriorita[indiceSecondoProgetto] == 3 && arrayPriorita[indiceTerzoProgetto] == 0){
						arrayPriorita[indicePrimoProgetto] = 1;
						arrayPriorita[indiceSecondoProgetto] = 2;
						arrayPriorita[indiceTerzoProgetto] = 3;
					} else if(arrayPriorita[indicePrimoProgetto] == 3 && arrayPriorita[indiceSecondoProgetto] == 1 && arrayPriorita[indiceTerzoProgetto] == 0){
						arrayPriorita[indicePrimoProgetto] = 2;
						arrayPriorita[indiceSecondoProgetto] = 1;
						arrayPriorita[indiceTerzoProgetto] = 3;
					} else if(arrayPriorita[indicePrimoProgetto] == 3 && arrayPriorita[indiceSecondoProgetto] == 2 && arrayPriorita[indiceTerzoProgetto] == 0){
						arrayPriorita[indicePrimoProgetto] = 2;
						arrayPriorita[indiceSecondoProgetto] = 1;
						arrayPriorita[indiceTerzoProgetto] = 3;
					} else if(arrayPriorita[indicePrimoProgetto] == 3 && arrayPriorita[indiceSecondoProgetto] == 3 && arrayPriorita[indiceTerzoProgetto] == 0){
						arrayPriorita[indicePrimoProgetto] = 1;
						arrayPriorita[indiceSecondoProgetto] = 2;
						arrayPriorita[indiceTerzoProgetto] = 3;
					} else if(arrayPriorita[indicePrimoProgetto] == 0 && arrayPriorita[indiceSecondoProgetto] == 1 && arrayPriorita[indiceTerzoProgetto] == 1){
						arrayPriorita[indicePrimoProgetto] = 3;
						arrayPriorita[indiceSecondoProgetto] = 1;
						arrayPriorita[indiceTerzoProgetto] = 2;
					} else if(arrayPriorita[indicePrimoProgetto] == 0 && arrayPriorita[indiceSecondoProgetto] == 2 && arrayPriorita[indiceTerzoProgetto] == 1){
						arrayPriorita[indicePrimoProgetto] = 3;
						arrayPriorita[indiceSecondoProgetto] = 2;
						arrayPriorita[indiceTerzoProgetto] = 1;
					} else if(arrayPriorita[indicePrimoProgetto] == 0 && arrayPriorita[indiceSecondoProgetto] == 3 && arrayPriorita[indiceTerzoProgetto] == 1){
						arrayPriorita[indicePrimoProgetto] = 3;
						arrayPriorita[indiceSecondoProgetto] = 2;
						arrayPriorita[indiceTerzoProgetto] = 1;
					} else if(arrayPriorita[indicePrimoProgetto] == 0 && arrayPriorita[indiceSecondoProgetto] == 1 && arrayPriorita[indiceTerzoProgetto] == 2){
						arrayPriorita[indicePrimoProgetto] = 3;
						arrayPriorita[indiceSecondoProgetto] = 1;
						arrayPriorita[indiceTerzoProgetto] = 2;
					} else if(arrayPriorita[indicePrimoProgetto] == 0 && arrayPriorita[indiceSecondoProgetto] == 2 && arrayPriorita[indiceTerzoProgetto] == 2){
						arrayPriorita[indicePrimoProgetto] = 3;
						arrayPriorita[indiceSecondoProgetto] = 1;
						arrayPriorita[indiceTerzoProgetto] = 2;
					} else if(arrayPriorita[indicePrimoProgetto] == 0 && arrayPriorita[indiceSecondoProgetto] == 3 && arrayPriorita[indiceTerzoProgetto] == 2){
						arrayPriorita[indicePrimoProgetto] = 3;
						arrayPriorita[indiceSecondoProgetto] = 2;
						arrayPriorita[indiceTerzoProgetto] = 1;
					} else if(arrayPriorita[indicePrimoProgetto] == 0 && arrayPriorita[indiceSecondoProgetto] == 1 && arrayPriorita[indiceTerzoProgetto] == 3){
						arrayPriorita[indicePrimoProgetto] = 3;
						arrayPriorita[indiceSecondoProgetto] = 1;
						arrayPriorita[indiceTerzoProgetto] = 2;
					} else if(arrayPriorita[indicePrimoProgetto] == 0 && arrayPriorita[indiceSecondoProgetto] == 2 && arrayPriorita[indiceTerzoProgetto] == 3){
						arrayPriorita[indicePrimoProgetto] = 3;
						arrayPriorita[indiceSecondoProgetto] = 1;
						arrayPriorita[indiceTerzoProgetto] = 2;
					} else if(arrayPriorita[indicePrimoProgetto] == 0 && arrayPriorita[indiceSecondoProgetto] == 3 && arrayPriorita[indiceTerzoProgetto] == 3){
						arrayPriorita[indicePrimoProgetto] = 3;
						arrayPriorita[indiceSecondoProgetto] = 1;
						arrayPriorita[indiceTerzoProgetto] = 2;
					} else if(arrayPriorita[indicePrimoProgetto] == 1 && arrayPriorita[indiceSecondoProgetto] == 0 && arrayPriorita[indiceTerzoProgetto] == 1){
						arrayPriorita[indicePrimoProgetto] = 1;
						arrayPriorita[indiceSecondoProgetto] = 3;
						arrayPriorita[indiceTerzoProgetto] = 2;
					} else if(arrayPriorita[indicePrimoProgetto] == 1 && arrayPriorita[indiceSecondoProgetto] == 0 && arrayPriorita[indiceTerzoProgetto] == 2){
						arrayPriorita[indicePrimoProgetto] = 1;
						arrayPriorita[indiceSecondoProgetto] = 3;
						arrayPriorita[indiceTerzoProgetto] = 2;
					} else if(arrayPriorita[indicePrimoProgetto] == 1 && arrayPriorita[indiceSecondoProgetto] == 0 && arrayPriorita[indiceTerzoProgetto] == 3){
						arrayPriorita[indicePrimoProgetto] = 1;
						arrayPriorita[indiceSecondoProgetto] = 3;
						arrayPriorita[indiceTerzoProgetto] = 2;
					} else if(arrayPriorita[indicePrimoProgetto] == 2 && arrayPriorita[indiceSecondoProgetto] == 0 && arrayPriorita[indiceTerzoProgetto] == 1){
						arrayPriorita[indicePrimoProgetto] = 2;
						arrayPriorita[indiceSecondoProgetto] = 3;
						arrayPriorita[indiceTerzoProgetto] = 1;
					} else if(arrayPriorita[indicePrimoProgetto] == 2 && arrayPriorita[indiceSecondoProgetto] == 0 && arrayPriorita[indiceTerzoProgetto] == 2){
						arrayPriorita[indicePrimoProgetto] = 1;
						arrayPriorita[indiceSecondoProgetto] = 3;
						arrayPriorita[indiceTerzoProgetto] = 2;
					} else if(arrayPriorita[indicePrimoProgetto] == 2 && arrayPriorita[indiceSecondoProgetto] == 0 && arrayPriorita[indiceTerzoProgetto] == 2){
						arrayPriorita[indicePrimoProgetto] = 1;
						arrayPriorita[indiceSecondoProgetto] = 3;
						arrayPriorita[indiceTerzoProgetto] = 2;
					} else if(arrayPriorita[indicePrimoProgetto] == 2 && arrayPriorita[indiceSecondoProgetto] == 0 && arrayPriorita[indiceTerzoProgetto] == 3){
						arrayPriorita[indicePrimoProgetto] = 1;
						arrayPriorita[indiceSecondoProgetto] = 3;
						arrayPriorita[indiceTerzoProgetto] = 2;
					} else if(arrayPriorita[indicePrimoProgetto] == 3 && arrayPriorita[indiceSecondoProgetto] == 0 && arrayPriorita[indiceTerzoProgetto] == 1){
						arrayPriorita[indicePrimoProgetto] = 2;
						arrayPriorita[indiceSecondoProgetto] = 3;
						arrayPriorita[indiceTerzoProgetto] = 1;
					} else if(arrayPriorita[indicePrimoProgetto] == 3 && arrayPriorita[indiceSecondoProgetto] == 0 && arrayPriorita[indiceTerzoProgetto] == 2){
						arrayPriorita[indicePrimoProgetto] = 2;
						arrayPriorita[indiceSecondoProgetto] = 3;
						arrayPriorita[indiceTerzoProgetto] = 1;
					} else if(arrayPriorita[indicePrimoProgetto] == 3 && arrayPriorita[indiceSecondoProgetto] == 0 && arrayPriorita[indiceTerzoProgetto] == 3){
						arrayPriorita[indicePrimoProgetto] = 1;
						arrayPriorita[indiceSecondoProgetto] = 3;
						arrayPriorita[indiceTerzoProgetto] = 2;
					}
					
					// As in the two-project case, a fresh iterator writes the table's result back
					// in list order.
					listaInfoProgettoIterator = listaInfoProgetto.listIterator();
					int j = 0;
					while(listaInfoProgettoIterator.hasNext()){
						InfoProgetto infoProgetto = listaInfoProgettoIterator.next();
						double priorita = arrayPriorita[j];
						infoProgetto.setPriorita(priorita);
						logger.debug("determinaPrioritaProgetti: "+" Progetto"+(j+1)+": "+infoProgetto.getPriorita());
						j++;
					}
				}
			}
		}
	}
	
	/**
	 * Main entry: builds one Progetto per project with nonzero capital. If the portfolio total,
	 * the capital total or the title list is zero or empty it returns an empty list and leaves
	 * priorities untouched. Otherwise it normalises priorities, then for each project loads its
	 * model portfolio, marks which titles it may use and sets minimum title weights from its
	 * assigned instruments. A minimum weight equals assigned ctv over the capital total: capital
	 * 500 of 2000 gives project weight 0.25, and ctv 100 gives (100/500)*0.25 = 0.05.
	 */
	public List<Progetto> caricaProgetti(Richiesta52 richiesta52) throws Exception{
		List<Progetto> listaProgetti = new ArrayList<Progetto>();
		double ctvTotalePortafoglio = calcolaCtvTotalePortafoglio(richiesta52);
		double totaleCapitaliProgetto = calcolaTotaleCapitaliProgetto(richiesta52);
		List<TitoloPPE> listaTitoli = caricaListaTitoli(richiesta52);
		if(ctvTotalePortafoglio != 0 && totaleCapitaliProgetto != 0 && listaTitoli != null && listaTitoli.size() > 0){
			List<InfoProgetto> listaInfoProgetto = richiesta52.getInfoProgetti();
			// Priorities must be normalised before the loop, which reads them as ints when each
			// Progetto is initialised.
			GestoreMultiprogetto.getInstance().determinaPrioritaProgetti(richiesta52);
			ListIterator<InfoProgetto> listaInfoProgettoIterator = listaInfoProgetto.listIterator();
			int numeroProgetti = 0;
			while(listaInfoProgettoIterator.hasNext()){
				InfoProgetto infoProgetto = listaInfoProgettoIterator.next();
				double capitaleProgetto = infoProgetto.getCapitale();
				// Zero-capital projects are skipped entirely, so codes count only the kept
				// projects: with capitals 0, 300 and 700 the codes are "0" and "1".
				if(capitaleProgetto!=0){
					String codice = Integer.toString(numeroProgetti++);
					String finalitaProgetto = infoProgetto.getFinalita();
					// One engine request is made per kept project.
					PortafoglioModelloPPE portafoglioModelloPPE = caricaPtfModello(richiesta52,infoProgetto);
					double pesoProgetto = capitaleProgetto/totaleCapitaliProgetto;
					List<StrumentoAssegnato> listaStrumentiAssegnati = infoProgetto.getStrumentiAssegnati();
					ListIterator<StrumentoAssegnato> listaStrumentiAssegnatiIterator = listaStrumentiAssegnati.listIterator();
					Progetto progetto = new Progetto();
					// Both arrays are sized to the title list so that positions from
					// calcolaPosizioneStrumentoInListaTitoliPortafoglio index into them.
					progetto.initPesiMinimiTitoli(listaTitoli.size());
					progetto.initTitoliDaConsiderare(listaTitoli.size());
					ListIterator<TitoloPPE> listaTitoliIterator = listaTitoli.listIterator();
					while(listaTitoliIterator.hasNext()){
						TitoloPPE titoloPPE = listaTitoliIterator.next();
						// For any finalità other than the six listed, every title is eligible; for
						// those six, a title is eligible only if the product registry holds an
						// entry keyed by the title code as ISIN and that product is selectable for
						// the finalità. Marked fund titles are looked up under their marked code.
						if(!finalitaProgetto.equalsIgnoreCase(PPEVariablesI.HEADER_ISFINALITAGENERICA.getValue()) && !finalitaProgetto.equalsIgnoreCase(PPEVariablesI.HEADER_ISFINALITACONSUMI.getValue()) && !finalitaProgetto.equalsIgnoreCase(PPEVariablesI.HEADER_ISFINALITAALTERNATIVACOPERTUREASSICURATIVE.getValue()) && !finalitaProgetto.equalsIgnoreCase(PPEVariablesI.HEADER_ISFINALITAACQUISTOBENIDUREVOLI.getValue()) && !finalitaProgetto.equalsIgnoreCase(PPEVariablesI.HEADER_ISFINALITA5.getValue()) && !finalitaProgetto.equalsIgnoreCase(PPEVariablesI.HEADER_ISFINALITA6.getValue())){
							String codiceStrumento = titoloPPE.getCodice();
							int posizioneStrumentoInListaTitoliPortafoglio = calcolaPosizioneStrumentoInListaTitoliPortafoglio(codiceStrumento,listaTitoli);
							progetto.setTitoliDaConsiderare(posizioneStrumentoInListaTitoliPortafoglio, 1.0);
							continue;
						} else{
							String codiceStrumento = titoloPPE.getCodice();
							int posizioneStrumentoInListaTitoliPortafoglio = calcolaPosizioneStrumentoInListaTitoliPortafoglio(codiceStrumento,listaTitoli);
							ProdottiKeyType prodottiKeyType = new ProdottiKeyTypeImpl();
							prodottiKeyType.setCodiceIsin(codiceStrumento);
							ParametriProdottoKey ppk = new ParametriProdottoKey(prodottiKeyType);
							if(GestoreProdotti.getInstance().getProdottiMap().containsKey(ppk)){
								ParametriProdotto pp = GestoreProdotti.getInstance().getParametriProdotto(ppk);
								String attributo = finalitaProgetto;
								String valore = PPEVariablesI.VALORE_FINALITA.getValue();
								if(pp.isSelectable(attributo, valore)){
									progetto.setTitoliDaConsiderare(posizioneStrumentoInListaTitoliPortafoglio, 1.0);
								}
							}
						}
					}
					while(listaStrumentiAssegnatiIterator.hasNext()){
						StrumentoAssegnato strumentoAssegnato = listaStrumentiAssegnatiIterator.next();
						String codiceStrumento = strumentoAssegnato.getCodice();
						// A plain assigned instrument sets its title's minimum weight, replacing
						// any earlier value at that position, so a plain code assigned twice in
						// one project keeps only the last weight.
						if(codiceStrumento != null && codiceStrumento.trim().length() != 0 && !(codiceStrumento.contains(PPEVariablesI.VALORE_SEPARATORE_CODICE_TITOLO_COMPOSTO.getValue()))){
							int posizioneStrumentoNonPolizzaInListaTitoliPortafoglio = calcolaPosizioneStrumentoInListaTitoliPortafoglio(codiceStrumento,listaTitoli);
							if(posizioneStrumentoNonPolizzaInListaTitoliPortafoglio != -1){
								double ctvStrumentoAssegnato = strumentoAssegnato.getCtv();
								double pesoStrumentoAssegnato = ((ctvStrumentoAssegnato/capitaleProgetto)*pesoProgetto);
								progetto.setPosizionePesiMinimiTitoli(posizioneStrumentoNonPolizzaInListaTitoliPortafoglio, pesoStrumentoAssegnato);
								continue;
							}
						}
						// Composite assigned instruments map to the one marked fund title shared
						// by all policies, and their weights add up there. Example with project
						// weight 0.25 and capital 500: F through P1 at 100 and through P2 at 50
						// give 0.05 + 0.025 = 0.075.
						if(codiceStrumento != null && codiceStrumento.trim().length() != 0 && codiceStrumento.contains(PPEVariablesI.VALORE_SEPARATORE_CODICE_TITOLO_COMPOSTO.getValue())){
							String codiceSemplice = GestoreTitoli.getInstance().estrapolaCodiceSemplice(codiceStrumento);
							String codiceSempliceMarcato = GestoreTitoli.getInstance().aggiungiMarcaturaCodiceSempliceInPolizza(codiceSemplice, PPEVariablesI.VALORE_MARCATURA.getValue());
							int posizioneStrumentoInPolizzaInListaTitoliPortafoglio = calcolaPosizioneStrumentoInListaTitoliPortafoglio(codiceSempliceMarcato,listaTitoli);
							if(posizioneStrumentoInPolizzaInListaTitoliPortafoglio != -1){
								double ctvStrumentoAssegnato = strumentoAssegnato.getCtv();
								double pesoStrumentoAssegnato = (ctvStrumentoAssegnato/capitaleProgetto)*pesoProgetto;
								double pesoAggiornato = pesoStrumentoAssegnato + progetto.getValoreInPosizionePesiMinimiTitoli(posizioneStrumentoInPolizzaInListaTitoliPortafoglio);
								progetto.setPosizionePesiMinimiTitoli(posizioneStrumentoInPolizzaInListaTitoliPortafoglio, pesoAggiornato);
							}
						}
					}
					// intValue truncates the priority; values set by normalisation are whole
					// numbers, while priorities kept as given lose any fractional part here.
					int priorita = infoProgetto.getPriorita().intValue();
					progetto.initProgetto(codice, pesoProgetto, priorita, portafoglioModelloPPE);
					listaProgetti.add(progetto);
				}
			}
		}
		logger.debug("caricaProgetti: "+listaProgetti);
		return listaProgetti;
	}

}
