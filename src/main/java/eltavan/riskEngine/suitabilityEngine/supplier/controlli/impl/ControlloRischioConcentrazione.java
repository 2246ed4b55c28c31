package eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControllo;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControlloCompleto;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.SogliaConcentrazioneKey;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.ControlloSuitabilityAbstract;
import eltavan.riskEngine.var.dataObject.Saldo;

/**
 * Controllo di concentrazione per emittente (RCONC e varianti): per ogni emittente e chiave di
 * concentrazione (tipologia emittente, rating, complessita') la quota del controvalore del
 * portafoglio non deve superare la soglia della chiave (1 o piu' = nessun limite). Sotto il
 * limite di concentrazione dei parametri il controllo non si applica. Fuori soglia e'
 * migliorativo se la quota non supera quella del portafoglio originale.
 * Dati generici del risultato: emittente -&gt; chiave -&gt; posizioni dei gruppi fuori soglia.
 */
public class ControlloRischioConcentrazione extends ControlloSuitabilityAbstract {

	public ControlloRischioConcentrazione(String codice) {
		super(codice);
	}

	protected double misura(RichiestaSuitability richiesta, PtfIsr ptf) {
		return 0d;
	}

	protected double soglia(RichiestaSuitability richiesta) {
		return 0d;
	}

	protected static List<SaldoSuitability> saldi(PtfIsr ptf) {
		List<SaldoSuitability> l = new ArrayList<SaldoSuitability>();
		if (ptf != null) {
			for (Saldo s : ptf.getSaldi()) {
				if (s.getCtv() > 0d) {
					l.add((SaldoSuitability) s);
				}
			}
		}
		return l;
	}

	private static double totale(List<SaldoSuitability> saldi) {
		double t = 0d;
		for (SaldoSuitability s : saldi) {
			t += s.getCtv();
		}
		return t;
	}

	public RisultatoControlloCompleto eseguiCheck(RichiestaSuitability richiesta) {
		GestoreSuitability gs = GestoreSuitability.getInstance();
		String rischio = richiesta.getParametriMifid().getRischio();
		List<SaldoSuitability> saldi = saldi(richiesta.getPtf());
		double ii = totale(saldi);
		List<SaldoSuitability> saldiOrig = saldi(richiesta.getPtfOriginale());
		double iiOrig = totale(saldiOrig);
		Map<String, Map<SogliaConcentrazioneKey, Double>> ctvOrig = gs.getConcentrazioniCtvPerEmittenteMap(saldiOrig, rischio, iiOrig);
		Map<String, Map<SogliaConcentrazioneKey, List<SaldoSuitability>>> gruppi = gs.getConcentrazioniPtfPerEmittenteMap(saldi, rischio, ii);
		Map<String, Map<SogliaConcentrazioneKey, List<SaldoSuitability>>> fuori = new LinkedHashMap<String, Map<SogliaConcentrazioneKey, List<SaldoSuitability>>>();
		int esito = 0;
		double peggiore = 0d;
		double sogliaPeggiore = 1d;
		if (ii > gs.getParametri(richiesta.getParametriMifid().getCodiceBanca()).getLimiteConcentrazione()) {
			for (Map.Entry<String, Map<SogliaConcentrazioneKey, List<SaldoSuitability>>> e : gruppi.entrySet()) {
				for (Map.Entry<SogliaConcentrazioneKey, List<SaldoSuitability>> g : e.getValue().entrySet()) {
					double soglia = getSogliaConcentazione(g.getKey()).doubleValue();
					double quota = totale(g.getValue()) / ii;
					if (soglia >= 1d || quota <= soglia + EPS) {
						continue;
					}
					Double old = ctvOrig.get(e.getKey()) == null ? null : ctvOrig.get(e.getKey()).get(g.getKey());
					boolean migliora = isMigliorativoPossibile(richiesta) && old != null && quota <= old.doubleValue() / iiOrig + EPS;
					esito = peggiore(esito, migliora ? 1 : 2);
					if (quota - soglia > peggiore - sogliaPeggiore) {
						peggiore = quota;
						sogliaPeggiore = soglia;
					}
					if (!fuori.containsKey(e.getKey())) {
						fuori.put(e.getKey(), new LinkedHashMap<SogliaConcentrazioneKey, List<SaldoSuitability>>());
					}
					fuori.get(e.getKey()).put(g.getKey(), g.getValue());
				}
			}
		}
		RisultatoControlloCompleto ris = risultato(esito, peggiore, sogliaPeggiore,
				esito == 0 ? null : getCodice() + ": emittenti oltre la soglia di concentrazione " + fuori.keySet());
		for (Map<SogliaConcentrazioneKey, List<SaldoSuitability>> m : fuori.values()) {
			for (List<SaldoSuitability> l : m.values()) {
				for (SaldoSuitability s : l) {
					ris.addRisultatoControllo(s.getCodiceCompleto(), new RisultatoControllo(getCodice(), esito, s.getCtv() / ii, 0d, null));
				}
			}
		}
		ris.setGenericData(datiGenerici(fuori, ii));
		return ris;
	}

	/** Dati generici del risultato a partire dai gruppi fuori soglia. */
	protected Object datiGenerici(Map<String, Map<SogliaConcentrazioneKey, List<SaldoSuitability>>> fuori, double ii) {
		return fuori;
	}

	/**
	 * Posizioni raggruppate per chiave di concentrazione; mappa vuota (nessuna concentrazione)
	 * se l'importo investibile non supera il limite.
	 */
	public Map<SogliaConcentrazioneKey, List<SaldoSuitability>> estraiMappaConcentrazione(List<SaldoSuitability> saldi, double limite, double ii) {
		Map<SogliaConcentrazioneKey, List<SaldoSuitability>> map = new LinkedHashMap<SogliaConcentrazioneKey, List<SaldoSuitability>>();
		if (ii <= limite) {
			return map;
		}
		for (SaldoSuitability s : saldi) {
			SogliaConcentrazioneKey key = GestoreSuitability.getInstance().getChiaveConcentrazione(s.getCodiceCatalogo());
			if (key != null) {
				if (!map.containsKey(key)) {
					map.put(key, new ArrayList<SaldoSuitability>());
				}
				map.get(key).add(s);
			}
		}
		return map;
	}

	/** Le soglie non dipendono dal profilo: come la versione senza profilo. */
	public Map<SogliaConcentrazioneKey, List<SaldoSuitability>> estraiMappaConcentrazione(String profilo, List<SaldoSuitability> saldi,
			double limite, double ii) {
		return estraiMappaConcentrazione(saldi, limite, ii);
	}

	/** Quota massima (frazione) della chiave; 1 o piu' = nessun limite. */
	public Double getSogliaConcentazione(SogliaConcentrazioneKey key) {
		return Double.valueOf(GestoreSuitability.getInstance().getSogliaConcentrazione(key));
	}
}
