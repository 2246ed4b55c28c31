package it.eltavan.paaengine.configurazione;

import it.eltavan.ambiente.PromVariablesI;
import it.eltavan.ambiente.variables.PromVariable;

/**
 * Settings of the PAA engine. The PromVariable constants are set from ini/PPEEngine.ini by
 * field name; the other constants are fixed values read as numbers or flags.
 * Data files are read as importPath + file name, so importPath must end with a separator.
 */
public interface PAAEngineVariablesI extends PromVariablesI {

	/** Client deployment: its number (e.g. 6, 52); empty means the base deployment. */
	public static final PromVariable NUMERO_CLIENTE = new PromVariable("");

	public static final PromVariable importPath = new PromVariable("ini/");
	public static final PromVariable PAA_INI_DIR = new PromVariable("ini/");
	public static final PromVariable nomeParametriProdottoConfig = new PromVariable("PAAParametriProdottoConfig.txt");
	public static final PromVariable parametriProdottiFile = new PromVariable("PAAParametriProdotti.txt");
	public static final PromVariable parametriProdottiFile2 = new PromVariable("PAAParametriProdotti2.txt");
	public static final PromVariable assetTypeMapFile = new PromVariable("PAAAssetType.txt");
	public static final PromVariable mappaturaFile = new PromVariable("PAAMappatura.txt");
	public static final PromVariable rendimentiFile = new PromVariable("RendimentiMensili.txt");
	public static final PromVariable ptfModelloFile = new PromVariable("PAAPortafogliModello.txt");
	public static final PromVariable assetAllocationOttimaleFile = new PromVariable("PAAAssetAllocationOttimale.txt");
	public static final PromVariable portafogliCoreSatFile = new PromVariable("PAAPortafogliCoreSat.txt");
	public static final PromVariable riskEngineIni = new PromVariable("RiskEngine.ini");

	/** STATUS of a product the engine may allocate automatically / only manually. */
	public static final PromVariable VALORE_ALLOCABILE = new PromVariable("1");
	public static final PromVariable VALORE_ALLOCABILE_MANUALE = new PromVariable("2");
	/** Catalogue column of the illiquidity flag. */
	public static final PromVariable ATTRIBUTO_ILLIQUIDO = new PromVariable("ILLIQUIDO");
	/** Credit risk unit: EL1Y or UL1Y. */
	public static final PromVariable UNITA_MISURA_CREDITO = new PromVariable("UL1Y");
	public static final PromVariable numScenariPerStepsUryasev = new PromVariable("1000");
	public static final PromVariable euristicaTargetIniziale = new PromVariable(3);
	public static final PromVariable coeffLimiteInfVaRTarget = new PromVariable(1d);
	public static final PromVariable incrementoMaxNumeroProdotti = new PromVariable(0d);
	public static final PromVariable pythonPathUryasev = new PromVariable("");
	public static final PromVariable logPathUryasev = new PromVariable("log/");
	public static final PromVariable percentileUryasev = new PromVariable(0.95d);

	/** Adherence limit override; 0 means the limit comes from the model portfolio. */
	public static final Double FLOOR_ADERENZA = 0d;
	public static final Double VARIANZA_PTF_MODELLO_FLOOR = 0d;
	public static final Double coeffMoltiplicatoreFloorAderenza = 1d;
	public static final Double percInvestimentoMinimo = 0d;
	public static final Double percInvestimentoMassimo = 1d;
	public static final Double COEFFICIENTE_CONVERSIONE_VAR = 1d;
	public static final Double tolleranzaVincoli = 1e-6;
	public static final Integer MIN_NUM_PZ_INDELTA = 0;
	public static final Boolean usaPresolutore = Boolean.FALSE;
	public static final boolean calcolaAderenzaArcoTangente = false;
	public static final boolean ATTIVA_CORREZIONE_SCENARI_RISCHIO = false;
	public static final boolean ATTIVA_LOGICA_SCATOLE = false;
}
