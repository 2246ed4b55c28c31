/*
 * Collects named settings for the ppe configuration as interface constants, each one PromVariable
 * object built from a single literal whose Java type (double, int, boolean, String or null) picks
 * the constructor overload that receives it. Nothing here computes anything; other code reads
 * these shared objects, and many of them form pairs or groups, such as a field-name text with its
 * expected value text, a bank code with its catalogue header, or a low and a high coefficient
 * around 1. Several string entries pack many items with ';', ',', ':' or '|' separators, and ';'
 * and ',' also exist as separator entries of their own. All the objects are created together when
 * the interface is first initialized, because none of these fields is a compile-time constant, and
 * none refers to another, so declaration order changes no value.
 */
package eltavan.riskEngine.ppe.configurazione;

import it.eltavan.ambiente.variables.PromVariable;
import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;

import eltavan.riskEngine.suitabilityEngine.configurazione.SEVariablesI;

/**
 * Extends PAAEngineVariablesI and SEVariablesI, so a class implementing this interface reaches
 * their constants by simple name as well as these. A field declared here with the same name as one
 * inherited from either superinterface hides it, and a name declared in both superinterfaces but
 * not here is ambiguous by simple name. Every field is implicitly public, static and final, so the
 * written modifiers add nothing; each field is one object shared by all readers, and final stops
 * reassignment of the field but does not freeze the PromVariable's own state.
 */
public interface PPEVariablesI extends PAAEngineVariablesI, SEVariablesI{
    /**
     * The zero-valued double entries in this file are written as 0d, (double)0 and (double) 0; all
     * three are the same double 0.0 and reach the same double overload, whereas a bare 0, as in
     * APPLICA_LOTTO_COMMERCIALE, is an int and selects the int overload instead.
     */
    public static final PromVariable ADERENZA_MINIMA_ESCLUSIONE_AC_IN_RICHIESTA                                         = new PromVariable(0d); 
    public static final PromVariable ADERENZA_MINIMA_PER_MIGLIORATIVA_ADERENZA                                          = new PromVariable((double)0); 
    public static final PromVariable ADERENZA_MINIMA_TITOLI_SOSTITUTIVI                                                  = new PromVariable((double) 0); 
    public static final PromVariable ALGORITMO_ASSET_ALLOCATION                                                          = new PromVariable("AssetAllocation"); 
    public static final PromVariable ALGORITMO_CORE_SATELLITE                                                            = new PromVariable("CoreSatellite"); 
    /**
     * Takes the int 0, not false, although the neighbouring switches take boolean literals;
     * changing the literal to a boolean would move it to a different PromVariable overload, so the
     * type has to stay in step with whatever reads it.
     */
    public static final PromVariable APPLICA_LOTTO_COMMERCIALE                                                           = new PromVariable(0); 
    public static final PromVariable APPLICA_CORR_PMA_PER_P_MIN_MAX                                                      = new PromVariable(false); 
    public static final PromVariable APPLICA_PERCMIN_SU_MANTENGO                                                         = new PromVariable(false);
    /**
     * A double 100, the same value as VALORE_ARROTONDAMENTO_PARTE_DELTA; as a rounding step under
     * half-up rounding, 12345 would become 12300 and 12350 would become 12400.
     */
    public static final PromVariable ARROTONDAMENTO_FINALE_LMS                                                           = new PromVariable(100d);
    /**
     * The 1R and 2R switches both start true, while ATTIVA_CONTROLLO_INFO_CRITICHE,
     * ATTIVA_MASSIMO_POSIZIONI_AMMISSIBILI_PTFDELTA and ATTIVA_TEST432_POST_PICKING below start
     * false.
     */
    public static final PromVariable ATTIVA_CONTROLLO_BISOGNI_1R                                                         = new PromVariable(true);
    public static final PromVariable ATTIVA_CONTROLLO_BISOGNI_2R                                                         = new PromVariable(true);
    public static final PromVariable ATTIVA_CONTROLLO_INFO_CRITICHE                                                      = new PromVariable(false);
    public static final PromVariable ATTIVA_MASSIMO_POSIZIONI_AMMISSIBILI_PTFDELTA                                       = new PromVariable(false);
    public static final PromVariable ATTIVA_TEST432_POST_PICKING                                                         = new PromVariable(false); 
    /**
     * Shares the FONDI_CORE stem with VALORE_FONDI_CORE, whose text is "1"; the attribute text and
     * the value text are separate objects, so changing one leaves the other as it is.
     */
    public static final PromVariable ATTRIBUTO_FONDI_CORE                                                                = new PromVariable("KEYCLIENTS_1");
    /**
     * The bank codes are strings so that leading zeros survive: "01015" has five characters, while
     * Integer.parseInt gives 1015 and printing that back drops the zero, so a text comparison
     * against the parsed form would not match. Every code in the BANCARETE list is distinct.
     */
    public static final PromVariable BANCARETE01015                                                                      = new PromVariable("01015");
    public static final PromVariable BANCARETE03204                                                                      = new PromVariable("03204"); 
    public static final PromVariable BANCARETE05204                                                                      = new PromVariable("05204");
    public static final PromVariable BANCARETE05256                                                                      = new PromVariable("05256");
    public static final PromVariable BANCARETE05387                                                                      = new PromVariable("05387");
    public static final PromVariable BANCARETE05392                                                                      = new PromVariable("05392");
    public static final PromVariable BANCARETE05584                                                                      = new PromVariable("05584");
    public static final PromVariable BANCARETE05640                                                                      = new PromVariable("05640"); 
    public static final PromVariable BANCARETE05676                                                                      = new PromVariable("05676");
    public static final PromVariable BANCARETE06365                                                                      = new PromVariable("06365");
    /**
     * Unlike the other BANCARETE entries, this one holds a single character rather than a
     * five-digit code; its header counterpart is HEADER_ISCATCOM5, whose suffix is the same "5".
     */
    public static final PromVariable BANCARETE5                                                                          = new PromVariable("5");
    /**
     * The entries named with letters also hold five-digit codes, but their catalogue headers
     * (HEADER_ISCATCOMBAN, HEADER_ISCATCOMUBI) take the letters as suffix rather than the code,
     * whereas each numerically named entry shares its code with its header suffix.
     */
    public static final PromVariable BANCARETEBAN                                                                        = new PromVariable("05308");
    public static final PromVariable BANCARETEBBG                                                                        = new PromVariable("05428");
    public static final PromVariable BANCARETEBBS                                                                        = new PromVariable("03500");
    public static final PromVariable BANCARETEBKI                                                                        = new PromVariable("05048");
    public static final PromVariable BANCARETEBPI                                                                        = new PromVariable("03083");
    public static final PromVariable BANCARETEBRE                                                                        = new PromVariable("06906");
    public static final PromVariable BANCARETEBRM                                                                        = new PromVariable("03067");
    public static final PromVariable BANCARETEBSG                                                                        = new PromVariable("05526");
    public static final PromVariable BANCARETEBVC                                                                        = new PromVariable("03244");
    public static final PromVariable BANCARETEUBI                                                                        = new PromVariable("03111");
    /**
     * A double 0.5, which binary floating point represents exactly, unlike most fractional
     * literals in this file such as 0.1, 0.95 or 1.2.
     */
    public static final PromVariable BETA_CVAR                                                                           = new PromVariable(0.5);
    public static final PromVariable BISOGNI_DA_NON_CONSIDERARE                                                          = new PromVariable(""); 
    public static final PromVariable CALCOLO_MANTENGO_RELAXED                                                            = new PromVariable(false);
    public static final PromVariable CALCOLO_MANTENGO_VINCOLO_RICHIESTA                                                  = new PromVariable(false);
    /**
     * Six caps cross three segments (CORPORATE, PRIVATE, RETAIL) with two suffixes (LM, LS); all
     * are 50000 except PRIVATE_LM at 200000, four times the rest. The SOGLIA_MIN_* entries use the
     * same grid, and in every cell the minimum lies below the cap, for example 20000 against
     * 200000 for PRIVATE_LM and 200 against 50000 for RETAIL_LS.
     */
    public static final PromVariable CAP_EURO_CORPORATE_LM                                                               = new PromVariable(50000d); 
    public static final PromVariable CAP_EURO_CORPORATE_LS                                                               = new PromVariable(50000d); 
    public static final PromVariable CAP_EURO_PRIVATE_LM                                                                 = new PromVariable(200000d); 
    public static final PromVariable CAP_EURO_PRIVATE_LS                                                                 = new PromVariable(50000d); 
    public static final PromVariable CAP_EURO_RETAIL_LM                                                                  = new PromVariable(50000d); 
    public static final PromVariable CAP_EURO_RETAIL_LS                                                                  = new PromVariable(50000d);
    public static final PromVariable CARICA_VINC_RICH                                                                    = new PromVariable(false); 
    /**
     * Of the six CHECK_* switches only CHECK_COMP_PROFILO_RISCHIO_MAXINV and CHECK_COMP_VINC_PREC
     * start true; CHECK_AD, CHECK_MODSERVIZIO_53, CHECK_P_MIN_MAX and
     * CHECK_VINCOLI_STRATEGIA_ATTIVA start false.
     */
    public static final PromVariable CHECK_AD                                                                            = new PromVariable(false);
    public static final PromVariable CHECK_COMP_PROFILO_RISCHIO_MAXINV                                                   = new PromVariable(true); 
    public static final PromVariable CHECK_COMP_VINC_PREC                                                                = new PromVariable(true); 
    public static final PromVariable CHECK_MODSERVIZIO_53                                                                = new PromVariable(false);
    public static final PromVariable CHECK_P_MIN_MAX                                                                     = new PromVariable(false);
    public static final PromVariable CHECK_VINCOLI_STRATEGIA_ATTIVA                                                      = new PromVariable(false);
    /**
     * An int count; kept to four significant digits, 123456.78 becomes 123500 and 0.00123456
     * becomes 0.001235.
     */
    public static final PromVariable CIFRE_SIGNIFICATIVE_DELTA                                                           = new PromVariable(4);
    /**
     * The CLASSE_RISCHIO_* entries hold the ints 1 to 4, each equal to its own suffix; they are
     * int literals, unlike the string-valued MODELLO_SERVIZIO_* and COD_ALG_* entries, so
     * comparisons against them need numbers, not text.
     */
    public static final PromVariable CLASSE_RISCHIO_1                                                                    = new PromVariable(1);
    public static final PromVariable CLASSE_RISCHIO_2                                                                    = new PromVariable(2);
    public static final PromVariable CLASSE_RISCHIO_3                                                                    = new PromVariable(3);
    public static final PromVariable CLASSE_RISCHIO_4                                                                    = new PromVariable(4);
    /**
     * This text code, the int 5 in
     * HP_PREVALENTE_PER_DISATTIVAZIONE_CONTROLLI_MAF_DINAMICO_LUNGOTERMINE and the
     * DISATTIVA_CONTROLLI_MAF_DINAMICO_LUNGOTERMINE switch (false) share one name stem; the code
     * is a string and the other number an int, so each is matched against data of its own type.
     */
    public static final PromVariable CODICE_PROFILO_RISCHIO_PER_DISATTIVAZIONE_CONTROLLI_MAF_DINAMICO_LUNGOTERMINE      = new PromVariable("163"); 
    /**
     * A comma-separated list whose comma matches DISGIUNZIONE; "1,2,3".split(",") yields "1", "2"
     * and "3".
     */
    public static final PromVariable CODICI_AREE_BISOGNI                                                                 = new PromVariable("1,2,3"); 
    /**
     * COD_ALG_1_FASCIA_AD to COD_ALG_4_FASCIA_AD hold the strings "1" to "4", and
     * COD_FASCIA_AD_DEFAULT holds "0", so the default code differs from all four.
     */
    public static final PromVariable COD_ALG_1_FASCIA_AD                                                                 = new PromVariable("1");
    public static final PromVariable COD_ALG_2_FASCIA_AD                                                                 = new PromVariable("2");
    public static final PromVariable COD_ALG_3_FASCIA_AD                                                                 = new PromVariable("3");
    public static final PromVariable COD_ALG_4_FASCIA_AD                                                                 = new PromVariable("4");
    public static final PromVariable COD_CC                                                                              = new PromVariable(""); 
    public static final PromVariable COD_FASCIA_AD_DEFAULT                                                               = new PromVariable("0");
    /**
     * Eight fields split by '|': the first two repeat one code and the last six are empty. '|' is
     * a regular-expression metacharacter, so String.split("|") cuts between every character;
     * splitting on this separator needs "\\|" or Pattern.quote, and split without a negative limit
     * drops trailing empty strings, which turns these eight fields into two.
     */
    public static final PromVariable COD_LIQ                                                                             = new PromVariable("CDSA-LSEUR|CDSA-LSEUR||||||");
    /**
     * The RC and RM coefficient triples match: base 1.2, UP 1.2 and LOW 0.8, so LOW and UP lie 0.2
     * either side of 1 and the base equals UP. Applied to 1000 they give 1200 and 800.
     */
    public static final PromVariable COEFF_RC_PROD_SOST                                                                  = new PromVariable(1.2d);
    public static final PromVariable COEFF_RC_PROD_SOST_UP                                                               = new PromVariable(1.2d);
    public static final PromVariable COEFF_RC_PROD_SOST_LOW                                                              = new PromVariable(0.8d); 
    public static final PromVariable COEFF_RM_PROD_SOST                                                                  = new PromVariable(1.2d);
    public static final PromVariable COEFF_RM_PROD_SOST_UP                                                               = new PromVariable(1.2d);
    public static final PromVariable COEFF_RM_PROD_SOST_LOW                                                              = new PromVariable(0.8d); 
    /**
     * A factor of 1d, like FATTORE_CORRETTIVO_TOLLERANZA_BISOGNI,
     * FATTORE_MOLTIPLICATIVO_MIN_ADERENZA, moltiplicatoreTevFase2, VALORE_NORMALIZZATORE_CVAR and
     * VALORE_CORREZIONE_SOGLIA_MIGLIORATIVA_RM; a product with 1 returns the other operand
     * unchanged, so as multipliers these values leave what they scale as it was.
     */
    public static final PromVariable COEFF_SOGLIA_RM                                                                     = new PromVariable(1d);
    /**
     * Packs eleven entries separated by ';'; in each one a type code comes before ':' and the
     * codes after it are separated by ','. "BND:BND,CD,FND" gives BND three codes, "CD:CD,EQY"
     * gives CD two, and the other nine list only themselves; every key lists itself first. The
     * relation is one-way: CD appears under BND, but BND does not appear under CD.
     */
    public static final PromVariable COMPATIBILITA_TIPO                                                                  = new PromVariable("BND:BND,CD,FND;CD:CD,EQY;EQY:EQY;FND:FND;FUT:FUT;GP:GP;LIQ_EUR_LIB:LIQ_EUR_LIB;OPT:OPT;OTH:OTH;PCT:PCT;PZ:PZ");
    /**
     * Shares the text ";" with SEPARATORE_TITOLI, but the two are separate objects, so changing
     * one leaves the other as it is. Neither ';' nor the ',' of DISGIUNZIONE is a
     * regular-expression metacharacter, so both can go to String.split unquoted.
     */
    public static final PromVariable CONGIUNZIONE                                                                        = new PromVariable(";"); 
    public static final PromVariable CONTROLLO_MAPPATURA_ATTIVO                                                          = new PromVariable(false);
    /**
     * An int 0, while CORREZIONE_II below is a double 0d; the two literal types reach different
     * PromVariable overloads.
     */
    public static final PromVariable CORREZIONE_ADERENZA_2_FASE                                                          = new PromVariable(0);
    public static final PromVariable CORREZIONE_II                                                                       = new PromVariable(0d);
    /**
     * CORREZIONE_II_MAX_INV_EURO is an amount of 10000 and CORREZIONE_II_MAX_INV_PERC a separate
     * ratio of 1.5; both are double literals.
     */
    public static final PromVariable CORREZIONE_II_MAX_INV_EURO                                                          = new PromVariable(10000d); 
    public static final PromVariable CORREZIONE_II_MAX_INV_PERC                                                          = new PromVariable(1.5d);
    /**
     * Written with twelve significant digits, within the 15 to 17 that a double keeps, so the
     * nearest double prints back as the same twelve digits.
     */
    public static final PromVariable COSTANTE_PER_CALCOLO_ADERENZA                                                       = new PromVariable(0.000376821684083d);
    public static final PromVariable COSTO_MASSIMO_ANNUO                                                                 = new PromVariable(1d);
    /**
     * A double 1000; the related NUM_STEPS_BISEZ_POS_CRIT is an int 4, so the two are read through
     * different types.
     */
    public static final PromVariable CTV_MIN_BISEZ_POS_CRIT                                                              = new PromVariable(1000d);
    /**
     * Holds its eight digits as text, whereas DATA_SCADENZA_DEFAULT below holds eight digits as an
     * int; each compares only with data of its own type.
     */
    public static final PromVariable DATA_MASSIVA                                                                        = new PromVariable("20140331");
    /**
     * Every eight-digit value in the year-month-day layout stays below Integer.MAX_VALUE
     * (2147483647), so the int literal fits, and numeric order of such ints matches calendar
     * order.
     */
    public static final PromVariable DATA_SCADENZA_DEFAULT                                                               = new PromVariable(99991231);/*AAAAMMGG*/
    public static final PromVariable DISATTIVA_CONTROLLI_MAF_DINAMICO_LUNGOTERMINE                                       = new PromVariable(false);
    public static final PromVariable DISATTIVA_RIDUZIONE_DOMINIO_RM                                                      = new PromVariable(false);
    /**
     * Holds ",", the character that separates items inside COMPATIBILITA_TIPO,
     * CODICI_AREE_BISOGNI, MODELLI_SERVIZIO_LOAD_NOLOAD, ISIN_TITOLI_MOKE and
     * PRIORITA_CONTROLLI_BISOGNI_552.
     */
    public static final PromVariable DISGIUNZIONE                                                                        = new PromVariable(",");
    public static final PromVariable ESCL_RAPP_NO_MAN                                                                    = new PromVariable(false);
    public static final PromVariable ESCL_TIT_STRAT_MAX_ALL                                                              = new PromVariable(true);
    public static final PromVariable FATTORE_CORRETTIVO_TOLLERANZA_BISOGNI                                               = new PromVariable(1d);
    /**
     * 1.1 is 10 percent above 1; applied to 500 it gives 550.
     */
    public static final PromVariable FATTORE_ELASTICO_PREPICK                                                            = new PromVariable(1.1d);
    public static final PromVariable FATTORE_MOLTIPLICATIVO_MIN_ADERENZA                                                 = new PromVariable(1d);
    /**
     * Holds a fully qualified class name as plain text, and filterPickingClassPPE2 a second one in
     * the same package; the compiler does not check that such classes exist, so renaming or moving
     * a named class leaves this text behind, and the mismatch shows only when something tries to
     * load it.
     */
    public static final PromVariable filterPickingClassPPE                                                               = new PromVariable("eltavan.riskEngine.ppe.supplier.VincoloLiquidoLiquidabileUBI");
    public static final PromVariable filterPickingClassPPE2                                                              = new PromVariable("eltavan.riskEngine.ppe.supplier.VincoloLiquidoLiquidabile6");
    /**
     * The FLAG_* entries hold identifier-like texts; several have VALORE_* counterparts, such as
     * FLAG_TIPO_DEFAULT with VALORE_MANTIENI_FLAG_TIPO_DEFAULT and VALORE_VENDI_FLAG_TIPO_DEFAULT.
     */
    public static final PromVariable FLAG_ABILITAZIONE_POLIZZE                                                           = new PromVariable("ABILITA_POLIZZE");
    public static final PromVariable FLAG_BLACK_LIST                                                                     = new PromVariable("FlagBlackList"); 
    public static final PromVariable FLAG_CLASSE_LIQUIDITA                                                               = new PromVariable("ClasseDiLiquidita");
    /**
     * Every text among the critical flags, from here to FLAG_CRITICO_MERCATO_GP, starts with
     * "FlagCritico", and "FlagCriticoCredito" and "FlagCriticoMercato" are prefixes of
     * "FlagCriticoCreditoST" and "FlagCriticoMercatoGP"; a startsWith test therefore matches more
     * than one entry, while String.equals keeps them apart.
     */
    public static final PromVariable FLAG_CRITICO                                                                        = new PromVariable("FlagCritico");
    public static final PromVariable FLAG_CRITICO_ADERENZA                                                               = new PromVariable("FlagCriticoAderenza");
    public static final PromVariable FLAG_CRITICO_CONCENTRAZIONE                                                         = new PromVariable("FlagCriticoConcentrazione");
    public static final PromVariable FLAG_CRITICO_CONCENTRAZIONE_COMPLESSI                                               = new PromVariable("FlagCriticoConcCompl");
    public static final PromVariable FLAG_CRITICO_BISOGNI                                                                = new PromVariable("FlagCriticoBisogni"); 
    public static final PromVariable FLAG_CRITICO_ESPCON                                                                 = new PromVariable("FlagCriticoEspCon");
    public static final PromVariable FLAG_CRITICO_CREDITO                                                                = new PromVariable("FlagCriticoCredito"); 
    public static final PromVariable FLAG_CRITICO_CREDITO_ST                                                             = new PromVariable("FlagCriticoCreditoST");
    public static final PromVariable FLAG_CRITICO_HP                                                                     = new PromVariable("FlagCriticoHP");
    public static final PromVariable FLAG_CRITICO_LIQUIDITA                                                              = new PromVariable("FlagCriticoLiquidita");
    public static final PromVariable FLAG_CRITICO_MERCATO                                                                = new PromVariable("FlagCriticoMercato");
    /**
     * Sits among the critical flags, but its text does not start with "FlagCritico", so a prefix
     * test on that stem leaves it out.
     */
    public static final PromVariable FLAG_NON_VENDIBILE                                                                  = new PromVariable("FlagNonVendibile");
    public static final PromVariable FLAG_CRITICO_MERCATO_GP                                                             = new PromVariable("FlagCriticoMercatoGP"); 
    public static final PromVariable FLAG_ILLIQUIDO                                                                      = new PromVariable("FlagIlliquido");
    public static final PromVariable FLAG_TITOLO_GP                                                                      = new PromVariable("FlagGP");
    /**
     * FLAG_TITOLO_PAC and FLAG_PAC below hold the same text "FlagPAC"; they are two objects, so a
     * change to one leaves the other holding the old text.
     */
    public static final PromVariable FLAG_TITOLO_PAC                                                                     = new PromVariable("FlagPAC");
    public static final PromVariable FLAG_TITOLO_IN_GARANZIA                                                             = new PromVariable("FlagInGaranzia"); 
    public static final PromVariable FLAG_TITOLO_PARTITA_VINCOLATA                                                       = new PromVariable("FlagPartitaVincolata"); 
    /**
     * The text "FlagTmd" does not repeat the words of the constant's name, so a search of the data
     * for the name will not find it; search for the text instead.
     */
    public static final PromVariable FLAG_TITOLO_DA_RIASSORBIRE                                                          = new PromVariable("FlagTmd"); 
    public static final PromVariable FLAG_TITOLO_FUORI_PERIMETRO                                                         = new PromVariable("FlagFuoriPerimetro");
    public static final PromVariable FLAG_TITOLO_MLR                                                                     = new PromVariable("FlagMLR");
    public static final PromVariable FLAG_PAC                                                                            = new PromVariable("FlagPAC"); 
    /**
     * The 30 inside this text and the int 30 in PERIODO_SCADENZA_TITOLO are separate literals;
     * changing the period does not change this flag's text.
     */
    public static final PromVariable FLAG_SCADENZA                                                                       = new PromVariable("scadenza30gg");
    public static final PromVariable FLAG_TIPO_DEFAULT                                                                   = new PromVariable("TipoDefault");
    /**
     * Holds "CtvDaMantenere", which differs from the constant's name; readers of this entry get
     * that text.
     */
    public static final PromVariable FLAG_VENDITA                                                                        = new PromVariable("CtvDaMantenere");
    public static final PromVariable FLAG_WHITE_LIST                                                                     = new PromVariable("FlagWhiteList"); 
    public static final PromVariable FLOWCHART_USE_SOFT_RETURN                                                           = new PromVariable(false);
    /**
     * FNDFLEX_PROFILO1 to FNDFLEX_PROFILO5 are five separate entries, one per numbered suffix, all
     * built from the same empty literal.
     */
    public static final PromVariable FNDFLEX_PROFILO1                                                                    = new PromVariable(""); 
    public static final PromVariable FNDFLEX_PROFILO2                                                                    = new PromVariable(""); 
    public static final PromVariable FNDFLEX_PROFILO3                                                                    = new PromVariable(""); 
    public static final PromVariable FNDFLEX_PROFILO4                                                                    = new PromVariable(""); 
    public static final PromVariable FNDFLEX_PROFILO5                                                                    = new PromVariable(""); 
    public static final PromVariable GESTIONE_VINCOLI_FILTRO_DA_STRATEGIA                                                = new PromVariable(false);
    /**
     * The HEADER_* entries hold field-name texts, mostly mixed case; "DATA_SCADENZA" and "MODVERS"
     * are written in capitals, and any String.equals match against them is case-sensitive.
     */
    public static final PromVariable HEADER_DATA_EMISSIONE_INT                                                           = new PromVariable("DataEmissione_Int");
    public static final PromVariable HEADER_DATA_SCADENZA                                                                = new PromVariable("DATA_SCADENZA");
    public static final PromVariable HEADER_DETTAGLIO_RAGGRUPPAMENTO                                                     = new PromVariable("DettaglioRaggruppamento");
    /**
     * For each numerically named BANCARETE entry, the text after "IsCatCom_" equals that entry's
     * code: BANCARETE05387 holds "05387" and HEADER_ISCATCOM05387 holds "IsCatCom_05387"; the
     * matching VALORE_ISCATCOM05387 holds "1".
     */
    public static final PromVariable HEADER_ISCATCOM01015                                                                 = new PromVariable("IsCatCom_01015");
    public static final PromVariable HEADER_ISCATCOM03204                                                                 = new PromVariable("IsCatCom_03204");
    public static final PromVariable HEADER_ISCATCOM05204                                                                 = new PromVariable("IsCatCom_05204");
    public static final PromVariable HEADER_ISCATCOM05256                                                                 = new PromVariable("IsCatCom_05256");
    public static final PromVariable HEADER_ISCATCOM05387                                                                 = new PromVariable("IsCatCom_05387");
    public static final PromVariable HEADER_ISCATCOM05392                                                                 = new PromVariable("IsCatCom_05392");
    public static final PromVariable HEADER_ISCATCOM05584                                                                 = new PromVariable("IsCatCom_05584");
    public static final PromVariable HEADER_ISCATCOM05640                                                                 = new PromVariable("IsCatCom_05640");
    public static final PromVariable HEADER_ISCATCOM05676                                                                 = new PromVariable("IsCatCom_05676");
    public static final PromVariable HEADER_ISCATCOM06365                                                                 = new PromVariable("IsCatCom_06365");
    public static final PromVariable HEADER_ISCATCOM5                                                                     = new PromVariable("IsCatCom_5");
    public static final PromVariable HEADER_ISCATCOMBAN                                                                   = new PromVariable("IsCatCom_BAN");
    public static final PromVariable HEADER_ISCATCOMUBI                                                                   = new PromVariable("IsCatCom_UBI");
    /**
     * The six HEADER_ISFINALITA* texts share the "IsFinalita" prefix, so a startsWith test on it
     * matches all six; VALORE_FINALITA holds "1".
     */
    public static final PromVariable HEADER_ISFINALITA5                                                                   = new PromVariable("IsFinalita5");
    public static final PromVariable HEADER_ISFINALITA6                                                                   = new PromVariable("IsFinalita6");
    public static final PromVariable HEADER_ISFINALITAACQUISTOBENIDUREVOLI                                               = new PromVariable("IsFinalitaAcquistoBeniDurevoli");
    public static final PromVariable HEADER_ISFINALITAALTERNATIVACOPERTUREASSICURATIVE                                   = new PromVariable("IsFinalitaAlternativaCopertureAssicurative");
    public static final PromVariable HEADER_ISFINALITACONSUMI                                                             = new PromVariable("IsFinalitaConsumi");
    public static final PromVariable HEADER_ISFINALITAGENERICA                                                           = new PromVariable("IsFinalitaGenerica");
    public static final PromVariable HEADER_ISILLIQUIDO                                                                  = new PromVariable("IsIlliquido");
    /**
     * Breaks the "Is..." pattern of the neighbouring headers by holding "AgrrRinnovoPO"; its value
     * counterpart VALORE_ISILLIQUIDO_BPI holds "1".
     */
    public static final PromVariable HEADER_ISILLIQUIDO_BPI                                                              = new PromVariable("AgrrRinnovoPO");
    public static final PromVariable HEADER_ISMANTENGO                                                                   = new PromVariable("IsMantengo");
    /**
     * HEADER_LOTTOMINIMO and HEADER_VERSAMENTIAGGIUNTIVI pair by name with the defaults
     * VALORE_DEFAULT_LOTTOMINIMO_PER_TITOLO_CASH_NON_ALLOCATO (1000d) and
     * VALORE_DEFAULT_VERSAMENTIAGGIUNTIVI_PER_TITOLO_CASH_NON_ALLOCATO (100d), and
     * HEADER_MODALITA_LOTTO_MINIMO with the four VALORE_MODALITA_LOTTO_MINIMO_* codes.
     */
    public static final PromVariable HEADER_LOTTOMINIMO                                                                  = new PromVariable("LottoMinimo"); 
    public static final PromVariable HEADER_MACRORAGGRUPPAMENTO                                                          = new PromVariable("Macroraggruppamento");
    public static final PromVariable HEADER_MODALITA_LOTTO_MINIMO                                                        = new PromVariable("ModalitaLottoMinimo"); 
    public static final PromVariable HEADER_MODVERS                                                                      = new PromVariable("MODVERS"); 
    /**
     * "RaggruppamentoTitolo" is a prefix of "RaggruppamentoTitoloPerComplessita", so only an exact
     * comparison tells these two headers apart.
     */
    public static final PromVariable HEADER_RAGGRUPPAMENTO_PEER_GROUP                                                    = new PromVariable("RaggruppamentoPeerGroup"); 
    public static final PromVariable HEADER_RAGGRUPPAMENTO_TITOLO                                                        = new PromVariable("RaggruppamentoTitolo"); 
    public static final PromVariable HEADER_RAGGRUPPAMENTO_TITOLO_PER_COMPLESSITA                                        = new PromVariable("RaggruppamentoTitoloPerComplessita"); 
    public static final PromVariable HEADER_VERSAMENTIAGGIUNTIVI                                                         = new PromVariable("VersamentiAggiuntivi"); 
    /**
     * An int 5, paired by name with the text code "163" and the false switch of the same stem
     * above.
     */
    public static final PromVariable HP_PREVALENTE_PER_DISATTIVAZIONE_CONTROLLI_MAF_DINAMICO_LUNGOTERMINE                = new PromVariable(5); 
    public static final PromVariable IGNORA_MAX_PER_MANTENGO_DA_VINCOLO_ESTERNO                                          = new PromVariable(false); 
    /**
     * A double 1d; as an increment it raises a value by one whole unit, as an addend or as a
     * factor the result depends on how it is read.
     */
    public static final PromVariable INCREMENTO_ADERENZA_MIGLIORATIVA                                                    = new PromVariable(1d);
    /**
     * ISIN_AZIONI_HOLDING, ISIN_FITTIZIO, ISIN_FITTIZIO_GP_MULTI and ISIN_FITTIZIO_SUFFISSO_RC are
     * four separate entries built from the same empty literal.
     */
    public static final PromVariable ISIN_AZIONI_HOLDING                                                                 = new PromVariable(""); 
    public static final PromVariable ISIN_FITTIZIO                                                                       = new PromVariable("");
    public static final PromVariable ISIN_FITTIZIO_GP_MULTI                                                              = new PromVariable("");
    public static final PromVariable ISIN_FITTIZIO_SUFFISSO_RC                                                           = new PromVariable(""); 
    public static final PromVariable ISIN_POLMONE_PER_RINNOVO_PO                                                         = new PromVariable("IT0001077558");
    public static final PromVariable ISIN_RISK_FREE                                                                      = new PromVariable("IT0001976403");
    /**
     * Twenty comma-separated codes sharing one prefix and numbered 001 to 020 with zero padding;
     * splitting on DISGIUNZIONE gives twenty items.
     */
    public static final PromVariable ISIN_TITOLI_MOKE                                                                    = new PromVariable("XXPPE_NC_001,XXPPE_NC_002,XXPPE_NC_003,XXPPE_NC_004,XXPPE_NC_005,XXPPE_NC_006,XXPPE_NC_007,XXPPE_NC_008,XXPPE_NC_009,XXPPE_NC_010,XXPPE_NC_011,XXPPE_NC_012,XXPPE_NC_013,XXPPE_NC_014,XXPPE_NC_015,XXPPE_NC_016,XXPPE_NC_017,XXPPE_NC_018,XXPPE_NC_019,XXPPE_NC_020"); 
    public static final PromVariable LOAD_VAC                                                                            = new PromVariable(false);
    public static final PromVariable MAPPA_TIPOLOGIE_PRODOTTI_SOSTITUTI                                                  = new PromVariable(""); 
    public static final PromVariable MARGINE_MAX_INVESTIBILE_RISCHIO_CREDITO                                             = new PromVariable(1d);
    /**
     * MARGINE_TOLLERANZA_ADERENZA (0.0075) is 1.5 times MARGINE_TOLLERANZA_CHECK_ADERENZA (0.005);
     * as fractions of 100000 they give 750 and 500.
     */
    public static final PromVariable MARGINE_TOLLERANZA_ADERENZA                                                         = new PromVariable(0.0075d);
    public static final PromVariable MARGINE_TOLLERANZA_CHECK_ADERENZA                                                   = new PromVariable(0.005d);
    /**
     * A double 1d, the same value as COSTO_MASSIMO_ANNUO and
     * MARGINE_MAX_INVESTIBILE_RISCHIO_CREDITO, each held in its own object.
     */
    public static final PromVariable MAX_CASH_NON_ALLOCATO_ARR_PERC                                                      = new PromVariable(1d); 
    /**
     * Two iteration caps, both the int 5; five halvings of an interval leave 1/32 of its width, so
     * a width of 0.32 ends at 0.01.
     */
    public static final PromVariable MAX_ITER_BISEZ_SIM_RM                                                               = new PromVariable(5); 
    public static final PromVariable MAX_ITER_BISEZ_SIM_RM_GP_MULTI                                                      = new PromVariable(5); 
    /**
     * An int 50, while PERC_BILANCIATI_PER_RIDUZIONE_DOMINIO is a double 0.30; 0.30 of 50 is 15.
     */
    public static final PromVariable MAX_NUM_PRODOTTI_PER_RIDUZIONE_DOMINIO                                              = new PromVariable(50);
    public static final PromVariable MAX_PERC_ALT                                                                        = new PromVariable(0.1d);
    /**
     * The ASSET_TYPE_ALTRO group holds MAX_PERC_TITOLI_MAPPATI 0.6, MAX_VINCOLO 0.05, MIN_VINCOLO
     * 0d, PERCENTUALE_RIMODULAZIONE_PESO 0.0 and SOGLIA_PERCENTUALE_PESO 0.50; the minimum of 0
     * lies below the maximum of 0.05, so the pair spans a non-empty range.
     */
    public static final PromVariable MAX_PERC_TITOLI_MAPPATI_ASSET_TYPE_ALTRO                                            = new PromVariable(0.6d); 
    public static final PromVariable MAX_VINCOLO_TITOLI_MAPPATI_ASSET_TYPE_ALTRO                                         = new PromVariable(0.05d);
	public static final PromVariable MAX_MSG_SIZE                                                                        = new PromVariable(255);
    public static final PromVariable METRICA_ASSETALLOCATION                                                             = new PromVariable(0); 
    /**
     * MIFID_CHECK_POG_IMPL and mifidCheckPogWSFacadeClassname hold fully qualified class names as
     * text under a package root other than this program's eltavan.riskEngine; as with the filter
     * class names, the compiler does not check them.
     */
    public static final PromVariable MIFID_CHECK_POG_IMPL                                                                = new PromVariable("it.eltavan.mifidcheckpog.util.MifidCheckPogAdapter");
    public static final PromVariable mifidCheckPogWSFacadeClassname                                                      = new PromVariable("it.eltavan.mifidcheckpog.client.FakeMifidWSFacade");
    public static final PromVariable mifidCheckPogWSFacadePassword                                                       = new PromVariable("");
    public static final PromVariable mifidCheckPogWSFacadeUrl                                                            = new PromVariable("");
    public static final PromVariable mifidCheckPogWSFacadeUsername                                                       = new PromVariable("");
    /**
     * The four MIGLIORATIVA_ADERENZA_* switches all start false, while SIMULAZIONE_ADERENZA_ATTIVA
     * further down starts true.
     */
    public static final PromVariable MIGLIORATIVA_ADERENZA_ATTIVA                                                        = new PromVariable(false);
    public static final PromVariable MIGLIORATIVA_ADERENZA_ATTIVA_PER_MODELLI_SERVIZIO_SPECIFICI                         = new PromVariable(false);
    public static final PromVariable MIGLIORATIVA_ADERENZA_CON_PTF_OLD_ATTIVA                                            = new PromVariable(false);
    public static final PromVariable MIGLIORATIVA_ADERENZA_ONLY_OLD                                                      = new PromVariable(false);
    /**
     * The seven MIN_ADERENZA_MS_* entries carry the same suffixes as the seven VALORE_MS_* codes
     * (AFFLUENT, CORPORATE, ENTI, FAMIGLIE_E_PRIVATI, PICCOLE_IMPRESE, PRIVATE, SME), and all
     * start at the double 0.
     */
    public static final PromVariable MIN_ADERENZA                                                                        = new PromVariable((double) 0); 
    public static final PromVariable MIN_ADERENZA_MS_AFFLUENT                                                            = new PromVariable(0d); 
    public static final PromVariable MIN_ADERENZA_MS_CORPORATE                                                           = new PromVariable(0d); 
    public static final PromVariable MIN_ADERENZA_MS_ENTI                                                                = new PromVariable(0d); 
    public static final PromVariable MIN_ADERENZA_MS_FAMIGLIE_E_PRIVATI                                                  = new PromVariable(0d); 
    public static final PromVariable MIN_ADERENZA_MS_PICCOLE_IMPRESE                                                     = new PromVariable(0d); 
    public static final PromVariable MIN_ADERENZA_MS_PRIVATE                                                             = new PromVariable(0d); 
    public static final PromVariable MIN_ADERENZA_MS_SME                                                                 = new PromVariable(0d); 
    /**
     * A negative double, -1, below every value in the 0 to 1 range used by the other aderenza
     * entries, so a test of the form value >= this entry passes for any such value;
     * SOGLIA_FASCIA_ZERO_POSIZ_CRIT also holds -1d.
     */
    public static final PromVariable MIN_ADERENZA_POSIZIONI_CRITICHE                                                     = new PromVariable(-1d);
    /**
     * 0.6, the same value as SOGLIA_EL_RC; each sits in its own object.
     */
    public static final PromVariable MIN_ADERENZA_PRODOTTI_SOSTITUTI                                                     = new PromVariable(0.6d); 
    /**
     * The three MIN_TITOLI_PER_COMPONENTE_* entries all hold the int 2, one for filter constraints
     * and two for non-filter ones, split by whether they go per ISIN.
     */
    public static final PromVariable MIN_TITOLI_PER_COMPONENTE_VINCOLO_FILTRO                                           = new PromVariable(2); 
    public static final PromVariable MIN_TITOLI_PER_COMPONENTE_VINCOLO_NON_FILTRO_NON_PER_ISIN                           = new PromVariable(2); 
    public static final PromVariable MIN_TITOLI_PER_COMPONENTE_VINCOLO_NON_FILTRO_PER_ISIN                               = new PromVariable(2); 
    public static final PromVariable MIN_VINCOLO_TITOLI_MAPPATI_ASSET_TYPE_ALTRO                                         = new PromVariable(0d); 
    public static final PromVariable MNG_LIQ                                                                             = new PromVariable(false); 
    public static final PromVariable MODALITA_RITORNO_POS_CRITICHE                                                       = new PromVariable("1");
    /**
     * The five comma-separated codes are the values of VALORE_MS_AFFLUENT (1401),
     * VALORE_MS_FAMIGLIE_E_PRIVATI (1402), VALORE_MS_PICCOLE_IMPRESE (1403), VALORE_MS_SME (1404)
     * and VALORE_MS_ENTI (1410); VALORE_MS_PRIVATE (1405) and VALORE_MS_CORPORATE (1406) are not
     * in the list. Changing a VALORE_MS_* code does not update this list.
     */
    public static final PromVariable MODELLI_SERVIZIO_LOAD_NOLOAD                                                        = new PromVariable("1401,1402,1403,1404,1410");
    /**
     * A one-item list, "1", the same text as MODELLO_SERVIZIO_1; the switch below it holds a
     * boolean true.
     */
    public static final PromVariable MODELLI_SERVIZIO_NO_ADERENZA                                                        = new PromVariable("1"); 
    public static final PromVariable MODELLI_SERVIZIO_NO_ADERENZA_ATTIVA                                                 = new PromVariable(true);
    /**
     * MODELLO_SERVIZIO_1 to MODELLO_SERVIZIO_16 hold the strings "1" to "16", each equal to its
     * own suffix, listed in text-sort order (1, then 10 to 16, then 2 to 9); compared as strings,
     * "10" sorts before "2", unlike the ints 10 and 2.
     */
    public static final PromVariable MODELLO_SERVIZIO_1                                                                  = new PromVariable("1"); 
    public static final PromVariable MODELLO_SERVIZIO_10                                                                 = new PromVariable("10"); 
    public static final PromVariable MODELLO_SERVIZIO_11                                                                 = new PromVariable("11"); 
    public static final PromVariable MODELLO_SERVIZIO_12                                                                 = new PromVariable("12"); 
    public static final PromVariable MODELLO_SERVIZIO_13                                                                 = new PromVariable("13"); 
    public static final PromVariable MODELLO_SERVIZIO_14                                                                 = new PromVariable("14"); 
    public static final PromVariable MODELLO_SERVIZIO_15                                                                 = new PromVariable("15"); 
    public static final PromVariable MODELLO_SERVIZIO_16                                                                 = new PromVariable("16"); 
    public static final PromVariable MODELLO_SERVIZIO_2                                                                  = new PromVariable("2"); 
    public static final PromVariable MODELLO_SERVIZIO_3                                                                  = new PromVariable("3"); 
    public static final PromVariable MODELLO_SERVIZIO_4                                                                  = new PromVariable("4"); 
    public static final PromVariable MODELLO_SERVIZIO_5                                                                  = new PromVariable("5"); 
    public static final PromVariable MODELLO_SERVIZIO_6                                                                  = new PromVariable("6"); 
    public static final PromVariable MODELLO_SERVIZIO_7                                                                  = new PromVariable("7"); 
    public static final PromVariable MODELLO_SERVIZIO_8                                                                  = new PromVariable("8"); 
    public static final PromVariable MODELLO_SERVIZIO_9                                                                  = new PromVariable("9"); 
    public static final PromVariable moltiplicatoreTevFase2                                                              = new PromVariable(1d);
    public static final PromVariable MOSTRA_CAMPIAGGIUNTIVI_TRACCIATO                                                    = new PromVariable(false); 
    /**
     * Holds "RINNOVO" in capitals, as STRATEGIA_CARICA_OLD holds "RIBILANCIAMENTO", while the two
     * ALGORITMO_* entries hold mixed-case names; text comparisons against any of them are
     * case-sensitive.
     */
    public static final PromVariable NOME_ALGORITMO_STRATEGIA_RINNOVO_PO                                                 = new PromVariable("RINNOVO");
    /**
     * Four iterations at the step PASSO_RIDUZIONE_PER_BISEZIONE_RINNOVO_PO (0.25): 4 × 0.25 = 1,
     * and 0.25 is exact in binary, so subtracting it four times from 1 gives 0.75, 0.5, 0.25 and 0
     * with no rounding error.
     */
    public static final PromVariable NUMERO_ITERAZIONI_BISEZIONE_RINNOVO_PO                                              = new PromVariable(4);
    public static final PromVariable NUMERO_MASSIMO_MIN_RICHIESTA_STRATEGIA                                              = new PromVariable(true);
    /**
     * An int 5; with NUM_TENTATIVI_CHECK_TIT_CASH_NA (3) and NUM_STEPS_BISEZ_POS_CRIT (4) these
     * counts are ints, not doubles.
     */
    public static final PromVariable NUMERO_MASSIMO_TITOLI_SOSTITUTIVI_RESTITUIBILI                                      = new PromVariable(5);
    public static final PromVariable NUM_STEPS_BISEZ_POS_CRIT                                                            = new PromVariable(4);
    public static final PromVariable NUM_TENTATIVI_CHECK_TIT_CASH_NA                                                     = new PromVariable(3);
    /**
     * An int 8; pythonMaxNumTitoli (1500) and pythonOptimTimeout (10) below are ints as well.
     */
    public static final PromVariable NUM_THREAD_PYTHON                                                                   = new PromVariable(8);
    public static final PromVariable numScenariUryasev                                                                   = new PromVariable(500);
    /**
     * A relative path with a directory part; PATH_STORICO ends with "/", so appending a file name
     * gives "storico/x.txt" directly, and java.io.File resolves relative paths against the
     * user.dir working directory.
     */
    public static final PromVariable parametriPPE                                                                        = new PromVariable("ini/parametriPPE.xml");
    public static final PromVariable PATH_STORICO                                                                         = new PromVariable("storico/"); 
    /**
     * PARTE_FISSA_CC holds "VAL_CC_00EUR" while COD_CC starts empty; the two are separate entries
     * sharing the CC suffix.
     */
    public static final PromVariable PARTE_FISSA_CC                                                                      = new PromVariable("VAL_CC_00EUR");
    public static final PromVariable PASSO_RIDUZIONE_PER_BISEZIONE_RINNOVO_PO                                            = new PromVariable(0.25d);
    /**
     * Ratios on the unallocated cash: PERCENTUALE_ATTIVAZIONE_RESIDUO (0.01) and
     * SOGLIA_CASH_NA_TIT_CORE (0.01) give 1000 on 100000, SOGLIA_PERCENTUALE_CASH_NON_ALLOCATO
     * (0.0001) gives 10, the same as the amount SOGLIA_IMPORTO_MINIMO_CASH_NON_ALLOCATO (10d).
     */
    public static final PromVariable PERCENTUALE_ATTIVAZIONE_RESIDUO_SU_TITOLO_CASH_NON_ALLOCATO                         = new PromVariable(0.01d);
    public static final PromVariable PERCENTUALE_RIMODULAZIONE_PESO_TITOLO_MAPPATO_ASSET_TYPE_ALTRO                      = new PromVariable(0.0d);
    public static final PromVariable PERC_BILANCIATI_PER_RIDUZIONE_DOMINIO                                               = new PromVariable(0.30d); 
    /**
     * PERC_CTEV, PERC_RC and PERC_RM all start at 0d, so any share computed from them is 0.
     */
    public static final PromVariable PERC_CTEV                                                                           = new PromVariable(0d);
    public static final PromVariable PERC_RC                                                                             = new PromVariable(0d);
    public static final PromVariable PERC_RM                                                                             = new PromVariable(0d);
    /**
     * The RM and RC corrections hold the same 0.95; applied to a threshold of 1000 each gives 950.
     */
    public static final PromVariable PERC_CORR_SOGLIA_RM_POS_CRIT                                                        = new PromVariable(0.95d);
    public static final PromVariable PERC_CORR_SOGLIA_RC_POS_CRIT                                                        = new PromVariable(0.95d);
    /**
     * Six PERC_IL_* entries on the same segment and LM/LS grid as the caps; all are 0 except
     * PRIVATE_LM at 0.04, which applied to the 200000 cap of CAP_EURO_PRIVATE_LM gives 8000.
     */
    public static final PromVariable PERC_IL_CORPORATE_LM                                                                = new PromVariable(0d); 
    public static final PromVariable PERC_IL_CORPORATE_LS                                                                = new PromVariable(0d); 
    public static final PromVariable PERC_IL_PRIVATE_LM                                                                  = new PromVariable(0.04d); 
    public static final PromVariable PERC_IL_PRIVATE_LS                                                                  = new PromVariable(0d); 
    public static final PromVariable PERC_IL_RETAIL_LM                                                                   = new PromVariable(0d); 
    public static final PromVariable PERC_IL_RETAIL_LS                                                                   = new PromVariable(0d);
    /**
     * percMinProposta (0) and percMaxProposta (1.0) bound the range 0 to 1, with the minimum not
     * above the maximum.
     */
    public static final PromVariable percMaxProposta                                                                     = new PromVariable(1.0d);
    public static final PromVariable percMinProposta                                                                     = new PromVariable(0d);
    /**
     * 0.95 of 100000 is 95000; like the correction entries above, 0.95 has no exact binary double
     * form.
     */
    public static final PromVariable PERCENTUALE_SOGLIA_RISCHIO_LIQUIDITA_MAX_INV                                        = new PromVariable(0.95d); 
    /**
     * An int 30, while TEMPO_MASSIMO_ANNUO_DEFAULT holds the double 30d; equal in value, they
     * reach different PromVariable overloads.
     */
    public static final PromVariable PERIODO_SCADENZA_TITOLO                                                             = new PromVariable(30); 
    public static final PromVariable PICKING_ALMENO_UN_TITOLO_PER_OGNI_VINCOLO_IN_RICHIESTA_IN_LISTA_TITOLI              = new PromVariable(false);
    public static final PromVariable pickingquadratico_algoritmo                                                         = new PromVariable("");
    public static final PromVariable portafogliBisognoFile                                                               = new PromVariable("PAAPortafogliBisogni.txt");
    /**
     * Two distinct int ports, 8091 and 8090; being different, both can be bound on the same host
     * at once.
     */
    public static final PromVariable PORTA_SERVER_SOCKET                                                                 = new PromVariable(8091);
    public static final PromVariable PORTA_SERVER_XMLRPC                                                                 = new PromVariable(8090);
    public static final PromVariable PREFISSO_SIMULAZIONE_STRATEGIE_GP                                                   = new PromVariable("SIM_GP");
    /**
     * A tolerance of 1e-13, as in TOLL_ADEGUATEZZA, TOLL_MANTENGO_ESATTO,
     * TOLL_PERC_MIN_ALLOCAZIONE and TOLL_UGUAGLIANZE_MULTI_TITOLO. Near 1.0 it spans about 450
     * steps between neighbouring doubles, but for values around 1000000 those steps are about
     * 1.2e-10, so an absolute test of this size there accepts only exact equality.
     */
    public static final PromVariable prepickingTollerenzaSoddisfacimentoVincoli                                          = new PromVariable(1e-13);
    /**
     * "SIM_GP" itself starts with "SIM_", so a startsWith test on PREFISSO_SIMULAZIONE_STRATEGIE
     * also matches strategies carrying the GP prefix; to tell them apart, the GP prefix has to be
     * tested first.
     */
    public static final PromVariable PREFISSO_SIMULAZIONE_STRATEGIE                                                      = new PromVariable("SIM_"); 
    /**
     * An int -1, while the other negative entries (MIN_ADERENZA_POSIZIONI_CRITICHE,
     * SOGLIA_FASCIA_ZERO_POSIZ_CRIT) are doubles.
     */
    public static final PromVariable PRIORITA_FUTURA_PER_ESCLUSIONE_FAMIGLIA                                             = new PromVariable(-1);
    /**
     * Four comma-separated items in a fixed order, InvComp, InvPrinc, Ris, Liq; splitting on ","
     * keeps that order, index 0 to 3.
     */
    public static final PromVariable PRIORITA_CONTROLLI_BISOGNI_552                                                      = new PromVariable("InvComp,InvPrinc,Ris,Liq");
    /**
     * Built from the null literal, unlike the other file-name entries such as
     * portafogliBisognoFile, which carry text.
     */
    public static final PromVariable prodottiConversioneSwtichFile                                                       = new PromVariable(null);
    public static final PromVariable propertyPerimetroConsulenzaKey                                                      = new PromVariable("PERIMETRO_CONSULENZA");
    public static final PromVariable PTF_MODELLO_FLOOR                                                                   = new PromVariable(""); 
    public static final PromVariable pythonMaxNumTitoli                                                                  = new PromVariable(1500);
    /**
     * "MINUTES" is the name of a java.util.concurrent.TimeUnit constant, so TimeUnit.valueOf
     * accepts it, and with pythonOptimTimeout (10) it gives ten minutes, 600 seconds; valueOf is
     * case-sensitive and throws IllegalArgumentException for any other spelling.
     */
    public static final PromVariable pythonOptimTimUnit                                                                  = new PromVariable("MINUTES");
    public static final PromVariable pythonOptimTimeout                                                                  = new PromVariable(10);
    /**
     * The trailing zero in 0.0390 has no effect; the literal is the same double as 0.039.
     */
    public static final PromVariable RISCHIO_LIQUIDITA_DEFAULT                                                           = new PromVariable(0.0390d); 
    public static final PromVariable ROUND_CTV_MAXINV                                                                    = new PromVariable(true);
    public static final PromVariable ROUND_CTV_PP                                                                        = new PromVariable(true);
    /**
     * Rounded to a multiple of ROUND_FACTOR_PPE (0.01), 1234.567 becomes 1234.57; to a multiple of
     * the post-picking factor (1e-07), it keeps seven decimals.
     */
    public static final PromVariable ROUND_FACTOR_PPE                                                                    = new PromVariable(0.01d);
    public static final PromVariable ROUND_FACTOR_PPE_PER_CAPITALE_TITOLO_POST_PICKING                                   = new PromVariable(1e-07);
    public static final PromVariable SEGNALA_KO_PER_INFO_VINCOLI                                                         = new PromVariable(false);
    /**
     * "A;B;".split(";") gives two items, not three, because split drops trailing empty strings
     * unless a negative limit is passed.
     */
    public static final PromVariable SEPARATORE_TITOLI                                                                   = new PromVariable(";");
    public static final PromVariable showDebug54                                                                         = new PromVariable(false);
    public static final PromVariable SIMULAZIONE_ADERENZA_ATTIVA                                                         = new PromVariable(true);
    public static final PromVariable SKIP_MANTIENI_DEFAULT                                                               = new PromVariable(false);
    public static final PromVariable SKIP_PRECONTROLLO_LOTTIMINIMI                                                       = new PromVariable(false);
    public static final PromVariable SEGNALA_LISTA_CRITICI_POTENZIALI                                                    = new PromVariable(false);
    /**
     * SOGLIA_ADERENZA_MIGLIORATIVA_ADERENZA is the double 0, while
     * SOGLIA_CONF_MIGLIORATIVA_ADERENZA is 0.2.
     */
    public static final PromVariable SOGLIA_ADERENZA_MIGLIORATIVA_ADERENZA                                               = new PromVariable((double) 0); 
    /**
     * An int 10, while SOGLIA_IMPORTO_MINIMO_CASH_NON_ALLOCATO is the double 10d; equal in value,
     * they differ in type.
     */
    public static final PromVariable SOGLIA_ALLOCAZIONE_MINIMA                                                           = new PromVariable(10);
    public static final PromVariable SOGLIA_CASH_NA_TIT_CORE                                                             = new PromVariable(0.01d); 
    public static final PromVariable SOGLIA_CONF_MIGLIORATIVA_ADERENZA                                                   = new PromVariable(0.2d); 
    public static final PromVariable SOGLIA_DEFAULT_PERCENTUALE_PER_MAPPATURA_TITOLO_IN_AC                               = new PromVariable(0.0d);
    /**
     * SOGLIA_EL_RC (0.6) lies below UL_DEFAULT_RC (0.7) by 0.1.
     */
    public static final PromVariable SOGLIA_EL_RC                                                                        = new PromVariable(0.6d); 
    public static final PromVariable SOGLIA_FASCIA_ZERO_POSIZ_CRIT                                                       = new PromVariable(-1d);
    public static final PromVariable SOGLIA_IMPORTO_MINIMO_CASH_NON_ALLOCATO                                             = new PromVariable(10d);
    /**
     * The CORPORATE minimums are int literals (1000, 200), while the matching PRIVATE and RETAIL
     * ones are double literals, so they reach a different PromVariable overload; RETAIL_LM and
     * CORPORATE_LM are both 1000 in value.
     */
    public static final PromVariable SOGLIA_MIN_CORPORATE_EURO_LM                                                        = new PromVariable(1000); 
    public static final PromVariable SOGLIA_MIN_CORPORATE_EURO_LS                                                        = new PromVariable(200); 
    public static final PromVariable SOGLIA_MIN_CRIT_AD                                                                  = new PromVariable(0d);
    public static final PromVariable SOGLIA_MIN_PRIVATE_EURO_LM                                                          = new PromVariable(20000d); 
    public static final PromVariable SOGLIA_MIN_PRIVATE_EURO_LS                                                          = new PromVariable(1000d); 
    public static final PromVariable SOGLIA_MIN_RETAIL_EURO_LM                                                           = new PromVariable(1000d); 
    public static final PromVariable SOGLIA_MIN_RETAIL_EURO_LS                                                           = new PromVariable(200d); 
    public static final PromVariable SOGLIA_PERCENTUALE_CASH_NON_ALLOCATO                                                = new PromVariable(0.0001d);
    public static final PromVariable SOGLIA_PERCENTUALE_PESO_ASSET_TYPE_ALTRO                                            = new PromVariable(0.50d);
    /**
     * Seven entries, all 1d; the numbers after MERCATO (10, 2, 6, 9, 12, 13, 21) are part of each
     * name and do not form a sequence.
     */
    public static final PromVariable SOGLIA_TOLLERANZA_SIM_RISCHIO_MERCATO_10                                            = new PromVariable(1d);
    public static final PromVariable SOGLIA_TOLLERANZA_SIM_RISCHIO_MERCATO_2                                             = new PromVariable(1d);
    public static final PromVariable SOGLIA_TOLLERANZA_SIM_RISCHIO_MERCATO_6                                             = new PromVariable(1d);
    public static final PromVariable SOGLIA_TOLLERANZA_SIM_RISCHIO_MERCATO_9                                             = new PromVariable(1d);
    public static final PromVariable SOGLIA_TOLLERANZA_SIM_RISCHIO_MERCATO_12                                            = new PromVariable(1d);
    public static final PromVariable SOGLIA_TOLLERANZA_SIM_RISCHIO_MERCATO_13                                            = new PromVariable(1d);
    public static final PromVariable SOGLIA_TOLLERANZA_SIM_RISCHIO_MERCATO_21                                            = new PromVariable(1d);
    public static final PromVariable SOST_ALLOC_MAN                                                                      = new PromVariable(true); 
    /**
     * STRATEGIA_CARICA_OLD and STRATEGIA_TIT_CORE hold strategy names as text; the second mixes
     * capitals, digits-free codes and underscores, and only an exact match finds it.
     */
    public static final PromVariable STRATEGIA_CARICA_OLD                                                                = new PromVariable("RIBILANCIAMENTO");
    public static final PromVariable STRATEGIA_TIT_CORE                                                                  = new PromVariable("AA_M_FVI_CE_MIX_CV");
    public static final PromVariable SKIP_P_MIN_MAX_SU_MANTENGO                                                          = new PromVariable(true); 
    public static final PromVariable SWITCH_DATA_ULTIMA_MODIFICA_FS                                                      = new PromVariable(false);
    /**
     * MODELLO_SERVIZIO_PPEPARAM_DINAMICI and UTENTE_PPEPARAM_DINAMICI are two separate entries
     * built from the same empty literal.
     */
    public static final PromVariable MODELLO_SERVIZIO_PPEPARAM_DINAMICI                                                  = new PromVariable("");
    public static final PromVariable UTENTE_PPEPARAM_DINAMICI                                                            = new PromVariable("");
    public static final PromVariable SUFFICIENZA_CASH_SOFT_CHECK                                                         = new PromVariable(false);
    /**
     * The double 30d, beside the int 30 of PERIODO_SCADENZA_TITOLO.
     */
    public static final PromVariable TEMPO_MASSIMO_ANNUO_DEFAULT                                                         = new PromVariable(30d);
    public static final PromVariable TIPO_PRIMO_VINCOLO_BISEZIONE                                                        = new PromVariable(0);
    /**
     * Contains '$' characters; if ever passed as the replacement to String.replaceAll or
     * Matcher.replaceAll, each '$' would be read as a group reference, so Matcher.quoteReplacement
     * is needed there.
     */
    public static final PromVariable TITOLO_LIQUIDITA_TEST_ADEGUATEZZA_POSIZIONI_CRITICHE                                = new PromVariable("02008-UREUR$$$$$$-TPC0"); 
    public static final PromVariable TITOLO_TEST_LIQ                                                                     = new PromVariable("PPEMAXINV");
    /**
     * An int 2000, while most thresholds in this file are doubles; integer division by it would
     * drop the fraction, 4999 / 2000 giving 2.
     */
    public static final PromVariable TOLLERANZA_BISOGNI                                                                  = new PromVariable(2000);
    /**
     * A double 10d; as an absolute difference it lets totals of 100000 and 100009.5 count as equal
     * and 100010.5 not.
     */
    public static final PromVariable TOLLERANZA_CONFRONTO_CTV_TOTALE_PORTAFOGLIO_TOTALE_CAPITALI_PROGETTO_MULTIPROGETTO   = new PromVariable(10d); 
    /**
     * 0.9 of a minimum lot of 1000 is 900.
     */
    public static final PromVariable TOLLERANZA_PER_LOTTI_MINIMI                                                         = new PromVariable(0.9d); 
    public static final PromVariable TOLL_ADEGUATEZZA                                                                    = new PromVariable(1e-13);
    public static final PromVariable TOLL_CASH_NON_ALLOCATO                                                              = new PromVariable(1e-05);
    public static final PromVariable TOLL_CASH_NON_ALLOCATO_PR                                                           = new PromVariable(0.001d);
    public static final PromVariable TOLL_CTV_DELTA                                                                      = new PromVariable(0.001d);
    /**
     * TOLL_DISUGUAGLIANZE_MULTI_TITOLO_RICHIESTA_STRATEGIA, TOLL_MIGL_RC, TOLL_MIGL_RM,
     * TOLL_SOMMA_CTV_EURO and the two single-title equality tolerances all start at 0, so a test
     * of the form |a - b| <= tolerance accepts only exact equality.
     */
    public static final PromVariable TOLL_DISUGUAGLIANZE_MULTI_TITOLO_RICHIESTA_STRATEGIA                                = new PromVariable((double) 0);
    /**
     * TOLL_FILTRO_GP and TOLL_VINC_AC hold the factor 1.2, while TOLL_VINC_AC_ASS holds 0.05;
     * applied to 0.3, the factor gives 0.36 and the absolute margin gives 0.35.
     */
    public static final PromVariable TOLL_FILTRO_GP                                                                      = new PromVariable(1.2d);
    public static final PromVariable TOLL_INCREMENTO_PESI_PICKING                                                        = new PromVariable(1e-8);
    public static final PromVariable TOLL_MANTENGO_ESATTO                                                                = new PromVariable(1e-13);
    public static final PromVariable TOLL_MIGL_RC                                                                        = new PromVariable(0.0d);
    public static final PromVariable TOLL_MIGL_RM                                                                        = new PromVariable(0.0d);
    /**
     * TOLL_NUM_ACQ and TOLL_CTV_DELTA both hold 0.001, and TOLL_PMIN holds 1e-05, the same as
     * TOLL_CASH_NON_ALLOCATO.
     */
    public static final PromVariable TOLL_NUM_ACQ                                                                        = new PromVariable(0.001d); 
    public static final PromVariable TOLL_PERC_MIN_ALLOCAZIONE                                                           = new PromVariable(1e-13);
    public static final PromVariable TOLL_PMIN                                                                           = new PromVariable(1e-05); 
    public static final PromVariable TOLL_SOMMA_CTV_EURO                                                                 = new PromVariable((double) 0); 
    public static final PromVariable TOLL_UGUAGLIANZE_DISUGUAGLIANZE_SINGOLO_TITOLO_DA_RICHIESTA                         = new PromVariable(0.0d); 
    public static final PromVariable TOLL_UGUAGLIANZE_DISUGUAGLIANZE_SINGOLO_TITOLO_DA_STRATEGIA                         = new PromVariable(0.0d); 
    public static final PromVariable TOLL_UGUAGLIANZE_MULTI_TITOLO                                                       = new PromVariable(1e-13);
    public static final PromVariable TOLL_VINC_AC                                                                        = new PromVariable(1.2d); 
    /**
     * Written without a d suffix, 0.05 is still a double literal, so it reaches the same overload
     * as 0.05d would.
     */
    public static final PromVariable TOLL_VINC_AC_ASS                                                                    = new PromVariable(0.05); 
    public static final PromVariable UL_DEFAULT_RC                                                                       = new PromVariable(0.7d); 
    /**
     * Fractions such as 0.01, 0.1 and 0.95 have no exact binary double form, so the literals here
     * already carry a tiny error; new BigDecimal(0.01) exposes a long tail of digits, whereas
     * BigDecimal.valueOf(0.01) gives 0.01.
     */
    public static final PromVariable USA_BIG_DECIMAL                                                                     = new PromVariable(true);
    /**
     * VALORE_ARROTONDAMENTO_PARTE_DELTA (100) is 10000 times VALORE_ARROTONDAMENTO_PARTE_DELTA_2
     * (0.01); rounding 1234.567 to each gives 1200 and 1234.57.
     */
    public static final PromVariable VALORE_ARROTONDAMENTO_PARTE_DELTA                                                   = new PromVariable(100d);
    public static final PromVariable VALORE_ARROTONDAMENTO_PARTE_DELTA_2                                                 = new PromVariable(0.01d);
    /**
     * The VALORE_CLASSE_DI_LIQUIDITA_* entries hold the ints 0 to 6, each equal to its suffix, and
     * VALORE_CLASSE_DI_LIQUIDITA_SOGLIA holds 3, the same value as class 3, so classes 0 to 2 lie
     * below it and 4 to 6 above.
     */
    public static final PromVariable VALORE_CLASSE_DI_LIQUIDITA_0                                                        = new PromVariable(0); 
    public static final PromVariable VALORE_CLASSE_DI_LIQUIDITA_1                                                        = new PromVariable(1); 
    public static final PromVariable VALORE_CLASSE_DI_LIQUIDITA_2                                                        = new PromVariable(2); 
    public static final PromVariable VALORE_CLASSE_DI_LIQUIDITA_3                                                        = new PromVariable(3); 
    public static final PromVariable VALORE_CLASSE_DI_LIQUIDITA_4                                                        = new PromVariable(4); 
    public static final PromVariable VALORE_CLASSE_DI_LIQUIDITA_5                                                        = new PromVariable(5); 
    public static final PromVariable VALORE_CLASSE_DI_LIQUIDITA_6                                                        = new PromVariable(6); 
    public static final PromVariable VALORE_CLASSE_DI_LIQUIDITA_SOGLIA                                                   = new PromVariable(3); 
    public static final PromVariable VALORE_CLIENTE                                                                      = new PromVariable("Acme");
    /**
     * Holds the text "Mappatura" and pairs by name with ADERENZA_MINIMA_ESCLUSIONE_AC_IN_RICHIESTA
     * (0d).
     */
    public static final PromVariable VALORE_CODICE_ATTRIBUTO_VINCOLO_ESCLUSIONE_AC_IN_RICHIESTA                         = new PromVariable("Mappatura");
    public static final PromVariable VALORE_CORREZIONE_SOGLIA_MIGLIORATIVA_RM                                           = new PromVariable(1d);
    /**
     * The default lot minimum (1000d) is ten times the default additional payment (100d).
     */
    public static final PromVariable VALORE_DEFAULT_LOTTOMINIMO_PER_TITOLO_CASH_NON_ALLOCATO                            = new PromVariable(1000d);
    public static final PromVariable VALORE_DEFAULT_VERSAMENTIAGGIUNTIVI_PER_TITOLO_CASH_NON_ALLOCATO                    = new PromVariable(100d);
    /**
     * The RINNOVO_PO values hold texts with spaces and mixed case, such as "Polizze index linked"
     * and "OICR_FINESTRA"; an equals match must reproduce them character for character.
     */
    public static final PromVariable VALORE_DETTAGLIO_RAGGRUPPAMENTO_RINNOVO_PO                                          = new PromVariable("Polizze index linked");
    public static final PromVariable VALORE_DETTAGLIO_RAGGRUPPAMENTO_RINNOVO_PO_2                                        = new PromVariable("Investments certificates");
    /**
     * VALORE_ERRORE, VALORE_KO, VALORE_OK and VALORE_OTTIMO hold four distinct capitalized result
     * labels.
     */
    public static final PromVariable VALORE_ERRORE                                                                       = new PromVariable("ERRORE");
    public static final PromVariable VALORE_FINALITA                                                                     = new PromVariable("1");
    /**
     * VALORE_FLAG_ATTIVO_1 holds "1" and VALORE_FLAG_DISATTIVO_0 holds "0"; every VALORE_IS* entry
     * further down also holds the text "1".
     */
    public static final PromVariable VALORE_FLAG_ATTIVO_1                                                                = new PromVariable("1");
    public static final PromVariable VALORE_FLAG_DISATTIVO_0                                                             = new PromVariable("0");
    public static final PromVariable VALORE_FONDI_CORE                                                                   = new PromVariable("1");
    /**
     * VALORE_LIQUIDO ("0"), VALORE_PARZIALMENTE_LIQUIDO ("1") and VALORE_ILLIQUIDO ("2") are
     * strings, while the VALORE_CLASSE_DI_LIQUIDITA_* entries are ints, so "1" and the int 1 do
     * not compare equal.
     */
    public static final PromVariable VALORE_ILLIQUIDO                                                                    = new PromVariable("2");
    public static final PromVariable VALORE_IP                                                                           = new PromVariable("203.0.113.1");
    public static final PromVariable VALORE_ISBLACKLIST                                                                  = new PromVariable("1");
    public static final PromVariable VALORE_ISCATALOGOCOMMCORPORATE                                                      = new PromVariable("1");
    public static final PromVariable VALORE_ISCATALOGOCOMMPRIVATE                                                        = new PromVariable("1");
    public static final PromVariable VALORE_ISCATALOGOCOMMRETAIL                                                         = new PromVariable("1");
    public static final PromVariable VALORE_ISCATCOM01015                                                                = new PromVariable("1");
    public static final PromVariable VALORE_ISCATCOM03204                                                                = new PromVariable("1");
    public static final PromVariable VALORE_ISCATCOM05204                                                                = new PromVariable("1");
    public static final PromVariable VALORE_ISCATCOM05256                                                                = new PromVariable("1");
    public static final PromVariable VALORE_ISCATCOM05387                                                                = new PromVariable("1");
    public static final PromVariable VALORE_ISCATCOM05392                                                                = new PromVariable("1");
    public static final PromVariable VALORE_ISCATCOM05584                                                                = new PromVariable("1");
    public static final PromVariable VALORE_ISCATCOM05640                                                                = new PromVariable("1");
    public static final PromVariable VALORE_ISCATCOM05676                                                                = new PromVariable("1");
    public static final PromVariable VALORE_ISCATCOM06365                                                                = new PromVariable("1");
    public static final PromVariable VALORE_ISCATCOM5                                                                    = new PromVariable("1");
    public static final PromVariable VALORE_ISCATCOMBAN                                                                  = new PromVariable("1");
    public static final PromVariable VALORE_ISCATCOMBANCA15                                                              = new PromVariable("1");
    public static final PromVariable VALORE_ISCATCOMUBI                                                                  = new PromVariable("1");
    public static final PromVariable VALORE_ISCATTEC                                                                     = new PromVariable("1");
    public static final PromVariable VALORE_ISILLIQUIDO                                                                  = new PromVariable("1");
    public static final PromVariable VALORE_ISILLIQUIDO_BPI                                                              = new PromVariable("1");
    public static final PromVariable VALORE_ISMANTENGO                                                                   = new PromVariable("1");
    public static final PromVariable VALORE_ISWHITELIST                                                                  = new PromVariable("1");
    public static final PromVariable VALORE_KO                                                                           = new PromVariable("KO");
    /**
     * A suffix; appended to "ABC" it gives "ABC_POL".
     */
    public static final PromVariable VALORE_MARCATURA                                                                    = new PromVariable("_POL");
    public static final PromVariable VALORE_LIQUIDO                                                                      = new PromVariable("0");
    public static final PromVariable VALORE_MACRORAGGRUPPAMENTO_RINNOVO_PO                                               = new PromVariable("Obbligazioni");
    public static final PromVariable VALORE_MACRORAGGRUPPAMENTO_RINNOVO_PO_2                                             = new PromVariable("OICR_FINESTRA");
    /**
     * VALORE_MANTIENI_FLAG_TIPO_DEFAULT ("M") and VALORE_VENDI_FLAG_TIPO_DEFAULT ("V") are the two
     * single-letter values paired by name with FLAG_TIPO_DEFAULT.
     */
    public static final PromVariable VALORE_MANTIENI_FLAG_TIPO_DEFAULT                                                   = new PromVariable("M");
    /**
     * A double 50d; a delta of 49.99 lies below it and 50 does not.
     */
    public static final PromVariable VALORE_MINIMO_CTV_DELTA_PER_CONTROLLI_SUITABILITY                                   = new PromVariable(50d); 
    /**
     * Four distinct single-digit codes, "0" to "3": MULTIPLO is "0", UNICO "1", UNICO_2 "2" and
     * MULTIPLO_2 "3".
     */
    public static final PromVariable VALORE_MODALITA_LOTTO_MINIMO_MULTIPLO                                               = new PromVariable("0");
    public static final PromVariable VALORE_MODALITA_LOTTO_MINIMO_UNICO                                                  = new PromVariable("1");
    public static final PromVariable VALORE_MODALITA_LOTTO_MINIMO_UNICO_2                                                = new PromVariable("2");
    public static final PromVariable VALORE_MODALITA_LOTTO_MINIMO_MULTIPLO_2                                             = new PromVariable("3");
    /**
     * Seven distinct four-digit codes, 1401 to 1406 and 1410, held as strings like the
     * MODELLO_SERVIZIO_* values.
     */
    public static final PromVariable VALORE_MS_AFFLUENT                                                                  = new PromVariable("1401");
    public static final PromVariable VALORE_MS_CORPORATE                                                                 = new PromVariable("1406");
    public static final PromVariable VALORE_MS_ENTI                                                                      = new PromVariable("1410");
    public static final PromVariable VALORE_MS_FAMIGLIE_E_PRIVATI                                                        = new PromVariable("1402");
    public static final PromVariable VALORE_MS_PICCOLE_IMPRESE                                                           = new PromVariable("1403");
    public static final PromVariable VALORE_MS_PRIVATE                                                                   = new PromVariable("1405");
    public static final PromVariable VALORE_MS_SME                                                                       = new PromVariable("1404");
    /**
     * A double 1d; dividing by it returns the dividend unchanged.
     */
    public static final PromVariable VALORE_NORMALIZZATORE_CVAR                                                          = new PromVariable(1d);
    public static final PromVariable VALORE_OK                                                                           = new PromVariable("OK");
    public static final PromVariable VALORE_OTTIMO                                                                       = new PromVariable("OTTIMO");
    public static final PromVariable VALORE_PARZIALMENTE_LIQUIDO                                                         = new PromVariable("1");
    /**
     * The priorities 1d, 2d and 3d are doubles, but small whole numbers are exact in binary, so ==
     * comparisons on them hold.
     */
    public static final PromVariable VALORE_PRIORITA1_MULTIPROGETTO                                                      = new PromVariable(1d); 
    public static final PromVariable VALORE_PRIORITA2_MULTIPROGETTO                                                      = new PromVariable(2d); 
    public static final PromVariable VALORE_PRIORITA3_MULTIPROGETTO                                                      = new PromVariable(3d); 
    /**
     * "." is a regular-expression metacharacter, so String.split(".") matches every character and
     * returns an empty array; a split on this separator needs "\\." or Pattern.quote.
     */
    public static final PromVariable VALORE_SEPARATORE_CODICE_TITOLO_COMPOSTO                                            = new PromVariable("."); 
    /**
     * An int 1, unlike the string "1" of VALORE_FLAG_ATTIVO_1 and the VALORE_IS* entries, so it
     * compares equal only with numbers.
     */
    public static final PromVariable VALORE_TITOLO_PAC_ATTIVO                                                            = new PromVariable(1);
    public static final PromVariable VALORE_VENDI_FLAG_TIPO_DEFAULT                                                      = new PromVariable("V"); 
    /**
     * The two labels differ only in the digit before "STEP" and contain spaces, so only an exact
     * match tells them apart.
     */
    public static final PromVariable VALORE_VINCOLI_NON_COERENTI_STEP_1                                                  = new PromVariable("VINCOLI NON COERENTI 1 STEP");
    public static final PromVariable VALORE_VINCOLI_NON_COERENTI_STEP_2                                                  = new PromVariable("VINCOLI NON COERENTI 2 STEP");
}
