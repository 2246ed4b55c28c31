package eltavan.riskEngine.ppe.model;

import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.ppe.gestori.GestoreProdottiSostitutivi3;
import it.eltavan.ppe.gestori.GestoreTitoli3;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestoreProdottiSostitutiviAbstract;

import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

import eltavan.riskEngine.isr.model.SaldoIsr;
import eltavan.riskEngine.isr.supplier.GestoreIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.rischio.Titolo;
import eltavan.riskEngine.rischio.supplier.GestoreRischio;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo3;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.utility.RiskEngineException;

/**
 * Rappresenta un titolo sostituendo del prodotto 3.
 */
public class TitoloSostituendo3 extends TitoloSostituendo {
	private static final Logger LOGGER = Logger.getLogger(TitoloSostituendo3.class);

	/**
	 * Every field init reads is set before the call, because init runs from here. With a null
	 * ppTitoloSostituendo the ISIN is not looked up.
	 */
	public TitoloSostituendo3(Richiesta53 richiesta53, TitoloInEssereSostitutivi titoloInEssereSostitutivi, ParametriProdotto ppTitoloSostituendo)
			throws RiskEngineException {
		super();
		this.richiesta53 = richiesta53;
		this.titoloInEssereSostitutivi = titoloInEssereSostitutivi;
		this.parametriProdotto = ppTitoloSostituendo;
		if (null != ppTitoloSostituendo) {
			this.codiceRischioTitoloSostituendo = GestoreTitoli3.getInstance().getIsin(ppTitoloSostituendo);
		}
		this.init();
	}

	/**
	 * Inizializza tutte le misure di rischio del titolo sostituendo.
	 * 
	 * @throws RiskEngineException
	 */
	@Override
	public void init() throws RiskEngineException {
		// Unlike the other products, codice is set to the risk code from the suitability balance,
		// not to the raw position code.
		SaldoSuitability ss = new SaldoSuitability();
		ss.setCodice(titoloInEssereSostitutivi.getCodice());
		this.setCodice(ss.getCodiceRischio());

		if (GestoreTitoli.isStrumentoRischio(codiceRischioTitoloSostituendo)) {
			// Calcolo il rischio di credito del titolo.
			SaldoIsr saldo = new SaldoIsr();
			saldo.setTitoloIsr(GestoreIsr.getInstance().getTitoloIsr(codiceRischioTitoloSostituendo));
			saldo.setValoreEsp(1.0);
			saldo.calcolaMisureIsr(richiesta53.getParametriCalcolo());
			if (null != saldo.getMisureIsrSaldo()) {
				this.setRischioCredito(saldo.getMisureIsrSaldo().getUl1y_perc() * 100.0);
			}

			// Calcolo e setto il rischio di mercato (RiskSize) del titolo.
			Titolo titolo = GestoreRischio.getInstance().getTitolo(codiceRischioTitoloSostituendo);
			titolo.calcolaTutteMisureRischio(richiesta53.getParametriCalcolo());
			if (null != titolo.getMisure()) {
				// Market risk for this product is RiskSize, not VaR.
				this.setRischioMercato(titolo.getMisure().getRisksize());
			}
			
			// Calcolo e setto il Bucket di controllo liquidabilita'.
			this.setBucketControlloLiquidabilita(((GestoreProdottiSostitutivi3)GestoreProdottiSostitutiviAbstract.getInstance()).calcolaBucketControlloLiquidabilita(
					richiesta53, this.parametriProdotto, this.titoloInEssereSostitutivi.getCtv(), this.titoloInEssereSostitutivi
							.getCtvDelta(), 0.0));

		} else {
			GestoreErroriAbstract.getInstance().generaEccezione("00");
		}
	}

	@Override
	public void sortListaTitoliSostituti() {
		List<TitoloSostituto> listaTitoliSostituti = this.getListaTitoliSostituti();
		// An empty list skips both the sorting and the issuer check.
		if (!listaTitoliSostituti.isEmpty()) {

			// Ordinamenti stabili successivi: prevale l'ultimo comparatore applicato.
			Collections.sort(listaTitoliSostituti, new ComplessitaTitoliSostitutiComparator());
			Collections.sort(listaTitoliSostituti, new BucketControlloLiquidabilitaTitoliSostitutiComparator());
			Collections.sort(listaTitoliSostituti, new ScostamentoRischioCreditoTitoliSostitutiComparator());
			Collections.sort(listaTitoliSostituti, new ScostamentoRischioMercatoTitoliSostitutiComparator());
			Collections.sort(listaTitoliSostituti, new AderenzaTitoliSostitutiComparator());
			// Priority is the primary key. Aderenza, market deviation, credit deviation, bucket
			// and complexity break ties in that order.
			Collections.sort(listaTitoliSostituti, new PrioritaTitoliSostitutiComparator());

			// Tra i titoli restituibili deve comparire almeno un titolo con emittente diverso dal sostituendo.
			String emittenteSostituendo = "";
			boolean emittenteDaCercare = false;

			// Recupero l'emittente tramite il codice titolo sostituendo:
			SaldoSuitability ss = new SaldoSuitability();
			ss.setCodice(titoloInEssereSostitutivi.getCodice());
			// Without catalog parameters the issuer is unknown. Only a warning is logged and no
			// different-issuer candidate is forced.
			ParametriCatalogo3 pc = (ParametriCatalogo3) GestoreSuitability.getInstance().getParametroCatalogo(ss.getCodiceCatalogo());
			if (null == pc) {
				LOGGER.warn("ATTENZIONE: impossibile recuperare l'emittente del titolo: " + this.getCodice());
			} else {
				// Ho trovato l'emittente:
				emittenteSostituendo = pc.getEmittente();
				emittenteDaCercare = true;
				LOGGER.debug("Emittente sostituendo " + ss.getCodiceCompleto() + ": " + emittenteSostituendo);
			}

			if (emittenteDaCercare) {
				boolean trovatoPrimoEmissoreDiverso = false;
				TitoloSostituto3 migliorePerEmittenteDiverso = null;
				// Considerando l'ordine dei precedenti comparatori, seleziono il primo elemento con emittente diverso dal sostituendo.
				for (int i = 0; i < listaTitoliSostituti.size(); i++) {
					// Every element scanned up to the first match must be a TitoloSostituto3, or
					// the cast fails.
					TitoloSostituto3 titoloSostituto = (TitoloSostituto3) listaTitoliSostituti.get(i);
					// The list is already in final order, so the first match is the best-ranked
					// candidate from another issuer.
					if (!emittenteSostituendo.equals(titoloSostituto.getEmittente())) {
						// Ho trovato l'elemento dell'altro emittente.

						// E' gia' tra le posizioni restituibili?
						if (i < PPEVariablesI.NUMERO_MASSIMO_TITOLI_SOSTITUTIVI_RESTITUIBILI.intValue()) {
							// Non faccio nulla.
							trovatoPrimoEmissoreDiverso = true;
							LOGGER.debug("Titolo con emittente diverso obbligato: " + titoloSostituto.getCodiceTitoloSostituto()
									+ " gia' presente in lista candidati (pos=" + i + "), emittente: " + titoloSostituto.getEmittente());
						} else {
							// Non e' tra le posizioni restituibili ma deve esserlo.
							// Recupero quindi il TitoloSostituto (e smetto).
							migliorePerEmittenteDiverso = titoloSostituto;
						}
						// Only the first different-issuer candidate is considered, whether or not
						// it is already returnable.
						break;
					}
				}

				// Non ho trovato il miglior titolo con emittente diverso tra i restituibili:
				// lo forzo nell'ultima posizione restituibile.
				if (!trovatoPrimoEmissoreDiverso && migliorePerEmittenteDiverso != null) {
					// The candidate's index is at least the maximum and below size, so the list is
					// always longer than the maximum here, and pos is the last returnable slot.
					// For example, with a maximum of 5 and the candidate at index 7 of 10, pos is
					// 4.
					int pos = (listaTitoliSostituti.size() > PPEVariablesI.NUMERO_MASSIMO_TITOLI_SOSTITUTIVI_RESTITUIBILI.intValue()) ? (PPEVariablesI.NUMERO_MASSIMO_TITOLI_SOSTITUTIVI_RESTITUIBILI.intValue() - 1)
							: listaTitoliSostituti.size();
					// add inserts without removing. The candidate also stays further down (index 8
					// in the example), the previous slot-4 entry shifts out of the returnable
					// range, and the list grows by one.
					listaTitoliSostituti.add(pos, migliorePerEmittenteDiverso);
					LOGGER.debug("Titolo con emittente diverso obbligato: " + migliorePerEmittenteDiverso.getCodiceTitoloSostituto()
							+ " FORZATO in posizione " + pos + ", emittente: " + migliorePerEmittenteDiverso.getEmittente());
				}

			}
		}
	}

}
