/*
 * Replacement for the remote log server's LogServerModel (that server is not available from any registry).
 */
package tomcat.loggingServer.processing;

import java.io.IOException;
import java.io.Writer;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * What the servers share: the connected log viewers.
 */
public class LogServerModel {

	private final Set<Writer> viewers = new CopyOnWriteArraySet<Writer>();

	public void addViewer(Writer viewer) {
		viewers.add(viewer);
	}

	public void removeViewer(Writer viewer) {
		viewers.remove(viewer);
	}

	/**
	 * Writes the line to every viewer; a viewer that cannot be written to is dropped.
	 */
	public void send(String line) {
		for (Writer viewer : viewers) {
			try {
				synchronized (viewer) {
					viewer.write(line + "\n");
					viewer.flush();
				}
			} catch (IOException e) {
				viewers.remove(viewer);
			}
		}
	}
}
