/*
 * Part of the replacement for the remote log server (that server is not available from any registry):
 * the TCP accept loop shared by FrontendServer and BackendServer.
 */
package tomcat.loggingServer.processing;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class LogServer {

	protected final LogServerController controller;
	private final ServerSocket serverSocket;
	private final Set<Socket> clients = new CopyOnWriteArraySet<Socket>();

	protected LogServer(LogServerController controller, int port) throws IOException {
		this.controller = controller;
		this.serverSocket = new ServerSocket(port);
	}

	/** Serves one connection until it ends. */
	protected abstract void handle(Socket client) throws IOException;

	void start() {
		startThread(this::acceptLoop);
	}

	boolean isRunning() {
		return !serverSocket.isClosed();
	}

	private void acceptLoop() {
		while (isRunning()) {
			try {
				Socket client = serverSocket.accept();
				clients.add(client);
				startThread(() -> serve(client));
			} catch (IOException e) {
				// closed by stopServer
			}
		}
	}

	private void serve(Socket client) {
		try {
			handle(client);
		} catch (IOException e) {
			// the connection ended
		} finally {
			clients.remove(client);
			close(client);
		}
	}

	private static void startThread(Runnable runnable) {
		Thread thread = new Thread(runnable, "log-server");
		thread.setDaemon(true);
		thread.start();
	}

	private static void close(java.io.Closeable closeable) {
		try {
			closeable.close();
		} catch (IOException e) {
			// already closed
		}
	}

	/** Closes the port and every connection. */
	public void stopServer() {
		close(serverSocket);
		for (Socket client : clients) {
			close(client);
		}
	}
}
