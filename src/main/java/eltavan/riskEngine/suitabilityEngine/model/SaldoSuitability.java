package eltavan.riskEngine.suitabilityEngine.model;

import java.util.ArrayList;
import java.util.List;

import eltavan.riskEngine.isr.model.SaldoIsr;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;

/**
 * Una posizione di portafoglio come la vede il motore di suitability. Il codice completo unisce fino
 * a sette codici con il separatore dei parametri di suitability (GestoreSuitability.getSeparatore, "." se non
 * impostato: per esempio "fondo.polizza", "isin.isin.codice" o "banca;isin"); il codice del titolo per catalogo e
 * rischio e' il primo, o quello nella posizione posizioneCodiceTitolo dei parametri (il secondo in "banca;isin"),
 * gli altri restano disponibili come secondo...settimo codice. Un codice
 * semplice ha come secondo codice se stesso.
 */
public class SaldoSuitability extends SaldoIsr {

	/** Separatore predefinito dei codici di un codice composto. */
	public static final String SEPARATORE = ".";

	private String codiceCompleto;
	private String secondoCodice;
	private String terzoCodice;
	private String quartoCodice;
	private String quintoCodice;
	private String sestoCodice;
	private String settimoCodice;
	private String codiceTipoRapporto;
	private Double ctvOrig;
	private double quantita;
	private double valoreRichiesta;
	private double valorePv = 1d;
	private Integer illiquido;
	private Integer illiquidoInCatalogo;
	private Integer dataInizio;
	private Integer flagPAC;
	private Double vitaIlliquida;
	private double costoInCatalogo;
	private List<InfoAggiuntivaSE> properties = new ArrayList<InfoAggiuntivaSE>();

	public SaldoSuitability() {
		super();
	}

	/**
	 * Saldo completo: il titolo viene risolto dal codice e i valori derivati calcolati.
	 */
	public SaldoSuitability(String codice, double ctv, double quantita, double valoreRichiesta, Integer illiquido,
			Integer dataInizio) {
		this(codice, ctv, quantita, valoreRichiesta, illiquido, dataInizio, null);
	}

	/** Saldo senza valore richiesta: vale il controvalore. */
	public SaldoSuitability(String codice, double ctv, double quantita, Integer illiquido, Integer dataInizio,
			Integer flagPAC) {
		this(codice, ctv, quantita, ctv, illiquido, dataInizio, flagPAC);
	}

	public SaldoSuitability(String codice, double ctv, double quantita, double valoreRichiesta, Integer illiquido,
			Integer dataInizio, Integer flagPAC) {
		super();
		setCodice(codice);
		setCtv(ctv);
		this.quantita = quantita;
		this.valoreRichiesta = valoreRichiesta;
		this.illiquido = illiquido;
		this.dataInizio = dataInizio;
		this.flagPAC = flagPAC;
		trovaTitolo();
		calcolaValori();
	}

	/**
	 * Imposta il codice completo e lo scompone nei singoli codici.
	 */
	@Override
	public void setCodice(String codiceCompleto) {
		this.codiceCompleto = codiceCompleto;
		String[] c = codiceCompleto == null ? new String[] { null } : codiceCompleto.split("\\" + getSeparatore(), -1);
		super.setCodice(c[0]);
		this.secondoCodice = c.length > 1 ? c[1] : c[0];
		this.terzoCodice = c.length > 2 ? c[2] : null;
		this.quartoCodice = c.length > 3 ? c[3] : null;
		this.quintoCodice = c.length > 4 ? c[4] : null;
		this.sestoCodice = c.length > 5 ? c[5] : null;
		this.settimoCodice = c.length > 6 ? c[6] : null;
	}

	/** Il codice completo, ricomposto dai codici presenti. */
	public String getCodiceCompleto() {
		return codiceCompleto;
	}

	private void ricomponi() {
		String codice = getCodice();
		StringBuilder sb = new StringBuilder(codice == null ? "" : codice);
		String[] altri = { secondoCodice, terzoCodice, quartoCodice, quintoCodice, sestoCodice, settimoCodice };
		int ultimo = -1;
		for (int i = 0; i < altri.length; i++)
			if (altri[i] != null)
				ultimo = i;
		// un secondo codice uguale al primo e' implicito nel codice semplice
		if (ultimo == 0 && secondoCodice.equals(codice))
			ultimo = -1;
		for (int i = 0; i <= ultimo; i++)
			sb.append(getSeparatore()).append(altri[i] == null ? "" : altri[i]);
		codiceCompleto = sb.toString();
	}

	/** Il codice del titolo nel catalogo: quello nella posizione dei parametri di suitability (il primo se non impostata). */
	public String getCodiceCatalogo() {
		String[] c = { getCodice(), secondoCodice, terzoCodice, quartoCodice, quintoCodice, sestoCodice, settimoCodice };
		return c[GestoreSuitability.getInstance().getPosizioneCodiceTitolo() - 1];
	}

	/** Il codice con cui il titolo e' censito per i dati di rischio: quello del catalogo. */
	public String getCodiceRischio() {
		return getCodiceCatalogo();
	}

	/** Il codice usato per la mappatura in asset class: quello del catalogo. */
	public String getCodiceMappatura() {
		return getCodiceCatalogo();
	}

	/** L'entita' che aggrega il titolo (la polizza di un fondo in polizza), "" per un codice semplice. */
	public String getCodiceAggregante() {
		return isSaldoCodiceComposto() ? secondoCodice : "";
	}

	/** Il codice della procedura che gestisce la posizione (terzo codice). */
	public String getCodiceProcedura() {
		return terzoCodice;
	}

	/** Vero se il saldo ha il secondo codice (un codice semplice ha se stesso come secondo codice). */
	public boolean isSaldoPresenteDoppioCodice() {
		return secondoCodice != null;
	}

	/** Vero per un titolo in un'entita' aggregante: il secondo codice e' diverso dal primo. */
	public boolean isSaldoCodiceComposto() {
		return isSaldoPresenteDoppioCodice() && secondoCodice != null && !secondoCodice.equalsIgnoreCase(getCodice());
	}

	public String getSeparatore() {
		return GestoreSuitability.getInstance().getSeparatore();
	}

	/**
	 * Ricalcola i valori derivati: l'esposizione e' il controvalore, il valore richiesta vale il
	 * controvalore se non e' impostato, il prezzo unitario e' controvalore su valore richiesta.
	 */
	public void calcolaValori() {
		if (valoreRichiesta == 0d || Double.isNaN(valoreRichiesta))
			valoreRichiesta = getCtv();
		valorePv = (valoreRichiesta != 0d && !Double.isNaN(getCtv())) ? getCtv() / valoreRichiesta : 1d;
		setValoreEsp(getCtv());
	}

	/** Vero per un piano di accumulo (flagPAC 1). */
	public boolean isPac() {
		return flagPAC != null && flagPAC.intValue() == 1;
	}

	/** Logica OMD del PAC: piano con rata massima indicata. */
	public boolean applicaLogicaOMD_Pac() {
		return isPac() && getPropertyAsDouble("maxRataPac") != null;
	}

	/** Logica OMD del PAC con primo versamento: piano con primo versamento indicato. */
	public boolean applicaLogicaOMD_PacPO() {
		return isPac() && getPropertyAsDouble("PRIMO_VERSAMENTO_PIANO") != null;
	}

	/** Il valore della proprieta' (chiave senza distinzione di maiuscole), o null. */
	public String getProperty(String key) {
		if (properties == null)
			return null;
		for (InfoAggiuntivaSE p : properties) {
			if (p.getKey() != null && p.getKey().equalsIgnoreCase(key))
				return p.getValue();
		}
		return null;
	}

	/** La proprieta' come numero, null se assente o non numerica. */
	public Double getPropertyAsDouble(String key) {
		String v = getProperty(key);
		try {
			return v == null || v.trim().isEmpty() ? null : Double.valueOf(v.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** La proprieta' come intero, null se assente o non intera. */
	public Integer getPropertyAsInteger(String key) {
		Double d = getPropertyAsDouble(key);
		return d == null ? null : Integer.valueOf(d.intValue());
	}

	/** Copia con la propria lista di proprieta'. */
	@Override
	public Object clone() {
		SaldoSuitability s = (SaldoSuitability) super.clone();
		if (properties != null) {
			s.properties = new ArrayList<InfoAggiuntivaSE>();
			for (InfoAggiuntivaSE p : properties)
				s.properties.add(new InfoAggiuntivaSE(p.getKey(), p.getValue()));
		}
		return s;
	}

	/** Imposta il valore della posizione (controvalore o peso). */
	public void setValore(double valore) {
		setCtv(valore);
	}

	public Double getCtvOrig() { return ctvOrig; }
	public void setCtvOrig(Double ctvOrig) { this.ctvOrig = ctvOrig; }
	public double getQuantita() { return quantita; }
	public void setQuantita(double quantita) { this.quantita = quantita; }
	public double getValoreRichiesta() { return valoreRichiesta; }
	public void setValoreRichiesta(double valoreRichiesta) { this.valoreRichiesta = valoreRichiesta; }
	public double getValorePv() { return valorePv; }

	/** L'esposizione usata per il rischio emittente. */
	public double getEspIsr() { return getEsposizione(); }

	public String getSecondoCodice() { return secondoCodice; }
	public void setSecondoCodice(String c) { secondoCodice = c; ricomponi(); }
	public String getTerzoCodice() { return terzoCodice; }
	public void setTerzoCodice(String c) { terzoCodice = c; ricomponi(); }
	public String getQuartoCodice() { return quartoCodice; }
	public void setQuartoCodice(String c) { quartoCodice = c; ricomponi(); }
	public String getQuintoCodice() { return quintoCodice; }
	public void setQuintoCodice(String c) { quintoCodice = c; ricomponi(); }
	public String getSestoCodice() { return sestoCodice == null ? "" : sestoCodice; }
	public void setSestoCodice(String c) { sestoCodice = c; ricomponi(); }
	public String getSettimoCodice() { return settimoCodice; }
	public void setSettimoCodice(String c) { settimoCodice = c; ricomponi(); }
	public String getCodiceTipoRapporto() { return codiceTipoRapporto; }
	public void setCodiceTipoRapporto(String c) { codiceTipoRapporto = c; }
	public Integer getIlliquido() { return illiquido; }
	public void setIlliquido(Integer illiquido) { this.illiquido = illiquido; }
	public Integer getIlliquidoInCatalogo() { return illiquidoInCatalogo; }
	public void setIlliquidoInCatalogo(Integer i) { this.illiquidoInCatalogo = i; }
	public Integer getDataInizio() { return dataInizio; }
	public void setDataInizio(Integer dataInizio) { this.dataInizio = dataInizio; }
	public Integer getFlagPAC() { return flagPAC; }
	public void setFlagPAC(Integer flagPAC) { this.flagPAC = flagPAC; }
	public Double getVitaIlliquida() { return vitaIlliquida; }
	public void setVitaIlliquida(Double vitaIlliquida) { this.vitaIlliquida = vitaIlliquida; }
	public double getCostoInCatalogo() { return costoInCatalogo; }
	public void setCostoInCatalogo(double costoInCatalogo) { this.costoInCatalogo = costoInCatalogo; }
	public List<InfoAggiuntivaSE> getProperties() { return properties; }
	public void setProperties(List<InfoAggiuntivaSE> properties) { this.properties = properties; }
}
