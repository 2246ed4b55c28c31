package it.eltavan.utility.engines;

/**
 * Contesto dell'elaborazione corrente di un thread (vedi EngineThreadLocal): indica se il
 * GestorePPE del thread deve ricaricare i parametri.
 */
public class EngineContext {

	/** Nome della classe che ha creato il contesto. */
	private final String proprietario;

	private volatile boolean loadInstanceGestPPE;

	public EngineContext(String proprietario) {
		this.proprietario = proprietario;
	}

	public boolean getLoadInstanceGestPPE() {
		return loadInstanceGestPPE;
	}

	public void setLoadInstanceGestPPE(boolean loadInstanceGestPPE) {
		this.loadInstanceGestPPE = loadInstanceGestPPE;
	}

	@Override
	public String toString() {
		return "EngineContext[" + proprietario + ", loadInstanceGestPPE=" + loadInstanceGestPPE + "]";
	}
}
