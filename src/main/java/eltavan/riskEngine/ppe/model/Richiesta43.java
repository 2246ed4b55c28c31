/*
 * Extends the code "42" request with the data of an adherence and needs check: two more
 * portfolios, a model portfolio and ptfModelloMigliorativo, target portfolios, asset-allocation
 * and needs mappings, constraints, and the outcomes and thresholds of each check. It inherits the
 * parent's reader, writer and supplier and changes only the code it reports. The effective
 * strategy that ExtraInfoRichiesta2I requires is not stored.
 */
package eltavan.riskEngine.ppe.model;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import eltavan.riskEngine.isr.model.PtfIsr;

public class Richiesta43 extends Richiesta42 implements ExtraInfoRichiesta2I {
	
	public static final String COD = "43";
	
	public static final String TIPOADERENZA_ADERENZA_BISOGNI = "1R";
	public static final String TIPOADERENZA_ADERENZA = "1P";
	
	public static final String TIPOADERENZA_ADERENZA_2ND_BEST_RETAIL = "2R";
	public static final String TIPOADERENZA_ADERENZA_2ND_BEST_PRIVATE = "2P";
	
	/**
	 * Primitive, so it reads 0 until set, while the two Integer outcomes below stay null until set
	 * and let callers tell an unset check from outcome 0.
	 */
	private int esitoControlloAderenza;
	private Integer esitoControlloAderenzaPtfModello;
	private Integer esitoControlloAderenzaMigliorativa;
	
	/**
	 * Also primitive, so an unset needs check reads 0.
	 */
	private int esitoControlloBisogni;

	private PtfIsr portafoglio3 = new PtfIsr();

	private PtfIsr portafoglio4 = new PtfIsr();

	/**
	 * A set, so a code added twice is stored once; it starts empty, not null.
	 */
	private Set<String> bisogniDaNonConsiderareSet = new HashSet<String>();

	private FasciaAderenza fasciaAderenza;
	private Double aderenzaMigliorativa;
	private String algoritmo;
	private Double sogliaAderenza;
	private Double sogliaAderenzaMigliorativa;

	/**
	 * The targets and model portfolios start as empty objects, so their getters return non-null
	 * values until a setter passes null.
	 */
	private PortafoglioTarget ptfTarget = new PortafoglioTarget();
	private PortafoglioTarget ptfTargetBisogni = new PortafoglioTarget();

	private PortafoglioModelloPPE ptfModello = new PortafoglioModelloPPE();

	private PortafoglioModelloPPE ptfModelloMigliorativo = new PortafoglioModelloPPE();

	/**
	 * Unlike the other collections, these mappings start as null, so readers must check for null
	 * before iterating until a setter fills them.
	 */
	private List<AssetAllocationItem> mappaturaAA = null;

	private List<AssetAllocationItem> mappaturaBisogni = null;
	
	/**
	 * Shadows the parent's flagBisogni field; the overriding accessors below read and write only
	 * this copy, so the parent's field stays null on a Richiesta43.
	 */
	private String flagBisogni;
	
	private List<Vincolo> vincoli = new ArrayList<Vincolo>();
	
	/**
	 * Boxed like aderenzaMigliorativa and the thresholds, so null marks a value that was never
	 * computed.
	 */
	private Double allineamentoBisogni;
	
	public static final String ESITO_ADERENZA_E_BISOGNI = "ADBS";
	public static final String ESITO_SOLO_ADERENZA = "AD";
	public static final String ESITO_SOLO_BISOGNI = "BS";
	public static final String MAPPATURA = "M";

	public PtfIsr getPortafoglio3() {
		return portafoglio3;
	}

	public void setPortafoglio3(PtfIsr portafoglio3) {
		this.portafoglio3 = portafoglio3;
	}

	public PtfIsr getPortafoglio4() {
		return portafoglio4;
	}

	public void setPortafoglio4(PtfIsr portafoglio4) {
		this.portafoglio4 = portafoglio4;
	}

	public List<AssetAllocationItem> getMappaturaAA() {
		return mappaturaAA;
	}

	public void setMappaturaAA(List<AssetAllocationItem> mappaturaAA) {
		this.mappaturaAA = mappaturaAA;
	}

	public List<AssetAllocationItem> getMappaturaBisogni() {
		return mappaturaBisogni;
	}

	public void setMappaturaBisogni(List<AssetAllocationItem> mappaturaBisogni) {
		this.mappaturaBisogni = mappaturaBisogni;
	}

	@Override
	public String getCod() {
		return COD;
	}
	
	/**
	 * Always returns null, and the setter below discards its argument, so no strategy is kept on
	 * this request type.
	 */
	@Override
	public Strategia getStrategiaEffettiva() {
		return null;
	}

	@Override
	public void setStrategiaEffettiva(Strategia strategia) {
	}
	
	public void setPtfTarget(PortafoglioTarget ptfTarget) {
		this.ptfTarget = ptfTarget;
	}

	@Override
	public PortafoglioTarget getPtfTarget() {
		return ptfTarget;
	}

	public void setPtfTargetBisogni(PortafoglioTarget ptfTargetBisogni) {
		this.ptfTargetBisogni = ptfTargetBisogni;
	}

	public PortafoglioTarget getPtfTargetBisogni() {
		return ptfTargetBisogni;
	}

	@Override
	public PortafoglioModelloPPE getPtfModello() {
		return ptfModello;
	}

	@Override
	public void setPtfModello(PortafoglioModelloPPE ptfModello) {
		this.ptfModello = ptfModello;
	}

	/**
	 * Overrides the parent accessors, so even code holding a Richiesta42 reference reaches this
	 * class's own field.
	 */
	@Override
	public void setFlagBisogni(String flagBisogni) {
		this.flagBisogni = flagBisogni;
	}

	@Override
	public String getFlagBisogni() {
		return flagBisogni;
	}

	public void setPtfModelloMigliorativo(PortafoglioModelloPPE ptfModelloMigliorativo) {
		this.ptfModelloMigliorativo = ptfModelloMigliorativo;
	}

	public PortafoglioModelloPPE getPtfModelloMigliorativo() {
		return ptfModelloMigliorativo;
	}

	public void setEsitoControlloAderenza(int esitoControlloAderenza) {
		this.esitoControlloAderenza = esitoControlloAderenza;
	}

	public int getEsitoControlloAderenza() {
		return esitoControlloAderenza;
	}

	/**
	 * Stores the given set itself; a null argument replaces the empty default, and the getter then
	 * returns null.
	 */
	public void setBisogniDaNonConsiderareSet(Set<String> bisogniDaNonConsiderareSet) {
		this.bisogniDaNonConsiderareSet = bisogniDaNonConsiderareSet;
	}

	public Set<String> getBisogniDaNonConsiderareSet() {
		return bisogniDaNonConsiderareSet;
	}

	public int getEsitoControlloBisogni() {
		return esitoControlloBisogni;
	}

	public void setEsitoControlloBisogni(int esitoControlloBisogni) {
		this.esitoControlloBisogni = esitoControlloBisogni;
	}

	public FasciaAderenza getFasciaAderenza() {
		return fasciaAderenza;
	}

	public void setFasciaAderenza(FasciaAderenza fasciaAderenza) {
		this.fasciaAderenza = fasciaAderenza;
	}

	public Double getAderenzaMigliorativa() {
		return aderenzaMigliorativa;
	}

	public void setAderenzaMigliorativa(Double aderenzaMigliorativa) {
		this.aderenzaMigliorativa = aderenzaMigliorativa;
	}

	public String getAlgoritmo() {
		return algoritmo;
	}

	public void setAlgoritmo(String algoritmo) {
		this.algoritmo = algoritmo;
	}

	public Double getSogliaAderenza() {
		return sogliaAderenza;
	}

	public void setSogliaAderenza(Double sogliaAderenza) {
		this.sogliaAderenza = sogliaAderenza;
	}

	public Double getSogliaAderenzaMigliorativa() {
		return sogliaAderenzaMigliorativa;
	}

	public void setSogliaAderenzaMigliorativa(Double sogliaAderenzaMigliorativa) {
		this.sogliaAderenzaMigliorativa = sogliaAderenzaMigliorativa;
	}

	public Integer getEsitoControlloAderenzaPtfModello() {
		return esitoControlloAderenzaPtfModello;
	}

	public void setEsitoControlloAderenzaPtfModello(Integer esitoControlloAderenzaPtfModello) {
		this.esitoControlloAderenzaPtfModello = esitoControlloAderenzaPtfModello;
	}

	public Integer getEsitoControlloAderenzaMigliorativa() {
		return esitoControlloAderenzaMigliorativa;
	}

	public void setEsitoControlloAderenzaMigliorativa(Integer esitoControlloAderenzaMigliorativa) {
		this.esitoControlloAderenzaMigliorativa = esitoControlloAderenzaMigliorativa;
	}

	/**
	 * Returns the list itself, so a caller's additions change this request.
	 */
	public List<Vincolo> getVincoli() {
		return vincoli;
	}

	public void setVincoli(List<Vincolo> vincoli) {
		this.vincoli = vincoli;
	}

	public Double getAllineamentoBisogni() {
		return allineamentoBisogni;
	}

	public void setAllineamentoBisogni(Double allineamentoBisogni) {
		this.allineamentoBisogni = allineamentoBisogni;
	}
}
