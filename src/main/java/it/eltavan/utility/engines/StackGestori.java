package it.eltavan.utility.engines;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.apache.log4j.Logger;

/**
 * Registro dei gestori creati: ogni gestore si inserisce quando viene istanziato (anche di nuovo
 * dopo un cleanUp o per un ricaricamento dei parametri su un thread). I riferimenti sono deboli,
 * cosi' i gestori scartati non restano in memoria; un gestore gia' presente non viene inserito
 * due volte.
 */
public class StackGestori {

	private static final Logger LOGGER = Logger.getLogger(StackGestori.class);

	private static volatile StackGestori instance;

	private final Set<Object> gestori = Collections.newSetFromMap(new WeakHashMap<Object, Boolean>());

	private StackGestori() {
	}

	public static StackGestori getInstance() {
		if (instance == null) {
			synchronized (StackGestori.class) {
				if (instance == null) {
					instance = new StackGestori();
				}
			}
		}
		return instance;
	}

	public synchronized void inserisciGestore(Object gestore) {
		if (gestore != null && gestori.add(gestore)) {
			LOGGER.debug("Gestore inserito nello stack: " + gestore.getClass().getName());
		}
	}
}
