/*
 * Holds the settings of one strategy: identity, position-count and lot limits, cash, rounding and
 * percentage parameters, and collections of extended constraints, security domains, bank/network
 * entries and a string set. The constructor creates the constraint list, bank list and string set
 * empty, while both domains start null, so the add methods work on a new object but the domain
 * getters may return null. Accessors pass collections by reference, so whoever holds one shares it
 * with this object; cloneMe produces a copy whose collections are independent.
 */
package eltavan.riskEngine.ppe.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Strategia {

	private String codice;
	private String famigliaStrategie;
	private int dataInizioValidita;
	private String nome;
	private String descrizione;
	private int tipoPtfModello;
	private int vincoloMantieniIlliquidi;
	private int vincoloMantengo;
	private double vincoloConcentrazioneCreditizia;
	private int minPosizioniAllocate;
	private int maxPosizioniAllocate;
	private double lottoRicchezzaAggiuntivaInvestibile;
	private int minPosizioniPerLottoRicchezzaAggiuntivaInvestibile;
	private int maxPosizioniPerLottoRicchezzaAggiuntivaInvestibile;
	private String algoritmoPPE;
	/**
	 * Duplicates are allowed; addVincolo appends and cloneMe copies each element in the same
	 * order.
	 */
	private List<VincoloEsteso> vincoli;
	private ListaTitoli dominioTitoli;
	private ListaTitoli dominioPreferenziale;
	/**
	 * Bank/network entries; cloneMe carries over only the code of each entry.
	 */
	private List<BancaRete> listaBancheReti;
	private String titoloCashNonAllocato;
	private double minimoCashNonAllocato;
	private int arrotondamentoParteDelta;
	private int arrotondamentoPercentualiIntere;
	private Set<String> setContenimentoAC;
	private double percMinTitoloDelta;
	private double percMaxTitoloDelta;
	private double percMinTitoloNew;
	private double percMaxTitoloNew;
	private long dataUltimaModifica;
	private String dataUltimoAggiornamento;

	public long getDataUltimaModifica() {
		return this.dataUltimaModifica;
	}
	
	public void setDataUltimaModifica(long dataUltimaModifica) {
		this.dataUltimaModifica = dataUltimaModifica;
	}
	
	/**
	 * Only these three collections are created; a new Strategia still has null domains, null
	 * strings, zero numbers and a dataUltimaModifica of 0.
	 */
	public Strategia() {
		vincoli = new ArrayList<VincoloEsteso>();
		listaBancheReti = new ArrayList<BancaRete>();
		setContenimentoAC = new HashSet<String>();
	}
	
	public void setCodice(String codice) {
		this.codice = codice;
	}
	
	public String getCodice() {
		return codice;
	}
	
	public void setNome(String nome) {
		this.nome = nome;
	}
	
	public String getNome() {
		return nome;
	}

	public void setDescrizione(String descrizione) {
		this.descrizione = descrizione;
	}
	
	public String getDescrizione() {
		return descrizione;
	}

	/**
	 * Takes an Integer that is unboxed into the int field, so passing null throws
	 * NullPointerException.
	 */
	public void setTipoPtfModello(Integer tipoPtfModello) {
		this.tipoPtfModello = tipoPtfModello;
	}
	
	public int getTipoPtfModello() {
		return tipoPtfModello;
	}

	public void setVincoloMantieniIlliquidi(int vincoloMantieniIlliquidi) {
		this.vincoloMantieniIlliquidi = vincoloMantieniIlliquidi;
	}
	
	public int getVincoloMantieniIlliquidi() {
		return vincoloMantieniIlliquidi;
	}

	public void setVincoloConcentrazioneCreditizia(double vincoloConcentrazioneCreditizia) {
		this.vincoloConcentrazioneCreditizia = vincoloConcentrazioneCreditizia;
	}
	
	public double getVincoloConcentrazioneCreditizia() {
		return vincoloConcentrazioneCreditizia;
	}

	public int getMinPosizioniAllocate() {
		return minPosizioniAllocate;
	}

	public void setMinPosizioniAllocate(int minPosizioniAllocate) {
		this.minPosizioniAllocate = minPosizioniAllocate;
	}

	/**
	 * As with setTipoPtfModello, the Integer argument is unboxed and a null throws
	 * NullPointerException.
	 */
	public void setMaxPosizioniAllocate(Integer maxPosizioniAllocate) {
		this.maxPosizioniAllocate = maxPosizioniAllocate;
	}
	
	public int getMaxPosizioniAllocate() {
		return maxPosizioniAllocate;
	}
		
	public void setAlgoritmoPPE(String algoritmoPPE) {
		this.algoritmoPPE = algoritmoPPE;
	}
	
	public String getAlgoritmoPPE() {
		return algoritmoPPE;
	}

	/**
	 * Appends to the current list, which after setVincoli is the caller's own list, so the caller
	 * sees the addition; no duplicate check is made.
	 */
	public void addVincolo(VincoloEsteso vincolo) {
		vincoli.add(vincolo);
	}

	/**
	 * Stores the given list itself, not a copy; it must not be null, because addVincolo and
	 * cloneMe use it without a null check.
	 */
	public void setVincoli(List<VincoloEsteso> vincoli) {
		this.vincoli = vincoli;
	}

	/**
	 * Returns the live list; changes made through it alter this strategy.
	 */
	public List<VincoloEsteso> getVincoli() {
		return vincoli;
	}

	public void setDominioTitoli(ListaTitoli dominioTitoli) {
		this.dominioTitoli = dominioTitoli;
	}
	
	public ListaTitoli getDominioTitoli() {
		return dominioTitoli;
	}

	public void setDominioPreferenziale(ListaTitoli dominioPreferenziale) {
		this.dominioPreferenziale = dominioPreferenziale;
	}
	
	public ListaTitoli getDominioPreferenziale() {
		return dominioPreferenziale;
	}
	
	/**
	 * Wraps the code in a new BancaRete with only its code set and appends it, without checking
	 * for an entry with the same code; it throws if setListaBancheReti installed null.
	 */
	public void addListaBancheReti(String codiceBancaRete) {
		BancaRete bancaRete = new BancaRete();
		bancaRete.setCodice(codiceBancaRete);
		listaBancheReti.add(bancaRete);
	}

	/**
	 * Stored by reference; a null list is tolerated by cloneMe, which then leaves the clone with
	 * an empty list, but not by addListaBancheReti.
	 */
	public void setListaBancheReti(List<BancaRete> listaBancheReti) {
		this.listaBancheReti = listaBancheReti;
	}

	public List<BancaRete> getListaBancheReti() {
		return listaBancheReti;
	}

	public void setLottoRicchezzaAggiuntivaInvestibile(double lottoRicchezzaAggiuntivaInvestibile) {
		this.lottoRicchezzaAggiuntivaInvestibile = lottoRicchezzaAggiuntivaInvestibile;
	}
	
	public double getLottoRicchezzaAggiuntivaInvestibile() {
		return lottoRicchezzaAggiuntivaInvestibile;
	}

	public void setMinPosizioniPerLottoRicchezzaAggiuntivaInvestibile(int minPosizioniPerLottoRicchezzaAggiuntivaInvestibile) {
		this.minPosizioniPerLottoRicchezzaAggiuntivaInvestibile = minPosizioniPerLottoRicchezzaAggiuntivaInvestibile;
	}
	
	public int getMinPosizioniPerLottoRicchezzaAggiuntivaInvestibile() {
		return minPosizioniPerLottoRicchezzaAggiuntivaInvestibile;
	}

	public void setMaxPosizioniPerLottoRicchezzaAggiuntivaInvestibile(int maxPosizioniPerLottoRicchezzaAggiuntivaInvestibile) {
		this.maxPosizioniPerLottoRicchezzaAggiuntivaInvestibile = maxPosizioniPerLottoRicchezzaAggiuntivaInvestibile;
	}
	
	public int getMaxPosizioniPerLottoRicchezzaAggiuntivaInvestibile() {
		return maxPosizioniPerLottoRicchezzaAggiuntivaInvestibile;
	}
	
	public void setFamigliaStrategie(String famigliaStrategie) {
		this.famigliaStrategie = famigliaStrategie;
	}
	
	public String getFamigliaStrategie() {
		return famigliaStrategie;
	}
	
	public void setDataInizioValidita(int dataInizioValidita) {
		this.dataInizioValidita = dataInizioValidita;
	}
	
	public int getDataInizioValidita() {
		return dataInizioValidita;
	}
		
	public void setTitoloCashNonAllocato(String titoloCashNonAllocato) {
		this.titoloCashNonAllocato = titoloCashNonAllocato;
	}

	public String getTitoloCashNonAllocato() {
		return titoloCashNonAllocato;
	}
	
	/**
	 * Reports only family and code, e.g. family F1 and code S1 give "Famiglia Strategie: F1;
	 * Strategia Effettiva: S1"; a missing value prints as null.
	 */
	public String toString() {
		String famigliaStrategie = this.famigliaStrategie;
		String strategiaEffettiva = this.codice;
		return "Famiglia Strategie: " + famigliaStrategie + "; Strategia Effettiva: " + strategiaEffettiva;
	}

	public void setVincoloMantengo(int vincoloMantengo) {
		this.vincoloMantengo = vincoloMantengo;
	}
	
	public int getVincoloMantengo() {
		return vincoloMantengo;
	}

	public void setMinimoCashNonAllocato(double sogliaMinimaCash) {
		this.minimoCashNonAllocato = sogliaMinimaCash;
	}
	
	public double getMinimoCashNonAllocato() {
		return minimoCashNonAllocato;
	}
	
	/**
	 * Restituisce una copia della Strategia corrente
	 */
	public Strategia cloneMe() {
		// Deep-copies the constraints, the asset-class set, both domains and the bank list, so the
		// clone's collections can be edited without touching this instance. dataUltimaModifica
		// and dataUltimoAggiornamento are not copied and stay 0 and null in the clone.
		Strategia clone = new Strategia();
		// Strings are shared, being immutable in Java; primitive fields are copied by value.
		clone.codice							= codice;
		clone.famigliaStrategie					= famigliaStrategie;
		clone.dataInizioValidita				= dataInizioValidita;
		clone.nome								= nome;
		clone.descrizione						= descrizione;
		clone.tipoPtfModello					= tipoPtfModello;
		clone.vincoloMantieniIlliquidi			= vincoloMantieniIlliquidi;
		clone.vincoloMantengo					= vincoloMantengo;
		clone.vincoloConcentrazioneCreditizia	= vincoloConcentrazioneCreditizia;
		clone.minPosizioniAllocate				= minPosizioniAllocate;
		clone.maxPosizioniAllocate				= maxPosizioniAllocate;
		clone.lottoRicchezzaAggiuntivaInvestibile						= lottoRicchezzaAggiuntivaInvestibile;
		clone.minPosizioniPerLottoRicchezzaAggiuntivaInvestibile		= minPosizioniPerLottoRicchezzaAggiuntivaInvestibile;
		clone.maxPosizioniPerLottoRicchezzaAggiuntivaInvestibile		= maxPosizioniPerLottoRicchezzaAggiuntivaInvestibile;
		// The clone gets its own copy of the set; a null set stays null.
		clone.setContenimentoAC = setContenimentoAC == null ? null : new HashSet<String>(setContenimentoAC);		
		clone.algoritmoPPE						= algoritmoPPE;		
		// Clono vincoli estesi
		clone.vincoli = new ArrayList<VincoloEsteso>();
		// Iterates vincoli without a null check, so a null list set through setVincoli makes
		// cloneMe throw NullPointerException; constraint order is kept.
		for (VincoloEsteso vincoloEsteso : vincoli) {
			// Each element goes through VincoloEsteso's copy constructor, so the clone holds
			// distinct constraint objects.
			VincoloEsteso vincoloEstesoC = new VincoloEsteso(vincoloEsteso);
			clone.vincoli.add(vincoloEstesoC);
		}
		// Clono dominio titoli
		if (dominioTitoli != null) {
			// The copy carries only the list code and, per item, attributo and valore; getLista()
			// must return a non-null list since it is iterated unchecked, and a null domain stays
			// null in the clone.
			clone.dominioTitoli = new ListaTitoli();
			clone.dominioTitoli.setCodiceListaTitoli(dominioTitoli.getCodiceListaTitoli());
			// Clono lista
			clone.dominioTitoli.setLista(new ArrayList<ListaItem>());
			for (ListaItem li : dominioTitoli.getLista()) {
				ListaItem liC = new ListaItem();
				liC.setAttributo(li.getAttributo());
				liC.setValore(li.getValore());
				clone.dominioTitoli.getLista().add(liC);
			}
		}
		// Same copy as for dominioTitoli: only the code and each item's attributo and valore are
		// carried over.
		if (dominioPreferenziale != null) {
			// Clono dominio preferenziale
			clone.dominioPreferenziale = new ListaTitoli();
			clone.dominioPreferenziale.setCodiceListaTitoli(dominioPreferenziale.getCodiceListaTitoli());
			// Clono lista
			clone.dominioPreferenziale.setLista(new ArrayList<ListaItem>());
			for (ListaItem li : dominioPreferenziale.getLista()) {
				ListaItem liC = new ListaItem();
				liC.setAttributo(li.getAttributo());
				liC.setValore(li.getValore());
				clone.dominioPreferenziale.getLista().add(liC);
			}
		}
		// Clono banche/reti
		if (listaBancheReti != null) {
			clone.listaBancheReti = new ArrayList<BancaRete>();
			for (BancaRete br : listaBancheReti) {
				// Only the code of each BancaRete is copied into a fresh object.
				BancaRete brC = new BancaRete();
				brC.setCodice(br.getCodice());
				clone.getListaBancheReti().add(brC);
			}
		}
		// The remaining scalars, including both rounding settings and the four percentage bounds,
		// are plain assignments whose order here has no effect.
		clone.titoloCashNonAllocato 		= titoloCashNonAllocato;	
		clone.minimoCashNonAllocato			= minimoCashNonAllocato;
		clone.arrotondamentoPercentualiIntere			= arrotondamentoPercentualiIntere;
		clone.arrotondamentoParteDelta			= arrotondamentoParteDelta;
		clone.percMinTitoloDelta			=	percMinTitoloDelta;
		clone.percMaxTitoloDelta			=	percMaxTitoloDelta;
		clone.percMinTitoloNew				=	percMinTitoloNew;
		clone.percMaxTitoloNew				=	percMaxTitoloNew;
		// Restituisco il clone
		return clone;
	}
	
	public int getArrotondamentoPercentualiIntere() {
		return arrotondamentoPercentualiIntere;
	}

	public void setArrotondamentoPercentualiIntere(int arrotondamentoPercentualiIntere) {
		this.arrotondamentoPercentualiIntere = arrotondamentoPercentualiIntere;
	}

	
	public int getArrotondamentoParteDelta() {
		return arrotondamentoParteDelta;
	}

	public void setArrotondamentoParteDelta(int arrotondamentoParteDelta) {
		this.arrotondamentoParteDelta = arrotondamentoParteDelta;
	}

	/**
	 * Returns the live set; changes through it alter this strategy but not clones already made.
	 */
	public Set<String> getSetContenimentoAC() {
		return setContenimentoAC;
	}

	/**
	 * Stored by reference; cloneMe gives each clone its own copy.
	 */
	public void setSetContenimentoAC(Set<String> setContenimentoAC) {
		this.setContenimentoAC = setContenimentoAC;
	}

	public double getPercMinTitoloDelta() {
		return percMinTitoloDelta;
	}

	public void setPercMinTitoloDelta(double percMinTitoloDelta) {
		this.percMinTitoloDelta = percMinTitoloDelta;
	}

	public double getPercMaxTitoloDelta() {
		return percMaxTitoloDelta;
	}

	public void setPercMaxTitoloDelta(double percMaxTitoloDelta) {
		this.percMaxTitoloDelta = percMaxTitoloDelta;
	}

	public double getPercMaxTitoloNew() {
		return percMaxTitoloNew;
	}

	public void setPercMaxTitoloNew(double percMaxTitoloNew) {
		this.percMaxTitoloNew = percMaxTitoloNew;
	}

	public double getPercMinTitoloNew() {
		return percMinTitoloNew;
	}

	public void setPercMinTitoloNew(double percMinTitoloNew) {
		this.percMinTitoloNew = percMinTitoloNew;
	}

	public String getDataUltimoAggiornamento() {
		return dataUltimoAggiornamento;
	}

	public void setDataUltimoAggiornamento(String dataUltimoAggiornamento) {
		this.dataUltimoAggiornamento = dataUltimoAggiornamento;
	}
	
}
