/*
 * Declares one setter through which progress messages are reported.
 */
package cg.cz.integration;

public interface IState {
	 public void setProgressMessage(String progressMessage);
}
