package eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControlloCompleto;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.ComplessitaTitoloI;
import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriCatalogoSuitabilityI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.SogliaConcentrazioneComplessiKeyI;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.ControlloSuitabilityAbstract;
import eltavan.riskEngine.var.dataObject.Saldo;

/**
 * Concentrazione in titoli complessi (RCONCCOMPL e varianti): la distribuzione del portafoglio
 * per classe di complessita', cumulata (posizione i = quota nelle classi dalla i-esima in su,
 * posizione 0 = tutto, liquidita' compresa) e riferita all'importo investibile, non deve superare
 * in nessuna classe i &gt; 0 la soglia cumulata del profilo. Le soglie dipendono dal codice
 * esperienza (o dal rischio, per i clienti 2, 16 e 21) e dalla fascia di importo.
 */
public class ControlloRischioConcentrazioneComplessi extends ControlloSuitabilityAbstract {

	public static final String PRIMA_CLASSE_FALLITA = "PRIMA_CLASSE_FALLITA";

	/** Prima classe di complessita' considerata complessa. */
	public static final int CLASSE_COMPLESSA = 2;

	public ControlloRischioConcentrazioneComplessi(String codice) {
		super(codice);
	}

	protected double misura(RichiestaSuitability richiesta, PtfIsr ptf) {
		return 0d;
	}

	protected double soglia(RichiestaSuitability richiesta) {
		return 0d;
	}

	/** Chiave delle soglie: codice esperienza (di base) o rischio. */
	protected String chiaveSoglie(RichiestaSuitability richiesta) {
		return richiesta.getParametriMifid().getEspCon();
	}

	public RisultatoControlloCompleto eseguiCheck(RichiestaSuitability richiesta) {
		double ii = GestorePortafogliSE.getCtvPtf(richiesta.getPtf());
		double[] dist = getCumulatePtf(richiesta.getPtf() == null ? new ArrayList<Saldo>() : richiesta.getPtf().getSaldi(), ii);
		double[] soglie = getSoglieCumulate(chiaveSoglie(richiesta), ii);
		int fallita = -1;
		for (int i = 1; i < dist.length && ii > 0d; i++) {
			if (dist[i] > soglie[i] + EPS) {
				fallita = i;
				break;
			}
		}
		if (fallita < 0) {
			return risultato(0, 0d, 0d, null);
		}
		int esito = 2;
		PtfIsr orig = richiesta.getPtfOriginale();
		double iiOrig = GestorePortafogliSE.getCtvPtf(orig);
		if (isMigliorativoPossibile(richiesta) && dist[fallita] <= getCumulatePtf(orig.getSaldi(), iiOrig)[fallita] + EPS) {
			esito = 1;
		}
		String classe = getListaComplessita().get(fallita).getCodice();
		RisultatoControlloCompleto ris = risultato(esito, dist[fallita], soglie[fallita], getCodice() + ": classe di complessita' " + classe + " oltre la soglia");
		ris.getRisultatoComplessivo().getExtraInfoTitolo().put(PRIMA_CLASSE_FALLITA, classe);
		Map<String, String> dati = new HashMap<String, String>();
		dati.put(PRIMA_CLASSE_FALLITA, classe);
		ris.setGenericData(dati);
		return ris;
	}

	/** Classi di complessita' configurate, in ordine crescente di codice. */
	public static List<ComplessitaTitoloI> getListaComplessita() {
		List<ComplessitaTitoloI> l = new ArrayList<ComplessitaTitoloI>(GestoreSuitability.getInstance().getParametri().getComplessita());
		Collections.sort(l, new ComplessitaInvertComporator());
		return l;
	}

	/** Classe di complessita' del titolo in catalogo (0 se assente o non numerica). */
	public static int getClasseTitolo(String codiceCatalogo) {
		ParametriCatalogoSuitabilityI pc = GestoreSuitability.getInstance().getParametroCatalogo(codiceCatalogo);
		try {
			return pc == null || pc.getComplessita() == null ? 0 : Integer.parseInt(pc.getComplessita().trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static boolean isComplesso(String codiceCatalogo) {
		return getClasseTitolo(codiceCatalogo) >= CLASSE_COMPLESSA;
	}

	/** Distribuzione cumulata per classe dei controvalori, divisi per divisore (1 = valori assoluti). */
	public static double[] getCumulatePtf(List<Saldo> saldi, double divisore) {
		List<ComplessitaTitoloI> classi = getListaComplessita();
		double[] cum = new double[classi.size()];
		for (Saldo s : saldi) {
			int classe = getClasseTitolo(((SaldoSuitability) s).getCodiceCatalogo());
			for (int i = 0; i < classi.size(); i++) {
				if (i == 0 || Integer.parseInt(classi.get(i).getCodice()) <= classe) {
					cum[i] += s.getCtv() / divisore;
				}
			}
		}
		return cum;
	}

	/** Distribuzione cumulata riferita al controvalore totale delle posizioni. */
	public static double[] getCumulatePtf(List<Saldo> saldi) {
		return getCumulatePtf(saldi, Math.max(GestorePortafogliSE.calcolaCtvTotale(saldi), Double.MIN_VALUE));
	}

	/** Soglie cumulate per classe (1 = nessun limite) per la chiave e la fascia dell'importo. */
	public static double[] getSoglieCumulate(String chiave, double ii) {
		List<ComplessitaTitoloI> classi = getListaComplessita();
		double[] soglie = new double[classi.size()];
		for (int i = 0; i < classi.size(); i++) {
			soglie[i] = i == 0 ? 1d : soglia(chiave, ii, classi.get(i).getCodice());
		}
		return soglie;
	}

	/** Soglia configurata per chiave, importo e classe (o ALL / SINGLE); 1 se assente. */
	public static double soglia(String chiave, double ii, String classe) {
		GestoreSuitability gs = GestoreSuitability.getInstance();
		for (SogliaConcentrazioneComplessiKeyI k : gs.getSoglieConcentrazioneComplessiMap().keySet()) {
			if (k.match(chiave, ii, null, classe)) {
				return gs.getSogliaConcentrazioneComplessi(k);
			}
		}
		return 1d;
	}

	public static double[] getSoglie(RichiestaSuitability richiesta, double ii) {
		return getSoglieCumulate(richiesta.getParametriMifid().getEspCon(), ii);
	}
}
