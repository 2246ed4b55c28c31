package eltavan.riskEngine.suitabilityEngine.supplier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.suitabilityEngine.mbean.Suitability;
import eltavan.riskEngine.suitabilityEngine.model.HPBucket;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.BucketI;
import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriCatalogoSuitabilityI;
import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriControlloI;
import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriSuitabilityI;
import eltavan.riskEngine.suitabilityEngine.model.governance.ProfiloEsperienzaI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.SogliaConcentrazioneComplessiKeyI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.SogliaConcentrazioneKey;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.SogliaFrequenzaKey;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD;

/**
 * Parametri di governance della suitability per banca (con quelli di default), catalogo titoli
 * della suitability, soglie di concentrazione e frequenza, impostazioni generali. Caricato dalle
 * classi InizializzazioneSuitabilityDaFile*.
 */
public class GestoreSuitability {

	private static final Logger LOGGER = Logger.getLogger(GestoreSuitability.class);

	/** Codice banca dei parametri di default. */
	public static final String BANCA_DEFAULT = "*";

	/** Chiave "qualsiasi valore" nelle soglie di concentrazione. */
	public static final String TUTTI = "*";

	private static volatile GestoreSuitability instance;

	private static final ThreadLocal<Map<String, ParametriCatalogoSuitabilityI>> catalogoPreferenzialeTL = new ThreadLocal<Map<String, ParametriCatalogoSuitabilityI>>();

	private final Suitability mbean = new Suitability();

	private Map<String, ParametriSuitability> parametri = new HashMap<String, ParametriSuitability>();

	private Map<String, ParametriCatalogoSuitabilityI> catalogo = new HashMap<String, ParametriCatalogoSuitabilityI>();

	private Map<String, Map<String, String>> righeCatalogo = new HashMap<String, Map<String, String>>();

	private Map<String, Double> esperienzaMinimaPerComplessita = new HashMap<String, Double>();

	private Map<SogliaConcentrazioneKey, Double> soglieConcentrazione = new LinkedHashMap<SogliaConcentrazioneKey, Double>();

	private Map<SogliaConcentrazioneComplessiKeyI, Double> soglieConcentrazioneComplessi = new LinkedHashMap<SogliaConcentrazioneComplessiKeyI, Double>();

	private Map<SogliaFrequenzaKey, Integer> soglieFrequenza = new LinkedHashMap<SogliaFrequenzaKey, Integer>();

	private Map<String, String> generali = new HashMap<String, String>();

	private GestoreSuitability() {
	}

	public static GestoreSuitability getInstance() {
		if (instance == null) {
			synchronized (GestoreSuitability.class) {
				if (instance == null) {
					instance = new GestoreSuitability();
				}
			}
		}
		return instance;
	}

	/** Sostituisce tutti i parametri caricati (chiamato dai caricatori). */
	public synchronized void carica(Map<String, ParametriSuitability> parametri, Map<String, Map<String, String>> righeCatalogo,
			Map<String, ParametriCatalogoSuitabilityI> catalogo, Map<String, Double> esperienzaMinimaPerComplessita,
			Map<SogliaConcentrazioneKey, Double> soglieConcentrazione,
			Map<SogliaConcentrazioneComplessiKeyI, Double> soglieConcentrazioneComplessi,
			Map<SogliaFrequenzaKey, Integer> soglieFrequenza, Map<String, String> generali) {
		this.parametri = parametri;
		this.righeCatalogo = righeCatalogo;
		this.catalogo = catalogo;
		this.esperienzaMinimaPerComplessita = esperienzaMinimaPerComplessita;
		this.soglieConcentrazione = soglieConcentrazione;
		this.soglieConcentrazioneComplessi = soglieConcentrazioneComplessi;
		this.soglieFrequenza = soglieFrequenza;
		this.generali = generali;
		LOGGER.info("parametri suitability caricati: banche " + parametri.keySet() + ", titoli in catalogo " + catalogo.size());
	}

	public Suitability getMbean() {
		return mbean;
	}

	/** Parametri di default. */
	public ParametriSuitabilityI getParametri() {
		return parametri.get(BANCA_DEFAULT);
	}

	/** Parametri della banca (banca rete o codice banca); quelli di default se la banca non ne ha. */
	public ParametriSuitabilityI getParametri(String banca) {
		ParametriSuitability p = banca == null ? null : parametri.get(banca);
		return p != null ? p : getParametri();
	}

	/** Voce del catalogo suitability del titolo: prima il catalogo preferenziale della richiesta in corso. */
	public ParametriCatalogoSuitabilityI getParametroCatalogo(String codiceCatalogo) {
		Map<String, ParametriCatalogoSuitabilityI> pref = catalogoPreferenzialeTL.get();
		if (pref != null && pref.containsKey(codiceCatalogo)) {
			return pref.get(codiceCatalogo);
		}
		return codiceCatalogo == null ? null : catalogo.get(codiceCatalogo);
	}

	/**
	 * Imposta per il thread corrente il catalogo preferenziale della richiesta: sono tenute le
	 * voci con codice titolo e parametri di catalogo suitability, le altre sono ignorate.
	 */
	public void loadCatalogoPreferenziale(Map catalogoPreferenziale) {
		Map<String, ParametriCatalogoSuitabilityI> pref = new HashMap<String, ParametriCatalogoSuitabilityI>();
		if (catalogoPreferenziale != null) {
			for (Object k : catalogoPreferenziale.keySet()) {
				Object v = catalogoPreferenziale.get(k);
				if (k instanceof String && v instanceof ParametriCatalogoSuitabilityI) {
					pref.put((String) k, (ParametriCatalogoSuitabilityI) v);
				}
			}
		}
		catalogoPreferenzialeTL.set(pref);
	}

	/** Valore di una colonna del catalogo suitability per il titolo, null se assente. */
	public String getAttributoCatalogo(String codiceCatalogo, String colonna) {
		Map<String, String> riga = codiceCatalogo == null ? null : righeCatalogo.get(codiceCatalogo);
		String v = riga == null ? null : riga.get(colonna);
		return v == null || v.trim().length() == 0 ? null : v.trim();
	}

	/** Costo (in anni di costo massimo annuo) del titolo nel catalogo suitability, 0 se assente. */
	public double getCostoCatalogo(String codiceCatalogo) {
		String c = getAttributoCatalogo(codiceCatalogo, "costo");
		return c == null ? 0d : Double.parseDouble(c);
	}

	/** Tutti i controlli dei parametri di default. */
	public List<ParametriControlloI> getParametriControlli() {
		return ((ParametriSuitability) getParametri()).getParametriControlli();
	}

	/** Controlli della banca nell'ordine di configurazione. */
	public List<ParametriControlloI> getParametriControlliOrdinati(String codiceBanca) {
		return ((ParametriSuitability) getParametri(codiceBanca)).getParametriControlli();
	}

	/** Orizzonte temporale con minimo &lt; hp &lt;= massimo, null se nessuno. */
	public BucketI getBucketPerHPPrevalente(Double hp) {
		if (hp == null) {
			return null;
		}
		for (BucketI b : getParametri().getOrizzontiTemporali()) {
			if (hp.doubleValue() > b.getMinimo() && hp.doubleValue() <= b.getMassimo()) {
				return b;
			}
		}
		return null;
	}

	public BucketI getOrizzontePerCodice(String codice) {
		for (BucketI b : getParametri().getOrizzontiTemporali()) {
			if (b.getCodice().equals(codice)) {
				return b;
			}
		}
		return null;
	}

	public BucketI getOrizzonteTemporalePerHPBucket(HPBucket hpBucket) {
		return getOrizzontePerCodice(hpBucket.getCodice());
	}

	/** Orizzonte temporale del codice, null se sconosciuto. */
	public BucketI getOrizzonteTemporale(String codice) {
		return getOrizzontePerCodice(codice);
	}

	/** Chiave di concentrazione del titolo: la prima soglia che ne accetta tipologia emittente, rating e complessita'. */
	public SogliaConcentrazioneKey getChiaveConcentrazione(String codiceCatalogo) {
		String tipologia = getAttributoCatalogo(codiceCatalogo, "tipologiaemittente");
		String rating = getAttributoCatalogo(codiceCatalogo, "livellorating");
		String complessita = getAttributoCatalogo(codiceCatalogo, "complessita");
		int r = rating == null ? 0 : Integer.parseInt(rating);
		for (SogliaConcentrazioneKey k : soglieConcentrazione.keySet()) {
			if ((TUTTI.equals(k.getCodTipologiaEmittente()) || k.getCodTipologiaEmittente().equals(tipologia))
					&& r >= k.getCodiceRatingMin() && r <= k.getCodiceRatingMax()
					&& (TUTTI.equals(k.getLivelloComplessita()) || k.getLivelloComplessita().equals(complessita))) {
				return k;
			}
		}
		return null;
	}

	/** Quota massima (frazione dell'investito) per la chiave; 1 (nessun limite) se non configurata. */
	public double getSogliaConcentrazione(SogliaConcentrazioneKey key) {
		Double s = soglieConcentrazione.get(key);
		return s == null ? 1d : s.doubleValue();
	}

	public double getSogliaConcentrazioneComplessi(SogliaConcentrazioneComplessiKeyI key) {
		Double s = soglieConcentrazioneComplessi.get(key);
		return s == null ? 1d : s.doubleValue();
	}

	public Map<SogliaConcentrazioneComplessiKeyI, Double> getSoglieConcentrazioneComplessiMap() {
		return soglieConcentrazioneComplessi;
	}

	/**
	 * Posizioni per emittente (codEmittente del catalogo) e chiave di concentrazione; le posizioni
	 * senza emittente o chiave sono escluse.
	 */
	public Map<String, Map<SogliaConcentrazioneKey, List<SaldoSuitability>>> getConcentrazioniPtfPerEmittenteMap(List<SaldoSuitability> saldi,
			String rischio, double ii) {
		Map<String, Map<SogliaConcentrazioneKey, List<SaldoSuitability>>> map = new LinkedHashMap<String, Map<SogliaConcentrazioneKey, List<SaldoSuitability>>>();
		for (SaldoSuitability s : saldi) {
			String emittente = getAttributoCatalogo(s.getCodiceCatalogo(), "codEmittente");
			SogliaConcentrazioneKey key = getChiaveConcentrazione(s.getCodiceCatalogo());
			if (emittente == null || key == null) {
				continue;
			}
			Map<SogliaConcentrazioneKey, List<SaldoSuitability>> perChiave = map.get(emittente);
			if (perChiave == null) {
				perChiave = new LinkedHashMap<SogliaConcentrazioneKey, List<SaldoSuitability>>();
				map.put(emittente, perChiave);
			}
			List<SaldoSuitability> l = perChiave.get(key);
			if (l == null) {
				l = new ArrayList<SaldoSuitability>();
				perChiave.put(key, l);
			}
			l.add(s);
		}
		return map;
	}

	/** Come getConcentrazioniPtfPerEmittenteMap, con il controvalore di ogni gruppo. */
	public Map<String, Map<SogliaConcentrazioneKey, Double>> getConcentrazioniCtvPerEmittenteMap(List<SaldoSuitability> saldi, String rischio,
			double ii) {
		Map<String, Map<SogliaConcentrazioneKey, Double>> map = new LinkedHashMap<String, Map<SogliaConcentrazioneKey, Double>>();
		for (Map.Entry<String, Map<SogliaConcentrazioneKey, List<SaldoSuitability>>> e : getConcentrazioniPtfPerEmittenteMap(saldi, rischio, ii)
				.entrySet()) {
			Map<SogliaConcentrazioneKey, Double> perChiave = new LinkedHashMap<SogliaConcentrazioneKey, Double>();
			for (Map.Entry<SogliaConcentrazioneKey, List<SaldoSuitability>> g : e.getValue().entrySet()) {
				double ctv = 0d;
				for (SaldoSuitability s : g.getValue()) {
					ctv += s.getCtv();
				}
				perChiave.put(g.getKey(), ctv);
			}
			map.put(e.getKey(), perChiave);
		}
		return map;
	}

	/** Vero se tutte le posizioni dell'emittente in portafoglio hanno la stessa entita' (o nessuna). */
	public boolean isCodiceEntitaCompatibile(String codEmittente, String codEntita, List<SaldoSuitability> saldi) {
		for (SaldoSuitability s : saldi) {
			String c = s.getCodiceCatalogo();
			if (codEmittente != null && codEmittente.equals(getAttributoCatalogo(c, "codiceemittente"))) {
				String entita = getAttributoCatalogo(c, "codiceEntita");
				if (entita != null && codEntita != null && !entita.equals(codEntita)) {
					return false;
				}
			}
		}
		return true;
	}

	/** Titolo composto: un secondo codice presente e diverso dal primo (es. fondo in polizza). */
	public boolean isTitoloComposto(String primoCodice, String secondoCodice) {
		return secondoCodice != null && secondoCodice.trim().length() > 0 && !secondoCodice.equalsIgnoreCase(primoCodice);
	}

	/** Cliente professionale. */
	public boolean checkClProf(RichiestaSuitability richiesta) {
		return richiesta.getParametriMifid() != null
				&& RichiestaSuitability.isClienteProfessionale(richiesta.getParametriMifid().getTipologiaCliente());
	}

	/** Indice di esperienza del cliente presso la banca, -1 se il profilo e' sconosciuto. */
	public int getIndiceEsperienza(String banca, String espCon) {
		ProfiloEsperienzaI p = espCon == null ? null : getParametri(banca).getProfiloEsperienza(espCon);
		return p == null ? -1 : p.getIndice();
	}

	/** Esperienza minima richiesta dalla classe di complessita', -1 se la classe e' sconosciuta. */
	public double getEsperienzaMinima(String complessita) {
		Double e = complessita == null ? null : esperienzaMinimaPerComplessita.get(complessita);
		return e == null ? -1d : e.doubleValue();
	}

	/** Esperienza minima per la complessita' del titolo in catalogo, -1 se non valida. */
	public double getEsperienzaMinimaTitolo(String codiceCatalogo) {
		return getEsperienzaMinimaTitolo(getParametroCatalogo(codiceCatalogo), null);
	}

	public double getEsperienzaMinimaTitolo(ParametriCatalogoSuitabilityI pc, String codiceBanca) {
		return pc == null ? -1d : getEsperienzaMinima(pc.getComplessita());
	}

	/** TMD residuo (anni) di una posizione su cui si acquista ctvDelta oggi. */
	public double calcolaTempoResiduo(SaldoSuitability saldo, String servizio, double ctvDelta, Object dataRiferimento) {
		return new CalcolatoreTMD().calcolaTempoResiduoUnificato(saldo, CalcolatoreTMD.determinaDataPosizioneOld(saldo, ctvDelta), servizio, 1d);
	}

	/** Chiave della soglia di frequenza per profilo e importo investibile (fascia minimo &lt; ii &lt;= massimo). */
	public SogliaFrequenzaKey getChiaveFrequenza(String rischio, Double importoInvestibile) {
		double ii = importoInvestibile == null ? 0d : importoInvestibile.doubleValue();
		for (SogliaFrequenzaKey k : soglieFrequenza.keySet()) {
			if (k.getRischio().equals(rischio) && ii > k.getImportoMin() && ii <= k.getImportoMax()) {
				return k;
			}
		}
		return null;
	}

	public Integer getSogliaFrequenza(SogliaFrequenzaKey key) {
		return key == null ? null : soglieFrequenza.get(key);
	}

	private String generale(String chiave, String predefinito) {
		String v = generali.get(chiave);
		return v == null ? predefinito : v;
	}

	/** Tolleranza aggiunta ai limiti cumulati. */
	public double getRoundFactor() {
		return Double.parseDouble(generale("roundFactor", "0"));
	}

	/** Tolleranza assoluta di arrotondamento (euro) come quota dell'importo investibile. */
	public double getRoundFactorAbs(double ii) {
		return ii <= 0d ? 0d : Double.parseDouble(generale("roundFactorAbs", "0")) / ii;
	}

	public int getPeriodoMassimoEmissione() {
		return Integer.parseInt(generale("periodoMassimoEmissione", "0"));
	}

	public int getPeriodoMinimoScadenza() {
		return Integer.parseInt(generale("periodoMinimoScadenza", "0"));
	}

	public int getGiorniRegolamentoRinnovo() {
		return Integer.parseInt(generale("giorniRegolamentoRinnovo", "0"));
	}

	public boolean isBPI() {
		return "S".equalsIgnoreCase(generale("bpi", "N"));
	}

	public String getSeparatore() {
		return generale("separatore", SaldoSuitability.SEPARATORE);
	}

	/** Posizione (da 1) nel codice completo del codice del titolo per catalogo e rischio. */
	public int getPosizioneCodiceTitolo() {
		return Integer.parseInt(generale("posizioneCodiceTitolo", "1"));
	}

	/** Modelli di servizio configurati (codice -&gt; codice). */
	public Map<String, String> getModelliServizioMap() {
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (String codice : generale("modelliServizio", "").split(",")) {
			if (codice.trim().length() > 0) {
				m.put(codice.trim(), codice.trim());
			}
		}
		return m;
	}

	/** Codice catalogo del cliente 12: il secondo codice se richiesto e presente in catalogo, altrimenti il codice catalogo. */
	public static String recuperaCodiceCatalogo12(SaldoSuitability saldo, boolean usaSecondoCodice) {
		if (usaSecondoCodice && saldo.isSaldoCodiceComposto()
				&& getInstance().getParametroCatalogo(saldo.getSecondoCodice()) != null) {
			return saldo.getSecondoCodice();
		}
		return saldo.getCodiceCatalogo();
	}

	/** Voce di catalogo del cliente 21, con la stessa regola di scelta del codice del cliente 12. */
	public static ParametriCatalogoSuitabilityI recuperaCodiceCatalogo21(SaldoSuitability saldo, boolean usaSecondoCodice) {
		return getInstance().getParametroCatalogo(recuperaCodiceCatalogo12(saldo, usaSecondoCodice));
	}
}
