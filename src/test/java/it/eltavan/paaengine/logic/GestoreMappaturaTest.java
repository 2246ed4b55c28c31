package it.eltavan.paaengine.logic;

import static org.junit.Assert.assertArrayEquals;

import it.eltavan.paaengine.messaggio.ProdottiKeyType;
import it.eltavan.paaengine.messaggio.StrumentoType;
import it.eltavan.paaengine.messaggio.impl.ProdottiKeyTypeImpl;
import it.eltavan.paaengine.messaggio.impl.StrumentoTypeImpl;
import it.eltavan.paaengine.model.impl.AssetAllocation;
import it.eltavan.paaengine.model.impl.ParametriProdotto;
import it.eltavan.paaengine.model.impl.ParametriProdottoKey;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Maps a portfolio of catalogue titles (shipped ini/) onto the real asset types.
 */
public class GestoreMappaturaTest {

	/** Instrument keyed by the catalogue's mapping code of the title (its ISIN when not in the catalogue). */
	private static StrumentoType strumento(String isin, double ctv) {
		ParametriProdottoKey ppk = new ParametriProdottoKey();
		ppk.setCodiceIsin(isin);
		ParametriProdotto pp = GestoreProdotti.getInstance().getParametriProdotto(ppk);
		ProdottiKeyType chiave = new ProdottiKeyTypeImpl();
		chiave.setCodiceIsin(pp != null ? pp.getChiavePerMappatura() : isin);
		StrumentoType s = new StrumentoTypeImpl();
		s.setChiave(chiave);
		s.setCapitale(ctv);
		return s;
	}

	@Test
	public void portafoglioDiTreTitoliPesatoPerControvalore() {
		List<StrumentoType> ptf = new ArrayList<StrumentoType>();
		ptf.add(strumento("IT0000000001", 5000)); // BTP breve: OBGVEUBR
		ptf.add(strumento("LU0000000010", 3000)); // azioni Europa: AZEU
		ptf.add(strumento("LU0000000014", 2000)); // bilanciato: MNEU .2 OBGVEUML .3 OBCPEU .1 AZEU .2 AZUS .2
		ptf.add(strumento("XX0000000099", 9000)); // not mapped: left out

		AssetAllocation aa = GestoreMappatura.getInstance().creaAssetAllocation(ptf);

		// order: MNEU OBGVEUBR OBGVEUML OBGVIN OBCPEU OBCPNOEU OBGLHGYD OBGLHGYDH AZEU AZUS AZPC AZEM
		double[] attesi = { 0.04, 0.5, 0.06, 0, 0.02, 0, 0, 0, 0.34, 0.04, 0, 0 };
		assertArrayEquals(attesi, aa.getPesiArrayPerCalcoloAderenza(), 1e-12);
	}
}
