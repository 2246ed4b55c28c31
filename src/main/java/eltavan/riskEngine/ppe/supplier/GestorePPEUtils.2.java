package eltavan.riskEngine.ppe.supplier;
import it.eltavan.paaengine.logic.Util;
import it.eltavan.paaengine.pickingEngine.model.Risposta;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.InfoTitoloPPE;
import eltavan.riskEngine.ppe.model.ItemVincolo;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.model.Vincolo;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.var.dataObject.Saldo;

/**
 * Stateless static helpers. Some of them write results back into the TitoloPPE and InfoTitoloPPE
 * objects passed in.
 */
public class GestorePPEUtils {

	/**
	 * @param ptfInEssereSomma : portafoglio in essere somma
	 * @return true, se il controvalore è in tutti i saldi maggiore o uguale a zero
	 */
	public static boolean isCtvInPtfInEssereSommaMaggioreUgualeZeroPerTuttiSaldi(PtfIsr ptfInEssereSomma) {

		//verifica se esiste il portafogli nel ptfInEssereSomma
		if (ptfInEssereSomma != null && !ptfInEssereSomma.getSaldi().isEmpty()) {

			// Saldi must hold SaldoSuitability, or the cast throws ClassCastException. A null or
			// empty portfolio returns true.
			for (Iterator iterator = ptfInEssereSomma.getSaldi().iterator(); iterator.hasNext();) {
				SaldoSuitability element = (SaldoSuitability) iterator.next();

				if (element.getCtv() < 0) {
					// ctv negativo non ammesso
					return false;
				}
			}

			return true;
		}
		//in ogni altro caso restituisce true
		return true;
	}


	/**
	 * @param ptfInEssere : portafoglio in essere
	 * @param ptfInEssereSomma : portafoglio in essere somma
	 * @return true, se il controvalore è in tutti i saldi maggiore o uguale a zero, sia nel ptfInEssereSomma sia nel ptfInEssere
	 */
	public static boolean isCtvInPtfInEssereSommaMaggioreUgualeZeroPerTuttiSaldi6(PtfIsr ptfInEssere, PtfIsr ptfInEssereSomma) {

		//verifica se esiste il portafogli nel ptfInEssereSomma
		if (ptfInEssereSomma != null && !ptfInEssereSomma.getSaldi().isEmpty()) {

			for (Iterator iterator = ptfInEssereSomma.getSaldi().iterator(); iterator.hasNext();) {
				SaldoSuitability element = (SaldoSuitability) iterator.next();

				String codice = element.getCodiceCompleto();

				// Only codes present in the somma portfolio are checked in ptfInEssere, using the
				// full code.
				double ctvInEssere = GestoreTitoli.getInstance().getCtvInPtfCodiceCatalogoCompleto(ptfInEssere, null, null,
						codice);

				if (element.getCtv() < 0 || ctvInEssere < 0) {
					// ctv negativo non ammesso
					return false;
				}
			}

			return true;
		}
		//in ogni altro caso restituisce true
		return true;
	}

	/**
	 * Verifica il vincolo di esclusione per il titolo di cash non allocato, confrontando il "Resto Cumulato"
	 * con il minimo di cash non allocato della strategia.
	 * 
	 * @param richiesta51
	 * @param listaTitoliPPE
	 * @return boolean esito della verifica sul titolo di cash non allocato
	 */
	public static boolean isVincoloEsclusionePerTitoloCashNonAllocato(Richiesta51 richiesta51, List<TitoloPPE> listaTitoliPPE) {
		boolean isVincoloEsclusionePerTitoloCashNonAllocato = false;
		Strategia strategia = richiesta51.getStrategiaEffettiva();
		String codiceTitoloCashNonAllocato = strategia.getTitoloCashNonAllocato();
		// Senza titolo di cash non allocato restituisce true
		if (codiceTitoloCashNonAllocato == null || codiceTitoloCashNonAllocato.trim().length() == 0) {
			return true;
		}
		// Computing the resto also calls setNuovoCtvTitoloPerRispettoLottiMinimi on the titles in
		// listaTitoliPPE, so this check changes them. A null saldo is passed, so the cash title is
		// never credited with its own balance here.
		if (isRestoTotaleMaggioreMinimoCashNonAllocato(richiesta51, listaTitoliPPE)) {

			// For Util.isCliente0() the cash code is turned into its full form here. Every later
			// comparison and GestoreTitoli call in this method uses that form.
			if (Util.isCliente0()) {
				SaldoSuitability s = new SaldoSuitability();
				s.setCodice(codiceTitoloCashNonAllocato);
				codiceTitoloCashNonAllocato = s.getCodiceCompleto();
				for (Saldo o : richiesta51.getPtfInEssereDelta().getSaldi()) {
					SaldoSuitability ss = (SaldoSuitability) o;
					// A negative delta on the cash title is enough to return true. The vincoli and
					// titles are then not checked.
					if (ss.getCodiceCompleto().equals(codiceTitoloCashNonAllocato) && ss.getCtv() < 0) {
						return true;
					}
				}
			}

			// Se il cash non allocato e' vincolato (con il vincolo su aggregato di un solo titolo) restituisce true
			List<Vincolo> listaVincoliInRichiesta = richiesta51.getVincoli();
			// Verificare se esiste un vincolo sul titolo di cash non allocato
			if (listaVincoliInRichiesta != null && !listaVincoliInRichiesta.isEmpty()) {
				for (ListIterator<Vincolo> listaVincoliInRichiestaIterator = listaVincoliInRichiesta.listIterator(); listaVincoliInRichiestaIterator.hasNext();) {
					Vincolo vincolo = listaVincoliInRichiestaIterator.next();
					List<ItemVincolo> listaItemsVincolo = vincolo.getItems(); // si considerano solo i vincoli con un solo item
					// Only vincoli with exactly one item count. An item with a null, blank or
					// "ISIN" attribute is matched on its value against the cash code, ignoring
					// case.
					if (listaItemsVincolo != null && listaItemsVincolo.size() == 1) {
						for (ListIterator<ItemVincolo> listaItemsVincoloIterator = listaItemsVincolo.listIterator(); listaItemsVincoloIterator.hasNext();) {
							ItemVincolo itemVincolo = listaItemsVincoloIterator.next();
							String attributo = itemVincolo.getAttributo();
							String valore = itemVincolo.getValore();
							if (attributo == null || "ISIN".equals(attributo) || attributo.trim().length() == 0) { // ATTENZIONE: nei vincoli l'attributo e' ISIN, ma il valore si confronta con il codice
								if (codiceTitoloCashNonAllocato.equalsIgnoreCase(valore)) {
									return true;
								}
							}
						}
					}
				}
			}

			// Verificare se esiste un titolo di cash non allocato con min e/o max non nulli
			if (listaTitoliPPE != null) {
				for (ListIterator<TitoloPPE> listaTitoliPPEIterator = listaTitoliPPE.listIterator(); listaTitoliPPEIterator.hasNext();) {
					TitoloPPE titoloPPE = listaTitoliPPEIterator.next();
					if (titoloPPE.getCodice().equalsIgnoreCase(codiceTitoloCashNonAllocato)) {
						// Returns true when both bounds are set (not -1) and they are anything but
						// exactly min 0 and max 1. Example: 0.05..1 returns true; 0..1 falls
						// through.
						if (titoloPPE.getMin() != -1 && titoloPPE.getMax() != -1 && (titoloPPE.getMin() != 0 || titoloPPE.getMax() != 1)) {
							return true;
						}
					}
				}
			}

			double ctvPtfInEsserePerPolmone = !Util.isCliente0() && !Util.isCliente6() ? GestoreTitoli.getInstance().getCtvInPtfInEssere(richiesta51,
					codiceTitoloCashNonAllocato, codiceTitoloCashNonAllocato, codiceTitoloCashNonAllocato)
					: GestoreTitoli.getInstance().getCtvInPtfInEssereTitoloCashNonAllocato(richiesta51);
			double ctvPtfInEssereSommaPerPolmone = !Util.isCliente0() && !Util.isCliente6() ? GestoreTitoli.getInstance().getCtvInPtfInEssereSomma(
					richiesta51, codiceTitoloCashNonAllocato, codiceTitoloCashNonAllocato, codiceTitoloCashNonAllocato)
					: GestoreTitoli.getInstance().getCtvInPtfInEssereSommaTitoloCashNonAllocato(richiesta51);

			// For Util.isCliente6() the NaN check uses the dedicated cash-title method; otherwise
			// the cash code is passed for all three code arguments.
			if ((!Util.isCliente6()
					&& ctvPtfInEsserePerPolmone > ctvPtfInEssereSommaPerPolmone
					&& !GestoreTitoli.getInstance().isCtvDeltaNaNInPtfInEssere(richiesta51, codiceTitoloCashNonAllocato,
									codiceTitoloCashNonAllocato, codiceTitoloCashNonAllocato))
					|| (Util.isCliente6()
					&& ctvPtfInEsserePerPolmone > ctvPtfInEssereSommaPerPolmone
					&& !GestoreTitoli.getInstance().isCtvDeltaNaNInPtfInEssereTitoloCashNonAllocato(richiesta51))) {
				isVincoloEsclusionePerTitoloCashNonAllocato = true;
			} else {
				isVincoloEsclusionePerTitoloCashNonAllocato = false;
			}
		} else {
			// A resto not above the strategy minimum never blocks, so the result is true.
			isVincoloEsclusionePerTitoloCashNonAllocato = true;
		}

		return isVincoloEsclusionePerTitoloCashNonAllocato;
	}

	/**
	 * Il "Resto Cumulato" e' maggiore del vincolo minimo di cash non allocato su ctv ?
	 * 
	 * @param richiesta51
	 * @param listaTitoliPPE
	 * @return boolean
	 */
	private static boolean isRestoTotaleMaggioreMinimoCashNonAllocato(Richiesta51 richiesta51, List<TitoloPPE> listaTitoliPPE) {
		//verifica se il "Resto Cumulato" e' maggiore del vincolo minimo di cash non allocato su ctv
		double restoTotale = calcolaRestoTotale(richiesta51, listaTitoliPPE,null);
		double minimoCashNonAllocato = richiesta51.getStrategiaEffettiva().getMinimoCashNonAllocato();

		// Strict comparison: a resto equal to the minimum gives false.
		if (restoTotale > minimoCashNonAllocato) {
			return true;
		}
		return false;
	}

	/**
	 * Calcolo il resto da integrare al cash non allocato, in base ai lotti minimi ed ai versamenti aggiuntivi. Questo resto
	 * va calcolato in maniera cumulata su tutti i titoli.
	 * Inoltre modifico il controvalore di riferimento del titolo per il calcolo dei lotti minimi e versamenti aggiuntivi.
	 * @param richiesta51
	 * @param listaTitoliPPE
	 * @param saldoTitoloCashNonAllocato
	 * @return double
	 *
	 */
	public static double calcolaRestoTotale(Richiesta51 richiesta51, List<TitoloPPE> listaTitoliPPE,
			SaldoSuitability saldoTitoloCashNonAllocato) {
		double restoTotale = 0;
		if (listaTitoliPPE != null) {
			for (ListIterator<TitoloPPE> listaTitoliPPEIterator = listaTitoliPPE.listIterator(); listaTitoliPPEIterator.hasNext();) {
				TitoloPPE titoloPPE = listaTitoliPPEIterator.next();
				restoTotale += calcolaRestoSingoloTitolo(richiesta51, titoloPPE,saldoTitoloCashNonAllocato);
			}
		}
		// Each single resto is at least zero, and a null or empty list gives 0, so the result is
		// never negative.
		return Math.max(restoTotale, 0);
	}

	/**
	 * Calcolo il resto da integrare al cash non allocato, in base ai lotti minimi ed ai versamenti aggiuntivi.
	 * Inoltre modifico il controvalore di riferimento del titolo per il calcolo dei lotti minimi e versamenti aggiuntivi.
	 *
	 * @param richiesta51
	 * @param titoloPPE
	 * @param saldoTitoloCashNonAllocato
	 * @return double
	 */
	private static double calcolaRestoSingoloTitolo(Richiesta51 richiesta51, TitoloPPE titoloPPE,
			SaldoSuitability saldoTitoloCashNonAllocato) {

		double restoSingoloTitolo = 0;
		double capitaleTitoloPostPicking = getCapitaleTitoloPostPicking(richiesta51, titoloPPE);

		Strategia strategia = richiesta51.getStrategiaEffettiva();
		String codiceTitoloCashNonAllocato = strategia.getTitoloCashNonAllocato();
		String codTit = titoloPPE.getCodice();

		// For Util.isCliente0() the title code is reduced to its catalog code before it is
		// compared with the strategy's cash code.
		if (Util.isCliente0()) {
			SaldoSuitability s = new SaldoSuitability();
			s.setCodice(titoloPPE.getCodice());
			codTit = s.getCodiceCatalogo();
		}
		boolean isTitoloConRestoSingoloTitoloDaArrotondare = false; // il resto non si arrotonda
		restoSingoloTitolo = calcolaValoreRestoSingoloTitoloConVersamentiAggiuntiviDifferenziati(richiesta51, titoloPPE);
		// Example: capital 10,250 and resto 250 give a new reference ctv of 10,000. A resto equal
		// to or above the capital leaves the title unchanged.
		if (restoSingoloTitolo > 0 && capitaleTitoloPostPicking > 0 && capitaleTitoloPostPicking > restoSingoloTitolo
				&& !codTit.equalsIgnoreCase(codiceTitoloCashNonAllocato) && !isTitoloConRestoSingoloTitoloDaArrotondare) {
			// Il capitale da allocare varia quindi si tiene conto del resto riportato dal singolo titolo e quindi si itera il controvalore di
			// riferimento del singolo titolo per lotti minimi e versamenti aggiuntivi
			titoloPPE.setNuovoCtvTitoloPerRispettoLottiMinimi(capitaleTitoloPostPicking - restoSingoloTitolo);
		} else if (restoSingoloTitolo > 0 && capitaleTitoloPostPicking > 0 && capitaleTitoloPostPicking > restoSingoloTitolo
				&& codTit.equalsIgnoreCase(codiceTitoloCashNonAllocato) && saldoTitoloCashNonAllocato == null
				&& !isTitoloConRestoSingoloTitoloDaArrotondare) {
			//il cash non allocato assorbirà l'eventuale resto
			//in tal caso anche il titolo di cash non allocato varia insieme al capitale da allocare
			titoloPPE.setNuovoCtvTitoloPerRispettoLottiMinimi(capitaleTitoloPostPicking - restoSingoloTitolo);
		} else if (restoSingoloTitolo > 0 && capitaleTitoloPostPicking > 0 && capitaleTitoloPostPicking > restoSingoloTitolo
				&& codTit.equalsIgnoreCase(codiceTitoloCashNonAllocato) && saldoTitoloCashNonAllocato != null
				&& !isTitoloConRestoSingoloTitoloDaArrotondare) {
			//il cash non allocato assorbirà l'eventuale resto
			//in tal caso anche il titolo di cash non allocato varia insieme al capitale da allocare
			//se esiste il cash non allocato, allora lo devo sommare
			titoloPPE.setNuovoCtvTitoloPerRispettoLottiMinimi(capitaleTitoloPostPicking - restoSingoloTitolo
					+ saldoTitoloCashNonAllocato.getCtv());
		}
		return restoSingoloTitolo;
	}

	/**
	 * @param richiesta51
	 * @param titoloPPE
	 * @return double
	 */
	private static double getCapitaleTitoloPostPicking(Richiesta51 richiesta51, TitoloPPE titoloPPE) {
		double importoInvestibilePerCalcoloCtv = richiesta51.getImportoInvestibileOriginale();
		double capitaleTitoloPostPicking = 0;
		String codiceTitolo = null;
		if (titoloPPE != null) {
			codiceTitolo = titoloPPE.getCodice();
			// Peso <= 0 always gives 0. Without Util.isCliente0(), a code that both contains the
			// separator and ends with the marking matches no branch and also gives 0.
			if (codiceTitolo.trim().length() != 0 && codiceTitolo != null && titoloPPE.getPeso() > 0
					&& (Util.isCliente0() || !codiceTitolo.contains(PPEVariablesI.VALORE_SEPARATORE_CODICE_TITOLO_COMPOSTO.getValue()))
					&& !codiceTitolo.endsWith(PPEVariablesI.VALORE_MARCATURA.getValue())) {
				// Example: peso 0.25 and importo 40,000 give 10,000 plus
				// ROUND_FACTOR_PPE_PER_CAPITALE_TITOLO_POST_PICKING.
				capitaleTitoloPostPicking = titoloPPE.getPeso() * importoInvestibilePerCalcoloCtv
						+ PPEVariablesI.ROUND_FACTOR_PPE_PER_CAPITALE_TITOLO_POST_PICKING.doubleValue();
			} else if (codiceTitolo.trim().length() != 0 && codiceTitolo != null && titoloPPE.getPeso() > 0
					&& (Util.isCliente0() || codiceTitolo.contains(PPEVariablesI.VALORE_SEPARATORE_CODICE_TITOLO_COMPOSTO.getValue()))
					&& !codiceTitolo.endsWith(PPEVariablesI.VALORE_MARCATURA.getValue())) {
				//recupero il ctv in essere di riferimento per la correzione
				Iterator<?> iter = richiesta51.getPtfInEssere().getSaldi().iterator();
				boolean saldoTrovato = false;
				while (iter.hasNext() && !saldoTrovato) {
					SaldoSuitability saldo = (SaldoSuitability) iter.next();
					if (saldo.isSaldoCodiceComposto()) {
						saldoTrovato = true;
						capitaleTitoloPostPicking = saldo.getCtv();
					}
				}
			} else if (codiceTitolo.trim().length() != 0 && codiceTitolo != null && titoloPPE.getPeso() > 0
					&& (Util.isCliente0() || !codiceTitolo.contains(PPEVariablesI.VALORE_SEPARATORE_CODICE_TITOLO_COMPOSTO.getValue()))
					&& codiceTitolo.endsWith(PPEVariablesI.VALORE_MARCATURA.getValue())) {
				//recupero il ctv in essere di riferimento per la correzione
				Iterator<?> iter = richiesta51.getPtfInEssere().getSaldi().iterator();
				boolean saldoTrovato = false;
				while (iter.hasNext() && !saldoTrovato) {
					SaldoSuitability saldo = (SaldoSuitability) iter.next();
					if (saldo.isSaldoCodiceComposto()) {
						saldoTrovato = true;
						capitaleTitoloPostPicking = saldo.getCtv();
					}
				}
			}
		}
		return capitaleTitoloPostPicking;
	}

	/**
	 * Se esiste un controvalore res>0 bisogna fare un mod e mod viene calcolato con
	 * versamenti aggiuntivi e la differenza tra ctv_aggiornato (peso*amount) e ctv_mantengo.
	 * Se non esiste ctv_mantengo viene sottratto il lotto minimo
	 *
	 * @param richiesta51
	 * @param titoloPPE
	 * @return double
	 */
	private static double calcolaValoreRestoSingoloTitoloConVersamentiAggiuntiviDifferenziati(Richiesta51 richiesta51, TitoloPPE titoloPPE) {
		double valoreRestoSingoloTitoloConVersamentiAggiuntiviDifferenziati = 0;
		double importoInvestibile = richiesta51.getImportoInvestibileOriginale();
		// Recomputed here from the same inputs. The value seen by the caller is unaffected by the
		// rounding done below.
		double capitaleTitoloPostPicking = getCapitaleTitoloPostPicking(richiesta51, titoloPPE);

		//recupero i valori standard
		Map<String, Double> componenteMantengoTitoliMap = richiesta51.getComponenteMantengoTitoliMap();
		Map<String, InfoTitoloPPE> infoTitoliMap = richiesta51.getInfoTitoliMap();

		String codiceTitolo = titoloPPE.getCodice();

		String codiceCatalogo = !Util.isCliente0() && !Util.isCliente6() ? codiceTitolo : GestoreTitoli.getInstance().getCodiceCatalogo(codiceTitolo);
		double capitaleVersamentiAggiuntivi, capitaleLottoMinimoIniziale;

		Risposta r = (Risposta) richiesta51.getParametriPPE().getRisposta();
		// Commercial lots and additional payments are used only for Util.isCliente3() with
		// tipoLotti 1.
		if (Util.isCliente3() && r != null && r.getTipoLotti() == 1) {
			capitaleVersamentiAggiuntivi = GestoreTitoli.getInstance().getVersamentiAggiuntiviCommerciali(codiceCatalogo);
			capitaleLottoMinimoIniziale = GestoreTitoli.getInstance().getLottoMinimoCommerciale(codiceCatalogo);
		} else {
			capitaleVersamentiAggiuntivi = GestoreTitoli.getInstance().getVersamentiAggiuntivi(codiceCatalogo);
			capitaleLottoMinimoIniziale = GestoreTitoli.getInstance().getLottoMinimo(codiceCatalogo);
		}

		// A title with no InfoTitoloPPE always gets resto 0 and no percentage.
		InfoTitoloPPE infoTitoloPPE = infoTitoliMap.get(codiceTitolo);

		//Caso 1.
		if (infoTitoloPPE != null && infoTitoloPPE.isVersamentiAggiuntiviMulipli() && infoTitoloPPE.isTitoloInMantengo()
				&& (Util.isCliente0() || !codiceTitolo.contains(PPEVariablesI.VALORE_SEPARATORE_CODICE_TITOLO_COMPOSTO.getValue()))
				&& !codiceTitolo.endsWith(PPEVariablesI.VALORE_MARCATURA.getValue())) {
			// Every title flagged in mantengo needs an entry in the map. Unboxing a missing value
			// throws NullPointerException.
			double capitaleInMantengoTitoloInMantengo = componenteMantengoTitoliMap.get(codiceTitolo);
			// Except for clients 0 and 6, the capital is rounded to whole units before the
			// mantengo part is subtracted.
			capitaleTitoloPostPicking = !Util.isCliente0() && !Util.isCliente6() ? Math.round(capitaleTitoloPostPicking) : capitaleTitoloPostPicking;
			double capitaleLottoMinimoSuccessivo = Math.max((capitaleTitoloPostPicking - capitaleInMantengoTitoloInMantengo), 0);
			// The zero check on versamenti keeps double % 0 from returning NaN.
			if (capitaleLottoMinimoSuccessivo != 0 && capitaleVersamentiAggiuntivi != 0) {
				// Example: capital 10,250, mantengo 3,000, versamenti 1,000 give 7,250 % 1,000 =
				// 250.
				valoreRestoSingoloTitoloConVersamentiAggiuntiviDifferenziati = capitaleLottoMinimoSuccessivo % capitaleVersamentiAggiuntivi;
			}
			//Caso 2
		} else if (infoTitoloPPE != null && infoTitoloPPE.isVersamentiAggiuntiviMulipli()
				&& (Util.isCliente0() || !codiceTitolo.contains(PPEVariablesI.VALORE_SEPARATORE_CODICE_TITOLO_COMPOSTO.getValue()))
				&& !codiceTitolo.endsWith(PPEVariablesI.VALORE_MARCATURA.getValue())) {
			// Here the initial minimum lot is subtracted instead of the mantengo part. Example:
			// 10,250 - 5,000 = 5,250; 5,250 % 1,000 = 250.
			double capitaleLottoMinimoSuccessivo = Math.max((capitaleTitoloPostPicking - capitaleLottoMinimoIniziale), 0);
			if (capitaleLottoMinimoSuccessivo != 0 && capitaleVersamentiAggiuntivi != 0) {
				valoreRestoSingoloTitoloConVersamentiAggiuntiviDifferenziati = capitaleLottoMinimoSuccessivo % capitaleVersamentiAggiuntivi;
			}

			//Caso 3
		} else if (infoTitoloPPE != null && infoTitoloPPE.isVersamentoAggiuntivoUnico() && capitaleVersamentiAggiuntivi > 0
				&& (Util.isCliente0() || !codiceTitolo.contains(PPEVariablesI.VALORE_SEPARATORE_CODICE_TITOLO_COMPOSTO.getValue()))
				&& !codiceTitolo.endsWith(PPEVariablesI.VALORE_MARCATURA.getValue())) {
			double capitaleLottoMinimoSuccessivo;

			if (infoTitoloPPE.isTitoloInMantengo()) {
				double capitaleInMantengoTitoloInMantengo = componenteMantengoTitoliMap.get(codiceTitolo);
				capitaleTitoloPostPicking = !Util.isCliente0() && !Util.isCliente6() ? Math.round(capitaleTitoloPostPicking) : capitaleTitoloPostPicking;
				capitaleLottoMinimoSuccessivo = Math.max((capitaleTitoloPostPicking - capitaleInMantengoTitoloInMantengo), 0);
			} else
				capitaleLottoMinimoSuccessivo = Math.max((capitaleTitoloPostPicking - capitaleLottoMinimoIniziale), 0);

			// A single additional payment that fits leaves no resto. Otherwise the whole excess is
			// resto. Example: versamento 2,000 and excess 1,500 give resto 1,500.
			if (capitaleVersamentiAggiuntivi <= capitaleLottoMinimoSuccessivo) {
				valoreRestoSingoloTitoloConVersamentiAggiuntiviDifferenziati = 0;
			} else {
				valoreRestoSingoloTitoloConVersamentiAggiuntiviDifferenziati = capitaleLottoMinimoSuccessivo;
			}
			//Caso 4
		} else if (infoTitoloPPE != null && infoTitoloPPE.isVersamentoAggiuntivoUnico2() && capitaleVersamentiAggiuntivi > 0
				&& (Util.isCliente0() || !codiceTitolo.contains(PPEVariablesI.VALORE_SEPARATORE_CODICE_TITOLO_COMPOSTO.getValue()))
				&& !codiceTitolo.endsWith(PPEVariablesI.VALORE_MARCATURA.getValue())) {
			if (infoTitoloPPE.isTitoloInMantengo()) {
				double capitaleInMantengoTitoloInMantengo = componenteMantengoTitoliMap.get(codiceTitolo);
				capitaleTitoloPostPicking = !Util.isCliente0() && !Util.isCliente6() ? Math.round(capitaleTitoloPostPicking) : capitaleTitoloPostPicking;
				double capitaleLottoMinimoSuccessivo = Math.max((capitaleTitoloPostPicking - capitaleInMantengoTitoloInMantengo), 0);

				if (capitaleVersamentiAggiuntivi <= capitaleLottoMinimoSuccessivo) {
					valoreRestoSingoloTitoloConVersamentiAggiuntiviDifferenziati = 0;
				} else {
					valoreRestoSingoloTitoloConVersamentiAggiuntiviDifferenziati = capitaleLottoMinimoSuccessivo;
				}

			} else {
				// With versamento unico 2, a title not in mantengo never carries a resto.
				valoreRestoSingoloTitoloConVersamentiAggiuntiviDifferenziati = 0;
			}
			//Caso 5
		} else if (infoTitoloPPE != null && (infoTitoloPPE.isVersamentoAggiuntivoUnico() || infoTitoloPPE.isVersamentoAggiuntivoUnico2())
				&& capitaleVersamentiAggiuntivi <= 0
				&& (Util.isCliente0() || !codiceTitolo.contains(PPEVariablesI.VALORE_SEPARATORE_CODICE_TITOLO_COMPOSTO.getValue()))
				&& !codiceTitolo.endsWith(PPEVariablesI.VALORE_MARCATURA.getValue())) {
			valoreRestoSingoloTitoloConVersamentiAggiuntiviDifferenziati = 0;
		}
		
		if(infoTitoloPPE!=null)
			infoTitoloPPE.setRestoPerLottiMinimiPerc(valoreRestoSingoloTitoloConVersamentiAggiuntiviDifferenziati / importoInvestibile);
		return valoreRestoSingoloTitoloConVersamentiAggiuntiviDifferenziati;
	}


	/**
	 * Controvalore totale del portafoglio
	 * @param ptf
	 * @return somma dei controvalori dei saldi
	 */
	public static double calcolaCtvTotalePortafoglio(PtfIsr ptf) {
		double ctvTotalePortafoglio = 0;
		if (ptf != null) {
			// A null portfolio gives 0. Negative ctv values lower the total.
			for (Iterator saldiIterator = ptf.getSaldi().iterator(); saldiIterator.hasNext();) {
				SaldoSuitability saldo = (SaldoSuitability) saldiIterator.next();
				ctvTotalePortafoglio += saldo.getCtv();
			}
		}
		return ctvTotalePortafoglio;
	}

	/**
	 * Controvalore soglia per il cash non allocato
	 * @param richiesta51
	 * @return massimo tra soglia minima e soglia percentuale sull'importo investibile
	 */
	public static double calcolaCtvSoglia(Richiesta51 richiesta51) {
		// The larger of a fixed floor and a percentage of the original importo investibile.
		return Math.max(PPEVariablesI.SOGLIA_IMPORTO_MINIMO_CASH_NON_ALLOCATO.doubleValue(), PPEVariablesI.SOGLIA_PERCENTUALE_CASH_NON_ALLOCATO
				.doubleValue() * richiesta51.getImportoInvestibileOriginale());
	}
}
