package it.eltavan.ppe.algoritmi;

import it.eltavan.ppe.algoritmi.simulazioni.SimulazioneFactory;
import it.eltavan.ppe.gestori.model.GestorePortafogliModelloAssetClassAbstract;
import it.eltavan.utility.engines.EngineUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import eltavan.riskEngine.dataObject.Messaggio;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.configurazione.Parameters;
import eltavan.riskEngine.ppe.model.InfoTitoloSelezionabile;
import eltavan.riskEngine.ppe.model.PortafoglioModelloPPE;
import eltavan.riskEngine.ppe.model.Richiesta54;
import eltavan.riskEngine.ppe.model.TitoloMassimoAllocabile;
import eltavan.riskEngine.ppe.model.VincoloEsteso;
import eltavan.riskEngine.ppe.supplier.GestoreMigliorative;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.utility.RiskEngineException;

public abstract class AlgoritmoPropostaManualeAbstract implements AlgoritmoPPEI, Parameters {

	protected static final Logger LOGGER = Logger.getLogger(AlgoritmoPropostaManualeAbstract.class);

	/**
	 * esitoGlobale is set to KO first and to OK only as the last step, so any exception thrown
	 * along the way leaves the request at KO.
	 */
	@Override
	public void execute(Messaggio messaggio) throws RiskEngineException {

		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();

		//E' INIZIALMENTE KO; SOLO SE PASSA IL CALCOLO CTVMAX VIENE POI IMPOSTATO A OK
		richiesta54.setEsitoGlobale(PPEVariablesI.VALORE_KO.getValue());

		// Hook for subclasses, run before any list or portfolio is built; empty here.
		logicheAggiuntivePre(richiesta54);

		//CREO LA LISTA DEI TITOLI (E ASSOCIATO VALORE MASSIMO ALLOCABILE) PER IL PTFACQUISTATO
		richiesta54.settaListaTitoliMassimoAllocabile();

		//CREO IL PORTAFOGLIO MODELLO
		PortafoglioModelloPPE ptfModello = GestorePortafogliModelloAssetClassAbstract.getInstance()
				.caricaPortafogliModelloAssetClass(richiesta54);
		// The model portfolio is stored before the aderence improvements, which read the request
		// and add titles to the list built above.
		richiesta54.setPtfModello(ptfModello);

		//AGGIUNGO NELLA LISTA DEI TITOLI CON CTVMAX I TITOLI AGGIUNTI MIGLIORATIVE DI ADERENZA
		//I TITOLI AGGIUNTI PER L'ADERENZA HANNO CTVMAX=VALOREMINIMOLOTTO
		GestoreMigliorative.getInstance().manageMigliorativaAderenzaPropostaManuale(messaggio);

		//calcolo la mappa dei massimi allocabili
		//dopo il calcolo vengono inseriti nella mappa tutti i titoli suggeriti anche se ctvMassimo è 0,
		//quindi che non sono ammissibili
		Map<String, TitoloMassimoAllocabile> resultMap = calcolaCtvMaxTitoliPreLottiMin(messaggio);

		//CONTROLLO FINALE DI ADEGUATEZZA COME PORTAFOGLIO
		checkFinaleSuitability(richiesta54, resultMap);

		// Constraint cuts run after the suitability check, so a value raised to the minimum lot
		// there can still be cut or zeroed here.
		if (PPEVariablesI.CHECK_VINCOLI_STRATEGIA_ATTIVA.booleanValue()) {
			//CALCOLO NUOVO CTVMASSIMO PER I TITOLI ALLOCABILI PER VERIFICA VINCOLI DELLA STRATEGIA
			//il nuovo CTVMASSIMO è 0 se non deve essere inserito il titolo.
			checkVincoliDaStrategia(richiesta54, resultMap);
		}

		// Must stay after the constraint cuts, so that a title cut below its aderence minimum is
		// zeroed instead of being proposed at an unusable value.
		checkMinPostSimulazioneAderenza(resultMap);

		// Stored before the post hook so subclasses see the final values.
		richiesta54.setResultMap(resultMap);

		logicheAggiuntivePost(richiesta54);

		//IL PROCESSO SE PRECEDENTEMENTE E' FINITO SENZA ERRORI A QUESTO PUNTO DIVENTA OK
		richiesta54.setEsitoGlobale(PPEVariablesI.VALORE_OK.getValue());
	}

	protected void logicheAggiuntivePre(Richiesta54 richiesta54) throws RiskEngineException {

	}


	protected void logicheAggiuntivePost(Richiesta54 richiesta54) throws RiskEngineException {

	}

	/**
	 * NaN means the title has no aderence minimum and is left as is. Example: minimum 500 and
	 * ctvMassimo 400 give 0.
	 */
	protected void checkMinPostSimulazioneAderenza(Map<String, TitoloMassimoAllocabile> titoliMassimoAllocabileMap) {

		for (TitoloMassimoAllocabile titoloMassimoAllocabile : titoliMassimoAllocabileMap.values()) {

			double ctvMinPerAderenza = titoloMassimoAllocabile.getCtvMinPerAderenza();
			double ctvMassimoArrotondato = titoloMassimoAllocabile.getCtvMassimo();

			if(!Double.isNaN(ctvMinPerAderenza)) {
				if(ctvMassimoArrotondato < ctvMinPerAderenza) {
					// i titoli che non raggiungono il ctv min per l'aderenza DEVONO avere ctvMax = 0
					titoloMassimoAllocabile.setCtvMassimo(0.0);
				}
			}
		}
	}

	/**
	 * Values are only ever lowered, never raised. Titles missing from infoTitoliSelezionabiliMap
	 * keep their value. getStrategiaEffettiva() is dereferenced without a null check.
	 */
	protected void checkVincoliDaStrategia(Richiesta54 richiesta54,
			Map<String, TitoloMassimoAllocabile> titoliMassimoAllocabileMap) throws RiskEngineException {

		List<VincoloEsteso> listaVincoli = richiesta54.getStrategiaEffettiva().getVincoli();

		if(listaVincoli != null && !listaVincoli.isEmpty()) {

			for (TitoloMassimoAllocabile titoloMassimoAllocabile : titoliMassimoAllocabileMap.values()) {

				String codiceTitolo = titoloMassimoAllocabile.getCodice();
				InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap()
						.get(codiceTitolo);

				if (infoTitoloSelezionabile == null) {
					//per robustezza
					continue;
				}

				double ctvMassimoPostSimulazioni = titoloMassimoAllocabile.getCtvMassimo();
				double ctvMassimoPerVincoli = determinaCtvMassimoPerVincoli(richiesta54, codiceTitolo,
						ctvMassimoPostSimulazioni);

				// A negative result is ignored, and an equal or higher one leaves the value
				// unchanged.
				if(ctvMassimoPerVincoli >= 0 && ctvMassimoPerVincoli < ctvMassimoPostSimulazioni) {
					titoloMassimoAllocabile.setCtvMassimo(ctvMassimoPerVincoli);
				}
			}

		}
	}

	/**
	 * Order matters. Constraints containing the title cut first, constraints without the title
	 * then cut the result further, and the final test checks the combined value against every
	 * constraint containing the title. A failure there gives 0, not a partial value.
	 */
	private double determinaCtvMassimoPerVincoli(Richiesta54 richiesta54, String codiceTitolo,
			double ctvMassimoCorrente) throws RiskEngineException {

		//OPPORTUNO CONTROLLO
		if(ctvMassimoCorrente <= 0.0) {
			return 0.0;
		}

		List<VincoloEsteso> listaVincoli = richiesta54.getStrategiaEffettiva().getVincoli();

		if(listaVincoli == null || listaVincoli.isEmpty() || codiceTitolo == null || codiceTitolo.trim().length() == 0) {
			return ctvMassimoCorrente;
		}

		//GESTIONE VINCOLI CON TITOLO ALLOCABILE
		double ctvMassimoFinale = gestisciVincoliConTitolo(richiesta54, codiceTitolo, ctvMassimoCorrente,
				listaVincoli);

		//GESTIONE VINCOLI SENZA TITOLO ALLOCABILE
		ctvMassimoFinale = gestisciVincoliSenzaTitolo(richiesta54, codiceTitolo, ctvMassimoFinale,
				listaVincoli);

		//CONTROLLO FINALE
		if(!isCorrettoPerTuttiVincoliConTitoloCtvMax(richiesta54, codiceTitolo, ctvMassimoFinale)) {
			ctvMassimoFinale = 0.0;
		}

		return ctvMassimoFinale;
	}

	/**
	 * Each constraint containing the title is evaluated from the same incoming ctvMassimoCorrente,
	 * not from the running result, and the lowest result wins. A single zero ends the loop and
	 * excludes the title.
	 */
	private double gestisciVincoliConTitolo(Richiesta54 richiesta54, String codiceTitolo, double ctvMassimoCorrente,
			List<VincoloEsteso> listaVincoli) throws RiskEngineException {

		double ctvMassimoCalcolato = ctvMassimoCorrente;
		double ctvMassimoFinale = ctvMassimoCorrente;

		for (VincoloEsteso vincoloEsteso : listaVincoli) {
			if (!GestoreTitoli.getInstance().isTitoloInVincolo(codiceTitolo, vincoloEsteso,
					richiesta54.getParametriPicking().getBancaRete())) {
				//vincolo SENZA TITOLO
				continue;
			}
			ctvMassimoCalcolato = gestisciVincoloConTitolo(richiesta54, codiceTitolo, vincoloEsteso,
					ctvMassimoCorrente);

			//Se il ctvMax calcolato è pari a 0 il titolo NON è allocabile
			if (EngineUtils.areEqual(ctvMassimoCalcolato, 0.0)) {
				//CONTROLLO DI COERENZA INGRESSO CTVMAXCORRENTE =0
				return 0.0;
			}
			//ctvMassimoCalcolato = ctvMassimoCorrente se il titolo non è in vincolo o se è ele altre verifiche sono verificate
			//prendo il caso peggiore
			if (ctvMassimoCalcolato < ctvMassimoFinale) {
				//prendo il più basso e lo assegno al ctv massimo
				ctvMassimoFinale = ctvMassimoCalcolato;
			}
		}

		return ctvMassimoFinale;
	}

	/**
	 * Mirror of the loop above for constraints that do not contain the title. It is called with
	 * the value already lowered by those constraints.
	 */
	private double gestisciVincoliSenzaTitolo(Richiesta54 richiesta54, String codiceTitolo, double ctvMassimoCorrente,
			List<VincoloEsteso> listaVincoli) throws RiskEngineException {

		double ctvMassimoCalcolato = ctvMassimoCorrente;
		double ctvMassimoFinale = ctvMassimoCorrente;

		for (VincoloEsteso vincoloEsteso : listaVincoli) {
			if (GestoreTitoli.getInstance().isTitoloInVincolo(codiceTitolo, vincoloEsteso,
					richiesta54.getParametriPicking().getBancaRete())) {
				//vincolo CON TITOLO
				continue;
			}
			ctvMassimoCalcolato = gestisciVincoloSenzaTitolo(richiesta54, codiceTitolo, vincoloEsteso,
					ctvMassimoCorrente);

			//Se il ctvMax calcolato è pari a 0 il titolo NON è allocabile
			if (EngineUtils.areEqual(ctvMassimoCalcolato, 0.0)) {
				//CONTROLLO DI COERENZA INGRESSO CTVMAXCORRENTE =0
				return 0.0;
			}
			//prendo il caso peggiore
			if (ctvMassimoCalcolato < ctvMassimoFinale) {
				//prendo il più basso e lo assegno al ctv massimo
				ctvMassimoFinale = ctvMassimoCalcolato;
			}
		}

		return ctvMassimoFinale;
	}

	/**
	 * Only constraints containing the title are checked, against both bounds together. For DELTA
	 * the ptfMantengo total is added to the left side here and is also inside the bounds from
	 * determinaMin/MaxEuroNewVincolo, so both sides stay on the same total-position basis.
	 */
	private boolean isCorrettoPerTuttiVincoliConTitoloCtvMax(Richiesta54 richiesta54, String codiceTitolo,
			double ctvMassimoCalcolato) {

		List<VincoloEsteso> listaVincoli = richiesta54.getStrategiaEffettiva().getVincoli();

		if(listaVincoli == null || listaVincoli.isEmpty()) {
			return true;
		}

		for (VincoloEsteso vincoloEsteso : listaVincoli) {
			if (!GestoreTitoli.getInstance().isTitoloInVincolo(codiceTitolo, vincoloEsteso,
					richiesta54.getParametriPicking().getBancaRete())) {
				//vincolo SENZA TITOLO
				continue;
			}

			double minEuroNew = determinaMinEuroNewVincolo(richiesta54,vincoloEsteso);
			double maxEuroNew = determinaMaxEuroNewVincolo(richiesta54, vincoloEsteso);

			double sommaCtvTitoliInVincoloEsclusoTitoloCtvMax = determinaSommaCtvTitoliInVincoloEsclusoTitoloCtvMax(
					richiesta54, vincoloEsteso, codiceTitolo);

			//Nel caso di tipo DELTA bisogna considerare anche eventuali fondi per la strategia già posseduti
			double componenteMantengo = 0.0;
			String tipo = vincoloEsteso.getTipo();
			if( tipo != null && tipo.equalsIgnoreCase("DELTA")) {
				// in caso di vincolo tipo delta bisogna considerare il CTV totale degli eventuali fondi già posseduti da mantenere
				componenteMantengo = GestorePortafogliSE.getCtvPtf(richiesta54.getPtfMantengo());
			}

			if (ctvMassimoCalcolato + sommaCtvTitoliInVincoloEsclusoTitoloCtvMax
					+ componenteMantengo < minEuroNew) {
				//non rispetta il minimo per un vincolo
				return false;
			}
			if (ctvMassimoCalcolato + sommaCtvTitoliInVincoloEsclusoTitoloCtvMax
					+ componenteMantengo> maxEuroNew) {
				//non rispetta il massimo per un vincolo
				return false;
			}
		}

		return true;
	}

	/**
	 * Dispatch is case-insensitive on unita and tipo. A null constraint, a blank field or any
	 * other pair leaves the value unchanged, so such a constraint never restricts the title.
	 */
	private double gestisciVincoloConTitolo(Richiesta54 richiesta54, String codiceTitolo,
			VincoloEsteso vincoloEsteso, double ctvMassimoCorrente) throws RiskEngineException {

		if (vincoloEsteso == null) {
			return ctvMassimoCorrente;
		}
		String tipo = vincoloEsteso.getTipo();
		String unita = vincoloEsteso.getUnita();

		if (tipo == null || unita == null || tipo.trim().length() == 0 || unita.trim().length() == 0) {
			return ctvMassimoCorrente;
		}

		if (unita.equalsIgnoreCase("EURO")
				&& tipo.equalsIgnoreCase("NEW")) {
			return gestisciVincoloEuroNew(richiesta54, codiceTitolo, vincoloEsteso, ctvMassimoCorrente);
		}
		else if (unita.equalsIgnoreCase("EURO")
				&& tipo.equalsIgnoreCase("DELTA")) {
			return gestisciVincoloEuroDelta(richiesta54, codiceTitolo, vincoloEsteso, ctvMassimoCorrente);
		}
		else if (unita.equalsIgnoreCase("PERC")
				&& tipo.equalsIgnoreCase("NEW")) {
			return gestisciVincoloPercNew(richiesta54, codiceTitolo, vincoloEsteso, ctvMassimoCorrente);
		}
		else if (unita.equalsIgnoreCase("PERC")
				&& tipo.equalsIgnoreCase("DELTA")) {
			return gestisciVincoloPercDelta(richiesta54, codiceTitolo, vincoloEsteso, ctvMassimoCorrente);
		}
		else {
			return ctvMassimoCorrente;
		}
	}

	/**
	 * The NEW and DELTA variants pass only the minimum, since a constraint without the title can
	 * be harmed only by this title taking room its minimum needs.
	 */
	private double gestisciVincoloSenzaTitolo(Richiesta54 richiesta54, String codiceTitolo,
			VincoloEsteso vincoloEsteso, double ctvMassimoCorrente) throws RiskEngineException {

		if (vincoloEsteso == null) {
			return ctvMassimoCorrente;
		}
		String tipo = vincoloEsteso.getTipo();
		String unita = vincoloEsteso.getUnita();

		if (tipo == null || unita == null || tipo.trim().length() == 0 || unita.trim().length() == 0) {
			return ctvMassimoCorrente;
		}

		if (unita.equalsIgnoreCase("EURO")
				&& tipo.equalsIgnoreCase("NEW")) {
			return gestisciVincoloSenzaTitoloEuroNew(richiesta54, codiceTitolo, vincoloEsteso,
					ctvMassimoCorrente);
		}
		else if (unita.equalsIgnoreCase("EURO")
				&& tipo.equalsIgnoreCase("DELTA")) {
			return gestisciVincoloSenzaTitoloEuroDelta(richiesta54, codiceTitolo, vincoloEsteso,
					ctvMassimoCorrente);
		}
		else if (unita.equalsIgnoreCase("PERC")
				&& tipo.equalsIgnoreCase("NEW")) {
			return gestisciVincoloSenzaTitoloPercNew(richiesta54, codiceTitolo, vincoloEsteso,
					ctvMassimoCorrente);
		}
		else if (unita.equalsIgnoreCase("PERC")
				&& tipo.equalsIgnoreCase("DELTA")) {
			return gestisciVincoloSenzaTitoloPercDelta(richiesta54, codiceTitolo, vincoloEsteso,
					ctvMassimoCorrente);
		}
		else {
			return ctvMassimoCorrente;
		}
	}

	private double gestisciVincoloEuroNew(Richiesta54 richiesta54, String codiceTitolo,
			VincoloEsteso vincoloEsteso, double ctvMassimoCorrente) throws RiskEngineException {

		double minEuro = vincoloEsteso.getMin();
		double maxEuro = vincoloEsteso.getMax();

		return gestisciVincoloNew(richiesta54, codiceTitolo, vincoloEsteso, ctvMassimoCorrente, minEuro, maxEuro);

	}

	private double gestisciVincoloSenzaTitoloEuroNew(Richiesta54 richiesta54, String codiceTitolo,
			VincoloEsteso vincoloEsteso, double ctvMassimoCorrente) throws RiskEngineException {

		double minEuro = vincoloEsteso.getMin();

		return gestisciVincoloSenzaTitoloNew(richiesta54, codiceTitolo, vincoloEsteso, ctvMassimoCorrente, minEuro);
	}

	/**
	 * PERC NEW bounds are fractions of importoInvestibile. Example: min 0.2 with an importo of
	 * 50000 gives 10000.
	 */
	private double gestisciVincoloPercNew(Richiesta54 richiesta54, String codiceTitolo,
			VincoloEsteso vincoloEsteso, double ctvMassimoCorrente) throws RiskEngineException {

		double importoInvestibile = richiesta54.getParametriPicking().getImportoInvestibile();
		double minEuro = vincoloEsteso.getMin() * importoInvestibile;
		double maxEuro = vincoloEsteso.getMax() * importoInvestibile;

		return gestisciVincoloNew(richiesta54, codiceTitolo, vincoloEsteso, ctvMassimoCorrente, minEuro, maxEuro);
	}

	private double gestisciVincoloSenzaTitoloPercNew(Richiesta54 richiesta54, String codiceTitolo,
			VincoloEsteso vincoloEsteso, double ctvMassimoCorrente) throws RiskEngineException {

		double importoInvestibile = richiesta54.getParametriPicking().getImportoInvestibile();
		double minEuro = vincoloEsteso.getMin() * importoInvestibile;

		return gestisciVincoloSenzaTitoloNew(richiesta54, codiceTitolo, vincoloEsteso, ctvMassimoCorrente, minEuro);
	}

	/**
	 * The title belongs to this constraint, so its value adds to the constraint total. Below the
	 * minimum the title is dropped, up to the maximum it is kept, above the maximum it is cut to
	 * the remaining room. Example: min 100, max 400, sum 150, ctvMassimoCorrente 300 gives 450 >
	 * 400, so the cut value is 400 - 150 = 250.
	 */
	private double gestisciVincoloNew(Richiesta54 richiesta54, String codiceTitolo,
			VincoloEsteso vincoloEsteso, double ctvMassimoCorrente, double minEuro, double maxEuro) throws RiskEngineException {

		double sommaCtvTitoliInVincolo = determinaSommaCtvTitoliInVincoloEsclusoTitoloCtvMax(richiesta54,
				vincoloEsteso, codiceTitolo);

		if (ctvMassimoCorrente + sommaCtvTitoliInVincolo < minEuro) {
			//non rispetta il minimo per un vincolo
			return 0.0;
		}

		if (ctvMassimoCorrente + sommaCtvTitoliInVincolo <= maxEuro) {
			//rispetta il massimo per il nuovo ctv

			return ctvMassimoCorrente;
		}

		if (ctvMassimoCorrente + sommaCtvTitoliInVincolo > maxEuro) {
			//non rispetta il massimo per il nuovo ctv

			double ctvMassimoDecurtato = Math.max(0.0, maxEuro - sommaCtvTitoliInVincolo);
			//ctvMassimoDecurtato necessario al rispetto del bucket

			if (EngineUtils.areEqual(ctvMassimoDecurtato, 0.0)
					|| ctvMassimoDecurtato + sommaCtvTitoliInVincolo < minEuro) {
				//CONTROLLO AGGIUNTIVO (IN TEORIA DA PESCARE A MONTE SE INSERISCO IL TITOLO IN VINCOLO)
				return 0.0;
			}

			// Per considerare correttamente il dato corrente sulla componente delta (saldo del titolo già in portafoglio)

			//la patch è necessaria per la gestione corretta dei vincoli DELTA (quando non bastava la capienza del vincoli ora il titolo o è accettato
			//con il suo ctvInPtfMantengo (ma nella parte DELTA) o è escluso
			double ctvInPtfMantengo = GestoreTitoli.getInstance()
					.getCtvInPtfCodiceCatalogoCompleto(richiesta54.getPtfMantengo(), codiceTitolo, codiceTitolo,
							codiceTitolo);

			// Only the part beyond what is already held in ptfMantengo is rounded to lots; the
			// held amount is added back afterwards. Example: cut value 250, held 50 gives delta
			// 200, and the final value is 50 plus the rounded 200.
			double ctvMassimoDecurtatoDelta = Math.max(0.0, ctvMassimoDecurtato - ctvInPtfMantengo);

			if(EngineUtils.areEqual(ctvMassimoDecurtatoDelta, 0.0)) {
				return 0.0;
			}

			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap()
					.get(codiceTitolo);

			if (infoTitoloSelezionabile == null) {
				//per robustezza
				return 0.0;
			}

			double ctvMassimoDecurtatoDeltaArrotondato =
					infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMassimoDecurtatoDelta);

			double ctvMassimoDecurtatoFinale = ctvInPtfMantengo + ctvMassimoDecurtatoDeltaArrotondato;

			try {
				if (!infoTitoloSelezionabile.checkAdeguatezzaSuCtvMaxCalcolatoControlloSuitabilityPerPtfTest(
						codiceTitolo, codiceTitolo, codiceTitolo, ctvMassimoDecurtatoFinale)
						|| ctvMassimoDecurtatoFinale + sommaCtvTitoliInVincolo < minEuro) {
					//CONTROLLO AGGIUNTIVO (IN TEORIA DA PESCARE A MONTE SE INSERISCO IL TITOLO IN VINCOLO)
					return 0.0;
				}
			} catch (CloneNotSupportedException e) {

				// On CloneNotSupportedException the reduced value is still returned, because
				// control falls through to the return below.
				LOGGER.error(e,e);
				//per sicurezza si restituisce il valore corretto (nella catena dei test verrà cmq bloccata
				//l'allocazione se non conforme col tmd
			}

			return ctvMassimoDecurtatoFinale;
		}

		return ctvMassimoCorrente;
	}

	/**
	 * The constraint does not contain this title, so buying it only uses budget the constraint's
	 * minimum may need. The title plus other titles outside the constraint must leave at least
	 * minEuro of importoInvestibile. Example: importo 1000, min 300, others 500 leaves room 200,
	 * so a ctv of 250 is cut to 200.
	 */
	private double gestisciVincoloSenzaTitoloNew(Richiesta54 richiesta54, String codiceTitolo,
			VincoloEsteso vincoloEsteso, double ctvMassimoCorrente, double minEuro) throws RiskEngineException {

		double sommaCtvTitoliNonInVincolo = determinaSommaCtvTitoliNonInVincoloEsclusoTitoloCtvMax(
				richiesta54, vincoloEsteso, codiceTitolo);

		double importoInvestibile = richiesta54.getParametriPicking().getImportoInvestibile();

		if (ctvMassimoCorrente + sommaCtvTitoliNonInVincolo <= importoInvestibile - minEuro) {
			//rispetta il minimo per il nuovo ctv

			return ctvMassimoCorrente;
		}

		//Se rientro qui significa che ho sforato (tendenzialmente in caso di vincolo DELTA)
		double ctvMassimoDecurtato = Math.max(0.0, importoInvestibile - minEuro - sommaCtvTitoliNonInVincolo);
		//ctvMassimoDecurtato necessario al rispetto del bucket

		return gestisciCtvMassimoDecurtatoVincoloSenzaTitolo(richiesta54, codiceTitolo, ctvMassimoDecurtato);
	}

	/**
	 * Shared tail of both constraint-without-title paths. A zero room or zero delta excludes the
	 * title. Otherwise the delta over the held amount is rounded to lots, the held amount is added
	 * back, and the total must pass the suitability test. On CloneNotSupportedException the
	 * unchecked value is returned.
	 */
	private double gestisciCtvMassimoDecurtatoVincoloSenzaTitolo(Richiesta54 richiesta54, String codiceTitolo,
			double ctvMassimoDecurtato) throws RiskEngineException {
		//ctvMassimoDecurtato necessario al rispetto del bucket
		//oppure decurtato considerando il solo delta del ctv in portafoglio

		if (EngineUtils.areEqual(ctvMassimoDecurtato, 0.0)) {
			return 0.0;
		}

		//la patch è necessaria per la gestione corretta dei vincoli DELTA (quando non bastava la capienza del vincoli ora il titolo o è accettato
		//con il suo ctvInPtfMantengo (ma nella parte DELTA) o è escluso
		double ctvInPtfMantengo = GestoreTitoli.getInstance()
				.getCtvInPtfCodiceCatalogoCompleto(richiesta54.getPtfMantengo(), codiceTitolo, codiceTitolo,
						codiceTitolo);

		double ctvMassimoDecurtatoDelta = Math.max(0.0, ctvMassimoDecurtato - ctvInPtfMantengo);

		if(EngineUtils.areEqual(ctvMassimoDecurtatoDelta, 0.0)) {
			return 0.0;
		}

		InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap()
				.get(codiceTitolo);

		if (infoTitoloSelezionabile == null) {
			//per robustezza
			return 0.0;
		}

		double ctvMassimoDecurtatoDeltaArrotondato =
				infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMassimoDecurtatoDelta);

		double ctvMassimoDecurtatoFinale = ctvInPtfMantengo+ ctvMassimoDecurtatoDeltaArrotondato;

		try {
			if (infoTitoloSelezionabile.checkAdeguatezzaSuCtvMaxCalcolatoControlloSuitabilityPerPtfTest(
					codiceTitolo, codiceTitolo, codiceTitolo, ctvMassimoDecurtatoFinale)) {

				return ctvMassimoDecurtatoFinale;
			}

			//CONTROLLO AGGIUNTIVO (IN TEORIA DA PESCARE A MONTE SE INSERISCO IL TITOLO IN VINCOLO)
			return 0.0;

		} catch (CloneNotSupportedException e) {
			LOGGER.error(e,e);

			//per sicurezza si restituisce il valore corretto
			return ctvMassimoDecurtatoFinale;
		}

	}

	private double gestisciVincoloEuroDelta(Richiesta54 richiesta54, String codiceTitolo,
			VincoloEsteso vincoloEsteso, double ctvMassimoCorrente) throws RiskEngineException {
		double minEuro = vincoloEsteso.getMin();
		double maxEuro = vincoloEsteso.getMax();

		return gestisciVincoloDelta(richiesta54, codiceTitolo, vincoloEsteso, ctvMassimoCorrente, minEuro, maxEuro);
	}

	private double gestisciVincoloSenzaTitoloEuroDelta(Richiesta54 richiesta54, String codiceTitolo,
			VincoloEsteso vincoloEsteso, double ctvMassimoCorrente) throws RiskEngineException {
		double minEuro = vincoloEsteso.getMin();

		return gestisciVincoloSenzaTitoloDelta(richiesta54, codiceTitolo, vincoloEsteso, ctvMassimoCorrente, minEuro);
	}

	/**
	 * PERC DELTA bounds are based on importoInvestibileAggiuntivo, not on the full
	 * importoInvestibile.
	 */
	private double gestisciVincoloPercDelta(Richiesta54 richiesta54, String codiceTitolo,
			VincoloEsteso vincoloEsteso, double ctvMassimoCorrente) throws RiskEngineException {
		//per il vincolo di tipo delta percentuale calcola la percentuale sull'importo aggiuntivo
		double importoInvestibileAggiuntivo = richiesta54.getImportoInvestibileAggiuntivo();

		double minEuro = vincoloEsteso.getMin() * importoInvestibileAggiuntivo;
		double maxEuro = vincoloEsteso.getMax() * importoInvestibileAggiuntivo;

		return gestisciVincoloDelta(richiesta54, codiceTitolo, vincoloEsteso, ctvMassimoCorrente, minEuro, maxEuro);
	}

	private double gestisciVincoloSenzaTitoloPercDelta(Richiesta54 richiesta54, String codiceTitolo,
			VincoloEsteso vincoloEsteso, double ctvMassimoCorrente) throws RiskEngineException {
		//per il vincolo di tipo delta percentuale calcola la percentuale sull'importo aggiuntivo
		double importoInvestibileAggiuntivo = richiesta54.getImportoInvestibileAggiuntivo();

		double minEuro = vincoloEsteso.getMin() * importoInvestibileAggiuntivo;

		return gestisciVincoloSenzaTitoloDelta(richiesta54, codiceTitolo, vincoloEsteso, ctvMassimoCorrente, minEuro);
	}


	/**
	 * Works on the delta, ctvMassimoCorrente minus the amount already held in ptfMantengo for this
	 * title. When it fits, the full ctvMassimoCorrente is returned, not the delta. Example: ctv
	 * 300, held 100, sum 150, max 300 gives delta 200 and 350 > 300, so the delta is cut to 150
	 * and the result is 100 plus 150 rounded to lots.
	 */
	private double gestisciVincoloDelta(Richiesta54 richiesta54, String codiceTitolo,
			VincoloEsteso vincoloEsteso, double ctvMassimoCorrente, double minEuro,
			double maxEuro) throws RiskEngineException {

		double sommaCtvTitoliInVincolo = determinaSommaCtvTitoliInVincoloEsclusoTitoloCtvMax(richiesta54,
				vincoloEsteso, codiceTitolo);

		//la patch è necessaria per la gestione corretta dei vincoli DELTA (quando non bastava la capienza del vincoli ora il titolo o è accettato
		//con il suo ctvInPtfMantengo (ma nella parte DELTA) o è escluso
		double ctvInPtfMantengo = GestoreTitoli.getInstance()
				.getCtvInPtfCodiceCatalogoCompleto(richiesta54.getPtfMantengo(), codiceTitolo, codiceTitolo,
						codiceTitolo);

		//quando calcola il delta tiene conto di questa componente
		//ctvMassimoCorrenteDelta = ctvMassimoCorrente - ctvInPtfMantengo
		//sarà arricchito sempre della parte ctvInPtfMantengo alla fine
		double ctvMassimoCorrenteDelta = Math.max(0.0, ctvMassimoCorrente - ctvInPtfMantengo);

		// A title whose allowed value is no more than what is already held adds nothing new and is
		// excluded.
		if(EngineUtils.areEqual(ctvMassimoCorrenteDelta, 0.0)) {
			//delta nullo: titolo non allocabile
			return 0.0;
		}

		if (ctvMassimoCorrenteDelta + sommaCtvTitoliInVincolo < minEuro) {
			//non rispetta il minimo per un vincolo
			return 0.0;
		}

		if (ctvMassimoCorrenteDelta + sommaCtvTitoliInVincolo <= maxEuro) {
			//rispetta il massimo per il nuovo ctv

			return ctvMassimoCorrente;
		}

		if (ctvMassimoCorrenteDelta + sommaCtvTitoliInVincolo > maxEuro) {
			//non rispetta il massimo per il nuovo ctv

			double ctvMassimoDecurtatoDelta = Math.max(0.0, maxEuro - sommaCtvTitoliInVincolo);
			//ctvMassimoDecurtatoDelta necessario al rispetto del bucket

			if (EngineUtils.areEqual(ctvMassimoDecurtatoDelta, 0.0)
					|| ctvMassimoDecurtatoDelta + sommaCtvTitoliInVincolo < minEuro) {
				//CONTROLLO AGGIUNTIVO (IN TEORIA DA PESCARE A MONTE SE INSERISCO IL TITOLO IN VINCOLO)
				return 0.0;
			}

			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap()
					.get(codiceTitolo);

			if (infoTitoloSelezionabile == null) {
				//per robustezza
				return 0.0;
			}

			double ctvMassimoDecurtatoDeltaArrotondato =
					infoTitoloSelezionabile.determinaCtvMaxTitoloRispettanteLottiMinimi(ctvMassimoDecurtatoDelta);

			// The held amount is added back so the result is a total position, matching what the
			// other branches return.
			double ctvMassimoDecurtatoFinale = ctvInPtfMantengo + ctvMassimoDecurtatoDeltaArrotondato;
			try {
				if (!infoTitoloSelezionabile.checkAdeguatezzaSuCtvMaxCalcolatoControlloSuitabilityPerPtfTest(
						codiceTitolo, codiceTitolo, codiceTitolo, ctvMassimoDecurtatoFinale)
						|| ctvMassimoDecurtatoFinale + sommaCtvTitoliInVincolo < minEuro) {
					//CONTROLLO AGGIUNTIVO (IN TEORIA DA PESCARE A MONTE SE INSERISCO IL TITOLO IN VINCOLO)
					return 0.0;
				}
			} catch (CloneNotSupportedException e) {

				LOGGER.error(e,e);
				//per sicurezza si restituisce il valore corretto (nella catena dei test verrà cmq bloccata
				//l'allocazione se non conforme col tmd
			}

			return ctvMassimoDecurtatoFinale;

		}

		return ctvMassimoCorrente;
	}

	/**
	 * Same as the NEW case, but the whole ptfMantengo value is also reserved. Example: importo
	 * 1000, min 200, mantengo 100, others 500 leaves room 200.
	 */
	private double gestisciVincoloSenzaTitoloDelta(Richiesta54 richiesta54, String codiceTitolo,
			VincoloEsteso vincoloEsteso, double ctvMassimoCorrente, double minEuro) throws RiskEngineException {

		double sommaCtvTitoliNonInVincolo = determinaSommaCtvTitoliNonInVincoloEsclusoTitoloCtvMax(
				richiesta54, vincoloEsteso, codiceTitolo);

		double importoInvestibile = richiesta54.getParametriPicking().getImportoInvestibile();

		double ctvPtfMantengo = GestorePortafogliSE.getCtvPtf(richiesta54.getPtfMantengo());

		if (ctvMassimoCorrente + sommaCtvTitoliNonInVincolo <= importoInvestibile - (minEuro + ctvPtfMantengo)) {
			//rispetta il minimo per il nuovo ctv

			return ctvMassimoCorrente;
		}

		//Se rientro qui significa che ho sforato (tendenzialmente in caso di vincolo DELTA)
		double ctvMassimoDecurtato = Math.max(0.0,
				importoInvestibile - (minEuro + ctvPtfMantengo) - sommaCtvTitoliNonInVincolo);
		//ctvMassimoDecurtato necessario al rispetto del bucket

		return gestisciCtvMassimoDecurtatoVincoloSenzaTitolo(richiesta54, codiceTitolo, ctvMassimoDecurtato);
	}

	/**
	 * NEW reads ptfSelezionato and DELTA reads the delta-components portfolio. Only balances in
	 * the constraint whose full code equals codiceTitolo, compared case-insensitively, are summed.
	 * Any other tipo, a blank tipo or a null constraint gives 0.
	 */
	protected double determinaSommaCtvTitoliInVincoloEsclusoTitoloCtvMax(Richiesta54 richiesta54,
			VincoloEsteso vincoloEsteso, String codiceTitolo) {

		if (vincoloEsteso == null) {
			return 0.0;
		}
		String tipo = vincoloEsteso.getTipo();

		if (tipo == null || tipo.trim().length() == 0) {
			return 0.0;
		}

		double sommaCtvTitoliInVincolo = 0.0;

		if (tipo.equalsIgnoreCase("NEW")) {
			for (Object saldoObject : richiesta54.getPtfSelezionato().getSaldi()) {
				SaldoSuitability saldoPortafoglioSelezionato = (SaldoSuitability) saldoObject;

				String codiceTitoloCorrenteCompleto = saldoPortafoglioSelezionato.getCodiceCompleto();
				String codiceTitoloCorrenteCompletoMenoCodiceRapporto = GestoreTitoli.getInstance()
						.getCodiceCompletoMenoCodiceRapporto(codiceTitoloCorrenteCompleto);

				if (GestoreTitoli.getInstance().isTitoloInVincolo(codiceTitoloCorrenteCompletoMenoCodiceRapporto,
						vincoloEsteso, richiesta54.getParametriPicking().getBancaRete())) {
					//appartenente vincolo
					if (codiceTitoloCorrenteCompleto != null
							&& codiceTitoloCorrenteCompleto.equalsIgnoreCase(codiceTitolo)) {

						//si somma il ctv del solo saldo con il codice del titolo corrente
						sommaCtvTitoliInVincolo += saldoPortafoglioSelezionato.getCtv();
					}
				}
			}

		} else if(tipo.equalsIgnoreCase("DELTA")) {
			for (Object saldoObject :
					richiesta54.getPtfComponentiDeltaPerVerificaVincoliDeltaCommerciali().getSaldi()) {
				SaldoSuitability saldoComponenteDeltaPerVerificaVincoliDeltaCommerciali = (SaldoSuitability) saldoObject;

				String codiceTitoloCorrenteCompleto =
						saldoComponenteDeltaPerVerificaVincoliDeltaCommerciali.getCodiceCompleto();
				String codiceTitoloCorrenteCompletoMenoCodiceRapporto = GestoreTitoli.getInstance()
						.getCodiceCompletoMenoCodiceRapporto(codiceTitoloCorrenteCompleto);

				if (GestoreTitoli.getInstance().isTitoloInVincolo(codiceTitoloCorrenteCompletoMenoCodiceRapporto,
						vincoloEsteso, richiesta54.getParametriPicking().getBancaRete())) {
					//appartenente vincolo
					if (codiceTitoloCorrenteCompleto != null
							&& codiceTitoloCorrenteCompleto.equalsIgnoreCase(codiceTitolo)) {

						//si somma il ctv della componente delta del solo saldo con il codice del titolo corrente
						sommaCtvTitoliInVincolo +=
								saldoComponenteDeltaPerVerificaVincoliDeltaCommerciali.getCtv();
					}

				}

			}
		}

		return sommaCtvTitoliInVincolo;
	}

	/**
	 * Sums balances outside the constraint, skipping the title under evaluation and balances with
	 * a null code. NEW and DELTA read the same portfolios as the method above, and any other tipo
	 * gives 0.
	 */
	protected double determinaSommaCtvTitoliNonInVincoloEsclusoTitoloCtvMax(Richiesta54 richiesta54,
			VincoloEsteso vincoloEsteso, String codiceTitolo) {

		if (vincoloEsteso == null) {
			return 0.0;
		}
		String tipo = vincoloEsteso.getTipo();

		if (tipo == null || tipo.trim().length() == 0) {
			return 0.0;
		}

		double sommaCtvTitoliInVincolo = 0.0;

		if (tipo.equalsIgnoreCase("NEW")) {
			for (Object saldoObject : richiesta54.getPtfSelezionato().getSaldi()) {
				SaldoSuitability saldoPortafoglioSelezionato = (SaldoSuitability) saldoObject;

				String codiceTitoloCorrenteCompleto = saldoPortafoglioSelezionato.getCodiceCompleto();
				String codiceTitoloCorrenteCompletoMenoCodiceRapporto = GestoreTitoli.getInstance()
						.getCodiceCompletoMenoCodiceRapporto(codiceTitoloCorrenteCompleto);

				if (GestoreTitoli.getInstance().isTitoloInVincolo(codiceTitoloCorrenteCompletoMenoCodiceRapporto,
						vincoloEsteso, richiesta54.getParametriPicking().getBancaRete())) {
					//appartiene al vincolo
					continue;
				}

				if (codiceTitoloCorrenteCompleto == null
						|| codiceTitoloCorrenteCompleto.equalsIgnoreCase(codiceTitolo)) {

					//il titolo corrente è quello per cui sto facendo la valutazione con CTVMASSIMO e quindi NON deve essere tenuto in considerazione
					//somma esclusa
					continue;
				}

				sommaCtvTitoliInVincolo += saldoPortafoglioSelezionato.getCtv();
			}

		} else if(tipo.equalsIgnoreCase("DELTA")) {
			for (Object saldoObject :
				richiesta54.getPtfComponentiDeltaPerVerificaVincoliDeltaCommerciali().getSaldi()) {
				SaldoSuitability saldoComponenteDeltaPerVerificaVincoliDeltaCommerciali =
						(SaldoSuitability) saldoObject;

				String codiceTitoloCorrenteCompleto =
						saldoComponenteDeltaPerVerificaVincoliDeltaCommerciali.getCodiceCompleto();
				String codiceTitoloCorrenteCompletoMenoCodiceRapporto = GestoreTitoli.getInstance()
						.getCodiceCompletoMenoCodiceRapporto(codiceTitoloCorrenteCompleto);

				if (GestoreTitoli.getInstance().isTitoloInVincolo(codiceTitoloCorrenteCompletoMenoCodiceRapporto,
						vincoloEsteso, richiesta54.getParametriPicking().getBancaRete())) {
					//appartiene al vincolo
					continue;
				}

				if (codiceTitoloCorrenteCompleto == null
						|| codiceTitoloCorrenteCompleto.equalsIgnoreCase(codiceTitolo)) {

					//il titolo corrente è quello per cui sto facendo la valutazione con CTVMASSIMO e quindi NON deve essere tenuto in considerazione
					//somma esclusa
					continue;
				}

				//se titolo è già presente si deve prendere il ctv del delta tra quello posseduto e il target da comprare
				sommaCtvTitoliInVincolo +=
						saldoComponenteDeltaPerVerificaVincoliDeltaCommerciali.getCtv();

			}
		}

		return sommaCtvTitoliInVincolo;
	}


	private double determinaMinEuroNewVincolo(Richiesta54 richiesta54, VincoloEsteso vincoloEsteso) {

		if( vincoloEsteso == null) {
			return 0.0;
		}
		String tipo = vincoloEsteso.getTipo();
		String unita = vincoloEsteso.getUnita();

		if (tipo == null || unita == null || tipo.trim().length() == 0 || unita.trim().length() == 0) {
			return 0.0;
		}

		if (unita.equalsIgnoreCase("EURO")
				&& tipo.equalsIgnoreCase("NEW")) {
			return vincoloEsteso.getMin();
		}

		if (unita.equalsIgnoreCase("EURO")
				&& tipo.equalsIgnoreCase("DELTA")) {
			//PER IL FATTO CHE IL PORTAFOGLIO CALCOLATO RAPPRESENTA LE POSIZIONI NUOVE BISOGNA
			//SOMMARE AL MINIMO LA COMPONENTE ogni da mantenere
			//in quanto la posizione di un ogni moficato deve essere calcolata per il valore totale (e non di differenza)
			//A PARTIRE DA UN CTV ZERO
			//durante la creazione di PortafoglioTitoliFinale o dalla selezioneFinaleMantengo
			//MI TROVO I SALDI SOLO RELATIVI ALLE POSIZIONI NUOVE
			//es. di vincoli:
			//AZIONE EURO DELTA 	0 MIN 	85 MAX
			//OBBL EURO DELTA 		0 MIN	170 MAX
			//Supponiamo che oltre all'operazione con il titolo AZIONE per 10 il cliente non ha altri titoli AZIONE in portafoglio,
			//mantengo AZIONE aggiunta: Costo= 0	CTV=10	SubCTV=10
			//Supponiamo che abbia altri titoli OBBLIGAZIONI di ctv 100 non in vincolo
			//la posizione dell'obbligazione è invariata
			//noPosizioniNuove: Costo= 100	CTV=100	SubCTV=80
			//il delta è calcolato sulla posizione del mantengo+ogni quindi rispetta il MIn vincolo è 0
			//e il max del vincolo è 170
			double ctvPtfObbligazioniAzioniDaMantengo = GestorePortafogliSE.getCtvPtf(
					richiesta54.getPtfMantengo());
			// Example: min 0 with mantengo 100 gives 100. The max side, with 170, gives 270.
			return vincoloEsteso.getMin() + ctvPtfObbligazioniAzioniDaMantengo;
		}

		if (unita.equalsIgnoreCase("PERC")
				&& tipo.equalsIgnoreCase("NEW")) {
			return vincoloEsteso.getMin() * richiesta54.getParametriPicking().getImportoInvestibile();
		}

		if (unita.equalsIgnoreCase("PERC")
				&& tipo.equalsIgnoreCase("DELTA")) {

			//UGUALE A PRIMA SOLO CHE MOLTIPLICO PER IMPORTO TOTALE AGGIUNTIVO
			double ctvPtfObbligazioniAzioniDaMantengo = GestorePortafogliSE.getCtvPtf(
					richiesta54.getPtfMantengo());
			// Only the fraction is applied to the additional amount; the mantengo total is added
			// in full.
			return vincoloEsteso.getMin() * richiesta54.getImportoInvestibileAggiuntivo() +
					ctvPtfObbligazioniAzioniDaMantengo;
		}

		return 0.0;
	}

	private double determinaMaxEuroNewVincolo(Richiesta54 richiesta54, VincoloEsteso vincoloEsteso) {

		if( vincoloEsteso == null) {
			return 0.0;
		}
		String tipo = vincoloEsteso.getTipo();
		String unita = vincoloEsteso.getUnita();

		if (tipo == null || unita == null || tipo.trim().length() == 0 || unita.trim().length() == 0) {
			return 0.0;
		}

		if (unita.equalsIgnoreCase("EURO")
				&& tipo.equalsIgnoreCase("NEW")) {
			return vincoloEsteso.getMax();
		}

		if (unita.equalsIgnoreCase("EURO")
				&& tipo.equalsIgnoreCase("DELTA")) {
			//PER IL FATTO CHE IL PORTAFOGLIO CALCOLATO RAPPRESENTA LE POSIZIONI NUOVE BISOGNA
			//SOMMARE AL MASSIMO LA COMPONENTE ogni da mantenere
			//in quanto la posizione di un ogni moficato deve essere calcolata per il valore totale (e non di differenza)
			//A PARTIRE DA UN CTV ZERO
			//durante la creazione di PortafoglioTitoliFinale o dalla selezioneFinaleMantengo
			//MI TROVO I SALDI SOLO RELATIVI ALLE POSIZIONI NUOVE
			//es. di vincoli:
			//AZIONE EURO DELTA 	0 MIN 	85 MAX
			//OBBL EURO DELTA 		0 MIN	170 MAX
			//Supponiamo che oltre all'operazione con il titolo AZIONE per 10 il cliente non ha altri titoli AZIONE in portafoglio,
			//mantengo AZIONE aggiunta: Costo= 0	CTV=10	SubCTV=10
			//Supponiamo che abbia altri titoli OBBLIGAZIONI di ctv 100 non in vincolo
			//la posizione dell'obbligazione è invariata
			//noPosizioniNuove: Costo= 100	CTV=100	SubCTV=80
			//il delta è calcolato sulla posizione del mantengo+ogni quindi rispetta il MIn vincolo è 0
			//e il max del vincolo è 170
			double ctvPtfObbligazioniAzioniDaMantengo = GestorePortafogliSE.getCtvPtf(
					richiesta54.getPtfMantengo());
			return vincoloEsteso.getMax() + ctvPtfObbligazioniAzioniDaMantengo;
		}

		if (unita.equalsIgnoreCase("PERC")
				&& tipo.equalsIgnoreCase("NEW")) {
			return vincoloEsteso.getMax() * richiesta54.getParametriPicking().getImportoInvestibile();
		}

		if (unita.equalsIgnoreCase("PERC")
				&& tipo.equalsIgnoreCase("DELTA")) {

			//UGUALE A PRIMA SOLO CHE MOLTIPLICO PER IMPORTO TOTALE AGGIUNTIVO
			double ctvPtfObbligazioniAzioniDaMantengo = GestorePortafogliSE.getCtvPtf(
					richiesta54.getPtfMantengo());
			return vincoloEsteso.getMax() * richiesta54.getImportoInvestibileAggiuntivo() +
					ctvPtfObbligazioniAzioniDaMantengo;

		}

		return 0.0;
	}


	/**
	 * Runs the simulations in list order and keeps, for each title, the lowest ctvMassimo seen so
	 * far. Example: simulations giving 1000, 800 and 900 leave 800. A simulation returning null is
	 * skipped and does not reset the running minimum.
	 */
	protected Map<String, TitoloMassimoAllocabile> calcolaCtvMaxTitoliPreLottiMin(Messaggio messaggio)
			throws RiskEngineException {

		Map<String, TitoloMassimoAllocabile> resultMap = null;
		Map<String, TitoloMassimoAllocabile> oldResultMap = null;

		Richiesta54 richiesta54 = (Richiesta54) messaggio.getRichiesta();

		for (String codiceSim : getListaSimulazioni()) {

			resultMap = (Map<String, TitoloMassimoAllocabile>) SimulazioneFactory.getInstance().getSimulazione(codiceSim).eseguiSimulazione(messaggio);

			if(resultMap == null) {
				//simulazione senza risultato
				continue;
			}

			stampaRisultatoSimulazione("RISULTATO SIMULAZIONE " + codiceSim, resultMap);
			aggiungiDebugSimulazioni(richiesta54, codiceSim, resultMap);

			// The first non-null result is only copied as the baseline; nothing is lowered yet.
			if(oldResultMap == null) {
				//prima iterazione
				oldResultMap = new HashMap<String, TitoloMassimoAllocabile>(resultMap);
				continue;
			}

			//PER OGNI COMPONENTE (CONTENUTE NEL RESULTMAP) MI PRENDO IL CTVMASSIMO PIU BASSO
			for (String codiceTitolo : resultMap.keySet()) {

				TitoloMassimoAllocabile titoloMassimoAllocabileOld = oldResultMap.get(codiceTitolo);
				TitoloMassimoAllocabile titoloMassimoAllocabileNew = resultMap.get(codiceTitolo);
				if (titoloMassimoAllocabileNew != null) {
					// The value is lowered on the new map's object, so the current map carries the
					// running minimum into the next copy.
					if (titoloMassimoAllocabileOld.getCtvMassimo() < titoloMassimoAllocabileNew.getCtvMassimo()) {
						//prendo il ctvmax più basso
						titoloMassimoAllocabileNew.setCtvMassimo(titoloMassimoAllocabileOld.getCtvMassimo());
					}

				}
			}
			//PRENDO QUEL PIU BASSO
			oldResultMap = new HashMap<String, TitoloMassimoAllocabile>(resultMap);
		}

		resultMap = oldResultMap;

		// This debug entry marks the minimum over all simulations, recorded before the suitability
		// and constraint checks.
		aggiungiDebugSimulazioni(richiesta54, "MINIMO_TEST_FINALE", resultMap); //per indicare che qui è il minimo tra tutte le simulaz

		stampaRisultatoSimulazione("RISULTATO MASSIMO INVESTIBILE PRE TEST FINALE SUITABILITY",
				resultMap);

		return resultMap;

	}

	/**
	 * Appends one segment per call to the title's debug string, so several simulations accumulate.
	 * Example segment: [S][CODICE]X[/CODICE][CTVSIM]800.0[/CTVSIM][/S]. Does nothing unless
	 * showDebug54 is on.
	 */
	protected void aggiungiDebugSimulazioni(Richiesta54 richiesta54, String codiceSim,
			Map<String, TitoloMassimoAllocabile> resultMap) {

		//in fase di debug scrivo il CTV DELLA SIMULAZIONE
		if (!PPEVariablesI.showDebug54.booleanValue()) {
			return;
		}

		for (TitoloMassimoAllocabile t : resultMap.values()) {
			String codiceTitolo = t.getCodice();
			String debug = richiesta54.getDebugSimMap().get(codiceTitolo);
			if(debug == null ) {
				debug = "";
			}
			debug += "[S]";
			debug += "[CODICE]" + codiceSim + "[/CODICE]";
			debug += "[CTVSIM]" + t.getCtvMassimo() + "[/CTVSIM]";
			debug += "[/S]";
			richiesta54.getDebugSimMap().put(codiceTitolo, debug);
		}
	}

	/**
	 * The guard avoids building log strings when debug is off.
	 */
	protected void stampaRisultatoSimulazione(String header, Map<String, TitoloMassimoAllocabile> resultMap) {
		if(!LOGGER.isDebugEnabled()) {
			return;
		}
		LOGGER.debug("--------- " + header + " ---------");

		for(Map.Entry<String, TitoloMassimoAllocabile> entry : resultMap.entrySet()) {
			LOGGER.debug(entry.getKey() + " ctvmax calcolato: " + entry.getValue().getCtvMassimo());
		}

		LOGGER.debug("-------------------------------------------------------------------------------");
	}

	/**
	 * Runs on the minimum across all simulations. A title that fails the portfolio suitability
	 * test is set to its minimum lot for simulations rather than to 0. Titles missing from the
	 * info map are skipped and get no tmd.
	 */
	protected void checkFinaleSuitability(Richiesta54 richiesta54,
			Map<String, TitoloMassimoAllocabile> titoliMassimoAllocabileMap) throws RiskEngineException {

		for (TitoloMassimoAllocabile titoloMassimoAllocabile : titoliMassimoAllocabileMap.values()) {

			InfoTitoloSelezionabile infoTitoloSelezionabile = richiesta54.getInfoTitoliSelezionabiliMap()
					.get(titoloMassimoAllocabile.getCodice());

			if (infoTitoloSelezionabile == null) {
				//per robustezza
				continue;
			}

			String primoCodice = infoTitoloSelezionabile.getPrimoCodice();
			String secondoCodice = infoTitoloSelezionabile.getSecondoCodice();
			String codiceCompleto = infoTitoloSelezionabile.getCodiceCompleto();
			double ctvMassimoArrotondato = titoloMassimoAllocabile.getCtvMassimo();

			// The tmd is set before the test, so it reflects the pre-check value whatever the
			// outcome.
			titoloMassimoAllocabile.setTmd(calcolaTMDTitoloInUscita(richiesta54, titoloMassimoAllocabile));

			//Se passa tutti i test il ctv resta il CTVMaxCalcolato,
			//altrimenti viene impostato il lotto minimo
			try {
				if (!infoTitoloSelezionabile.checkAdeguatezzaSuCtvMaxCalcolatoControlloSuitabilityPerPtfTest(
						primoCodice,
						secondoCodice, codiceCompleto, ctvMassimoArrotondato)) {

					titoloMassimoAllocabile.setCtvMassimo(infoTitoloSelezionabile.getLottoMinimoPerSimulazioni());
				}
			} catch (CloneNotSupportedException e) {

				// On CloneNotSupportedException the value is left unchanged.
				LOGGER.error(e,e);
				//in caso di errore il ctv massimo resta invariato
			}
		}
	}

	/**
	 * Codes resolved through SimulazioneFactory. The list order sets the order of the debug
	 * segments.
	 */
	protected abstract List<String> getListaSimulazioni();

	protected abstract double calcolaTMDTitoloInUscita(Richiesta54 richiesta54,
			TitoloMassimoAllocabile titoloMassimoAllocabile);


}
