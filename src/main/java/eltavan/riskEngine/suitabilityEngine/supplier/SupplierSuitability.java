package eltavan.riskEngine.suitabilityEngine.supplier;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.dataObject.RequestObject;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.isr.supplier.GestoreIsr;
import eltavan.riskEngine.isr.supplier.SupplierIsr;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControllo;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControlloCompleto;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriControlloI;
import eltavan.riskEngine.suitabilityEngine.supplier.algoritmi.impl.LogicaTrasformazioneCC12;
import eltavan.riskEngine.suitabilityEngine.supplier.algoritmi.impl.LogicaTrasformazionePtf21;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.ControlloSuitabilityAbstract;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.ControlloSuitabilityFactory;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.ControlloSuitabilityI;
import eltavan.riskEngine.var.IParametriCalcolo;
import eltavan.utility.RiskEngineException;
import it.eltavan.paaengine.logic.Util;

/**
 * Supplier della suitability: controllo di adeguatezza di un portafoglio (richieste 31 e 313)
 * con i controlli configurati per la banca del cliente; per le altre richieste di suitability
 * prepara il contesto dei parametri (catalogo preferenziale, tipologia di raggruppamento).
 */
public class SupplierSuitability extends SupplierIsr {

	private static final Logger LOGGER = Logger.getLogger(SupplierSuitability.class);

	public void processRequest(Messaggio messaggio) throws RiskEngineException {
		RequestObject ro = messaggio.getRichiesta();
		if ("31".equals(ro.getCod()) || "313".equals(ro.getCod())) {
			// l'errore torna nella risposta anche quando il supplier del deployment (SupplierPPE)
			// si limita a registrare gli errori di questo passo
			try {
				if ("31".equals(ro.getCod()))
					processaRichiesta31(messaggio);
				else
					processaRichiesta313(messaggio);
			} catch (RiskEngineException e) {
				messaggio.setErrore(e.getCodice(), e.getDescrizione());
			}
		} else if (ro instanceof RichiestaSuitability) {
			creaParametroSuitability((RichiestaSuitability) ro);
		} else {
			super.processRequest(messaggio);
		}
	}

	/** Contesto dei parametri di suitability della richiesta. */
	private void creaParametroSuitability(RichiestaSuitability richiesta) {
		if (richiesta.getCatalogoPreferenziale() != null) {
			GestoreSuitability.getInstance().loadCatalogoPreferenziale(richiesta.getCatalogoPreferenziale());
		}
		richiesta.setTipologiaRaggruppamento(GestoreIsr.getInstance().getTipologiaRaggruppamento(richiesta.getTipologiaRaggruppamento()));
	}

	/**
	 * Controllo di adeguatezza: misure del portafoglio finale (originale + delta se manca),
	 * controlli della banca nell'ordine configurato, risultati sulla richiesta ed esito
	 * complessivo = il peggiore (0 adeguato, 1 migliorativo, 2 inadeguato).
	 */
	public void processaRichiesta31(Messaggio messaggio) throws RiskEngineException {
		RichiestaSuitability richiesta = (RichiestaSuitability) messaggio.getRichiesta();
		if (richiesta.getParametriMifid() == null) {
			throw new RiskEngineException(LOGGER, 10, "Richiesta mancante di parametri Mifid");
		}
		if (GestoreSuitability.getInstance().getParametri(richiesta.getParametriMifid().getCodiceBanca())
				.getProfiloTolleranza(richiesta.getParametriMifid().getRischio()) == null) {
			throw new RiskEngineException(LOGGER, 10, "Richiesta con rischio non adeguato");
		}
		creaParametroSuitability(richiesta);
		if (richiesta.getPtf() == null) {
			PtfIsr ptf = new PtfIsr();
			for (SaldoSuitability s : GestorePortafogliSE.determinaSaldiPerConcentrazione(richiesta.getPtfOriginale(), richiesta.getPtfDelta())) {
				ptf.add(s);
			}
			richiesta.setPtf(ptf);
		}
		if (GestorePortafogliSE.getCtvPtf(richiesta.getPtf()) > 0d) {
			IParametriCalcolo pc = ControlloSuitabilityAbstract.getParametriCalcolo(richiesta);
			processaPtfVar(richiesta.getPtf(), pc);
			processaPtf(richiesta.getPtf(), pc, richiesta.getTipologiaRaggruppamento());
		}
		List<RisultatoControlloCompleto> risultati = new ArrayList<RisultatoControlloCompleto>();
		int esito = 0;
		int esitoAppropriatezza = 0;
		for (ParametriControlloI p : GestoreSuitability.getInstance().getParametriControlliOrdinati(richiesta.getParametriMifid().getCodiceBanca())) {
			ControlloSuitabilityI controllo = ControlloSuitabilityFactory.getInstance().getControllo(p.getCodice());
			RisultatoControlloCompleto ris;
			if (controllo == null) {
				// un controllo configurato senza regola non puo' passare
				ris = new RisultatoControlloCompleto(p.getCodice());
				ris.setRisultatoComplessivo(new RisultatoControllo(p.getCodice(), 2, 0d, 0d, p.getCodice() + ": controllo non disponibile"));
			} else {
				controllo.setParametriControllo(p);
				ris = controllo.eseguiCheck(richiesta);
			}
			int e = ris.getRisultatoComplessivo().getEsito();
			esito = Math.max(esito, e);
			if (p.getCodice().startsWith("COMPL") || "ISVAP".equals(p.getCodice())) {
				esitoAppropriatezza = Math.max(esitoAppropriatezza, e);
			}
			risultati.add(ris);
		}
		richiesta.setRisultatiControlli(risultati);
		richiesta.setEsito(esito);
		// esito di appropriatezza: i soli controlli di esperienza e conoscenza
		richiesta.setEsitoAppropriatezza(esitoAppropriatezza);
		LOGGER.info("suitability: " + risultati.size() + " controlli, esito " + esito);
	}

	/**
	 * Come la 31; se richiesto, prima trasforma i portafogli con la logica del cliente (conto
	 * corrente per il cliente 12, PAC per il cliente 21).
	 */
	public void processaRichiesta313(Messaggio messaggio) throws RiskEngineException {
		RichiestaSuitability richiesta = (RichiestaSuitability) messaggio.getRichiesta();
		if (richiesta.isApplicaTrasformazionePtf()) {
			if (Util.isCliente12()) {
				new LogicaTrasformazioneCC12().eseguiAlgoritmo(richiesta);
			} else if (Util.isCliente21()) {
				new LogicaTrasformazionePtf21().eseguiAlgoritmo(richiesta);
			}
		}
		processaRichiesta31(messaggio);
	}

	/** Misure ISR (credito, liquidita') del portafoglio e delle sue posizioni, per la tipologia di raggruppamento. */
	public void processaPtf(PtfIsr ptf, IParametriCalcolo parametriCalcolo, Object tipologiaRaggruppamento) {
		ptf.calcolaTutteMisureIsr(parametriCalcolo, tipologiaRaggruppamento);
	}

	/** Risultati nell'ordine dei controlli configurati (default), poi gli altri nell'ordine della mappa. */
	public List<RisultatoControlloCompleto> ordinaRisultati(Map<String, RisultatoControlloCompleto> risultati) {
		Map<String, RisultatoControlloCompleto> resto = new LinkedHashMap<String, RisultatoControlloCompleto>(risultati);
		List<RisultatoControlloCompleto> ordinati = new ArrayList<RisultatoControlloCompleto>();
		for (ParametriControlloI p : GestoreSuitability.getInstance().getParametriControlli()) {
			RisultatoControlloCompleto r = resto.remove(p.getCodice());
			if (r != null) {
				ordinati.add(r);
			}
		}
		ordinati.addAll(resto.values());
		return ordinati;
	}
}
