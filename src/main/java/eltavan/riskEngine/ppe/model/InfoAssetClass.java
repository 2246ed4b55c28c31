/*
 * Gathers, for one asset class code, its weight in three portfolio mappings (model, old and the
 * one named "mantengo") and derives its free space and its adherence-improving weight from them.
 * Any constructor only stores the inputs, and initInfoAssetClass then scans the mappings to fill
 * the flags, weights and free space. The excess total and the two free-space sums are assigned
 * only through setters. They must be set before determinaPesoMigliorativaAderenza runs, because
 * that method reads them together with the values init produced.
 */
package eltavan.riskEngine.ppe.model;

import java.util.Iterator;

import org.apache.log4j.Logger;

public class InfoAssetClass {
	private static final Logger logger= Logger.getLogger(InfoAssetClass.class);
	
	/**
	 * Matched case-insensitively against each item code; when null, every lookup is skipped and
	 * all weights stay 0.
	 */
	private String codiceAC;
	/**
	 * Each constructor sets exactly one of these four request fields; the other three stay null
	 * unless set later through their setters.
	 */
	private Richiesta51 richiesta51;
	private Richiesta54 richiesta54;
	private Richiesta43 richiesta43;
	private Richiesta42 richiesta42;
	private InfoMappaturaPTF infoMappaturaPtfModello;
	private InfoMappaturaPTF infoMappaturaPtfOld;
	private InfoMappaturaPTF infoMappaturaPtfMantengo;
	/**
	 * The presence flags become true only when a matching item has a weight above 0, so a
	 * zero-weight entry counts as absent.
	 */
	private boolean assetClassInMantengo = false;
	private double percMantengoAC = 0;
	private boolean assetClassInPtfModello = false;
	private double percPtfModelloAC = 0;
	private boolean assetClassInPtfOld = false;
	private double percPtfOldAC = 0; //TODO ci serve???
	/**
	 * Stays 0 unless the class is in the model portfolio; it is never negative, because it is
	 * clamped with Math.max.
	 */
	private double spazioLiberoAC = 0;
	/**
	 * These three values are not computed in this class; they are read as the excess and
	 * denominator terms of the adherence weight.
	 */
	private double eccessoTotaleAC = 0;	
	private double spazioLiberoACinMantengoNonInEccesso = 0;
	private double spazioLiberoACnonInMantengoInPtfModello = 0;
	
	/**
	 * Result of determinaPesoMigliorativaAderenza; it keeps its previous value when that method
	 * hits a zero denominator.
	 */
	private double pesoMigliorativaAderenza = 0;		

	/**
	 * The mappings are stored as given and nothing is computed until initInfoAssetClass is called.
	 */
	public InfoAssetClass(Richiesta51 richiesta51, String codiceAC, InfoMappaturaPTF infoMappaturaPtfModello,
			InfoMappaturaPTF infoMappaturaPtfOld, InfoMappaturaPTF infoMappaturaPtfMantengo) {
		this.setRichiesta51(richiesta51);
		this.setCodiceAC(codiceAC);
		this.infoMappaturaPtfModello = infoMappaturaPtfModello;
		this.infoMappaturaPtfOld = infoMappaturaPtfOld;
		this.infoMappaturaPtfMantengo = infoMappaturaPtfMantengo;		 
	}
	
	public InfoAssetClass(Richiesta54 richiesta54, String codiceAC, InfoMappaturaPTF infoMappaturaPtfModello,
			InfoMappaturaPTF infoMappaturaPtfOld, InfoMappaturaPTF infoMappaturaPtfMantengo) {
		this.setRichiesta54(richiesta54);
		this.setCodiceAC(codiceAC);
		this.infoMappaturaPtfModello = infoMappaturaPtfModello;
		this.infoMappaturaPtfOld = infoMappaturaPtfOld;
		this.infoMappaturaPtfMantengo = infoMappaturaPtfMantengo;		 
	}
	
	public InfoAssetClass(Richiesta43 richiesta43, String codiceAC, InfoMappaturaPTF infoMappaturaPtfModello,
			InfoMappaturaPTF infoMappaturaPtfOld, InfoMappaturaPTF infoMappaturaPtfMantengo) {
		this.setRichiesta43(richiesta43);
		this.setCodiceAC(codiceAC);
		this.infoMappaturaPtfModello = infoMappaturaPtfModello;
		this.infoMappaturaPtfOld = infoMappaturaPtfOld;
		this.infoMappaturaPtfMantengo = infoMappaturaPtfMantengo;		 
	}
	
	public InfoAssetClass(Richiesta42 richiesta42, String codiceAC, InfoMappaturaPTF infoMappaturaPtfModello,
			InfoMappaturaPTF infoMappaturaPtfOld, InfoMappaturaPTF infoMappaturaPtfMantengo) {
		this.setRichiesta42(richiesta42);
		this.setCodiceAC(codiceAC);
		this.infoMappaturaPtfModello = infoMappaturaPtfModello;
		this.infoMappaturaPtfOld = infoMappaturaPtfOld;
		this.infoMappaturaPtfMantengo = infoMappaturaPtfMantengo;		 
	}
	
	
	
	/**
	 * determinaSpazioLiberoAC reads the flags and weights set by the mantengo and model scans, so
	 * it must run after them. Repeated calls never reset a flag to false.
	 */
	public void initInfoAssetClass() {		
	this.determinaPercMantengoAC();
		this.determinaPercPtfModelloAC();
		this.determinaPercPtfOldAC();
		this.determinaSpazioLiberoAC();		
	}
	
	/**
	 * Five cases. Case one is not in mantengo but in the model: weight 0.30, excess 0.10, sums
	 * 0.20+0.30 give 0.30-0.10*(0.30/0.5)=0.24, clamped at 0. Case two is in both with free space:
	 * model 0.40, mantengo 0.25, same excess and sums, gives 0.40-0.10*(0.15/0.5)=0.37. Case three
	 * is in both with no free space, which yields the mantengo weight. Case four is in neither,
	 * which yields 0. Case five is only in mantengo, which also yields the mantengo weight.
	 */
	public void determinaPesoMigliorativaAderenza() {
		
		if ( !this.isAssetClassInMantengo() &&
			this.isAssetClassInPtfModello() ) {			
			//TODO  c'è qualcosa da fare?			
			
			//pesoMigliorativaAderenza =  percPtfModelloAC - eccessoTotaleAC * (percPtfModelloAC / (sommatoria spaziLiberi AC non in mantengo in PtfModello + sommatoria spaziLiberi AC in mantengo non in eccesso))
			if (getSpazioLiberoACnonInMantengoInPtfModello() + getSpazioLiberoACinMantengoNonInEccesso()>0) {
				// Runs only when the summed free space is positive, avoiding a division by zero;
				// otherwise the weight is left unchanged.
				this.setPesoMigliorativaAderenza(Math.max(0., getPercPtfModelloAC() - getEccessoTotaleAC() *  (getPercPtfModelloAC() / (getSpazioLiberoACnonInMantengoInPtfModello() + getSpazioLiberoACinMantengoNonInEccesso()))));
			}
			
		}
		
		// pesoMigliorativaAderenza = percPtfModelloAC - eccessoTotaleAC * ((percPtfModelloAC-percMantengoAC) / (somma degli spazi liberi della AC in mantengo non in eccesso + sommatoria spaziLiberi AC non in mantengo in PtfModello))
		else if ( this.isAssetClassInMantengo() && this.isAssetClassInPtfModello() &&
				this.getSpazioLiberoAC()>0) {
			
			// Only the part of the model weight beyond the mantengo weight is scaled down by the
			// excess, while the whole model weight is the starting point.
			if (getSpazioLiberoACnonInMantengoInPtfModello() + getSpazioLiberoACinMantengoNonInEccesso()>0) 
				this.setPesoMigliorativaAderenza(Math.max(0., getPercPtfModelloAC() - getEccessoTotaleAC() * ((getPercPtfModelloAC()-getPercMantengoAC()) / (getSpazioLiberoACnonInMantengoInPtfModello() + getSpazioLiberoACinMantengoNonInEccesso()))));			
			
		}
		
		// pesoMigliorativaAderenza =  percMantengoAC
		else if ( this.isAssetClassInMantengo() && this.isAssetClassInPtfModello() && 
				this.getSpazioLiberoAC()==0) {			 
			// Free space is 0 here because mantengo already meets or exceeds the model weight, so
			// the mantengo weight is kept as is.
			this.setPesoMigliorativaAderenza(getPercMantengoAC());
		}
		else if (!this.isAssetClassInMantengo() && 
				!this.isAssetClassInPtfModello()) {
			
			// Before initInfoAssetClass runs, both flags are false, so this branch applies and
			// gives 0.
			this.setPesoMigliorativaAderenza(0);
		}
		
		else if (this.isAssetClassInMantengo()) {
			
			// The model flag is false here, so the class is held only in mantengo and keeps that
			// weight.
			this.setPesoMigliorativaAderenza(getPercMantengoAC());
		}
		
	}
	

	/**
	 * Any null link in the chain leaves the flag false and the weight 0.
	 */
	private void determinaPercMantengoAC() {
		if (codiceAC!=null && infoMappaturaPtfMantengo!= null && infoMappaturaPtfMantengo.getMappatura()!=null && infoMappaturaPtfMantengo.getMappatura().getAssetAllocationItems()!=null){
			Iterator<AssetAllocationItem> iter = infoMappaturaPtfMantengo.getMappatura().getAssetAllocationItems().iterator();
			while(iter.hasNext()){
				AssetAllocationItem assetAllocationItem = iter.next();
				double pesoAC = assetAllocationItem.getPeso();
				// Every item is scanned without breaking, so if several positive items share the
				// code, the last one's weight wins.
				if ( codiceAC.equalsIgnoreCase(assetAllocationItem.getCodice()) && pesoAC>0) {
					this.setAssetClassInMantengo(true);
					this.setPercMantengoAC(pesoAC);
				}
			}
		}
	}

	/**
	 * Scans the model mapping in the same way: null-guarded, case-insensitive, positive weights
	 * only, last match wins.
	 */
	private void determinaPercPtfModelloAC() {
		if (codiceAC!=null && infoMappaturaPtfModello!= null && infoMappaturaPtfModello.getMappatura()!=null && infoMappaturaPtfModello.getMappatura().getAssetAllocationItems()!=null){
			Iterator<AssetAllocationItem> iter = infoMappaturaPtfModello.getMappatura().getAssetAllocationItems().iterator();
			while(iter.hasNext()){
				AssetAllocationItem assetAllocationItem = iter.next();
				double pesoAC = assetAllocationItem.getPeso();
				if ( codiceAC.equalsIgnoreCase(assetAllocationItem.getCodice()) && pesoAC>0 ) {
					this.setAssetClassInPtfModello(true);
					this.setPercPtfModelloAC(pesoAC);
				}
			}
		}
	}
	
	/**
	 * Scans the old mapping with the same rules; its weight feeds none of the other calculations
	 * in this class.
	 */
	private void determinaPercPtfOldAC() {
		if (codiceAC!=null && infoMappaturaPtfOld!= null && infoMappaturaPtfOld.getMappatura()!=null && infoMappaturaPtfOld.getMappatura().getAssetAllocationItems()!=null){
			Iterator<AssetAllocationItem> iter = infoMappaturaPtfOld.getMappatura().getAssetAllocationItems().iterator();
			while(iter.hasNext()){
				AssetAllocationItem assetAllocationItem = iter.next();
				double pesoAC = assetAllocationItem.getPeso();
				if ( codiceAC.equalsIgnoreCase(assetAllocationItem.getCodice()) && pesoAC>0) {
					this.setAssetClassInPtfOld(true);
					this.setPercPtfOldAC(pesoAC);
				}
			}
		}
	}
		
	/**
	 * In both: model 0.40 and mantengo 0.25 give 0.15, while model 0.20 and mantengo 0.25 give 0.
	 * When the class is absent from the model, no branch runs and the value stays at its default
	 * or earlier value.
	 */
	private void determinaSpazioLiberoAC() {
		//se ACi è contenuta in Mantengo: spazioLiberoAC_i = max(0,percPtfModelloAC - percMantengoAC)
		//altrimenti:  spazioLiberoAC_i = max(0,percPtfModelloAC)

		if ( this.isAssetClassInMantengo() && this.isAssetClassInPtfModello()) { 			
			this.setSpazioLiberoAC(Math.max(0,getPercPtfModelloAC()-getPercMantengoAC()));
		}
		else if (!this.isAssetClassInMantengo() && this.isAssetClassInPtfModello()) {					
			// The flag guarantees a weight above 0, so the clamp leaves the model weight
			// unchanged.
			this.setSpazioLiberoAC(Math.max(0,getPercPtfModelloAC()));
		}
		
	}


	public void setInfoMappaturaPtfModello(
			InfoMappaturaPTF infoMappaturaPtfModello) {
		this.infoMappaturaPtfModello = infoMappaturaPtfModello;
	}


	public InfoMappaturaPTF getInfoMappaturaPtfModello() {
		return infoMappaturaPtfModello;
	}


	public void setInfoMappaturaPtfOld(InfoMappaturaPTF infoMappaturaPtfOld) {
		this.infoMappaturaPtfOld = infoMappaturaPtfOld;
	}


	public InfoMappaturaPTF getInfoMappaturaPtfOld() {
		return infoMappaturaPtfOld;
	}


	public void setInfoMappaturaPtfMantengo(InfoMappaturaPTF infoMappaturaPtfMantengo) {
		this.infoMappaturaPtfMantengo = infoMappaturaPtfMantengo;
	}


	public InfoMappaturaPTF getInfoMappaturaPtfMantengo() {
		return infoMappaturaPtfMantengo;
	}


	public void setRichiesta51(Richiesta51 richiesta51) {
		this.richiesta51 = richiesta51;
	}


	public Richiesta51 getRichiesta51() {
		return richiesta51;
	}


	public void setCodiceAC(String codiceAC) {
		this.codiceAC = codiceAC;
	}


	public String getCodiceAC() {
		return codiceAC;
	}


	public void setAssetClassInMantengo(boolean assetClassInMantengo) {
		this.assetClassInMantengo = assetClassInMantengo;
	}


	public boolean isAssetClassInMantengo() {
		return assetClassInMantengo;
	}


	public void setPercMantengoAC(double percMantengoAC) {
		this.percMantengoAC = percMantengoAC;
	}


	public double getPercMantengoAC() {
		return percMantengoAC;
	}


	public void setPercPtfModelloAC(double percPtfModelloAC) {
		this.percPtfModelloAC = percPtfModelloAC;
	}


	public double getPercPtfModelloAC() {
		return percPtfModelloAC;
	}


	public void setAssetClassInPtfModello(boolean assetClassInPtfModello) {
		this.assetClassInPtfModello = assetClassInPtfModello;
	}


	public boolean isAssetClassInPtfModello() {
		return assetClassInPtfModello;
	}


	public void setAssetClassInPtfOld(boolean assetClassInPtfOld) {
		this.assetClassInPtfOld = assetClassInPtfOld;
	}


	public boolean isAssetClassInPtfOld() {
		return assetClassInPtfOld;
	}


	public void setPercPtfOldAC(double percPtfOldAC) {
		this.percPtfOldAC = percPtfOldAC;
	}


	public double getPercPtfOldAC() {
		return percPtfOldAC;
	}


	public void setSpazioLiberoAC(double spazioLiberoAC) {		
		this.spazioLiberoAC = spazioLiberoAC;
	}


	public double getSpazioLiberoAC() {
		return spazioLiberoAC;
	}


	/**
	 * Read as a multiplier in the adherence weight; the default 0 leaves the model weight
	 * unreduced in the first two cases.
	 */
	public void setEccessoTotaleAC(double eccessoTotaleAC) {
		this.eccessoTotaleAC = eccessoTotaleAC;
	}


	public double getEccessoTotaleAC() {
		return eccessoTotaleAC;
	}

	/**
	 * One of the two terms summed into the denominator of the adherence weight; it must be set
	 * before determinaPesoMigliorativaAderenza.
	 */
	public void setSpazioLiberoACinMantengoNonInEccesso(
			double spazioLiberoACinMantengoNonInEccesso) {
		this.spazioLiberoACinMantengoNonInEccesso = spazioLiberoACinMantengoNonInEccesso;
	}

	public double getSpazioLiberoACinMantengoNonInEccesso() {
		return spazioLiberoACinMantengoNonInEccesso;
	}

	/**
	 * The other denominator term; when both terms are 0, the first two cases skip the assignment.
	 */
	public void setSpazioLiberoACnonInMantengoInPtfModello(
			double spazioLiberoACnonInMantengoInPtfModello) {
		this.spazioLiberoACnonInMantengoInPtfModello = spazioLiberoACnonInMantengoInPtfModello;
	}


	public double getSpazioLiberoACnonInMantengoInPtfModello() {
		return spazioLiberoACnonInMantengoInPtfModello;
	}


	/**
	 * Also written by determinaPesoMigliorativaAderenza, so a value set here is overwritten unless
	 * that method finds a zero denominator.
	 */
	public void setPesoMigliorativaAderenza(double pesoMigliorativaAderenza) {
		this.pesoMigliorativaAderenza = pesoMigliorativaAderenza;
	}


	public double getPesoMigliorativaAderenza() {
		return pesoMigliorativaAderenza;
	}


	public void setRichiesta54(Richiesta54 richiesta54) {
		this.richiesta54 = richiesta54;
	}


	public Richiesta54 getRichiesta54() {
		return richiesta54;
	}


	public void setRichiesta43(Richiesta43 richiesta43) {
		this.richiesta43 = richiesta43;
	}


	public Richiesta43 getRichiesta43() {
		return richiesta43;
	}
	
	
	
	public Richiesta42 getRichiesta42() {
		return richiesta42;
	}


	/**
	 * Called only by the Richiesta42 constructor within this class; the stored request takes no
	 * part in any calculation here.
	 */
	public void setRichiesta42(Richiesta42 richiesta42) {
		this.richiesta42 = richiesta42;
	}

}
