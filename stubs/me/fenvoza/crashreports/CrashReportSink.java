// Stands in for the crash-report server (ACRA formUri, https://crash-reports.example/acra/report.php):
// a small HTTP server on this machine that keeps every report posted to it. Point the app at it with
// the system property acra.formUri (see README).
package me.fenvoza.crashreports;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class CrashReportSink {

	/** The reports received, each as its form text decoded. */
	public final List<String> reports = new CopyOnWriteArrayList<String>();
	private final HttpServer server;

	/** Starts the sink on a free port of localhost. */
	public CrashReportSink() throws IOException {
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/acra/report.php", exchange -> {
			reports.add(URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "UTF-8"));
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
	}

	/** The address to give as acra.formUri. */
	public String uri() {
		return "http://localhost:" + server.getAddress().getPort() + "/acra/report.php";
	}

	public void stop() {
		server.stop(0);
	}
}
