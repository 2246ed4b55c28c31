/*
 * Holds a security code and a list of code/value attributes describing that security. toString
 * returns just the code, which is null until setCodiceTitolo is called.
 */
package eltavan.riskEngine.ppe.model;

import java.util.ArrayList;
import java.util.List;

public class TitoloPosizioniCritiche {

	private String codiceTitolo;
	private List<Attributo> listaAttributi = new ArrayList<Attributo>();
	
	/**
	 * A non-static inner class, so each Attributo must be created through an enclosing instance,
	 * as in outer.new Attributo(code, value).
	 */
	public class Attributo {
		private String codiceAttributo;
		private String valoreAttributo;
		
		public Attributo(String codiceAttributo, String valoreAttributo) {
			setCodiceAttributo(codiceAttributo);
			setValoreAttributo(valoreAttributo);
		}

		public void setCodiceAttributo(String codiceAttributo) {
			this.codiceAttributo = codiceAttributo;
		}

		public String getCodiceAttributo() {
			return codiceAttributo;
		}

		public void setValoreAttributo(String valoreAttributo) {
			this.valoreAttributo = valoreAttributo;
		}

		public String getValoreAttributo() {
			return valoreAttributo;
		}
		
	}
	
	@Override
	public String toString(){
		return this.codiceTitolo;
	}
	
	public void setCodiceTitolo(String codiceTitolo) {
		this.codiceTitolo = codiceTitolo;
	}

	public String getCodiceTitolo() {
		return codiceTitolo;
	}

	/**
	 * Replaces the list reference, including with null. The getter returns the live list, so a
	 * caller's additions change this object.
	 */
	public void setListaAttributi(List<Attributo> listaAttributi) {
		this.listaAttributi = listaAttributi;
	}

	public List<Attributo> getListaAttributi() {
		return listaAttributi;
	}
}
