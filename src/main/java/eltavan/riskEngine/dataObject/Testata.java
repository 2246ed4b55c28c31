package eltavan.riskEngine.dataObject;

/**
 * Testata di un messaggio: versione del tracciato, identificativo della chiamata (info2),
 * cliente chiamante e tipo di richiesta.
 */
public class Testata {

	private String versione;

	private String info2;

	private String cliente;

	private int tipoRichiesta;

	public String getVersione() {
		return versione;
	}

	public void setVersione(String versione) {
		this.versione = versione;
	}

	public String getInfo2() {
		return info2;
	}

	public void setInfo2(String info2) {
		this.info2 = info2;
	}

	public String getCliente() {
		return cliente;
	}

	public void setCliente(String cliente) {
		this.cliente = cliente;
	}

	public int getTipoRichiesta() {
		return tipoRichiesta;
	}

	public void setTipoRichiesta(int tipoRichiesta) {
		this.tipoRichiesta = tipoRichiesta;
	}
}
