/*
 * Replacement for the remote log server's BackendServer (that server is not available from any registry).
 */
package tomcat.loggingServer.backend;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import tomcat.loggingServer.processing.LogServer;
import tomcat.loggingServer.processing.LogServerController;

/**
 * The port log viewers connect to: each gets every distributed message as one line of JSON.
 */
public class BackendServer extends LogServer {

	public BackendServer(LogServerController controller, int port) throws IOException {
		super(controller, port);
	}

	@Override
	protected void handle(Socket viewer) throws IOException {
		Writer writer = new OutputStreamWriter(viewer.getOutputStream(), StandardCharsets.UTF_8);
		controller.getModel().addViewer(writer);
		try {
			// a viewer only listens; it is served until it closes the connection
			while (viewer.getInputStream().read() != -1) {
			}
		} finally {
			controller.getModel().removeViewer(writer);
		}
	}
}
