/*
 * Derives, from a product's parameters (pp), the holding's balance (saldo) and the request, the
 * flags that make a title kept or sold by default. The three-argument constructor stores the
 * inputs and then runs initInfoCritiche. Its steps fill the blacklist, whitelist, PAC, liquidity,
 * liquidity-class and expiry flags, and initMantieniDefault then combines them. Subclasses
 * override initInfoCritiche or single steps. These steps are called from this constructor, before
 * any subclass field initializers run.
 */
package eltavan.riskEngine.ppe.model;

import it.eltavan.paaengine.logic.GestoreProdotti;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.utility.NullLogger;
import it.eltavan.utility.engines.EngineDateUtils;

import java.text.ParseException;
import java.util.Date;

import org.apache.log4j.Logger;

import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;

public class InfoCritiche {

	private static final Logger LOGGER = Logger.getLogger(InfoCritiche.class);

	private RichiestaPPE richiesta;
	private SaldoSuitability saldo = null;
	protected ParametriProdotto pp;

	/* gestore proodotti */
	protected boolean titoloInBlackList = false;
	protected boolean titoloInWhiteList = false;
	protected boolean titoloPacAttivo = false;
	protected String valoreIlliquido;

	/* modulo liquidita */
	protected boolean titoloLiquido = false;
	protected boolean titoloParzialmenteLiquido = false;
	protected boolean titoloIlliquido = false;
	/**
	 * Starts at a configured default and is replaced by pp's class when that is non-empty. It must
	 * hold an integer string, because initClasseDiLiquidita parses it.
	 */
	protected String valoreClasseDiLiquita = PPEVariablesI.VALORE_CLASSE_DI_LIQUIDITA_0.getValue();

	protected boolean titoloInMantieniPerClasseDiLiquidita = false;
	protected int dataScadenza = PPEVariablesI.DATA_SCADENZA_DEFAULT.intValue();
	/**
	 * Starts as today's date and is replaced by the request's picking date only when that date
	 * passes the round-trip check in initDataRichiesta.
	 */
	protected int dataRichiesta = EngineDateUtils.dateToInt(new Date());
	protected boolean titoloInScadenzaEntroPeriodoScadenza = false;
	protected boolean titoloMantieniDefault = false;
	/**
	 * Sell is the default outcome; whenever keep is set, sell is cleared, so the two stay
	 * opposite.
	 */
	protected boolean titoloVendiDefault = true;

	/**
	 * Runs no init step, so the flags keep their field defaults and richiesta, pp and saldo stay
	 * null until set.
	 */
	public InfoCritiche() {

	}

	public InfoCritiche(RichiestaPPE richiesta, ParametriProdotto pp, SaldoSuitability saldo) {
		setRichiesta(richiesta);
		setPp(pp);
		setSaldo(saldo);
		initInfoCritiche();
	}

	/**
	 * Order matters: initMantieniDefault reads every flag set by the earlier steps.
	 * initClasseDiLiquidita can also raise titoloIlliquido after initTitoloIlliquido has run.
	 */
	protected void initInfoCritiche() {
		initTitoloInBlackList();
		initTitoloInWhiteList();
		initTitoloPacAttivo();
		initTitoloIlliquido();
		initClasseDiLiquidita();
		initDataScadenza();
		initMantieniDefault();

	}

	protected void initTitoloInBlackList() {
		titoloInBlackList = this.pp.getIsBlackList().equalsIgnoreCase(PPEVariablesI.VALORE_ISBLACKLIST.getValue());

	}

	protected void initTitoloInWhiteList() {
		titoloInWhiteList = this.pp.getIsWhiteList().equalsIgnoreCase(PPEVariablesI.VALORE_ISWHITELIST.getValue());
	}

	/**
	 * Matches case-insensitively. Null, empty or the liquid value mark the title liquid, and the
	 * partial and illiquid values each set their own flag. An unrecognised value sets none of the
	 * three.
	 */
	protected void initTitoloIlliquido() {
		valoreIlliquido = pp.getIlliquido();
		if (valoreIlliquido == null || "".equals(valoreIlliquido) || PPEVariablesI.VALORE_LIQUIDO.getValue().equalsIgnoreCase(valoreIlliquido)) {
			titoloLiquido = true;
			return;
		}

		if (valoreIlliquido.equalsIgnoreCase(PPEVariablesI.VALORE_PARZIALMENTE_LIQUIDO.getValue())) {
			titoloParzialmenteLiquido = true;
			return;
		}

		if (valoreIlliquido.equalsIgnoreCase(PPEVariablesI.VALORE_ILLIQUIDO.getValue())) {
			titoloIlliquido = true;
			return;
		}
	}

	private void initClasseDiLiquidita() {
		String classeDiLiquidita = pp.getClasseDiLiquidita();
		if (classeDiLiquidita != null && !"".equals(classeDiLiquidita)) {
			valoreClasseDiLiquita = classeDiLiquidita;

		}

		// A non-numeric class makes parseInt throw NumberFormatException out of the constructor. A
		// class from 0 up to, but not including, the threshold sets both flags, even when
		// titoloLiquido is already true.
		int valoreClasseDiLiquita = Integer.parseInt(this.valoreClasseDiLiquita);
		if (valoreClasseDiLiquita >= 0 && valoreClasseDiLiquita < PPEVariablesI.VALORE_CLASSE_DI_LIQUIDITA_SOGLIA.intValue()) {
			titoloInMantieniPerClasseDiLiquidita = true;
			titoloIlliquido = true;
		}
	}

	/**
	 * Flags the title only when its expiry is strictly after the request date and strictly before
	 * the request date plus the configured period. An expiry equal to either bound is not flagged,
	 * and without an expiry in pp the default expiry is tested.
	 */
	protected void initDataScadenza() {
		initDataRichiesta();
		String dataScadenzaString = pp.getDataScadenza();
		if (dataScadenzaString != null && !"".equals(dataScadenzaString)) {
			this.dataScadenza = getDataInt(dataScadenzaString);
		}

		if (dataScadenza > dataRichiesta && dataScadenza < EngineDateUtils.aggiungiGiorni(dataRichiesta, PPEVariablesI.PERIODO_SCADENZA_TITOLO.intValue())) titoloInScadenzaEntroPeriodoScadenza = true;
	}

	/**
	 * Has no lower bound, so any expiry before the request date plus the period sets the flag,
	 * including one already past.
	 */
	protected void initDataScadenza2ver() {

		initDataRichiesta();
		String dataScadenzaString = pp.getDataScadenza();
		if (dataScadenzaString != null && !"".equals(dataScadenzaString)) {
			this.dataScadenza = getDataInt(dataScadenzaString);
		}

		if (dataScadenza < EngineDateUtils.aggiungiGiorni(dataRichiesta, PPEVariablesI.PERIODO_SCADENZA_TITOLO.intValue())) titoloInScadenzaEntroPeriodoScadenza = true;
	}

	/**
	 * Accepts either an int-formatted date or a string in GestoreProdotti.defaultDateFormat. If
	 * both parses fail, the default expiry is kept and the error is logged only at debug level.
	 */
	private int getDataInt(String data) {
		int dataInt = PPEVariablesI.DATA_SCADENZA_DEFAULT.intValue();

		try {
			dataInt = Integer.parseInt(data);
		} catch (NumberFormatException e) {
			try {
				Date dataScadenzaData = GestoreProdotti.defaultDateFormat.parse(data);
				dataInt = EngineDateUtils.dateToInt(dataScadenzaData);
			} catch (ParseException e1) {

				NullLogger.getLogger("").debug(null, e1);
			}
		}

		// Only a value that comes back unchanged through intToDate and dateToInt is kept; any
		// other value falls back to the default expiry.
		Date dataIntDate = EngineDateUtils.intToDate(dataInt);
		int dataIntFormattata = EngineDateUtils.dateToInt(dataIntDate);
		if (dataInt == dataIntFormattata) return dataInt;
		return PPEVariablesI.DATA_SCADENZA_DEFAULT.intValue();
	}

	/**
	 * Only the three request types with picking parameters supply a date. For any other type, -1
	 * goes through the same round-trip check, and if it fails the date set at construction stays.
	 */
	private void initDataRichiesta() {

		int dataRichiestaInt = -1;
		if (richiesta instanceof Richiesta51) {

			dataRichiestaInt = ((Richiesta51) richiesta).getParametriPicking().getData();
		} else if (richiesta instanceof Richiesta54) {

			dataRichiestaInt = ((Richiesta54) richiesta).getParametriPicking().getData();
		} else if (richiesta instanceof Richiesta55) {
			dataRichiestaInt = ((Richiesta55) richiesta).getParametriPicking().getData();
		}

		Date dataRichiestaDate = EngineDateUtils.intToDate(dataRichiestaInt);
		int dataRichiestaFormattata = EngineDateUtils.dateToInt(dataRichiestaDate);
		if (dataRichiestaInt == dataRichiestaFormattata) {
			this.dataRichiesta = dataRichiestaInt;
		}
	}

	private void initTitoloPacAttivo() {

		// A null saldo or null PAC flag leaves titoloPacAttivo false.
		if (saldo != null && saldo.getFlagPAC() != null && saldo.getFlagPAC().intValue() == PPEVariablesI.VALORE_TITOLO_PAC_ATTIVO.intValue()) {
			titoloPacAttivo = true;
		}

	}

	/**
	 * A blacklisted title, or the configured skip, keeps the sell default. Otherwise any one of
	 * these flags switches to keep: partial liquidity, illiquidity, low class, whitelist, PAC or
	 * near expiry. titoloLiquido plays no part.
	 */
	protected void initMantieniDefault() {
		if (!titoloInBlackList && !PPEVariablesI.SKIP_MANTIENI_DEFAULT.booleanValue()) {
			if ((titoloParzialmenteLiquido ||
					titoloIlliquido || titoloInMantieniPerClasseDiLiquidita || titoloInWhiteList ||
					titoloPacAttivo || titoloInScadenzaEntroPeriodoScadenza)) {
				titoloMantieniDefault = true;
				titoloVendiDefault = false;
			}
		}
	}

	/**
	 * Ignores the skip setting, PAC and the liquidity-class flag, and tests only partial
	 * liquidity, illiquidity, whitelist and expiry.
	 */
	protected void initMantieniDefault2ver() {
		if (!titoloInBlackList) {
			if ((titoloParzialmenteLiquido ||
					titoloIlliquido ||
					titoloInWhiteList ||
					titoloInScadenzaEntroPeriodoScadenza)) {
				titoloMantieniDefault = true;
				titoloVendiDefault = false;
			}
		}

	}

	// setters e getters
	public void setTitoloInBlackList(boolean titoloInBlackList) {
		this.titoloInBlackList = titoloInBlackList;
	}

	public boolean isTitoloInBlackList() {
		return titoloInBlackList;
	}

	public void setTitoloInWhiteList(boolean titoloInWhiteList) {
		this.titoloInWhiteList = titoloInWhiteList;
	}

	public boolean isTitoloInWhiteList() {
		return titoloInWhiteList;
	}

	public void setTitoloPacAttivo(boolean titoloPacAttivo) {
		this.titoloPacAttivo = titoloPacAttivo;
	}

	public boolean isTitoloPacAttivo() {
		return titoloPacAttivo;
	}

	public void setValoreIlliquido(String valoreIlliquido) {
		this.valoreIlliquido = valoreIlliquido;
	}

	public String getValoreIlliquido() {
		return valoreIlliquido;
	}

	public void setValoreClasseDiLiquita(String valoreClasseDiLiquita) {
		this.valoreClasseDiLiquita = valoreClasseDiLiquita;
	}

	public String getValoreClasseDiLiquita() {
		return valoreClasseDiLiquita;
	}

	public void setDataScadenza(int dataScadenza) {
		this.dataScadenza = dataScadenza;
	}

	public int getDataScadenza() {
		return dataScadenza;
	}

	public void setSaldo(SaldoSuitability saldo) {
		this.saldo = saldo;
	}

	public SaldoSuitability getSaldo() {
		return saldo;
	}

	public void setPp(ParametriProdotto pp) {
		this.pp = pp;
	}

	public ParametriProdotto getPp() {
		return pp;
	}

	public void setRichiesta(RichiestaPPE richiesta) {
		this.richiesta = richiesta;
	}

	public RichiestaPPE getRichiesta() {
		return richiesta;
	}

	public void setTitoloLiquido(boolean titoloLiquido) {
		this.titoloLiquido = titoloLiquido;
	}

	public boolean isTitoloLiquido() {
		return titoloLiquido;
	}

	public void setTitoloParzialmenteLiquido(boolean titoloParzialmenteLiquido) {
		this.titoloParzialmenteLiquido = titoloParzialmenteLiquido;
	}

	public boolean isTitoloParzialmenteLiquido() {
		return titoloParzialmenteLiquido;
	}

	public void setTitoloIlliquido(boolean titoloIlliquido) {
		this.titoloIlliquido = titoloIlliquido;
	}

	public boolean isTitoloIlliquido() {
		return titoloIlliquido;
	}


	public void setTitoloInScadenzaEntroPeriodoScadenza(boolean titoloInScadenzaEntroPeriodoScadenza) {
		this.titoloInScadenzaEntroPeriodoScadenza = titoloInScadenzaEntroPeriodoScadenza;
	}

	public boolean isTitoloInScadenzaEntroPeriodoScadenza() {
		return titoloInScadenzaEntroPeriodoScadenza;
	}

	public void setTitoloInMantieniPerClasseDiLiquidita(boolean titoloInMantieniPerClasseDiLiquidita) {
		this.titoloInMantieniPerClasseDiLiquidita = titoloInMantieniPerClasseDiLiquidita;
	}

	public boolean isTitoloInMantieniPerClasseDiLiquidita() {
		return titoloInMantieniPerClasseDiLiquidita;
	}

	public void setTitoloMantieniDefault(boolean titoloMantieniDefault) {
		this.titoloMantieniDefault = titoloMantieniDefault;
	}

	public boolean isTitoloMantieniDefault() {
		return titoloMantieniDefault;
	}

	public void setTitoloVendiDefault(boolean titoloVendiDefault) {
		this.titoloVendiDefault = titoloVendiDefault;
	}

	public boolean isTitoloVendiDefault() {
		return titoloVendiDefault;
	}
}
