/*
 * Builds InfoTitoloSelezionabile objects for a Richiesta54 and picks the concrete class and
 * constructor from client flags read from Util. The ISIN paths work in four steps: they filter the
 * list item, skip codes already in the request's map, translate the code to a catalogue code when
 * std is set, and create an object only if GestoreProdottiPPE has product parameters for it. The
 * portfolio paths either build an object directly or reuse an existing map entry. The three flags
 * are computed once when the class loads, so they stay fixed for the life of the JVM. Clients 9,
 * 16, 18 and 21 get dedicated subclasses, while stdInf clients and all others get the base class
 * through different constructors.
 */
package it.eltavan.ppe.gestori.factory;

import it.eltavan.paaengine.logic.Util;
import it.eltavan.paaengine.messaggio.ProdottiKeyType;
import it.eltavan.paaengine.messaggio.impl.ProdottiKeyTypeImpl;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.model.impl.ParametriProdottoKey;

import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile16;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile18;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile21;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile9;
import eltavan.riskEngine.ppe.model.ListaItem;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.supplier.GestoreProdottiPPE;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.utility.RiskEngineException;

public class InfoTitoloSelezionabileFactory {

	/**
	 * Created eagerly when the class loads, and nothing in this class sets it back to null, so
	 * getInstance normally returns it straight away.
	 */
	private static InfoTitoloSelezionabileFactory instance = new InfoTitoloSelezionabileFactory();

	/**
	 * Clients in this group use the three-argument base constructor. The flag is tested before the
	 * client 9, 16, 18 and 21 branches, so a client added here would be caught before its own
	 * subclass branch.
	 */
	private static final boolean stdInf = 
			Util.isCliente0() || Util.isCliente2() || Util.isCliente6() ||  
			Util.isCliente12() || Util.isCliente13() || Util.isCliente14() || Util.isClienteDemo52()

			;

	/**
	 * When true, ISIN values are mapped to a catalogue code through GestoreTitoli before the
	 * product lookup; otherwise the raw value is used as the key.
	 */
	public static final boolean std = 
			Util.isCliente0() || Util.isCliente2() || Util.isCliente6() || Util.isCliente9() || Util.isCliente10() ||  
			Util.isCliente12() || Util.isCliente13() || Util.isCliente14() || Util.isCliente16() || Util.isCliente18() || Util.isCliente21() || Util.isClienteDemo52()

			;
	
	public static final boolean stdMin = 
			Util.isCliente2() || Util.isCliente6() || Util.isCliente9() || 
			 Util.isCliente13() || Util.isCliente14() || Util.isCliente16() || Util.isCliente18() || Util.isCliente21() || Util.isClienteDemo52()

			;
	
	public static InfoTitoloSelezionabileFactory getInstance() {
		if (instance == null) {
			synchronized (InfoTitoloSelezionabileFactory.class) {
				if (instance == null) {
					instance = new InfoTitoloSelezionabileFactory();
				}
			}
		}
		return instance;
	}

	/**
	 * Returns null when the item is not an ISIN item (attributo set, non-blank and not "ISIN"),
	 * when valore is null or blank, or when valore is already in the request map. For example,
	 * attributo "ISIN" or "  " with valore "X1" passes, while attributo "CAT" fails. It also
	 * returns null when no product parameters exist for the key, and it does not put the new
	 * object into the map.
	 */
	public InfoTitoloSelezionabile getInfoTitoloSelezionabileImplPerIsin(ListaItem listaItem, Richiesta54 richiesta54) throws RiskEngineException {
		InfoTitoloSelezionabile infoTitoloSelezionabile = null;

		String attributo = listaItem.getAttributo();
		String valore = listaItem.getValore();

		if ((attributo != null && !"ISIN".equals(attributo) && attributo.trim().length() != 0) || valore == null || valore.trim().length() == 0)
			return null;

		if (richiesta54.getInfoTitoliSelezionabiliMap().containsKey(valore))
			return null;
		
		ProdottiKeyType prodottiKeyType = new ProdottiKeyTypeImpl();
		
		// The map check above and the object built below use the raw valore; only the product
		// lookup uses the catalogue code.
		String codiceCatalogo = std ? GestoreTitoli.getInstance().getCodiceCatalogo(valore) : valore;
		prodottiKeyType.setCodiceIsin(codiceCatalogo);
		ParametriProdottoKey ppk = new ParametriProdottoKey(prodottiKeyType);
		if (GestoreProdottiPPE.getInstance().getParametriProdotto(ppk) != null) {
			ParametriProdotto pp = GestoreProdottiPPE.getInstance().getParametriProdotto(ppk);
			if (pp != null) {
				if(stdInf){
					infoTitoloSelezionabile = new InfoTitoloSelezionabile(richiesta54, valore, true);
				} else if (Util.isCliente9()){
					infoTitoloSelezionabile = new InfoTitoloSelezionabile9(richiesta54, valore, true);
				} else if (Util.isCliente16()) {
					infoTitoloSelezionabile = new InfoTitoloSelezionabile16(richiesta54, valore, true);
				} else if (Util.isCliente18()) {
					infoTitoloSelezionabile = new InfoTitoloSelezionabile18(richiesta54, valore, true);
				} else if (Util.isCliente21()) {
					infoTitoloSelezionabile = new InfoTitoloSelezionabile21(richiesta54, valore, true);
				} else {
					// Clients in none of the groups fall back to the four-argument constructor,
					// with valore passed twice.
					infoTitoloSelezionabile = new InfoTitoloSelezionabile(richiesta54, valore, valore, true);					
				}
			}
		}
		
		return infoTitoloSelezionabile;

	}
	
	/**
	 * Applies the same filtering and lookup as the ISIN method, but creates the object only when
	 * ParametriProdotto.isSelectable accepts the given attribute and value pair. Construction is
	 * delegated to getInfoTitoloSelezionabileImplDaListaTitoli, so both paths share one client
	 * mapping.
	 */
	public InfoTitoloSelezionabile getInfoTitoloSelezionabileImplNonPerIsin(ListaItem listaItem, Richiesta54 richiesta54, String attributoSelezionabile, String valoreSelezionabile) throws RiskEngineException {
		InfoTitoloSelezionabile infoTitoloSelezionabile = null;

		String attributo = listaItem.getAttributo();
		String valore = listaItem.getValore();

		if ((attributo != null && !"ISIN".equals(attributo) && attributo.trim().length() != 0) || valore == null || valore.trim().length() == 0)
			return null;

		if (richiesta54.getInfoTitoliSelezionabiliMap().containsKey(valore))
			return null;
		
		String codiceCatalogo = std ? GestoreTitoli.getInstance().getCodiceCatalogo(valore) : valore;
		ProdottiKeyType prodottiKeyType = new ProdottiKeyTypeImpl();
		prodottiKeyType.setCodiceIsin(codiceCatalogo);
		ParametriProdottoKey ppk = new ParametriProdottoKey(prodottiKeyType);
		if (GestoreProdottiPPE.getInstance().getParametriProdotto(ppk) != null) {
			ParametriProdotto pp = GestoreProdottiPPE.getInstance().getParametriProdotto(ppk);
			if (pp != null && pp.isSelectable(attributoSelezionabile, valoreSelezionabile)) {
				infoTitoloSelezionabile = getInfoTitoloSelezionabileImplDaListaTitoli(valore, richiesta54);
			}
		}
		
		return infoTitoloSelezionabile;
	}

	/**
	 * Builds without any lookup or map check. Only client 12 uses saldoPortafoglioSelezionato and
	 * only client 21 uses saldo; every other branch builds from codiceCompleto and ignores both
	 * balances.
	 */
	public InfoTitoloSelezionabile getInfoTitoloSelezionabileImplDaPtf(SaldoSuitability saldoPortafoglioSelezionato, String codiceCompleto, SaldoSuitability saldo, Richiesta54 richiesta54) throws RiskEngineException {
		InfoTitoloSelezionabile infoTitoloSelezionabile;
		
		if(Util.isCliente9()){
			infoTitoloSelezionabile = new InfoTitoloSelezionabile9(richiesta54, codiceCompleto, true);
		} else if(Util.isCliente12()) {
			infoTitoloSelezionabile = new InfoTitoloSelezionabile(richiesta54, saldoPortafoglioSelezionato, true);
		} else if (Util.isCliente16()) {
			infoTitoloSelezionabile = new InfoTitoloSelezionabile16(richiesta54, codiceCompleto, true);
		} else if (Util.isCliente18()) {
			infoTitoloSelezionabile = new InfoTitoloSelezionabile18(richiesta54, codiceCompleto, true);
		} else if (Util.isCliente21()) {
			infoTitoloSelezionabile = new InfoTitoloSelezionabile21(richiesta54, saldo, true);
		} else {
			infoTitoloSelezionabile = new InfoTitoloSelezionabile(richiesta54, codiceCompleto, true);
		}
		
		return infoTitoloSelezionabile;

	}

	/**
	 * Uses the same client mapping as the ISIN method but does no filtering, map check or product
	 * lookup of its own, so any such check has to happen before this is called.
	 */
	public InfoTitoloSelezionabile getInfoTitoloSelezionabileImplDaListaTitoli(String valore, Richiesta54 richiesta54) throws RiskEngineException {
		InfoTitoloSelezionabile infoTitoloSelezionabile;
	
		if(stdInf){
			infoTitoloSelezionabile = new InfoTitoloSelezionabile(richiesta54, valore, true);
		} else if(Util.isCliente9()){
			infoTitoloSelezionabile = new InfoTitoloSelezionabile9(richiesta54, valore, true);
		} else if (Util.isCliente16()) {
			infoTitoloSelezionabile = new InfoTitoloSelezionabile16(richiesta54, valore, true);
		} else if (Util.isCliente18()) {
			infoTitoloSelezionabile = new InfoTitoloSelezionabile18(richiesta54, valore, true);
		} else if (Util.isCliente21()) {
			infoTitoloSelezionabile = new InfoTitoloSelezionabile21(richiesta54, valore, true);
		} else {
			infoTitoloSelezionabile = new InfoTitoloSelezionabile(richiesta54, valore, valore, true);					
		}
		
		return infoTitoloSelezionabile;
	}

	/**
	 * Returns the object already in the request map when one exists. Otherwise it builds a new one
	 * with false as the last argument, where the other builders pass true, and does not store it.
	 * For client 12 the map key is secondoCodice; for everyone else it is codiceCompleto.
	 */
	public InfoTitoloSelezionabile getInfoTitoloSelezionabileImplPerPtfSelezionato(String codiceCompleto, String primoCodice, String secondoCodice,	Richiesta54 richiesta54) throws RiskEngineException {
		String codiceTitolo = Util.isCliente12() ? secondoCodice : codiceCompleto;
		InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(codiceTitolo);
		if (infoTitoloSelezionabile != null) 
			return infoTitoloSelezionabile;
	
		if(stdInf){
			infoTitoloSelezionabile = new InfoTitoloSelezionabile(richiesta54, codiceCompleto, false);
		} else if(Util.isCliente9()){
			infoTitoloSelezionabile = new InfoTitoloSelezionabile9(richiesta54, codiceCompleto, false);
		} else if (Util.isCliente16()) {
			infoTitoloSelezionabile = new InfoTitoloSelezionabile16(richiesta54, codiceCompleto, false);
		} else if (Util.isCliente18()) {
			infoTitoloSelezionabile = new InfoTitoloSelezionabile18(richiesta54, codiceCompleto, false);
		} else if (Util.isCliente21()) {
			infoTitoloSelezionabile = new InfoTitoloSelezionabile21(richiesta54, codiceCompleto, false);
		} else {
			// The fallback passes primoCodice and secondoCodice separately instead of
			// codiceCompleto.
			infoTitoloSelezionabile = new InfoTitoloSelezionabile(richiesta54, primoCodice, secondoCodice, false);
		}
		
		return infoTitoloSelezionabile;
	}
}
