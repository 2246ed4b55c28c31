/*
 * Serializes a picking request and its computed results into XML by appending tags, in a fixed
 * order, to an XMLOutputStream. The helpers not shown here come from XMLWriterRichiesta42.
 * appendRichiesta drives the whole document: call info, picking parameters, MiFID parameters,
 * target portfolio, existing portfolio and constraints, then either the computed results or a
 * fixed sample answer. Portfolios are first turned into SaldoSuitabilityXML lists by
 * getListaTitoliPerPtf, which prefers a position's original counter value over its current one
 * when the two differ. appendTitolo then writes each position together with the per-title check
 * results stored on the request.
 */
package eltavan.riskEngine.ppe.xmlIO;

import java.util.ArrayList;
import java.util.List;

import eltavan.riskEngine.dataObject.RequestObject;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.ItemVincolo;
import eltavan.riskEngine.ppe.model.ParametriPicking;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Vincolo;
import eltavan.riskEngine.ppe.model.VincoloEsteso;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControllo;
import eltavan.riskEngine.suitabilityEngine.model.RisultatoControlloCompleto;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.xmlIO.SaldoSuitabilityXML;
import eltavan.riskEngine.var.dataObject.PTF;
import eltavan.riskEngine.xmlIO.XMLOutputStream;

/**
 * Overrides appendRichiesta and getListaTitoliPerPtf from XMLWriterRichiesta42 and adds writers
 * for picking parameters, constraints and paired original/delta portfolios.
 */
public class XMLWriterRichiesta51 extends XMLWriterRichiesta42 {

    @Override
    public void appendRichiesta(RequestObject richiesta, XMLOutputStream xmlOS) {
        xmlOS.append("<richiesta51>");

        appendInfoChiamata((RichiestaSuitability) richiesta, xmlOS);

        // Picking parameters are written right after the call info and before the MiFID
        // parameters. A null ParametriPicking fails inside appendParametriPicking.
        appendParametriPicking(((Richiesta51) richiesta).getParametriPicking(), xmlOS);
        appendParametriMifid(((RichiestaSuitability) richiesta).getParametriMifid(), xmlOS);
        appendPortafoglioTarget(((Richiesta51) richiesta).getPtfTarget(), xmlOS);

        xmlOS.append("<portafoglioInEssere>");
        // The existing portfolio goes through the same list builder and body writer as the picking
        // portfolio further down, but it passes false as the last argument where the picking
        // portfolio passes true.
        appendListaTitoliBody((RichiestaSuitability) richiesta, getListaTitoliPerPtf(((Richiesta51) richiesta).getPtfInEssere()), xmlOS, false);
        xmlOS.append("</portafoglioInEssere>");

        // Constraints are always written, even in debug mode, because this call comes before the
        // branch on the debug property.
        appendVincoli(((Richiesta51) richiesta).getVincoli(), xmlOS);

        // The property is read on every call, so it can be switched at runtime without rebuilding
        // the writer.
        String debugRichiesteProp = System.getProperty("debugRichieste");
        // Debug mode is on when the property is present with any value other than the exact
        // lowercase "false". Because the comparison is case sensitive, "FALSE" or "true" both
        // enable it, while an absent property disables it.
        boolean debugRichieste = (debugRichiesteProp != null) && (!("false".equals(debugRichiesteProp)));

        // With the debugRichieste system property set, a fixed sample response is written instead of the computed one
        if (debugRichieste) {
            // In this branch the request's own check results, picking portfolio, outcome and
            // mapping are ignored, and only the input part written above reflects the request. The
            // sample also has no migliorativaAderenza element, which the normal branch always
            // emits.
            xmlOS.append("<adeguatezza>" + "<esito>2</esito>" + "<controllo>" + "<codice>COSTIMIGL</codice><esito>0</esito><valore>0.0</valore><copertura>1.0</copertura><descrizione/>" + "</controllo>" + "<controllo>" + "<codice>LIQMIGL</codice><esito>0</esito><valore>0.0</valore><copertura>1.0</copertura><descrizione/>" + "</controllo>" + "<controllo>" + "<codice>COMPL</codice><esito>0</esito><valore>0.0</valore><copertura>1.0</copertura><descrizione/>" + "</controllo>" + "<controllo>" + "<codice>FREQ</codice><esito>0</esito><valore>10.0</valore><copertura>1.0</copertura><descrizione/>" + "</controllo>" + "<controllo>" + "<codice>RMMIGL</codice><esito>1</esito><valore>1.3117481586026782</valore><copertura>100.0</copertura><descrizione/>" + "</controllo>" + "<controllo>" + "<codice>RCMIGL</codice><esito>2</esito><valore>0.0</valore><copertura>100.0</copertura><descrizione>Controllo fallito.</descrizione>" + "</controllo>" + "</adeguatezza>" + "<portafoglioPicking>" + "<titolo>" + "<codice>IT0001036414</codice><ctv>200000.0</ctv><qta>200000.0</qta><ctvDelta>0.0</ctvDelta>" + "<adeguatezza>" + "<controllo><codice>COSTIMIGL</codice><esito>0</esito><valore>0.0</valore><copertura>1.0</copertura><descrizione/></controllo><controllo><codice>LIQMIGL</codice><esito>0</esito><valore>0.0067</valore><copertura>1.0</copertura><descrizione/></controllo><controllo><codice>COMPL</codice><esito>0</esito><valore>200000.0</valore><copertura>1.0</copertura><descrizione/></controllo>" + "</adeguatezza>" + "</titolo>" + "<titolo>" + "<codice>IT0003242424</codice><ctv>20000.0</ctv><qta>20000.0</qta><ctvDelta>0.0</ctvDelta>" + "<adeguatezza>" + "<controllo><codice>COSTIMIGL</codice><esito>0</esito><valore>0.0</valore><copertura>1.0</copertura><descrizione/></controllo><controllo><codice>LIQMIGL</codice><esito>0</esito><valore>0.0067</valore><copertura>1.0</copertura><descrizione/></controllo><controllo><codice>COMPL</codice><esito>0</esito><valore>20000.0</valore><copertura>1.0</copertura><descrizione/></controllo>" + "</adeguatezza>" + "</titolo>" + "<titolo>" + "<codice>IT0003724082</codice><ctv>40000.0</ctv><qta>40000.0</qta><ctvDelta>0.0</ctvDelta>" + "<adeguatezza>" + "<controllo><codice>COSTIMIGL</codice><esito>0</esito><valore>0.0</valore><copertura>1.0</copertura><descrizione/></controllo><controllo><codice>LIQMIGL</codice><esito>0</esito><valore>0.0067</valore><copertura>1.0</copertura><descrizione/></controllo><controllo><codice>COMPL</codice><esito>0</esito><valore>40000.0</valore><copertura>1.0</copertura><descrizione/></controllo>" + "</adeguatezza>" + "</titolo>" + "<titolo>" + "<codice>IT0003242465</codice><ctv>45000.0</ctv><qta>45000.0</qta><ctvDelta>0.0</ctvDelta>" + "<adeguatezza>" + "<controllo><codice>COSTIMIGL</codice><esito>0</esito><valore>0.0</valore><copertura>1.0</copertura><descrizione/></controllo><controllo><codice>LIQMIGL</codice><esito>0</esito><valore>0.0067</valore><copertura>1.0</copertura><descrizione/></controllo><controllo><codice>COMPL</codice><esito>0</esito><valore>45000.0</valore><copertura>1.0</copertura><descrizione/></controllo>" + "</adeguatezza>" + "</titolo>" + "<titolo>" + "<codice>IT0003242184</codice><ctv>20000.0</ctv><qta>20000.0</qta><ctvDelta>0.0</ctvDelta>" + "<adeguatezza>" + "<controllo><codice>COSTIMIGL</codice><esito>0</esito><valore>0.0</valore><copertura>1.0</copertura><descrizione/></controllo><controllo><codice>LIQMIGL</codice><esito>0</esito><valore>0.0067</valore><copertura>1.0</copertura><descrizione/></controllo><controllo><codice>COMPL</codice><esito>0</esito><valore>20000.0</valore><copertura>1.0</copertura><descrizione/></controllo>" + "</adeguatezza>" + "</titolo>" + "<titolo>" + "<codice>IT0003242408</codice><ctv>15000.0</ctv><qta>15000.0</qta><ctvDelta>0.0</ctvDelta>" + "<adeguatezza>" + "<controllo><codice>COSTIMIGL</codice><esito>0</esito><valore>0.0</valore><copertura>1.0</copertura><descrizione/></controllo><controllo><codice>LIQMIGL</codice><esito>0</esito><valore>0.0067</valore><copertura>1.0</copertura><descrizione/></controllo><controllo><codice>COMPL</codice><esito>0</esito><valore>15000.0</valore><copertura>1.0</copertura><descrizione/></controllo>" + "</adeguatezza>" + "</titolo>" + "<titolo>" + "<codice>IT0001259974</codice><ctv>15000.0</ctv><qta>15000.0</qta><ctvDelta>0.0</ctvDelta>" + "<adeguatezza>" + "<controllo><codice>COSTIMIGL</codice><esito>0</esito><valore>0.0</valore><copertura>1.0</copertura><descrizione/></controllo><controllo><codice>LIQMIGL</codice><esito>0</esito><valore>0.0067</valore><copertura>1.0</copertura><descrizione/></controllo><controllo><codice>COMPL</codice><esito>0</esito><valore>15000.0</valore><copertura>1.0</copertura><descrizione/></controllo>" + "</adeguatezza>" + "</titolo>" + "<titolo>" + "<codice>IT0001259990</codice><ctv>15000.0</ctv><qta>15000.0</qta><ctvDelta>0.0</ctvDelta>" + "<adeguatezza>" + "<controllo><codice>COSTIMIGL</codice><esito>0</esito><valore>0.0</valore><copertura>1.0</copertura><descrizione/></controllo><controllo><codice>LIQMIGL</codice><esito>0</esito><valore>0.0067</valore><copertura>1.0</copertura><descrizione/></controllo><controllo><codice>COMPL</codice><esito>0</esito><valore>15000.0</valore><copertura>1.0</copertura><descrizione/></controllo>" + "</adeguatezza>" + "</titolo>" + "</portafoglioPicking>" + "<esito>OK</esito>" + "<cashNonAllocato>10000.0</cashNonAllocato>" + "<mappatura>" + "<codice>AA123</codice>" + "<assetAllocationItem><codice>MNEU</codice><descrizione>Monetario Euro</descrizione><descrizioneBreve>Mon Euro</descrizioneBreve><peso>0.15</peso></assetAllocationItem>" + "<assetAllocationItem><codice>OBGVEUBR</codice><descrizione>Obbl.Gov. Euro breve termine (1-3 anni)</descrizione><descrizioneBreve>Obb Gov Euro BT</descrizioneBreve><peso>0.10</peso></assetAllocationItem>" + "<assetAllocationItem><codice>OBGVEUML</codice><descrizione>Obbl. Gov. Euro m-l termine</descrizione><descrizioneBreve>Obb Gov Euro MLT</descrizioneBreve><peso>0.10</peso></assetAllocationItem>" + "<assetAllocationItem><codice>OBGVIN</codice><descrizione>Obbl. Gov. Internazionale ex Euro</descrizione><descrizioneBreve>Obb Gov Int exEuro</descrizioneBreve><peso>0.10</peso></assetAllocationItem>" + "<assetAllocationItem><codice>OBCPEU</codice><descrizione>Obbl. Corporate Euro</descrizione><descrizioneBreve>Obb Corp Euro</descrizioneBreve><peso>0.05</peso></assetAllocationItem>" + "<assetAllocationItem><codice>OBCPNOEU</codice><descrizione>Obbl. Corporate Ex Euro</descrizione><descrizioneBreve>Obb Corp exEuro</descrizioneBreve><peso>0.10</peso></assetAllocationItem>" + "<assetAllocationItem><codice>OBGLHGYD</codice><descrizione>Obbl. Globale High Yield</descrizione><descrizioneBreve>Obb Glob HY</descrizioneBreve><peso>0.05</peso></assetAllocationItem>" + "<assetAllocationItem><codice>OBGLHGYDH</codice><descrizione>Obbl. Globale High Yield hedged</descrizione><descrizioneBreve>Obb Glob HY Hedged</descrizioneBreve><peso>0.05</peso></assetAllocationItem>" + "<assetAllocationItem><codice>AZEU</codice><descrizione>Azionario Europa</descrizione><descrizioneBreve>Az Europa</descrizioneBreve><peso>0.10</peso></assetAllocationItem>" + "<assetAllocationItem><codice>AZUS</codice><descrizione>Azionario Nord America</descrizione><descrizioneBreve>Az Nord America</descrizioneBreve><peso>0.10</peso></assetAllocationItem>" + "<assetAllocationItem><codice>AZPC</codice><descrizione>Azionario Pacifico</descrizione><descrizioneBreve>Az Pacifico</descrizioneBreve><peso>0.05</peso></assetAllocationItem>" + "<assetAllocationItem><codice>AZEM</codice><descrizione>Azionario Paesi Emergenti</descrizione><descrizioneBreve>Az Emergenti</descrizioneBreve><peso>0.05</peso></assetAllocationItem>" + "</mappatura>" + "<diagnostici><tev>0.95</tev><aderenza>1.00</aderenza></diagnostici>"
            );
        } else {
            // Writes the overall suitability block from the results held on the request, before
            // any picking positions.
            appendAdeguatezza((RichiestaSuitability) richiesta, xmlOS);
            // The picking portfolio is omitted when it is null, has no saldi, or the global
            // outcome equals the KO value ignoring case.
            if (((Richiesta51) richiesta).getPtfPicking() != null && !((Richiesta51) richiesta).getPtfPicking().getSaldi().isEmpty()
                    && !PPEVariablesI.VALORE_KO.getValue().equalsIgnoreCase(((Richiesta51) richiesta).getEsitoGlobale())) {
                xmlOS.append("<portafoglioPicking>");
                // Passing true here, and false for the existing portfolio, is the only difference
                // between the two calls to the body writer.
                appendListaTitoliBody((RichiestaSuitability) richiesta, getListaTitoliPerPtf(((Richiesta51) richiesta).getPtfPicking()), xmlOS, true);
                xmlOS.append("</portafoglioPicking>");
            }
            // Unlike the picking portfolio, this element is written in every non-debug response,
            // even when the outcome is KO.
            xmlOS.append("<migliorativaAderenza>");
            xmlOS.append(((Richiesta51) richiesta).getMigliorativaAderenzaInRisposta());
            xmlOS.append("</migliorativaAderenza>");
            xmlOS.append("<esito>");
            // The global outcome is appended as is. The same value drives the KO check above and
            // the OTTIMO check below.
            xmlOS.append(((Richiesta51) richiesta).getEsitoGlobale());
            xmlOS.append("</esito>");
            // Unallocated cash is written only when it is non-null and the outcome equals OTTIMO
            // ignoring case. For example, an outcome of "ottimo" with cash 500.0 yields
            // <cashNonAllocato>500.0</cashNonAllocato>, while "OK" with the same cash yields
            // nothing.
            if ((((Richiesta51) richiesta).getCashNonAllocato() != null) &&
                    "OTTIMO".equalsIgnoreCase(((Richiesta51) richiesta).getEsitoGlobale())) {
                xmlOS.append("<cashNonAllocato>");
                xmlOS.append(((Richiesta51) richiesta).getCashNonAllocato().doubleValue());
                xmlOS.append("</cashNonAllocato>");
            }
            // The mapping block is optional; with a null mapping no <mappatura> element appears at
            // all.
            if (((Richiesta51) richiesta).getMappatura() != null) {
                xmlOS.append("<mappatura>");
                appendAssetAllocationBody(((Richiesta51) richiesta).getMappatura(), xmlOS);
                xmlOS.append("</mappatura>");
            }
            // Diagnostics are always the last child before </richiesta51>. They are taken from the
            // request's tev and aderenza values.
            appendDiagnostici(((Richiesta51) richiesta).getTev(), ((Richiesta51) richiesta).getAderenza(), xmlOS);
        }
        xmlOS.append("</richiesta51>");
    }


    /**
     * A position whose counter value is exactly 0.0 produces no output at all, not even an empty
     * <titolo>. This exact comparison means a value such as 0.0001 is still written.
     */
    protected void appendTitolo(RichiestaSuitability richiesta, SaldoSuitabilityXML titolo, XMLOutputStream xmlOS) {
        if (titolo.getCtv() == 0.0) {
            return;
        }

        RisultatoControllo controlloPerTitolo;

        xmlOS.append("<titolo>");
        appendAttributiTitolo(richiesta, titolo, xmlOS);

        xmlOS.append("<adeguatezza>");

        // Each complete check result is asked for this title's entry. Checks with no entry for it
        // are skipped, so <adeguatezza> can be empty when no check covers the title.
        for (RisultatoControlloCompleto risultatoControlloCompleto : richiesta.getRisultatiControlli()) {
            // The lookup key is the title's second code, which is not necessarily the complete
            // code used when the SaldoSuitabilityXML was built.
            controlloPerTitolo = risultatoControlloCompleto.getRisultatoControllo(titolo.getSecondoCodice());
            if (controlloPerTitolo != null) {
                appendControllo(controlloPerTitolo, xmlOS);
            }
        }

        xmlOS.append("</adeguatezza>");
        xmlOS.append("</titolo>");
    }

    /**
     * Elements come out in the order strategy code, network bank, date, wealth class, investable
     * amount. The strategy code is delegated to the inherited helper.
     */
    protected void appendParametriPicking(ParametriPicking parametriPicking, XMLOutputStream xmlOS) {
        xmlOS.append("<parametriPicking>");

        appendCodiceStrategia(parametriPicking.getCodiceStrategia(), xmlOS);

        xmlOS.append("<bancaRete>");
        xmlOS.append(parametriPicking.getBancaRete());
        xmlOS.append("</bancaRete>");

        xmlOS.append("<data>");
        xmlOS.append(parametriPicking.getData());
        xmlOS.append("</data>");

        xmlOS.append("<classeRicchezza>");
        xmlOS.append(parametriPicking.getClasseRicchezza());
        xmlOS.append("</classeRicchezza>");

        xmlOS.append("<importoInvestibile>");
        // The investable amount is unboxed, so a null amount throws NullPointerException instead
        // of writing an empty tag.
        xmlOS.append(parametriPicking.getImportoInvestibile().doubleValue());
        xmlOS.append("</importoInvestibile>");

        xmlOS.append("</parametriPicking>");
    }

    /**
     * The <vincoli> wrapper is written even for an empty list. A null list throws as soon as the
     * loop starts.
     */
    protected void appendVincoli(List<Vincolo> vincoli, XMLOutputStream xmlOS) {
        xmlOS.append("<vincoli>");
        // The constraints are written in list order, and each one always gets min, max and items.
        // Tipo and unita are optional.
        for (Vincolo vincolo : vincoli) {
            xmlOS.append("<vincolo>");

            xmlOS.append("<min>");
            xmlOS.append(vincolo.getMin());
            xmlOS.append("</min>");

            xmlOS.append("<max>");
            xmlOS.append(vincolo.getMax());
            xmlOS.append("</max>");

            // Every constraint is cast to VincoloEsteso, so a list holding plain Vincolo instances
            // fails here with ClassCastException.
            if (((VincoloEsteso) vincolo).getTipo() != null) {
                xmlOS.append("<tipo>");
                xmlOS.append(((VincoloEsteso) vincolo).getTipo());
                xmlOS.append("</tipo>");
            }

            if (vincolo.getUnita() != null) {
                xmlOS.append("<unita>");
                xmlOS.append(vincolo.getUnita());
                xmlOS.append("</unita>");
            }

            xmlOS.append("<items>");
            // Items keep their list order. Within each item, attributo is written only when
            // non-null, while valore is always written.
            for (ItemVincolo item : vincolo.getItems()) {
                xmlOS.append("<item>");

                if (item.getAttributo() != null) {
                    xmlOS.append("<attributo>");
                    xmlOS.append(item.getAttributo());
                    xmlOS.append("</attributo>");
                }

                xmlOS.append("<valore>");
                xmlOS.append(item.getValore());
                xmlOS.append("</valore>");

                // -1 means no maxac set
                if (item.getMaxac() != -1.0) {
                    // The check compares exactly against -1.0, so any other value, including other
                    // negatives such as -2.0, is written as is.
                    xmlOS.append("<maxac>");
                    xmlOS.append(item.getMaxac());
                    xmlOS.append("</maxac>");
                }

                xmlOS.append("</item>");
            }

            xmlOS.append("</items>");
            xmlOS.append("</vincolo>");
        }
        xmlOS.append("</vincoli>");
    }

    @Override
    protected List<SaldoSuitabilityXML> getListaTitoliPerPtf(PTF ptf) {
        List<SaldoSuitabilityXML> titoli = new ArrayList<SaldoSuitabilityXML>();

        for (int i = 0; i < ptf.getSaldi().size(); ++i) {
            SaldoSuitability saldo = (SaldoSuitability) ptf.getSaldi().get(i);
            double ctv = saldo.getCtv();
            // The original counter value wins only when it is set and differs from the current
            // one. For example, ctv 950.0 with ctvOrig 1000.0 gives 1000.0, while a null ctvOrig
            // keeps 950.0.
            if (saldo.getCtvOrig() != null && saldo.getCtvOrig().doubleValue() != saldo.getCtv()) {
                ctv = saldo.getCtvOrig();
            }
            // Quantity, requested value, the illiquid flag and the start date are copied from the
            // position without change.
            SaldoSuitabilityXML saldoXML = new SaldoSuitabilityXML(saldo.getCodiceCompleto(),
                    ctv, Double.NaN,
                    saldo.getQuantita(), Double.NaN,
                    saldo.getValoreRichiesta(), Double.NaN,
                    saldo.getIlliquido(),
                    saldo.getDataInizio());
            titoli.add(saldoXML);
        }
        return titoli;
    }

    /**
     * Pairs positions of the original and delta portfolios by index, so both must list the same
     * titles in the same order. A delta list shorter than the original throws
     * IndexOutOfBoundsException, and extra delta entries are ignored.
     */
    protected List<SaldoSuitabilityXML> getListaTitoliRichiesta(PtfIsr ptfOriginale, PtfIsr ptfDelta) {
        List<SaldoSuitabilityXML> titoli = new ArrayList<SaldoSuitabilityXML>();

        // If either saldi list is null, no pairing is attempted and an empty list is returned.
        if ((ptfOriginale.getSaldi() != null) && (ptfDelta.getSaldi() != null)) {
            for (int i = 0; i < ptfOriginale.getSaldi().size(); ++i) {
                SaldoSuitability saldo = (SaldoSuitability) ptfOriginale.getSaldi().get(i);
                SaldoSuitability saldoDelta = (SaldoSuitability) ptfDelta.getSaldi().get(i);

                double ctv = saldo.getCtv();
                double ctvDelta = saldoDelta.getCtv();
                // The same rule as in getListaTitoliPerPtf is applied separately to the original
                // and to the delta position. Each one uses its own ctvOrig when that is set and
                // differs from its ctv.
                if (saldo.getCtvOrig() != null && saldo.getCtvOrig().doubleValue() != saldo.getCtv()) {
                    ctv = saldo.getCtvOrig();
                }
                if (saldoDelta.getCtvOrig() != null && saldoDelta.getCtvOrig().doubleValue() != saldoDelta.getCtv()) {
                    ctvDelta = saldoDelta.getCtvOrig();
                }

                // The code, illiquid flag and start date come from the original position only.
                // Quantity and requested value are taken from both the original and the delta.
                SaldoSuitabilityXML saldoXML = new SaldoSuitabilityXML(saldo.getCodiceCompleto(),
                        ctv, ctvDelta,
                        saldo.getQuantita(), saldoDelta.getQuantita(),
                        saldo.getValoreRichiesta(), saldoDelta.getValoreRichiesta(),
                        saldo.getIlliquido(),
                        saldo.getDataInizio());

                titoli.add(saldoXML);
            }
            return titoli;
        } else {
            // Reached when either saldi list is null; the list is still empty here.
            return titoli;
        }
    }

}
