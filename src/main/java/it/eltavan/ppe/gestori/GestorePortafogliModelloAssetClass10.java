package it.eltavan.ppe.gestori;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;
import it.eltavan.paaengine.logic.GestoreAderenza;
import it.eltavan.paaengine.logic.GestoreAssetAllocationOttimale;
import it.eltavan.paaengine.logic.GestoreMappatura;
import it.eltavan.paaengine.messaggio.AssetAllocationType;
import it.eltavan.paaengine.messaggio.impl.ParametriPTFModelloTypeImpl;
import it.eltavan.paaengine.model.impl.AssetAllocation;
import it.eltavan.paaengine.model.impl.AssetAllocationOttimaleKey;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.ppe.gestori.model.GestoreErroriAbstract;
import it.eltavan.ppe.gestori.model.GestoreTitoliAbstract;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.StringTokenizer;

import eltavan.riskEngine.ppe.model.AssetAllocationItem;
import eltavan.riskEngine.ppe.model.PortafoglioModelloPPE;
import eltavan.riskEngine.ppe.model.PortafoglioTarget;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.utility.RiskEngineException;

/**
 * Gestore dei portafogli modello in asset class.
 */
public class GestorePortafogliModelloAssetClass10 extends GestorePortafogliModelloAssetClass9 {

    /**
     * Ricava il limite di aderenza al modello di riferimento da utilizzare in fase di pre-ottimizzazione.
     * <p>
     * Se il floor di aderenza e' diverso da 0 restituisce il floor, altrimenti il massimo tra il floor della
     * varianza del ptf modello e la varianza calcolata sul ptf modello.
     * 
     *@param richiesta51
     *            la richiesta dell'engine.
     * @return il limite aderenza.
     * @throws RiskEngineException 
     */
    @Override
    public double calcolaLimiteAderenzaPreOttimizzazione(final Richiesta51 richiesta51) throws RiskEngineException {
        // Double.compare treats -0.0 as different from 0.0, so a floor of -0.0 is returned as it
        // is. Only +0.0 falls through to the variance.
        if (Double.compare(PAAEngineVariablesI.FLOOR_ADERENZA.doubleValue(), 0.0) != 0) {
            return PAAEngineVariablesI.FLOOR_ADERENZA.doubleValue();
        } 
        // The variance is taken from the model portfolio weights and the real-returns var-cov
        // matrix, and never falls below VARIANZA_PTF_MODELLO_FLOOR.
        return Math.max(
                        PAAEngineVariablesI.VARIANZA_PTF_MODELLO_FLOOR.doubleValue(),
                        GestoreAssetAllocationPPE.getInstance().prodottoArrayMatriceArrayTrasposto(
                                        GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtfModello(
                                                        richiesta51.getPtfModello()).getPesiArrayPerCalcoloAderenza(),
                                        GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali()));
    }


	@Override
	/**
	 * Carica il/i portafoglio/i modello per la classe di asset: due ruoli
	 * -1- setta il ptf target in asset class nella richiesta.
     * -2- restituisce il ptf modello inizializzato con il ptf target   
	 * @param richiesta51 contiene i dati di input del cliente
	 * @return portafoglioModello inizializzato
	 */
	public PortafoglioModelloPPE caricaPortafogliModelloAssetClass(Richiesta51 richiesta51) throws RiskEngineException{
		PortafoglioTarget portafoglioModello = richiesta51.getPtfTarget();
		// The request target is set first. It is replaced at the end of the fallback when the
		// target has no items.
		richiesta51.setPtfTargetAC( portafoglioModello );
		PortafoglioModelloPPE portafoglioModelloPPE = new PortafoglioModelloPPE();
		portafoglioModelloPPE.initPortafoglioModelloPPE( portafoglioModello );
		
		// Se il ptf target e' vuoto si usa l'asset allocation ottimale ricavata dal codice
		if( ( portafoglioModelloPPE == null ) || ( portafoglioModelloPPE.getAssetAllocationItem().size() == 0) ){
			// The target code must hold five comma-separated integers in this order: area bisogno,
			// orizzonte, tolleranza rischio, sgr, piano, for example "3,10,4,1,2". Fewer tokens
			// throw NoSuchElementException, non-numeric ones NumberFormatException, and extra
			// tokens are ignored.
			StringTokenizer tokenizer = new StringTokenizer(
					richiesta51.getPtfTarget().getCodice(), "," );
			int areaBisogno = Integer.parseInt( tokenizer.nextToken() );
			int orizzonteTemporale = Integer.valueOf( tokenizer.nextToken() );
			int tolleranzaRischio = Integer.parseInt( tokenizer.nextToken() );
			int sgr = Integer.parseInt( tokenizer.nextToken() );
			int piano = Integer.parseInt(tokenizer.nextToken());
			
			ParametriPTFModelloTypeImpl parametriPTFModello = new ParametriPTFModelloTypeImpl();
			parametriPTFModello.setOrizzonteTemporale( orizzonteTemporale );
			parametriPTFModello.setTolleranzaRischio( tolleranzaRischio );
			parametriPTFModello.setAreaBisogno( areaBisogno );
			parametriPTFModello.setSgr( sgr );
			parametriPTFModello.setPiano( piano );
		
			GestoreAssetAllocationOttimale gaao =
				GestoreAssetAllocationOttimale.getInstance();
		
			AssetAllocationOttimaleKey aaok = gaao.createChiaveAssetAllocation( parametriPTFModello );
			AssetAllocationType assetAllocation = gaao.getAssetAllocationOttimale( aaok );
			if(assetAllocation==null){
				GestoreErroriAbstract.getInstance().generaEccezione(GestoreErroriAbstract.PTF_MODELLO_ASSENTE);
			}
			
			PortafoglioTarget ptfTarget = new PortafoglioTarget();
			ptfTarget.setCodice( assetAllocation.getCodice() );
			
			List<Object> objectItemList = assetAllocation.getAssetAllocationItem();
			ListIterator<Object> listIterator = objectItemList.listIterator();
			
            List<AssetAllocationItem> assetAllocationItemList = new ArrayList<AssetAllocationItem>();

            while ( listIterator.hasNext() ){

                Object objectItem = listIterator.next();
                Class<? extends Object> clazz = objectItem.getClass();
                objectItem = clazz.cast( objectItem );

                it.eltavan.paaengine.model.impl.AssetAllocationItem assetAllocationItemPAA =
                	new it.eltavan.paaengine.model.impl.AssetAllocationItem();

                // Objects failing this isInstance test are skipped without logging.
                if ( clazz.isInstance( assetAllocationItemPAA ) ) {

                    assetAllocationItemPAA = (it.eltavan.paaengine.model.impl.AssetAllocationItem) objectItem;

                    String codice = assetAllocationItemPAA.getCodice();
                    String descrizione = assetAllocationItemPAA.getDescrizione();
                    String descrizioneBreve = assetAllocationItemPAA.getDescrizioneBreve();
                    Double peso = assetAllocationItemPAA.getPeso();

                    AssetAllocationItem assetAllocationItemRE = new AssetAllocationItem(codice,
                                    descrizione,
                                    descrizioneBreve,
                                    peso);
                    assetAllocationItemList.add( assetAllocationItemRE );
                }
            }
            
            ptfTarget.setAssetAllocationItems(assetAllocationItemList);
            // The request and the returned model are both rebuilt from the optimal allocation, so
            // they stay in agreement.
            richiesta51.setPtfTargetAC( ptfTarget );
            portafoglioModelloPPE.initPortafoglioModelloPPE( ptfTarget );
		}
		
		return portafoglioModelloPPE;
	}

	/**
	 * Calcola i diagnostici.
	 * 
	 * @param richiesta
	 *            la richiesta dell'engine.
	 * @throws RiskEngineException
	 *             in caso di errori.
	 */
	@Override
	public void calcolaDiagnostici(Richiesta51 richiesta) throws RiskEngineException {
		GestorePPEUtils.calcolaDiagnostici10(richiesta);
	}

	/**
	 * Costruisce la mappatura del portafoglio in picking della richiesta e da questa il portafoglio modello
	 * della mappatura.
	 * 
	 * @param richiesta51
	 *            la richiesta dell'engine.
	 */
	@Override
	public void calcolaMappatura(Richiesta51 richiesta51) {
		List<AssetAllocationItem> assetAllocationItems = new ArrayList<AssetAllocationItem>();
		// per ogni saldo del ptf in picking
		for (Object saldoObject : richiesta51.getPtfPicking().getSaldi()) {
			SaldoSuitability saldo = (SaldoSuitability) saldoObject;
			ParametriProdotto pp = GestoreTitoliAbstract.getInstance().getParametriProdottoFromValore(
							saldo.getCodiceCompleto());
			// Mappatura dei prodotti esistenti.
			if (pp != null) {
				AssetAllocation aa = GestoreMappatura.getInstance().getAATitolo(
								GestoreTitoli.getInstance().getCodiceMappatura(saldo.getCodiceCompleto()), true);
				Iterator iter = aa.getAssetAllocationItem().iterator();
				// per ogni asset allocation item della mappatura del titolo
				while (iter.hasNext()) {
					it.eltavan.paaengine.model.impl.AssetAllocationItem aaiPAA = (it.eltavan.paaengine.model.impl.AssetAllocationItem) iter
									.next();
					AssetAllocationItem aai = new AssetAllocationItem();
					String codice = aaiPAA.getCodice();
					String descrizione = aaiPAA.getDescrizione();
					String descrizioneBreve = aaiPAA.getDescrizioneBreve();
					aai.setCodice(codice);
					aai.setDescrizione(descrizione);
					aai.setDescrizioneBreve(descrizioneBreve);
					// setto il peso del titolo per il controvalore mappato con l'importo investibile della richiesta
					// originale
					double peso = aaiPAA.getPeso() * (saldo.getCtv() / richiesta51.getImportoInvestibileOriginale());
					aai.setPeso(peso);
					// The merge is checked with the PAA item. A new item is appended only when no
					// existing entry absorbed the weight.
					if (!aggiornaAssetAllocationItems(aaiPAA, peso, assetAllocationItems)) {
						assetAllocationItems.add(aai);
					}
				}
			}
		}

		// The mapping always has an empty code, so the target built below inherits "".
		richiesta51.getMappatura().setCodice("");
		richiesta51.getMappatura().setAssetAllocationItems(assetAllocationItems);
		eltavan.riskEngine.ppe.model.AssetAllocation aa = richiesta51.getMappatura();
		// creo un portafoglioTarget da assetAllocation e da questo uno modelloPPE
		if (aa != null) {
			PortafoglioTarget portafoglioTarget = new PortafoglioTarget();
			portafoglioTarget.setAssetAllocationItems(aa.getAssetAllocationItems());
			portafoglioTarget.setCodice(aa.getCodice());
			portafoglioTarget.setTipo(aa.getTipo());
			PortafoglioModelloPPE portafoglioModelloPPE = new PortafoglioModelloPPE();
			portafoglioModelloPPE.initPortafoglioModelloPPE(portafoglioTarget);
			richiesta51.setMappaturaPtfPicking(portafoglioModelloPPE);
		}

	}

}
