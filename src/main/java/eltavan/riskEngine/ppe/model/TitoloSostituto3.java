/*
 * Decides whether one candidate product can replace a held security under model 3 and, if so, adds
 * it to that security's list of substitutes. The constructor only resolves the risk code; init()
 * then runs a chain of filters and returns at the first one that fails. The filters are catalog
 * lookup, allocability status, substitutable flag, bank network, minimum lots, need area,
 * commercial complexity, market risk, credit risk, liquidity bucket, adherence for investment
 * needs, and identity with the sold security. Each filter records its outcome in a flag, inherited
 * or local, so callers can see where a rejected candidate stopped.
 */
package eltavan.riskEngine.ppe.model;

import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.ppe.gestori.GestoreProdottiSostitutivi3;
import it.eltavan.ppe.gestori.GestoreTitoli3;
import it.eltavan.ppe.gestori.model.GestoreProdottiSostitutiviAbstract;
import it.eltavan.utility.StringUtil;
import it.eltavan.utility.engines.EngineUtils;

import org.apache.log4j.Logger;

import eltavan.riskEngine.isr.model.SaldoIsr;
import eltavan.riskEngine.isr.supplier.GestoreIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.rischio.Titolo;
import eltavan.riskEngine.rischio.supplier.GestoreRischio;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo3;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.check.impl.CheckComplessita3;
import eltavan.utility.RiskEngineException;

/**
 * 
 * Classe utilizzata per rappresentare un titolo sostituto nel contesto del procedimento di calcolo PPE con misure calcolate
 * con il modello 3.
 * La classe si occupa di raccogliere e gestire tutte le informazioni necessarie ad analizzare la compatibilita'
 * di un prodotto candidato come sostituto di un certo titolo in esere.
 * 
 */
public class TitoloSostituto3 extends TitoloSostituto {
	
	private static final Logger LOGGER = Logger.getLogger(TitoloSostituto3.class);
	
	/**
	 * Set true only when the candidate's need is InvPrinc or InvComp, which is when adherence is
	 * computed and enforced.
	 */
	private boolean attivaFiltroAderenza = false;
	private boolean compatibileAreaBisogni = false;
	private boolean isProdottoSostituibile = false;
	
	/**
	 * Keeps 9999 when init() returns before the complexity step or when the catalog complexity is
	 * not an integer.
	 */
	private int complessita = 9999;
	private String emittente;

	/**
	 * codiceRischioTitoloSostituto is resolved only when product parameters exist; otherwise it
	 * keeps whatever the superclass constructor leaves.
	 */
	public TitoloSostituto3(Richiesta53 richiesta53, TitoloSostituendo titoloSostituendo, String codiceTitoloSostituto, ParametriProdotto ppTitoloSostituto) throws RiskEngineException {
		super(richiesta53, titoloSostituendo, codiceTitoloSostituto, ppTitoloSostituto);
		
		if(ppTitoloSostituto != null)
			this.codiceRischioTitoloSostituto = GestoreTitoli3.getInstance().getIsin(ppTitoloSostituto);
	}
	
	/**
	 * Crea il titolo sostituto,ne imposta le informazioni, ne esegue il controllo liquidabilita' 
	 * rispetto al titolo sostituendo, calcola l'aderenza
	 */
	@Override
	public void init() throws RiskEngineException {
		
		// SaldoSuitability is used only to derive the catalog code from codiceTitoloSostituto; the
		// same instance later supplies ss.getCodiceCatalogo() for the catalog lookup and the log
		// messages.
		SaldoSuitability ss = new SaldoSuitability();
		try
		{
			ss.setCodice(codiceTitoloSostituto);
		}
		catch(ArrayIndexOutOfBoundsException e)
		{
			LOGGER.debug("Attenzione: impossibile recuperare il codice catalogo del titolo " + codiceTitoloSostituto);
			return;
		}
		ParametriCatalogo3 ps = (ParametriCatalogo3) GestoreSuitability.getInstance().getParametroCatalogo(ss.getCodiceCatalogo());
		
		// Without a ParametriCatalogo3 there is no complexity or issuer to read, so the candidate
		// is rejected here.
		if(ps == null) {
			LOGGER.debug("Attenzione: titolo " + codiceTitoloSostituto + " non presente nel catalogo suitability con codice: " + ss.getCodiceCatalogo());
			return;
		}
		
		final String status = getParametriProdotto().getParametriProdottoMap().get("STATUS");
		// Only STATUS "1" or "2" passes; a missing key gives null, which fails both equals checks.
		final boolean allocabile = "1".equals(status) || "2".equals(status);
		if(!allocabile) {
			LOGGER.debug(codiceTitoloSostituto + " non allocabile: " + status);
			return;
		}
		
		this.isProdottoSostituibile = "1".equals(getParametriProdotto().getParametriProdottoMap().get("ISPRODOTTOSOSTITUIBILE"));
		if(!isProdottoSostituibile()) {
			LOGGER.debug(codiceTitoloSostituto + " non compatibile per flag ISPRODOTTOSOSTITUIBILE");
			return;
		}
		
		// The flag read on the next line is set only by this call, so the call must come first;
		// the same holds for the lot check below.
		determinaCompatibilitaRete();
		if(!isTitoloCompatibilePerRete()) {
			LOGGER.debug(codiceTitoloSostituto + " non compatibile per banca rete");
			return;
		}
		
		determinaCompatibilitaLottiMinimi();
		if(!isLottiMinimiCompatibiliConTitoloSostituendo()) {
			LOGGER.debug(codiceTitoloSostituto + " non compatibile per lotti minimi");
			return;
		}
		
		final String bisognoTitoloSostituto = getParametriProdotto().getParametriProdottoMap().get("NEED_CODE");
		final String bisognoTitoloSostituendo = titoloSostituendo.getParametriProdotto().getParametriProdottoMap().get("NEED_CODE");
		//Risks ammette il prodotto solamente se l'area bisogni è uguale a quella del titolo che dovrà vendere 
		this.compatibileAreaBisogni = bisognoTitoloSostituto.equals(bisognoTitoloSostituendo);
		if(!isCompatibileAreaBisogni()) {
			LOGGER.debug(codiceTitoloSostituto + " non compatibile per area bisogni");
			LOGGER.debug("Need code sotituendo " + codiceTitoloSostituendo + ": " + bisognoTitoloSostituendo);
			LOGGER.debug("Need code sostituto " + codiceTitoloSostituto + ": " + bisognoTitoloSostituto);
			return;
		}
		
		final String compl = ps.getComplessita();
		try{
			setComplessita(Integer.parseInt(compl));
		}
		catch(NumberFormatException e)
		{
			LOGGER.debug("Attenzione: complessita' non valida per il titolo: " + ss.getCodiceCatalogo() + " (" + compl + ")");
		}
		
		setComplessitaCommercialeCompatibile(new CheckComplessita3().isComplessitaOK(richiesta53, ps));
		if(!isComplessitaCommercialeCompatibile()) {
			LOGGER.debug(codiceTitoloSostituto + " non compatibile per complessita'");
			return;
		}
		
		final Titolo titolo = GestoreRischio.getInstance().getTitolo(codiceRischioTitoloSostituto);
		// Measures must be computed with the request's calculation parameters before getMisure()
		// can be read; if they stay null, rischioMercato and its deviation keep their earlier
		// values.
		titolo.calcolaTutteMisureRischio(richiesta53.getParametriCalcolo());
		if(titolo.getMisure() != null) {
			rischioMercato = titolo.getMisure().getRisksize();
			
			setScostamentoDaRischioMercatoTitoloSostituendo(Math.abs(getRischioMercato() - titoloSostituendo.getRischioMercato()));
		}
		// A market-risk ceiling relative to the sold security: with a sold risk of 10 and a
		// coefficient of 1.2, any candidate up to 12 passes.
		if(getRischioMercato() <= titoloSostituendo.getRischioMercato() * PPEVariablesI.COEFF_RM_PROD_SOST.doubleValue()) {
			rischioMercatoCompatibileConTitoloSotituendo = true;
			final SaldoIsr saldo = new SaldoIsr();
			saldo.setTitoloIsr(GestoreIsr.getInstance().getTitoloIsr(codiceRischioTitoloSostituto));			
			// Measures are computed on a unit exposure, so the result is a percentage of the
			// position rather than an amount.
			saldo.setValoreEsp(1);
			saldo.calcolaMisureIsr(richiesta53.getParametriCalcolo());
			if(saldo.getMisureIsrSaldo()!=null) {
				// The percentage is multiplied by 100; for example, 0.015 becomes 1.5, on the same
				// scale as the sold security's credit risk.
				rischioCredito = saldo.getMisureIsrSaldo().getUl1y_perc() * 1e2;
				
				setScostamentoDaRischioCreditoTitoloSostituendo(Math.abs(getRischioCredito() - titoloSostituendo.getRischioCredito()));
			}
			if(getRischioCredito() <= titoloSostituendo.getRischioCredito() * PPEVariablesI.COEFF_RC_PROD_SOST.doubleValue()) {
				setRischioCreditoCompatibileConTitoloSotituendo(true);
				// The bucket is computed from this candidate's parameters but with the sold
				// holding's counter-value and delta; the final argument is passed as 0.
				setBucketControlloLiquidabilita(((GestoreProdottiSostitutivi3)GestoreProdottiSostitutiviAbstract.getInstance()).calcolaBucketControlloLiquidabilita(richiesta53, parametriProdotto, titoloSostituendo.getTitoloInEssereSostitutivi().getCtv(), titoloSostituendo.getTitoloInEssereSostitutivi().getCtvDelta(), 0));
				//Delta bucket di liquidabilita'
				if((getBucketControlloLiquidabilita() <= titoloSostituendo.getBucketControlloLiquidabilita())) {
					setBucketControlloLiquidabilitaCompatibileConTitoloSotituendo(true);
					boolean compatibilePerAderenza = true;
					// Investment needs must also reach the minimum adherence. Liq and Ris skip the
					// adherence step, and any other need code drops the candidate.
					if("InvPrinc".equals(bisognoTitoloSostituto) || "InvComp".equals(bisognoTitoloSostituto)) {
						this.attivaFiltroAderenza = true;
						calcolaAderenza(richiesta53, titoloSostituendo, this);
						compatibilePerAderenza = getAderenzaConTitoloSostituendo()>= PPEVariablesI.MIN_ADERENZA_PRODOTTI_SOSTITUTI.doubleValue();
					}
					else {
						if(!("Liq".equals(bisognoTitoloSostituto) || "Ris".equals(bisognoTitoloSostituto))) {
							LOGGER.debug("Attenzione titolo " + codiceTitoloSostituto + " con bisogno non definito, skip");
							return;
						}
					}
					
					if(!compatibilePerAderenza) {
						LOGGER.debug(codiceTitoloSostituto + " non compatibile per aderenza (" + getAderenzaConTitoloSostituendo() + " < MIN_ADERENZA_PRODOTTI_SOSTITUTI)");
						return;
					}

					//Controllo se effettivamente il titolo che si sta analizzando come sostituto corrisponde al titolo sostituendo, nel qual caso lo escludo
					if(!(codiceRischioTitoloSostituendo!= null && codiceRischioTitoloSostituto!= null && codiceRischioTitoloSostituendo.equalsIgnoreCase(codiceRischioTitoloSostituto))) {
						try
						{
							// A non-numeric PRIORITA_SOSTITUTI is only logged, and the priority
							// stays at its inherited value.
							super.setPriorita(Double.parseDouble(getParametriProdotto().getParametriProdottoMap().get("PRIORITA_SOSTITUTI")));
						}
						catch(NumberFormatException e)
						{
							LOGGER.debug("Attenzione: priorita' titolo sostituto non valida: " + getParametriProdotto().getParametriProdottoMap().get("PRIORITA_SOSTITUTI"));
						}

						// An empty issuer is stored as null, so callers see a single marker for
						// "no issuer".
						this.emittente = StringUtil.isStringNotEmpty(ps.getEmittente()) ? ps.getEmittente() : null;
						// This is the only place where a model-3 candidate is accepted; every
						// earlier return leaves it out of the list.
						titoloSostituendo.getListaTitoliSostituti().add(this);
					}
					else {
						// A candidate with the same risk code as the sold security passes every
						// other check, yet is flagged and excluded.
						this.titoloSostitutoDiversoDaSostituendo = false;
					}
				}
				else {
					LOGGER.debug(codiceTitoloSostituto + " non compatibile per liquidabilita'");
					LOGGER.debug("Bucket sostituendo " + codiceTitoloSostituendo + ": " + titoloSostituendo.getBucketControlloLiquidabilita());
					LOGGER.debug("Bucket sostituto " +codiceTitoloSostituto + ": " +getBucketControlloLiquidabilita());
				}
			}
			else {
				LOGGER.debug(codiceTitoloSostituto + " non compatibile per rischio credito");
				LOGGER.debug("Rischio credito sostituendo " + codiceTitoloSostituendo + ": " + titoloSostituendo.getRischioCredito());
				LOGGER.debug("Rischio credito sostituto " +codiceTitoloSostituto + ": " +rischioCredito);
			}
		}
		else {
			LOGGER.debug(codiceTitoloSostituto + " non compatibile per rischio mercato");
			LOGGER.debug("Rischio mercato sostituendo " + codiceTitoloSostituendo + ": " + titoloSostituendo.getRischioMercato());
			LOGGER.debug("Rischio mercato sostituto " +codiceTitoloSostituto + ": " +rischioMercato);
		}
	}
	
	@Override
	protected void determinaCompatibilitaRete() {
		final String codiceBancaRichiesta = richiesta53.getParametriMifid().getCodiceBanca();
		// The bank code is the part of codiceTitoloSostituto before the first separator. For
		// example, with codiceTitoloSostituto formed as bank code, separator, rest, it must match
		// the request's bank code exactly.
		final int i = codiceTitoloSostituto.indexOf(new SaldoSuitability().getSeparatore());
		final String codiceBancaTitolo = codiceTitoloSostituto.substring(0, i);
		titoloCompatibilePerRete = codiceBancaRichiesta.equals(codiceBancaTitolo);
	}
	
	@Override
	protected double determinaLottoMinimoIniziale() {
		// Missing parameters or a zero minimum lot both fall back to 1, so the lot check never
		// works with a zero lot.
		if(parametriProdotto == null) {
			return 1d;
		}
	
		double lottoMinimoIniziale = this.parametriProdotto.getLottoMinimoIniziale();
		if(EngineUtils.areEqual(lottoMinimoIniziale, 0d)) {
			return 1d;
		}
		
		return lottoMinimoIniziale;
	}
	
	@Override
	protected double determinaLottoMinimoSuccessivo() {
		if(parametriProdotto == null) {
			return 1d;
		}
	
		// The subsequent minimum lot is read from getVersamentiAggiuntivi and defaults to 1 in the
		// same way.
		double lottoMinimoSuccessivo = this.parametriProdotto.getVersamentiAggiuntivi();
		if(EngineUtils.areEqual(lottoMinimoSuccessivo, 0d)) {
			return 1d;
		}
		
		return lottoMinimoSuccessivo;
	}
	
	public boolean isAttivaFiltroAderenza() {
		return attivaFiltroAderenza;
	}
	
	public boolean isCompatibileAreaBisogni() {
		return compatibileAreaBisogni;
	}
	
	public boolean isProdottoSostituibile() {
		return isProdottoSostituibile;
	}
	
	public int getComplessita() {
		return complessita;
	}

	public void setComplessita(int complessita) {
		this.complessita = complessita;
	}
	
	public String getEmittente() {
		return emittente;
	}
	
}
