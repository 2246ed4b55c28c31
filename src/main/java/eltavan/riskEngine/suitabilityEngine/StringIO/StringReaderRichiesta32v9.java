package eltavan.riskEngine.suitabilityEngine.StringIO;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Testata;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.suitabilityEngine.model.ParametriMifid;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.utility.RiskEngineException;

/**
 * Lettore del tracciato ";" versione 9 (campi vuoti finali conservati).
 * <ul>
 * <li>testata, 5 campi: id record; versione; info2; cliente; tipo richiesta</li>
 * <li>parametri MiFID, 7 campi: ndg; codice banca; servizio; rischio; esperienza; hp prevalente;
 * tipologia cliente</li>
 * <li>titoli, 13 campi ciascuno: codice; secondo codice; terzo codice; ctv; quantita; valore
 * richiesta; ctv delta; quantita delta; valore richiesta delta; illiquido; data inizio; flag PAC;
 * codice tipo rapporto</li>
 * </ul>
 * Un campo non valido da' errore 10.
 */
public class StringReaderRichiesta32v9 {

	protected Logger logger = Logger.getLogger(getClass());

	protected static final int TITOLO_SIZE = 13;

	protected Testata leggiTestata(String[] rs) throws RiskEngineException {
		if (rs.length < 5)
			throw new RiskEngineException(logger, 10, "Testata incompleta");
		Testata testata = new Testata();
		testata.setVersione(rs[1]);
		testata.setInfo2(rs[2]);
		testata.setCliente(rs[3]);
		testata.setTipoRichiesta(leggiTipoRichiesta(rs[4]));
		return testata;
	}

	/** Il tipo richiesta: "312" o "32v9" valgono 312. */
	protected int leggiTipoRichiesta(String tipoRichiesta) throws RiskEngineException {
		if (!"312".equals(tipoRichiesta) && !"32v9".equals(tipoRichiesta))
			throw new RiskEngineException(logger, 10,
					"Il campo tipoRichiesta deve essere '312' oppure '32v9'. Valore letto: " + tipoRichiesta);
		return 312;
	}

	/** Legge i 7 campi MiFID a partire da pos. */
	protected ParametriMifid leggiParametriMifid(String[] rs, int pos) throws RiskEngineException {
		if (rs.length < pos + 7)
			throw new RiskEngineException(logger, 10, "Numero di campi MiFID insufficiente");
		ParametriMifid m = new ParametriMifid();
		m.setNdg(rs[pos]);
		m.setCodiceBanca(rs[pos + 1]);
		m.setServizio(rs[pos + 2]);
		m.setRischio(rs[pos + 3]);
		m.setEspCon(rs[pos + 4]);
		m.setHpPrevalente(zero(leggiDouble(rs[pos + 5], "hpPrevalente")));
		m.setTipologiaCliente(rs[pos + 6]);
		return m;
	}

	/** Legge numeroTitoli titoli da pos: [0] in essere, [1] delta, [2] somma. */
	protected PtfIsr[] leggiPtfIsr(String[] rs, int pos, int numeroTitoli) throws RiskEngineException {
		PtfIsr[] terna = { new PtfIsr(), new PtfIsr(), new PtfIsr() };
		if (rs.length < pos + numeroTitoli * TITOLO_SIZE)
			throw new RiskEngineException(logger, 10, "Numero di campi dei titoli insufficiente");
		for (int t = 0; t < numeroTitoli; t++) {
			int i = pos + t * TITOLO_SIZE;
			SaldoSuitability saldo = new SaldoSuitability();
			saldo.setCodice(rs[i]);
			if (!rs[i + 1].isEmpty())
				saldo.setSecondoCodice(rs[i + 1]);
			if (!rs[i + 2].isEmpty())
				saldo.setTerzoCodice(rs[i + 2]);
			SaldoSuitability delta = new SaldoSuitability();
			delta.setCodice(saldo.getCodiceCompleto());
			saldo.setCtv(zero(leggiDouble(rs[i + 3], "ctv")));
			saldo.setQuantita(zero(leggiDouble(rs[i + 4], "qta")));
			saldo.setValoreRichiesta(zero(leggiDouble(rs[i + 5], "vr")));
			delta.setCtv(zero(leggiDouble(rs[i + 6], "ctvDelta")));
			delta.setQuantita(zero(leggiDouble(rs[i + 7], "qtaDelta")));
			delta.setValoreRichiesta(zero(leggiDouble(rs[i + 8], "vrDelta")));
			saldo.setIlliquido(leggiInteger(rs[i + 9], "illiquido"));
			saldo.setDataInizio(leggiInteger(rs[i + 10], "dataInizio"));
			saldo.setFlagPAC(leggiInteger(rs[i + 11], "flagPAC"));
			if (!rs[i + 12].isEmpty())
				saldo.setCodiceTipoRapporto(rs[i + 12]);
			StringReaderRichiesta32.aggiungi(terna, saldo, delta);
		}
		return terna;
	}

	private static double zero(Double d) {
		return d == null ? 0d : d.doubleValue();
	}

	private Double leggiDouble(String campo, String nome) throws RiskEngineException {
		return StringReaderRichiesta32.leggiDouble(campo, nome, logger, 10);
	}

	private Integer leggiInteger(String campo, String nome) throws RiskEngineException {
		Double d = leggiDouble(campo, nome);
		return d == null ? null : Integer.valueOf(d.intValue());
	}
}
