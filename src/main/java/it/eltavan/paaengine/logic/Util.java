package it.eltavan.paaengine.logic;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;

import java.math.BigDecimal;
import java.math.RoundingMode;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.apache.log4j.Logger;

import com.Ostermiller.util.CSVParser;

/**
 * Static utilities of the PAA engine. The isClienteN flags follow the setting NUMERO_CLIENTE
 * (ini/PPEEngine.ini): it holds the number of the client deployment, and exactly the flag of
 * that number is true; empty or absent means the base deployment, where every flag is false.
 */
public class Util {

	private static final Logger LOGGER = Logger.getLogger(Util.class);

	private static boolean isCliente(String numero) {
		String cliente = PAAEngineVariablesI.NUMERO_CLIENTE.getValue();
		return cliente != null && numero.equals(cliente.trim());
	}

	public static boolean isCliente0() {
		return isCliente("0");
	}

	public static boolean isCliente1() {
		return isCliente("1");
	}

	public static boolean isCliente2() {
		return isCliente("2");
	}

	public static boolean isCliente3() {
		return isCliente("3");
	}

	public static boolean isCliente4() {
		return isCliente("4");
	}

	public static boolean isCliente6() {
		return isCliente("6");
	}

	public static boolean isCliente8() {
		return isCliente("8");
	}

	public static boolean isCliente9() {
		return isCliente("9");
	}

	public static boolean isCliente10() {
		return isCliente("10");
	}

	public static boolean isCliente12() {
		return isCliente("12");
	}

	public static boolean isCliente13() {
		return isCliente("13");
	}

	public static boolean isCliente14() {
		return isCliente("14");
	}

	public static boolean isCliente16() {
		return isCliente("16");
	}

	public static boolean isCliente18() {
		return isCliente("18");
	}

	public static boolean isCliente21() {
		return isCliente("21");
	}

	public static boolean isCliente24() {
		return isCliente("24");
	}

	public static boolean isCliente26() {
		return isCliente("26");
	}

	/**
	 * Deployment 52, whose classes carry the suffix 52.
	 */
	public static boolean isClienteDemo52() {
		return isCliente("52");
	}

	/**
	 * The same deployment as isClienteDemo52: 52 is deployed only as its demo.
	 */
	public static boolean isCliente52() {
		return isClienteDemo52();
	}

	/**
	 * Logs the version of each project: the implementation version of the jar manifest, when
	 * the classes run from a jar that has one.
	 */
	public static void printVersioneProgetti(String[] progetti) {
		String versione = Util.class.getPackage() != null ? Util.class.getPackage().getImplementationVersion() : null;
		for (String progetto : progetti) {
			LOGGER.info("Progetto " + progetto + " versione " + (versione != null ? versione : "n.d."));
		}
		LOGGER.info("Cliente: '" + PAAEngineVariablesI.NUMERO_CLIENTE.getValue() + "'");
	}

	/**
	 * Rounds to the given decimals with a BigDecimal rounding mode (e.g. ROUND_DOWN truncates);
	 * NaN and infinite values are returned unchanged.
	 */
	public static double roundDecimali(double value, int decimals, int roundingMode) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return value;
		}
		return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.valueOf(roundingMode)).doubleValue();
	}

	/**
	 * Reads a PAA data file, importPath + nome: ';'-separated, header in row 0.
	 *
	 * @return all rows, header included (empty when the file is empty), null when the file is
	 *         missing or unreadable
	 */
	static String[][] leggiFile(String nome) {
		String file = PAAEngineVariablesI.importPath.getValue() + nome;
		try (FileReader fr = new FileReader(file)) {
			String[][] righe = new CSVParser(fr, ';').getAllValues();
			LOGGER.info("Caricato " + file);
			return righe != null ? righe : new String[0][];
		} catch (FileNotFoundException e) {
			LOGGER.warn("Unable to load: " + file);
		} catch (IOException e) {
			LOGGER.error("erro in file: " + file, e);
		}
		return null;
	}
}
