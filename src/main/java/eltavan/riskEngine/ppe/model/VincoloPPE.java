/*
 * Models one linear constraint of the portfolio engine: `valori` holds one coefficient per
 * position in the securities list, and `limite` with `tipoConfronto` (0 equal, 1 less, 2 greater)
 * gives the bound and the comparison. The settaVincolo* and initVincolo* methods fill the
 * coefficients, either as 1.0 membership marks, as CVaR values or as asset-class weights.
 * Positions come from GestoreTitoli.calcolaPosizioneTitoloInListaTitoli or from a code-to-position
 * map, so the vector must be sized on the same list or map that produces them. Variants that call
 * initValori reset the vector first, while the SenzaInizializzazione variants add marks to a
 * vector that must already exist. isTitoloInVincolo and isTitoloInVincolo8 read the marks back.
 */
package eltavan.riskEngine.ppe.model;

import it.eltavan.paaengine.logic.Util;
import it.eltavan.paaengine.messaggio.ProdottiKeyType;
import it.eltavan.paaengine.messaggio.impl.ProdottiKeyTypeImpl;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.model.impl.ParametriProdottoKey;
import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.paaengine.pickingEngine.model.VincoloType;
import it.eltavan.utility.CodeUtility;
import it.eltavan.utility.engines.EngineUtils;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import eltavan.riskEngine.ppe.configurazione.Parameters;
import eltavan.riskEngine.ppe.supplier.GestoreProdottiPPE;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo6;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;

public class VincoloPPE implements VincoloType, Parameters{
	
	/**
	 * Bound that the coefficient-weighted sum is compared against; each initVincolo* method sets
	 * it together with tipoConfronto.
	 */
	protected double limite;
	protected int tipoConfronto; // 0 uguale, 1 minore, 2 maggiore
	/**
	 * Stored and returned only through its own accessors; no other method here reads it.
	 */
	private int tipoVincolo;
	/**
	 * Coefficient per security position; after initValori its length equals the size of the list
	 * or map it was built from.
	 */
	protected double[] valori;
	
	/** Provenienza del vincolo (-1 se non impostata). */
	private int provenienzaVincolo  = -1;
	
	/** Limite al numero di prodotti selezionabili. */
	private int numeroMassimo   = Integer.MAX_VALUE;
	
	/**  Etichetta opzionale del vincolo. */
	private String tag;
	
	/**  Limite originale del vincolo. */
	private double limiteOriginale;
	
	/**  Flag che indica se il vincolo e' attivo o forzato. */
	private boolean attivo = true;
	
	public int getTipoVincolo() {
		return tipoVincolo;
	}

	public void setTipoVincolo(int tipoVincolo) {
		this.tipoVincolo = tipoVincolo;
	}
	
	@Override
	public double getLimite() {
		return limite;
	}

	@Override
	public int getTipoConfronto() {
		return tipoConfronto;
	}
	
	@Override
	public double[] getValori() {
		return valori;
	}

	public void setTipoConfronto(int tipoConfronto) {
		this.tipoConfronto = tipoConfronto;
	}

	@Override
	public void setLimite(double limite) {
		this.limite = limite;
	}
	
	
	/**
	 * Allocates a zero-filled array and discards any previous coefficients, so every position that
	 * no later step sets stays 0.0.
	 */
	public void initValori(int length) {
		this.valori = new double[length];
	}

	
	/**
	 * Reads membership by security code through a code-to-position map; valori must already be
	 * allocated.
	 */
	public boolean isTitoloInVincolo8(String codiceTitolo, Map<String, Integer> mappaTitoli2Posizioni){
		// With no map there is nothing to look up, so the security counts as outside the
		// constraint.
		if(mappaTitoli2Posizioni==null){
			return false;
		}
		
		Integer posizione = mappaTitoli2Posizioni.get(codiceTitolo);
		
		// An absent code or a position beyond the vector end gives false; true only when the
		// coefficient equals 1.0 according to EngineUtils.areEqual, so a CVaR or weight
		// coefficient does not count as membership.
		if(
				posizione!=null && posizione<valori.length &&
				EngineUtils.areEqual(valori[posizione], 1.0d)
		){
			return true;
		}
		return false;
	}
	
	/**
	 * Verifica se il titolo indicato, presente nelle info titoli della richiesta, fa parte del vincolo.
	 */
	public boolean isTitoloInVincolo(Richiesta51 richiesta51, String codiceTitolo, List<? extends TitoloType> listaTitoli){
		// A code with no request info, or info without a TitoloPPE, is treated as not in the
		// constraint.
		InfoTitoloPPE infoTitoloPPE = richiesta51.getInfoTitoliMap().get(codiceTitolo);
		if(infoTitoloPPE==null){
			return false;
		}
		if(infoTitoloPPE.getTitoloPPE()==null){
			return false;
		}
		TitoloPPE titoloPPE = infoTitoloPPE.getTitoloPPE();
		// The code is checked again against the stored security, ignoring case, before its
		// position in listaTitoli is looked up.
		if (codiceTitolo.equalsIgnoreCase(titoloPPE.getCodice())){
			int  posizione = GestoreTitoli.getInstance().calcolaPosizioneTitoloInListaTitoli(titoloPPE, listaTitoli);
			if(posizione!=-1){
				if(EngineUtils.areEqual(this.valori[posizione], 1.0d)) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Resets the vector and marks with 1.0 every list entry whose code matches codiceTitolo,
	 * ignoring case, at the position GestoreTitoli reports for it.
	 */
	public void settaVincolo(String codiceTitolo, List<? extends TitoloType> listaTitoli){
		this.initValori(listaTitoli.size());
		for (ListIterator<? extends TitoloType> listaTitoliIterator = listaTitoli.listIterator(); listaTitoliIterator.hasNext();) {
			// The cast requires each element to be a TitoloPPE, otherwise a ClassCastException
			// stops the loop.
			TitoloPPE titoloPPE = (TitoloPPE) listaTitoliIterator.next();
			if (codiceTitolo.equalsIgnoreCase(titoloPPE.getCodice())){
				int  posizione = GestoreTitoli.getInstance().calcolaPosizioneTitoloInListaTitoli(titoloPPE, listaTitoli);
				if(posizione!=-1){
					this.valori[posizione] = 1.0d;
				}
			}
		} // end listaTitoli
	}
	
	
	/**
	 * Adds marks without resetting, so valori must already be sized on listaTitoli. A balance
	 * counts only when its catalog parameters exist and its issuer/entity codes are compatible
	 * with saldiDominio.
	 */
	public void settaVincoloSenzaInizializzazione(List<SaldoSuitability> listaSaldi , List<? extends TitoloType> listaTitoli,List<SaldoSuitability> saldiDominio){
		for (ListIterator<SaldoSuitability> listaSaldiIterator = listaSaldi.listIterator(); listaSaldiIterator.hasNext();) {
			SaldoSuitability saldo =  listaSaldiIterator.next();
			String codiceCompleto =   saldo.getCodiceCompleto();
			// The cast requires the catalog parameter to be a ParametriCatalogo6 whenever it is
			// not null.
			ParametriCatalogo6 pc = (ParametriCatalogo6) GestoreSuitability.getInstance().getParametroCatalogo(saldo.getCodiceCatalogo());
			if(pc!=null && GestoreSuitability.getInstance().isCodiceEntitaCompatibile(pc.getCodiceemittente(), pc.getCodiceEntita(), saldiDominio)){
				for (ListIterator<? extends TitoloType> listaTitoliIterator = listaTitoli.listIterator(); listaTitoliIterator.hasNext(); ) {
					TitoloPPE titoloPPE = (TitoloPPE) listaTitoliIterator.next();
					if (codiceCompleto.equalsIgnoreCase(titoloPPE.getCodice())){
						int  posizione = GestoreTitoli.getInstance().calcolaPosizioneTitoloInListaTitoli(titoloPPE, listaTitoli);
						if(posizione!=-1){
							this.valori[posizione] = 1.0d;
							// Stops at the first matching security, so each balance marks at most
							// one position.
							break;
						}
					}
				} // end listaTitoli
			}
		}
	}
	
	/**
	 * Same matching as settaVincolo but without the reset, so repeated calls with different codes
	 * accumulate marks in one vector.
	 */
	public void settaVincoloSenzaInizializzazione(String codiceTitolo, List<? extends TitoloType> listaTitoli){
		for (ListIterator<? extends TitoloType> listaTitoliIterator = listaTitoli.listIterator(); listaTitoliIterator.hasNext();) {
			TitoloPPE titoloPPE = (TitoloPPE) listaTitoliIterator.next();
			if (codiceTitolo.equalsIgnoreCase(titoloPPE.getCodice())){
				int  posizione = GestoreTitoli.getInstance().calcolaPosizioneTitoloInListaTitoli(titoloPPE, listaTitoli);
				if(posizione!=-1){
					this.valori[posizione] = 1.0d;
				}
			}
		} // end listaTitoli
	}
	
	
	/**
	 * Resets the vector and marks the securities whose request info flags them for the PO renewal
	 * constraint. Every security code must have an entry in the info map, because the result is
	 * dereferenced directly.
	 */
	public void settaVincoloRinnovoPO(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli){
		this.initValori(listaTitoli.size());
		for (ListIterator<? extends TitoloType> listaTitoliIterator = listaTitoli.listIterator(); listaTitoliIterator.hasNext();) {
			TitoloPPE titoloPPE = (TitoloPPE) listaTitoliIterator.next();
			InfoTitoloPPE infoTitoloPPE = richiesta51.getInfoTitoliMap().get(titoloPPE.getCodice());
			if(infoTitoloPPE.isTitoloInVincoloRinnovoPO()){
				int  posizione = GestoreTitoli.getInstance().calcolaPosizioneTitoloInListaTitoli(titoloPPE, listaTitoli);
				if(posizione!=-1){
					this.valori[posizione] = 1.0d;
				}
			}
		} // end listaTitoli
	}
	
	/**
	 * Sets each position's coefficient to the security's CVaR, so the constraint bounds the
	 * portfolio's weighted CVaR rather than a count of members.
	 */
	public void settaVincoloCvar(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli, boolean migliorativa) {
		CodeUtility.fakeParamsUsage(new Object[]{migliorativa});
		this.initValori(listaTitoli.size());
		// Unchecked cast; it holds only because every element is a TitoloPPE, as the loop's own
		// cast also requires.
		List<TitoloPPE> listaTitoliPPE = (List<TitoloPPE>) listaTitoli;
		for (ListIterator<? extends TitoloType> listaTitoliIterator = listaTitoli.listIterator(); listaTitoliIterator.hasNext();) {
			TitoloPPE titoloPPE = (TitoloPPE) listaTitoliIterator.next();
			int  posizione = GestoreTitoli.getInstance().calcolaPosizioneTitoloInListaTitoli(titoloPPE, listaTitoliPPE);
			if(posizione!=-1){
				double cVar = titoloPPE.getCvar();
				// Under the client-6 flag, eligible securities have their CVaR scaled by the
				// request's diversification benefit, for example 0.10 × 0.8 = 0.08.
				if(Util.isCliente6()){
					InfoTitoloPPE infoTitoloPPE = richiesta51.getInfoTitoliMap().get(titoloPPE.getCodice());
					// il CVaR viene ridotto dal beneficio di diversificazione quando previsto per il titolo
					if(infoTitoloPPE!=null && infoTitoloPPE.isTitoloInVincoloCVarConBeneficioDiversificazione()){
						cVar *= richiesta51.getBeneficioDiversificazione();
					}
				}
				this.valori[posizione] = cVar;
			}
		} // end listaTitoli
	}

	/**
	 * Builds the coefficient vector for asset class ac, with its size taken from posTit. Each
	 * security in mappaAC gets its weight in that class at its mapped position, for example
	 * {"A":{"EQ":0.6}} with posTit {"A":3} and ac "EQ" sets valori[3]=0.6.
	 */
	public void settaVincoloAC(String ac, Map<String, Map<String,Double>> mappaAC, Map<String, Integer> posTit) {
		//assegno a ogni titolo il suo peso nella classe ac:
		this.initValori(posTit.size());
		for (Iterator iterator = mappaAC.keySet().iterator(); iterator.hasNext();) {
			String key = (String) iterator.next();
			Double peso = mappaAC.get(key).get(ac);
			// A security with no weight in ac, or no mapped position, keeps coefficient 0.0.
			if (peso!=null) {
				Integer posizioneChiave = posTit.get(key);
				if (posizioneChiave!=null) {
					this.valori[posizioneChiave] = peso;
				}
			}
		}
	}

	/**
	 * Setta il vettore valori del vincolo in base agli item del vincolo.
	 * 
	 * @param listItemVincolo
	 * @param vincoloEsplicitoDaRichiesta
	 * @param vincoloDaStrategia
	 * @param listaTitoli
	 */
	private void settaVincoli(List<ItemVincolo> listItemVincolo, boolean vincoloEsplicitoDaRichiesta,
			boolean vincoloDaStrategia, List<? extends TitoloType> listaTitoli) {
		
		//inizializzo il vettore valori
		this.initValori(listaTitoli.size());
		
		// Every item only sets marks and none clears them, so the result is the union of the
		// securities matched by all items.
		for (ListIterator<ItemVincolo> listaItemVincoloIterator = listItemVincolo.listIterator(); listaItemVincoloIterator
				.hasNext();) {
			ItemVincolo itemVincolo = listaItemVincoloIterator.next();
			String attributo = itemVincolo.getAttributo();
			String valore = itemVincolo.getValore();
			ListIterator<? extends TitoloType> listaTitoliIterator = listaTitoli.listIterator();

			//attributo diverso da ISIN: selezione tramite i parametri prodotto
			if (attributo != null && !"ISIN".equals(attributo) && attributo.trim().length() != 0) {
				// An item with a blank value matches nothing under this branch.
				if (valore != null && valore.trim().length() != 0) {
					while (listaTitoliIterator.hasNext()) {
						TitoloPPE titoloPPE = (TitoloPPE) listaTitoliIterator.next();				
						String codiceTitolo = titoloPPE.getCodice();

						String codiceCatalogo = GestoreTitoli.getInstance().getCodiceCatalogo(codiceTitolo);

						// The product lookup key is built from the catalog code, stored in the
						// ISIN field of the key.
						ProdottiKeyType prodottiKeyTypeCodice = new ProdottiKeyTypeImpl();
						prodottiKeyTypeCodice.setCodiceIsin(codiceCatalogo);

						ParametriProdottoKey ppkCodice = new ParametriProdottoKey(prodottiKeyTypeCodice);
						if (GestoreProdottiPPE.getInstance().getParametriProdotto(ppkCodice) != null) {
							ParametriProdotto ppCodice = GestoreProdottiPPE.getInstance().getParametriProdotto(ppkCodice);
							if (ppCodice.isSelectable(attributo, valore)) {
								int  posizione = GestoreTitoli.getInstance().calcolaPosizioneTitoloInListaTitoli(titoloPPE, listaTitoli);
								if(posizione!=-1){
									this.valori[posizione] = 1.0d;
								}	
							}
						}
					}// end listaTitoli
				}
				// Skips code matching, so attribute items never fall through to the code
				// comparison below, even when their value is blank.
				continue;
			}
			
			//attributo assente o ISIN: confronto sul codice del titolo
			while (listaTitoliIterator.hasNext()) {
				
				boolean titoloTrovato = false; 
				TitoloPPE titoloPPE = (TitoloPPE) listaTitoliIterator.next();				
				String codiceTitolo = titoloPPE.getCodice();

				// Clients 0, 6 and 4 first try an exact, case-insensitive match on the full
				// security code.
				if(Util.isCliente0() || Util.isCliente6() || Util.isCliente4()){
					if(codiceTitolo!=null && codiceTitolo.trim().length()!=0 && codiceTitolo.equalsIgnoreCase(valore)) {
						titoloTrovato = true;
					//Vincolo da Strategia oppure esplicito dalla richiesta, cerco il codice del fondo con e senza la posizione sul rapporto
					} else if (!Util.isCliente0() && (vincoloDaStrategia || (vincoloEsplicitoDaRichiesta && listItemVincolo.size() > 1) ) ){
						String	codiceTitoloMenoCodiceRapporto = GestoreTitoli.getInstance().getCodiceCompletoMenoCodiceRapporto(codiceTitolo);
						if(     codiceTitolo!=null && codiceTitolo.trim().length()!=0
								&& codiceTitoloMenoCodiceRapporto!=null && codiceTitoloMenoCodiceRapporto.trim().length()!=0
								&& codiceTitoloMenoCodiceRapporto.equalsIgnoreCase(valore)){
							titoloTrovato = true;
						}
					} 
					else if(Util.isCliente0() && (vincoloDaStrategia || (vincoloEsplicitoDaRichiesta && listItemVincolo.size() > 1) ) ){
						// For client 0 the same cases compare the full code when the constraint is
						// explicit, and the catalog code when it comes from a strategy.
						String codice = vincoloEsplicitoDaRichiesta ? codiceTitolo : GestoreTitoli.getInstance().getCodiceCatalogo(codiceTitolo);
						if(codiceTitolo != null && codiceTitolo.trim().length() != 0 && codice != null && codice.trim().length() != 0 && codice.equalsIgnoreCase(valore) ){
							titoloTrovato = true;
						}
					}
				}else{
					//confronto sul codice catalogo
					String codiceCatalogo = GestoreTitoli.getInstance().getCodiceCatalogo(codiceTitolo);					
					if(codiceCatalogo!=null && codiceCatalogo.trim().length()!=0 && codiceCatalogo.equalsIgnoreCase(valore)){
						titoloTrovato = true;
					}
				}
				if (titoloTrovato) {
					int  posizione = GestoreTitoli.getInstance().calcolaPosizioneTitoloInListaTitoli(titoloPPE, listaTitoli);
					// The condition reads posizione != -1; -1 means the security was not found in
					// listaTitoli.
					if(posizione !=- 1){
						this.valori[posizione] = 1.0d;
					}
				}
			}// end listaTitoli
		}// end listItemVincolo
	}

	/**
	 * Inizializza un nuovo vincolo di uguaglianza e ne setta il vettore valori.
	 * 
	 * @param vincolo
	 * @param vincoloEsplicitoDaRichiesta
	 * @param vincoloDaStrategia
	 * @param valoreUguaglianza
	 * @param listaTitoli
	 */
	public void initVincoloUguaglianzaPPE(Vincolo vincolo, boolean vincoloEsplicitoDaRichiesta, boolean vincoloDaStrategia, double valoreUguaglianza,
			List<? extends TitoloType> listaTitoli) {
		// Equality constraint: the weighted sum must equal valoreUguaglianza, and toString prints
		// it as "= ".
		limite = valoreUguaglianza;
		tipoConfronto = 0;
		settaVincoli(vincolo.getItems(), vincoloEsplicitoDaRichiesta, vincoloDaStrategia, listaTitoli);
	}

	public void initVincoloMinorePPE(Vincolo vincolo, boolean vincoloEsplicitoDaRichiesta, boolean vincoloDaStrategia, double limiteSuperiore,
			List<? extends TitoloType> listaTitoli) {
		// Upper-bound constraint with tipoConfronto 1, printed as "< ".
		limite = limiteSuperiore;
		tipoConfronto = 1;
		settaVincoli(vincolo.getItems(), vincoloEsplicitoDaRichiesta, vincoloDaStrategia, listaTitoli);
	}
	
	public void initVincoloMaggiorePPE(Vincolo vincolo, boolean vincoloEsplicitoDaRichiesta, boolean vincoloDaStrategia, double limiteInferiore,
			List<? extends TitoloType> listaTitoli) {
		// Lower-bound constraint with tipoConfronto 2, printed as "> ".
		limite = limiteInferiore;
		tipoConfronto = 2;
		settaVincoli(vincolo.getItems(), vincoloEsplicitoDaRichiesta, vincoloDaStrategia, listaTitoli);
	}
	
	/**
	 * Inizializza un nuovo vincolo di liquidita' liquidabilita', in questo vincolo
	 * il vettore valori viene assegnato direttamente.
	 * @param limiteSuperiore
	 * @param valori
	 */
	public void initVincoloMinoreLiquiditaLiquidabilitaPPE(double limiteSuperiore, double[] valori) {
		limite = limiteSuperiore;
		tipoConfronto = 1;
		// The caller's array is kept as is, so later writes to its elements change this
		// constraint.
		this.valori = valori;
	}



	@Override
	public void setValori(double[] valori) {
		this.valori = valori;
	}

	public void setProvenienzaVincolo(int provenienzaVincolo) {
		this.provenienzaVincolo = provenienzaVincolo;
	}

	@Override
	public int getProvenienzaVincolo() {
		return provenienzaVincolo;
	}

	public int getNumeroMassimo() {
		return numeroMassimo;
	}

	public void setNumeroMassimo(int numeroMassimo) {
		this.numeroMassimo = numeroMassimo;
	}

	public String getTag() {
		return tag;
	}
	
	public void setTag(String tag) {
		this.tag = tag;
	}

	public double getLimiteOriginale() {
		return limiteOriginale;
	}

	public void setLimiteOriginale(double limiteOriginale) {
		this.limiteOriginale = limiteOriginale;
	}
	
	public boolean isAttivo() {
		return attivo;
	}
	
	public void setAttivo(boolean attivo) {
		this.attivo = attivo;
	}
	
	@Override
	public VincoloPPE clone() {
		// The copy refers to the same valori array as the original, so writing an element through
		// one is seen by the other; only replacing the array with setValori separates them.
		VincoloPPE copia = new VincoloPPE();
		copia.setLimite(this.limite);
		copia.setValori(this.valori);
		copia.setTipoConfronto(this.tipoConfronto);
		copia.setNumeroMassimo(this.numeroMassimo);
		copia.setProvenienzaVincolo(this.provenienzaVincolo);
		copia.setTag(this.tag);
		copia.setLimiteOriginale(this.limiteOriginale);
		copia.setAttivo(this.attivo);
		return copia;
	}
	
	@Override
	public String toString() {
		// Example: inactive, tipoConfronto 1, limite 0.3, numeroMassimo 5, valori [1.0, 0.0] and
		// tag "X" give "[F] < 0.3, max: 5, [1.0, 0.0] (X)".
		String prefisso = !this.attivo ? "[F] " : "";
		String limiteStr = Double.toString(this.limite);
		// Any tipoConfronto other than 0 or 1 is printed as "> ".
		String tipoStr = this.tipoConfronto == 0 ? "= " : (this.tipoConfronto == 1 ? "< " : "> ");
		String valoriStr = Arrays.toString(this.valori);
		String maxStr = this.numeroMassimo != Integer.MAX_VALUE ? ", max: " + this.numeroMassimo + ", " : ", ";
		String tagStr = this.tag != null ? " (" + this.tag + ")" : "";
		return prefisso + tipoStr + limiteStr + maxStr + valoriStr + tagStr;
	}
}
