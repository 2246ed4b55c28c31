package eltavan.riskEngine.ppe.supplier;
import it.eltavan.paaengine.logic.Util;
import it.eltavan.paaengine.pickingEngine.model.Risposta;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.InfoTitoloPPE;
import eltavan.riskEngine.ppe.model.ItemVincolo;
import eltavan.riskEngine.ppe.model.Richiesta43;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.model.Vincolo;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.var.dataObject.Saldo;

public class GestorePPEUtils
{
	/**
	 * Calcola Cash Non Allocato
	 * 
	 * @param richiesta51
	 * @param listaTitoliPPE
	 * @param saldoTitoloCashNonAllocato
	 * @return
	 */
	public static double calcolaCashNonAllocato( Richiesta51 richiesta51, List<TitoloPPE> listaTitoliPPE, SaldoSuitability saldoTitoloCashNonAllocato )
	{
		double cashNonAllocato = 0;
		double ctvSoglia = calcolaCtvSoglia( richiesta51 );
		double restoTotale = calcolaRestoTotale( richiesta51, listaTitoliPPE, saldoTitoloCashNonAllocato );
		double restoTotaleArrotondato = Math.round( restoTotale );
		Strategia strategia = richiesta51.getStrategiaEffettiva();

		// At or below the threshold, or with no cash title balance, the whole unrounded rest stays
		// unallocated. Past this point the rounded rest is used.
		if( restoTotale <= ctvSoglia || saldoTitoloCashNonAllocato == null )
			cashNonAllocato = restoTotale;
		else
		{
			// If there is no strategy, no usable code, or a non-positive rest, the result stays 0.
			if( restoTotale > 0 && strategia != null )
			{
				String codiceTitoloCashNonAllocato = strategia.getTitoloCashNonAllocato();

				// The string "0.0" counts as no cash title configured.
				if( codiceTitoloCashNonAllocato != null && !codiceTitoloCashNonAllocato.equalsIgnoreCase( "0.0" ) && codiceTitoloCashNonAllocato.trim().length() != 0 )
				{
					double capitaleVersamentiAggiuntivi;
					double capitaleLottoMinimoIniziale;
					Risposta r = (Risposta) richiesta51.getParametriPPE().getRisposta();
					// Commercial lot sizes apply only to this client with lot type 1. Everywhere
					// else, and always in determinaSaldoPerTitoloCashNonAllocato, the standard
					// sizes are used.
					if( Util.isCliente3() && r != null && r.getTipoLotti() == 1 )
					{
						capitaleVersamentiAggiuntivi = GestoreTitoli.getInstance().getVersamentiAggiuntiviCommerciali( codiceTitoloCashNonAllocato );
						capitaleLottoMinimoIniziale = GestoreTitoli.getInstance().getLottoMinimoCommerciale( codiceTitoloCashNonAllocato );
					}
					else
					{
						capitaleVersamentiAggiuntivi = GestoreTitoli.getInstance().getVersamentiAggiuntivi( codiceTitoloCashNonAllocato );
						capitaleLottoMinimoIniziale = GestoreTitoli.getInstance().getLottoMinimo( codiceTitoloCashNonAllocato );
					}

					// When the rounded rest is below the minimum lot, none of it can be invested,
					// so all of it is returned.
					if( restoTotaleArrotondato - capitaleLottoMinimoIniziale >= 0 )
					{
						// Example: rest 1234.4 rounds to 1234; with minimum lot 500 and step 100,
						// (1234 - 500) % 100 = 34 stays as cash. The step is used as read, with no
						// default for zero.
						double restoDivisione = (restoTotaleArrotondato - capitaleLottoMinimoIniziale) % capitaleVersamentiAggiuntivi;
						cashNonAllocato = restoDivisione;
					}
					else
						cashNonAllocato = restoTotaleArrotondato;
				}
			}
		}

		return cashNonAllocato;
	}

	/**
	 * Aggiorna saldo per titolo Cash Non Allocato ptf PICKING
	 * 
	 * @param ptfPicking
	 * @param saldoTitoloCashNonAllocato
	 */
	public static boolean aggiornaSaldoPtfPickingTitoloCashNonAllocato( PtfIsr ptfPicking, SaldoSuitability saldoTitoloCashNonAllocato )
	{
		boolean titoloTrovato = false;
		if( ptfPicking != null && saldoTitoloCashNonAllocato != null )
		{
			// There is no break, so every balance with a matching catalogue code gets the amount
			// added. The result is true if at least one matched.
			for( Iterator<?> iter = ptfPicking.getSaldi().iterator(); iter.hasNext(); )
			{
				SaldoSuitability saldo = (SaldoSuitability) iter.next();
				if( saldo.getCodiceCatalogo() != null && saldo.getCodiceCatalogo().trim().length() != 0 && saldo.getCodiceCatalogo().equalsIgnoreCase( saldoTitoloCashNonAllocato.getCodiceCatalogo() ) )
				{
					double ctvCorrente = saldo.getCtv();
					saldo.setCtv( ctvCorrente + saldoTitoloCashNonAllocato.getCtv() );

					titoloTrovato = true;
				}
			}
		}

		return titoloTrovato;
	}

	/**
	 * Only the first matching balance is updated. Its new total is also pushed to the first
	 * matching PPE title, so listaTitoliPPE must not be null once a match is found.
	 */
	public static boolean aggiornaSaldoPtfPickingFullTitoloCashNonAllocato( PtfIsr ptfPickingOrig, PtfIsr ptfPicking, SaldoSuitability saldoTitoloCashNonAllocato, List<TitoloPPE> listaTitoliPPE )
	{
		boolean titoloTrovato = false;
		if( ptfPicking != null && saldoTitoloCashNonAllocato != null )
		{
			double newCtv;
			for( Iterator<?> iter = ptfPicking.getSaldi().iterator(); iter.hasNext(); )
			{
				SaldoSuitability saldo = (SaldoSuitability) iter.next();
				if( saldo.getCodiceCatalogo() != null && saldo.getCodiceCatalogo().trim().length() != 0 && saldo.getCodiceCatalogo().equalsIgnoreCase( saldoTitoloCashNonAllocato.getCodiceCatalogo() ) )
				{
					double ctvCorrente = saldo.getCtv();
					newCtv = ctvCorrente + saldoTitoloCashNonAllocato.getCtv();
					saldo.setCtv( newCtv );

					titoloTrovato = true;

					for( Iterator<TitoloPPE> iterator = listaTitoliPPE.iterator(); iterator.hasNext(); )
					{
						TitoloPPE titoloPPE = iterator.next();
						String codice = titoloPPE.getCodice();
						// Clients 0 and 6 match titles on the full code, all others on the
						// catalogue code.
						String codCNA = !Util.isCliente0() && !Util.isCliente6() ? saldoTitoloCashNonAllocato.getCodiceCatalogo() : saldoTitoloCashNonAllocato.getCodiceCompleto();
						// For client 0 the title is updated only if it has a positive value in the
						// original picking portfolio.
						boolean toCheck = !Util.isCliente0() || GestoreTitoli.getInstance().getCtvInPtfCodiceCatalogoCompleto( ptfPickingOrig, saldo.getCodice(), saldo.getSecondoCodice(), saldo.getCodiceCompleto() ) > 0.0;
						if( codice.equalsIgnoreCase( codCNA ) && toCheck )
						{
							titoloPPE.setNuovoCtvTitoloPerRispettoLottiMinimi( newCtv );
							break;
						}

					}

					break;

				}

			}
		}

		return titoloTrovato;
	}

	/**
	 * Aggiorna saldo per titolo Cash Non Allocato ptf Delta e ptf Originale
	 * 
	 * @param ptf
	 * delta o originale
	 * @param saldoTitoloCashNonAllocato
	 */
	public static void aggiornaSaldoPtfDeltaPtfOrigTitoloCashNonAllocato( PtfIsr ptf, SaldoSuitability saldoTitoloCashNonAllocato )
	{
		if( ptf != null && saldoTitoloCashNonAllocato != null )
		{
			for( Iterator<?> iter = ptf.getSaldi().iterator(); iter.hasNext(); )
			{
				SaldoSuitability saldo = (SaldoSuitability) iter.next();
				if( saldo.getCodiceCatalogo() != null && saldo.getCodiceCatalogo().trim().length() != 0 && saldo.getCodiceCatalogo().equalsIgnoreCase( saldoTitoloCashNonAllocato.getCodiceCatalogo() ) )
				{
					// Replaces the value instead of adding to it, and only on the first match.
					saldo.setCtv( saldoTitoloCashNonAllocato.getCtv() );
					break;
				}
			}
		}
	}

	/**
	 * 
	 * @param richiesta51
	 * @return
	 */
	public static Messaggio valorizzaRichiesta43( Richiesta51 richiesta51 )
	{
		Messaggio messaggio = new Messaggio();
		Richiesta43 richiesta43 = new Richiesta43();
		richiesta43.setParametriMifid( richiesta51.getParametriMifid() );

		// Recupero il tipo MFID (gestito/advisory/altri servizi) --------------------------------------------
		richiesta43.setFlagBisogni( "1R" );
		String servizio = richiesta51.getParametriMifid().getServizio();
		// Private and corporate services get flag "1P"; everything else, including a null service,
		// keeps "1R".
		if( servizio != null && (servizio.equalsIgnoreCase( PPEVariablesI.VALORE_MS_PRIVATE.getValue() ) || servizio.equalsIgnoreCase( PPEVariablesI.VALORE_MS_CORPORATE.getValue() )) )
			richiesta43.setFlagBisogni( "1P" );

		// Valorizzo i ptf --------------------------------------------
		PtfIsr ptfNew = richiesta51.getPtfPicking(); // NUOVO
		// Order matters: the old portfolio is built from the new one's positions, and the delta
		// and unchanged portfolios need both.
		PtfIsr ptfOld = determinaPtfOriginale( richiesta51, ptfNew ); // VECCHIO
		PtfIsr ptfDelta = determinaPtfDelta( ptfNew, ptfOld ); // DELTA
		PtfIsr ptfMantengo = valorizzaPtfMantengo( ptfOld, ptfNew ); // PTF NON CAMBIATO, E' IL COMPLEMENTARE DEL DELTA

		// Setto i ptf nella richiesta 43 --------------------------------------------
		richiesta43.setPortafoglio1( ptfOld ); // VECCHIO ptf
		richiesta43.setPortafoglio2( ptfDelta ); // ptf delta
		richiesta43.setPortafoglio3( ptfNew ); // NUOVO ptf

		richiesta43.setPortafoglio4( ptfMantengo ); // INALTERATI

		richiesta43.setPtfTarget( richiesta51.getPtfTargetAC() );
		richiesta43.setPtfTargetBisogni( richiesta51.getPtfTargetBisogniDeterminato() );

		messaggio.setRichiesta( richiesta43 );

		return messaggio;
	}

	/**
	 * @param richiesta51
	 * @param ptfPicking
	 * @return
	 */
	private static PtfIsr determinaPtfOriginale( Richiesta51 richiesta51, PtfIsr ptfPicking )
	{
		// Holds one balance per picking balance, in the same order and with the same full code, so
		// old and new line up position by position. Titles absent from the current portfolio get
		// value 0.
		PtfIsr ptfOriginale = new PtfIsr();

		List<Saldo> saldiPicking = ptfPicking.getSaldi();
		if( saldiPicking != null )
		{
			for( Saldo saldo : saldiPicking )
			{
				SaldoSuitability saldoSuitability = (SaldoSuitability) saldo;

				String codice = saldoSuitability.getCodiceCompleto(); // The codice completo can be null!
				double ctvOrig = 0.0;
				Integer illiquido = null;

				if( richiesta51.getPtfInEssere() != null )
				{
					// A null full code never matches, so such a position keeps value 0 and null
					// illiquidity.
					SaldoSuitability saldoO = getSaldo( saldoSuitability.getCodiceCompleto(), richiesta51.getPtfInEssere().getSaldi() );

					if( saldoO != null )
					{
						ctvOrig = saldoO.getCtv();
						illiquido = saldoO.getIlliquido();
					}
				}
					
				SaldoSuitability saldoOrig = new SaldoSuitability( codice, ctvOrig, 0.0, Integer.valueOf(0), illiquido, null );
				ptfOriginale.add( saldoOrig );
			}
		}

		return ptfOriginale;
	}
	
	/**
	 * Questo metodo presuppone che il codice completo sia univoco. Se codice completo non passato restituisce null
	 * @param codiceCompleto
	 * @param listaSaldi
	 * @return
	 */
	private static SaldoSuitability getSaldo(String codiceCompleto, List<Saldo> listaSaldi)
	{
		if(codiceCompleto != null && listaSaldi != null)
		{
			for(Saldo saldoIter : listaSaldi)
			{
				SaldoSuitability saldoSuitabilityIter = (SaldoSuitability) saldoIter;
				// Case-insensitive; the first match wins.
				if(codiceCompleto.equalsIgnoreCase( saldoSuitabilityIter.getCodiceCompleto() ))
					return saldoSuitabilityIter;
			}
		}
		
		return null;
	}

	/**
	 * Determina Saldo per titolo Cash Non Allocato 
	 * @param richiesta51
	 * @param listaTitoliPPE
	 * @param cashNonAllocato
	 * @return
	 */
	public static SaldoSuitability determinaSaldoPerTitoloCashNonAllocato( Richiesta51 richiesta51, List<TitoloPPE> listaTitoliPPE, double cashNonAllocato )
	{
		Strategia strategia = richiesta51.getStrategiaEffettiva();
		double ctvSoglia = calcolaCtvSoglia( richiesta51 );
		// NaN means no amount was supplied, so the rest is computed here without a cash title
		// balance.
		double restoTotale = Double.isNaN( cashNonAllocato ) ? calcolaRestoTotale( richiesta51, listaTitoliPPE, null ) : cashNonAllocato; //Se NaN allora calcolo
		double restoTotaleArrotondato = Math.round( restoTotale );

		if( restoTotale <= ctvSoglia )
			return null;
		else
		{
			if( restoTotale > 0 && strategia != null )
			{
				String codiceTitoloCashNonAllocato = strategia.getTitoloCashNonAllocato();

				if( codiceTitoloCashNonAllocato != null && codiceTitoloCashNonAllocato.trim().length() != 0 )
				{
					double capitaleLottoMinimoIniziale = GestoreTitoli.getInstance().getLottoMinimo( codiceTitoloCashNonAllocato );
					double capitaleVersamentiAggiuntivi = GestoreTitoli.getInstance().getVersamentiAggiuntivi( codiceTitoloCashNonAllocato );

					// Se i valori dei versamenti aggiuntivi e/o di lotto minimo per il titolo "cash non allocato" è nullo, allora valorizzalo con un default
					if( capitaleLottoMinimoIniziale == 0 )
						capitaleLottoMinimoIniziale = PPEVariablesI.VALORE_DEFAULT_LOTTOMINIMO_PER_TITOLO_CASH_NON_ALLOCATO.doubleValue();
					if( capitaleVersamentiAggiuntivi == 0 )
						capitaleVersamentiAggiuntivi = PPEVariablesI.VALORE_DEFAULT_VERSAMENTIAGGIUNTIVI_PER_TITOLO_CASH_NON_ALLOCATO.doubleValue();

					// Returns null when the rounded rest cannot cover the minimum lot.
					if( restoTotaleArrotondato - capitaleLottoMinimoIniziale >= 0 )
					{
						double restoDivisione = (restoTotaleArrotondato - capitaleLottoMinimoIniziale) % capitaleVersamentiAggiuntivi;
						// With the same numbers: (734 - 34) / 100 = 7 extra steps, so the cash
						// title gets 500 + 7 * 100 = 1200, and 1200 + 34 gives back the rounded
						// rest 1234.
						double numeroVersamentiAggiuntivi = (restoTotaleArrotondato - capitaleLottoMinimoIniziale - restoDivisione) / capitaleVersamentiAggiuntivi;
						double ctvTitoloCashNonAllocato = capitaleLottoMinimoIniziale + (numeroVersamentiAggiuntivi * capitaleVersamentiAggiuntivi);

						double vr = GestorePPEUtils.getValoreRichiesta( codiceTitoloCashNonAllocato, ctvTitoloCashNonAllocato, 0.0 );
						SaldoSuitability saldo = new SaldoSuitability( codiceTitoloCashNonAllocato, ctvTitoloCashNonAllocato, 0.0, Double.valueOf( vr ), null, null );
						return saldo;
					}
				}
			}
		}

		return null;
	}

	/**
	 * @param richiesta51
	 */
	public static void cloneListaVincoliInRichiesta( Richiesta51 richiesta51 )
	{
		List<Vincolo> listaVincoliInRichiesta = richiesta51.getVincoli();
		if( listaVincoliInRichiesta != null && !listaVincoliInRichiesta.isEmpty() )
		{
			ListIterator<Vincolo> listaVincoliInRichiestaIterator = listaVincoliInRichiesta.listIterator();
			while( listaVincoliInRichiestaIterator.hasNext() )
			{
				Vincolo vincolo = listaVincoliInRichiestaIterator.next();
				Vincolo newVincolo = vincolo.cloneMe();
				// Appends to the stored list without clearing it, so calling this twice duplicates
				// the copies.
				richiesta51.getListaVincoliInRichiestaOriginale().add( newVincolo );
			}
		}
	}

	/**
	 * Nel caso di rinnovo PO rimuove dai vincoli in richiesta quelli con un solo item (senza attributo o con attributo "ISIN")
	 * riferiti a titoli in scadenza, dopo aver salvato una copia dei vincoli originali.
	 * @param richiesta51
	 */
	public static void gestisciVincoliInRichiestaPerTitoliInScadenzaRinnovoPO( Richiesta51 richiesta51 )
	{
		List<Vincolo> listaVincoliInRichiesta = richiesta51.getVincoli();
		if( listaVincoliInRichiesta != null && !listaVincoliInRichiesta.isEmpty() && richiesta51.isRichiestaRinnovoPO() )
		{
			// Copia dei vincoli originali
			cloneListaVincoliInRichiesta( richiesta51 );
			
			// Iter per eliminare i vincoli sui titoli in scadenza
			ListIterator<Vincolo> listaVincoliInRichiestaIteratorPerRinnovoPO = listaVincoliInRichiesta.listIterator();
			while( listaVincoliInRichiestaIteratorPerRinnovoPO.hasNext() )
			{
				Vincolo vincolo = listaVincoliInRichiestaIteratorPerRinnovoPO.next();
				// Only single-item constraints are candidates; multi-item ones are always kept.
				if( vincolo != null && vincolo.getItems() != null && vincolo.getItems().size() == 1 )
				{
					ItemVincolo itemVincolo = (ItemVincolo) vincolo.getItems().get( 0 ); // unico item del vincolo
					if( itemVincolo != null )
					{
						String attributo = itemVincolo.getAttributo();
						String valore = itemVincolo.getValore();

						// Tipicamente qui verificheremo con il vincolo con attributo "ISIN"
						if( attributo == null || "ISIN".equals( attributo ) || attributo.trim().length() == 0 )
						{
							InfoTitoloPPE infoTitoloPPE = (InfoTitoloPPE) richiesta51.getInfoTitoliMap().get( valore );
							if( infoTitoloPPE != null && infoTitoloPPE.isTitoloInScadenza() )
							{
								// Removing through the iterator keeps the traversal valid while
								// the list shrinks.
								listaVincoliInRichiestaIteratorPerRinnovoPO.remove();
								richiesta51.setRimossiVincoliInRichiestaSuTitoliInScadenza( true );
							}
						}
					}
				}
			}
		}
	}
}
