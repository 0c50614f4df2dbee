/*
 * Replacement for the remote log server's LogServerController (that server is not available from any registry).
 */
package tomcat.loggingServer.processing;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.weptun.appconkit.fundamentals.devicemanagement.DeviceController;

import tomcat.loggingServer.messages.CommunicationMessage;

/**
 * Runs the device and viewer servers and hands every message to the viewers as one line of JSON.
 */
public class LogServerController {

	private final LogServerModel model;
	private final ObjectMapper mapper = new ObjectMapper();
	private LogServer frontend;
	private LogServer backend;

	/** The device controller is taken as the service hands it on; the viewers get every message. */
	public LogServerController(LogServerModel model, DeviceController deviceController) {
		this.model = model;
	}

	public LogServerModel getModel() {
		return model;
	}

	public void start(LogServer frontend, LogServer backend) {
		this.frontend = frontend;
		this.backend = backend;
		frontend.start();
		backend.start();
	}

	public LogServerState getServerState() {
		if (frontend != null && frontend.isRunning() && backend.isRunning()) {
			return LogServerState.RUNNING;
		}
		return LogServerState.STOPPED;
	}

	public void distribute(CommunicationMessage message) throws JsonProcessingException {
		model.send(mapper.writeValueAsString(message));
	}
}
