/*
 * Builds the PPE parameter tree from a SAX stream, then registers it with the GestorePPE singleton
 * and records it in a Richiesta59 reply. startElement creates an empty model object for each
 * container tag and raises context flags. endElement writes text values into whichever objects are
 * current, then attaches each finished object to its parent collection and nulls the field.
 * Several tag names (codiceListaTitoli, famigliaStrategie, bancaRete, strategia, codice) occur in
 * more than one context, so the flags and the order of the if-else branches decide which object
 * receives them. Lookups by list code search the lists already stored, so listeTitoli must close
 * before any code refers to them.
 */
package eltavan.riskEngine.ppe.xmlIO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import eltavan.riskEngine.ppe.model.BancaRete;
import eltavan.riskEngine.ppe.model.Cluster;
import eltavan.riskEngine.ppe.model.FamigliaStrategie;
import eltavan.riskEngine.ppe.model.FasciaAderenza;
import eltavan.riskEngine.ppe.model.ListaItem;
import eltavan.riskEngine.ppe.model.ListaTitoli;
import eltavan.riskEngine.ppe.model.ModelloServizio;
import eltavan.riskEngine.ppe.model.ParametriSessionePicking;
import eltavan.riskEngine.ppe.model.Richiesta59;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.model.VincoloEsteso;
import eltavan.riskEngine.ppe.supplier.GestorePPE;
import eltavan.riskEngine.ppe.supplier.ParametriPPE;
import eltavan.riskEngine.suitabilityEngine.model.governance.BancaReteI;
import eltavan.riskEngine.var.xmlIO.XMLReaderVar;
import eltavan.riskEngine.xmlIO.XMLValore;

public class XMLReaderParametriPPE extends XMLReaderVar {
	
	/**
	 * Set only between listaBancheReti tags, where each bancaRete value is a plain code added to
	 * the current strategia.
	 */
	private boolean isInsideListaBancheReti = false;
	/**
	 * Set only between bancheReti tags, where each bancaRete becomes a BancaRete object in the
	 * admissible list.
	 */
	private boolean isInsideListaBancheRetiAmmissibili = false;
	/**
	 * With isInsideModelloDiServizio, picks which of the three codiceListaTitoli handlers runs:
	 * list definition, service-model reference or constraint reference.
	 */
	private boolean isInsideVincoloListaTitoli = false;
	private boolean isInsideModelloDiServizio = false;
	private boolean isInsideStrategia = false;
	private boolean isInsideCluster = false;
	/**
	 * Makes a bare codice tag count only as an entry of the contenimentoAC set.
	 */
	private boolean insideContenimentoAC = false;
	
	private Strategia strategia;
	private Collection<ListaTitoli> listeTitoli;
	private ListaTitoli listaTitoli;
	private ListaItem listaItem;
	private VincoloEsteso vincoloListaTitoli;
	private FamigliaStrategie famigliaStrategie;
	private Cluster cluster;
	private Collection<Cluster> clusters;
	private ModelloServizio modelloServizio;
	private Collection<ModelloServizio> modelliServizio;
	private Collection<Strategia> strategieEffettivePerCluster;
	private BancaRete bancaRete;
	private Collection<BancaReteI> bancheReti;
	private FasciaAderenza fasciaAderenza;
	private Collection<FasciaAderenza> fasceAderenza;
	private ParametriPPE parametriPPE;
	private Set<String> setContenimentoAC;


	public void startElement(String uri, String localName, String qname,
			Attributes attributes) throws SAXException {

		// The endElement for parametriPPE casts richiesta to Richiesta59, so this root tag must
		// open before any parametriPPE closes.
		if("richiesta59".equals(localName)) {
			richiesta = new Richiesta59();
		} else if("parametriPPE".equals(localName)) {
			parametriPPE = new ParametriPPE();
		} else if ("fasceAderenza".equals(localName)) {
			fasceAderenza = new ArrayList<FasciaAderenza>();
		} else if ("fasciaAderenza".equals(localName)) {
			fasciaAderenza = new FasciaAderenza();
		} else if("bancheReti".equals(localName)) {
			isInsideListaBancheRetiAmmissibili = true;
			bancheReti = new ArrayList<BancaReteI>();
		} else if("bancaRete".equals(localName) && isInsideListaBancheRetiAmmissibili) {
			bancaRete = new BancaRete();
		} else if("listeTitoli".equals(localName)) {
			listeTitoli = new ArrayList<ListaTitoli>();
		} else if("listaTitoli".equals(localName)) {
			listaTitoli = new ListaTitoli();
		} else if("listaItem".equals(localName)) {
			listaItem = new ListaItem();
		} else if("modelliServizio".equals(localName)) {
			modelliServizio = new ArrayList<ModelloServizio>();
		} else if("modelloServizio".equals(localName)) {
			isInsideModelloDiServizio = true;
			modelloServizio = new ModelloServizio();
		} else if("famigliaStrategie".equals(localName)) {
			famigliaStrategie = new FamigliaStrategie();
		} else if("listaCluster".equals(localName)) {
			clusters = new ArrayList<Cluster>();
		} else if("cluster".equals(localName)) {
			isInsideCluster = true;
			cluster = new Cluster();
		} else if("listaStrategie".equals(localName) && isInsideCluster) {
			strategieEffettivePerCluster = new ArrayList<Strategia>();
		} else if("strategia".equals(localName) && isInsideCluster) {
			isInsideStrategia = true;
			strategia = new Strategia();
		} else if("contenimentoAC".equals(localName)) {
			insideContenimentoAC = true;
			setContenimentoAC = new HashSet<String>();
		} else if("listaBancheReti".equals(localName)) {
			isInsideListaBancheReti = true;
		}else if("vincoloListaTitoli".equals(localName)) {
			isInsideVincoloListaTitoli = true;
			vincoloListaTitoli = new VincoloEsteso();
		}
	}


	public void endElement(String uri, String localName, String qname,
			XMLValore valore) throws SAXException {

		// Parameters go to the singleton first; the reply then records only the admissible bank
		// networks, the security lists and the service models, not strategies or adherence bands.
		if("parametriPPE".equals(localName)) {
			GestorePPE.getInstance().initParametriPPE(parametriPPE);
			// The reply lists what the request loaded: one group per parametriPPE, numbered from 1.
			ParametriSessionePicking caricati = new ParametriSessionePicking();
			caricati.setBancheReti((Collection) parametriPPE.getBancheReti());
			caricati.setListeTitoli(parametriPPE.getListeTitoli());
			caricati.setModelliServizio(parametriPPE.getModelliServizio());
			((Richiesta59) richiesta).getParametriPPE().put(Long.valueOf(((Richiesta59) richiesta).getParametriPPE().size() + 1), caricati);
		} else if ("fasceAderenza".equals(localName)) {
			modelloServizio.setFasceAderenza(fasceAderenza);
			parametriPPE.getMs2fad().put(modelloServizio.getCodice(), fasceAderenza);
		} else if ("fasciaAderenza".equals(localName)) {
			// Bands are appended when they close, so every child value above has already filled
			// the current band.
			fasceAderenza.add(fasciaAderenza);
		} else if ("codiceFasciaAderenza".equals(localName)) {
			fasciaAderenza.setCodiceFasciaAderenza(valore.getString());
		} else if ("maxAderenzaPtfOld".equals(localName)) {
			fasciaAderenza.setMaxAderenzaPtfOld(valore.getDouble());
		} else if ("maxPatrimonio".equals(localName)) {
			fasciaAderenza.setMaxPatrimonio(valore.getDouble());
		} else if ("algoritmoAderenza".equals(localName)) {
			fasciaAderenza.setAlgoritmoAderenza(valore.getString());
		} else if ("sogliaAderenza".equals(localName)) {
			fasciaAderenza.setSogliaAderenza(valore.getDouble());
		} else if ("sogliaMigliorativa".equals(localName)) {
			fasciaAderenza.setSogliaMigliorativa(valore.getDouble());
		} else if ("sogliaGialla".equals(localName)) {
			fasciaAderenza.setSogliaGialla(valore.getDouble());
		} else if ("sogliaRossa".equals(localName)) {
			fasciaAderenza.setSogliaRossa(valore.getDouble());
		} else if ("decremento".equals(localName)) {
			fasciaAderenza.setDecremento(valore.getDouble());
		} else if("bancheReti".equals(localName)) {
			parametriPPE.setBancheReti(bancheReti);
			isInsideListaBancheRetiAmmissibili = false;
		} else if("bancaRete".equals(localName) && isInsideListaBancheRetiAmmissibili) {
			bancaRete.setCodice(valore.getString());
			bancheReti.add(bancaRete);
		} else if("listeTitoli".equals(localName)) {
			// The finished list is published here so that later lookups by code can search it.
			parametriPPE.setListeTitoli(listeTitoli);
			listeTitoli = null;
		} else if("listaTitoli".equals(localName)) {
			listeTitoli.add(listaTitoli);
			listaTitoli = null;
		} else if("codiceListaTitoli".equals(localName) && !isInsideModelloDiServizio && !isInsideVincoloListaTitoli) {
			listaTitoli.setCodiceListaTitoli(valore.getString());
		} else if("codiceListaTitoli2".equals(localName) && !isInsideModelloDiServizio && !isInsideVincoloListaTitoli) {
			listaTitoli.setCodiceListaTitoli(valore.getString());
		} else if("listaItem".equals(localName)) {
			// Items are added in document order as each listaItem closes.
			listaTitoli.addListaItem(listaItem);
			listaItem = null;
		} else if("attributo".equals(localName)) {
			listaItem.setAttributo(valore.getString());
		} else if("valore".equals(localName)) {
			listaItem.setValore(valore.getString());
		} else if("modelliServizio".equals(localName)) {
			parametriPPE.setModelloServizio(modelliServizio);
		} else if("modelloServizio".equals(localName)) {
			modelliServizio.add(modelloServizio);
			modelloServizio = null;
			// Clearing the flag sends later codiceListaTitoli tags back to list definitions.
			isInsideModelloDiServizio = false;
		} else if("codiceModelloServizio".equals(localName)) {
			modelloServizio.setCodice(valore.getString());
		} else if("codiceListaTitoli".equals(localName) && isInsideModelloDiServizio && !isInsideVincoloListaTitoli) {
			Iterator<ListaTitoli> iter = parametriPPE.getListeTitoli().iterator();
			boolean listaTrovata = false;
			while(iter.hasNext() && !listaTrovata) {
				ListaTitoli listaTitoliCorrente = iter.next();
				if(Objects.equals(listaTitoliCorrente.getCodiceListaTitoli(), valore.getString())) {
					modelloServizio.setCodiceListaTitoli(valore.getString());
					modelloServizio.setListaTitoli(listaTitoliCorrente);
					listaTrovata = true;
				}
			}
		} else if("codiceListaTitoli2".equals(localName) && isInsideModelloDiServizio && !isInsideVincoloListaTitoli) {
			Iterator<ListaTitoli> iter = parametriPPE.getListeTitoli().iterator();
			boolean listaTrovata = false;
			while(iter.hasNext() && !listaTrovata) {
				ListaTitoli listaTitoliCorrente = iter.next();
				if(Objects.equals(listaTitoliCorrente.getCodiceListaTitoli(), valore.getString())) {
					modelloServizio.setCodiceListaTitoli(valore.getString());
					modelloServizio.setListaTitoli(listaTitoliCorrente);
					listaTrovata = true;
				}
			}
		} else if("famigliaStrategie".equals(localName) && isInsideModelloDiServizio && !isInsideStrategia) {
			modelloServizio.addFamigliaStrategie(famigliaStrategie);
			famigliaStrategie = null;
		} else if("dataUltimaModificaFS".equals(localName) && isInsideModelloDiServizio) {
			famigliaStrategie.setDataUltimaModificaFS(valore.getLong());
		} else if("codiceFamigliaStrategie".equals(localName) && isInsideModelloDiServizio) {
			famigliaStrategie.setCodiceFamigliaStrategie(valore.getString());
		} else if("descrizioneFamigliaStrategie".equals(localName)) {
			famigliaStrategie.setDescrizioneFamigliaStrategie(valore.getString());
		} else if("segmentoFamiglia".equals(localName)) {
			famigliaStrategie.setSegmento(valore.getString());
		} else if("etaMassima".equals(localName)) {
			famigliaStrategie.setEtaMassima(valore.getInt());
		} else if("priorita".equals(localName)) {
			famigliaStrategie.setPriorita(valore.getInt());
		} else if("codiceCompagnia".equals(localName)) {
			famigliaStrategie.setCodiceCompagnia(valore.getString());
		} else if("strategiaDedicataProdotto".equals(localName)) {
			famigliaStrategie.setStrategiaDedicataProdotto(valore.getString());
		} else if("codiceProdotto".equals(localName)) {
			famigliaStrategie.setCodiceProdotto(valore.getString());
		} else if("ramoPolizza".equals(localName)) {
			famigliaStrategie.setRamoPolizza(valore.getString());
		} else if("bancaReteFamigliaStrategie".equals(localName)) {
			famigliaStrategie.addListaBancheReti(valore.getString());
		} else if("listaCluster".equals(localName) ) {
			// A cluster list closing inside a model replaces any clusters set earlier on that
			// model.
			modelloServizio.setClusters(clusters);
		} else if("cluster".equals(localName) ) {
			clusters.add(cluster);
			cluster = null;
			// Clearing the flag stops strategia and listaStrategie from being recognised until the
			// next cluster opens.
			isInsideCluster = false;
		} else if("codiceCluster".equals(localName) ) {
			cluster.setCodice(valore.getString());
		} else if("minRicchezza".equals(localName) ) {
			cluster.setMinRicchezza(valore.getDouble());
		} else if("maxRicchezza".equals(localName) ) {
			cluster.setMaxRicchezza(valore.getDouble());
		} else if("listaStrategie".equals(localName) && isInsideCluster) {
			// The cluster gets the list collected since listaStrategie opened; nulling it means a
			// strategia outside a listaStrategie would have no list to join.
			cluster.setStrategie(strategieEffettivePerCluster);
			strategieEffettivePerCluster = null;
		} else if("strategia".equals(localName) && isInsideCluster) {
			// The same Strategia object goes into both the global parameter set and the current
			// cluster's list.
			parametriPPE.addStrategia(strategia);
			strategieEffettivePerCluster.add(strategia);
			strategia = null;
			isInsideStrategia = false;
		} else if("codiceStrategia".equals(localName)) {
			strategia.setCodice(valore.getString());
		} else if("famigliaStrategie".equals(localName) && isInsideStrategia) {
			strategia.setFamigliaStrategie(valore.getString());
		} else if("dataInizioValidita".equals(localName)) {
			strategia.setDataInizioValidita(valore.getInt());
		} else if("dataUltimaModifica".equals(localName)) {
			strategia.setDataUltimaModifica(valore.getLong());
		} else if("nomeStrategia".equals(localName)) {
			strategia.setNome(valore.getString());
		} else if("descrizioneStrategia".equals(localName)) {
			strategia.setDescrizione(valore.getString());
		} else if("tipoPtfModello".equals(localName)) {
			strategia.setTipoPtfModello(valore.getInt());
		} else if("vincoloMantieniIlliquidi".equals(localName)) {
			strategia.setVincoloMantieniIlliquidi(valore.getInt());
		} else if("vincoloMantengo".equals(localName)) {
			strategia.setVincoloMantengo(valore.getInt());
		} else if("vincoloConcentrazioneCreditizia".equals(localName)) {
			strategia.setVincoloConcentrazioneCreditizia(valore.getDouble());
		}  else if("maxPosizioniAllocate".equals(localName)) {
			strategia.setMaxPosizioniAllocate(valore.getInt());
		} else if("minPosizioniAllocate".equals(localName)) {
			strategia.setMinPosizioniAllocate(valore.getInt());
		} else if("lottoRicchezzaAggiuntivaInvestibile".equals(localName)) {
			strategia.setLottoRicchezzaAggiuntivaInvestibile(valore.getDouble());
		} else if("minPosizioniPerLottoRicchezzaAggiuntivaInvestibile".equals(localName)) {
			strategia.setMinPosizioniPerLottoRicchezzaAggiuntivaInvestibile(valore.getInt());
		} else if("maxPosizioniPerLottoRicchezzaAggiuntivaInvestibile".equals(localName)) {
			strategia.setMaxPosizioniPerLottoRicchezzaAggiuntivaInvestibile(valore.getInt());
		} else if("algoritmoPPE".equals(localName)) {
			strategia.setAlgoritmoPPE(valore.getString());
		} else if ("contenimentoAC".equals(localName)) {
			// The set is handed over whole; clearing the flag makes later bare codice tags match
			// no branch.
			insideContenimentoAC = false;
			strategia.setSetContenimentoAC(setContenimentoAC);
		} else if ("codice".equals(localName) && insideContenimentoAC) {
			setContenimentoAC.add(valore.getString());
		} else if("arrotondamentoPercentualiIntere".equals(localName)) {
			strategia.setArrotondamentoPercentualiIntere(valore.getInt());
		} else if("arrotondamentoParteDelta".equals(localName)) {
			strategia.setArrotondamentoParteDelta(valore.getInt());
		} else if("listaBancheReti".equals(localName)) {
			isInsideListaBancheReti = false;
		} else if("bancaRete".equals(localName) && isInsideListaBancheReti) {
			strategia.addListaBancheReti(valore.getString());
		} else if("vincoloListaTitoli".equals(localName)) {
			// A constraint is attached to the strategia only if it got a unita; otherwise it is
			// dropped. Either way the field and flag are reset.
			if (vincoloListaTitoli.getUnita() != null) {
				strategia.addVincolo(vincoloListaTitoli);
			}
			vincoloListaTitoli = null;
			isInsideVincoloListaTitoli = false;
		} else if("codiceListaTitoli".equals(localName) && isInsideModelloDiServizio && isInsideVincoloListaTitoli) {
			Iterator<ListaTitoli> iter = parametriPPE.getListeTitoli().iterator();
			boolean listaTrovata = false;
			while(iter.hasNext() && !listaTrovata) {
				ListaTitoli listaTitoliCorrente = iter.next();
				if(Objects.equals(listaTitoliCorrente.getCodiceListaTitoli(), valore.getString())) {
					listaTrovata = true;
					vincoloListaTitoli.setCodiceListaTitoli(valore.getString());
				}
			}
		} else if("codiceListaTitoli2".equals(localName) && isInsideModelloDiServizio && isInsideVincoloListaTitoli) {
			// A null or empty second code is set to "" explicitly; a non-empty code that matches
			// no stored list leaves the field as it was.
			if (valore.getString() != null && !"".equalsIgnoreCase(valore.getString())) {
				Iterator<ListaTitoli> iter = parametriPPE.getListeTitoli().iterator();
				boolean listaTrovata = false;
				while(iter.hasNext() && !listaTrovata) {
					ListaTitoli listaTitoliCorrente = iter.next();
					if(Objects.equals(listaTitoliCorrente.getCodiceListaTitoli(), valore.getString())) {
						listaTrovata = true;
						vincoloListaTitoli.setCodiceListaTitoli2(valore.getString());
					}
				}
			} else {
				vincoloListaTitoli.setCodiceListaTitoli2("");
			}
		} else if("codiceVincolo".equals(localName)) {
			vincoloListaTitoli.setCodice(valore.getString());
		} else if("min".equals(localName)) {
			// Each bound is stored twice: a working value and an untouched copy of the value read.
			vincoloListaTitoli.setMin(valore.getDouble());
			vincoloListaTitoli.setMinOriginale(valore.getDouble());
		} else if("max".equals(localName)) {
			vincoloListaTitoli.setMax(valore.getDouble());
			vincoloListaTitoli.setMaxOriginale(valore.getDouble());
		} else if("unita".equals(localName)) {
			vincoloListaTitoli.setUnita(valore.getString());
		} else if("tipo".equals(localName)) {
			vincoloListaTitoli.setTipo(valore.getString());
		} else if("reiteraVincolo".equals(localName)) {
			vincoloListaTitoli.setReiteraVincolo(valore.getInt());
		} else if("listaTitoliPreferenziale".equals(localName)) {
			// The preferred domain is the stored list object itself, found by the same first-match
			// scan; an unmatched code leaves the strategia's domain unchanged.
			Iterator<ListaTitoli> iter = parametriPPE.getListeTitoli().iterator();
			boolean listaTrovata = false;
			while(iter.hasNext() && !listaTrovata) {
				ListaTitoli listaTitoliCorrente = iter.next();
				if(Objects.equals(listaTitoliCorrente.getCodiceListaTitoli(), valore.getString())) {
					listaTrovata = true;
					strategia.setDominioPreferenziale(listaTitoliCorrente);
				}
			}
		} else if("percMinTitoloDelta".equals(localName)) {
			strategia.setPercMinTitoloDelta(valore.getDouble());
		} else if("percMaxTitoloDelta".equals(localName)) {
			strategia.setPercMaxTitoloDelta(valore.getDouble());
		} else if("percMinTitoloNew".equals(localName)) {
			strategia.setPercMinTitoloNew(valore.getDouble());
		} else if("percMaxTitoloNew".equals(localName)) {
			strategia.setPercMaxTitoloNew(valore.getDouble());
		} else if("titoloCashNonAllocato".equals(localName)) {
			strategia.setTitoloCashNonAllocato(valore.getString());
		} else if("minimoCashNonAllocato".equals(localName)) {
			strategia.setMinimoCashNonAllocato(valore.getDouble());
		} else if("numeroMassimo".equals(localName)) {
			// From here the values go to the open vincoloListaTitoli, so these tags must sit
			// inside one or there is no object to write to.
			vincoloListaTitoli.setNumeroMassimo(valore.getInt());
		} else if("numeroMassimo2".equals(localName)) {
			vincoloListaTitoli.setNumeroMassimo2(valore.getInt());
		} else if("alternativa1".equals(localName)) {
			vincoloListaTitoli.setAlternativa1(valore.getDouble());
		} else if("alternativa2".equals(localName)) {
			vincoloListaTitoli.setAlternativa2(valore.getDouble());
		} else if("alternativa3".equals(localName)) {
			vincoloListaTitoli.setAlternativa3(valore.getDouble());
		} else if("alternativa4".equals(localName)) {
			vincoloListaTitoli.setAlternativa4(valore.getDouble());
		} else if("alternativa5".equals(localName)) {
			vincoloListaTitoli.setAlternativa5(valore.getDouble());
		} else if("tipologiaVincolo".equals(localName)) {
			vincoloListaTitoli.setTipologiaVincolo(valore.getString());
		} else if ("super".equals(localName)) {
			vincoloListaTitoli.setSuperVincolo(valore.getInt());
		} else if ("ignorabile".equals(localName)) {
			vincoloListaTitoli.setIgnorabile(valore.getInt());
		}
		
	}
	
}
