/*
 * Declares one argument-less schedulle method; implementations decide what it starts.
 */
package cg.cz.integration.server.meddi;

public interface ISchedullePatientSynchronization {

    void schedulle();
}
