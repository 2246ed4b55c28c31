package eltavan.riskEngine.ppe.model;

import it.eltavan.paaengine.logic.Util;

import java.util.ArrayList;
import java.util.List;

import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.configurazione.Parameters;
import eltavan.riskEngine.ppe.supplier.GestoreVincoli;

public class Vincolo implements Parameters{

	protected double min;
	protected double max;
	private String unita;
	/**
	 * -9999 marks a value that has not been assigned yet.
	 */
	private int relazione = -9999;
	/**
	 * -9999 marks a state that has not been assigned yet. It stays so when infoCritiche is null or
	 * no branch matches.
	 */
	private int stato_flowchart = -9999;

	private int reiteraVincolo = 0; // 0 -> il vincolo era vincolo prima del punto 51 del RE; 1 -> il vincolo è stato creato per la prima volta nel MC durante l'85 del RE.
	
	private String tag;

	
	/**
	 * Maps the title flags to flowchart states 0-19 in an else-if chain, so the first matching
	 * branch wins. Within each group, an out-of-range sum is tested before the positive-delta
	 * test. A null infoCritiche leaves the current state untouched, which is -9999 on a new
	 * object.
	 */
	protected void assegnaStatoConMantieniDefaultTitoliGestitiRischioCTVDeltaNonNan(
			InfoTitoloPPE infoTitoloPPE) {

		InfoCritiche infoCritiche = infoTitoloPPE.getInfoCritiche();
		if (infoCritiche == null) {
			return;
		}

		// Caso 1,2
		if (infoCritiche.isTitoloMantieniDefault()
				&& infoTitoloPPE.isTitoloInVincoloMantengo()
				&& infoTitoloPPE.isTitoloInDominioStrategia()
				&& (infoTitoloPPE.isCtvSommaMinoreMinVincoloMantengo() || infoTitoloPPE
						.isCtvSommaMaggioreMaxVincoloMantengo())) {
			stato_flowchart = 0;
		}
		// Caso 3
		else if (infoCritiche.isTitoloMantieniDefault()
				&& infoTitoloPPE.isTitoloInVincoloMantengo()
				&& infoTitoloPPE.isTitoloInDominioStrategia()
				&& !infoTitoloPPE.isCtvSommaMinoreMinVincoloMantengo()
				&& !infoTitoloPPE.isCtvSommaMaggioreMaxVincoloMantengo()
				&& infoTitoloPPE
						.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()) {
			stato_flowchart = 1;
		}
		// Caso 4
		else if (infoCritiche.isTitoloMantieniDefault()
				&& infoTitoloPPE.isTitoloInVincoloMantengo()
				&& infoTitoloPPE.isTitoloInDominioStrategia()
				&& !infoTitoloPPE.isCtvSommaMinoreMinVincoloMantengo()
				&& !infoTitoloPPE.isCtvSommaMaggioreMaxVincoloMantengo()
				&& !infoTitoloPPE
						.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()) {
			stato_flowchart = 2;
		}

		// Caso 5,6
		else if (infoCritiche.isTitoloMantieniDefault()
				&& infoTitoloPPE.isTitoloInVincoloMantengo()
				&& !infoTitoloPPE.isTitoloInDominioStrategia()
				&& (infoTitoloPPE.isCtvSommaMinoreMinVincoloMantengo() || infoTitoloPPE
						.isCtvSommaMaggioreMaxVincoloMantengo())) {
			stato_flowchart = 3;
		}
		// Caso 7
		else if (infoCritiche.isTitoloMantieniDefault()
				&& infoTitoloPPE.isTitoloInVincoloMantengo()
				&& !infoTitoloPPE.isTitoloInDominioStrategia()
				&& !infoTitoloPPE.isCtvSommaMinoreMinVincoloMantengo()
				&& !infoTitoloPPE.isCtvSommaMaggioreMaxVincoloMantengo()
				&& infoTitoloPPE
						.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()) {
			stato_flowchart = 4;
		}
		// Caso 8
		else if (infoCritiche.isTitoloMantieniDefault()
				&& infoTitoloPPE.isTitoloInVincoloMantengo()
				&& !infoTitoloPPE.isTitoloInDominioStrategia()
				&& !infoTitoloPPE.isCtvSommaMinoreMinVincoloMantengo()
				&& !infoTitoloPPE.isCtvSommaMaggioreMaxVincoloMantengo()
				&& !infoTitoloPPE
						.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()) {
			stato_flowchart = 5;
		}
		// Caso 9
		else if (infoCritiche.isTitoloMantieniDefault()
				&& !infoTitoloPPE.isTitoloInVincoloMantengo()
				&& infoTitoloPPE.isTitoloInDominioStrategia()
				&& infoTitoloPPE
						.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()) {
			stato_flowchart = 6;
		}
		// Caso 10
		else if (infoCritiche.isTitoloMantieniDefault()
				&& !infoTitoloPPE.isTitoloInVincoloMantengo()
				&& infoTitoloPPE.isTitoloInDominioStrategia()
				&& !infoTitoloPPE
						.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()) {
			stato_flowchart = 7;
		}
		// Caso 11
		else if (infoCritiche.isTitoloMantieniDefault()
				&& !infoTitoloPPE.isTitoloInVincoloMantengo()
				&& !infoTitoloPPE.isTitoloInDominioStrategia()
				&& infoTitoloPPE
						.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()) {
			stato_flowchart = 8;
		}
		// Caso 12
		else if (infoCritiche.isTitoloMantieniDefault()
				&& !infoTitoloPPE.isTitoloInVincoloMantengo()
				&& !infoTitoloPPE.isTitoloInDominioStrategia()
				&& !infoTitoloPPE
						.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()) {
			stato_flowchart = 9;
		}
		// Caso 13
		else if (!infoCritiche.isTitoloMantieniDefault()
				&& infoTitoloPPE.isTitoloInVincoloMantengo()
				&& infoTitoloPPE.isTitoloInDominioStrategia()
				&& (infoTitoloPPE.isCtvSommaMinoreMinVincoloMantengo() || infoTitoloPPE
						.isCtvSommaMaggioreMaxVincoloMantengo())) {
			stato_flowchart = 10;
		}
		// Caso 14
		else if (!infoCritiche.isTitoloMantieniDefault()
				&& infoTitoloPPE.isTitoloInVincoloMantengo()
				&& infoTitoloPPE.isTitoloInDominioStrategia()
				&& !infoTitoloPPE.isCtvSommaMinoreMinVincoloMantengo()
				&& !infoTitoloPPE.isCtvSommaMaggioreMaxVincoloMantengo()
				&& infoTitoloPPE
						.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()) {
			stato_flowchart = 11;
		}
		// Caso 15
		else if (!infoCritiche.isTitoloMantieniDefault()
				&& infoTitoloPPE.isTitoloInVincoloMantengo()
				&& infoTitoloPPE.isTitoloInDominioStrategia()
				&& !infoTitoloPPE.isCtvSommaMinoreMinVincoloMantengo()
				&& !infoTitoloPPE.isCtvSommaMaggioreMaxVincoloMantengo()
				&& !infoTitoloPPE
						.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()) {
			stato_flowchart = 12;
		}
		// Caso 16
		else if (!infoCritiche.isTitoloMantieniDefault()
				&& infoTitoloPPE.isTitoloInVincoloMantengo()
				&& !infoTitoloPPE.isTitoloInDominioStrategia()
				&& (infoTitoloPPE.isCtvSommaMinoreMinVincoloMantengo() || infoTitoloPPE
						.isCtvSommaMaggioreMaxVincoloMantengo())) {
			stato_flowchart = 13;
		}
		// Caso 17
		else if (!infoCritiche.isTitoloMantieniDefault()
				&& infoTitoloPPE.isTitoloInVincoloMantengo()
				&& !infoTitoloPPE.isTitoloInDominioStrategia()
				&& !infoTitoloPPE.isCtvSommaMinoreMinVincoloMantengo()
				&& !infoTitoloPPE.isCtvSommaMaggioreMaxVincoloMantengo()
				&& infoTitoloPPE
						.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()) {
			stato_flowchart = 14;
		}
		// Caso 18
		else if (!infoCritiche.isTitoloMantieniDefault()
				&& infoTitoloPPE.isTitoloInVincoloMantengo()
				&& !infoTitoloPPE.isTitoloInDominioStrategia()
				&& !infoTitoloPPE.isCtvSommaMinoreMinVincoloMantengo()
				&& !infoTitoloPPE.isCtvSommaMaggioreMaxVincoloMantengo()
				&& !infoTitoloPPE
						.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()) {
			stato_flowchart = 15;
		}
		// Caso 19
		else if (!infoCritiche.isTitoloMantieniDefault()
				&& !infoTitoloPPE.isTitoloInVincoloMantengo()
				&& infoTitoloPPE.isTitoloInDominioStrategia()
				&& infoTitoloPPE
						.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()) {
			stato_flowchart = 16;
		}
		// Caso 20
		else if (!infoCritiche.isTitoloMantieniDefault()
				&& !infoTitoloPPE.isTitoloInVincoloMantengo()
				&& infoTitoloPPE.isTitoloInDominioStrategia()
				&& !infoTitoloPPE
						.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()) {
			stato_flowchart = 17;
		}
		// Caso 21
		else if (!infoCritiche.isTitoloMantieniDefault()
				&& !infoTitoloPPE.isTitoloInVincoloMantengo()
				&& !infoTitoloPPE.isTitoloInDominioStrategia()
				&& infoTitoloPPE
						.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()) {
			stato_flowchart = 18;
		}
		// Caso 22
		else if (!infoCritiche.isTitoloMantieniDefault()
				&& !infoTitoloPPE.isTitoloInVincoloMantengo()
				&& !infoTitoloPPE.isTitoloInDominioStrategia()
				&& !infoTitoloPPE
						.isTitoloInPtfInEssereConCtvDeltaMaggioreZero()) {
			stato_flowchart = 19;
		}

		else if (infoTitoloPPE
				.isTitoloInPtfInEssereDaVendereTotalmente()
				&& infoTitoloPPE.isTitoloInVincoloMantengo()) {
			if (infoTitoloPPE
					.isTitoloInPtfInEssereDaVendereTotalmente()
					&& infoTitoloPPE
							.isMaxMaggioreUgualeMinMaggioreZeroInVincoloMantengo()) {
				stato_flowchart = 20;
			} else if (infoTitoloPPE
					.isTitoloInPtfInEssereDaVendereTotalmente()
					&& !infoTitoloPPE
							.isMaxMaggioreUgualeMinMaggioreZeroInVincoloMantengo()) {
				stato_flowchart = 21;
			}
		} else if (!infoTitoloPPE.isTitoloInVincoloMantengo()
				&& infoTitoloPPE.isTitoloInPtfInEssereDaVendereTotalmente()) {
			stato_flowchart = 22;
		}

		else if (infoTitoloPPE.isTitoloInVincoloMantengo()
				&& !infoTitoloPPE
						.isTitoloInVincoloMantengoDiEsclusione()
				&& infoTitoloPPE
						.isTitoloInPtfInEssereDaVendereTotalmente()) {
			stato_flowchart = 52;
		} else if (infoTitoloPPE.isTitoloInVincoloMantengo()
				&& infoTitoloPPE
						.isTitoloInVincoloMantengoDiEsclusione()
				&& infoTitoloPPE
						.isTitoloInPtfInEssereDaVendereTotalmente()) {
			stato_flowchart = 53;
		}
		
	}
	
	
	/**
	 * Blacklist is tested first, so it overrides the maintain-default flag. For any non-null
	 * infoCritiche the chain covers every flag combination, so a state in 23-32 or 56-58 is always
	 * assigned.
	 */
	protected void assegnaStatoConMantieniDefaultTitoliGestitiRischioCTVDeltaNan(
			InfoTitoloPPE infoTitoloPPE) {

		InfoCritiche infoCritiche = infoTitoloPPE.getInfoCritiche();
		if (infoCritiche == null) {
			return;
		}

		// Blacklist
		if (infoCritiche.isTitoloInBlackList()) {
			if (infoTitoloPPE.isTitoloInVincoloMantengo()) {
				if (infoTitoloPPE.isTitoloInDominioStrategia()) {
					stato_flowchart = 56;
				} else {
					stato_flowchart = 57;
				}
			} else {
				stato_flowchart = 58;
			}
		}

		// caso4
		else if (infoCritiche.isTitoloMantieniDefault()
				&& infoTitoloPPE.isTitoloInVincoloMantengo()
				&& infoTitoloPPE.isTitoloInDominioStrategia()) {
			stato_flowchart = 23;
		}

		// Caso 5 - Mantengo
		else if (infoCritiche.isTitoloMantieniDefault()
				&& infoTitoloPPE.isTitoloInVincoloMantengo()
				&& !infoTitoloPPE.isTitoloInDominioStrategia()
				&& infoTitoloPPE.isMinVincoloMantengoMaggioreCtvPtfInEssere()) {
			stato_flowchart = 24;
		}
		// Caso 6 - Lascio Invariati
		else if (infoCritiche.isTitoloMantieniDefault()
				&& infoTitoloPPE.isTitoloInVincoloMantengo()
				&& !infoTitoloPPE.isTitoloInDominioStrategia()
				&& !infoTitoloPPE.isMinVincoloMantengoMaggioreCtvPtfInEssere()) {
			stato_flowchart = 25;
		}
		// Caso 7 - Lascio Invariati
		// * Vale solo per il caso in cui siano gestiti mediante rischio.
		else if (infoCritiche.isTitoloMantieniDefault()
				&& !infoTitoloPPE.isTitoloInVincoloMantengo()
				&& infoTitoloPPE.isTitoloInDominioStrategia()) {
			stato_flowchart = 26;
		}

		// Caso 8 - Lascio Invariato
		// * Vale solo per il caso in cui siano gestiti mediante rischio.
		else if (infoCritiche.isTitoloMantieniDefault()
				&& !infoTitoloPPE.isTitoloInVincoloMantengo()
				&& !infoTitoloPPE.isTitoloInDominioStrategia()) {
			stato_flowchart = 27;
		}

		// CASO 9 - Vendo Totalmente
		// * Vale solo per il caso in cui siano gestiti mediante rischio.
		else if (!infoCritiche.isTitoloMantieniDefault()
				&& infoTitoloPPE.isTitoloInVincoloMantengo()
				&& infoTitoloPPE.isTitoloInDominioStrategia()) {
			stato_flowchart = 28;
		}

		// CASO 10 - Vendo Parzialmente
		else if (!infoCritiche.isTitoloMantieniDefault()
				&& infoTitoloPPE.isTitoloInVincoloMantengo()
				&& !infoTitoloPPE.isTitoloInDominioStrategia()
				&& infoTitoloPPE.isMinVincoloMantengoMaggioreCtvPtfInEssere()) {
			stato_flowchart = 29;
		}

		// CASO 11 - Lascio Invariati
		else if (!infoCritiche.isTitoloMantieniDefault()
				&& infoTitoloPPE.isTitoloInVincoloMantengo()
				&& !infoTitoloPPE.isTitoloInDominioStrategia()
				&& !infoTitoloPPE.isMinVincoloMantengoMaggioreCtvPtfInEssere()) {
			stato_flowchart = 30;
		}

		// CASO 12 - Venduto
		// * Vale solo per il caso in cui siano gestiti mediante rischio.
		else if (!infoCritiche.isTitoloMantieniDefault()
				&& !infoTitoloPPE.isTitoloInVincoloMantengo()
				&& infoTitoloPPE.isTitoloInDominioStrategia()) {
			stato_flowchart = 31;
		}

		// CASO 13
		else if (!infoCritiche.isTitoloMantieniDefault()
				&& !infoTitoloPPE.isTitoloInVincoloMantengo()
				&& !infoTitoloPPE.isTitoloInDominioStrategia()) {
			stato_flowchart = 32;
		}

	}

	
	private void gestisciVincoloEuroNew(Richiesta51 richiesta51, Vincolo vincolo){
		double importoInvestibile = richiesta51.getImportoInvestibileOriginale();
		percentualizzaVincoloNew(vincolo, importoInvestibile);
	}
	
	
	/**
	 * Converts euro bounds to fractions of the investible amount, with no cap at 1. Afterwards the
	 * unit is PERC, so a second call changes nothing. A zero amount leaves the bounds in euro.
	 * unita must be non-null, or equalsIgnoreCase throws.
	 */
	public void percentualizzaVincoloNew(double importoInvestibile){
		if (importoInvestibile != 0 && getUnita().equalsIgnoreCase("EURO".toString())) {
			double minPercentualizzato = getMin() / importoInvestibile;
			double maxPercentualizzato = getMax() / importoInvestibile;
			setMin(minPercentualizzato);
			setMax(maxPercentualizzato);
			setUnita("PERC".toString());
		}
	}
	
	
	/**
	 * Same conversion as the public method, but applied to the given constraint and with bounds
	 * capped at 1. A null constraint or a zero amount leaves everything unchanged.
	 */
	private void percentualizzaVincoloNew(Vincolo vincolo, double importoInvestibile){
		if (importoInvestibile != 0 && vincolo != null && vincolo.getUnita().equalsIgnoreCase("EURO".toString())) {
			double minP = vincolo.getMin()/importoInvestibile;
			double maxP = vincolo.getMax()/importoInvestibile;
			// Max is always capped at 1. Min is capped only outside client 6, so for client 6 a
			// min of 1200 on 1000 stays 1.2 rather than 1.
			double minPercentualizzato = Util.isCliente6()?minP:Math.min(minP, 1); // gestiti diversamente i vincoli in Euro per il cliente 6
			double maxPercentualizzato = Math.min(maxP, 1);
			vincolo.setMin(minPercentualizzato);
			vincolo.setMax(maxPercentualizzato);
			vincolo.setUnita("PERC".toString());
		}
	}
	
	/**
	 * Adds the retained amount for this constraint, in euro, to both bounds and then converts them
	 * to fractions. If the amount is zero they stay in euro with the added value.
	 */
	private void gestisciVincoloEuroDelta(Richiesta51 richiesta51, Vincolo vincolo){
		double importoInvestibile = richiesta51.getImportoInvestibileOriginale();
		double percMantengoSingoloVincolo = Util.isCliente6()?GestoreVincoli.getInstance().calcolaPercMantengoSingoloVincolo6(richiesta51,vincolo):GestoreVincoli.getInstance().calcolaPercMantengoSingoloVincolo(richiesta51,vincolo);
		double ctvMantengoRelaxed = 0;
		double ctvManRelVinc = 0;
		if (Util.isCliente1()) {
			ctvMantengoRelaxed = richiesta51.getCtvMantengoRelaxed();
			ctvManRelVinc = GestoreVincoli.getInstance().calcolaCtvManRelVinc(richiesta51,vincolo);
		}
		
		double minAttuale = vincolo.getMin();
		double maxAttuale = vincolo.getMax();

		// The retained amount is added while the bounds are still in euro, so the conversion below
		// must come after it. With share 0.10, amount 1000 and min 50: 0.10*1000 + 50 = 150, which
		// becomes 0.15.
		vincolo.setMin(percMantengoSingoloVincolo * importoInvestibile + ctvManRelVinc + ctvMantengoRelaxed + minAttuale);
		vincolo.setMax(percMantengoSingoloVincolo * importoInvestibile + ctvManRelVinc + ctvMantengoRelaxed + maxAttuale);
		
		percentualizzaVincoloNew(vincolo, importoInvestibile);
		
		if (Util.isCliente0()) { // vale solo per il cliente 0
			// The flag is only ever set to true here and never cleared.
			if (vincolo.getReiteraVincolo() == 1 && (percMantengoSingoloVincolo > 0)) {
				richiesta51.setVincReitRim(true);
			}
		}
	}
	
	private void gestisciVincoloPercNew(Richiesta51 richiesta51, Vincolo vincolo){}
    
    private void gestisciVincoloPercDelta(Richiesta51 richiesta51, Vincolo vincolo){
    	double ctvMantengoComplessivo = richiesta51.getCtvMantengo();
    	double importoInvestibile = richiesta51.getImportoInvestibileOriginale();
    	double ctvManRelVincP = 0;
    	if (Util.isCliente1()) {
			ctvMantengoComplessivo += richiesta51.getCtvMantengoRelaxed();
			// This division runs before the zero check below, but its result is used only inside
			// that guarded block.
			ctvManRelVincP = GestoreVincoli.getInstance().calcolaCtvManRelVinc(richiesta51,vincolo) / importoInvestibile ;
		}
    	// With a zero amount the bounds are left exactly as they were.
    	if (importoInvestibile != 0) {
	    	// Capped at 1 so that (1 - share) below never turns negative. Retained 150 on an
	    	// amount of 100 gives share 1, and the old bounds then drop out entirely.
	    	double ctvTotalePtfMantengoPercentualizzato = Math.min(ctvMantengoComplessivo / importoInvestibile,1);
			double minAttuale = vincolo.getMin();
			double maxAttuale = vincolo.getMax();
			double percMantengoSingoloVincolo = !(Util.isCliente6()) ? GestoreVincoli.getInstance().calcolaPercMantengoSingoloVincolo(richiesta51,vincolo):GestoreVincoli.getInstance().calcolaPercMantengoSingoloVincolo6(richiesta51,vincolo);
			// Existing bounds shrink in proportion to the free part, and the constraint's own
			// retained share is added back. With min 0.20, share 0.25 and single-constraint share
			// 0.05: 0.20*0.75 + 0.05 = 0.20.
			vincolo.setMin(minAttuale*(1 - ctvTotalePtfMantengoPercentualizzato) + percMantengoSingoloVincolo + ctvManRelVincP);
			vincolo.setMax(maxAttuale*(1 - ctvTotalePtfMantengoPercentualizzato) + percMantengoSingoloVincolo + ctvManRelVincP);
	    	// Only when the strategy filter flag is on is the object cast to VincoloEsteso, so
	    	// with the flag set every constraint passed here must be a VincoloEsteso or the cast
	    	// throws ClassCastException. A value of -1 in either original bound means no original
	    	// is known and skips the override.
	    	if(PPEVariablesI.GESTIONE_VINCOLI_FILTRO_DA_STRATEGIA && ((VincoloEsteso)vincolo).getMinOriginale()!=-1 && ((VincoloEsteso)vincolo).getMaxOriginale()!=-1 && vincolo.getMin()!=((VincoloEsteso)vincolo).getMinOriginale() && vincolo.getMax()!=((VincoloEsteso)vincolo).getMaxOriginale()){
	    		// This overrides the result above and starts again from minAttuale, the bound read
	    		// before the update, floored at 0. With min 0.30, original min 0.40 and retained
	    		// share 0.25: 0.30 - 0.25*0.40 = 0.20.
	    		vincolo.setMin(Math.max(0, minAttuale - ctvTotalePtfMantengoPercentualizzato*((VincoloEsteso)vincolo).getMinOriginale()));
	    		vincolo.setMax(Math.max(0, maxAttuale - ctvTotalePtfMantengoPercentualizzato*((VincoloEsteso)vincolo).getMaxOriginale()));
	    	}
	    	
	    	if (Util.isCliente0()) { // vale solo per il cliente 0
	    		if (vincolo.getReiteraVincolo() == 1 && (ctvTotalePtfMantengoPercentualizzato > 0)) {
					richiesta51.setVincReitRim(true);
				}
	    	}
    	
    	}
    }

	public void setReiteraVincolo(int reiteraVincolo) {
		this.reiteraVincolo = reiteraVincolo;
	}

	public int getReiteraVincolo() {
		return reiteraVincolo;
	}
	
	
	private List<ItemVincolo> items = new ArrayList<ItemVincolo>();

	private List<ItemVincolo> items2 = new ArrayList<ItemVincolo>();

	public List<ItemVincolo> getItems2() {
		return items2;
	}

	/**
	 * The given list is stored as is, not copied, so later changes by the caller show up here.
	 */
	public void setItems2(List<ItemVincolo> items) {
		this.items2 = items;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	/**
	 * Always returns a plain Vincolo, even when called on a subclass, so subclass fields such as
	 * the original bounds are not carried over. Each item is rebuilt from attributo, valore and
	 * maxac, so the clone's lists and items can change without touching this object.
	 */
	public Vincolo cloneMe(){
		Vincolo clone = new Vincolo();
		
		clone.min = this.min;
		clone.max = this.max;
		clone.unita = this.unita;
		clone.relazione = this.relazione;
		clone.stato_flowchart = this.stato_flowchart;
		clone.reiteraVincolo = this.reiteraVincolo;
		clone.tag=this.tag;
		
		List<ItemVincolo> newItems = new ArrayList<ItemVincolo>();

		for(ItemVincolo itemVincolo : items){
			
			String attributo = itemVincolo.getAttributo();
			String valore = itemVincolo.getValore();
			double maxac = itemVincolo.getMaxac();
			
			ItemVincolo newItemVincolo = new ItemVincolo();
			
			newItemVincolo.setAttributo(attributo);
			newItemVincolo.setValore(valore);
			newItemVincolo.setMaxac(maxac);
			
			newItems.add(newItemVincolo);
		}
		
		clone.items = newItems;
		
		List<ItemVincolo> newItems2 = new ArrayList<ItemVincolo>();

		for(ItemVincolo itemVincolo : items2){
			
			String attributo = itemVincolo.getAttributo();
			String valore = itemVincolo.getValore();
			double maxac = itemVincolo.getMaxac();
			
			ItemVincolo newItemVincolo = new ItemVincolo();
			
			newItemVincolo.setAttributo(attributo);
			newItemVincolo.setValore(valore);
			newItemVincolo.setMaxac(maxac);
			
			newItems2.add(newItemVincolo);
		}
		
		clone.items2 = newItems2;
		
		return clone;
	}
  
}
