/*
 * Builds a Richiesta51 from request XML as SAX events arrive. It handles the target portfolio and
 * its asset allocation items, the constraints and their items, the picking and MiFID parameters
 * and the VaR target, and hands every other element to XMLReaderPPE. startElement creates the
 * model object for an opening tag and sets a flag. endElement fills the object that is currently
 * open and attaches it to the request when its closing tag arrives. The flags and current-object
 * fields carry state from one callback to the next, so the tags must nest as the branches expect.
 * endElementTitolo stores each held title, its delta and their sum.
 */
package eltavan.riskEngine.ppe.xmlIO;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

import eltavan.riskEngine.ppe.model.AssetAllocationItem;
import eltavan.riskEngine.ppe.model.ItemVincolo;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.RichiestaPPE;
import eltavan.riskEngine.ppe.model.Vincolo;
import eltavan.riskEngine.ppe.model.VincoloEsteso;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.xmlIO.XMLValore;

public class XMLReaderRichiesta51 extends XMLReaderPPE {

	/**
	 * Set by the portafoglioTarget start tag and cleared by its end tag. Together with the asset
	 * flag, it tells the portfolio's own codice apart from an asset's codice.
	 */
	private boolean isInsidePortafoglioTarget;
	private boolean isInsidePortafoglioInEssere;
	private boolean isInsideTitoloPortafoglioInEssere;
	/**
	 * True only between the start and end tags of assetAllocationItem.
	 */
	private boolean isInsideAssetAllocationItem = false;
	/**
	 * The asset being filled. While it is non-null, codice, descrizione, descrizioneBreve and peso
	 * are routed to it.
	 */
	private AssetAllocationItem currentAsset;
	/**
	 * The constraint being filled. It is always created as a VincoloEsteso, which is what lets the
	 * tipo branch cast it.
	 */
	private Vincolo currentVincolo;
	/**
	 * The constraint item being filled. While it is null, the attributo, maxac and valore branches
	 * are skipped.
	 */
	private ItemVincolo currentItemVincolo;
	
	public XMLReaderRichiesta51() {
		super();
	}

	public void startElement(String uri, String localName, String qname,
			Attributes attributes) throws SAXException {
		// One request object is published through three parent fields, so that parent handlers and
		// this class all write into the same request.
		if ("richiesta51".equals(localName)) {
			isRichiestaVar = true;
			richiesta = new Richiesta51();
			richiestaSuitability = (RichiestaSuitability) richiesta;
			richiestaPPE = (RichiestaPPE) richiesta;
		} else if ("portafoglioTarget".equals(localName)) {
			isInsidePortafoglioTarget = true;
		} else if ("assetAllocationItem".equals(localName)) {
			isInsideAssetAllocationItem = true;
			currentAsset = new AssetAllocationItem();
		} else if ("vincolo".equals(localName)) {
			currentVincolo = new VincoloEsteso();
		} else if ("item".equals(localName)) {
			currentItemVincolo = new ItemVincolo();
		} else {
			// Tags this method does not claim go to the parent, including leaf tags such as codice
			// whose values are only read in endElement.
			super.startElement(uri, localName, qname, attributes);
		}
	}

	public void endElement(String uri, String localName, String qname,
			XMLValore valore) throws SAXException {
		// This branch must stay ahead of the asset codice branch. Example: in portafoglioTarget,
		// codice A sets the portfolio code, while codice B inside an assetAllocationItem fails
		// this test and reaches currentAsset.
		if ("codice".equals(localName) && isInsidePortafoglioTarget && !isInsideAssetAllocationItem) {
			((Richiesta51) richiestaSuitability).getPtfTarget()
					.setCodice(valore.getString());
		} else if ("assetAllocationItem".equals(localName)) {
			((Richiesta51) richiestaPPE).getPtfTarget()
					.getAssetAllocationItems().add(currentAsset);
			// Clearing both fields sends later codice, descrizione and peso tags outside an asset
			// past the asset branches.
			isInsideAssetAllocationItem = false;
			currentAsset = null;
		} else if ("vincolo".equals(localName)) {
			((Richiesta51) richiestaPPE).getVincoli().add(currentVincolo);
			currentVincolo = null;
		} else if ("items".equals(localName) && currentItemVincolo != null) {
			currentItemVincolo = null;
		} else if ("item".equals(localName) && currentItemVincolo != null) {
			// The item is attached to the constraint open at that moment, so an item needs an
			// enclosing vincolo.
			currentVincolo.getItems().add(currentItemVincolo);
			currentItemVincolo = null;
		} 
		else if ("min".equals(localName) && currentVincolo != null) {
			// min, max, unita and tipo apply only while a constraint is open. Outside one, they
			// fall through to the later branches or the parent.
			currentVincolo.setMin(new Double(valore.getDouble()));
		}
		else if ("max".equals(localName) && currentVincolo != null) {
			currentVincolo.setMax(new Double(valore.getDouble()));
		}
		else if ("unita".equals(localName) && currentVincolo != null) {
			currentVincolo.setUnita(valore.getString());
		}
		else if ("tipo".equals(localName) && currentVincolo != null) {
			((VincoloEsteso)currentVincolo).setTipo(valore.getString());
		} else if ("attributo".equals(localName)
				&& currentVincolo != null && currentItemVincolo != null) {
			// attributo, maxac and valore need both a constraint and an item to be open.
			currentItemVincolo.setAttributo(valore.getString());
		}
		else if ("maxac".equals(localName)
				&& currentVincolo != null && currentItemVincolo != null) {
			currentItemVincolo.setMaxac(valore.getDouble());
		}
		else if ("valore".equals(localName)
				&& currentVincolo != null && currentItemVincolo != null) {
			currentItemVincolo.setValore(valore.getString());
		} else if ("codice".equals(localName) && currentAsset != null) {
			currentAsset.setCodice(valore.getString());
		} else if ("codice".equals(localName) && isInsidePortafoglioInEssere && isInsideTitoloPortafoglioInEssere) {
			((Richiesta51)richiestaPPE).getCodiciTitoliSet().add(valore.getString());
		} else if ("descrizione".equals(localName) && currentAsset != null) { 
			currentAsset.setDescrizione(valore.getString());
		} else if ("descrizioneBreve".equals(localName) && currentAsset != null) { 
			currentAsset.setDescrizioneBreve(valore.getString());
		} else if ("peso".equals(localName) && currentAsset != null) { 
			currentAsset.setPeso(new Double(valore.getDouble()));
		} else if ("bancaRete".equals(localName)) {
			((Richiesta51) richiestaPPE).getParametriPicking().setBancaRete(
					valore.getString());
		} else if ("data".equals(localName)) {
			((Richiesta51) richiestaPPE).getParametriPicking().setData(
					valore.getInt());
		} else if ("classeRicchezza".equals(localName)) {
			((Richiesta51) richiestaPPE).getParametriPicking()
					.setClasseRicchezza(valore.getString());
		} else if ("importoInvestibile".equals(localName)) {
			((Richiesta51) richiestaPPE).getParametriPicking()
					.setImportoInvestibile(valore.getDouble());
		} else if ("codiceStrategia".equals(localName)) {
			((Richiesta51) richiestaPPE).getParametriPicking()
					.setCodiceStrategia(valore.getString());
		} else if ("servizio".equals(localName)) {
			((Richiesta51) richiestaPPE).getParametriMifid().setServizio(
					valore.getString());
		} else if ("varTarget".equals(localName)) {
			((Richiesta51) richiestaPPE).setVarTarget(valore.getDouble());
		} else if ("algoritmoPicking".equals(localName)) {
			((Richiesta51) richiestaPPE).getParametriPicking().setAlgoritmoPicking(valore.getString());
		} else if ("limiteAderenza".equals(localName)) {
			((Richiesta51) richiestaPPE).getParametriPicking().setLimiteAderenza(Double.valueOf(valore.getDouble()));
		} else if ("portafoglioTarget".equals(localName)) {
			isInsidePortafoglioTarget = false;
		} else {
			super.endElement(uri, localName, qname, valore);
		}
	}
	
	/**
	 * Relies on lastSaldo and lastSaldoDelta, which this class does not set, and casts both to
	 * SaldoSuitability. It adds the held balance and the delta to their lists, then builds their
	 * sum. The sum copies the codes, illiquido and dataInizio from the held balance and adds the
	 * two ctv and quantita values. Example: ctv 1000 and -250 give 750; quantita 10 and 5 give 15.
	 */
	protected void endElementTitolo() {

		((Richiesta51) richiestaPPE).getPtfInEssere().add(lastSaldo);
		((Richiesta51) richiestaPPE).getPtfInEssereDelta().add(lastSaldoDelta);
		
		SaldoSuitability saldoSomma = new SaldoSuitability();
		saldoSomma.setCodice(lastSaldo.getCodice());
		saldoSomma.setSecondoCodice(((SaldoSuitability) lastSaldo).getSecondoCodice());
		saldoSomma.setTerzoCodice(((SaldoSuitability) lastSaldo).getTerzoCodice());
		saldoSomma.setQuartoCodice(((SaldoSuitability) lastSaldo).getQuartoCodice());
		saldoSomma.setQuintoCodice(((SaldoSuitability) lastSaldo).getQuintoCodice());
		// getSestoCodice gives "" for a missing code; copied as is, it would add empty codes and
		// the sum's full code would no longer match the held balance's.
		saldoSomma.setSestoCodice(((SaldoSuitability) lastSaldo).getSestoCodice().length() == 0 ? null : ((SaldoSuitability) lastSaldo).getSestoCodice());
		saldoSomma.setSettimoCodice(((SaldoSuitability) lastSaldo).getSettimoCodice());
		saldoSomma.setCodiceTipoRapporto(((SaldoSuitability) lastSaldo).getCodiceTipoRapporto());
		saldoSomma.setCtv(((SaldoSuitability) lastSaldo).getCtv() + ((SaldoSuitability) lastSaldoDelta).getCtv());
		saldoSomma.setQuantita(((SaldoSuitability) lastSaldo).getQuantita() + ((SaldoSuitability) lastSaldoDelta).getQuantita());
		saldoSomma.setIlliquido(((SaldoSuitability) lastSaldo).getIlliquido());
		saldoSomma.setDataInizio(((SaldoSuitability) lastSaldo).getDataInizio());

		((Richiesta51) richiestaPPE).getPtfInEssereSomma().add(saldoSomma);
		
		// All three balances for the same title are handed to the request together.
		richiestaPPE.setExtraInfoTitolo(
				(SaldoSuitability) lastSaldo,
				(SaldoSuitability) lastSaldoDelta,
				saldoSomma);

	}

}
