/*
 * Replacement for the remote log server's FrontendServer (that server is not available from any registry).
 */
package tomcat.loggingServer.frontend;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import tomcat.loggingServer.messages.CommunicationMessage;
import tomcat.loggingServer.processing.LogServer;
import tomcat.loggingServer.processing.LogServerController;

/**
 * The port devices log to: every line a device sends goes to the log viewers.
 */
public class FrontendServer extends LogServer {

	public FrontendServer(LogServerController controller, int port) throws IOException {
		super(controller, port);
	}

	@Override
	protected void handle(Socket device) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(device.getInputStream(), StandardCharsets.UTF_8));
		String address = device.getInetAddress().getHostAddress() + ":" + device.getPort();
		String line;
		while ((line = reader.readLine()) != null) {
			controller.distribute(new CommunicationMessage("logging", "1.0", "devicelog", new Date(), address, null, line, null));
		}
	}
}
