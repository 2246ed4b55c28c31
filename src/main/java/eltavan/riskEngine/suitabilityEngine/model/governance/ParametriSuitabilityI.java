/*
 * Defines read access to one bank's suitability parameters: risk tolerance profiles, time horizon
 * buckets, concentration limit, service models with their maximum annual cost, complexity classes
 * and experience profiles.
 */
package eltavan.riskEngine.suitabilityEngine.model.governance;

import java.util.Collection;
import java.util.List;

/** I parametri di suitability di una banca. */
public interface ParametriSuitabilityI {

	ProfiloTolleranzaI getProfiloTolleranza(String rischio);

	List<ProfiloTolleranzaI> getProfiliTolleranza();

	List<BucketI> getOrizzontiTemporali();

	double getLimiteConcentrazione();

	ModelloServizioI getModelloServizio(String modelloServizio);

	double getCostoMassimoAnnuo(String modelloServizio);

	Collection<ComplessitaTitoloI> getComplessita();

	ProfiloEsperienzaI getProfiloEsperienza(String espCon);
}
