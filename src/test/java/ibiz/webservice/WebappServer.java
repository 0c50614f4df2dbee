/*
 * Runs the webapp from a temporary copy, with ibiz.prop rewritten, in an embedded Jetty on a free
 * port, and talks to it through a java.net.http client. The constructor copies the files, rewrites
 * the settings and starts the server, which fixes url. post, postEncoded, get and form all go
 * through send, which adds header pairs, sends the request and unpacks the answer according to its
 * Content-Encoding. The client keeps cookies, so consecutive requests share a session until
 * newClientSession replaces the client.
 */
package ibiz.webservice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Test helper: a fresh copy of src/main/webapp, with some settings of ibiz.prop replaced, in an
 * embedded Jetty, spoken to over HTTP with compressed bodies as an app does. Remote logging is off
 * unless a test sets its ports.
 */
public class WebappServer implements AutoCloseable {

	/** An answer of the service, its body uncompressed. */
	public static class Answer {
		public final int status;
		public final HttpResponse<byte[]> response;
		/**
		 * The body after unpacking; body holds the same bytes read as UTF-8, so binary answers
		 * such as pictures are compared through bytes.
		 */
		public final byte[] bytes;
		public final String body;

		Answer(HttpResponse<byte[]> response, byte[] bytes) {
			this.status = response.statusCode();
			this.response = response;
			this.bytes = bytes;
			this.body = new String(bytes, StandardCharsets.UTF_8);
		}

		public String header(String name) {
			// Gives the first value, or null when the header is absent, so tests can assert that a
			// header was not sent.
			return response.headers().firstValue(name).orElse(null);
		}
	}

	public final Path webapp;
	public final String url;
	private final Server server;
	private final WebAppContext context;
	/**
	 * Not final because newClientSession replaces it; its cookie manager keeps the session cookie
	 * between requests.
	 */
	private HttpClient client = newClient();

	public WebappServer(String... settings) throws Exception {
		webapp = Files.createTempDirectory("webapp");
		Path source = Paths.get("src/main/webapp");
		// Files.walk lists a directory before its contents, and Files.copy of a directory creates
		// an empty one, so each folder exists before its files arrive; the source root maps to the
		// empty temp directory itself, which REPLACE_EXISTING lets through.
		try (Stream<Path> files = Files.walk(source)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Path relative = source.relativize(file);
				// RUNTIME is left out, so each server starts without the runtime files of earlier
				// runs.
				if (!relative.startsWith("RUNTIME")) {
					Files.copy(file, webapp.resolve(relative.toString()), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		Map<String, String> overrides = new LinkedHashMap<String, String>();
		// Both remote log ports are blanked unless a setting names them; the LinkedHashMap keeps
		// this order for the lines appended below.
		overrides.put("devicelogport", "");
		overrides.put("guilogport", "");
		for (String setting : settings) {
			// Each setting must contain "="; the limit of 2 keeps any further "=" as part of the
			// value.
			String[] keyValue = setting.split("=", 2);
			overrides.put(keyValue[0], keyValue[1]);
		}
		Path prop = webapp.resolve("WEB-INF/ibiz.prop");
		List<String> lines = new ArrayList<String>();
		for (String line : Files.readAllLines(prop)) {
			// Each line whose key is overridden is dropped and the overrides are appended at the
			// end, so with loglevel=warn the file's loglevel line goes and loglevel=warn follows
			// devicelogport= and guilogport=.
			if (!overrides.containsKey(line.split("=", 2)[0])) {
				lines.add(line);
			}
		}
		overrides.forEach((key, value) -> lines.add(key + "=" + value));
		Files.write(prop, lines);

		// Port 0 lets the system choose a port; the actual port is read from the connector after
		// start.
		server = new Server(0);
		context = new WebAppContext(webapp.toString(), "/");
		// Parent-first class loading makes the webapp use the test's classes, so static state such
		// as MediaAnalyzer.INSTANCE and the iBizServlet cast in servlet() are the same on both
		// sides.
		context.setParentLoaderPriority(true);
		server.setHandler(context);
		server.start();
		url = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/";
	}

	private static HttpClient newClient() {
		return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	}

	/** Forgets the session cookie, as a new app would. */
	public void newClientSession() {
		client = newClient();
	}

	public static int freePort() throws IOException {
		// Binding port 0 and closing again gives a port that is free at this moment, which the
		// service binds later.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** The servlet instance the container runs. */
	public iBizServlet servlet() throws Exception {
		// a servlet without async support runs wrapped
		return (iBizServlet) ((ServletHolder.Wrapper) context.getServletHandler().getServlet("iBizServlet").getServlet()).getWrapped();
	}

	public Answer post(String action, String body, String... headers) throws Exception {
		return postEncoded(action, body, "gzip", headers);
	}

	/**
	 * @param encoding gzip, deflate or identity as the Content-Encoding header; null sends no
	 *            header and a gzip body
	 */
	public Answer postEncoded(String action, String body, String encoding, String... headers) throws Exception {
		// The body is always compressed, as gzip when no encoding is given, so null sends a gzip
		// body with no header.
		byte[] data = compress(body.getBytes(StandardCharsets.UTF_8), encoding == null ? "gzip" : encoding);
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).POST(HttpRequest.BodyPublishers.ofByteArray(data))
				.header("nextaction", action);
		if (encoding != null) {
			request.header("Content-Encoding", encoding);
		}
		return send(request, headers);
	}

	public Answer get(String path, String... headers) throws Exception {
		return send(HttpRequest.newBuilder(URI.create(url + path)).GET(), headers);
	}

	/** Posts an HTML form. */
	public Answer form(String path, String form) throws Exception {
		return send(HttpRequest.newBuilder(URI.create(url + path)).POST(HttpRequest.BodyPublishers.ofString(form)),
				"Content-Type", "application/x-www-form-urlencoded");
	}

	private Answer send(HttpRequest.Builder request, String... headers) throws Exception {
		// headers holds name/value pairs; an odd count fails at the last name.
		for (int i = 0; i < headers.length; i += 2) {
			request.header(headers[i], headers[i + 1]);
		}
		HttpResponse<byte[]> response = client.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
		// Lowercased because the service can answer the encoding in capitals, such as GZIP;
		// without the header the body counts as identity.
		String encoding = response.headers().firstValue("Content-Encoding").orElse("identity").toLowerCase();
		// An empty body is passed on as is, because a gzip stream cannot read zero bytes.
		return new Answer(response, response.body().length == 0 ? response.body() : uncompress(response.body(), encoding));
	}

	public static byte[] compress(byte[] data, String encoding) throws IOException {
		if (encoding.equals("identity")) {
			return data;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Any encoding other than gzip and identity is written as deflate; closing the stream at
		// the end of the try writes the final bytes before toByteArray reads them.
		try (OutputStream out = encoding.equals("gzip") ? new GZIPOutputStream(bytes) : new DeflaterOutputStream(bytes)) {
			out.write(data);
		}
		return bytes.toByteArray();
	}

	private static byte[] uncompress(byte[] data, String encoding) throws IOException {
		if (encoding.equals("gzip")) {
			return new GZIPInputStream(new ByteArrayInputStream(data)).readAllBytes();
		}
		if (encoding.equals("deflate")) {
			return new InflaterInputStream(new ByteArrayInputStream(data)).readAllBytes();
		}
		// Identity and any unknown encoding return the bytes unchanged.
		return data;
	}

	@Override
	public void close() throws Exception {
		server.stop();
	}
}
