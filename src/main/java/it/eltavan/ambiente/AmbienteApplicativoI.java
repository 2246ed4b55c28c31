package it.eltavan.ambiente;

/**
 * Ambiente applicativo registrato con GestoreAmbiente.addAmbienteApplicativo: dice dove stanno il
 * file delle impostazioni e quello di configurazione del log, quali costanti PromVariable
 * impostare, e si inizializza dopo che le impostazioni sono state lette.
 */
public interface AmbienteApplicativoI {

	/**
	 * Interfaccia delle costanti PromVariable (comprese quelle delle super interfacce) che il file
	 * delle impostazioni puo' valorizzare.
	 */
	Class<? extends PromVariablesI> getDefaultPromVariables();

	/**
	 * Directory dei file di configurazione; viene anteposta ai nomi dei file senza aggiungere
	 * separatori.
	 */
	String getDirProperties();

	/** Nome del file delle impostazioni, righe NOME=valore. */
	String getFileNameProperties();

	/** Nome del file di configurazione log4j. */
	String getFileNamePropertiesLog();

	/** Inizializza l'ambiente; chiamato dopo la lettura delle impostazioni. */
	void init() throws Exception;
}
