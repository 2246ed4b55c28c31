/*
 * Builds, for one security in a portfolio proposal request, the set of flags and amounts that tell
 * the rest of the engine whether the security can be selected, must be kept, is maturing, is
 * booked or fits the rinnovo PO procedure. A constructor takes the request, the TitoloPPE and,
 * when the security is already held, its current balance; it also resolves the security's codes
 * and looks up the matching delta balance. initInfoTitoloPPE must then be called once to fill the
 * flags, and its steps run in a fixed order because later checks read flags set by earlier ones.
 * It reads product parameters, constraints and strategy from the request and also writes back into
 * maps held by the request. Branches on Util.isCliente0, isCliente3, isCliente4 and isCliente6
 * switch how codes, complexity, liquidity and exclusions are resolved.
 */
package eltavan.riskEngine.ppe.model;

import it.eltavan.paaengine.logic.GestoreAssetType;
import it.eltavan.paaengine.logic.GestoreMappatura;
import it.eltavan.paaengine.logic.Util;
import it.eltavan.paaengine.messaggio.AssetAllocationItemType;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.ppe.gestori.factory.InfoCriticheFactory;
import it.eltavan.utility.engines.EngineDateUtils;
import it.eltavan.utility.engines.EngineUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.apache.log4j.Logger;

import eltavan.riskEngine.isr.model.SaldoIsr;
import eltavan.riskEngine.isr.supplier.GestoreIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.configurazione.Parameters;
import eltavan.riskEngine.ppe.supplier.ClientePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestoreProdottiPPE;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.ppe.supplier.GestoreVincoli;
import eltavan.riskEngine.rischio.Titolo;
import eltavan.riskEngine.rischio.supplier.GestoreRischio;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriCatalogoSuitabilityI;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.check.impl.CheckComplessita6;
import eltavan.utility.RiskEngineException;

/**
 * Instances are stored per security code in the request's info map, and initInfoTitoloPPE reads
 * that map back to inherit the maturing flag from an entry already there.
 */
public class InfoTitoloPPE implements Parameters {
	private static final Logger LOGGER = Logger.getLogger(InfoTitoloPPE.class);
	
	protected String codiceTitolo;
	protected String codiceTitoloSenzaRapporto;
	protected String codiceCatalogo;
	/**
	 * Code passed to the strategy-domain checks in initInfoTitoloPPE and
	 * determinaTitoliDaAggiungerePerCriterioLoadNoLoad: under isCliente6 it is the code without
	 * rapporto, otherwise it equals codiceCatalogo.
	 */
	protected String codiceTitoloPerControlliSenzaRapporto;	
	protected String codiceIsin;
	protected String codiceBisogno;
	
	/**
	 * Every flag starts false and is only raised by initInfoTitoloPPE or a setter;
	 * aggiornaInfoTitoloPPEperRinnovoPO can later lower several of them again, so a flag's final
	 * value depends on the whole init sequence.
	 */
	protected boolean titoloInPtfInEssere = false;
	protected boolean titoloInMantengo = false;
	protected boolean titoloInPtfInEssereConCtvDeltaDiversoDaNaN = false;
	protected boolean titoloInPtfInEssereConCtvDeltaMaggioreZero = false;
	protected boolean titoloInMantengoEsattamenteUguale = false;
	protected boolean titoloInPtfInEssereDaVendereTotalmente = false;
	protected boolean titoloIlliquidoMantengo = false;
	protected boolean titoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo = false;
	protected boolean titoloIlliquido = false;
	protected boolean titoloInVincoloMantengo = false;
	protected boolean titoloInVincoloMantengoDiEsclusione = false;	
	protected boolean minVincoloMantengoMaggioreCtvPtfInEssere = false;
	protected boolean maxMaggioreUgualeMinMaggioreZeroInVincoloMantengo = false;
	protected boolean ctvSommaMinoreMinVincoloMantengo = false;
	protected boolean ctvSommaMaggioreMaxVincoloMantengo = false;
	protected boolean titoloInVincoloInRichiesta = false;
	protected boolean titoloInVincoloEsclusioneInRichiesta = false;
	protected boolean titoloInDominioStrategia = false;
	protected boolean titoloGestitoLatoRischio = false;	
	protected boolean titoloFondoInPolizza = false;	
	protected boolean titoloConLottoMinimoInizialeCompatibileConComponenteLiberaPortafoglio = false;
	protected boolean titoloConBancaReteCompatibileConBancaReteInRichiesta = false;	
	protected boolean titoloInCalcoloAderenza = false;
	protected boolean complessitaCommercialeCompatibile = false;
	protected boolean titoloMappatoAssetTypeAltro = false;
	protected boolean titoloMappatoAssetTypeAltroPerVincoloEsclusioneACinRichiesta = false;
	
	/**
	 * Null when the first constructor is used, which makes initInfoTitoloPPE skip the whole
	 * in-portfolio block and treat the security as not held.
	 */
	protected SaldoSuitability saldoTitoloInPtfInEssere;	
	/**
	 * Balance of the same security in the request's ptfInEssereDelta, looked up only by the second
	 * constructor; its ctv is the planned change to the held amount.
	 */
	protected SaldoSuitability saldoTitoloInPtfInEssereDelta;
	
	protected TitoloPPE titoloPPE;
	protected ParametriCatalogoSuitabilityI parametriCatalogo = null;
	protected Richiesta51 richiesta51;
	
	/**
	 * NaN stands for an unknown delta, and ctvSomma stays NaN whenever ctvDelta is NaN, so callers
	 * must test with Double.isNaN rather than compare to zero.
	 */
	protected double ctvDelta = Double.NaN;
	protected double ctvSomma = Double.NaN;
	/**
	 * Percent bounds of a per-security keep constraint after percentualizzaVincoloNew; they stay
	 * NaN unless such a constraint exists, and are reset to NaN for booked securities during the
	 * rinnovo PO update.
	 */
	protected double minVincoloMantengoPerc = Double.NaN;
	protected double maxVincoloMantengoPerc = Double.NaN;
	
	protected boolean versamentiAggiuntiviMulipli = false;
	protected boolean versamentoAggiuntivoUnico = false;
	protected boolean versamentoAggiuntivoUnico2 = false;
	
	/**
	 * The -1.0 defaults are never changed inside this class; only the setters assign real bounds.
	 */
	protected double minVincoloSingoloTitolo = -1.0;
	protected double maxVincoloSingoloTitolo = -1.0;
	
	protected String descrizioneTitolo;
	
	protected double restoPerLottiMinimiPerc;	
	
	protected boolean titoloMoke = false;	
	protected boolean titoloInScadenza = false;
	protected boolean titoloPrenotato = false;	
	protected boolean titoloInDominioPicking = false;
	protected boolean titoloInVincoloRinnovoPOfasePrePicking = false;
	protected boolean titoloInVincoloRinnovoPO = false;
	protected boolean titoloConTipologiaCoerenteConProceduraRinnovoPO = false;
	protected boolean infoAggiornatePerRinnovoPO = false;
	protected boolean titoloInPtfInEssereConLimiteVincoliMaggioreSuSingoloTitolo = false;
	/**
	 * Starts true and is overwritten only under isCliente4 or isCliente3, from the product's
	 * automatic-allocation setting.
	 */
	protected boolean allocabile = true;
	
	protected InfoCritiche infoCritiche = null;
	
	/**
	 * Stays -1 unless a constructor or setter supplies a value; nothing in this class reads it.
	 */
	protected double tempoResiduo = -1d;
	
	/**
	 * Default bounds 0.0 and 1.0 span the whole weight range; only the setters narrow them.
	 */
	protected double minPostFlowChart = 0.0;
	protected double maxPostFlowChart = 1.0;
	
	protected boolean titoloInVincoloCVarConBeneficioDiversificazione = false;
	protected boolean titoloDaEscluderePerCriterioLoadNoLoad = false;
	
	protected boolean titoloInMantengoFuoriSogliaConcentrazione = false;
	
	/**
	 * Leaves codes, request and security null, so a subclass using it must fill the protected
	 * fields itself before initInfoTitoloPPE, which dereferences richiesta51, titoloPPE and
	 * codiceTitolo.
	 */
	protected InfoTitoloPPE() {
	}
	
	/**
	 * For a security not in the current portfolio: no balance is stored, so only the request and
	 * product parameters drive the flags later.
	 */
	public InfoTitoloPPE(Richiesta51 richiesta51, TitoloPPE titoloPPE, double tempoResiduo) {
		this.richiesta51 = richiesta51;
		this.titoloPPE = titoloPPE;
		
		this.codiceTitolo = titoloPPE.getCodice();
		this.codiceTitoloSenzaRapporto = GestoreTitoli.getInstance().getCodiceCompletoMenoCodiceRapporto(this.codiceTitolo);
		// Outside isCliente0 and isCliente6 the catalogue code is just the security code; for
		// those two it comes from GestoreTitoli, which maps the full code to its catalogue entry.
		this.codiceCatalogo = (!Util.isCliente0() && !Util.isCliente6()) ? this.codiceTitolo : GestoreTitoli.getInstance().getCodiceCatalogo(this.codiceTitolo);
		this.codiceTitoloPerControlliSenzaRapporto = Util.isCliente6() ? this.codiceTitoloSenzaRapporto : this.codiceCatalogo;		
		
		this.codiceIsin = GestoreTitoli.getInstance().getIsin(this.codiceTitolo);
		
		this.tempoResiduo = tempoResiduo;
	}
	
	/**
	 * For a held security; saldoTitoloInPtfInEssere must not be null because its catalogue code
	 * and codes are read here.
	 */
	public InfoTitoloPPE(Richiesta51 richiesta51, SaldoSuitability saldoTitoloInPtfInEssere, TitoloPPE titoloPPE, double tempoResiduo) {
		this.saldoTitoloInPtfInEssere = saldoTitoloInPtfInEssere;		
		this.titoloPPE = titoloPPE;
		this.richiesta51 = richiesta51;
		
		this.codiceTitolo = titoloPPE.getCodice();
		this.codiceTitoloSenzaRapporto = GestoreTitoli.getInstance().getCodiceCompletoMenoCodiceRapporto(this.codiceTitolo);
		// Unlike the first constructor, the catalogue code comes from the balance itself, and
		// isCliente4 is also routed this way.
		this.codiceCatalogo = (!Util.isCliente0() && !Util.isCliente6() && !Util.isCliente4()) ? this.codiceTitolo : saldoTitoloInPtfInEssere.getCodiceCatalogo();
		this.codiceTitoloPerControlliSenzaRapporto = Util.isCliente6() ? this.codiceTitoloSenzaRapporto : this.codiceCatalogo;
	
		this.codiceIsin = GestoreTitoli.getInstance().getIsin(this.codiceTitolo);
		
		// The lookup key for the delta balance is the catalogue code outside isCliente0 and
		// isCliente6, otherwise the security code; a key ending in "_PZ" is swapped for the
		// balance's full code so the delta entry matches the held position.
		String codice = (!Util.isCliente0() && !Util.isCliente6()) ? this.codiceCatalogo : codiceTitolo;		
		this.saldoTitoloInPtfInEssereDelta = GestoreTitoli.getInstance().getSaldoInPtf(
				richiesta51.getPtfInEssereDelta(), 
				saldoTitoloInPtfInEssere.getCodice(),
				saldoTitoloInPtfInEssere.getSecondoCodice(),
				codice.endsWith("_PZ") ? saldoTitoloInPtfInEssere.getCodiceCompleto() : codice);
		
		this.tempoResiduo = tempoResiduo;
	}
	
	/**
	 * Fills every flag for this security; call it once after construction, because each step reads
	 * flags from earlier ones, for example isTitoloRinnovoPO needs the risk, banca-rete,
	 * minimum-lot and complexity flags already set, and the final rinnovo PO update overrides the
	 * keep flags.
	 */
	public void initInfoTitoloPPE() throws RiskEngineException {
		String attributoIlliquido = PPEVariablesI.HEADER_ISILLIQUIDO.getValue();
		String valoreIlliquido = PPEVariablesI.VALORE_ISILLIQUIDO.getValue();
		
		String attributoIlliquidoBPI = PPEVariablesI.HEADER_ISILLIQUIDO_BPI.getValue();
		String valoreIlliquidoBPI = PPEVariablesI.VALORE_ISILLIQUIDO_BPI.getValue();
		
		String attributoMantengo = PPEVariablesI.HEADER_ISMANTENGO.getValue();
		String valoreMantengo = PPEVariablesI.VALORE_ISMANTENGO.getValue();
		
		String attributoVersamentiAggiuntivi = PPEVariablesI.HEADER_MODALITA_LOTTO_MINIMO.getValue();
		String valoreVersamentoAggiuntivoMultiplo = PPEVariablesI.VALORE_MODALITA_LOTTO_MINIMO_MULTIPLO.getValue();
		String valoreVersamentoAggiuntivoUnico = PPEVariablesI.VALORE_MODALITA_LOTTO_MINIMO_UNICO.getValue();
		String valoreVersamentoAggiuntivoUnico2 = PPEVariablesI.VALORE_MODALITA_LOTTO_MINIMO_UNICO_2.getValue();
		
		Strategia strategia = richiesta51.getStrategiaEffettiva();
		double ctvMantengo = richiesta51.getCtvMantengo();
				
		// Critical info must exist before the in-portfolio block, where isCliente6 reads
		// isTitoloMantieniDefault from it.
		determinaInfoCritiche();
		determinaCodiceBisogno();
		
		setTitoloGestitoLatoRischio(GestoreTitoli.getInstance().isStrumentoRischio(codiceIsin));
		
		parametriCatalogo = GestoreSuitability.getInstance().getParametroCatalogo(codiceCatalogo);		
				
		// Securities whose code ends with the VALORE_MARCATURA suffix or that are already marked
		// moke skip booking, maturity and complexity checks, so their complexity stays false
		// unless the insurance-fund branch below sets it.
		if(!codiceTitolo.endsWith(PPEVariablesI.VALORE_MARCATURA.getValue()) && !isTitoloMoke()) {		
			boolean isPrenotato = richiesta51.getTitoliPrenotatiMap().containsKey(codiceTitolo);
			setTitoloPrenotato(isPrenotato);		
			if (isPrenotato)
				LOGGER.debug("Titolo prenotato "+"\t"+codiceTitolo);
			
			InfoTitoloPPE infoTitolo = richiesta51.getInfoTitoliMap().get(codiceTitolo);			
			// A security counts as maturing if the request lists it or if an InfoTitoloPPE already
			// stored for the same code says so, which keeps the flag when the object is rebuilt.
			boolean inScadenza = richiesta51.getTitoliInScadenzaMap().containsKey(codiceTitolo) || (infoTitolo != null && infoTitolo.isTitoloInScadenza());
			setTitoloInScadenza(inScadenza);
			if (inScadenza)
				LOGGER.debug("Titolo in scadenza "+"\t"+codiceTitolo);
			
			// Must follow setTitoloInScadenza, because the method returns at once when the flag is
			// false.
			determinaTitoliPrenotatiCompatibiliConTitoloInScadenza();
			
			if(Util.isCliente6()) {
				setComplessitaCommercialeCompatibile(new CheckComplessita6().isComplessitaOK(richiesta51, parametriCatalogo));
			} else {
				setComplessitaCommercialeCompatibile(true);
			}
		}		
		
		setTitoloPPE(titoloPPE);
		
		ParametriProdotto pp;	
		
		// A composite-code balance outside isCliente6 marks an insurance-held fund: description
		// comes from the aggregating entity's parameters and complexity is rechecked on the
		// balance's second code, replacing the value set above.
		if (!Util.isCliente6() && saldoTitoloInPtfInEssere != null && saldoTitoloInPtfInEssere.isSaldoCodiceComposto()) {
			setTitoloFondoInPolizza(true);
			
			pp = titoloPPE.getParametriProdottoEnteAggregante();
			setDescrizioneTitolo(pp.getDescrizione());
									
			setComplessitaCommercialeCompatibile(GestoreTitoli.getInstance().isComplessitaCommercialeCompatibile(richiesta51, saldoTitoloInPtfInEssere.getSecondoCodice()));
		} else {
			pp = titoloPPE.getParametriProdottoTitolo();
			if (pp != null)
				setDescrizioneTitolo(pp.getDescrizione());
		}
		
		if (Util.isCliente4()) {
			setAllocabile(pp.isAllocabileInAutomatico(new Integer(richiesta51.getParametriMifid().getServizio())));
		}
		
		if (Util.isCliente3()) {
			setAllocabile(pp.isAllocabileInAutomatico());
		}		

		determinaTitoloMappatoAssetTypeAltro(pp);
		setTitoloMappatoAssetTypeAltroPerVincoloEsclusioneACinRichiesta(GestoreTitoli.getInstance().isTitoloMappatoPerVincoloEsclusioneACinRichiesta(richiesta51.getVincoli(), pp));
		
		// The illiquid attribute and value read depend on whether the request is a BPI request; a
		// match sets both the illiquid flag and the illiquid-or-keep flag, while the keep
		// attribute alone raises only the latter.
		if(pp != null && richiesta51.isRichiestaBPI() && pp.isSelectable(attributoIlliquidoBPI, valoreIlliquidoBPI)) {
			setTitoloIlliquidoMantengo(true);
			setTitoloIlliquido(true);
		} else if(pp != null && !richiesta51.isRichiestaBPI() && pp.isSelectable(attributoIlliquido, valoreIlliquido)) {
			setTitoloIlliquidoMantengo(true);
			setTitoloIlliquido(true);
		}
		
		if(pp != null && pp.isSelectable(attributoMantengo, valoreMantengo)) 
			setTitoloIlliquidoMantengo(true);
		
		// The minimum-lot mode is exclusive: only the first of multiple, single and single-2 that
		// the product matches is recorded.
		if(pp != null && pp.isSelectable(attributoVersamentiAggiuntivi, valoreVersamentoAggiuntivoMultiplo)) {
			setVersamentiAggiuntiviMulipli(true);
		} else if(pp != null && pp.isSelectable(attributoVersamentiAggiuntivi, valoreVersamentoAggiuntivoUnico)) {
			setVersamentoAggiuntivoUnico(true);
		} else if(pp != null && pp.isSelectable(attributoVersamentiAggiuntivi, valoreVersamentoAggiuntivoUnico2)) {
			setVersamentoAggiuntivoUnico2(true);
		}
		
		// With the pre-check skipped every security passes; otherwise the initial minimum lot must
		// fit in the original investable amount minus the kept amount, e.g. 100000 investable and
		// 30000 kept leave 70000, so a 50000 lot passes and an 80000 lot is logged as not
		// compatible.
		if(PPEVariablesI.SKIP_PRECONTROLLO_LOTTIMINIMI.booleanValue()) {
			setTitoloConLottoMinimoInizialeCompatibileConComponenteLiberaPortafoglio(true);
		} else {
			double importoInvestibilePerVerificaSoglie = richiesta51.getImportoInvestibileOriginale();
			
			if(pp != null && EngineUtils.isLessOrEqual(pp.getLottoMinimoIniziale(), importoInvestibilePerVerificaSoglie - ctvMantengo, 1.0e-8)) {
				setTitoloConLottoMinimoInizialeCompatibileConComponenteLiberaPortafoglio(true);	
			} else {
				LOGGER.debug(this.getCodiceTitolo()+" non compatibile per lotto minimo "+ (pp != null ? String.valueOf(pp.getLottoMinimoIniziale()) : "n.d."));
			}
		}	
			
		// In strategy domain needs all three: the domain check on the control code, compatible
		// complexity, and no asset-class exclusion constraint catching the product, so any earlier
		// step that lowers complexity also removes the security from the domain.
		if (GestoreTitoli.getInstance().isTitoloInDominioStrategia(richiesta51, codiceTitoloPerControlliSenzaRapporto) &&  complessitaCommercialeCompatibile && 
			!isTitoloMappatoAssetTypeAltroPerVincoloEsclusioneACinRichiesta()) {
			setTitoloInDominioStrategia(true);
		}
		
		if (GestoreTitoli.getInstance().isTitoloInVincoloInRichiesta(richiesta51, codiceTitolo)) {
			setTitoloInVincoloInRichiesta(true);
		}
		
		// The exclusion-constraint flag is computed only under isCliente0.
		if (Util.isCliente0() && GestoreTitoli.getInstance().isTitoloInVincoloEsclusioneInRichiesta(richiesta51, codiceTitolo)) {
			setTitoloInVincoloEsclusioneInRichiesta(true);
		}
		
		if (!isTitoloMoke() && GestoreTitoli.getInstance().isTitoloConBancaReteCompatibileConBancaReteInRichiesta(richiesta51.getParametriPicking().getBancaRete(), richiesta51.getParametriMifid().getServizio(), codiceCatalogo)) {
			setTitoloConBancaReteCompatibileConBancaReteInRichiesta(true);
		}
		
		// Emission and maturity strings are read from the product parameters and converted to int
		// dates inside isTitoloRinnovoPO.
		int dataRichiesta = richiesta51.getDataRichiestaFormattata();
		String dataEmissioneString = pp.getValore(PPEVariablesI.HEADER_DATA_EMISSIONE_INT.getValue());
		String dataScadenzaString = pp.getValore(PPEVariablesI.HEADER_DATA_SCADENZA.getValue());
				
		// A security that fits the rinnovo PO procedure is also recorded in the request's map with
		// its emission date, so other code can list all eligible new issues.
		if (isTitoloRinnovoPO(pp, dataEmissioneString, dataScadenzaString, dataRichiesta)) {
			int dataEmissione = GestorePPEUtils.getDataInt(dataEmissioneString);
			setTitoloConTipologiaCoerenteConProceduraRinnovoPO(true);
			richiesta51.getTitoliConTipologiaCoerenteConProceduraRinnovoPOmap().put(this.codiceTitolo, new TitoloConTipologiaCoerenteConProceduraRinnovoPO(this.codiceTitolo, dataEmissione));
		}	
		
		if(saldoTitoloInPtfInEssere != null) {	
			setTitoloInPtfInEssere(true);
			
			String primoCodice = saldoTitoloInPtfInEssere.getCodice();
			String secondoCodice = saldoTitoloInPtfInEssere.getSecondoCodice();
			double ctvInEssere = saldoTitoloInPtfInEssere.getCtv();
			
			// ctvSomma is the planned position after the delta, e.g. 10000 held and a delta of
			// -4000 give 6000; with a NaN delta it stays NaN.
			double ctvSommaN = Double.NaN;
			double ctvDeltaN = saldoTitoloInPtfInEssereDelta.getCtv();
			setCtvDelta(ctvDeltaN);
			
			if(!Double.isNaN(ctvDeltaN) && ctvDeltaN > 0) {
				setTitoloInPtfInEssereConCtvDeltaMaggioreZero(true);
			}
			
			if(!Double.isNaN(ctvDeltaN)) {
				ctvSommaN = ctvInEssere + ctvDeltaN;
			}
			
			setCtvSomma(ctvSommaN);
			
			boolean isMantieniIlliquidi = (strategia.getVincoloMantieniIlliquidi() == 1);
			boolean isMantieniMantengo = (strategia.getVincoloMantengo() == 1);
				
			// Keep through the request's keep list is matched on the balance codes plus the
			// security code, using the full balance code for "_PZ" codes as in the constructor.
			if (GestoreTitoli.getInstance().isTitoloInPtfMantengo(richiesta51, primoCodice, secondoCodice,
					                                              codiceTitolo.endsWith("_PZ") ? saldoTitoloInPtfInEssere.getCodiceCompleto() : codiceTitolo)) {
				setTitoloInMantengo(true);
				setTitoloInPtfInEssereConCtvDeltaDiversoDaNaN(true);
			}
			
			// A delta of exactly zero means the held amount is left unchanged.
			if (saldoTitoloInPtfInEssereDelta.getCtv() == 0) {
				setTitoloInMantengoEsattamenteUguale(true);
			}
						
			// A per-security keep constraint in the request forces keep and constraint flags, then
			// its bounds are turned into fractions of the original investable amount.
			if (GestoreTitoli.getInstance().isTitoloInVincoloMantengoPerSingoloIsinInRichiesta(richiesta51, codiceTitolo)) {
				setTitoloInMantengo(true);
				setTitoloInVincoloMantengo(true);
				
				Vincolo vincoloMantengo = richiesta51.getVincoliMantengoMap().get(codiceTitolo).cloneMe();
						
				if(vincoloMantengo != null) {
					vincoloMantengo.percentualizzaVincoloNew(richiesta51.getImportoInvestibileOriginale());
					double minVincoloPerc = vincoloMantengo.getMin();
					setMinVincoloMantengoPerc(minVincoloPerc);
					double maxVincoloPerc = vincoloMantengo.getMax(); 
					setMaxVincoloMantengoPerc(maxVincoloPerc);
					
					// Bounds of 0 and 0 mean the constraint excludes the security rather than
					// keeping it.
					if (minVincoloPerc == 0.0 && maxVincoloPerc == 0.0) {
						setTitoloInVincoloMantengoDiEsclusione(true);
					}
					
					// When the configuration ignores max for external keep constraints, a zero
					// minimum cancels the keep flag set just above, though the constraint flag
					// stays raised.
					if (PPEVariablesI.IGNORA_MAX_PER_MANTENGO_DA_VINCOLO_ESTERNO.booleanValue() && minVincoloPerc == 0.0) {
						setTitoloInMantengo(false);
					} 				
					
					if (GestoreVincoli.getInstance().isMinVincoloMantengoMaggioreCtvPtfInEssere(richiesta51, saldoTitoloInPtfInEssere, vincoloMantengo)) {
						setMinVincoloMantengoMaggioreCtvPtfInEssere(true);
					}
	
					if (GestoreVincoli.getInstance().isMaxMaggioreUgualeMinMaggioreZeroInVincoloMantengo(richiesta51, saldoTitoloInPtfInEssere, vincoloMantengo)) {
						setMaxMaggioreUgualeMinMaggioreZeroInVincoloMantengo(true);
					}
					
					// The planned position is compared as a fraction of the original investable
					// amount, e.g. 6000 over 100000 is 0.06, which is below a min of 0.1 and
					// raises the below-min flag; a zero amount or NaN sum skips both checks.
					if (!Double.isNaN(ctvSommaN) && richiesta51.getImportoInvestibileOriginale() != 0.0) {
						double ctvSommaPerc = ctvSommaN/richiesta51.getImportoInvestibileOriginale();
						if (ctvSommaPerc < minVincoloPerc) {
							setCtvSommaMinoreMinVincoloMantengo(true);
						}
						
						if (ctvSommaPerc > maxVincoloPerc) {
							setCtvSommaMaggioreMaxVincoloMantengo(true);
						}
					}
				}
				
			}
				
			// Outside isCliente6 an illiquid security with the keep-illiquid strategy, or any
			// client's security carrying the keep attribute with the keep strategy, is forced into
			// keep; the && binds tighter than the final ||, so the keep-attribute case ignores the
			// isCliente6 test.
			if (!Util.isCliente6() && 
				isMantieniIlliquidi && (
				(richiesta51.isRichiestaBPI() && pp.isSelectable(attributoIlliquidoBPI, valoreIlliquidoBPI))   || 
				(!richiesta51.isRichiestaBPI() && pp.isSelectable(attributoIlliquido, valoreIlliquido))	)	||			
				isMantieniMantengo && pp.isSelectable(attributoMantengo, valoreMantengo)) {
				
				setTitoloInMantengo(true);
				setTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo(true);
			
				LOGGER.debug("codiceTitolo: "+titoloPPE.getCodice()+" "+"isMantieniIlliquidi");
			}			
			
			// Under isCliente6 the keep decision comes from critical info instead of the strategy
			// rule above.
			if (Util.isCliente6()) {
				if (infoCritiche != null && infoCritiche.isTitoloMantieniDefault()) {
					setTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo(true);
					setTitoloInMantengo(true);
				}
			}
			
			// A delta equal to minus the held amount, such as 10000 held and -10000 delta, means a
			// full sale; under isCliente6 that cancels any keep set above.
			if (saldoTitoloInPtfInEssere.getCtv() == -saldoTitoloInPtfInEssereDelta.getCtv()) {
				setTitoloInPtfInEssereDaVendereTotalmente(true);
				setTitoloInPtfInEssereConCtvDeltaDiversoDaNaN(true);	
				
				if (Util.isCliente6()) {
					setTitoloInMantengo(false);
				}
			}
		}
		
		// Only kept securities not bound by a per-security keep constraint, and kept either by the
		// strategy rule or with an unchanged amount, enter the adherence calculation.
		if (isTitoloInMantengo() && 
			!isTitoloInVincoloMantengo() && (
			isTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo() || 
			isTitoloInMantengoEsattamenteUguale())) {
			
			setTitoloInCalcoloAderenza(true);
		}
			
		// Securities outside the risk model that are kept or maturing receive the request's moke
		// security measures so they still carry expected loss and CVar.
		if(!isTitoloGestitoLatoRischio() && (isTitoloInMantengo() || isTitoloInScadenza())) {										
			settaMisureTitoloMoke();
		}
		
		if(Util.isCliente6()) {
			determinaEsclusioneTitoloPerCriterioLoadNoLoad();
		}
		
		// Runs last so its resets override the keep and constraint flags computed above.
		aggiornaInfoTitoloPPEperRinnovoPO();
	}

	/**
	 * Marks a not-held fund for exclusion under the load/no-load criteria; before that it may
	 * queue an alternative code for held securities.
	 */
	protected void determinaEsclusioneTitoloPerCriterioLoadNoLoad() {
		determinaTitoliDaAggiungerePerCriterioLoadNoLoad();		
		ParametriProdotto pp = titoloPPE.getParametriProdottoTitolo();	
		
		// Held securities and products without parameters are never excluded here.
		if (isTitoloInPtfInEssere() || pp == null) {
			return;
		}
			
		// Nothing happens unless the product is a fund type and the request has at least one
		// criterion or group.
		if (isFondo() && (!richiesta51.getCriteriEsclusioneLoadNoLoadMap().isEmpty() || !richiesta51.getSetEsclusioneLoadNoLoadGroup().isEmpty())) {
			Iterator<String> iterator = richiesta51.getSetEsclusioneLoadNoLoadGroup().iterator();
		
			// Any non-empty group value matched by the product's LoadNoLoadGroup attribute
			// excludes it at once.
			while (iterator.hasNext()) {
				String value = iterator.next();
				if (!"".equalsIgnoreCase(value) && pp.isSelectable("LoadNoLoadGroup", value)) {
					setTitoloDaEscluderePerCriterioLoadNoLoad(true); 
					return;
				}
			}
			
			// Without a group match the security starts as excluded and is kept only if some
			// non-empty, non-group criterion fails to match the product; with no such criteria it
			// stays excluded.
			setTitoloDaEscluderePerCriterioLoadNoLoad(true);
			Iterator<String> iterator2 = richiesta51.getCriteriEsclusioneLoadNoLoadMap().keySet().iterator();
			
			while (iterator2.hasNext()) {
				String key = iterator2.next();
				String value = richiesta51.getCriteriEsclusioneLoadNoLoadMap().get(key);
				
				if (!"".equalsIgnoreCase(value) && !"LoadNoLoadGroup".equalsIgnoreCase(key) && !pp.isSelectable(key, value)) {
					setTitoloDaEscluderePerCriterioLoadNoLoad(false);
					return;
				}
			}
		}
	}

	/**
	 * Only held securities whose code ends in "TIG1" and that are funds outside the strategy
	 * domain add a sibling code to the request's load/no-load list.
	 */
	protected void determinaTitoliDaAggiungerePerCriterioLoadNoLoad() {
		if (!(codiceTitolo.endsWith("TIG1") && isTitoloInPtfInEssere())) {
			return;
		}
	
		if (this.isFondo() && !GestoreTitoli.getInstance().isTitoloInDominioStrategia(richiesta51, codiceTitoloPerControlliSenzaRapporto)) {
			// same code with the trailing "1" replaced by "0"
			String codiceTitoloDaAggiungere = codiceTitolo.substring(0, codiceTitolo.length()-1)+"0";
			richiesta51.getTitoliDaAggiungerePerCriterioLoadNoLoad().add(codiceTitoloDaAggiungere);	
		}
	}
	
	/**
	 * Checks are ordered cheap first: maturing, booked, marked or moke securities are rejected
	 * before any date parsing.
	 */
	private boolean isTitoloRinnovoPO(ParametriProdotto pp, String dataEmissioneStr, String dataScadenzaStr, int dataRichiesta) {				
		if (isTitoloInScadenza()) {
			return false;
		}
		
		if (isTitoloPrenotato()) {
			return false;
		}
		
		if (codiceTitolo.endsWith(PPEVariablesI.VALORE_MARCATURA.getValue())) { 
			return false;
		}		
		
		if (isTitoloMoke()) {
			return false;
		}						
			
		int dataEmissione = GestorePPEUtils.getDataInt(dataEmissioneStr);
		int dataScadenza = GestorePPEUtils.getDataInt(dataScadenzaStr);
		int maxDataEmissione = EngineDateUtils.aggiungiGiorni(dataRichiesta, GestoreSuitability.getInstance().getPeriodoMassimoEmissione());
		
		// The emission date must fall after the request date, before maturity and no later than
		// the request date plus the maximum emission period in days; otherwise the security is
		// rejected.
		if (dataEmissione >= dataScadenza || dataEmissione <= dataRichiesta || dataEmissione > maxDataEmissione) {
			return false;
		}		
				
		// These four checks read flags that initInfoTitoloPPE sets before calling this method, so
		// it must not be called earlier.
		if (!isTitoloGestitoLatoRischio()) {
			return false;
		}
	
		if (!isTitoloConBancaReteCompatibileConBancaReteInRichiesta()) {
			return false;
		}
	
		if (!isTitoloConLottoMinimoInizialeCompatibileConComponenteLiberaPortafoglio()) {
			return false;
		}
				
		if (!isTitoloConComplessitaCommercialeCompatibile()) {
			return false;
		}
			
		// The product must match at least one of two macro-grouping values or one of two
		// detail-grouping values for rinnovo PO.
		if (!pp.isSelectable(PPEVariablesI.HEADER_MACRORAGGRUPPAMENTO.getValue(), PPEVariablesI.VALORE_MACRORAGGRUPPAMENTO_RINNOVO_PO.getValue()) && 
			!pp.isSelectable(PPEVariablesI.HEADER_MACRORAGGRUPPAMENTO.getValue(), PPEVariablesI.VALORE_MACRORAGGRUPPAMENTO_RINNOVO_PO_2.getValue()) &&  
			!pp.isSelectable(PPEVariablesI.HEADER_DETTAGLIO_RAGGRUPPAMENTO.getValue(), PPEVariablesI.VALORE_DETTAGLIO_RAGGRUPPAMENTO_RINNOVO_PO.getValue()) &&
			!pp.isSelectable(PPEVariablesI.HEADER_DETTAGLIO_RAGGRUPPAMENTO.getValue(), PPEVariablesI.VALORE_DETTAGLIO_RAGGRUPPAMENTO_RINNOVO_PO_2.getValue())) {
			return false;		
		}
		
		return true;
	}
	
	/**
	 * True only for the five product types listed, compared case-insensitively; a missing product
	 * parameter counts as not a fund.
	 */
	private boolean isFondo() {
		ParametriProdotto pp = titoloPPE.getParametriProdottoTitolo();

		if(pp == null) {
			return false;
		}
		
		if(!"FON".equalsIgnoreCase(pp.getTipoProdotto()) 
				&& !"FONC".equalsIgnoreCase(pp.getTipoProdotto()) 
				&& !"HF".equalsIgnoreCase(pp.getTipoProdotto())
				&& !"ETF".equalsIgnoreCase(pp.getTipoProdotto())
				&& !"ETC".equalsIgnoreCase(pp.getTipoProdotto())) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Runs only when the request asks for the info map to be refreshed: maturing securities keep a
	 * keep flag only if their post-compensation picking amount is above zero and lose every other
	 * keep and constraint flag, while booked securities lose their constraint flags and bounds.
	 */
	protected void aggiornaInfoTitoloPPEperRinnovoPO() {
		if(richiesta51.isMappaInfoTitoloPPEdaAggiornare()) {
			if (isTitoloInScadenza()) {
				setTitoloInMantengo(GestoreTitoli.getInstance().determinaCtvTitoloInPtfPickingPostCompensazioneSuitabilityBasedRinnovoPO(richiesta51, this.titoloPPE.getCodice()) > 0.0);	
				setTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo(false);
				setTitoloInVincoloMantengo(false);
				setTitoloInMantengoEsattamenteUguale(false);
				setTitoloIlliquidoMantengo(false);
				setTitoloInCalcoloAderenza(false);
				setMinVincoloMantengoMaggioreCtvPtfInEssere(false);
				setMaxMaggioreUgualeMinMaggioreZeroInVincoloMantengo(false);
				setCtvSommaMinoreMinVincoloMantengo(false);
				setCtvSommaMaggioreMaxVincoloMantengo(false);
			} else if (isTitoloPrenotato()) {
				setTitoloInVincoloMantengo(false);
				setTitoloInVincoloInRichiesta(false);
				setMinVincoloMantengoMaggioreCtvPtfInEssere(false);
				setMaxMaggioreUgualeMinMaggioreZeroInVincoloMantengo(false);
				setCtvSommaMinoreMinVincoloMantengo(false);
				setCtvSommaMaggioreMaxVincoloMantengo(false);
				setMinVincoloMantengoPerc(Double.NaN);
				setMaxVincoloMantengoPerc(Double.NaN);
				setTitoloInVincoloMantengoDiEsclusione(false);
			}			
		}
	}
		
	/**
	 * Need code is read only under isCliente6 and stays null when the catalogue has no parameters
	 * for the code.
	 */
	private void determinaCodiceBisogno() {
		if (Util.isCliente6()) {	
			ParametriProdotto pp = GestoreProdottiPPE.getInstance().getParametriProdotto(codiceCatalogo);
			if (pp != null) {
				codiceBisogno = pp.getCodiceBisogno();
			}
		}
	}
	
	/**
	 * Critical info is built only under isCliente6 and from catalogue parameters, so it stays null
	 * for other clients or unknown codes.
	 */
	private void determinaInfoCritiche() {
		if (Util.isCliente6()) {	
			ParametriProdotto pp = GestoreProdottiPPE.getInstance().getParametriProdotto(codiceCatalogo);
			if (pp != null) {
				infoCritiche = InfoCriticheFactory.getInstance().getInfoCritichePPE(richiesta51, pp, saldoTitoloInPtfInEssere);
			}			
		}
	}
			
	/**
	 * For a maturing security, collects the booked securities whose emission date, less the
	 * rinnovo settlement days, is on or after its maturity date, and stores that list on the
	 * maturing entry in the request.
	 */
	protected void determinaTitoliPrenotatiCompatibiliConTitoloInScadenza() { 
		if (!isTitoloInScadenza()) {
			return;
		}
		
		String codiceTitoloP = titoloPPE.getCodice(); 
		TitoloInScadenza titoloInScadenzaP = richiesta51.getTitoliInScadenzaMap().get(codiceTitoloP);
		
		Collection<TitoloPrenotato> titoliPrenotati = richiesta51.getTitoliPrenotatiMap().values();
		
		if (titoloInScadenzaP == null || titoliPrenotati == null) {
			return;
		}
		
		ArrayList<String> listaTitoliPrenotati = new ArrayList<String>();
								
		Iterator<TitoloPrenotato> titoliPrenotatiIterator = titoliPrenotati.iterator();
		while (titoliPrenotatiIterator.hasNext()) {
			TitoloPrenotato titoloPrenotatoP = titoliPrenotatiIterator.next();
			
			if (titoloPrenotatoP.getDataEmissione() - GestoreSuitability.getInstance().getGiorniRegolamentoRinnovo() >= titoloInScadenzaP.getDataScadenza()) {			
				listaTitoliPrenotati.add(titoloPrenotatoP.getCodiceTitolo());
			}
		}
						
		// An empty list leaves the maturing entry untouched, so no previous list is cleared.
		if (!listaTitoliPrenotati.isEmpty()) {
			titoloInScadenzaP.setListaTitoliPrenotatiCompatibili(listaTitoliPrenotati);
			richiesta51.getTitoliInScadenzaMap().put(codiceTitoloP, titoloInScadenzaP);
		}
	}
	
	/**
	 * Sums the weights of the mapped asset allocation items that belong to the other asset type; a
	 * missing mapping or item list counts as weight 1.
	 */
	private void determinaTitoloMappatoAssetTypeAltro(ParametriProdotto pp) {
		if (pp != null) {
			double pesoAssetTypeAltro = 0.0;
			
			it.eltavan.paaengine.model.impl.AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(GestoreTitoli.getInstance().getCodiceMappatura(pp.getChiavePerMappatura()), false);
			
			if (aa == null) {
				setTitoloMappatoAssetTypeAltro(true);
				pesoAssetTypeAltro = 1;
			} else {
				List<AssetAllocationItemType> assetAllocationItemList = aa.getAssetAllocationItemList();
				
				if (assetAllocationItemList != null) {
					ListIterator<AssetAllocationItemType>assetAllocationItemListIterator = assetAllocationItemList.listIterator();
					
					while (assetAllocationItemListIterator.hasNext()) {
						AssetAllocationItemType assetAllocationItem = assetAllocationItemListIterator.next();
						String codiceAAItitolo = assetAllocationItem.getCodice();
						double pesoAAItitolo = assetAllocationItem.getPeso();
						
						if (GestoreAssetType.getInstance().getAssetTypeAltro(codiceAAItitolo) != null) {
							pesoAssetTypeAltro += pesoAAItitolo;						
						}
					}
				} else {
					pesoAssetTypeAltro = 1;
				}
			}
		
			// With a threshold below 1 the flag rises when the weight exceeds it, e.g. 0.3 plus
			// 0.25 gives 0.55 above a 0.5 threshold; with a threshold of exactly 1 only a full
			// weight of 1 sets it.
			if ((PPEVariablesI.SOGLIA_PERCENTUALE_PESO_ASSET_TYPE_ALTRO.doubleValue() < 1 && pesoAssetTypeAltro > PPEVariablesI.SOGLIA_PERCENTUALE_PESO_ASSET_TYPE_ALTRO.doubleValue()) ||
				PPEVariablesI.SOGLIA_PERCENTUALE_PESO_ASSET_TYPE_ALTRO.doubleValue() == 1 && pesoAssetTypeAltro == PPEVariablesI.SOGLIA_PERCENTUALE_PESO_ASSET_TYPE_ALTRO.doubleValue()) {
				setTitoloMappatoAssetTypeAltro(true);
			}
		}
	}

	/**
	 * Gives this security the request's moke code and the measures computed for it: an ISR balance
	 * with exposure 1.0 yields the expected loss, and the risk security's CVarp is divided by 100,
	 * so 5.2 becomes 0.052.
	 */
	protected void settaMisureTitoloMoke() {
		titoloPPE.setTitoloMoke(richiesta51.getTitoloMoke());
		SaldoIsr saldoIsr = new SaldoIsr();
		saldoIsr.setValoreEsp(1.0);
		saldoIsr.setTitoloIsr(GestoreIsr.getInstance().getTitoloIsr(richiesta51.getTitoloMoke()));
				
		saldoIsr.calcolaMisureIsr(richiesta51.getParametriCalcolo());
		
		// Expected loss is assigned only when ISR measures were produced, and CVar only when the
		// risk manager knows the moke code; otherwise the previous values remain.
		if (saldoIsr.getMisureIsrSaldo() != null) {
			titoloPPE.setExpectedLoss(ClientePPEUtils.getExpectedLoss(saldoIsr));
		}
		
		Titolo titolo = GestoreRischio.getInstance().getTitolo(richiesta51.getTitoloMoke());
		if (titolo != null) {
			titolo.calcolaMisureRischio(GestoreRischio.getInstance().getParametriCalcoloDefault());		
			titoloPPE.setCVar(titolo.getMisure().getCVarp()/100.0);
		}
	}
	
	public void setTitoloInMantengo(boolean titoloInMantengo) {
		this.titoloInMantengo = titoloInMantengo;
	}

	public boolean isTitoloInMantengo() {
		return titoloInMantengo;
	}

	public void setTitoloInPtfInEssereConCtvDeltaDiversoDaNaN(boolean titoloInPtfInEssereConCtvDeltaDiversoDaNaN) {
		this.titoloInPtfInEssereConCtvDeltaDiversoDaNaN = titoloInPtfInEssereConCtvDeltaDiversoDaNaN;
	}

	public boolean isTitoloInPtfInEssereConCtvDeltaDiversoDaNaN() {
		return titoloInPtfInEssereConCtvDeltaDiversoDaNaN;
	}
	
	/**
	 * Also true for securities not in the portfolio, since the underlying flag is raised only for
	 * kept or fully sold held positions.
	 */
	public boolean isTitoloInPtfInEssereConCtvDeltaNaN() {
		return !isTitoloInPtfInEssereConCtvDeltaDiversoDaNaN();
	}

	public void setTitoloInPtfInEssereDaVendereTotalmente(boolean titoloInPtfInEssereDaVendereTotalmente) {
		this.titoloInPtfInEssereDaVendereTotalmente = titoloInPtfInEssereDaVendereTotalmente;
	}

	public boolean isTitoloInPtfInEssereDaVendereTotalmente() {
		return titoloInPtfInEssereDaVendereTotalmente;
	}

	public void setTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo(boolean titoloIlliquidoConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo) {
		this.titoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo = titoloIlliquidoConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo;
	}

	public boolean isTitoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo() {
		return titoloIlliquidoInPtfInEssereConStrategiaMantieniIlliquidiOmantengoConStrategiaMantengo;
	}

	public void setTitoloInVincoloMantengo(boolean titoloInVincoloMantengo) {
		this.titoloInVincoloMantengo = titoloInVincoloMantengo;
	}

	public boolean isTitoloInVincoloMantengo() {
		return titoloInVincoloMantengo;
	}

	public void setTitoloInDominioStrategia(boolean titoloInDominioStrategia) {
		this.titoloInDominioStrategia = titoloInDominioStrategia;
	}

	public boolean isTitoloInDominioStrategia() {
		return titoloInDominioStrategia;
	}

	public void setTitoloGestitoLatoRischio(boolean titoloGestitoLatoRischio) {
		this.titoloGestitoLatoRischio = titoloGestitoLatoRischio;
	}

	public boolean isTitoloGestitoLatoRischio() {
		return titoloGestitoLatoRischio;
	}
	
	/**
	 * Plain negation of the risk flag, read by the moke-measures and rinnovo PO checks through the
	 * positive form.
	 */
	public boolean isTitoloNonGestitoLatoRischio() {
		return !isTitoloGestitoLatoRischio();
	}

	public void setTitoloFondoInPolizza(boolean titoloFondoInPolizza) {
		this.titoloFondoInPolizza = titoloFondoInPolizza;
	}

	public boolean isTitoloFondoInPolizza() {
		return titoloFondoInPolizza;
	}

	public void setSaldoTitoloInPtfInEssere(SaldoSuitability saldoTitoloInPtfInEssere) {
		this.saldoTitoloInPtfInEssere = saldoTitoloInPtfInEssere;
	}

	public SaldoSuitability getSaldoTitoloInPtfInEssere() {
		return saldoTitoloInPtfInEssere;
	}

	public void setTitoloPPE(TitoloPPE titoloPPE) {
		this.titoloPPE = titoloPPE;
	}

	public TitoloPPE getTitoloPPE() {
		return titoloPPE;
	}

	public void setTitoloInPtfInEssere(boolean titoloInPtfInEssere) {
		this.titoloInPtfInEssere = titoloInPtfInEssere;
	}

	public boolean isTitoloInPtfInEssere() {
		return titoloInPtfInEssere;
	}	

	public void setTitoloConLottoMinimoInizialeCompatibileConComponenteLiberaPortafoglio(boolean titoloConLottoMinimoInizialeCompatibileConComponenteLiberaPortafoglio) {
		this.titoloConLottoMinimoInizialeCompatibileConComponenteLiberaPortafoglio = titoloConLottoMinimoInizialeCompatibileConComponenteLiberaPortafoglio;
	}

	public boolean isTitoloConLottoMinimoInizialeCompatibileConComponenteLiberaPortafoglio() {
		return titoloConLottoMinimoInizialeCompatibileConComponenteLiberaPortafoglio;
	}
	
	public void setTitoloConBancaReteCompatibileConBancaReteInRichiesta(boolean titoloConBancaReteCompatibileConBancaReteInRichiesta) {
		this.titoloConBancaReteCompatibileConBancaReteInRichiesta = titoloConBancaReteCompatibileConBancaReteInRichiesta;
	}

	public boolean isTitoloConBancaReteCompatibileConBancaReteInRichiesta() {
		return titoloConBancaReteCompatibileConBancaReteInRichiesta;
	}

	public void setTitoloInMantengoEsattamenteUguale(boolean titoloInMantengoEsattamenteUguale) {
		this.titoloInMantengoEsattamenteUguale = titoloInMantengoEsattamenteUguale;
	}

	public boolean isTitoloInMantengoEsattamenteUguale() {
		return titoloInMantengoEsattamenteUguale;
	}

	public void setTitoloInVincoloInRichiesta(boolean titoloInVincoloInRichiesta) {
		this.titoloInVincoloInRichiesta = titoloInVincoloInRichiesta;
	}

	public boolean isTitoloInVincoloInRichiesta() {
		return titoloInVincoloInRichiesta;
	}

	public void setTitoloInVincoloEsclusioneInRichiesta(boolean titoloInVincoloEsclusioneInRichiesta) {
		this.titoloInVincoloEsclusioneInRichiesta = titoloInVincoloEsclusioneInRichiesta;
	}

	public boolean isTitoloInVincoloEsclusioneInRichiesta() {
		return titoloInVincoloEsclusioneInRichiesta;
	}

	public void setComplessitaCommercialeCompatibile(boolean complessitaCommercialeCompatibile) {
		this.complessitaCommercialeCompatibile = complessitaCommercialeCompatibile;
	}

	public boolean isTitoloConComplessitaCommercialeCompatibile() {
		return complessitaCommercialeCompatibile;
	}

	public void setTitoloIlliquidoMantengo(boolean titoloIlliquidoMantengo) {
		this.titoloIlliquidoMantengo = titoloIlliquidoMantengo;
	}

	public boolean isTitoloIlliquidoMantengo() {
		return titoloIlliquidoMantengo;
	}

	public void setTitoloInCalcoloAderenza(boolean titoloInCalcoloAderenza) {
		this.titoloInCalcoloAderenza = titoloInCalcoloAderenza;
	}

	public boolean isTitoloInCalcoloAderenza() {
		return titoloInCalcoloAderenza;
	}

	public void setTitoloInPtfInEssereConCtvDeltaMaggioreZero(boolean titoloInPtfInEssereConCtvDeltaMaggioreZero) {
		this.titoloInPtfInEssereConCtvDeltaMaggioreZero = titoloInPtfInEssereConCtvDeltaMaggioreZero;
	}

	public boolean isTitoloInPtfInEssereConCtvDeltaMaggioreZero() {
		return titoloInPtfInEssereConCtvDeltaMaggioreZero;
	}

	public void setMinVincoloMantengoMaggioreCtvPtfInEssere(boolean minVincoloMantengoMaggioreCtvPtfInEssere) {
		this.minVincoloMantengoMaggioreCtvPtfInEssere = minVincoloMantengoMaggioreCtvPtfInEssere;
	}

	public boolean isMinVincoloMantengoMaggioreCtvPtfInEssere() {
		return minVincoloMantengoMaggioreCtvPtfInEssere;
	}

	public void setMaxMaggioreUgualeMinMaggioreZeroInVincoloMantengo(boolean maxMaggioreUgualeMinMaggioreZeroInVincoloMantengo) {
		this.maxMaggioreUgualeMinMaggioreZeroInVincoloMantengo = maxMaggioreUgualeMinMaggioreZeroInVincoloMantengo;
	}

	public boolean isMaxMaggioreUgualeMinMaggioreZeroInVincoloMantengo() {
		return maxMaggioreUgualeMinMaggioreZeroInVincoloMantengo;
	}

	public void setCtvSommaMinoreMinVincoloMantengo(boolean ctvSommaMinoreMinVincoloMantengo) {
		this.ctvSommaMinoreMinVincoloMantengo = ctvSommaMinoreMinVincoloMantengo;
	}

	public boolean isCtvSommaMinoreMinVincoloMantengo() {
		return ctvSommaMinoreMinVincoloMantengo;
	}

	public void setCtvSommaMaggioreMaxVincoloMantengo(boolean ctvSommaMaggioreMaxVincoloMantengo) {
		this.ctvSommaMaggioreMaxVincoloMantengo = ctvSommaMaggioreMaxVincoloMantengo;
	}

	public boolean isCtvSommaMaggioreMaxVincoloMantengo() {
		return ctvSommaMaggioreMaxVincoloMantengo;
	}
	
	public void setCtvDelta(double ctvDelta) {
		this.ctvDelta = ctvDelta;
	}

	public double getCtvDelta() {
		return ctvDelta;
	}

	public void setCtvSomma(double ctvSomma) {
		this.ctvSomma = ctvSomma;
	}

	public double getCtvSomma() {
		return ctvSomma;
	}

	public void setMinVincoloMantengoPerc(double minVincoloMantengoPerc) {
		this.minVincoloMantengoPerc = minVincoloMantengoPerc;
	}

	public double getMinVincoloMantengoPerc() {
		return minVincoloMantengoPerc;
	}

	public void setMaxVincoloMantengoPerc(double maxVincoloMantengoPerc) {
		this.maxVincoloMantengoPerc = maxVincoloMantengoPerc;
	}

	public double getMaxVincoloMantengoPerc() {
		return maxVincoloMantengoPerc;
	}

	public void setDescrizioneTitolo(String descrizioneTitolo) {
		this.descrizioneTitolo = descrizioneTitolo;
	}

	public String getDescrizioneTitolo() {
		return descrizioneTitolo;
	}

	public void setTitoloInVincoloMantengoDiEsclusione(boolean titoloInVincoloMantengoDiEsclusione) {
		this.titoloInVincoloMantengoDiEsclusione = titoloInVincoloMantengoDiEsclusione;
	}

	public boolean isTitoloInVincoloMantengoDiEsclusione() {
		return titoloInVincoloMantengoDiEsclusione;
	}

	public void setTitoloMappatoAssetTypeAltro(boolean titoloMappatoAssetTypeAltro) {
		this.titoloMappatoAssetTypeAltro = titoloMappatoAssetTypeAltro;
	}

	public boolean isTitoloMappatoAssetTypeAltro() {
		return titoloMappatoAssetTypeAltro;
	}

	public void setTitoloMappatoAssetTypeAltroPerVincoloEsclusioneACinRichiesta(boolean titoloMappatoAssetTypeAltroPerVincoloEsclusioneACinRichiesta) {
		this.titoloMappatoAssetTypeAltroPerVincoloEsclusioneACinRichiesta = titoloMappatoAssetTypeAltroPerVincoloEsclusioneACinRichiesta;
	}

	public boolean isTitoloMappatoAssetTypeAltroPerVincoloEsclusioneACinRichiesta() {
		return titoloMappatoAssetTypeAltroPerVincoloEsclusioneACinRichiesta;
	}

	public void setTitoloIlliquido(boolean titoloIlliquido) {
		this.titoloIlliquido = titoloIlliquido;
	}

	public boolean isTitoloIlliquido() {
		return titoloIlliquido;
	}

	public void setMinVincoloSingoloTitolo(double minVincoloSingoloTitolo) {
		this.minVincoloSingoloTitolo = minVincoloSingoloTitolo;
	}

	public double getMinVincoloSingoloTitolo() {
		return minVincoloSingoloTitolo;
	}

	public void setMaxVincoloSingoloTitolo(double maxVincoloSingoloTitolo) {
		this.maxVincoloSingoloTitolo = maxVincoloSingoloTitolo;
	}

	public double getMaxVincoloSingoloTitolo() {
		return maxVincoloSingoloTitolo;
	}

	public void setRestoPerLottiMinimiPerc(double restoPerLottiMinimiPerc) {
		this.restoPerLottiMinimiPerc = restoPerLottiMinimiPerc;
	}

	public double getRestoPerLottiMinimiPerc() {
		return restoPerLottiMinimiPerc;
	}

	public void setVersamentiAggiuntiviMulipli(boolean versamentiAggiuntiviMulipli) {
		this.versamentiAggiuntiviMulipli = versamentiAggiuntiviMulipli;
	}

	public boolean isVersamentiAggiuntiviMulipli() {
		return versamentiAggiuntiviMulipli;
	}

	public void setVersamentoAggiuntivoUnico(boolean versamentoAggiuntivoUnico) {
		this.versamentoAggiuntivoUnico = versamentoAggiuntivoUnico;
	}

	public boolean isVersamentoAggiuntivoUnico() {
		return versamentoAggiuntivoUnico;
	}

	public void setVersamentoAggiuntivoUnico2(boolean versamentoAggiuntivoUnico2) {
		this.versamentoAggiuntivoUnico2 = versamentoAggiuntivoUnico2;
	}

	public boolean isVersamentoAggiuntivoUnico2() {
		return versamentoAggiuntivoUnico2;
	}

	public void setTitoloMoke(boolean titoloMoke) {
		this.titoloMoke = titoloMoke;
	}

	public boolean isTitoloMoke() {
		return titoloMoke;
	}

	public void setTitoloInScadenza(boolean titoloInScadenza) {
		this.titoloInScadenza = titoloInScadenza;
	}

	public boolean isTitoloInScadenza() {
		return titoloInScadenza;
	}

	public void setTitoloPrenotato(boolean titoloPrenotato) {
		this.titoloPrenotato = titoloPrenotato;
	}

	public boolean isTitoloPrenotato() {
		return titoloPrenotato;
	}

	public void setTitoloInDominioPicking(boolean titoloInDominioPicking) {
		this.titoloInDominioPicking = titoloInDominioPicking;
	}

	public boolean isTitoloInDominioPicking() {
		return titoloInDominioPicking;
	}

	public void setTitoloInVincoloRinnovoPO(boolean titoloInVincoloRinnovoPO) {
		this.titoloInVincoloRinnovoPO = titoloInVincoloRinnovoPO;
	}

	public boolean isTitoloInVincoloRinnovoPO() {
		return titoloInVincoloRinnovoPO;
	}

	public void setTitoloConTipologiaCoerenteConProceduraRinnovoPO(boolean titoloConTipologiaCoerenteConProceduraRinnovoPO) {
		this.titoloConTipologiaCoerenteConProceduraRinnovoPO = titoloConTipologiaCoerenteConProceduraRinnovoPO;
	}

	public boolean isTitoloConTipologiaCoerenteConProceduraRinnovoPO() {
		return titoloConTipologiaCoerenteConProceduraRinnovoPO;
	}

	public void setInfoAggiornatePerRinnovoPO(boolean infoAggiornatePerRinnovoPO) {
		this.infoAggiornatePerRinnovoPO = infoAggiornatePerRinnovoPO;
	}

	public boolean isInfoAggiornatePerRinnovoPO() {
		return infoAggiornatePerRinnovoPO;
	}

	public void setTitoloInVincoloRinnovoPOfasePrePicking(boolean titoloInVincoloRinnovoPOfasePrePicking) {
		this.titoloInVincoloRinnovoPOfasePrePicking = titoloInVincoloRinnovoPOfasePrePicking;
	}

	public boolean isTitoloInVincoloRinnovoPOfasePrePicking() {
		return titoloInVincoloRinnovoPOfasePrePicking;
	}

	public void setTitoloInPtfInEssereConLimiteVincoliMaggioreSuSingoloTitolo(boolean titoloInPtfInEssereConLimiteVincoliMaggioreSuSingoloTitolo) {
		this.titoloInPtfInEssereConLimiteVincoliMaggioreSuSingoloTitolo = titoloInPtfInEssereConLimiteVincoliMaggioreSuSingoloTitolo;
	}

	public boolean isTitoloInPtfInEssereConLimiteVincoliMaggioreSuSingoloTitolo() {
		return titoloInPtfInEssereConLimiteVincoliMaggioreSuSingoloTitolo;
	}

	public void setAllocabile(boolean allocabile) {
		this.allocabile = allocabile;
	}
	
	public boolean isAllocabile() {
		return allocabile;
	}
	
	public void setInfoCritiche(InfoCritiche infoCritiche) {
		this.infoCritiche = infoCritiche;
	}

	public InfoCritiche getInfoCritiche() {
		return infoCritiche;
	}

	public void setCodiceTitolo(String codiceTitolo) {
		this.codiceTitolo = codiceTitolo;
	}

	public String getCodiceTitolo() {
		return codiceTitolo;
	}

	public void setCodiceTitoloSenzaRapporto(String codiceTitoloSenzaRapporto) {
		this.codiceTitoloSenzaRapporto = codiceTitoloSenzaRapporto;
	}

	public String getCodiceTitoloSenzaRapporto() {
		return codiceTitoloSenzaRapporto;
	}

	public void setCodiceCatalogo(String codiceCatalogo) {
		this.codiceCatalogo = codiceCatalogo;
	}

	public String getCodiceCatalogo() {
		return codiceCatalogo;
	}
	
	public void setCodiceTitoloPerControlliSenzaRapporto(String codiceTitoloPerControlliSenzaRapporto) {
		this.codiceTitoloPerControlliSenzaRapporto = codiceTitoloPerControlliSenzaRapporto;
	}

	public String getCodiceTitoloPerControlliSenzaRapporto() {
		return codiceTitoloPerControlliSenzaRapporto;
	}

	public void setCodiceIsin(String codiceIsin) {
		this.codiceIsin = codiceIsin;
	}

	public String getCodiceIsin() {
		return codiceIsin;
	}

	public void setCodiceBisogno(String codiceBisogno) {
		this.codiceBisogno = codiceBisogno;
	}

	public String getCodiceBisogno() {
		return codiceBisogno;
	}

	public void setTempoResiduo(double tempoResiduo) {
		this.tempoResiduo = tempoResiduo;
	}

	public double getTempoResiduo() {
		return tempoResiduo;
	}

	public void setMinPostFlowChart(double minPostFlowChart) {
		this.minPostFlowChart = minPostFlowChart;
	}

	public double getMinPostFlowChart() {
		return minPostFlowChart;
	}

	public void setMaxPostFlowChart(double maxPostFlowChart) {
		this.maxPostFlowChart = maxPostFlowChart;
	}

	public double getMaxPostFlowChart() {
		return maxPostFlowChart;
	}

	public void setSaldoTitoloInPtfInEssereDelta(
			SaldoSuitability saldoTitoloInPtfInEssereDelta) {
		this.saldoTitoloInPtfInEssereDelta = saldoTitoloInPtfInEssereDelta;
	}

	public SaldoSuitability getSaldoTitoloInPtfInEssereDelta() {
		return saldoTitoloInPtfInEssereDelta;
	}

	public void setTitoloInVincoloCVarConBeneficioDiversificazione(
			boolean titoloInVincoloCVarConBeneficioDiversificazione) {
		this.titoloInVincoloCVarConBeneficioDiversificazione = titoloInVincoloCVarConBeneficioDiversificazione;
	}

	public boolean isTitoloInVincoloCVarConBeneficioDiversificazione() {
		return titoloInVincoloCVarConBeneficioDiversificazione;
	}

	public boolean isTitoloDaEscluderePerCriterioLoadNoLoad() {
		return titoloDaEscluderePerCriterioLoadNoLoad;
	}

	public void setTitoloDaEscluderePerCriterioLoadNoLoad(boolean titoloDaEscluderePerCriterioLoadNoLoad) {
		this.titoloDaEscluderePerCriterioLoadNoLoad = titoloDaEscluderePerCriterioLoadNoLoad;
	}
	
	public boolean isTitoloInMantengoFuoriSogliaConcentrazione() {
		return titoloInMantengoFuoriSogliaConcentrazione;
	}

	public void setTitoloInMantengoFuoriSogliaConcentrazione(boolean titoloInMantengoFuoriSogliaConcentrazione) {
		this.titoloInMantengoFuoriSogliaConcentrazione = titoloInMantengoFuoriSogliaConcentrazione;
	}

	/**
	 * Catalogue parameters loaded during initInfoTitoloPPE; null before init or when the catalogue
	 * code is unknown.
	 */
	public ParametriCatalogoSuitabilityI getParametriCatalogo() {
		return parametriCatalogo;
	}
	
}
