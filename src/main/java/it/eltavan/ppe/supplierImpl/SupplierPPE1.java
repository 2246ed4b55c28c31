/*
 * Request handler for one client. processRequest first decides whether PPE parameters may be
 * reloaded for this request, then routes codes 31, 51 and 53 to dedicated methods and everything
 * else to the inherited handler. Requests 51 and 53 both normalise the grouping type and load any
 * preferred catalogue into the product and suitability managers. Request 53 then computes
 * substitute products. Request 51 checks the network bank, resolves the effective strategy,
 * applies constraints and runs the picking algorithm.
 */
package it.eltavan.ppe.supplierImpl;

import it.eltavan.paaengine.pickingEngine.model.PickingException;
import it.eltavan.ppe.algoritmi.impl.AlgoritmoPickingAbstract;
import it.eltavan.ppe.algoritmi.impl.AlgoritmoPickingFactory;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestoreParametriPPEAbstract;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;
import it.eltavan.ppe.gestori.model.GestoreProdottiSostitutiviAbstract;
import it.eltavan.ppe.gestori.model.GestoreVincoliAbstract;
import it.eltavan.utility.NullLogger;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.dataObject.RequestObject;
import eltavan.riskEngine.isr.supplier.GestoreIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.ExtraInfoRichiesta2I;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Richiesta53;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.supplier.GestorePPE;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.SupplierSuitability;
import eltavan.utility.RiskEngineException;

@SuppressWarnings("unchecked")
public class SupplierPPE1 extends SupplierSuitability {

	private static final Logger LOGGER = Logger.getLogger(SupplierPPE1.class);
	
	@Override
	public void processRequest(Messaggio messaggio) throws RiskEngineException {
		try {
			RequestObject ro = messaggio.getRichiesta();
			// eseguo il reload dei parametri se:
			//   - e' stato definito un utente tester
			//   - l'utente in richiesta risulta fra gli utenti tester
			if(   !"".equals(PPEVariablesI.UTENTE_PPEPARAM_DINAMICI.getValue())
				&& ro instanceof RichiestaSuitability ) {
				GestorePPE.resetReloadParametriPPEPerRichiesta();
				String utente = ((RichiestaSuitability) ro).getUtente();
				if( utente != null
				    && PPEVariablesI.UTENTE_PPEPARAM_DINAMICI.getListValues().contains(utente) ) {
					LOGGER.info("abilitazione del ricaricamento in richiesta dei parametriPPE");
					GestorePPE.attivaReloadParametriPPEPerRichiesta();
				}
			}

			// getCod must return a non-null code here, or equals throws NullPointerException.
			if (ro.getCod().equals("31")) {
				processaRichiesta31(messaggio);
			} else if (ro.getCod().equals("51")) {
				processaRichiesta51(messaggio);
			} else if (ro.getCod().equals("53")) {
				processaRichiesta53(messaggio);
			} else {
				super.processRequest(messaggio);
			}
		} catch (PickingException pe) {
			// A PickingException is only logged at debug level, and the method then returns
			// normally. A RiskEngineException caught by the next clause is rethrown unchanged.
			NullLogger.getLogger("").debug(pe);
		} catch (RiskEngineException ree) {
			throw ree;
		}
	}
	
	
	protected void processaRichiesta53(Messaggio messaggio) throws RiskEngineException {
		Richiesta53 richiesta53 = (Richiesta53)messaggio.getRichiesta();
		// The grouping type is replaced by the value GestoreIsr maps it to before any later step
		// reads it.
		richiesta53.setTipologiaRaggruppamento(GestoreIsr.getInstance().getTipologiaRaggruppamento(richiesta53.getTipologiaRaggruppamento()));
		
		// Loading is skipped for a null or empty catalogue. Otherwise the same map goes to both
		// the product manager and the suitability manager, so both use the same preferred list.
		if (richiesta53.getCatalogoPreferenziale() != null && !richiesta53.getCatalogoPreferenziale().isEmpty() ) {
			GestoreProdottiPPEAbstract.getInstance().loadCatalogoPreferenziale(richiesta53.getCatalogoPreferenziale());
			GestoreSuitability.getInstance().loadCatalogoPreferenziale(richiesta53.getCatalogoPreferenziale());
		}
		// Substitute products are computed from the whole message, after any catalogue load above.
		GestoreProdottiSostitutiviAbstract.getInstance().determinaProdottiSostitutivi(messaggio);
	}

	protected void processaRichiesta51(Messaggio messaggio) throws RiskEngineException {
		Richiesta51 richiesta51 = (Richiesta51)messaggio.getRichiesta();
		richiesta51.setTipologiaRaggruppamento(GestoreIsr.getInstance().getTipologiaRaggruppamento(richiesta51.getTipologiaRaggruppamento()));

		if (richiesta51.getCatalogoPreferenziale() != null && !richiesta51.getCatalogoPreferenziale().isEmpty() ) {
			GestoreProdottiPPEAbstract.getInstance().loadCatalogoPreferenziale(richiesta51.getCatalogoPreferenziale());
			GestoreSuitability.getInstance().loadCatalogoPreferenziale(richiesta51.getCatalogoPreferenziale());
		}
		// The global outcome starts as KO and stays KO unless later processing changes it.
		richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
		
		// The requested investible amount is saved as the original value before any picking step
		// runs.
		richiesta51.setImportoInvestibileOriginale(richiesta51.getParametriPicking().getImportoInvestibile());
		String bancaRete = richiesta51.getParametriPicking().getBancaRete();
		// A null or empty network bank raises BANCARETE_ASSENTE through the error manager. A bank
		// with no PPE parameters raises X11 with the bank code.
		if (bancaRete == null || "".equalsIgnoreCase(bancaRete))
			GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.BANCARETE_ASSENTE);
		if (GestoreParametriPPEAbstract.getInstance().getParametriPPE(bancaRete) == null)
			GestoreErroriAbstract.getInstance().generaEccezione("X11", bancaRete);
		// The request is cast to ExtraInfoRichiesta2I, so a Richiesta51 that does not implement it
		// fails with ClassCastException. A null strategy raises STRATEGIA_NON_TROVATA.
		Strategia strategiaEffettiva = GestoreParametriPPEAbstract.getInstance().getParametriPPE(bancaRete).getStrategiaEffettiva((ExtraInfoRichiesta2I) richiesta51);
		if (strategiaEffettiva == null) {
			LOGGER.debug("Non esiste una strategia definita per il modello di servizio");
			GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.STRATEGIA_NON_TROVATA);
		}
		// livs receives the strategy and the bank before the strategy is stored on the request.
		// Only then does the factory's picking algorithm run over the whole message.
		GestoreVincoliAbstract.getInstance().livs(strategiaEffettiva, richiesta51.getParametriPicking().getBancaRete());
		richiesta51.setStrategiaEffettiva(strategiaEffettiva);
		AlgoritmoPickingAbstract algoritmoPicking = AlgoritmoPickingFactory.getInstance().getAlgoritmoPickingImpl();

		algoritmoPicking.execute(messaggio);
	}

}
