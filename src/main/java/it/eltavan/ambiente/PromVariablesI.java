package it.eltavan.ambiente;

/**
 * Interfaccia marcatore delle interfacce di costanti PromVariable di un ambiente applicativo.
 * GestoreAmbiente imposta le costanti di quella indicata dall'ambiente e delle sue super
 * interfacce.
 */
public interface PromVariablesI {
}
