/*
 * Serializes a Messaggio into one semicolon-separated line ended by a carriage return. The line
 * holds a four-field header and the error number and text, or "0" and an empty text when there is
 * no error. Only a Richiesta42v9Tracciato adds more: KO or OK, the alignment index, aderenza, and
 * two asset allocations written as code=weight pairs joined by "|". A null request, or a request
 * of any other type, adds nothing after the error fields.
 */
package eltavan.riskEngine.ppe.StringIO;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.dataObject.RequestObject;
import eltavan.riskEngine.dataObject.Testata;
import eltavan.riskEngine.ppe.model.AssetAllocation;
import eltavan.riskEngine.ppe.model.AssetAllocationItem;
import eltavan.riskEngine.ppe.model.Richiesta42v9Tracciato;
import eltavan.riskEngine.suitabilityEngine.StringIO.StringWriterRichiesta32v9;
import eltavan.riskEngine.xmlIO.XMLOutputStream;
import eltavan.utility.RiskEngineException;

/**
 * implementazione del formato di risposta del tracciato 5.1 VE 9
 */
public class StringWriterRichiesta51v9Tracciato extends
        StringWriterRichiesta32v9 {

    @Override
    public String getXmlAsString(Messaggio messaggio)
            throws RiskEngineException {

        XMLOutputStream xmlOS = new XMLOutputStream();

        appendTestata(messaggio.getTestata(), xmlOS);

        if(messaggio.getErrore() != null){

            xmlOS.append(messaggio.getErrore().getErrnum());
            xmlOS.append(";");
            // Text longer than 250 characters is cut to 250 and stored back on the error object,
            // so the Messaggio changes.
            if(messaggio.getErrore().getErrstr().length() > 250)
                messaggio.getErrore().setErrstr(messaggio.getErrore().getErrstr().substring(0, 250));
            xmlOS.append(messaggio.getErrore().getErrstr());
            xmlOS.append(";");
        }else{

            // With no error the number field holds "0" and the text field is left empty.
            xmlOS.append("0");
            xmlOS.append(";");
            xmlOS.append(";");
        }

        if(messaggio.getRichiesta() != null)
            appendRichiesta(messaggio.getRichiesta(), xmlOS);

        // The carriage return ends the record in every case, with or without a request.
        xmlOS.append("\r");

        return xmlOS.getXmlAsString();
    }
    
    public void appendRichiesta(RequestObject richiesta, XMLOutputStream xmlOS) throws RiskEngineException {
        
        if(richiesta instanceof Richiesta42v9Tracciato){

            Richiesta42v9Tracciato richiesta42v9 =
                    (Richiesta42v9Tracciato) richiesta;
            appendRichiesta42Tracciato(richiesta42v9, xmlOS);
        }
    }

    private void appendRichiesta42Tracciato(
            Richiesta42v9Tracciato richiesta,
            XMLOutputStream xmlOS) {

        // Only ESITO_PPE_KO prints KO; every other outcome prints OK.
        xmlOS.append(richiesta.getEsito() == Richiesta42v9Tracciato.ESITO_PPE_KO ? "KO" : "OK");
        xmlOS.append(";");

        xmlOS.append(safeFormat(richiesta.getIndiceAllineamento()));
        xmlOS.append(";");

        Double aderenza = richiesta.getAderenza();
        // A null aderenza is written as "0" instead of an empty field.
        xmlOS.append(aderenza == null ? "0" : safeFormat(aderenza));
        xmlOS.append(";");

        appendAssetAllocation(richiesta.getAssetAllocation1(), xmlOS);
        // This separator is always written, so a missing first allocation still leaves an empty
        // field before the second; there is no trailing separator after the second.
        xmlOS.append(";");

        appendAssetAllocation(richiesta.getAssetAllocation2(), xmlOS);
    }

    /**
     * Appende le voci dell'asset allocation come codice=peso separate da "|"
     */
    private void appendAssetAllocation(
            AssetAllocation aa1,
            XMLOutputStream xmlOS) {
        
        // A null allocation or null item list writes nothing, leaving the field empty; an empty
        // list also gives an empty string.
        if(aa1 != null && aa1.getAssetAllocationItems() != null){
            
            StringBuilder sbAa = new StringBuilder();
            
            // The flag puts "|" only between items: codes A and B give A=x|B=y, where x and y are
            // the formatted weights.
            boolean first = true;
            
            for (AssetAllocationItem aai : aa1.getAssetAllocationItems()) {
                
                if(first)
                    first = false;
                else
                    sbAa.append("|");

                String codice = aai.getCodice();
                Double peso = aai.getPeso();
                
                sbAa.append(codice).append("=");
                // A null weight is written as "0".
                sbAa.append(peso == null ? "0" : safeFormat(peso));
            }
            
            xmlOS.append(sbAa.toString());
        }
    }

    /**
     * Unlike the 5.1 writer's header, this one has four fields and leaves out info2.
     */
    public void appendTestata(
            Testata testata,
            XMLOutputStream xmlOS) {

        xmlOS.append("P007;");
        xmlOS.append(testata.getVersione() + ";");
        xmlOS.append(testata.getCliente() + ";");
        xmlOS.append(testata.getTipoRichiesta() + ";");
    }
}
