/*
 * Builds a suitability request from SAX events, using a few flags and "current" objects to decide
 * where the text of each closing element goes. startElement creates the request for richiesta31 or
 * richiesta313, opens a fresh pair of saldi for each titolo, and opens MiFID blocks, buckets,
 * answers, key/value entries and calculation parameters. endElement routes text by a fixed
 * precedence: open entry, open bucket, open answer, open titolo, open calculation parameters, open
 * MiFID block, and then the top-level call fields. Closing a titolo hands the pair to
 * endElementTitolo, which adds one entry to each of the three portfolios.
 */
package eltavan.riskEngine.suitabilityEngine.xmlIO;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import eltavan.riskEngine.suitabilityEngine.model.HPBucket;
import eltavan.riskEngine.suitabilityEngine.model.InfoAggiuntivaSE;
import eltavan.riskEngine.suitabilityEngine.model.ParametriMifid;
import eltavan.riskEngine.suitabilityEngine.model.Richiesta31;
import eltavan.riskEngine.suitabilityEngine.model.Richiesta313;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.RispostaConoscenza;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.var.ParametriCalcolo;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.riskEngine.var.xmlIO.XMLReaderVar;
import eltavan.riskEngine.xmlIO.XMLValore;

/**
 * Legge le parti comuni delle richieste di suitability: informazioni di chiamata, codice strategia,
 * parametri di calcolo, parametri MiFID (cliente e ordinante) e i titoli, ciascuno in una coppia di
 * saldi (in essere e delta). Legge per intero le richieste 31 e 313.
 */
public class XMLReaderSuitability extends XMLReaderVar {

	private static final Logger LOGGER = Logger.getLogger(XMLReaderSuitability.class);

	/** La richiesta letta, la stessa istanza di richiesta. */
	protected RichiestaSuitability richiestaSuitability;

	/** Vero se la richiesta porta parametri di calcolo del rischio di mercato. */
	protected boolean isRichiestaVar;

	/** Saldo in essere e saldo delta del titolo in lettura. */
	protected Saldo lastSaldo;
	protected Saldo lastSaldoDelta;

	/**
	 * True from a titolo start tag to its end tag; while it is true, titolo fields never reach the
	 * MiFID or top-level branches.
	 */
	protected boolean isInsideTitolo;

	/**
	 * The MiFID block being filled, for either the client or the ordering party; closed buckets,
	 * answers and param entries are added to it, and it returns to null when its block closes.
	 */
	private ParametriMifid currentMifid;
	/**
	 * Not null only between their own start and end tags; they are checked before the MiFID branch
	 * so that their children are not passed to leggiMifid.
	 */
	private HPBucket currentBucket;
	private RispostaConoscenza currentRisposta;
	/**
	 * Key and value are reset when an entry opens, so an entry missing one of them gets null
	 * rather than the text of the previous entry.
	 */
	private boolean isInsideParam;
	private String currentKey;
	private String currentValue;
	private boolean isInsideParametriCalcolo;

	@Override
	public void startElement(String uri, String localName, String qname, Attributes attributes)
			throws SAXException {
		// Only a richiesta31 or richiesta313 tag seen while no request exists creates one, and
		// both codes allow calculation parameters.
		if (richiesta == null && "richiesta31".equals(localName)) {
			isRichiestaVar = true;
			richiesta = new Richiesta31();
		} else if (richiesta == null && "richiesta313".equals(localName)) {
			isRichiestaVar = true;
			richiesta = new Richiesta313();
		}
		// Cached once from whatever request is present; the MiFID and parametriCalcolo start
		// branches dereference it, so it must be set before they run.
		if (richiestaSuitability == null && richiesta instanceof RichiestaSuitability) {
			richiestaSuitability = (RichiestaSuitability) richiesta;
		}

		// Each titolo replaces the previous pair with two new saldi (in essere and delta), which
		// live until endElementTitolo.
		if ("titolo".equals(localName)) {
			lastSaldo = new SaldoSuitability();
			lastSaldoDelta = new SaldoSuitability();
			isInsideTitolo = true;
		} else if ("parametriMifid".equals(localName)) {
			currentMifid = new ParametriMifid();
			richiestaSuitability.setParametriMifid(currentMifid);
		} else if ("parametriMifidOrdinante".equals(localName)) {
			currentMifid = new ParametriMifid();
			richiestaSuitability.setParametriMifidOrdinante(currentMifid);
		} else if ("hpBucket".equals(localName)) {
			currentBucket = new HPBucket();
		} else if ("rispostaConoscenza".equals(localName)) {
			currentRisposta = new RispostaConoscenza(null, null);
		} else if ("param".equals(localName) || "property".equals(localName) || "infoAggiuntiva".equals(localName)) {
			isInsideParam = true;
			currentKey = null;
			currentValue = null;
		} else if ("parametriCalcolo".equals(localName) && isRichiestaVar) {
			isInsideParametriCalcolo = true;
			richiestaSuitability.setParametriCalcolo(new ParametriCalcolo());
		}
	}

	@Override
	public void endElement(String uri, String localName, String qname, XMLValore valore) throws SAXException {
		String s = valore.getString();
		// The order matters: key and value inside an entry must not fall into the titolo or MiFID
		// branches, and bucket or answer children must not reach leggiMifid.
		if (isInsideParam) {
			leggiParam(localName, s);
		} else if (currentBucket != null) {
			if ("codice".equals(localName))
				currentBucket.setCodice(s);
			else if ("perc".equals(localName))
				currentBucket.setPerc(valore.getDouble());
			else if ("hpBucket".equals(localName)) {
				// A closing bucket is added to the current MiFID block, so hpBucket must sit
				// inside parametriMifid or parametriMifidOrdinante.
				currentMifid.getHpBucketList().add(currentBucket);
				currentBucket = null;
			}
		} else if (currentRisposta != null) {
			if ("codice".equals(localName) || "rispostaConoscenza".equals(localName)) {
				// codice rebuilds the answer with the code and any answer text already read, so
				// the two children may come in either order.
				if ("codice".equals(localName))
					currentRisposta = new RispostaConoscenza(s, currentRisposta.getRisposta());
				else {
					currentMifid.getRisposteConoscenza().add(currentRisposta);
					currentRisposta = null;
				}
			} else if ("risposta".equals(localName))
				currentRisposta.setRisposta(s);
		} else if (isInsideTitolo) {
			leggiTitolo(localName, valore);
		} else if (isInsideParametriCalcolo) {
			if ("alfa".equals(localName))
				richiestaSuitability.getParametriCalcolo().setAlfa(valore.getDouble());
			else if ("hp".equals(localName))
				richiestaSuitability.getParametriCalcolo().setHp(valore.getInt());
			else if ("numScenari".equals(localName))
				richiestaSuitability.getParametriCalcolo().setNumScenari(valore.getInt());
			else if ("parametriCalcolo".equals(localName))
				isInsideParametriCalcolo = false;
		} else if (currentMifid != null) {
			leggiMifid(localName, valore);
		} else if ("idChiamata".equals(localName)) {
			richiestaSuitability.setIdChiamata(s);
		} else if ("idChiamante".equals(localName)) {
			richiestaSuitability.setIdChiamante(s);
		} else if ("utente".equals(localName)) {
			richiestaSuitability.setUtente(s);
		} else if ("codiceStrategia".equals(localName)) {
			richiestaSuitability.setCodiceStrategia(s);
		} else if ("regimeEsecuzione".equals(localName)) {
			richiestaSuitability.setRegimeEsecuzione(s);
		} else if ("applicaTrasformazionePtf".equals(localName)) {
			richiestaSuitability.setApplicaTrasformazionePtf(Boolean.parseBoolean(s));
		} else {
			// Unknown names, including the closing portafoglio and request root tags, are only
			// logged.
			LOGGER.debug("elemento ignorato: " + localName);
		}
	}

	/** Chiave e valore di un parametro MiFID, di una proprieta' del titolo o di un'informazione aggiuntiva della richiesta. */
	private void leggiParam(String localName, String s) {
		// key and value only store text; the entry is created when its container closes, and the
		// container's tag decides where the pair goes.
		if ("key".equals(localName)) {
			currentKey = s;
		} else if ("value".equals(localName)) {
			currentValue = s;
		} else if ("param".equals(localName)) {
			currentMifid.getParam().add(new InfoAggiuntivaSE(currentKey, currentValue));
			isInsideParam = false;
		} else if ("property".equals(localName)) {
			((SaldoSuitability) lastSaldo).getProperties().add(new InfoAggiuntivaSE(currentKey, currentValue));
			isInsideParam = false;
		} else if ("infoAggiuntiva".equals(localName)) {
			richiestaSuitability.getInfoAggiuntive().put(currentKey, currentValue);
			isInsideParam = false;
		}
	}

	private void leggiTitolo(String localName, XMLValore valore) {
		SaldoSuitability saldo = (SaldoSuitability) lastSaldo;
		SaldoSuitability delta = (SaldoSuitability) lastSaldoDelta;
		if ("titolo".equals(localName)) {
			// The flag is still true while endElementTitolo runs and is cleared only afterwards.
			endElementTitolo();
			isInsideTitolo = false;
		} else if ("codice".equals(localName)) {
			saldo.setCodice(valore.getString());
			delta.setCodice(valore.getString());
		} else if ("ctv".equals(localName)) {
			saldo.setCtv(valore.getDouble());
		} else if ("qta".equals(localName)) {
			saldo.setQuantita(valore.getDouble());
		} else if ("vr".equals(localName)) {
			saldo.setValoreRichiesta(valore.getDouble());
		} else if ("ctvDelta".equals(localName)) {
			delta.setCtv(valore.getDouble());
		} else if ("qtaDelta".equals(localName)) {
			delta.setQuantita(valore.getDouble());
		} else if ("vrDelta".equals(localName)) {
			delta.setValoreRichiesta(valore.getDouble());
		} else if ("illiquido".equals(localName)) {
			// illiquido, dataInizio, flagPAC and codiceTipoRapporto go only to the saldo in
			// essere, which somma is cloned from.
			saldo.setIlliquido(valore.getInt());
		} else if ("dataInizio".equals(localName)) {
			saldo.setDataInizio(valore.getInt());
		} else if ("flagPAC".equals(localName)) {
			saldo.setFlagPAC(valore.getInt());
		} else if ("codiceTipoRapporto".equals(localName)) {
			saldo.setCodiceTipoRapporto(valore.getString());
		}
	}

	private void leggiMifid(String localName, XMLValore valore) {
		String s = valore.getString();
		// Closing either MiFID tag ends the block, so later elements fall through to the top-level
		// fields.
		if ("parametriMifid".equals(localName) || "parametriMifidOrdinante".equals(localName))
			currentMifid = null;
		else if ("ndg".equals(localName))
			currentMifid.setNdg(s);
		else if ("codiceBanca".equals(localName))
			currentMifid.setCodiceBanca(s);
		else if ("servizio".equals(localName))
			currentMifid.setServizio(s);
		else if ("rischio".equals(localName))
			currentMifid.setRischio(s);
		else if ("espCon".equals(localName))
			currentMifid.setEspCon(s);
		else if ("espAssicurativi".equals(localName))
			currentMifid.setEspAssicurativi(s);
		else if ("hpPrevalente".equals(localName))
			currentMifid.setHpPrevalente(valore.getDouble());
		else if ("tipologiaCliente".equals(localName))
			currentMifid.setTipologiaCliente(s);
		else if ("situazioneFinanziaria".equals(localName))
			currentMifid.setSituazioneFinanziaria(valore.getDouble());
		else if ("codiceSituazioneFinanziaria".equals(localName))
			currentMifid.setCodiceSituazioneFinanziaria(s);
		else if ("dimensionePatrimonio".equals(localName))
			currentMifid.setDimensionePatrimonio(valore.getDouble());
		else if ("rischioCredito".equals(localName))
			currentMifid.setRischioCredito(valore.getDouble());
		else if ("rischioCreditoTitolo".equals(localName))
			currentMifid.setRischioCreditoTitolo(valore.getDouble());
		else if ("opBreve".equals(localName))
			currentMifid.setOpBreve(valore.getInt());
		else if ("opLungo".equals(localName))
			currentMifid.setOpLungo(valore.getInt());
		else if ("numConsulenzeEseguite".equals(localName))
			currentMifid.setNumConsulenzeEseguite(valore.getInt());
		else if ("dataQuestionario".equals(localName))
			currentMifid.setDataQuestionario(valore.getInt());
	}

	/**
	 * Chiusura di un titolo: risolve i titoli e aggiunge il saldo in essere al portafoglio
	 * originale, il delta al portafoglio delta e la loro somma al portafoglio finale.
	 */
	protected void endElementTitolo() {
		SaldoSuitability saldo = (SaldoSuitability) lastSaldo;
		SaldoSuitability delta = (SaldoSuitability) lastSaldoDelta;
		// somma starts from saldo.clone(), so only ctv, quantity and requested value are changed
		// by the delta.
		SaldoSuitability somma = (SaldoSuitability) saldo.clone();
		// un delta NaN (titolo di cui calcolare il massimo, richieste 54 e 56) lascia il saldo in essere
		somma.setCtv(saldo.getCtv() + (Double.isNaN(delta.getCtv()) ? 0d : delta.getCtv()));
		// Example: ctv 1000 with ctvDelta 250 gives 1250, while ctv 1000 with ctvDelta NaN stays
		// 1000; quantity and requested value follow the same rule.
		somma.setQuantita(saldo.getQuantita() + (Double.isNaN(delta.getQuantita()) ? 0d : delta.getQuantita()));
		somma.setValoreRichiesta(saldo.getValoreRichiesta() + (Double.isNaN(delta.getValoreRichiesta()) ? 0d : delta.getValoreRichiesta()));
		// trovaTitolo and calcolaValori run on all three saldi only after the sums are set, so
		// somma is processed with its final totals.
		for (SaldoSuitability s : new SaldoSuitability[] { saldo, delta, somma }) {
			s.trovaTitolo();
			s.calcolaValori();
		}
		// Each titolo adds exactly one entry to each portfolio, so the same index in ptfOriginale,
		// ptfDelta and ptf refers to the same titolo; the writer pairs in essere and delta values
		// by that index.
		richiestaSuitability.getPtfOriginale().add(saldo);
		richiestaSuitability.getPtfDelta().add(delta);
		richiestaSuitability.getPtf().add(somma);
		richiestaSuitability.setExtraInfoTitolo(saldo, delta, somma);
	}
}
