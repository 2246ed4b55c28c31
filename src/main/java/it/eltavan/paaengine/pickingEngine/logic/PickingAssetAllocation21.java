package it.eltavan.paaengine.pickingEngine.logic;

import it.eltavan.paaengine.pickingEngine.model.SessionePickingType;
import it.eltavan.paaengine.pickingEngine.model.VincoloType;

import org.ojalgo.optimisation.Expression;
import org.ojalgo.optimisation.Variable;

/**
 * Picking asset allocation del cliente 21: il motore Uryasev in cui i vincoli inattivi (tipo 8,
 * lotto del padre) valgono in alternativa: il gruppo del vincolo resta a peso 0 oppure rispetta
 * il limite.
 */
public class PickingAssetAllocation21 extends PickingUryasev {

	@Override
	protected boolean richiedeInteri(SessionePickingType sp) {
		if (sp.getVincoli() != null)
			for (VincoloType v : sp.getVincoli())
				if (!v.isAttivo())
					return true;
		return false;
	}

	@Override
	protected void aggiungiVincoloInattivo(Modello md, VincoloType v) {
		if (!md.intero)
			return;
		double[] valori = v.getValori();
		double massimo = 0;
		for (int i = 0; i < md.w.length && i < valori.length; i++)
			massimo += Math.abs(valori[i]) * md.hi[i];
		Variable attivo = md.modello.addVariable("gruppo" + md.modello.getVariables().size()).binary();
		// gruppo a zero se il vincolo non e' attivo
		Expression gruppo = md.riga("gruppoZero" + attivo.getName(), valori).upper(0);
		gruppo.set(attivo, -massimo);
		// limite applicato solo se il gruppo e' allocato
		Expression e = md.riga("gruppoLimite" + attivo.getName(), valori);
		e.set(attivo, -v.getLimite());
		md.limita(e, v.getTipoConfronto(), 0);
	}
}
