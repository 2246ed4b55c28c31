// STAND-IN: replaces the bank's product-governance (MiFID check-POG) web-service client, which can't be had here.
package it.eltavan.mifidcheckpog.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Stand-in for the check-POG service client that MifidCheckPogFactory calls by reflection
 * (setting MIFID_CHECK_POG_IMPL). It answers {esito, ticket}: 1 OK when no title of the new
 * portfolio lies outside the client's target market, 2 KO when one does, 3 when the portfolios
 * can't be read. The titles outside the target market are the stand-in's own small list, set by
 * the system property "checkPog.fuoriTargetMarket" (codes separated by commas).
 */
public class MifidCheckPogAdapter {

	private static final Logger LOGGER = Logger.getLogger(MifidCheckPogAdapter.class);

	private static final String TITOLI_FUORI_TARGET_DEFAULT = "XS0000000007";

	private MifidCheckPogAdapter() {
	}

	public static Object[] checkPog(String ndg, String ndgMandato, String idChiamata, String ticketPatrimonioOld,
			String clientClassname, String targetEndpoint, String username, String password, List ptfOld, List ptfNew) {
		Set<String> fuoriTarget = new HashSet<String>(Arrays.asList(System.getProperty("checkPog.fuoriTargetMarket",
				TITOLI_FUORI_TARGET_DEFAULT).split(",")));
		int esito = 1;
		try {
			for (Object o : ptfNew) {
				Object[] entry = (Object[]) o;
				double ctv = ((Double) entry[1]).doubleValue();
				// codice completo (titolo[.secondo codice]): conta il titolo, anche dentro una polizza
				String titolo = ((String) entry[0]).split("\\.")[0];
				if (ctv > 0 && fuoriTarget.contains(titolo)) {
					LOGGER.info("titolo fuori target market: " + entry[0]);
					esito = 2;
				}
			}
		} catch (RuntimeException e) {
			LOGGER.error("portafogli non leggibili", e);
			esito = 3;
		}
		String ticketNew = ndg + "-" + idChiamata + "-" + ptfOld.size() + "-" + ptfNew.size();
		return new Object[] { Integer.valueOf(esito), ticketNew };
	}
}
