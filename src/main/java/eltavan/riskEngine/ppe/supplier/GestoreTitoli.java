package eltavan.riskEngine.ppe.supplier;

import it.eltavan.paaengine.logic.GestoreAssetType;
import it.eltavan.paaengine.logic.GestoreMappatura;
import it.eltavan.paaengine.logic.Util;
import it.eltavan.paaengine.messaggio.AssetAllocationItemType;
import it.eltavan.paaengine.messaggio.ProdottiKeyType;
import it.eltavan.paaengine.messaggio.impl.ProdottiKeyTypeImpl;
import it.eltavan.paaengine.model.impl.AssetAllocation;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.model.impl.ParametriProdottoKey;
import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.ppe.algoritmi.AlgoritmoPickingRinnovoPO;
import it.eltavan.ppe.gestori.GestoreTitoli16;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;
import it.eltavan.utility.NullLogger;
import it.eltavan.utility.engines.EngineDateUtils;
import it.eltavan.utility.engines.EngineUtils;
import it.eltavan.utility.engines.StackGestori;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.configurazione.Parameters;
import eltavan.riskEngine.ppe.model.CtvCumulatoPerDataScadenza;
import eltavan.riskEngine.ppe.model.CtvDecurtatoTitoloInScadenzaComparator;
import eltavan.riskEngine.ppe.model.CtvOriginaleTitoloInScadenzaComparator;
import eltavan.riskEngine.ppe.model.CtvOriginaleTitoloPrenotatoComparator;
import eltavan.riskEngine.ppe.model.DataEmissioneCrescenteComparator;
import eltavan.riskEngine.ppe.model.DataScadenzaCrescenteComparator;
import eltavan.riskEngine.ppe.model.DataScadenzaDecrescenteComparator;
import eltavan.riskEngine.ppe.model.InfoTitoloPPE;
import eltavan.riskEngine.ppe.model.IsinTitoloInScadenzaComparator;
import eltavan.riskEngine.ppe.model.IsinTitoloPrenotatoComparator;
import eltavan.riskEngine.ppe.model.ItemVincolo;
import eltavan.riskEngine.ppe.model.ListaItem;
import eltavan.riskEngine.ppe.model.ListaTitoli;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Richiesta53;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.model.TitoloConTipologiaCoerenteConProceduraRinnovoPO;
import eltavan.riskEngine.ppe.model.TitoloConTipologiaCoerenteConProceduraRinnovoPOcomparator;
import eltavan.riskEngine.ppe.model.TitoloInScadenza;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.model.TitoloPrenotato;
import eltavan.riskEngine.ppe.model.Vincolo;
import eltavan.riskEngine.ppe.model.VincoloEsteso;
import eltavan.riskEngine.rischio.Titolo;
import eltavan.riskEngine.rischio.supplier.GestoreRischio;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriCatalogoSuitabilityI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo12;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo4;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.check.impl.CheckComplessitaDefault;
import eltavan.riskEngine.var.dataObject.PTF;
import eltavan.utility.RiskEngineException;

/**
 * Implements Parameters and PPEVariablesI only to use their constants unqualified
 * (VALORE_MARCATURA, HEADER_..., NUMERO_ITERAZIONI_BISEZIONE_RINNOVO_PO and the like). Each method
 * works on the request and portfolios it is given, and on other singletons (GestoreSuitability,
 * GestoreProdottiPPE, GestorePPE), so calls from different requests share nothing here but the
 * instance reference.
 */
public class GestoreTitoli implements Parameters, PPEVariablesI {

	/**
	 * Created eagerly when the class loads, so getInstance only takes its null branch after
	 * cleanUp has cleared this field.
	 */
	private static GestoreTitoli instance = new GestoreTitoli();

	private static final Logger logger = Logger.getLogger(GestoreTitoli.class);

	private GestoreTitoli() {
		// default
	}

	/**
	 * The instance exists from class load, so the null branch runs only after cleanUp. It then
	 * builds a fresh instance under the class lock and registers it with StackGestori.
	 * Registration sits after the synchronized block, inside the outer null test, so it happens
	 * only on the calls that found the field empty.
	 */
	public static GestoreTitoli getInstance() {
		if (instance == null) {
			synchronized (GestoreTitoli.class) {
				if (instance == null) {
					instance = new GestoreTitoli();
				}
			}
			StackGestori.getInstance().inserisciGestore(instance);
		}

		return instance;
	}

	/**
	 * Picks the source of the ISIN by client. A group of clients reads the codice rischio parsed
	 * by SaldoSuitability. Cliente16 asks the GestoreTitoli16 instance for its saldo. Clienti 4
	 * and 12 read the ISIN from their catalogue parameters. Everyone else gets the code itself
	 * when it already carries the marking suffix, otherwise its second code.
	 */
	public String getIsin(String codice) {
		String codiceIsin;
		// The SaldoSuitability is never added to a portfolio; it is built only so that setCodice
		// splits the code into its parts for the getters below.
		SaldoSuitability saldoPerIsin = new SaldoSuitability();
		saldoPerIsin.setCodice(codice);
		if (Util.isCliente0() || Util.isCliente2() || Util.isCliente6() || Util.isCliente9() || Util.isCliente10()
				|| Util.isCliente13() || Util.isCliente14() || Util.isCliente18() || Util.isCliente21()
				|| Util.isClienteDemo52()) {
			codiceIsin = saldoPerIsin.getCodiceRischio();
		} else if (Util.isCliente16()) {
			// The casts here and for clienti 4 and 12 assume the configured singleton or catalogue
			// entry has the client-specific type; any other type makes the cast throw
			// ClassCastException.
			GestoreTitoli16 gt = (GestoreTitoli16) GestoreTitoliAbstract.getInstance();
			codiceIsin = gt.getSaldo(codice).getCodiceRischio();
		} else if (Util.isCliente4()) {
			ParametriCatalogo4 pc = ((ParametriCatalogo4) GestoreSuitability.getInstance().getParametroCatalogo(codice));
			codiceIsin = pc.getCodiceIsin();
		} else if (Util.isCliente12()) {
			ParametriCatalogo12 pc = ((ParametriCatalogo12) GestoreSuitability.getInstance().getParametroCatalogo(codice));
			codiceIsin = pc.getCodiceIsin();
		} else {
			// A code that already ends with VALORE_MARCATURA is returned untouched; any other code
			// yields the second code parsed from it, which may be null or empty if the code has no
			// second part.
			codiceIsin = codice.endsWith(VALORE_MARCATURA.getValue()) ? codice : saldoPerIsin.getSecondoCodice();
		}
		return codiceIsin;
	}

	/**
	 * Returns the code used to look up a title's asset-allocation mapping. Most listed clients
	 * take the codice mappatura from the parsed saldo and cliente16 asks GestoreTitoli16. For the
	 * rest, a marked code is kept as is; otherwise the non-empty second code is used, falling back
	 * to the first code when the second is null or empty.
	 */
	@Deprecated
	public String getCodiceMappatura(String codice) {
		String codiceMappatura;
		SaldoSuitability saldoPerIsin = new SaldoSuitability();
		saldoPerIsin.setCodice(codice);
		if (Util.isCliente0() || Util.isCliente1() || Util.isCliente2() || Util.isCliente6() || Util.isCliente8() || 
				Util.isCliente9() || Util.isCliente10() || Util.isCliente13() || Util.isCliente14() || Util.isCliente18() || 
				Util.isCliente21() || Util.isClienteDemo52()) {
			codiceMappatura = saldoPerIsin.getCodiceMappatura();
		} else if (Util.isCliente16()) {
			GestoreTitoli16 gt = (GestoreTitoli16) GestoreTitoliAbstract.getInstance();
			codiceMappatura = gt.getSaldo(codice).getCodiceMappatura();
		} else {
			if (!codice.endsWith(VALORE_MARCATURA.getValue())) {
				if (saldoPerIsin.getSecondoCodice() != null && !"".equalsIgnoreCase(saldoPerIsin.getSecondoCodice())) {
					codiceMappatura = saldoPerIsin.getSecondoCodice();
				} else {
					codiceMappatura = saldoPerIsin.getCodice();
				}
			} else {
				codiceMappatura = codice;
			}
		}
		return codiceMappatura;
	}

	/**
	 * Returns the catalogue code that SaldoSuitability derives when it parses the given code; many
	 * lookups below key the product catalogue with it.
	 */
	public String getCodiceCatalogo(String codice) {
		SaldoSuitability saldoPerCodiceCatalogo = new SaldoSuitability();
		saldoPerCodiceCatalogo.setCodice(codice);
		return saldoPerCodiceCatalogo.getCodiceCatalogo();
	}

	/**
	 * Static, unlike its neighbours, so it can be used without the instance; it returns the
	 * normalised full code that SaldoSuitability rebuilds from the given code.
	 */
	public static String getCodiceCompleto(String codice) {
		SaldoSuitability ss = new SaldoSuitability();
		ss.setCodice(codice);
		return ss.getCodiceCompleto();
	}

	// Qualora esista, restituisce il codice completo meno il codice
	// rapporto
	// altrimenti restituisce il codice completo stesso
	public String getCodiceCompletoMenoCodiceRapporto(String codice) {
		SaldoSuitability saldoPerCodiceCompletoMenoCodiceRapporto = new SaldoSuitability();
		// The separator comes from a fresh SaldoSuitability, before setCodice, so it is the
		// separator the class uses for every code rather than something read from this particular
		// code.
		String separatore = saldoPerCodiceCompletoMenoCodiceRapporto.getSeparatore();
		saldoPerCodiceCompletoMenoCodiceRapporto.setCodice(codice);
		String codiceCompleto = saldoPerCodiceCompletoMenoCodiceRapporto.getCodiceCompleto();

		// split takes a regular expression, so the separator is prefixed with a backslash to match
		// it literally; this assumes a single-character separator. For parts A, B, C, R joined by
		// the separator the result is A, B and C joined again. split drops trailing empty strings,
		// so a code ending in an empty fourth part has at most three parts and is returned whole.
		String[] codici = codiceCompleto.split("\\" + saldoPerCodiceCompletoMenoCodiceRapporto.getSeparatore());

		// se il codice ha la giusta struttura per togliere il codice rapporto
		String codiceCompletoMenoCodiceRapporto;
		if (codici.length > 3 && !codici[3].equalsIgnoreCase("")) {
			codiceCompletoMenoCodiceRapporto = codici[0] + separatore + codici[1] + separatore + codici[2];
		} else {
			codiceCompletoMenoCodiceRapporto = codiceCompleto;
		}
		return codiceCompletoMenoCodiceRapporto;
	}

	
	/**
	 * For each simple (non-composite) saldo in the in-essere portfolio whose title is expiring,
	 * rewrites two portfolios. ptfOriginale gets the in-essere ctvOrig, and ptfDelta gets the
	 * picking ctv minus that ctvOrig, so original plus delta equals the picking value. Example:
	 * ctvOrig 1000 and picking ctv 600 give a delta of -400. Quantities follow through the qty/ctv
	 * ratio of the in-essere saldo.
	 */
	public void aggiornaPortafogliPerTitoliInScadenzaRinnovoPO(Richiesta51 richiesta51) {
		// Gestione titoli in scadenza nei portafogli originale e delta
		for (int i = 0; i < richiesta51.getPtfInEssere().getSaldi().size(); i++) {
			SaldoSuitability saldoInEssere = (SaldoSuitability) richiesta51.getPtfInEssere().getSaldi().get(i);
			if (!saldoInEssere.isSaldoCodiceComposto()) {
				String codiceTitolo = saldoInEssere.getCodiceCompleto();
				InfoTitoloPPE infoTitoloPPE = richiesta51.getInfoTitoliMap().get(codiceTitolo);
				if (infoTitoloPPE != null && infoTitoloPPE.isTitoloInScadenza()) {
					// The ratio is read from the in-essere portfolio, which this loop does not
					// change, so every target portfolio is scaled with the same quantity per unit
					// of ctv.
					double coeff = calcolaRapportoQtaCtv(richiesta51.getPtfInEssere(), codiceTitolo);
					double ctvOriginalePtfInEssere = saldoInEssere.getCtvOrig();
					double ctvPicking = getCtvTitoloInPtf(richiesta51.getPtfPicking(), codiceTitolo); // ctv da ptfPicking
					double newCtvDelta = ctvPicking - ctvOriginalePtfInEssere;
					aggiornaPtf(richiesta51.getPtfOriginale(), codiceTitolo, ctvOriginalePtfInEssere, coeff); // ptf iniziale
					aggiornaPtf(richiesta51.getPtfDelta(), codiceTitolo, newCtvDelta, coeff); // ptf delta iniziale
				}
			}
		}
	}
	
	/**
	 * Returns the ctv of the first saldo whose full code matches ignoring case. A null or empty
	 * portfolio, or no match, yields 0, which the caller then treats as a full sale.
	 */
	private double getCtvTitoloInPtf(PTF ptf, String codiceTitolo) {
		double ctvPtf = 0;
		if (ptf == null || ptf.getSaldi() == null || ptf.getSaldi().size() == 0) {
			return 0;
		}
		Iterator saldiPtfIt = ptf.getSaldi().iterator();
		while (saldiPtfIt.hasNext()) {
			SaldoSuitability saldoSuitability = (SaldoSuitability) saldiPtfIt.next();
			if (saldoSuitability.getCodiceCompleto().equalsIgnoreCase(codiceTitolo)) {
				return saldoSuitability.getCtv();
			}
		}
		return ctvPtf;
	}
	
	// Si aggiorna il CtvOrig di un ptf
	private void aggiornaPtfCtvOrig(PtfIsr ptf, String codiceTitolo, double newCtv, double coeff) {
		// Unlike aggiornaPtf, this touches only ctvOrig and quantity, leaves ctv as it is and does
		// not call calcolaValori. Every matching saldo is updated, not just the first.
		if (ptf != null) {
			Iterator iteratorSaldiPtf = ptf.getSaldi().iterator();
			while (iteratorSaldiPtf.hasNext()) {
				SaldoSuitability saldo = (SaldoSuitability) iteratorSaldiPtf.next();
				if (saldo.getCodiceCompleto().equalsIgnoreCase(codiceTitolo)) {
					saldo.setCtvOrig(newCtv);
					saldo.setQuantita(newCtv * coeff);
				}
			}
		}
	}
	
	// Si aggiorna il Ctv e la Qta di un ptf
	private void aggiornaPtf(PtfIsr ptf, String codiceTitolo, double newCtv, double coeff) {
		// Every saldo whose full code matches ignoring case gets the new ctv and a quantity of
		// newCtv * coeff, and calcolaValori then recomputes its derived values. Example: coeff
		// 0.05 and newCtv 2000 give quantity 100. A NaN ctv makes the quantity NaN as well. A null
		// portfolio is skipped without error.
		if (ptf != null) {
			Iterator iteratorSaldiPtf = ptf.getSaldi().iterator();
			while (iteratorSaldiPtf.hasNext()) {
				SaldoSuitability saldo = (SaldoSuitability) iteratorSaldiPtf.next();
				if (saldo.getCodiceCompleto().equalsIgnoreCase(codiceTitolo)) {
					saldo.setCtv(newCtv);
					saldo.setQuantita(newCtv * coeff);
					saldo.calcolaValori();
				}
			}
		}
	}
	
	/**
	 * Riporta nei portafogli picking, originale e delta il ctv originale
	 * dei titoli in scadenza presenti nel portafoglio in essere.
	 * 
	 * @param richiesta51
	 */
	public void aggiornaPortafogliRichiestaRinnovoPOperCheckSuitability(Richiesta51 richiesta51) {
		PtfIsr ptfPickingOrig = richiesta51.getPtfOriginale();
		PtfIsr ptfPicking = richiesta51.getPtfPicking();
		PtfIsr ptfPickingDelta = richiesta51.getPtfDelta();
		PtfIsr ptfInEssere = richiesta51.getPtfInEssere();
		
		// All four portfolios are needed to keep picking = original + delta consistent, so if any
		// is missing nothing is written.
		if (ptfPickingOrig == null || ptfPicking == null || ptfPickingDelta == null || ptfInEssere == null) {
			return;
		}
		Iterator iteratorSaldiPtfInEssere = ptfInEssere.getSaldi().iterator();
		while (iteratorSaldiPtfInEssere.hasNext()) {
			SaldoSuitability saldoPtfInEssere = (SaldoSuitability) iteratorSaldiPtfInEssere.next();
			String codiceTitolo = saldoPtfInEssere.getCodiceCompleto();
			// The ratio is taken before the composite and info checks, so it is computed even for
			// saldi the loop then skips; the in-essere portfolio itself is never modified here.
			double coeff = calcolaRapportoQtaCtv(ptfInEssere, codiceTitolo);
			if (saldoPtfInEssere.isSaldoCodiceComposto()) {
				continue;
			}
			InfoTitoloPPE infoTitoliPPE = richiesta51.getInfoTitoliMap().get(codiceTitolo);
			if (infoTitoliPPE == null) {
				continue;
			}
			
			// gestione titoli in scadenza
			if (infoTitoliPPE.isTitoloInScadenza() && saldoPtfInEssere.getCtvOrig() != null) {
				double ctvInEssereOriginale = saldoPtfInEssere.getCtvOrig();
				aggiornaPtf(ptfPicking, codiceTitolo, ctvInEssereOriginale, coeff);
				aggiornaPtfCtvOrig(ptfPicking, codiceTitolo, ctvInEssereOriginale, coeff);
				aggiornaPtf(ptfPickingOrig, codiceTitolo, ctvInEssereOriginale, coeff);
				aggiornaPtf(ptfPickingDelta, codiceTitolo, 0, coeff);
			}
		}
		
	}
	
	/**
	 * Reads the ctv a title ended up with in the compensation picking portfolio built by
	 * inizializzaPtfPerCompensazioneSuitabilityBasedRinnovoPO and updated by successful
	 * compensation steps. Cliente0 compares full codes and other clients the first code, ignoring
	 * case; 0.0 means the title is absent.
	 */
	public double determinaCtvTitoloInPtfPickingPostCompensazioneSuitabilityBasedRinnovoPO(Richiesta51 richiesta51, String codiceTitolo) {
		PtfIsr prfPicking = richiesta51.getPtfPickingPerCompensazioneSuitabilityBasedRinnovoPO();
		Iterator iteratorSaldiPtf = prfPicking.getSaldi().iterator();
		String codiceTitoloInPtf;
		SaldoSuitability saldo;
		while (iteratorSaldiPtf.hasNext()) {
			saldo = (SaldoSuitability) iteratorSaldiPtf.next();
			// per cliente0 si confronta il codice completo, altrimenti il primo codice
			codiceTitoloInPtf = (Util.isCliente0()) ? saldo.getCodiceCompleto() : saldo.getCodice();
			if (codiceTitolo.equalsIgnoreCase(codiceTitoloInPtf)) {
				return saldo.getCtv();
			}
		}
		return 0.0;
	}

	/**
	 * Rewrites ptfInEssereDelta and ptfInEssereSomma for reserved and expiring titles after
	 * compensation, and also changes the ctv of the in-essere saldo for expiring titles. Reserved
	 * titles get delta 0 and somma equal to their in-essere ctv. Expiring titles with no remaining
	 * decurtato ctv are zeroed in essere and set to NaN in delta and somma. The rest get the
	 * post-compensation ctv as somma.
	 */
	public void aggiornaPortafogliRichiestaRinnovoPOperPicking(Richiesta51 richiesta51) {
		PtfIsr ptfInEssere = richiesta51.getPtfInEssere();
		PtfIsr ptfInEssereDelta = richiesta51.getPtfInEssereDelta();
		PtfIsr ptfInEssereSomma = richiesta51.getPtfInEssereSomma();
		double newCtvPtfInEssereDelta;
		double newCtvPtfInEssereSomma;
		Iterator iteratorSaldiPtfInEssere = ptfInEssere.getSaldi().iterator();
		while (iteratorSaldiPtfInEssere.hasNext()) {
			SaldoSuitability saldoPtfInEssere = (SaldoSuitability) iteratorSaldiPtfInEssere.next();
			String codiceTitolo = saldoPtfInEssere.getCodiceCompleto();
			// The quantity ratio is read before any setCtv on the in-essere saldo below, so delta
			// and somma quantities are scaled by the original quantity/ctv ratio.
			double coeff = calcolaRapportoQtaCtv(ptfInEssere, codiceTitolo);
			if (saldoPtfInEssere.isSaldoCodiceComposto()) {
				continue;
			}
			InfoTitoloPPE infoTitoliPPE = richiesta51.getInfoTitoliMap().get(codiceTitolo);
			if (infoTitoliPPE == null) {
				continue;
			}
			// gestione titoli prenotati
			if (infoTitoliPPE.isTitoloPrenotato()) {
				// si aggiornano ptfInEssereDelta e ptfInEssereSomma
				newCtvPtfInEssereDelta = 0;
				newCtvPtfInEssereSomma = saldoPtfInEssere.getCtv();
				aggiornaPtf(ptfInEssereDelta, codiceTitolo, newCtvPtfInEssereDelta, coeff);
				aggiornaPtf(ptfInEssereSomma, codiceTitolo, newCtvPtfInEssereSomma, coeff);
				continue;
			}
			
			// gestione titoli in scadenza
			if (infoTitoliPPE.isTitoloInScadenza()) {
				TitoloInScadenza titoloInScadenza = richiesta51.getTitoliInScadenzaMap().get(codiceTitolo);
				// The negated comparison is also true when the decurtato ctv is NaN, so a NaN
				// value takes the clearing branch instead of reaching the arithmetic below.
				if (titoloInScadenza == null || !(titoloInScadenza.getCtvInEssereDecurtato() > 0.0)) {
					//pulisco ptfInEssereDelta e ptfInEssereSomma
					newCtvPtfInEssereDelta = Double.NaN;
					newCtvPtfInEssereSomma = Double.NaN;
					saldoPtfInEssere.setCtv(0.0);
					aggiornaPtf(ptfInEssereDelta, codiceTitolo, newCtvPtfInEssereDelta, coeff);
					aggiornaPtf(ptfInEssereSomma, codiceTitolo, newCtvPtfInEssereSomma, coeff);
					continue;
				}
				
				// si prende il ctv del titolo dopo l'applicazione della compensazione
				newCtvPtfInEssereSomma = determinaCtvTitoloInPtfPickingPostCompensazioneSuitabilityBasedRinnovoPO(richiesta51, codiceTitolo);
				saldoPtfInEssere.setCtv(titoloInScadenza.getCtvInEssereDecurtato());
				// Delta is what is left in picking minus the decurtato in-essere amount. Example:
				// decurtato 800 and 300 left after compensation give a delta of -500, so 500 was
				// sold into the substitute title.
				newCtvPtfInEssereDelta = newCtvPtfInEssereSomma - saldoPtfInEssere.getCtv();
				aggiornaPtf(ptfInEssereDelta, codiceTitolo, newCtvPtfInEssereDelta, coeff);
				aggiornaPtf(ptfInEssereSomma, codiceTitolo, newCtvPtfInEssereSomma, coeff);
				continue;
			}
		}
	}
	
	/**
	 * Sums the decurtato ctv of every expiring title in the list with the given expiry date, the
	 * current title included. Example: three titles at the same date with 300, 200 and 0 give 500.
	 * A null or empty list gives 0.
	 */
	private double calcolaCtvInEssereDecurtatoCumulato(List<TitoloInScadenza> listaTitoliInScadenza, int dataScadenza) {
		// Calcolo il ctvCumulato di titoli che hanno la stessa data di scadenza ( il parametro è la data di scadenza del titolo corrente)
		double ctvInEssereDecurtatoCumulato = 0;
		if (listaTitoliInScadenza == null || listaTitoliInScadenza.isEmpty()) {
			return ctvInEssereDecurtatoCumulato;
		}

		ListIterator<TitoloInScadenza> listaTitoliInScadenzaIterator = listaTitoliInScadenza.listIterator();
		while (listaTitoliInScadenzaIterator.hasNext()) {
			TitoloInScadenza titoloInScadenza = listaTitoliInScadenzaIterator.next();
			int dataScadenzaCorrente = titoloInScadenza.getDataScadenza();
			if (dataScadenza == dataScadenzaCorrente) {
				ctvInEssereDecurtatoCumulato += titoloInScadenza.getCtvInEssereDecurtato();
			}
		}

		return ctvInEssereDecurtatoCumulato;
	}

	/**
	 * Copies the map's values into a new ArrayList so the caller can sort them without touching
	 * the map. Null or empty input gives an empty, never null, list, so the callers' null checks
	 * are only defensive.
	 */
	private List<TitoloInScadenza> convertiValoriTitoliInScadenzaMap(Collection<TitoloInScadenza> collectionTitoliInScadenza) {
		List<TitoloInScadenza> listaTitoliInScadenza = new ArrayList<TitoloInScadenza>();
		if (collectionTitoliInScadenza == null || collectionTitoliInScadenza.isEmpty()) {
			return listaTitoliInScadenza;
		}

		Iterator<TitoloInScadenza> collectionTitoliInScadenzaIterator = collectionTitoliInScadenza.iterator();
		while (collectionTitoliInScadenzaIterator.hasNext()) {
			TitoloInScadenza titoloInScadenza = collectionTitoliInScadenzaIterator.next();
			listaTitoliInScadenza.add(titoloInScadenza);
		}
		return listaTitoliInScadenza;
	}

	/**
	 * Must run after determinaCtvInEssereDecurtatoTitoliInScadenza, since it reads the decurtato
	 * values that step leaves. Titles are walked in ascending expiry order and those with no
	 * positive decurtato ctv are skipped. Every other title is given its date's cumulated total,
	 * and the first such title of each date creates the date's CtvCumulatoPerDataScadenza entry.
	 * Later titles of the same date carry the same total and do not touch the entry.
	 */
	public void determinaCtvInEssereDecurtatoCumulatoPerTitoliInScadenza(Richiesta51 richiesta51) {
		List<TitoloInScadenza> listaTitoliInScadenza = convertiValoriTitoliInScadenzaMap(richiesta51.getTitoliInScadenzaMap().values());
		if (listaTitoliInScadenza == null || listaTitoliInScadenza.isEmpty()) {
			return;
		}
		Collections.sort(listaTitoliInScadenza, new DataScadenzaCrescenteComparator());
		ListIterator<TitoloInScadenza> listaTitoliInScadenzaIterator = listaTitoliInScadenza.listIterator();
		while (listaTitoliInScadenzaIterator.hasNext()) {
			TitoloInScadenza titoloInScadenza = listaTitoliInScadenzaIterator.next();
			if (titoloInScadenza == null || !(titoloInScadenza.getCtvInEssereDecurtato() > 0.0)) {
				continue;
			}
			int dataScadenza = titoloInScadenza.getDataScadenza();
			double ctvInEssereDecurtatoCumulato = calcolaCtvInEssereDecurtatoCumulato(listaTitoliInScadenza, dataScadenza);
			titoloInScadenza.setCtvInEssereDecurtatoCumulato(ctvInEssereDecurtatoCumulato);
			// AGGIORNO I TITOLI IN SCADENZA MAPPATI
			richiesta51.getTitoliInScadenzaMap().put(titoloInScadenza.getCodiceTitolo(), titoloInScadenza);
			// Aggiorno la MAP che contiene per ogni data di scadenza il valore cumulato di tutti i titoliInScadenza
			if (!richiesta51.getDateScadenza2CtvInEssereDecurtatiCumulatiMap().containsKey(dataScadenza)) {
				CtvCumulatoPerDataScadenza ctvCumulatoPerDataScadenza = new CtvCumulatoPerDataScadenza(dataScadenza, ctvInEssereDecurtatoCumulato);
				richiesta51.getDateScadenza2CtvInEssereDecurtatiCumulatiMap().put(dataScadenza, ctvCumulatoPerDataScadenza);
			}
		}
	}

	// si determinano i titoli in scadenza per ciascuna data di scadenza
	private void determinaTitoliInScadenzaPerDataScadenzaRinnovoPO(Richiesta51 richiesta51) {
		List<CtvCumulatoPerDataScadenza> listCtvCumulatoPerDataScadenza = GestorePPEUtils.convertiValoriDateScadenza2CtvInEssereDecurtatiCumulatiMap((richiesta51
		        .getDateScadenza2CtvInEssereDecurtatiCumulatiMap().values()));
		if (listCtvCumulatoPerDataScadenza == null || listCtvCumulatoPerDataScadenza.isEmpty()) {
			return;
		}
		ListIterator<CtvCumulatoPerDataScadenza> listCtvCumulatoPerDataScadenzaIterator = listCtvCumulatoPerDataScadenza.listIterator();

		while (listCtvCumulatoPerDataScadenzaIterator.hasNext()) {
			CtvCumulatoPerDataScadenza ctvCumulatoPerDataScadenza = listCtvCumulatoPerDataScadenzaIterator.next();
			int dataScadenza = ctvCumulatoPerDataScadenza.getDataScadenza();
			List<TitoloInScadenza> listaTitoliInScadenzaTotale = convertiValoriTitoliInScadenzaMap((richiesta51.getTitoliInScadenzaMap().values()));
			if (listaTitoliInScadenzaTotale == null || listaTitoliInScadenzaTotale.isEmpty()) {
				continue;
			}
			ListIterator<TitoloInScadenza> titoliInScadenzaIterator = listaTitoliInScadenzaTotale.listIterator();
			while (titoliInScadenzaIterator.hasNext()) {
				TitoloInScadenza titoloInScadenza = titoliInScadenzaIterator.next();
				if (titoloInScadenza.getDataScadenza() == dataScadenza) {
					ctvCumulatoPerDataScadenza.getTitoliInScadenzaMap().put(titoloInScadenza.getCodiceTitolo(), titoloInScadenza);
				}
			}
		}

	}
	
	/**
	 * Builds the three compensation portfolios (original, delta, picking) from the in-essere and
	 * in-essere-delta portfolios. A flag on the request makes this run once per request, so later
	 * dates continue from portfolios changed by earlier successful compensations. The flag is set
	 * before any work, so an exception midway does not cause a rebuild on the next call.
	 */
	private void inizializzaPtfPerCompensazioneSuitabilityBasedRinnovoPO(Richiesta51 richiesta51) {
		if (richiesta51.isInizializzazioneEffettuataPerPtfPerCompensazioneSuitabilityBasedRinnovoPO()) {
			return;
		}
		richiesta51.setInizializzazioneEffettuataPerPtfPerCompensazioneSuitabilityBasedRinnovoPO(true);
		SaldoSuitability saldoPtfPickingDeltaPolmone;
		SaldoSuitability saldoPtfPickingPolmone;
		SaldoSuitability saldoPtfPickingOrigPolmone;
		InfoTitoloPPE infoTitoloPPE = null;
		double ctvPerPolmone = 0;
		Iterator iteratorSaldiPtfInEssere = richiesta51.getPtfInEssere().getSaldi().iterator();
		while (iteratorSaldiPtfInEssere.hasNext()) {
			SaldoSuitability saldoPtfInEssere = (SaldoSuitability) iteratorSaldiPtfInEssere.next();
			String primoCodice = saldoPtfInEssere.getCodice();
			String codiceTitolo = saldoPtfInEssere.getCodiceCompleto();
			if (!saldoPtfInEssere.isSaldoCodiceComposto()) {
				infoTitoloPPE = richiesta51.getInfoTitoliMap().get(codiceTitolo);
			} else {
				// Composite saldi are looked up by their first code plus the marking suffix, the
				// form under which they are keyed in the info map.
				infoTitoloPPE = richiesta51.getInfoTitoliMap().get(primoCodice + VALORE_MARCATURA.getValue());
			}
			
			// si inizializza portafoglio richiesta modificato
			SaldoSuitability copiaSaldoPtfInEssere = (SaldoSuitability) saldoPtfInEssere.clone();
			
			// gestione caso titoli in scadenza
			if (infoTitoloPPE != null && infoTitoloPPE.isTitoloInScadenza()) {
				TitoloInScadenza titoloInScadenza = richiesta51.getTitoliInScadenzaMap().get(codiceTitolo);
				if (titoloInScadenza != null) {
					// An expiring title enters the compensation original at its decurtato ctv, the
					// part not already covered by reserved titles, so only that part can be
					// compensated.
					copiaSaldoPtfInEssere.setCtv(titoloInScadenza.getCtvInEssereDecurtato());
				}
			}
			
			// si aggiunge modifica portafoglio richiesta in portafoglio picking
			richiesta51.getPtfPickingOrigPerCompensazioneSuitabilityBasedRinnovoPO().add(copiaSaldoPtfInEssere);
			
			// si inizializza portafoglio delta richiesta
			Iterator iteratorPtfInEssereDelta = richiesta51.getPtfInEssereDelta().getSaldi().iterator();
			while (iteratorPtfInEssereDelta.hasNext()) {
				SaldoSuitability saldoPtfInEssereDelta = (SaldoSuitability) iteratorPtfInEssereDelta.next();
				SaldoSuitability copiaSaldoPtfInEssereDelta = (SaldoSuitability) saldoPtfInEssereDelta.clone();
				// Titles in mantengo, prenotato or expiring keep their existing delta, with NaN
				// read as 0. For any other title the delta sells the whole copy, and its ctv
				// is counted towards the polmone.
				if (saldoPtfInEssereDelta.getCodiceCompleto().equalsIgnoreCase(codiceTitolo)
				        && (infoTitoloPPE != null && (infoTitoloPPE.isTitoloInMantengo() || infoTitoloPPE.isTitoloPrenotato() || infoTitoloPPE.isTitoloInScadenza()))) {
					if (Double.isNaN(copiaSaldoPtfInEssereDelta.getCtv())) {
						copiaSaldoPtfInEssereDelta.setCtv(0.0);
					}
					richiesta51.getPtfPickingDeltaPerCompensazioneSuitabilityBasedRinnovoPO().add(copiaSaldoPtfInEssereDelta);
				} else if (saldoPtfInEssereDelta.getCodiceCompleto().equalsIgnoreCase(codiceTitolo)) {
					
					// Any title not kept, reserved or expiring is sold entirely in the
					// compensation delta. Example: a copy at 1000 gets delta -1000, picking
					// becomes max(0, 1000 - 1000) = 0, and 1000 is added to the polmone total.
					copiaSaldoPtfInEssereDelta.setCtv(-copiaSaldoPtfInEssere.getCtv());
					richiesta51.getPtfPickingDeltaPerCompensazioneSuitabilityBasedRinnovoPO().add(copiaSaldoPtfInEssereDelta);
					ctvPerPolmone = ctvPerPolmone + copiaSaldoPtfInEssere.getCtv();
				}
			}
		}
		
		// si inizializza il ptfPicking tramite la somma dei portafogli
		Iterator iteratorPtfPickingOrigPerCompensazioneSuitabilityBasedRinnovoPO = richiesta51.getPtfPickingOrigPerCompensazioneSuitabilityBasedRinnovoPO()
		        .getSaldi().iterator();
		// The picking portfolio holds, for each code found in both original and delta, a clone of
		// the original with ctv max(0, original + delta). Example: original 800, delta -300 gives
		// 500; delta -1000 gives 0, never a negative position.
		while (iteratorPtfPickingOrigPerCompensazioneSuitabilityBasedRinnovoPO.hasNext()) {
			SaldoSuitability saldoPtfPickingOrig = (SaldoSuitability) iteratorPtfPickingOrigPerCompensazioneSuitabilityBasedRinnovoPO.next();
			Iterator iteratorPtfPickingDeltaPerCompensazioneSuitabilityBasedRinnovoPO = richiesta51.getPtfPickingDeltaPerCompensazioneSuitabilityBasedRinnovoPO()
			        .getSaldi().iterator();
			while (iteratorPtfPickingDeltaPerCompensazioneSuitabilityBasedRinnovoPO.hasNext()) {
				SaldoSuitability saldoPtfPickingDelta = (SaldoSuitability) iteratorPtfPickingDeltaPerCompensazioneSuitabilityBasedRinnovoPO.next();
				if (saldoPtfPickingOrig.getCodiceCompleto().equalsIgnoreCase(saldoPtfPickingDelta.getCodiceCompleto())) {
					SaldoSuitability saldoPtfPicking = (SaldoSuitability) saldoPtfPickingOrig.clone();
					saldoPtfPicking.setCtv(Math.max(0, saldoPtfPickingOrig.getCtv() + saldoPtfPickingDelta.getCtv()));
					richiesta51.getPtfPickingPerCompensazioneSuitabilityBasedRinnovoPO().add(saldoPtfPicking);
				}
			}
		}
		// The polmone title receives everything sold above; it is added only when something was
		// sold, and its code comes from ISIN_POLMONE_PER_RINNOVO_PO.
		if (ctvPerPolmone > 0) {
			String codiceTitoloPolmone = ISIN_POLMONE_PER_RINNOVO_PO.getValue();
			double ctvPolmoneInPtfInEssere;
			double vr;
			double ctvTotalePolmone;
			InfoTitoloPPE infoTitoloPPEpolmone = richiesta51.getInfoTitoliMap().get(codiceTitoloPolmone);
			// When the polmone title is already held as mantengo, its in-essere ctv goes into the
			// original and is added to the sold amount in picking. Example: 1000 sold and 500 held
			// give original 500, delta 1000 and picking 1500. Otherwise the original is 0 and
			// delta and picking both equal the sold amount. The valore richiesta of each saldo is
			// computed by GestorePPEUtils from its own ctv.
			if (infoTitoloPPEpolmone != null && (infoTitoloPPEpolmone == null || infoTitoloPPEpolmone.isTitoloInMantengo())) {
				ctvPolmoneInPtfInEssere = infoTitoloPPEpolmone.getSaldoTitoloInPtfInEssere().getCtv();
				vr = GestorePPEUtils.getValoreRichiesta(codiceTitoloPolmone, ctvPerPolmone, 0);
				saldoPtfPickingDeltaPolmone = new SaldoSuitability(codiceTitoloPolmone, ctvPerPolmone, 0D, vr, null, null);

				vr = GestorePPEUtils.getValoreRichiesta(codiceTitoloPolmone, 0, 0);
				saldoPtfPickingOrigPolmone = new SaldoSuitability(codiceTitoloPolmone, ctvPolmoneInPtfInEssere, 0D, vr, null, null);// ctvPolmoneInPtfInEssere
				ctvTotalePolmone = ctvPerPolmone + ctvPolmoneInPtfInEssere;
				vr = GestorePPEUtils.getValoreRichiesta(codiceTitoloPolmone, ctvTotalePolmone, 0);
				saldoPtfPickingPolmone = new SaldoSuitability(codiceTitoloPolmone, ctvTotalePolmone, 0D, vr, null, null);
			} else {
				vr = GestorePPEUtils.getValoreRichiesta(codiceTitoloPolmone, ctvPerPolmone, 0);
				saldoPtfPickingDeltaPolmone = new SaldoSuitability(codiceTitoloPolmone, ctvPerPolmone, 0D, vr, null, null);
				saldoPtfPickingPolmone = new SaldoSuitability(codiceTitoloPolmone, ctvPerPolmone, 0D, vr, null, null);
				vr = GestorePPEUtils.getValoreRichiesta(codiceTitoloPolmone, 0, 0);
				saldoPtfPickingOrigPolmone = new SaldoSuitability(codiceTitoloPolmone, 0.0D, 0D, vr, null, null);
			}
			richiesta51.getPtfPickingOrigPerCompensazioneSuitabilityBasedRinnovoPO().add(saldoPtfPickingOrigPolmone);
			richiesta51.getPtfPickingDeltaPerCompensazioneSuitabilityBasedRinnovoPO().add(saldoPtfPickingDeltaPolmone);
			richiesta51.getPtfPickingPerCompensazioneSuitabilityBasedRinnovoPO().add(saldoPtfPickingPolmone);
		}

	}

	// calcola il ctv compensabile tenendo conto del lotto minimo iniziale e dei versamenti aggiuntivi
	private double calcolaCtvCompensabileRinnovoPO(Richiesta51 richiesta51, String primoCodice, String secondoCodice, String codiceTitolo, double ctvDaCompensare) {
		double lottoMinimoIniziale = getInstance().getLottoMinimo(primoCodice);
		// se il titolo è composto o il ctv non raggiunge il lotto minimo, ritorna zero
		if (GestoreSuitability.getInstance().isTitoloComposto(primoCodice, secondoCodice) || ctvDaCompensare <= 0 || lottoMinimoIniziale > ctvDaCompensare) {
			return 0;
		}
		double ctvCompensabile;
		double resto = 0;
		double versamentiAggiuntivi = getInstance().getVersamentiAggiuntivi(primoCodice);
		double capitaleVersamentiAggiuntivi = ctvDaCompensare - lottoMinimoIniziale;

		InfoTitoloPPE infoTitoloPPE = richiesta51.getInfoTitoliMap().get(codiceTitolo);
		if (infoTitoloPPE != null && infoTitoloPPE.isVersamentiAggiuntiviMulipli() && versamentiAggiuntivi > 0) {
			// l'importo oltre il lotto minimo deve essere un multiplo del versamento aggiuntivo
			resto = capitaleVersamentiAggiuntivi % versamentiAggiuntivi;

		} else if (infoTitoloPPE != null && infoTitoloPPE.isVersamentoAggiuntivoUnico() && versamentiAggiuntivi > 0 && capitaleVersamentiAggiuntivi <= versamentiAggiuntivi) {
			// con versamento aggiuntivo unico, l'importo oltre il lotto minimo non è compensabile
			resto = capitaleVersamentiAggiuntivi;
		}
		// si sottrae il resto al ctv da compensare
		ctvCompensabile = ctvDaCompensare - resto;
		// The two clamps keep the result between 0 and the requested amount, which matters when
		// rounding or the remainder would push it outside.
		ctvCompensabile = Math.max(ctvCompensabile, 0);
		ctvCompensabile = Math.min(ctvCompensabile, ctvDaCompensare);

		return ctvCompensabile;
	}

	/**
	 * Returns quantity per unit of ctv for the first saldo whose full code matches ignoring case.
	 * Example: quantity 50 and ctv 1000 give 0.05, so a new ctv of 2000 maps to quantity 100. A
	 * zero ctv, or no matching saldo, gives 1, so quantity is then set equal to ctv. A NaN ctv
	 * gives NaN.
	 */
	private double calcolaRapportoQtaCtv(PtfIsr ptf, String codiceTitolo) {
		Iterator iteratorPtf = ptf.getSaldi().iterator();
		while (iteratorPtf.hasNext()) {
			SaldoSuitability saldo = (SaldoSuitability) iteratorPtf.next();
			if (saldo.getCodiceCompleto().equalsIgnoreCase(codiceTitolo)) {
				return (saldo.getCtv() == 0) ? 1 : saldo.getQuantita() / saldo.getCtv();
			}
		}
		return 1.0;
	}

	/*
	 * applica la compensazione ai titoli in scadenza con la stessa data di
	 * scadenza, investe il ctv compensato nel titolo con tipologia coerente
	 * e verifica l'adeguatezza dei portafogli risultanti. La quantità viene
	 * aggiornata tramite il rapporto quantità / ctv del portafoglio.
	 */
	private boolean verificaAdeguatezzaSuitabilityBasedRinnovoPO(Messaggio messaggio, PtfIsr ptfPickingOrig,
			PtfIsr ptfPickingDelta,PtfIsr ptfPicking, List<TitoloInScadenza> listaTitoliInScadenzaPerData,
			String codiceTitoloConTipologiaCoerenteConProceduraRinnovoPO, double ctvDaCompensare, double ctvCompensabile, boolean bisezione) {
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		// nel caso dell'algoritmo di bisezione si salvano le copie dei portafogli
		// prima dell'applicazione del passo
		if (bisezione) {
			try {
				richiesta51.setCopiaPtfPickingOrigPreApplicazionePassoBisezioneRinnovoPO((PtfIsr) ptfPickingOrig.clone());
				richiesta51.setCopiaPtfPickingDeltaPreApplicazionePassoBisezioneRinnovoPO((PtfIsr) ptfPickingDelta.clone());
				richiesta51.setCopiaPtfPickingPreApplicazionePassoBisezioneRinnovoPO((PtfIsr) ptfPicking.clone());
			} catch (CloneNotSupportedException e) {
				NullLogger.getLogger("").debug(e);
			}
		}
		
		// se non c'è ctv compensabile o supera il ctv da compensare, la verifica fallisce
		if (!(ctvCompensabile > 0) || !(ctvDaCompensare >= ctvCompensabile)) {
			return false;
		}

		double ctvInEssereDecurtato;
		double coeff;
		
		double restoDaCompensare = ctvCompensabile;
		String codiceTitolo;

		// si compensano i titoli in scadenza nell'ordine della lista
		ListIterator<TitoloInScadenza> listaTitoliInScadenzaPerDataIterator = listaTitoliInScadenzaPerData.listIterator();
		// Expiring titles are consumed in list order until the amount is covered. Example: 700 to
		// cover with titles of 500 and 400. The first gets delta -500 and picking 0, leaving 200.
		// The second gets delta -200 and picking 200, leaving 0. Any later titles keep their
		// values. The original portfolio of each processed title is reset to its decurtato ctv.
		while (listaTitoliInScadenzaPerDataIterator.hasNext() && restoDaCompensare > 0) {
			TitoloInScadenza titoloInScadenza = listaTitoliInScadenzaPerDataIterator.next();
			//Codice Titolo in scadenza
			codiceTitolo = titoloInScadenza.getCodiceTitolo();
			coeff = calcolaRapportoQtaCtv(ptfPickingOrig, codiceTitolo);
			ctvInEssereDecurtato = titoloInScadenza.getCtvInEssereDecurtato();
			double newCtvPtfDelta = -ctvInEssereDecurtato;
			// ctvInScadenza da ptfPicking
			double newCtvPtfPicking = 0.0;
	
			// il titolo in scadenza copre più del resto da compensare
			if (ctvInEssereDecurtato - restoDaCompensare > 0) {
				newCtvPtfDelta = -restoDaCompensare;
				// si aggiorna ctvInScadenza
				newCtvPtfPicking = Math.max(ctvInEssereDecurtato + newCtvPtfDelta, 0.0);
			}
			
			// si aggiorna restoDaCompensare
			restoDaCompensare = Math.max(restoDaCompensare - ctvInEssereDecurtato, 0.0);
	
			// si scrivono nei portafogli i dati modificati
			aggiornaPtf(ptfPickingOrig, codiceTitolo, ctvInEssereDecurtato, coeff);
			aggiornaPtf(ptfPickingDelta, codiceTitolo, newCtvPtfDelta, coeff);
			aggiornaPtf(ptfPicking, codiceTitolo, newCtvPtfPicking, coeff);
		}
		
		// si calcola l'importo da investire nel titolo con tipologia coerente
		double ctvPerTitoloConTipologiaCoerenteConProceduraRinnovoPO;
		// The amount invested is the part actually covered by the expiring titles: the compensable
		// amount minus any uncovered rest. Example: 1000 compensable but only 600 expiring gives
		// 600.
		ctvPerTitoloConTipologiaCoerenteConProceduraRinnovoPO = ctvCompensabile - restoDaCompensare;
		ctvPerTitoloConTipologiaCoerenteConProceduraRinnovoPO = Math.max(ctvPerTitoloConTipologiaCoerenteConProceduraRinnovoPO, 0.0);
		// si controlla se il titolo è già presente nei portafogli
		SaldoSuitability saldoPickingOrig;
		SaldoSuitability saldoPickingDelta;
		SaldoSuitability saldoPicking;
		double ctvPicking;
		double ctvDelta;
		if (ctvPerTitoloConTipologiaCoerenteConProceduraRinnovoPO > 0) {
			saldoPickingOrig = getInstance().getSaldoInPtf(ptfPickingOrig, codiceTitoloConTipologiaCoerenteConProceduraRinnovoPO, codiceTitoloConTipologiaCoerenteConProceduraRinnovoPO,
					codiceTitoloConTipologiaCoerenteConProceduraRinnovoPO);
			saldoPickingDelta = getInstance().getSaldoInPtf(ptfPickingDelta, codiceTitoloConTipologiaCoerenteConProceduraRinnovoPO, codiceTitoloConTipologiaCoerenteConProceduraRinnovoPO,
					codiceTitoloConTipologiaCoerenteConProceduraRinnovoPO);
			saldoPicking = getInstance().getSaldoInPtf(ptfPicking, codiceTitoloConTipologiaCoerenteConProceduraRinnovoPO, codiceTitoloConTipologiaCoerenteConProceduraRinnovoPO,
					codiceTitoloConTipologiaCoerenteConProceduraRinnovoPO);
			// If the substitute title already sits in all three portfolios, the invested amount is
			// added to its picking and delta ctv through the live saldo objects; the original ctv
			// and the quantities stay as they were. Otherwise new saldi are appended: original 0,
			// and delta and picking each equal to the invested amount.
			if (saldoPickingOrig != null && saldoPickingDelta != null && saldoPicking != null) {
				ctvPicking = saldoPicking.getCtv();
				saldoPicking.setCtv(ctvPicking + ctvPerTitoloConTipologiaCoerenteConProceduraRinnovoPO);
				ctvDelta = saldoPickingDelta.getCtv();
				saldoPickingDelta.setCtv(ctvDelta + ctvPerTitoloConTipologiaCoerenteConProceduraRinnovoPO);
				
			} else { // inizializza tutti i portafogli
				double vr = GestorePPEUtils.getValoreRichiesta(codiceTitoloConTipologiaCoerenteConProceduraRinnovoPO, ctvPerTitoloConTipologiaCoerenteConProceduraRinnovoPO, 0);
				SaldoSuitability saldoPtfPickingDeltaTitoloConTipologiaCoerenteConProceduraRinnovoPO = new SaldoSuitability(codiceTitoloConTipologiaCoerenteConProceduraRinnovoPO,
						ctvPerTitoloConTipologiaCoerenteConProceduraRinnovoPO, 0.0, vr, null, null);
				// aggiornamento ptfPicking
				SaldoSuitability saldoPtfPickingTitoloConTipologiaCoerenteConProceduraRinnovoPO = new SaldoSuitability(codiceTitoloConTipologiaCoerenteConProceduraRinnovoPO,
						ctvPerTitoloConTipologiaCoerenteConProceduraRinnovoPO, 0.0, vr, null, null);
				vr = GestorePPEUtils.getValoreRichiesta(codiceTitoloConTipologiaCoerenteConProceduraRinnovoPO, 0, 0);
				// aggiornamento ptfPickingOrig
				SaldoSuitability saldoPtfPickingOrigTitoloConTipologiaCoerenteConProceduraRinnovoPO = new SaldoSuitability(codiceTitoloConTipologiaCoerenteConProceduraRinnovoPO,
						0.0, 0D, vr, null, null);
				ptfPickingOrig.add(saldoPtfPickingOrigTitoloConTipologiaCoerenteConProceduraRinnovoPO);
				// aggiornamento ptfPickingDelta
				ptfPickingDelta.add(saldoPtfPickingDeltaTitoloConTipologiaCoerenteConProceduraRinnovoPO);
				// aggiornamento ptfPicking
				ptfPicking.add(saldoPtfPickingTitoloConTipologiaCoerenteConProceduraRinnovoPO);
			}
		}
		
		// si settano i portafogli
		richiesta51.setPtfOriginale(ptfPickingOrig);
		richiesta51.setPtf(ptfPicking);
		richiesta51.setPtfPicking(ptfPicking);
		richiesta51.setPtfDelta(ptfPickingDelta);
		AlgoritmoPickingRinnovoPO algoritmoPickingRinnovoPO = new AlgoritmoPickingRinnovoPO();
		// se i portafogli risultano adeguati diventano i portafogli per la compensazione
		if (algoritmoPickingRinnovoPO.isAdeguatoControlloSuitabilityRinnovoPO(messaggio)) {
			InfoTitoloPPE infoTitoloPPE = richiesta51.getInfoTitoliMap().get(codiceTitoloConTipologiaCoerenteConProceduraRinnovoPO);
			if (infoTitoloPPE != null) {
				infoTitoloPPE.setTitoloInVincoloRinnovoPOfasePrePicking(true);
			}
			richiesta51.setPtfPickingOrigPerCompensazioneSuitabilityBasedRinnovoPO(ptfPickingOrig);
			richiesta51.setPtfPickingDeltaPerCompensazioneSuitabilityBasedRinnovoPO(ptfPickingDelta);
			richiesta51.setPtfPickingPerCompensazioneSuitabilityBasedRinnovoPO(ptfPicking);
			return true;
		}
		
		return false;
	}

	/**
	 * Searches by bisection for the largest amount that can be moved into one substitute title
	 * while the portfolios stay suitable. It runs only when NUMERO_ITERAZIONI_BISEZIONE_RINNOVO_PO
	 * is positive and the title has a positive minimum lot, and otherwise returns false. The first
	 * try invests the minimum lot; if even that is unsuitable the method fails.
	 */
	private boolean verificaPortafogliPerCompensazioneSuitabilityBasedParzialeRinnovoPO(Messaggio messaggio, PtfIsr ptfPickingOrig,
	        PtfIsr ptfPickingDelta,PtfIsr ptfPicking, String codiceTitoloConTipologiaCoerenteConProceduraRinnovoPO, List<TitoloInScadenza> listaTitoliInScadenzaPerData, double ctvDaCompensare) {
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		Double ctvMaxRN = richiesta51.getCtvMaxRN();
		// Upper bound for the search: with ctvMaxRN set, the room left under it, computed in
		// BigDecimal and floored at 0, replaces ctvDaCompensare. Example: max 10000 and ctvRN 7500
		// give 2500; ctvRN 11000 gives 0.
		double ctvComp = (ctvMaxRN == null) ? ctvDaCompensare : Math.max((BigDecimal.valueOf(ctvMaxRN).subtract(BigDecimal.valueOf(richiesta51.getCtvRN()))).doubleValue(), 0);
		int numeroIterazioniBisezioneRinnovoPO = NUMERO_ITERAZIONI_BISEZIONE_RINNOVO_PO.intValue();

		if (numeroIterazioniBisezioneRinnovoPO > 0) {
			SaldoSuitability s = new SaldoSuitability();
			s.setCodice(codiceTitoloConTipologiaCoerenteConProceduraRinnovoPO);
			double lottoMinimoIniziale = getInstance().getLottoMinimo(s.getCodiceCatalogo());
			if (lottoMinimoIniziale > 0) {
				boolean esito;
				double ctvDaCompensareRidotto = lottoMinimoIniziale;
				String primoCodice = s.getCodice();
				String secondoCodice = s.getSecondoCodice();
				double ctvCompensabile = calcolaCtvCompensabileRinnovoPO(richiesta51, primoCodice, secondoCodice, codiceTitoloConTipologiaCoerenteConProceduraRinnovoPO, ctvDaCompensareRidotto);
				esito = verificaAdeguatezzaSuitabilityBasedRinnovoPO(messaggio, ptfPickingOrig, ptfPickingDelta, ptfPicking,
						listaTitoliInScadenzaPerData, codiceTitoloConTipologiaCoerenteConProceduraRinnovoPO, ctvDaCompensareRidotto, ctvCompensabile, true);
				if (!esito) {
					return false;
				}
	
				double minorante = ctvCompensabile;
	
				double maggiorante = ctvComp;
				double ctvRNiniziale = richiesta51.getCtvRN();
				// Each step moves the lower bound up after a suitable trial and the upper bound
				// down after an unsuitable one, using the previous trial's compensable amount.
				// Example with bounds 1000 and 5000, assuming each compensable amount equals its
				// midpoint. Trial 1 tries 3000 and passes. Trial 2 raises the lower bound to 3000,
				// tries 4000 and fails. Trial 3 lowers the upper bound to 4000 and tries 3500.
				for (int i = 1; i <= numeroIterazioniBisezioneRinnovoPO; i++) {
					if (esito && i > 1) {
						minorante = ctvCompensabile;
					} else if (i > 1) {
						maggiorante = ctvCompensabile;
					}
					ctvDaCompensareRidotto = (minorante + maggiorante) / 2;
					ctvCompensabile = calcolaCtvCompensabileRinnovoPO(richiesta51, primoCodice, secondoCodice, codiceTitoloConTipologiaCoerenteConProceduraRinnovoPO, ctvDaCompensareRidotto);
					logger.debug("tento bisezione con ctv compensabile: " + ctvCompensabile);
					// Each trial runs on the snapshots taken by the previous call, which were
					// saved before that call changed anything, so every trial starts from the
					// state before the minimum-lot step.
					esito = verificaAdeguatezzaSuitabilityBasedRinnovoPO(messaggio, richiesta51.getCopiaPtfPickingOrigPreApplicazionePassoBisezioneRinnovoPO(),
							richiesta51.getCopiaPtfPickingDeltaPreApplicazionePassoBisezioneRinnovoPO(),
							richiesta51.getCopiaPtfPickingPreApplicazionePassoBisezioneRinnovoPO(),
							listaTitoliInScadenzaPerData, codiceTitoloConTipologiaCoerenteConProceduraRinnovoPO,
							ctvDaCompensareRidotto, ctvCompensabile, true);
					if (esito) {
						// Each suitable step sets ctvRN to its value before the search plus the
						// step's own compensable ctv, so only the last suitable step counts. The
						// minimum-lot attempt above adds nothing.
						richiesta51.setCtvRN((BigDecimal.valueOf(ctvRNiniziale).add(BigDecimal.valueOf(ctvCompensabile))).doubleValue());
					}
				}
				// Returns true once the minimum-lot attempt has succeeded, even if every later
				// trial failed. Only the suitable trials replace the request's compensation
				// portfolios, inside verificaAdeguatezzaSuitabilityBasedRinnovoPO.
				return true;
			}
		}
		return false;
	}

	// verifica la compensazione dell'intero ctv da compensare con un titolo con tipologia coerente
	private boolean verificaPortafogliPerCompensazioneSuitabilityBasedTotaleRinnovoPO(Messaggio messaggio, PtfIsr ptfPickingOrig, 
			PtfIsr ptfPickingDelta,PtfIsr ptfPicking, String codiceTitoloConTipologiaCoerenteConProceduraRinnovoPO, List<TitoloInScadenza> listaTitoliInScadenzaPerData, double ctvDaCompensare) {
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		Double ctvMaxRN = richiesta51.getCtvMaxRN();
		// Same upper bound as in the partial search: the room under ctvMaxRN when set, otherwise
		// the whole cumulated amount for the date.
		double ctvComp = (ctvMaxRN == null) ? ctvDaCompensare : Math.max((BigDecimal.valueOf(ctvMaxRN).subtract(BigDecimal.valueOf(richiesta51.getCtvRN()))).doubleValue(),0);

		SaldoSuitability s = new SaldoSuitability();
		s.setCodice(codiceTitoloConTipologiaCoerenteConProceduraRinnovoPO);
		String primoCodice = s.getCodice();
		String secondoCodice = s.getSecondoCodice();
		
		double ctvCompensabile = calcolaCtvCompensabileRinnovoPO(richiesta51, primoCodice, secondoCodice,
				codiceTitoloConTipologiaCoerenteConProceduraRinnovoPO, ctvComp);
		
		
		// A single non-bisection attempt with the whole bounded amount. On success the compensable
		// amount is added to ctvRN in BigDecimal, so later dates see less room under ctvMaxRN.
		boolean esito =  verificaAdeguatezzaSuitabilityBasedRinnovoPO(messaggio, ptfPickingOrig, ptfPickingDelta, ptfPicking, 
				listaTitoliInScadenzaPerData, codiceTitoloConTipologiaCoerenteConProceduraRinnovoPO, ctvComp, ctvCompensabile, false);
		if (esito) {
			richiesta51.setCtvRN((BigDecimal.valueOf(richiesta51.getCtvRN()).add(BigDecimal.valueOf(ctvCompensabile))).doubleValue());
		}
		return esito;
		
	}

	/**
	 * Tries the candidates in the given order: first a total compensation with each, then, only if
	 * none succeeded, a partial one. It stops at the first success. A candidate qualifies only if
	 * its emission date is not before the expiry date and its minimum lot fits in the date's
	 * cumulated ctv.
	 */
	private boolean gestisciTitoloConTipologiaCoerenteConProceduraRinnovoPOinPtfPerCompensazioneSuitabilityBased(Messaggio messaggio,
	        List<TitoloConTipologiaCoerenteConProceduraRinnovoPO> listaTitoloConTipologiaCoerenteConProceduraRinnovoPO, // lista dei titoli con tipologia coerente ai titoli in scadenza
	        CtvCumulatoPerDataScadenza ctvCumulatoPerDataScadenza, // ctv cumulato per data di scadenza
	        List<TitoloInScadenza> listaTitoliInScadenzaPerData // sono i titoli in scadenza per data di scadenza
	        ) {
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		// si tenta prima la compensazione totale
		ListIterator<TitoloConTipologiaCoerenteConProceduraRinnovoPO> listaTitoloConTipologiaCoerenteConProceduraRinnovoPOIterator1 = listaTitoloConTipologiaCoerenteConProceduraRinnovoPO
		        .listIterator();
		boolean esito = false;
		while (listaTitoloConTipologiaCoerenteConProceduraRinnovoPOIterator1.hasNext() && !esito) {
			TitoloConTipologiaCoerenteConProceduraRinnovoPO titoloConTipologiaCoerenteConProceduraRinnovoPO = listaTitoloConTipologiaCoerenteConProceduraRinnovoPOIterator1
			        .next();
			InfoTitoloPPE infoTitoloPPE = richiesta51.getInfoTitoliMap().get(titoloConTipologiaCoerenteConProceduraRinnovoPO.getCodice());
			// Titles without info or under an exclusion constraint are skipped here. The partial
			// pass below skips only the excluded ones.
			if (infoTitoloPPE == null || infoTitoloPPE.isTitoloInVincoloEsclusioneInRichiesta())
				continue;
			String codiceTitoloConTipologiaCoerenteConProceduraRinnovoPO = titoloConTipologiaCoerenteConProceduraRinnovoPO.getCodice();
			SaldoSuitability s = new SaldoSuitability();
			s.setCodice(codiceTitoloConTipologiaCoerenteConProceduraRinnovoPO);
			double lottoMinimoIniziale = getInstance().getLottoMinimo(s.getCodiceCatalogo());
			// dataScadenza
			int dataScadenza = ctvCumulatoPerDataScadenza.getDataScadenza();
			// dataEmissioneTitoloConTipologiaCoerenteConProceduraRinnovoPO
			int dataEmissione = titoloConTipologiaCoerenteConProceduraRinnovoPO.getDataEmissione();
			double ctvDaCompensare = ctvCumulatoPerDataScadenza.getCtvCumulato();
			if (dataEmissione >= dataScadenza && lottoMinimoIniziale <= ctvDaCompensare) {
				try {
					// si estraggono le copie dei ptf per ogni iterazione
					PtfIsr copiaPtfPickingOrig = (PtfIsr) richiesta51.getPtfPickingOrigPerCompensazioneSuitabilityBasedRinnovoPO().clone();
					PtfIsr copiaPtfPickingDelta = (PtfIsr) richiesta51.getPtfPickingDeltaPerCompensazioneSuitabilityBasedRinnovoPO().clone();
					PtfIsr copiaPtfPicking = (PtfIsr) richiesta51.getPtfPickingPerCompensazioneSuitabilityBasedRinnovoPO().clone();
					esito = verificaPortafogliPerCompensazioneSuitabilityBasedTotaleRinnovoPO(messaggio, copiaPtfPickingOrig,
							copiaPtfPickingDelta, copiaPtfPicking,codiceTitoloConTipologiaCoerenteConProceduraRinnovoPO, listaTitoliInScadenzaPerData, ctvDaCompensare);
				} catch (CloneNotSupportedException e) {
					NullLogger.getLogger("").debug(e);
				}	
			}
		}
		// in caso di esito negativo si tenta la compensazione parziale
		if (!esito) {
			ListIterator<TitoloConTipologiaCoerenteConProceduraRinnovoPO> listaTitoloConTipologiaCoerenteConProceduraRinnovoPOIterator2 = listaTitoloConTipologiaCoerenteConProceduraRinnovoPO
			        .listIterator();
			while (listaTitoloConTipologiaCoerenteConProceduraRinnovoPOIterator2.hasNext() && !esito) {
				TitoloConTipologiaCoerenteConProceduraRinnovoPO titoloConTipologiaCoerenteConProceduraRinnovoPO = listaTitoloConTipologiaCoerenteConProceduraRinnovoPOIterator2
				        .next();
				InfoTitoloPPE infoTitoloPPE = richiesta51.getInfoTitoliMap().get(titoloConTipologiaCoerenteConProceduraRinnovoPO.getCodice());
				if (infoTitoloPPE != null && infoTitoloPPE.isTitoloInVincoloEsclusioneInRichiesta())
					continue;
				String codiceTitoloConTipologiaCoerenteConProceduraRinnovoPO = titoloConTipologiaCoerenteConProceduraRinnovoPO.getCodice();
				// The minimum lot is looked up through getCodiceCatalogo, which parses the code
				// the same way as the SaldoSuitability used in the total pass.
				double lottoMinimoIniziale = getInstance().getLottoMinimo(getInstance().getCodiceCatalogo(codiceTitoloConTipologiaCoerenteConProceduraRinnovoPO));
				// dataScadenza
				int dataScadenza = ctvCumulatoPerDataScadenza.getDataScadenza();
				// dataEmissioneTitoloConTipologiaCoerenteConProceduraRinnovoPO
				int dataEmissione = titoloConTipologiaCoerenteConProceduraRinnovoPO.getDataEmissione();
				double ctvDaCompensare = ctvCumulatoPerDataScadenza.getCtvCumulato();
				if (dataEmissione >= dataScadenza && lottoMinimoIniziale <= ctvDaCompensare) {
					try {
						// si estraggono le copie dei ptf per ogni iterazione
						PtfIsr copiaPtfPickingOrig = (PtfIsr) richiesta51.getPtfPickingOrigPerCompensazioneSuitabilityBasedRinnovoPO().clone();
						PtfIsr copiaPtfPickingDelta = (PtfIsr) richiesta51.getPtfPickingDeltaPerCompensazioneSuitabilityBasedRinnovoPO().clone();
						PtfIsr copiaPtfPicking = (PtfIsr) richiesta51.getPtfPickingPerCompensazioneSuitabilityBasedRinnovoPO().clone();
						esito = verificaPortafogliPerCompensazioneSuitabilityBasedParzialeRinnovoPO(messaggio, copiaPtfPickingOrig,
								copiaPtfPickingDelta, copiaPtfPicking, codiceTitoloConTipologiaCoerenteConProceduraRinnovoPO, listaTitoliInScadenzaPerData, ctvDaCompensare);
					} catch (CloneNotSupportedException e) {
						NullLogger.getLogger("").debug(e);
					}	
				}
			}
		}
		
		return esito;

	}

	/**
	 * Sorts the coherent candidate titles with their own comparator, makes sure the compensation
	 * portfolios exist (only the first call of a request builds them), and then tries this date's
	 * compensation with the sorted candidates.
	 */
	private boolean determinaCompensazionePerDataScadenzaRinnovoPO(Messaggio messaggio, CtvCumulatoPerDataScadenza ctvCumulatoPerDataScadenza, 
			List<TitoloInScadenza> listaTitoliInScadenzaPerData) throws RiskEngineException {
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		List<TitoloConTipologiaCoerenteConProceduraRinnovoPO> listaTitoloConTipologiaCoerenteConProceduraRinnovoPO = 
				GestorePPEUtils.convertiValoriPerTitoliConTipologiaCoerenteConProceduraRinnovoPOmap((richiesta51
		        .getTitoliConTipologiaCoerenteConProceduraRinnovoPOmap().values()));
		Collections.sort(listaTitoloConTipologiaCoerenteConProceduraRinnovoPO, new TitoloConTipologiaCoerenteConProceduraRinnovoPOcomparator());
		
		// si inizializzano i 3 portafogli in compensazione
		inizializzaPtfPerCompensazioneSuitabilityBasedRinnovoPO(richiesta51);
		return gestisciTitoloConTipologiaCoerenteConProceduraRinnovoPOinPtfPerCompensazioneSuitabilityBased(messaggio,
		        listaTitoloConTipologiaCoerenteConProceduraRinnovoPO, ctvCumulatoPerDataScadenza, listaTitoliInScadenzaPerData);
	}
	
	//si determina la compensazione con suitability - based
	public void determinaCompensazioneSuitabilityBasedRinnovoPO(Messaggio messaggio) throws RiskEngineException {
		
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		// si estraggono i titoli in scadenza da compensare
		determinaTitoliInScadenzaPerDataScadenzaRinnovoPO(richiesta51);
		List<CtvCumulatoPerDataScadenza> listCtvCumulatoPerDataScadenza = GestorePPEUtils.convertiValoriDateScadenza2CtvInEssereDecurtatiCumulatiMap((richiesta51
		        .getDateScadenza2CtvInEssereDecurtatiCumulatiMap().values()));
		if (listCtvCumulatoPerDataScadenza == null || listCtvCumulatoPerDataScadenza.isEmpty()) {
			richiesta51.setEsitoGlobale(VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			logger.debug("Non e' possibile individuare titoli in scadenza");
			if (Util.isCliente0()) {
				throw new RiskEngineException(logger, 2, "Non e' disponibile alcun titolo per sostituire il titolo in scadenza (2.3)");
			} else {
				throw new RiskEngineException(logger, 2, "Impossibile produrre una soluzione (2.3)");
			}
		}
		// le date piu grandi sono le prime (un elemento per data
		// scadenza con il cumulato
		// per quella data scadenza)
		Collections.sort(listCtvCumulatoPerDataScadenza, new DataScadenzaDecrescenteComparator());
		ListIterator<CtvCumulatoPerDataScadenza> listCtvCumulatoPerDataScadenzaIterator = listCtvCumulatoPerDataScadenza.listIterator();
		boolean esitoTotale = false;
		while (listCtvCumulatoPerDataScadenzaIterator.hasNext()) {
			// gestione per singolaDataScadenza
			CtvCumulatoPerDataScadenza ctvCumulatoPerDataScadenza = listCtvCumulatoPerDataScadenzaIterator.next();
			List<TitoloInScadenza> listaTitoliInScadenzaPerData = convertiValoriTitoliInScadenzaMap((ctvCumulatoPerDataScadenza.getTitoliInScadenzaMap().values()));
			// i titoli con la stessa data di scadenza vengono ordinati
			// prima per isin
			Collections.sort(listaTitoliInScadenzaPerData, new IsinTitoloInScadenzaComparator());
			// ordinamento per ctv
			Collections.sort(listaTitoliInScadenzaPerData, new CtvDecurtatoTitoloInScadenzaComparator());
			// Successful dates change the shared compensation portfolios and ctvRN, so later
			// (earlier-expiring) dates start from what earlier dates left.
			boolean esito = determinaCompensazionePerDataScadenzaRinnovoPO(messaggio, ctvCumulatoPerDataScadenza, listaTitoliInScadenzaPerData);
			if (esito) {
				esitoTotale = true;
			}
		}
		if (!esitoTotale) {
			richiesta51.setEsitoGlobale(VALORE_KO.getValue());
			GestorePPEUtils.settaRisultatoKO(richiesta51);
			logger.debug("Non e' possibile definire il vincolo di sostituzione");
			if (Util.isCliente0()) {
				throw new RiskEngineException(logger, 2, "Non e' disponibile alcun titolo per sostituire il titolo in scadenza (2.3)");
			} else {
				throw new RiskEngineException(logger, 2, "Impossibile produrre una soluzione (2.3)");
			}
		}
	}

	/**
	 * Lets one reserved title absorb part of one expiring title's ctv. If the available amount
	 * fits, it is all used: 1000 expiring and 300 available give 700 and 0. If it exceeds the
	 * expiring ctv, that drops to 0 and the rest stays available: 300 and 1000 give 0 and 700.
	 * Nothing changes when nothing is available or either argument is null.
	 */
	private void aggiornaCtvInEssereTitoloInScadenza(Richiesta51 richiesta51, TitoloInScadenza titoloInScadenza, TitoloPrenotato titoloPrenotato) {
		if (titoloInScadenza == null || titoloPrenotato == null) {
			return;
		}
		String codiceTitoloInScadenza = titoloInScadenza.getCodiceTitolo();
		double ctvInEssereDecurtato = titoloInScadenza.getCtvInEssereDecurtato();
		double ctvInEssereDisponibilePerDecurtazione = titoloPrenotato.getCtvInEssereDisponibilePerDecurtazioneCtvTitoliInScadenza();
		// Ad ogni titolo prenotato compatibile con quello in scadenza, decurto il ctv per ogni decurtazione possibile sino ad arrivare a zero
		if (ctvInEssereDisponibilePerDecurtazione > 0 && (ctvInEssereDecurtato - ctvInEssereDisponibilePerDecurtazione) >= 0) {
			// il ctv in scadenza assorbe tutto il ctv disponibile del titolo prenotato
			ctvInEssereDecurtato = ctvInEssereDecurtato - ctvInEssereDisponibilePerDecurtazione;
			ctvInEssereDisponibilePerDecurtazione = 0.0;
		} else if (ctvInEssereDisponibilePerDecurtazione > 0 && ctvInEssereDecurtato - ctvInEssereDisponibilePerDecurtazione < 0) {
			// il ctv disponibile del titolo prenotato copre tutto il ctv in scadenza, che va a zero
			ctvInEssereDisponibilePerDecurtazione = Math.abs(ctvInEssereDecurtato - ctvInEssereDisponibilePerDecurtazione);
			ctvInEssereDecurtato = 0.0;
		}
		// aggiornamento ctvDecurtato del titolo in scadenza se diverso dal precedente valore
		if (!EngineUtils.areEqual(titoloInScadenza.getCtvInEssereDecurtato(), ctvInEssereDecurtato)) {
			titoloInScadenza.setCtvInEssereDecurtato(ctvInEssereDecurtato);
			richiesta51.getTitoliInScadenzaMap().put(codiceTitoloInScadenza, titoloInScadenza);
		}
		// aggiornamento disp Per decurtazioneCtv titoli titoloPrenotato se
		// diverso dal precedente valore
		if (!EngineUtils.areEqual(titoloPrenotato.getCtvInEssereDisponibilePerDecurtazioneCtvTitoliInScadenza(), ctvInEssereDisponibilePerDecurtazione)) {
			titoloPrenotato.setCtvInEssereDisponibilePerDecurtazioneCtvTitoliInScadenza(ctvInEssereDisponibilePerDecurtazione);
			richiesta51.getTitoliPrenotatiMap().put(titoloPrenotato.getCodiceTitolo(), titoloPrenotato);
		}
	}

	/**
	 * I ctvInEssereDecurtato dei titoli in scadenza sono già aggiornati (vedi
	 * aggiornaCtvInEssereTitoloInScadenza(...)), basta quindi la somma
	 * delle differenze tra ctvInEssereOriginale e ctvInEssereDecurtato
	 * per ottenere il decremento
	 */
	public void determinaImportoInvestibileDecurtatoPerRinnovoPO(Messaggio messaggio, List<? extends TitoloType> listaTitoli) {
		if (listaTitoli == null || listaTitoli.isEmpty()) {
			return;
		}
		// Sums over the expiring titles in the list how much their in-essere ctv was reduced. A
		// title still in the map contributes original minus decurtato, floored at 0; one missing
		// from the map contributes its whole in-essere ctv. Example: investable 10000, with one
		// title 1000 reduced to 700 and one left at 500, gives 9700. Elements must be TitoloPPE.
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		ListIterator<? extends TitoloType> listaTitoliIterator = listaTitoli.listIterator();
		double decremento = 0;
		while (listaTitoliIterator.hasNext()) {
			TitoloPPE titoloPPE = (TitoloPPE) listaTitoliIterator.next();
			String codiceTitolo = titoloPPE.getCodice();
			InfoTitoloPPE infoTitoloPPE = richiesta51.getInfoTitoliMap().get(codiceTitolo);
			if (infoTitoloPPE.isTitoloInScadenza()) {
				TitoloInScadenza titoloInScadenza = richiesta51.getTitoliInScadenzaMap().get(codiceTitolo);
				if (titoloInScadenza != null) {
					decremento = decremento + Math.max(0, titoloInScadenza.getCtvInEssereOriginale() - titoloInScadenza.getCtvInEssereDecurtato());
				} else { // si usa il ctv del saldo in ptf in essere
					SaldoSuitability saldo = infoTitoloPPE.getSaldoTitoloInPtfInEssere();
					if (saldo != null) {
						decremento += saldo.getCtv();
						
					}
				}
			}
		}
		// Floored at 0, so reductions larger than the original investable amount give 0, not a
		// negative amount.
		richiesta51.setImportoInvestibileDecurtatoPerRinnovoPO(Math.max(0, richiesta51.getImportoInvestibileOriginale() - decremento));
		logger.debug(messaggio.getTestata().getInfo2() + " Importo investibile decurtato per rinnovo PO: "
		        + Math.max(0, richiesta51.getImportoInvestibileOriginale() - decremento));
	}

	// inizializza l'arraylist listaTitoliPrenotati attraverso la lista degli
	// isin dei titoli prenotati
	private List<TitoloPrenotato> determinaListaTitoliPrenotati(Richiesta51 richiesta51, ArrayList<String> listaIsinTitoliPrenotati) {
		List<TitoloPrenotato> listaTitoliPrenotati = new ArrayList<TitoloPrenotato>();
		if (listaIsinTitoliPrenotati == null || listaIsinTitoliPrenotati.isEmpty()) {
			return listaTitoliPrenotati;
		}
		ListIterator<String> listaIsinTitoliPrenotatiIterator = listaIsinTitoliPrenotati.listIterator();
		while (listaIsinTitoliPrenotatiIterator.hasNext()) {
			String codiceTitolo = listaIsinTitoliPrenotatiIterator.next();
			TitoloPrenotato titoloPrenotato = richiesta51.getTitoliPrenotatiMap().get(codiceTitolo);
			if (titoloPrenotato != null) {
				listaTitoliPrenotati.add(titoloPrenotato);
			}
		}
		return listaTitoliPrenotati;
	}

	/**
	 * Reduces each expiring title's decurtato ctv by what its compatible reserved titles can
	 * absorb. After the three stable sorts, expiring titles run by ascending expiry date, then
	 * original ctv, then ISIN. Compatible reserved titles run by ascending emission date, then
	 * ctv, then ISIN. The reserved objects are shared, so availability used by an earlier title is
	 * gone for later ones.
	 */
	public void determinaCtvInEssereDecurtatoTitoliInScadenza(Richiesta51 richiesta51) {
		List<TitoloInScadenza> listaTitoliInScadenza = convertiValoriTitoliInScadenzaMap(richiesta51.getTitoliInScadenzaMap().values());
		if (listaTitoliInScadenza == null || listaTitoliInScadenza.isEmpty()) {
			return;
		}
		// ordinamento prima per isin e poi per ctv, indi per scadenza
		Collections.sort(listaTitoliInScadenza, new IsinTitoloInScadenzaComparator());
		Collections.sort(listaTitoliInScadenza, new CtvOriginaleTitoloInScadenzaComparator());
		Collections.sort(listaTitoliInScadenza, new DataScadenzaCrescenteComparator());
		ListIterator<TitoloInScadenza> titoliInScadenzaIterator = listaTitoliInScadenza.listIterator();
		while (titoliInScadenzaIterator.hasNext()) { // ciclo su ogni elemento
			// in scadenza
			TitoloInScadenza titoloInScadenza = titoliInScadenzaIterator.next();
			ArrayList<String> listaIsinTitoliPrenotatiCompatibili = titoloInScadenza.getListaTitoliPrenotatiCompatibili();
			// senza titoli prenotati compatibili il ctv decurtato non cambia
			if (listaIsinTitoliPrenotatiCompatibili == null || listaIsinTitoliPrenotatiCompatibili.isEmpty()) {
				continue;
			}
			List<TitoloPrenotato> listaTitoliPrenotatiCompatibili = determinaListaTitoliPrenotati(richiesta51, listaIsinTitoliPrenotatiCompatibili);
			// i titoli prenotati compatibili sono ordinati per isin,
			// per ctv e per data di emissione
			Collections.sort(listaTitoliPrenotatiCompatibili, new IsinTitoloPrenotatoComparator());
			Collections.sort(listaTitoliPrenotatiCompatibili, new CtvOriginaleTitoloPrenotatoComparator());
			// Example of sharing: one reserved title with 1000 available, and expiring A (earlier)
			// at 600 and B at 800. A drops to 0, leaving 400, and B drops to 400, leaving 0.
			Collections.sort(listaTitoliPrenotatiCompatibili, new DataEmissioneCrescenteComparator());
			ListIterator<TitoloPrenotato> listaTitoliPrenotatiCompatibiliIterator = listaTitoliPrenotatiCompatibili.listIterator();
			while (listaTitoliPrenotatiCompatibiliIterator.hasNext()) {
				TitoloPrenotato titoloPrenotato = listaTitoliPrenotatiCompatibiliIterator.next();
				aggiornaCtvInEssereTitoloInScadenza(richiesta51, titoloInScadenza, titoloPrenotato);
			}
		}
	}

	/**
	 * Compares the TitoloPPE codes ignoring case and stops at the first match; a null list or code
	 * gives false. Elements must be TitoloPPE.
	 */
	private boolean isTitoloInListaTitoli(List<? extends TitoloType> listaTitoli, String codiceTitolo) {
		if (listaTitoli == null || codiceTitolo == null) {
			return false;
		}
		Iterator<? extends TitoloType> listaTitoliIterator = listaTitoli.iterator();
		while (listaTitoliIterator.hasNext()) {
			TitoloPPE titoloPPE = (TitoloPPE) listaTitoliIterator.next();
			if (titoloPPE.getCodice().equalsIgnoreCase(codiceTitolo)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Marks the expiring titles found in the picking domain and removes the rest from the
	 * request's map. Titles with no info entry are neither marked nor removed.
	 */
	public void aggiornaTitoliInScadenzaMap(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {
		// si segnano i titoli in scadenza presenti nel dominio picking
		// e si rimuovono dalla mappa quelli non presenti
		Collection<TitoloInScadenza> titoliInScadenza = richiesta51.getTitoliInScadenzaMap().values();
		if (titoliInScadenza == null || titoliInScadenza.isEmpty()) {
			return;
		}
		Iterator<TitoloInScadenza> titoliInScadenzaIterator = titoliInScadenza.iterator();
		while (titoliInScadenzaIterator.hasNext()) {
			TitoloInScadenza titoloInScadenza = titoliInScadenzaIterator.next();
			String codiceTitoloInScadenza = titoloInScadenza.getCodiceTitolo();
			InfoTitoloPPE infoTitoloPPE = richiesta51.getInfoTitoliMap().get(codiceTitoloInScadenza);
			if (infoTitoloPPE != null) {
				if (isTitoloInListaTitoli(listaTitoli, codiceTitoloInScadenza)) {
					// il titolo è nel dominio picking
					infoTitoloPPE.setTitoloInDominioPicking(true);
					richiesta51.getInfoTitoliMap().put(codiceTitoloInScadenza, infoTitoloPPE);
				} else {
					// se il titoloInScadenza non è nel dominioPicking
					// lo tolgo dalla map titoliInScadenzaMap
					titoliInScadenzaIterator.remove();
				}
			}
		}
	}

	/**
	 * A title counts as expiring only if every test holds. It is simple (not composite) and held
	 * in the in-essere portfolio. Its catalogue entry belongs to one of the rinnovo PO groupings,
	 * macro or detailed. Both dates are well formed with emission before expiry. The expiry lies
	 * from the request date up to the limit EngineDateUtils.aggiungiGiorni computes from the
	 * request date and GestoreSuitability's minimum expiry period.
	 */
	public boolean isTitoloInScadenza(Richiesta51 richiesta51, String primoCodice, String secondoCodice, String codiceTitolo) {
		if (primoCodice == null || secondoCodice == null) {
			return false;
		}
		int dataRichiesta = richiesta51.getDataRichiestaFormattata();
		if (!GestoreSuitability.getInstance().isTitoloComposto(primoCodice, secondoCodice) && getInstance().isTitoloInPtfInEssere(richiesta51, codiceTitolo)) { // se il titolo e' in ptf in essere
			ProdottiKeyType prodottiKeyType = new ProdottiKeyTypeImpl();
			prodottiKeyType.setCodiceIsin(primoCodice);
			ParametriProdottoKey ppk = new ParametriProdottoKey(prodottiKeyType);
			if (GestoreProdottiPPE.getInstance().getParametriProdotto(ppk) != null) {
				ParametriProdotto pp = GestoreProdottiPPE.getInstance().getParametriProdotto(ppk);
				// Returns false unless at least one of the four grouping tests selects the
				// product.
				if (pp == null || !pp.isSelectable(HEADER_MACRORAGGRUPPAMENTO.getValue(), VALORE_MACRORAGGRUPPAMENTO_RINNOVO_PO.getValue())
				        && !pp.isSelectable(HEADER_MACRORAGGRUPPAMENTO.getValue(), VALORE_MACRORAGGRUPPAMENTO_RINNOVO_PO_2.getValue())
				        && !pp.isSelectable(HEADER_DETTAGLIO_RAGGRUPPAMENTO.getValue(), VALORE_DETTAGLIO_RAGGRUPPAMENTO_RINNOVO_PO.getValue())
				        && !pp.isSelectable(HEADER_DETTAGLIO_RAGGRUPPAMENTO.getValue(), VALORE_DETTAGLIO_RAGGRUPPAMENTO_RINNOVO_PO_2.getValue())) {
					return false;
				}
				String dataEmissioneString = pp.getValore(HEADER_DATA_EMISSIONE_INT.getValue());
				String dataScadenzaString = pp.getValore(HEADER_DATA_SCADENZA.getValue());
				int dataEmissione = GestorePPEUtils.getDataInt(dataEmissioneString);
				int dataScadenza = GestorePPEUtils.getDataInt(dataScadenzaString);
				if (dataEmissione < dataScadenza && dataScadenza >= dataRichiesta && GestorePPEUtils.isDataValorizzataCorrettamente(dataEmissioneString)
				        && GestorePPEUtils.isDataValorizzataCorrettamente(dataScadenzaString) && dataScadenza <= EngineDateUtils.aggiungiGiorni(dataRichiesta, GestoreSuitability.getInstance().getPeriodoMinimoScadenza())) {
					return true;
				}
			}

		}
		return false;
	}
	
	/**
	 * Runs the same tests as isTitoloInScadenza and, when they pass, stores a new TitoloInScadenza
	 * with the given in-essere ctv. Any earlier entry for the code is replaced, so decurtato
	 * values computed before are reset.
	 */
	public void updateTitoliInScadenzaMap(Richiesta51 richiesta51, String primoCodice, String secondoCodice, String codiceTitolo, double ctvInEssere) {
		if (primoCodice == null || secondoCodice == null) {
			return;
		}
		int dataRichiesta = richiesta51.getDataRichiestaFormattata();
		if (!GestoreSuitability.getInstance().isTitoloComposto(primoCodice, secondoCodice) && getInstance().isTitoloInPtfInEssere(richiesta51, codiceTitolo)) { // se il titolo e' in ptf in essere
			ProdottiKeyType prodottiKeyType = new ProdottiKeyTypeImpl();
			prodottiKeyType.setCodiceIsin(primoCodice);
			ParametriProdottoKey ppk = new ParametriProdottoKey(prodottiKeyType);
			if (GestoreProdottiPPE.getInstance().getParametriProdotto(ppk) != null) {
				ParametriProdotto pp = GestoreProdottiPPE.getInstance().getParametriProdotto(ppk);
				if (pp == null || !pp.isSelectable(HEADER_MACRORAGGRUPPAMENTO.getValue(), VALORE_MACRORAGGRUPPAMENTO_RINNOVO_PO.getValue())
				        && !pp.isSelectable(HEADER_MACRORAGGRUPPAMENTO.getValue(), VALORE_MACRORAGGRUPPAMENTO_RINNOVO_PO_2.getValue())
				        && !pp.isSelectable(HEADER_DETTAGLIO_RAGGRUPPAMENTO.getValue(), VALORE_DETTAGLIO_RAGGRUPPAMENTO_RINNOVO_PO.getValue())
				        && !pp.isSelectable(HEADER_DETTAGLIO_RAGGRUPPAMENTO.getValue(), VALORE_DETTAGLIO_RAGGRUPPAMENTO_RINNOVO_PO_2.getValue())) {
					return;
				}
				String dataEmissioneString = pp.getValore(HEADER_DATA_EMISSIONE_INT.getValue());
				String dataScadenzaString = pp.getValore(HEADER_DATA_SCADENZA.getValue());
				int dataEmissione = GestorePPEUtils.getDataInt(dataEmissioneString);
				int dataScadenza = GestorePPEUtils.getDataInt(dataScadenzaString);
				if (dataEmissione < dataScadenza && dataScadenza >= dataRichiesta && GestorePPEUtils.isDataValorizzataCorrettamente(dataEmissioneString)
				        && GestorePPEUtils.isDataValorizzataCorrettamente(dataScadenzaString) && dataScadenza <= EngineDateUtils.aggiungiGiorni(dataRichiesta, GestoreSuitability.getInstance().getPeriodoMinimoScadenza())) {
					TitoloInScadenza titoloInScadenza = new TitoloInScadenza(primoCodice, secondoCodice, codiceTitolo, dataScadenza, ctvInEssere);
					richiesta51.getTitoliInScadenzaMap().put(codiceTitolo, titoloInScadenza);
				}
			}
		}
	}
	
	/**
	 * Records a reserved title. It must be simple, held in essere and in a rinnovo PO grouping.
	 * Its emission must be strictly after the request date but not later than the limit computed
	 * from the request date and the maximum emission period, and before its expiry. A matching
	 * title replaces any earlier entry for its code.
	 */
	public void updateTitoliPrenotatiMap(Richiesta51 richiesta51, String primoCodice, String secondoCodice, String codiceTitolo, double ctvInEssere) {
		if (primoCodice == null || secondoCodice == null) {
			return;
		}
		int dataRichiesta = richiesta51.getDataRichiestaFormattata();
		if (!GestoreSuitability.getInstance().isTitoloComposto(primoCodice, secondoCodice) && getInstance().isTitoloInPtfInEssere(richiesta51, codiceTitolo)) { // se il titolo e' in ptf in essere
			ProdottiKeyType prodottiKeyType = new ProdottiKeyTypeImpl();
			prodottiKeyType.setCodiceIsin(primoCodice);
			ParametriProdottoKey ppk = new ParametriProdottoKey(prodottiKeyType);
			if (GestoreProdottiPPE.getInstance().getParametriProdotto(ppk) != null) {
				ParametriProdotto pp = GestoreProdottiPPE.getInstance().getParametriProdotto(ppk);
				// Written as a negated OR of the four grouping tests; it skips the product exactly
				// when none of them selects it.
				if (pp == null || !(pp.isSelectable(HEADER_MACRORAGGRUPPAMENTO.getValue(), VALORE_MACRORAGGRUPPAMENTO_RINNOVO_PO.getValue())
				        || pp.isSelectable(HEADER_MACRORAGGRUPPAMENTO.getValue(), VALORE_MACRORAGGRUPPAMENTO_RINNOVO_PO_2.getValue())
				        || pp.isSelectable(HEADER_DETTAGLIO_RAGGRUPPAMENTO.getValue(), VALORE_DETTAGLIO_RAGGRUPPAMENTO_RINNOVO_PO.getValue())
				        || pp.isSelectable(HEADER_DETTAGLIO_RAGGRUPPAMENTO.getValue(), VALORE_DETTAGLIO_RAGGRUPPAMENTO_RINNOVO_PO_2.getValue()))) {
					return;
				}
				String dataEmissioneString = pp.getValore(HEADER_DATA_EMISSIONE_INT.getValue());
				String dataScadenzaString = pp.getValore(HEADER_DATA_SCADENZA.getValue());
				int dataEmissione = GestorePPEUtils.getDataInt(dataEmissioneString);
				int dataScadenza = GestorePPEUtils.getDataInt(dataScadenzaString);

				if (dataEmissione < dataScadenza && dataEmissione > dataRichiesta && GestorePPEUtils.isDataValorizzataCorrettamente(dataEmissioneString)
				        && GestorePPEUtils.isDataValorizzataCorrettamente(dataScadenzaString) && dataEmissione <= EngineDateUtils.aggiungiGiorni(dataRichiesta, GestoreSuitability.getInstance().getPeriodoMassimoEmissione())) {
					TitoloPrenotato titoloPrenotato = new TitoloPrenotato(primoCodice, secondoCodice, codiceTitolo, dataEmissione, ctvInEssere);
					richiesta51.getTitoliPrenotatiMap().put(codiceTitolo, titoloPrenotato);
				}
			}
		}
	}
	
	/**
	 * Same tests as updateTitoliPrenotatiMap, returning the outcome instead of writing the map.
	 */
	public boolean isTitoloPrenotatoRinnovoPO(Richiesta51 richiesta51, String primoCodice, String secondoCodice, String codiceTitolo) {
		
		if (primoCodice == null || secondoCodice == null) {
			return false;
		}

		int dataRichiesta = richiesta51.getDataRichiestaFormattata();
		if (!GestoreSuitability.getInstance().isTitoloComposto(primoCodice, secondoCodice) && getInstance().isTitoloInPtfInEssere(richiesta51, codiceTitolo)) {
			ProdottiKeyType prodottiKeyType = new ProdottiKeyTypeImpl();
			prodottiKeyType.setCodiceIsin(primoCodice);
			ParametriProdottoKey ppk = new ParametriProdottoKey(prodottiKeyType);
			if (GestoreProdottiPPE.getInstance().getParametriProdotto(ppk) != null) {
				ParametriProdotto pp = GestoreProdottiPPE.getInstance().getParametriProdotto(ppk);
				if (pp == null || !(pp.isSelectable(HEADER_MACRORAGGRUPPAMENTO.getValue(), VALORE_MACRORAGGRUPPAMENTO_RINNOVO_PO.getValue())
				        || pp.isSelectable(HEADER_MACRORAGGRUPPAMENTO.getValue(), VALORE_MACRORAGGRUPPAMENTO_RINNOVO_PO_2.getValue())
				        || pp.isSelectable(HEADER_DETTAGLIO_RAGGRUPPAMENTO.getValue(), VALORE_DETTAGLIO_RAGGRUPPAMENTO_RINNOVO_PO.getValue())
				        || pp.isSelectable(HEADER_DETTAGLIO_RAGGRUPPAMENTO.getValue(), VALORE_DETTAGLIO_RAGGRUPPAMENTO_RINNOVO_PO_2.getValue()))) {
					return false;
				}
				String dataEmissioneString = pp.getValore(HEADER_DATA_EMISSIONE_INT.getValue());
				String dataScadenzaString = pp.getValore(HEADER_DATA_SCADENZA.getValue());
				int dataEmissione = GestorePPEUtils.getDataInt(dataEmissioneString);
				int dataScadenza = GestorePPEUtils.getDataInt(dataScadenzaString);

				if (dataEmissione < dataScadenza && dataEmissione > dataRichiesta && GestorePPEUtils.isDataValorizzataCorrettamente(dataEmissioneString)
				        && GestorePPEUtils.isDataValorizzataCorrettamente(dataScadenzaString) && dataEmissione <= EngineDateUtils.aggiungiGiorni(dataRichiesta, GestoreSuitability.getInstance().getPeriodoMassimoEmissione())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Delegates to CheckComplessitaDefault with the title's catalogue parameters; the Richiesta53
	 * overload below differs only in the request type.
	 */
	public boolean isComplessitaCommercialeCompatibile(Richiesta51 richiesta, String codiceTitolo) {
		ParametriCatalogoSuitabilityI p = GestoreSuitability.getInstance().getParametroCatalogo(codiceTitolo);
		return new CheckComplessitaDefault().isComplessitaOK(richiesta, p);
	}

	public boolean isComplessitaCommercialeCompatibile(Richiesta53 richiesta, String codiceTitolo) {
		ParametriCatalogoSuitabilityI p = GestoreSuitability.getInstance().getParametroCatalogo(codiceTitolo);
		return new CheckComplessitaDefault().isComplessitaOK(richiesta, p);
	}

	/**
	 * True only when GestoreRischio knows the title and its data are not flagged as non coperto
	 * conosciuto.
	 */
	public static boolean isStrumentoRischio(String codiceAdeguatezza) {
		Titolo t = GestoreRischio.getInstance().getTitolo(codiceAdeguatezza);
		return t != null && !t.getDatiTitolo().isNonCopertoConosciuto();
	}

	/**
	 * Composite means both codes are non-blank and differ, compared case-sensitively. "A","A"
	 * gives false, "A","B" gives true, and "A" with a blank second code gives false.
	 */
	public boolean isTitoloComposto(String codice1, String codice2) {
		boolean isTitoloComposto = false;
		if (codice1 != null && codice1.trim().length() != 0 && codice2 != null && codice2.trim().length() != 0) {
			isTitoloComposto = !codice1.equals(codice2);
		}
		return isTitoloComposto;
	}

	/**
	 * Reads the constraint's title list from the PPE parameters of the given banca rete. An item
	 * matches when it names the title by value (attribute ISIN, blank or null; value compared
	 * ignoring case). It also matches when its attribute and value select the title's catalogue
	 * entry. Cliente6 keys the catalogue by getCodiceCatalogo.
	 */
	public boolean isTitoloInVincolo(String codiceTitolo, VincoloEsteso vincoloEsteso, String bancaRete) {
		if (vincoloEsteso != null) {
			String codiceListaTitoliVincoloEsteso = vincoloEsteso.getCodiceListaTitoli();
			if (codiceListaTitoliVincoloEsteso != null && (codiceListaTitoliVincoloEsteso.trim().length() != 0)) {
				// interrogo la lista dei titoli
				ListaTitoli listaTitoliVincoloEsteso = GestorePPE.getInstance().getParametriPPE(bancaRete).getListaTitoli(codiceListaTitoliVincoloEsteso);
				List<ListaItem> listaItemsListaTitoliVincoloEsteso = listaTitoliVincoloEsteso.getLista();
				for (ListaItem listaItem : listaItemsListaTitoliVincoloEsteso) {
					String attributo = listaItem.getAttributo();
					String valore = listaItem.getValore();
					String codiceCatalogo = (Util.isCliente6()) ? getInstance().getCodiceCatalogo(codiceTitolo) : codiceTitolo;
					ProdottiKeyType prodottiKeyType = new ProdottiKeyTypeImpl();
					prodottiKeyType.setCodiceIsin(codiceCatalogo);
					ParametriProdottoKey ppk = new ParametriProdottoKey(prodottiKeyType);
					ParametriProdotto pp = GestoreProdottiPPE.getInstance().getParametriProdotto(ppk);
					// se l'attributo è isin si confronta il codice, altrimenti si verifica l'attributo del prodotto
					if ((((attributo == null || ("ISIN".equals(attributo)) || attributo.trim().length() == 0)) && valore != null && valore.trim().length() != 0 && codiceTitolo.equalsIgnoreCase(valore))
					        || (valore != null && valore.trim().length() != 0 && pp != null && pp.isSelectable(attributo, valore))) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Checks the effective strategy. Preferred-domain items match only by ISIN value, ignoring
	 * case. Then each strategy constraint's title list is searched, and there any item whose value
	 * equals the code ignoring case matches, whatever its attribute. Constraints without a list
	 * code are skipped.
	 */
	public boolean isTitoloInDominioStrategia(Richiesta51 richiesta, String codiceTitolo) {
		richiesta.getParametriMifid().getEspCon();
		Strategia strategia = richiesta.getStrategiaEffettiva();
		// dominio preferenziale
		ListaTitoli listaTitoliDominioPreferenziale = strategia.getDominioPreferenziale();
		boolean isTitoloInDominioStrategia = false;
		if (listaTitoliDominioPreferenziale != null && codiceTitolo != null && codiceTitolo.trim().length() != 0) {
			List<ListaItem> listaTitoliDominioPreferenzialeItem = listaTitoliDominioPreferenziale.getLista();
			ListIterator<ListaItem> listIteratorlistaTitoliDominioPreferenzialeItem = listaTitoliDominioPreferenzialeItem.listIterator();
			while (listIteratorlistaTitoliDominioPreferenzialeItem.hasNext()) {
				ListaItem listaItem = listIteratorlistaTitoliDominioPreferenzialeItem.next();
				String attributo = listaItem.getAttributo();
				String valore = listaItem.getValore();
				if ((attributo == null || ("ISIN".equals(attributo) || attributo.trim().length() == 0)) && valore.trim().length() != 0 && valore != null && codiceTitolo.equalsIgnoreCase(valore)) {
					return true;
				}
			}
		}

		// vincoli
		List<VincoloEsteso> listaVincoliStrategia = strategia.getVincoli();
		if (listaVincoliStrategia == null || listaVincoliStrategia.isEmpty() || codiceTitolo == null || codiceTitolo.trim().length() == 0) {
			return isTitoloInDominioStrategia;
		}
		ListIterator<VincoloEsteso> listaVincoliStrategiaIterator = listaVincoliStrategia.listIterator();
		while (listaVincoliStrategiaIterator.hasNext()) {
			VincoloEsteso vincoloEsteso = listaVincoliStrategiaIterator.next();
			String codiceListaTitoliVincoloEsteso = vincoloEsteso.getCodiceListaTitoli();
			if (codiceListaTitoliVincoloEsteso == null || codiceListaTitoliVincoloEsteso.trim().length() == 0) {
				continue;
			}
			// interrogo la lista dei titoli
			String bancaRete = richiesta.getParametriPicking().getBancaRete();
			ListaTitoli listaTitoliVincoloEsteso = GestorePPE.getInstance().getParametriPPE(bancaRete).getListaTitoli(codiceListaTitoliVincoloEsteso);
			List<ListaItem> listaItemsListaTitoliVincoloEsteso = listaTitoliVincoloEsteso.getLista();
			if (listaItemsListaTitoliVincoloEsteso == null) {
				continue;
			}
			ListIterator<ListaItem> listaItemsListaTitoliVincoloEstesoListIterator = listaItemsListaTitoliVincoloEsteso.listIterator();
			while (listaItemsListaTitoliVincoloEstesoListIterator.hasNext()) {
				ListaItem listaItem = listaItemsListaTitoliVincoloEstesoListIterator.next();
				String valore = listaItem.getValore();
				if (codiceTitolo.equalsIgnoreCase(valore)) {
					return true;
				}
			}
		}
		return isTitoloInDominioStrategia;
	}

	/**
	 * Searches every constraint of the request, whatever its type. An item matches by ISIN value
	 * (attribute ISIN, blank or null), or by a non-ISIN attribute/value pair that selects the
	 * title's catalogue entry; cliente6 keys the catalogue by catalogue code.
	 */
	public boolean isTitoloInVincoloInRichiesta(Richiesta51 richiesta51, String codiceTitolo) {
		boolean isTitoloInVincoloInRichiesta = false;
		List<Vincolo> listaVincoliInRichiesta = richiesta51.getVincoli();
		if (codiceTitolo == null || listaVincoliInRichiesta == null) {
			return isTitoloInVincoloInRichiesta;
		}
		// interrogo la lista dei vincoli
		ListIterator<Vincolo> listaVincoliInRichiestaIterator = listaVincoliInRichiesta.listIterator();
		while (listaVincoliInRichiestaIterator.hasNext()) {
			Vincolo vincolo = listaVincoliInRichiestaIterator.next();
			List<ItemVincolo> iv = vincolo.getItems();
			if (iv != null) {
				ListIterator<ItemVincolo> ivIterator = iv.listIterator();
				while (ivIterator.hasNext()) {
					ItemVincolo itemVincolo = ivIterator.next();
					String attributo = itemVincolo.getAttributo();
					String valore = itemVincolo.getValore();
					if ((attributo == null || ("ISIN".equals(attributo) || attributo.trim().length() == 0))) {
						if (valore != null && valore.trim().length() != 0 && codiceTitolo.equalsIgnoreCase(valore)) {
							return true;
						}
					} else {
						if (attributo != null && (attributo.trim().length() != 0) && (!"ISIN".equals(attributo)) && valore != null && (valore.trim().length() != 0)) {
							ParametriProdottoKey ppk = new ParametriProdottoKey();
							String codiceCatalogo = (!Util.isCliente6()) ? codiceTitolo : GestoreTitoli.getInstance().getCodiceCatalogo(codiceTitolo);
							ppk.setCodiceIsin(codiceCatalogo);
							ParametriProdotto pp = GestoreProdottiPPE.getInstance().getParametriProdotto(ppk);
							if (pp != null && pp.isSelectable(attributo, valore)) {
								return true;
							}
						}
					}
				}
			}
		}
		return isTitoloInVincoloInRichiesta;
	}

	/**
	 * Same item matching as isTitoloInVincoloInRichiesta, limited to exclusion constraints: tipo
	 * NEW with min and max both 0. Every request constraint is cast to VincoloEsteso to read its
	 * type.
	 */
	public boolean isTitoloInVincoloEsclusioneInRichiesta(Richiesta51 richiesta51, String codiceTitolo) {
		boolean isTitoloInVincoloInRichiesta = false;
		List<Vincolo> listaVincoliInRichiesta = richiesta51.getVincoli();
		if (codiceTitolo == null || listaVincoliInRichiesta == null) {
			return isTitoloInVincoloInRichiesta;
		}
		// interrogo la lista dei vincoli
		ListIterator<Vincolo> listaVincoliInRichiestaIterator = listaVincoliInRichiesta.listIterator();
		while (listaVincoliInRichiestaIterator.hasNext()) {
			Vincolo vincolo = listaVincoliInRichiestaIterator.next();
			if ("NEW".equalsIgnoreCase(((VincoloEsteso) vincolo).getTipo()) && EngineUtils.areEqual(vincolo.getMin(), 0.0) && EngineUtils.areEqual(vincolo.getMax(), 0.0)) {
				List<ItemVincolo> iv = vincolo.getItems();
				if (iv != null) {
					ListIterator<ItemVincolo> ivIterator = iv.listIterator();
					while (ivIterator.hasNext()) {
						ItemVincolo itemVincolo = ivIterator.next();
						String attributo = itemVincolo.getAttributo();
						String valore = itemVincolo.getValore();
						if ((attributo == null || ("ISIN".equals(attributo) || attributo.trim().length() == 0))) {
							if (valore != null && valore.trim().length() != 0 && codiceTitolo.equalsIgnoreCase(valore)) {
								return true;
							}
						} else {
							if (attributo != null && (attributo.trim().length() != 0) && (!"ISIN".equals(attributo)) && valore != null && (valore.trim().length() != 0)) {
								ParametriProdottoKey ppk = new ParametriProdottoKey();
								String codiceCatalogo = (!Util.isCliente6()) ? codiceTitolo : GestoreTitoli.getInstance().getCodiceCatalogo(codiceTitolo);
								ppk.setCodiceIsin(codiceCatalogo);
								ParametriProdotto pp = GestoreProdottiPPE.getInstance().getParametriProdotto(ppk);
								if (pp != null && pp.isSelectable(attributo, valore)) {
									return true;
								}
							}
						}
					}
				}
			}
		}
		return isTitoloInVincoloInRichiesta;
	}
	
	/**
	 * Decides whether a title may be offered under the request's banca rete. The listed clients
	 * always pass, before any catalogue lookup. Otherwise the title must be in the catalogue, or a
	 * RiskEngineException with code 1 is thrown. Cliente0 passes when a catalogue entry exists for
	 * the banca rete and service model. Others test the catalogue attribute tied to their banca
	 * rete.
	 */
	public boolean isTitoloConBancaReteCompatibileConBancaReteInRichiesta(String bancaReteInRichiesta, String modelloServizio, 
			String codiceTitolo)
	        throws RiskEngineException {
		
		if (Util.isCliente2() || Util.isCliente3() || Util.isCliente6() || Util.isCliente9() || Util.isCliente10() || Util.isCliente12()
		        || Util.isCliente21() || Util.isCliente13() || Util.isCliente14() || Util.isCliente16()  || Util.isCliente18() || Util.isClienteDemo52()) {
			return true;
		}
		boolean isTitoloDaStrategiaConBancaReteCompatibileConBancaReteInRichiesta = false;
		ParametriProdottoKey ppk = new ParametriProdottoKey();
		ppk.setCodiceIsin(codiceTitolo);
		ParametriProdotto pp = GestoreProdottiPPE.getInstance().getParametriProdotto(ppk);
		// se il titolo non è in catalogo lancio una eccezione
		if (pp == null) {
			throw new RiskEngineException(logger, 1, codiceTitolo + " titolo non in catalogo");
		}
		String attributo = null;
		String valore = null;
		// si determinano attributo e valore di catalogo per la banca rete in richiesta
		if (Util.isCliente0()) {
			// si tiene conto anche del modello di servizio
			ParametriProdotto ppBancaReteMDS = GestoreProdottiPPE.getInstance().getParametriProdottoPerPerBrGbMds(codiceTitolo, 
									bancaReteInRichiesta, "1",modelloServizio);
			if (ppBancaReteMDS == null) {
				return false;
			} else {
				return true;
			}
		}
		
		// Each supported banca rete maps to one catalogue attribute and the value that marks a
		// title as available to it; a banca rete outside this set throws a RiskEngineException
		// with code 1.
		if (bancaReteInRichiesta.equalsIgnoreCase(BANCARETE01015.getValue())) {
			attributo = HEADER_ISCATCOM01015.getValue();
			valore = VALORE_ISCATCOM01015.getValue();
		} else if (bancaReteInRichiesta.equalsIgnoreCase(BANCARETE05256.getValue())) {
			attributo = HEADER_ISCATCOM05256.getValue();
			valore = VALORE_ISCATCOM05256.getValue();
		} else if (bancaReteInRichiesta.equalsIgnoreCase(BANCARETE05387.getValue())) {
			attributo = HEADER_ISCATCOM05387.getValue();
			valore = VALORE_ISCATCOM05387.getValue();
		} else if (bancaReteInRichiesta.equalsIgnoreCase(BANCARETE05392.getValue())) {
			attributo = HEADER_ISCATCOM05392.getValue();
			valore = VALORE_ISCATCOM05392.getValue();
		} else if (bancaReteInRichiesta.equalsIgnoreCase(BANCARETE05640.getValue())) {
			attributo = HEADER_ISCATCOM05640.getValue();
			valore = VALORE_ISCATCOM05640.getValue();
		} else if (bancaReteInRichiesta.equalsIgnoreCase(BANCARETE05676.getValue())) {
			attributo = HEADER_ISCATCOM05676.getValue();
			valore = VALORE_ISCATCOM05676.getValue();
		} else if (bancaReteInRichiesta.equalsIgnoreCase(BANCARETE06365.getValue())) {
			attributo = HEADER_ISCATCOM06365.getValue();
			valore = VALORE_ISCATCOM06365.getValue();
		} else if (bancaReteInRichiesta.equalsIgnoreCase(BANCARETEUBI.getValue())) {
			attributo = HEADER_ISCATCOMUBI.getValue();
			valore = VALORE_ISCATCOMUBI.getValue();
		} else if (bancaReteInRichiesta.equalsIgnoreCase(BANCARETEBAN.getValue())) {
			attributo = HEADER_ISCATCOMBAN.getValue();
			valore = VALORE_ISCATCOMBAN.getValue();
		} else if (bancaReteInRichiesta.equalsIgnoreCase(BANCARETE5.getValue())) {
			attributo = HEADER_ISCATCOM5.getValue();
			valore = VALORE_ISCATCOM5.getValue();
		} else if (bancaReteInRichiesta.equalsIgnoreCase(BANCARETE05584.getValue())) {
			attributo = HEADER_ISCATCOM05584.getValue();
			valore = VALORE_ISCATCOM05584.getValue();
		} else if (bancaReteInRichiesta.equalsIgnoreCase(BANCARETE03204.getValue())) {
			attributo = HEADER_ISCATCOM03204.getValue();
			valore = VALORE_ISCATCOM03204.getValue();
		} else if (bancaReteInRichiesta.equalsIgnoreCase(BANCARETE05204.getValue())) {
			attributo = HEADER_ISCATCOM05204.getValue();
			valore = VALORE_ISCATCOM05204.getValue();
		}
		if (attributo == null && valore == null) {
			throw new RiskEngineException(logger, 1, bancaReteInRichiesta + " BancaRete non prevista");
		} else if (pp.isSelectable(attributo, valore)) {
			isTitoloDaStrategiaConBancaReteCompatibileConBancaReteInRichiesta = true;
		}
		return isTitoloDaStrategiaConBancaReteCompatibileConBancaReteInRichiesta;
	}

	/**
	 * Walks the in-essere saldi. Cliente4 matches on the first code. A composite saldo matches a
	 * code containing the composite separator when both parts agree, or a code ending in the
	 * marking suffix whose prefix equals the saldo's first code. A simple saldo matches by
	 * catalogue code, or by full code for clienti 0 and 6. All comparisons ignore case.
	 */
	public boolean isTitoloInPtfInEssere(Richiesta51 richiesta, String codice) {
		boolean titoloInPtfInEssere = false;
		PtfIsr ptfInEssere = richiesta.getPtfInEssere();
		for (Iterator iterator = ptfInEssere.getSaldi().iterator(); iterator.hasNext();) {
			SaldoSuitability saldoPtfInEssere = (SaldoSuitability) iterator.next();
			if (Util.isCliente4() && saldoPtfInEssere.getCodice().equalsIgnoreCase(codice)) {
				logger.debug("isTitoloInPtfInEssere: true");
				return true;
			}
			if (saldoPtfInEssere.isSaldoCodiceComposto()) {
				if (codice.contains(VALORE_SEPARATORE_CODICE_TITOLO_COMPOSTO.getValue())) {
					int indice = codice.indexOf(VALORE_SEPARATORE_CODICE_TITOLO_COMPOSTO.getValue());
					String primoCodice = codice.substring(0, indice);
					// The second code starts one character after the separator's first occurrence;
					// both halves must match the composite saldo.
					String secondoCodice = codice.substring(indice + 1, codice.length());
					if (saldoPtfInEssere.getCodice().equalsIgnoreCase(primoCodice) && saldoPtfInEssere.getSecondoCodice().equalsIgnoreCase(secondoCodice)) {
						return true;
					}
				} else if (codice.endsWith(VALORE_MARCATURA.getValue()) && codice.substring(0, codice.indexOf(VALORE_MARCATURA.getValue())).equalsIgnoreCase(saldoPtfInEssere.getCodice())) {
					return true;
				}
			} else {
				if (!Util.isCliente0() && !Util.isCliente6()) {
					if (saldoPtfInEssere.getCodiceCatalogo().equalsIgnoreCase(codice)) {
						return true;
					}
				} else if (Util.isCliente0() || Util.isCliente6()) {
					if (saldoPtfInEssere.getCodiceCompleto().equalsIgnoreCase(codice)) {
						return true;
					}
				}
			}
		}
		return titoloInPtfInEssere;
	}

	/**
	 * Checks the mantengo portfolio by catalogue code, or by full code for clienti 0 and 6. Unlike
	 * most lookups here the comparison is case-sensitive. A null portfolio gives false.
	 */
	public boolean isTitoloInPtfMantengo(Richiesta51 richiesta, String primoCodice, String secondoCodice, String codiceTitolo) {
		boolean isTitoloInPtfMantengo = false;
		PtfIsr ptfMantengo = richiesta.getPtfMantengo();
		if (ptfMantengo != null) {
			// devo controllare che nel ptfMantengo sia contenuto il titolo richiesto
			for (Iterator iterator = ptfMantengo.getSaldi().iterator(); iterator.hasNext();) {
				SaldoSuitability saldoPtfMantengo = (SaldoSuitability) iterator.next();
				if (!Util.isCliente0() && !Util.isCliente6()) {
					if (saldoPtfMantengo.getCodiceCatalogo().equals(codiceTitolo)) {
						isTitoloInPtfMantengo = true;
						return true;
					}
				} else if (Util.isCliente0() || Util.isCliente6()) {
					if (saldoPtfMantengo.getCodiceCompleto().equals(codiceTitolo)) {
						isTitoloInPtfMantengo = true;
						return true;
					}
				}
			}
		}

		return isTitoloInPtfMantengo;
	}

	/**
	 * True when ptfInEssereDelta holds the same title (catalogue code, or full code for clienti 0
	 * and 6, ignoring case) with a delta of exactly 0, meaning the position is kept unchanged. A
	 * NaN delta does not count.
	 */
	public boolean isTitoloInMantengoEsattamenteUguale(Richiesta51 richiesta, SaldoSuitability saldo) {
		if (saldo == null) {
			return false;
		}
		for (Iterator iterator = richiesta.getPtfInEssereDelta().getSaldi().iterator(); iterator.hasNext();) {
			SaldoSuitability saldoPtfInEssereDelta = (SaldoSuitability) iterator.next();
			if (!Util.isCliente0() && !Util.isCliente6()) {
				if (saldo.getCodiceCatalogo() != null && saldo.getCodiceCatalogo().trim().length() != 0 && saldo.getCodiceCatalogo().equalsIgnoreCase(saldoPtfInEssereDelta.getCodiceCatalogo())
				        && saldoPtfInEssereDelta.getCtv() == 0) {
					return true;
				}
			} else if (Util.isCliente0() || Util.isCliente6()) {
				if (saldo.getCodiceCompleto() != null && saldo.getCodiceCompleto().trim().length() != 0 && saldo.getCodiceCompleto().equalsIgnoreCase(saldoPtfInEssereDelta.getCodiceCompleto())
				        && saldoPtfInEssereDelta.getCtv() == 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * For each request constraint that GestoreVincoli classes as a per-ISIN mantengo constraint in
	 * euro with a minimum, compares the first item's value with the code ignoring case.
	 */
	public boolean isTitoloInVincoloMantengoEuroMaggioreUgualePerSingoloIsinInRichiesta(Richiesta51 richiesta51, String codiceTitolo) {
		boolean titoloInVincoloMantengoEuroMaggioreUgualePerSingoloIsinInRichiesta = false;
		if (codiceTitolo == null || codiceTitolo.trim().length() == 0) {
			return titoloInVincoloMantengoEuroMaggioreUgualePerSingoloIsinInRichiesta;
		}
		List<Vincolo> listaVincoliInRichiesta = richiesta51.getVincoli();
		if (listaVincoliInRichiesta == null || listaVincoliInRichiesta.isEmpty()) {
			return titoloInVincoloMantengoEuroMaggioreUgualePerSingoloIsinInRichiesta;
		}
		ListIterator<Vincolo> listaVincoliInRichiestaIterator = listaVincoliInRichiesta.listIterator();
		while (listaVincoliInRichiestaIterator.hasNext()) {
			Vincolo vincolo = listaVincoliInRichiestaIterator.next();
			if (GestoreVincoli.getInstance().isVincoloMantengoEuroMaggioreUgualePerSingoloIsinInRichiesta(richiesta51, vincolo)) {
				ItemVincolo itemVincolo = vincolo.getItems().get(0);
				String codiceTitoloCorrente = itemVincolo.getValore();
				if (codiceTitolo.equalsIgnoreCase(codiceTitoloCorrente)) {
					return true;
				}
			}
		}
		return titoloInVincoloMantengoEuroMaggioreUgualePerSingoloIsinInRichiesta;
	}

	/**
	 * Same matching for plain per-ISIN mantengo constraints; on a match the constraint is also
	 * recorded on the request through addVincoloMantengo before returning true.
	 */
	public boolean isTitoloInVincoloMantengoPerSingoloIsinInRichiesta(Richiesta51 richiesta51, String codiceTitolo) {
		boolean titoloInVincoloMantengoPerSingoloIsinInRichiesta = false;
		if (codiceTitolo == null || codiceTitolo.trim().length() == 0) {
			return titoloInVincoloMantengoPerSingoloIsinInRichiesta;
		}
		List<Vincolo> listaVincoliInRichiesta = richiesta51.getVincoli();
		if (listaVincoliInRichiesta == null || listaVincoliInRichiesta.isEmpty()) {
			return titoloInVincoloMantengoPerSingoloIsinInRichiesta;
		}
		ListIterator<Vincolo> listaVincoliInRichiestaIterator = listaVincoliInRichiesta.listIterator();
		while (listaVincoliInRichiestaIterator.hasNext()) {
			Vincolo vincolo = listaVincoliInRichiestaIterator.next();
			if (GestoreVincoli.getInstance().isVincoloMantengoPerSingoloIsinInRichiesta(richiesta51, vincolo)) {
				ItemVincolo itemVincolo = vincolo.getItems().get(0);
				String codiceTitoloCorrente = itemVincolo.getValore();
				if (codiceTitolo.equalsIgnoreCase(codiceTitoloCorrente)) {
					richiesta51.addVincoloMantengo(codiceTitolo, vincolo);
					return true;
				}
			}
		}
		return titoloInVincoloMantengoPerSingoloIsinInRichiesta;
	}

	// Restituisce il ctv originale in ptf in essere per il titolo passato come argomento
	public double getCtvOrigInPtfInEssere(Richiesta51 richiesta, String primoCodice, String secondoCodice, String codiceTitolo) {
		double ctv = 0;
		Iterator iterator = richiesta.getPtfInEssere().getSaldi().iterator();
		while (iterator.hasNext()) {
			SaldoSuitability saldo = (SaldoSuitability) iterator.next();
			if (!Double.isNaN(saldo.getCtv())) {
				if (!Util.isCliente0() && !Util.isCliente6()) {
					if (saldo.getCodiceCatalogo().equals(codiceTitolo)) {
						ctv = saldo.getCtvOrig();
					}
				} else if (Util.isCliente0() || Util.isCliente6()) {
					if (saldo.getCodiceCompleto().equalsIgnoreCase(codiceTitolo)) {
						ctv = saldo.getCtvOrig();
					}
				}
			}
		}
		return ctv;
	}

	/**
	 * Matches by catalogue code, or full code for clienti 0 and 6, ignoring case; cliente4 can
	 * also match the catalogue code against primoCodice. There is no early exit, so the last
	 * matching saldo's ctv is returned, and 0 when none matches.
	 */
	public double getCtvInPtfInEssere(Richiesta51 richiesta, String primoCodice, String secondoCodice, String codiceTitolo) {
		double ctv = 0;
		Iterator iterator = richiesta.getPtfInEssere().getSaldi().iterator();
		while (iterator.hasNext()) {
			SaldoSuitability saldo = (SaldoSuitability) iterator.next();
			if (!Double.isNaN(saldo.getCtv()) && ((!Util.isCliente0() && !Util.isCliente6() && saldo.getCodiceCatalogo().equalsIgnoreCase(codiceTitolo)) || (Util.isCliente0() || Util.isCliente6())
			        && saldo.getCodiceCompleto().equalsIgnoreCase(codiceTitolo)) || Util.isCliente4() && saldo.getCodiceCatalogo().equalsIgnoreCase(primoCodice)) {
				ctv = saldo.getCtv();
			}
		}
		return ctv;
	}

	// restituisce il valore del titoloCashNonAllocato in PtfInEssere
	public double getCtvInPtfInEssereTitoloCashNonAllocato(Richiesta51 richiesta) {
		String codiceTitoloCashNonAllocato = richiesta.getStrategiaEffettiva().getTitoloCashNonAllocato();
		if (codiceTitoloCashNonAllocato == null || codiceTitoloCashNonAllocato.trim().length() == 0) {
			return 0;
		}
		Iterator iteratorPtfInEssere = richiesta.getPtfInEssere().getSaldi().iterator();
		while (iteratorPtfInEssere.hasNext()) {
			SaldoSuitability saldo = (SaldoSuitability) iteratorPtfInEssere.next();
			if (!Double.isNaN(saldo.getCtv())) {
				if (saldo.getCodiceCatalogo().equalsIgnoreCase(codiceTitoloCashNonAllocato)) {
					return saldo.getCtv();
				}
			}
		}
		return 0;
	}

	// restituisce il valore del titoloCashNonAllocato in PtfInEssereSomma
	public double getCtvInPtfInEssereSommaTitoloCashNonAllocato(Richiesta51 richiesta) {
		String codiceTitoloCashNonAllocato = richiesta.getStrategiaEffettiva().getTitoloCashNonAllocato();
		if (codiceTitoloCashNonAllocato == null || codiceTitoloCashNonAllocato.trim().length() == 0) {
			return 0;
		}
		Iterator iteratorPtfInEssereSomma = richiesta.getPtfInEssereSomma().getSaldi().iterator();
		while (iteratorPtfInEssereSomma.hasNext()) {
			SaldoSuitability saldo = (SaldoSuitability) iteratorPtfInEssereSomma.next();
			if (!Double.isNaN(saldo.getCtv())) {
				if (saldo.getCodiceCatalogo().equalsIgnoreCase(codiceTitoloCashNonAllocato)) {
					return saldo.getCtv();
				}
			}
		}
		return 0;
	}

	// vero se il delta in ptfInEssereDelta azzera il ctv del titolo in ptf in essere
	public boolean isTitoloDaVendereTotalmente(Richiesta51 richiesta, SaldoSuitability saldoPtfInEssere) {
		String codiceTitolo = !Util.isCliente0() && !Util.isCliente6() ? saldoPtfInEssere.getCodiceCatalogo() : saldoPtfInEssere.getCodiceCompleto();
		if (!isTitoloInPtfInEssere(richiesta, codiceTitolo)) {
			return false;
		}
		for (Iterator iterator = richiesta.getPtfInEssereDelta().getSaldi().iterator(); iterator.hasNext();) {
			SaldoSuitability saldoPtfInEssereDelta = (SaldoSuitability) iterator.next();
			if (Util.isCliente0() || Util.isCliente6()) {
				if (saldoPtfInEssere.getCodiceCompleto() != null && saldoPtfInEssere.getCodiceCompleto().trim().length() != 0 && saldoPtfInEssere.getCodiceCompleto().equalsIgnoreCase(saldoPtfInEssereDelta.getCodiceCompleto())) {
					if (saldoPtfInEssere.getCtv() == -saldoPtfInEssereDelta.getCtv()) {
						return true;
					}
				}				
			} else {
				if (saldoPtfInEssere.getCodiceCatalogo() != null && saldoPtfInEssere.getCodiceCatalogo().trim().length() != 0 && saldoPtfInEssere.getCodiceCatalogo().equalsIgnoreCase(saldoPtfInEssereDelta.getCodiceCatalogo())) {
					if (saldoPtfInEssere.getCtv() == -saldoPtfInEssereDelta.getCtv()) {
						return true;
					}
				}
			}

		}
		return false;
	}

	/**
	 * Catalogue minimum initial lot; a blank code or a title missing from the catalogue gives 0
	 * and a debug message.
	 */
	public double getLottoMinimo(String codiceTitolo) {
		if (codiceTitolo == null || codiceTitolo.trim().length() == 0) {
			logger.debug("titolo " + codiceTitolo + " non trovato a catalogo, lotto minimo 0");
			return 0;
		}
		ProdottiKeyType prodottiKeyType = new ProdottiKeyTypeImpl();
		prodottiKeyType.setCodiceIsin(codiceTitolo);
		ParametriProdottoKey ppk = new ParametriProdottoKey(prodottiKeyType);
		if (GestoreProdottiPPE.getInstance().getParametriProdotto(ppk) != null) {
			ParametriProdotto pp = GestoreProdottiPPE.getInstance().getParametriProdotto(ppk);
			return pp.getLottoMinimoIniziale();
		} else {
			logger.debug("titolo " + codiceTitolo + " non trovato a catalogo, lotto minimo 0");
		}
		return 0;
	}

	/**
	 * Commercial minimum lot from the catalogue, never below 0.01: a missing title or a catalogue
	 * value of 0 gives 0.01.
	 */
	public double getLottoMinimoCommerciale(String codiceTitolo) {
		double lottoMinimoComm = 0;
		if (codiceTitolo == null || codiceTitolo.trim().length() == 0) {
			return Math.max(lottoMinimoComm, 0.01);
		}
		ProdottiKeyType prodottiKeyType = new ProdottiKeyTypeImpl();
		prodottiKeyType.setCodiceIsin(codiceTitolo);
		ParametriProdottoKey ppk = new ParametriProdottoKey(prodottiKeyType);
		if (GestoreProdottiPPE.getInstance().getParametriProdotto(ppk) != null) {
			ParametriProdotto pp = GestoreProdottiPPE.getInstance().getParametriProdotto(ppk);
			lottoMinimoComm = pp.getLottoMinimoInizialeCommerciale();
		}
		return Math.max(lottoMinimoComm, 0.01);
	}

	/**
	 * Catalogue amount for additional payments; 0 when the code is blank or the title is not in
	 * the catalogue, and calcolaCtvCompensabileRinnovoPO then applies no rounding.
	 */
	public double getVersamentiAggiuntivi(String codiceTitolo) {
		double versamentiAggiuntivi = 0;
		if (codiceTitolo == null || (codiceTitolo.trim().length() == 0)) {
			return versamentiAggiuntivi;
		}
		ProdottiKeyType prodottiKeyType = new ProdottiKeyTypeImpl();
		prodottiKeyType.setCodiceIsin(codiceTitolo);
		ParametriProdottoKey ppk = new ParametriProdottoKey(prodottiKeyType);
		if (GestoreProdottiPPE.getInstance().getParametriProdotto(ppk) != null) {
			ParametriProdotto pp = GestoreProdottiPPE.getInstance().getParametriProdotto(ppk);
			versamentiAggiuntivi = pp.getVersamentiAggiuntivi();
		}
		return versamentiAggiuntivi;
	}

	/**
	 * Commercial additional payment from the catalogue, floored at 0.01 like the commercial lot.
	 */
	public double getVersamentiAggiuntiviCommerciali(String codiceTitolo) {
		double versamentiAggiuntiviComm = 0;
		if (codiceTitolo == null || codiceTitolo.trim().length() == 0) {
			return Math.max(versamentiAggiuntiviComm, 0.01);
		}
		ProdottiKeyType prodottiKeyType = new ProdottiKeyTypeImpl();
		prodottiKeyType.setCodiceIsin(codiceTitolo);
		ParametriProdottoKey ppk = new ParametriProdottoKey(prodottiKeyType);
		if (GestoreProdottiPPE.getInstance().getParametriProdotto(ppk) != null) {
			ParametriProdotto pp = GestoreProdottiPPE.getInstance().getParametriProdotto(ppk);
			versamentiAggiuntiviComm = pp.getVersamentiAggiuntiviCommerciali();
		}
		return Math.max(versamentiAggiuntiviComm, 0.01);
	}

	/**
	 * Returns the part before the first composite separator. When the separator is missing, or the
	 * code starts with it, the result is an empty string. The i < length test always holds once
	 * indexOf has found the separator.
	 */
	public String estrapolaCodiceSemplice(String codice) {
		String codiceSemplice = new String();
		String punto = VALORE_SEPARATORE_CODICE_TITOLO_COMPOSTO.getValue();
		int i = codice.indexOf(punto);
		if (i > 0 && i < codice.length()) {
			codiceSemplice = codice.substring(0, i);
		}
		return codiceSemplice;
	}

	/**
	 * Zero-based position of the first title whose code equals the given one, case-sensitive.
	 * Blank codes never match but still count: for [A, "", B], B is at 2. A null title or no match
	 * gives -1.
	 */
	public int calcolaPosizioneTitoloInListaTitoli(TitoloPPE titoloPPE, List<? extends TitoloType> listaTitoli) {
		ListIterator<? extends TitoloType> listIterator = listaTitoli.listIterator();
		int posizione = 0;
		if (titoloPPE != null) {
			while (listIterator.hasNext()) {
				TitoloPPE titoloInLista = (TitoloPPE) listIterator.next();
				if (!(titoloInLista.getCodice().trim().length() == 0)) {
					if (!(titoloPPE.getCodice().trim().length() == 0)) {
						if (titoloInLista.getCodice() != null && titoloPPE.getCodice() != null && titoloInLista.getCodice().equals(titoloPPE.getCodice())) {
							return posizione;
						}
					}
				}
				posizione++;
			}
		}
		return -1;
	}

	/**
	 * Appends the marking to the simple code when both are non-blank. A blank code gives an empty
	 * string, and a blank marking returns the code unchanged.
	 */
	public String aggiungiMarcaturaCodiceSempliceInPolizza(String codiceSemplice, String marcatura) {
		String codiceSempliceConMarcatura = new String();
		if (!(codiceSemplice.trim().length() == 0)) {
			codiceSempliceConMarcatura = codiceSemplice;
			if (!(marcatura.trim().length() == 0)) {
				codiceSempliceConMarcatura = codiceSempliceConMarcatura.concat(marcatura);
			}
		}
		return codiceSempliceConMarcatura;
	}

	/**
	 * Sums the catalogue cost of each policy in essere that holds the given simple code and stays
	 * in portfolio. Kept means an explicit mantengo, or an illiquid title held while the strategy
	 * keeps illiquids, or a mantengo-flagged title held while it keeps mantengo. BPI requests use
	 * costoBPI and their own illiquid flag. NaN costs are left out.
	 */
	public double determinaCostoComplessivoTitoloInPolizzeConVincoloMantengo(Richiesta51 richiesta51, String codiceSemplice) {
		double costoTitoloInPolizzeConVincoloMantengo = 0.0;
		Strategia strategia = richiesta51.getStrategiaEffettiva();
		if (!(codiceSemplice.trim().length() == 0) && codiceSemplice != null) {
			boolean mantieniIlliquidi = strategia.getVincoloMantieniIlliquidi() == 1;
			boolean mantieniMantengo = strategia.getVincoloMantengo() == 1;
			Iterator iteratorSaldo = richiesta51.getPtfInEssere().getSaldi().iterator();
			while (iteratorSaldo.hasNext()) {
				SaldoSuitability saldo = (SaldoSuitability) iteratorSaldo.next();
				if (saldo.isSaldoCodiceComposto()) {
					String codiceSempliceCorrente = saldo.getCodice();
					String codicePolizzaCorrente = saldo.getSecondoCodice();
					if (codiceSempliceCorrente.equals(codiceSemplice)) {
						ProdottiKeyType prodottiKeyType = new ProdottiKeyTypeImpl();
						// The catalogue is keyed by the policy's second code, so costs and flags
						// belong to the policy, not to the simple title inside it.
						prodottiKeyType.setCodiceIsin(saldo.getSecondoCodice());
						ParametriProdottoKey ppk = new ParametriProdottoKey(prodottiKeyType);
						if (GestoreProdottiPPE.getInstance().getParametriProdotto(ppk) != null) {
							ParametriProdotto pp = GestoreProdottiPPE.getInstance().getParametriProdotto(ppk);
							boolean titoloIlliquido = false;
							boolean titoloIlliquidoBPI = false;
							boolean titoloMantengo = false;
							// titoloDiPolizza
							if (pp != null) {
								titoloIlliquido = pp.isSelectable(HEADER_ISILLIQUIDO.getValue(), VALORE_ISILLIQUIDO.getValue());
								titoloIlliquidoBPI = pp.isSelectable(HEADER_ISILLIQUIDO_BPI.getValue(), VALORE_ISILLIQUIDO_BPI.getValue());
								titoloMantengo = pp.isSelectable(HEADER_ISMANTENGO.getValue(), VALORE_ISMANTENGO.getValue());
							}
							String codiceTitoloCompleto = codiceSemplice + VALORE_SEPARATORE_CODICE_TITOLO_COMPOSTO.getValue() + codicePolizzaCorrente;
							if (!richiesta51.isRichiestaBPI() && !Double.isNaN(pp.getCosto())) {
								if (isTitoloConVincoloMantengo(richiesta51, codiceSemplice, codicePolizzaCorrente)
								        || (mantieniIlliquidi && titoloIlliquido && isTitoloInPtfInEssere(richiesta51, codiceTitoloCompleto))
								        || (mantieniMantengo && titoloMantengo && isTitoloInPtfInEssere(richiesta51, codiceTitoloCompleto))) {
									costoTitoloInPolizzeConVincoloMantengo += pp.getCosto();
								}
							} else if (richiesta51.isRichiestaBPI() && !Double.isNaN(pp.getCostoBPI())) {
								if (isTitoloConVincoloMantengo(richiesta51, codiceSemplice, codicePolizzaCorrente)
								        || (mantieniIlliquidi && titoloIlliquidoBPI && isTitoloInPtfInEssere(richiesta51, codiceTitoloCompleto))
								        || (mantieniMantengo && titoloMantengo && isTitoloInPtfInEssere(richiesta51, codiceTitoloCompleto))) {
									costoTitoloInPolizzeConVincoloMantengo += pp.getCostoBPI();
								}
							}
						}
					}
				}
			}
		}
		return costoTitoloInPolizzeConVincoloMantengo;
	}

	/**
	 * Checks whether the title with these first and second codes remains in portfolio. It does
	 * with a non-negative delta, or a sale leaving a positive residue (1000 held, delta -400
	 * leaves 600), or a NaN delta on a guarantee title. A title held above 0 with no delta entry
	 * also remains. A full sale (delta -1000 on 1000) does not count.
	 */
	public boolean isTitoloConVincoloMantengo(Richiesta51 richiesta51, String codice1, String codice2) {
		boolean isTitoloConVincoloMantengo = false;
		Iterator iteratorSaldoPtfInEssere = richiesta51.getPtfInEssere().getSaldi().iterator();
		while (iteratorSaldoPtfInEssere.hasNext()) {
			SaldoSuitability saldoPtfInEssere = (SaldoSuitability) iteratorSaldoPtfInEssere.next();
			Iterator iteratorSaldoPtfInEssereDelta = richiesta51.getPtfInEssereDelta().getSaldi().iterator();
			while (iteratorSaldoPtfInEssereDelta.hasNext()) {
				SaldoSuitability saldoPtfInEssereDelta = (SaldoSuitability) iteratorSaldoPtfInEssereDelta.next();
				if (saldoPtfInEssereDelta.getCodice().trim().length() == 0 || saldoPtfInEssere.getCodice().trim().length() == 0 || codice1.trim().length() == 0 || codice2.trim().length() == 0
				        || saldoPtfInEssere.getCodice() == null || saldoPtfInEssereDelta.getCodice() == null || codice1 == null || codice2 == null) {
					continue;
				}
				// stesso titolo in ptf in essere, in ptf in essere delta e in richiesta
				if (saldoPtfInEssere.getCodice().equals(saldoPtfInEssereDelta.getCodice())
				        && saldoPtfInEssere.getSecondoCodice().equals(saldoPtfInEssereDelta.getSecondoCodice()) && saldoPtfInEssere.getCodice().equals(codice1)
				        && saldoPtfInEssere.getSecondoCodice().equals(codice2)) {
					if (!Double.isNaN(saldoPtfInEssereDelta.getCtv()) && saldoPtfInEssereDelta.getCtv() >= 0) {
						// CASO DI ACQUISTO, in cui chiaramente rimane un mantengo
						isTitoloConVincoloMantengo = true;
						// break only leaves the inner delta loop; the flag stays true while the
						// outer loop goes on, and the method returns it at the end.
						break;
					} else if (!Double.isNaN(saldoPtfInEssere.getCtv()) && !Double.isNaN(saldoPtfInEssereDelta.getCtv()) && saldoPtfInEssere.getCtv() - Math.abs(saldoPtfInEssereDelta.getCtv()) > 0) {
						// caso di vendita con un residuo positivo in portafoglio
						isTitoloConVincoloMantengo = true;
						break;
					} else if (!Double.isNaN(saldoPtfInEssere.getCtv()) && Double.isNaN(saldoPtfInEssereDelta.getCtv()) && isTitoloGaranzia(richiesta51, saldoPtfInEssereDelta.getCodice())) {
						// delta non valorizzato per un titolo in vincolo di garanzia
						isTitoloConVincoloMantengo = true;
						break;
					}
				}
			}
			// titolo con ctv positivo in ptf in essere e assente in ptfInEssereDelta
			if (codice1.equals(saldoPtfInEssere.getCodice()) && codice2.equals(saldoPtfInEssere.getSecondoCodice())
			        && !Double.isNaN(saldoPtfInEssere.getCtv()) && saldoPtfInEssere.getCtv() > 0 && !isInPtfInEssereDelta(richiesta51, saldoPtfInEssere.getCodice())) {
				return true;
			}
		}
		return isTitoloConVincoloMantengo;
	}

	/**
	 * A guarantee title is one named by a request constraint with exactly one item whose attribute
	 * is ISIN, blank or null and whose value equals the code, case-sensitive. The constraint's
	 * type is not checked.
	 */
	public boolean isTitoloGaranzia(Richiesta51 richiesta, String codice) {
		boolean isTitoloGaranzia = false;
		List<Vincolo> listaVincoli = richiesta.getVincoli();
		if (listaVincoli == null || listaVincoli.isEmpty()) {
			return isTitoloGaranzia;
		} else {
			ListIterator<Vincolo> listIterator = listaVincoli.listIterator();
			while (listIterator.hasNext()) {
				Vincolo vincolo = listIterator.next();
				List<ItemVincolo> listItemVincolo = vincolo.getItems();
				if (!(listItemVincolo.isEmpty()) && listItemVincolo != null && listItemVincolo.size() == 1) {
					ListIterator<ItemVincolo> listItemVincoloIterator = listItemVincolo.listIterator();
					while (listItemVincoloIterator.hasNext()) {
						ItemVincolo itemVincolo = listItemVincoloIterator.next();
						if ("ISIN".equals(itemVincolo.getAttributo()) && itemVincolo.getValore().equals(codice)) {
							isTitoloGaranzia = true;
							break;
						} else if ((itemVincolo.getAttributo() == null || itemVincolo.getAttributo().trim().length() == 0) && itemVincolo.getValore().equals(codice)) {
							isTitoloGaranzia = true;
							break;
						}
					}
				}
				if (isTitoloGaranzia) {
					break;
				}
			}
		}
		return isTitoloGaranzia;
	}

	/**
	 * Matches ptfInEssereDelta saldi by first code only, case-sensitive; a blank code gives false.
	 */
	public boolean isInPtfInEssereDelta(Richiesta51 richiesta, String codice) {
		boolean isInPtfInEssereDelta = false;
		if (codice == null || (codice.trim().length() == 0)) {
			return isInPtfInEssereDelta;
		}
		for (Iterator iterator = richiesta.getPtfInEssereDelta().getSaldi().iterator(); iterator.hasNext();) {
			Object saldoObject = iterator.next();
			SaldoSuitability saldoPtfInEssereDelta = (SaldoSuitability) saldoObject;
			if (codice.equals(saldoPtfInEssereDelta.getCodice())) {
				isInPtfInEssereDelta = true;
				return true;
			}
		}
		return isInPtfInEssereDelta;
	}

	/**
	 * Returns the live saldo, not a copy, so callers such as
	 * verificaAdeguatezzaSuitabilityBasedRinnovoPO change the portfolio through it. Matching is by
	 * catalogue code, or full code for clienti 0 and 6, ignoring case; the first match wins.
	 */
	public SaldoSuitability getSaldoInPtf(PtfIsr ptf, String primoCodice, String secondoCodice, String codiceTitolo) {
		if (ptf == null || primoCodice == null || codiceTitolo == null) {
			return null;
		}

		for (Iterator iterator = ptf.getSaldi().iterator(); iterator.hasNext();) {
			SaldoSuitability saldo = (SaldoSuitability) iterator.next();
			if ((!(Util.isCliente0() || Util.isCliente6()) && saldo.getCodiceCatalogo().equalsIgnoreCase(codiceTitolo)) || ((Util.isCliente0() || Util.isCliente6()) && saldo.getCodiceCompleto().equalsIgnoreCase(codiceTitolo))) {
				return saldo;
			}
		}
		return null;
	}

	public double getCtvOrigInPtf(PtfIsr ptf, String primoCodice, String secondoCodice, String codiceTitolo) {
		double ctvInEssere = 0.0d;
		if (ptf == null || codiceTitolo == null || primoCodice == null) {
			return ctvInEssere;
		}
		for (Iterator iterator = ptf.getSaldi().iterator(); iterator.hasNext();) {
			SaldoSuitability saldo = (SaldoSuitability) iterator.next();
			if ((!(Util.isCliente0() || Util.isCliente6()) && saldo.getCodiceCatalogo().equalsIgnoreCase(codiceTitolo)) || ((Util.isCliente0() || Util.isCliente6()) && saldo.getCodiceCompleto().equalsIgnoreCase(codiceTitolo))) {
				double ctv = saldo.getCtv();
				Double ctvOrig = saldo.getCtvOrig();
				// Returns ctvOrig when it is set and differs from ctv, otherwise ctv: ctv 600 with
				// ctvOrig 1000 gives 1000, and a null ctvOrig gives 600. With equal values either
				// one is the same.
				if (ctvOrig != null && !EngineUtils.areEqual(ctv, ctvOrig.doubleValue())) {
					ctvInEssere = ctvOrig;
				} else {
					ctvInEssere = ctv;
				}
				return ctvInEssere;
			}
		}
		return ctvInEssere;
	}

	public double getvEspInPtfCodiceCatalogoCompleto(PtfIsr ptf, String primoCodice, String secondoCodice, String codiceTitolo) {
		double ctv = 0;
		if (ptf == null || codiceTitolo == null) {
			return ctv;
		}
		// The client group that matches by full code ignoring case; all other clients match by
		// catalogue code, case-sensitive. The method returns the first match's espIsr value, and 0
		// when none.
		boolean std = Util.isCliente0() || Util.isCliente2()|| Util.isCliente6() || Util.isCliente8() || Util.isCliente9() || Util.isCliente10() || Util.isCliente12() || Util.isCliente21()
		        || Util.isCliente13() || Util.isCliente14() || Util.isCliente16() || Util.isCliente18() || Util.isClienteDemo52();
		for (Iterator iterator = ptf.getSaldi().iterator(); iterator.hasNext();) {
			SaldoSuitability saldo = (SaldoSuitability) iterator.next();
			if ((!std && saldo.getCodiceCatalogo().equals(codiceTitolo)) || (std && saldo.getCodiceCompleto().equalsIgnoreCase(codiceTitolo))) {
				ctv = saldo.getEspIsr();
				return ctv;
			}
		}
		return ctv;
	}

	// restituisce il ctv del titolo nel portafoglio
	public double getCtvInPtfCodiceCatalogoCompleto(PtfIsr ptf, String primoCodice, String secondoCodice, String codiceTitolo) {
		double ctv = 0;
		if (ptf == null || codiceTitolo == null) {
			return ctv;
		}
		// Same client split as getvEspInPtfCodiceCatalogoCompleto, returning the first match's
		// ctv, or 0.
		boolean std = Util.isCliente0() || Util.isCliente2() || Util.isCliente6() || Util.isCliente8() || Util.isCliente9() || Util.isCliente10() || Util.isCliente12() || Util.isCliente21()
		        || Util.isCliente13() || Util.isCliente14() || Util.isCliente16() || Util.isCliente18() || Util.isClienteDemo52();
		for (Iterator iterator = ptf.getSaldi().iterator(); iterator.hasNext();) {
			SaldoSuitability saldo = (SaldoSuitability) iterator.next();
			if ((!std && saldo.getCodiceCatalogo().equals(codiceTitolo)) || (std && saldo.getCodiceCompleto().equalsIgnoreCase(codiceTitolo))) {
				return saldo.getCtv();
			}
		}
		return ctv;
	}

	/**
	 * Delegates to getTitoloFromPtf, so presence means a saldo with the same full code, ignoring
	 * case.
	 */
	public boolean isTitoloInPtf(PtfIsr ptf, String codiceCompleto) {
		if (getTitoloFromPtf(ptf, codiceCompleto) != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * First saldo whose full code matches ignoring case, returned live; null for a null portfolio
	 * or code, or no match.
	 */
	public SaldoSuitability getTitoloFromPtf(PtfIsr ptf, String codiceCompleto) {
		if (ptf == null || codiceCompleto == null) {
			return null;
		}
		for (Iterator iterator = ptf.getSaldi().iterator(); iterator.hasNext();) {
			SaldoSuitability saldo = (SaldoSuitability) iterator.next();
			if (saldo.getCodiceCompleto().equalsIgnoreCase(codiceCompleto)) {
				return saldo;
			}
		}
		return null;
	}

	// Restituisce la quantità per il titolo passato come argomento
	public double getQtaInPtfCodiceCatalogo(PtfIsr ptf, String primoCodice, String secondoCodice, String codiceTitolo) {
		double qta = 0;
		if (ptf == null || codiceTitolo == null) {
			return qta;
		}

		for (Iterator iterator = ptf.getSaldi().iterator(); iterator.hasNext();) {
			SaldoSuitability saldo = (SaldoSuitability) iterator.next();
			// A wider client group than elsewhere (0, 6, 12, 13, 14, 16, 21) matches by full code;
			// the others match by catalogue code, both ignoring case. The first match's quantity
			// is returned, and 0 when none.
			if ((!Util.isCliente0() && !Util.isCliente6() && !Util.isCliente16() && !Util.isCliente13() && !Util.isCliente14() && !Util.isCliente12()&& !Util.isCliente21() && saldo.getCodiceCatalogo().equalsIgnoreCase(codiceTitolo))
			        || ((Util.isCliente0() || Util.isCliente6() || Util.isCliente16() || Util.isCliente13() || Util.isCliente14() || Util.isCliente12() || Util.isCliente21()) && saldo.getCodiceCompleto().equalsIgnoreCase(codiceTitolo))) {
				return saldo.getQuantita();
			}
		}
		return qta;
	}

	/**
	 * Returns the delta of the title in ptfInEssereDelta as stored, NaN included; with no early
	 * exit the last matching saldo wins, and 0 means no entry.
	 */
	public double getCtvDeltaNonModificatoInPtfInEssereDelta(Richiesta51 richiesta, String primoCodice, String secondoCodice, String codiceTitolo) {
		double ctvDelta = 0;
		Iterator iterator = richiesta.getPtfInEssereDelta().getSaldi().iterator();
		while (iterator.hasNext()) {
			SaldoSuitability saldo = (SaldoSuitability) iterator.next();
			if (!Util.isCliente0() && !Util.isCliente6()) {
				if (saldo.getCodiceCatalogo().equalsIgnoreCase(codiceTitolo)) {
					ctvDelta = saldo.getCtv();
				}
			} else if (Util.isCliente0() || Util.isCliente6()) {
				if (saldo.getCodiceCompleto().equalsIgnoreCase(codiceTitolo)) {
					ctvDelta = saldo.getCtv();
				}
			}
		}
		return ctvDelta;
	}

	// Restituisce il ctv in ptfInEssereSomma per il titolo passato come argomento
	public double getCtvInPtfInEssereSomma(Richiesta51 richiesta, String primoCodice, String secondoCodice, String codiceTitolo) {
		double ctv = 0;
		Iterator iterator = richiesta.getPtfInEssereSomma().getSaldi().iterator();
		while (iterator.hasNext()) {
			SaldoSuitability saldo = (SaldoSuitability) iterator.next();
			if (!Double.isNaN(saldo.getCtv())) {
				if (!Util.isCliente0() && !Util.isCliente6()) {
					if (saldo.getCodiceCatalogo().equalsIgnoreCase(codiceTitolo)) {
						ctv = saldo.getCtv();
					}
				} else if (Util.isCliente0() || Util.isCliente6()) {
					if (saldo.getCodiceCompleto().equalsIgnoreCase(codiceTitolo)) {
						ctv = saldo.getCtv();
					}
				}
			}
		}
		return ctv;
	}

	/**
	 * True when a matching ptfInEssereDelta saldo has a NaN ctv, the value
	 * aggiornaPortafogliRichiestaRinnovoPOperPicking writes for expiring titles with nothing left
	 * to compensate.
	 */
	public boolean isCtvDeltaNaNInPtfInEssere(Richiesta51 richiesta, String primoCodice, String secondoCodice, String codiceTitolo) {
		boolean isCtvDeltaNaNPerPolomoneInPtfInEssere = false;
		Iterator iterator = richiesta.getPtfInEssereDelta().getSaldi().iterator();
		while (iterator.hasNext()) {
			SaldoSuitability saldo = (SaldoSuitability) iterator.next();
			if (Double.isNaN(saldo.getCtv())) {
				if (!Util.isCliente0() && !Util.isCliente6()) {
					if (saldo.getCodiceCatalogo().equalsIgnoreCase(codiceTitolo)) {
						return true;
					}
				} else if (Util.isCliente0() || Util.isCliente6()) {
					if (saldo.getCodiceCompleto().equalsIgnoreCase(codiceTitolo)) {
						return true;
					}
				}
			}
		}
		return isCtvDeltaNaNPerPolomoneInPtfInEssere;
	}

	/**
	 * True when the strategy's non-allocated cash title has a NaN delta in ptfInEssereDelta; false
	 * when no cash title is configured.
	 */
	public boolean isCtvDeltaNaNInPtfInEssereTitoloCashNonAllocato(Richiesta51 richiesta) {
		String codiceTitoloCashNonAllocato = richiesta.getStrategiaEffettiva().getTitoloCashNonAllocato();
		if (codiceTitoloCashNonAllocato == null || codiceTitoloCashNonAllocato.trim().length() == 0) {
			return false;
		}
		Iterator iteratorPtfInEssereDelta = richiesta.getPtfInEssereDelta().getSaldi().iterator();
		while (iteratorPtfInEssereDelta.hasNext()) {
			SaldoSuitability saldo = (SaldoSuitability) iteratorPtfInEssereDelta.next();
			if (Double.isNaN(saldo.getCtv())) {
				if (saldo.getCodiceCatalogo().equalsIgnoreCase(codiceTitoloCashNonAllocato)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True when the title's asset allocation puts too much weight in a class excluded by a request
	 * constraint. A maxac of -1 means the default threshold applies. A threshold below 1 is
	 * exceeded when the weight is larger: 0.3 with weight 0.35 gives true, with 0.3 gives false. A
	 * threshold of 1 matches only a weight of 1. Cliente12 always gives false.
	 */
	public boolean isTitoloMappatoPerVincoloEsclusioneACinRichiesta(List<Vincolo> listaVincoliRichiesta, ParametriProdotto pp) {
		if (Util.isCliente12()) {
			return false;
		}
		if (pp != null) {
			// The asset allocation is found through the mapping code of the product's mapping key;
			// a title with no mapping gives false.
			AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(getInstance().getCodiceMappatura(pp.getChiavePerMappatura()), false);
			if (aa != null) {
				List<AssetAllocationItemType> assetAllocationItemList = aa.getAssetAllocationItemList();
				ListIterator<Vincolo> listaVincoliRichiestaIterator = listaVincoliRichiesta.listIterator();
				while (listaVincoliRichiestaIterator.hasNext()) {
					VincoloEsteso vincoloEsteso = (VincoloEsteso) listaVincoliRichiestaIterator.next();
					if (isVincoloEsclusioneACinRichiesta(vincoloEsteso)) {
						if (assetAllocationItemList != null) {
							ListIterator<AssetAllocationItemType> assetAllocationItemListIterator = assetAllocationItemList.listIterator();
							while (assetAllocationItemListIterator.hasNext()) {
								AssetAllocationItemType assetAllocationItem = assetAllocationItemListIterator.next();
								String codiceAAItitolo = assetAllocationItem.getCodice();
								List<ItemVincolo> listaItemVincolo = vincoloEsteso.getItems();
								ListIterator<ItemVincolo> listaItemVincoloIterator = listaItemVincolo.listIterator();
								while (listaItemVincoloIterator.hasNext()) {
									ItemVincolo itemVincolo = listaItemVincoloIterator.next();
									if (itemVincolo.getValore().equalsIgnoreCase(codiceAAItitolo)) {
										double maxAC = itemVincolo.getMaxac();
										double pesoAC = assetAllocationItem.getPeso();
										if (!(EngineUtils.areEqual(maxAC, -1)) && ((maxAC < 1 && pesoAC > maxAC) || (EngineUtils.areEqual(maxAC, 1) && EngineUtils.areEqual(pesoAC, maxAC)))) {
											return true;
										} else if (EngineUtils.areEqual(maxAC, -1)
										        && ((PPEVariablesI.SOGLIA_DEFAULT_PERCENTUALE_PER_MAPPATURA_TITOLO_IN_AC.doubleValue() < 1 && pesoAC > PPEVariablesI.SOGLIA_DEFAULT_PERCENTUALE_PER_MAPPATURA_TITOLO_IN_AC.doubleValue())
										                || (EngineUtils.areEqual(PPEVariablesI.SOGLIA_DEFAULT_PERCENTUALE_PER_MAPPATURA_TITOLO_IN_AC.doubleValue(), 1) && EngineUtils.areEqual(pesoAC,
										                        PPEVariablesI.SOGLIA_DEFAULT_PERCENTUALE_PER_MAPPATURA_TITOLO_IN_AC.doubleValue())))) {
											return true;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * An asset-class exclusion constraint has unit PERC, type DELTA, min and max both 0 and at
	 * least one item. Every item must carry the configured attribute code and a value
	 * GestoreAssetType knows as an asset type; one failing item gives false.
	 */
	public boolean isVincoloEsclusioneACinRichiesta(VincoloEsteso vincolo) {
		if (vincolo != null && vincolo.getUnita().equalsIgnoreCase("PERC") && vincolo.getTipo().equalsIgnoreCase("DELTA") && EngineUtils.areEqual(vincolo.getMin(), Double.valueOf(0))
		        && EngineUtils.areEqual(vincolo.getMax(), Double.valueOf(0)) && vincolo.getItems().size() > 0) {
			List<ItemVincolo> listaItemVincolo = vincolo.getItems();
			ListIterator<ItemVincolo> listaItemVincoloIterator = listaItemVincolo.listIterator();
			while (listaItemVincoloIterator.hasNext()) {
				ItemVincolo itemVincolo = listaItemVincoloIterator.next();
				String attributo = itemVincolo.getAttributo();
				String valore = itemVincolo.getValore();
				if (attributo == null || attributo.trim().length() == 0 || !attributo.equalsIgnoreCase(VALORE_CODICE_ATTRIBUTO_VINCOLO_ESCLUSIONE_AC_IN_RICHIESTA.getValue().toString()) || GestoreAssetType.getInstance().getAssetType(valore) == null) {
					return false;
				}
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Clears the shared instance; the next getInstance call creates a new one and registers it
	 * with StackGestori.
	 */
	public static void cleanUp() {
		instance = null;
	}

}
