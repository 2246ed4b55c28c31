/*
 * Loads the predefined portfolios once, on the first getInstance call, from a ';' file in which
 * each row adds one instrument to the portfolio named in its first column. The first row of a code
 * creates the portfolio and files it under two keys: need area, strategy and sgr, in a list that
 * can hold many portfolios; and segment, horizon, risk profile and product type, one to one. Later
 * rows with the same code only append instruments, so their grouping columns are ignored. Callers
 * read both maps and pick a portfolio out of a group list with getPtfDaElenco.
 */
package it.eltavan.paaengine.logic;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;
import it.eltavan.paaengine.messaggio.PortafoglioType;
import it.eltavan.paaengine.messaggio.ProdottiKeyType;
import it.eltavan.paaengine.messaggio.StrumentoType;
import it.eltavan.paaengine.messaggio.impl.PortafoglioTypeImpl;
import it.eltavan.paaengine.messaggio.impl.ProdottiKeyTypeImpl;
import it.eltavan.paaengine.messaggio.impl.StrumentoTypeImpl;
import it.eltavan.paaengine.model.impl.GruppoPtfPredefinitiKey;
import it.eltavan.paaengine.model.impl.GruppoPtfPredefinitiKey1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Predefined (core-satellite) portfolios, loaded from importPath + portafogliCoreSatFile (header
 * CODICE_PTF;AREA_BISOGNO;STRATEGIA;SGR;SEGMENTO_CLIENTELA;ORIZZONTE;PROFILO_RISCHIO;TIPO_PRODOTTO;ISIN;PESO,
 * one row per instrument; the grouping columns are read from a portfolio's first row). The
 * instrument weight goes in capitale, its ISIN in the key.
 */
public class GestorePortafogliCoreSat {

	private static volatile GestorePortafogliCoreSat instance;

	/**
	 * Portfolios of each group appear in the order their codes first appear in the file; grouping
	 * relies on the key's equals and hashCode.
	 */
	private final Map<GruppoPtfPredefinitiKey, List<PortafoglioType>> portafogliCoreSatMap = new HashMap<GruppoPtfPredefinitiKey, List<PortafoglioType>>();
	/**
	 * A later portfolio whose first row has the same four columns replaces the earlier one here,
	 * while both stay in their group lists.
	 */
	private final Map<GruppoPtfPredefinitiKey1, PortafoglioType> portafogliCoreSatMap1 = new HashMap<GruppoPtfPredefinitiKey1, PortafoglioType>();

	private GestorePortafogliCoreSat() {
		Map<String, PortafoglioTypeImpl> portafogli = new LinkedHashMap<String, PortafoglioTypeImpl>();
		String[][] righe = Util.leggiFile(PAAEngineVariablesI.portafogliCoreSatFile.getValue());
		// Row 0 is the header and is skipped; a missing file gives null, which leaves both maps
		// empty.
		for (int i = 1; righe != null && i < righe.length; i++) {
			String[] row = righe[i];
			// The code is trimmed before lookup, so " P1" and "P1" fill the same portfolio.
			PortafoglioTypeImpl ptf = portafogli.get(row[0].trim());
			if (ptf == null) {
				ptf = new PortafoglioTypeImpl();
				ptf.setCodice(row[0].trim());
				portafogli.put(ptf.getCodice(), ptf);

				GruppoPtfPredefinitiKey gruppo = new GruppoPtfPredefinitiKey();
				gruppo.setAreaBisogno(row[1].trim());
				gruppo.setStrategia(row[2].trim());
				gruppo.setSgr(row[3].trim());
				List<PortafoglioType> elenco = portafogliCoreSatMap.get(gruppo);
				if (elenco == null) {
					elenco = new ArrayList<PortafoglioType>();
					portafogliCoreSatMap.put(gruppo, elenco);
				}
				elenco.add(ptf);

				GruppoPtfPredefinitiKey1 chiave = new GruppoPtfPredefinitiKey1();
				chiave.setSegmentoClientela(row[4].trim());
				chiave.setOrizzonteTemporale(row[5].trim());
				chiave.setProfiloRischio(row[6].trim());
				chiave.setTipoProdotto(row[7].trim());
				portafogliCoreSatMap1.put(chiave, ptf);
			}
			// Every row, the first included, becomes an instrument whose key holds only the ISIN.
			ProdottiKeyType chiaveStrumento = new ProdottiKeyTypeImpl();
			chiaveStrumento.setCodiceIsin(row[8].trim());
			StrumentoType strumento = new StrumentoTypeImpl();
			strumento.setChiave(chiaveStrumento);
			// A row with fewer than ten columns, or a weight that is not a number, throws here and
			// aborts loading; "0.25" becomes capitale 0.25.
			strumento.setCapitale(Double.parseDouble(row[9].trim()));
			ptf.getStrumento().add(strumento);
		}
	}

	public static GestorePortafogliCoreSat getInstance() {
		if (instance == null) {
			synchronized (GestorePortafogliCoreSat.class) {
				if (instance == null) {
					instance = new GestorePortafogliCoreSat();
				}
			}
		}
		return instance;
	}

	/** @return GruppoPtfPredefinitiKey -> list of PortafoglioType */
	public Map getPortafogliCoreSatMap() {
		// Returns the live map, so changes made by callers are seen by every later caller.
		return portafogliCoreSatMap;
	}

	/** @return GruppoPtfPredefinitiKey1 -> PortafoglioType */
	public Map getPortafogliCoreSatMap1() {
		return portafogliCoreSatMap1;
	}

	/** @return the portfolio of the list with that code, null if none */
	public PortafoglioType getPtfDaElenco(List<PortafoglioType> elenco, String codicePtf) {
		for (PortafoglioType ptf : elenco) {
			// The null check skips portfolios with no code, and a null codicePtf matches nothing.
			if (ptf.getCodice() != null && ptf.getCodice().equals(codicePtf)) {
				return ptf;
			}
		}
		return null;
	}
}
