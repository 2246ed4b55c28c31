/*
 * Serializes a Messaggio into one semicolon-separated line. The line holds the header, then the
 * error number and text (or two empty fields), then fields chosen by request type through
 * appendRichiesta. A Richiesta51Tracciato adds the global outcome, unallocated cash, ndg, outcome,
 * the control count and results, the picking portfolio's balances, tev and aderenza. A
 * Richiesta42Tracciato adds ndg, tev and aderenza. A PPEVariablesI flag can add three extra
 * fields, and for 51 requests the migliorativa value always closes the line. Writing the picking
 * portfolio also removes its zero balances from the portfolio's own list.
 */
package eltavan.riskEngine.ppe.StringIO;

import java.util.Iterator;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.dataObject.RequestObject;
import eltavan.riskEngine.dataObject.Testata;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.ExtraInfoRichiestaI;
import eltavan.riskEngine.ppe.model.Richiesta42Tracciato;
import eltavan.riskEngine.ppe.model.Richiesta51Tracciato;
import eltavan.riskEngine.suitabilityEngine.StringIO.StringWriterRichiesta32;
import eltavan.riskEngine.suitabilityEngine.model.ParametriMifid;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.riskEngine.xmlIO.XMLOutputStream;
import eltavan.utility.RiskEngineException;

/**
 * Costruisce la risposta allineata al formato del tracciato
 */
public class StringWriterRichiesta51Tracciato extends
        StringWriterRichiesta32 {

    /**
     * Any ctv whose absolute value is below this counts as zero: 5E-9 is dropped, 2E-8 is written.
     */
    private static final double EQUALITY_TEST_TOLLERANCE = 1E-8;

    public void appendRichiesta(
            RequestObject richiesta,
            XMLOutputStream xmlOS) throws RiskEngineException {
        
        // A request of neither type writes no type-specific fields but still reaches the
        // extra-fields and migliorativa steps below.
        if(richiesta instanceof Richiesta51Tracciato) {
            
            appendRichiesta51Tracciato((Richiesta51Tracciato) richiesta, xmlOS);
        } else if(richiesta instanceof Richiesta42Tracciato) {
            
            appendRichiesta42Tracciato((Richiesta42Tracciato) richiesta, xmlOS);
        }

        // When the flag is on, the request must implement ExtraInfoRichiestaI for the casts below
        // to succeed.
        if(PPEVariablesI.MOSTRA_CAMPIAGGIUNTIVI_TRACCIATO.booleanValue()) {
            
            xmlOS.append(((ExtraInfoRichiestaI)richiesta).getTevMatriceVarCov() + ";");
            xmlOS.append(((ExtraInfoRichiestaI)richiesta).getLimiteAderenzaMatriceVarCov() + ";");
            xmlOS.append(((ExtraInfoRichiestaI)richiesta).getTevMatriceIdentita() + ";");
        }

        // Written after the optional extra fields, so for 51 requests this is always the last
        // field.
        if(richiesta instanceof Richiesta51Tracciato)
            xmlOS.append(((Richiesta51Tracciato)richiesta).getMigliorativaAderenzaInRisposta() + ";");
    }
    
    private void appendRichiesta42Tracciato(
            Richiesta42Tracciato richiesta,
            XMLOutputStream xmlOS) {
        
        // The ndg is written with no null check, while a null tev or aderenza becomes an empty
        // field so that field positions stay fixed.
        xmlOS.append(richiesta.getParametriMifid().getNdg() + ";");

        if(richiesta.getTev() != null)
            xmlOS.append(richiesta.getTev() + ";");
        else
            xmlOS.append(";");
        if(richiesta.getAderenza() != null)
            xmlOS.append(richiesta.getAderenza() + ";");
        else
            xmlOS.append(";");
    }

    /**
     * appende alla stringa il formato di output del tracciato
     */
    private void appendRichiesta51Tracciato(
            Richiesta51Tracciato richiesta,
            XMLOutputStream xmlOS) {

        // The MiFID parameters must be non-null, because their ndg is read below without a check.
        ParametriMifid mifid = richiesta.getParametriMifid();

        if(richiesta.getEsitoGlobale() != null)
            xmlOS.append(richiesta.getEsitoGlobale() + ";");
        else
            xmlOS.append(";");
        if(richiesta.getCashNonAllocato() != null)
            xmlOS.append(richiesta.getCashNonAllocato() + ";");
        else
            xmlOS.append(";");

        xmlOS.append(mifid.getNdg() + ";");
        xmlOS.append(richiesta.getEsito() + ";");

        // The count of control keys comes before the control results, so a reader knows how many
        // entries follow.
        int numControlli = richiesta.getRisultatiControlliMap().keySet().size();
        xmlOS.append(numControlli + ";");

        appendRisultatiControlli(richiesta.getRisultatiControlliMap(), xmlOS);

        appendPortafoglioPicking(richiesta, xmlOS);

        if(richiesta.getTev() != null)
            xmlOS.append(richiesta.getTev() + ";");
        else
            xmlOS.append(";");
        if(richiesta.getAderenza() != null)
            xmlOS.append(richiesta.getAderenza() + ";");
        else
            xmlOS.append(";");
    }

    private void appendPortafoglioPicking(
            Richiesta51Tracciato richiesta51Tracciato,
            XMLOutputStream xmlOS) {
        
        // A missing portfolio, missing balances or a global outcome equal to the KO value, in any
        // letter case, all lead to the single "0;" in the else branch.
        PtfIsr ptfPicking = richiesta51Tracciato.getPtfPicking();
        
        // Se il template di allocazione viene o no sforato viene deciso dal 
        // campo EsitoGlobale (che risponde alla domanda: sono state applicate
        // migliorie che rendono OK l'allocazione?)
        // allora controllo quello
        if(ptfPicking != null
                && ptfPicking.getSaldi() != null
                && !PPEVariablesI.VALORE_KO.getValue().equalsIgnoreCase(
                        richiesta51Tracciato.getEsitoGlobale())) {
            
            // An explicit Iterator is used so that zero balances can be removed from the list in
            // the middle of the loop.
            Iterator<Saldo> iterator = ptfPicking.getSaldi().iterator();
            
            while(iterator.hasNext()) {
                
                // Every balance in the picking portfolio must be a SaldoSuitability, or this cast
                // fails.
                SaldoSuitability saldo = (SaldoSuitability) iterator.next();
                
                double ctv = saldo.getCtv();
                
                // The Double is unboxed, so the comparison is by number; a present original value
                // always wins, e.g. ctv 100.0 with ctvOrig 120.0 writes 120.0.
                if(saldo.getCtvOrig() != null && saldo.getCtvOrig() != ctv)
                    ctv = (double)saldo.getCtvOrig();
                
                //saldi a 0 vanno eliminati
                if(Math.abs(ctv) < EQUALITY_TEST_TOLLERANCE) {
                    
                    // Removal changes the portfolio itself, so the count written after the loop
                    // covers only non-zero balances.
                    iterator.remove();
                    continue;
                }
                
                String codice = saldo.getCodice();
                
                // A distinct second code is joined with a dot: codes ABC and XYZ give ABC.XYZ; a
                // null or equal second code leaves ABC alone.
                if(saldo.getSecondoCodice() != null
                        && !saldo.getCodice().equals(
                                saldo.getSecondoCodice()))
                    
                    // elimino codice e aggiungo coppia
                    codice = codice + "." + saldo.getSecondoCodice();

                xmlOS.append(codice + ";");
                xmlOS.append(ctv + ";");
            }
            
            // The count comes after the code/value pairs, e.g. two kept balances write
            // A;10.0;B;5.0;2;
            xmlOS.append(ptfPicking.getSaldi().size() + ";");
        } else{

            xmlOS.append("0;");
        }
    }

    /**
     * Builds the full line: header first, then the error fields, then the request fields.
     */
    @Override
    public String getXmlAsString(Messaggio messaggio)
            throws RiskEngineException {

        XMLOutputStream xmlOS = new XMLOutputStream();

        appendTestata(messaggio.getTestata(), xmlOS);

        //errori
        if(messaggio.getErrore() != null) {

            xmlOS.append(messaggio.getErrore().getErrnum() + ";");

            // Error text longer than 250 characters is cut to 250, and the cut is stored back on
            // the Messaggio's error object.
            if(messaggio.getErrore().getErrstr().length() > 250)
                messaggio.getErrore().setErrstr(
                        messaggio.getErrore().getErrstr().substring(0, 250));

            xmlOS.append(messaggio.getErrore().getErrstr() + ";");
        } else{

            // With no error, two empty fields keep the later fields in the same positions.
            xmlOS.append(";;");
        }

        appendRichiesta(messaggio.getRichiesta(), xmlOS);

        return xmlOS.getXmlAsString();
    }

    /**
     * Writes five header fields: the fixed P007 tag, then versione, info2, cliente and
     * tipoRichiesta.
     */
    public void appendTestata(
            Testata testata,
            XMLOutputStream xmlOS) {

        xmlOS.append("P007;");
        xmlOS.append(testata.getVersione() + ";");
        xmlOS.append(testata.getInfo2() + ";");
        xmlOS.append(testata.getCliente() + ";");
        xmlOS.append(testata.getTipoRichiesta() + ";");
    }
}
