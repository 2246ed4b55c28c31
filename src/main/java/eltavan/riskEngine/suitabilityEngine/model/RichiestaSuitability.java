/*
 * Carries one suitability request through the engine: the client's and orderer's MiFID profiles
 * (current and previous), the original and delta portfolios next to the final one held by the
 * parent class, and the list of check results with the overall outcomes. The parent's supplier and
 * XML writer hooks are bound to the suitability implementations. Static helpers classify the
 * client type code. setExtraInfoTitolo copies data known only on the held position onto the delta
 * and sum positions, and records the code in codiciTitoliSet. getRisultatiControlliMap re-indexes
 * the result list by check code.
 */
package eltavan.riskEngine.suitabilityEngine.model;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.SupplierSuitability;
import eltavan.riskEngine.suitabilityEngine.xmlIO.XMLWriterSuitability;
import eltavan.riskEngine.supplier.Supplier;
import eltavan.riskEngine.var.dataObject.RichiestaVar;
import eltavan.riskEngine.xmlIO.XMLWriter;

/**
 * Richiesta di verifica di adeguatezza: il profilo MiFID del cliente (e dell'ordinante), i tre
 * portafogli originale, delta e finale, e i risultati dei controlli.
 */
public abstract class RichiestaSuitability extends RichiestaVar {

	private String idChiamata;
	private String idChiamante;
	private String utente;
	private String codiceStrategia;
	private String regimeEsecuzione;
	/**
	 * Client profile, whose holding period buckets getPercHPBucketCliente reads; the orderer and
	 * previous profiles below are only stored and returned by this class.
	 */
	private ParametriMifid parametriMifid;
	private ParametriMifid parametriMifidOrdinante;
	private ParametriMifid parametriMifidOld;
	private ParametriMifid parametriMifidOrdinanteOld;
	private String tipologiaRaggruppamento;
	/**
	 * Original and delta portfolios start empty rather than null, so positions can be added
	 * without a null check; the final portfolio is created in the constructor through the parent.
	 */
	private PtfIsr ptfOriginale = new PtfIsr();
	private PtfIsr ptfDelta = new PtfIsr();
	/**
	 * Results in execution order; getRisultatiControlliMap keeps this order, and a later result
	 * with the same code replaces an earlier one there.
	 */
	private List<RisultatoControlloCompleto> risultatiControlli = new ArrayList<RisultatoControlloCompleto>();
	private int esito;
	private int esitoAppropriatezza;
	private boolean forceOK;
	private boolean checkAppropriatezza;
	private boolean applicaTrasformazionePtf;
	private Map<String, String> infoAggiuntive = new HashMap<String, String>();
	private Map catalogoPreferenziale = new HashMap();
	private int rinnovoPoFuturi;
	private int rinnovoPoPrenotati;
	private Map<String, Integer> illiquidiMap = new HashMap<String, Integer>();
	private Map<String, Calendar> calendarMap = new HashMap<String, Calendar>();
	/**
	 * Codes of positions completed by setExtraInfoTitolo; being a set, a code passed more than
	 * once is kept once.
	 */
	private Set<String> codiciTitoliSet = new HashSet<String>();

	public RichiestaSuitability() {
		// The final portfolio must be a PtfIsr because getPtf casts the parent's value to PtfIsr;
		// storing another portfolio type through the parent would make getPtf throw
		// ClassCastException.
		setPtf(new PtfIsr());
	}

	@Override
	public Supplier getSupplier() {
		// A new supplier is built on each call; no instance is cached on the request.
		return new SupplierSuitability();
	}

	@Override
	public XMLWriter getXMLWriter() {
		// Likewise a new writer on every call.
		return new XMLWriterSuitability();
	}

	/**
	 * Codici MiFID della tipologia cliente: 1 al dettaglio, 2 professionale su richiesta, 3
	 * professionale di diritto (zeri iniziali ammessi).
	 */
	private static int tipoCliente(String tipoCliente) {
		try {
			// Whitespace is trimmed, so " 03 " gives 3; null, blank or non-numeric text such as
			// "A" gives 0, which neither predicate below accepts.
			return tipoCliente == null ? 0 : Integer.parseInt(tipoCliente.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Vero per un cliente professionale, su richiesta o di diritto. */
	public static boolean isClienteProfessionale(String tipoCliente) {
		int t = tipoCliente(tipoCliente);
		// Codes 2 and 3 both count, so "2" is professional here but not for
		// isClienteProfessionaleDiritto.
		return t == 2 || t == 3;
	}

	/** Vero per un cliente professionale di diritto. */
	public static boolean isClienteProfessionaleDiritto(String tipoCliente) {
		return tipoCliente(tipoCliente) == 3;
	}

	/** Richiesta di un cliente BPI: secondo l'impostazione bpi del motore. */
	public boolean isRichiestaBPI() {
		// Reads the engine-wide singleton setting, so every request returns the same answer
		// whatever its own fields hold.
		return GestoreSuitability.getInstance().isBPI();
	}

	/** La quota del cliente nel bucket di holding period indicato, 0 se il bucket non c'e'. */
	public double getPercHPBucketCliente(String codiceBucket) {
		// A missing profile or bucket list gives 0, just like an absent code.
		if (parametriMifid != null && parametriMifid.getHpBucketList() != null) {
			for (HPBucket b : parametriMifid.getHpBucketList()) {
				// The first bucket with a matching code wins; a null codiceBucket never matches,
				// since equals on a non-null code returns false.
				if (b.getCodice() != null && b.getCodice().equals(codiceBucket))
					return b.getPerc();
			}
		}
		return 0d;
	}

	/**
	 * Riporta sul delta e sulla somma di un titolo le informazioni che arrivano solo con la
	 * posizione in essere (proprieta', illiquido, data inizio, PAC, vita illiquida, tipo rapporto).
	 * Agisce solo se i tre saldi hanno lo stesso codice completo.
	 */
	public void setExtraInfoTitolo(SaldoSuitability inEssere, SaldoSuitability delta, SaldoSuitability somma) {
		String codice = inEssere.getCodiceCompleto();
		// Comparison ignores case, so "IT01.POL" matches "it01.pol"; a null code on the held
		// position returns at once, and a null code on delta or sum fails equalsIgnoreCase and
		// also returns.
		if (codice == null || !codice.equalsIgnoreCase(delta.getCodiceCompleto())
				|| !codice.equalsIgnoreCase(somma.getCodiceCompleto()))
			return;
		// Only missing values are filled: a field already set on delta or sum is never
		// overwritten, and properties are copied only when the target list is null or empty.
		for (SaldoSuitability s : new SaldoSuitability[] { delta, somma }) {
			if (inEssere.getProperties() != null && (s.getProperties() == null || s.getProperties().isEmpty()))
				s.setProperties(new ArrayList<InfoAggiuntivaSE>(inEssere.getProperties()));
			if (s.getIlliquido() == null)
				s.setIlliquido(inEssere.getIlliquido());
			if (s.getDataInizio() == null)
				s.setDataInizio(inEssere.getDataInizio());
			if (s.getFlagPAC() == null)
				s.setFlagPAC(inEssere.getFlagPAC());
			if (s.getVitaIlliquida() == null)
				s.setVitaIlliquida(inEssere.getVitaIlliquida());
			if (s.getCodiceTipoRapporto() == null)
				s.setCodiceTipoRapporto(inEssere.getCodiceTipoRapporto());
		}
		// Reached only when all three codes match, because a mismatch returned earlier.
		codiciTitoliSet.add(codice);
	}

	/** I risultati dei controlli per codice di controllo, nell'ordine di esecuzione. */
	public Map<String, RisultatoControlloCompleto> getRisultatiControlliMap() {
		// LinkedHashMap keeps execution order; with duplicate codes the key keeps the slot of its
		// first entry but holds the last result. A fresh map is built on each call, so edits to it
		// do not reach risultatiControlli.
		Map<String, RisultatoControlloCompleto> ret = new LinkedHashMap<String, RisultatoControlloCompleto>();
		for (RisultatoControlloCompleto r : risultatiControlli)
			ret.put(r.getCodice(), r);
		return ret;
	}

	/** Il portafoglio finale (originale piu' delta). */
	@Override
	public PtfIsr getPtf() {
		return (PtfIsr) super.getPtf();
	}

	/** Il portafoglio finale. */
	public PtfIsr getPtfIsr() {
		return getPtf();
	}

	public String getIdChiamata() { return idChiamata; }
	public void setIdChiamata(String idChiamata) { this.idChiamata = idChiamata; }
	public String getIdChiamante() { return idChiamante; }
	public void setIdChiamante(String idChiamante) { this.idChiamante = idChiamante; }
	public String getUtente() { return utente; }
	public void setUtente(String utente) { this.utente = utente; }
	public String getCodiceStrategia() { return codiceStrategia; }
	public void setCodiceStrategia(String codiceStrategia) { this.codiceStrategia = codiceStrategia; }
	public String getRegimeEsecuzione() { return regimeEsecuzione; }
	public void setRegimeEsecuzione(String regimeEsecuzione) { this.regimeEsecuzione = regimeEsecuzione; }
	public ParametriMifid getParametriMifid() { return parametriMifid; }
	public void setParametriMifid(ParametriMifid p) { this.parametriMifid = p; }
	public ParametriMifid getParametriMifidOrdinante() { return parametriMifidOrdinante; }
	public void setParametriMifidOrdinante(ParametriMifid p) { this.parametriMifidOrdinante = p; }
	public ParametriMifid getParametriMifidOld() { return parametriMifidOld; }
	public void setParametriMifidOld(ParametriMifid p) { this.parametriMifidOld = p; }
	public ParametriMifid getParametriMifidOrdinanteOld() { return parametriMifidOrdinanteOld; }
	public void setParametriMifidOrdinanteOld(ParametriMifid p) { this.parametriMifidOrdinanteOld = p; }
	public String getTipologiaRaggruppamento() { return tipologiaRaggruppamento; }
	public void setTipologiaRaggruppamento(String t) { this.tipologiaRaggruppamento = t; }
	public PtfIsr getPtfOriginale() { return ptfOriginale; }
	public void setPtfOriginale(PtfIsr ptfOriginale) { this.ptfOriginale = ptfOriginale; }
	public PtfIsr getPtfDelta() { return ptfDelta; }
	public void setPtfDelta(PtfIsr ptfDelta) { this.ptfDelta = ptfDelta; }
	/**
	 * Returns the live list, not a copy: results added through it show up in
	 * getRisultatiControlliMap.
	 */
	public List<RisultatoControlloCompleto> getRisultatiControlli() { return risultatiControlli; }
	public void setRisultatiControlli(List<RisultatoControlloCompleto> r) { this.risultatiControlli = r; }
	public int getEsito() { return esito; }
	public void setEsito(int esito) { this.esito = esito; }
	public int getEsitoAppropriatezza() { return esitoAppropriatezza; }
	public void setEsitoAppropriatezza(int e) { this.esitoAppropriatezza = e; }
	public boolean isForceOK() { return forceOK; }
	public void setForceOK(boolean forceOK) { this.forceOK = forceOK; }
	public boolean isCheckAppropriatezza() { return checkAppropriatezza; }
	public void setCheckAppropriatezza(boolean b) { this.checkAppropriatezza = b; }
	public boolean isApplicaTrasformazionePtf() { return applicaTrasformazionePtf; }
	public void setApplicaTrasformazionePtf(boolean b) { this.applicaTrasformazionePtf = b; }
	public Map<String, String> getInfoAggiuntive() { return infoAggiuntive; }
	public void setInfoAggiuntive(Map<String, String> infoAggiuntive) { this.infoAggiuntive = infoAggiuntive; }
	public Map getCatalogoPreferenziale() { return catalogoPreferenziale; }
	public void setCatalogoPreferenziale(Map c) { this.catalogoPreferenziale = c; }
	public void setRinnovoPoFuturi(int n) { this.rinnovoPoFuturi = n; }
	public void setRinnovoPoPrenotati(int n) { this.rinnovoPoPrenotati = n; }
	public Map<String, Integer> getIlliquidiMap() { return illiquidiMap; }
	public Map<String, Calendar> getCalendarMap() { return calendarMap; }
	public Set<String> getCodiciTitoliSet() { return codiciTitoliSet; }
}
