/*
 * Parses a semicolon-separated 42v9/423 request into a Messaggio holding a Richiesta42v9Tracciato.
 * loadString keeps empty fields when splitting, reads the header and, only for type 423, builds
 * the request from fixed positions: MIFID from index 5, the model-portfolio code at 12, then two
 * portfolios back to back from 13. A RiskEngineException is not rethrown but stored as the
 * message's error.
 */
package eltavan.riskEngine.ppe.StringIO;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.dataObject.Testata;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.model.Richiesta42v9Tracciato;
import eltavan.riskEngine.suitabilityEngine.StringIO.StringReaderRichiesta32v9;
import eltavan.riskEngine.suitabilityEngine.model.InfoAggiuntivaSE;
import eltavan.riskEngine.suitabilityEngine.model.ParametriMifid;
import eltavan.utility.RiskEngineException;

/**
 * Classe che legge l'input per la richiesta 42v9
 */

public class StringReaderRichiesta51v9Tracciato extends
	StringReaderRichiesta32v9 {

    protected static final int PICKING_SIZE = 0;
    protected static final int ADERENZA_SIZE = 1;
    protected static final int COL_ADERENZA_PTF_MODELLO = 0;
    public static final String NOME_PARAMETRO_CODICE_PTF = "codicePtf";

    protected static final int TITOLO_MODELLO_SIZE = 13;

    /**
     * Legge la Stringa della richiesta e ne costruisce un oggetto messaggio
     * 
     * @param richiesta
     *                la stringa della richiesta
     * @return il messaggio corrispondente alla richiesta
     */
    public Messaggio loadString(String richiesta) throws RiskEngineException {
	Messaggio messaggio = new Messaggio();
	boolean richiesta423 = false;

	try {
	    if (richiesta == null) {
		throw new RiskEngineException(logger,
			10, "Richiesta vuota");
	    }
	    // The -1 limit keeps trailing empty fields, so the counts read from the last two positions
	    // stay in place.
	    String[] rs = richiesta.split(";", -1);

	    Testata testata = leggiTestata(rs);
	    messaggio.setTestata(testata);
	    richiesta423 = Integer.parseInt("423") == testata.getTipoRichiesta();
	    if (richiesta423) {
		messaggio.setRichiesta(creaRichiesta42(rs));
	    }
	} catch (RiskEngineException re) {
	    // If reading failed after a 423 header, an empty request is attached next to the error; a
	    // null input fails before the header, so no request is attached.
	    if (messaggio.getRichiesta() == null && richiesta423) {
		messaggio.setRichiesta(new Richiesta42v9Tracciato());
	    }
	    messaggio.setErrore(re.getCodice(), re.getDescrizione());
	}
	return messaggio;
    }

    protected int leggiTipoRichiesta(String tipoRichiestaArg)
	    throws RiskEngineException {

	// Both accepted labels return 423; anything else raises code 10.
	if (!"42v9".equals(tipoRichiestaArg) && !"423".equals(tipoRichiestaArg))
	    throw new RiskEngineException(logger,
		    10,
		    "Il campo tipoRichiesta deve essere '42v9' oppure '423'. Valore letto: "
			    + tipoRichiestaArg);
	else
	    return Integer.valueOf("423");
    }

    private Richiesta42v9Tracciato creaRichiesta42(String richiesta[])
	    throws RiskEngineException {

	int index = 5;

	// The last field is the entry count for the second portfolio and the second-from-last the
	// title count for the first.
	int numeroAssetClass = Integer.valueOf(richiesta[richiesta.length - 1]);
	int numeroTitoli = Integer.valueOf(richiesta[richiesta.length - 2]);

	Richiesta42v9Tracciato richiesta42 = new Richiesta42v9Tracciato();

	/**
	 * Settaggio dei parametri MIFID
	 */
	ParametriMifid mifid = leggiParametriMifid(richiesta, index);
	mifid = leggiParametriAdeguatezza(mifid, richiesta, 12);
	richiesta42.setParametriMifid(mifid);
	/**
	 * Leggo e setto il portafoglio uno
	 */

	PtfIsr portafoglio1 = leggiPtfIsr(richiesta, 13, numeroTitoli)[0];
	richiesta42.setPortafoglio1(portafoglio1);
	/**
	 * Leggo e setto il portafoglio due
	 */

	PtfIsr portafoglio2 = leggiPtfIsr(richiesta, 13 + numeroTitoli * TITOLO_SIZE, numeroAssetClass)[0];
	richiesta42.setPortafoglio2(portafoglio2);
	return richiesta42;
    }

    protected ParametriMifid leggiParametriAdeguatezza(ParametriMifid mifid,
	    String[] richiesta, int pos) throws RiskEngineException {

	// Only the first field of the block is read; if the MIFID parameter list is null the code is
	// dropped and mifid is returned unchanged.
	String codicePtfString = richiesta[pos + COL_ADERENZA_PTF_MODELLO];

	if (mifid.getParam() != null)
	    mifid.getParam().add(
		    new InfoAggiuntivaSE(NOME_PARAMETRO_CODICE_PTF,
			    codicePtfString));

	return mifid;

    }

}
