/*
 * Computes, for each title in the request's allocation domain, a lot-rounded maximum allocable
 * amount and an investment-cap type under the duration check, and returns the clones keyed by
 * code. eseguiSimulazione scales the cap by plan duration over computed duration. getCtvMax lowers
 * the cap bucket by bucket against the old portfolio's value and the selected holdings, whose
 * buckets are recomputed from residual duration. Titles left with nothing go into the request's
 * exclusion set.
 */
package it.eltavan.ppe.algoritmi.simulazioni;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabileI;
import eltavan.riskEngine.ppe.supplier.GestorePPEUtils;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.suitabilityEngine.model.InfoAggiuntivaSE;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.governance.ParametriCatalogoSuitabilityI;
import eltavan.riskEngine.suitabilityEngine.model.governance.impl.ParametriCatalogo12;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.SupplierSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.tmd.CalcolatoreTMD12;
import eltavan.utility.RiskEngineException;

public class SimulazioneTMD12 extends SupplierSuitability implements SimulazioneI {
	private static final Logger logger = Logger.getLogger(SimulazioneTMD12.class);
	/**
	 * Outcome of the last run. It stays 2 until a title reaches the horizon cap; after that it is
	 * 0 or 1, depending on whether the last such title was non-improving or improving.
	 */
	private int esito = -1;
	public static final String codice = "SIM_TMD_12";
	@Override
	public Map<String, ? extends TitoloMassimoAllocabileI> eseguiSimulazione(Messaggio messaggio) throws RiskEngineException {
		Map<String, TitoloMassimoAllocabile> titoloMassimoAllocabileMap = new HashMap<String, TitoloMassimoAllocabile>();
		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();
		double ii=richiesta54.getParametriPicking().getImportoInvestibile();
		double correzioneEuro = PPEVariablesI.CORREZIONE_II_MAX_INV_EURO.doubleValue();
		setEsito(2);
		for (TitoloMassimoAllocabileI tit : richiesta54.getListaTitoliMassimoAllocabileDominio()) {
			TitoloMassimoAllocabile titolo = ((TitoloMassimoAllocabile) tit).cloneMe();
			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap().get(titolo.getCodice());
			if (infoTitoloSelezionabile == null) {
				continue;
			}
			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
			SaldoSuitability saldo = infoTitoloSelezionabile.getSaldo();
			String codiceCatalogo=saldo==null?null:saldo.getSecondoCodice();
			
			// The per-title free amount is the largest of the minimum lot, the invested amount and
			// the correction constant.
			double importoInvestibileLibero = Math.max(infoTitoloSelezionabile.getLottoMinimoPerSimulazioni(),
					Math.max(ii,correzioneEuro));
			double ctvMaxTitolo = 0;
			Set<String> titEsc = richiesta54.getTitoliDaEscludereDaMassimoAllocabileDominioSet();
			boolean titDaEsc = titEsc.contains(codiceCompleto);
			ParametriCatalogoSuitabilityI p = GestoreSuitability.getInstance().getParametroCatalogo(codiceCatalogo);
			boolean noMifid = ((ParametriCatalogo12) p).isNotMifid();
			int tmi = 0;
			boolean condInf = false;
			boolean appropriatezza=richiesta54.isAppropriatezza();
			if (noMifid) {
				logger.debug("Titolo no mifid: " +codiceCompleto);
			}
			
			// A title keeps a cap of 0 if it has no catalogue code, is already excluded, is not
			// MiFID, or is flagged inadequate outside appropriateness mode.
			if (codiceCatalogo==null || titDaEsc || noMifid
					//non entro nel controllo se sono in appropriato mentre lo faccio se sono inadeguato controllo il flag
					|| (!appropriatezza && infoTitoloSelezionabile.isInadeguatoControlloTMDperPtfTest())) {
				titolo.setCtvMassimo(ctvMaxTitolo);
			} else {
				// In appropriateness mode the whole free amount is allowed, and the title counts
				// as within the horizon.
				if (appropriatezza) {
					condInf = true;
					ctvMaxTitolo = importoInvestibileLibero;
				} else {
					// durataPiano is taken from the first property of the clone's balance with
					// that name, matched case-insensitively. A value that does not parse makes
					// Double.valueOf throw.
					Double durataPiano = null;
					SaldoSuitability s = titolo.getSaldo();
					if (s != null) {
						List<InfoAggiuntivaSE> l=s.getProperties();
						if (l!=null) {
							for (InfoAggiuntivaSE ia : l) {
								if ("durataPiano".equalsIgnoreCase(ia.getKey())) {
									durataPiano = new Double(Double.valueOf(ia.getValue()));
									break;
								}
							}
						}
					}
					double omd = new CalcolatoreTMD12().calcolaTMD(saldo,null);
					// The ratio is 1 when the plan duration is missing or zero, or the computed
					// duration is not positive. Example: plan 5 over duration 10 halves the cap,
					// while a ratio above 1 is cut back to the free amount further down.
					double coeff = (durataPiano==null || durataPiano.doubleValue()==0 || omd<=0)?1d:durataPiano.doubleValue()/omd;
					double[] orizzontiTemporali = GestorePPEUtils.settaPercentualiOrizzontiTemporali(richiesta54);
					int indiceOrizzonteTemporaleTitoloPerSimulazione = infoTitoloSelezionabile.getIndiceOrizzonteTemporalePerSimulazione();
					boolean migliorativa = infoTitoloSelezionabile.isMigliorativoControlloSuitabilityTMDPerPtfTest();
					int indiceBucketConCumulataUgualeSommaTotaleBucket = calcolaIndiceBucketConCumulataUgualeSommaTotaleBucket(orizzontiTemporali);
					// Example: shares [0.5,0.5,0,0] give index 2, so titles at index 0 to 2 are
					// within the horizon.
					condInf=indiceOrizzonteTemporaleTitoloPerSimulazione <= indiceBucketConCumulataUgualeSommaTotaleBucket;
					if (!migliorativa){
						setEsito(0);
						ctvMaxTitolo = getCtvMax(richiesta54, infoTitoloSelezionabile, ctvMaxTitolo, indiceOrizzonteTemporaleTitoloPerSimulazione,
								importoInvestibileLibero, orizzontiTemporali);
					} else {
						setEsito(1);
						// An improving title within the horizon gets the full free amount;
						// otherwise its cap stays 0.
						if (condInf) {
							ctvMaxTitolo=importoInvestibileLibero;
						}
					}
					ctvMaxTitolo = Math.min(importoInvestibileLibero,ctvMaxTitolo*coeff);
				}
			}
			// The type is 3 for the full free amount within the horizon, 2 for the full amount
			// otherwise, 1 for a partial amount and 0 for none. The exact comparisons work because
			// the cap is assigned the free amount itself or comes from Math.min.
			if (ctvMaxTitolo==importoInvestibileLibero && condInf) {
				tmi=3;
			} else if (ctvMaxTitolo==importoInvestibileLibero) {
				tmi=2;
			} else if (ctvMaxTitolo!=0) {
				tmi=1;
			}
			logger.debug("SIM_TMD_12 " + titolo.getCodice() + " tipoMaxInv: " + tmi);
			// The original domain entry keeps the lower of its earlier type and this one, so
			// across runs the most restrictive type is kept.
			Integer tipoMaxInv = ((TitoloMassimoAllocabile) tit).getTipoMaxInv();
			int tipo=tipoMaxInv==null? tmi : Math.min(tmi, tipoMaxInv.intValue());
			((TitoloMassimoAllocabile) tit).setTipoMaxInv(tipo);
			titolo.setTipoMaxInv((tipo));
			double ctvMaxTitoloArrotondato = infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMaxTitolo);
			// A cap that rounds to 0 adds the full code to the exclusion set. The TMDMIGL_12
			// failure is recorded only for titles that were not excluded before this run.
			if (ctvMaxTitoloArrotondato == 0) {
				titEsc.add(codiceCompleto);
				if (!titDaEsc) {
					String[] fallimento = new String[2];
					fallimento[0] = "TMDMIGL_12";
					fallimento[1] = "Controllo OMD fallito";
					titolo.getFallimenti().add(fallimento);
				}
			}
			double ctvMantengoPerRisposta = 0;
			titolo.setCtvMassimo(ctvMantengoPerRisposta + ctvMaxTitoloArrotondato);
			if (logger.isDebugEnabled())
				logger.debug("SIM_TMD_12 " + titolo.getCodice() + " ctvMassimo: " + titolo.getCtvMassimo());
			titoloMassimoAllocabileMap.put(titolo.getCodice(), titolo);

		}
		return titoloMassimoAllocabileMap;
	}
	
	/**
	 * Starts from the free amount and walks buckets from the title's index down to 1. For each
	 * bucket whose cumulative share is below the total, the cap drops to (share x old portfolio
	 * value - selected holdings there) / (1 - share), floored at 0; the free-amount factors cancel
	 * when the free amount is non-zero. Example: shares [0.5,0.3,0.2], index 2, old value 1000,
	 * free 400. Bucket 2 with holdings 300 gives 400, and bucket 1 with holdings 780 gives
	 * 20/0.2=100, so the result is 100. Index 0 returns the free amount.
	 */
	private double getCtvMax(Richiesta54 richiesta54, InfoTitoloSelezionabile infoTitoloSelezionabile, double ctvMaxTitolo, int indiceOrizzonteTemporaleTitoloPerSimulazione,
			double importoInvestibileLibero, double[] orizzontiTemporali) {
		double sommaPercOT = calcolaSommaPercOT(orizzontiTemporali);
		ctvMaxTitolo=importoInvestibileLibero;
		double ctvOld = GestorePortafogliSE.getCtvPtf(richiesta54.getPtfOld());
		for (int i = indiceOrizzonteTemporaleTitoloPerSimulazione; i > 0; i--) {
			double cumulataPerBucket = calcolaCumulataPerBucket(i, orizzontiTemporali);
			if (indiceOrizzonteTemporaleTitoloPerSimulazione > 0 && cumulataPerBucket < sommaPercOT) {
					double cumulataPtfSelezionatoPerBucket = calcolaCumulataPtfSelezionatoPerBucket(richiesta54,
							i);
					ctvMaxTitolo = Math
							.min(ctvMaxTitolo,
									Math.min(
											Math.max(
													(cumulataPerBucket * ctvOld - cumulataPtfSelezionatoPerBucket)
															/ (importoInvestibileLibero
																	- importoInvestibileLibero * cumulataPerBucket)
															* (importoInvestibileLibero),
													0), importoInvestibileLibero));
				}
			}
		return ctvMaxTitolo;
	}

	/**
	 * Each selected balance is placed in a bucket by its residual duration. Its catalogue
	 * parameters, value and quantity build a TMD balance, whose duration under the request's MiFID
	 * service is placed among the request's horizons. A balance at or above indiceBucket adds its
	 * own value.
	 */
	private double calcolaCumulataPtfSelezionatoPerBucket(Richiesta54 richiesta54, int indiceBucket) {
		double cumulata = 0;
		GestoreSuitability gs = GestoreSuitability.getInstance();
		for (Object saldoObj : richiesta54.getPtfSelezionato().getSaldi()) {
			SaldoSuitability saldo = (SaldoSuitability) saldoObj;
			String codiceCatalogo=GestoreSuitability.recuperaCodiceCatalogo12(saldo, true);
			ParametriCatalogoSuitabilityI pc=gs.getParametroCatalogo(
					codiceCatalogo); 
			double ctv = GestoreTitoli.getInstance().getCtvInPtfCodiceCatalogoCompleto(richiesta54.getPtfSelezionato(), null,null,saldo.getCodiceCompleto());
			double qta = GestoreTitoli.getInstance().getQtaInPtfCodiceCatalogo(richiesta54.getPtfSelezionato(), null,null,saldo.getCodiceCompleto());
			SaldoSuitability saldoTMD = GestorePPEUtils.creaSaldoSuitabilityPerCalcoloTMDunificato12(richiesta54, saldo, (ParametriCatalogo12) pc,
					ctv, qta, null, null);
			double tempoResiduo=new CalcolatoreTMD12().calcolaTMD(saldoTMD,richiesta54.getParametriMifid().getServizio());
			double[] orizzontiTemporali = GestorePPEUtils.settaOrizzontiTemporali(richiesta54);
			int iots=GestorePPEUtils.calcolaIndiceOrizzonteTemporale(tempoResiduo, orizzontiTemporali);
			if (iots >= indiceBucket) {
				cumulata += saldo.getCtv();
			}
		}
		return cumulata;
	}


	/**
	 * Uses the same share sum as the horizon cap: the first n - indiceBucket shares, and 0 when
	 * the index is n or more.
	 */
	private double calcolaCumulataPerBucket(int indiceBucket, double[] valoriOrizzontiTemporali) {
		double cumulata = 0;
		int nBucket = valoriOrizzontiTemporali.length;
		int posizioneBucket = nBucket - indiceBucket - 1;
		for (int i = 0; i <= posizioneBucket && i <= nBucket - 1; i++) {
			cumulata += valoriOrizzontiTemporali[i];
		}
		return cumulata;
	}

	private double calcolaSommaPercOT(double[] valoriOrizzontiTemporali) {
		double sommaPercOT = 0;
		for (int i = 0; i < valoriOrizzontiTemporali.length; i++) {
			sommaPercOT += valoriOrizzontiTemporali[i];
		}
		return sommaPercOT;
	}
	

	/**
	 * Adds shares from the front and returns n - i - 1 at the first position i where the running
	 * sum reaches the total. Example: [0.5,0.5,0,0] reaches 1.0 at i=1 and returns 2. An empty
	 * array returns 0.
	 */
	private int calcolaIndiceBucketConCumulataUgualeSommaTotaleBucket(
			double[] valoriOrizzontiTemporali) {
		double sommaPercOT = calcolaSommaPercOT(valoriOrizzontiTemporali);
		double cumulata = 0;
		int nBucket = valoriOrizzontiTemporali.length;
		for (int i = 0; i <= nBucket - 1; i++) {
			cumulata += valoriOrizzontiTemporali[i];
			if (cumulata >= sommaPercOT) {
				return nBucket - i - 1;
			}
		}
		return 0;
	}

	/**
	 * @return the codice
	 */
	@Override
	public String getCodice() {
		return codice;
	}

	/**
	 * @return the esito
	 */
	@Override
	public int getEsito() {
		return esito;
	}

	/**
	 * @param esito
	 *            the esito to set
	 */
	public void setEsito(int esito) {
		this.esito = esito;
	}
	

}
