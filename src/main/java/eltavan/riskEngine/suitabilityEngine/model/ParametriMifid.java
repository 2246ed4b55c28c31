/*
 * Holds a client's MiFID profile fields plus a list of extra key/value parameters. Wrapper-typed
 * numbers such as situazioneFinanziaria may be null, while hpPrevalente, rischioCredito and the
 * operation counts are primitives that default to zero. Lookups and updates on the extra
 * parameters ignore case and act on the first matching key only. clone copies the bucket and
 * parameter entries, so editing the copy leaves the original unchanged.
 */
package eltavan.riskEngine.suitabilityEngine.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Profilo MiFID del cliente (o dell'ordinante): servizio, profilo di rischio, esperienza, orizzonte
 * temporale e parametri aggiuntivi chiave/valore.
 */
public class ParametriMifid implements Cloneable {

	private String ndg;
	private String codiceBanca;
	private String servizio;
	private String rischio;
	private String espCon;
	private String espAssicurativi;
	private double hpPrevalente;
	private List<HPBucket> hpBucketList = new ArrayList<HPBucket>();
	private String tipologiaCliente;
	private Double situazioneFinanziaria;
	private String codiceSituazioneFinanziaria;
	private Double dimensionePatrimonio;
	private double rischioCredito;
	private Double rischioCreditoTitolo;
	private int opBreve;
	private int opLungo;
	private int numConsulenzeEseguite;
	private Integer dataQuestionario;
	private List<RispostaConoscenza> risposteConoscenza = new ArrayList<RispostaConoscenza>();
	private List<InfoAggiuntivaSE> param = new ArrayList<InfoAggiuntivaSE>();

	/** Copia con liste proprie, cosi' le modifiche alla copia non toccano l'originale. */
	@Override
	public Object clone() {
		try {
			// super.clone copies every field, including the list references; the lines below
			// replace the three lists so the copy shares no list with the original.
			ParametriMifid p = (ParametriMifid) super.clone();
			// HPBucket can be changed through setPerc, so each bucket is copied rather than
			// shared.
			p.hpBucketList = new ArrayList<HPBucket>();
			for (HPBucket b : hpBucketList)
				p.hpBucketList.add(new HPBucket(b.getCodice(), b.getPerc()));
			// The list is new, but its RispostaConoscenza elements are the same objects as in the
			// original.
			p.risposteConoscenza = new ArrayList<RispostaConoscenza>(risposteConoscenza);
			// Entries are rebuilt because setParamByKey changes an existing entry in place with
			// setValue, which would otherwise also change the original's parameter.
			p.param = new ArrayList<InfoAggiuntivaSE>();
			for (InfoAggiuntivaSE i : param)
				p.param.add(new InfoAggiuntivaSE(i.getKey(), i.getValue()));
			return p;
		} catch (CloneNotSupportedException e) {
			// Cannot occur because the class implements Cloneable; it is rethrown unchecked so
			// callers need not catch it.
			throw new IllegalStateException(e);
		}
	}

	/** Valore del parametro aggiuntivo con la chiave data (senza distinzione di maiuscole), o null. */
	public String getParamByKey(String key) {
		// Entries with a null key are skipped, and a null argument matches nothing, so the result
		// is null. Example: with an entry ("Segue", "1"), getParamByKey("SEGUE") returns "1".
		for (InfoAggiuntivaSE i : param) {
			if (i.getKey() != null && i.getKey().equalsIgnoreCase(key))
				return i.getValue();
		}
		return null;
	}

	/** Aggiorna il parametro aggiuntivo con la chiave data, o lo aggiunge. */
	public void setParamByKey(String key, String value) {
		for (InfoAggiuntivaSE i : param) {
			// Only the first matching entry is updated, so a duplicate key added through getParam
			// keeps its old value.
			if (i.getKey() != null && i.getKey().equalsIgnoreCase(key)) {
				i.setValue(value);
				return;
			}
		}
		// Reached only when no key matched: setParamByKey("a","1") then setParamByKey("A","2")
		// leaves one entry, whose key stays "a" with value "2".
		param.add(new InfoAggiuntivaSE(key, value));
	}

	public String getNdg() { return ndg; }
	public void setNdg(String ndg) { this.ndg = ndg; }
	public String getCodiceBanca() { return codiceBanca; }
	public void setCodiceBanca(String codiceBanca) { this.codiceBanca = codiceBanca; }
	public String getServizio() { return servizio; }
	public void setServizio(String servizio) { this.servizio = servizio; }
	public String getRischio() { return rischio; }
	public void setRischio(String rischio) { this.rischio = rischio; }
	public String getEspCon() { return espCon; }
	public void setEspCon(String espCon) { this.espCon = espCon; }
	public String getEspAssicurativi() { return espAssicurativi; }
	public void setEspAssicurativi(String espAssicurativi) { this.espAssicurativi = espAssicurativi; }
	public double getHpPrevalente() { return hpPrevalente; }
	public void setHpPrevalente(double hpPrevalente) { this.hpPrevalente = hpPrevalente; }
	public List<HPBucket> getHpBucketList() { return hpBucketList; }
	/**
	 * Stores the given list itself, not a copy.
	 */
	public void setHpBucketList(List<HPBucket> hpBucketList) { this.hpBucketList = hpBucketList; }
	public String getTipologiaCliente() { return tipologiaCliente; }
	public void setTipologiaCliente(String tipologiaCliente) { this.tipologiaCliente = tipologiaCliente; }
	public Double getSituazioneFinanziaria() { return situazioneFinanziaria; }
	public void setSituazioneFinanziaria(Double situazioneFinanziaria) { this.situazioneFinanziaria = situazioneFinanziaria; }
	public String getCodiceSituazioneFinanziaria() { return codiceSituazioneFinanziaria; }
	public void setCodiceSituazioneFinanziaria(String codice) { this.codiceSituazioneFinanziaria = codice; }
	public Double getDimensionePatrimonio() { return dimensionePatrimonio; }
	public void setDimensionePatrimonio(Double dimensionePatrimonio) { this.dimensionePatrimonio = dimensionePatrimonio; }
	public double getRischioCredito() { return rischioCredito; }
	public void setRischioCredito(double rischioCredito) { this.rischioCredito = rischioCredito; }
	public Double getRischioCreditoTitolo() { return rischioCreditoTitolo; }
	public void setRischioCreditoTitolo(Double rischioCreditoTitolo) { this.rischioCreditoTitolo = rischioCreditoTitolo; }
	public int getOpBreve() { return opBreve; }
	public void setOpBreve(int opBreve) { this.opBreve = opBreve; }
	public int getOpLungo() { return opLungo; }
	public void setOpLungo(int opLungo) { this.opLungo = opLungo; }
	public int getNumConsulenzeEseguite() { return numConsulenzeEseguite; }
	public void setNumConsulenzeEseguite(int n) { this.numConsulenzeEseguite = n; }
	public Integer getDataQuestionario() { return dataQuestionario; }
	public void setDataQuestionario(Integer dataQuestionario) { this.dataQuestionario = dataQuestionario; }
	public List<RispostaConoscenza> getRisposteConoscenza() { return risposteConoscenza; }
	public void setRisposteConoscenza(List<RispostaConoscenza> r) { this.risposteConoscenza = r; }
	/**
	 * Returns the live list, so entries added here are seen by getParamByKey and copied by clone.
	 */
	public List<InfoAggiuntivaSE> getParam() { return param; }
}
