package it.eltavan.paaengine.pickingEngine.logic;

import it.eltavan.paaengine.pickingEngine.model.PickingEngineInterface;
import it.eltavan.paaengine.pickingEngine.model.PickingException;
import it.eltavan.paaengine.pickingEngine.model.SessionePickingType;
import it.eltavan.paaengine.pickingEngine.model.TimeoutException;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import eltavan.riskEngine.ppe.configurazione.PPEVariablesI;

/**
 * Pool di thread che eseguono le sessioni di picking, ognuna con un proprio motore; execute
 * attende la fine della sessione fino al tempo massimo (TimeoutException alla scadenza).
 */
public class PickingEngineThreadPool {
	private static final Logger LOGGER = Logger.getLogger(PickingEngineThreadPool.class);

	private static PickingEngineThreadPool instance;

	private volatile ExecutorService esecutore;

	protected PickingEngineThreadPool() {
	}

	public static synchronized PickingEngineThreadPool getInstance() {
		if (instance == null)
			instance = new PickingEngineThreadPool();
		return instance;
	}

	public boolean isInitialized() {
		return esecutore != null;
	}

	/**
	 * Imposta la configurazione del motore e avvia nThreads thread.
	 */
	public synchronized void init(int nThreads, double[][] varCov, String[] assetTypeArray, Map conf) throws PickingException {
		new GestorePicking().init(varCov, assetTypeArray, conf);
		init(nThreads);
	}

	/**
	 * Avvia nThreads thread; i motori usano la configurazione di GestorePicking.
	 */
	public synchronized void init(int nThreads) throws PickingException {
		if (nThreads < 1)
			throw new PickingException("Numero di thread del motore di picking non valido: " + nThreads);
		if (esecutore != null)
			esecutore.shutdown();
		esecutore = Executors.newFixedThreadPool(nThreads, new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "picking-engine");
				t.setDaemon(true);
				return t;
			}
		});
		LOGGER.debug("Pool picking avviato con " + nThreads + " thread");
	}

	/**
	 * Esegue la sessione con il tempo massimo configurato (pythonOptimTimeout, pythonOptimTimUnit).
	 */
	public void execute(SessionePickingType sp) throws InterruptedException, ExecutionException {
		execute(sp, PPEVariablesI.pythonOptimTimeout.intValue(), TimeUnit.valueOf(PPEVariablesI.pythonOptimTimUnit.getValue()));
	}

	/**
	 * Esegue la sessione su un thread del pool e ne attende la fine.
	 * 
	 * @throws TimeoutException se la sessione non termina entro il tempo dato
	 */
	public void execute(final SessionePickingType sp, long timeout, TimeUnit unita) throws InterruptedException, ExecutionException {
		if (esecutore == null)
			throw new PickingException("Pool del motore di picking non inizializzato");
		Future<?> esito = esecutore.submit(new Runnable() {
			public void run() {
				creaMotore(sp).ottimizza(sp);
			}
		});
		try {
			esito.get(timeout, unita);
		} catch (java.util.concurrent.TimeoutException e) {
			esito.cancel(true);
			throw new TimeoutException("Sessione di picking oltre " + timeout + " " + unita);
		} catch (ExecutionException e) {
			if (e.getCause() instanceof RuntimeException)
				throw (RuntimeException) e.getCause();
			throw e;
		}
	}

	/** @return motore che ottimizza la sessione */
	protected PickingEngineInterface creaMotore(SessionePickingType sp) {
		return new PickingQuadratico();
	}
}
