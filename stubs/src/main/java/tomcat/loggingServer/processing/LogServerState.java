/*
 * Replacement for the remote log server's LogServerState (that server is not available from any registry).
 */
package tomcat.loggingServer.processing;

public enum LogServerState {
	RUNNING,
	STOPPED
}
