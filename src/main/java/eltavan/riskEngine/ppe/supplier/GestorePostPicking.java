/*
 * Turns the weights chosen by picking into three portfolios stored on the Richiesta51: picking
 * (the amount each title should reach), original (the amount already held) and delta (picking
 * minus original). execute drives the sequence. It builds the three portfolios from the title list
 * and the portfolio in essere, lets GestorePPEUtils prepare them for suitability checks, adds or
 * updates the unallocated-cash title, pushes minimum-lot corrections from picking into delta,
 * strips insignificant deltas, fixes quantities and writes the results back to the request. Many
 * steps branch on the Util.isClienteN flags, which decide which code field is matched, whether
 * amounts are rounded and which saldo fields are carried over.
 */
package eltavan.riskEngine.ppe.supplier;

import it.eltavan.paaengine.logic.Util;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.InfoTitoloPPE;
import eltavan.riskEngine.ppe.model.Richiesta51;
import eltavan.riskEngine.ppe.model.TitoloPPE;
import eltavan.riskEngine.suitabilityEngine.model.InfoAggiuntivaSE;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.var.dataObject.Saldo;
import eltavan.utility.RiskEngineException;

public class GestorePostPicking 
{
	/**
	 * Passed to every RiskEngineException thrown here and used to log the Uryasev weight sum.
	 */
	private static final Logger logger = Logger.getLogger(GestorePostPicking.class);
	
	private Messaggio messaggio = null;
	private Richiesta51 richiesta51 = null;
	
	private List<TitoloPPE> listaTitoliPolizzeInMantengoEsattamente = null;
	
	/**
	 * The request inside the message must be a Richiesta51, otherwise the cast fails with
	 * ClassCastException before any field beyond messaggio is set.
	 */
	public GestorePostPicking(Messaggio messaggio)
	{
		this.messaggio = messaggio;
		richiesta51 = (Richiesta51) messaggio.getRichiesta();
		listaTitoliPolizzeInMantengoEsattamente = richiesta51.getListaTitoliPolizzeInMantengoEsattamente();
	}
	
	public void execute(List<TitoloPPE> listaTitoliPPE) throws CloneNotSupportedException, RiskEngineException 
	{
		// All three portfolios start empty and are filled in step by step, so that each code gets
		// a picking, an original and a delta saldo together.
		PtfIsr ptfPicking = new PtfIsr();
		PtfIsr ptfPickingDelta = new PtfIsr();
		PtfIsr ptfPickingOrig = new PtfIsr();
		
		// Creo il portafoglio picking contenente i titoli con rischio gestito (peso maggiore di 0) e sistemo anche gli altri due portafogli (delta e originale)
		
		manageTitoliRischioGestitoPostPicking(richiesta51, listaTitoliPPE, ptfPicking, ptfPickingDelta, ptfPickingOrig);

		// Preparo i portafogli per i controlli di adeguatezza prima dei lotti minimi
		
		GestorePPEUtils.setPortafogliPerControlliSuitabilityPreLottiMinimi(richiesta51, ptfPicking, ptfPickingDelta, ptfPickingOrig);

		// Controllo i lotti minimi e gestisco il titolo cash non allocato
		
		double cashNonAllocato = 0d;
		
		// Returns the cash left unallocated by the minimum-lot step; the amount dropped by the
		// cleanup of insignificant deltas is added to it just below.
		cashNonAllocato = manageTitoliPerRispettoLottiMinimi(richiesta51, listaTitoliPPE, ptfPicking, ptfPickingDelta, ptfPickingOrig);
		
		// In caso di modifica di un ctv di un titolo post rispetto lotti minimi
		// devo ricalcolare sia il saldo nel portafoglio delta che nel portafoglio originale
		aggiornaPortafogliPerDecrementoCtvTitoliPerRispettoLottiMinimi(listaTitoliPPE, ptfPicking, ptfPickingOrig, ptfPickingDelta);

		// Runs after the minimum-lot correction so it sees the corrected picking amounts and the
		// deltas recomputed from them.
		cashNonAllocato += GestorePPEUtils.ripulisciCtvDeltaNonSignificativi(ptfPicking, ptfPickingDelta);
		
		// Quantities are fixed only after every ctv change, because updQty works from the final
		// saldi.
		correggiQuantita(richiesta51, ptfPickingOrig);
		correggiQuantita(richiesta51, ptfPicking);
		
		// The same ptfPicking object is stored both as the main portfolio and as the picking
		// portfolio, so a later change through either reference is seen by both.
		richiesta51.setCashNonAllocato(cashNonAllocato);
		
		richiesta51.setPtfOriginale(ptfPickingOrig);
		richiesta51.setPtf(ptfPicking);
		richiesta51.setPtfPicking(ptfPicking);
		richiesta51.setPtfDelta(ptfPickingDelta);
	}
	
	// Aggiorna le quantita' dei saldi rispetto al portafoglio in essere (solo cliente 0)
	private void correggiQuantita(Richiesta51 richiesta51, PtfIsr ptf) 
	{
		// Only when Util.isCliente0() holds; for every other configuration the quantities built
		// earlier are left as they are.
		if(!Util.isCliente0()) return;
		
		for(Saldo s: ptf.getSaldi())
		{
			// Every saldo in these portfolios is created here or in GestorePPEUtils as a
			// SaldoSuitability, so the cast relies on that.
			SaldoSuitability ss = (SaldoSuitability)s;
			GestorePPEUtils.updQty(richiesta51.getPtfInEssere(), ss, null);
		}
	}

	/**
	 * Metodo che consente di individuare i titoli con rischio gestito e decidere cosa inserire nei tre portafogli (originale, picking e delta)
	 * @throws RiskEngineException 
	 */
	public void manageTitoliRischioGestitoPostPicking(Richiesta51 richiesta51, List<TitoloPPE> listaTitoliPPE, PtfIsr ptfPicking, PtfIsr ptfPickingDelta, PtfIsr ptfPickingOrig) throws RiskEngineException {
		// Every target ctv in this pass is weight times this original investable amount, e.g.
		// weight 0.125 on 10000 gives 1250.
		double importoInvestibilePerCalcoloCtv = richiesta51.getImportoInvestibileOriginale(); 
		
		boolean titoloTrovato;
		
		ListIterator<TitoloPPE> listaTitoliIterator = listaTitoliPPE.listIterator();
		
		// These two counters only feed the Cliente6 checks after the loop, which compare the
		// number of weighted titles with the product limit and the weight sum with 1.
		int numTitoli = 0; // Durante la scrematura mi segno che numero di titoli ho movimentato
		double sommaPesi = 0; // Durante la scrematura calcolo la somma dei pesi
		
		while (listaTitoliIterator.hasNext()) {
			
			TitoloPPE titoloPPE = listaTitoliIterator.next();
			String codice = titoloPPE.getCodice();

			String codiceIsin = null;
			String codiceCatalogo = null;
			Integer dataInizioInChiamata = null;
			Integer illiquidoInChiamata = null;
			Integer flagPacInChiamata = null;
			
			InfoTitoloPPE infoTitoloPPE = richiesta51.getInfoTitoliMap().get(codice);
			
			// A title missing from the info map is skipped only for Cliente4 and Cliente6; other
			// configurations go on with a null infoTitoloPPE.
			if (infoTitoloPPE == null && (Util.isCliente4() || Util.isCliente6())) continue; // Titolo di picking eliminato dalla Uryasev
			
			// For Cliente6 with the constraint flag on, a weighted title outside the mantengo set
			// whose weight plus the tolerance is still below its minimum allocation percentage
			// stops the whole request.
			if(Util.isCliente6() && PPEVariablesI.SEGNALA_KO_PER_INFO_VINCOLI.booleanValue() && !infoTitoloPPE.isTitoloInMantengo() && titoloPPE.getPeso() > 0 && titoloPPE.getPeso() + PPEVariablesI.TOLL_PERC_MIN_ALLOCAZIONE.doubleValue() < titoloPPE.getPercMinimaAllocazione())
				throw new RiskEngineException(logger, 3, "la strategia non e' applicabile  al cliente per vincoli adeguatezza / limiti nel confronto con il potafoglio modello / preferenze inserite - (3.8.2)");
				
			if (titoloPPE.getPeso() > 0) {
				numTitoli++;
				sommaPesi += titoloPPE.getPeso();
			}
			
			if(Util.isCliente4()) {
				codiceIsin = infoTitoloPPE.getCodiceIsin();
				codiceCatalogo = infoTitoloPPE.getCodiceCatalogo();
				// For Cliente4 the code used from here on is built as ISIN, separator, ISIN again,
				// separator, title code, so that it can be compared with the saldi's
				// codiceCompleto.
				codice = codiceIsin + "." + codiceIsin + "." + codice;
			}
			
			// A title is handled if it has a positive weight or is already held, and its code does
			// not end with the marker value; held titles with zero weight therefore get a picking
			// ctv of 0 and a delta equal to minus the held amount.
			if (codice.trim().length() != 0 && codice != null && ( titoloPPE.getPeso() > 0 || GestoreTitoli.getInstance().isTitoloInPtfInEssere(richiesta51, codice)) && !codice.endsWith(PPEVariablesI.VALORE_MARCATURA.getValue())) {
				
				double ctv = 0;
				double qta = 0;
				double ctvNonArrotondato = 0;
				// Composite codes get no weight-based ctv outside Cliente0 and Cliente4; their ctv
				// comes from the held saldo found below, or stays 0.
				if( (Util.isCliente0() || Util.isCliente4()) || !codice.contains(PPEVariablesI.VALORE_SEPARATORE_CODICE_TITOLO_COMPOSTO.getValue())) {
					// Cliente0 multiplies with BigDecimal to get the exact product before
					// converting to double; others use plain double multiplication. ctv is the
					// same product rounded to a whole unit.
					ctvNonArrotondato = Util.isCliente0() ? BigDecimal.valueOf(titoloPPE.getPeso()).multiply(BigDecimal.valueOf(importoInvestibilePerCalcoloCtv)).doubleValue() : titoloPPE.getPeso() * importoInvestibilePerCalcoloCtv ;
					ctv = Math.round(titoloPPE.getPeso() * importoInvestibilePerCalcoloCtv);
				}
				
				Iterator iter = richiesta51.getPtfInEssere().getSaldi().iterator();
				// NaN marks "no held saldo found", and the steps after the search test for it.
				double ctvDelta = Double.NaN;
				double ctvOrig = Double.NaN;
				double ctvDeltaSenzaArrotondamenti = Double.NaN;
				double ctvOld = Double.NaN;				
				
				boolean saldoTrovato = false;
				boolean polizza = false;
				
				// The search stops at the first held saldo that matches, so if the same code
				// appears twice only the first one is used.
				while (iter.hasNext() && !saldoTrovato) {
					SaldoSuitability saldo = (SaldoSuitability) iter.next();
					
					// Plain, non-composite saldi with both codes present are matched on
					// codiceCatalogo, or on codiceCompleto for Cliente0, Cliente4 and Cliente6.
					// Example: target 1250, held 1000 gives delta 250 and original 1000.
					if((((!Util.isCliente0() && !Util.isCliente6() && !Util.isCliente4()) && saldo.getCodiceCatalogo().equalsIgnoreCase(codice)) || ((Util.isCliente0() || Util.isCliente6() || Util.isCliente4()) && saldo.getCodiceCompleto().equalsIgnoreCase(codice))) && saldo.isSaldoPresenteDoppioCodice() && !saldo.isSaldoCodiceComposto()) {
						saldoTrovato = true;
						ctvOld = saldo.getCtv();
						ctvDelta = ctv - ctvOld;
						ctvDeltaSenzaArrotondamenti = ctvNonArrotondato - ctvOld;
						ctvOrig = ctv - ctvDelta;

						// Start date, illiquid flag and PAC flag are copied from the held saldo
						// only for the configurations named here; elsewhere they stay null.
						dataInizioInChiamata = (Util.isCliente0() || Util.isCliente3()) ? saldo.getDataInizio() : null;
						illiquidoInChiamata = Util.isCliente0() ? saldo.getIlliquido() : null;
						flagPacInChiamata = Util.isCliente0() ? saldo.getFlagPAC() : null;
					}
					else if(!Util.isCliente0() && saldo.isSaldoCodiceComposto() && codice.contains(PPEVariablesI.VALORE_SEPARATORE_CODICE_TITOLO_COMPOSTO.getValue())) {
						// Determino il primo punto
						int indicePunto = codice.indexOf(PPEVariablesI.VALORE_SEPARATORE_CODICE_TITOLO_COMPOSTO.getValue());
						// A composite code is split at the first separator: the part before it
						// must match the saldo's codice and the part after it its secondoCodice.
						// The held amount is then kept as is, so delta is 0 and original equals
						// the held ctv.
						if(saldo.getCodice().equalsIgnoreCase(codice.substring(0, indicePunto)) && saldo.getSecondoCodice().equalsIgnoreCase(codice.substring(indicePunto+1, codice.length()))) {
							saldoTrovato = true;
							ctvOld = saldo.getCtv();
							// The held amount replaces any weight-based value, so a composite
							// position is never resized by the weights.
							ctv = saldo.getCtv();
							ctvDelta = ctv - ctvOld;
							ctvDeltaSenzaArrotondamenti = ctvNonArrotondato - ctvOld;
							ctvOrig = ctv - ctvDelta;
							
							dataInizioInChiamata = (Util.isCliente0() || Util.isCliente3()) ? saldo.getDataInizio() : null;
							illiquidoInChiamata = Util.isCliente0() ? saldo.getIlliquido() : null;
							flagPacInChiamata = Util.isCliente0() ? saldo.getFlagPAC() : null;							
						}						
					}
					else if(Util.isCliente0() && saldo.isSaldoCodiceComposto() && codice.contains(PPEVariablesI.VALORE_SEPARATORE_CODICE_TITOLO_COMPOSTO.getValue()) && codice.equalsIgnoreCase(saldo.getCodiceCompleto())) {
						// For Cliente0 a composite held saldo matched on codiceCompleto is flagged
						// as a polizza, and no saldo is added for it in any of the three
						// portfolios.
						polizza = true;
						saldoTrovato = true;
						ctvOld = saldo.getCtv();
						ctv = saldo.getCtv();
						ctvDelta = ctv - ctvOld;
						ctvDeltaSenzaArrotondamenti = ctvNonArrotondato - ctvOld;
						ctvOrig = ctv - ctvDelta;
						
						dataInizioInChiamata = (Util.isCliente0() || Util.isCliente3()) ? saldo.getDataInizio() : null;
						illiquidoInChiamata = Util.isCliente0() ? saldo.getIlliquido() : null;
						flagPacInChiamata = Util.isCliente0() ? saldo.getFlagPAC() : null;						
					}
				}
				
				if(polizza) continue; // le polizze saltano i passi seguenti
				
				// Nessun titolo trovato...
				if (Double.isNaN(ctvOrig)) {
					// A title that is not held is a pure purchase: delta equals the target and
					// original is 0, e.g. target 1250 gives delta 1250 and original 0.
					ctvDelta = ctv;
					ctvDeltaSenzaArrotondamenti = Util.isCliente0() ? ctvNonArrotondato - ctvOld : ctvDeltaSenzaArrotondamenti;
					ctvOrig = 0;
				}

				// Cliente3 switches to unrounded values only when a held saldo was found, because
				// otherwise ctvDeltaSenzaArrotondamenti is still NaN; ctvOrig then comes back to
				// the held amount, floored at 0.
				if (Util.isCliente3() && !Double.isNaN(ctvDeltaSenzaArrotondamenti)) {
					ctv = ctvNonArrotondato;
					ctvDelta = ctvDeltaSenzaArrotondamenti;
					ctvOrig = Math.max(0, ctv - ctvDelta);
				}
				
				// The code used to compute valori richiesta is the raw catalogue code for Cliente4
				// and the working code for everyone else.
				String codiceVR = !Util.isCliente4() ? codice : codiceCatalogo;
				
				// Titoli di picking decisi da Uryasev con ctv non arrotondato inferiore a 1
				if(Util.isCliente6() && ctvNonArrotondato > 0 && ctvNonArrotondato < 1) {
					// For Cliente6, an unrounded target between 0 and 1 would round to 0 and lose
					// the title, so the unrounded value is kept, e.g. 0.4 stays 0.4 instead of 0.
					ctv = ctvNonArrotondato;
					ctvDelta = Double.isNaN(ctvDeltaSenzaArrotondamenti) ? ctvNonArrotondato : ctvDeltaSenzaArrotondamenti; // Se manca nel portafoglio in essere uso il ctv non arrotondato
					ctvOrig = Double.isNaN(ctvOld) ? 0 : ctvOld;
				}
				
				if(Util.isCliente0()) {
					// Cliente0 always works unrounded. When the title is held, the quantity is
					// scaled in proportion to the new ctv, e.g. held quantity 50 worth 1000 and
					// new ctv 1250 give 62.5.
					ctv = ctvNonArrotondato;
					ctvOrig = 0d;
					
					if(!Double.isNaN(ctvOld)) {
						ctvOrig = ctvOld;
						
						double qtaOld = GestoreTitoli.getInstance().getQtaInPtfCodiceCatalogo(richiesta51.getPtfInEssere(), "", "", codice);
						qta = (qtaOld / ctvOld) * ctv;
					}
					
					// If no unrounded delta was computed, it falls back to the target minus the
					// original amount, which is 0 when the title is not held.
					ctvDelta = Double.isNaN(ctvDeltaSenzaArrotondamenti) ? ctvNonArrotondato - ctvOrig : ctvDeltaSenzaArrotondamenti;
				}
				
				double vr = GestorePPEUtils.getValoreRichiesta(codiceVR, ctv ,qta);

				SaldoSuitability saldo = null;
				
				Integer data = (Util.isCliente0() || Util.isCliente3()) ? dataInizioInChiamata : null;
				Integer illiquido = Util.isCliente0() ? illiquidoInChiamata : null;
				Integer flagPac = Util.isCliente0() ? flagPacInChiamata : null;
				
				// Cliente4 saldi get quantity -1 and no illiquid or start-date data, through the
				// six-argument constructor.
				if(Util.isCliente4()) saldo = new SaldoSuitability(codice, ctv, -1, vr, null, null);
				else saldo = new SaldoSuitability(codice, ctv, qta, vr, illiquido, data, flagPac);

				List<InfoAggiuntivaSE> lia = null;
				// For Cliente1 the properties of the held saldo recorded in the title info are
				// passed to the picking, delta and original saldi alike; when nothing is held they
				// get null.
				if(Util.isCliente1()) {
					SaldoSuitability s = null;
					s = infoTitoloPPE.getSaldoTitoloInPtfInEssere();
					if(s != null) lia = s.getProperties();
					saldo.setProperties(lia);
				}
				
				double vrDelta = GestorePPEUtils.getValoreRichiesta(codiceVR, ctvDelta, 0);
				// Delta and original saldi always carry quantity 0, so any quantity on the picking
				// side comes only from the Cliente0 scaling above.
				SaldoSuitability saldoDelta = new SaldoSuitability(codice, ctvDelta, 0, vrDelta, null, data);
				if(Util.isCliente1()) saldoDelta.setProperties(lia);
				
				double vrOrig = GestorePPEUtils.getValoreRichiesta(codiceVR, ctvOrig, 0);
				SaldoSuitability saldoOrig = new SaldoSuitability(codice, ctvOrig, 0, vrOrig, null, dataInizioInChiamata);
				if(Util.isCliente1()) saldoOrig.setProperties(lia);
				
				// All three portfolios get one saldo for the same code in the same pass, so their
				// contents stay aligned code by code.
				ptfPicking.add(saldo);
				ptfPickingDelta.add(saldoDelta);
				ptfPickingOrig.add(saldoOrig);
			}
		}
		
		if(Util.isCliente6()) logger.debug("Somma pesi Uryasev: " + sommaPesi);

		// These checks run after the loop, so the three portfolios are already filled when an
		// exception is thrown. The weights must add up to 1 within the configured tolerance, e.g.
		// with tolerance 0.01 a sum of 0.985 fails.
		if(Util.isCliente6() && PPEVariablesI.SEGNALA_KO_PER_INFO_VINCOLI.booleanValue() && Math.abs(sommaPesi - 1) > PPEVariablesI.tolleranzaVincoli.doubleValue())
			throw new RiskEngineException(logger, 3, "la strategia non e' applicabile  al cliente per vincoli adeguatezza / limiti nel confronto con il potafoglio modello / preferenze inserite - (3.8.3)");

		// The number of titles with positive weight must not exceed the maximum number of products
		// plus the configured increment.
		if(Util.isCliente6() && PPEVariablesI.SEGNALA_KO_PER_INFO_VINCOLI.booleanValue() && numTitoli > (richiesta51.getParametriPPE().getMaxNumeroProdotti() + PPEVariablesI.incrementoMaxNumeroProdotti.doubleValue()))
			throw new RiskEngineException(logger, 3, "la strategia non e' applicabile  al cliente per vincoli adeguatezza / limiti nel confronto con il potafoglio modello / preferenze inserite - (3.8.1)");
				
		// Second pass over the held portfolio: any plain held saldo whose code is absent from the
		// title list is sold in full. Example: held 800 gives picking 0, delta -800 and original
		// 800.
		for (Iterator iter=richiesta51.getPtfInEssere().getSaldi().iterator();iter.hasNext();) {
			
			SaldoSuitability saldo = (SaldoSuitability) iter.next();
			// Held saldi are matched on codiceCatalogo, or on codiceCompleto for Cliente0 and
			// Cliente6. For Cliente4 the new saldo is still created with codiceCompleto.
			String codiceTitoloInPtfInEssere = (!Util.isCliente0() && !Util.isCliente6()) ? saldo.getCodiceCatalogo() : saldo.getCodiceCompleto();
			
			String codiceTitoloInPtfInEssereVr = codiceTitoloInPtfInEssere;
			String codiceTitoloInPtfInEssereNuovoSaldo = !Util.isCliente4() ? codiceTitoloInPtfInEssere : saldo.getCodiceCompleto();
			
			Integer dataInizioInChiamata = Util.isCliente0() ? saldo.getDataInizio() : null;
			Integer illiquidoInChiamata = Util.isCliente0() ? saldo.getIlliquido() : null;
			Integer flagPacInChiamata = Util.isCliente0() ? saldo.getFlagPAC() : null;
			
			titoloTrovato = false;
			ListIterator<TitoloPPE> listaTitoliIterator2 = listaTitoliPPE.listIterator();			
			
			if (saldo.isSaldoPresenteDoppioCodice() && !saldo.isSaldoCodiceComposto()) {
				
				while (listaTitoliIterator2.hasNext()) {
					TitoloPPE titoloPPE = listaTitoliIterator2.next();
					String codiceTitoloInListaTitoli = titoloPPE.getCodice();	
					
					// The comparison uses the raw code from the title list, not the code built for
					// Cliente4 in the first pass.
					if (codiceTitoloInPtfInEssere.equalsIgnoreCase(codiceTitoloInListaTitoli)) {
						titoloTrovato = true;
						break;
					}
				}
				
				if (!titoloTrovato) {
				
					double vr = GestorePPEUtils.getValoreRichiesta(codiceTitoloInPtfInEssereVr, 0, 0);
					SaldoSuitability saldoPicking = null;
					
					// As in the first pass, Cliente4 saldi carry quantity -1 and no extra fields,
					// while the others keep the held start date, illiquid and PAC data, which are
					// non-null only for Cliente0.
					if(Util.isCliente4()) saldoPicking = new SaldoSuitability(codiceTitoloInPtfInEssereNuovoSaldo, 0, -1, vr, null, null);
					else saldoPicking = new SaldoSuitability(codiceTitoloInPtfInEssereNuovoSaldo, 0, 0, vr, illiquidoInChiamata, dataInizioInChiamata, flagPacInChiamata);
						
					double vrDelta = GestorePPEUtils.getValoreRichiesta(codiceTitoloInPtfInEssereVr, -saldo.getCtv(), 0);
					SaldoSuitability saldoPickingDelta = new SaldoSuitability(codiceTitoloInPtfInEssereNuovoSaldo, -saldo.getCtv(), 0, vrDelta, null, null);
					
					double vrOrig = GestorePPEUtils.getValoreRichiesta(codiceTitoloInPtfInEssereVr, saldo.getCtv(), 0);
					SaldoSuitability saldoPickingOrig = new SaldoSuitability(codiceTitoloInPtfInEssereNuovoSaldo, saldo.getCtv(), 0, vrOrig, null, null);
					
					ptfPicking.add(saldoPicking);
					ptfPickingDelta.add(saldoPickingDelta);
					ptfPickingOrig.add(saldoPickingOrig);
				}
			}
		}
	}
	
	/**
	 * Metodo che consente di individuare i titoli con rischio gestito e decidere cosa inserire nei tre portafogli (originale, picking e delta)
	 */
	public void manageTitoliRischioGestitoPostPickingCashNonAllocato(Richiesta51 richiesta51, List<TitoloPPE> listaTitoliPPE, String codiceTitoloDaAggiornare, PtfIsr ptfPicking, PtfIsr ptfPickingDelta, PtfIsr ptfPickingOrig) throws RiskEngineException {
		
		// Inizializzo portafogli temporanei per aggiornamento del titolo cash non allocato
		richiesta51.setPtfPickingTemp(new PtfIsr());
		richiesta51.setPtfPickingOrigTemp(new PtfIsr());
		richiesta51.setPtfPickingDeltaTemp(new PtfIsr());
		
		double importoInvestibilePerCalcoloCtv = richiesta51.getImportoInvestibileOriginale(); 
		
		ListIterator<TitoloPPE> listaTitoliIterator = listaTitoliPPE.listIterator();
		
		while (listaTitoliIterator.hasNext()) {
			
			TitoloPPE titoloPPE = listaTitoliIterator.next();
			String codice = titoloPPE.getCodice();
			
			String codiceIsin = null;
			String codiceCatalogo = null;
			
			// Cerco il solo titolo cash non allocato
			if(!codiceTitoloDaAggiornare.equalsIgnoreCase(codice)) 
				continue;
			
			InfoTitoloPPE infoTitoloPPE = richiesta51.getInfoTitoliMap().get(codice);
			
			// Unlike the first pass, a title missing from the info map is skipped under every
			// configuration.
			if (infoTitoloPPE == null) continue; // Titolo di picking eliminato dalla Uryasev
			
			if(Util.isCliente6() && PPEVariablesI.SEGNALA_KO_PER_INFO_VINCOLI.booleanValue() && !infoTitoloPPE.isTitoloInMantengo() && titoloPPE.getPeso() > 0 && titoloPPE.getPeso() + PPEVariablesI.TOLL_PERC_MIN_ALLOCAZIONE.doubleValue() < titoloPPE.getPercMinimaAllocazione())
				throw new RiskEngineException(logger, 3, "la strategia non e' applicabile  al cliente per vincoli adeguatezza / limiti nel confronto con il potafoglio modello / preferenze inserite - (3.8.2)");
			
			if(Util.isCliente4()) {
				codiceIsin = infoTitoloPPE.getCodiceIsin();
				codiceCatalogo = infoTitoloPPE.getCodiceCatalogo();
				codice = codiceIsin + "." + codiceIsin + "." + codice;
			}
			
			if (codice.trim().length() != 0 && codice != null && (titoloPPE.getPeso() > 0 || GestoreTitoli.getInstance().isTitoloInPtfInEssere(richiesta51, codice)) && !codice.endsWith(PPEVariablesI.VALORE_MARCATURA.getValue())) {
				
				double ctv = 0;
				double ctvNonArrotondato = 0;
				// No Cliente0 branch here: the target is always the weight times the original
				// investable amount, plus a copy rounded to a whole unit.
				if(Util.isCliente4() || !codice.contains(PPEVariablesI.VALORE_SEPARATORE_CODICE_TITOLO_COMPOSTO.getValue())) {
					ctvNonArrotondato = titoloPPE.getPeso() * importoInvestibilePerCalcoloCtv;
					ctv = Math.round(titoloPPE.getPeso() * importoInvestibilePerCalcoloCtv);
				}
				
				Iterator iter = richiesta51.getPtfInEssere().getSaldi().iterator();
				double ctvDelta = Double.NaN;
				double ctvOrig = Double.NaN;
				double ctvDeltaSenzaArrotondamenti = Double.NaN;
				double ctvOld = Double.NaN;				
				
				boolean saldoTrovato = false;
				
				while (iter.hasNext() && !saldoTrovato) {
					SaldoSuitability saldo = (SaldoSuitability) iter.next();
					
					// Matching follows the first pass, except that Cliente0 is grouped with the
					// configurations that match on codiceCatalogo.
					if((((!Util.isCliente6() && !Util.isCliente4()) && saldo.getCodiceCatalogo().equalsIgnoreCase(codice)) || ((Util.isCliente6() || Util.isCliente4()) && saldo.getCodiceCompleto().equalsIgnoreCase(codice))) && saldo.isSaldoPresenteDoppioCodice() && !saldo.isSaldoCodiceComposto()) {
						saldoTrovato = true;
						ctvOld = saldo.getCtv();
						ctvDelta = ctv - ctvOld;
						ctvDeltaSenzaArrotondamenti = ctvNonArrotondato - ctvOld;
						ctvOrig = ctv - ctvDelta;
					}
					else if(saldo.isSaldoCodiceComposto() && codice.contains(PPEVariablesI.VALORE_SEPARATORE_CODICE_TITOLO_COMPOSTO.getValue())) {
						// Determino il primo punto
						int indicePunto = codice.indexOf(PPEVariablesI.VALORE_SEPARATORE_CODICE_TITOLO_COMPOSTO.getValue());
						if(saldo.getCodice().equalsIgnoreCase(codice.substring(0, indicePunto)) && saldo.getSecondoCodice().equalsIgnoreCase(codice.substring(indicePunto+1, codice.length()))) {
							saldoTrovato = true;
							ctvOld = saldo.getCtv();
							ctv = saldo.getCtv();
							ctvDelta = ctv - ctvOld;
							ctvDeltaSenzaArrotondamenti = ctvNonArrotondato - ctvOld;
							ctvOrig = ctv - ctvDelta;
						}						
					}
				}
				
				// Nessun titolo trovato...
				if (Double.isNaN(ctvOrig)) {
					// Not held: the whole target becomes delta and original is 0.
					ctvDelta = ctv;
					ctvOrig = 0;
				}

				if (Util.isCliente3() && !Double.isNaN(ctvDeltaSenzaArrotondamenti)) {
					ctv = ctvNonArrotondato;
					ctvDelta = ctvDeltaSenzaArrotondamenti;
					ctvOrig = Math.max(0, ctv - ctvDelta);
				}

				// Titoli di picking decisi da Uryasev con ctv non arrotondato inferiore a 1
				if(Util.isCliente6() && ctvNonArrotondato > 0 && ctvNonArrotondato < 1) {
					ctv = ctvNonArrotondato;
					ctvDelta = Double.isNaN(ctvDeltaSenzaArrotondamenti) ? ctvNonArrotondato : ctvDeltaSenzaArrotondamenti; // Se manca nel portafoglio in essere uso il ctv non arrotondato
					ctvOrig = Double.isNaN(ctvOld) ? 0 : ctvOld;
				}
				
				// Each saldo of the given portfolio is added to the matching temporary portfolio,
				// after the ctv of the title being updated has been overwritten in place. The
				// given portfolios therefore change as well.
				for (Object saldoObj : ptfPicking.getSaldi()) {
					SaldoSuitability saldoPicking = (SaldoSuitability) saldoObj;
					// The match is made on codiceCompleto against the requested code, so a saldo
					// whose full code differs from that code is not updated.
					if(codiceTitoloDaAggiornare.equalsIgnoreCase(saldoPicking.getCodiceCompleto())) saldoPicking.setCtv(ctv);
					richiesta51.getPtfPickingTemp().add(saldoPicking);
				}
				
				for (Object saldoObj : ptfPickingDelta.getSaldi()) {
					SaldoSuitability saldoPicking = (SaldoSuitability) saldoObj;
					if(codiceTitoloDaAggiornare.equalsIgnoreCase(saldoPicking.getCodiceCompleto())) saldoPicking.setCtv(ctvDelta);
					richiesta51.getPtfPickingDeltaTemp().add(saldoPicking);
				}
				
				for (Object saldoObj : ptfPickingOrig.getSaldi()) {
					SaldoSuitability saldoPicking = (SaldoSuitability) saldoObj;
					if(codiceTitoloDaAggiornare.equalsIgnoreCase(saldoPicking.getCodiceCompleto())) saldoPicking.setCtv(ctvOrig);
					richiesta51.getPtfPickingOrigTemp().add(saldoPicking);
				}
				
			}
		}
	}

	/**
	 * Se ho sbilanciato i ctv dei titoli pickati per rispettare i lotti minimi, devo tenere aggiornati
	 * sia il portafoglio originale che il portafoglio delta che il portafoglio picking
	 */
	private void aggiornaPortafogliPerDecrementoCtvTitoliPerRispettoLottiMinimi(List<TitoloPPE> listaTitoliPPE, PtfIsr ptfPicking, PtfIsr ptfPickingOrig, PtfIsr ptfPickingDelta) 
	{
		// ptfPickingOrig is not part of this null guard, although the loops below read it.
		if (listaTitoliPPE != null && ptfPicking != null && ptfPickingDelta != null) 
		{
			ListIterator<TitoloPPE> listaTitoliPPEIterator = listaTitoliPPE.listIterator();
			while (listaTitoliPPEIterator.hasNext()) 
			{
				TitoloPPE titoloPPE = listaTitoliPPEIterator.next();

				String codiceTitolo = titoloPPE.getCodice();

				// Only titles that the minimum-lot step gave a positive new amount are corrected;
				// marked codes, and composite codes outside Cliente0, are left untouched.
				if (titoloPPE.getNuovoCtvTitoloPerRispettoLottiMinimi() > 0 && !codiceTitolo.endsWith(PPEVariablesI.VALORE_MARCATURA.getValue()) && 
					(Util.isCliente0() || !codiceTitolo.contains(PPEVariablesI.VALORE_SEPARATORE_CODICE_TITOLO_COMPOSTO.getValue())))
				{
					for (Iterator iterPtfPicking = ptfPicking.getSaldi().iterator(); iterPtfPicking.hasNext();) 
					{
						SaldoSuitability saldoPtfPicking = (SaldoSuitability) iterPtfPicking.next();

						// The scan does not stop at the first match, so every matching picking
						// saldo takes the new amount.
						if(saldoPtfPicking.isSaldoPresenteDoppioCodice() && !saldoPtfPicking.isSaldoCodiceComposto() && 
							(!(Util.isCliente0() || Util.isCliente6()) && saldoPtfPicking.getCodiceCatalogo().equalsIgnoreCase(codiceTitolo) || 
							((Util.isCliente0() || Util.isCliente6()) && saldoPtfPicking.getCodiceCompleto().equalsIgnoreCase(codiceTitolo)))) 
						{
							saldoPtfPicking.setCtv(titoloPPE.getNuovoCtvTitoloPerRispettoLottiMinimi());
							
							// visto che sto modificando il ctv del portafoglio picking nel suo complesso, tale cambiamento deve essere riflesso sui portafogli delta e originali del titolo
							// in questione in caso di esistenza per lo stesso
							
							// individuo il portafoglio di origine
							for (Iterator iterPtfOrig = ptfPickingOrig.getSaldi().iterator(); iterPtfOrig.hasNext();) 
							{
								SaldoSuitability saldoPtfPicking2 = (SaldoSuitability) iterPtfOrig.next();
								
								// A saldo in the original or delta portfolio with an empty
								// catalogue code or full code is never matched.
								if(saldoPtfPicking2.getCodiceCatalogo() != null && saldoPtfPicking2.getCodiceCatalogo().trim().length() != 0 &&
									saldoPtfPicking2.getCodiceCompleto() != null && saldoPtfPicking2.getCodiceCompleto().trim().length() != 0 &&
									(!(Util.isCliente0() || Util.isCliente6()) && saldoPtfPicking2.getCodiceCatalogo().equalsIgnoreCase(saldoPtfPicking.getCodiceCatalogo()) || 
									((Util.isCliente0() || Util.isCliente6()) && saldoPtfPicking2.getCodiceCompleto().equalsIgnoreCase(saldoPtfPicking.getCodiceCompleto()))))
								{
									double ctvPtfOrig = saldoPtfPicking2.getCtv();
							
									for (Iterator iterPtfDelta = ptfPickingDelta.getSaldi().iterator(); iterPtfDelta.hasNext();) 
									{
										SaldoSuitability saldoPtfPicking3 = (SaldoSuitability) iterPtfDelta.next();
										
										if(saldoPtfPicking3.getCodiceCatalogo() != null && saldoPtfPicking3.getCodiceCatalogo().trim().length() != 0 &&
											saldoPtfPicking3.getCodiceCompleto() != null && saldoPtfPicking3.getCodiceCompleto().trim().length() != 0 &&
											(!(Util.isCliente0() || Util.isCliente6()) && saldoPtfPicking3.getCodiceCatalogo().equalsIgnoreCase(saldoPtfPicking.getCodiceCatalogo()) || 
											((Util.isCliente0() || Util.isCliente6()) && saldoPtfPicking3.getCodiceCompleto().equalsIgnoreCase(saldoPtfPicking.getCodiceCompleto()))))
										{
											// Delta is recomputed as new picking amount minus
											// original, e.g. new amount 1200 over an original 1000
											// gives delta 200. The original saldo itself is not
											// changed.
											saldoPtfPicking3.setCtv(titoloPPE.getNuovoCtvTitoloPerRispettoLottiMinimi() - ctvPtfOrig);
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	private double manageTitoliPerRispettoLottiMinimi(Richiesta51 richiesta, List<TitoloPPE> listaTitoliPPE, PtfIsr ptfPicking, PtfIsr ptfPickingDelta, PtfIsr ptfPickingOrig) 
	{
		// If an exclusion constraint applies to the unallocated-cash title, or under Cliente6, no
		// cash saldo is built and null flows through the next steps.
		boolean isVincoloEsclusionePerTitoloCashNonAllocato = GestorePPEUtils.isVincoloEsclusionePerTitoloCashNonAllocato(richiesta, listaTitoliPPE);
		
		SaldoSuitability saldoTitoloCashNonAllocato;
		
		if (!isVincoloEsclusionePerTitoloCashNonAllocato && !Util.isCliente6())
		{
			saldoTitoloCashNonAllocato = GestorePPEUtils.determinaSaldoPerTitoloCashNonAllocato(richiesta, listaTitoliPPE, Double.NaN);
		}
		else saldoTitoloCashNonAllocato = null;
		
		// The cash figure is worked out even when the saldo is null, and it becomes this method's
		// return value.
		double cashNonAllocato = GestorePPEUtils.calcolaCashNonAllocato(richiesta, listaTitoliPPE, saldoTitoloCashNonAllocato);
		
		// Reports whether the cash title was already in the picking portfolio and got its amount
		// updated there; this decides whether it is added or reconciled below.
		boolean isSaldoAggiornato = GestorePPEUtils.aggiornaSaldoPtfPickingFullTitoloCashNonAllocato(ptfPickingOrig, ptfPicking, saldoTitoloCashNonAllocato, listaTitoliPPE);
		
		addSaldoTitoloCashNonAllocato(richiesta, ptfPicking, ptfPickingDelta, ptfPickingOrig, saldoTitoloCashNonAllocato, isSaldoAggiornato);
		
		return cashNonAllocato;
	}

	public void addSaldoTitoloCashNonAllocato(Richiesta51 richiesta, PtfIsr ptfPicking, PtfIsr ptfPickingDelta, PtfIsr ptfPickingOrig, SaldoSuitability saldoTitoloCashNonAllocato, boolean isSaldoAggiornato) 
	{
		// A new cash title is a pure purchase: delta equals its ctv and original works out to 0,
		// e.g. ctv 300 gives delta 300 and original 0.
		if (saldoTitoloCashNonAllocato != null && !isSaldoAggiornato) 
		{
			double ctv = saldoTitoloCashNonAllocato.getCtv();
			double ctvOld = 0;
			double ctvDelta = ctv - ctvOld;
			double ctvOrig = ctv - ctvDelta;

			// Cliente6 identifies the cash title by its full code, other configurations by its
			// codice.
			String codiceTitoloCashNonAllocato = Util.isCliente6() ? saldoTitoloCashNonAllocato.getCodiceCompleto() : saldoTitoloCashNonAllocato.getCodice();
			
			// The cash saldo object itself goes into picking, while delta and original receive new
			// saldi built with quantity 0.
			ptfPicking.add(saldoTitoloCashNonAllocato);

			double vrDelta = GestorePPEUtils.getValoreRichiesta(codiceTitoloCashNonAllocato, ctvDelta, 0);
			SaldoSuitability saldoDelta = new SaldoSuitability(codiceTitoloCashNonAllocato, ctvDelta, 0, vrDelta, null, null);
			ptfPickingDelta.add(saldoDelta);
			
			double vrOrig = GestorePPEUtils.getValoreRichiesta(codiceTitoloCashNonAllocato, ctvOrig, 0);
			SaldoSuitability saldoOrig = new SaldoSuitability(codiceTitoloCashNonAllocato, ctvOrig, 0, vrOrig, null, null);
			ptfPickingOrig.add(saldoOrig);
		}
		else if (saldoTitoloCashNonAllocato != null && isSaldoAggiornato) 
		{
			SaldoSuitability saldoPicking = null;
			
			String codiceCompleto = null;
			String codiceCatalogo = null;
			String codiceTitolo = null;
			
			boolean saldoTrovato = false;
			
			Iterator<?> iterSaldi = ptfPicking.getSaldi().iterator();
			
			while (iterSaldi.hasNext()) 
			{
				saldoPicking = (SaldoSuitability) iterSaldi.next();
				
				codiceCompleto = saldoPicking.getCodiceCompleto();
				codiceCatalogo = saldoPicking.getCodiceCatalogo();
				// The same field choice is used to look up the held amount below: codiceCatalogo
				// in general, codiceCompleto for Cliente0 and Cliente6.
				codiceTitolo = !Util.isCliente0() && !Util.isCliente6() ? codiceCatalogo : codiceCompleto;

				if((!Util.isCliente0() && !Util.isCliente6() && codiceCatalogo != null && codiceCatalogo.trim().length() != 0 && codiceCatalogo.equalsIgnoreCase(saldoTitoloCashNonAllocato.getCodiceCatalogo())) ||
					(Util.isCliente0() || Util.isCliente6()) && codiceCompleto != null && codiceCompleto.trim().length() != 0 && codiceCompleto.equalsIgnoreCase(saldoTitoloCashNonAllocato.getCodiceCompleto()))
				{
					saldoTrovato = true;
					break;
				}
			}
			
			// Titolo cash non allocato non presente nel portafoglio picking
			if (!saldoTrovato) return;
			
			double ctvDelta;
			double ctvOrig;
			
			double ctv = saldoPicking.getCtv();
			double ctvOld = 0d;
			
			// The held amount counts only if the title is in the portfolio in essere; otherwise
			// ctvOld stays 0 and the whole picking amount becomes delta.
			if(GestoreTitoli.getInstance().isTitoloInPtfInEssere(richiesta, codiceTitolo)) {
				for (Iterator<?> iterSaldiPtfInEssere = richiesta.getPtfInEssere().getSaldi().iterator(); iterSaldiPtfInEssere.hasNext();) 
				{
					SaldoSuitability saldoPtfInEssere = (SaldoSuitability) iterSaldiPtfInEssere.next();
	
					String codice = !Util.isCliente0() && !Util.isCliente6() ? saldoPtfInEssere.getCodiceCatalogo() : saldoPtfInEssere.getCodiceCompleto();
					
					if(codice != null && codice.trim().length() != 0 && codice.equalsIgnoreCase(codiceTitolo)) {
						ctvOld = saldoPtfInEssere.getCtv();
						break;
					}
				}
			}
			
			// Delta is picking minus held and original equals the held amount, e.g. picking 300
			// with 100 held gives delta 200 and original 100.
			ctvDelta = ctv - ctvOld;
			ctvOrig = ctv - ctvDelta;
			
			// Valori richiesta are computed on the catalogue code, while the saldi are created
			// with codiceTitolo.
			double vrDelta = GestorePPEUtils.getValoreRichiesta(codiceCatalogo, ctvDelta, 0);
			SaldoSuitability saldoDelta = new SaldoSuitability(codiceTitolo, ctvDelta, 0, vrDelta, null, null);
			// The existing delta and original entries for this title are updated through
			// GestorePPEUtils with the saldi built here, instead of extra saldi being added.
			GestorePPEUtils.aggiornaSaldoPtfDeltaPtfOrigTitoloCashNonAllocato(ptfPickingDelta, saldoDelta);
						
			double vrOrig = GestorePPEUtils.getValoreRichiesta(codiceCatalogo, ctvOrig, 0);
			SaldoSuitability saldoOrig = new SaldoSuitability(codiceTitolo, ctvOrig, 0, vrOrig, null, null);
			GestorePPEUtils.aggiornaSaldoPtfDeltaPtfOrigTitoloCashNonAllocato(ptfPickingOrig, saldoOrig);
		}
	}
}
