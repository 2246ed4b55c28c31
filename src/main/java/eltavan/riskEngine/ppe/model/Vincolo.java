package eltavan.riskEngine.ppe.model;

import it.eltavan.paaengine.logic.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.configurazione.Parameters;
import eltavan.riskEngine.ppe.supplier.GestoreMigliorative;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.utility.RiskEngineException;

/**
 * When built from the ptf in essere, min and max are weights as fractions of the investible
 * amount.
 */
public class Vincolo implements Parameters {

	private static final Logger LOGGER = Logger.getLogger( Vincolo.class );
	
	private static final String ERROR_21 =  "Impossibile produrre una soluzione (2.1)";
	private static final String ERROR_21UBI =  "Non e' possibile ottenere una proposta adeguata al profilo del cliente e compatibile con i vincoli inseriti, la strategia selezionata ed il catalogo (2.1)";
	
	protected double min;
	protected double max;
	
	private String unita;
	private int relazione = -9999;

	private int stato_flowchart = -9999;
	
	private int reiteraVincolo = 0;
	
	private String tag;
	
	// Criteri di verifica del vincolo
	private List<ItemVincolo> items = new ArrayList<ItemVincolo>();
	private List<ItemVincolo> items2= new ArrayList<ItemVincolo>();

	public void setUnita(String unita){
		this.unita = unita;
	}
	public String getUnita(){
		return this.unita;
	}
	
	public void setMax(double max){
		this.max = max;
	}
	public double getMax(){
		return this.max;
	}
	
	public void setMin(double min){
		this.min = min;
	}
	public double getMin(){
		return this.min;
	}
	
	public void setItems(List<ItemVincolo> items){
		this.items = items;
	}
	public List<ItemVincolo> getItems(){
		return this.items;
	}
	
	/**
	 * An empty item list gives an empty string.
	 */
	public String toString(){
		String itemsString = new String();
		ListIterator<ItemVincolo> itemsIterator = this.items.listIterator();
		while (itemsIterator.hasNext()){
			ItemVincolo itemVincolo = itemsIterator.next();
			String attributo = itemVincolo.getAttributo();
			String valore = itemVincolo.getValore();
			String item =  new StringBuilder().append("attributo: ").append(attributo).append(", ").append(" valore: ").append(valore).append("; ").toString();
			itemsString = itemsString.concat(item);
		}
		return itemsString;
	}
	
	public void initVincoloEsplicito(Richiesta51 richiesta51) {
		// This needs a VincoloEsteso instance, or it throws ClassCastException. Unit and type
		// pairs other than these four leave the bounds untouched.
		if (this.getUnita().equals("EURO".toString()) && ((VincoloEsteso)this).getTipo().equals("NEW".toString())) 
			gestisciVincoloEuroNew(richiesta51, this);
		
		else if (this.getUnita().equals("EURO".toString()) && ((VincoloEsteso)this).getTipo().equals("DELTA".toString())) 
				gestisciVincoloEuroDelta(richiesta51, this); 
		
		else if (this.getUnita().equals("PERC".toString()) && ((VincoloEsteso)this).getTipo().equals("NEW".toString())) 
			gestisciVincoloPercNew(richiesta51, this);
		
		else if (this.getUnita().equals("PERC".toString()) && ((VincoloEsteso)this).getTipo().equals("DELTA".toString())) 
			gestisciVincoloPercDelta(richiesta51, this); 
	}
	
	public void initVincoloDaPTFInEssere(Richiesta51 richiesta51, String codiceTitolo) throws RiskEngineException {
		
		if (PPEVariablesI.FLOWCHART_USE_SOFT_RETURN.booleanValue())
			this.min = calcolaMinSoftReturn(richiesta51, codiceTitolo);
		else
			this.min = (Util.isCliente6()) ?
						calcolaMinConMantieniDefault(richiesta51, codiceTitolo) : calcolaMin(richiesta51, codiceTitolo);	
		LOGGER.debug("Minimo ottenuto da ptf in essere per: " + codiceTitolo + " = " + this.min);
		
		if (PPEVariablesI.FLOWCHART_USE_SOFT_RETURN.booleanValue())
			this.max = calcolaMaxSoftReturn(richiesta51, codiceTitolo);
		else	
			this.max = (Util.isCliente6()) ?
						calcolaMaxConMantieniDefault(richiesta51, codiceTitolo) : calcolaMax(richiesta51, codiceTitolo);
		LOGGER.debug("Massimo ottenuto da ptf in essere per: " + codiceTitolo + " = " + this.max);
		
		// Controllo sul minimo e sul massimo per evitare il NaN
		if (Double.isNaN(min))
			min = 0.0;
		// A NaN max becomes 1.0 only when min is 0.0, including a NaN min reset just above. With a
		// nonzero min a NaN max stays as it is.
		if (Double.isNaN(max) && min == 0.0)
			max = 1.0;
		
		// Per i titoli illiquidi non proponibili il massimo viene limitato dal peso del titolo nella PTF in essere
		Map<String, InfoTitoloPPE> infoTitoliMap = richiesta51.getInfoTitoliMap();
		InfoTitoloPPE infoTitoloPPE = infoTitoliMap.get(codiceTitolo);
		if (infoTitoloPPE != null) {
			InfoCritiche infoCritiche = infoTitoloPPE.getInfoCritiche();
			if (richiesta51.getParametriPicking().getProponiIlliquidi() != 1 && infoCritiche != null && infoCritiche.isTitoloInMantieniPerClasseDiLiquidita()) {
				SaldoSuitability s = infoTitoloPPE.getSaldoTitoloInPtfInEssere(); 
				if (s != null) {
					double ctv = s.getCtv();
					// ctvp is the title's weight on the investible amount. A zero amount yields
					// Infinity or NaN in double arithmetic.
					double ctvp = ctv / richiesta51.getParametriPicking().getImportoInvestibile();
					// Se il minimo supera il peso nella Ptf in essere si emette il KO
					if (this.min > ctvp) {
						// The KO outcome is set on the request before throwing, so the request
						// carries it even when the caller only sees the exception.
						richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
						GestorePPEUtils.settaRisultatoKO(richiesta51); 	
						LOGGER.debug("Vincolo non ammissibile su titolo in ptf in essere per esclusione illiquidi: " + codiceTitolo);
						if(Util.isCliente6())
							throw new RiskEngineException(LOGGER, 2, "non e' possibile elaborare una proposta a causa di preferenze contrastanti introdotte - (2.1)");
						else if(Util.isCliente0())
							throw new RiskEngineException(LOGGER, 2, ERROR_21UBI);
						else
							throw new RiskEngineException(LOGGER, 2, ERROR_21);
					}

					// Here min is never above ctvp, so max always becomes equal to min and the
					// weight is pinned to it. With ctv 20,000 on 100,000 investible, ctvp is 0.2,
					// and min 0.15 gives max 0.15.
					max = Math.min(ctvp, this.min);
					
				}
				LOGGER.debug("Correzione per illiquido non proponibile del massimo ottenuto da ptf in essere per: " + codiceTitolo + " = " + max);
			}
			
			// These stored values are taken before the mapping cap and the migliorative updates,
			// so later changes to min and max do not reach them.
			infoTitoloPPE.setMinPostFlowChart(min);
			infoTitoloPPE.setMaxPostFlowChart(max);
		}
	

		
		if (PPEVariablesI.CONTROLLO_MAPPATURA_ATTIVO.booleanValue()) {
			// Ridimensionamento massimi per titoli mappati con classe asset type Altro
			if ( infoTitoloPPE != null && infoTitoloPPE.isTitoloInMantengo() && !infoTitoloPPE.isTitoloInPtfInEssereDaVendereTotalmente() && !infoTitoloPPE.isTitoloInVincoloMantengoDiEsclusione() && infoTitoloPPE.isTitoloMappatoAssetTypeAltro())  
				 max = Math.min(max,this.min+PPEVariablesI.PERCENTUALE_RIMODULAZIONE_PESO_TITOLO_MAPPATO_ASSET_TYPE_ALTRO.doubleValue()); 
		}
		
		// Aggiornamento di min/max per le proposte migliorative
		GestoreMigliorative.getInstance().aggiornaMinMaxVincoloSingoloTitoloPerPropostaMigliorativaCosti(richiesta51,codiceTitolo,Vincolo.this);
										
		GestoreMigliorative.getInstance().aggiornaMinMaxVincoloSingoloTitoloPerPropostaMigliorativaCredito(richiesta51,codiceTitolo,Vincolo.this);
		
		GestoreMigliorative.getInstance().aggiornaMinMaxVincoloSingoloTitoloPerPropostaMigliorativaMercato(richiesta51,codiceTitolo,Vincolo.this);
		
		if(Util.isCliente6())
			GestoreMigliorative.getInstance().aggiornaMinMaxVincoloSingoloTitoloPerConcentrazione(richiesta51, codiceTitolo, Vincolo.this);
		
		// Aggiornamento della componente mantengo del titolo
		if (GestoreTitoli.getInstance().isTitoloInPtfInEssere(richiesta51, codiceTitolo)) {
			// This assumes a title found in the ptf in essere has an entry in infoTitoliMap with a
			// saldo. Otherwise it throws NullPointerException.
			String primoCodice = infoTitoloPPE.getSaldoTitoloInPtfInEssere().getCodice();
			String secondoCodice = infoTitoloPPE.getSaldoTitoloInPtfInEssere().getSecondoCodice();
			double componenteMantengoTitolo = 0D;
			// Codes ending with the marking value always record a component of 0.
			if (!codiceTitolo.endsWith(PPEVariablesI.VALORE_MARCATURA.getValue())) {
				double ctvPtfInEssere = GestoreTitoli.getInstance().getCtvInPtfInEssere(richiesta51, primoCodice, secondoCodice, codiceTitolo);  
				// min is a fraction of the original investible amount. With min 0.1 on 50,000 this
				// is 5,000, and the component is the smaller of that and the ctv held.
				double ctvFlowChart = min * richiesta51.getImportoInvestibileOriginale(); 
				componenteMantengoTitolo = Math.min(ctvPtfInEssere, ctvFlowChart);
			}
			richiesta51.addComponenteMantengoTitoli(codiceTitolo, componenteMantengoTitolo);
		}
		else {
			richiesta51.addComponenteMantengoTitoli(codiceTitolo, 0.0D);
		}
		
		ItemVincolo itemVincolo = new ItemVincolo();
		itemVincolo.setAttributo("ISIN".toString());
		itemVincolo.setValore(codiceTitolo);
		
		List<ItemVincolo> listaItemVincolo = new ArrayList<ItemVincolo>();
		listaItemVincolo.add(itemVincolo);
		// This replaces any existing items with the single ISIN item for this title.
		this.setItems(listaItemVincolo);
	}
	
}
