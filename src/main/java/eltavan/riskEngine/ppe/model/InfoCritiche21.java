/*
 * Works out keep or sell defaults from the balance and from catalogue parameters (pc) looked up by
 * the balance's catalogue code. It does not use the base liquidity-class and PAC rules. The base
 * initTitoloIlliquido still supplies the illiquid flag, and the expiry step does nothing. When no
 * catalogue parameters are found, every flag keeps its default and the title stays sell.
 */
package eltavan.riskEngine.ppe.model;

import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.ppe.gestori.GestorePortafogliBisogno21;
import it.eltavan.utility.engines.EngineDateUtils;

import java.util.Date;

import eltavan.riskEngine.suitabilityEngine.model.InfoAggiuntivaSE;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo21;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD21;

public class InfoCritiche21 extends InfoCritiche {

	private static final String IS_GARANZIA = "IS_GARANZIA";
	private static final String IS_PARTITAVINCOLATA = "IS_PARTITAVINCOLATA";

	private ParametriCatalogo21 pc = null;

	private boolean titoloGp = false;
	private boolean titoloPac = false;
	private boolean titoloInGaranzia = false;
	private boolean titoloPartitaVincolata = false;
	private boolean titoloDaRiassorbire = false;
	private boolean titoloFuoriPerimetro = false;
	private boolean titoloMLR = false;

	public InfoCritiche21() {

	}

	/**
	 * Calls the no-argument super constructor, so initInfoCritiche runs once here, after pc is
	 * set. saldo must be non-null because its catalogue code is read.
	 */
	public InfoCritiche21(RichiestaPPE richiesta, ParametriProdotto pp, SaldoSuitability saldo) {
		super();
		super.setRichiesta(richiesta);
		super.setPp(pp);
		super.setSaldo(saldo);
		pc = (ParametriCatalogo21) GestoreSuitability.getInstance().getParametroCatalogo(saldo.getCodiceCatalogo());
		initInfoCritiche();
	}

	@Override
	protected void initInfoCritiche() {
		initTitoloInBlackList();
		initTitoloInWhiteList();
		initTitoloIlliquido();
		initDataScadenza();
		initMantieniDefault();
	}

	@Override
	protected void initDataScadenza() {

	}

	@Override
	protected void initMantieniDefault() {
		if (pc != null) {
			// True while the TMD exceeds the elapsed time, which is the difference of the two int
			// dates divided by 365. For example, tmd 3.0 minus 1.5 elapsed gives 1.5, which is
			// true. Tmd 1.0 minus 2.0 gives max 0, which is false.
			double tmd = new CalcolatoreTMD21().calcolaTMD(super.getSaldo(), super.getRichiesta().getParametriMifid().getServizio());
			double tempoPassato = (EngineDateUtils.dateToInt(new Date()) - super.getSaldo().getDataInizio()) / 365d;
			titoloDaRiassorbire = Math.max(0, (tmd - tempoPassato)) != 0;
			// The first property that parses as true ends the loop, so later properties are never
			// read. Any value other than true gives false, and an exception such as a null value
			// also gives false.
			for (InfoAggiuntivaSE i : super.getSaldo().getProperties()) {
				if (IS_GARANZIA.equals(i.getKey())) {
					try {
						titoloInGaranzia = Boolean.parseBoolean(i.getValue().toLowerCase());
						if (titoloInGaranzia) break;
					} catch (Exception e) {
						titoloInGaranzia = false;
					}
				} else if (IS_PARTITAVINCOLATA.equals(i.getKey())) {
					try {
						titoloPartitaVincolata = Boolean.parseBoolean(i.getValue().toLowerCase());
						if (titoloPartitaVincolata) break;
					} catch (Exception e) {
						titoloPartitaVincolata = false;
					}
				}
			}
			titoloGp = pc.isFamigliaGP();
			titoloMLR = pc.isMlr();
			titoloPac = super.getSaldo().isPac();
			titoloFuoriPerimetro = !GestorePortafogliBisogno21.isInPerimetroBisogni(super.getSaldo());
			// Any single reason keeps the title.
			titoloMantieniDefault = titoloDaRiassorbire || titoloPac || titoloGp || titoloInGaranzia || titoloPartitaVincolata || titoloFuoriPerimetro || isTitoloIlliquido() || titoloMLR;
			titoloVendiDefault = !titoloMantieniDefault;
		}
	}

	public boolean isTitoloGp() {
		return titoloGp;
	}

	public void setTitoloGp(boolean titoloGp) {
		this.titoloGp = titoloGp;
	}

	public boolean isTitoloPac() {
		return titoloPac;
	}

	public void setTitoloPac(boolean titoloPac) {
		this.titoloPac = titoloPac;
	}

	public boolean isTitoloInGaranzia() {
		return titoloInGaranzia;
	}

	public void setTitoloInGaranzia(boolean titoloInGaranzia) {
		this.titoloInGaranzia = titoloInGaranzia;
	}

	public boolean isTitoloPartitaVincolata() {
		return titoloPartitaVincolata;
	}

	public void setTitoloPartitaVincolata(boolean titoloPartitaVincolata) {
		this.titoloPartitaVincolata = titoloPartitaVincolata;
	}

	public boolean isTitoloDaRiassorbire() {
		return titoloDaRiassorbire;
	}

	public void setTitoloDaRiassorbire(boolean titoloDaRiassorbire) {
		this.titoloDaRiassorbire = titoloDaRiassorbire;
	}

	public boolean isTitoloFuoriPerimetro() {
		return titoloFuoriPerimetro;
	}

	public void setTitoloFuoriPerimetro(boolean titoloFuoriPerimetro) {
		this.titoloFuoriPerimetro = titoloFuoriPerimetro;
	}

	public boolean isTitoloMLR() {
		return titoloMLR;
	}

	public void setTitoloMLR(boolean titoloMLR) {
		this.titoloMLR = titoloMLR;
	}

}
