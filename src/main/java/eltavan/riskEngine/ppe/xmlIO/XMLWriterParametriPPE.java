/*
 * Serialises the session picking parameters of a Richiesta59 into a richiesta59 XML document by
 * appending tags to a shared XMLOutputStream. appendRichiesta writes one gruppoBancario block per
 * map key and, for a non-null parameter set, calls the banche-reti, liste-titoli and
 * modelli-servizio helpers in that fixed order; modelli in turn descend through families,
 * clusters, strategies, their constraints and the adherence bands. Codes and descriptions pass
 * through the inherited addCData, while other values go through the stream's append overloads.
 * Optional parts follow three conventions depending on the helper: left out, written as an empty
 * element, or written as a self-closing tag.
 */
package eltavan.riskEngine.ppe.xmlIO;

import java.util.Collection;
import java.util.Iterator;

import eltavan.riskEngine.dataObject.RequestObject;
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
import eltavan.riskEngine.xmlIO.XMLOutputStream;
import eltavan.riskEngine.xmlIO.XMLWriter;
import eltavan.utility.RiskEngineException;

/**
 * Declares no fields, so all output goes to the stream passed into each call.
 */
public class XMLWriterParametriPPE extends XMLWriter {

	/**
	 * Requires the request to be a Richiesta59; any other RequestObject fails the cast with
	 * ClassCastException. The root tag is opened before the loop and closed after it, so a map
	 * with no keys still yields an empty richiesta59 element.
	 */
	public void appendRichiesta(RequestObject richiesta, XMLOutputStream xmlOS)
			throws RiskEngineException {
		xmlOS.append("<richiesta59>");
		Richiesta59 rich = (Richiesta59)richiesta;
		// Keys are bank group codes, written in the map's iteration order; each key's parameters
		// are looked up again inside the loop.
		for (Long gruppoBancario : rich.getParametriPPE().keySet()) {
			xmlOS.append("<gruppoBancario>");
			xmlOS.append("<codiceGruppoBancario>");
			xmlOS.append(gruppoBancario.longValue());
			xmlOS.append("</codiceGruppoBancario>");
			xmlOS.append("<parametriPPE>");
			ParametriSessionePicking parametriPPE = rich.getParametriPPE().get(gruppoBancario);
			// A key mapped to null still produces its gruppoBancario with an empty parametriPPE,
			// so the group code is kept in the output.
			if (parametriPPE!=null){
				// The order of these three calls fixes the order of the sections inside
				// parametriPPE; each helper writes nothing when its collection is null.
				appendBancheReti(parametriPPE,xmlOS);
				appendListeTitoli(parametriPPE,xmlOS);
				appendModelliServizio(parametriPPE,xmlOS);
			}
			xmlOS.append("</parametriPPE>");
			xmlOS.append("</gruppoBancario>");
		}
		xmlOS.append("</richiesta59>");
	}

	private void appendModelliServizio(
			ParametriSessionePicking parametriPPE, XMLOutputStream xmlOS) {
		
		// A null list omits the section; a non-null list always gets the wrapper, which stays
		// empty if every model is filtered out below.
		if (parametriPPE.getModelliServizio()==null)
			return;
		
		xmlOS.append("<modelliServizio>");
		for (ModelloServizio m: parametriPPE.getModelliServizio()) {
			// a model is written only if it has at least one family, cluster or adherence band
			if (!((m.getFamiglieStrategie()==null || m.getFamiglieStrategie().size()==0) &&
				(m.getClusters()==null || m.getClusters().size()==0) &&
				(m.getFasceAderenza()==null || m.getFasceAderenza().size()==0)	))
			{	
				xmlOS.append("<modelloServizio>");
				xmlOS.append("<codiceModelloServizio>");
				xmlOS.append(addCData(m.getCodice()));
				xmlOS.append("</codiceModelloServizio>");
				xmlOS.append("<codiceListaTitoli>");
				xmlOS.append(addCData(m.getCodiceListaTitoli()));
				xmlOS.append("</codiceListaTitoli>");
	
				// Example: a model with null families, an empty cluster list and one adherence
				// band passes the filter; no listaFamiglieStrategie is written because families
				// are null, an empty listaCluster is written because the list exists, and the band
				// comes out through appendFasceAderenza.
				if (m.getFamiglieStrategie()!=null){
					xmlOS.append("<listaFamiglieStrategie>");
					for (FamigliaStrategie famiglia: m.getFamiglieStrategie() )
						appendFamigliaStrategia(famiglia,xmlOS);
					xmlOS.append("</listaFamiglieStrategie>");
				}
				
				if (m.getClusters()!=null) {
					xmlOS.append("<listaCluster>");
					for (Cluster cluster:m.getClusters())
						appendCluster(cluster,xmlOS);
					xmlOS.append("</listaCluster>");
				}
				
				// Unlike families and clusters, null or empty bands leave no element at all,
				// because the helper returns early.
				appendFasceAderenza(m.getFasceAderenza(),xmlOS);
				
				xmlOS.append("</modelloServizio>");
			}
		}
		xmlOS.append("</modelliServizio>");		
	}

	/**
	 * Writes a cluster's code, wealth bounds and its strategies; a null strategy list omits
	 * listaStrategie, while an empty one writes it empty.
	 */
	private void appendCluster(Cluster cluster, XMLOutputStream xmlOS) {
		xmlOS.append("<cluster>");
		
		xmlOS.append("<codiceCluster>");
		xmlOS.append(addCData(cluster.getCodice()));
		xmlOS.append("</codiceCluster>");
		
		xmlOS.append("<minRicchezza>");
		xmlOS.append(cluster.getMinRicchezza());
		xmlOS.append("</minRicchezza>");
		
		xmlOS.append("<maxRicchezza>");
		xmlOS.append(cluster.getMaxRicchezza());
		xmlOS.append("</maxRicchezza>");
		
	
		if(cluster.getStrategie()!=null) {
			xmlOS.append("<listaStrategie>");
			for(Strategia strategia:cluster.getStrategie())
				appendStrategia(strategia,xmlOS);
			xmlOS.append("</listaStrategie>");
		}
		xmlOS.append("</cluster>");
	}

	/**
	 * Writes every field of one strategy in a fixed tag order; scalar settings are appended as
	 * they are, and only codes, family, name, description and algorithm go through addCData.
	 */
	private void appendStrategia(Strategia strategia, XMLOutputStream xmlOS) {
		xmlOS.append("<strategia>");
		
		xmlOS.append("<codiceStrategia>");
		xmlOS.append(addCData(strategia.getCodice()));
		xmlOS.append("</codiceStrategia>");

		xmlOS.append("<famigliaStrategie>");
		xmlOS.append(addCData(strategia.getFamigliaStrategie()));
		xmlOS.append("</famigliaStrategie>");
		
		xmlOS.append("<dataInizioValidita>");
		xmlOS.append(strategia.getDataInizioValidita());
		xmlOS.append("</dataInizioValidita>");
	
		xmlOS.append("<nomeStrategia>");
		xmlOS.append(addCData(strategia.getNome()));
		xmlOS.append("</nomeStrategia>");

		xmlOS.append("<descrizioneStrategia>");
		xmlOS.append(addCData(strategia.getDescrizione()));
		xmlOS.append("</descrizioneStrategia>");
		
		xmlOS.append("<tipoPtfModello>");
		xmlOS.append(strategia.getTipoPtfModello());
		xmlOS.append("</tipoPtfModello>");
		
		xmlOS.append("<vincoloMantieniIlliquidi>");
		xmlOS.append(strategia.getVincoloMantieniIlliquidi());
		xmlOS.append("</vincoloMantieniIlliquidi>");

		xmlOS.append("<vincoloMantengo>");
		xmlOS.append(strategia.getVincoloMantengo());
		xmlOS.append("</vincoloMantengo>");

		xmlOS.append("<vincoloConcentrazioneCreditizia>");
		xmlOS.append(strategia.getVincoloConcentrazioneCreditizia());
		xmlOS.append("</vincoloConcentrazioneCreditizia>");
		
		xmlOS.append("<minPosizioniAllocate>");
		xmlOS.append(strategia.getMinPosizioniAllocate());
		xmlOS.append("</minPosizioniAllocate>");
		
		xmlOS.append("<maxPosizioniAllocate>");
		xmlOS.append(strategia.getMaxPosizioniAllocate());
		xmlOS.append("</maxPosizioniAllocate>");
		
		xmlOS.append("<lottoRicchezzaAggiuntivaInvestibile>");
		xmlOS.append(strategia.getLottoRicchezzaAggiuntivaInvestibile());
		xmlOS.append("</lottoRicchezzaAggiuntivaInvestibile>");
		
		xmlOS.append("<minPosizioniPerLottoRicchezzaAggiuntivaInvestibile>");
		xmlOS.append(strategia.getMinPosizioniPerLottoRicchezzaAggiuntivaInvestibile());
		xmlOS.append("</minPosizioniPerLottoRicchezzaAggiuntivaInvestibile>");

		xmlOS.append("<maxPosizioniPerLottoRicchezzaAggiuntivaInvestibile>");
		xmlOS.append(strategia.getMaxPosizioniPerLottoRicchezzaAggiuntivaInvestibile());
		xmlOS.append("</maxPosizioniPerLottoRicchezzaAggiuntivaInvestibile>");

		xmlOS.append("<algoritmoPPE>");
		xmlOS.append(addCData(strategia.getAlgoritmoPPE()));
		xmlOS.append("</algoritmoPPE>");
		
		xmlOS.append("<contenimentoAC>");
		// The AC set and the bank-network list below are iterated without a null check, so callers
		// must supply non-null collections; empty ones give empty wrapper elements.
		for(Iterator<String> iterator = strategia.getSetContenimentoAC().iterator(); iterator.hasNext();) {
			String ac = iterator.next();
			xmlOS.append("<codice>");
			xmlOS.append(addCData(ac)); 
			xmlOS.append("</codice>");
		}
		xmlOS.append("</contenimentoAC>");

		xmlOS.append("<arrotondamentoPercentualiIntere>");
		xmlOS.append(strategia.getArrotondamentoPercentualiIntere());
		xmlOS.append("</arrotondamentoPercentualiIntere>");

		xmlOS.append("<arrotondamentoParteDelta>");
		xmlOS.append(strategia.getArrotondamentoParteDelta());
		xmlOS.append("</arrotondamentoParteDelta>");

		xmlOS.append("<listaBancheReti>");
		for(BancaRete b: strategia.getListaBancheReti()) {
			xmlOS.append("<bancaRete>");
			xmlOS.append(addCData(b.getCodice())); 
			xmlOS.append("</bancaRete>");
		}
		xmlOS.append("</listaBancheReti>");


		// The else below belongs to this if, not to the for: null constraints write a single
		// self-closing vincoloListaTitoli, a non-empty list writes one element per constraint, and
		// an empty list writes nothing.
		if (strategia.getVincoli()!=null)
		for (VincoloEsteso vincolo: strategia.getVincoli()) {
			xmlOS.append("<vincoloListaTitoli>");
			
			xmlOS.append("<codiceListaTitoli>");
			xmlOS.append(addCData(vincolo.getCodiceListaTitoli()));
			xmlOS.append("</codiceListaTitoli>");
			
			// This tag is always written; with no second list code it stays empty rather than
			// being dropped.
			xmlOS.append("<codiceListaTitoli2>");
			if (vincolo.getCodiceListaTitoli2()!=null)
				xmlOS.append(addCData(vincolo.getCodiceListaTitoli2()));
			xmlOS.append("</codiceListaTitoli2>");
			
			// The super flag and the two maximum counts are written for every constraint, whether
			// or not a second list code exists.
			xmlOS.append("<super>");
			xmlOS.append(vincolo.getSuperVincolo());
			xmlOS.append("</super>");
				
			xmlOS.append("<numeroMassimo>");
			xmlOS.append(vincolo.getNumeroMassimo());
			xmlOS.append("</numeroMassimo>");
	
			xmlOS.append("<numeroMassimo2>");
			xmlOS.append(vincolo.getNumeroMassimo2());
			xmlOS.append("</numeroMassimo2>");
			
			xmlOS.append("<alternativa1>");
			xmlOS.append(vincolo.getAlternativa1());
			xmlOS.append("</alternativa1>");

			xmlOS.append("<alternativa2>");
			xmlOS.append(vincolo.getAlternativa2());
			xmlOS.append("</alternativa2>");

			xmlOS.append("<alternativa3>");
			xmlOS.append(vincolo.getAlternativa3());
			xmlOS.append("</alternativa3>");

			xmlOS.append("<alternativa4>");
			xmlOS.append(vincolo.getAlternativa4());
			xmlOS.append("</alternativa4>");

			xmlOS.append("<alternativa5>");
			xmlOS.append(vincolo.getAlternativa5());
			xmlOS.append("</alternativa5>");

			xmlOS.append("<tipologiaVincolo>");
			xmlOS.append(vincolo.getTipologiaVincolo());
			xmlOS.append("</tipologiaVincolo>");
			
			xmlOS.append("<min>");
			xmlOS.append(vincolo.getMin());
			xmlOS.append("</min>");
			
			xmlOS.append("<max>");
			xmlOS.append(vincolo.getMax());
			xmlOS.append("</max>");

			xmlOS.append("<unita>");
			xmlOS.append(vincolo.getUnita());
			xmlOS.append("</unita>");
			
			xmlOS.append("<tipo>");
			xmlOS.append(vincolo.getTipo());
			xmlOS.append("</tipo>");
			
			xmlOS.append("<reiteraVincolo>");
			xmlOS.append(vincolo.getReiteraVincolo());
			xmlOS.append("</reiteraVincolo>");

			xmlOS.append("<ignorabile>");
			xmlOS.append(vincolo.getIgnorabile());
			xmlOS.append("</ignorabile>");
			
			xmlOS.append("</vincoloListaTitoli>");
		}
		else
			xmlOS.append("<vincoloListaTitoli/>");
		
		// Only the preferred domain's list code is serialised; null gives a self-closing tag, so
		// the element is still present.
		if (strategia.getDominioPreferenziale()!=null){
			xmlOS.append("<listaTitoliPreferenziale>");
			xmlOS.append(addCData(strategia.getDominioPreferenziale().getCodiceListaTitoli()));
			xmlOS.append("</listaTitoliPreferenziale>");
		}
		else
			xmlOS.append("<listaTitoliPreferenziale/>");

		// Same convention as the preferred list: a null value still leaves a self-closing element.
		if (strategia.getTitoloCashNonAllocato()!=null){
			xmlOS.append("<titoloCashNonAllocato>");
			xmlOS.append(strategia.getTitoloCashNonAllocato());
			xmlOS.append("</titoloCashNonAllocato>");
		}
		else
			xmlOS.append("<titoloCashNonAllocato/>");

		xmlOS.append("<minimoCashNonAllocato>");
		xmlOS.append(strategia.getMinimoCashNonAllocato());
		xmlOS.append("</minimoCashNonAllocato>");
	
		xmlOS.append("<percMinTitoloDelta>");
		xmlOS.append(strategia.getPercMinTitoloDelta());
		xmlOS.append("</percMinTitoloDelta>");

		xmlOS.append("<percMaxTitoloDelta>");
		xmlOS.append(strategia.getPercMaxTitoloDelta());
		xmlOS.append("</percMaxTitoloDelta>");
		
		xmlOS.append("<percMinTitoloNew>");
		xmlOS.append(strategia.getPercMinTitoloNew());
		xmlOS.append("</percMinTitoloNew>");

		xmlOS.append("<percMaxTitoloNew>");
		xmlOS.append(strategia.getPercMaxTitoloNew());
		xmlOS.append("</percMaxTitoloNew>");

		// The tag dataUltimaModifica carries the value of getDataUltimoAggiornamento.
		xmlOS.append("<dataUltimaModifica>");
		xmlOS.append(strategia.getDataUltimoAggiornamento());
		xmlOS.append("</dataUltimaModifica>");

		xmlOS.append("</strategia>");
	}

	/**
	 * Writes one strategy family; the bank-network list is left out when null, and segment,
	 * dedicated-product value and product code each appear only when non-null.
	 */
	private void appendFamigliaStrategia(FamigliaStrategie famiglia,
			XMLOutputStream xmlOS) {
		xmlOS.append("<famigliaStrategie>");
		xmlOS.append("<codiceFamigliaStrategie>");
		xmlOS.append(addCData(famiglia.getCodiceFamigliaStrategie()));
		xmlOS.append("</codiceFamigliaStrategie>");
		xmlOS.append("<descrizioneFamigliaStrategie>");
		xmlOS.append(addCData(famiglia.getDescrizioneFamigliaStrategie()));
		xmlOS.append("</descrizioneFamigliaStrategie>");
		xmlOS.append("<priorita>");
		xmlOS.append(famiglia.getPriorita());
		xmlOS.append("</priorita>");
		if (famiglia.getListaBancheReti()!=null) {
			xmlOS.append("<listaBancheRetiFamigliaStrategie>");
			for (BancaRete b: famiglia.getListaBancheReti()){
				xmlOS.append("<bancaReteFamigliaStrategie>");
				xmlOS.append(addCData(b.getCodice()));
				xmlOS.append("</bancaReteFamigliaStrategie>");
			}
			xmlOS.append("</listaBancheRetiFamigliaStrategie>");
		}
		xmlOS.append("<dataUltimaModificaFS>");
		xmlOS.append(famiglia.getDataFS());
		xmlOS.append("</dataUltimaModificaFS>");

		if (famiglia.getSegmento()!=null){
			xmlOS.append("<segmentoFamiglia>");
			xmlOS.append(famiglia.getSegmento());
			xmlOS.append("</segmentoFamiglia>");
		}
		if (famiglia.getStrategiaDedicataProdotto()!=null){
			xmlOS.append("<strategiaDedicataProdotto>");
			xmlOS.append(famiglia.getStrategiaDedicataProdotto());
			xmlOS.append("</strategiaDedicataProdotto>");
		}
		// The product block groups its fields: ramoPolizza and codiceCompagnia still need their
		// own non-null values, while etaMassima is always written once a product code exists;
		// without a product code none of the three appear.
		if (famiglia.getCodiceProdotto()!=null){
			xmlOS.append("<codiceProdotto>");
			xmlOS.append(famiglia.getCodiceProdotto());
			xmlOS.append("</codiceProdotto>");
			if (famiglia.getRamoPolizza()!=null){
				xmlOS.append("<ramoPolizza>");
				xmlOS.append(famiglia.getRamoPolizza());
				xmlOS.append("</ramoPolizza>");
			}
			xmlOS.append("<etaMassima>");
			xmlOS.append(famiglia.getEtaMassima());
			xmlOS.append("</etaMassima>");
			if (famiglia.getCodiceCompagnia()!=null){
				xmlOS.append("<codiceCompagnia>");
				xmlOS.append(famiglia.getCodiceCompagnia());
				xmlOS.append("</codiceCompagnia>");
			}
		}
		xmlOS.append("</famigliaStrategie>");
	}

	/**
	 * Writes each securities list as its code followed by one attributo/valore pair per item;
	 * getLista is iterated without a guard, and an empty one gives a listaTitoli holding only its
	 * code.
	 */
	private void appendListeTitoli(ParametriSessionePicking parametriPPE,
			XMLOutputStream xmlOS) {

		if (parametriPPE.getListeTitoli()==null)
			return;
		
		xmlOS.append("<listeTitoli>");
	
		for (ListaTitoli l: parametriPPE.getListeTitoli()) {
			xmlOS.append("<listaTitoli>");
			xmlOS.append("<codiceListaTitoli>");
			xmlOS.append(addCData(l.getCodiceListaTitoli()));
			xmlOS.append("</codiceListaTitoli>");

			for (ListaItem item: l.getLista()){
				xmlOS.append("<listaItem>");
				xmlOS.append("<attributo>");
				xmlOS.append(item.getAttributo());
				xmlOS.append("</attributo>");

				xmlOS.append("<valore>");
				xmlOS.append(item.getValore());
				xmlOS.append("</valore>");
				xmlOS.append("</listaItem>");
			}
			xmlOS.append("</listaTitoli>");
		}
		xmlOS.append("</listeTitoli>");
		
	}

	/**
	 * Writes the top-level bank networks, each as a bancaRete element holding its code; a null
	 * list leaves out the section.
	 */
	private void appendBancheReti(	ParametriSessionePicking parametri, XMLOutputStream xmlOS) {

		if (parametri.getBancheReti()==null)
			return;
		
		xmlOS.append("<bancheReti>");
		for (BancaRete b: parametri.getBancheReti()) {
			xmlOS.append("<bancaRete>");
			xmlOS.append(addCData(b.getCodice()));
			xmlOS.append("</bancaRete>");
		}
		xmlOS.append("</bancheReti>");
	}

	/**
	 * Takes the band collection directly rather than the model, and writes nothing for null or
	 * empty input, so a model without bands contains no fasceAderenza tag. Each band writes its
	 * code, the two maximums, the algorithm, the four thresholds and the decrement, in that order.
	 */
	private void appendFasceAderenza(Collection<FasciaAderenza> fasce,
			XMLOutputStream xmlOS) {

		if (fasce==null || fasce.size()==0)
			return;

		xmlOS.append("<fasceAderenza>");
		for (FasciaAderenza f: fasce) {
			xmlOS.append("<fasciaAderenza>");
			xmlOS.append("<codiceFasciaAderenza>");
			xmlOS.append(addCData(f.getCodiceFasciaAderenza()));
			xmlOS.append("</codiceFasciaAderenza>");
			
			xmlOS.append("<maxPatrimonio>");
			xmlOS.append(f.getMaxPatrimonio());
			xmlOS.append("</maxPatrimonio>");
			
			xmlOS.append("<maxAderenzaPtfOld>");
			xmlOS.append(f.getMaxAderenzaPtfOld());
			xmlOS.append("</maxAderenzaPtfOld>");
			
			xmlOS.append("<algoritmoAderenza>");
			xmlOS.append(addCData(f.getAlgoritmoAderenza()));
			xmlOS.append("</algoritmoAderenza>");
			
			xmlOS.append("<sogliaAderenza>");
			xmlOS.append(f.getSogliaAderenza());
			xmlOS.append("</sogliaAderenza>");
			
			xmlOS.append("<sogliaMigliorativa>");
			xmlOS.append(f.getSogliaMigliorativa());
			xmlOS.append("</sogliaMigliorativa>");
			
			xmlOS.append("<sogliaGialla>");
			xmlOS.append(f.getSogliaGialla());
			xmlOS.append("</sogliaGialla>");

			xmlOS.append("<sogliaRossa>");
			xmlOS.append(f.getSogliaRossa());
			xmlOS.append("</sogliaRossa>");

			xmlOS.append("<decremento>");
			xmlOS.append(f.getDecremento());
			xmlOS.append("</decremento>");
			xmlOS.append("</fasciaAderenza>");
		}
		xmlOS.append("</fasceAderenza>");

		
	}

}
