/*
 * Computes risk figures for one security of a test portfolio that helped form a critical position,
 * and flags whether its market and credit measures stay within the client's tolerance thresholds.
 * Each computing constructor first resolves the security codes, taking them from the saldo held by
 * InfoCritiche when set and otherwise looking them up through GestoreTitoli. It then reads
 * standalone VaR figures from a fresh SaldoIsr, marginal and credit contributions from the test
 * portfolio that sums the critical positions, and a TEV contribution. That TEV contribution
 * combines the existing, test and model asset allocations with GestoreAderenza's real-returns
 * variance-covariance matrix. All computation happens at construction; the no-argument constructor
 * and setters only carry values, which clone relies on.
 */
package eltavan.riskEngine.ppe.model;

import Jama.Matrix;

import it.eltavan.paaengine.logic.GestoreAderenza;
import it.eltavan.paaengine.logic.GestoreAssetType;
import it.eltavan.paaengine.logic.Util;

import org.apache.log4j.Logger;

import eltavan.riskEngine.isr.model.PtfIsr;
import eltavan.riskEngine.isr.model.SaldoIsr;
import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPE;
import eltavan.riskEngine.ppe.supplier.GestoreAssetAllocationPPEAbstract;
import eltavan.riskEngine.ppe.supplier.GestoreTitoli;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.GestorePortafogliSE;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.var.IParametriCalcolo;
import eltavan.utility.RiskEngineException;

/**
 * Informazioni relative al titolo per il portafoglio test che ha concorso alla creazione
 *  di una delle posizioni critiche riscontrate
 */
public class InfoTitoloPosizioniCritiche{
	/**
	 * Informazioni relative al portafoglio test e alle posizioni critiche riscontrate
	 */
	protected InfoCritiche infoCritiche = null;
	/**
	 * Codice completo (isin, cambio, mercato...) del titolo associato
	 */
	protected String codiceCompleto = null;
	/**
	 * Codice catalogo del catalogo associato
	 */
	protected String codiceCatalogo = null;
	/**
	 * Codice mappatura del titolo associato
	 */
	protected String codiceMappatura = null;
	/**
	 * Codice rischio del titolo associato
	 */
	protected String codiceRischio = null;
	
	/**
	 * VaR * 1000 per titolo
	 */
	private double kVar = 0;

	/**
	 * VarP per titolo
	 */
	private double varp = 0;

	/**
	 * Marginal VaR percentuale (Mvar_p)
	 */
	private double mVarP = 0;
	
	/**
	 * Perdita attesa (EL1Y), in percentuale dell'esposizione
	 */
	protected double el1yPerc = 0;
	
	/**
	 * Perdita inattesa (UL1Y), in percentuale
	 */
	protected double ul1yPerc = 0;

	/**
	 * Contributo al rischio di credito percentuale
	 */
	protected double conRC= 0;

	/**
	 * Indica se la misura di rischio di mercato è sotto soglia o no
	 */
	private boolean inSogliaRischioMercato = false;
	
	/**
	 * Indica se la misura di rischio di credito è sotto soglia oppure no
	 */
	protected boolean inSogliaRischioCredito = false;

	/**
	 * Contributo al TEV di singolo titolo
	 */
	private double cTev = 0;

	/**
	 * Used for the debug trace of each computed figure and handed to RiskEngineException when
	 * codes or asset classes are missing.
	 */
	private final static Logger LOGGER = Logger.getLogger(InfoTitoloPosizioniCritiche.class);
	/**
	 * Inizializza l'oggetto a partire dal codice completo ricevuto,
	 * usando i codici del saldo quando presenti.
	 * @param codiceCompleto
	 * @param infoCritiche
	 * @throws RiskEngineException 
	 */
	public InfoTitoloPosizioniCritiche(String codiceCompleto, InfoCritiche infoCritiche) throws RiskEngineException{
		// infoCritiche must be set before any computation, because calcolaMvarpTitolo and
		// calcolaCtev read the request only through this field.
		this.infoCritiche = infoCritiche;
		this.codiceCompleto = codiceCompleto; 
		// Each code takes the saldo's value only when both the saldo and that code are non-null;
		// otherwise it is looked up by the codiceCompleto argument, so a missing saldo makes all
		// three codes fall back.
		codiceCatalogo = 
			(infoCritiche.getSaldo() != null && infoCritiche.getSaldo().getCodiceCatalogo() != null) ?
				infoCritiche.getSaldo().getCodiceCatalogo() :
				GestoreTitoli.getInstance().getCodiceCatalogo(codiceCompleto);
		codiceMappatura = 
			(infoCritiche.getSaldo() != null && infoCritiche.getSaldo().getCodiceMappatura() != null) ?
				infoCritiche.getSaldo().getCodiceMappatura() :
				GestoreTitoli.getInstance().getCodiceMappatura(codiceCompleto);
		// The risk code falls back to the security's ISIN and is the key creaSaldoIsr uses for
		// every standalone VaR and loss figure.
		codiceRischio = 
			(infoCritiche.getSaldo() != null && infoCritiche.getSaldo().getCodiceRischio() != null) ?
				infoCritiche.getSaldo().getCodiceRischio() :
				GestoreTitoli.getInstance().getIsin(codiceCompleto);
		// kVar is the VaR times 1000, and it is compared below with the profile's VaR threshold
		// without any further scaling.
		kVar = calcolaKVarpTitolo(codiceRischio, infoCritiche.getRichiesta().getParametriCalcolo());
		LOGGER.debug("kVar: " + kVar + " " + codiceCompleto);
		
		mVarP = calcolaMvarpTitolo((Richiesta55)infoCritiche.getRichiesta(),codiceCompleto, infoCritiche.getRichiesta().getParametriCalcolo());
		LOGGER.debug("mVarP: " + mVarP + " " + codiceCompleto);
		// The threshold comes from the parameters of the request's bank network and the tolerance
		// profile chosen by the MiFID risk; equality counts as within threshold. A request that is
		// not a Richiesta55 makes the cast throw ClassCastException.
		inSogliaRischioMercato = 
			kVar<=  
				GestoreSuitability.getInstance().getParametri(((Richiesta55)infoCritiche.getRichiesta()).getParametriPicking().getBancaRete())
				.getProfiloTolleranza(((Richiesta55)infoCritiche.getRichiesta()).getParametriMifid().getRischio())
				.getSogliaVar();
		// Computed last; it depends only on infoCritiche and codiceCompleto, both already set.
		cTev=calcolaCtev();
		LOGGER.debug("cTev: " + cTev + " " + codiceCompleto);
	}
	
	/**
	 * Variant for when the saldo carries the complete code: it uses varp instead of kVar, adds
	 * credit-risk figures and client-specific overrides, and throws RiskEngineException before
	 * computing anything if no complete code is available.
	 */
	public InfoTitoloPosizioniCritiche(InfoCritiche infoCritiche) throws RiskEngineException{
		determinaCodici(infoCritiche);
		// varp is 0 when the security or its measures cannot be found, so it then passes any
		// non-negative threshold.
		varp = calcolaVarpTitolo(codiceRischio, infoCritiche.getRichiesta().getParametriCalcolo());
		LOGGER.debug("varp: " + varp + " " + codiceCompleto);
		// The threshold is picked by the bucket of the prevalent holding period and multiplied by
		// 100 before comparison; for example, a per-HP threshold of 0.05 becomes 5.0.
		inSogliaRischioMercato = 
			varp<=  
				GestoreSuitability.getInstance().getParametri(((Richiesta55)infoCritiche.getRichiesta()).getParametriPicking().getBancaRete())
				.getProfiloTolleranza(((Richiesta55)infoCritiche.getRichiesta()).getParametriMifid().getRischio())
				.getSogliaVarPerHP(
						GestoreSuitability.getInstance().getBucketPerHPPrevalente(
								((Richiesta55)infoCritiche.getRichiesta()).getParametriMifid().getHpPrevalente()
						)
				) * 100;
		mVarP = calcolaMvarpTitolo((Richiesta55)infoCritiche.getRichiesta(),codiceCompleto, infoCritiche.getRichiesta().getParametriCalcolo());
		LOGGER.debug("mVarP: " + mVarP + " " + codiceCompleto);
		el1yPerc = calcolaEl1yPerc(codiceRischio, infoCritiche.getRichiesta().getParametriCalcolo());
		LOGGER.debug("el1y_perc: " + el1yPerc + " " + codiceCompleto);
		// The demo client is checked against the general credit threshold, every other client
		// against the single-security threshold; both are divided by 100, so 2.5 becomes 0.025
		// before the comparison with el1yPerc.
		double sogliaRC = Util.isClienteDemo52() ?
				GestoreSuitability.getInstance().getParametri(((Richiesta55)infoCritiche.getRichiesta()).getParametriPicking().getBancaRete())
					.getProfiloTolleranza(((Richiesta55)infoCritiche.getRichiesta()).getParametriMifid().getRischio())
					.getSogliaRC() / 100.0 :
				GestoreSuitability.getInstance().getParametri(((Richiesta55)infoCritiche.getRichiesta()).getParametriPicking().getBancaRete())
					.getProfiloTolleranza(((Richiesta55)infoCritiche.getRichiesta()).getParametriMifid().getRischio())
					.getSogliaRCSingoloTitolo() / 100.0;
		inSogliaRischioCredito = 
			el1yPerc <=
				 sogliaRC ;
		
		// carve out per cliente 13
		if(Util.isCliente13()){
			// For this client UL1Y is only computed and stored; the credit flag still rests on
			// EL1Y.
			ul1yPerc = calcolaUl1yPerc(codiceRischio, infoCritiche.getRichiesta().getParametriCalcolo());
			LOGGER.debug("ul1y_perc: " + ul1yPerc + " " + codiceCompleto);
		}
		// carve out per cliente 18
		if(Util.isCliente18()){
			// Replaces the market flag set above. It uses parameters fetched without the bank
			// network and scales the plain VaR threshold by a correction factor; with a factor of
			// 0.8 and a threshold of 10, varp may reach 8.
			inSogliaRischioMercato = 
				varp<=  
				PPEVariablesI.PERC_CORR_SOGLIA_RM_POS_CRIT.doubleValue() * GestoreSuitability.getInstance().getParametri()
					.getProfiloTolleranza(((Richiesta55)infoCritiche.getRichiesta()).getParametriMifid().getRischio())
					.getSogliaVar() ;
			ul1yPerc = calcolaUl1yPerc(codiceRischio, infoCritiche.getRichiesta().getParametriCalcolo());
			LOGGER.debug("ul1y_perc: " + ul1yPerc + " " + codiceCompleto);
			// The credit flag is also replaced and now compares UL1Y, not EL1Y, with the corrected
			// threshold divided by 100. If both client checks hold, UL1Y is computed twice with
			// the same inputs.
			inSogliaRischioCredito = 
				ul1yPerc <= PPEVariablesI.PERC_CORR_SOGLIA_RC_POS_CRIT.doubleValue() *( GestoreSuitability.getInstance().getParametri()
					.getProfiloTolleranza(((Richiesta55)infoCritiche.getRichiesta()).getParametriMifid().getRischio())
					.getSogliaRC() / 100.0 ) ;
		}
			
		
		// Computed whatever the client overrides; it reruns every measure on the test sum
		// portfolio.
		conRC=calcolaContributoRC((Richiesta55)infoCritiche.getRichiesta(),codiceCompleto, infoCritiche.getRichiesta().getParametriCalcolo());
		LOGGER.debug("conRC: " + conRC + " " + codiceCompleto);
		
		cTev=calcolaCtev();
		LOGGER.debug("cTev: " + cTev + " " + codiceCompleto);
	}
	/**
	 * Determina i codici alternativi partendo dalla richiesta
	 * @param infoCritiche
	 * @throws RiskEngineException 
	 */
	protected void determinaCodici(InfoCritiche infoCritiche) throws RiskEngineException{
		this.infoCritiche = infoCritiche;
		// Unlike the other constructor, the complete code comes from the saldo itself; a missing
		// saldo or code aborts with error code 4.
		if(infoCritiche.getSaldo() != null && infoCritiche.getSaldo().getCodiceCompleto() != null ){
			codiceCompleto = infoCritiche.getSaldo().getCodiceCompleto();
			// Same precedence as the first constructor: saldo value first, then a lookup keyed on
			// the saldo's complete code.
			codiceCatalogo = 
				(infoCritiche.getSaldo() != null && infoCritiche.getSaldo().getCodiceCatalogo() != null) ?
					infoCritiche.getSaldo().getCodiceCatalogo() :
					GestoreTitoli.getInstance().getCodiceCatalogo(codiceCompleto);
			codiceMappatura = 
				(infoCritiche.getSaldo() != null && infoCritiche.getSaldo().getCodiceMappatura() != null) ?
					infoCritiche.getSaldo().getCodiceMappatura() :
					GestoreTitoli.getInstance().getCodiceMappatura(codiceCompleto);
			codiceRischio = 
				(infoCritiche.getSaldo() != null && infoCritiche.getSaldo().getCodiceRischio() != null) ?
					infoCritiche.getSaldo().getCodiceRischio() :
					GestoreTitoli.getInstance().getIsin(codiceCompleto);
		}else 
			throw new RiskEngineException(LOGGER, 4, "codice titolo assente");
	}
	/**
	 * Contributo al TEV del titolo: peso del saldo sul ctv del portafoglio test
	 * moltiplicato per l'elemento corrispondente della matrice W
	 * @return
	 * @throws RiskEngineException 
	 */
	private double calcolaCtev() throws RiskEngineException{
		// The total ctv comes from the test sum portfolio, while the loop walks the existing
		// portfolio, whose saldo order also sets the rows of W built by calcolaM, so index i
		// selects this saldo's row.
		double ctvTotalePtf=GestorePortafogliSE.getCtvPtf(((Richiesta55)infoCritiche.getRichiesta()).getPtfTestSommaPosizioniCritichePerCreazioneInfoTitoliPosizioniCritiche());
		int i=0;
		for(Object saldoObject:  ((Richiesta55)infoCritiche.getRichiesta()).getPtfInEssere().getSaldi()){
			SaldoSuitability saldo = (SaldoSuitability) saldoObject;
			// Matching ignores case and stops at the first match; a security missing from the
			// existing portfolio gets a contribution of 0.
			if(saldo.getCodiceCompleto().equalsIgnoreCase(codiceCompleto)){
				// W is built only once the security is found, and only row i is used. Example: ctv
				// 20,000 out of 100,000 with W(i,0) = 0.03 gives 0.2 × 0.03 = 0.006.
				Matrix matriceW=calcolaW();
				// con TEV nullo non c'è contributo
				if(matriceW==null)
					return 0;
				// A zero total gives weight 0 instead of dividing by zero.
				double ctvSaldoPerc= (ctvTotalePtf==0) ? 0 : saldo.getCtv()/ctvTotalePtf;
				return ctvSaldoPerc * matriceW.get(i,0);
			}
			i++;
		}
		return 0;
	}
	/**
	 * Vettore omega
	 * @return
	 * @throws RiskEngineException 
	 */
	private double[] calcolaOmega() throws RiskEngineException{
		// One entry per saldo, so omega has the same row count as the A and B columns it is added
		// to in calcolaW.
		int numSaldi=((Richiesta55)infoCritiche.getRichiesta()).getPtfInEssere().getSaldi().size();
		double[] omega= new double[numSaldi];
		// With TEV 0 every entry stays 0.
		double tev=calcolaTEV();
		if(tev!=0)
			for(int i=0; i< omega.length; i++)
				omega[i]=GestoreAssetAllocationPPE.getInstance().prodottoArrayMatriceArrayTrasposto(calcolaY(), GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali())/tev;
		return omega;
	}
	/**
	 * X
	 * @return
	 */
	private double[] calcolaX(){
		// Asset-class weights of the test portfolio; calcolaY gives the model portfolio's. Both
		// must match the side of the variance-covariance matrix for the Jama products to work.
		return ((Richiesta55)infoCritiche.getRichiesta()).getAssetAllocationPtfTest().getPesiArrayPerCalcoloAderenza();
	}
	/**
	 * Y
	 * @return
	 */
	private double[] calcolaY(){
		return ((Richiesta55)infoCritiche.getRichiesta()).getAssetAllocationPtfModello().getPesiArrayPerCalcoloAderenza();
	}
	/**
	 * Tracking error volatility
	 * @return
	 * @throws RiskEngineException 
	 */
	private double calcolaTEV() throws RiskEngineException{
		double[] arrayX=calcolaX();
		double[] arrayY=calcolaY();
		// Jama's Matrix(double[], int) packs the array into a column with that many rows, so
		// transpose × Σ × diff is 1×1.
		Matrix matriceX = new Matrix(arrayX, arrayX.length);
		Matrix matriceY = new Matrix(arrayY, arrayY.length);
		double[][] varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();
        Matrix varCovMatrixM=new Matrix(varCovMatrix);
		Matrix diff = matriceX.minus(matriceY);
		// Example: X = [0.6, 0.4], Y = [0.5, 0.5], Σ = diag(0.04, 0.01) give diff [0.1, -0.1],
		// quadratic form 0.0004 + 0.0001 = 0.0005, TEV about 0.0224.
		return Math.sqrt(diff.transpose().times(varCovMatrixM).times(diff).get(0, 0));
	}
	/**
	 * M
	 * @return
	 * @throws RiskEngineException 
	 */
	private Matrix calcolaM() throws RiskEngineException{
		int numSaldi=((Richiesta55)infoCritiche.getRichiesta()).getPtfInEssere().getSaldi().size();
		int numAssetClass=((Richiesta55)infoCritiche.getRichiesta()).getPtfModello().getAssetAllocationItem().size();
		// An empty existing portfolio or model allocation aborts with error code 5 before any
		// matrix is built.
		if(numSaldi==0 || numAssetClass==0){
			throw new RiskEngineException(LOGGER, 5, "Numero asset class o numero saldi uguale a zero");
		}else{
			int numAssetClassPerMappatura=GestoreAssetType.getInstance().getAssetTypeRealiCodeList().size();
			// When the counts differ, the mapping list size wins, so M's width follows the
			// per-security mapping vectors rather than the model portfolio.
			if(numAssetClassPerMappatura!=numAssetClass){
				LOGGER.debug("numero asset class modello in richiesta diverso da numero asset class per calcolo mappatura (" + numAssetClassPerMappatura + ", " + numAssetClass + ")");
				numAssetClass=numAssetClassPerMappatura;
			}
			// Filled as asset classes × saldi with one column per saldo, then transposed to
			// numSaldi × numAssetClass. A mapping vector longer than numAssetClass overflows the
			// array; a shorter one leaves zeros.
			double[][] matriceM=new double[numAssetClass][numSaldi];
			int i=0;
			for(Object saldoObject: ((Richiesta55)infoCritiche.getRichiesta()).getPtfInEssere().getSaldi()){
				SaldoSuitability saldo = (SaldoSuitability) saldoObject;
				double[] column=calcolaMappaturaTitolo(saldo);
				for(int j=0; j<column.length; j++)
					matriceM[j][i]=column[j];
				i++;
			}
			return new Matrix(matriceM).transpose();
		}
	}
	private double[] calcolaMappaturaTitolo(SaldoSuitability saldoPerMappatura){
		// A one-saldo portfolio, so the allocation describes this security alone.
		PtfIsr ptf= new PtfIsr();
		ptf.add(saldoPerMappatura);
		// These client flags select the abstract manager's instance; all other clients use the PPE
		// manager.
		if(Util.isCliente3() || Util.isCliente13() || Util.isCliente14() || Util.isCliente16() || Util.isCliente18() || Util.isCliente21()){
			return GestoreAssetAllocationPPEAbstract.getInstance().creaAssetAllocationPAAPerPtf(ptf).getPesiArrayPerCalcoloAderenza();
		}else{
			return GestoreAssetAllocationPPE.getInstance().creaAssetAllocationPAAPerPtf(ptf).getPesiArrayPerCalcoloAderenza();
		}
			
	}
	/**
	 * W
	 * @return
	 * @throws RiskEngineException 
	 */
	private Matrix calcolaW() throws RiskEngineException{
		// null marks a zero TEV; calcolaCtev turns it into a zero contribution, and the divisions
		// by tev below are skipped.
		double tev=calcolaTEV();
		if(tev==0)
			return null;
		double[][] varCovMatrix = GestoreAderenza.getInstance().getMatriceVarCovDeiRendimentiReali();
        Matrix varCovMatrixM=new Matrix(varCovMatrix);
        Matrix matriceM=calcolaM();
        double[] arrayX=calcolaX();
		double[] arrayY=calcolaY();
		Matrix matriceX = new Matrix(arrayX, arrayX.length);
		Matrix matriceY = new Matrix(arrayY, arrayY.length);
		Matrix diff = matriceX.minus(matriceY);
		// M (numSaldi × nAC) times Σ (nAC × nAC) times diff (nAC × 1) gives one value per saldo,
		// in existing-portfolio order.
		Matrix matriceA= ((matriceM.times(varCovMatrixM)).times(diff)).times(1/tev);
		Matrix matriceB= ((matriceM.times(varCovMatrixM)).times(matriceY)).times(1/tev);
		// calcolaOmega computes the TEV again on its own.
		double[] omegaArr=calcolaOmega();
		Matrix omega=new Matrix(omegaArr, omegaArr.length);
		// W = M*SIGMA*(X-Y)/TEV - M*SIGMA*Y/TEV + omega
		return ((matriceA.minus(matriceB)).plus(omega));
	}
	
	/**
	 * Calcola il VaR relativo al singolo titolo
	 * moltiplicato per 1000
	 *  
	 * @param codiceRischio
	 * @param param
	 * @return
	 */
	private double calcolaKVarpTitolo(String codiceRischio,
			IParametriCalcolo param)	{

		// Example: a VaR of 0.0235 gives 23.5.
		return calcolaVarTitolo(codiceRischio, param) * 1000;
	}
	private double calcolaVarpTitolo(String codiceRischio,
			IParametriCalcolo param)	{

		// A new SaldoIsr is built for each call, so its risk measures are recomputed for every
		// figure read.
		SaldoIsr saldo = creaSaldoIsr(codiceRischio, param);
		// A missing security or missing measures give 0 instead of an exception.
		if (saldo.getTitolo() != null && saldo.getTitolo().getMisure() != null) {
			return saldo.getTitolo().getMisure().getVarp();
		}
		else {
			return 0;
		}
		
	}
	/**
	 * Calcola il VaR del singolo titolo
	 *  
	 * @param codiceRischio
	 * @param param
	 * @return
	 */
	private double calcolaVarTitolo(String codiceRischio,
			IParametriCalcolo param)	{
		SaldoIsr saldo = creaSaldoIsr(codiceRischio, param);
		if (saldo.getTitolo() != null && saldo.getTitolo().getMisure() != null) {
			return saldo.getTitolo().getMisure().getVar();
		}
		else {
			return 0;
		}
		
	}
	
	/**
	 * Contributo al rischio di credito del titolo nel portafoglio test somma delle posizioni critiche
	 */
	protected double calcolaContributoRC(Richiesta55 richiesta55, String codiceCompleto, IParametriCalcolo param){
		PtfIsr ptfSommaTest =  richiesta55.getPtfTestSommaPosizioniCritichePerCreazioneInfoTitoliPosizioniCritiche();
		// Order matters: marginals need the risk measures, percentage marginals need the total
		// returned by calcolaTuttiMarginal, and ISR measures, grouped by the request's
		// raggruppamento, come last. All of these run on the portfolio object the request returns.
		ptfSommaTest.calcolaTutteMisureRischio(param);
		double totMCVar = ptfSommaTest.calcolaTuttiMarginal(param,ptfSommaTest);
		ptfSommaTest.calcolaTuttiMarginalPerc(totMCVar,ptfSommaTest);
		ptfSommaTest.calcolaStatistiche(); //=== calcolo il totale
		ptfSommaTest.calcolaTutteMisureIsr(param,richiesta55.getTipologiaRaggruppamento());
		// Returns the contribution of the first saldo whose code matches and whose ISR measures
		// are set, otherwise 0. Saldi that are not SaldoSuitability make the cast fail.
		for(Object saldoObject: ptfSommaTest.getSaldi())
		{
			SaldoSuitability saldo = (SaldoSuitability) saldoObject;
			if(saldo.getCodiceCompleto().equalsIgnoreCase(codiceCompleto)){
				if(saldo.getMisureIsrSaldo()!= null){
					return saldo.getMisureIsrSaldo().getContributoRischioCredito();
				}
			}
		}
		return 0;
	}
	/**
	 * Expected Loss 1 year in percentuale
	 */
	private double calcolaEl1yPerc(String codiceRischio, IParametriCalcolo param){
		SaldoIsr saldo = creaSaldoIsr(codiceRischio, param);
		// ISR measures are computed after the risk measures that creaSaldoIsr has already
		// produced.
		saldo.calcolaMisureIsr(param);
		if(saldo.getMisureIsrSaldo() != null){
			return saldo.getMisureIsrSaldo().getEl1y_perc();
		}
		return 0;
	}
	/**
	 * Same steps as calcolaEl1yPerc but reads the unexpected loss; it is only called in the client
	 * carve-outs.
	 */
	private double calcolaUl1yPerc(String codiceRischio, IParametriCalcolo param){
		SaldoIsr saldo = creaSaldoIsr(codiceRischio, param);
		saldo.calcolaMisureIsr(param);
		if(saldo.getMisureIsrSaldo() != null){
			return saldo.getMisureIsrSaldo().getUl1y_perc();
		}
		return 0;
	}
	
	private double calcolaMvarpTitolo(Richiesta55 richiesta55,String codiceCompleto, IParametriCalcolo param) throws 	RiskEngineException{
		PtfIsr ptfSommaTest =  richiesta55.getPtfTestSommaPosizioniCritichePerCreazioneInfoTitoliPosizioniCritiche();
		// Same sequence as calcolaContributoRC without the ISR step, since only the marginal VaR
		// is read.
		ptfSommaTest.calcolaTutteMisureRischio(param);
		double totMCVar = ptfSommaTest.calcolaTuttiMarginal(param,ptfSommaTest);
		ptfSommaTest.calcolaTuttiMarginalPerc(totMCVar,ptfSommaTest);
		ptfSommaTest.calcolaStatistiche(); //=== calcolo il totale
		for(Object saldoObject: ptfSommaTest.getSaldi())
			{
			SaldoSuitability saldo = (SaldoSuitability) saldoObject;
			if(saldo.getCodiceCompleto().equalsIgnoreCase(codiceCompleto)){
				if(saldo.getMisure()!= null){
					return saldo.getMisure().getMarginalVarp();
				}
			}
		}
		return 0;
	}
	
	
	/**
	 * Reinizializza un oggetto titolo calcolando le misure di rischio (è sempre necessaria una chiamata a {@link SaldoIsr#calcolaMisureRischio(IParametriCalcolo)}.
	 * @param codiceRischio
	 * @param param
	 * @return
	 */
	protected SaldoIsr creaSaldoIsr(String codiceRischio, IParametriCalcolo param){
		SaldoIsr saldo = new SaldoIsr();
		// The code must be set before trovaTitolo looks up the security, and the lookup must come
		// before calcolaMisureRischio, whose results the callers' getters read.
		saldo.setCodice(codiceRischio);
		saldo.trovaTitolo();
		saldo.calcolaMisureRischio(param);
		return saldo;
	}
	
	@Override
	public Object clone(){
		// Copies through the no-argument constructor and setters, so nothing is recomputed; the
		// infoCritiche reference is shared, not duplicated.
		InfoTitoloPosizioniCritiche newInfo = new InfoTitoloPosizioniCritiche();
		newInfo.setInfoCritiche(infoCritiche);
		newInfo.setCodiceCompleto(codiceCompleto);
		newInfo.setCodiceCatalogo(codiceCatalogo);
		newInfo.setCodiceMappatura(codiceMappatura);
		newInfo.setCodiceRischio(codiceRischio);
		newInfo.setKVar(kVar);
		newInfo.setMVarP(mVarP);
		newInfo.setVarp(varp);
		newInfo.setEl1y_perc(el1yPerc);
		newInfo.setUl1y_perc(ul1yPerc);
		newInfo.setConRC(conRC);
		newInfo.setInSogliaRischioMercato(inSogliaRischioMercato);
		newInfo.setInSogliaRischioCredito(inSogliaRischioCredito);
		newInfo.setCTev(cTev);
		return newInfo;
	}

	/**
	 * Leaves every figure at 0 and both flags false; values arrive only through the setters, as
	 * clone uses them.
	 */
	public InfoTitoloPosizioniCritiche() {
		super();
	}

	public void setInfoCritiche(InfoCritiche infoCritiche) {
		this.infoCritiche = infoCritiche;
	}

	public InfoCritiche getInfoCritiche() {
		return infoCritiche;
	}

	public void setCodiceRischio(String codiceRischio) {
		this.codiceRischio = codiceRischio;
	}

	public String getCodiceRischio() {
		return codiceRischio;
	}
	public void setCodiceCompleto(String codiceCompleto) {
		this.codiceCompleto = codiceCompleto;
	}
	public String getCodiceCompleto() {
		return codiceCompleto;
	}

	public void setCodiceMappatura(String codiceMappatura) {
		this.codiceMappatura = codiceMappatura;
	}

	public String getCodiceMappatura() {
		return codiceMappatura;
	}

	public void setCodiceCatalogo(String codiceCatalogo) {
		this.codiceCatalogo = codiceCatalogo;
	}

	public String getCodiceCatalogo() {
		return codiceCatalogo;
	}

	public void setKVar(double kVarP) {
		kVar = kVarP;
	}

	public double getKVar() {
		return kVar;
	}

	public void setMVarP(double mVarP) {
		this.mVarP = mVarP;
	}

	public double getMVarP() {
		return mVarP;
	}

	public void setInSogliaRischioMercato(boolean inSogliaRischioMercato) {
		this.inSogliaRischioMercato = inSogliaRischioMercato;
	}

	public boolean isInSogliaRischioMercato() {
		return inSogliaRischioMercato;
	}

	/**
	 * Contributo al TEV di singolo titolo
	 * @param ctev
	 */
	public void setCTev(double ctev) {
		this.cTev = ctev;
	}

	/**
	 * Contributo al TEV di singolo titolo
	 */
	public double getCTev() {
		return cTev;
	}

	public boolean isInSogliaRischioCredito() {
		return inSogliaRischioCredito;
	}

	public void setInSogliaRischioCredito(boolean inSogliaRischioCredito) {
		this.inSogliaRischioCredito = inSogliaRischioCredito;
	}

	public double getConRC() {
		return conRC;
	}

	public void setConRC(double conRC) {
		this.conRC = conRC;
	}

	public double getUl1y_perc() {
		return ul1yPerc;
	}

	public void setUl1y_perc(double ul1y_perc) {
		this.ul1yPerc = ul1y_perc;
	}

	public double getEl1y_perc() {
		return el1yPerc;
	}

	public void setEl1y_perc(double el1y_perc) {
		this.el1yPerc = el1y_perc;
	}

	public double getVarp() {
		return varp;
	}

	public void setVarp(double varp) {
		this.varp = varp;
	}

	/**
	 * Restituisce il codice completo del titolo
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Null for an instance built with the no-argument constructor whose code was never set.
		return codiceCompleto;
	}

}
