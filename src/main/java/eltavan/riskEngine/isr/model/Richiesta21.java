package eltavan.riskEngine.isr.model;

import eltavan.riskEngine.isr.supplier.SupplierIsr;
import eltavan.riskEngine.supplier.Supplier;
import eltavan.riskEngine.var.dataObject.RichiestaVar;
import eltavan.riskEngine.xmlIO.XMLWriter;

/**
 * Richiesta 21: misure di rischio di mercato e ISR di un PtfIsr, per portafoglio e per
 * aggregazione.
 */
public class Richiesta21 extends RichiestaVar
{
	public static final String COD = "21";

	@Override
	public String getCod() {
		return COD;
	}

	@Override
	public Supplier getSupplier() {
		return new SupplierIsr();
	}

	/**
	 * Le misure restano sul portafoglio della richiesta; la risposta porta testata ed errore.
	 */
	@Override
	public XMLWriter getXMLWriter() {
		return new XMLWriter();
	}

	@Override
	public PtfIsr getPtf() {
		return (PtfIsr) super.getPtf();
	}

	public PtfIsr getPtfIsr() {
		return getPtf();
	}
}
