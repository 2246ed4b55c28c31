/*
 * Runs the manual-proposal check for a Richiesta54 request. It marks the request KO, prepares the
 * maximum-allocatable list and the target model portfolio, and applies the aderenza improvements.
 * It then computes each security's maximum amount and trims it through suitability, optional
 * strategy constraints and a minimum check. The map is stored and the outcome set to OK only after
 * every step has returned. Overrides supply this variant's simulation names, a zero outgoing TMD
 * and the cap for unsuitable securities.
 */
package it.eltavan.ppe.algoritmi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE;
import eltavan.riskEngine.ppe.supplier.GestoreMigliorative;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.utility.RiskEngineException;

public class AlgoritmoPropostaManuale10 extends AlgoritmoPropostaManualeAbstract {

  @Override
  public void execute(Messaggio messaggio) throws RiskEngineException {
    Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();
    // KO is written first so that an exception from any later step leaves the request marked as
    // failed.
    richiesta54.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
    richiesta54.settaListaTitoliMassimoAllocabile();
    richiesta54.setPtfModello(GestoreAssetAllocationPPE.getInstance().determinaPtfTargetAC(richiesta54));
    GestoreMigliorative.getInstance().manageMigliorativaAderenzaPropostaManuale(messaggio);
    Map<String, TitoloMassimoAllocabile> resultMap = calcolaCtvMaxTitoliPreLottiMin(messaggio);
    checkFinaleSuitability(richiesta54, resultMap);
    if (PPEVariablesI.CHECK_VINCOLI_STRATEGIA_ATTIVA.booleanValue()) {
      // Strategy constraints run only when the configuration flag is on, and always after the
      // suitability caps.
      checkVincoliDaStrategia(richiesta54, resultMap);
    }
    checkMinPostSimulazioneAderenza(resultMap);
    // The map is attached only after the minimum check passes, so a thrown exception leaves no
    // result map set.
    richiesta54.setResultMap(resultMap);
    richiesta54.setEsitoGlobale(PPEVariablesI.VALORE_OK.getValue());
  }

  @Override
  protected void checkFinaleSuitability(Richiesta54 richiesta54, Map<String, TitoloMassimoAllocabile> titoliMassimoAllocabileMap) throws RiskEngineException {
    for (TitoloMassimoAllocabile titoloMassimoAllocabile : titoliMassimoAllocabileMap.values()) {
      InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titoloMassimoAllocabile.getCodice());
      // Securities with no selectable info keep their computed maximum unchanged.
      if (infoTitoloSelezionabile == null) {
        continue;
      }
      String primoCodice = infoTitoloSelezionabile.getPrimoCodice();
      String secondoCodice = infoTitoloSelezionabile.getSecondoCodice();
      String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
      double ctvMassimoArrotondato = titoloMassimoAllocabile.getCtvMassimo();
      try {
        if (!infoTitoloSelezionabile.checkAdeguatezzaSuCtvMaxCalcolatoControlloSuitabilityPerPtfTest(primoCodice, secondoCodice, codiceCompleto,
            ctvMassimoArrotondato)) {
          // Not suitable at the computed maximum: cap at the held amount plus one minimum lot
          double ctvInPtfMantengo = GestoreTitoli.getInstance().getCtvInPtfCodiceCatalogoCompleto(richiesta54.getPtfMantengo(), primoCodice, secondoCodice,
              codiceCompleto);
          // For example, 1000 held plus a minimum lot of 250 gives a cap of 1250.
          titoloMassimoAllocabile.setCtvMassimo(ctvInPtfMantengo + infoTitoloSelezionabile.getLottoMinimoPerSimulazioni());
        }
      } catch (CloneNotSupportedException e) {
        // On a clone failure, the error is logged, this security keeps its uncapped maximum, and
        // the loop goes on.
        LOGGER.error(e, e);
      }
    }
  }

  @Override
  protected double calcolaTMDTitoloInUscita(Richiesta54 richiesta54, TitoloMassimoAllocabile titolo) {
    // Always zero here, so an outgoing security contributes no TMD.
    return 0D;
  }

  @Override
  protected List<String> getListaSimulazioni() {
    List<String> simulazioni = new ArrayList<>();
    simulazioni.add("SIM_ESP_CON_10");
    simulazioni.add("SIM_RISCHIO_MKT_10");
    simulazioni.add("SIM_RISCHIO_CRT_10");
    simulazioni.add("SIM_TMD_10");
    simulazioni.add("SIM_CONCENTRAZIONE_COMPLESSI_10");
    // Without the aderenza flag, the list holds only the five simulations above.
    if (PPEVariablesI.SIMULAZIONE_ADERENZA_ATTIVA.booleanValue()) {
      simulazioni.add("SIM_ADERENZA_10");
    }
    return simulazioni;
  }

}
