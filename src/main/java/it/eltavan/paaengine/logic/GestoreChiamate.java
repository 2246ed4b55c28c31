/*
 * Answers a model-portfolio request. creaRispostaPTFModello takes the parameters from the input
 * body, builds their key with GestoreAssetAllocationOttimale and looks up the optimal allocation
 * loaded there. It writes the result into the output body, creating the risposta when it is
 * absent. When a step fails, segnalaErrore logs the problem and marks the output header. The class
 * is a lazily created singleton and keeps no other state.
 */
package it.eltavan.paaengine.logic;

import it.eltavan.paaengine.messaggio.AssetAllocationType;
import it.eltavan.paaengine.messaggio.BodyMessaggioType;
import it.eltavan.paaengine.messaggio.RispostaPTFModelloType;
import it.eltavan.paaengine.messaggio.RispostaType;
import it.eltavan.paaengine.messaggio.SoluzioniType;
import it.eltavan.paaengine.messaggio.impl.MessaggioImpl;
import it.eltavan.paaengine.messaggio.impl.ParametriPTFModelloTypeImpl;
import it.eltavan.paaengine.messaggio.impl.RispostaPTFModelloTypeImpl;
import it.eltavan.paaengine.messaggio.impl.RispostaTypeImpl;
import it.eltavan.paaengine.messaggio.impl.SoluzioniTypeImpl;
import it.eltavan.paaengine.model.impl.AssetAllocationOttimaleKey;

import org.apache.log4j.Logger;

/**
 * Answers the PAA requests carried by a MessaggioImpl.
 */
public class GestoreChiamate {

	private static final Logger LOGGER = Logger.getLogger(GestoreChiamate.class);

	/**
	 * volatile, so the double-checked getInstance hands other threads a fully constructed object.
	 */
	private static volatile GestoreChiamate instance;

	private GestoreChiamate() {
	}

	public static GestoreChiamate getInstance() {
		if (instance == null) {
			synchronized (GestoreChiamate.class) {
				if (instance == null) {
					instance = new GestoreChiamate();
				}
			}
		}
		return instance;
	}

	/**
	 * Answers a model-portfolio request: the optimal allocation of the request's parameters goes
	 * into output's risposta.rispostaPTFModello.soluzioni. Without parameters or allocation the
	 * answer has no soluzioni and output's header gets error level 1 and a description.
	 *
	 * @param output the answer (may share header and body with input)
	 * @param input the request
	 */
	public void creaRispostaPTFModello(MessaggioImpl output, MessaggioImpl input) {
		BodyMessaggioType bodyInput = input.getBodyMessaggio();
		// Any null level in the body → richiesta → richiestaPTFModello chain yields null
		// parameters, which is then reported as an error below.
		ParametriPTFModelloTypeImpl parametri = bodyInput != null && bodyInput.getRichiesta() != null
				&& bodyInput.getRichiesta().getRichiestaPTFModello() != null
						? bodyInput.getRichiesta().getRichiestaPTFModello().getParametriPTFModello() : null;
		// output's body is used without a null check, so output must already carry a body.
		RispostaType risposta = output.getBodyMessaggio().getRisposta();
		if (risposta == null) {
			risposta = new RispostaTypeImpl();
			output.getBodyMessaggio().setRisposta(risposta);
		}
		// The empty rispostaPTFModello is attached before the checks, so an error answer still
		// carries it, only without soluzioni.
		RispostaPTFModelloType rispostaPTFModello = new RispostaPTFModelloTypeImpl();
		risposta.setRispostaPTFModello(rispostaPTFModello);

		if (parametri == null) {
			segnalaErrore(output, "Parametri del portafoglio modello assenti");
			return;
		}
		GestoreAssetAllocationOttimale gaao = GestoreAssetAllocationOttimale.getInstance();
		AssetAllocationOttimaleKey chiave = gaao.createChiaveAssetAllocation(parametri);
		// A combination of area, horizon, tolerance, SGR and plan that has no row in the
		// optimal-allocation file gives null here.
		AssetAllocationType assetAllocation = gaao.getAssetAllocationOttimale(chiave);
		if (assetAllocation == null) {
			segnalaErrore(output, "Portafoglio modello assente per " + chiave);
			return;
		}
		SoluzioniType soluzioni = new SoluzioniTypeImpl();
		soluzioni.setAssetAllocation(assetAllocation);
		rispostaPTFModello.setSoluzioni(soluzioni);
	}

	private void segnalaErrore(MessaggioImpl output, String descrizione) {
		LOGGER.warn(descrizione);
		// Without a header the error is only logged.
		if (output.getHeaderMessaggio() != null) {
			output.getHeaderMessaggio().setErrorLevel(1);
			output.getHeaderMessaggio().setErrorDescription(descrizione);
		}
	}
}
