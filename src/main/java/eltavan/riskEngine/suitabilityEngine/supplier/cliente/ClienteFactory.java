package eltavan.riskEngine.suitabilityEngine.supplier.cliente;

import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitability;
import eltavan.riskEngine.suitabilityEngine.model.SaldoSuitabilityConverterI;
import eltavan.riskEngine.suitabilityEngine.supplier.GestoreSuitability;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.ControlloSuitabilityI;
import eltavan.riskEngine.suitabilityEngine.supplier.controlli.impl.ControlloPreliminareSuitability543;

/**
 * Oggetti della suitability che dipendono dal cliente: il controllo di coerenza dei parametri
 * MiFID e il convertitore dei codici titolo in posizioni.
 */
public class ClienteFactory {

	private static volatile ClienteFactory instance;

	private ClienteFactory() {
	}

	public static ClienteFactory getInstance() {
		if (instance == null) {
			synchronized (ClienteFactory.class) {
				if (instance == null) {
					instance = new ClienteFactory();
				}
			}
		}
		return instance;
	}

	/** Controllo di coerenza dei parametri MiFID (esito diverso da 0 = parametro non valido). */
	public ControlloSuitabilityI getControlloMifid() {
		return new ControlloPreliminareSuitability543();
	}

	/** Convertitore: i campi, nell'ordine ricevuto, formano il codice completo, con il separatore dei parametri. */
	public SaldoSuitabilityConverterI getSaldoSuitabilityConverter() {
		return new SaldoSuitabilityConverterI() {
			public SaldoSuitability toSaldoSuitability(String codiceIsin, String codiceInterno, String campo3, String campo4, String campo5,
					String campo6, String campo7, String campo8) {
				String sep = GestoreSuitability.getInstance().getSeparatore();
				SaldoSuitability s = new SaldoSuitability();
				s.setCodice(codiceIsin + sep + codiceInterno + sep + campo3 + sep + campo4 + sep + campo5 + sep + campo6 + sep + campo7 + sep + campo8);
				return s;
			}
		};
	}
}
