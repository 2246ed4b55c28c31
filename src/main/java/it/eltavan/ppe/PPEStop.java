/*
 * Ends the JVM with status zero, ignoring any arguments.
 */
package it.eltavan.ppe;

public class PPEStop {
	private PPEStop() {

	}

	public static void main(String[] args) {
		System.exit(0);
	}
}
