package eltavan.riskEngine.suitabilityEngine.StringIO;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Testata;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.suitabilityEngine.model.HPBucket;
import eltavan.riskEngine.suitabilityEngine.model.InfoAggiuntivaSE;
import eltavan.riskEngine.suitabilityEngine.model.ParametriMifid;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.utility.RiskEngineException;

/**
 * Lettore del tracciato ";" delle richieste di suitability (formato 3.2, base del 5.1).
 * <ul>
 * <li>testata, 6 campi: id record; versione; info1; info2; cliente; tipo richiesta</li>
 * <li>parametri MiFID, 18 campi: ndg; codice banca; servizio; rischio; esperienza; esperienza
 * assicurativa; hp prevalente; tipologia cliente; situazione finanziaria; codice situazione
 * finanziaria; dimensione patrimonio; rischio credito; rischio credito titolo; operazioni breve;
 * operazioni lungo; consulenze eseguite; data questionario; bucket HP ("codice:perc" separati da
 * virgola)</li>
 * <li>titoli, 7 campi ciascuno: codice; ctv; ctv delta; quantita; quantita delta; illiquido; data
 * inizio</li>
 * <li>l'ultimo campo del record e' il flag "segue"</li>
 * </ul>
 * Un campo numerico vuoto vale 0 (null per i campi facoltativi); uno non numerico da' errore 1.
 */
public class StringReaderRichiesta32 {

	protected Logger logger = Logger.getLogger(getClass());

	/** Numero di campi di un titolo. */
	protected static final int TITOLO_SIZE = 7;

	/** La coppia in essere/delta dell'ultimo portafoglio letto, per il flag segue. */
	private PtfIsr[] ultimaTerna;

	/** Legge i 6 campi di testata. */
	protected Testata leggiTestata(String richiesta) throws RiskEngineException {
		String[] f = richiesta.split(";", -1);
		if (f.length < 6)
			throw new RiskEngineException(logger, 1, "Testata incompleta: " + richiesta);
		Testata testata = new Testata();
		testata.setVersione(f[1]);
		testata.setInfo2(f[3]);
		testata.setCliente(f[4]);
		testata.setTipoRichiesta(leggiInt(f[5], "tipoRichiesta"));
		return testata;
	}

	/** Legge i 18 campi MiFID a partire da pos. */
	protected ParametriMifid leggiParametriMifid(String[] f, int pos) throws RiskEngineException {
		ParametriMifid m = new ParametriMifid();
		int i = pos;
		m.setNdg(f[i++]);
		m.setCodiceBanca(f[i++]);
		m.setServizio(f[i++]);
		m.setRischio(f[i++]);
		m.setEspCon(f[i++]);
		m.setEspAssicurativi(f[i++]);
		m.setHpPrevalente(leggiDoubleZero(f[i++], "hpPrevalente"));
		m.setTipologiaCliente(f[i++]);
		m.setSituazioneFinanziaria(leggiDouble(f[i++], "situazioneFinanziaria"));
		m.setCodiceSituazioneFinanziaria(f[i++]);
		m.setDimensionePatrimonio(leggiDouble(f[i++], "dimensionePatrimonio"));
		Double rc = leggiDouble(f[i++], "rischioCredito");
		m.setRischioCredito(rc == null ? 0d : rc.doubleValue());
		m.setRischioCreditoTitolo(leggiDouble(f[i++], "rischioCreditoTitolo"));
		m.setOpBreve(leggiInt(f[i++], "opBreve"));
		m.setOpLungo(leggiInt(f[i++], "opLungo"));
		m.setNumConsulenzeEseguite(leggiInt(f[i++], "numConsulenzeEseguite"));
		m.setDataQuestionario(leggiInteger(f[i++], "dataQuestionario"));
		m.setHpBucketList(leggiBucket(f[i++]));
		return m;
	}

	/** "1:0.3,2:0.7" diventa la lista dei bucket HP. */
	protected List<HPBucket> leggiBucket(String campo) throws RiskEngineException {
		List<HPBucket> lista = new ArrayList<HPBucket>();
		if (campo == null || campo.trim().isEmpty())
			return lista;
		for (String b : campo.split(",")) {
			String[] cp = b.split(":");
			if (cp.length != 2)
				throw new RiskEngineException(logger, 1, "Bucket HP non valido: " + b);
			lista.add(new HPBucket(cp[0].trim(), leggiDouble(cp[1], "perc bucket").doubleValue()));
		}
		return lista;
	}

	/**
	 * Legge numeroTitoli titoli da pos: [0] portafoglio in essere, [1] delta, [2] somma. La somma
	 * ha i codici, l'illiquido e la data inizio del saldo in essere, ctv e quantita sommati.
	 */
	protected PtfIsr[] leggiPtfIsr(String[] f, int pos, int numeroTitoli) throws RiskEngineException {
		PtfIsr[] terna = { new PtfIsr(), new PtfIsr(), new PtfIsr() };
		for (int t = 0; t < numeroTitoli; t++) {
			int i = pos + t * TITOLO_SIZE;
			SaldoSuitability saldo = new SaldoSuitability();
			SaldoSuitability delta = new SaldoSuitability();
			saldo.setCodice(f[i]);
			delta.setCodice(f[i]);
			saldo.setCtv(leggiDoubleZero(f[i + 1], "ctv"));
			delta.setCtv(leggiDoubleZero(f[i + 2], "ctvDelta"));
			saldo.setQuantita(leggiDoubleZero(f[i + 3], "qta"));
			delta.setQuantita(leggiDoubleZero(f[i + 4], "qtaDelta"));
			saldo.setIlliquido(leggiInteger(f[i + 5], "illiquido"));
			saldo.setDataInizio(leggiInteger(f[i + 6], "dataInizio"));
			aggiungi(terna, saldo, delta);
		}
		ultimaTerna = terna;
		return terna;
	}

	/** Aggiunge la coppia in essere/delta e la loro somma ai tre portafogli. */
	static void aggiungi(PtfIsr[] terna, SaldoSuitability saldo, SaldoSuitability delta) {
		SaldoSuitability somma = (SaldoSuitability) saldo.clone();
		somma.setCtv(saldo.getCtv() + delta.getCtv());
		somma.setQuantita(saldo.getQuantita() + delta.getQuantita());
		somma.setValoreRichiesta(saldo.getValoreRichiesta() + delta.getValoreRichiesta());
		for (SaldoSuitability s : new SaldoSuitability[] { saldo, delta, somma }) {
			s.trovaTitolo();
			s.calcolaValori();
		}
		terna[0].add(saldo);
		terna[1].add(delta);
		terna[2].add(somma);
	}

	/**
	 * Il flag "segue" del record (ultimo campo) diventa la proprieta' "segue" di ogni saldo della
	 * coppia in essere/delta letta per ultima.
	 */
	protected void impostaFlagSegue(RichiestaSuitability richiesta, String[] f) {
		if (ultimaTerna == null || f.length == 0)
			return;
		String segue = f[f.length - 1];
		for (int p = 0; p < 2; p++) {
			for (Object o : ultimaTerna[p].getSaldi()) {
				SaldoSuitability s = (SaldoSuitability) o;
				s.getProperties().add(new InfoAggiuntivaSE("segue", segue));
			}
		}
	}

	private Double leggiDouble(String campo, String nome) throws RiskEngineException {
		return leggiDouble(campo, nome, logger, 1);
	}

	/** Il campo come numero, null se vuoto; un campo non numerico da' l'errore codiceErrore. */
	static Double leggiDouble(String campo, String nome, Logger logger, int codiceErrore) throws RiskEngineException {
		if (campo == null || campo.trim().isEmpty())
			return null;
		try {
			return Double.valueOf(campo.trim());
		} catch (NumberFormatException e) {
			throw new RiskEngineException(logger, codiceErrore,
					"Il campo " + nome + " deve essere in formato numerico. Valore letto: " + campo);
		}
	}

	private double leggiDoubleZero(String campo, String nome) throws RiskEngineException {
		Double d = leggiDouble(campo, nome);
		return d == null ? 0d : d.doubleValue();
	}

	private Integer leggiInteger(String campo, String nome) throws RiskEngineException {
		Double d = leggiDouble(campo, nome);
		return d == null ? null : Integer.valueOf(d.intValue());
	}

	private int leggiInt(String campo, String nome) throws RiskEngineException {
		Integer i = leggiInteger(campo, nome);
		return i == null ? 0 : i.intValue();
	}
}
