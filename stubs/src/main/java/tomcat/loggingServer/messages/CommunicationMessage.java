/*
 * Replacement for the remote log server's CommunicationMessage (that server is not available from any registry).
 */
package tomcat.loggingServer.messages;

import java.util.Date;
import java.util.Set;

/**
 * One event for the log viewers: a request the service answered, or a line a device sent.
 */
public class CommunicationMessage {

	private final String protocol;
	private final String version;
	private final String type;
	private final Date time;
	private final String device;
	private final String deviceType;
	private final String arguments;
	private final Body body;

	public CommunicationMessage(String protocol, String version, String type, Date time, String device,
			String deviceType, String arguments, Body body) {
		this.protocol = protocol;
		this.version = version;
		this.type = type;
		this.time = time;
		this.device = device;
		this.deviceType = deviceType;
		this.arguments = arguments;
		this.body = body;
	}

	public String getProtocol() {
		return protocol;
	}

	public String getVersion() {
		return version;
	}

	public String getType() {
		return type;
	}

	public Date getTime() {
		return time;
	}

	public String getDevice() {
		return device;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public String getArguments() {
		return arguments;
	}

	public Body getBody() {
		return body;
	}

	/** A header or parameter. */
	public static class LogEntry {
		private final String name;
		private final String value;

		public LogEntry(String name, String value) {
			this.name = name;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}
	}

	public static class LogRequest {
		private final String content;
		private final Set<LogEntry> headers;
		private final Set<LogEntry> parameters;

		public LogRequest(String content, Set<LogEntry> headers, Set<LogEntry> parameters) {
			this.content = content;
			this.headers = headers;
			this.parameters = parameters;
		}

		public String getContent() {
			return content;
		}

		public Set<LogEntry> getHeaders() {
			return headers;
		}

		public Set<LogEntry> getParameters() {
			return parameters;
		}
	}

	public static class LogResponse {
		private final String content;
		private final Set<LogEntry> headers;

		public LogResponse(String content, Set<LogEntry> headers) {
			this.content = content;
			this.headers = headers;
		}

		public String getContent() {
			return content;
		}

		public Set<LogEntry> getHeaders() {
			return headers;
		}
	}

	/** The action with its request and response. */
	public static class Body {
		private final String action;
		private final LogRequest request;
		private final LogResponse response;

		public Body(String action, LogRequest request, LogResponse response) {
			this.action = action;
			this.request = request;
			this.response = response;
		}

		public String getAction() {
			return action;
		}

		public LogRequest getRequest() {
			return request;
		}

		public LogResponse getResponse() {
			return response;
		}
	}
}
