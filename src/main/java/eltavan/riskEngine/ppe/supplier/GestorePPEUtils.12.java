package eltavan.riskEngine.ppe.supplier;

import it.eltavan.paaengine.messaggio.ProdottiKeyType;
import it.eltavan.paaengine.messaggio.impl.ProdottiKeyTypeImpl;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.model.impl.ParametriProdottoKey;
import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import java.util.Iterator;
import java.util.List;
import eltavan.riskEngine.ppe.model.InfoCritiche;
import eltavan.riskEngine.ppe.model.InfoTitoloPPE;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD6;
import eltavan.utility.RiskEngineException;

public class GestorePPEUtils
{

	/*
	 * Versione utilizzata per la chiamata del modulo di load/noload: i titoli scartati non compaiono nella lista.
	 */
	@SuppressWarnings("rawtypes")
	public static List<TitoloPPE> caricaListaTitoliPerOpzioneLoadNoLoad(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) throws RiskEngineException
	{

		// The converted input titles come first; titles that pass admission are appended after
		// them.
		List<TitoloPPE> listaTitoliPPE = convertiListaTitoli(listaTitoli);

		// Divisor of every minimum-allocation percentage below. Being a double, a zero amount
		// yields Infinity or NaN instead of an exception. Example: lot 5000 over 100000 gives
		// 0.05.
		double importoInvestibilePerVerificaSoglie = richiesta51.getImportoInvestibileOriginale();
		boolean propIlliq = richiesta51.getParametriPicking().getProponiIlliquidi() == 1;
		double lottoMinimoIniziale = 0.0;

		for (Iterator iterator = richiesta51.getTitoliDaAggiungerePerCriterioLoadNoLoad().iterator(); iterator.hasNext();)
		{
			String codiceTitolo = (String) iterator.next();
			// Titles already in the info map are not loaded again, so no title gets a second
			// entry.
			if (richiesta51.getInfoTitoliMap().get(codiceTitolo) != null)
				continue;

			String codiceCatalogo = GestoreTitoli.getInstance().getCodiceCatalogo(codiceTitolo);

			ProdottiKeyType prodottiKeyType = new ProdottiKeyTypeImpl();
			prodottiKeyType.setCodiceIsin(codiceCatalogo);

			ParametriProdottoKey ppk = new ParametriProdottoKey(prodottiKeyType);

			//questo controllo mi garantisce di considerare solamente i titoli PPE
			if (GestoreProdottiPPE.getInstance().getParametriProdotto(ppk) == null)
				continue;

			ParametriProdotto pp = GestoreProdottiPPE.getInstance().getParametriProdotto(ppk);

			//Calcolo del tempo residuo del titolo
			Double vitaIlliquida = null;
			// vitaIlliquida is always null here, as are both amounts passed as zero.
			SaldoSuitability saldoTMD = creaSaldoSuitabilityPerCalcoloTMDunificato(richiesta51, codiceTitolo, pp, 0.0, 0.0, null, vitaIlliquida);
			CalcolatoreTMD6 calcolatoreTMD = new CalcolatoreTMD6();
			double tempoResiduo = calcolatoreTMD.calcolaTMD(saldoTMD, richiesta51.getParametriMifid().getServizio());

			// Calcolo dell'orizzonte temporale della linea portafoglio
			double[] orizzontiTemporali = settaOrizzontiTemporali(richiesta51);

			// Calcolo dell'indice di orizzonte temporale.
			int indiceOrizzonteTemporale = calcolaIndiceOrizzonteTemporale(tempoResiduo, orizzontiTemporali);

			double percMinimaAllocazione;
			if (GestoreTitoli.getInstance().isTitoloInPtfMantengo(richiesta51, codiceTitolo, codiceTitolo, codiceTitolo))
			{
				/*
				 * Il titolo è già in portafoglio in Mantengo:
				 * il lotto minimo viene impostato ai versamenti aggiuntivi del prodotto.
				 */
				percMinimaAllocazione = pp.getVersamentiAggiuntivi() / importoInvestibilePerVerificaSoglie;
			}
			else
			{
				/*
				 * Il titolo non è in portafoglio in Mantengo:
				 * il lotto minimo corrisponde al lotto minimo iniziale previsto dal parametro del prodotto,
				 * eventualmente corretto dalla soglia sul lotto minimo.
				 */
				lottoMinimoIniziale = pp.getLottoMinimoIniziale();
				/*
				 * Calcolo %lottoMinimoIniziale.
				 */
				percMinimaAllocazione = lottoMinimoIniziale / importoInvestibilePerVerificaSoglie;
				// A zero initial lot keeps a zero percentage; the threshold correction applies
				// only to a nonzero lot.
				if (lottoMinimoIniziale != 0.0)
					percMinimaAllocazione = calcolaPercAllocazioneMinimaConSogliaLM(richiesta51, lottoMinimoIniziale);
			}
			TitoloPPE titoloPPE = null;

			String codice = codiceTitolo;

			titoloPPE = new TitoloPPE(codice, indiceOrizzonteTemporale, percMinimaAllocazione, pp, null);
			titoloPPE.initTitoloPPE(richiesta51);

			InfoTitoloPPE infoTitoloPPE = new InfoTitoloPPE(richiesta51, titoloPPE, tempoResiduo);

			infoTitoloPPE.initInfoTitoloPPE();

			InfoCritiche infoCritiche = infoTitoloPPE.getInfoCritiche();
			// When illiquid titles are not proposed, titles kept for liquidity class are dropped
			// before being added to either the list or the info map.
			if (!propIlliq && infoCritiche != null && infoCritiche.isTitoloInMantieniPerClasseDiLiquidita())
				continue;

			/*
			 *  Ricalcolo del lottoMinimoIniziale per i titoli in scadenza in Mantengo.
			 *  Il lotto minimo corrisponde ai versamenti aggiuntivi del prodotto.
			 */
			if (richiesta51.isMappaInfoTitoloPPEdaAggiornare() && (infoTitoloPPE.isTitoloInScadenza() && infoTitoloPPE.isTitoloInMantengo()))
			{
				percMinimaAllocazione = pp.getVersamentiAggiuntivi() / importoInvestibilePerVerificaSoglie;
			}
			//Altrimenti si usa la %lottoMinimoIniziale.
			else
			{
				// This overwrites the percentage computed before construction. The earlier value
				// only feeds the TitoloPPE constructor and init. The value set just below is the
				// one kept once maturity and Mantengo status are known.
				lottoMinimoIniziale = pp.getLottoMinimoIniziale();

				/*
				 * Calcolo %lottoMinimoIniziale.
				 */
				percMinimaAllocazione = lottoMinimoIniziale / importoInvestibilePerVerificaSoglie;

				if (lottoMinimoIniziale != 0.0)
					percMinimaAllocazione = calcolaPercAllocazioneMinimaConSogliaLM(richiesta51, lottoMinimoIniziale);
			}

			titoloPPE.setPercMinimaAllocazione(percMinimaAllocazione);
			/*
			 * CRITERI DI AMMISSIONE A LISTA_LONG/LISTA_SHORT.
			 * 1) E' gestito latoRischio.
			 * 2) E' allocabile.
			 * 3) Ha una complessita commerciale compatibile (in alternativa se è presente in richiesta in vincolo allora ha priorità).
			 * 4) Ha un orizzonte temporale valido (in alternativa se è presente in richiesta in vincolo allora ha priorità).
			 * 5) E' compatibile col lottoMinimoIniziale.
			 * 6) E' compatibile con la BancaRete.
			 */
			if (infoTitoloPPE.isTitoloGestitoLatoRischio() && infoTitoloPPE.isAllocabile() && (infoTitoloPPE.isTitoloInVincoloInRichiesta() || (infoTitoloPPE.isTitoloConComplessitaCommercialeCompatibile() && (indiceOrizzonteTemporale >= 0) && infoTitoloPPE.isTitoloConLottoMinimoInizialeCompatibileConComponenteLiberaPortafoglio() && infoTitoloPPE.isTitoloConBancaReteCompatibileConBancaReteInRichiesta())))
			{
				// Only managed, allocable titles are added. A title in constraint in the request
				// skips the complexity, horizon, lot and BancaRete checks. A negative horizon
				// index counts as an invalid horizon.
				listaTitoliPPE.add(titoloPPE);
				richiesta51.addInfoTitoloPPE(infoTitoloPPE);
			}
		}
		return listaTitoliPPE;
	}
}
