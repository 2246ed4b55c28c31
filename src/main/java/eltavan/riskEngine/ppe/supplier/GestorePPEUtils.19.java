package eltavan.riskEngine.ppe.supplier;
import it.eltavan.paaengine.logic.Util;
import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.paaengine.pickingEngine.model.VincoloType;
import it.eltavan.ppe.algoritmi.simulazioni.SimulazioneConcentrazioneComplessi;
import java.util.Arrays;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.log4j.Logger;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.InfoTitoloPPE;
import eltavan.riskEngine.ppe.model.ParametriSessionePicking;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.model.VincoloPPE;
import eltavan.riskEngine.suitabilityEngine.model.HPBucket;
import eltavan.riskEngine.suitabilityEngine.model.RichiestaSuitability;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.SogliaConcentrazioneKey;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloRischioConcentrazioneComplessi;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloRischioConcentrazioneComplessi6;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.utility.RiskEngineException;

/**
 * Static helpers for a 5/1 request that turn configured and computed limits into VincoloPPE
 * constraints and prune the title domain for concentration and complex-product concentration.
 */
public class GestorePPEUtils {

	private static final Logger logger = Logger.getLogger(GestorePPEUtils.class);

	/**
	 * Restituisce la lista dei vincoli sulla concentrazione complessa per i titoli in listaTitoli
	 * @param richiesta51
	 * @param listaTitoli
	 * @return
	 * @throws RiskEngineException
	 */
	public static List<VincoloPPE> caricaVincoliPerConcentrazioneComplessaUbi(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli, List<? extends VincoloType> listaVincoli, boolean migliorativa) throws RiskEngineException {

		//prendo i vincoli del config
		List<VincoloPPE> listaVincoliPPE = convertiListaVincoli(listaVincoli);

		// The original investable amount is the base for both the profile thresholds and the
		// improving thresholds.
		double ii = richiesta51.getImportoInvestibileOriginale();
		double[] soglieFinali;
		if (!migliorativa){
			// Recupero le soglie del profilo d'investimento
			soglieFinali = ControlloRischioConcentrazioneComplessi.getSoglie(richiesta51, ii);
			logger.debug("Controllo concentrazione complessi in soglia, utilizzo soglie adeguatezza");
			logger.debug("soglie: " + Arrays.toString(soglieFinali));
		}else{
			// Calcolo le soglie migliorative
			// Valori attuali
	        // Recupero le cumulate complessi del ptf old (nella chiamata del controllo rispetto all' importoInvestibile)
			double[] cumulateComplOld = ControlloRischioConcentrazioneComplessi.getCumulatePtf(richiesta51.getPtfInEssere().getSaldi(), 1.0);
			// Recupero le cumulate complessi del ptf mantengo (nella chiamata del controllo rispetto all' importoInvestibile)
			double[] cumulateComplMant = ControlloRischioConcentrazioneComplessi.getCumulatePtf(richiesta51.getPtfMantengo().getSaldi(), 1.0);
			// Recupero le soglie del profilo d'investimento
			double[] soglieNew = ControlloRischioConcentrazioneComplessi.getSoglie(richiesta51, ii);
			// Determino le soglie migliorative (le piu' basse tra i valori attuali e le soglie impostate)
			soglieFinali = SimulazioneConcentrazioneComplessi.calcolaSoglieMigliorative(cumulateComplOld, cumulateComplMant, soglieNew, ii);
			logger.debug("Controllo concentrazione complessi fallito, utilizzo soglie migliorative");
			logger.debug("cumulataMantengo: " + Arrays.toString(cumulateComplMant));
			logger.debug("cumulataOld: " + Arrays.toString(cumulateComplOld));
			logger.debug("sogliemigl: " + Arrays.toString(soglieFinali));
		}

		// The complex-concentration constraint is appended to the configured ones in
		// listaVincoliPPE, which is then returned.
		aggiungiVincoloConcentrazioneComplessa(richiesta51, listaTitoli, listaVincoliPPE, soglieFinali);

		return listaVincoliPPE;

	}

	/**
	 * Restituisce la lista dei vincoli sulla concentrazione per i titoli in listaTitoli
	 * @param richiesta51
	 * @param listaTitoli
	 * @return
	 * @throws RiskEngineException
	 */
	public static List<VincoloPPE> caricaVincoliPerConcentrazione(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli, List<? extends VincoloType> listaVincoli) throws RiskEngineException {

		//prendo i vincoli del config
		List<VincoloPPE> listaVincoliPPE = convertiListaVincoli(listaVincoli);
		//determino i portafogli orig e delta in riferimento al simbolo
		PtfIsr ptfOrig = determinaPtfOrigPerVincoloConcentrazione(richiesta51, listaTitoli);
		PtfIsr ptfDelta = determinaPtfDeltaPerVincoloConcentrazione(richiesta51, listaTitoli);

		// Both portfolios are built from the same titles, skipping those without info, so each has
		// one saldo per kept title; in any other case only the configured constraints are
		// returned.
		if (ptfOrig == null || ptfDelta == null || ptfOrig.getSaldi().size() == 0 || ptfDelta.getSaldi().size() == 0 || ptfOrig.getSaldi().size() != ptfDelta.getSaldi().size()) {
			return listaVincoliPPE;
		}

		//recupero la mappa legata ai saldi del ptf in essere che forma la cumulata
		List<SaldoSuitability> saldiDominio = GestorePortafogliSE.determinaSaldiPerConcentrazione(ptfOrig, ptfDelta);
		String profiloRischio = richiesta51.getParametriMifid().getRischio();
		double importoInvestibile = richiesta51.getImportoInvestibileOriginale();
		Map<String, Map<SogliaConcentrazioneKey, List<SaldoSuitability>>> concentrazioniPtfPerEmittenteMap = GestoreSuitability.getInstance().getConcentrazioniPtfPerEmittenteMap(saldiDominio, profiloRischio, importoInvestibile);
		Map<String, Map<SogliaConcentrazioneKey, Double>> concentrazioniCtvPerEmittenteMap = GestoreSuitability.getInstance().getConcentrazioniCtvPerEmittenteMap(saldiDominio, profiloRischio, importoInvestibile);

		for (String codiceEmittente : concentrazioniPtfPerEmittenteMap.keySet()) {
			Map<SogliaConcentrazioneKey, List<SaldoSuitability>> concentrazioniPtfMap = concentrazioniPtfPerEmittenteMap.get(codiceEmittente);
			for (SogliaConcentrazioneKey key : concentrazioniPtfMap.keySet()) {
				double soglia = GestoreSuitability.getInstance().getSogliaConcentrazione(key);
				List<SaldoSuitability> listaSaldi = concentrazioniPtfMap.get(key);
				VincoloPPE vincoloPPE = new VincoloPPE();
				if (listaSaldi != null && listaSaldi.size() > 0) {

					// Coefficients are sized to listaTitoli, one per title.
					vincoloPPE.initValori(listaTitoli.size());
					vincoloPPE.settaVincoloSenzaInizializzazione(listaSaldi, listaTitoli, saldiDominio);

					// A constraint whose coefficients are all zero touches no title in listaTitoli
					// and is skipped.
					if (areAllElementsZeroEqual(vincoloPPE.getValori())) {
						continue;
					}

					// Share of the original investable amount, clamped to [0, 1]. Example: 30,000
					// over 100,000 gives 0.3; a negative amount gives 0.
					double ctvTotaleConcentrazioniPerEmittentePerc = concentrazioniCtvPerEmittenteMap.get(codiceEmittente).get(key) / importoInvestibile;
					ctvTotaleConcentrazioniPerEmittentePerc = Math.max(0, Math.min(1, ctvTotaleConcentrazioniPerEmittentePerc));

					double limiteVincoloPerc = 0.0;

					// Below the threshold the threshold itself is the limit; at or above it the
					// limit becomes the current share plus the rounding tolerance, which is 0 with
					// the presolver. The constraint then caps the group at its existing exposure
					// instead of the threshold.
					if (soglia > ctvTotaleConcentrazioniPerEmittentePerc) {
						limiteVincoloPerc = soglia;
					} else {
						double roundFactorAbs = PPEVariablesI.usaPresolutore ? 0 : GestoreSuitability.getInstance().getRoundFactorAbs(richiesta51.getImportoInvestibileOriginale());
						limiteVincoloPerc = ctvTotaleConcentrazioniPerEmittentePerc + roundFactorAbs;
					}

					// A limit of 1 or more cannot bind a share that never exceeds 1, so no
					// constraint is added.
					if (limiteVincoloPerc >= 1.0) {
						continue;
					}

					// tipoConfronto is 1 for a positive limit and 0 when the limit is exactly 0.
					int tipoConfronto = limiteVincoloPerc > 0.0 ? 1 : 0;
					vincoloPPE.setTipoConfronto(tipoConfronto);
					vincoloPPE.setLimite(limiteVincoloPerc);
					vincoloPPE.setTag("conc");

					listaVincoliPPE.add(vincoloPPE);
				}
			}
		}

		return listaVincoliPPE;

	}

	/**
	 * Elimina dalla lista dei titoli della richiesta 5/1 tutti i titoli che non possono essere
	 * inclusi nell' ottimizzazione in quanto violano la concentrazione dei complessi
	 * @param richiesta51
	 * @param listaTitoli
	 * @return
	 * @throws RiskEngineException
	 */
	public static List<? extends TitoloType> eliminaTitoliPerConcentrazioneComplessa(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) throws RiskEngineException {

		ControlloRischioConcentrazioneComplessi6 controllo = new ControlloRischioConcentrazioneComplessi6();

		//prendo i saldi atomici del ptf in essere e del delta
		List<Saldo> saldiOrig = (List<Saldo>) richiesta51.getPtfInEssere().getSaldi();
		List<Saldo> saldiDelta = (List<Saldo>) richiesta51.getPtfInEssereDelta().getSaldi();
		//definisco il ctv del ptf in essere
		double ctvTotaleOrig = GestorePortafogliSE.getCtvPtf(richiesta51.getPtfInEssere());

		//eseguo il controllo per il ptf orig
		boolean controlloPtfOldComplessiOk = controllo.controlloConcentrazioneComplessi(saldiOrig, saldiDelta, richiesta51, ctvTotaleOrig).getRisultatoComplessivo().getEsito() == 0;
		// Titles are pruned only when both the current portfolio and the mantengo portfolio,
		// measured against the original investable amount, fail the complex check; otherwise the
		// list comes back untouched.
		if (!controlloPtfOldComplessiOk) { //se il controllo sul ptf in essere e' fallito

			//eseguo il controllo per il ptf equivalente
			List<Saldo> saldiMantengo = (List<Saldo>) richiesta51.getPtfMantengo().getSaldi();
			double ctvTotaleNew = richiesta51.getImportoInvestibileOriginale();
			boolean controlloPtfMantengoRispettoSogliaNew = controllo.controlloConcentrazioneComplessi(saldiMantengo, saldiDelta, richiesta51, ctvTotaleNew).getRisultatoComplessivo().getEsito() == 0;

			if (!controlloPtfMantengoRispettoSogliaNew) { //se anche il controllo sul ptf equivalente e' fallito

				//start itera titoli
				ListIterator<? extends TitoloType> listaTitoliIterator = listaTitoli.listIterator();
				while (listaTitoliIterator.hasNext()) {
					// Every element of listaTitoli must be a TitoloPPE, or this cast fails.
					TitoloPPE titoloPPE = (TitoloPPE) listaTitoliIterator.next();
					String codiceTitolo = titoloPPE.getCodice();
					InfoTitoloPPE infoTitoloPPE = richiesta51.getInfoTitoliMap().get(codiceTitolo);
					if (infoTitoloPPE == null) { //se non e' presente breakdown per il titolo, lo conservo
						continue;
					}
					String codiceCatalogo = infoTitoloPPE.getCodiceCatalogo();
					boolean isTitoloComplesso = ControlloRischioConcentrazioneComplessi6.isTitoloComplessoInPtf(codiceCatalogo);
					// A complex title already held in the current portfolio stays, as does any
					// title without info or not complex.
					if (isTitoloComplesso) { //se il titolo e' complesso

						//controllo se il titolo e' gia' in ptf
						boolean titoloContenutoInPtfOrig = false;
						for (Saldo s : saldiOrig) {
							// Saldi of the current portfolio must be SaldoSuitability, or this
							// cast fails.
							SaldoSuitability ss = (SaldoSuitability) s;
							// Matched by exact, case-sensitive code.
							if (ss.getCodiceCompleto().equals(codiceTitolo)) {
								titoloContenutoInPtfOrig = true;
								break;
							}
						}
						if (!titoloContenutoInPtfOrig) { //se il titolo non e' gia' in ptf, lo elimino dal dominio
							logger.debug("Rimosso titolo " + codiceTitolo + " da dominio per KO concentrazione complessa");
							// Removal goes through the iterator, so listaTitoli is changed in
							// place and must support removal; the returned list is the same
							// object.
							listaTitoliIterator.remove();
						}

					}

				}
				//end itera titoli

			}

		}

		return listaTitoli;
	}

	/**
	 * Elimina dalla lista dei titoli della richiesta 5/1 tutti i titoli che non possono essere
	 * inclusi nell' ottimizzazione in quanto violano la concentrazione
	 * @param richiesta51
	 * @param listaTitoli
	 * @return
	 * @throws RiskEngineException
	 */
	public static List<? extends TitoloType> eliminaTitoliPerConcentrazione(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) throws RiskEngineException {

		//determino i portafogli orig e delta in riferimento al simbolo
		PtfIsr ptfOrig = determinaPtfOrigPerVincoloConcentrazione(richiesta51, listaTitoli);
		PtfIsr ptfDelta = determinaPtfDeltaPerVincoloConcentrazione(richiesta51, listaTitoli);

		// Equivalent to: both portfolios non-null, non-empty and of equal size; otherwise the list
		// is returned unchanged.
		if (ptfOrig != null && ptfDelta != null && (ptfOrig == null || ptfOrig.getSaldi().size() != 0) && (ptfDelta == null || ptfDelta.getSaldi().size() != 0) && (ptfOrig == null || ptfDelta == null || ptfOrig.getSaldi().size() == ptfDelta.getSaldi().size())) {

			//start itera titoli
			ListIterator<? extends TitoloType> listaTitoliIterator = listaTitoli.listIterator();
			Map<String, InfoTitoloPPE> infoTitoliMap = richiesta51.getInfoTitoliMap();
			while (listaTitoliIterator.hasNext()) {
				TitoloPPE titoloPPE = (TitoloPPE) listaTitoliIterator.next();
				String codiceTitolo = titoloPPE.getCodice();
				InfoTitoloPPE infoTitoloPPE = infoTitoliMap.get(codiceTitolo);
				if (infoTitoloPPE == null) { //se non e' presente breakdown per il titolo, lo conservo
					continue;
				}

				//recupero la mappa legata ai saldi del ptf in essere che forma la cumulata
				List<SaldoSuitability> saldiDominio = GestorePortafogliSE.determinaSaldiPerConcentrazione(ptfOrig, ptfDelta);
				String profiloRischio = richiesta51.getParametriMifid().getRischio();
				double importoInvestibile = richiesta51.getImportoInvestibileOriginale();
				Map<String, Map<SogliaConcentrazioneKey, List<SaldoSuitability>>> concentrazioniPtfPerEmittenteMap = GestoreSuitability.getInstance().getConcentrazioniPtfPerEmittenteMap(saldiDominio, profiloRischio, importoInvestibile);
				Map<String, Map<SogliaConcentrazioneKey, Double>> concentrazioniCtvPerEmittenteMap = GestoreSuitability.getInstance().getConcentrazioniCtvPerEmittenteMap(saldiDominio, profiloRischio, importoInvestibile);

				boolean found = false;
				for (String codiceEmittente : concentrazioniPtfPerEmittenteMap.keySet()) {

					Map<SogliaConcentrazioneKey, List<SaldoSuitability>> concentrazioniPtfMap = concentrazioniPtfPerEmittenteMap.get(codiceEmittente);
					for (SogliaConcentrazioneKey key : concentrazioniPtfMap.keySet()) {

						double soglia = GestoreSuitability.getInstance().getSogliaConcentrazione(key);
						List<SaldoSuitability> listaSaldi = concentrazioniPtfMap.get(key);
						boolean titInLS = false;
						for(SaldoSuitability s : listaSaldi) {
							if(s.getCodiceCompleto().equalsIgnoreCase(codiceTitolo)) {
								titInLS = true;
							}
						}
						if (listaSaldi != null && listaSaldi.size() > 0) {

							double ctvTotaleConcentrazioniPerEmittentePerc = concentrazioniCtvPerEmittenteMap.get(codiceEmittente).get(key) / importoInvestibile;
							ctvTotaleConcentrazioniPerEmittentePerc = Math.max(0, Math.min(1, ctvTotaleConcentrazioniPerEmittentePerc));
							// A title is out of threshold only if its emitter group is at or above
							// the threshold and the title belongs to that group, with codes
							// compared ignoring case.
							boolean outS = (soglia<=ctvTotaleConcentrazioniPerEmittentePerc) && titInLS;


							// A title outside the mantengo part is dropped from the domain and its
							// scan stops; a title in mantengo stays and is only flagged.
							if (!infoTitoloPPE.isTitoloInMantengo()) {
								if(outS){
									found = true;
									listaTitoliIterator.remove();
									break;
								}
							}else{
								if(outS){
									infoTitoloPPE.setTitoloInMantengoFuoriSogliaConcentrazione(true);
								}
							}
						}

					}
					// The break above leaves only the key loop; this one leaves the emitter loop
					// once the title is removed, so the iterator never removes the same element
					// twice.
					if (found) {
						break;
					}
				}

			}
			//end itera titoli

		}

		return listaTitoli;

	}

	/**
	 * Restituisce il ptf originario ridotto alla dimensione dei titoli in listaTitoli
	 * @param richiesta51
	 * @param listaTitoli
	 * @return
	 */
	private static PtfIsr determinaPtfOrigPerVincoloConcentrazione(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {

		//creo un ptfOrig con dimensione uguale a listaTitoli
		PtfIsr ptfOrig = new PtfIsr();

		for (TitoloType titoloType : listaTitoli) {
			TitoloPPE titoloPPE = (TitoloPPE) titoloType;
			String codiceCompleto = titoloPPE.getCodice();

			InfoTitoloPPE infoTitoloPPE = richiesta51.getInfoTitoliMap().get(codiceCompleto);
			if (infoTitoloPPE == null) { //se non e' presente il breakdown del titolo, passo oltre
				continue;
			}

			// A title not held in the current portfolio counts with value 0.
			double ctvOrig = (infoTitoloPPE.getSaldoTitoloInPtfInEssere() != null) ? infoTitoloPPE.getSaldoTitoloInPtfInEssere().getCtv() : 0;

			SaldoSuitability saldo = new SaldoSuitability();
			saldo.setCodice(codiceCompleto);
			saldo.setCtv(ctvOrig);

			ptfOrig.add(saldo);

		}

		// null when no title in listaTitoli has info; callers then add no concentration
		// constraints and remove no titles.
		if (ptfOrig.getSaldi().size() > 0) {
			return ptfOrig;
		} else {
			return null;
		}

	}

	/**
	 * Restituisce il ptf delta ridotto alla dimensione dei titoli in listaTitoli
	 * @param richiesta51
	 * @param listaTitoli
	 * @return
	 */
	private static PtfIsr determinaPtfDeltaPerVincoloConcentrazione(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {

		//creo un ptfDelta con dimensione uguale a listaTitoli
		PtfIsr ptfDelta = new PtfIsr();
		Double componenteMantengoTitolo;
		for (TitoloType titoloType : listaTitoli) {
			TitoloPPE titoloPPE = (TitoloPPE) titoloType;
			String codiceCompleto = titoloPPE.getCodice();

			InfoTitoloPPE infoTitoloPPE = richiesta51.getInfoTitoliMap().get(codiceCompleto);
			if (infoTitoloPPE == null) { //se non e' presente il breakdown del titolo, passo oltre
				continue;
			}

			componenteMantengoTitolo = richiesta51.getComponenteMantengoTitoliMap().get(codiceCompleto);
			if (componenteMantengoTitolo == null) {
				componenteMantengoTitolo = 0d;
			}

			double ctvOrig = (infoTitoloPPE.getSaldoTitoloInPtfInEssere() != null) ? infoTitoloPPE.getSaldoTitoloInPtfInEssere().getCtv() : 0;
			double ctvMantengo = componenteMantengoTitolo;
			double delta = ctvOrig - ctvMantengo;
			double ctvDelta = 0;
			// Only reductions enter the delta, as negative amounts; a title whose mantengo part
			// exceeds its current value gets 0. Example: held 1000 and mantengo 600 give -400;
			// held 500 and mantengo 800 give 0.
			if (delta >= 0) {
				ctvDelta = -delta;
			}

			SaldoSuitability saldo = new SaldoSuitability();
			saldo.setCodice(codiceCompleto);
			saldo.setCtv(ctvDelta);

			ptfDelta.add(saldo);

		}

		if (ptfDelta.getSaldi().size() > 0) {
			return ptfDelta;
		} else {
			return null;
		}

	}

	/**
	 * Determina i vincoli sul singolo titolo per la controlScope di tipo Controllo Unificato Liquidabilita' Costi
	 * basati sui saldi del ptf in essere
	 * @param richiesta51
	 * @param listaTitoli
	 * @param parametriPPE 
	 * @return
	 */
	public static List<VincoloPPE> caricaVincoliSingoloTitoloControlloUnificatoLiquidabilitaCosti(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli, List<? extends VincoloType> listaVincoli, ParametriSessionePicking parametriPPE) {

		//prendo i vincoli del config
		List<VincoloPPE> listaVincoliPPE = convertiListaVincoli(listaVincoli);

		for (SaldoSuitability saldoPtfInEssere : (List<SaldoSuitability>) richiesta51.getPtfInEssere().getSaldi()) {

			String codiceCatalogo = saldoPtfInEssere.getCodiceCatalogo();
			String codiceCompleto = saldoPtfInEssere.getCodiceCompleto();
			String codiceTitolo;
			// For cliente 0 and 6 the constraint is keyed by codiceCompleto, otherwise by
			// codiceCatalogo.
			if (Util.isCliente0() || Util.isCliente6()) {
				codiceTitolo = codiceCompleto;
			} else {
				codiceTitolo = codiceCatalogo;
			}

			double limite = determinaLimiteVincoloSingoloTitoloControlloUnificatoLiquidabilitaCosti(richiesta51, saldoPtfInEssere);

			// Exactly -1 marks an inactive constraint; any other negative limit is raised to 0.
			if (limite == -1.0) { //se il vincolo e' reso non attivo e' valorizzato a -1
				continue;
			} else {
				if (limite < 0) {
					limite = 0;
				}
			}

			// A limit of exactly 1 is skipped as well.
			if (limite < 1) { //se il vincolo e' superiore a 1 non ha senso scriverlo
				VincoloPPE vincoloPPE = new VincoloPPE();
				vincoloPPE.setTipoConfronto(1);
				vincoloPPE.setLimite(limite);
				vincoloPPE.settaVincolo(codiceTitolo, listaTitoli);
				vincoloPPE.setTag("tmd singTit");
				listaVincoliPPE.add(vincoloPPE);
			}

		}
		return listaVincoliPPE;

	}

	/** Questa funzione permette di convertire la percentuale cumulata dei bucket passata
	 * in tmd non cumulata necessaria per il corretto funzionamento dell'ottimizzatore di portafoglio.
	 * @param richiesta
	 */
	public static void determinaVersioneNonCumulataPercHpBucketCliente(RichiestaSuitability richiesta) {

		double[] percentualiOrizzontiTemporali = GestorePPEUtils.settaPercentualiOrizzontiTemporali(richiesta);

		// Ricalcolo le percentuali relative ad ogni insieme di bucket in modo da non avere parametri cumulati
		percentualiOrizzontiTemporali = GestorePPEUtils.determinaVersioneNonCumulata(percentualiOrizzontiTemporali);

		// Ripopolo la percentuale non cumulata con i parametri trovati
		int numBucket = percentualiOrizzontiTemporali.length;
		for (int i = 0; i < numBucket; i++) {
			for (HPBucket bucket : richiesta.getParametriMifid().getHpBucketList()) {
				// Array index i goes to the bucket whose code is numBucket - i, so the order is
				// reversed: with 3 values, index 0 sets bucket "3" and index 2 sets bucket "1".
				// Buckets with any other code keep their percentage.
				if (bucket.getCodice().equalsIgnoreCase(String.valueOf(numBucket - i))) {
					bucket.setPerc(percentualiOrizzontiTemporali[i]);
				}
			}
		}

	}

	/**
	 * Determina la percentuale non cumulata dato il parametro percentuale cumulata in input
	 * @param percentualeCosti percentuale cumulata in input
	 * @return percentuale non cumulata calcolata dal metodo
	 */
	public static double[] determinaVersioneNonCumulata(double[] percentualeCosti) {

		double[] percentualeCostiNonCumulato = new double[percentualeCosti.length];
		double sommaBucketPrec = 0.0;

		for (int i = 0; i < percentualeCosti.length; i++) {
			// Each entry is the cumulated value minus what the earlier entries already took,
			// floored at 0. Example: cumulated [0.2, 0.5, 0.4] gives [0.2, 0.3, 0.0], since 0.4 is
			// below the 0.5 already assigned.
			percentualeCostiNonCumulato[i] = (i == 0) ? percentualeCosti[i] : Math.max(0.0, percentualeCosti[i] - sommaBucketPrec);
			sommaBucketPrec += percentualeCostiNonCumulato[i];
		}

		return percentualeCostiNonCumulato;

	}

	/**
	 * Determina i vincoli sulla cumulata dei parametri contrattuali per la controlScope di tipo Controllo Unificato Liquidabilita' Costi
	 * basati sulla proposta adeguata in input
	 * @param richiesta51
	 * @param listaTitoli
	 * @return
	 */
	public static List<VincoloPPE> caricaVincoliPropostaAdeguataControlloUnificatoLiquidabilitaCosti(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) {

		double[] percentualiOrizzontiTemporali = settaPercentualiOrizzontiTemporali(richiesta51);

		return caricaVincoliControlloUnificatoLiquidabilitaCosti(richiesta51, listaTitoli, percentualiOrizzontiTemporali, false);

	}

}
