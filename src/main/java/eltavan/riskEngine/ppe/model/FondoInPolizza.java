/*
 * Holds a codiceFondo and a double percentualeFondoInPolizza with plain getters and setters;
 * nothing checks the percentage's range or scale, and it defaults to 0.0 until set.
 */
package eltavan.riskEngine.ppe.model;

public class FondoInPolizza {

	private String codiceFondo;
	private double percentualeFondoInPolizza;
	
	public void setCodiceFondo(String codiceFondo) {
		this.codiceFondo = codiceFondo;
	}
	public String getCodiceFondo() {
		return codiceFondo;
	}
	public void setPercentualeFondoInPolizza(double percentualeFondoInPolizza) {
		this.percentualeFondoInPolizza = percentualeFondoInPolizza;
	}
	public double getPercentualeFondoInPolizza() {
		return percentualeFondoInPolizza;
	}

}
