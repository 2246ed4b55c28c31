/*
 * Parses a semicolon-separated request string into a Messaggio, building a type 51 or type 42
 * request depending on the header's request code. Both builders share one positional layout: a
 * six-field header, a four-field picking block, eighteen MIFID fields, two fields per asset class,
 * six per constraint, then the portfolio data. The three counts are read from the tail of the
 * split array. The 51 path parses every block, then derives illiquid and start-date maps and
 * per-title extra info from its three portfolios; the 42 path reads only MIFID and the first
 * portfolio and skips the other blocks by offset.
 */
package eltavan.riskEngine.ppe.StringIO;

import it.eltavan.utility.engines.EngineDateUtils;

import java.util.ArrayList;
import java.util.List;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.model.AssetAllocationItem;
import eltavan.riskEngine.ppe.model.ItemVincolo;
import eltavan.riskEngine.ppe.model.ParametriPicking;
import eltavan.riskEngine.ppe.model.Richiesta42Tracciato;
import eltavan.riskEngine.ppe.model.Richiesta51Tracciato;
import eltavan.riskEngine.ppe.model.Vincolo;
import eltavan.riskEngine.ppe.model.VincoloEsteso;
import eltavan.riskEngine.suitabilityEngine.StringIO.StringReaderRichiesta32;
import eltavan.riskEngine.suitabilityEngine.model.ParametriMifid;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.utility.RiskEngineException;

/**
 * StringReaderRichiesta51 legge l'input per la suitabilit&agrave;
 */

public class StringReaderRichiesta51Tracciato extends StringReaderRichiesta32 {

    /**
     * Size of the picking block read by leggiParametriPicking (date, strategy code, banca rete,
     * investable amount); used both to locate MIFID and to advance the index.
     */
    protected static final int PICKING_SIZE = 4;
    /**
     * Legge la Stringa della richiesta e ne costruisce un oggetto messaggio
     * 
     * @param richiesta
     *                la stringa della richiesta
     * @return il messaggio corrispondente alla richiesta
     */
    public Messaggio loadString(String richiesta) throws RiskEngineException {
	// A null input yields an empty message with neither header nor request, not an exception.
	Messaggio messaggio = new Messaggio();
	if (richiesta == null)
	    return messaggio;
	messaggio.setTestata(leggiTestata(richiesta));
	// The numeric request type is compared as text; a code other than 51 or 42 leaves the message
	// with a header but no request.
	String codiceRichiesta = String.valueOf(messaggio.getTestata()
		.getTipoRichiesta());
	if (codiceRichiesta.equals("51")) {
	    Richiesta51Tracciato richiesta51 = creaRichiesta51(richiesta);
	    messaggio.setRichiesta(richiesta51);
	} else if (codiceRichiesta.equals("42")) {
	    Richiesta42Tracciato richiesta42 = creaRichiesta42(richiesta);
	    messaggio.setRichiesta(richiesta42);
	}
	return messaggio;
    }

    private Richiesta42Tracciato creaRichiesta42(String richiesta)
	    throws RiskEngineException {
	// split without a limit drops trailing empty fields, so the tail-relative count positions
	// below are counted from the last non-empty field.
	String[] splittedString = richiesta.split(";");
	int indice = 0;
	// lunghezza della testata
	indice += 6;
	// Fourth-from-last is the asset class count, third-from-last the constraint count,
	// second-from-last the title count; the last field is not read here.
	int numeroAssetClass = Integer.valueOf(splittedString[splittedString.length - 4]);
	int numeroVincoli = Integer.valueOf(splittedString[splittedString.length - 3]);
	int numeroTitoli = Integer.valueOf(splittedString[splittedString.length - 2]);
	// The picking block is not parsed here but is still skipped, so MIFID starts at 10; with 3
	// asset classes and 2 constraints the portfolio data starts at 6 + 4 + 18 + 6 + 12 = 46.
	Richiesta42Tracciato richiesta42 = new Richiesta42Tracciato();

	ParametriMifid mifid = leggiParametriMifid(splittedString, indice
		+ PICKING_SIZE);
	richiesta42.setParametriMifid(mifid);
	// picking + 18 campi dei parametri MIFID
	indice += PICKING_SIZE + 18;
	// 2 campi per ogni asset class
	indice += 2 * numeroAssetClass;
	// 6 campi per ogni vincolo
	indice += 6 * numeroVincoli;

	// Lettura ptf isr
	PtfIsr ptfAttuale = leggiPtfIsr(splittedString, indice, numeroTitoli)[0];
	richiesta42.setPortafoglio1(ptfAttuale);

	/**
	 * Impostazione dell'illiquido per i saldi del PTF attuale
	 */
	for (Object saldoIt : richiesta42.getPortafoglio1().getSaldi()) {
	    // Each balance with an illiquid value or start date is indexed by its code; balances with
	    // null values are absent from the maps, and a repeated code overwrites the earlier entry.
	    SaldoSuitability saldoSuitability = (SaldoSuitability) saldoIt;
	    if (saldoSuitability.getIlliquido() != null) {
		richiesta42.getIlliquidiMap().put(
			saldoSuitability.getCodice(), 
			saldoSuitability.getIlliquido());
	    }
	    if (saldoSuitability.getDataInizio() != null) {
		richiesta42.getCalendarMap().put(
			saldoSuitability.getCodice(), EngineDateUtils
				.intToCalendar(saldoSuitability.getDataInizio()));
	    }
	}
	/**
	 * Impostazione del flag "segue" su ogni oggetto SaldoSuitability a
	 * partire dalla coppia attuale/delta
	 */
	impostaFlagSegue(richiesta42, splittedString);
	return richiesta42;
    }

    /**
     * Reads four consecutive fields from posizione; an empty date leaves the date unset, while an
     * empty amount becomes 0.0.
     */
    protected ParametriPicking leggiParametriPicking(String[] splittedString,
	    int posizione) throws RiskEngineException {
	ParametriPicking parametriPicking = new ParametriPicking();
	int indice = posizione;
	// Empty text skips parsing; non-numeric text becomes a RiskEngineException with code 1
	// carrying the value read.
	if (splittedString[indice] != null && !"".equals(splittedString[indice])) {
	    try {
		parametriPicking.setData(Integer.valueOf(splittedString[indice]));
	    } catch (NumberFormatException n) {
		throw new RiskEngineException(logger,
			1,
			"Il campo data deve essere in formato numerico. Valore letto: "
				+ splittedString[indice]);
	    }
	}
	indice++;
	parametriPicking.setCodiceStrategia(splittedString[indice++]);
	parametriPicking.setBancaRete(splittedString[indice++]);
	if (splittedString[indice] != null
		&& !"".equals(splittedString[indice])) {
	    try {
		parametriPicking
			.setImportoInvestibile(Double.valueOf(splittedString[indice]));
	    } catch (NumberFormatException n) {
		throw new RiskEngineException(logger,
			1,
			"Il campo importo investibile deve essere in formato intero. Valore letto: "
				+ splittedString[indice]);
	    }
	} else {
	    parametriPicking.setImportoInvestibile(0.0);
	}

	return parametriPicking;
    }

    /**
     * Reads numeroAssetClass code/weight pairs; an empty weight becomes 0.0 and a non-numeric one
     * raises code 1. With zero asset classes nothing is read and the list is empty.
     */
    private List<AssetAllocationItem> leggiAssetAllocation(
	    String[] splittedString, int posizione, int numeroAssetClass)
	    throws RiskEngineException {
	int indice = posizione;
	List<AssetAllocationItem> result = new ArrayList<AssetAllocationItem>();
	for (int i = 0; i < numeroAssetClass; i++) {
	    AssetAllocationItem assetItem = new AssetAllocationItem();
	    assetItem.setCodice(splittedString[indice++]);
	    if (splittedString[indice] != null
		    && !"".equals(splittedString[indice])) {

		try {
		    assetItem.setPeso(Double.valueOf(splittedString[indice]));
		} catch (NumberFormatException n) {
		    throw new RiskEngineException(logger,
			    1,
			    "Il campo peso deve essere in formato intero. Valore letto: "
				    + splittedString[indice]);
		}
	    } else {
		assetItem.setPeso(0.0);
	    }
	    // The index moves past the weight in every branch, so each pair takes exactly two fields.
	    indice++;
	    result.add(assetItem);
	}
	return result;
    }

    /**
     * Each constraint takes six fields: min, max, unit, type, then one attribute/value pair
     * wrapped as its single ItemVincolo. An empty min or max becomes 0.0; non-numeric ones raise
     * code 1.
     */
    private List<Vincolo> leggiVincoli(String[] splittedString, int posizione,
	    int numeroVincoli) throws RiskEngineException {
	int indice = posizione;
	List<Vincolo> result = new ArrayList<Vincolo>();
	for (int i = 0; i < numeroVincoli; i++) {
	    VincoloEsteso vincolo = new VincoloEsteso();

	    if (splittedString[indice] != null
		    && !"".equals(splittedString[indice])) {
		try {
		    vincolo.setMin(Double.valueOf(splittedString[indice]));
		} catch (NumberFormatException n) {
		    throw new RiskEngineException(logger,
			    1,
			    "Il campo min deve essere in formato intero. Valore letto: "
				    + splittedString[indice]);
		}

	    } else {
		vincolo.setMin(0.0);
	    }
	    indice++;
	    if (splittedString[indice] != null
		    && !"".equals(splittedString[indice])) {
		try {
		    vincolo.setMax(Double.valueOf(splittedString[indice]));
		} catch (NumberFormatException n) {
		    throw new RiskEngineException(logger,
			    1,
			    "Il campo max deve essere in formato intero. Valore letto: "
				    + splittedString[indice]);
		}

	    } else {
		vincolo.setMax(0.0);
	    }
	    indice++;
	    vincolo.setUnita(splittedString[indice++]);
	    vincolo.setTipo(splittedString[indice++]);
	    // creo l'item
	    ItemVincolo item = new ItemVincolo();
	    item.setAttributo(splittedString[indice++]);
	    item.setValore(splittedString[indice++]);
	    vincolo.getItems().add(item);
	    result.add(vincolo);
	}
	return result;

    }

    /**
     * Uses the same offsets as creaRichiesta42 but parses every block: picking at 6, MIFID at 10,
     * asset allocation at 28 into the target portfolio, constraints right after, then the
     * portfolio triple.
     */
    private Richiesta51Tracciato creaRichiesta51(String richiesta)
	    throws RiskEngineException {
	String[] splittedString = richiesta.split(";");
	int indice = 0;
	// lunghezza della testata
	indice += 6;
	int numeroAssetClass = Integer.valueOf(splittedString[splittedString.length - 4]);
	int numeroVincoli = Integer.valueOf(splittedString[splittedString.length - 3]);
	int numeroTitoli = Integer.valueOf(splittedString[splittedString.length - 2]);
	Richiesta51Tracciato richiesta51 = new Richiesta51Tracciato();
	ParametriPicking parametriPicking = leggiParametriPicking(
		splittedString, indice);
	ParametriMifid mifid = leggiParametriMifid(splittedString, indice
		+ PICKING_SIZE);
	richiesta51.setParametriPicking(parametriPicking);
	richiesta51.setParametriMifid(mifid);
	// picking + 18 campi dei parametri MIFID
	indice += PICKING_SIZE + 18;
	richiesta51.getPtfTarget().setAssetAllocationItems(
		leggiAssetAllocation(splittedString, indice, numeroAssetClass));
	// 2 campi per ogni asset class
	indice += 2 * numeroAssetClass;
	richiesta51.setVincoli(leggiVincoli(splittedString, indice,
		numeroVincoli));

	// 6 campi per ogni vincolo
	indice += 6 * numeroVincoli;
	/**
	 * Lettura della terna di portafogli ed impostazione nella richiesta
	 */
	PtfIsr[] terna = leggiPtfIsr(splittedString, indice, numeroTitoli);
	// Positions 0, 1 and 2 of the triple map to the current portfolio, its delta and its sum.
	richiesta51.setPtfInEssereSomma(terna[2]);
	richiesta51.setPtfInEssereDelta(terna[1]);
	richiesta51.setPtfInEssere(terna[0]);
	/**
	 * Impostazione dell'illiquido per i saldi del PTF in essere
	 */
	for (Object saldoIt : richiesta51.getPtfInEssere().getSaldi()) {
	    // Illiquid values and start dates come only from the current portfolio, not from the delta
	    // or the sum.
	    SaldoSuitability saldo = (SaldoSuitability)saldoIt;
	    if (saldo.getIlliquido() != null) {
		richiesta51.getIlliquidiMap().put(
			saldo.getCodice(), saldo.getIlliquido());
	    }
	    if (saldo.getDataInizio() != null) {
		richiesta51.getCalendarMap().put(
			saldo.getCodice(), EngineDateUtils
				.intToCalendar(saldo.getDataInizio()));
	    }
	}
	/**
	 * Impostazione del flag "segue" su ogni oggetto SaldoSuitability a
	 * partire dalla coppia attuale/delta
	 */
	impostaFlagSegue(richiesta51, splittedString);
	/**
	 * Impostazione di informazioni extra per il titolo
	 */
	for (Object saldoMifidIt : richiesta51.getPtfInEssere().getSaldi()) {
	    // Runs after impostaFlagSegue and calls setExtraInfoTitolo for every combination of
	    // balances across the three portfolios: with 3, 2 and 4 balances that is 24 calls, and if
	    // any portfolio has no balances it is never called.
	    SaldoSuitability saldoMifidInEssere = (SaldoSuitability) saldoMifidIt;
	    for (Object saldoMifidIt2 : richiesta51.getPtfInEssereDelta().getSaldi()) {
		SaldoSuitability saldoMifidInEssereDelta = (SaldoSuitability) saldoMifidIt2;
		for (Object saldoMifidIt3 : richiesta51.getPtfInEssereSomma().getSaldi()) {
		    SaldoSuitability saldoMifidInEssereSomma = (SaldoSuitability) saldoMifidIt3;
		    richiesta51.setExtraInfoTitolo(
			    saldoMifidInEssere, saldoMifidInEssereDelta,
			    saldoMifidInEssereSomma);
		}
	    }
	}
	return richiesta51;
    }

}
