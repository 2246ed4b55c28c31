/*
 * Serves portfolio-engine requests by routing each message on its request code to a dedicated
 * handler, and passes unknown codes to the suitability supplier it extends. Handlers read their
 * input from the request object carried by the message and write results back onto that same
 * request instead of returning values. Several of them take shared singleton managers through
 * getInstance, check the inputs and report problems by error code, then map portfolios into
 * asset-allocation items to compute adherence or run a picking or critical-position algorithm.
 * Codes 42 and 43 also copy the engine's AssetAllocationItem objects into the risk-engine model's
 * AssetAllocationItem type before storing them on the request.
 */
package it.eltavan.ppe.supplierImpl;

import it.eltavan.paaengine.logic.GestoreAderenza;
import it.eltavan.paaengine.messaggio.AssetAllocationItemType;
import it.eltavan.paaengine.model.impl.AssetAllocation;
import it.eltavan.paaengine.model.impl.AssetAllocationItem;
import it.eltavan.paaengine.model.impl.Constituent;
import it.eltavan.paaengine.pickingEngine.model.PortafoglioItemType;
import it.eltavan.ppe.algoritmi.AlgoritmoPPEI;
import it.eltavan.ppe.algoritmi.AlgoritmoPickingPropostaManualeFactory;
import it.eltavan.ppe.algoritmi.AlgoritmoPickingPropostaManualeMaxPacFactory;
import it.eltavan.ppe.algoritmi.AlgoritmoPosizioniCritiche21;
import it.eltavan.ppe.algoritmi.AlgoritmoRimodulaPtfRE21;
import it.eltavan.ppe.algoritmi.impl.AlgoritmoPickingAbstract;
import it.eltavan.ppe.algoritmi.impl.AlgoritmoPickingFactory;
import it.eltavan.ppe.gestori.GestoreCodiciTitolo21;
import it.eltavan.ppe.gestori.GestoreErrori21;
import it.eltavan.ppe.gestori.GestorePortafogliBisogno21;
import it.eltavan.ppe.gestori.GestorePortafogliModelloAssetClass21;
import it.eltavan.ppe.gestori.GestoreTitoli21;
import it.eltavan.ppe.gestori.model.GestoreCodiciTitoloAbstract;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestorePortafogliBisognoAbstract;
import it.eltavan.ppe.gestori.model.GestorePortafogliModelloAssetClassAbstract;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;
import it.eltavan.ppe.gestori.model.GestoreProdottiSostitutiviAbstract;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;
import it.eltavan.utility.engines.EngineUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.dataObject.RequestObject;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.isr.model.Richiesta21;
import eltavan.riskEngine.isr.supplier.GestoreIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.FamigliaStrategie;
import eltavan.riskEngine.ppe.model.PortafoglioItem;
import eltavan.riskEngine.ppe.model.PortafoglioModelloPPE;
import eltavan.riskEngine.ppe.model.PortafoglioTarget;
import eltavan.riskEngine.ppe.model.Richiesta41;
import eltavan.riskEngine.ppe.model.Richiesta42;
import eltavan.riskEngine.ppe.model.Richiesta43;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Richiesta53;
import eltavan.riskEngine.ppe.model.Richiesta55;
import eltavan.riskEngine.ppe.model.Richiesta60;
import eltavan.riskEngine.ppe.model.StrategiaRichiesta60;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE21;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPEAbstract;
import eltavan.riskEngine.ppe.supplier.GestoreMigliorative;
import eltavan.riskEngine.ppe.supplier.GestorePPE;
import eltavan.riskEngine.suitabilityEngine.model.InfoAggiuntivaSE;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.SupplierSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.algoritmi.impl.LogicaTrasformazionePtf21;
import eltavan.utility.RiskEngineException;

/**
 * Handles request codes 21, 41, 42, 43, 51, 53, 54, 55, 56 and 60 itself and leaves every other
 * code to the superclass; apart from the static logger the class holds no fields.
 */
public class SupplierPPE21 extends SupplierSuitability {
	private static final Logger logger = Logger.getLogger(SupplierPPE21.class);

	@Override
	public void processRequest(Messaggio messaggio) throws RiskEngineException {
		try {
			RequestObject ro = messaggio.getRichiesta();

			if (ro.getCod().equals("54"))
				this.processaRichiesta54(messaggio);

			else if (ro.getCod().equals("41"))
				this.processaRichiesta41(messaggio);
			else if (ro.getCod().equals("42"))
				this.processaRichiesta42(messaggio);
			else if (ro.getCod().equals("43"))
				this.processaRichiesta43(messaggio);
			else if (ro.getCod().equals("53"))
				this.processaRichiesta53(messaggio);
			else if (ro.getCod().equals("55"))
				this.processaRichiesta55(messaggio);
			else if (ro.getCod().equals("56"))
				this.processaRichiesta56(messaggio);
			else if (ro.getCod().equals("51"))
				this.processaRichiesta51(messaggio);
			else if (ro.getCod().equals("60"))
				this.processaRichiesta60(messaggio);
			else if (ro.getCod().equals("21"))
				this.processaRichiesta21((Richiesta21) messaggio.getRichiesta());
			else
				super.processRequest(messaggio);

			return;
		} catch (RiskEngineException ree) {
			throw ree;
		}
	}

	/**
	 * Processa la richiesta di tipo 21.
	 * 
	 * @param richiesta
	 *            : richiesta da processare
	 */
	public void processaRichiesta21(Richiesta21 richiesta) {
		// The algorithm is built around the request and run with a null message argument, so its
		// input comes through the constructor.
		AlgoritmoRimodulaPtfRE21 algoritmo = new AlgoritmoRimodulaPtfRE21(
				richiesta);
		algoritmo.execute(null);
	}

	/**
	 * Metodo per il processamento di una richiesta di tipo 41. Il risultato è
	 * presente all'interno della request stessa.
	 * 
	 * @param messaggio
	 *            il messaggio contenente la request da processare.
	 * @throws RiskEngineException
	 */
	protected void processaRichiesta41(Messaggio messaggio)
			throws RiskEngineException {
		// Error and model-portfolio managers are shared singletons fetched through their abstract
		// bases; the casts require the configured instances to be the 2.1 subclasses.
		GestorePortafogliModelloAssetClass21 gestorePortafogliModelloAssetClass21 = (GestorePortafogliModelloAssetClass21) GestorePortafogliModelloAssetClassAbstract
				.getInstance();

		GestoreErrori21 gestoreErrori21 = (GestoreErrori21) GestoreErroriAbstract
				.getInstance();

		String codicePtfModello = null;
		String rischio = null;
		String servizio = null;

		Richiesta41 richiesta41 = (Richiesta41) messaggio.getRichiesta();

		// Without MiFID parameters there is no code, risk or service to look up, so error X03 is
		// reported and the request is left as it was.
		if (richiesta41.getParametriMifid() == null) {
			gestoreErrori21.generaEccezione("X03");
			return;
		}
		// The prevailing holding-period value is truncated to an int before it becomes the model
		// portfolio code, e.g. 3.7 becomes "3".
		codicePtfModello = String.valueOf((int) richiesta41.getParametriMifid()
				.getHpPrevalente());
		rischio = richiesta41.getParametriMifid().getRischio();
		servizio = richiesta41.getParametriMifid().getServizio();
		// The three keys are checked in the order code, risk, service, and only the first blank
		// one is reported (X13, X04 or X05).
		if (SupplierPPE18.isStringBlank(codicePtfModello)) {
			gestoreErrori21.generaEccezione("X13");
			return;
		}

		if (SupplierPPE18.isStringBlank(rischio)) {
			gestoreErrori21.generaEccezione("X04");
			return;
		}

		if (SupplierPPE18.isStringBlank(servizio)) {
			gestoreErrori21.generaEccezione("X05");
			return;
		}
		// A null result means no target portfolio exists for that code, risk and service; X06
		// carries all three values so the missing combination can be identified.
		PortafoglioTarget portafoglioAC = gestorePortafogliModelloAssetClass21
				.caricaPortafoglioTarget(codicePtfModello, rischio, servizio);
		if (portafoglioAC == null) {
			gestoreErrori21.generaEccezione("X06", codicePtfModello, servizio,
					rischio);
			return;
		}

		// The found target is added to the request's target list, which is where the caller reads
		// the result of code 41.
		richiesta41.getListaPtfTargetAC().add(portafoglioAC);
		return;
	}

	/**
	 * Processa la richiesta di tipo 42, ottenendo la mappatura in
	 * AssetAllocation dei due portafogli presenti in input sulla richiesta e
	 * calcolandone l'aderenza. L'output è presente all'interno della request
	 * stessa.
	 * 
	 * @param messaggio
	 *            il messaggio contenente la request da processare.
	 * @throws RiskEngineException
	 */

	private void processaRichiesta42(Messaggio messaggio)
			throws RiskEngineException {

		GestoreErrori21 gestoreErrori21 = (GestoreErrori21) GestoreErroriAbstract
				.getInstance();

		// Same singleton pattern: the asset-allocation manager must be the 2.1 subclass for the
		// mapping and identity-matrix adherence calls below.
		GestoreAssetAllocationPPE21 gestoreAssetAllocationPPE21 = (GestoreAssetAllocationPPE21) GestoreAssetAllocationPPEAbstract
				.getInstance();

		GestorePortafogliModelloAssetClass21 gestorePortafogliModelloAssetClass21 = (GestorePortafogliModelloAssetClass21) GestorePortafogliModelloAssetClassAbstract
				.getInstance();

		// Maps portfolio 1 and portfolio 2 to asset allocations, computes adherence and alignment
		// index between them, and stores both mappings on the request in the risk-engine model
		// type.
		Richiesta42 richiesta42 = (Richiesta42) messaggio.getRichiesta();

		if (richiesta42.getParametriMifid() == null) {
			gestoreErrori21.generaEccezione("X03");
			return;
		}

		// Impostazione del catalogo preferenziale
		if (richiesta42.getCatalogoPreferenziale() != null
				&& !richiesta42.getCatalogoPreferenziale().isEmpty()) {

			GestoreProdottiPPEAbstract.getInstance().loadCatalogoPreferenziale(
					richiesta42.getCatalogoPreferenziale());

			GestoreSuitability.getInstance().loadCatalogoPreferenziale(
					richiesta42.getCatalogoPreferenziale());
		}

		// Portafoglio1 e relativo controvalore esclusa la liquidita'
		double ctv1NoLiq = 0;
		boolean allLiq = true;
		PtfIsr portafoglio1NoLiq = new PtfIsr();
		// Liquidity balances are dropped from portfolio 1 and from its total; e.g. balances of 100
		// in liquidity and 300 in a fund give ctv1NoLiq 300 and a portfolio holding only the fund.
		// allLiq stays true when every balance is liquidity or there are no balances.
		for (Object saldo : richiesta42.getPortafoglio1().getSaldi()) {
			// The liquidity test uses each balance's full code through the securities manager
			// singleton.
			if (!((GestoreTitoli21) GestoreTitoliAbstract.getInstance())
					.isLiquidita(((SaldoSuitability) saldo).getCodiceCompleto())) {
				allLiq = false;
				ctv1NoLiq += ((SaldoSuitability) saldo).getCtv();
				portafoglio1NoLiq.add((SaldoSuitability) saldo);
			}
		}

		double ctv2 = 0;

		// Portfolio 1 is mapped against its non-liquid total, so the weights describe only the
		// invested part.
		List<AssetAllocationItem> aai1 = gestoreAssetAllocationPPE21
				.calcolaMappaturaPAA(portafoglio1NoLiq, ctv1NoLiq);

		AssetAllocation assetAllocation1 = new AssetAllocation();
		assetAllocation1.getAssetAllocationItem().addAll(aai1);

		AssetAllocation assetAllocation2 = new AssetAllocation();
		/*************************************************************
		 * Determino l'assetAllocation2
		 *************************************************************/
		if (richiesta42.getPortafoglio2() != null
				&& richiesta42.getPortafoglio2().getSaldi() != null
				&& !richiesta42.getPortafoglio2().getSaldi().isEmpty()) {

			// Unlike portfolio 1, this total sums every balance, liquidity included, and portfolio
			// 2 is mapped against it.
			for (Object saldo : richiesta42.getPortafoglio2().getSaldi()) {
				ctv2 += ((SaldoSuitability) saldo).getCtv();
			}

			List<AssetAllocationItem> aai2 = gestoreAssetAllocationPPE21
					.calcolaMappaturaPAA(richiesta42.getPortafoglio2(), ctv2);

			assetAllocation2.getAssetAllocationItem().addAll(aai2);

			eltavan.riskEngine.ppe.model.AssetAllocation aa = new eltavan.riskEngine.ppe.model.AssetAllocation();
			for (Iterator<?> iterator = aai2.iterator(); iterator.hasNext();) {
				AssetAllocationItem assetAllocationItem = (AssetAllocationItem) iterator
						.next();

				eltavan.riskEngine.ppe.model.AssetAllocationItem aai = new eltavan.riskEngine.ppe.model.AssetAllocationItem(
						assetAllocationItem.getCodice(),
						assetAllocationItem.getDescrizione(),
						assetAllocationItem.getDescrizioneBreve(),
						Double.valueOf(assetAllocationItem.getPeso()));
				aa.getAssetAllocationItems().add(aai);
			}

			PortafoglioTarget ptfTarget = new PortafoglioTarget();
			ptfTarget.setAssetAllocationItems(aa.getAssetAllocationItems());
		} else {
			// In questo caso devo recuperare il portafoglio2 identificato dai
			// parametri MIFID
			String codicePtfModello = null;
			// The model code comes from the MiFID parameter entry keyed codicePtf; when several
			// entries share that key the last one wins, and a missing list leaves the code null,
			// which the blank check below reports as X13.
			List<InfoAggiuntivaSE> infos = richiesta42.getParametriMifid()
					.getParam();
			if (infos != null) {
				for (InfoAggiuntivaSE info : infos) {
					if ("codicePtf".equals(info.getKey())) {
						codicePtfModello = info.getValue();
					}

				}
			}
			String rischio = richiesta42.getParametriMifid().getRischio();
			String servizio = richiesta42.getParametriMifid().getServizio();
			if (SupplierPPE18.isStringBlank(codicePtfModello)) {
				gestoreErrori21.generaEccezione("X13");
				return;
			}

			if (SupplierPPE18.isStringBlank(rischio)) {
				gestoreErrori21.generaEccezione("X04");
				return;
			}

			if (SupplierPPE18.isStringBlank(servizio)) {
				gestoreErrori21.generaEccezione("X05");
				return;
			}

			// Same lookup and X06 reporting as request 41, but keyed on the codicePtf parameter
			// instead of the holding period.
			PortafoglioTarget ptfTarget = gestorePortafogliModelloAssetClass21
					.caricaPortafoglioTarget(codicePtfModello, rischio, servizio);
			if (ptfTarget == null) {
				gestoreErrori21.generaEccezione("X06", codicePtfModello,
						servizio, rischio);
				return;
			}

			// Each asset class of the target becomes a synthetic balance whose code is the full
			// asset-class code and whose value is the class weight; trovaTitolo runs after the
			// code is set so the balance can resolve its security from that code.
			PtfIsr portafoglio2 = new PtfIsr();
			List<eltavan.riskEngine.ppe.model.AssetAllocationItem> assetAllocationItems = ptfTarget
					.getAssetAllocationItems();
			for (eltavan.riskEngine.ppe.model.AssetAllocationItem aai : assetAllocationItems) {
				SaldoSuitability saldo = new SaldoSuitability();
				saldo.setCodice(((GestoreCodiciTitolo21) GestoreCodiciTitoloAbstract
						.getInstance()).createCodiceCompletoAC(aai.getCodice()));
				saldo.setCtv(aai.getPeso());
				saldo.trovaTitolo();
				portafoglio2.add(saldo);
			}
			
			// The total passed is 1 because the balance values are already class weights, not
			// amounts.
			List<AssetAllocationItem> aai2 = gestoreAssetAllocationPPE21
					.calcolaMappaturaPAA(portafoglio2, 1);
			assetAllocation2.getAssetAllocationItem().addAll(aai2);
			// The synthetic portfolio replaces portfolio 2 on the request, so the caller can see
			// which model composition was compared.
			richiesta42.setPortafoglio2(portafoglio2);
		}

		/*************************************************************
		 * Calcolo l'aderenza
		 *************************************************************/

		double aderenzaConSens = gestoreAssetAllocationPPE21
				.getAderenzaConMatriceIdentita42(richiesta42,
						assetAllocation1, assetAllocation2);
		// Adherence uses the identity-matrix variant over the non-liquid mapping of portfolio 1
		// and the mapping of portfolio 2.
		richiesta42.setAderenza(aderenzaConSens);

		// The alignment index is computed only when portfolio 1 holds something besides liquidity;
		// an empty or all-liquidity portfolio 1 gets 0.
		double ia = 0;
		if (!allLiq)
			ia = (GestoreAderenza.getInstance().getIndiceAllineamento(
					assetAllocation1, assetAllocation2));
		richiesta42.setIndiceAllineamento(ia);

		// Mappatura UPAA senza tener conto della liquidita'
		eltavan.riskEngine.ppe.model.AssetAllocation assetAllocationSuitability1 = new eltavan.riskEngine.ppe.model.AssetAllocation();
		assetAllocationSuitability1.setCodice(assetAllocation1.getCodice());
		@SuppressWarnings("unchecked")
		// la lista restituita da getAssetAllocationItemList() non e' tipizzata
		List<Object> objectItemList1 = assetAllocation1.getAssetAllocationItemList();
		ListIterator<Object> listIterator1 = objectItemList1.listIterator();
		List<eltavan.riskEngine.ppe.model.AssetAllocationItem> assetAllocationItemList = new ArrayList<eltavan.riskEngine.ppe.model.AssetAllocationItem>();
		// Each mapped item is copied into the risk-engine model type. For portfolio 1 the short
		// description is rebuilt from the constituents as code=weight pairs: constituents A 0.6
		// and B 0.4 give "A=0.6,B=0.4,", trailing comma included.
		while (listIterator1.hasNext()) {
			/*
			 * Rimappo gli item ottenuti da calcolaMappaturaPAA() in
			 * AssetAllocationItem di eltavan.riskEngine.ppe.model, ovvero
			 * del model di RiskEngine
			 */
			Object objectItem = listIterator1.next();
			Class<? extends Object> clazz = (Class<? extends Object>) objectItem
					.getClass();
			objectItem = clazz.cast(objectItem);
			AssetAllocationItem assetAllocationItemPAA = new AssetAllocationItem();
			// controllo con reflection che sia un AssetAllocationItem
			if (clazz.isInstance(assetAllocationItemPAA)) {
				assetAllocationItemPAA = (AssetAllocationItem) objectItem;
				String codice = assetAllocationItemPAA.getCodice();
				String descrizione = assetAllocationItemPAA.getDescrizione();
				// descrizioneBreve e' la concatenazione dei constituentList...
				String cost = "";
				for (Constituent c : assetAllocationItemPAA
						.getCostituentsList()) {
					cost += c.getCodice() + "=" + c.getPeso() + ",";
				}
				String descrizioneBreve = cost;
				Double peso = assetAllocationItemPAA.getPeso();
				/*
				 * a questo punto creo l'oggetto REMappato, di nome
				 * assetAllocationItemRE
				 */
				eltavan.riskEngine.ppe.model.AssetAllocationItem assetAllocationItemRE = new eltavan.riskEngine.ppe.model.AssetAllocationItem(
						codice, descrizione, descrizioneBreve, peso);
				assetAllocationItemList.add(assetAllocationItemRE);
			}
		}
		assetAllocationSuitability1
				.setAssetAllocationItems(assetAllocationItemList);

		// The converted mapping of the non-liquid portfolio 1 is what the caller reads as the
		// first allocation.
		richiesta42.setAssetAllocation1(assetAllocationSuitability1);

		// Mappatura NEW senza tener conto della liquidita'
		eltavan.riskEngine.ppe.model.AssetAllocation assetAllocationSuitability2 = new eltavan.riskEngine.ppe.model.AssetAllocation();
		assetAllocationSuitability2.setCodice(assetAllocation2.getCodice());
		@SuppressWarnings("unchecked")
		// la lista restituita da getAssetAllocationItemList() non e' tipizzata
		List<Object> objectItemList2 = assetAllocation2.getAssetAllocationItemList();
		ListIterator<Object> listIterator2 = objectItemList2.listIterator();
		// A fresh list is created because the previous one now belongs to the first converted
		// allocation; reusing it would mix the two mappings.
		assetAllocationItemList = new ArrayList<eltavan.riskEngine.ppe.model.AssetAllocationItem>();
		// Same conversion as for portfolio 1, except the short description lists constituent codes
		// only, e.g. "A,B,", so readers of this field get no weights.
		while (listIterator2.hasNext()) {
			/*
			 * Rimappo gli item ottenuti da calcolaMappaturaPAA() in
			 * AssetAllocationItem di eltavan.riskEngine.ppe.model, ovvero
			 * del model di RiskEngine
			 */
			Object objectItem = listIterator2.next();
			Class<? extends Object> clazz = (Class<? extends Object>) objectItem
					.getClass();
			objectItem = clazz.cast(objectItem);
			AssetAllocationItem assetAllocationItemPAA = new AssetAllocationItem();
			// controllo con reflection che sia un AssetAllocationItem
			if (clazz.isInstance(assetAllocationItemPAA)) {
				assetAllocationItemPAA = (AssetAllocationItem) objectItem;
				String codice = assetAllocationItemPAA.getCodice();
				String descrizione = assetAllocationItemPAA.getDescrizione();
				// descrizioneBreve e' la concatenazione dei constituentList...
				String cost = "";
				for (Constituent c : assetAllocationItemPAA
						.getCostituentsList()) {
					cost += c.getCodice() + ",";
				}
				String descrizioneBreve = cost;
				Double peso = assetAllocationItemPAA.getPeso();
				/*
				 * a questo punto creo l'oggetto REMappato, di nome
				 * assetAllocationItemRE
				 */
				eltavan.riskEngine.ppe.model.AssetAllocationItem assetAllocationItemRE = new eltavan.riskEngine.ppe.model.AssetAllocationItem(
						codice, descrizione, descrizioneBreve, peso);
				assetAllocationItemList.add(assetAllocationItemRE);
			}
		}
		assetAllocationSuitability2
				.setAssetAllocationItems(assetAllocationItemList);
		// The second allocation is either the supplied portfolio 2 or the model portfolio built
		// above, depending on the branch taken.
		richiesta42.setAssetAllocation2(assetAllocationSuitability2);

		return;
	}

	/**
	 * Processa la richiesta di tipo 43.
	 * 
	 * @param messaggio
	 *            il messaggio contenente la request da processare.
	 * @throws RiskEngineException
	 */
	protected void processaRichiesta43(Messaggio messaggio)
			throws RiskEngineException {
		try {

			GestoreErrori21 gestoreErrori21 = (GestoreErrori21) GestoreErroriAbstract
					.getInstance();

			// The transformation runs first, and its old, delta and new outputs overwrite
			// portfolios 1 to 3 on the request, so every later step works on the transformed
			// portfolios; portfolio 4, the positions kept, is used as supplied.
			Richiesta43 richiesta = (Richiesta43) messaggio.getRichiesta();
			LogicaTrasformazionePtf21 ltp = new LogicaTrasformazionePtf21();
			ltp.eseguiAlgoritmo(richiesta, richiesta.getPortafoglio1(),
					richiesta.getPortafoglio2(), richiesta.getPortafoglio3());
			richiesta.setPortafoglio1(ltp.getPtfElaborati().getO());
			richiesta.setPortafoglio2(ltp.getPtfElaborati().getD());
			richiesta.setPortafoglio3(ltp.getPtfElaborati().getN());

			PtfIsr ptfOld = null;
			PtfIsr ptfDelta = null;
			PtfIsr ptfNew = null;
			PtfIsr ptfMantengo = null;

			ptfOld = richiesta.getPortafoglio1();
			ptfDelta = richiesta.getPortafoglio2();
			ptfNew = richiesta.getPortafoglio3();
			ptfMantengo = richiesta.getPortafoglio4();

			// Calcolo con Algoritmo 2.1
			double ctvPtfOld = GestorePortafogliSE.getCtvPtf(ptfOld);
			// The new portfolio's value is the base for the delta, new, kept and needs mappings
			// below, so a zero or negative value stops the request with R43_1 before any mapping.
			double ctvPtfNew = GestorePortafogliSE.getCtvPtf(ptfNew);
			String flagBisogni = richiesta.getFlagBisogni();

			// controllo caso specifico ptf new capitale zero
			if (ctvPtfNew <= 0.0d) {
				gestoreErrori21.generaEccezione("R43_1");
				return;
			}

			// Relies on && binding tighter than ||: the target is rejected with R43_2 when its
			// item list is null or empty.
			if (richiesta.getPtfTarget().getAssetAllocationItems() == null
					|| richiesta.getPtfTarget().getAssetAllocationItems() != null
					&& richiesta.getPtfTarget().getAssetAllocationItems()
							.isEmpty()) {
				gestoreErrori21.generaEccezione("R43_2");
				return;
			}

			// definisco se è stata presente una richiesta particolare
			if (!"ADBS".equalsIgnoreCase(flagBisogni)
					&& !"AD".equalsIgnoreCase(flagBisogni)
					&& !"BS".equalsIgnoreCase(flagBisogni)
					&& !"M".equalsIgnoreCase(flagBisogni)) {
				// Any flag other than ADBS, AD, BS or M, compared ignoring case and including
				// null, falls back to ADBS, so exactly one of the four branches below always runs.
				flagBisogni = "ADBS"; // assetto tipico
			}

			// cerco di capire se devo calcolare i bisogni
			if ("BS".equalsIgnoreCase(flagBisogni)
					|| "ADBS".equalsIgnoreCase(flagBisogni)) {
				// Modes that check needs require the new portfolio to have a non-zero needs value;
				// zero stops the request with R43_5.
				double ctvPtfBisogni = GestorePortafogliBisogno21
						.calcolaCtvPortafoglioBisogni(richiesta.getPortafoglio3()
								, true);

				if (ctvPtfBisogni == 0.0d) {
					gestoreErrori21.generaEccezione("R43_5");
					return;
				}
			}

			// DIFFERENZIALE DI ASSET ALLOCATION
			// AA.O=mappaturaOld
			// AA.D=mappaturaDelta
			// AA.N=mappaturaNew
			// AA.M=mappaturaMantengo
			List<AssetAllocationItem> mappaturaOld = GestoreAssetAllocationPPE
					.getInstance().calcolaMappaturaPAA(ptfOld, ctvPtfOld);
			// Only the old mapping uses the old portfolio's own value; delta, new and kept
			// positions are all weighted against the new portfolio's value.
			List<AssetAllocationItem> mappaturaDelta = GestoreAssetAllocationPPE
					.getInstance().calcolaMappaturaPAA(ptfDelta, ctvPtfNew);
			List<AssetAllocationItem> mappaturaNew = GestoreAssetAllocationPPE
					.getInstance().calcolaMappaturaPAA(ptfNew, ctvPtfNew);
			List<AssetAllocationItem> mappaturaMantengo = GestoreAssetAllocationPPE
					.getInstance().calcolaMappaturaPAA(ptfMantengo, ctvPtfNew);

			// predisponiamo gli oggetti assetAllocation di old, delta, new e
			// mantengo, direttamente trasferendo gli oggetti MAPPATURA
			AssetAllocation allocazioneAssetPftOld = new AssetAllocation();
			allocazioneAssetPftOld.getAssetAllocationItem().addAll(mappaturaOld);

			AssetAllocation allocazioneAssetPftDelta = new AssetAllocation();
			allocazioneAssetPftDelta.getAssetAllocationItem().addAll(
					mappaturaDelta);
			AssetAllocation allocazioneAssetPftNew = new AssetAllocation();
			allocazioneAssetPftNew.getAssetAllocationItem().addAll(mappaturaNew);

			AssetAllocation allocazioneAssetPftMantengo = new AssetAllocation();
			allocazioneAssetPftMantengo.getAssetAllocationItem().addAll(
					mappaturaMantengo);

			/*************************************************************
			 * INDIPENDENTEMENTE DAL FLAGBISOGNI, mi occupo comunque di
			 * determinare la mappatura dei bisogni.
			 *************************************************************/

			// MAPPATURA NEW
			eltavan.riskEngine.ppe.model.AssetAllocation allocazioneBisogniPtfNew = GestorePortafogliBisognoAbstract
					.getInstance().calcolaMappaturaBisogni(ptfNew, ctvPtfNew);

			// MAPPATURA OLD
			eltavan.riskEngine.ppe.model.AssetAllocation allocazioneBisogniPtfOld = GestorePortafogliBisognoAbstract
					.getInstance().calcolaMappaturaBisogni(ptfOld, ctvPtfNew);

			// scrivo in richiesta la mappatura BISOGNI
			richiesta.setMappaturaBisogni((allocazioneBisogniPtfNew
					.getAssetAllocationItems()));

			// mappo l'allocazioneAssetPtfNew in una reference di tipo
			// RE-model, AssetAllocationItem
			List<eltavan.riskEngine.ppe.model.AssetAllocationItem> assetAllocationPtfNewItemList = new ArrayList<eltavan.riskEngine.ppe.model.AssetAllocationItem>();

			// Both needs mappings are weighted on the new portfolio's value, so old and new needs
			// share one base; only the new needs mapping is stored on the request. This loop
			// copies the new asset-allocation mapping into the risk-engine model type for
			// setMappaturaAA.
			for (Iterator<?> iterator = mappaturaNew.iterator(); iterator
					.hasNext();) {
				AssetAllocationItem aaiItem = (AssetAllocationItem) iterator
						.next();
				String codice = aaiItem.getCodice();
				String descrizione = aaiItem.getDescrizione();
				String descrizioneBreve = aaiItem.getDescrizioneBreve();
				Double peso = aaiItem.getPeso();
				eltavan.riskEngine.ppe.model.AssetAllocationItem assetAllocationItemRE = new eltavan.riskEngine.ppe.model.AssetAllocationItem(
						codice, descrizione, descrizioneBreve, peso);
				assetAllocationPtfNewItemList.add(assetAllocationItemRE);
			}
			richiesta.setMappaturaAA(assetAllocationPtfNewItemList);

			// composizione per asset type del portafoglio modello
			PtfIsr pftTargetAssetType = new PtfIsr();
			AssetAllocation aaPtfAssetType = new AssetAllocation();

			// The model portfolio by asset type is derived from the request and stored on it; its
			// items, read as code and percentage weight, form the reference allocation for each
			// adherence check below.
			PortafoglioModelloPPE ptfModPPEAssetType = GestoreAssetAllocationPPE
					.getInstance().determinaPtfTargetAC(richiesta);
			richiesta.setPtfModello(ptfModPPEAssetType);

			for (PortafoglioItem pi : ptfModPPEAssetType.getAssetAllocationItem()) {
				SaldoSuitability s = new SaldoSuitability();
				s.setCodice(pi.getCodice());
				s.setTerzoCodice(pi.getCodice());
				s.setValore(pi.getPeso());// nel ptf modello
											// AssetAllocation ho valori non
											// quantita', ma percentuali
				pftTargetAssetType.add(s);
			}
			List<? extends PortafoglioItemType> lm = ptfModPPEAssetType.getAssetAllocationItem();
			for (PortafoglioItemType pit : lm) {
				// aaPtfAssetType holds the model weights by asset-type code and is the target that
				// every adherence call in this method compares against.
				aaPtfAssetType.add(pit.getCodice(), pit.getPeso());
			}
			// GESTIONE DELLA MIGLIORATIVA tramite AA TARGET
			GestoreMigliorative.getInstance().manageMigliorativaAderenzaMAF(richiesta);

			// ricavo il portafoglio modello migliorativo
			PortafoglioModelloPPE ptfModMiglPPEAssetType = richiesta
					.getPtfModelloMigliorativo();

			// predispongo la mappatura del pftModelloMigliorativo
			AssetAllocation allocazioneAssetPftMigl = new AssetAllocation();
			// The improving model portfolio is read from the request only after the
			// improving-allocation step above has run, so that call must stay before this read.
			lm = ptfModMiglPPEAssetType.getAssetAllocationItem();
			logger.debug("composizione pftMigl:");

			for (PortafoglioItemType pit : lm) {
				allocazioneAssetPftMigl.add(pit.getCodice(), pit.getPeso());
				logger.debug(pit.getCodice() + "=" + pit.getPeso());
			}

			// Threshold passed to each single-target adherence call in this method.
			int limiteAderenza = 2;

			if ("ADBS".equalsIgnoreCase(flagBisogni)) {
				// aderenza fra ptfNew e AA
				double aderenzaSenzaSensNew = GestoreAssetAllocationPPE
						.getInstance().getAderenza42(richiesta,
								allocazioneAssetPftNew, aaPtfAssetType,
								limiteAderenza, false);
				double aderenzaSenzaSensOld = GestoreAssetAllocationPPE
						.getInstance().getAderenza42(richiesta,
								allocazioneAssetPftOld, aaPtfAssetType,
								limiteAderenza, false);

				// The improving-portfolio adherence is computed only when the new portfolio's
				// adherence is not already equal to 1 by EngineUtils.areEqual; otherwise the new
				// value is reused.
				double aderenzaSenzaSensNewMigl = aderenzaSenzaSensNew;
				if (EngineUtils.areEqual(aderenzaSenzaSensNew, 1) == false) {
					aderenzaSenzaSensNewMigl = GestoreAssetAllocationPPE
							.getInstance().getAderenza42(richiesta,
									allocazioneAssetPftNew,
									allocazioneAssetPftMigl, aaPtfAssetType,
									limiteAderenza);
				}

				// The old mapping is listed only with debug logging on, so its iteration is
				// skipped otherwise.
				if (logger.isDebugEnabled()) {
					if (allocazioneAssetPftOld != null
							&& allocazioneAssetPftOld
									.getAssetAllocationItemList() != null) {
						logger.debug("Mappatura ptf old:");

						for (Iterator<?> iterator = allocazioneAssetPftOld
								.getAssetAllocationItemList().iterator(); iterator
								.hasNext();) {
							AssetAllocationItemType aai = (AssetAllocationItemType) iterator
									.next();
							logger.debug(aai.getCodice() + ": " + aai.getPeso());
						}
					}
				}

				logger.debug("aderenzaSenzaSensNewMigl: "
						+ aderenzaSenzaSensNewMigl);
				logger.debug("aderenzaSenzaSensNew    : "
						+ aderenzaSenzaSensNew);
				logger.debug("aderenzaSenzaSensOld    : "
						+ aderenzaSenzaSensOld);

				// A NaN adherence for the old portfolio is replaced by 1 before the check, so it
				// counts as full adherence.
				if (Double.isNaN(aderenzaSenzaSensOld)) {
					aderenzaSenzaSensOld = 1;
				}

				// esitoControlloAderenza is not set directly in this branch; the final verdict
				// below reads whatever the request holds after this check.
				GestoreAssetAllocationPPE.getInstance().eseguiCheckAderenza(
						richiesta, aderenzaSenzaSensOld, aderenzaSenzaSensNew,
						aderenzaSenzaSensNewMigl);

				// New and old needs mappings are checked against thresholds and the outcome
				// becomes the needs result; the needs alignment index is then computed from
				// portfolio 3 and the new needs mapping under the request's constraints.
				int checkBisogni = GestorePortafogliBisognoAbstract
						.getInstance().checkSogliePerBisogni(richiesta,
								allocazioneBisogniPtfNew.getAssetAllocationItems(),
								allocazioneBisogniPtfOld.getAssetAllocationItems(),
								null, 0d, null);
				richiesta.setEsitoControlloBisogni(checkBisogni);

				richiesta.setAllineamentoBisogni(GestorePortafogliBisogno21
						.calcolaIndiceAllineamentoBisogni(richiesta.getPortafoglio3(),
								allocazioneBisogniPtfNew.getAssetAllocationItems()
								, richiesta.getVincoli()));

			} else if ("AD".equalsIgnoreCase(flagBisogni)) { // il solo check di
																// aderenza.
				// vedo l'aderenza tra i portafogli in asset allocation
				double aderenzaSenzaSensNew = GestoreAssetAllocationPPE
						.getInstance().getAderenza42(richiesta,
								allocazioneAssetPftNew, aaPtfAssetType,
								limiteAderenza, false);
				double aderenzaSenzaSensOld = GestoreAssetAllocationPPE
						.getInstance().getAderenza42(richiesta,
								allocazioneAssetPftOld, aaPtfAssetType,
								limiteAderenza, false);

				double aderenzaSenzaSensNewMigl = aderenzaSenzaSensNew;
				if (EngineUtils.areEqual(aderenzaSenzaSensNew, 1) == false) {
					aderenzaSenzaSensNewMigl = GestoreAssetAllocationPPE
							.getInstance().getAderenza42(richiesta,
									allocazioneAssetPftNew,
									allocazioneAssetPftMigl, aaPtfAssetType,
									limiteAderenza);
				}

				logger.debug("aderenzaSenzaSensNewMigl: "
						+ aderenzaSenzaSensNewMigl);
				logger.debug("aderenzaSenzaSensNew    : "
						+ aderenzaSenzaSensNew);
				logger.debug("aderenzaSenzaSensOld    : "
						+ aderenzaSenzaSensOld);

				if (Double.isNaN(aderenzaSenzaSensOld)) {
					aderenzaSenzaSensOld = 1;
				}

				GestoreAssetAllocationPPE.getInstance().eseguiCheckAderenza(
						richiesta, aderenzaSenzaSensOld, aderenzaSenzaSensNew,
						aderenzaSenzaSensNewMigl);

				// AD mode skips the needs check and sets its outcome to 0, so only adherence can
				// stop the request.
				richiesta.setEsitoControlloBisogni(0);
			} else if ("BS".equalsIgnoreCase(flagBisogni)) {
				// soltanto quadro dei bisogni!
				int checkBisogni = GestorePortafogliBisognoAbstract
						.getInstance().checkSogliePerBisogni(richiesta,
								allocazioneBisogniPtfNew.getAssetAllocationItems(),
								allocazioneBisogniPtfOld.getAssetAllocationItems(),
								null, 0d, null);
				// BS mode runs only the needs check and needs alignment, the same calls as in
				// ADBS.
				richiesta.setEsitoControlloBisogni(checkBisogni);
				richiesta.setAllineamentoBisogni(GestorePortafogliBisogno21
						.calcolaIndiceAllineamentoBisogni(richiesta.getPortafoglio3(),
								allocazioneBisogniPtfNew.getAssetAllocationItems()
								, richiesta.getVincoli()));
				// versione con AD inattivo
				richiesta.setEsitoControlloAderenza(0);
				// With adherence inactive its outcome is 0 and the adherence value is NaN instead
				// of a number.
				richiesta.setAderenza(Double.NaN);
			} else if ("M".equalsIgnoreCase(flagBisogni)) {
				// nessun controllo eseguito
				richiesta.setEsitoControlloBisogni(0);
				// versione con AD inattivo
				richiesta.setEsitoControlloAderenza(0);
				// M mode runs no check: both outcomes are 0, so the final verdict is always 0.
				richiesta.setAderenza(Double.NaN);
			}
			// esito finale
			int esitoCA = richiesta.getEsitoControlloAderenza();
			int esitoCB = richiesta.getEsitoControlloBisogni();
			// The verdict is the worse of the two outcomes: 2 (hard stop) beats 1 (soft stop),
			// which beats 0; e.g. adherence 1 and needs 2 give 2.
			if (esitoCA == 2 || esitoCB == 2) {
				richiesta.setEsito(2); // HARD_STOP
			} else if (esitoCA == 1 || esitoCB == 1) {
				richiesta.setEsito(1); // SOFT STOP
			} else {
				richiesta.setEsito(0);
			}
		} catch (RiskEngineException re) {
			throw re;
		}
	}

	/**
	 * Normalises the grouping type, sets the global outcome to KO before picking, so it stays KO
	 * unless the algorithm changes it, and keeps the investable amount as it was before picking
	 * runs.
	 */
	protected void processaRichiesta51(Messaggio messaggio)
			throws RiskEngineException {
		Richiesta51 richiesta51 = (Richiesta51) messaggio.getRichiesta();
		richiesta51.setTipologiaRaggruppamento(GestoreIsr.getInstance()
				.getTipologiaRaggruppamento(
						richiesta51.getTipologiaRaggruppamento()));
		richiesta51.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());
		// evidenzia l'importo investibile originale
		richiesta51.setImportoInvestibileOriginale(richiesta51
				.getParametriPicking().getImportoInvestibile());
		// controllo obbligatorieta in ingresso della banca di rete
		String bancaRete = richiesta51.getParametriPicking().getBancaRete();
		// A null or empty network bank is reported with BANCARETE_ASSENTE.
		if (bancaRete == null || "".equalsIgnoreCase(bancaRete)) {
			GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.BANCARETE_ASSENTE);

		}

		// The concrete picking algorithm is whichever one the factory returns, and it receives the
		// whole message.
		AlgoritmoPickingAbstract algoritmoPicking = AlgoritmoPickingFactory
				.getInstance().getAlgoritmoPickingImpl();
		algoritmoPicking.execute(messaggio);
	}

	/**
	 * Normalises the grouping type through GestoreIsr, then lets the substitute-products manager
	 * work on the whole message.
	 */
	protected void processaRichiesta53(Messaggio messaggio)
			throws RiskEngineException {
		Richiesta53 richiesta53 = (Richiesta53) messaggio.getRichiesta();
		richiesta53.setTipologiaRaggruppamento(GestoreIsr.getInstance()
				.getTipologiaRaggruppamento(
						richiesta53.getTipologiaRaggruppamento()));
		GestoreProdottiSostitutiviAbstract.getInstance()
				.determinaProdottiSostitutivi(messaggio);
	}

	/**
	 * Processa la richiesta di Picking Manuale.
	 */
	protected void processaRichiesta54(Messaggio messaggio)
			throws RiskEngineException {
		// The manual-proposal factory is asked with a null argument, and the algorithm it returns
		// receives the whole message.
		AlgoritmoPPEI algoritmoPicking = AlgoritmoPickingPropostaManualeFactory
				.getInstance().getAlgoritmoPropostaManuale(null);
		algoritmoPicking.execute(messaggio);
	}

	/**
	 * Processa la richiesta di Picking Manuale con l'algoritmo MaxPac.
	 */
	protected void processaRichiesta56(Messaggio messaggio)
			throws RiskEngineException {
		// Same flow as code 54, but the algorithm comes from the MaxPac factory.
		AlgoritmoPPEI algoritmoPicking = AlgoritmoPickingPropostaManualeMaxPacFactory
				.getInstance().getAlgoritmoPropostaManuale(null);
		algoritmoPicking.execute(messaggio);
	}

	// Gestione delle posizioni critiche
	protected void processaRichiesta55(Messaggio messaggio)
			throws RiskEngineException {
		// The grouping type is normalised on the request before the algorithm sees the message.
		Richiesta55 richiesta55 = (Richiesta55) messaggio.getRichiesta();

		richiesta55.setTipologiaRaggruppamento(GestoreIsr.getInstance()
				.getTipologiaRaggruppamento(richiesta55.getTipologiaRaggruppamento()));

		// A new critical-positions algorithm is created on every call.
		AlgoritmoPPEI algoritmoPosizioniCritiche = new AlgoritmoPosizioniCritiche21();
		algoritmoPosizioniCritiche.execute(messaggio);

	}

	/**
	 * Builds the list of picking-strategy families for the request's service and network bank.
	 */
	private void processaRichiesta60(Messaggio messaggio)
			throws RiskEngineException {
		Richiesta60 richiesta = (Richiesta60) messaggio.getRichiesta();
		String servizio = richiesta.getServizio();
		String bancaRete = richiesta.getBancaRete();
		List<StrategiaRichiesta60> listaStrategieRichiesta60 = new ArrayList<StrategiaRichiesta60>();
		Collection<FamigliaStrategie> famiglieStrategie = GestorePPE.getInstance().getListaFamiglieStrategiaPerModelloDiServizio(
				servizio, bancaRete);

		// Strategies are set only when the service is non-null and at least one family exists;
		// otherwise the request's strategy list is left as it was, not replaced by an empty list.
		if (servizio != null && famiglieStrategie != null
				&& !famiglieStrategie.isEmpty()) {
			// Caricamento delle famiglie di strategie di picking
			Iterator<FamigliaStrategie> iteratorFamiglieStrategie = famiglieStrategie
					.iterator();
			// Each family becomes one strategy entry with its code, description and priority, in
			// the collection's iteration order.
			while (iteratorFamiglieStrategie.hasNext()) {
				FamigliaStrategie famigliaStrategie = iteratorFamiglieStrategie
						.next();
				StrategiaRichiesta60 strategiaRichiesta60 = new StrategiaRichiesta60();
				logger.debug("processaRichiesta60 - codice: "
						+ famigliaStrategie.getCodiceFamigliaStrategie());
				strategiaRichiesta60.setCodice(famigliaStrategie
						.getCodiceFamigliaStrategie());
				logger.debug("processaRichiesta60 - descrizione: "
						+ famigliaStrategie.getDescrizioneFamigliaStrategie());
				strategiaRichiesta60
						.setDescrizione(famigliaStrategie
								.getDescrizioneFamigliaStrategie());
				logger.debug("processaRichiesta60 - priorit\ufffd: "
						+ famigliaStrategie.getPriorita());
				strategiaRichiesta60.setPriorita(famigliaStrategie
						.getPriorita());

				logger.debug("processaRichiesta60 - strategia: "
						+ strategiaRichiesta60);

				listaStrategieRichiesta60.add(strategiaRichiesta60);
			}
			richiesta.setStrategie(listaStrategieRichiesta60);
		}
	}

}
