/*
 * Message, running flag and last exception of a job, plus the message and exception of a new
 * request.
 */
package cg.cz.integration.server.meddi;

public interface IBackgroundJobProgressStatus {

    String getProgressMessage();

    boolean inProgress();

    Exception getLastException();

    Exception getNewRequestLastException();

    String getNewRequestProgressMessage();
}
