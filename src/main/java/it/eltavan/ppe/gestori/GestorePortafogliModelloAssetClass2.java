/*
 * Provides the asset-class model-portfolio steps for Richiesta51 and Richiesta54 requests, with
 * most of the numeric work delegated to singleton managers reached through getInstance(). The
 * target asset-class portfolio is taken from the request or, if it has no items, fetched from the
 * PAA engine using the request's MiFID parameters. Weights can then be scaled down by the
 * liquidity already held, and picked holdings are mapped onto asset classes. The Richiesta51
 * methods write their results back onto the request (ptfTargetAC, mappatura, mappaturaPtfPicking),
 * so later steps depend on these having run first.
 */
package it.eltavan.ppe.gestori;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;
import it.eltavan.paaengine.logic.GestoreAderenza;
import it.eltavan.paaengine.logic.GestoreChiamate;
import it.eltavan.paaengine.logic.GestoreMappatura;
import it.eltavan.paaengine.messaggio.AssetAllocationType;
import it.eltavan.paaengine.messaggio.BodyMessaggioType;
import it.eltavan.paaengine.messaggio.HeaderMessaggioType;
import it.eltavan.paaengine.messaggio.RichiestaPTFModelloType;
import it.eltavan.paaengine.messaggio.RichiestaType;
import it.eltavan.paaengine.messaggio.RispostaType;
import it.eltavan.paaengine.messaggio.impl.BodyMessaggioTypeImpl;
import it.eltavan.paaengine.messaggio.impl.HeaderMessaggioTypeImpl;
import it.eltavan.paaengine.messaggio.impl.MessaggioImpl;
import it.eltavan.paaengine.messaggio.impl.ParametriPTFModelloTypeImpl;
import it.eltavan.paaengine.messaggio.impl.RichiestaPTFModelloTypeImpl;
import it.eltavan.paaengine.messaggio.impl.RichiestaTypeImpl;
import it.eltavan.paaengine.messaggio.impl.RispostaTypeImpl;
import it.eltavan.paaengine.model.impl.AssetAllocation;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestorePortafogliModelloAssetClassAbstract;
import it.eltavan.ppe.gestori.model.GestoreProdottiPPEAbstract;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.AssetAllocationItem;
import eltavan.riskEngine.ppe.model.PortafoglioItem;
import eltavan.riskEngine.ppe.model.PortafoglioModelloPPE;
import eltavan.riskEngine.ppe.model.PortafoglioTarget;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE2;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPEAbstract;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.BucketI;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.utility.RiskEngineException;

public class GestorePortafogliModelloAssetClass2 extends GestorePortafogliModelloAssetClassAbstract {

	public static final String NOME_PARAMETRO_CODICE_PTF = "codicePtf";

	public GestorePortafogliModelloAssetClass2() {
	}

	//Calcolo del limite di aderenza da considerare (senza alcuna ottimizzazione)
	//In caso esso non sia stato già valorizzato attraverso la variabile di sistema apposita, calcola dal ptfModello un valore
	@Override
	public double calcolaLimiteAderenzaPreOttimizzazione(Richiesta51 richiesta) throws RiskEngineException {
		// A non-zero configured floor short-circuits the calculation; only an exact 0.0 falls
		// through to computing the floor from the model portfolio.
		if (Double.compare(PAAEngineVariablesI.FLOOR_ADERENZA.doubleValue(), 0.0D) != 0) {
			return PAAEngineVariablesI.FLOOR_ADERENZA.doubleValue();
		}
		// Combines the model portfolio's weight array for adherence with the variance-covariance
		// matrix of real returns, passing the same array on both sides of the matrix, to get the
		// model portfolio's variance.
		double varianzaPtfModello = GestoreAssetAllocationPPE.getInstance().prodottoArrayMatriceArrayTrasposto(
				GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtfModello(richiesta.getPtfModello()).getPesiArrayPerCalcoloAderenza(),
				GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali());
		// The computed variance is raised to the configured floor when smaller, so the returned
		// limit is never below VARIANZA_PTF_MODELLO_FLOOR.
		return Math.max(PAAEngineVariablesI.VARIANZA_PTF_MODELLO_FLOOR.doubleValue(), varianzaPtfModello);
	}

	//Caricamento del portafoglio target AC a partire dal ptfTarget della richiesta.
	//Se questo è vuoto, il portafoglio viene richiesto al motore PAA a partire dai parametri MiFID della richiesta.
	@Override
	public PortafoglioModelloPPE caricaPortafogliModelloAssetClass(Richiesta51 richiesta) {
		// The request's ptfTarget is stored as ptfTargetAC first; the PAA branch below overwrites
		// it when the target turns out empty.
		PortafoglioTarget portafoglioModello = richiesta.getPtfTarget();
		richiesta.setPtfTargetAC(portafoglioModello);
		PortafoglioModelloPPE portafoglioModelloPPE = new PortafoglioModelloPPE();
		portafoglioModelloPPE.initPortafoglioModelloPPE(portafoglioModello);
		// Falls back to the PAA engine when the initialised portfolio has no asset allocation
		// items.
		if (portafoglioModelloPPE == null || portafoglioModelloPPE.getAssetAllocationItem().size() == 0) {

			String servizio = richiesta.getParametriMifid().getServizio();
			String rischio = richiesta.getParametriMifid().getRischio();
			double hpPrevalente = richiesta.getParametriMifid().getHpPrevalente();
			BucketI bucket = GestoreSuitability.getInstance().getBucketPerHPPrevalente(hpPrevalente);
			// The bucket code, servizio and rischio must be integer strings, otherwise parsing
			// throws NumberFormatException.
			int orizzonteTemporale = Integer.valueOf(bucket.getCodice());
			int areaBisogno = Integer.parseInt(servizio);
			int tolleranzaRischio = Integer.parseInt(rischio);

			// Input and output messages share the same header and body objects, so the body
			// carries both the request and the empty response that creaRispostaPTFModello fills
			// in.
			MessaggioImpl inputM = new MessaggioImpl();
			MessaggioImpl outputM = new MessaggioImpl();

			HeaderMessaggioType pHeaderMessaggio = new HeaderMessaggioTypeImpl();
			BodyMessaggioType pBodyMessaggio = new BodyMessaggioTypeImpl();

			String pCliente = PPEVariablesI.VALORE_CLIENTE.getValue();
			String pIp = "";
			pHeaderMessaggio.setCliente(pCliente);
			pHeaderMessaggio.setIp(pIp);

			RichiestaPTFModelloType pRichiestaPtfModello = new RichiestaPTFModelloTypeImpl();
			ParametriPTFModelloTypeImpl parametriPTFModello = new ParametriPTFModelloTypeImpl();
			parametriPTFModello.setOrizzonteTemporale(orizzonteTemporale);
			parametriPTFModello.setTolleranzaRischio(tolleranzaRischio);
			parametriPTFModello.setAreaBisogno(areaBisogno);
			pRichiestaPtfModello.setParametriPTFModello(parametriPTFModello);

			RichiestaType pRichiesta = new RichiestaTypeImpl();
			pRichiesta.setRichiestaPTFModello(pRichiestaPtfModello);
			pBodyMessaggio.setRichiesta(pRichiesta);

			inputM.setHeaderMessaggio(pHeaderMessaggio);
			inputM.setBodyMessaggio(pBodyMessaggio);

			RispostaType pRisposta = new RispostaTypeImpl();
			pBodyMessaggio.setRisposta(pRisposta);

			outputM.setHeaderMessaggio(pHeaderMessaggio);
			outputM.setBodyMessaggio(pBodyMessaggio);

			GestoreChiamate.getInstance().creaRispostaPTFModello(outputM, inputM);

			// The response's asset allocation holds untyped items, which are converted one by one
			// below into risk-engine AssetAllocationItem objects.
			AssetAllocationType assetAllocation = outputM.getBodyMessaggio().getRisposta().getRispostaPTFModello().getSoluzioni().getAssetAllocation();

			PortafoglioTarget ptfTarget = new PortafoglioTarget();

			ptfTarget.setCodice(assetAllocation.getCodice());

			List<Object> objectItemList = assetAllocation.getAssetAllocationItem();
			ListIterator<Object> listIterator = objectItemList.listIterator();

			List<AssetAllocationItem> assetAllocationItemList = new ArrayList<AssetAllocationItem>();
			while (listIterator.hasNext()) {
				Object objectItem = listIterator.next();
				Class<? extends Object> clazz = objectItem.getClass();
				objectItem = clazz.cast(objectItem);

				it.eltavan.paaengine.model.impl.AssetAllocationItem assetAllocationItemPAA = new it.eltavan.paaengine.model.impl.AssetAllocationItem();

				// Keeps only elements whose runtime class is the PAA AssetAllocationItem or one of
				// its supertypes; any other element is silently skipped, so it never reaches the
				// target portfolio.
				if (clazz.isInstance(assetAllocationItemPAA)) {
					assetAllocationItemPAA = (it.eltavan.paaengine.model.impl.AssetAllocationItem) objectItem;

					String codice = assetAllocationItemPAA.getCodice();
					String descrizione = assetAllocationItemPAA.getDescrizione();
					String descrizioneBreve = assetAllocationItemPAA.getDescrizioneBreve();
					Double peso = assetAllocationItemPAA.getPeso();
					AssetAllocationItem assetAllocationItemRE = new AssetAllocationItem(codice, descrizione, descrizioneBreve, peso);
					assetAllocationItemList.add(assetAllocationItemRE);
				}
			}
			ptfTarget.setAssetAllocationItems(assetAllocationItemList);

			// The PAA-built target replaces the empty one set earlier, and the same
			// PortafoglioModelloPPE instance is re-initialised from it before being returned.
			richiesta.setPtfTargetAC(ptfTarget);
			portafoglioModelloPPE.initPortafoglioModelloPPE(ptfTarget);
		}
		return portafoglioModelloPPE;
	}

	@Override
	public PortafoglioModelloPPE caricaPortafogliModelloAssetClass(Richiesta54 richiesta) throws RiskEngineException {
		return GestoreAssetAllocationPPE.getInstance().determinaPtfTargetAC(richiesta);
	}

	/**
	 * Each argument is checked for null first and the NullPointerException names the missing
	 * parameter; the target is then looked up by a composite key built from the three values.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public PortafoglioTarget caricaPortafoglioTarget(String codicePtfModello, String rischio, String servizio) throws RiskEngineException {
		if (codicePtfModello == null) {
			throw new NullPointerException("codicePtfModello is null");
		}
		if (rischio == null) {
			throw new NullPointerException("rischio is null");
		}
		if (servizio == null) {
			throw new NullPointerException("servizio is null");
		}

		GestoreAssetAllocationPPE2 gestoreAssetAllocationPPE = (GestoreAssetAllocationPPE2) GestoreAssetAllocationPPEAbstract.getInstance();
		// The key takes servizio before rischio, the reverse of this method's parameter order. The
		// cast throws ClassCastException if the configured instance is not a
		// GestoreAssetAllocationPPE2.
		String key = gestoreAssetAllocationPPE.createPtfTargetKey(codicePtfModello, servizio, rischio);
		PortafoglioTarget portafoglioAC = gestoreAssetAllocationPPE.getPtfTargetAC(key);
		return portafoglioAC;
	}

	/**
	 * Requires a positive investable amount and a non-empty portfolio, raising error "00"
	 * otherwise, then scales the weights by the liquidity found in the existing portfolio.
	 */
	public PortafoglioModelloPPE rimPtf(Richiesta51 richiesta, PortafoglioModelloPPE ptf) throws RiskEngineException {
		double ii = richiesta.getParametriPicking().getImportoInvestibile();
		if (ii <= 0 || ptf == null || ptf.getAssetAllocationItem().size() == 0) {
			GestoreErroriAbstract.getInstance().generaEccezione("00");
		}
		return rimPtf(ptf, ii, getCtvLiq(richiesta.getPtfInEssere()));
	}

	/**
	 * Same check as the Richiesta51 version, but the liquidity comes from the request's old
	 * portfolio.
	 */
	public PortafoglioModelloPPE rimPtf(Richiesta54 richiesta, PortafoglioModelloPPE ptf) throws RiskEngineException {
		double ii = richiesta.getParametriPicking().getImportoInvestibile();
		if (ii <= 0 || ptf == null || ptf.getAssetAllocationItem().size() == 0) {
			GestoreErroriAbstract.getInstance().generaEccezione("00");
		}
		return rimPtf(ptf, ii, getCtvLiq(richiesta.getPtfOld()));
	}

	/**
	 * With no liquidity the input portfolio is returned as is; otherwise a new portfolio carrying
	 * only the code is built, each weight reduced by the share of the investable amount already
	 * held as cash.
	 */
	private PortafoglioModelloPPE rimPtf(PortafoglioModelloPPE ptf, double ii, double ctvLiq) {
		if (ctvLiq <= 0)
			return ptf;

		double ctvLiqp = ctvLiq / ii;
		PortafoglioModelloPPE ptfN = new PortafoglioModelloPPE();
		ptfN.setCodice(ptf.getCodice());
		List<PortafoglioItem> listPI = new ArrayList<PortafoglioItem>();
		for (Iterator iterator = ptf.getAssetAllocationItem().iterator(); iterator.hasNext();) {
			PortafoglioItem ptfI = (PortafoglioItem) iterator.next();
			double oldp = ptfI.getPeso();
			// Example: ii 100000 and ctvLiq 20000 give ctvLiqp 0.2, so a weight of 0.5 becomes
			// 0.4; if liquidity exceeds ii, say ratio 1.5, 0.5 - 0.75 is clamped to 0.
			double p = Math.max(0, oldp - oldp * ctvLiqp);
			AssetAllocationItem aa = new AssetAllocationItem(ptfI.getCodice(), ptfI.getDescrizione(), ptfI.getDescrizioneBreve(), Double.valueOf(p));
			PortafoglioItem ptfIN = new PortafoglioItem(aa);
			ptfIN.initPortafoglioItem();
			listPI.add(ptfIN);
		}
		ptfN.setAssetAllocationItem(listPI);
		return ptfN;
	}

	/**
	 * Adds up the counter-value of balances whose product type is LIQUIDITA, ignoring case;
	 * balances with no product parameters are skipped, and a null or empty portfolio yields 0.
	 */
	private double getCtvLiq(PtfIsr ptf) {
		double ctvLiq = 0;
		if (ptf == null || ptf.getSaldi() == null || ptf.getSaldi().size() == 0)
			return 0;
		for (Iterator iterator = ptf.getSaldi().iterator(); iterator.hasNext();) {
			SaldoSuitability saldo = (SaldoSuitability) iterator.next();
			ParametriProdotto pp = GestoreProdottiPPEAbstract.getInstance().getParametriProdotto(saldo.getCodiceCompleto());
			if (pp != null && "LIQUIDITA".equalsIgnoreCase(pp.getTipo())) {
				ctvLiq += saldo.getCtv();
			}
		}
		return ctvLiq;
	}

	@Override
	public double calcolaLimiteAderenzaPreOttimizzazione() {
		return 0.0D;
	}

	@Override
	public void calcolaMappatura(Richiesta51 richiesta) {
		List<AssetAllocationItem> assetAllocationItems = new ArrayList<AssetAllocationItem>();
		AssetAllocationItem aai = null;
		// Each picked balance is spread over the asset classes of its mapping code, with weights
		// expressed as a share of the original investable amount.
		for (Object saldoObject : richiesta.getPtfPicking().getSaldi()) {
			SaldoSuitability saldo = (SaldoSuitability) saldoObject;
			ParametriProdotto pp = GestoreTitoliAbstract.getInstance().getParametriProdottoFromValore(saldo.getCodiceCompleto());
			if (pp != null) {
				AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(GestoreTitoli.getInstance().getCodiceMappatura(saldo.getCodiceCompleto()));
				for (Iterator iter = aa.getAssetAllocationItem().iterator(); iter.hasNext();) {
					it.eltavan.paaengine.model.impl.AssetAllocationItem aaiPAA = (it.eltavan.paaengine.model.impl.AssetAllocationItem) iter.next();
					aai = new AssetAllocationItem();
					String codice = aaiPAA.getCodice();
					String descrizione = aaiPAA.getDescrizione();
					String descrizioneBreve = aaiPAA.getDescrizioneBreve();
					aai.setCodice(codice);
					aai.setDescrizione(descrizione);
					aai.setDescrizioneBreve(descrizioneBreve);
					// Example: a class weight of 0.6 in a holding worth 30000 against an original
					// amount of 100000 contributes 0.6 * 0.3 = 0.18.
					double peso = aaiPAA.getPeso() * (saldo.getCtv() / richiesta.getImportoInvestibileOriginale());
					aai.setPeso(peso);

					// A new entry is added only when no existing entry has the same code ignoring
					// case; otherwise the weight is merged into that entry.
					if (!this.aggiornaAssetAllocationItems(aaiPAA, peso, assetAllocationItems)) {
						assetAllocationItems.add(aai);
					}

				}
			}
		}
		// The mapping gets an empty code and the merged items, and is then wrapped in a
		// PortafoglioModelloPPE stored as mappaturaPtfPicking.
		richiesta.getMappatura().setCodice("");
		richiesta.getMappatura().setAssetAllocationItems(assetAllocationItems);

		//setto il mappaturaPtfPicking
		eltavan.riskEngine.ppe.model.AssetAllocation aa = richiesta.getMappatura();
		if (aa != null) {
			PortafoglioTarget portafoglioTarget = new PortafoglioTarget();
			portafoglioTarget.setAssetAllocationItems(aa.getAssetAllocationItems());
			portafoglioTarget.setCodice(aa.getCodice());
			portafoglioTarget.setTipo(aa.getTipo());

			PortafoglioModelloPPE portafoglioModelloPPE = new PortafoglioModelloPPE();
			portafoglioModelloPPE.initPortafoglioModelloPPE(portafoglioTarget);
			richiesta.setMappaturaPtfPicking(portafoglioModelloPPE);

		}

	}

	/**
	 * Adds pesoAggiunto to every entry whose code matches the PAA item's code ignoring case and
	 * returns true if at least one matched; a null item or a null or empty list returns false
	 * without changes.
	 */
	public boolean aggiornaAssetAllocationItems(it.eltavan.paaengine.model.impl.AssetAllocationItem aaiPAA, double pesoAggiunto, List<AssetAllocationItem> assetAllocationItems) {

		boolean valoreAggiornato = false;

		if (aaiPAA != null && assetAllocationItems != null && !assetAllocationItems.isEmpty()) {
			ListIterator<AssetAllocationItem> listIterator = assetAllocationItems.listIterator();
			AssetAllocationItem aai = null;
			while (listIterator.hasNext()) {
				aai = listIterator.next();

				if (aai.getCodice().equalsIgnoreCase(aaiPAA.getCodice())) {
					double peso = aai.getPeso() + pesoAggiunto;
					aai.setPeso(peso);
					valoreAggiornato = true;
				}
			}
		}
		return valoreAggiornato;
	}

	@Override
	public void calcolaDiagnostici(Richiesta51 richiesta) throws RiskEngineException {
		// Diagnostics are delegated to the calcolaDiagnostici2 variant of the shared utilities.
		GestorePPEUtils.calcolaDiagnostici2(richiesta);

	}

	@Override
	public AssetAllocation creaAssetAllocationPAAPerPtfModello(PortafoglioModelloPPE ptfModello) throws RiskEngineException {
		return GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtfModello(ptfModello);
	}
}
