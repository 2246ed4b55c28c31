package eltavan.riskEngine.ppe.supplier;
import it.eltavan.paaengine.logic.Util;
import it.eltavan.paaengine.messaggio.ProdottiKeyType;
import it.eltavan.paaengine.messaggio.impl.ProdottiKeyTypeImpl;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.model.impl.ParametriProdottoKey;
import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Errore;
import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.InfoTitoloPPE;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.model.VincoloPPE;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControllo;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControlloCompleto;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriControlloI;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.utility.RiskEngineException;

@SuppressWarnings("unchecked")
public class GestorePPEUtils {
	private static final Logger logger = Logger.getLogger(GestorePPEUtils.class);

	/**
	 * 
	 * @param richiesta51
	 * @return una array ordinato per INTERVALLI TEMPORALI a partire dal più esterno dove a ciascun percentuale corrisponde un intervallo temporale. Lo sforamento è pari alla componente mifidDelta post flowchart sul totale importo richiesta
	 * la componente mifidDelta post flowchart corrisponde a 1- mantengo effettivo post flowchart <- ottenuta da titolo con limite vincolo maggiore di zero che andranno nel mifidDelta perchè sono di pertinenza di altro intermediario(quindi presenti nel patrimonio in essere piramide con flag socGestore diverso da zero)
	 * bisogna ordinare al contrario la distribuzione percentuale per la componente che sforerà dato che l'algoritmo di costruzione dei bucket per analogia con suitability è in ordine inverso(massimo intervallo temporale proiettato sull'ultima posizione)
	 */
	public static double[] settaPercentualiOrizzontiTemporaliMifidDelta(Richiesta51 richiesta51,List<? extends TitoloType> listaTitoli ,List<VincoloPPE> listaVincoliPPE){
		double[] percentualiOrizzontiTemporali=settaPercentualiOrizzontiTemporali(richiesta51);
		double componenteDeltaEffettivaPostFlowChartPerc=Math.max(1d-determinaComponenteMantengoEffettivoPostFlowChartPerc(richiesta51),0d); 
		
		settaPercentualiOrizzonteTemporaleMifidDelta(richiesta51,listaTitoli,listaVincoliPPE,componenteDeltaEffettivaPostFlowChartPerc,percentualiOrizzontiTemporali);
		
		return percentualiOrizzontiTemporali;
	}
	
	public static void settaPercentualiOrizzonteTemporaleMifidDelta(Richiesta51 richiesta51,List<? extends TitoloType> listaTitoli ,List<VincoloPPE> listaVincoliPPE,double componenteDeltaEffettivaPostFlowChartPerc,double[] percentualiOrizzontiTemporali){
		int nBucket=percentualiOrizzontiTemporali.length;
		for(int i=0;i<nBucket;i++){
			// Each base percentage is scaled to the delta share before the per-title amounts are
			// added. For example, [0.5, 0.5] with a delta share of 0.7 becomes [0.35, 0.35].
			percentualiOrizzontiTemporali[i]=percentualiOrizzontiTemporali[i]*componenteDeltaEffettivaPostFlowChartPerc;
		}
		
		for(Object sObj:richiesta51.getPtfInEssere().getSaldi()){
			SaldoSuitability saldoPtfInEssere=(SaldoSuitability)sObj;
			// The key used to look up titles is the catalog code, except for clients 0 and 6,
			// which use the complete code. The same rule appears at line 90 and must stay in step
			// with it.
			String codiceTitolo=(!Util.isCliente0()&&!Util.isCliente6())?saldoPtfInEssere.getCodiceCatalogo():saldoPtfInEssere.getCodiceCompleto();

			
			InfoTitoloPPE infoTitoloPPE=(InfoTitoloPPE)richiesta51.getInfoTitoliMap().get(codiceTitolo);
			if(infoTitoloPPE!=null){
				TitoloPPE titoloPPE=infoTitoloPPE.getTitoloPPE();
				int indiceOT=titoloPPE.getIndiceOrizzonteTemporale();
				// An index outside the array, including the -1 that
				// calcolaIndiceOrizzonteTemporale returns for an empty array, adds nothing.
				if(indiceOT>=0 && indiceOT<percentualiOrizzontiTemporali.length){
					double componenteMantengoEffettivoPostFlowChartTitoloConLimiteVincoliMaggioreSuSingoloTitoloPerc=determinaComponenteMantengoEffettivoPostFlowChartTitoloConLimiteVincoliMaggioreSuSingoloTitoloPerc(richiesta51,titoloPPE,listaTitoli,listaVincoliPPE);
					// Buckets are filled in reverse: position nBucket-indiceOT-1 mirrors the
					// title's horizon index. For example, with 4 buckets, indiceOT 0 lands in slot
					// 3 and indiceOT 3 lands in slot 0. This matches the inverted bucket order
					// described in the javadoc above.
					percentualiOrizzontiTemporali[nBucket-indiceOT-1]=percentualiOrizzontiTemporali[nBucket-indiceOT-1]+componenteMantengoEffettivoPostFlowChartTitoloConLimiteVincoliMaggioreSuSingoloTitoloPerc;

				}

			}
		}
		
	}
	
	/**
	 * 
	 * @param richiesta51
	 * @return percentuale costituita dalla parte di patrimonio in mantengo effettivo post flow chart sironto all'importo originale
	 */
	private static double determinaComponenteMantengoEffettivoPostFlowChartPerc(Richiesta51 richiesta51){
		double componenteMantengoEffettivoPostFlowChart=0d;
		for(Object sObj:richiesta51.getPtfInEssere().getSaldi()){
			SaldoSuitability saldoPtfInEssere=(SaldoSuitability)sObj;
			String codiceTitolo=(!Util.isCliente0()&&!Util.isCliente6())?saldoPtfInEssere.getCodiceCatalogo():saldoPtfInEssere.getCodiceCompleto();
			

			InfoTitoloPPE infoTitoloPPE=(InfoTitoloPPE)richiesta51.getInfoTitoliMap().get(codiceTitolo);
			// Titles outside a policy contribute their mantengo-map amount, and only if the map
			// has one. Funds inside a policy contribute the whole ctv of the balance instead.
			if(infoTitoloPPE!=null && infoTitoloPPE.isTitoloInMantengo() && !infoTitoloPPE.isTitoloFondoInPolizza()){
				Double componenteMantengoTitolo=(Double)richiesta51.getComponenteMantengoTitoliMap().get(codiceTitolo);
				if(componenteMantengoTitolo!=null){
					componenteMantengoEffettivoPostFlowChart=componenteMantengoEffettivoPostFlowChart+(componenteMantengoTitolo/richiesta51.getImportoInvestibileOriginale());
				}
			}else if(infoTitoloPPE!=null && infoTitoloPPE.isTitoloInMantengo() && infoTitoloPPE.isTitoloFondoInPolizza()){
				componenteMantengoEffettivoPostFlowChart=componenteMantengoEffettivoPostFlowChart+(saldoPtfInEssere.getCtv()/richiesta51.getImportoInvestibileOriginale());
			}
		}
		// The cap at 1 keeps 1 minus this share at zero or above in
		// settaPercentualiOrizzontiTemporaliMifidDelta.
		return Math.min(componenteMantengoEffettivoPostFlowChart, 1d);
	}
	
	/**
	 * determino se dato il titolo passato come parametro c' è un vincolo di importo (max o min) maggiore sul lui stesso, in tal caso calcolo quello che andrebbe quasi sicuramente nel mifidDelta perchè magari se fosse di pertinenza di un altro intermediario l' ho intercettato nei patrimoni in essere della piramide(di cui non tengo conto nel flow chart)
	 * 
	 * @param richiesta51
	 * @param titoloPPE
	 * @param listaTitoli
	 * @param listaVincoliPPE
	 * @return 
	 */
	private static double determinaComponenteMantengoEffettivoPostFlowChartTitoloConLimiteVincoliMaggioreSuSingoloTitoloPerc(Richiesta51 richiesta51,TitoloPPE titoloPPE,List<? extends TitoloType> listaTitoli,List<VincoloPPE> listaVincoliPPE){
		double componenteMantengoEffettivoPostFlowChartTitoloConLimiteVincoliMaggioreSuSingoloTitoloPerc=0d;
		int posizioneTitolo=GestoreTitoli.getInstance().calcolaPosizioneTitoloInListaTitoli(titoloPPE, listaTitoli);
		if(listaVincoliPPE!=null && listaVincoliPPE.size()>0 && posizioneTitolo!=-1){
			for(ListIterator<VincoloPPE> listaVincoliPPEiterator=listaVincoliPPE.listIterator();listaVincoliPPEiterator.hasNext();){
				VincoloPPE vincoloPPE=listaVincoliPPEiterator.next();
				double[] valori=vincoloPPE.getValori();

				// Only constraints with confronto type 2 are considered, and only if their valori
				// vector has exactly one element equal to 1, at the title's position in
				// listaTitoli. The first match wins.
				if(vincoloPPE.getTipoConfronto()==2 
						&& valori!=null && posizioneTitolo==getIndexOneElemetOneEqual(valori)){
					componenteMantengoEffettivoPostFlowChartTitoloConLimiteVincoliMaggioreSuSingoloTitoloPerc=determinaComponenteMantengoEffettivoPostFlowChartSingoloTitoloPerc(richiesta51,titoloPPE.getCodice());
					break;
				}
			}
		}

		
		// Side effect: the title's info is flagged whenever it contributes a positive share, so
		// callers can see it was counted here.
		if(componenteMantengoEffettivoPostFlowChartTitoloConLimiteVincoliMaggioreSuSingoloTitoloPerc>0d){
			InfoTitoloPPE infoTitoloPPE=(InfoTitoloPPE)richiesta51.getInfoTitoliMap().get(titoloPPE.getCodice());
			if(infoTitoloPPE!=null){
				infoTitoloPPE.setTitoloInPtfInEssereConLimiteVincoliMaggioreSuSingoloTitolo(true);
			}
		}
		
		return componenteMantengoEffettivoPostFlowChartTitoloConLimiteVincoliMaggioreSuSingoloTitoloPerc;
	}
	/**
	 * 
	 * @param array
	 * @return -1 se l' array è vuoto o non ha esattamente un elemento uguale a uno 
	 */
	private static int getIndexOneElemetOneEqual(double[] array){
		// Returns -1 for an empty vector, a vector with no 1, or a vector with two or more 1s.
		// Comparison uses exact double equality.
		if(isExactlyOneElementOneEqual(array)){
			for(int i=0;i<array.length;i++){
				if(array[i]==1d){
					return i;
				}
			}
		}
		return -1;
	}
	/**
	 * 
	 * @param array
	 * @return true quando l' array passato contiene esattamente un elemento uguale a uno 
	 */
	public static boolean isExactlyOneElementOneEqual(double[] array){
		// An empty array gives false. The scan stops as soon as a second 1 is found.
		boolean exactlyOne=true;
		if(array.length>0){
			int j=0;
			for(int i=0;i<array.length;i++){
				if(array[i]==1d){
					j++;
				}
				if(j==2){
					exactlyOne=false;
					break;
				}
			}
			if(j==0){
				exactlyOne=false;
			}
		}else{
			exactlyOne=false;
		}
		
		return exactlyOne;
	}

	/**
	 * An empty array gives true, because the flag starts as true and nothing is checked.
	 */
	public static boolean  areAllElementsOneEqual(double[] array){
		boolean allOne=true;
		if(array.length>0){
			for(int i=0;i<array.length;i++){
				if(array[i]!=1d){
					allOne=false;
					break;
				}
			}
		}
		
		return allOne;
	}
	
	/**
	 * An empty array gives true, as in areAllElementsOneEqual.
	 */
	public static boolean  areAllElementsZeroEqual(double[] array){
		boolean allZero=true;
		if(array.length>0){
			for(int i=0;i<array.length;i++){
				if(array[i]!=0d){
					allZero=false;
					break;
				}
			}
		}
		
		return allZero;
	}
	
	/**
	 * 
	 * @param richiesta51
	 * @param codice
	 * @return percentuale costituita dalla parte di patrimonio in mantengo effettivo post flow chart sironto all'importo originale per il singolo titolo passato per parametro
	 */
	private static double determinaComponenteMantengoEffettivoPostFlowChartSingoloTitoloPerc(Richiesta51 richiesta51,String codice){
		double componenteMantengoEffettivoPostFlowChartSingoloTitolo=0d;
		for(Object sObj:richiesta51.getPtfInEssere().getSaldi()){
			SaldoSuitability saldoPtfInEssere=(SaldoSuitability)sObj;
			// Matching here is case-insensitive and switches to the complete code only for client
			// 6. Only the first matching balance is used (break).
			if((!Util.isCliente6()&&codice.equalsIgnoreCase(saldoPtfInEssere.getCodiceCatalogo()))
					|| (Util.isCliente6()&&codice.equalsIgnoreCase(saldoPtfInEssere.getCodiceCompleto()))){
				InfoTitoloPPE infoTitoloPPE=(InfoTitoloPPE)richiesta51.getInfoTitoliMap().get(codice);
				if(infoTitoloPPE!=null && infoTitoloPPE.isTitoloInMantengo() && !infoTitoloPPE.isTitoloFondoInPolizza()){
					Double componenteMantengoTitolo=(Double)richiesta51.getComponenteMantengoTitoliMap().get(codice);
					if(componenteMantengoTitolo!=null){
						componenteMantengoEffettivoPostFlowChartSingoloTitolo=componenteMantengoTitolo/richiesta51.getImportoInvestibileOriginale();
					}
				}else if(infoTitoloPPE!=null && infoTitoloPPE.isTitoloInMantengo() && infoTitoloPPE.isTitoloFondoInPolizza()){
					componenteMantengoEffettivoPostFlowChartSingoloTitolo=saldoPtfInEssere.getCtv()/richiesta51.getImportoInvestibileOriginale();
				}
				break;	
			}
		}

		return Math.min(componenteMantengoEffettivoPostFlowChartSingoloTitolo, 1d);
	}
	

	/**
	 * Returns epoch milliseconds as a double. A blank value means the current time. An unparseable
	 * value is swallowed and leaves 0, the epoch.
	 */
	public static double calcolaDataAcquisto(ParametriProdotto parametriProdotto){
		long data=0;
		String dataAcquisto= parametriProdotto.getValore(PPEVariablesI.HEADER_DATA_EMISSIONE_INT.getValue());
		if(dataAcquisto.trim().length()!=0){
			try {

				// A new formatter is created on each call because SimpleDateFormat is not
				// thread-safe. The expected pattern is eight digits, year then month then day.
				SimpleDateFormat simpleDateFormat=new SimpleDateFormat("yyyyMMdd", Locale.ITALY);
				data=simpleDateFormat.parse(dataAcquisto).getTime();
			} catch (ParseException e) {
			}
		}else{//assegno ora corrente
			data=(new Date()).getTime();
		}
		return data;
	}
	
	/**
	 * Holding time equals cost divided by the gap between the maximum annual cost and the annual
	 * cost. For example, cost 2, maximum 1.5 and annual 0.5 give 2 years. If the annual cost
	 * exceeds the maximum, the result is negative.
	 */
	public static double calcolaTempoDetenzione(String modelloServizio,double costo,double costoAnnuo){
		double costoMassimoAnnuo=GestoreSuitability.getInstance().getParametri().getCostoMassimoAnnuo(modelloServizio);
		
		// When the gap is exactly zero, the default annual divisor replaces it to avoid dividing
		// by zero.
		if(Math.abs(costoMassimoAnnuo-costoAnnuo)>0d){
			return costo/(costoMassimoAnnuo-costoAnnuo);
		}
		else{
			return costo/PPEVariablesI.TEMPO_MASSIMO_ANNUO_DEFAULT.doubleValue();
		}
	}
	public static double calcolaTempoTrascorso(double dataInizio){
		// Converts elapsed milliseconds to years using a 365-day year, so leap days are ignored.
		// For example, 730 days give 2.0. A start in the future gives 0.
		double tempoTrascorso=Math.max(0d,(((((((new Date()).getTime())-dataInizio)/1000)/3600)/24)/365));
		return tempoTrascorso;
	}
	public static double calcolaTempoResiduo(double tempoDetenzione,double tempoTrascorso){
		return Math.max(tempoDetenzione-tempoTrascorso,0d);
	}
	
	/**
	 * restituisce il limite superiore dell' intervallo temporale in cui rientra tempoResiduo
	 * @param tempoResiduo
	 * @param valoriOrizzontiTemporali
	 * @return
	 */
	public static double calcolaLimiteSuperioreBucketTemporale(double tempoResiduo,double[] valoriOrizzontiTemporali){
		for(int i=0;i<valoriOrizzontiTemporali.length;i++){
			if(tempoResiduo<=valoriOrizzontiTemporali[i]){
				return valoriOrizzontiTemporali[i];
			}
		}
		return valoriOrizzontiTemporali[valoriOrizzontiTemporali.length-1];
	}
	
	/**
	 * Same search as calcolaLimiteSuperioreBucketTemporale, but returns the position. An empty
	 * array returns -1.
	 */
	public static int calcolaIndiceOrizzonteTemporale(double tempoResiduo,double[] valoriOrizzontiTemporali){
		for(int i=0;i<valoriOrizzontiTemporali.length;i++){
			if(tempoResiduo<=valoriOrizzontiTemporali[i]){
				return i;
			}
		}
		return valoriOrizzontiTemporali.length-1;
	}
	
	
	/**
	 * setta messaggio come ko e quindi lancia una RiskEngine con errstr e errnum passati per parametro
	 * @param messaggio
	 * @param errstr
	 * @param errnum
	 * @throws RiskEngineException 
	 */
	public static void settaMessaggioKO(Messaggio messaggio,String errstr,int errnum) throws RiskEngineException{
		Richiesta51 richiesta51 = (Richiesta51)(messaggio.getRichiesta());
		richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
		Errore errore = new Errore();
		errore.setErrnum(errnum);
		errore.setErrstr(errstr);		
		messaggio.setErrore(errore);
		settaRisultatoKO(richiesta51);
		throw new RiskEngineException(logger,errnum,errstr);
		
	}
	
	/**
	 * setta il messaggio come ko e quindi lancia una RiskEngine con errstr e errnum passati per parametro mantenendo pero` i risultati di controllo originali gia` settati nel messaggio
	 * @param messaggio
	 * @param errstr
	 * @param errnum
	 * @throws RiskEngineException 
	 */
	public static void settaMessaggioKOconRisultatiControllioriginali(Messaggio messaggio,String errstr,int errnum) throws RiskEngineException{
		Richiesta51 richiesta51 = (Richiesta51)(messaggio.getRichiesta());
		richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
		Errore errore = new Errore();
		errore.setErrnum(errnum);
		errore.setErrstr(errstr);		
		messaggio.setErrore(errore);
		settaRisultatoKOconRisultatiControllioriginali(richiesta51);
		throw new RiskEngineException(logger,errnum,errstr);
		
	}
	
	/**
	 * 
	 * @param richiesta
	 */
	public static void settaRisultatoKO(RichiestaSuitability richiesta){	
		List<ParametriControlloI> pControlli=GestoreSuitability.getInstance().getParametriControlli();
		List<RisultatoControlloCompleto> risultati=new ArrayList<RisultatoControlloCompleto>();
		for(ParametriControlloI pControllo:pControlli){
			RisultatoControlloCompleto risControllo=new RisultatoControlloCompleto();
			risControllo.setRisultatoComplessivo(new RisultatoControllo(pControllo.getCodice(), 2, 0d, 0d,null));
			risultati.add(risControllo);
		}
		richiesta.setRisultatiControlli(risultati);
		richiesta.setEsito(2);
	}
	
	
	/**
	 * 
	 * @param richiesta
	 */
	public static void settaRisultatoKOconRisultatiControllioriginali(RichiestaSuitability richiesta){	
		richiesta.setEsito(2);
	}
	
	/**
	 * Identifica il peso di un titolo all'interno di polizze all'interno del patrimonio del cliente ed assoggettate a vincoli di mantengo.
	 * Il codice del titolo considerato (codiceSemplice) sarà un codice semplice.
	 * Non si presuppone l'effettiva presenza della titolo all'interno del patrimonio del cliente.
	 * 
	 * @param richiesta
	 * @param codiceSemplice
	 * @return La somma degli importi del titolo passato quando rispetto ad una polizza è effettivamente il patrimonio in essere è presente un vincolo di mantengo; 0 altrimenti.
	 */
	private static double calcolaPesoTitoloInPolizzeConVincoloMantengo(Richiesta51 richiesta, String codiceSemplice){
		double pesoTitoloInPolizzeConVincoloMantengo = 0.0;
		// Inizio con il controllare se il codice è vuoto o nullo. Se lo è restituisco direttamente 0.0.
		if(codiceSemplice != null && codiceSemplice.trim().length() != 0){
			Strategia strategia = richiesta.getStrategiaEffettiva();
			// Strategy flags count as active only when equal to 1.
			boolean mantieniIlliquidi = strategia.getVincoloMantieniIlliquidi() == 1;
			boolean mantieniMantengo =  strategia.getVincoloMantengo() == 1;
			
			for(Object saldoObject: richiesta.getPtfInEssere().getSaldi()){
				SaldoSuitability saldo = (SaldoSuitability) saldoObject;
				// Inizio con il controllare se, per quanto riguarda il saldo corrente della lista, in quanto titolo composto sia stato passato il codice semplice del titolo da verificare.
				if(saldo.isSaldoCodiceComposto()){
					String codiceSempliceCorrente = saldo.getCodice();
					String codicePolizzaCorrente = saldo.getSecondoCodice();
					// Simple codes are compared case-insensitively here, unlike the exact equals
					// used in calcolaPesoPercentualeMedio...
					if(codiceSempliceCorrente.equalsIgnoreCase(codiceSemplice)){
						ProdottiKeyType prodottiKeyType = new ProdottiKeyTypeImpl();
						// Product parameters are looked up using the policy code as the ISIN.
						prodottiKeyType.setCodiceIsin(codicePolizzaCorrente);
						ParametriProdottoKey ppk = new ParametriProdottoKey(prodottiKeyType);
						boolean isTitoloIlliquido = false;
						boolean isTitoloMantengo = false;
						if(GestoreProdottiPPE.getInstance().getParametriProdotto(ppk) != null){
							ParametriProdotto pp = GestoreProdottiPPE.getInstance().getParametriProdotto(ppk);
							if(pp != null){
								isTitoloIlliquido = pp.isSelectable(PPEVariablesI.HEADER_ISILLIQUIDO.getValue(), PPEVariablesI.VALORE_ISILLIQUIDO.getValue());
								isTitoloMantengo = pp.isSelectable(PPEVariablesI.HEADER_ISMANTENGO.getValue(), PPEVariablesI.VALORE_ISMANTENGO.getValue());
							}
						}
						
						// Rebuilds the composite code as simple code + separator + policy code, so
						// the portfolio lookups below can match it.
						String codiceCompleto  = codiceSemplice + PPEVariablesI.VALORE_SEPARATORE_CODICE_TITOLO_COMPOSTO.getValue() + codicePolizzaCorrente;
						
						// A policy holding counts if it has an explicit mantengo constraint, or if
						// the strategy keeps illiquid or mantengo titles and the product is
						// flagged that way and is in the current portfolio.
						if(GestoreTitoli.getInstance().isTitoloConVincoloMantengo(richiesta, codiceSemplice, codicePolizzaCorrente) ||
								(mantieniIlliquidi && isTitoloIlliquido && GestoreTitoli.getInstance().isTitoloInPtfInEssere(richiesta, codiceCompleto)) ||
								(mantieniMantengo && isTitoloMantengo && GestoreTitoli.getInstance().isTitoloInPtfInEssere(richiesta, codiceCompleto))){
							pesoTitoloInPolizzeConVincoloMantengo += saldo.getCtv();
						}
					}
				}
			}
		}
		return pesoTitoloInPolizzeConVincoloMantengo;
	}
	
	/**
	 * Calcola il peso percentuale medio di un titolo all'interno di una polizza presente nel patrimonio del cliente e sottoposta a vincoli di mantengo.
	 * E' necessario passare il codice semplice del titolo ed il codice della polizza. 
	 * Non si presuppone l'effettiva presenza della titolo all'interno del patrimonio del cliente.
	 * 
	 * @param richiesta
	 * @param codiceSemplice
	 * @param codicePolizza
	 * @return Il rapporto tra l peso del titolo preso in considerazione e la somma dei pesi di tutti i titoli presenti all'interno della polizze assoggettata a vincolo di mantengo; un valore in [0;1]; NaN in caso la polizza sia priva di vincolo di mantengo.
	 */
	public static double calcolaPesoPercentualeMedioTitoloInPolizzaRispettoTotalePolizzeConVincoloMantengo(Richiesta51 richiesta, String codiceSemplice, String codicePolizza){
		// NaN is returned when a code is blank, when no balance matches, when the policy total is
		// zero, or when the balance exceeds that total.
		double pesoPercentualeMedioTitoloInPolizzaRispettoTotalePolizzeConVincoloMantengo = Double.NaN;
		
		if(codiceSemplice != null && codicePolizza != null && codiceSemplice.trim().length() != 0 && codicePolizza.trim().length() != 0){
			for(Object saldoObject: richiesta.getPtfInEssere().getSaldi()){
				SaldoSuitability saldo = (SaldoSuitability) saldoObject;
				if(saldo.isSaldoCodiceComposto() && saldo.getCodice() != null && saldo.getCodice().trim().length() != 0
						&& saldo.getSecondoCodice() != null && saldo.getSecondoCodice().trim().length() != 0){	
					String codiceSempliceCorrente = saldo.getCodice();
					String codicePolizzaCorrente = saldo.getSecondoCodice();
					
					// Controllo se il codice semplice del titolo sia uguale a quello del saldo corrente e se il codice della polizza sia uguale a quello del saldo corrente.
					if(codiceSemplice.equals(codiceSempliceCorrente) && codicePolizza.equals(codicePolizzaCorrente)){
						double pesoTitoloInPolizze = calcolaPesoTitoloInPolizzeConVincoloMantengo(richiesta, codiceSemplice);
						if(pesoTitoloInPolizze != 0 && saldo.getCtv() <= pesoTitoloInPolizze){
							// For example, holdings of 30 in policy A and 70 in policy B, both
							// counted, give 0.3 for A. If several balances match, the last one
							// wins.
							pesoPercentualeMedioTitoloInPolizzaRispettoTotalePolizzeConVincoloMantengo = saldo.getCtv() / pesoTitoloInPolizze;
						}
					}
				}
			}
		}
		
		return pesoPercentualeMedioTitoloInPolizzaRispettoTotalePolizzeConVincoloMantengo;
	}

}
