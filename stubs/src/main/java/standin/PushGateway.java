/*
 * Stand-in for the push gateways (GCM on android.googleapis.com:443, APNs on
 * gateway.push.apple.com:2195), which cannot be reached from here. It listens on 127.0.0.1 on both
 * ports with the certificate in stubs/standin/standin.p12, takes GCM posts and APNs notifications
 * as those servers do, and records each push it receives: printed, and kept in RECEIVED for a test
 * in the same JVM. Run: java standin.PushGateway
 */
package standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PushGateway {

	public static final String KEYSTORE = "stubs/standin/standin.p12";
	public static final String KEYSTORE_PASSWORD = "standin";

	/** A push as the gateway received it. */
	public static class Push {
		public final String gateway;
		public final String token;
		public final String message;
		public final String apiKey;

		Push(String gateway, String token, String message, String apiKey) {
			this.gateway = gateway;
			this.token = token;
			this.message = message;
			this.apiKey = apiKey;
		}

		@Override
		public String toString() {
			return gateway + " push to " + token + ": " + message + (apiKey != null ? " (API key " + apiKey + ")" : "");
		}
	}

	public static final List<Push> RECEIVED = new CopyOnWriteArrayList<Push>();

	private final AtomicLong messageIds = new AtomicLong();
	private HttpsServer gcm;
	private ServerSocket apns;

	private static void record(Push push) {
		RECEIVED.add(push);
		System.out.println(push);
	}

	/** Starts both gateways; the keystore path is taken relative to the working directory. */
	public static PushGateway start(String keystore) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		// There are no trust managers and no client authentication, so this stub takes any TLS
		// connection, whereas the APNs binary gateway required a client certificate.
		ssl.init(kmf.getKeyManagers(), null, null);
		InetAddress loopback = InetAddress.getByName("127.0.0.1");

		PushGateway gateway = new PushGateway();
		gateway.gcm = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
		gateway.gcm.setHttpsConfigurator(new HttpsConfigurator(ssl));
		gateway.gcm.createContext("/gcm/send", exchange -> {
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			byte[] answer;
			// Any non-empty text after key= is accepted here, whereas GCM answers 401 for an API
			// key it does not know.
			if (auth == null || !auth.startsWith("key=") || auth.length() == 4) {
				answer = "Unauthorized".getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(401, answer.length);
			} else {
				Map<String, String> form = new HashMap<String, String>();
				for (String pair : body.split("&")) {
					String[] nameValue = pair.split("=", 2);
					form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
							nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
				}
				record(new Push("GCM", form.get("registration_id"), form.get("data.ACK_MESSAGE"), auth.substring(4)));
				// Every post gets an id here, whereas GCM answers with an Error= line for a
				// registration id it rejects.
				answer = ("id=" + gateway.messageIds.incrementAndGet()).getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, answer.length);
			}
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(answer);
			}
		});
		gateway.gcm.start();

		gateway.apns = ssl.getServerSocketFactory().createServerSocket(2195, 50, loopback);
		Thread acceptor = new Thread(gateway::acceptApns, "apns-standin");
		acceptor.setDaemon(true);
		acceptor.start();
		return gateway;
	}

	private void acceptApns() {
		while (!apns.isClosed()) {
			try {
				Socket client = apns.accept();
				Thread reader = new Thread(() -> readNotifications(client), "apns-standin-client");
				reader.setDaemon(true);
				reader.start();
			} catch (IOException e) {
				// closed by stop
			}
		}
	}

	/** Reads binary notifications: command 0 (token, payload) or 1 (id, expiry, token, payload). */
	private static void readNotifications(Socket client) {
		try (Socket socket = client) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			int command;
			while ((command = in.read()) != -1) {
				if (command == 1) {
					in.readInt(); // identifier
					in.readInt(); // expiry
				} else if (command != 0) {
					// APNs also accepts command 2 (frames), which this stub drops here. APNs also
					// answers a bad enhanced notification with an error packet, which this stub
					// never sends.
					return; // unknown command: the gateway drops the connection
				}
				byte[] token = new byte[in.readUnsignedShort()];
				in.readFully(token);
				byte[] payload = new byte[in.readUnsignedShort()];
				in.readFully(payload);
				StringBuilder hex = new StringBuilder();
				for (byte b : token) {
					hex.append(String.format("%02x", b));
				}
				record(new Push("APNs", hex.toString(), new String(payload, StandardCharsets.UTF_8), null));
			}
		} catch (IOException e) {
			// the connection ended
		}
	}

	public void stop() throws IOException {
		gcm.stop(0);
		apns.close();
	}

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? args[0] : KEYSTORE);
		System.out.println("Push gateway stand-in on 127.0.0.1:443 (GCM) and 127.0.0.1:2195 (APNs)");
		Thread.currentThread().join();
	}
}
