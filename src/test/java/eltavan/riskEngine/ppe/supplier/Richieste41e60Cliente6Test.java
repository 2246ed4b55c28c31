/*
 * Checks requests 41 and 60 under client number 6, where the 41 reads a portfolio type alongside
 * the model code and the 60 response carries product data for each family. Setup points the model
 * portfolio file to the deployment 6 format before registering the environment.
 */
package eltavan.riskEngine.ppe.supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import it.eltavan.paaengine.configurazione.PAAEngineVariablesI;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Deployment 6 (supplier base): la 41 sceglie il portafoglio per tipo (1 asset class, 2 bisogni),
 * la 60 aggiunge i dati del prodotto della famiglia.
 */
public class Richieste41e60Cliente6Test extends Richieste41e60 {

	/** Il deployment 6 legge i portafogli modello nel suo formato (codice, servizio, tipo). */
	@BeforeClass
	public static void registraAmbiente() throws Exception {
		// Set in the same once-per-class step as the client number, so every test reads
		// PAAPortafogliModello6.txt.
		PAAEngineVariablesI.ptfModelloFile.setValue("PAAPortafogliModello6.txt");
		registra("6");
	}

	@Test
	public void richiesta41PerTipoPortafoglio() throws Exception {
		// Type 1 returns the asset class portfolio PM13, expected with seven items and starting
		// with MNEU at 0.05.
		String ac = richiesta41("<codicePtfModello>PM13</codicePtfModello><tipologiaPtfModello>1</tipologiaPtfModello>", "1", "3");
		assertSenzaErrore(ac);
		assertTrue(ac, ac.contains("<listaPtfTargetAC><portafoglioTarget><codice>PM13</codice><assetAllocationItem>"
				+ "<codice>MNEU</codice><peso>0.05</peso></assetAllocationItem>"));
		assertEquals(ac, 7, ac.split("<assetAllocationItem>").length - 1);

		// Type 2 returns need-based portfolios; the split count requires the same PB3 fragment,
		// with items 1 at 0.7 and 2 at 0.3, exactly twice.
		String bisogni = richiesta41("<codicePtfModello>PB3</codicePtfModello><tipologiaPtfModello>2</tipologiaPtfModello>", "1", "3");
		assertSenzaErrore(bisogni);
		// un portafoglio per modello di servizio (1 e 2) di PAAPortafogliBisogni.txt
		assertEquals(bisogni, 2, bisogni.split("<portafoglioTarget><codice>PB3</codice><assetAllocationItem><codice>1</codice>"
				+ "<peso>0.7</peso></assetAllocationItem><assetAllocationItem><codice>2</codice><peso>0.3</peso>").length - 1);
		assertTrue(bisogni, bisogni.contains("<listaPtfTargetBisogni>"));
	}

	@Test
	public void richiesta41ConTipoPortafoglioErrato() throws Exception {
		// Type 3 is neither of the accepted types and fails the preliminary check with error 1.
		assertErrore(richiesta41("<codicePtfModello>PM13</codicePtfModello><tipologiaPtfModello>3</tipologiaPtfModello>", "1", "3"),
				1, "Controllo preliminare fallito: il valore di tipo portafoglio non e' corretto");
	}

	@Test
	public void richiesta60ScriveIDatiDelProdottoDellaFamiglia() throws Exception {
		String risposta = richiesta60("1", "03069");

		assertFamiglie(risposta);
		assertTrue(risposta, risposta.contains("<codiceStrategia>FAM02</codiceStrategia><descrizioneStrategia>Bilanciata"
				+ "</descrizioneStrategia><priorita>2</priorita><segmentoFamiglia>AFF</segmentoFamiglia><strategiaDedicataProdotto>1"
				+ "</strategiaDedicataProdotto><codiceProdotto>POL01</codiceProdotto><ramoPolizza>III</ramoPolizza><etaMassima>75"
				+ "</etaMassima><codiceCompagnia>CMP01</codiceCompagnia></strategia>"));
	}
}
