/*
 * Carries the parameters of a model-portfolio request, typed by the concrete bean instead of an
 * interface.
 */
package it.eltavan.paaengine.messaggio;

import it.eltavan.paaengine.messaggio.impl.ParametriPTFModelloTypeImpl;

/**
 * Model-portfolio request.
 */
public interface RichiestaPTFModelloType {

	ParametriPTFModelloTypeImpl getParametriPTFModello();

	void setParametriPTFModello(ParametriPTFModelloTypeImpl parametriPTFModello);
}
