// Stand-in for the sensor-data server's android/register.php (an outside server that is not part of this
// project): each form post registers a new session and is answered "success:<n>", n counting up from 1.
// Runs over HTTPS with a given PKCS12 key store, or over plain HTTP when none is given.
package si.torvenia.senseview.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SensorDataServer {

	private final HttpServer server;
	private int sessions;
	/** The form bodies posted so far, in order. */
	public final List<String> forms = new CopyOnWriteArrayList<String>();

	public SensorDataServer(int port, InputStream keyStore, String password) throws Exception {
		if (keyStore == null) {
			server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		} else {
			KeyStore keys = KeyStore.getInstance("PKCS12");
			keys.load(keyStore, password.toCharArray());
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keys, password.toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			server = https;
		}
		server.createContext("/android/register.php", this::register);
		server.start();
	}

	private void register(HttpExchange exchange) throws IOException {
		forms.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		byte[] answer;
		synchronized (this) {
			answer = ("success:" + (++sessions)).getBytes(StandardCharsets.UTF_8);
		}
		exchange.sendResponseHeaders(200, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}
}
