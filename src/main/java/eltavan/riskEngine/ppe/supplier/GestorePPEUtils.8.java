package eltavan.riskEngine.ppe.supplier;
import it.eltavan.paaengine.logic.Util;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.model.impl.ParametriProdottoKey;
import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.paaengine.pickingEngine.model.VincoloType;
import it.eltavan.ppe.gestori.factory.InfoCriticheFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.log4j.Logger;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.InfoTitoloPPE;
import eltavan.riskEngine.ppe.model.ItemVincolo;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.Strategia;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.ppe.model.Vincolo;
import eltavan.riskEngine.ppe.model.VincoloEsteso;
import eltavan.riskEngine.ppe.model.VincoloPPE;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.utility.RiskEngineException;

public class GestorePPEUtils {

	private static final Logger logger = Logger.getLogger(GestorePPEUtils.class);


	/**
	 * Removes in place, through the list's own iterator, every title matched by a constraint from
	 * determinaVincoliNonSoddisfacentiAllocazioneMinimaMassima, and returns the same list. A title
	 * is kept if it is flagged as mantengo, in scadenza or in a rinnovo PO pre-picking constraint.
	 * Each element must be a TitoloPPE. A null list is returned as null.
	 */
	public static List<? extends TitoloType> eliminaTitoliConVincoliNonSoddisfacentiAllocazioneMinimaMassima(Richiesta51 richiesta51, List<? extends TitoloType> listaTitoli) 
			throws RiskEngineException
	{
		if (listaTitoli != null)
		{
			List<Vincolo> listaVincoliNonSoddisfacentiAllocazioneMinimaMassima = new ArrayList<Vincolo>();

			Strategia strategia = richiesta51.getStrategiaEffettiva();


			try 
			{
				// A failure here is only logged. The list stays empty, so no title is removed and
				// the input comes back unchanged.
				listaVincoliNonSoddisfacentiAllocazioneMinimaMassima = determinaVincoliNonSoddisfacentiAllocazioneMinimaMassima(richiesta51, strategia);
			}
			catch (Exception e)
			{
				logger.error("errore:", e);
			}


			if 	(listaVincoliNonSoddisfacentiAllocazioneMinimaMassima != null)
			{
				ListIterator<? extends TitoloType> listTitoloIterator = listaTitoli.listIterator();

				Map<String, InfoTitoloPPE> infoTitoliMap = richiesta51.getInfoTitoliMap();

				while (listTitoloIterator.hasNext())
				{
					boolean titoloTrovato = false;

					TitoloPPE titoloPPE = (TitoloPPE) listTitoloIterator.next();

					String codiceTitolo = titoloPPE.getCodice();
					String codiceCatalogo = 
							Util.isCliente0() || Util.isCliente6() ? 
									GestoreTitoli.getInstance().getCodiceCatalogo(codiceTitolo) : 
										codiceTitolo;

							InfoTitoloPPE infoTitoloPPE = infoTitoliMap.get(codiceTitolo);

							ListIterator<Vincolo> listVincoloIterator = listaVincoliNonSoddisfacentiAllocazioneMinimaMassima.listIterator();                

							while (listVincoloIterator.hasNext() && !titoloTrovato)
							{
								Vincolo vincolo = (Vincolo) listVincoloIterator.next();

								List<ItemVincolo> listItemVincolo = vincolo.getItems();

								if (listItemVincolo != null)
								{
									ListIterator<ItemVincolo> itemVincoloIterator = listItemVincolo.listIterator();

									while (itemVincoloIterator.hasNext())
									{
										ItemVincolo itemVincolo = (ItemVincolo) itemVincoloIterator.next();

										String attributo = itemVincolo.getAttributo();
										String valore = itemVincolo.getValore();

										// A null, blank or "ISIN" attribute means the item names a
										// title code. Any other attribute is tested against the
										// title's product parameters.
										if (attributo == null || "ISIN".equals(attributo) || attributo.trim().length() == 0)
										{
											// For cliente6 either the title code or its catalog
											// code may match. Other clients match on the title
											// code only.
											if (Util.isCliente6() ? 
													((codiceTitolo != null && codiceTitolo.trim().length() != 0 && valore.equalsIgnoreCase(codiceTitolo)) 
															|| 
															(codiceCatalogo != null && codiceCatalogo.trim().length() != 0 && valore.equalsIgnoreCase(codiceCatalogo))
															)
													:
														codiceTitolo != null && codiceTitolo.trim().length() != 0 && valore.equalsIgnoreCase(codiceTitolo))
											{
												// Kept, expiring or renewal-bound titles are never
												// removed, even when a constraint names them.
												if 	(!infoTitoloPPE.isTitoloInMantengo() && 
														 !infoTitoloPPE.isTitoloInScadenza() && 
														 !infoTitoloPPE.isTitoloInVincoloRinnovoPOfasePrePicking())
												{

													titoloTrovato = true;
													listTitoloIterator.remove();
													// This break leaves only the item loop.
													// titoloTrovato ends the constraint loop, so each
													// title is removed at most once; a second remove()
													// on the iterator would throw IllegalStateException.
													break;
												}
											}
										}
										else
										{
											if (valore != null && valore.trim().length() != 0)
											{
												ParametriProdotto pp = titoloPPE.getParametriProdottoTitolo();

												// A title without product parameters aborts the
												// whole filtering with a client-specific message,
												// unlike the logged failure above.
												if (pp == null)
												{
													if (Util.isCliente6())
													{
														throw new RiskEngineException(logger, 1,
																"presenti errori formali nella chiamata al motore di calcolo: informazioni mancanti sul titolo " + titoloPPE.getCodice() + " - (1.8)");
													}
													else if (Util.isCliente0())
													{
														throw new RiskEngineException(logger, 1,
																"Titoli non presenti nel catalogo tecnico (1.8)");
													}
													else
													{
														throw new RiskEngineException(logger, 1,
																titoloPPE.getCodice() + " titolo non in catalogo");
													}
												}

												boolean isTitoloTrovato = pp.isSelectable(attributo, valore);

												if 	(isTitoloTrovato && 
														 !infoTitoloPPE.isTitoloInMantengo() && 
														 !infoTitoloPPE.isTitoloInScadenza() && 
														 !infoTitoloPPE.isTitoloInVincoloRinnovoPOfasePrePicking())
												{


													titoloTrovato = true;
													listTitoloIterator.remove();             
													break;
												}
											}
										}
									}
								}
							}
				}
			}
		}

		return listaTitoli;
	}

	/**
	 * Casts every element to VincoloPPE, so any other VincoloType throws ClassCastException.
	 * Always returns a new list, never null.
	 */
	static List<VincoloPPE> convertiListaVincoli(List<? extends VincoloType> listaVincoli)
	{
		List<VincoloPPE> listVincoloPPE = new ArrayList<VincoloPPE>();

		ListIterator<? extends VincoloType> listIterator = listaVincoli.listIterator();

		while (listIterator.hasNext())
		{
			VincoloPPE vincoloPPE = (VincoloPPE) listIterator.next();

			listVincoloPPE.add(vincoloPPE);
		}

		return listVincoloPPE;
	}

	/**
	 * Empty arrays are never equal, not even to each other. Elements are compared with exact
	 * double equality.
	 */
	public static boolean areEqual(double[] array1, double[] array2)
	{
		boolean equal = true;

		if 	(array1.length != array2.length ||
				array1.length <= 0 ||
				array2.length <= 0)
		{
			return false;
		}

		for (int i = 0; i < array1.length; i++)
		{
			if 	(array1[i] != array2[i])
			{
				equal = false;
				break;
			}
		}

		return equal;
	}

	/**
	 * Removes from the list each less-than or greater-than constraint on the same values that an
	 * equality constraint already meets. With equality limit 0.3, "less 0.5" and "greater 0.2" are
	 * removed, while "less 0.2" stays.
	 */
	static void eliminaVincoliAnaloghiUguaglianza(VincoloPPE vincoloPPE, List<VincoloPPE> listVincoloPPE)
	{
		ListIterator<VincoloPPE> listVincoloPPEIterator = listVincoloPPE.listIterator();

		while (listVincoloPPEIterator.hasNext())
		{
			VincoloPPE vincoloPPECorrente = (VincoloPPE) listVincoloPPEIterator.next();

			// tipo confronto: 0 uguale, 1 minore, 2 maggiore
			if 	((vincoloPPECorrente.getTipoConfronto() == 1 || 
					vincoloPPECorrente.getTipoConfronto() == 2) &&
					vincoloPPE.getTipoConfronto() == 0 &&
					areEqual(vincoloPPE.getValori(), vincoloPPECorrente.getValori()) && 
					((vincoloPPECorrente.getTipoConfronto() == 1 && vincoloPPE.getLimite() <= vincoloPPECorrente.getLimite()) || 
							(vincoloPPECorrente.getTipoConfronto() == 2 && vincoloPPE.getLimite() >= vincoloPPECorrente.getLimite()))
					)
			{
				listVincoloPPEIterator.remove();
			}
		}
	}

	/**
	 * The limit must differ, so the passed constraint itself and its exact copies are left out.
	 */
	static List<VincoloPPE> getVincoliAnaloghiMinore(VincoloPPE vincoloPPE, List<VincoloPPE> listVincoloPPE)
	{
		ListIterator<VincoloPPE> listVincoloPPEIterator = listVincoloPPE.listIterator();

		List<VincoloPPE> listaVincoliPPEAnaloghi = new ArrayList<VincoloPPE>();

		while (listVincoloPPEIterator.hasNext())
		{
			VincoloPPE vincoloPPECorrente = (VincoloPPE) listVincoloPPEIterator.next();

			if 	(vincoloPPECorrente.getTipoConfronto() == 1 && 
					vincoloPPE.getTipoConfronto() == vincoloPPECorrente.getTipoConfronto() &&
					vincoloPPE.getLimite() != vincoloPPECorrente.getLimite() &&
					areEqual(vincoloPPE.getValori(), vincoloPPECorrente.getValori()) 
					)
			{
				listaVincoliPPEAnaloghi.add(vincoloPPECorrente);
			}
		}
		return listaVincoliPPEAnaloghi;
	}

	static List<VincoloPPE> getVincoliAnaloghiMaggiore(VincoloPPE vincoloPPE, List<VincoloPPE> listVincoloPPE)
	{
		ListIterator<VincoloPPE> listVincoloPPEIterator = listVincoloPPE.listIterator();

		List<VincoloPPE> listaVincoliPPEAnaloghi = new ArrayList<VincoloPPE>();

		while (listVincoloPPEIterator.hasNext())
		{
			VincoloPPE vincoloPPECorrente = (VincoloPPE) listVincoloPPEIterator.next();

			if 	(vincoloPPECorrente.getTipoConfronto() == 2 && 
					vincoloPPE.getTipoConfronto() == vincoloPPECorrente.getTipoConfronto() &&
					vincoloPPE.getLimite() != vincoloPPECorrente.getLimite() &&
					areEqual(vincoloPPE.getValori(), vincoloPPECorrente.getValori()) 
					)
			{
				listaVincoliPPEAnaloghi.add(vincoloPPECorrente);
			}
		}
		return listaVincoliPPEAnaloghi;
	}

	/**
	 * The passed constraint is itself counted when it is in the list, so two matches means at
	 * least one other copy. Counting stops at two.
	 */
	private static boolean contieneVincoloDuplicato(VincoloPPE vincoloPPE, List<VincoloPPE> listVincoloPPE)
	{

		ListIterator<VincoloPPE> listVincoloPPEIterator = listVincoloPPE.listIterator();

		int numeroCopie = 0;

		while (listVincoloPPEIterator.hasNext() && numeroCopie < 2)
		{

			VincoloPPE vincoloPPECorrente = (VincoloPPE) listVincoloPPEIterator.next();

			if 	(vincoloPPE.getTipoConfronto() == vincoloPPECorrente.getTipoConfronto() &&
					vincoloPPE.getLimite() == vincoloPPECorrente.getLimite() && 
					areEqual(vincoloPPE.getValori(), vincoloPPECorrente.getValori()))
			{
				numeroCopie++;
			}
		}

		if 	(numeroCopie == 2)
		{
			return true;
		}

		return false;
	}

	/**
	 * Copies are removed while the list is walked, so each group shrinks until one copy is left.
	 * With A, A, A the first two are dropped and the last is kept. The input list is not modified.
	 */
	public static List<VincoloPPE> eliminaVincoliDuplicati(List<? extends VincoloType> listaVincoli)
	{
		List<VincoloPPE> listVincoloPPE = convertiListaVincoli(listaVincoli);

		if (listVincoloPPE != null)
		{		
			ListIterator<VincoloPPE> listIterator = listVincoloPPE.listIterator();

			while (listIterator.hasNext())
			{
				VincoloPPE vincoloPPE = (VincoloPPE) listIterator.next();

				if (contieneVincoloDuplicato(vincoloPPE, listVincoloPPE))
				{
					listIterator.remove();
				}
			}
		}

		return listVincoloPPE;
	}

	/**
	 * Collects constraints whose minimum is 100% or whose maximum is 0. Portfolio balances and
	 * request constraints are tested on both bounds; strategy constraints only on the maximum.
	 */
	private static List<Vincolo> determinaVincoliNonSoddisfacentiAllocazioneMinimaMassima(Richiesta51 richiesta51, Strategia strategia)
	{
		List<Vincolo> listaVincoliNonSoddisfacentiAllocazioneMinimaMassima = new ArrayList<Vincolo>();

		double importoInvestibile = richiesta51.getImportoInvestibileOriginale();

		PtfIsr ptf = Util.isCliente0() ? richiesta51.getPtfInEssereSomma() : (PtfIsr) richiesta51.getPtf();

		for (Object saldoObject : ptf.getSaldi())
		{
			SaldoSuitability saldo = (SaldoSuitability) saldoObject;

			double ctvNew = saldo.getCtv();


			// With no investable amount no weight is built for the balances, and no division by
			// zero takes place.
			if (importoInvestibile != 0d)
			{
				// Weight as a fraction, for example ctv 50000 of 50000 gives 1.0 and is added,
				// while 20000 of 50000 gives 0.4 and is not. A zero ctv gives max 0 and is added.
				double pesoPercentuale = ctvNew / importoInvestibile;


				Vincolo vincolo = new Vincolo();

				vincolo.setUnita("PERC");
				vincolo.setMin(pesoPercentuale);
				vincolo.setMax(pesoPercentuale);

				List<ItemVincolo> items = new ArrayList<ItemVincolo>();

				ItemVincolo itemVincolo = new ItemVincolo();

				itemVincolo.setAttributo("ISIN");

				String codice = saldo.getCodice();

				// For cliente0 the code is rebuilt from the catalog code through a temporary
				// balance holding only that code.
				if (Util.isCliente0())
				{
					SaldoSuitability s = new SaldoSuitability();
					s.setCodice(saldo.getCodiceCatalogo());
					codice = s.getCodiceCompleto();
				}
				itemVincolo.setValore(codice);

				items.add(itemVincolo);

				vincolo.setItems(items);

				// The comparison is exact, so a weight such as 0.9999999 does not count as 100%.
				if 	(vincolo.getMin() == 1d || vincolo.getMax() == 0d)
				{
					listaVincoliNonSoddisfacentiAllocazioneMinimaMassima.add(vincolo);
				}
			}
		}

		List<Vincolo> listaVincoli = richiesta51.getVincoli(); 

		ListIterator<Vincolo> listIterator = listaVincoli.listIterator();

		while (listIterator.hasNext())
		{
			Vincolo vincolo = (Vincolo) listIterator.next();

			if 	(vincolo.getMin() == 1d || vincolo.getMax() == 0d)
			{
				listaVincoliNonSoddisfacentiAllocazioneMinimaMassima.add(vincolo);
			}
		}

		List<VincoloEsteso> listaVincoliStrategia = strategia.getVincoli();

		ListIterator<VincoloEsteso> listaVincoliIterator = listaVincoliStrategia.listIterator();

		while (listaVincoliIterator.hasNext())
		{
			Vincolo vincolo = (Vincolo) listaVincoliIterator.next();

			if 	(vincolo.getMax() == 0d)
			{
				listaVincoliNonSoddisfacentiAllocazioneMinimaMassima.add(vincolo);
			}
		}

		return listaVincoliNonSoddisfacentiAllocazioneMinimaMassima;
	}

	/**
	 * Index of the first entry equal to 1.0, or -1 unless isExactlyOneElementOneEqual accepts the
	 * array.
	 */
	private static int getPosizioneUnicoTitoloInListaTitoli(double[] array)
	{
		int posizioneUnicoTitoloInListaTitoli = -1;

		if 	(isExactlyOneElementOneEqual(array))
		{
			for (int i = 0; i < array.length; i++)
			{
				if 	(array[i] == 1d)
				{
					posizioneUnicoTitoloInListaTitoli = i;
					break;
				}
			}
		}

		return posizioneUnicoTitoloInListaTitoli;
	}

	/**
	 * Collects equality constraints on the same values whose single selected title has a code
	 * ending with VALORE_MARCATURA.
	 */
	static List<VincoloPPE> getVincoliAnaloghiSuFondiPz(VincoloPPE vincoloPPE, List<? extends TitoloType> listaTitoli, List<VincoloPPE> listaVincoliPPE)
	{
		List<VincoloPPE> listaVincoliPPEAnaloghi = new ArrayList<VincoloPPE>();

		ListIterator<VincoloPPE> listaVincoliPPEIterator = listaVincoliPPE.listIterator();

		while (listaVincoliPPEIterator.hasNext())
		{
			VincoloPPE vincoloPPECorrente = (VincoloPPE) listaVincoliPPEIterator.next();


			boolean equal = false;

			try
			{
				equal = 
						isExactlyOneElementOneEqual(vincoloPPE.getValori()) &&
						areEqual(vincoloPPE.getValori(), vincoloPPECorrente.getValori()) && 
						vincoloPPE.getTipoConfronto() == 0 &&
						vincoloPPE.getTipoConfronto() == vincoloPPECorrente.getTipoConfronto();
			}
			catch (Exception e)
			{
				// in caso di errore il vincolo non viene considerato analogo
			}

			if 	(equal)
			{
				int posizione = getPosizioneUnicoTitoloInListaTitoli(vincoloPPECorrente.getValori());

				// The position comes from the constraint's values and may exceed the title list,
				// so it is bounded before use.
				if 	(posizione >= 0 && posizione < listaTitoli.size())
				{
					TitoloPPE titoloPPE = (TitoloPPE) listaTitoli.get(posizione);

					if 	(titoloPPE.getCodice().endsWith(PPEVariablesI.VALORE_MARCATURA.getValue()))
					{
						listaVincoliPPEAnaloghi.add(vincoloPPECorrente);
					}
				}
			}
		}

		return listaVincoliPPEAnaloghi;

	}

	/**
	 * Sums the ctv of in-being positions not already kept by a mantengo portfolio or single-ISIN
	 * constraint. With a null strategy both flags are true. When mantieniIlliquidi is false the
	 * result is 0 even if mantieniMantengo is true.
	 */
	public static double calcolaCtvComponenteMantengoDaIlliquidiMantengoInPtfInEssere(Richiesta51 richiesta51, Strategia strategia)
	{
		double ctvComponenteMantengoDaIlliquidiMantengoInPtfInEssere = 0d;

		boolean mantieniIlliquidi = strategia == null ? true : strategia.getVincoloMantieniIlliquidi() == 1;
		boolean mantieniMantengo = strategia == null ? true : strategia.getVincoloMantengo() == 1;

		if (mantieniIlliquidi)
		{
			for (Object saldoObject : richiesta51.getPtfInEssere().getSaldi())
			{
				SaldoSuitability saldo = (SaldoSuitability) saldoObject;

				String primoCodice = saldo.getCodice();
				String secondoCodice = saldo.getSecondoCodice();

				String codiceCatalogo = saldo.getCodiceCatalogo(); 

				String codiceCompleto = saldo.getCodiceCompleto(); 

				String codiceTitolo = Util.isCliente0() || Util.isCliente6() ? codiceCompleto : codiceCatalogo; 


				if (!GestoreTitoli.getInstance().isTitoloInPtfMantengo(richiesta51, primoCodice, secondoCodice, codiceTitolo) &&
						!GestoreTitoli.getInstance().isTitoloInVincoloMantengoPerSingoloIsinInRichiesta(richiesta51, codiceTitolo)
						)
				{
					ParametriProdottoKey ppk = new ParametriProdottoKey();

					ppk.setCodiceIsin(codiceCatalogo);

					ParametriProdotto pp = GestoreProdottiPPE.getInstance().getParametriProdotto(ppk);

					// Positions without product parameters add nothing.
					if 	(pp != null)
					{						
						String attributoIlliquido = PPEVariablesI.HEADER_ISILLIQUIDO.getValue();
						String valoreIlliquido = Util.isCliente0() ? PPEVariablesI.VALORE_ISILLIQUIDO.getValue() : PPEVariablesI.VALORE_ILLIQUIDO.getValue();

						if 	(Util.isCliente0() && richiesta51.isRichiestaBPI())
						{
							attributoIlliquido = PPEVariablesI.HEADER_ISILLIQUIDO_BPI.getValue();
							valoreIlliquido = PPEVariablesI.VALORE_ISILLIQUIDO_BPI.getValue();
						}

						// && binds tighter than ||, so !isCliente6 guards only the illiquid test.
						// The mantengo test applies to every client.
						if 	(
								!Util.isCliente6() && 
								(mantieniIlliquidi && pp.isSelectable(attributoIlliquido, valoreIlliquido)) ||
								(mantieniMantengo && pp.isSelectable(PPEVariablesI.HEADER_ISMANTENGO.getValue(), PPEVariablesI.VALORE_ISMANTENGO.getValue())) ||
								(Util.isCliente6() &&  InfoCriticheFactory.getInstance().getInfoCritichePPE(richiesta51, pp, null).isTitoloMantieniDefault())
								)
						{
							double ctv = 0d;

							// When the delta portfolio holds an unchanged value, the summed
							// portfolio ctv is used; otherwise the in-being one.
							if 	(!Double.isNaN(GestoreTitoli.getInstance().getCtvDeltaNonModificatoInPtfInEssereDelta(richiesta51, primoCodice, secondoCodice, codiceTitolo)))
							{
								ctv = GestoreTitoli.getInstance().getCtvInPtfInEssereSomma(richiesta51, primoCodice, secondoCodice, codiceTitolo);
							}
							else
							{
								ctv = GestoreTitoli.getInstance().getCtvInPtfInEssere(richiesta51, primoCodice, secondoCodice, codiceTitolo);
							}

							ctvComponenteMantengoDaIlliquidiMantengoInPtfInEssere += ctv;
						}
					}
				}
			}
		}

		return ctvComponenteMantengoDaIlliquidiMantengoInPtfInEssere;
	}

	/**
	 * Minimum of the first single-ISIN mantengo request constraint on this code, as a fraction.
	 * The code is compared ignoring case. Returns 0 for a blank code or when no constraint
	 * matches.
	 */
	public static double getMinimoPercVincoloInRichiestaPerSingoloTitolo(Richiesta51 richiesta51, String codiceTitolo)
	{
		double minimoPercVincoloInRichiestaPerSingoloTitolo = 0d;

		if 	(codiceTitolo != null && codiceTitolo.trim().length() != 0)
		{
			List<Vincolo> listaVincoliInRichiesta = richiesta51.getVincoli();

			if 	(listaVincoliInRichiesta != null && !listaVincoliInRichiesta.isEmpty())
			{
				ListIterator<Vincolo> listaVincoliInRichiestaIterator = listaVincoliInRichiesta.listIterator();

				while (listaVincoliInRichiestaIterator.hasNext())
				{
					Vincolo vincolo = (Vincolo) listaVincoliInRichiestaIterator.next();

					if 	(GestoreVincoli.getInstance().isVincoloMantengoPerSingoloIsinInRichiesta(richiesta51, vincolo))
					{
						ItemVincolo itemVincolo = (ItemVincolo) vincolo.getItems().get(0);

						String codice = itemVincolo.getValore();

						if 	(codiceTitolo.equalsIgnoreCase(codice))
						{
							double importoInvestibile = richiesta51.getImportoInvestibileOriginale();

							// Euro minimums are converted, for example 10000 of an investable
							// 50000 gives 0.2. Other units are taken as already fractional.
							if 	(vincolo.getUnita().equalsIgnoreCase("EURO"))
							{
								minimoPercVincoloInRichiestaPerSingoloTitolo = vincolo.getMin() / importoInvestibile;
								break;
							}
							else
							{
								minimoPercVincoloInRichiestaPerSingoloTitolo = vincolo.getMin();
								break;
							}
						}
					}
				}
			}
		}

		return minimoPercVincoloInRichiestaPerSingoloTitolo;
	}
}
