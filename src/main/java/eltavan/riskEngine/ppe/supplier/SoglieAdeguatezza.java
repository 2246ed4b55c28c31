/*
 * Holds the thresholds for one control type and profile as (Integer level, Double value) pairs.
 * Pairs come in as strings through addSoglia and are read back by level. getLivello picks which
 * product level applies, and equals and hashCode match on profile and type, ignoring case.
 */
package eltavan.riskEngine.ppe.supplier;

import it.eltavan.paaengine.model.impl.ParametriProdotto;

import java.util.ArrayList;
import java.util.List;

public class SoglieAdeguatezza {

	private String tipoControllo;
	private String profilo;	
	private List<Object[]> soglie;
	
	public SoglieAdeguatezza(String tipoControllo, String profilo) {
		super();
		this.soglie = new ArrayList<Object[]>();
		this.tipoControllo = tipoControllo;
		this.profilo = profilo;
	}

	public String getTipoControllo() {
		return tipoControllo;
	}

	public void setTipoControllo(String tipoControllo) {
		this.tipoControllo = tipoControllo;
	}

	public String getProfilo() {
		return profilo;
	}

	public void setProfilo(String profilo) {
		this.profilo = profilo;
	}

	public List<Object[]> getSoglie() {
		return soglie;
	}

	public Double getSoglia(Integer livello){
		for (Object[] soglia : soglie){
			// Integer.equals matches only an Integer of the same value, so the first pair added
			// for a level wins; an unknown level gives null.
			if (soglia[0].equals(livello)){
				return (Double)soglia[1];
			}
		}
		return null;
	}
	
	public void addSoglia(String livello, String valore){
		// Both strings are parsed, so "3" and "0.5" store 3 and 0.5; non-numeric text throws
		// NumberFormatException.
		soglie.add(new Object[]{new Integer(livello), new Double(valore)});
	}
	
	public Integer getMaxLivello(){
		// Starts at -1, which is what comes back when no threshold has been added.
		int res = -1;
		for (Object[] soglia : soglie){
			res = Math.max(res, ((Integer)soglia[0]).intValue());
		}
		return res;
	}
	
	public Integer getLivello(ParametriProdotto pp){
		// Type R reads getMifidRischio, L reads getMifidLiquidita and OT reads getMifidTH, with
		// case ignored; any other type returns null.
		if ("R".equalsIgnoreCase(tipoControllo)){
			return pp.getMifidRischio();
		}
		else if ("L".equalsIgnoreCase(tipoControllo)){
			return pp.getMifidLiquidita();
		}
		else if ("OT".equalsIgnoreCase(tipoControllo)){
			return pp.getMifidTH();
		}
		return null;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((profilo == null) ? 0 : hashIgnoreCase(profilo));
		result = prime * result
				+ ((tipoControllo == null) ? 0 : hashIgnoreCase(tipoControllo));
		return result;
	}

	private static int hashIgnoreCase(String s) {
		int h = 0;
		for (int i = 0; i < s.length(); i++) {
			// Folding each char through upper and then lower case gives equal hashes to strings
			// that equalsIgnoreCase treats as equal, such as "Ab" and "aB".
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(s.charAt(i)));
		}
		return h;
	}

	@Override
	public boolean equals(Object obj) {		
		if (obj instanceof SoglieAdeguatezza){
			SoglieAdeguatezza s = (SoglieAdeguatezza)obj;
			return s.getProfilo().equalsIgnoreCase(profilo) &&
					s.getTipoControllo().equalsIgnoreCase(tipoControllo);
		}
		else {
			return false;
		}
		
	}

	
	
}
