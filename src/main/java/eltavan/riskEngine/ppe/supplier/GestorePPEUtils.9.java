package eltavan.riskEngine.ppe.supplier;

import it.eltavan.paaengine.logic.Util;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.model.impl.ParametriProdottoKey;
import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.utility.engines.EngineUtils;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.InfoTitoloPPE;
import eltavan.riskEngine.ppe.model.ItemVincolo;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.model.Vincolo;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;

public class GestorePPEUtils
{
	/**
	 * Calcola la componente di mantengo del CTV da vincoli nella richiesta per singolo Titolo
	 */
	public static double calcolaCtvComponenteMantengoDaVincoliInRichiestaPerSingoloTitolo(final Richiesta51 richiesta51, final String codiceTitolo)
	{
		double ctvComponenteMantengoDaVincoliInRichiestaPerSingoloTitolo = 0;
		
		// A null or blank code returns 0 without reading the constraints.
		if ( codiceTitolo!=null && codiceTitolo.trim().length()!=0 ) 
		{
			final List<Vincolo> listaVincoliInRichiesta = richiesta51.getVincoli();
			
			if ( ( listaVincoliInRichiesta!=null ) && !listaVincoliInRichiesta.isEmpty() ) 
			{
				
				final ListIterator<Vincolo> listaVincoliInRichiestaIterator = listaVincoliInRichiesta.listIterator();
				
				while ( listaVincoliInRichiestaIterator.hasNext() ) 
				{					
					final Vincolo vincolo = listaVincoliInRichiestaIterator.next();
					
					// Verifico se è un vincolo definito all'interno della richiesta per singolo ISIN
					if( GestoreVincoli.getInstance().isVincoloMantengoPerSingoloIsinInRichiesta(richiesta51, vincolo) )
					{
						// Only the first item is read; a per-ISIN keep constraint is expected to
						// carry the code there.
						final ItemVincolo itemVincolo = (ItemVincolo) vincolo.getItems().get(0);
					    
						final String codice = itemVincolo.getValore();
						
						final SaldoSuitability s = new SaldoSuitability(); 
						s.setCodice(codice);
						
						final String codiceCompleto = s.getCodiceCompleto();
						
						// Il codice con cui confrontare il titolo dipende dal cliente
						final String codTit = ( ( Util.isCliente0() ) ? codiceCompleto : codice );
						
						// The first matching constraint decides the result; later constraints on
						// the same code are ignored.
						if ( codiceTitolo.equalsIgnoreCase(codTit) )
						{
							final double importoInvestibile = richiesta51.getImportoInvestibileOriginale();
							
							double ctvComponenteMantengo = 0d;		
							// A unit of EURO means the minimum is an amount. Any other unit treats
							// it as a fraction of the original investable amount, so 0.1 on 200000
							// gives 20000.
							if ( vincolo.getUnita().equalsIgnoreCase("EURO") )
								ctvComponenteMantengo = vincolo.getMin();
							else
								ctvComponenteMantengo = ( vincolo.getMin() * importoInvestibile );
							
							final double ctvTitoloInPtfInEssere = GestoreTitoli.getInstance().getCtvInPtfInEssere(richiesta51, codice, codice, codiceCompleto);
							
							// The kept part cannot exceed what the portfolio already holds for
							// that code.
							ctvComponenteMantengoDaVincoliInRichiestaPerSingoloTitolo = Math.min(ctvComponenteMantengo, ctvTitoloInPtfInEssere);
							
							return ctvComponenteMantengoDaVincoliInRichiestaPerSingoloTitolo;
						}
					}
				}
			}
		}
		
		return ctvComponenteMantengoDaVincoliInRichiestaPerSingoloTitolo;
	}

	/**
	 * Calcola la componente di mantengo del CTV da vincoli nella richiesta
	 * 
	 * Vincolo su Titolo Multiplo <--> Sommatoria dei vincoli sui Titoli
	 * 
	 */
	public static double calcolaCtvComponenteMantengoDaVincoliInRichiesta(final Richiesta51 richiesta51)
	{		
		double ctvComponenteMantengoDaVincoliInRichiesta = 0;
		
		final List<Vincolo> listaVincoliInRichiesta = richiesta51.getVincoli();
		
		if ( ( listaVincoliInRichiesta!=null ) && !listaVincoliInRichiesta.isEmpty() ) 
		{
			
			final ListIterator<Vincolo> listaVincoliInRichiestaIterator = listaVincoliInRichiesta.listIterator();
			
			while ( listaVincoliInRichiestaIterator.hasNext() ) 
			{				
				final Vincolo vincolo = listaVincoliInRichiestaIterator.next();
								
				// Se IGNORA_MAX_PER_MANTENGO_DA_VINCOLO_ESTERNO e min del vincolo a zero, ignoro il vincolo	
				if (
						!( (PPEVariablesI.IGNORA_MAX_PER_MANTENGO_DA_VINCOLO_ESTERNO).booleanValue() && (vincolo.getMin()==0) )
				   )
				{
					// Verifico se è un vincolo definito all'interno della richiesta per singolo ISIN
					if( GestoreVincoli.getInstance().isVincoloMantengoPerSingoloIsinInRichiesta(richiesta51, vincolo) )
					{
						final ItemVincolo itemVincolo = (ItemVincolo) vincolo.getItems().get(0);
					    
						final String codice = itemVincolo.getValore();
						
						final SaldoSuitability s = new SaldoSuitability(); 
						s.setCodice(codice);
						
						final String codiceCompleto = s.getCodiceCompleto();
						
						// With the flag off, the whole held ctv of the code is counted, whatever
						// the constraint minimum.
						if ( !(PPEVariablesI.CALCOLO_MANTENGO_VINCOLO_RICHIESTA).booleanValue() ) 
							ctvComponenteMantengoDaVincoliInRichiesta += GestoreTitoli.getInstance().getCtvInPtfInEssere(richiesta51, codice, codice, codiceCompleto);
						else
						{
							final double importoInvestibile = richiesta51.getImportoInvestibileOriginale();
							
							double ctvComponenteMantengo = 0d;		
							if ( vincolo.getUnita().equalsIgnoreCase("EURO") )
								ctvComponenteMantengo = vincolo.getMin();
							else
								ctvComponenteMantengo = ( vincolo.getMin() * importoInvestibile );
							
							final double ctvTitoloInPtfInEssere = GestoreTitoli.getInstance().getCtvInPtfInEssere(richiesta51, codice, codice, codiceCompleto);
	
							ctvComponenteMantengoDaVincoliInRichiesta += Math.min(ctvComponenteMantengo, ctvTitoloInPtfInEssere);
						}
					}
				}
			}
		}
		
		return ctvComponenteMantengoDaVincoliInRichiesta;
	}

	/**
	 * This sums, over relaxed per-ISIN keep constraints, how much of each minimum is not already
	 * covered by the current portfolio.
	 */
	public static double calcolaCtvComponenteMantengoRelaxedDaVincoliInRichiesta(final Richiesta51 richiesta51)
	{
		double ctvComponenteMantengoRelaxedDaVincoliInRichiesta = 0;
		
		final List<Vincolo> listaVincoliInRichiesta = richiesta51.getVincoli();
		
		if ( ( listaVincoliInRichiesta!=null ) && !listaVincoliInRichiesta.isEmpty() ) 
		{				
			final ListIterator<Vincolo> listaVincoliInRichiestaIterator = listaVincoliInRichiesta.listIterator();
			final double ii = richiesta51.getImportoInvestibileOriginale();
			
			while(listaVincoliInRichiestaIterator.hasNext()) 
			{				
				final Vincolo vincolo = listaVincoliInRichiestaIterator.next();
								
				if ( GestoreVincoli.getInstance().isVincoloMantengoRelaxedPerSingoloIsinInRichiesta(richiesta51, vincolo) )
				{
					final ItemVincolo itemVincolo = (ItemVincolo) vincolo.getItems().get(0);
				    final String codice = itemVincolo.getValore();
						
					final SaldoSuitability s = new SaldoSuitability(); 
					s.setCodice(codice);
					// For client 3 the holding lookup uses the catalogue code instead of the
					// complete code.
					final String codice2Check = ((Util.isCliente3()) ? s.getCodiceCatalogo() : s.getCodiceCompleto());
					
					final double ctv = GestoreTitoli.getInstance().getCtvInPtfInEssere(richiesta51, codice, codice, codice2Check);
					double ctvComponenteMantengoRelaxed = 0d;
					
					if ( vincolo.getUnita().equalsIgnoreCase("EURO") )
						ctvComponenteMantengoRelaxed = (Math.max((vincolo.getMin() - ctv), 0));
					else
						ctvComponenteMantengoRelaxed = (Math.max((vincolo.getMin() * ii - ctv), 0));
					
					// This records the shortfall per code in the request as a side effect. If two
					// constraints share a code, the later one overwrites the map entry, but both
					// are added to the total.
					richiesta51.getComponenteMantengoRelaxedTitoli().put(codice, new Double(ctvComponenteMantengoRelaxed));
					ctvComponenteMantengoRelaxedDaVincoliInRichiesta += ctvComponenteMantengoRelaxed;
				}
			}
		}
		
		return ctvComponenteMantengoRelaxedDaVincoliInRichiesta;
	}

	/**
	 * Calcola la componente di non mantengo del CTV da vincoli nella richiesta per singolo Titolo
	 */
	public static double calcolaCtvComponenteNonMantengoDaVincoliInRichiesta(final Richiesta51 richiesta51)
	{		double ctvComponenteNonMantengoDaVincoliInRichiesta = 0;
		
		final List<Vincolo> listaVincoliInRichiesta = richiesta51.getVincoli();
		
		final double importoInvestibile = richiesta51.getImportoInvestibileOriginale();
		
		if ( ( listaVincoliInRichiesta!=null ) && !listaVincoliInRichiesta.isEmpty() )
		{
			
			final ListIterator<Vincolo> listaVincoliInRichiestaIterator = listaVincoliInRichiesta.listIterator();
			
			while ( listaVincoliInRichiestaIterator.hasNext() ) 
			{
				final Vincolo vincolo = listaVincoliInRichiestaIterator.next();
								
				if ( GestoreVincoli.getInstance().isVincoloNonMantengoPerSingoloIsinInRichiesta(richiesta51, vincolo) )
				{
					if ( vincolo.getUnita().equalsIgnoreCase("EURO") )
						ctvComponenteNonMantengoDaVincoliInRichiesta += vincolo.getMin();
					else
						ctvComponenteNonMantengoDaVincoliInRichiesta += ( vincolo.getMin() * importoInvestibile );
				}
			}
		}
		
		return ctvComponenteNonMantengoDaVincoliInRichiesta;
	}

	public static double calcolaCtvDeltaPositiviDaPtfInRichiesta(final Richiesta51 richiesta51)
	{
		double ctvDeltaInRichiesta = 0;
		
		// Every balance in the delta portfolio is added with its own sign.
		for(Object saldoObject : richiesta51.getPtfInEssereDelta().getSaldi())
		{
			SaldoSuitability saldo = (SaldoSuitability) saldoObject;
			
			ctvDeltaInRichiesta += saldo.getCtv();
		}
		
		return ctvDeltaInRichiesta;
	}
	
	/**
	 * Verifica che nessun item del vincolo abbia attributo nullo, vuoto o pari a "ISIN" 
	 */
	public static boolean isVincoloNonPerIsinInRichiesta(final Richiesta51 richiesta51, final Vincolo vincolo)
	{
		boolean isVincoloNonPerIsinInRichiesta = true;
		
		// A null constraint, or one with null items, counts as not per ISIN.
		if ( vincolo != null )
		{
			final List<ItemVincolo> iv = vincolo.getItems();
			
			if ( iv != null )
			{
				final ListIterator<ItemVincolo> ivIterator = iv.listIterator();
				
				while ( ivIterator.hasNext() ) 
				{
					final ItemVincolo itemVincolo = ivIterator.next();
				    
					final String attributo = itemVincolo.getAttributo();
					
					// The null test comes first so that trim is never called on a null attribute.
					if( attributo == null || "ISIN".equals(attributo) || attributo.trim().length() == 0 )
						return false;
				}
			}
		}
		
		return isVincoloNonPerIsinInRichiesta;
	}
	
	/**
	 * Ritorna true se per il vincolo, qualifica per cui il vincolo non e` riferito a un ISIN presente in richiesta 
	 * e NON esiste un titolo che soddisfa i vincoli ma che NON soddisfa il lotto minimo iniziale, ossia se tutti i titoli che soddisfano i vincoli
	 * soddisfano anche il lotto minimo iniziale
	 */
	public static boolean isVincoloNonPerIsinInRichiestaConTuttiTitoliSoddisfacentiLottiMinimi(final Richiesta51 richiesta51, final Vincolo vincolo, final List<? extends TitoloType> listaTitoli)
	{
		final double importoInvestibilePerVerificaSoglie = richiesta51.getImportoInvestibileOriginale();
		final double ctvMantengoComplessivo = richiesta51.getCtvMantengo();
		
		boolean isVincoloNonPerIsinInRichiestaConTuttiTitoliSoddisfacentiLottiMinimi = true;
		
		if ( vincolo != null )
		{				
			final double minimo = vincolo.getMin();
			final double massimo = vincolo.getMax();
			
			// A constraint with both bounds at zero counts as satisfied by every title. The
			// companion check below returns false for the same case, so the pair never triggers
			// pruning for it.
			if ( minimo==0 && massimo==0 ) 
				return true;
			
			final List<ItemVincolo> iv = vincolo.getItems();
			
			if ( iv != null )
			{
				final ListIterator<ItemVincolo> ivIterator = iv.listIterator();
				
				while ( ivIterator.hasNext() ) 
				{
					final ItemVincolo itemVincolo = ivIterator.next();
				    
					final String attributo = itemVincolo.getAttributo();
					final String valore = itemVincolo.getValore();
					
					// An ISIN or blank attribute on any item ends the check with false, even after
					// earlier items were examined. Items with a blank value are skipped.
					if( attributo == null || "ISIN".equals(attributo) || attributo.trim().length() == 0 ) 
						return false;
					else
						if ( (attributo != null) && (attributo.trim().length() != 0) && !"ISIN".equals(attributo) 
								&& (valore != null) && (valore.trim().length() != 0) )
						{
							final ListIterator<? extends TitoloType> listaTitoliIterator = listaTitoli.listIterator();
							
							while ( listaTitoliIterator.hasNext() ) 
							{
								// Every element of the list is cast to TitoloPPE, so any other
								// TitoloType subtype throws ClassCastException.
								final TitoloPPE titoloPPE = (TitoloPPE) listaTitoliIterator.next();
								
								final String codiceTitolo = titoloPPE.getCodice();
								
								// For clients 0 and 6, product parameters are looked up by
								// catalogue code. Otherwise the title code is used as is.
								final String codiceCatalogo = Util.isCliente0() || Util.isCliente6() ? GestoreTitoli.getInstance().getCodiceCatalogo(codiceTitolo) : codiceTitolo;							
								
								final ParametriProdottoKey ppk = new ParametriProdottoKey();
								ppk.setCodiceIsin(codiceCatalogo);
								
								final ParametriProdotto pp = GestoreProdottiPPE.getInstance().getParametriProdotto(ppk);
								
								if ( (pp!=null) && pp.isSelectable(attributo, valore) )
								{
									// The free component is the original investable amount minus
									// the total kept ctv, compared with a 1e-08 tolerance.
									if ( !EngineUtils.isLessOrEqual(pp.getLottoMinimoIniziale(), (importoInvestibilePerVerificaSoglie - ctvMantengoComplessivo), 1e-08) )
										return false;	// il lotto minimo iniziale e` piu` grande della componente libera: esiste un titolo
														// che soddisfa il vincolo ma che NON soddisfa il lotto minimo iniziale
								}
							}
						}
				}
			}
		}
		
		return isVincoloNonPerIsinInRichiestaConTuttiTitoliSoddisfacentiLottiMinimi;
	}

	/**
	 * Ritorna true se per il vincolo, qualifica per cui il vincolo non e` riferito a un ISIN presente in richiesta 
	 * e nessun titolo che soddisfa i vincoli soddisfa anche il lotto minimo iniziale
	 */
	public static boolean isVincoloNonPerIsinInRichiestaSenzaTitoliSoddisfacentiLottiMinimi(final Richiesta51 richiesta51, final Vincolo vincolo, final List<? extends TitoloType> listaTitoli)
	{
		final double importoInvestibilePerVerificaSoglie = richiesta51.getImportoInvestibileOriginale();
		final double ctvMantengoComplessivo = richiesta51.getCtvMantengo();
		
		boolean isVincoloNonPerIsinInRichiestaSenzaTitoliSoddisfacentiLottiMinimi = true;
		
		if ( vincolo!=null )
		{
			final List<ItemVincolo> iv = vincolo.getItems();				
			final double minimo = vincolo.getMin();
			final double massimo = vincolo.getMax();
			
			// Both bounds at zero means this constraint never reports that no title fits.
			if ( (minimo==0) && (massimo==0) )
				return false;
			
			if ( iv != null )
			{
				final ListIterator<ItemVincolo> ivIterator = iv.listIterator();
				
				while ( ivIterator.hasNext() )
				{
					final ItemVincolo itemVincolo = ivIterator.next();
				    
					final String attributo = itemVincolo.getAttributo();
					final String valore = itemVincolo.getValore();
					
					if( attributo == null || "ISIN".equals(attributo) || attributo.trim().length() == 0 ) 
						return false;
					else
						if ( (attributo != null) && (attributo.trim().length() != 0) && !"ISIN".equals(attributo) 
								&& (valore != null) && (valore.trim().length() != 0) )
						{
							final ListIterator<? extends TitoloType> listaTitoliIterator = listaTitoli.listIterator();
							
							while ( listaTitoliIterator.hasNext() ) 
							{
								final TitoloPPE titoloPPE = (TitoloPPE) listaTitoliIterator.next();
								
								final String codiceTitolo = titoloPPE.getCodice();
								
								final String codiceCatalogo = Util.isCliente0() || Util.isCliente6() ? GestoreTitoli.getInstance().getCodiceCatalogo(codiceTitolo) : codiceTitolo;							
								
								final ParametriProdottoKey ppk = new ParametriProdottoKey();
								ppk.setCodiceIsin(codiceCatalogo);
								
								final ParametriProdotto pp = GestoreProdottiPPE.getInstance().getParametriProdotto(ppk);
								
								if ( (pp!=null) && pp.isSelectable(attributo, valore) )
								{
									if ( EngineUtils.isLessOrEqual(pp.getLottoMinimoIniziale(), importoInvestibilePerVerificaSoglie - ctvMantengoComplessivo, 1e-08) )
										return false;
								}
							}
						}
				}
			}
		}
		
		return isVincoloNonPerIsinInRichiestaSenzaTitoliSoddisfacentiLottiMinimi;
	}

	/**
	 * Rimuove i titoli con lotto minimo iniziale maggiore della componente libera Ctv
	 */
	public static boolean eliminaTitoliLottoMinimoInizialeMaggioreComponenteLibera(final Richiesta51 richiesta51, final List<? extends TitoloType> listaTitoli)
	{
		final List<Vincolo> listaVincoliInRichiesta = richiesta51.getVincoli();
		
		final Map<String, InfoTitoloPPE> infoTitoliMap = richiesta51.getInfoTitoliMap();
		
		if ( ( listaVincoliInRichiesta!=null ) && !listaVincoliInRichiesta.isEmpty() )
		{			
			final ListIterator<Vincolo> listaVincoliInRichiestaIterator = listaVincoliInRichiesta.listIterator();
			
			while ( listaVincoliInRichiestaIterator.hasNext() ) 
			{				
				final Vincolo vincolo = listaVincoliInRichiestaIterator.next();
								
				if ( isVincoloNonPerIsinInRichiesta(richiesta51, vincolo) )
				{					
					// The order matters. If no eligible title meets the initial lot, the whole
					// request fails with false. Only otherwise does the loop go on to prune the
					// titles that do not meet it.
					if ( isVincoloNonPerIsinInRichiestaSenzaTitoliSoddisfacentiLottiMinimi(richiesta51, vincolo, listaTitoli) )
					{
						// nessun titolo che soddisfa il vincolo rispetta il lotto minimo iniziale
						return false;
					}
					else
					{
						// Pruning runs only when at least one title that satisfies the constraint
						// does not meet the initial lot.
						if ( !isVincoloNonPerIsinInRichiestaConTuttiTitoliSoddisfacentiLottiMinimi(richiesta51, vincolo, listaTitoli) )
						{							
							final ListIterator<? extends TitoloType> listaTitoliIterator = listaTitoli.listIterator();
							
							while ( listaTitoliIterator.hasNext() )
							{
								String attributo = null;
								String valore = null;
								
								final TitoloPPE titoloPPE = (TitoloPPE) listaTitoliIterator.next();
								
								final String codiceTitolo = titoloPPE.getCodice();
								
								final InfoTitoloPPE infoTitoloPPE = infoTitoliMap.get(codiceTitolo);
								
								final List<ItemVincolo> iv = vincolo.getItems();
								if ( iv != null )
								{
									final ListIterator<ItemVincolo> ivIterator = iv.listIterator();
									
									while ( ivIterator.hasNext() )
									{
										final ItemVincolo itemVincolo = ivIterator.next();
									    
										 attributo = itemVincolo.getAttributo();
										 valore = itemVincolo.getValore();
										
										// Titles that are kept, expiring, in pre-picking renewal,
										// composite (containing the separator) or marked are never
										// removed. A title with no entry in the info map is also
										// left in the list.
										if ( infoTitoloPPE!=null 
											 && !infoTitoloPPE.isTitoloInMantengo()		
											 && !infoTitoloPPE.isTitoloInScadenza() 
											 && !infoTitoloPPE.isTitoloInVincoloRinnovoPOfasePrePicking()
											 && !codiceTitolo.contains(PPEVariablesI.VALORE_SEPARATORE_CODICE_TITOLO_COMPOSTO.getValue()) 
											 && !codiceTitolo.endsWith(PPEVariablesI.VALORE_MARCATURA.getValue())
										   )       
										{
											final ParametriProdotto pp = infoTitoloPPE.getTitoloPPE().getParametriProdottoTitolo();
										
											if ( (pp!=null) && pp.isSelectable(attributo, valore) )
											{
												// This compares directly, with no tolerance. The
												// helper checks above use 1e-08, so a lot equal to
												// the free amount within rounding can still be
												// dropped here.
												if ( !(pp.getLottoMinimoIniziale() <= (richiesta51.getImportoInvestibileOriginale() - richiesta51.getCtvMantengo())) )
												{																
													// Removing through the iterator keeps the outer
													// traversal valid. The break is required: once the
													// title is removed, a second remove for another
													// matching item would throw IllegalStateException.
													listaTitoliIterator.remove();		// tolgo da questa lista tale titolo perche` ha lotto minimo maggiore della componente libera													
													break;
												}											}
										}
									}
								}
							}
						}
						// else la risposta alla domanda " Esiste un titolo che soddisfa il vincolo ma che NON soddisfa 
						//									il lotto minimo iniziale ? " e` NO
						//	               quindi, tengo tutti i titoli	
					}
				}
			}
		}
		
		// This returns false only when some non-ISIN constraint has no eligible title. Otherwise
		// it returns true, whether or not anything was removed.
		return true;
	}
	
	public static double calcolaPercAllocazioneMinimaConSogliaLM(Richiesta51 richiesta51, double lottoMinimoIniziale)
	{		
		double importoLibero = Math.max(0d, (richiesta51.getImportoInvestibileOriginale() - richiesta51.getCtvMantengo()) );		
		double importoInvestibile = richiesta51.getImportoInvestibileOriginale();
		
		// With nothing free beyond the kept ctv, the minimum allocation is zero. The free amount
		// is clamped so a kept ctv above the investable amount also lands here.
		if ( importoLibero==0d ) 
			return 0d;
		
		String modelloServizio = richiesta51.getParametriMifid().getServizio();
		
		double sogliaAllocazioneMinima = determinaSogliaAllocazioneMinimaLM(modelloServizio, importoLibero);
		
		// The threshold is rounded down to a whole number of lots. For example, a threshold of
		// 12500 with a lot of 5000 gives a remainder of 2500 and 2 lots. A cap of 20000 gives 4
		// lots, so 2 lots are used: 10000/100000 = 0.1, above the single-lot floor 0.05, and
		// capped at 1. A zero lot makes the remainder NaN.
		double restoLM = sogliaAllocazioneMinima % lottoMinimoIniziale;
		
		double soglia_S_LM = (sogliaAllocazioneMinima - restoLM) / lottoMinimoIniziale;
		
		// An unknown service model yields -1. With any lot above 1 that rounds to 0 lots, so the
		// single-lot floor decides the result.
		double capAssoluto = determinaPerIL_LM(modelloServizio);
		
		double restoLMinPercII = capAssoluto % lottoMinimoIniziale;
		
		double capAssoluto_LM = (capAssoluto - restoLMinPercII) / lottoMinimoIniziale;
		
		// The result is never below one initial lot as a share of the investable amount, and never
		// above 1.
		return (Math.min((Math.max((Math.min(soglia_S_LM, capAssoluto_LM) * lottoMinimoIniziale / importoInvestibile),
				                   (lottoMinimoIniziale / importoInvestibile))), 1));		
		
	}
	
	
	public static double calcolaPercAllocazioneMinimaConSogliaLS(Richiesta51 richiesta51, double lottoMinimoIniziale, double lottoMinimoSuccessivo)
	{		
		double importoLibero = Math.max(0d, (richiesta51.getImportoInvestibileOriginale() - richiesta51.getCtvMantengo()) );		
		double importoInvestibile = richiesta51.getImportoInvestibileOriginale();
		
		if ( importoLibero==0d ) 
			return 0d;
		
		String modelloServizio = richiesta51.getParametriMifid().getServizio();
		
		double sogliaAllocazioneMinima = determinaSogliaAllocazioneMinimaLS(modelloServizio, importoLibero);
		
		double restoLS = sogliaAllocazioneMinima % lottoMinimoSuccessivo;
		
		double soglia_S_LS = (sogliaAllocazioneMinima - restoLS) / lottoMinimoSuccessivo;
		
		double capAssoluto = determinaPerIL_LS(modelloServizio);
		
		double restoLSinPercII = capAssoluto % lottoMinimoSuccessivo;
		
		double capAssoluto_LS = (capAssoluto - restoLSinPercII) / lottoMinimoSuccessivo;
		
		// The threshold and cap are counted in successive lots, but the floor is still one initial
		// lot. For example, with a successive lot of 1000, an initial lot of 5000, a threshold of
		// 3500 and an investable amount of 100000, 3 lots give 0.03, so the floor 0.05 wins.
		return (Math.min(
				(Math.max((Math.min(soglia_S_LS, capAssoluto_LS) * lottoMinimoSuccessivo / importoInvestibile)
						,(lottoMinimoIniziale / importoInvestibile)
						)
				)
				, 1));		
		
	}
	
	
	
	/**
	 * This maps the service model to the absolute euro cap used for the initial lot. Affluent,
	 * families and private individuals, small businesses, SME and public bodies share the retail
	 * cap.
	 */
	private static double determinaPerIL_LM(String modelloServizio)
	{
		if ( modelloServizio!=null && !modelloServizio.equalsIgnoreCase("") ) 
		{
			if ( modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_AFFLUENT.getValue()) ) 
				return (PPEVariablesI.CAP_EURO_RETAIL_LM).doubleValue();
			
			if ( modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_FAMIGLIE_E_PRIVATI.getValue()) ) 
				return (PPEVariablesI.CAP_EURO_RETAIL_LM).doubleValue();
			
			if ( modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_PICCOLE_IMPRESE.getValue()) ) 
				return (PPEVariablesI.CAP_EURO_RETAIL_LM).doubleValue();
			
			if ( modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_SME.getValue()) ) 
				return (PPEVariablesI.CAP_EURO_RETAIL_LM).doubleValue();
			
			if ( modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_PRIVATE.getValue()) ) 
				return (PPEVariablesI.CAP_EURO_PRIVATE_LM).doubleValue();
			
			if ( modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_CORPORATE.getValue()) ) 
				return (PPEVariablesI.CAP_EURO_CORPORATE_LM).doubleValue();
			
			if ( modelloServizio.equalsIgnoreCase(PPEVariablesI.VALORE_MS_ENTI.getValue()) ) 
				return (PPEVariablesI.CAP_EURO_RETAIL_LM).doubleValue();
		}
		
		// A blank, null or unrecognised model returns -1 rather than a cap.
		return -1d;		
	}

}
