/*
 * Builds an asset-class mapping of a portfolio for the PPE. Each constructor stores one request
 * type and either the client portfolio or the model portfolio, then initInfoMappaturaPTF or
 * initInfoMappaturaPTFm picks a calculation from which fields are set. The portfolio calculations
 * look up each holding's product parameters and fetch its asset allocation from GestoreMappatura.
 * They scale every asset-class weight by the holding's countervalue over a total and merge items
 * through GestoreAssetAllocationPPE. The model-portfolio calculation instead lays the model
 * weights over the list of real asset types. Each calculation fills the mappatura field in place,
 * and when its guard fails the earlier mapping stays.
 */
package eltavan.riskEngine.ppe.model;

import it.eltavan.paaengine.logic.GestoreAssetType;
import it.eltavan.paaengine.logic.GestoreMappatura;
import it.eltavan.paaengine.logic.Util;
import it.eltavan.paaengine.messaggio.ProdottiKeyType;
import it.eltavan.paaengine.messaggio.impl.ProdottiKeyTypeImpl;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.model.impl.ParametriProdottoKey;
import it.eltavan.ppe.gestori.factory.GestoreProdottiPPEFactoryRetrocompatibile;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE;
import eltavan.riskEngine.ppe.supplier.GestoreProdottiPPE;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;

/**
 * Classe deputata al calcolo della mappatura del <code>portafoglio</code>
 * contenuto nella <code>richiesta</code> sottoposta al <code>PPE</code> per i
 * calcoli critici della <code>strategia</code>.
 * 
 * @see StrategiePossibili
 */

public class InfoMappaturaPTF {
	/**
	 * Request fields: each constructor sets one, and initInfoMappaturaPTF tests them in the order
	 * 42, 43, 51, 54, so if several are set through the setters the first non-null one decides the
	 * calculation.
	 */
	private Richiesta42 richiesta42;
	private Richiesta43 richiesta43;
	private Richiesta51 richiesta51;
	private Richiesta54 richiesta54;
	/**
	 * Client portfolio whose saldi are mapped; the model-portfolio calculation does not read it.
	 */
	private PtfIsr ptf;
	/**
	 * Model portfolio: for requests 42 and 43 it takes precedence over ptf, and when no request
	 * path applies it is the fallback.
	 */
	private PortafoglioModelloPPE portafoglioModelloPPE;
	/**
	 * Created empty, so getMappatura returns an allocation with no computed items before any
	 * calculation; each calculation fills this same object.
	 */
	private AssetAllocation mappatura = new AssetAllocation();
	/**
	 * Total countervalue used only by initInfoMappaturaPTFm; the default 0 makes that path sum the
	 * saldi itself.
	 */
	private double sumCtv;
	

	/**
	 * Costruttore della classe.
	 * 
	 * @param richiesta51
	 *            richiesta sottoposta al <code>PPE</code>
	 * @param ptf
	 *            portafoglio del cliente
	 */
	public InfoMappaturaPTF(Richiesta51 richiesta51, PtfIsr ptf) {

		setRichiesta51(richiesta51);
		this.ptf = ptf;
	}

	/**
	 * Costruttore della classe.
	 * 
	 * @param richiesta51
	 *            richiesta sottoposta al <code>PPE</code>
	 * @param portafoglioModelloPPE
	 *            descrizione mappatura del portafoglio proposto dal PPE
	 */
	public InfoMappaturaPTF(Richiesta51 richiesta51, PortafoglioModelloPPE portafoglioModelloPPE) {

		setRichiesta51(richiesta51);
		this.portafoglioModelloPPE = portafoglioModelloPPE;
	}
	
	/**
	 * Costruttore della classe.
	 * 
	 * @param richiesta54
	 *            richiesta sottoposta al <code>PPE</code>
	 * @param ptf
	 *            portafoglio del cliente
	 */
	public InfoMappaturaPTF(Richiesta54 richiesta54, PtfIsr ptf) {

		setRichiesta54(richiesta54);
		this.ptf = ptf;
	}
	
	
	/**
	 * Costruttore della classe.
	 * 
	 * @param richiesta43
	 *            richiesta sottoposta al <code>PPE</code>
	 * @param ptf
	 *            portafoglio del cliente
	 */
	public InfoMappaturaPTF(Richiesta43 richiesta43, PtfIsr ptf) {

		setRichiesta43(richiesta43);
		this.ptf = ptf;
	}
	
	/**
	 * Costruttore della classe.
	 * 
	 * @param richiesta43
	 *            richiesta sottoposta al <code>PPE</code>
	 * @param portafoglioModelloPPE
	 *            descrizione mappatura del portafoglio proposto dal PPE
	 */
	public InfoMappaturaPTF(Richiesta43 richiesta43, PortafoglioModelloPPE portafoglioModelloPPE) {

		setRichiesta43(richiesta43);
		this.portafoglioModelloPPE = portafoglioModelloPPE;
	}
	
	/**
	 * Costruttore della classe.
	 * 
	 * @param richiesta42
	 *            richiesta sottoposta al <code>PPE</code>
	 * @param ptf
	 *            portafoglio del cliente
	 */
	public InfoMappaturaPTF(Richiesta42 richiesta42, PtfIsr ptf) {

		setRichiesta42(richiesta42);
		this.ptf = ptf;
	}
	
	/**
	 * Costruttore della classe.
	 * 
	 * @param richiesta42
	 *            richiesta sottoposta al <code>PPE</code>
	 * @param ptf
	 *            portafoglio del cliente
	 * @param sumCtv
	 *            controvalore complessivo del portafoglio
	 */
	public InfoMappaturaPTF(Richiesta42 richiesta42, PtfIsr ptf,double sumCtv) {

		setRichiesta42(richiesta42);
		this.ptf = ptf;
		// Apart from setSumCtv, only this constructor supplies a total, and only a request-42
		// mapping through initInfoMappaturaPTFm reads it.
		setSumCtv(sumCtv);
	}
	
	/**
	 * Costruttore della classe.
	 * 
	 * @param richiesta42
	 *            richiesta sottoposta al <code>PPE</code>
	 * @param portafoglioModelloPPE
	 *            descrizione mappatura del portafoglio proposto dal PPE
	 */
	public InfoMappaturaPTF(Richiesta42 richiesta42, PortafoglioModelloPPE portafoglioModelloPPE) {

		setRichiesta42(richiesta42);
		this.portafoglioModelloPPE = portafoglioModelloPPE;
	}
	
	/**
	 * Costruttore della classe.
	 * 
	 * @param richiesta54
	 *            richiesta sottoposta al <code>PPE</code>
	 * @param portafoglioModelloPPE
	 *            descrizione mappatura del portafoglio proposto dal PPE
	 */
	public InfoMappaturaPTF(Richiesta54 richiesta54, PortafoglioModelloPPE portafoglioModelloPPE) {

		setRichiesta54(richiesta54);
		this.portafoglioModelloPPE = portafoglioModelloPPE;
	}
	

	/**
	 * Inizializza l'oggetto che descrive la mappatura dell'<code>ptf</code>
	 * contenuto nella <code>richiesta</code> sottoposta al <code>PPE</code>.
	 */
	public void initInfoMappaturaPTF() {

		// Dispatch order is request 42, then 43, then 51 with ptf, then 54 with ptf, then a bare
		// model portfolio; if nothing matches, mappatura stays as it was.
		if (richiesta42 != null) {
			
			if (portafoglioModelloPPE != null) {
				calcolaMappatura(portafoglioModelloPPE);
				
			} else
				if (ptf != null)
					calcolaMappatura(richiesta42, ptf);
			
		} else
			if (richiesta43 != null) {
				// In the else branch below, the cast to ExtraInfoRichiesta2I selects the overload
				// that uses the total ctv of the request's portafoglio3 as the denominator.
				if (portafoglioModelloPPE != null)
					calcolaMappatura(portafoglioModelloPPE);
				else
					if (ptf != null)
						calcolaMappatura((ExtraInfoRichiesta2I) richiesta43, ptf);
						
		
			} else 
				if (ptf != null && richiesta51 != null)  {
				
					// Under this flag the NS variant resolves products from the saldo's full code
					// instead of an ISIN key built from the catalogue code.
					if (Util.isClienteDemo52())
						calcolaMappaturaNS(richiesta51, ptf);
					else
						calcolaMappatura(richiesta51, ptf);
				} else
					if (ptf != null && richiesta54 != null)  {
						// Reached only when no request 42, 43 or 51 is set and a client portfolio
						// is present.
						calcolaMappatura(richiesta54, ptf);
				
					} else
						if (portafoglioModelloPPE != null)
							calcolaMappatura(portafoglioModelloPPE);
	}
	
	/**
	 * Inizializza l'oggetto che descrive la mappatura dell'<code>ptf</code>
	 * contenuto nella <code>richiesta</code> sottoposta al <code>PPE</code>.
	 */
	public void initInfoMappaturaPTFm() {

		// Only request 42 with a client portfolio is handled; any other combination leaves
		// mappatura untouched.
		if (richiesta42 != null && ptf != null) {

			calcolaMappaturaM(richiesta42, ptf);
		}
	}

	/**
	 * Effettua il calcolo della mappatura a partire dal
	 * <code>portafoglioModelloPPE</code>.
	 * 
	 * @param portafoglioModelloPPE
	 *            descrizione mappatura del portafoglio proposto dal PPE
	 */
	
	public void calcolaMappatura(PortafoglioModelloPPE portafoglioModelloPPE) {

		List<AssetAllocationItem> assetAllocationItems = new ArrayList<AssetAllocationItem>();
		if (portafoglioModelloPPE != null && portafoglioModelloPPE.getAssetAllocationItem() != null) {
			
			// One output item per real asset type code, in the order of that list: model items
			// whose code is not in the list are dropped, and types absent from the model keep
			// weight 0.
			List listaAssetTypeReali = GestoreAssetType.getInstance().getAssetTypeRealiCodeList();

			for (Iterator iterator = listaAssetTypeReali.iterator(); iterator.hasNext();) {

				String atCode = (String) iterator.next();
				AssetAllocationItem aai = new AssetAllocationItem();
				String codice = atCode;
				double peso = 0.;
				
				aai.setCodice(codice);
				aai.setPeso(peso);
				
				//peso presente nel portafoglioModelloPPE
				for (Object portafoglioItemObject : portafoglioModelloPPE.getAssetAllocationItem()) {
					PortafoglioItem portafoglioItem = (PortafoglioItem) portafoglioItemObject;
					// Case-insensitive match; the break keeps the first matching model item if
					// codes repeat.
					if (portafoglioItem.getCodice().equalsIgnoreCase(codice)) {
						aai.setPeso(portafoglioItem.getPeso());
						aai.setDescrizioneBreve(portafoglioItem.getDescrizioneBreve());
						break;
					}
				}

				assetAllocationItems.add(aai);
			}
			mappatura.setCodice("");
			// The item list is rebuilt on each call, so previous items are discarded.
			mappatura.setAssetAllocationItems(assetAllocationItems);
		}
	}

	/**
	 * Effettua il calcolo della mappatura dell'<code>ptf</code> contenuto nella
	 * <code>richiesta</code> sottoposta al <code>PPE</code>.
	 */
	private void calcolaMappatura(ExtraInfoRichiesta2I extraInfoRichiesta2I, PtfIsr ptf) {
		// -1 marks an unknown denominator; detMap skips the whole calculation while it is still
		// -1, which is the case for any type other than the three tested.
		double importoInvestibileOriginale = -1;

		// The argument is used only for the type test; the amount is read from this object's
		// richiesta51 or richiesta54 field.
		if (extraInfoRichiesta2I instanceof Richiesta51)
			importoInvestibileOriginale = richiesta51.getImportoInvestibileOriginale();
		else
			if (extraInfoRichiesta2I instanceof Richiesta54)
				importoInvestibileOriginale = richiesta54.getParametriPicking().getImportoInvestibile();
			else
				if (extraInfoRichiesta2I instanceof Richiesta43) {
					importoInvestibileOriginale = 0;
					// For request 43 the denominator is the sum of ctv over portafoglio3, so each
					// mapped weight is a share of that portfolio's value.
					PtfIsr ptfNew = ((Richiesta43)extraInfoRichiesta2I).getPortafoglio3();
					for (Object saldoObject : ptfNew.getSaldi()) {
						SaldoSuitability saldo = (SaldoSuitability) saldoObject;
						importoInvestibileOriginale+=saldo.getCtv();
					}
				}
		detMap(ptf, importoInvestibileOriginale);
	}
	
	private void calcolaMappatura(ExtraInfoRichiestaI extraInfoRichiestaI, PtfIsr ptf) {
		double importoInvestibileOriginale = -1;

		// Only Richiesta42 gets a denominator, the summed ctv of the same ptf being mapped; for
		// example saldi of 3000 and 7000 give 10000, so the first saldo's items are scaled by 0.3.
		if ((extraInfoRichiestaI instanceof Richiesta42)) {
			importoInvestibileOriginale = 0;
			for (Object saldoObject : ptf.getSaldi()) {
				SaldoSuitability saldo = (SaldoSuitability) saldoObject;
				importoInvestibileOriginale+=saldo.getCtv();
			}
		}
		
		detMap(ptf, importoInvestibileOriginale);
	}

	/**
	 * Effettua il calcolo della mappatura dell'<code>ptf</code> contenuto nella
	 * <code>richiesta</code> sottoposta al <code>PPE</code>.
	 */
	private void calcolaMappaturaM(ExtraInfoRichiestaI extraInfoRichiestaI, PtfIsr ptf) {
		double importoInvestibileOriginale = -1;
		
		if (extraInfoRichiestaI instanceof Richiesta42) {
			// A portfolio already expressed in asset classes gets denominator 1, so each asset
			// weight is multiplied by the raw ctv of its saldo.
			if (GestoreAssetAllocationPPE.getInstance().isPtfEspressoInAssetClass(ptf)){
				importoInvestibileOriginale = 1;
			} else
				if (sumCtv>0){
					importoInvestibileOriginale = sumCtv;
				} else {
					importoInvestibileOriginale = 0;
					for (Object saldoObject : ptf.getSaldi()) {
						SaldoSuitability saldo = (SaldoSuitability) saldoObject;
						importoInvestibileOriginale+=saldo.getCtv();
					}
				}
			}
		
		detMap(ptf, importoInvestibileOriginale);
		
	}

	private void detMap(PtfIsr ptf, double importoInvestibileOriginale) {

		List<AssetAllocationItem> assetAllocationItems = new ArrayList<AssetAllocationItem>();
		// With no ptf, no saldi or the -1 marker, mappatura is not touched.
		if (ptf != null && ptf.getSaldi() != null && importoInvestibileOriginale!=-1) {
			for (Object saldoObject : ptf.getSaldi()) {
				SaldoSuitability saldo = (SaldoSuitability) saldoObject;
				// Product parameters come from the factory's manager keyed on the saldo; saldi
				// without parameters contribute no items.
				ParametriProdottoKey ppk = GestoreProdottiPPEFactoryRetrocompatibile.getInstance().getGestoreProdottiPPEImpl().createParametriProdottoKey(saldo);
				ParametriProdotto pp = GestoreProdottiPPEFactoryRetrocompatibile.getInstance().getGestoreProdottiPPEImpl().getParametriProdotto(ppk);
				if (pp!=null) {
					// The product's mapping key is turned into a mapping code, and that code
					// yields the title's asset allocation.
					it.eltavan.paaengine.model.impl.AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(
							GestoreTitoli.getInstance().getCodiceMappatura(pp.getChiavePerMappatura()), true);
					for (Iterator iter = aa.getAssetAllocationItem().iterator(); iter.hasNext();) {
						it.eltavan.paaengine.model.impl.AssetAllocationItem aaiPAA = (it.eltavan.paaengine.model.impl.AssetAllocationItem) iter.next();
						eltavan.riskEngine.ppe.model.AssetAllocationItem aai = new eltavan.riskEngine.ppe.model.AssetAllocationItem();
						String codice = aaiPAA.getCodice();
						String descrizione = aaiPAA.getDescrizione();
						String descrizioneBreve = aaiPAA.getDescrizioneBreve();
						
						aai.setCodice(codice);
						aai.setDescrizione(descrizione);
						aai.setDescrizioneBreve(descrizioneBreve);
						// For example, an asset weight of 0.5 in a saldo of 2000 over a total of
						// 10000 gives 0.5 × 0.2 = 0.1.
						double peso = aaiPAA.getPeso() * (saldo.getCtv() / importoInvestibileOriginale);
						aai.setPeso(peso);
						// Only a false result appends the new item; with true, the list is left as
						// the manager updated it for this code and weight.
						if (!GestoreAssetAllocationPPE.getInstance().aggiornaAssetAllocationItems(aaiPAA, peso,
								assetAllocationItems))
							assetAllocationItems.add(aai);
					}
				}
			}
			mappatura.setCodice("");
			mappatura.setAssetAllocationItems(assetAllocationItems);
		}
	}

	/**
	 * Same shape as detMap, but the denominator is the request's original investable amount, and
	 * both the product lookup and the mapping code use the saldo's full code; pp serves only as an
	 * existence check.
	 */
	private void calcolaMappaturaNS(Richiesta51 richiesta51, PtfIsr ptf) {

		List<AssetAllocationItem> assetAllocationItems = new ArrayList<AssetAllocationItem>();
		if (ptf != null && ptf.getSaldi() != null) {

			for (Object saldoObject : ptf.getSaldi()) {
				SaldoSuitability saldo = (SaldoSuitability) saldoObject;

				// individua i parametriProdotto a partire dal codice completo del saldo
				ParametriProdotto pp = GestoreTitoliAbstract.getInstance().getParametriProdottoFromValore(saldo.getCodiceCompleto());
				
				if (pp != null) {	
					it.eltavan.paaengine.model.impl.AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(
							GestoreTitoli.getInstance().getCodiceMappatura(saldo.getCodiceCompleto()), true);
					updateAAI(richiesta51, assetAllocationItems, saldo, aa);
				}
			}
			mappatura.setCodice("");
			mappatura.setAssetAllocationItems(assetAllocationItems);
		}
	}

	/**
	 * Shared by both request-51 paths: scales each asset item of the title's allocation by saldo
	 * ctv over the request's original investable amount and merges it into the list the same way
	 * detMap does.
	 */
	private void updateAAI(Richiesta51 richiesta51, List<AssetAllocationItem> assetAllocationItems,
			SaldoSuitability saldo, it.eltavan.paaengine.model.impl.AssetAllocation assetAllocation) {
		for (Iterator iter = assetAllocation.getAssetAllocationItem().iterator(); iter.hasNext();) {
			it.eltavan.paaengine.model.impl.AssetAllocationItem aaiPAA = (it.eltavan.paaengine.model.impl.AssetAllocationItem) iter.next();
			eltavan.riskEngine.ppe.model.AssetAllocationItem aai = new eltavan.riskEngine.ppe.model.AssetAllocationItem();
			String codice = aaiPAA.getCodice();
			String descrizione = aaiPAA.getDescrizione();
			String descrizioneBreve = aaiPAA.getDescrizioneBreve();
			
			aai.setCodice(codice);
			aai.setDescrizione(descrizione);
			aai.setDescrizioneBreve(descrizioneBreve);
			double peso = aaiPAA.getPeso() * (saldo.getCtv() / richiesta51.getImportoInvestibileOriginale());
			aai.setPeso(peso);
			if (!GestoreAssetAllocationPPE.getInstance().aggiornaAssetAllocationItems(aaiPAA, peso,
					assetAllocationItems))
				assetAllocationItems.add(aai);
		}
	}

	private void calcolaMappatura(Richiesta51 richiesta51, PtfIsr ptf) {

		List<AssetAllocationItem> assetAllocationItems = new ArrayList<AssetAllocationItem>();
		if (ptf != null && ptf.getSaldi() != null) {

			for (Object saldoObject : ptf.getSaldi()) {
				SaldoSuitability saldo = (SaldoSuitability) saldoObject;
				// The lookup key carries the saldo's catalogue code as its ISIN.
				ProdottiKeyType prodottiKeyType = new ProdottiKeyTypeImpl();
				prodottiKeyType.setCodiceIsin(saldo.getCodiceCatalogo());
				ParametriProdottoKey ppk = new ParametriProdottoKey(prodottiKeyType);

				// The parameters are fetched twice, once to test and once to use; saldi with no
				// parameters are skipped.
				if (GestoreProdottiPPE.getInstance().getParametriProdotto(ppk) != null) {
					ParametriProdotto pp = GestoreProdottiPPE.getInstance().getParametriProdotto(ppk);	
					it.eltavan.paaengine.model.impl.AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(
							GestoreTitoli.getInstance().getCodiceMappatura(pp.getChiavePerMappatura()), true);
					updateAAI(richiesta51, assetAllocationItems, saldo, aa);
				}
			}
			mappatura.setCodice("");
			mappatura.setAssetAllocationItems(assetAllocationItems);
		}

	}
	

	// setters e getters
	public void setRichiesta51(Richiesta51 richiesta51) {
		this.richiesta51 = richiesta51;
	}

	public Richiesta51 getRichiesta51() {
		return richiesta51;
	}

	/**
	 * Must be set before initInfoMappaturaPTF or initInfoMappaturaPTFm for any client-portfolio
	 * path to run.
	 */
	public void setPtf(PtfIsr ptf) {
		this.ptf = ptf;
	}

	public PtfIsr getPtf() {
		return ptf;
	}

	public void setMappatura(AssetAllocation mappatura) {
		// Later calculations fill whatever object is set here rather than creating a new one.
		this.mappatura = mappatura;
	}

	public AssetAllocation getMappatura() {
		return mappatura;
	}

	public void setPortafoglioModelloPPE(PortafoglioModelloPPE portafoglioModelloPPE) {
		this.portafoglioModelloPPE = portafoglioModelloPPE;
	}

	public PortafoglioModelloPPE getPortafoglioModelloPPE() {
		return portafoglioModelloPPE;
	}
	
	// setters e getters
	public void setRichiesta54(Richiesta54 richiesta54) {
		this.richiesta54 = richiesta54;
	}

	public Richiesta54 getRichiesta54() {
		return richiesta54;
	}
	
	public void setRichiesta43(Richiesta43 richiesta43) {
		this.richiesta43 = richiesta43;
	}

	public Richiesta43 getRichiesta43() {
		return richiesta43;
	}

	public Richiesta42 getRichiesta42() {
		return richiesta42;
	}

	public void setRichiesta42(Richiesta42 richiesta42) {
		this.richiesta42 = richiesta42;
	}

	public double getSumCtv() {
		return sumCtv;
	}

	/**
	 * Read only by initInfoMappaturaPTFm, so it must be set before that call to take effect.
	 */
	public void setSumCtv(double sumCtv) {
		this.sumCtv = sumCtv;
	}


}
