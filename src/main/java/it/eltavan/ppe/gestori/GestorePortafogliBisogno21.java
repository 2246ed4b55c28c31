/*
 * Classifies portfolio holdings into four needs and checks or scores the resulting weights against
 * per-need constraints. Each holding gets a need code from its product parameters, found through
 * recuperaParametriPPDaAggregante and read by getCodiceBisogno, and isInPerimetroBisogni decides
 * whether its value counts toward the in-perimeter total. isInSogliaBisogni and
 * calcolaIndiceAllineamentoBisogni turn each CODICEBISOGNO constraint into a weight range. They
 * shift that range by the PAC adjustment from calcolaRettificaPvPPac and divide euro bounds by the
 * in-perimeter value. The first returns an outcome code and the second a score between 0 and 1,
 * and the configured need key is cached in a static field after its first successful lookup.
 */
package it.eltavan.ppe.gestori;

import it.eltavan.paaengine.logic.GestoreConfigurazioni;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.model.impl.ParametriProdottoKey;
import it.eltavan.ppe.gestori.factory.GestoreProdottiPPEFactoryRetrocompatibile;
import it.eltavan.ppe.gestori.model.GestorePortafogliBisognoAbstract;
import it.eltavan.utility.CodeUtility;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;

import org.apache.log4j.Logger;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.AssetAllocation;
import eltavan.riskEngine.ppe.model.AssetAllocationItem;
import eltavan.riskEngine.ppe.model.ExtraInfoRichiesta2I;
import eltavan.riskEngine.ppe.model.ItemVincolo;
import eltavan.riskEngine.ppe.model.PortafoglioTarget;
import eltavan.riskEngine.ppe.model.Richiesta43;
import eltavan.riskEngine.ppe.model.Vincolo;
import eltavan.riskEngine.suitabilityEngine.model.InfoAggiuntivaSE;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo21;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.utility.RiskEngineException;

public class GestorePortafogliBisogno21 extends
		GestorePortafogliBisognoAbstract {

	private static final Logger logger = Logger
			.getLogger(GestorePortafogliBisogno21.class);

	/**
	 * Need codes run from 1 to this value, and arrays indexed by need use code - 1, so code 3 sits
	 * at index 2.
	 */
	public static final int TOTALE_BISOGNI = 4;

	/**
	 * Lower bound for the range width used as the divisor in the alignment index. A range with min
	 * equal to max is therefore divided by 0.001 rather than by zero.
	 */
	private static final double TOLLERANZA_DENOMINATORE_INDICATORE_ADERENZA_BISOGNI = 0.001;

	/**
	 * @returns la lista dei codici bisogni da non considerare
	 */
	@Override
	public Set<String> determinaBisogniDaNonConsiderare() {
		return null;
	}

	/**
	 * @param extraInfoRichiesta2I
	 *            Dati opportuni per calcolare ptf bisogni target
	 * @return Portafoglio bisogni target
	 */
	@Override
	public PortafoglioTarget determinaPtfTargetBisogni(
			ExtraInfoRichiesta2I extraInfoRichiesta2I)
			throws RiskEngineException {
		return null;
	}

	/**
	 * @param richiesta43
	 *            (ptf corrente, vincoli)
	 * @param aaToCheck
	 *            nuova asset allocation per i bisogni
	 * @param aaRiferimento
	 *            vecchia asset allocation per i bisogni
	 * @param aaRifConTolleranza
	 *            vecchia asset allocation per i bisogni con tolleranza
	 * @param tolleranza
	 *            tolleranza per check su portafoglio originario
	 * @param migliorativaApplicabile
	 *            se true applica regola del migliorativo
	 * @return ESITO
	 */
	@Override
	public int checkSogliePerBisogni(Richiesta43 richiesta43,
			List<AssetAllocationItem> aaToCheck,
			List<AssetAllocationItem> aaRiferimento,
			List<AssetAllocationItem> aaRifConTolleranza, double tolleranza,
			Boolean migliorativaApplicabile) throws RiskEngineException {
		CodeUtility.fakeParamsUsage(new Object[] { aaRiferimento });
		CodeUtility.fakeParamsUsage(new Object[] { aaRifConTolleranza });
		CodeUtility.fakeParamsUsage(new Object[] { tolleranza });
		CodeUtility.fakeParamsUsage(new Object[] { migliorativaApplicabile });

		// The outcome depends only on the current portfolio, the new and old allocations and the
		// constraints; the tolerance arguments do not change it.
		return isInSogliaBisogni(richiesta43.getPortafoglio3(), aaToCheck,
				aaRiferimento, richiesta43.getVincoli());
	}

	/**
	 * Returns 0 when every constrained need lies in its range, 1 when the only out-of-range needs
	 * moved closer to their range, and 2 when any need is out of range without improving. Needs
	 * with no matching constraint or allocation item are not checked.
	 */
	private static int isInSogliaBisogni(PtfIsr ptf,
			List<AssetAllocationItem> aaBisogniNew,
			List<AssetAllocationItem> aaBisogniOld, List<Vincolo> vincoliBisogni)
			throws RiskEngineException {
		// Denominator for euro bounds and for the PAC adjustment. It covers in-perimeter holdings
		// that have product parameters, across all needs.
		double ctvSuBisogni = GestorePortafogliBisogno21
				.calcolaCtvPortafoglioBisogni(ptf, true);
		// 0 = ok, 1 = migliorativo, 2 = ko
		int esito = 0;

		for (Vincolo v : vincoliBisogni) {
			// Only constraints whose first item has attribute CODICEBISOGNO are checked; any other
			// constraint is skipped.
			if (v.getItems().get(0) == null
					|| !("CODICEBISOGNO".equals((v.getItems()
							.get(0)).getAttributo()))) {
				continue;
			}
			int codiceVincoloBisogno = 0;
			try {
				codiceVincoloBisogno = Integer.parseInt((v
						.getItems().get(0)).getValore());
			} catch (NumberFormatException e) {
				throw new RiskEngineException(logger,
						1,
						"Valore vincolo su bisogno errato "
								+ v.getItems().get(0)
										.getValore() + ", ammessi [1;"
								+ TOTALE_BISOGNI + "]");
			}
			// A code outside 1..TOTALE_BISOGNI, such as 0 or 5, fails the whole check instead of
			// being skipped.
			if (codiceVincoloBisogno < 1 || codiceVincoloBisogno > TOTALE_BISOGNI) {
				throw new RiskEngineException(logger,
						1,
						"Valore vincolo su bisogno non valido: "
								+ codiceVincoloBisogno);
			} else {
				for (AssetAllocationItem aai : aaBisogniNew) {
					// Codes are compared as text, so the item code must be exactly "1" and not
					// "01" to match constraint 1.
					if (aai.getCodice().equals(codiceVincoloBisogno + "")) {
						// ho matchato bisogno
						double ctvRettificaPac = GestorePortafogliBisogno21
								.calcolaRettificaPvPPac(aai.getCodice(), ptf);
						double min;
						double max;
						// Euro bounds become weights, e.g. min 10000 plus a 2000 adjustment over
						// 100000 gives 0.12. Percent bounds only add the adjustment share, e.g.
						// 0.10 + 2000/100000 = 0.12.
						if ("EURO".equals(v.getUnita())) {
							min = ((v.getMin() + ctvRettificaPac) / ctvSuBisogni);
							max = ((v.getMax() + ctvRettificaPac) / ctvSuBisogni);
						} else {
							min = v.getMin() + (ctvRettificaPac / ctvSuBisogni);
							max = v.getMax() + (ctvRettificaPac / ctvSuBisogni);
						}
						// Checked after the adjustment, although the adjustment shifts both bounds
						// equally.
						if (max < min) {
							throw new RiskEngineException(
									logger,
									1,
									"Errore vincolo su bisogno "
											+ codiceVincoloBisogno
											+ " soglia massima inferiore alla minima");
						}
						if (aai.getPeso() < min || aai.getPeso() > max) {
							// fuori dalla soglia
							int migliorativo = checkMigliorativo(aai,
									aaBisogniOld, min, max);
							if (migliorativo == 1) {
								logger.debug("Bisogno fuori soglia: "
										+ codiceVincoloBisogno + " perc: "
										+ aai.getPeso() + " range [" + min
										+ ";" + max
										+ "], esito MIGLIORATIVO");
							} else {
								logger.debug("Bisogno fuori soglia: "
										+ codiceVincoloBisogno + " perc: "
										+ aai.getPeso() + " range [" + min
										+ ";" + max + "], esito KO");
							}
							// Taking the maximum lets any KO (2) dominate. An improvement (1) is
							// reported only if no need is KO, e.g. per-need results 1, 0, 2 give
							// 2.
							esito = Math.max(esito, migliorativo);
						}
						// Only the first allocation item with the matching code is checked for
						// each constraint.
						break; // esco dal loop su bisogni per confrontare
								// vincolo con prossimo
					}
				}
			}
		}
		return esito;
	}

	/**
	 * Returns 1 only when the old weight was also outside [min, max] and the new weight is
	 * strictly closer to its nearest bound. For range [0.2, 0.3], old 0.5 (distance 0.2) and new
	 * 0.35 (distance 0.05) give 1. An old weight inside the range, or a need absent from the old
	 * list, gives 2.
	 */
	private static int checkMigliorativo(AssetAllocationItem aaiNew,
			List<AssetAllocationItem> aaiOld, double min, double max) {
		String codiceBisogno = aaiNew.getCodice();
		double pesoNew = aaiNew.getPeso();

		for (AssetAllocationItem aai : aaiOld) {
			if (aai.getCodice().equals(codiceBisogno + "")) {
				double pesoOld = aai.getPeso();
				if (pesoOld >= min && pesoOld <= max) {
					// il vecchio era nel range: non migliorativo
					return 2;
				} else if (Math.min(Math.abs(pesoNew - min),
						Math.abs(pesoNew - max)) < Math.min(
						Math.abs(pesoOld - min), Math.abs(pesoOld - max))) {
					return 1;
				} else
					// il nuovo non si avvicina al range
					return 2;
			}
		}
		// il bisogno manca nella vecchia --> non posso essere migliorativo
		return 2;
	}

	/**
	 * Rettifica il ctv dei pac rispetto al primo versamento del piano.
	 * 
	 * @param codiceBisogno
	 * @param ptf
	 * @return ctv rettifica pac rispetto a primo versamento per tutti i pac
	 *         del bisogno in perimetro
	 */
	private static double calcolaRettificaPvPPac(String codiceBisogno,
			PtfIsr ptf) {
		// Sums, for PAC holdings of the given need that are in perimeter and have positive value,
		// the value minus the PRIMO_VERSAMENTO_PIANO property. A holding worth 5000 with first
		// payment 3000 adds 2000.
		double ctvRettifica = 0;
		List<String> saldiPacDebug = new ArrayList<String>();
		for (Saldo s : ptf.getSaldi()) {
			SaldoSuitability ss = (SaldoSuitability) s;
			if (ss.isPac() && isInPerimetroBisogni(ss) && ss.getCtv() > 0) {
				ParametriProdotto pp = GestorePortafogliBisogno21
						.recuperaParametriPPDaAggregante(ss);
				if (pp != null) {
					int codiceBisognoTitolo = getCodiceBisogno(pp);
					if (codiceBisogno.equals(codiceBisognoTitolo + "")) {
						// stesso pac
						try {
							// Double.valueOf throws NullPointerException when the property is
							// absent and NumberFormatException when it is not numeric. Both are
							// caught below, so that holding adds nothing and the sum continues.
							ctvRettifica += ((ss.getCtv()) - Double.valueOf(ss
									.getProperty("PRIMO_VERSAMENTO_PIANO")));
							saldiPacDebug.add(ss.getCodiceCompleto());
						} catch (NumberFormatException e) {
							logger.error("Info pac mancanti su saldo pac: "
									+ ss.getCodiceCompleto());
						} catch (NullPointerException e) {
							logger.error("Info pac mancanti su saldo pac: "
									+ ss.getCodiceCompleto());
						}
					}
				}
			}
		}
		return ctvRettifica;
	}

	/**
	 * @param ptf
	 * @param aaBisogni
	 * @param vincoliBisogni
	 * @return
	 */
	public static double calcolaIndiceAllineamentoBisogni(PtfIsr ptf,
			List<AssetAllocationItem> aaBisogni, List<Vincolo> vincoliBisogni)
			throws RiskEngineException {
		// distanza tra sforamento e ampiezza intervallo.
		double[] distanzeMin = new double[TOTALE_BISOGNI];
		// Same range construction as isInSogliaBisogni. Each need keeps the normalised distance
		// from its last matching constraint, and needs with no constraint stay at 0.
		double ctvSuBisogni = GestorePortafogliBisogno21
				.calcolaCtvPortafoglioBisogni(ptf, true);
		for (Vincolo v : vincoliBisogni) {
			if (v.getItems().get(0) == null
					|| !("CODICEBISOGNO".equals((v.getItems()
							.get(0)).getAttributo()))) {
				continue;
			}
			int codiceVincoloBisogno = 0;
			try {
				codiceVincoloBisogno = Integer.parseInt((v
						.getItems().get(0)).getValore());
			} catch (NumberFormatException e) {
				throw new RiskEngineException(logger,
						1,
						"Valore vincolo su bisogno errato "
								+ v.getItems().get(0)
										.getValore()
								+ ", ammessi [1;" + TOTALE_BISOGNI + "]");
			}
			if (codiceVincoloBisogno < 1 || codiceVincoloBisogno > TOTALE_BISOGNI) {
				throw new RiskEngineException(logger,
						1,
						"Valore vincolo su bisogno non valido: "
								+ codiceVincoloBisogno);
			} else {
				for (AssetAllocationItem aai : aaBisogni) {
					if (aai.getCodice().equals(codiceVincoloBisogno + "")) {
						// ho matchato bisogno
						double ctvRettificaPac = GestorePortafogliBisogno21
								.calcolaRettificaPvPPac(aai.getCodice(), ptf);
						double min;
						double max;
						if ("EURO".equals(v.getUnita())) {
							min = ((v.getMin() + ctvRettificaPac) / ctvSuBisogni);
							max = ((v.getMax() + ctvRettificaPac) / ctvSuBisogni);
						} else {
							min = v.getMin() + (ctvRettificaPac / ctvSuBisogni);
							max = v.getMax() + (ctvRettificaPac / ctvSuBisogni);
						}
						if (max < min) {
							throw new RiskEngineException(
									logger,
									1,
									"Errore vincolo su bisogno "
											+ codiceVincoloBisogno
											+ " soglia massima inferiore alla minima");
						}
						if (aai.getPeso() < min || aai.getPeso() > max) {
							// fuori dalla soglia
							logger.debug("Bisogno fuori soglia: "
									+ codiceVincoloBisogno + " perc: "
									+ aai.getPeso() + " range [" + min + ";"
									+ max + "]");
							// Distance to the nearest bound divided by the range width, with
							// differences taken in BigDecimal. Weight 0.5 against [0.2, 0.3] gives
							// 0.2 / 0.1 = 2.
							distanzeMin[codiceVincoloBisogno - 1] = Math
									.min(
											Math.abs(BigDecimal.valueOf(aai.getPeso()).subtract(BigDecimal.valueOf(min)).doubleValue()),
											Math.abs(Math.abs(BigDecimal.valueOf(aai.getPeso()).subtract(BigDecimal.valueOf(max))
													.doubleValue())))
									/ Math.max(
											TOLLERANZA_DENOMINATORE_INDICATORE_ADERENZA_BISOGNI, BigDecimal.valueOf(max).subtract(BigDecimal.valueOf(min)).doubleValue());
						} else {
							// A weight inside the range resets the distance, even if an earlier
							// constraint for the same need had set one.
							distanzeMin[codiceVincoloBisogno - 1] = 0;
						}
						break; // esco dal loop su bisogni per confrontare
								// vincolo con prossimo
					}
				}
			}
		}
		// The mean is always over all four needs, unconstrained ones included.
		double distanzaMedia = 0;
		for (int i = 0; i < TOTALE_BISOGNI; i++) {
			distanzaMedia += distanzeMin[i];
		}
		// With distances 2, 0, 0, 0 the mean is 0.5 and the index 0.5. Any mean of 1 or more
		// clamps to 0.
		distanzaMedia /= TOTALE_BISOGNI;
		// distanza media normalizzata
		return Math.max(0, (1 - distanzaMedia));
	}

	/**
	 * Calcola e restuisce la mappatura delle informazioni dei attributi bisogni
	 * con ctv da sommare
	 * 
	 * @param ptf
	 * @param importoInvestibile
	 * @return
	 */
	@Override
	public AssetAllocation calcolaMappaturaBisogni(PtfIsr ptf,
			double importoInvestibile) {

		// Produces one item per need, always four, with the need's in-perimeter holding value
		// divided by importoInvestibile as its weight.
		List<AssetAllocationItem> assetAllocationItems = new ArrayList<AssetAllocationItem>();

		double ctvSuBisogni[] = new double[TOTALE_BISOGNI];
		for (Saldo s : ptf.getSaldi()) {
			SaldoSuitability ss = (SaldoSuitability) s;
			// Out-of-perimeter holdings are logged and left out of every need's total.
			if (!isInPerimetroBisogni(ss)) {
				logger.debug(ss.getCodiceCatalogo()
						+ " fuori perimetro bisogni");
				continue;
			}
			ParametriProdotto pp = GestorePortafogliBisogno21
					.recuperaParametriPPDaAggregante(ss);
			if (pp != null) {
				// A holding whose product parameters lack a valid need code makes getCodiceBisogno
				// throw IllegalArgumentException, which ends the whole mapping.
				int codiceBisognoTitolo = getCodiceBisogno(pp);
				ctvSuBisogni[codiceBisognoTitolo - 1] += ss.getCtv();
			}
		}

		for (int i = 0; i < TOTALE_BISOGNI; i++) {
			AssetAllocationItem aai = new AssetAllocationItem();
			// Example: 30000 on need 2 with 120000 investable gives weight 0.25. Needs with no
			// holdings get weight 0.
			double peso = ctvSuBisogni[i] / importoInvestibile;
			String codiceBisogno = (i + 1) + "";
			aai.setCodice(codiceBisogno);
			aai.setPeso(peso);
			aai.setDescrizione("BISOGNO" + codiceBisogno);
			aai.setDescrizioneBreve("");
			// The item is appended only when aggiornaAssetAllocationItemsPAA returns false.
			if (!aggiornaAssetAllocationItemsPAA(aai, peso, assetAllocationItems)) {
				assetAllocationItems.add(aai);
			}
		}
		AssetAllocation assetAllocation = new AssetAllocation();
		assetAllocation.getAssetAllocationItems().addAll(assetAllocationItems);
		return assetAllocation;
	}

	/**
	 * Legge il codice bisogno dai parametri prodotto, usando la chiave della
	 * finalità configurata. Lancia IllegalArgumentException se il codice
	 * manca o non è valido.
	 * 
	 * @param pp
	 * @return
	 */
	public static int getCodiceBisogno(ParametriProdotto pp) {
		int codiceBisognoTitolo = 0;
		try {
			// Integer.parseInt throws NumberFormatException for a null value, so a missing key and
			// a non-numeric value produce the same "non censito" error.
			codiceBisognoTitolo = Integer.parseInt(pp.getParametriProdottoMap().get(getChiaveBisogni()));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Il titolo "
					+ pp.getCodiceTitolo() + " non ha un codice bisogno "
					+ "censito");
		}
		if (codiceBisognoTitolo < 1 || codiceBisognoTitolo > TOTALE_BISOGNI) {
			throw new IllegalArgumentException("Il titolo "
					+ pp.getCodiceTitolo() + " non ha un codice bisogno non "
					+ "valido: " + codiceBisognoTitolo);
		}
		return codiceBisognoTitolo;
	}
	
	private static String getChiaveBisogni() {
		// The finalità key at position 1 is read once and then reused. If it is absent, the field
		// stays null and configuration is read again on the next call.
		if (chiaveBisogni == null) {
			SortedMap<Integer, String> chiaviConfigurate = GestoreConfigurazioni.getInstance().getParametriProdottoFinalita();
			chiaveBisogni = chiaviConfigurate.get(new Integer(1));
		}
		return chiaveBisogni;
	}
	private static String chiaveBisogni=null;

	/**
	 * In caso di errori permette in perimetro.
	 * 
	 * @param s
	 * @return
	 */
	public static boolean isInPerimetroBisogni(SaldoSuitability s) {
		// A missing holding or missing property list counts as in perimeter.
		if (s == null || s.getProperties() == null) {
			return true;
		}
		String perimetroConsulenzakey = PPEVariablesI.propertyPerimetroConsulenzaKey
				.getValue();
		for (InfoAggiuntivaSE i : s.getProperties()) {
			// The first property with the configured perimeter key decides. Holdings without that
			// property are in perimeter.
			if (perimetroConsulenzakey.equals(i.getKey())) {
				boolean inPerimetro = true;
				try {
					// Only text equal to "true" in any case gives true, and any other text gives
					// false. A null value throws on toLowerCase and ends as true through the
					// catch.
					inPerimetro = Boolean.parseBoolean(i.getValue()
							.toLowerCase());
				} catch (Exception e) {
					inPerimetro = true;
				}
				return inPerimetro;
			}
		}
		return true;
	}

	/**
	 * Somma il ctv dei saldi dentro (o fuori) dal perimetro bisogni.
	 * 
	 * @param ptfIsr
	 * @param inPerimetro
	 * @return
	 */
	public static double calcolaCtvPortafoglioBisogni(PtfIsr ptfIsr,
			boolean inPerimetro) {
		return calcolaCtvPortafoglioBisogni(ptfIsr, -1, inPerimetro);
	}

	/**
	 * A codiceBisogno of -1 includes all needs. Holdings with no product parameters are skipped
	 * whatever the flag.
	 */
	public static double calcolaCtvPortafoglioBisogni(PtfIsr ptfIsr,
			int codiceBisogno, boolean inPerimetro) {
		double ctv = 0;
		for (Object saldoObject : ptfIsr.getSaldi()) {
			SaldoSuitability saldo = (SaldoSuitability) saldoObject;
			ParametriProdotto pp = GestorePortafogliBisogno21
					.recuperaParametriPPDaAggregante(saldo);

			if (pp == null
					|| (codiceBisogno != -1 && getCodiceBisogno(pp) != codiceBisogno)) {
				continue;
			}

			// The flag selects which side of the perimeter is summed; holdings on the other side
			// are skipped.
			if (!inPerimetro && !(isInPerimetroBisogni(saldo))) {
				ctv += saldo.getCtv();
			} else if (inPerimetro && (isInPerimetroBisogni(saldo))) {
				ctv += saldo.getCtv();
			} else {
				continue;
			}
		}
		return ctv;
	}

	/**
	 * Returns only CODICEBISOGNO constraints, in the order of their first value.
	 */
	public static List<Vincolo> estraiVincoliBisogni(
			List<Vincolo> vincoliRichiesta) {
		List<Vincolo> vincoliBisogni = new ArrayList<Vincolo>();
		for (Vincolo v : vincoliRichiesta) {
			if (v.getItems().get(0) != null
					&& "CODICEBISOGNO".equals((v.getItems()
							.get(0)).getAttributo())) {
				vincoliBisogni.add(v);
			}
		}
		// Values are compared as strings, which matches numeric order for the single-digit codes 1
		// to 4.
		Collections.sort(vincoliBisogni, new Comparator<Vincolo>() {
			@Override
			public int compare(Vincolo v1, Vincolo v2) {
				return v1.getItems().get(0).getValore()
						.compareTo(v2.getItems().get(0).getValore());
			}
		});
		return vincoliBisogni;
	}

	/**
	 * La richiesta contiene vincoli su tutti i bisogni?
	 * 
	 * @param vincoliRichiesta
	 * @return
	 */
	public static boolean mancanoVincoliBisogni(List<Vincolo> vincoliRichiesta) {
		// Returns true when any of the four needs has no constraint or when a constraint value is
		// not numeric, and false only when all four are covered.
		boolean[] vincoli = new boolean[TOTALE_BISOGNI];
		for (Vincolo v : vincoliRichiesta) {
			if (v.getItems().get(0) != null
					&& "CODICEBISOGNO".equals((v.getItems()
							.get(0)).getAttributo())) {
				try {
					vincoli[Integer.parseInt(v.getItems().get(0).getValore()) - 1] = true;
				} catch (NumberFormatException e) {
					logger.error("bisogno in richiesta non valido: "
							+ v.getItems().get(0));
					return true;
				}
			}
		}
		for (boolean v : vincoli) {
			if (!v) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns null only when the first item is null. The attribute is not checked, so callers pass
	 * lists already filtered to need constraints.
	 */
	public static Integer estraiCodiceBisogno(Vincolo v) {
		if (v.getItems().get(0) == null) {
			return null;
		}
		int codiceVincoloBisogno = 0;
		try {
			codiceVincoloBisogno = Integer.parseInt((v
					.getItems().get(0)).getValore());
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Valore vincolo su bisogno "
					+ "errato " + v.getItems().get(0).getValore()
					+ ", ammessi [1;" + TOTALE_BISOGNI + "]");
		}
		if (codiceVincoloBisogno < 1 || codiceVincoloBisogno > TOTALE_BISOGNI) {
			throw new IllegalArgumentException("Valore vincolo su bisogno non"
					+ " valido: " + codiceVincoloBisogno);
		} else {
			return codiceVincoloBisogno;
		}
	}

	public static double[] calcolaCtvAllocatoSuAreeBisogni(PtfIsr ptf,
			List<Vincolo> vincoliBisogni) {
		// Each entry holds the in-perimeter value of holdings in that need; needs without a
		// constraint stay at 0.
		double[] ctvAllocatoSuAreeBisogni = new double[TOTALE_BISOGNI];
		for (Vincolo v : vincoliBisogni) {
			Integer codiceVincoloBisogno = GestorePortafogliBisogno21
					.estraiCodiceBisogno(v);
			if (codiceVincoloBisogno == null) {
				continue;
			}
			ctvAllocatoSuAreeBisogni[codiceVincoloBisogno - 1] = GestorePortafogliBisogno21
					.calcolaCtvPortafoglioBisogni(ptf, codiceVincoloBisogno,
							true);
			logger.debug("Bisogno: " + codiceVincoloBisogno
					+ " ctv allocato in richiesta: "
					+ ctvAllocatoSuAreeBisogni[codiceVincoloBisogno - 1]);
		}
		return ctvAllocatoSuAreeBisogni;
	}

	/**
	 * Uses the first constraint for the need. A PERC maximum is scaled by ctvCalcoloPerc, while
	 * any other unit is taken as an amount, and the PAC adjustment on ptfNew is then added.
	 * Returns 0 when no constraint matches.
	 */
	public static double maxAllocabileSuBisogno(List<Vincolo> vincoliBisogni,
			double ctvCalcoloPerc, int codiceBisogno, PtfIsr ptfNew) {
		for (Vincolo v : vincoliBisogni) {
			Integer codiceVincoloBisogno = GestorePortafogliBisogno21
					.estraiCodiceBisogno(v);
			if (codiceVincoloBisogno == null
					|| codiceVincoloBisogno != codiceBisogno) {
				continue;
			}
			double max = v.getMax();
			if ("PERC".equals(v.getUnita())) {
				// Example: max 0.3 with ctvCalcoloPerc 100000 gives 30000, and a 2000 adjustment
				// then gives 32000.
				max *= ctvCalcoloPerc;
			}
			max += calcolaRettificaPvPPac(codiceBisogno + "", ptfNew);
			return max;
		}
		return 0.;
	}

	/**
	 * Recupera i parametri prodotto. Nel caso non esistano ritorna null.
	 * Gestione di eventuali parametri associati ai multiriferimenti
	 * in logica retrocompatibile 1.0/2.1
	 * 
	 * @param in
	 * @return
	 */
	public static ParametriProdotto recuperaParametriPPDaAggregante(SaldoSuitability in) {
		// By default the key is built from the holding itself.
		SaldoSuitability saldoPerChiave = in;
		if(in.getCodiceAggregante() != null && !"".equals(in.getCodiceAggregante())) {
			String codAggr = in.getCodiceAggregante();
			ParametriCatalogo21 pc = (ParametriCatalogo21) GestoreSuitability.getInstance().getParametroCatalogo(codAggr);
			// nel caso esiste l'aggregante recupero i param prodotto del 
			// multi riferimento
			if(pc != null && pc.isFamigliaPZ()) {
				saldoPerChiave = new SaldoSuitability();
				try {
					saldoPerChiave.setCodice(codAggr);
				} catch (Exception e) {
					saldoPerChiave = in;
				}
			}
		}
		// The retro-compatible factory builds the key and fetches the parameters, and its result
		// is returned unchanged, null included.
		ParametriProdottoKey ppk = GestoreProdottiPPEFactoryRetrocompatibile.getInstance()
				.getGestoreProdottiPPEImpl()
				.createParametriProdottoKey(saldoPerChiave);
		ParametriProdotto pp = GestoreProdottiPPEFactoryRetrocompatibile.getInstance()
				.getGestoreProdottiPPEImpl().getParametriProdotto(ppk);
		return pp;
	}

}
