/*
 * Checks one portfolio constraint against two sets of weights: each security's weight after
 * optimization and its weight in the picking portfolio after elaboration. The constraint is either
 * a min/max band on one TitoloPPE or a summed weight compared with a limit in a VincoloPPE. Each
 * constructor gathers the covered securities into titoliInVincoloMap, sums both weights, builds a
 * readable constraint string, then sets the two satisfied flags from those sums. The constructors
 * taking t2p and p2t may also compute deltaP, the weight still free, which the update methods
 * consume before re-checking.
 */
package eltavan.riskEngine.ppe.model;

import it.eltavan.paaengine.logic.Util;
import it.eltavan.paaengine.pickingEngine.model.TitoloType;
import it.eltavan.utility.engines.EngineUtils;

import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;

public class InfoVincolo {
	
	private static final String UGUALE = "=";
	private static final String MINORE_UGUALE = "<=";
	private static final String MAGGIORE_UGUALE = ">=";
	/**
	 * Exactly one of titoloPPE and vincoloPPE is set by a constructor; every dispatcher below
	 * tests titoloPPE first, so it wins if both are later set through the setters.
	 */
	private TitoloPPE titoloPPE = null;
	private VincoloPPE vincoloPPE = null;
	private Richiesta51 richiesta51;
	/**
	 * Read only by the list-based multi-security path, and cast element by element to TitoloPPE
	 * there.
	 */
	private List<? extends TitoloType> listaTitoli = null;
	private boolean vincoloSingoloTitolo = false;
	private boolean vincoloMultiTitolo = false;
	private String vincoloString = "";
	/**
	 * Keyed by security code, so a code met twice keeps only its last entry while both sums still
	 * add its weights each time.
	 */
	private Map<String, InfoTitoloInVincolo> titoliInVincoloMap = new HashMap<String, InfoTitoloInVincolo>();
	/**
	 * Both sums start at 0 because the multi-security paths add to them with +=; the
	 * single-security path overwrites them instead.
	 */
	private double sommaPesiTitoliInVincolo = 0;
	private double sommaPesiTitoliInVincoloPostElaborazione = 0;
	private boolean vincoloSoddisfattoPostOttimizzazione = false;
	private boolean vincoloSoddisfattoPostElaborazione = false;
	/**
	 * Code-to-position map; p2t maps the position back to the security, so a code is resolved as
	 * p2t.get(t2p.get(code)).
	 */
	private Map<String, Integer> t2p;
	private Map<Integer, TitoloType> p2t;
	/**
	 * Weight still free under the constraint; stays 0 unless a determinaDeltaP variant runs, and
	 * is reduced by the update methods, never below 0.
	 */
	private double deltaP = 0;
	
	/**
	 * Order matters: the sums filled by determinaTitoliInVincolo are what both satisfaction checks
	 * read, so the checks must come after it.
	 */
	public InfoVincolo(Richiesta51 richiesta51, TitoloPPE titoloPPE){
		super();
		setTitoloPPE(titoloPPE);
		setRichiesta51(richiesta51);
		vincoloSingoloTitolo = true;
		vincoloMultiTitolo = false;
		determinaTitoliInVincolo();
		verificaSoddisfacimentoVincoloPostOttimizzazione();
		verificaSoddisfacimentoVincoloPostElaborazione();
	}

	/**
	 * Finds nothing through t2p or p2t for a single security; they only change the satisfaction
	 * checks, which test the weight array in getMvPtfO instead of the InfoTitoloPPE entry. deltaP
	 * needs the post-elaboration sum, so it is computed last.
	 */
	public InfoVincolo(Richiesta51 richiesta51, TitoloPPE titoloPPE, Map<String, Integer> t2p, Map<Integer, TitoloType> p2t) {
		super();
		setTitoloPPE(titoloPPE);
		setRichiesta51(richiesta51);
		setT2p(t2p);
		setP2t(p2t);
		vincoloSingoloTitolo = true;
		vincoloMultiTitolo = false;
		determinaTitoliInVincolo();
		verificaSoddisfacimentoVincoloPostOttimizzazione8();
		verificaSoddisfacimentoVincoloPostElaborazione8();
		if (Util.isCliente8()) {
			determinaDeltaP(titoloPPE);
		}
	}
	
	/**
	 * Each element of listaTitoli must be a TitoloPPE, since the gathering step casts every
	 * element to that type.
	 */
	public InfoVincolo(Richiesta51 richiesta51, VincoloPPE vincoloPPE, List<? extends TitoloType> listaTitoli) {
		super();
		setVincoloPPE(vincoloPPE);
		setRichiesta51(richiesta51);
		this.listaTitoli = listaTitoli;
		vincoloSingoloTitolo = false;
		vincoloMultiTitolo = true;
		determinaTitoliInVincolo();
		verificaSoddisfacimentoVincoloPostOttimizzazione();
		verificaSoddisfacimentoVincoloPostElaborazione();
	}

	/**
	 * Gathers securities through t2p and p2t, but checks satisfaction with the same VincoloPPE
	 * rules as the list-based constructor.
	 */
	public InfoVincolo(Richiesta51 richiesta51, VincoloPPE vincoloPPE, Map<String, Integer> t2p, Map<Integer, TitoloType> p2t) {
		super();
		setVincoloPPE(vincoloPPE);
		setRichiesta51(richiesta51);
		setT2p(t2p);
		setP2t(p2t);
		vincoloSingoloTitolo = false;
		vincoloMultiTitolo = true;
		determinaTitoliInVincolo8();
		verificaSoddisfacimentoVincoloPostOttimizzazione8();
		verificaSoddisfacimentoVincoloPostElaborazione8();
		if(Util.isCliente8())
			determinaDeltaP(vincoloPPE);
	}

	/**
	 * -1 marks an unset bound; this is true only when both bounds are unset, and
	 * minMaxInizializzati only when both are set, so a half-open band makes both false.
	 */
	private static boolean minMaxNonInizializzati(double min, double max){
		return EngineUtils.areEqual(min, -1) && EngineUtils.areEqual(max, -1);
	}

	private static boolean minMaxInizializzati(double min, double max){
		return !EngineUtils.areEqual(min, -1) && !EngineUtils.areEqual(max, -1);
	}

	

	/**
	 * With both bounds unset the whole weight is free, so deltaP is 1.
	 */
	private void determinaDeltaP(TitoloPPE t) {
		double min = t.getMin();
		double max = t.getMax();
		if(minMaxNonInizializzati(min, max)) {
			deltaP = 1;
			return;			
		}
		
		// In deltaP non considero le sostituzioni. Quindi delta e' solo la posizione che posso utilizzare per inserire qualche titolo
		double ptpe = getSommaPesiTitoliInVincoloPostElaborazione();
		// For a band min 0.1, max 0.3 and post-elaboration sum 0.25, deltaP = max(0.3 - 0.25, 0) =
		// 0.05; when min equals max deltaP keeps its current value.
		if(min != max)
			deltaP = Math.max(max - ptpe, 0);

	}
	
	/**
	 * For tipo 0 or 1 with limit 0.3 and sum 0.1, deltaP = 0.2; for tipo 2 the free weight is what
	 * is left up to 1, so sum 0.4 gives 0.6. Any other tipo leaves deltaP unchanged.
	 */
	private void determinaDeltaP(VincoloPPE v) {		
		int tc = v.getTipoConfronto();
		double limite = v.getLimite();
		double smtivpe = getSommaPesiTitoliInVincoloPostElaborazione();
		
		// In deltaP non considero le sostituzioni. Quindi delta e' solo la posizione che posso utilizzare per inserire qualche titolo
		if(tc == 0 || tc == 1)  // Uguale o minore uguale
			deltaP = Math.max(limite - smtivpe, 0);
		else if(tc == 2) // Maggiore uguale
			deltaP = Math.max(1 - smtivpe, 0);
	}

	
	/**
	 * Differs from determinaTitoliInVincolo only in the multi-security case, where securities come
	 * from t2p and p2t instead of listaTitoli.
	 */
	private void determinaTitoliInVincolo8() {
		if(titoloPPE != null)
			determinaTitoliInVincolo(titoloPPE);
		else if(vincoloPPE != null)
			determinaTitoliInVincolo8(vincoloPPE);
	}
	
	private void determinaTitoliInVincolo() {
		if(titoloPPE != null)
			determinaTitoliInVincolo(titoloPPE);
		else if(vincoloPPE != null)
			determinaTitoliInVincolo(vincoloPPE);
	}

	private void verificaSoddisfacimentoVincoloPostElaborazione(){
		if(titoloPPE != null)
			verificaSoddisfacimentoVincoloPostElaborazione(titoloPPE);
		else if(vincoloPPE != null)
			verificaSoddisfacimentoVincoloPostElaborazione(vincoloPPE);
	}
	
	/**
	 * Only the single-security check has an 8 variant; a VincoloPPE is checked by the same method
	 * as in the list-based path.
	 */
	private void verificaSoddisfacimentoVincoloPostElaborazione8(){
		if(titoloPPE != null)
			verificaSoddisfacimentoVincoloPostElaborazione8(titoloPPE);
		else if(vincoloPPE != null)
			verificaSoddisfacimentoVincoloPostElaborazione(vincoloPPE);
	}
	
	private void verificaSoddisfacimentoVincoloPostOttimizzazione(){
		if(titoloPPE != null)
			verificaSoddisfacimentoVincoloPostOttimizzazione(titoloPPE);
		else if(vincoloPPE != null)
			verificaSoddisfacimentoVincoloPostOttimizzazione(vincoloPPE);
	}

	private void verificaSoddisfacimentoVincoloPostOttimizzazione8(){
		if(titoloPPE != null)
			verificaSoddisfacimentoVincoloPostOttimizzazione8(titoloPPE);
		else if(vincoloPPE != null)
			verificaSoddisfacimentoVincoloPostOttimizzazione(vincoloPPE);
	}
	
	/**
	 * Sets the flag only to true, never back to false, so a flag once set survives later
	 * re-checks.
	 */
	private void verificaSoddisfacimentoVincoloPostElaborazione(TitoloPPE titoloPPE){
		
		//Se sono il min e il max del vincolo non inizializzati, allora l'uguaglianza sarà soddisfatta
		
		double min = titoloPPE.getMin();
		double max = titoloPPE.getMax();
		String codiceTitolo = titoloPPE.getCodice();
		InfoTitoloPPE infoTitoloPPE = richiesta51.getInfoTitoliMap().get(codiceTitolo);
		
		// A security with no InfoTitoloPPE entry leaves the flag at its current value.
		if(infoTitoloPPE == null)
			return;
		
		double tolleranza = PPEVariablesI.TOLL_MANTENGO_ESATTO.doubleValue();
		
		
		// A held security with an exact target passes within TOLL_MANTENGO_ESATTO, which is
		// checked before the provenance tolerance.
		if(infoTitoloPPE.isTitoloInMantengo() && minMaxInizializzati(min, max) && min == max
				&& Math.abs(min-sommaPesiTitoliInVincoloPostElaborazione) <= tolleranza){
			setVincoloSoddisfattoPostElaborazione(true);
			return;
		}
		
		// Provenance 0 is the request, 1 the strategy; any other value gets zero tolerance, so its
		// equality must match exactly.
		int provenienzaVincolo = titoloPPE.getProvenienzaVincolo();
		tolleranza = 0D;
		
		if(provenienzaVincolo == 0)
			tolleranza = PPEVariablesI.TOLL_UGUAGLIANZE_DISUGUAGLIANZE_SINGOLO_TITOLO_DA_RICHIESTA.doubleValue();
		else if(provenienzaVincolo == 1)
			tolleranza = PPEVariablesI.TOLL_UGUAGLIANZE_DISUGUAGLIANZE_SINGOLO_TITOLO_DA_STRATEGIA.doubleValue();
		// A range is inclusive at both ends with no tolerance, so min 0.1, max 0.3 and sum 0.3
		// passes; a max of -1 leaves it open above, so min 0.1 alone accepts 0.4. For equality,
		// min = max = 0.2 with tolerance 0.01 accepts a sum of 0.205.
		if(minMaxNonInizializzati(min, max) ||
				(min != max && min <= sommaPesiTitoliInVincoloPostElaborazione 
				&& (EngineUtils.areEqual(max, -1) || max >= sommaPesiTitoliInVincoloPostElaborazione)) ||
				(min == max &&  Math.abs(min-sommaPesiTitoliInVincoloPostElaborazione) <= tolleranza) 
				)
			setVincoloSoddisfattoPostElaborazione(true);
	}

	/**
	 * Same rules as the version reading InfoTitoloPPE, except that a security counts as held when
	 * its first weight in getMvPtfO is above 0; a missing or empty array just skips the held
	 * shortcut instead of returning.
	 */
	private void verificaSoddisfacimentoVincoloPostElaborazione8(TitoloPPE titoloPPE){
		
		//Se sono il min e il max del vincolo non inizializzati, allora l'uguaglianza sara' soddisfatta
		double min = titoloPPE.getMin();
		double max = titoloPPE.getMax();
		String codiceTitolo = titoloPPE.getCodice();
		
		double[] pesi = richiesta51.getMvPtfO().get(codiceTitolo);
		double tolleranza = PPEVariablesI.TOLL_MANTENGO_ESATTO.doubleValue();

		if(pesi != null && pesi.length > 0 && pesi[0] > 0 && minMaxInizializzati(min, max) && min == max
				&& Math.abs(min-sommaPesiTitoliInVincoloPostElaborazione) <= tolleranza){
			setVincoloSoddisfattoPostElaborazione(true);
			return;
		}
		
		int provenienzaVincolo = titoloPPE.getProvenienzaVincolo();
		tolleranza = 0D;
		
		if(provenienzaVincolo == 0)
			tolleranza = PPEVariablesI.TOLL_UGUAGLIANZE_DISUGUAGLIANZE_SINGOLO_TITOLO_DA_RICHIESTA.doubleValue();
		else if(provenienzaVincolo == 1)
			tolleranza = PPEVariablesI.TOLL_UGUAGLIANZE_DISUGUAGLIANZE_SINGOLO_TITOLO_DA_STRATEGIA.doubleValue();
		if(minMaxNonInizializzati(min, max) ||
				(min != max && min <= sommaPesiTitoliInVincoloPostElaborazione 
				&& (EngineUtils.areEqual(max, -1) || max >= sommaPesiTitoliInVincoloPostElaborazione)) ||
				(min == max &&  Math.abs(min-sommaPesiTitoliInVincoloPostElaborazione) <= tolleranza) 
				)
			setVincoloSoddisfattoPostElaborazione(true);
	}
	
	/**
	 * Moves deltaP of free weight into the post-elaboration sum: with this.deltaP 0.2, sum 0.1 and
	 * deltaP 0.05, the free weight becomes 0.15 and the sum 0.15 before the re-check.
	 */
	public void updateVerificaSoddisfacimentoVincoloPostElaborazione8(TitoloPPE titoloPPE, double deltaP) {
        double diff = this.deltaP - deltaP;
        this.deltaP = diff < 0 ? 0 : diff;
        // The sum grows by the full amount even when it exceeds the remaining free weight, which
        // only floors at 0.
        sommaPesiTitoliInVincoloPostElaborazione += deltaP;
        verificaSoddisfacimentoVincoloPostElaborazione8(titoloPPE);
    }

	/**
	 * Same three cases as the post-elaboration check, but measured on the post-optimization sum
	 * taken from getPeso.
	 */
	private void verificaSoddisfacimentoVincoloPostOttimizzazione(TitoloPPE titoloPPE){
		
		//Se sono il min e il max del vincolo non inizializzati, allora l'uguaglianza sara' soddisfatta
		 
		double min = titoloPPE.getMin();
		double max = titoloPPE.getMax();
		String codiceTitolo = titoloPPE.getCodice();
		InfoTitoloPPE infoTitoloPPE = richiesta51.getInfoTitoliMap().get(codiceTitolo);
		
		if(infoTitoloPPE == null)
			return;
		
		double tolleranza = PPEVariablesI.TOLL_MANTENGO_ESATTO.doubleValue();
		if(infoTitoloPPE.isTitoloInMantengo() && minMaxInizializzati(min, max) && min == max
				&& Math.abs(min-sommaPesiTitoliInVincolo) <= tolleranza){
			setVincoloSoddisfattoPostOttimizzazione(true);
			return;
		}
		
		int provenienzaVincolo = titoloPPE.getProvenienzaVincolo();
		tolleranza = 0D;
		
		if(provenienzaVincolo == 0)
			tolleranza = PPEVariablesI.TOLL_UGUAGLIANZE_DISUGUAGLIANZE_SINGOLO_TITOLO_DA_RICHIESTA.doubleValue();
		else if(provenienzaVincolo == 1)
			tolleranza = PPEVariablesI.TOLL_UGUAGLIANZE_DISUGUAGLIANZE_SINGOLO_TITOLO_DA_STRATEGIA.doubleValue();
		if(minMaxNonInizializzati(min, max) ||
				(min != max && min <= sommaPesiTitoliInVincolo && (EngineUtils.areEqual(max, -1) || max >= sommaPesiTitoliInVincolo)) ||
				(min == max &&  Math.abs(min-sommaPesiTitoliInVincolo) <= tolleranza) 
				)
			setVincoloSoddisfattoPostOttimizzazione(true);
	}

	/**
	 * Uses the getMvPtfO weight array as the held test, as in the post-elaboration 8 variant.
	 */
	private void verificaSoddisfacimentoVincoloPostOttimizzazione8(TitoloPPE titoloPPE){
		
		//Se sono il min e il max del vincolo non inizializzati, allora l'uguaglianza sara' soddisfatta
		 
		double min = titoloPPE.getMin();
		double max = titoloPPE.getMax();
		String codiceTitolo = titoloPPE.getCodice();
		
		double[] pesi = richiesta51.getMvPtfO().get(codiceTitolo);
		double tolleranza = PPEVariablesI.TOLL_MANTENGO_ESATTO.doubleValue();
		if(pesi != null && pesi.length > 0 && pesi[0] > 0 && minMaxInizializzati(min, max) && min == max
				&& Math.abs(min-sommaPesiTitoliInVincolo) <= tolleranza){
			setVincoloSoddisfattoPostOttimizzazione(true);
			return;
		}
		
		int provenienzaVincolo = titoloPPE.getProvenienzaVincolo();
		tolleranza = 0D;
		
		if(provenienzaVincolo == 0)
			tolleranza = PPEVariablesI.TOLL_UGUAGLIANZE_DISUGUAGLIANZE_SINGOLO_TITOLO_DA_RICHIESTA.doubleValue();
		else if(provenienzaVincolo == 1)
			tolleranza = PPEVariablesI.TOLL_UGUAGLIANZE_DISUGUAGLIANZE_SINGOLO_TITOLO_DA_STRATEGIA.doubleValue();
		if(minMaxNonInizializzati(min, max) ||
				(min != max && min <= sommaPesiTitoliInVincolo && (EngineUtils.areEqual(max, -1) || max >= sommaPesiTitoliInVincolo)) ||
				(min == max &&  Math.abs(min-sommaPesiTitoliInVincolo) <= tolleranza) 
				)
			setVincoloSoddisfattoPostOttimizzazione(true);
	}
	
	/**
	 * Unlike the single-security checks, this sets the flag to the comparison result, so a
	 * re-check can turn it back to false; an unknown tipoConfronto leaves it alone.
	 */
	private void verificaSoddisfacimentoVincoloPostElaborazione(VincoloPPE vincoloPPE){
		int tipoConfronto = vincoloPPE.getTipoConfronto();
		double limite = vincoloPPE.getLimite();
		int provenienzaVincolo = vincoloPPE.getProvenienzaVincolo();
		double tolleranza = 0D;
		// Inequalities get the request/strategy tolerance for provenance 0 or 1 and
		// TOLL_ADEGUATEZZA otherwise; equalities always use TOLL_UGUAGLIANZE_MULTI_TITOLO.
		if (provenienzaVincolo == 0 ||
			provenienzaVincolo == 1) {
			tolleranza = PPEVariablesI.TOLL_DISUGUAGLIANZE_MULTI_TITOLO_RICHIESTA_STRATEGIA.doubleValue();
		} else
			tolleranza = PPEVariablesI.TOLL_ADEGUATEZZA.doubleValue();
		// With tipo 1, limit 0.3 and tolerance 0.01, a sum of 0.305 passes and 0.32 fails; tipo 2
		// mirrors this below the limit.
		if(tipoConfronto == 0)
			setVincoloSoddisfattoPostElaborazione( Math.abs(sommaPesiTitoliInVincoloPostElaborazione-limite)
					<=  PPEVariablesI.TOLL_UGUAGLIANZE_MULTI_TITOLO.doubleValue());
		else if(tipoConfronto == 1) 
			setVincoloSoddisfattoPostElaborazione( sommaPesiTitoliInVincoloPostElaborazione <= (limite)
					+ tolleranza );
		else if(tipoConfronto == 2) 
			setVincoloSoddisfattoPostElaborazione( sommaPesiTitoliInVincoloPostElaborazione >= (limite)
					- tolleranza );
	}
	
	/**
	 * Same bookkeeping as the single-security update; the re-check here can also clear the flag.
	 */
	public void updateVerificaSoddisfacimentoVincoloPostElaborazione(VincoloPPE vincoloPPE, double deltaP) {
		double diff = this.deltaP - deltaP;
		this.deltaP = diff < 0 ? 0 : diff;
		sommaPesiTitoliInVincoloPostElaborazione += deltaP;
		verificaSoddisfacimentoVincoloPostElaborazione(vincoloPPE);
	}
	
	/**
	 * Mirrors the post-elaboration check with the post-optimization sum.
	 */
	private void verificaSoddisfacimentoVincoloPostOttimizzazione(VincoloPPE vincoloPPE){
		int tipoConfronto = vincoloPPE.getTipoConfronto();
		double limite = vincoloPPE.getLimite();
		int provenienzaVincolo = vincoloPPE.getProvenienzaVincolo();
		double tolleranza = 0D;
		if (provenienzaVincolo == 0 ||
			provenienzaVincolo == 1) {
			tolleranza = PPEVariablesI.TOLL_DISUGUAGLIANZE_MULTI_TITOLO_RICHIESTA_STRATEGIA.doubleValue();
		} else
			tolleranza = PPEVariablesI.TOLL_ADEGUATEZZA.doubleValue();
		if(tipoConfronto == 0)
			setVincoloSoddisfattoPostOttimizzazione( Math.abs(sommaPesiTitoliInVincolo-limite)
					<=  PPEVariablesI.TOLL_UGUAGLIANZE_MULTI_TITOLO.doubleValue());
		else if(tipoConfronto == 1) 
			setVincoloSoddisfattoPostOttimizzazione( sommaPesiTitoliInVincolo <= (limite)
					+ tolleranza );
		else if(tipoConfronto == 2) 
			setVincoloSoddisfattoPostOttimizzazione( sommaPesiTitoliInVincolo >= (limite)
					- tolleranza );
	
	}
	

	/**
	 * @return il peso postElaborazione del titolo con codiceTitolo nel portafoglio di picking.
	 */
	public double determinaPesoTitoloPostElaborazione(String codiceTitolo){
		// Weight is the security's value in the picking portfolio over the original investable
		// amount, capped at 1: 25,000 over 100,000 gives 0.25 and 150,000 gives 1. A non-positive
		// amount or value gives 0, which also avoids dividing by zero.
		double pesoPostElaborazione = 0;
		PtfIsr ptfPicking = richiesta51.getPtfPicking();
		double importoInvestibile = richiesta51.getImportoInvestibileOriginale();

		double ctvPicking = GestoreTitoli.getInstance().getCtvInPtfCodiceCatalogoCompleto(ptfPicking, null, null, codiceTitolo);
		if(importoInvestibile > 0 && ctvPicking > 0)
			pesoPostElaborazione = Math.min(ctvPicking / importoInvestibile, 1); 
		
		return pesoPostElaborazione;
	}
	
	/**
	 * Overwrites both sums with this one security's weights rather than adding to them.
	 */
	private void determinaTitoliInVincolo(TitoloPPE titoloPPE){
		
		String codiceTitolo = titoloPPE.getCodice();
		double pesoPostOttimizzazione = titoloPPE.getPeso();
		sommaPesiTitoliInVincolo = pesoPostOttimizzazione;
		double pesoPostElaborazione = determinaPesoTitoloPostElaborazione(codiceTitolo);
		sommaPesiTitoliInVincoloPostElaborazione = pesoPostElaborazione;
		// The entry is stored before the null-code test, so a null code still gets a map entry and
		// both sums.
		titoliInVincoloMap.put(codiceTitolo, new InfoTitoloInVincolo(codiceTitolo, pesoPostOttimizzazione, pesoPostElaborazione));
		String tipoConfronto = UGUALE;
	
		if(codiceTitolo == null)
			return;
		double min = titoloPPE.getMin();
		double max = titoloPPE.getMax();
		// With both bounds unset or either one NaN, vincoloString stays at its earlier value, ""
		// when called from a constructor.
		if (minMaxNonInizializzati(min, max) || Double.isNaN(min) || Double.isNaN(max))
			return;
		
		
		// For code X with min -1 and max 0.3 the string is "X <= 0.3"; min 0.1 and max -1 gives "X
		// >= 0.1"; a band gives both lines; equal bounds give "X = min".
		if(EngineUtils.areEqual(min, -1) && !EngineUtils.areEqual(max, -1)){					//  VINCOLO DI TIPO TIT <= max
			tipoConfronto = MINORE_UGUALE;
			vincoloString = codiceTitolo + " " + tipoConfronto + " " + max;
		}
		else if(!EngineUtils.areEqual(min, -1) && EngineUtils.areEqual(max, -1)){				// VINCOLO DI TIPO TIT >= min
			tipoConfronto = MAGGIORE_UGUALE;
			vincoloString = codiceTitolo + " " + tipoConfronto + " " + min;
		}
		else if (min != max){		// ( allo stesso tempo: min != -1 && max != -1 )	 // VINCOLO DI TIPO min <= TIT <= max
			String tipoConfronto1 = MAGGIORE_UGUALE;
			String tipoConfronto2 = MINORE_UGUALE;
			
			vincoloString = codiceTitolo + " " + tipoConfronto1 + " "	+ min + "\n"
							+ codiceTitolo + " " + tipoConfronto2 + " " + max;
		}
		else{			//  VINCOLO DI TIPO TIT = min
			vincoloString = codiceTitolo + " " + tipoConfronto + " " + min;
		}
	}	
	

	/**
	 * Does nothing when listaTitoli is null, leaving the sums at 0 and the string unchanged.
	 */
	private void determinaTitoliInVincolo(VincoloPPE vincoloPPE){
		if(listaTitoli != null){
			String codiciTitolo = "";
			ListIterator<? extends TitoloType> listaTitoliIterator = listaTitoli.listIterator();
			while(listaTitoliIterator.hasNext()){
				TitoloPPE t = (TitoloPPE) listaTitoliIterator.next();
				String codiceTitolo = t.getCodice();
				// Membership is decided by the VincoloPPE, which receives the whole request and
				// list.
				if(vincoloPPE.isTitoloInVincolo(this.richiesta51, codiceTitolo, this.listaTitoli)){
					double pesoPostOttimizzazione = t.getPeso();
					double pesoPostElaborazione = determinaPesoTitoloPostElaborazione(codiceTitolo);
					titoliInVincoloMap.put(codiceTitolo, new InfoTitoloInVincolo(codiceTitolo, pesoPostOttimizzazione, pesoPostElaborazione));
					sommaPesiTitoliInVincolo += pesoPostOttimizzazione;
					sommaPesiTitoliInVincoloPostElaborazione += pesoPostElaborazione;
					codiciTitolo += codiceTitolo + "; ";
				}
			}
			
			// codiciTitolo is never null here, so the string is built even when no security
			// matched, with only the operator and the limit.
			if (codiciTitolo != null){
				double limite = vincoloPPE.getLimite();
				int tipoConfronto = vincoloPPE.getTipoConfronto();
				String tipoConfrontoString = UGUALE;
				if(tipoConfronto == 2)
					tipoConfrontoString = MAGGIORE_UGUALE;
				else if(tipoConfronto == 1)
					tipoConfrontoString = MINORE_UGUALE;
				vincoloString = codiciTitolo + " " + tipoConfrontoString + " " + limite;
			}
		}			
	}

	/**
	 * With no t2p nothing is gathered, and an empty t2p leaves vincoloString unchanged.
	 */
	private void determinaTitoliInVincolo8(VincoloPPE vincoloPPE) {
		if (t2p == null)
			return;
		String codiciTitolo = "";
		for (String codiceTitolo : t2p.keySet()) {
			if(vincoloPPE.isTitoloInVincolo8(codiceTitolo, this.t2p)) {
				// A code matched by the constraint but with no security at its position is skipped
				// and adds nothing to the sums.
				TitoloPPE t = (TitoloPPE)p2t.get(t2p.get(codiceTitolo));
				if (t != null) {
					double pesoPostOttimizzazione = t.getPeso();
					double pesoPostElaborazione = determinaPesoTitoloPostElaborazione(codiceTitolo);
					titoliInVincoloMap.put(codiceTitolo, new InfoTitoloInVincolo(codiceTitolo, pesoPostOttimizzazione, pesoPostElaborazione));
					sommaPesiTitoliInVincolo += pesoPostOttimizzazione;
					sommaPesiTitoliInVincoloPostElaborazione += pesoPostElaborazione;
					codiciTitolo += codiceTitolo + "; ";
				}
			}
		
			// Runs inside the loop, so the string is rebuilt after every key and the last pass
			// holds every matched code, in the key order of t2p.
			if (codiciTitolo != null){
				double limite = vincoloPPE.getLimite();
				int tipoConfronto = vincoloPPE.getTipoConfronto();
				String tipoConfrontoString = UGUALE;
				if(tipoConfronto == 2)
					tipoConfrontoString = MAGGIORE_UGUALE;
				else if(tipoConfronto == 1)
					tipoConfrontoString = MINORE_UGUALE;
				vincoloString = codiciTitolo + " " + tipoConfrontoString + " " + limite;
			}
		}			
	}

	public void setTitoloPPE(TitoloPPE titoloPPE) {
		this.titoloPPE = titoloPPE;
	}

	public TitoloPPE getTitoloPPE() {
		return titoloPPE;
	}

	public void setVincoloPPE(VincoloPPE vincoloPPE) {
		this.vincoloPPE = vincoloPPE;
	}

	public VincoloPPE getVincoloPPE() {
		return vincoloPPE;
	}
	
	public void setRichiesta51(Richiesta51 richiesta51) {
		this.richiesta51 = richiesta51;
	}

	public Richiesta51 getRichiesta51() {
		return richiesta51;
	}

	public void setVincoloSingoloTitolo(boolean vincoloSingoloTitolo) {
		this.vincoloSingoloTitolo = vincoloSingoloTitolo;
	}

	public boolean isVincoloSingoloTitolo() {
		return vincoloSingoloTitolo;
	}

	public void setVincoloMultiTitolo(boolean vincoloMultiTitolo) {
		this.vincoloMultiTitolo = vincoloMultiTitolo;
	}

	public boolean isVincoloMultiTitolo() {
		return vincoloMultiTitolo;
	}
	
	public void setVincoloString(String vincoloString) {
		this.vincoloString = vincoloString;
	}
	
	public String getVincoloString() {
		return vincoloString;
	}	
	
	public void setListaTitoli(List<? extends TitoloType> listaTitoli) {
		this.listaTitoli = listaTitoli;
	}
	
	public List<? extends TitoloType> getListaTitoli() {
		return listaTitoli;
	}
	
	/**
	 * Replacing the map does not update the sums or the satisfied flags.
	 */
	public void setTitoliInVincoloMap(
			Map<String, InfoTitoloInVincolo> titoliInVincoloMap) {
		this.titoliInVincoloMap = titoliInVincoloMap;
	}

	public Map<String, InfoTitoloInVincolo> getTitoliInVincoloMap() {
		return titoliInVincoloMap;
	}

	/**
	 * The sum setters do not re-run any check; the flags keep their values until an update method
	 * or a new instance recomputes them.
	 */
	public void setSommaPesiTitoliInVincolo(double sommaPesiTitoliInVincolo) {
		this.sommaPesiTitoliInVincolo = sommaPesiTitoliInVincolo;
	}

	public double getSommaPesiTitoliInVincolo() {
		return sommaPesiTitoliInVincolo;
	}

	public void setVincoloSoddisfattoPostOttimizzazione(
			boolean vincoloSoddisfattoPostOttimizzazione) {
		this.vincoloSoddisfattoPostOttimizzazione = vincoloSoddisfattoPostOttimizzazione;
	}

	public boolean isVincoloSoddisfattoPostOttimizzazione() {
		return vincoloSoddisfattoPostOttimizzazione;
	}	

	public void setSommaPesiTitoliInVincoloPostElaborazione(
			double sommaPesiTitoliInVincoloPostElaborazione) {
		this.sommaPesiTitoliInVincoloPostElaborazione = sommaPesiTitoliInVincoloPostElaborazione;
	}

	public double getSommaPesiTitoliInVincoloPostElaborazione() {
		return sommaPesiTitoliInVincoloPostElaborazione;
	}

	public void setVincoloSoddisfattoPostElaborazione(
			boolean vincoloSoddisfattoPostElaborazione) {
		this.vincoloSoddisfattoPostElaborazione = vincoloSoddisfattoPostElaborazione;
	}

	public boolean isVincoloSoddisfattoPostElaborazione() {
		return vincoloSoddisfattoPostElaborazione;
	}

	public Map<String, Integer> getT2p() {
		return t2p;
	}

	public void setT2p(Map<String, Integer> t2p) {
		this.t2p = t2p;
	}

	public Map<Integer, TitoloType> getP2t() {
		return p2t;
	}

	public void setP2t(Map<Integer, TitoloType> p2t) {
		this.p2t = p2t;
	}
	public double getDeltaP() {
		return deltaP;
	}

	/**
	 * Sets the free weight directly, bypassing the flooring the update methods apply.
	 */
	public void setDeltaP(double deltaP) {
		this.deltaP = deltaP;
	}

}
