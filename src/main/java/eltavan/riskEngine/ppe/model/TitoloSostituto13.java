/*
 * Decides whether one candidate security may replace a given security and, only if every check
 * passes, computes its adherence and adds it to that security's list of substitutes. The
 * constructor takes the candidate's risk code from its product parameters, and init then fills in
 * the inherited risk figures and compatibility flags. It covers market risk (CVaRp), credit risk
 * as a percentage, complexity class, liquidity bucket, identity, sale state, exclusion
 * constraints, minimum lots, network, GP risk class, blacklist and product type. The helpers and
 * setters only record flags, so they must all run before the final conjunction that reads them.
 */
package eltavan.riskEngine.ppe.model;

import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.ppe.gestori.GestoreProdottiSostitutivi13;
import it.eltavan.ppe.gestori.GestoreTitoli13;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;
import it.eltavan.ppe.gestori.model.GestoreProdottiSostitutiviAbstract;

import java.util.Set;

import org.apache.log4j.Logger;

import eltavan.riskEngine.isr.model.SaldoIsr;
import eltavan.riskEngine.isr.supplier.GestoreIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.rischio.Titolo;
import eltavan.riskEngine.rischio.supplier.GestoreRischio;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriCatalogoSuitabilityI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo13;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.check.impl.CheckComplessita13;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloRischioCreditoSingolo13;
import eltavan.utility.RiskEngineException;

/**
 * The Class TitoloSostituto13.
 */
public class TitoloSostituto13 extends TitoloSostituto {
	
	/** The Constant logger. */
	private static final Logger	LOGGER		= Logger.getLogger(TitoloSostituto13.class);
	
	/**
	 * Key used to read the product type both from the candidate's parameters and from the replaced
	 * security's parameters.
	 */
	private static final String	TIPOTITOLO	= "TipoTitolo";
	
	/** The titolo gpcompatibile. */
	private boolean	titoloGPcompatibile	= true;
	
	/**
	 * Instantiates a new titolo sostituto13.
	 * 
	 * @param richiesta53
	 *            the richiesta53
	 * @param titoloSostituendo
	 *            the titolo sostituendo
	 * @param codiceTitoloSostituto
	 *            the codice titolo sostituto
	 * @param ppTitoloSostituto
	 *            the pp titolo sostituto
	 * @throws RiskEngineException
	 *             the risk engine exception
	 */
	public TitoloSostituto13 ( Richiesta53 richiesta53, TitoloSostituendo titoloSostituendo, String codiceTitoloSostituto, ParametriProdotto ppTitoloSostituto ) throws RiskEngineException {
		super(richiesta53, titoloSostituendo, codiceTitoloSostituto, ppTitoloSostituto);
		// When no product parameters are given, the risk code keeps whatever the superclass
		// constructor set.
		if (ppTitoloSostituto != null) {
			codiceRischioTitoloSostituto = GestoreTitoli13.getInstance().getIsin(ppTitoloSostituto);
		}
	}
	
	/**
	 * Inits the titolo sostituto.
	 * 
	 * @throws RiskEngineException
	 *             the risk engine exception
	 */
	@Override
	public void init () throws RiskEngineException {
		// Calcolo exante
		int i = codiceTitoloSostituto.indexOf(new SaldoSuitability().getSeparatore());
		// The catalogue code is the part of the security code before the separator. The separator
		// must be present, because indexOf returns -1 otherwise and substring then throws
		// StringIndexOutOfBoundsException.
		final String cc = codiceTitoloSostituto.substring(0, i);
		// The same catalogue parameters are used again below for the numeric complexity-class
		// comparison.
		final ParametriCatalogoSuitabilityI ps = GestoreSuitability.getInstance().getParametroCatalogo(cc);
		setComplessitaCommercialeCompatibile(new CheckComplessita13().isComplessitaOK(richiesta53, ps));
		Titolo titolo = GestoreRischio.getInstance().getTitolo(codiceRischioTitoloSostituto);
		titolo.calcolaTutteMisureRischio(richiesta53.getParametriCalcolo());
		if (titolo.getMisure() != null) {
			// Market risk here is the CVaRp measure, and the deviation is an absolute difference:
			// 4.0 against 6.5 gives 2.5. If no measures come back, rischioMercato keeps its
			// inherited value.
			rischioMercato = titolo.getMisure().getCVarp();
			setScostamentoDaRischioMercatoTitoloSostituendo(Math.abs(getRischioMercato() - titoloSostituendo.getRischioMercato()));
		}
		SaldoIsr saldo = new SaldoIsr();
		saldo.setTitoloIsr(GestoreIsr.getInstance().getTitoloIsr(codiceRischioTitoloSostituto));
		// A unit exposure makes the credit measures independent of position size. The percentage
		// below is the measure times 100, so 0.012 becomes 1.2.
		saldo.setValoreEsp(1);
		saldo.calcolaMisureIsr(richiesta53.getParametriCalcolo());
		// Stays false when no ISR measures are returned, and that alone rejects the candidate in
		// the final test.
		boolean inSogliaRischioCreditoSingoloTitolo = false;
		if (saldo.getMisureIsrSaldo() != null) {
			rischioCredito = saldo.getMisureIsrSaldo().getUl1y_perc() * 100;
			setScostamentoDaRischioCreditoTitoloSostituendo(Math.abs(getRischioCredito() - titoloSostituendo.getRischioCredito()));
			// The single-security credit-risk threshold depends on the request, and a value equal
			// to the threshold still passes.
			inSogliaRischioCreditoSingoloTitolo = rischioCredito <= (new ControlloRischioCreditoSingolo13().getSogliaRCFinaleSingoloTitolo(richiesta53));
		}
		
		final ParametriCatalogo13 psSostituendo = ((TitoloSostituendo13) getTitoloSostituendo()).getParametriCatalogo();
		// Stays false when the replaced security has no catalogue parameters, which rejects the
		// candidate.
		boolean classeCommercialeCompatibile = false;
		if (psSostituendo != null) {
			LOGGER.debug("Classe complessita' sotituendo " + codiceTitoloSostituendo + ": " + psSostituendo.getComplessita());
			// A lower or equal complexity number passes: candidate "2" against replaced "3" is
			// true, while "4" against "3" is false. Both values must be integer strings, or
			// parseInt throws NumberFormatException.
			classeCommercialeCompatibile = (Integer.parseInt(ps.getComplessita()) <= Integer.parseInt(psSostituendo.getComplessita()));
		}
		LOGGER.debug("Classe complessita' sostituto " + codiceTitoloSostituto + ": " + ps.getComplessita());
		LOGGER.debug("Rischio mercato sostituendo " + codiceTitoloSostituendo + ": " + titoloSostituendo.getRischioMercato());
		LOGGER.debug("Rischio mercato sostituto " + codiceTitoloSostituto + ": " + rischioMercato);
		LOGGER.debug("Rischio credito sostituendo " + codiceTitoloSostituendo + ": " + titoloSostituendo.getRischioCredito());
		LOGGER.debug("Rischio credito sostituto " + codiceTitoloSostituto + ": " + rischioCredito);
		LOGGER.debug("Priorita' sostituto " + codiceTitoloSostituto + ": " + priorita);
		
		// The replaced security's risk is scaled by a configured coefficient. With a replaced risk
		// of 5.0 and a coefficient of 1.2 the limit is 6.0, so a candidate at 5.8 passes. The flag
		// is only ever set to true here.
		if (getRischioMercato() <= titoloSostituendo.getRischioMercato() * PPEVariablesI.COEFF_RM_PROD_SOST.doubleValue()) {
			rischioMercatoCompatibileConTitoloSotituendo = true;
		}
		if (getRischioCredito() <= titoloSostituendo.getRischioCredito() * PPEVariablesI.COEFF_RC_PROD_SOST.doubleValue()) {
			setRischioCreditoCompatibileConTitoloSotituendo(true);
		}
		
		// The candidate's liquidity bucket is computed from the replaced position's countervalue
		// and delta. A bucket lower than or equal to the replaced one is accepted.
		setBucketControlloLiquidabilita(((GestoreProdottiSostitutivi13) GestoreProdottiSostitutiviAbstract.getInstance()).calcolaBucketControlloLiquidabilita(richiesta53, parametriProdotto, titoloSostituendo.getTitoloInEssereSostitutivi().getCtv(),
				titoloSostituendo.getTitoloInEssereSostitutivi().getCtvDelta(), 0.0));
		if (getBucketControlloLiquidabilita() <= titoloSostituendo.getBucketControlloLiquidabilita()) {
			setBucketControlloLiquidabilitaCompatibileConTitoloSotituendo(true);
		}
		
		// Risk codes are compared ignoring case. If either code is null, the flag keeps its
		// previous value.
		if (codiceRischioTitoloSostituendo != null && codiceRischioTitoloSostituto != null && codiceRischioTitoloSostituendo.equalsIgnoreCase(codiceRischioTitoloSostituto)) {
			titoloSostitutoDiversoDaSostituendo = false;
		}
		// Controllo per verificare se un titolo e' in vendita
		verificaTitoloInVendita(richiesta53, parametriProdotto.getId().getCodiceInterno());
		// Controllo dei vincoli di esclusione inseriti nella richiesta
		verificaTitoloCompatibileConVincoliEsclusioneInRichiesta(richiesta53, codiceTitoloSostituto, parametriProdotto, false);
		// These helpers set inherited flags that the final test reads, so they must run before it.
		determinaCompatibilitaLottiMinimi();
		determinaCompatibilitaRete();
		detGPcomp();
		// Controllo titolo in black list
		setTitoloBlackList(parametriProdotto == null || parametriProdotto.isSelectable("ISBLACKLIST", "1"));
		
		// Product-type compatibility is computed last, from the request's type map.
		setTitoloCompatibilePerTipoProdotto(detCompTp());
		
		LOGGER.debug("isRischioMercatoCompatibileConTitoloSotituendo: " + isRischioMercatoCompatibileConTitoloSotituendo());
		LOGGER.debug("isRischioCreditoCompatibileConTitoloSotituendo: " + isRischioCreditoCompatibileConTitoloSotituendo());
		LOGGER.debug("inSogliaRischioCreditoSingoloTitolo: " + inSogliaRischioCreditoSingoloTitolo);
		LOGGER.debug("isBucketControlloLiquidabilitaCompatibileConTitoloSotituendo: " + isBucketControlloLiquidabilitaCompatibileConTitoloSotituendo());
		LOGGER.debug("isTitoloSostitutoDiversoDaSostituendo: " + isTitoloSostitutoDiversoDaSostituendo());
		LOGGER.debug("isLottiMinimiCompatibiliConTitoloSostituendo: " + isLottiMinimiCompatibiliConTitoloSostituendo());
		LOGGER.debug("isTitoloDaVendereParzialmente: " + isTitoloDaVendereParzialmente());
		LOGGER.debug("isTitoloDaVendereTotalmente: " + isTitoloDaVendereTotalmente());
		LOGGER.debug("isTitoloCompatibileConVincoliEsclusioneInRichiesta: " + isTitoloCompatibileConVincoliEsclusioneInRichiesta());
		LOGGER.debug("isTitoloCompatibilePerRete: " + isTitoloCompatibilePerRete());
		LOGGER.debug("isTitoloInPtfInEssere: " + isTitoloInPtfInEssere());
		LOGGER.debug("isTitoloBlackList: " + isTitoloBlackList());
		LOGGER.debug("isTitoloGPcompatibile: " + isTitoloGPcompatibile());
		LOGGER.debug("isTitoloCompatibilePerTipoProdotto: " + isTitoloCompatibilePerTipoProdotto());
		
		// All sixteen conditions must hold, and a single failure leaves the candidate out of the
		// list.
		if (isComplessitaCommercialeCompatibile() && isRischioMercatoCompatibileConTitoloSotituendo() && isRischioCreditoCompatibileConTitoloSotituendo() && inSogliaRischioCreditoSingoloTitolo
				&& classeCommercialeCompatibile && isBucketControlloLiquidabilitaCompatibileConTitoloSotituendo() && isTitoloSostitutoDiversoDaSostituendo()
				&& isLottiMinimiCompatibiliConTitoloSostituendo() && !isTitoloDaVendereParzialmente() && !isTitoloDaVendereTotalmente() && isTitoloCompatibileConVincoliEsclusioneInRichiesta()
				&& isTitoloCompatibilePerRete() && !isTitoloInPtfInEssere() && !isTitoloBlackList() && isTitoloGPcompatibile() && isTitoloCompatibilePerTipoProdotto()) {
			// Adherence is computed only for accepted candidates. The candidate is then appended
			// without any check for duplicates.
			calcolaAderenza(richiesta53, titoloSostituendo, this);
			titoloSostituendo.getListaTitoliSostituti().add(this);
		}
	}
	
	@Override
	protected void determinaCompatibilitaRete () {
		// The candidate counts as compatible with the network only when product parameters exist
		// for its catalogue code, the bank, the flag "1" and the MiFID service. This method never
		// sets the flag back to false.
		String codiceBanca = richiesta53.getParametriMifid().getCodiceBanca();
		String ms = richiesta53.getParametriMifid().getServizio();
		GestoreProdottiPPEAbstract gp = GestoreProdottiPPEAbstract.getInstance();
		ParametriProdotto ppBrMds = gp.getParametriProdottoPerPerBrGbMds(codiceTitoloSostituto.substring(0, codiceTitoloSostituto.indexOf(new SaldoSuitability().getSeparatore())), codiceBanca, "1", ms);
		if (ppBrMds != null) {
			titoloCompatibilePerRete = true;
		}
	}
	
	/**
	 * Det comp tp.
	 * 
	 * @return true, if successful
	 */
	private boolean detCompTp () {
		// Returns true when the request maps the replaced security's type to a set containing the
		// candidate's type, compared ignoring case. For example, with a map A -> {A, B}, a
		// candidate of type "b" passes. Any missing parameters, type or set gives false.
		ParametriProdotto pp = titoloSostituendo.getParametriProdotto();
		if (pp != null) {
			String tipo = pp.getValore(TIPOTITOLO);
			if (tipo != null) {
				Set<String> values = richiesta53.getMapCompTp().get(tipo);
				if (values != null) {
					for (String value : values) {
						if (value != null && value.equalsIgnoreCase(parametriProdotto.getValore(TIPOTITOLO))) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Det gpcomp.
	 */
	private void detGPcomp () {
		// Only GP candidates are checked. Their market-risk class must be present and not above
		// the client's MiFID risk, so class 4 against client risk 3 fails.
		if ("GP".equalsIgnoreCase(parametriProdotto.getValore(TIPOTITOLO))) {
			String valueRM = parametriProdotto.getValore("CL_RISCHIO_MERCATO");
			String rischio = richiesta53.getParametriMifid().getRischio();
			// Null and empty values are tested first, so parseInt only sees a non-empty class. The
			// client's risk must still parse as an integer.
			if (valueRM == null || "".equalsIgnoreCase(valueRM) || Integer.parseInt(valueRM) > Integer.parseInt(rischio)) {
				setTitoloGPcompatibile(false);
			}
		}
	}
	
	/**
	 * Checks if is titolo gpcompatibile.
	 * 
	 * @return the titoloGPcompatibile
	 */
	public boolean isTitoloGPcompatibile () {
		return titoloGPcompatibile;
	}
	
	/**
	 * Sets the titolo gpcompatibile.
	 * 
	 * @param titoloGPcompatibile
	 *            the titoloGPcompatibile to set
	 */
	public void setTitoloGPcompatibile (boolean titoloGPcompatibile) {
		this.titoloGPcompatibile = titoloGPcompatibile;
	}
}
