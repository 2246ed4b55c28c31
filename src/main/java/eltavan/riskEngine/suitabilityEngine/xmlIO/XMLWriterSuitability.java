/*
 * Serialises a suitability request as XML text in the layout that XMLReaderSuitability reads back.
 * appendRichiesta writes the root named after the request code, then the call identifiers,
 * strategy, calculation and MiFID parameters, the titoli inside portafoglio, and finally
 * adeguatezza with the results of the checks. Titoli are first flattened into SaldoSuitabilityXML
 * rows that pair in essere and delta values by position. Missing values travel as NaN or null and
 * are dropped by appendNumero and appendTesto, so optional elements are left out rather than
 * written empty. The other protected helpers write titolo lists, risk measures, statistics and ISR
 * measures as separate building blocks.
 */
package eltavan.riskEngine.suitabilityEngine.xmlIO;

import java.util.ArrayList;
import java.util.List;

import eltavan.riskEngine.dataObject.RequestObject;
import eltavan.riskEngine.isr.model.MisureIsr;
import eltavan.riskEngine.suitabilityEngine.model.HPBucket;
import eltavan.riskEngine.suitabilityEngine.model.InfoAggiuntivaSE;
import eltavan.riskEngine.suitabilityEngine.model.ParametriMifid;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.RispostaConoscenza;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControllo;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControlloCompleto;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.var.IParametriCalcolo;
import eltavan.riskEngine.var.dataObject.Misure;
import eltavan.riskEngine.var.dataObject.PTF;
import eltavan.riskEngine.var.dataObject.Statistiche;
import eltavan.riskEngine.xmlIO.XMLOutputStream;
import eltavan.riskEngine.xmlIO.XMLWriter;

/**
 * Scrive i blocchi comuni delle richieste di suitability, con gli stessi elementi che
 * XMLReaderSuitability legge; scrive per intero le richieste 31 e 313 (portafoglio in essere e
 * delta, poi l'esito dei controlli).
 */
public class XMLWriterSuitability extends XMLWriter {

	@Override
	public void appendRichiesta(RequestObject richiesta, XMLOutputStream xmlOS) {
		// The cast requires a RichiestaSuitability. The root tag uses getCod, so a code of 31
		// gives richiesta31, the tag the reader recognises.
		RichiestaSuitability r = (RichiestaSuitability) richiesta;
		xmlOS.append("<richiesta" + r.getCod() + ">");
		appendInfoChiamata(r, xmlOS);
		appendCodiceStrategia(r.getCodiceStrategia(), xmlOS);
		// Blocks follow the reader's layout; fields with null values are left out by the helpers.
		appendParametriCalcolo(r.getParametriCalcolo(), xmlOS);
		appendParametriMifid(r.getParametriMifid(), xmlOS);
		// The ordering party's block reuses the same body under its own tag.
		if (r.getParametriMifidOrdinante() != null)
			appendParametriMifid("parametriMifidOrdinante", r.getParametriMifidOrdinante(), xmlOS);
		if (r.getRegimeEsecuzione() != null)
			xmlOS.append("<regimeEsecuzione>" + addCData(r.getRegimeEsecuzione()) + "</regimeEsecuzione>");
		// Written only when true, so to a reader false and absent look the same.
		if (r.isApplicaTrasformazionePtf())
			xmlOS.append("<applicaTrasformazionePtf>true</applicaTrasformazionePtf>");
		xmlOS.append("<portafoglio>");
		// risultato is false here, so titoli with zero ctv are kept.
		appendListaTitoliBody(r, getListaTitoliRichiesta(r.getPtfOriginale(), r.getPtfDelta()), xmlOS, false);
		xmlOS.append("</portafoglio>");
		// adeguatezza comes last, after the portfolio is closed.
		appendAdeguatezza(r, xmlOS);
		xmlOS.append("</richiesta" + r.getCod() + ">");
	}

	/** Identificativi della chiamata e utente, quando presenti. */
	protected void appendInfoChiamata(RichiestaSuitability richiesta, XMLOutputStream xmlOS) {
		appendTesto("idChiamata", richiesta.getIdChiamata(), xmlOS);
		appendTesto("idChiamante", richiesta.getIdChiamante(), xmlOS);
		appendTesto("utente", richiesta.getUtente(), xmlOS);
	}

	protected void appendCodiceStrategia(String codiceStrategia, XMLOutputStream xmlOS) {
		appendTesto("codiceStrategia", codiceStrategia, xmlOS);
	}

	private void appendParametriCalcolo(IParametriCalcolo p, XMLOutputStream xmlOS) {
		// Nothing is written for null parameters; the reader takes the block back only when the
		// request was marked as carrying calculation parameters.
		if (p == null)
			return;
		xmlOS.append("<parametriCalcolo><alfa>");
		xmlOS.append(p.getAlfa());
		xmlOS.append("</alfa><hp>");
		xmlOS.append(p.getHp());
		xmlOS.append("</hp><numScenari>");
		xmlOS.append(p.getNumScenari());
		xmlOS.append("</numScenari></parametriCalcolo>");
	}

	protected void appendParametriMifid(ParametriMifid mifid, XMLOutputStream xmlOS) {
		appendParametriMifid("parametriMifid", mifid, xmlOS);
	}

	/**
	 * The tag name lets one body serve both parametriMifid and parametriMifidOrdinante. Scalar
	 * fields come first, then buckets, knowledge answers and free parameters, each in list order.
	 */
	private void appendParametriMifid(String tag, ParametriMifid m, XMLOutputStream xmlOS) {
		if (m == null)
			return;
		xmlOS.append("<" + tag + ">");
		appendTesto("ndg", m.getNdg(), xmlOS);
		appendTesto("codiceBanca", m.getCodiceBanca(), xmlOS);
		appendTesto("servizio", m.getServizio(), xmlOS);
		appendTesto("rischio", m.getRischio(), xmlOS);
		appendTesto("espCon", m.getEspCon(), xmlOS);
		appendTesto("espAssicurativi", m.getEspAssicurativi(), xmlOS);
		// The appendNumero overload chosen depends on each getter's type: a Double is skipped when
		// null, a double when NaN, and an int is always written.
		appendNumero("hpPrevalente", m.getHpPrevalente(), xmlOS);
		appendTesto("tipologiaCliente", m.getTipologiaCliente(), xmlOS);
		appendNumero("situazioneFinanziaria", m.getSituazioneFinanziaria(), xmlOS);
		appendTesto("codiceSituazioneFinanziaria", m.getCodiceSituazioneFinanziaria(), xmlOS);
		appendNumero("dimensionePatrimonio", m.getDimensionePatrimonio(), xmlOS);
		appendNumero("rischioCredito", m.getRischioCredito(), xmlOS);
		appendNumero("rischioCreditoTitolo", m.getRischioCreditoTitolo(), xmlOS);
		appendNumero("opBreve", m.getOpBreve(), xmlOS);
		appendNumero("opLungo", m.getOpLungo(), xmlOS);
		appendNumero("numConsulenzeEseguite", m.getNumConsulenzeEseguite(), xmlOS);
		// dataQuestionario is unboxed only when present, so a null date is left out.
		if (m.getDataQuestionario() != null)
			appendNumero("dataQuestionario", m.getDataQuestionario().intValue(), xmlOS);
		for (HPBucket b : m.getHpBucketList()) {
			xmlOS.append("<hpBucket>");
			appendTesto("codice", b.getCodice(), xmlOS);
			appendNumero("perc", b.getPerc(), xmlOS);
			xmlOS.append("</hpBucket>");
		}
		for (RispostaConoscenza r : m.getRisposteConoscenza()) {
			xmlOS.append("<rispostaConoscenza>");
			appendTesto("codice", r.getCodice(), xmlOS);
			appendTesto("risposta", r.getRisposta(), xmlOS);
			xmlOS.append("</rispostaConoscenza>");
		}
		for (InfoAggiuntivaSE p : m.getParam()) {
			xmlOS.append("<param>");
			appendTesto("key", p.getKey(), xmlOS);
			appendTesto("value", p.getValue(), xmlOS);
			xmlOS.append("</param>");
		}
		xmlOS.append("</" + tag + ">");
	}

	/**
	 * I titoli dentro listaTitoli. Per un portafoglio risultato (true) i titoli a controvalore
	 * nullo sono lasciati fuori.
	 */
	protected void appendListaTitoli(RichiestaSuitability richiesta, List<SaldoSuitabilityXML> titoli,
			XMLOutputStream xmlOS, boolean risultato) {
		xmlOS.append("<listaTitoli>");
		appendListaTitoliBody(richiesta, titoli, xmlOS, risultato);
		xmlOS.append("</listaTitoli>");
	}

	/** I titoli senza elemento contenitore, ciascuno scritto da appendTitolo. */
	protected void appendListaTitoliBody(RichiestaSuitability richiesta, List<SaldoSuitabilityXML> titoli,
			XMLOutputStream xmlOS, boolean risultato) {
		// Example: with risultato true, a titolo with ctv 0 is skipped, but one with NaN ctv is
		// kept because NaN == 0 is false; it is then written without its ctv element.
		for (SaldoSuitabilityXML t : titoli) {
			if (risultato && t.getCtv() == 0d)
				continue;
			appendTitolo(richiesta, t, xmlOS);
		}
	}

	protected void appendTitolo(RichiestaSuitability richiesta, SaldoSuitabilityXML titolo, XMLOutputStream xmlOS) {
		xmlOS.append("<titolo>");
		appendAttributiTitolo(richiesta, titolo, xmlOS);
		xmlOS.append("</titolo>");
	}

	/** I campi del titolo; i valori NaN e i campi nulli sono omessi. */
	protected void appendAttributiTitolo(RichiestaSuitability richiesta, SaldoSuitabilityXML t, XMLOutputStream xmlOS) {
		// Delta values are NaN when no delta was paired, so those elements disappear; illiquido
		// and dataInizio are Integers written only when set.
		appendTesto("codice", t.getCodiceCompleto(), xmlOS);
		appendNumero("ctv", t.getCtv(), xmlOS);
		appendNumero("qta", t.getQta(), xmlOS);
		appendNumero("vr", t.getVr(), xmlOS);
		appendNumero("ctvDelta", t.getCtvDelta(), xmlOS);
		appendNumero("qtaDelta", t.getQtaDelta(), xmlOS);
		appendNumero("vrDelta", t.getVrDelta(), xmlOS);
		if (t.getIlliquido() != null)
			appendNumero("illiquido", t.getIlliquido().intValue(), xmlOS);
		if (t.getDataInizio() != null)
			appendNumero("dataInizio", t.getDataInizio().intValue(), xmlOS);
	}

	/** Esito complessivo e risultato complessivo di ogni controllo eseguito. */
	protected void appendAdeguatezza(RichiestaSuitability richiesta, XMLOutputStream xmlOS) {
		xmlOS.append("<adeguatezza><esito>");
		xmlOS.append(richiesta.getEsito());
		xmlOS.append("</esito>");
		// Controls without an overall result are skipped, so there can be fewer controllo elements
		// than list entries.
		for (RisultatoControlloCompleto r : richiesta.getRisultatiControlli()) {
			if (r.getRisultatoComplessivo() != null)
				appendControllo(r.getRisultatoComplessivo(), xmlOS);
		}
		xmlOS.append("</adeguatezza>");
	}

	protected void appendControllo(RisultatoControllo controllo, XMLOutputStream xmlOS) {
		xmlOS.append("<controllo>");
		// Only codice and descrizione go through addCData; esito, valore and copertura are
		// appended as they are.
		xmlOS.append("<codice>" + addCData(controllo.getCodice()) + "</codice><esito>");
		xmlOS.append(controllo.getEsito());
		xmlOS.append("</esito><valore>");
		xmlOS.append(controllo.getValore());
		xmlOS.append("</valore><copertura>");
		xmlOS.append(controllo.getCopertura());
		xmlOS.append("</copertura>");
		// Unlike the other optional fields, descrizione is always present, as an empty element
		// when null.
		if (controllo.getDescrizione() == null)
			xmlOS.append("<descrizione/>");
		else
			xmlOS.append("<descrizione>" + addCData(controllo.getDescrizione()) + "</descrizione>");
		xmlOS.append("</controllo>");
	}

	/**
	 * Each measure goes through appendNumero, so a value that overload rejects (null Double or NaN
	 * double) leaves its element out.
	 */
	protected void appendMisureMultiplo(Misure misure, XMLOutputStream xmlOS) {
		xmlOS.append("<misure>");
		appendNumero("var", misure.getVar(), xmlOS);
		appendNumero("varp", misure.getVarp(), xmlOS);
		appendNumero("cvarp", misure.getCVarp(), xmlOS);
		appendNumero("risksize", misure.getRisksize(), xmlOS);
		xmlOS.append("</misure>");
	}

	protected void appendStatistiche(Statistiche statistiche, XMLOutputStream xmlOS) {
		xmlOS.append("<statistiche>");
		appendNumero("ctvTotale", statistiche.getCtvTotale(), xmlOS);
		appendNumero("numeroTitoli", statistiche.getNumeroTitoli(), xmlOS);
		xmlOS.append("</statistiche>");
	}

	/**
	 * Same rule as the other measure blocks: each element is left out when its value is missing.
	 */
	protected void appendMisureIsr(MisureIsr misure, XMLOutputStream xmlOS) {
		xmlOS.append("<misureIsr>");
		appendNumero("el1y_perc", misure.getEl1y_perc(), xmlOS);
		appendNumero("el1y_perc_se", misure.getEl1y_perc_se(), xmlOS);
		appendNumero("ul1y_perc", misure.getUl1y_perc(), xmlOS);
		appendNumero("rischioLiquidita", misure.getRischioLiquidita(), xmlOS);
		appendNumero("rischioCreditoTotale", misure.getRischioCreditoTotale(), xmlOS);
		xmlOS.append("</misureIsr>");
	}

	/** Un titolo per saldo del portafoglio, senza delta. */
	protected List<SaldoSuitabilityXML> getListaTitoliPerPtf(PTF ptf) {
		List<SaldoSuitabilityXML> titoli = new ArrayList<SaldoSuitabilityXML>();
		for (Object o : ptf.getSaldi()) {
			// Each saldo must be a SaldoSuitability; the delta values are NaN, so the written
			// titolo has no delta elements.
			SaldoSuitability s = (SaldoSuitability) o;
			titoli.add(new SaldoSuitabilityXML(s.getCodiceCompleto(), s.getCtv(), Double.NaN, s.getQuantita(),
					Double.NaN, s.getValoreRichiesta(), Double.NaN, s.getIlliquido(), s.getDataInizio()));
		}
		return titoli;
	}

	/**
	 * Un titolo per coppia di saldi in essere e delta, appaiati per posizione; senza delta
	 * corrispondente i valori delta sono NaN.
	 */
	private List<SaldoSuitabilityXML> getListaTitoliRichiesta(PTF ptfOriginale, PTF ptfDelta) {
		List<SaldoSuitabilityXML> titoli = new ArrayList<SaldoSuitabilityXML>();
		// Rows follow ptfOriginale: a shorter ptfDelta leaves the last rows with NaN deltas, and
		// extra delta saldi are never written.
		for (int i = 0; i < ptfOriginale.getSaldi().size(); i++) {
			SaldoSuitability s = (SaldoSuitability) ptfOriginale.getSaldi().get(i);
			SaldoSuitability d = i < ptfDelta.getSaldi().size() ? (SaldoSuitability) ptfDelta.getSaldi().get(i) : null;
			titoli.add(new SaldoSuitabilityXML(s.getCodiceCompleto(), s.getCtv(), d == null ? Double.NaN : d.getCtv(),
					s.getQuantita(), d == null ? Double.NaN : d.getQuantita(), s.getValoreRichiesta(),
					d == null ? Double.NaN : d.getValoreRichiesta(), s.getIlliquido(), s.getDataInizio()));
		}
		return titoli;
	}

	private void appendTesto(String tag, String testo, XMLOutputStream xmlOS) {
		// Null text writes nothing; other text passes through addCData inside the element.
		if (testo != null)
			xmlOS.append("<" + tag + ">" + addCData(testo) + "</" + tag + ">");
	}

	private void appendNumero(String tag, Double valore, XMLOutputStream xmlOS) {
		if (valore != null)
			appendNumero(tag, valore.doubleValue(), xmlOS);
	}

	private void appendNumero(String tag, double valore, XMLOutputStream xmlOS) {
		// NaN marks a missing value and writes nothing.
		if (Double.isNaN(valore))
			return;
		xmlOS.append("<" + tag + ">");
		xmlOS.append(valore);
		xmlOS.append("</" + tag + ">");
	}

	/**
	 * No value is skipped here, because an int has no missing marker.
	 */
	private void appendNumero(String tag, int valore, XMLOutputStream xmlOS) {
		xmlOS.append("<" + tag + ">");
		xmlOS.append(valore);
		xmlOS.append("</" + tag + ">");
	}
}
