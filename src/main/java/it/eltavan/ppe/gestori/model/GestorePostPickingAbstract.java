package it.eltavan.ppe.gestori.model;

import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.ppe.gestori.factory.GestorePostPickingFactory;
import it.eltavan.utility.NullLogger;
import it.eltavan.utility.engines.StackGestori;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.dataObject.Testata;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.Richiesta43;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestorePortafogli;
import eltavan.riskEngine.ppe.supplier.SupplierPPE;
import eltavan.riskEngine.suitabilityEngine.model.ParametriMifid;
import eltavan.riskEngine.suitabilityEngine.model.Richiesta31;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControllo;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControlloCompleto;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.SupplierSuitability;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.utility.RiskEngineException;

/**
 * Gestisce le funzionalità post-picking con funzionalità Singleton.
 */
public abstract class GestorePostPickingAbstract {

	private static final Logger	LOGGER	= Logger.getLogger(GestorePostPickingAbstract.class);

	/**
	 * Built at class load, so the null checks in getInstance only matter after cleanUp.
	 */
	private static volatile GestorePostPickingAbstract instance = GestorePostPickingFactory.getInstance().getGestorePostPickingImpl();

	/**
	 * Esegue l'elaborazione post-picking del messaggio
	 * @param messaggio
	 * @throws RiskEngineException 
	 */
	public abstract void execute(Messaggio messaggio) throws RiskEngineException;

	public static GestorePostPickingAbstract getInstance() {
		if (instance == null) {
			synchronized (GestorePostPickingAbstract.class) {
				if (instance == null) {
					instance = GestorePostPickingFactory.getInstance().getGestorePostPickingImpl();
				}
			}

			// Registration runs only when instance was null on entry, that is after cleanUp. The
			// instance built by the static initializer is not registered here.
			StackGestori.getInstance().inserisciGestore(instance);
		}
		return instance;
	}

	/**
	 * Calcola la differenza tra l'importo investibile e il controvalore del portafoglio arrotondato ai lotti minimi
	 * @param richiesta51
	 * @param ptf portfoglio finale
	 * @return
	 */
	protected Double dC(Richiesta51 richiesta51, PtfIsr ptf) {

		// Estraggo il portfoglio cash
		PtfIsr ptfT = getPtfCash(ptf);

		// Must run before the sum: dLm overwrites each saldo's ctv with the lot-rounded value on
		// the portfolio returned by getPtfCash.
		dLm(richiesta51, ptfT); // Calcolo il LM per ogni titolo

		return richiesta51.getParametriPicking().getImportoInvestibile() - dCtvPtf(ptfT);
	}

	/**
	 * Same difference as dC, but on ctv values without lot rounding.
	 */
	protected Double dCnaLm(Richiesta51 richiesta51, PtfIsr ptf) {
		return richiesta51.getParametriPicking().getImportoInvestibile() - dCtvPtf(getPtfCash(ptf));
	}

	/**
	 * Restituisce la somma dei controvalori di un portafoglio
	 * 
	 * @param PtfIsr
	 *            ptf il portafoglio di cui sommare i controvalori
	 * @return double il controvalore totale del portafoglio passato
	 */
	protected double dCtvPtf(PtfIsr ptf) {
		// A null portfolio counts as zero ctv.
		if(ptf==null)
			return 0.0d;
		List<Saldo> saldiPicking = ptf.getSaldi();
		double ctvTotalePicking = 0.0d;
		for (Saldo saldo : saldiPicking) {
			// Every saldo must be a SaldoSuitability, otherwise ClassCastException.
			ctvTotalePicking += ((SaldoSuitability) saldo).getCtv();
		}
		return ctvTotalePicking;
	}

	/**
	 * Determina il lotto minimo limite inferiore per un titolo partendo dal suo codice
	 * 
	 * @param String
	 *            codice il codice del titolo
	 * @return il lotto minimo limite inferiore recuperato dall'anagrafica
	 */
	protected double determinaLMI(String codice) {
		return GestoreTitoliAbstract.getInstance().llminI(codice);
	}

	protected double dls(String codice) {
		return GestoreTitoliAbstract.getInstance().llminS(codice);
	}

	protected String dMlm(String codice) {
		return GestoreTitoliAbstract.getInstance().lmlMin(codice);
	}

	/**
	 * Restituisce una copia del portafoglio passato; se la copia non riesce restituisce un portafoglio vuoto.
	 *
	 */
	protected PtfIsr getPtfCash(PtfIsr ptf) {

		// If cloning fails, this empty portfolio is returned, so dC and dCnaLm yield the whole
		// importo investibile.
		PtfIsr ptfT = new PtfIsr();
		// Ne faccio una copia
		try {
			ptfT = (PtfIsr) ptf.clone();
		} catch (CloneNotSupportedException e) {
			NullLogger.getLogger("").debug(e);
		}

		return ptfT;

	}

	/**
	 * Aggiorna il CTV Lotto Minimo
	 * 
	 * @param Richiesta51
	 *            richiesta51 la richiesta51
	 * @param PtfIsr
	 *            ptfPicking il porafoglio di picking engine
	 * @return void
	 */

	protected void dLm(Richiesta51 richiesta51, PtfIsr ptfPicking) {
		double ii = richiesta51.getImportoInvestibileOriginale();
		// T2rp is filled only when absent on entry; later calls keep the first ratios. The ratio
		// uses the original importo, e.g. ctvPost 2500 over 10000 gives 0.25.
		boolean trp = richiesta51.getT2rp() == null;
		if (trp) {
			richiesta51.setT2rp(new HashMap<>());
		}
		for (Iterator<?> iterator = ptfPicking.getSaldi().iterator(); iterator.hasNext();) {
			SaldoSuitability saldo = (SaldoSuitability) iterator.next();
			String codiceCompleto = saldo.getCodiceCompleto();
			double ctvPre = saldo.getCtv();
			// Calcola il controvalore lotto minimo
			double ctvPost = dCtvLM(richiesta51, saldo);
			double qtaPost = 0;
			// Determino la quantità con lo stesso ctv (valorizzata solo per il portafoglio modificato)
			SaldoSuitability saldoOrig = GestorePortafogli.saldoDaPtfPerCodiceCompleto(codiceCompleto,
					richiesta51.getPtfInEssere().getSaldi());
			if (saldoOrig != null) {
				// qtaPost stays 0 for securities not held in ptfInEssere.
				qtaPost = GestorePPEUtils.getNewQty(saldoOrig, ctvPre, ctvPost, saldoOrig.getQuantita());
			}

			if (trp) {
				richiesta51.getT2rp().put(codiceCompleto, ctvPost / ii);
			}

			LOGGER.debug("saldo " + codiceCompleto + "\t arrotondamento " + "CtvPre: " + ctvPre + "\t ctvPost: "
					+ ctvPost);
			double vr = GestoreTitoliAbstract.getInstance().getVR(codiceCompleto, ctvPost, qtaPost);
			saldo.setCtv(ctvPost);
			saldo.setValoreRichiesta(vr);
		}
	}

	/**
	 * Calcola il controvalore sull'importo investibile arrotondato ai lotti minimi.
	 * 
	 * @param Richiesta51
	 *            richiesta51 la richiesta51
	 * @param Saldo
	 *            saldo il saldo espresso in controvalore rispetto ll'importo investibile
	 * @return double il controvalore arrotondato al lotto minimo su Importo Investibile
	 */
	protected double dCtvLM(Richiesta51 richiesta51, SaldoSuitability saldo) {

		// Locale.ENGLISH fixes '.' as the decimal separator. Double.valueOf below cannot parse a
		// comma, so a locale-dependent format would throw NumberFormatException.
		DecimalFormat formatter = new DecimalFormat("0.0000", new DecimalFormatSymbols(Locale.ENGLISH));
		BigDecimal ii = BigDecimal.valueOf(richiesta51.getParametriPicking().getImportoInvestibile());
		String codiceCompleto = saldo.getCodiceCompleto();
		BigDecimal lmi = BigDecimal.valueOf(determinaLMI(codiceCompleto));
		BigDecimal lms = BigDecimal.valueOf(dls(codiceCompleto));
		boolean multipli = dMlm(codiceCompleto)
				.startsWith(PPEVariablesI.VALORE_MODALITA_LOTTO_MINIMO_MULTIPLO.getValue());

		BigDecimal ctvPBD = BigDecimal.valueOf(saldo.getCtv());

		// Recupero il controvalore del mantengo se presente
		BigDecimal ctvMBD = (richiesta51.getMvPtfO().get(codiceCompleto) == null) ? BigDecimal.ZERO
				: BigDecimal.valueOf(richiesta51.getMvPtfO().get(codiceCompleto)[0]).multiply(ii);

		// A missing entry, or a zero or negative first value, means no mantengo.
		boolean isMantengo = ctvMBD.compareTo(BigDecimal.ZERO) > 0;

		BigDecimal ctvMmax = (richiesta51.getMvPtfO().get(codiceCompleto) == null) ? BigDecimal.ZERO
				: BigDecimal.valueOf(richiesta51.getMvPtfO().get(codiceCompleto)[1]).multiply(ii);

		BigDecimal capSuc = isMantengo ? ctvPBD.subtract(ctvMBD).max(BigDecimal.ZERO)
				: ctvPBD.subtract(lmi).max(BigDecimal.ZERO);
		// This is the part of the excess above the floor (the mantengo, or the lower lot) that
		// gets cut. All of it is cut when it is smaller than the upper lot, none otherwise. E.g.
		// ctv 1300, lower lot 1000, upper lot 500: the excess of 300 is below 500, so the result
		// falls back to 1000.
		BigDecimal r = lms.compareTo(capSuc) <= 0 ? BigDecimal.ZERO : capSuc;

		// In multiple mode only whole upper lots above the floor survive. E.g. ctv 12350, lower
		// lot 1000, upper lot 500: excess 11350, remainder 350, result 12000. A zero upper lot or
		// a zero excess cuts nothing.
		if (multipli) {
			r = (capSuc.compareTo(BigDecimal.ZERO) > 0 && lms.compareTo(BigDecimal.ZERO) > 0) ? capSuc.remainder(lms)
					: BigDecimal.ZERO;
		}
		// When the kept value equals its maximum, the position is returned as kept, with no lot
		// rounding.
		if (isMantengo && ctvMBD.compareTo(ctvMmax) == 0) {
			// Mantengo diretto
			return Double.valueOf(formatter.format(ctvMBD.doubleValue()));
		}
		if (isMantengo && ctvMBD.compareTo(ctvMmax) != 0) {

			BigDecimal diff = ctvPBD.subtract(r);
			// Rounding may cut the position but never below the kept amount.
			BigDecimal ctvPost = diff.max(ctvMBD);

			// Se richiesto da variabile di sistema, verifico il
			// vincolo di PercMinTitoliDelta
			BigDecimal ctvPostFinale = applicaPercMinDelta(richiesta51, codiceCompleto, ctvPost, ctvMBD);

			return Double.valueOf(formatter.format(ctvPostFinale.doubleValue()));
		}
		// Without mantengo the result is also floored to a whole unit, e.g. 12000.7 becomes 12000.
		return (Math.floor(ctvPBD.subtract(r).doubleValue()));
	}

	/**
	 * la logica per evitare l'inserimento di nuove posizioni il cui
	 * controvalore sia inferiore alla percentuale di PercMinTitoliDelta
	 * sull'Importo investibile al netto dei mantengo (derivata dalla strategia effettiva);
	 * viene chiamata dal metodo dCtvLM
	 * 
	 * @param richiesta51
	 *            richiesta in formto 51
	 * @param codice
	 *            Codice altamente distintivo del titolo oggetto della verifica
	 * @param ctvFinale
	 *            Controvalore calcolato dal gestore arrotondamento
	 * @param ctvOld
	 *            Controvalore del mantengo
	 * @return Controvalore post-picking
	 */
	public BigDecimal applicaPercMinDelta(Richiesta51 richiesta51, String codice, BigDecimal ctvFinale,
			BigDecimal ctvOld) {

		if (!PPEVariablesI.APPLICA_PERCMIN_SU_MANTENGO.booleanValue())
			return ctvFinale;

		Strategia strategia = richiesta51.getStrategiaEffettiva();
		double pMinDelta = strategia.getPercMinTitoloDelta();

		if (pMinDelta <= 0)
			return ctvFinale;

		// Floored at zero, so mantengo larger than the importo give a zero minimum and any
		// positive increase passes.
		double iil = Math.max(0, richiesta51.getParametriPicking().getImportoInvestibile()
				- (richiesta51.getCtvMantengo() + richiesta51.getCtvMantengoRelaxed()));

		BigDecimal ctvDeltaMin = BigDecimal.valueOf(pMinDelta).multiply(BigDecimal.valueOf(iil));

		BigDecimal ctvDelta = ctvFinale.subtract(ctvOld);

		LOGGER.debug("Titolo mantengo: " + codice + ", PercMinTitoloDelta: " + pMinDelta + ", ctvDeltaMin: "
				+ ctvDeltaMin + " , ctvDeltaPickingArrotondatoLotti: " + ctvDelta);

		// The increase over the kept amount must exceed the minimum; an equal increase also
		// reverts to ctvOld. E.g. importo 100000 and mantengo 20000 give a base of 80000; with
		// 0.02 the minimum is 1600, so an increase of 1500 returns ctvOld.
		return ctvDelta.compareTo(ctvDeltaMin) <= 0 ? ctvOld : ctvFinale;
	}

	/**
	 * Esegue il controllo di fairness, chiamando la inspAD e la inspS. Se non verificate non esiste una soluzione
	 * ammissibile
	 * 
	 * @param Richiesta51
	 *            richiesta51 la richiesta51
	 * @param PtfIsr
	 *            ptfO portafoglio originale
	 * @param PtfIsr
	 *            ptfD portafoglio delta
	 * @param PtfIsr
	 *            ptfF portafoglio finale
	 * @return boolean controllo di irrealizzabilità
	 * @throws RiskEngineException 
	 */
	protected boolean inspF(Richiesta51 richiesta51, PtfIsr ptfO, PtfIsr ptfD, PtfIsr ptfF) throws RiskEngineException {

		// Skipped when ptfFmod is set. An AD failure only reaches generaEccezione with "13" when
		// ATTIVA_TEST432_POST_PICKING is on; otherwise it does not affect the result.
		if (!richiesta51.isPtfFmod() && !inspAD(richiesta51, ptfO, ptfD, ptfF)) {
			if (PPEVariablesI.ATTIVA_TEST432_POST_PICKING.booleanValue())
				GestoreErroriAbstract.getInstance().generaEccezione("13");
		}

		// The result depends only on suitability, and with ptfFmod set it is true without any
		// check. Passing true stores the SE outcome even when negative.
		if (!richiesta51.isPtfFmod() && !inspS(richiesta51, ptfO, ptfD, ptfF, true))
			return false;
		else
			return true;

	}

	/**
	 * Esegue il controllo di suitability sui portafogli originale, delta e finale
	 * 
	 * @param Richiesta51
	 *            richiesta51 la richiesta51
	 * @param PtfIsr
	 *            ptfO portafoglio originale
	 * @param PtfIsr
	 *            ptfD portafoglio delta
	 * @param PtfIsr
	 *            ptfF portafoglio finale
	 * @param boolean
	 *            finale se true l'esito viene salvato nella richiesta anche se negativo
	 * @return boolean SE ammissibile
	 * @throws RiskEngineException 
	 */
	protected boolean inspS(Richiesta51 richiesta51, PtfIsr ptfO, PtfIsr ptfD, PtfIsr ptfF, boolean finale) throws RiskEngineException {

		LOGGER.debug("Controllo Suitability");
		Messaggio messaggio = dSE(richiesta51, ptfO, ptfD, ptfF);
		SupplierSuitability supp = new SupplierSuitability();
		supp.processRequest(messaggio);
		// processRequest leaves its outcome in the same Richiesta31 that dSE built.
		Richiesta31 reqSE = (Richiesta31) messaggio.getRichiesta();
		for (Iterator<RisultatoControlloCompleto> iterator = reqSE.getRisultatiControlli().iterator(); iterator
				.hasNext();) {
			RisultatoControlloCompleto rcc = iterator.next();
			RisultatoControllo rc = rcc.getRisultatoComplessivo();
			LOGGER.debug(rc.getCodice() + ": " + rc.getEsito());
		}

		// Esito 0 and 1 both pass here, while inspAD accepts only 0.
		boolean passed = (reqSE.getEsito() == 0 || reqSE.getEsito() == 1);

		if (passed || finale) {
			richiesta51.setReqTestSE(reqSE);
		}

		return passed;
	}

	/**
	 * Richiama il cliente AD passandogli quattro portafogli: 1. Quello originale, 2. Quello delta, 3. Quello finale,
	 * 4. il portafoglio dei mantengo
	 * 
	 * @param Richiesta51
	 *            richiesta51 la richiesta51
	 * @param PtfIsr
	 *            ptfO portafoglio originale
	 * @param PtfIsr
	 *            ptfD portafoglio delta
	 * @param PtfIsr
	 *            ptfF portafoglio finale
	 * @return boolean controllo AD
	 * @throws RiskEngineException 
	 */
	protected boolean inspAD(Richiesta51 richiesta51, PtfIsr ptfO, PtfIsr ptfD, PtfIsr ptfF) throws RiskEngineException {

		Messaggio messaggio = dAD(richiesta51, ptfO, ptfD, ptfF);

		SupplierPPE supp = new SupplierPPE();
		supp.processRequest(messaggio);

		Richiesta43 reqAD = (Richiesta43) messaggio.getRichiesta();

		return reqAD.getEsito() == 0;
	}

	/**
	 * Costruisce il portafoglio originale con i saldi in essere dei titoli del portafoglio di picking
	 * 
	 * @param Richiesta51
	 *            richiesta51 la richiesta51
	 * @param PtfIsr
	 *            ptfPicking il portafoglio di picking, in questo caso viene richiesto per poter essere iterato i saldi
	 * @return PtfIsr il portafoglio originale
	 */
	public PtfIsr dPtfO(Richiesta51 richiesta51, PtfIsr ptfPicking) {
		PtfIsr ptfOriginale = new PtfIsr();
		List<Saldo> saldiPicking = ptfPicking.getSaldi();
		if (saldiPicking != null) {
			// One saldo is produced per picking saldo, in the same order, with zero ctv and
			// quantity for securities not held. This keeps the positional pairing in dPtfD valid.
			for (Saldo saldo : saldiPicking) {
				SaldoSuitability saldoSuitability = (SaldoSuitability) saldo;
				String codice = saldoSuitability.getCodiceCompleto();
				SaldoSuitability saldoO = GestorePortafogli.saldoDaPtfPerCodiceCompleto(
						saldoSuitability.getCodiceCompleto(), richiesta51.getPtfInEssere().getSaldi());
				double ctvOrig = (saldoO == null) ? 0. : saldoO.getCtv();
				double qta = (saldoO == null) ? 0. : saldoO.getQuantita();
				Integer illiquido = (saldoO == null) ? null : saldoO.getIlliquido();
				double vr = GestoreTitoliAbstract.getInstance().getVR(codice, ctvOrig, qta);
				SaldoSuitability saldoOrig = new SaldoSuitability(codice, ctvOrig, qta, vr, illiquido, null);
				ptfOriginale.add(saldoOrig);
			}
		}
		return ptfOriginale;
	}

	/**
	 * Costruisce il portafoglio delta come differenza, saldo per saldo, tra il portafoglio di picking e quello
	 * originale
	 * 
	 * @param PtfIsr
	 *            ptfPicking il portafoglio di picking
	 * @param PtfIsr
	 *            ptfOriginale il portafoglio originale
	 * @return PtfIsr il portagoglio delta
	 */
	public PtfIsr dPtfD(PtfIsr ptfPicking, PtfIsr ptfOriginale) {
		// Null portfolios give null; null saldi lists give an empty delta.
		if (ptfPicking == null || ptfOriginale == null)
			return null;

		PtfIsr ptfDelta = new PtfIsr();
		List<Saldo> saldiPicking = ptfPicking.getSaldi();
		List<Saldo> saldiOriginali = ptfOriginale.getSaldi();
		if (saldiPicking == null || saldiOriginali == null)
			return ptfDelta;
		// Saldi are paired by position, not by code. ptfOriginale must have the same size and
		// order as ptfPicking, as dPtfO builds it; a shorter list throws
		// IndexOutOfBoundsException. Only ctv deltas are zeroed when tiny; quantity deltas stay as
		// computed.
		for (int i = 0; i < saldiPicking.size(); i++) {
			String codice = ((SaldoSuitability) saldiPicking.get(i)).getCodiceCompleto();
			double ctvPicking = ((SaldoSuitability) saldiPicking.get(i)).getCtv();
			double qtaPicking = ((SaldoSuitability) saldiPicking.get(i)).getQuantita();
			double ctvOriginale = ((SaldoSuitability) saldiOriginali.get(i)).getCtv();
			double qtaOriginale = ((SaldoSuitability) saldiOriginali.get(i)).getQuantita();
			double ctvDelta = ctvPicking - ctvOriginale;
			double qtaDelta = qtaPicking - qtaOriginale;
			// Azzero i delta trascurabili dovuti agli errori di arrotondamento
			if (Math.abs(ctvDelta) <= 0.00001d)
				ctvDelta = 0.0d;
			double vr = GestoreTitoliAbstract.getInstance().getVR(codice, ctvDelta, qtaDelta);
			SaldoSuitability saldo = new SaldoSuitability(codice, ctvDelta, qtaDelta, vr, null, null);
			ptfDelta.add(saldo);
		}
		return ptfDelta;
	}

	/**
	 * Aggiunge al portafoglio di picking il saldo del titolo calcolato dal peso corrente
	 * 
	 * @param Richiesta51
	 *            richiesta51 la richiesta51
	 * @param PtfIsr
	 *            ptfPicking il portafoglio di picking
	 * @param TitoloType
	 *            titoloPPE il titolo PPE
	 * @param String
	 *            codice il codice
	 * @param double
	 *            pesoCorrente il peso corrente del titolo
	 * @param boolean
	 *            round se arrotondare o no
	 * @return void
	 */
	protected void dS(Richiesta51 richiesta51, PtfIsr ptfPicking, TitoloType titoloPPE, String codice,
			double pesoCorrente, boolean round) {

		double ctvTitolo = 0.0d;
		double ii = richiesta51.getParametriPicking().getImportoInvestibile();
		SaldoSuitability s = richiesta51.getSaldiInPtfInEssere().get(codice);
		Integer illiquido = (s != null) ? ((s.getIlliquido() != null) ? s.getIlliquido() : null) : null;
		Integer dataInizio = (s != null) ? ((s.getDataInizio() != null) ? s.getDataInizio() : null) : null;

		// Zero or negative weights fall to the else branch. There a zero saldo is added only for
		// held securities, so a full sale still appears; other securities are left out.
		if (pesoCorrente > 0) {
			// Titoli con peso richiesto maggiore di zero: calcolo il controvalore

			// Gestisco il vincolo di uguaglianza (min == max)
			double min = titoloPPE.getMin();
			double max = titoloPPE.getMax();

			boolean vincoloUguaglianza = false;
			// A min of -1 never forms an equality constraint. When min equals max, the security is
			// recorded in TitEsAPInt and the weight is forced to min.
			if (min != -1 && min == max) {
				vincoloUguaglianza = true;
				richiesta51.getTitEsAPInt().add(codice);
			}

			if (vincoloUguaglianza && min != pesoCorrente) {
				pesoCorrente = min;
			}

			double ctvOrig = (richiesta51.getCtvTitoliInPtfInEssere().get(codice) == null) ? 0 : richiesta51
					.getCtvTitoliInPtfInEssere().get(codice);
			double ctvOrigPerc = ctvOrig / ii;
			// Records held securities whose lower bound is at or above their current weight. E.g.
			// 5000 on an importo of 100000 is 0.05, so a min of 0.06 adds it.
			if (min != -1 && max != -1 && min != max && richiesta51.getCtvTitoliInPtfInEssere().get(codice) != null) {
				if (min >= ctvOrigPerc) {
					richiesta51.getTitGPAPI().add(codice);
				}
			}

			double value = BigDecimal.valueOf(pesoCorrente).multiply(BigDecimal.valueOf(ii)).doubleValue();

			// E.g. 1234.56789 becomes 1234.568.
			ctvTitolo = round ? ((double) Math.round(value * 1000)) / 1000 : value; // Arrotondamento a 3 decimali
			// Calcolo la quantità corrispondente al nuovo controvalore partendo dal saldo in essere
			double qta = s == null ? 0 : GestorePPEUtils.getNewQty(s, ctvOrig, ctvTitolo, s.getQuantita());

			double vr = GestoreTitoliAbstract.getInstance().getVR(codice, ctvTitolo, qta);
			SaldoSuitability saldo = new SaldoSuitability(codice, ctvTitolo, qta, vr, illiquido, dataInizio);
			saldo.setProperties(s == null ? new ArrayList<>() : s.getProperties());
			ptfPicking.add(saldo);
		} else if (richiesta51.getTitoliInPtfInEssere().contains(codice)) {
			// Se il titolo è presente nel portafoglio in essere aggiungo al portafoglio di picking un saldo con
			// controvalore 0
			SaldoSuitability saldo = new SaldoSuitability(codice, ctvTitolo, 0., 0, illiquido, dataInizio);
			saldo.setProperties(s == null ? new ArrayList<>() : s.getProperties());
			ptfPicking.add(saldo);
		}
	}

	/**
	 * Costruisce il messaggio per il SE con i portafogli originale, delta e finale
	 * 
	 * @param Richiesta51
	 *            richiesta51 la richiesta51
	 * @param PtfIsr
	 *            ptfO portafoglio originale
	 * @param PtfIsr
	 *            ptfD portafoglio delta
	 * @param PtfIsr
	 *            ptfF portafoglio finale
	 * @return Messaggio il messaggio
	 */

	protected Messaggio dSE(Richiesta51 richiesta51, PtfIsr ptfO, PtfIsr ptfD, PtfIsr ptfF) {
		Messaggio messaggio = new Messaggio();
		Testata testata = new Testata();
		// Client "SE" and type 31 go with the Richiesta31 cast in inspS.
		testata.setCliente("SE");
		testata.setTipoRichiesta(31);
		messaggio.setTestata(testata);
		ParametriMifid paramMifid = richiesta51.getParametriMifid();
		Richiesta31 richiesta31 = new Richiesta31();
		richiesta31.setParametriMifid(paramMifid);
		richiesta31.setPtfOriginale(ptfO);
		richiesta31.setPtfDelta(ptfD);
		richiesta31.setPtf(ptfF);
		messaggio.setRichiesta(richiesta31);
		return messaggio;
	}

	/**
	 * Costruisce il messaggio per l'AD, con la richiesta e la testata
	 * 
	 * @param Richiesta51
	 *            richiesta51 la richiesta51
	 * @param PtfIsr
	 *            ptfO portafoglio originale
	 * @param PtfIsr
	 *            ptfD portafoglio delta
	 * @param PtfIsr
	 *            ptfF portafoglio finale
	 * @return Messaggio il messaggio
	 */
	protected Messaggio dAD(Richiesta51 richiesta51, PtfIsr ptfO, PtfIsr ptfD, PtfIsr ptfF) {
		Messaggio messaggio = new Messaggio();
		Testata testata = new Testata();
		// Client "AD" and type 43 go with the Richiesta43 read back in inspAD.
		testata.setCliente("AD");
		testata.setTipoRichiesta(43);
		messaggio.setTestata(testata);
		Richiesta43 richiesta43 = new Richiesta43();

		richiesta43.setParametriMifid(richiesta51.getParametriMifid());
		richiesta43.setFlagBisogni("1P");

		PtfIsr ptfMantengo = dPtfMad(ptfO, ptfF);

		richiesta43.setPortafoglio1(ptfO);
		richiesta43.setPortafoglio2(ptfD);
		richiesta43.setPortafoglio3(ptfF);
		richiesta43.setPortafoglio4(ptfMantengo);

		richiesta43.setPtfTarget(richiesta51.getPtfTargetAC());

		messaggio.setRichiesta(richiesta43);
		return messaggio;
	}

	private PtfIsr dPtfMad(PtfIsr ptfO, PtfIsr ptfN) {
		PtfIsr ptf = new PtfIsr();
		for (Object s1 : ptfO.getSaldi()) {
			SaldoSuitability saldoOld = (SaldoSuitability) s1;
			for (Object s2 : ptfN.getSaldi()) {
				SaldoSuitability saldoNew = (SaldoSuitability) s2;
				if (saldoOld.getCodiceCompleto().equalsIgnoreCase(saldoNew.getCodiceCompleto())) {
					SaldoSuitability saldoMantengo = (SaldoSuitability) saldoNew.clone();
					// The kept part is the smaller of original and final ctv, e.g. 8000 held and
					// 5000 final gives 5000. Other fields come from the final saldo. Codes are
					// compared ignoring case, only the first match counts, and securities in just
					// one portfolio are left out.
					double ctvMantengo = Math.min(saldoOld.getCtv(), saldoNew.getCtv());
					saldoMantengo.setCtv(ctvMantengo);
					saldoMantengo.trovaTitolo();
					ptf.add(saldoMantengo);
					break;
				}
			}
		}
		return ptf;
	}


    /**
     * After this, getInstance rebuilds through the factory and registers the new instance in
     * StackGestori.
     */
    public static void cleanUp() {
    	instance = null;
    }

}
