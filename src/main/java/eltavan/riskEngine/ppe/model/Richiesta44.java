/*
 * Extends the code "42" request with a model portfolio, target portfolios, needs mappings and a
 * tevQuadro figure, and reports code "44" while inheriting the parent's reader, writer and
 * supplier. The effective strategy that ExtraInfoRichiesta2I requires is not stored: the getter
 * returns null and the setter ignores its argument.
 */
package eltavan.riskEngine.ppe.model;

import java.util.List;

import org.apache.log4j.Logger;

public class Richiesta44 extends Richiesta42 implements ExtraInfoRichiesta2I {
	private static final Logger logger = Logger.getLogger(Richiesta44.class);
	
	public static final String COD = "44";

	/**
	 * Both mappings stay null until set, while the model and target portfolios start as empty
	 * objects.
	 */
	private List<AssetAllocationItem> mappaturaBisogni = null;

	private List<AssetAllocationItem> mappaturaPtfModelloBisogni = null;

	private PortafoglioModelloPPE ptfModello = new PortafoglioModelloPPE();

	private PortafoglioTarget ptfTarget = new PortafoglioTarget();

	private PortafoglioTarget ptfTargetBisogni = new PortafoglioTarget();

	/**
	 * Primitive, so it reads 0.0 until set, and an unset value cannot be told apart from a zero
	 * result.
	 */
	private double tevQuadro;

	@Override
	public void setStrategiaEffettiva(Strategia strategia) {
	}

	@Override
	public Strategia getStrategiaEffettiva() {
		return null;
	}

	@Override
	public String getCod() {
		return COD;
	}

	public List<AssetAllocationItem> getMappaturaBisogni() {
		return mappaturaBisogni;
	}

	public void setMappaturaBisogni(List<AssetAllocationItem> mappaturaBisogni) {
		this.mappaturaBisogni = mappaturaBisogni;
	}

	public PortafoglioTarget getPtfTargetBisogni() {
		return ptfTargetBisogni;
	}

	public void setPtfTargetBisogni(PortafoglioTarget ptfTargetBisogni) {
		this.ptfTargetBisogni = ptfTargetBisogni;
	}

	@Override
	public PortafoglioModelloPPE getPtfModello() {
		return ptfModello;
	}

	@Override
	public void setPtfModello(PortafoglioModelloPPE ptfModello) {
		this.ptfModello = ptfModello;
	}

	@Override
	public PortafoglioTarget getPtfTarget() {
		return ptfTarget;
	}

	public void setPtfTarget(PortafoglioTarget ptfTarget) {
		this.ptfTarget = ptfTarget;
	}

	public List<AssetAllocationItem> getMappaturaPtfModelloBisogni() {
		return mappaturaPtfModelloBisogni;
	}

	public void setMappaturaPtfModelloBisogni(List<AssetAllocationItem> mappaturaPtfModelloBisogni) {
		this.mappaturaPtfModelloBisogni = mappaturaPtfModelloBisogni;
	}

	public double getTevQuadro() {
		return tevQuadro;
	}

	public void setTevQuadro(double tevQuadro) {
		this.tevQuadro = tevQuadro;
	}


}
