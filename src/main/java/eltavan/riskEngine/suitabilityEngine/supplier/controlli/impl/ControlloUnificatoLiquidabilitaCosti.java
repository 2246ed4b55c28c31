package eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.suitabilityEngine.model.HPBucket;
import eltavan.riskEngine.suitabilityEngine.model.ParametriMifid;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControllo;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControlloCompleto;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.BucketI;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreErrori;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.ControlloSuitabilityAbstract;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD;
import eltavan.riskEngine.var.dataObject.Saldo;

/**
 * Controllo unificato di liquidabilita' e costi (TMDMIGL, COSTIMIGL e varianti). Ogni posizione
 * cade nel bucket di orizzonte del suo TMD residuo; per ogni bucket i &gt; 0 la quota di
 * controvalore nei bucket da i in poi non deve superare la quota che il cliente destina agli
 * stessi orizzonti (percentuali MiFID per bucket; senza, tutto entro l'orizzonte prevalente).
 * Fuori soglia e' migliorativo se la quota non supera quella del portafoglio originale.
 */
public class ControlloUnificatoLiquidabilitaCosti extends ControlloSuitabilityAbstract {

	public static final String PRIMO_BUCKET_FALLITO = "primoBucketFallito";

	public ControlloUnificatoLiquidabilitaCosti(String codice) {
		super(codice);
	}

	/** Non usati: il controllo confronta distribuzioni per bucket. */
	protected double misura(RichiestaSuitability richiesta, PtfIsr ptf) {
		return 0d;
	}

	protected double soglia(RichiestaSuitability richiesta) {
		return 0d;
	}

	public RisultatoControlloCompleto eseguiCheck(RichiestaSuitability richiesta) {
		List<BucketI> buckets = GestoreSuitability.getInstance().getParametri(richiesta.getParametriMifid().getCodiceBanca()).getOrizzontiTemporali();
		String servizio = richiesta.getParametriMifid().getServizio();
		List<SaldoSuitability> saldi = creaPtfAggregatoTmd(saldi(richiesta.getPtf()));
		double[] cum = cumulate(saldi, buckets, servizio);
		double[] orig = cumulate(creaPtfAggregatoTmd(saldi(richiesta.getPtfOriginale())), buckets, servizio);
		double[] soglie = soglieCumulate(richiesta.getParametriMifid(), buckets, orig);
		int fallito = -1;
		boolean migliorativo = true;
		for (int i = 1; i < buckets.size(); i++) {
			if (cum[i] > soglie[i] + EPS) {
				fallito = fallito < 0 ? i : fallito;
				migliorativo &= cum[i] <= orig[i] + EPS;
			}
		}
		if (fallito < 0) {
			return risultato(0, 0d, 0d, null);
		}
		int esito = migliorativo && isMigliorativoPossibile(richiesta) ? 1 : 2;
		String codiceBucket = buckets.get(fallito).getCodice();
		String sep = GestoreErrori.DEFAULT_SEPARATOR;
		RisultatoControlloCompleto ris = risultato(esito, cum[fallito], soglie[fallito],
				getCodice() + ": " + codiceBucket + sep + cum[fallito] + sep + soglie[fallito] + ": quota oltre la soglia");
		ris.getRisultatoComplessivo().getExtraInfoTitolo().put(PRIMO_BUCKET_FALLITO, codiceBucket);
		List<SaldoSuitability> fuori = new ArrayList<SaldoSuitability>();
		for (SaldoSuitability s : saldi) {
			int idx = indice(new CalcolatoreTMD().calcolaTMD(s, servizio), buckets);
			if (idx >= fallito) {
				fuori.add(s);
			}
			ris.addRisultatoControllo(s.getCodiceCompleto(), new RisultatoControllo(getCodice(), idx >= fallito ? esito : 0, idx, 0d, null));
		}
		// COSTIMIGL_3: {bucket fallito, posizioni del bucket fallito e dei successivi} (posizioni critiche 3)
		ris.setGenericData("COSTIMIGL_3".equals(getCodice()) ? new Object[] { codiceBucket, fuori } : fuori);
		return ris;
	}

	private static List<Saldo> saldi(PtfIsr ptf) {
		return ptf == null ? new ArrayList<Saldo>() : ptf.getSaldi();
	}

	/** Quote cumulate di controvalore: posizione i = quota nei bucket da i in poi. */
	protected double[] cumulate(List<SaldoSuitability> saldi, List<BucketI> buckets, String servizio) {
		double[] cum = new double[buckets.size()];
		double tot = 0d;
		for (SaldoSuitability s : saldi) {
			tot += s.getCtv();
		}
		if (tot <= 0d) {
			return cum;
		}
		for (SaldoSuitability s : saldi) {
			int idx = indice(new CalcolatoreTMD().calcolaTMD(s, servizio), buckets);
			for (int i = 0; i <= idx; i++) {
				cum[i] += s.getCtv() / tot;
			}
		}
		return cum;
	}

	/** Soglie cumulate del cliente per bucket (orig: cumulate del portafoglio originale). */
	protected double[] soglieCumulate(ParametriMifid mifid, List<BucketI> buckets, double[] orig) {
		double[] soglie = new double[buckets.size()];
		List<HPBucket> hp = mifid.getHpBucketList();
		if (hp != null && !hp.isEmpty()) {
			for (int i = 0; i < buckets.size(); i++) {
				for (HPBucket b : hp) {
					int j = posizione(b.getCodice(), buckets);
					if (j >= i) {
						soglie[i] += b.getPerc();
					}
				}
			}
		} else {
			int idx = indice(mifid.getHpPrevalente(), buckets);
			for (int i = 0; i <= idx && i < soglie.length; i++) {
				soglie[i] = 1d;
			}
		}
		return soglie;
	}

	private static int posizione(String codice, List<BucketI> buckets) {
		for (int i = 0; i < buckets.size(); i++) {
			if (buckets.get(i).getCodice().equals(codice)) {
				return i;
			}
		}
		return -1;
	}

	/** Indice del primo bucket il cui massimo contiene il tempo (l'ultimo se lo supera). */
	public static int indice(double tempo, List<BucketI> buckets) {
		for (int i = 0; i < buckets.size(); i++) {
			if (tempo <= buckets.get(i).getMassimo()) {
				return i;
			}
		}
		return buckets.size() - 1;
	}

	/** Posizioni fuse per chiave di rapporto, nell'ordine della prima occorrenza. */
	public static List<SaldoSuitability> creaPtfAggregatoTmd(List<Saldo> saldi) {
		Map<String, SaldoSuitability> mappa = new LinkedHashMap<String, SaldoSuitability>();
		for (Saldo s : saldi) {
			SaldoSuitability saldo = (SaldoSuitability) s;
			String chiave = generaChiaveAggrRap(saldo);
			SaldoSuitability gia = mappa.get(chiave);
			if (gia == null) {
				mappa.put(chiave, (SaldoSuitability) saldo.clone());
			} else {
				gia.setCtv(gia.getCtv() + saldo.getCtv());
				gia.setQuantita(gia.getQuantita() + saldo.getQuantita());
			}
		}
		return new ArrayList<SaldoSuitability>(mappa.values());
	}

	/** Chiave di aggregazione per rapporto: codice completo e rapporto (sesto codice). */
	public static String generaChiaveAggrRap(SaldoSuitability saldo) {
		return saldo.getCodiceCompleto() + GestoreErrori.DEFAULT_SEPARATOR + (saldo.getSestoCodice() == null ? "" : saldo.getSestoCodice());
	}
}
