/*
 * Computes, under rule MAF 6, the most each security in the request's domain list may be
 * allocated, with a branch chosen by client type and adherence type. The loop sets a zero cap for
 * excluded codes when Util.isCliente6 holds. It gives the free investable amount to 1P or
 * professional clients, and a need-based headroom to 1R/2R. For 2P it derives an equity-gap amount
 * from asset-allocation mappings. The private helpers build those mappings and need exposures from
 * the model, target and selected portfolios. Each cap is rounded to the minimum lots, and the
 * value already held in the kept portfolio is added unless Util.isCliente6 holds.
 */
package it.eltavan.ppe.algoritmi.simulazioni;

import it.eltavan.paaengine.logic.Util;
import it.eltavan.paaengine.model.impl.AssetAllocationItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.AssetAllocation;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile;
import eltavan.riskEngine.ppe.model.PortafoglioItem;
import eltavan.riskEngine.ppe.model.PortafoglioModelloPPE;
import eltavan.riskEngine.ppe.model.PortafoglioTarget;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabileI;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestorePortafogliBisogno;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.utility.RiskEngineException;

public class SimulazioneMAF6 implements SimulazioneI {
    private static final Logger logger = Logger.getLogger(SimulazioneMAF6.class);
    /**
     * Starts at -1; only setEsito changes it.
     */
    private int esito = -1;

    public static final String codice = "SIM_MAF_6";

    @Override
	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException {
		Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();

		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();
		// The professional-client check runs once per request, and its result then applies to
		// every security.
		boolean skClPf = GestoreSuitability.getInstance().checkClProf(richiesta54);
		// importoInvestibile, the total amount, scales weights into values;
		// importoInvestibileLibero, the free amount, is the upper bound used in most branches.
		double importoInvestibile = richiesta54.getParametriPicking().getImportoInvestibile();
		double importoInvestibileLibero = richiesta54.getImportoInvestibileLibero();
		String tipoAderenza = richiesta54.getTipoAderenza();

		for (TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio()) {
			TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile) tit).cloneMe();
			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
			// A security without selectable info is skipped and gets no map entry.
			if (infoTitoloSelezionabile == null) {
				continue;
			}
			String primoCodice = infoTitoloSelezionabile.getPrimoCodice();
			String secondoCodice = infoTitoloSelezionabile.getSecondoCodice();
			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
			double ctvMaxTitolo = 0.0;
			// The branch order matters: an excluded code under Cliente6 gets a zero cap even for a
			// 1P or professional client.
			if (Util.isCliente6() && richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet().contains(codiceCompleto)) {
				/* Cliente6: se CodiceCompleto è in "lista esclusione titoli emessi" allora ctvMassimo=0 */
				titolo.setCtvMassimo(ctvMaxTitolo);
			} else if ("1P".equalsIgnoreCase(tipoAderenza) || skClPf) {
				/* 1P o cliente professionale: ctvMassimo=Importo investibile libero (NON vengono considerati i bisogni) */
				ctvMaxTitolo = importoInvestibileLibero;
				logger.debug("1P: NO BISOGNI O CLIENTE PROFESSIONALE");
			} else if ("1R".equalsIgnoreCase(tipoAderenza) || "2R".equalsIgnoreCase(tipoAderenza)) {
				/* 1R o 2R - Viene considerato il bisognoTitolo per determinare il ctvMassimo. */
                boolean gestioneAlternativa = GestorePPEUtils.isGestioneAlternativaAderenza2ndBestRetail(tipoAderenza, richiesta54.getParametriMifid().getRischio(), richiesta54.getParametriMifid().getHpPrevalente());
                // When gestioneAlternativa holds, the need calculation is skipped and the cap is
                // the free amount.
                if (gestioneAlternativa) {
                    ctvMaxTitolo = importoInvestibileLibero;
                } else {
	                String codiceBisognoTitolo = infoTitoloSelezionabile.getCodiceBisogno();
	                // Both null and the empty string mean that no need is linked to the security.
	                if (codiceBisognoTitolo == null || codiceBisognoTitolo.equalsIgnoreCase("")) {
	                	// nessun bisogno associato al titolo: ctvMaxTitolo resta 0
	                } else {
	                    // importo disponibile = min(max(EsposizioneBisogno target + Tolleranza - EsposizioneBisogno PortafoglioSelezionato, 0), Importo investibile libero)
	                    Set<String> bisogniDaNonConsiderareSet = richiesta54.getBisogniDaNonConsiderareSet();
	                    // A null set of needs to ignore behaves like an empty one, so the
	                    // need-based calculation still runs.
	                    if (bisogniDaNonConsiderareSet == null || !bisogniDaNonConsiderareSet.contains(codiceBisognoTitolo)) {
	                        double ctvBisognoInPtfTargetBisogni  = determinaCtvBisognoInPtfTargetBisogni(richiesta54, codiceBisognoTitolo);
	                        double ctvBisognoInMappaturaPtfSelezionato = determinaCtvBisognoInMappaturaPtfSelezionato(richiesta54, codiceBisognoTitolo);
	                        double tolleranza = PPEVariablesI.TOLLERANZA_BISOGNI.doubleValue();
	                        // Example with a tolerance of 1000: target 30000, selected 25000 and
	                        // free 4000 give max(6000, 0) = 6000, then min(6000, 4000) = 4000. If
	                        // selected exceeds target + tolerance, the cap floors at 0.
	                        ctvMaxTitolo = Math.min(Math.max(ctvBisognoInPtfTargetBisogni + tolleranza - ctvBisognoInMappaturaPtfSelezionato, 0.0), importoInvestibileLibero);
	                    } else {
	                        ctvMaxTitolo = importoInvestibileLibero;
	                    }
	                }
                }
                logger.debug("1R o 2R: SI BISOGNI");
            } else if ("2P".equalsIgnoreCase(tipoAderenza)) {
                // The security's equity weight comes from mapping a one-position portfolio worth
                // 1.0 of that code.
                double pesoAzionarioTitoloPerc = GestoreAssetAllocationPPE.getInstance().getPesoAssetClass(determinaMappaturaAAItitolo(richiesta54, codiceCompleto), "Equity");
                if (pesoAzionarioTitoloPerc <= 0) {
                    // A security with no equity share cannot widen the equity gap, so it gets the
                    // free amount.
                    ctvMaxTitolo = importoInvestibileLibero;
                } else {
                    double ctvAzionarioPtfModello = GestoreAssetAllocationPPE.getInstance().getPesoAssetClass(determinaMappaturaAAIptfModelloAC(richiesta54), "Equity") * importoInvestibile;
                    double ctvAzionarioPtfSelezionato = GestoreAssetAllocationPPE.getInstance().getPesoAssetClass((GestoreAssetAllocationPPE.getInstance().calcolaMappaturaPAA(richiesta54.getPtfSelezionato(), importoInvestibile)), "Equity") * importoInvestibile;
                    // Example with fractional weights: model 0.6 and selected 0.5 of 100000 give a
                    // gap of 10000. A security weight of 0.8 then gives 12500. This branch is not
                    // bounded by the free amount.
                    ctvMaxTitolo = Math.max (ctvAzionarioPtfModello - ctvAzionarioPtfSelezionato, 0 ) / pesoAzionarioTitoloPerc;
                }
                // Any other tipoAderenza matches no branch, and ctvMaxTitolo stays 0 apart from
                // the kept value added below.
                logger.debug("2P: SI CHECK AC");
            }

			// calcolo ctvMaxTitolo che rispetta lotti minimi
			double ctvMaxTitoloArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);
			// The kept-portfolio value is looked up by the first, second and full codes of the
			// security.
			double ctvInPtfMantengo = GestoreTitoli.getInstance().getCtvInPtfCodiceCatalogoCompleto(richiesta54.getPtfMantengo(), primoCodice, secondoCodice, codiceCompleto);
			double ctvMantengoPerRisposta= (Util.isCliente6() ? 0 : ctvInPtfMantengo);
			// Example: a rounded cap of 4000 plus 2000 already kept gives 6000; under Cliente6 it
			// would be 4000.
			titolo.setCtvMassimo(ctvMantengoPerRisposta + ctvMaxTitoloArrotondato);
			logger.debug("SIM_MAF_6"+" "+titolo.getCodice()+" ctvMassimo: "+titolo.getCtvMassimo());
			titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);
		}
		return titoloMassimoAllocabileMap;
	}

    /**
     * For an empty or null code, an empty portfolio is mapped; otherwise a single position worth
     * 1.0, mapped on a total of 1.0, so the weights are per unit of the security.
     */
    private List<AssetAllocationItem> determinaMappaturaAAItitolo(Richiesta54 richiesta54, String codiceCompleto) {
    	PtfIsr ptf = new PtfIsr();
    	if (codiceCompleto!=null && !codiceCompleto.equalsIgnoreCase("")) {
    		SaldoSuitability saldo = new SaldoSuitability();
    		saldo.setCodice(codiceCompleto);
    		saldo.setCtv(1.0);
    		ptf.add(saldo);
    	}
        return GestoreAssetAllocationPPE.getInstance().calcolaMappaturaPAA(ptf, 1.0);
    }

    /**
     * Each PortafoglioItem is added as an AssetAllocationItem. A missing model portfolio, or one
     * with no items, yields an empty list.
     */
    private List<AssetAllocationItem> determinaMappaturaAAIptfModelloAC(Richiesta54 richiesta54) {
        List<AssetAllocationItem> listaAAI = new ArrayList<AssetAllocationItem>();
        PortafoglioModelloPPE ptfModello = richiesta54.getPtfModelloMigliorativo();
        if (ptfModello!=null && ptfModello.getAssetAllocationItem()!=null && ptfModello.getAssetAllocationItem().size()>0) {
        	for(PortafoglioItem pi : ptfModello.getAssetAllocationItem()){
        		AssetAllocationItem aai = pi;
        		listaAAI.add(aai);
        	}
        }
        return listaAAI;
    }

    /**
     * The mapping is computed before the checks. The method returns weight times
     * importoInvestibile for the first item whose code matches case-insensitively. It returns 0
     * for an empty code, no match or importoInvestibile of 0 or less.
     */
    private double determinaCtvBisognoInMappaturaPtfSelezionato(Richiesta54 richiesta54, String codiceBisongo) {
        double importoInvestibile = richiesta54.getParametriPicking().getImportoInvestibile();
        AssetAllocation mappaturaInBisogniPtfSelezionato = GestorePortafogliBisogno.getInstance().calcolaMappaturaBisogni(richiesta54.getPtfSelezionato(), importoInvestibile);
        if (codiceBisongo!=null&& !codiceBisongo.equalsIgnoreCase("") && mappaturaInBisogniPtfSelezionato != null && mappaturaInBisogniPtfSelezionato.getAssetAllocationItems().size() > 0 && importoInvestibile > 0) {
            for (eltavan.riskEngine.ppe.model.AssetAllocationItem aai : mappaturaInBisogniPtfSelezionato.getAssetAllocationItems()) {
                if (codiceBisongo.equalsIgnoreCase(aai.getCodice())) {
                    return aai.getPeso() * importoInvestibile;
                }
            }
        }
        return 0.0;
    }

    /**
     * Returns weight times importoInvestibile for the first target item matching the need code
     * case-insensitively. It returns 0 when the code is empty, there is no target, the target has
     * no items or nothing matches.
     */
    private double determinaCtvBisognoInPtfTargetBisogni(Richiesta54 richiesta54, String codiceBisogno) {
        PortafoglioTarget ptfTargetBisogni = richiesta54.getPtfTargetBisogniDeterminato();
        if (codiceBisogno!=null  && !codiceBisogno.equalsIgnoreCase("") && ptfTargetBisogni!=null && ptfTargetBisogni.getAssetAllocationItems()!=null && ptfTargetBisogni.getAssetAllocationItems().size() > 0) {
            for (eltavan.riskEngine.ppe.model.AssetAllocationItem aai : ptfTargetBisogni.getAssetAllocationItems()) {
                if (codiceBisogno.equalsIgnoreCase(aai.getCodice())) {
                    return aai.getPeso() * richiesta54.getParametriPicking().getImportoInvestibile();
                }
            }
        }
        return 0.0;
    }



	@Override
	public String getCodice() {
		return codice;
	}
	
    @Override
    public int getEsito() {
        return esito;
    }

    public void setEsito(int esito) {
        this.esito = esito;
    }
}
