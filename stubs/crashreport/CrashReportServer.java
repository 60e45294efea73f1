package crashreport;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the crash-report server that NyaHaXActivity.URL_INFO names (that server can't be
 * had here). It takes the form POST on that path and query, keeps each report with its fields
 * decoded, prints it and answers 200; any other request gets an error status. It listens on this
 * machine's loopback address, port 80 unless another is given; stubs/hosts points the server's
 * host name here. Start: java stubs/crashreport/CrashReportServer.java [port]
 */
public class CrashReportServer {
	public static final String PATH = "/special/depth/original/";
	public static final String QUERY = "cmd=crashpost";

	private final HttpServer server;
	private final List<Map<String, String>> reports = new CopyOnWriteArrayList<Map<String, String>>();

	public CrashReportServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public List<Map<String, String>> reports() {
		return reports;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		int status;
		if (!"POST".equals(exchange.getRequestMethod())) {
			status = 405;
		} else if (!PATH.equals(uri.getPath()) || !QUERY.equals(uri.getRawQuery())) {
			status = 404;
		} else {
			Map<String, String> report = new LinkedHashMap<String, String>();
			try (InputStream in = exchange.getRequestBody()) {
				for (String pair : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("&")) {
					String[] kv = pair.split("=", 2);
					if (kv.length == 2) {
						report.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
								URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
					}
				}
			}
			reports.add(report);
			System.out.println("crash report: " + report);
			status = 200;
		}
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}

	public static void main(String[] args) throws IOException {
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : 80;
		new CrashReportServer(port);
		System.out.println("crash-report stand-in listening on port " + port);
	}
}
