/*
 * Checks that the per-client flags of Util follow the NUMERO_CLIENTE setting: each test changes
 * that global setting, counts how many of the listed flags are true, and the @After hook puts back
 * the value read when the test instance was built.
 */
package it.eltavan.paaengine.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;

import org.junit.After;
import org.junit.Test;

/**
 * The client flags follow the NUMERO_CLIENTE setting.
 */
public class UtilTest {

	/**
	 * Read at construction, before any test changes the shared setting; JUnit 4 builds a fresh
	 * instance for each test method.
	 */
	private final String iniziale = PAAEngineVariablesI.NUMERO_CLIENTE.getValue();

	@After
	public void ripristina() {
		PAAEngineVariablesI.NUMERO_CLIENTE.setValue(iniziale);
	}

	private static int flagVeri() {
		boolean[] flag = { Util.isCliente0(), Util.isCliente1(), Util.isCliente2(), Util.isCliente3(), Util.isCliente4(),
				Util.isCliente6(), Util.isCliente8(), Util.isCliente9(), Util.isCliente10(), Util.isCliente12(),
				Util.isCliente13(), Util.isCliente14(), Util.isCliente16(), Util.isCliente18(), Util.isCliente21(),
				Util.isCliente24(), Util.isCliente26(), Util.isClienteDemo52() };
		int n = 0;
		for (boolean f : flag) {
			n += f ? 1 : 0;
		}
		return n;
	}

	@Test
	public void unSoloFlagPerNumeroNessunoPerLaBase() {
		PAAEngineVariablesI.NUMERO_CLIENTE.setValue("6");
		assertTrue(Util.isCliente6());
		assertEquals(1, flagVeri());

		PAAEngineVariablesI.NUMERO_CLIENTE.setValue("52");
		assertTrue(Util.isClienteDemo52());
		assertTrue(Util.isCliente52());
		// isCliente52 is true as well, but it is not in the counted list, so the single true flag
		// is isClienteDemo52.
		assertEquals(1, flagVeri());

		PAAEngineVariablesI.NUMERO_CLIENTE.setValue("");
		assertFalse(Util.isCliente0());
		assertEquals(0, flagVeri());
	}
}
