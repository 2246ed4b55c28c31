package eltavan.riskEngine.ppe.supplier;
import it.eltavan.paaengine.logic.Util;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.model.impl.ParametriProdottoKey;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.InfoTitoloPPE;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile;
import eltavan.riskEngine.ppe.model.OrizzonteTemporale;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.suitabilityEngine.model.HPBucket;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.BucketI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ProfiloTolleranza;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD2;
import eltavan.riskEngine.var.dataObject.PTF;

/**
 * Static helpers that turn the bank's horizon buckets and portfolio balances into per-bucket
 * arrays. Percentage arrays are filled in reverse bucket-index order.
 */
public class GestorePPEUtils {
    
    /**
     * Builds one horizon per configured bucket of the bank, each starting at 0 percent. Each
     * request HP bucket sets the percentage of the first horizon whose code matches ignoring case.
     * HP codes with no match are ignored, and a repeated code overwrites the earlier percentage.
     */
    private static List<OrizzonteTemporale> getListaOrizzontiTemporali(RichiestaSuitability richiesta) {
        
        List<BucketI> listaBucketOrizzontiTemporali = GestoreSuitability.getInstance().getParametri(richiesta.getParametriMifid().getCodiceBanca()).getOrizzontiTemporali();
        List<OrizzonteTemporale> listOrizzontiTemporali = new ArrayList<>();
        ListIterator<BucketI> iteratoreBucketOrizzontiTemporali = listaBucketOrizzontiTemporali.listIterator();
        while (iteratoreBucketOrizzontiTemporali.hasNext()) {
            BucketI bucket = iteratoreBucketOrizzontiTemporali.next();
            OrizzonteTemporale orizzonteTemporale = new OrizzonteTemporale();
            orizzonteTemporale.setCodice(bucket.getCodice());
            orizzonteTemporale.setPercentuale(0d);
            orizzonteTemporale.setMax(bucket.getMassimo());
            listOrizzontiTemporali.add(orizzonteTemporale);
        }
        List<HPBucket> listHPBucket = richiesta.getParametriMifid().getHpBucketList();
        ListIterator<HPBucket> listIteratorHPBucket = listHPBucket.listIterator();
        while (listIteratorHPBucket.hasNext())
        {
            HPBucket hpBucket = listIteratorHPBucket.next();
            ListIterator<OrizzonteTemporale> iteratoreOrizzontiTemporali = listOrizzontiTemporali.listIterator();
            while (iteratoreOrizzontiTemporali.hasNext()) {
                OrizzonteTemporale orizzonteTemporale = iteratoreOrizzontiTemporali.next();
                if (orizzonteTemporale.getCodice().equalsIgnoreCase(hpBucket.getCodice()))
                {
                    orizzonteTemporale.setPercentuale(hpBucket.getPerc());
                    break;
                }
            }
        }
        
        return listOrizzontiTemporali;
    }
    
    /**
     * Returns the bucket maxima in the order produced by ordinaListaOrizzontiTemporali. It returns
     * an empty array if that list is null.
     */
    public static double[] settaOrizzontiTemporali(RichiestaSuitability richiesta) {
        List<OrizzonteTemporale> listOrizzontiTemporali = 
                getListaOrizzontiTemporali(richiesta);
        listOrizzontiTemporali = ordinaListaOrizzontiTemporali(listOrizzontiTemporali);
        double[] orizzontiTemporali = new double[0];
        if (listOrizzontiTemporali != null)
        {
            ListIterator<OrizzonteTemporale> listIteratorOrizzontiTemporali = listOrizzontiTemporali.listIterator();
            orizzontiTemporali = new double[listOrizzontiTemporali.size()];
            int i = 0;
            while (listIteratorOrizzontiTemporali.hasNext())
            {
                OrizzonteTemporale ot = listIteratorOrizzontiTemporali.next();
                orizzontiTemporali[i] = ot.getMax();
                i++;
            }
        }
        return orizzontiTemporali;
    }
    
    /**
     * Client 2 computes the TMD per balance. Otherwise the flag chooses between the stored
     * per-simulation index and the unified TMD on the old portfolio.
     */
    public static double[] settaPercentualiOrizzontiTemporaliOrig(Richiesta54 richiesta54, boolean usaIotPrecalcolatoPerTitoloSel) {
        List<OrizzonteTemporale> listOrizzontiTemporali = getListaOrizzontiTemporaliNonInizializzati(richiesta54);
        listOrizzontiTemporali = ordinaListaOrizzontiTemporali(listOrizzontiTemporali);
        double[] percentualiOrizzontiTemporali = new double[listOrizzontiTemporali.size()];
        if (Util.isCliente2())
        {
            settaPercentualiOrizzonteTemporalePtfOrig2(richiesta54, percentualiOrizzontiTemporali);
        }
        // Uso iot precalcolato per selezionare titoli
        else if (usaIotPrecalcolatoPerTitoloSel)
        {
            settaPercentualiOrizzonteTemporalePtfOrig(richiesta54, percentualiOrizzontiTemporali);
        }
        else
        {
            settaPercentualiOrizzonteTemporalePtf(richiesta54, richiesta54.getPtfOld(), percentualiOrizzontiTemporali);
        }
        double sommaPerc = 0d;
        for(int i=0; i<percentualiOrizzontiTemporali.length; i++)
        {
            sommaPerc += percentualiOrizzontiTemporali[i];
        }
        // La percentuale mancante va sul primo bucket (sull'ultimo per cliente 6)
        int index = 0;
        if(Util.isCliente6())
        {
            index = percentualiOrizzontiTemporali.length-1;
        }
        if(sommaPerc < 1d)
        {
            // Only a shortfall is topped up; a sum above 1 is left as is. Example: 0.3, 0.5, 0.0
            // sums to 0.8, so slot 0 gets 0.2 and the result is 0.5, 0.5, 0.0. At least one bucket
            // is required, or the index is out of range.
            percentualiOrizzontiTemporali[index] += (1d - sommaPerc);
        }
        return percentualiOrizzontiTemporali;
    }
    
    /**
     * Same shortfall fill as the Richiesta54 variant, computed on the portfolio in essere.
     */
    public static double[] settaPercentualiOrizzontiTemporaliOrig(Richiesta51 richiesta51) {
        List<OrizzonteTemporale> listOrizzontiTemporali = getListaOrizzontiTemporaliNonInizializzati(richiesta51);
        listOrizzontiTemporali = ordinaListaOrizzontiTemporali(listOrizzontiTemporali);
        double[] percentualiOrizzontiTemporali = new double[listOrizzontiTemporali.size()];
        settaPercentualiOrizzonteTemporalePtf(richiesta51, richiesta51.getPtfInEssere(), percentualiOrizzontiTemporali);
        double sommaPerc = 0d;
        for(int i=0; i<percentualiOrizzontiTemporali.length; i++)
        {
            sommaPerc += percentualiOrizzontiTemporali[i];
        }
        int index = 0;
        if(Util.isCliente6())
        {
            index = percentualiOrizzontiTemporali.length-1;
        }
        if(sommaPerc < 1d)
        {
            percentualiOrizzontiTemporali[index] += (1d - sommaPerc);
        }
        return percentualiOrizzontiTemporali;
    }
    
    public static double[] settaPercentualiOrizzontiTemporali(RichiestaSuitability richiesta) {
        List<OrizzonteTemporale> listOrizzontiTemporali = getListaOrizzontiTemporali(richiesta);
        listOrizzontiTemporali = ordinaListaOrizzontiTemporali(listOrizzontiTemporali);
        List<BucketI> orizzontiSE = GestoreSuitability.getInstance().getParametri(richiesta.getParametriMifid().getCodiceBanca()).getOrizzontiTemporali();
        double[] percentualiOrizzontiTemporali = new double[orizzontiSE.size()];
        if (orizzontiSE != null)
        {
            int j = 0;
            // Buckets are walked from last to first while j counts up, so the result is in reverse
            // configuration order. Example: buckets A, B, C give C, B, A. A slot stays 0 when no
            // horizon has the same maximum. If several match, the last one wins.
            for (int i = orizzontiSE.size() - 1; i >= 0; i--)
            {
                BucketI buck = orizzontiSE.get(i);
                double soglia = buck.getMassimo();
                Iterator iterator = listOrizzontiTemporali.iterator();
                while (iterator.hasNext())
                {
                    OrizzonteTemporale ot = (OrizzonteTemporale) iterator.next();
                    // Exact comparison holds because each horizon's maximum was copied from the
                    // same bucket getter.
                    if (Double.compare(soglia, ot.getMax()) == 0)
                    {
                        percentualiOrizzontiTemporali[j] = ot.getPercentuale();
                    }
                }
                j++;
            }
        }
        return percentualiOrizzontiTemporali;
    }
    
    public static double[] settaPercentualiCostiRichiesta51(Richiesta51 richiesta) {
        List<OrizzonteTemporale> listOrizzontiTemporali = getListaOrizzontiTemporali(richiesta);
        listOrizzontiTemporali = ordinaListaOrizzontiTemporali(listOrizzontiTemporali);
        String bancaRete = richiesta.getParametriPicking().getBancaRete();
        Map<String, Double> soglieLiq = ((ProfiloTolleranza) GestoreSuitability.getInstance().getParametri(bancaRete).getProfiloTolleranza(richiesta.getParametriMifid().getRischio()))
                .getSoglieLiqPerHP();
        List<BucketI> orizzontiSE = GestoreSuitability.getInstance().getParametri(bancaRete).getOrizzontiTemporali();
        if (soglieLiq == null || soglieLiq.size() == 0)
        {
            // With no liquidity thresholds the result is all zeros, one per bucket.
            return new double[orizzontiSE.size()];
        }
        else
        {
            // The array is sized by the number of thresholds but indexed per bucket, so there must
            // be at least as many thresholds as buckets. Any extra slots stay 0.
            double[] percentualiCosti = new double[soglieLiq.size()];
            if (orizzontiSE != null)
            {
                int j = 0;
                for (int i = orizzontiSE.size() - 1; i >= 0; i--)
                {
                    BucketI buck = orizzontiSE.get(i);
                    Iterator iterator = listOrizzontiTemporali.iterator();
                    while (iterator.hasNext())
                    {
                        OrizzonteTemporale ot = (OrizzonteTemporale) iterator.next();
                        // This match is case-sensitive, while getListaOrizzontiTemporali matches
                        // codes ignoring case.
                        if (buck.getCodice().equals(ot.getCodice()))
                        {
                            percentualiCosti[j] = ot.getPercentuale();
                        }
                    }
                    j++;
                }
            }
            return percentualiCosti;
        }
    }
    
    public static double getCtvPtfMantengoFasePreliminareRinnovoPO(Richiesta51 richiesta51)
    {
        PTF ptfMantengo = richiesta51.getPtfMantengo();
        PTF ptfInEssere = richiesta51.getPtfInEssere();
        // Returns 0 unless both portfolios have balances and the in-essere list is not empty. An
        // empty mantengo list just adds nothing from it.
        if (ptfMantengo != null && ptfMantengo.getSaldi() != null && ptfInEssere != null && ptfInEssere.getSaldi() != null && !ptfInEssere.getSaldi().isEmpty())
        {
            double ctvPtf = 0d;
            for (Object saldoObj1 : ptfInEssere.getSaldi())
            {
                SaldoSuitability saldoPtfInEssere = (SaldoSuitability) saldoObj1;
                String primoCodice = saldoPtfInEssere.getCodice();
                String secondoCodice = saldoPtfInEssere.getSecondoCodice();

                String codiceTitolo = saldoPtfInEssere.getCodiceCompleto();
                double ctvInEssereOriginale = saldoPtfInEssere.getCtv();
                if (GestoreTitoli.getInstance().isTitoloPrenotatoRinnovoPO(richiesta51, primoCodice, secondoCodice, codiceTitolo))
                {
                    GestoreTitoli.getInstance().updateTitoliPrenotatiMap(richiesta51, primoCodice, secondoCodice, codiceTitolo, ctvInEssereOriginale);
                    ctvPtf += ctvInEssereOriginale;
                }
                else if (GestoreTitoli.getInstance().isTitoloInScadenza(richiesta51, primoCodice, secondoCodice, codiceTitolo))
                {
                    GestoreTitoli.getInstance().updateTitoliInScadenzaMap(richiesta51, primoCodice, secondoCodice, codiceTitolo, ctvInEssereOriginale);
                }

                // Considero il CTV di titolo in Ptf mantengo
                if (GestoreTitoli.getInstance().isTitoloInPtfMantengo(richiesta51, primoCodice, secondoCodice, codiceTitolo))
                {
                    for (Object saldoObj2 : ptfMantengo.getSaldi())
                    {
                        SaldoSuitability saldoPtfMantengo = (SaldoSuitability) saldoObj2;
                        if (codiceTitolo.equalsIgnoreCase(saldoPtfMantengo.getCodiceCompleto()))
                        {
                            // A reserved title's CTV was already added from the in-essere balance,
                            // so it is skipped here so it is not counted twice. Titles in the
                            // scadenza map are skipped too. That map is read after this
                            // iteration's scadenza update, so keep the update before this check.
                            if (!GestoreTitoli.getInstance().isTitoloPrenotatoRinnovoPO(richiesta51, primoCodice, secondoCodice, codiceTitolo) && !richiesta51.getTitoliInScadenzaMap().containsKey(codiceTitolo))
                            {
                                ctvPtf += saldoPtfMantengo.getCtv();
                                System.out.println(codiceTitolo + " " + ctvPtf);
                            }
                            // Only the first mantengo balance with the same code, ignoring case,
                            // is considered.
                            break;
                        }
                    }
                }
            }
            return ctvPtf;
        }
        else
        {
            return 0d;
        }
    }

    public static double calcolaCtvComponenteMantengoDaIlliquidiMantengoInPtfInEssereFasePreliminareRinnovoPO(Richiesta51 richiesta51, Strategia strategia)
    {
        double ctvComponenteMantengoDaIlliquidiMantengoInPtfInEssere = 0d;
        boolean mantieniIlliquidi = strategia.getVincoloMantieniIlliquidi() == 1;
        boolean mantieniMantengo = strategia.getVincoloMantengo() == 1;
        // Everything depends on the illiquid constraint. With it off the result is 0 even if the
        // mantengo constraint is on. Inside the loop the mantengo flag only adds mantengo products
        // on top of the illiquid ones.
        if (mantieniIlliquidi)
        {
            for (Object saldoObject : richiesta51.getPtfInEssere().getSaldi())
            {
                SaldoSuitability saldo = (SaldoSuitability) saldoObject;
                String primoCodice = saldo.getCodice();
                String codiceCatalogo = saldo.getCodiceCatalogo();
                String secondoCodice = saldo.getSecondoCodice();
                String codiceCompleto = saldo.getCodiceCompleto();
                // Clients 0 and 6 key titles by full code, all others by catalog code. The
                // scadenza map is always checked by full code, and product parameters by catalog
                // code.
                String codiceTitolo = (!Util.isCliente0() && !Util.isCliente6() ? codiceCatalogo : codiceCompleto);
                if (!GestoreTitoli.getInstance().isTitoloInPtfMantengo(richiesta51, primoCodice, secondoCodice, codiceTitolo)
                        && !GestoreTitoli.getInstance().isTitoloPrenotatoRinnovoPO(richiesta51, primoCodice, secondoCodice, codiceTitolo)
                        && !GestoreTitoli.getInstance().isTitoloInVincoloMantengoPerSingoloIsinInRichiesta(richiesta51, primoCodice)
                        && !richiesta51.getTitoliInScadenzaMap().containsKey(codiceCompleto))
                {
                    ParametriProdottoKey ppk = new ParametriProdottoKey();
                    ppk.setCodiceIsin(saldo.getCodiceCatalogo());
                    ParametriProdotto pp = GestoreProdottiPPE.getInstance().getParametriProdotto(ppk);
                    if (pp != null)
                    {
                        String attributoIlliquido = PPEVariablesI.HEADER_ISILLIQUIDO.getValue();
                        // Client 0 matches a different illiquid value. For BPI requests both the
                        // header and the value change.
                        String valoreIlliquido = (!Util.isCliente0() ? PPEVariablesI.VALORE_ILLIQUIDO.getValue() : PPEVariablesI.VALORE_ISILLIQUIDO.getValue());
                        if (Util.isCliente0() && richiesta51.isRichiestaBPI())
                        {
                            attributoIlliquido = PPEVariablesI.HEADER_ISILLIQUIDO_BPI.getValue();
                            valoreIlliquido = PPEVariablesI.VALORE_ISILLIQUIDO_BPI.getValue();
                        }
                        if ((mantieniIlliquidi && pp.isSelectable(attributoIlliquido, valoreIlliquido)) || (mantieniMantengo && pp.isSelectable(PPEVariablesI.HEADER_ISMANTENGO.getValue(), PPEVariablesI.VALORE_ISMANTENGO.getValue())))
                        {
                            double ctv;
                            // The delta lookup always uses the catalog code, even where the title
                            // key is the full code. A non-NaN delta switches to the summed CTV
                            // instead of the plain in-essere one.
                            if (!Double.isNaN(GestoreTitoli.getInstance().getCtvDeltaNonModificatoInPtfInEssereDelta(richiesta51, primoCodice, secondoCodice, codiceCatalogo)))
                            {
                                ctv = GestoreTitoli.getInstance().getCtvInPtfInEssereSomma(richiesta51, primoCodice, secondoCodice, codiceTitolo);
                            }
                            else
                            {
                                ctv = GestoreTitoli.getInstance().getCtvInPtfInEssere(richiesta51, primoCodice, secondoCodice, codiceTitolo);
                            }
                            ctvComponenteMantengoDaIlliquidiMantengoInPtfInEssere += ctv;
                        }
                    }
                }
            }
        }
        return ctvComponenteMantengoDaIlliquidiMantengoInPtfInEssere;
    }

    public static void settaPercentualiOrizzonteTemporalePtf(Richiesta51 richiesta51, PtfIsr ptf, double percentualiOrizzontiTemporali[])
    {
        double ctvPtf = GestorePortafogliSE.getCtvPtf(ptf);
        int nBucket = percentualiOrizzontiTemporali.length;
        InfoTitoloPPE infoTitoloPPE;
        for (Object sObj : ptf.getSaldi())
        {
            SaldoSuitability saldo = (SaldoSuitability) sObj;        
            // Same keying rule as elsewhere: clients 0 and 6 use the full code, others the catalog
            // code.
            String codiceTitolo = (!Util.isCliente0() && !Util.isCliente6() ? saldo.getCodiceCatalogo() : saldo.getCodiceCompleto());
            infoTitoloPPE = richiesta51.getInfoTitoliMap().get(codiceTitolo);
            if (infoTitoloPPE != null)
            {
                TitoloPPE titoloPPE = infoTitoloPPE.getTitoloPPE();
                int indiceOT = titoloPPE.getIndiceOrizzonteTemporale();
                if (indiceOT >= 0 && indiceOT < percentualiOrizzontiTemporali.length)
                {
                    if (ctvPtf > 0d)
                    {
                        // I bucket sono riempiti in ordine inverso rispetto all'indice dell'orizzonte
                        percentualiOrizzontiTemporali[nBucket - indiceOT - 1] += (saldo.getCtv() / ctvPtf);
                    }
                }
            }
        }
    }
    
    public static void settaPercentualiOrizzonteTemporalePtfOrig(Richiesta54 richiesta54, double[] percentualiOrizzontiTemporali) {
        PtfIsr ptf = richiesta54.getPtfOld();
        double ctvPtf = GestorePortafogliSE.getCtvPtf(ptf);
        int nBucket = percentualiOrizzontiTemporali.length;
        InfoTitoloSelezionabile infoTitoloSelezionabile;
        for (Object sObj : ptf.getSaldi()) {
            SaldoSuitability saldo = (SaldoSuitability) sObj;
            // Keyed by full code for every client. Balances missing from the selectable map are
            // skipped.
            infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(saldo.getCodiceCompleto());            
            if (infoTitoloSelezionabile == null)
            {
                continue;
            }
            int indiceOT = infoTitoloSelezionabile.getIndiceOrizzonteTemporalePerSimulazione();
            if (indiceOT >= 0 && indiceOT < percentualiOrizzontiTemporali.length) {
                if (ctvPtf > 0d) {
                    percentualiOrizzontiTemporali[nBucket - indiceOT - 1]
                            += (saldo.getCtv() / ctvPtf);
                }
            }
        }
    }
    
    public static void settaPercentualiOrizzonteTemporalePtf(Richiesta54 richiesta54, PtfIsr ptf, double percentualiOrizzontiTemporali[])
    {
        double ctvPtf = GestorePortafogliSE.getCtvPtf(ptf);
        int nBucket = percentualiOrizzontiTemporali.length;
        for (Object sObj : ptf.getSaldi())
        {
            SaldoSuitability saldo = (SaldoSuitability) sObj;
            // The index defaults to 0 when the product has no parameters. Such balances land in
            // the last slot instead of being skipped.
            int indiceOT = 0;
            double qta = saldo.getQuantita();
            double ctv = saldo.getCtv();
            double ctvDelta = 0d;
            Integer dataInizio = saldo.getDataInizio();
            Double vitaResidua = null;

            ParametriProdottoKey ppk = new ParametriProdottoKey();
            // Product parameters are looked up by the second code here, not by catalog code.
            ppk.setCodiceIsin(saldo.getSecondoCodice());
            ParametriProdotto pp = GestoreProdottiPPE.getInstance().getParametriProdotto(ppk);
            if (pp != null)
            {
                SaldoSuitability saldoTMD = creaSaldoSuitabilityPerCalcoloTMDunificato(richiesta54, saldo.getCodiceCompleto(), pp, ctv, qta, dataInizio, vitaResidua);                
                // The old-position date is computed with zero delta and a null residual life.
                long dataTMD = CalcolatoreTMD.determinaDataPosizioneOld(saldoTMD, ctvDelta);
                CalcolatoreTMD calcolatoreTMD = new CalcolatoreTMD();
                double tempoResiduo = calcolatoreTMD.calcolaTempoResiduoUnificato(saldoTMD, dataTMD, richiesta54.getParametriMifid().getServizio(), 1d);
                double[] orizzontiTemporali = settaOrizzontiTemporali(richiesta54);
                indiceOT = calcolaIndiceOrizzonteTemporale(tempoResiduo, orizzontiTemporali);

            }
            if (indiceOT >= 0 && indiceOT < percentualiOrizzontiTemporali.length)
            {
                if (ctvPtf > 0d)
                {
                    percentualiOrizzontiTemporali[nBucket - indiceOT - 1] += (saldo.getCtv() / ctvPtf);
                }
            }
        }
    }

    public static void settaPercentualiOrizzonteTemporalePtfOrig2(Richiesta54 richiesta54, double[] percentualiOrizzontiTemporali) {
        PtfIsr ptf = richiesta54.getPtfOld();
        double ctvPtf = GestorePortafogliSE.getCtvPtf(ptf);
        int nBucket = percentualiOrizzontiTemporali.length;
        for (Object sObj : ptf.getSaldi()) {
            SaldoSuitability saldo = (SaldoSuitability) sObj;
            // Only code, start date, illiquid life, illiquid flag and CTV are copied into the
            // balance passed to the TMD. Every balance gets an index, with no product lookup.
            SaldoSuitability saldoTMD = new SaldoSuitability();
            saldoTMD.setCodice(saldo.getCodiceCompleto());
            saldoTMD.setDataInizio(saldo.getDataInizio());
            saldoTMD.setVitaIlliquida(saldo.getVitaIlliquida());
            saldoTMD.setIlliquido(saldo.getIlliquido());
            saldoTMD.setCtv(saldo.getCtv());
            CalcolatoreTMD2 calcolatoreTMD2 = new CalcolatoreTMD2();
            double tempoResiduo = calcolatoreTMD2.calcolaTMD(saldoTMD, richiesta54.getParametriMifid().getServizio());
            double[] orizzontiTemporali = settaOrizzontiTemporali(richiesta54);
            int indiceOT = calcolaIndiceOrizzonteTemporale(tempoResiduo, orizzontiTemporali);
            if (indiceOT >= 0 && indiceOT < percentualiOrizzontiTemporali.length) {
                if (ctvPtf > 0d) {
                    percentualiOrizzontiTemporali[nBucket - indiceOT - 1] += (saldo.getCtv() / ctvPtf);
                }
            }
        }
    }
}
